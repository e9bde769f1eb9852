/*
 * Follows ServiceFramework from start to end under Robolectric, with a registered host and, where
 * sign-in matters, a local SonosCloud server. Time is advanced on the main looper to reach
 * keep-alive ticks, parameter retries, the watchdog report and delayed stops. Each test reads the
 * outcome from the service's shadow, the notification manager, the host's records or MediaStore
 * rows. Robolectric only records the service starts the app makes, so those meant for the service
 * are handed back to it by hand.
 */
package com.sytavik.sytavik_sonos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import com.sytavik.stubs.MediaStoreProvider;
import com.sytavik.stubs.SonosCloud;
import com.sytavik.sytavik.Service_externe_Apps;
import com.sytavik.sytavik_watchdog.Service_WatchDog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.slf4j.LoggerFactory;

/** The service's life: notification, log-file copy, keep-alive, parameter retry, host messages, ending, binding. */
@RunWith(RobolectricTestRunner.class)
public class ServiceLifeTest {
    /**
     * Prefix of the service's framework actions; "stopforeground" is appended to it below.
     */
    private static final String ACTION = "com.sytavik.sytavik_framework.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private ServiceController<ServiceFramework> service;
    private SonosCloud cloud;

    @After
    public void tearDown() {
        Rig.stop(service);
        if (cloud != null) cloud.stop();
    }

    private Service_externe_Apps host(Service_externe_Apps.Device... devices) {
        return Service_externe_Apps.register(app, devices);
    }

    /**
     * True once the service has called stopSelf, which is how every ending is observed here,
     * rather than through onDestroy.
     */
    private boolean stopped() {
        return shadowOf(service.get()).isStoppedBySelf();
    }

