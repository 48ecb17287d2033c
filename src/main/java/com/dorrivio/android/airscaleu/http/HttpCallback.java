/*
 * Turns an OkHttp response into the bean type named by the subclass's type argument and delivers
 * it, or an error text, on the main thread. Network errors, non-200 codes and parse failures all
 * go through deliverFail. Each delivery calls onFinish first, then onSuccess or onFail, so
 * onFinish runs once per request whatever the outcome. object and action only label log lines and
 * read null unless setDebugInfo was called.
 */
package com.dorrivio.android.airscaleu.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorrivio.android.airscaleu.utils.Tools;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

/**
 * 把应答解析成 T (取自子类的类型参数), 在主线程回调 onSuccess 或 onFail.
 */
public abstract class HttpCallback<T> implements Callback {
    /**
     * Posting through this handler moves delivery off OkHttp's worker thread, so subclasses may
     * touch views in onSuccess and onFail.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected Context context;
    private String object;
    private String action;

    public HttpCallback(Context context) {
        this.context = context;
    }

    public void setDebugInfo(String object, String action) {
        this.object = object;
        this.action = action;
    }

    @Override
    public void onFailure(@NotNull Call call, @NotNull IOException e) {
        deliverFail(e.toString());
    }

    @Override
    public void onResponse(@NotNull Call call, @NotNull Response response) {
        try {
            // Any code other than 200 fails with text such as "HTTP 500" and the body is not read.
            if (response.code() != HttpURLConnection.HTTP_OK) {
                deliverFail("HTTP " + response.code());
                return;
            }
            // The body can be read only once; this string is both logged and parsed.
            String body = response.body().string();
            Log.d("HttpCallback", object + " " + action + ": " + body);
            // An exception here, or a body that is not valid JSON for the type, ends in the catch
            // block and reaches onFail instead.
            T result = Tools.gson.fromJson(body, resultType());
            // result is final inside the lambda, so the parsed object is handed to the main thread
            // as it is.
            mainHandler.post(() -> {
                onFinish();
                onSuccess(result);
            });
        } catch (Exception e) {
            deliverFail(e.toString());
        } finally {
            // Runs on every path, including the early return for a non-200 code, so each response
            // is closed once.
            response.close();
        }
    }

    private void deliverFail(String msg) {
        mainHandler.post(() -> {
            onFinish();
            onFail(msg);
        });
    }

    //子类给出的 T
    private Type resultType() {
        // Walks from the runtime class up to HttpCallback, recording what each type parameter is
        // bound to. For new HttpCallback<LoginBean>(ctx){...} the first generic superclass is
        // HttpCallback<LoginBean>, so T maps to LoginBean and the loop ends. For a subclass A<X>
        // extends HttpCallback<X> created as new A<Foo>(){...}, X maps to Foo first, then T maps
        // to the looked-up X, giving Foo.
        Map<TypeVariable<?>, Type> types = new HashMap<>();
        Class<?> c = getClass();
        while (c != HttpCallback.class) {
            Type superType = c.getGenericSuperclass();
            c = c.getSuperclass();
            if (superType instanceof ParameterizedType) {
                Type[] args = ((ParameterizedType) superType).getActualTypeArguments();
                TypeVariable<?>[] params = c.getTypeParameters();
                for (int i = 0; i < params.length; i++) {
                    types.put(params[i], args[i] instanceof TypeVariable ? types.get(args[i]) : args[i]);
                }
            }
        }
        // Gives null when no subclass on the path binds T to a concrete type.
        return types.get(HttpCallback.class.getTypeParameters()[0]);
    }

    /**
     * 应答到达 (成功或失败) 时, 在 onSuccess / onFail 之前调用.
     */
    protected void onFinish() {
    }

    protected abstract void onSuccess(T respond);

    protected void onFail(String msg) {
        // Default failure handling only logs; subclasses override it to show the message.
        Log.e("HttpCallback", object + " " + action + " failed: " + msg);
    }
}
