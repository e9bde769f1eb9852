/*
 * Start screen that shows the framework service's state and the app version, asks for runtime
 * permissions and starts ServiceFramework as a foreground service. onCreate reads intent extras to
 * pick a mode: a "profile" extra from the current user, a watchdog finish request that stops the
 * service, a watchdog start, or framework messages saying sytaVik is missing or connected. Unless
 * it is closing because sytaVik is connected, it schedules itself to close after 33 s and may show
 * a dialog asking to exempt the app from battery optimization. The static handler, close task and
 * dialog flag are shared across activity instances, so a later launch can cancel or run an earlier
 * one's close task.
 */
package com.sytavik.sytavik_sonos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.sytavik.sytavik_sonos.watchDog.WatchDog_Konstanten;

public class MainActivity extends AppCompatActivity
{

  /**
   * Request code matched in onRequestPermissionsResult.
   */
  public final int MY_PERMISSIONS_REQUEST = 201;
  /**
   * Intent extra key whose value is compared with the two Start_durch_ constants below.
   */
  public static final String BundleServiceFramework = "Framework";
  static final String Start_durch_activity_beenden_weil_mit_sytaVik_verbunden = "beenden";
  static final String Start_durch_kein_sytaVik_vorhanden = "kein_sytavik";
  /**
   * True once permissions are not needed or the request has been answered; onCreate starts the
   * service only when both this and serviceStarten are true.
   */
  private boolean isPermissionsOK = false;
  /**
   * Cleared when the screen is only meant to show a message, so neither onCreate nor the
   * permission result starts the service.
   */
  private boolean serviceStarten = true;

  /**
   * Static so that a later onCreate, possibly in a new instance, can cancel or run the close task
   * posted by an earlier one.
   */
  private static Handler handlerTimer;
  private static Runnable closeTask;
  /**
   * True while the battery-optimization dialog is showing; a close request then finishes only this
   * activity and leaves the task in place.
   */
  private static boolean isDialog;


  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    MainApplication.Logger.info("onDestroy");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    MainApplication.Logger.info("onCreate isRun:{}", ServiceFramework.isRunning);

    setContentView(R.layout.activity_main);
    MainActivity.setFullScreen(this);
    UserHandle userHandle = null;
    TextView textViewServiceStart = findViewById(R.id.textViewStartScreen);
    // When the service already runs, no permissions are requested and isPermissionsOK stays false,
    // so onCreate itself does not call starteService.
    if (ServiceFramework.isRunning)
    {
      if (textViewServiceStart != null)
        textViewServiceStart.setText(R.string.Meldung_auf_Startbildschirm_Service_laeuft);
    }
    else
    {
      if (textViewServiceStart != null)
        textViewServiceStart.setText(R.string.Meldung_auf_Startbildschirm_warten_auf_sytavik);

      // Runtime permissions exist from API 23; on older systems they are granted at install, so
      // the flag is set directly.
      if (shouldAskPermissions())
      {
        askPermissions();
      }
      else
        isPermissionsOK = true;
    }

    TextView textViewStartNotKnxponso = findViewById(R.id.textViewStartNurSytavik);


    getInfo(this);

    Intent intent = getIntent();
    if (intent != null)
    {
      if (intent.hasExtra("profile"))
      {
        // API 33 has the typed getParcelableExtra; older versions use the untyped one through
        // getUserHandle, and below API 23 userHandle stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
          userHandle = intent.getParcelableExtra("profile", UserHandle.class);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
          userHandle = getUserHandle(intent);
        }

        if (userHandle != null)
        {
          // Only a handle equal to this process's user counts as a start by the user; then, if the
          // service is not running, serviceStarten is cleared and the screen only explains the
          // state.
          if (userHandle.equals(android.os.Process.myUserHandle()))
          {
            MainApplication.Logger.error("von User gestartet");
            if (ServiceFramework.isRunning)
            {
              if (textViewServiceStart != null)
                textViewServiceStart.setText(R.string.Meldung_auf_Startbildschirm_Service_laeuft);
            }
            else
            {
              if (textViewServiceStart != null)
                textViewServiceStart.setText(R.string.Meldung_auf_Startbildschirm_Service_laeuft_nicht);
              serviceStarten = false;
            }

            if(!ServiceFramework.isRunning)
                textViewStartNotKnxponso.setText(R.string.Meldung_auf_Startbildschirm_Service_sytaVik);
          }
        }
      }

