/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can check progress through
 * the static readStatus helpers without talking to the service. A load reads a stored playlist and
 * drops it when older than the allowed age; an expand builds a full playlist from the static
 * currentPlaylist plus string-array resources and can go on to save it. Cancellation arrives in
 * onStartCommand on the main thread and reaches the worker through the cancelled flag and the
 * loader and expander states.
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

public class Audio496629_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share this prefix; extra keys use their own prefix in EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.bradador.ciumeira.Audio496629.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_PREFIX = "com.bradador.ciumeira.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Zero or less turns off the age check; when the extra is absent, onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Name of the shared preferences file that holds the last status under STORE_KEY_STATUS.
	 */
	public static final String STORAGE_FOLDER = "com.bradador.ciumeira.Audio496629.PlaylistManager";
	public static final String STORE_KEY_STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance: loads and expansions set it, and ACTION_EXPAND
	 * and ACTION_SAVE read it back.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read these while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Mirrors the last value written by setStatus; broadcasts report this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and checked between the steps of a load or expansion.
	 */
	private volatile boolean cancelled;

	public Audio496629_PlaylistManager() {
		super("Audio496629_PlaylistManager");
	}
	
	/**
	 * Max age 0 turns off the freshness check, so any stored copy is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(Audio496629_PlaylistManager.ACTION_LOAD, null, context, Audio496629_PlaylistManager.class);
		intent.putExtra(Audio496629_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio496629_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	
	}
	
	public static String getActionPrefix() {
		
		return Audio496629_PlaylistManager.ACTION_PREFIX;
		
	}
	
	static Playlist getCurrentPlaylist() {
		
		return Audio496629_PlaylistManager.currentPlaylist;
		
	}

	static boolean isExpanding(ContextWrapper context) {

		return (Audio496629_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus playlistStatus = Audio496629_PlaylistManager.readStatus(context);
		
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus playlistStatus = Audio496629_PlaylistManager.readStatus(context);
		
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
		
	}
	
	/**
	 * Reads the persisted value rather than the field, so it works from any component even with no
	 * service instance running; UNKNOWN when nothing was stored. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus returnStatus;
		
		returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(Audio496629_PlaylistManager.STORAGE_FOLDER, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(Audio496629_PlaylistManager.STORE_KEY_STATUS)) {
				returnStatus = PlaylistStatus.valueOf(preferences.getString(Audio496629_PlaylistManager.STORE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return returnStatus;
		
	}
	
	/**
	 * Failures are reported through this broadcast; EXTRA_STATUS carries the status set just
	 * before, and filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcast = new Intent();
		broadcast.setAction(Audio496629_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio496629_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(Audio496629_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Audio496629_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
		
	}
	
	/**
	 * Returns the playlist only when it loaded and is fresh enough, otherwise null with the reason
	 * left in status: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a cancellation that
	 * onHandleIntent then reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist returnPlaylist = null;
		
		// Stored in the field before loading so a cancel arriving meanwhile can mark this loader
		// CANCELLED.
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null) {
			try {
				// Taken before the load, so time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				// A cancelled load sets no status here and returns null; a failed one sets
				// ERROR_LOADING.
				if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
					boolean shouldRefreshFlag = false;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now,
					// dataAge is 90000000, above the limit, so status becomes STALE and null is
					// returned; a timestamp in the future gives a negative age and is stale too.
					long dataAge = now - this.playlistStore.timestamp;
					// A positive maxAge limits how old the stored playlist may be
					if (maxAge > 0) {
						if (dataAge < 0 || dataAge > maxAge) {
							shouldRefreshFlag = true;
						}
					}
					if (!shouldRefreshFlag) {
						returnPlaylist = this.playlistStore.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// A cancel landing after the read still sets FRESH but skips AudioService;
						// onHandleIntent then reports CANCELLED_LOADING.
						if (!this.cancelled) {
							AudioService.onPlaylistLoaded(returnPlaylist);
						}
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.playlistStore.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return returnPlaylist;
		
	}

	/**
	 * Null or empty input fails at once with ERROR_SAVING; otherwise status goes SAVING, then
	 * SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);
		// Kept in the field like a load's loader, but onDestroy leaves it alone while status is
		// SAVING.
		this.playlistStore = new Playlist.PlaylistLoader(playlist);
		if (this.playlistStore != null) {
			try {
				this.playlistStore.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(Audio496629_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audio496629_PlaylistManager.EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
		
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		Audio496629_PlaylistManager.currentPlaylist = playlist;
		
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(Audio496629_PlaylistManager.STORAGE_FOLDER, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(Audio496629_PlaylistManager.STORE_KEY_STATUS, status.name());
				editor.commit();
			}
		}
		
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		// Needed before any intent is handled, since every outcome is sent through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}

	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish; only a pending or running load is marked
		// CANCELLED, along with any active expansion.
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null) {
			if (this.playlistStore.isPending() || this.playlistStore.isRunning()) {
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) {
				this.playlistExpander.cancel();
			}	
		}
		
		super.onDestroy();
		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		String filename;
		long maxAge;
		String action;
		Playlist playlist;
		Intent broadcast;

		if (intent != null) {
			action = intent.getAction();
			if (Audio496629_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Stored before the filename is checked, so readers see the request as started.
				this.setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(Audio496629_PlaylistManager.EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing; createLoadIntent
				// sends 0.
				maxAge = intent.getLongExtra(Audio496629_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				} else {
					playlist = this.loadPlaylist(filename, maxAge);
					// A cancel through the flag, the loader or an expander kept from an earlier
					// request turns the result into CANCELLED_LOADING even if a playlist was read.
					if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(Audio496629_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static current playlist is replaced before the broadcast, so
							// receivers can fetch it with getCurrentPlaylist.
							Audio496629_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(Audio496629_PlaylistManager.EXTRA_FILENAME, filename);
							broadcast.putExtra(Audio496629_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						return;
					} else {
						// The broadcast carries the status, so receivers can tell STALE from
						// NOT_FOUND or ERROR_LOADING.
						broadcast = new Intent();
						broadcast.setAction(Audio496629_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(Audio496629_PlaylistManager.EXTRA_STATUS, this.status.name());
						broadcast.putExtra(Audio496629_PlaylistManager.EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcast);
						return;
					}
				}
			} else if (Audio496629_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already in currentPlaylist, from an earlier load or
				// setCurrentPlaylist; without one it fails with ERROR_EXPANDING.
				Playlist playlistStub = Audio496629_PlaylistManager.currentPlaylist;
				if (playlistStub != null) {
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					// Each of the four ids must name a string array resource; the default 0 names
					// none.
					int filesResId = intent.getIntExtra(Audio496629_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio496629_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio496629_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio496629_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(Audio496629_PlaylistManager.EXTRA_FILENAME);
					boolean saveFlag = false;
					// An empty filename turns saving off; a missing one still lets the flag
					// through, and savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveFlag = intent.getBooleanExtra(Audio496629_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistStub.id);	
						playlist = null;
						return;
					} else {
						if (playlistStub != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// Only id, name and four metadata fields come from the stub; the
								// tracks come from the resource arrays.
								this.playlistExpander = new Playlist.PlaylistExpander(playlistStub.id, playlistStub.name);
								if (this.playlistExpander != null) {
									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									this.playlistExpander.description = playlistStub.description;
									this.playlistExpander.coverImage = playlistStub.coverImage;
									this.playlistExpander.author = playlistStub.author;
									this.playlistExpander.copyright = playlistStub.copyright;
									playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// The expander can be cancelled while addTracks or build runs, so this is
					// checked before the result is used.
					if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistStub.id);
						return;
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(Audio496629_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the stub, so a later ACTION_SAVE
							// writes the full version.
							Audio496629_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(Audio496629_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs on this same worker thread, so the final stored status
						// becomes SAVED or ERROR_SAVING instead of EXPANDED.
						if (saveFlag) {
							this.savePlaylist(playlist, filename);	
						}
						return;
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistStub.id);
						return;
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
			} else if (Audio496629_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when no current playlist or
				// filename is set.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio496629_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio496629_PlaylistManager.EXTRA_FILENAME));
			} else if (Audio496629_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// The cancel itself is handled in onStartCommand; its queued copy does nothing
				// here.
				return;
			}
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String action;
		
		// Runs on the main thread as each intent arrives, before it joins the worker queue, so a
		// cancel reaches the running load or expansion instead of waiting behind it.
		if (intent != null) {
			action = intent.getAction();
			if (Audio496629_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		
		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
		
	}
	
}
