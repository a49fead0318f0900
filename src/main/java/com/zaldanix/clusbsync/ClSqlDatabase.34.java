package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;

public class ClSqlDatabase {
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	private Context mContext = null;

	public static class CategoryInfo {
		public long m_lID = 0;
		public String m_sName = null;
		public String m_sAccountName = null;
		public String m_sAccountType = null;
		public int m_iColor = 0;
		public int m_iSpecialCode = 0;
		public int m_iColorIndex = -1;
		public int m_iColorBorder = -1;
		public long m_lModifiedPC = 0;
		public long m_lModifiedHH = 0;
		public long m_lCalendarId = 0;
		public boolean m_bChecked = false;

		public boolean m_bIsContact = true;
		public boolean m_bIsCalendar = true;
		public boolean m_bIsTask = true;
		public boolean m_bIsMemo = true;
		public boolean m_bIsExpense = true;
		public boolean m_bIsHistory = true;

		public boolean m_bPrivate = false;
		public long m_lRingtoneID = 0;
		public String m_sEventAlarmID = null;
		public String m_sTaskAlarmID = null;

		@Override
		public String toString() {
			return m_sName;
		}
	}

	protected void clearContactHasNote() {
		ContentValues values = new ContentValues();

		try {
			//values with notes
			values.clear();
			values.put("hasNote", 1);
			mySqlDatabaseHelper.update("contacts", values, "length(notes)>0", null);
			//values without anything
			values.clear();
			values.put("hasNote", 2);
			// length(NULL) is NULL, so the first update never matches rows with null notes. ISNULL
			// catches those here. Rows end up 1 (has notes) or 2 (none).
			mySqlDatabaseHelper.update("contacts", values, "length(notes)=0 OR notes ISNULL", null);
		}
		catch (Exception e)
		{
			Log.e("ClSqlDatabase", "clearContactHasNote()", e);
		}
	}

	protected void clearContactHasHistory() {
		ContentValues values = new ContentValues();
		try
		{
			// Every contact gets 0, which makes all of them eligible again for
			// updateAllContactsHasHistory(true, ...).
			values.clear();
			values.put("hasHistory", 0);
			mySqlDatabaseHelper.update("contacts", values, null, null);
		}
		catch (Exception e) 
		{
			Log.e("ClSqlDatabase", "clearContactHasHistory()", e);
		}
	}
	
	/**
	 * Returns the number of contacts visited, not the number changed. With bHasHistoryOnly only
	 * rows with hasHistory=0 are read, and each visited row is set to 1 or 2, so a later call
	 * continues with the rows not yet done. A timeout of 0 or less means no limit.
	 */
	public int updateAllContactsHasHistory(boolean bHasHistoryOnly, long lTimeoutMS) {
		Cursor cursor = null;
		String[] projection = {"_id"}; 
		String selection = null;
		String[] selectionArgs = null;
		ContentValues values = new ContentValues();
		int iChangeCount;
		int iRecordCount;
		long lCurrentTime, lTimeoutTime;
		
		
		iChangeCount = 0;
		iRecordCount = 0;
		try
		{
			//Turn on the timeout
			if(lTimeoutMS>0)
				lTimeoutTime = System.currentTimeMillis() + lTimeoutMS;
			else
				lTimeoutTime = 0;

			if(bHasHistoryOnly)
			{
				selection = "hasHistory=?";
				String[] args1 = {Integer.toString(0)};
				selectionArgs = args1;
			}

			cursor = getContacts(projection, selection, selectionArgs);
			// Returns before any transaction is begun, so nothing is left open here.
			if(cursor==null)
				return iRecordCount;

			Log.d("ClSqlDatabase", "updateAllContactsHasHistory() START (" + bHasHistoryOnly + ", " + cursor.getCount() + " records)");

			beginTransaction();
		}
		catch(Exception ex)
		{
			Log.e("ClSqlDatabase", "updateAllContactsHasHistory()", ex);
			return iRecordCount;
		}

		try
		{
			if(cursor.moveToFirst())
			{
				do
				{
					long lContactId;
					boolean bHasHistory;
					
					//Check if the timeout has passed
					if(lTimeoutTime>0)
					{
						lCurrentTime = System.currentTimeMillis();
						if(lCurrentTime>lTimeoutTime)
						{
							Log.d("ClSqlDatabase", "updateAllContactsHasHistory() - Ending early, taking too long, timeout passed");
							// Rows already updated are still committed below.
							break;
						}
					}
					
					iRecordCount++;
					if((iRecordCount % 10)==0)
						Log.d("ClSqlDatabase", "updateAllContactsHasHistory() on record " + iRecordCount);
					
					
					lContactId = cursor.getLong(0);
					bHasHistory = Record.hasHistory(mContext, lContactId);
					if(bHasHistory)
						values.put("hasHistory", 1);
					else
						values.put("hasHistory", 2);
					updateContact(lContactId, values);
					//Commit once at least one record was updated
					iChangeCount = 1;
				} while(cursor.moveToNext());
			}
		}
		catch(Exception ex)
		{
			Log.e("ClSqlDatabase", "updateAllContactsHasHistory()", ex);
		}

		try
		{
			// Commits whenever at least one row was updated, even if an exception stopped the loop
			// part way. Otherwise the transaction is cancelled.
			if(iChangeCount==1)
				endTransaction();
			else
				cancelTransaction();
			
			cursor.close();

			Log.d("ClSqlDatabase", "updateAllContactsHasHistory() DONE");
		}
		catch(Exception ex)
		{
			Log.e("ClSqlDatabase", "updateAllContactsHasHistory()", ex);
		}

		return iRecordCount;
	}

