/*
 * Connects this app to a separate watchdog app's bound service over Messenger IPC, registers with
 * it and answers its requests. checkWatchDog posts a message to a main-looper handler, which
 * launches the watchdog app and posts a second message 2000 ms later that binds to the service.
 * Once connected, the client sends a registration message and sets angemeldet. Every outgoing
 * message passes through send_to_watchDog, which wraps the string payload in a Bundle with app
 * name and version and sets replyTo to this side's messenger. abmelden deregisters, unbinds,
 * clears and nulls the handler and relaunches the watchdog app with a finish extra, so
 * checkWatchDog must not be called after it.
 */
package com.sytavik.sytavik_sonos.watchDog;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sytavik.sytavik_sonos.MainApplication;
import com.sytavik.sytavik_sonos.R;

public class WatchDog {
    private final String TAG                  = "WatchDog : ";
    /**
     * Set true only in onServiceConnected and cleared on disconnect or in abmelden, so abmelden
     * does its work only while connected.
     */
    public        boolean angemeldet          = false;
    final         Context context;
    /**
     * Stays null when the package lookup fails, and the Bundle then carries a null version.
     */
    private       String  version;

    /**
     * Null until onServiceConnected and again after a disconnect; while it is null,
     * send_to_watchDog logs and drops the message.
     */
    private Messenger messenger_WatchDog;

    /**
     * Runs on the main looper, so replies from the service and both timer steps are handled on the
     * UI thread; abmelden sets it to null.
     */
    private Handler handler;
    /**
     * Given as replyTo on every outgoing message, so the service's replies reach IncomingHandler.
     */
    private final Messenger messenger;
    private final ServiceConnection connection;

    public WatchDog(Context context) {
        MainApplication.Logger.info(TAG + "WatchDog instastnziert");

        handler = new Handler(Looper.getMainLooper(), new IncomingHandler());
        messenger = new Messenger(handler);
        connection = new RemoteServiceConnection();

        this.context = context;
        try {
            // API 33 added the PackageInfoFlags overload; older releases take the int flags form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.version = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0)).versionName;
            } else {
                this.version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            MainApplication.Logger.error("cannot get package name. e{}", e.getMessage());
        }

    }

    //Zum WatchDog ---------------------------------------------------------------------------------------------------------------

