/*
 * Shows the web page for adding an address at a hash route under HuoCheApplication.h5Url. The page
 * runs inside a WebView wired to a MyWebViewClient that carries a CommonPlugin. The title bar's
 * action button asks the page, through the client's "getAddAddress" handler, to submit the form.
 * The session cookies are synced before loading, and long-presses are consumed.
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
import com.bellalio.view.NavigationBar;

public class AddAddressActivity extends MyActivity {
    private WebView webView;
    private MyWebViewClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);

        //标题栏
        NavigationBar navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
        navigationBar.setActionListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sends an empty payload with no callback, so any result must come back through
                // the plugin or the page's own handling.
                client.callHandler("getAddAddress", "", null);
            }
        });

        webView = (WebView) findViewById(R.id.webview_passengeredit);

        CookieManagerUtil.syncCookie(webView);

        // The client is created before the action listener can run, so the listener's client
        // reference is set by the time a click arrives.
        client = new MyWebViewClient(webView);
        CommonPlugin plugin = new CommonPlugin(this, null, webView);
        client.addPlugin(webView, plugin);
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Runs on every progress update, not only the first, so showDialog may be called
                // many times during one load.
                showDialog("请稍候……");
                super.onProgressChanged(view, newProgress);
            }

        });
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                // Returning true consumes the long-press, so the WebView shows no selection or
                // context menu.
                return true;
            }
        });
        webView.loadUrl(HuoCheApplication.h5Url + "/index.html#/addAddress");
    }

    /**
     * A plain holder for a numeric type and a message text.
     */
    public static class MyEvent {
        public int type;
        public String msg;
    }
}
