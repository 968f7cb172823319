/*
 * Adapts JSAPI results to a Weex JS callback. Each success or failure is built as an org.json
 * object with an info block, plus an optional data field for successes, then reparsed with
 * fastjson and handed to the JS page. The callback is invoked with keep-alive, so one JSAPI call
 * can answer many times. The callback and the instance are also exposed, so HeadModule can answer
 * button clicks directly and reach the calling page.
 */
package com.wellebex.jsnative.extend.module.lightJSBridge;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.JSAPI.JSErrors;
import com.wellebex.gmubase.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LightJSBridge 交给 JSAPI 的回调：结果按 WellebexJSBridgeCallback 的格式（info + data）
 * 通过 Weex 的 JSCallback 答复给 JS 页面。
 */
public class LightJSAPICallback implements IPluginCallback {

    private static final String TAG = "LightJSAPICallback";

    private final JSCallback mCallback;
    private final WXSDKInstance mInstance;

    public LightJSAPICallback(JSCallback callback, WXSDKInstance instance) {
        mCallback = callback;
        mInstance = instance;
    }

    @Override
    public void sendSuccessInfoJavascript(JSONObject json) {
        try {
            JSONObject result = successResult();
            // An empty object, whose text is {}, is left out, so the answer then carries only
            // info.
            if (json != null && !json.toString().equals("{}")) {
                result.put("data", json);
            }
            answer(result);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.toString());
        }
    }

    @Override
    public void sendSuccessInfoJavascript(JSONArray json) {
        try {
            JSONObject result = successResult();
            // Unlike the object form, an empty array is still sent as data.
            if (json != null) {
                result.put("data", json);
            }
            answer(result);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.toString());
        }
    }

    @Override
    public void sendFailInfoJavascript(JSONObject resultData, String errorCode, String err) {
        // The error code doubles as error_no and selects the error text from JSErrors.ERROR_MAP.
        sendFail(errorCode, errorCode, JSErrors.ERROR_MAP.get(errorCode), err);
    }

    @Override
    public void sendFailInfoJavascript(String resultData, String errorCode, String error_no, String err) {
        // Here the caller supplies error_no separately, and resultData becomes error_info.
        sendFail(errorCode, error_no, resultData, err);
    }

    /** The Weex callback itself, for answers in their own form (e.g. header button clicks, see HeadModule). */
    public JSCallback getJSCallback() {
        return mCallback;
    }

    /** The Weex instance of the calling page. */
    public WXSDKInstance getInstance() {
        return mInstance;
    }

    @Override
    public String getBundleUrl() {
        return mInstance == null ? null : mInstance.getBundleUrl();
    }

    /**
     * Failures carry only info, never data. org.json drops a key whose value is null, so a code
     * missing from ERROR_MAP leaves error_info out of the answer.
     */
    private void sendFail(String errorCode, String errorNo, String errorInfo, String err) {
        try {
            JSONObject info = new JSONObject();
            info.put("error_code", errorCode);
            info.put("error_no", errorNo);
            info.put("error_info", errorInfo);
            info.put("error_extinfo", err);
            JSONObject result = new JSONObject();
            result.put("info", info);
            answer(result);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.toString());
        }
    }

    /**
     * Success always has error_code "0" with error_message "success", while failures use
     * error_info for their text.
     */
    private static JSONObject successResult() throws JSONException {
        JSONObject info = new JSONObject();
        info.put("error_code", "0");
        info.put("error_message", "success");
        JSONObject result = new JSONObject();
        result.put("info", info);
        return result;
    }

    /** 一个 JSAPI 可能多次答复（如事件监听），故保留回调。 */
    private void answer(JSONObject result) {
        if (mCallback != null) {
            mCallback.invokeAndKeepAlive(JSON.parseObject(result.toString()));
        }
    }
}
