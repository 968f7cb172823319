package com.wellebex.gmubase.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.wellebex.gmubase.R;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.LogUtils;

/**
 * Hosts a fragment page on its own: creates the fragment class named by the extra
 * "bundle_key_fragment_class", hands it the extras as arguments (with the input params under
 * "bundle_key_gmu_input_params") and pushes it on the page stack above this activity. The
 * activity's own header stays hidden: the fragment shows its own.
 */
public class FragmentWrapperActivity extends PageBaseActivity {
    private static final String TAG = "FragmentWrapperActivity";
    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getHeader().setVisibility(View.GONE);
        int containerId = R.id.hlgb_page_content;
        // After recreation the fragment manager restores the fragment in the container. Adding a
        // new one would stack a second copy.
        if (savedInstanceState != null) {
            mFragment = getSupportFragmentManager().findFragmentById(containerId);
        } else {
            mFragment = createFragment();
            if (mFragment != null) {
                // The page id serves as the fragment tag; it may be null.
                getSupportFragmentManager().beginTransaction().add(containerId, mFragment, getPageId()).commit();
            }
        }
        if (mFragment != null) {
            // The fragment is pushed on both the new path and the restored path.
            HybridCore.getInstance().getPageManager().pushPage(mFragment, getPageId(), isCached());
        }
    }

    private Fragment createFragment() {
        // A null or unknown class name, or a class without a public no-arg constructor, ends in
        // the catch below.
        String className = getIntent().getStringExtra("bundle_key_fragment_class");
        try {
            Fragment fragment = (Fragment) Class.forName(className).newInstance();
            // The arguments are a copy, so the fragment does not share the intent's bundle.
            Bundle args = getIntent().getExtras() == null ? new Bundle() : new Bundle(getIntent().getExtras());
            // Input params already in the extras win over the activity's own.
            if (!args.containsKey("bundle_key_gmu_input_params")) {
                args.putString("bundle_key_gmu_input_params", getGMUInputParam().toString());
            }
            fragment.setArguments(args);
            // The fragment takes the activity's page id and cache flag. Preload is false because
            // it is shown at once.
            if (fragment instanceof IHybridPage) {
                ((IHybridPage) fragment).setPageId(getPageId());
                ((IHybridPage) fragment).setCached(isCached());
                ((IHybridPage) fragment).setPreLoad(false);
            }
            return fragment;
        } catch (Exception e) {
            LogUtils.e(TAG, "cannot create page " + className + ": " + e);
            // With mFragment null, onCreate then adds and pushes nothing.
            finish();
            return null;
        }
    }

    /** The hosted fragment page. */
    public Fragment getFragment() {
        return mFragment;
    }
}
