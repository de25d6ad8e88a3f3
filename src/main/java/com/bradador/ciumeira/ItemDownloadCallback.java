package com.bradador.ciumeira;

/**
 * Passes download results on to the owner, tagged with the item they belong to.
 */
final class ItemDownloadCallback implements Downloader.DownloadCallback {
	final Audio498908 owner;
	final AudioItem item;

	ItemDownloadCallback(final Audio498908 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final DownloadResult downloadResult) {
		owner.onDownloadResult(item, downloadResult);
	}

	@Override
	public final void onStatus(final String message, final int code) {
		// Only the codes CANCELLED and ERROR store the message as the owner's downloadError; all
		// other codes are ignored.
		if (code == Downloader.CANCELLED || code == Downloader.ERROR) {
			owner.downloadError = message;
		}
	}
}
