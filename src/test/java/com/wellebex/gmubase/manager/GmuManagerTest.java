/*
 * Checks GmuManager's page opening against gmu files written by PagesTestEnv. The web template's
 * pages come from WEB_GMU. CaptureAction stands in when the web template is set to an action class
 * and records the params and Bundle it gets. Covered here are how parameters, styles, cache,
 * history and animation values are merged, how templates open as wrapped fragments, container
 * fragments, activities or actions, and the login gating. Also covered are preloaded pages,
 * placeholder filling, and switching where configs are read.
 */
package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.R;
import com.wellebex.gmubase.manager.PagesTestEnv.CaptureAction;
import com.wellebex.gmubase.widget.CommonSplashActivity;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;
import com.wellebex.gmubase.widget.IHybridPage;
import com.wellebex.scanninggmu.ScanningGMUActivity;
import com.wellebex.webgmu.WebGmuFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GmuManagerTest {
    private static final String WEB_GMU = "{\"config\":{\"title\":\"web\"},\"style\":{\"color\":\"@textColor\"},"
            + "\"pages\":[{\"pageid\":\"detail\",\"config\":{\"title\":\"detail\"},\"inputParams\":{\"from\":\"page\"},"
            + "\"style\":{\"backgroundColor\":\"@mainColor\"}},"
            + "{\"pageid\":\"nocache\",\"inputParams\":{\"cache\":false}},"
            + "{\"pageid\":\"secure\",\"config\":{\"requireLogin\":true}}]}";

    private PageManager pages;

    @Before
    public void setUp() throws Exception {
        PagesTestEnv.reset();
        // Written after the reset, so every test starts from this web.gmu.
        PagesTestEnv.writeGmu("web", WEB_GMU);
        pages = HybridCore.getInstance().getPageManager();
        // CaptureAction keeps static fields; clearing them means a test reads only what its own
        // openGmu recorded.
        CaptureAction.sParams = null;
        CaptureAction.sArguments = null;
    }

    @After
    public void tearDown() throws Exception {
        // Resets the web template's class so later tests open it as a fragment page again.
        GmuManager.setWebGmuActivityClass(null);
        PagesTestEnv.reset();
    }

    private static GmuManager gmu() {
        return GmuManager.getInstance();
    }

    /**
     * Takes the next activity the application was asked to start, or null when there is none.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openGmuMergesUrlArgsPageEntryAndMainStylesAndOpensFragmentInWrapper() throws Exception {
        GMUActivity main = PagesTestEnv.openMain();
        Bundle bundle = new Bundle();
        // Parameters come from three places: URL args a, cache and history, the extra JSON x, and
        // the #detail page config.
        int result = gmu().openGmu(main,
                "gmu://web?startPage=www/index.html&a=b&cache=true&history=true#detail",
                new JSONObject().put("x", "1"), bundle);

        assertEquals(0, result);
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertEquals(FragmentWrapperActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(WebGmuFragment.class.getName(), intent.getStringExtra("bundle_key_fragment_class"));
        // cache=true turns into bundle_key_need_cache true.
        assertTrue(intent.getBooleanExtra("bundle_key_need_cache", false));
        // history=true turns into bundle_key_pop_history false; the flag is the opposite of
        // history.
        assertFalse(intent.getBooleanExtra("bundle_key_pop_history", true));
        GmuConfig config = intent.getParcelableExtra("bundle_key_gmu_config");
        assertEquals("detail", config.getConfig().getString("title"));
        JSONObject input = config.getInputParams();
        // a comes from the URL, x from the extra JSON, and from from the page's inputParams.
        assertEquals("b", input.getString("a"));
        assertEquals("1", input.getString("x"));
        assertEquals("page", input.getString("from"));
        // the page's own style and the main styles, their "@" references resolved from main.gmu
        assertEquals("#1E88E5", config.getStyle().getString("backgroundColor"));
        assertEquals("#FFFFFF", config.getStyle().getString("color"));
        assertEquals("#1E88E5", config.getStyle().getJSONObject("navigationbar").getString("backgroundColor"));

        // Launches the started wrapper. The page manager then reports the WebGmuFragment inside it
        // as the current page.
        FragmentWrapperActivity wrapper = PagesTestEnv.launchStarted(FragmentWrapperActivity.class);
        Object page = pages.getCurrentPage();
        assertTrue(page instanceof WebGmuFragment);
        assertSame(wrapper, ((Fragment) page).getActivity());
        assertEquals("b", ((IHybridPage) page).getGMUInputParam().getString("a"));
    }

    @Test
    public void openGmuOpensByTemplateClassAndRefusesUnknownTemplates() throws Exception {
        GMUActivity main = PagesTestEnv.openMain();
        Object home = pages.getCurrentPage();

        // a fragment template with a containerId opens in that container of the calling activity
        assertEquals(0, gmu().openGmu(main, "gmu://web?startPage=www/index.html#detail",
                new JSONObject().put("containerId", R.id.gmu_main_content).put("pageid", "detail"), null));
        idle();
        Fragment detail = (Fragment) pages.getCurrentPage();
        assertNotSame(home, detail);
        assertSame(main, detail.getActivity());
        assertSame(detail, main.getCurrentPage());
        assertNull(nextStarted());

        // an activity template starts its activity with the params as JSON
        assertEquals(0, gmu().openGmu(main, "gmu://scanning?type=qrcode"));
        Intent scan = nextStarted();
        assertEquals(ScanningGMUActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("qrcode", new JSONObject(scan.getStringExtra("GMU_JSON_OBJECT_PARAM")).getString("type"));

        // an action template is executed with the params and the bundle
        GmuManager.setWebGmuActivityClass(CaptureAction.class.getName());
        assertEquals(0, gmu().openGmu(main, "gmu://web?k=v"));
        assertEquals("v", CaptureAction.sParams.getString("k"));

        // An unknown template answers -2. A startPage with a space answers -10. Neither starts
        // anything.
        assertEquals(-2, gmu().openGmu(main, "gmu://nosuchtemplate?k=v"));
        assertEquals(-10, gmu().openGmu(main, "gmu://web?startPage=www/a b.html"));
        assertNull(nextStarted());
    }

    @Test
    public void cacheAndHistoryComeFromStartPageQueryThenUrlArgsThenPageConfig() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GmuManager.setWebGmuActivityClass(CaptureAction.class.getName());

        // The encoded startPage decodes to x.html?cache=true&history=false, which gives need_cache
        // true and pop_history true.
        gmu().openGmu(caller, "gmu://web?startPage=x.html%3Fcache%3Dtrue%26history%3Dfalse#detail", null, null);
        assertTrue(CaptureAction.sArguments.getBoolean("bundle_key_need_cache"));
        assertTrue(CaptureAction.sArguments.getBoolean("bundle_key_pop_history"));

        // the page config's inputParams win over the startPage query
        gmu().openGmu(caller, "gmu://web?startPage=x.html%3Fcache%3Dtrue#nocache", null, null);
        assertFalse(CaptureAction.sArguments.getBoolean("bundle_key_need_cache"));

        // URL args are merged into the params over the page config
        gmu().openGmu(caller, "gmu://web?cache=true&history=true#nocache", null, null);
        assertTrue(CaptureAction.sArguments.getBoolean("bundle_key_need_cache"));
        assertFalse(CaptureAction.sArguments.getBoolean("bundle_key_pop_history"));
    }

    @Test
    public void animationParamsArePlayedWhenPagesOpenAndClose() throws Exception {
        GMUActivity main = PagesTestEnv.openMain();
        Fragment home = (Fragment) pages.getCurrentPage();
        // prepage_anim_out=null means the page underneath gets no exit animation.
        String url = "gmu://web?startPage=www/index.html&anim_in=hlgb_slide_in_right&prepage_anim_out=null"
                + "&nextpage_anim_in=hlgb_slide_in_left";

        // activity page: anim_in / prepage_anim_out on open, nextpage_anim_in / anim_out on finish
        gmu().openGmu(main, url + "&anim_out=hlgb_slide_out_right", null, null);
        FragmentWrapperActivity wrapper = PagesTestEnv.launchStarted(FragmentWrapperActivity.class);
        assertEquals(R.anim.hlgb_slide_in_right, shadowOf(wrapper).getPendingTransitionEnterAnimationResourceId());
        // The "null" exit value results in resource id 0.
        assertEquals(0, shadowOf(wrapper).getPendingTransitionExitAnimationResourceId());
        wrapper.finish();
        // On finish, nextpage_anim_in plays as the enter animation and anim_out as the exit.
        assertEquals(R.anim.hlgb_slide_in_left, shadowOf(wrapper).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.hlgb_slide_out_right, shadowOf(wrapper).getPendingTransitionExitAnimationResourceId());

        // fragment pages in a container: the new page enters with anim_in, the page under it
        // leaves with "null" (none) and comes back with the new page's nextpage_anim_in
        pages.popPage(pages.getCurrentPage());
        pages.popPage(wrapper);
        shadowOf(home.getView()).clearAnimations();
        // The same URL without anim_out, this time opened into main's content container.
        gmu().openGmu(main, url, new JSONObject().put("containerId", R.id.gmu_main_content).put("pageid", "next"), null);
        idle();
        Fragment next = (Fragment) pages.getCurrentPage();
        assertEquals(1, shadowOf(next.getView()).getAnimations().size());
        // Home gets no animation on the way out because prepage_anim_out is "null".
        assertTrue(shadowOf(home.getView()).getAnimations().isEmpty());
        pages.back();
        idle();
        assertSame(home, pages.getCurrentPage());
        // After back, home has one animation, the closed page's nextpage_anim_in.
        assertEquals(1, shadowOf(home.getView()).getAnimations().size());
    }

    @Test
    public void pagesRequiringLoginAreRedirectedUntilTheUserHasLoggedIn() throws Exception {
        // A login gmu must exist for login gating to apply.
        PagesTestEnv.writeGmu("login", "{\"config\":{}}");
        GMUActivity main = PagesTestEnv.openMain();
        String secure = "gmu://web?startPage=www/index.html#secure";

        // -12 while no user info is stored; nothing is started.
        assertEquals(-12, gmu().openGmu(main, secure, null, null));
        assertNull(nextStarted());
        // the login module is not part of this program: its template is unknown here
        assertEquals(-2, gmu().openGmu(main, "gmu://login"));

        // Storing user info under KEY_USER_INFO is what counts as logged in here.
        AppConfig.setConfig(UserManager.KEY_USER_INFO, "{\"uid\":\"u1\",\"nickname\":\"n\"}");
        assertEquals(0, gmu().openGmu(main, secure, null, null));
        assertEquals(FragmentWrapperActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loginGatingFollowsRequireLoginGmuArrayAndNeedsALoginGmu() throws Exception {
        JSONObject main = gmu().loadGmuConfig("main");
        // "scanning" gates the whole template, while "web#detail" gates only that page of web.
        main.getJSONObject("config").put("requireLoginGmuArray", new org.json.JSONArray().put("scanning").put("web#detail"));
        PagesTestEnv.writeGmu("main", main.toString());
        PagesTestEnv.writeGmu("login", "{}");
        // The reset makes the manager read the changed main.gmu; web.gmu is written again after
        // it.
        PagesTestEnv.reset();
        PagesTestEnv.writeGmu("web", WEB_GMU);
        Activity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        assertEquals(-12, gmu().openGmu(caller, "gmu://scanning"));
        assertEquals(-12, gmu().openGmu(caller, "gmu://web?startPage=www/index.html#detail"));
        // Another page of web is not listed, so it opens with 0.
        assertEquals(0, gmu().openGmu(caller, "gmu://web?startPage=www/index.html#other"));

        // without a login gmu nothing is gated
        new File(AppConfig.QII_LOCAL_FILE_PATH, "gmu/login.gmu").delete();
        // init reads the configs again, so the deleted login.gmu turns gating off.
        gmu().init();
        assertEquals(0, gmu().openGmu(caller, "gmu://scanning"));
    }

    @Test
    public void preloadedPageIsStoredAndShownWhenItsPageIdIsOpened() throws Exception {
        GMUActivity main = PagesTestEnv.openMain();
        Object home = pages.getCurrentPage();
        // Creates the page with id pre without showing it; home stays current.
        gmu().preLoadGmuPage(main, "gmu://web?startPage=www/index.html#pre",
                new JSONObject().put("pageid", "pre"), null);
        idle();
        // pageIsCreated looks the stored page up by page id and class.
        Fragment pre = (Fragment) pages.pageIsCreated("pre", WebGmuFragment.class);
        assertNotNull(pre);
        assertSame(home, pages.getCurrentPage());
        assertTrue(((IHybridPage) pre).isPreLoad());

        // Opening the same page id shows the stored fragment instead of creating a new one, and
        // clears its preload mark.
        gmu().openGmu(main, "gmu://web?startPage=www/index.html#pre",
                new JSONObject().put("pageid", "pre").put("containerId", R.id.gmu_main_content), null);
        idle();
        assertSame(pre, pages.getCurrentPage());
        assertSame(pre, main.getCurrentPage());
        assertSame(main.findViewById(R.id.gmu_main_content), pre.getView().getParent());
        assertFalse(((IHybridPage) pre).isPreLoad());
    }

    @Test
    public void placeholdersAreFilledFromCurrentPageThenStoredConfig() throws Exception {
        GMUActivity main = PagesTestEnv.openMain();
        // Values with a space and an ampersand show that params receive them without escaping.
        AppConfig.setConfig("pageid", "stored");
        AppConfig.setConfig("token", "a b");
        AppConfig.setConfig("city", "x&y");
        GmuManager.setWebGmuActivityClass(CaptureAction.class.getName());

        // (#pageid) takes "home" from the current page rather than the stored "stored". An unknown
        // name gives "". A placeholder used twice is filled both times.
        gmu().openGmu(main, "gmu://web?p=(#pageid)&t=(#token)&c=(#city)&n=(#none)&again=(#city)");
        JSONObject params = CaptureAction.sParams;
        assertEquals("home", params.getString("p"));
        assertEquals("a b", params.getString("t"));
        assertEquals("x&y", params.getString("c"));
        assertEquals("x&y", params.getString("again"));
        assertEquals("", params.getString("n"));
        // In a plain string, values are URL-encoded, so "a b" becomes "a+b", and a missing dotted
        // key becomes empty.
        assertEquals("u=a+b&v=", gmu().replaceParamsForString("u=(#token)&v=(#user.none)"));
    }

    @Test
    public void reloadGmuFileAndAssetsPathSwitchWhereConfigsAreRead() throws Exception {
        GMUActivity main = PagesTestEnv.openMain();
        File other = new File(AppConfig.QII_LOCAL_FILE_PATH, "preview");
        // The relative name places this main.gmu under QII_LOCAL_FILE_PATH/preview/gmu.
        PagesTestEnv.writeGmu("../preview/gmu/main", "{\"config\":{\"firstPage\":\"gmu://web\"}}");

        // A folder path ending in "/" makes configs load from there. That main has firstPage and
        // no menus, so getMainMenus is null.
        gmu().reloadGMUfile(other.getAbsolutePath() + "/");
        assertEquals("gmu://web", gmu().getMainGmuConfig().getConfig().getString("firstPage"));
        assertNull(gmu().getMainMenus());
        // null reads the packaged configs again
        gmu().reloadGMUfile(null);
        // null clears the custom path. main then opens from the packaged config with its 2 tabs.
        assertNull(gmu().getGmuFilePath());
        gmu().openGmu(main, "gmu://main");
        assertEquals(2, PagesTestEnv.tabs(PagesTestEnv.launchStarted(GMUActivity.class)).getChildCount());

        GmuManager before = gmu();
        // An empty or missing folder answers false. "www" answers true and is stored as
        // assetspath.
        assertFalse(gmu().reloadGMU(""));
        assertFalse(gmu().reloadGMU("nosuchfolder"));
        assertTrue(gmu().reloadGMU("www"));
        assertEquals("www", AppConfig.getConfig("assetspath"));
        // A successful reload restarts at the splash with CLEAR_TOP, clears every page and
        // replaces the GmuManager instance.
        Intent splash = nextStarted();
        assertEquals(CommonSplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(0, pages.getPageCount());
        assertNotSame(before, gmu());
        assertNull(gmu().loadOriGmuConfig("main"));
    }
}
