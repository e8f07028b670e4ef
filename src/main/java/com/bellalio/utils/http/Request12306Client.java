/*
 * Sends every request through one lazily created AsyncHttpClient bound to a static CookieManager.
 * Cookies set by one 12306 response are therefore sent with the next, and getCookies can read them
 * back. checkLogin and queryTrain build their parameters, send them through post or get, and turn
 * the JSON reply into a listener call. Failures reach the listener instead of being thrown.
 */
package com.bellalio.utils.http;

import android.content.Context;

import com.bellalio.dahuoji.entity.SortModel;
import com.bellalio.dahuoji.entity.TicketData;
import com.bellalio.dahuoji.entity.TicketInfo;
import com.bellalio.utils.HuoCheApplication;
import com.loopj.android.http.AsynHttpResponse;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zzwx.utils.log;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * 12306 客户端：所有请求共用一个会话（同一个 Cookie 存储），按调用顺序逐个发出。
 * 回调都在主线程。重定向不跟随，应答的 Location 头留给调用方（Alipay）。
 */
public class Request12306Client {

    /**
     * With a null store the manager uses an in-memory store that accepts cookies from any domain;
     * it lasts only as long as the process.
     */
    private static final CookieManager COOKIES = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    private static AsyncHttpClient client;

    public interface OnCheckListener {
        void onFinish(boolean login);
    }

    public interface OnTrainQueryListener {
        void onResult(ArrayList<TicketInfo> ticketInfos);

        void onFailure(String msg);
    }

    /**
     * Synchronized so that two first callers on different threads cannot each build a client.
     */
    private static synchronized AsyncHttpClient client() {
        if (client == null) {
            client = new AsyncHttpClient();
            client.setCookieHandler(COOKIES);
            client.setSSLSocketFactory(createSSLSocketFactory());
            client.setEnableRedirects(false);
            client.setMaxConnections(1);
        }
        return client;
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        client().get(url, params, handler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        client().post(url, params, handler);
    }

    /** 会话所用的 TLS 套接字工厂（系统信任的证书）。 */
    public static SSLSocketFactory createSSLSocketFactory() {
        try {
            return SSLContext.getDefault().getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            // Without a default TLS context no client can be built, so the checked exception
            // becomes an unchecked one on first client creation.
            throw new IllegalStateException(e);
        }
    }

    /** 会话现有的 Cookie，供 CookieManagerUtil 同步给 WebView。 */
    static List<HttpCookie> getCookies() {
        return COOKIES.getCookieStore().getCookies();
    }

    /** 询问 12306 本会话是否已登录（data.flag）；请求失败或应答无法解析时视为未登录。 */
    public static void checkLogin(Context context, final OnCheckListener listener) {
        RequestParams params = new RequestParams();
        params.put("_json_att", "");
        post(HuoCheApplication.URL.checkLogin, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(AsynHttpResponse response) {
                boolean flag = false;
                try {
                    JSONObject data = new JSONObject(response.getResponseBody()).optJSONObject("data");
                    // A reply without a data object, or whose flag is missing or not true, counts
                    // as logged out, because optBoolean yields false in those cases.
                    flag = data != null && data.optBoolean("flag");
                } catch (JSONException e) {
                    log.e("checkLogin: " + e.getMessage());
                }
                // The listener is called exactly once on the success path, even after a parse
                // error.
                listener.onFinish(flag);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                listener.onFinish(false);
            }
        });
    }

    /** 退出 12306 登录（服务器结束本会话的登录）。 */
    public static void logout(Context context) {
        get(HuoCheApplication.URL.loginOut, null, new AsyncHttpResponseHandler());
    }

    /** 查询 date（yyyy-MM-dd）从 from 到 to 的车次；没有车次时 onResult 得到空表。 */
    public static void queryTrain(SortModel from, SortModel to, String date, final OnTrainQueryListener listener) {
        RequestParams params = new RequestParams();
        params.put("purpose_codes", "ADULT");
        params.put("queryDate", date);
        params.put("from_station", from.getCode());
        params.put("to_station", to.getCode());
        get(HuoCheApplication.URL.searchTrain, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(AsynHttpResponse response) {
                TicketData ticketData;
                // There are three outcomes: unparsable JSON gives 数据错误, a false status gives the
                // first server message or "", and any other reply gives the train list.
                try {
                    ticketData = new TicketData(new JSONObject(response.getResponseBody()));
                } catch (JSONException e) {
                    listener.onFailure("数据错误");
                    return;
                }
                if (!ticketData.getStatus()) {
                    listener.onFailure(ticketData.getMessages().isEmpty() ? "" : ticketData.getMessages().get(0));
                } else {
                    ArrayList<TicketInfo> datas = ticketData.getData().getDatas();
                    // A true status with a false flag or no list still counts as success and gives
                    // an empty list rather than onFailure.
                    listener.onResult(datas == null || !ticketData.getData().getFlag() ? new ArrayList<TicketInfo>() : datas);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // content may be null when no body arrived, so it is replaced by "" before it
                // reaches the listener.
                listener.onFailure(content == null ? "" : content);
            }
        });
    }
}
