/*
 * Builds a WellebexJSBridgeCallback for each registration and keeps it in a two-level map by page
 * id, then method name, so each page holds at most one callback per method. getJSCallback creates
 * and stores in one step, replaces any earlier callback for the same pair, and returns the new
 * one.
 */
package com.wellebex.plugin;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * 保存 push.addEventListener 等需长期保留的回调，按页面（pageid）和方法名各保留一个，
 * 同一页面再次注册时替换旧的回调。
 */
public class HSJSCallbackManager {

    private static HSJSCallbackManager sInstance;

    private final Map<String, Map<String, WellebexJSBridgeCallback>> mCallbacks = new HashMap<>();

    public static synchronized HSJSCallbackManager getInstance() {
        if (sInstance == null) {
            sInstance = new HSJSCallbackManager();
        }
        return sInstance;
    }

    public synchronized WellebexJSBridgeCallback getJSCallback(String pageid, String methodName, String callbackId, WebView webView) {
        WellebexJSBridgeCallback callback = new WellebexJSBridgeCallback(callbackId, webView);
        Map<String, WellebexJSBridgeCallback> pageCallbacks = mCallbacks.get(pageid);
        if (pageCallbacks == null) {
            pageCallbacks = new HashMap<>();
            mCallbacks.put(pageid, pageCallbacks);
        }
        pageCallbacks.put(methodName, callback);
        return callback;
    }
}
