// Stand-in for the Weex SDK's WXScroller: the scroller element, here a horizontal scroll view.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

public class WXScroller extends WXVContainer<ViewGroup> {
    public WXScroller(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected ViewGroup initComponentHostView(@NonNull Context context) {
        // Always horizontal, unlike the SDK's, which defaults to vertical.
        return new HorizontalScrollView(context);
    }

    /** Scrolls the host view horizontally to the offset (pixels) another element reached. */
    public void followedHorizontalScroll(float offset) {
        if (getHostView() != null) {
            getHostView().scrollTo((int) offset, 0);
        }
    }
}
