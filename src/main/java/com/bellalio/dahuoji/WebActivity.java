/*
 * Hosts a web page in a WebView, either a full http, https or file URL, or a route inside the
 * app's H5 bundle that is built from HuoCheApplication.h5Url. onCreate works out the page URL and
 * whether a loading dialog should follow page start and finish, wires cookies and the CommonPlugin
 * bridge into the client, and adds a "native" login bridge only on the configured mall page.
 * flag_top, read from the intent, changes both the back button and finish(): instead of popping
 * this screen, they bring MainActivity or a named class forward with FLAG_ACTIVITY_CLEAR_TOP.
 * Cookies are synced again on every resume.
 */
package com.bellalio.dahuoji;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brivadex.web.OGWebViewClient;
import com.cocosw.bottomsheet.BottomSheet;
import com.bellalio.utils.CommonPlugin;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.http.CookieManagerUtil;
import com.bellalio.view.MyActivity;
import com.bellalio.view.NavigationBar;
import com.zzwx.utils.log;

/**
 * 简介:网页
 */
public class WebActivity extends MyActivity {
    private BottomSheet mSheet;

    /**
     * Intent extra keys read by this activity; KEY_REFRESH is also forwarded to the activity that
     * back navigation returns to.
     */
    public final static String KEY_TITLE = "title";
    public final static String KEY_URL = "url";
    /**点击退回时关闭至指定页面*/
    public final static String KEY_POP_CLASS = "pop_class";
    /**点击Back键后是否需要刷新*/
    public final static String KEY_REFRESH = "isRefresh";
    public final static String KEY_ENTER_ANIM = "enter_anim";
    public final static String KEY_EXIT_ANIM = "exit_anim";
    public final static String KEY_TOP = "close_top";
    public final static String KEY_SHOW_DIALOG = "show_dialog";

    /**
     * Transition resource ids; -1 means no custom animation, and the back handler applies them
     * only when both are positive.
     */
    private int enterAnim = -1;
    private int exitAnim = -1;
    private WebView webView;

    /**
     * Set once in onCreate from KEY_TOP; later read by the back listener and by finish().
     */
    private boolean flag_top = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Called before any page loads, because the client below calls showDialog and
        // dimissDialog.
        onCreateDialog(this);
        String title = getIntent().getStringExtra(KEY_TITLE);
        String url = getIntent().getStringExtra(KEY_URL);
        flag_top = getIntent().getBooleanExtra(KEY_TOP,false);//默认进入时,不是第一界面

