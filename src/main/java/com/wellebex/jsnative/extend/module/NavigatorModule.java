/*
 * Handles navigation requests from script. push turns a JSON request into a gmu address plus
 * animation, cache and history options and opens it through GmuManager. pop goes back through the
 * page manager and then applies the requested transition. reload refreshes the current page. push
 * and pop report their outcome to script through the string codes below.
 */
package com.wellebex.jsnative.extend.module;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.jsnative.CommonJsNativeFragment;
import com.wellebex.jsnative.R;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.appfram.navigator.WXNavigatorModule;
import com.taobao.weex.bridge.JSCallback;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigatorModule extends WXNavigatorModule {
    private static final String URL = "url";
    private static final String ANIMATED = "animated";
    /**
     * Result strings handed to the script callback: success, failure after the request was read,
     * and an empty request.
     */
    public static final String MSG_SUCCESS = "WX_SUCCESS";
    public static final String MSG_FAILED = "WX_FAILED";
    public static final String MSG_PARAM_ERR = "WX_PARAM_ERR";

    @Override
    @JSMethod(uiThread = true)
    public void push(String param, final JSCallback callback) {
        try {
            // An empty request is rejected before parsing, and it is the only case answered with
            // MSG_PARAM_ERR.
            if (TextUtils.isEmpty(param)) {
                if (callback != null)
                    callback.invoke(MSG_PARAM_ERR);
                return;
            }

            JSONObject inputParams = new JSONObject(param);
            // getString throws when the url key is absent, which lands in the outer catch and
            // answers MSG_FAILED. An empty url string gets the same answer from the final else.
            String url = inputParams.getString(URL);

            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                StringBuilder builder = new StringBuilder();
                if (TextUtils.equals("http", scheme) || TextUtils.equals("https", scheme) || TextUtils.equals("file", scheme)) {
                    builder.append(url);
                } else {
                    builder.append(url);
                }


                try {
                    String openMode = "jsnative";
                    if (param != null) {
                        // A missing landscape key keeps "jsnative". A value that getBoolean cannot
                        // read throws and is answered with MSG_FAILED by the catch below.
                        if (inputParams.has("landscape") && inputParams.getBoolean("landscape")) {
                            openMode = "jsnativeLandscape";
                        }
                        //添加动画
                        if (!inputParams.optBoolean(ANIMATED, true)) {
                            inputParams.put("prepage_anim_out", "null");
                            inputParams.put("anim_in", "null");
                        } else {
                            //如果有动画，那么需要使用提供的动画
                            if (inputParams.has("animationType")) {
                                String animType = inputParams.optString("animationType", "");
                                if (!TextUtils.isEmpty(animType)) {
                                    //此处要注意，当前是页面A,下一个是页面B,那么，B页面的位置和大小如果采用动画，则A页面是不需要任何动画的
                                    //而A页面的动画，B页面也是不需要的
                                    if ("top".equals(animType.toLowerCase())) {
                                        inputParams.put("prepage_anim_out", "hlgb_slide_out_null");
                                        inputParams.put("anim_in", "hlgb_slide_in_top");
                                        inputParams.put("nextpage_anim_in", "hlgb_slide_out_null");
                                        inputParams.put("anim_out", "hlgb_slide_out_top");
                                    } else if ("bottom".equals(animType.toLowerCase())) {
                                        inputParams.put("prepage_anim_out", "hlgb_slide_out_null");
                                        inputParams.put("anim_in", "hlgb_slide_in_bottom");
                                        inputParams.put("nextpage_anim_in", "hlgb_slide_out_null");
                                        inputParams.put("anim_out", "hlgb_slide_out_bottom");
                                    } else if ("left".equals(animType.toLowerCase())) {
                                        inputParams.put("prepage_anim_out", "hlgb_slide_out_null");
                                        inputParams.put("anim_in", "hlgb_slide_in_left");
                                        inputParams.put("nextpage_anim_in", "hlgb_slide_out_null");
                                        inputParams.put("anim_out", "hlgb_slide_out_right");
                                    } else if ("right".equals(animType.toLowerCase())) {
                                        inputParams.put("prepage_anim_out", "hlgb_slide_out_null");
                                        inputParams.put("anim_in", "hlgb_slide_in_right");
                                        inputParams.put("nextpage_anim_in", "hlgb_slide_out_null");
                                        inputParams.put("anim_out", "hlgb_slide_out_left");
                                    } else {
                                        inputParams.put("prepage_anim_out", "null");
                                        inputParams.put("anim_in", "null");
                                    }
                                }
                            }
                        }
                    }

                    final Bundle bundle = new Bundle();
                    // The cache flag reaches the bundle only when the request contains the key;
                    // otherwise the bundle has no cache entry.
                    if (inputParams.has("cache")) {
                        if (inputParams.optBoolean("cache", true)) {
                            bundle.putBoolean("bundle_key_need_cache", true);
                        } else {
                            bundle.putBoolean("bundle_key_need_cache", false);
                        }
                    }

                    if (inputParams.has("history")) {
                        // The flag is inverted: history false writes pop_history true, and history
                        // true writes false.
                        if (!inputParams.optBoolean("history", true)) {//history是历史堆栈，即是否可以被返回回去的
                            bundle.putBoolean("bundle_key_pop_history", true);
                        } else {
                            bundle.putBoolean("bundle_key_pop_history", false);
                        }
                    }
                    GmuManager.getInstance().openGmu(mWXSDKInstance.getContext(), "gmu://" + openMode + "?startPage=" + URLEncoder.encode(builder.toString()), inputParams, bundle);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.invoke(MSG_FAILED);
                    }
                    return;
                }

                // Success is reported as soon as openGmu returns without an exception.
                if (callback != null) {
                    callback.invoke(MSG_SUCCESS);
                }
            } else {
                if (callback != null) {
                    callback.invoke(MSG_FAILED);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.invoke(MSG_FAILED);
            }
            e.printStackTrace();
        }
    }

    @Override
    @JSMethod(uiThread = true)
    public void pop(String param, final JSCallback callback) {
        // Defaults are to animate with the platform's own transition. A missing, empty or
        // unparsable param keeps them.
        boolean animated = true;
        String animType = "";
        // Captured before back() runs, so the override below targets the activity that was current
        // when pop was called.
        Activity activity = (PageBaseActivity) HybridCore.getInstance().getPageManager().getCurrentActivity();
        try {
            if (!TextUtils.isEmpty(param)) {
                JSONObject options = new JSONObject(param);

                animated = options.optBoolean(ANIMATED, true);
                if(options.has("animationType")){
                    animType = options.optString("animationType");
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // overridePendingTransition is called after back() because Android applies it to the
        // transition started just before it.
        HybridCore.getInstance().getPageManager().back();
        if (!animated) {
            activity.overridePendingTransition(0, 0);
        } else {
            //如果有动画，那么需要使用提供的动画
            if (!TextUtils.isEmpty(animType)) {
                //此处要注意，当前是页面A,下一个是页面B,那么，B页面的位置和大小如果采用动画，则A页面是不需要任何动画的
                //而A页面的动画，B页面也是不需要的
                if ("top".equals(animType.toLowerCase())) {
                    // "top" and "bottom" set only an exit animation (0 means none). "left" and
                    // "right" set both entry and exit slides. An unknown direction turns both off.
                    activity.overridePendingTransition(0,  R.anim.hlgb_slide_out_bottom);
                } else if ("bottom".equals(animType.toLowerCase())) {
                    activity.overridePendingTransition(0,  R.anim.hlgb_slide_out_top);
                } else if ("left".equals(animType.toLowerCase())) {
                    activity.overridePendingTransition(R.anim.hlgb_slide_in_left,  R.anim.hlgb_slide_out_right);
                } else if ("right".equals(animType.toLowerCase())) {
                    activity.overridePendingTransition(R.anim.hlgb_slide_in_right,  R.anim.hlgb_slide_out_left);
                } else {
                    activity.overridePendingTransition(0, 0);
                }
            }
        }

        // Success is reported whether or not the param parsed.
        if (callback != null) {
            callback.invoke(MSG_SUCCESS);
        }
    }


    /**
     * The current page is cast to CommonJsNativeFragment before it is refreshed, so reload needs
     * that page type.
     */
    @JSMethod(uiThread = true)
    public void reload() {
        ((CommonJsNativeFragment) HybridCore.getInstance().getPageManager().getCurrentPage()).refreshCurrenPage();
    }
}
