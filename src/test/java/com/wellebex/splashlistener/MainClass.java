package com.wellebex.splashlistener;

import com.wellebex.gmubase.widget.CommonSplashActivity;

import java.util.ArrayList;
import java.util.List;

/** The optional splash listener that CommonSplashActivity looks up by this name: records its hooks. */
public class MainClass implements CommonSplashActivity.ISplashListener {
    /**
     * Static: entries stay across tests until a test clears the list, and their order shows the
     * order the hooks ran in.
     */
    public static final List<String> sCalls = new ArrayList<>();

    public void beforeCreate() { sCalls.add("beforeCreate"); }
    public void afterCreate() { sCalls.add("afterCreate"); }
    public void beforeDestroy() { sCalls.add("beforeDestroy"); }
    public void afterDestroy() { sCalls.add("afterDestroy"); }
}
