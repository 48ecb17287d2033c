/*
 * Thin wrappers over android.util.Log; d writes the message as "method: msg" under the tag.
 */
package com.dorrivio.android.airscaleu.utils;

import android.util.Log;

public class LogUtils {

    public static void d(String tag, String method, String msg) {
        Log.d(tag, method + ": " + msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
