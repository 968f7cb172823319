/*
 * Weex component that shows its src in a WebView and hands every in-page navigation to JavaScript
 * before loading it. The WebViewClient cancels each navigation, remembers its URL in mPendingUrl
 * and fires a shouldStartLoad event. The page's answer comes back through shouldOverrideUrl, which
 * loads the URL or drops it. The src property may arrive before or after the host view is created,
 * so both setUrl and initComponentHostView load it.
 */
package com.wellebex.jsnative.extend.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * Weex 的 web 组件：在 WebView 中显示 src。页面内发起的跳转先交给 JS 决定：组件发出
 * "shouldStartLoad" 事件（参数 url）并暂停这次跳转，JS 通过 webview 模块的 shouldStartLoad
 * 答复，WXWebViewModuleEx 再调用 shouldOverrideUrl 放行或丢弃。
 */
public class WXWebEx extends WXComponent<WebView> {

    private WebView mWebView;
    private String mSrc;
    /** 等待 JS 答复的跳转地址。 */
    private String mPendingUrl;

    public WXWebEx(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected WebView initComponentHostView(@NonNull Context context) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the latest navigation is kept; a second one that comes before the answer
                // replaces it.
                mPendingUrl = url;
                Map<String, Object> params = new HashMap<>();
                params.put("url", url);
                fireEvent("shouldStartLoad", params);
                // Returning true stops the WebView from loading now; the load happens only if
                // shouldOverrideUrl later allows it.
                return true;
            }
        });
        if (mSrc != null) {
            webView.loadUrl(mSrc);
        }
        mWebView = webView;
        return webView;
    }

    @WXComponentProp(name = "src")
    public void setUrl(String url) {
        mSrc = url;
        if (url != null && mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * JS 的答复：allowed 且给出 url 时加载该地址；url 为 null 时对等待中的跳转作答（allowed 则加载，否则丢弃）。
     */
    public void shouldOverrideUrl(String url, boolean allowed) {
        // An answer that brings its own URL still clears the pending one, so a pending URL is
        // answered at most once.
        String target = url != null ? url : mPendingUrl;
        mPendingUrl = null;
        if (allowed && target != null && mWebView != null) {
            mWebView.loadUrl(target);
        }
    }
}
