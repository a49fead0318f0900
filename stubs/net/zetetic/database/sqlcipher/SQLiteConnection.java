/*
 * Stand-in for SQLCipher's SQLiteConnection in this project (see SQLiteDatabase): the connection a
 * SQLiteDatabaseHook is handed while a database opens. executeRaw runs its statement on the
 * Android database underneath. A SQLCipher-only pragma (cipher_migrate and the like) is one that
 * SQLite does not know, and SQLite ignores it.
 */
package net.zetetic.database.sqlcipher;

import android.database.Cursor;
import android.os.CancellationSignal;

public final class SQLiteConnection
{
    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteConnection(android.database.sqlite.SQLiteDatabase db)
    {
        this.db = db;
    }

    /**
     * Runs sql with bindArgs (null for none) to its end, whether it returns rows or not.
     */
    public void executeRaw(String sql, Object[] bindArgs, CancellationSignal cancellationSignal)
    {
        String[] args = null;
        if (bindArgs != null)
        {
            args = new String[bindArgs.length];
            for (int i = 0; i < bindArgs.length; i++)
                args[i] = bindArgs[i] == null ? null : bindArgs[i].toString();
        }
        Cursor cursor = db.rawQuery(sql, args, cancellationSignal);
        try
        {
            while (cursor.moveToNext())
                ;
        }
        finally
        {
            cursor.close();
        }
    }
}
