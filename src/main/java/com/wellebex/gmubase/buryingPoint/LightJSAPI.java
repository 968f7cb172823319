/*
 * Validates the JSON arguments of a script-bridge call and, if they are valid, forwards an
 * analytics event to InformationCollection, reporting the outcome through the plugin callback.
 * Failures use code 10001 for a missing event, 10002 for a badly formatted field and 10004 for an
 * internal error, that is a missing collection service or a JSONException. The callback is static,
 * so the one set on any instance serves all of them, and it must be set before sendEvent because
 * every path calls it.
 */
package com.wellebex.gmubase.buryingPoint;

import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LightJSAPI {
    /**
     * Static, so calling setPluginCallback on one instance replaces the callback used by every
     * instance.
     */
    private static IPluginCallback mPluginCallback = null;
    public void setPluginCallback(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
    }

    public void sendEvent(JSONObject params) {
        try {
            // A null params object or one without an "event" key fails with 10001.
            if (params != null && params.has("event")){
                    /**
                     * 判断event内容是否为空
                     */
                    String event = params.getString("event");
                    // A blank or whitespace-only event name, such as "  ", fails with 10002.
                    if (TextUtils.isEmpty(event.trim())){
                        //[event]不能为空
                        mPluginCallback.sendFailInfoJavascript(null,"10002","参数格式不正确:[event]不能为空");
                    } else {
                        HashMap<String, String> map = new HashMap<String, String>();
                        /**
                         * 如果有attributes判断其是否为JSONObject。
                         * 如果是那么将其添加进map
                         */
                        if (params.has("attributes")){
                            Object attributes = params.get("attributes");
                            // Only a JSON object is accepted; each of its values is read back as a
                            // string under its own key, and a read failure ends in the
                            // JSONException handler.
                            if (attributes instanceof JSONObject){
                                JSONObject attributesObj = params.optJSONObject("attributes");
                                Iterator<String> iter = attributesObj.keys();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    map.put(key, attributesObj.getString(key));
                                }
                            } else {
                                //[attributes]格式不正确
                                mPluginCallback.sendFailInfoJavascript(null,"10002","参数格式不正确:[attributes]");
                                return;
                            }
                        }
                        /**
                         * 判断有无duration字段，有则验证其类型，无则不处理。
                         */
                        long duration = 0;
                        if (params.has("duration")){
                            Object value = params.get("duration");
                            // Only an Integer passes, so a fractional value such as 1.5, which is
                            // parsed as a Double, fails with 10002; without the key the duration
                            // stays 0.
                            if (value instanceof Integer){
                                int durationInt = params.optInt("duration");
                                duration = durationInt;
                            }else {
                                //[duration]格式不正确
                                mPluginCallback.sendFailInfoJavascript(null,"10002","参数格式不正确:[duration]");
                                return;

                            }
                        }
                        /**
                         * 判断InformationCollection对其有效。
                         * 执行上报。回调成功。
                         */
                        JSONObject result = null;
                        // The event is sent only when the collection singleton exists; the success
                        // reply carries a null result object.
                        if (InformationCollection.getInstance() != null){
                            InformationCollection.getInstance().sendEvent(event,map,duration);
                            mPluginCallback.sendSuccessInfoJavascript(result);
                        } else {
                            //API内部错误:埋点服务未设置
                            mPluginCallback.sendFailInfoJavascript(null,"10004","API内部错误:埋点服务未设置");
                        }
                    }
            } else {
                // 缺少必要的参数:[event]
                mPluginCallback.sendFailInfoJavascript(null,"10001","缺少必要的参数:[event]");
            }
        } catch (JSONException e) {
            // A JSON read error anywhere above is reported as 10004 together with the exception
            // message.
            e.printStackTrace();
            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:"+e.getMessage());

        }
    }
}
