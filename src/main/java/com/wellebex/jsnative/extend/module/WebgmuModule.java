package com.wellebex.jsnative.extend.module;

import com.wellebex.gmubase.manager.GmuManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import java.net.URLEncoder;

public class WebgmuModule extends WXModule {

    //WebgmuModule--Web相关
    //openWebView--打开Web

    @JSMethod(uiThread = true)
    public void openWebView(String url) {
        // Opens the url in the web gmu as an encoded startPage. url must be non-null, since
        // URLEncoder.encode throws on null.
        GmuManager.getInstance().openGmu(mWXSDKInstance.getContext(), "gmu://web?startPage=" + URLEncoder.encode(url), null, null);
    }

}
