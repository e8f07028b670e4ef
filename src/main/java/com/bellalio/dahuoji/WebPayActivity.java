/*
 * Runs a payment flow in a WebView, starting from raw HTML passed in the intent, a GET URL, or a
 * POST of url plus postData. Links with non-http schemes are handed to an external app, and when
 * one resolves this screen finishes. After each page finishes, the page function PCPayTurnToMBPay
 * is invoked. The page can pass its HTML back through the "local_obj" bridge; a hidden qrContextId
 * is pulled out of it, a check endpoint is queried once, the JSON after the "window.qrPayStatus="
 * prefix is parsed, and its qrCode is loaded as the next URL. Pressing back sets result code 2
 * before finishing.
 */
package com.bellalio.dahuoji;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellalio.utils.CrashHandler;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.http.CookieManagerUtil;
import com.bellalio.utils.http.GetResponBody;
import com.bellalio.view.MyActivity;
import com.bellalio.view.NavigationBar;
import com.zzwx.utils.log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebPayActivity extends MyActivity {
    private WebView mWebView;
    /**
     * Last qrCode from the check response, held in a field so the UI-thread runnable can read it.
     */
    protected String qrCode;
    /**
     * Last external-scheme URI opened from shouldOverrideUrlLoading.
     */
    protected Uri uri;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashHandler crashHandler = CrashHandler.getInstance();
// 注册crashHandler
        crashHandler.init(this);
        //进度
        onCreateDialog(this);
        setContentView(R.layout.activity_web_pay);

        NavigationBar navigationBar = (NavigationBar)findViewById(R.id.navigation_bar);
        navigationBar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Result code 2 tells the caller that the user left through the back button.
                setResult(2);
                finish();
            }
        });

        mWebView = (WebView) findViewById(R.id.webView1);
        // Pages reach InJavaScriptLocalObj.showSource as local_obj.showSource(html).
        mWebView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
        CookieManagerUtil.syncCookie(mWebView);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");

        mWebView.setWebViewClient(new WebViewClient() {
            //证书校验失败时不继续加载
            @Override
            public void onReceivedSslError(WebView view, @NonNull SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                log.i("web pay load: " + url);
                if(url!=null) {
                    // The check is a case-insensitive prefix test, so both http and https URLs
                    // stay inside the WebView.
                    if (!url.toLowerCase().startsWith("http")) {
						if (url.contains("intent")){
							url = url.replace("intent", "alipays");
							log.i(url);
						}
						uri = Uri.parse(url);
						log.e("url: " + url);
                        Context context = mWebView.getContext();
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // If no installed app handles the URI, control falls through to the
                        // default handling and the WebView tries to load the URL itself.
                        if (intent.resolveActivity(WebPayActivity.this.getPackageManager()) != null) {
                            context.startActivity(intent);
					        finish();
                            return false;
                        }
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every finished page, including the final QR page loaded from qrCode.
                view.loadUrl("javascript:PCPayTurnToMBPay()");
                super.onPageFinished(view, url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The dialog is dismissed at full progress, including for the HTML path, where no
                // dialog was shown.
                if (newProgress==100){
                    dimissDialog();
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are not kept in the app; they open in whichever app handles
                // ACTION_VIEW for the URL.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        final String htmlContent = getIntent().getStringExtra("html");
        if (htmlContent != null){
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadData(htmlContent, "text/html; charset=UTF-8", null);//这种写法可以正确解码
                }
            });
        }else {
            // The progress dialog is shown only for URL loads; the HTML path loads without it.
            showDialog("请稍候……");
            // The request defaults to GET when the extra is absent.
            boolean isGet = getIntent().getBooleanExtra("isGet",true);
            if (isGet) {
                final String url = getIntent().getStringExtra("url");
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl(url);
                    }
                });
            }else {
                final String url = getIntent().getStringExtra("url");
                final String postData = getIntent().getStringExtra("postData");
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.postUrl(url, EncodingUtils.getBytes(postData, "base64"));
                    }
                });
            }


        }
    }
    /**
     * Called by page script on the WebView's bridge thread rather than the main thread.
     */
    final class InJavaScriptLocalObj {
    	@JavascriptInterface
        public void showSource(String html) {
            // payPageValue returns "" when there is no match, so polling starts only when the page
            // contains a qrContextId field.
            String qrContextId = payPageValue(html,true);
            if (!qrContextId.equals("")){
                qrPayLoopCheck(qrContextId);
            }
        }
    }

    /**
     * Picks a regex from the flag, runs it over the whole HTML, and returns the URL-encoded first
     * group of the last match, or "" if nothing matches. For example, a value "a b" is returned as
     * "a+b". If encoding fails, the previous result is kept.
     */
    private String payPageValue(String html,boolean isShowSource) {
        String pat = isShowSource ?
                "<input name=\"qrContextId\" type=\"hidden\" value=\"(.*?)\""
                :"<a href=\"(.*?)\" class=\"ap-p\">触屏版</a>";
        Pattern pattern = Pattern.compile(pat);
        Matcher mat = pattern.matcher(html);
        String str = "";
        while (mat.find()){

            String group = mat.group(1);
            try {
                str = URLEncoder.encode(group, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return str;
    }

    private void qrPayLoopCheck(String qrContextId){
        // The current time in milliseconds is appended so each request URL differs; qrTokenId is
        // always sent empty.
        GetResponBody responBody = new GetResponBody(null, this
                , HuoCheApplication.URL.qrPayLoopCheck+"?qrTokenId=&qrContextId="+qrContextId
                +"&_input_charset=utf-8&_="+ Calendar.getInstance().getTimeInMillis()
                , "GET"
                , mWebView);
        responBody.setResponseListener(new GetResponBody.ResponseListener() {

            @Override
            public void onSuccess(String msg) {
                log.i(msg);
                // The body is a JavaScript assignment, so removing the prefix leaves the JSON,
                // e.g. window.qrPayStatus={"qrCode":"..."} becomes {"qrCode":"..."}.
                String str = msg.replace("window.qrPayStatus=","");
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    // A missing qrCode key throws JSONException, which is caught below, so nothing
                    // is loaded.
                    qrCode = jsonObject.getString("qrCode");

                    // WebView calls must run on the UI thread, and posting here keeps that true
                    // whichever thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl(qrCode);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            @Override
            public void onNotConnectivity(String msg) {

            }
            @Override
            public void onFailure(Throwable t) {

            }

        });
        responBody.HttpPostDate(false,true,false,"正在加载",0);
    }




}
