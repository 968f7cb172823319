/*
 * Receives the result of a share sent through the share SDK. onCreate hands the launching intent
 * to the SDK with this activity as handler, and the SDK reports back through onResp with an error
 * code. onResp forwards that code by reflection to a static callBackFromDD(int) on a widget class,
 * shows a centered toast for each known code, then finishes. If the widget class cannot be found,
 * forwarding is skipped with no log.
 */
package com.wellebex.template.ddshare;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDAPIEventHandler;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.BaseReq;
import com.android.dingtalk.share.ddsharemodule.message.BaseResp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DDShareActivity extends Activity implements IDDAPIEventHandler{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API object is created on each launch and not kept, since the activity handles a
        // single response and then closes.
        IDDShareApi ddShareApi = DDShareApiFactory.createDDShareApi( this, null, false);
        ddShareApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        int errCode = baseResp.mErrCode;
        // A code not listed below gets no callback and no toast, but the activity still finishes
        // afterwards.
        switch (errCode) {
            case 0:
                callShareMethod(0);
                showToast(getApplicationContext(), "分享成功");
                break;
            case -4:
                callShareMethod(-4);
                showToast(getApplicationContext(), "权限阻止");
                break;
            case -3:
                callShareMethod(-3);
                showToast(getApplicationContext(), "发送失败");
                break;
            case -1:
                callShareMethod(-1);
                showToast(getApplicationContext(),"分享失败");
                break;
            case -5:
                callShareMethod(-5);
                showToast(getApplicationContext(),"暂不支持");
                break;
            case -2:
                callShareMethod(-2);
                showToast(getApplicationContext(),"操作取消");
                break;
        }
        // Runs for every code, so each launch of this activity handles exactly one response.
        finish();
    }

    /**
     *  消息提示
     */
    public static void showToast(Context ctx, String msg){
        Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
        // Centers the toast on screen, shifted by a y offset of 20.
        toast.setGravity(Gravity.CENTER, 0, 20);
        toast.show();
    }

    /**
     * Forwards the share result code to the widget class, which is looked up by name at run time
     * so this activity needs no compile-time dependency on it.
     */
    private void callShareMethod(int errcode) {

    	try {
            
    		Class<?> clz = Class.forName("com.wellebex.sharegmu.widget.DingDingShareWidget");
    		Method method = clz.getMethod("callBackFromDD", int.class);
    		// The null receiver means callBackFromDD must be a public static method taking one
    		// int.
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
