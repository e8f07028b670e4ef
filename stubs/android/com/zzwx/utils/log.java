/*
 * Stand-in for com.zzwx.utils.log, the in-house utility library's logger (not in this tree, served by no registry).
 * d and i log only when debug is on; w and e always log. Writes to android.util.Log.
 */
package com.zzwx.utils;

import android.util.Log;

public class log {
    private static final String TAG = "zzwx";
    private static boolean debug;

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static void d(String msg) {
        if (debug) Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        if (debug) Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