	//If we have any "0" (old) tasks with recurrence rules pull down the start date first
	protected void updateOldTaskRecStartDate() {
		String[] ARGS_RECSTARTDATE_ZERO = {"0"};

    	mySqlDatabaseHelper.execSQL("UPDATE tasks SET recurrenceStartDate=startTimestamp" + 
    			" WHERE recurrenceStartDate=? " +
    			"AND length(rrule)>0 ", ARGS_RECSTARTDATE_ZERO);
	}
	
	/**
	 * Checks every table instead of stopping at the first gap, so each missing column is logged.
	 * Entry 0 of each field list is never checked.
	 */
	protected boolean isAnyFieldMissing() {
		boolean bRet = false;
		String[] fields;
		int iCount, iField;
		Hashtable<String,Boolean> fieldMap;
		String sFieldName;
		
		Log.d("ClSqlDatabase", "isAnyFieldMissing() START");
		//Check the contacts
		fields = CL_Tables.ClxContacts.CONTACT_FIELDS_ALL;
		iCount = fields.length;
		fieldMap = buildFieldMap("contacts");
		for(iField=1;iField<iCount;iField++)
		{
			sFieldName = fields[iField];
			if(isField(fieldMap, sFieldName)==false)
			{
				Log.d("ClSqlDatabase", "isAnyFieldMissing() - Field Contact missing: " + sFieldName);
				bRet = true;
			}
		}
		
		//Check the events
		fields = CL_Tables.Events.EVENTS_FIELDS_ALL;
		iCount = fields.length;
		fieldMap = buildFieldMap("calendar");
		for(iField=1;iField<iCount;iField++)
		{
			sFieldName = fields[iField];
			if(isField(fieldMap, sFieldName)==false)
			{
				Log.d("ClSqlDatabase", "isAnyFieldMissing() - Field Event missing: " + sFieldName);
				bRet = true;
			}
		}

		//Check the tasks
		fields = CL_Tables.Tasks.TASKS_FIELDS_ALL;
		iCount = fields.length;
		fieldMap = buildFieldMap("tasks");
		for(iField=1;iField<iCount;iField++)
		{
			sFieldName = fields[iField];
			if(isField(fieldMap, sFieldName)==false)
			{
				Log.d("ClSqlDatabase", "isAnyFieldMissing() - Field Task missing: " + sFieldName);
				bRet = true;
			}
		}

		//Check the memos
		fields = CL_Tables.Memos.MEMOS_FIELDS_ALL;
		iCount = fields.length;
		fieldMap = buildFieldMap("memos");
		for(iField=1;iField<iCount;iField++)
		{
			sFieldName = fields[iField];
			if(isField(fieldMap, sFieldName)==false)
			{
				Log.d("ClSqlDatabase", "isAnyFieldMissing() - Field Memo missing: " + sFieldName);
				bRet = true;
			}
		}
		
		//Check the expenses
		fields = Expenses.EXPENSE_FIELDS_ALL;
		iCount = fields.length;
		fieldMap = buildFieldMap("expenses");
		for(iField=1;iField<iCount;iField++)
		{
			sFieldName = fields[iField];
			if(isField(fieldMap, sFieldName)==false)
			{
				Log.d("ClSqlDatabase", "isAnyFieldMissing() - Field Expense missing: " + sFieldName);
				bRet = true;
			}
		}

		//Check the history
		fields = History.FIELDS_ALL;
		iCount = fields.length;
		fieldMap = buildFieldMap("history");
		for(iField=1;iField<iCount;iField++)
		{
			sFieldName = fields[iField];
			if(isField(fieldMap, sFieldName)==false)
			{
				Log.d("ClSqlDatabase", "isAnyFieldMissing() - Field History missing: " + sFieldName);
				bRet = true;
			}
		}

		//Check the Attachment
		fields = CL_Tables.Attachment.FIELDS_ALL;
		iCount = fields.length;
		fieldMap = buildFieldMap("attachments");
		for(iField=1;iField<iCount;iField++)
		{
			sFieldName = fields[iField];
			if(isField(fieldMap, sFieldName)==false)
			{
				Log.d("ClSqlDatabase", "isAnyFieldMissing() - Field Attachment missing: " + sFieldName);
				bRet = true;
			}
		}

		//Check the PriorityStrings
		fields = PriorityStrings.FIELDS_ALL;
		iCount = fields.length;
		fieldMap = buildFieldMap("priorityStrings");
		for(iField=1;iField<iCount;iField++)
		{
			sFieldName = fields[iField];
			if(isField(fieldMap, sFieldName)==false)
			{
				Log.d("ClSqlDatabase", "isAnyFieldMissing() - Field PriorityString missing: " + sFieldName);
				bRet = true;
			}
		}

		Log.d("ClSqlDatabase", "isAnyFieldMissing() END (" + bRet + ")");
		return bRet;
	}

	
	protected void fixHistoryCategories() {
		String[] selectionArgs;
		String selection;
		Cursor cursor;
		ContentValues newValues;
		long lRecordId;
		String sMulti, sPrimary;
		
		try {
			//Look for the bad records
			String[] args = {";%;"};
			// Picks rows with a non-empty multiCategory whose category is empty or whose
			// multiCategory does not both start and end with ";". A NULL category makes
			// length(category)<=0 NULL, so such rows match only through the LIKE test.
			selection = "(length(category)<=0 OR multiCategory NOT LIKE ?) AND length(multiCategory)>0";
			selectionArgs = args;

			cursor = History.getHistory(History.FIELDS_ALL, selection, selectionArgs, null);
			if(cursor!=null)
			{
				if(cursor.moveToFirst())
				{
					do
					{
						lRecordId = cursor.getLong(0);
						// Column 3 is assumed to be multiCategory in the order of
						// History.FIELDS_ALL.
						sMulti = cursor.getString(3);
						if(sMulti!=null && sMulti.length()>0)
						{
							newValues = new ContentValues();
							sMulti = CL_Tables.Categories.getNormalizedCategoryList(sMulti);
							newValues.put("multiCategory", sMulti);
							sPrimary = CL_Tables.Categories.getFirstCategory(sMulti);
							newValues.put("category", sPrimary);
							History.update(lRecordId, newValues);
						}
					} while(cursor.moveToNext());
				}
				cursor.close();
			}
		}
		catch (Exception e) 
		{
			Log.e("ClSqlDatabase", "fixHistoryCategories()", e);
		}
	}
	
