/*
 * Detects the soft keyboard opening and closing from layout changes of an activity's root view,
 * and tells the registered listeners once per transition. The constructor hooks the watcher into
 * the view tree's global layout callbacks. Each layout pass compares the visible window frame with
 * the root height, and isSoftKeyboardOpened keeps the same state from being reported twice.
 */
package com.wellebex.jsnative;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 根据根视图的布局变化判断软键盘的弹出与收起：可见区域比根视图矮四分之一以上即视为键盘已弹出。
 */
public class SoftKeyboardStateWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    /**
     * Copy-on-write lets a listener be added while a layout pass is iterating, without a
     * ConcurrentModificationException.
     */
    private final List<SoftKeyboardStateListener> listeners = new CopyOnWriteArrayList<>();
    private final View activityRootView;
    private boolean isSoftKeyboardOpened;

    public SoftKeyboardStateWatcher(View activityRootView, Context context) {
        this.activityRootView = activityRootView;
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        activityRootView.getWindowVisibleDisplayFrame(r);
        int rootHeight = activityRootView.getRootView().getHeight();
        // Example: a 2000 px root with a 1200 px visible frame gives a difference of 800, more
        // than 2000 / 4 = 500, so the keyboard counts as open and 800 is reported as its height.
        // The rootHeight > 0 check keeps a view that is not laid out yet from reporting an open
        // keyboard.
        int heightDiff = rootHeight - r.height();
        if (!isSoftKeyboardOpened && rootHeight > 0 && heightDiff > rootHeight / 4) {
            isSoftKeyboardOpened = true;
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardOpened(heightDiff);
            }
        } else if (isSoftKeyboardOpened && heightDiff <= rootHeight / 4) {
            isSoftKeyboardOpened = false;
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }
}
