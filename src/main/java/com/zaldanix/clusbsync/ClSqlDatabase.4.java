package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import java.util.ArrayList;

/**
 * Wraps the app's SQLite helper: routes inserts by URI match code to a named table, falls back to
 * registered TableBase objects for other URIs, and runs count queries against either the plain or
 * the SQLCipher-encrypted database.
 */
public class ClSqlDatabase 
{
	private static final UriMatcher sUriMatcher;
	/**
	 * Static, so the timestamp is shared by every instance; 0 means no calendar or internal event
	 * insert since the class was loaded.
	 */
	public static long LAST_INTERNAL_EVENT_CHANGE = 0; // Time of the last insert into events or internal events
	
	static
	{
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	}
	public static long sLogLevel = 1;
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	private Context mContext = null;
	
	private ArrayList<TableBase> m_arrayTables = new ArrayList<TableBase>();
	
	private String mDeviceIdStr = "";
	long mMemosCnt = 0;
	long mTasksCnt = 0;
	long mEventsCnt = 0;
	long mInternalEventsCnt = 0;
	long mContactsCnt = 0;
	
	/**
	 * Order matters: prefs are cached before any are read, all writes sit inside one transaction,
	 * and the commit runs only after endTransaction.
	 */
	private void loadPrefs ()
	{
		TelephonyManager telephonyManager = null;
		String szValue = null;
		
		cachePrefs ();
		
		beginTransaction();
		
		// Get the device id
		telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			try
			{
				// getDeviceId can throw when the app lacks phone-state permission; any exception
				// falls back to the placeholder string.
				mDeviceIdStr = telephonyManager.getDeviceId();
			}
			catch(Exception err)
			{
				mDeviceIdStr = "<no device id>";
			}
		}
		else
			mDeviceIdStr = "<no device id>";
		
		App.setPrefStr("deviceId", mDeviceIdStr);

		// Set the log level
		sLogLevel = setPrefLong("logging", 0, true);
		
		App.setPrefLong("versionCode", Utility.getVersionCode(mContext)); // Update the version code
		App.setPrefLong("newAndroidCalendar", 1); // Always set, regardless of what it's already set to
		
		// The values below are stored only when missing or empty, so they keep what was seen on
		// the first run. sqliteVersion at the end is rewritten every time, so after a system
		// update the two can differ.
		szValue = App.getPrefStr("sqliteVersionOriginal", "");
		if(szValue == null || szValue.length() == 0)
			App.setPrefStr("sqliteVersionOriginal", getSQLVersion());
		
		szValue = App.getPrefStr("brand", "");
		if(szValue == null || szValue.length() == 0)
			App.setPrefStr("brand", Build.BRAND);
		
		szValue = App.getPrefStr("device", "");
		if(szValue == null || szValue.length() == 0)
			App.setPrefStr("device", Build.DEVICE);
		
		szValue = App.getPrefStr("model", "");
		if(szValue == null || szValue.length() == 0)
			App.setPrefStr("model", Build.MODEL);
		
		szValue = App.getPrefStr("manufacturer", "");
		if(szValue == null || szValue.length() == 0)
		{
			// Manufacturer is only read from ClxBuild on DONUT or later; older releases store
			// "Unknown".
			if (App.GetSdkVersion() >= Build.VERSION_CODES.DONUT)
				App.setPrefStr("manufacturer", ClxBuild.MANUFACTURER);
			else
				App.setPrefStr("manufacturer", "Unknown");
		}
		
		szValue = App.getPrefStr("OSVersion", "");
		if(szValue == null || szValue.length() == 0)
			App.setPrefStr("OSVersion", Build.VERSION.RELEASE);
		
		szValue = App.getPrefStr("SDKVersion", "");
		if(szValue == null || szValue.length() == 0)
			App.setPrefStr("SDKVersion", Integer.toString(App.GetSdkVersion()));

