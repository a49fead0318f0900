/*
 * Drives the first-run wizard pages under Robolectric, opening each page through
 * MemosJournalTest.start and checking what it shows or stores. The long test chains the pages with
 * next, which presses Next, runs what the click posted to the main looper and takes the activity
 * the page started. The shorter tests seed accounts, provider rows or prefs first, then open a
 * single page and read one view. Started.end runs after every test.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The first-run wizard as a user goes through it on a tablet-sized screen: Next on each page,
 * yes to syncing with the phone's contacts (and the permission), tablet mode on; the last page
 * stores the choices and returns to the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class WizardTest
{
    /**
     * JUnit runs this after each test, whether it passed or failed.
     */
    @After
    public void tearDown()
    {
        Started.end();
    }

    /** Presses Next and gives the page that it starts. */
    private static Intent next(Activity page)
    {
        // ButtonNext is the same view id on every wizard page, so this helper works for any of
        // them.
        page.findViewById(R.id.ButtonNext).performClick();
        // Runs the tasks the click posted to the main looper, so a page that starts its successor
        // from a posted task is caught too.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric removes the intent from its queue as it returns it, and gives null when the
        // page started nothing.
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void nextThroughEachPageStoresTheChoices()
    {
        Application app = RuntimeEnvironment.getApplication();
        // DejaLink's setup wizard starts on the sync settings page, whose Next passes these on
        Intent intent = new Intent(app, WizardWelcomeActivity.class);
        intent.putExtra("extraIsWizard", true);
        intent.putExtra("extraShowSkip", false);
        // Each page's simple class name is recorded, so the order of pages can be checked once at
        // the end.
        List<String> pages = new ArrayList<String>();

        Activity page = MemosJournalTest.start(intent);
        pages.add(page.getClass().getSimpleName());
        page = MemosJournalTest.start(next(page));
        pages.add(page.getClass().getSimpleName());

        // Contacts import: asked whether to sync with the phone's contacts; yes asks for the permission
        assertEquals(null, next(page));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is the yes answer, which leads to the permission request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertNotNull(request);
        // Robolectric only records the request, so the test grants the permissions itself.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        // The page is expected to start the tablet mode page from inside
        // onRequestPermissionsResult.
        page = MemosJournalTest.start(shadowOf(page).getNextStartedActivity());
        pages.add(page.getClass().getSimpleName());

        // Per the check below, choosing On stores tabletMode as 2.
        page.findViewById(R.id.RadioButtonOptionOn).performClick();
        page = MemosJournalTest.start(next(page));
        pages.add(page.getClass().getSimpleName());

        // Next on the finish page is expected to start the DejaLink dashboard rather than another
        // wizard page.
        Intent done = next(page);
        assertEquals(List.of("WizardWelcomeActivity", "WizardImportContactsActivity", "WizardTabletModeActivity", "WizardFinishActivity"), pages);
        assertEquals(DejaLink.class.getName(), done.getComponent().getClassName());
        assertEquals(1, App.getPrefLong("syncAndroidContactsToPC"));
        assertEquals(2, App.getPrefLong("tabletMode"));
        assertEquals(1, App.getPrefLong("firstSyncSetup"));
    }

    @Test
    public void doNotImportAfterPickingAnAccountTurnsImportBackToNext()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The account is registered under this app's package.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"), app.getPackageName());
        ContentValues raw = new ContentValues();
        raw.put("account_name", "me@example.com");
        raw.put("account_type", "com.google");
        // One raw contact on the account, so the import page lists the account in its recycler
        // view.
        PhoneProviders.contacts().insert(ContactsContract.RawContacts.CONTENT_URI, raw);

        Activity page = MemosJournalTest.start(new Intent(app, WizardImportContactsActivity.class));
        TextView buttonNext = page.findViewById(R.id.ButtonNext);
        RecyclerView accounts = page.findViewById(R.id.recyclerViewImportAccounts);
        // Ticking the first account turns the Next button's text into Import.
        accounts.getChildAt(0).findViewById(R.id.checkBoxAccount).performClick();
        assertEquals("Import", buttonNext.getText().toString());
        // Do-not-import turns the text back to Next even though an account stays ticked.
        page.findViewById(R.id.CheckBoxDoNotImport).performClick();
        assertEquals("Next", buttonNext.getText().toString());
    }

    @Test
    public void calendarAccountsPageShowsTheStoredSelection()
    {
        PhoneProviders.Calendar phone = PhoneProviders.calendar();
        for (String name : new String[] {"Work", "Home"}) {
            ContentValues calendar = new ContentValues();
            calendar.put("name", "me@example.com");
            calendar.put("calendar_displayName", name);
            calendar.put("account_name", "me@example.com");
            calendar.put("account_type", "com.google");
            // 700 is CalendarContract's CAL_ACCESS_OWNER level.
            calendar.put("calendar_access_level", 700);
            // Rows go straight into the calendar provider's database. The test expects them to get
            // ids 1 and 2 in insert order, so Home is id 2.
            phone.db.insert("calendars", null, calendar);
        }
        // The app is initialized before the pref is set, so the selection is in place when the
        // page opens.
        App.initialize(RuntimeEnvironment.getApplication());
        App.setPrefStr("calendarAccountIds", "2");

        Activity page = MemosJournalTest.start(new Intent(RuntimeEnvironment.getApplication(), WizardCalendarAccountsActivity.class));
        assertEquals("Home", ((TextView)page.findViewById(R.id.ButtonAccounts)).getText().toString());
    }

    @Test
    public void contactAccountsPageShowsTheStoredSelection()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        for (String name : new String[] {"work@example.com", "home@example.com"}) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"), app.getPackageName());
        }
        App.initialize(app);
        // The stored selection is the account type and the account name, joined by a semicolon.
        App.setPrefStr("accountContactList", "com.google;home@example.com");

        Activity page = MemosJournalTest.start(new Intent(app, WizardContactAccountsActivity.class));
        assertEquals("home@example.com", ((TextView)page.findViewById(R.id.ButtonAccounts)).getText().toString());
    }

    @Test
    public void pcSyncSummaryOpenedWithoutExtrasShowsTheContactCount()
    {
        Activity page = MemosJournalTest.start(new Intent(RuntimeEnvironment.getApplication(), WizardPCSyncSummaryActivity.class));
        // With no contacts seeded and no extras, the summary is expected to report 0 contacts.
        assertEquals("After the sync the phone has 0 contacts.", ((TextView)page.findViewById(R.id.TextViewDescription)).getText().toString());
    }
}
