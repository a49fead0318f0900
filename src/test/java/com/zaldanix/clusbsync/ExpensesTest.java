/*
 * Drives the expense screens under Robolectric the way a user does, and checks results in App.DB,
 * in the texts a list shows and in stored preferences. Tests start screens through Started, tap
 * title-bar buttons found by their action tag, and start the next screen from the intent the
 * previous one queued. Two tests seed rows straight through App.DB.insertExpense and call
 * App.initialize first. Text reading comes from ContactsTest and the view search by text from
 * DisplaySettingsTest.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Expenses as their users keep them: added on the edit screen, listed with amount and currency,
 * viewed, edited, deleted, exported and purged; the currency, type and method lists whose entries
 * the edit screen offers; and the rules of amounts, tips, default currency and grouping.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpensesTest
{
    @After
    public void tearDown()
    {
        // Runs after every test, whether it passes or fails.
        Started.end();
    }

    @Test
    public void addedExpenseIsListedViewedAndEdited()
    {
        ExpenseActivity edit = newExpense();
        ((EditText) edit.findViewById(R.id.expense_amount)).setText("12,50");
        ((EditText) edit.findViewById(R.id.expense_vendor)).setText("Corner Cafe");
        clickTitleBar(edit, TitleBarHelper.TITLEBAR_SAVE);
        // Saving closes the edit screen.
        assertTrue(edit.isFinishing());

        // The null arguments return every expense; true is passed as in every call in this class.
        Cursor cursor = App.DB.getExpenses(null, null, null, true);
        assertTrue(cursor.moveToFirst());
        assertEquals(1250, cursor.getLong(Expenses.COL_AMOUNT));
        assertEquals("Corner Cafe", cursor.getString(Expenses.COL_VENDOR));
        cursor.close();

        ExpensesListActivity list = Started.activity(ExpensesListActivity.class).setup().get();
        List<String> texts = ContactsTest.texts(list);
        // $12.50 is the stored 1250 shown back in the default currency's symbol with two decimals.
        assertTrue(texts.toString(), texts.containsAll(List.of("Corner Cafe", "$12.50")));

        ListView listView = (ListView) list.findViewById(android.R.id.list);
        // populateItems makes the ListView create its rows, so the click at position 0 has a row
        // to hit.
        shadowOf(listView).populateItems();
        shadowOf(listView).performItemClick(0);
        // The click only queues an intent, and the view screen is started from it by hand.
        Intent intentView = shadowOf(list).getNextStartedActivity();
        assertEquals(ExpenseViewActivity.class.getName(), intentView.getComponent().getClassName());
        ExpenseViewActivity view = Started.activity(ExpenseViewActivity.class, intentView).setup().get();
        texts = ContactsTest.texts(view);
        // Cash appears though no method was picked, so a new expense gets Cash when none is
        // chosen.
        assertTrue(texts.toString(), texts.containsAll(List.of("Corner Cafe", "$12.50", "Cash")));

        // The view's edit button opens the expense on the edit screen, whose changes are saved
        clickTitleBar(view, TitleBarHelper.TITLEBAR_EDIT);
        Intent intentEdit = shadowOf(view).getNextStartedActivity();
        edit = Started.activity(ExpenseActivity.class, intentEdit).setup().get();
        EditText amount = (EditText) edit.findViewById(R.id.expense_amount);
        // The edit screen shows the amount with a point, not the comma typed at first.
        assertEquals("12.50", amount.getText().toString());
        amount.setText("13.75");
        clickTitleBar(edit, TitleBarHelper.TITLEBAR_SAVE);
        cursor = App.DB.getExpenses(null, null, null, true);
        // Still one row, so saving an opened expense updates it instead of inserting another.
        assertEquals(1, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        assertEquals(1375, cursor.getLong(Expenses.COL_AMOUNT));
        cursor.close();
    }

    @Test
    public void expenseDeletedFromItsViewIsGone()
    {
        // This test writes through App.DB before any screen starts, so it initialises App itself.
        App.initialize(RuntimeEnvironment.getApplication());
        long id = addExpense("Taxi", 0);
        // The view screen is pointed at the seeded row by appending its id to the expenses content
        // URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(Expenses.CONTENT_URI, Long.toString(id)));
        ExpenseViewActivity view = Started.activity(ExpenseViewActivity.class, intent).setup().get();
        shadowOf(view).clickMenuItem(R.id.item_menu_delete);
        // The delete asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the confirmation posted, including the deletion and the finishing
        // of the screen.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(view.isFinishing());
        Cursor cursor = App.DB.getExpenses(null, null, null, true);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void addedCurrencyIsOfferedAndKeptForTheNextExpense()
    {
        Activity list = openFromOptions(R.id.ClickableExpenseCurrency, ExpenseCurrencyList.class);
        clickTitleBar(list, TitleBarHelper.TITLEBAR_ADD);
        Intent intentAdd = shadowOf(list).getNextStartedActivity();
        ExpenseCurrencyEdit currency = Started.activity(ExpenseCurrencyEdit.class, intentAdd).setup().get();
        ((EditText) currency.findViewById(R.id.EditTextSymbol)).setText("CHF");
        ((Spinner) currency.findViewById(R.id.SpinnerDigits)).setSelection(0);
        clickTitleBar(currency, TitleBarHelper.TITLEBAR_SAVE);

        // Amounts in a currency without decimals are stored as entered
        ExpenseActivity edit = newExpense();
        ButtonSpinner spinner = (ButtonSpinner) edit.findViewById(R.id.expense_currency_spinner);
        // On failure the message lists every entry the spinner offered.
        assertTrue(items(spinner).toString(), items(spinner).contains("CHF"));
        spinner.setSelection(items(spinner).indexOf("CHF"));
        ((EditText) edit.findViewById(R.id.expense_amount)).setText("40");
        clickTitleBar(edit, TitleBarHelper.TITLEBAR_SAVE);
        Cursor cursor = App.DB.getExpenses(null, null, null, true);
        assertTrue(cursor.moveToFirst());
        // 40 in a currency with no decimals is stored as 40, while the same amount in dollars
        // would be kept in hundredths as 4000.
        assertEquals(40, cursor.getLong(Expenses.COL_AMOUNT));
        cursor.close();
        // The list shows the symbol directly followed by the amount, with no decimals.
        assertTrue(ContactsTest.texts(Started.activity(ExpensesListActivity.class).setup().get()).contains("CHF40"));

        // The next expense starts in the currency of the last one saved
        spinner = (ButtonSpinner) newExpense().findViewById(R.id.expense_currency_spinner);
        // A fresh edit screen must preselect the currency of the last saved expense.
        assertEquals("CHF", spinner.getSelectedItem().toString());
    }

    @Test
    public void currencyTypedBeforeSwitchingAppsIsSaved()
    {
        ActivityController<ExpenseCurrencyEdit> screen = Started.activity(ExpenseCurrencyEdit.class, new Intent(Intent.ACTION_INSERT)).setup();
        ((EditText) screen.get().findViewById(R.id.EditTextSymbol)).setText("CHF");
        // The screen goes through the save-state and restart steps that leaving the app takes, and
        // the typed symbol must survive them to be saved.
        screen.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
        clickTitleBar(screen.get(), TitleBarHelper.TITLEBAR_SAVE);

        // Exactly one row named CHF shows the save after the restart inserted once.
        Cursor cursor = App.DB.getExpenseCurrencies("name=?", new String[] {"CHF"}, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void builtInCurrencyIsNotChanged()
    {
        // Row 0 is the built-in dollar currency.
        Intent intent = new Intent(Intent.ACTION_EDIT,
                Uri.withAppendedPath(CL_Tables.ExpenseCurrency.CONTENT_URI, "0"));
        ExpenseCurrencyEdit currency = Started.activity(ExpenseCurrencyEdit.class, intent).setup().get();
        EditText symbol = (EditText) currency.findViewById(R.id.EditTextSymbol);
        assertEquals("$", symbol.getText().toString());
        // The symbol field of a built-in currency is disabled.
        assertFalse(symbol.isEnabled());
        // Text is set anyway from code, so the save below would write it if saving did not ignore
        // built-in rows.
        symbol.setText("US$");
        clickTitleBar(currency, TitleBarHelper.TITLEBAR_SAVE);
        assertEquals("$", App.DB.getExpenseCurrencyName(0));
    }

    @Test
    public void addedTypeAndMethodAreOfferedOnTheExpenseScreen()
    {
        addByTextInput(R.id.ClickableExpenseTypes, ExpenseTypeList.class, "Parking");
        addByTextInput(R.id.ClickableExpenseMethods, ExpenseMethodList.class, "Voucher");

        ExpenseActivity edit = newExpense();
        assertTrue(items((ButtonSpinner) edit.findViewById(R.id.expense_type_spinner)).contains("Parking"));
        assertTrue(items((ButtonSpinner) edit.findViewById(R.id.expense_method_spinner)).contains("Voucher"));
    }

    @Test
    public void tipIsAddedToTheAmount()
    {
        ExpenseActivity edit = newExpense();
        EditText amount = (EditText) edit.findViewById(R.id.expense_amount);
        amount.setText("12.50");
        ((ButtonSpinner) edit.findViewById(R.id.expense_tip_spinner)).setSelection(3);    // 15%
        // 12.50 plus 15% is 14.375; the tip is written back into the amount field itself, and the
        // expected 14.37 shows the half cent is dropped.
        assertEquals("14.37", amount.getText().toString());
    }

    @Test
    public void exportWritesTheListedExpensesAndSendsTheFile() throws Exception
    {
        ExpenseActivity edit = newExpense();
        ((EditText) edit.findViewById(R.id.expense_amount)).setText("8");
        ((EditText) edit.findViewById(R.id.expense_vendor)).setText("Bookshop");
        clickTitleBar(edit, TitleBarHelper.TITLEBAR_SAVE);

        ExpensesListActivity list = Started.activity(ExpensesListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.item_menu_export);
        // The export hands its file to a send intent, with the file in EXTRA_STREAM.
        Intent send = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream Uri's path is read straight from disk, so this assumes a file Uri.
        String data = new String(Files.readAllBytes(new File(file.getPath()).toPath()), StandardCharsets.UTF_8);
        // Lines are split on CRLF, the line ending the export writes.
        String[] lines = data.split("\r\n");
        // One line comes before the row of the single expense; the whole file is the failure
        // message.
        assertEquals(data, 2, lines.length);
        // Fields are tab-separated as type, amount with symbol, method and vendor; Airfare and
        // Cash are what a new expense gets when none is chosen, and fields after the vendor are
        // not checked.
        assertTrue(lines[1], lines[1].startsWith("Airfare\t$8.00\tCash\tBookshop\t"));
    }

    @Test
    public void purgeDeletesOnlyDatedExpensesBeforeTheChosenDay()
    {
        // Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
        long lDay = 24L * 60 * 60 * 1000;
        App.initialize(RuntimeEnvironment.getApplication());
        addExpense("Old", System.currentTimeMillis() - 62 * lDay);
        // A datetime of 0 stores the expense as undated.
        addExpense("Undated", 0);
        addExpense("Coming", System.currentTimeMillis() + lDay);

        ExpensesListActivity list = Started.activity(ExpensesListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.item_menu_purge);
        // The purge dialog shows day numbers; the view showing "1" is found, and its parent, the
        // cell that takes the tap, is clicked.
        View day = DisplaySettingsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1");
        ((View) day.getParent()).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the purge posted by the confirmation before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> texts = ContactsTest.texts(list);
        assertFalse(texts.toString(), texts.contains("Old"));
        // The undated and the future expense stay, so only dated rows before the chosen day are
        // deleted.
        assertTrue(texts.toString(), texts.containsAll(List.of("Undated", "Coming")));
    }

    @Test
    public void groupingByTheSortedFieldSortsByDateAndLeavesTheTaskList()
    {
        ExpensesListActivity list = Started.activity(ExpensesListActivity.class).setup().get();
        ((Spinner) list.findViewById(R.id.SpinnerGroupBy)).setSelection(3);    // Expense type
        // Idling lets the group-by spinner's posted listener store the choice and change the sort.
        shadowOf(Looper.getMainLooper()).idle();
        // The grouping is stored under groupByExpenses as the chosen position, 3.
        assertEquals(3, App.getPrefLong("groupByExpenses", 0));
        // Grouping by type forces the sort to date, shown in the sort spinner and stored as
        // datetime.
        assertEquals(list.getString(R.string.sort_by_date),
                ((Spinner) list.findViewById(R.id.SpinnerSortBy)).getSelectedItem().toString());
        assertEquals("datetime", App.getPrefStr("expensePrimarySort", null));

        TasksListActivity tasks = Started.activity(TasksListActivity.class).setup().get();
        // The task list still groups by None, so the expenses grouping is kept for that list only.
        assertEquals(tasks.getString(R.string.None),
                ((Spinner) tasks.findViewById(R.id.SpinnerGroupBy)).getSelectedItem().toString());
    }

    /**
     * Needs App.DB ready, so callers initialise App first; every seeded row has amount 100, and a
     * datetime of 0 makes it undated, as the purge test relies on.
     */
    private static long addExpense(String vendor, long datetime)
    {
        ContentValues values = new ContentValues();
        values.put("vendor", vendor);
        values.put("amount", 100);
        values.put("datetime", datetime);
        long id = App.DB.insertExpense(values);
        assertTrue(id > 0);
        return id;
    }

    /** Opens a list from the expense options screen, as its users reach it. */
    private static Activity openFromOptions(int clickableId, Class<? extends Activity> listClass)
    {
        ExpenseOptionsActivity options = Started.activity(ExpenseOptionsActivity.class).setup().get();
        options.findViewById(clickableId).performClick();
        Intent intent = shadowOf(options).getNextStartedActivity();
        // Checks the click leads to the expected list before starting that list from the intent.
        assertEquals(listClass.getName(), intent.getComponent().getClassName());
        return Started.activity(listClass, intent).setup().get();
    }

    private static void addByTextInput(int clickableId, Class<? extends Activity> listClass, String name)
    {
        Activity list = openFromOptions(clickableId, listClass);
        clickTitleBar(list, TitleBarHelper.TITLEBAR_ADD);
        // On these lists the add button opens a text-input dialog, while the currency list starts
        // an edit screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((EditText) dialog.findViewById(R.id.editTextInput)).setText(name);
        dialog.findViewById(R.id.buttonOK).performClick();
        // Idling runs the work the OK button posted, so the new entry is stored and listed.
        shadowOf(Looper.getMainLooper()).idle();
        // The list itself must show the new name before the expense screen is checked.
        assertTrue(ContactsTest.texts(list).toString(), ContactsTest.texts(list).contains(name));
    }

    /** The edit screen as the list's add button and the side menu start it. */
    private static ExpenseActivity newExpense()
    {
        // ACTION_INSERT opens the edit screen for a new expense, with nothing loaded.
        return Started.activity(ExpenseActivity.class, new Intent(Intent.ACTION_INSERT)).setup().get();
    }

    private static List<String> items(ButtonSpinner spinner)
    {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < spinner.getCount(); i++)
            items.add(spinner.getItemAtPosition(i).toString());
        return items;
    }

    /** Clicks the title bar button that carries the action, as the user taps it. */
    static void clickTitleBar(Activity activity, int action)
    {
        // Searches the whole window, title bar included, for the view tagged with the action.
        View button = find(activity.getWindow().getDecorView(), action);
        assertNotNull("no title bar button for action " + action, button);
        button.performClick();
    }

    private static View find(View view, int action)
    {
        // A view matches only if its tag equals the action as an Integer, it has a click listener
        // and it is shown, so hidden or inert views with the same tag are skipped.
        if (Integer.valueOf(action).equals(view.getTag()) && view.hasOnClickListeners() && view.isShown())
            return view;
        // Depth-first in child order, so the first matching view in layout order is returned.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), action);
                if (found != null)
                    return found;
            }
        // Reached for a non-group view that does not match, or a group in which no child matched.
        return null;
    }
}
