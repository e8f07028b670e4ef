/*
 * Shows the payment-complete web page, with the order data from the "orderComplete" extra handed
 * to CommonPlugin. Its back action starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP. If
 * MainActivity already exists in the task, it is brought forward and the screens above it, this
 * one included, are removed instead of stepping back through the order screens.
 */
package com.bellalio.dahuoji;

import android.content.Intent;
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

public class PayCompleteActivity extends MyActivity {

    private WebView webView;
    private MyWebViewClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_complete);
        NavigationBar bar=(NavigationBar)this.findViewById(R.id.navigation_bar);
        bar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(PayCompleteActivity.this,MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        onCreateDialog(this);

        // May be null if the caller sent no such extra; it is passed to the plugin without a
        // check.
        HashMap<String,Object> param=(HashMap<String,Object>)getIntent().getSerializableExtra("orderComplete");
        webView=(WebView)this.findViewById(R.id.webview_paycomplete);
        CookieManagerUtil.syncCookie(webView);
        client=new MyWebViewClient(webView);
        CommonPlugin plugin=new CommonPlugin(this,param,webView);
        client.addPlugin(webView,plugin);

        webView.setWebViewClient(client);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView webView, int i) {
                // Shows the wait dialog on every progress update, not just at load start.
                showDialog("请稍候……");
                super.onProgressChanged(webView, i);
            }
        });
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Consumes long presses so the WebView's default long-press behaviour does not
                // run.
                return true;
            }
        });

        // Only this one route is loaded, whatever extras were sent.
        webView.loadUrl(HuoCheApplication.h5Url+"/index.html#/payComplete");
    }
}
