// Stand-in for Android-PickerView (com.bigkoo.pickerview): the listener a TimePickerView
// reports the picked date to when its confirm button is pressed.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
