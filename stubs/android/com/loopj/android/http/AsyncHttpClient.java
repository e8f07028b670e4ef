/*
 * Stand-in for com.loopj.android.http.AsyncHttpClient of the app's modified copy of android-async-http
 * (no release matches it): asynchronous GET and form POST through OkHttp 2.7.5, callbacks on the main thread
 * (see AsyncHttpResponseHandler). Follows redirects unless told not to; keeps cookies only when given a CookieHandler.
 */
package com.loopj.android.http;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.CookieHandler;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

public class AsyncHttpClient {
    private final OkHttpClient client = new OkHttpClient();
    private String userAgent;

    public AsyncHttpClient() {
        client.setConnectTimeout(10, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setSSLSocketFactory(SSLSocketFactory factory) {
        client.setSslSocketFactory(factory);
    }

    public void setCookieHandler(CookieHandler cookieHandler) {
        client.setCookieHandler(cookieHandler);
    }

    public void setEnableRedirects(boolean enable) {
        client.setFollowRedirects(enable);
        client.setFollowSslRedirects(enable);
    }

    /** How many requests run at once; 1 sends them one after another, in the order given. */
    public void setMaxConnections(int max) {
        client.getDispatcher().setMaxRequests(max);
    }

    public void get(String url, AsyncHttpResponseHandler handler) {
        get(url, null, handler);
    }

    public void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        String query = params == null ? "" : params.toQuery();
        if (!query.isEmpty()) url += (url.contains("?") ? "&" : "?") + query;
        send(url, null, handler);
    }

    public void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        send(url, (params == null ? new RequestParams() : params).toForm(), handler);
    }

    private void send(String url, RequestBody body, final AsyncHttpResponseHandler handler) {
        handler.sendStart();
        Request.Builder builder;
        try {
            builder = new Request.Builder().url(url);
        } catch (IllegalArgumentException e) {
            handler.sendFailure(e, e.getMessage());
            return;
        }
        if (body != null) builder.post(body);
        if (userAgent != null) builder.header("User-Agent", userAgent);
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handler.sendFailure(e, e.getMessage());
            }

            @Override
            public void onResponse(Response response) {
                try {
                    handler.handleResponse(response);
                } catch (IOException e) {
                    handler.sendFailure(e, e.getMessage());
                }
            }
        });
    }
}
