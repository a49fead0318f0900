package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;

public class ClSqlDatabase
{
	private Context mContext = null;	
    
    protected QueryInfo getExpenseSearchQuery(String[] asFields, String sFilter, int nPrivate, String sCheckbox, String[] checkedCategories)
    {
    	ArrayList<String> saSearchFields = new ArrayList<String>();
    	ArrayList<String> saFields = new ArrayList<String>();
    	ArrayList<String> saSelectionArgs = new ArrayList<String>();
    	String sSelection = null;
    	
    	int i;
    	QueryInfo query = new QueryInfo();
    	
    	boolean blAddSpace = useSpaceInSearch(sCheckbox);
    	
    	//
    	// Add the standard fields
    	//
    	for (i=0; i < asFields.length; i++)
    		saFields.add(asFields[i]);
    	
    	// With a null filter, the selection stays null and there are no arguments, so the caller's
    	// fields are returned unfiltered.
    	if (sFilter != null)
    	{
    		saSearchFields.add("vendor");
    		saSearchFields.add("note");
    		saSearchFields.add("location");
    		saSearchFields.add("typeString");
    		saSearchFields.add("multiContactNames");
    		saSearchFields.add("multiCategory");
    		
    		String asFilter[] = sFilter.split(" ");
    		int nLen = asFilter.length;
    		
    		//
    		// We pass some null checks via the "searchField" which is a combination of
    		// the following fields...
    		//
    		// vendor,note,location,typeString,multiContactNames,multiCategory
    		//
    		String sSearchField = null;
    		for(String sField : saSearchFields)
    		{
    			if (sSearchField != null) 
    			{
    				if (blAddSpace)
    					sSearchField += " || ' ' || ";
    				else
    					sSearchField += " || ";
    			} else if (blAddSpace)
    				sSearchField = "(' ' || ";
    			else
    				sSearchField = "(";
    			
    			// COALESCE keeps one null column from turning the whole concatenation null. Vendor
    			// "Acme" with every other field null still searches as " Acme" plus separators.
    			sSearchField += "COALESCE(" + sField + ",\"\")";	
    		}
    		sSearchField += ") AS searchField";

    		for(i=0; i < nLen; i++)
			{
				String sFilt = asFilter[i];
				if (sFilt == null || sFilt.length() <= 0)
					continue;
			
				// Each word adds nine LIKE placeholders, and exactly nine arguments follow for it
				// below, so the placeholder and argument counts stay in step.
				if (i == 0)
					sSelection = "((searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?)";
				else
					sSelection += " AND (searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?)";
				
				// With spaces on, "% ab%" only matches "ab" at the start of a word, because
				// searchField begins with a space and has one between fields. Without them, "%ab%"
				// matches anywhere.
				if (blAddSpace)
				{
					saSelectionArgs.add("% " + sFilt + "%");
					saSelectionArgs.add("% " + sFilt.toLowerCase() + "%");
					saSelectionArgs.add("% " + sFilt.toUpperCase() + "%");
				} else
				{
					saSelectionArgs.add("%" + sFilt + "%");
					saSelectionArgs.add("%" + sFilt.toLowerCase() + "%");
					saSelectionArgs.add("%" + sFilt.toUpperCase() + "%");
				}
				
				// These six patterns match the upper-cased word right after an opening or closing
				// bracket, brace or parenthesis. For "ab", the first is "%(AB%".
				saSelectionArgs.add("%(" + sFilt.toUpperCase() + "%");
				saSelectionArgs.add("%)" + sFilt.toUpperCase() + "%");
				
				saSelectionArgs.add("%[" + sFilt.toUpperCase() + "%");
				saSelectionArgs.add("%]" + sFilt.toUpperCase() + "%");
				
				saSelectionArgs.add("%{" + sFilt.toUpperCase() + "%");
				saSelectionArgs.add("%}" + sFilt.toUpperCase() + "%");
			}
			sSelection += ")";
			
			// searchField joins the projection only after the selection is built. The WHERE clause
			// refers to this alias, so the query needs the column in its field list.
			saFields.add(sSearchField);
    		
			// A second branch matches rows whose note alone holds every word, with one plain
			// "%word%" argument per word.
			sSelection += " OR (";
			for(i=0; i < nLen; i++)
			{
				String sFilt = asFilter[i];
				if (sFilt == null || sFilt.length() <= 0)
					continue;
			
				if (i > 0)
					sSelection += " AND ";
				
				sSelection += "note LIKE ?";
				saSelectionArgs.add("%" + sFilt + "%");
			}
			sSelection += ")";
    		
    		//
    		// Add private filter if needed
    		//
    		if (nPrivate == 1)
    		{
    			// Private filter on: only rows with private=0 are kept.
    			sSelection = "(" + sSelection + ") AND private=?";
    			saSelectionArgs.add("0");
    		}
    		
    		//
    		// Add category filter if needed
    		//
    		if (checkedCategories != null && checkedCategories.length > 0 && checkedCategories[0] != null && checkedCategories[0].equalsIgnoreCase("*") == false)
    		{
    			// Arguments are added in the same order as their placeholders. The private
    			// argument goes before the category arguments, so the two filters must stay in
    			// this order.
    			sSelection = "(" + sSelection + ") AND (";
    			
    			boolean blFirst = true;
    			for (String sCategory : checkedCategories)
    			{
    				if (blFirst == false)
    					sSelection += " OR ";
					
    				// "-" matches rows with an empty multiCategory and adds no argument.
    				if (sCategory.equalsIgnoreCase("-"))
    					sSelection +="length(multiCategory)=0";
    				else
    				{
    					sSelection +="multiCategory LIKE ?";
    					// The category is wrapped in semicolons, so "%;Work;%" matches "Work" only
    					// as a whole entry between semicolons, not as part of a longer name.
    					saSelectionArgs.add("%;" + sCategory + ";%");
    				}
    				blFirst = false;
    			}
				
				sSelection += ")";
    		}
    	}
    	
    	query.m_sFields = new String[saFields.size()];
    	query.m_sFields = saFields.toArray(query.m_sFields);
    	
    	query.m_sSelection = sSelection;
    	
    	query.m_sSelectionArgs = new String[saSelectionArgs.size()];
    	query.m_sSelectionArgs = saSelectionArgs.toArray(query.m_sSelectionArgs);
    	
    	query.m_sSortOrder = "vendor COLLATE LOCALIZED";
    	
    	return query;
    }
	
