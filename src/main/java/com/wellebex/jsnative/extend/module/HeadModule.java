/*
 * Carries out the LightJSBridge head actions on the title bar of the JS-native page that made the
 * call. setPluginCallback has to run first: it takes the Weex callback and instance out of a
 * LightJSAPICallback. Any other callback type leaves both unset, so every action is only logged.
 * Each public action passes its own name to apply, which finds the page through the instance's
 * render listener and runs the matching page method on that page's UI thread, passing along the JS
 * callback for button clicks.
 */
package com.wellebex.jsnative.extend.module;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.jsnative.CommonJsNativeFragment;
import com.wellebex.jsnative.extend.module.lightJSBridge.LightJSAPICallback;

import org.json.JSONObject;

/**
 * LightJSBridge 的 "head.*" 动作：发起调用的 JSNative 页面的标题栏按钮，动作名即页面的方法名。
 * head.setLeftButtonCallback / head.setRight2ButtonCallback：{title 或 icon}；
 * head.addLeftButton / head.addRightButton：{title, action, tag（带红点）, count}；
 * head.removeLeftButton / head.removeRightButton。按钮被点击时答复这次调用的 JS 回调。
 */
public class HeadModule {

    private static final String TAG = "HeadModule";

    private JSCallback mCallback;
    private WXSDKInstance mInstance;

    public void setPluginCallback(IPluginCallback callback) {
        if (callback instanceof LightJSAPICallback) {
            mCallback = ((LightJSAPICallback) callback).getJSCallback();
            mInstance = ((LightJSAPICallback) callback).getInstance();
        }
    }

    public void setLeftButtonCallback(JSONObject params) {
        apply("setLeftButtonCallback", params);
    }

    public void setRight2ButtonCallback(JSONObject params) {
        apply("setRight2ButtonCallback", params);
    }

    public void addLeftButton(JSONObject params) {
        apply("addLeftButton", params);
    }

    public void addRightButton(JSONObject params) {
        apply("addRightButton", params);
    }

    public void removeLeftButton(JSONObject params) {
        apply("removeLeftButton", params);
    }

    public void removeRightButton(JSONObject params) {
        apply("removeRightButton", params);
    }

    /** Runs the page method on the UI thread of the JS-native page that renders the calling instance. */
    private void apply(final String method, final JSONObject params) {
        // The page counts only when it is the instance's render listener and is still attached to
        // an activity; otherwise the action is dropped with a warning.
        Object current = mInstance == null ? null : mInstance.getRenderListener();
        if (!(current instanceof CommonJsNativeFragment) || ((CommonJsNativeFragment) current).getActivity() == null) {
            LogUtils.w(TAG, method + ": the caller is not a JS-native page");
            return;
        }
        final CommonJsNativeFragment page = (CommonJsNativeFragment) current;
        page.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With a null fallback, a missing key gives null rather than an empty string, so
                // the add methods receive null title, tag or action.
                String title = params.optString("title", null);
                String tag = params.optString("tag", null);
                String action = params.optString("action", null);
                if ("setLeftButtonCallback".equals(method)) {
                    // The two callback setters take a fastjson copy of the params, made by
                    // reparsing their text; the add methods take the org.json object itself.
                    page.setLeftButtonCallback(JSON.parseObject(params.toString()), mCallback);
                } else if ("setRight2ButtonCallback".equals(method)) {
                    page.setRight2ButtonCallback(JSON.parseObject(params.toString()), mCallback);
                } else if ("addLeftButton".equals(method)) {
                    page.addLeftButton(params, tag, title, null, action, mCallback);
                } else if ("addRightButton".equals(method)) {
                    page.addRightButton(params, tag, title, null, action, mCallback);
                } else if ("removeLeftButton".equals(method)) {
                    page.removeLeftButton();
                } else {
                    page.removeRightButton();
                }
            }
        });
    }
}
