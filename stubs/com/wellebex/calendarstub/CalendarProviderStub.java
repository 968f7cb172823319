// Stand-in for the phone's calendar provider (content://com.android.calendar): calendars, events and reminders in an in-memory SQLite database.
package com.wellebex.calendarstub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Serves calendars, events and reminders (with an optional /id segment) from SQL tables. Values
 * and selections reach SQLite only as parameters. Deleting an event also deletes its reminders.
 */
public class CalendarProviderStub extends ContentProvider {

    private static final String[] TABLES = {"calendars", "events", "reminders"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI(CalendarContract.AUTHORITY, TABLES[i], i * 2);
            MATCHER.addURI(CalendarContract.AUTHORITY, TABLES[i] + "/#", i * 2 + 1);
        }
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // Passing a null database name makes SQLite keep these tables in memory, so all data is
        // lost when the process ends, unlike the system calendar provider, which stores it on the
        // device.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " account_name TEXT, account_type TEXT, calendar_displayName TEXT,"
                        + " calendar_color INTEGER, visible INTEGER, sync_events INTEGER,"
                        + " calendar_access_level INTEGER, ownerAccount TEXT, calendar_timezone TEXT)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                        + " title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
                        + " eventTimezone TEXT, hasAlarm INTEGER)");
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                        + " minutes INTEGER, method INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return TABLES[match / 2];
    }

    private static boolean hasId(Uri uri) {
        return MATCHER.match(uri) % 2 == 1;
    }

    private static String where(Uri uri, String selection) {
        return hasId(uri) ? DatabaseUtils.concatenateWhere("_id=?", selection) : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!hasId(uri)) {
            return selectionArgs;
        }
        String[] idArg = {uri.getLastPathSegment()};
        return selectionArgs == null ? idArg : DatabaseUtils.appendSelectionArgs(idArg, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                whereArgs(uri, selectionArgs));
    }

    /**
     * Rows are removed at once here, whereas the system provider only marks an event as deleted
     * when the caller is not a sync adapter.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String table = table(uri);
        String where = where(uri, selection);
        String[] args = whereArgs(uri, selectionArgs);
        if ("events".equals(table)) {
            Cursor cursor = db.query(table, new String[]{"_id"}, where, args, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    db.delete("reminders", "event_id=?", new String[]{cursor.getString(0)});
                }
            } finally {
                cursor.close();
            }
        }
        return db.delete(table, where, args);
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every uri, unlike the system provider, which reports a MIME type for
        // its calendar, event and reminder uris.
        return null;
    }
}
