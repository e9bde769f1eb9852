/*
 * Robolectric tests of how the service works with the watchdog app, driven only by advancing the
 * main looper by fixed spans of simulated time. With a watchdog registered, the service launches
 * the watchdog's activity with a Start extra, then sends a 1000 message, answers a request with
 * 1003, and on finishing sends 1001 and launches it again with a Finish extra. Without a watchdog,
 * no watchdog activity is ever launched.
 */
package com.sytavik.sytavik_sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sytavik.sytavik.Service_externe_Apps;
import com.sytavik.sytavik_watchdog.Service_WatchDog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchDogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ServiceFramework> service;

    @Before
    public void setUp() {
        // Each test begins with one device, index 7, registered with Service_externe_Apps before
        // the service is started.
        Service_externe_Apps.register(app, new Service_externe_Apps.Device(7, "Sonos", Rig.KITCHEN));
    }

    @After
    public void tearDown() {
        Rig.stop(service);
    }

    /** The next activity the app opened in the watchdog's package, or null. */
    private Intent watchDogLaunch() {
        // Drains the queue of started activities, dropping intents outside the watchdog package,
        // so a later call sees only launches made after this one.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(Service_WatchDog.PACKAGE)) return i;
        }
        return null;
    }

    @Test
    public void registersAnswersRequestAndSignsOff() throws Exception {
        Service_WatchDog watchDog = Service_WatchDog.register(app);
        service = Rig.start();
        // The launch is expected within 25 s of simulated time, and the first message only within
        // the next 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals("APP", watchDogLaunch().getStringExtra("Start"));
        assertTrue(watchDog.received.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("1000: sytaVik Sonos 1.0 com.sytavik.sytavik_sonos"), watchDog.received);
        watchDog.request();
        // idle() runs only tasks already due, so the 1003 reply must come without any added delay.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1003: sytaVik Sonos 1.0 sytaVik Sonos", watchDog.received.get(1));

        service.get().finishService();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1001: sytaVik Sonos 1.0 sytaVik Sonos", watchDog.received.get(2));
        assertEquals("APP", watchDogLaunch().getStringExtra("Finish"));
    }

    @Test
    public void withoutWatchDogAppNothingIsBound() {
        service = Rig.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
        assertNull(watchDogLaunch());
        // With no watchdog registered, the count of bound connections must stay at one.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        service.get().finishService();
        assertNull(watchDogLaunch());
    }
}
