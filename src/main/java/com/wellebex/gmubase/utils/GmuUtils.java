package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers of the GMU framework: copying the bundled gmu files and web resources out of the
 * assets, listing the local gmu files, and small UI helpers.
 */
public class GmuUtils {
    private static final String TAG = "GmuUtils";
    /** AppConfig key holding the app build whose assets were copied last. */
    private static final String KEY_ASSETS_COPIED = "gmu_assets_copied_version";

    /**
     * Null until listGmu or setGmuFileNamesList runs; getGmuFileNamesList returns that null as is.
     */
    private static List<String> sGmuFileNamesList = null;

    /**
     * Copies assets/<assetspath> (default "gmu") to QII_LOCAL_FILE_PATH + "gmu/" and assets/www to
     * QII_LOCAL_FILE_PATH + "data/", where the offline pack and the H5 update also put them.
     * After an app install or upgrade every file is copied; otherwise only missing files, so
     * files brought by updates are kept.
     */
    public static void copyFilesFromAssets() {
        // Returns without copying when there is no context or local path yet, so a later call can
        // still do the copy.
        Context context = HybridCore.getInstance().getContext();
        String root = AppConfig.QII_LOCAL_FILE_PATH;
        if (context == null || TextUtils.isEmpty(root)) {
            return;
        }
        // The mark holds version code, name and last update time, so it changes on every install
        // or upgrade.
        String build = getBuildMark(context);
        boolean overwrite = !build.equals(AppConfig.getConfig(KEY_ASSETS_COPIED));
        String assetsPath = AppConfig.getConfig("assetspath");
        if (TextUtils.isEmpty(assetsPath)) {
            assetsPath = "gmu";
        }
        try {
            // The mark is saved only after both copies succeed; after an IOException the next call
            // copies everything again.
            copyAssets(context.getAssets(), assetsPath, new File(root, "gmu"), overwrite);
            copyAssets(context.getAssets(), "www", new File(root, "data"), overwrite);
            AppConfig.setConfig(KEY_ASSETS_COPIED, build);
            LogUtils.d(TAG, "assets copied to " + root + (overwrite ? " (all files)" : " (missing files)"));
        } catch (IOException e) {
            LogUtils.e(TAG, "copyFilesFromAssets failed: " + e.getMessage());
        }
    }

    /**
     * Returns "" when the package info cannot be read.
     */
    private static String getBuildMark(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode + "_" + info.versionName + "_" + info.lastUpdateTime;
        } catch (Exception e) {
            return "";
        }
    }

    /** Copies the asset file or folder assetPath to target, recursively. */
    private static void copyAssets(AssetManager assets, String assetPath, File target, boolean overwrite)
            throws IOException {
        // AssetManager.list gives an empty array for a file, so a non-empty result means a folder.
        String[] children = assets.list(assetPath);
        if (children != null && children.length > 0) {
            for (String child : children) {
                copyAssets(assets, assetPath + "/" + child, new File(target, child), overwrite);
            }
            return;
        }
        // Without overwrite, an existing file is kept even when the asset differs.
        if (!overwrite && target.exists()) {
            return;
        }
        InputStream in;
        try {
            in = assets.open(assetPath);
        } catch (IOException e) {
            return; // an empty or missing folder
        }
        try {
            // If the folder cannot be made, FileOutputStream throws and the IOException stops the
            // whole copy.
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Records every .gmu file under root by its path relative to root, e.g. "gmu/login.gmu".
     */
    public static void listGmu(File root) {
        // Entries from earlier calls stay; further calls only add names not yet in the list.
        if (sGmuFileNamesList == null) {
            sGmuFileNamesList = new ArrayList<String>();
        }
        collectGmu(root, "");
    }

    private static void collectGmu(File dir, String prefix) {
        // Null when dir is not a folder or cannot be read; nothing is added then.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                collectGmu(file, name + "/");
            } else if (name.endsWith(".gmu") && !sGmuFileNamesList.contains(name)) {
                sGmuFileNamesList.add(name);
            }
        }
    }

    public static List<String> getGmuFileNamesList() {
        return sGmuFileNamesList;
    }

    public static void setGmuFileNamesList(List<String> list) {
        sGmuFileNamesList = list;
    }

    public static boolean fileIsExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** Deletes a file or a folder with everything in it. */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children are deleted first because a folder must be empty before File.delete removes it;
        // delete results are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    public static void showToast(Context context, String message) {
        // Must be called on a thread with a Looper, normally the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
