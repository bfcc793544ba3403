/*
 * Reads and writes app state flags in the default SharedPreferences, with one static getter and
 * setter per key. Each getter supplies its own default for a key that was never written. Each
 * setter writes with commit(), so the value is on disk when the call returns. The automatic mode
 * state is kept as the ordinal of AUTOMATIC_MODE_STATE rather than as a boolean.
 */
package com.welvara.hotspot.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesHelper {


    /**
     * These strings are the stored keys. Renaming one makes saved values unreachable, and its
     * getter then falls back to its default.
     */
    private static final String APPLICATION_ON = "APPLICATION_ON";
    private static final String INITIAL_CHECK_PERFORMED = "INITIAL_CHECK_PERFORMED";
    private static final String INITIAL_CHECK_PASSED = "INITIAL_CHECK_PASSED";
    private static final String AUTOSTART_HOTSPOT_ENABLED = "AUTOSTART_HOTSPOT_ENABLED";
    private static final String LAST_NETWORK_STATE_ROAMING = "LAST_NETWORK_STATE_ROAMING";
    private static final String WIFI_ENABLED_WHILE_STARTING_AP = "WIFI_ENABLED_WHILE_STARTING_AP";
    private static final String FIRST_CONFIGURATION = "FIRST_CONFIGURATION";
    private static final String ASK_FOR_RECONFIGURATION = "ASK_FOR_RECONFIGURATION";
    private static final String APP_ENABLING_HOTSPOT = "APP_ENABLING_HOTSPOT";
    private static final String APP_IN_BACKGROUND = "APP_IN_BACKGROUND";
    private static final String APPLICATION_STARTED = "APPLICATION_STARTED";

    public static boolean isApplicationOn(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so the app reads as on until setApplicationOn(false) is stored.
        return sharedPreferences.getBoolean(APPLICATION_ON, true);
    }

    public static void setApplicationOn(boolean isOn, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() blocks until the write finishes and returns whether it succeeded; the result is
        // ignored here, as in every setter below.
        sharedPreferences.edit().putBoolean(APPLICATION_ON, isOn).commit();
    }

    public static boolean isInitialCheckPerformed(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // False until setInitialCheckPerformed(true) is stored.
        return sharedPreferences.getBoolean(INITIAL_CHECK_PERFORMED, false);
    }

    public static void setInitialCheckPerformed(Context context, boolean initialCheckPerformed) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(INITIAL_CHECK_PERFORMED, initialCheckPerformed).commit();
    }

    public static boolean isInitialCheckPassed(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Kept apart from INITIAL_CHECK_PERFORMED. Both default to false, so a check can be
        // recorded as performed without being recorded as passed.
        return sharedPreferences.getBoolean(INITIAL_CHECK_PASSED, false);
    }


    /**
     * Persisted by ordinal (ENABLED 0, DISABLED 1, FORCE_QUIT 2), so reordering or inserting
     * constants changes what stored values mean.
     */
    public enum AUTOMATIC_MODE_STATE {
        ENABLED,
        DISABLED,
        FORCE_QUIT
    }

    public static void setAutostartHotspotEnabled(Context context, AUTOMATIC_MODE_STATE isAutostartHotspotEnabled) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Stores the ordinal; for example, FORCE_QUIT is written as 2.
        sharedPreferences.edit().putInt(AUTOSTART_HOTSPOT_ENABLED, isAutostartHotspotEnabled.ordinal()).commit();
    }

    public static AUTOMATIC_MODE_STATE isAutostartHotspotEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns the enum state despite the is prefix. With nothing stored, the default ordinal 0
        // gives ENABLED, and a stored 2 gives FORCE_QUIT. A stored int outside 0 to 2 would throw
        // ArrayIndexOutOfBoundsException.
        return AUTOMATIC_MODE_STATE.values()[sharedPreferences.getInt(AUTOSTART_HOTSPOT_ENABLED, AUTOMATIC_MODE_STATE.ENABLED.ordinal())];
    }

    public static void setInitialCheckPassed(Context context, boolean isInitialCheckPassed) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Written independently of INITIAL_CHECK_PERFORMED, so callers set each flag themselves.
        sharedPreferences.edit().putBoolean(INITIAL_CHECK_PASSED, isInitialCheckPassed).commit();
    }


    public static void setLastNetworkStateRoaming(Context context, boolean isNetworkStateRoaming) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(LAST_NETWORK_STATE_ROAMING, isNetworkStateRoaming).commit();
    }

    public static boolean isLastNetworkStateRoaming(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when no roaming state has been stored.
        return sharedPreferences.getBoolean(LAST_NETWORK_STATE_ROAMING, false);
    }

    public static void setWiFiEnabledWhenStartingAP(Context context, boolean isWiFiEnabledWhenStartingAP) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(WIFI_ENABLED_WHILE_STARTING_AP, isWiFiEnabledWhenStartingAP).commit();
    }

    public static boolean isWiFiEnabledWhenStartingAP(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The key string says WHILE where the method names say When; both name the same stored
        // flag, which is false by default.
        return sharedPreferences.getBoolean(WIFI_ENABLED_WHILE_STARTING_AP, false);
    }

    public static void setFirstConfiguration(Context context, boolean isFirstConfiguration) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(FIRST_CONFIGURATION, isFirstConfiguration).commit();
    }

    public static boolean isFirstConfiguration(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so a setup that never stored false reads as a first configuration.
        return sharedPreferences.getBoolean(FIRST_CONFIGURATION, true);
    }

    public static void setAskForReconfiguration(Context context, boolean isAskForReconfiguration) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(ASK_FOR_RECONFIGURATION, isAskForReconfiguration).commit();
    }

    public static boolean isAskForReconfiguration(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Also defaults to true until false is stored.
        return sharedPreferences.getBoolean(ASK_FOR_RECONFIGURATION, true);
    }

    public static void setAppEnablingHotspot(Context context, boolean isAppEnablingHotspot) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(APP_ENABLING_HOTSPOT, isAppEnablingHotspot).commit();
    }

    public static void setAppIsInBackground(Context context, boolean appIsInBackground) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read back by isAppIsInBackground, which returns false when this was never written.
        sharedPreferences.edit().putBoolean(APP_IN_BACKGROUND, appIsInBackground).commit();
    }

    public static boolean isAppEnablingHotspot(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // False when never written; set through setAppEnablingHotspot above.
        return sharedPreferences.getBoolean(APP_ENABLING_HOTSPOT, false);
    }

    public static boolean isAppIsInBackground(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(APP_IN_BACKGROUND, false);
    }

    /**
     * True while the home screen is up; a boot does not relaunch the app then.
     */
    public static boolean isApplicationStarted(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // False when never written, so the flag reads as not started until
        // setApplicationStarted(true) is stored.
        return sharedPreferences.getBoolean(APPLICATION_STARTED, false);
    }

    public static void setApplicationStarted(Context context, boolean isApplicationStarted) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Setter for the flag read by isApplicationStarted, committed synchronously like the
        // others.
        sharedPreferences.edit().putBoolean(APPLICATION_STARTED, isApplicationStarted).commit();
    }
}
