/*
 * Stand-in for com.tencent.android.tpush.XGPushNotifactionCallback of Tencent XG push (a push service, not rebuilt).
 * Set with XGPushManager.setNotifactionCallback; it gets each arriving notification and shows it with doNotify().
 */
package com.tencent.android.tpush;

public interface XGPushNotifactionCallback {
    void handleNotify(XGNotifaction notifaction);
}
