/*
 * Holds the parameters of one request and sends it through Request12306Client when HttpPostDate is
 * called. Callers must set a listener first, since every outcome is delivered to it. When the
 * context is a MyActivity and showDialog is set, its dialog stays up until the response handler
 * runs.
 */
package com.bellalio.utils.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.bellalio.view.MyActivity;
import com.loopj.android.http.AsynHttpResponse;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zzwx.utils.Utility;

import java.io.IOException;
import java.util.Map;

/**
 * 一次 GET 或 POST 请求，经 Request12306Client 的会话发出（12306 的 Cookie 随之带上）。
 * 回调都在主线程：有应答（状态码小于 400）时 onSuccess(正文)，否则 onFailure；没有网络时只回调 onNotConnectivity。
 */
public class GetResponBody {

    public interface ResponseListener {
        void onSuccess(String content);

        void onNotConnectivity(String message);

        void onFailure(Throwable error);
    }

    private final Map<String, String> params;
    private final Context context;
    private final String url;
    private final String method;
    private final WebView webView;
    private ResponseListener listener;

    /**
     * @param method  "GET" 或 "POST"
     * @param webView 不为空时，应答之后会话的 Cookie 同步给它
     */
    public GetResponBody(Map<String, String> params, Context context, String url, String method, WebView webView) {
        this.params = params;
        this.context = context;
        this.url = url;
        this.method = method;
        this.webView = webView;
    }

    public void setResponseListener(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * 发出请求。只有 showDialog 与 message 起作用：showDialog 为 true 且 context 是 MyActivity 时，
     * 请求期间显示写着 message 的加载框。flag、flag2 与 number 这里不用。
     */
    public void HttpPostDate(boolean flag, boolean showDialog, boolean flag2, String message, int number) {
        // When offline, no request is sent and no dialog is shown. The callback is posted rather
        // than called, so it arrives after HttpPostDate returns.
        if (!Utility.isNetworkConnected(context)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onNotConnectivity("网络不可用，请检查网络设置");
                }
            });
            return;
        }
        // The activity is captured once so that both handler branches dismiss the same dialog that
        // was shown here.
        final MyActivity activity = showDialog && context instanceof MyActivity ? (MyActivity) context : null;
        if (activity != null) activity.showDialog(message);
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(AsynHttpResponse response) {
                if (activity != null) activity.dimissDialog();
                int code = response.getStatus().getStatusCode();
                // A status of 400 or higher counts as a failure even though the client called
                // onSuccess; cookies are synced only for accepted responses.
                if (code >= 400) {
                    listener.onFailure(new IOException("HTTP " + code));
                    return;
                }
                if (webView != null) CookieManagerUtil.syncCookie(webView);
                listener.onSuccess(response.getResponseBody());
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (activity != null) activity.dimissDialog();
                listener.onFailure(error);
            }
        };
        // Any method other than POST, including null, is sent as a GET.
        if ("POST".equalsIgnoreCase(method)) {
            Request12306Client.post(url, new RequestParams(params), handler);
        } else {
            Request12306Client.get(url, new RequestParams(params), handler);
        }
    }
}
