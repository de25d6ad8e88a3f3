package com.bradador.ciumeira;

// Shows the info dialog with only the item's own title and description
final class Audio498871InfoRunnable implements Runnable {
	final Audio498871 audio;
	final AudioItem item;

	Audio498871InfoRunnable(Audio498871 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Every field besides title and description is cleared, so text from an earlier lookup
		// never shows here.
		this.audio.removeDialog(3);
		Audio498871.access$5300(this.audio);
		Audio498871.access$5500(this.audio);
		
		this.audio.infoTitle = this.item.title;
		this.audio.infoText = "";
		this.audio.infoSubtext = "";
		this.audio.infoDetails = "";
		this.audio.infoExtra = "";
		this.audio.infoDescription = this.item.description;
		Audio498871.access$5100(this.audio);
		this.audio.infoAvailable = true;
		this.audio.showDialog(2);
		
	}

}
