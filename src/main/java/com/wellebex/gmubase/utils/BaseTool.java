package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.io.File;

/**
 * App and device facts: debug flag, manifest meta-data, version, root and emulator checks.
 */
public class BaseTool {
    /**
     * The first path that exists makes the device count as rooted; only existence is tested.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sbin/su", "/vendor/bin/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su"};

    public static boolean isApkDebugable(Context context) {
        // Reads the installed app's manifest flag at run time, not a compile-time constant.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The application meta-data value of the given name as text, null when absent. type names the
     * declared kind ("string", "int", "boolean"); every kind is returned in its string form.
     */
    public static String getApplicationMetaData(Context context, String name, String type) {
        try {
            // Without GET_META_DATA, info.metaData would be null and every lookup would give null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null || !metaData.containsKey(name)) {
                return null;
            }
            Object value = metaData.get(name);
            // Non-string values come back as text: an int 3 as "3", a boolean as "true".
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The versionName, "" when it cannot be read. */
    public static String getAppVersionNumber(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName may be missing from the manifest; callers get "" instead of null.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** True when an su binary is found in the usual places. */
    public static boolean isDeviceRoot() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /** True when the build or the telephony values are those of an emulator. */
    public static boolean isRunInEmulator(Context context) {
        // One matching build value is enough; the telephony check runs only when none matches.
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))) {
            return true;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager, as on devices without telephony, counts as a real device.
        return tm != null && "android".equalsIgnoreCase(tm.getNetworkOperatorName());
    }
}
