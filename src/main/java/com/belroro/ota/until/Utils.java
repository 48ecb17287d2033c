/*
 * Saves and loads OTA state as strings and ints in the private "ota_preferences" SharedPreferences
 * file, opened anew on each call.
 */
package com.belroro.ota.until;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * OTA升级状态的保存（SharedPreferences）
 */
public class Utils {

    private static final String PREF_NAME = "ota_preferences";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when the key was never set.
     */
    public static String getStringSharedPreference(Context context, String key) {
        // A stored "" cannot be told apart from a key that was never set; the same holds for a
        // stored 0 in getIntSharedPreference.
        return getPreferences(context).getString(key, "");
    }

    public static void setStringSharedPreference(Context context, String key, String value) {
        // commit writes before it returns, so the value is stored when this method ends, but the
        // calling thread waits for the write.
        getPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * Returns 0 when the key was never set.
     */
    public static int getIntSharedPreference(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }

    public static void setIntSharedPreference(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }
}
