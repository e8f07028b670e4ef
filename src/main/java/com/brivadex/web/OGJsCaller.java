/*
 * Runs JavaScript in a WebView on behalf of native code. It can call a page function by name with
 * string arguments, or pass a message to a named handler through an OGWebViewClient. Each
 * constructor sets only one of the two fields, so each instance can use only the matching callJs
 * overload.
 */
package com.brivadex.web;

import android.text.TextUtils;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Description：供native调用js方法的类
 */
public class OGJsCaller {

	public OGWebViewClient webViewClient;

	public WebView webView;

	public OGJsCaller(WebView webView) {
		this.webView = webView;
	}

	public OGJsCaller(OGWebViewClient client) {
		webViewClient = client;
	}

	// 供native调用js方法
	public void callJs(String method, String... params) {
		if (TextUtils.isEmpty(method)) {
			return;
		}
		StringBuilder callbackStr = new StringBuilder();
		// Example: callJs("f", "a", null) builds f("a","null"), and no params gives f().
		callbackStr.append(method).append("(");
		StringBuilder sbp = new StringBuilder();
		for (String param : params) {
			// A quoted argument is never empty, so every argument after the first gets a leading
			// comma.
			if (!TextUtils.isEmpty(sbp)) {
				sbp.append(",");
			}
			// a JS string literal: quotes, backslashes and line breaks escaped; null still reads "null"
			sbp.append(JSONObject.quote(String.valueOf(param)));
		}
		callbackStr.append(sbp).append(")");
		webView.loadUrl("javascript:" + callbackStr);
	}

	public void callJs(String method, String params, CallBackFunction function) {
		// Without a client, as when built from a WebView, the message is dropped silently.
		if (webViewClient != null) {
			// 给h5发送消息
			webViewClient.callHandler(method, params, function);
		}
	}

}
