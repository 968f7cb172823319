/*
 * Builds the splash screen in code: a full-screen, centre-cropped background image, with a column
 * at the bottom holding a horizontal progress bar, a progress text and a version text. Each child
 * gets a fixed resource id so other code can find it with findViewById. The layout itself keeps no
 * state.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellebex.gmubase.R;

/**
 * The splash screen's views, looked up by id in CommonSplashActivity: the background image
 * (qii_splash_bg_image) and, at the bottom, the progress bar (progress), the progress text
 * (splash_text3) and the version (splash_version).
 */
public class CommonSplashLayout extends FrameLayout {

    public CommonSplashLayout(Context context) {
        super(context);
        ImageView background = new ImageView(context);
        background.setId(R.id.qii_splash_bg_image);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setImageResource(R.drawable.hlgb_splash_bg);
        addView(background, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        // 24 dp as pixels, e.g. 72 px at a density of 3.0, applied left, right and bottom but not
        // at the top.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        bottom.setPadding(padding, 0, padding, padding);

        // The horizontal style attribute gives a determinate bar; the default ProgressBar style is
        // a spinner that shows no progress value.
        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setId(R.id.progress);
        // Progress values are therefore percentages from 0 to 100.
        progress.setMax(100);
        bottom.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        int textColor = getResources().getColor(R.color.hlgb_splash_text);
        TextView text = new TextView(context);
        text.setId(R.id.splash_text3);
        text.setTextColor(textColor);
        bottom.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView version = new TextView(context);
        version.setId(R.id.splash_version);
        version.setTextColor(textColor);
        bottom.addView(version, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Gravity.BOTTOM pins the column to the lower edge. The background was added first, so it
        // is drawn beneath the column.
        addView(bottom, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
