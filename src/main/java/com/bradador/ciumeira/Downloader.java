/*
 * A static helper with no instances. download first registers a receiver of its own and then
 * starts FileDownloader with FROM_URI and TO_PATH. The receiver ignores broadcasts for any other
 * uri and turns FileDownloader's broadcasts into callback calls. It unregisters itself on the
 * first terminal broadcast: DOWNLOADED, ERROR or CANCELLED.
 */
package com.bradador.ciumeira;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Hands one transfer to FileDownloader and reports its broadcasts for that uri to a callback:
 * onStatus(uri, 0..100) for progress, onStatus(message, -1) for an error (the downloader's
 * ERROR_MESSAGE), onStatus(message, -3) for a cancel, then exactly one onResult.
 */
final class Downloader {

    interface DownloadCallback {
        void onResult(DownloadResult result);

        void onStatus(String message, int code);
    }

    /**
     * These codes are negative so they never clash with a 0..100 percentage passed to onStatus.
     */
    static final int ERROR = -1;
    static final int CANCELLED = -3;

    private Downloader() {
    }

    static void download(final Context context, final String uri, final String path, final DownloadCallback callback) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // One FileDownloader serves every caller: only this uri's broadcasts count here.
                if (!uri.equals(intent.getStringExtra("com.bradador.ciumeira.extra.FROM_URI")))
                    return;
                String action = intent.getAction();
                String toPath = intent.getStringExtra("com.bradador.ciumeira.extra.TO_PATH");
                if ("com.bradador.ciumeira.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                    callback.onStatus(uri, 0);
                } else if ("com.bradador.ciumeira.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    long done = intent.getLongExtra("com.bradador.ciumeira.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.bradador.ciumeira.extra.TOTAL_BYTES", 0);
                    // The percentage uses integer math in long, so done*100 cannot overflow an int
                    // before the division. For example, 512 of 2048 bytes gives 51200/2048 = 25. A
                    // total of zero or less reports 0 instead of dividing by zero.
                    callback.onStatus(uri, total > 0 ? (int) (done * 100 / total) : 0);
                } else if ("com.bradador.ciumeira.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                    // Unregistering before the callbacks means later broadcasts for this uri no
                    // longer reach the callback. It also lets go of the receiver, which holds the
                    // callback and the context.
                    broadcastManager.unregisterReceiver(this);
                    callback.onStatus(uri, 100);
                    // The path FileDownloader reports is used first; the requested path is the
                    // fallback when the broadcast has no TO_PATH.
                    callback.onResult(new DownloadResult(true, uri, toPath != null ? toPath : path));
                } else if ("com.bradador.ciumeira.FileDownloader.broadcast.ERROR".equals(action)) {
                    broadcastManager.unregisterReceiver(this);
                    callback.onStatus(intent.getStringExtra("com.bradador.ciumeira.extra.ERROR_MESSAGE"), ERROR);
                    callback.onResult(new DownloadResult(false, uri, null));
                } else if ("com.bradador.ciumeira.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    broadcastManager.unregisterReceiver(this);
                    // A cancel carries no message of its own, so one is built from the
                    // download_cancelled string and the uri.
                    callback.onStatus(context.getString(R.string.download_cancelled, uri), CANCELLED);
                    callback.onResult(new DownloadResult(false, uri, null));
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.bradador.ciumeira.FileDownloader.broadcast.DOWNLOADING");
        filter.addAction("com.bradador.ciumeira.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.bradador.ciumeira.FileDownloader.broadcast.DOWNLOADED");
        filter.addAction("com.bradador.ciumeira.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.bradador.ciumeira.FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before startService, so the transfer's earliest broadcasts
        // are not missed.
        broadcastManager.registerReceiver(receiver, filter);

        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra("com.bradador.ciumeira.extra.FROM_URI", uri);
        intent.putExtra("com.bradador.ciumeira.extra.TO_PATH", path);
        context.startService(intent);
    }
}