    /** Delivers what the app started for the service (its notification's button), as the system does. */
    private void deliverStartedServiceIntent() {
        // Drains every queued service start and delivers only those aimed at ServiceFramework, as
        // start id 2 after the first start's id 1.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(ServiceFramework.class.getName())) service.withIntent(i).startCommand(0, 2);
        }
    }

    @Test
    public void foregroundNotificationOpensStartScreen() throws Exception {
        host();
        service = Rig.start();
        // The foreground notification uses id 209; later tests read the same id from the
        // notification manager.
        assertEquals(209, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("sytaVik", n.getChannelId());
        assertEquals("sytaVik Sonos V1.0", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.notification_text_Main, ServiceFramework.getLocalIpAddress()),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.getLargeIcon());
        assertEquals(app.getString(R.string.notification_text_copy_Logger_Files), n.actions[0].title.toString());

        n.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void copyButtonReplacesEarlierCopiesAndRestoresItsText() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MediaStoreProvider media = MediaStoreProvider.register();
        String folder = "Documents/_sytaVik/Logger/";
        // The log directory is the one named by the log-home system property; both files get
        // MediaStore rows first, so the copy has earlier entries to replace.
        File log = new File(System.getProperty(app.getString(R.string.key_LogHome)), "earlier_log.txt");
        File other = new File(log.getParentFile(), "earlier.log");
        log.getParentFile().mkdirs();
        Files.writeString(log.toPath(), "today's log");
        Files.writeString(other.toPath(), "other log");
        for (File f : new File[]{log, other}) {
            ContentValues earlier = new ContentValues();
            earlier.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
            earlier.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), earlier);
        }

        host();
        service = Rig.start();
        // Pressing the notification's copy button only queues a service start, so it is delivered
        // by hand before the result is read.
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        deliverStartedServiceIntent();

        Notification n = notifications.getNotification(209);
        assertEquals(app.getString(R.string.notification_text_copy_Logger_Files_OK), n.actions[0].title.toString());
        assertEquals(app.getColor(R.color.colorFileTansferPush), n.color);
        // Each name occurs once afterwards, so the copy replaced the earlier row instead of adding
        // a second one, and the stored bytes are the file's current text.
        assertEquals(1, media.rows.stream().filter(r -> r.displayName.equals(log.getName())).count());
        assertEquals(1, media.rows.stream().filter(r -> r.displayName.equals(other.getName())).count());
        assertArrayEquals("today's log".getBytes(StandardCharsets.UTF_8), media.bytes(folder, log.getName()));

        // One second later the button's text and color are back to their idle state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        n = notifications.getNotification(209);
        assertEquals(app.getString(R.string.notification_text_copy_Logger_Files), n.actions[0].title.toString());
        assertEquals(app.getColor(R.color.colorknXpressoGruen), n.color);
    }

    @Test
    public void keepAliveRunsWhileHostAnswersAndEndsServiceWhenItStops() {
        Service_externe_Apps host = host(new Service_externe_Apps.Device(7, "Sonos", Rig.KITCHEN));
        service = Rig.start();
        // 25 s with the host answering must give at least two keep-alives and no stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(host.keepAlives >= 2);
        assertFalse(stopped());

        host.answerKeepAlive = false;
        // Once the host stops answering, the service ends itself within 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(stopped());
    }

    @Test
    public void withoutParametersRequestIsRetriedAndFifthTryEndsService() {
        Service_externe_Apps host = host();
        service = Rig.start();
        // With no devices the host has no parameters to give, so the service keeps asking: five
        // requests within 17 s, then two more seconds bring the toast and the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
        assertEquals(5, host.requests.size());
        assertFalse(stopped());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.TOAST_APP_Start)));
        assertTrue(stopped());
    }

    @Test
    public void noLicenceKeepsFirstDeviceAndLoggerLevelIsSet() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        cloud = new SonosCloud();
        String[] livingRoom = Rig.KITCHEN.clone();
        livingRoom[0] = "Living Room";
        Service_externe_Apps host = host(new Service_externe_Apps.Device(7, "Sonos", Rig.KITCHEN),
                new Service_externe_Apps.Device(8, "Sonos", livingRoom));
        service = Rig.startSignedIn(host, 7);
        // The no-licence text comes as a separate notification under id 0, not in the foreground
        // notification 209.
        assertEquals(app.getString(R.string.notification_text_Main_no_License1),
                notifications.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Without a licence only the first device is served, so after 3 s the second one still
        // reports NOK.
        Rig.run(3);
        assertEquals("Living Room:NOK", host.infos.get(8));

        host.sendLoggerLevel("DEBUG");
        // Idling delivers the host's message, after which logback's root logger carries the new
        // level.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ch.qos.logback.classic.Level.DEBUG,
                ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).getLevel());
    }

    @Test
    public void finishFromHostFreesPortReceiverNotificationsAndBinding() throws Exception {
        cloud = new SonosCloud();
        Service_externe_Apps host = host(new Service_externe_Apps.Device(7, "Sonos", Rig.KITCHEN));
        service = Rig.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A 301 from port 9000 shows the web server is up before the finish.
        assertEquals("301", Rig.get("http://localhost:9000", false)[0]);

        host.sendFinish();
        shadowOf(Looper.getMainLooper()).idle();
        // Binding port 9000 again throws if the service still holds it, so this line checks that
        // the port was freed.
        new ServerSocket(9000).close();
        assertEquals(0, notifications.size());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("android.net.conn.CONNECTIVITY_CHANGE")));
        // Notifications, the connectivity receiver and the host binding are released at once, but
        // stopSelf comes only after a short delay, checked at 300 ms.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(stopped());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(stopped());
    }

    @Test
    public void stopActionsRedeliveryAndSystemTimeout() throws Exception {
        host();
        service = Rig.start();
        // Even a null intent is answered with START_REDELIVER_INTENT.
        assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(null, 0, 2));
        service.withIntent(new Intent(app, ServiceFramework.class).setAction("StopService")).startCommand(0, 3);
        // StopService stops at once; the destroy lets the next start build a fresh service.
        assertTrue(stopped());
        service.destroy();

        service = Rig.start();
        service.withIntent(new Intent(app, ServiceFramework.class).setAction(ACTION + "stopforeground")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // stopforeground leaves the notification in place and stops the service only after a
        // delay, seen at 300 ms.
        assertFalse(shadowOf(service.get()).getNotificationShouldRemoved());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(stopped());
        service.destroy();

        Service_WatchDog watchDog = Service_WatchDog.register(app);
        host(new Service_externe_Apps.Device(7, "Sonos", Rig.KITCHEN));
        service = Rig.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
        // After 28 s the watchdog has exactly one report, carrying the service's name, version and
        // package.
        assertEquals(List.of("1000: sytaVik Sonos 1.0 com.sytavik.sytavik_sonos"), watchDog.received);
        // A system timeout ends the service, and no further report reaches the watchdog.
        service.get().onTimeout(1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(stopped());
        assertEquals(1, watchDog.received.size());
    }

    @Test
    public void hostBindingClosesStartScreenStartsKeepAliveAndLastUnbindStops() throws Exception {
        Service_externe_Apps host = host(new Service_externe_Apps.Device(7, "Sonos", Rig.KITCHEN));
        service = Rig.start();
        service.bind();
        // A host binding sends MainActivity "beenden" to close the start screen.
        assertEquals("beenden", shadowOf(app).getNextStartedActivity().getStringExtra("Framework"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(host.keepAlives >= 1);
        // The last unbind ends the service with no delay.
        service.unbind();
        assertTrue(stopped());
        // the stop releases the port and the receiver
        service.destroy();
        new ServerSocket(9000).close();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("android.net.conn.CONNECTIVITY_CHANGE")));
    }
}
