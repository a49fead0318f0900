/*
 * Writes one contact, one task and one event through App.DB, using values keyed by CL_Tables'
 * column names and helpers. Each record is then read back at fixed cursor positions or through the
 * matching column helpers. Category lists go in through getNormalizedCategoryList and come out
 * wrapped in semicolons, and the closing LIKE query depends on that form.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The table contract against the schema ClSqlDatabase creates: a contact, a task and an event
 * written under CL_Tables' column names come back at the positions the screens and the syncs read,
 * and a category list in stored form is found by the category filter.
 */
@RunWith(RobolectricTestRunner.class)
public class CLTablesTest
{
    @After
    public void tearDown()
    {
        Started.end();
    }

    @Test
    public void contactTaskAndEventReadBackAtTheContractPositions()
    {
        App.initialize(RuntimeEnvironment.getApplication());
        assertNotNull("App.initialize opened no database", App.DB);

        Calendar birthday = Calendar.getInstance();
        // clear() zeroes every field, so the birthday is a bare date and compares exactly after
        // its round trip.
        birthday.clear();
        birthday.set(1815, Calendar.DECEMBER, 10);

        ContentValues contact = new ContentValues();
        contact.put("firstName", "Ada");
        contact.put("lastName", "Lovelace");
        contact.put("companyName", "Analytical Engines");
        // Phone 1 and the city of address 2 are keyed by the helper names and read back below
        // through the matching column helpers.
        contact.put(CL_Tables.ClxContacts.getPhoneValue(1), "555-0100");
        contact.put(CL_Tables.ClxContacts.getAddressCity(2), "London");
        contact.put("birthday", CL_Tables.ClxContacts.convertBirthdayAnniversary(birthday.getTime()));
        contact.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList("Business;Personal"));
        long lContactId = App.DB.insertContact(contact);
        assertTrue(lContactId > 0);

        Cursor cursor = App.DB.getContact(lContactId);
        assertTrue(cursor.moveToFirst());
        // Position 0 holds the row id that insertContact returned.
        assertEquals(lContactId, cursor.getLong(0));
        assertEquals("Ada", cursor.getString(13));
        assertEquals("Lovelace", cursor.getString(15));
        assertEquals("Analytical Engines", cursor.getString(77));
        assertEquals("555-0100", cursor.getString(CL_Tables.ClxContacts.getPhoneValueCol(1)));
        assertEquals("London", cursor.getString(CL_Tables.ClxContacts.getAddressCityCol(2)));
        // The stored form wraps every name in semicolons, so Business;Personal comes back as
        // ;Business;Personal;.
        assertEquals(";Business;Personal;", cursor.getString(127));
        // Converting the stored string back must give the same Date that went in.
        Date dateRead = CL_Tables.ClxContacts.convertBirthdayAnniversary(cursor.getString(105));
        assertEquals(birthday.getTime(), dateRead);
        cursor.close();

        // The due date comes from getUntimedDate for 31 January 2024 and must come back unchanged
        // at position 4.
        long lDueDate = CL_Tables.Tasks.getUntimedDate(2024, Calendar.JANUARY, 31);
        ContentValues task = new ContentValues();
        task.put("subject", "Send the report");
        task.put("priority", 1);
        task.put("startTimestamp", lDueDate);
        // Work;Home;Work normalizes to ;Work;Home;, dropping the repeat and keeping the first
        // order.
        task.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList("Work;Home;Work"));
        task.put("wirelessID", "T-1");
        long lTaskId = App.DB.insertTask(task);
        assertTrue(lTaskId > 0);

        cursor = App.DB.getTask(lTaskId);
        assertTrue(cursor.moveToFirst());
        assertEquals("Send the report", cursor.getString(1));
        assertEquals(1, cursor.getInt(3));
        assertEquals(lDueDate, cursor.getLong(4));
        assertEquals(";Work;Home;", cursor.getString(9));
        assertEquals("T-1", cursor.getString(17));
        cursor.close();

        ContentValues event = new ContentValues();
        event.put("subject", "Board meeting");
        // The end is 3600000 ms, one hour, after the start.
        event.put("startTimestampUTC", 1700000000000L);
        event.put("endTimestampUTC", 1700003600000L);
        event.put("location", "Room 4");
        event.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList("Business"));
        long lEventId = App.DB.insertEvent(event);
        assertTrue(lEventId > 0);

        cursor = App.DB.getEvent(lEventId);
        assertTrue(cursor.moveToFirst());
        assertEquals("Board meeting", cursor.getString(1));
        assertEquals(1700000000000L, cursor.getLong(3));
        assertEquals(1700003600000L, cursor.getLong(4));
        assertEquals("Room 4", cursor.getString(18));
        assertEquals(";Business;", cursor.getString(21));
        cursor.close();

        // The category filter matches one name between separators
        cursor = App.DB.getTasks(CL_Tables.Tasks.TASKS_FIELDS_ALL, "multiCategory LIKE ?", new String[] { "%;Home;%" }, null);
        // Because every name is wrapped in separators, %;Home;% matches Home only as a whole name,
        // and the one row found is this task.
        assertTrue(cursor.moveToFirst());
        assertEquals(lTaskId, cursor.getLong(0));
        assertEquals(1, cursor.getCount());
        cursor.close();
    }
}
