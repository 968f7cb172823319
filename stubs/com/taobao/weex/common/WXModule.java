// Stand-in for the Weex SDK's WXModule: base of the JS-callable modules; keeps its instance and event listeners.
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WXModule {
    /** The page instance that called the module; set when the module object is created. */
    public WXSDKInstance mWXSDKInstance;

    private final Map<String, List<JSCallback>> mEventCallbacks = new ConcurrentHashMap<>();

    /** JS registers for a module event; WXSDKInstance.fireModuleEvent answers the callback. */
    public synchronized void addEventListener(String eventName, JSCallback callback) {
        List<JSCallback> list = mEventCallbacks.get(eventName);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            mEventCallbacks.put(eventName, list);
        }
        list.add(callback);
    }

    public List<JSCallback> getEventCallbacks(String eventName) {
        List<JSCallback> list = eventName == null ? null : mEventCallbacks.get(eventName);
        return list == null ? Collections.<JSCallback>emptyList() : new ArrayList<>(list);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
