package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Fills and queries the internal_events table, which holds one row per calendar day an item is
 * shown on, linked back to its item by master_id.
 */
public class ClSqlDatabase
{
	/**
	 * Projection map for every internal_events query. Joined queries put their qualified column
	 * names into a copy, never into this map.
	 */
	private static HashMap<String, String> sInternalEventsHashMap;
	
	// Helper that provides access to the SQL database
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	
	/**
	 * Overwritten by each query method before it runs, so it describes only the most recent query.
	 */
	public QueryInfo m_cLastQueryInfo = null;
	
	// Adds entries for the specified task to the internal events table, one entry for
	// each day from the start date up to the end date.
	// startMinutes and lengthMinutes are not used.
	public int AddInternalTask(ContentValues cvTask, long startMinutes, long lengthMinutes)
	{
		// iResult stays 0. It is returned only when neither date is set; every other exit returns
		// iCount.
		int		 iResult		  = 0, iCount = 0;
		ContentValues cvInternalTask = null;
		long          lngTemp;
		long		  lngTaskId      = 0;
		long		  lngStartDateUTC, lngEndDateUTC, lngStartDate;
		long          lngStartTime;
		long          lngRecordType   = 0;
		long		  lngFirstInstance = 0;
		String	     sClxCategory   = "";
		Calendar	  calTemp = Calendar.getInstance(TimeZone.getTimeZone("GMT")), calEventDate = Calendar.getInstance();
		
		try
		{
			// Every exit reaches endTransaction for this transaction, including the early return
			// and the exception path.
			beginTransaction();
			
			lngTaskId         = cvTask.getAsLong("id");
			// startDate2 is taken as the first day and startTimestamp as the last. A missing one
			// (0) takes the other's value, so a task with only one date still gets a single day.
			lngStartDateUTC   = cvTask.getAsLong("startDate2");
			lngEndDateUTC     = cvTask.getAsLong("startTimestamp");
			lngRecordType     = cvTask.getAsLong("recordType");
			lngFirstInstance  = cvTask.getAsLong("firstInstanceDate");
			sClxCategory      = cvTask.getAsString("clxcategory");
			
			if(lngStartDateUTC == 0)
				lngStartDateUTC = lngEndDateUTC;
			if(lngEndDateUTC == 0)
				lngEndDateUTC = lngStartDateUTC;
			
			// With both dates zero, no rows are added and the result is 0.
			if(lngStartDateUTC == 0 || lngEndDateUTC == 0)
			{
				endTransaction();
				return iResult;
			}
			
			lngStartDateUTC = Utility.verifyUntimedDateInUTC(lngStartDateUTC);
			lngEndDateUTC   = Utility.verifyUntimedDateInUTC(lngEndDateUTC);
		
			// Normalize the start to the local timezone so the event appears on the
			// day it was recorded for.
			lngStartTime = changeTimeZoneAndKeepTime(lngStartDateUTC, "UTC", TimeZone.getDefault().getID());
			// displayDay is the local midnight of the start day. Later rows are spaced by local
			// calendar days, so they stay on midnight across a DST change.
			lngStartDate = GetDateWithoutTime(lngStartTime);
			
			cvInternalTask = new ContentValues();
			cvInternalTask.put("master_id", lngTaskId);
			cvInternalTask.put("isAllDay", 1L);
			cvInternalTask.put("displayTime", 43200000L); // Noon
			cvInternalTask.put("colorInt", (long) getCategoryColor(3, sClxCategory));
			cvInternalTask.put("displayDay", lngStartDate);
			cvInternalTask.put("startUTC", lngStartDateUTC);
			cvInternalTask.put("endUTC", lngEndDateUTC);
			cvInternalTask.put("internal_recordType", lngRecordType);
			cvInternalTask.put("alarmInstance", 0);
			
			// The start day is inserted only when firstInstanceDate is 0. Below, it is set to
			// Long.MIN_VALUE, so a later call for the same task skips that day.
			if(lngFirstInstance == 0 && insert(CL_Tables.InternalEvents.CONTENT_URI, cvInternalTask) > 0)
				iCount++;
			
			// Turns the local midnight back into the UTC midnight of the same date. The first loop
			// test then compares the end against the UTC start of the next day.
			calTemp.setTimeInMillis(changeTimeZoneAndKeepTime(lngStartDate, TimeZone.getDefault().getID(), "UTC"));
			// Offset 1 day, the first day all ready added
			calTemp.add(Calendar.DATE, 1);
			
			// A day gets a row only if the end lies strictly after that day's midnight. Example in
			// a UTC default zone: start at day D, end at midnight of D+3. The loop adds D+1 and
			// D+2, so with the start row the task covers D, D+1 and D+2.
			lngTemp = calTemp.getTimeInMillis();
			
			// At most 10000 additional days
			for(int i = 1; lngEndDateUTC > lngTemp && i <= 10000; i++)
			{
				calEventDate.setTimeInMillis(lngStartDate);
				calEventDate.add(Calendar.DATE, 1);
				
				lngStartDate = calEventDate.getTimeInMillis();
				
				// The second add gives the midnight after the new row's day, which the next loop
				// test uses.
				calEventDate.add(Calendar.DATE, 1);
				
				lngTemp = calEventDate.getTimeInMillis();

				// Only displayDay changes. Every other column repeats the start row's values,
				// including startUTC and endUTC.
				cvInternalTask.put("displayDay", lngStartDate);
				
				if(insert(CL_Tables.InternalEvents.CONTENT_URI, cvInternalTask) > 0)
					iCount++;
			}
			
			// Mark the task's instance range as fully covered
			cvInternalTask = new ContentValues();
			cvInternalTask.put("firstInstanceDate", Long.MIN_VALUE);
			cvInternalTask.put("lastInstanceDate", Long.MAX_VALUE);
			updateTask(lngTaskId, cvInternalTask);
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "AddInternalTask failed", e);
			
			Log.w("ClSqlDatabase", "Id: " + Long.toString(lngTaskId));
		}

