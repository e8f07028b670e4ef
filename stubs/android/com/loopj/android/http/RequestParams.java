/*
 * Stand-in for com.loopj.android.http.RequestParams of the app's modified copy of android-async-http
 * (no release matches it): the string params of a request, sent as a query (GET) or a form (POST).
 */
package com.loopj.android.http;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
    private final LinkedHashMap<String, String> params = new LinkedHashMap<>();

    public RequestParams() {
    }

    public RequestParams(Map<String, String> source) {
        if (source != null) {
            for (Map.Entry<String, String> e : source.entrySet()) put(e.getKey(), e.getValue());
        }
    }

    /** A null key or value is not sent. */
    public void put(String key, String value) {
        if (key != null && value != null) params.put(key, value);
    }

    /** key=value pairs joined with '&', URL-encoded as UTF-8. */
    String toQuery() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    RequestBody toForm() {
        FormEncodingBuilder form = new FormEncodingBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) form.add(e.getKey(), e.getValue());
        return params.isEmpty() ? RequestBody.create(null, new byte[0]) : form.build();
    }

    @Override
    public String toString() {
        return toQuery();
    }
}
