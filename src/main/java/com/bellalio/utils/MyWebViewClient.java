/*
 * Web view client built on the library's base client that overrides only certificate-error
 * handling, so a page whose SSL check fails stops loading.
 */
package com.bellalio.utils;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.brivadex.web.OGWebViewClient;

/**
 * 自定义WebViewClient
 */
public class MyWebViewClient extends OGWebViewClient {

    public MyWebViewClient(WebView webview) {
        super(webview);
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler handler,
                                   SslError error) {
        // 证书有错时取消加载
        handler.cancel();
    }
}
