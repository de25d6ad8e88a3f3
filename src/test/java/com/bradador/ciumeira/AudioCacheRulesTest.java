/*
 * Checks the rules the audio cache's parts rely on, with each test standing alone. AudioCacheMap
 * is driven directly. The loader's answers and the service's receivers are driven through a
 * controller bound to an AudioCacheService built without a start intent. FileDownloader is driven
 * against a local HttpServer. Broadcast lists come from record. Idling the main looper delivers
 * local broadcasts, and getNextStartedService shows whether a service start was requested, while
 * helper services are started only when the test calls startNext and handle.
 */
package com.bradador.ciumeira;

import static com.bradador.ciumeira.AudioCacheServiceTest.CACHE;
import static com.bradador.ciumeira.AudioCacheServiceTest.DL;
import static com.bradador.ciumeira.AudioCacheServiceTest.X;
import static com.bradador.ciumeira.AudioCacheServiceTest.bind;
import static com.bradador.ciumeira.ServiceHost.answer;
import static com.bradador.ciumeira.ServiceHost.app;
import static com.bradador.ciumeira.ServiceHost.build;
import static com.bradador.ciumeira.ServiceHost.handle;
import static com.bradador.ciumeira.ServiceHost.last;
import static com.bradador.ciumeira.ServiceHost.record;
import static com.bradador.ciumeira.ServiceHost.serve;
import static com.bradador.ciumeira.ServiceHost.startNext;
import static com.bradador.ciumeira.ServiceHost.until;
import static com.bradador.ciumeira.ServiceHost.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The rules the audio cache's jobs rest on: the map's merge, file round trip and temp files, the
 * loader's answers, the service's receivers' guards, and the downloader's plain requests.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {
    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        ServiceHost.cleanup();
    }

    @Test
    public void mergeReplacesSameKeysKeepsOthersAndSurvivesSaveAndLoad() throws Exception {
        // The constructor argument is the deletion listener; null means deletions are reported to
        // no one.
        AudioCacheMap live = new AudioCacheMap(null);
        live.setDownloaded("k1", true);
        live.setStatus("k2", CacheItem.Status.QUEUED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("k2", CacheItem.Status.DOWNLOADED);
        other.setDownloaded("k2", true);
        other.setStatus("k3", CacheItem.Status.ERROR);
        other.setProgress("k3", 40);

        // After the merge, k1 stays as it was, k2 takes other's DOWNLOADED status and downloaded
        // flag, and k3 arrives with progress 40.
        live.mergeFrom(other);
        // A change to other after the merge must not reach live, which the isCached("k3") check
        // below shows.
        other.setDownloaded("k3", true);

        assertTrue(live.isCached("k1") && live.isCached("k2"));
        assertEquals(CacheItem.Status.DOWNLOADED, live.getStatus("k2"));
        assertEquals(40, live.getItem("k3").progress);
        assertFalse(live.isCached("k3"));

        File saved = app().getFileStreamPath("saved");
        File again = app().getFileStreamPath("again");
        live.writeTo(saved);
        AudioCacheMap.readFrom(saved).writeTo(again);
        // Rewriting a map that was read back gives identical bytes, so the file format is a
        // lossless round trip.
        assertArrayEquals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(again.toPath()));
        assertEquals(live.getPath("k3"), AudioCacheMap.readFrom(again).getItem("k3").path);
    }

    @Test
    public void failedDownloadsTempFileIsDeletedAndOnlyChangesAreHeard() throws Exception {
        List<String> heard = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap((key, path, success) -> heard.add("deleted " + path + " " + success));
        map.statusListener = (key, status) -> heard.add(key + " " + status);
        File temp = new File(app().getCacheDir(), "k.part");
        // A real 10-byte file makes its deletion visible.
        Files.write(temp.toPath(), new byte[10]);
        map.setTempPath("k", temp.getPath());

        map.setStatus("k", CacheItem.Status.QUEUED);
        // A repeated status is no change, so the status listener hears it only once.
        map.setStatus("k", CacheItem.Status.QUEUED);
        // ERROR deletes the temp file, and the listener reports the deletion (success true) before
        // the status.
        map.setStatus("k", CacheItem.Status.ERROR);
        // CANCELLED is still heard, but no second deletion is reported because the temp path is
        // already gone.
        map.setStatus("k", CacheItem.Status.CANCELLED);

        assertFalse(temp.exists());
        assertEquals(Arrays.asList("k QUEUED", "deleted " + temp.getPath() + " true", "k ERROR", "k CANCELLED"), heard);
    }

    @Test
    public void loaderAnswersMissingAndUnreadableMergeSources() throws Exception {
        List<Intent> loader = record("com.bradador.ciumeira.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "com.bradador.ciumeira.AudioCacheLoader.broadcast.ERROR");
        // Bytes that are not a map make the loader's read fail.
        Files.write(app().getFileStreamPath("broken").toPath(), "not a map".getBytes());
        AudioCacheController controller = bind(build(AudioCacheService.class, null));

        controller.loadAndMerge("absent");
        handle(startNext(AudioCacheLoader.class));
        controller.loadAndMerge("broken");
        handle(startNext(AudioCacheLoader.class));

        // The first answer is FILE_NOT_FOUND for "absent", and the second is ERROR for "broken";
        // both keep the MERGE_AND_DELETE flag.
        assertEquals("absent", loader.get(0).getStringExtra(X + "FILENAME"));
        assertTrue(loader.get(0).getBooleanExtra(X + "MERGE_AND_DELETE", false));
        assertEquals("com.bradador.ciumeira.AudioCacheLoader.broadcast.ERROR", loader.get(1).getAction());
        assertTrue(loader.get(1).getBooleanExtra(X + "MERGE_AND_DELETE", false));
        // a missing source is not asked for again; an unreadable one is
        controller.loadAndMerge("absent");
        // A missing source does not start the loader a second time.
        assertNull(shadowOf(app()).getNextStartedService());
        controller.loadAndMerge("broken");
        // The loader start requested for "broken" must be the next one, or startNext does not find
        // it.
        startNext(AudioCacheLoader.class);
    }

    @Test
    public void receiversIgnoreOtherFilesAndUnknownKeys() {
        // Every cache broadcast is recorded, and none of the events below may produce one.
        List<Intent> seen = record(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADING",
                CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ERROR", CACHE + "broadcast.LOADED", CACHE + "broadcast.SAVED");
        AudioCacheController controller = bind(build(AudioCacheService.class, null));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app());
        // The key was never queued, so the service has no item for it.
        String key = "http://127.0.0.1/unknown.mp3";

        // Each downloader event names cache file "other", which is not the service's current file.
        for (String event : new String[] {"DOWNLOADING", "PROGRESS", "CANCELLED", "ERROR"})
            broadcasts.sendBroadcast(new Intent(DL + event).addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FROM_URI", key)
                    .putExtra(X + "AUDIO_CACHE_FILENAME", "other").putExtra(X + "ERROR_MESSAGE", "failed"));
        // a plain request, as the screens' Downloader makes: no cache file at all
        broadcasts.sendBroadcast(new Intent(DL + "DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(X + "FROM_URI", key).putExtra(X + "TO_PATH", "/tmp/unknown.mp3"));
        broadcasts.sendBroadcast(new Intent("com.bradador.ciumeira.AudioCacheLoader.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FILENAME", "other"));
        broadcasts.sendBroadcast(new Intent("com.bradador.ciumeira.AudioCacheSaver.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FILENAME", "other"));
        // An updater SAVED with an empty key matches no tracked item.
        broadcasts.sendBroadcast(new Intent("com.bradador.ciumeira.AudioCacheUpdater.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "KEY", ""));
        // Local broadcasts are delivered on the main looper, so it must be idled before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, seen.size());
        assertFalse(controller.isTracked(key));
        // None of these events starts a service, not even the plain DOWNLOADED that has no cache
        // file.
        assertNull(shadowOf(app()).getNextStartedService());

        // a finished download of another cache file goes to that file through the updater
        broadcasts.sendBroadcast(new Intent(DL + "DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FROM_URI", key)
                .putExtra(X + "TO_PATH", "/tmp/unknown.mp3").putExtra(X + "AUDIO_CACHE_FILENAME", "other"));
        shadowOf(Looper.getMainLooper()).idle();

        // The finished download for "other" becomes an updater SET_DOWNLOADED start carrying that
        // file and the key, and the service's own map stays untouched.
        Intent update = shadowOf(app()).getNextStartedService();
        assertEquals("com.bradador.ciumeira.AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        assertEquals("other", update.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
        assertEquals(key, update.getStringExtra(X + "KEY"));
        assertEquals(0, seen.size());
        assertFalse(controller.isTracked(key));
    }

    @Test
    public void downloaderServesPlainRequestsAndDropsCancelledQueuedOnes() throws Exception {
        byte[] body = "plain audio bytes".getBytes();
        CountDownLatch release = new CountDownLatch(1);
        // /slow.mp3 streams the body every 20 ms until release counts down; every other path gets
        // the whole body at once.
        HttpServer server = serve(exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/slow.mp3")) {
                answer(200, "audio/mpeg", body).handle(exchange);
                return;
            }
            // A response length of 0 makes HttpServer send the body chunked, with no fixed end.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                while (!release.await(20, TimeUnit.MILLISECONDS)) {
                    out.write(body);
                    out.flush();
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        List<Intent> seen = record(DL + "DOWNLOADING", DL + "PROGRESS", DL + "DOWNLOADED", DL + "CANCELLED", DL + "ERROR");
        String slow = url(server, "/slow.mp3");
        String dropped = url(server, "/dropped.mp3");
        String plain = url(server, "/plain.mp3");
        File target = new File(app().getCacheDir(), "plain.mp3");

        // Start ids 1 to 3 queue the slow, dropped and plain requests in that order, with slow
        // running first.
        ServiceController<FileDownloader> downloader = build(FileDownloader.class, request(slow, new File(app().getCacheDir(), "slow.mp3")));
        downloader.startCommand(0, 1);
        downloader.withIntent(request(dropped, new File(app().getCacheDir(), "dropped.mp3"))).startCommand(0, 2);
        downloader.withIntent(request(plain, target)).startCommand(0, 3);
        // A PROGRESS broadcast means the slow transfer is running, so the later two are still
        // waiting.
        until(() -> last(seen, DL + "PROGRESS") != null);
        // The cancel names the dropped request by its URL and arrives as start id 4.
        downloader.withIntent(new Intent("com.bradador.ciumeira.FileDownloader.action.CANCEL").putExtra(X + "FROM_URI", dropped)).startCommand(0, 4);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(dropped, last(seen, DL + "CANCELLED").getStringExtra(X + "FROM_URI"));
        // Nothing has finished yet, because the slow transfer still holds the downloader.
        assertNull(last(seen, DL + "DOWNLOADED"));
        // Ending the slow stream lets the queue move on to the plain request.
        release.countDown();
        // Waits for the plain request's DOWNLOADED in particular; the slow request's may come
        // first.
        until(() -> last(seen, DL + "DOWNLOADED") != null && plain.equals(last(seen, DL + "DOWNLOADED").getStringExtra(X + "FROM_URI")));

        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        // The finished file sits at the target path, and the .part beside it is gone.
        assertFalse(new File(target.getPath() + ".part").exists());
        for (Intent intent : seen) {
            if (plain.equals(intent.getStringExtra(X + "FROM_URI")))
                assertEquals(target.getPath(), intent.getStringExtra(X + "TO_PATH"));
            // A plain request carries no cache file name, so no broadcast may carry one.
            assertFalse(intent.hasExtra(X + "AUDIO_CACHE_FILENAME"));
        }
        // The dropped request's only broadcast is its CANCELLED; it never started.
        assertEquals(1, seen.stream().filter(intent -> dropped.equals(intent.getStringExtra(X + "FROM_URI"))).count());
        // The downloader stops itself once its queue is empty.
        until(() -> shadowOf(downloader.get()).isStoppedBySelf());
    }

    /**
     * Builds an explicit FileDownloader intent with no action and no cache file, like the plain
     * requests the screens make.
     */
    static Intent request(String from, File to) {
        return new Intent(app(), FileDownloader.class).putExtra(X + "FROM_URI", from).putExtra(X + "TO_PATH", to.getPath());
    }
}
