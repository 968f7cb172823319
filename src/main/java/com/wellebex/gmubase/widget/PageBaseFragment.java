package com.wellebex.gmubase.widget;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.LogUtils;

import org.json.JSONObject;

import java.util.Map;

/**
 * Base of the fragment pages. Reads the GMU config ("bundle_key_gmu_config") and the input params
 * (the config's inputParams, else "bundle_key_gmu_input_params") from its arguments, calls
 * onInitPage on create and puts onCreateContentView's view into a BaseLayout whose header follows
 * the config's navigationbar. The header shows when navigationbar.show says so; without "show" it
 * shows for a page standing alone in a FragmentWrapperActivity and stays hidden for a page shown
 * inside another page (a tab of the main page). onVisible / onInVisible follow resume / pause and
 * hide / show. GmuManager (or FragmentWrapperActivity) pushes the page; it removes itself from
 * PageManager when destroyed. Opening and closing play the input params' animations: anim_in when
 * it first enters, anim_out when it closes, the covering page's prepage_anim_out when another page
 * opens over it and that page's nextpage_anim_in when it comes back.
 */
public abstract class PageBaseFragment extends Fragment implements IHybridPage, Header.OnButtonClickListener {
    private static final String TAG = "PageBaseFragment";

    protected GmuConfig mGmuConfig;
    protected JSONObject mInputParam;
    /**
     * Orientation the page asks for while it is visible: "landscape_right", "landscape_left" or
     * "portrait"; null leaves the activity's orientation alone.
     */
    protected String screenOrientationFromJSAPI;
    private BaseLayout mLayout;
    private String mPageId;
    private boolean mIsPage = true;
    private boolean mCached;
    private boolean mPreLoad;
    private boolean mVisible;
    private boolean mEntered;
    private String mNextPageAnimIn;
    private FragmentGroup.ITabBarCallback mTabBarCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mGmuConfig = args.getParcelable("bundle_key_gmu_config");
            mIsPage = args.getBoolean("bundle_key_is_page", true);
        }
        // Reads after mGmuConfig is set, because the config's inputParams take precedence over the
        // bundle key.
        mInputParam = PageBaseActivity.readInputParams(args, mGmuConfig, "bundle_key_gmu_input_params");
        // Without a config in the arguments, the config is built from the input params.
        if (mGmuConfig == null) {
            mGmuConfig = PageBaseActivity.configOf(mInputParam);
        }
        // A page id set through setPageId before onCreate is kept. The input params' pageid only
        // fills an empty one.
        if (mPageId == null && !TextUtils.isEmpty(mInputParam.optString("pageid"))) {
            mPageId = mInputParam.optString("pageid");
        }
        onInitPage();
    }

    /** A preloaded page is marked when its arguments are set; opening it clears the mark. */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mPreLoad = args != null && args.getBoolean("bundle_key_preload");
    }

    /** Called in onCreate, after the config and input params are read. */
    protected abstract void onInitPage();

    /** The page's content, put into the content area under the header. */
    protected abstract View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = new BaseLayout(getActivity());
        mLayout.getContent().setId(View.generateViewId());
        int background = PageBaseActivity.contentBackground(mGmuConfig);
        // Integer.MIN_VALUE marks "no background". Any other value is applied, including a fully
        // transparent colour.
        if (background != Integer.MIN_VALUE) {
            mLayout.getContent().setBackgroundColor(background);
        }
        boolean standalone = getActivity() instanceof FragmentWrapperActivity;
        Header header = mLayout.getHeader();
        header.setOnButtonClickListener(this);
        header.applyConfig(mGmuConfig, mInputParam, standalone);
        JSONObject nav = mGmuConfig.getNavigationBar();
        // A non-page is always hidden. Otherwise navigationbar.show decides, and without "show"
        // only a page in a FragmentWrapperActivity gets a header. For example, {"show":false}
        // hides it even there.
        boolean show = isPage() && (nav != null && nav.has("show") ? nav.optBoolean("show") : standalone);
        header.setVisibility(show ? View.VISIBLE : View.GONE);
        // The content may use getContainer() / getHeader() while it is being made.
        View content = onCreateContentView(inflater, mLayout.getContent(), savedInstanceState);
        if (content != null) {
            // Index 0 keeps the content beneath any overlay the subclass added to the container
            // while making it.
            mLayout.getContent().addView(content, 0);
        }
        return mLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A page resumed while hidden, such as a background tab, stays invisible until it is
        // shown.
        if (!isHidden()) {
            dispatchVisible(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchVisible(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hide and show only count while resumed. A paused page becomes visible through onResume
        // instead.
        if (isResumed()) {
            dispatchVisible(!hidden);
        }
    }

    private void dispatchVisible(boolean visible) {
        // Resume and show can both report visible, so this guard makes each hook run once per
        // change.
        if (visible == mVisible) {
            return;
        }
        mVisible = visible;
        if (visible) {
            // The orientation is applied every time the page comes to the front, before onVisible,
            // so a returning page gets its own orientation back.
            applyScreenOrientation();
            onVisible();
        } else {
            onInVisible();
        }
    }

    private void applyScreenOrientation() {
        if (getActivity() == null || TextUtils.isEmpty(screenOrientationFromJSAPI)) {
            return;
        }
        // "landscape_left" requests reverse landscape, "landscape_right" and any other
        // "landscape…" value request landscape, and unknown values leave the orientation as it is.
        if ("landscape_left".equals(screenOrientationFromJSAPI)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else if (screenOrientationFromJSAPI.startsWith("landscape")) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("portrait".equals(screenOrientationFromJSAPI)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HybridCore.getInstance().getPageManager().removePage(this);
        // The listener array is keyed by this page's hashCode.
        GmuManager.getInstance().getAPPStateListenerArray().remove(hashCode());
    }

    /** The page came to the front (resumed and not hidden). */
    public void onVisible() {
        LogUtils.d(TAG, getClass().getSimpleName() + " visible");
    }

    /** The page left the front (paused or hidden). */
    public void onInVisible() {
        LogUtils.d(TAG, getClass().getSimpleName() + " invisible");
    }

    public boolean isPageVisible() {
        return mVisible;
    }

    /** Reloads the page's content; pages that can reload override it. */
    public void refreshPage() {
        LogUtils.d(TAG, getClass().getSimpleName() + " has nothing to refresh");
    }

    public Header getHeader() {
        return mLayout == null ? null : mLayout.getHeader();
    }

    public BaseLayout getBaseLayout() {
        return mLayout;
    }

    /** The content area: the content view and any overlay (e.g. a loading view) go here. */
    public ViewGroup getContainer() {
        return mLayout == null ? null : mLayout.getContent();
    }

    /** Goes back one page: through PageManager when this is the current page. */
    public void back() {
        PageManager pageManager = HybridCore.getInstance().getPageManager();
        // Only the current page goes back through PageManager. Any other page, such as a tab, lets
        // the activity handle back.
        if (pageManager.getCurrentPage() == this) {
            pageManager.back();
        } else if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /** Opens the GMU url kept as the button's tag; false when it has none. */
    protected boolean openButtonAction(View v) {
        Object action = v.getTag();
        if (action instanceof String && !TextUtils.isEmpty((String) action)) {
            GmuManager.getInstance().openGmu(getActivity(), (String) action, null, null);
            return true;
        }
        return false;
    }

    @Override
    public void onLeft1ButtonClicked(View v) {
        // Left button 1 falls back to back() when it carries no url. The other buttons do nothing
        // without one.
        if (!openButtonAction(v)) {
            back();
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
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (nextAnim != 0 || getActivity() == null
                || (getActivity() instanceof FragmentWrapperActivity
                && ((FragmentWrapperActivity) getActivity()).getFragment() == this)) {
            // Set by the transaction, or the page of a wrapper activity, which animates itself.
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
        String name;
        if (enter) {
            // The first entry uses this page's anim_in. Later entries (coming back) use the
            // nextpage_anim_in saved when the covering page opened.
            name = mEntered ? mNextPageAnimIn : mInputParam.optString("anim_in");
            mEntered = true;
        } else if (isInPageStack()) {
            // Still stacked: another page opened over this one.
            Object top = HybridCore.getInstance().getPageManager().getCurrentPage();
            // top != this: while this page is still current, there is no covering page whose
            // animations apply.
            JSONObject topParams = top instanceof IHybridPage && top != this ? ((IHybridPage) top).getGMUInputParam() : null;
            name = topParams == null ? null : topParams.optString("prepage_anim_out");
            // Saved now for the re-entry. It is null when no other page is on top.
            mNextPageAnimIn = topParams == null ? null : topParams.optString("nextpage_anim_in");
        } else {
            name = mInputParam.optString("anim_out");
        }
        // The literal string "null" also means no animation.
        if (TextUtils.isEmpty(name) || "null".equals(name)) {
            return null;
        }
        int id = getResources().getIdentifier(name, "anim", getActivity().getPackageName());
        // An unknown anim name resolves to id 0, which gives no animation instead of an exception.
        return id == 0 ? null : AnimationUtils.loadAnimation(getActivity(), id);
    }

    private boolean isInPageStack() {
        PageManager pageManager = HybridCore.getInstance().getPageManager();
        for (int i = 0; i < pageManager.getPageCount(); i++) {
            if (pageManager.getPageAt(i) == this) {
                return true;
            }
        }
        return false;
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
        return PageBaseActivity.toStringMap(mInputParam);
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
        return mIsPage;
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

    /** "onLoginSuccess" reloads the page; other messages are only logged. */
    @Override
    public void onMessage(String message, JSONObject params) {
        LogUtils.d(TAG, getClass().getSimpleName() + " message " + message);
        if ("onLoginSuccess".equals(message)) {
            refreshPage();
        }
    }
}
