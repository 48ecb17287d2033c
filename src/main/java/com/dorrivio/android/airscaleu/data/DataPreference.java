package com.dorrivio.android.airscaleu.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept on the device: the weight unit, the user's token and the last sync time of each
 * account.
 */
public class DataPreference {
    private static final String NAME = "airscale_data";
    private static final String KEY_WEIGHT_UNIT = "weight_unit";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_SYNC_TIME = "sync_time_";

    private SharedPreferences preferences;

    private DataPreference(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static DataPreference getInstance(Context context) {
        return new DataPreference(context);
    }

    // "kg" or "lb"
    public String getWeightUnit() {
        return preferences.getString(KEY_WEIGHT_UNIT, "kg");
    }

    public void saveWeightUnit(String unit) {
        preferences.edit().putString(KEY_WEIGHT_UNIT, unit).apply();
    }

    public String getUserToken() {
        return preferences.getString(KEY_USER_TOKEN, null);
    }

    // null removes the token.
    public void saveUserToken(String token) {
        preferences.edit().putString(KEY_USER_TOKEN, token).apply();
    }

    // last sync time, "yyyy-MM-dd HH:mm:ss"; "" for none
    public String getSyncTimeByEmail(String email) {
        return preferences.getString(KEY_SYNC_TIME + email, "");
    }

    public void saveSyncTime(String email, String time) {
        preferences.edit().putString(KEY_SYNC_TIME + email, time).apply();
    }
}
