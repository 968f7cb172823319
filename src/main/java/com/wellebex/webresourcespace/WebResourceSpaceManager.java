package com.wellebex.webresourcespace;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the streamed H5 widgets (files/data/<id> plus their pending webTemp/<id>) within
 * maxCacheSpace bytes by dropping the least recently used ones. Access times are kept in
 * SharedPreferences so the order survives restarts.
 */
public class WebResourceSpaceManager {
    private static final String TAG = "WebResourceSpaceManager";
    private static final String PREFS = "web_resource_space_access_time";
    /** Set once the main config is loaded; no judging before that. */
    public static boolean spaceJudgeForH5ZipWidgetFlag = false;
    /**
     * 50 MiB = 52,428,800 bytes. It is public and static so it can be changed.
     */
    public static long maxCacheSpace = 50L * 1024 * 1024;
    private static WebResourceSpaceManager mInstance;

    public static synchronized WebResourceSpaceManager getInstance() {
        if (mInstance == null) {
            mInstance = new WebResourceSpaceManager();
        }
        return mInstance;
    }

    private SharedPreferences prefs() {
        return HybridCore.getInstance().getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void updateWidgeIDAccessTime(String widgetID) {
        // Each preferences key is a widget id and each value a Long; the sort casts every value.
        prefs().edit().putLong(widgetID, System.currentTimeMillis()).apply();
    }

    /**
     * For H5 zip widgets (h5ZipWidget true, and the flag set): keeps the most recently used
     * widgets while their total size stays within maxCacheSpace, deletes the rest. The most recent
     * widget is always kept.
     */
    public synchronized void widgetMaxCacheSpaceJudge(boolean h5ZipWidget) {
        if (!h5ZipWidget || !spaceJudgeForH5ZipWidgetFlag) {
            return;
        }
        File filesDir = HybridCore.getInstance().getContext().getFilesDir().getAbsoluteFile();
        SharedPreferences prefs = prefs();
        // Every entry in this preferences file counts as a widget.
        List<Map.Entry<String, ?>> widgets = new ArrayList<Map.Entry<String, ?>>(prefs.getAll().entrySet());
        Collections.sort(widgets, new Comparator<Map.Entry<String, ?>>() {
            @Override
            public int compare(Map.Entry<String, ?> a, Map.Entry<String, ?> b) {
                // Arguments are reversed (b before a) so the newest access time comes first.
                return Long.compare((Long) b.getValue(), (Long) a.getValue());
            }
        });
        long total = 0;
        for (int i = 0; i < widgets.size(); i++) {
            String id = widgets.get(i).getKey();
            File data = new File(filesDir, "data/" + id);
            File temp = new File(filesDir, "webTemp/" + id);
            long size = sizeOf(data) + sizeOf(temp);
            // i > 0 always keeps the newest widget, even when it alone exceeds the limit. A widget
            // that does not fit is skipped and the loop goes on. With a 50 MB limit and sizes 30,
            // 25, 10 (newest first), it keeps 30, drops 25 and keeps 10, for a total of 40.
            if (i > 0 && total + size > maxCacheSpace) {
                GmuUtils.deleteFile(data);
                GmuUtils.deleteFile(temp);
                // The access time is removed with the files, so a dropped widget is counted again
                // only after it is used again.
                prefs.edit().remove(id).apply();
                LogUtils.d(TAG, "widget " + id + " dropped (" + size + " bytes)");
            } else {
                total += size;
            }
        }
        LogUtils.d(TAG, "widgets use " + total + " of " + maxCacheSpace + " bytes");
    }

    /**
     * Byte total of a file or a whole directory tree. A path that does not exist counts 0.
     */
    private static long sizeOf(File file) {
        File[] files = file.listFiles();
        if (files == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File f : files) {
            size += sizeOf(f);
        }
        return size;
    }
}
