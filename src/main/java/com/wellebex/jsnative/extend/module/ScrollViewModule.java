/*
 * Forwards a horizontal scroll offset from script to the component found by ref in this instance.
 * A ref that does not resolve to a WXScroller is ignored.
 */
package com.wellebex.jsnative.extend.module;

import com.taobao.weex.WXSDKManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXScroller;

public class ScrollViewModule extends WXModule {
    @JSMethod(uiThread = true)
    public void followedHorizontalScroll(String ref, float offset) {
        WXComponent scrollview = WXSDKManager.getInstance().getWXRenderManager().getWXComponent(mWXSDKInstance.getInstanceId(), ref);
        if (scrollview instanceof WXScroller) {
            ((WXScroller) scrollview).followedHorizontalScroll(offset);
        }
    }

}
