/*
 * Sets an activity's status bar for a colour: on API 21+ the colour paints the bar directly, on
 * API 19–20 only the translucent-status flag is switched, and on every level the stable and
 * fullscreen layout flags are added or removed before the content view is laid out again.
 */
package com.wellebex.gmubase.widget;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar colouring. A fully transparent colour lets the page draw under the status bar
 * (immersive); any other colour paints the bar and keeps the page below it.
 */
public class SystemBarSetting {

    public static void setSystemBar(Activity activity, View contentView, int color) {
        Window window = activity.getWindow();
        // Only alpha counts: 0x00FF0000 is immersive, while 0xFF000000 paints the bar black.
        boolean immersive = Color.alpha(color) == 0;
        if (Build.VERSION.SDK_INT >= 21) {
            // The translucent flag is cleared because while it is set the window ignores
            // setStatusBarColor.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= 19) {
            if (immersive) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        View decor = window.getDecorView();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (immersive) {
            // OR and AND-NOT change just these two bits and keep the decor's other visibility
            // flags.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | flags);
        } else {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~flags);
        }
        if (contentView != null) {
            contentView.requestLayout();
        }
    }
}
