/*
 * Gives page JavaScript a single exec entry point. It resolves an action name to a plugin class,
 * creates an instance, hands it a callback bound to the WebView, and calls the method named by the
 * action's last segment with a JSON argument. Page loads feed onPageStarted, which records the
 * origin of the first page and of the current page, and exec refuses calls while the two differ.
 * Every failure goes back to the page through a WellebexJSBridgeCallback with code 10000.
 */
package com.wellebex.plugin;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WellebexJSBridge {

	/**
	 * Used to build callbacks and to read the page id from its tag.
	 */
	private WebView mWebView=null;
	// 首个加载的页面（起始页）的源与当前页面的源：只有与起始页同源的页面能调用原生 API
	private volatile String mOrigin=null;
	/**
	 * Volatile because onPageStarted writes on the main thread, while exec, as a
	 * JavascriptInterface method, runs on a WebView background thread.
	 */
	private volatile String mPageOrigin=null;
	
	public WellebexJSBridge(Context activity, WebView webview) {
		mWebView=webview;
	}

	/** 主框架开始加载 url 时调用（WebViewClient.onPageStarted，主线程）。 */
	public void onPageStarted(String url) {
		Uri uri = Uri.parse(url);
		// The origin is scheme plus authority, so host and port both count and the path is
		// ignored.
		mPageOrigin = uri.getScheme() + "://" + uri.getAuthority();
		// Only the first page started fixes the allowed origin; later navigations just update
		// mPageOrigin.
		if (mOrigin == null) {
			mOrigin = mPageOrigin;
		}
	}


    @JavascriptInterface
    public String exec(String service, String action, String callbackId, String arguments) {
        LogUtils.d("HsJSBridge", "url:" + service + ",action:" + action
                + ",callbackId:" + callbackId + ",argu:" + arguments);
        String ret = "";

        if(TextUtils.isEmpty(action)){
            WellebexJSBridgeCallback cb = new WellebexJSBridgeCallback(callbackId,mWebView);
            cb.sendFailInfoJavascript(null,"10000", "不支持或未集成的API:");
            ret = null;
        }else if(!TextUtils.equals(mOrigin, mPageOrigin)){
            WellebexJSBridgeCallback cb = new WellebexJSBridgeCallback(callbackId,mWebView);
            cb.sendFailInfoJavascript(null,"10000", "不支持或未集成的API:"+action);
            ret = null;
        }else{

            String className = ClassUtil.getClassFromName(action);
            if (className!=null){
                Class clazz = ClassManager.getClass(className);
                if(clazz!=null){
                    String pageid=null;
                    if(mWebView!=null){
                        // The tag must be a String or the cast throws ClassCastException.
                        pageid = (String) mWebView.getTag();
                    }
                    // The method name is the text after the last dot, so quote.getList calls
                    // getList.
                    String methodName = action.substring(action.lastIndexOf(".")+1);
                    Object instance = ClassManager.newInstance(clazz);

                    String returnObject;
                    // push.addEventListener 使用 HSJSCallbackManager 管理的回调
                    if (action.equals("push.addEventListener")) {
                        // push.addEventListener gets a callback from the shared
                        // HSJSCallbackManager, keyed by page id, method name and callback id.
                        // Every other action gets a fresh callback of its own.
                        returnObject = ClassManager.invoke(instance, "setPluginCallback",
                                new Object[]{HSJSCallbackManager.getInstance().getJSCallback(pageid, methodName, callbackId, mWebView)},
                                new Class[]{IPluginCallback.class});
                    } else {
                        returnObject = ClassManager.invoke(instance, "setPluginCallback",
                                new Object[]{new WellebexJSBridgeCallback(callbackId,mWebView)},
                                new Class[]{IPluginCallback.class});
                    }
                    // A null result is reported to the page, but execution continues and the
                    // action method is still invoked.
                    if(returnObject == null){
                        WellebexJSBridgeCallback cb = new WellebexJSBridgeCallback(callbackId,mWebView);
                        cb.sendFailInfoJavascript(null,"10000", "不支持或未集成的API:"+action+"未实现setPluginCallback方法!");
                    }

                    // Malformed argument JSON lands in the catch and is reported with the parser's
                    // message.
                    try {

                        // Missing or literal null arguments become an empty object, so the method
                        // always receives a JSONObject.
                        if(TextUtils.isEmpty(arguments) || arguments.equals("null"))
                            arguments ="{}";
                        JSONObject arg = new JSONObject(arguments);
                        if(!TextUtils.isEmpty(pageid)){
                            // The page id is added to the arguments and overwrites any pageid key
                            // the page sent itself.
                            arg.put("pageid", pageid);
                        }
                        returnObject = ClassManager.invoke(instance, methodName,
                                new Object[]{arg},
                                new Class[]{JSONObject.class});
                        if(returnObject == null){
                            WellebexJSBridgeCallback cb = new WellebexJSBridgeCallback(callbackId,mWebView);
                            cb.sendFailInfoJavascript(null,"10000", "不支持或未集成的API:"+methodName);
                        }
                    } catch (JSONException e) {
                        WellebexJSBridgeCallback cb = new WellebexJSBridgeCallback(callbackId,mWebView);
                        cb.sendFailInfoJavascript(null,"10000", "不支持或未集成的API:"+e.getMessage());

                    }

                }else{
                    WellebexJSBridgeCallback cb = new WellebexJSBridgeCallback(callbackId,mWebView);
                    cb.sendFailInfoJavascript(null,"10000", "不支持或未集成的API:"+action+","+className);
                }
            }else{
                WellebexJSBridgeCallback cb = new WellebexJSBridgeCallback(callbackId,mWebView);
                cb.sendFailInfoJavascript(null,"10000", "不支持或未集成的API:"+action);
            }

        }

        return ret;
    }
}
