/*
 * Drives App's static entry points against Robolectric's application context. Each test checks the
 * results through App.DB, App's preference getters, the backup files App writes, or the toast a
 * started service shows. App.DB is a static field that every test here reads, and each test ends
 * in Started.end().
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The hub every screen starts through: App.initialize opens the database, preferences set through
 * App are the ones App.DB reads (and keeps), screen themes fall back to the theme of all screens,
 * and a restore picks the newest real backup.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    @After
    public void tearDown()
    {
        Started.end();
    }

    @Test
    public void initializeOpensTheDatabaseThatKeepsPreferencesSetThroughApp()
    {
        Context context = RuntimeEnvironment.getApplication();

        // Calling initialize twice returns true both times and leaves the same App.DB instance in
        // place, so screens that each call it share one open database.
        assertTrue(App.initialize(context));
        ClSqlDatabase db = App.DB;
        assertNotNull(db);
        assertTrue(App.initialize(context));
        assertSame("a second initialize opened another database", db, App.DB);

        // The three setters come in forms with and without a context, and all of them land in
        // App.DB. The value 600000 ms is ten minutes.
        App.setPrefStr("languageCode", "fr");
        App.setPrefLong(context, "snoozeTime", 600000L);
        App.setPrefBool("todayShowOverdue", true);

        assertEquals("fr", App.DB.getPrefStr("languageCode", null));
        assertEquals(600000L, App.DB.getPrefLong("snoozeTime", 0));
        assertTrue(App.DB.getPrefBool("todayShowOverdue", false));

        // Reopened from its file, the database still has them
        App.closeDatabase();
        assertTrue(App.openDatabase(context));
        assertEquals("fr", App.DB.getPrefStr("languageCode", null));
        // The one-argument App.getPrefLong reads the same stored value that App.DB.getPrefLong
        // returned before the reopen.
        assertEquals(600000L, App.getPrefLong("snoozeTime"));
    }

    @Test
    public void screenThemeFallsBackToTheThemeOfAllScreens()
    {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(App.initialize(context));

        // With only the all-screens theme saved, a screen that has no entry of its own gets that
        // theme.
        App.saveTheme(context, App.THEME_KEY_ALL, R.style.CLTheme_Black);
        assertEquals(R.style.CLTheme_Black, App.loadTheme(context, Activity.class, 0));

        // A screen saved without a theme (0) keeps none
        App.saveTheme(context, Activity.class, 0, 0);
        assertEquals(0, App.loadTheme(context, Activity.class, 0));

        // After clearThemes the screen's own 0 entry no longer applies, and the all-screens theme
        // comes back.
        App.clearThemes(context);
        assertEquals(R.style.CLTheme_Black, App.loadTheme(context, Activity.class, 0));
    }

    @Test
    public void latestBackupLeavesOutTheCopyMadeBeforeAnOpen() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(App.initialize(context));

        assertTrue(App.backupDatabase(context, "clusbsync-manual.db"));
        File fileManual = new File(App.getStorageLocationBackups(context) + "clusbsync-manual.db");
        // The manual copy is made a minute (60000 ms) older than the next copy. It can only come
        // out as the latest because the newer copy named with _openbackup is left out.
        fileManual.setLastModified(System.currentTimeMillis() - 60000);
        assertTrue(App.backupDatabase(context, App.getBaseDatabaseNameNoExtension(context) + "_openbackup.db"));

        assertEquals(fileManual.getAbsolutePath(), App.findLatestBackup(context));
    }

    @Test
    public void mountServiceWaitsOutItsDelayWithoutHoldingTheMainThread()
    {
        // mount_Unmount_USB queues a MountService start. The test takes that intent from the
        // shadow application and runs create and startCommand itself.
        DejaLink.mount_Unmount_USB(RuntimeEnvironment.getApplication());
        Started.service(MountService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);

        // The start returns at once; the mount and its message come a second later
        assertNull(ShadowToast.getTextOfLatestToast());
        // Advancing the main looper by one second runs the delayed work, and that work shows the
        // toast.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
