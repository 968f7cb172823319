/*
 * Drives the calendar JSAPI through a web page opened by WebPageHarness, with CalendarProviderStub
 * answering calendar provider queries. One test walks a create, retrieve, update and delete cycle.
 * Another checks the error code and message for each bad argument. A third checks that a denied
 * calendar permission ends in a 10004 answer.
 */
package com.wellebex.JSAPI;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.webkit.WebView;

import com.wellebex.calendarstub.CalendarProviderStub;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.plugin.WebPageHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.wellebex.plugin.WebPageHarness.code;
import static com.wellebex.plugin.WebPageHarness.exec;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarJSAPITest {
    private Application mApp;
    private WebView mWebView;

    @Before
    public void setUp() throws Exception {
        // The returned Application is kept so tests can grant or withhold calendar permissions on
        // it.
        mApp = WebPageHarness.start();
        // Registers the stub under CalendarContract.AUTHORITY, so the JSAPI's calendar queries and
        // inserts reach it.
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        // exec goes through this page, so calls take the same route as page JS.
        mWebView = WebPageHarness.openWebPage("www/index.html");
    }

    /**
     * Creates an event with all six fields, including a fixed location "A", notes "N" and
     * alarmOffset 15. It asserts success and returns the new event's id string from data.id.
     */
    private String create(String title, String start, String end) throws Exception {
        JSONObject answer = exec(mWebView, "calendar.createEvent", new JSONObject().put("title", title)
                .put("startDate", start).put("endDate", end).put("location", "A").put("notes", "N")
                .put("alarmOffset", 15).toString());
        assertEquals("0 success", code(answer));
        return answer.getJSONObject("data").getString("id");
    }

    /**
     * Asserts success and returns the data array of matching events, so callers index it directly.
     */
    private JSONArray retrieve(String args) throws Exception {
        JSONObject answer = exec(mWebView, "calendar.retrieveEvent", args);
        assertEquals("0 success", code(answer));
        return answer.getJSONArray("data");
    }

    @Test
    public void createRetrieveUpdateAndDeleteEventsInTheCalendarProvider() throws Exception {
        // Both permissions are granted up front, so no permission request interrupts the calls.
        shadowOf(mApp).grantPermissions("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR");
        String first = create("开市", "2015-08-11 10:21:00", "2015-08-11 11:00:00");
        String second = create("收市", "2015-08-12 15:00:00", "2015-08-12 15:30:00");

        JSONObject event = retrieve("{\"id\":\"" + first + "\"}").getJSONObject(0);
        // All six fields are joined with "|" so one assertion checks every stored value,
        // alarmOffset included.
        assertEquals("开市|2015-08-11 10:21:00|2015-08-11 11:00:00|A|N|15", event.getString("title") + "|"
                + event.getString("startDate") + "|" + event.getString("endDate") + "|" + event.getString("location")
                + "|" + event.getString("notes") + "|" + event.getInt("alarmOffset"));
        // A malformed startDate deletes nothing, also for a caller that set no callback.
        new CalendarJSAPI().deleteEvent(new JSONObject().put("startDate", "2015/08/11").put("endDate", "2015-08-13 00:00:00"));
        // Both events lie between 08-11 00:00 and 08-13 00:00, so a count of 2 shows the malformed
        // delete removed nothing.
        assertEquals(2, retrieve("{\"startDate\":\"2015-08-11 00:00:00\",\"endDate\":\"2015-08-13 00:00:00\"}").length());

        // Only title and alarmOffset are passed. data.id comes back as a number equal to the
        // string id from create.
        JSONObject updated = exec(mWebView, "calendar.updateEvent", "{\"id\":\"" + first + "\",\"title\":\"开市啦\",\"alarmOffset\":5}");
        assertEquals(Long.parseLong(first), updated.getJSONObject("data").getLong("id"));
        event = retrieve("{\"id\":\"" + first + "\"}").getJSONObject(0);
        // startDate and location keep their created values, so an update leaves fields it is not
        // given unchanged.
        assertEquals("开市啦 2015-08-11 10:21:00 A 5", event.getString("title") + " " + event.getString("startDate")
                + " " + event.getString("location") + " " + event.getInt("alarmOffset"));

        assertEquals("0 success", code(exec(mWebView, "calendar.deleteEvent", "{\"id\":\"" + first + "\"}")));
        // Retrieving a deleted id answers 10003 rather than an empty array.
        assertEquals("10003 未找到相应的日历事件", code(exec(mWebView, "calendar.retrieveEvent", "{\"id\":\"" + first + "\"}")));
        // 15:10 lies inside the second event's 15:00–15:30 span, and deleting by that startDate
        // alone removes it, as the next retrieve shows.
        assertEquals("0 success", code(exec(mWebView, "calendar.deleteEvent", "{\"startDate\":\"2015-08-12 15:10:00\"}")));
        assertEquals("10003 未找到相应的日历事件", code(exec(mWebView, "calendar.retrieveEvent", "{\"id\":\"" + second + "\"}")));
    }

    @Test
    public void calendarCallsAnswerTheirErrorCodes() throws Exception {
        shadowOf(mApp).grantPermissions("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR");
        // Each row holds a method, its argument JSON and the expected code plus message.
        // 2015-02-30 is rejected as a format error, so dates are not rolled over. A number where a
        // string is expected gets a type message. A well-formed but unknown id answers 10003.
        String[][] cases = {
                {"createEvent", "{\"title\":\"t\"}", "10001 缺少必要的参数:startDate不能为空"},
                {"createEvent", "{\"startDate\":\"2015-02-30 10:00:00\"}", "10002 参数格式不正确:startData格式不正确，格式:yyyy-MM-dd hh:mm:ss"},
                {"createEvent", "{\"startDate\":20150811}", "10002 参数格式不正确:startDate类型必须为string"},
                {"deleteEvent", "{}", "10001 缺少必要的参数:id或startDate不能为空"},
                {"deleteEvent", "{\"id\":7}", "10002 参数格式不正确:id类型必须为string"},
                {"deleteEvent", "{\"id\":\"abc\"}", "10003 未找到相应的日历事件"},
                {"deleteEvent", "{\"startDate\":\"2001-01-01 00:00:00\"}", "10003 未找到相应的日历事件"},
                {"retrieveEvent", "{\"endDate\":\"2015-08-11 10:21:00\"}", "10001 缺少必要的参数:id或startDate不能为空"},
                {"retrieveEvent", "{\"startDate\":\"2015/08/11\"}", "10002 参数格式不正确:startData格式不正确，格式:yyyy-MM-dd hh:mm:ss"},
                {"retrieveEvent", "{\"id\":\"99\"}", "10003 未找到相应的日历事件"},
                {"updateEvent", "{\"title\":\"t\"}", "10001 缺少必要的参数:id不能为空"},
                {"updateEvent", "{\"id\":true}", "10002 参数格式不正确:id类型必须为string"},
                {"updateEvent", "{\"id\":\"99\"}", "10003 未找到相应的日历事件"},
        };
        for (String[] c : cases) {
            // The method name and arguments serve as the assertion message, so a failure names its
            // case.
            assertEquals(c[0] + c[1], c[2], code(exec(mWebView, "calendar." + c[0], c[1])));
        }
    }

    @Test
    public void refusedCalendarPermissionAnswers10004() throws Exception {
        // No permission has been granted here. call returns an id at once, while the create waits
        // on a permission request to the current activity.
        String id = WebPageHarness.call(mWebView, "calendar.createEvent", "{\"startDate\":\"2015-08-11 10:21:00\"}");
        Activity page = HybridCore.getInstance().getPageManager().getCurrentActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        // Denying both requested permissions lets the pending call answer; await collects that
        // answer by the id.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("10004 API内部错误:该应用未被允许访问日历，应用需要访问您的日历才能继续使用",
                code(WebPageHarness.await(mWebView, id)));
    }
}
