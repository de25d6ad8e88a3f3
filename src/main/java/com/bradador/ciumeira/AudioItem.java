package com.bradador.ciumeira;

/**
 * One track of a playlist.
 */
public class AudioItem {

    public String title;
    public String description;
    /** The remote file. */
    public String url;
    /** The local file once the track is downloaded; null until then. */
    public String path;
    /** The track type given to PlaylistExpander.addTracks. */
    public String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
