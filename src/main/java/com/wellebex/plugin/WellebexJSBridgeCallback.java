/*
 * Carries one callback id and a WebView, and delivers plugin results to the page by running
 * LightJSBridge.callbackFromNative in that WebView. Each send method wraps its payload in an
 * object with an info block, plus data when given, and posts it as message 6002 to a main-thread
 * Handler. That Handler builds the javascript: URL and loads it. Nothing is posted when the
 * callback id is empty, and nothing is loaded when the WebView is null.
 */
package com.wellebex.plugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.JSAPI.JSErrors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WellebexJSBridgeCallback implements IPluginCallback{

	private String callbackId;
	private WebView mWebView=null;

    /**
     * Volatile because the posted main-thread runnable writes it while getBundleUrl may read it
     * from any thread; it stays null until that runnable has run.
     */
    private volatile String bundleUrl = null;


    public WellebexJSBridgeCallback(String cbid,WebView webview) {
        super();
		callbackId = cbid;
		mWebView = webview;
        if(mWebView!=null){
            // WebView.getUrl must be called on the main thread, so the read is posted there
            // instead of being done on the constructing thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable(){

                @Override
                public void run() {
                    bundleUrl = mWebView.getUrl();
                }});
        }
	}

	@Override
	public void sendSuccessInfoJavascript(JSONObject json) {
        JSONObject result = new JSONObject();

        try {
            JSONObject info = new JSONObject();
            info.put("error_code", "0");
            info.put("error_message", "success");
            result.put("info", info);
            // An empty object is treated like null and leaves out the data key.
            if (json!=null && !json.toString().equals("{}")) {
                result.put("data", json);
            }
            if(!TextUtils.isEmpty(callbackId)) {
                Message msg=Message.obtain();
                msg.what=6002;
                msg.obj=result;
                doInUIThread.sendMessage(msg);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
	}
	
	@Override
	public void sendSuccessInfoJavascript(JSONArray json) {
        JSONObject result = new JSONObject();

        try {
            JSONObject info = new JSONObject();
            info.put("error_code", "0");
            info.put("error_message", "success");
            result.put("info", info);
            // Unlike the JSONObject overload, an empty array is still sent as data.
            if (json != null) {
                result.put("data", json);
            }
            if (!TextUtils.isEmpty(callbackId)) {
                Message msg = Message.obtain();
                msg.what = 6002;
                msg.obj = result;
                doInUIThread.sendMessage(msg);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
	}

	@Override
	public void sendFailInfoJavascript(JSONObject resultData,String errorCode, String err) {
        JSONObject result = new JSONObject();

        try {
            JSONObject info = new JSONObject();
            info.put("error_code", errorCode);
            info.put("error_no", errorCode);
            // error_info comes from the JSErrors table; when the code has no entry, putting null
            // removes the key.
            info.put("error_info", JSErrors.ERROR_MAP.get(errorCode));
            info.put("error_extinfo", err);
            result.put("info", info);
            if (!TextUtils.isEmpty(callbackId)) {
                Message msg = Message.obtain();
                msg.what = 6002;
                msg.obj = result;
                doInUIThread.sendMessage(msg);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
	}

	@Override
	public void sendFailInfoJavascript(String resultData,String errorCode, String error_no, String err) {
        JSONObject result = new JSONObject();

        try {
            JSONObject info = new JSONObject();
            info.put("error_code", errorCode);
            info.put("error_no", error_no);
            // In this overload the caller supplies error_info directly instead of a table lookup.
            info.put("error_info", resultData);
            info.put("error_extinfo", err);
            result.put("info", info);
            if (!TextUtils.isEmpty(callbackId)) {
                Message msg = Message.obtain();
                msg.what = 6002;
                msg.obj = result;
                doInUIThread.sendMessage(msg);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
	}

	@Override
	public String getBundleUrl(){
        return bundleUrl;
	}

    public WebView getmWebView() {
        return mWebView;
    }

    public void setmWebView(WebView mWebView) {
        this.mWebView = mWebView;
    }
	
	/**
	 * Initialized as a field, so it exists before the constructor body runs; posting through it
	 * lets the send methods be called from any thread.
	 */
	Handler doInUIThread = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg != null && msg.what == 6002){
				try {
					JSONObject result=(JSONObject)msg.obj;
					if(mWebView!=null){
						// JSONObject.quote turns the callback id into an escaped JavaScript string
						// literal, and the result JSON is spliced in as an object literal.
						final String exec = "javascript:LightJSBridge.callbackFromNative("+JSONObject.quote(callbackId)+","+result.toString()+")";
						mWebView.loadUrl(exec);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
}
