package com.wellebex.update;

/**
 * Told when the update of an offline pack ends: result 1 success, -1 failure.
 */
public interface IOfflinePackUpdateCallback {
    void onOfflinePackUpdateResult(String domain, int result);
}
