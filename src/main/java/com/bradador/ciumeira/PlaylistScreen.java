/*
 * Lists the playlist that a load service reports and answers clicks on its tracks. onCreate
 * registers a receiver for three broadcasts under the subclass's action prefix, then starts the
 * load intent. A not-loaded answer leads to an expand request; a loaded or expanded answer leads
 * to listing currentPlaylist's tracks. A short click shows dialog 3 and reads tags on a new
 * thread, whose answer reaches the UI thread only while that thread is still the recorded lookup.
 * A long click downloads the track into the cache directory, and endLookup, setInfoText and
 * recordDownload are the final helpers subclass callbacks use.
 */
package com.bradador.ciumeira;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * What the seven screens share: loading and listing their manager's playlist, the track-info
 * lookup behind dialog 3 and dialog 2, and downloading a track on a long click. Each screen names
 * its manager and the callbacks that report back to its own fields.
 */
abstract class PlaylistScreen extends ListActivity {

    /**
     * Extra keys are this prefix plus a name. expandPlaylist reads the FILENAME extra back from
     * loadIntent under this same key, so load intents must use the prefix too.
     */
    private static final String EXTRA = "com.bradador.ciumeira.PlaylistManager.extra.";

    /** The worker of the lookup in progress; only its answer is handed to the screen. */
    private volatile Thread lookup;
    /**
     * Both fields are filled by setInfoText and read only when dialog 2 is created.
     */
    private String infoDialogTitle;
    private String infoDialogText;

    /**
     * Both PLAYLIST_LOADED and PLAYLIST_EXPANDED lead to showTracks, so an expand ends with the
     * expanded playlist listed.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the three actions under this screen's prefix, so any action
            // not ending in NOT_LOADED is a loaded or expanded answer.
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED"))
                expandPlaylist();
            else
                showTracks();
        }
    };

    /**
     * The prefix is concatenated directly with "broadcast." and "action.", so it must carry its
     * own trailing separator.
     */
    abstract String actionPrefix();

    /**
     * Called once to start loading and again in expandPlaylist. It must name the service component
     * and carry FILENAME, because the expand request copies both.
     */
    abstract Intent loadIntent();

    /**
     * Must be non-null when showTracks runs, because its tracks list backs the adapter.
     */
    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * When false, onCreateDialog(2) falls through to the superclass.
     */
    abstract boolean hasInfo();

    /**
     * Built on the lookup thread, but its onTrackInfo runs on the UI thread.
     */
    abstract InfoCallback infoCallback(AudioItem item);

    abstract Runnable noInfoRunnable(AudioItem item);

    /**
     * Used for any exception thrown while reading tags.
     */
    abstract Runnable lookupFailedRunnable();

    abstract Downloader.DownloadCallback downloadCallback(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AudioItem item = (AudioItem) parent.getItemAtPosition(position);
                File file = new File(getCacheDir(), Uri.parse(item.url).getLastPathSegment());
                Downloader.download(PlaylistScreen.this, item.url, file.getPath(), downloadCallback(item));
                // Returning true consumes the long click, so onListItemClick does not also fire.
                return true;
            }
        });
        IntentFilter filter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        // Broadcasts sent with CATEGORY_DEFAULT match only because the filter lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered before the service starts, so its answer cannot arrive
        // unheard.
        startService(loadIntent());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // A lookup thread still running finds itself no longer current, and its answer is dropped.
        lookup = null;
        super.onDestroy();
    }

    /** Nothing saved yet: a new playlist is expanded from the app's arrays and saved under the load's file name. */
    private void expandPlaylist() {
        Intent load = loadIntent();
        // An empty playlist replaces any earlier one before the expand is requested; it is named
        // by the concrete screen class and titled by the screen's title.
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), String.valueOf(getTitle())));
        Intent expand = new Intent(actionPrefix() + "action.EXPAND").setComponent(load.getComponent());
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Saving under the load's own file name means the next load finds the expanded playlist.
        expand.putExtra(EXTRA + "FILENAME", load.getStringExtra(EXTRA + "FILENAME"));
        startService(expand);
    }

    private void showTracks() {
        setListAdapter(new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1, currentPlaylist().tracks) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Rows show the title instead of the item's toString.
                view.setText(getItem(position).title);
                return view;
            }
        });
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        final AudioItem item = (AudioItem) listView.getItemAtPosition(position);
        showDialog(3);
        // Replacing the field orphans any earlier worker: after two quick clicks, only the second
        // thread's answer is shown.
        lookup = new Thread(new Runnable() {
            @Override
            public void run() {
                lookUp(item);
            }
        });
        lookup.start();
    }

    /** On the worker: reads the downloaded file's tags; a track not downloaded has none to read. */
    private void lookUp(AudioItem item) {
        // A null path, or a path that is missing or not a regular file, counts as not downloaded.
        if (item.path == null || !new File(item.path).isFile()) {
            answer(noInfoRunnable(item));
            return;
        }
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(item.path);
                // extractMetadata returns null for a tag the file lacks, so each field may be
                // null.
                final TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                final InfoCallback callback = infoCallback(item);
                answer(new Runnable() {
                    @Override
                    public void run() {
                        callback.onTrackInfo(info);
                    }
                });
            } finally {
                // The retriever is released on success and on failure.
                retriever.release();
            }
        } catch (Exception e) {
            // Also catches exceptions from setDataSource, from infoCallback and from release.
            answer(lookupFailedRunnable());
        }
    }

    private void answer(Runnable runnable) {
        // The identity check fails once onDestroy, endLookup or a newer click has changed the
        // field.
        if (lookup == Thread.currentThread())
            runOnUiThread(runnable);
    }

    /** Ends the pending lookup once its answer is being shown. */
    final void endLookup() {
        lookup = null;
    }

    /** Turns the filled info fields into dialog 2's title and text, one line per non-empty field. */
    final void setInfoText(String title, String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field != null && field.length() > 0)
                text.append(text.length() > 0 ? "\n" : "").append(field);
        }
        infoDialogTitle = title;
        infoDialogText = text.toString();
    }

    /** The download-result handler: a downloaded track keeps its local file, a failure shows its message. */
    final void recordDownload(AudioItem item, DownloadResult result, String message) {
        // A failed download leaves any earlier path in place.
        if (result.success)
            item.path = result.path;
        else
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.looking_up_track_info));
            // Indeterminate, because the lookup reports no progress.
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == 2 && hasInfo())
            return new AlertDialog.Builder(this).setTitle(infoDialogTitle).setMessage(infoDialogText)
                    .setPositiveButton(android.R.string.ok, null).create();
        // Any other id, or id 2 without info, goes to the superclass.
        return super.onCreateDialog(id);
    }
}
