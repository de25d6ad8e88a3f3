/*
 * Shows track info for one AudioItem: it clears dialog 3 and the progress state, fills
 * Audio499088's info fields from the item's title and description and the info's artist, album and
 * genre, calls onTrackInfoSet, sets showingInfo, and opens dialog 2 in place of any info dialog
 * already showing.
 */
package com.bradador.ciumeira;

final class Audio499088InfoCallback implements InfoCallback
{
    final Audio499088 outer;
    final AudioItem item;
    
    Audio499088InfoCallback(Audio499088 master, AudioItem audioItem)
    {
        outer = master;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        outer.removeDialog(3);
        outer.clearProgressState();

        outer.infoTitle = item.title;

        // A null info leaves artist, album and genre as empty strings rather than null.
        if (info == null)
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        else
        {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        }

        outer.infoComment = "";
        outer.infoDescription = item.description;

        outer.onTrackInfoSet();

        outer.showingInfo = true;

        outer.dismissInfoDialog();
        outer.showDialog(2);
    }
}  /* Audio499088InfoCallback */
