/*
 * Removes dialog 3 from the owner Audio498908 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.bradador.ciumeira;

import android.widget.Toast;

final class InfoFailedRunnable implements Runnable {
	final Audio498908 owner;
	
	InfoFailedRunnable(final Audio498908 owner) {
		this.owner = owner;
	}
	
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
