/*
 * Calls the modules that JsNativeManager registers on a page opened on data/p.js, the way the Weex
 * host calls them. That covers navigator, event, webgmu, system, scrollview, webview and
 * LightJSBridge; header actions go through LightJSBridge "head.*" actions. Most checks read the
 * next started activity's intent: next asserts the fragment class it opens, and params reads its
 * GmuConfig input parameters. Answers collects what each module sends back through its JS
 * callback.
 */
package com.wellebex.jsnative.extend.module;

import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.*;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.*;
import com.wellebex.gmubase.manager.*;
import com.wellebex.gmubase.manager.PagesTestEnv.CaptureAction;
import com.wellebex.gmubase.widget.*;
import com.wellebex.jsnative.*;
import com.wellebex.scanninggmu.JSAPI.LightJSAPI;
import com.wellebex.scanninggmu.ScanningGMUActivity;
import com.wellebex.webgmu.WebGmuFragment;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.*;

import static com.wellebex.jsnative.JsnPages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The modules JsNativeManager registers, called as the Weex host calls them; the header through head.*. */
@RunWith(RobolectricTestRunner.class)
public class JsNativeModulesTest {
    /**
     * The exact answer a header button's JS callback receives on a click.
     */
    private static final String CLICK = "{\"data\":{\"result\":\"success\",\"status\":\"click\"}}";
    private CommonJsNativeFragment page;
    private WXSDKInstance instance;

    @Before
    public void setUp() throws Exception {
        write("data/p.js", "// p");
        page = JsnPages.open(start(), "gmu://jsnative?startPage=p.js", null, null);
        instance = instance(page);
    }

