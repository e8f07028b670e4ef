/*
 * Stand-in for com.umeng.socialize.sso.UMQQSsoHandler of the Umeng share SDK (a share service, not rebuilt).
 */
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMQQSsoHandler extends UMSsoHandler {
    public UMQQSsoHandler(Activity activity, String appId, String appKey) {
        super(SHARE_MEDIA.QQ, appId);
    }
}
