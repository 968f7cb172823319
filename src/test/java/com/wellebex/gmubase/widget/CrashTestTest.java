/*
 * Checks that an exception thrown from the CrashTest fragment's button is reported by the crash
 * handler as an app-crash event carrying the exception and its stack, and is then handed on to the
 * previous default handler. The test installs a recording default handler and a recording
 * InformationCollection, and forces GmuManager to register its handler again. It then calls the
 * default handler by hand with the caught throwable.
 */
package com.wellebex.gmubase.widget;

import android.content.Intent;

import com.wellebex.gmubase.R;
import com.wellebex.gmubase.buryingPoint.BuryingPointTool;
import com.wellebex.gmubase.buryingPoint.InformationCollection;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.PagesTestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CrashTestTest {
    /**
     * The process-wide default handler and the collection singleton are saved here and restored in
     * tearDown, because the test replaces both.
     */
    private Thread.UncaughtExceptionHandler original;
    private InformationCollection originalCollection;

    @Before
    public void setUp() throws Exception {
        PagesTestEnv.reset();
        original = Thread.getDefaultUncaughtExceptionHandler();
        originalCollection = InformationCollection.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(original);
        InformationCollection.setInstance(originalCollection);
        PagesTestEnv.reset();
    }

    @Test
    public void buttonThrowIsRecordedByTheCrashHandlerAndHandedOn() throws Exception {
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        // Installed before GmuManager.getInstance, so this is the handler in place when the crash
        // handler is registered, and the one it is expected to hand the exception on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        final List<Map<String, String>> crashes = new ArrayList<Map<String, String>>();
        // Only app-crash events are kept, so other events sent while the page starts do not change
        // the count.
        InformationCollection.setInstance(new InformationCollection() {
            @Override
            public void sendEvent(String event, Map<String, String> attributes, long duration) {
                if (BuryingPointTool.EVENT_APP_CRASH.equals(event)) {
                    crashes.add(attributes);
                }
            }
        });
        // the manager registers the crash handler once per process, when it is first made
        PagesTestEnv.setStatic("isBuryingOver", false);
        GmuManager.getInstance();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class)
                .putExtra("bundle_key_fragment_class", CrashTest.class.getName());
        FragmentWrapperActivity host = Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().get();
        Throwable thrown = null;
        // performClick runs the listener on this thread, so the exception surfaces here and is
        // caught, to be passed on below.
        try {
            host.findViewById(R.id.btn_hello).performClick();
        } catch (Throwable t) {
            thrown = t;
        }
        assertTrue(thrown instanceof ArrayIndexOutOfBoundsException);

        // what the runtime does with an exception nobody caught on the main thread
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), thrown);
        assertEquals(1, crashes.size());
        assertTrue(crashes.get(0).get("exception").startsWith("java.lang.ArrayIndexOutOfBoundsException"));
        assertTrue(crashes.get(0).get("stack").contains("CrashTest"));
        assertEquals(1, handedOn.size());
        // The very same instance, not merely an equal one, must reach the previous handler.
        assertTrue(handedOn.get(0) == thrown);
    }
}
