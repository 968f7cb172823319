/*
 * Routes a dotted action string from script to a plugin class through reflection. A new instance
 * receives a callback that wraps the script callback. The text after the last dot names the method
 * that gets the parsed JSON arguments.
 */
package com.wellebex.jsnative.extend.module;

import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.jsnative.extend.module.lightJSBridge.LightJSAPICallback;
import com.wellebex.plugin.ClassManager;
import com.wellebex.plugin.ClassUtil;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.utils.WXLogUtils;

import org.json.JSONObject;

public class LightJSBridge extends WXModule {

    private String TAG = "LightJSBridge";

    @JSMethod(uiThread = false)
    public void call(String action, String args, JSCallback callback) {
        WXLogUtils.d(TAG, "call action = " + action + ",args=" + args);
        if (TextUtils.isEmpty(action)) {
            WXLogUtils.e(TAG, "param action is null");
            return;
        }

        String className = null;
        // An action with the "head." prefix goes to HeadModule. Other actions are resolved by
        // ClassUtil, and a null result ends the call without invoking the callback.
        if (action.startsWith("head.")) {
            className = "com.wellebex.jsnative.extend.module.HeadModule";
        } else {
            className = ClassUtil.getClassFromName(action);
        }

        if (className != null) {
            Class cl = ClassManager.getClass(className);
            Object obj = ClassManager.newInstance(cl);
            LightJSAPICallback jsCallback = new LightJSAPICallback(callback, mWXSDKInstance);
            ClassManager.invoke(obj, "setPluginCallback", new Object[]{jsCallback}, new Class[]{IPluginCallback.class});
            try {
                // Empty args, or the literal text "null", become an empty object, so the target
                // method is always called with a JSONObject.
                JSONObject arg = TextUtils.isEmpty(args) || args.equals("null") ? new JSONObject("{}") : new JSONObject(args);
                // For "head.getInfo" this gives "getInfo", which is looked up with a single
                // JSONObject parameter type.
                String execAction = action.substring(action.lastIndexOf(".") + 1);
                ClassManager.invoke(obj, execAction, new Object[]{arg}, new Class[]{JSONObject.class});
            } catch (Exception e) {
                e.printStackTrace();
                jsCallback.sendFailInfoJavascript(null, "10002", e.getMessage());
            }
        }

    }
}
