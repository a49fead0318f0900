package com.zaldanix.clusbsync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TimeZone;

public class ClSqlDatabase {
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	private Context mContext = null;
	/**
	 * Overwritten by each query method just before its query runs, so it describes the latest
	 * attempt even when that query fails.
	 */
	public QueryInfo m_cLastQueryInfo = null;
	protected HashMap<String, String> m_hashPrefsStr = null;
	protected HashMap<String, Long> m_hashPrefsLong = null;
	protected ArrayList<PrefSaveCache> m_arrayPrefSaveCache = null;

	private static HashMap<String, String> sPrefsHashMap;
	private static HashMap<String, String> sContactsHashMap;

	/**
	 * One pending preference write. Each value constructor leaves the other value null.
	 */
	protected static class PrefSaveCache {
		public String Name;
		public String ValueStr;
		public Long	ValueLong;
		
		public PrefSaveCache() {
			Name = null;
			ValueStr = null;
			ValueLong = null;
		}
		public PrefSaveCache(String sName, String sValue) {
			ValueLong = null;
			Name = sName;
			ValueStr = sValue;
		}
		public PrefSaveCache(String sName, long lValue) {
			ValueStr = null;
			ValueLong = null;
			Name = sName;
			ValueLong = lValue;
		}
	}
	
	/**
	 * Pairs a contact's row id with its Android id and account, as read from one id-list row.
	 */
	public static class IdInfo {
		public long m_lAutoId;
	    public long m_lAndroidId;
	    public String m_sAccountName;
	    public String m_sAccountType;
	    
		public IdInfo(long lAutoId, long lAndroidId, String sAccountName, String sAccountType) {
			m_lAutoId = lAutoId;
			m_lAndroidId = lAndroidId;
			m_sAccountName = sAccountName;
			m_sAccountType = sAccountType;
		}
	}
	
	public int setTestAlarm(int iSeconds) {
		Intent intent = new Intent(mContext, EventAlarm.class);
		intent.putExtra("subject", "Alarm TEST");
		intent.putExtra("_count", 4);
		// Request code 0 and an equal intent give the same PendingIntent on every call, so a new
		// test alarm replaces the previous one rather than adding another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, iSeconds);
		AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		// set() is inexact on current platforms. RTC_WAKEUP wakes the device at the wall-clock
		// time.
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		
		return 0;
	}

	public static long GetDateWithoutTime(long lDate) {
		return GetDateWithoutTime(lDate, false);
	}
	
	public static long GetDateWithoutTime(long lDate, boolean bUTC) {
		Calendar calendar = Calendar.getInstance();
		Calendar calendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		calendar.setTimeInMillis(lDate);
		// With bUTC the calendar date is read in UTC, but midnight is built in the local zone.
		// Example: an instant at 02:00 UTC, seen from UTC-5, is 21:00 on the previous local day.
		// bUTC gives local midnight of the UTC day; otherwise the result is local midnight of the
		// previous day.
		if(bUTC) {
			calendarUTC.setTimeInMillis(lDate);
			calendar.set(calendarUTC.get(java.util.Calendar.YEAR), calendarUTC.get(java.util.Calendar.MONTH), calendarUTC.get(java.util.Calendar.DAY_OF_MONTH), 0, 0, 0);
			calendar.set(java.util.Calendar.MILLISECOND, 0);
			lDate = calendar.getTimeInMillis();
		} else {
			calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
			calendar.set(java.util.Calendar.MINUTE, 0);
			calendar.set(java.util.Calendar.SECOND, 0);
			calendar.set(java.util.Calendar.MILLISECOND, 0);
			lDate = calendar.getTimeInMillis();
		}

		return lDate;
	}
	
