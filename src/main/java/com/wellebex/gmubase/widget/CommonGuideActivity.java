/*
 * Shows first-run guide images from the app's files directory, one per tap, then opens the main
 * page and finishes. onCreate collects the image files in index order, showImage displays one by
 * index and records it in mIndex, and any index past the end goes to enterMainPage. enterMainPage
 * picks the start url from the main GMU config.
 */
package com.wellebex.gmubase.widget;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.wellebex.gmubase.R;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.LogUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The guide shown on first start: the images &lt;filesDir&gt;/data/splash/0.png, 1.png, ...
 * (or 750_1334_0.png, ...) one after another, a tap moving to the next. After the last one it
 * opens the main page (the main config's firstPage when set, else gmu://main) and finishes.
 */
public class CommonGuideActivity extends AppCompatActivity {
    private static final String TAG = "CommonGuideActivity";
    private final List<File> mImages = new ArrayList<File>();
    private ImageView mImageView;
    private int mIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        File dir = new File(getFilesDir(), "data/splash");
        // Scans indexes from 0 until one is missing under both names, so a gap ends the list: with
        // 0.png and 2.png only 0.png is shown. For each index the plain name wins over the
        // 750_1334_ name.
        for (int i = 0; ; i++) {
            File image = new File(dir, i + ".png");
            if (!image.exists()) {
                image = new File(dir, "750_1334_" + i + ".png");
            }
            if (!image.exists()) {
                break;
            }
            mImages.add(image);
        }
        mImageView = new ImageView(this);
        mImageView.setId(R.id.hlgb_guide_image);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances from the image now shown; on the last image this index is past the end
                // and opens the main page.
                showImage(mIndex + 1);
            }
        });
        setContentView(mImageView);
        showImage(0);
    }

    private void showImage(int index) {
        // With no images found, showImage(0) from onCreate already takes this branch, so the guide
        // goes straight to the main page.
        if (index >= mImages.size()) {
            enterMainPage();
            return;
        }
        mIndex = index;
        mImageView.setImageBitmap(BitmapFactory.decodeFile(mImages.get(index).getPath()));
    }

    private void enterMainPage() {
        // Stops a second call after finish(), such as a further tap before the activity closes,
        // from opening the main page twice.
        if (isFinishing()) {
            return;
        }
        GmuConfig main = GmuManager.getInstance().getMainGmuConfig();
        JSONObject config = main == null ? null : main.getConfig();
        // has() is checked rather than the string's content, so a firstPage key that is present
        // but empty is still used as the url.
        String url = config != null && config.has("firstPage") ? config.optString("firstPage") : "gmu://main";
        LogUtils.d(TAG, "guide done, open " + url);
        GmuManager.getInstance().openGmu(this, url, new JSONObject(), null);
        finish();
    }
}
