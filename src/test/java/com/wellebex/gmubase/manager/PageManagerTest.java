/*
 * Checks, under Robolectric, that the page manager's current page and current activity follow what
 * is on screen as pages are opened in the main page's container, opened in their own activity,
 * backed out of, popped and cleared. The manager state is static, so setUp and tearDown both reset
 * it through PagesTestEnv. The test starts from the main page opened from a launcher activity,
 * then drives GmuManager.openGmu and PageManager calls in sequence, idling the main looper
 * wherever fragment work is posted.
 */
package com.wellebex.gmubase.manager;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.R;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageManagerTest {

    @Before
    public void setUp() throws Exception {
        PagesTestEnv.reset();
    }

    @After
    public void tearDown() throws Exception {
        PagesTestEnv.reset();
    }

    @Test
    public void backPopAndClearFollowThePagesOnScreen() throws Exception {
        PageManager pages = HybridCore.getInstance().getPageManager();
        GMUActivity main = PagesTestEnv.openMain();
        Fragment home = (Fragment) pages.getCurrentPage();
        GmuManager gmu = GmuManager.getInstance();

        // a page opened in the main page's container; back shows the page under it again
        gmu.openGmu(main, "gmu://web?startPage=www/index.html",
                new JSONObject().put("containerId", R.id.gmu_main_content).put("pageid", "detail"), null);
        // Support-library fragment transactions are committed asynchronously, so the looper must
        // run before the new page becomes current; without it getCurrentPage would still return
        // home.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment detail = (Fragment) pages.getCurrentPage();
        assertSame(main, pages.getCurrentActivity());
        assertTrue(home.isHidden());
        pages.back();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(home, pages.getCurrentPage());
        assertFalse(home.isHidden());
        assertFalse(detail.isAdded());

        // a page in its own activity; back finishes that activity, then the main page is current
        gmu.openGmu(main, "gmu://web?startPage=www/index.html");
        // Robolectric only records startActivity, so the test builds the wrapper activity itself
        // from the recorded intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<FragmentWrapperActivity> wrapper =
                Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup();
        assertSame(wrapper.get().getFragment(), pages.getCurrentPage());
        assertSame(wrapper.get(), pages.getCurrentActivity());
        pages.back();
        assertTrue(wrapper.get().isFinishing());
        // The assertions below run after destroy, so they check the state once the wrapper's
        // lifecycle has ended, not just once finish was requested.
        wrapper.destroy();
        assertSame(home, pages.getCurrentPage());
        assertSame(main, pages.getCurrentActivity());

        // Once the home fragment is popped, the main activity itself is reported as the current
        // page.
        pages.popPage(home);
        assertSame(main, pages.getCurrentPage());
        HybridCore.getInstance().clearAllPages();
        assertTrue(main.isFinishing());
        assertEquals(0, pages.getPageCount());
        assertNull(pages.getCurrentActivity());
    }
}
