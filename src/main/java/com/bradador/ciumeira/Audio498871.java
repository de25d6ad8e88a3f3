/*
 * Connects a PlaylistScreen to the static Audio498871_PlaylistManager and creates per-item
 * callbacks that report into this screen's fields. Download callbacks keep a CANCELLED or ERROR
 * message in downloadMessage for onDownloadResult to pass on. Info callbacks fill the info fields,
 * call onTrackInfoSet, set infoAvailable, and only then rebuild and show dialog 2.
 */
package com.bradador.ciumeira;

import android.content.Intent;

/**
 * Lists the playlist that Audio498871_PlaylistManager loads; its DownloadCallback, InfoCallback,
 * InfoRunnable and ErrorRunnable report back to these fields.
 */
public class Audio498871 extends PlaylistScreen {

	static final String PLAYLIST_FILE = "audio498871_playlist.json";

	/**
	 * The download callbacks overwrite this only on CANCELLED or ERROR, so it can still carry a
	 * message from an earlier download.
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
		// Passes the fields as they are at call time, so callers must fill all six first.
		setInfoText(this.infoTitle, this.infoArtist, this.infoAlbum, this.infoGenre, this.infoExtra, this.infoDescription);
	}

	@Override
	String actionPrefix() {
		return Audio498871_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent() {
		return Audio498871_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
	}

	@Override
	Playlist currentPlaylist() {
		return Audio498871_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio498871_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean hasInfo() {
		// True once an info callback or runnable has filled the fields.
		return this.infoAvailable;
	}

	@Override
	InfoCallback infoCallback(AudioItem item) {
		return new Audio498871InfoCallback(this, item);
	}

	@Override
	Runnable noInfoRunnable(AudioItem item) {
		return new Audio498871InfoRunnable(this, item);
	}

	@Override
	Runnable lookupFailedRunnable() {
		return new Audio498871ErrorRunnable(this);
	}

	@Override
	Downloader.DownloadCallback downloadCallback(AudioItem item) {
		return new Audio498871DownloadCallback(this, item);
	}

}
