/*
 * Copies every cookie in Request12306Client's store into the WebView CookieManager. Each cookie is
 * rebuilt as a name=value string with its path, and is set under an https URL made from its host
 * and path.
 */
package com.bellalio.utils.http;

import android.webkit.CookieManager;
import android.webkit.WebView;

import java.net.HttpCookie;

/**
 * 把 12306 会话（Request12306Client）的 Cookie 复制到 WebView 的 CookieManager，H5 页面由此共用同一会话。
 */
public class CookieManagerUtil {

    public static void syncCookie(WebView webView) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        for (HttpCookie cookie : Request12306Client.getCookies()) {
            String domain = cookie.getDomain();
            // Cookies without a domain are skipped, because no URL can be built for them.
            if (domain == null) continue;
            String path = cookie.getPath() == null ? "/" : cookie.getPath();
            String value = cookie.getName() + "=" + cookie.getValue() + "; path=" + path;
            // A leading dot is kept in the domain attribute so subdomains share the cookie, but it
            // is dropped from the URL host.
            if (domain.startsWith(".")) {
                value += "; domain=" + domain;
                domain = domain.substring(1);
            }
            cookieManager.setCookie("https://" + domain + path, value);
        }
        cookieManager.flush();
    }
}
