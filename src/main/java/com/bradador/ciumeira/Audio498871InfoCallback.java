package com.bradador.ciumeira;

// Fills in the track info fields and shows the info dialog
final class Audio498871InfoCallback implements InfoCallback {
	final Audio498871 audio;
	final AudioItem item;
	
	Audio498871InfoCallback(Audio498871 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		
		this.audio.removeDialog(3);
		Audio498871.access$5300(this.audio);

		this.audio.infoTitle = this.item.title;
		// A null info still opens the dialog, with the three info fields set to empty strings
		// rather than null.
		if (info != null) {
			this.audio.infoText = info.artist;
			this.audio.infoSubtext = info.album;
			this.audio.infoDetails = info.genre;
		} else {
			this.audio.infoText = "";
			this.audio.infoSubtext = "";
			this.audio.infoDetails = "";
		}
		this.audio.infoExtra = "";
		this.audio.infoDescription = this.item.description;
		Audio498871.access$5100(this.audio);
		// Set only after every info field above is filled.
		this.audio.infoAvailable = true;
		Audio498871.access$5500(this.audio);
		this.audio.showDialog(2);
		
	}
	
}
