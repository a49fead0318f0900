/*
 * Starts a local HTTP server from SyncServers, points the app's preferences at it, and runs the
 * sync classes or settings screens against it. post() acts as a second client, sending JSON
 * straight to the server, so the tests check both what reached this phone's database and what
 * another device of the account receives. newPhone replaces the database and shared preferences in
 * the middle of a test, so that one test can act as two phones. tearDown stops the server, when a
 * test started one, and calls Started.end after every test.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.SyncServers;

/**
 * The web syncs against their stand-ins (stubs/server), started on this machine as the README
 * starts them and pointed at by the settings: the PlanPlus setup wizard's sign-in, and the
 * PlanPlus and cloud syncs moving records both ways with another device of the same account.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSyncTest
{
    /**
     * Set by serve and stopped by tearDown, but only when the test started a server.
     */
    private HttpServer server;
    /**
     * The server's root URL on localhost, built from the port that the running server reports.
     * Preference URLs and post() paths are built from it.
     */
    private String base;
    /**
     * Only the wizard test sets this field. login() reads the activity from it, so login can only
     * be called after that.
     */
    private ActivityController<PlanPlusSyncSettingsActivity> controller;

    @Before
    public void setUp()
    {
        // App.initialize has to succeed before any test touches App.DB or the preferences.
        assertTrue(App.initialize(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown()
    {
        // stop(0) closes the server at once, without waiting for exchanges still in progress.
        if (server != null)
            server.stop(0);
        Started.end();
    }

    private void serve(String sKind, String sAccount) throws Exception
    {
        // sKind picks the kind of server and sAccount the credentials it accepts, written
        // colon-separated: account, user and password for the planplus kind, and user and password
        // for the cloud kind.
        server = SyncServers.start(sKind, 0, sAccount);
        base = "http://localhost:" + server.getAddress().getPort();
    }

    /** Serves the cloud for ann@example.com:secret and sets the app's cloud sync to it with sPassword. */
    private void useCloudSyncWithPassword(String sPassword) throws Exception
    {
        // The server always accepts the password "secret", while sPassword is the one the app will
        // try, so passing "guess" gives a bad login.
        serve("cloud", "ann@example.com:secret");
        App.setPrefStr("cloudSyncUrl", base);
        // The user name and password are stored through Encrypt.encrypt, in the form that the
        // settings screen's test decrypts them back from.
        App.setPrefStr("cloudUsername", Encrypt.encrypt("ann@example.com"));
        App.setPrefStr("cloudPassword", Encrypt.encrypt(sPassword));
        App.setPrefLong("syncAndroidContactsToPC", 0);
    }

    /** Another device of the account: posts the request and gives the server's JSON answer. */
    private static JSONObject post(String sUrl, JSONObject request) throws Exception
    {
        // setDoOutput together with getOutputStream makes the request a POST with the JSON as its
        // body. getInputStream throws on an error status, which fails the test.
        HttpURLConnection connection = (HttpURLConnection)new URL(sUrl).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(request.toString().getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream())
        {
            in.transferTo(reply);
        }
        // The whole reply is decoded as UTF-8 and parsed as a single JSON object.
        return new JSONObject(reply.toString(StandardCharsets.UTF_8));
    }

    /**
     * Returns the new contact's id, which the second-phone test passes to updateContact to add a
     * suffix.
     */
    private static long addContact(String sFirst, String sLast)
    {
        ContentValues values = new ContentValues();
        values.put("firstName", sFirst);
        values.put("lastName", sLast);
        values.put("modifiedHH", System.currentTimeMillis() - 3600000); // as the edit screen stamps it, an hour ago
        return App.DB.insertContact(values);
    }

    /** The values of sKey in the records. */
    private static Set<String> values(JSONArray records, String sKey) throws Exception
    {
        // A TreeSet keeps the values sorted and collapses duplicates, so comparing it with Set.of
        // looks only at which values are present. getString throws if a record lacks the key.
        Set<String> set = new TreeSet<String>();
        for (int i = 0; i < records.length(); i++)
            set.add(records.getJSONObject(i).getString(sKey));
        return set;
    }

    /** Signs in on the PlanPlus settings screen as a user does; returns the answer it shows. */
    private String login(String sPassword) throws Exception
    {
        PlanPlusSyncSettingsActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.EditTextAccount)).setText("acme");
        ((EditText) activity.findViewById(R.id.EditTextUserName)).setText("ann");
        ((EditText) activity.findViewById(R.id.EditTextPassword)).setText(sPassword);
        // performClick returns true only if the button had a click listener to call.
        assertTrue(activity.findViewById(R.id.buttonLogin).performClick());
        TextView result = (TextView) activity.findViewById(R.id.textViewLoginResult);
        String verifying = activity.getString(R.string.verifying_login);
        // Polls while the verifying text is still shown, for at most 400 rounds of 25 ms, which is
        // about 10 s. Each round idles the main looper so that work posted to it can replace the
        // text.
        for (int i = 0; i < 400 && result.getText().toString().equals(verifying); i++)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the answer never comes, the verifying text itself is returned and the caller's assert
        // fails on it.
        return result.getText().toString();
    }

    @Test
    public void planPlusWizardRefusesAWrongPasswordAndGoesOnAfterItsLogin() throws Exception
    {
        serve("planplus", "acme:ann:secret");
        // planPlusURL starts as the bare server root. After a successful sign-in it must have
        // become the root plus "/acme".
        App.setPrefStr("planPlusURL", base);
        // As the dashboard starts its setup wizard
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlanPlusSyncSettingsActivity.class);
        // The screen is started as a wizard without a skip option, so a successful sign-in moves
        // on to the welcome screen.
        intent.putExtra("extraIsWizard", true);
        intent.putExtra("extraShowSkip", false);
        controller = Started.activity(PlanPlusSyncSettingsActivity.class, intent).setup();
        PlanPlusSyncSettingsActivity activity = controller.get();

        // A wrong password shows the user-name failure text, starts no screen and leaves
        // planPlusSetupComplete at 0.
        assertEquals(activity.getString(R.string.login_failed_username), login("guess"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, App.getPrefLong("planPlusSetupComplete", 0));

        assertEquals(activity.getString(R.string.login_successful), login("secret"));
        assertEquals(WizardWelcomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The preferences are checked only after pause().
        controller.pause();
        assertEquals(base + "/acme", App.getPrefStr("planPlusURL", ""));
        // The password is stored encrypted, and decrypting it gives back the typed value.
        assertEquals("secret", Encrypt.decrypt(App.getPrefStr("planPlusPassword", "")));
    }

    /** The PlanPlus sync of this phone, signed in to the account as the setup wizard leaves it. */
    private int planPlusSync()
    {
        // Writes the settings that a finished wizard leaves: the URL with the account path, and
        // the account, user and password encrypted. It then runs one manual sync and returns its
        // result code.
        App.setPrefStr("planPlusURL", base + "/acme");
        App.setPrefStr("planPlusAccount", Encrypt.encrypt("acme"));
        App.setPrefStr("planPlusUsername", Encrypt.encrypt("ann"));
        App.setPrefStr("planPlusPassword", Encrypt.encrypt("secret"));
        return new PlanPlusSync(RuntimeEnvironment.getApplication()).sync(PlanPlusSyncService.SYNC_TYPE_MANUAL);
    }

    /** The app as freshly installed on another phone: no database, no local settings (device ID). */
    private static void newPhone()
    {
        // The database is closed before its file is deleted, and the assert fails the test if the
        // delete did not succeed.
        App.closeDatabase();
        assertTrue(new File(App.getStorageFileDb(RuntimeEnvironment.getApplication())).delete());
        // Clearing the shared preferences also drops the sync settings, but planPlusSync writes
        // them again on every call.
        RuntimeEnvironment.getApplication().getSharedPreferences("DejaOffice", 0).edit().clear().commit();
        assertTrue(App.initialize(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void planPlusSyncOfASecondPhoneTakesTheFirstPhonesContactsAndSendsItsOwn() throws Exception
    {
        serve("planplus", "acme:ann:secret");
        ContentValues values = new ContentValues();
        values.put("suffix", "Jr.");
        // The suffix is added by an update after the insert.
        App.DB.updateContact(addContact("Grace", "Hopper"), values);
        addContact("Edsger", "Dijkstra");
        values = new ContentValues();
        values.put("subject", "Review");
        // A task with only a subject is added to go through the same sync as the contacts.
        App.DB.insertTask(values);
        assertEquals(PlanPlusSync.RESULT_SUCCESS, planPlusSync());

        // After the first sync this phone is wiped and two different contacts are added, so the
        // second sync has to download the first two and upload the new two.
        newPhone();
        addContact("Ada", "Lovelace");
        addContact("Alan", "Turing");
        assertEquals(PlanPlusSync.RESULT_SUCCESS, planPlusSync());

        // Each contact from the first phone must arrive exactly once.
        assertEquals(1, WifiSyncTest.phoneContacts("Hopper"));
        assertEquals(1, WifiSyncTest.phoneContacts("Dijkstra"));
        // Hopper's suffix and the task's subject arrive whole, though a picture or attachment field follows each
        Cursor cursor = App.DB.getContacts(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL, "lastName=?", new String[] { "Hopper" });
        assertTrue(cursor.moveToFirst());
        assertEquals("Jr.", cursor.getString(cursor.getColumnIndex("suffix")));
        cursor.close();
        cursor = App.DB.getTasks(new String[] { "subject" }, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Review", cursor.getString(0));
        cursor.close();
        // Another device of the account gets all four, each with its own modified time
        JSONObject login = new JSONObject().put("Account", "acme").put("Username", "ann").put("Password", Utility.md5("secret")).put("DeviceId", "tablet");
        JSONObject sync = new JSONObject().put("Session", post(base + "/acme/login", login).getString("Session")).put("Table", "addr").put("Since", 0);
        // Empty update and delete lists mean this device sends nothing, so the reply's Updates
        // hold only what the server already has for the table.
        JSONArray records = post(base + "/acme/sync", sync.put("Updates", new JSONArray()).put("Deletes", new JSONArray())).getJSONArray("Updates");
        // All four last names must be there, two from each phone.
        assertEquals(Set.of("Dijkstra", "Hopper", "Lovelace", "Turing"), values(records, "NEWLNAME"));
        cursor = App.DB.getContacts(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL, "lastName=?", new String[] { "Lovelace" });
        assertTrue(cursor.moveToFirst());
        // addContact stamped this contact's modifiedHH an hour in the past. Formatting it as
        // yyyy-MM-dd HH:mm:ss and finding it among the LASTMODIFIED values shows that the record's
        // own time was sent, not the time of the sync.
        String sModified = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(cursor.getLong(cursor.getColumnIndex("modifiedHH"))));
        cursor.close();
        assertTrue(records.toString(), values(records, "LASTMODIFIED").contains(sModified));
    }

    @Test
    public void cloudSyncRefusesAWrongPasswordAndMovesTwoContactsEachWay() throws Exception
    {
        useCloudSyncWithPassword("guess");

        // With the wrong password, the sync must return RESULT_BADLOGIN.
        assertEquals(CloudSync.RESULT_BADLOGIN, new CloudSync(RuntimeEnvironment.getApplication()).sync());

        // The other device logs in with the right password. Its Session and Servertime are used
        // further down, and a Result of 0 from update.php is the answer expected for the two
        // inserts.
        JSONObject login = new JSONObject().put("Username", "ann@example.com").put("Password", Utility.md5("secret")).put("DeviceId", "tablet");
        login = post(base + "/v1/login.php", login);
        JSONArray inserts = new JSONArray()
            .put(new JSONObject().put("Id", "cloud-1").put("First", "Ada").put("Last", "Lovelace"))
            .put(new JSONObject().put("Id", "cloud-2").put("First", "Alan").put("Last", "Turing"));
        JSONObject request = new JSONObject().put("Session", login.getString("Session")).put("Table", "Contacts");
        assertEquals(0, post(base + "/v1/update.php", request.put("Inserts", inserts)).getInt("Result"));
        addContact("Grace", "Hopper");
        addContact("Edsger", "Dijkstra");
        // Only now is the app's password corrected, so the next sync signs in.
        App.setPrefStr("cloudPassword", Encrypt.encrypt("secret"));

        assertEquals(CloudSync.RESULT_SUCCESS, new CloudSync(RuntimeEnvironment.getApplication()).sync());

        // Both contacts inserted by the other device must now be on this phone exactly once.
        assertEquals(1, WifiSyncTest.phoneContacts("Lovelace"));
        assertEquals(1, WifiSyncTest.phoneContacts("Turing"));
        request.remove("Inserts");
        // The same session asks getdata for contacts changed since the login's Servertime, 100 at
        // a time from offset 0. Only the two that this phone uploaded must be returned.
        request.put("Modified", login.getString("Servertime")).put("Limit", "100").put("Offset", "0");
        assertEquals(Set.of("Dijkstra", "Hopper"), values(post(base + "/v1/getdata.php", request).getJSONArray("Contacts"), "Last"));
    }

    @Test
    public void cloudSyncKeepsTheColorOfACategoryFromTheCloud() throws Exception
    {
        useCloudSyncWithPassword("secret");
        JSONObject login = post(base + "/v1/login.php", new JSONObject().put("Username", "ann@example.com").put("Password", Utility.md5("secret")).put("DeviceId", "tablet"));
        // The category carries its own Color string and a ColorIndex of "-1".
        JSONArray inserts = new JSONArray().put(new JSONObject().put("Id", "cloud-cat").put("Name", "Travel").put("Color", "ff123456").put("ColorIndex", "-1"));
        post(base + "/v1/update.php", new JSONObject().put("Session", login.getString("Session")).put("Table", "Category").put("Inserts", inserts));

        assertEquals(CloudSync.RESULT_SUCCESS, new CloudSync(RuntimeEnvironment.getApplication()).sync());

        Cursor cursor = App.DB.getCategoryCursor(0, new String[] { "color" }, "clxcategory=?", new String[] { "Travel" }, null, false, false);
        assertTrue(cursor.moveToFirst());
        // The local color column must hold the Color string exactly as the other device sent it.
        assertEquals("ff123456", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void cloudSettingsScreenKeepsTheAccountTheSyncIntervalAndEveryTypeSyncing()
    {
        ActivityController<CloudSettingsActivity> controller = Started.activity(CloudSettingsActivity.class).setup();
        CloudSettingsActivity activity = controller.get();
        // A fresh screen shows 1 in SpinnerSyncA.
        assertEquals(1L, ((SettingsSpinner) activity.findViewById(R.id.SpinnerSyncA)).getSelectedItemLong());
        ((EditText) activity.findViewById(R.id.EditTextUserName)).setText("ann");
        ((EditText) activity.findViewById(R.id.EditTextPassword)).setText("secret");
        Spinner interval = (Spinner) activity.findViewById(R.id.SpinnerAutoSync);
        // The interval is picked by its label text rather than by position, so the test does not
        // depend on the order of the spinner's entries.
        for (int i = 0; i < interval.getCount(); i++)
            if (interval.getItemAtPosition(i).toString().equals(activity.getString(R.string.time_option_15min)))
                interval.setSelection(i);
        // The preferences are read only after pause().
        controller.pause();

        assertEquals("ann", Encrypt.decrypt(App.getPrefStr("cloudUsername", "")));
        assertEquals("secret", Encrypt.decrypt(App.getPrefStr("cloudPassword", "")));
        // Fifteen minutes is stored in milliseconds: 15 × 60,000 = 900,000.
        assertEquals(15 * 60000L, App.getPrefLong("cloudAutoSyncTime", 0));
        // pushSync is read with a default of 1, so getting 0 back shows that 0 was stored.
        assertEquals(0, App.getPrefLong("pushSync", 1));
        // As the cloud sync reads them: 1 two-way, 0 none
        for (String sType : new String[] { "A", "D", "T", "M", "H" })
            assertEquals(sType, 1L, App.getPrefLong("cloudSync" + sType, 1));
    }
}
