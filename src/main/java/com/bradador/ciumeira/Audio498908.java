package com.bradador.ciumeira;

import android.content.Intent;

/**
 * Lists the playlist that Audio498908_PlaylistManager loads; ItemDownloadCallback,
 * ItemInfoCallback, ShowItemInfoRunnable and InfoFailedRunnable report back to these fields and
 * methods.
 */
public class Audio498908 extends PlaylistScreen {
	static final String PLAYLIST_FILE = "audio498908_playlist.json";

	String downloadError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean infoReady;

	/**
	 * The download-result handler.
	 */
	void onDownloadResult(final AudioItem item, final DownloadResult downloadResult) {
		recordDownload(item, downloadResult, this.downloadError);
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
	void beforeShowInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Turns the filled fields into what dialog 2 shows.
	 */
	void onTrackInfoSet() {
		setInfoText(this.infoTitle, this.infoArtist, this.infoAlbum, this.infoGenre, this.infoComment, this.infoDescription);
	}

	@Override
	String actionPrefix() {
		return Audio498908_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent() {
		return Audio498908_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
	}

	@Override
	Playlist currentPlaylist() {
		return Audio498908_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio498908_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean hasInfo() {
		return this.infoReady;
	}

	@Override
	InfoCallback infoCallback(final AudioItem item) {
		return new ItemInfoCallback(this, item);
	}

	@Override
	Runnable noInfoRunnable(final AudioItem item) {
		return new ShowItemInfoRunnable(this, item);
	}

	@Override
	Runnable lookupFailedRunnable() {
		return new InfoFailedRunnable(this);
	}

	@Override
	Downloader.DownloadCallback downloadCallback(final AudioItem item) {
		return new ItemDownloadCallback(this, item);
	}
}
