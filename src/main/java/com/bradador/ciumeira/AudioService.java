package com.bradador.ciumeira;

/**
 * Receives the playlist the playlist managers load or expand and keeps it for playback.
 */
public class AudioService {

    /** The playlist last handed over by a playlist manager; written on a manager's worker thread. */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
