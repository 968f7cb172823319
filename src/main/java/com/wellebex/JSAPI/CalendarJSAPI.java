/*
 * Exposes calendar create, delete, retrieve and update operations to an H5 page, taking each
 * request as a JSONObject and answering through the IPluginCallback set by setPluginCallback. Each
 * public operation checks its fields first, turns "yyyy-MM-dd HH:mm:ss" strings into epoch
 * milliseconds with the shared sdf field, and replies at once with code 10001 or 10002 when input
 * is missing or of the wrong type. Valid requests then ask PermissionsHelper for both
 * READ_CALENDAR and WRITE_CALENDAR on the current activity, and only the success callback touches
 * CalendarProviderManager. Results go back through sendSuccessInfoJavascript. Failures go through
 * sendFailInfoJavascript with 10003 for events not found and 10004 for internal or permission
 * errors. Retrieved events are turned back into JSON by getJSONArrayByList and getStandarTime,
 * which use the same date pattern, so a date string a caller sends in comes back in that same
 * form.
 */
package com.wellebex.JSAPI;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.wellebex.gmubase.calendar.CalendarEvent;
import com.wellebex.gmubase.calendar.CalendarProviderManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 日历类型的API接口，赋予JS对于日历事件的添加/删除/更新和检索功能
 */
public class CalendarJSAPI {

    /**
     * Every reply is guarded by a null check on this field, so calls made before setPluginCallback
     * still run their calendar work but send nothing back to the page.
     */
    private IPluginCallback mPluginCallback = null; // H5页面的回调接口


    /**
     * One formatter instance is shared by createEvent, deleteEvent, retrieveEvent and updateEvent.
     * Each of them calls setLenient(false) right before parse, so out-of-range values such as
     * "2015-02-30 10:00:00" throw ParseException instead of rolling over into the next month.
     * Parsing uses the device's default time zone.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     *
     * @param obj 数据源
     * @param cls 目标类型
     * @return 返回boolean,true类型一致,false类型不一致
     */
    private boolean assertClass(Object obj, Class cls) {
        // Compares the runtime class exactly, so only a JSON string value counts as String. A
        // number such as 777 is an Integer and fails the check. Callers first test isNull, so obj
        // is never JSONObject.NULL or absent by the time it reaches here.
        if (obj.getClass().equals(cls)) {
            return true;
        } else {
            return false;
        }
    }


    @SuppressWarnings("unused")
    public void setPluginCallback(IPluginCallback pluginCallback) {
        // Can be replaced at any time. The permission callbacks read mPluginCallback when they
        // fire, not when the request was made, so they use whatever callback is set at that
        // moment.
        this.mPluginCallback = pluginCallback;
    }

    /**
     * 创建日历事件并通过回调返回新的eventID
     * {
     * "title": "核桃日历启动开市啦",//string,可选，事件标题
     * "location"： "银座所楼下",//string,可选,事件地点
     * "notes":"说明和备注里面",//string,可选     备注
     * "startDate": "2015-08-11 10:21:00",//string类型
     * "endDate": "2015-08-11 10:21:33",//string类型
     * "alarmOffset": 300//int,可选   提前多久提醒
     * }
     */