	/**
	 * Lookups use the upper-cased name, so a category only counts as used if the map is keyed by
	 * upper-cased names. Result order follows Hashtable iteration. An error returns what was
	 * gathered so far, usually an empty list.
	 */
	public ArrayList<CategoryInfo> getUnusedCategories() {
		Hashtable<String, CategoryInfo> unusedCategoryList;
		CategoryInfo categoryInfo;
		ArrayList<CategoryInfo> listRet = new ArrayList<CategoryInfo>();
		String[] TABLES = {
				"contacts", 
				"calendar", 
				"tasks", 
				"memos", 
				"history", 
				"expenses"
		};
		
		try {
			unusedCategoryList = getCategoryListMap(0, true, false);
			
			//Go through the categories in each table
			for(int i=0;i<TABLES.length;i++)
			{
				ArrayList<String> tableCategoryList = getCategoriesInTable(TABLES[i]);
				int iCategoryCount = tableCategoryList.size();
				for(int j=0;j<iCategoryCount;j++)
				{
					//Check to see if the category is used
					if(unusedCategoryList.containsKey(tableCategoryList.get(j).toUpperCase()))
					{
						unusedCategoryList.remove(tableCategoryList.get(j).toUpperCase());
					}
				}
			}
		
			//Now that we have a list of unused categories add them to the return array
			for (Map.Entry<String, CategoryInfo> hashEntry : unusedCategoryList.entrySet()) {
				categoryInfo = hashEntry.getValue();
				listRet.add(categoryInfo);
			}
		}
		catch (Exception ex) 
		{
			Log.e("ClSqlDatabase", "getUnusedCategories()", ex);
		}

		Log.d("ClSqlDatabase", "getUnusedCategories() returning " + listRet.size() + " categories");
		return listRet;
	}
	
