/*
 * Sets up logback logging when the app process starts: it picks a log folder on external storage
 * and publishes that folder and a log file name as system properties under keys from string
 * resources. It then fetches the shared logger and the root logger and sets the root level to
 * INFO. setLoggerLevel lets other code change that level later.
 */
package com.sytavik.sytavik_sonos;

import android.app.Application;
import android.os.Build;
import android.os.Environment;

import ch.qos.logback.classic.Level;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainApplication extends Application {

    public  static           org.slf4j.Logger         Logger;
    private static           ch.qos.logback.classic.Logger rootLogger;

    public MainApplication() {
        super();
    }

    @Override
    public void onCreate(){
        super.onCreate();

        String pathLogger = getPfadLogger();
        // Without external storage there is no log folder; copying the log files then reports it
        if( pathLogger != null ) {
            // Both properties are set before LoggerFactory is first used below, so a logging
            // configuration that refers to them can resolve them.
            System.setProperty(getString(R.string.key_LogHome), pathLogger);
        }
        System.setProperty(getString(R.string.key_Filneme_Log), getString(R.string.app_name) + "_log" );

        Logger     = LoggerFactory.getLogger( "" );
        rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        setLoggerLevel( "INFO" );
    }

    /**
     * Does nothing until onCreate has stored the root logger; logback's Level.toLevel falls back
     * to DEBUG for an unknown name.
     */
    static void setLoggerLevel( String level ) {
        if( rootLogger != null ) {
            rootLogger.setLevel(Level.toLevel(level));
        }
    }

    /**
     * Below API 29 this uses a subfolder of the public external storage, and from 29 the app's own
     * external files folder, which can be null; a non-null result always ends with a separator.
     */
    private String getPfadLogger() {
        String result = null;
        if (Build.VERSION.SDK_INT < 29){
            result = Environment.getExternalStoragePublicDirectory("_sytaVik/Logger/") + File.separator;
        } else {
            File ret = getExternalFilesDir("");
            if( ret != null ) {
                result = ret + File.separator;
            }
        }
        return result;
    }
}
