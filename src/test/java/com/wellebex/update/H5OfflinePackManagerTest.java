/*
 * Checks how H5OfflinePackManager turns a URL on a mapped virtual domain into a local file URL,
 * using a domain map saved in shared preferences before each test. It creates version folders step
 * by step under the app's "stream" folder: first none, then the recent version, then the current
 * one. It also checks getVirtualDomain and isSync against the same map.
 */
package com.wellebex.update;

import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.servicegmu.OfflineUpdateManager;
import com.wellebex.servicegmu.UpdatesTestKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class H5OfflinePackManagerTest {
    private UpdatesTestKit kit;
    /**
     * Holds "<h5AppId>/<version>" folders; whether a folder exists decides which match the manager
     * returns.
     */
    private File stream;

    @Before
    public void setUp() throws Exception {
        kit = new UpdatesTestKit();
        stream = new File(kit.app.getFilesDir(), "stream");
        // the map as an earlier run of OfflineUpdateManager saved it
        Map<String, String> map = new HashMap<>();
        // Current version 2.0 with recentVer 1.0, so the fallback to the earlier folder can be
        // checked.
        map.put("abc.vhost.light.com", "{\"h5AppId\":\"abc\",\"version\":\"2.0\",\"recentVer\":\"1.0\",\"sync\":false}");
        map.put("syn.vhost.light.com", "{\"h5AppId\":\"syn\",\"version\":\"1.0\",\"sync\":true}");
        // Stored as transMapToString's string under the key the manager reads its map from.
        SharedPreferencesManager.setPreferenceValue("offline_widgets_map", OfflineUpdateManager.transMapToString(map));
    }

    @After
    public void tearDown() {
        kit.server.stop();
    }

    @Test
    public void matchingFollowsTheMapAndTheVersionFolders() throws Exception {
        H5OfflinePackManager manager = H5OfflinePackManager.getInstance();
        String url = "http://abc.vhost.light.com:80/page/app.native.js?x=1#/home";
        // Without any version folder the result is the pair ["download", url] with the URL
        // unchanged.
        assertEquals(Arrays.<Object>asList("download", url), manager.getMatchedUrlFromLocalFiles(url));
        // the version before the current one while the current one is not unzipped yet
        File recent = new File(stream, "abc/1.0");
        recent.mkdirs();
        assertEquals(Arrays.<Object>asList("useLocal", "file://" + recent.getAbsolutePath() + "/page/app.native.js?x=1#/home"),
                manager.getMatchedUrlFromLocalFiles(url));
        new File(stream, "abc/2.0").mkdirs();
        // Once the current version's folder exists it is chosen over 1.0.
        assertEquals("file://" + stream.getAbsolutePath() + "/abc/2.0/page/app.native.js?x=1#/home",
                manager.getMatchedUrlFromLocalFiles(url).get(1));
        // A host missing from the map gives null, not a "download" pair.
        assertNull(manager.getMatchedUrlFromLocalFiles("http://abc.light.com/app.native.js"));

        assertEquals("abc.vhost.light.com", manager.getVirtualDomain(url));
        // The virtual domain is taken from the host only; one in the path gives an empty string.
        assertEquals("", manager.getVirtualDomain("http://example.com/abc.vhost.light.com"));
        assertTrue(H5OfflinePackManager.isSync("syn.vhost.light.com"));
        assertFalse(H5OfflinePackManager.isSync("abc.vhost.light.com"));
        // A domain absent from the map counts as not sync.
        assertFalse(H5OfflinePackManager.isSync("new.vhost.light.com"));
    }
}
