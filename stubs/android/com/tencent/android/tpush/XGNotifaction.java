/*
 * Stand-in for com.tencent.android.tpush.XGNotifaction of Tencent XG push (a push service, not rebuilt).
 * doNotify() shows it as an Android notification whose tap opens the activity that the message names
 * (else the app's launcher activity), then hands XGPushBaseReceiver.onNotifactionShowedResult the result.
 */
package com.tencent.android.tpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.concurrent.atomic.AtomicInteger;

public class XGNotifaction {
    private static final String CHANNEL = "tpush";
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Context context;
    private final XGPushBaseReceiver receiver;
    private final String title;
    private final String content;
    private final String customContent;
    private final String activity;

    XGNotifaction(Context context, XGPushBaseReceiver receiver, String title, String content, String customContent,
            String activity) {
        this.context = context;
        this.receiver = receiver;
        this.title = title;
        this.content = content;
        this.customContent = customContent;
        this.activity = activity;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCustomContent() {
        return customContent;
    }

    public void doNotify() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "推送消息", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(title).setContentText(content).setAutoCancel(true);
        int id = NEXT_ID.incrementAndGet();
        Intent open = activity != null ? new Intent().setClassName(context, activity)
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) {
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(XGPushManager.EXTRA_CLICKED, true)
                    .putExtra("title", title).putExtra("content", content).putExtra("custom_content", customContent);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(context, id, open, flags));
        }
        nm.notify(id, builder.build());
        receiver.onNotifactionShowedResult(context, new XGPushShowedResult(title, content, customContent));
    }

    @Override
    public String toString() {
        return "XGNotifaction [title=" + title + ", content=" + content + ", customContent=" + customContent + "]";
    }
}
