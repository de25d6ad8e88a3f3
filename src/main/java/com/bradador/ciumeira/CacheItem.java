package com.bradador.ciumeira;

/**
 * One entry of an AudioCacheMap: where the file of a key lives, where its download is written
 * meanwhile, and how far it got.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String key = "";
    public String path = "";
    public String tempPath = "";
    public Status status = Status.READY;
    public int progress;
    public boolean downloaded;

    /**
     * What an untracked key looks like: no paths, READY, not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.key = key;
        item.path = path;
        item.tempPath = tempPath;
        item.status = status;
        item.progress = progress;
        item.downloaded = downloaded;
        return item;
    }
}
