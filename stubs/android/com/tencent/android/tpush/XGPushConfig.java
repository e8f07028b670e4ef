/*
 * Stand-in for com.tencent.android.tpush.XGPushConfig of Tencent XG push (a push service, not rebuilt).
 * The device token is made once (40 random hex digits) and kept in the app's SharedPreferences.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class XGPushConfig {
    static final String PREFS = "tpush_stand_in";

    public static synchronized String getToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = sp.getString("token", null);
        if (token == null) {
            byte[] b = new byte[20];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            token = sb.toString();
            sp.edit().putString("token", token).commit();
        }
        return token;
    }
}
