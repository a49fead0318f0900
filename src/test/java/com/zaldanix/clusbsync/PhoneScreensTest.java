/*
 * A Robolectric test that starts at the dashboard and opens each of seven labelled entries, each
 * screen's title-bar add button, the calendar's four tabs and the new event's alarm spinner. It
 * uses synthesized finger taps rather than click calls, and checks every screen or dialog it
 * reaches. touch scrolls a view into sight and sends a down and an up event at its centre. open
 * and start turn the recorded intent into a set-up activity, and find locates a shown label by its
 * text. assertFits walks the view tree and requires every visible control or text to have a size
 * and to lie fully inside each parent, up to the nearest scrolling container.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** On a phone of 360 by 740 dp, the ways in from the dashboard are reached by touch and show every control and text. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneScreensTest {
    @Before
    public void setUp() {
        // The app keeps the first large screen it measures; a new process on this phone has measured none
        DejaLink.m_iHighRes = 0;
        DejaLink.m_iXHighRes = 0;
    }

    @After
    public void tearDown() {
        Started.end();
    }

    @Test
    public void theWaysInFromTheDashboardShowTheirControlsOnThePhone() throws Exception {
        Activity dashboard = Start.launch();
        assertFits(dashboard.getWindow().getDecorView(), "the dashboard");
        // The Calendar pass of the loop must set both, since the tab and alarm checks after the
        // loop use them.
        Activity calendar = null, eventForm = null;
        for (String way : List.of("Today", "Planning", "Calendar", "Tasks", "Contacts", "Memos", "Options")) {
            Activity screen = open(dashboard, find(dashboard.getWindow().getDecorView(), way), way);
            assertFits(screen.getWindow().getDecorView(), way);
            // One touch further: the title bar's add button opens the screen's edit form or its choice
            View add = screen.findViewById(R.id.linearLayoutTitleAdd2).isShown() ? screen.findViewById(R.id.linearLayoutTitleAdd2)
                    : screen.findViewById(R.id.linearLayoutTitleAdd);
            if (!add.isShown())
                continue;
            // The dialog showing before the touch is kept, so a dialog the touch opens can be told
            // apart from one already there.
            Dialog before = ShadowDialog.getLatestDialog();
            touch(add);
            // A started activity is checked first; a new dialog counts only when no activity was
            // started, and the test fails if neither appears.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                Activity form = start(next);
                assertFits(form.getWindow().getDecorView(), way + " > add");
                if (way.equals("Calendar")) {
                    calendar = screen;
                    eventForm = form;
                }
            } else if (ShadowDialog.getLatestDialog() != before)
                assertFits(ShadowDialog.getLatestDialog().getWindow().getDecorView(), way + " > add");
            else
                fail(way + ": touching the add button did nothing");
        }
        // The calendar's tabs, and a choice list three touches in: the new event's alarm
        for (int tab : new int[] {R.id.LinearLayoutWeekGrid, R.id.LinearLayoutMonth, R.id.LinearLayoutList, R.id.LinearLayoutYear})
            assertFits(open(calendar, calendar.findViewById(tab), "a calendar tab").getWindow().getDecorView(),
                    "Calendar > " + calendar.getResources().getResourceEntryName(tab));
        Dialog before = ShadowDialog.getLatestDialog();
        touch(eventForm.findViewById(R.id.event_alarm_spinner));
        assertTrue("touching the event's alarm showed no choice", ShadowDialog.getLatestDialog() != before);
        assertFits(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Calendar > add > alarm");
    }

    private static Activity start(Intent intent) throws Exception {
        // Unlike MemosJournalTest.start, this does not idle the looper; assertFits idles it before
        // measuring.
        return Started.activity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Touches view where it shows and starts the screen that the touch opens. */
    private static Activity open(Activity from, View view, String way) throws Exception {
        touch(view);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("touching " + way + " opened nothing", next);
        return start(next);
    }

    /** A finger's tap on the middle of view, scrolled into sight as a user would, given to its window as the phone gives it. */
    private static void touch(View view) {
        // With immediate set to true the scroll happens without animation, so a view below the
        // fold is in the window before its position is read.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre of the view in window coordinates: a 100 by 40 view at (20, 300) is tapped at
        // (70, 320).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Events go to the root view as the window would deliver them, so touch handling by every
        // view along the way is exercised.
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Down and up are 200 ms apart on the looper clock, well short of a long press; the up
        // keeps the down's start time, as one gesture requires.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, y, 0));
        // A second of idling lets posted clicks and opening work run before the caller looks for a
        // started screen or dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static View find(View view, String text) {
        // Only shown TextViews match, and the text must equal the label exactly; the search is
        // depth first, so the first match in child order wins.
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Every shown control and text below view has a size and lies on the screen, or in a list or scroll view that brings it there. */
    private static void assertFits(View view, String where) {
        shadowOf(Looper.getMainLooper()).idle();
        assertFitsBelow(view, where);
    }

    private static void assertFitsBelow(View view, String where) {
        if (!view.isShown())
            return;
        // An empty AdapterView is clickable but has no rows to size, so it is exempt from the
        // clickable check.
        boolean emptyList = view instanceof AdapterView && ((AdapterView<?>) view).getCount() == 0;
        // A view is checked if it is clickable or is a TextView with text; && binds tighter than
        // ||, so the empty-list exemption applies only to clickability.
        if (view.isClickable() && !emptyList || view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String name = view.getClass().getSimpleName() + (view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "")
                    + (view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : "");
            assertTrue(where + ": " + name + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // shown starts as the view's rectangle and is clipped by each parent in turn; whole
            // keeps the original for the comparison.
            Rect shown = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
            Rect whole = new Rect(shown);
            for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
                View box = (View) parent;
                // Clipping stops at the first scroll view or list, since those can bring a cut-off
                // child into sight.
                if (box instanceof ScrollView || box instanceof HorizontalScrollView || box instanceof AdapterView)
                    break;
                box.getLocationInWindow(at);
                // intersect clips shown in place, but when nothing overlaps it returns false and
                // leaves shown unchanged, so shown is emptied explicitly.
                if (!shown.intersect(at[0], at[1], at[0] + box.getWidth(), at[1] + box.getHeight()))
                    shown.setEmpty();
            }
            // Any clipping makes shown smaller than whole: a view spanning 700 to 760 under a
            // parent ending at 740 shows only 700 to 740 and fails.
            assertTrue(where + ": " + name + " is off the screen or cut at " + whole + " (shows " + shown + ")", shown.equals(whole));
        }
        // Children are checked even when the parent itself was not, but a hidden view stops the
        // descent.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                assertFitsBelow(((ViewGroup) view).getChildAt(i), where);
    }
}