	//Update all-day event alarms with an alarm mins that causes it to alarm at the right time
	private void fixAlldayEventAlarms() {
		String[] selectionArgs;
		String selection;
		Cursor cursor;
		ContentValues values;
		long lAlarmMins, lEventStart, lRecordID, lOldTime, lNewTime;
		Calendar calOld, calStart;

		selection = "allDay=? AND alarmMins!=?";
		String[] args = {"1", Integer.toString(-1)};
		selectionArgs = args;
		calOld = Calendar.getInstance();
		calStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		Log.d("ClSqlDatabase", "fixAlldayEventAlarms()");
		cursor = getEvents(CL_Tables.Events.EVENTS_FIELDS_ALL, selection, selectionArgs, null);
		if(cursor!=null)
		{
			if(cursor.moveToFirst())
			{
				do
				{
					//Get the mins to alarm
					lRecordID = cursor.getLong(0);
					// Columns 0, 3 and 6 are assumed to be id, start and alarmMins in the order of
					// EVENTS_FIELDS_ALL.
					lAlarmMins = cursor.getLong(6);
					lEventStart = cursor.getLong(3);

					//Figure out the old alarm time
					lEventStart = Utility.verifyUntimedDateInUTC(lEventStart);
					lEventStart -= lAlarmMins*60*1000;
					lOldTime = lEventStart;
					
					//Figure out the new time for this alarm
					calStart.setTimeInMillis(Utility.verifyUntimedDateInUTC(cursor.getLong(3)));
					calOld.setTimeInMillis(lOldTime);
					// The date comes from calStart (UTC fields) while calOld uses the device zone,
					// so the new time is local midnight of the event's UTC date.
					calOld.set(Calendar.YEAR, calStart.get(Calendar.YEAR));
					calOld.set(Calendar.MONTH, calStart.get(Calendar.MONTH));
					calOld.set(Calendar.DATE, calStart.get(Calendar.DATE));
					calOld.set(Calendar.HOUR_OF_DAY, 0);
					calOld.set(Calendar.MINUTE, 0);
					calOld.set(Calendar.SECOND, 0);
					calOld.set(Calendar.MILLISECOND, 0);
					lNewTime = calOld.getTimeInMillis();
					
					//Figure out the new mins
					lNewTime = lNewTime - lOldTime;
					lAlarmMins = lNewTime / (60*1000);

					//Save it
					values = new ContentValues();
					values.put("alarmMins", lAlarmMins);
					updateEvent(lRecordID, values);
				} while(cursor.moveToNext());
			}
			cursor.close();
		}
		
		rebuildInternalEvents(mContext, false);
	}

