/*
 * Stand-in for SQLCipher's SQLiteQueryBuilder in this project (see SQLiteDatabase): builds and runs
 * queries on the stand-in database by handing each call on to Android's SQLiteQueryBuilder.
 */
package net.zetetic.database.sqlcipher;

import android.database.Cursor;

import java.util.Map;

public final class SQLiteQueryBuilder
{
    private final android.database.sqlite.SQLiteQueryBuilder builder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String tables)
    {
        builder.setTables(tables);
    }

    public void setProjectionMap(Map<String, String> columnMap)
    {
        builder.setProjectionMap(columnMap);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
            String groupBy, String having, String sortOrder, String limit)
    {
        return builder.query(db.db, projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
            String groupBy, String having, String sortOrder)
    {
        return builder.query(db.db, projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
    }

    public String buildUnionQuery(String[] subQueries, String sortOrder, String limit)
    {
        return builder.buildUnionQuery(subQueries, sortOrder, limit);
    }

    /**
     * selectionArgs are bound when the query runs, not written into the text, so they play no
     * part here.
     */
    public String buildQuery(String[] projectionIn, String selection, String[] selectionArgs, String groupBy,
            String having, String sortOrder, String limit)
    {
        return builder.buildQuery(projectionIn, selection, groupBy, having, sortOrder, limit);
    }
}
