/*
 * Handles a finished track-info lookup for one AudioItem: removes dialog 3, ends the lookup and
 * fills the info fields of Audio498911. Title and description always come from the item; artist,
 * album and genre come from trackInfo, or are empty when it is null. It then marks the info ready
 * and shows dialog 2.
 */
package com.bradador.ciumeira;

final class Audio498911InfoCallback implements InfoCallback {
    final Audio498911 audio;
    final AudioItem item;

    Audio498911InfoCallback(final Audio498911 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.onInfoLookupFinished();
        this.audio.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoExtra = "";
        this.audio.infoDescription = this.item.description;
        this.audio.onTrackInfoSet();
        this.audio.trackInfoReady = true;
        this.audio.dismissInfoDialog();
        this.audio.showDialog(2);
    }
}
