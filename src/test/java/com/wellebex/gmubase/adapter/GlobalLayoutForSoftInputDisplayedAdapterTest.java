/*
 * Simulates the soft keyboard on GMUActivity's base layout by shrinking the default display's
 * height and dispatching a global layout. In pan mode, the content is expected to scroll so the
 * touched point clears the keyboard, and to scroll back when it hides. In resize mode, the base
 * layout's bottom margin is expected to equal the covered height.
 */
package com.wellebex.gmubase.adapter;

import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.PagesTestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GlobalLayoutForSoftInputDisplayedAdapterTest {
    private GMUActivity page;
    private ViewGroup content;
    /**
     * Decor view height before any keyboard is shown; every expected value is measured from it.
     */
    private int fullHeight;

    @Before
    public void setUp() throws Exception {
        PagesTestEnv.reset();
        page = PagesTestEnv.openMain();
        content = page.getBaseLayout().getContent();
        LinearLayout form = new LinearLayout(page);
        EditText f = new EditText(page);
        form.addView(f);
        content.addView(form);
        // Lays out the added form before focus is requested, so the EditText can take focus.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        f.requestFocus();
        // Robolectric reports the focused view the test names
        shadowOf(page).setCurrentFocus(f);
        fullHeight = page.getWindow().getDecorView().getHeight();
    }

    @After
    public void tearDown() throws Exception {
        PagesTestEnv.reset();
    }

    /** The keyboard covers the bottom of the screen: the visible display frame ends higher. */
    private void keyboard(int visibleBottom) {
        Display display = ShadowDisplay.getDefaultDisplay();
        shadowOf(display).setHeight(visibleBottom);
        // The global layout is dispatched on the base layout itself, where the adapter listens.
        // The idle then runs whatever it posts.
        page.getBaseLayout().getViewTreeObserver().dispatchOnGlobalLayout();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void panModeScrollsTheFocusedFieldUpWhenTheKeyboardCoversTheTouchAndBackWhenItHides() {
        page.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        long now = SystemClock.uptimeMillis();
        // The touch goes 20 px above the bottom edge, which is where the keyboard will cover.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, fullHeight - 20, 0));
        int visible = fullHeight / 2;

        keyboard(visible);
        // The expected scroll is touch y + 150 − visible bottom. With fullHeight 800 and visible
        // 400, that is 780 + 150 − 400 = 530.
        assertEquals(fullHeight - 20 + 150 - visible, content.getScrollY());
        assertTrue(content.isScrollContainer());
        // Back at full height, the scroll returns to 0 and the content is no longer a scroll
        // container.
        keyboard(fullHeight);
        assertEquals(0, content.getScrollY());
        assertFalse(content.isScrollContainer());
    }

    @Test
    public void resizeModeMovesTheBottomMarginByTheKeyboardHeight() {
        page.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) page.getBaseLayout().getLayoutParams();
        // One layout pass runs with no keyboard before the shrink.
        keyboard(fullHeight);
        int visible = fullHeight * 2 / 3;
        keyboard(visible);
        // The margin equals the covered height. With fullHeight 900, visible is 600 and the margin
        // is 300.
        assertEquals(fullHeight - visible, params.bottomMargin);
        keyboard(fullHeight);
        assertEquals(0, params.bottomMargin);
    }
}
