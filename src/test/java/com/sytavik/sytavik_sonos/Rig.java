package com.sytavik.sytavik_sonos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sytavik.sytavik.Service_externe_Apps;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts and ends the plug-in's service as MainActivity and the system do, and lets its clock run. */
final class Rig {
    /** Kitchen: relative step 5, ramp 1 x 50 ms, status every 2 s, scroll every 1 s, clip volume 30. */
    static final String[] KITCHEN = {"Kitchen", "5", "1", "2", "1", "30",
            "http://127.0.0.1/door.mp3,1,25", "http://127.0.0.1/bell.mp3,0", "", "", "", "AlbumArt"};

    /**
     * Only static helpers; no instances.
     */
    private Rig() {
    }

    static Intent startIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), ServiceFramework.class)
                .setAction("com.sytavik.sytavik_framework.action.startforeground").putExtra("VERSION", "1.0");
    }

    /**
     * Start id 1 is the first start. The 200 ms of looper time lets work posted at start run
     * before the test looks at anything.
     */
    static ServiceController<ServiceFramework> start() {
        ServiceController<ServiceFramework> service =
                Robolectric.buildService(ServiceFramework.class, startIntent()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return service;
    }

    /** Ends the service unless it has ended; a test calls it @After, as statics outlive a test. */
    static void stop(ServiceController<ServiceFramework> service) {
        // isRunning is static and survives between tests. Checking it keeps an already ended
        // service from being finished a second time.
        if (service != null && ServiceFramework.isRunning) {
            try {
                service.get().finishService();
                // The 400 ms lets the delayed stop steps posted by finishService run before
                // destroy.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            } catch (RuntimeException finishedBefore) {
                // its handler is gone after an earlier finish
            }
            service.destroy();
        }
    }

    /** Starts the service with the web server and signs in as the browser does, until the device is OK. */
    static ServiceController<ServiceFramework> startSignedIn(Service_externe_Apps host, int elementId) throws IOException {
        ServiceController<ServiceFramework> service = start();
        // Two seconds of looper time before the first request give the web server on port 9000
        // time to come up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        get("http://localhost:9000", true);
        // Sign-in counts as done only once the host's info for the element ends in ":OK".
        await(() -> host.infos.getOrDefault(elementId, "").endsWith(":OK"));
        return service;
    }

    /** The access token that the web server stored, as JSON, or null. */
    static String storedToken() {
        Application app = RuntimeEnvironment.getApplication();
        // This is the default shared preferences file, named after the package plus
        // "_preferences".
        return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString(app.getString(R.string.key_AccessToken), null);
    }

    /** GET: status, body and Location. */
    static String[] get(String url, boolean followRedirects) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(followRedirects);
        c.setReadTimeout(10_000);
        // For status 400 and above the body is read from the error stream. That stream may be
        // null, which gives an empty body.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new String[]{String.valueOf(c.getResponseCode()), body, c.getHeaderField("Location")};
        }
    }

    /** Runs the main looper (and with its clock the devices' threads) until the condition holds. */
    static void await(BooleanSupplier condition) {
        // At most 300 steps, i.e. 30 s of looper time and about 6 s of real time, before the
        // assertion fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            step();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Runs the main looper and the devices' threads for this many seconds of the app's clock. */
    static void run(int seconds) {
        // Ten 100 ms steps make one second of the app's clock.
        for (int i = 0; i < seconds * 10; i++) {
            step();
        }
    }

    private static void step() {
        // The looper clock moves 100 ms per step, and the real 20 ms sleep lets the devices' own
        // threads run in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
