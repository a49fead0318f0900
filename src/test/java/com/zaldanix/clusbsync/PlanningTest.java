/*
 * Drives the planning menu, its list screens and their edit screens through Robolectric
 * controllers, checking what users see. openFromPlanning taps a menu row and starts the list that
 * row launches; save then hands the list's for-result intent to an edit screen, saves, and feeds
 * the result back through the list's stop and restart. addUnderFirst and tapFirstChild work the
 * expandable goal and role lists. Other tests seed Goals, Missions or Values directly to check the
 * privacy preferences, an oversized sort order and a screen rebuilt before saving. Every
 * controller goes through Started, so tearDown closes them.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Planning as its users run it: the planning menu opens each list, what is saved on an edit
 * screen is listed on its list screen, and a listed entry opens on its own edit screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanningTest
{
    @After
    public void tearDown()
    {
        // Closes every screen this test opened, including the planning menus that openFromPlanning
        // leaves behind.
        Started.end();
    }

    @Test
    public void goalSavedOnTheGoalsScreenIsListedWithItsStep()
    {
        // Menu position 2 opens the goals list; openFromPlanning asserts the class it starts.
        ActivityController<? extends Activity> screen = openFromPlanning(2, GoalsListActivityPlanPlus.class);
        // The title bar's add button starts the goal edit screen for result, which save picks up.
        ExpensesTest.clickTitleBar(screen.get(), TitleBarHelper.TITLEBAR_ADD);
        save(screen, "Run a marathon");
        // The shown texts are the assertion message, so a failure prints what was on screen.
        assertTrue(texts(screen).toString(), texts(screen).contains("Run a marathon"));

        addUnderFirst(screen, "Train weekly");
        assertTrue(texts(screen).toString(), texts(screen).contains("Train weekly"));
        // The first sub-goal is listed with the step_1 label beside it.
        assertTrue(texts(screen).toString(), texts(screen).contains(screen.get().getString(R.string.step_1)));
        // The tapped child opens on the sub-goal edit screen with the name that was saved.
        assertEquals("Train weekly", tapFirstChild(screen, SubGoalsEditActivityPlanPlus.class));
    }

    @Test
    public void goalWithoutANameIsNotSaved()
    {
        // ACTION_INSERT with no data opens an empty new goal.
        GoalsEditActivityPlanPlus edit = Started.activity(GoalsEditActivityPlanPlus.class,
                new Intent(Intent.ACTION_INSERT)).setup().get();
        ExpensesTest.clickTitleBar(edit, TitleBarHelper.TITLEBAR_SAVE);
        // The nameless save is refused: the screen stays open and no goal row is written.
        assertFalse(edit.isFinishing());
        // Null selection and arguments count every goal row.
        assertEquals(0, Goals.Instance.getRecordCount(null, null));
    }

    @Test
    public void goalTypedIntoTheListIsAdded()
    {
        ActivityController<? extends Activity> screen = openFromPlanning(2, GoalsListActivityPlanPlus.class);
        // The list carries its own add row, separate from the title bar's add button.
        View add = screen.get().findViewById(R.id.goalListAdd);
        add.findViewById(R.id.textViewName).performClick();
        ((EditText) add.findViewById(R.id.editTextName)).setText("  Learn Italian ");
        // The typed name has spaces around it; contains compares whole strings, so this passes
        // only when the list shows the trimmed "Learn Italian".
        add.findViewById(R.id.textViewSave).performClick();
        // Runs the list's refresh work posted to the main looper before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(screen).toString(), texts(screen).contains("Learn Italian"));
    }

    @Test
    public void roleSavedOnTheCompassIsListedWithItsSubRole()
    {
        // Menu position 3 opens the roles list.
        ActivityController<? extends Activity> screen = openFromPlanning(3, RolesListActivityPlanPlus.class);
        ExpensesTest.clickTitleBar(screen.get(), TitleBarHelper.TITLEBAR_ADD);
        save(screen, "Parent");
        assertTrue(texts(screen).toString(), texts(screen).contains("Parent"));

        // Roles use the same create row as goals, so addUnderFirst serves both lists.
        addUnderFirst(screen, "Read to the children");
        assertTrue(texts(screen).toString(), texts(screen).contains("Read to the children"));
        assertEquals("Read to the children", tapFirstChild(screen, SubRolesEditActivityPlanPlus.class));
    }

    @Test
    public void missionAndValueSavedAreListedAndEdited()
    {
        // Menu position 0 opens the missions list.
        ActivityController<? extends Activity> screen = openFromPlanning(0, MissionsListActivityPlanPlus.class);
        ExpensesTest.clickTitleBar(screen.get(), TitleBarHelper.TITLEBAR_ADD);
        save(screen, "Leave things better");
        assertTrue(texts(screen).toString(), texts(screen).contains("Leave things better"));
        // Tapping row 0 opens the saved mission for editing; the next save renames it, and only
        // the new name is checked.
        tap(screen, 0);
        save(screen, "Leave every place better");
        assertTrue(texts(screen).toString(), texts(screen).contains("Leave every place better"));

        // Opens a fresh planning menu and values list; the earlier screens stay open until
        // tearDown.
        screen = openFromPlanning(1, ValuesListActivityPlanPlus.class);
        ExpensesTest.clickTitleBar(screen.get(), TitleBarHelper.TITLEBAR_ADD);
        save(screen, "Honesty");
        assertTrue(texts(screen).toString(), texts(screen).contains("Honesty"));
        tap(screen, 0);
        save(screen, "Plain honesty");
        assertTrue(texts(screen).toString(), texts(screen).contains("Plain honesty"));
    }

    @Test
    public void hiddenPrivateMissionIsLeftOutOfTheList()
    {
        assertTrue(App.initialize(RuntimeEnvironment.getApplication()));
        DejaLink.invalidatePrivacyPassword();
        // The last argument is the private flag: the first mission is public, the second private.
        addMission("Leave things better", 0);
        addMission("Secret plan", 1);
        App.setPrefStr("privatePassword", "open sesame");
        // With a password set and hidePrivate at 1, the list must show the public mission and
        // leave the private one out.
        App.setPrefLong("hidePrivate", 1);
        ActivityController<? extends Activity> screen = openFromPlanning(0, MissionsListActivityPlanPlus.class);
        assertTrue(texts(screen).toString(), texts(screen).contains("Leave things better"));
        assertFalse(texts(screen).toString(), texts(screen).contains("Secret plan"));
    }

    @Test
    public void maskedPrivateValueShowsNoName()
    {
        assertTrue(App.initialize(RuntimeEnvironment.getApplication()));
        DejaLink.invalidatePrivacyPassword();
        ContentValues values = new ContentValues();
        values.put("name", "Secret value");
        values.put("private", 1);
        // Stores one value marked private with private set to 1.
        Values.Instance.addRecord(values);
        App.setPrefStr("privatePassword", "open sesame");
        // With maskPrivate at 1, the private value is still listed but its name must not show.
        App.setPrefLong("maskPrivate", 1);
        ActivityController<? extends Activity> screen = openFromPlanning(1, ValuesListActivityPlanPlus.class);
        assertFalse(texts(screen).toString(), texts(screen).contains("Secret value"));
    }

    @Test
    public void stepWithATooLargeSortOrderStaysUnderItsGoal()
    {
        assertTrue(App.initialize(RuntimeEnvironment.getApplication()));
        ContentValues values = new ContentValues();
        values.put("name", "Run a marathon");
        long lId = Goals.Instance.addRecord(values);
        // extraParentID ties the new step to the goal just added.
        Intent intent = new Intent(Intent.ACTION_INSERT).putExtra("extraParentID", lId);
        Activity edit = Started.activity(SubGoalsEditActivityPlanPlus.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.editTextSubject)).setText("Train weekly");
        ((EditText) edit.findViewById(R.id.editTextOrderToDisplay)).setText("99999999999");
        // The sort order typed before this save, 99999999999, is larger than any int
        // (2,147,483,647); the step must still be saved under its goal.
        ExpensesTest.clickTitleBar(edit, TitleBarHelper.TITLEBAR_SAVE);
        // Counts the goal's steps by parentID; exactly one must exist.
        assertEquals(1, SubGoals.Instance.getRecordCount("parentID=?", new String[] { Long.toString(lId) }));
    }

    @Test
    public void goalKeepsItsDateWhenSavedAfterTheScreenTurns()
    {
        assertTrue(App.initialize(RuntimeEnvironment.getApplication()));
        ContentValues values = new ContentValues();
        values.put("name", "Run a marathon");
        values.put("date", 1_800_000_000_000L);
        long lId = Goals.Instance.addRecord(values);
        // ACTION_EDIT with the goal's row URI opens the stored goal, date included.
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.withAppendedPath(Goals.CONTENT_URI, Long.toString(lId)));
        ActivityController<GoalsEditActivityPlanPlus> edit = Started.activity(GoalsEditActivityPlanPlus.class, intent).setup();
        // recreate() destroys and rebuilds the screen as turning the phone does, so the date has
        // to survive the saved instance state.
        edit.recreate();
        ExpensesTest.clickTitleBar(edit.get(), TitleBarHelper.TITLEBAR_SAVE);
        Cursor cursor = Goals.Instance.getRecord(lId, new String[] {"date"});
        assertTrue(cursor.moveToFirst());
        // The stored date is still 1,800,000,000,000 ms after the save.
        assertEquals(1_800_000_000_000L, cursor.getLong(0));
        cursor.close();
    }

    /** Clicks the planning menu's entry at position and starts the list screen that it opens. */
    private static ActivityController<? extends Activity> openFromPlanning(int position, Class<? extends Activity> listClass)
    {
        // The planning menu starts without an intent.
        PlanningListActivity planning = Started.activity(PlanningListActivity.class).setup().get();
        tap(planning, position);
        // Takes the intent the tap started; building the list from it keeps any extras the menu
        // put in.
        Intent intent = shadowOf(planning).getNextStartedActivity();
        assertEquals(listClass.getName(), intent.getComponent().getClassName());
        return Started.activity(listClass, intent).setup();
    }

    private static void tap(ActivityController<? extends Activity> screen, int position)
    {
        tap(screen.get(), position);
    }

    private static void tap(Activity activity, int position)
    {
        ListView listView = (ListView) activity.findViewById(android.R.id.list);
        // populateItems lays out the list's rows so performItemClick has a row view at that
        // position.
        shadowOf(listView).populateItems();
        shadowOf(listView).performItemClick(position);
    }

    /** Adds a sub-entry under the first entry of a goal or role list, through the row's own button. */
    private static void addUnderFirst(ActivityController<? extends Activity> screen, String name)
    {
        ExpandableListView listView = (ExpandableListView) screen.get().findViewById(android.R.id.list);
        // Expanding group 0 shows its children and the row that creates a new one.
        listView.expandGroup(0);
        shadowOf(listView).populateItems();
        // With only group 0 expanded, the create row found is the one under the first entry.
        listView.findViewById(R.id.linearLayoutCreateNewSubGoal).performClick();
        save(screen, name);
        // The list is rebuilt after the save, so the group is expanded and laid out again before
        // its texts are read.
        listView.expandGroup(0);
        shadowOf(listView).populateItems();
    }

    /** Taps the first sub-entry and returns the name shown on the edit screen that opens. */
    private static String tapFirstChild(ActivityController<? extends Activity> screen, Class<? extends Activity> editClass)
    {
        // With group 0 expanded, flat position 1 is its first child, since position 0 is the group
        // itself.
        tap(screen, 1);
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(editClass.getName(), intent.getComponent().getClassName());
        Activity edit = Started.activity(editClass, intent).setup().get();
        return ((EditText) edit.findViewById(R.id.editTextSubject)).getText().toString();
    }

    /**
     * Types name into the edit screen that the list started, saves it and returns to the list as
     * the host does: the list is stopped while the edit screen shows, then restarted with the result.
     */
    private static void save(ActivityController<? extends Activity> screen, String name)
    {
        // Pausing and stopping the list matches a list covered by the edit screen it started; the
        // for-result intent is then read off it.
        Activity list = screen.pause().stop().get();
        IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // The edit screen is built from exactly the intent the list started, extras and action
        // included.
        Activity edit = MemosJournalTest.start(started.intent);
        ((EditText) edit.findViewById(R.id.editTextSubject)).setText(name);
        ExpensesTest.clickTitleBar(edit, TitleBarHelper.TITLEBAR_SAVE);
        // A finishing edit screen shows the save went through; without it the result read below
        // would be empty.
        assertTrue(edit.isFinishing());
        // Restart, deliver the result, then resume, the order the platform calls them, so the list
        // refreshes from the result before it shows.
        screen.restart();
        shadowOf(list).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        screen.resume();
        // Runs what the list posted while handling the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addMission(String name, int iPrivate)
    {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("private", iPrivate);
        // Writes straight to the missions table, without any screen.
        Missions.Instance.addRecord(values);
    }

    private static List<String> texts(ActivityController<? extends Activity> screen)
    {
        // Collects the shown texts of the whole window, title bar included.
        return Start.texts(screen.get().getWindow().getDecorView(), new ArrayList<String>());
    }
}
