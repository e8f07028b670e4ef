/*
 * Shows the terms page in a WebView. Cookies are synced and the plugin-aware client is installed
 * before the page at h5Url + "/index.html#/xieyi" is loaded, so the page starts with the session
 * cookies and the plugin bridge already in place.
 */
package com.bellalio.dahuoji;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.bellalio.utils.CommonPlugin;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.MyWebViewClient;
import com.bellalio.utils.http.CookieManagerUtil;
import com.bellalio.view.MyActivity;

public class TiaokuanActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle saveBundle) {
		super.onCreate(saveBundle);
		setContentView(R.layout.activity_tiaokuan);
		onCreateDialog(TiaokuanActivity.this);
		WebView webViewHelp = (WebView) findViewById(R.id.webview_help);
		// 同步cookie
		CookieManagerUtil.syncCookie(webViewHelp);
		MyWebViewClient webViewClient = new MyWebViewClient(webViewHelp);
		CommonPlugin commonPlugin = new CommonPlugin(TiaokuanActivity.this,
				webViewHelp);
		webViewClient.addPlugin(webViewHelp, commonPlugin);
		webViewHelp.setWebViewClient(webViewClient);
		webViewHelp.setWebChromeClient(new WebChromeClient());
		// Returning true consumes every long press, so the WebView never shows its default
		// long-press behaviour.
		webViewHelp.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		webViewHelp.loadUrl(HuoCheApplication.h5Url + "/index.html#/xieyi");

	}
}
