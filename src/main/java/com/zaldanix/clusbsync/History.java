/*
 * Defines the schema and query helpers for a history table of events, tasks, calls, emails, notes
 * and text messages stored through ClSqlDatabase. Each column name constant is paired with a COL_
 * index equal to its position in FIELDS_ALL, so cursors that project FIELDS_ALL can be read by
 * index. The getHistory overloads funnel into one method that sets up a SQLiteQueryBuilderHelper
 * with a projection map, can join the categories or contacts table, and stores the query in
 * m_cLastQueryInfo before running it. Insert, update, change checks and deletes go to
 * ClSqlDatabase through CONTENT_URI, and a delete then passes the removed record's contact ids to
 * updateContactHasHistory.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashMap;

public class History implements BaseColumns {
	public static final String AUTOID="_id";
	/**
	 * Each COL_ value is the position of its column in FIELDS_ALL, not in the CREATE TABLE
	 * statement, so reordering FIELDS_ALL breaks the index reads in delete and
	 * addCategoryToHistory.
	 */
	public static final short COL_ID=0;
	public static final String WIRELESSID="wirelessID";
	public static final short COL_WIRELESSID=1;
	public static final String CATEGORY="category";
	public static final short COL_CATEGORY=2;
	public static final String MULTICATEGORY="multiCategory";
	public static final short COL_MULTICATEGORY=3;
	public static final String JOINED_CATEGORY="categories.clxcategory";
	public static final String MODIFIED_PC="modifiedPC";
	public static final short COL_MODIFIED_PC=4;
	public static final String MODIFIED_HH="modifiedHH";
	public static final short COL_MODIFIED_HH=5;
	public static final String TIMESTAMP="timeStamp";
	public static final short COL_TIMESTAMP=6;
	public static final String DURATION="duration";
	public static final short COL_DURATION=7;
	public static final String PRIVATE="private";
	public static final short COL_PRIVATE=8;
	public static final String SUBJECT="subject";
	public static final short COL_SUBJECT=9;
	public static final String NOTE="note";
	public static final short COL_NOTE=10;
	public static final String TYPE="type";
	public static final short COL_TYPE=11;
	public static final String CONTACTIDS="contactIds";
	public static final short COL_CONTACTIDS=12;
	/**
	 * Qualified contact name column; when the contacts join is requested it is appended to the
	 * projection and mapped to itself.
	 */
	public static final String JOINED_FULLNAME="contacts.fullName";
	public static final String CONTACTNAMES="contactNames";
	public static final short COL_CONTACTNAMES=13;
	public static final String COMPANY="company";
	public static final short COL_COMPANY=14;
	public static final String HASATTACHMENT="hasAttachment";
	public static final short COL_HASATTACHMENT=15;
	public static final String PRIORITY="priority";
	public static final short COL_PRIORITY=16;
	public static final String PRIORITY_STRING="priorityString";
	public static final short COL_PRIORITY_STRING=17;
	public static final String LOCATION="location";
	public static final short COL_LOCATION=18;
	public static final String LOCATION_LONGITUDE="locLong";
	public static final short COL_LOCATION_LONGITUDE=19;
	public static final String LOCATION_LATITUDE="locLat";
	public static final short COL_LOCATION_LATITUDE=20;
	public static final String LOCATION_NAME="locName";
	public static final short COL_LOCATION_NAME=21;
	public static final String LOCATION_COMPANY="locCompany";
	public static final short COL_LOCATION_COMPANY=22;
	public static final String LOCATION_STREET="locStreet";
	public static final short COL_LOCATION_STREET=23;
	public static final String LOCATION_CITY="locCity";
	public static final short COL_LOCATION_CITY=24;
	public static final String LOCATION_STATE="locState";
	public static final short COL_LOCATION_STATE=25;
	public static final String LOCATION_ZIP="locZip";
	public static final short COL_LOCATION_ZIP=26;
	public static final String LOCATION_COUNTRY="locCountry";
	public static final short COL_LOCATION_COUNTRY=27;
	public static final String LOCATION_MAPTYPE="locMapType";
	public static final short COL_LOCATION_MAPTYPE=28;
	public static final String LOCATION_MAPFILE="locMapFile";
	public static final short COL_LOCATION_MAPFILE=29;
	public static final String LOCATION_MAPFILE_OTHER="locMapFileOther";
	public static final short COL_LOCATION_MAPFILE_OTHER=30;
	public static final String NATIVEID="nativeId";
	public static final short COL_NATIVEID=31;
	public static final String SMSTHREADID="smsThreadId";
	public static final short COL_SMSTHREADID=32;
	public static final String SMSADDRESS="smsAddress";
	public static final short COL_SMSADDRESS=33;
	public static final String SMS_MMS_TYPE="smsMmsType";
	public static final short COL_SMS_MMS_TYPE=34;
	
	/**
	 * Values stored in the type column; getType turns them into display labels, and TYPE_COUNT is
	 * one past the last value.
	 */
	public static final int TYPE_OTHER = 0;
	public static final int TYPE_EVENT = 1;
	public static final int TYPE_TASK = 2;
	public static final int TYPE_CALL = 3;
	public static final int TYPE_EMAIL = 4;
	public static final int TYPE_NOTE = 5;
	public static final int TYPE_SMS_MMS = 6;
	public static final int TYPE_COUNT = 7;

	public static final int SMS_MMS_TYPE_NONE = 0;
	public static final int SMS_MMS_TYPE_SMS = 1;
	public static final int SMS_MMS_TYPE_MMS = 2;
	
	public static final String TABLE_NAME="history";
	private static final String TAG="History";
	
	/**
	 * Soft-delete flag column; findDuplicates only matches rows where it is 0.
	 */
	public static final String DELETED="clxdeleted";
	
	public static final boolean INCLUDE = true;
	
	public static final String RECORDTYPE="recordType";
	
	/**
	 * Every column except _id has a default, for example priority 2 and recordType 7, so inserts
	 * may leave columns out; the table's column order differs from FIELDS_ALL.
	 */
	public static final String createTableStr = "CREATE TABLE IF NOT EXISTS history (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, wirelessID TEXT DEFAULT '', subject TEXT DEFAULT '', type INTEGER DEFAULT 0, timeStamp INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, category TEXT DEFAULT '', multiCategory TEXT DEFAULT '', modifiedPC INTEGER DEFAULT 0, modifiedHH INTEGER DEFAULT 0, private INTEGER DEFAULT 0, company TEXT DEFAULT '', note TEXT DEFAULT '', contactIds TEXT DEFAULT '', contactNames TEXT DEFAULT '', clxdeleted INTEGER DEFAULT 0, recordType INTEGER DEFAULT 7, hasAttachment INTEGER DEFAULT 0, priority INTEGER DEFAULT 2, priorityString TEXT DEFAULT '', location TEXT DEFAULT '', locLong REAL DEFAULT 0, locLat REAL DEFAULT 0, locName TEXT DEFAULT '', locCompany TEXT DEFAULT '', locStreet TEXT DEFAULT '', locCity TEXT DEFAULT '', locState TEXT DEFAULT '', locZip TEXT DEFAULT '', locCountry TEXT DEFAULT '', locMapType TEXT DEFAULT '', locMapFile TEXT DEFAULT '', locMapFileOther TEXT DEFAULT '', nativeId INTEGER DEFAULT 0, smsThreadId INTEGER DEFAULT 0, smsAddress TEXT DEFAULT '', smsMmsType INTEGER DEFAULT 0)";
	
	public static final Uri CONTENT_URI=Uri.parse("content://com.zaldanix.clusb/" + TABLE_NAME);
	
	public static final String DEFAULT_SORT=TIMESTAMP;
	
	// Information about the most recent query
	public static ClSqlDatabase.QueryInfo m_cLastQueryInfo = null;
	
	/**
	 * The default label shares the TYPE_OTHER case, so any unknown index such as 9 or -1 returns
	 * the Other string.
	 */
	public static String getType(Context context, int index) {
		switch (index)
		{
			default:
			case TYPE_OTHER:
				return context.getString(R.string.Other);
			case TYPE_EVENT:
				return context.getString(R.string.Event);
			case TYPE_TASK:
				return context.getString(R.string.Task);
			case TYPE_CALL:
				return context.getString(R.string.action_call);
			case TYPE_EMAIL:
				return context.getString(R.string.label_contact_email);
			case TYPE_NOTE:
				return context.getString(R.string.note);
			case TYPE_SMS_MMS:
				return context.getString(R.string.type_text_message);
		}
	}
	
	/**
	 * Order here defines every COL_ index and also seeds the identity projection map below.
	 */
	public static final String[] FIELDS_ALL = { 
			AUTOID,
			WIRELESSID,
			CATEGORY,
			MULTICATEGORY,
			MODIFIED_PC,
			MODIFIED_HH,
			TIMESTAMP,
			DURATION,
			PRIVATE,
			SUBJECT,
			NOTE,
			TYPE,
			CONTACTIDS,
			CONTACTNAMES,
			COMPANY,
			HASATTACHMENT,
			PRIORITY,
			PRIORITY_STRING,
			LOCATION,
			LOCATION_LONGITUDE,
			LOCATION_LATITUDE,
			LOCATION_NAME,
			LOCATION_COMPANY,
			LOCATION_STREET,
			LOCATION_CITY,
			LOCATION_STATE,
			LOCATION_ZIP,
			LOCATION_COUNTRY,
			LOCATION_MAPTYPE,
			LOCATION_MAPFILE,
			LOCATION_MAPFILE_OTHER,
			NATIVEID,
			SMSTHREADID,
			SMSADDRESS,
			SMS_MMS_TYPE
		};	
	/**
	 * Shared identity map of column name to column name; getHistory only adds entries to copies of
	 * it, so alias and join mappings never leak into later queries.
	 */
	private static HashMap<String,String> sHashMap;
	
	static {
	    sHashMap = new HashMap<String, String>();
	    
        for(String sField : FIELDS_ALL) {
            if(!sHashMap.containsKey(sField))
                sHashMap.put(sField,sField);
        }
	}
	
	/**
	 * Projects every column, with no joins and no limit.
	 */
	public static Cursor getHistory(String sKeyWords, String sCategory, String sSortOrder, boolean boolShowPrivate)
	{
		return getHistory(FIELDS_ALL, sKeyWords, sCategory, sSortOrder, boolShowPrivate);
	}
	
	public static Cursor getHistory(String[] FIELDS, String sKeyWords, String sCategory, String sSortOrder, boolean boolShowPrivate)
	{
		return getHistory(FIELDS, sKeyWords, sCategory, sSortOrder, boolShowPrivate, false, false);
	}
	
	// The keywords are not applied to the selection
	public static Cursor getHistory(String[] FIELDS, String sKeyWords, String sCategory, String sSortOrder, boolean boolShowPrivate, boolean boolCategoryJoin, boolean boolJoinContacts)
	{
		// Selection clauses and their arguments are collected in matching order because the
		// placeholders are positional.
		String sSelection = null;
	    ArrayList<String> arraySelectionArgs = new ArrayList<String>();
        
	    // A null, empty or "*" category means no category filter at all.
	    if (sCategory != null && !sCategory.equalsIgnoreCase("*") && sCategory.length() > 0)
        {
	        ClSqlDatabase.QueryInfo queryInfo = null;
	        String[] arrayInclude = null;
	        String[] arrayExclude = null;
	        boolean boolExclusiveCategory = false;
	        
	        arrayInclude = CL_Tables.Categories.categoriesToArray(sCategory);
	        
	        if (arrayInclude.length > 20) { // only check if we have more than 20, otherwise use inclusive as is
	        	// The exclusion list is used only if it is shorter than the inclusion list, for
	        	// example 25 included against 4 excluded gives a shorter clause.
	        	arrayExclude = App.DB.getExcludedCategories(3, arrayInclude);

	        	if (arrayExclude.length < arrayInclude.length) {
	        		boolExclusiveCategory = true;
	        		Log.d(TAG, "Using exclusive categories instead of inclusive");
	        	}
	        }
	    	
        	if (boolExclusiveCategory == false)
        		queryInfo = App.DB.getCategorySelectionQuery(CATEGORY, MULTICATEGORY, arrayInclude, null);
        	else
        		queryInfo = App.DB.getCategorySelectionQuery(CATEGORY, MULTICATEGORY, null, arrayExclude);
        	
	        // Parentheses keep the category clause grouped, so the private clause ANDed after it
	        // applies to the whole category expression.
	        sSelection = "(";
	        if (queryInfo.m_sSelection != null) {
	        	sSelection += queryInfo.m_sSelection;
	        	if (queryInfo.m_sSelectionArgs != null)
	        	{
	        		for (String arg: queryInfo.m_sSelectionArgs)
	        		{
	        			arraySelectionArgs.add(arg);
	        		}
	        	}
	        }
	        sSelection += ")";
        }
	    
        // Hidden private records add "(private=?)" with argument "0" after the category arguments,
        // giving for example "(category clause) AND (private=?)".
        if (boolShowPrivate == false) {
        	String strFilter = "";
        	if (sSelection != null)
        		sSelection += " AND ";
        	
        	strFilter = "(private=?)";
        	arraySelectionArgs.add("0");  // include non-private
        	
        	if (sSelection != null)
        		sSelection += strFilter;
        	else
        		sSelection = strFilter;
        }
        
        // The collected arguments are handed on as an array, in the same order as their
        // placeholders.
        String selectionArgs[] =  arraySelectionArgs.toArray(new String[arraySelectionArgs.size()]);
		return getHistory(FIELDS, sSelection, selectionArgs, sSortOrder, boolCategoryJoin, boolJoinContacts);
	}
		
	public static Cursor getHistory(String[] FIELDS, String sWhere, String selectionArgs[], String sSortOrder)	{
		return getHistory(FIELDS, sWhere, selectionArgs, sSortOrder, false, false);
	}	
	
	public static Cursor getHistory(String[] FIELDS, String sWhere, String selectionArgs[], String sSortOrder, String sLimit)	{
		return getHistory(FIELDS, sWhere, selectionArgs, sSortOrder, false, false, sLimit);
	}	
	
	public static Cursor getHistory(String[] FIELDS, String sWhere, String selectionArgs[], String sSortOrder, boolean boolJoinCategories, boolean boolJoinContacts)	{
		return getHistory(FIELDS, sWhere, selectionArgs, sSortOrder, boolJoinCategories, boolJoinContacts, null);
	}	
	
	public static Cursor getHistory(String[] FIELDS, String sWhere, String selectionArgs[], String sSortOrder, boolean boolJoinCategories, boolean boolJoinContacts, String sLimit)	{
		return getHistory(App.DB, FIELDS, sWhere, selectionArgs, sSortOrder, boolJoinCategories, boolJoinContacts, sLimit);
	}	
	
	/**
	 * Core query used by every other overload; it returns null when building or running the query
	 * throws, so callers must check for null.
	 */
	public static Cursor getHistory(ClSqlDatabase db, String FIELDS[], String sWhere, String selectionArgs[], String sSortOrder, boolean boolCategoryJoin, boolean boolJoinContacts, String sLimit)
	{
		Cursor cCursor = null;
		try
		{
			HashMap<String, String> sHashMap = History.sHashMap;
		    SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(db.isEncrypted());
		    
		    // If we are joining with another table then we must be more specific with the column names
			if (boolCategoryJoin)
			{
				// Both tables have some of the same column names, so those history columns are
				// qualified; CATEGORY instead maps to the joined categories.clxcategory and comes
				// back under the column name clxcategory.
				sHashMap = new HashMap<String, String>();
				sHashMap.putAll(History.sHashMap);
				
				sHashMap.put(History._ID, "history._id AS _id");
				sHashMap.put(History.CATEGORY, "categories.clxcategory AS clxcategory");
				sHashMap.put(History.MODIFIED_HH, "history.modifiedHH AS modifiedHH");
				sHashMap.put(History.MODIFIED_PC, "history.modifiedPC AS modifiedPC");
				sHashMap.put(History.PRIVATE, "history.private AS private");
				
				sHashMap.put(History.MULTICATEGORY, "history." + History.MULTICATEGORY + " AS " + History.MULTICATEGORY);
								
				// Each pair first strips the qualifier and then adds it to every bare occurrence,
				// so both forms end qualified exactly once, for example "history._id DESC" becomes
				// "_id DESC" and then "history._id DESC".
				if (sSortOrder != null)
				{
					sSortOrder = sSortOrder.replace("categories.clxcategory", "clxcategory");
					sSortOrder = sSortOrder.replace("clxcategory", "categories.clxcategory");

					sSortOrder = sSortOrder.replace("history." + History._ID, History._ID);
					sSortOrder = sSortOrder.replace(History._ID, "history." + History._ID);
				}
				
				// Plain substring replacement on the where text, so every occurrence of these
				// words is qualified, wherever it appears.
				if (sWhere != null)
				{
					sWhere = sWhere.replace("private", "history.private");
					sWhere = sWhere.replace("multiCategory", "history.multiCategory");
				}
				
				// A history row joins every category whose name sits between semicolons in
				// multiCategory, so a record with three categories returns three rows; rows with
				// an empty or null category join the category row whose specialCode is '100'.
				qb.setTables("history INNER JOIN categories ON (history.multiCategory LIKE ('%;' || categories.clxcategory || ';%') OR ((history.category='' OR history.category IS NULL) AND categories.specialCode='100'))");
			}
			else if (boolJoinContacts)
			{
				// All history columns except _id are qualified and aliased back to their bare
				// names, so callers read the same column names as without the join.
				ArrayList<String> arrayFields = new ArrayList<String>();
				sHashMap = new HashMap<String, String>();
				sHashMap.putAll(History.sHashMap);
				
				sHashMap.put(History._ID, "history._id AS _id");
				sHashMap.put(JOINED_FULLNAME, JOINED_FULLNAME);
				
				for (String sField: FIELDS_ALL)
				{
					if (sField.equalsIgnoreCase(History._ID) == false)
						sHashMap.put(sField, "history." + sField + " AS " + sField);
				}
				
				for (String sField: FIELDS)
					arrayFields.add(sField);
				arrayFields.add(JOINED_FULLNAME);
				// The projection is rebuilt as a new array with the contact name appended, leaving
				// the caller's array at its original length.
				FIELDS = arrayFields.toArray(new String[arrayFields.size()]);
					
				if (sWhere != null)
				{
					sWhere = sWhere.replace("multiCategory", "history.multiCategory");
				}
								
				// A LEFT JOIN keeps history rows with no matching contact (fullName is then null),
				// and a record listing two contact ids returns two rows.
				qb.setTables("history LEFT JOIN contacts ON (history.contactIds LIKE ('%;' || contacts.autoid || ';%'))");				
			}
			else
			{
				// A copy is used here too because the alias loop below adds entries to the map.
				sHashMap = new HashMap<String, String>();
				sHashMap.putAll(History.sHashMap);
				qb.setTables("history");
			}
			
	        // Map aliased fields and replace them with their alias
	        for (int i = 0; i < FIELDS.length; i++)
	        {
	        	// A projection entry such as "a + b AS total" becomes a map entry from total to
	        	// the full expression and is replaced by total, because the builder looks up
	        	// columns by their output name; entries that do not split into exactly two parts
	        	// are left alone; outside the contacts branch this rewrites the caller's array in
	        	// place.
	        	if (FIELDS[i].contains(" AS "))
	        	{
	        		String sParts[] = FIELDS[i].split(" AS ");
	        		if (sParts != null && sParts.length == 2)
	        		{
	        			sHashMap.put(sParts[1], FIELDS[i]);
	        			FIELDS[i] = sParts[1];
	        		}
	        	}
	        }
	        
	        if (FIELDS != null)
	        {
	        	for (String sField: FIELDS)
		    	{		    		
		    		// Any requested column not yet in the map is mapped to itself so the builder
		    		// accepts it.
		    		if (sHashMap.containsKey(sField) == false)
		    			sHashMap.put(sField, sField);
		    	}
	        }
	        
			qb.setProjectionMap(sHashMap);
		    
		    // The query is recorded before it runs, so m_cLastQueryInfo is set even if the query
		    // then throws.
		    m_cLastQueryInfo = new ClSqlDatabase.QueryInfo(TABLE_NAME, FIELDS, sWhere, selectionArgs, sSortOrder, boolCategoryJoin);
		    
            // No group-by or having clause; sLimit may be null for no limit.
            cCursor = qb.query(db.mySqlDatabaseHelper, FIELDS, sWhere, selectionArgs, null, null, sSortOrder, sLimit);
		}
		catch (Exception e)
		{
			Log.e(TAG, "getHistory failed", e);
		}
		
		return cCursor;
	}
	
	// Get a specific record
	public static Cursor getRecord(long lRecordId)	{
		return getRecord(App.DB, lRecordId);
	}	

	/**
	 * Projects FIELDS_ALL so the COL_ indexes apply; the id is a long concatenated into the where
	 * clause, the shared map is used unchanged since nothing is added to it, and a missing id
	 * gives an empty cursor while a failure gives null.
	 */
	public static Cursor getRecord(ClSqlDatabase db, long lRecordId)
	{
		Cursor cCursor = null;
		try
		{
			HashMap<String, String> sHashMap = History.sHashMap;
		    SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(db.isEncrypted());
		    
			qb.setTables("history");
			qb.setProjectionMap(sHashMap);
			
			String[] FIELDS = FIELDS_ALL;
			String sWhere = History._ID + "=" + Long.toString(lRecordId);
		    
		    m_cLastQueryInfo = new ClSqlDatabase.QueryInfo(TABLE_NAME, FIELDS, sWhere, null, null);
		    
            cCursor = qb.query(db.mySqlDatabaseHelper, FIELDS, sWhere, null, null, null, null);
		}
		catch (Exception e)
		{
			Log.e(TAG, "getHistory failed", e);
		}
		
		return cCursor;
	}
	
	public static int delete(final long lRecordId)
	{
		return delete(App.DB, lRecordId);
	}
	
	public static int delete(ClSqlDatabase db, final long lRecordId)
	{
		// The contact ids are read before the delete since the row is gone afterwards; if no row
		// is found null is passed on to updateContactHasHistory.
		String sContactIds = null;
		Cursor cCursor = getRecord(db, lRecordId);
		if (cCursor != null)
		{
			if (cCursor.moveToFirst()) {
				sContactIds = cCursor.getString(COL_CONTACTIDS);
			}
			cCursor.close();
		}
		
		// The returned count comes from ClSqlDatabase.delete and is returned after the contacts
		// are updated.
		int nResult = db.delete(History.CONTENT_URI, lRecordId);
				
		db.updateContactHasHistory(sContactIds);
		
		return nResult;
	}
	
	public static int update(final long lRecordId, final ContentValues updates)
	{
		return update(App.DB, lRecordId, updates);
	}
	
	public static int update(ClSqlDatabase db, final long lRecordId, ContentValues updates)
	{
		// The id goes in the URI path rather than a where clause, so the where and its arguments
		// are null.
		return (db.update(Uri.withAppendedPath(History.CONTENT_URI, Long.toString(lRecordId)), updates, null, null));
	}
	
	public static long insert(final ContentValues values)
	{
		return insert(App.DB, values);
	}
	
	public static long insert(ClSqlDatabase db, final ContentValues values)
	{
		// Returns whatever ClSqlDatabase.insert reports for the new row.
		return(db.insert(History.CONTENT_URI, values));
	}
	
	public static boolean isChanged(ContentValues values, final long lRecordId)
	{
		return isChanged(App.DB, values, lRecordId);
	}
	
	public static boolean isChanged(ClSqlDatabase db, ContentValues values, final long lRecordId)
	{
		// Compares the given values with the stored record addressed by id in the URI.
		return db.isRecordChanged(Uri.withAppendedPath(History.CONTENT_URI, Long.toString(lRecordId)), values);
	}
	
	// Find the ids of the history records that are a duplicate based on a record passed into this function
	public static long[] findDuplicates(ContentValues values)
	{
		// Absent keys leave -1, 0 and null, which the other overload treats as "do not filter on
		// this field".
		int nType = -1;
		long lTimeStamp = 0;
		String sSubject = null;
		
		if (values.containsKey(History.TYPE)) 
			nType = values.getAsInteger(History.TYPE);
		if (values.containsKey(History.SUBJECT)) 
			sSubject = values.getAsString(History.SUBJECT);
		if (values.containsKey(History.TIMESTAMP)) 
			lTimeStamp = values.getAsLong(History.TIMESTAMP);
		
		return findDuplicates(nType, lTimeStamp, sSubject);
	}
	
	// Find the ids of the history records that are a duplicate based on the passed in criteria
	public static long[] findDuplicates(final int nType, final long lTimeStamp, final String sSubject)
	{
		// Builds an AND of the given criteria plus clxdeleted=0; for type 3, timestamp 1000 and
		// subject "Call" the selection is "subject=? AND timeStamp=? AND type=? AND clxdeleted=?"
		// with arguments "Call", "1000", "3", "0".
		long aIds[] = null;
		String args[];
		ArrayList<Long> arrayIds = new ArrayList<Long>();
		ArrayList<String> arrayArgs = new ArrayList<String>();
		ArrayList<String> arrayWhere = new ArrayList<String>();
		String[] FIELDS = { History._ID };
		Cursor cCursor = null;
		
		if (sSubject != null && sSubject.length() > 0) {
			arrayWhere.add(History.SUBJECT + "=?");
			arrayArgs.add(sSubject);
		}
		// A timestamp of 0 or a negative type is skipped, so with no criteria at all every
		// non-deleted record matches.
		if (lTimeStamp != 0) {
			arrayWhere.add(History.TIMESTAMP + "=?");
			arrayArgs.add(Long.toString(lTimeStamp));
		}
		if (nType >= 0) {
			arrayWhere.add(History.TYPE + "=?");
			arrayArgs.add(Long.toString(nType));
		}
		arrayWhere.add(History.DELETED + "=?");
		arrayArgs.add("0");
		
		// Always true here because the deleted clause is always added.
		if (arrayWhere.size() > 0)
		{
			String selection = "";
			for (int i = 0; i < arrayWhere.size(); i++)
			{
				if (i > 0)
					selection += " AND ";
				selection += arrayWhere.get(i);
			}
			
			args = arrayArgs.toArray(new String[arrayArgs.size()]);
			// Runs on App.DB with no joins, projecting only _id, which is why column 0 is read
			// below.
			cCursor = History.getHistory(FIELDS, selection, args, null);
			if (cCursor != null)
			{
				for (boolean success = cCursor.moveToFirst(); success; success = cCursor.moveToNext())
				{
					arrayIds.add(Long.valueOf(cCursor.getLong(0)));
				}
				cCursor.close();
			}
			
			// Returns null rather than an empty array when nothing matches.
			if (arrayIds.size() > 0)
			{
				aIds = new long[arrayIds.size()];
				for (int i = 0; i < aIds.length; i++)
					aIds[i] = arrayIds.get(i);
			}
		}
		
		Log.d(TAG, "findDuplicates(" + nType + ", " + sSubject + ") found " + arrayIds.size() + " matches (0 ignored since already in sync)");

		return aIds;
	}
	
	public static void addCategoryToHistory(String sCategory, long lRecordId, boolean boolIsNewRecord)
	{
		// For an existing record the current values are read first; a new record skips the read,
		// so its category list is set to just this category.
		ContentValues values = new ContentValues();
		String sExistingCategory = null;
		String sMultiCategory = null;
		
		if (boolIsNewRecord == false)
		{
			Cursor cCursor = History.getRecord(lRecordId);
			if (cCursor != null)
			{
				if (cCursor.moveToFirst())
				{
					sExistingCategory = cCursor.getString(History.COL_CATEGORY);
					sMultiCategory = cCursor.getString(History.COL_MULTICATEGORY);
				}
				cCursor.close();
			}
		}
		
		// The primary category is set only if none is present, so an existing one is never
		// replaced.
		if (sExistingCategory == null || sExistingCategory.length() == 0)
			values.put(History.CATEGORY, sCategory);

		// multiCategory is a semicolon-delimited list, for example ";Work;" plus "Home" becomes
		// ";Work;Home;", and "Work" without a trailing delimiter becomes "Work;Home;".
		if (sMultiCategory == null || sMultiCategory.length() == 0)
			sMultiCategory = ";" + sCategory + ";";
		else 
		{
			// Searching with the delimiters on both sides stops "Work" from matching inside
			// ";Homework;", and a category already listed is not added again.
			if (sMultiCategory.indexOf(";" + sCategory + ";") < 0)
			{
				if (sMultiCategory.endsWith(";") == false)
					sMultiCategory += ";";
				
				sMultiCategory += sCategory + ";";
			}
		}
		values.put(History.MULTICATEGORY, sMultiCategory);
		// The modifiedHH stamp is set on every call, even when the list is unchanged, and the
		// update goes through App.DB.
		values.put(History.MODIFIED_HH, System.currentTimeMillis());
		
		update(lRecordId, values);
	}
}
