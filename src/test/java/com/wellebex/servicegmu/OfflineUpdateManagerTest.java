package com.wellebex.servicegmu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.jsnative.JsnPages;
import com.wellebex.template.StartExample;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import static com.wellebex.servicegmu.UpdatesTestKit.offlineFolder;
import static com.wellebex.servicegmu.UpdatesTestKit.read;
import static com.wellebex.servicegmu.UpdatesTestKit.setStatic;
import static com.wellebex.servicegmu.UpdatesTestKit.waitFor;
import static com.wellebex.servicegmu.UpdatesTestKit.write;
import static com.wellebex.servicegmu.UpdatesTestKit.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OfflineUpdateManagerTest {
    /**
     * Rebuilt before each test; its constructor drops the cached manager singleton and the widget
     * map, starts a server on a free port and points LightBaseUrl at it.
     */
    private UpdatesTestKit kit;
    /**
     * Read reflectively from the manager's OFFLINE_PATH, so it can be a folder an earlier test
     * already wrote into.
     */
    private File offline;

    @Before
    public void setUp() throws Exception {
        kit = new UpdatesTestKit();
        offline = offlineFolder();
    }

    @After
    public void tearDown() {
        // Each test's kit starts its own server, so the old one must be stopped here.
        kit.server.stop();
    }

    private static String pref(String key) {
        return SharedPreferencesManager.getStringPreferenceSaveValue(key);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> savedMap() {
        // Decodes the saved "offline_widgets_map" preference: keys are hosts such as
        // "news.vhost.light.com", values are JSON strings describing one pack.
        return OfflineUpdateManager.transStringToMap(pref("offline_widgets_map"));
    }

    /**
     * Takes host and JSON in alternating arguments, e.g. ("a", "{...}", "b", "{...}") gives two
     * entries; it replaces the whole saved map, and an odd count throws on the last host.
     */
    private static void saveMap(String... domainsAndJson) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < domainsAndJson.length; i += 2) {
            map.put(domainsAndJson[i], domainsAndJson[i + 1]);
        }
        SharedPreferencesManager.setPreferenceValue("offline_widgets_map", OfflineUpdateManager.transMapToString(map));
    }

    private void pack(String id, String version, String packJson) throws Exception {
        // The file's text is "<id> <version>", e.g. "news 2.0", so a test can tell which version
        // was unpacked.
        write(kit.backend, "packs/" + id + "/" + version + "/app.native.js", id + " " + version);
        // A null packJson writes no pack.json for that pack.
        if (packJson != null) {
            write(kit.backend, "packs/" + id + "/pack.json", packJson);
        }
    }

    private static IOfflineUpdateManager manager() {
        return GmuManager.getInstance().getOfflineUpdateManager();
    }

    @Test
    public void splashFullPackUpdateFillsTheOfflineMapAndUnzipsStreamPacks() throws Exception {
        // News starts at 1.0, so the update to 2.0 should keep 1.0 as recentVer.
        saveMap("news.vhost.light.com", "{\"h5AppId\":\"news\",\"version\":\"1.0\",\"type\":\"1\"}");
        pack("news", "2.0", null);
        // update_strategy "1" is a sync pack: the splash lists it with sync true but does not
        // download it, as checked below.
        pack("syn", "1.0", "{\"update_strategy\":\"1\"}");
        write(kit.backend, "packs/full/3.0/www/index.html", "full");
        // A pack.json of type "2" marks the full pack: it gets no map entry, and its zip URL goes
        // to offline_url instead.
        write(kit.backend, "packs/full/pack.json", "{\"type\":\"2\"}");

        StartExample.start();
        File news = new File(offline, "stream/news/2.0/app.native.js");
        // waitFor pumps the main looper for up to 10 s.
        waitFor("the news pack", news::isFile);
        assertEquals("news 2.0", read(news));
        JSONObject newsInfo = new JSONObject(savedMap().get("news.vhost.light.com"));
        assertEquals("2.0", newsInfo.getString("version"));
        assertEquals("1.0", newsInfo.getString("recentVer"));
        assertTrue(new JSONObject(savedMap().get("syn.vhost.light.com")).getBoolean("sync"));
        assertFalse(new File(offline, "stream/syn").exists());
        assertFalse(savedMap().containsKey("full.vhost.light.com"));
        // The full pack's URL has the form base + "/deploygw/packs/<id>/<version>.zip".
        assertEquals(kit.server.getBaseUrl() + "/deploygw/packs/full/3.0.zip", pref("offline_url"));
        waitFor("the full pack download", () -> "3.0".equals(pref("offline_version")));
        // Deleting fullpack.zip keeps later tests, which share this folder, from unpacking it.
        assertTrue(new File(offline, "fullpack.zip").delete());
    }

    @Test
    public void fullPackUpdateSkipsSyncAndWifiOnlyPacksOnMobileAndReadsPastACurrentFullPack() throws Exception {
        // The saved full version already equals the served 3.0, so the full pack is not fetched
        // and offline_url stays "".
        SharedPreferencesManager.setPreferenceValue("offline_version", "3.0");
        write(kit.backend, "packs/full/3.0/www/index.html", "full");
        write(kit.backend, "packs/full/pack.json", "{\"type\":\"2\"}");
        pack("lan", "1.0", "{\"network\":\"wifi\"}");
        pack("mob", "1.0", null);
        pack("sy2", "1.0", "{\"update_strategy\":\"1\"}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric's default network is not Wi-Fi, so the "wifi" pack must be skipped.
        assertFalse(NetworkManager.getInstance().isWifi(activity));

        manager().fullPackUpdate(activity);
        waitFor("the mob pack", () -> new File(offline, "stream/mob/1.0/app.native.js").isFile());
        // lan would have been fetched before mob
        assertFalse(new File(offline, "stream/lan").exists() || new File(offline, "streamzip/lan-1.0.zip").exists());
        assertFalse(new File(offline, "stream/sy2").exists());
        // The four served packs give three map entries: the full pack is not listed, while lan and
        // sy2 are listed although they were not downloaded.
        assertEquals(3, savedMap().size());
        assertEquals("", pref("offline_url"));
    }

    @Test
    public void syncPackUpdateBroadcastsItsResultAndKeepsTheOtherPacks() throws Exception {
        // The map already has sy3 at 1.0 as a sync pack, plus an unrelated pack that must survive
        // the update.
        saveMap("sy3.vhost.light.com", "{\"h5AppId\":\"sy3\",\"version\":\"1.0\",\"sync\":true}",
                "other.vhost.light.com", "{\"h5AppId\":\"other\",\"version\":\"2.0\"}");
        pack("sy3", "2.0", "{\"update_strategy\":\"1\"}");
        pack("sy4", "1.0", "{\"update_strategy\":\"1\"}");
        // a sync pack whose zip is cut short
        cutShortZip(new File(kit.backend, "packs/bad/1.0.zip"), "app.native.js");
        write(kit.backend, "packs/bad/pack.json", "{\"update_strategy\":\"1\"}");
        final List<Intent> received = new ArrayList<>();
        // Each OFFLINE_PACK_UPDATE broadcast carries an int extra keyed by host: 1 on success and
        // -1 on failure, as asserted below.
        LocalBroadcastManager.getInstance(kit.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("OFFLINE_PACK_UPDATE"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Updates sy3 from 1.0 to 2.0, so recentVer becomes 1.0.
        manager().syncPackUpdate(activity, "sy3.vhost.light.com");
        waitFor("the broadcast", () -> received.size() == 1);
        assertEquals(1, received.get(0).getIntExtra("sy3.vhost.light.com", 0));
        assertEquals("sy3 2.0", read(new File(offline, "stream/sy3/2.0/app.native.js")));
        assertEquals("1.0", new JSONObject(savedMap().get("sy3.vhost.light.com")).getString("recentVer"));
        assertTrue(savedMap().containsKey("other.vhost.light.com"));

        // a pack the map does not list yet
        manager().syncPackUpdate(activity, "sy4.vhost.light.com");
        waitFor("the second broadcast", () -> received.size() == 2);
        assertEquals(1, received.get(1).getIntExtra("sy4.vhost.light.com", 0));
        assertEquals("1.0", new JSONObject(savedMap().get("sy4.vhost.light.com")).getString("version"));

        // The truncated zip must fail with -1 and leave no partial version folder.
        manager().syncPackUpdate(activity, "bad.vhost.light.com");
        waitFor("the failure broadcast", () -> received.size() == 3);
        assertEquals(-1, received.get(2).getIntExtra("bad.vhost.light.com", 0));
        assertFalse(new File(offline, "stream/bad/1.0").exists());
    }

    @Test
    public void nextStartUnzipsTheListedFullPackAndLeftoverStreamZips() throws Exception {
        write(kit.backend, "packs/full/3.0/www/index.html", "full www");
        // A full pack can carry a stream folder; it is unpacked into stream/ beside data/.
        write(kit.backend, "packs/full/3.0/stream/old/1.0/app.native.js", "old");
        write(kit.backend, "packs/full/pack.json", "{\"type\":\"2\"}");
        manager().fullPackUpdate(Robolectric.buildActivity(Activity.class).setup().get());
        waitFor("the full pack download", () -> "3.0".equals(pref("offline_version")));
        // A leftover zip named "<id>-<version>.zip" in streamzip unpacks to stream/<id>/<version>.
        zip(new File(offline, "streamzip/left-1.0.zip"), "app.native.js", "left");

        // a new process, whose OfflineUpdateManager is first made on the init thread
        setStatic(OfflineUpdateManager.class, "mInstance", null);
        // Tearing down GmuManager lets startInit run the init step again and wait for its success
        // callback.
        GmuManager.getInstance().destroyGmuManager();
        kit.startInit();
        // The full pack's www folder becomes data/.
        assertEquals("full www", read(new File(offline, "data/index.html")));
        assertEquals("old", read(new File(offline, "stream/old/1.0/app.native.js")));
        assertEquals("left", read(new File(offline, "stream/left/1.0/app.native.js")));
        // Both zips are removed once unpacked.
        assertFalse(new File(offline, "fullpack.zip").exists());
        assertFalse(new File(offline, "streamzip/left-1.0.zip").exists());
    }

    @Test
    public void aFullPackCutShortInTheDownloadOrOnDiskKeepsTheCurrentResources() throws Exception {
        OfflineUpdateManager manager = OfflineUpdateManager.getInstance();
        File current = write(offline, "data/current.html", "current");
        // Length 0 makes the server use chunked encoding; it sends 100 zero bytes and then throws,
        // so the connection drops in the middle of the body.
        HttpServer dropping = JsnPages.serve(exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[100]);
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        });
        manager.applyFullPack("http://127.0.0.1:" + dropping.getAddress().getPort() + "/full.zip");
        CountDownLatch done = new CountDownLatch(1);
        // The latch task runs only after the tasks queued on the serial executor before it, so the
        // test waits for it before checking the download.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor("the download", () -> done.getCount() == 0);
        dropping.stop(0);
        // The cut-off download must not count as a valid offline pack.
        assertFalse(manager.checkOfflinePack());

        File fullpack = cutShortZip(new File(offline, "fullpack.zip"), "www/current.html");
        // An unreadable full pack must fail to unzip and leave data/current.html as it was.
        assertFalse(manager.unzip());
        assertEquals("current", read(current));
        assertTrue(fullpack.delete() && current.delete());
    }

    /**
     * Zips one entry of 5000 pseudorandom letters ('a' to 'y'; Random(1) gives the same text each
     * run). The letters compress poorly, so the zip is far longer than 200 bytes and the cut below
     * lands inside the entry.
     */
    private static File cutShortZip(File file, String name) throws Exception {
        zip(file, name, new Random(1).ints(5000, 'a', 'z')
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString());
        // Only the first 200 bytes are kept.
        Files.write(file.toPath(), Arrays.copyOf(Files.readAllBytes(file.toPath()), 200));
        return file;
    }

    @Test
    public void zipEntriesLeavingTheirFolderAreRefused() throws Exception {
        OfflineUpdateManager manager = OfflineUpdateManager.getInstance();
        // The entry name climbs out of www with "..".
        File fullpack = zip(new File(offline, "fullpack.zip"), "www/../../escaped.html", "bad");
        assertFalse(manager.unzip());
        assertTrue(fullpack.delete());
        File streamZip = zip(new File(offline, "streamzip/bad-1.0.zip"), "../../escaped.js", "bad");
        // A stream zip whose entry climbs two folders up must also be refused.
        assertFalse(manager.unzipStream(streamZip.getPath()));
        assertFalse(new File(offline, "stream/bad/1.0").exists());
        // Nothing may be written into the parent of the offline folder.
        assertFalse(new File(offline.getParentFile(), "escaped.html").exists());
        assertFalse(new File(offline.getParentFile(), "escaped.js").exists());
    }
}
