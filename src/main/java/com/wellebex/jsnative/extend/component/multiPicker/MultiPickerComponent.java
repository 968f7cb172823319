/*
 * A Weex component that shows one to three cascading wheel columns built from a JSON "pickerData"
 * property. setProperty reads "columns" and "data", builds one ArrayAdapter per column starting at
 * the indices held in location, and recreates the wheels on each update. Column two lists the
 * "values" of the selected column-one entry, and column three lists the "values" of the selected
 * column-two entry. Listeners reset lower columns to 0 when a higher one moves and report moves as
 * "selectedChange" events, with two flags silencing events caused by those resets.
 * setSelectedIndex only stores start indices for the next "pickerData"; getSelectedItem reads the
 * live wheels.
 */
package com.wellebex.jsnative.extend.component.multiPicker;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.wellebex.gmubase.utils.ResUtil;
import com.wellebex.jsnative.R;
import com.wellebex.jsnative.extend.component.multiPicker.widget.OnWheelChangedListener;
import com.wellebex.jsnative.extend.component.multiPicker.widget.WheelView;
import com.wellebex.jsnative.extend.component.multiPicker.widget.adapters.ArrayAdapter;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXUtils;

import java.util.HashMap;
import java.util.Map;

public class MultiPickerComponent extends WXComponent{

    /**
     * Start index per column; it is only read while "pickerData" is processed, so setSelectedIndex
     * must be called before that property arrives to have an effect.
     */
    private int[] location = new int[]{0, 0, 0};
    /**
     * Column count parsed from "columns"; visibility and getSelectedItem treat any value of 3 or
     * more as three columns.
     */
    private int multinum = 1;
    /**
     * Set when column one resets a nonzero column two; column two's listener then clears the flag
     * instead of firing "selectedChange", and column three's listener clears it too.
     */
    private Boolean changeEvent_1 = false;
    /**
     * Same role for column three, set when column one or two resets it from a nonzero index;
     * column three's listener clears both flags instead of emitting an event.
     */
    private Boolean changeEvent_2 = false;

    protected LinearLayout mContent;
    /**
     * Saved when the host view is built and used for every adapter and wheel, so "pickerData"
     * needs initComponentHostView to have run first.
     */
    protected Context mcontext;

    private WheelView WheelView_1;
    private WheelView WheelView_2;
    private WheelView WheelView_3;

    /**
     * Current item lists of columns one to three; jsonarray keeps the whole "data" array in two-
     * and three-column mode so the listeners can look up children of the newly selected parent.
     */
    private JSONArray multipicker1;
    private JSONArray multipicker2;
    private JSONArray multipicker3;
    private JSONArray jsonarray;

    /**
     * Despite their names these adapters hold columns one, two and three.
     */
    private ArrayAdapter hourAdapter;
    private ArrayAdapter minuteAdapter;
    private ArrayAdapter secondsAdapter;

    public MultiPickerComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected View initComponentHostView(@NonNull Context context) {
        mcontext = context;
        mContent = new LinearLayout(context);
        mContent.setId( ResUtil.generateId());
        return mContent;
    }