    /**
     * Selects contacts where some address slot has label 0 and any address content. Every slot
     * with label 0 is then given the first label not yet present, in the order 2, 1, 3, or 2 when
     * all exist. This also applies to slots without content.
     */
    public void fixAddressLabels() {
    	Cursor contacts = null;
    	ContentValues values;
    	ArrayList<String> args_array;
		String[] args;
		String selection;
    	
		try {
			Log.d("ClSqlDatabase", "fixAddressLabels() START");

			//Create the search for this utility
			args_array = new ArrayList<String>();
			selection = "";
			// Adds one "?" per slot, each bound to "0". The argument count must stay equal to the
			// slot count.
			for(int i=1;i<=3;i++) {
				if(selection.length()>0)
					selection += " OR ";
				
				selection += "(";
				selection += CL_Tables.ClxContacts.getAddressLabel(i) + "=? AND (";
				// coalesce makes a NULL column count as length 0 instead of making the whole
				// comparison NULL.
				selection += "length(coalesce(" + CL_Tables.ClxContacts.getAddressFreeFormAddress(i) + ", \"\"))>0";
				selection += " OR length(coalesce(" + CL_Tables.ClxContacts.getAddressCity(i) + ", \"\"))>0";
				selection += " OR length(coalesce(" + CL_Tables.ClxContacts.getAddressState(i) + ", \"\"))>0";
				selection += " OR length(coalesce(" + CL_Tables.ClxContacts.getAddressZipCode(i) + ", \"\"))>0";
				selection += " OR length(coalesce(" + CL_Tables.ClxContacts.getAddressCountry(i) + ", \"\"))>0";
				selection += " OR length(coalesce(" + CL_Tables.ClxContacts.getAddressStreetAddress(i) + ", \"\"))>0";
				selection += "))";
				
				args_array.add("0");
			}
			args = (String[]) args_array.toArray(new String[args_array.size()]);
			
			contacts = getContacts(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL, selection, args);
			if(contacts!=null) {
				beginTransaction();
				for(boolean bExists=contacts.moveToFirst();bExists;bExists=contacts.moveToNext()) {
					//Remember the valid address labels
					boolean bHomeLabelExists = false;
					boolean bWorkLabelExists = false;
					boolean bOtherLabelExists = false;
					for(int i=1;i<=3;i++) {
						int label = contacts.getInt(CL_Tables.ClxContacts.getAddressLabelCol(i));
						
						//Check if we have a valid label on this one
						switch(label) {
						case 1:
							bHomeLabelExists = true;
							break;
						case 2:
							bWorkLabelExists = true;
							break;
						case 3:
							bOtherLabelExists = true;
							break;
						}
					}
					
					//We have found the one to fix, find one to assign to it
					values = new ContentValues();
					for(int i=1;i<=3;i++) {
						int label = contacts.getInt(CL_Tables.ClxContacts.getAddressLabelCol(i));
						
						//Check if we have a valid label on this one
						if(label==0) {
							if(bWorkLabelExists==false) {
								label = 2;
								bWorkLabelExists = true;
							} else if(bHomeLabelExists==false) {
								label = 1;
								bHomeLabelExists = true;
							} else if(bOtherLabelExists==false) {
								label = 3;
								bOtherLabelExists = true;
							} else {
								label = 2;
							}
								
							//Save the new label
							values.put(CL_Tables.ClxContacts.getAddressLabel(i), label);
						}
					}

					//Save the new record
					if(values.size()>0) {
						updateContact(contacts.getLong(0), values); 
					}
					
				}
				endTransaction();
				// This count is the rows selected, not the rows changed.
				Log.d("ClSqlDatabase", "fixAddressLabels() fixed " + contacts.getCount() + " contact records");
				contacts.close();
				contacts = null;
			}
			Log.d("ClSqlDatabase", "fixAddressLabels() END");
		}
		catch (Exception ex) {
			Log.e("ClSqlDatabase", "fixAddressLabels()", ex);
		} finally {
			if(contacts!=null)
				contacts.close();
		}
    }

