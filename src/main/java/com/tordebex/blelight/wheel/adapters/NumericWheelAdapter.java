/*
 * Supplies a wheel with one TextView for each whole number from min to max, where index 0 is min.
 * The wheel asks for the count and for each index's view, passing a spare view to reuse. Changing
 * the text size or colour notifies the registered wheels, so they ask for their views again and
 * get the new style.
 */
package com.tordebex.blelight.wheel.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Items are the numbers min..max, each shown in a TextView through format, e.g. "%02d" gives
 * "00".."59".
 */
public class NumericWheelAdapter extends AbstractWheelAdapter {

    private final Context context;
    private final int min;
    private final int max;
    private final String format;
    /**
     * Starting size in sp and an opaque ARGB text colour.
     */
    private int textSize = 24;
    private int textColor = 0xFF101010;

    public NumericWheelAdapter(Context context, int min, int max, String format) {
        this.context = context;
        this.min = min;
        this.max = max;
        this.format = format;
    }

    /**
     * @param textSize in sp
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        notifyDataChangedEvent();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        notifyDataChangedEvent();
    }

    @Override
    public int getItemsCount() {
        // Both ends count, e.g. min 0 and max 59 give 60 items.
        return max - min + 1;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(textSize);
        textView.setTextColor(textColor);
        // The index is an offset from min, e.g. min 1 and index 4 with "%02d" give "05".
        textView.setText(String.format(format, min + index));
        return textView;
    }
}
