/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast whose action starts with
 * INTENT_ACTION_PREFIX. Each step records a PlaylistStatus in a volatile field and in a private
 * SharedPreferences file, so readStatus and its helpers can report it from any context, even after
 * the service is destroyed. Successful loads and expansions become the static currentPlaylist,
 * which EXPAND uses as its source and SAVE writes out. CANCEL is acted on in onStartCommand on the
 * main thread, by flagging the service and cancelling the loader and expander the worker may be
 * using.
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

public class Audio498911_PlaylistManager extends IntentService
{
    /**
     * Request actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL", and result broadcasts are this prefix plus "broadcast.*", so receivers must
     * match on the full prefixed name.
     */
    private static final String INTENT_ACTION_PREFIX =
        "com.bradador.ciumeira.Audio498911.PlaylistManager.";

    public Audio498911_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio498911_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; the caller still has to pass it to
     * startService, and the outcome arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
     * broadcast.
     */
    static Intent loadIntent(Context context, String filename)
    {
        Intent intent = new Intent(INTENT_ACTION_PREFIX + "action.LOAD",
            null, context, Audio498911_PlaylistManager.class);
        intent.putExtra("com.bradador.ciumeira.PlaylistManager.extra.FILENAME",
            filename);

        // A max age of zero means the loaded playlist never goes stale
        intent.putExtra("com.bradador.ciumeira.PlaylistManager.extra.MAX_AGE_MILLISECS",
            0L);

        return intent;
    }

