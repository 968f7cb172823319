/*
 * Each level method sends the message to Logcat first and then hands it to write(), which appends
 * one time-stamped line with the level and tag to an hourly file inside a per-day folder.
 * getLogFolder derives the root folder from HybridCore's context, which ties file logging to that
 * core being set up. write is synchronized on the class, so lines from concurrent callers are not
 * interleaved within a file.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.util.Log;

import com.wellebex.gmubase.manager.HybridCore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to android.util.Log and appends every line to <filesDir>/logs/file/yyyy-MM-dd/HH.log, the
 * layout AppLogManager reads and uploads. Nothing is written to file before HybridCore has a
 * context.
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        // String.valueOf turns a null msg into the text "null" for Logcat. The file line gets the
        // same text through string concatenation.
        Log.d(tag, String.valueOf(msg));
        write("D", tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        write("I", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        write("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        write("E", tag, msg);
    }

    /** The folder holding the day folders: <filesDir>/logs/file, null without a context. */
    public static File getLogFolder() {
        HybridCore core = HybridCore.getInstance();
        Context context = core == null ? null : core.getContext();
        if (context == null) {
            return null;
        }
        return new File(context.getFilesDir().getAbsolutePath() + File.separator + "logs" + File.separator + "file");
    }

    private static synchronized void write(String level, String tag, String msg) {
        File folder = getLogFolder();
        if (folder == null) {
            return;
        }
        Date now = new Date();
        File dayFolder = new File(folder, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now));
        // mkdirs also creates logs/file on first use. If the folder cannot be made, the line is
        // dropped without any report.
        if (!dayFolder.exists() && !dayFolder.mkdirs()) {
            return;
        }
        // A message logged at 09:41:07.123 goes to 09.log in that day's folder as "...
        // 09:41:07.123 D/tag: msg".
        File logFile = new File(dayFolder, new SimpleDateFormat("HH", Locale.US).format(now) + ".log");
        FileWriter writer = null;
        try {
            writer = new FileWriter(logFile, true);
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
                    + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // The error is sent straight to Log.w rather than through LogUtils, which would call
            // write again.
            Log.w("LogUtils", "cannot write " + logFile + ": " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
