/*
 * Stand-in for com.umeng.socialize.sso.QZoneSsoHandler of the Umeng share SDK (a share service, not rebuilt).
 */
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QZoneSsoHandler extends UMSsoHandler {
    public QZoneSsoHandler(Activity activity, String appId, String appKey) {
        super(SHARE_MEDIA.QZONE, appId);
    }
}
