package com.wellebex.gmubase.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.gmubase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The tab bar of the main page: one tab per menu, side by side. Selecting a tab asks the callback
 * first (beforeTabChange may refuse the change), then marks the tab and reports afterTabChanged;
 * the host opens the tab's page there.
 */
public class FragmentGroup extends LinearLayout {

    public interface ITabBarCallback {
        /**
         * Called before the selection moves from lastId to currentId (lastId is -1 on the first
         * selection). Returning true keeps the current tab.
         */
        boolean beforeTabChange(int lastId, int currentId);

        void afterTabChanged(FragmentGroup fragmentGroup);
    }

    private final List<TextView> mTabs = new ArrayList<TextView>();
    /**
     * -1 means no tab is selected yet. It reaches beforeTabChange as lastId on the first
     * selection.
     */
    private int mCurrent = -1;
    private int mTextColor;
    private int mSelectedTextColor;
    private ITabBarCallback mCallback;

    public FragmentGroup(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(getResources().getColor(R.color.hlgb_tab_bg));
        mTextColor = getResources().getColor(R.color.hlgb_tab_text);
        mSelectedTextColor = getResources().getColor(R.color.hlgb_tab_selected_text);
    }

    /** Adds a tab and returns its index. */
    public int addTab(String title) {
        // The index is fixed when the tab is added. mTabs only ever grows, so it stays the tab's
        // list position.
        final int index = mTabs.size();
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setTextColor(mTextColor);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.hlgb_tab_text_size));
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentTab(index);
            }
        });
        // Width 0 with weight 1: all tabs share the bar width equally.
        addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        mTabs.add(tab);
        return index;
    }

    /** Colours of the bar, its tabs and the selected tab; Integer.MIN_VALUE keeps a colour. */
    public void setColors(int background, int text, int selectedText) {
        // Integer.MIN_VALUE is the keep marker. As a colour it is 0x80000000, half-transparent
        // black, which therefore cannot be set here.
        if (background != Integer.MIN_VALUE) {
            setBackgroundColor(background);
        }
        if (text != Integer.MIN_VALUE) {
            mTextColor = text;
        }
        if (selectedText != Integer.MIN_VALUE) {
            mSelectedTextColor = selectedText;
        }
        // This re-colours the existing tabs. Tabs added later start from mTextColor.
        updateTabs();
    }

    public void setTabBarCallback(ITabBarCallback callback) {
        mCallback = callback;
    }

    /** Selects a tab; the callback may refuse. Selecting the current tab again changes nothing. */
    public void setCurrentTab(int index) {
        // Indices out of range are dropped before the callback sees them.
        if (index < 0 || index >= mTabs.size()) {
            return;
        }
        // The callback is asked even when index is already current, so re-tapping the current tab
        // reaches beforeTabChange. Only a real change reaches afterTabChanged.
        if (mCallback != null && mCallback.beforeTabChange(mCurrent, index)) {
            return;
        }
        if (index == mCurrent) {
            return;
        }
        // The tabs are marked before afterTabChanged, so the callback already sees the new
        // getCurrentTab.
        mCurrent = index;
        updateTabs();
        if (mCallback != null) {
            mCallback.afterTabChanged(this);
        }
    }

    public int getCurrentTab() {
        return mCurrent;
    }

    private void updateTabs() {
        for (int i = 0; i < mTabs.size(); i++) {
            mTabs.get(i).setSelected(i == mCurrent);
            mTabs.get(i).setTextColor(i == mCurrent ? mSelectedTextColor : mTextColor);
        }
    }
}