    void send_to_watchDog(Message msg_out) {
        // Expects msg_out.obj to be a String or null; any other type makes the cast throw, and the
        // generic catch logs it without sending.
        try {
            Bundle bund = new Bundle();
            bund.putString(WatchDog_Konstanten.BundleAppName, context.getString(R.string.app_name)); // App-Name, Version und Wert verschicken
            bund.putString(WatchDog_Konstanten.BundleAppVersion, version);
            bund.putString(WatchDog_Konstanten.BundleNameValue, (String) msg_out.obj);
            // The Message now carries a Bundle instead of the string: for registration, the
            // package name goes under BundleNameValue next to the app name and version.
            msg_out.obj = bund;
            msg_out.replyTo = messenger;
            // Messages sent before the connection exists, or after a disconnect, are only logged
            // and never queued.
            if (messenger_WatchDog != null) {
                messenger_WatchDog.send(msg_out);
            } else {
                MainApplication.Logger.error(TAG + "could not send to sytaVik, what:{} messenger_sytaVik == null " + " Error:", msg_out.what);
            }
        } catch (RemoteException e) {
            MainApplication.Logger.error(TAG + "RemoteException sending to sytaVik Error:f1045  , what:{}  e:{}", msg_out.what, e.toString());
        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "exception sending to sytaVik " + " Error:f1046+  , what:{}  e:{}", msg_out.what, e.toString());
        }

    }
    //Service zum  WatchDog ---------------------------------------------------------------------------------------------------------------

    private class RemoteServiceConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName className, IBinder boundService) {
            messenger_WatchDog = new Messenger(boundService);
            MainApplication.Logger.info(TAG + "connected to sytaVik_WatchDog");
            // Registration sends the package name as its value, while acknowledge and
            // deregistration send the app name.
            send_to_watchDog(Message.obtain(null, WatchDog_Konstanten.WatchDog___From___Clint_Anmeldung, context.getPackageName()));
            // Set regardless of whether the send succeeded, because send_to_watchDog only logs
            // failures.
            angemeldet = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            messenger_WatchDog = null;
            MainApplication.Logger.error(TAG + "vom WatchDog getrennt wird nicht mehr überwacht vom WatchDog!!!!!" + "  Error:   ");
            angemeldet = false;
        }
    }

    public void abmelden() {
        MainApplication.Logger.info(TAG + "abmelden entry");
        if (!angemeldet) {
            MainApplication.Logger.info(TAG + "abmelden war nicht angemeldet");
            return;
        }
        // Cleared before anything else, so a second call returns early even if a later step
        // throws.
        angemeldet = false;
        // Sent before unbinding while messenger_WatchDog is still set; after the unbind it could
        // no longer be delivered.
        send_to_watchDog(Message.obtain(null, WatchDog_Konstanten.WatchDog___From___Clint_Abmeldung, context.getResources().getString(R.string.app_name)));
        try {
            // Unbinds through the application context, the same context bind_to_WatchDog binds
            // with.
            if (connection != null) {
                MainApplication.Logger.info(TAG + "unbind service");
                // the same context as the bind in bind_to_WatchDog
                context.getApplicationContext().unbindService(connection);
            }
        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "cannot unbind service " + " Error:f1048+ " + " " + " e:{}", String.valueOf(e));
        }
        try {
            // Drops a pending delayed bind step, so no new binding happens after deregistration.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            MainApplication.Logger.warn(TAG + "Ende WatchDog e:{}", String.valueOf(e));
        }
        handler = null;

        // WatchDog-App starten und über das Beenden informieren
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.sytavik.sytavik_watchdog");
        // When the watchdog app is not installed, no launch intent exists and nothing is started.
        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(WatchDog_Konstanten.BundleFinish, WatchDog_Konstanten.Start_durch_anderes_APP); // Ist ein Intentparameter, der vom WatchDog ausgewertet wird.
            context.startActivity(intent);
        }
    }

    private class IncomingHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            try {  // ganzer Handler gekapselt

                switch (msg.what) {
                    // Answers each request from the service with an acknowledge that carries the
                    // app name.
                    case WatchDog_Konstanten.WatchDog___To_____Clint_Request: { //Anfrage vom WatchDog
                        send_to_watchDog(Message.obtain(null, WatchDog_Konstanten.WatchDog___From___Clint_Acknowledge, context.getResources().getString(R.string.app_name)));
                        break;
                    }
                    case WatchDog_Konstanten.WatchDog___To_____WatchDog_Timer_Start_Teil_2: { //von handler nach 2 Sekunden
                        try {
                            bind_to_WatchDog();

                        } catch (Exception e) {
                            MainApplication.Logger.error(TAG + "on " + "checkWatchDog Error " + " f1053+ " + " " + " e:{}", String.valueOf(e));
                        }
                        break;
                    }
                    // First step of checkWatchDog: start the watchdog app, then schedule the bind.
                    case WatchDog_Konstanten.WatchDog___To_____WatchDog_Timer_Start: {
                        PackageManager packageManager;
                        try {
                            packageManager = context.getPackageManager();
                        } catch (Exception e) {
                            MainApplication.Logger.error(TAG + "on " + "checkWatchDog " + "Error:f1051+ " + " e:{}", String.valueOf(e));
                            break;
                        }
                        try {
                            Intent intent = packageManager.getLaunchIntentForPackage("com.sytavik.sytavik_watchdog");
                            // Without an installed watchdog app, no bind is scheduled; returning
                            // false lets the Handler's own handleMessage run as well.
                            if (intent == null) {
                                return false;
                            }
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(WatchDog_Konstanten.BundleStart, WatchDog_Konstanten.Start_durch_anderes_APP); // Ist ein Intentparameter, der vom WatchDog ausgewertet wird.
                            // The 2000 ms delay gives the launched app time to start its service,
                            // because bind_to_WatchDog binds with flags 0, which does not create
                            // the service.
                            context.startActivity(intent); //Start WatchDog
                            // nach 2 Sekunden an den WatchDog binden
                            handler.sendMessageDelayed(Message.obtain(null, WatchDog_Konstanten.WatchDog___To_____WatchDog_Timer_Start_Teil_2, intent), 2000);

                        } catch (ActivityNotFoundException ex) {
                            try {
                                MainApplication.Logger.error(TAG + "on " + "checkWatchDog " + " ActivityNotFoundException Error:f1047+ " + " " + " e: {}", String.valueOf(ex));
                                context.startActivity((Intent) msg.obj);
                            } catch (Exception e) {
                                MainApplication.Logger.error(TAG + "on " + "checkWatchDog " + "Error:f1051+ " + " e:{}", String.valueOf(e));
                            }
                        } catch (Exception ex) {
                            try {
                                MainApplication.Logger.error(TAG + "on " + "checkWatchDog " + " Error:f1047+ " + " " + " e: {}", String.valueOf(ex));
                                context.startActivity((Intent) msg.obj);
                            } catch (Exception e) {
                                MainApplication.Logger.error(TAG + "on " + "checkWatchDog " + "Error:f1051+ " + " e:{}", String.valueOf(e));
                            }
                        }
                        break;
                    }

                    default:
                        // An unknown code throws here; the outer catch logs it, and the message
                        // still counts as handled.
                        throw new IllegalStateException("Unexpected value: " + msg.what);
                }

                return true;
            } catch (Exception e) {
                MainApplication.Logger.error(TAG + "fatal error:" + " f1052 +, what:{}, e:{}", msg.what, e.toString());
            }
            // Both the normal path and the error path report the message as consumed.
            return true;
        }
    }


    /**
     * Starts the watchdog app and binds to its service 2 s later, when it is installed.
     */
    public void checkWatchDog() {
        // Posts a message instead of working directly, so the launch runs on the main looper like
        // every other step.
        handler.sendEmptyMessage(WatchDog_Konstanten.WatchDog___To_____WatchDog_Timer_Start);
    }

    public void bind_to_WatchDog() {
        MainApplication.Logger.info(TAG + " bind_to_WatchDog entry");
        // Bind to the service
        if (connection == null) {
            MainApplication.Logger.error(TAG + " connection == null");
            return;
        }
        // The application context outlives any activity context and is the one abmelden unbinds
        // with.
        Context mainContext = context.getApplicationContext();
        Intent intent = new Intent();
        // Explicit component of the watchdog app's service, so the intent resolves only to that
        // package.
        intent.setComponent(new ComponentName("com.sytavik.sytavik_watchdog", "com.sytavik.sytavik_watchdog.Service_WatchDog"));
        try {
            // With flags 0 the bind succeeds only once the service is running, and
            // onServiceConnected follows only then; a false result is just logged.
            if (!mainContext.bindService(intent, connection, 0)) {
                MainApplication.Logger.error(TAG + " could not bind to WatchDog (Service nicht gefunden/disabled)");
            }
        } catch (SecurityException ex) {
            MainApplication.Logger.error(TAG + " bind failed: SecurityException: {}", ex.getMessage());
        } catch (IllegalArgumentException ex) {
            MainApplication.Logger.error(TAG + " bind failed: IllegalArgumentException: {}", ex.getMessage());
        }
    }
}
