/*
 * Handles the end of a track info lookup for one audio item: removes dialog 3, reports the lookup
 * finished, copies the item's title and description and the lookup's artist, album and genre onto
 * the Audio496629 owner, then swaps the info dialog for dialog 2.
 */
package com.bradador.ciumeira;

// Fills in the track info fields and shows the info dialog
	final class Audio496629InfoCallback implements InfoCallback {
		final Audio496629 audio;
		final AudioItem item;
		
		Audio496629InfoCallback(Audio496629 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo info) {
			
			this.audio.removeDialog(3);
			this.audio.onInfoLookupFinished();

			this.audio.infoTitle = this.item.title;
			// A null info leaves blank strings, so the dialog shows no artist, album or genre left
			// over from an earlier item.
			if (info != null) {
				this.audio.infoArtist = info.artist;
				this.audio.infoAlbum = info.album;
				this.audio.infoGenre = info.genre;
			} else {
				this.audio.infoArtist = "";
				this.audio.infoAlbum = "";
				this.audio.infoGenre = "";
			}
			this.audio.infoExtra = "";
			this.audio.infoDescription = this.item.description;
			this.audio.onTrackInfoSet();
			this.audio.infoAvailable = true;
			this.audio.dismissInfoDialog();
			this.audio.showDialog(2);
			
		}
		
	}
