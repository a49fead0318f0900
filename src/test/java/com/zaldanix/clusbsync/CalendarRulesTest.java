/*
 * Checks the date rules the calendar uses: week numbering by first weekday, recurrence expansion
 * through RecurringHelper with exceptions and counts, the internal instance rows App.DB builds for
 * a stored weekly event, and holiday loading. Helpers build UTC start times at 10:00 and weekly
 * rules in the form the event screen saves. Instances are counted by their start within a window
 * of four weeks less a day.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the calendar rests on: recurring instances and their exceptions, and holidays. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest
{
    /**
     * Milliseconds in a day, and WEEK is seven of them.
     */
    static final long DAY = 86400000L;
    static final long WEEK = 7 * DAY;

    @Before
    public void setUp()
    {
        assertTrue(App.initialize(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown()
    {
        Started.end();
    }

    @Test
    public void weekNumbersFollowTheChosenFirstDayOfTheWeek()
    {
        Calendar day = Calendar.getInstance();
        day.clear();
        // 2030 begins on a Tuesday: with weeks from Saturday its first four days are week 1
        day.set(2030, Calendar.JANUARY, 5);
        // Week 1 runs from Tuesday 1 to Friday 4 January, so Saturday 5 opens week 2.
        assertEquals(2, ClxSimpleDateFormat.getWeekNumber(day, Calendar.SATURDAY).WeekNumber);
        // 2023 begins on a Sunday: with weeks from Monday that day still belongs to 2022
        day.set(2023, Calendar.JANUARY, 2);
        // Monday 2 January opens week 1, because Sunday 1 January falls in the last week of 2022.
        assertEquals(1, ClxSimpleDateFormat.getWeekNumber(day, Calendar.MONDAY).WeekNumber);
    }

    /** 10:00 UTC, some days from now. */
    static long daysAhead(int iDays)
    {
        // Works in UTC, the same zone weekly() uses to take the weekday.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.add(Calendar.DAY_OF_MONTH, iDays);
        cal.set(Calendar.HOUR_OF_DAY, 10);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** A weekly rule on the start's weekday, in the form the event screen saves it. */
    static String weekly(long lStart)
    {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(lStart);
        // DAY_OF_WEEK counts Sunday as 1, so subtracting 1 indexes the two-letter day codes.
        return "RRULE:FREQ=WEEKLY;INTERVAL=1;BYDAY=" + new String[] { "SU", "MO", "TU", "WE", "TH", "FR", "SA" }[cal.get(Calendar.DAY_OF_WEEK) - 1];
    }

    static List<Long> starts(RecurringHelper helper, long lFrom, long lTo)
    {
        List<Long> starts = new ArrayList<Long>();
        // Only instances starting before lTo are kept, which makes the window's end exclusive.
        for (RecurringHelper.RecurringInstance instance : helper.getInstances(lFrom, lTo, 0, 3600000L, "UTC"))
            if (instance.m_lStartDate < lTo)
                starts.add(instance.m_lStartDate);
        return starts;
    }

    @Test
    public void aWeeklyRuleGivesOneInstanceAWeekButNoneOnAnException()
    {
        long lStart = daysAhead(3);
        RecurringHelper helper = new RecurringHelper(weekly(lStart), lStart);
        // The window of four weeks less a day holds the starts at 0, 1, 2 and 3 weeks, while the
        // start at 4 weeks lies past it.
        assertEquals(List.of(lStart, lStart + WEEK, lStart + 2 * WEEK, lStart + 3 * WEEK), starts(helper, lStart, lStart + 4 * WEEK - DAY));

        // Adding the second start as an exception removes just that instance.
        helper.addExceptionUTCDate(lStart + WEEK);
        assertEquals(List.of(lStart, lStart + 2 * WEEK, lStart + 3 * WEEK), starts(helper, lStart, lStart + 4 * WEEK - DAY));
        // A helper built from the stored exceptions reports the same set, so the exceptions
        // survive being passed back into the constructor.
        assertEquals(helper.getExceptions(), new RecurringHelper(weekly(lStart), lStart, helper.getExceptions(), null).getExceptions());
    }

    @Test
    public void aRuleWithACountEndsAfterThatManyInstances()
    {
        long lStart = daysAhead(3);
        RecurringHelper helper = new RecurringHelper("RRULE:FREQ=MONTHLY;INTERVAL=1;COUNT=24", lStart);
        // 800 days spans more than 26 months, so without the COUNT more than 24 instances would
        // start inside the window.
        assertEquals(24, starts(helper, lStart, lStart + 800 * DAY).size());
    }

    /** The internal instances of an event that start in its first four weeks. */
    static int instances(long lMaster, long lStart)
    {
        // Counts internal event rows for the master that start before the fourth week less a day,
        // which covers the first four instances.
        Cursor cursor = App.DB.getInternalEvents(new String[] { "_id" }, "master_id=? AND startUTC<?",
                                                 new String[] { Long.toString(lMaster), Long.toString(lStart + 4 * WEEK - DAY) }, null);
        int iCount = cursor.getCount();
        cursor.close();
        return iCount;
    }

    @Test
    public void deletingOneInstanceOfAWeeklyEventKeepsTheOthersAfterARebuild()
    {
        long lStart = daysAhead(3);
        ContentValues values = new ContentValues();
        values.put("subject", "Team meeting");
        values.put("recordType", 2);
        values.put("startTimestampUTC", lStart);
        values.put("endTimestampUTC", lStart + 3600000L);
        values.put("allDay", 0);
        values.put("rrule", weekly(lStart));
        long lID = App.DB.insertEvent(values);
        // The internal table is built from a day before the start, which gives the four instances.
        App.DB.buildInternalTable(lStart - DAY, lStart + 4 * WEEK - DAY);
        assertEquals(4, instances(lID, lStart));

        // As the event view's "delete this instance" does
        App.DB.deleteEventInstance(lID, lStart + WEEK);
        // Deleting the instance one week in removes its internal row and leaves 3.
        assertEquals(3, instances(lID, lStart));

        // Rebuilt from the stored exceptions, as a save of the event does
        values.clear();
        // Zeroing the stored first and last instance dates, dropping the master's rows and adding
        // them back rebuilds them from the event record. The count stays at 3 only if the deletion
        // was kept on the event.
        values.put("firstInstanceDate", 0);
        values.put("lastInstanceDate", 0);
        App.DB.updateEvent(lID, values);
        App.DB.deleteInternalEvent_Master(lID);
        App.DB.addInternalEvent(lID);
        assertEquals(3, instances(lID, lStart));
    }

    @Test
    public void aHolidayInTwoChosenSetsIsAddedOnce()
    {
        // Two holiday sets are switched on, and the check below must find Christmas only once.
        App.setPrefLong("holidaysUS", 1);
        App.setPrefLong("holidaysCanada", 1);
        App.setPrefLong("showHolidays", 1);
        App.DB.rebuildHolidayInternalEvents();
        App.DB.buildInternalTable(daysAhead(0), daysAhead(1));

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, Calendar.DECEMBER);
        cal.set(Calendar.DAY_OF_MONTH, 25);
        // Searches for the Christmas subject within a day either side of 25 December of the
        // current year.
        Cursor cursor = App.DB.getInternalEvents("Christmas", null, null, cal.getTimeInMillis() - DAY, cal.getTimeInMillis() + DAY);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void aHolidayFileRowWithoutVariationsIsRead()
    {
        // The row ends in a comma, so its Subject Variations field is empty, and the call must
        // still return true.
        assertTrue(App.DB.addHolidaysToInternalEvents("Subject,StartDate,RRULE,Subject Variations\nHarvest Day,2000-09-20,RRULE:FREQ=YEARLY,\n", "Holidays"));
    }
}
