package com.wellebex.gmubase.buryingPoint;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's own tracking events (open, client info, close, crash), sent through
 * InformationCollection. Opening the app sets the default InformationCollection when none is set.
 */
public class BuryingPointTool {
    private static final String TAG = "BuryingPointTool";
    public static final String EVENT_APP_OPEN = "app_open";
    public static final String EVENT_APP_CLIENT_INFO = "app_client_info";
    public static final String EVENT_APP_CLOSE = "app_close";
    public static final String EVENT_APP_CRASH = "app_crash";

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static BuryingPointTool sInstance;

    /**
     * Stays 0 until appOpenBuryingPoint, and the close event then reports duration 0.
     */
    private long mOpenTime = 0;
    /** Attributes of the close event, gathered while a context is at hand. */
    private Map<String, String> mCloseInfo = null;

    public static synchronized BuryingPointTool getInstance() {
        if (sInstance == null) {
            sInstance = new BuryingPointTool();
        }
        return sInstance;
    }

    /**
     * When no service is set the event is dropped without notice, e.g. events sent before
     * appOpenBuryingPoint.
     */
    private static void send(String event, Map<String, String> attributes, long duration) {
        InformationCollection collection = InformationCollection.getInstance();
        if (collection != null) {
            collection.sendEvent(event, attributes, duration);
        }
    }

    public void appOpenBuryingPoint(Context context) {
        // The default is set only when none exists, so a service set earlier by a module is kept.
        if (InformationCollection.getInstance() == null) {
            InformationCollection.setInstance(new InformationCollection());
        }
        // Must be set before prepareAppCloseBuryingPointInfo, which copies this value. If called
        // later, the close info carries openTime "0".
        mOpenTime = System.currentTimeMillis();
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("package", context.getPackageName());
        attributes.put("openTime", String.valueOf(mOpenTime));
        send(EVENT_APP_OPEN, attributes, 0);
    }

    public void appClientInfoBuryingPoint(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("platform", "android");
        attributes.put("osVersion", Build.VERSION.RELEASE);
        attributes.put("brand", BaseTool.getDeviceBrand());
        attributes.put("model", Build.MODEL);
        attributes.put("appVersion", BaseTool.getAppVersionNumber(context));
        // Width first, in the current orientation, e.g. "1080x1920".
        attributes.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
        send(EVENT_APP_CLIENT_INFO, attributes, 0);
    }

    /** Gathers what the close event reports, since it is sent from a shutdown hook. */
    public void prepareAppCloseBuryingPointInfo(Context context) {
        // This is a snapshot: later changes to mOpenTime do not reach the close info until this
        // runs again.
        Map<String, String> info = new HashMap<String, String>();
        info.put("package", context.getPackageName());
        info.put("appVersion", BaseTool.getAppVersionNumber(context));
        info.put("openTime", String.valueOf(mOpenTime));
        mCloseInfo = info;
    }

    /** Sends the close event with the time since the app opened as duration. */
    public void appCloseBuryingPoint() {
        long now = System.currentTimeMillis();
        Map<String, String> attributes = mCloseInfo == null
                ? new HashMap<String, String>() : new HashMap<String, String>(mCloseInfo);
        attributes.put("closeTime", String.valueOf(now));
        // For example, opened at 1000 and closed at 61000 gives duration 60000 ms.
        send(EVENT_APP_CLOSE, attributes, mOpenTime > 0 ? now - mOpenTime : 0);
    }

    /**
     * Records an uncaught exception (event and error log) and then hands it to the handler that
     * was the default before.
     */
    public void registerAppCrashExceptionHandler(Context context) {
        // Captured before replacing. Registering twice chains both handlers, so one crash is
        // recorded twice.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    String stack = Log.getStackTraceString(throwable);
                    LogUtils.e(TAG, "crash in thread " + thread.getName() + ": " + stack);
                    Map<String, String> attributes = new HashMap<String, String>();
                    attributes.put("thread", thread.getName());
                    attributes.put("exception", String.valueOf(throwable));
                    // The same stack text that the error log line above carries.
                    attributes.put("stack", stack);
                    send(EVENT_APP_CRASH, attributes, 0);
                } catch (Throwable ignored) {
                    // recording must never hide the crash from the previous handler
                }
                // With no earlier handler, nothing runs after recording.
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
