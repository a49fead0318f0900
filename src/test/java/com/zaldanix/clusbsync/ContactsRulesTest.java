/*
 * Robolectric tests of the rules under the contacts screens. Contacts are put in either directly
 * through App.DB.insertContact or through the edit screen started from the intent that the list or
 * view sends. The category filter and private settings are set as preferences before a list is
 * started, and the results are read back from the database or from the screen's texts. startList
 * is shared with ContactsTest.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules the contacts screens rest on: the filtered category given to a new contact, private
 * contacts hidden or masked in the list, swiping through the list's contacts in the view, and a
 * copy saved as a new contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsRulesTest
{
    /**
     * Set anew in setUp for each test; used to read string resources and to write preferences.
     */
    private Context context;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        assertTrue(App.initialize(context));
        // The default categories are created before each test; the tests use the Personal and
        // Business names from resources as category values.
        App.DB.createDefaultCategories(false);
    }

    @After
    public void tearDown()
    {
        Started.end();
    }

    /**
     * fullName is first and last joined by one space, and multiCategory wraps the category in
     * semicolons, e.g. ";Business;". The id insertContact returns is what
     * aCopyIsSavedAsANewContact compares against.
     */
    private static long addContact(String sFirst, String sLast, String sCategory, int iPrivate)
    {
        ContentValues values = new ContentValues();
        values.put("firstName", sFirst);
        values.put("lastName", sLast);
        values.put("fullName", sFirst + " " + sLast);
        values.put("clxcategory", sCategory);
        values.put("multiCategory", ";" + sCategory + ";");
        values.put("private", iPrivate);
        return App.DB.insertContact(values);
    }

    static ContactsListActivity startList(Context context)
    {
        return Started.activity(ContactsListActivity.class, ContactsListActivity.getLaunchIntent(context)).setup().get();
    }

    /** Starts the edit screen as intent asks, types the name and leaves with the back key. */
    private static void addThroughEditScreen(Intent intent, String sFirst, String sLast)
    {
        // The intent comes from the screen under test, so the edit screen starts exactly as that
        // screen asked.
        ContactEditActivity edit = Started.activity(ContactEditActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.EditTextFirstName)).setText(sFirst);
        ((EditText) edit.findViewById(R.id.EditTextLastName)).setText(sLast);
        MemosJournalTest.back(edit);
    }

    private static String categoryOf(String sFullName)
    {
        // Exactly one contact must carry the name; otherwise the assertion fails, with the name as
        // its message.
        long[] ids = App.DB.findContact(sFullName, null, null);
        assertEquals(sFullName, 1, ids.length);
        Cursor cursor = App.DB.getContact(ids[0], new String[] {"_id", "clxcategory"});
        try
        {
            assertTrue(cursor.moveToFirst());
            // Column 1 is clxcategory, because _id is column 0 in the requested projection.
            return cursor.getString(1);
        }
        finally
        {
            // The cursor is closed even when the assertion above throws.
            cursor.close();
        }
    }

    @Test
    public void addFromAFilteredListGivesTheNewContactTheCategoryUnlessADefaultIsSet()
    {
        String sPersonal = context.getString(R.string.Personal);
        String sBusiness = context.getString(R.string.Business);
        // contactCategory is the list's category filter, so the list starts filtered to Personal.
        App.setPrefStr("contactCategory", sPersonal);

        ContactsListActivity list = startList(context);
        list.findViewById(R.id.linearLayoutTitleAdd2).performClick();
        // The add button's intent is taken from the list and handed to the edit screen.
        addThroughEditScreen(shadowOf(list).getNextStartedActivity(), "Fay", "Ford");
        assertEquals(sPersonal, categoryOf("Fay Ford"));

        // A default contact category wins over the filter
        App.setPrefStr("defaultCategoryContact", sBusiness);
        list.findViewById(R.id.linearLayoutTitleAdd2).performClick();
        addThroughEditScreen(shadowOf(list).getNextStartedActivity(), "Gus", "Grant");
        assertEquals(sBusiness, categoryOf("Gus Grant"));
    }

    @Test
    public void privateContactsAreHiddenOrMaskedInTheList()
    {
        addContact("Hal", "Hart", context.getString(R.string.Business), 1);
        addContact("Ivy", "Irwin", context.getString(R.string.Business), 0);

        // Private contacts are left out entirely.
        App.setPrefLong(context, "hidePrivate", 1L);
        List<String> shown = ContactsTest.texts(startList(context));
        assertTrue(shown.toString(), shown.contains("Ivy Irwin"));
        assertFalse(shown.toString(), shown.contains("Hal Hart"));

        // Masked: Hal's row is shown as "*****", and his name appears nowhere.
        App.setPrefLong(context, "hidePrivate", 0L);
        App.setPrefLong(context, "maskPrivate", 1L);
        shown = ContactsTest.texts(startList(context));
        assertTrue(shown.toString(), shown.contains("Ivy Irwin"));
        assertTrue(shown.toString(), shown.contains("*****"));
        assertFalse(shown.toString(), shown.contains("Hal Hart"));
    }

    @Test
    public void swipingInTheViewWalksTheContactsOfTheList()
    {
        String sPersonal = context.getString(R.string.Personal);
        addContact("Jon", "Jones", sPersonal, 0);
        addContact("Kim", "Kent", context.getString(R.string.Business), 0);
        addContact("Lea", "Long", sPersonal, 0);
        // With the filter at Personal, Kim, a Business contact, is not in the list.
        App.setPrefStr("contactCategory", sPersonal);

        // The list shows Jon and Lea; a tap on Jon opens him
        ContactsListActivity list = startList(context);
        // Clicks position 0 with that row's own id, as a tap would.
        list.getListView().performItemClick(null, 0, list.getListView().getItemIdAtPosition(0));
        Intent open = shadowOf(list).getNextStartedActivity();
        ContactViewActivity view = Started.activity(ContactViewActivity.class, open).setup().get();
        assertTrue(ContactsTest.texts(view).contains("Jon Jones"));

        // Next goes from Jon to Lea and skips Kim, because the view walks the filtered list and
        // not every contact.
        view.onNextRecord();
        List<String> shown = ContactsTest.texts(view);
        assertTrue(shown.toString(), shown.contains("Lea Long"));

        view.onPreviousRecord();
        shown = ContactsTest.texts(view);
        assertTrue(shown.toString(), shown.contains("Jon Jones"));
    }

    @Test
    public void aCopyIsSavedAsANewContact()
    {
        long lId = addContact("Max", "Moss", context.getString(R.string.Business), 0);

        Intent view = new Intent(context, ContactViewActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(android.content.ContentUris.withAppendedId(CL_Tables.ClxContacts.CONTENT_URI, lId));
        ContactViewActivity activity = Started.activity(ContactViewActivity.class, view).setup().get();
        // The copy's menu item starts the edit screen, and the names typed there replace the
        // copied ones.
        shadowOf(activity).clickMenuItem(R.id.item_menu_create_contact_copy);
        addThroughEditScreen(shadowOf(activity).getNextStartedActivity(), "Ned", "Moss");

        assertEquals(1, App.DB.findContact("Max Moss", null, null).length);
        long[] copy = App.DB.findContact("Ned Moss", null, null);
        assertEquals(1, copy.length);
        // The copy gets a row of its own, and Max Moss is still there with his own id.
        assertTrue(copy[0] != lId);
    }
    @Test
    public void aPhoneIsSavedUnderTheLabelPickedForIt()
    {
        ContactEditActivity edit = Started.activity(ContactEditActivity.class,
                new Intent(context, ContactEditActivity.class).setAction(Intent.ACTION_INSERT)).setup().get();
        ((EditText) edit.findViewById(R.id.EditTextFirstName)).setText("Oda");
        // Child 1 of the phones layout is the second phone row.
        View row = ((ViewGroup) edit.findViewById(R.id.LinearLayoutPhones)).getChildAt(1);
        ((EditText) row.findViewById(R.id.EditTextValue)).setText("555-0199");

        // The second phone's label button offers the labels; the first one offered is picked
        row.findViewById(R.id.ButtonLabel).performClick();
        // The label button shows the options dialog, and its first row, position 0, is picked.
        GenericOptionList labels = (GenericOptionList) ShadowDialog.getLatestDialog();
        ((ListView) labels.findViewById(R.id.ListViewOptions)).performItemClick(null, 0, 0);
        // Lets the picked label be applied to the row before back saves the contact.
        shadowOf(Looper.getMainLooper()).idle();
        MemosJournalTest.back(edit);

        long[] ids = App.DB.findContact("Oda", null, null);
        Cursor cursor = App.DB.getContact(ids[0], new String[] {"_id", "phoneValue2", "phoneLabel2"});
        assertTrue(cursor.moveToFirst());
        assertEquals("555-0199", cursor.getString(1));
        // The stored phoneLabel2 must be the first entry of PHONE_LABELS, the label at position 0.
        assertEquals(ContactEditActivity.PHONE_LABELS[0], cursor.getInt(2));
        cursor.close();
    }

    @Test
    public void aNewContactWithOnlyASecondPhoneIsSaved()
    {
        ContactEditActivity edit = Started.activity(ContactEditActivity.class,
                new Intent(context, ContactEditActivity.class).setAction(Intent.ACTION_INSERT)).setup().get();
        // Only the second phone row is filled; no name is typed at all.
        View row = ((ViewGroup) edit.findViewById(R.id.LinearLayoutPhones)).getChildAt(1);
        ((EditText) row.findViewById(R.id.EditTextValue)).setText("555-0142");
        MemosJournalTest.back(edit);

        // The row is found by its phoneValue2, since it has no name to search by.
        Cursor cursor = App.DB.getContacts(new String[] {"_id"}, "phoneValue2=?", new String[] {"555-0142"});
        assertEquals(1, cursor.getCount());
        cursor.close();
    }
}
