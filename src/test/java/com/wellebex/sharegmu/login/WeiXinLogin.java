package com.wellebex.sharegmu.login;

import com.wellebex.sharegmu.widget.WeiXinShareWidget;

/** The share module's WeChat login for the tests. */
public class WeiXinLogin {
    public static void callBackFromWXEntryActivity(String code) {
        WeiXinShareWidget.calls.add("login " + code);
    }
}
