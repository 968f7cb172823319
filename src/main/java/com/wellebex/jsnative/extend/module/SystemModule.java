/*
 * Exposes device helpers to script: a short text tip, a landscape or portrait switch for the
 * hosting activity, and a debug hook that starts a scan on the current page. Each runs on the UI
 * thread and works through the instance's context or the page manager.
 */
package com.wellebex.jsnative.extend.module;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.ToastDialog;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.jsnative.CommonJsNativeFragment;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

/**
 * SystemModule--系统相关
 * showTip--提示消息
 *
 */
public class SystemModule extends WXModule {

    @JSMethod(uiThread = true)
    public void showTip(String message, JSCallback callback) {
        Log.d("SystemModule", "showTip message = " + message);
        //OPPO 机型使用弹框显示提示
        if ("OPPO".equals(android.os.Build.MANUFACTURER)) {
            ToastDialog.show(mWXSDKInstance.getContext(), message, false, null);
            ToastDialog.setAutoDismiss(true, 1500);
        } else {
            Toast.makeText(mWXSDKInstance.getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }


    @JSMethod(uiThread = true)
    public void setLandscape(boolean landscape, JSCallback callback) {
        Log.d("SystemModule", "setLandscape landscape = " + landscape);
        Activity context = (Activity) mWXSDKInstance.getContext();
        // Landscape also turns on immersive mode, which requires the context to be a
        // PageBaseActivity. Going back to portrait does not turn immersive mode off.
        if (landscape) {
            ((PageBaseActivity)context).setImmersiveMode(true);
            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The instance records the forced orientation for both values.
        mWXSDKInstance.setIsForceLandScape(landscape);

    }

    @JSMethod(uiThread = true)
    public void debug(JSCallback callback) {
        Log.d("SystemModule", "debug");
        Activity context = (Activity) mWXSDKInstance.getContext();
        // The page type is checked before the cast, so debug does nothing on other page types.
        if (HybridCore.getInstance().getPageManager().getCurrentPage() instanceof CommonJsNativeFragment)
            ((CommonJsNativeFragment) HybridCore.getInstance().getPageManager().getCurrentPage()).scan();
    }
}