		szValue = App.getPrefStr("uniqueDeviceID", "");
		if(szValue == null || szValue.length() == 0)
			App.setPrefStr("uniqueDeviceID", DejaLink.getUniqueDeviceID(mContext));
		
		App.setPrefStr("sqliteVersion", getSQLVersion()); // Always set this
		
		String szStorageDBPath = App.getStorageLocationDb(mContext);
		// The storage path is joined directly to the file name, so it is expected to end with a
		// separator; an empty path skips the file.
		if(szStorageDBPath != null && szStorageDBPath.length() > 0)
			Utility.stringToFile(szStorageDBPath + "dbinfo.txt", getSQLVersion()); // Put the sqlite version in a text file
		
		// On a Nook, show the manual sync option and sync manually
		if(App.isNook())
		{
			App.setPrefLong("showManualSyncOption", 1);
			App.setPrefLong("manualSync", 1);
		}
		
		// If this is a Motorola device running 3.0+ and the MTP sync mode has not been set yet,
		// or this is a Nook HD, then set the MTP sync mode to 1.
		if((App.isMotorola() && App.GetSdkVersion() >= Build.VERSION_CODES.HONEYCOMB && App.getPrefLong("mtpSyncMode", -1) == -1) ||
			App.isNookHD())
		{
			App.setPrefLong("mtpSyncMode", 1);
			DejaLink.isWPDSupported(true);
		}
		
		// BlackBerry devices
		if(App.isBlackBerry(getContext()))
		{
			// Defaults to 8 when unset; only 6 and 7 are rewritten to 1, and other values are
			// kept.
			long lSyncType = App.getPrefLong("syncType", 8);
			
			// Sync types 7 and 6 are not allowed here
			if(lSyncType == 7 || lSyncType == 6)
				App.setPrefLong("syncType", 1);
			
			App.setPrefLong("syncAndroidContactsToPC", 0);
			App.setPrefLong("manualSync", 1);
		}

		// If push sync is not available on this device then always disable it.
		if(!DejaLink.isPushSyncAvailable(getContext()))
			App.setPrefLong("pushSync", 0);
		
		endTransaction();
		
		ClxSimpleDateFormat.m_bUseISODate = App.getPrefLong("useISODates", 0) == 1 ? true : false;
		
