/*
 * Stand-in for SQLCipher's SQLiteDatabaseHook in this project (see SQLiteDatabase). The hook given
 * to SQLiteDatabase.openOrCreateDatabase gets preKey before the key is checked and postKey after
 * it has been accepted, each with the connection just opened.
 */
package net.zetetic.database.sqlcipher;

public interface SQLiteDatabaseHook
{
    void preKey(SQLiteConnection connection);

    void postKey(SQLiteConnection connection);
}