    @Override
    protected boolean setProperty(String key, Object param) {

        if("pickerData".equals(key)){

            JSONObject paramobject = null;

            if (param instanceof String) {
                paramobject = WXUtils.getJSONObject((String) param);
            } else if (param instanceof JSONObject) {
                paramobject = (JSONObject) param;
            }

            if (paramobject != null) {
                // "columns" is read as a string and parsed, so a non-numeric value throws
                // NumberFormatException.
                multinum = Integer.parseInt(paramobject.getString("columns"));
                if(multinum ==1){
                    // In one-column mode each element of "data" is an object and only its "key" is
                    // shown.
                    multipicker1 = paramobject.getJSONArray("data");
                    String[] keys1 = new String[multipicker1.size()];
                    for (int i = 0; i < multipicker1.size(); i++) {
                        keys1[i] = multipicker1.getJSONObject(i).getString("key");
                    }
                    hourAdapter =new ArrayAdapter(mcontext, keys1, location[0]);
                    hourAdapter.setTextSize((int)mcontext.getResources().getDimension(R.dimen.wheeltextsize));
                    hourAdapter.setTextColor(Color.parseColor("#c64a79"));
                }else if(multinum ==2){
                    jsonarray = paramobject.getJSONArray("data");
                    String[] keys1 = new String[jsonarray.size()];
                    for (int i = 0; i < jsonarray.size(); i++) {
                        keys1[i] = jsonarray.getJSONObject(i).getString("key");
                    }
                    hourAdapter =new ArrayAdapter(mcontext, keys1, location[0]);
                    hourAdapter.setTextSize((int)mcontext.getResources().getDimension(R.dimen.wheeltextsize));
                    hourAdapter.setTextColor(Color.parseColor("#c64a79"));

                    // In two-column mode column two is the plain string array "values" of the
                    // parent at location[0]. For example, data [{key:"A",values:["a1","a2"]}] with
                    // location[0]=0 shows a1 and a2.
                    multipicker2 = jsonarray.getJSONObject(location[0]).getJSONArray("values");
                    String[] keys2 = new String[multipicker2.size()];
                    for (int i = 0; i < multipicker2.size(); i++) {
                        keys2[i] = multipicker2.getString(i);
                    }
                    minuteAdapter =new ArrayAdapter(mcontext, keys2, location[1]);
                    minuteAdapter.setTextSize((int)mcontext.getResources().getDimension(R.dimen.wheeltextsize));
                    minuteAdapter.setTextColor(Color.parseColor("#c64a79"));
                }else if(multinum ==3){
                    jsonarray = paramobject.getJSONArray("data");
                    String[] keys1 = new String[jsonarray.size()];
                    for (int i = 0; i < jsonarray.size(); i++) {
                        keys1[i] = jsonarray.getJSONObject(i).getString("key");
                    }
                    hourAdapter =new ArrayAdapter(mcontext, keys1, location[0]);
                    hourAdapter.setTextSize((int)mcontext.getResources().getDimension(R.dimen.wheeltextsize));
                    hourAdapter.setTextColor(Color.parseColor("#c64a79"));

                    // In three-column mode the middle level holds objects, so their "key" is shown
                    // here, while their own "values" feed column three.
                    multipicker2 = jsonarray.getJSONObject(location[0]).getJSONArray("values");
                    String[] keys2 = new String[multipicker2.size()];
                    for (int i = 0; i < multipicker2.size(); i++) {
                        keys2[i] = multipicker2.getJSONObject(i).getString("key");
                    }
                    minuteAdapter =new ArrayAdapter(mcontext, keys2, location[1]);
                    minuteAdapter.setTextSize((int)mcontext.getResources().getDimension(R.dimen.wheeltextsize));
                    minuteAdapter.setTextColor(Color.parseColor("#c64a79"));

                    // Column three is the string "values" of column two's entry at location[1]
                    // under parent location[0].
                    multipicker3 = jsonarray.getJSONObject(location[0]).getJSONArray("values").getJSONObject(location[1]).getJSONArray("values");
                    String[] keys3 = new String[multipicker3.size()];
                    for (int i = 0; i < multipicker3.size(); i++) {
                        keys3[i] = multipicker3.getString(i);
                    }
                    secondsAdapter =new ArrayAdapter(mcontext, keys3, location[2]);
                    secondsAdapter.setTextSize((int)mcontext.getResources().getDimension(R.dimen.wheeltextsize));
                    secondsAdapter.setTextColor(Color.parseColor("#c64a79"));
                }
            }

            LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            mLayoutParams.gravity = Gravity.CENTER;

            // New wheels are created on every "pickerData" update; they replace the old ones in mContent.
            WheelView_1 = new WheelView(mcontext);
            WheelView_2 = new WheelView(mcontext);
            WheelView_3 = new WheelView(mcontext);

            WheelView_1.setLayoutParams(mLayoutParams);
            WheelView_2.setLayoutParams(mLayoutParams);
            WheelView_3.setLayoutParams(mLayoutParams);

            // Each wheel shows three rows.
            WheelView_1.setVisibleItems(3);
            WheelView_2.setVisibleItems(3);
            WheelView_3.setVisibleItems(3);

            // Unused wheels are still added to mContent but set GONE, so they take no layout
            // space.
            if (multinum==1){
                WheelView_1.setVisibility(View.VISIBLE);
                WheelView_2.setVisibility(View.GONE);
                WheelView_3.setVisibility(View.GONE);
            }
            if (multinum==2){
                WheelView_1.setVisibility(View.VISIBLE);
                WheelView_2.setVisibility(View.VISIBLE);
                WheelView_3.setVisibility(View.GONE);
            }
            if (multinum>=3){
                WheelView_1.setVisibility(View.VISIBLE);
                WheelView_2.setVisibility(View.VISIBLE);
                WheelView_3.setVisibility(View.VISIBLE);
            }
            WheelView_1.setViewAdapter(hourAdapter);
            WheelView_2.setViewAdapter(minuteAdapter);
            WheelView_3.setViewAdapter(secondsAdapter);

            // Applies the stored start indices as the initial selection of each column.
            WheelView_1.setCurrentItem(location[0]);
            WheelView_2.setCurrentItem(location[1]);
            WheelView_3.setCurrentItem(location[2]);

            mContent.removeAllViews();
            // LinearLayout defaults to horizontal orientation, so the order of addView gives the
            // left-to-right column order.
            mContent.addView(WheelView_1);
            mContent.addView(WheelView_2);
            mContent.addView(WheelView_3);

            WheelView_1.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    // Column one moved: column two is reset to 0, and its list is rebuilt from the
                    // newly selected parent's "values".
                    if (multinum==2){

                        if (WheelView_2.getCurrentItem()!=0){
                            changeEvent_1=true;
                        }
                        WheelView_2.setCurrentItem(0);

                        // Reads the new current item of column one to pick the parent whose
                        // children fill column two.
                        multipicker2 = jsonarray.getJSONObject(WheelView_1.getCurrentItem()).getJSONArray("values");
                        String[] keys2 = new String[multipicker2.size()];
                        for (int i = 0; i < multipicker2.size(); i++) {
                            keys2[i] = multipicker2.getString(i);
                        }
                        minuteAdapter =new ArrayAdapter(mcontext, keys2, 0);
                        minuteAdapter.setTextSize((int)mcontext.getResources().getDimension(R.dimen.wheeltextsize));
                        minuteAdapter.setTextColor(Color.parseColor("#c64a79"));
                        WheelView_2.setViewAdapter(minuteAdapter);
                    }
                    if (multinum >=3){
                        if (WheelView_2.getCurrentItem()!=0){
                            changeEvent_1=true;
                        }
                        if (WheelView_3.getCurrentItem()!=0){
                            changeEvent_2=true;
                        }
                        WheelView_2.setCurrentItem(0);
                        WheelView_3.setCurrentItem(0);

                        multipicker2 = jsonarray.getJSONObject(WheelView_1.getCurrentItem()).getJSONArray("values");
                        String[] keys2 = new String[multipicker2.size()];
                        for (int i = 0; i < multipicker2.size(); i++) {
                            keys2[i] = multipicker2.getJSONObject(i).getString("key");
                        }
                        minuteAdapter =new ArrayAdapter(mcontext, keys2, 0);
                        minuteAdapter.setTextSize((int)mcontext.getResources().getDimension(R.dimen.wheeltextsize));
                        minuteAdapter.setTextColor(Color.parseColor("#c64a79"));

                        // Column three is rebuilt from the first child (index 0) of the new
                        // parent, matching the reset of column two to 0.
                        multipicker3 = jsonarray.getJSONObject(WheelView_1.getCurrentItem()).getJSONArray("values").getJSONObject(0).
                                getJSONArray("values");
                        String[] keys3 = new String[multipicker3.size()];
                        for (int i = 0; i < multipicker3.size(); i++) {
                            keys3[i] = multipicker3.getString(i);
                        }
                        secondsAdapter =new ArrayAdapter(mcontext, keys3, 0);
                        secondsAdapter.setTextSize((int)mcontext.getResources().getDimension(R.dimen.wheeltextsize));
                        secondsAdapter.setTextColor(Color.parseColor("#c64a79"));
                        WheelView_2.setViewAdapter(minuteAdapter);
                        WheelView_3.setViewAdapter(secondsAdapter);
                    }

                    // Fired after the lower columns are reset, carrying column "one" and its new
                    // index; resets of the lower columns are reported by no event of their own
                    // when the flags are set.
                    Map<String, Object> params = new HashMap<>();
                    params.put("column", "one");
                    params.put("index", WheelView_1.getCurrentItem());
                    fireEvent("selectedChange", params);
                }
            });

            WheelView_2.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    // Emits only for a user move; when the move came from column one's reset the
                    // flag is cleared instead. Example: column two on 4 and column one moves, so
                    // the flag is set, column two goes to 0, and this branch clears it without an
                    // event.
                    if (!changeEvent_1){
                        Map<String, Object> params = new HashMap<>();
                        params.put("column", "two");
                        params.put("index", WheelView_2.getCurrentItem());
                        fireEvent("selectedChange", params);
                    }else {
                        changeEvent_1=false;
                    }
                    // With three columns, a move of column two resets column three to 0 and
                    // rebuilds it from the children of the current column-one and column-two pair.
                    if (multinum >=3){
                        if (WheelView_3.getCurrentItem()!=0){
                            changeEvent_2=true;
                        }
                        WheelView_3.setCurrentItem(0);

                        multipicker3 = jsonarray.getJSONObject(WheelView_1.getCurrentItem()).getJSONArray("values").
                                getJSONObject(WheelView_2.getCurrentItem()).getJSONArray("values");
                        String[] keys3 = new String[multipicker3.size()];
                        for (int i = 0; i < multipicker3.size(); i++) {
                            keys3[i] = multipicker3.getString(i);
                        }
                        secondsAdapter =new ArrayAdapter(mcontext, keys3, 0);
                        secondsAdapter.setTextSize((int)mcontext.getResources().getDimension(R.dimen.wheeltextsize));
                        secondsAdapter.setTextColor(Color.parseColor("#c64a79"));
                        WheelView_3.setViewAdapter(secondsAdapter);
                    }
                }
            });

            WheelView_3.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    // Either flag means this change came from a cascade reset, so both are cleared
                    // and nothing is emitted.
                    if (!changeEvent_1&&!changeEvent_2){
                        Map<String, Object> params = new HashMap<>();
                        params.put("column", "three");
                        params.put("index", WheelView_3.getCurrentItem());
                        fireEvent("selectedChange", params);
                    }else {
                        changeEvent_1=false;
                        changeEvent_2=false;
                    }
                }
            });
        }
        // After the "pickerData" handling every key, that one included, is also passed to the base
        // class, and its result is returned.
        return super.setProperty(key, param);
    }

    /**
     * Returns the current indices as strings in column order, one entry per shown column, read
     * from the wheels rather than from location.
     */
    @JSMethod(uiThread = false)
    public void getSelectedItem(JSCallback callback) {
        JSONArray selectedItems = new JSONArray();
        if (multinum==1){
            selectedItems.add(WheelView_1.getCurrentItem()+"");
        }
        if (multinum==2){
            selectedItems.add(WheelView_1.getCurrentItem()+"");
            selectedItems.add(WheelView_2.getCurrentItem()+"");
        }
        if (multinum >=3){
            selectedItems.add(WheelView_1.getCurrentItem()+"");
            selectedItems.add(WheelView_2.getCurrentItem()+"");
            selectedItems.add(WheelView_3.getCurrentItem()+"");
        }
        callback.invoke(selectedItems);
    }

    @JSMethod(uiThread = false)
    public void setSelectedIndex(JSONArray jsonArray) {
        // Arrays of length 1 to 3 overwrite that many leading entries of location; null or other
        // lengths are ignored. Entries go through toString, so 2 and "2" both work; [1,3] gives
        // location {1,3,unchanged}.
        if (jsonArray!=null&&jsonArray.size()==1){
            location[0] =Integer.parseInt(jsonArray.get(0).toString());
        }else if (jsonArray!=null&&jsonArray.size()==2){
            location[0] =Integer.parseInt(jsonArray.get(0).toString());
            location[1] =Integer.parseInt(jsonArray.get(1).toString());
        }else if (jsonArray!=null&&jsonArray.size()==3){
            location[0] =Integer.parseInt(jsonArray.get(0).toString());
            location[1] =Integer.parseInt(jsonArray.get(1).toString());
            location[2] =Integer.parseInt(jsonArray.get(2).toString());
        }
    }
}
