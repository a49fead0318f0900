/*
 * Stand-in for SQLCipher's DatabaseErrorHandler in this project (SQLCipher's native library does
 * not load on the JVM the app is built and tested on; see sqlcipher/SQLiteDatabase). The handler
 * given to SQLiteDatabase.openOrCreateDatabase is called when Android's SQLite finds the file
 * corrupt.
 */
package net.zetetic.database;

import android.database.sqlite.SQLiteException;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public interface DatabaseErrorHandler
{
    void onCorruption(SQLiteDatabase dbObj, SQLiteException exception);
}
