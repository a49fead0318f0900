package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The web syncs against a small server on this machine that the settings point at: the PlanPlus
 * sign-in from its settings screen, and a cloud sync bringing one contact down and taking one up.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSyncTest
{
    private HttpServer server;
    private String base;
    /** The JSON requests the server got, each with its path first. */
    private final List<String> requests = new ArrayList<String>();

    /** How the test's server answers a request. */
    interface Answer
    {
        JSONObject answer(String path, JSONObject request) throws Exception;
    }

    @Before
    public void setUp()
    {
        assertTrue(App.initialize(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown()
    {
        if (server != null)
            server.stop(0);
        App.closeDatabase();
    }

    private void serve(final Answer answer) throws Exception
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (requests)
            {
                requests.add(path + " " + body);
            }
            byte[] reply;
            try
            {
                reply = answer.answer(path, new JSONObject(body)).toString().getBytes(StandardCharsets.UTF_8);
            }
            catch (Exception e)
            {
                throw new java.io.IOException(e);
            }
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The PlanPlus server: "server" names where the account acme lives, "login" checks the password. */
    private void servePlanPlus() throws Exception
    {
        serve((path, request) -> {
            JSONObject reply = new JSONObject();
            if (path.equals("/server"))
                return reply.put("Result", request.getString("Account").equals("acme") ? 0 : 2).put("Url", base + "/acme");
            boolean bGood = path.equals("/acme/login") && request.getString("Password").equals(Utility.md5("secret"));
            return bGood ? reply.put("Result", 0).put("Session", "s-1") : reply.put("Result", 1);
        });
        App.setPrefStr("planPlusURL", base);
    }

    /** Signs in from the settings screen as a user does; returns the screen once the answer shows. */
    private ActivityController<PlanPlusSyncSettingsActivity> login(String sPassword) throws Exception
    {
        ActivityController<PlanPlusSyncSettingsActivity> controller = Robolectric.buildActivity(PlanPlusSyncSettingsActivity.class).setup();
        PlanPlusSyncSettingsActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.EditTextAccount)).setText("acme");
        ((EditText) activity.findViewById(R.id.EditTextUserName)).setText("ann");
        ((EditText) activity.findViewById(R.id.EditTextPassword)).setText(sPassword);
        assertTrue(activity.findViewById(R.id.buttonLogin).performClick());
        TextView result = (TextView) activity.findViewById(R.id.textViewLoginResult);
        String verifying = activity.getString(R.string.verifying_login);
        for (int i = 0; i < 400 && result.getText().toString().equals(verifying); i++)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    @Test
    public void planPlusLoginReachesTheServerOfTheSettingAndKeepsTheAccount() throws Exception
    {
        servePlanPlus();
        ActivityController<PlanPlusSyncSettingsActivity> controller = login("secret");
        PlanPlusSyncSettingsActivity activity = controller.get();

        assertEquals(activity.getString(R.string.login_successful), ((TextView) activity.findViewById(R.id.textViewLoginResult)).getText().toString());
        assertTrue(activity.isFinishing());
        controller.pause();
        assertEquals(base + "/acme", App.getPrefStr("planPlusURL", ""));
        assertEquals("acme", Encrypt.decrypt(App.getPrefStr("planPlusAccount", "")));
        assertEquals("secret", Encrypt.decrypt(App.getPrefStr("planPlusPassword", "")));
        assertTrue(requests.toString(), requests.get(0).startsWith("/server "));
    }

    @Test
    public void planPlusRefusesABadPasswordAndKeepsTheServer() throws Exception
    {
        servePlanPlus();
        ActivityController<PlanPlusSyncSettingsActivity> controller = login("guess");
        PlanPlusSyncSettingsActivity activity = controller.get();

        assertEquals(activity.getString(R.string.login_failed_username), ((TextView) activity.findViewById(R.id.textViewLoginResult)).getText().toString());
        assertFalse(activity.isFinishing());
        controller.pause();
        assertEquals(base, App.getPrefStr("planPlusURL", ""));
        assertEquals(0, App.getPrefLong("planPlusSetupComplete", 0));
    }

    @Test
    public void cloudSyncBringsOneContactDownAndTakesOneUp() throws Exception
    {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        final String now = format.format(new java.util.Date());
        serve((path, request) -> {
            JSONObject reply = new JSONObject().put("Result", 0);
            if (path.equals("/v1/login.php"))
                return request.getString("Password").equals(Utility.md5("secret")) ? reply.put("Session", "c-1").put("Servertime", now).put("ModifiedA", now) : reply.put("Result", 1);
            if (path.equals("/v1/getdata.php"))
            {
                JSONArray records = new JSONArray();
                if (request.getString("Table").equals("Contacts"))
                    records.put(new JSONObject().put("Id", "cloud-1").put("Deleted", 0).put("First", "Ada").put("Last", "Lovelace"));
                return reply.put(request.getString("Table"), records);
            }
            return reply;
        });
        App.setPrefStr("cloudSyncUrl", base);
        App.setPrefStr("cloudUsername", Encrypt.encrypt("ann"));
        App.setPrefStr("cloudPassword", Encrypt.encrypt("secret"));
        App.setPrefLong("syncAndroidContactsToPC", 0);
        ContentValues values = new ContentValues();
        values.put("firstName", "Grace");
        values.put("lastName", "Hopper");
        App.DB.insertContact(values);

        assertEquals(0, new CloudSync(RuntimeEnvironment.getApplication()).sync());

        Cursor cursor = App.DB.getContacts(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL, "lastName=?", new String[] { "Lovelace" });
        assertEquals(1, cursor.getCount());
        cursor.close();
        String sent = null;
        for (String request : requests)
            if (request.startsWith("/v1/update.php ") && request.contains("\"Table\":\"Contacts\""))
                sent = request;
        assertTrue(requests.toString(), sent != null && sent.contains("Hopper") && sent.contains("Lovelace") == false);
    }

    @Test
    public void cloudSettingsScreenKeepsTheAccountAndTheSyncInterval()
    {
        ActivityController<CloudSettingsActivity> controller = Robolectric.buildActivity(CloudSettingsActivity.class).setup();
        CloudSettingsActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.EditTextUserName)).setText("ann");
        ((EditText) activity.findViewById(R.id.EditTextPassword)).setText("secret");
        Spinner interval = (Spinner) activity.findViewById(R.id.SpinnerAutoSync);
        for (int i = 0; i < interval.getCount(); i++)
            if (interval.getItemAtPosition(i).toString().equals(activity.getString(R.string.time_option_15min)))
                interval.setSelection(i);
        controller.pause();

        assertEquals("ann", Encrypt.decrypt(App.getPrefStr("cloudUsername", "")));
        assertEquals("secret", Encrypt.decrypt(App.getPrefStr("cloudPassword", "")));
        assertEquals(15 * 60000L, App.getPrefLong("cloudAutoSyncTime", 0));
        assertEquals(0, App.getPrefLong("pushSync", 1));
    }
}
