package com.sytavik.sytavik_watchdog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the watchdog app: its service (the component that WatchDog.bind_to_WatchDog binds),
 * whose Messenger's binder is handed to Robolectric, and its launcher activity, made known to
 * Robolectric's package manager so that getLaunchIntentForPackage finds it. It prints and keeps the
 * registrations (1000), sign-offs (1001) and acknowledgements (1003), and sends the request 1004.
 */
public class Service_WatchDog implements Handler.Callback {
    public static final String PACKAGE = "com.sytavik.sytavik_watchdog";
    public static final ComponentName SERVICE = new ComponentName(PACKAGE, PACKAGE + ".Service_WatchDog");
    public static final ComponentName LAUNCHER = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this));
    private Messenger client;
    /** "what: app name version value" of each message received. */
    public final List<String> received = new ArrayList<>();

    public static Service_WatchDog register(Application application) {
        Service_WatchDog watchDog = new Service_WatchDog();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(SERVICE), SERVICE, watchDog.messenger.getBinder());
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(LAUNCHER);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(LAUNCHER, launcher);
        return watchDog;
    }

    @Override
    public boolean handleMessage(Message msg) {
        client = msg.replyTo;
        Bundle b = (Bundle) msg.obj;
        String line = msg.what + ": " + b.getString("BundleAppName") + " " + b.getString("BundleAppVersion")
                + " " + b.getString("Value");
        received.add(line);
        System.out.println("[watchdog] " + line);
        return true;
    }

    /** Asks the registered app whether it is alive (1004). */
    public void request() throws RemoteException {
        if (client == null) System.out.println("[watchdog] no app registered");
        else client.send(Message.obtain(null, 1004));
    }
}
