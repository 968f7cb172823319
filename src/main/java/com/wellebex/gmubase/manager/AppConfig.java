package com.wellebex.gmubase.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

/**
 * The app's persisted key/value config (SharedPreferences on HybridCore's context) and the local
 * file paths, which HybridCore sets when it initialises.
 */
public class AppConfig {
    /**
     * Name of the preferences file.
     */
    private static final String PREFS_NAME = "app_config";

    /** The app's local file root, ending with "/" (files dir + "/"). */
    public static String QII_LOCAL_FILE_PATH = null;
    /** The folder of the local gmu files, under QII_LOCAL_FILE_PATH. */
    public static String QII_LOCAL_GMU_PATH = null;

    /**
     * Needs HybridCore to be initialised; before that, getInstance() is null and this throws
     * NullPointerException.
     */
    private static SharedPreferences prefs() {
        return HybridCore.getInstance().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored value, or null when the key was never set.
     */
    public static String getConfig(String key) {
        return prefs().getString(key, null);
    }

    public static void setConfig(String key, String value) {
        // apply() writes to disk in the background, but the value reads back at once. Passing a
        // null value removes the key.
        prefs().edit().putString(key, value).apply();
    }

    /**
     * The configured "appId", else the package name.
     */
    public static String getAppId() {
        String appId = getConfig("appId");
        // A stored empty string also falls back to the package name.
        return TextUtils.isEmpty(appId) ? HybridCore.getInstance().getContext().getPackageName() : appId;
    }

    /**
     * The app's version name (e.g. "1.0.0"), "" when it cannot be read.
     */
    public static String getAppVersionNumber(Context context) {
        if (context == null) {
            // A null context falls back to the framework's application context.
            context = HybridCore.getInstance().getContext();
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getSysVersionInfo() {
        return "Android " + Build.VERSION.RELEASE;
    }
}
