package com.wellebex.gmubase.utils;

import android.os.Bundle;

/**
 * Result of PermissionsHelper.checkPermission. The bundle carries the string arrays "granted"
 * and "denied".
 */
public interface PermissionCallBack {
    /**
     * Called when no permission is missing; "denied" is then empty.
     */
    void onSucessed(Bundle data);

    void onFailed(Bundle data);
}
