/*
 * Stand-in for com.apkfuns.logutils.LogUtils of the LogUtils library (not served here): writes to
 * android.util.Log; json() pretty-prints a JSON object or array (other text as it is).
 */
package com.apkfuns.logutils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUtils {
    private static final String TAG = "LogUtils";

    public static void e(Object msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void json(String json) {
        String text = String.valueOf(json);
        try {
            String t = text.trim();
            if (t.startsWith("{")) text = new JSONObject(t).toString(4);
            else if (t.startsWith("[")) text = new JSONArray(t).toString(4);
        } catch (JSONException e) {
            // not JSON: logged as it is
        }
        Log.d(TAG, text);
    }
}