        boolean flag_dialog = true;
        String pageUrl = url;
        // 非 http://,https://,file:// 开头的路径拼接为 h5 页面地址
        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")){
            // Example: url "order/list" becomes "/order/list", and then pageUrl is
            // "<h5Url>/index.html#/order/list".
            if (!url.startsWith("/"))
                url = "/"+url;
            pageUrl = String.format("%s/index.html#%s"
                    , HuoCheApplication.h5Url,url);
            // For H5 routes the caller may turn the loading dialog off; it defaults to on.
            flag_dialog = getIntent().getBooleanExtra(KEY_SHOW_DIALOG,true);
        }else {
            flag_dialog = pageUrl.startsWith("file://");
        }

        NavigationBar navigationBar = (NavigationBar) findViewById(R.id.navigation_layout);
        navigationBar.setTitle(title);

        log.e("flag_top : " + flag_top);
        // The custom back listener is installed only for top screens; otherwise NavigationBar
        // keeps its own back behaviour.
        if (flag_top)
            navigationBar.setOnBackListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String clsName = getIntent().getStringExtra(KEY_POP_CLASS);
                    log.e("close to pop : " + clsName);
                    // With no target class given, the user returns to MainActivity, and CLEAR_TOP
                    // removes the activities above it.
                    if (TextUtils.isEmpty(clsName)){
                        Intent intent = new Intent(WebActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }else {
                        try {
                            // The extra must hold a fully qualified class name; if it cannot be
                            // found, the stack trace is printed and no navigation happens.
                            Class cls = Class.forName(clsName);
                            if (cls!=null){
                                Intent intent = new Intent(WebActivity.this, cls);
                                boolean isRefresh = getIntent().getBooleanExtra(KEY_REFRESH,false);
                                // The refresh flag is passed on so that the target, for example
                                // another WebActivity receiving it in onNewIntent, can reload.
                                intent.putExtra(KEY_REFRESH,isRefresh);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }else {
                                WebActivity.this.finish();
                            }
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    if (enterAnim > 0 && exitAnim > 0){
                        overridePendingTransition(enterAnim,exitAnim);
                    }
                }
            });

        webView = (WebView) findViewById(R.id.webview_help);
        webView.setBackgroundColor(Color.WHITE);

        // Cookies are synced before the first load so the initial request already carries the
        // session.
        CookieManagerUtil.syncCookie(webView);

        CommonPlugin plugin = new CommonPlugin(this, webView);

        // flag_dialog is reassigned above, so the anonymous client needs this final copy to
        // capture it.
        final boolean dialogFlag = flag_dialog;
        OGWebViewClient client = new OGWebViewClient(webView){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (dialogFlag) {
                    dimissDialog();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (dialogFlag) {
                    showDialog("请稍后...");
                }
            }
        };
        client.addPlugin(webView, plugin);

	    // The comparison uses the final pageUrl, so an H5 route only matches if its composed URL
	    // equals the mall URL exactly.
	    if (HuoCheApplication.URL.integralMall.equals(pageUrl)){
		    webView.addJavascriptInterface(new Object(){
			    @JavascriptInterface
			    public void showLogin() {
				    // the page calls on the WebView's bridge thread: the sheet is built and shown on the main thread
				    runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
						    // The sheet is built on first use and then reused, so repeated
						    // showLogin calls show the same dialog.
						    if (mSheet == null) {
							    mSheet = new BottomSheet.Builder(WebActivity.this).title("您还没有登录高铁旅行")
									    .sheet(0, "登录高铁旅行").divider().sheet(1, "取消").setTitleGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL).listener(new DialogInterface.OnClickListener() {
										    @Override
										    public void onClick(DialogInterface dialog, int which) {
											    // Index 0 is the login row; choosing the cancel row
											    // (1) starts nothing.
											    if (which == 0) {
												    Intent intent = new Intent(WebActivity.this, RegisterActivity.class);
												    startActivity(intent);
											    }
										    }
									    }).build();
						    }
						    mSheet.show();
					    }
				    });
			    }

			    @JavascriptInterface
			    public void showSelector() {

			    }
		    }, "native");
	    }

        /**WebViewClient，WebChromeClient，主要处理解析，渲染网页等浏览器做的事情*/
        webView.setWebChromeClient(new WebChromeClient());
        /**设置WebView 的接口回调式事件，在这个可以跳转Activity或加载页面。*/
        webView.setWebViewClient(client);

        // Loading starts only after the chrome and web clients are set, so the first page already
        // gets the dialog callbacks.
        webView.loadUrl(pageUrl);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads only when the delivered intent asks for it, which matches the extra the back
        // handler passes on.
        if (intent.getBooleanExtra(KEY_REFRESH,false)){
            webView.reload();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resyncs cookies on each return to the screen, so cookie changes made while away reach
        // the WebView.
        CookieManagerUtil.syncCookie(webView);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        String title = getIntent().getStringExtra(KEY_TITLE);
        // Only the screen opened with this specific title reloads when restarted; all other pages
        // keep their state.
        if ("改签锁定".equals(title)) {
            webView.reload();
        }
    }

    @Override
    public void finish() {
        // For a top screen, any finish call, including the system back path, brings MainActivity
        // forward with CLEAR_TOP instead of popping this activity directly.
        if (flag_top) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }else {
            super.finish();
        }
    }
}
