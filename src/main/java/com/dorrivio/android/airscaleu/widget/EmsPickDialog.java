/*
 * A bottom-anchored dialog with a non-cyclic wheel of minute values from 1 to 99. The chosen value
 * lives in selectMinute: the constructor seeds it and the wheel callback updates it. The dismiss
 * listener reports it to IEmsPickListener whenever the dialog closes, whether by outside touch,
 * back press or dismiss(). All setup happens in the constructor; show and dismiss only delegate to
 * the Dialog.
 */
package com.dorrivio.android.airscaleu.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.dorrivio.android.airscaleu.R;

import java.util.ArrayList;
import java.util.List;

public class EmsPickDialog {

    private Dialog dialog = null;
    private View time_shadow_view;
    private WheelView time_wheel_view;

    /**
     * Starts as the raw emsDuration, even outside 1 to 99, so closing without scrolling reports
     * that unchanged value.
     */
    private int selectMinute;
    private IEmsPickListener listener;

    public EmsPickDialog(Context context, int emsDuration, boolean init) {
        dialog = new Dialog(context, R.style.BaseDialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Fires on every kind of dismissal, so the listener receives the current pick even when
        // the user just taps outside.
        dialog.setOnDismissListener((DialogInterface dialogInterface) -> {
            if (listener != null) {
                listener.onPick(selectMinute);
            }
        });

        selectMinute = emsDuration;
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_ems_pick, null);
        // layout
        time_wheel_view = contentView.findViewById(R.id.time_wheel_view);
        time_shadow_view = contentView.findViewById(R.id.time_shadow_view);

        // When init is false the shadow view is made visible; otherwise its visibility is left as
        // the layout defines it.
        if (!init) time_shadow_view.setVisibility(View.VISIBLE);

        time_wheel_view.setCyclic(false);
        time_wheel_view.setTextColorCenter(Color.parseColor("#FFFFFF"));
        time_wheel_view.setTextColorOut(Color.parseColor("#AFAFAF"));
        time_wheel_view.setItemsVisibleCount(7);
        time_wheel_view.setTextSize(16f);
        time_wheel_view.setDividerColor(Color.parseColor("#FFFFFF"));

        List<String> timeList = new ArrayList<>();

        // Item at index i holds the text of i + 1, so index 0 shows "1" and index 98 shows "99".
        for (int i = 1; i <= 99; i++) {
            timeList.add(String.valueOf(i));
        }

        // preselect the current duration
        int startPos = 0;
        // Example: emsDuration 30 preselects index 29, showing "30"; 0, negatives and values above
        // 99 start at index 0 while selectMinute keeps the raw value.
        if (emsDuration <= timeList.size() && emsDuration > 0) {
            startPos = emsDuration - 1;
        }

        time_wheel_view.setCurrentItem(startPos);
        time_wheel_view.setAdapter(new ArrayWheelAdapter(timeList));
        time_wheel_view.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int i) {
                // Converts the wheel index back to minutes, the inverse of the startPos mapping
                // above.
                selectMinute = i + 1;
            }
        });

        dialog.setContentView(contentView);

        // Show at the bottom with full width
        Window dialogWindow = dialog.getWindow();
        // Without a window, the bottom placement and size below are skipped and the dialog keeps
        // its default layout.
        if (dialogWindow == null) {
            return;
        }

        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // 220 dp in pixels; at density 3 this is 660 px.
        layoutParams.height = (int) (220 * dm.density);
        layoutParams.windowAnimations = R.style.BottomDialog_Animation;
        dialog.getWindow().setAttributes(layoutParams);
    }

    public void setEmsPickListener(IEmsPickListener l) {
        this.listener = l;
    }

    public void show() {
        if (dialog == null) return;
        dialog.show();
    }

    public void dismiss() {
        if (dialog == null) return;
        dialog.dismiss();
    }

    public interface IEmsPickListener {
        void onPick(int emsDuration);
    }
}
