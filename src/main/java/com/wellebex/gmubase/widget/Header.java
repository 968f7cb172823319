/*
 * Builds a page header as a FrameLayout: a left row and a right row of button slots pinned to the
 * edges, and a title centred across the full width. Each button is a TextView that stays GONE
 * until an item is set. applyConfig reads the page's GMU config to fill in the title, the four
 * buttons and the colours, passing each button through setItem. setItem picks an icon loaded by
 * loadIcon or else the item's title, and stores the item's action as the button's tag. onClick
 * maps the clicked view back to one of the four listener callbacks; clicks are dropped while no
 * listener is set.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.gmubase.R;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.LogUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The navigation bar of a page: a centred title, two buttons on the left and two on the right.
 * Each button sits in its own frame so that a red dot (BadgeRedView) can be laid over its corner.
 * Buttons that are not configured are GONE.
 */
public class Header extends FrameLayout implements View.OnClickListener {

    /** Receives the clicks on the four buttons. */
    public interface OnButtonClickListener {
        /**
         * Called for the outermost left button, which applyConfig turns into a back button when no
         * left_item is configured.
         */
        void onLeft1ButtonClicked(View v);

        void onLeft2ButtonClicked(View v);

        void onRight1ButtonClicked(View v);

        void onRight2ButtonClicked(View v);
    }

    private final TextView mTitle;
    private final TextView mLeftBtn1;
    private final TextView mLeftBtn2;
    private final TextView mRightBtn1;
    private final TextView mRightBtn2;
    /**
     * Text colour given to each button as addButton creates it, so it must be set before the
     * constructor adds the buttons. applyConfig replaces it when the config sets a navigationbar
     * textColor.
     */
    private int mTextColor;
    /**
     * Null until setOnButtonClickListener is called.
     */
    private OnButtonClickListener mListener;

    public Header(Context context) {
        super(context);
        mTextColor = getResources().getColor(R.color.hlgb_header_text);
        setBackgroundColor(getResources().getColor(R.color.hlgb_header_bg));

        LinearLayout left = new LinearLayout(context);
        left.setGravity(Gravity.CENTER_VERTICAL);
        mLeftBtn1 = addButton(left);
        mLeftBtn2 = addButton(left);
        addView(left, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));

