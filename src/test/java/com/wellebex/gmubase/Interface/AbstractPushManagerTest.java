/*
 * Checks that when the push module's getInstance throws, because present is false,
 * AbstractPushManager.init completes and records the type UNINITED.
 */
package com.wellebex.gmubase.Interface;

import com.wellebex.getuipush.HLGeTuiPUSHManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AbstractPushManagerTest {
    @Test
    public void initRecordsUninitedWhenNoPushModuleIsPresent() {
        // present is static, so it is set explicitly and no earlier value carries over.
        HLGeTuiPUSHManager.present = false;
        AbstractPushManager.init(RuntimeEnvironment.getApplication());
        assertEquals(AbstractPushManager.UNINITED, AbstractPushManager.getType());
    }
}
