package com.bradador.ciumeira;

final class Audio498899InfoRunnable implements Runnable {
  final Audio498899 audio;
  final AudioItem item;
  
  Audio498899InfoRunnable(final Audio498899 activity, final AudioItem audioitem) {
    audio = activity;
    item = audioitem;
  }
  
   @Override
   public final void run() {
    audio.removeDialog(3);
    Audio498899.access$5300(audio);
    Audio498899.access$5500(audio);
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackGenre = "";
    audio.trackComment = "";
    audio.trackPath = item.path;
    Audio498899.access$5100(audio);
    audio.trackInfoReady = true;
    audio.showDialog(2);
   }
}
