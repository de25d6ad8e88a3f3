package com.bradador.ciumeira;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded in the cache file AUDIO_CACHE_FILENAME: in the map
 * registered under that name if there is one, else in the map read from the file (or a new one),
 * and writes it to the file. It broadcasts SAVED, or ERROR with ERROR_MESSAGE, carrying the
 * request's extras (KEY, PATH, the autoplay ones).
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.bradador.ciumeira.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra("com.bradador.ciumeira.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bradador.ciumeira.extra.KEY");
        Intent result = new Intent("com.bradador.ciumeira.AudioCacheUpdater.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent.getExtras());
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
                cache = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.writeTo(file);
        } catch (IOException | IllegalArgumentException e) {
            result.setAction("com.bradador.ciumeira.AudioCacheUpdater.broadcast.ERROR");
            result.putExtra("com.bradador.ciumeira.extra.ERROR_MESSAGE", e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
