// Stand-in for the Weex SDK's WXSDKEngine: keeps the registered modules and components by name; runs no JS.
package com.taobao.weex;

import android.app.Application;
import android.content.Context;

import com.taobao.weex.appfram.navigator.IActivityNavBarSetter;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WXSDKEngine {
    private static final Map<String, Class<? extends WXModule>> sModules = new ConcurrentHashMap<>();
    private static final Map<String, Class<? extends WXComponent>> sComponents = new ConcurrentHashMap<>();
    private static IActivityNavBarSetter sNavBarSetter;

    public static void initialize(Application application) {
        WXEnvironment.sApplication = application;
    }

    public static boolean registerModule(String moduleName, Class<? extends WXModule> moduleClass) {
        if (moduleName == null || moduleClass == null) {
            return false;
        }
        sModules.put(moduleName, moduleClass);
        return true;
    }

    public static boolean registerComponent(String type, Class<? extends WXComponent> clazz) {
        if (type == null || clazz == null) {
            return false;
        }
        sComponents.put(type, clazz);
        return true;
    }

    /** The module class registered under the name, null when none. */
    public static Class<? extends WXModule> getModuleClass(String moduleName) {
        return sModules.get(moduleName);
    }

    /** The component class registered for the type, null when none. */
    public static Class<? extends WXComponent> getComponentClass(String type) {
        return sComponents.get(type);
    }

    public static void setActivityNavBarSetter(IActivityNavBarSetter setter) {
        sNavBarSetter = setter;
    }

    public static IActivityNavBarSetter getActivityNavBarSetter() {
        return sNavBarSetter;
    }

    /** The real engine restarts its JS framework here; the stand-in has none and keeps the mode. */
    public static void reload(Context context, boolean remoteDebug) {
        WXEnvironment.sRemoteDebugMode = remoteDebug;
    }
}
