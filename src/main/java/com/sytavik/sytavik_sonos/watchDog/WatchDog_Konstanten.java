/*
 * Integer message codes and String keys shared by WatchDog and the watchdog app. Codes 100 and 101
 * stay inside WatchDog's own handler, while the 1000-range codes travel over Messenger IPC.
 */
package com.sytavik.sytavik_sonos.watchDog;

public class WatchDog_Konstanten {

    //sytaVik
    static final int WatchDog___To_____Clint_Request                = 1004;
    /**
     * Internal timer steps: 100 launches the app, and 101 binds 2000 ms later.
     */
    static final int WatchDog___To_____WatchDog_Timer_Start         = 100;
    static final int WatchDog___To_____WatchDog_Timer_Start_Teil_2  = 101;
    static final int WatchDog___From___Clint_Abmeldung              = 1001;
    static final int WatchDog___From___Clint_Anmeldung              = 1000;
    static final int WatchDog___From___Clint_Acknowledge            = 1003;

//Bundel

    public static final String BundleFinish                = "Finish";
    /**
     * Launch-intent extra key used by the start step.
     */
    public static final String BundleStart                 = "Start";
    public static final String BundleAppName               = "BundleAppName";
    public static final String BundleAppVersion            = "BundleAppVersion";
    public static final String Start_durch_von_WatchDog    = "WatchDog";  // Ist ein Intentparameter, der vom WatchDog ausgewertet wird.
    public static final String Start_durch_anderes_APP     = "APP"; // Ist ein Intentparameter, der vom WatchDog ausgewertet wird.

    /**
     * Bundle key under which send_to_watchDog puts the message's original string payload.
     */
    public static final String BundleNameValue = "Value";
}
