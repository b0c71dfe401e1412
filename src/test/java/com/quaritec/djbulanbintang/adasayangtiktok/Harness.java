/*
 * Helpers that stand in for Android's service and broadcast delivery in Robolectric tests. A test
 * calls reset first, record to collect local broadcasts, and await to block until a condition
 * holds. Each pass of await hands queued start intents to services kept in held, then idles the
 * main looper, so posted work and broadcasts run. serve starts a local HTTP server whose path
 * decides the reply.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's services as Android would: each started service gets its intent, background
 * work runs on its own threads, and local broadcasts are delivered on the main looper.
 */
final class Harness {

    /** The running services, by class name. */
    static final Map<String, Service> held = new HashMap<>();

    private Harness() {
    }

    /** A new test starts with a fresh LocalBroadcastManager, free of earlier tests' receivers. */
    static void reset() {
        // LocalBroadcastManager keeps its singleton in this static field; clearing it makes
        // getInstance build a fresh manager with no receivers, which also drops receivers added by
        // record.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        held.clear();
    }

    static List<Intent> record(String... actions) {
        // A copy-on-write list lets a test loop over or clear it while a delivery adds to it,
        // without a ConcurrentModificationException.
        List<Intent> got = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        // A filter must list every category an intent carries, so adding the default category lets
        // intents that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    /**
     * Returns the first match in arrival order, or null.
     */
    static Intent find(List<Intent> got, String action) {
        for (Intent intent : got) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    static Intent await(List<Intent> got, String action) {
        // The supplier only reports whether a match exists, so the match is looked up once more to
        // return it.
        await(() -> find(got, action) != null);
        return find(got, action);
    }

    @SuppressWarnings("unchecked")
    static void runStartedServices() {
        Intent intent;
        // Drains the queue, so a start made while handling one intent is delivered in the same
        // call; every intent gets flags 0 and start id 1.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Like Android, a service that is running gets the intent; else it is created first.
            held.computeIfAbsent(intent.getComponent().getClassName(), name -> {
                try {
                    return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
                } catch (ClassNotFoundException e) {
                    // A component name with no class here fails the test.
                    throw new AssertionError(e);
                }
            }).onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Serves on 127.0.0.1: "/missing..." 404, "...html" a page, "/slow..." an endless trickle,
     * anything else the given audio bytes. Counts the requests.
     */
    static String serve(byte[] audio, AtomicInteger requests) throws IOException {
        // Port 0 lets the system choose a free port, which is read back for the returned base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads keeps one endless /slow reply from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Only the html suffix picks the page; every other path, /missing and /slow included,
            // takes the audio bytes.
            byte[] body = path.endsWith("html") ? "<html></html>".getBytes() : audio;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("html") ? "text/html; charset=utf-8" : "audio/mpeg");
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/missing")) {
                    // Length -1 tells HttpServer no body follows; closing the stream ends the
                    // exchange.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.startsWith("/slow")) {
                    // Declares 1 << 30 bytes, so the client keeps reading; the loop ends only when
                    // a write fails or the sleep is interrupted, caught below.
                    exchange.sendResponseHeaders(200, 1 << 30);
                    while (true) {
                        out.write(audio);
                        out.flush();
                        Thread.sleep(20);
                    }
                } else {
                    // With empty audio the length is 0, which HttpServer sends as a chunked reply
                    // with no data.
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void await(BooleanSupplier done) {
        // Ten-second deadline for the whole wait.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Services run first, so the work they post is carried out by the idle that follows.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a pass that finishes at the deadline still counts.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
