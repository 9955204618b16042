/*
 * Each method looks up the same private preferences file by name, then reads or writes one value.
 * Writes use apply: memory changes at once, so a read right after sees the new value, while the
 * disk write happens in the background with no failure reported.
 */
package com.app.devlib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in the app's one preferences file (the default one, "<package>_preferences").
 * Saving a null string removes the key.
 */
public class SharedPrefUtils {

    private static SharedPreferences prefs(Context context) {
        // Named after the package, so it matches the file the default preferences of the app use.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static void saveData(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * defValue comes back when the key is missing; a key stored with another type makes getString
     * throw ClassCastException.
     */
    public static String obtainData(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void saveBooleanData(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean obtainBooleanData(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void saveIntData(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void saveLongData(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static long obtainLongData(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }
}
