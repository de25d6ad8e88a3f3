package com.bradador.ciumeira;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and the metadata the playlist managers carry over when they expand it.
 * PlaylistLoader saves and loads it as JSON in the app's private files; PlaylistExpander builds it
 * from the app's string arrays.
 */
public class Playlist {

    public String id;
    public String name;
    public List<AudioItem> tracks = new ArrayList<AudioItem>();
    public String coverImage;
    public String category;
    public String description;
    public String author;
    public String language;
    public String copyright;
    public String created;
    public String folder;
    public String path;
    public String source;
    public String version;
    public String origin;
    public String format;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Saves a playlist to, or loads one from, a file in the app's private files. A manager keeps
     * it in a field so the main thread can cancel a load by setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** Last-modified time of the file load read, in milliseconds since the epoch. */
        public volatile long timestamp;
        private volatile Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException and a failed read IOException. A file that
         * holds no playlist leaves the loader FAILED without throwing; a cancel leaves it
         * CANCELLED and the playlist unread.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (InputStream in = context.openFileInput(filename)) {
                timestamp = context.getFileStreamPath(filename).lastModified();
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                char[] buffer = new char[4096];
                int count;
                while (state != LoaderState.CANCELLED && (count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                Playlist loaded = fromJson(new JSONObject(text.toString()));
                if (state != LoaderState.CANCELLED) {
                    playlist = loaded;
                    state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.FAILED;
                }
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            state = LoaderState.DONE;
        }

        /** The playlist load read, or the one given to save; null when none was read. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                tracks.put(new JSONObject()
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("url", item.url)
                        .put("path", item.path)
                        .put("type", item.type));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("tracks", tracks)
                    .put("coverImage", playlist.coverImage)
                    .put("category", playlist.category)
                    .put("description", playlist.description)
                    .put("author", playlist.author)
                    .put("language", playlist.language)
                    .put("copyright", playlist.copyright)
                    .put("created", playlist.created)
                    .put("folder", playlist.folder)
                    .put("path", playlist.path)
                    .put("source", playlist.source)
                    .put("version", playlist.version)
                    .put("origin", playlist.origin)
                    .put("format", playlist.format);
        }

        /** Throws JSONException unless the object has a tracks array of objects. */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            Playlist playlist = new Playlist(string(json, "id"), string(json, "name"));
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(string(track, "url"), string(track, "title"),
                        string(track, "description"), string(track, "type"));
                item.path = string(track, "path");
                playlist.tracks.add(item);
            }
            playlist.coverImage = string(json, "coverImage");
            playlist.category = string(json, "category");
            playlist.description = string(json, "description");
            playlist.author = string(json, "author");
            playlist.language = string(json, "language");
            playlist.copyright = string(json, "copyright");
            playlist.created = string(json, "created");
            playlist.folder = string(json, "folder");
            playlist.path = string(json, "path");
            playlist.source = string(json, "source");
            playlist.version = string(json, "version");
            playlist.origin = string(json, "origin");
            playlist.format = string(json, "format");
            return playlist;
        }

        /** A null field is left out when saved, and reads back as null. */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a playlist with the given id and name from the app's string arrays, with the
     * metadata fields set on it. A manager keeps it in a field so the main thread can cancel it.
     */
    public static class PlaylistExpander extends Playlist {

        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /** Adds one track per file, with the title, description and type at the same index. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** The expanded playlist, or null once cancelled. */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            finished = true;
            return this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }
    }
}
