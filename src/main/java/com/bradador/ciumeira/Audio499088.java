package com.bradador.ciumeira;

import android.content.Intent;

/**
 * Lists the playlist that Audio499088_PlaylistManager loads; its DownloadCallback, InfoCallback,
 * InfoRunnable and ErrorRunnable report back to these fields and methods.
 */
public class Audio499088 extends PlaylistScreen
{
    static final String PLAYLIST_FILE = "audio499088_playlist.json";

    String downloadMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showingInfo;

    /**
     * The download-result handler; a failure shows what the callback kept for CANCELLED and ERROR.
     */
    void handleDownloadResult(AudioItem item, DownloadResult result)
    {
        recordDownload(item, result, downloadMessage);
    }

    /**
     * Ends the pending lookup.
     */
    void clearProgressState()
    {
        endLookup();
    }

    /**
     * Drops the old dialog 2, so showDialog(2) builds it from the new fields.
     */
    void dismissInfoDialog()
    {
        removeDialog(2);
    }

    /**
     * Turns the filled fields into what dialog 2 shows.
     */
    void onTrackInfoSet()
    {
        setInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    @Override
    String actionPrefix()
    {
        return Audio499088_PlaylistManager.getPrefix();
    }

    @Override
    Intent loadIntent()
    {
        return Audio499088_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist()
    {
        return Audio499088_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audio499088_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean hasInfo()
    {
        return showingInfo;
    }

    @Override
    InfoCallback infoCallback(AudioItem item)
    {
        return new Audio499088InfoCallback(this, item);
    }

    @Override
    Runnable noInfoRunnable(AudioItem item)
    {
        return new Audio499088InfoRunnable(this, item);
    }

    @Override
    Runnable lookupFailedRunnable()
    {
        return new Audio499088ErrorRunnable(this);
    }

    @Override
    Downloader.DownloadCallback downloadCallback(AudioItem item)
    {
        return new Audio499088DownloadCallback(this, item);
    }
}  /* Audio499088 */
