/*
 * Fills the Audio496629 owner's info fields from the audio item alone, leaving artist, album,
 * genre and extra blank, then removes dialog 3, ends the lookup and shows dialog 2.
 */
package com.bradador.ciumeira;

// Shows the info dialog with only the item's own title and description
	final class Audio496629InfoRunnable implements Runnable {
		final Audio496629 audio;
		final AudioItem item;

		Audio496629InfoRunnable(Audio496629 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			this.audio.removeDialog(3);
			this.audio.onInfoLookupFinished();
			// The info dialog is dismissed here before the fields change, while the InfoCallback
			// dismisses it after.
			this.audio.dismissInfoDialog();
			
			this.audio.infoTitle = this.item.title;
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoGenre = "";
			this.audio.infoExtra = "";
			this.audio.infoDescription = this.item.description;
			this.audio.onTrackInfoSet();
			this.audio.infoAvailable = true;
			this.audio.showDialog(2);
			
		}

	}
