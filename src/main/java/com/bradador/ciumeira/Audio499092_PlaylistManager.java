/*
 * Runs as an IntentService that handles LOAD, EXPAND and SAVE requests one at a time on its worker
 * thread, keeping the result in the static currentPlaylist and reporting each outcome through
 * local broadcasts. Every step records a PlaylistStatus both in the volatile field and in private
 * shared preferences, so the static helpers can report progress to other components without a
 * service instance. LOAD reads a file through PlaylistLoader and checks its age. EXPAND builds a
 * new playlist from currentPlaylist plus four string-array resources and can then save it. CANCEL
 * is intercepted in onStartCommand, on the calling thread, where it flags whichever loader or
 * expander is running.
 */
package com.bradador.ciumeira;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class manages loading, expanding and saving the playlist and reports the results through
 * local broadcasts.
 */
public class Audio499092_PlaylistManager extends IntentService {

    /**
     * Reads the persisted status rather than the instance field, so it reports the last status
     * written by any instance, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True when the last recorded status is LOADING or EXPANDING; like the other two checks, it
     * makes one preference read through readStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Same as the check above, but matches SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /** Default maximum age of a loaded playlist (24 hours). */
    private static final long DEFAULT_PLAYLIST_EXPIRING_INTERVAL_MILLISECS = 1 * 24 * 60 * 60 * 1000;
    /**
     * Name of the private preference file that setStatus writes and readStatus reads.
     */
    public static final String MANAGER_PREF = "com.bradador.ciumeira.Audio499092.PlaylistManager";
    /**
     * Key under which the status is stored as its enum name(), which readStatus turns back into a
     * constant with valueOf.
     */
    public static final String PREF_STATUS = "STATUS";
    /**
     * Static method to build an intent starting this service to load given playlist.
     *
     * @param context a reference to the context to use
     * @param filename the relative path of the playlist json metadata file
     * @return an Intent object suitable for startService()
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // This action is getActionPrefix() followed by "action.LOAD", and onHandleIntent matches
        // that exact string.
        Intent intent = new Intent("com.bradador.ciumeira.Audio499092.PlaylistManager.action.LOAD", null, context,
                Audio499092_PlaylistManager.class);
        intent.putExtra("com.bradador.ciumeira.PlaylistManager.extra.FILENAME", filename);
        // Passing 0L matters: if the extra were omitted, onHandleIntent would fall back to the
        // 24-hour default, whereas 0 disables the age checks in loadPlaylist.
        intent.putExtra("com.bradador.ciumeira.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //no maximum age
        return intent;
    }

    /** Set once a cancel request has been received. */
    private volatile boolean cancelled;
    /* We keep references to those two guys to be able to cancel the operations on each of them */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * savePlaylist also assigns this field, so cancellation in onStartCommand or onDestroy reaches
     * whichever loader was assigned last.
     */
    private volatile Playlist.PlaylistLoader loader;
    /** To inform UI app-specific broadcasts about loading events */
    private LocalBroadcastManager broadcaster;
    /**
     * Current state of the Playlist object under processing (loading, expanding, saving).
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holder for the currently loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio499092_PlaylistManager() {
        super("Audio499092_PlaylistManager");
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. Only a fresh
     * load sets FRESH and, unless cancelled, notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist plist = null;

        // The loader is stored in the field before load() so that onStartCommand, running on
        // another thread, can set its state to CANCELLED during loading.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            long now = System.currentTimeMillis();
            // A FileNotFoundException here leads to NOT_FOUND and any other IOException to
            // ERROR_LOADING. A cancelled but not failed load returns null with the status still
            // LOADING, and onHandleIntent then records CANCELLED_LOADING.
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // now is taken before load(), so time spent loading does not count toward the age.
            // With maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000 and the
            // playlist is STALE. A timestamp in the future gives a negative age and is also STALE.
            // A maxAge of 0 disables both checks.
            long age = (now - loader.timestamp);
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // A playlist object is only created after the age check has passed.
            plist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // A cancel that arrives at this point keeps the playlist away from AudioService, but
            // plist is still returned. onHandleIntent then discards it as CANCELLED_LOADING.
            if (!cancelled) {
                AudioService.onPlaylistLoaded(plist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // This catch must follow the FileNotFoundException catch, because
            // FileNotFoundException is a subclass of IOException.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return plist;
    }

    /**
     * Reads the last status stored in the shared preferences.
     *
     * @param context the context whose shared preferences are read
     * @return the stored status, or UNKNOWN if none was stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(MANAGER_PREF,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // The contains() check means the default is only a formality. valueOf throws
            // IllegalArgumentException for a name that is not a constant; setStatus stores only
            // name() values.
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            value = PlaylistStatus.valueOf(statusName);
        }
        return value;
    }

    /**
     * The prefix of the fully qualified names of the actions supported by this service.
     */
    public static String getActionPrefix() {
        return "com.bradador.ciumeira.Audio499092.PlaylistManager.";
    }

    /**
     * The holder is static, so it is shared by all instances and outlives a destroyed service for
     * as long as the process lives. EXPAND and SAVE both read it.
     */
    static void setCurrentPlaylist(Playlist plist) {
        currentPlaylist = plist;
    }

