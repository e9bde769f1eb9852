/*
 * Runs as an Android foreground service that binds to the sytaVik app's external-apps service and
 * trades Messenger messages with it, turning each parameter bundle it receives into a Device_Sonos
 * served through a local WebServer on port 9000. onCreate binds and schedules, on a main-looper
 * Handler, the parameter retry, the web server start and the WatchDog registration.
 * IncomingHandler then handles both sytaVik's replies and these self-posted timers, including a
 * keep-alive exchange that ends the service when sytaVik stops answering. The devices list,
 * webServer, messenger_sytaVik and builder are shared by the handler cases, the connection
 * callbacks and onStartCommand. Shutdown goes through finishService, which releases devices, web
 * server, receiver, notifications and binding, then posts a last message that clears the handler
 * and calls stopSelf.
 */
package com.sytavik.sytavik_sonos;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import ch.qos.logback.classic.Level;

import com.sytavik.sytavik_sonos.watchDog.WatchDog;

import static com.sytavik.sytavik_sonos.Externe_APPs_Konstanten.*;
import static com.sytavik.sytavik_sonos.Externe_APPs_Konstanten.WHAT_Extern.*;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceFramework extends Service {
    private static final String TAG_Class = "Service_Framework : ";

    private static final Logger Logger = LoggerFactory.getLogger("");

    /**
     * The runtime class name, sent by setBundelInfo as the service name so that sytaVik knows
     * which service to address.
     */
    private        final String                    NameService            = getClass().getName();
    /**
     * parameters, deviceids and devicenames each grow in set_Parameters, once per parameter
     * message. The handler reads only the last entry of each to build the newest device.
     */
    private        final List<List<String>>        parameters             = new ArrayList<>();
    private        final List<Integer>             deviceids              = new ArrayList<>();
    private        final List<String>              devicenames            = new ArrayList<>();
    /**
     * Devices in order of arrival. Index 0 supplies the id for the keep-alive message, and case
     * 123 trims the list down to that first entry.
     */
    private        final List<IDevice>             devices                = new ArrayList<>();
    /**
     * Built only in showNotification, which runs for STARTFOREGROUND_ACTION.
     * setColorTextFromNotification and case 123 use it, so they need that action to have run
     * first.
     */
    private               NotificationCompat.Builder  builder;
    /**
     * The one ServiceConnection instance, used for bindService and for both unbind paths:
     * finishService and the delayed unbind in wahrscheinlich_vom_Anwender_gestartet.
     */
    private        final ServiceConnection         connection             = new RemoteServiceConnection();
    /**
     * Set in onServiceConnected and cleared on disconnect or a dead binding. While it is null,
     * send_to_sytaVik logs and drops every message.
     */
    private               Messenger                messenger_sytaVik;
    private               BroadcastReceiver        broadcastReceiverNetworkState;
    private               WebServer                 webServer;
    private               WatchDog                 watchDog;

    /**
     * Static, so it is shared by all instances of this service in the process. It becomes true
     * only after webServer.start succeeds, and finishService resets it.
     */
    private        static boolean isStarted;
    // volatile, damit alle Threads direkt die Main-Memory (RAM) benutzen
    // statt ggf. Werte im Cache zu prüfen
    public volatile static boolean isRunning;


    /**
     * Counts passes of the parameter retry timer. It is reset to 0 each time parameters arrive.
     */
    private int     countVersuche   = 0;
    /**
     * Replaced on every onStartCommand by the VERSION extra, or "unknown" when it is missing.
     * showNotification puts it into the title after a "V".
     */
    private String  version         = "unbekannt";

    /**
     * Bound to the main looper, so every IncomingHandler case and timer runs on the main thread,
     * one at a time, between lifecycle callbacks. The final finish message sets this field to
     * null.
     */
    private Handler handler         = new Handler(Looper.getMainLooper(), new IncomingHandler());
    /**
     * Its binder is what onBind hands to clients, and send_to_sytaVik puts it in replyTo so
     * answers come back to this handler.
     */
    private Messenger messenger     = new Messenger(handler);

    @Override
    public void onTimeout(int startId, int flags) {
        // The two int arguments are logged under the labels type and reason.
        MainApplication.Logger.warn("onTimeout: type={}   reason={}   (System-Timeout)", startId,flags);
        // Runs the normal teardown with false, so watchDog.abmelden is not called on this path.
        finishService(false); // jetzt ohne WatchDog
    }


    public void onCreate() {
        super.onCreate();
        isRunning = true;
        // When a static isStarted is still true from a running web server, this instance skips all
        // setup and finishes at once.
        if (!isStarted) {
            ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
            if (logger != null) {
                // The root logback level is set to INFO before anything is logged. set_Parameters
                // later overrides it with the level from sytaVik.
                logger.setLevel(Level.toLevel("INFO"));
            }
            // Created before the bind attempt, so watchDog exists even when the method returns
            // early because binding failed.
            watchDog = new WatchDog(getApplicationContext());
            initBroadcastReceiverNetworkStateChanged();
            Logger.info(TAG_Class + "onCreate");
            createNotificationChannel();

            // Service an sytaVik binden
            if (!bind_to_Service()) {
                // If the bind is refused or throws, the activity is told that sytaVik is missing.
                // None of the timers are armed and no web server is built.
                intentToActivity(MainActivity.Start_durch_kein_sytaVik_vorhanden);
                MainApplication.Logger.error(TAG_Class +
                        "sytaVik nicht vorhanden");
                return;
            }

            // falls keine Parameter von sytaVik kommen
            handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte, 10000L);
            // The web server is started from the handler after 2 s instead of here. The 25 s
            // message later registers with the WatchDog.
            handler.sendEmptyMessageDelayed(WHAT__sytaVik_____nach_EXTERN_set_all_Parameter, 2000L);
            handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_Timer_an_Watchdog_anmelden, 25000L);

            // Only constructs the server. Because the handler runs on this same main thread, the 2
            // s start message can only run after onCreate has returned and webServer is set.
            initWebServer();
        }
        else {
            Logger.info(TAG_Class + "onCreate aber is webSerber started");
            // This path starts none of the timers.
            finishService();
        }
    }

    /**
     * A stop without finishService (the last unbind, StopService) releases here what finishService
     * releases; after finishService the receiver is null already.
     */
    public void onDestroy() {
        isRunning = false;
        MainApplication.Logger.info("onDestroy");
        if (broadcastReceiverNetworkState != null) {
            finishService();
        }
    }


    /**
     * Used only below API 24, where the int-flag overload of stopForeground does not exist.
     * Passing true removes the notification.
     */
    private void stopForeground_KleinerSDK24() {
        stopForeground(true);
    }

    /**
     * Dispatches on the intent action: stop the service, enter the foreground, leave it and
     * finish, or copy log files. START_REDELIVER_INTENT asks the system to deliver the last intent
     * again if the process is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action;
        Bundle bundle;

        if (intent == null) {
            // The system can pass a null intent when it restarts the service. Nothing is done
            // then, and the same restart mode is returned.
            return Service.START_REDELIVER_INTENT;
        }

        action = intent.getAction();

        // version is read before the action is checked, so the notification built below shows the
        // version from this intent.
        bundle = intent.getExtras();
        if (bundle == null) {
            version = "unknown";
        }
        else {
            version = bundle.getString("VERSION", "unknown");
        }

        if (action != null) {
            // START_NOT_STICKY here means the system does not restart the service after this stop.
            if (ACTION.STOP_Service.equals(intent.getAction())) {
                stopSelf();
                return Service.START_NOT_STICKY;
            }
            // This comparison ignores case, while the other actions must match exactly.
            if (action.equalsIgnoreCase(ACTION.STARTFOREGROUND_ACTION)) {
                Logger.info(TAG_Class + "start service");
                // showNotification must run first, because it creates the builder whose build()
                // startForeground needs.
                showNotification();
                // per Definition darf notificationID nicht 0 sein
                startForeground(NOTIFICATION_ID.NOTIFICATION_Channel_ID_integer, builder.build());
            }
            else if (action.equals(ACTION.STOPFOREGROUND_ACTION)) {
                Logger.info(TAG_Class + "stop service.");

                // From API 24, STOP_FOREGROUND_DETACH leaves the notification posted but no longer
                // tied to the service. The finishService call that follows then cancels all
                // notifications.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    stopForeground_KleinerSDK24();
                }
                else {
                    stopForeground(STOP_FOREGROUND_DETACH);
                }
                finishService();
            }
            else if (action.equals(ACTION.ACTION_COPY_LOGGER_FILES)) {
                // The notification's copy action delivers this action. Its title changes to the OK
                // text in the push color before the copy starts.
                setColorTextFromNotification(
                        getString(R.string.notification_text_copy_Logger_Files_OK),
                        ContextCompat.getColor(this, R.color.colorFileTansferPush));

                // copy log files
                String pathLogger = System.getProperty(getString(R.string.key_LogHome));
                if (pathLogger != null) {
                    File path = new File(pathLogger);

                    Files_sytaVik_PlugIn filesPlugIn =
                            new Files_sytaVik_PlugIn(getApplicationContext());


                    // Files are copied only on API 29 and above. On older versions only the title
                    // and color change.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        File[] files = path.listFiles();
                        filesPlugIn.copyLoggerFiles(files);
                    }
                }
                else {
                    Logger.error(TAG_Class + "pathLogger == null");
                }
                // After 1 s, the Timer_Notification message puts back the original action title
                // and the green color.
                handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Timer_Notification,1000);
            }
        }
        else {
            Logger.error(TAG_Class + "action == null");
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * An action is found by its current title, which is either the plain or the OK copy text, so
     * repeated calls can switch it back and forth. The title is changed in the builder's own
     * action list, so the next build() shows it.
     */
    private void setColorTextFromNotification(String notificationText, int color) {
        builder.setColor(color);
        List<NotificationCompat.Action> ac = builder.mActions;
        for (NotificationCompat.Action a:ac) {
            if (a.title.toString().equals(
                    (getString(R.string.notification_text_copy_Logger_Files))) ||
                    a.title.toString().equals(
                            (getString(R.string.notification_text_copy_Logger_Files_OK)))) {
                a.title = notificationText;
            }
        }

        NotificationManagerCompat nm = NotificationManagerCompat.from(
                getApplicationContext());
        // Without the POST_NOTIFICATIONS permission, the builder changes but nothing is posted.
        // When permission is granted, the notification is posted under the same id used by
        // startForeground, so it replaces the foreground notification.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) {
            nm.notify(NOTIFICATION_ID.NOTIFICATION_Channel_ID_integer, builder.build());
        }


    }

    /**
     * Each bind tells the activity to close because sytaVik is connected, and arms the first
     * keep-alive message after 10 s. Clients talk to this service only through the Messenger
     * binder returned here.
     */
    public IBinder onBind(Intent intent) {
        Logger.info(TAG_Class + "onBind");
        intentToActivity(MainActivity.Start_durch_activity_beenden_weil_mit_sytaVik_verbunden);
        handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Timer_Watchdog,10000);

        return messenger.getBinder();
    }

    public boolean onUnbind(Intent intent) {
        MainApplication.Logger.info("Application onUnbind keiner mehr am Service gebunden");
        if (intent != null) {
            // Intent.getIdentifier exists only from API 29, so older versions log without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MainApplication.Logger.info(
                        "Application onUnbind  Package: {}  data:{}  Identifier:{} xyyx",
                        intent.getPackage(), intent.getDataString(), intent.getIdentifier());
            } else {
                MainApplication.Logger.info(
                        "Application onUnbind  Package: {}  data:{} xyyx",
                        intent.getPackage(), intent.getDataString());
            }
        }
        else {
            MainApplication.Logger.info("Application onUnbind  ohne  Package xyyx");
        }


        // Once no client is bound, stopSelf also ends the started state, which leads to onDestroy.
        stopSelf();
        // Returning false means the system calls onBind, not onRebind, for later binds.
        return false;
    }

    public void onRebind(Intent intent) {
        MainApplication.Logger.info("Application onRebind");
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MainApplication.Logger.info(
                        "Application onRebind  Package: {}  data:{}  Identifier:{}  xyyx",
                        intent.getPackage(), intent.getDataString(), intent.getIdentifier());
            } else {
                MainApplication.Logger.info(
                        "Application onRebind  Package: {}  data:{}  xyyx",
                        intent.getPackage(), intent.getDataString());
            }
        }
        else {
            MainApplication.Logger.info("Application onRebind  ohne  Package  xyyx");
        }
    }


    /**
     * One callback serves two kinds of messages: those from sytaVik and the timers this service
     * posts to itself. The outer try catches any exception so it does not reach the main looper,
     * and handleMessage returns true in every case.
     */
    private class IncomingHandler implements Handler.Callback {

        public boolean handleMessage(Message msg) {
            String[] Objektwerte;

            try {
                switch (msg.what) {

                    case WHAT__sytaVik_____nach_EXTERN_set_Objektwerte:
                        try {
                            // A null or non-Bundle obj throws here, and the inner catch logs it
                            // and leaves the case.
                            Bundle b = (Bundle) msg.obj;
                            Objektwerte = b.getStringArray(BUNDEL_Objekt_Wert_nach_Extern_von_sytaVik);
                            boolean[] update;
                            update = b.getBooleanArray(BUNDEL_Objekt_update_nach_Extern_von_sytaVik);

                            if (Objektwerte == null) {
                                break;
                            }
                            if (update == null) {
                                break;
                            }

                            // hier wird anhand der Element_ID bestimmt,
                            // zu welchem Gerät die Objekte gehören
                            int el = b.getInt(BUNDEL_Element_ID);
                            // When no device has this element id, the values are still normalised
                            // but are passed to no device.
                            IDevice sp = null;
                            for (IDevice s : devices) {
                                if (s.getDeviceId() == el) {
                                    sp = s;
                                    break;
                                }
                            }

                            // Null and empty values reach the device as "0".
                            int i;
                            for (i = 0; i < Objektwerte.length; i++) {
                                String value = Objektwerte[i];
                                if (value == null) {
                                    Objektwerte[i] = "0";
                                }
                                else if (value.isEmpty()) {
                                    Objektwerte[i] = "0";
                                }
                            }

                            // i is reused as the index into Objektwerte while update is walked.
                            // For example, with update {false, true} and Objektwerte {"5", ""},
                            // the empty value first becomes "0" and only setObject(1, "0") is
                            // called. If update is longer than Objektwerte, the index runs out of
                            // range, and the inner catch logs the exception.
                            i = 0;
                            if (sp != null) {
                                for (boolean u : update) {
                                    if (u) {
                                        sp.setObject(i, Objektwerte[i]);
                                    }
                                    i++;
                                }
                            }

                        } catch (Exception e) {
                            Logger.error(TAG_Class + "WHAT__sytaVik_____nach_EXTERN_set_Objektwerte, e:{}", e.toString());
                        }
                        break;

                    case WHAT__sytaVik_____nach_EXTERN_set_Parameter:
                        Logger.info("got parameter.");
                        countVersuche = 0;
                        // Parameters have arrived, so the pending retry timer is removed and will
                        // not run again.
                        handler.removeMessages(WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte);
                        set_Parameters(msg);

                        // get on an empty list throws. The outer catch logs that and skips the
                        // rest of this case.
                        List<String> parameter = parameters.get(parameters.size() - 1);

                        String devicename = null;
                        // set_Parameters adds a name for every bundle it receives, so this list is
                        // not empty after any message that had a bundle.
                        if (!devicenames.isEmpty()){
                            devicename = devicenames.get(devicenames.size() - 1);
                            int elementId = deviceids.get(deviceids.size() - 1);

                            // Each parameter message creates a new device. An element id that
                            // arrives twice yields two devices.
                            devices.add(new Device_Sonos(parameter, webServer, devicename, elementId, messenger_sytaVik, handler));

                        }

                        // The whole list is handed over again each time, so the web server sees
                        // every device built so far.
                        webServer.setDevices(devices);


                        if (!devices.isEmpty()) {
                            // Only the newest device sends its object names to sytaVik.
                            IDevice device = devices.get(devices.size() - 1);
                            int[] objectNameIds = device.getObjectNames();

                            // Resource ids are turned into strings in this service's locale. The
                            // names stay in the same order as getObjectTypes and getObjectFlags,
                            // so index k in all three arrays describes the same object.
                            String[] sObjectNames = new String[objectNameIds.length];
                            int i = 0;
                            for (int nameId : objectNameIds) {
                                sObjectNames[i++] = getResources().getString(nameId);
                            }

                            send_to_sytaVik_set_Objectname(device.getDeviceId(), sObjectNames,
                                    device.getObjectTypes(), device.getObjectFlags());

                            // The first device sets off the keep-alive cycle 10 s later.
                            handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Timer_Watchdog,10000);


                        }

                        break;

                    case WHAT__sytaVik_____von__EXTERN_set_Logger_Level:
                        Bundle b = (Bundle) msg.obj;
                        // The level name is passed straight to MainApplication.setLoggerLevel.
                        String Logger_Level = b.getString(BUNDEL_Logger_Level);
                        Logger.error(TAG_Class + "Logger Level to Level: {}", Logger_Level);
                        MainApplication.setLoggerLevel(Logger_Level);
                        break;

                    case WHAT__sytaVik_____nach_EXTERN_APP_beenden:
                        finishService();
                        break;

                    // This is the last step of finishService, 300 ms after it. It drops every
                    // pending message, including the keep-alive, deadline and retry timers, then
                    // clears the handler and messenger and stops the service.
                    case WHAT__EXTERN________nach_EXTERN_Timer_finish_1:
                        if (handler != null) {
                            try {
                                handler.removeCallbacksAndMessages(null);
                                handler = null;
                            } catch (Exception e) {
                                Logger.error(TAG_Class + "error at finish, e:{}", e.toString());
                            }
                        }
                        stopSelf();
                        messenger = null;
                        Logger.info(TAG_Class +"is finish");
                        break;

                    // This is sytaVik's reply to 119. It keeps the keep-alive loop running.
                    case WHAT__sytaVik_____nach_EXTERN_Watchdog:
                        handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Timer_Watchdog,10000);
                        break;

                    // This is the keep-alive cycle. Code 119 goes to sytaVik with the id of the
                    // first device, and 1001 is armed for 22 s. sytaVik's answer 120 schedules
                    // the next 1002 after 10 s. The 22 s window is longer than that 10 s period,
                    // so the next 1002 removes 1001 before it fires. If no answer arrives, 1001
                    // ends the service.
                    case WHAT__EXTERN________nach_EXTERN_Timer_Watchdog:
                        // With no device yet, nothing is sent but the 22 s deadline is still
                        // armed. Unless an answer re-arms the cycle, the deadline ends the
                        // service.
                        if (!devices.isEmpty()) {
                            Integer deviceid = devices.get(0).getDeviceId();
                            send_to_sytaVik(WHAT__sytaVik_____von__EXTERN_Watchdog,deviceid);
                        }
                        handler.removeMessages(WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt);
                        handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt,22 * 1000);
                        break;

                    // Two seconds after onCreate, the web server is started. If no access token has
                    // been stored yet, the local page on port 9000 is opened in a browser so it
                    // can be set.
                    case WHAT__sytaVik_____nach_EXTERN_set_all_Parameter:
                        // Returns at once if the static isStarted shows the server is already
                        // running.
                        startWebServer();
                        // startWebServer calls loadAccessToken first, so this reflects the stored
                        // token even when the start itself failed.
                        if (!webServer.hasAccessToken()) {
                            try {
                                Uri uri = Uri.parse("http://localhost:9000");
                                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                // A Service context has no task of its own, so starting an
                                // activity from it needs FLAG_ACTIVITY_NEW_TASK.
                                i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                            catch (Exception e) {
                                Logger.error(TAG_Class + "cannot open root web page, e:{}", String.valueOf(e));
                            }
                        }
                        else {
                            Logger.info(TAG_Class + "webServer has Access token");
                        }
                        break;

                    // Shows the no-license text in the notification built by showNotification. It
                    // also removes every device after the first from the list, but does not call
                    // finish_Sonos on them.
                    case 123:
                        Logger.info("keine Lizens");
                        getApplicationContext().getString(R.string.notification_text_Main_no_License);
                        StringBuilder interContent = new StringBuilder(getApplicationContext().getString(R.string.notification_text_Main_no_License1));
                        NotificationManagerCompat nc_no_li;
                        nc_no_li = NotificationManagerCompat.from(getApplicationContext());
                        builder.setContentText(interContent.toString());

                        if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                                Manifest.permission.POST_NOTIFICATIONS) ==
                                PackageManager.PERMISSION_GRANTED) {
                            nc_no_li.notify(0, builder.build());
                        }
                        // nur das erste Gerät bleibt erhalten
                        while (devices.size() > 1) {
                            devices.remove(1);
                        }
                        break;

                    case WHAT__EXTERN________nach_EXTERN_Timer_Notification:
                        // Puts back the plain copy title and the green color that showNotification
                        // set at the start.
                        setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files),
                                ContextCompat.getColor(getApplicationContext(),R.color.colorknXpressoGruen));
                        break;




                    // Message 1000 is the fallback when sytaVik sends no parameters. onCreate
                    // first sends it after 10 s, and each run re-arms it every 2 s. countVersuche
                    // is tested before it is incremented, so runs with the values 0 to 3 retry and
                    // the fifth run ends the service. Without parameters that is about 18 s after
                    // the first attempt. Message 100 resets the counter and removes the pending
                    // 1000.
                    case WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte:
                        if (countVersuche++ > 3) {
                            // jetzt definitiv nicht an sytaVik gebunden
                            Logger.error(TAG_Class + "service can only be started by sytaVik.");
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.TOAST_APP_Start),
                                    Toast.LENGTH_LONG).show();
                            finishService();
                            break;
                        }

                        Logger.info(TAG_Class + "load again Parameter.");
                        // Asks again for parameters, sending the same app, package and service
                        // information that the first request carried.
                        send_to_sytaVik(Message.obtain(null, WHAT__sytaVik_____von__EXTERN_get_Parameter, setBundelInfo()));
                        // falls Parameter nicht ankommen
                        handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte, 2000);
                        break;

                    case WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt:
                        // The keep-alive deadline fired without a sytaVik answer in between.
                        Logger.error(TAG_Class + "sytaVik does not respond, finish service.");
                        finishService();
                        break;

                    // After 25 s the WatchDog app is started and, 2 s later, bound.
                    case WHAT__EXTERN________nach_Timer_an_Watchdog_anmelden:
                        // Only this message starts the WatchDog step. The 25 s delay comes from
                        // onCreate.
                        watchDog.checkWatchDog();
                        break;

                    // This end marker needs no action here.
                    case WHAT__sytaVik_____von__EXTERN_set_parameter_end:
                        break;

                    case WHAT__EXTERN________nach_EXTERN_Restart_Send_to_sytaVik:
                    case WHAT__EXTERN________nach_EXTERN_Restart_Timer_update:
                        Logger.info(TAG_Class +"Restart !!!!!!!!!!!!!!!!!!!!");
                        break;





                    default:
                        // Codes outside this switch are logged with their what value and otherwise
                        // ignored.
                        Logger.error(TAG_Class + "unknown message, what:{}", msg.what);
                        break;
                }
            }
            catch (Exception e) {
                Logger.error(TAG_Class + "fatal error, what:{}, e:{}", msg.what, e.toString());
            }

            return true;
        }
    }


    /**
     * Message 102 carries the app, package and service name. It is sent as soon as the connection
     * exists, so sytaVik can answer with 100.
     */
    private class RemoteServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // From here on, send_to_sytaVik can reach sytaVik through this Messenger.
            messenger_sytaVik = new Messenger(service);


            Logger.info(TAG_Class + "connected to sytaVik");
            // Parameter requests start as soon as the connection exists, alongside the retry timer
            // armed in onCreate.
            send_to_sytaVik(Message.obtain(null, WHAT__sytaVik_____von__EXTERN_get_Parameter, setBundelInfo()));
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Messages are dropped until onServiceConnected runs again. With BIND_AUTO_CREATE the
            // binding stays registered, so the system can connect again.
            messenger_sytaVik = null;
            MainApplication.Logger.info("Disconnected to sytaVik");
        }


        /**
         * A dead or null binding is handled as "not started by sytaVik". The toast is shown and
         * the connection is released one second later.
         */
        @Override
        public void onBindingDied(ComponentName name) {
            MainApplication.Logger.error("BindingDied to sytaVik");
            wahrscheinlich_vom_Anwender_gestartet();
        }

        @Override
        public void onNullBinding(ComponentName name) {
            // Android reports a null binding when the target service's onBind returns null, so no
            // Messenger can be built from it.
            MainApplication.Logger.error("onNullBinding xyyx");
            wahrscheinlich_vom_Anwender_gestartet();
        }
    }


    /**
     * The class name is fixed, so this works only with that sytaVik package installed.
     * Exceptions are logged and reported as false, the same as a refused bind.
     */
    public boolean bind_to_Service() {
        Intent intent;

        intent = new Intent();
        String s = "com.sytavik" + ".sytavik";
        String serv = "com.sytavik" + ".sytavik." + "Service_externe_Apps";

        intent.setClassName(s, serv);
        // The bind intent carries the same app information that the get_Parameter requests carry.
        intent.putExtras(setBundelInfo());

        try {
            // BIND_AUTO_CREATE creates sytaVik's service if it is not running. BIND_ABOVE_CLIENT
            // and BIND_IMPORTANT raise how the system ranks that service against this app.
            if (bindService(intent, connection,
                    Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT |
                            Context.BIND_IMPORTANT)) {
                MainApplication.Logger.info(" verbinde mit sytaVik xyyx");
                // true only means the bind request was accepted. The Messenger arrives later in
                // onServiceConnected, or the dead or null binding callbacks run instead.
                return true;
            } else {
                MainApplication.Logger.error(" konnte nicht an sytaVik gebunden werden (bindService=false) xyyx");
            }
        } catch (SecurityException se) {
            MainApplication.Logger.error(" SecurityException beim Binden: {} xyyx", String.valueOf(se));
        } catch (IllegalArgumentException iae) {
            MainApplication.Logger.error(" IllegalArgumentException (Klassenname/Visibility?): {} xyyx", String.valueOf(iae));
        } catch (Exception ex) {
            MainApplication.Logger.error(" Fehler beim Binden: {} xyyx", String.valueOf(ex));
        }
        return false;
    }

    public void finishService() {
        // Calls the full teardown with WatchDog unregistration. Only onTimeout passes false.
        finishService(true);
    }
    /**
     * The order is WatchDog, devices, web server, receiver, notifications, binding, then the
     * delayed final message. This can run more than once: the receiver check skips a second
     * unregister, and a failing unbind is caught.
     */
    public void finishService(boolean useWatchDog) {
        Logger.info(TAG_Class + "finish service beginn");

        if ((watchDog != null) && useWatchDog) {
            watchDog.abmelden();
        }
        stopDeviceMain();
        stopWebServer();
        // Cleared only after stopWebServer, which returns early when isStarted is false. If this
        // line came first, the server would not be stopped.
        isStarted = false;
        // The null check skips a second unregister. Resetting the field to null lets onDestroy see
        // that this teardown has already run.
        if (broadcastReceiverNetworkState != null) {
            unregisterReceiver(broadcastReceiverNetworkState);
            broadcastReceiverNetworkState = null;
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // Removes every notification posted through this app's NotificationManager, including the
        // copy action notification.
        notificationManager.cancelAll();


        try {
            if (connection != null) {
                Logger.info(TAG_Class + "unbind service");
                // unbindService throws IllegalArgumentException when the connection is no longer
                // registered, for example after the delayed unbind for a dead binding has run. The
                // catch below handles that.
                unbindService(connection);
            }
        } catch (Exception e) {

            Logger.error(TAG_Class + "cannot unbind service, e:{}", e.toString());
        }
        // The final step runs 300 ms later as a message, so it comes after the message being
        // handled now. It needs the handler to still be set.
        handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Timer_finish_1,300);
    }

    /**
     * The activity is started through a PendingIntent that is sent right away. FLAG_UPDATE_CURRENT
     * replaces the extra of an existing PendingIntent with request code 0, so the activity
     * receives the latest reason string.
     */
    private void intentToActivity(String e) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra(MainActivity.BundleServiceFramework, e);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            MainApplication.Logger.warn("sende PendingIntent  was:{}",e);
            pendingIntent.send();

        } catch (PendingIntent.CanceledException ex) {
            MainApplication.Logger.warn("PendingIntent.CanceledException {}", ex.toString());
        }
    }


   private void createNotificationChannel() {
        // Notification channels exist only from API 26, so below that the notification is posted
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            // IMPORTANCE_LOW shows the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_ID.NOTIFICATION_Channel_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // The lookup can return null, in which case no channel is created and notifications
            // posted to "sytaVik" will not show on Android O and later.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Rebuilds the builder field from scratch on every call. The content text holds the local IP
     * as it is at this moment, or an empty string if none is found.
     */
    private void showNotification() {

        PendingIntent clkIntent;

        // Tapping the notification opens the start screen.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(ACTION.MAIN_ACTION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setPackage(getPackageName());


        // From API 31, a PendingIntent must be flagged as mutable or immutable. Older versions
        // take 0 here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            clkIntent = PendingIntent.getActivity(
                    this, 0, intent, PendingIntent.FLAG_MUTABLE);
        }
        else {
            clkIntent = PendingIntent.getActivity(
                    this, 0, intent, 0);
        }
        builder = new NotificationCompat.Builder(this, NOTIFICATION_ID.NOTIFICATION_Channel_ID)
                .setContentTitle(getString(R.string.app_name) + " V" + version)
                .setTicker(getString(R.string.notification_ticker))
                .setSound(null).setSilent(true)
                .setContentText(String.format(getString(R.string.notification_text_Main), getLocalIpAddress()))
                .setSmallIcon(R.drawable.ic_logo_sytavik_schwarz_weiss)
                .setColor(ContextCompat.getColor(this, R.color.colorknXpressoGruen))
                .setContentIntent(clkIntent)
        ;


        // The large icon and the copy action are set inside the try. If either step throws, the
        // builder keeps everything set above it and can still be built.
        try {
            Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notication_big);
            // The bitmap is scaled to 128 by 128 pixels without filtering.
            iconBitmap = Bitmap.createScaledBitmap(iconBitmap, 128, 128, false);
            builder.setLargeIcon(iconBitmap);



            // The copy action button is added only on API 26 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Add an action button to copy Log files
                Intent intent_StopService = new Intent(this, ServiceFramework.class);
                intent_StopService.setAction(ACTION.ACTION_COPY_LOGGER_FILES);
                intent_StopService.setPackage(getPackageName());

                PendingIntent stopPendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    stopPendingIntent = PendingIntent.getService(this, 0, intent_StopService, PendingIntent.FLAG_MUTABLE);
                }
                else {
                    stopPendingIntent = PendingIntent.getService(this, 0, intent_StopService, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                NotificationCompat.Action action = new NotificationCompat.Action(
                        null, getString(R.string.notification_text_copy_Logger_Files), stopPendingIntent);
                builder.addAction(action);
            }
        }
        catch (Exception e) {
            MainApplication.Logger.error(TAG_Class + "bei setLageIcon beim Notification bilder  e:{}", e.toString());
        }
    }

    private void wahrscheinlich_vom_Anwender_gestartet() {
        Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.TOAST_APP_Start),
                Toast.LENGTH_LONG).show();
        if (connection != null) {
            // A separate main-looper Handler is used, so the unbind one second later does not
            // depend on the handler field or on its pending messages being cleared.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    // Any exception here, for example because the connection is already unbound,
                    // is ignored.
                    unbindService(connection);
                }
                catch (Exception ignore) {
                }
            }, 1000);
        }
        messenger_sytaVik = null;
    }


    private void initWebServer() {

        String language = getString(R.string.language);

        AssetManager am = getAssets();
        // The same port as the localhost URL that the handler opens when no access token is
        // stored.
        int port = 9000;

        webServer = new WebServer(language, port, am, getApplicationContext());

        Logger.info(TAG_Class + "init Sonos: port: {}", port);
    }

    private void startWebServer() {
        // isStarted is static, so a second instance does not start another server on the same
        // port.
        if (isStarted) return;

        if (webServer != null) {
            // The token is loaded before start, so hasAccessToken answers from storage when the
            // handler checks it.
            webServer.loadAccessToken();

            try {
                if (!webServer.isAlive()) {
                    webServer.start();
                    // Set only after start() returns. If start throws, the flag stays false, and
                    // stopWebServer will later skip this server.
                    isStarted = true;
                    Logger.info("start Sonos succeeded.");
                }
                else {
                    Logger.error("Web Servber is Alive");
                }
            } catch (Exception e) {
                Logger.error(TAG_Class + "start Sonos failed: {}", e.toString());
            }
        }
    }

    private void stopDeviceMain() {
        // finish_Sonos is called on each device, but the list itself is kept.
        for (IDevice d : devices) {
            d.finish_Sonos();
        }
    }

    private void stopWebServer() {
        // Does nothing unless this process recorded a successful start. After the server is
        // stopped, the field is set to null.
        if (!isStarted) return;
        if (webServer != null) {
            webServer.stop();
            webServer = null;
        }
    }

    private void initBroadcastReceiverNetworkStateChanged() {
         final IntentFilter filter = new IntentFilter();
        // The receiver only logs connectivity changes. Nothing else in the service reacts to them.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        broadcastReceiverNetworkState = new BroadcastReceiver() {
            public void onReceive(Context context, final Intent intent) {
                String action = intent.getAction();
                if((action != null) && action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    Logger.info(TAG_Class + "connection to network has been changed : {}",
                            intent.getStringExtra(ConnectivityManager.EXTRA_REASON));
                    // A missing extra counts as connected, because the default value is false.
                    boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    if(noConnectivity) {
                        Logger.error(TAG_Class + "no internet connection.");
                    }
                    else {
                        Logger.info(TAG_Class +"internet connection established.");
                    }
                }
            }
        };
        // register the broadcast receiver
        super.registerReceiver( broadcastReceiverNetworkState, filter);
    }


    /**
     * Each call with a bundle adds to deviceids and devicenames. It adds to parameters only when
     * "Parameter" is present, so the lists can differ in length. Logger_Level defaults to WARN
     * when sytaVik leaves it out on a restart.
     */
    void set_Parameters(Message msg) {
        int elementID_int = -1;

        List<String> values;
        String[] values_;
        if (msg.obj != null) {

            Bundle b = (Bundle) msg.obj;
            // bei restart nicht immer mit gesendet
            String logger_Level = b.getString(BUNDEL_Logger_Level, "WARN");
            // The level from the bundle takes effect before anything else in this message is
            // handled.
            MainApplication.setLoggerLevel(logger_Level);

            values_ = b.getStringArray(BUNDEL_Parameter);
            if (values_ != null) {
                // Arrays.asList gives a fixed-size list view backed by the received array.
                values = Arrays.asList(values_);
                parameters.add(values);
            }

            // getInt returns 0 when the key is missing, so -1 remains only when msg.obj is null. A
            // bundle without an id therefore records device id 0.
            elementID_int = b.getInt(BUNDEL_Element_ID);
            deviceids.add(elementID_int);

            String device= b.getString(BUNDEL_APP_Name_ggf_Geraet);
            devicenames.add(device);
        }
        else {
            values_ = null;
        }


        // When no parameter array arrived, the else branch logs the "without ID" error even though
        // an element id may have been read.
        if (values_ != null) {
            if (elementID_int != -1) {
                // With at least four values the first four are logged, and with fewer only the id
                // is logged.
                if (values_.length >= 4)
                    Logger.info(TAG_Class +"Message "
                                       + "WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter received"
                            + "  {}" + "   {}" + "   {}" + "   {}"
                            + "    ,ID:{}", values_[0], values_[1], values_[2], values_[3], elementID_int);
                else
                    Logger.info(TAG_Class + "Message "
                                         + "WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter received"
                             + "  ,ID:{}", elementID_int);
            }
        } else {
            Logger.error(TAG_Class +"Message "
                                   + "WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter received without"
                                   + " ID:{}", elementID_int);
        }
    }





    /**
     * Names, types and flags travel in one bundle, and the device id goes in arg1. A null name
     * array returns without sending anything, while null types or flags are passed on as they are.
     */
    void send_to_sytaVik_set_Objectname(final int deviceID,
                                          String[] Objekt_Name, final int[] Objekt_Type,
                                          int[] Objekt_Flags) {
        Bundle bundle;

        if (Objekt_Name == null)
            return;

        try {
            bundle = new Bundle();
            bundle.putStringArray(BUNDEL_Objekt_NAME, Objekt_Name);
            bundle.putIntArray(BUNDEL_Objekt_Type, Objekt_Type);
            bundle.putIntArray(BUNDEL_Objekt_Flag, Objekt_Flags);
            send_to_sytaVik(Message.obtain(null, WHAT__sytaVik_____von__EXTERN_set_Objektname, deviceID, 0, bundle));
        } catch (Exception e) {
            Logger.error(TAG_Class + "Fehler be end_to_sytaVik_get_Parameter e:{}", e.toString());
        }
    }


    void send_to_sytaVik(int command, Integer deviceid) {
        // deviceid is unboxed into arg1, so a null Integer throws NullPointerException here before
        // anything is sent.
        Message msg = Message.obtain(null, command, deviceid, 0);
        send_to_sytaVik(msg);
    }


    /**
     * replyTo is always set, so sytaVik can answer this service. With no connection the message
     * is dropped and logged.
     */
    void send_to_sytaVik(Message msg) {
        try {
            msg.replyTo = messenger;
            if (messenger_sytaVik != null) {
                messenger_sytaVik.send(msg);
            }
            else Logger.error(TAG_Class + "could not send to sytaVik, what:{} messenger_sytaVik == null", msg.what);
        }
        catch (RemoteException e) {
            Logger.error(TAG_Class + "exception sending to sytaVik, what:{}  e:{}", msg.what, e.toString());
        }
    }

    /**
     * App name, package name and this class's name identify the plugin to sytaVik. They are used
     * in the bind intent and in every get_Parameter request.
     */
    private Bundle setBundelInfo() {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDEL_APP_Name, getApplicationContext().getResources().getString(R.string.app_name));
        bundle.putString(BUNDEL_Package_Name, getPackageName());
        bundle.putString(BUNDEL_Service_Name, NameService);
        return bundle;
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order. For example, an
     * interface whose only addresses are IPv6 is skipped and the first IPv4 on a later interface
     * is returned. toUpperCase changes only the letters of IPv6 text, which is never returned.
     */
    static String getLocalIpAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        if (sAddr != null) {
                            sAddr = sAddr.toUpperCase();
                        }
                        boolean isIPv4 = !addr.isLoopbackAddress() && (addr instanceof Inet4Address);
                        if (isIPv4) {
                            return sAddr;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // On any exception, the error is logged and the method falls through to return an
            // empty string.
            Logger.error("cannot determine local ip address: {}", ex.toString());
        }
        return "";
    }
} // end service
