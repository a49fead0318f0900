package com.zaldanix.clusbsync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.jivesoftware.smack.SmackConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The push client over the real Smack: its connect opens an XMPP stream to the host it is given,
 * and where no XMPP server answers there the connect fails and a message is not sent, as the code
 * handles it.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppClientTest
{
    @Before
    public void setUp()
    {
        assertTrue(App.initialize(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown()
    {
        App.closeDatabase();
    }

    @Test
    public void connectWithoutAnXmppServerFailsAndNoMessageIsSent() throws Exception
    {
        XMPPClient client = Robolectric.buildService(XMPPClient.class).create().get();
        SmackConfiguration.setPacketReplyTimeout(1000); // the wait for a server's answer, kept short here
        final StringBuilder opened = new StringBuilder();

        // A port that takes the connection, reads what the client opens with and hangs up
        try (ServerSocket port = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            Thread peer = new Thread(() -> {
                try (Socket socket = port.accept())
                {
                    byte[] buffer = new byte[4096];
                    InputStream in = socket.getInputStream();
                    int n = in.read(buffer);
                    if (n > 0)
                        opened.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
                catch (Exception e)
                {
                    opened.append(e);
                }
            });
            peer.start();

            assertFalse(client.connect("127.0.0.1", port.getLocalPort(), "localhost", "ann", Utility.md5("secret"), "phone-1"));
            peer.join(10000);
        }
        assertTrue(opened.toString(), opened.toString().contains("stream:stream") && opened.toString().contains("localhost"));
        assertFalse(client.isConnected());
        client.sendMessage("ann@localhost", "sync");
        assertTrue(App.getPrefLong("xmppLastMessageSent", 0) == 0);
    }
}
