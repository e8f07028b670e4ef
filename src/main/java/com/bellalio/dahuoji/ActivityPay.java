/*
 * Shows a payment page in a WebView, loaded from the URL passed in the "url" extra. Links with a
 * scheme other than http or https are handed to an installed app through an ACTION_VIEW intent. If
 * an app accepts the link, this screen closes. If not, the page stays in the WebView. The back
 * button returns result code 2.
 */
package com.bellalio.dahuoji;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellalio.utils.http.CookieManagerUtil;
import com.bellalio.view.MyActivity;
import com.bellalio.view.NavigationBar;
import com.zzwx.utils.log;

public class ActivityPay extends MyActivity {
    public static final String PAY_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra(PAY_URL);

        setContentView(R.layout.activity_web_pay);

        //标题栏
        NavigationBar navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
        navigationBar.setOnBackListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Result code 2 tells the caller that the user left through the back button.
                setResult(2);
                ActivityPay.this.finish();
            }
        });

        final WebView webView = (WebView) findViewById(R.id.webView1);

        // Copies the stored session cookies into the WebView before the first load, so the payment
        // page gets the user's session.
        CookieManagerUtil.syncCookie(webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The page stays hidden while it loads and is shown again in onPageFinished.
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.setVisibility(View.VISIBLE);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                log.e("url: " + url);
                //传递intent调用第三方服务
                if (url != null && !url.toLowerCase().startsWith("http")) {
                    log.i(url);
                    if (url.contains("intent")) {
                        url = url.replace("intent", "alipays");
                        log.i("intent: " + url);
                    }
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    //如果手机已安装，则跳转到支付宝进行支付
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                        ActivityPay.this.finish();
                        return false;
                    }else {
                        //如果用户没有安装支付宝 则跳转到webview显示web支付
                        view.setVisibility(View.VISIBLE);
                        // Returning true stops the WebView from loading the non-http URL itself;
                        // the view is made visible because onPageFinished will not follow.
                        return true;
                    }
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });


        webView.loadUrl(url);
    }
}
