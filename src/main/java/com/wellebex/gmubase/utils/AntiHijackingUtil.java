package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.wellebex.gmubase.manager.HybridCore;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Anti-hijacking notice: when enabled and the app leaves the foreground (an activity stops and,
 * a moment later, none of the app's activities is started), a toast tells the user the app now
 * runs in the background, so a page put over it by another app is not mistaken for it.
 */
public class AntiHijackingUtil {
    private static final long NOTICE_DELAY_MS = 1000;
    static final String NOTICE = "应用已切换到后台运行，请注意账户安全";

    private static boolean sEnable = false;
    private static AntiHijackingUtil sInstance;

    /**
     * Main looper, so the delayed check runs after the next activity's lifecycle callbacks have
     * been handled.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The app's activities between onStart and onStop, tracked once the util exists. */
    private final Set<Activity> mStarted = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    private AntiHijackingUtil() {
        HybridCore core = HybridCore.getInstance();
        Context context = core == null ? null : core.getContext();
        // Without an Application context nothing is tracked, mStarted stays empty, and every
        // enabled onStop shows the notice.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new LifecycleTracker());
        }
    }

    public static synchronized AntiHijackingUtil getInstance() {
        if (sInstance == null) {
            sInstance = new AntiHijackingUtil();
        }
        return sInstance;
    }

    /** Enabling also starts tracking the app's activities. */
    public static void setEnable(boolean enable) {
        sEnable = enable;
        if (enable) {
            // Creating the instance registers the tracker; disabling leaves it registered, and
            // pending checks then see sEnable false.
            getInstance();
        }
    }

    /** Called from onStop: shows the notice after a short delay if the app is then in background. */
    public void alertNoticeDelayed(Activity activity) {
        if (!sEnable || activity == null) {
            return;
        }
        final Context appContext = activity.getApplicationContext();
        // Removed here as well, so the check does not depend on whether the tracker has seen this
        // stop yet.
        mStarted.remove(activity);
        // The 1 s wait lets a following activity of this app reach onStart, so switching pages
        // shows nothing.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // sEnable is read again, so disabling within the delay cancels the notice.
                if (sEnable && mStarted.isEmpty()) {
                    Toast.makeText(appContext, NOTICE, Toast.LENGTH_LONG).show();
                }
            }
        }, NOTICE_DELAY_MS);
    }

    private class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            mStarted.add(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mStarted.remove(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // An activity destroyed without a reported stop still leaves the set, so it cannot
            // keep the app counted as foreground.
            mStarted.remove(activity);
        }
    }
}
