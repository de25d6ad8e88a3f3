package com.bradador.ciumeira;

final class Audio498899DownloadCallback implements Downloader.DownloadCallback {
  final Audio498899 audio;
  final AudioItem item;
  
  Audio498899DownloadCallback(final Audio498899 activity, final AudioItem audioitem) {
    audio = activity;
    item = audioitem;
  }

   @Override
   public final void onResult(DownloadResult result) {
    audio.onDownloadResult(item, result);
   }

   @Override
   public final void onStatus(final String message, final int code) {
    // Only the codes CANCELLED and ERROR store the message; every other code is ignored here.
    switch (code) {
     case Downloader.CANCELLED:
     case Downloader.ERROR:
      audio.downloadMessage = message;
       break;
    }
   }
}
