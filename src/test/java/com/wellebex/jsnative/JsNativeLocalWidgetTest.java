/*
 * Checks that an http page URL whose widget has a copy in files/data renders that local copy at
 * once. Opening it also downloads the served version into webTemp, for a later load.
 * UpdatesTestKit provides the app, a backend directory and a server that serves it.
 */
package com.wellebex.jsnative;

import com.taobao.weex.WXSDKInstance;
import com.wellebex.servicegmu.UpdatesTestKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.wellebex.servicegmu.UpdatesTestKit.read;
import static com.wellebex.servicegmu.UpdatesTestKit.waitFor;
import static com.wellebex.servicegmu.UpdatesTestKit.write;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JsNativeLocalWidgetTest {
    /**
     * The kit owns the server, which tearDown stops.
     */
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
        // The server's version of widget w5, with text that differs from the local copy so that
        // each can be told apart.
        write(kit.backend, "widgets/w5/app.native.js", "served");
        File local = write(kit.app.getFilesDir(), "data/w5/app.native.js", "local");

        WXSDKInstance instance = JsnPages.instance((CommonJsNativeFragment)
                kit.openJsNative(kit.server.getBaseUrl() + "/w5/app.native.js?a=1#/home"));
        assertEquals(local.getAbsolutePath(), instance.getBundleUrl());
        assertEquals("local", instance.getTemplate());
        File update = new File(kit.app.getFilesDir(), "webTemp/w5/app.native.js");
        // The update is downloaded in the background, so the test polls until the file exists.
        waitFor("the widget update", update::isFile);
        assertEquals("served", read(update));
    }
}
