// Stand-in for the Weex SDK's WXEnvironment: global settings of the engine.
package com.taobao.weex;

import android.app.Application;

public class WXEnvironment {
    /** Set by WXSDKEngine.initialize. */
    public static Application sApplication;
    public static String sRemoteDebugProxyUrl = "";
    public static boolean sDebugServerConnectable = false;
    /** Last value handed to WXSDKEngine.reload. */
    public static boolean sRemoteDebugMode = false;

    public static Application getApplication() {
        return sApplication;
    }
}
