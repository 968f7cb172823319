/*
 * Maps each JSAPI error code, kept as a string key, to its description; the map is filled once
 * when the class loads.
 */
package com.wellebex.JSAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * JSAPI 的错误码及其说明。
 */
public class JSErrors {

    public static final Map<String, String> ERROR_MAP = new HashMap<>();

    static {
        ERROR_MAP.put("10000", "不支持或未集成的API");
        ERROR_MAP.put("10001", "缺少必要的参数");
        ERROR_MAP.put("10002", "参数格式不正确");
        ERROR_MAP.put("10003", "未找到相应的日历事件");
        ERROR_MAP.put("10004", "API内部错误");
    }
}
