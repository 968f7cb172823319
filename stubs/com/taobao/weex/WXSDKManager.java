// Stand-in for the Weex SDK's WXSDKManager: the render manager, told when an instance is destroyed.
package com.taobao.weex;

import com.taobao.weex.ui.WXRenderManager;

public class WXSDKManager {
    private static final WXSDKManager sInstance = new WXSDKManager();

    private final WXRenderManager mRenderManager = new WXRenderManager();

    public static WXSDKManager getInstance() {
        return sInstance;
    }

    public WXRenderManager getWXRenderManager() {
        return mRenderManager;
    }

    void removeInstance(WXSDKInstance instance) {
        mRenderManager.removeRenderStatement(instance.getInstanceId());
    }
}
