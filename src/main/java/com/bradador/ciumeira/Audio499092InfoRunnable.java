package com.bradador.ciumeira;

final class Audio499092InfoRunnable
implements Runnable {
    final Audio499092 activity;
    final AudioItem audioItem;

    Audio499092InfoRunnable(Audio499092 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo in Audio499092InfoCallback: title and url from the item,
        // other info fields empty. The only difference is that dismissInfoDialog runs before the
        // fields are set.
        this.activity.removeDialog(3);
        this.activity.onInfoLookupFinished();
        this.activity.dismissInfoDialog();
        this.activity.infoTitle = this.audioItem.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.audioItem.url;
        this.activity.onTrackInfoSet();
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
