package com.wellebex.JSAPI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 桥（Web 的 WellebexJSBridge、JSNative 的 LightJSBridge）交给 JSAPI 的回调：JSAPI 通过它把结果答复给页面。
 */
public interface IPluginCallback {

    /**
     * Success reply whose result is a single JSON object.
     */
    void sendSuccessInfoJavascript(JSONObject json);

    /**
     * Success reply whose result is a JSON array.
     */
    void sendSuccessInfoJavascript(JSONArray json);

    /**
     * 失败答复，错误说明取自 JSErrors.ERROR_MAP.get(errorCode)，err 为附加说明。
     */
    void sendFailInfoJavascript(JSONObject resultData, String errorCode, String err);

    /**
     * 失败答复，错误说明由调用方给出（resultData），error_no 单独给出。
     */
    void sendFailInfoJavascript(String resultData, String errorCode, String error_no, String err);

    /** 调用方页面的地址。 */
    String getBundleUrl();
}