	// Returns the calendar's date at 12:00 UTC, dropping its time of day.
	public static long getTaskTime(Calendar aCal) {
		// Every field from year to millisecond is set below, so nothing of the current time
		// survives. Noon keeps the same calendar day when read in any zone within 12 hours of UTC.
		Calendar calendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long lDate = 0;
		
		calendarUTC.set(java.util.Calendar.YEAR  , aCal.get(java.util.Calendar.YEAR));
		calendarUTC.set(java.util.Calendar.MONTH , aCal.get(java.util.Calendar.MONTH));
		calendarUTC.set(java.util.Calendar.DAY_OF_MONTH, aCal.get(java.util.Calendar.DAY_OF_MONTH));
		calendarUTC.set(java.util.Calendar.HOUR_OF_DAY,12);
		calendarUTC.set(java.util.Calendar.MINUTE,0);
		calendarUTC.set(java.util.Calendar.SECOND,0);
		calendarUTC.set(java.util.Calendar.MILLISECOND,0);
		lDate = calendarUTC.getTimeInMillis();
		
		return lDate;
	}
	
	/**
	 * Returns null on any failure. The caller owns the cursor and must close it.
	 */
	private Cursor getPrefCursor(String sName) {
		Cursor cResultCursor = null;
		
		try {
			SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
			qb.setTables("preferences");
		    qb.setProjectionMap(sPrefsHashMap);
		    // Callers read by position in this projection: 2 is value_int, 3 is value_str.
		    String[] saFieldsTablePref = {"_id", "name", "value_int", "value_str"};
			String sQuery = "name=?";
			String[] QueryParameters = {sName};
			m_cLastQueryInfo = new QueryInfo("preferences", saFieldsTablePref, sQuery, QueryParameters, null);
		    cResultCursor = qb.query(mySqlDatabaseHelper, saFieldsTablePref, sQuery, QueryParameters, null, null, null);
		} catch(Exception e) {
			Log.e("ClSqlDatabase", "getPrefCursor failed", e);
		}
		
		return cResultCursor;
	}
	
	public String getPrefStr(String sName, String sDefault) {
		String sResult = sDefault;
		
	    Cursor cursorPref = null;
	
	    try {
	    	// A cached key returns its cached value, even null, without touching the table.
	    	if(m_hashPrefsStr != null && m_hashPrefsStr.containsKey(sName)) {
	    		sResult = m_hashPrefsStr.get(sName);
	    	} else {
			    cursorPref = getPrefCursor(sName);
			    if(cursorPref != null) {
				    if(cursorPref.moveToFirst()) {
		    			sResult = cursorPref.getString(3);
				    }
				    
				    cursorPref.close();
				    cursorPref = null;
		        }
	    	}
	    } catch(Exception e) {
			Log.e("ClSqlDatabase", "getPrefStr failed", e);
		}

	    // Reached only when an exception skipped the close above.
	    if(cursorPref != null)
	    	cursorPref.close();
		
	    return sResult;
	}

	public String setPrefStr(String sName, String sValue) {
		return setPrefStr(sName, sValue, false);
	}
	
