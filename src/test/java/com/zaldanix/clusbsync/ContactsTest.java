/*
 * Robolectric tests of the contacts screens as a user uses them. Contacts are put in through
 * App.DB with a fixed phone and an email made from the first name. Screens are then started from
 * intents or from what another screen sent, and the tests act on menu items, dialogs and buttons.
 * Results are checked in the database through contactField and App.DB.findContact, or in the texts
 * a screen shows once the main looper is idle.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The contacts jobs as a user runs them: the list with its category filter, adding and editing a
 * contact, viewing and deleting one, and sending it as a vCard.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest
{
    /**
     * Set anew in setUp for each test.
     */
    private Context context;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        assertTrue(App.initialize(context));
        App.DB.createDefaultCategories(false);
    }

    @After
    public void tearDown()
    {
        Started.end();
    }

    private static long addContact(String sFirst, String sLast, String sCategory)
    {
        ContentValues values = new ContentValues();
        values.put("firstName", sFirst);
        values.put("lastName", sLast);
        values.put("fullName", sFirst + " " + sLast);
        values.put("clxcategory", sCategory);
        values.put("multiCategory", ";" + sCategory + ";");
        values.put("phoneValue1", "555-0100");
        values.put("phoneLabel1", 3);
        values.put("emailValue1", sFirst.toLowerCase() + "@example.com");
        return App.DB.insertContact(values);
    }

    /** The texts the screen shows once its looper is idle. */
    static List<String> texts(Activity activity)
    {
        // Running posted work first makes the texts reflect fills that finish after setup.
        shadowOf(Looper.getMainLooper()).idle();
        return Start.texts(activity.getWindow().getDecorView(), new ArrayList<String>());
    }

    private static String contactField(long lId, String sField)
    {
        Cursor cursor = App.DB.getContact(lId, new String[] {"_id", sField});
        try
        {
            // Null when no row matches, which is how the delete test proves the contact is gone.
            return cursor.moveToFirst() ? cursor.getString(1) : null;
        }
        finally
        {
            cursor.close();
        }
    }

    @Test
    public void alphabetIndexMovesTheListToTheLetter()
    {
        // i runs from 10 to 39, giving 30 Archers and 30 Zanes; two-digit numbers keep the text
        // order the same as the numeric order.
        for (int i = 10; i < 40; i++)
        {
            addContact("Ann", "Archer " + i, context.getString(R.string.Business));
            addContact("Zoe", "Zane " + i, context.getString(R.string.Business));
        }
        addContact("Mia", "Moore", context.getString(R.string.Business));

        ContactsListActivity list = ContactsRulesTest.startList(context);
        AlphaIndexLayout index = (AlphaIndexLayout) list.findViewById(R.id.alphaIndex);
        // Index 11 of the alphabet is L, and the listener is called directly, as a touch on that
        // letter would call it.
        index.m_cOnAlphaIndexListener.onIndexSelected("ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf('L'));
        shadowOf(Looper.getMainLooper()).idle();
        // Thirty Archers come before Moore, the first name at or after L
        assertEquals(30, list.getListView().getFirstVisiblePosition());
    }

    @Test
    public void listShowsTheContactsAndFiltersThemByCategory()
    {
        addContact("Ann", "Archer", context.getString(R.string.Business));
        addContact("Bob", "Baker", context.getString(R.string.Personal));

        ContactsListActivity list = ContactsRulesTest.startList(context);
        assertTrue(texts(list).toString(), texts(list).containsAll(List.of("Ann Archer", "Bob Baker")));

        // Categories menu item, then the Personal category in its list
        shadowOf(list).clickMenuItem(R.id.item_menu_categories);
        GenericOptionList dialog = (GenericOptionList) ShadowDialog.getLatestDialog();
        int iPersonal = -1;
        // The Personal entry is found by name in the dialog's options, so the test does not depend
        // on the order of categories.
        for (int i = 0; i < dialog.m_oOptions.length; i++)
            if (((ClSqlDatabase.CategoryInfo) dialog.m_oOptions[i]).m_sName.equals(context.getString(R.string.Personal)))
                iPersonal = i;
        ListView options = (ListView) dialog.findViewById(R.id.ListViewOptions);
        // Position and id are both the option's index.
        options.performItemClick(null, iPersonal, iPersonal);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.contains("Bob Baker"));
        assertFalse(shown.toString(), shown.contains("Ann Archer"));
    }

    @Test
    public void editScreenSavesANewContactAndAnEditedOne()
    {
        Intent insert = new Intent(context, ContactEditActivity.class).setAction(Intent.ACTION_INSERT);
        ContactEditActivity edit = Started.activity(ContactEditActivity.class, insert).setup().get();
        ((EditText) edit.findViewById(R.id.EditTextFirstName)).setText("Carol");
        ((EditText) edit.findViewById(R.id.EditTextLastName)).setText("Clark");
        ((EditText) edit.findViewById(R.id.EditTextCompanyName)).setText("Acme");
        MemosJournalTest.back(edit);

        long[] ids = App.DB.findContact("Carol Clark", null, null);
        assertNotNull(ids);
        assertEquals(1, ids.length);
        // The new contact is found by the fullName built from the first and last name typed.
        assertEquals("Acme", contactField(ids[0], "companyName"));

        Intent change = new Intent(context, ContactEditActivity.class).setAction(Intent.ACTION_EDIT)
                .setData(ContentUris.withAppendedId(CL_Tables.ClxContacts.CONTENT_URI, ids[0]));
        edit = Started.activity(ContactEditActivity.class, change).setup().get();
        // The edit screen opens loaded with the stored contact.
        assertEquals("Carol", ((EditText) edit.findViewById(R.id.EditTextFirstName)).getText().toString());
        ((EditText) edit.findViewById(R.id.EditTextCompanyName)).setText("Zenith");
        MemosJournalTest.back(edit);

        assertEquals("Zenith", contactField(ids[0], "companyName"));
        // Changing only the company leaves fullName as it was.
        assertEquals("Carol Clark", contactField(ids[0], "fullName"));
    }

    @Test
    public void viewShowsTheContactAndDeletesIt()
    {
        long lId = addContact("Dora", "Dunn", context.getString(R.string.Business));
        ContentValues more = new ContentValues();
        more.put("companyName", "Dunn Ltd");
        more.put("jobTitle", "Owner");
        more.put("notes", "Met at the fair");
        // The address and URL columns come from the getter methods with index 1.
        more.put(CL_Tables.ClxContacts.getURLURL(1), "www.dunn.example");
        more.put(CL_Tables.ClxContacts.getAddressFreeFormAddress(1), "1 Main St, Springfield");
        more.put(CL_Tables.ClxContacts.getAddressStreetAddress(1), "1 Main St");
        more.put(CL_Tables.ClxContacts.getAddressCity(1), "Springfield");
        more.put(CL_Tables.ClxContacts.getAddressLabel(1), 2);
        App.DB.updateContact(lId, more);

        Intent view = new Intent(context, ContactViewActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(ContentUris.withAppendedId(CL_Tables.ClxContacts.CONTENT_URI, lId));
        ContactViewActivity activity = Started.activity(ContactViewActivity.class, view).setup().get();
        List<String> shown = texts(activity);
        assertTrue(shown.toString(), shown.containsAll(List.of("Dora Dunn", "Dunn Ltd", "Owner", "555-0100", "dora@example.com",
                "www.dunn.example", "1 Main St", "Met at the fair")));
        // Shown once, and no label of a field the contact leaves empty
        assertEquals(shown.toString(), 1, Collections.frequency(shown, "Dora Dunn"));
        // No AIM label is shown, because the contact has no value for that field.
        assertFalse(shown.toString(), shown.contains(context.getString(R.string.label_contact_aim)));
        // The details pane is on the screen, so its phone link can be tapped
        assertTrue(activity.findViewById(R.id.TextViewValue).getGlobalVisibleRect(new Rect()));

        shadowOf(activity).clickMenuItem(R.id.item_menu_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Deletion happens only after the confirming button; idle then runs the delete and the
        // finish.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(null, contactField(lId, "fullName"));
    }
    @Test
    public void searchFromTheListFindsAContactAndOpensIt()
    {
        long lAnn = addContact("Ann", "Archer", context.getString(R.string.Business));
        addContact("Bob", "Baker", context.getString(R.string.Personal));

        // The list's search button opens the side search: type, then its search button
        ContactsListActivity list = ContactsRulesTest.startList(context);
        // This layout's button opens the side search panel that holds the search field.
        list.findViewById(R.id.linearLayoutTitleAdd).performClick();
        ((EditText) list.findViewById(R.id.editTextSearch)).setText("Archer");
        list.findViewById(R.id.imageViewSideSearchSearch).performClick();
        ExpandableListView results = (ExpandableListView) list.findViewById(R.id.expandableListViewSearch);
        // Group 0 holds exactly one child, so only Archer matches.
        assertEquals(1, results.getExpandableListAdapter().getChildrenCount(0));

        // In the flat positions of an expandable list the group header is 0 and its first child is
        // 1, so this clicks Ann.
        results.performItemClick(null, 1, 0);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(ContactViewActivity.class.getName(), opened.getComponent().getClassName());
        // The opened view's URI ends with Ann's id.
        assertEquals(lAnn, ContentUris.parseId(opened.getData()));
    }

    @Test
    public void viewSendsTheContactAsAVCard() throws Exception
    {
        long lId = addContact("Eve", "Evans", context.getString(R.string.Business));

        Intent view = new Intent(context, ContactViewActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(ContentUris.withAppendedId(CL_Tables.ClxContacts.CONTENT_URI, lId));
        ContactViewActivity activity = Started.activity(ContactViewActivity.class, view).setup().get();
        shadowOf(activity).clickMenuItem(R.id.item_menu_send_contact);

        // The intent started holds the send intent under EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/x-vcard", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The card is read back through the content resolver from the stream URI and decoded as
        // UTF-8.
        String sCard = new String(context.getContentResolver().openInputStream(uri).readAllBytes(), "UTF-8");
        // Each expected line is framed by CRLF on both sides, so it must be a whole line of the
        // card.
        assertTrue(sCard, sCard.contains("\r\nN:Evans;Eve\r\n"));
        assertTrue(sCard, sCard.contains("\r\nFN:Eve Evans\r\n"));
        assertTrue(sCard, sCard.contains("\r\nEMAIL;PREF;INTERNET:eve@example.com\r\n"));
        assertTrue(sCard, sCard.contains("\r\nTEL;TYPE=work,voice:555-0100\r\n"));
        assertTrue(sCard, sCard.contains("\r\nCATEGORIES:" + context.getString(R.string.Business) + "\r\n"));
    }

    @Test
    public void aVersion21CardKeepsItsQuotedPrintableAccents()
    {
        // N lists the last name first, then the first name; =C3=BC is the two UTF-8 bytes of ü in
        // quoted-printable.
        ContentValues cv = App.DB.parseVCard("BEGIN:VCARD\r\nVERSION:2.1\r\n"
                + "N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:M=C3=BCller;J=C3=BCrgen\r\nEND:VCARD\r\n");
        assertEquals("M\u00fcller", cv.getAsString("lastName"));
        assertEquals("J\u00fcrgen", cv.getAsString("firstName"));
    }

    @Test
    public void syncSettingsAddTheAppsOwnAccount()
    {
        AccountManager accounts = AccountManager.get(context);
        // Before the settings screen starts there is no account of the app's type.
        assertEquals(0, accounts.getAccountsByType(AccountHelper.getAccountType(context)).length);

        // Setting up the screen is enough to add the account; nothing is clicked.
        Started.activity(SyncSettingsActivity.class).setup();

        Account[] added = accounts.getAccountsByType(AccountHelper.getAccountType(context));
        assertEquals(1, added.length);
        assertEquals(context.getString(R.string.app_name), added[0].name);
        // getDJOAccount must report the same name as the account that was added.
        assertEquals(added[0].name, AccountHelper.getDJOAccount(context).m_sAccountName);
    }
}
