package com.bradador.ciumeira;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP (Accept: ACCEPT_HEADER) into TO_PATH, one request at a time on a
 * worker thread, refusing a non-2xx status or a type in UNACCEPTABLE_MIME_TYPES. The body goes to a
 * temp file first and is renamed to TO_PATH once complete: the entry's temp path when
 * AUDIO_CACHE_FILENAME names a registered map that tracks the key (that map deletes it on
 * CANCELLED or ERROR), else TO_PATH + ".part" (deleted here on failure). Broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE), each
 * carrying the request's extras. The CANCEL action (by FROM_URI) is handled on arrival: a queued
 * request is dropped and reported, a running transfer is disconnected and stops reading.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL = "com.bradador.ciumeira.FileDownloader.action.CANCEL";
    static final String BROADCAST = "com.bradador.ciumeira.FileDownloader.broadcast.";
    private static final String EXTRA = "com.bradador.ciumeira.extra.";
    private static final long PROGRESS_INTERVAL_MS = 250;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<Transfer> transfers = new ArrayList<>();
    private volatile int lastStartId;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String key = intent.getStringExtra(EXTRA + "FROM_URI");
            for (Transfer transfer : snapshot())
                if (transfer.key != null && transfer.key.equals(key))
                    transfer.cancel();
            stopIfIdle();
        }
        else {
            Transfer transfer = new Transfer(intent);
            synchronized (transfers) {
                transfers.add(transfer);
            }
            executor.execute(transfer);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        for (Transfer transfer : snapshot())
            transfer.cancel();
        executor.shutdown();
        super.onDestroy();
    }

    private List<Transfer> snapshot() {
        synchronized (transfers) {
            return new ArrayList<>(transfers);
        }
    }

    private void finish(Transfer transfer) {
        synchronized (transfers) {
            transfers.remove(transfer);
        }
        stopIfIdle();
    }

    private void stopIfIdle() {
        synchronized (transfers) {
            if (!transfers.isEmpty())
                return;
        }
        stopSelf(lastStartId);
    }

    private Intent result(String event, Intent request) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null)
            intent.putExtras(request.getExtras());
        return intent;
    }

    private final class Transfer implements Runnable {
        final Intent request;
        final String key;
        private boolean started;
        private volatile boolean cancelled;
        private HttpURLConnection connection;

        Transfer(Intent request) {
            this.request = request;
            this.key = request.getStringExtra(EXTRA + "FROM_URI");
        }

        /**
         * A transfer that has not started is dropped and reported here; a running one is cut off
         * and reports itself from the worker.
         */
        void cancel() {
            HttpURLConnection running;
            boolean wasStarted;
            synchronized (this) {
                if (cancelled)
                    return;
                cancelled = true;
                wasStarted = started;
                running = connection;
                connection = null;
            }
            // a disconnect can wait for the read in progress: it must not hold up this thread
            if (running != null)
                new Thread(running::disconnect).start();
            if (wasStarted)
                return;
            localBroadcastManager.sendBroadcast(result("CANCELLED", request));
            finish(this);
        }

        @Override
        public void run() {
            synchronized (this) {
                if (cancelled)
                    return;
                started = true;
            }

            String toPath = request.getStringExtra(EXTRA + "TO_PATH");
            String tempPath = "";
            AudioCacheMap map = AudioCacheService.getCache(request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
            if (map != null && key != null && map.isTracked(key))
                tempPath = map.getItem(key).tempPath;
            // the map deletes its entry's temp file on CANCELLED or ERROR; any other is ours
            boolean ownTemp = tempPath.length() == 0;
            if (ownTemp)
                tempPath = toPath != null ? toPath + ".part" : "";
            File tempFile = new File(tempPath);

            try {
                localBroadcastManager.sendBroadcast(result("DOWNLOADING", request));
                if (toPath == null)
                    throw new IOException("No TO_PATH for " + key);

                HttpURLConnection http = (HttpURLConnection) new URL(key).openConnection();
                synchronized (this) {
                    connection = http;
                    if (cancelled)
                        throw new IOException("Cancelled");
                }
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null)
                    http.setRequestProperty("Accept", accept);

                int code = http.getResponseCode();
                if (code < 200 || code >= 300)
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage());

                String type = http.getContentType();
                type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null)
                    for (String refused : unacceptable)
                        if (refused.toLowerCase(Locale.ROOT).equals(type))
                            throw new IOException("Unacceptable type " + type + " from " + key);

                long total = http.getContentLengthLong();
                long bytes = 0;
                long lastProgress = 0;
                File parent = tempFile.getAbsoluteFile().getParentFile();
                if (parent != null)
                    parent.mkdirs();
                try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) >= 0; ) {
                        if (cancelled)
                            throw new IOException("Cancelled");
                        out.write(buffer, 0, n);
                        bytes += n;
                        long now = System.currentTimeMillis();
                        if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = now;
                            sendProgress(bytes, total);
                        }
                    }
                }
                if (cancelled)
                    throw new IOException("Cancelled");
                sendProgress(bytes, total);
                if (!tempFile.renameTo(new File(toPath)))
                    throw new IOException("Unable to move " + tempPath + " to " + toPath);

                localBroadcastManager.sendBroadcast(result("DOWNLOADED", request));
            } catch (IOException | RuntimeException e) {
                if (ownTemp)
                    tempFile.delete();
                if (cancelled) {
                    localBroadcastManager.sendBroadcast(result("CANCELLED", request));
                }
                else {
                    Intent error = result("ERROR", request);
                    error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
                    localBroadcastManager.sendBroadcast(error);
                }
            } finally {
                synchronized (this) {
                    if (connection != null)
                        connection.disconnect();
                }
                finish(this);
            }
        }

        private void sendProgress(long bytes, long total) {
            Intent progress = result("PROGRESS", request);
            progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
            localBroadcastManager.sendBroadcast(progress);
        }
    }
}
