/*
 * Sets up each service test. Before each test it drops the LocalBroadcastManager instance, starts
 * an HTTP server on a free local port and registers a receiver that collects every AudioCache
 * broadcast. It then builds AudioCacheService and sends it START. The tests drive the service with
 * start, and run each service it launches with runNext. Because work finishes on the main looper
 * and on the server's threads, tests poll with waitFor, then read the results through received and
 * last.
 */
package com.melbetro.loveringtones;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the service tests share: AudioCacheService started with START, a local HTTP server as the
 * download source, the host's part of running each service the code starts, and the AudioCache
 * broadcasts in the order they came.
 */
abstract class ServiceTestSupport {

    /**
     * 3000 bytes, all 7, so a downloaded file can be compared byte for byte with what the server
     * sent.
     */
    static final byte[] AUDIO = new byte[3000];
    static {
        Arrays.fill(AUDIO, (byte) 7);
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /** Opened by a test to let the second half of a /gated/ file through. */
    final CountDownLatch gate = new CountDownLatch(1);
    HttpServer server;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;

    @Before
    public void startServerAndService() throws Exception {
        // The support library's LocalBroadcastManager is a singleton that Robolectric doesn't reset.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (String name : new String[] {"a", "b", "small"}) {
            AudioCacheService.registerCache(name, null);
        }

        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The cached thread pool serves each request on its own thread. A /gated/ request blocked
        // on the latch then doesn't hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE",
                "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction("com.melbetro.loveringtones.AudioCache.broadcast." + action);
        }
        // A filter matches an intent only if it lists every one of the intent's categories. Adding
        // the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // Setup uses start id 1. Commands sent later through start use id 2.
        controller = Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void stopServer() {
        // Opens the gate so that no server thread stays blocked once the test is over.
        gate.countDown();
        server.stop(0);
    }

    /** .html is text/html, /missing/ is a 404, anything else is AUDIO as audio/mpeg. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.endsWith(".html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // The length 6 matches the six bytes of "<html>".
                exchange.sendResponseHeaders(200, 6);
                out.write("<html>".getBytes());
            } else if (path.startsWith("/missing/")) {
                // -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The header declares all 3000 bytes, but the first 1000 are flushed on their own,
                // so the client sees a partial file before the rest comes.
                exchange.sendResponseHeaders(200, AUDIO.length);
                out.write(AUDIO, 0, 1000);
                out.flush();
                if (path.startsWith("/gated/")) {
                    // Waits up to 10 seconds. If the gate is never opened, the rest is sent anyway
                    // once the wait times out.
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            }
        } catch (InterruptedException ex) {
            // An interrupted wait ends this response with an IOException.
            throw new IOException(ex);
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static Intent action(String name) {
        return new Intent("com.melbetro.loveringtones.AudioCache.action." + name);
    }

    void start(Intent intent) {
        // Calls onStartCommand on the service already built, then runs the main looper so that
        // work it posted is done before the caller's checks.
        service.onStartCommand(intent, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the code to start a service of this class, then runs it as the host would. */
    <T extends Service> ServiceController<T> runNext(Class<T> serviceClass) {
        // A one-element array lets the lambda store the match it finds.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Takes queued service starts one at a time and drops those for other classes, until
            // one for serviceClass turns up.
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (serviceClass.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        // Builds a new instance of the service from the intent it found and runs its start
        // command.
        return Robolectric.buildService(serviceClass, found[0]).create().startCommand(0, 1);
    }

    /** Runs the main looper until the condition holds, while other threads work. */
    static void waitFor(BooleanSupplier condition) {
        // There is a 10-second deadline. The looper runs once before the first check, so work that
        // is already posted counts.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
            // Between checks, the looper runs again so that callbacks posted by other threads are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The check runs once more after the loop, so a timeout fails the test with this message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The AudioCache broadcasts of that name, in the order they came. */
    List<Intent> received(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.melbetro.loveringtones.AudioCache.broadcast." + name)) {
                found.add(intent);
            }
        }
        return found;
    }

    Intent last(String name) {
        List<Intent> found = received(name);
        // If no broadcast of that name has come, get(-1) throws an IndexOutOfBoundsException.
        return found.get(found.size() - 1);
    }

    /** DOWNLOAD through the service, run the FileDownloader it starts, and wait for the result. */
    void download(String url) {
        // Results are counted before the start, so results from earlier downloads don't satisfy
        // the wait.
        int ended = received("DOWNLOADED").size() + received("ERROR").size();
        start(action("DOWNLOAD").putExtra("com.melbetro.loveringtones.extra.FROM_URI", url));
        runNext(FileDownloader.class);
        waitFor(() -> received("DOWNLOADED").size() + received("ERROR").size() > ended);
    }
}
