/*
 * Drives the memo edit screen's attachment flow and the alarm screens through Robolectric,
 * starting activities with the intents their callers send and checking the results in App.DB and
 * App.AlarmDB. The alarm tests seed due tasks or events and rebuild the alarm table from App.DB.
 * They then press dismiss or snooze and count the task alarms still due through due(). The alarm
 * options screen's preferences are checked only after its controller is destroyed. Each test
 * starts from App.initialize and ends in Started.end().
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Attachments on an edit screen, and the alarms list with its options. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsAlarmsTest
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
    public void attachedFileIsStoredAndListedOnTheMemo() throws Exception
    {
        File picked = File.createTempFile("receipt", ".txt");
        picked.deleteOnExit();
        Files.writeString(picked.toPath(), "Invoice 42");

        // ACTION_INSERT opens the memo screen for a new memo.
        MemoActivity edit = Started.activity(MemoActivity.class, new Intent(Intent.ACTION_INSERT)).setup().get();
        ((EditText) edit.findViewById(R.id.memo_memo)).setText("Boiler repair");
        edit.findViewById(R.id.buttonAddAttachment).performClick();
        // Choosing the documents entry starts a picker for result. The test answers it with a
        // RESULT_OK reply that carries the temp file's Uri.
        TasksTest.choose(edit.getString(R.string.documents));
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The memo is looked up only after the screen is left through MemosJournalTest.back.
        MemosJournalTest.back(edit);

        Cursor c = App.DB.getMemos(new String[] {"_id"}, null, null, null);
        // moveToLast takes the last memo row as the one just saved.
        assertTrue(c.moveToLast());
        long id = c.getLong(0);
        c.close();
        ArrayList<CL_Tables.Attachment.AttachmentInfo> attachments = App.DB.getAttachmentInfos(4, id);
        assertEquals(1, attachments.size());
        // The stored file sits under the attachments folder at the info's File name and holds the
        // picked file's text, so the content was written into that folder.
        assertEquals("Invoice 42", Files.readString(new File(App.getStorageLocationAttachments(edit) + attachments.get(0).File).toPath()));

        // Opening the view screen on the memo's content URI must show the attachment's Name.
        Intent view = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CL_Tables.Memos.CONTENT_URI, id));
        view.setClass(edit, MemoViewActivity.class);
        MemosJournalTest.assertShows(view, attachments.get(0).Name);
    }

    @Test
    public void fileFromTheFileBrowserStaysWhenItsRowIsRemoved() throws Exception
    {
        // The file is placed in the app's storage folder so that the file browser lists it.
        File picked = new File(App.getStorageLocation(RuntimeEnvironment.getApplication()), "receipt.txt");
        picked.deleteOnExit();
        Files.writeString(picked.toPath(), "Invoice 42");

        MemoActivity edit = Started.activity(MemoActivity.class, new Intent(Intent.ACTION_INSERT)).setup().get();
        edit.findViewById(R.id.buttonAddAttachment).performClick();
        TasksTest.choose(edit.getString(R.string.file_browser));
        ListView files = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewFiles);
        // The folder is read on a thread of its own
        for (int i = 0; i < 200 && shadowOf(files).findIndexOfItemContainingText("receipt.txt") < 0; i++)
        {
            // Polls up to 200 times at 10 ms each, about two seconds, idling the main looper so
            // the folder listing can reach the ListView.
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        shadowOf(files).performItemClick(shadowOf(files).findIndexOfItemContainingText("receipt.txt"));
        // Deleting the attachment row must leave the browsed file itself on disk.
        edit.findViewById(R.id.ImageViewAttachmentDelete).performClick();

        assertTrue(picked.exists());
    }

    @Test
    public void dismissAllClearsTheDueTaskAlarms()
    {
        // Both tasks have alarm times an hour in the past, so both appear in the list.
        AlarmsListActivity list = taskAlarmsList("Pay the rent", "Water the plants");
        List<String> texts = Start.texts(list.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(texts.toString(), texts.containsAll(List.of("Pay the rent", "Water the plants")));

        list.findViewById(R.id.alarm_list_dismiss).performClick();

        // Dismiss all finishes the screen. It leaves no alarms counted for record type 3, the type
        // due() counts, and no task keeps a non-zero alarmDateTime.
        assertTrue(list.isFinishing());
        assertEquals(0, App.AlarmDB.getAlarmCount(3, 0));
        Cursor c = App.DB.getTasks(new String[] {"alarmDateTime"}, "alarmDateTime<>0", null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void dismissAllClearsTheDueEventAlarms()
    {
        // Each event started 30 minutes ago with alarmMins 10, so its alarm fell 40 minutes ago
        // and is due now.
        long start = System.currentTimeMillis() - 30 * 60 * 1000L;
        for (String subject : new String[] {"Dentist", "Team call"})
        {
            android.content.ContentValues event = new android.content.ContentValues();
            event.put("subject", subject);
            event.put("startTimestampUTC", start);
            event.put("endTimestampUTC", start + 60 * 60 * 1000L);
            event.put("allDay", 0);
            event.put("alarmMins", 10L);
            // As the event's edit screen saves it: the event, then its instances
            App.DB.addInternalEvent(App.DB.insertEvent(event));
        }
        // The alarm table is rebuilt from App.DB after both events and their instances are in.
        App.AlarmDB.buildAlarmTable(App.DB);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmsListActivity.class)
                .setAction(Intent.ACTION_MAIN).putExtra(AlarmBroadcast.EXTRA_LAUNCHED_AS_ALARM, true);
        AlarmsListActivity list = Started.activity(AlarmsListActivity.class, intent).setup().get();
        List<String> texts = Start.texts(list.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(texts.toString(), texts.containsAll(List.of("Dentist", "Team call")));

        list.findViewById(R.id.alarm_list_dismiss).performClick();

        assertTrue(list.isFinishing());
        assertEquals(0, App.AlarmDB.getAlarmCount(2, 0));
    }

    @Test
    public void snoozeAllMovesTheAlarmsByTheChosenTime()
    {
        AlarmsListActivity list = taskAlarmsList("Pay the rent", "Water the plants");
        ((android.widget.Spinner) list.findViewById(R.id.alarm_list_snooze_time_spinner)).setSelection(1);
        // Idling the main looper lets the new selection settle before the snooze click.
        ShadowLooper.idleMainLooper();
        // This time is taken before the click, so a moved alarm must lie after it.
        long before = System.currentTimeMillis();

        list.findViewById(R.id.alarm_list_snooze).performClick();

        // Ten minutes on: none due now, both due then, and the choice is kept for the next time
        assertEquals(0, due(before));
        // Ten minutes from now both alarms are due again, so the snooze moved each one from an
        // hour ago to a time no later than ten minutes ahead.
        assertEquals(2, due(System.currentTimeMillis() + 10 * 60 * 1000L));
        assertEquals(10, App.getPrefLong("snoozeLastValue", 0));
    }

    @Test
    public void snoozeFromTheNotificationMovesThatAlarm()
    {
        // Building one task's alarm list leaves its alarm row in App.AlarmDB. The screen is
        // finished at once because only that row is needed.
        taskAlarmsList("Pay the rent").finish();
        Cursor c = App.AlarmDB.getAlarms(new String[] {"_id"}, null, null, null);
        assertTrue(c.moveToFirst());
        long alarm = c.getLong(0);
        c.close();

        // As the notification's snooze action starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransparentActivity.class)
                .putExtra(TransparentActivity.EXTRA_DISPLAY_DIALOG, TransparentActivity.DIALOG_SNOOZE)
                .putExtra(TransparentActivity.EXTRA_ALARM_ID, alarm);
        TransparentActivity snooze = Started.activity(TransparentActivity.class, intent).setup().get();
        // The snooze dialog lists Utility.SpinnerItem options. The loop clicks the one whose
        // m_sName is the ten-minute label.
        android.widget.ListView options = (android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ListViewOptions);
        for (int i = 0; i < options.getAdapter().getCount(); i++)
            if (snooze.getString(R.string.time_option_10min).equals(((Utility.SpinnerItem) options.getAdapter().getItem(i)).m_sName))
                options.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();

        // The single alarm is no longer due now but is due ten minutes on.
        assertTrue(snooze.isFinishing());
        assertEquals(0, due(System.currentTimeMillis()));
        assertEquals(1, due(System.currentTimeMillis() + 10 * 60 * 1000L));
    }

    @Test
    public void alarmOptionsStoreTheSnoozeAndTheRingtone()
    {
        // The controller is kept so the screen can be taken through pause, stop and destroy below.
        org.robolectric.android.controller.ActivityController<AlarmOptionsActivity> controller = Started.activity(AlarmOptionsActivity.class).setup();
        AlarmOptionsActivity options = controller.get();
        DisplaySettingsTest.pick((SettingsSpinner) options.findViewById(R.id.SpinnerSnooze), options.getString(R.string.time_option_10min));
        DisplaySettingsTest.pick((SettingsSpinner) options.findViewById(R.id.SpinnerSnoozeNotification), options.getString(R.string.option_prompt));
        // The sound row starts a ringtone picker for result. The reply carries the picked tone
        // under RingtoneManager.EXTRA_RINGTONE_PICKED_URI.
        options.findViewById(R.id.SettingsClickableAlarmSoundTask).performClick();
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(options).receiveResult(shadowOf(options).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // The stored values are checked only after the screen is destroyed.
        controller.pause().stop().destroy();

        // Ten minutes is stored as 600000 ms in App's preferences and in App.AlarmDB's preferences
        // as well.
        assertEquals(10 * 60000L, App.getPrefLong("snoozeTime", 0));
        assertEquals(10 * 60000L, App.AlarmDB.getPrefLong("snoozeTime", 0));
        // The prompt choice is stored as 1.
        assertEquals(1, App.getPrefLong("snoozeNotification", 0));
        assertEquals(tone.toString(), App.getPrefStr("alarmSoundUriTask", null));
    }

    /** The task alarms due by the time. */
    static int due(long time)
    {
        // Counts alarm rows with recordType 3 whose alarmTime is at or before the given time, so a
        // snoozed alarm drops out of the earlier counts.
        Cursor c = App.AlarmDB.getAlarms(new String[] {"_id"}, "recordType=3 AND alarmTime<=?", new String[] {Long.toString(time)}, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /** The to-do alarms screen, as a ringing alarm of several tasks starts it. */
    static AlarmsListActivity taskAlarmsList(String... subjects)
    {
        // Holds the id of the last task inserted, which the intent's data URI then names.
        long id = 0;
        for (String subject : subjects)
        {
            android.content.ContentValues task = new android.content.ContentValues();
            task.put("subject", subject);
            task.put("completed", 0);
            // Each alarm time is an hour in the past, so the rebuilt alarm table finds it due.
            task.put("alarmDateTime", System.currentTimeMillis() - 60 * 60 * 1000L);
            id = App.DB.insertTask(task);
        }
        // Rebuilding after the inserts puts the new tasks' alarms into App.AlarmDB.
        App.AlarmDB.buildAlarmTable(App.DB);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmsListActivityTodos.class)
                .setAction(Intent.ACTION_MAIN).setData(Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI, Long.toString(id)))
                .putExtra(AlarmBroadcast.EXTRA_LAUNCHED_AS_ALARM, true);
        return Started.activity(AlarmsListActivityTodos.class, intent).setup().get();
    }
}
