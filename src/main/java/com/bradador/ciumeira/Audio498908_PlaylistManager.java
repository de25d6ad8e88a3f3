/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading from a
 * file, expanding from string-array resources, and saving to a file. Each outcome is reported as a
 * local broadcast. Every step records a PlaylistStatus both in the status field and in a private
 * SharedPreferences file, so the static isExpanding-style queries can read progress from any
 * context. A successful load or expansion replaces the static currentPlaylist, which expand and
 * save intents take as input, so they need a prior load or setCurrentPlaylist call and report an
 * error otherwise. Cancel intents are caught in onStartCommand on the main thread, which flags the
 * running loader or expander and the cancelled field, and the worker checks these after each
 * stage.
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

public class Audio498908_PlaylistManager extends IntentService {
	
	/* INTENTS handled by this service */
	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD"; //loads playlist from file
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND"; //expands current playlist
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE"; //saves playlist to file
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL"; //cancels the current action: expansion or loading
	
	/* INTENT EXTRAS IDs */
	private static final String EXTRA_FILENAME = "com.bradador.ciumeira.PlaylistManager.extra.FILENAME";
	/**
	 * Resource ids of the string arrays an expand intent reads, each defaulting to 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.bradador.ciumeira.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bradador.ciumeira.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradador.ciumeira.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradador.ciumeira.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bradador.ciumeira.PlaylistManager.extra.MAX_AGE_MILLISECS"; //max time allowed since last update, in milliseconds
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradador.ciumeira.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.bradador.ciumeira.PlaylistManager.extra.STATUS"; //to be returned in broadcast messages
	private static final String EXTRA_PLAYLIST_ID = "com.bradador.ciumeira.PlaylistManager.extra.PLAYLIST_ID";
	
	/* PLAYLIST STATUS */
	private static final String STATUS_KEY = "STATUS"; //for shared preference
	/**
	 * In-memory copy of the last status passed to saveStatus, read by broadcastError, the
	 * not-loaded broadcast and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/*BROADCAST INTENTS Intents broadcasted: handled by other classes */
	//ACTION Intents
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers in this process get it.
	 */
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
		
	/* PlaylistLoader and PlaylistExpander objects */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The worker thread writes this and the loader, and onStartCommand and onDestroy read them on
	 * the main thread to cancel work, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/* BROADCAST MANAGER */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent
	 * without this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio498908_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, or throws. Every outcome stores a
	 * status except a cancelled loader, which leaves LOADING in place.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Stored in the field before load() runs, so a cancel arriving on the main thread can flag
		// this loader mid-load.
		loader = new Playlist.PlaylistLoader();
		
		PlaylistStatus newStatus = null;
		
		if (loader != null) {
			try {
				
				final long start = System.currentTimeMillis();
				
				loader.load(this, filename); //throws IOException
				
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						saveStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// Age of the saved playlist: start 100,000,000 with timestamp 99,000,000 gives
				// 1,000,000 ms, fresh under the default 86,400,000. A timestamp later than start
				// gives a negative age, which also counts as stale.
				final long elapsedTime = start - loader.timestamp;
				
				// A max age of 0 or less skips this check entirely.
				if ((maxAgeMillisecs > 0) && ((elapsedTime < 0L) || (elapsedTime > maxAgeMillisecs))) {
					saveStatus(PlaylistStatus.STALE);
					return null;
				}
				
				final Playlist newPlaylist = loader.createPlaylist(this);
				
				saveStatus(PlaylistStatus.FRESH);
				
				// FRESH is stored even when cancelled; onHandleIntent then overwrites it with
				// CANCELLED_LOADING and drops the playlist, and the AudioService callback is
				// skipped here.
				if (!cancelled) {
					AudioService.onPlaylistLoaded(newPlaylist);
				}
				
				return newPlaylist;
				
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException, of which it is a subclass, so a missing file becomes
				// NOT_FOUND rather than ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// Both exception paths reach this with newStatus set.
			saveStatus(newStatus);
		}
		
		return null;
		
	}	
	
