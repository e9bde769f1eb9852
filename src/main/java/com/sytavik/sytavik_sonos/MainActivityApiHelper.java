/*
 * Static wrappers that keep calls to newer Android APIs in one place, with each @RequiresApi
 * giving the level its caller must check. MainActivity uses the foreground-service start and the
 * permission request. The other helpers take a ServiceFramework or build a NotificationChannel.
 */
package com.sytavik.sytavik_sonos;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

public final class MainActivityApiHelper
{

  @RequiresApi(api = Build.VERSION_CODES.O)
  public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance)
  {
    return new NotificationChannel(id, name, importance);
  }

  @RequiresApi(api = Build.VERSION_CODES.O)
  public static ComponentName startForegroundService(MainActivity mainActivity, Intent serviceIntent)
  {
    return mainActivity.startForegroundService(serviceIntent);
  }

  @RequiresApi(api = Build.VERSION_CODES.O)
  public static Object getSystemServiceFromFramework(ServiceFramework serviceFramework, Class serviceName)
  {
    return serviceFramework.getSystemService(serviceName);
  }


  /**
   * Activity.requestPermissions exists from API 23; MainActivity calls this only after
   * shouldAskPermissions confirms that level.
   */
  public static void requestPermissions(@NonNull MainActivity mainActivity, @NonNull String[] permissions, int requestCode)
  {
    mainActivity.requestPermissions(permissions, requestCode);
  }

  @RequiresApi (api = Build.VERSION_CODES.N)
  public static void stopForegroundFromFramework(@NonNull ServiceFramework serviceFramework, int flag)
  {
    serviceFramework.stopForeground(flag);
  }

}
