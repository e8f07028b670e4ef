/*
 * Shows a web page in a WebView under a navigation bar titled from the title extra. The page is
 * remote_url when given, otherwise a route under the app's H5 base URL. Before loading, init sends
 * a GET to the forgetPassword endpoint. Only when that reply is non-empty does it sync cookies,
 * install the plugin-aware client and load the page. Empty or failed replies retry init, sharing
 * one counter so at most three requests are made.
 */
package com.bellalio.dahuoji;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brivadex.web.OGWebViewClient;
import com.bellalio.utils.CommonPlugin;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.http.CookieManagerUtil;
import com.bellalio.utils.http.GetResponBody;
import com.bellalio.view.MyActivity;
import com.bellalio.view.NavigationBar;

public class ForgetPasswordActivity extends MyActivity {

    public static final String KEY_TITLE = "title";
    public static final String KEY_URL = "url";
    public static final String KEY_REMOTE_URL = "remote_url";
    public static final String KEY_ENTER_ANIM = "enter_anim";
    public static final String KEY_EXIT_ANIM = "exit_anim";
    private WebView webView;
    /**
     * Transition resource ids; -1 means none, and the back handler applies them only when both are
     * positive.
     */
    private int enterAnim = -1;
    private int exitAnim = -1;
    /**
     * Retry counter shared by the empty-reply and failure paths; it is never reset, so the
     * three-request cap covers the whole activity lifetime.
     */
    private int tries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        onCreateDialog(this);
        NavigationBar navigationBar = (NavigationBar) findViewById(R.id.navigation_layout);
        navigationBar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                if (enterAnim > 0 && exitAnim > 0)
                    overridePendingTransition(enterAnim, exitAnim);
            }
        });
        String title = getIntent().getStringExtra(KEY_TITLE);
        String path = getIntent().getStringExtra(KEY_URL);
        String remote = getIntent().getStringExtra(KEY_REMOTE_URL);
        String url;
        // remote_url takes priority; otherwise a path such as "/about" becomes the H5 base URL
        // plus "/index.html#/about".
        if (remote != null) {
            url = remote;
        } else {
            url = String.format("%s/index.html#%s", HuoCheApplication.h5Url, path);
        }
        navigationBar.setTitle(title);
        webView = (WebView) findViewById(R.id.webview_help);
        webView.setBackgroundColor(Color.WHITE);
        init(url);
    }

    private void init(final String url) {
        // The reply content is checked only for emptiness; the page itself is loaded separately
        // from url.
        GetResponBody request = new GetResponBody(null, this, HuoCheApplication.URL.forgetPassword,"GET", webView);
        request.setResponseListener(new GetResponBody.ResponseListener() {
            @Override
            public void onSuccess(String content) {
                if (!TextUtils.isEmpty(content)) {
                    CookieManagerUtil.syncCookie(webView);
                    CommonPlugin commonPlugin = new CommonPlugin(ForgetPasswordActivity.this, webView);
                    OGWebViewClient client = new OGWebViewClient(webView);
                    client.addPlugin(webView, commonPlugin);
                    webView.setWebChromeClient(new WebChromeClient());
                    webView.setWebViewClient(client);
                    // Returning true consumes long presses, so the WebView's default long-press
                    // behaviour does not run.
                    webView.setOnLongClickListener(new View.OnLongClickListener() {

                        public boolean onLongClick(View arg0) {
                            return true;
                        }

                    });
                    Runnable runnable = new Runnable() {

                        @Override
                        public void run() {
                            webView.loadUrl(url);
                        }
                    };
                    // The page load is posted with runOnUiThread.
                    runOnUiThread(runnable);
                } else if (++tries < 3) {
                    // empty response: try again, up to three requests in all
                    init(url);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Failures use the same pre-incremented counter as empty replies, so a mix of both
                // still stops after three requests. A no-connectivity report does not retry.
                if (++tries < 3) init(url);
            }

            @Override
            public void onNotConnectivity(String message) {

            }
        });
        request.HttpPostDate(false, true, false, "正在初始化", 0);
    }
}
