/*
 * Drives each sync path end to end inside Robolectric, with the desktop peer talking to the phone
 * over real loopback sockets, UDP datagrams, a shadowed Bluetooth socket or a database file. setUp
 * gives every test a fresh app, a free TCP port stored as wifiPort and a known Wi-Fi password.
 * tearDown undoes the process-wide state a test may leave: proxy system properties, the peer's
 * sockets, the listener and whatever Started created. The helpers do the work of the launcher and
 * the OS: they idle the main looper in short polling loops, start the services the app queued and
 * fire pending alarms, so the app's threads run while the test waits. Results are checked from
 * both sides, as phone contacts counted by last name and as the peer's addr records.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldanix.ppp.ClxPPPHostService;
import com.zaldanix.ppp.Inet;

import desktop.DesktopPeer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The syncs with the desktop program against its stand-in, DesktopPeer, two contacts each way:
 * over a connection (syncType 3 Wi-Fi and 7 Bluetooth from the dashboard, 6 the USB socket), through
 * its PPP server for the packet-based wireless sync (2), which the phone reaches through its HTTP
 * proxy setting, and through the app's database on the card for USB storage (1); a wrong password
 * refused, Bluetooth off asked for. And the phone's address and the wireless password as its
 * settings screen and the PC's broadcasts use them.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSyncTest
{
    /**
     * Each test gets its own folder for the peer's addr.tsv, and JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application context;
    /**
     * Set only by tests whose peer keeps sockets open, so that tearDown can close it; tests that
     * build a local peer leave it null.
     */
    private DesktopPeer peer;
    /**
     * Counts service starts across a test, so each onStartCommand call gets a new, increasing
     * start id.
     */
    private int servicesStarted;

    @Before
    public void setUp() throws Exception
    {
        context = RuntimeEnvironment.getApplication();
        // Must succeed before any App.DB or preference call below.
        assertTrue(App.initialize(context));
        // Port 0 lets the OS pick a free port, and the socket is closed at the end of the block so
        // the app can bind the same number.
        try (ServerSocket free = new ServerSocket(0))
        {
            App.setPrefLong("wifiPort", free.getLocalPort());
        }
        App.setPrefStr("wifiPassword", "secret");
        App.setPrefLong("syncAndroidContactsToPC", 0);
    }

    @After
    public void tearDown() throws Exception
    {
        // System properties outlive the test, and a leftover proxy would send later tests' HTTP to
        // a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (peer != null)
            peer.close();
        // Stops any listener a test started, so the next test can listen on its own port.
        WifiSync.stopListeningForConnection();
        Started.end();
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
        // A header row, then two tab-separated add actions, each with a UID and a first and last
        // name; lastNames later reads the last names back from NEWLNAME.
        Files.write(new File(dir, "addr.tsv").toPath(), "UID\tACTION\tNEWFNAME\tNEWLNAME\npc-1\tadd\tAda\tLovelace\npc-2\tadd\tCharles\tBabbage\n".getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    static int phoneContacts(String sLastName)
    {
        // Counts every contact with this last name, so a duplicated import shows as 2 and a
        // missing one as 0.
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

    /**
     * Exactly one of each PC contact on the phone rules out both a lost and a doubled import.
     */
    private void assertMovedBothWays(DesktopPeer peer)
    {
        assertEquals(1, phoneContacts("Lovelace"));
        assertEquals(1, phoneContacts("Babbage"));
        // containsAll rather than equals, because the peer's addr records hold its own two
        // contacts as well as the phone's two.
        assertTrue(lastNames(peer).toString(), lastNames(peer).containsAll(List.of("Hopper", "Lamarr", "Lovelace", "Babbage")));
    }

    /** Listens as WifiSyncService does; the peer's connection is taken by a sync as the service takes it. */
    private int syncWith(long lSyncType, Runnable connect) throws Exception
    {
        // A one-element array lets the anonymous listener set a flag that this method reads, since
        // captured locals must be effectively final.
        final boolean[] started = new boolean[1];
        WifiSync.startListeningForConnection(context, new WifiSync.WifiSyncStartListener()
        {
            public void onSyncStart() { started[0] = true; }
            public void onStopListening() {}
        }, lSyncType);
        // The peer connects on its own thread, so this thread stays free to poll and then to run
        // the phone's side of the sync.
        Thread thread = new Thread(connect);
        thread.start();
        // Polls up to 1200 times at 25 ms, about 30 seconds, idling the main looper on each pass
        // so that posted callbacks such as onSyncStart can run.
        for (int i = 0; i < 1200 && started[0] == false; i++)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the PC's connection did not start a sync", started[0]);
        // Runs the phone's side on this thread once the connection is taken; the tests compare its
        // result with the LOGONRESULT constants.
        int result = new WifiSync(context).startSync();
        // Waits at most 10 seconds for the peer to finish before the caller reads either side.
        thread.join(10000);
        return result;
    }

    /** The peer connects to the phone's port, as it does through the forwarded USB socket. */
    private int syncOverSocket(DesktopPeer peer) throws Exception
    {
        // Type 6 is the USB socket sync, and the peer dials the loopback address on the port the
        // app listens on.
        return syncWith(6, () -> {
            try
            {
                peer.syncWith("127.0.0.1", WifiSync.getPort());
            }
            catch (Exception e)
            {
                // Runnable cannot throw checked exceptions, so the failure is rethrown unchecked;
                // it ends only the peer's thread, and the assertions after join report it.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void usbSocketSyncMovesRecordsBothWaysAndAWrongPasswordIsRefused() throws Exception
    {
        App.setPrefLong("syncType", 6);
        File dir = twoContactsEachSide();
        // Same folder and user as the later peer, but a wrong password.
        DesktopPeer guess = new DesktopPeer(dir, "user", "guess");
        assertEquals(ClxPPPHostService.LOGONRESULT_BADLOGIN, syncOverSocket(guess));
        assertEquals(0, phoneContacts("Lovelace"));
        // The peer still holds only its own two records in their order, so nothing from the phone
        // reached it.
        assertEquals(List.of("Lovelace", "Babbage"), lastNames(guess));
        // A refused sync must leave the last-sync time unset, which reads as the default 0.
        assertEquals(0, App.getPrefLong("lastSyncWifi", 0));

        // Reuses the folder, so the refused attempt must have left it unchanged for
        // assertMovedBothWays to hold.
        DesktopPeer pc = new DesktopPeer(dir, "user", "secret");
        assertEquals(ClxPPPHostService.LOGONRESULT_SUCCESS, syncOverSocket(pc));
        assertMovedBothWays(pc);
        assertTrue(App.getPrefLong("lastSyncWifi", 0) > 0);
    }

    private void connectToWifi()
    {
        // The shadowed WifiManager then reports this loopback address and SSID as the connected
        // network; the settings and broadcast tests read them back.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(info).setSSID("HomeNet");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The host's part: the services the app asked for are started. */
    private void startServices()
    {
        // Drains the queue of services started since the last call; each WifiSyncService intent is
        // created and started, and other services are skipped. It is called again during polling
        // because the app can ask for a new start while a sync runs.
        for (Intent intent = shadowOf(context).getNextStartedService(); intent != null; intent = shadowOf(context).getNextStartedService())
            if (intent.getComponent().getClassName().equals(WifiSyncService.class.getName()))
                Started.service(WifiSyncService.class, intent).create().startCommand(0, ++servicesStarted);
    }

    /** The dashboard on a phone with its card mounted and storage allowed, its Sync button tapped. */
    private ActivityController<DejaLink> tapSyncOnTheDashboard()
    {
        // Every sync type goes through this setup, so the card state and storage permissions are
        // set whether or not the type uses the card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<DejaLink> controller = Started.activity(DejaLink.class).setup();
        // Starts the services the dashboard asked for on creation, before the tap.
        startServices();
        // performClick returns true only when a click listener ran, so this also checks that the
        // button is wired.
        assertTrue(controller.get().findViewById(R.id.linearLayoutButtonSync).performClick());
        return controller;
    }

    @Test
    public void dashboardSyncButtonRunsTheWifiSyncWithThePCToTheEnd() throws Exception
    {
        connectToWifi();
        App.setPrefLong("syncType", 3);
        App.setPrefStr("wifiBroadcastAddress", "127.0.0.1");
        peer = new DesktopPeer(twoContactsEachSide(), "user", "secret");
        // The peer is already listening on the app's port when the Sync button is tapped.
        peer.listen(WifiSync.getPort());

        tapSyncOnTheDashboard();
        assertSyncCompletes();
        assertMovedBothWays(peer);
        assertTrue(App.getPrefLong("lastSyncWifi", 0) > 0);
    }

    /** The host starts the services the app asks for until the sync dialog tells that the sync is complete. */
    private void assertSyncCompletes() throws Exception
    {
        // Idling first lets the dialog the tap posted exist before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        String complete = context.getString(R.string.key_syncComplete);
        TextView status = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextViewStatus);
        // Up to 1200 passes of 25 ms; each pass starts newly requested services and runs posted UI
        // updates, which is how the status text reaches the complete string.
        for (int i = 0; i < 1200 && status.getText().toString().equals(complete) == false; i++)
        {
            Thread.sleep(25);
            startServices();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the loop timed out, this fails and shows the last status.
        assertEquals(complete, status.getText().toString());
    }

    @Test
    public void dashboardSyncAsksForBluetoothThenSyncsWithThePCOverIt() throws Exception
    {
        App.setPrefLong("syncType", 7);
        peer = new DesktopPeer(twoContactsEachSide(), "user", "secret");

        // Bluetooth off: the app asks for it to be turned on
        DejaLink dashboard = tapSyncOnTheDashboard().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With the adapter off, the first tap ends in this alert instead of a sync.
        assertEquals(context.getString(R.string.bluetooth_not_on), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Bluetooth on: the PC pairs with the phone's RFCOMM listener and speaks through the socket's streams
        BluetoothAdapter.getDefaultAdapter().enable();
        // A second tap on the same dashboard, now with the adapter enabled.
        assertTrue(dashboard.findViewById(R.id.linearLayoutButtonSync).performClick());
        Thread pc = new Thread(() -> {
            try
            {
                // Waits in 10 ms steps until the tap's sync has opened its server socket;
                // meanwhile the main thread keeps the app moving inside assertSyncCompletes.
                while (WifiSync.m_cBluetoothServerSocket == null)
                    Thread.sleep(10);
                // deviceConnected gives the shadowed server socket an incoming connection from a
                // remote device and returns the socket that the app's accept receives.
                BluetoothSocket socket = shadowOf(WifiSync.m_cBluetoothServerSocket.m_btServerSocket)
                        .deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
                // The sink yields what the app writes to the socket, and the feeder supplies what
                // the app reads from it.
                peer.sync(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
            }
            catch (Exception e)
            {
                throw new AssertionError(e);
            }
        });
        pc.start();
        assertSyncCompletes();
        pc.join(10000);
        assertMovedBothWays(peer);
        assertTrue(App.getPrefLong("lastSyncWifi", 0) > 0);
    }

    /** Runs the app's sync thread of a dashboard to its end, and the messages it leaves. */
    private static void finishSync(DejaLink dashboard)
    {
        // The first idle runs what the click posted, including the start of the sync thread; the
        // join waits for that thread, and the second idle delivers the messages it posted back.
        shadowOf(Looper.getMainLooper()).idle();
        // m_threadSync is a private field, so it is read by reflection.
        TasksTest.join(ReflectionHelpers.getField(dashboard, "m_threadSync"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void usbStorageSyncMovesRecordsBothWaysWhenTheCardComesBack() throws Exception
    {
        peer = new DesktopPeer(twoContactsEachSide(), "user", "secret");
        App.setPrefLong("syncType", 1);

        // The phone's sync before it hands the card to the PC
        ActivityController<DejaLink> dashboard = tapSyncOnTheDashboard();
        finishSync(dashboard.get());
        // The path is taken before the database closes; closing it lets the peer open the file
        // without the app holding it.
        File database = new File(App.getStorageFileDb(context));
        App.closeDatabase();

        // The PC holds the card
        peer.syncCard(database);

        // The card comes back: the receiver checks it a little later and starts the app's sync
        SystemClock.setCurrentTimeMillis(SystemClock.elapsedRealtime() + 100000);
        // The broadcast reaches the receiver when the main looper idles, and the receiver
        // schedules a check alarm instead of acting at once.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires only the alarms that carry the receiver's check action; other alarms the app set
        // stay unfired.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (alarm.operation != null && UsbEventReceiver.ACTION_SCHEDULE_MEDIA_MOUNTED_CHECK.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The check starts the dashboard with the UsbEventReceiver extra set, and the test creates
        // that activity from the same intent.
        Intent started = shadowOf(context).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("UsbEventReceiver", false));
        ActivityController<DejaLink> synced = Started.activity(DejaLink.class, started).setup();
        finishSync(synced.get());

        // A USB storage sync stamps lastSyncUSB rather than lastSyncWifi.
        assertTrue(App.getPrefLong("lastSyncUSB", 0) > 0);
        assertMovedBothWays(peer);
    }

    private int wirelessSync(String sPassword)
    {
        // Both credentials are stored in Encrypt.encrypt form before PPPSync reads them.
        App.setPrefStr("wirelessUsername", Encrypt.encrypt("user"));
        App.setPrefStr("wirelessPassword", Encrypt.encrypt(sPassword));
        // The logon code is returned for the tests to compare with the LOGONRESULT constants.
        return new PPPSync(context).sync();
    }

    /** Serves the desktop's packet server and points the app's HTTP at it. */
    private void serve(DesktopPeer desktop) throws Exception
    {
        // Kept in the field so that tearDown closes the server.
        peer = desktop;
        // serve(0) binds a free port and returns it, and with the proxy properties pointing there
        // every app HTTP request reaches the peer's packet server, whatever its URL.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(peer.serve(0)));
    }

    @Test
    public void packetSyncMovesRecordsBothWaysAndAWrongPasswordIsRefused() throws Exception
    {
        serve(new DesktopPeer(twoContactsEachSide(), "user", "secret"));

        assertEquals(ClxPPPHostService.LOGONRESULT_BADLOGIN, wirelessSync("guess"));
        assertEquals(0, phoneContacts("Lovelace"));

        assertEquals(ClxPPPHostService.LOGONRESULT_SUCCESS, wirelessSync("secret"));
        assertMovedBothWays(peer);
    }

    /** A packet of the PC's that reached the server damaged (its bytes fail its checksum) fails the sync and stays there. */
    @Test
    public void packetSyncReportsADamagedPacketFromThePCAndKeepsIt() throws Exception
    {
        // An empty folder, so the peer has no records of its own.
        serve(new DesktopPeer(folder.newFolder(), "user", "secret"));
        ByteArrayOutputStream post = new ByteArrayOutputStream();
        // A form-encoded header ended by a NUL byte; the file body follows it.
        post.write("LOGIN=user&PASSWORD=secret&FILE_NAME=PACKET_DESKTOP_PC_1.DAT\0".getBytes(StandardCharsets.UTF_8));
        post.write(new byte[] { 0x0f, 0x1e, 0x2d, 0x3c, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
        // Posted straight to the server's SaveFile page, as the PC uploads a packet; through the
        // proxy, m_csURL reaches the peer.
        new Inet().getPage(ClxPPPHostService.m_csURL + "SaveFile.aspx", post.toByteArray());

        // The damaged packet shows up as a connection error, not as a bad login.
        assertEquals(ClxPPPHostService.LOGONRESULT_CONNECTIONERROR, wirelessSync("secret"));
        // The server's list still names the file, so the phone left the packet it could not read.
        byte[] list = new Inet().getPage(ClxPPPHostService.m_csURL + "ListFiles.aspx", "LOGIN=user&PASSWORD=secret".getBytes(StandardCharsets.UTF_8));
        assertTrue(new String(list, StandardCharsets.UTF_8).contains("PACKET_DESKTOP_PC_1.DAT"));
    }

    @Test
    public void packetSyncTellsThePCATaskHasADueDateButNoAlarm() throws Exception
    {
        serve(new DesktopPeer(folder.newFolder(), "user", "secret"));
        ContentValues values = new ContentValues();
        values.put("subject", "Review");
        // The start is one day ahead (86400000 ms), and no alarm field is set.
        values.put("startTimestamp", System.currentTimeMillis() + 86400000L);
        App.DB.insertTask(values);

        assertEquals(ClxPPPHostService.LOGONRESULT_SUCCESS, wirelessSync("secret"));
        Map<String, String> task = peer.records("todo").get(0);
        assertEquals("1", task.get("HASDUEDATE"));
        assertEquals("0", task.get("HASALARM"));
    }

    @Test
    public void settingsScreenShowsTheAddressAndKeepsThePassword() throws Exception
    {
        connectToWifi();
        ActivityController<WifiSettingsActivity> controller = Started.activity(WifiSettingsActivity.class).setup();
        WifiSettingsActivity activity = controller.get();
        // connectToWifi's address and network name appear as text.
        assertEquals("127.0.0.1", ((TextView) activity.findViewById(R.id.TextViewIPAddress)).getText().toString());
        assertEquals("HomeNet", ((TextView) activity.findViewById(R.id.TextViewNetworkName)).getText().toString());
        // The long click opens the password for editing; performLongClick returns true only if a
        // handler consumed it.
        assertTrue(activity.findViewById(R.id.TextViewPasswordReadonly).performLongClick());
        ((EditText) activity.findViewById(R.id.EditTextPassword)).setText("newpass");
        // The typed password is read back after pause, before stop and destroy.
        controller.pause();
        assertEquals("newpass", WifiSync.getWirelessPassword(context));
        controller.stop().destroy();
    }

    @Test
    public void verifyIPTellsThePCTheNewAddressOnce() throws Exception
    {
        connectToWifi();
        // The PC's UDP socket on a free loopback port, which the app is then told to use; the
        // 10-second timeout makes receive fail instead of hanging.
        try (DatagramSocket pc = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            pc.setSoTimeout(10000);
            App.setPrefLong("wifiPort", pc.getLocalPort());
            App.setPrefStr("wifiBroadcastAddress", "127.0.0.1");
            // The current address differs from the one last sent, so a verify broadcast is due.
            assertTrue(WifiSync.isWifiIPDifferent(context));

            WifiSync.sendBroadcastVerifyIP(context);
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            pc.receive(packet);
            String sent = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // The datagram carries the verify command, the phone's address and the port, separated
            // by tabs.
            assertTrue(sent, sent.contains(WifiSync.COMMAND_VERIFYIP + "\t127.0.0.1\t" + pc.getLocalPort()));
            // Sending records the address, so the same address no longer counts as different.
            assertFalse(WifiSync.isWifiIPDifferent(context));
        }
    }

    @Test
    public void syncBroadcastKeepsTheDefaultPasswordOffTheNetwork() throws Exception
    {
        try (DatagramSocket pc = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            pc.setSoTimeout(10000);
            App.setPrefLong("wifiPort", pc.getLocalPort());
            App.setPrefStr("wifiBroadcastAddress", "127.0.0.1");
            App.setPrefStr("wifiPassword", "");
            // With no password stored, the password in use falls back to Build.MODEL.
            assertEquals(Build.MODEL, WifiSync.getWirelessPassword(context));

            WifiSync.sendBroadcastSync(context);
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            pc.receive(packet);
            String sent = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertTrue(sent, sent.contains(WifiSync.COMMAND_SYNC + "\t"));
            // Checked against the raw datagram text, so the model name appears nowhere in the
            // broadcast.
            assertFalse(sent, sent.contains(Build.MODEL));
        }
    }
}
