/*
 * Closes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info string.
 */
package com.bradador.ciumeira;

import android.widget.Toast;

final class Audio498899ErrorRunnable implements Runnable {
  final Audio498899 audio;
  
  Audio498899ErrorRunnable(final Audio498899 activity) {
    audio = activity;
  }

   @Override
   public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
