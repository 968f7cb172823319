package com.wellebex.servicegmu;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.wellebex.backendstub.BackendServer;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.PagesTestEnv;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;
import com.wellebex.update.H5OfflinePackManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup of the offline-pack and H5-update tests: each test runs as a new process would (the
 * singletons kept in statics between Robolectric tests are dropped), with the backend stand-in
 * serving {@link #backend} and LightBaseUrl pointing at it.
 */
public class UpdatesTestKit {
    public final Application app = RuntimeEnvironment.getApplication();
    public final File backend;
    public final BackendServer server;

    /**
     * Statics are cleared before anything reads them; LightBaseUrl is set last, once the server's
     * port is known.
     */
    public UpdatesTestKit() throws Exception {
        PagesTestEnv.reset();
        // The next getInstance builds a new manager, as a new process would.
        setStatic(OfflineUpdateManager.class, "mInstance", null);
        H5OfflinePackManager.setCurrentOfflineWidgetMap(null);
        backend = new File(app.getCacheDir(), "backend");
        // Port 0 lets the system pick a free port.
        server = new BackendServer(backend, 0).start();
        AppConfig.setConfig("LightBaseUrl", server.getBaseUrl());
    }

    /**
     * The files folder OfflineUpdateManager works in: fixed in statics when the class is first
     * loaded, so in a later Robolectric test it is an earlier test's folder.
     */
    public static File offlineFolder() throws Exception {
        Field field = OfflineUpdateManager.class.getDeclaredField("OFFLINE_PATH");
        field.setAccessible(true);
        return new File((String) field.get(null));
    }

    /**
     * Static fields only: with a null target, an instance field throws NullPointerException.
     */
    public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Creates missing parent folders and overwrites an existing file.
     */
    public static File write(File root, String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Writes a zip of name/text pairs. */
    public static File zip(File file, String... namesAndTexts) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }

    /** Runs the main looper (never past delayed tasks) until the condition holds; fails after 10 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked after each idle, so main-looper work posted by background
        // threads runs between checks.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The splash's init step of a new process (unzips, copyTo3w), waited for. */
    public void startInit() throws Exception {
        // A one-element array, since the anonymous callback can only capture effectively final
        // locals.
        final boolean[] result = new boolean[1];
        GmuManager.getInstance().init(new GmuManager.InitFinishback() {
            @Override
            public void initResult(boolean success) {
                result[0] = success;
            }
        });
        // A failed init leaves false and ends in the timeout.
        waitFor("init", () -> result[0]);
    }

    /** Opens gmu://jsnative?startPage=... from a plain activity and builds the page it starts. */
    public Fragment openJsNative(String startPage) throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertEquals(0, GmuManager.getInstance().openGmu(host,
                "gmu://jsnative?startPage=" + URLEncoder.encode(startPage, "UTF-8"), null, null));
        // openGmu starts the page as an activity, so it is built from the intent the shadow
        // application recorded.
        Intent next = shadowOf(app).getNextStartedActivity();
        FragmentWrapperActivity page = Robolectric.buildActivity(FragmentWrapperActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page.getFragment();
    }
}
