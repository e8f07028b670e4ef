/*
 * Stand-in for com.loopj.android.http.AsyncHttpResponseHandler of the app's modified copy of android-async-http
 * (onSuccess(AsynHttpResponse) is in no release): every callback runs on the main thread.
 * Any HTTP answer is a success (its code is in getStatus()); onFailure is for a request that got no answer.
 */
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Response;

import java.io.IOException;

public class AsyncHttpResponseHandler {
    private Handler handler;

    public void onStart() {
    }

    public void onSuccess(AsynHttpResponse response) {
    }

    public void onFailure(Throwable error, String content) {
    }

    public void onFinish() {
    }

    /** Runs on OkHttp's thread: reads the answer and hands it to the main thread. */
    void handleResponse(Response response) throws IOException {
        final AsynHttpResponse r = new AsynHttpResponse(response, response.body().bytes());
        runOnMain(new Runnable() {
            @Override
            public void run() {
                onSuccess(r);
                onFinish();
            }
        });
    }

    void sendStart() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                onStart();
            }
        });
    }

    void sendFailure(final Throwable error, final String content) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                onFailure(error, content);
                onFinish();
            }
        });
    }

    void runOnMain(Runnable r) {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        handler.post(r);
    }
}
