/*
 * Both methods build a request for the url and run it synchronously on the calling thread, so
 * Android forbids calling them from the main thread. Network failures surface as IOException,
 * while non-2xx codes come back as an ordinary Response.
 */
package com.zalrevio.core.http;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking HTTP calls on one shared OkHttpClient. The caller closes the response body.
 */
public class OkHttpUtil {
    /**
     * A single client means every call shares one connection pool and dispatcher.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static Response get(String url) throws IOException {
        return CLIENT.newCall(new Request.Builder().url(url).build()).execute();
    }

    /**
     * Sends bodyFields form-encoded and headerFields as request headers; either may be null.
     */
    public static Response post(String url, Map<String, Object> bodyFields, Map<String, Object> headerFields) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        if (bodyFields != null) {
            for (Map.Entry<String, Object> field : bodyFields.entrySet()) {
                // String.valueOf makes the value text, so 5 is sent as "5" and a null value as
                // "null".
                body.add(field.getKey(), String.valueOf(field.getValue()));
            }
        }
        Request.Builder request = new Request.Builder().url(url).post(body.build());
        if (headerFields != null) {
            for (Map.Entry<String, Object> field : headerFields.entrySet()) {
                // header() replaces any earlier value of that name instead of adding a second
                // header.
                request.header(field.getKey(), String.valueOf(field.getValue()));
            }
        }
        return CLIENT.newCall(request.build()).execute();
    }
}
