/*
 * Reacts to each global layout pass of the activity's base layout to keep the focused field
 * visible while the soft keyboard is shown. In adjustPan mode it scrolls the nearest
 * scroll-container ancestor of the focused view up by how far the last touch point, plus a 150 px
 * margin, falls below the visible frame, and scrolls the same view back when the keyboard goes
 * away. In adjustResize mode it grows or shrinks the base layout's bottom margin by how far the
 * visible frame's bottom moved since the last pass. The fields carry state between passes, so each
 * scroll is paired with exactly one undo. hideSoftInputWindow closes the keyboard using the view
 * that had focus the last time the input method was active.
 */
package com.wellebex.gmubase.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.wellebex.gmubase.widget.BaseLayout;
import com.wellebex.gmubase.widget.PageBaseActivity;

/**
 * 监听系统输入法弹出回调
 */
public class GlobalLayoutForSoftInputDisplayedAdapter implements ViewTreeObserver.OnGlobalLayoutListener {

    private PageBaseActivity mActivity;
    /**
     * The base layout's params must be FrameLayout.LayoutParams, or the cast in the constructor
     * throws; resize mode edits their bottomMargin in place.
     */
    private FrameLayout.LayoutParams frameLayoutParams;
    /**
     * Visible-frame bottom seen on the previous pass; 0 means resize mode has not recorded a
     * baseline yet.
     */
    private int mPreviousBottom;
    /**
     * Always 0, so every scroll made here is vertical only.
     */
    private int mOldScrollX = 0;
    private int mOldScrollY = 0;
    /**
     * The scrolled view's original scroll-container flag, restored when the scroll is undone.
     */
    private boolean mOldScrollContainer = true;
    private boolean mScrolled = false;
    /**
     * View focused while the input method was active; its window token is what hideSoftInputWindow
     * passes to the input method manager.
     */
    private View mSoftInputAttachedWindow = null;
    private int mActivityBottom = 0;
    /**
     * Distance scrolled by the outstanding pan scroll, or Integer.MIN_VALUE when nothing is
     * scrolled.
     */
    private int mHeightDifferece = Integer.MIN_VALUE;
    /**
     * The view that was scrolled, kept so the undo scrolls that same view back even if focus has
     * moved.
     */
    private View mViewParent = null;
    @SuppressLint("NewApi")
    public GlobalLayoutForSoftInputDisplayedAdapter(PageBaseActivity activity) {
        this.mActivity = activity;
        //TODO 需要关注的地方，可能还有相关细节没有处理好
        BaseLayout baseLayout = mActivity.getBaseLayout();
        frameLayoutParams = (FrameLayout.LayoutParams) baseLayout.getLayoutParams();
        // Registering here makes onGlobalLayout run on every layout pass of the base layout,
        // including those caused by the keyboard opening or closing.
        baseLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void onGlobalLayout() {
        if(mActivity!=null) {
            // This is the requested orientation, not the current one, so an activity that requests
            // portrait or leaves it unspecified is handled even while shown in landscape.
            int orientation = mActivity.getRequestedOrientation();
            // Skips landscape and reverse landscape requested orientations.
            if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) return;
            View currentFocus = mActivity.getCurrentFocus();
            if (currentFocus != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                //判断系统键盘是否激活
                boolean active = inputMethodManager.isActive();
                if(active) {
                    mSoftInputAttachedWindow = currentFocus;
                }
                WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
                // 应用可以显示的区域。此处包括应用占用的区域，包括标题栏和状态栏，不包括仅在其中绘制的装饰（如阴影）。
                Rect visibleDisplayFrame = new Rect();
                mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleDisplayFrame);
                // Adjust modes share bits, so SOFT_INPUT_ADJUST_NOTHING (0x30) also passes this
                // pan test and is handled here, ahead of the resize branch.
                if ((attrs.softInputMode & ( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)) == (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)) {
                    View viewParent = (View) currentFocus.getParent();
                    if (viewParent != null) {
                        //解决底部按钮在弹出键盘时的显示问题。当键盘处于浮层模式下，mActivity的高度没有改变
                        int contentHeight = mActivity.getWindow().getDecorView().getHeight();
                        // The keyboard counts as shown when the visible bottom is above 80% of the
                        // decor height: with a decor height of 2000 the limit is 1600, so a bottom
                        // of 1200 triggers scrolling and a bottom of 1900 triggers the undo
                        // branch.
                        if (visibleDisplayFrame.bottom < contentHeight * 4 / 5) {
                            //如果尚未滚动过
                            if (mScrolled == false) {
                                //判断键盘是否挡住点击View的位置。挡住了才弹性滚动。
                                if (mActivity.getLastTouchDownY() + 150 > visibleDisplayFrame.bottom) {
                                    // Before API 16 the parent's own flag cannot be read, so it is
                                    // assumed to scroll and the ancestor walk is skipped.
                                    if (Build.VERSION.SDK_INT < 16) {
                                        mOldScrollContainer = true;
                                    } else {
                                        mOldScrollContainer = viewParent.isScrollContainer();
                                    }
                                    boolean canScroll = mOldScrollContainer;
                                    //解决弹出键盘无法出现问题，控件压在键盘下方
                                    while (canScroll == false) {
                                        //当屏幕弹出键盘时，scrollview自带滑动功能，此时外层布局的scrollview为false（不让滑动），此时无法弹性滑动。
                                        canScroll = viewParent.isScrollContainer();

                                        // The walk stops at the page content or the base layout
                                        // and forces that view to scroll; canScroll stays false
                                        // there, so the undo later restores the flag to false.
                                        if (viewParent == mActivity.getmLayout().getContent() || viewParent == mActivity.getBaseLayout()) {
                                            viewParent.setScrollContainer(true);
                                            break;
                                        } else if (canScroll == false) {
                                            viewParent = (View) viewParent.getParent();
                                        }
                                    }
                                    // The scrolled container and its own flag, for the undo.
                                    mViewParent = viewParent;
                                    mOldScrollContainer = canScroll;
                                    mScrolled = true;
                                    // Example: last touch at Y 1500 and visible bottom 1200 give
                                    // 1500 + 150 - 1200 = 450, and the content moves up 450 px;
                                    // the check above guarantees this value is positive.
                                    mHeightDifferece = mActivity.getLastTouchDownY() + 150 - visibleDisplayFrame.bottom;
                                    viewParent.scrollBy(mOldScrollX, mHeightDifferece);//键盘的高度
                                    viewParent.requestLayout();
                                }
                            }
                        } else {
                            if (mScrolled == true) {
                                mScrolled = false;
                                if (mViewParent != null) {
                                    // Scrolls back by exactly the stored distance and restores the
                                    // saved flag, then clears both so a new pan can start.
                                    mViewParent.scrollBy(mOldScrollX, 0 - mHeightDifferece);//键盘的高度
                                    mViewParent.setScrollContainer(mOldScrollContainer);
                                    mHeightDifferece = Integer.MIN_VALUE;
                                    mViewParent = null;
                                }
                            }
                        }
                    }
                    mPreviousBottom = visibleDisplayFrame.bottom;
                } else if ((attrs.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) == (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)) {//重绘当前布局
                    // The first resize pass only records the baseline, so it never changes the
                    // margin.
                    if (mPreviousBottom == 0) {
                        mPreviousBottom = visibleDisplayFrame.bottom;
                    }
                    if (mPreviousBottom != visibleDisplayFrame.bottom) {
                        // Approximate screen Y of the base layout's bottom edge, compared with the
                        // visible bottom to see whether the layout already fits.
                        int activityBottom = visibleDisplayFrame.top + mActivity.getBaseLayout().getBottom();
                        // Positive when the visible bottom moved up (keyboard shown), negative
                        // when it moved down: 2000 to 1200 gives 800, and 1200 to 2000 gives -800.
                        int difference = mPreviousBottom - visibleDisplayFrame.bottom;
                        // If the layout already ends at or above the new bottom while the frame
                        // shrinks, or at or below it while the frame grows, only the baseline
                        // moves and the margin is left alone.
                        if (activityBottom != 0 && difference > 0 && activityBottom <= visibleDisplayFrame.bottom) {
                            mPreviousBottom = visibleDisplayFrame.bottom;
                        } else if (activityBottom != 0 && difference < 0 && activityBottom >= visibleDisplayFrame.bottom) {
                            mPreviousBottom = visibleDisplayFrame.bottom;
                        } else {
                            // The margin grows by the keyboard height when the keyboard shows and
                            // shrinks by the same amount when it hides, so one show and hide pair
                            // returns it to its starting value.
                            frameLayoutParams.bottomMargin += difference;
                            mActivity.getBaseLayout().requestLayout();
                            mPreviousBottom = visibleDisplayFrame.bottom;
                        }
                    }
                }
            }
        }
    }

    /**
     * 隐藏输入法
     */
    public void hideSoftInputWindow() {
            InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            boolean active = inputMethodManager.isActive();
            // Does nothing unless a focused view was recorded; clearing it afterwards makes a
            // repeated call a no-op.
            if (active && mSoftInputAttachedWindow != null) {
                inputMethodManager.hideSoftInputFromWindow(mSoftInputAttachedWindow.getWindowToken(), 0);
                mSoftInputAttachedWindow = null;
            }
    }
}
