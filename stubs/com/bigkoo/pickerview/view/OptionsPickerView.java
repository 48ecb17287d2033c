// Stand-in for Android-PickerView (com.bigkoo.pickerview): the options picker dialog, one wheel
// (a WheelView) over the list given to setPicker; the confirm button reports the picked index
// to the OnOptionsSelectListener.
package com.bigkoo.pickerview.view;

import android.view.View;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.view.WheelView;

import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {
    /** Tag of the WheelView in the dialog. */
    public static final String TAG_OPTIONS1 = "options1";

    private final WheelView wheel;

    public OptionsPickerView(PickerOptions pickerOptions) {
        super(pickerOptions);
        wheel = new WheelView(pickerOptions.context);
        wheel.setTag(TAG_OPTIONS1);
        wheel.setCyclic(pickerOptions.cyclic1);
        wheel.setTextColorCenter(pickerOptions.textColorCenter);
        wheel.setTextColorOut(pickerOptions.textColorOut);
        wheel.setTextSize(pickerOptions.textSizeContent);
        initViews(wheel);
    }

    public void setPicker(List<T> optionsItems) {
        wheel.setAdapter(new ArrayWheelAdapter<>(optionsItems));
        wheel.setCurrentItem(mPickerOptions.option1);
    }

    @Override
    protected void returnData(View clickView) {
        if (mPickerOptions.optionsSelectListener != null) {
            mPickerOptions.optionsSelectListener.onOptionsSelect(wheel.getCurrentItem(), 0, 0, clickView);
        }
    }
}
