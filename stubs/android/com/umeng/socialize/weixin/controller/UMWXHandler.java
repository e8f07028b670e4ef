/*
 * Stand-in for com.umeng.socialize.weixin.controller.UMWXHandler of the Umeng share SDK (a share service,
 * not rebuilt): WeChat, or WeChat Moments after setToCircle(true).
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {
    public UMWXHandler(Context context, String appId, String appSecret) {
        super(SHARE_MEDIA.WEIXIN, appId);
    }

    public void setToCircle(boolean circle) {
        platform = circle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
    }
}
