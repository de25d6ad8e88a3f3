/*
 * Passes the result of one audio item's download back to its Audio496629 owner, and stores a
 * status message on the owner only when the download is cancelled or fails.
 */
package com.bradador.ciumeira;

final class Audio496629DownloadCallback implements Downloader.DownloadCallback {
	final Audio496629 audio;
	final AudioItem item;
	
	Audio496629DownloadCallback(Audio496629 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final DownloadResult result) {
		
		this.audio.onDownloadResult(this.item, result);
		
	}
	
	@Override
	public final void onStatus(final String message, final int progressCode) {

		// Only messages with the codes CANCELLED and ERROR are kept
		if (progressCode != Downloader.CANCELLED && progressCode != Downloader.ERROR) {
			return;
		}
		// Other progress codes return early, so downloadMessage keeps the last cancellation or
		// error text.
		this.audio.downloadMessage = message;
		
	}

}