    protected QueryInfo getHistorySearchQuery(String[] asFields, String sFilter, int nPrivate, String sCheckbox, String[] checkedCategories)
    {
    	ArrayList<String> saSearchFields = new ArrayList<String>();
    	ArrayList<String> saFields = new ArrayList<String>();
    	ArrayList<String> saSelectionArgs = new ArrayList<String>();
    	String sSelection = null;
    	
    	int i;
    	QueryInfo query = new QueryInfo();
    	
    	boolean blAddSpace = useSpaceInSearch(sCheckbox);
    	
    	//
    	// Add the standard fields
    	//
    	for (i=0; i < asFields.length; i++)
    		saFields.add(asFields[i]);
    	
    	if (sFilter != null)
    	{
    		saSearchFields.add("subject");
    		saSearchFields.add("note");
    		saSearchFields.add("type");
    		saSearchFields.add("multiCategory");
    		saSearchFields.add("contactNames");
    		
    		String asFilter[] = sFilter.split(" ");
    		int nLen = asFilter.length;
    		
    		//
    		// We pass some null checks via the "searchField" which is a combination of
    		// the following fields...
    		//
    		// subject,note,type,multiCategory,contactNames
    		//
    		String sSearchField = null;
    		for(String sField : saSearchFields)
    		{
    			if (sSearchField != null) 
    			{
    				if (blAddSpace)
    					sSearchField += " || ' ' || ";
    				else
    					sSearchField += " || ";
    			} else if (blAddSpace)
    				sSearchField = "(' ' || ";
    			else
    				sSearchField = "(";
    			
    			sSearchField += "COALESCE(" + sField + ",\"\")";	
    		}
    		sSearchField += ") AS searchField";

    		// Same shape as the expense search above: nine LIKE arguments per word, a note-only
    		// branch, then the private and category filters.
    		for(i=0; i < nLen; i++)
			{
				String sFilt = asFilter[i];
				if (sFilt == null || sFilt.length() <= 0)
					continue;
			
				if (i == 0)
					sSelection = "((searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?)";
				else
					sSelection += " AND (searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?)";
				
				if (blAddSpace)
				{
					saSelectionArgs.add("% " + sFilt + "%");
					saSelectionArgs.add("% " + sFilt.toLowerCase() + "%");
					saSelectionArgs.add("% " + sFilt.toUpperCase() + "%");
				} else
				{
					saSelectionArgs.add("%" + sFilt + "%");
					saSelectionArgs.add("%" + sFilt.toLowerCase() + "%");
					saSelectionArgs.add("%" + sFilt.toUpperCase() + "%");
				}
				
				saSelectionArgs.add("%(" + sFilt.toUpperCase() + "%");
				saSelectionArgs.add("%)" + sFilt.toUpperCase() + "%");
				
				saSelectionArgs.add("%[" + sFilt.toUpperCase() + "%");
				saSelectionArgs.add("%]" + sFilt.toUpperCase() + "%");
				
				saSelectionArgs.add("%{" + sFilt.toUpperCase() + "%");
				saSelectionArgs.add("%}" + sFilt.toUpperCase() + "%");
			}
			sSelection += ")";
			
			saFields.add(sSearchField);
    		
			sSelection += " OR (";
			for(i=0; i < nLen; i++)
			{
				String sFilt = asFilter[i];
				if (sFilt == null || sFilt.length() <= 0)
					continue;
			
				if (i > 0)
					sSelection += " AND ";
				
				sSelection += "note LIKE ?";
				saSelectionArgs.add("%" + sFilt + "%");
			}
			sSelection += ")";
    		
    		//
    		// Add private filter if needed
    		//
    		if (nPrivate == 1)
    		{
    			sSelection = "(" + sSelection + ") AND private=?";
    			saSelectionArgs.add("0");
    		}
    		
    		//
    		// Add category filter if needed
    		//
    		if (checkedCategories != null && checkedCategories.length > 0 && checkedCategories[0] != null && checkedCategories[0].equalsIgnoreCase("*") == false)
    		{
    			sSelection = "(" + sSelection + ") AND (";
    			
    			boolean blFirst = true;
    			for (String sCategory : checkedCategories)
    			{
    				if (blFirst == false)
    					sSelection += " OR ";
					
    				if (sCategory.equalsIgnoreCase("-"))
    					sSelection +="length(multiCategory)=0";
    				else
    				{
    					sSelection +="multiCategory LIKE ?";
    					saSelectionArgs.add("%;" + sCategory + ";%");
    				}
    				blFirst = false;
    			}
				
				sSelection += ")";
    		}
    	}
    	
    	query.m_sFields = new String[saFields.size()];
    	query.m_sFields = saFields.toArray(query.m_sFields);
    	
    	query.m_sSelection = sSelection;
    	
    	query.m_sSelectionArgs = new String[saSelectionArgs.size()];
    	query.m_sSelectionArgs = saSelectionArgs.toArray(query.m_sSelectionArgs);
    	
    	query.m_sSortOrder = "subject COLLATE LOCALIZED";
    	
    	return query;
    }
    
