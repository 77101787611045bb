// Stand-in for the com.afap wheel widget, which no registry serves: a platform NumberPicker showing the
// adapter's items; the current item is the picker's value.
package com.afap.widget.wheel;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.NumberPicker;

public class WheelView extends NumberPicker {

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * NumberPicker always shows three items.
     */
    public void setVisibleItems(int count) {
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        String[] items = new String[adapter.getItemsCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(adapter.getItemText(i));
        }
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(items.length - 1);
        setDisplayedValues(items);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (adapter.textSize > 0) {
                setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, adapter.textSize,
                        getResources().getDisplayMetrics()));
            }
            if (adapter.textColor != 0) {
                setTextColor(adapter.textColor);
            }
        }
    }

    public void setCurrentItem(int index) {
        setValue(index);
    }

    public void setCurrentItem(int index, boolean animated) {
        setValue(index);
    }

    public int getCurrentItem() {
        return getValue();
    }
}
