package com.bradador.ciumeira;

/**
 * Bound to one item, so the result is handed back together with the item it was made for.
 */
final class Audio498911DownloadCallback implements Downloader.DownloadCallback {
    final Audio498911 audio;
    final AudioItem item;

    Audio498911DownloadCallback(final Audio498911 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult downloadResult) {
        this.audio.onDownloaded(this.item, downloadResult);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // only the codes CANCELLED and ERROR keep the message
    	switch (code) {
        case Downloader.CANCELLED:
        case Downloader.ERROR:
            break;
        default:
            return;
    	}    	
        // Other codes leave any earlier message untouched.
        audio.downloadErrorMessage = message;
    }
}
