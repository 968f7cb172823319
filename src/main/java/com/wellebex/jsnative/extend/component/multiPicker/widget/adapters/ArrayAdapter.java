package com.wellebex.jsnative.extend.component.multiPicker.widget.adapters;

import android.content.Context;
import android.graphics.Color;

/**
 * Texts of a WheelView, with their size (px) and colour. The item given as current when the
 * adapter is built is drawn in bold.
 */
public class ArrayAdapter {

    private final String[] items;
    private final int currentItem;
    private int textSize = 24;
    private int textColor = Color.BLACK;

    /**
     * Null items become an empty array: the count is 0 and getItemText returns null for every
     * index. current is not checked against the range; an out-of-range value simply never draws
     * bold.
     */
    public ArrayAdapter(Context context, String[] items, int current) {
        this.items = items == null ? new String[0] : items;
        this.currentItem = current;
    }

    public int getItemsCount() {
        return items.length;
    }

    /**
     * Returns null outside the range. WheelView skips such rows past either end.
     */
    public String getItemText(int index) {
        return index >= 0 && index < items.length ? items[index] : null;
    }

    public boolean isCurrent(int index) {
        return index == currentItem;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }
}
