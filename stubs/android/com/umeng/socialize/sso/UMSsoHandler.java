/*
 * Stand-in for com.umeng.socialize.sso.UMSsoHandler of the Umeng share SDK (a share service, not rebuilt):
 * a platform with the app id that the app registered for it.
 */
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {
    protected SHARE_MEDIA platform;
    private final String appId;

    protected UMSsoHandler(SHARE_MEDIA platform, String appId) {
        this.platform = platform;
        this.appId = appId;
    }

    public SHARE_MEDIA getPlatform() {
        return platform;
    }

    public String getAppId() {
        return appId;
    }

    public void addToSocialSDK() {
        SocializeConfig.addHandler(this);
    }
}
