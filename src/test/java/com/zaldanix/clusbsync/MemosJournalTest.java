/*
 * Robolectric tests that drive the memo, journal, category and template screens the way a user
 * does: type into an edit screen, press Back to save, then open the list screen and look for the
 * text. start turns an intent into a set-up activity and drains the main looper. back sends a Back
 * key and requires the screen to finish. assertShows pairs start with a search of the screen's
 * texts. start and addEntry are static so other test classes, such as OptionsTest, can reuse them.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Memos and the journal as their users run them: written on the edit screen, shown in the list. */
@RunWith(RobolectricTestRunner.class)
public class MemosJournalTest
{
    @Before
    public void setUp()
    {
        App.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown()
    {
        Started.end();
    }

    @Test
    public void addedMemoShowsInTheMemosList()
    {
        // setup brings the screen up to resumed, so the layout's fields exist before they are
        // filled.
        MemoActivity edit = Started.activity(MemoActivity.class, new Intent(Intent.ACTION_INSERT)).setup().get();
        // Its first line is the memo's subject
        ((EditText) edit.findViewById(R.id.memo_memo)).setText("Gate code\n4711 then the bell");
        back(edit);

        assertShows(MemosListActivity.getLaunchIntent(RuntimeEnvironment.getApplication()), "Gate code");
    }

    @Test
    public void journalEntryShowsInTheJournal()
    {
        HistoryEditActivity edit = Started.activity(HistoryEditActivity.class, new Intent(Intent.ACTION_INSERT)).setup().get();
        ((EditText) edit.findViewById(R.id.subject)).setText("Met the landlord");
        ((EditText) edit.findViewById(R.id.note)).setText("Agreed on the repairs");
        back(edit);

        assertShows(HistoryListActivity.getLaunchIntent(RuntimeEnvironment.getApplication()), "Met the landlord");
    }

    @Test
    public void addedCategoryFiltersTheJournal()
    {
        Context context = RuntimeEnvironment.getApplication();
        CategoryListActivity categories = (CategoryListActivity) start(new Intent(context, CategoryListActivity.class));
        // Opened with a bare intent, the category list must not show its OK button.
        assertFalse(categories.findViewById(R.id.ButtonOK).isShown());
        categories.onAdd();
        // onAdd only records the editor's intent; Robolectric starts no activity by itself, so it
        // is started here by hand.
        CategoryEditActivity edit = (CategoryEditActivity) start(shadowOf(categories).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.EditTextCategory)).setText("Garden");
        back(edit);
        // A nonzero id is taken as proof that pressing Back saved the category.
        assertTrue(App.DB.getCategoryId("Garden") != 0);

        // Categories are passed as a semicolon-delimited string with leading and trailing
        // semicolons; the empty string gives an entry with no category.
        addEntry("Planted the roses", ";Garden;");
        addEntry("Paid the phone bill", "");
        HistoryListActivity journal = (HistoryListActivity) start(HistoryListActivity.getLaunchIntent(context));
        journal.onMenuItem(R.id.item_menu_categories);
        // The categories menu item opens a choice, and picking Garden must narrow the journal to
        // the entry in that category.
        TasksTest.choose("Garden");

        List<String> texts = Start.texts(journal.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(texts.toString(), texts.contains("Planted the roses"));
        assertFalse(texts.toString(), texts.contains("Paid the phone bill"));
    }

    @Test
    public void categoryMenuAddOpensOneEditor()
    {
        CategoryListActivity categories = (CategoryListActivity) start(new Intent(RuntimeEnvironment.getApplication(), CategoryListActivity.class));
        shadowOf(categories).clickMenuItem(R.id.item_menu_add);
        assertTrue(shadowOf(categories).getNextStartedActivity() != null);
        // getNextStartedActivity removes the intent it returns, so this second call is null only
        // if the menu item started exactly one activity.
        assertEquals(null, shadowOf(categories).getNextStartedActivity());
    }

    @Test
    public void memoTemplateFillsANewMemo()
    {
        Context context = RuntimeEnvironment.getApplication();
        TemplateListActivity templates = (TemplateListActivity) start(new Intent(context, TemplateListActivity.class));
        // Record type 4 matches the recordType stored for the template in the last test; here it
        // must open a MemoActivity.
        templates.onAddTemplate(4);
        MemoActivity edit = (MemoActivity) start(shadowOf(templates).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.editTextTemplateName)).setText("Minutes");
        ((EditText) edit.findViewById(R.id.memo_memo)).setText("Meeting minutes\nPresent:");
        back(edit);

        // A new memo takes the template's text through its menu
        MemoActivity memo = (MemoActivity) start(new Intent(Intent.ACTION_INSERT).setClass(context, MemoActivity.class));
        memo.onMenuItem(R.id.item_menu_template);
        // The positive button is pressed and the looper idled before a template can be chosen by
        // name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TasksTest.choose("Minutes");
        back(memo);

        // The list shows the memo's first line, taken from the template's text, not the template's
        // name.
        assertShows(MemosListActivity.getLaunchIntent(context), "Meeting minutes");
    }

