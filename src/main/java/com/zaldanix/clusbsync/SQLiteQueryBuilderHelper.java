/*
 * Chooses once, at construction, between the platform's and SQLCipher's query builder. Table,
 * projection, query and query-building calls are then forwarded to the chosen builder. The query
 * methods read the matching handle field straight from a SQLiteDatabaseHelper, so the flag given
 * here must agree with that helper's useEncryption().
 */
package com.zaldanix.clusbsync;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.Map;

public class SQLiteQueryBuilderHelper 
{
    /**
     * Fixed for the object's life; only the builder matching it is created, and the other stays
     * null.
     */
    protected boolean m_bUseEncryption = false;
	protected SQLiteQueryBuilder m_qb = null;
	protected net.zetetic.database.sqlcipher.SQLiteQueryBuilder m_qbEncrypted = null;
	
	public SQLiteQueryBuilderHelper(boolean bUseEncryption)
    {
		m_bUseEncryption = bUseEncryption;
		if(m_bUseEncryption)
			m_qbEncrypted = new net.zetetic.database.sqlcipher.SQLiteQueryBuilder();
		else
			m_qb = new SQLiteQueryBuilder();
    }

    public void setTables(String tables)
    {
		if(m_bUseEncryption)
			m_qbEncrypted.setTables(tables);
		else
			m_qb.setTables(tables);
    }

    public void setProjectionMap(Map<String, String> columnMap)
    {
		if(m_bUseEncryption)
			m_qbEncrypted.setProjectionMap(columnMap);
		else
			m_qb.setProjectionMap(columnMap);
    }
    
    /**
     * The database argument must hold a handle of the same kind as this builder, since only that
     * field is read.
     */
    public Cursor query(SQLiteDatabaseHelper db, String[] projectionIn, 
            String selection, String[] selectionArgs, String groupBy,
            String having, String sortOrder, String limit)
    {
		if(m_bUseEncryption)
			return m_qbEncrypted.query(db.mySqlDatabaseEncrypted, projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit);
		else
			return m_qb.query(db.mySqlDatabase, projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    public Cursor query(SQLiteDatabaseHelper db, String[] projectionIn,
            String selection, String[] selectionArgs, String groupBy,
            String having, String sortOrder)
    {
		if(m_bUseEncryption)
			return m_qbEncrypted.query(db.mySqlDatabaseEncrypted, projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
		else
			return m_qb.query(db.mySqlDatabase, projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
    }
    
    public String buildUnionQuery(String[] subQueries, String sortOrder,
            String limit)
    {
		if(m_bUseEncryption)
			return m_qbEncrypted.buildUnionQuery(subQueries, sortOrder, limit);
		else
			return m_qb.buildUnionQuery(subQueries, sortOrder, limit);
    }
    
    /**
     * SQLCipher's buildQuery takes an extra argument after the selection; it is passed null here
     * so both kinds share one signature.
     */
    public String buildQuery(String[] projectionIn, String selection, String groupBy,
            String having, String sortOrder, String limit)
    {
		if(m_bUseEncryption)
			return m_qbEncrypted.buildQuery(projectionIn, selection, null, groupBy, having, sortOrder, limit);
		else
			return m_qb.buildQuery(projectionIn, selection, groupBy, having, sortOrder, limit);
    }
}
