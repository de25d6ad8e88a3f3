/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and stores the latest PlaylistStatus in private
 * SharedPreferences, which getStatus and the is* helpers read from any component. A successful
 * load or expand puts its playlist in the static currentPlaylist, and later expand and save
 * requests read it from there, so a load or setCurrentPlaylist must come first. Cancel intents act
 * in onStartCommand on the main thread, where they set flags on the service, the loader and the
 * expander; the worker checks those flags after each step. AudioService hears of each loaded or
 * expanded playlist before the matching broadcast is sent.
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

public class Audio498871_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with the static accessors; it
     * is replaced only by an uncancelled, successful load or expand.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_PREFIX = "com.bradador.ciumeira.Audio498871.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.bradador.ciumeira.PlaylistManager.";

    private static final String PREFS_NAME = "com.bradador.ciumeira.Audio498871.PlaylistManager";

    /**
     * 24*60*60*1000 = 86,400,000 ms, one day; used only when a load intent lacks the max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;

    /**
     * Key under which setStatus writes the status name and getStatus reads it.
     */
    private static final String PREF_STATUS                   = "STATUS";

    private static final String ACTION_LOAD                             = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND                           = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE                             = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL                           = ACTION_PREFIX + "action.CANCEL";
    private static final String PLAYLIST_LOADED_BROADCAST        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST    = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST      = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST         = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST                  = ACTION_PREFIX + "broadcast.ERROR";
    private static final String PLAYLIST_FILENAME_EXTRA          = EXTRA_PREFIX + "extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA                = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String PLAYLIST_MAX_AGE_EXTRA           = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA                     = EXTRA_PREFIX + "extra.STATUS";
    private static final String PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA      = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_FILES_RES_ID_EXTRA             = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String PLAYLIST_TITLES_RES_ID_EXTRA            = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String PLAYLIST_TRACK_TYPES_RES_ID_EXTRA      = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA              = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Only ever set to true, never cleared, so every later request handled by this instance sees
     * it as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
     * name, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status             = PlaylistStatus.UNKNOWN;
    /**
     * Holds the latest loader and expander, written on the worker thread and read on the main
     * thread, so that onStartCommand and onDestroy can cancel work already under way.
     */
    private volatile Playlist.PlaylistLoader loader            = null;
    private volatile Playlist.PlaylistExpander expander    = null;
    private LocalBroadcastManager broadcastManager    = null;

    public Audio498871_PlaylistManager() {
        super("Audio498871_PlaylistManager");
    }

    /**
     * The 0L max age takes the maxAgeMilliSecs <= 0 branch in loadPlaylist, so a playlist of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audio498871_PlaylistManager.class);

        intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        intent.putExtra(PLAYLIST_MAX_AGE_EXTRA, 0L);

        return intent;
    }

    /**
     * A missing key gives UNKNOWN; a stored string must be a PlaylistStatus name, as setStatus
     * writes it, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio498871_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio498871_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches a load or expand already
     * running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, cancel included, still goes to super, which queues it; onHandleIntent then
        // does nothing for cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is left alone; the
        // expander is cancelled whatever the status is.
        if ( status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
            // The one-day default applies only when the extra is absent.
            final long maxAgeMilliSecs = intent.getLongExtra(PLAYLIST_MAX_AGE_EXTRA, DEFAULT_MAX_AGE_MILLISECS);

            // A null or empty filename ends the request with ERROR_LOADING before any loader is
            // made.
            if ( filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Returns null for every outcome except FRESH; the status it sets tells those outcomes
            // apart.
            final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

            if ( !cancelled && ( loader == null || !loader.isCancelled() ) && ( expander == null || !expander.isCancelled() ) ) {  // if playlist was not cancelled during or immediately after loading
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent responseIntent = new Intent();
                        responseIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced only here on the load path, so later expand and save requests
                        // act on this playlist.
                        currentPlaylist = playlist;

                        responseIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                        responseIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

                        broadcastManager.sendBroadcast(responseIntent);
                    }
                }
                else {
                    // STATUS_EXTRA carries the status set by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    final Intent responseIntent = new Intent();
                    responseIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    responseIntent.putExtra(STATUS_EXTRA, status.name());
                    responseIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);

                    broadcastManager.sendBroadcast(responseIntent);
                }
            }
            else {
                // Any playlist loaded before the cancel is dropped, and currentPlaylist keeps its
                // old value.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Read once into a local, so the rest of the expansion works on one playlist even if
            // setCurrentPlaylist runs meanwhile.
            final Playlist sourcePlaylist = currentPlaylist;

            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = sourcePlaylist.id;

            // All four extras default to 0. The caller must supply valid string-array ids, because
            // getStringArray throws Resources.NotFoundException for an id it cannot resolve.
            final int filesResId                     = intent.getIntExtra(PLAYLIST_FILES_RES_ID_EXTRA, 0);
            final int titlesResId                    = intent.getIntExtra(PLAYLIST_TITLES_RES_ID_EXTRA, 0);
            final int descriptionsResId              = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, 0);
            final int trackTypesResId                = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID_EXTRA, 0);
            final String savedPlaylistFilename       = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
            // A null filename passes this check, and savePlaylist then rejects it with
            // ERROR_SAVING.
            final boolean savePlaylistAfterExpanding = !"".equals(savedPlaylistFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if (sourcePlaylist != null) {
                final Resources resources = getResources();

                if (resources != null) {
                    // Kept in the field so a cancel can reach it while addTracks runs; the
                    // metadata below is copied from the source playlist.
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                    if (expander != null) {
                        String[] files        = resources.getStringArray(filesResId);
                        String[] titles       = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes   = resources.getStringArray(trackTypesResId);

                        expander.author = sourcePlaylist.author;
                        expander.coverImage = sourcePlaylist.coverImage;
                        expander.description = sourcePlaylist.description;
                        expander.category = sourcePlaylist.category;

                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during expansion wins over a built playlist, which is discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                // Order: status EXPANDED, AudioService notified, currentPlaylist replaced and
                // broadcast sent, then the optional save moves the status to SAVING and then to
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    final Intent responseIntent = new Intent();
                    responseIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = expandedPlaylist;

                    responseIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(responseIntent);
                }

                if (savePlaylistAfterExpanding) {
                    savePlaylist(expandedPlaylist, savedPlaylistFilename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // A null currentPlaylist or a missing filename ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_FILENAME_EXTRA));

        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Stores a new loader in the field so cancels can reach it. A cancelled load returns null
     * without changing the status, and the caller then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so age is measured from the start of loading.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                final long loadedPlaylistAgeMilliSecs = now - loader.timestamp;

                // Example: with maxAge 86,400,000 and a timestamp 3,600,000 ms before now, age
                // 3,600,000 is in range, so FRESH. Age 90,000,000, or a negative age from a future
                // timestamp, gives STALE. A maxAge of 0 or less accepts any age.
                if (maxAgeMilliSecs <= 0 || !(loadedPlaylistAgeMilliSecs < 0 || loadedPlaylistAgeMilliSecs > maxAgeMilliSecs)) {
                    playlist = loader.createPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // A cancel that arrives during createPlaylist skips the AudioService call, but
                    // the playlist is still returned for the caller's own cancel check.
                    if (!cancelled) {
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else { // loaded playlist is not fresh enough, so should be reloaded
                    setStatus(PlaylistStatus.STALE);

                    playlist = null;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    final Intent responseIntent = new Intent();
                    responseIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    responseIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);

                    broadcastManager.sendBroadcast(responseIntent);

                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();

            if (e != null) {
                e.putString(PREF_STATUS, status.name());
                e.commit();
            }
        }
    }

    /**
     * Receivers learn what failed only from STATUS_EXTRA; filename and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);

        if (playlistId != null) intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
