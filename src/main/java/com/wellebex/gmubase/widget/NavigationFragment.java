package com.wellebex.gmubase.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page that hosts other pages in its own content area: it opens the GMU url of its input param
 * "action" there, and pages opened with its getContentId() as containerId stack in the same
 * place. Messages go on to the page it shows.
 */
public class NavigationFragment extends PageBaseFragment {
    private static final String TAG = "NavigationFragment";
    private FrameLayout mContent;

    @Override
    protected void onInitPage() {
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContent = new FrameLayout(getActivity());
        mContent.setId(View.generateViewId());
        return mContent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String action = mInputParam.optString("action");
        if (savedInstanceState == null && !TextUtils.isEmpty(action)) {
            JSONObject extra = new JSONObject();
            try {
                extra.put("containerId", mContent.getId());
            } catch (JSONException e) {
                LogUtils.w(TAG, e.toString());
            }
            GmuManager.getInstance().openGmu(getActivity(), action, extra, null);
        }
    }

    /** The id of the view the hosted pages are shown in. */
    public int getContentId() {
        return mContent.getId();
    }

    /** The hosted page on screen, or null. */
    public Fragment getCurrentPage() {
        return getActivity() == null || mContent == null ? null
                : PageBaseActivity.findShownFragment(getActivity(), mContent.getId());
    }

    @Override
    public void onMessage(String message, JSONObject params) {
        Fragment page = getCurrentPage();
        if (page instanceof IHybridPage) {
            ((IHybridPage) page).onMessage(message, params);
        } else {
            super.onMessage(message, params);
        }
    }
}