    private static Intent next(Class<?> pageClass) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Also takes the intent off Robolectric's queue of started activities, so each call sees
        // the next one.
        assertEquals(pageClass.getName(), intent.getStringExtra("bundle_key_fragment_class"));
        return intent;
    }

    private static JSONObject params(Intent intent) {
        return ((GmuConfig) intent.getParcelableExtra("bundle_key_gmu_config")).getInputParams();
    }

    private Object call(String module, String method, Object... args) {
        // The instance is read again on every call, because a reload replaces it.
        return instance(page).callModuleMethod(module, method, args);
    }

    private Answers bridge(String action, String args) {
        Answers answers = new Answers();
        // The bridge takes an action name and a JSON argument string, and answers through the
        // callback.
        call("LightJSBridge", "call", action, args, answers);
        return answers;
    }

    @Test
    public void navigatorPushOpensAJsNativePageWithItsParamsOrAnswersErrors() throws Exception {
        Answers answers = new Answers();
        call("navigator", "push",
                "{\"url\":\"q.js\",\"from\":\"p\",\"animated\":false,\"cache\":false,\"history\":false}", answers);
        assertEquals("WX_SUCCESS", answers.last());
        Intent intent = next(CommonJsNativeFragment.class);
        assertEquals("q.js", params(intent).getString("startPage"));
        assertEquals("p", params(intent).getString("from"));
        assertEquals("null", params(intent).getString("anim_in"));
        assertFalse(intent.getBooleanExtra("bundle_key_need_cache", true));
        assertTrue(page.getActivity().isFinishing()); // history false: the page is left

        call("navigator", "push", "{\"url\":\"q.js\",\"landscape\":true,\"animationType\":\"bottom\"}", answers);
        intent = next(CommonJsNativeFragment.class);
        // landscape switches the gmu to jsnativeLandscape.
        assertTrue(intent.getStringExtra("bundle_key_origin_gmu_url").startsWith("gmu://jsnativeLandscape?"));
        // animationType "bottom" selects hlgb_slide_in_bottom.
        assertEquals("hlgb_slide_in_bottom", params(intent).getString("anim_in"));

        for (String bad : new String[]{"", "{\"url\":\"\"}", "{\"other\":1}", "not json"}) {
            call("navigator", "push", bad, answers);
            // An empty string answers WX_PARAM_ERR. An empty url, a missing url or invalid JSON
            // answers WX_FAILED.
            assertEquals(bad, bad.isEmpty() ? "WX_PARAM_ERR" : "WX_FAILED", answers.last());
        }
        // None of the bad calls started an activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void navigatorReloadRefreshesAndPopGoesBackWithItsAnimation() throws Exception {
        call("navigator", "reload");
        // The old instance is destroyed at once; the new one renders after the looper runs.
        assertTrue(instance.isDestroyed());
        idle();
        assertEquals("// p", instance(page).getTemplate());

        // Expected enter and exit animations for each pop. animated=false gives 0 and 0, meaning
        // no transition.
        int[][] expected = {{R.anim.hlgb_slide_in_left, R.anim.hlgb_slide_out_right}, {0, 0}};
        String[] pops = {"{\"animationType\":\"left\"}", "{\"animated\":false}"};
        for (int i = 0; i < pops.length; i++) {
            // A new page is opened each round, so the pop closes that page and not the one from
            // setUp.
            CommonJsNativeFragment shown = JsnPages.open(page.getActivity(), "gmu://jsnative?startPage=p.js", null, null);
            Answers answers = new Answers();
            instance(shown).callModuleMethod("navigator", "pop", pops[i], answers);
            assertEquals("WX_SUCCESS", answers.last());
            assertTrue(shown.getActivity().isFinishing());
            assertEquals(expected[i][0], shadowOf(shown.getActivity()).getPendingTransitionEnterAnimationResourceId());
            assertEquals(expected[i][1], shadowOf(shown.getActivity()).getPendingTransitionExitAnimationResourceId());
        }
    }

    @Test
    public void eventOpenUrlOpenNativeAndWebgmuOpenWebViewOpenPagesWithTheirParams() throws Exception {
        // register is private, so it is reached by reflection. It maps each native gmu name to
        // CaptureAction, which keeps the arguments and parameters it is opened with in static
        // fields.
        Method register = TemplateList.class.getDeclaredMethod("register", String.class, String.class);
        register.setAccessible(true);
        for (String gmu : new String[]{"futurerank", "block_stocks", "stock_rank", "block_rank"}) {
            register.invoke(HybridCore.getInstance().getTemplateParser(), gmu, CaptureAction.class.getName());
        }
        Answers events = new Answers();
        ((WXModule) instance.getModule("event")).addEventListener("event", events);

        // Extra keys are passed on as parameters, and landscape picks the landscape gmu.
        call("event", "openURL", "q.js", "{\"landscape\":true,\"k\":\"v\"}");
        Intent intent = next(CommonJsNativeFragment.class);
        assertTrue(intent.getStringExtra("bundle_key_origin_gmu_url").startsWith("gmu://jsnativeLandscape?startPage=q.js"));
        assertEquals("v", params(intent).getString("k"));
        // Each open also fires a map on the "event" listener; this first one carries param2.
        assertEquals("param2", ((Map<?, ?>) events.list.get(0)).get("param2"));

        call("event", "openNative", "futurerank",
                "{\"title\":\"T\",\"sortId\":\"px\",\"fields\":[\"a\",\"b\"],\"market\":\"SH\",\"pageId\":\"p1\"}");
        Bundle args = CaptureAction.sArguments;
        // pageId becomes the gmu URL's "#p1".
        assertEquals("gmu://futurerank#p1", args.getString("bundle_key_origin_gmu_url"));
        // sortId is upper-cased.
        assertEquals("PX", args.getString("key_qii_sorting_field"));
        assertArrayEquals(new String[]{"a", "b"}, args.getStringArray("key_qii_fields"));
        // The openNative call fired the second event.
        assertEquals(2, events.list.size());

        call("event", "openNative", "block_stocks", "{\"specialMarker\":\"m\",\"sortId\":\"x\","
                + "\"markets\":[\"SH\"],\"codeType\":\"7\",\"preClosePrice\":\"9.5\"}");
        // block_stocks renames specialMarker, codeType and preClosePrice, and upper-cases sortId.
        // The JSON is parsed before comparing, so key order does not matter.
        assertEquals(JSON.parseObject("{\"special_market\":\"m\",\"sortId\":\"X\",\"markets\":[\"SH\"],"
                + "\"stocktype\":\"7\",\"pre_close_price\":\"9.5\"}"), JSON.parseObject(CaptureAction.sParams.toString()));
        call("event", "openNative", "stock_rank", "{\"specialMarker\":\"m\"}");
        // stock_rank passes its parameters on unchanged.
        assertEquals("{\"specialMarker\":\"m\"}", CaptureAction.sParams.toString());
        call("event", "openNative", "block_rank", "{\"sortId\":\"x\",\"markets\":[\"SH\"],\"orderType\":\"1\"}");
        // block_rank renames sortId, markets and orderType and upper-cases the sort value.
        assertEquals(JSON.parseObject("{\"sortIds_\":\"X\",\"markets_block\":[\"SH\"],\"orderType_\":\"1\"}"),
                JSON.parseObject(CaptureAction.sParams.toString()));

        call("webgmu", "openWebView", "https://127.0.0.1:9/a.html?x=1&y=2");
        // The web URL reaches WebGmuFragment whole, including its query.
        assertEquals("https://127.0.0.1:9/a.html?x=1&y=2", params(next(WebGmuFragment.class)).getString("startPage"));
    }

    @Test
    public void systemShowTipSetLandscapeAndDebugScan() throws Exception {
        call("system", "showTip", "你好", null);
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        call("system", "setLandscape", true, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getActivity().getRequestedOrientation());
        // Landscape also makes the status bar transparent.
        assertEquals(Color.TRANSPARENT, page.getActivity().getWindow().getStatusBarColor());
        assertTrue(instance.isForceLandScape());
        call("system", "setLandscape", false, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getActivity().getRequestedOrientation());

        call("system", "debug", (Object) null);
        Intent scanner = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // debug opens the QR scanner.
        assertEquals(ScanningGMUActivity.class.getName(), scanner.getComponent().getClassName());
        LightJSAPI.sendQRCodeResult("http://127.0.0.1:9/scanned.js"); // what the scanner answers
        // A plain scanned URL opens as a jsnative startPage.
        assertEquals("http://127.0.0.1:9/scanned.js", params(next(CommonJsNativeFragment.class)).getString("startPage"));
        LightJSAPI.sendQRCodeResult("http://127.0.0.1:9/x?_wx_tpl=http://127.0.0.1:9/t.js");
        // A _wx_tpl query value is opened in place of the scanned URL.
        assertEquals("http://127.0.0.1:9/t.js", params(next(CommonJsNativeFragment.class)).getString("startPage"));
        LightJSAPI.sendQRCodeResult("http://127.0.0.1:9/x?_wx_devtool=ws://127.0.0.1:9/release");
        assertFalse(instance.isDestroyed()); // a release build connects to no debugger
        assertNotEquals("ws://127.0.0.1:9/release", WXEnvironment.sRemoteDebugProxyUrl);
        // Marks the app as debuggable, which the devtool path requires.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        LightJSAPI.sendQRCodeResult("http://127.0.0.1:9/x?_wx_devtool=ws://127.0.0.1:9/debug");
        assertEquals("ws://127.0.0.1:9/debug", WXEnvironment.sRemoteDebugProxyUrl);
        assertTrue(instance.isDestroyed()); // the page loads again under the debugger
    }

    @Test
    public void scrollviewAndWebviewModulesReachTheirComponents() throws Exception {
        ViewGroup scroller = element(instance, WXScroller.class, "sc").getHostView();
        View wide = new View(page.getActivity());
        wide.setMinimumWidth(1000);
        scroller.addView(wide);
        // A 100 px viewport over 1000 px of content allows scrolling up to 900 px.
        scroller.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), 0);
        scroller.layout(0, 0, 100, 10);
        // The scrollview module finds the scroller by its ref "sc".
        call("scrollview", "followedHorizontalScroll", "sc", 120f);
        assertEquals(120, scroller.getScrollX());

        WebView view = (WebView) element(instance, WXSDKEngine.getComponentClass("web"), "c1").getHostView();
        String url = "https://127.0.0.1:9/";
        // The web component's client intercepts navigation and returns true.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url + "b"));
        WXSDKInstance.FiredEvent event = instance.getFiredEvents().get(instance.getFiredEvents().size() - 1);
        // It fires shouldStartLoad with the URL to the JS instead of loading it.
        assertEquals("shouldStartLoad " + url + "b", event.type + " " + event.params.get("url"));
        assertNull(shadowOf(view).getLastLoadedUrl());

        Map<String, Object> options = new HashMap<>();
        options.put("ref", "c1");
        // An answer of true loads the URL that was held back.
        call("webview", "shouldStartLoad", options, true);
        assertEquals(url + "b", shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url + "c");
        call("webview", "shouldStartLoad", options, false);
        // An answer of false for the later URL loads nothing, so the last loaded URL is still the
        // earlier one.
        assertEquals(url + "b", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void lightJsBridgeCallsAJsApiThatAnswersThroughTheJsCallback() throws Exception {
        Answers answers = bridge("qrcode.gen", "{\"desc\":\"hello\",\"size\":\"64\"}");
        com.alibaba.fastjson.JSONObject answer = (com.alibaba.fastjson.JSONObject) answers.list.get(0);
        assertEquals("0", answer.getJSONObject("info").getString("error_code"));
        // qrcode.gen answers error_code "0" and a long result string.
        assertTrue(answer.getJSONObject("data").getString("result").length() > 100);
        // An empty or unknown action sends no answer at all.
        assertNull(bridge("", "{}").last());
        assertNull(bridge("nothere.act", "{}").last());
    }

    private static String clickOpens(TextView button, Class<?> pageClass) throws Exception {
        button.performClick();
        // Clicks the button and returns the startPage of the page it opened.
        return params(next(pageClass)).getString("startPage");
    }

    @Test
    public void headActionsSetAddAndRemoveButtonsWhoseClicksAnswerTheJsOrOpenTheirAction() throws Exception {
        Header header = page.getHeader();
        Answers left = bridge("head.setLeftButtonCallback", "{\"title\":\"关闭\"}");
        // The left callback is bound to the first left button.
        header.getLeftBtn1().performClick();
        assertEquals(CLICK, left.last());
        Answers right2 = bridge("head.setRight2ButtonCallback", "{\"title\":\"更多\"}");
        header.getRightBtn2().performClick();
        assertEquals(CLICK, right2.last());

        Answers tagged = bridge("head.addRightButton", "{\"title\":\"消息\",\"tag\":\"msg\",\"count\":3}");
        // The badge is the second child of the first right button's parent.
        BadgeRedView dot = (BadgeRedView) ((ViewGroup) header.getRightBtn1().getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals(3, dot.getBadgeCount());
        // The first add fills the first right button.
        header.getRightBtn1().performClick();
        assertEquals(CLICK, tagged.last());
        // The second add fills the second button.
        bridge("head.addRightButton", "{\"title\":\"行情\",\"action\":\"https://127.0.0.1:9/q.js\"}");
        // An https .js action opens a jsnative page.
        assertEquals("https://127.0.0.1:9/q.js", clickOpens(header.getRightBtn2(), CommonJsNativeFragment.class));
        bridge("head.addLeftButton", "{\"title\":\"帮助\",\"action\":\"https://127.0.0.1:9/help.html?x=1&y=2\"}");
        // An .html action opens WebGmuFragment.
        assertEquals("https://127.0.0.1:9/help.html?x=1&y=2", clickOpens(header.getLeftBtn2(), WebGmuFragment.class));

        bridge("head.removeRightButton", "{}");
        // The second button is removed first, then the first button, whose badge is hidden with
        // it.
        assertEquals(View.GONE, header.getRightBtn2().getVisibility());
        bridge("head.removeRightButton", "{}");
        assertEquals(View.GONE, header.getRightBtn1().getVisibility());
        assertEquals(View.GONE, dot.getVisibility());
        bridge("head.removeLeftButton", "{}");
        // removeLeftButton hides the second left button.
        assertEquals(View.GONE, header.getLeftBtn2().getVisibility());
        bridge("head.addLeftButton", "{\"title\":\"下一页\",\"action\":\"gmu://jsnative?startPage=p.js\"}");
        assertEquals("p.js", clickOpens(header.getLeftBtn2(), CommonJsNativeFragment.class));
    }

    @Test
    public void headActionsChangeTheCallingPageEvenWhenAnotherIsOnTop() throws Exception {
        write("data/q.js", "// q");
        CommonJsNativeFragment top = JsnPages.open(page.getActivity(), "gmu://jsnative?startPage=q.js", null, null);
        // bridge calls go through page's instance, so the header change lands on page even though
        // top was opened later.
        bridge("head.addRightButton", "{\"title\":\"P的按钮\"}");
        assertEquals("P的按钮", page.getHeader().getRightBtn1().getText().toString());
        assertNotEquals("P的按钮", top.getHeader().getRightBtn1().getText().toString());
    }
}
