/*
 * Checks the rules TaskActivity and App apply when a task is saved, completed or has an instance
 * deleted. setUp opens the app database before each test and tearDown closes every screen and the
 * database afterwards, so each test starts empty. The repeating cases use a daily task whose UNTIL
 * is its own due date, so its due date is also its last occurrence.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.EditText;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The rules a task's save and completion rest on. */
@RunWith(RobolectricTestRunner.class)
public class TasksRulesTest
{
    @Before
    public void setUp()
    {
        App.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown()
    {
        Started.end();
    }

    @Test
    public void taskWithABlankSubjectIsNotSaved()
    {
        TaskActivity edit = Started.activity(TaskActivity.class, new Intent(Intent.ACTION_INSERT)).setup().get();
        ((EditText) edit.findViewById(R.id.task_subject)).setText("   ");
        // The back key is what triggers the save; a subject of spaces only keeps the screen open
        // behind an alert.
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Runs the dialog's posted work so the alert exists when it is checked.
        ShadowLooper.idleMainLooper();

        assertFalse(edit.isFinishing());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        Cursor c = App.DB.getTasks(new String[] {"subject"}, null, null, null);
        // Nothing was written to the tasks table.
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void taskWithAClearedPercentIsSaved()
    {
        TaskActivity edit = Started.activity(TaskActivity.class, new Intent(Intent.ACTION_INSERT)).setup().get();
        ((EditText) edit.findViewById(R.id.task_subject)).setText("Fix the fence");
        ((EditText) edit.findViewById(R.id.task_percent_complete)).setText("");
        // An emptied percent field still saves, stored as 0.
        MemosJournalTest.back(edit);

        Cursor c = App.DB.getTasks(new String[] {"subject", "percentComplete"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(0, c.getInt(1));
        c.close();
    }

    @Test
    public void recurringTaskOnItsLastDateIsOnlyCompleted()
    {
        long due = TasksTest.today();
        long id = addTaskRepeatingUntil(due);

        // Completing the last occurrence marks the task done, keeps its start date and makes no
        // next copy with this parentId.
        App.completeTask(RuntimeEnvironment.getApplication(), id, true);

        assertEquals(1, TasksTest.taskLong(id, "completed"));
        assertEquals(due, TasksTest.taskLong(id, "startTimestamp"));
        Cursor copies = App.DB.getTasks(new String[] {"subject"}, "parentId=?", new String[] {Long.toString(id)}, null);
        assertEquals(0, copies.getCount());
        copies.close();
    }

    @Test
    public void lastInstanceOfARecurringTaskDeletedDeletesTheTask()
    {
        long id = addTaskRepeatingUntil(TasksTest.today());
        TasksTest.deleteThisInstance(id);
        // Confirms the delete in the dialog that deleteThisInstance opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Cursor c = App.DB.getTasks(new String[] {"subject"}, null, null, null);
        // With no occurrence left, the whole task row is deleted.
        assertEquals(0, c.getCount());
        c.close();
    }

    /** Adds a task due on the day given that repeats daily until that day, its last. */
    private static long addTaskRepeatingUntil(long due)
    {
        SimpleDateFormat until = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        // UNTIL is written as a UTC date-time in the yyyyMMdd'T'HHmmss form, ending on the due day
        // itself.
        until.setTimeZone(TimeZone.getTimeZone("UTC"));
        return TasksTest.addTask("Renew the lease", due, "RRULE:FREQ=DAILY;INTERVAL=1;UNTIL=" + until.format(due));
    }
}
