/*
 * A Weex component that hosts an Android fragment inside a LinearLayout given a generated view id.
 * initComponentHostView creates that layout first. Later the "fragmentname" property reaches
 * setFragment through setProperty. setFragment loads the fragment class by reflection, fills its
 * argument Bundle from a parsed GMU config, and swaps it into the layout through the activity's
 * support FragmentManager. The "show" property repeats the replace and attach on the stored
 * fragment, and both fragment paths cast the context to FragmentActivity, so the component only
 * works under such an activity.
 */
package com.wellebex.jsnative.extend.component;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.ResUtil;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WxFragmentComponent extends WXComponent {
    /**
     * Container whose id is the target of every fragment transaction here; it is created in
     * initComponentHostView, so setFragment and showFragment depend on that having run first.
     */
    protected LinearLayout mContent;
    //存储fragment
    protected PageBaseFragment mfragment;

    public WxFragmentComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected View initComponentHostView(@NonNull Context context) {
        Log.e("WxFragmentComponent","initComponentHostView begin");

        mContent = new LinearLayout(context);

        // Fills the parent with weight 1 so the fragment gets the whole component area; the
        // generated id set next is required because FragmentTransaction.replace finds its
        // container by view id.
        mContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

        //for fragment ID
        mContent.setId( ResUtil.generateId());
        Log.d("WxFragmentComponent","setFragment end");

        return mContent;
    }

    @Override
    protected boolean setProperty(String key, Object param) {
        Log.d("WxFragmentComponent","setProperty, key="+key);
        boolean result;

        // "fragmentname" is consumed here and reports true even when the value is null or not a
        // string, so the base class never sees it; every other key is passed to the base
        // implementation.
        switch (key) {
            case "fragmentname":
                String src = WXUtils.getString(param, null);
                if (src != null) {
                    setFragment(src);
                }
                result = true;
                break;
            default:
                result = super.setProperty(key, param);
                break;
        }

        return result;
    }

    @WXComponentProp(name = "fragmentname")
    public void setFragment(String fragment){

        Log.d("WxFragmentComponent","setFragment="+fragment);
        // Only the name "globalquote" is recognised; any other name is just logged and leaves
        // mfragment as it was.
        if("globalquote".equals(fragment))
        {
            try {
                // The fragment class is looked up by name, so this code compiles without a direct
                // reference to it; if the class is absent a short toast is shown and the method
                // returns before touching any fragment transaction.
                Class<?> clazz = Class.forName("com.wellebex.quotationgmu.QuotationGmuFragment");
                mfragment = (PageBaseFragment) clazz.newInstance();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(getContext(),"请编译配置中加载行情组件！",Toast.LENGTH_SHORT).show();
                return;
            } catch (InstantiationException e) {
                e.printStackTrace();
                return;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return;
            }

            JSONObject extraParam = new JSONObject();
            Bundle bundle = new Bundle();

            try {
                // The container id goes into the config so it records where the fragment is
                // placed; a JSONException is only printed, and parsing then continues with
                // whatever keys were already put.
                extraParam.put("containerId", mContent.getId());
                extraParam.put("pageid","weex.globalquote");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            GmuConfig gmuConfig = GmuManager.getInstance().parseGmuConfig("globalquote", "weex.globalquote",extraParam);
            if (!bundle.containsKey("bundle_key_gmu_config")) {
                bundle.putParcelable("bundle_key_gmu_config", gmuConfig);
            }

            // The config's input parameters are stored in the arguments as a JSON string, not as a
            // JSONObject.
            JSONObject inputParams = gmuConfig.getInputParams();
            bundle.putSerializable("bundle_key_gmu_input_params", inputParams.toString());

            bundle.putBoolean("bundle_key_is_page", false);
            mfragment.setArguments(bundle);

            // Throws ClassCastException if the component's context is not a FragmentActivity.
            FragmentManager fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // replace removes whatever fragment sits in the container and adds this one;
            // commitAllowingStateLoss lets the commit run even after the activity has saved its
            // state, at the cost of losing the change if that state is restored.
            transaction.replace(mContent.getId(), mfragment);
            transaction.attach(mfragment);
            transaction.commitAllowingStateLoss();
        }
        else
        {
            Log.e("WxFragmentComponent","setFragment is error name");
        }
    }

    @WXComponentProp(name = "show")
    public void showFragment(Boolean show){

        Log.d("WxFragmentComponent","showFragment="+show.toString());

        // Only true acts; false leaves the fragment in place. Here commit() is used, which throws
        // IllegalStateException if the activity has already saved its state, unlike the call in
        // setFragment.
        if(show)
        {
            FragmentManager fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(mContent.getId(), mfragment);
            transaction.attach(mfragment);
            transaction.commit();
        }
    }

}
