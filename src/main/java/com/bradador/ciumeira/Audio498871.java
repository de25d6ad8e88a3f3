package com.bradador.ciumeira;

import android.content.Intent;

/**
 * Lists the playlist that Audio498871_PlaylistManager loads; its DownloadCallback, InfoCallback,
 * InfoRunnable and ErrorRunnable report back to these fields.
 */
public class Audio498871 extends PlaylistScreen {

	static final String PLAYLIST_FILE = "audio498871_playlist.json";

	String downloadMessage;
	String infoTitle;
	String infoText;
	String infoSubtext;
	String infoDetails;
	String infoExtra;
	String infoDescription;
	boolean infoAvailable;

	// The download-result handler.
	static void access$3300(Audio498871 audio, AudioItem item, DownloadResult result) {
		audio.recordDownload(item, result, audio.downloadMessage);
	}

	static void access$5300(Audio498871 audio) {
		audio.endLookup();
	}

	// Drops the old dialog 2, so showDialog(2) builds it from the new fields.
	static void access$5500(Audio498871 audio) {
		audio.removeDialog(2);
	}

	static void access$5100(Audio498871 audio) {
		audio.setInfoText(audio.infoTitle, audio.infoText, audio.infoSubtext, audio.infoDetails, audio.infoExtra, audio.infoDescription);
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
