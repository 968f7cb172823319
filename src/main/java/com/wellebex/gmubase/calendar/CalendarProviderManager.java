/*
 * Reads and writes the system calendar through one ContentResolver, held by a process-wide
 * singleton. Adding an event first finds or creates a calendar, then inserts the event row, then
 * adds at most one alert reminder taken from advanceTime. Deleting an event removes its reminder
 * rows first. Updating an event replaces its reminder rows only when the event row was updated.
 * Queries rebuild CalendarEvent objects from a fixed column projection and look up each event's
 * reminder minutes with a separate query. Failures are logged and reported as -1 or null instead
 * of being thrown.
 */
package com.wellebex.gmubase.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.wellebex.gmubase.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * 通过 CalendarContract 读写系统日历：账户、事件和提醒。
 */
public class CalendarProviderManager {

    private static final String TAG = "CalendarProviderManager";
    private static final String ACCOUNT_NAME = "wellebex";
    private static final String CALENDAR_NAME = "wellebex";

    /**
     * queryEvents reads these columns by index 0 to 5, so changing this order breaks the parsing
     * there.
     */
    private static final String[] EVENT_PROJECTION = {
            Events._ID, Events.TITLE, Events.DESCRIPTION, Events.EVENT_LOCATION,
            Events.DTSTART, Events.DTEND};

    private static CalendarProviderManager sInstance;
    private final ContentResolver mResolver;

    /**
     * Takes the resolver from the application context, so the context passed in is not kept.
     */
    private CalendarProviderManager(Context context) {
        mResolver = context.getApplicationContext().getContentResolver();
    }

