// Stand-in for Android-PickerView's wheel library (com.contrarywind:wheelview): the listener a
// WheelView reports its picked index to. Written from the calls in this project.
package com.contrarywind.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
