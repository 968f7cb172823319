package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Screenshots, image download and base64 compression.
 */
public class ImageTool {
    /**
     * Limit on the JPEG bytes; base64 adds a third, so the text can be up to about 273 KB.
     */
    private static final int MAX_BASE64_BYTES = 200 * 1024;

    /** The activity's window drawn into a bitmap, null when it has no size yet. */
    public static Bitmap getScreenShot(Activity activity) {
        if (activity == null) {
            return null;
        }
        View view = activity.getWindow().getDecorView();
        // Before layout the decor view has zero size, and createBitmap would throw on it.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        // ARGB_8888 takes 4 bytes per pixel: 1080 by 2340 is about 10 MB.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The bitmap as JPEG in base64 (no line breaks), lowering the quality until it is below about
     * 200 KB. Null for a null bitmap.
     */
    public static String compressImageBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality goes 90, 70, 50, 30, 10 and stops there, so the result can still be larger than
        // the limit.
        while (out.size() > MAX_BASE64_BYTES && quality > 10) {
            quality -= 20;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Downloads and decodes the image at url; null when that fails. Call off the main thread. */
    public static Bitmap getImageFromUrl(String url) {
        HttpURLConnection conn = null;
        // Any exception while connecting or reading is logged and gives null.
        try {
            conn = new URLWrapper(url).openConnection("GET", 10000, 10000, null, null, true, true, null, null);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                // decodeStream returns null for data it cannot decode, so an HTTP 200 can still
                // give null.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LogUtils.e("ImageTool", "getImageFromUrl " + url + ": " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early return for a non-200 code.
                conn.disconnect();
            }
        }
    }
}
