/*
 * Base screen that hosts one web page. Subclasses pass a title and a route to the constructor and
 * may override param(). onCreate then wires cookies, a WebViewClient carrying a CommonPlugin built
 * from param(), a progress dialog and the page load, in that order.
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

import java.util.HashMap;

/**
 * 只承载一个 H5 页面的界面（如 JiFenActivity、PayCompleteActivity）：标题栏和 WebView，
 * CommonPlugin 带上 param() 的数据，加载 h5Url + "/index.html#/" + route。
 */
public abstract class H5HostActivity extends MyActivity {

    private final String title;
    private final String route;
    protected WebView webView;

    protected H5HostActivity(String title, String route) {
        this.title = title;
        this.route = route;
    }

    /** 页面通过 get*Data 命令取得的数据。 */
    protected HashMap<String, Object> param() {
        // The default is an empty map. Overrides that read a serializable extra return null when
        // that extra is missing.
        return new HashMap<String, Object>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ((NavigationBar) findViewById(R.id.navigation_layout)).setTitle(title);
        onCreateDialog(this);

        webView = (WebView) findViewById(R.id.webview_help);
        // Called before the client is set and the page is loaded, so whatever it applies to the
        // WebView is in place for the first request.
        CookieManagerUtil.syncCookie(webView);
        MyWebViewClient client = new MyWebViewClient(webView);
        client.addPlugin(webView, new CommonPlugin(this, param(), webView));

        webView.setWebViewClient(client);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int i) {
                // Every progress step below 100 calls showDialog again. The dialog is closed only
                // when progress reaches 100.
                if (i < 100) {
                    showDialog("请稍候……");
                } else {
                    dimissDialog();
                }
                super.onProgressChanged(webView, i);
            }
        });
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Consuming the long click stops the WebView's default long-press handling, such
                // as text selection.
                return true;
            }
        });

        webView.loadUrl(HuoCheApplication.h5Url + "/index.html#/" + route);
    }
}
