package com.wellebex.plugin;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.webgmu.WebGmuFragment;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the "web" page the way the program does (GmuManager.openGmu from an activity, the host
 * starting the FragmentWrapperActivity asked for) and calls its bridge as the page's JS would.
 */
public final class WebPageHarness {
    /**
     * Never reset, so callback ids stay distinct across all tests in one run: "cb1", "cb2", and so
     * on.
     */
    private static int sCallbackId;

    private WebPageHarness() {
    }

    /** A framework and a GmuManager of this test's application. */
    public static Application start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HybridCore.initHybridFramework(app);
        // The singleton outlives a single test; it is destroyed here so what an earlier test
        // opened does not carry over.
        GmuManager.getInstance().destroyGmuManager();
        return app;
    }

    /** Opens gmu://web?startPage=… (page id "p1") and returns the page's WebView. */
    public static WebView openWebPage(String startPage) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GmuManager.getInstance().openGmu(host, "gmu://web?startPage=" + startPage,
                new JSONObject().put("pageid", "p1"), null);
        // Robolectric only records the started intent, so the activity is built here from it. This
        // is null if openGmu started nothing.
        Intent next = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(android.app.Activity.class), next).setup();
        // Lets posted work run, so the current page and its views exist before they are read.
        idle();
        Object page = HybridCore.getInstance().getPageManager().getCurrentPage();
        return findWebView(((WebGmuFragment) page).getView());
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // A view that is not a ViewGroup ends the loop at once. The search is depth first, and the
        // first WebView found wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls exec on the page's JavaScript interface and returns the callback id used. */
    public static String call(WebView webView, String action, String arguments) {
        // Pre-increment: the first id is "cb1".
        String id = "cb" + (++sCallbackId);
        Object bridge = shadowOf(webView).getJavascriptInterface(WebGmuFragment.JS_INTERFACE_NAME);
        ((WellebexJSBridge) bridge).exec("LightJSBridge", action, id, arguments);
        // Runs what exec posted to the main looper, so the answer is loaded before this returns.
        idle();
        return id;
    }

    /** The last answer the page got for this callback id, or null when the last one is another's. */
    public static JSONObject answer(WebView webView, String id) throws Exception {
        // An answer looks like javascript:LightJSBridge.callbackFromNative("cb1",{...}), where
        // quote adds the quotes and escapes.
        String prefix = "javascript:LightJSBridge.callbackFromNative(" + JSONObject.quote(id) + ",";
        // Only the last loaded URL counts: a later answer to another id hides this one.
        String url = shadowOf(webView).getLastLoadedUrl();
        if (url == null || !url.startsWith(prefix) || !url.endsWith(")")) {
            return null;
        }
        return new JSONObject(url.substring(prefix.length(), url.length() - 1));
    }

    /** exec, then its answer. */
    public static JSONObject exec(WebView webView, String action, String arguments) throws Exception {
        return answer(webView, call(webView, action, arguments));
    }

    /** Waits (running the main looper) up to 10 s for the answer of a call sent earlier. */
    public static JSONObject await(WebView webView, String id) throws Exception {
        // 200 rounds of 50 ms make the 10 s.
        for (int i = 0; i < 200; i++) {
            idle();
            JSONObject answer = answer(webView, id);
            if (answer != null) {
                return answer;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** info.error_code + " " + info.error_extinfo of an answer (error_message on success). */
    public static String code(JSONObject answer) {
        JSONObject info = answer.optJSONObject("info");
        // An answer without an info object throws here.
        return info.optString("error_code") + " " + info.optString("error_extinfo", info.optString("error_message"));
    }
}
