/*
 * Receives login and share responses from the messaging SDK. onCreate reads the app id from the
 * "share" module config and, only if it is non-empty, creates the API and hands it the launching
 * intent. onNewIntent reuses that API for later intents. onResp sends the code from a successful
 * auth response to a login class by reflection. Each other listed result code goes to two share
 * widgets along with a toast, and the activity then finishes.
 */
package com.wellebex.template.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.wellebex.gmubase.manager.GmuManager;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	/**
	 * Set only when the config holds a non-empty "wechat_appKey".
	 */
	private String WX_APPID;
	private JSONObject mAppIdConfig=null;
    /**
     * Stays null when there is no usable app id, so no response is ever dispatched and onNewIntent
     * does nothing.
     */
    private IWXAPI api=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try{
            // Any exception on this path, including one from a null config, is printed and leaves
            // api null.
            mAppIdConfig = GmuManager.getInstance().parseGmuConfig("share", null, null).getConfig();
            // Rejects both a missing key and a zero-length value.
            if(mAppIdConfig.has("wechat_appKey")&& mAppIdConfig.optString("wechat_appKey").length()>0){
            	WX_APPID=mAppIdConfig.optString("wechat_appKey");
            	if (api==null){
            		api = WXAPIFactory.createWXAPI(this, WX_APPID, false);
            		api.handleIntent(getIntent(), this);
            	}
            	
            }
        }catch(Exception e){
        	e.printStackTrace();
        }
    	
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent delivered to this reused instance.
        setIntent(intent);
        if (api!=null){
        	api.handleIntent(intent, this);
        }
        
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        int errCode = resp.errCode;
        // An unlisted code skips every callback and toast but still reaches finish below.
        switch (errCode){
            case BaseResp.ErrCode.ERR_OK:
            	// The response type tells a login result apart from a share result that carries
            	// the same success code.
            	if(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH){
            		
            		try {
            			  
            			// The cast holds because the type was checked to be COMMAND_SENDAUTH; no
            			// toast is shown for a login.
            			String code = ((SendAuth.Resp) resp).code;
            			// If the login class is absent, the code is dropped with no log.
            			Class<?> clz = Class.forName("com.wellebex.sharegmu.login.WeiXinLogin");
                		Method method = clz.getMethod("callBackFromWXEntryActivity", String.class);
                		method.invoke(null, code);
                }
                 catch (ClassNotFoundException e) {
                }
                catch (NoSuchMethodException e) {
                	
                	e.printStackTrace();
                }
                catch (InvocationTargetException e) {

                	e.printStackTrace();
                }
                catch (IllegalAccessException e) {

                	e.printStackTrace();
                }
            	}
            	else{
            		callShareMethod(BaseResp.ErrCode.ERR_OK);
            		showToast(getApplicationContext(),"分享成功");
            	}
                break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				// 用户拒绝授权
				showToast(getApplicationContext(),"权限阻止");
				// Unlike the success branch, the error cases show the toast before the callback.
				callShareMethod(BaseResp.ErrCode.ERR_AUTH_DENIED);
				break;
			case BaseResp.ErrCode.ERR_SENT_FAILED:
				showToast(getApplicationContext(),"发送失败");
				callShareMethod(BaseResp.ErrCode.ERR_SENT_FAILED);
				break;
			case BaseResp.ErrCode.ERR_COMM:
				showToast(getApplicationContext(),"分享失败");
				callShareMethod(BaseResp.ErrCode.ERR_COMM);
				break;
			case BaseResp.ErrCode.ERR_UNSUPPORT:
				showToast(getApplicationContext(),"暂不支持");
				callShareMethod(BaseResp.ErrCode.ERR_UNSUPPORT);
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				showToast(getApplicationContext(),"操作取消");
				callShareMethod(BaseResp.ErrCode.ERR_USER_CANCEL);
				break;
        }
        finish();
    }


    /**
     *  消息提示
     */
    public static void showToast(Context ctx, String msg){
        Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 20);
        toast.show();
    }

    /**
     * Reports one result code to two widget classes in turn, each through a public static method
     * taking an int.
     */
    private  void  callShareMethod(int errcode ){

        try {
            
    		Class<?> clz = Class.forName("com.wellebex.sharegmu.widget.WeiXinShareWidget");
    		Method method = clz.getMethod("callBackFromWXEntry", int.class);
    		method.invoke(null, errcode);
    		
    		// If the first class is missing or its call throws, control jumps to a catch block, so
    		// this second widget is reached only after the first call succeeds.
    		clz = Class.forName("com.wellebex.sharegmu.widget.FriendsCircleShareWidget");
    		method = clz.getMethod("callBackFromCircle", int.class);
    		method.invoke(null, errcode);
        }
         catch (ClassNotFoundException e) {
        }
        catch (NoSuchMethodException e) {
        	
        	e.printStackTrace();
        }
        catch (InvocationTargetException e) {

        	e.printStackTrace();
        }
        catch (IllegalAccessException e) {

        	e.printStackTrace();
        }
    }
}
