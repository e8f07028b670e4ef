/*
 * Stand-in for com.umeng.socialize.bean.SHARE_MEDIA of the Umeng share SDK (a share service, not rebuilt):
 * the share platforms, named as the share panel shows them.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("微信"), WEIXIN_CIRCLE("微信朋友圈"), QQ("QQ"), QZONE("QQ空间"), SINA("新浪微博");

    private final String label;

    SHARE_MEDIA(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
