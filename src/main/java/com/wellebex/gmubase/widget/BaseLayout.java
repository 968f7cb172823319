package com.wellebex.gmubase.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.wellebex.gmubase.R;

/**
 * The frame of a page, top to bottom: a spacer as tall as the status bar (shown only in immersive
 * mode, where the page is drawn under the status bar), the header and the content area.
 */
public class BaseLayout extends LinearLayout {
    private final View mFillEmptyPositionView;
    private final Header mHeader;
    private final FrameLayout mContent;

    public BaseLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mFillEmptyPositionView = new View(context);
        mFillEmptyPositionView.setBackgroundColor(getResources().getColor(R.color.hlgb_header_bg));
        mFillEmptyPositionView.setVisibility(View.GONE);
        // The spacer's height is fixed here from the status bar height. It stays GONE until
        // immersive mode shows it.
        addView(mFillEmptyPositionView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight()));
        mHeader = new Header(context);
        addView(mHeader, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.hlgb_header_height)));
        mContent = new FrameLayout(context);
        // Height 0 with weight 1: the content takes all the height left under the spacer and the
        // header.
        addView(mContent, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    private int getStatusBarHeight() {
        // This looks up the platform's status_bar_height dimen by name. When there is none the
        // height is 0, so the spacer takes no room even when shown.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /** The status-bar spacer above the header. */
    public View getfillEmptyPostionView() {
        return mFillEmptyPositionView;
    }

    public Header getHeader() {
        return mHeader;
    }

    /** The area the page's content view goes into. */
    public FrameLayout getContent() {
        return mContent;
    }
}