	public String setPrefStr(String sName, String sValueNew, Boolean bKeepExisting) {
		// Stays empty if the call fails before a value is chosen.
		String sValue = "";
		Boolean bAddPref = true;
	    Cursor cursorPref = null;

	    try {		    
		    // With the cache present, the value is only stored in memory and queued in
		    // m_arrayPrefSaveCache. checkCommitPrefs decides when it reaches the table, and the
		    // local and alarm copies below are not written on this path.
		    if(m_hashPrefsStr != null) {
		    	boolean bExecuteCommit = false;
		    	
	    		if(bKeepExisting)
				{
	    			// If the option to keep existing is set then if there is
	    			// an existing preference we always retain it.
    				if(m_hashPrefsStr.containsKey(sName))
    				{
    					sValue = m_hashPrefsStr.get(sName);
    				}
    				else
    				{
			    		m_hashPrefsStr.put(sName, sValueNew);
			    		bExecuteCommit = true;
			    		sValue = sValueNew;
    				}
				}
	    		else
	    		{		    			    	
			    	// If the new value does not equal what is currently saved
			    	// write the new value.
			    	if(m_hashPrefsStr.containsKey(sName) == false ||
			    	   ((m_hashPrefsStr.get(sName) == null && sValueNew != null) ||
			    		(m_hashPrefsStr.get(sName) != null && m_hashPrefsStr.get(sName).equals(sValueNew) == false)))
			    	{
			    		m_hashPrefsStr.put(sName, sValueNew);
			    		bExecuteCommit = true;
			    		sValue = sValueNew;
			    	}
			    	else
			    	{
			    		// An unchanged value queues nothing, so setting the same value again costs
			    		// no write.
			    		sValue = sValueNew;
			    	}
	    		}
		    	
		    	if(bExecuteCommit)
		    	{
			    	m_arrayPrefSaveCache.add(new PrefSaveCache(sName, sValueNew));
			    	checkCommitPrefs();
		    	}
		    	
		    	return sValue;
		    }
		    
		    if(App.isLocalSettingStorable(sName))
	            App.setLocalSetting(mContext, sName, sValueNew);

		    if(App.isAlarmSettingStorable(sName))
		    {
		    	if(App.AlarmDB != null)
		    		App.AlarmDB.setPrefStr(sName, sValueNew);
		    }
		    
		    cursorPref = getPrefCursor(sName);
		    if(cursorPref != null) {
		    	int iRows = cursorPref.getCount();
		    	// With bKeepExisting an existing row wins: its stored string is returned and
		    	// nothing is written.
		    	if(bKeepExisting == true && iRows > 0) {
				    if(cursorPref.moveToFirst()) {
		    			sValue = cursorPref.getString(3);
				    }
				    
				    bAddPref = false;
		    	}
		    	
		    	if(bAddPref)
		    	{
			    	Uri uri = Uri.withAppendedPath(CL_Tables.CLPreferences.CONTENT_URI,sName);
			        ContentValues sValues = new ContentValues();
					sValues.put("name", sName);
					sValues.put("value_str", sValueNew);
				    // The row count from the name lookup picks update over insert, so an existing
				    // name is updated rather than added again.
				    if(iRows > 0) {
						update(uri, sValues, null, null);
				    } else {
						insert(uri, sValues);				    	
				    }
				    
				    sValue = sValueNew;
		    	}
		    	
			    cursorPref.close();
			    cursorPref = null;
	        }
	    } catch(Exception e) {
			Log.e("ClSqlDatabase", "setPrefStr failed (" + sName + "=" + sValueNew + ")", e);
		}
	    
	    if(cursorPref != null)
	    	cursorPref.close();
	    
	    return sValue;
	}
	
	public boolean getPrefBool(String sName, boolean bDefault) {
		long lDefault = 0;
		if(bDefault)
			lDefault = 1;
		
		// Any nonzero stored value reads as true.
		return (App.getPrefLong(sName, lDefault) != 0);
	}

	public long getPrefLong(String sName) {
		return App.getPrefLong(sName, App.getDefaultPrefLong(sName));
	}

	public String getPrefStr(String sName) {
		return App.getPrefStr(sName, App.getDefaultPrefStr(sName));
	}

	public boolean getPrefBool(String sName) {
		// The default is true only when the default long is exactly 1.
		return App.getPrefBool(sName, App.getDefaultPrefLong(sName) == 1);
	}
	
	public long getPrefLong(String sName, long lDefault) {
		long lResult = lDefault; 
		
	    Cursor cursorPref = null;
	
	    try {
	    	if(m_hashPrefsLong != null && m_hashPrefsLong.containsKey(sName)) {
	    		lResult = m_hashPrefsLong.get(sName);
	    	} else {
			    cursorPref = getPrefCursor(sName);
			    if(cursorPref != null) {
				    if(cursorPref.moveToFirst()) {
		    			lResult = cursorPref.getLong(2);
				    }
				    
				    cursorPref.close();
				    cursorPref = null;
		        }
	    	}
	    } catch(Exception e) {
			Log.e("ClSqlDatabase", "getPrefLong failed", e);
		}
	    
	    if(cursorPref != null)
	    	cursorPref.close();
		
	    return lResult;
	}
	
