/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a file through a PlaylistLoader and
 * checks its age against a limit; on success it stores the playlist in the static currentPlaylist
 * and tells AudioService. Expand builds a new playlist from currentPlaylist plus track data in
 * string-array resources and can then save it; save writes currentPlaylist to a named file. Each
 * step records a PlaylistStatus both in the status field and in shared preferences, so the static
 * helpers such as getStatus can read it from any context. A cancel intent is handled in
 * onStartCommand on the main thread: it sets the cancelled flag, cancels the active loader or
 * expander and stops the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio498899_PlaylistManager extends IntentService {
    /**
     * current playlist is the playlist in atual use
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; it stays UNKNOWN until the first request is handled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent loader, created by loadPlaylist or by savePlaylist; onStartCommand and
	 * onDestroy reach it from the main thread to mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only while handling ACTION_EXPAND and not cleared afterwards, so a later cancel or
     * onDestroy still looks at the last expander.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never reset in this class; load and expand check it after their
     * work, and an expand also checks it before starting.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast method
     * can use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Action and broadcast names are built from getActionPrefix(), so changing the prefix changes
     * every one of them. Senders and receivers must then be updated together.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Parameter names for actions
    private static final String EXTRA_FILENAME = "com.bradador.ciumeira.PlaylistManager.extra.FILENAME";
    /**
     * The extra names below use their own fixed prefix and do not follow getActionPrefix().
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bradador.ciumeira.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.bradador.ciumeira.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bradador.ciumeira.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradador.ciumeira.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradador.ciumeira.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradador.ciumeira.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Parameter names for broadcasts
    private static final String EXTRA_PLAYLIST_ID = "com.bradador.ciumeira.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.bradador.ciumeira.PlaylistManager.extra.STATUS";

    // State information in shared preferences
    private static final String STATUS = "STATUS";

    /**
     * The name given to super is used by IntentService to name its worker thread.
     */
    public Audio498899_PlaylistManager() {
        super("Audio498899_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.bradador.ciumeira.Audio498899.PlaylistManager.";
    }

    /**
     * The explicit intent targets this service; a max age of 0 makes onHandleIntent accept the
     * file however old it is, instead of the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String playListFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio498899_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playListFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * The name is saved with commit, which writes synchronously, so once this returns getStatus
     * from another component sees the new value; the field update comes first so broadcastError
     * reads the same status.
     */
    private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;

        final SharedPreferences prefs = getSharedPreferences("com.bradador.ciumeira.Audio498899.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
		}
	}

    /**
     * Gets the current status
     * @param context must not be null
     * @return the current status
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // If nothing has been stored yet, for example before the first request, UNKNOWN is
        // returned.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("com.bradador.ciumeira.Audio498899.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            // the point is that prefs contains STATUS.  If it doesn't, then the default of UNKNOWN is returned
            if (prefs.contains(STATUS)) {
                final String status = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status rather than the field, so callers need no reference to the
     * running service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context must not be null
     * @return true if either loading or expanding, otherwise false
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context must not be null
     * @return true if either saving or expanding, otherwise false
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // do not want to stop a save
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored and leaves the status unchanged.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it applies only
                // when the extra is missing.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // An empty or null filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loading, so a cancel that arrives during the load wins over
                    // any result; the expander check also catches a cancel left from an earlier
                    // expand.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // The status sent is the one loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a snapshot of the shared playlist; if none has been loaded, the request
                // fails with ERROR_EXPANDING and an error broadcast carrying no filename or id.
                final Playlist original = currentPlaylist;

                if (original != null) {
                    String playlistId = original.id;
                    // All four ids must name string-array resources; a missing extra reads as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist;

                    // A cancel before building returns early, so neither AudioService nor
                    // currentPlaylist is touched.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        playlist = null;
                        return;
                    }
                    else if (original != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Each expansion replaces the expander field, so a cancel from
                            // onStartCommand reaches the expander of the expansion now running.
                            expander = new Playlist.PlaylistExpander(original.id, original.name);

                            // hold the expander during the duration of the expansion
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the original's metadata so the expanded playlist keeps
                                // it; id and name are passed through the constructor.
                                expander.description = original.description;
                                expander.coverImage = original.coverImage;
                                expander.category = original.category;
                                expander.language = original.language;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }

                    // Checked after build, so a cancel during building drops the result;
                    // playlistId comes from the original, so the error still names the playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // see the expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs in the same request, so a PLAYLIST_SAVED or error broadcast
                        // follows the EXPANDED one, and the status moves on to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the shared playlist is when this request runs; a null playlist or
                // filename ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * handle on start command: on the cancel action, cancels everything and stops the service
     * @param intent intent
     * @param flags flags
     * @param startId start id
     * @return the superclass on start result
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel reaches the
        // current work at once rather than waiting behind queued requests.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // only applies if the loader is current active
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // only applies if the expander is current active
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf stops the service once the worker has finished, and onDestroy then cancels
            // any loader or expander that is still active.
            stopSelf();
        }

        // super still queues the intent, so the cancel also reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load succeeds and the file is fresh enough; otherwise it
     * returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING
     * if the loader was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the file's age.
                final long before = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled()&& !loader.isFailed()) {
                    // Example: before = 1,000,000 and timestamp = 400,000 give an age of
                    // 600,000 ms, which is fresh under a one-day limit. A negative age (a
                    // modification time in the future) counts as stale unless the limit is 0 or
                    // less.
                    final long fileAge = before - loader.timestamp;

                    // 0 means load no matter how stale
                    if ((maxAgeMillisecs <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillisecs))) {
                        // createPlaylist runs only after the age check passes, so a stale file
                        // never replaces the current playlist.
                        playlist = loader.createPlaylist(this);

                        // FRESH is set even if a cancel arrived; AudioService is then not told,
                        // and the caller reports CANCELLED_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                        if (!cancelled) {
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                    else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);

                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The status sent is read from the field, so callers set the status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Replacing the loader field with a saving loader lets onDestroy find it while the status is
     * SAVING and leave it running.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Static, so AudioService and other components share the playlist that expand and save act on.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A playlist set here is the one the next expand or save request uses.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
