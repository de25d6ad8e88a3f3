package com.bradador.ciumeira;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file of the app's private files and broadcasts
 * SAVED, or ERROR with ERROR_MESSAGE; both carry FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String filename = intent.getStringExtra("com.bradador.ciumeira.extra.FILENAME");
        Intent result = new Intent("com.bradador.ciumeira.AudioCacheSaver.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.bradador.ciumeira.extra.FILENAME", filename);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
                throw new IOException("No cache registered under " + filename);
            cache.writeTo(getFileStreamPath(filename));
        } catch (IOException | IllegalArgumentException e) {
            result.setAction("com.bradador.ciumeira.AudioCacheSaver.broadcast.ERROR");
            result.putExtra("com.bradador.ciumeira.extra.ERROR_MESSAGE", e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
