package com.wellebex.template;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.CommonSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start, as a launcher would do it: launch the splash, grant the permissions
 * it asks for, give it window focus, run the main looper until it opens the next page, then start
 * that page. Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /** Launches the splash and returns the activity it opened (started by the host), or null. */
    public static Activity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup, so the splash finds them already held when it checks.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        ActivityController<CommonSplashActivity> splash =
                Robolectric.buildActivity(CommonSplashActivity.class).setup();
        // The splash waits for window focus, which Robolectric never gives on its own.
        splash.windowFocusChanged(true);
        Intent next = null;
        // Each round sleeps 100 ms for background work and advances the looper by 1 s for delayed
        // tasks; after 100 rounds it returns null.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next == null) {
            return null;
        }
        // The next activity is known only by the class name in the intent, so it is loaded through
        // the app's class loader.
        Activity opened = (Activity) Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName(), true, app.getClassLoader())
                        .asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    @Test
    public void run() throws Exception {
        Activity opened = start();
        System.out.println("opened activity: " + (opened == null ? null : opened.getClass().getName()));
        System.out.println("current page: " + HybridCore.getInstance().getPageManager().getCurrentPage());
    }
}
