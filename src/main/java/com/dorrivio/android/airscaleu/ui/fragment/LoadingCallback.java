/*
 * Shows a progress dialog from the moment the callback is built, that is when the request is made,
 * and dismisses it in onFinish; a failure also shows its message as a short toast after the base
 * class's handling.
 */
package com.dorrivio.android.airscaleu.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.dorrivio.android.airscaleu.http.HttpCallback;

/**
 * 请求期间显示加载框, 应答到达时关闭; 失败时提示信息.
 */
public abstract class LoadingCallback<T> extends HttpCallback<T> {
    private final ProgressDialog dialog;

    public LoadingCallback(Activity activity) {
        super(activity);
        dialog = new ProgressDialog(activity);
        dialog.show();
    }

    @Override
    protected void onFinish() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onFail(String msg) {
        super.onFail(msg);
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
