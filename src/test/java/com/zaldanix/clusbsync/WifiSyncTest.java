package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldanix.ppp.ClxPPPHostService;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The Wi-Fi sync with the desktop program: the phone listens on the wifiPort setting and a peer
 * on this machine (test code speaking the PPP rows the sync speaks) logs in, brings a contact in
 * and takes the phone's contact out; the phone's address and the wireless password as its
 * settings screen and the PC broadcasts use them.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSyncTest
{
    private Context context;

    @Before
    public void setUp() throws Exception
    {
        context = RuntimeEnvironment.getApplication();
        assertTrue(App.initialize(context));
        try (ServerSocket free = new ServerSocket(0))
        {
            App.setPrefLong("wifiPort", free.getLocalPort());
        }
        App.setPrefStr("wifiPassword", "secret");
        App.setPrefLong("syncAndroidContactsToPC", 0);
    }

    @After
    public void tearDown()
    {
        WifiSync.stopListeningForConnection();
        App.closeDatabase();
    }

    /** The PC's side: logs in with the password, sends its rows, and returns the phone's rows. */
    private static class Peer extends Thread
    {
        final String password;
        final String[] rows;
        final List<String> received = new ArrayList<String>();

        Peer(String password, String... rows)
        {
            this.password = password;
            this.rows = rows;
        }

        @Override
        public void run()
        {
            try (Socket socket = connect())
            {
                OutputStream out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                WifiSync.writeRow(out, "", WifiSync.COMMAND_LOGIN + "\t" + password);
                received.add(WifiSync.readRow(in));
                if (received.get(0).endsWith("\t0") == false)
                    return;
                for (String row : rows)
                    WifiSync.writeRow(out, "", row);
                WifiSync.writeRow(out, "", WifiSync.COMMAND_DONE);
                String row;
                do
                    received.add(row = WifiSync.readRow(in));
                while (row.startsWith(WifiSync.COMMAND_DONE) == false);
                WifiSync.writeRow(out, "", WifiSync.COMMAND_DONE);
            }
            catch (Exception e)
            {
                received.add(e.toString());
            }
        }

        Socket connect() throws Exception
        {
            for (int i = 0; ; i++)
            {
                try
                {
                    return new Socket(InetAddress.getLoopbackAddress(), WifiSync.getPort());
                }
                catch (java.net.ConnectException e)
                {
                    if (i > 100)
                        throw e;
                    Thread.sleep(50);
                }
            }
        }
    }

    /** Listens as WifiSyncService does, lets the peer in and runs the sync the start listener asks for. */
    private int syncWith(Peer peer) throws Exception
    {
        final boolean[] started = new boolean[1];
        WifiSync.startListeningForConnection(context, new WifiSync.WifiSyncStartListener()
        {
            public void onSyncStart() { started[0] = true; }
            public void onStopListening() {}
        }, 3);
        peer.start();
        for (int i = 0; i < 200 && started[0] == false; i++)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the PC's connection did not start a sync", started[0]);
        int result = new WifiSync(context).startSync();
        peer.join(10000);
        return result;
    }

    @Test
    public void syncBringsThePCsContactInAndTakesThePhonesOut() throws Exception
    {
        ContentValues values = new ContentValues();
        values.put("firstName", "Grace");
        values.put("lastName", "Hopper");
        App.DB.insertContact(values);

        Peer peer = new Peer("secret", "clxppp-update\taddr", "UID\tACTION\tNEWFNAME\tNEWLNAME", "pc-1\tadd\tAda\tLovelace");
        assertEquals(ClxPPPHostService.LOGONRESULT_SUCCESS, syncWith(peer));

        Cursor cursor = App.DB.getContacts(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL, "lastName=?", new String[] { "Lovelace" });
        assertEquals(1, cursor.getCount());
        cursor.close();
        assertEquals(1, WifiSync.iContactChangesFromCloud);
        assertTrue(peer.received.toString(), peer.received.contains("clxppp-update\taddr"));
        assertTrue(peer.received.toString(), peer.received.toString().contains("Hopper"));
        assertTrue(App.getPrefLong("lastSyncWifi", 0) > 0);
    }

    @Test
    public void aWrongPasswordIsRefusedAndNothingIsSynced() throws Exception
    {
        Peer peer = new Peer("guess", "clxppp-update\taddr", "UID\tACTION\tNEWLNAME", "pc-2\tadd\tBabbage");
        assertEquals(ClxPPPHostService.LOGONRESULT_BADLOGIN, syncWith(peer));

        assertEquals(List.of(WifiSync.COMMAND_LOGIN + "\t" + ClxPPPHostService.LOGONRESULT_BADLOGIN), peer.received);
        Cursor cursor = App.DB.getContacts(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL, "lastName=?", new String[] { "Babbage" });
        assertEquals(0, cursor.getCount());
        cursor.close();
        assertEquals(0, App.getPrefLong("lastSyncWifi", 0));
    }

    @Test
    public void settingsScreenShowsTheAddressAndKeepsThePassword() throws Exception
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(info).setSSID("HomeNet");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        ActivityController<WifiSettingsActivity> controller = Robolectric.buildActivity(WifiSettingsActivity.class).setup();
        WifiSettingsActivity activity = controller.get();
        assertEquals("127.0.0.1", ((TextView) activity.findViewById(R.id.TextViewIPAddress)).getText().toString());
        assertEquals("HomeNet", ((TextView) activity.findViewById(R.id.TextViewNetworkName)).getText().toString());
        assertTrue(activity.findViewById(R.id.TextViewPasswordReadonly).performLongClick());
        ((EditText) activity.findViewById(R.id.EditTextPassword)).setText("newpass");
        controller.pause();
        assertEquals("newpass", WifiSync.getWirelessPassword(context));
    }

    @Test
    public void verifyIPTellsThePCTheNewAddressOnce() throws Exception
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(info).setSSID("HomeNet");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        try (DatagramSocket pc = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            pc.setSoTimeout(10000);
            App.setPrefLong("wifiPort", pc.getLocalPort());
            App.setPrefStr("wifiBroadcastAddress", "127.0.0.1");
            assertTrue(WifiSync.isWifiIPDifferent(context));

            WifiSync.sendBroadcastVerifyIP(context);
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            pc.receive(packet);
            String sent = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertTrue(sent, sent.contains(WifiSync.COMMAND_VERIFYIP + "\t127.0.0.1\t" + pc.getLocalPort()));
            assertFalse(WifiSync.isWifiIPDifferent(context));
        }
    }
}
