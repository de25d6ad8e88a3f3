/*
 * Runs an Android service that holds the current AudioCacheMap for one named cache file, starts
 * downloads into it, and has its map saved and loaded by other services, each reporting back
 * through local broadcasts. Public methods and onStartCommand requests change the map or start
 * work; four inner receivers take the results, update item status, and pass them on under the
 * service's own broadcast actions. download() raises activeDownloads and puts the service in the
 * foreground, and each finished, cancelled or failed download lowers it. At zero the service saves
 * the map if it changed and leaves the foreground. A static registry maps cache filenames to maps,
 * so a map handed to the saver or loader can be found by the name in the intent.
 */
package com.bradador.ciumeira;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Static registry shared by all instances, created on the first registerCache call. A
     * ConcurrentHashMap cannot hold null keys or values, which is why names are checked and a null
     * map removes the entry instead of being stored.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Stores cache under filename, replacing any earlier map, or removes the entry when cache is
     * null. A null or empty filename is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0)
            return;

        if (caches == null)
            caches = new ConcurrentHashMap<>();

        if (caches != null) {
            if (cache != null) {
                caches.put(filename, cache);
            }
            else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() == 0)
            return null;

        if (caches != null)
            return caches.get(filename);

        return null;
    }

    /**
     * Set in onCreate. Every broadcast method goes through it, so none of them may run before
     * onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * An empty string means no file has been selected yet. selectFile treats that case as the
     * first selection and merges the unnamed map into the chosen file.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight. startSaving drops a second request for the same name, and the
     * saver receiver only reacts to broadcasts for this name, then resets it to "".
     */
    private String savingFilename;
    /**
     * Name of the load in flight. startLoading skips a repeat request for it, and the loader
     * receiver's CANCELLED, FILE_NOT_FOUND and ERROR branches only react to this name.
     */
    private String loadingFilename;
    /**
     * When non-empty, the saver receiver starts loading this file as soon as the save in flight
     * ends, whatever its outcome, and then clears it.
     */
    private String pendingFilename = "";

    /**
     * Wall-clock milliseconds of the last status change or load. lastSavedTime is set when the
     * saver reports SAVED, and isModified compares the two.
     */
    private long lastModifiedTime;
    private long lastSavedTime;

    /**
     * Saves under currentFilename. Before any file is selected the name is "", so startSaving
     * returns without doing anything.
     */
    private void saveIfModified() {
        if (isModified()) {
            startSaving(currentFilename, cache);
        }
    }

    // remembers that a cache file no longer exists, so it is not loaded for merging again
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0)
            return;

        // The key "notfound_" plus the filename in the "AudioCacheService" preferences must match
        // the one loadAndMerge reads. apply() writes in the background, so a read right after this
        // call still sees the new value in memory.
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * All four receivers are registered in onCreate and unregistered and nulled in onDestroy. A
     * null field means the receiver is not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts download requests that are holding the foreground state. download() adds one before
     * any check, and releaseForeground or a receiver's finish path takes one away. The value is
     * clamped at 0, and reaching 0 saves if modified and removes the notification.
     */
    private int activeDownloads;

    /**
     * Keys with a download in progress. The set is created lazily and set back to null once it is
     * empty, so isPending's null check also covers the empty case, and download() returns early
     * for any key in it.
     */
    private Set<String> pendingDownloads;

    /**
     * Given to every map this service creates or adopts. It turns the map's deletion results into
     * a DELETED broadcast, or an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The current map, swapped out by setCurrentFile and by a merge load, and set to null in
     * onDestroy. The public methods check it for null for that reason.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Optional outside listener, set through setListener. It is called after the STATUS_CHANGE
     * broadcast has gone out.
     */
    private AudioCacheController.StatusListener listener;

    /**
     * Attached to each current map. Every status change stamps lastModifiedTime so the next
     * saveIfModified writes the map, then broadcasts the new status name, with the first argument
     * sent as the FILE extra.
     */
    private AudioCacheController.StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            lastModifiedTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.bradador.ciumeira.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bradador.ciumeira.extra.STATUS", status.name());
            intent.putExtra("com.bradador.ciumeira.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(filename, status);
        }
    };

    /**
     * Registers the map under filename so getCache(filename) returns it, then starts
     * AudioCacheSaver with that name. The saver is started through startForegroundService, and on
     * Android O and later a service started this way has to call startForeground soon after it
     * starts.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0 || cache == null)
            return;

        // While a save of this name is in flight, further requests are dropped until the saver
        // receiver clears savingFilename.
        if (filename.equals(savingFilename))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        registerCache(filename, cache);

        intent.putExtra("com.bradador.ciumeira.extra.FILENAME", filename);
        savingFilename = filename;
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes filename current. With no registered map, a new one becomes current at once and a
     * load is started; its data arrives later through the LOADED broadcast. With a registered map,
     * its listeners are pointed at this service. If merge is set, entries of the previous map are
     * merged into the new or registered one.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            AudioCacheMap oldCache = cache;
            cache = new AudioCacheMap(deleteListener);
            // The merge happens before the new map is registered, so the registered map already
            // holds the old entries when the loader is started.
            if (merge && oldCache != null)
                cache.mergeFrom(oldCache);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            startLoading(filename);
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;
            // When the registered map is already the current one, as after a first selection that
            // registered it, nothing is merged. A different map under the same name receives the
            // current entries before it takes over.
            if (merge && cache != null && newCache != cache)
                newCache.mergeFrom(cache);
            cache = newCache;
        }
        currentFilename = filename;
    }


    /**
     * Built once and reused. The PROGRESS handler changes the text and progress on this same
     * builder. The channel id "audio_cache" matches the channel that onCreate creates on Android O
     * and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                                .setContentTitle(getString(R.string.status_downloading))
                                                .setCategory(Notification.CATEGORY_SERVICE)
                                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                                .setTicker("")
                                                .setOnlyAlertOnce(true)
                                                .setOngoing(true)
                                                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Uses a strict comparison: a change stamped at 1000 ms and a save stamped at 1000 ms count as
     * not modified.
     */
    private boolean isModified() {
        return lastModifiedTime > lastSavedTime;
    }

    private void saveFile(String filename) {
        startSaving(filename, cache);
    }

    /**
     * The ArraySet is created only when the first key arrives, since pendingDownloads is null
     * whenever it would be empty. Adding a key that is already present has no effect.
     */
    private void addPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Unlike broadcastErrorMessage, this sends an empty FILE extra and no ERROR_MESSAGE extra, so
     * receivers cannot tie it to a key.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.bradador.ciumeira.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradador.ciumeira.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips null or empty names and the name already loading. The load uses a plain startService,
     * and a pendingFilename equal to this name is cleared because its load has now started.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bradador.ciumeira.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    public final void setProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bradador.ciumeira.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradador.ciumeira.extra.FROM_URI", key);
        intent.putExtra("com.bradador.ciumeira.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setDownloaded(String key, boolean value) {
        if (cache != null)
            cache.setDownloaded(key, value);
    }

    /**
     * Returns true without touching the counter when the key is already pending. Otherwise it
     * returns false for a missing map or key or when no network is available, and true when the
     * file is already cached or when FileDownloader was started. Because the counter is raised and
     * the foreground started before these checks, every early return calls releaseForeground.
     */
    public final boolean download(final String key, boolean overwrite, boolean playAfterDownload, PendingIntent pendingIntent) {
        if (isPending(key))
            return true;

        // Starts with empty text. The PROGRESS handler later fills in the file name and the
        // progress bar.
        Notification foregroundNotification = getNotificationBuilder().setContentText("").build();

        activeDownloads++;
        startForeground(R.id.audio_download_notification, foregroundNotification);

        if (cache == null || key == null || key.length() == 0) {
            releaseForeground();
            return false;
        }

        // An item that is marked cached but whose file no longer exists falls through and is
        // downloaded again.
        if (!overwrite && cache.isCached(key)) {
            final String path = cache.getPath(key);
            if (new File(path).exists()) {
                cache.setStatus(key, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.bradador.ciumeira.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.bradador.ciumeira.extra.FROM_URI", key);
                intent.putExtra("com.bradador.ciumeira.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(intent);
                releaseForeground();
                return true;
            }
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            releaseForeground();
            return false;
        }

        // Set before the downloader starts, because cancelDownload only sends a cancel for keys
        // that are QUEUED or DOWNLOADING.
        cache.setStatus(key, CacheItem.Status.QUEUED);

        // Makes sure the cache directory exists before the temp path is created. The result of
        // mkdirs is not checked.
        File file = new File(cache.getDirectory());
        file.mkdirs();

        // The temp path is stored on the item, while the downloader is given the final path from
        // getPath as TO_PATH.
        String tempPath = cache.createTempPath(key);
        cache.setTempPath(key, tempPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.bradador.ciumeira.extra.FROM_URI", key);
        intent.putExtra("com.bradador.ciumeira.extra.TO_PATH", cache.getPath(key));
        intent.putExtra("com.bradador.ciumeira.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.bradador.ciumeira.extra.AUTOPLAY", playAfterDownload);
        // Tags the download with the cache file that is current now. If another file is selected
        // before the download ends, the receiver sends the result to the updater instead of the
        // current map, unless the current map tracks the key too.
        intent.putExtra("com.bradador.ciumeira.extra.AUDIO_CACHE_FILENAME", currentFilename);
        // Timestamp of this request, sent along with the download intent.
        intent.putExtra("com.bradador.ciumeira.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null)
            intent.putExtra("com.bradador.ciumeira.extra.AUTOPLAY_INTENT", pendingIntent);
        intent.putExtra("com.bradador.ciumeira.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.bradador.ciumeira.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // The key is added only after the download has been started. The DOWNLOADING handler adds
        // it again, which leaves the set unchanged.
        addPending(key);
        return true;
    }

    /**
     * Undoes download()'s count for a request that started no download; the last one saves if
     * needed and drops the notification, as a finished download does.
     */
    private void releaseForeground() {
        activeDownloads--;
        // The clamp keeps a stray extra release from driving the counter below zero.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfModified();
            stopForeground(true);
        }
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bradador.ciumeira.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradador.ciumeira.extra.FROM_URI", key);
        intent.putExtra("com.bradador.ciumeira.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Expects a non-null filename. The loader is asked to load the file with MERGE_AND_DELETE set,
     * and the loader receiver then merges the current map into it. Files marked not found, and the
     * current file, are skipped without starting a load.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() <= 0)
            return;

        boolean notFound = false;

        if (filename.length() > 0) {
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
                notFound = preferences.getBoolean("notfound_" + filename, false);
        }

        if (notFound)
            return;

        if (filename.equals(currentFilename))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.bradador.ciumeira.extra.FILENAME", filename);
        intent.putExtra("com.bradador.ciumeira.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.bradador.ciumeira.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradador.ciumeira.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bradador.ciumeira.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Expects a non-null filename, and selecting the current file does nothing. On the first
     * selection the unnamed map's entries are merged into the chosen file. Otherwise the current
     * map is registered and saved under its old name before the switch, and the next file starts
     * without a merge.
     */
    public final void selectFile(String filename) {
        if (filename.length() <= 0)
            return;

        if (cache != null) {
            if (filename.equals(currentFilename))
                return;

            if (currentFilename == null || currentFilename.length() <= 0) {
                setCurrentFile(filename, true);
                return;
            }

            // Registering before the switch keeps the old map reachable by its name after the
            // cache field is replaced.
            registerCache(currentFilename, cache);
            saveFile(currentFilename);
        }

        // Also reached when cache is null, as after onDestroy, and in that case the file is loaded
        // fresh.
        setCurrentFile(filename, false);
    }

    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * A plain queued download: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean enqueueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only asks FileDownloader to cancel. The status, the pending set and the counter change when
     * its CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (cache == null || key == null || key.length() <= 0)
            return;

        CacheItem.Status status = cache.getStatus(key);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.bradador.ciumeira.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.bradador.ciumeira.extra.FROM_URI", key);
            cancelIntent.putExtra("com.bradador.ciumeira.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.bradador.ciumeira.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(cancelIntent);
            return;
        }
    }

    /**
     * Returns false for a missing map or key, or a key that is not cached. It returns true
     * otherwise, even when the background delete later fails, since that failure goes out as an
     * ERROR broadcast. An empty path returns true with nothing changed.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache == null || key == null || key.length() <= 0)
            return false;

        if (!cache.isCached(key))
            return false;

        final String path = cache.getPath(key);
        if (path == null || path.length() <= 0)
            return true;

        if (new File(path).exists()) {
            // The callback runs when the task reports back. Only on success is the item reset to
            // not downloaded and READY and a DELETED broadcast sent.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    if (success)
                    {
                        cache.setDownloaded(key, false);
                        cache.setStatus(key, CacheItem.Status.READY);
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });

            task.execute(path);
        } else {
            cache.setDownloaded(key, false);
            cache.setStatus(key, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * Without a map, returns the empty CacheItem instead of null.
     */
    public final CacheItem getItem(String key) {
        if (cache != null)
            return cache.getItem(key);

        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (cache != null)
            return cache.isTracked(key);

        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null)
            return cache.isCached(key);

        return false;
    }

    /**
     * Without a map, returns "" instead of null.
     */
    public final String getCachePath(String key) {
        if (cache != null)
            return cache.getPath(key);

        return "";
    }

    public final void setListener(AudioCacheController.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Tells listeners that a load or merge for filename finished and the current map has changed.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bradador.ciumeira.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradador.ciumeira.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bradador.ciumeira.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradador.ciumeira.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients reach the AudioCacheController methods of this instance through the
        // binder.
        return new ServiceBinder<AudioCacheController>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched first, because the receivers and the status listener set up below broadcast
        // through it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels only exist from Android O on. This one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);

            // Configure the notification channel.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer has already created a map. It is replaced only when it is null or
        // the shared EMPTY map, and then the status listener is attached, which the initializer
        // does not do.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.ciumeira.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bradador.ciumeira.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bradador.ciumeira.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bradador.ciumeira.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bradador.ciumeira.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.ciumeira.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bradador.ciumeira.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bradador.ciumeira.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The save and load guards start out clear once their receivers are listening, so
                // the first request for any name goes through.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.ciumeira.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bradador.ciumeira.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bradador.ciumeira.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bradador.ciumeira.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.ciumeira.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bradador.ciumeira.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bradador.ciumeira.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result can touch the map while it is torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before the map is nulled, because saveIfModified passes cache to the saver.
        saveIfModified();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns START_NOT_STICKY, so the system does not restart the service with a null intent
        // after killing it. START and SET_ITEM do nothing beyond the start itself.
        String action = intent.getAction();
        if (action.equals("com.bradador.ciumeira.AudioCache.action.START")) {
        }
        else if (action.equals("com.bradador.ciumeira.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.bradador.ciumeira.extra.FILENAME");
            // Falls back to the current file when no name is given. A save with no name and no
            // current file is dropped by startSaving.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // Without ONLY_IF_CHANGED the file is always saved. With it set, the file is saved
            // only while isModified() is true.
            if (!intent.getBooleanExtra("com.bradador.ciumeira.extra.ONLY_IF_CHANGED", false) || isModified())
                saveFile(filename);
        }
        else if (action.equals("com.bradador.ciumeira.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.bradador.ciumeira.extra.FILENAME");
            // Same fallback as SAVE_CACHE. startLoading ignores a name that is still empty.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            startLoading(filename);
        }
        else if (action.equals("com.bradador.ciumeira.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.bradador.ciumeira.AudioCache.action.DOWNLOAD")) {
            // The result of download() is not used, so a failed request only shows through the
            // broadcasts it sends, if any.
            boolean overwrite = intent.getBooleanExtra("com.bradador.ciumeira.extra.OVERWRITE", false);
            String key = intent.getStringExtra("com.bradador.ciumeira.extra.FROM_URI");
            boolean playWhenReady = intent.getBooleanExtra("com.bradador.ciumeira.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.bradador.ciumeira.extra.AUTOPLAY_INTENT");
            download(key, overwrite, playWhenReady, pendingIntent);
        }
        else if (action.equals("com.bradador.ciumeira.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.bradador.ciumeira.extra.FROM_URI");
            deleteCachedFile(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each result is tagged with the cache filename that was current when the download started.
     * The result is applied to the current map when that tag matches currentFilename or the map
     * tracks the key. Otherwise a DOWNLOADED result goes to AudioCacheUpdater and the other
     * results are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.bradador.ciumeira.extra.AUDIO_CACHE_FILENAME");
            boolean isOurFilename = filename != null && filename.equals(currentFilename);

            // Marks the key as pending even if this instance did not start it, then forwards the
            // event under the service's own DOWNLOADING action.
            if ("com.bradador.ciumeira.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.bradador.ciumeira.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;

                if (!isOurFilename && !cache.isTracked(key))
                    return;

                String path = intent.getStringExtra("com.bradador.ciumeira.extra.TO_PATH");
                cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                addPending(key);

                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.bradador.ciumeira.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.bradador.ciumeira.extra.FROM_URI", key);
                downloadingIntent.putExtra("com.bradador.ciumeira.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(downloadingIntent);
                return;
            }

            if ("com.bradador.ciumeira.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.bradador.ciumeira.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;

                // Either the download was started for the current file, or the current map tracks
                // the key anyway.
                if (isOurFilename || cache.isTracked(key)) {
                    String path = intent.getStringExtra("com.bradador.ciumeira.extra.TO_PATH");

                    cache.setDownloaded(key, true);
                    cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                    boolean bringToFront = intent.getBooleanExtra("com.bradador.ciumeira.extra.AUTOPLAY", false);
                    // The AUTOPLAY_INTENT travels with the download intent. A PendingIntent that
                    // was cancelled in the meantime is skipped.
                    if (bringToFront) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.bradador.ciumeira.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore exception
                            }
                        }
                    }

                    // Must be read before the key is removed just below, or isPending would always
                    // be false here and the counter would never go down.
                    boolean isPending = isOurFilename || isPending(key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(key, path);

                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }

                // the download belongs to another cache file that the current map does not track:
                // let the updater record it there
                else if (!isOurFilename) {
                    String path = intent.getStringExtra("com.bradador.ciumeira.extra.TO_PATH");

                    // The updater gets only complete results: a named file, a key and a path.
                    if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                        Intent updaterIntent = new Intent("com.bradador.ciumeira.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // Copies the downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT,
                        // onto the updater intent, then sets the filename, KEY and PATH
                        // explicitly.
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.bradador.ciumeira.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.bradador.ciumeira.extra.KEY", key);
                        updaterIntent.putExtra("com.bradador.ciumeira.extra.PATH", path);
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);

                    }
                }

                return;
            }

            // Progress updates the shared notification for the current file or a tracked key, and
            // is otherwise ignored.
            if ("com.bradador.ciumeira.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.bradador.ciumeira.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;

                if (isOurFilename || cache.isTracked(key)) {
                    long progress = intent.getLongExtra("com.bradador.ciumeira.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.bradador.ciumeira.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("com.bradador.ciumeira.extra.TO_PATH");
                    String filenameOnly = "";
                    // Shows only the last path segment, splitting on '/' and then on '\':
                    // "/data/a/song.mp3" becomes "song.mp3", and a path with neither separator is
                    // shown whole.
                    if (path != null) {
                        filenameOnly = path;

                        int index = path.lastIndexOf('/');
                        if (index < 0)
                            index = path.lastIndexOf('\\');

                        if (index >= 0)
                            filenameOnly = path.substring(index + 1);
                    }

                    // The byte counts are cast to int, so values above Integer.MAX_VALUE wrap.
                    // Using the same notification id as startForeground updates the foreground
                    // notification in place.
                    getNotificationBuilder().setContentText(filenameOnly).setProgress((int) total, (int) progress, false);
                    Notification notification = getNotificationBuilder().build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            // The counter is only lowered for downloads of the current file or keys in the pending
            // set, which mirrors the DOWNLOADED path.
            if ("com.bradador.ciumeira.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bradador.ciumeira.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;

                if (isOurFilename || cache.isTracked(key)) {
                    cache.setStatus(key, CacheItem.Status.CANCELLED);

                    if (isOurFilename || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.bradador.ciumeira.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bradador.ciumeira.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;

                if (isOurFilename || cache.isTracked(key)) {
                    cache.setStatus(key, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.bradador.ciumeira.extra.ERROR_MESSAGE");
                    // A message from the downloader is sent on with the key as FILE. Without one,
                    // the generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.bradador.ciumeira.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.bradador.ciumeira.extra.ERROR_MESSAGE", errorMessage).putExtra("com.bradador.ciumeira.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastGenericError();

                    if (isOurFilename || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Handles the outcome of handing a finished download to AudioCacheUpdater for a cache file
     * that is not current. Only keys in the pending set lower the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradador.ciumeira.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bradador.ciumeira.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                String path = intent.getStringExtra("com.bradador.ciumeira.extra.PATH");

                boolean bringToFront = intent.getBooleanExtra("com.bradador.ciumeira.extra.AUTOPLAY", false);
                // Autoplay is sent before the pending check, so it fires even for keys this
                // instance was not counting.
                if (bringToFront) {
                    PendingIntent autoplay = intent.getParcelableExtra("com.bradador.ciumeira.extra.AUTOPLAY_INTENT");
                    if (autoplay != null) {
                        try {
                            autoplay.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore exception
                        }
                    }
                }

                // A pending key releases its count. Either way a DOWNLOADED broadcast goes out
                // with the KEY and PATH extras.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                    return;
                }

                broadcastDownloaded(key, path);
                return;
            }

            // A cancel or error from the updater only releases a pending key's count. Nothing is
            // broadcast and the current map is not changed.
            if ("com.bradador.ciumeira.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bradador.ciumeira.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                    return;
                }

                return;
            }

            if ("com.bradador.ciumeira.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bradador.ciumeira.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * Handles loads started by startLoading (plain) and by loadAndMerge (MERGE_AND_DELETE set).
     * The two kinds are told apart by the MERGE_AND_DELETE extra, not by loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradador.ciumeira.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bradador.ciumeira.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;

                // The current file is never merged from, because this branch goes on to delete the
                // loaded file.
                if (intent.getBooleanExtra("com.bradador.ciumeira.extra.MERGE_AND_DELETE", false)) {
                    if (filename.length() <= 0 || filename.equals(currentFilename))
                        return;

                    // The merge works only if a map is registered under the loaded name. Without
                    // one the result is dropped, with no broadcast and no not-found mark.
                    AudioCacheMap savedCache = getCache(filename);
                    if (savedCache == null)
                        return;

                    savedCache.deleteListener = deleteListener;
                    savedCache.statusListener = cacheStatusListener;

                    File file;

                    // Copies the current entries into the loaded map, which then becomes current
                    // and is registered under the current name, not the loaded one.
                    if (savedCache != cache && cache != null)
                        savedCache.mergeFrom(cache);

                    cache = savedCache;
                    registerCache(currentFilename, cache);

                    // getFileStreamPath resolves the name in the app's private files directory.
                    // The delete result is ignored.
                    file = getFileStreamPath(filename);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                            }
                        });
                        task.execute(path);
                    }

                    // Marking the file as not found and dropping its registration make later
                    // loadAndMerge calls for this name return early.
                    markNotFound(AudioCacheService.this, filename);
                    if (filename.length() > 0 && caches != null)
                        caches.remove(filename);

                    // Stamped so the merged map counts as modified and the next saveIfModified
                    // writes it to the current file.
                    lastModifiedTime = System.currentTimeMillis();
                    broadcastLoaded(filename);

                    return;
                }

                // Results for a file that is no longer current, because another one was selected
                // meanwhile, are dropped, and loadingFilename stays set.
                if (!filename.equals(currentFilename))
                    return;

                // Adopts the map registered under this name, merging the previous map's entries in
                // if it is a different object.
                setCurrentFile(filename, true);

                if (filename.equals(pendingFilename))
                    pendingFilename = "";

                lastModifiedTime = System.currentTimeMillis();
                broadcastLoaded(filename);
                loadingFilename = "";
                return;
            }

            // Only the load in flight is reported as cancelled.
            if ("com.bradador.ciumeira.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bradador.ciumeira.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFilename))
                    return;

                broadcastCancelled(filename);
                loadingFilename = "";
                return;
            }

            if ("com.bradador.ciumeira.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bradador.ciumeira.extra.FILENAME");

                // A missing merge source is marked not found, so loadAndMerge will not try it
                // again. markNotFound ignores a null name.
                if (intent.getBooleanExtra("com.bradador.ciumeira.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename == null || !filename.equals(loadingFilename))
                    return;

                broadcastGenericError();
                loadingFilename = "";
                return;
            }

            if ("com.bradador.ciumeira.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bradador.ciumeira.extra.FILENAME");

                // A failed merge load is ignored and not marked, so a later loadAndMerge for the
                // same name tries again.
                if (intent.getBooleanExtra("com.bradador.ciumeira.extra.MERGE_AND_DELETE", false))
                    return;

                if (filename == null || !filename.equals(loadingFilename))
                    return;

                broadcastGenericError();
                loadingFilename = "";
                return;
            }
        }
    }

    /**
     * Only broadcasts for the save in flight count. Every outcome clears savingFilename and starts
     * any pending load, so a load that waits on a save still starts after a cancel or an error.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradador.ciumeira.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bradador.ciumeira.extra.FILENAME");

                if (filename == null || !filename.equals(savingFilename))
                    return;

                // After this, isModified() stays false until the next status change or load stamps
                // lastModifiedTime.
                lastSavedTime = System.currentTimeMillis();

                Intent savedIntent = new Intent();
                savedIntent.setAction("com.bradador.ciumeira.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.bradador.ciumeira.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(savedIntent);

                savingFilename = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoading(pendingFilename);
                    pendingFilename = "";
                }
                return;
            }

            if ("com.bradador.ciumeira.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bradador.ciumeira.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;

                // A cancelled save leaves lastSavedTime unchanged, so the map still counts as
                // modified and the next saveIfModified tries again.
                broadcastCancelled(filename);
                savingFilename = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoading(pendingFilename);
                    pendingFilename = "";
                }
                return;
            }

            if ("com.bradador.ciumeira.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bradador.ciumeira.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;

                // A failed save is reported without a key or filename, and the map stays modified.
                broadcastGenericError();
                savingFilename = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoading(pendingFilename);
                    pendingFilename = "";
                }
                return;
            }
        }
    }
}