    /**
     * Returns false only when a slot has label 0 and a non-empty free-form address. It returns
     * true otherwise, including for a null cursor.
     */
    public boolean isAddressLabelsValid(Cursor contact) {
		boolean bLabelNeeded = true;
		
    	if(contact!=null) {
        	for(int i=1;i<=3;i++) {
        		String sAddress = contact.getString(CL_Tables.ClxContacts.getAddressFreeformAddressCol(i));
        		if(contact.getLong(CL_Tables.ClxContacts.getAddressLabelCol(i))==0 && sAddress!=null && sAddress.length()>0) {
        			bLabelNeeded = false;
        			break;
        		}
        	}
    	}
    	       	
    	return bLabelNeeded;
    }

    /**
     * Sums the running CRC after each included value rather than taking one final CRC. The CRC is
     * never reset between values, so the result depends on the order valueSet() returns them. An
     * empty or all-excluded set returns 0.
     */
    public static long calculateCRC(ContentValues cvs) {
	    long lRet = 0;
	    String key, value;
	    CRC32 crc = new CRC32();
	    
	    for(Map.Entry<String, Object> cv : cvs.valueSet()) {     
	    	key = cv.getKey();
	    	value = cvs.getAsString(key);
	    	
	    	// Keys are compared ignoring case. Ids, modified stamps, version and alarm/instance
	    	// fields are left out so changes to them do not alter the value. Entries with a null
	    	// value are skipped.
	    	if(key!=null && value!=null && key.equalsIgnoreCase("autoid")==false 
	    		&& key.equalsIgnoreCase("id")==false 
	    		&& key.equalsIgnoreCase("modifiedPC")==false 
	    		&& key.equalsIgnoreCase("modifiedHH")==false 
	    		&& key.equalsIgnoreCase("externalId")==false 
	    		&& key.equalsIgnoreCase("version")==false 
	    		&& key.equalsIgnoreCase("droidAlarm")==false 
	    		&& key.equalsIgnoreCase("lastInstanceDate")==false 
	    		&& key.equalsIgnoreCase("firstInstanceDate")==false 
	    		&& key.equalsIgnoreCase("alarmMins")==false) {

	    		//update the crc value
	    		crc.update(value.getBytes());
	    		lRet += crc.getValue();
	    	}
	    }
	    
	    return lRet;
    }

    /**
     * Returns null if either label or text is null or empty. CRLF is collapsed before lone CR so
     * one line break becomes one pair of spaces. For example "a\r\nb" becomes "a  b", not "a
     * b".
     */
    private static String fieldToDisplayString(String label, String text) {
    	String strRet = null;
    	
    	if(text!=null && text.length()>0 && label!=null && label.length()>0)
    	{
    		text = text.replace("\r\n", "\r");
    		text = text.replace("\r", "\n");
    		text = text.replace("\n", "  ");
    		strRet = label + ": " + text;
    	}
    	
    	return strRet;
    }

    /**
     * Starts with nine default labels built with i from 0 to 8, then overrides them from the
     * userfields rows.
     */
    public ArrayList<String> getContactUserLabels() {
    	ArrayList<String> listRet;
    	String sUserFieldLabel;
    	String sTitle;
    	String sIndex;
    	int iIndex;
    	
    	listRet = new ArrayList<String>();
        for (int i = 0; i < 9; i++) {
        	sTitle = mContext.getString(R.string.user_field);
        	sIndex = Integer.toString(i);
        	sUserFieldLabel = Utility.getString(sTitle, sIndex);
        	listRet.add(sUserFieldLabel);
        }
        
        //Get a list of labels for each personal field (1-9)
        Cursor cursor = getUserfields();
        if(cursor!=null)
        {
        	String label;
        	boolean bExists;
	        
        	for(bExists=cursor.moveToFirst();bExists;bExists=cursor.moveToNext())
	        {
				label = cursor.getString(1);
				// Column 2 holds a 1-based index, so a stored 1 replaces list entry 0.
				iIndex = cursor.getInt(2) - 1;
				if(iIndex>=0 && iIndex<=9)
					listRet.set(iIndex, label);
	        }
		
        	cursor.close();
        }

        return listRet;
    }
}
