package com.wellebex.gmubase.widget;

import android.os.Bundle;
import android.view.WindowManager;

/**
 * A FragmentWrapperActivity without the status bar, for pages that fill the whole screen.
 */
public class FullScreenFragmentWrapperActivity extends FragmentWrapperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flags are set before super.onCreate, so they are in place before the base sets the
        // content view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }
}
