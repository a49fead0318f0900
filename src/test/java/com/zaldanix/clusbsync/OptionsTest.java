/*
 * Robolectric tests of the options screens, driven through their widgets and checked against the
 * App preferences. setUp initializes the App on the test application and calls
 * DejaLink.invalidatePrivacyPassword before each test. check ticks a SettingsCheckBox on a screen,
 * enterPassword answers the PasswordDialog, and addMemo writes memos straight to the database for
 * the privacy list tests. Masking and hiding are checked both in the memo list's texts and in
 * searchDatabase results.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The options as a user runs them: the options list opens each screen, each screen stores what is
 * set on it, the privacy options store the timeout, masking and password, and private records stay
 * masked in a list until that password unlocks them; About shows the version.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest
{
    /**
     * Set fresh in setUp for each test.
     */
    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        assertTrue(App.initialize(app));
        DejaLink.invalidatePrivacyPassword();
    }

    @After
    public void tearDown()
    {
        Started.end();
    }

    @Test
    public void optionsListOpensEachScreen()
    {
        Activity list = Started.activity(OptionsListActivity.class).setup().get();
        ListView listView = (ListView)list.findViewById(R.id.ListViewOptions);
        List<String> started = new ArrayList<String>();
        // Each row is clicked and its recorded intent started before the next click, because
        // getNextStartedActivity hands back one intent at a time.
        for (int i = 0; i < listView.getAdapter().getCount(); i++)
        {
            // A null view with the position as id runs the list's item listener as a tap on row i
            // would.
            listView.performItemClick(null, i, i);
            Intent intent = shadowOf(list).getNextStartedActivity();
            Activity options = MemosJournalTest.start(intent);
            started.add(options.getClass().getSimpleName());
        }
        // containsAll allows rows beyond these five and any order among them.
        assertTrue(started.toString(), started.containsAll(List.of("GeneralOptionsActivity", "ContactsOptionsActivity",
                "EventsOptionsActivity", "MemosOptionsActivity", "AboutActivity")));
    }

    @Test
    public void optionsScreensStoreWhatIsSet()
    {
        check(GeneralOptionsActivity.class, R.id.CheckBoxUseISODates);
        check(ContactsOptionsActivity.class, R.id.SettingsCheckBoxLaunchInSearch);
        check(EventsOptionsActivity.class, R.id.CheckBoxShowWeekNumber);
        check(TasksOptionsActivity.class, R.id.CheckBoxRollover);
        check(MemosOptionsActivity.class, R.id.SettingsCheckBoxLaunchInSearch);

        // A ticked box is stored as 1 under each screen's preference key.
        assertEquals(1, App.getPrefLong("useISODates"));
        assertEquals(1, App.getPrefLong("launchInSearchContacts"));
        assertEquals(1, App.getPrefLong("weekNumber"));
        assertEquals(1, App.getPrefLong("taskRolloverAuto"));
        assertEquals(1, App.getPrefLong("launchInSearchMemos"));
    }

    /** Opens the screen, ticks the box and leaves the screen. */
    private void check(Class<? extends Activity> screen, int iCheckBox)
    {
        ActivityController<? extends Activity> controller = Started.activity(screen).setup();
        SettingsCheckBox checkBox = (SettingsCheckBox)controller.get().findViewById(iCheckBox);
        // The box must start unticked, so the stored 1 can only come from this click.
        assertFalse(checkBox.isChecked());
        checkBox.performClick();
        // Takes the screen down to destroy, so everything it does on leaving has run before the
        // preferences are read.
        controller.pause().stop().destroy();
    }

    @Test
    public void privacyOptionsStoreTheTimeoutMaskingAndPassword()
    {
        ActivityController<PrivateOptionsActivity> controller = Started.activity(PrivateOptionsActivity.class).setup();
        PrivateOptionsActivity options = controller.get();
        DisplaySettingsTest.pick((SettingsSpinner)options.findViewById(R.id.SpinnerPrivateRecords), options.getString(R.string.private_records_mask));
        // The timeout is named by Utility.getDuration's label for 15, which the test expects
        // stored as minutes in milliseconds.
        DisplaySettingsTest.pick((SettingsSpinner)options.findViewById(R.id.SpinnerPrivateTimeout), Utility.getDuration(options, 15));

        options.findViewById(R.id.SettingsClickablePassword).performClick();
        enterPassword("open sesame", "open sesame");
        controller.pause();

        // 15 minutes is stored in milliseconds: 15 * 60000 = 900000.
        assertEquals(15 * 60000L, App.getPrefLong("privateTimeout"));
        // Choosing the mask option sets maskPrivate to 1 and leaves hidePrivate at 0.
        assertEquals(1, App.getPrefLong("maskPrivate"));
        assertEquals(0, App.getPrefLong("hidePrivate"));
        assertEquals("open sesame", App.getPrefStr("privatePassword", null));
        assertEquals(0, App.getPrefLong("privacyUnlockMode"));
    }

    @Test
    public void passwordsThatDifferAreNotStored()
    {
        App.setPrefStr("privatePassword", "old one");
        PrivateOptionsActivity options = Started.activity(PrivateOptionsActivity.class).setup().get();
        options.findViewById(R.id.SettingsClickablePassword).performClick();
        // The retyped password differs, so OK must keep the previous one.
        enterPassword("new one", "new oen");
        assertEquals("old one", App.getPrefStr("privatePassword", null));
    }

    /** Types into the password dialog that is showing and presses OK. */
    private static void enterPassword(String sPassword, String sAgain)
    {
        // The latest dialog must be the one the preceding click opened; any other dialog class
        // fails the cast.
        PasswordDialog dialog = (PasswordDialog)ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText)dialog.findViewById(R.id.EditTextPassword)).setText(sPassword);
        // Null leaves the re-enter field untouched, as the unlock calls in the list tests do.
        if (sAgain != null)
            ((EditText)dialog.findViewById(R.id.EditTextReenterPassword)).setText(sAgain);
        dialog.findViewById(R.id.ButtonOK).performClick();
        // Idling runs what OK posted before the caller checks preferences or the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addMemo(String sSubject, int iPrivate)
    {
        ContentValues values = new ContentValues();
        values.put("subject", sSubject);
        values.put("note", sSubject);
        values.put("private", iPrivate);
        // private 1 marks the memo private and 0 leaves it public; subject and note carry the same
        // text.
        App.DB.insertMemo(values);
    }

    @Test
    public void privateRecordsStayMaskedUntilThePasswordUnlocksThem()
    {
        App.setPrefStr("privatePassword", "open sesame");
        // Unlock mode 0 is the same value the privacy options store in
        // privacyOptionsStoreTheTimeoutMaskingAndPassword.
        App.setPrefLong("privacyUnlockMode", 0);
        App.setPrefLong("maskPrivate", 1);
        addMemo("Shopping list", 0);
        addMemo("Safe combination", 1);

        Activity list = Started.activity(MemosListActivityPlanPlus.class, MemosListActivity.getLaunchIntent(app)).setup().get();
        List<String> shown = ContactsTest.texts(list);
        // With masking on, the private memo appears only as ***** while the public one shows its
        // subject.
        assertTrue(shown.toString(), shown.contains("Shopping list") && shown.contains("*****"));
        assertFalse(shown.toString(), shown.contains("Safe combination"));

        // A wrong password leaves it masked
        shadowOf(list).clickMenuItem(R.id.item_menu_showprivate);
        // The wrong password is only part of the right one, so the list must not unlock on a
        // partial match.
        enterPassword("sesame", null);
        assertFalse(ContactsTest.texts(list).contains("Safe combination"));

        shadowOf(list).clickMenuItem(R.id.item_menu_showprivate);
        enterPassword("open sesame", null);
        shown = ContactsTest.texts(list);
        // After unlocking, no mask remains, since the only private memo now shows its subject.
        assertTrue(shown.toString(), shown.contains("Safe combination") && !shown.contains("*****"));
    }

    @Test
    public void hiddenPrivateRecordsAreLeftOutOfListsAndSearch()
    {
        addMemo("Shopping list", 0);
        addMemo("Safe combination", 1);
        // Before hiding is turned on, search finds the private memo, so the later 0 comes from the
        // setting and not from the query.
        Cursor found = App.DB.searchDatabase("combination", app, null, null);
        assertEquals(1, found.getCount());
        found.close();

        App.setPrefStr("privatePassword", "open sesame");
        // hidePrivate is set together with a password, and without maskPrivate.
        App.setPrefLong("hidePrivate", 1);

        Activity list = Started.activity(MemosListActivityPlanPlus.class, MemosListActivity.getLaunchIntent(app)).setup().get();
        List<String> shown = ContactsTest.texts(list);
        assertTrue(shown.toString(), shown.contains("Shopping list"));
        assertFalse(shown.toString(), shown.contains("Safe combination") || shown.contains("*****"));

        found = App.DB.searchDatabase("combination", app, null, null);
        assertEquals(0, found.getCount());
        found.close();
    }

    @Test
    public void aboutShowsTheVersion()
    {
        Activity about = Started.activity(AboutActivity.class).setup().get();
        // The About text must hold the app name, a space, the version name, and the version code
        // in parentheses.
        assertTrue(ContactsTest.texts(about).toString(), ContactsTest.texts(about).contains(about.getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")"));
    }
}
