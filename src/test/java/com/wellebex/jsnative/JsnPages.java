package com.wellebex.jsnative;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.sun.net.httpserver.*;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.*;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the JS-native tests: opens pages as the program does, records JS answers. */
public class JsnPages {
    /** The activity of the page last started. */
    public static ActivityController<FragmentWrapperActivity> activity;

    /** A JS callback that keeps every answer. */
    public static class Answers implements JSCallback {
        /**
         * Every answer in call order, whether or not the callback is kept alive.
         */
        public final List<Object> list = new ArrayList<>();

        public void invoke(Object data) {
            list.add(data);
        }

        public void invokeAndKeepAlive(Object data) {
            list.add(data);
        }

        public String last() {
            // null when nothing has answered yet. Otherwise the String.valueOf of the last answer,
            // so maps and JSON objects appear as their toString.
            return list.isEmpty() ? null : String.valueOf(list.get(list.size() - 1));
        }
    }

    /** A fresh framework and GmuManager; a plain activity (not a page) to open pages from. */
    public static FragmentActivity start() throws Exception {
        HybridCore.initHybridFramework(RuntimeEnvironment.getApplication());
        // Run after the init, so pages and listeners of an earlier test are dropped.
        GmuManager.getInstance().destroyGmuManager();
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** GmuManager.openGmu, then the host starts the page activity the program asked for. */
    public static CommonJsNativeFragment open(Activity from, String gmuUrl, JSONObject extra, Bundle args) {
        // Under Robolectric, openGmu only records the start intent. startNext builds the activity
        // from it.
        GmuManager.getInstance().openGmu(from, gmuUrl, extra, args);
        return (CommonJsNativeFragment) startNext();
    }

    public static Fragment startNext() {
        // Consumes the started intent and keeps its controller in activity for pause and resume.
        activity = Robolectric.buildActivity(FragmentWrapperActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // Runs the work posted to the main looper, so the page has rendered before the caller
        // checks it.
        idle();
        return activity.get().getFragment();
    }

    public static WXSDKInstance instance(CommonJsNativeFragment page) {
        // The field is package-private, which is why this helper sits in the same package. It
        // stays null until a sync pack has loaded.
        return page.mInstance;
    }

    /** A page element built as the Weex host builds one, its view in the page. */
    public static <T extends WXComponent> T element(WXSDKInstance instance, Class<T> type, String ref) throws Exception {
        // Needs the (instance, parent, data) constructor. The parent is null, and the data carries
        // the given ref with type "x".
        T element = type.getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                .newInstance(instance, null, new BasicComponentData(ref, "x"));
        // Without this the element's view would not be in the page.
        instance.getRenderContainer().addView(element.createView());
        return element;
    }

    public static ViewGroup container(CommonJsNativeFragment page) {
        return page.getView().findViewById(R.id.container);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, so 10 s. Each round idles the main looper so callbacks from
        // background work run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Fails the test when the condition never held.
        assertTrue(condition.getAsBoolean());
    }

    public static File write(String path, String text) throws IOException {
        // Relative to the app's files directory, where pages look up their files.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // UTF-8, so Chinese page text keeps its characters.
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /** A loopback HTTP server answering every request with the handler. */
    public static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 takes a free port. Backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // The length in bytes, not characters, since multibyte UTF-8 text is longer in bytes.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing ends the exchange, so the client sees the complete response.
        exchange.close();
    }
}
