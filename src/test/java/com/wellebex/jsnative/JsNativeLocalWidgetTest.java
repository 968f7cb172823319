package com.wellebex.jsnative;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.wellebex.servicegmu.UpdatesTestKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static com.wellebex.servicegmu.UpdatesTestKit.read;
import static com.wellebex.servicegmu.UpdatesTestKit.waitFor;
import static com.wellebex.servicegmu.UpdatesTestKit.write;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JsNativeLocalWidgetTest {
    private UpdatesTestKit kit;

    @Before
    public void setUp() throws Exception {
        kit = new UpdatesTestKit();
    }

    @After
    public void tearDown() {
        kit.server.stop();
    }

    @Test
    public void httpPageWithALocalCopyLoadsTheLocalFileAndStartsTheWidgetUpdate() throws Exception {
        write(kit.backend, "widgets/w5/app.native.js", "served");
        File local = write(kit.app.getFilesDir(), "data/w5/app.native.js", "local");

        kit.openJsNative(kit.server.getBaseUrl() + "/w5/app.native.js?a=1#/home");

        List<WXSDKInstance> instances = WXSDKManager.getInstance().getAllInstances();
        WXSDKInstance instance = instances.get(instances.size() - 1);
        assertEquals(local.getAbsolutePath(), instance.getBundleUrl());
        assertEquals("local", instance.getTemplate());
        File update = new File(kit.app.getFilesDir(), "webTemp/w5/app.native.js");
        waitFor("the widget update", update::isFile);
        assertEquals("served", read(update));
    }
}
