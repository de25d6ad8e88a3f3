package com.bradador.ciumeira;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the map file FILENAME from the app's private files, registers the map under that name
 * and broadcasts LOADED; a missing file gives FILE_NOT_FOUND, an unreadable one ERROR with
 * ERROR_MESSAGE. Each carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bradador.ciumeira.extra.FILENAME");
        Intent result = new Intent("com.bradador.ciumeira.AudioCacheLoader.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.bradador.ciumeira.extra.FILENAME", filename);
        result.putExtra("com.bradador.ciumeira.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.bradador.ciumeira.extra.MERGE_AND_DELETE", false));
        try {
            File file = getFileStreamPath(filename);
            if (file.exists())
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
            else
                result.setAction("com.bradador.ciumeira.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException | IllegalArgumentException e) {
            result.setAction("com.bradador.ciumeira.AudioCacheLoader.broadcast.ERROR");
            result.putExtra("com.bradador.ciumeira.extra.ERROR_MESSAGE", e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
