package com.bradador.ciumeira;

import android.content.Intent;

/**
 * Lists the playlist that Audio498911_PlaylistManager loads; its DownloadCallback, InfoCallback,
 * InfoRunnable and ErrorRunnable report back to these fields and methods.
 */
public class Audio498911 extends PlaylistScreen {
    static final String PLAYLIST_FILE = "audio498911_playlist.json";

    String downloadErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoExtra;
    String infoDescription;
    boolean trackInfoReady;

    /**
     * The download-result handler.
     */
    void onDownloaded(final AudioItem item, final DownloadResult downloadResult) {
        recordDownload(item, downloadResult, this.downloadErrorMessage);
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
        setInfoText(this.infoTitle, this.infoArtist, this.infoAlbum, this.infoGenre, this.infoExtra, this.infoDescription);
    }

    @Override
    String actionPrefix() {
        return Audio498911_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent() {
        return Audio498911_PlaylistManager.loadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio498911_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio498911_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean hasInfo() {
        return this.trackInfoReady;
    }

    @Override
    InfoCallback infoCallback(final AudioItem item) {
        return new Audio498911InfoCallback(this, item);
    }

    @Override
    Runnable noInfoRunnable(final AudioItem item) {
        return new Audio498911InfoRunnable(this, item);
    }

    @Override
    Runnable lookupFailedRunnable() {
        return new Audio498911ErrorRunnable(this);
    }

    @Override
    Downloader.DownloadCallback downloadCallback(final AudioItem item) {
        return new Audio498911DownloadCallback(this, item);
    }
}
