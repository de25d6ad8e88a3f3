/*
 * Drives the playlist-manager IntentServices directly. Each test builds a manager with Robolectric
 * and calls onStartCommand itself. It then drains the worker looper and the main looper, and reads
 * the local broadcasts that one catch-all receiver collected in arrival order. The managers keep
 * their current playlist in static state, so setUp and tearDown clear it for every manager. setUp
 * also resets the LocalBroadcastManager singleton, so each test registers on a fresh instance.
 * expect consumes broadcasts oldest first, and the tests end by asserting that nothing was left
 * unconsumed.
 */
package com.bradador.ciumeira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The playlist managers started as Android starts an IntentService: each job through
 * Audio496629_PlaylistManager, then an EXPAND with save and a LOAD through every manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each suffix names a separate manager class, reached through reflection by building its class
     * name.
     */
    private static final String[] MANAGERS = {"496629", "498871", "498899", "498908", "498911", "499088", "499092"};
    /**
     * The manager that most tests single out and also call directly through its class.
     */
    private static final String M = "496629";
    private static final String EXTRA = "com.bradador.ciumeira.PlaylistManager.extra.";
    /**
     * 3,600,000 ms; the staleness checks push a file's time 25 hours back and one hour ahead.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private Application app;
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Appends in delivery order; expect removes from index 0.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Incremented before each onStartCommand, so every start gets a distinct id, as Android would
     * give it.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the singleton makes getInstance build a new manager, so receivers left by an
        // earlier test are not kept.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        // A broadcast carrying CATEGORY_DEFAULT only matches a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String m : MANAGERS) {
            // the managers' current playlist is static: another test class may have left one
            setCurrent(m, null);
            // Five broadcasts for each of the seven managers: 35 actions on the one filter.
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix(m) + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Unregistered here so the receiver does not outlive this test's instance.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (String m : MANAGERS) {
            setCurrent(m, null);
        }
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsTheSavedFile() throws Exception {
        // A file that holds no playlist leaves the loader failed: ERROR_LOADING.
        try (OutputStream out = app.openFileOutput("junk.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes("UTF-8"));
        }
        // For each manager: a failed load, then an expand that saves, then a load of the saved
        // file.
        for (String m : MANAGERS) {
            run(service(m), intent(m, "LOAD", "junk.json"));
            // m in the message names the manager that failed.
            assertEquals(m, "ERROR_LOADING", status(expect(m, "PLAYLIST_NOT_LOADED")));

            // Expanding needs a current playlist, and the id and name set here must survive
            // expansion and the save.
            setCurrent(m, new Playlist("id" + m, "Playlist " + m));
            // With a filename, expand sets SAVE_AFTER_EXPANDING, so EXPANDED and then SAVED are
            // expected, in that order.
            run(service(m), expand(m, "saved" + m + ".json"));
            assertEquals(m, "id" + m, expect(m, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(m, "saved" + m + ".json", expect(m, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            // the audio service is handed the expanded playlist, not the source
            assertSame(m, managerMethod(m, "getCurrentPlaylist").invoke(null), AudioService.playlist);

            // Cleared so the load below must rebuild the playlist from the saved file.
            setCurrent(m, null);
            run(service(m), intent(m, "LOAD", "saved" + m + ".json"));
            assertEquals(m, "id" + m, expect(m, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist loaded = (Playlist) managerMethod(m, "getCurrentPlaylist").invoke(null);
            assertEquals(m, "Playlist " + m, loaded.name);
            // The track count and the second title come from the resource arrays that expand
            // passes.
            assertEquals(m, 2, loaded.tracks.size());
            assertEquals(m, "Evening", loaded.tracks.get(1).title);
            // No extra broadcast may remain for this manager.
            assertTrue(m, received.isEmpty());
        }
    }

    @Test
    public void loadReportsFreshStaleNotFoundAndEmptyFilename() throws Exception {
        // Written just now, so the first load below sees a fresh file.
        new Playlist.PlaylistLoader(new Playlist("kept", "Kept")).save(app, "kept.json");
        File file = app.getFileStreamPath("kept.json");
        IntentService service = service(M);

        // This intent carries no max-age extra, so the manager's default age applies.
        run(service, intent(M, "LOAD", "kept.json"));
        assertEquals("kept", expect(M, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio496629_PlaylistManager.readStatus(app));
        assertSame(Audio496629_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        // Older than the one-day default, or in the future: stale; createLoadIntent's max age 0 takes any age.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * HOUR));
        run(service, intent(M, "LOAD", "kept.json"));
        assertEquals("STALE", status(expect(M, "PLAYLIST_NOT_LOADED")));
        run(service, Audio496629_PlaylistManager.createLoadIntent(app, "kept.json"));
        expect(M, "PLAYLIST_LOADED");
        assertTrue(file.setLastModified(System.currentTimeMillis() + HOUR));
        run(service, intent(M, "LOAD", "kept.json"));
        assertEquals("STALE", status(expect(M, "PLAYLIST_NOT_LOADED")));

        run(service, intent(M, "LOAD", "missing.json"));
        assertEquals("NOT_FOUND", status(expect(M, "PLAYLIST_NOT_LOADED")));
        // An empty name is reported on the ERROR broadcast, whereas the junk file in the other
        // test came back as PLAYLIST_NOT_LOADED.
        run(service, intent(M, "LOAD", ""));
        assertEquals("ERROR_LOADING", status(expect(M, "ERROR")));
        assertTrue(received.isEmpty());
    }

    @Test
    public void expandNeedsACurrentPlaylistAndReplacesIt() throws Exception {
        // setUp cleared the current playlist, so this first expand has nothing to work on.
        IntentService service = service(M);
        run(service, expand(M, null));
        assertEquals("ERROR_EXPANDING", status(expect(M, "ERROR")));

        Playlist source = new Playlist("source", "Source");
        // Set so the expanded copy can be checked for carrying it over.
        source.coverImage = "http://example.org/cover.png";
        Audio496629_PlaylistManager.setCurrentPlaylist(source);
        run(service, expand(M, null));
        assertEquals("source", expect(M, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(received.isEmpty());
        Playlist expanded = Audio496629_PlaylistManager.getCurrentPlaylist();
        assertEquals("Source", expanded.name);
        assertEquals(source.coverImage, expanded.coverImage);
        assertEquals("http://example.org/audio/morning.mp3", expanded.tracks.get(0).url);
        // readStatus reports the last stored step.
        assertEquals(PlaylistStatus.EXPANDED, Audio496629_PlaylistManager.readStatus(app));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsErrorSaving() throws Exception {
        IntentService service = service(M);
        // With no current playlist, nothing must be written to out.json.
        run(service, intent(M, "SAVE", "out.json"));
        assertEquals("ERROR_SAVING", status(expect(M, "ERROR")));
        assertFalse(app.getFileStreamPath("out.json").exists());

        Audio496629_PlaylistManager.setCurrentPlaylist(new Playlist("out", "Out"));
        // With no FILENAME extra, the save fails even though a playlist is now set.
        run(service, intent(M, "SAVE", null));
        assertEquals("ERROR_SAVING", status(expect(M, "ERROR")));
        run(service, intent(M, "SAVE", "out.json"));
        assertEquals("out.json", expect(M, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // A fresh loader reads the file back, so the check does not rest on the manager's
        // in-memory playlist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "out.json");
        assertEquals("out", loader.createPlaylist(app).id);
        assertEquals(PlaylistStatus.SAVED, Audio496629_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelEndsAQueuedLoadOrExpansion() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("c", "C")).save(app, "c.json");
        IntentService service = service(M);
        // With the worker looper paused, LOAD and CANCEL are both queued before either runs; idle
        // then releases them, and the expected status shows that the queued load ended as
        // cancelled.
        shadowOf(workerLooper(service)).pause();
        service.onStartCommand(intent(M, "LOAD", "c.json"), 0, ++startId);
        service.onStartCommand(intent(M, "CANCEL", null), 0, ++startId);
        idle(service);
        assertEquals("CANCELLED_LOADING", status(expect(M, "ERROR")));
        // The cancelled load must not leave a current playlist behind.
        assertNull(Audio496629_PlaylistManager.getCurrentPlaylist());

        Audio496629_PlaylistManager.setCurrentPlaylist(new Playlist("c", "C"));
        // A new instance, so the paused looper from the first half is not reused.
        service = service(M);
        shadowOf(workerLooper(service)).pause();
        service.onStartCommand(expand(M, "c.json"), 0, ++startId);
        service.onStartCommand(intent(M, "CANCEL", null), 0, ++startId);
        idle(service);
        assertEquals("CANCELLED_EXPANDING", status(expect(M, "ERROR")));
    }

    @Test
    public void statusQueriesReadTheStoredStatus() throws Exception {
        // With nothing stored yet, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio496629_PlaylistManager.readStatus(app));
        // Uses the manager's own folder and key constants; commit writes before returning.
        app.getSharedPreferences(Audio496629_PlaylistManager.STORAGE_FOLDER, Context.MODE_PRIVATE).edit()
                .putString(Audio496629_PlaylistManager.STORE_KEY_STATUS, "LOADING").commit();
        assertEquals(PlaylistStatus.LOADING, Audio496629_PlaylistManager.readStatus(app));
        // LOADING counts only as loading-or-expanding.
        assertTrue(Audio496629_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audio496629_PlaylistManager.isSavingOrExpanding(app));
        assertFalse(Audio496629_PlaylistManager.isExpanding(app));
    }

    private IntentService service(String m) throws Exception {
        @SuppressWarnings("unchecked")
        Class<IntentService> type = (Class<IntentService>) Class.forName("com.bradador.ciumeira.Audio" + m + "_PlaylistManager");
        // create() runs onCreate, which for an IntentService starts the worker thread whose looper
        // workerLooper reads.
        return Robolectric.buildService(type).create().get();
    }

    private Intent intent(String m, String action, String filename) throws Exception {
        // An explicit intent: action is prefix + "action." + name, and the component is the
        // manager class.
        Intent intent = new Intent(prefix(m) + "action." + action, null, app, Class.forName("com.bradador.ciumeira.Audio" + m + "_PlaylistManager"));
        // A null filename leaves the extra out, which is how the tests send no filename.
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        return intent;
    }

    /** An EXPAND of the default playlist arrays, saved after when a filename is given. */
    private Intent expand(String m, String filename) throws Exception {
        return intent(m, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename != null);
    }

    private void run(IntentService service, Intent intent) {
        // The job runs and its broadcasts are delivered before run returns.
        service.onStartCommand(intent, 0, ++startId);
        idle(service);
    }

    /** Waits for the IntentService's worker thread, then delivers its broadcasts. */
    private static void idle(IntentService service) {
        // Worker looper first so the job runs, then the main looper, where LocalBroadcastManager
        // hands posted broadcasts to receivers.
        shadowOf(workerLooper(service)).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Looper workerLooper(IntentService service) {
        // The worker looper is a private IntentService field, so it is read through reflection.
        return (Looper) ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Takes the oldest broadcast received, which must be this one. */
    private Intent expect(String m, String broadcast) {
        assertFalse(m + " sent no " + broadcast, received.isEmpty());
        Intent intent = received.remove(0);
        // The exact action must match, so a broadcast arriving out of order fails here.
        assertEquals(prefix(m) + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private static String prefix(String m) {
        // Broadcast and action names use "Audio" + m + ".PlaylistManager." with a dot, while the
        // class name uses an underscore.
        return "com.bradador.ciumeira.Audio" + m + ".PlaylistManager.";
    }

    private static Method managerMethod(String m, String name, Class<?>... parameters) throws Exception {
        Method method = Class.forName("com.bradador.ciumeira.Audio" + m + "_PlaylistManager").getDeclaredMethod(name, parameters);
        // Lets the call go ahead whatever the method's access.
        method.setAccessible(true);
        return method;
    }

    private static void setCurrent(String m, Playlist playlist) throws Exception {
        // The method is static, so the receiver is null.
        managerMethod(m, "setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }
}
