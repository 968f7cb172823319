package com.wellebex.frameworkgmu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.wellebex.gmubase.R;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.IHybridPage;
import com.wellebex.gmubase.widget.PageBaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "main" template: the main menus (GmuManager.getMainMenus(), each {title, action, pageid})
 * as a tab bar under a content area. Selecting a tab opens the menu's action as a page in the
 * content area (kept, so coming back to a tab shows the same page); the first menu opens at
 * start. The header shows the selected menu's title; BACK leaves the app's main page.
 */
public class GMUActivity extends PageBaseActivity {
    private static final String TAG = "GMUActivity";
    private JSONArray mMenus;
    private FrameLayout mContent;
    private FragmentGroup mTabBar;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mContent = new FrameLayout(this);
        // The same id is sent to openGmu as containerId and is searched by getCurrentPage, so the
        // two always agree.
        mContent.setId(R.id.gmu_main_content);
        // Height 0 with weight 1 gives the content all the height the tab bar leaves free.
        root.addView(mContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mTabBar = new FragmentGroup(this);
        mMenus = GmuManager.getInstance().getMainMenus();
        // A null menu list becomes an empty one, so the loop and the visibility check run without
        // a null check. With no menus there are no tabs.
        if (mMenus == null) {
            mMenus = new JSONArray();
        }
        for (int i = 0; i < mMenus.length(); i++) {
            JSONObject menu = mMenus.optJSONObject(i);
            // A non-object entry still gets a blank tab, so that tab index i always matches menu
            // index i in mMenus.
            mTabBar.addTab(menu == null ? "" : menu.optString("title"));
        }
        GmuConfig main = GmuManager.getInstance().getMainGmuConfig();
        if (main != null) {
            // getStyleColor returns Integer.MIN_VALUE for a colour that is absent, and that value
            // is passed on unchanged.
            mTabBar.setColors(main.getStyleColor("menu", "backgroundColor"), main.getStyleColor("menu", "textColor"),
                    main.getStyleColor("menu", "selectedTextColor"));
        }
        mTabBar.setTabBarCallback(new FragmentGroup.ITabBarCallback() {
            @Override
            public boolean beforeTabChange(int lastId, int currentId) {
                // The answer is false when there is no page callback; otherwise the page decides.
                FragmentGroup.ITabBarCallback page = getTabBarCallback();
                return page != null && page.beforeTabChange(lastId, currentId);
            }

            @Override
            public void afterTabChanged(FragmentGroup fragmentGroup) {
                // The menu's page opens before the page callback hears of the change.
                openMenu(fragmentGroup.getCurrentTab());
                FragmentGroup.ITabBarCallback page = getTabBarCallback();
                if (page != null) {
                    page.afterTabChanged(fragmentGroup);
                }
            }
        });
        // One menu needs no tab bar.
        mTabBar.setVisibility(mMenus.length() > 1 ? View.VISIBLE : View.GONE);
        root.addView(mTabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.hlgb_tab_height)));
        return root;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, which built mTabBar through onCreateContentView. On
        // recreation, tab 0 is not selected again here.
        if (savedInstanceState == null) {
            mTabBar.setCurrentTab(0);
        }
    }

    @Override
    protected boolean hasBackButton() {
        // The main page header has no back button.
        return false;
    }

    /** Opens the menu's action as a page in the content area. */
    private void openMenu(int index) {
        JSONObject menu = mMenus.optJSONObject(index);
        // A menu with no action opens nothing and leaves the header title unchanged.
        if (menu == null || TextUtils.isEmpty(menu.optString("action"))) {
            return;
        }
        if (!TextUtils.isEmpty(menu.optString("title"))) {
            // An empty title keeps the header's previous title.
            getHeader().setTitle(menu.optString("title"));
        }
        JSONObject extra = new JSONObject();
        try {
            // The page is placed in the content area instead of its own screen.
            extra.put("containerId", mContent.getId());
            if (!TextUtils.isEmpty(menu.optString("pageid"))) {
                extra.put("pageid", menu.optString("pageid"));
            }
        } catch (JSONException e) {
            // A failed put is only logged; the page still opens with whatever extra holds.
            LogUtils.w(TAG, e.toString());
        }
        Bundle bundle = new Bundle();
        // Keeps the page, so returning to this tab shows the same page instead of a new one.
        bundle.putBoolean("bundle_key_need_cache", true);
        // The result is only logged; a failed open leaves the content area as it was.
        int result = GmuManager.getInstance().openGmu(this, menu.optString("action"), extra, bundle);
        LogUtils.d(TAG, "menu " + index + " " + menu.optString("action") + " -> " + result);
    }

    /** The page shown in the content area, or null. */
    public Fragment getCurrentPage() {
        // Searches only the content container, so tab bar fragments are never returned.
        return findShownFragment(this, R.id.gmu_main_content);
    }

    /** Passes the message on to the page shown in the content area. */
    @Override
    public void onMessage(String message, JSONObject params) {
        // Base handling runs first, then the shown page gets the same message.
        super.onMessage(message, params);
        Fragment page = getCurrentPage();
        if (page instanceof IHybridPage) {
            ((IHybridPage) page).onMessage(message, params);
        }
    }

    /** BACK on the main page leaves it. */
    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling super, so nothing in the content area handles BACK.
        finish();
    }
}
