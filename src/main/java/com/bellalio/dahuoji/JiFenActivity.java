/*
 * Loads the points list page of the H5 site in a WebView whose client carries a CommonPlugin. The
 * plugin's openIntegralMall handler is overridden to open WebActivity on the mall URL. For a
 * logged-in user, the Base64 user token, checksum check and checksum token are added as the u, ck
 * and sk query parameters. Cookies are synced into the WebView before anything loads.
 */
package com.bellalio.dahuoji;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brivadex.web.CallBackFunction;
import com.brivadex.web.OGInvokeCommand;
import com.bellalio.dahuoji.entity.User;
import com.bellalio.utils.CheckSum;
import com.bellalio.utils.CommonPlugin;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.MyWebViewClient;
import com.bellalio.utils.Utils;
import com.bellalio.utils.http.CookieManagerUtil;
import com.bellalio.view.MyActivity;
import com.zzwx.utils.HttpRequest;

public class JiFenActivity extends MyActivity {

	private WebView     webView;
	private MyWebViewClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ji_fen);
		onCreateDialog(this);
		webView=(WebView) findViewById(R.id.webview_help);
		CookieManagerUtil.syncCookie(webView);
		client =new MyWebViewClient(webView);
		CommonPlugin commonPlugin = new CommonPlugin(this,webView){
			public void openIntegralMall(OGInvokeCommand command, CallBackFunction callBackFunction) {
				String url = HuoCheApplication.URL.integralMall;
				User user = User.getUser(JiFenActivity.this);
				// Logged-out users get the bare mall URL with no query string.
				if(user.isLogin()){
					CheckSum checkSum = Utils.generateCheckSum();
					url = String.format("%s?u=%s&ck=%s&sk=%s",url, HttpRequest.Base64.encode(user.getToken()),
							HttpRequest.Base64.encode(checkSum.getCheck()),HttpRequest.Base64.encode(checkSum.getToken()));
				}
				Intent intent = new Intent(JiFenActivity.this, WebActivity.class);
				intent.putExtra("title", "积分商城");
				intent.putExtra("url", url);
				JiFenActivity.this.startActivity(intent);
			}
		};
		client.addPlugin(webView,commonPlugin);
		webView.setWebViewClient(client);
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// showDialog is called on every progress update, not only the first.
				showDialog("请稍候……");
				super.onProgressChanged(view, newProgress);
			}

		});
		webView.setOnLongClickListener(new View.OnLongClickListener() {

			// Returning true consumes long presses, suppressing the WebView's default long-press
			// handling.
			public boolean onLongClick(View arg0) {
				return true;
			}

		});
		webView.loadUrl(HuoCheApplication.h5Url+"/index.html#/jifenList");
	}	
}
