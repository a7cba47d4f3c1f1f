// Stands in for the device's calendar store (the calendar provider of a phone, authority com.android.calendar),
// which Robolectric does not have: a small ContentProvider over SQLite with the CalendarContract tables and columns
// the app reads and writes. Queries, updates and deletes apply the selection they are given; it starts empty.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

public class CalendarStoreProvider extends ContentProvider {

    private static final String[] TABLES = {"Calendars", "Events", "Attendees", "Reminders"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {"calendars", "events", "attendees", "reminders"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI(CalendarContract.AUTHORITY, paths[i], i * 2);
            MATCHER.addURI(CalendarContract.AUTHORITY, paths[i] + "/#", i * 2 + 1);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar_store.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, calendar_displayName TEXT)");
                db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, description TEXT,"
                        + " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER NOT NULL DEFAULT 0, eventTimezone TEXT,"
                        + " hasAlarm INTEGER NOT NULL DEFAULT 0, hasAttendeeData INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT)");
                db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER)");
                // Events are read together with their calendar's name and account, as the device's store gives them.
                db.execSQL("CREATE VIEW view_events AS SELECT Events.*, Calendars.calendar_displayName AS calendar_displayName,"
                        + " Calendars.account_name AS account_name FROM Events LEFT JOIN Calendars ON Events.calendar_id = Calendars._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return code;
    }

    /** A uri ending in an id narrows the selection to that row. */
    private String where(Uri uri, String selection) {
        if (match(uri) % 2 == 0) {
            return selection;
        }
        return DatabaseUtils.concatenateWhere("_id = ?", selection);
    }

    private String[] args(Uri uri, String[] selectionArgs) {
        if (match(uri) % 2 == 0) {
            return selectionArgs;
        }
        if (selectionArgs == null) {
            return new String[]{uri.getLastPathSegment()};
        }
        return DatabaseUtils.appendSelectionArgs(new String[]{uri.getLastPathSegment()}, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        String table = code / 2 == 1 ? "view_events" : TABLES[code / 2];
        return helper.getReadableDatabase().query(table, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // This stub inserts whatever values it is given. The device's calendar provider instead
        // rejects an event that lacks required fields such as dtstart or eventTimezone, and throws
        // IllegalArgumentException.
        long id = helper.getWritableDatabase().insert(TABLES[match(uri) / 2], null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLES[match(uri) / 2], values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLES[match(uri) / 2], where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // In this stub every uri gives null, unlike the device's calendar provider, which returns
        // a MIME type for the calendar, event, attendee and reminder directories and items.
        return null;
    }
}
