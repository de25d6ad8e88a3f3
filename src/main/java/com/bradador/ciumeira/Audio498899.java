package com.bradador.ciumeira;

import android.content.Intent;

/**
 * Lists the playlist that Audio498899_PlaylistManager loads; its DownloadCallback, InfoCallback,
 * InfoRunnable and ErrorRunnable report back to these fields.
 */
public class Audio498899 extends PlaylistScreen {
  static final String PLAYLIST_FILE = "audio498899_playlist.json";

  String downloadMessage;
  String trackTitle;
  String trackArtist;
  String trackAlbum;
  String trackGenre;
  String trackComment;
  String trackPath;
  boolean trackInfoReady;

  // The download-result handler.
  void onDownloadResult(final AudioItem item, final DownloadResult result) {
    recordDownload(item, result, this.downloadMessage);
  }

  // Ends the pending lookup.
  void onInfoLookupFinished() {
    endLookup();
  }

  // Drops the old dialog 2, so showDialog(2) builds it from the new fields.
  void dismissInfoDialog() {
    removeDialog(2);
  }

  // Turns the filled fields into what dialog 2 shows.
  void onTrackInfoSet() {
    setInfoText(this.trackTitle, this.trackArtist, this.trackAlbum, this.trackGenre, this.trackComment, this.trackPath);
  }

  @Override
  String actionPrefix() {
    return Audio498899_PlaylistManager.getActionPrefix();
  }

  @Override
  Intent loadIntent() {
    return Audio498899_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
  }

  @Override
  Playlist currentPlaylist() {
    return Audio498899_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setCurrentPlaylist(final Playlist playlist) {
    Audio498899_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  boolean hasInfo() {
    return trackInfoReady;
  }

  @Override
  InfoCallback infoCallback(final AudioItem item) {
    return new Audio498899InfoCallback(this, item);
  }

  @Override
  Runnable noInfoRunnable(final AudioItem item) {
    return new Audio498899InfoRunnable(this, item);
  }

  @Override
  Runnable lookupFailedRunnable() {
    return new Audio498899ErrorRunnable(this);
  }

  @Override
  Downloader.DownloadCallback downloadCallback(final AudioItem item) {
    return new Audio498899DownloadCallback(this, item);
  }
}
