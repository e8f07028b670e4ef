/*
 * Stand-in for com.umeng.socialize.bean.SocializeConfig of the Umeng share SDK (a share service, not rebuilt):
 * the platforms that the share panel lists, and the platform handlers (app ids) added to the SDK.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SocializeConfig {
    private static final Map<SHARE_MEDIA, UMSsoHandler> HANDLERS = new EnumMap<>(SHARE_MEDIA.class);
    private final List<SHARE_MEDIA> platforms = new ArrayList<>();

    public static synchronized void addHandler(UMSsoHandler handler) {
        HANDLERS.put(handler.getPlatform(), handler);
    }

    public static synchronized UMSsoHandler getHandler(SHARE_MEDIA platform) {
        return HANDLERS.get(platform);
    }

    public void setSsoHandler(UMSsoHandler handler) {
        addHandler(handler);
    }

    public void setPlatforms(SHARE_MEDIA... medias) {
        platforms.clear();
        for (SHARE_MEDIA m : medias) {
            if (!platforms.contains(m)) platforms.add(m);
        }
    }

    public List<SHARE_MEDIA> getPlatforms() {
        return platforms.isEmpty() ? Arrays.asList(SHARE_MEDIA.values()) : platforms;
    }
}
