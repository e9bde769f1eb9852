/*
 * Drives MainActivity under Robolectric through each way it can be opened: from the launcher, with
 * the Finish, profile or Framework extras, and with the battery dialog open. Each test launches
 * the activity with a chosen intent. It then reads the text views, the requested permission and
 * the started service or activity intents from Robolectric's shadows. On the start path the order
 * matters: the notification permission is requested first, and only the granted result starts
 * ServiceFramework in the foreground. Main-looper time is advanced by hand to reach the timed
 * close and to run the dialog's button click.
 */
package com.sytavik.sytavik_sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the activity through create, start and resume with the given intent, so its texts and
     * any permission request exist before the test reads them.
     */
    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startScreenAsksPermissionThenStartsServiceInForeground() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        assertEquals(app.getString(R.string.Meldung_auf_Startbildschirm_warten_auf_sytavik), text(activity, R.id.textViewStartScreen));
        assertEquals("V1.0", text(activity, R.id.textViewVersion));
        // Robolectric records the request instead of showing a prompt, so the first permission
        // asked for is read back from the shadow.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Handing in a granted result under the activity's own request code stands for the user's
        // answer; the service intent checked next follows from it.
        activity.onRequestPermissionsResult(activity.MY_PERMISSIONS_REQUEST,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(ServiceFramework.class.getName(), service.getComponent().getClassName());
        assertEquals("com.sytavik.sytavik_framework.action.startforeground", service.getAction());
        assertEquals("1.0", service.getStringExtra("VERSION"));

        // below API 23 nothing is asked, and the service starts at once
        assertEquals(ServiceFramework.class.getName(),
                shadowOf(Robolectric.buildActivity(BelowApi23.class).setup().get()).getNextStartedService().getComponent().getClassName());
    }

    /** MainActivity as on a device below API 23. */
    public static class BelowApi23 extends MainActivity {
        /**
         * Returning false skips the permission request, so setup alone must start the service, as
         * the assertion above expects.
         */
        @Override
        protected boolean shouldAskPermissions() {
            return false;
        }
    }

    @Test
    public void applicationStartsWithoutExternalStorage() {
        String key = app.getString(R.string.key_LogHome);
        // System properties live for the whole JVM, so a log-home value set by an earlier start
        // would decide the null check; clearing it first leaves only this onCreate to decide it.
        System.clearProperty(key);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        app.onCreate();
        assertNull(System.getProperty(key));
    }

    @Test
    public void startScreenClosesAfter33Seconds() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // 32 s leave the screen open and one more second, 33 in all, finishes it, which pins the
        // close delay to within a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishExtraAsksServiceToStop() {
        // With "Finish" set to "APP" the activity sends a StopService intent and finishes during
        // setup.
        MainActivity activity = launch(new Intent(app, MainActivity.class).putExtra("Finish", "APP"));
        assertEquals("StopService", shadowOf(activity).getNextStartedService().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void profileOfThisUserShowsNotRunningTextsAndStartsNoService() {
        // Passing this user's own handle as "profile" puts up the not-running texts; the empty
        // permission result below must then start nothing.
        MainActivity activity = launch(new Intent(app, MainActivity.class).putExtra("profile", Process.myUserHandle()));
        assertEquals(app.getString(R.string.Meldung_auf_Startbildschirm_Service_laeuft_nicht), text(activity, R.id.textViewStartScreen));
        assertEquals(app.getString(R.string.Meldung_auf_Startbildschirm_Service_sytaVik), text(activity, R.id.textViewStartNurSytavik));
        activity.onRequestPermissionsResult(activity.MY_PERMISSIONS_REQUEST, new String[0], new int[0]);
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void beendenClosesAtOnceOrOnlyItselfWhileBatteryDialogIsOpen() {
        Intent beenden = new Intent(app, MainActivity.class).putExtra("Framework", "beenden");
        MainActivity first = launch(new Intent(Intent.ACTION_MAIN));
        // With no dialog open, a launch with "Framework" = "beenden" finishes both the earlier
        // start screen and itself.
        MainActivity closer = launch(beenden);
        assertTrue(first.isFinishing());
        assertTrue(closer.isFinishing());

        // A sticky battery broadcast reporting a battery present makes the next launch show the
        // battery-optimisation dialog.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true));
        MainActivity withDialog = launch(new Intent(Intent.ACTION_MAIN));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.Meldung_Dialog_BatterieoptiemierungTitle), shadowOf(dialog).getTitle().toString());
        // A throwaway dialog gives the platform's message text size, and the dialog icon's bitmap
        // must be twice that wide, e.g. 28 px for a 14 px text.
        int messageSize = (int) ((TextView) new AlertDialog.Builder(withDialog).setMessage("x").show()
                .findViewById(android.R.id.message)).getTextSize();
        BitmapDrawable icon = (BitmapDrawable) ((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable();
        assertEquals(messageSize * 2, icon.getBitmap().getWidth());

        // Now the closer finishes, but the activity holding the dialog stays open until the user
        // answers.
        closer = launch(beenden);
        assertTrue(closer.isFinishing());
        assertFalse(withDialog.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent request;
        // Earlier launches also queued started activities, so they are skipped until the battery
        // request appears; its data names this package.
        do {
            request = shadowOf(app).getNextStartedActivity();
        } while (!Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(request.getAction()));
        assertEquals("package:com.sytavik.sytavik_sonos", request.getDataString());
        assertTrue(withDialog.isFinishing());
    }
}