	public long setPrefBool(String sName, boolean bValue) {
		long lValue = 0;
		if(bValue)
			lValue = 1;
		
		return setPrefLong(sName, lValue);
	}

	public long setPrefLong(String sName, long lValue) {
		return setPrefLong(sName, lValue, false);
	}
	
	public long setPrefLong(String sName, long lValueNew, Boolean bKeepExisting) {
		// Stays 0 if the call fails before a value is chosen.
		long lValue = 0;
		Boolean bAddPref = true;
	    Cursor cursorPref = null;

	    try {		    
		    if(m_hashPrefsLong != null) {
		    	boolean bExecuteCommit = false;
		    	
	    		if(bKeepExisting)
				{
	    			// If the option to keep existing is set then if there is
	    			// an existing preference we always retain it.
    				if(m_hashPrefsLong.containsKey(sName))
    				{
    					lValue = m_hashPrefsLong.get(sName);
    				}
    				else
    				{
			    		m_hashPrefsLong.put(sName, lValueNew);
			    		bExecuteCommit = true;
			    		lValue = lValueNew;
    				}
				}
	    		else
	    		{		    			    	
			    	// If the new value does not equal what is currently saved
			    	// write the new value.
			    	if(m_hashPrefsLong.containsKey(sName) == false || 
			    		(m_hashPrefsLong.get(sName) != null &&
			    		m_hashPrefsLong.get(sName) != lValueNew)) {
			    		m_hashPrefsLong.put(sName, lValueNew);
			    		bExecuteCommit = true;
			    		lValue = lValueNew;
			    	} else {
			    		lValue = lValueNew;
			    	}
	    		}
		    	
		    	if(bExecuteCommit)
		    	{
			    	m_arrayPrefSaveCache.add(new PrefSaveCache(sName, lValueNew));
			    	checkCommitPrefs();
		    	}
		    	
		    	return lValue;
		    }
		    
		    if(App.isLocalSettingStorable(sName))
	            App.setLocalSetting(mContext, sName, lValueNew);
		    
		    if(App.isAlarmSettingStorable(sName))
		    {
		    	if(App.AlarmDB != null)
		    		App.AlarmDB.setPrefLong(sName, lValueNew);
		    }
		    
		    cursorPref = getPrefCursor(sName);
		    if(cursorPref != null) {
		    	int iRows = cursorPref.getCount();
		    	if(bKeepExisting == true && iRows > 0) {
				    if(cursorPref.moveToFirst()) {
		    			lValue = cursorPref.getLong(2);
				    }
				    
				    bAddPref = false;
		    	}
		    	
		    	if(bAddPref)
		    	{
			    	Uri uri = Uri.withAppendedPath(CL_Tables.CLPreferences.CONTENT_URI,sName);
			        ContentValues sValues = new ContentValues();
					sValues.put("name", sName);
					sValues.put("value_int", lValueNew);
				    if(iRows > 0) {
						update(uri, sValues, null, null);
				    } else {
						insert(uri, sValues);				    	
				    }
				    
				    lValue = lValueNew;
		    	}
		    	
			    cursorPref.close();
			    cursorPref = null;
	        }
	    } catch(Exception e) {
			Log.e("ClSqlDatabase", "setPrefLong failed (" + sName + "=" + lValueNew + ")", e);
		}
	    
	    if(cursorPref != null)
	    	cursorPref.close();
	    
	    return lValue;
	}
	
