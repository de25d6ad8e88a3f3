package com.bradador.ciumeira;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService can do with it.
 */
public interface AudioCacheController {
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    /**
     * Status changes of the current map are forwarded to this listener; null stops them.
     */
    void setListener(StatusListener listener);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.Status status);

    void setDownloaded(String key, boolean value);

    boolean download(String key, boolean overwrite, boolean playAfterDownload, PendingIntent pendingIntent);

    void loadAndMerge(String filename);

    void selectFile(String filename);

    boolean enqueueDownload(String key);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getCachePath(String key);
}
