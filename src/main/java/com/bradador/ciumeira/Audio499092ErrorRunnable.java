/*
 * Handles a failed info lookup by removing dialog 3 and showing a long failure toast, leaving the
 * activity's info fields and trackInfoReady untouched.
 */
package com.bradador.ciumeira;

import android.widget.Toast;

final class Audio499092ErrorRunnable
implements Runnable {
    final Audio499092 activity;

    Audio499092ErrorRunnable(Audio499092 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
