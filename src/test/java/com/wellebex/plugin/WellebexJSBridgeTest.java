/*
 * Drives the web page's JavaScript bridge through WebPageHarness under Robolectric. Each test
 * opens a new page with id p1 and start page www/index.html, then calls exec as the page's script
 * would and reads the answer from the last callbackFromNative URL the WebView loaded. The tests
 * check a successful answer that carries the page id, a callback kept per page that can answer
 * again later, the 10000 answers for unknown or malformed calls, and that native calls are refused
 * while the WebView shows a page whose origin differs from the start page's.
 */
package com.wellebex.plugin;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static com.wellebex.plugin.WebPageHarness.call;
import static com.wellebex.plugin.WebPageHarness.answer;
import static com.wellebex.plugin.WebPageHarness.code;
import static com.wellebex.plugin.WebPageHarness.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WellebexJSBridgeTest {
    private WebView mWebView;

    /**
     * start runs before openWebPage so the framework exists when the page opens; openWebPage idles
     * the main looper, so the page and its bridge are in place when a test begins.
     */
    @Before
    public void setUp() throws Exception {
        WebPageHarness.start();
        mWebView = WebPageHarness.openWebPage("www/index.html");
    }

    @Test
    public void webPageLoadsStartPageAndExecAnswersThroughCallbackFromNativeWithPageId() throws Exception {
        assertTrue(shadowOf(mWebView).getLastLoadedUrl(), shadowOf(mWebView).getLastLoadedUrl().endsWith("/www/index.html"));
        assertTrue(shadowOf(mWebView).getJavascriptInterface("LightJSBridgeNative") instanceof WellebexJSBridge);

        // push.addEventListener: the JSAPI gets the callback HSJSCallbackManager keeps for the page.
        String id = call(mWebView, "push.addEventListener", "{\"event\":\"message\"}");
        JSONObject answer = answer(mWebView, id);
        assertEquals("0 success", code(answer));
        assertEquals("message", answer.getJSONObject("data").getString("event"));
        assertEquals("p1", answer.getJSONObject("data").getString("pageid"));
        // The kept callback is read from the manager's private map, keyed first by page id and
        // then by the action's part after the dot, so renaming that field breaks this test.
        Map<String, Map<String, WellebexJSBridgeCallback>> kept =
                ReflectionHelpers.getField(HSJSCallbackManager.getInstance(), "mCallbacks");
        WellebexJSBridgeCallback callback = kept.get("p1").get("addEventListener");
        assertSame(mWebView, callback.getmWebView());
        // Answering again through the kept callback reuses the first callback id, so
        // answer(mWebView, id) finds the later message as the newest loaded URL once idle has run
        // what was posted to the main looper.
        callback.sendSuccessInfoJavascript(new JSONObject().put("msg", "later"));
        WebPageHarness.idle();
        assertEquals("later", answer(mWebView, id).getJSONObject("data").getString("msg"));
    }

    @Test
    public void unknownOrUnsupportedCallsAnswer10000WithTheirMessage() throws Exception {
        // An empty action leaves nothing after the colon. An unknown module names the JSAPI class
        // built from the module name. A known module with an unknown method names only the method.
        assertEquals("10000 不支持或未集成的API:", code(exec(mWebView, "", "{}")));
        assertEquals("10000 不支持或未集成的API:nosuch.call,com.wellebex.nosuch.JSAPI.LightJSAPI",
                code(exec(mWebView, "nosuch.call", "{}")));
        assertEquals("10000 不支持或未集成的API:nosuch", code(exec(mWebView, "qrcode.nosuch", "{}")));
        // Malformed JSON arguments are answered with 10000 rather than failing the call, and
        // error_info holds the message without the detail.
        JSONObject bad = exec(mWebView, "qrcode.gen", "{desc:");
        assertTrue(code(bad), code(bad).startsWith("10000 不支持或未集成的API:"));
        assertEquals("不支持或未集成的API", bad.getJSONObject("info").getString("error_info"));
    }

    @Test
    public void aPageOfAnotherOriginThanTheStartPageGetsNoNativeApi() throws Exception {
        // onPageStarted is called by hand with the URLs a navigation would report. The test
        // expects native calls to succeed only while the last started URL shares the start page's
        // origin, and returning to the start URL allows them again.
        WebViewClient client = shadowOf(mWebView).getWebViewClient();
        String start = shadowOf(mWebView).getLastLoadedUrl();
        client.onPageStarted(mWebView, start, null);
        assertEquals("0 success", code(exec(mWebView, "push.addEventListener", "{}")));
        // A link on the page leads to another site, and back.
        client.onPageStarted(mWebView, "https://www.example.com/", null);
        assertEquals("10000 不支持或未集成的API:push.addEventListener", code(exec(mWebView, "push.addEventListener", "{}")));
        client.onPageStarted(mWebView, start, null);
        assertEquals("0 success", code(exec(mWebView, "push.addEventListener", "{}")));
    }
}
