/*
 * startListen registers one MediaObserver for the internal image URI and one for the external
 * image URI. Their onChange runs on the main-thread handler and calls handleMediaChange for that
 * URI. handleMediaChange reads only the newest row by DATE_ADDED. It reports the path to the
 * listener only when the image is recent, was added after listening began, differs from the last
 * reported path, and contains a screenshot keyword. mStartTime is set by startListen, and
 * mLastPath is cleared by stopListen.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * Watches the media store for new images whose path looks like a screenshot and reports them.
 * Usage: newInstance(context), setListener(..), startListen(), later stopListen().
 */
public class ScreenShotListenManager {
    /**
     * Keywords are matched against the lower-cased path, so each entry must itself be lower case
     * to ever match.
     */
    private static final String[] KEYWORDS = {"screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screencap", "截屏"};
    /**
     * Column order matters because handleMediaChange reads the values by index: 0 is the path, 1
     * is the display name and 2 is the date added.
     */
    private static final String[] PROJECTION = {MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_ADDED};
    /** Images added more than this long before the change are not new screenshots. */
    private static final long MAX_AGE_MS = 10000;

    public interface OnScreenShotListener {
        void onShot(String imagePath);
    }

    private final Context mContext;
    /**
     * Both observers deliver onChange through this main-looper handler. So the media queries run
     * on the main thread, and mLastPath is only touched from that thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnScreenShotListener mListener;
    private ContentObserver mInternalObserver;
    private ContentObserver mExternalObserver;
    private long mStartTime;
    private String mLastPath;

    private ScreenShotListenManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static ScreenShotListenManager newInstance(Context context) {
        return new ScreenShotListenManager(context);
    }

    public void setListener(OnScreenShotListener listener) {
        mListener = listener;
    }

    public void startListen() {
        // A second call while already listening does nothing. A non-null mExternalObserver serves
        // as the "listening" flag.
        if (mExternalObserver != null) {
            return;
        }
        mStartTime = System.currentTimeMillis();
        mInternalObserver = new MediaObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        mExternalObserver = new MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                true, mInternalObserver);
        mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true, mExternalObserver);
    }

    public void stopListen() {
        if (mInternalObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mInternalObserver);
            mInternalObserver = null;
        }
        if (mExternalObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mExternalObserver);
            mExternalObserver = null;
        }
        // Clearing mLastPath lets the same image be reported again after a later startListen.
        mLastPath = null;
    }

    /** Looks at the newest image under contentUri and reports it when it is a new screenshot. */
    private void handleMediaChange(Uri contentUri) {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(contentUri, PROJECTION, null, null,
                    MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(0);
            String name = cursor.getString(1);
            // DATE_ADDED is stored in seconds, so for example 120 becomes 120000 ms to compare
            // with currentTimeMillis.
            long addedMs = cursor.getLong(2) * 1000;
            if (path == null) {
                // When the file path column is empty, the display name is used for the keyword
                // test and the report.
                path = name;
            }
            long now = System.currentTimeMillis();
            // With listening started at T, an image added at T-500 ms still passes thanks to the 1
            // s slack for second-rounded dates, while one at T-1500 ms is rejected. An image added
            // 12 s before this change fails the 10 s MAX_AGE_MS test.
            if (path == null || addedMs < mStartTime - 1000 || now - addedMs > MAX_AGE_MS
                    || path.equals(mLastPath) || !isScreenShotPath(path)) {
                return;
            }
            // The path is recorded before the callback, so further change notifications for the
            // same image do not report it twice.
            mLastPath = path;
            if (mListener != null) {
                mListener.onShot(path);
            }
        } catch (Exception e) {
            LogUtils.e("ScreenShotListenManager", "query " + contentUri + ": " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static boolean isScreenShotPath(String path) {
        String lower = path.toLowerCase(Locale.US);
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private class MediaObserver extends ContentObserver {
        private final Uri mContentUri;

        MediaObserver(Uri contentUri) {
            // Handing the outer mHandler to ContentObserver is what puts onChange on the main
            // looper.
            super(mHandler);
            mContentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            handleMediaChange(mContentUri);
        }
    }
}
