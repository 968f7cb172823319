package com.wellebex.sharegmu.widget;

import java.util.ArrayList;
import java.util.List;

/** The share module's WeChat widget for the tests: records every result the entry activities report. */
public class WeiXinShareWidget {
    /** "wechat 0", "circle -2", "dingtalk -4", "login CODE", in call order. */
    public static final List<String> calls = new ArrayList<>();

    /**
     * The list is static; tests clear it before each case, since entries otherwise pile up across
     * tests.
     */
    public static void callBackFromWXEntry(int errcode) {
        calls.add("wechat " + errcode);
    }
}
