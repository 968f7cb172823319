/*
 * Drives the splash activity under Robolectric against a stub backend server, checking which
 * activity it starts next (guide, main page or wrapped first page), the splash-listener hooks, the
 * emulator and anti-hijack checks, permission refusal, the double back press and the live-update
 * dialog. Each test starts from PagesTestEnv.reset and a fresh BackendServer whose URL is set as
 * the LightBaseUrl config. Tests that need another main.gmu first let one splash run, then write
 * the override and destroy the GmuManager so the next launch rereads it. Background work is waited
 * for by polling the main looper, either advancing its clock (nextStarted) or running only what is
 * due (await).
 */
package com.wellebex.gmubase.widget;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.wellebex.backendstub.BackendServer;
import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.PagesTestEnv;
import com.wellebex.gmubase.utils.AntiHijackingUtil;
import com.wellebex.splashlistener.MainClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonSplashActivityTest {
    /**
     * Granted or denied together in launch; the refusal test answers with two PERMISSION_DENIED
     * results, one for each entry here.
     */
    private static final String[] PERMISSIONS = {"android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Root of the stub backend's files, new for each test, so nothing placed there carries over
     * into the next test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private BackendServer server;
    /**
     * Kept so a test can pause, stop or destroy the same splash instance; each launch replaces it.
     */
    private ActivityController<CommonSplashActivity> splash;

    @Before
    public void setUp() throws Exception {
        app = PagesTestEnv.reset();
        // the deploy gateway answers "no newer version" unless a test puts an app build there
        server = new BackendServer(folder.getRoot(), 0).start();
        // The base URL is read back from the started server rather than built by hand.
        AppConfig.setConfig("LightBaseUrl", server.getBaseUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Turned off here because it is a static switch that would otherwise outlive this test.
        AntiHijackingUtil.setEnable(false);
        PagesTestEnv.reset();
    }

    /**
     * Permissions are set on the application before the activity is built so the splash sees them
     * from the start; window focus is delivered after setup because setup does not report it.
     */
    private CommonSplashActivity launch(boolean grant) {
        if (grant) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        } else {
            shadowOf(app).denyPermissions(PERMISSIONS);
        }
        splash = Robolectric.buildActivity(CommonSplashActivity.class).setup();
        splash.windowFocusChanged(true);
        return splash.get();
    }

    /** Runs the main looper, a second of clock at a time, until an activity is started. */
    private Intent nextStarted() throws InterruptedException {
        // Up to 100 rounds, about 3 s of real time and 100 s of looper clock, before returning
        // null; the real sleep gives background threads time to post their results.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    /** Runs only what is due now (never the exits posted 3 s ahead) until the value shows. */
    private static <T> T await(Callable<T> value) throws Exception {
        // The value is read once before looping so one already present is returned at once; 200
        // tries of 20 ms give about 4 s, after which the last value, possibly null, is returned.
        T result = value.call();
        for (int i = 0; i < 200 && result == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            result = value.call();
        }
        return result;
    }

    private static void assertExitScheduledIn3s() {
        // The last scheduled task's due uptime minus now is its delay, which must lie in (2000,
        // 3000] ms; for example a task due at 10000 ms while the clock reads 7000 gives 3000 and
        // passes.
        long delay = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        assertTrue("exit in " + delay, delay > 2000 && delay <= 3000);
    }

    @Test
    public void guideShowsOnceFromSplashImagesThenTheMainPage() throws Exception {
        // The first launch is expected to start the guide because a file exists under
        // files/data/splash; its content is empty.
        File image = new File(app.getFilesDir(), "data/splash/0.png");
        image.getParentFile().mkdirs();
        new FileOutputStream(image).close();

        launch(true);
        Intent guide = nextStarted();
        assertEquals(CommonGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        CommonGuideActivity guideActivity = Robolectric.buildActivity(CommonGuideActivity.class, guide).setup().get();
        // Clicking the guide image opens the main page; the second launch then goes straight to
        // the main page, so the guide shows only once.
        guideActivity.findViewById(com.wellebex.gmubase.R.id.hlgb_guide_image).performClick();
        assertEquals(GMUActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        launch(true);
        assertEquals(GMUActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theSplashListenerHooksRunAroundCreateAndDestroy() throws Exception {
        // sCalls is static and collects across tests, so it is cleared before this launch.
        MainClass.sCalls.clear();
        launch(true);
        // Waiting for the next activity lets the splash finish starting before it is destroyed.
        nextStarted();
        splash.destroy();
        assertEquals(Arrays.asList("beforeCreate", "afterCreate", "beforeDestroy", "afterDestroy"), MainClass.sCalls);
    }

    @Test
    public void aViewIntentWithoutDataIntoARunningTaskFinishes() {
        // Only built, not created, so the task-root flag can be set on the shadow before onCreate
        // runs.
        splash = Robolectric.buildActivity(CommonSplashActivity.class, new Intent(Intent.ACTION_VIEW));
        shadowOf(splash.get()).setIsTaskRoot(false);
        assertTrue(splash.create().get().isFinishing());
    }

    @Test
    public void firstPageOfMainGmuIsOpenedInsteadOfTheMainTemplate() throws Exception {
        launch(true);
        assertEquals(GMUActivity.class.getName(), nextStarted().getComponent().getClassName());
        // the packaged files are in place now; an updated main.gmu names a first page
        PagesTestEnv.writeGmu("main", "{\"config\":{\"firstPage\":\"gmu://web?startPage=www/index.html\"}}");
        // Dropping the manager's instance makes the next getInstance reread main.gmu, now with the
        // override.
        GmuManager.getInstance().destroyGmuManager();

        launch(true);
        Intent next = nextStarted();
        assertEquals(FragmentWrapperActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void theMainPageOpensWhenMainGmuNamesNoBackend() throws Exception {
        launch(true);
        nextStarted();
        PagesTestEnv.writeGmu("main", "{\"config\":{\"menus\":[{\"title\":\"H\",\"action\":\"gmu://web?startPage=www/index.html\"}]}}");
        GmuManager.getInstance().destroyGmuManager();
        // An empty LightBaseUrl leaves the splash with no backend to ask, and it is still expected
        // to open the main page.
        AppConfig.setConfig("LightBaseUrl", "");

        launch(true);
        assertEquals(GMUActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void simulatorEnableFalseEndsTheAppOnAnEmulator() throws Exception {
        PagesTestEnv.writeGmu("appsecurity", "{\"config\":{\"rootAlert\":true,\"simulatorEnable\":false}}");
        // A fingerprint starting with generic is set so the splash's check should treat the device
        // as an emulator.
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/test");
        launch(true);
        // await runs only tasks already due, so the exit posted about 3 s ahead does not run; no
        // activity may have been started by then.
        assertEquals("请勿在模拟器上使用该应用!", await(ShadowToast::getTextOfLatestToast));
        assertExitScheduledIn3s();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void antiHijackShowsTheNoticeWhenTheAppLeavesTheForeground() throws Exception {
        PagesTestEnv.writeGmu("appsecurity", "{\"config\":{\"antiHijack\":true}}");
        launch(true);
        assertNotNull(nextStarted());
        // Clears the toasts shown during start-up so the check below sees only the background
        // notice.
        ShadowToast.reset();
        // Pausing and stopping the splash sends the app to the background; a second of looper time
        // lets the notice be shown.
        splash.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("应用已切换到后台运行，请注意账户安全", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionToastsAndSchedulesTheEnd() throws Exception {
        CommonSplashActivity activity = launch(false);
        // The request may be made from background work, so await polls until the shadow records
        // it; its request code and permissions are passed back unchanged with two denials.
        ShadowActivity.PermissionsRequest request = await(() -> shadowOf(activity).getLastRequestedPermission());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("获取必要权限失败,退出应用!", ShadowToast.getTextOfLatestToast());
        assertExitScheduledIn3s();
    }

    @Test
    public void backOnceToastsTheClewAndTwiceFinishes() throws Exception {
        CommonSplashActivity activity = launch(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press is consumed and only shows a toast; a second press made right after
        // finishes the splash.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void liveUpdateOffersTheNewestVersionThenOpensTheHomePage() throws Exception {
        // An app/9.1.0.apk file in the backend folder makes 9.1.0 the newest version, so the
        // splash shows an update dialog before starting any activity.
        new File(folder.getRoot(), "app").mkdirs();
        new FileOutputStream(new File(folder.getRoot(), "app/9.1.0.apk")).close();
        launch(true);
        AlertDialog dialog = await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("发现新版本 9.1.0", shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Declining the update with the negative button lets start-up go on to the main page.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(GMUActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
