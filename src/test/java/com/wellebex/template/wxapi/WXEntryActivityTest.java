/*
 * Tests how WXEntryActivity handles WeChat responses. response() builds an intent with type and
 * error-code extras, and writeShareConfig controls wechat_appKey in files/gmu/share.gmu. Each test
 * checks the toast, the calls recorded in WeiXinShareWidget.calls and whether the activity
 * finishes. setUp starts the hybrid framework, tears down GmuManager and clears the recorded
 * calls, so every test begins without state left by others.
 */
package com.wellebex.template.wxapi;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.sharegmu.widget.WeiXinShareWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Before
    public void setUp() throws Exception {
        HybridCore.initHybridFramework(RuntimeEnvironment.getApplication());
        GmuManager.getInstance().destroyGmuManager();
        WeiXinShareWidget.calls.clear();
    }

    @Test
    public void aShareResultWithTheAppKeyIsToastedToldToTheWidgetsAndFinishes() throws Exception {
        // A non-empty app key is needed for the response to be handled at all.
        writeShareConfig("{\"config\":{\"wechat_appKey\":\"wx0123\"}}");

        Activity activity = launch(response(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, 0));

        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // A share result reaches both the chat widget and the moments widget, in that order.
        assertEquals(Arrays.asList("wechat 0", "circle 0"), WeiXinShareWidget.calls);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachErrorCodeHasItsToastAndALoginCodeGoesToTheLoginClass() throws Exception {
        writeShareConfig("{\"config\":{\"wechat_appKey\":\"wx0123\"}}");
        // Pairs of error code and expected toast; each share code also reaches both widgets.
        String[][] toasts = {{"-4", "权限阻止"}, {"-3", "发送失败"}, {"-1", "分享失败"}, {"-5", "暂不支持"},
                {"-2", "操作取消"}};
        for (String[] codeAndToast : toasts) {
            WeiXinShareWidget.calls.clear();
            int code = Integer.parseInt(codeAndToast[0]);
            Activity activity = launch(response(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, code));
            assertEquals(codeAndToast[1], ShadowToast.getTextOfLatestToast());
            assertEquals(Arrays.asList("wechat " + code, "circle " + code), WeiXinShareWidget.calls);
            assertTrue(activity.isFinishing());
        }

        // The toast is reset so that the null check below sees only the login launch.
        ShadowToast.reset();
        WeiXinShareWidget.calls.clear();
        // A SENDAUTH response passes its code only to WeiXinLogin, which records "login <code>",
        // and shows no toast.
        Activity login = launch(response(ConstantsAPI.COMMAND_SENDAUTH, 0).putExtra(WXAPIFactory.EXTRA_CODE, "auth-1"));
        assertEquals(Collections.singletonList("login auth-1"), WeiXinShareWidget.calls);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());

        // An unknown code gets no toast and no callback, but still finishes; so does a new intent.
        WeiXinShareWidget.calls.clear();
        // The controller is kept so that a second intent can be delivered to the same activity.
        ActivityController<WXEntryActivity> unknown =
                Robolectric.buildActivity(WXEntryActivity.class, response(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, -6)).setup();
        assertTrue(unknown.get().isFinishing());
        assertTrue(WeiXinShareWidget.calls.isEmpty());
        // newIntent is handled like a launch, so -2 shows its toast.
        unknown.newIntent(response(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, -2));
        assertEquals("操作取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAnAppKeyTheResponseIsIgnored() throws Exception {
        // null deletes the config file; the second case has an empty key. Both must be ignored.
        for (String share : new String[]{null, "{\"config\":{\"wechat_appKey\":\"\"}}"}) {
            writeShareConfig(share);
            ActivityController<WXEntryActivity> controller =
                    Robolectric.buildActivity(WXEntryActivity.class, response(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, 0)).setup();
            // A new intent is ignored too.
            controller.newIntent(response(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, 0));
            // Without a key the activity stays open, unlike every handled case.
            assertFalse(controller.get().isFinishing());
            assertNull(ShadowToast.getTextOfLatestToast());
            assertTrue(WeiXinShareWidget.calls.isEmpty());
        }
    }

    private static Intent response(int type, int errCode) {
        // Both the type and the error code are read from the intent's extras.
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra(WXAPIFactory.EXTRA_TYPE, type).putExtra(WXAPIFactory.EXTRA_ERR_CODE, errCode);
    }

    private static Activity launch(Intent intent) {
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    /** Writes files/gmu/share.gmu, the share config the activity reads; null removes it. */
    private static void writeShareConfig(String json) throws Exception {
        // The same path is rewritten or deleted by each call, so the last call sets the config the
        // next launch reads.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gmu/share.gmu");
        file.getParentFile().mkdirs();
        if (json == null) {
            file.delete();
        } else {
            Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        }
    }
}
