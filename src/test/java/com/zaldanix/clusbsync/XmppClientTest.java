package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The push sync against prosody on localhost:5222, which .ci/run starts with this test's cloud
 * account (stubs/prosody/prosody.sh start push@example.com:secret): the client signs in as the
 * app starts it, and a message pushed to the account through it comes back and, as another
 * device's changes, starts a cloud sync.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppClientTest
{
    private ServiceController<XMPPClient> controller;

    @Before
    public void setUp()
    {
        assertTrue(App.initialize(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown()
    {
        XMPPClient.setOnXmppConnect(null);
        Started.end();
    }

    @Test
    public void pushSignsInAndAnotherDevicesChangesStartACloudSync() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        App.setPrefStr("cloudUsername", Encrypt.encrypt("push@example.com"));
        App.setPrefStr("cloudPassword", Encrypt.encrypt("secret"));
        App.setPrefStr("uniqueDeviceID", "phone-1");
        App.setPrefLong("syncType", 8); // cloud sync
        App.setPrefLong("pushSync", 1);
        CountDownLatch connected = new CountDownLatch(1);
        XMPPClient.setOnXmppConnect(connected::countDown);

        controller = Started.service(XMPPClient.class, new Intent(app, XMPPClient.class)).create().startCommand(0, 1);

        assertTrue("no sign-in at prosody on localhost:5222", connected.await(20, TimeUnit.SECONDS));
        assertEquals("push#example.com@localhost/phone-1", controller.get().getUsername());

        // Another device's changes, as they are pushed to the account: its id, then the command
        DejaLink.notifyXMPP("tablet-2 CHANGES");
        Intent sync = null;
        for (int i = 0; i < 200 && sync == null; i++)
        {
            Thread.sleep(50);
            sync = shadowOf(app).getNextStartedService();
        }
        assertNotNull("the pushed message did not come back", sync);
        assertEquals(CloudSyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals('X', CloudSyncService.m_syncStart);
        assertTrue(App.getPrefLong("xmppLastMessageReceived", 0) > 0);
    }
}
