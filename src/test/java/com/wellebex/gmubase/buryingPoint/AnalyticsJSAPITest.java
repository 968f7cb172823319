/*
 * Calls analytics.sendEvent through a harness web page and checks the answers and the log files
 * LogUtils writes. One test sends a valid event and finds it in the logs with its attributes and
 * duration. The other checks each rejected parameter, and the 10004 answer while the tracking
 * service is unset.
 */
package com.wellebex.gmubase.buryingPoint;

import android.webkit.WebView;

import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.plugin.WebPageHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.wellebex.plugin.WebPageHarness.code;
import static com.wellebex.plugin.WebPageHarness.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsJSAPITest {
    private WebView mWebView;

    @Before
    public void setUp() throws Exception {
        WebPageHarness.start();
        mWebView = WebPageHarness.openWebPage("www/index.html");
    }

    /**
     * Concatenates every regular file under the log folder, read as UTF-8. try-with-resources
     * closes the directory walk stream.
     */
    private static String logs() throws Exception {
        try (Stream<Path> files = Files.walk(LogUtils.getLogFolder().toPath())) {
            StringBuilder all = new StringBuilder();
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                all.append(new String(Files.readAllBytes(file), "UTF-8"));
            }
            return all.toString();
        }
    }

    @Test
    public void sendEventReachesTheProgramsTrackingServiceAndItsLogFile() throws Exception {
        assertNotNull("the program sets its tracking service when it starts", InformationCollection.getInstance());
        // The numeric attribute 600570 is passed as a JSON number, and duration as an integer 25.
        assertEquals("0 success", code(exec(mWebView, "analytics.sendEvent",
                "{\"event\":\"buy\",\"attributes\":{\"code\":600570,\"name\":\"x\"},\"duration\":25}")));
        String logs = logs();
        assertTrue(logs, logs.contains("I/InformationCollection: event=buy attributes="));
        // The attribute value shows up quoted as "600570" in the log.
        assertTrue(logs, logs.contains("\"code\":\"600570\"") && logs.contains("duration=25"));
    }

    @Test
    public void sendEventRejectsBadParamsAndAnswers10004WithoutTrackingService() throws Exception {
        // No event gives 10001. Blank event text, an array attributes value, and a fractional or
        // string duration each give 10002 naming the field.
        assertEquals("10001 缺少必要的参数:[event]", code(exec(mWebView, "analytics.sendEvent", "{}")));
        assertEquals("10002 参数格式不正确:[event]不能为空", code(exec(mWebView, "analytics.sendEvent", "{\"event\":\"  \"}")));
        assertEquals("10002 参数格式不正确:[attributes]",
                code(exec(mWebView, "analytics.sendEvent", "{\"event\":\"e\",\"attributes\":[1]}")));
        assertEquals("10002 参数格式不正确:[duration]",
                code(exec(mWebView, "analytics.sendEvent", "{\"event\":\"e\",\"duration\":1.5}")));
        assertEquals("10002 参数格式不正确:[duration]",
                code(exec(mWebView, "analytics.sendEvent", "{\"event\":\"e\",\"duration\":\"3\"}")));
        InformationCollection service = InformationCollection.getInstance();
        // Clears the service for the 10004 case; the finally block puts it back even if the
        // assertion fails.
        InformationCollection.setInstance(null);
        try {
            assertEquals("10004 API内部错误:埋点服务未设置", code(exec(mWebView, "analytics.sendEvent", "{\"event\":\"e\"}")));
        } finally {
            InformationCollection.setInstance(service);
        }
        // None of the rejected calls in this test left an "event=e " entry in the log files.
        assertTrue(!logs().contains("event=e "));
    }
}
