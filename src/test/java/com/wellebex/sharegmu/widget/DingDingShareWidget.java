package com.wellebex.sharegmu.widget;

/** The share module's DingTalk widget for the tests. */
public class DingDingShareWidget {
    /**
     * Records "dingtalk CODE" in WeiXinShareWidget.calls, keeping call order across widgets.
     */
    public static void callBackFromDD(int errcode) {
        WeiXinShareWidget.calls.add("dingtalk " + errcode);
    }
}
