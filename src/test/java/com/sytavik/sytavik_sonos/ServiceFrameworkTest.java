/*
 * Checks the first contact between ServiceFramework and the host app. With a registered host, the
 * start sends an application request and one device's object list. When the host cannot be bound,
 * the service opens the start screen instead. Each test starts the service through Rig and reads
 * what the host received or what the app started, and the tearDown ends the service after each
 * test.
 */
package com.sytavik.sytavik_sonos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.sytavik.sytavik.Service_externe_Apps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServiceFrameworkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ServiceFramework> service;

    @After
    public void tearDown() {
        // Runs even when an assertion failed, so the next test starts without a running service.
        Rig.stop(service);
    }

    @Test
    public void joinsHostAndSendsTheDeviceObjects() {
        Service_externe_Apps host = Service_externe_Apps.register(app, new Service_externe_Apps.Device(7, "Sonos", Rig.KITCHEN));
        service = Rig.start();

        // The host records each request bundle in arrival order; the first one names this app, its
        // package and the service class to call back.
        Bundle request = host.requests.get(0);
        assertEquals("sytaVik Sonos", request.getString("APP_Name"));
        assertEquals("com.sytavik.sytavik_sonos", request.getString("Package_Name"));
        assertEquals(ServiceFramework.class.getName(), request.getString("Service_Name"));

        String[] names = host.objectNames.get(7);
        assertEquals(26, names.length);
        assertEquals(app.getString(R.string.Object_SONOS_VOLUME), names[0]);
        assertEquals(app.getString(R.string.Object_SONOS_IN_GROUP), names[25]);
        // Only the first four entries of the type and flag arrays are compared.
        assertArrayEquals(new int[]{5, 1, 3, 5}, java.util.Arrays.copyOf(host.objectTypes.get(7), 4));
        assertArrayEquals(new int[]{29, 29, 29, 11}, java.util.Arrays.copyOf(host.objectFlags.get(7), 4));
        assertEquals("Kitchen:NOK", host.infos.get(7));
    }

    @Test
    public void refusedBindOpensStartScreenWithNotPresentTexts() {
        // Robolectric then refuses the bind to the host, so the service must fall back to opening
        // MainActivity with "Framework" = "kein_sytavik".
        shadowOf(app).declareComponentUnbindable(Service_externe_Apps.COMPONENT);
        service = Rig.start();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("kein_sytavik", opened.getStringExtra("Framework"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertEquals(app.getString(R.string.Meldung_auf_Startbildschirm_sytavik_nicht_vorhanden),
                ((TextView) activity.findViewById(R.id.textViewStartScreen)).getText().toString());
        assertEquals(app.getString(R.string.Meldung_auf_Startbildschirm_Service_sytaVik),
                ((TextView) activity.findViewById(R.id.textViewStartNurSytavik)).getText().toString());
        activity.onRequestPermissionsResult(activity.MY_PERMISSIONS_REQUEST, new String[0], new int[0]);
        assertNull(shadowOf(activity).getNextStartedService());
    }
}
