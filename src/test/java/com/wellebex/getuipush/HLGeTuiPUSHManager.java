package com.wellebex.getuipush;

/**
 * A push module for the tests: AbstractPushManager.init finds it by name. While present is false
 * its getInstance fails, as a module that cannot start.
 */
public class HLGeTuiPUSHManager {
    /**
     * Tests set this before AbstractPushManager.init; when true, getInstance returns a new
     * instance.
     */
    public static boolean present;

    public static HLGeTuiPUSHManager getInstance() {
        if (!present) {
            throw new IllegalStateException("no push module");
        }
        return new HLGeTuiPUSHManager();
    }
}
