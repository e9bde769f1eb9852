package com.sytavik.sytavik_sonos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startScreenAsksPermissionThenStartsServiceInForeground() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(activity.getString(R.string.Meldung_auf_Startbildschirm_warten_auf_sytavik),
                ((TextView) activity.findViewById(R.id.textViewStartScreen)).getText().toString());
        assertEquals("V1.0", ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(activity.MY_PERMISSIONS_REQUEST,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(ServiceFramework.class.getName(), service.getComponent().getClassName());
        assertEquals("com.sytavik.sytavik_framework.action.startforeground", service.getAction());
        assertEquals("1.0", service.getStringExtra("VERSION"));
    }
}
