package com.bradador.ciumeira;

import android.content.Intent;

/**
 * Lists the playlist that Audio499092_PlaylistManager loads; its DownloadCallback, InfoCallback,
 * InfoRunnable and ErrorRunnable report back to these fields.
 */
public class Audio499092 extends PlaylistScreen {
    static final String PLAYLIST_FILE = "audio499092_playlist.json";

    String downloadErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean trackInfoReady;

    /**
     * The download-result handler.
     */
    static void access$3300(Audio499092 activity, AudioItem audioItem, DownloadResult result) {
        activity.recordDownload(audioItem, result, activity.downloadErrorMessage);
    }

    /**
     * Ends the pending lookup.
     */
    static void access$5300(Audio499092 activity) {
        activity.endLookup();
    }

    /**
     * Drops the old dialog 2, so showDialog(2) builds it from the new fields.
     */
    static void access$5500(Audio499092 activity) {
        activity.removeDialog(2);
    }

    /**
     * Turns the filled fields into what dialog 2 shows.
     */
    static void access$5100(Audio499092 activity) {
        activity.setInfoText(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoUrl);
    }

    @Override
    String actionPrefix() {
        return Audio499092_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent() {
        return Audio499092_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio499092_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio499092_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean hasInfo() {
        return this.trackInfoReady;
    }

    @Override
    InfoCallback infoCallback(AudioItem audioItem) {
        return new Audio499092InfoCallback(this, audioItem);
    }

    @Override
    Runnable noInfoRunnable(AudioItem audioItem) {
        return new Audio499092InfoRunnable(this, audioItem);
    }

    @Override
    Runnable lookupFailedRunnable() {
        return new Audio499092ErrorRunnable(this);
    }

    @Override
    Downloader.DownloadCallback downloadCallback(AudioItem audioItem) {
        return new Audio499092DownloadCallback(this, audioItem);
    }
}
