/*
 * Sends the app's API calls and file downloads through one shared OkHttpClient with 60-second
 * timeouts and basic request logging. post and postFile append a path to ApiUrl.BASE_URL, while
 * postDirect takes a full URL. All three add version, timestamp and signature to the parameter
 * map, then send it as JSON in a multipart form part named "req". Every call is enqueued, so
 * results reach the given callback on OkHttp's background threads.
 */
package com.dorrivio.android.airscaleu.http;

import com.dorrivio.android.airscaleu.utils.Tools;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpClient {

    /**
     * Public and non-final; getInstance builds a new instance if this field has been set to null.
     */
    public static HttpClient HTTP_CLIENT = new HttpClient();


    /**
     * Each of connect, read and write times out after 60 * 1 = 60 seconds.
     */
    public static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(60 * 1, TimeUnit.SECONDS)
            .readTimeout(60 * 1, TimeUnit.SECONDS)
            .writeTimeout(60 * 1, TimeUnit.SECONDS)
            .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
            .connectionPool(new ConnectionPool())
            .build();

    public static HttpClient getInstance() {
        if (HTTP_CLIENT == null) {
            HTTP_CLIENT = new HttpClient();
        }
        return HTTP_CLIENT;
    }

    public void downloadFile(String url, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        CLIENT.newCall(request).enqueue(callback);
    }


    public void post(String uri, Map<String, Object> map, HttpCallback httpCallback) {
        // The map must be non-null and hold both "object" and "action", or toString throws before
        // any request is sent.
        httpCallback.setDebugInfo(map.get("object").toString(), map.get("action").toString());
        String url;
        // A null uri posts to the bare base URL, which most HttpManager calls use.
        if (uri == null) {
            url = ApiUrl.BASE_URL;
        } else {
            url = ApiUrl.BASE_URL + uri;
        }
        Request request = new Request.Builder()
                .url(url)
                .post(assembleRequestParams(map)).build();

        CLIENT.newCall(request).enqueue(httpCallback);
    }

    public void postFile(String uri, Map<String, Object> map, File file, HttpCallback httpCallback) {
        httpCallback.setDebugInfo(map.get("object").toString(), map.get("action").toString());
        String url;
        if (uri == null) {
            url = ApiUrl.BASE_URL;
        } else {
            url = ApiUrl.BASE_URL + uri;
        }
        Request request = new Request.Builder()
                .url(url)
                .post(assembleRequestParamsFile(map, file)).build();
        CLIENT.newCall(request).enqueue(httpCallback);
    }

    public void postDirect(String uri, Map<String, Object> map, HttpCallback httpCallback) {
        // A null uri drops the request, so the callback is never called.
        if (uri == null) {
            return;
        }
        httpCallback.setDebugInfo(map.get("object").toString(), map.get("action").toString());
        Request request = new Request.Builder()
                .url(uri)
                .post(assembleRequestParams(map)).build();
        CLIENT.newCall(request).enqueue(httpCallback);
    }

    //拼接请求参数
    private static MultipartBody assembleRequestParams(Map<String, Object> params) {
        String strParams = "";
        if (params != null) {
            // These puts change the caller's own map, so reusing one map sends the values from the
            // most recent call.
            params.put("version", "1.0");
            // Converts to whole seconds, so 1234567890123 ms becomes "1234567890". The signature
            // is the md5 of that same string.
            Long timestamp = System.currentTimeMillis() / 1000;
            params.put("timestamp", timestamp.toString());
            params.put("signature", Tools.md5(timestamp.toString()));
            strParams = Tools.gson.toJson(params);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        // With null params the "req" part is an empty string.
        builder.addFormDataPart("req", strParams);
        return builder.build();
    }

    //拼接请求参数
    private static MultipartBody assembleRequestParamsFile(Map<String, Object> params, File file) {
        String strParams = "";
        if (params != null) {
            params.put("version", "1.0");
            Long timestamp = System.currentTimeMillis() / 1000;
            params.put("timestamp", timestamp.toString());
            params.put("signature", Tools.md5(timestamp.toString()));
            strParams = Tools.gson.toJson(params);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        // The file part comes first in the form, named "file" with the file's own name, followed
        // by the JSON "req" part.
        builder.addFormDataPart("file", file.getName(),
                RequestBody.create(MediaType.parse("multipart/form-data"), file));
        builder.addFormDataPart("req", strParams);
        return builder.build();
    }
}
