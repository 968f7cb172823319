package com.wellebex.gmubase.network;

import com.wellebex.servicegmu.UpdatesTestKit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import static com.wellebex.servicegmu.UpdatesTestKit.read;
import static com.wellebex.servicegmu.UpdatesTestKit.waitFor;
import static com.wellebex.servicegmu.UpdatesTestKit.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LightRequestHelperTest {
    private UpdatesTestKit kit;
    private final LightRequestHelper helper = LightRequestHelper.getInstance();

    @Before
    public void setUp() throws Exception {
        kit = new UpdatesTestKit();
    }

    @After
    public void tearDown() {
        kit.server.stop();
    }

    /** The answer the callback got on the main looper (null for a failed call). */
    private static JSONObject answer(Consumer<LightRequestCallback> call) throws Exception {
        final Object[] result = new Object[1];
        final boolean[] done = new boolean[1];
        call.accept(param -> {
            result[0] = param;
            done[0] = true;
        });
        waitFor("an answer", () -> done[0]);
        return (JSONObject) result[0];
    }

    @Test
    public void requestRequestGetDownloadAndUploadReachTheConfiguredGateways() throws Exception {
        write(kit.backend, "packs/abc/1.0/app.native.js", "abc");
        write(kit.backend, "widgets/w1/index.js", "w1");
        File files = kit.app.getFilesDir();

        JSONObject list = answer(cb -> helper.request("deploygw", "/as/v2/build/apppkg/list",
                json("{\"h5AppIds\":[\"abc\"]}"), cb));
        assertEquals("1.0", list.optJSONObject("data").optJSONObject("abc").optString("version"));

        JSONObject manifest = answer(cb -> helper.requestGet("flowgw", "/as/v2/build/flow/manifest",
                json("{\"id\":\"w1\"}"), cb));
        assertEquals("index.js", manifest.optJSONObject("data").optJSONArray("files").optJSONObject(0).optString("src"));

        String zipPath = new File(files, "dl/abc.zip").getPath();
        JSONObject download = answer(cb -> helper.download("deploygw", "/packs/abc/1.0.zip", zipPath, null, cb));
        assertEquals(zipPath, download.optString("filePath"));
        try (ZipFile zip = new ZipFile(zipPath)) {
            assertNotNull(zip.getEntry("app.native.js"));
        }

        String log = write(files, "a.log", "log line").getPath();
        JSONObject upload = answer(cb -> helper.upload("loggw", "/cs/v2/applog/upload_log/4000000000072024010110",
                log, new JSONObject(), cb));
        assertEquals(0, upload.optInt("err_no", -1));
        assertEquals("log line", read(new File(kit.backend, "logs/uploads/7/4000000000072024010110_a.log")));
    }

    @Test
    public void failedCallsAnswerNull() throws Exception {
        write(kit.backend, "widgets/w1/index.js", "not json");
        String target = new File(kit.app.getFilesDir(), "dl/missing.zip").getPath();
        // an error status, an answer that is not JSON, a missing file to download or to upload
        assertNull(answer(cb -> helper.request("deploygw", "/no/such/function", new JSONObject(), cb)));
        assertNull(answer(cb -> helper.requestGet(null, kit.server.getBaseUrl() + "/w1/index.js", null, cb)));
        assertNull(answer(cb -> helper.download("deploygw", "/packs/none/1.0.zip", target, null, cb)));
        assertFalse(new File(target).exists());
        assertNull(answer(cb -> helper.upload("loggw", "/cs/v2/applog/upload_log/1", target, null, cb)));
        // no server at all
        kit.server.stop();
        assertNull(answer(cb -> helper.request("deploygw", "/as/v2/build/apppkg", new JSONObject(), cb)));
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
