/*
 * Runs the per-widget H5 resource update against the stub backend of UpdatesTestKit. Changed files
 * are fetched into webTemp/<widget>, moved into data/<widget> by the next start's init, and then
 * served for matching URLs. Unchanged widgets end their thread, a failed zip download can be
 * retried, a widget with no files is removed and blacklisted, and zip entries pointing outside the
 * target are skipped. The work runs on background threads, so the tests poll with waitFor and find
 * a widget's thread by its name.
 */
package com.wellebex.h5update;

import android.content.Context;

import com.wellebex.gmubase.manager.PagesTestEnv;
import com.wellebex.servicegmu.UpdatesTestKit;
import com.wellebex.webresourcespace.WebResourceSpaceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.wellebex.servicegmu.UpdatesTestKit.read;
import static com.wellebex.servicegmu.UpdatesTestKit.waitFor;
import static com.wellebex.servicegmu.UpdatesTestKit.write;
import static com.wellebex.servicegmu.UpdatesTestKit.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class H5ResourceUpdateSessionTest {
    private UpdatesTestKit kit;
    private File files;
    private final H5ResourceUpdateSessionManager manager = H5ResourceUpdateSessionManager.getInstance();
    /**
     * maxCacheSpace is static; its value is saved when the test object is made and restored in
     * tearDown, since the first test lowers it.
     */
    private final long maxCacheSpace = WebResourceSpaceManager.maxCacheSpace;

    @Before
    public void setUp() throws Exception {
        kit = new UpdatesTestKit();
        files = kit.app.getFilesDir();
    }

    @After
    public void tearDown() {
        kit.server.stop();
        WebResourceSpaceManager.maxCacheSpace = maxCacheSpace;
    }

    @Test
    public void widgetUpdateFetchesChangedFilesAndAppliesThemAtTheNextStart() throws Exception {
        write(kit.backend, "widgets/w4/index.js", "index v2");
        write(kit.backend, "widgets/w4/js/a.js", "same");
        write(kit.backend, "widgets/w4/css/new.css", "new");
        // index.js differs from the backend copy while a.js matches it, so only index.js and the
        // new css file are expected to be fetched.
        write(files, "data/w4/index.js", "index v1");
        write(files, "data/w4/js/a.js", "same");
        // a widget used long ago that no longer fits in the cache space
        File big = write(files, "data/big/big.js", new String(new char[2000]));
        // An access time of 1 makes big the least recently used widget, and its 2000 characters
        // exceed the limit of 1000 set next.
        kit.app.getSharedPreferences("web_resource_space_access_time", Context.MODE_PRIVATE)
                .edit().putLong("big", 1).commit();
        WebResourceSpaceManager.maxCacheSpace = 1000;
        kit.startInit(); // the start's init turns the cache-space check on

        manager.startH5ResourceUpdateTask("w4");
        waitFor("the least recently used widget to be dropped", () -> !big.exists());
        assertEquals("index v2", read(new File(files, "webTemp/w4/index.js")));
        assertEquals("new", read(new File(files, "webTemp/w4/css/new.css")));
        // a.js is unchanged, so it is not fetched into webTemp.
        assertFalse(new File(files, "webTemp/w4/js/a.js").exists());

        // Resetting drops the static manager state as a new process would, so the next init
        // applies what waits in webTemp.
        PagesTestEnv.reset(); // the next start, in a new process
        kit.startInit();
        assertFalse(new File(files, "webTemp/w4").exists());
        assertEquals("index v2", read(new File(files, "data/w4/index.js")));
        String base = kit.server.getBaseUrl();
        // A URL under the base maps to the absolute local path, both for the newly added file and
        // for one that was already there.
        assertEquals(new File(files, "data/w4/css/new.css").getAbsolutePath(),
                manager.getMatchedUrlFromLoaclFiles("w4", base + "/w4/css/new.css"));
        assertEquals(new File(files, "data/w4/js/a.js").getAbsolutePath(),
                manager.getMatchedUrlFromLoaclFiles("w4", base + "/w4/js/a.js"));
    }

    @Test
    public void updateThreadEndsWhenNothingChangedAndAFailedZipDownloadCanBeRetried() throws Exception {
        write(kit.backend, "widgets/wsame/a.js", "same");
        write(files, "data/wsame/a.js", "same");
        manager.startH5ResourceUpdateTask("wsame");
        waitFor("the up-to-date widget's thread to end", () -> !running("wsame"));

        write(kit.backend, "widgets/wfail/a.js", "new");
        File blocker = new File(files, "webTemp/wfail/h5res.zip");
        // A directory at the zip's path makes saving the zip fail; it is empty, so deleting it
        // later lets the retry write the zip.
        blocker.mkdirs(); // the zip can't be saved, so its download fails
        manager.startH5ResourceUpdateTask("wfail");
        waitFor("the failed widget's thread to end", () -> !running("wfail"));
        blocker.delete();
        manager.startH5ResourceUpdateTask("wfail");
        waitFor("the retried update to end", () -> !running("wfail"));
        assertEquals("new", read(new File(files, "webTemp/wfail/a.js")));
    }

    private static boolean running(String widgetID) {
        // Threads are matched by name across the JVM, as H5ResourceUpdate-<widgetID>; none with
        // that name means the update has ended.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("H5ResourceUpdate-" + widgetID));
    }

    @Test
    public void widgetWithoutFilesIsBlacklistedAndEscapingZipEntriesAreSkipped() throws Exception {
        new File(kit.backend, "widgets/wempty").mkdirs();
        File local = write(files, "data/wempty/app.js", "old");
        manager.startH5ResourceUpdateTask("wempty");
        String url = kit.server.getBaseUrl() + "/wempty/app.js";
        // the worker removes the folder, then blacklists the widget
        waitFor("the widget folder to be removed and the widget blacklisted",
                () -> !local.getParentFile().exists() && manager.getWidgetIDFromMatchedURI(url).isEmpty());
        // A blacklisted widget's URL maps to an empty widget ID.
        assertEquals("", manager.getWidgetIDFromMatchedURI(url));

        File temp = new File(files, "webTemp/wzip");
        // One normal entry and one whose ../../ path would land two levels up, in the files dir;
        // only the first is extracted, so the count is 1.
        zip(new File(temp, "h5res.zip"), "ok.js", "ok", "../../escaped.js", "bad");
        assertEquals(1, new H5ResourceUpdateSession("wzip").unZipH5ResourcesZipFile(temp.getPath()));
        assertEquals("ok", read(new File(temp, "ok.js")));
        assertFalse(new File(files, "escaped.js").exists());
    }
}