	public ContentValues createExceptionEvent(Cursor cur, long lDate)
	{
		return createExceptionEvent(cur, lDate, 0);
	}
    
	public ContentValues createExceptionEvent(Cursor cur, long lDate, long lCloneStartDtstamp)
	{
		// A null cursor or a zero date yields null.
		if (cur == null || lDate == 0)
			return null;

		ContentValues values = new ContentValues();
		
		long lRecurring = cur.getLong(0); 
		long lStart = lDate;
		long lEnd = 0;
		// A clone start replaces the start time, while originalInstanceDate below still records
		// lDate.
		if (lCloneStartDtstamp != 0)
			lStart = lCloneStartDtstamp;
		
		// The exception keeps the parent's length. A one-hour parent (3,600,000 ms) starting at
		// lStart ends at lStart + 3,600,000.
		lEnd = lStart + (cur.getLong(4) - cur.getLong(3));
		
		//
		// Add all the fields except for those to ignore
		//
		for(int i=0; i < CL_Tables.Events.EVENTS_FIELDS_ALL.length; i++)
		{
			// These column indexes are left out of the copy. Start, end, parent link and
			// modification times are set explicitly below.
			if (	i == 0 ||
					i == 6 ||
					i == 20 ||
					i == 3 ||
					i == 29 ||
					i == 4 ||
					i == 16 ||
					i == 28 ||
					i == 11 ||
					i == 7 ||
					i == 8 ||
					i == 9 ||
					i == 12 ||
					i == 13 ||
					i == 25 ||
					i == 26 ||
					i == 27 ||
					i == 30 ||
					i == 31 ||
					i == 32 ||
					i == 33 ||
					i == 36 ||
					i == 15 )
				continue;
			
			// Only field types 1, 2 and 3 are copied, as string, long and int. A column of any
			// other type is left out.
			if (CL_Tables.Events.getFieldType(i) == 1)
				values.put(CL_Tables.Events.EVENTS_FIELDS_ALL[i], cur.getString(i));
			else if (CL_Tables.Events.getFieldType(i) == 2)
				values.put(CL_Tables.Events.EVENTS_FIELDS_ALL[i], cur.getLong(i));
			else if (CL_Tables.Events.getFieldType(i) == 3)
				values.put(CL_Tables.Events.EVENTS_FIELDS_ALL[i], cur.getInt(i));
		}
		
		values.put("startTimestampUTC", lStart);
		values.put("endTimestampUTC", lEnd);

		// Local and UTC timestamps both get the same value here.
		values.put("startTimestampLocal",  lStart);
		values.put("endTimestampLocal", lEnd);
		
		values.put("parentId", lRecurring);
		values.put("originalInstanceDate", lDate);
		
		values.put("modifiedHH", System.currentTimeMillis());
		values.put("modifiedForAndroid", System.currentTimeMillis());

		return values;
	}
	
