/*
 * Wraps the default SharedPreferences with typed getters and setters. The static methods take a
 * context on every call, while the getDistanceUnit instance method uses the context held by the
 * singleton. Each getter returns a fixed default when nothing is stored, and every write uses
 * apply.
 */
package com.cc.ccdtdiagapp.utilities.others;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;

/**
 * Static access to the app's default shared preferences.
 */
public class PrefManager {

    private static PrefManager prefManager;
    private final Context context;

    private PrefManager(Context context) {
        // Keeps the application context, so the singleton never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads cannot create two instances. The context from the first call is
     * the one kept.
     */
    public static synchronized PrefManager getPrefManager(Context context) {
        if (prefManager == null) {
            prefManager = new PrefManager(context);
        }
        return prefManager;
    }

    /** The distance unit chosen in the settings, "" when none is stored. */
    public String getDistanceUnit() {
        return prefs(context).getString("DistanceUnit", "");
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setStringDefaults(String key, String value, Context context) {
        // apply writes in the background, while reads right after it already see the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    /** Returns null when nothing is stored under the key. */
    public static String getStringDefault(String key, Context context) {
        return prefs(context).getString(key, null);
    }

    public static void setIntDefaults(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * A stored 0 and a missing key both return 0.
     */
    public static int getIntDefault(String key, Context context) {
        return prefs(context).getInt(key, 0);
    }

    public static void setLongDefaults(String key, long value, Context context) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /** Returns -1 when nothing is stored under the key. */
    public static long getLongDefault(String key, Context context) {
        return prefs(context).getLong(key, -1);
    }

    public static void setBooleanDefaults(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBooleanDefault(String key, Context context) {
        // A missing key reads as false, so logging and the like stay off until set.
        return prefs(context).getBoolean(key, false);
    }

    public static void setFinalizeSetting(boolean value) {
        // Uses the application context, so this can be called without an activity.
        setBooleanDefaults("FinalizeSetting", value, CCDTDiagApp.getAppContext());
    }

    public static void enableLogging(boolean enable, Context context) {
        setBooleanDefaults("LogEnabled", enable, context);
    }

    public static boolean isLogEnabled(Context context) {
        return getBooleanDefault("LogEnabled", context);
    }
}
