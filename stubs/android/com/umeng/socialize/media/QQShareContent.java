/*
 * Stand-in for com.umeng.socialize.media.QQShareContent of the Umeng share SDK (a share service, not rebuilt): content for QQ.
 */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QQShareContent extends BaseShareContent {
    @Override
    public SHARE_MEDIA getTargetPlatform() {
        return SHARE_MEDIA.QQ;
    }
}