	public long completeEvent(long id, long instanceId, boolean blComplete)
	{
		long lRetExceptionEventId = 0;
		
		// The journal is on by default. Only a stored value of 0 turns it off.
		long lUseDejaJournal = App.getPrefLong("useDejaJournal", 1);
		
		boolean blUseDejaJournal = false;
		if (lUseDejaJournal != 0)
			blUseDejaJournal = true;
		
		long lStart = 0;
		long lEnd = 0;
		long lRecurringId = 0;
		boolean blAllDay = false;
		
		Cursor curInternal = getInternalEvent(instanceId, true);
		// If the instance row is missing, lRecurringId stays 0 and the event is handled as
		// non-recurring.
		if (curInternal != null)
		{
			if (curInternal.moveToFirst())
			{
				lStart = curInternal.getLong(4);
				lEnd = curInternal.getLong(5);
				lRecurringId = curInternal.getLong(9);
				if (curInternal.getLong(6) > 0)
					blAllDay = true;
			}
			curInternal.close();
		}
		
		//
		// Create a journal entry
		//
		if (blComplete && blUseDejaJournal)
		{
			Cursor cur = getEvent(id);
			if (cur != null)
			{
				ContentValues journalUpdate = null;
				
				if (cur.moveToFirst())
				{
					journalUpdate = new ContentValues();

					journalUpdate.put("subject", cur.getString(1));
			    	journalUpdate.put("private", cur.getLong(24));
			    	journalUpdate.put("category", cur.getString(2));
			    	journalUpdate.put("multiCategory", cur.getString(21));
			    	journalUpdate.put("contactIds", cur.getString(22));
			    	journalUpdate.put("contactNames", cur.getString(23));
			    	
			    	journalUpdate.put("modifiedHH", System.currentTimeMillis());
			    	journalUpdate.put("type", 1);
			    	
			    	journalUpdate.put("location", cur.getString(18));
			    	journalUpdate.put("locLong", cur.getDouble(39));
			    	journalUpdate.put("locLat", cur.getDouble(40));
			    	journalUpdate.put("locName", cur.getString(42));
			    	journalUpdate.put("locCompany", cur.getString(43));
			    	journalUpdate.put("locStreet", cur.getString(44));
			    	journalUpdate.put("locCity", cur.getString(45));
			    	journalUpdate.put("locState", cur.getString(46));
			    	journalUpdate.put("locZip", cur.getString(47));
			    	journalUpdate.put("locMapType", cur.getString(49));
			    	journalUpdate.put("locMapFile", cur.getString(50));
			    	journalUpdate.put("locMapFileOther", cur.getString(51));

					//
					// Set the time stamp
					//
					java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
					cal.set(java.util.Calendar.SECOND,0);
					cal.set(java.util.Calendar.MILLISECOND,0);
					journalUpdate.put("timeStamp", cal.getTimeInMillis());

					//
					// Modify the note to show when the appointment started/ended
					//
					ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getDateFormat(mContext);
					ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(mContext);
					
					// The note opens with the instance's dates (date only for all-day events),
					// then the location if there is one, then "---" and the event's own note.
					String sNote = "";
					if (blAllDay)
					{
						sNote += mContext.getString(R.string.all_day) + ": "; 
						sNote += dateFormat.format(lStart) + "\n";
					} else
					{
						sNote += mContext.getString(R.string.from) + ": "; 
						sNote += dateFormat.format(lStart) + " " + timeFormat.format(lStart) + "\n";
						sNote += mContext.getString(R.string.to) + ": "; 
						sNote += dateFormat.format(lEnd) + " " + timeFormat.format(lEnd) + "\n";
					}

					String sLocation = cur.getString(18);
					if (sLocation != null && sLocation.length() > 0)
					{
						sNote += mContext.getString(R.string.Location) + ": ";
						sNote += sLocation + "\n";
					}
					
					sNote += "---\n"; 
					sNote += cur.getString(17);

					journalUpdate.put("note", sNote);
			    	
					History.insert(journalUpdate);
				}
				
				cur.close();
			}
		}
		
		//
		// Non-recurring: mark the event itself and clear its alarm
		//
		if (lRecurringId == 0)
		{
			ContentValues values = new ContentValues();
			// The event and its instance are marked completed, and the alarm is cleared in the
			// event, the instance and the alarm database.
			values.put("alarmMins", -1);
			values.put("completed", (blComplete) ? 1 : 0);
			
			values.put("modifiedHH", System.currentTimeMillis());
			values.put("modifiedForAndroid", System.currentTimeMillis());

			updateEvent(id, values);
			
			values = new ContentValues();
			values.put("alarmInstance", 0);
			values.put("completed", (blComplete) ? 1 : 0);
			updateInternalEvent(instanceId, values);
			
			if (App.AlarmDB != null)
			{
				App.AlarmDB.deleteAlarm(App.AlarmDB.getEventAlarmId(id));
			}
		} else
		{
			//
			// Recurring: store this instance as a completed exception event
			//
			Cursor cur = getEvent(id);
			if (cur != null)
			{
				ContentValues values = null; 
				if (cur.moveToFirst())
					values = createExceptionEvent(cur, lStart);
				cur.close();
				
				values.put("completed", (blComplete) ? 1 : 0);
				
				// The exception is inserted first because its new id is needed for
				// addInternalEvent below.
				lRetExceptionEventId = insertEvent(values);
				
				values = new ContentValues();
				RecurringHelper recExceptionDate = new RecurringHelper(null, lStart, null, null);
				// This date is recorded as an exception on the parent event, stored as the date
				// part of lStart.
				recExceptionDate.addException(Utility.getDateOnly(lStart, null));
				values.put("exceptionDates", recExceptionDate.getExceptions());
				
				values.put("modifiedHH", System.currentTimeMillis());
				values.put("modifiedForAndroid", System.currentTimeMillis());

				updateEvent(id, values);
				
				// The old instance row is removed, and the instance rows for the new exception
				// event are added in its place.
				delete(CL_Tables.InternalEvents.CONTENT_URI, "_id=?", new String[] {""+instanceId});
				addInternalEvent(lRetExceptionEventId);
			}
		}

		// Returns the new exception event id for a recurring event, and 0 otherwise.
		return lRetExceptionEventId;
	}
    
}
