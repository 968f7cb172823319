package com.wellebex.jsnative;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.*;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.*;
import com.wellebex.gmubase.manager.*;
import com.wellebex.update.H5OfflinePackManager;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URLEncoder;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import static com.wellebex.jsnative.JsnPages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonJsNativeFragmentTest {
    /**
     * Every broadcast and media-store insert in these tests goes through this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A plain FragmentActivity that is not itself a page; every open starts a page activity from
     * it.
     */
    private FragmentActivity host;
    /**
     * Set only by tests that load over HTTP; it stays null otherwise, so tearDown checks it before
     * stopping.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // start re-initialises the hybrid framework and destroys GmuManager state, so no pages or
        // listeners carry over from an earlier test.
        host = start();
        // A bare startPage such as "p.js" resolves to files/data/p.js, so this file is what most
        // tests render.
        write("data/p.js", "// p");
        // Pages are keyed by pageid. "shot" turns on observeScreenShot and sets the background
        // #102030, which disableBackLandscapeAndBackgroundColorParams expects as 0xFF102030.
        // "user" turns on enableReloadPageForUserStatus.
        write("gmu/jsnative.gmu", "{\"pages\":[{\"pageid\":\"shot\",\"config\":{\"observeScreenShot\":true},"
                + "\"style\":{\"backgroundColor\":\"#102030\"}},"
                + "{\"pageid\":\"user\",\"config\":{\"enableReloadPageForUserStatus\":true}}]}");
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** gmu://jsnative with the encoded startPage, then rest ("&k=v", "#pageid"). */
    private CommonJsNativeFragment open(String startPage, String rest) {
        // Only startPage is encoded, so a "?", "&" or "#" inside it stays part of that value. rest
        // is appended raw, so "&k=v" becomes another gmu parameter and "#user" selects a page
        // config. For example, open("p.js?disableBack=true&x=1", "") passes the whole query inside
        // startPage.
        return JsnPages.open(host, "gmu://jsnative?startPage=" + URLEncoder.encode(startPage) + rest, null, null);
    }

    private static void assertRendered(CommonJsNativeFragment page, String template) {
        // Checks that the expected script was loaded.
        assertEquals(template, instance(page).getTemplate());
        // Also checks that the render view hangs in this page's container, so the page has
        // actually rendered and has not just fetched the script.
        assertSame(container(page), instance(page).getRenderContainer().getParent());
    }

    /** The error page's 刷新 button, or null when no error page shows. */
    private static TextView refreshButton(CommonJsNativeFragment page) {
        ViewGroup container = container(page);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // The error page is recognised only by its shape: a LinearLayout child of the
            // container that holds exactly two views, the second being the button.
            if (child instanceof LinearLayout && ((LinearLayout) child).getChildCount() == 2) {
                return (TextView) ((LinearLayout) child).getChildAt(1);
            }
        }
        return null;
    }

    private static WXSDKInstance.FiredEvent lastEvent(CommonJsNativeFragment page) {
        List<WXSDKInstance.FiredEvent> events = instance(page).getFiredEvents();
        // Throws when no event was fired, so callers use it only after something that fires one.
        return events.get(events.size() - 1);
    }

    private static void packs(String domain, String info) {
        // Replaces the whole offline pack map with one entry from domain to its JSON info. It is
        // copied into a HashMap because singletonMap cannot be changed.
        H5OfflinePackManager.setCurrentOfflineWidgetMap(new HashMap<>(Collections.singletonMap(domain, info)));
    }

    @Test
    public void openingAPageRendersAFilePath() throws Exception {
        File file = write("pages/a.js", "// page a");
        CommonJsNativeFragment page = open("file://" + file.getAbsolutePath(), "");

        assertRendered(page, "// page a");
        assertEquals(file.getAbsolutePath(), instance(page).getBundleUrl());
    }

    @Test
    public void rendersFromTheLocalFilesAndThePackagedWwwFolder() throws Exception {
        assertRendered(open("p.js", ""), "// p");
        // The action of the second main menu entry (index 1) is a page shipped in the packaged www
        // folder rather than in files/data.
        String mine = GmuManager.getInstance().getMainMenus().getJSONObject(1).getString("action");
        String packaged = instance(JsnPages.open(host, mine, null, null)).getTemplate();
        assertTrue(packaged, packaged.startsWith("// JS-native page bundle"));
    }

    @Test
    public void offlinePackPageUsesTheLocalPackOrDownloads() throws Exception {
        // A pack's local copy lives under stream/<h5AppId>/<version>/, which matches the info
        // registered below ("demo", "1.0").
        write("stream/demo/1.0/app.native.js", "// pack page");
        packs("demo.vhost.light.com", "{\"h5AppId\":\"demo\",\"version\":\"1.0\"}");
        // The "#/home" route is inside the encoded startPage, yet the pack file is still found.
        assertRendered(open("demo.vhost.light.com/app.native.js#/home", ""), "// pack page");
        // No local version: WXHttpManager gets the (virtual) URL.
        packs("none.vhost.light.com", "{\"h5AppId\":\"none\",\"version\":\"1.0\"}");
        CommonJsNativeFragment download = open("none.vhost.light.com/app.native.js", "");
        // The virtual host cannot be fetched, so the load ends on the error page. Waiting for the
        // refresh button is how the test sees that the load finished.
        waitFor(() -> refreshButton(download) != null);
        assertEquals("none.vhost.light.com/app.native.js", instance(download).getBundleUrl());
        // ... or, when the pack list gave one, its failbackUrl, which loads over HTTP.
        server = serve(ex -> answer(ex, 200, "// remote page"));
        packs("late.vhost.light.com", "{\"h5AppId\":\"late\",\"version\":\"1.0\",\"failbackUrl\":\"http://127.0.0.1:"
                + server.getAddress().getPort() + "/late.js\"}");
        CommonJsNativeFragment late = open("late.vhost.light.com/app.native.js", "");
        // The failback script arrives over HTTP off the main thread, so the test polls until the
        // template is set.
        waitFor(() -> instance(late).getTemplate() != null);
        assertRendered(late, "// remote page");
    }

    @Test
    public void syncOfflinePackWaitsForTheUpdateBroadcast() throws Exception {
        write("stream/sync/1.0/app.native.js", "// synced page");
        packs("sync.vhost.light.com", "{\"h5AppId\":\"sync\",\"version\":\"1.0\",\"sync\":true}");
        // Holds the server's answer until the test releases it, so the page can be checked while
        // it is still waiting.
        CountDownLatch release = new CountDownLatch(1);
        server = serve(ex -> {
            try {
                // The handler thread blocks here. An interrupt is ignored and "{}" is still sent.
                release.await();
            } catch (InterruptedException ignored) {
            }
            answer(ex, 200, "{}");
        });
        // Points LightBaseUrl at the blocking server, so the request this sync page waits on
        // cannot finish before release.
        AppConfig.setConfig("LightBaseUrl", "http://127.0.0.1:" + server.getAddress().getPort());
        CommonJsNativeFragment page = open("sync.vhost.light.com/app.native.js", "#shot");
        // No Weex instance exists yet: a sync pack defers rendering.
        assertNull(instance(page));
        assertEquals(2, page.getContainer().getChildCount()); // the page and its loading view
        // Lets the server answer "{}"; the page renders only after that.
        release.countDown();
        activity.pause().resume(); // left before it loads, with observeScreenShot
        // Both conditions are needed, because the instance is created only after the release and
        // its template is set later still.
        waitFor(() -> instance(page) != null && instance(page).getTemplate() != null);
        assertRendered(page, "// synced page");
        // Once rendered, the loading view is gone and only the render view remains.
        assertEquals(1, page.getContainer().getChildCount());
    }

    @Test
    public void downloadOrRenderFailureShowsTheErrorPageWhoseRefreshButtonLoadsAgain() throws Exception {
        // A one-element array, so the handler lambda can read a status that the test changes
        // later.
        int[] status = {404};
        server = serve(ex -> answer(ex, status[0], "// http page"));
        CommonJsNativeFragment page = open("http://127.0.0.1:" + server.getAddress().getPort() + "/page.js", "");
        waitFor(() -> refreshButton(page) != null);
        // After the 404 the instance exists but holds no template.
        assertNull(instance(page).getTemplate());
        status[0] = 200;
        // With the status now 200, the refresh downloads the script again.
        refreshButton(page).performClick();
        waitFor(() -> instance(page).getTemplate() != null);
        assertRendered(page, "// http page"); // downloaded through WXHttpManager
        // A successful load removes the error page.
        assertNull(refreshButton(page));

        write("data/empty.js", "");
        // An empty script fails to render. The error page is already up when open returns, because
        // startNext idles the looper.
        CommonJsNativeFragment empty = open("empty.js", "");
        // Rewritten before the click, so the refresh reads the new text.
        write("data/empty.js", "// now filled");
        refreshButton(empty).performClick();
        // The file is local, so one idle is enough and no polling is needed.
        idle();
        assertRendered(empty, "// now filled");
        // Reports a render exception after the page has already succeeded once.
        instance(empty).getRenderListener().onException(instance(empty), "-1002", "after the first success");
        // The error page does not come back.
        assertNull(refreshButton(empty));
    }

    @Test
    public void navigationBarParamsShowOrHideTheHeader() throws Exception {
        // headHidden and statusBarOnly each hide the header.
        assertEquals(View.GONE, open("p.js", "&headHidden=true").getHeader().getVisibility());
        assertEquals(View.GONE, open("p.js", "&statusBarOnly=true").getHeader().getVisibility());
        CommonJsNativeFragment immersive = open("p.js", "&navigationBarShow=false");
        assertEquals(View.GONE, immersive.getHeader().getVisibility());
        // navigationBarShow=false also makes the status bar transparent.
        assertEquals(Color.TRANSPARENT, immersive.getActivity().getWindow().getStatusBarColor());
        // navBarType wins: the header is left to the JS.
        CommonJsNativeFragment typed = open("p.js", "&navBarType=1&headHidden=true");
        // navBarType is stored as an int in the config's navigationBar object.
        assertEquals(1, typed.getGMUConfig().getNavigationBar().getInt("navBarType"));
        assertEquals(View.VISIBLE, typed.getHeader().getVisibility());
    }

    @Test
    public void disableBackLandscapeAndBackgroundColorParams() throws Exception {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With no back parameters the page does not consume the back key, so dispatch returns
        // false.
        assertFalse(open("p.js", "").getView().dispatchKeyEvent(back));
        // disableBack can come as a gmu parameter. The next lines show it also works inside
        // startPage's own query, either as disableSwipeGestureBack or as disableBack followed by
        // other parameters.
        assertTrue(open("p.js", "&disableBack=true").getView().dispatchKeyEvent(back));
        assertTrue(open("p.js?disableSwipeGestureBack=true", "").getView().dispatchKeyEvent(back));
        assertTrue(open("p.js?disableBack=true&x=1", "").getView().dispatchKeyEvent(back));

        CommonJsNativeFragment landscape = open("p.js", "&landscape=true");
        // landscape=true both forces the instance into landscape and requests landscape
        // orientation from the activity.
        assertTrue(instance(landscape).isForceLandScape());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, landscape.getActivity().getRequestedOrientation());
        // The page's own style, else the main config's content background.
        assertEquals(0xFF102030, ((ColorDrawable) container(open("p.js", "#shot")).getBackground()).getColor());
        // "p.js" with no "#pageid" has no page style, so the fallback colour is used.
        assertEquals(0xFFF5F5F5, ((ColorDrawable) container(open("p.js", "")).getBackground()).getColor());
    }

    @Test
    public void observeScreenShotSendsTheImageAndAppStateEventsReachTheJs() throws Exception {
        CommonJsNativeFragment page = open("p.js", "#shot");
        // A row named like a screenshot in a Screenshots folder, followed by a change notification
        // on the images URI, is what makes the page send onScreenShot.
        ContentValues shot = new ContentValues(); // a screenshot lands in the media store
        shot.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_1.png");
        shot.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Screenshots");
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shot);
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        idle();
        assertEquals("onScreenShot", lastEvent(page).type);
        // The parameter holds the image itself as a long string, not just its file name.
        assertTrue(((String) lastEvent(page).params.get("screenShot")).length() > 100);

        // The page's app-state listener is stored in GmuManager under page.hashCode().
        GmuManager.getInstance().getAPPStateListenerArray().get(page.hashCode()).onAPPEnterBackground();
        assertEquals("AppDidEnterBackground", lastEvent(page).type);
        GmuManager.getInstance().getAPPStateListenerArray().get(page.hashCode()).onEnterForeground();
        assertEquals("AppWillEnterForeground", lastEvent(page).type);
    }

    @Test
    public void loginSuccessReopensTheLoginTarget() throws Exception {
        Bundle target = new Bundle();
        // Tells the opened page which gmu to start after a login.
        target.putString("targetGmuName", "jsnative");
        // The JSON parameters for that gmu.
        target.putString("targetExtraParams", "{\"startPage\":\"p.js\",\"from\":\"trade\"}");
        CommonJsNativeFragment login = JsnPages.open(host, "gmu://jsnative?startPage=p.js", null, target);

        // A global broadcast, not a LocalBroadcastManager one.
        app.sendBroadcast(new Intent("ONLOGINSUCCESS"));
        idle();
        CommonJsNativeFragment reopened = (CommonJsNativeFragment) startNext();
        JSONObject params = reopened.getGMUInputParam();
        assertEquals("trade", params.getString("from"));
        // The reopened page also receives isFromLoginWebPage=true, on top of the target's own
        // parameters.
        assertTrue(params.getBoolean("isFromLoginWebPage"));
        assertRendered(reopened, "// p");
        assertTrue(login.getActivity().isFinishing());
    }

    @Test
    public void logoutReloadsWhenVisibleWithEnableReloadPageForUserStatusAndJsFrameworkReloadAtOnce() throws Exception {
        CommonJsNativeFragment plain = open("p.js", "");
        WXSDKInstance plainInstance = instance(plain);
        // Kept because JsnPages.activity is overwritten when the next page opens.
        ActivityController<?> plainActivity = activity;
        CommonJsNativeFragment user = open("p.js", "#user");
        WXSDKInstance before = instance(user);
        // Rewritten so that a reload shows as "// second".
        write("data/p.js", "// second");
        app.sendBroadcast(new Intent("ONLOGINOUT"));
        idle();
        // The logout alone does not reload the page; the reload waits until the page resumes.
        assertSame(before, instance(user));
        activity.pause().resume();
        plainActivity.pause().resume();
        idle();
        // After the resume, the user page's old instance is destroyed and a new one renders the
        // new file.
        assertTrue(before.isDestroyed());
        assertRendered(user, "// second");
        // The plain page has no enableReloadPageForUserStatus, so it keeps its instance through
        // logout and resume.
        assertSame(plainInstance, instance(plain));

        // js_framework_reload goes through LocalBroadcastManager and reloads the plain page
        // without any pause or resume.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("js_framework_reload"));
        idle();
        assertTrue(plainInstance.isDestroyed());
        assertRendered(plain, "// second");
    }
}
