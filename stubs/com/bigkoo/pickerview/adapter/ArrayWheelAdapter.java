// Stand-in for Android-PickerView (com.bigkoo.pickerview): the adapter that gives a WheelView
// the items of a list.
package com.bigkoo.pickerview.adapter;

import java.util.List;

public class ArrayWheelAdapter<T> {
    private final List<T> items;

    public ArrayWheelAdapter(List<T> items) {
        this.items = items;
    }

    public Object getItem(int index) {
        return items.get(index);
    }

    public int getItemsCount() {
        return items.size();
    }
}
