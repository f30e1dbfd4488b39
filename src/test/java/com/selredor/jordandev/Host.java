/*
 * Drives services for Robolectric tests. service and run keep one ServiceController per service
 * class in running. run drains the intents recorded by startService and delivers each with a
 * rising start id. A service is rebuilt in a later run once it has called stopSelf with the last
 * start id it was given, which lastStartIds tracks. await repeats run until a condition holds, and
 * listen collects local broadcasts. service, run and listen call reset first, so controllers from
 * an earlier test's application are discarded.
 */
package com.selredor.jordandev;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Test helper that does the host's part which Robolectric leaves to the caller: Robolectric only
 * records startService, so this creates each service the app starts, hands it its intents and
 * stops it once it has stopped itself after its last intent, as Android would. It also serves
 * audio files on loopback, where the bundled playlist's directory points.
 */
final class Host {
    /**
     * Tests build their URLs with this same port.
     */
    static final int PORT = 8765;
    /**
     * Keyed by class name. When a name is absent, the next intent for that class builds a fresh
     * service.
     */
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The start id last delivered to each service, compared with the service's stopSelf id to tell
     * whether it stopped after its final intent.
     */
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    private static Application application;
    /**
     * Shared by all services and never reset, so start ids keep rising across tests.
     */
    private static int startId;

    private Host() {
    }

    /** The running instance of a service, created when none runs. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        reset();
        // computeIfAbsent builds the service and runs onCreate only when nothing is stored under
        // the name. The cast holds because the stored controller was built from the class of that
        // name.
        return (T) running.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create()).get();
    }

    /** Delivers every intent started so far, each batch to one instance of its service. */
    @SuppressWarnings("unchecked")
    static void run() {
        reset();
        // Idles first, so work posted to the main looper runs and any services it starts are
        // recorded before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        // Drains the whole queue before delivering anything. Services started during delivery wait
        // for the next run.
        for (Intent next; (next = shadowOf(application).getNextStartedService()) != null; ) {
            started.add(next);
        }
        // Names already checked or created in this run, so the stop check applies only to the
        // first intent of each service per run. Later intents in the same run go to the same
        // instance.
        Set<String> batch = new HashSet<>();
        for (Intent intent : started) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            // Example: a service given start id 5 calls stopSelf(5), so getStopSelfId is 5 and
            // matches lastStartIds, and it is destroyed and rebuilt. Had it stopped with 4, it
            // would be kept. The default of -1 covers a service built by service() that has had no
            // intent yet.
            if (controller != null && batch.add(name)
                    && shadowOf(controller.get()).getStopSelfId() == lastStartIds.getOrDefault(name, -1)) {
                controller.destroy();
                controller = null;
            }
            if (controller == null) {
                try {
                    // Builds the class named in the intent's component, so every started intent
                    // must name a component.
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(name, controller);
                batch.add(name);
            }
            // Pre-increment makes the first start id 1, and each delivery gets a new one.
            controller.withIntent(intent).startCommand(0, ++startId);
            lastStartIds.put(name, startId);
        }
        // Idles again, so broadcasts and callbacks posted during onStartCommand are dispatched
        // before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the host until the condition holds, ten seconds at most. */
    static void await(BooleanSupplier condition) {
        // The deadline is checked only after a failed check, so a condition that holds after the
        // first run returns at once.
        long end = System.currentTimeMillis() + 10000;
        // Runs the host before every check, so newly started services get their intents while work
        // on other threads is polled every 10 ms.
        for (run(); !condition.getAsBoolean(); run()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Stops a running service, as the system does when it destroys one. */
    static void destroy(Class<? extends Service> type) {
        // Removing the entry means the next intent for this class builds a new instance in run.
        ServiceController<? extends Service> controller = running.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Records the local broadcasts of these actions. */
    static List<Intent> listen(String... actions) {
        reset();
        // A synchronized list, so the caller can read it while the receiver adds to it.
        List<Intent> received = Collections.synchronizedList(new ArrayList<>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // CATEGORY_DEFAULT is added so intents that carry it still match, since an intent's
        // categories must all be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The bytes served for a path. */
    static byte[] audio(String path) {
        // The body is the text "audio at " plus the path. Tests compare downloaded bytes with
        // audio(path) with no file on disk.
        return ("audio at " + path).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Serves audio files on loopback; a path with "missing" in it is not found, and one ending in
     * .html is a web page.
     */
    static HttpServer serve() throws IOException {
        // Binds to loopback only. A backlog of 0 lets the system use its default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = audio(path);
            // .html paths are served as text/html, and every other path as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A missing path still sends the body, with status 404 and the body's length.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Stops the services of an earlier test, whose receivers the shared LocalBroadcastManager holds. */
    private static void reset() {
        // Robolectric gives each test a new Application, so a changed instance marks a new test.
        // The old services are destroyed and both maps cleared.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            running.values().forEach(ServiceController::destroy);
            running.clear();
            lastStartIds.clear();
        }
    }
}
