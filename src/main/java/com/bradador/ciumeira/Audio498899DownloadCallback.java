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
    // Only codes -3 and -1 store the message; every other code is ignored here.
    switch (code) {
     case -3:
     case -1:
      audio.downloadMessage = message;
       break;
    }
   }
}
