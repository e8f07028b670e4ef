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
 * 我的订单 (12306 未完成及已完成订单): H5 page myOrders
 */
public class MyOrdersActivity extends MyActivity {

    private WebView webView;
    private MyWebViewClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ((NavigationBar) findViewById(R.id.navigation_layout)).setTitle("我的订单");
        onCreateDialog(this);

        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("isRefresh", getIntent().getBooleanExtra("isRefresh", false));
        param.put("norefresh", getIntent().getBooleanExtra("norefresh", false));
        webView = (WebView) findViewById(R.id.webview_help);
        CookieManagerUtil.syncCookie(webView);
        client = new MyWebViewClient(webView);
        CommonPlugin plugin = new CommonPlugin(this, param, webView);
        client.addPlugin(webView, plugin);

        webView.setWebViewClient(client);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int i) {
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
                return true;
            }
        });

        webView.loadUrl(HuoCheApplication.h5Url + "/index.html#/myOrders");
    }
}
