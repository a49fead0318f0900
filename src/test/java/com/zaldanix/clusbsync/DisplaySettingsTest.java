/*
 * Drives the settings screens under Robolectric, then starts list screens to check that the chosen
 * font, display size, colour and theme reach them. Each test makes its choice through the screen's
 * own widgets. It then tears the settings screen down through pause, stop and destroy, and only
 * afterwards starts the list the choice affects, so the list reads the stored value. setUp builds
 * App state before every test and tearDown calls Started.end after it. The view search find is
 * also used by ExpensesTest.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.RadioGroup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Font, display size and calendar colour options: what is chosen is stored and the screens use it. */
@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsTest
{
    @Before
    public void setUp()
    {
        // Runs before every test, so each one starts from App state built on the Robolectric
        // application.
        App.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown()
    {
        // Runs after every test, whether it passes or fails.
        Started.end();
    }

    @Test
    public void displaySizeChosenForAllScreensIsUsedByTheLists()
    {
        // setup drives the activity through create, start and resume, so its spinners exist and
        // are filled before pick reads them.
        ActivityController<FontSettingsActivity> controller = Started.activity(FontSettingsActivity.class).setup();
        // Size 3 is turned into the name the spinner shows, because pick matches by label; the
        // list must later report the same 3.
        pick((SettingsSpinner) controller.get().findViewById(R.id.SpinnerDisplaySize), DisplaySize.getDisplaySizeName(controller.get(), 3));
        // Destroying the settings screen before the list starts means the list can only get the
        // size from what was stored.
        controller.pause().stop().destroy();

        // Nothing was chosen for the memos list alone, so it follows the size chosen for all
        // screens.
        assertEquals(3, listSize(MemosListActivity.getLaunchIntent(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void fontChosenIsUsedByTheLists()
    {
        // A memo with a known subject is saved first, so the list has a row whose TextView can be
        // found by that text.
        HistoryEditActivity edit = Started.activity(HistoryEditActivity.class, new Intent(Intent.ACTION_INSERT)).setup().get();
        ((EditText) edit.findViewById(R.id.subject)).setText("Met the landlord");
        // The test relies on MemosJournalTest.back leaving the edit screen in a way that saves the
        // typed subject.
        MemosJournalTest.back(edit);

        ActivityController<FontSettingsActivity> controller = Started.activity(FontSettingsActivity.class).setup();
        // The system font is chosen by the label the spinner shows for it.
        pick((SettingsSpinner) controller.get().findViewById(R.id.SpinnerFont), controller.get().getString(R.string.font_system));
        // The screen starts itself again to show the new font
        assertEquals(FontSettingsActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // The settings screen is torn down before the list starts, so the list picks the font up
        // from storage.
        controller.pause().stop().destroy();

        // The history list is where the memo saved above is shown.
        Activity list = MemosJournalTest.start(HistoryListActivity.getLaunchIntent(RuntimeEnvironment.getApplication()));
        // The system-font choice must come out as Typeface.DEFAULT; if the subject is not found,
        // find returns null and the test fails with a NullPointerException instead of an
        // assertion.
        assertEquals(Typeface.DEFAULT, find(list.getWindow().getDecorView(), "Met the landlord").getTypeface());
    }

    /** The shown TextView below view that holds the text. */
    static TextView find(View view, String text)
    {
        // Depth-first: a view that matches is returned before its children are searched, and the
        // text must match exactly, case included.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        // Children are searched in index order, so the first match in layout order wins and any
        // later view with the same text is ignored.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        // Reached for a non-group view that does not match, or a group in which no child matched.
        return null;
    }

    @Test
    public void displaySizeChosenForOneListIsUsedByThatListOnly()
    {
        // Only the journal list's radio group is set, which isolates a per-list choice from the
        // all-screens one.
        ActivityController<DisplaySizeActivity> controller = Started.activity(DisplaySizeActivity.class).setup();
        ((RadioGroup) controller.get().findViewById(R.id.JournalList).findViewById(R.id.radioGroup)).check(R.id.sizeMicro);
        controller.pause().stop().destroy();

        // The journal list was given sizeMicro, and its list starts with size ID 3.
        assertEquals(3, listSize(HistoryListActivity.getLaunchIntent(RuntimeEnvironment.getApplication())));
        // The expenses list is compared with whatever is stored under the all-screens key rather
        // than a fixed number, so the check holds whatever that default is.
        assertEquals(DejaLink.loadDisplaySize(DejaLink.DISPLAYSIZE_KEY_ALL), listSize(ExpensesListActivity.getLaunchIntent(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void customTodayColourColoursTheCalendar()
    {
        ActivityController<EventColorOptionsActivity> controller = Started.activity(EventColorOptionsActivity.class).setup();
        EventColorOptionsActivity options = controller.get();
        // The custom entry is chosen before the today-colour row is clicked, the order a user
        // follows.
        pick((SettingsSpinner) options.findViewById(R.id.SpinnerCalendarColorLightBackground), options.getString(R.string.calendar_color_custom));
        options.findViewById(R.id.SettingsClickableCalendarColorsTodayColorLight).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextInput)).setText("#FF4398");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        controller.pause().stop().destroy();

        // #FF4398 read as RGB gives 0xFF, 0x43, 0x98; the assertion reads the static App.Colors
        // field, so the choice must already be applied there once the screen is destroyed.
        assertEquals(Color.rgb(0xFF, 0x43, 0x98), App.Colors.ColorTodayBackground);
    }

    @Test
    public void themeAndInterfaceChangedInTheBackgroundRestartTheListOnce()
    {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<MemosListActivity> controller = Started.activity(MemosListActivity.class, MemosListActivity.getLaunchIntent(context)).setup();
        // Pausing and stopping the list puts it in the background, where the following changes are
        // made.
        controller.pause().stop();
        App.saveTheme(context, App.THEME_KEY_ALL, R.style.CLTheme_Black);
        // Writes 0 to the raw preference when the interface currently reads as new and 1
        // otherwise; the next line then sets the new interface.
        App.setPrefLong(context, "newInterface", App.useNewInterface(context) ? 0 : 1);
        App.useNewInterface(context, true);
        // Bringing the list back to the foreground is when it must notice the theme and interface
        // changes.
        controller.restart().start().resume();

        // The first call takes the relaunch off the queue of started activities.
        assertNotNull(shadowOf(controller.get()).getNextStartedActivity());
        // Null here shows the two changes led to one restart, not two.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    /** Picks the entry that the user sees under label. */
    static void pick(SettingsSpinner spinner, String label)
    {
        // Each adapter item is compared through its toString, so the label must equal exactly what
        // that returns.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(label))
            {
                spinner.setSelection(i);
                // Spinner selection callbacks are posted to the main looper, so idling it lets the
                // screen's listener act on the choice before pick returns.
                ShadowLooper.idleMainLooper();
                return;
            }
        // When no entry matches, the test fails naming the missing label instead of silently
        // keeping the old selection.
        throw new AssertionError("no option " + label);
    }

    /** The display size the list screen starts with. */
    static int listSize(Intent list)
    {
        // The cast assumes the started list is a BaseActivity; its m_iDisplaySizeID field is read
        // as the screen set it when it started.
        return ((BaseActivity) MemosJournalTest.start(list)).m_iDisplaySizeID;
    }
}
