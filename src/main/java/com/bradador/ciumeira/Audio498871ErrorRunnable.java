/*
 * Handles a failed info lookup by removing dialog 3 and showing a long failure toast, leaving the
 * screen's info fields and flag untouched.
 */
package com.bradador.ciumeira;

import android.widget.Toast;

final class Audio498871ErrorRunnable implements Runnable {
	final Audio498871 audio;

	Audio498871ErrorRunnable(Audio498871 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		
		// Dialog 3 is closed before the failure toast appears.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

}
