/*
 * Stand-in for com.tencent.android.tpush.XGPushBaseReceiver of Tencent XG push (a push service, not rebuilt).
 * Turns the stand-in's broadcasts (sent to the app's package) into the callbacks:
 * - action com.tencent.android.tpush.action.PUSH_MESSAGE, extras title, content, custom_content (String),
 *   msg_type "text" (default) -> onTextMessage; msg_type "notification" (and optional activity = class name
 *   to open on a click) -> the XGPushNotifactionCallback set, or doNotify() at once -> onNotifactionShowedResult.
 * - action com.tencent.android.tpush.action.FEEDBACK, extra feedback_type: "register" (error_code, token)
 *   -> onRegisterResult; "unregister" (error_code) -> onUnregisterResult; "set_tag" / "delete_tag"
 *   (error_code, tag_name) -> onSetTagResult / onDeleteTagResult; "clicked" (title, content,
 *   custom_content, action_type) -> onNotifactionClickedResult.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String custom = intent.getStringExtra("custom_content");
        int error = intent.getIntExtra("error_code", 0);
        if (XGPushManager.ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            if ("notification".equals(intent.getStringExtra("msg_type"))) {
                XGNotifaction n = new XGNotifaction(context, this, title, content, custom, intent.getStringExtra("activity"));
                if (XGPushManager.notifactionCallback != null) {
                    XGPushManager.notifactionCallback.handleNotify(n);
                } else {
                    n.doNotify();
                }
            } else {
                onTextMessage(context, new XGPushTextMessage(title, content, custom));
            }
        } else if (XGPushManager.ACTION_FEEDBACK.equals(intent.getAction())) {
            String type = String.valueOf(intent.getStringExtra("feedback_type"));
            switch (type) {
                case "register":
                    onRegisterResult(context, error, new XGPushRegisterResult(intent.getStringExtra("token"), intent.getStringExtra("account")));
                    break;
                case "unregister":
                    onUnregisterResult(context, error);
                    break;
                case "set_tag":
                    onSetTagResult(context, error, intent.getStringExtra("tag_name"));
                    break;
                case "delete_tag":
                    onDeleteTagResult(context, error, intent.getStringExtra("tag_name"));
                    break;
                case "clicked":
                    onNotifactionClickedResult(context, new XGPushClickedResult(title, content, custom,
                            intent.getIntExtra("action_type", XGPushClickedResult.NOTIFACTION_CLICKED_TYPE)));
                    break;
            }
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
