package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Backing up the database from the logging and backup options, and restoring it when the database is lost. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest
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
    public void restoredBackupBringsBackADeletedMemo() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        long id = backedUpMemo();
        assertEquals(1, ClSqlDatabase.getBackupList(context, true, false).size());

        App.DB.deleteMemo(id);
        assertEquals(0, memos(id));

        // The database went missing: the next screen offers to restore the backup
        assertTrue(new File(App.getStorageLocationDb(context) + "db_missing.txt").createNewFile());
        restoreOnTheNextScreen();

        assertEquals(1, memos(id));
    }

    @Test
    public void restoreAfterTheStorageMovedRestoresTheDatabaseThatOpens() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        App.moveAppToLocalStorage(context);
        long id = backedUpMemo();
        App.DB.deleteMemo(id);

        // The app still looks for its database where it was before the move
        App.setLocalSetting(context, "localStorage", 0L);
        App.getStorageLocation(context, true);
        App.setLocalSetting(context, "localStorage", 1L);
        App.closeDatabase();
        restoreOnTheNextScreen();

        assertEquals(1, memos(id));
    }

    /** Adds a memo and backs the database up from the options screen; returns the memo's id. */
    private static long backedUpMemo()
    {
        ContentValues memo = new ContentValues();
        memo.put("note", "Spare key under the pot");
        long id = App.DB.insertMemo(memo);
        Started.activity(LoggingSettingsActivity.class, new Intent()).setup().get().findViewById(R.id.SettingsClickableBackupDB).performClick();
        ShadowLooper.idleMainLooper();
        return id;
    }

    /** Opens the memo list, which finds the database missing, and picks the restore it offers. */
    private static void restoreOnTheNextScreen()
    {
        Started.activity(MemosListActivity.class, MemosListActivity.getLaunchIntent(RuntimeEnvironment.getApplication())).setup();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonRestoreBackup).performClick();
        ShadowLooper.idleMainLooper();
    }

    static int memos(long id)
    {
        Cursor c = App.DB.getMemos(new String[] {"_id"}, "_id=? AND clxdeleted=0", new String[] {Long.toString(id)}, null);
        try
        {
            return c.getCount();
        }
        finally
        {
            c.close();
        }
    }
}
