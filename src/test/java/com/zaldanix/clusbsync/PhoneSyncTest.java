/*
 * Runs the app's import wizards, its phone sync service and CalendarSync against the
 * PhoneProviders calendar and contacts tables, then reads both sides to check what crossed over.
 * Each test first seeds the phone tables or App.DB, calls App.initialize before any screen or sync
 * starts, and waits for the worker thread (waitFor or a join) before it asserts. googleCalendar
 * supplies the calendar row with id 1 that every event here points at. Screens and services are
 * built through Started, so tearDown can close them and the database after each test.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sync with the phone's own calendar and contacts, through stand-ins for the phone's providers. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSyncTest
{
    @After
    public void tearDown()
    {
        // Runs after every test, pass or fail, so no screen, thread or open database of this test
        // reaches the next.
        Started.end();
    }

    /** Waits for the screen's worker thread to post its result to the main looper. */
    private static void waitFor(Activity activity) throws Exception
    {
        // Polls at most 200 times at 25 ms, about 5 seconds, and stops as soon as the screen is
        // finishing; a timeout is not thrown here but shows up as the failed isFinishing assertion
        // that follows.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            // The test runs on the main thread, so the result the worker posted only runs when the
            // test idles the main looper itself.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The phone's calendar provider with one writable Google calendar (id 1). */
    private static PhoneProviders.Calendar googleCalendar()
    {
        PhoneProviders.Calendar phone = PhoneProviders.calendar();
        ContentValues calendar = new ContentValues();
        calendar.put("name", "me@example.com");
        calendar.put("calendar_displayName", "Work");
        calendar.put("account_name", "me@example.com");
        calendar.put("account_type", "com.google");
        // 700 is the provider's owner access level, which lets the calendar's events be written.
        calendar.put("calendar_access_level", 700);
        // The first row in the empty calendars table gets row id 1, the calendar_id the tests use
        // for events and assertions.
        phone.db.insert("calendars", null, calendar);
        return phone;
    }

    @Test
    public void importWizardBringsThePhonesEventsIn() throws Exception
    {
        PhoneProviders.Calendar phone = googleCalendar();
        ContentValues event = new ContentValues();
        // Points the event at the only calendar, so the wizard finds one account with one event.
        event.put("calendar_id", 1);
        event.put("title", "Dentist");
        event.put("dtstart", 1_800_000_000_000L);
        // End minus start is 3,600,000 ms, a one-hour event.
        event.put("dtend", 1_800_003_600_000L);
        event.put("allDay", 0);
        event.put("eventTimezone", "UTC");
        phone.db.insert("events", null, event);

        App.initialize(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WizardImportEventsActivity.class)
                .putExtra(WizardImportEventsActivity.EXTRA_IS_STANDALONE, true);
        // setup() runs create, start and resume, so the account rows are laid out before they are
        // read.
        Activity wizard = Started.activity(WizardImportEventsActivity.class, intent).setup().get();
        LinearLayout accounts = wizard.findViewById(R.id.LinearLayoutImportAccounts);
        // One row, since googleCalendar added a single account's calendar.
        assertEquals(1, accounts.getChildCount());
        ((CheckBox) accounts.getChildAt(0).findViewById(R.id.checkBoxAccount)).performClick();
        wizard.findViewById(R.id.ButtonNext).performClick();
        waitFor(wizard);

        assertTrue(wizard.isFinishing());
        // Looks up the app event linked to phone event 1, the only event inserted.
        Cursor cursor = App.DB.getEventCursorFromAndroidId(1, new String[] {"subject", "startTimestampUTC"});
        assertTrue(cursor.moveToFirst());
        assertEquals("Dentist", cursor.getString(0));
        // The start crosses unchanged, 1,800,000,000,000 ms in, the same value out.
        assertEquals(1_800_000_000_000L, cursor.getLong(1));
        cursor.close();
    }

    @Test
    public void importWizardBringsThePhonesContactsIn() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Both contacts permissions are granted so the app's permission checks pass when it reads
        // the phone's contacts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Registers the Google account that the raw contact below belongs to, so the wizard has an
        // account to list.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"), app.getPackageName());
        PhoneProviders.Contacts phone = PhoneProviders.contacts();
        ContentValues raw = new ContentValues();
        raw.put("account_name", "me@example.com");
        raw.put("account_type", "com.google");
        // parseId takes the new raw contact's id off the returned URI; both data rows below hang
        // off it by raw_contact_id.
        long rawId = ContentUris.parseId(phone.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues name = new ContentValues();
        name.put("raw_contact_id", rawId);
        // In structured-name rows data1 holds the display name, data2 the given name and data3 the
        // family name.
        name.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put("data1", "Ann Archer");
        name.put("data2", "Ann");
        name.put("data3", "Archer");
        phone.insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues number = new ContentValues();
        number.put("raw_contact_id", rawId);
        number.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        number.put("data1", "555-0100");
        // In phone rows data1 holds the number and data2 its type; 2 is the mobile type.
        number.put("data2", 2);
        phone.insert(ContactsContract.Data.CONTENT_URI, number);

        App.initialize(app);
        Intent intent = new Intent(app, WizardImportContactsActivity.class)
                .putExtra(WizardImportContactsActivity.EXTRA_IS_STANDALONE, true);
        Activity wizard = Started.activity(WizardImportContactsActivity.class, intent).setup().get();
        RecyclerView accounts = wizard.findViewById(R.id.recyclerViewImportAccounts);
        // A RecyclerView's child count covers only laid-out rows; one row means one account was
        // listed.
        assertEquals(1, accounts.getChildCount());
        accounts.getChildAt(0).findViewById(R.id.checkBoxAccount).performClick();
        wizard.findViewById(R.id.ButtonNext).performClick();
        waitFor(wizard);

        assertTrue(wizard.isFinishing());
        // Searching by full name with no other criteria must find exactly one contact, so the
        // import made no duplicate.
        long[] ids = App.DB.findContact("Ann Archer", null, null);
        assertEquals(1, ids.length);
        Cursor cursor = App.DB.getContact(ids[0]);
        assertTrue(cursor.moveToFirst());
        // The family name "Archer" lands in lastName and the number in phoneValue1.
        assertEquals("Archer", cursor.getString(cursor.getColumnIndex("lastName")));
        assertEquals("555-0100", cursor.getString(cursor.getColumnIndex("phoneValue1")));
        cursor.close();
    }

    @Test
    public void autoSyncPutsTheAppsContactsAndEventsOnThePhone() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"), app.getPackageName());
        PhoneProviders.Contacts contacts = PhoneProviders.contacts();
        PhoneProviders.Calendar calendar = googleCalendar();
        App.initialize(app);
        App.setDefaultAccounts(app); // as the sync settings screen does when the phone sync is turned on
        ContentValues contact = new ContentValues();
        contact.put("firstName", "Bob");
        contact.put("lastName", "Baker");
        // fullName is what the phone's display name must match in the query further down.
        contact.put("fullName", "Bob Baker");
        contact.put("phoneValue1", "555-0199");
        contact.put("phoneLabel1", 3);
        App.DB.insertContact(contact);
        ContentValues event = new ContentValues();
        event.put("subject", "Board meeting");
        event.put("recordType", 2);
        event.put("startTimestampUTC", 1_800_000_000_000L);
        event.put("endTimestampUTC", 1_800_003_600_000L);
        event.put("allDay", 0);
        // The event is stored only in the app; nothing on the phone refers to it yet.
        App.DB.insertEvent(event);

        // As a change in the app flags it, and the alarm then starts the service
        AndroidSyncService.setFlagContactsToAndroid(true);
        // Both flags are set before the single start command, so the one run has both contacts and
        // events to send.
        AndroidSyncService.setFlagCalendarToAndroid(true);
        // create() then startCommand with flags 0 and start id 1; the sync itself runs on
        // m_threadSyncAndroid, not on the test thread.
        AndroidSyncService service = Started.service(AndroidSyncService.class,
                new Intent(app, AndroidSyncService.class)).create().startCommand(0, 1).get();
        // Waits up to 20 seconds for the sync thread; the reads below would otherwise race it.
        service.m_threadSyncAndroid.join(20000);

        // Finds Bob's raw contact through his name row, whose data1 is the display name.
        Cursor name = contacts.query(ContactsContract.Data.CONTENT_URI, new String[] {"raw_contact_id"}, "mimetype=? AND data1=?",
                new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Bob Baker"}, null);
        assertTrue(name.moveToFirst());
        String[] bob = {name.getString(0)};
        name.close();
        // Reuses that raw_contact_id to read the number from Bob's phone rows only.
        Cursor number = contacts.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {"data1"}, "raw_contact_id=?", bob, null);
        assertTrue(number.moveToFirst());
        assertEquals("555-0199", number.getString(0));
        number.close();
        Cursor events = calendar.query(CalendarTable.CONTENT_URI, new String[] {"dtstart", "calendar_id"}, "title=?",
                new String[] {"Board meeting"}, null);
        assertTrue(events.moveToFirst());
        assertEquals(1_800_000_000_000L, events.getLong(0));
        // The event went into calendar 1, the only calendar googleCalendar made.
        assertEquals(1, events.getLong(1));
        events.close();
    }

    @Test
    public void anEventDeletedOnThePhoneGoesFromTheAppOnlyWhenThePhoneStillHasEvents() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        PhoneProviders.Calendar phone = googleCalendar();
        App.initialize(app);
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            ContentValues event = new ContentValues();
            event.put("subject", "Event " + i);
            event.put("recordType", 2);
            // The events are a day apart: i = 1 adds 86,400,000 ms to both start and end.
            event.put("startTimestampUTC", 1_800_000_000_000L + i * 86_400_000L);
            event.put("endTimestampUTC", 1_800_003_600_000L + i * 86_400_000L);
            event.put("allDay", 0);
            // insertEvent returns the app's row id, kept to check each event after the syncs.
            ids[i] = App.DB.insertEvent(event);
        }
        // sync(1) puts both events on the phone, so the delete on the next line has a row to
        // remove.
        assertTrue(new CalendarSync(app, null).sync(1));
        // Deletes straight in the phone table, as a delete by the phone's user would leave it;
        // exactly one row goes.
        assertEquals(1, phone.db.delete("events", "title=?", new String[] {"Event 0"}));

        // sync(-1) reads the phone back: Event 0 is gone there, so it goes from the app while
        // Event 1 stays.
        assertTrue(new CalendarSync(app, null).sync(-1));
        assertEquals(0, count(App.DB.getEvent(ids[0])));
        assertEquals(1, count(App.DB.getEvent(ids[1])));

        // With nothing left on the phone, nothing is deleted in the app
        phone.db.delete("events", null, null);
        // With the phone's events table empty, the sync still succeeds and Event 1 is kept.
        assertTrue(new CalendarSync(app, null).sync(-1));
        assertEquals(1, count(App.DB.getEvent(ids[1])));
    }

    @Test
    public void aRepeatingEventGoesToThePhoneWithItsLengthInDays() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        PhoneProviders.Calendar phone = googleCalendar();
        App.initialize(app);
        // 1,800,057,600,000 divides evenly by 86,400,000, so this start falls on midnight UTC.
        long lMidnight = 1_800_057_600_000L; // 00:00 UTC
        String[][] cases = {{"Conference", "1"}, {"Shift", "0"}}; // two whole days; one 24-hour stretch
        for (String[] c : cases) {
            ContentValues event = new ContentValues();
            event.put("subject", c[0]);
            event.put("recordType", 2);
            event.put("startTimestampUTC", lMidnight);
            // Both events end exactly 86,400,000 ms after they start.
            event.put("endTimestampUTC", lMidnight + 86_400_000L);
            event.put("allDay", Integer.parseInt(c[1]));
            // Each event repeats weekly from its start, so the phone row gets a duration, checked
            // below.
            event.put("rrule", CalendarRulesTest.weekly(lMidnight));
            App.DB.insertEvent(event);
        }
        assertTrue(new CalendarSync(app, null).sync(1));

        // Sorted by title so Conference is read before Shift.
        Cursor events = phone.query(CalendarTable.CONTENT_URI, new String[] {"title", "duration"}, null, null, "title");
        assertTrue(events.moveToFirst());
        assertEquals("Conference", events.getString(0));
        // The all-day event runs from one midnight to the next, and both days count whole, giving
        // P2D.
        assertEquals("P2D", events.getString(1));
        assertTrue(events.moveToNext());
        assertEquals("Shift", events.getString(0));
        // The timed event spans 86,400,000 ms, one day, giving P1D.
        assertEquals("P1D", events.getString(1));
        events.close();
    }

    private static int count(Cursor cursor)
    {
        // Reads the count before closing, so each check leaves no open cursor behind.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
