/*
 * Exposes itself to the page as a JavaScript object and carries calls both ways. invoke hops to
 * the main thread, parses the parameters and offers the command to each plugin in turn until one
 * has a matching method; the callback it passes sends a _callback script back. callHandler files
 * the Java callback under a generated id and sends a _handle script, and respond later removes
 * that id and runs the callback. Every script runs through evaluateJavascript on the main thread.
 */
package com.brivadex.web;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Description：桥的原生一半。页面（assets/js/bridge.js 的 OGBridge）通过 window.OGNative 的
 * invoke(command, params, callbackId) 发命令，通过 respond(callbackId, data) 回答 callHandler；
 * 原生用 evaluateJavascript 调 OGBridge._callback(id, data) 与 OGBridge._handle(name, data, id)。
 * 命令和回调都在主线程上执行。
 */
public class OGWebViewClient extends WebViewClient {

	/** 页面中原生对象的名字 window.OGNative */
	public static final String NATIVE_NAME = "OGNative";

	private static final String TAG = "OGWebViewClient";

	private final WebView webView;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<OGPlugin> plugins = new ArrayList<OGPlugin>();
	/**
	 * Callbacks awaiting the page's reply, keyed by id; an entry leaves the map when it is
	 * answered once, and one that is never answered stays.
	 */
	private final HashMap<String, CallBackFunction> responseCallbacks = new HashMap<String, CallBackFunction>();
	/**
	 * Counter behind the ids "h1", "h2" and so on.
	 */
	private int handlerSeq = 0;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public OGWebViewClient(WebView webView) {
		this.webView = webView;
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// 本地 h5 页面（file://）要访问接口所在的 http(s) 主机
		settings.setAllowFileAccess(true);
		settings.setAllowUniversalAccessFromFileURLs(true);
		webView.addJavascriptInterface(this, NATIVE_NAME);
	}

	/** 加入插件；页面的命令按加入的顺序在各插件里找同名方法 */
	public void addPlugin(WebView view, OGPlugin plugin) {
		plugins.add(plugin);
	}

	/** 调用页面用 OGBridge.registerHandler 注册的 handler，页面的回答交给 callback（可为 null） */
	public void callHandler(String handlerName, String data, CallBackFunction callback) {
		String id = null;
		if (callback != null) {
			// The first call with a callback gets "h1". With no callback the id stays null and is
			// sent as a bare null, so the page has nothing to answer.
			id = "h" + (++handlerSeq);
			responseCallbacks.put(id, callback);
		}
		// quote makes every argument a JSON string literal, so quotes or newlines in the data
		// cannot break the script.
		callPage("OGBridge._handle(" + quote(handlerName) + "," + quote(data) + "," + quote(id) + ")");
	}

	/** 页面发来的命令 */
	@JavascriptInterface
	public void invoke(final String command, final String params, final String callbackId) {
		// JavascriptInterface methods are called on a WebView background thread, so the work hops
		// to the main thread.
		runOnMain(new Runnable() {
			@Override
			public void run() {
				dispatch(command, params, callbackId);
			}
		});
	}

	/** 页面 handler 对 callHandler 的回答 */
	@JavascriptInterface
	public void respond(final String callbackId, final String data) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// Removing the entry means a second reply with the same id finds nothing and does
				// nothing.
				CallBackFunction callback = responseCallbacks.remove(callbackId);
				if (callback != null) {
					callback.onCallBack(data);
				}
			}
		});
	}

	private void dispatch(String command, String params, final String callbackId) {
		OGInvokeCommand invokeCommand = new OGInvokeCommand(params);
		CallBackFunction callback = new CallBackFunction() {
			@Override
			public void onCallBack(String data) {
				// A command sent without a callbackId never answers the page.
				if (callbackId != null) {
					callPage("OGBridge._callback(" + quote(callbackId) + "," + quote(data) + ")");
				}
			}
		};
		for (OGPlugin plugin : plugins) {
			// The first plugin in addPlugin order that has the method handles the command; later
			// plugins are not asked.
			if (plugin.execute(command, invokeCommand, callback)) {
				return;
			}
		}
		// An unmatched command is only logged, and the page's callback never fires.
		Log.w(TAG, "no plugin method for command " + command);
	}

	private void callPage(final String script) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript(script, null);
			}
		});
	}

	private void runOnMain(Runnable runnable) {
		// Already on the main thread, the work runs inline at once; otherwise it is posted to the
		// main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			mainHandler.post(runnable);
		}
	}

	private static String quote(String s) {
		// null becomes the literal null rather than the quoted text "null".
		return s == null ? "null" : JSONObject.quote(s);
	}

}
