package com.bradador.ciumeira;

/**
 * The tags read from a downloaded track; any of them may be null when the file lacks it.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String genre;

	TrackInfo(final String artist, final String album, final String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
