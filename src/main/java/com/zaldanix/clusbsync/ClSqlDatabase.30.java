package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ClSqlDatabase { 
	public SQLiteDatabaseHelper     mySqlDatabaseHelper = null;
    private Context          mContext            = null;

    /**
     * Progress callback used while encrypting or decrypting the database.
     * Forwards to the caller's callback and remembers when the user cancels.
     */
    protected static class EncryptDecryptProgress implements DejaLink.GenericProgressCallback {
    	public int                              m_iTotalRecords = 0;
    	public int                              m_iOnRecord     = 0;
    	public DejaLink.GenericProgressCallback m_cBaseCallback = null;
    	public boolean                          m_bCanceling    = false;

    	@Override
    	public boolean onProgress(String message, int iPercent, int iValue1, int iValue2) {
    		boolean rc = true;

    		if (m_cBaseCallback != null) rc = m_cBaseCallback.onProgress(message, iPercent, iValue1, iValue2);
    		// Canceling is sticky, because a later true return does not clear it, so the flag can
    		// be checked after the copy loop ends.
    		if (!rc) m_bCanceling = true;

    		return rc;
    	}

    	@Override
    	public void onComplete() {
    		if (m_cBaseCallback != null) m_cBaseCallback.onComplete();
    	}
    } // protected static class EncryptDecryptProgress

    protected TimeZone parseVTimeZone(VCalData.VEntry timeZoneEntry) {
    	VCalData.VEntry  entryStandard          = null;
    	VCalData.VEntry  entryDaylight          = null;
    	VCalData.VLine   vLine                  = null;
    	TimeZone    rc                         = null;
    	TimeZone    zone                       = null;
    	String[]    arrayIds                   = null;
    	String[]    ruleParts                  = null;
    	Calendar    startCal                   = null;
    	Calendar    endCal                     = null;
    	String      tzOffsetHoursPart          = null;
    	String      tzOffsetMinutesPart        = null;
    	String      frequency                  = null;
    	String      byDay                      = null;
    	String      byMonth                    = null;
    	int         tzOffsetTotal              = 0;
    	boolean     bBestMatchFound            = false;
    	TimeZone    bestMatch                  = null;
    	int         weekOfMonth                = 0;
    	int         ruleWeek                   = 0;
    	int         dayOfWeek                  = 0;
    	int         month                      = 0;
    	TimeZone    defaultTimeZone            = TimeZone.getDefault();

    	try {
    		entryStandard = timeZoneEntry.getEntry("STANDARD");
    		entryDaylight = timeZoneEntry.getEntry("DAYLIGHT");
	    	if (entryStandard != null && (vLine = entryStandard.getLine("TZOFFSETTO")) != null) {
	    		tzOffsetHoursPart   = vLine.Value.substring(0, vLine.Value.length() - 2);
	    		tzOffsetMinutesPart = vLine.Value.substring(vLine.Value.length() - 2);
	    		// The last two characters of TZOFFSETTO are minutes and the rest are signed hours.
	    		// "-0500" gives -5 * 3,600,000 + 0 = -18,000,000 ms, and only zones with that raw
	    		// offset become candidates.
	    		tzOffsetTotal = Integer.parseInt(tzOffsetHoursPart) * 60 * 60 * 1000 + Integer.parseInt(tzOffsetMinutesPart) * 60 * 1000;
	    		arrayIds = TimeZone.getAvailableIDs(tzOffsetTotal);
	  
	    		if (entryDaylight != null && (vLine = entryDaylight.getLine("RRULE")) != null) {
	    			ruleParts = vLine.Value.split(";");
	    			for (String part: ruleParts) {
	    				if (part.toUpperCase().startsWith("FREQ=")) frequency = part.substring(part.indexOf("=") + 1);
	    				else if (part.toUpperCase().startsWith("BYDAY=")) byDay = part.substring(part.indexOf("=") + 1);
	    				else if (part.toUpperCase().startsWith("BYMONTH=")) byMonth = part.substring(part.indexOf("=") + 1);
	    			} // for (String part: ruleParts) 
	    			
	    			if (byDay != null) {
	    				byDay = byDay.toUpperCase();
			    		// These checks all run, so a later suffix overwrites an earlier one. An
			    		// unrecognised day leaves 0, which no Calendar day constant equals.
			    		if (byDay.endsWith("SU")) dayOfWeek = Calendar.SUNDAY;
			    		if (byDay.endsWith("MO")) dayOfWeek = Calendar.MONDAY;
			    		if (byDay.endsWith("TU")) dayOfWeek = Calendar.TUESDAY;
			    		if (byDay.endsWith("WE")) dayOfWeek = Calendar.WEDNESDAY;
			    		if (byDay.endsWith("TH")) dayOfWeek = Calendar.THURSDAY;
			    		if (byDay.endsWith("FR")) dayOfWeek = Calendar.FRIDAY;
			    		if (byDay.endsWith("SA")) dayOfWeek = Calendar.SATURDAY;
	    			} // if (byDay != null) 
	    			
	    			if (byMonth != null) month = Integer.parseInt(byMonth);
	    		} // if (entryDaylight != null && (vLine = entryDaylight.getLine("RRULE")) != null)
	    		
	    		// Index -1 checks the device's default time zone first
	    		for (int i = -1; i < arrayIds.length; i++) {
	    			if (i == -1) zone = defaultTimeZone;
	    			else zone = TimeZone.getTimeZone(arrayIds[i]);

	    			if (zone != null) {
	    				startCal = TimeZoneEntry.getDSTStart(zone);
	    				endCal   = TimeZoneEntry.getDSTEnd(zone);
	
	    				// Neither the zone nor the entry has daylight saving time
	    				if (endCal == null && entryDaylight == null) {
    						rc = zone;
    						bBestMatchFound = true;
    						break;
	    				} // if (endCal == null && entryDaylight == null)

	    				if (endCal != null && entryDaylight != null && byDay != null && byMonth != null) {
    				    	if (startCal.get(Calendar.MONTH) + 1 == month) {
    				    		if (startCal.get(Calendar.DAY_OF_WEEK) == dayOfWeek) {
    				    			// The week number comes from the day of the month. Day 10
    				    			// gives 10 / 7 + 1 = 2, which matches BYDAY=2SU. Days 28 to 31
    				    			// give 5, which is also accepted for BYDAY=-1, the last week.
    				    			weekOfMonth = startCal.get(Calendar.DAY_OF_MONTH) / 7 + 1;
    				    			// This takes the count in front of the two-letter day, so
    				    			// "2SU" gives 2 and "-1SU" gives -1. A BYDAY with no count
    				    			// throws here, and after the catch logs it the method returns
    				    			// any same-month zone already remembered, or null.
    				    			ruleWeek = Integer.parseInt(byDay.substring(0, byDay.length() - 2));
    				    			if (weekOfMonth == ruleWeek || (weekOfMonth == 5 && ruleWeek == -1))
    				    			{
			    						rc = zone;
			    						bBestMatchFound = true;
			    						break;
    				    			}
    				    		} // if (startCal.get(Calendar.DAY_OF_WEEK) == dayOfWeek)

    				    		// Same month but different day: remember the first such zone other than the default
    				    		if (bestMatch == null && zone != defaultTimeZone) {
    				    			bestMatch = zone;
    				    		} // if (bestMatch == null && zone != defaultTimeZone)
    				    	} // if (startCal.get(Calendar.MONTH) + 1 == month) 
	    				} // if (endCal != null && entryDaylight != null && byDay != null && byMonth != null)
	    			} // if (zone != null) 
	    		} // for (int i = -1; i < arrayIds.length; i++) 
	    	} // if (entryStandard != null && (vLine = entryStandard.getLine("TZOFFSETTO")) != null)
    	} catch(Exception e) {
    		Log.e("ClSqlDatabase", "parseVTimeZone()", e); 
    	} // catch

    	// An exact match wins, then the first zone whose DST starts in the rule's month, otherwise
    	// null. Null is also returned when STANDARD or its TZOFFSETTO is missing, or when parsing
    	// throws.
    	return bBestMatchFound ? rc : bestMatch != null ? bestMatch : rc;
    } // protected TimeZone parseVTimeZone(VCalData.VEntry timeZoneEntry)
    
    public void addRecords(ArrayList<ContentValues> arrayContentValues) {
    	if (arrayContentValues == null || arrayContentValues.size() == 0) return;
    	
    	int                 iRecordType   = 0;
    	ContentValues       contentValues = null;
    	final String METHOD_NAME = "addRecords()";
    	
    	beginTransaction();
    	
    	Log.d("ClSqlDatabase", METHOD_NAME + " - Adding " + arrayContentValues.size() + " records");
    	
    	for (int i = 0; i < arrayContentValues.size(); i++) {
    		contentValues = arrayContentValues.get(i);
    		// recordType must be present, because a missing value fails when it is unboxed to int.
    		iRecordType = contentValues.getAsInteger("recordType");
    		switch(iRecordType) {
    			case 1: // contact
    				// The new row id is written back into the caller's ContentValues. Record types
    				// not listed below are skipped and get no _id.
    				contentValues.put("_id", insertContact(contentValues));
    				break;
    		
    			case 6: // expense
    				contentValues.put("_id", insertExpense(contentValues));
    				break;
    			
    			case 4: // memo
    				contentValues.put("_id", insertMemo(contentValues));
    				break;

    			case 2: // event
    				contentValues.put("_id", insertEvent(contentValues));
    				break;
    			
    			case 3: // task
    				contentValues.put("_id", insertTask(contentValues));
    				break;
    			
    			case 7: // history
    				contentValues.put("_id", History.insert(contentValues));    				
    				break;
    				
    			default:
    		} // switch(iRecordType) 
    	} // for (int i = 0; i < arrayContentValues.size(); i++) 
    	endTransaction();
    } // public void addRecords(ArrayList<ContentValues> arrayContentValues) {
    
    public int deleteContact(long lId) {
    	return delete(CL_Tables.ClxContacts.CONTENT_URI, lId);
    }
    
    public int deleteEvent(long lId) {
    	Cursor   cursor    = getEvent(lId);
    	int      rc        = 0;
    	String   contactId = null;
    	
    	if (cursor != null) {
    		// The contact id has to be read before the row is deleted. Index 22 relies on the
    		// column order of getEvent's result.
    		if (cursor.moveToFirst()) contactId = cursor.getString(22);
    		cursor.close();
    	} // if (cursor != null)
    	
    	deleteInternalEvent_Master(lId);
    	rc = delete(CL_Tables.Events.CONTENT_URI, lId);
    	if (App.AlarmDB != null) App.AlarmDB.deleteEventAlarm(lId);
    	// This runs after the delete so the contact's history flag reflects the removal. contactId
    	// is null when the event was not found.
    	updateContactHasHistory(contactId);
    	
    	return rc;
    }
    
    public int deleteInternalEvent(long lId) {
    	return delete(CL_Tables.InternalEvents.CONTENT_URI, lId);
    }
    
    public int deleteTask(long lId) {
    	Cursor   cursor    = getTask(lId);
    	int      rc        = 0;
    	String   contactId = null;
    	
    	if (cursor != null) {
    		// Index 15 relies on the column order of getTask's result, and the id is read before
    		// the delete.
    		if (cursor.moveToFirst()) contactId = cursor.getString(15);
    		cursor.close();
    	} // if (cursor != null)

    	rc = delete(CL_Tables.Tasks.CONTENT_URI, lId);
    	updateContactHasHistory(contactId);

    	return rc;
    }
    
    public int deleteMemo(long lId) {
    	Cursor   cursor    = getMemo(lId);
    	int      rc        = 0;
    	String   contactId = null;
    	
    	if (cursor != null) {
    		// Index 10 relies on the column order of getMemo's result, and the id is read before
    		// the delete.
    		if (cursor.moveToFirst()) contactId = cursor.getString(10);
    		cursor.close();
    	} // if (cursor != null)

    	rc = delete(CL_Tables.Memos.CONTENT_URI, lId);
    	updateContactHasHistory(contactId);

    	return rc;
    }
    
    public int deleteExpense(long lId) {
    	Cursor   cursor    = getExpense(lId);
    	int      rc        = 0;
    	String   contactId = null;
    	
    	if (cursor != null) {
    		// Index 14 relies on the column order of getExpense's result, and the id is read
    		// before the delete.
    		if (cursor.moveToFirst()) contactId = cursor.getString(14);
    		cursor.close();
    	} // if (cursor != null)

    	rc = delete(Expenses.CONTENT_URI, lId);
    	updateContactHasHistory(contactId);

    	return rc;
    }
    
    public int deleteExpenseType(long lId) {
    	return delete(CL_Tables.ExpenseTypes.CONTENT_URI, lId);
    }
    
    public int deleteExpenseMethod(long lId) {
    	return delete(CL_Tables.ExpenseMethods.CONTENT_URI, lId);
    }

    public int deleteExpenseCurrency(long lId) {
    	return delete(CL_Tables.ExpenseCurrency.CONTENT_URI, lId);
    }
    
    public int deleteAutocomplete(long lId) {
    	return delete(CL_Tables.Autocomplete.CONTENT_URI, lId);
    }
    

    public int deleteAllAutocompletes() {
    	return delete(CL_Tables.Autocomplete.CONTENT_URI, null, null);
    }
    
    public int deleteAttachment(long lId) {
    	return delete(CL_Tables.Attachment.CONTENT_URI, lId);
    }
	
    public int deleteAttachmentByMasterID(long lId) {
    	// This removes the attachment itself and every row whose masterID points at it.
    	String 	familyAttachmentWhere = "_id=? OR masterID=?";  
    	
    	return delete(CL_Tables.Attachment.CONTENT_URI, familyAttachmentWhere, new String[] {Long.toString(lId), Long.toString(lId)});
    }
	
    public int deleteAttachmentByMasterID(long lId, int iRecordType, long lRecordId) {
    	// This covers the same family of attachments, limited to one owning record.
    	String 	familyAttachmentWhere = "(_id=? OR masterID=?) AND recordType=? AND recordID=?";  

    	return delete(CL_Tables.Attachment.CONTENT_URI, familyAttachmentWhere, new String[] {Long.toString(lId), Long.toString(lId), Integer.toString(iRecordType), Long.toString(lRecordId)});
    }
	
    public static boolean useEncryption(Context context) {
    	// Encryption is in use when the default database name equals the encrypted name.
    	// BlackBerry devices never use it.
    	boolean rc = App.getDatabaseName(context).equalsIgnoreCase(App.getDatabaseName(context, true));
    	    	
    	if (App.isBlackBerry(context)) rc = false;
    	
    	return rc;
    } // public static boolean useEncryption(Context context) {

	public boolean isEncrypted() {
		boolean rc = false;
		
		// The open helper's own flag takes precedence over the name-based check.
		if (mySqlDatabaseHelper != null) rc = mySqlDatabaseHelper.m_bUseEncryption;
		else rc = useEncryption(mContext);
    	
    	return rc;
	}
    
    /***
	 * Encrypt or decrypt the database, keeping the old file as a dated backup
	 * @param context Required context to complete the action
	 * @param bDecrypt true when the existing database is encrypted and is to be decrypted
	 */
	public static boolean encryptDecryptDatabase(Context context, String password, boolean bDecrypt, DejaLink.GenericProgressCallback progressCallback) {
		SQLiteDatabaseHelper 	DBold				= new SQLiteDatabaseHelper();
		SQLiteDatabaseHelper 	DBnew			    = new SQLiteDatabaseHelper();
		boolean    	            bSuccess            = false;
		File 		        	fileOldDatabase		= null;
		String 		        	backupName			= null;
		ClxSimpleDateFormat     format				= new ClxSimpleDateFormat("yyyy-MM-dd HH_mm_ss");
		String		            databaseNameExSql	= App.getStorageLocationDb(context) + App.getDatabaseName(context, bDecrypt); 
		String		            databaseNameNewSql	= App.getStorageLocationDb(context) + App.getDatabaseName(context, (bDecrypt ? false : true));
		String		            databaseNameNew		= App.getStorageLocationDb(context) + App.getDatabaseName(context, (bDecrypt ? false : true));
		Cursor			        cursorT			    = null;	    	
		String			        tableName			= null;
		String			        tableSql			= null;
		EncryptDecryptProgress  progress		    = null;
		
		// Copies go into a temporary file, so "x.db" becomes "x_mod.db". It is renamed into place
		// only after every table has been copied.
		databaseNameNew = databaseNameNew.replace(".db", "_mod.db");
    	Log.d("ClSqlDatabase", "encryptDecryptDatabase(" + bDecrypt + ")");
		
		try {
	    	// The open database is closed so its file can be read, renamed and replaced.
	    	if (App.DB != null) App.DB.close();
			
			fileOldDatabase = new File(databaseNameNew);
	    	// A temporary file left by an earlier failed or canceled run is removed, so the tables
	    	// are created fresh.
	    	if (fileOldDatabase.exists()) fileOldDatabase.delete();
			
			ClSqlDatabase.loadEncryptionLibs(context);
			
			// The password goes to whichever side is encrypted: the existing file when decrypting,
			// the new file when encrypting.
			if (bDecrypt) {
		    	Log.d("ClSqlDatabase", "encryptDecryptDatabase() Opening existing database");
				DBold = SQLiteDatabaseHelper.openOrCreateDatabase(databaseNameExSql, password, null);
		    	Log.d("ClSqlDatabase", "encryptDecryptDatabase() Opening new database");
				DBnew = SQLiteDatabaseHelper.openOrCreateDatabase(databaseNameNew, null);
			} // if (bDecrypt)
			else {
		    	Log.d("ClSqlDatabase", "encryptDecryptDatabase() Opening existing database");
				DBold = SQLiteDatabaseHelper.openOrCreateDatabase(databaseNameExSql, null);
		    	Log.d("ClSqlDatabase", "encryptDecryptDatabase() Opening new database");
				DBnew = SQLiteDatabaseHelper.openOrCreateDatabase(databaseNameNew, password, null);
			} // else
			
			progress = new EncryptDecryptProgress();
			bSuccess = true;
			progress.m_cBaseCallback = progressCallback;
			
	    	Log.d("ClSqlDatabase", "encryptDecryptDatabase() Querying table names");
	    	cursorT = DBold.query("sqlite_master", new String[] { "name", "sql"}, "type=?", new String[] {"table"}, null, null, null);
	    	if (cursorT != null) {
	    		// Pass 0 counts the records, pass 1 creates and copies the tables
		    	for (int iPass = 0; iPass < 2; iPass++) {
		    		if (iPass == 1) {
				    	Log.d("ClSqlDatabase", "encryptDecryptDatabase() - Total records: " + progress.m_iTotalRecords);
		    		} // if (iPass == 1)
		    		
			    	for (boolean bLooping = cursorT.moveToFirst(); bLooping; bLooping = cursorT.moveToNext()) {
			    		tableName = cursorT.getString(0);
			    		tableSql  = cursorT.getString(1);
			    		
			    		// SQLite and Android create these tables themselves, so running their
			    		// CREATE statements again would fail.
			    		if (tableName.equalsIgnoreCase("android_metadata") || tableName.equalsIgnoreCase("sqlite_sequence") || tableName.equalsIgnoreCase("sqlite_master")) continue;
	
			    		if (iPass == 0) {
				    		if (tableName.equalsIgnoreCase("internal_events")) continue;
				    		
			    			progress.m_iTotalRecords += getRecordCount(tableName, DBold);
			    		} // if (iPass == 0)
			    		else {
				    		DBnew.execSQL(tableSql);
				    		
				    		if (tableName.equalsIgnoreCase("internal_events") || 
				    			cloneTable(context, DBold, DBnew, tableName, progress) == true)
				    		{
				    			if (progress.m_bCanceling) {
				    		    	bSuccess = false;
				    		    	break;
				    			} // if (progress.m_bCanceling) 
				    		} // if...
				    		else {
				    			bSuccess = false;
				    			break;
				    		} // else
			    		} // else
			    	} // for (bLooping...)
			    	
			    	if (bSuccess == false) break;
		    	} // for (int iPass = 0; iPass < 2; iPass++) 
		    	
		    	cursorT.close();
	    	} // if (cursorT != null)
	    	else {
		    	Log.d("ClSqlDatabase", "encryptDecryptDatabase() Failed to find table names");
	    	} // else
		} catch(Exception e) {
			bSuccess = false;
	    	Log.e("ClSqlDatabase", "encryptDecryptDatabase()", e);
		} // catch

		if (progress != null) {
			if (progress.m_bCanceling) {
				bSuccess = false;
		    	Log.d("ClSqlDatabase", "encryptDecryptDatabase() aborting, user canceled");
			} // if (progress.m_bCanceling)
		} // if (progress != null)
		
		// On failure or cancel nothing is renamed, so the old database stays as it was and the
		// temporary file is removed on the next run.
		if (bSuccess) {
			DBold.close();
			DBnew.close();
			
			DBold.releaseReference();
			DBnew.releaseReference();

			Log.d("ClSqlDatabase", "encryptDecryptDatabase() Making backup of old db");
			fileOldDatabase = new File(databaseNameExSql);

			if (!bDecrypt)
				 backupName = fileOldDatabase.getParent() + "/Backup/zaldanix-pre-encrypt" + format.format(System.currentTimeMillis()) + ".db";
			else backupName = fileOldDatabase.getParent() + "/Backup/zaldanix-pre-decrypt" + format.format(System.currentTimeMillis()) + ".db";
			// The old file is kept in Backup under a name stamped in the form yyyy-MM-dd HH_mm_ss.
			fileOldDatabase.renameTo(new File(backupName));
			fileOldDatabase.delete();
			
			Log.d("ClSqlDatabase", "encryptDecryptDatabase() Switching to use new db");
			fileOldDatabase = new File(databaseNameNew);
			// The temporary file takes the final name that goes with the new encryption state.
			fileOldDatabase.renameTo(new File(databaseNameNewSql));
		    
			App.DB.mDatabasePath     = ClSqlDatabase.getDatabasePath(context);
		    App.DB.mFullDatabasePath = ClSqlDatabase.getFullDatabasePath(context);
		    
		    if (bDecrypt == false) ClSqlDatabase.deleteUnencryptedBackups();
		} // if (bSuccess)
		
		// This is called on every path, whether the copy succeeded or not.
		if (progressCallback != null) progressCallback.onComplete();
		
    	Log.d("ClSqlDatabase", "encryptDecryptDatabase() returning " + bSuccess);
    	return bSuccess;
	}

	static protected String getPrimaryIdFromTableName(Context context, String tableName) {
		String rc    = null;
		
		if (tableName.equalsIgnoreCase("preferences") || tableName.equalsIgnoreCase("internal_events")) rc = "id";
		else if (tableName.equalsIgnoreCase("history") || 
			tableName.equalsIgnoreCase("expense_types") ||
			tableName.equalsIgnoreCase("expense_methods") ||
			tableName.equalsIgnoreCase("expense_currency") ||
			tableName.equalsIgnoreCase("autocomplete") ||
			tableName.equalsIgnoreCase("templates") || 
			tableName.equalsIgnoreCase("attachments") ||
			tableName.equalsIgnoreCase("priorityStrings")) 
		{
			rc = "_id";
		} // else if (tableName.equalsIgnoreCase("history") ...)
		else {
	    	ArrayList<TableBase> tables = new ArrayList<TableBase>();

	    	initializeTables(context, tables);
	    	// Tables not listed above and not found among the known tables fall back to "autoid".
	    	// If several tables share a name, the ID field of the last one wins.
	    	rc = "autoid";
			for (TableBase table : tables) {
	    		if (table.getTableName().equalsIgnoreCase(tableName)) {
	    			rc = table.getIDField();
	    		} // if (table.getTableName().equalsIgnoreCase(tableName))
				
			} // for (TableBase table : tables) 
			
		} // else

		return rc;
	}
	
	static protected boolean cloneTable(Context context, SQLiteDatabaseHelper DBold, SQLiteDatabaseHelper DBnew, String tableName, EncryptDecryptProgress progress) {
		long			cUpdate				= 0L;
		ContentValues 	contentValues 	    = null;
		String []		columnNames		    = null;
		int				columnCount 	    = 0;
		boolean		    bSuccess            = false;
		Cursor			cursor				= null;
		String			orderBy				= null;
		
		cUpdate = 0;
		// Rows are copied in primary-id order.
		orderBy       = getPrimaryIdFromTableName(context, tableName);
		try {
	    	if ((cursor = DBold.query(tableName, null, null, null, null, null, orderBy)) != null) {
    			DBnew.beginTransaction();
    			
	    		for (boolean bLooping = cursor.moveToFirst(); bLooping ;bLooping = cursor.moveToNext()) {
	    			cUpdate++;
	    			
	    			if (progress != null) {
	    				progress.m_iOnRecord++;
	    				// The percentage is taken over the records counted in pass 0, so record 50
	    				// of 200 gives 25. Returning false stops the copy, but the rows copied so
	    				// far are still committed below, and the caller learns of the stop through
	    				// m_bCanceling.
	    				if (progress.onProgress(null, progress.m_iOnRecord * 100 / progress.m_iTotalRecords, -1, -1) == false) 
	    					break;
	    			} // if (progress != null)
	    			
	    			// The column names are read once, on the first row, and reused for every later
	    			// row.
	    			if (columnNames == null) {
	    				columnNames = cursor.getColumnNames();
	    				columnCount = columnNames.length;
	    			} // if (columnNames == null)
	    			
	    			contentValues = new ContentValues();
	    			for (int i = 0; i < columnCount; i++) {
	    				// Every value is read as text, and the new table's column affinity decides
	    				// how it is stored.
	    				contentValues.put(columnNames[i], cursor.getString(i));
	    			} // for (int i = 0; i < columnCount; i++)
	    				
	    			// Calendar rows leave these two columns out, so the new table's defaults apply
	    			// to them.
	    			if (tableName.equalsIgnoreCase("calendar")) {
	    				contentValues.remove("firstInstanceDate");
	    				contentValues.remove("lastInstanceDate");
	    			} // if (tableName.equalsIgnoreCase("calendar"))

	    			DBnew.insert(tableName, null, contentValues);
	    		} // for (boolean bLooping = cursor.moveToFirst(); bLooping; bLooping = cursor.moveToNext())
	    		
	    		DBnew.setTransactionSuccessful();
	    		DBnew.endTransaction();
	    		cursor.close();
	    	} // if (cursor != null)
			
	    	Log.d("ClSqlDatabase", "cloneTable(" + tableName + ") succeeded cloning " + cUpdate + " records");
			bSuccess = true;
		} catch(Exception e) {
			bSuccess = false;
	    	Log.e("ClSqlDatabase", "cloneTable(" + tableName + ")", e);
		} // catch
		
    	return bSuccess;
	}

} // public class ClSqlDatabase
