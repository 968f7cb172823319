package com.wellebex.jsnative.extend.component.multiPicker.widget;

/**
 * Told every time the current item of a WheelView changes.
 */
public interface OnWheelChangedListener {

    /**
     * oldValue and newValue are item indexes. WheelView only calls this when they differ.
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
