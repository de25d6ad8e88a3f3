/*
 * Shows dialog 2 with only the item's title and description and blanks the other info fields;
 * unlike ItemInfoCallback, it calls beforeShowInfoDialog before the fields are set.
 */
package com.bradador.ciumeira;

final class ShowItemInfoRunnable implements Runnable {
	final Audio498908 owner;
	final AudioItem item;
	
	ShowItemInfoRunnable(final Audio498908 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.onInfoLookupFinished();
		this.owner.beforeShowInfoDialog();
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoGenre = "";
		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;
		this.owner.onTrackInfoSet();
		this.owner.infoReady = true;
		this.owner.showDialog(2);
	}
}
