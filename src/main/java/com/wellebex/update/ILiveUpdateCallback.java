package com.wellebex.update;

/**
 * Told about a live (app version) update check.
 */
public interface ILiveUpdateCallback {
    /** Return true when the app shows its own dialog for this update; false for the default one. */
    boolean customLiveUpdateDialog(UpdateInfo updateInfo);

    /** The check is over; see LiveUpdateManager.RESULT_* for the codes. */
    void onLiveUpdateResult(int resultCode);
}