    /**
     * The context matters only on the first call; later calls return the same instance whatever
     * context they pass.
     */
    public static synchronized CalendarProviderManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CalendarProviderManager(context);
        }
        return sInstance;
    }

    /**
     * 返回第一个日历账户的 id，没有日历时创建一个本地日历；失败返回 -1。
     */
    public long obtainCalendarAccountID() {
        Cursor cursor = null;
        try {
            cursor = mResolver.query(Calendars.CONTENT_URI, new String[]{Calendars._ID}, null, null, null);
            // Takes the first row in provider order with no selection. Only a null or empty result
            // falls through to creating a calendar.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "query calendars failed: " + e.getMessage());
            // A failed query returns -1 at once and does not try to create a calendar.
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return createLocalCalendar();
    }

    private long createLocalCalendar() {
        ContentValues values = new ContentValues();
        values.put(Calendars.NAME, CALENDAR_NAME);
        values.put(Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
        values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, CALENDAR_NAME);
        values.put(Calendars.CALENDAR_COLOR, Color.BLUE);
        values.put(Calendars.VISIBLE, 1);
        values.put(Calendars.SYNC_EVENTS, 1);
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        values.put(Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
        values.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        // The provider accepts calendar inserts only from sync adapters, so the URI carries the
        // sync-adapter flag plus the account name and type.
        Uri uri = Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        try {
            Uri result = mResolver.insert(uri, values);
            // The new calendar's id is the last segment of the returned URI; a null URI gives -1.
            return result == null ? -1 : ContentUris.parseId(result);
        } catch (Exception e) {
            LogUtils.e(TAG, "create calendar failed: " + e.getMessage());
            return -1;
        }
    }

    /**
     * 添加事件，返回新事件的 id；失败返回 null。
     */
    public String addCalendarEvent(CalendarEvent event) {
        long calID = obtainCalendarAccountID();
        // A negative id means no calendar could be found or created, so no event is inserted.
        if (calID < 0) {
            return null;
        }
        ContentValues values = eventValues(event);
        // The insert needs CALENDAR_ID. eventValues leaves it out so that updates keep the event's
        // calendar.
        values.put(Events.CALENDAR_ID, calID);
        try {
            Uri uri = mResolver.insert(Events.CONTENT_URI, values);
            if (uri == null) {
                return null;
            }
            long eventId = ContentUris.parseId(uri);
            // For example, advanceTime 15 adds one alert 15 minutes before start, while 0 adds
            // none.
            addReminder(eventId, event.getAdvanceTime());
            return String.valueOf(eventId);
        } catch (Exception e) {
            LogUtils.e(TAG, "add event failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 按 id 删除事件（连同提醒），返回删除的行数；失败返回 -1。
     */
    public int deleteCalendarEventById(long id) {
        try {
            // Reminder rows go first, selected by event id. The count returned covers only event
            // rows, so it is 0 when no event has that id.
            mResolver.delete(Reminders.CONTENT_URI, Reminders.EVENT_ID + "=?", new String[]{String.valueOf(id)});
            return mResolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null);
        } catch (Exception e) {
            LogUtils.e(TAG, "delete event failed: " + e.getMessage());
            return -1;
        }
    }

    /**
     * 按 id 查询事件；没有时返回空列表，出错返回 null。
     */
    public List<CalendarEvent> queryEventById(long id) {
        // An id with no event gives an empty list, not null.
        return queryEvents(Events._ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * 查询日历 calID 中与 [startTime, endTime] 有交集的事件；出错返回 null。
     */
    public List<CalendarEvent> getCalendarEvents(long calID, long startTime, long endTime) {
        // An event matches when it starts at or before endTime and ends at or after startTime. For
        // example, window 10..20 matches an event 5..12 but not one at 21..30. The arguments are
        // bound in the order calID, endTime, startTime.
        return queryEvents(Events.CALENDAR_ID + "=? AND " + Events.DTSTART + "<=? AND " + Events.DTEND + ">=?",
                new String[]{String.valueOf(calID), String.valueOf(endTime), String.valueOf(startTime)});
    }

    /**
     * 更新事件及其提醒，返回更新的行数；失败返回 -1。
     */
    public int updateCalendarEvent(long id, CalendarEvent event) {
        try {
            // Rewrites title, description, location, times, timezone and HAS_ALARM, but not the
            // calendar.
            int rows = mResolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, id), eventValues(event), null, null);
            if (rows > 0) {
                // All old reminders are deleted, then at most one is added, so an advanceTime of 0
                // leaves the event with none.
                mResolver.delete(Reminders.CONTENT_URI, Reminders.EVENT_ID + "=?", new String[]{String.valueOf(id)});
                addReminder(id, event.getAdvanceTime());
            }
            return rows;
        } catch (Exception e) {
            LogUtils.e(TAG, "update event failed: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Shared by insert and update. HAS_ALARM is 1 exactly when advanceTime is positive, which is
     * also when addReminder writes a row. The event timezone is the device's default zone, which
     * the provider needs for inserts.
     */
    private ContentValues eventValues(CalendarEvent event) {
        ContentValues values = new ContentValues();
        values.put(Events.TITLE, event.getTitle());
        values.put(Events.DESCRIPTION, event.getDescription());
        values.put(Events.EVENT_LOCATION, event.getEventLocation());
        values.put(Events.DTSTART, event.getStart());
        values.put(Events.DTEND, event.getEnd());
        values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(Events.HAS_ALARM, event.getAdvanceTime() > 0 ? 1 : 0);
        return values;
    }

    private void addReminder(long eventId, int minutes) {
        // Zero or negative minutes means no reminder, so no row is written.
        if (minutes <= 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Reminders.EVENT_ID, eventId);
        values.put(Reminders.MINUTES, minutes);
        // METHOD_ALERT makes the reminder show as an alert on the device.
        values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        mResolver.insert(Reminders.CONTENT_URI, values);
    }

    private List<CalendarEvent> queryEvents(String selection, String[] args) {
        List<CalendarEvent> list = new ArrayList<CalendarEvent>();
        Cursor cursor = null;
        try {
            // Ordered by start time ascending, so callers get events in chronological order.
            cursor = mResolver.query(Events.CONTENT_URI, EVENT_PROJECTION, selection, args, Events.DTSTART + " ASC");
            if (cursor == null) {
                // A null cursor is reported as null, which keeps it apart from the empty list that
                // means no match.
                return null;
            }
            while (cursor.moveToNext()) {
                long eventId = cursor.getLong(0);
                // Each event costs one extra reminder query; its advanceTime comes from
                // queryReminder, not from the event row.
                CalendarEvent event = new CalendarEvent(cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getLong(4), cursor.getLong(5), queryReminder(eventId));
                // The id is not a constructor argument, so it is set after the event is built.
                event.setId(eventId);
                list.add(event);
            }
            return list;
        } catch (Exception e) {
            LogUtils.e(TAG, "query events failed: " + e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the minutes of the first reminder row for the event, or 0 when there is none. It
     * catches nothing itself: a query exception reaches the catch in queryEvents, which then
     * returns null for the whole query.
     */
    private int queryReminder(long eventId) {
        Cursor cursor = mResolver.query(Reminders.CONTENT_URI, new String[]{Reminders.MINUTES},
                Reminders.EVENT_ID + "=?", new String[]{String.valueOf(eventId)}, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
