/*
 * Opens other modules from script, then notifies script listeners. openURL wraps a page address
 * into a jsnative gmu address, like push but without animation, cache or history options.
 * openNative maps a target name plus JSON parameters onto the extras each target reads: a Bundle
 * for futurerank, a JSON object otherwise. After the open call, both fire an "event" module event
 * if a listener for it is registered.
 */
package com.wellebex.jsnative.extend.module;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.wellebex.gmubase.manager.GmuManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEventModule extends WXModule {
    private final static String WEEX_ACTION = "com.wellebex.android.intent.action.WEEX";
    private final static String WEEX_CATEGORY = "com.wellebex.android.intent.category.WEEX";
    /**
     * Key under which openNative forwards a follow-up startPage for the block targets.
     */
    private static final String KEY_JSON_START_PAGE = "startPage";


    @JSMethod(uiThread = true)
    public void openURL(String url, String param) {
        // An empty url returns silently; openURL has no callback to report to.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        StringBuilder builder = new StringBuilder();
        if (TextUtils.equals("http", scheme) || TextUtils.equals("https", scheme) || TextUtils.equals("file", scheme)) {
            builder.append(url);
        } else {
            builder.append(url);
        }


        // Stays null when no param is given, and openGmu then receives null for its parameters.
        JSONObject inputParams = null;
        try {
            String openMode = "jsnative";
            if (param != null) {
                inputParams = new JSONObject(param);
                // A param that is not valid JSON, or a landscape value getBoolean cannot read,
                // ends in the catch below: nothing is opened and no event fires.
                if (inputParams.has("landscape") && inputParams.getBoolean("landscape")) {
                    openMode = "jsnativeLandscape";
                }
            }

            GmuManager.getInstance().openGmu(mWXSDKInstance.getContext(), "gmu://" + openMode + "?startPage=" + URLEncoder.encode(builder.toString()), inputParams, null);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Listeners for "event" receive three fixed entries, param1 to param3, each holding its
        // own name as the value.
        if (mWXSDKInstance.checkModuleEventRegistered("event", this)) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("param1", "param1");
            params.put("param2", "param2");
            params.put("param3", "param3");
            mWXSDKInstance.fireModuleEvent("event", this, params);
        }
    }

    private static final String KEY_QII_SORTING_FIELD = "key_qii_sorting_field";//需要排序的字段
    private static final String KEY_QII_FIELDS = "key_qii_fields";//竞价排行的查询字段
    private static final String KEY_QII_SORTING_ORDER_TYPE = "qii_sorting_order_type";//排序的方式，升序或者降序
    private static final String KEY_QII_SORTING_MARKET_TYPE = "qii_sorting_market_type";//竞价排行的股票类型

    private static final String KEY_STOCK_TYPE = "stocktype";//股票类型

    //板块股、个股涨跌
    private static final String KEY_STOCKNAME = "stockName";//股票名
    private static final String KEY_STOCKCODE = "stockCode";//股票代码
    private static final String KEY_STOCK_RISE_COUNT = "riseCount";//股票涨股家数
    private static final String KEY_STOCK_FLAT_COUNT = "flatCount";//股票平盘家数
    private static final String KEY_STOCK_FALL_COUNT = "fallCount";//股票跌股家数

    private static final String KEY_STOCK_PRE_CLOSE_PRICE = "pre_close_price";

    private static final String KEY_STOCK_SPECIAL_MARKET = "special_market";//特殊最小类型

    //打开原生页面
    @JSMethod(uiThread = true)
    public void openNative(String gmu, String params) {
        // An empty target name opens nothing and fires no event.
        if (TextUtils.isEmpty(gmu)) {
            return;
        }
        // extParam is built with fastjson and converted to org.json before opening. bundle stays
        // null unless the target is futurerank. Without params, the target opens with an empty
        // object.
        com.alibaba.fastjson.JSONObject extParam = new com.alibaba.fastjson.JSONObject();
        Bundle bundle = null;
        JSONObject orgExtParam = new JSONObject();
        if (!TextUtils.isEmpty(params)) {
            com.alibaba.fastjson.JSONObject paramObj = JSON.parseObject(params);
            // futurerank takes its settings only from the bundle, so extParam stays empty for it.
            if (gmu.equals("futurerank")) {
                bundle = new Bundle();
                if (paramObj.containsKey("title")) {
                    bundle.putString("title", paramObj.getString("title"));
                }
                if (paramObj.containsKey("relatedIndex")) {
                    bundle.putString("relatedIndex", paramObj.getString("relatedIndex"));
                } else {
                    bundle.putString("relatedIndex", "");
                }

                if (paramObj.containsKey("sortId")) {
                    // Sort ids are uppercased, so "pe" becomes "PE".
                    bundle.putString(KEY_QII_SORTING_FIELD, paramObj.getString("sortId").toUpperCase());
                }
                if (paramObj.containsKey("fields")) {

                    JSONArray fields = paramObj.getJSONArray("fields");
                    // The JSON array is copied element by element into a String[], since the
                    // bundle stores typed arrays.
                    int len = fields.size();
                    String[] fieldsArr = new String[len];
                    for (int i = 0; i < len; i++) {
                        fieldsArr[i] = fields.getString(i);
                    }

                    bundle.putStringArray(KEY_QII_FIELDS, fieldsArr);
                }

                // These values are the same for every futurerank request: sorting type "1",
                // isFromFund "true", and showSpecialTags set.
                bundle.putString(KEY_QII_SORTING_ORDER_TYPE, "1");
                bundle.putString("isFromFund", "true");
                bundle.putBoolean("showSpecialTags", true);
                if (paramObj.containsKey("market")) {
                    // A single market string is wrapped in a one-element array under the market
                    // type key.
                    bundle.putStringArray(KEY_QII_SORTING_MARKET_TYPE, new String[]{paramObj.getString("market")});
                }
            } else if (gmu.equals("block_stocks") || gmu.equals("stock_rank") || gmu.equals("block_rank")) {//板块
                //板块股票和排名，有些同名字段
                if (paramObj.containsKey("title")) {
                    extParam.put("title", paramObj.getString("title"));
                }
                // The block targets share most keys but rename some. block_stocks stores
                // specialMarker as special_market. block_rank stores sortId, markets and orderType
                // as sortIds_, markets_block and orderType_.
                if (paramObj.containsKey("specialMarker")) {
                    if (gmu.equals("block_stocks")) {
                        extParam.put(KEY_STOCK_SPECIAL_MARKET, paramObj.getString("specialMarker"));
                    } else {
                        extParam.put("specialMarker", paramObj.getString("specialMarker"));
                    }
                }
                if (paramObj.containsKey("sortId")) {
                    if (gmu.equals("block_rank")) {
                        extParam.put("sortIds_", paramObj.getString("sortId").toUpperCase());
                    } else {
                        extParam.put("sortId", paramObj.getString("sortId").toUpperCase());
                    }
                }
                if (paramObj.containsKey("markets")) {
                    if (gmu.equals("block_rank")) {
                        extParam.put("markets_block", paramObj.getJSONArray("markets"));
                    } else {
                        extParam.put("markets", paramObj.getJSONArray("markets"));
                    }
                }

                if (paramObj.containsKey("orderType")) {
                    if (gmu.equals("block_rank")) {
                        extParam.put("orderType_", paramObj.getString("orderType"));
                    } else {
                        extParam.put("orderType", paramObj.getString("orderType"));
                    }
                }

                if (paramObj.containsKey("block")) {
                    extParam.put("block", paramObj.getJSONObject("block"));
                }

                //个股
                if (paramObj.containsKey(KEY_STOCKCODE)) {
                    extParam.put(KEY_STOCKCODE, paramObj.getString("stockCode"));
                }

                if (paramObj.containsKey(KEY_STOCKNAME)) {
                    extParam.put(KEY_STOCKNAME, paramObj.getString("stockName"));
                }
                if (paramObj.containsKey("codeType")) {
                    // The script's codeType field is stored under the stocktype key.
                    extParam.put(KEY_STOCK_TYPE, paramObj.getString("codeType"));
                }
                if (paramObj.containsKey(KEY_STOCK_FALL_COUNT)) {
                    extParam.put(KEY_STOCK_FALL_COUNT, paramObj.getString("fallCount"));
                }
                if (paramObj.containsKey(KEY_STOCK_FLAT_COUNT)) {
                    extParam.put(KEY_STOCK_FLAT_COUNT, paramObj.getString("flatCount"));
                }
                if (paramObj.containsKey(KEY_STOCK_RISE_COUNT)) {
                    extParam.put(KEY_STOCK_RISE_COUNT, paramObj.getString("riseCount"));
                }

                if (paramObj.containsKey("preClosePrice")) {
                    // preClosePrice is renamed to pre_close_price; the stock and count fields
                    // above keep their names.
                    extParam.put(KEY_STOCK_PRE_CLOSE_PRICE, paramObj.getString("preClosePrice"));
                }

                if (paramObj.containsKey("startPage")) {
                    extParam.put(KEY_JSON_START_PAGE, paramObj.getString("startPage"));//有需要进行后续跳转的操作，则添加跳转地址
                }

            } else {
                // Any other target receives the script's parameters unchanged.
                extParam = paramObj;
            }

            if (paramObj.containsKey("pageId")) {
                if (!TextUtils.isEmpty(paramObj.getString("pageId")))
                    gmu += "#" + paramObj.getString("pageId");
            }
        }

        try {
            // If the JSON text cannot be read back, orgExtParam keeps its empty default and the
            // open still goes ahead.
            orgExtParam = new JSONObject(extParam.toJSONString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GmuManager.getInstance().openGmu(mWXSDKInstance.getContext(), "gmu://" + gmu, orgExtParam, bundle);

        // The same listener notification as in openURL, sent after openGmu returns.
        if (mWXSDKInstance.checkModuleEventRegistered("event", this)) {
            Map<String, Object> retParams = new HashMap<String, Object>();
            retParams.put("param1", "param1");
            retParams.put("param2", "param2");
            retParams.put("param3", "param3");
            mWXSDKInstance.fireModuleEvent("event", this, retParams);
        }
    }
}
