/*
 * Runs each AudioCacheService job the way Android would start or bind the service, checking its
 * broadcasts, its map and the files on disk. setUp records the downloader's progress and finish
 * broadcasts and seven cache broadcasts into seen, which the tests read with last. Helper services
 * the service asks for (the downloader, loader, saver and updater) run only when a test fetches
 * them with startNext and, for most, runs them with handle, so each test fixes the order of
 * events. Downloads go to a local HttpServer, and until waits for work on other threads.
 */
package com.bradador.ciumeira;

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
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
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One test per job of AudioCacheService, started and bound as Android does it; the test plays
 * the host for the helper services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Extra keys share this one prefix, and AudioCacheRulesTest imports all three constants.
     */
    static final String X = "com.bradador.ciumeira.extra.";
    static final String CACHE = "com.bradador.ciumeira.AudioCache.";
    static final String DL = "com.bradador.ciumeira.FileDownloader.broadcast.";

    /**
     * The 40000 random bytes come from seed 7 in setUp, so every run sends the same content; the
     * final PROGRESS_BYTES must equal this length.
     */
    final byte[] body = new byte[40000];
    List<Intent> seen;

    @Before
    public void setUp() {
        new Random(7).nextBytes(body);
        List<String> actions = new ArrayList<>(Arrays.asList(DL + "PROGRESS", DL + "DOWNLOADED"));
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"})
            actions.add(CACHE + "broadcast." + name);
        seen = record(actions.toArray(new String[0]));
    }

    @After
    public void tearDown() {
        ServiceHost.cleanup();
    }

    static ServiceController<AudioCacheService> start(String action, String extra, String value) {
        // The explicit intent carries the action and no data URI.
        Intent intent = new Intent(CACHE + "action." + action, null, app(), AudioCacheService.class);
        // Runs onStartCommand with flags 0 and start id 1.
        return build(AudioCacheService.class, intent.putExtra(X + extra, value)).startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    static AudioCacheController bind(ServiceController<AudioCacheService> service) {
        // onBind is called directly; the cast is unchecked because the binder's type argument is
        // erased at run time.
        return ((ServiceBinder<AudioCacheController>) service.get().onBind(new Intent(app(), AudioCacheService.class))).getService();
    }

    /**
     * selectFile with no map file: the loader answers FILE_NOT_FOUND and an empty map is current.
     */
    static AudioCacheController boundWithFile(String filename) {
        // Built with no start intent, so only selectFile gives the service a current file.
        AudioCacheController controller = bind(build(AudioCacheService.class, null));
        controller.selectFile(filename);
        handle(startNext(AudioCacheLoader.class));
        return controller;
    }

    String cachedFile(AudioCacheController controller, String key) throws IOException {
        // The key is marked downloaded first, then the body is written at its cache path, with
        // parent directories created as needed.
        controller.setDownloaded(key, true);
        File file = new File(controller.getCachePath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        return file.getPath();
    }

    @Test
    public void downloadIntentFetchesIntoCache() throws Exception {
        AtomicReference<String> accept = new AtomicReference<>();
        String key = url(serve(exchange -> {
            // The Accept header of the download request is kept for the check below.
            accept.set(exchange.getRequestHeaders().getFirst("Accept"));
            answer(200, "audio/mpeg", body).handle(exchange);
        }), "/song.mp3");

        ServiceController<AudioCacheService> service = start("DOWNLOAD", "FROM_URI", key);
        // Running the downloader the service asked for is what lets the download happen.
        startNext(FileDownloader.class);
        until(() -> last(seen, CACHE + "broadcast.DOWNLOADED") != null);

        String path = service.get().getCachePath(key);
        // Both cache broadcasts carry the final cache path, not the .part path.
        assertEquals(path, last(seen, CACHE + "broadcast.DOWNLOADING").getStringExtra(X + "TO_PATH"));
        assertEquals(path, last(seen, CACHE + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals(body.length, last(seen, DL + "PROGRESS").getLongExtra(X + "PROGRESS_BYTES", 0));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertFalse(new File(path + ".part").exists());
        assertEquals("audio/*", accept.get());
        assertEquals(CacheItem.Status.DOWNLOADED, service.get().getItem(key).status);
        assertTrue(service.get().isCached(key));
        // The foreground state started for the download ends once it is done.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void downloadOfCachedKeyAnswersAlreadyInCache() throws Exception {
        // The server must never be hit, because the key is already cached.
        String key = url(serve(answer(200, "audio/mpeg", body)), "/kept.mp3");
        ServiceController<AudioCacheService> service = build(AudioCacheService.class, null);
        String path = cachedFile(bind(service), key);

        service.withIntent(new Intent(CACHE + "action.DOWNLOAD").putExtra(X + "FROM_URI", key)).startCommand(0, 1);

        assertEquals(path, last(seen, CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(app()).getNextStartedService());
        // A cached key ends as READY, not DOWNLOADED.
        assertEquals(CacheItem.Status.READY, service.get().getItem(key).status);
        // no download was started, so the foreground notification is gone again
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsRunningTransfer() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        String key = url(serve(exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The response announces 1 << 20 = 1048576 bytes but writes 1000-byte chunks every 20
            // ms until release counts down, so the transfer never completes on its own.
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                while (!release.await(20, TimeUnit.MILLISECONDS)) {
                    out.write(body, 0, 1000);
                    out.flush();
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        }), "/endless.mp3");
        AudioCacheController controller = boundWithFile("job3");
        List<CacheItem.Status> heard = new ArrayList<>();
        controller.setListener((file, status) -> heard.add(status));

        controller.enqueueDownload(key);
        ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
        // The first PROGRESS means the .part file already exists.
        until(() -> last(seen, DL + "PROGRESS") != null);
        String temp = controller.getItem(key).tempPath;
        assertTrue(new File(temp).exists());

        controller.cancelDownload(key);
        // cancelDownload reaches the downloader through a service start, which the test delivers
        // as start id 2.
        Intent cancel = shadowOf(app()).getNextStartedService();
        assertEquals("com.bradador.ciumeira.FileDownloader.action.CANCEL", cancel.getAction());
        downloader.withIntent(cancel).startCommand(0, 2);
        until(() -> controller.getItem(key).status == CacheItem.Status.CANCELLED);
        // The stream is ended only after the cancel has been recorded.
        release.countDown();

        // The listener hears each status exactly once and in order.
        assertEquals(Arrays.asList(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.CANCELLED), heard);
        assertFalse(new File(temp).exists());
        // The DELETED broadcast carries the temp path.
        assertEquals(temp, last(seen, CACHE + "broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(controller.getCachePath(key)).exists());
        assertNull(last(seen, DL + "DOWNLOADED"));
    }

    @Test
    public void failedTransfersEndInError() throws Exception {
        // /page.mp3 answers 200 with an HTML type; every other path answers 404 with an empty
        // body.
        HttpServer server = serve(exchange -> {
            if (exchange.getRequestURI().getPath().equals("/page.mp3"))
                answer(200, "text/html; charset=utf-8", body).handle(exchange);
            else
                answer(404, "text/plain", new byte[0]).handle(exchange);
        });
        // Each pair gives a path and the text its error message must contain.
        for (String[] failure : new String[][] {{"/gone.mp3", "404"}, {"/page.mp3", "text/html"}}) {
            String key = url(server, failure[0]);
            ServiceController<AudioCacheService> service = start("DOWNLOAD", "FROM_URI", key);
            startNext(FileDownloader.class);
            until(() -> last(seen, CACHE + "broadcast.ERROR") != null);

            Intent error = last(seen, CACHE + "broadcast.ERROR");
            // The error names the key under the FILE extra.
            assertEquals(key, error.getStringExtra(X + "FILE"));
            assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains(failure[1]));
            assertEquals(CacheItem.Status.ERROR, service.get().getItem(key).status);
            assertFalse(new File(service.get().getCachePath(key)).exists());
            assertFalse(new File(service.get().getCachePath(key) + ".part").exists());
            // Clearing seen keeps the next round's last() from finding this round's ERROR.
            seen.clear();
        }
    }

    @Test
    public void deleteIntentDeletesCachedFile() throws Exception {
        String key = url(serve(answer(200, "audio/mpeg", body)), "/old.mp3");
        ServiceController<AudioCacheService> service = build(AudioCacheService.class, null);
        String path = cachedFile(bind(service), key);

        service.withIntent(new Intent(CACHE + "action.DELETE").putExtra(X + "FROM_URI", key)).startCommand(0, 1);
        until(() -> last(seen, CACHE + "broadcast.DELETED") != null);

        assertEquals(path, last(seen, CACHE + "broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.get().isCached(key));
    }

    @Test
    public void selectFileLoadsMapAndSaveCacheWritesIt() throws Exception {
        File file = app().getFileStreamPath("job6");
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setDownloaded("http://127.0.0.1/a.mp3", true);
        saved.writeTo(file);
        ServiceController<AudioCacheService> service = build(AudioCacheService.class, null);
        AudioCacheController controller = bind(service);
        // This entry exists only in memory, before any file is selected.
        controller.setDownloaded("http://127.0.0.1/z.mp3", true);

        // the first selection merges the map in memory into the loaded one
        controller.selectFile("job6");
        handle(startNext(AudioCacheLoader.class));
        assertEquals("job6", last(seen, CACHE + "broadcast.LOADED").getStringExtra(X + "FILENAME"));
        // Selecting a file merges the in-memory map with the loaded one, so both a and z are
        // cached.
        assertTrue(controller.isCached("http://127.0.0.1/a.mp3") && controller.isCached("http://127.0.0.1/z.mp3"));

        saved.setDownloaded("http://127.0.0.1/b.mp3", true);
        saved.writeTo(file);
        // LOAD_CACHE rereads the file after it changed on disk, bringing in b.
        service.withIntent(new Intent(CACHE + "action.LOAD_CACHE").putExtra(X + "FILENAME", "job6")).startCommand(0, 2);
        handle(startNext(AudioCacheLoader.class));
        assertTrue(controller.isCached("http://127.0.0.1/b.mp3"));

        controller.setStatus("http://127.0.0.1/c.mp3", CacheItem.Status.ERROR);
        service.withIntent(new Intent(CACHE + "action.SAVE_CACHE")).startCommand(0, 3);
        ServiceController<AudioCacheSaver> saver = startNext(AudioCacheSaver.class);
        // The saver runs in the foreground on the "audio_cache" notification channel.
        assertEquals("audio_cache", shadowOf(saver.get()).getLastForegroundNotification().getChannelId());
        handle(saver);

        assertEquals("job6", last(seen, CACHE + "broadcast.SAVED").getStringExtra(X + "FILENAME"));
        AudioCacheMap reloaded = AudioCacheMap.readFrom(file);
        assertTrue(reloaded.isCached("http://127.0.0.1/a.mp3") && reloaded.isCached("http://127.0.0.1/b.mp3"));
        // The saved file keeps the loaded entries and the in-memory ERROR status.
        assertEquals(CacheItem.Status.ERROR, reloaded.getStatus("http://127.0.0.1/c.mp3"));
    }

    @Test
    public void loadAndMergeFoldsOtherFileIntoCurrentMap() throws Exception {
        AudioCacheController controller = boundWithFile("job7");
        controller.setDownloaded("http://127.0.0.1/mine.mp3", true);
        File other = app().getFileStreamPath("job7other");
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded("http://127.0.0.1/theirs.mp3", true);
        map.writeTo(other);

        controller.loadAndMerge("job7other");
        handle(startNext(AudioCacheLoader.class));
        // The merged source file is deleted off the main thread, hence the wait.
        until(() -> !other.exists());

        assertEquals("job7other", last(seen, CACHE + "broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(controller.isCached("http://127.0.0.1/mine.mp3") && controller.isCached("http://127.0.0.1/theirs.mp3"));
        assertTrue(AudioCacheService.getCache("job7").isCached("http://127.0.0.1/theirs.mp3"));
        // No map is kept for the merged source under its own name.
        assertNull(AudioCacheService.getCache("job7other"));
        controller.loadAndMerge("job7other");
        // Once the source is gone, a second merge request starts nothing.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void downloadFinishingAfterSwitchIsRecordedInItsOwnFile() throws Exception {
        String key = url(serve(answer(200, "audio/mpeg", body)), "/late.mp3");
        AudioCacheController controller = boundWithFile("job8a");

        controller.enqueueDownload(key);
        startNext(FileDownloader.class);
        // Switching files asks for a save of job8a first, then a load of job8b, and the two
        // startNext calls must follow that order.
        controller.selectFile("job8b");
        handle(startNext(AudioCacheSaver.class));
        handle(startNext(AudioCacheLoader.class));
        until(() -> last(seen, DL + "DOWNLOADED") != null);
        // The download finished after the switch, so the cache DOWNLOADED waits for the updater.
        assertNull(last(seen, CACHE + "broadcast.DOWNLOADED"));

        ServiceController<AudioCacheUpdater> updater = startNext(AudioCacheUpdater.class);
        assertEquals("audio_cache", shadowOf(updater.get()).getLastForegroundNotification().getChannelId());
        // Running the updater records the key in job8a's file and then broadcasts DOWNLOADED.
        handle(updater);

        assertEquals(key, last(seen, CACHE + "broadcast.DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertTrue(AudioCacheMap.readFrom(app().getFileStreamPath("job8a")).isCached(key));
        // The download is recorded only in job8a, so the current map does not track the key.
        assertFalse(controller.isTracked(key));
        assertArrayEquals(body, Files.readAllBytes(new File(controller.getCachePath(key)).toPath()));
    }

    @Test
    public void binderHandsOutServiceAsController() throws Exception {
        String key = url(serve(answer(200, "audio/mpeg", body)), "/bound.mp3");
        ServiceController<AudioCacheService> service = build(AudioCacheService.class, null);
        AudioCacheController controller = bind(service);
        List<String> heard = new ArrayList<>();
        controller.setListener((file, status) -> heard.add(file + " " + status));

        // enqueueDownload returns true and requests a FileDownloader start at once.
        assertTrue(controller.enqueueDownload(key));
        Intent request = shadowOf(app()).getNextStartedService();

        assertEquals(Arrays.asList(key + " QUEUED"), heard);
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        assertEquals(service.get().getCachePath(key), request.getStringExtra(X + "TO_PATH"));
        // The temp path is the cache path plus ".part".
        assertEquals(controller.getCachePath(key) + ".part", controller.getItem(key).tempPath);
        controller.setListener(null);
        controller.setStatus(key, CacheItem.Status.READY);
        // Once the listener is null, status changes are no longer heard, so the count stays at
        // one.
        assertEquals(1, heard.size());
        // The download request always carries a list of MIME types to refuse.
        assertNotNull(request.getStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES"));
    }
}
