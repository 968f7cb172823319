package com.wellebex.h5update;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Streamed H5 widgets. A widget's id is the first path segment of its http(s) URL
 * ("http://host/<widgetId>/js/a.js"); its files live in files/data/<widgetId>. An update runs once
 * per app start in an H5ResourceUpdateSession on the widget's own HandlerThread; it downloads the
 * changed files into files/webTemp/<widgetId>, which copyTo3w moves into data/ at the next start.
 * Widgets whose manifest lists no files are blacklisted.
 */
public class H5ResourceUpdateSessionManager {
    private static final String TAG = "H5ResourceUpdateSessionManager";
    private static H5ResourceUpdateSessionManager mInstance;
    private final Map<String, H5ResourceUpdateSession> mSessions = new ConcurrentHashMap<>();
    private final Map<String, HandlerThread> mThreads = new ConcurrentHashMap<>();
    private final Set<String> mProcessedWidgetIDs = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> mBlackList = Collections.synchronizedSet(new HashSet<String>());

    public static synchronized H5ResourceUpdateSessionManager getInstance() {
        if (mInstance == null) {
            mInstance = new H5ResourceUpdateSessionManager();
        }
        return mInstance;
    }

    private static File filesDir() {
        return HybridCore.getInstance().getContext().getFilesDir().getAbsoluteFile();
    }

    /** The widget id of an http(s) URL, "" when it has none or the widget is blacklisted. */
    public String getWidgetIDFromMatchedURI(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        Uri uri = Uri.parse(url);
        if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
            return "";
        }
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || mBlackList.contains(segments.get(0))) {
            return "";
        }
        return segments.get(0);
    }

    /** Absolute path of the local file of this widget that serves url, "" when there is none. */
    public String getMatchedUrlFromLoaclFiles(String widgetID, String url) {
        // The session's own match comes first. Otherwise the path maps onto data/<id>, e.g.
        // "/w1/js/a.js" maps to files/data/w1/js/a.js.
        H5ResourceUpdateSession session = mSessions.get(widgetID);
        if (session != null) {
            String match = session.matchURLResouceWithLocalH5Resources(url);
            // A match is returned only if the file exists.
            if (!TextUtils.isEmpty(match) && new File(match).isFile()) {
                return match;
            }
        }
        String path = Uri.parse(url).getPath();
        String prefix = "/" + widgetID + "/";
        if (path != null && path.startsWith(prefix)) {
            File file = new File(filesDir(), "data/" + widgetID + "/" + path.substring(prefix.length()));
            if (file.isFile()) {
                return file.getAbsolutePath();
            }
        }
        return "";
    }

    /** Starts the update of a widget on its own Looper thread, once per app start. */
    public void startH5ResourceUpdateTask(final String widgetID) {
        // add returns false for a widget already started this run, so each widget starts once
        // until deleteProcessedH5ResourceUpdateWidgetID removes it.
        if (TextUtils.isEmpty(widgetID) || mBlackList.contains(widgetID) || !mProcessedWidgetIDs.add(widgetID)) {
            return;
        }
        HandlerThread thread = new HandlerThread("H5ResourceUpdate-" + widgetID);
        thread.start();
        // Kept so that a failed update can end this thread.
        mThreads.put(widgetID, thread);
        new Handler(thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Built on this thread, so the session's handlers use this thread's looper.
                new H5ResourceUpdateSession(widgetID).startH5ResourceUpdateTask();
            }
        });
    }

    public void addH5ResourceUpdateSession(String widgetID, H5ResourceUpdateSession session) {
        mSessions.put(widgetID, session);
    }

    /** The manifest or the zip download failed: allow another try and end the widget's thread. */
    public void deleteProcessedH5ResourceUpdateWidgetID(String widgetID) {
        mProcessedWidgetIDs.remove(widgetID);
        HandlerThread thread = mThreads.remove(widgetID);
        if (thread != null) {
            // quitSafely lets messages that are already due run before the looper stops.
            thread.quitSafely();
        }
    }

    public void addInvalidateWidgetIDtoBlackName(String widgetID) {
        mBlackList.add(widgetID);
        // Without its session, local matching for the widget falls back to data/<id>.
        // getWidgetIDFromMatchedURI returns "" for it from now on.
        mSessions.remove(widgetID);
    }

    /** Moves the files downloaded into webTemp/<id> into data/<id>, replacing older ones. */
    public void copyTo3w() {
        File[] temps = new File(filesDir(), "webTemp").listFiles();
        if (temps == null) {
            return;
        }
        for (File temp : temps) {
            if (temp.isDirectory()) {
                // The downloaded zip is not carried into data/.
                new File(temp, "h5res.zip").delete();
                moveTree(temp, new File(filesDir(), "data/" + temp.getName()));
                LogUtils.d(TAG, "copyTo3w: widget " + temp.getName() + " updated");
            }
            // Every entry of webTemp, directory or not, is deleted after the move.
            GmuUtils.deleteFile(temp);
        }
    }

    private static void moveTree(File from, File to) {
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        to.mkdirs();
        for (File f : files) {
            File target = new File(to, f.getName());
            if (f.isDirectory()) {
                moveTree(f, target);
            } else {
                // File.renameTo may not replace an existing file on every platform, so the old one
                // is deleted first.
                target.delete();
                f.renameTo(target);
            }
        }
    }
}
