/*
 * Each test checks its result either in App.DB or in the intent that a screen starts. The first
 * test goes through the voice options screen and the memo list, and hands the phrase over through
 * Robolectric's speech recognizer shadow. The other command tests call VoiceHelper.processCommand
 * directly after App.initialize, and the search test uses both the content resolver and
 * SearchableActivity. After every test, tearDown closes speech recognition and calls Started.end.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * Voice commands and search: switched on in the voice options, a phrase that the recognizer hears
 * on a screen reaches VoiceHelper and does what it says; the search box's provider answers a query
 * with the matching contact, the search screen lists it, and a spoken search with one match opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest
{
    @After
    public void tearDown()
    {
        SpeechRecognition.closeSpeechRecognition();
        Started.end();
    }

    @Test
    public void spokenAddMemoAddsThatMemo()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric denies permissions until they are granted, so record-audio is granted before
        // any screen tries to listen.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        ActivityController<DejaVoiceOptionsActivity> options = Started.activity(DejaVoiceOptionsActivity.class).setup();
        ((SettingsCheckBox)options.get().findViewById(R.id.CheckBoxVoiceCommandsDejaOffice)).performClick();
        // The options screen is taken through pause, stop and destroy before the memo list is
        // opened.
        options.pause().stop().destroy();

        Started.activity(MemosListActivityPlanPlus.class, MemosListActivity.getLaunchIntent(app)).setup();
        assertTrue("the screen did not start listening", SpeechRecognition.isSpeechRecognitionStarted());

        Bundle results = new Bundle();
        // The result bundle holds a single recognized phrase under RESULTS_RECOGNITION, and
        // triggerOnResults hands it to the listener that the memo list registered.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(List.of("add memo buy milk")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // Main-thread work left by the result is run before the database is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one memo must exist, and its subject is the words that follow "add memo".
        Cursor cursor = App.DB.getMemos(new String[] { "subject" }, "subject = ?", new String[] { "buy milk" }, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void spokenNewContactKeepsItsBirthday()
    {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(App.initialize(app));
        assertTrue(new VoiceHelper(app).processCommand("add contact Grace Hopper birthday December 9"));

        Cursor cursor = App.DB.getContacts(new String[] { "_id", "birthday", "children" }, null, null);
        assertTrue(cursor.moveToFirst());
        // The birthday is stored as eight digits, a four-digit year followed by 12 and 09, so
        // December 9 is accepted with any year.
        assertTrue(cursor.getString(1), cursor.getString(1).matches("\\d{4}1209"));
        // The children column must stay null or empty, so none of the date words ended up in it.
        assertTrue(cursor.getString(2), cursor.getString(2) == null || cursor.getString(2).isEmpty());
        cursor.close();
    }

    @Test
    public void spokenNewContactKeepsItsPhoneBesideItsWorkPhone()
    {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(App.initialize(app));
        assertTrue(new VoiceHelper(app).processCommand("add contact Grace Hopper phone 5551234 work phone 5559876"));

        Cursor cursor = App.DB.getContacts(new String[] { "_id", "phoneValue1", "phoneValue2" }, null, null);
        assertTrue(cursor.moveToFirst());
        // The plain phone number fills the first phone slot and the work phone fills the second,
        // so neither one overwrites the other.
        assertEquals("5551234", cursor.getString(1));
        assertEquals("5559876", cursor.getString(2));
        cursor.close();
    }

    @Test
    public void spokenExpenseKeepsItsCents()
    {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(App.initialize(app));
        assertTrue(new VoiceHelper(app).processCommand("add expense lunch amount five dollars and five cents"));

        Cursor cursor = App.DB.getExpenses(new String[] { "_id", "amount" }, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The amount is kept in cents: five dollars and five cents is 5 × 100 + 5 = 505.
        assertEquals(505, cursor.getLong(1));
        cursor.close();
    }

    /**
     * Inserts a contact with a "first last" full name and returns its id, from which the expected
     * view URI is built.
     */
    private static long addContact(String sFirst, String sLast)
    {
        ContentValues values = new ContentValues();
        values.put("firstName", sFirst);
        values.put("lastName", sLast);
        values.put("fullName", sFirst + " " + sLast);
        return App.DB.insertContact(values);
    }

    @Test
    public void searchFindsTheContactAndOpensIt()
    {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(App.initialize(app));
        long lId = addContact("Grace", "Hopper");
        addContact("Alan", "Turing");

        // The search box asks the provider for suggestions (xml/searchable)
        Cursor suggestions = app.getContentResolver().query(Uri.parse("content://" + SearchProvider.AUTHORITY + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[] { "Hopper" }, null);
        assertEquals(1, suggestions.getCount());
        assertTrue(suggestions.moveToFirst());
        // The suggestion's first text line shows the last name, a comma and then the first name.
        assertEquals("Hopper, Grace", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        suggestions.close();

        // Submitted, the query opens the search screen, which lists the contact; a click opens it
        Intent intent = new Intent(app, SearchableActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Hopper");
        SearchableActivity search = Started.activity(SearchableActivity.class, intent).setup().get();
        // The looper is run so that the screen's list is filled before its texts are collected.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = Start.texts(search.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("Hopper, Grace") && !shown.contains("Turing, Alan"));
        ListView list = search.getListView();
        // Clicking the first row must start ContactViewActivity on the contact's URI, built from
        // the id that addContact returned.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent view = shadowOf(search).getNextStartedActivity();
        assertEquals(ContactViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(lId)), view.getData());

        // Spoken, a search with one match opens the contact at once and reads it out
        intent = new Intent(app, SearchableActivity.class).setAction(SearchableActivity.SEARCH_ACTION).putExtra(SearchManager.QUERY, "Turing");
        // Started with SEARCH_ACTION and a query that has a single match, the screen starts the
        // contact view without any click.
        search = Started.activity(SearchableActivity.class, intent).setup().get();
        view = shadowOf(search).getNextStartedActivity();
        assertEquals(ContactViewActivity.class.getName(), view.getComponent().getClassName());
        // extraLaunchTTS is set on that intent.
        assertTrue(view.getBooleanExtra("extraLaunchTTS", false));
    }
}
