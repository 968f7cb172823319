package com.wellebex.gmubase.Interface;

import android.app.Activity;

import com.wellebex.update.ILiveUpdateCallback;

/**
 * Checks whether a newer app version exists; results reach the callback set before the check.
 */
public interface ILiveUpdateManager {

    /**
     * Set this before each check; the check reports only to the callback already set.
     */
    public void setLiveUpdateCallback(ILiveUpdateCallback callback);

    public void checkLiveUpdateVersion(Activity activity);
}
