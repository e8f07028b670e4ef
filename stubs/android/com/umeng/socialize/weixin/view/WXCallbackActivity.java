/*
 * Stand-in for com.umeng.socialize.weixin.view.WXCallbackActivity of the Umeng share SDK (a share service,
 * not rebuilt): WeChat starts it with the share's outcome; it logs what it was handed and closes.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        Log.i("UMShare", "微信回调: " + (extras != null ? extras.keySet() : "[]"));
        finish();
    }
}