    public void createEvent(JSONObject JsonCalendarEvent) {
        // startDate is the only required field. A null object, a missing key or an explicit JSON
        // null all lead to the 10001 reply in the else branch, before any permission request is
        // made.
        if (null != JsonCalendarEvent && !JsonCalendarEvent.isNull("startDate")) {

            try{

                // Default values for optional fields. A field that is absent, null or not a string
                // keeps these values: empty text, offset 0.
                String title = "";
                String locaiton = "";
                String notes = "";
                int alarmOffset = 0;
                long startTime = 0;
                long endTime = 0;


                //遍历必填参数预判断是否可以正常转型
                if (assertClass(JsonCalendarEvent.get("startDate"), String.class)) {
                    // Reached only when startDate is a JSON string. optString returns that string
                    // unchanged here.
                    String startData = JsonCalendarEvent.optString("startDate");
                    try {
                        sdf.setLenient(false);
                        // For example, "2015-08-11 10:21:00" becomes the epoch milliseconds of
                        // that local wall-clock time. Text in another layout, or with invalid
                        // fields under non-lenient parsing, lands in the catch block.
                        startTime = sdf.parse(startData).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        if (mPluginCallback != null) {
                            // A bad startDate stops the request with 10002 before any permission
                            // prompt. This differs from endDate, where a bad value is quietly
                            // replaced.
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:startData格式不正确，格式:yyyy-MM-dd hh:mm:ss");
                        }
                        return;
                    }
                } else {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:startDate类型必须为string");
                    }
                    return;
                }

                //非必填参数预判断是否可以正常转型

                if (!JsonCalendarEvent.isNull("title")) {
                    if (assertClass(JsonCalendarEvent.get("title"), String.class)) {
                        title = JsonCalendarEvent.optString("title");
                    } else {
                        title = "";
                    }

                }


                // A missing or null endDate makes the event zero-length, with the end equal to the
                // start.
                if (JsonCalendarEvent.isNull("endDate")) {
                    endTime = startTime;
                } else {
                    if (assertClass(JsonCalendarEvent.get("endDate"), String.class)) {
                        String endData = JsonCalendarEvent.optString("endDate");
                        try {
                            sdf.setLenient(false);
                            // An end that cannot be parsed does not fail the request. It falls
                            // back to the start time in the catch below.
                            endTime = sdf.parse(endData).getTime();
                        } catch (ParseException e) {
                            endTime = startTime;
                        }
                        // Clamps so the end is never before the start. With startDate "2015-08-11
                        // 10:21:00" and endDate "2015-08-11 10:00:00", endTime becomes the start
                        // time. With endDate "2015-08-11 10:21:33", it stays 33,000 ms after the
                        // start.
                        if (endTime < startTime) {
                            endTime = startTime;
                        }
                    } else {
                        endTime = startTime;
                    }
                }


                if (!JsonCalendarEvent.isNull("location")) {
                    if (assertClass(JsonCalendarEvent.get("location"), String.class)) {
                        locaiton = JsonCalendarEvent.optString("location");
                    } else {
                        locaiton = "";
                    }
                }


                if (!JsonCalendarEvent.isNull("notes")) {
                    if (assertClass(JsonCalendarEvent.get("notes"), String.class)) {
                        notes = JsonCalendarEvent.optString("notes");
                    } else {
                        notes = "";
                    }
                }


                // optInt returns 0 when the value cannot be read as a number, and negative values
                // are clamped to 0. So -5 gives 0, 300 gives 300, and a missing key leaves the
                // default 0.
                if (!JsonCalendarEvent.isNull("alarmOffset")) {
                    if (JsonCalendarEvent.optInt("alarmOffset") < 0) {
                        alarmOffset = 0;
                    } else {
                        alarmOffset = JsonCalendarEvent.optInt("alarmOffset");
                    }

                }



                // The anonymous PermissionCallBack below can only capture final or effectively
                // final locals. title, startTime and the other values are reassigned above, so
                // they are copied into final variables here.
                final String sTitle = title;
                final String sNotes = notes;
                final String sLocation = locaiton;
                final long s_startTime = startTime;
                final long s_endTime = endTime;
                final int sAlarmOffset = alarmOffset;


                //遍历检查权限
                String[] permissions = {

                        Manifest.permission.WRITE_CALENDAR,
                        Manifest.permission.READ_CALENDAR};


                // The permission check needs the activity that is in front at this moment, taken
                // from the HybridCore page manager.
                Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                // Both calendar permissions are requested together. The insert and the reply
                // happen only inside onSucessed, so createEvent itself returns before the page
                // gets any result.
                PermissionsHelper.checkPermission(activity, permissions, new PermissionCallBack() {
                    @Override
                    public void onSucessed(Bundle bundle) {
                        // Builds the event from the checked values in constructor order: title,
                        // notes, location, start, end, alarm offset.
                        CalendarEvent calendarEvent = new CalendarEvent(sTitle, sNotes, sLocation, s_startTime, s_endTime, sAlarmOffset);

                        // addCalendarEvent returns the new event ID as a string. An empty or null
                        // result is treated as an insert failure.
                        String eventId = CalendarProviderManager.getInstance(HybridCore.getInstance().getContext()).addCalendarEvent(calendarEvent);
                        if (TextUtils.isEmpty(eventId)) {
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:添加日历事件失败，请稍后再试");
                            }
                        } else {
                            if (mPluginCallback != null) {
                                try {
                                    JSONObject resultObject = new JSONObject();
                                    // The ID goes back as a string under "id". deleteEvent,
                                    // retrieveEvent and updateEvent all require the id as a JSON
                                    // string, so the page can pass this value straight back to
                                    // them.
                                    resultObject.put("id", eventId);
                                    mPluginCallback.sendSuccessInfoJavascript(resultObject);
                                } catch (JSONException e) {
                                    if (mPluginCallback != null) {
                                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                                    }
                                }

                            }
                        }

                    }

                    @Override
                    public void onFailed(Bundle bundle) {
                        if (mPluginCallback != null) {
                            // Sent when the user or system refuses either calendar permission. No
                            // calendar write is attempted.
                            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:该应用未被允许访问日历，应用需要访问您的日历才能继续使用");
                        }
                    }
                });


            }catch (JSONException e){
                // Catches JSONException from the get calls on fields whose isNull check passed.
                // Code 10004 plus the exception message goes back to the page.
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                }
            }

        } else {
            if (mPluginCallback != null) {
                // Sent when the request object itself is null or has no startDate.
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:startDate不能为空");
            }

        }

    }


    /**
     * <p>删除日历事件，必须提供ID或者时间段</p>
     *
     * @param JsonCalendarEvent
     * {
     * "id": "777",
     * //删除指定ID的日历事件
     * "startDate": "2015-08-11 10:21:00",//起始时间
     *  "endDate": "2015-08-11 10:21:00",//结束时间
     * //删除从startDate到endDate之间的日历事件,如果endDate为空，或者endDate早于startDate，那么按照startDate唯一时间点删除日历事件
     *
     * }
     */


    public void deleteEvent(JSONObject JsonCalendarEvent) {
        // Works in two modes. If an id is present, it deletes that single event. Otherwise it
        // deletes every event that getCalendarEvents returns for the startDate to endDate range.
        // When both are given, id wins and the dates are ignored.
        try{
            long startTime = 0;
            long endTime = 0;
            // Explicit null input is answered with 10001, the same code used when both id and
            // startDate are missing.
            if (null == JsonCalendarEvent) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:id或startDate不能为空");
                }
                return;
            }

            if (!JsonCalendarEvent.isNull("id")) {
                // The id must be a JSON string such as "777". A numeric 777 fails this check and
                // gets 10002.
                if (assertClass(JsonCalendarEvent.get("id"), String.class)) {
                    String idStr = JsonCalendarEvent.optString("id");
                    // trim allows padded input, so " 777 " becomes 777. Text that is not a valid
                    // long, or an empty string, throws NumberFormatException. The outer catch
                    // answers that with 10003, as if no such event exists.
                    long tempId = Long.valueOf(idStr.trim());
                    String[] permissions = {

                            Manifest.permission.WRITE_CALENDAR,
                            Manifest.permission.READ_CALENDAR};

                    Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                    PermissionsHelper.checkPermission(activity, permissions, new PermissionCallBack() {
                        @Override
                        public void onSucessed(Bundle bundle) {
                            // deleteCalendarEventById returns a count. Any positive number counts
                            // as deleted, and 0 or less is reported as not found.
                            int result = CalendarProviderManager.getInstance(HybridCore.getInstance().getContext()).deleteCalendarEventById(tempId);
                            if (result > 0) {
                                if (mPluginCallback != null) {
                                    // Success is sent with a null payload, so the page only learns
                                    // that the call worked, not which rows were removed.
                                    JSONObject resultObj = null;
                                    mPluginCallback.sendSuccessInfoJavascript(resultObj);
                                }
                            } else {
                                if (mPluginCallback != null) {
                                    mPluginCallback.sendFailInfoJavascript(null, "10003", "未找到相应的日历事件");
                                }
                            }

                        }

                        @Override
                        public void onFailed(Bundle bundle) {
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:该应用未被允许访问日历，应用需要访问您的日历才能继续使用");
                            }
                        }
                    });


                } else {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:id类型必须为string");
                    }
                }

            } else {
                // Without an id, startDate becomes required. If it is missing or JSON null, the
                // call stops with 10001 and no permission request is made.
                if (JsonCalendarEvent.isNull("startDate")) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:id或startDate不能为空");
                    }
                    return;
                } else {
                    if (assertClass(JsonCalendarEvent.get("startDate"), String.class)) {
                        String startData = JsonCalendarEvent.optString("startDate");
                        try {
                            sdf.setLenient(false);
                            // Uses the same strict parse as createEvent. A malformed startDate
                            // stops the deletion with 10002, so a bad date never turns into an
                            // unbounded or zero-based range.
                            startTime = sdf.parse(startData).getTime();

                        } catch (ParseException e) {
                            e.printStackTrace();
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:startData格式不正确，格式:yyyy-MM-dd hh:mm:ss");
                            }
                            return;
                        }
                    } else {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:startDate类型必须为string");
                        }
                        return;
                    }


                    // endDate follows the createEvent rules. If it is missing, null, not a string
                    // or unparseable, it becomes startTime, and an end earlier than the start is
                    // clamped to the start. In these cases the range shrinks to the single instant
                    // startTime.
                    if (JsonCalendarEvent.isNull("endDate")) {
                        endTime = startTime;
                    } else {
                        if (assertClass(JsonCalendarEvent.get("endDate"), String.class)) {
                            String endData = JsonCalendarEvent.optString("endDate");
                            try {
                                sdf.setLenient(false);
                                endTime = sdf.parse(endData).getTime();
                            } catch (ParseException e) {
                                endTime = startTime;
                            }
                            if (endTime < startTime) {
                                endTime = startTime;
                            }
                        } else {
                            endTime = startTime;
                        }
                    }
                    // Final copies so the anonymous callback can capture values that were
                    // reassigned above.
                    final long s_startTime = startTime;
                    final long s_endTime = endTime;

                    String[] permissions = {

                            Manifest.permission.WRITE_CALENDAR,
                            Manifest.permission.READ_CALENDAR};

                    Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                    PermissionsHelper.checkPermission(activity, permissions, new PermissionCallBack() {
                        @Override
                        public void onSucessed(Bundle bundle) {
                            // The range query is limited to the calendar account ID that
                            // obtainCalendarAccountID returns, so events in other calendars are
                            // not looked up here.
                            long calID = CalendarProviderManager.getInstance(HybridCore.getInstance().getContext()).obtainCalendarAccountID();
                            // Every event in the list is deleted one by one.
                            List<CalendarEvent> events = CalendarProviderManager.getInstance(HybridCore.getInstance().getContext()).getCalendarEvents(calID, s_startTime, s_endTime);

                            // A null list is treated as an internal failure, code 10004. An empty
                            // list means nothing matched the range, code 10003.
                            if (events != null) {
                                if (events.size() == 0) {
                                    if (mPluginCallback != null) {
                                        mPluginCallback.sendFailInfoJavascript(null, "10003", "未找到相应的日历事件");
                                    }
                                } else {
                                    // Events are deleted one at a time by their IDs. A failure
                                    // does not stop the loop, so the remaining events are still
                                    // attempted.
                                    int size = events.size();
                                    // Starts true and only ever changes to false. One failed
                                    // delete among many makes the final reply 10003, even though
                                    // the other deletes went through.
                                    boolean deleteAction = true;
                                    for (int i = 0; i < size; i++) {
                                        CalendarEvent event = events.get(i);
                                        long eventID = event.getId();
                                        // The instance is fetched again for each event. Its ID
                                        // comes from the CalendarEvent the range query returned.
                                        int result = CalendarProviderManager.getInstance(HybridCore.getInstance().getContext()).deleteCalendarEventById(eventID);
                                        if (result <= 0) {
                                            deleteAction = false;
                                        }
                                        // After the last event the reply is success only if every
                                        // event was deleted, else 10003. Exactly one callback is
                                        // sent per call.
                                        if (i == size - 1) {
                                            if (deleteAction) {
                                                if (mPluginCallback != null) {
                                                    JSONObject resultObj = null;
                                                    mPluginCallback.sendSuccessInfoJavascript(resultObj);
                                                }
                                            } else {
                                                if (mPluginCallback != null) {
                                                    mPluginCallback.sendFailInfoJavascript(null, "10003", "未找到相应的日历事件");
                                                }
                                            }
                                        }

                                    }

                                }
                            } else {
                                if (mPluginCallback != null) {
                                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:删除日历事件失败，请稍后再试");
                                }
                            }
                        }

                        @Override
                        public void onFailed(Bundle bundle) {
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:该应用未被允许访问日历，应用需要访问您的日历才能继续使用");
                            }
                        }
                    });
                }
            }
        }catch (JSONException e){
            // Covers JSONException from get on fields that passed isNull, and answers with 10004
            // plus the message.
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:"+e.getMessage());
            }
        }catch (NumberFormatException e){
            // Reached when the id string cannot be parsed as a long. An id that cannot exist is
            // reported as not found, not as a format error.
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10003", "未找到相应的日历事件");
            }
        }
    }



    /**
     * <p>检索日历事件，必须提供ID或者时间段</p>
     *
     * @param JsonCalendarEvent
     * {
     * "id": "777",
     * //可选，日历事件ID
     *  "startDate": "2015-08-11 10:21:00",
     *  "endDate": "2015-08-11 10:21:00"
     * //查询从startDate到endDate之间的日历事件,如果endDate为空，或者endDate早于startDate，那么按照startDate唯一时间点查询日历事件
     *
     * }
     */

    public void retrieveEvent(JSONObject JsonCalendarEvent) {
        // Has the same two modes and checks as deleteEvent: an id string looks up one event,
        // otherwise a startDate/endDate range is used. Both modes reply with an array built by
        // getJSONArrayByList.
        try{
            long startTime = 0;
            long endTime = 0;
            if (null == JsonCalendarEvent) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:id或startDate不能为空");
                }
                return;
            }
            if (!JsonCalendarEvent.isNull("id")) {
                if (assertClass(JsonCalendarEvent.get("id"), String.class)) {
                    String idStr = JsonCalendarEvent.optString("id");
                    // Same id parsing as deleteEvent. For example, "777" becomes 777, while "abc"
                    // throws NumberFormatException, which the outer catch turns into 10003.
                    long tempId = Long.valueOf(idStr.trim());
                    String[] permissions = {

                            Manifest.permission.WRITE_CALENDAR,
                            Manifest.permission.READ_CALENDAR};

                    Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                    PermissionsHelper.checkPermission(activity, permissions, new PermissionCallBack() {
                        @Override
                        public void onSucessed(Bundle bundle) {
                            // queryEventById returns a list, and an empty or null list is reported
                            // as not found. Any matches are sent back as a JSON array, not a
                            // single object.
                            List<CalendarEvent> events = CalendarProviderManager.getInstance(HybridCore.getInstance().getContext()).queryEventById(tempId);
                            if (null != events) {
                                if (events.size() == 0) {
                                    if (mPluginCallback != null) {
                                        mPluginCallback.sendFailInfoJavascript(null, "10003", "未找到相应的日历事件");
                                    }
                                } else {
                                    try {
                                        if (mPluginCallback != null) {
                                            // getJSONArrayByList catches its own exceptions and
                                            // reports them through the callback, then returns
                                            // whatever part of the array it had built, so this
                                            // send still runs after such a report.
                                            mPluginCallback.sendSuccessInfoJavascript(getJSONArrayByList(events));
                                        }
                                    } catch (Exception e) {
                                        if (mPluginCallback != null) {
                                            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                                        }
                                    }
                                }
                            } else {
                                if (mPluginCallback != null) {
                                    mPluginCallback.sendFailInfoJavascript(null, "10003", "未找到相应的日历事件");
                                }
                            }
                        }

                        @Override
                        public void onFailed(Bundle bundle) {
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:该应用未被允许访问日历，应用需要访问您的日历才能继续使用\"");
                            }

                        }
                    });

                } else {
                    if (null != mPluginCallback) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:id类型必须为string");
                    }
                }

            } else {
                // The fallback for no id: startDate is required, and endDate is optional and
                // clamped exactly as in deleteEvent.
                if (JsonCalendarEvent.isNull("startDate")) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:id或startDate不能为空");
                    }
                    return;
                } else {
                    if (assertClass(JsonCalendarEvent.get("startDate"), String.class)) {
                        String startData = JsonCalendarEvent.optString("startDate");
                        try {
                            sdf.setLenient(false);
                            startTime = sdf.parse(startData).getTime();

                        } catch (ParseException e) {
                            e.printStackTrace();
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:startData格式不正确，格式:yyyy-MM-dd hh:mm:ss");
                            }
                            return;
                        }
                    } else {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:startDate类型必须为string");
                        }
                        return;
                    }


                    // For example, start "2015-08-11 10:00:00" with end "2015-08-11 09:00:00" is
                    // clamped, so both bounds equal the start time.
                    if (JsonCalendarEvent.isNull("endDate")) {
                        endTime = startTime;
                    } else {
                        if (assertClass(JsonCalendarEvent.get("endDate"), String.class)) {
                            String endData = JsonCalendarEvent.optString("endDate");
                            try {
                                sdf.setLenient(false);
                                endTime = sdf.parse(endData).getTime();
                            } catch (ParseException e) {
                                endTime = startTime;
                            }
                            if (endTime < startTime) {
                                endTime = startTime;
                            }
                        } else {
                            endTime = startTime;
                        }
                    }
                    final long s_startTime = startTime;
                    final long s_endTime = endTime;

                    String[] permissions = {

                            Manifest.permission.WRITE_CALENDAR,
                            Manifest.permission.READ_CALENDAR};
                    Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                    PermissionsHelper.checkPermission(activity, permissions, new PermissionCallBack() {
                        @Override
                        public void onSucessed(Bundle bundle) {
                            // Uses the same account and range query as deleteEvent, so a retrieve
                            // with the same dates lists the events a delete would target.
                            long calID = CalendarProviderManager.getInstance(HybridCore.getInstance().getContext()).obtainCalendarAccountID();
                            List<CalendarEvent> events = CalendarProviderManager.getInstance(HybridCore.getInstance().getContext()).getCalendarEvents(calID, s_startTime, s_endTime);

                            // Here a null list gives 10003, unlike deleteEvent, which answers a
                            // null list with 10004.
                            if (null != events) {
                                if (events.size() == 0) {
                                    if (mPluginCallback != null) {
                                        mPluginCallback.sendFailInfoJavascript(null, "10003", "未找到相应的日历事件");
                                    }
                                } else {
                                    try {
                                        if (mPluginCallback != null) {
                                            mPluginCallback.sendSuccessInfoJavascript(getJSONArrayByList(events));
                                        }
                                    } catch (Exception e) {
                                        if (mPluginCallback != null) {
                                            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                                        }
                                    }
                                }
                            } else {
                                if (mPluginCallback != null) {
                                    mPluginCallback.sendFailInfoJavascript(null, "10003", "未找到相应的日历事件");
                                }
                            }


                        }

                        @Override
                        public void onFailed(Bundle bundle) {
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:该应用未被允许访问日历，应用需要访问您的日历才能继续使用");
                            }
                        }
                    });
                }
            }
        }catch (JSONException e){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:"+e.getMessage());
            }
        }catch (NumberFormatException e){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10003", "未找到相应的日历事件");
            }
        }
    }

    /**
     * 根据ID更新日历事件，未提供、非string或无法解析的字段沿用原日历事件中的值
     *
     * @param JsonCalendarEvent
     * {
     * "id": "777",                      //必选,日历事件ID
     * "title": "核桃日历启动开市啦",       //可选，事件标题
     * "location": "银座所楼下",           //可选，事件地点
     * "notes": "说明和备注里面",          //可选，备注
     * "startDate": "2015-08-11 10:21:00",//起始时间
     * "endDate": "2015-08-11 10:43:00",  //结束时间
     * "alarmOffset": 300                 //可选，提前多久提醒
     * }
     */

    public void updateEvent(JSONObject JsonCalendarEvent) {
        // The id is required and checked before anything else. A null request or a missing/null id
        // gets 10001 with no permission prompt.
        if (null != JsonCalendarEvent && !JsonCalendarEvent.isNull("id")) {
            try{
                if (assertClass(JsonCalendarEvent.get("id"), String.class)) {
                    String idStr = JsonCalendarEvent.optString("id");
                    // Parsed before the permission request, so a non-numeric id is rejected with
                    // 10003 through the NumberFormatException catch, without asking for calendar
                    // access.
                    long tempId = Long.valueOf(idStr.trim());

                    String[] permissions = {

                            Manifest.permission.WRITE_CALENDAR,
                            Manifest.permission.READ_CALENDAR};

                    Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                    PermissionsHelper.checkPermission(activity, permissions, new PermissionCallBack() {
                        @Override
                        public void onSucessed(Bundle bundle) {
                            // The current event is loaded first so that any field the request
                            // leaves out can keep its stored value.
                            List<CalendarEvent> events = CalendarProviderManager.getInstance(HybridCore.getInstance().getContext()).queryEventById(tempId);
                            if (null != events) {
                                if (events.size() == 0) {
                                    if (mPluginCallback != null) {
                                        mPluginCallback.sendFailInfoJavascript(null, "10003", "未找到相应的日历事件");
                                    }
                                } else {


                                    // Only the first match is used as the source of the existing
                                    // values.
                                    CalendarEvent tempEvent = events.get(0);


                                    try {

                                        String title;
                                        // Merge rule for title, location and notes: a string value
                                        // replaces the stored one, while a missing key, JSON null
                                        // or non-string value keeps the stored value. This differs
                                        // from createEvent, where such values become "".
                                        if (!JsonCalendarEvent.isNull("title")) {
                                            if (assertClass(JsonCalendarEvent.get("title"), String.class)) {
                                                title = JsonCalendarEvent.optString("title");
                                                if (title == null) {
                                                    title = tempEvent.getTitle();
                                                }
                                            } else {
                                                title = tempEvent.getTitle();
                                            }

                                        } else {
                                            title = tempEvent.getTitle();
                                        }


                                        long startTime;
                                        // A startDate that is missing, not a string or fails
                                        // strict parsing keeps the stored start. An invalid date
                                        // is ignored here, not reported.
                                        if (!JsonCalendarEvent.isNull("startDate")) {
                                            if (assertClass(JsonCalendarEvent.get("startDate"), String.class)) {
                                                String startDate = JsonCalendarEvent.optString("startDate");
                                                try {
                                                    sdf.setLenient(false);
                                                    startTime = sdf.parse(startDate).getTime();
                                                } catch (ParseException e) {

                                                    startTime = tempEvent.getStart();
                                                }
                                            } else {
                                                startTime = tempEvent.getStart();
                                            }

                                        } else {
                                            startTime = tempEvent.getStart();
                                        }

                                        long endTime;
                                        // endDate is merged with the same rule as startDate, using
                                        // the stored end as the fallback.
                                        if (!JsonCalendarEvent.isNull("endDate")) {
                                            if (assertClass(JsonCalendarEvent.get("endDate"), String.class)) {
                                                String endDate = JsonCalendarEvent.optString("endDate");
                                                try {
                                                    sdf.setLenient(false);
                                                    endTime = sdf.parse(endDate).getTime();
                                                } catch (ParseException e) {

                                                    endTime = tempEvent.getEnd();
                                                }
                                            } else {
                                                endTime = tempEvent.getEnd();
                                            }
                                        } else {
                                            endTime = tempEvent.getEnd();
                                        }

                                        // The clamp runs after both times are merged. For example,
                                        // if only startDate moves past the stored end, the end is
                                        // pulled forward to equal the new start.
                                        if (endTime < startTime) {
                                            endTime = startTime;
                                        }

                                        String locaiton;
                                        if (!JsonCalendarEvent.isNull("location")) {
                                            if (assertClass(JsonCalendarEvent.get("location"), String.class)) {
                                                locaiton = JsonCalendarEvent.optString("location");
                                                if (locaiton == null) {
                                                    locaiton = tempEvent.getEventLocation();
                                                }
                                            } else {
                                                locaiton = tempEvent.getEventLocation();
                                            }

                                        } else {
                                            locaiton = tempEvent.getEventLocation();
                                        }


                                        String notes;
                                        if (!JsonCalendarEvent.isNull("notes")) {
                                            if (assertClass(JsonCalendarEvent.get("notes"), String.class)) {
                                                notes = JsonCalendarEvent.optString("notes");
                                                if (notes == null) {
                                                    notes = tempEvent.getDescription();
                                                }
                                            } else {
                                                notes = tempEvent.getDescription();
                                            }

                                        } else {
                                            notes = tempEvent.getDescription();
                                        }


                                        int alarmOffset;
                                        // An explicit alarmOffset is clamped at 0 as in
                                        // createEvent. Only a missing or null key keeps the stored
                                        // advance time, so a non-numeric value becomes 0 through
                                        // optInt.
                                        if (!JsonCalendarEvent.isNull("alarmOffset")) {
                                            if (JsonCalendarEvent.optInt("alarmOffset") < 0) {
                                                alarmOffset = 0;
                                            } else {
                                                alarmOffset = JsonCalendarEvent.optInt("alarmOffset");
                                            }
                                        } else {
                                            alarmOffset = tempEvent.getAdvanceTime();
                                        }

                                        CalendarEvent calendarEvent = new CalendarEvent(title, notes, locaiton, startTime, endTime, alarmOffset);
                                        // The whole event is rewritten with the merged values,
                                        // keyed by the parsed id.
                                        int result = CalendarProviderManager.getInstance(HybridCore.getInstance().getContext()).updateCalendarEvent(tempId, calendarEvent);
                                        // Any non-negative result counts as success, including 0,
                                        // and the reply echoes the id.
                                        if (result >= 0) {
                                            if (mPluginCallback != null) {
                                                JSONObject resultObj = new JSONObject();
                                                // The id is stored as a long here. createEvent
                                                // returns its id as a string.
                                                resultObj.put("id", tempId);
                                                mPluginCallback.sendSuccessInfoJavascript(resultObj);

                                            }
                                        } else {
                                            if (mPluginCallback != null) {
                                                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:更新日历事件失败，请稍后重试");
                                            }
                                        }
                                    }catch (Exception e){
                                        // Any exception during the merge or the update, including
                                        // JSONException from put, is reported with the same 10004
                                        // update-failure message.
                                        if (mPluginCallback != null) {
                                            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:更新日历事件失败，请稍后重试");
                                        }
                                    }

                                }

                            } else {
                                if (mPluginCallback != null) {
                                    mPluginCallback.sendFailInfoJavascript(null, "10003", "未找到相应的日历事件");
                                }
                            }
                        }

                        @Override
                        public void onFailed(Bundle bundle) {
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:该应用未被允许访问日历，应用需要访问您的日历才能继续使用");
                            }

                        }
                    });
                } else {
                    if (null != mPluginCallback) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:id类型必须为string");
                    }
                }

            } catch (JSONException e) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                }
            }catch (NumberFormatException e){
                // The id text was not a valid long. This is reported as not found, matching
                // deleteEvent and retrieveEvent.
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10003", "未找到相应的日历事件");
                }
            }

        } else {
            if (null != mPluginCallback) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:id不能为空");
            }
        }
    }

    /**
     * 将List<CalendarEvent>转换为JSONArray
     *
     * @param list List<CalendarEvent>类型的参数
     * @return 返回一个JsonArray
     */

    public JSONArray getJSONArrayByList(List<CalendarEvent> list) {
        // Builds one JSON object per event, in list order, with the same keys that createEvent
        // accepts. The id is turned into a string, so a retrieved event's id can be passed
        // straight back to deleteEvent or updateEvent.
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject;
            for (CalendarEvent event : list) {
                jsonObject = new JSONObject();
                jsonObject.put("id", "" + event.getId());
                jsonObject.put("title", event.getTitle());
                // Times are sent back in the format that createEvent and the other methods parse,
                // using the device's default time zone. For example, the millis parsed from
                // "2015-08-11 10:21:00" format back to the same text.
                jsonObject.put("startDate", getStandarTime(event.getStart()));
                jsonObject.put("endDate", getStandarTime(event.getEnd()));
                jsonObject.put("location", event.getEventLocation());
                jsonObject.put("notes", event.getDescription());
                jsonObject.put("alarmOffset", event.getAdvanceTime());
                jsonArray.put(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }

        }

        return jsonArray;
    }


    /**
     * 将毫秒时间转换为标准时间yyyy-MM-dd HH:mm:ss格式的分割字符串
     *
     * @param tempMilli 毫秒
     */
    public String getStandarTime(long tempMilli) {
        // Uses a new local formatter on each call, with the same pattern as the sdf field but not
        // shared with it.
        Date date = new Date(tempMilli);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }
}
