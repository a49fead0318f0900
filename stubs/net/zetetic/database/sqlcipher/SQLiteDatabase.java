/*
 * Stand-in for SQLCipher's SQLiteDatabase in this project. SQLCipher needs its own native library,
 * which does not load on the JVM the app is built and tested on, so this class hands every call on
 * to android.database.sqlite.SQLiteDatabase.
 *
 * IT STORES THE DATA UNENCRYPTED: anyone who can read the file can read the data.
 *
 * What it keeps of SQLCipher is that a database made with one key opens with that key only: a
 * check value derived from the key is written into the file's own header (PRAGMA application_id)
 * when the file is made, so it goes along when the file is copied, backed up or renamed. Opening
 * with another key, or opening a plain file that was not made here, throws a SQLiteException.
 */
package net.zetetic.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;

import net.zetetic.database.DatabaseErrorHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class SQLiteDatabase
{
    /**
     * Makes the cursors of a query; handed as it is to Android's database.
     */
    public interface CursorFactory extends android.database.sqlite.SQLiteDatabase.CursorFactory
    {
    }

    /** The Android database every call goes to (read by SQLiteQueryBuilder). */
    android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase()
    {
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory,
            DatabaseErrorHandler errorHandler)
    {
        return openOrCreateDatabase(path, password, factory, errorHandler, null);
    }

    /**
     * Opens the file at path, making it when it is missing or empty, and checks password against
     * the key it was made with. errorHandler (may be null) hears of a corrupt file; hook (may be
     * null) runs before and after the key check.
     */
    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory,
            final DatabaseErrorHandler errorHandler, SQLiteDatabaseHook hook)
    {
        boolean bExisted = new File(path).length() > 0;
        final SQLiteDatabase database = new SQLiteDatabase();
        database.db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory, errorHandler == null ? null
                : dbObj -> errorHandler.onCorruption(database, new SQLiteDatabaseCorruptException("database is corrupt: " + path)));

        SQLiteConnection connection = new SQLiteConnection(database.db);
        if (hook != null)
            hook.preKey(connection);

        int iCheck = keyCheck(password);
        // A pragma takes no bound parameters; its value is the number computed here.
        if (!bExisted)
            database.db.execSQL("PRAGMA application_id = " + iCheck);
        else if (DatabaseUtils.longForQuery(database.db, "PRAGMA application_id", null) != iCheck)
        {
            database.db.close();
            throw new SQLiteException("file is not a database: the key does not open " + path);
        }

        if (hook != null)
            hook.postKey(connection);
        return database;
    }

    /**
     * A non-zero 32-bit value from the SHA-256 of a fixed salt and the key; a plain file has 0.
     */
    private static int keyCheck(String password)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("net.zetetic stand-in key check:".getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
            int iCheck = ((hash[0] & 0xff) << 24) | ((hash[1] & 0xff) << 16) | ((hash[2] & 0xff) << 8) | (hash[3] & 0xff);
            return iCheck == 0 ? 1 : iCheck;
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public void close()
    {
        db.close();
    }

    public void releaseReference()
    {
        db.releaseReference();
    }

    public boolean isOpen()
    {
        return db.isOpen();
    }

    public void setLocale(Locale locale)
    {
        db.setLocale(locale);
    }

    public void execSQL(String sql)
    {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs)
    {
        db.execSQL(sql, bindArgs);
    }

    public SQLiteStatement compileStatement(String sql)
    {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs)
    {
        return db.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values)
    {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs)
    {
        return db.delete(table, whereClause, whereArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy, String limit)
    {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy)
    {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public void beginTransaction()
    {
        db.beginTransaction();
    }

    public void setTransactionSuccessful()
    {
        db.setTransactionSuccessful();
    }

    public void endTransaction()
    {
        db.endTransaction();
    }

    public boolean inTransaction()
    {
        return db.inTransaction();
    }
}
