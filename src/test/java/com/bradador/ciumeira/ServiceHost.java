package com.bradador.ciumeira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part in tests: serves HTTP on 127.0.0.1, starts the services the app asked for,
 * runs an IntentService's work and records local broadcasts. cleanup() belongs in @After: the
 * LocalBroadcastManager outlives a test, so its services and receivers must go with it.
 */
final class ServiceHost {
    private static final List<HttpServer> servers = new ArrayList<>();
    private static final List<String> files = new ArrayList<>();
    private static final List<ServiceController<?>> services = new ArrayList<>();
    private static final List<BroadcastReceiver> receivers = new ArrayList<>();

    private ServiceHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        servers.add(server);
        return server;
    }

    static HttpHandler answer(int status, String type, byte[] body) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    /**
     * The URL of path on server. The audio cache's files for it are deleted by cleanup().
     */
    static String url(HttpServer server, String path) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        String file = new AudioCacheMap(null).getPath(url);
        files.add(file);
        files.add(file + ".part");
        return url;
    }

    static void cleanup() {
        for (ServiceController<?> service : services)
            service.destroy();
        services.clear();
        for (BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
        receivers.clear();
        for (HttpServer server : servers)
            server.stop(0);
        servers.clear();
        for (String file : files)
            new File(file).delete();
        files.clear();
    }

    /**
     * Idles the main looper, so that broadcasts sent from other threads arrive, until done holds.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                fail("timed out");
            Thread.sleep(10);
        }
    }

    /**
     * Takes the next service the app started, checks that it is a type, and starts it.
     */
    static <T extends Service> ServiceController<T> startNext(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return build(type, intent).startCommand(0, 1);
    }

    static <T extends Service> ServiceController<T> build(Class<T> type, Intent intent) {
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        services.add(service);
        return service;
    }

    /**
     * Runs the intents an IntentService holds on its own thread, then delivers its broadcasts.
     */
    static <T extends IntentService> T handle(ServiceController<T> service) {
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return service.get();
    }

    static List<Intent> record(String... actions) {
        List<Intent> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
            filter.addAction(action);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return seen;
    }

    /**
     * The latest of the recorded intents with that action, or null.
     */
    static Intent last(List<Intent> seen, String action) {
        for (int i = seen.size() - 1; i >= 0; i--)
            if (action.equals(seen.get(i).getAction()))
                return seen.get(i);
        return null;
    }
}
