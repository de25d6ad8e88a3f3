/*
 * Fills the info fields of Audio498911 for one AudioItem with only its title and description,
 * leaving artist, album, genre and extra empty. It then marks the info ready and shows dialog 2,
 * as the info callback does when trackInfo is null.
 */
package com.bradador.ciumeira;

final class Audio498911InfoRunnable implements Runnable {
    final Audio498911 audio;
    final AudioItem item;

    Audio498911InfoRunnable(final Audio498911 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.onInfoLookupFinished();
        this.audio.dismissInfoDialog();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoExtra = "";
        this.audio.infoDescription = this.item.description;
        this.audio.onTrackInfoSet();
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
