/*
 * Bottom-anchored dialog that hosts a WebView, slides up on show and down on dismiss, and tells a
 * listener when it closes. loadUrl and setLocalURL load a page and store a data string. When a
 * page finishes loading, the WebView client passes that string to it through the handler
 * "setTrainTime". show and dismiss re-post themselves to the UI thread when called from another
 * thread. dismiss notifies the listener first, then starts the slide-down, and only the end of
 * that animation closes the dialog through doDismiss.
 */
package com.bellalio.view;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brivadex.web.OGWebViewClient;
import com.bellalio.dahuoji.R;
import com.bellalio.utils.http.CookieManagerUtil;
import com.zzwx.utils.log;

public class ActionSheet extends Dialog {

    private WebView webView;
    private View mRootView;

    private OnActionSheetListener listener;
    private Animation mShowAnim;
    private Animation mDismissAnim;
    private String resultData = null;
    private boolean isDismissing;
    private String data;
    private String localURL;

    /**
     * Pins the window to the bottom at full width and content height, with decor padding removed.
     * initView must run first because initWebView and initAnim use the views it finds.
     */
    public ActionSheet(Context context) {
        super(context, R.style.ActionSheetDialog);

        getWindow().setGravity(Gravity.BOTTOM);

        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(lp);

        initView(context);
        initWebView();
        initAnim(context);
    }

    private void initView(Context context) {
        View rootView = View.inflate(context, R.layout.layout_action_sheet, null);
        webView = (WebView) rootView.findViewById(R.id.webView);
        // Cookies are synced before any page can be loaded into this WebView.
        CookieManagerUtil.syncCookie(webView);

        mRootView = rootView;
        setContentView(rootView);
    }

    private void initAnim(Context context) {
        // Moves from one own height below the resting place (y factor 1) up to 0 over 350 ms; the
        // dismiss animation runs the reverse.
        mShowAnim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        mShowAnim.setDuration(350);

        mDismissAnim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1);
        mDismissAnim.setDuration(350);

        mDismissAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The dialog really closes only here, so the sheet stays visible while it slides
                // away.
                doDismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initWebView() {
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new OGWebViewClient(webView) {
            // Runs after every finished load, so each page gets the data stored by the latest
            // loadUrl or setLocalURL call.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                log.e("page finished: " + data);
                callHandler("setTrainTime", data, null);
            }
        });
    }

    public void setOnActionSheetListener(OnActionSheetListener listener) {
        this.listener = listener;
    }

    public String getLocalURL() {
        return localURL;
    }

    public void loadUrl(String url, String data) {
        this.data = data;
        localURL = url;
        webView.loadUrl(url);
    }

    public void setLocalURL(String url, String data) {
        if (TextUtils.isEmpty(url)) return;

        this.data = data;
        localURL = url;

        String local;
        if (url.startsWith("file://") || url.startsWith("http://") || url.startsWith("https://")) {
            local = url;
        } else {
            if (url.startsWith("/"))
                local = ("file:///android_asset" + url);
            else
                local = ("file:///android_asset/" + url);
        }
        webView.loadUrl(local);
    }

    public void toggle() {
        if (isShowing()) {
            dismiss();
        } else {
            show();
        }
    }

    /**
     * Off the UI thread the call is re-posted through the WebView and rerun there. resultData is
     * cleared on each show, so an earlier result is not reported again.
     */
    @Override
    public void show() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    ActionSheet.this.show();
                }
            });
        } else {
            super.show();
            mRootView.startAnimation(mShowAnim);

            resultData = null;
        }
    }

    @Override
    public void dismiss() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    ActionSheet.this.dismiss();
                }
            });
            return;
        }

        // isDismissing stops repeated calls during the animation from notifying the listener twice
        // or restarting the slide. The listener gets onResult when resultData is non-null,
        // otherwise onCancel.
        if (!isDismissing) {
            if (listener != null) {
                if (resultData != null) {
                    listener.onResult(resultData);
                } else {
                    listener.onCancel();
                }
            }

            isDismissing = true;
            mRootView.startAnimation(mDismissAnim);
        }
    }


    /**
     * Calls Dialog's own dismiss, bypassing the override, then clears the flag so a later dismiss
     * runs again.
     */
    private void doDismiss() {
        super.dismiss();

        // Reset isDismissing
        isDismissing = false;
    }


    /**
     * The menu key closes the sheet through the animated dismiss; other keys keep Dialog's default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            dismiss();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Each dismissal that passes the isDismissing guard triggers exactly one of these two
     * callbacks.
     */
    public interface OnActionSheetListener {
        void onResult(String resultData);

        void onCancel();
    }
}
