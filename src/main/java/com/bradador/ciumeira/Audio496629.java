/*
 * Connects a PlaylistScreen to the static Audio496629_PlaylistManager and hands out per-item
 * callbacks that write their results into this screen's fields. Download callbacks store a
 * CANCELLED or ERROR message in downloadMessage, which onDownloadResult then passes on. Info
 * callbacks fill the info fields, call onTrackInfoSet, set infoAvailable, then rebuild and show
 * dialog 2.
 */
package com.bradador.ciumeira;

import android.content.Intent;

/**
 * Lists the playlist that Audio496629_PlaylistManager loads; its DownloadCallback, InfoCallback,
 * InfoRunnable and ErrorRunnable report back to these fields.
 */
public class Audio496629 extends PlaylistScreen {

	static final String PLAYLIST_FILE = "audio496629_playlist.json";

	/**
	 * The download callbacks write this only on CANCELLED or ERROR, so it may still hold a message
	 * from an earlier download.
	 */
	String downloadMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoExtra;
	String infoDescription;
	boolean infoAvailable;

	// The download-result handler.
	void onDownloadResult(AudioItem item, DownloadResult result) {
		recordDownload(item, result, this.downloadMessage);
	}

	void onInfoLookupFinished() {
		endLookup();
	}

	// Drops the old dialog 2, so showDialog(2) builds it from the new fields.
	void dismissInfoDialog() {
		removeDialog(2);
	}

	void onTrackInfoSet() {
		// Reads the fields as they are at call time, so callers set all six first.
		setInfoText(this.infoTitle, this.infoArtist, this.infoAlbum, this.infoGenre, this.infoExtra, this.infoDescription);
	}

	@Override
	String actionPrefix() {
		return Audio496629_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent() {
		return Audio496629_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
	}

	@Override
	Playlist currentPlaylist() {
		return Audio496629_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio496629_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean hasInfo() {
		// Turns true once an info callback or runnable has filled the fields.
		return this.infoAvailable;
	}

	@Override
	InfoCallback infoCallback(AudioItem item) {
		return new Audio496629InfoCallback(this, item);
	}

	@Override
	Runnable noInfoRunnable(AudioItem item) {
		return new Audio496629InfoRunnable(this, item);
	}

	@Override
	Runnable lookupFailedRunnable() {
		return new Audio496629ErrorRunnable(this);
	}

	@Override
	Downloader.DownloadCallback downloadCallback(AudioItem item) {
		return new Audio496629DownloadCallback(this, item);
	}

}
