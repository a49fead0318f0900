package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.zaldanix.ppp.ClxPPPHostService;

import desktop.DesktopPeer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The syncs with the desktop program that go through files, against its stand-in DesktopPeer:
 * the packet-based wireless sync (syncType 2) through its PPP server, which the phone reaches
 * through its HTTP proxy setting (two contacts each way, and a wrong password refused), and the
 * USB storage sync (syncType 1), where the peer works on the app's database on the card while the
 * PC holds it and the app syncs when the card comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class PcSyncTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DesktopPeer peer;

    @Before
    public void setUp()
    {
        assertTrue(App.initialize(RuntimeEnvironment.getApplication()));
        App.setPrefLong("syncAndroidContactsToPC", 0);
    }

    @After
    public void tearDown() throws Exception
    {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (peer != null)
            peer.close();
        App.closeDatabase();
    }

    /** Two contacts on the phone, and the peer's folder holding two of its own to send. */
    private File twoContactsEachSide() throws Exception
    {
        for (String name : new String[] { "Hopper", "Lamarr" })
        {
            ContentValues values = new ContentValues();
            values.put("firstName", "Phone");
            values.put("lastName", name);
            App.DB.insertContact(values);
        }
        File dir = folder.newFolder();
        Files.write(new File(dir, "addr.tsv").toPath(), "UID\tACTION\tNEWFNAME\tNEWLNAME\npc-1\tadd\tAda\tLovelace\npc-2\tadd\tCharles\tBabbage\n".getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    private int phoneContacts(String sLastName)
    {
        Cursor cursor = App.DB.getContacts(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL, "lastName=?", new String[] { sLastName });
        int iCount = cursor.getCount();
        cursor.close();
        return iCount;
    }

    private static List<String> lastNames(DesktopPeer peer)
    {
        List<String> names = new ArrayList<String>();
        for (Map<String, String> record : peer.records("addr"))
            names.add(record.get("NEWLNAME"));
        return names;
    }

    /** Runs the app's sync thread of a dashboard to its end, and the messages it leaves. */
    private static void finishSync(DejaLink dashboard) throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle();
        Thread thread = ReflectionHelpers.getField(dashboard, "m_threadSync");
        if (thread != null)
            thread.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void usbStorageSyncMovesRecordsBothWaysWhenTheCardComesBack() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        peer = new DesktopPeer(twoContactsEachSide(), "user", "secret");
        App.setPrefLong("syncType", 1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The phone's sync before it hands the card to the PC
        ActivityController<DejaLink> dashboard = Robolectric.buildActivity(DejaLink.class).setup();
        assertTrue(dashboard.get().findViewById(R.id.linearLayoutButtonSync).performClick());
        finishSync(dashboard.get());
        File database = new File(App.getStorageFileDb(app));
        App.closeDatabase();

        // The PC holds the card
        peer.syncCard(database);

        // The card comes back: the receiver checks it a little later and starts the app's sync
        SystemClock.setCurrentTimeMillis(SystemClock.elapsedRealtime() + 100000);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (alarm.operation != null && UsbEventReceiver.ACTION_SCHEDULE_MEDIA_MOUNTED_CHECK.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("UsbEventReceiver", false));
        ActivityController<DejaLink> synced = Robolectric.buildActivity(DejaLink.class, started).setup();
        finishSync(synced.get());

        assertTrue(App.getPrefLong("lastSyncUSB", 0) > 0);
        assertEquals(1, phoneContacts("Lovelace"));
        assertEquals(1, phoneContacts("Babbage"));
        assertTrue(lastNames(peer).toString(), lastNames(peer).containsAll(List.of("Hopper", "Lamarr", "Lovelace", "Babbage")));
        synced.pause().stop().destroy();
        dashboard.pause().stop().destroy();
    }

    private int wirelessSync(String sPassword)
    {
        App.setPrefStr("wirelessUsername", Encrypt.encrypt("user"));
        App.setPrefStr("wirelessPassword", Encrypt.encrypt(sPassword));
        return new PPPSync(RuntimeEnvironment.getApplication()).sync();
    }

    @Test
    public void packetSyncMovesRecordsBothWaysAndAWrongPasswordIsRefused() throws Exception
    {
        peer = new DesktopPeer(twoContactsEachSide(), "user", "secret");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(peer.serve(0)));

        assertEquals(ClxPPPHostService.LOGONRESULT_BADLOGIN, wirelessSync("guess"));
        assertEquals(0, phoneContacts("Lovelace"));

        assertEquals(ClxPPPHostService.LOGONRESULT_SUCCESS, wirelessSync("secret"));
        assertEquals(1, phoneContacts("Lovelace"));
        assertEquals(1, phoneContacts("Babbage"));
        assertTrue(lastNames(peer).toString(), lastNames(peer).containsAll(List.of("Hopper", "Lamarr", "Lovelace", "Babbage")));
    }
}
