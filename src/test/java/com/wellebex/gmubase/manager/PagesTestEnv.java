package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup of the page tests. GmuManager's instance and init flag are static and outlive a
 * test, while the application and its files dir are new: reset() drops them, so the next
 * getInstance() reads this test's files and a later splash copies the files again.
 */
public final class PagesTestEnv {
    private PagesTestEnv() {
    }

    /**
     * Stands for a GMU action template or a native GMU this program does not hold; it keeps what
     * it was executed with.
     */
    public static class CaptureAction implements IGMUAction {
        public static JSONObject sParams;
        public static Bundle sArguments;

        @Override
        public void execute(Context context, JSONObject params, Bundle arguments) {
            sParams = params;
            sArguments = arguments;
        }
    }

    public static Application reset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HybridCore.initHybridFramework(app);
        setStatic("mInstance", null);
        setStatic("mInit", false);
        setStatic("mMainGmuConfigBack", null);
        return app;
    }

    public static void setStatic(String name, Object value) throws Exception {
        Field field = GmuManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Writes files/gmu/&lt;name&gt;.gmu, which GmuManager reads before the packaged one. */
    public static void writeGmu(String name, String json) throws IOException {
        File file = new File(AppConfig.QII_LOCAL_FILE_PATH, "gmu/" + name + ".gmu");
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(json);
        writer.close();
    }

    /** Builds the activity the last openGmu started, as the system would. */
    public static <T extends Activity> T launchStarted(Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getName() + " to start, got " + intent);
        }
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The main page's tab bar: the view below its content area, a tab view per menu. */
    public static ViewGroup tabs(Activity main) {
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.gmu_main_content).getParent()).getChildAt(1);
    }

    /** Opens gmu://main from a launcher activity and returns the main page with its first tab. */
    public static GMUActivity openMain() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        GmuManager.getInstance().openGmu(launcher, "gmu://main");
        return launchStarted(GMUActivity.class);
    }
}
