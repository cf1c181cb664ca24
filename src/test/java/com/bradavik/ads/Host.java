package com.bradavik.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays Android's part under Robolectric, and nothing else: one live instance per service, bound
 * clients get that instance's real binder, recorded startService intents are handed to it, and
 * MediaPlayer knows every data source (as a device that can decode the media would).
 */
final class Host {
    private static Application owner;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private Host() {}

    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != owner) {
            owner = app;
            services.clear();
            // A new app is a new process: the receivers of the previous one's local broadcasts
            // (its services' and screens') went with it.
            try {
                Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
                localBroadcasts.setAccessible(true);
                localBroadcasts.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
            // Robolectric routes a bind by its intent, with one fallback: the cache service's
            // intent names only the class, and every other bind is for the audio service.
            Intent cache = new Intent(app, AudioCacheService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                    service(AudioCacheService.class).onBind(cache));
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                    service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        }
        return app;
    }

    /**
     * The live instance of a service, created on first use.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        app();
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Hands each recorded startService intent to its service's onStartCommand.
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Robolectric records binds with the started services; the screens bind the cache
            // service with an intent that only names it, which Android never starts.
            if (intent.filterEquals(new Intent(app(), AudioCacheService.class))) {
                continue;
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs started services and the main looper until the condition holds (or fails after ten
     * seconds): background threads finish meanwhile.
     */
    static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs started services and the main looper for a while, for work that has no sign of its end.
     */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        runUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Starts a web server on this machine that answers every path with the handler; returns its
     * address, "http://127.0.0.1:port".
     */
    static String serve(HttpHandler handler) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", handler);
            server.start();
            return "http://127.0.0.1:" + server.getAddress().getPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A server that answers every path with the same status, type and body.
     */
    static String serve(int status, String contentType, byte[] body) {
        return serve(exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
