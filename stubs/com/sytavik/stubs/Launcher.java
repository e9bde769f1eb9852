package com.sytavik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sytavik.sytavik.Service_externe_Apps;
import com.sytavik.sytavik_sonos.MainActivity;
import com.sytavik.sytavik_sonos.ServiceFramework;
import com.sytavik.sytavik_watchdog.Service_WatchDog;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The start: runs the plug-in under Robolectric as a phone would, doing the device's part and no
 * more. It registers the stand-ins (sytaVik host with one device, watchdog app, Sonos cloud,
 * MediaStore), launches MainActivity as the launcher does, saves a PNG of the start screen, answers
 * the permission request, creates the service that the activity started and keeps the main looper
 * running in step with the real clock. It prints what the stand-ins receive, the notification and
 * the activities that the app opens, and reads typed lines for the sytaVik stand-in.
 */
public class Launcher {
    private static final String HELP = "Type: <object index> <value> (object value for the device) | copy (the"
            + " notification's copy-log-files button) | level <LEVEL> | watchdog (its request 1004) | finish | quit";

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("sonos.api.host", System.getProperty("sonos.api.host", "http://127.0.0.1:9010"));
        System.setProperty("sonos.login.host", System.getProperty("sonos.login.host", "http://127.0.0.1:9010"));
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Phone {
        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            if (System.getProperty("showLog") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
            SonosCloud cloud = new SonosCloud();
            Service_externe_Apps host = Service_externe_Apps.register(app, new Service_externe_Apps.Device(1, "Sonos Kitchen",
                    "Kitchen", "5", "2", "2", "2", "30", "http://127.0.0.1/door.mp3,1,25", "", "", "", "", "AlbumArt"));
            Service_WatchDog watchDog = Service_WatchDog.register(app);
            MediaStoreProvider.register();
            System.out.println("Log files: " + System.getProperty(app.getString(com.sytavik.sytavik_sonos.R.string.key_LogHome)));

            MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            saveStartScreen(activity.getWindow().getDecorView(), "target/start-screen.png");
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            // The grant is set on the shadow and the result delivered by a direct call, where a
            // phone would show the system's permission dialog.
            activity.onRequestPermissionsResult(activity.MY_PERMISSIONS_REQUEST,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
            ServiceController<ServiceFramework> service =
                    Robolectric.buildService(ServiceFramework.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
                } catch (Exception ignored) {
                }
                lines.add("quit");
            });
            reader.setDaemon(true);
            reader.start();
            System.out.println(HELP);

            String notification = "";
            int starts = 2;
            long clock = System.nanoTime();
            while (true) {
                for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                    // the stand-ins' binds are listed here too
                    if (i.getComponent().getClassName().equals(ServiceFramework.class.getName())) {
                        // Later starts are delivered by hand in the same way, with start IDs
                        // counting up from 2, as Android would number them.
                        service.withIntent(i).startCommand(0, starts++);
                    }
                }
                for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                    System.out.println("[phone] opens " + i.getAction() + " " + i.getDataString() + " " + i.getExtras());
                }
                String shown = notifications(app);
                if (!shown.equals(notification)) System.out.println("[notification] " + (notification = shown));
                if (shadowOf(service.get()).isStoppedBySelf() || !ServiceFramework.isRunning) break;

                String line = lines.poll();
                if (line == null) {
                    long now = System.nanoTime();
                    // The main looper runs only when idled here, so each pass advances it by the
                    // real time since the last pass, where on a phone it runs by itself.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
                    clock = now;
                    Thread.sleep(20);
                    continue;
                }
                String[] w = line.split("\\s+", 2);
                if (w[0].equals("quit")) {
                    break;
                } else if (w[0].equals("copy")) {
                    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(209);
                    n.actions[0].actionIntent.send();
                } else if (w[0].equals("level") && w.length == 2) {
                    host.sendLoggerLevel(w[1]);
                } else if (w[0].equals("watchdog")) {
                    watchDog.request();
                } else if (w[0].equals("finish")) {
                    host.sendFinish();
                } else if (w[0].matches("\\d+") && w.length == 2) {
                    host.sendValue(1, Integer.parseInt(w[0]), w[1]);
                } else if (!line.isEmpty()) {
                    System.out.println(HELP);
                }
            }
            if (!shadowOf(service.get()).isStoppedBySelf()) {
                service.get().finishService();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            }
            service.destroy();
            cloud.stop();
            System.out.println("[phone] plug-in ended");
        }

        private static String notifications(Application app) {
            StringBuilder sb = new StringBuilder();
            for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                sb.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                        .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
                if (n.actions != null) for (Notification.Action a : n.actions) sb.append(" [").append(a.title).append("]");
                sb.append("  ");
            }
            return sb.toString().trim();
        }

        private static void saveStartScreen(View view, String path) throws Exception {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[phone] start screen saved to " + path);
        }
    }
}
