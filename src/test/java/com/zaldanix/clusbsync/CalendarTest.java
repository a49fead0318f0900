/*
 * Robolectric tests that run calendar jobs end to end. Each test initialises App on the
 * Robolectric application and drives activities built by Started from the intents the app itself
 * sends. It then checks the rows through App.DB, or the texts, views and model fields on screen.
 * The helpers share the steps: tomorrowAtTen fixes the time every event is added at and checked
 * against, and startAdd and addEvent put an event in through the event screen. findInstance turns
 * a subject into its instance id, and start and view open a calendar view, then run the main
 * looper until its background fill has landed. In most tests the event is added before the view
 * that should show it is started.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.IntStream;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The calendar's jobs as a user runs them: add an event, find it in the list, the month, week,
 * week-grid and year views and open it; its reminder, the holidays, and a calendar file opened
 * from another program.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest
{
    /**
     * Every test needs App.DB, so a false result from App.initialize stops the test here instead
     * of failing later on a null database.
     */
    @Before
    public void setUp()
    {
        assertTrue(App.initialize(RuntimeEnvironment.getApplication()));
    }

    /**
     * Runs after every test, passed or failed, so whatever Started kept for one test is ended
     * before the next.
     */
    @After
    public void tearDown()
    {
        Started.end();
    }

    /** Tomorrow at 10:00. */
    static long tomorrowAtTen()
    {
        // Local time in the default zone, recomputed from the clock on each call; for example, on
        // 14 January at 23:00 it gives 15 January 10:00:00.000.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 10);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // With seconds and milliseconds at zero the value equals, to the millisecond, the startUTC
        // the stored instance is compared with.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** Opens the event screen as the week view's add does (ACTION_INSERT, tomorrow at 10:00). */
    static EventActivity startAdd(String sSubject)
    {
        // displayDay is the same day at midnight; tomorrowAtTen already cleared minutes, seconds
        // and milliseconds, so only the hour is reset, e.g. 15 January 10:00 becomes 15 January
        // 00:00.
        long lStart = tomorrowAtTen();
        Calendar calDay = Calendar.getInstance();
        calDay.setTimeInMillis(lStart);
        calDay.set(Calendar.HOUR_OF_DAY, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class);
        intent.setAction(Intent.ACTION_INSERT);
        intent.putExtra("displayDay", calDay.getTimeInMillis());
        intent.putExtra(EventActivity.EXTRA_STARTTIME, lStart);
        // The subject is typed only after setup, because the field exists only once the screen has
        // built its layout.
        EventActivity activity = Started.activity(EventActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.event_subject)).setText(sSubject);
        return activity;
    }

    static void addEvent(String sSubject)
    {
        // The event is saved by leaving the screen with back, not by a save button; the tests read
        // the stored rows only after this returns.
        MemosJournalTest.back(startAdd(sSubject));
    }

    /** The internal (instance) id of the first instance with this subject, 0 if none. */
    static long findInstance(String sSubject)
    {
        // Only the first matching row counts, and the cursor is closed on the found and the
        // not-found path alike.
        Cursor cursor = App.DB.getInternalEvents(sSubject, null, null, 0);
        long lID = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex("_id")) : 0;
        cursor.close();
        return lID;
    }

    /** Starts a calendar view on a date, as EventMenuHelper does, and lets its first fill run. */
    static Activity start(Class<? extends Activity> cls, long lDate) throws Exception
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // The date travels as the last path segment of the events URI, in milliseconds since the
        // epoch.
        intent.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lDate)));
        Activity activity = Started.activity(cls, intent).setup().get();
        // Five rounds, each moving the fake main-looper clock on one second and sleeping 100 ms of
        // real time, so that work on other threads can post back its results; about 5 s of looper
        // time and 0.5 s of real time in all.
        for (int i = 0; i < 5; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        return activity;
    }

    /**
     * Starts a calendar view on a date, as EventMenuHelper does, and gives the texts it shows once
     * the internal table its screen builds in the background is there (a few seconds at most).
     */
    static List<String> view(Class<? extends Activity> cls, long lDate, String sWanted) throws Exception
    {
        // Up to 50 rounds; it stops early once sWanted is among the texts and otherwise returns
        // the last texts it read, so a miss shows up in the caller's assertion and is never thrown
        // here.
        Activity activity = start(cls, lDate);
        List<String> texts = null;
        for (int i = 0; i < 50; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // A new list each round keeps texts from an earlier, still-empty fill from counting.
            texts = Start.texts(activity.getWindow().getDecorView(), new ArrayList<String>());
            if (texts.contains(sWanted))
                break;
            Thread.sleep(100);
        }
        return texts;
    }

    @Test
    public void addingAnEventStoresItAndItsInstance()
    {
        // Checks both tables: the instance row starts at tomorrowAtTen, and its master_id leads to
        // the event row that holds the subject.
        addEvent("Dentist");

        Cursor cursor = App.DB.getInternalEvents("Dentist", null, null, 0);
        assertTrue(cursor.moveToFirst());
        assertEquals(tomorrowAtTen(), cursor.getLong(cursor.getColumnIndex("startUTC")));
        long lMaster = cursor.getLong(cursor.getColumnIndex("master_id"));
        cursor.close();
        cursor = App.DB.getEvent(lMaster);
        assertTrue(cursor.moveToFirst());
        assertEquals("Dentist", cursor.getString(cursor.getColumnIndex("subject")));
        cursor.close();
    }

    @Test
    public void theEventsListShowsTheEvent() throws Exception
    {
        addEvent("Dentist");
        List<String> texts = view(EventsListActivity.class, tomorrowAtTen(), "Dentist");
        // The texts go in as the failure message, so a failure shows what the screen had; an "err"
        // text among them also fails.
        assertTrue(texts.toString(), texts.contains("Dentist") && !texts.contains("err"));
    }

    @Test
    public void theMonthViewMarksTheDayOfTheEvent() throws Exception
    {
        addEvent("Dentist");
        // start rather than view, because what is checked is a cell's visibility and not a text.
        Activity activity = start(EventsMonthViewActivity.class, tomorrowAtTen());

        // A phone's month cell shows a day with events by its coloured entry bar
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(tomorrowAtTen());
        boolean bMarked = false;
        // More than one grid can carry this id, and a grid with no adapter yet has no days, so it
        // is skipped.
        for (View grid : find(activity.getWindow().getDecorView(), R.id.GridViewCalendar, new ArrayList<View>()))
        {
            Adapter adapter = ((GridView) grid).getAdapter();
            if (adapter == null)
                continue;
            // Seven columns, one row per week; a different count fails even when the day is
            // marked.
            assertEquals("a week a row", 7, ((GridView) grid).getNumColumns());
            for (int i = 0; i < adapter.getCount(); i++)
            {
                // Comparing year and month as well as the day keeps a cell with the same day
                // number from another month from counting.
                DayOfMonthInfo day = (DayOfMonthInfo) adapter.getItem(i);
                if (day.m_iYear == cal.get(Calendar.YEAR) && day.m_iMonth == cal.get(Calendar.MONTH) && day.m_iDay == cal.get(Calendar.DAY_OF_MONTH))
                    bMarked |= adapter.getView(i, null, (GridView) grid).findViewById(R.id.LinearLayoutEntry).getVisibility() == View.VISIBLE;
            }
        }
        // The result is an OR over every grid, so one matching cell with its bar visible passes.
        assertTrue(bMarked);
        // The other views' tabs show, to be tapped
        assertTrue(activity.findViewById(R.id.LinearLayoutDay).getGlobalVisibleRect(new Rect()));
    }

    @Test
    public void theWeekViewShowsAnEventOfThatWeek() throws Exception
    {
        addEvent("Dentist");
        assertTrue(view(EventsWeekViewActivity.class, tomorrowAtTen(), "Dentist").contains("Dentist"));
    }

    @Test
    public void theWeekGridViewShowsTheEvent() throws Exception
    {
        addEvent("Dentist");
        assertTrue(view(EventsWeekGridViewActivity.class, tomorrowAtTen(), "Dentist").contains("Dentist"));
    }

    @Test
    public void theYearViewMarksTheDayOfTheEvent() throws Exception
    {
        addEvent("Dentist");
        Activity activity = start(EventsYearActivity.class, tomorrowAtTen());

        // Each month is drawn by a MonthView, days with records in their own paint
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(tomorrowAtTen());
        boolean bMarked = false;
        for (View view : find(activity.getWindow().getDecorView(), 0, new ArrayList<View>()))
        {
            // Only the MonthView for the event's month and year is checked; every other view in
            // the tree, including layouts and texts, is skipped.
            if (!(view instanceof MonthView) || ((MonthView) view).m_cMonthInfo.m_iMonth != cal.get(Calendar.MONTH)
                || ((MonthView) view).m_cMonthInfo.m_iYear != cal.get(Calendar.YEAR))
                continue;
            for (DayOfMonthInfo day : ((MonthView) view).m_cMonthInfo.m_cDaysOfMonth)
                if (day.m_iMonth == cal.get(Calendar.MONTH) && day.m_iDay == cal.get(Calendar.DAY_OF_MONTH))
                    bMarked |= day.m_bHasRecord;
        }
        assertTrue(bMarked);
    }

    @Test
    public void theYearViewUnmarksTheDayOfADeletedEvent() throws Exception
    {
        addEvent("Dentist");
        // The cast gives access to the year pages that yearViewMarks reads.
        EventsYearActivity activity = (EventsYearActivity) start(EventsYearActivity.class, tomorrowAtTen());
        // The mark must be there first, so the later false result shows the delete removed it
        // rather than that it never appeared.
        assertTrue(yearViewMarks(activity));

        // Deleted in another screen; the year view refreshes when it comes back
        App.deleteEvent(0, findInstance("Dentist"), activity);
        // A pause followed by a resume through the instrumentation plays the screen going away and
        // coming back; the same five looper rounds as start then let the refresh finish.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        for (int i = 0; i < 5; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertFalse(yearViewMarks(activity));
    }

    @Test
    public void theYearViewStaysOnItsYearWhenTwoEarlierYearsAreAdded() throws Exception
    {
        // No event is needed: only the page position is checked.
        EventsYearActivity activity = (EventsYearActivity) start(EventsYearActivity.class, tomorrowAtTen());
        ClxViewPager pager = (ClxViewPager) activity.findViewById(R.id.viewpager);
        int iYear = activity.m_iYear;
        // Drawn once, as on the phone's screen
        pager.draw(new Canvas(Bitmap.createBitmap(pager.getWidth(), pager.getHeight(), Bitmap.Config.ARGB_8888)));

        // Both go in before the shown year, each moving it one page on, before the pager scrolls
        activity.addYearPage(iYear - 3);
        // Each page added before the shown year moves it one index on. With a 1080-pixel-wide
        // pager, a year at page 2 moves to page 4, and getScrollX must then be 4320.
        activity.addYearPage(iYear - 2);
        // Runs the layout and scroll work the page additions posted before the scroll position is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getYearPageIndexByYear(iYear) * pager.getWidth(), pager.getScrollX());
    }

    /** Whether a year page's month marks the day of tomorrowAtTen() as having records. */
    static boolean yearViewMarks(EventsYearActivity activity)
    {
        // Reads the page models, not views, so pages that are not on screen count too.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(tomorrowAtTen());
        boolean bMarked = false;
        // m_cMonths is indexed by Calendar.MONTH, 0 for January to 11 for December; the page's
        // year is compared per day, so only the event's year can mark it.
        for (EventsYearActivity.EventYearPage page : activity.m_arrayYearPages)
            for (DayOfMonthInfo day : page.m_cMonths[cal.get(Calendar.MONTH)].m_cDaysOfMonth)
                if (page.m_iYear == cal.get(Calendar.YEAR) && day.m_iMonth == cal.get(Calendar.MONTH) && day.m_iDay == cal.get(Calendar.DAY_OF_MONTH))
                    bMarked |= day.m_bHasRecord;
        return bMarked;
    }

    /** The views below view with this id (0: all of them). */
    static List<View> find(View view, int iID, List<View> found)
    {
        // Depth-first: a view is added before its children. An id of 0 adds every view, and found
        // is filled in place and returned so that a call can feed a for loop directly.
        if (iID == 0 || view.getId() == iID)
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), iID, found);
        return found;
    }

    @Test
    public void viewingAnEventShowsIt()
    {
        addEvent("Dentist");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventViewActivity.class);
        // The data is the internal-events URI with the instance id, not the event's own id.
        intent.setData(ContentUris.withAppendedId(CL_Tables.InternalEvents.CONTENT_URI, findInstance("Dentist")));
        intent.setAction(Intent.ACTION_VIEW);
        Activity activity = Started.activity(EventViewActivity.class, intent).setup().get();
        // The texts are read straight after setup, with no looper idling.
        List<String> texts = Start.texts(activity.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(texts.contains("Dentist"));
        // An event whose alarm has not come offers no dismiss or snooze
        assertFalse(texts.toString(), texts.contains("Dismiss Alarm"));
    }

    @Test
    public void theMapShowsTheLocationsGiven()
    {
        Bundle locations = new Bundle();
        GoogleMapActivity.addLocationToBundle(locations, 40.0, -75.0, "Dentist", "1 Main St");
        // Only the second location gets the extra 240f argument; the test then expects one red and
        // one blue marker.
        GoogleMapActivity.addLocationToBundle(locations, 40.03, -75.04, "Lunch", "2 Elm Rd", 240f);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoogleMapActivity.class).putExtra(GoogleMapActivity.EXTRA_LOCATIONS, locations);
        Activity activity = Started.activity(GoogleMapActivity.class, intent).setup().get();
        // Lets the map's posted layout and camera work run before its size and pixels are read.
        shadowOf(Looper.getMainLooper()).idle();
        View map = activity.findViewById(R.id.mapView);
        assertTrue(map.getGlobalVisibleRect(new Rect()));
        // The camera takes in both places, 5 km apart: the red and the blue marker are drawn
        Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(shot));
        // One int per pixel in row order, with the map width as the stride.
        int[] pixels = new int[map.getWidth() * map.getHeight()];
        shot.getPixels(pixels, 0, map.getWidth(), 0, 0, map.getWidth(), map.getHeight());
        // Only pixels exactly equal to opaque Color.RED and Color.BLUE count; blended edge pixels
        // do not.
        assertTrue(IntStream.of(pixels).anyMatch(p -> p == Color.RED) && IntStream.of(pixels).anyMatch(p -> p == Color.BLUE));
    }

    @Test
    public void editingARecurringEventAsksWhichInstancesAndEditsThisOne()
    {
        // Setting the weekly recurrence before back makes the saved event recurring, so the edit
        // below raises the prompt.
        EventActivity activity = startAdd("Team meeting");
        ((ButtonSpinner) activity.findViewById(R.id.SpinnerRecurringType)).setSelection(RecurringHelper.RECURRENCETYPE_WEEKLY);
        MemosJournalTest.back(activity);

        // Opened for editing from the calendar, as the event view's edit does
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        // Uses the events URI with the instance id from findInstance, as the event view's edit
        // does.
        intent.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(findInstance("Team meeting"))));
        activity = Started.activity(EventActivity.class, intent).setup().get();
        // The prompt is the latest dialog once setup ends; if any other dialog were shown last,
        // this cast would throw.
        RecurringEditPromptDialog prompt = (RecurringEditPromptDialog) ShadowDialog.getLatestDialog();
        assertEquals("Edit", ((android.widget.TextView) prompt.findViewById(R.id.TextViewTitle)).getText().toString());
        // The event screen has no past-instances choice
        assertEquals(null, prompt.findViewById(R.id.ButtonPastInstances));
        // Choosing this instance edits only this one, so the recurrence block is hidden.
        prompt.findViewById(R.id.ButtonThisInstance).performClick();
        // One instance keeps no recurrence of its own
        assertEquals(View.GONE, activity.findViewById(R.id.LinearLayoutRecurring).getVisibility());
    }

    @Test
    public void anEventWithAReminderSchedulesItsAlarm()
    {
        EventActivity activity = startAdd("Dentist");
        ButtonSpinner alarms = (ButtonSpinner) activity.findViewById(R.id.event_alarm_spinner);
        // The first reminder that rings some minutes before the start
        for (int i = 0; i < alarms.getCount(); i++)
        {
            Object item = alarms.getItemAtPosition(i);
            // The first item whose label contains "15" is picked, and the loop stops there.
            if (item.toString().contains("15"))
            {
                alarms.setSelection(i);
                break;
            }
        }
        MemosJournalTest.back(activity);
        // Waits for the alarms to be scheduled, as the tasks tests do, before the alarm manager is
        // read.
        TasksTest.waitForAlarms();

        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarmManager.getNextScheduledAlarm();
        assertNotNull("no alarm scheduled", alarm);
        // Set on the elapsed-time clock: it rings 15 minutes before the start
        long lRings = alarm.triggerAtTime - SystemClock.elapsedRealtime() + System.currentTimeMillis();
        // A one-minute tolerance allows for the time between scheduling and this check.
        assertEquals(tomorrowAtTen() - 15 * 60000L, lRings, 60000L);
    }

    @Test
    public void cancellingTheCustomReminderSavesNoBogusReminder()
    {
        EventActivity activity = startAdd("Dentist");
        ButtonSpinner alarms = (ButtonSpinner) activity.findViewById(R.id.event_alarm_spinner);
        // The loop does not break, so if several items matched, the last one would be selected.
        for (int i = 0; i < alarms.getCount(); i++)
            if (alarms.getItemAtPosition(i).toString().equals(activity.getString(R.string.custom_alarm)))
                alarms.setSelection(i);
        // Lets the selection's custom-reminder dialog show before it is taken and cancelled.
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().cancel();
        MemosJournalTest.back(activity);

        // The custom entry's marker (-2) would ring two minutes after the start
        Cursor cursor = App.DB.getInternalEvents("Dentist", null, null, 0);
        assertTrue(cursor.moveToFirst());
        long lMaster = cursor.getLong(cursor.getColumnIndex("master_id"));
        cursor.close();
        cursor = App.DB.getEvent(lMaster);
        assertTrue(cursor.moveToFirst());
        // Any value from -1 up passes; only values below, such as the -2 marker, fail.
        assertTrue(cursor.getLong(cursor.getColumnIndex("alarmMins")) >= -1);
        cursor.close();
    }

    @Test
    public void aHolidaySettingAddsItsHolidays()
    {
        // As the events options screen saves a chosen holiday set
        App.setPrefLong("holidaysUS", 1);
        App.setPrefLong("showHolidays", 1);
        // The holiday rows are rebuilt after both preferences are set, so the rebuild sees the
        // chosen set.
        App.DB.rebuildHolidayInternalEvents();

        Calendar cal = Calendar.getInstance();
        // 25 December of the current year, at the current time of day.
        cal.set(Calendar.MONTH, Calendar.DECEMBER);
        cal.set(Calendar.DAY_OF_MONTH, 25);
        // The window is one day of 86,400,000 ms on each side of that moment, two days in all.
        App.DB.buildInternalTable(cal.getTimeInMillis() - 86400000L, cal.getTimeInMillis() + 86400000L);

        Cursor cursor = App.DB.getInternalEvents("Christmas Day", null, null, 0);
        // More than one Christmas Day row is required, not just one.
        assertTrue("no holidays added", cursor.getCount() > 1);
        cursor.close();
        // builtHolidays must hold 1 after the rebuild, the value given to holidaysUS.
        assertEquals(1L, App.getPrefLong("builtHolidays"));
    }

    @Test
    public void openingACalendarFileAddsItsEvent() throws Exception
    {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "invite.ics");
        try (FileWriter writer = new FileWriter(file))
        {
            // CRLF line ends as iCalendar uses them, with UTC times marked by the trailing Z.
            writer.write("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nSUMMARY:Board meeting\r\n"
                       + "DTSTART:20300114T090000Z\r\nDTEND:20300114T100000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "text/calendar");
        // The explicit class makes the intent start DejaLink directly instead of going through
        // intent resolution.
        intent.setClass(RuntimeEnvironment.getApplication(), DejaLink.class);
        DejaLink activity = Started.activity(DejaLink.class, intent).setup().get();

        // The file is parsed on a thread that hands the record back to the screen
        Intent next = null;
        // Up to 100 rounds of 100 ms, about 10 s in all. getNextStartedActivity removes each
        // intent it returns, so any start that is not EventActivity is dropped and polling goes
        // on.
        for (int i = 0; i < 100 && next == null; i++)
        {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
            if (next != null && !EventActivity.class.getName().equals(next.getComponent().getClassName()))
                next = null;
        }
        assertNotNull("the event editor did not open", next);
        // The record must already be stored by the time the editor opens.
        Cursor cursor = App.DB.getInternalEvents("Board meeting", null, null, 0);
        assertTrue(cursor.moveToFirst());
        cursor.close();
    }

    @Test
    public void anEmailAddedAsAnEventLeavesItsStyleAndImagesOutOfTheNote() throws Exception
    {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "email.json");
        try (FileWriter writer = new FileWriter(file))
        {
            // In the Java text \\\" becomes \" in the JSON, and that becomes " in the HTML. The
            // expected note keeps neither style block nor the img tag, and turns &#39; into an
            // apostrophe.
            writer.write("{\"Subject\":\"Lunch\",\"Body\":\"<html><head><style>p {color:red}</style></head>"
                       + "<body><style>a {color:blue}</style><p><img src=\\\"logo.png\\\">Noon at Joe&#39;s</p></body></html>\"}");
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class);
        intent.setAction(Intent.ACTION_INSERT);
        // The extra holds the file's path as a string, which the event screen reads to fill the
        // subject and note.
        intent.putExtra("extraK9EmailFile", file.toString());
        EventActivity activity = Started.activity(EventActivity.class, intent).setup().get();
        assertEquals("Noon at Joe's", ((EditText) activity.findViewById(R.id.event_note)).getText().toString());
    }

    @Test
    public void aCalendarFileWithABlankLineInItsEventIsRead()
    {
        // The empty CRLF line sits between SUMMARY and DTSTART, inside the event; the second
        // argument is null.
        ArrayList<android.content.ContentValues> records = App.DB.parseVCal("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nSUMMARY:Board meeting\r\n\r\n"
                + "DTSTART:20300114T090000Z\r\nDTEND:20300114T100000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n", null);
        assertEquals(1, records.size());
        assertEquals("Board meeting", records.get(0).getAsString("subject"));
    }

    @Test
    public void aVersion1CalendarFileKeepsItsQuotedPrintableAccents()
    {
        // Each =XX is one byte in hex. With CHARSET=UTF-8, =C3=A9 gives é and =C3=AB gives ë, as
        // the assertion expects.
        ArrayList<android.content.ContentValues> records = App.DB.parseVCal("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n"
                + "SUMMARY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Caf=C3=A9 with Zo=C3=AB\r\n"
                + "DTSTART:20300114T090000Z\r\nDTEND:20300114T100000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n", null);
        assertEquals("Caf\u00e9 with Zo\u00eb", records.get(0).getAsString("subject"));
    }
}
