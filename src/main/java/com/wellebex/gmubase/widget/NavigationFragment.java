package com.wellebex.gmubase.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The type of a page that hosts other pages; CommonJsNativeFragment tells it of a login through
 * onMessage. No template of this program creates one.
 */
public class NavigationFragment extends PageBaseFragment {

    /**
     * This page has nothing to set up.
     */
    @Override
    protected void onInitPage() {
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page has no content view of its own.
        return null;
    }
}
