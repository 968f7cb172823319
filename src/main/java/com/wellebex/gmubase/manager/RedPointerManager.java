package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.wellebex.gmubase.badge.HsBadgeManager;
import com.wellebex.gmubase.widget.BadgeRedView;
import com.wellebex.gmubase.widget.Header;

import org.json.JSONObject;

/**
 * Red dots on a page's header buttons. Index 0 is the first right button, 1 the second right
 * button, 2 the first left button, 3 the second left button. A dot is wanted once showRedPointer
 * (json, index) is called and until deleteRedPointer(index); it is on screen while the page is
 * visible (setViewAppear) and its button is shown. It shows a number: the badge store's count for
 * the dot's tag (setRedPointTag), else the json's "count"; 0 makes a plain dot.
 */
public class RedPointerManager {
    private static final int COUNT = 4;
    /**
     * Not final: register swaps in the caller's array so the caller sees the dots made here.
     */
    private BadgeRedView[] mViews = new BadgeRedView[COUNT];
    private final TextView[] mButtons = new TextView[COUNT];
    private final JSONObject[] mData = new JSONObject[COUNT];
    private final String[] mTags = new String[COUNT];
    /**
     * 0 means no key is set, and setTag is then skipped.
     */
    private final int[] mTagKeys = new int[COUNT];
    private boolean mViewAppear;

    /**
     * Makes a dot over each button of the header and stores it in views (4 entries). With no
     * header the entries stay null and the dots are only remembered.
     */
    public void register(Activity activity, Header header, BadgeRedView[] views) {
        // Adopted even without a header, so later refreshes read the caller's array; it must have
        // 4 entries.
        mViews = views;
        if (header == null) {
            return;
        }
        mButtons[0] = header.getRightBtn1();
        mButtons[1] = header.getRightBtn2();
        mButtons[2] = header.getLeftBtn1();
        mButtons[3] = header.getLeftBtn2();
        // Every header button must be non-null, with a ViewGroup parent; the TOP|END params assume
        // it lays children out like a FrameLayout.
        for (int i = 0; i < COUNT; i++) {
            BadgeRedView view = new BadgeRedView(activity);
            view.setVisibility(View.GONE);
            ((ViewGroup) mButtons[i].getParent()).addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            views[i] = view;
        }
    }

    public void setViewAppear(boolean appear) {
        mViewAppear = appear;
    }

    /** Wants the dot at index, with its data (e.g. {"count": 3}). */
    public void showRedPointer(JSONObject json, int index) {
        // index must be 0 to 3. A null json still wants the dot, shown plain because optInt gives
        // 0 for a missing "count".
        mData[index] = json == null ? new JSONObject() : json;
        refresh(index);
    }

    /** Keeps the tag on the dot at index under the view tag key (R.id.markTag). */
    public void setRedPointTag(int key, int index, String tag) {
        // Tag and key are kept even with no view, until deleteRedPointer.
        mTags[index] = tag;
        mTagKeys[index] = key;
        if (mViews[index] != null && key != 0) {
            mViews[index].setTag(key, tag);
        }
        refresh(index);
    }

    /** Drops the dot at index. */
    public void deleteRedPointer(int index) {
        mData[index] = null;
        mTags[index] = null;
        // Clears the view's tag under the stored key; the key itself stays for the next
        // setRedPointTag.
        if (mViews[index] != null && mTagKeys[index] != 0) {
            mViews[index].setTag(mTagKeys[index], null);
        }
        refresh(index);
    }

    /** Shows the wanted dots (the page became visible). */
    public void showRedPointer() {
        for (int i = 0; i < COUNT; i++) {
            refresh(i);
        }
    }

    /** Takes every dot off the screen (the page is no longer visible); they stay wanted. */
    public void hideRedPointer() {
        for (BadgeRedView view : mViews) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    private void refresh(int index) {
        BadgeRedView view = mViews[index];
        if (view == null) {
            return;
        }
        // The button's visibility is read now; a button shown or hidden later needs another
        // refresh.
        boolean show = mViewAppear && mData[index] != null && mButtons[index] != null
                && mButtons[index].getVisibility() == View.VISIBLE;
        if (show) {
            // A badge-store count above 0 wins: store 0 with {"count":3} shows 3, store 5 shows 5.
            int count = HsBadgeManager.getBadgeCount(mTags[index]);
            view.setBadgeCount(count > 0 ? count : mData[index].optInt("count"));
        }
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
