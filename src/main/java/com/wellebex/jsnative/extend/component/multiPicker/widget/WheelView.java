/*
 * Custom view that draws a vertical picker: the adapter's texts around the current item, with the
 * current one centred and the others half transparent. Touch moves build up a drag offset, and
 * every whole row of drag moves the current item by one through setCurrentItem, which notifies the
 * changing listeners. The row height is the view height divided by visibleItems once the view is
 * laid out, and is derived from the text size before that, so measuring and drawing use the same
 * height.
 */
package com.wellebex.jsnative.extend.component.multiPicker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.wellebex.jsnative.extend.component.multiPicker.widget.adapters.ArrayAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A vertical wheel showing a few items of an ArrayAdapter around its current item, which sits in
 * the middle. Dragging moves the current item one row per item height; every change of the
 * current item is told to the changing listeners.
 */
public class WheelView extends View {

    private final List<OnWheelChangedListener> changingListeners = new CopyOnWriteArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrayAdapter viewAdapter;
    private int visibleItems = 5;
    private int currentItem;
    private float lastTouchY;
    /**
     * Distance in px dragged since the last whole-row step. It shifts the drawn rows so they
     * follow the finger, and is reset to 0 on down, up and cancel.
     */
    private float dragOffset;

    public WheelView(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        invalidate();
    }

    /** The current item is kept; set it again when the new texts need another one. */
    public void setViewAdapter(ArrayAdapter adapter) {
        viewAdapter = adapter;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Ignored without items or when out of range; listeners are told only of a real change. */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount() || index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        invalidate();
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, old, index);
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private int getItemHeight() {
        if (getHeight() > 0 && visibleItems > 0) {
            // Example: a 250 px high view with 5 visible items gives 50 px rows.
            return getHeight() / visibleItems;
        }
        // Before layout the height is 0, so a row is twice the text size (48 px with no adapter);
        // onMeasure relies on this.
        return (viewAdapter == null ? 24 : viewAdapter.getTextSize()) * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: text size 24 and 5 visible items want 48 * 5 = 240 px plus padding; resolveSize
        // lets the parent's spec limit or override this.
        int wanted = getItemHeight() * Math.max(visibleItems, 1) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewAdapter == null) {
            return;
        }
        int itemHeight = getItemHeight();
        paint.setTextSize(viewAdapter.getTextSize());
        float centerY = getHeight() / 2f + dragOffset;
        // drawText takes a baseline and ascent is negative, so this offset centres the text
        // vertically on its row.
        float baseline = -(paint.descent() + paint.ascent()) / 2;
        // One extra row beyond each edge is drawn so rows slide in during a drag; indexes outside
        // the adapter give null text and are skipped.
        int half = visibleItems / 2 + 1;
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            String text = viewAdapter.getItemText(i);
            if (text == null) {
                continue;
            }
            int color = viewAdapter.getTextColor();
            // Other rows keep the RGB of the colour with alpha set to 0x80, about half opaque.
            paint.setColor(i == currentItem ? color : (color & 0x00FFFFFF) | 0x80000000);
            // Bold marks the adapter's own current item, which may differ from the wheel's current
            // item.
            paint.setTypeface(viewAdapter.isCurrent(i) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            canvas.drawText(text, getWidth() / 2f, centerY + (i - currentItem) * itemHeight + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                dragOffset = 0;
                // Keeps a scrolling parent from taking over the gesture while the wheel is being
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastTouchY;
                lastTouchY = event.getY();
                int itemHeight = getItemHeight();
                // dragging down shows earlier items, up later ones
                int rows = (int) (dragOffset / itemHeight);
                // Example: with 50 px rows, a drag of +120 px gives rows = 2, so the current item
                // moves two back (clamped to 0..count-1) and 20 px of offset remains.
                if (rows != 0) {
                    int target = Math.max(0, Math.min(viewAdapter.getItemsCount() - 1, currentItem - rows));
                    dragOffset -= rows * itemHeight;
                    setCurrentItem(target);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragOffset = 0;
                invalidate();
                break;
        }
        return true;
    }
}
