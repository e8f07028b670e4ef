/*
 * Stand-in for com.umeng.socialize.weixin.media.CircleShareContent of the Umeng share SDK (a share service, not rebuilt): content for WEIXIN_CIRCLE.
 */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
    @Override
    public SHARE_MEDIA getTargetPlatform() {
        return SHARE_MEDIA.WEIXIN_CIRCLE;
    }
}
