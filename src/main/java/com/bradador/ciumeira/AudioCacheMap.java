package com.bradador.ciumeira;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's entries by key (the remote URI). Files live in one directory, the "audio_cache"
 * folder of the runtime's temp directory: on Android that is the app's own cache directory. A map
 * file is a JSON array of its entries.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheController.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * The tracked path of the key, else where the key's file would go: a short hash of the key
     * (so keys never share a file) and the last segment of its URI.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null)
            return item.path;

        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64)
            name = name.substring(name.length() - 64);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder hash = new StringBuilder();
            for (int i = 0; i < 6; i++)
                hash.append(String.format("%02x", digest[i]));
            name = hash + (name.length() > 0 ? "_" + name : "");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Where a download of the key is written until it is complete. FileDownloader names the same
     * file (TO_PATH + ".part") for requests that come without a map.
     */
    public String createTempPath(String key) {
        return getPath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String tempPath) {
        obtain(key).tempPath = tempPath;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * A copy of the entry, or CacheItem.empty() for an untracked key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.READY;
    }

    /**
     * Tracks the key if needed. CANCELLED and ERROR delete the entry's temp file, reported to the
     * DeleteListener. The StatusListener hears of actual changes only.
     */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        String tempPath = "";
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
            if (status == CacheItem.Status.CANCELLED || status == CacheItem.Status.ERROR) {
                tempPath = item.tempPath;
                item.tempPath = "";
            }
        }

        File tempFile = new File(tempPath);
        if (tempPath.length() > 0 && tempFile.exists()) {
            boolean deleted = tempFile.delete();
            DeleteListener listener = deleteListener;
            if (listener != null)
                listener.onDeleted(key, tempPath, deleted);
        }

        AudioCacheController.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null)
            item.progress = progress;
    }

    /**
     * A finished download no longer has a temp file.
     */
    public synchronized void setDownloaded(String key, boolean value) {
        CacheItem item = obtain(key);
        item.downloaded = value;
        if (value)
            item.tempPath = "";
    }

    /**
     * Copies every entry of other into this map; an entry of other replaces this map's entry
     * under the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> merged = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values())
                merged.add(item.copy());
        }
        synchronized (this) {
            for (CacheItem item : merged)
                items.put(item.key, item);
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            item.key = key;
            item.path = getPath(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Writes the map to a file next to the target and renames it into place, so readers never see
     * half a file. Writers of map files take turns.
     */
    public void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    JSONObject entry = new JSONObject();
                    entry.put("key", item.key);
                    entry.put("path", item.path);
                    entry.put("tempPath", item.tempPath);
                    entry.put("status", item.status.name());
                    entry.put("progress", item.progress);
                    entry.put("downloaded", item.downloaded);
                    array.put(entry);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        synchronized (AudioCacheMap.class) {
            File temp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(file))
                throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads a file written by writeTo into a new map without listeners.
     */
    public static AudioCacheMap readFrom(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        }

        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                item.key = entry.getString("key");
                item.path = entry.getString("path");
                item.tempPath = entry.getString("tempPath");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                item.downloaded = entry.getBoolean("downloaded");
                map.items.put(item.key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache map: " + file, e);
        }
        return map;
    }
}
