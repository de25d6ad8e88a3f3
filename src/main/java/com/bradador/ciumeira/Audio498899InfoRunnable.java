/*
 * Fills the activity's track fields for one AudioItem with its title and path and empty metadata,
 * the same values Audio498899InfoCallback sets for null info, then marks them ready and opens
 * dialog 2.
 */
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
    audio.onInfoLookupFinished();
    audio.dismissInfoDialog();
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackGenre = "";
    audio.trackComment = "";
    audio.trackPath = item.path;
    audio.onTrackInfoSet();
    audio.trackInfoReady = true;
    audio.showDialog(2);
   }
}
