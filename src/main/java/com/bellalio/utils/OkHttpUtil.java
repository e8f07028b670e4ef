/*
 * Sends asynchronous GET and POST calls through one shared OkHttpClient with a 10-second connect
 * timeout and a 30-second read timeout. A POST takes a RequestParams, whose body() builds a
 * URL-encoded form or, when any file is attached, a multipart form. Its headers are copied onto
 * the request, and the result goes to the caller's Callback through enqueue.
 */
package com.bellalio.utils;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 对 OkHttp 的简单封装，访问应用自己的服务器。回调在 OkHttp 的线程上，调用方自己切回主线程。
 */
public class OkHttpUtil {

    /**
     * One client serves the whole process, so every call shares its connection pool and the
     * timeouts set in the static block.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    static {
        CLIENT.setConnectTimeout(10, TimeUnit.SECONDS);
        CLIENT.setReadTimeout(30, TimeUnit.SECONDS);
    }

    /**
     * 请求参数：普通字段、要上传的文件和请求头。有文件时以 multipart/form-data 发出，否则是表单。
     * 值为 null 的字段不发送。
     */
    public static class RequestParams {
        private final HashMap<String, String> params = new HashMap<>();
        private final HashMap<String, File> files = new HashMap<>();
        private final HashMap<String, String> headers = new HashMap<>();

        public RequestParams() {
        }

        /**
         * The entries of the given maps are copied, so later changes to those maps don't reach
         * this request; a null map just leaves that part empty.
         */
        public RequestParams(HashMap<String, String> params, HashMap<String, File> files, HashMap<String, String> headers) {
            if (params != null) this.params.putAll(params);
            if (files != null) this.files.putAll(files);
            if (headers != null) this.headers.putAll(headers);
        }

        public void put(String key, String value) {
            params.put(key, value);
        }

        RequestBody body() {
            if (files.isEmpty()) {
                FormEncodingBuilder form = new FormEncodingBuilder();
                int n = 0;
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (e.getValue() != null) {
                        form.add(e.getKey(), e.getValue());
                        n++;
                    }
                }
                // With no non-null fields the form builder is not used, and an empty body with no
                // content type is sent instead.
                return n == 0 ? RequestBody.create(null, new byte[0]) : form.build();
            }
            MultipartBuilder multipart = new MultipartBuilder().type(MultipartBuilder.FORM);
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() != null) multipart.addFormDataPart(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, File> e : files.entrySet()) {
                // Each file becomes a part named by its key, sent under the file's own name with a
                // generic binary content type.
                multipart.addFormDataPart(e.getKey(), e.getValue().getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), e.getValue()));
            }
            return multipart.build();
        }
    }

    public static void get(String url, Callback callback) {
        CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    /**
     * This overload is for requests without files; either map may be null.
     */
    public static void post(String url, HashMap<String, String> params, HashMap<String, String> headers, Callback callback) {
        post(url, new RequestParams(params, null, headers), callback);
    }

    public static void post(String url, RequestParams params, Callback callback) {
        Request.Builder builder = new Request.Builder().url(url).post(params.body());
        // header() replaces any earlier value for the same name; the map already holds one value
        // per name.
        for (Map.Entry<String, String> e : params.headers.entrySet()) builder.header(e.getKey(), e.getValue());
        CLIENT.newCall(builder.build()).enqueue(callback);
    }
}