      // A finish request from the watchdog sends STOP_Service to the service, removes the task and
      // posts a System.exit task with a 500 ms delay.
      String Finish = intent.getStringExtra(WatchDog_Konstanten.BundleFinish);
      if (Finish != null)
      {
        MainApplication.Logger.warn("WatchDog APP soll beendet werden von:{}", Finish);
        Intent serviceIntent = new Intent(this, ServiceFramework.class);
        serviceIntent.setAction(Externe_APPs_Konstanten.ACTION.STOP_Service);
        startService(serviceIntent);


        finishAndRemoveTask();

        handlerTimer = new Handler(Looper.getMainLooper());
        closeTask = () -> System.exit(0);
        handlerTimer.postDelayed(closeTask, 500);

      }
      else
      {
        String start = intent.getStringExtra(WatchDog_Konstanten.BundleStart);
        // A watchdog start only logs, then falls through to the timed close and the service start
        // below.
        if (start != null && start.equals(WatchDog_Konstanten.Start_durch_von_WatchDog))
        {
          MainApplication.Logger.warn("WatchDog APP soll gestartet werden");
        }
        else
        {
          String Framework = intent.getStringExtra(BundleServiceFramework);
          // When sytaVik is missing, the screen explains it and serviceStarten is cleared, but the
          // timed close below still runs.
          if (Framework != null && Framework.equals(Start_durch_kein_sytaVik_vorhanden))
          {
            MainApplication.Logger.info("Activity sytaVik nicht vorhanden");

            if (textViewServiceStart != null)
              textViewServiceStart.setText(getString(R.string.Meldung_auf_Startbildschirm_sytavik_nicht_vorhanden));

            textViewStartNotKnxponso.setText(R.string.Meldung_auf_Startbildschirm_Service_sytaVik);
            serviceStarten = false;
          }
          else
          {
            // When sytaVik is connected, the activity closes now. A pending close task is
            // cancelled and, unless the battery dialog is open, run at once; with the dialog open,
            // only this activity finishes.
            if (Framework != null && Framework.equals(Start_durch_activity_beenden_weil_mit_sytaVik_verbunden))
            {
              MainApplication.Logger.info("Activity beenden");
              if (closeTask != null && handlerTimer != null)
              {
                handlerTimer.removeCallbacks(closeTask);
                if (!isDialog)
                  closeTask.run();
                closeTask = null;
              }

              if (!isDialog)
              {
                finishAffinity();
                finishAndRemoveTask();
              }
              else
                finish();
              // Returning skips the timed close, the service start and the battery check.
              return;
            }
          }
        }
      }

      MainApplication.Logger.info("Activity nach zeit beenden");
      // An earlier launch's close task is replaced, so the 33 s count from this launch
      if (closeTask != null && handlerTimer != null)
        handlerTimer.removeCallbacks(closeTask);
      handlerTimer = new Handler(Looper.getMainLooper());
      // Closes every activity of this affinity and removes the task.
      closeTask = () ->
      {
        finishAffinity();
        finishAndRemoveTask();
      };

      handlerTimer.postDelayed(closeTask, 33000);

