/*
 * Stand-in for com.tencent.android.tpush.XGPushClickedResult of Tencent XG push (a push service, not rebuilt):
 * a clicked notification, returned by XGPushManager.onActivityStarted and handed to
 * XGPushBaseReceiver.onNotifactionClickedResult.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {
    public static final int NOTIFACTION_CLICKED_TYPE = 0;

    private final String title;
    private final String content;
    private final String customContent;
    private final long actionType;

    XGPushClickedResult(String title, String content, String customContent, long actionType) {
        this.title = title;
        this.content = content;
        this.customContent = customContent;
        this.actionType = actionType;
    }

    public String getCustomContent() {
        return customContent;
    }

    public long getActionType() {
        return actionType;
    }

    @Override
    public String toString() {
        return "XGPushClickedResult [title=" + title + ", content=" + content + ", customContent=" + customContent
                + ", actionType=" + actionType + "]";
    }
}
