/*
 * Tests the exit path of a page that may not go back. The test starts the app with the push
 * library present and checks the probed type. It then swaps in a counting push stub and opens a
 * jsnative page with mCanNotBack. The first back press only shows a toast. The second stops the
 * push service and then keeps checking isStop on the main looper; the pages are cleared only once
 * the service reports stopped. A guard activity whose finish throws ExitReached ends the run
 * before the process exit, so the test can see that the clearing began.
 */
package com.wellebex.jsnative;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.wellebex.getuipush.HLGeTuiPUSHManager;
import com.wellebex.gmubase.Interface.AbstractPushManager;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;
import com.wellebex.gmubase.manager.PagesTestEnv;
import com.wellebex.template.StartExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JsNativePushExitTest {
    /** Thrown by the guard page when the exit path clears the pages, before System.exit. */
    static class ExitReached extends RuntimeException {
    }

    /** A push service that reports stopped on the second status check after stopPushService. */
    static class PushService extends AbstractPushManager {
        /**
         * How many times stopPushService was called.
         */
        int stops;
        /**
         * Status checks made after a stop; checks made before any stop are not counted.
         */
        int checks;

        @Override
        public void stopPushService() {
            stops++;
        }

        @Override
        public boolean isStop() {
            // The && skips the increment until a stop has happened. The first check after a stop
            // gives checks=1, which reports running; the second gives checks=2, which reports
            // stopped.
            return stops > 0 && ++checks > 1;
        }
    }

    @Before
    public void setUp() throws Exception {
        PagesTestEnv.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Resets the static push state, so that later tests do not see this stub or the present
        // flag.
        HLGeTuiPUSHManager.present = false;
        AbstractPushManager.setPushManager(null);
        PagesTestEnv.reset();
    }

    @Test
    public void pushIsProbedAtStartAndABackForbiddingPageExitsOnceThePushServiceStopped() throws Exception {
        // Makes the start-up probe find the push library, which yields the type asserted below.
        HLGeTuiPUSHManager.present = true;
        Activity main = StartExample.start();
        assertEquals(AbstractPushManager.GETUIPUSH, AbstractPushManager.getType());
        PushService push = new PushService();
        AbstractPushManager.setPushManager(push);
        assertSame(push, AbstractPushManager.getInstance());

        Bundle args = new Bundle();
        // mCanNotBack makes back on this page lead to the exit path instead of closing the page.
        args.putBoolean("mCanNotBack", true);
        GmuManager.getInstance().openGmu(main, "gmu://jsnative?startPage=www/mine.js", null, args);
        Activity page = Robolectric.buildActivity(FragmentWrapperActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PageManager pages = HybridCore.getInstance().getPageManager();
        assertTrue(pages.getCurrentPage() instanceof CommonJsNativeFragment);
        int count = pages.getPageCount();
        // The count is kept to show that the first status check clears nothing.
        assertTrue(count > 2);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(page.dispatchKeyEvent(back));
        // The first press only shows the exit toast.
        assertEquals("再按一次退出程序 ", ShadowToast.getTextOfLatestToast());
        assertTrue(page.dispatchKeyEvent(back));
        // The second press stops the push service exactly once.
        assertEquals(1, push.stops);
        // The first status check still finds the service running: nothing is cleared yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, pages.getPageCount());

        // The next check finds it stopped: the pages are cleared (the guard on top stops the run
        // there, so System.exit is never reached).
        pages.pushPage(new Activity() {
            @Override
            public void finish() {
                throw new ExitReached();
            }
        }, "guard", false);
        try {
            // Moves the looper clock on 200 ms, so the delayed second status check runs and
            // clearing begins.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            fail("the exit was not reached");
        } catch (ExitReached expected) {
            // Clearing began on exactly the second check.
            assertEquals(2, push.checks);
        }
    }
}
