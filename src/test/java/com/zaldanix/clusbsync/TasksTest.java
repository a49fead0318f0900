/*
 * Drives tasks through their screens under Robolectric and checks each outcome directly in App.DB:
 * the edit, view and list screens, recurring tasks, a reminder and its notification, and the today
 * list. Test data is written straight to the database by addTask and by the noon event in
 * todayListWithLunch, and single values are read back with taskLong. After a click, the tests run
 * the main looper before asserting, and they join the program's own background threads first where
 * those threads do the work. choose picks options from whichever selection dialog is open. setUp
 * calls App.initialize before each test and tearDown calls Started.end after it, and the static
 * helpers that are not private can be reached from other tests in the package.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Tasks as their users run them: added on the edit screen and shown in the tasks list. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest
{
    /**
     * Every helper below goes through App.DB or App's preferences, so App.initialize has to run
     * before each test.
     */
    @Before
    public void setUp()
    {
        App.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * JUnit runs this after every test, whether it passed or failed, so Started.end also runs when
     * an assertion throws.
     */
    @After
    public void tearDown()
    {
        Started.end();
    }

    /**
     * A task is saved through the edit screen, one row is checked in the database, and then the
     * tasks list must show it and also a second task added directly.
     */
    @Test
    public void addedTaskShowsInTheTasksList()
    {
        // As the list of the day starts it: a new task due that day
        Intent intent = new Intent(Intent.ACTION_INSERT).putExtra(TaskActivity.EXTRA_DUE_DATE, today());
        // setup() runs the activity through its start-up lifecycle, and get() then returns the
        // live activity so its views can be filled in.
        TaskActivity edit = Started.activity(TaskActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.task_subject)).setText("Call the plumber");
        // The count check that follows runs only after the screen is left with back, so the task
        // must have been stored by the time the screen closes.
        MemosJournalTest.back(edit);

        // With a null selection, no arguments and no order, getTasks returns every task, so a
        // count of 1 means the one just saved and no duplicate.
        Cursor c = App.DB.getTasks(new String[] {"subject"}, null, null, null);
        assertEquals(1, c.getCount());
        c.close();

        // Each check starts the list again from its launch intent, so the second check also sees
        // the task that was added after the first one.
        MemosJournalTest.assertShows(TasksListActivity.getLaunchIntent(RuntimeEnvironment.getApplication()), "Call the plumber");
        // A second task's row fits on the screen too
        addTask("Pay the rent", today(), null);
        MemosJournalTest.assertShows(TasksListActivity.getLaunchIntent(RuntimeEnvironment.getApplication()), "Pay the rent");
    }

    @Test
    public void taskCompletedFromTheListIsMarkedCompleted()
    {
        // The task goes straight into the database, and the list is opened only afterwards so that
        // its row is there.
        long id = addTask("Pay the rent", today(), null);
        Activity list = MemosJournalTest.start(TasksListActivity.getLaunchIntent(RuntimeEnvironment.getApplication()));
        // Outside multi-select the row's only box is its completed box
        assertEquals(View.GONE, list.findViewById(R.id.checkBoxSelected).getVisibility());
        // The status icon of the row offers the statuses
        list.findViewById(R.id.imageViewStatus).performClick();
        // choose matches the localized label from the string resource, so the test follows
        // whatever text the dialog shows.
        choose(list.getString(R.string.task_completed));
        // taskLong reads the completed flag back from the row with this id, and 1 means completed.
        assertEquals(1, taskLong(id, "completed"));
    }

    @Test
    public void recurringTaskCompletedOnTheViewScreenMovesToItsNextDate()
    {
        long due = today();
        // The rule is the iCalendar daily rule with INTERVAL=1, so the next instance falls one day
        // after the due date.
        long id = addTask("Water the plants", due, "RRULE:FREQ=DAILY;INTERVAL=1");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI, Long.toString(id)));
        TaskViewActivity view = Started.activity(TaskViewActivity.class, intent).setup().get();
        // Ticking the completed box on the view screen of a recurring task is the action under
        // test.
        view.findViewById(R.id.CheckBoxCompleted).performClick();

        // The recurring row itself stays open and moves on by 24 × 60 × 60 × 1000 = 86,400,000 ms,
        // so a task due at noon UTC moves to noon UTC on the next day.
        assertEquals(0, taskLong(id, "completed"));
        assertEquals(due + 24 * 60 * 60 * 1000L, taskLong(id, "startTimestamp"));
        // The finished instance is a separate row whose parentId is the recurring task's id. It
        // keeps the old due date and has completed set to 1.
        Cursor done = App.DB.getTasks(new String[] {"completed", "startTimestamp"}, "parentId=?", new String[] {Long.toString(id)}, null);
        assertTrue(done.moveToFirst());
        assertEquals(1, done.getLong(0));
        assertEquals(due, done.getLong(1));
        done.close();
    }

    @Test
    public void instanceOfARecurringTaskIsDeletedOnlyOnceConfirmed()
    {
        long due = today();
        long id = addTask("Water the plants", due, "RRULE:FREQ=DAILY;INTERVAL=1");
        // deleteThisInstance leaves the delete confirmation open on screen.
        TaskActivity edit = deleteThisInstance(id);
        // The negative button cancels the delete, so once the main looper has run, the start date
        // must still be the original due date.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(due, taskLong(id, "startTimestamp"));

        // The same screen asks again, and the "This instance" choice made earlier still applies.
        edit.onMenuItem(R.id.item_menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the delete of this instance moves the row one day on (due + 86,400,000 ms)
        // rather than removing it. The table still holds exactly one task, so no extra row is left
        // behind.
        assertEquals(due + 24 * 60 * 60 * 1000L, taskLong(id, "startTimestamp"));
        Cursor c = App.DB.getTasks(new String[] {"subject"}, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    /** Opens the task's screen, picks "This instance" in its prompt for a recurring task and asks to delete. */
    static TaskActivity deleteThisInstance(long id)
    {
        Intent intent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(CL_Tables.Tasks.CONTENT_URI, id));
        TaskActivity edit = Started.activity(TaskActivity.class, intent).setup().get();
        // The recurring-edit prompt is built by calling onCreateDialog directly with its id, and
        // create() runs its set-up so that its button can be found without showing it.
        Dialog prompt = edit.onCreateDialog(TaskActivity.RECURRING_EDIT_PROMPT_DIALOG_ID);
        prompt.create();
        prompt.findViewById(R.id.ButtonThisInstance).performClick();
        // The delete action comes after the instance choice, so the confirmation it opens applies
        // to this instance only.
        edit.onMenuItem(R.id.item_menu_delete);
        return edit;
    }

    @Test
    public void reminderSetOnATaskRingsAsItsAlarm()
    {
        // Due yesterday, so its reminder (08:00 on the due day) is already late and rings at once
        long due = today() - 24 * 60 * 60 * 1000L;
        long id = addTask("Renew the passport", due, null);
        Intent intent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(CL_Tables.Tasks.CONTENT_URI, id));
        TaskActivity edit = Started.activity(TaskActivity.class, intent).setup().get();
        // Ticking the alarm box opens a dialog, and its OK button accepts the reminder that the
        // dialog offers.
        edit.findViewById(R.id.task_hasalarm_checkbox).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ButtonOK).performClick();
        // Leaving with back saves the task together with its new reminder.
        MemosJournalTest.back(edit);
        // Without this wait the asserts below would race the thread that rebuilds the alarm table.
        waitForAlarms();

        // Both the task row's own alarm time and an entry in App.AlarmDB must now be non-zero.
        assertTrue(taskLong(id, "alarmDateTime") != 0);
        assertTrue(App.AlarmDB.getTaskAlarmId(id) != 0);

        Context context = RuntimeEnvironment.getApplication();
        // The alarm that AlarmManager holds is taken from its Robolectric shadow, and the intent
        // saved in its PendingIntent is handed to TaskAlarm by hand, as the system would deliver
        // it when the alarm fires.
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        Intent fired = shadowOf(scheduled.operation).getSavedIntent();
        new TaskAlarm().onReceive(context, fired);
        // Any main-thread work that onReceive left behind is run before the posted notifications
        // are read.
        ShadowLooper.idleMainLooper();
        List<Notification> shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        // There must be exactly one notification, and its title must be the task's subject.
        assertEquals(1, shown.size());
        assertEquals("Renew the passport", shadowOf(shown.get(0)).getContentTitle().toString());
    }

    @Test
    public void todayListShowsTodaysEventAndDueTask()
    {
        addTask("Send the invoice", today(), null);
        List<String> texts = todayListWithLunch();
        // The failure message is the whole list of texts, so a failed check shows what the screen
        // held.
        assertTrue(texts.toString(), texts.containsAll(List.of("Lunch with Ann", "Send the invoice")));
    }

    @Test
    public void todayListShowingMoreDaysLabelsTodaysEventToday()
    {
        // Setting the future-days preference to 1 makes the list cover more than today. Today's
        // event must then be labelled with the Today string followed by a comma and a space.
        App.setPrefLong("todayFutureDays", 1);
        String sToday = RuntimeEnvironment.getApplication().getString(R.string.Today) + ", ";
        List<String> texts = todayListWithLunch();
        assertTrue(texts.toString(), texts.stream().anyMatch(sText -> sText.startsWith(sToday)));
    }

    @Test
    public void todayListRowEditedOnATabletOpensItsOwnRecord()
    {
        // The preference is switched on and then isTabletMode is called with true. The finally
        // block repeats the same pair with the preference at 0, so tablet mode does not carry into
        // later tests.
        App.setPrefLong("tabletMode", 1);
        DejaLink.isTabletMode(RuntimeEnvironment.getApplication(), true);
        try
        {
            // A task due next month, not on the list, takes the first ID
            addTask("Renew the passport", today() + 30 * 24 * 60 * 60 * 1000L, null);
            addTask("Send the invoice", today(), null);
            // As the today list's home-screen shortcut starts it
            Intent shortcut = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), TodayListActivity.class.getName());
            ListView list = todayListWithLunch(shortcut).findViewById(android.R.id.list);
            // Long press on the task's row, below the event's, then Edit
            list.getChildAt(1).showContextMenu();
            // choose reads the latest dialog, which here is the context menu's option list, and
            // picks Edit in it.
            choose(list.getContext().getString(R.string.edit));
            // The edit form's subject field is looked up from the list's root view. It must hold
            // the subject of the row that was pressed, not that of the task with the first id.
            assertEquals("Send the invoice", ((EditText) list.getRootView().findViewById(R.id.task_subject)).getText().toString());
        }
        finally
        {
            App.setPrefLong("tabletMode", 0);
            DejaLink.isTabletMode(RuntimeEnvironment.getApplication(), true);
        }
    }

    /** Adds an event at noon today, opens the today list and returns the texts it shows. */
    private static List<String> todayListWithLunch()
    {
        Activity today = todayListWithLunch(TodayListActivity.getLaunchIntent(RuntimeEnvironment.getApplication()));
        return Start.texts(today.getWindow().getDecorView(), new ArrayList<String>());
    }

    /** Adds an event at noon today and starts the today list that the intent names. */
    private static Activity todayListWithLunch(Intent intent)
    {
        // Noon of the local day is used, with minutes, seconds and milliseconds zeroed, so the
        // one-hour event (noon to 13:00) stays inside today in any time zone.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        noon.set(Calendar.MILLISECOND, 0);
        ContentValues event = new ContentValues();
        event.put("subject", "Lunch with Ann");
        event.put("startTimestampUTC", noon.getTimeInMillis());
        // The end is the start plus 60 × 60 × 1000 = 3,600,000 ms.
        event.put("endTimestampUTC", noon.getTimeInMillis() + 60 * 60 * 1000L);
        event.put("allDay", 0);
        App.DB.insertEvent(event);

        Activity today = MemosJournalTest.start(intent);
        // The screen reads the calendar on a thread of its own and then fills its list
        join(ReflectionHelpers.getField(today, "m_threadBuildInternalTableDB"));
        // Main-thread messages left behind once the thread has ended are run here, before the
        // caller reads the screen.
        ShadowLooper.idleMainLooper();
        return today;
    }

    /** Waits for the thread that rebuilds the alarm table, started on each save or completion. */
    static void waitForAlarms()
    {
        // DejaLink's static thread field is read by reflection. A null value means that no rebuild
        // has been started, and join skips it.
        join(ReflectionHelpers.getStaticField(DejaLink.class, "m_threadSetNextAlarm"));
    }

    /**
     * Waits at most 30,000 ms, which is 30 s. A thread still alive after that is left running, and
     * the caller's asserts decide the outcome. An interrupt fails the test with AssertionError.
     */
    static void join(Thread thread)
    {
        try
        {
            if (thread != null)
                thread.join(30000);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Picks the option with the label in the selection dialog on screen. */
    static void choose(String label)
    {
        // ListViewOptions is looked up in the most recently created dialog, so choose only works
        // while that dialog is the selection dialog.
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListViewOptions);
        for (int i = 0; i < options.getAdapter().getCount(); i++)
        {
            Object option = options.getAdapter().getItem(i);
            // Options come in two kinds: generic options are matched on m_sLabel and categories on
            // m_sName. Because the call is label.equals, a null field gives false instead of
            // throwing. && binds tighter than ||, so each type test goes with its own label check.
            if (option instanceof GenericOptionList.GenericOption && label.equals(((GenericOptionList.GenericOption) option).m_sLabel)
                || option instanceof ClSqlDatabase.CategoryInfo && label.equals(((ClSqlDatabase.CategoryInfo) option).m_sName))
            {
                // The list's item-click listener is fired for row i with a null view and i as the
                // id. The looper then runs whatever the click posted before choose returns.
                options.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // If no option carries the label, the test fails and the message names the missing label.
        throw new AssertionError("no option " + label);
    }

    /** Today as the program keeps dates without a time: noon UTC of the local day. */
    static long today()
    {
        Calendar local = Calendar.getInstance();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field, including milliseconds, so calls made on the same local day
        // return the same value.
        utc.clear();
        // The local year, month and day are set at 12:00:00 UTC. For example, any moment of one
        // local day gives that date's noon in UTC, whatever the device's time zone.
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
        return utc.getTimeInMillis();
    }

    /**
     * Inserts the task straight into the database, without going through a screen, and returns the
     * new id that taskLong and the content URIs use. A null rrule gives a one-off task, and a rule
     * makes the recurrence start on the due date.
     */
    static long addTask(String subject, long due, String rrule)
    {
        ContentValues values = new ContentValues();
        values.put("subject", subject);
        values.put("startTimestamp", due);
        values.put("completed", 0);
        if (rrule != null)
        {
            values.put("rrule", rrule);
            values.put("recurrenceStartDate", due);
        }
        return App.DB.insertTask(values);
    }

    /**
     * Reads one column of the task whose autoid is the given id and closes the cursor. If no such
     * row exists, moveToFirst is false and the test fails.
     */
    static long taskLong(long id, String column)
    {
        Cursor c = App.DB.getTasks(new String[] {column}, "autoid=?", new String[] {Long.toString(id)}, null);
        assertTrue(c.moveToFirst());
        long value = c.getLong(0);
        c.close();
        return value;
    }
}
