/*
 * Handles a failed info lookup by removing dialog 3 and showing a long failure toast, without
 * changing the screen's info fields or flag.
 */
package com.bradador.ciumeira;

import android.widget.Toast;

final class Audio498911ErrorRunnable implements Runnable {
    final Audio498911 audio;

    Audio498911ErrorRunnable(final Audio498911 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
