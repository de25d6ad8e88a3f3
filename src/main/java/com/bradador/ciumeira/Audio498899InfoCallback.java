/*
 * Handles a finished track-info lookup for one AudioItem by closing dialog 3 and filling the
 * activity's track fields from the info, with the title and path taken from the item, then marks
 * the fields ready and opens dialog 2.
 */
package com.bradador.ciumeira;

final class Audio498899InfoCallback implements InfoCallback
{
  final Audio498899 audio;
  final AudioItem item;
  
  Audio498899InfoCallback(final Audio498899 activity, final AudioItem audioitem) {
    audio = activity;
    item = audioitem;
  }

   @Override
   public final void onTrackInfo(final TrackInfo info) {
    audio.removeDialog(3);
    audio.onInfoLookupFinished();
    audio.trackTitle = item.title;
    // A null info clears artist, album and genre to empty strings instead of leaving earlier
    // values.
    if (info != null) {
    	audio.trackArtist = info.artist;
    	audio.trackAlbum = info.album;
    	audio.trackGenre = info.genre;
    }
    else {
    	audio.trackArtist = "";
    	audio.trackAlbum = "";
    	audio.trackGenre = "";
    }
    audio.trackComment = "";
    audio.trackPath = item.path;
    audio.onTrackInfoSet();
    audio.trackInfoReady = true;
    audio.dismissInfoDialog();
    audio.showDialog(2);
   }
}
