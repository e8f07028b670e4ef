/*
 * Stand-in for com.loopj.android.http.AsynHttpResponse of the app's modified copy of android-async-http
 * (a class no release has): one HTTP answer, its status, headers and body.
 */
package com.loopj.android.http;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Response;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicStatusLine;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class AsynHttpResponse {
    private final StatusLine status;
    private final Header[] headers;
    private final byte[] body;
    private final Charset charset;

    AsynHttpResponse(Response response, byte[] body) {
        status = new BasicStatusLine(HttpVersion.HTTP_1_1, response.code(), response.message());
        Headers h = response.headers();
        headers = new Header[h.size()];
        for (int i = 0; i < h.size(); i++) headers[i] = new BasicHeader(h.name(i), h.value(i));
        this.body = body;
        MediaType type = response.body() == null ? null : response.body().contentType();
        Charset cs = type == null ? null : type.charset();
        charset = cs == null ? StandardCharsets.UTF_8 : cs;
    }

    public StatusLine getStatus() {
        return status;
    }

    public Header[] getHeaders() {
        return headers;
    }

    /** The body as text, in the charset that the Content-Type names (UTF-8 when none). */
    public String getResponseBody() {
        return body == null ? null : new String(body, charset);
    }

    /** The body's bytes, e.g. an image. */
    public byte[] getResponseBytes() {
        return body;
    }
}
