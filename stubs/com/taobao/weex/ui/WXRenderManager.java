// Stand-in for the Weex SDK's WXRenderManager: the components of each instance by ref.
package com.taobao.weex.ui;

import com.taobao.weex.ui.component.WXComponent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WXRenderManager {
    private final ConcurrentHashMap<String, Map<String, WXComponent>> mComponents = new ConcurrentHashMap<>();

    public WXComponent getWXComponent(String instanceId, String ref) {
        if (instanceId == null || ref == null) {
            return null;
        }
        Map<String, WXComponent> byRef = mComponents.get(instanceId);
        return byRef == null ? null : byRef.get(ref);
    }

    /** Called by every WXComponent when it is created. */
    public void registerComponent(String instanceId, String ref, WXComponent component) {
        if (instanceId == null || ref == null) {
            return;
        }
        Map<String, WXComponent> byRef = mComponents.get(instanceId);
        if (byRef == null) {
            byRef = new ConcurrentHashMap<>();
            Map<String, WXComponent> known = mComponents.putIfAbsent(instanceId, byRef);
            if (known != null) {
                byRef = known;
            }
        }
        byRef.put(ref, component);
    }

    /** Drops the components of a destroyed instance. */
    public void removeRenderStatement(String instanceId) {
        mComponents.remove(instanceId);
    }
}
