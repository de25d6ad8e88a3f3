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
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(audio, (R.string.unable_to_get_track_info), 1).show();
   }
}
