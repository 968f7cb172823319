package com.wellebex.servicegmu.rpc.dns;

import com.wellebex.backendstub.BackendServer;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.servicegmu.RpcManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The IP list in DnsManager is static and outlives each test; setUp notes its entries so fresh
 * ones can be told apart.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpDnsTest {
    /** The gateway host HttpDns resolves through the IP list. */
    private static final String GATEWAY = "api.rpc-gateway.example";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;
    private int port;
    private List<IpModel> before;

    @Before
    public void setUp() throws Exception {
        HybridCore.initHybridFramework(RuntimeEnvironment.getApplication());
        GmuManager.getInstance().destroyGmuManager();
        File backend = tmp.newFolder("backend");
        // The stand-in listens on 127.0.0.1 only: 127.0.0.5 refuses, so its speed test fails.
        Files.write(new File(backend, "httpdns.txt").toPath(),
                "127.0.0.5\n127.0.0.1\n".getBytes(StandardCharsets.UTF_8));
        server = new BackendServer(backend, 0).start();
        port = Integer.parseInt(server.getBaseUrl().substring(server.getBaseUrl().lastIndexOf(':') + 1));
        AppConfig.setConfig("LightBaseHost", GATEWAY + ":" + port);
        AppConfig.setConfig("LightIpBaseUrl", server.getBaseUrl() + "/httpdns/list");
        // RpcManager reads the config only while these are empty; an earlier test may have set them.
        RpcManager.LightBaseHost = "";
        RpcManager.LightIpBaseUrl = "";
        // The IP list is static: keep the entries of earlier tests to tell the fresh ones apart.
        before = DnsManager.getInstance().getIps();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initRpcClientFetchesAndSpeedTestsTheIpsAndTheClientReachesTheGatewayOnTheFastest()
            throws Exception {
        assertTrue(GmuManager.initRpcClient(RuntimeEnvironment.getApplication()));
        assertEquals(GATEWAY + ":" + port, RpcManager.LightBaseHost);
        IpModel fast = waitForSpeedTest();

        assertEquals("127.0.0.1", fast.ip);
        IpModel refused = DnsManager.getInstance().getIps().get(0);
        assertEquals("127.0.0.5", refused.ip);
        // A refused speed test gives rtt 9999 and one error.
        assertEquals("9999", refused.rtt);
        assertEquals("1", refused.err_num);
        // lookup answers with the fastest IP only.
        assertEquals(Collections.singletonList(InetAddress.getByName("127.0.0.1")), new HttpDns().lookup(GATEWAY));
        // The RPC client resolves the gateway host through HttpDns and reaches the stand-in.
        Request request = new Request.Builder().url("http://" + GATEWAY + ":" + port + "/httpdns/list").build();
        try (Response response = RpcManager.getClient().newCall(request).execute()) {
            assertEquals(0, new JSONObject(response.body().string()).getInt("err_no"));
        }
    }

    @Test
    public void getFastIpTakesTheSmallestRttSkipsFailedOnesAndOtherHostsUseSystemDns() throws Exception {
        GmuManager.initRpcClient(RuntimeEnvironment.getApplication());
        waitForSpeedTest();
        IpModel five = DnsManager.getInstance().getIps().get(0);
        IpModel one = DnsManager.getInstance().getIps().get(1);

        // Rtts set by hand steer getFastIp without another speed test.
        five.rtt = "3";
        one.rtt = "5";
        assertEquals("127.0.0.5", DnsManager.getInstance().getFastIp().ip);
        assertEquals(InetAddress.getByName("127.0.0.5"), new HttpDns().lookup(GATEWAY).get(0));
        // Hosts other than the gateway resolve through the system DNS.
        assertEquals(InetAddress.getByName("localhost"), new HttpDns().lookup("localhost").get(0));
        // On a tie the earlier entry wins; a failed test (9999) is never chosen, however small the rest.
        one.rtt = "3";
        assertEquals("127.0.0.5", DnsManager.getInstance().getFastIp().ip);
        one.rtt = "20000";
        five.rtt = "9999";
        assertEquals("127.0.0.1", DnsManager.getInstance().getFastIp().ip);
        // An rtt that is not a number gives no answer.
        one.rtt = "fast";
        assertNull(DnsManager.getInstance().getFastIp());
    }

    /** Waits until the list fetched for this test has been speed-tested; returns the fastest IP. */
    private IpModel waitForSpeedTest() throws Exception {
        // Up to 100 rounds of 50 ms, about 5 s.
        for (int i = 0; i < 100 && !tested(DnsManager.getInstance().getIps()); i++) {
            Thread.sleep(50);
        }
        assertTrue(tested(DnsManager.getInstance().getIps()));
        return DnsManager.getInstance().getFastIp();
    }

    /**
     * True only when the list is exactly the two IPs of httpdns.txt, none kept from an earlier
     * test, and none still at rtt "-1".
     */
    private boolean tested(List<IpModel> ips) {
        boolean all = ips.size() == 2;
        for (IpModel ip : ips) {
            all &= !before.contains(ip) && !"-1".equals(ip.rtt);
        }
        return all;
    }
}