    private void savePlaylist(Playlist plist, String filename) {
        // Missing input is reported as ERROR_SAVING, and the error broadcast carries the filename
        // only when it is non-null.
        if (plist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the loader field is replaced, so onDestroy sees SAVING and leaves a
        // running save alone.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(plist);
        if (loader == null) {
            return;
        }

        try {
            // On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the
            // filename. An IOException instead gives ERROR_SAVING and an error broadcast.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.bradador.ciumeira.Audio499092.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bradador.ciumeira.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first because broadcastError reads it. commit() writes synchronously,
     * so a readStatus call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(MANAGER_PREF, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so every caller sets the specific error
     * status before calling this; the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.bradador.ciumeira.Audio499092.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradador.ciumeira.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.bradador.ciumeira.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.bradador.ciumeira.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is created here, before any onHandleIntent call, because every path that
        // reports a result uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled on destruction unless the status is SAVING, so
        // a save already under way is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by setting its state directly, while the expander goes
            // through its cancel() method.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if ("com.bradador.ciumeira.Audio499092.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before the filename is validated, so a caller polling
            // isLoadingOrExpanding sees the request at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent
                    .getStringExtra("com.bradador.ciumeira.PlaylistManager.extra.FILENAME");
            // When the extra is absent, the 24-hour default applies. For example, a file stamped
            // 25 hours ago is then rejected as STALE.
            final long maxAge = intent
                    .getLongExtra("com.bradador.ciumeira.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            DEFAULT_PLAYLIST_EXPIRING_INTERVAL_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            /* this returns null when the playlist could not be loaded */
            Playlist plist = loadPlaylist(filename, maxAge);
            // A cancel can be recorded in three places: the instance flag, the loader, or an
            // expander left from an earlier EXPAND. Any of these turns the result into
            // CANCELLED_LOADING, even when plist is non-null.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            /* notify the listeners */
            if (plist != null) {
                if (plist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.bradador.ciumeira.Audio499092.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    /* cache it */
                    currentPlaylist = plist;
                    broadcastIntent.putExtra("com.bradador.ciumeira.PlaylistManager.extra.FILENAME",
                            filename);
                    // The id lets receivers match the broadcast against later EXPANDED or error
                    // broadcasts, which carry the same extra.
                    broadcastIntent.putExtra("com.bradador.ciumeira.PlaylistManager.extra.PLAYLIST_ID",
                            plist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.bradador.ciumeira.Audio499092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS is STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                broadcastIntent.putExtra("com.bradador.ciumeira.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.bradador.ciumeira.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if ("com.bradador.ciumeira.Audio499092.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;

            // EXPAND works on the playlist cached by an earlier LOAD, EXPAND or
            // setCurrentPlaylist; without one it fails with ERROR_EXPANDING.
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The original id is captured here so that the error broadcasts below can name the
            // playlist.
            String plistId = currentPlaylist.id;

            // The caller must supply all four resource ids: each one is passed to getStringArray,
            // and a missing extra leaves 0.
            final int filesResId = intent.getIntExtra("com.bradador.ciumeira.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesId = intent
                    .getIntExtra("com.bradador.ciumeira.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descId = intent
                    .getIntExtra("com.bradador.ciumeira.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int typesId = intent
                    .getIntExtra("com.bradador.ciumeira.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent
                    .getStringExtra("com.bradador.ciumeira.PlaylistManager.extra.FILENAME");
            // Saving needs the flag and a non-empty filename. A null filename with the flag set
            // still yields true, and savePlaylist then reports ERROR_SAVING.
            boolean save = !("".equals(filename)) && intent
                    .getBooleanExtra("com.bradador.ciumeira.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else {
                if (currentPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander is stored in the field before addTracks runs, so a CANCEL
                        // handled in onStartCommand can stop it midway.
                        expander = new Playlist.PlaylistExpander(
                                currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descs = res.getStringArray(descId);
                            String[] types = res.getStringArray(typesId);
                            // The new playlist keeps the category, origin, language and format of
                            // the cached one; only the tracks come from the resources.
                            expander.category = currentPlaylist.category;
                            expander.origin = currentPlaylist.origin;
                            expander.language = currentPlaylist.language;
                            expander.format = currentPlaylist.format;
                            expandedPlaylist = expander.addTracks(files, titles, descs, types).build();
                        }
                    }
                }
            }
            // Cancellation is checked before the result, so an expander cancelled during build is
            // reported as CANCELLED_EXPANDING even if it returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast goes out, and the cache is replaced
                // with the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.bradador.ciumeira.Audio499092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.bradador.ciumeira.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // When saving, the status moves from EXPANDED to SAVING and then to SAVED or
                // ERROR_SAVING, so the final persisted status reflects the save.
                if (save) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plistId);
            }
        } else if ("com.bradador.ciumeira.Audio499092.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes the cached playlist; savePlaylist sets SAVING again and reports a null
            // playlist or filename as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent
                    .getStringExtra("com.bradador.ciumeira.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else if ("com.bradador.ciumeira.Audio499092.PlaylistManager.action.CANCEL".equals(action)) {
            /* cancelling is handled in onStartCommand() */
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent, so a CANCEL takes effect
        // while onHandleIntent is busy with an earlier request. The CANCEL intent is still queued,
        // and onHandleIntent does nothing with it. The cancelled flag stays set for the rest of
        // this instance's life.
        if (intent != null
                && "com.bradador.ciumeira.Audio499092.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