	public void clearPreferences(Context context, String sNameStartsWith) {
		try {
			String[] whereArgs = new String[1];
			// LIKE treats % and _ inside the prefix as wildcards too, and an empty prefix matches
			// every preference.
			whereArgs[0] = sNameStartsWith + "%";

			// We need to clear any local settings saved in different preference files.
			SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
			qb.setTables("preferences");
		    qb.setProjectionMap(sPrefsHashMap);
			Cursor localCursor = qb.query(mySqlDatabaseHelper, CL_Tables.CLPreferences.PREFERENCES_FIELDS_ALL, null, null, null, null, null);

		    if(localCursor != null) {
			    boolean bLoopOk = localCursor.moveToFirst();
			    while(bLoopOk) {
			    	App.clearLocalSetting(context, localCursor.getString(1));
			    	bLoopOk = localCursor.moveToNext();
			    }

		    	localCursor.close();
		    }

		    // Now delete the matching preferences
	    	mySqlDatabaseHelper.delete("preferences", "name LIKE ?", whereArgs);
		} catch (Exception e) {
			Log.e("ClSqlDatabase", "clearPreferences(" + sNameStartsWith + ")", e);
		}
	}
	
	public boolean loadLoggingLevel() {
		boolean bResult = false;
		
	    // -1 means the preference is unset and leaves the log level untouched. 0 is off, and above
	    // 0 turns logging on for a limited window.
	    long lLogLevel = App.getPrefLong("logging", -1);
	    long lLogEndTime = 0;
	    
	    if(lLogLevel > 0)
	    {
		    lLogEndTime = App.getPrefLong("logEndTime", 0);
	    	// The first load with logging on starts a 48-hour window. Later loads keep the saved
	    	// end time.
	    	if(lLogEndTime == 0)
	    	{
	    		lLogEndTime = System.currentTimeMillis() + 172800000; // 172800000 = 48 hours
	    	    App.setPrefLong("logEndTime", lLogEndTime);
	    	}
	    }
	    
	    // Once the window has passed, both preferences are reset so the next load starts with
	    // logging off.
	    if(lLogLevel > 0 && lLogEndTime < System.currentTimeMillis())
	    {
	    	Log.d("ClSqlDatabase", "Disabling logging due to log timer");
	    	
	    	App.setPrefLong("logEndTime", 0);
	    	App.setPrefLong("logging"   , 0);
	    	lLogLevel = 0;
	    }

	    // Save the log level to the local settings
        App.setLocalSetting(mContext, "logging", lLogLevel);
        
	    if(lLogLevel >= 0) {
	        Log.setLogLevel(lLogLevel);
			bResult = true;
	    } else {
			android.util.Log.w("ClSqlDatabase", "Failed trying to Load 'logging' preference, the CL log level was NOT set.");
	    }

	    return bResult;
	}
	
	public boolean isContact(long lAutoId) {
		boolean bRet = false;
		
		Cursor cursor = getContact(lAutoId, new String[] {"_id"});
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				bRet = true;
			}
			
