package com.bradador.ciumeira;

import android.content.Intent;

/**
 * Lists the playlist that Audio496629_PlaylistManager loads; its DownloadCallback, InfoCallback,
 * InfoRunnable and ErrorRunnable report back to these fields.
 */
public class Audio496629 extends PlaylistScreen {

	static final String PLAYLIST_FILE = "audio496629_playlist.json";

	String downloadMessage;
	String infoTitle;
	String infoText;
	String infoSubtext;
	String infoDetails;
	String infoExtra;
	String infoDescription;
	boolean infoAvailable;

	// The download-result handler.
	static void access$3300(Audio496629 audio, AudioItem item, DownloadResult result) {
		audio.recordDownload(item, result, audio.downloadMessage);
	}

	static void access$5300(Audio496629 audio) {
		audio.endLookup();
	}

	// Drops the old dialog 2, so showDialog(2) builds it from the new fields.
	static void access$5500(Audio496629 audio) {
		audio.removeDialog(2);
	}

	static void access$5100(Audio496629 audio) {
		audio.setInfoText(audio.infoTitle, audio.infoText, audio.infoSubtext, audio.infoDetails, audio.infoExtra, audio.infoDescription);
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
