/*
 * Dialog base that removes the title bar, sets the shared list layout, closes on an outside touch
 * and then lets subclasses bind their views in initViews.
 */
package com.wellebex.webgmu;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * 底部列表菜单对话框，内容为 R.layout.webgmu_custom_dialog（列表 lv_dialog），子类在 initViews 中绑定列表。
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects a window feature request once
        // content has been added; initViews comes last so that subclasses can find the inflated
        // views.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webgmu_custom_dialog);
        setCanceledOnTouchOutside(true);
        initViews();
    }

    /**
     * 初始化对话框中的视图，由子类实现。
     */
    public void initViews() {
    }

    /**
     * 关闭对话框
     */
    public void closeDialog() {
        if (isShowing()) {
            dismiss();
        }
    }
}
