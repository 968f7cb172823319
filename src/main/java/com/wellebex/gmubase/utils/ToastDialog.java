/*
 * show builds a title-less dialog whose only content is a padded white-on-dark TextView, with a
 * transparent window and no dimming. It keeps that dialog in sDialog. Only one dialog is tracked
 * at a time: show first dismisses the previous one, setAutoDismiss schedules closing of the
 * current one on the main handler, and dismiss closes it immediately.
 */
package com.wellebex.gmubase.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

/**
 * A toast-like message shown as a small dialog (for devices where Toast is unreliable).
 */
public class ToastDialog {
    private static Dialog sDialog;
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /** Shows message, replacing the one still shown. */
    public static void show(Context context, String message, boolean cancelable,
                            DialogInterface.OnCancelListener cancelListener) {
        dismiss();
        TextView text = new TextView(context);
        // The padding is 16 dp in pixels: at density 2.0 the sides get 32 px and the top and
        // bottom get 16 px.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad / 2, pad, pad / 2);
        text.setTextColor(Color.WHITE);
        // The alpha 0xCC (204 of 255) makes the black background about 80% opaque.
        text.setBackgroundColor(0xCC000000);
        text.setText(message);
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(text);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0f);
        }
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        sDialog = dialog;
        dialog.show();
    }

    /** When auto is true, the dialog shown now is dismissed after delayMillis. */
    public static void setAutoDismiss(boolean auto, int delayMillis) {
        // The dialog shown now is captured, so a timer started here only closes this dialog, even
        // if a later show has already replaced sDialog.
        final Dialog dialog = sDialog;
        if (!auto || dialog == null) {
            return;
        }
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // sDialog is cleared only if it still points at this dialog, so a newer dialog
                // stays tracked.
                if (sDialog == dialog) {
                    sDialog = null;
                }
            }
        }, delayMillis);
    }

    public static void dismiss() {
        if (sDialog != null && sDialog.isShowing()) {
            sDialog.dismiss();
        }
        sDialog = null;
    }
}
