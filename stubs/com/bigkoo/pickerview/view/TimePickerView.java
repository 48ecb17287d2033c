// Stand-in for Android-PickerView (com.bigkoo.pickerview): the date picker dialog. The platform's
// DatePicker (spinner mode) shows year, month and day within the range, in the options' text
// colours, and the confirm button reports the picked day (at 00:00) to the OnTimeSelectListener.
package com.bigkoo.pickerview.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.view.WheelView;

import java.util.Calendar;

public class TimePickerView extends BasePickerView {
    /** Tag of the DatePicker in the dialog. */
    public static final String TAG_DATE_PICKER = "timepicker";

    private final DatePicker datePicker;

    public TimePickerView(PickerOptions pickerOptions) {
        super(pickerOptions);
        datePicker = new DatePicker(pickerOptions.context, null, 0, android.R.style.Widget_DatePicker);
        datePicker.setTag(TAG_DATE_PICKER);
        datePicker.setCalendarViewShown(false);
        if (pickerOptions.startDate != null) {
            datePicker.setMinDate(pickerOptions.startDate.getTimeInMillis());
        }
        if (pickerOptions.endDate != null) {
            datePicker.setMaxDate(pickerOptions.endDate.getTimeInMillis());
        }
        setDate(pickerOptions.date != null ? pickerOptions.date : Calendar.getInstance());
        applyTextColors(datePicker);
        initViews(datePicker);
    }

    /** Colours the year, month and day wheels as the options picker colours its wheel. */
    private void applyTextColors(View view) {
        if (view instanceof NumberPicker) {
            WheelView.applyTextColors((NumberPicker) view, mPickerOptions.textColorCenter, mPickerOptions.textColorOut);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                applyTextColors(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Shows date (held within the range). */
    private void setDate(Calendar date) {
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void returnData(View clickView) {
        if (mPickerOptions.timeSelectListener != null) {
            Calendar picked = Calendar.getInstance();
            picked.clear();
            picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            mPickerOptions.timeSelectListener.onTimeSelect(picked.getTime(), clickView);
        }
    }
}
