/*
 * Shows the page's startPage in a WebView and wires that WebView to a native bridge.
 * onCreateContentView builds the WebView, gives it the page id as tag, and registers one
 * WellebexJSBridge instance both as the JavaScript interface and as the receiver of every
 * page-start URL. It then resolves startPage to a loadable URL, which is remote, offline-package
 * or asset. A long press on an image opens the image menu. onDestroyView closes that menu,
 * detaches and destroys the WebView, and clears the field.
 */
package com.wellebex.webgmu;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.gmubase.widget.WebViewFactory;
import com.wellebex.plugin.WellebexJSBridge;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * "web" 模板页：在 WebView 中显示输入参数 startPage，页面 JS 通过 LightJSBridgeNative.exec 调用原生 API（仅限与起始页同源的页面），
 * 结果经 LightJSBridge.callbackFromNative 回到页面。长按图片弹出图片菜单（WebImageClickManager）。
 */
public class WebGmuFragment extends PageBaseFragment {

    private static final String TAG = "WebGmuFragment";
    /** 页面 JS 调用原生 API 所用的对象名 */
    public static final String JS_INTERFACE_NAME = "LightJSBridgeNative";

    /**
     * Created in onCreateContentView and set back to null in onDestroyView, so refreshPage can run
     * when no view exists and must check for null.
     */
    private WebView mWebView;

    @Override
    protected void onInitPage() {
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = WebViewFactory.getWebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // WellebexJSBridge.exec 读取 tag 作为 pageid
        mWebView.setTag(getPageId());
        // The same bridge instance is shared by the WebViewClient and the JavaScript interface, so
        // the URL it gets in onPageStarted is about the page whose JS calls it.
        final WellebexJSBridge bridge = new WellebexJSBridge(getActivity(), mWebView);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                bridge.onPageStarted(url);
            }
        });
        // WebView exposes an added interface only from the next page load on, so it is registered
        // before loadUrl to be visible on the start page.
        mWebView.addJavascriptInterface(bridge, JS_INTERFACE_NAME);
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press; false lets the WebView's default
                // long-press handling run.
                return onImageLongClick();
            }
        });
        // optString gives "" for a missing startPage, and resolveUrl then returns null, so the
        // view is returned with nothing loaded.
        String url = resolveUrl(mInputParam.optString("startPage"));
        LogUtils.d(TAG, "load " + url);
        if (url != null) {
            mWebView.loadUrl(url);
        }
        return mWebView;
    }

    private boolean onImageLongClick() {
        WebView.HitTestResult result = mWebView.getHitTestResult();
        // Only image hits with a non-empty extra, which holds the image URL, open the menu; links,
        // text and empty space fall through.
        if (result == null || TextUtils.isEmpty(result.getExtra())
                || (result.getType() != WebView.HitTestResult.IMAGE_TYPE
                && result.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
            return false;
        }
        try {
            JSONObject image = new JSONObject();
            image.put("image", result.getExtra());
            // The menu receives a JSON object of the form {"image": "<url>"}.
            WebImageClickManager.ImageClick(image);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * http(s)、file:// 等带协议的地址原样使用；相对地址（如 www/index.html）优先取离线包解压目录
     * QII_LOCAL_FILE_PATH/data/ 下的文件（去掉开头的 www/），没有时取 assets 中的同名文件。
     */
    static String resolveUrl(String startPage) {
        if (TextUtils.isEmpty(startPage)) {
            return null;
        }
        if (startPage.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return startPage;
        }
        // Cut at whichever of '?' or '#' comes first. For "www/index.html?tab=news#news", '?' is
        // at 14 and '#' at 23, so end is 14.
        int end = startPage.length();
        for (char c : new char[]{'?', '#'}) {
            int i = startPage.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        String path = startPage.substring(0, end);
        // The suffix keeps the query and fragment, as in "?tab=news#news", and is re-attached to
        // whichever file URL is chosen.
        String suffix = startPage.substring(end);
        // "www/index.html" becomes "index.html", giving QII_LOCAL_FILE_PATH/data/index.html. A
        // path without "www/" is used as is.
        String relative = path.startsWith("www/") ? path.substring(4) : path;
        File local = new File(AppConfig.QII_LOCAL_FILE_PATH, "data/" + relative);
        if (local.isFile()) {
            return "file://" + local.getAbsolutePath() + suffix;
        }
        return "file:///android_asset/" + path + suffix;
    }

    @Override
    public void refreshPage() {
        if (mWebView != null) {
            mWebView.reload();
        }
    }

    @Override
    public void onDestroyView() {
        // The image dialog is closed first so it does not outlive the page.
        WebImageClickManager.destoryDialog();
        if (mWebView != null) {
            // The WebView is removed from its parent before destroy() so that no view hierarchy
            // still holds a destroyed WebView.
            if (mWebView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            mWebView.destroy();
            mWebView = null;
        }
        // super runs last, after the WebView is released.
        super.onDestroyView();
    }
}
