/*
 * Asks the deploy gateway for a newer app version and passes the outcome to the callback as a
 * result code, when a callback is set. checkLiveUpdateVersion sends the app id, platform, current
 * version and device id, and compareVersion compares the answer with the current version. A newer
 * version goes first to the callback's own dialog and otherwise to a built-in non-cancelable
 * dialog, whose buttons report the result. The singleton keeps one callback for all checks and
 * reads it when the answer arrives.
 */
package com.wellebex.servicegmu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.wellebex.gmubase.Interface.ILiveUpdateManager;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.network.LightRequestCallback;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.update.ILiveUpdateCallback;
import com.wellebex.update.UpdateInfo;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the deploy gateway for the newest app version. A newer one goes to the callback's
 * customLiveUpdateDialog, and to a default dialog when that returns false.
 * Expected answer: {"err_no":0,"data":{"version":"1.2.0","url":"...","description":"..."}}.
 */
public class LiveUpdateManager implements ILiveUpdateManager {
    private static final String TAG = "LiveUpdateManager";
    private static final String FUNCTION_APP_VERSION = "/as/v2/build/app/version";
    public static final int RESULT_FAILED = -1;
    public static final int RESULT_NO_UPDATE = 0;
    public static final int RESULT_HAS_UPDATE = 1;
    private static LiveUpdateManager mInstance;
    /**
     * Replaced by every setLiveUpdateCallback call; a check in flight uses whichever callback is
     * set when its answer arrives.
     */
    private ILiveUpdateCallback mCallback;

    public static synchronized LiveUpdateManager getInstance() {
        if (mInstance == null) {
            mInstance = new LiveUpdateManager();
        }
        return mInstance;
    }

    @Override
    public void setLiveUpdateCallback(ILiveUpdateCallback callback) {
        mCallback = callback;
    }

    @Override
    public void checkLiveUpdateVersion(Activity activity) {
        // Held weakly so the pending request does not keep the activity alive; by the time the
        // answer comes it may be gone.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        final String currentVersion = AppConfig.getAppVersionNumber(activity);
        JSONObject params = new JSONObject();
        try {
            params.put("appId", AppConfig.getAppId());
            params.put("platform", "android");
            params.put("appVersion", currentVersion);
            params.put("deviceId", LightRequestHelper.getDeviceUUID());
        } catch (JSONException e) {
            // A failed put is only logged, and the request is still sent with whatever params were
            // filled.
            e.printStackTrace();
        }
        LightRequestHelper.getInstance().request("deploygw", FUNCTION_APP_VERSION, params, new LightRequestCallback() {
            @Override
            public void onResult(JSONObject param) {
                // A missing err_no counts as -1, so an answer without it is treated as a failure.
                if (param == null || param.optInt("err_no", -1) != 0) {
                    report(RESULT_FAILED);
                    return;
                }
                JSONObject data = param.optJSONObject("data");
                String version = data == null ? "" : data.optString("version");
                LogUtils.d(TAG, "newest version=" + version + ", current=" + currentVersion);
                // An equal or older version, or an empty one, means no update; "1.2.0" against a
                // current "1.2" compares equal.
                if (TextUtils.isEmpty(version) || compareVersion(version, currentVersion) <= 0) {
                    report(RESULT_NO_UPDATE);
                    return;
                }
                UpdateInfo info = new UpdateInfo(version, data.optString("url"), data.optString("description"));
                // When the callback shows its own dialog the result is reported at once; otherwise
                // the built-in dialog reports only after a button press.
                if (mCallback != null && mCallback.customLiveUpdateDialog(info)) {
                    report(RESULT_HAS_UPDATE);
                } else {
                    showUpdateDialog(activityRef.get(), info);
                }
            }
        });
    }

    private void showUpdateDialog(final Activity activity, final UpdateInfo info) {
        // With no live activity there is nowhere to show a dialog, so the update is only reported.
        if (activity == null || activity.isFinishing()) {
            report(RESULT_HAS_UPDATE);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + info.getVersion())
                .setMessage(info.getDescription())
                .setCancelable(false)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty url skips opening a viewer, and a url that no app can open is
                        // only logged; both paths still report HAS_UPDATE.
                        if (!TextUtils.isEmpty(info.getUrl())) {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getUrl())));
                            } catch (Exception e) {
                                LogUtils.e(TAG, "cannot open " + info.getUrl());
                            }
                        }
                        report(RESULT_HAS_UPDATE);
                    }
                })
                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report(RESULT_HAS_UPDATE);
                    }
                })
                .show();
    }

    private void report(int resultCode) {
        if (mCallback != null) {
            mCallback.onLiveUpdateResult(resultCode);
        }
    }

    /** Compares dotted version numbers: "1.10" > "1.9"; non-numeric parts count as 0. */
    static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // Missing parts count as 0: "1.2" against "1.2.1" compares 0 with 1 at the third part and
        // returns a negative value.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = Integer.compare(toInt(pa, i), toInt(pb, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int toInt(String[] parts, int i) {
        try {
            // Surrounding spaces are trimmed, so "1. 2" reads as 1.2.
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
