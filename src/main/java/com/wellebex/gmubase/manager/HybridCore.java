package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The hybrid framework singleton: the application context, the page stack, the template list and
 * the config (stored in AppConfig, plus an in-memory map). initHybridFramework must run first.
 */
public class HybridCore {
    /**
     * Written under the class lock, but getInstance reads it without the lock.
     */
    private static HybridCore sInstance;

    private final Context mContext;
    private final PageManager mPageManager = new PageManager();
    private final Map<String, String> mMemoryConfig = new HashMap<String, String>();

    /**
     * Thrown when the framework cannot start.
     */
    public static class InstantiationException extends Exception {
        public InstantiationException(String message) {
            super(message);
        }
    }

    private HybridCore(Context context) {
        mContext = context;
    }

    /**
     * Starts the framework on the application context and sets the local file paths. Calling it
     * again with the same application keeps the running instance.
     */
    public static synchronized void initHybridFramework(Context context) throws InstantiationException {
        if (context == null) {
            throw new InstantiationException("no context");
        }
        // Keeps the application context so no activity is held. The given context is used only
        // when it has none.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A different application context replaces the instance, with a new empty page stack and
        // memory config.
        if (sInstance != null && sInstance.mContext == app) {
            return;
        }
        File filesDir = app.getFilesDir();
        // Paths are set only after this check, so a failure leaves them as they were.
        if (filesDir == null) {
            throw new InstantiationException("no files dir");
        }
        // A files dir of "X" gives "X/" and "X/gmu".
        AppConfig.QII_LOCAL_FILE_PATH = filesDir.getAbsolutePath() + "/";
        AppConfig.QII_LOCAL_GMU_PATH = AppConfig.QII_LOCAL_FILE_PATH + "gmu";
        sInstance = new HybridCore(app);
    }

    /**
     * Null before initHybridFramework.
     */
    public static HybridCore getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public PageManager getPageManager() {
        return mPageManager;
    }

    public TemplateList getTemplateParser() {
        return TemplateList.getInstance();
    }

    /** A stored config value (AppConfig), null when unset. */
    public String readConfig(String key) {
        return AppConfig.getConfig(key);
    }

    /** A value kept in memory for this process, null when unset. */
    public String readMemoryConfig(String key) {
        synchronized (mMemoryConfig) {
            return mMemoryConfig.get(key);
        }
    }

    /**
     * Finishes every page activity (a fragment page's host activity) and empties the page stack.
     */
    public void clearAllPages() {
        // Walks from last to first, so removing a page does not shift the indices still to visit.
        for (int i = mPageManager.getPageCount() - 1; i >= 0; i--) {
            Object page = mPageManager.getPageAt(i);
            Activity activity = null;
            if (page instanceof Activity) {
                activity = (Activity) page;
            } else if (page instanceof Fragment) {
                activity = ((Fragment) page).getActivity();
            }
            // Pages already finishing are skipped, so finish is not called twice.
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
            // Removed even when no activity was found, e.g. a fragment that is no longer attached.
            mPageManager.removePage(page);
        }
    }
}
