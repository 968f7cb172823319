package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.wellebex.gmubase.manager.HybridCore;

import java.util.ArrayList;

/**
 * Asks for the permissions that are not granted yet and reports the outcome. The request goes
 * through a headless support fragment added to the activity, so the activity itself does not
 * need to forward onRequestPermissionsResult.
 */
public class PermissionsHelper {
    private static final String FRAGMENT_TAG = "gmu_permissions_helper";
    /**
     * A support fragment's request code must fit in 16 bits.
     */
    static final int REQUEST_CODE = 0x4750;

    public static void checkPermission(Activity activity, String[] permissions, PermissionCallBack callBack) {
        // Without an activity, only the check can run; any missing permission then fails.
        Context context = activity != null ? activity : HybridCore.getInstance().getContext();
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // "granted" carries the whole input here; an empty permissions array also ends here.
            callBack.onSucessed(result(permissions, new String[0]));
            return;
        }
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) {
            // Without a FragmentActivity nobody can receive the answer of a request.
            callBack.onFailed(result(new String[0], missing.toArray(new String[0])));
            return;
        }
        // Only the missing permissions are requested, so already granted ones are absent from the
        // answer's bundle.
        RequestFragment fragment = new RequestFragment();
        // Set before the fragment is added, because onCreate reads them.
        fragment.mPermissions = missing.toArray(new String[0]);
        fragment.mCallBack = callBack;
        android.support.v4.app.FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        try {
            // commitNow runs onCreate and the request at once; AllowingStateLoss also lets it run
            // after onSaveInstanceState.
            manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        } catch (IllegalStateException e) {
            // Called while the manager runs other transactions: add it with the next pass.
            manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        }
    }

    static Bundle result(String[] granted, String[] denied) {
        Bundle bundle = new Bundle();
        bundle.putStringArray("granted", granted);
        bundle.putStringArray("denied", denied);
        return bundle;
    }

    /** Requests the permissions when it is created and removes itself after the answer. */
    public static class RequestFragment extends Fragment {
        String[] mPermissions;
        PermissionCallBack mCallBack;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retained, so the fields and the callback survive a configuration change while the
            // system dialog is open.
            setRetainInstance(true);
            if (mPermissions == null) {
                // Rebuilt by the system without a pending request.
                remove();
                return;
            }
            requestPermissions(mPermissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            ArrayList<String> granted = new ArrayList<String>();
            ArrayList<String> denied = new ArrayList<String>();
            // An empty answer (request cancelled) leaves every permission refused.
            for (int i = 0; i < mPermissions.length; i++) {
                // Results match mPermissions by index, the same array that was requested.
                if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(mPermissions[i]);
                } else {
                    denied.add(mPermissions[i]);
                }
            }
            // Cleared before removal so a second answer cannot report again.
            PermissionCallBack callBack = mCallBack;
            mCallBack = null;
            // Removed before the callback runs, so the callback can start a new check under the
            // same tag.
            remove();
            if (callBack == null) {
                return;
            }
            Bundle bundle = result(granted.toArray(new String[0]), denied.toArray(new String[0]));
            if (denied.isEmpty()) {
                callBack.onSucessed(bundle);
            } else {
                callBack.onFailed(bundle);
            }
        }

        private void remove() {
            // Null once the fragment is detached; there is nothing to remove then.
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
