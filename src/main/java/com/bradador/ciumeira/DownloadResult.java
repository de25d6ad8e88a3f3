package com.bradador.ciumeira;

/**
 * The outcome of one download: whether it succeeded, the remote uri and the local file it went to.
 */
final class DownloadResult {
	final boolean success;
	final String uri;
	final String path;

	DownloadResult(final boolean success, final String uri, final String path) {
		this.success = success;
		this.uri = uri;
		this.path = path;
	}
}
