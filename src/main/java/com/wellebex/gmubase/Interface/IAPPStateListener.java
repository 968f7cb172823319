package com.wellebex.gmubase.Interface;

/**
 * Told when the app goes to the background and comes back to the foreground.
 */
public interface IAPPStateListener {

    /**
     * Paired with onEnterForeground; the two mark each switch of state.
     */
    public void onAPPEnterBackground();

    public void onEnterForeground();
}
