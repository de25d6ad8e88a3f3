/*
 * Shows the info dialog for one AudioItem using only its title and description, leaving artist,
 * album, genre and comment empty; it follows the same steps as Audio499088InfoCallback but
 * dismisses the old info dialog before filling the fields.
 */
package com.bradador.ciumeira;

final class Audio499088InfoRunnable implements Runnable
{
    final Audio499088 outer;
    final AudioItem item;
    
    Audio499088InfoRunnable(Audio499088 master, AudioItem audioItem)
    {
        outer = master;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearProgressState();
        outer.dismissInfoDialog();

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;

        outer.onTrackInfoSet();

        outer.showingInfo = true;
        outer.showDialog(2);
    }
}  /* Audio499088InfoRunnable */
