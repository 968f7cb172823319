package com.wellebex.sharegmu.widget;

/** The share module's WeChat moments widget for the tests. */
public class FriendsCircleShareWidget {
    /**
     * Records "circle CODE" in WeiXinShareWidget.calls, keeping call order across widgets.
     */
    public static void callBackFromCircle(int errcode) {
        WeiXinShareWidget.calls.add("circle " + errcode);
    }
}
