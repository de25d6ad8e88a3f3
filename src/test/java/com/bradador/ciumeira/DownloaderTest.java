/*
 * Runs Downloader.download once for each of three outcomes. Each pass checks the service start it
 * requests, then replays FileDownloader-style local broadcasts synchronously, recording every
 * callback in one list. Comparing that list with the expected lines checks what arrives, in what
 * order and how often, so an ignored, repeated or reordered broadcast fails the case.
 */
package com.bradador.ciumeira;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloader turns FileDownloader's broadcasts for its uri into progress, one failure code and one result. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    @Test
    public void mapsEachOutcomeToItsCodeAndOneResult() {
        Application app = ServiceHost.app();
        String uri = "http://127.0.0.1/a.mp3";
        // Each case holds the broadcast event suffix, the expected onStatus line (code, then
        // message) and the expected onResult line (success, then path). ERROR's message is the
        // ERROR_MESSAGE extra that send sets, and both failures report a null path.
        String[][] cases = {
            {"DOWNLOADED", "100 " + uri, "true /files/a.mp3"},
            {"ERROR", "-1 HTTP 500", "false null"},
            {"CANCELLED", "-3 " + app.getString(R.string.download_cancelled, uri), "false null"},
        };
        for (String[] outcome : cases) {
            // The list is fresh for each case, and both callbacks append to it as they arrive, so
            // the final assertion checks order as well as content.
            List<String> calls = new ArrayList<>();
            Downloader.download(app, uri, "/files/a.mp3", new Downloader.DownloadCallback() {
                @Override
                public void onResult(DownloadResult result) {
                    calls.add(result.success + " " + result.path);
                }

                @Override
                public void onStatus(String message, int code) {
                    calls.add(code + " " + message);
                }
            });
            // getNextStartedService also removes this start from Robolectric's queue, so the next
            // case reads its own request.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
            assertEquals(uri, started.getStringExtra("com.bradador.ciumeira.extra.FROM_URI"));
            assertEquals("/files/a.mp3", started.getStringExtra("com.bradador.ciumeira.extra.TO_PATH"));

            // This broadcast names another uri and must add nothing, or the list would hold an
            // extra progress line.
            send(app, "PROGRESS", "http://127.0.0.1/other.mp3");
            // send reports 50 of 200 bytes, which must reach onStatus as code 25 with the uri as
            // message.
            send(app, "PROGRESS", uri);
            send(app, outcome[0], uri);
            // The repeated outcome must add nothing: the expected list holds exactly one status
            // and one result after the progress line.
            send(app, outcome[0], uri);
            // outcome[0] names the failing case in the assertion message.
            assertEquals(outcome[0], Arrays.asList("25 " + uri, outcome[1], outcome[2]), calls);
        }
    }

    /** A broadcast as FileDownloader sends it: the request's extras, category DEFAULT. */
    private static void send(Application app, String event, String uri) {
        // Every extra is set for every event, so whichever one the branch reads is present.
        Intent intent = new Intent("com.bradador.ciumeira.FileDownloader.broadcast." + event).addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradador.ciumeira.extra.FROM_URI", uri);
        intent.putExtra("com.bradador.ciumeira.extra.TO_PATH", "/files/a.mp3");
        intent.putExtra("com.bradador.ciumeira.extra.PROGRESS_BYTES", 50L);
        intent.putExtra("com.bradador.ciumeira.extra.TOTAL_BYTES", 200L);
        intent.putExtra("com.bradador.ciumeira.extra.ERROR_MESSAGE", "HTTP 500");
        // sendBroadcastSync delivers before returning, so calls is complete when the test asserts.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(intent);
    }
}
