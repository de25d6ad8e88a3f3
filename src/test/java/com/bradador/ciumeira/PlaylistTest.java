/*
 * Checks Playlist.PlaylistLoader and Playlist.PlaylistExpander against the app's private file
 * storage under Robolectric. A round trip saves a playlist whose String fields are set by
 * reflection, loads it back and compares every public String field of the playlist and its tracks.
 * Malformed content must leave the loader failed with no playlist, while a missing file or a
 * failing read must throw and also leave it failed. Cancellation is simulated by writing the
 * loader's state field directly, either before load or from inside a read. The expander is fed
 * parallel resource arrays and walked through its pending, running and cancelled states.
 */
package com.bradador.ciumeira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of Playlist.PlaylistLoader and Playlist.PlaylistExpander that the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Taken fresh from Robolectric in setUp; openFileOutput and getFileStreamPath resolve against
     * its private files directory.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void saveThenLoadKeepsEveryFieldAndTakesTheFileTime() throws Exception {
        // Both constructor values start null, but fill then gives each public String field its own
        // name, so a field that save or load drops or swaps fails with that field's name.
        Playlist saved = new Playlist(null, null);
        fill(saved);
        saved.tracks.add(fill(new AudioItem(null, null, null, null)));
        // The null path (third argument) must come back as null, since assertSameFields compares
        // it too.
        saved.tracks.add(new AudioItem("http://example.org/b.mp3", "B", null, "audio/mpeg"));
        new Playlist.PlaylistLoader(saved).save(app, "round.json");
        // A fixed modification time of 1500000000000 ms lets the timestamp check tell the file's
        // time apart from the current clock; assertTrue guards against setLastModified returning
        // false.
        assertTrue(app.getFileStreamPath("round.json").setLastModified(1500000000000L));

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        // By the time load returns, the loader must have left the running state without failing or
        // being cancelled.
        assertFalse(loader.isFailed() || loader.isCancelled() || loader.isRunning());
        assertEquals(1500000000000L, loader.timestamp);
        Playlist loaded = loader.createPlaylist(app);
        assertSameFields(saved, loaded);
        assertEquals(2, loaded.tracks.size());
        // Index-by-index comparison also requires the track order to survive the round trip.
        for (int i = 0; i < 2; i++) {
            assertSameFields(saved.tracks.get(i), loaded.tracks.get(i));
        }
    }

    @Test
    public void fileWithoutPlaylistFailsQuietlyAndMissingOrUnreadableFileThrows() throws Exception {
        // An empty file, non-JSON text, a JSON array, an object without tracks and a tracks array
        // holding a number must each mark the loader failed without throwing. Mode 0
        // (MODE_PRIVATE) truncates, so no earlier content lingers.
        for (String text : new String[] {"", "no playlist", "[]", "{\"id\":\"x\"}", "{\"tracks\":[1]}"}) {
            try (OutputStream out = app.openFileOutput("bad.json", 0)) {
                out.write(text.getBytes("UTF-8"));
            }
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, "bad.json");
            // The input text is the assertion message, so a failure names the case.
            assertTrue(text, loader.isFailed());
            assertNull(text, loader.createPlaylist(app));
        }

        // Nothing is ever written as missing.json, so opening it must throw FileNotFoundException
        // and still leave the loader failed.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(app, "missing.json");
            fail();
        } catch (FileNotFoundException e) {
            assertTrue(loader.isFailed());
        }

        // A valid file is saved first, so opening succeeds and only the read can fail.
        new Playlist.PlaylistLoader(new Playlist("x", "X")).save(app, "unreadable.json");
        loader = new Playlist.PlaylistLoader();
        try {
            loader.load(new ContextWrapper(app) {
                @Override
                public FileInputStream openFileInput(String name) throws FileNotFoundException {
                    return new FileInputStream(getFileStreamPath(name)) {
                        @Override
                        public int read(byte[] b, int off, int len) throws IOException {
                            throw new IOException("read failed");
                        }
                    };
                }
            }, "unreadable.json");
            fail();
        } catch (FileNotFoundException e) {
            fail("a failed read is no missing file");
        } catch (IOException e) {
            assertTrue(loader.isFailed());
        }
    }

    @Test
    public void loadCancelledBeforeOrWhileReadingReadsNothing() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("c", "C")).save(app, "c.json");
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A new loader starts out pending.
        assertTrue(loader.isPending());
        // The main thread's cancel lands while the file is being read.
        loader.load(new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                return new FileInputStream(getFileStreamPath(name)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Setting CANCELLED on the first read, before any bytes are returned,
                        // stands in for the cancel; the loader must end cancelled with no
                        // playlist.
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                        return super.read(b, off, len);
                    }
                };
            }
        }, "c.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.createPlaylist(app));

        Playlist.PlaylistLoader early = new Playlist.PlaylistLoader();
        // Cancelled before load starts: load must keep that state and createPlaylist must still
        // return null.
        early.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        early.load(app, "c.json");
        assertTrue(early.isCancelled());
        assertNull(early.createPlaylist(app));
    }

    @Test
    public void expanderMakesOneTrackPerFileAndKeepsIdAndName() throws Exception {
        Resources res = app.getResources();
        // The four arrays run in parallel, so index i of each describes track i.
        String[] files = res.getStringArray(R.array.playlist_files);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        Playlist playlist = expander.addTracks(files, res.getStringArray(R.array.playlist_titles),
                res.getStringArray(R.array.playlist_descriptions), res.getStringArray(R.array.playlist_track_types)).build();

        assertEquals("id", playlist.id);
        assertEquals("name", playlist.name);
        assertEquals(files.length, playlist.tracks.size());
        // Index 1 is checked against the values in the resource arrays; path stays null because
        // expanding only builds entries and fetches nothing.
        AudioItem second = playlist.tracks.get(1);
        assertEquals(files[1], second.url);
        assertEquals("Evening", second.title);
        assertEquals("A song for the evening", second.description);
        assertEquals("audio/ogg", second.type);
        assertNull(second.path);
    }

    @Test
    public void expanderCancelledWhileRunningBuildsNothing() {
        // The same one-element array serves as files, titles, descriptions and types, which gives
        // a one-track playlist.
        String[] one = {"x"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        assertTrue(expander.isPending());
        // addTracks moves the expander from pending to running; building is a separate step.
        expander.addTracks(one, one, one, one);
        assertTrue(expander.isRunning());
        expander.cancel();
        assertTrue(expander.isCancelled());
        assertFalse(expander.isRunning() || expander.isPending());
        // Once cancelled, build returns null instead of a playlist.
        assertNull(expander.build());
    }

    /** Sets every public String field to its own name. */
    private static <T> T fill(T object) throws Exception {
        // getFields covers public fields only, inherited ones included; fields of other types keep
        // their values, and the object is returned so calls can be chained as in new
        // AudioItem(...).
        for (Field field : object.getClass().getFields()) {
            if (field.getType() == String.class) {
                field.set(object, field.getName());
            }
        }
        return object;
    }

    private static void assertSameFields(Object expected, Object actual) throws Exception {
        // Fields come from expected's class and are read from actual by the same Field; the field
        // name is the assertion message.
        for (Field field : expected.getClass().getFields()) {
            if (field.getType() == String.class) {
                assertEquals(field.getName(), field.get(expected), field.get(actual));
            }
        }
    }
}