      if (serviceStarten && isPermissionsOK)
        starteService();

    }


    // A battery-optimization exemption can only be requested from API 23; devices without a
    // battery never see the dialog.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (!pm.isIgnoringBatteryOptimizations(getPackageName())) //Check if already ignoring the optimization
      {
        if (hasDeviceBattery())
        {
          isDialog = true;
          // OK opens the system screen that asks to exempt this package and then closes the app;
          // cancelling only clears isDialog.
          AlertDialog alertDialog = new AlertDialog.Builder(this)
              .setTitle(getString(R.string.Meldung_Dialog_BatterieoptiemierungTitle))
              .setMessage(getString(R.string.Meldung_Dialog_BatterieoptiemierungText))
              .setPositiveButton("Ok", (dialog, which) ->
              {
                Intent intent1 = new Intent();
                intent1.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                intent1.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                startActivity(intent1);

                isDialog = false;
                finishAffinity();
                finishAndRemoveTask();
              })
              .setOnCancelListener(dialog -> isDialog = false)
              .show();

          TextView textView = alertDialog.findViewById(android.R.id.message);
          // The size in pixels is read before setTextSize(15), which is in sp, so the icon is
          // scaled from the original size: e.g. 42 px gives an 84 × 84 icon.
          int sizeMessage = (int)textView.getTextSize();
          textView.setTextSize(15);

          @SuppressLint({"UseCompatLoadingForDrawables", "ResourceType"}) Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notication_big);
          Drawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, sizeMessage * 2, sizeMessage * 2, false));

          alertDialog.setIcon(drawable);
        }
      }
    }
  }


  /**
   * Reads this package's PackageInfo, shows "V" plus its versionName and logs it; returns null
   * when the lookup throws NameNotFoundException. The API 33 overload takes PackageInfoFlags
   * instead of an int.
   */
  static PackageInfo getInfo(MainActivity main)
  {
    PackageInfo info = null;
    try
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      {
        info = main.getPackageManager().getPackageInfo(main.getPackageName(), PackageManager.PackageInfoFlags.of(0));
      }
      else
      {
        info = main.getPackageManager().getPackageInfo(main.getPackageName(), 0);
      }

      TextView textViewVersion = main.findViewById(R.id.textViewVersion);
      if (textViewVersion != null)
        textViewVersion.setText("V" + info.versionName);

      MainApplication.Logger.info("Vorlauf Start {} V{}", main.getResources().getString(R.string.app_name), info.versionName);

    }
    catch (PackageManager.NameNotFoundException e)
    {
      MainApplication.Logger.error("onCreatePermissions -------------    ", e);
    }
    return info;
  }

  /**
   * Hides the status and navigation bars (a swipe shows them briefly), hides whichever kind of
   * action bar the activity has, and sets FLAG_SECURE so the window content is kept out of
   * screenshots and non-secure displays.
   */
  public static void setFullScreen(Activity activity)
  {

    final Window window = activity.getWindow();

    WindowCompat.setDecorFitsSystemWindows(window, false);
    WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());
    windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
    windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    if (activity instanceof AppCompatActivity)
    {
      ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
      if (actionBar != null)
      {
        actionBar.hide();
      }
    }
    else
    {
      android.app.ActionBar actionBar = activity.getActionBar();
      if (actionBar != null)
      {
        actionBar.hide();
      }
    }

    activity.getWindow().setFlags
            (WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

  }


  /**
   * Untyped getParcelableExtra, used for systems before API 33.
   */
  @RequiresApi(api = Build.VERSION_CODES.M)
  private UserHandle getUserHandle(Intent intent)
  {
    return intent.getParcelableExtra("profile");
  }

  /**
   * Does nothing when the service already runs. The version name is passed as the "VERSION" extra;
   * from API 26 the service is started as a foreground service through MainActivityApiHelper.
   */
  private void starteService()
  {

    if (ServiceFramework.isRunning)
      return;

    PackageInfo info = MainActivity.getInfo(this);

    try
    {
      Intent serviceIntent = new Intent(this, ServiceFramework.class);
      serviceIntent.setPackage(getPackageName());
      serviceIntent.putExtra("VERSION", info.versionName);
      serviceIntent.setAction(Externe_APPs_Konstanten.ACTION.STARTFOREGROUND_ACTION);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
        MainActivityApiHelper.startForegroundService(MainActivity.this, serviceIntent);
      }
      else
      {
        startService(serviceIntent);
      }
    }

    catch (Exception e)
    {
      MainApplication.Logger.error("starteService Error e:", e);
    }
  }

  /**
   * Checks if the device has a battery.
   *
   * @return True if the device has a battery, otherwise false
   */
  private boolean hasDeviceBattery()
  {

    // A null receiver registers nothing and returns the current sticky battery intent, or null if
    // there is none; EXTRA_PRESENT defaults to true when it is absent.
    Intent intent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    if (intent == null)
    {
      return false;
    }
    else
    {
      return intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
    }
  }

  protected boolean shouldAskPermissions()
  {
      // LOLLIPOP_MR1 is API 22, so this is true from API 23 on.
      return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
  }

  protected void askPermissions()
  {
    String[] permissions;
    // API 33 and later ask for the notification permission, and below API 30 for storage read and
    // write; API 30 to 32 passes one empty name, which the result handler skips when logging
    // denials.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      permissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};
    else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
      permissions = new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    else
      permissions = new String[]{""};

    MainActivityApiHelper.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST);
  }

   @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    if (MY_PERMISSIONS_REQUEST == requestCode)
    {
      if (grantResults.length == 0)
      {
        MainApplication.Logger.warn("Permission nOK");
      }
      else
      {
        // Logs each permission that was not granted; denials do not block the service start below.
        for (int i = 0; i < permissions.length; i++)
        {
          if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
          {
            if(!permissions[i].isEmpty())
              MainApplication.Logger.warn("Permission: {}  ist nicht garantiert", permissions[i]);
          }
        }
      }
    }
    // Set even when permissions were denied or the request code differs, so the service start here
    // depends only on serviceStarten.
    isPermissionsOK = true;

    if (serviceStarten)
      starteService();
  }


}