        // The title is a direct child of the frame rather than of either row, so it is centred on
        // the whole header width however many buttons are shown.
        mTitle = new TextView(context);
        mTitle.setSingleLine(true);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        mTitle.setTextColor(mTextColor);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.hlgb_header_title_size));
        addView(mTitle, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout right = new LinearLayout(context);
        right.setGravity(Gravity.CENTER_VERTICAL);
        // Added as Btn2 then Btn1, so right button 1 is the outermost one at the right edge,
        // mirroring left button 1.
        mRightBtn2 = addButton(right);
        mRightBtn1 = addButton(right);
        addView(right, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    private TextView addButton(LinearLayout parent) {
        FrameLayout slot = new FrameLayout(getContext());
        TextView button = new TextView(getContext());
        // 8 dp as pixels, e.g. 16 px on each side at a density of 2.0.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        button.setPadding(padding, 0, padding, 0);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(mTextColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.hlgb_header_button_size));
        // While the button is GONE, its wrap_content slot measures zero width, so a hidden button
        // takes no room in its row.
        button.setVisibility(View.GONE);
        // All four buttons share this header as their click listener; onClick tells them apart by
        // identity.
        button.setOnClickListener(this);
        slot.addView(button, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        parent.addView(slot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return button;
    }

    public TextView getLeftBtn1() {
        return mLeftBtn1;
    }

    public TextView getLeftBtn2() {
        return mLeftBtn2;
    }

    public TextView getRightBtn1() {
        return mRightBtn1;
    }

    public TextView getRightBtn2() {
        return mRightBtn2;
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    /**
     * Fills the header from a page's config: navigationbar.title (else the input param "title"),
     * left_item / left_item2 / right_item / right_item2 ({title, icon, action}) and the colours of
     * style.navigationbar. Without a left_item the first left button is the back button when
     * backButton is true.
     */
    public void applyConfig(GmuConfig config, JSONObject inputParams, boolean backButton) {
        JSONObject nav = config == null ? null : config.getNavigationBar();
        // optString gives an empty string for a missing title, so an absent or empty navigationbar
        // title falls back to the input params' title.
        String title = nav == null ? "" : nav.optString("title");
        if (TextUtils.isEmpty(title) && inputParams != null) {
            title = inputParams.optString("title");
        }
        setTitle(title);
        JSONObject left = nav == null ? null : nav.optJSONObject("left_item");
        if (left == null && backButton) {
            // Clears the text, icon and tag and hides the button before the back label is set, so
            // a click on this back button carries no action.
            setItem(mLeftBtn1, null);
            mLeftBtn1.setText(R.string.hlgb_back);
            mLeftBtn1.setVisibility(View.VISIBLE);
        } else {
            setItem(mLeftBtn1, left);
        }
        setItem(mLeftBtn2, nav == null ? null : nav.optJSONObject("left_item2"));
        setItem(mRightBtn1, nav == null ? null : nav.optJSONObject("right_item"));
        setItem(mRightBtn2, nav == null ? null : nav.optJSONObject("right_item2"));
        if (config != null) {
            int background = config.getStyleColor("navigationbar", "backgroundColor");
            // Integer.MIN_VALUE is treated as unset and keeps the current background.
            if (background != Integer.MIN_VALUE) {
                setBackgroundColor(background);
            }
            int text = config.getStyleColor("navigationbar", "textColor");
            if (text != Integer.MIN_VALUE) {
                mTextColor = text;
                mTitle.setTextColor(text);
                // Applied to all four buttons, hidden ones included, so a button shown later
                // already has the configured colour.
                for (TextView button : new TextView[]{mLeftBtn1, mLeftBtn2, mRightBtn1, mRightBtn2}) {
                    button.setTextColor(text);
                }
            }
        }
    }

    /**
     * Shows a button from an item {title, icon, action}: the icon (gmu/gmu_icon/&lt;icon&gt;.png)
     * wins over the title, the action is kept as the button's tag. A null item hides the button.
     */
    public void setItem(TextView button, JSONObject item) {
        // Reset first, so a button reused across applyConfig calls keeps no text, icon or action
        // from its previous item.
        button.setText(null);
        button.setBackgroundDrawable(null);
        button.setTag(null);
        if (item == null) {
            button.setVisibility(View.GONE);
            return;
        }
        // An icon that fails to load gives null, and the title is shown instead.
        Drawable icon = TextUtils.isEmpty(item.optString("icon")) ? null : loadIcon(item.optString("icon"));
        if (icon != null) {
            button.setBackgroundDrawable(icon);
        } else {
            button.setText(item.optString("title"));
        }
        // Without an action the tag stays null, so PageBaseActivity's handlers open nothing; for
        // left button 1 they go back instead.
        if (!TextUtils.isEmpty(item.optString("action"))) {
            button.setTag(item.optString("action"));
        }
        button.setVisibility(View.VISIBLE);
    }

    /** An icon from the unpacked GMU files when there, else from the assets. */
    private Drawable loadIcon(String name) {
        // ".png" is added only when missing, so "share" and "share.png" both resolve to
        // gmu/gmu_icon/share.png.
        String path = "gmu/gmu_icon/" + (name.endsWith(".png") ? name : name + ".png");
        String base = GmuManager.getInstance().getGmuFilePath();
        File file = TextUtils.isEmpty(base) ? null : new File(base, path);
        InputStream input = null;
        try {
            // Uses assets when the unpacked file is absent. A missing asset or file throws
            // IOException, which is caught below and yields null.
            input = file != null && file.exists() ? new FileInputStream(file) : getContext().getAssets().open(path);
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            // decodeStream returns null for data that is not an image, and the null then makes
            // setItem fall back to the title.
            return bitmap == null ? null : new BitmapDrawable(getResources(), bitmap);
        } catch (IOException e) {
            LogUtils.w("Header", "no icon " + path);
            return null;
        } finally {
            // Closed in finally, so the stream is released whether decoding succeeded or threw.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (mListener == null) {
            return;
        }
        // Matched by reference against the four fields, so a view that is not one of the buttons
        // is ignored.
        if (v == mLeftBtn1) {
            mListener.onLeft1ButtonClicked(v);
        } else if (v == mLeftBtn2) {
            mListener.onLeft2ButtonClicked(v);
        } else if (v == mRightBtn1) {
            mListener.onRight1ButtonClicked(v);
        } else if (v == mRightBtn2) {
            mListener.onRight2ButtonClicked(v);
        }
    }
}
