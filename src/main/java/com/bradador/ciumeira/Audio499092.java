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
    void onDownloadResult(AudioItem audioItem, DownloadResult result) {
        recordDownload(audioItem, result, this.downloadErrorMessage);
    }

    /**
     * Ends the pending lookup.
     */
    void onInfoLookupFinished() {
        endLookup();
    }

    /**
     * Drops the old dialog 2, so showDialog(2) builds it from the new fields.
     */
    void dismissInfoDialog() {
        removeDialog(2);
    }

    /**
     * Turns the filled fields into what dialog 2 shows.
     */
    void onTrackInfoSet() {
        setInfoText(this.infoTitle, this.infoArtist, this.infoAlbum, this.infoGenre, this.infoComment, this.infoUrl);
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