    /**
     * Returns null whenever nothing was read. The stale, not-found and I/O-error cases record why
     * in the status, as does a failed load (ERROR_LOADING), while a cancelled load leaves the
     * status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // The loader is kept in a field so that onStartCommand and onDestroy can cancel it from
        // the main thread while the load runs here.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
            try
            {
                // Sampled before the load, so age is measured from when the request began.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                // A cancelled load falls through both branches, leaving the status unchanged and
                // returning null; onHandleIntent then reports the cancellation.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long age = now - loader.timestamp;

                    // Worked example: with the default max age of 86400000 ms and a timestamp two
                    // days before now, age is 172800000, which is above the limit, so the result
                    // is STALE; a timestamp later than now gives a negative age and is also STALE;
                    // a max age of zero or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
						// cancelled is read again here because a CANCEL may arrive while
						// createPlaylist runs; AudioService is told only if none has arrived.
						if (!cancelled)
							AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        /* Playlist status stored as a SharedPreference with key "STATUS", accessible
        by both the main thread and service thread, and persistent even after the
        service is destroyed. */
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            "com.bradador.ciumeira.Audio498911.PlaylistManager", Context.MODE_PRIVATE);
        // valueOf needs the stored string to be a PlaylistStatus constant name, which setStatus
        // writes with name().
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Lets receivers build broadcast action names, for example getActionPrefix() +
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix()
    {
        return INTENT_ACTION_PREFIX;
    }

    /**
     * Static, so it outlives each service instance and is shared with callers; it is written by
     * successful loads and expansions and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.LOADING == status ||
            PlaylistStatus.EXPANDING == status;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.SAVING == status ||
            PlaylistStatus.EXPANDING == status;  // Expanding may be followed by a save
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast path uses it; onCreate
        // runs before onStartCommand and onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent carries no action, so there is nothing to handle.
        if (intent == null)
            return;

        String action = intent.getAction();

        if ((INTENT_ACTION_PREFIX + "action.LOAD").equals(action))
        {
            // LOADING is stored first so that isLoading reports true for the whole request, until
            // a later setStatus replaces it.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(
                "com.bradador.ciumeira.PlaylistManager.extra.FILENAME");

            // Playlists are considered fresh for 1 day unless the intent says otherwise
            long maxAge = intent.getLongExtra(
                "com.bradador.ciumeira.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            Playlist playlist = null;
            // A missing or empty filename ends the request here; setStatus must run before
            // broadcastError, because the ERROR broadcast takes its STATUS extra from the status
            // field.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            else
            {
                playlist = loadPlaylist(filename, maxAge);
            }

            // Cancellation takes precedence over any result: even a playlist that did load is
            // dropped and reported as CANCELLED_LOADING, and currentPlaylist stays unchanged.
            if (cancelled ||
                (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist == null)
            {
                // The STATUS extra is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent bcIntent = new Intent();
                bcIntent.setAction(INTENT_ACTION_PREFIX +
                    "broadcast.PLAYLIST_NOT_LOADED");
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcIntent.putExtra(
                    "com.bradador.ciumeira.PlaylistManager.extra.STATUS",
                    status.name());
                bcIntent.putExtra(
                    "com.bradador.ciumeira.PlaylistManager.extra.FILENAME",
                    filename);
                broadcastManager.sendBroadcast(bcIntent);
            }
            else
            {
                if (playlist != null)
                {
                    // Only this path, a successful and uncancelled load, replaces currentPlaylist;
                    // receivers get the id rather than the Playlist and can fetch it with
                    // getCurrentPlaylist.
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(INTENT_ACTION_PREFIX +
                        "broadcast.PLAYLIST_LOADED");
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;  // Remember the Playlist
                    bcIntent.putExtra(
                        "com.bradador.ciumeira.PlaylistManager.extra.FILENAME",
                        filename);
                    bcIntent.putExtra(
                        "com.bradador.ciumeira.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id);
                    broadcastManager.sendBroadcast(bcIntent);
                }
            }
        }
        else
        if ((INTENT_ACTION_PREFIX + "action.EXPAND").equals(action))
        {
            // EXPANDING is stored so that both isLoading and isSaving report true while the
            // expansion and any following save run.
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on whatever currentPlaylist holds when this intent is handled;
            // without one it fails at once with ERROR_EXPANDING and no id.
            Playlist sourcePlaylist = currentPlaylist;
            Playlist playlist = null;
            Resources res = null;
            String id = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            boolean savePlaylist = false;
            String filename = null;

            if (sourcePlaylist != null)
            {
                id = sourcePlaylist.id;

                // Callers must supply all four ids, each naming a string-array resource, because
                // getStringArray throws Resources.NotFoundException for an id it cannot find,
                // including the default 0.
                filesResId = intent.getIntExtra(
                    "com.bradador.ciumeira.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra(
                    "com.bradador.ciumeira.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra(
                    "com.bradador.ciumeira.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    0);
                trackTypesResId = intent.getIntExtra(
                    "com.bradador.ciumeira.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                filename = intent.getStringExtra(
                    "com.bradador.ciumeira.PlaylistManager.extra.FILENAME");

                // Worked example: filename "" gives false whatever the flag says, while a null
                // filename with the flag set gives true, and savePlaylist then rejects it with
                // ERROR_SAVING.
                savePlaylist = !"".equals(filename) && intent.getBooleanExtra(
                    "com.bradador.ciumeira.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    false);

                // A CANCEL that arrived before this point stops the expansion with
                // CANCELLED_EXPANDING and the source id; one that arrives during addTracks or
                // build is caught by the isCancelled check below.
                if (!cancelled)
                {
                    res = getResources();
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;

                    if (res != null)
                    {
                        // The expander is built from the source's id and name; the following lines
                        // copy the source's remaining fields across.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
							sourcePlaylist.name);

                        if (expander != null)
                        {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
							
							expander.description = sourcePlaylist.description;
							expander.created = sourcePlaylist.created;
							expander.author = sourcePlaylist.author;
							expander.coverImage = sourcePlaylist.coverImage;

                            // addTracks takes the four arrays in the order files, titles,
                            // descriptions, track types, and build produces the new Playlist.
                            playlist = expander.addTracks(files, titles, descriptions,
                                trackTypes).build();
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Checked after build, so a cancel during expansion discards the result and leaves
            // currentPlaylist as the source.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
            }
            else if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the expanded playlist before currentPlaylist is
				// replaced.
				AudioService.onPlaylistExpanded(playlist);

                if (playlist != null)
                {
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(INTENT_ACTION_PREFIX +
                        "broadcast.PLAYLIST_EXPANDED");
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;  // Remember the Playlist
                    bcIntent.putExtra(
                        "com.bradador.ciumeira.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id);
                    broadcastManager.sendBroadcast(bcIntent);
                }

                // The save runs after the broadcast and after currentPlaylist is replaced, moving
                // the status from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                if (savePlaylist)
                    savePlaylist(playlist, filename);
            }
            else
            {
                // Reached when no playlist was built, for instance when getResources returned
                // null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        }
        else
        if ((INTENT_ACTION_PREFIX + "action.SAVE").equals(action))
        {
            // SAVE writes whatever currentPlaylist holds; with none, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(
                "com.bradador.ciumeira.PlaylistManager.extra.FILENAME");

            savePlaylist(currentPlaylist, filename);
        }
        else
        if ((INTENT_ACTION_PREFIX + "action.CANCEL").equals(action))
        {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read or change them on the main thread; during a save, loader holds the saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value setStatus stored in preferences; broadcastError reads it for the
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so load and expand requests
     * handled later by this instance still see it.
     */
    private volatile boolean cancelled;

    /**
     * Saves through a PlaylistLoader that wraps the playlist and is kept in the loader field,
     * which lets onDestroy's SAVING check leave it running; success sends PLAYLIST_SAVED with the
     * filename, and a null playlist, a missing filename or an IOException sends ERROR with
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        Intent bcIntent;

        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // Set again because this method is also reached from EXPAND, where the status is
            // EXPANDED at this point.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader)
                return;

            try
            {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                bcIntent = new Intent();
                bcIntent.setAction(INTENT_ACTION_PREFIX +
                    "broadcast.PLAYLIST_SAVED");
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcIntent.putExtra(
                    "com.bradador.ciumeira.PlaylistManager.extra.FILENAME",
                    filename);
                broadcastManager.sendBroadcast(bcIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null); 
            }
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // Keep status as a SharedPreference, so its value can be read in isLoading,
        // isExpanding, and isSaving even after this service is destroyed.
        SharedPreferences prefs = getSharedPreferences(
            "com.bradador.ciumeira.Audio498911.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so once setStatus returns, readStatus on another
                // thread sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status first; filename and
     * id are added only when non-null, so a failed expansion, for example, sends only STATUS and
     * PLAYLIST_ID.
     */
    private void broadcastError(String filename, String id)
    {
        Intent bcIntent = new Intent();
        bcIntent.setAction(INTENT_ACTION_PREFIX +
            "broadcast.ERROR");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(
            "com.bradador.ciumeira.PlaylistManager.extra.STATUS",
            status.name());
        if (filename != null)
            bcIntent.putExtra(
                "com.bradador.ciumeira.PlaylistManager.extra.FILENAME",
                filename);
        if (id != null)
            bcIntent.putExtra(
                "com.bradador.ciumeira.PlaylistManager.extra.PLAYLIST_ID",
                id);
        broadcastManager.sendBroadcast(bcIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as soon as the intent is delivered, before it
        // waits in the worker queue, so a running load or expansion can be interrupted here
        // instead of finishing first.
        if (intent != null)
        {
            String action = intent.getAction();
            if ((INTENT_ACTION_PREFIX + "action.CANCEL").equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued like any other.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, loader holds the save, so it is left alone; a pending or
        // running load or expansion is cancelled so it stops when the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

}  /* Audio498911_PlaylistManager */
