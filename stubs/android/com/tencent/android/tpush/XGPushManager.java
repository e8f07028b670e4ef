/*
 * Stand-in for com.tencent.android.tpush.XGPushManager of Tencent XG push (a push service, not rebuilt).
 * Registration always succeeds with the device token of XGPushConfig: the callback and the receiver's
 * onRegisterResult run on the main looper. Messages reach the app as broadcasts to its XGPushBaseReceiver
 * (see there); a shown notification opens, when clicked, the activity that the message names, and
 * onActivityStarted(activity) then returns that click once and reports it to the receiver.
 */
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class XGPushManager {
    static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    /** Marks an activity intent that a notification click started. */
    static final String EXTRA_CLICKED = "tpush_clicked";

    static XGPushNotifactionCallback notifactionCallback;

    public static void setNotifactionCallback(XGPushNotifactionCallback callback) {
        notifactionCallback = callback;
    }

    public static void registerPush(Context context, XGIOperateCallback callback) {
        registerPush(context, null, callback);
    }

    public static void registerPush(Context context, String account) {
        registerPush(context, account, null);
    }

    public static void registerPush(Context context, final String account, final XGIOperateCallback callback) {
        final Context app = context.getApplicationContext();
        final String token = XGPushConfig.getToken(app);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onSuccess(token, 0);
                app.sendBroadcast(feedback(app, "register").putExtra("error_code", 0)
                        .putExtra("token", token).putExtra("account", account));
            }
        });
    }

    public static void unregisterPush(Context context) {
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                app.sendBroadcast(feedback(app, "unregister").putExtra("error_code", 0));
            }
        });
    }

    /** The click that started this activity (once), else null. */
    public static XGPushClickedResult onActivityStarted(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null || !intent.getBooleanExtra(EXTRA_CLICKED, false)) return null;
        intent.removeExtra(EXTRA_CLICKED);
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String custom = intent.getStringExtra("custom_content");
        activity.sendBroadcast(feedback(activity, "clicked").putExtra("title", title)
                .putExtra("content", content).putExtra("custom_content", custom)
                .putExtra("action_type", XGPushClickedResult.NOTIFACTION_CLICKED_TYPE));
        return new XGPushClickedResult(title, content, custom, XGPushClickedResult.NOTIFACTION_CLICKED_TYPE);
    }

    /** The service only counts the app's use here; the stand-in keeps no statistics. */
    public static void onActivityStoped(Activity activity) {
    }

    static Intent feedback(Context context, String type) {
        return new Intent(ACTION_FEEDBACK).setPackage(context.getPackageName()).putExtra("feedback_type", type);
    }
}
