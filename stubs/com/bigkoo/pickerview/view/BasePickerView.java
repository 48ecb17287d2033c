// Stand-in for Android-PickerView (com.bigkoo.pickerview): the bottom dialog shared by the
// pickers, a title bar (cancel, title, confirm) over the picker's wheels.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.configure.PickerOptions;

public abstract class BasePickerView implements View.OnClickListener {
    /** Tag of the title bar's confirm button (find it with View.findViewWithTag). */
    public static final String TAG_SUBMIT = "submit";

    protected final PickerOptions mPickerOptions;
    private Dialog dialog;

    protected BasePickerView(PickerOptions pickerOptions) {
        this.mPickerOptions = pickerOptions;
    }

    /** Builds the dialog around the picker's content view. */
    protected void initViews(View content) {
        Context context = mPickerOptions.context;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(mPickerOptions.bgColorWheel);

        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(mPickerOptions.bgColorTitle);
        int padding = (int) (context.getResources().getDisplayMetrics().density * 12);
        titleBar.setPadding(padding, padding, padding, padding);

        TextView cancel = new TextView(context);
        cancel.setText(mPickerOptions.textContentCancel != null
                ? mPickerOptions.textContentCancel : context.getString(android.R.string.cancel));
        cancel.setTextColor(mPickerOptions.textColorCancel);
        cancel.setTextSize(mPickerOptions.textSizeSubmitCancel);
        cancel.setOnClickListener(this);

        TextView title = new TextView(context);
        title.setText(mPickerOptions.textContentTitle != null ? mPickerOptions.textContentTitle : "");
        title.setTextColor(mPickerOptions.textColorTitle);
        title.setTextSize(mPickerOptions.textSizeTitle);
        title.setGravity(Gravity.CENTER);

        TextView submit = new TextView(context);
        submit.setTag(TAG_SUBMIT);
        submit.setText(mPickerOptions.textContentConfirm != null
                ? mPickerOptions.textContentConfirm : context.getString(android.R.string.ok));
        submit.setTextColor(mPickerOptions.textColorConfirm);
        submit.setTextSize(mPickerOptions.textSizeSubmitCancel);
        submit.setOnClickListener(this);

        titleBar.addView(cancel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titleBar.addView(submit, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(titleBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(content, contentParams);

        // This stub always uses a Dialog. The library by default adds the picker to the activity's
        // decor view and uses a dialog only when isDialog is set.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(mPickerOptions.cancelable);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(mPickerOptions.bgColorWheel));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (TAG_SUBMIT.equals(v.getTag())) {
            returnData(v);
        }
        dismiss();
    }

    /** Reports the picked value to the picker's listener. */
    protected abstract void returnData(View clickView);
}
