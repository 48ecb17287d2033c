// Stand-in for Android-PickerView's wheel library (com.contrarywind:wheelview): a scroll wheel
// over an ArrayWheelAdapter's items that reports the picked index. Built on the platform's
// NumberPicker (item i is value i), which does the drawing, scrolling and flinging.
package com.contrarywind.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

public class WheelView extends NumberPicker {
    private int currentItem;
    private boolean cyclic = true;
    private int textColorCenter = 0xFF2A2A2A;
    private int textColorOut = 0xFFA8A8A8;
    private OnItemSelectedListener onItemSelectedListener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The items are picked by scrolling only, as on the library's wheel: no typing into the middle row.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setOnValueChangedListener((picker, oldVal, newVal) -> notifyItemSelected());
    }

    public final void setAdapter(ArrayWheelAdapter<?> adapter) {
        int count = adapter.getItemsCount();
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            values[i] = String.valueOf(adapter.getItem(i));
        }
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(count - 1);
        setDisplayedValues(values);
        setWrapSelectorWheel(cyclic);
        setValue(currentItem);
    }

    /** Shows item currentItem without reporting it (kept until the adapter is set). */
    public final void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
        setValue(currentItem);
    }

    public final int getCurrentItem() {
        return getValue();
    }

    public final void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    public final void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        setWrapSelectorWheel(cyclic);
    }

    public final void setTextColorCenter(int textColorCenter) {
        this.textColorCenter = textColorCenter;
        applyTextColors();
    }

    public final void setTextColorOut(int textColorOut) {
        this.textColorOut = textColorOut;
        applyTextColors();
    }

    /** size in dp, as the library takes it. */
    @Override
    public final void setTextSize(float size) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            super.setTextSize(getResources().getDisplayMetrics().density * size);
        }
    }

    /** The platform wheel always shows three rows. */
    public void setItemsVisibleCount(int visibleCount) {
    }

    /** The platform wheel draws its dividers with the theme's drawable. */
    public void setDividerColor(int dividerColor) {
    }

    private void applyTextColors() {
        applyTextColors(this, textColorCenter, textColorOut);
    }

    /** Colours a platform wheel as this one: its middle row textColorCenter, the others textColorOut. */
    public static void applyTextColors(NumberPicker picker, int textColorCenter, int textColorOut) {
        // The rows above and below are drawn by the wheel, the middle row by its text field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            picker.setTextColor(textColorOut);
        }
        for (int i = 0; i < picker.getChildCount(); i++) {
            View child = picker.getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setTextColor(textColorCenter);
            }
        }
    }

    private void notifyItemSelected() {
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(getCurrentItem());
        }
    }
}
