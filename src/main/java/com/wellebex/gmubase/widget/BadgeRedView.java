package com.wellebex.gmubase.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.wellebex.gmubase.R;

/**
 * A red dot laid over the corner of a header button: a plain dot, or a small red circle with a
 * number when the count is above zero.
 */
public class BadgeRedView extends TextView {
    private int mCount;

    public BadgeRedView(Context context) {
        super(context);
        setBackgroundResource(R.drawable.hlgb_badge_red);
        setGravity(Gravity.CENTER);
        setTextColor(getResources().getColor(R.color.hlgb_badge_text));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.hlgb_badge_text_size));
        setIncludeFontPadding(false);
        // A new badge starts as a plain dot.
        setBadgeCount(0);
    }

    /** 0 shows a plain dot, more shows the number ("99+" past 99). */
    public void setBadgeCount(int count) {
        mCount = count;
        int dot = getResources().getDimensionPixelSize(R.dimen.hlgb_badge_dot);
        if (count > 0) {
            setText(count > 99 ? "99+" : String.valueOf(count));
            // The minimum size of two dots keeps one or two digits a circle. Lifting the maximums
            // undoes the fixed size that setWidth/setHeight pinned in the dot branch, so "99+" can
            // widen.
            setMinWidth(dot * 2);
            setMaxWidth(Integer.MAX_VALUE);
            setMinHeight(dot * 2);
            setMaxHeight(Integer.MAX_VALUE);
        } else {
            setText(null);
            // setWidth/setHeight pin both the minimum and the maximum, so the dot is exactly dot
            // pixels. Zero and negative counts both give the dot.
            setWidth(dot);
            setHeight(dot);
        }
    }

    public int getBadgeCount() {
        return mCount;
    }
}
