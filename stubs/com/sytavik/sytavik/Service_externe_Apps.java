package com.sytavik.sytavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the sytaVik host app's service that the plug-in binds to (ServiceFramework.bind_to_Service).
 * It is no Android service: its Messenger's binder is handed to Robolectric for that component. It
 * answers as the host does: on 102 it sends each of its devices as 100, then 123 (this host has no
 * licence, always); it keeps what 107, 101, 103 and 121 tell it and prints each; it answers 119 with
 * 120. Object values (108), the finish (105) and a logger level (126) are sent on request.
 */
public class Service_externe_Apps implements Handler.Callback {
    public static final ComponentName COMPONENT =
            new ComponentName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");

    /** One device of the host: its Element_ID, device name and parameter array. */
    public static class Device {
        final int elementId;
        final String name;
        final String[] parameters;

        public Device(int elementId, String name, String... parameters) {
            this.elementId = elementId;
            this.name = name;
            this.parameters = parameters;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private final Messenger messenger = new Messenger(handler);
    private final List<Device> devices = new ArrayList<>();
    private Messenger plugin;

    public boolean answerKeepAlive = true;
    public String loggerLevel = "INFO";
    public final List<Bundle> requests = new ArrayList<>();
    public final Map<Integer, String[]> objectNames = new HashMap<>();
    public final Map<Integer, int[]> objectTypes = new HashMap<>();
    public final Map<Integer, int[]> objectFlags = new HashMap<>();
    /** Element_ID to (object index to the last value received). */
    public final Map<Integer, Map<Integer, String>> values = new HashMap<>();
    public final Map<Integer, String> infos = new HashMap<>();
    public final Map<String, String> imageUrls = new HashMap<>();
    public final List<String> received = new ArrayList<>();
    public int keepAlives;

    /** Hands this host's binder to Robolectric for the component that the plug-in binds. */
    public static Service_externe_Apps register(Application application, Device... devices) {
        Service_externe_Apps host = new Service_externe_Apps();
        host.devices.addAll(Arrays.asList(devices));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(COMPONENT), COMPONENT, host.messenger.getBinder());
        return host;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // the plug-in's own messages carry its Messenger; its devices' messages carry this host's
        if (msg.what == 102 || msg.what == 119) plugin = msg.replyTo;
        Bundle b = msg.obj instanceof Bundle ? (Bundle) msg.obj : new Bundle();
        switch (msg.what) {
            case 102:
                requests.add(b);
                print("102 parameters requested by " + b.getString("Package_Name"));
                // the host is another process: its answer comes a little later
                handler.postDelayed(this::sendParameters, 100);
                break;
            case 107:
                objectNames.put(msg.arg1, b.getStringArray("Objekt_NAME "));
                objectTypes.put(msg.arg1, b.getIntArray("Objekt_Type"));
                objectFlags.put(msg.arg1, b.getIntArray("Objekt_Flag"));
                print("107 device " + msg.arg1 + " objects " + Arrays.toString(objectNames.get(msg.arg1)));
                break;
            case 101:
                values.computeIfAbsent(msg.arg1, k -> new HashMap<>()).put(msg.arg2, b.getString("Objekt_Wert_to_sytaVik"));
                print("101 device " + msg.arg1 + " object " + msg.arg2 + " = '" + b.getString("Objekt_Wert_to_sytaVik") + "'");
                break;
            case 103:
                infos.put(msg.arg1, b.getString("Info"));
                print("103 device " + msg.arg1 + " info " + b.getString("Info"));
                break;
            case 121:
                imageUrls.put(b.getString("Name_WebView"), b.getString("URL_WebView"));
                print("121 web view " + b.getString("Name_WebView") + " image " + b.getString("URL_WebView"));
                break;
            case 119:
                keepAlives++;
                if (answerKeepAlive) send(Message.obtain(null, 120));
                break;
            default:
                print(msg.what + " received");
        }
        return true;
    }

    private void sendParameters() {
        for (Device d : devices) {
            Bundle p = new Bundle();
            p.putStringArray("Parameter", d.parameters);
            p.putInt("Element_ID", d.elementId);
            p.putString("Geraet", d.name);
            p.putString("Logger_Level", loggerLevel);
            send(Message.obtain(null, 100, p));
        }
        if (!devices.isEmpty()) send(Message.obtain(null, 123));
    }

    /** Sends object values for one device (108): a value and an update flag per object. */
    public void sendValues(int elementId, String[] objectValues, boolean[] update) {
        Bundle b = new Bundle();
        b.putInt("Element_ID", elementId);
        b.putStringArray("Objekt_Wert_from_sytaVik", objectValues);
        b.putBooleanArray("Objekt_update_from_sytaVik", update);
        send(Message.obtain(null, 108, b));
    }

    /** Sends one object's value (108), the other objects not flagged. */
    public void sendValue(int elementId, int objectIndex, String value) {
        String[] objectValues = new String[objectNames.getOrDefault(elementId, new String[26]).length];
        boolean[] update = new boolean[objectValues.length];
        objectValues[objectIndex] = value;
        update[objectIndex] = true;
        sendValues(elementId, objectValues, update);
    }

    public void sendLoggerLevel(String level) {
        Bundle b = new Bundle();
        b.putString("Logger_Level", level);
        send(Message.obtain(null, 126, b));
    }

    public void sendFinish() {
        send(Message.obtain(null, 105));
    }

    private void send(Message msg) {
        msg.replyTo = messenger;
        try {
            if (plugin != null) plugin.send(msg);
        } catch (RemoteException e) {
            print("cannot send " + msg.what + ": " + e);
        }
    }

    private void print(String line) {
        received.add(line);
        System.out.println("[sytaVik] " + line);
    }
}
