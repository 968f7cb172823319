/*
 * Passes the script's decision on whether a web component may start loading a URL back to the
 * WXWebEx found by options.ref. Other component types, or no component, are ignored.
 */
package com.wellebex.jsnative.extend.module;

import android.text.TextUtils;

import com.wellebex.jsnative.extend.component.WXWebEx;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.module.WXWebViewModule;

import java.util.Map;

public class WXWebViewModuleEx extends WXWebViewModule {

    @JSMethod
    public void shouldStartLoad(Map options, boolean result) {
        String ref = "";
        if (null != options && options.containsKey("ref")) {
            ref = (String) options.get("ref");
        }
        WXComponent component = WXSDKManager.getInstance().getWXRenderManager().getWXComponent(mWXSDKInstance.getInstanceId(), ref);
        if (component instanceof WXWebEx) {
            if (null != options && options.containsKey("url")) {
                String url = ((String) options.get("url"));
                // The url is forwarded only when it is non-empty and result is true. The call with
                // a null url follows in every WXWebEx case.
                if(!TextUtils.isEmpty(url) && result){
                    ((WXWebEx) component).shouldOverrideUrl(url, result);
                }
            }
            ((WXWebEx) component).shouldOverrideUrl(null, result);
        }
    }
}
