// Stand-in for the Weex SDK's WXNavigatorModule: push/pop through the app's IActivityNavBarSetter.
package com.taobao.weex.appfram.navigator;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class WXNavigatorModule extends WXModule {

    @JSMethod(uiThread = true)
    public void push(String param, JSCallback callback) {
        IActivityNavBarSetter setter = WXSDKEngine.getActivityNavBarSetter();
        // When the setter is absent or refuses, Weex opens the URL itself; this stub fails.
        answer(callback, setter != null && setter.push(param));
    }

    @JSMethod(uiThread = true)
    public void pop(String param, JSCallback callback) {
        IActivityNavBarSetter setter = WXSDKEngine.getActivityNavBarSetter();
        answer(callback, setter != null && setter.pop(param));
    }

    private static void answer(JSCallback callback, boolean done) {
        if (callback != null) {
            callback.invoke(done ? "WX_SUCCESS" : "WX_FAILED");
        }
    }
}
