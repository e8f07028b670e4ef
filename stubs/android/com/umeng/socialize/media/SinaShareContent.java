/*
 * Stand-in for com.umeng.socialize.media.SinaShareContent of the Umeng share SDK (a share service, not rebuilt): content for SINA.
 */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaShareContent extends BaseShareContent {
    @Override
    public SHARE_MEDIA getTargetPlatform() {
        return SHARE_MEDIA.SINA;
    }
}
