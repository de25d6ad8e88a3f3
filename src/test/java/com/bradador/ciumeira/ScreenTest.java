/*
 * Drives the playlist screens under Robolectric against a local HTTP server that answers 200 with
 * the request path as body under /audio/ and 404 elsewhere. A long click on a list entry downloads
 * that track, and the file's content proves which URL was fetched. A plain click must show
 * ProgressDialog 3 until the info lookup ends, then either AlertDialog 2 with the title and tags
 * or a toast when the lookup throws. Tags come from ShadowMediaMetadataRetriever, keyed by the
 * track's file path. Each test's server, services and files are released in cleanup.
 */
package com.bradador.ciumeira;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screens' jobs past listing (AppStart): downloading a track, and the info lookup behind dialogs 3 and 2. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Started before each test by serveAudio; ServiceHost.cleanup stops every server that
     * ServiceHost.serve created.
     */
    private HttpServer server;

    @Before
    public void serveAudio() throws Exception {
        // answers with the path it was asked for, but only under /audio/
        server = ServiceHost.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Echoing the path as the body lets a downloaded file show which URL it came from.
            ServiceHost.answer(path.startsWith("/audio/") ? 200 : 404, "audio/mpeg", path.getBytes(StandardCharsets.UTF_8)).handle(exchange);
        });
    }

    @After
    public void cleanup() {
        Host.close();
        ServiceHost.cleanup();
    }

    private String url(String path) {
        // ServiceHost.serve binds port 0 on loopback, so the real port is read back from the
        // running server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A long click on the track, with FileDownloader run as Android would run it. */
    private static void download(PlaylistScreen screen, int position) throws Exception {
        ListView list = screen.getListView();
        // The listener is called directly with a null view; the position is also passed as the row
        // id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        Host.serve();
    }

    /** Chooses the track: dialog 3 stands until the lookup ends; returns dialog 2 (if any). */
    private static Dialog choose(PlaylistScreen screen, int position) throws Exception {
        screen.getListView().performItemClick(null, position, position);
        // Dialog 3 must already be a ProgressDialog right after the click, before the looper is
        // idled.
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        // until idles the main looper every 10 ms and fails after 10 s if dialog 3 is still there.
        ServiceHost.until(() -> shadowOf(screen).getDialogById(3) == null);
        // Null when the lookup showed no info dialog, as in the case that toasts.
        return shadowOf(screen).getDialogById(2);
    }

    private static String text(Dialog dialog) {
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        // Title and message are joined with "|" so one string comparison checks both.
        return shadowOf((AlertDialog) dialog).getTitle() + "|" + shadowOf((AlertDialog) dialog).getMessage();
    }

    @Test
    public void eachScreenDownloadsATrackAndShowsItsTags() throws Exception {
        for (String name : Host.launchers()) {
            PlaylistScreen screen = Host.open(name);
            AudioItem track = Host.listed(screen).get(0);
            AudioItem missing = Host.listed(screen).get(1);
            // Entries 0 and 1 of each screen are pointed at this server: entry 0 at a served
            // /audio/ path, entry 1 at a /gone/ path that answers 404.
            track.url = url("/audio/" + name + ".mp3");
            missing.url = url("/gone/" + name + ".mp3");

            // The 404 for entry 1 must surface as an "HTTP 404 Not Found" toast and leave its path
            // unset.
            download(screen, 1);
            ServiceHost.until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(name, "HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
            assertNull(name, missing.path);

            download(screen, 0);
            // Waits for the download to set path, then checks that the saved bytes equal the
            // requested path.
            ServiceHost.until(() -> track.path != null);
            assertEquals(name, "/audio/" + name + ".mp3", new String(Files.readAllBytes(new File(track.path).toPath()), StandardCharsets.UTF_8));

            ShadowMediaMetadataRetriever.addMetadata(track.path, METADATA_KEY_ARTIST, name + " artist");
            ShadowMediaMetadataRetriever.addMetadata(track.path, METADATA_KEY_ALBUM, "an album");
            ShadowMediaMetadataRetriever.addMetadata(track.path, METADATA_KEY_GENRE, "a genre");
            String shown = text(choose(screen, 0));
            // Artist, album and genre appear as lines joined by "\n"; startsWith allows more text
            // to follow in the message.
            assertTrue(name + ": " + shown, shown.startsWith(track.title + "|" + name + " artist\nan album\na genre"));
            // Without this reset, the next screen's wait for a toast would see this screen's toast
            // and pass at once.
            ShadowToast.reset();
        }
    }

    @Test
    public void aTrackWithoutLocalFileShowsTitleAndDescriptionOnly() throws Exception {
        PlaylistScreen screen = Host.open("com.bradador.ciumeira.Audio496629");
        AudioItem tagged = Host.listed(screen).get(0);
        File file = new File(screen.getFilesDir(), "tagged.mp3");
        // A one-byte file gives the track a real path for the retriever shadow to answer for.
        Files.write(file.toPath(), new byte[1]);
        tagged.path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(tagged.path, METADATA_KEY_ARTIST, "an artist");
        // Only the artist is registered, so the message is the artist line followed by the
        // description, with no album or genre lines.
        assertEquals(tagged.title + "|an artist\n" + tagged.description, text(choose(screen, 0)));

        // the earlier lookup's dialog 2 is rebuilt, not shown again
        AudioItem plain = Host.listed(screen).get(1);
        assertEquals(plain.title + "|" + plain.description, text(choose(screen, 1)));
    }

    @Test
    public void aLookupThatThrowsToasts() throws Exception {
        PlaylistScreen screen = Host.open("com.bradador.ciumeira.Audio496629");
        AudioItem track = Host.listed(screen).get(0);
        File file = new File(screen.getFilesDir(), "unreadable.mp3");
        Files.write(file.toPath(), new byte[1]);
        track.path = file.getPath();
        // Registering an IllegalArgumentException for this data source makes the lookup throw, so
        // no dialog 2 appears and the unable_to_get_track_info toast is shown instead.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track.path), new IllegalArgumentException());

        assertNull(choose(screen, 0));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