		checkCommitPrefs(true); // Commit any preference changes
	}
	
	/**
	 * Also refreshes the count fields as a side effect. A failed count shows as -1 rather than
	 * aborting. Only an exception cuts the message short and appends its text.
	 */
	public String getSummaryStr()
	{
		String szMessage = "";
		
		try
		{
			mMemosCnt = getAutoIdCount ("memos");
			mTasksCnt = getAutoIdCount ("tasks"); 
			mEventsCnt = getAutoIdCount ("calendar"); 
			// internal_events has no autoid column, so it is counted by _id.
			mInternalEventsCnt = getIdCount ("internal_events");
			mContactsCnt = getAutoIdCount ("contacts"); 
			
			szMessage = "\n" + mContext.getText(R.string.Memos) + ":" + Long.toString(mMemosCnt);
			szMessage += "\n" + mContext.getText(R.string.Tasks) + ":" + Long.toString(mTasksCnt);
			szMessage += "\n" + mContext.getText(R.string.Events) + ":" + Long.toString(mEventsCnt);
			szMessage += "  (" + Long.toString(mInternalEventsCnt) + ") ";
			szMessage += "\n(" + mContext.getText(R.string.Contacts) + ":" + Long.toString(mContactsCnt) + ")";
		}
		catch(Exception err)
		{
			Log.e("ClSqlDatabase", "ClSqlDatabase::getSummaryStr failed", err);
			szMessage += err.getLocalizedMessage();
		}
		
		return szMessage;
	}

	/**
	 * Returns -1 on any failure so callers can tell an error from an empty table. The table name
	 * is concatenated into the SQL, so it must be a known table name.
	 */
	public long getAutoIdCount(String szTable)
	{
		long lCount = 0;
		
		try
		{
			String szSql = "SELECT COUNT(autoid) as total FROM " + szTable;
			
			if(isEncrypted())
			{
				net.zetetic.database.sqlcipher.SQLiteStatement stmt = mySqlDatabaseHelper.compileStatementEncrypted(szSql);
				lCount = stmt.simpleQueryForLong();
				stmt.close();
			}
			else
			{
				SQLiteStatement stmt = mySqlDatabaseHelper.compileStatement(szSql);
				lCount = stmt.simpleQueryForLong();
				stmt.close();
			}
		}
		catch(Exception err)
		{
			Log.e("ClSqlDatabase", "getCount failed", err);
			lCount = -1;
		}
		
		return lCount;
	}

	public long getIdCount(String szTable)
	{
		long lCount = 0;
		
		try
		{
			String szSql = "SELECT COUNT(_id) as total FROM " + szTable;
			
			if(isEncrypted())
			{
				net.zetetic.database.sqlcipher.SQLiteStatement stmt = mySqlDatabaseHelper.compileStatementEncrypted(szSql);
				lCount = stmt.simpleQueryForLong();
				stmt.close();
			}
			else
			{
				SQLiteStatement stmt = mySqlDatabaseHelper.compileStatement(szSql);
				lCount = stmt.simpleQueryForLong();
				stmt.close();
			}
		}
		catch(Exception err)
		{
			Log.e("ClSqlDatabase", "getCount failed", err);
			lCount = -1;
		}
		
		return lCount;
	}
	
	/**
	 * Unlike getAutoIdCount, this returns 0 on failure. A null szWhere counts every row;
	 * sargsWhere must supply one value per ? in szWhere.
	 */
	public long getRecordCount(String szTableName, String szWhere, String[] sargsWhere)
	{
		long lCount = 0;
		Cursor cursor = null;
		
		try
		{
			// Tables without an autoid column are counted by their own key column.
			String szKey = "autoid";
			
			if(szTableName.equalsIgnoreCase("internal_events"))
				szKey = "_id";
			else if(szTableName.equalsIgnoreCase("history"))
				szKey = "_id";
			else if(szTableName.equalsIgnoreCase("expense_methods"))
				szKey = "_id";
			else if(szTableName.equalsIgnoreCase("expense_currency"))
				szKey = "_id";
			else if(szTableName.equalsIgnoreCase("expense_types"))
				szKey = "_id";
			else if(szTableName.equalsIgnoreCase("preferences"))
				szKey = "id";

			String szSql = "SELECT COUNT(" + szKey + ") FROM " + szTableName;

			if(szWhere != null)
				szSql += " WHERE " + szWhere;
			
			cursor = this.mySqlDatabaseHelper.rawQuery(szSql, sargsWhere);
			if(cursor != null)
			{
				if(cursor.moveToFirst())
					lCount = cursor.getLong(0);
				
				cursor.close();
			}
		}
		catch(Exception err)
		{
			Log.e("ClSqlDatabase", "getRecordCount(" + szTableName + ") failed", err);
		}
		
		return lCount;
	}
	
	public long getInternalEventRecordCount(String strWhere, String[] strWhereValues)
	{
		long lCount = 0;
		Cursor cursor = null;
		
		try
		{
			String szSql = "SELECT COUNT(_id) FROM internal_events";

			if(strWhere != null)
				szSql += " WHERE " + strWhere;
			
			cursor = this.mySqlDatabaseHelper.rawQuery(szSql, strWhereValues);
			if(cursor != null)
			{
				if(cursor.moveToFirst())
					lCount = cursor.getLong(0);
				
				cursor.close();
			}
		}
		catch(Exception err)
		{
			Log.e("ClSqlDatabase", "getInternalEventRecordCount()", err);
		}
		
		return lCount;
	}
	
	public long getRecordCountForExcludedCategories(String szTableName, ArrayList<String> arrayCategories)
	{
		return getRecordCountForExcludedCategories(szTableName, arrayCategories, 0);
	}

	/**
	 * sinceDate <= 0 means no date filter; a null or empty category list means no category filter.
	 */
	public long getRecordCountForExcludedCategories(String szTableName, ArrayList<String> arrayCategories, long sinceDate)
	{
		long lCount = 0;
		Cursor cursor = null;
		String strID = szTableName.contentEquals("history")?"_id":"autoid";
		ArrayList<String> arrayStrings = new ArrayList<String>();
		String szMultiCategoryField = "multicategory";
		
		try
		{
			String szSql = "SELECT COUNT(" + strID + ") FROM " + szTableName;
			String  szWhere = null;
			String[] sArgs = null;
			
			if(arrayCategories != null && arrayCategories.size() > 0)
			{
				String szCategoryField = "clxcategory";

				// Example for ["Work","Home"]: (clxcategory ISNULL) OR ((clxcategory!=? AND
				// multicategory NOT LIKE ?) AND (clxcategory!=? AND multicategory NOT LIKE ?))
				// with args Work, %;Work;%, Home, %;Home;%. A row with a NULL multicategory and a
				// set clxcategory fails, because NOT LIKE on NULL is not true.
				szWhere = "(" + szCategoryField + " ISNULL) OR (";
				for(int i = 0; i < arrayCategories.size(); i++)
				{
					if(i > 0)
						szWhere += " AND ";
					
					szWhere += "(" + szCategoryField + "!=? AND " + szMultiCategoryField + " NOT LIKE ?)";
					arrayStrings.add(arrayCategories.get(i));
					// Assumes multicategory is stored with ';' on both sides of each name, e.g.
					// ";Work;Home;". That way "%;Work;%" does not match ";Workshop;".
					arrayStrings.add("%;" + arrayCategories.get(i) + ";%"); // Make sure it isn't embedded with a category that has this text in it
				}
				szWhere += ")";
			}
			
			// The date argument is added after all category arguments, matching the placeholder
			// order once the category clause is wrapped in parentheses.
			if(sinceDate > 0)
			{
				if(szWhere != null)
					szWhere = "(" + szWhere + ") AND ";
				else
					szWhere = "";
				
				szWhere += "(modifiedHH>?)";
				arrayStrings.add(Long.toString(sinceDate));
			}
			
			if(arrayStrings.size() > 0)
				sArgs = arrayStrings.toArray(new String[arrayStrings.size()]);
			
			if(szWhere != null)
				szSql += " WHERE " + szWhere;
			
			cursor = this.mySqlDatabaseHelper.rawQuery(szSql, sArgs);
			if(cursor != null)
			{
				if(cursor.moveToFirst())
					lCount = cursor.getLong(0);
				
				cursor.close();
			}
		}
		catch(Exception err)
		{
			Log.e("ClSqlDatabase", "getRecordCount(" + szTableName + ") failed", err);
		}
		
		return lCount;
	}

	
	/**
	 * Returns -1 when the helper is null, the URI matches nothing, or the insert throws. The
	 * exception is logged, not rethrown.
	 */
	public long insert(Uri uri, ContentValues initialValues)
	{
		long rowId = -1;
		
		try
		{
			if(this.mySqlDatabaseHelper != null)
			{
				switch (sUriMatcher.match(uri)) 
				{
				case 1:
					rowId = this.mySqlDatabaseHelper.insert("memos", "note", initialValues);
					break;
				
				case 3:
					rowId = this.mySqlDatabaseHelper.insert("tasks", "subject", initialValues);
					break;
					
				// Calendar inserts also stamp LAST_INTERNAL_EVENT_CHANGE, not only internal_events
				// inserts.
				case 8:
					rowId = this.mySqlDatabaseHelper.insert("calendar", null, initialValues);
					LAST_INTERNAL_EVENT_CHANGE = System.currentTimeMillis();
					break;
					
				case 10:
					rowId = this.mySqlDatabaseHelper.insert("internal_events", null, initialValues);
					LAST_INTERNAL_EVENT_CHANGE = System.currentTimeMillis();
					break;
					
				case 6:
					rowId = this.mySqlDatabaseHelper.insert("contacts", null, initialValues);
					break;
					
				case 5:
					rowId = this.mySqlDatabaseHelper.insert("preferences", "name", initialValues);
					break;
					
				case 14:
					rowId = this.mySqlDatabaseHelper.insert("categories", null, initialValues);
					break;
					
				case 19:
					rowId = this.mySqlDatabaseHelper.insert("history", null, initialValues);
					break;
					
				case 21:
					rowId = this.mySqlDatabaseHelper.insert("expense_types", null, initialValues);
					break;
					
				case 23:
					rowId = this.mySqlDatabaseHelper.insert("expense_methods", null, initialValues);
					break;
					
				case 25:
					rowId = this.mySqlDatabaseHelper.insert("expense_currency", null, initialValues);
					break;

				// Both match codes write to the same table; the same holds for the other paired
				// cases below.
				case 26:
				case 27:
					rowId = this.mySqlDatabaseHelper.insert("autocomplete", null, initialValues);
					break;

				case 30:
				case 31:
					rowId = this.mySqlDatabaseHelper.insert("attachments", null, initialValues);
					break;
					
				case 16:
					rowId = this.mySqlDatabaseHelper.insert("expenses", null, initialValues);
					break;					
					
				case 13:
					rowId = this.mySqlDatabaseHelper.insert("userfields", null, initialValues);
					break;
					
				case 28:
				case 29:
					rowId = this.mySqlDatabaseHelper.insert("templates", null, initialValues);
					break;
					
				case 32:
				case 33:
					rowId = this.mySqlDatabaseHelper.insert("priorityStrings", null, initialValues);
					break;
					
				// Every registered table whose first or second content URI equals the URI gets the
				// record. addRecord's result is not captured, so rowId stays -1 on this path.
				default:
					// Look through the other tables for one with this content uri
					for(TableBase table_base : m_arrayTables)
					{
						if(uri.equals(table_base.getContentUri()) ||
							uri.equals(table_base.getContentUri2()))
							table_base.addRecord(initialValues);
					}
					break;
				}
			}		
		}
		catch(Exception err)
		{
			Log.e("ClSqlDatabase", "insert failed", err);
		}
			
		return rowId;
	}

	// Helper update and insert functions for external code
	public int updateContact(long lID, ContentValues values)
	{
		return update(Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(lID)), values, null, null);
	}
	public int updateEvent(long lID, ContentValues values)
	{
		return update(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lID)), values, null, null);
	}
	public int updateTask(long lID, ContentValues values)
	{
		return update(Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI, Long.toString(lID)), values, null, null);
	}
	public int updateMemo(long lID, ContentValues values)
	{
		return update(Uri.withAppendedPath(CL_Tables.Memos.CONTENT_URI, Long.toString(lID)), values, null, null);
	}
	public int updateExpense(long lID, ContentValues values)
	{
		return update(Uri.withAppendedPath(Expenses.CONTENT_URI, Long.toString(lID)), values, null, null);
	}
	public int updateInternalEvent(long lID, ContentValues values)
	{
		return update(Uri.withAppendedPath(CL_Tables.InternalEvents.CONTENT_URI, Long.toString(lID)), values, null, null);
	}
	/**
	 * Updates every internal event whose master_id equals lID, not a row with that _id.
	 */
	public int updateInternalEventByMasterID(long lID, ContentValues values)
	{
		String[] args = { Long.toString(lID) };
		
		return update(CL_Tables.InternalEvents.CONTENT_URI, values, "master_id=?", args);
	}
	
	// Update the records that match a where clause
	public int updateContact(String where, String[] whereArgs, ContentValues values)
	{
		return update(CL_Tables.ClxContacts.CONTENT_URI, values, where, whereArgs);
	}
	public int updateEvent(String where, String[] whereArgs, ContentValues values)
	{
		return update(CL_Tables.Events.CONTENT_URI, values, where, whereArgs);
	}
	public int updateInternalEvent(String where, String[] whereArgs, ContentValues values)
	{
		return update(CL_Tables.InternalEvents.CONTENT_URI, values, where, whereArgs);
	}
	public int updateTask(String where, String[] whereArgs, ContentValues values)
	{
		return update(CL_Tables.Tasks.CONTENT_URI, values, where, whereArgs);
	}
	public int updateMemo(String where, String[] whereArgs, ContentValues values)
	{
		return update(CL_Tables.Memos.CONTENT_URI, values, where, whereArgs);
	}
	public int updateExpense(String where, String[] whereArgs, ContentValues values)
	{
		return update(Expenses.CONTENT_URI, values, where, whereArgs);
	}
	
	public int updateExpenseType(long lID, ContentValues values)
	{
		return update(Uri.withAppendedPath(CL_Tables.ExpenseTypes.CONTENT_URI, Long.toString(lID)), values, null, null);
	}
	public int updateExpenseMethod(long lID, ContentValues values)
	{
		return update(Uri.withAppendedPath(CL_Tables.ExpenseMethods.CONTENT_URI, Long.toString(lID)), values, null, null);
	}
	public int updateExpenseCurrency(long lID, ContentValues values)
	{
		return update(Uri.withAppendedPath(CL_Tables.ExpenseCurrency.CONTENT_URI, Long.toString(lID)), values, null, null);
	}
	public int updateAutocomplete(long lID, ContentValues values)
	{
		return update(Uri.withAppendedPath(CL_Tables.Autocomplete.CONTENT_URI, Long.toString(lID)), values, null, null);
	}
	public int updateAttachment(long lID, ContentValues values)
	{
		return update(Uri.withAppendedPath(CL_Tables.Attachment.CONTENT_URI, Long.toString(lID)), values, null, null);
	}

	/**
	 * Updates the attachment with this _id plus every attachment whose masterID points to it; the
	 * same ID is bound to both placeholders.
	 */
	public int updateAttachmentByMasterID(long lID, ContentValues values)
	{
		return update(CL_Tables.Attachment.CONTENT_URI, values, "_id=? OR masterID=?", new String[] { Long.toString(lID), Long.toString(lID) });
	} 
	public long insertContact(ContentValues values)
	{
		return insert(CL_Tables.ClxContacts.CONTENT_URI, values);
	}
	public long insertEvent(ContentValues values)
	{
		return insert(CL_Tables.Events.CONTENT_URI, values);
	}
	public long insertInternalEvent(ContentValues values)
	{
		return insert(CL_Tables.InternalEvents.CONTENT_URI, values);
	}
	public long insertTask(ContentValues values)
	{
		return insert(CL_Tables.Tasks.CONTENT_URI, values);
	}
	public long insertMemo(ContentValues values)
	{
		return insert(CL_Tables.Memos.CONTENT_URI, values);
	}
	public long insertExpense(ContentValues values)
	{
		return insert(Expenses.CONTENT_URI, values);
	}
	
	public long insertExpenseType(ContentValues values)
	{
		return insert(CL_Tables.ExpenseTypes.CONTENT_URI, values);
	}
	public long insertExpenseCurrency(ContentValues values)
	{
		return insert(CL_Tables.ExpenseCurrency.CONTENT_URI, values);
	}
	public long insertAutocomplete(ContentValues values)
	{
		return insert(CL_Tables.Autocomplete.CONTENT_URI, values);
	}
	public long insertAttachment(ContentValues values)
	{
		return insert(CL_Tables.Attachment.CONTENT_URI, values);
	}
	public long insertCategory(ContentValues values)
	{
		return insert(CL_Tables.Categories.CONTENT_URI, values);
	}

}
