/*
 * Fills the owner's info fields from a lookup result, then marks the info ready and shows dialog
 * 2.
 */
package com.bradador.ciumeira;

final class ItemInfoCallback implements InfoCallback {
	final Audio498908 owner;
	final AudioItem item;

	ItemInfoCallback(final Audio498908 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.onInfoLookupFinished();
		owner.infoTitle = item.title;

		// A null trackInfo still opens the dialog, with the item's title and description and blank
		// artist, album and genre.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}

		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.onTrackInfoSet();
		owner.infoReady = true;
		owner.beforeShowInfoDialog();
		owner.showDialog(2);
	}
}