		endTransaction();
		
		// On an exception, this counts only the rows inserted before the failure.
		return iCount;
	}
    
    /**
     * Keeps the wall-clock time that lngTime has in sFromTimeZone and returns the instant with
     * that same wall-clock time in the device default zone.
     */
    public static long changeTimeZoneAndKeepTime(long lngTime, String sFromTimeZone)
    {
    	return changeTimeZoneAndKeepTime(lngTime, sFromTimeZone, TimeZone.getDefault().getID());
    }
	
    /**
     * Carries year, month, day, hour, minute and second over to sToTimeZone and sets milliseconds
     * to 0. A null zone means the default zone. Example: 10:00:00 UTC becomes 10:00:00 in
     * America/New_York, i.e. the input plus 5 hours in winter.
     */
    public static long changeTimeZoneAndKeepTime(long lngTime, String sFromTimeZone, String sToTimeZone)
    {
    	Calendar calOld = Calendar.getInstance();
    	Calendar calNew = Calendar.getInstance();
    	
    	if(sFromTimeZone == null)
    		sFromTimeZone = TimeZone.getDefault().getID();
    	if(sToTimeZone == null)
    		sToTimeZone = TimeZone.getDefault().getID();
    	
    	// IDs equal ignoring case return the input unchanged, milliseconds included. Different IDs
    	// for the same zone still go through the conversion and lose the milliseconds.
    	if(!sFromTimeZone.equalsIgnoreCase(sToTimeZone))
    	{
    		// TimeZone.getTimeZone resolves an unknown ID to GMT.
    		calOld.setTimeZone(TimeZone.getTimeZone(sFromTimeZone));
    		calNew.setTimeZone(TimeZone.getTimeZone(sToTimeZone));
    		
    		calOld.setTimeInMillis(lngTime);
    		
    		calNew.set(calOld.get(Calendar.YEAR), calOld.get(Calendar.MONTH), calOld.get(Calendar.DAY_OF_MONTH), calOld.get(Calendar.HOUR_OF_DAY), calOld.get(Calendar.MINUTE), calOld.get(Calendar.SECOND));
    		calNew.set(Calendar.MILLISECOND, 0);
    		
    		lngTime = calNew.getTimeInMillis();
    	}
    	
    	return lngTime;
    }
    

	public Cursor getInternalEvents(String sSearchText, String sCategories, String sSortOrder, long lngTimeStart)
	{
		return getInternalEvents(sSearchText, sCategories, sSortOrder, lngTimeStart, 0);
	}
	public Cursor getInternalEvents(String sSearchText, String sCategories, String sSortOrder, long lngTimeStart, long lngTimeEnd)
	{
		return getInternalEvents(sSearchText, sCategories, sSortOrder, lngTimeStart, lngTimeEnd, false);
	}
	public Cursor getInternalEvents(String sSearchText, String sCategories, String sSortOrder, long lngTimeStart, long lngTimeEnd, boolean bJoinTables)
	{
		return getInternalEvents(sSearchText, sCategories, sSortOrder, lngTimeStart, lngTimeEnd, bJoinTables, true);
	}
	public Cursor getInternalEvents(String sSearchText, String sCategories, String sSortOrder, long lngTimeStart, long lngTimeEnd, boolean bJoinTables, boolean bIncludePrivate)
	{
		return getInternalEvents(sSearchText, sCategories, sSortOrder, lngTimeStart, lngTimeEnd, bJoinTables, bIncludePrivate, 1);
	}
	/**
	 * Filters are ANDed together. Each value is appended to listValues in the same order as its ?
	 * in sWhere, so any new filter must keep the two in step.
	 */
	public Cursor getInternalEvents(String sSearchText, String sCategories, String sSortOrder, long lngTimeStart, long lngTimeEnd, boolean bJoinTables, boolean bIncludePrivate, long lngShowCompleted)
	{
		Cursor cResult = null;
		SQLiteQueryBuilderHelper qb;
		ArrayList<String> listValues =  new ArrayList<String>();
		String[] sValues;
		String  sWhere = null;
		
		try
		{
			qb = new SQLiteQueryBuilderHelper(isEncrypted());
			qb.setTables("internal_events");
	        qb.setProjectionMap(sInternalEventsHashMap);
	        
	        String[] sProjection = CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED;
	        
	        // An end date with no start means a single day: the end becomes the start and the end
	        // is cleared. Otherwise a start of 0 disables date filtering.
	        if(lngTimeStart == 0 && lngTimeEnd != 0)
	        {
	        	lngTimeStart = lngTimeEnd;
	        	lngTimeEnd = 0;
	        }
	        
	        if(sSearchText != null && sSearchText.length() > 0)
	        {
	        	sWhere = "(subject LIKE ?)";
	        	// The search text is wrapped in % for a substring match. Any % or _ inside it
	        	// still acts as a LIKE wildcard.
	        	listValues.add("%" + sSearchText + "%");
	        }

	        if(lngTimeStart > 0)
	        {
	        	String sTemp;
	        	// This range is inclusive on both ends of displayDay.
	        	if(lngTimeEnd != 0)
	        	{
		        	sTemp = "displayDay>=? AND displayDay<=?";
		        	listValues.add(Long.toString(lngTimeStart));
		        	listValues.add(Long.toString(lngTimeEnd));
	        	}
	        	else
	        	{
	        		sTemp = "displayDay=?";
		        	listValues.add(Long.toString(lngTimeStart));
	        	}
	        	
	        	if(sWhere != null)
	        		sWhere += " AND " + sTemp;
	        	else
	        		sWhere = sTemp;
	        }
	        
	        // "*" or an empty string means all categories.
	        if(sCategories != null && !sCategories.equalsIgnoreCase("*") && sCategories.length() > 0)
	        {
	        	String[]                         sCategoryList      = null;
	        	String							 sTemp;
	        	boolean							 bUseExclusive      = false;
	        	String[] 						 sExcludeCategories = null;
	        	QueryInfo                        qi                 = null;
	        	
	        	if(sWhere != null && sWhere.length() > 0)
	        	{
	        		sTemp = sWhere + " AND (";
	        	}
	        	else
	        		sTemp = "(";
	        	
	        	sCategoryList = CL_Tables.Categories.categoriesToArray(sCategories);
	        	
				// With many categories, query by the excluded ones if there are fewer of them
				if(sCategoryList.length > 20)
				{
					// Get the categories we want to exclude
					sExcludeCategories = getExcludedCategories(2, sCategoryList);
					
					// If we have less categories to check then go with the exclude query
					if(sExcludeCategories.length < sCategoryList.length)
					{
						Log.d("ClSqlDatabase", "Using exclusive categories instead of inclusive");
						bUseExclusive = true;
					}
				}
				
				if(bUseExclusive == false)
				{
					qi = App.DB.getCategorySelectionQuery("clxcategory", "multiCategory", sCategoryList, null);
				}
				else
					qi = App.DB.getCategorySelectionQuery("clxcategory", "multiCategory", null, sExcludeCategories);
	        	
	        	if(qi.m_sSelection != null)
	        	{
	        		sTemp += qi.m_sSelection;
	        		if(qi.m_sSelectionArgs != null)
	        		{
	        			for(String s : qi.m_sSelectionArgs)
	        			{
	        				listValues.add(s);
	        			}
	        		}
	        	}
	        	
	        	sWhere = sTemp + ")";
	        }
	        
	        // An empty sort order is treated the same as none.
	        if(sSortOrder != null && sSortOrder.length() <= 0)
	        	sSortOrder = null;
	        
	        if(bIncludePrivate == false)
	        {
	        	if(sWhere != null)
	        	{
	        		sWhere += " AND ";
	        	}
	        	else
	        		sWhere = "";
	        	
	        	sWhere += "(private=?)";
	        	listValues.add("0");
	        }
	        
	        // 0 hides completed items, 1 shows them all, 2-6 show those completed within the last days
	        if(lngShowCompleted == 0)
	        {
	        	if(sWhere != null)
	        	{
	        		sWhere += " AND ";
	        	}
	        	else
	        		sWhere = "";
	        	
	        	sWhere += "(completed=?)";
	        	listValues.add("0");
	        }
	        else if(lngShowCompleted != 1)
	        {
	        	// For values 2 to 6, the cutoff is today's local midnight moved back 1, 2, 5, 10
	        	// or 30 days. Any other value keeps today's midnight. Example: 4 keeps completed
	        	// items that start or end on or after midnight five days ago.
	        	Calendar cal = Calendar.getInstance();
	        	
	        	cal.set(Calendar.HOUR_OF_DAY, 0);
	        	cal.set(Calendar.MINUTE, 0);
	        	cal.set(Calendar.SECOND, 0);
	        	cal.set(Calendar.MILLISECOND, 0);
	        	
	        	if(lngShowCompleted == 2)
	        		cal.add(Calendar.DATE, -1);
	        	else if(lngShowCompleted == 3)
	        		cal.add(Calendar.DATE, -2);
	        	else if(lngShowCompleted == 4)
	        		cal.add(Calendar.DATE, -5);
	        	else if(lngShowCompleted == 5)
	        		cal.add(Calendar.DATE, -10);
	        	else if(lngShowCompleted == 6)
	        		cal.add(Calendar.DATE, -30);

	        	long lngHideDate = cal.getTimeInMillis();

	        	// To determine the earliest date is if the start or end date is from that day
	        	// on or later
	        	if(sWhere != null)
	        	{
	        		sWhere += " AND ";
	        	}
	        	else
	        		sWhere = "";
	        	
	        	sWhere += "(completed=? OR (startUTC>=? OR endUTC>=?))";
	        	listValues.add("0");
	        	listValues.add(Long.toString(lngHideDate));
	        	listValues.add(Long.toString(lngHideDate));
	        }
	        	
	        sValues = listValues.toArray(new String[listValues.size()]);

	        cResult = getInternalEvents(sProjection, sWhere, sValues, sSortOrder, bJoinTables);
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "getInternalEvents failed", e);
		}

		return cResult;
	}
	
	public Cursor getInternalEvents(String[] sProjection, String sWhere, String[] sValues, String sSortOrder)
	{
		return getInternalEvents(sProjection, sWhere, sValues, sSortOrder, false);
	}
	public Cursor getInternalEvents(String[] sProjection, String sWhere, String[] sValues, String sSortOrder, boolean bJoinTables)
	{
		return getInternalEvents(sProjection, sWhere, sValues, sSortOrder, bJoinTables, null);
	}
	public Cursor getInternalEvents(String[] sProjection, String sWhere, String[] sValues, String sSortOrder, boolean bJoinTables, String sLimit)
	{
		Cursor cResult = null;
		SQLiteQueryBuilderHelper qb;
		HashMap<String, String> mapTable = sInternalEventsHashMap;
		
		try
		{
			qb = new SQLiteQueryBuilderHelper(isEncrypted());
			// The join adds the calendar and categories tables. Columns that exist in more than
			// one table are qualified in the projection map, the where clause and the sort order.
			if(bJoinTables)
			{
				boolean bHasWhere = false;
				// Work on a copy so the shared static map keeps its unqualified entries for
				// non-joined queries.
				mapTable = new HashMap<String, String>();
				mapTable.putAll(sInternalEventsHashMap);
		        mapTable.put("clxcategory", "categories.clxcategory AS clxcategory");
		        mapTable.put("internal_modifiedHH", "categories.internal_modifiedHH AS internal_modifiedHH");
		        mapTable.put("internal_modifiedPC", "categories.internal_modifiedPC AS internal_modifiedPC");
		        mapTable.put("private", "calendar.private AS private");
		        mapTable.put("wirelessID", "calendar.wirelessID AS wirelessID");
		        
		        mapTable.put("distinct displayDay", "displayDay");
		        
		        mapTable.put("subject", "internal_events.subject");
		        mapTable.put("location", "internal_events.location");
		        
		        mapTable.put("rrule", "internal_events.rrule");
		        mapTable.put("multiContactNames", "internal_events.multiContactNames");
		        mapTable.put("multiCategory", "internal_events.multiCategory");
		        mapTable.put("completed", "internal_events.completed");
		        mapTable.put("multiContactIds", "internal_events.multiContactIds");
		        mapTable.put("busyStatus", "internal_events.busyStatus");
		        mapTable.put("lastSnooze", "internal_events.lastSnooze");
		        mapTable.put("lastSnoozeTime", "internal_events.lastSnoozeTime");
		        mapTable.put("alarmTone", "internal_events.alarmTone");
		        
	        	if(sWhere != null)
	        	{
	        		// Names are unqualified first and then qualified, so calendar.private does not
	        		// become calendar.calendar.private. Replacement works on plain substrings, so
	        		// any text containing these names is rewritten too.
	        		sWhere = sWhere.replace("calendar.private", "private");
	        		sWhere = sWhere.replace("private", "calendar.private");

	        		sWhere = sWhere.replace("wirelessID", "calendar.wirelessID");
	        		
	        		sWhere = sWhere.replace("subject", "internal_events.subject");
	        		sWhere = sWhere.replace("completed", "internal_events.completed");
	        	}
	        	
	        	if(sSortOrder != null)
	        	{
	        		// Same unqualify-then-qualify order as for the where clause.
	        		sSortOrder = sSortOrder.replace("categories.clxcategory", "clxcategory");
	        		sSortOrder = sSortOrder.replace("clxcategory", "categories.clxcategory");
	        		
	        		sSortOrder = sSortOrder.replace("internal_events._id", "_id");
	        		sSortOrder = sSortOrder.replace("_id", "internal_events._id");
	        		
	        		sSortOrder = sSortOrder.replace("calendar.private", "private");
	        		sSortOrder = sSortOrder.replace("private", "calendar.private");
	        		
	        		sSortOrder = sSortOrder.replace("subject", "internal_events.subject");
	        	}
	        	
				if(sWhere != null && sWhere.length() > 0)
				{
					// The caller's condition is bracketed so its OR terms cannot escape the join
					// conditions added after it.
					sWhere = "(" + sWhere + ") AND (";
					bHasWhere = true;
				}
				else
					sWhere = "";
				
				// Join each event to its categories, uncategorized ones to the special unselected category
				sWhere += "(calendar.multiCategory LIKE ('%;' || categories.clxcategory || ';%')" + 
						" OR " +
						"(calendar.clxcategory='' OR calendar.clxcategory IS NULL) AND categories.specialCode='100')";

				sWhere += " AND (internal_events.master_id=calendar.autoid)";

				if(bHasWhere)
					sWhere += ")";

        		// A calendar row listing several categories matches each of them, giving one
        		// result row per matching category.
        		qb.setTables("internal_events, calendar, categories");
			}
			else
			{
				qb.setTables("internal_events");
			}
			
	        qb.setProjectionMap(mapTable);
	        
	        m_cLastQueryInfo = new QueryInfo("internal_events", sProjection, sWhere, sValues, sSortOrder);
	        // A null sLimit means no limit.
	        cResult = qb.query(mySqlDatabaseHelper, sProjection, sWhere, sValues, null, null, sSortOrder, sLimit);
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "getInternalEvents()", e);
			cResult = null;
		}

		return cResult;
	}

	/**
	 * Returns the one event with the earliest startUTC strictly after lngDate, with the cursor
	 * already on that row, or null when there is none. The caller closes the cursor.
	 */
	public Cursor getInternalEventNext(long lngCalendar, long lngDate)
	{
		Cursor cResult = null;
		
		String sSelection            = "startUTC>?";
		String[] sSelectionArgs      = new String[1];
		String sOrderBy              = "startUTC";
		
		sSelectionArgs[0] = Long.toString(lngDate);
		
		cResult = getInternalEvents(CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_ALL, sSelection, sSelectionArgs, sOrderBy, false, "1");
		if(cResult != null)
		{
        	if(cResult.moveToFirst() == false)
        	{
        		cResult.close();
        		cResult = null;
        	}
		}
		
		return cResult;
	}
	
    /**
     * Returns the distinct displayDay values within the inclusive range. The raw query bypasses
     * the projection map.
     */
    public Cursor getInternalEventDisplayDays(long lngDateStart, long lngDateEnd)
    {
    	Cursor cResult = null;
    	String sQuery, sDateStart, sDateEnd;
    	String[] sSelectArgs = new String[2];

    	try
    	{
    		sDateStart = Long.toString(lngDateStart);
    		sDateEnd   = Long.toString(lngDateEnd);
    		
    		sQuery = "SELECT distinct displayDay FROM internal_events WHERE displayDay>=? AND displayDay<=?";

    		sSelectArgs[0] = sDateStart;
    		sSelectArgs[1] = sDateEnd;
    		
    		cResult = mySqlDatabaseHelper.rawQuery(sQuery, sSelectArgs);
    	}
    	catch(Exception e)
    	{
    		Log.e("ClSqlDatabase", "getInternalEventDisplayDays()", e);
    		cResult = null;
    	}

    	return cResult;
    }
    
	public Cursor getInternalEvent(long lngTaskId)
	{
		return getInternalEvent(lngTaskId, false);
	}
	
	public Cursor getInternalEvent(long lngTaskId, boolean bAllFields)
	{
		SQLiteQueryBuilderHelper qb;
		Cursor                   cursor = null;
		String                   sWhere = null;
		String[]                 sSelectionArgs;
		String[]                 sFields = null;
		
		try
		{
			qb = new SQLiteQueryBuilderHelper(isEncrypted());
			qb.setTables("internal_events");
	        qb.setProjectionMap(sInternalEventsHashMap);
	        
	        if(bAllFields)
	        	sFields = CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED;
	        else
	        	sFields = CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_ALL;
	        
	        sSelectionArgs = new String[1];
			// Looks up by the row's own _id, not by master_id.
			sWhere = "_id=?";
			sSelectionArgs[0] = Long.toString(lngTaskId);
			
	        m_cLastQueryInfo = new QueryInfo("internal_events", sFields, sWhere, sSelectionArgs, null);
			cursor = qb.query(mySqlDatabaseHelper, sFields, sWhere, sSelectionArgs, null, null, null);
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "getInternalEvent failed", e);
			cursor = null;
		}
		
		return cursor;
	}

	/**
	 * Returns the _id of the first row for the task, or 0 when there is none or the query fails.
	 * The cursor is closed on both paths.
	 */
	public long getInternalEventId(long lngMasterId)
	{
		long   lngResult = 0;
		Cursor cursor = null;

		try
		{
			String sWhere = null;
			String[] sSelectionArgs;
			String[] sFields = new String[1];
			
			sFields[0] = "_id";
			
			sSelectionArgs = new String[1];
			sWhere = "master_id=?";
			sSelectionArgs[0] = Long.toString(lngMasterId);

	        m_cLastQueryInfo = new QueryInfo("internal_events", sFields, sWhere, sSelectionArgs, null);
	        
			cursor = mySqlDatabaseHelper.query("internal_events", sFields, sWhere, sSelectionArgs, null, null, null);
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					lngResult = cursor.getLong(0);
				}
	    		
	    		cursor.close();
	    		cursor = null;
			}
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "getInternalEventId()", e);
		}
		
		if(cursor != null)
		{
			cursor.close();
			cursor = null;
		}
		
		return lngResult;
	}

	public Cursor getInternalEvents(String sCategory, long lngTimeStart, long lngTimeEnd, boolean bIncludePrivate)
	{
		return getInternalEvents(sCategory, lngTimeStart, lngTimeEnd, bIncludePrivate, 1);
	}
	public Cursor getInternalEvents(String sCategory, long lngTimeStart, long lngTimeEnd, boolean bIncludePrivate, long lngShowCompleted)
	{
		return getInternalEvents(CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED, sCategory, lngTimeStart, lngTimeEnd, bIncludePrivate, lngShowCompleted);
	}
	
	public Cursor getInternalEvents(String[] sProjection, String sCategory, long lngTimeStart, long lngTimeEnd, boolean bIncludePrivate, long lngShowCompleted)
	{
		return getInternalEvents(sProjection, sCategory, lngTimeStart, lngTimeEnd, bIncludePrivate, lngShowCompleted, false);
	}
	/**
	 * The range is half-open here (displayDay>=start and <end), unlike the inclusive range in the
	 * search overload.
	 */
	public Cursor getInternalEvents(String[] sProjection, String sCategory, long lngTimeStart, long lngTimeEnd, boolean bIncludePrivate, long lngShowCompleted, boolean bShowEventOnly)
	{
        Cursor cursor = null;
        ArrayList<String> listValues =  new ArrayList<String>();
        String[] sValues;
        SQLiteQueryBuilderHelper qb;
        HashMap<String, String> mapTable = sInternalEventsHashMap;
        String sTables = "internal_events";
        
        try
        {
			qb = new SQLiteQueryBuilderHelper(isEncrypted());
			
	        int iLength = sProjection.length;
	        for(int i = 0; i < iLength; i++)
	        {
	        	// When note is requested, the entries of sProjection are rewritten in place, so
	        	// the caller's array keeps the qualified names after the call. _id is left bare.
	        	if(sProjection[i].equalsIgnoreCase("note"))
	        	{
	        		// The note comes from the calendar table, so join it and qualify the columns
	    			mapTable = new HashMap<String, String>();
	    			// Work on a copy so the shared static map is not altered.
	    			mapTable.putAll(sInternalEventsHashMap);
	        		
	            	// LEFT JOIN keeps events that have no calendar row; their note comes back
	            	// null.
	            	sTables = "internal_events LEFT JOIN calendar ON (master_id=autoid)";
	    	        int iLength2 = sProjection.length;
	    	        for(int i2 = 0; i2 < iLength2; i2++)
	    	        {
	    	        	if(!sProjection[i2].equalsIgnoreCase("_id"))
	    	        	{
	    	        		if(sProjection[i2].equalsIgnoreCase("note"))
	    	        			sProjection[i2] = "calendar." + sProjection[i2];
	    	        		else
	    	        			sProjection[i2] = "internal_events." + sProjection[i2];
	    	        		
	    		        	mapTable.put(sProjection[i2], sProjection[i2]);
	    	        	}
	    	        }
	    	        
	    	        break;
	        	}
	        }
	        
	        qb.setTables(sTables);
	        qb.setProjectionMap(mapTable);
			
			String                   sSelection            = null;
			
			sSelection = "displayDay>=? AND displayDay<?";

			listValues.add(Long.toString(lngTimeStart));
			listValues.add(Long.toString(lngTimeEnd));
			
			if(bShowEventOnly)
			{
				sSelection += " AND internal_recordType=?";
				listValues.add(Long.toString(10002L));
			}
	        
	        if(sCategory != null && sCategory.equalsIgnoreCase("*") == false && sCategory.length() > 0)
	        {
	        	String[] sCategories = null;
	        	if(sSelection != null)
	        		sSelection += " AND (";
	        	else
	        		sSelection  = "(";
	        	
	        	sCategories = CL_Tables.Categories.categoriesToArray(sCategory);
				for(int i = 0; i < sCategories.length; i++)
				{
					String s = sCategories[i];
					if(i > 0)
						sSelection += " OR ";
					
					// "-" selects uncategorized rows, meaning those with an empty or null
					// clxcategory.
					if(s.equalsIgnoreCase("-"))
					{
						sSelection += "internal_events.clxcategory LIKE ? OR internal_events.clxcategory ISNULL";
						listValues.add("");
					}
					else
					{
						sSelection += "internal_events.clxcategory=? OR internal_events.multiCategory LIKE ?";
						listValues.add(s);
						// The pattern expects each name in multiCategory to be enclosed in
						// semicolons, so a name that merely contains this one does not match.
						listValues.add("%;" + s + ";%");
					}
				}
				
				sSelection += ")";
	        }

	        if(bIncludePrivate == false)
	        {
	        	// sSelection is never null at this point, so the AND is appended directly.
	        	sSelection += " AND internal_events.private=?";
	        	listValues.add("0");
	        }
	        
	        // 0 hides completed items, 1 shows them all, 2-6 show those completed within the last days
	        if(lngShowCompleted == 0)
	        {
	        	if(sSelection != null)
	        	{
	        		sSelection += " AND ";
	        	}
	        	else
	        		sSelection = "";
	        	
	        	sSelection += "(internal_events.completed=?)";
	        	listValues.add("0");
	        }
	        else if(lngShowCompleted != 1)
	        {
	        	// Same cutoff rule as in the search overload.
	        	Calendar cal = Calendar.getInstance();
	        	
	        	cal.set(Calendar.HOUR_OF_DAY, 0);
	        	cal.set(Calendar.MINUTE, 0);
	        	cal.set(Calendar.SECOND, 0);
	        	cal.set(Calendar.MILLISECOND, 0);
	        	
	        	if(lngShowCompleted == 2)
	        		cal.add(Calendar.DATE, -1);
	        	else if(lngShowCompleted == 3)
	        		cal.add(Calendar.DATE, -2);
	        	else if(lngShowCompleted == 4)
	        		cal.add(Calendar.DATE, -5);
	        	else if(lngShowCompleted == 5)
	        		cal.add(Calendar.DATE, -10);
	        	else if(lngShowCompleted == 6)
	        		cal.add(Calendar.DATE, -30);

	        	long lngHideDate = cal.getTimeInMillis();

	        	// To determine the earliest date is if the start or end date is from that day
	        	// on or later
	        	if(sSelection != null)
	        	{
	        		sSelection += " AND ";
	        	}
	        	else
	        		sSelection = "";

	        	sSelection += "(internal_events.completed=? OR (internal_events.startUTC>=? OR internal_events.endUTC>=?))";
	        	listValues.add("0");
	        	listValues.add(Long.toString(lngHideDate));
	        	listValues.add(Long.toString(lngHideDate));
	        }
	        
        	sValues = listValues.toArray(new String[listValues.size()]);
        	
	        m_cLastQueryInfo = new QueryInfo("internal_events", sProjection, sSelection, sValues, "displayDay");
        	// Results are always ordered by displayDay.
        	cursor = qb.query(mySqlDatabaseHelper, sProjection, sSelection, sValues, null, null, "displayDay");
   		}
        catch(Exception e)
        {
            Log.e("ClSqlDatabase", "getInternalEvents failed", e);
            cursor = null;
        }
        
        return cursor;
	}
}
