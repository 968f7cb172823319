package com.wellebex.gmubase.widget;

import com.wellebex.gmubase.manager.GmuConfig;

import org.json.JSONObject;

import java.util.Map;

/**
 * A page of the hybrid framework: an activity (PageBaseActivity) or a fragment (PageBaseFragment)
 * that the page stack in PageManager holds.
 */
public interface IHybridPage {

    /** The GMU config the page was opened with. */
    GmuConfig getGMUConfig();

    /** The page's input params (the config's inputParams). */
    JSONObject getGMUInputParam();

    /** Values the page offers to "(#key)" placeholders in GMU urls opened while it is current. */
    Map<String, String> outputParams();

    /**
     * Handed to PageManager.pushPage along with the page. PageBaseActivity defaults it to true.
     */
    boolean isCached();

    void setCached(boolean cached);

    /** False for a fragment created only as a part of another view (bundle_key_is_page false). */
    boolean isPage();

    /**
     * FragmentWrapperActivity sets this false because it shows its fragment at once.
     */
    boolean isPreLoad();

    void setPreLoad(boolean preLoad);

    /**
     * May be null: PageBaseActivity leaves it null when the input params have no pageid.
     */
    String getPageId();

    void setPageId(String pageId);

    /** Lets the page hear about the tab bar of the main page it is shown in. */
    void setTabBarCallback(FragmentGroup.ITabBarCallback callback);

    /** A message from another part of the app, e.g. "onLoginSuccess". */
    void onMessage(String message, JSONObject params);
}