    @Test
    public void journalOptionsKeepTheSmsCategories()
    {
        App.DB.addCategory("Garden", 0);
        App.setPrefStr("collectSMSCategories", "Garden");
        // Only pause runs after setup, so whatever the screen writes on pausing is checked without
        // stopping it.
        Started.activity(JournalOptionsActivity.class).setup().pause();
        // contains rather than equals, so the check holds however the stored list delimits its
        // names.
        assertTrue(App.getPrefStr("collectSMSCategories", "").contains("Garden"));
    }

    @Test
    public void templateFromAnEntryDeletedUnsavedKeepsTheOtherTemplates()
    {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues template = new ContentValues();
        template.put("name", "Minutes");
        template.put("recordType", 4);
        long templateId = App.DB.insertTemplate(template);
        long id = addEntry("Met the landlord", "");
        // The template and the entry share one id, so a delete keyed only on that number could
        // remove this template; the rest of the test checks that it does not.
        assertEquals(templateId, id);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(History.CONTENT_URI, Long.toString(id)));
        HistoryViewActivity view = (HistoryViewActivity) start(intent.setClass(context, HistoryViewActivity.class));
        view.onMenuItem(R.id.item_menu_createtemplate);
        HistoryEditActivity edit = (HistoryEditActivity) start(shadowOf(view).getNextStartedActivity());
        // Deleting the unsaved template made from the entry must leave the earlier template, so
        // exactly one row remains.
        edit.onMenuItem(R.id.item_menu_delete);

        Cursor c = App.DB.getTemplates(CL_Tables.Template.FIELDS_ALL, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    /**
     * Writes a journal row straight through History.insert with type 1 and the current time,
     * skipping the edit screen; the result is used as the row id.
     */
    static long addEntry(String subject, String categories)
    {
        ContentValues values = new ContentValues();
        values.put("subject", subject);
        values.put("multiCategory", categories);
        values.put("type", 1);
        values.put("timeStamp", System.currentTimeMillis());
        return History.insert(values);
    }

    /** Starts the screen the intent names, as the host does. */
    static Activity start(Intent intent)
    {
        try
        {
            // The component's class is loaded by name and must extend Activity; an intent with no
            // component throws a NullPointerException here.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Started.activity(screen, intent).setup().get();
            // Idling runs whatever the screen posted during setup before the caller reads its
            // views.
            ShadowLooper.idleMainLooper();
            return activity;
        }
        catch (ClassNotFoundException e)
        {
            // A class missing from the classpath fails the test as an assertion rather than a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    /** Leaves an edit screen as the user does, which saves it. */
    static void back(Activity edit)
    {
        // The key goes straight to onKeyDown, with no key-up after it; isFinishing then proves the
        // screen handled Back by finishing.
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertTrue(edit.isFinishing());
    }

    /** The list screen, started with the side menu's intent, shows the text. */
    static void assertShows(Intent list, String text)
    {
        Activity activity = start(list);
        // Texts are read only after start has idled the looper, so posted work has already run.
        List<String> texts = Start.texts(activity.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(texts.toString(), texts.contains(text));
    }
}
