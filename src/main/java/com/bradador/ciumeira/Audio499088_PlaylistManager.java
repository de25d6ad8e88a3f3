/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * all acting on a single static current playlist, and reports each outcome as a local broadcast.
 * Progress is kept in a volatile status field and also committed to private SharedPreferences, so
 * the static getStatus and is* helpers can read it through any ContextWrapper. CANCEL is handled
 * on the main thread in onStartCommand: it sets a flag and marks the active loader or expander as
 * cancelled, and the worker checks these after loading or expanding. A successful load or expand
 * is passed to AudioService and then becomes currentPlaylist. EXPAND and SAVE work on whatever
 * playlist an earlier load, expand or setCurrentPlaylist left there.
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
 * 1. LOAD (synchronously loads a playlist from a file)
 * 2. EXPAND (expands the current playlist from string array resources and optionally saves it to a file)
 * 3. SAVE (synchronously saves the current playlist to specified file)
 * 4. CANCEL (cancels a load or expand in progress)
 * Notes:
 * - The current playlist is shared between this service and AudioService
 *
 */
public class Audio499088_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from PREFIX, while the EXTRA_ keys below are spelled
     * out in full and do not share it.
     */
    public static final String PREFIX                     = "com.bradador.ciumeira.Audio499088.PlaylistManager.";
    public static final String ACTION_LOAD                = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND              = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE                = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL              = PREFIX + "action.CANCEL";
    /**
     * These are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered with that manager in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED    = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED      = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED  = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED       = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR            = PREFIX + "broadcast.ERROR";

    /**
     * EXTRA_STATUS carries a PlaylistStatus constant name, and EXTRA_PLAYLIST_ID carries the
     * playlist's id field.
     */
    public static final String EXTRA_FILENAME             = "com.bradador.ciumeira.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID         = "com.bradador.ciumeira.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.bradador.ciumeira.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID   = "com.bradador.ciumeira.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID        = "com.bradador.ciumeira.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradador.ciumeira.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                 = "com.bradador.ciumeira.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID            = "com.bradador.ciumeira.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * A value of 0 or less turns off the age check in loadPlaylist; if the extra is absent,
     * onHandleIntent uses 86400000 ms (one day).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS    = "com.bradador.ciumeira.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These are volatile because the worker thread writes them in onHandleIntent, while
     * onStartCommand and onDestroy read and change them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only onStartCommand sets this, and it sets it to true; from then on, every LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /** Currently loaded playlist */
    private static Playlist currentPlaylist;

    /**
     * This in-memory copy is what broadcasts report in EXTRA_STATUS, and onDestroy reads it;
     * setStatus keeps it in step with the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** For sending local broadcasts announcing progress or completion**/
    private LocalBroadcastManager broadcastManager;

    /**
     * The name given to super names the worker thread that runs onHandleIntent.
     */
    public Audio499088_PlaylistManager() {
        super("Audio499088_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every handler path in onHandleIntent sends a broadcast, so the manager has to be set
        // here before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Create a LOAD intent
     *
     * @param context the application context
     * @param filename the file to load from
     * @return the intent
     */
    static Intent createLoadIntent(Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio499088_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 explicitly matters, because if the extra were left out, onHandleIntent would
        // fall back to its one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no expiry

        return intent;
    }

    /**
     * Reads the value last committed by setStatus, not the instance field, so it works without a
     * running service; it returns UNKNOWN if nothing is stored yet, and valueOf expects the exact
     * constant name that setStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus outStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.bradador.ciumeira.Audio499088.PlaylistManager", MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            outStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return outStatus;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here, and it also counts for isSavingOrExpanding.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes the preference synchronously, so the new value is stored before the caller
     * goes on to broadcast; a receiver that calls getStatus then sees the same status as
     * EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences("com.bradador.ciumeira.Audio499088.PlaylistManager", MODE_PRIVATE);

        SharedPreferences.Editor editor = null;

        if (preferences != null) {
            editor = preferences.edit();
        }
        if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
        }
    }

    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // EXTRA_STATUS comes from the status field, so callers must call setStatus before
        // broadcastError for the broadcast to carry the right reason.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null){
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Load saved playlist from file, overwriting the previous playlist
     *
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        // A new loader is made for each load and stored in the field, so a CANCEL or onDestroy on
        // the main thread can mark it CANCELLED while load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist outputPlaylist = null;

        if (this.loader != null) {
            try {
                // current time, used to check the age of the loaded playlist
                long currentTimeMillisecs = System.currentTimeMillis();
                // load blocks the worker thread. The time is taken before it, so the age is
                // measured from the start of the load.
                loader.load(this, filename);

                // if loading was neither cancelled nor failed then return loaded playlist
                if (!loader.isCancelled() && !loader.isFailed()) {

                    // if maxAgeMillisecs > 0 then check expiry
                    long playlistAgeMillisecs = currentTimeMillisecs - loader.timestamp;

                    // Example: with maxAgeMillisecs 86400000 and a timestamp two days old, the age
                    // is 172800000 > 86400000, so the status becomes STALE and null is returned; a
                    // timestamp in the future gives a negative age and is also STALE.
                    if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        outputPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The playlist is still returned when cancelled, but AudioService is not
                        // told; onHandleIntent then reports the cancel instead of the load.
                        if (!cancelled) {
                            AudioService.onPlaylistLoaded(outputPlaylist);
                        }
                    }
                } else if (loader.isFailed()) {
                    // A cancelled loader matches neither branch, so the status stays LOADING here
                    // and onHandleIntent sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return outputPlaylist;
    }

    /**
     * Save the playlist to a file
     *
     * @param playlist the current playlist
     * @param filename the file to save to
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Needs a playlist and a non-empty filename; otherwise the result is ERROR_SAVING plus an
        // error broadcast, with no file written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // The playlist is wrapped in a PlaylistLoader to write it, and the wrapper replaces the
        // loader field, which onDestroy leaves alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);

            this.broadcastManager.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf asks the system to stop the service, which ends in onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // A save in progress is not marked cancelled, so its file write can finish, but an
        // expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An absent or empty filename fails at once with ERROR_LOADING, before any loader
                // is made.
                if (filename == null || "".equals(filename))  {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked after loadPlaylist returns and overrides its result,
                // even a FRESH playlist, so currentPlaylist is left unchanged.
                if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Notify playlist has been loaded
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is set before the broadcast is sent, so a receiver that
                        // calls getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        this.broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist outputPlaylist = null;
                // EXPAND builds on the current playlist, so without an earlier load or
                // setCurrentPlaylist it fails with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Each of the four IDs must name a string array resource; getStringArray throws
                // Resources.NotFoundException for an ID that does not exist, such as the default
                // 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a null filename passes the check, because "".equals(null) is false, so
                // with the flag set, savePlaylist is called and reports ERROR_SAVING.
                final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    outputPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and name, plus the
                        // four metadata fields copied below, and build() produces a new playlist
                        // rather than changing the old one.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (this.expander != null) {
                            String[] filesArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                            this.expander.description = playlist.description;
                            this.expander.author = playlist.author;
                            this.expander.category = playlist.category;
                            this.expander.coverImage = playlist.coverImage;
                            outputPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }

                // A CANCEL that arrives while addTracks or build runs is caught here, so a partly
                // built playlist is dropped and currentPlaylist is left unchanged.
                if (this.expander != null && this.expander.isCancelled()) {
                    outputPlaylist = null;

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (outputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before it replaces currentPlaylist
                    // and before the EXPANDED broadcast goes out.
                    AudioService.onPlaylistExpanded(outputPlaylist);

                    // Notify playlist has been expanded
                    if (outputPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = outputPlaylist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                        this.broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // The save runs only after the EXPANDED broadcast, so the status then moves on
                    // to SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
                    if (saveAfterExpand) {
                        savePlaylist(outputPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If there is no current playlist or no filename, savePlaylist replaces this
                // SAVING status with ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return Audio499088_PlaylistManager.currentPlaylist;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets other code set the playlist that a later EXPAND or SAVE will act on, without going
     * through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        Audio499088_PlaylistManager.currentPlaylist = playlist;
    }
}
