/*
 * A JUnit rule that stands in for Android in Robolectric tests, so that services, looper tasks,
 * local broadcasts and an HTTP server can be driven from one test thread. The constructor clears
 * static state left by earlier tests. start() and await() then turn the intents that the app
 * starts into onCreate and onStartCommand calls on one controller per service class. await() also
 * idles the main looper until a condition holds, while record() collects broadcasts in a live
 * list. serve() lazily starts a loopback server that counts requests per path, and after() stops
 * it.
 */
package com.nornevo.seasound;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part in the tests: the services that the app starts run, one instance a class,
 * as Android runs them, and the main looper delivers what is posted to it. Also a sound server on
 * 127.0.0.1 and a recorder of local broadcasts.
 */
final class Host extends ExternalResource {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name so that service() and start() reach the same controller; keeping one per
     * class means onCreate runs once, as Android keeps at most one running instance of a service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Pre-incremented before each startCommand, so the first start gets id 1 and every later start
     * gets a new id.
     */
    private int startId;
    private HttpServer server;
    /**
     * The intent of the last bindCache call, which await skips. While it is null, filterEquals
     * returns false and every queued intent is started.
     */
    private Intent bound;
    /**
     * Concurrent because server handlers update it on pool threads while the test thread reads it.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();

    /** Each test is a new process: what the last one left in static fields is gone. */
    Host() {
        // Clearing the instance makes getInstance build a new manager, so receivers registered in
        // an earlier test never see this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
        AudioService.player = null;
        PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1601900664_7e0758dbc3_PlaylistManager.setCurrentPlaylist(null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // Builds and creates the controller only on the first request for a class; later calls
        // return that same instance.
        return (T) services.computeIfAbsent(serviceClass.getName(),
                name -> Robolectric.buildService(serviceClass).create()).get();
    }

    /** The AudioCacheService that the app binds, as a bound client gets it. */
    @SuppressWarnings("unchecked")
    AudioCacheService bindCache() {
        bound = new Intent(app, AudioCacheService.class);
        IBinder binder = service(AudioCacheService.class).onBind(bound);
        // Later bindService calls for this component receive this binder, so the app and the test
        // share one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), binder);
        return ((ServiceBinder<AudioCacheService>) binder).getService();
    }

    @SuppressWarnings("unchecked")
    void start(Intent intent) {
        try {
            // Makes sure the controller exists, and is created, before the start is delivered; the
            // class comes from the intent's explicit component.
            service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the started services and the main looper until done holds; fails after ten seconds. */
    void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            // Starting a service may queue further starts, so the queue is drained until empty
            // before the looper runs.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists a bind among the started services; Android starts nothing for it.
                if (!intent.filterEquals(bound)) {
                    start(intent);
                }
            }
            // The condition is checked only after both the started services and the posted tasks
            // have run, so it sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds at the
            // deadline still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short pause lets background threads, such as server handlers and service
                // workers, make progress.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the started services and the main looper for half a second. */
    void settle() {
        long end = System.currentTimeMillis() + 500;
        // The condition depends on time alone, so this always returns after about 500 ms and
        // cannot hit the ten-second timeout.
        await(() -> System.currentTimeMillis() > end);
    }

    /** Records the local broadcasts of the given actions. */
    List<Intent> record(String... actions) {
        // Returned before anything arrives; the receiver appends to it as broadcasts are
        // delivered.
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter must list every category an intent carries, so this lets broadcasts tagged
        // CATEGORY_DEFAULT match as well as ones with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Serves body with the given status and type at path; returns its URL. */
    String serve(String path, int status, String type, byte[] body) throws IOException {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The body length is sent as the content length.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    String serve(String path, HttpHandler handler) throws IOException {
        if (server == null) {
            // Port 0 lets the system choose a free port; the server is created on the first call
            // and shared by every later path.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        server.createContext(path, exchange -> {
            // Counted before the handler runs, so a request whose handler throws is still counted.
            hits.merge(path, 1, Integer::sum);
            handler.handle(exchange);
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int hits(String path) {
        // A path that was never requested counts 0.
        return hits.getOrDefault(path, 0);
    }

    @Override
    protected void after() {
        if (server != null) {
            server.stop(0);
        }
    }
}
