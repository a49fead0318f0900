/*
 * In-memory SQLite content providers registered with Robolectric under the calendar and contacts
 * authorities, holding the tables and columns given in their schemas. Tables maps each URI to a
 * table by its first path segment and narrows to an _id when the last segment is numeric. query,
 * update and delete all build their filter through where, so Contacts can override where to filter
 * data rows by kind, and override insert to link rows to contacts. calendar() and contacts() each
 * register a new instance, so a test begins with empty tables.
 */
package com.zaldanix.clusbsync;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * Test stand-ins for the phone's own calendar and contacts providers (Robolectric has none): an
 * in-memory SQLite with only the tables and columns CalendarSync and ContactsSync20 read and write.
 * content://authority/table[/kind][/id]; query parameters (sync adapter flags) are ignored.
 */
class PhoneProviders
{
    /**
     * Holds calendars, events and reminders; events default deleted to 0, so rows inserted without
     * that column read as not deleted.
     */
    static class Calendar extends Tables
    {
        Calendar()
        {
            super("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, calendar_displayName TEXT,"
                    + " account_name TEXT, account_type TEXT, calendar_access_level INTEGER, ownerAccount TEXT,"
                    + " visible INTEGER, sync_events INTEGER, maxReminders INTEGER, calendar_color INTEGER,"
                    + " calendar_timezone TEXT)",
                  "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER,"
                    + " dtend INTEGER, allDay INTEGER, description TEXT, eventLocation TEXT, rrule TEXT, rdate TEXT,"
                    + " exrule TEXT, exdate TEXT, lastDate INTEGER, hasAlarm INTEGER, duration TEXT,"
                    + " calendar_timezone TEXT, eventTimezone TEXT, hasExtendedProperties INTEGER, original_id INTEGER,"
                    + " originalInstanceTime INTEGER, originalAllDay INTEGER, _sync_id TEXT, availability INTEGER,"
                    + " eventStatus INTEGER, isOrganizer INTEGER, hasAttendeeData INTEGER, deleted INTEGER DEFAULT 0)",
                  "CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, method INTEGER, minutes INTEGER)");
        }
    }

    /** Registers a fresh calendar provider under com.android.calendar. */
    static Calendar calendar()
    {
        // Each call builds a new instance with its own in-memory database, so every table starts
        // empty.
        return Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
    }

    static class Contacts extends Tables
    {
        Contacts()
        {
            super("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, version INTEGER DEFAULT 1,"
                    + " deleted INTEGER DEFAULT 0, account_name TEXT, account_type TEXT, custom_ringtone TEXT,"
                    + " display_name TEXT, aggregation_mode INTEGER)",
                  "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, custom_ringtone TEXT)",
                  "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT,"
                    + " is_primary INTEGER, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT,"
                    + " data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data15 BLOB)",
                  "CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, system_id TEXT, group_visible INTEGER,"
                    + " account_name TEXT, account_type TEXT, sourceid TEXT, deleted INTEGER DEFAULT 0)",
                  "CREATE TABLE aggregation_exceptions (_id INTEGER PRIMARY KEY, type INTEGER, raw_contact_id1 INTEGER,"
                    + " raw_contact_id2 INTEGER)");
        }

        /** data/phones, data/emails and data/postals are the data rows of one kind. */
        @Override
        String where(Uri uri, String selection)
        {
            String kind = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
            // The kind maps to a mimetype suffix: phones to phone_v2, emails to email_v2, postals
            // to postal-address_v2.
            String mimetype = kind.equals("phones") ? "phone_v2" : kind.equals("emails") ? "email_v2"
                    : kind.equals("postals") ? "postal-address_v2" : null;
            // Any other second segment, a numeric id included, falls back to the _id filter.
            if (mimetype == null)
                return super.where(uri, selection);
            String only = "mimetype='vnd.android.cursor.item/" + mimetype + "'";
            // The caller's selection is wrapped in parentheses so an OR inside it stays under the
            // mimetype test: a OR b becomes mimetype='…' AND (a OR b).
            return selection == null ? only : only + " AND (" + selection + ")";
        }

        /** A new raw contact gets its aggregate contact; a data row takes its raw contact's. */
        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            String table = uri.getPathSegments().get(0);
            // A data row inserted without contact_id takes its raw_contact_id instead; this
            // matches because each new raw contact's contact_id is set to its own _id below.
            if (table.equals("data") && !values.containsKey("contact_id"))
                values.put("contact_id", values.getAsLong("raw_contact_id"));
            Uri inserted = super.insert(uri, values);
            // Only raw contacts inserted without contact_id get a new aggregate, a contacts row
            // with the same _id; a raw contact given a contact_id keeps it.
            if (inserted != null && table.equals("raw_contacts") && !values.containsKey("contact_id")) {
                db.execSQL("INSERT INTO contacts (_id) VALUES (?)", new Object[] {ContentUris.parseId(inserted)});
                db.execSQL("UPDATE raw_contacts SET contact_id=_id WHERE _id=?", new Object[] {ContentUris.parseId(inserted)});
            }
            return inserted;
        }
    }

    /** Registers a fresh contacts provider under com.android.contacts. */
    static Contacts contacts()
    {
        return Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
    }

    /** A provider whose first path segment names the table and second, when given, the row id. */
    static class Tables extends ContentProvider
    {
        /**
         * SQLiteDatabase.create with no cursor factory opens an in-memory database, so each
         * provider instance has its own data, which is gone once the instance is dropped.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        /**
         * Runs the CREATE statements in order; a bad statement throws from the constructor.
         */
        Tables(String... schema)
        {
            for (String sql : schema)
                db.execSQL(sql);
        }

        /**
         * The schema is built in the constructor, so onCreate has nothing left to do.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }

        String where(Uri uri, String selection)
        {
            // Only an all-digit last segment counts as an id: events/7 filters on _id=7, while
            // events is left unfiltered.
            if (!uri.getLastPathSegment().matches("[0-9]+"))
                return selection;
            String id = "_id=" + ContentUris.parseId(uri);
            return selection == null ? id : id + " AND (" + selection + ")";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // No grouping or having; the table is the first path segment, whatever follows it.
            return db.query(uri.getPathSegments().get(0), projection, where(uri, selection), args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            long id = db.insert(uri.getPathSegments().get(0), null, values);
            // The query part is dropped before the id is appended, so events?x=1 inserted as row 3
            // returns events/3; db.insert reports failure as -1, which becomes null.
            return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return db.update(uri.getPathSegments().get(0), values, where(uri, selection), args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return db.delete(uri.getPathSegments().get(0), where(uri, selection), args);
        }
    }
}