			cursor.close();
		}
		
		return bRet;
	}
	
	public Cursor getContact(long lAutoId) {
		return getContact(lAutoId, CL_Tables.ClxContacts.CONTACT_FIELDS_ALL);
	}
	
	public Cursor getContact(long lAutoId, String[] projection) {
		Cursor cResultCursor = null;
		
		try {
			SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
			qb.setTables("contacts");
		    qb.setProjectionMap(sContactsHashMap);
			// lAutoId is a long, so only digits and a sign reach the SQL text.
			String sQuery = "_id=" + Long.toString(lAutoId);
			m_cLastQueryInfo = new QueryInfo("contacts", projection, sQuery, null, null);
		    cResultCursor = qb.query(mySqlDatabaseHelper, projection, sQuery, null, null, null, null);
		} catch(Exception e) {
			Log.e("ClSqlDatabase", "getContact failed", e);
		}
		
		return cResultCursor;
	}
	
	/**
	 * Returns 0 when there is no match or the query fails, so 0 stands for "not found". With
	 * several matches the first row wins.
	 */
	public long getContactAutoid(long lAndroidId) {
		long lResultId = 0;
		
		try {
			SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
			qb.setTables("contacts");
		    qb.setProjectionMap(sContactsHashMap);
		    String[] saContactProjection = {"_id", "id"};
		    String sQuery = "id=?";
			String[] QueryParameters = new String[1];
		    QueryParameters[0] = Long.toString(lAndroidId);
		    m_cLastQueryInfo = new QueryInfo("contacts", saContactProjection, sQuery, QueryParameters, null);
		    Cursor localCursor = qb.query(mySqlDatabaseHelper, saContactProjection, sQuery, QueryParameters, null, null, null);
		
		    if(localCursor != null) {
			    if(localCursor.moveToFirst()) {
			    	lResultId = localCursor.getLong(0);
			    }
		        localCursor.close();
	        }
		} catch(Exception e) {
			Log.e("ClSqlDatabase", "getContactAutoid()", e);
		}
		
		return lResultId;
	}
	
	/**
	 * Same contract as getContactAutoid: 0 on no match or failure, first row on several.
	 */
	public long getContactAndroidId(long lAutoId) {
		long lResultId = 0;
		
		try {
			SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
			qb.setTables("contacts");
		    qb.setProjectionMap(sContactsHashMap);
		    String[] saContactProjection = {"_id", "id"};
		    String sQuery = "_id=?";
			String[] QueryParameters = new String[1];
		    QueryParameters[0] = Long.toString(lAutoId);
		    m_cLastQueryInfo = new QueryInfo("contacts", saContactProjection, sQuery, QueryParameters, null);
		    Cursor localCursor = qb.query(mySqlDatabaseHelper, saContactProjection, sQuery, QueryParameters, null, null, null);
		
		    if(localCursor != null) {
			    if(localCursor.moveToFirst()) {
			    	lResultId = localCursor.getLong(1);
			    }
		        localCursor.close();
	        }
		} catch(Exception e) {
			Log.e("ClSqlDatabase", "getContactAndroidId()", e);
		}
		
		return lResultId;
	}
	
	public Cursor getContactIds(long lAccountId) {
		return getContactIds(lAccountId, "_id ASC", true);
	}
	
	public Cursor getContactIds(long lAccountId, String sSortOrder) {
		return getContactIds(lAccountId, sSortOrder ,true);
	}
	
	public Cursor getContactIds(long lAccountId, String sSortOrder, boolean bRw) {
		return getContactIds(lAccountId, 0, sSortOrder, bRw);
	}
	
	public Cursor getContactIds(long lAccountId, long lModifiedSince, String sSortOrder, boolean bRw) {
		Cursor cResultCursor = null;
		ArrayList<String> alQueryParameters = new ArrayList<String>();
		
		try {
			SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
			qb.setTables("contacts");
		    qb.setProjectionMap(sContactsHashMap);
		    String[] saContactProjection = CL_Tables.ClxContacts.CONTACT_FIELDS_IDLIST;
		    String sQuery = null;
		    if(lAccountId == 0) {
		    	sQuery = "clxdeleted=?";
		    	alQueryParameters.add("0");
		    } else {
			    // Placeholders are bound strictly in the order the parameters are added below:
			    // account id, the empty string for id, the modified-since pair only when that
			    // value is positive, then the deleted flag. Any change to this clause has to keep
			    // that list in step.
			    sQuery = "(modifiedPC>? OR id=? OR id ISNULL";
			    if(lModifiedSince > 0)
			    	sQuery += " OR modifiedForAndroid>? OR modifiedHH>?";
			    sQuery += ")";
			    sQuery += " AND clxdeleted=?";
			    alQueryParameters.add(Long.toString(lAccountId));
			    alQueryParameters.add("");
			    if(lModifiedSince > 0) {
				    alQueryParameters.add(Long.toString(lModifiedSince));
				    alQueryParameters.add(Long.toString(lModifiedSince));
			    }
			    alQueryParameters.add("0");
		    }
		    
		    // The parentheses keep the earlier OR terms from binding to the private filter. Its
		    // parameter is appended last to match.
		    if(bRw == false) {
			    sQuery = "(" + sQuery + ") AND (private=?)"; 
		    	alQueryParameters.add("0");
		    }
		    
		    String[] QueryParameters = new String[alQueryParameters.size()];
		    alQueryParameters.toArray(QueryParameters);
		    m_cLastQueryInfo = new QueryInfo("contacts", saContactProjection, sQuery, QueryParameters, sSortOrder);
		    cResultCursor = qb.query(mySqlDatabaseHelper, saContactProjection, sQuery, QueryParameters, null, null, sSortOrder);
		} catch(Exception e) {
			Log.e("ClSqlDatabase", "getContactIds failed", e);
		}
		
		return cResultCursor;
	}

	public ArrayList<IdInfo> getContactIdInfo(long lAccountId, String sSortOrder) {
		ArrayList<IdInfo> arrayInfo = new ArrayList<IdInfo>();
		
		Cursor c = getContactIds(lAccountId, sSortOrder);
		if(c != null)
		{
			boolean bLoop = c.moveToFirst();
			while(bLoop)
			{
				// Indexes 0, 1, 10 and 11 depend on the column order of CONTACT_FIELDS_IDLIST.
				// Reordering that array changes what lands in each field.
				IdInfo idInfo = new IdInfo(c.getLong(0),
								c.getLong(1),
								c.getString(10),
								c.getString(11));
				arrayInfo.add(idInfo);	
				
				bLoop = c.moveToNext();
			}
			
			c.close();
		}
		
		// Only an "id" sort order is redone here, numerically on m_lAndroidId. Any other order
		// keeps the cursor order. Collections.sort is stable, so equal ids also keep their cursor
		// order.
		if(sSortOrder != null) {
			final boolean bAscending;
			if(sSortOrder.equals("id") || sSortOrder.equals("id ASC") || sSortOrder.equals("id DESC")) {
				if(sSortOrder.equals("id DESC"))
		    		bAscending = false;
		    	else
		    		bAscending = true;

				Collections.sort(arrayInfo, new Comparator<IdInfo>() {
					@Override
				    public int compare(IdInfo lhs, IdInfo rhs) {
						int iCompareResult = 0;
						
						if(lhs.m_lAndroidId > rhs.m_lAndroidId)
							iCompareResult = 1;
						else
						if(lhs.m_lAndroidId < rhs.m_lAndroidId)
							iCompareResult = -1;
	
						// Negating is enough because the result is only ever -1, 0 or 1.
						if(bAscending == false)
						{
							iCompareResult *= -1;
						}
	
						return iCompareResult;
					}
				});
			}
		}
		
		return arrayInfo;
	}
	
	/**
	 * Lists rows flagged deleted (clxdeleted=1), the counterpart of the account-0 query in
	 * getContactIds.
	 */
	public Cursor getContactDeletedIds() {
		Cursor cResultCursor = null;
		
		try {
			SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
			qb.setTables("contacts");
		    qb.setProjectionMap(sContactsHashMap);
		    String[] saContactProjection = CL_Tables.ClxContacts.CONTACT_FIELDS_IDLIST;
		    String sQuery = "clxdeleted=?";
		    String[] QueryParameters = new String[1];
		    QueryParameters[0] = "1";
		    m_cLastQueryInfo = new QueryInfo("contacts", saContactProjection, sQuery, QueryParameters, null);
		    cResultCursor = qb.query(mySqlDatabaseHelper, saContactProjection, sQuery, QueryParameters, null, null, null);
		} catch(Exception e) {
			Log.e("ClSqlDatabase", "getContactDeletedIds failed", e);
		}
		
		return cResultCursor;
	}
	
	public void updateContactId(long lAutoid, long lId) {
		ContentValues sValues = new ContentValues();
		
		try {
			sValues.put("id", lId);

			String[] whereArgs = new String[1];
			whereArgs[0] = Long.toString(lAutoid);

			// Failures are logged and swallowed, so callers get no sign that the row was not
			// updated.
			mySqlDatabaseHelper.update("contacts", sValues, "autoid=?", whereArgs);
		} catch (Exception e) {
			Log.e("ClSqlDatabase", "updateContactId()", e);
		}
	}
}
