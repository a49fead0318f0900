/*
 * Stand-in for SQLCipher's SQLiteStatement in this project (see SQLiteDatabase): a compiled
 * statement of the stand-in database, handing each call on to Android's SQLiteStatement.
 */
package net.zetetic.database.sqlcipher;

public final class SQLiteStatement
{
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement)
    {
        this.statement = statement;
    }

    public void bindLong(int index, long value)
    {
        statement.bindLong(index, value);
    }

    /**
     * The first column of the first row; throws SQLiteDoneException when there is no row.
     */
    public long simpleQueryForLong()
    {
        return statement.simpleQueryForLong();
    }

    public void close()
    {
        statement.close();
    }
}
