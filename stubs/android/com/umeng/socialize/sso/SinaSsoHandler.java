/*
 * Stand-in for com.umeng.socialize.sso.SinaSsoHandler of the Umeng share SDK (a share service, not rebuilt).
 */
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaSsoHandler extends UMSsoHandler {
    public SinaSsoHandler() {
        super(SHARE_MEDIA.SINA, null);
    }
}
