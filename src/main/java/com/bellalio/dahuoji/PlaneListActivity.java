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
 * 机票列表: H5 page planeList
 */
public class PlaneListActivity extends MyActivity {

    private WebView webView;
    private MyWebViewClient client;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ((NavigationBar) findViewById(R.id.navigation_layout)).setTitle("机票列表");
        onCreateDialog(this);

        HashMap<String, Object> param = (HashMap<String, Object>) getIntent().getSerializableExtra("searchPlane");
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

        webView.loadUrl(HuoCheApplication.h5Url + "/index.html#/planeList");
    }
}
