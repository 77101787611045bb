// Stand-in for the com.afap wheel widget, which no registry serves: the text items that a WheelView shows.
package com.afap.widget.wheel;

import android.content.Context;

public abstract class AbstractWheelTextAdapter {

    protected Context context;
    int textSize;
    int textColor;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    /**
     * In sp.
     */
    public void setTextSize(int size) {
        textSize = size;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public abstract CharSequence getItemText(int index);

    public abstract int getItemsCount();
}
