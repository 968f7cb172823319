package com.wellebex.gmubase.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.wellebex.gmubase.Interface.IAPPStateListener;
import com.wellebex.gmubase.R;
import com.wellebex.gmubase.adapter.GlobalLayoutForSoftInputDisplayedAdapter;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base of the activity pages. Reads the GMU config ("bundle_key_gmu_config") and the input params
 * ("GMU_JSON_OBJECT_PARAM", else the config's inputParams) from the intent, builds a BaseLayout
 * whose header follows the config's navigationbar, then calls onInitPage and onCreateContentView.
 * It pushes itself on the PageManager stack when created and pops itself when destroyed, reports
 * onVisible / onInVisible on resume / pause, and plays the input params' anim_in /
 * prepage_anim_out when it opens and nextpage_anim_in / anim_out when it finishes.
 */
public class PageBaseActivity extends AppCompatActivity implements IHybridPage, Header.OnButtonClickListener {
    private static final String TAG = "PageBaseActivity";
    /** Page activities between onStart and onStop; 0 means the app is in the background. */
    private static int sStartedCount = 0;

    protected GmuConfig mGmuConfig;
    protected JSONObject mInputParam;
    private BaseLayout mLayout;
    private String mPageId;
    private boolean mCached = true;
    private boolean mPreLoad;
    private boolean mVisible;
    private int mLastTouchDownY;
    private FragmentGroup.ITabBarCallback mTabBarCallback;
    private GlobalLayoutForSoftInputDisplayedAdapter mSoftInputAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView below.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle extras = getIntent().getExtras();
        // The config may be absent. It is then built from the input params, so mGmuConfig is
        // non-null from here on, which the getNavigationBar call below relies on.
        mGmuConfig = extras == null ? null : (GmuConfig) extras.getParcelable("bundle_key_gmu_config");
        // readInputParams never returns null.
        mInputParam = readInputParams(extras, mGmuConfig, "GMU_JSON_OBJECT_PARAM");
        if (mGmuConfig == null) {
            mGmuConfig = configOf(mInputParam);
        }
        // An empty pageid becomes null.
        mPageId = TextUtils.isEmpty(mInputParam.optString("pageid")) ? null : mInputParam.optString("pageid");
        mCached = getIntent().getBooleanExtra("bundle_key_need_cache", true);

        mLayout = new BaseLayout(this);
        // This id is the container FragmentWrapperActivity adds its fragment to.
        mLayout.getContent().setId(R.id.hlgb_page_content);
        int background = contentBackground(mGmuConfig);
        if (background != Integer.MIN_VALUE) {
            mLayout.getContent().setBackgroundColor(background);
        }
        setContentView(mLayout);
        Header header = mLayout.getHeader();
        header.setOnButtonClickListener(this);
        header.applyConfig(mGmuConfig, mInputParam, hasBackButton());
        JSONObject nav = mGmuConfig.getNavigationBar();
        // The header shows unless navigationbar.show is false; with no navigationbar at all it
        // shows.
        header.setVisibility(nav == null || nav.optBoolean("show", true) ? View.VISIBLE : View.GONE);
        if (nav != null && nav.optBoolean("immersiveMode")) {
            setImmersiveMode(true);
            // The spacer follows the header: with the header hidden, the page draws right up to
            // the top.
            mLayout.getfillEmptyPostionView().setVisibility(header.getVisibility());
        }
        mSoftInputAdapter = new GlobalLayoutForSoftInputDisplayedAdapter(this);

        // The page is on the stack before onInitPage and the content view run.
        HybridCore.getInstance().getPageManager().pushPage(this, mPageId, mCached);
        onInitPage();
        View content = onCreateContentView(getLayoutInflater(), mLayout.getContent(), savedInstanceState);
        if (content != null) {
            // Index 0 puts the content below any views already in the content area.
            mLayout.getContent().addView(content, 0);
        }
        // The opening animation plays only on first creation, not after recreation.
        if (savedInstanceState == null) {
            overrideTransition(this, mInputParam, "anim_in", "prepage_anim_out");
        }
    }

    /** Called before the content view is made. */
    protected void onInitPage() {
    }

    /** The page's content, put into the content area under the header; null for none. */
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** Whether the first left button is a back button when the config names no left_item. */
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Post-increment: the check sees the count before this start. The first page start while
        // the app is flagged as backgrounded clears the flag and reports foreground.
        if (sStartedCount++ == 0 && GmuManager.isAppBacked == 1) {
            GmuManager.isAppBacked = 0;
            notifyAppState(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag makes onVisible and onInVisible alternate, never repeat.
        if (!mVisible) {
            mVisible = true;
            onVisible();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hide the keyboard when the page leaves the front.
        mSoftInputAdapter.hideSoftInputWindow();
        if (mVisible) {
            mVisible = false;
            onInVisible();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // On a configuration change the activity stops and is recreated at once, so no background
        // is reported. The new instance's onStart brings the count back to 1 without a foreground
        // report.
        if (--sStartedCount == 0 && !isChangingConfigurations()) {
            GmuManager.isAppBacked = 1;
            notifyAppState(false);
        }
    }

    @Override
    protected void onDestroy() {
        HybridCore.getInstance().getPageManager().popPage(this);
        super.onDestroy();
    }

    /** The page came to the front (resumed). */
    public void onVisible() {
        LogUtils.d(TAG, getClass().getSimpleName() + " visible");
    }

    /** The page left the front (paused). */
    public void onInVisible() {
        LogUtils.d(TAG, getClass().getSimpleName() + " invisible");
    }

    public boolean isPageVisible() {
        return mVisible;
    }

    /**
     * BACK goes back one page through PageManager when the current page is this activity or one
     * of its fragments; otherwise it finishes this activity.
     */
    @Override
    public void onBackPressed() {
        PageManager pageManager = HybridCore.getInstance().getPageManager();
        Object current = pageManager.getCurrentPage();
        // A fragment hosted in this activity counts as this page.
        if (current == this || (current instanceof Fragment && ((Fragment) current).getActivity() == this)) {
            pageManager.back();
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        // The transition must be set after super.finish to apply to this exit.
        super.finish();
        // mInputParam is null when finish runs before onCreate has read the params.
        if (mInputParam != null) {
            overrideTransition(this, mInputParam, "nextpage_anim_in", "anim_out");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Raw y is a screen coordinate. It is recorded before dispatch, so the views handling
            // this down already see it.
            mLastTouchDownY = (int) ev.getRawY();
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Screen y of the last finger down, used to keep the touched field above the keyboard. */
    public int getLastTouchDownY() {
        return mLastTouchDownY;
    }

    public BaseLayout getBaseLayout() {
        return mLayout;
    }

    public BaseLayout getmLayout() {
        return mLayout;
    }

    public Header getHeader() {
        // Null before onCreate builds the layout.
        return mLayout == null ? null : mLayout.getHeader();
    }

    /**
     * Immersive: the page draws under a transparent status bar (the status-bar spacer of the base
     * layout can keep the header below it). Otherwise the status bar takes the header colour and
     * the spacer is hidden.
     */
    public void setImmersiveMode(boolean immersive) {
        if (immersive) {
            SystemBarSetting.setSystemBar(this, mLayout, Color.TRANSPARENT);
        } else {
            // The status bar takes the config's navigationbar background, else the header default,
            // so it matches the header.
            int color = mGmuConfig == null ? Integer.MIN_VALUE : mGmuConfig.getStyleColor("navigationbar", "backgroundColor");
            SystemBarSetting.setSystemBar(this, mLayout, color != Integer.MIN_VALUE ? color : getResources().getColor(R.color.hlgb_header_bg));
            mLayout.getfillEmptyPostionView().setVisibility(View.GONE);
        }
    }

    /** Registers a listener told when the app goes to the background and comes back. */
    public void setAPPStateListener(int key, IAPPStateListener listener) {
        // Putting under an existing key replaces the earlier listener. The array belongs to
        // GmuManager, not to this activity.
        GmuManager.getInstance().getAPPStateListenerArray().put(key, listener);
    }

    private void notifyAppState(boolean foreground) {
        // Iterating over a clone lets a listener add or remove listeners during the loop.
        SparseArray<IAPPStateListener> listeners = GmuManager.getInstance().getAPPStateListenerArray().clone();
        for (int i = 0; i < listeners.size(); i++) {
            if (foreground) {
                listeners.valueAt(i).onEnterForeground();
            } else {
                listeners.valueAt(i).onAPPEnterBackground();
            }
        }
    }

    /** Opens the GMU url kept as the button's tag; false when it has none. */
    protected boolean openButtonAction(View v) {
        Object action = v.getTag();
        // Non-string and empty tags count as no action.
        if (action instanceof String && !TextUtils.isEmpty((String) action)) {
            GmuManager.getInstance().openGmu(this, (String) action, null, null);
            return true;
        }
        return false;
    }

    @Override
    public void onLeft1ButtonClicked(View v) {
        // Left button 1 without an action acts as back.
        if (!openButtonAction(v)) {
            onBackPressed();
        }
    }

    @Override
    public void onLeft2ButtonClicked(View v) {
        openButtonAction(v);
    }

    @Override
    public void onRight1ButtonClicked(View v) {
        openButtonAction(v);
    }

    @Override
    public void onRight2ButtonClicked(View v) {
        openButtonAction(v);
    }

    @Override
    public GmuConfig getGMUConfig() {
        return mGmuConfig;
    }

    @Override
    public JSONObject getGMUInputParam() {
        return mInputParam;
    }

    @Override
    public Map<String, String> outputParams() {
        // All input params are offered as strings to the placeholders.
        return toStringMap(mInputParam);
    }

    @Override
    public boolean isCached() {
        return mCached;
    }

    @Override
    public void setCached(boolean cached) {
        mCached = cached;
    }

    @Override
    public boolean isPage() {
        return true;
    }

    @Override
    public boolean isPreLoad() {
        return mPreLoad;
    }

    @Override
    public void setPreLoad(boolean preLoad) {
        mPreLoad = preLoad;
    }

    @Override
    public String getPageId() {
        return mPageId;
    }

    @Override
    public void setPageId(String pageId) {
        mPageId = pageId;
    }

    @Override
    public void setTabBarCallback(FragmentGroup.ITabBarCallback callback) {
        mTabBarCallback = callback;
    }

    public FragmentGroup.ITabBarCallback getTabBarCallback() {
        return mTabBarCallback;
    }

    @Override
    public void onMessage(String message, JSONObject params) {
        LogUtils.d(TAG, getClass().getSimpleName() + " message " + message);
    }

    // ---- helpers shared with PageBaseFragment ----

    /**
     * The input params: the config's inputParams, else the JSON string under key or
     * "bundle_key_gmu_input_params", else an empty object.
     */
    static JSONObject readInputParams(Bundle bundle, GmuConfig config, String key) {
        // The config's inputParams win over both bundle keys.
        if (config != null && config.getInputParams() != null) {
            return config.getInputParams();
        }
        // Any type is accepted and parsed from its toString, so either a JSONObject or its JSON
        // text works.
        Object raw = bundle == null ? null : bundle.get(key);
        if (raw == null && bundle != null) {
            raw = bundle.get("bundle_key_gmu_input_params");
        }
        if (raw != null) {
            try {
                // Unparseable text is logged and treated as empty.
                return new JSONObject(raw.toString());
            } catch (JSONException e) {
                LogUtils.w(TAG, "bad input params: " + raw);
            }
        }
        return new JSONObject();
    }

    /** A config holding only the input params, for a page opened without one. */
    static GmuConfig configOf(JSONObject inputParams) {
        JSONObject json = new JSONObject();
        try {
            json.put("inputParams", inputParams);
        } catch (JSONException e) {
            LogUtils.w(TAG, e.toString());
        }
        return new GmuConfig(json);
    }

    /** The content background of style (flattened by GmuManager, or style.content of main). */
    static int contentBackground(GmuConfig config) {
        if (config == null) {
            return Integer.MIN_VALUE;
        }
        int color = config.getStyleColor("backgroundColor");
        // The top-level backgroundColor comes first, then style.content.backgroundColor.
        return color != Integer.MIN_VALUE ? color : config.getStyleColor("content", "backgroundColor");
    }

    /**
     * The anim resource named by params[key]: -1 when absent, 0 for "null" (no animation) or an
     * unknown name.
     */
    static int animId(Context context, JSONObject params, String key) {
        String name = params == null ? "" : params.optString(key);
        if (TextUtils.isEmpty(name)) {
            return -1;
        }
        // "null" means explicitly no animation, unlike an absent key.
        if ("null".equals(name)) {
            return 0;
        }
        // getIdentifier gives 0 for an unknown name, which then acts like "null".
        return context.getResources().getIdentifier(name, "anim", context.getPackageName());
    }

    /** overridePendingTransition from two anim params; nothing when neither is set. */
    static void overrideTransition(Activity activity, JSONObject params, String enterKey, String exitKey) {
        int enter = animId(activity, params, enterKey);
        int exit = animId(activity, params, exitKey);
        // Example: anim_in set and prepage_anim_out absent gives enter=id and exit=-1, so
        // overridePendingTransition(id, 0). With both absent, the default transition is kept.
        if (enter >= 0 || exit >= 0) {
            activity.overridePendingTransition(Math.max(enter, 0), Math.max(exit, 0));
        }
    }

    /** The last added fragment shown (added, not hidden or detached) in the container, or null. */
    public static Fragment findShownFragment(FragmentActivity activity, int containerId) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Searching from the end makes the last added fragment win.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment.getId() == containerId && fragment.isAdded() && !fragment.isHidden() && !fragment.isDetached()) {
                return fragment;
            }
        }
        return null;
    }

    static Map<String, String> toStringMap(JSONObject json) {
        Map<String, String> map = new HashMap<String, String>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns numbers and booleans into text, and nested objects into their
                // JSON text.
                map.put(key, json.optString(key));
            }
        }
        return map;
    }
}