	public Audio498908_PlaylistManager() {
		// The name is passed to IntentService, which uses it for the worker thread.
		super("Audio498908_PlaylistManager");
	}
	
	/**
	 * Reads what saveStatus persisted, so the preferences file name here and in saveStatus must
	 * match. With no stored key it returns UNKNOWN; a stored name matching no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.bradador.ciumeira.Audio498908.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_KEY)) {
				String value = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				
				status = PlaylistStatus.valueOf(value);
			}
		}
		
		return status;
	}
	
	/**
	 * Static, because the action constants above call it while the class initializes.
	 */
	public static String getActionPrefix() {
		return "com.bradador.ciumeira.Audio498908.PlaylistManager.";
	}
	
	/**
	 * Static, so it outlives service instances; it is replaced only by setCurrentPlaylist, a
	 * successful uncancelled load or a successful expansion.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only in onStartCommand when a cancel intent arrives; checked after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Lets other code supply the playlist that expand and save intents work on without going
	 * through a load.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio498908_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename yields ERROR_SAVING; otherwise status moves to
	 * SAVING, then SAVED or ERROR_SAVING, each stored before its broadcast so error broadcasts
	 * carry it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			
			saveStatus(PlaylistStatus.ERROR_SAVING);
			
			//broadcast error message
			broadcastError(filename, null);
			
			return;
		}
		
		saveStatus(PlaylistStatus.SAVING);
		
		// Kept in the shared field, but onDestroy leaves it alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			
			loader.save(this, filename);
			
			//broadcast saved message
			saveStatus(PlaylistStatus.SAVED);
			
			// The saved broadcast carries only the filename, not the playlist id.
			final Intent savedBroadcastIntent = new Intent();
			savedBroadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(savedBroadcastIntent);
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
				
			saveStatus(PlaylistStatus.ERROR_SAVING);
			
			//broadcast error message
			broadcastError(filename, null);
			
		}
		
	}
	
	private void saveStatus(final PlaylistStatus newStatus) {
		// The field is updated first, then the enum name is persisted; commit() writes
		// synchronously, so readStatus elsewhere sees the new value once this returns.
		status = newStatus;
		
		final SharedPreferences sharedPreferences = getSharedPreferences("com.bradador.ciumeira.Audio498908.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null) {
				
				editor.putString(STATUS_KEY, newStatus.name());
				
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(ACTION_ERROR);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Sends whatever status was stored last, so every caller stores its error status before
		// calling this.
		errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorBroadcastIntent);
	}
	
	/* STATIC GETTERS */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These static queries read the persisted status rather than the field, so they work without a
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	/* SERVICE METHODS */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled, since each branch of onHandleIntent may broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left untouched; otherwise a pending or running
		// loader or expander is flagged as cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return; //invalid intent
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before validation, so isLoadingOrExpanding reports true for the
			// whole load.
			saveStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); //expired after 1 day
			
			if ((filename == null) || "".equals(filename)) {
				
				saveStatus(PlaylistStatus.ERROR_LOADING);
				
				//broadcast error message
				broadcastError(filename, null);
				
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// The three cancel checks come before the null check, so a cancelled load is reported
			// as CANCELLED_LOADING through the error broadcast, never as PLAYLIST_NOT_LOADED.
			if (cancelled) {
				saveStatus(PlaylistStatus.CANCELLED_LOADING);
				
				//broadcast error message
				broadcastError(filename, null);
				
				return;
			}
			
			if ((loader != null) && loader.isCancelled()) {
				saveStatus(PlaylistStatus.CANCELLED_LOADING);	
				
				//broadcast error message
				broadcastError(filename, null);
				
				return;
			}
			
			if ((expander != null) && expander.isCancelled()) {
				saveStatus(PlaylistStatus.CANCELLED_LOADING);
				
				//broadcast error message
				broadcastError(filename, null);
				
				return;
			}

			// A null playlist here means NOT_FOUND, STALE or ERROR_LOADING, and the status extra
			// tells which.
			if (playlist == null) {
				final Intent notLoadedBroadcastIntent = new Intent();
				notLoadedBroadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
			}
			else {
		
				if (playlist != null) {
					final Intent loadedBroadcastIntent = new Intent();
					loadedBroadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The playlist becomes current before the broadcast is sent, so receivers can
					// read it via getCurrentPlaylist.
					Audio498908_PlaylistManager.currentPlaylist = playlist;
					
					loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					if (playlist != null) {
						loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					}
					
					broadcastManager.sendBroadcast(loadedBroadcastIntent);
				}
			}
			
		}
		else if (ACTION_EXPAND.equals(action)) {
			saveStatus(PlaylistStatus.EXPANDING);
			
			// Expansion works on the current playlist, as set by a load, an earlier expansion or
			// setCurrentPlaylist.
			final Playlist playlist = Audio498908_PlaylistManager.currentPlaylist;
			
			if (playlist == null) {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				
				//broadcast error message
				broadcastError(null, null);
				
				return;
			}
			
			final String playlistId = playlist.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);	
			// A null filename makes "".equals(null) false, so with the flag true a save is
			// attempted and savePlaylist reports ERROR_SAVING. An empty filename never saves.
			final boolean saveAfterExpanding = (("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));			
			
			Playlist expandedPlaylist = null;
			
			// A cancel seen before any work starts is reported with the current playlist's id.
			if (cancelled) {
				
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);	
				
				//broadcast error message
				broadcastError(null, playlist.id);
				return;
			}
			else {		
				final Resources resources = getResources();
					
				if (resources != null) {					
					// Stored in the field so onStartCommand can cancel it while tracks are added
					// or the playlist is built.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
																
						// The new playlist keeps the folder, path, source and version of the
						// current one; the four arrays go to addTracks in matching order.
						expander.folder = playlist.folder;
						expander.path = playlist.path;
						expander.source = playlist.source;
						expander.version = playlist.version;
				
						expandedPlaylist = expander.addTracks(files, titles, descriptions,
								trackTypes).build();
					}
				}
			}
			
			// A cancel during addTracks or build wins over any result, so a built playlist is
			// dropped.
			if ((expander != null) && expander.isCancelled()) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);	
				
				//broadcast error message
				broadcastError(null, playlistId);
				
				return;		
			}

			if (expandedPlaylist != null) {
				// EXPANDED is stored and AudioService told before the broadcast; an optional save
				// then moves the status to SAVING, then SAVED or ERROR_SAVING.
				saveStatus(PlaylistStatus.EXPANDED);	
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
					final Intent expandedBroadcastIntent = new Intent();
					expandedBroadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
					Audio498908_PlaylistManager.currentPlaylist = expandedPlaylist;
				
					expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					
					broadcastManager.sendBroadcast(expandedBroadcastIntent);
				}
				
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);	
				}
			}
			else {
				// Reached when getResources() returned null or the expander built nothing.
				saveStatus(PlaylistStatus.ERROR_EXPANDING);	
				
				//broadcast error message
				broadcastError(null, playlistId);
			}
			
		}
		else if (ACTION_SAVE.equals(action)){
			// savePlaylist stores SAVING again or replaces it with ERROR_SAVING.
			saveStatus(PlaylistStatus.SAVING);
			final Playlist playlist = Audio498908_PlaylistManager.currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);
			
		}
		else if (ACTION_CANCEL.equals(action)) {
			//do nothing here
			//the loader and expander objects will be cancelled in onStartCommand() method
		}
		
		
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread for each start request before the intent is queued, so a cancel
		// reaches work already running in onHandleIntent; the queued cancel intent itself does
		// nothing once handled.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// Once the service stops, onDestroy flags any loader or expander still pending or
			// running.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
