/*
 * Takes the result of a track info lookup for one AudioItem and fills the activity's info fields
 * from the item's title and URL and the lookup's artist, album and genre, using empty strings when
 * the result is null. It then marks the info as ready, dismisses the info dialog and shows dialog
 * 2.
 */
package com.bradador.ciumeira;

final class Audio499092InfoCallback
implements InfoCallback {
    final Audio499092 activity;
    final AudioItem audioItem;

    Audio499092InfoCallback(Audio499092 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.onInfoLookupFinished();
        this.activity.infoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoUrl = this.audioItem.url;
        this.activity.onTrackInfoSet();
        this.activity.trackInfoReady = true;
        this.activity.dismissInfoDialog();
        this.activity.showDialog(2);
    }
}
