/*
 * Robolectric tests of how the app starts. Launching must show the dashboard's five section labels
 * with no alert over them. After a time zone change, an all-day event's alarm must be re-armed for
 * the new zone. A stored device ID that differs from the computed one must bring up a dialog;
 * accepting it resets the ID and clears the cloud username. Tests start from App.initialize or
 * Start.launch, and eventAlarm reads the EventAlarm alarm back from the shadow AlarmManager.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The program starts as the host starts it, and its first screen is the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Runs after every test, whether its assertions passed or failed.
     */
    @After
    public void tearDown() {
        Started.end();
    }

    @Test
    public void launcherShowsTheDashboard() {
        Activity activity = Start.launch();
        assertEquals(DejaLink.class, activity.getClass());
        // The collected texts also serve as the failure message, so a missing label shows what the
        // screen did have.
        List<String> texts = Start.texts(activity.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(texts.toString(), texts.containsAll(List.of("Today", "Calendar", "Tasks", "Contacts", "Memos")));
        // Any alert dialog shown during launch makes this non-null and fails the test.
        assertNull("an alert over the dashboard", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theFirstTimeZoneChangeRearmsTheAlarms() throws Exception {
        // The JVM default zone is global, so it is saved here and restored in finally even when an
        // assertion fails; otherwise later tests would run in Tokyo time.
        TimeZone home = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            Application app = RuntimeEnvironment.getApplication();
            assertTrue(App.initialize(app));
            // An all-day event in three days that reminds at its local midnight
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            day.add(Calendar.DAY_OF_MONTH, 3);
            // Midnight UTC three days ahead: if today in UTC is the 10th, add gives the 13th and
            // set clears hour, minute and second; milliseconds are cleared next.
            day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            day.set(Calendar.MILLISECOND, 0);
            ContentValues event = new ContentValues();
            event.put("subject", "Holiday");
            event.put("startTimestampUTC", day.getTimeInMillis());
            event.put("endTimestampUTC", day.getTimeInMillis());
            event.put("allDay", 1);
            // The 0 here matches the 0 passed to getInternalEventAlarmTime in the final check.
            event.put("alarmMins", 0L);
            App.DB.addInternalEvent(App.DB.insertEvent(event));
            Start.launch();
            // Lets the launch set its alarms while still in New York time, so the later check sees
            // an alarm re-armed after the zone moved.
            TasksTest.waitForAlarms();

            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            // The broadcast is delivered on the main looper, so idling runs the receiver before
            // alarms are awaited.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            TasksTest.waitForAlarms();
            // The expected time is computed with Tokyo as the default zone; the 60000 ms delta
            // lets the alarm be up to one minute off either way.
            assertEquals(ClSqlDatabase.getInternalEventAlarmTime(day.getTimeInMillis(), 0, true), eventAlarm(app), 60000L);
        } finally {
            TimeZone.setDefault(home);
        }
    }

    @Test
    public void aDatabaseFromAnotherPhoneIsSyncedAsANewDevice() {
        assertTrue(App.initialize(RuntimeEnvironment.getApplication()));
        // A backup made on another phone was restored: its device ID and accounts came with it
        App.setPrefStr("uniqueDeviceID", "other-phone");
        App.setPrefStr("cloudUsername", "ann");
        Activity activity = Start.launch();
        // Pressing the positive button accepts the restored database as a new device; idling then
        // runs what the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(DejaLink.getUniqueDeviceID(activity), App.getPrefStr("uniqueDeviceID", ""));
        assertEquals("", App.getPrefStr("cloudUsername", "ann"));
    }

    /** When the event alarm that is set rings, in wall-clock time; 0 for none. */
    private static long eventAlarm(Application app) {
        // Returns the first scheduled alarm whose PendingIntent targets EventAlarm; alarms for any
        // other component are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (EventAlarm.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm.type == AlarmManager.RTC_WAKEUP ? alarm.triggerAtTime
                        : alarm.triggerAtTime - SystemClock.elapsedRealtime() + System.currentTimeMillis();
        }
        // With no event alarm set, 0 is far from any real alarm time, so the comparison fails.
        return 0;
    }
}
