/*
 * Launches DDShareActivity once for each DingTalk result code. For each code it checks the toast,
 * the callback recorded through DingDingShareWidget into WeiXinShareWidget.calls, and that the
 * activity finishes.
 */
package com.wellebex.template.ddshare;

import android.app.Activity;
import android.content.Intent;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.wellebex.sharegmu.widget.WeiXinShareWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DDShareActivityTest {
    @Test
    public void eachDingTalkResultCodeIsToastedToldToTheWidgetAndFinishes() {
        // Pairs of result code and expected toast; -6 maps to null, which means no toast and no
        // callback.
        String[][] toasts = {{"0", "分享成功"}, {"-4", "权限阻止"}, {"-3", "发送失败"}, {"-1", "分享失败"},
                {"-5", "暂不支持"}, {"-2", "操作取消"}, {"-6", null}};
        for (String[] codeAndToast : toasts) {
            // Toasts and calls are static, so they are cleared before each code.
            ShadowToast.reset();
            WeiXinShareWidget.calls.clear();
            int code = Integer.parseInt(codeAndToast[0]);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DDShareActivity.class)
                    .putExtra(DDShareApiFactory.EXTRA_ERR_CODE, code);

            Activity activity = Robolectric.buildActivity(DDShareActivity.class, intent).setup().get();

            // getTextOfLatestToast gives null when no toast was shown since the reset.
            assertEquals(codeAndToast[1], ShadowToast.getTextOfLatestToast());
            if (codeAndToast[1] == null) {
                assertTrue(WeiXinShareWidget.calls.isEmpty());
            } else {
                assertEquals(Collections.singletonList("dingtalk " + code), WeiXinShareWidget.calls);
            }
            // The activity finishes for every code, the unknown one included.
            assertTrue(activity.isFinishing());
        }
    }
}
