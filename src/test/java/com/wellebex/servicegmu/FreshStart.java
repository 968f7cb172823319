package com.wellebex.servicegmu;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * For the tests that run a whole start. GmuManager's instance and init flag are static and outlive
 * a test, while the application and its files dir are new: dropping them before and after such a
 * test lets each start read and copy the files of its own application.
 */
public final class FreshStart {
    private FreshStart() {
    }

    public static void reset() throws Exception {
        HybridCore.initHybridFramework(RuntimeEnvironment.getApplication());
        GmuManager.getInstance().destroyGmuManager();
        Field init = GmuManager.class.getDeclaredField("mInit");
        init.setAccessible(true);
        init.set(null, false);
    }
}
