/*
 * Wraps either a plain Android SQLite database or an SQLCipher one behind one set of methods, so
 * callers can run SQL, queries and transactions without knowing which kind is open. Each
 * setDatabase overload stores its handle and sets m_bUseEncryption, and the forwarding methods
 * check that flag to pick the handle. The static openOrCreateDatabase factories build the helper
 * and call the matching setDatabase; the overloads taking a password open the encrypted kind. The
 * flag follows the most recent setDatabase call, and the other handle field is left as it was.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

public class SQLiteDatabaseHelper
{
    private static final String TAG = "SQLiteDatabaseHelper";

	/**
	 * True when the SQLCipher handle is the active one; each setDatabase overload writes it.
	 */
	public boolean m_bUseEncryption = false;

	public android.database.sqlite.SQLiteDatabase mySqlDatabase = null;
	public net.zetetic.database.sqlcipher.SQLiteDatabase mySqlDatabaseEncrypted = null;

	/**
	 * Opens or creates an encrypted database at path with the given password; corruption reports
	 * reaching the handler are logged under TAG and not rethrown.
	 */
	public static SQLiteDatabaseHelper openOrCreateDatabase(String path, String password, net.zetetic.database.sqlcipher.SQLiteDatabase.CursorFactory factory)
	{
		SQLiteDatabaseHelper myDatabase = new SQLiteDatabaseHelper();
        myDatabase.setDatabase(net.zetetic.database.sqlcipher.SQLiteDatabase.openOrCreateDatabase(path, password, factory, new net.zetetic.database.DatabaseErrorHandler() {
            @Override
            public void onCorruption(net.zetetic.database.sqlcipher.SQLiteDatabase dbObj, SQLiteException exception) {
                Log.d(TAG, exception.getLocalizedMessage());
            }
        }));
		
		return myDatabase;
	}

	/**
	 * Same as the three-argument encrypted factory, but also hands databaseHook to SQLCipher's
	 * open call.
	 */
	public static SQLiteDatabaseHelper openOrCreateDatabase(String path, String password, net.zetetic.database.sqlcipher.SQLiteDatabase.CursorFactory factory, net.zetetic.database.sqlcipher.SQLiteDatabaseHook databaseHook)
	{
		SQLiteDatabaseHelper myDatabase = new SQLiteDatabaseHelper();
		myDatabase.setDatabase(net.zetetic.database.sqlcipher.SQLiteDatabase.openOrCreateDatabase(path, password, factory, new net.zetetic.database.DatabaseErrorHandler() {
            @Override
            public void onCorruption(net.zetetic.database.sqlcipher.SQLiteDatabase dbObj, SQLiteException exception) {
                Log.d(TAG, exception.getLocalizedMessage());
            }
        }, databaseHook));
		
		return myDatabase;
	}

	/**
	 * Opens or creates an unencrypted database with the platform's default error handling and
	 * leaves the flag false.
	 */
	public static SQLiteDatabaseHelper openOrCreateDatabase(String path, SQLiteDatabase.CursorFactory factory)
	{
		SQLiteDatabaseHelper myDatabase = new SQLiteDatabaseHelper();
		myDatabase.setDatabase(SQLiteDatabase.openOrCreateDatabase(path, factory));
		return myDatabase;
	}
	
    public void close() 
    {
    	if(m_bUseEncryption)
    		mySqlDatabaseEncrypted.close();
    	else
    		mySqlDatabase.close();
		return;
    }

    public void setLocale(java.util.Locale locale) 
    {
    	if(m_bUseEncryption)
    		mySqlDatabaseEncrypted.setLocale(locale);
    	else
    		mySqlDatabase.setLocale(locale);
		return;
    }

    public void execSQL(String sql) 
    {
    	if(m_bUseEncryption)
    		mySqlDatabaseEncrypted.execSQL(sql);
    	else
    		mySqlDatabase.execSQL(sql);
		return;
    }

    public void execSQL(String sql, String[] bindArgs)
    {
    	if(m_bUseEncryption)
    	{
    		mySqlDatabaseEncrypted.execSQL(sql, bindArgs);
    	}
    	else
    	{
    		mySqlDatabase.execSQL(sql, bindArgs);
    	}
		return;
    }

    /**
     * Uses the plain handle whatever the flag says, so it serves only helpers set up with the
     * plain database; compileStatementEncrypted is the SQLCipher counterpart.
     */
    public SQLiteStatement compileStatement(String sql) throws android.database.SQLException 
    {
    	return mySqlDatabase.compileStatement(sql);
    }

    /**
     * Returns SQLCipher's own statement type, which is not the
     * android.database.sqlite.SQLiteStatement returned above, so the two cannot share one method.
     */
    net.zetetic.database.sqlcipher.SQLiteStatement compileStatementEncrypted(String query) throws android.database.SQLException
    {
    	return mySqlDatabaseEncrypted.compileStatement(query);
    }
    
    public Cursor rawQuery(String sql, String[] selectionArgs)
    {
		if(m_bUseEncryption)
			return mySqlDatabaseEncrypted.rawQuery(sql, selectionArgs);
		else
			return mySqlDatabase.rawQuery(sql, selectionArgs);
    }
    
    public long insert(String table, String nullColumnHack, ContentValues values)
    {
		if(m_bUseEncryption)
			return mySqlDatabaseEncrypted.insert(table, nullColumnHack, values);
		else
			return mySqlDatabase.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
		if(m_bUseEncryption)
			return mySqlDatabaseEncrypted.update(table, values, whereClause, whereArgs);
		else
			return mySqlDatabase.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs)
    {
		if(m_bUseEncryption)
			return mySqlDatabaseEncrypted.delete(table, whereClause, whereArgs);
		else
			return mySqlDatabase.delete(table, whereClause, whereArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit)
    {
		if(m_bUseEncryption)
			return mySqlDatabaseEncrypted.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		else
			return mySqlDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }    
    
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy)
    {
		if(m_bUseEncryption)
			return mySqlDatabaseEncrypted.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		else
			return mySqlDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }    
    
    /**
     * Transactions follow the platform pattern: beginTransaction, then setTransactionSuccessful
     * once the work succeeds, then endTransaction in a finally block. endTransaction commits only
     * if the transaction was marked successful and otherwise rolls back.
     */
    public void beginTransaction()
    {
		if(m_bUseEncryption)
			mySqlDatabaseEncrypted.beginTransaction();
		else
			mySqlDatabase.beginTransaction();
		return;
    }
    
    public void endTransaction()
    {
		if(m_bUseEncryption)
			mySqlDatabaseEncrypted.endTransaction();
		else
			mySqlDatabase.endTransaction();
		return;
    }
    
    public void setTransactionSuccessful()
    {
		if(m_bUseEncryption)
			mySqlDatabaseEncrypted.setTransactionSuccessful();
		else
			mySqlDatabase.setTransactionSuccessful();
		return;
    }
    
    public boolean inTransaction()
    {
		if(m_bUseEncryption)
			return mySqlDatabaseEncrypted.inTransaction();
		else
			return mySqlDatabase.inTransaction();
    }
    
    public boolean isOpen()
    {
		if(m_bUseEncryption)
			return mySqlDatabaseEncrypted.isOpen();
		else
			return mySqlDatabase.isOpen();
    }

	/**
	 * Drops one reference held on the active database object, which closes itself when its
	 * reference count reaches zero.
	 */
	public void releaseReference()
	{
		if(m_bUseEncryption)
			mySqlDatabaseEncrypted.releaseReference();
		else
			mySqlDatabase.releaseReference();
		return;
	}
	
	/**
	 * Only the plain field and the flag change; an earlier encrypted handle stays in its field but
	 * is no longer used by the forwarding methods.
	 */
	public void setDatabase(android.database.sqlite.SQLiteDatabase database)
	{
		mySqlDatabase = database;
		m_bUseEncryption = false;
	}
	
	public void setDatabase(net.zetetic.database.sqlcipher.SQLiteDatabase database)
	{
		mySqlDatabaseEncrypted = database;
		m_bUseEncryption = true;
	}
	
	public boolean useEncryption()
	{
		return m_bUseEncryption;
	}
}
