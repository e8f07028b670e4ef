/*
 * Stand-in for com.loopj.android.http.FileHttpResponseHandler of the app's modified copy of android-async-http
 * (a class no release has): saves the answer's body to a file, reporting progress; callbacks on the main thread.
 * An answer with an error code (400 and up) is a failure and leaves no file.
 */
package com.loopj.android.http;

import android.os.SystemClock;

import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHttpResponseHandler extends AsyncHttpResponseHandler {
    private final File file;

    public FileHttpResponseHandler(String path) {
        file = new File(path);
    }

    /** Bytes in all (-1 when unknown), bytes so far, and bytes per second. */
    public void onProgress(long total, long current, long speed) {
    }

    @Override
    void handleResponse(Response response) throws IOException {
        if (response.code() >= 400) {
            response.body().close();
            sendFailure(new IOException("HTTP " + response.code()), response.message());
            return;
        }
        final long total = response.body().contentLength();
        long start = SystemClock.elapsedRealtime(), current = 0;
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                current += n;
                final long cur = current, speed = cur * 1000 / Math.max(1, SystemClock.elapsedRealtime() - start);
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        onProgress(total, cur, speed);
                    }
                });
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        final AsynHttpResponse r = new AsynHttpResponse(response, null);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                onSuccess(r);
                onFinish();
            }
        });
    }
}
