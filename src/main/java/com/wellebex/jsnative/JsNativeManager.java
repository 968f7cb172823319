/*
 * Starts the Weex engine once per process and registers the extension modules and components that
 * JS-native pages refer to by name. getInstance lazily creates one shared manager. init is
 * synchronized and guarded by mInitialized, so it may be called repeatedly, but only the first
 * complete call initializes the engine and registers anything. The strings passed to
 * registerModule and registerComponent are the names pages use, so renaming one breaks any page
 * that refers to it.
 */
package com.wellebex.jsnative;

import android.app.Application;

import com.taobao.weex.WXSDKEngine;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.jsnative.extend.component.WXWebEx;
import com.wellebex.jsnative.extend.component.WxFragmentComponent;
import com.wellebex.jsnative.extend.component.multiPicker.MultiPickerComponent;
import com.wellebex.jsnative.extend.module.LightJSBridge;
import com.wellebex.jsnative.extend.module.NavigatorModule;
import com.wellebex.jsnative.extend.module.ScrollViewModule;
import com.wellebex.jsnative.extend.module.SystemModule;
import com.wellebex.jsnative.extend.module.WXEventModule;
import com.wellebex.jsnative.extend.module.WXWebViewModuleEx;
import com.wellebex.jsnative.extend.module.WebgmuModule;

/**
 * 启动 Weex 引擎（只启动一次），并注册 JSNative 页面可用的扩展模块和组件。
 */
public class JsNativeManager {

    private static final String TAG = "JsNativeManager";

    private static JsNativeManager sInstance;

    /**
     * Set only after every registration has run; if initialize or a registration throws, it stays
     * false and the next init runs the whole sequence again.
     */
    private boolean mInitialized;

    public static synchronized JsNativeManager getInstance() {
        if (sInstance == null) {
            sInstance = new JsNativeManager();
        }
        return sInstance;
    }

    public synchronized void init(Application application) {
        if (mInitialized) {
            return;
        }
        // The engine is initialized before any module or component is registered with it.
        WXSDKEngine.initialize(application);

        WXSDKEngine.registerModule("navigator", NavigatorModule.class);
        WXSDKEngine.registerModule("event", WXEventModule.class);
        WXSDKEngine.registerModule("system", SystemModule.class);
        WXSDKEngine.registerModule("webgmu", WebgmuModule.class);
        WXSDKEngine.registerModule("scrollview", ScrollViewModule.class);
        WXSDKEngine.registerModule("webview", WXWebViewModuleEx.class);
        WXSDKEngine.registerModule("LightJSBridge", LightJSBridge.class);

        WXSDKEngine.registerComponent("fragment", WxFragmentComponent.class);
        WXSDKEngine.registerComponent("multiPicker", MultiPickerComponent.class);
        WXSDKEngine.registerComponent("web", WXWebEx.class);

        mInitialized = true;
        LogUtils.i(TAG, "weex initialized");
    }
}
