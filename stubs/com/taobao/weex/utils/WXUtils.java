// Stand-in for the Weex SDK's WXUtils: value conversions for attribute values.
package com.taobao.weex.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class WXUtils {
    /** The value as text, df when null. */
    public static String getString(Object value, String df) {
        return value == null ? df : value.toString();
    }

    /** The JSON object the text holds, null when it is not one. */
    public static JSONObject getJSONObject(String json) {
        try {
            return JSON.parseObject(json);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
