/*
 * Writes a row into a password-protected database file, shows that a different password is
 * refused, then reads the row back with the first password. The file sits in the application's
 * files directory, so every open in the test points at the same database. The read goes through
 * SQLiteQueryBuilderHelper, built with the database's own useEncryption flag, so it takes the same
 * encrypted path as the writes.
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The encrypted-database path (SQLiteDatabaseHelper with a password, on the SQLCipher stand-in in
 * stubs/): a database reopened with its password gives its rows back, and another password does
 * not open it.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptedDatabaseTest
{
    @Test
    public void reopensWithItsPasswordOnly()
    {
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "zaldanix_enc.db").getPath();

        // A non-null password makes openOrCreateDatabase open the encrypted kind, which
        // useEncryption confirms next.
        SQLiteDatabaseHelper db = SQLiteDatabaseHelper.openOrCreateDatabase(path, "first secret", null);
        assertTrue(db.useEncryption());
        db.execSQL("CREATE TABLE memos (autoid INTEGER PRIMARY KEY AUTOINCREMENT, subject TEXT)");
        ContentValues values = new ContentValues();
        values.put("subject", "Call the bank");
        db.insert("memos", null, values);
        // Closing first means the wrong-password attempt opens the file afresh instead of reusing
        // this handle.
        db.close();

        try
        {
            // A different password must throw SQLiteException; if the open returns instead, fail
            // ends the test.
            SQLiteDatabaseHelper.openOrCreateDatabase(path, "another secret", null);
            fail("a database opened with another password");
        }
        catch (SQLiteException expected)
        {
        }

        db = SQLiteDatabaseHelper.openOrCreateDatabase(path, "first secret", null);
        SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(db.useEncryption());
        qb.setTables("memos");
        // The null arguments apply no selection, grouping or order, so every row of memos is
        // returned.
        Cursor cursor = qb.query(db, new String[] { "subject" }, null, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Call the bank", cursor.getString(0));
        // A count of 1 shows the single insert was stored once and the refused open added nothing.
        assertEquals(1, cursor.getCount());
        cursor.close();
        db.close();
    }
}
