/*
 * Checks push sync against a live XMPP server on localhost. Each test first calls signIn, which
 * stores encrypted cloud credentials and push prefs, registers a connect callback that opens a
 * latch, starts the XMPPClient service, and waits up to 20 seconds to be signed in. Each test then
 * polls every 50 ms, at most 200 times (about 10 seconds), for the effect it checks: a started
 * service, a stored pref, or a dialog. tearDown clears the client's static hooks.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The push sync against prosody on localhost:5222, which .ci/run starts with this test's cloud
 * account (stubs/prosody/prosody.sh start push@example.com:secret): the client signs in as the
 * app starts it, and a message pushed to the account through it comes back and, as another
 * device's changes, starts a cloud sync.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppClientTest
{
    /**
     * Set by signIn; it holds the started XMPPClient service for the running test.
     */
    private ServiceController<XMPPClient> controller;

    @Before
    public void setUp()
    {
        // Prefs are read and written through App, so it must be initialized before every test.
        assertTrue(App.initialize(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown()
    {
        // These hooks are static on XMPPClient, so they are cleared to keep one test's callback
        // and activity out of the next.
        XMPPClient.setOnXmppConnect(null);
        XMPPClient.setContextActivity(null);
        Started.end();
    }

    @Test
    public void pushSignsInAndAnotherDevicesChangesStartACloudSync() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The expected username is the account with its @ turned into #, at localhost, with the
        // device id phone-1 as the resource.
        assertEquals("push#example.com@localhost/phone-1", signIn(1).getUsername());

        // Another device's changes, as they are pushed to the account: its id, then the command
        DejaLink.notifyXMPP("tablet-2 CHANGES");
        Intent sync = null;
        // 200 tries at 50 ms each give the push up to about 10 seconds to arrive.
        for (int i = 0; i < 200 && sync == null; i++)
        {
            Thread.sleep(50);
            sync = shadowOf(app).getNextStartedService();
        }
        assertNotNull("the pushed message did not come back", sync);
        assertEquals(CloudSyncService.class.getName(), sync.getComponent().getClassName());
        // The cloud sync started by the push is expected to set CloudSyncService.m_syncStart to
        // 'X'.
        assertEquals('X', CloudSyncService.m_syncStart);
        assertTrue(App.getPrefLong("xmppLastMessageReceived", 0) > 0);
    }

    @Test
    public void ownMessageComesBackAsAnEchoNotAsAnotherDevicesMessage() throws Exception
    {
        signIn(1).sendMessage("push#example.com@localhost", "CHANGES");
        // The loop stops on either pref, so a message that is counted the wrong way also ends the
        // wait and fails the checks below.
        for (int i = 0; i < 200 && App.getPrefLong("xmppLastMessageEcho", 0) == 0
                && App.getPrefLong("xmppLastMessageReceived", 0) == 0; i++)
            Thread.sleep(50);
        assertTrue("the own message did not come back as an echo", App.getPrefLong("xmppLastMessageEcho", 0) > 0);
        // The echo must not also be counted as a message from another device.
        assertEquals(0, App.getPrefLong("xmppLastMessageReceived", 0));
    }

    @Test
    public void anotherDevicesChangesAskOnTheScreenWithPushSyncMode2() throws Exception
    {
        // The client is given an activity so that, with pushSync 2, it can ask on the screen.
        XMPPClient.setContextActivity(Started.activity(Activity.class).setup().get());
        signIn(2);

        DejaLink.notifyXMPP("tablet-2 CHANGES");
        AlertDialog dialog = null;
        for (int i = 0; i < 200 && dialog == null; i++)
        {
            Thread.sleep(50);
            // The prompt is shown from the main looper, so the looper is run on each try.
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull("no push sync prompt shown", dialog);
        assertTrue(dialog.isShowing());
    }

    /** Signs the client in at prosody as phone-1 with the given push sync mode. */
    private XMPPClient signIn(long pushSync) throws Exception
    {
        App.setPrefStr("cloudUsername", Encrypt.encrypt("push@example.com"));
        App.setPrefStr("cloudPassword", Encrypt.encrypt("secret"));
        App.setPrefStr("uniqueDeviceID", "phone-1");
        App.setPrefLong("syncType", 8); // cloud sync
        App.setPrefLong("pushSync", pushSync);
        // The connect callback counts this latch down, which ends the wait below.
        CountDownLatch connected = new CountDownLatch(1);
        XMPPClient.setOnXmppConnect(connected::countDown);
        // The service is created, then started once with flags 0 and start id 1.
        controller = Started.service(XMPPClient.class, new Intent(RuntimeEnvironment.getApplication(), XMPPClient.class)).create().startCommand(0, 1);
        assertTrue("no sign-in at prosody on localhost:5222", connected.await(20, TimeUnit.SECONDS));
        return controller.get();
    }
}
