package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class ClSqlDatabase
{
	private Context mContext = null;
	
	public boolean mOpenValidDb = false;
	
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	
	public QueryInfo m_cLastQueryInfo = null;

    private SQLiteStatement mySql_GetClId_FromAndroidId = null;
		
	public Cursor getUserfields()
	{
		Cursor cursor = null;
		try
		{
            SQLiteQueryBuilderHelper builderHelper = new SQLiteQueryBuilderHelper(isEncrypted());
            builderHelper.setTables("userfields");
			builderHelper.setProjectionMap(sUserfieldsHashMap);

			// Column order matters: getUserfieldsArray() and createDefaultUserFields() read _id,
			// name and userindex by position 0, 1 and 2.
			String[] fields = new String[] { "_id", "name", "userindex" };
			
			// Recorded before the query runs, so it describes the last attempted query even if
			// that query throws.
			m_cLastQueryInfo = new QueryInfo("userfields", fields, null, null, null);

			cursor = builderHelper.query(mySqlDatabaseHelper, fields, null, null, null, null, null);
		}
		catch(Exception err)
		{
			Log.e("ClSqlDatabase", "getUserfields()", err);
		}
		
		return(cursor);
	}
	
	/**
	 * Returns an empty array, never null, when the query fails.
	 */
	public CL_Tables.Userfields.ClxUserField[] getUserfieldsArray()
	{	
		ArrayList<CL_Tables.Userfields.ClxUserField> list = new ArrayList<CL_Tables.Userfields.ClxUserField>();
		
		CL_Tables.Userfields.ClxUserField field = null;
		Cursor cursor = this.getUserfields();
		
		if (cursor != null)
		{
			long lId = 0;
			int nIndex = 0;
			String sName = "";
			for(boolean f = cursor.moveToFirst(); f; f = cursor.moveToNext())
			{
				lId = cursor.getLong(0);
				sName = cursor.getString(1);
				nIndex = cursor.getInt(2);
				
				field = new CL_Tables.Userfields.ClxUserField(sName, lId, nIndex);
				list.add(field);
			}
			cursor.close();
		}
		return(list.toArray(new CL_Tables.Userfields.ClxUserField[list.size()]));
	}
	
	public boolean createDefaultUserFields()
	{
		boolean fResult = false;
		
		Hashtable<Integer, Long> userfieldsIndex = new Hashtable<Integer, Long>();

		try
		{	
			Cursor cursor = this.getUserfields();
			
			String sName = "";
			long id = 0;
			int index = 0;
			
			if (cursor != null)
			{			
				// Only the userindex of each row matters. If two rows share an index, the later
				// row's id overwrites the earlier one.
				for(boolean f = cursor.moveToFirst(); f; f = cursor.moveToNext())
				{
					id = cursor.getLong(0);
					index = cursor.getInt(2);
					
					userfieldsIndex.put(index, id);
				}
				cursor.close();
			}
			
			sName = mContext.getString(R.string.user_field);
			
			// Create any of the user fields 1..9 that do not exist yet
			Long existingId = null;
			// Inserts only the missing slots. For example, with indexes 1, 2 and 5 present, it
			// inserts 3, 4, 6, 7, 8 and 9. If getUserfields() returned null, all nine are
			// inserted.
			for(int i = 1; i <= 9; i++)
			{
				existingId = userfieldsIndex.get(i);
				if (existingId == null)
				{
					ContentValues values = new ContentValues();
					values.put("userindex", i);
					// "%1" in the resource string is replaced by the slot number.
					values.put("name", sName.replace("%1", Integer.toString(i)));
					
					mySqlDatabaseHelper.insert("userfields", null, values);
				}
			}
			
			fResult = true;
		}
		catch(Exception err)
		{
			Log.e("ClSqlDatabase", "createDefaultUserFields()", err);
		}
		
		return(fResult);
	}
	
	
	public boolean updateNewnoteField()
	{
		boolean fResult = false;
		
		try
		{
			Log.d("ClSqlDatabase", "updateNewnoteField() begin");
			Cursor cursor = null;
			ContentValues values = new ContentValues();
			String[] note = null;
			long id = 0;
						
			// Selects memos whose newnote is empty or NULL. The single argument binds the empty
			// string.
			String selection = "(newnote=? OR newnote ISNULL)";
			String[] arg = { new String("") };
			
			cursor = this.getMemos(CL_Tables.Memos.MEMOS_FIELDS_ALL, selection, arg, null);

			if (cursor != null)
			{					
				for(boolean f = cursor.moveToFirst(); f; f = cursor.moveToNext())
				{
					// Relies on MEMOS_FIELDS_ALL putting the id at column 0 and the note text at
					// column 3.
					id = cursor.getLong(0);
					
					note = CL_Tables.Memos.splitNoteField(cursor.getString(3));
					
					// One ContentValues is reused for every row, so it is cleared to avoid
					// carrying keys from the previous memo.
					values.clear();
					values.put("subject", note[0]);
					values.put("newnote", note[1]);
					
					this.updateMemo(id, values);
				}
				cursor.close();
			}
			
			fResult = true;
		}
		catch(Exception err)
		{
			Log.e("ClSqlDatabase", "updateNewnoteField()", err);
		}
		
		return(fResult);
	}
	
	private static HashMap<String, String> sUserfieldsHashMap = null;
	
	/**
	 * Adds a base-qualified copy of each unqualified entry and keeps the original. For example,
	 * with base "userfields", "name"->"n" also gains "userfields.name"->"userfields.n".
	 */
	public static void addBaseNameToMap(HashMap<String, String> map, String base)
	{
		HashMap<String, String> newEntries = new HashMap<String, String>();
		String key = "";

		for(Map.Entry<String, String> entry : map.entrySet())
		{
			key = entry.getKey();
			// Keys that already contain a dot are skipped, so calling this twice does not produce
			// doubly qualified names.
			if (key.indexOf(".") < 0)
				newEntries.put(base + "." + key, base + "." + entry.getValue());
		}
		
		// Put these outside the loop to avoid read/write concurrency exception
		map.putAll(newEntries);
	}
	
	public void close()
	{
		try
		{
            checkCommitPrefs(true);

			// The compiled statement is closed while the helper is still open, before the helper
			// itself is closed.
			if (mySql_GetClId_FromAndroidId != null)
			{
				mySql_GetClId_FromAndroidId.close();
				mySql_GetClId_FromAndroidId = null;
			}

			if (mySqlDatabaseHelper != null)
			{
				// Each pass commits one nesting level of an open transaction, so uncommitted work
				// is kept rather than rolled back when the helper closes. The loop ends once
				// inTransaction() reports false.
				while(mySqlDatabaseHelper.inTransaction())
				{
					// Complete any transaction left open successfully before closing
					Log.d("ClSqlDatabase", "close() completing unfinished transaction");
                    mySqlDatabaseHelper.setTransactionSuccessful();
					mySqlDatabaseHelper.endTransaction();
				}
				
				Log.d("ClSqlDatabase", "close() closing SQL database");
				mySqlDatabaseHelper.close();
				mySqlDatabaseHelper.releaseReference();
				mySqlDatabaseHelper = null;
			}
			
			SQLiteDatabase.releaseMemory();
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "close()", e);
			
			// On failure the references are still dropped, so no later call reuses a half-closed
			// helper or statement.
			mySql_GetClId_FromAndroidId = null;	
			mySqlDatabaseHelper = null;
		}
		
		// The instance is marked invalid on every path, including after an exception.
		mOpenValidDb = false;
	}
	
	public String[] getTableList()
	{
		String[] sResult = null;
		Cursor cursor = null;
		
		try
		{
			String[] columns = new String[] { "name" };
			String selection = "type=?";
			String[] selectionArgs = new String[] { "table" };
			
			m_cLastQueryInfo = new QueryInfo("sqlite_master", columns, selection, selectionArgs, null);
			cursor = mySqlDatabaseHelper.query("sqlite_master", columns, selection, selectionArgs, null, null, null);
			
			if (cursor != null)
			{		
				int i = 0;
				
				// sResult stays null when sqlite_master has no tables or the query fails, so
				// callers must handle null rather than an empty array.
				boolean f = cursor.moveToFirst();
				if (f)
					sResult = new String[cursor.getCount()];
				
				for(; f; f = cursor.moveToNext())
				{						
					sResult[i] = cursor.getString(0);
					i++;
				}
				
				cursor.close();
				cursor = null;
			}
		}
		catch(Exception err)
		{
			Log.e("ClSqlDatabase", "getTableList()", err);
		}
		
		// Only reached with an open cursor when an exception skipped the close inside the try.
		if (cursor != null)
			cursor.close();
			
		return(sResult);
	}

	// Used for fast access to isTable() below
	private Hashtable<String, Boolean> m_hashTables = null;
	
	/**
	 * Keys are upper-cased, so isTable() matches names case-insensitively. Returns null when
	 * getTableList() found no tables or failed, so isTable() rebuilds the map on every call until
	 * a table exists.
	 */
	private Hashtable<String, Boolean> buildTableMap()
	{
		String[] tableList = getTableList();
		Hashtable<String, Boolean> hashTables = null;
		
		if (tableList != null)
		{
			hashTables = new Hashtable<String, Boolean>();
			for(String table : tableList)
				hashTables.put(table.toUpperCase(), true);
		}
		
		return(hashTables);
	}
	
	public boolean isTable(String tableName)
	{
		boolean returnValue = false;
		
		// The map is built once and cached. recreateDb() clears it so the next lookup re-reads
		// sqlite_master.
		if (m_hashTables == null)
			m_hashTables = buildTableMap();
		
		Boolean hashResult = null;
		if (m_hashTables != null)
		{
			hashResult = m_hashTables.get(tableName.toUpperCase());
			if (hashResult != null)
				returnValue = hashResult; 
		}
		
		return(returnValue);
	}
	
	public boolean isTableEmpty(String tableName)
	{
		boolean fResult = true;
		
		if (getRecordCount(tableName) > 0)
			fResult = false;
		
		return(fResult);
	}
	
	public long getRecordCount(String tableName)
	{
		return(getRecordCount(tableName, mySqlDatabaseHelper));
	}
	
	/**
	 * tableName is concatenated into the SQL, so it must be a plain table name. Any failure,
	 * including a missing table, logs and returns 0, so isTableEmpty() then reports true.
	 */
	public static long getRecordCount(String tableName, SQLiteDatabaseHelper helper)
	{
		long nCount = 0;
		
		try
		{
			Cursor cursor = helper.rawQuery("SELECT count(*) FROM " + tableName, null);
			
			if (cursor != null)
			{
				if (cursor.moveToFirst())
					nCount = cursor.getLong(0);
				cursor.close();
			}
		}
		catch(Exception err)
		{
			Log.e("ClSqlDatabase", "isTableEmpty()", err);
		}
		
		return(nCount);
	}
	
	/**
	 * Drops every listed table but recreates only contacts here. The helper is then closed and
	 * nulled before onCreate() runs. The drops run outside a transaction, so on an exception the
	 * tables already dropped stay gone and false is returned.
	 */
	public boolean recreateDb()
	{
		boolean fResult = false;
		
		try
		{
			mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS contacts");
			mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS calendar");
			mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS internal_events");
			mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS tasks");
			mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS memos");
			mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS categories");
			mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS preferences");
			mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS userfields");
			mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS deleted");
			mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS ringtones");
			mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS expenses");
			mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS history");
			mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS autocomplete");
			mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS templates");
			mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS attachments");
			mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS priorityStrings");
			
			{	
				String createCmd = "CREATE TABLE IF NOT EXISTS contacts("
								 + "autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, anniversary TEXT DEFAULT '', birthday TEXT DEFAULT '', children TEXT DEFAULT '', "
								 + "companyName TEXT DEFAULT '', displayText TEXT DEFAULT '', externalId TEXT, extraDetails TEXT DEFAULT '', firstName TEXT DEFAULT '', "
								 + "id TEXT, imAvatarLoc TEXT DEFAULT '', jobTitle TEXT DEFAULT '', lastName TEXT DEFAULT '', middleName TEXT DEFAULT '', nickname TEXT DEFAULT '', "
								 + "notes TEXT DEFAULT '', prefix TEXT DEFAULT '', spouse TEXT DEFAULT '', suffix TEXT DEFAULT '', url TEXT DEFAULT '', "
								 + "clxcategory TEXT DEFAULT '', modifiedPC INTEGER DEFAULT 0, modifiedHH INTEGER DEFAULT 0, clxdeleted INTEGER DEFAULT 0, "
								 + "addrCity1 TEXT DEFAULT '', addrCountry1 TEXT DEFAULT '', addrCustomLabel1 TEXT, addrFreeformAddress1 TEXT DEFAULT '', addrLabel1 INTEGER DEFAULT 0, "
								 + "addrState1 TEXT DEFAULT '', addrStreetAddress1 TEXT DEFAULT '', addrZipCode1 TEXT DEFAULT '', "
								 + "addrCity2 TEXT DEFAULT '', addrCountry2 TEXT DEFAULT '', addrCustomLabel2 TEXT, addrFreeformAddress2 TEXT DEFAULT '', addrLabel2 INTEGER DEFAULT 0, "
								 + "addrState2 TEXT DEFAULT '', addrStreetAddress2 TEXT DEFAULT '', addrZipCode2 TEXT DEFAULT '', "
								 + "addrCity3 TEXT DEFAULT '', addrCountry3 TEXT DEFAULT '', addrCustomLabel3 TEXT, addrFreeformAddress3 TEXT DEFAULT '', addrLabel3 INTEGER DEFAULT 0, "
								 + "addrState3 TEXT DEFAULT '', addrStreetAddress3 TEXT DEFAULT '', addrZipCode3 TEXT DEFAULT '', "
								 + "customName1 TEXT DEFAULT '', customValue1 TEXT DEFAULT '', customName2 TEXT DEFAULT '', customValue2 TEXT DEFAULT '', "
								 + "customName3 TEXT DEFAULT '', customValue3 TEXT DEFAULT '', customName4 TEXT DEFAULT '', customValue4 TEXT DEFAULT '', "
								 + "customName5 TEXT DEFAULT '', customValue5 TEXT DEFAULT '', customName6 TEXT DEFAULT '', customValue6 TEXT DEFAULT '', "
								 + "customName7 TEXT DEFAULT '', customValue7 TEXT DEFAULT '', customName8 TEXT DEFAULT '', customValue8 TEXT DEFAULT '', "
								 + "customName9 TEXT DEFAULT '', customValue9 TEXT DEFAULT '', "
								 + "emailCustomLabel1 TEXT DEFAULT '', emailLabel1 INTEGER DEFAULT 0, emailValue1 TEXT DEFAULT '', "
								 + "emailCustomLabel2 TEXT DEFAULT '', emailLabel2 INTEGER DEFAULT 0, emailValue2 TEXT DEFAULT '', "
								 + "emailCustomLabel3 TEXT DEFAULT '', emailLabel3 INTEGER DEFAULT 0, emailValue3 TEXT DEFAULT '', "
								 + "imCustomLabel1 TEXT DEFAULT '', imLabel1 INTEGER DEFAULT 0, "
								 + "imServiceProtocol1 INTEGER DEFAULT 0, imValue1 TEXT DEFAULT '', "
								 + "imCustomLabel2 TEXT DEFAULT '', imLabel2 INTEGER DEFAULT 0, "
								 + "imServiceProtocol2 INTEGER DEFAULT 0, imValue2 TEXT DEFAULT '', "
								 + "imCustomLabel3 TEXT DEFAULT '', imLabel3 INTEGER DEFAULT 0, "
								 + "imServiceProtocol3 INTEGER DEFAULT 0, imValue3 TEXT DEFAULT '', "
								 + "phoneCustomLabel1 TEXT DEFAULT '', phoneLabel1 INTEGER DEFAULT 0, phoneValue1 TEXT DEFAULT '', "
								 + "phoneCustomLabel2 TEXT DEFAULT '', phoneLabel2 INTEGER DEFAULT 0, phoneValue2 TEXT DEFAULT '', "
								 + "phoneCustomLabel3 TEXT DEFAULT '', phoneLabel3 INTEGER DEFAULT 0, phoneValue3 TEXT DEFAULT '', "
								 + "phoneCustomLabel4 TEXT DEFAULT '', phoneLabel4 INTEGER DEFAULT 0, phoneValue4 TEXT DEFAULT '', "
								 + "phoneCustomLabel5 TEXT DEFAULT '', phoneLabel5 INTEGER DEFAULT 0, phoneValue5 TEXT DEFAULT '', "
								 + "phoneCustomLabel6 TEXT DEFAULT '', phoneLabel6 INTEGER DEFAULT 0, phoneValue6 TEXT DEFAULT '', "
								 + "phoneCustomLabel7 TEXT DEFAULT '', phoneLabel7 INTEGER DEFAULT 0, phoneValue7 TEXT DEFAULT '', "
								 + "phoneCustomLabel8 TEXT DEFAULT '', phoneLabel8 INTEGER DEFAULT 0, phoneValue8 TEXT DEFAULT '', "
								 + "phoneCustomLabel9 TEXT DEFAULT '', phoneLabel9 INTEGER DEFAULT 0, phoneValue9 TEXT DEFAULT '', "
								 + "phoneCustomLabel10 TEXT DEFAULT '', phoneLabel10 INTEGER DEFAULT 0, phoneValue10 TEXT DEFAULT '', "
								 + "urlLabel1 TEXT DEFAULT '', urlURL1 TEXT DEFAULT '', "
								 + "urlLabel2 TEXT DEFAULT '', urlURL2 TEXT DEFAULT '', "
								 + "urlLabel3 TEXT DEFAULT '', urlURL3 TEXT DEFAULT '', "
								 + "pictureLocSquare BLOB, "
								 + "recordType INTEGER DEFAULT 1, "	
								 + "pictureFile TEXT, "
								 + "phoneQuickdial1 TEXT, "
								 + "phoneQuickdial2 TEXT, "
								 + "phoneQuickdial3 TEXT, "
								 + "phoneQuickdial4 TEXT, "
								 + "phoneQuickdial5 TEXT, "
								 + "phoneQuickdial6 TEXT, "
								 + "phoneQuickdial7 TEXT, "
								 + "phoneQuickdial8 TEXT, "
								 + "phoneQuickdial9 TEXT, "
								 + "phoneQuickdial10 TEXT, "
								 + "pictureFileSquare TEXT, "
								 + "version INTEGER DEFAULT 0, "
								 + "urlLabelValue1 TEXT DEFAULT '', "
								 + "urlLabelValue2 TEXT DEFAULT '', "
								 + "urlLabelValue3 TEXT DEFAULT '', "
								 
								 + "fullName TEXT DEFAULT '', "
								 + "multiCategory TEXT DEFAULT '', "
								 + "private INTEGER DEFAULT 0, "
								 + "wirelessID TEXT DEFAULT '', "
								 + "ringtoneID INTEGER DEFAULT 0, "
								 + "modifiedForAndroid INTEGER DEFAULT 0, "
								 + "androidAccountName TEXT DEFAULT '',"
								 + "androidAccountType TEXT DEFAULT '', "
								 + "multiContactIds TEXT DEFAULT '', "	
								 + "multiContactNames TEXT DEFAULT '',"
								 + "hasNote INTEGER DEFAULT 0, "
								 + "hasHistory INTEGER DEFAULT 0, "
								 + "department TEXT DEFAULT '', "
								   
								 + "addrLong1 REAL DEFAULT 0,"
								 + "addrLat1 REAL DEFAULT 0, "
								 + "addrLong2 REAL DEFAULT 0, "
								 + "addrLat2 REAL DEFAULT 0, "
								 + "addrLong3 REAL DEFAULT 0,"
								 + "addrLat3 REAL DEFAULT 0, "
								 
								 + "phoneDisplay TEXT DEFAULT '', "
								 + "addrMapType1 INTEGER DEFAULT 0, "
								 + "addrMapType2 INTEGER DEFAULT 0,"
								 + "addrMapType3 INTEGER DEFAULT 0, "
								 + "addrMapFile1 TEXT DEFAULT '', "
								 + "addrMapFile2 TEXT DEFAULT '', "
								 + "addrMapFile3 TEXT DEFAULT '',"	
								 + "addrMapFileOther1 TEXT DEFAULT '', "
								 + "addrMapFileOther2 TEXT DEFAULT '', "
								 + "addrMapFileOther3 TEXT DEFAULT '',"
								 + "hasAttachment INTEGET DEFAULT 0, "
								 + "nextActionTextA TEXT DEFAULT '', "
								 + "nextActionTextD TEXT DEFAULT '', "
								 + "nextActionTextT TEXT DEFAULT '',"
								 + "nextActionIDA INTEGER DEFAULT 0, "
								 + "nextActionIDD INTEGER DEFAULT 0, "
								 + "nextActionIDT INTEGER DEFAULT 0, "
								 
								 + "nextActionTimeA INTEGER DEFAULT 0,"
								 + "nextActionTimeD INTEGER DEFAULT 0, "
								 + "nextActionTimeT INTEGER DEFAULT 0)";
				
				mySqlDatabaseHelper.execSQL(createCmd);
			}
			
			Log.d("ClSqlDatabase", "recreateDb() closing SQL database");
			mySqlDatabaseHelper.close();
			mySqlDatabaseHelper = null;
			// Clears the cached table map, because the set of tables has just changed.
			m_hashTables = null;
			mOpenValidDb = false;
			onCreate();
			fResult = true;
		}
		catch(Exception err)
		{
			Log.e("ClSqlDatabase", "recreateDb()", err);
		}
		
		return(fResult);
	}
}
