// Stand-in for the Weex SDK's WXSDKManager: the live instances by id and the render manager.
package com.taobao.weex;

import com.taobao.weex.ui.WXRenderManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WXSDKManager {
    private static final WXSDKManager sInstance = new WXSDKManager();

    private final WXRenderManager mRenderManager = new WXRenderManager();
    private final Map<String, WXSDKInstance> mInstances = new ConcurrentHashMap<>();

    public static WXSDKManager getInstance() {
        return sInstance;
    }

    public WXRenderManager getWXRenderManager() {
        return mRenderManager;
    }

    public WXSDKInstance getSDKInstance(String instanceId) {
        return instanceId == null ? null : mInstances.get(instanceId);
    }

    /** Instances created and not yet destroyed. */
    public List<WXSDKInstance> getAllInstances() {
        return new ArrayList<>(mInstances.values());
    }

    void addInstance(WXSDKInstance instance) {
        mInstances.put(instance.getInstanceId(), instance);
    }

    void removeInstance(WXSDKInstance instance) {
        mInstances.remove(instance.getInstanceId());
        mRenderManager.removeRenderStatement(instance.getInstanceId());
    }
}
