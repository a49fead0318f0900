package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Task, contact and ringtone operations on top of mySqlDatabaseHelper. Most methods log exceptions
 * and return a default value instead of throwing them.
 */
public class ClSqlDatabase
{
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	
	private Context mContext = null;
	
	/**
	 * Holds the last query built by findContactByPhone.
	 */
	public QueryInfo m_cLastQueryInfo = null;
	
	public long completeTask(long lDatabaseId, boolean bIsCompleted)
	{
		ContentValues values = new ContentValues();
		Cursor cursor = null;
        String strRRule = null;
        Calendar cAlarmDate = Calendar.getInstance();
        Calendar cTemp = Calendar.getInstance();
        long lStartDate = 0;
        long lDueDate = 0;
        long lNewTaskDatabaseId = 0;
        long lAlarmDateTime = 0;
        long lRecurrenceBase = 0;
        long lCurrentTime = System.currentTimeMillis();
        // History is written only when both preferences are nonzero.
        boolean bAddToHistory = (App.getPrefLong("useDejaJournal", 1) != 0);
        
        // If the user does not want items added to the journal after they are completed
        // do not add them
        if(App.getPrefLong("historyAddAfterCompletion") == 0)
        	bAddToHistory = false;
		
		try
		{
	        cursor = getTask(lDatabaseId);
	        if(cursor != null && cursor.moveToFirst())
	        {
	            // Determine the due date.
	            strRRule = cursor.getString(21);
	            lDueDate = cursor.getLong(4);
	            lStartDate = cursor.getLong(13);
	            lAlarmDateTime = cursor.getLong(8);
	            long lAlarmOverride = cursor.getLong(25);
	            lRecurrenceBase = cursor.getLong(22);

                // A nonzero value in the second alarm field takes precedence
                if (lAlarmOverride != 0)
                    lAlarmDateTime = lAlarmOverride;

	            // Depending on the user preference and if the task is being marked complete we 
	            // will add the task to the history database.  If the task is being marked uncompleted
	            // we do not add it.
	            if(bIsCompleted && bAddToHistory == true)
	            {
	            	ContentValues history = new ContentValues();
	            	
	            	history.put("subject", cursor.getString(1));
	            	history.put("private", cursor.getLong(14));
	            	history.put("category", cursor.getString(2));
	            	history.put("multiCategory", cursor.getString(9));
	            	history.put("contactIds", cursor.getString(15));
	            	history.put("contactNames", cursor.getString(16));	
	            	history.put("modifiedHH", lCurrentTime);
	            	history.put("type", 2);
	            	history.put("priority", cursor.getInt(3));
	            	history.put("priorityString", cursor.getString(12));
	            	history.put("location", cursor.getString(7));
	            	history.put("locLong", cursor.getDouble(28));
	            	history.put("locLat", cursor.getDouble(29));
	            	history.put("locName", cursor.getString(33));
	            	history.put("locCompany", cursor.getString(34));
	            	history.put("locStreet", cursor.getString(35));
	            	history.put("locCity", cursor.getString(36));
	            	history.put("locState", cursor.getString(37));
	            	history.put("locZip", cursor.getString(38));
	            	history.put("locMapType", cursor.getString(40));
	            	history.put("locMapFile", cursor.getString(41));
	            	history.put("locMapFileOther", cursor.getString(42));

	            	// Add the current time
		            Calendar cNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));		            
	    			// The timestamp is kept to whole minutes.
	    			cNow.set(Calendar.SECOND, 0);
	    			cNow.set(Calendar.MILLISECOND, 0);
	    			history.put("timeStamp", cNow.getTimeInMillis());
	    			
	    			// Add the due date, priority, and others to the note field
	                ClxSimpleDateFormat df = ClxSimpleDateFormat.getDateFormat(mContext);
	            	String strLocation = cursor.getString(7);
	            	long lStyle = CL_Tables.Tasks.getPriorityStyle();
	            	String strPriority = "";
	        		// Style 2 uses the priority text and style 1 the number. Any other style maps
	        		// 1 to High, 2 to Normal and everything else to Low.
	        		if(lStyle == 2)
	        		{
	        			strPriority = cursor.getString(12);
	        		} //end if()
	        		else if(lStyle == 1)
	        		{
	        			strPriority = Integer.toString(cursor.getInt(3));
	        		} //end if()
	        		else
	        		{
	        			int iExchangePriority = cursor.getInt(3);
					
	        			if(lStyle == 1)
	        			{
	        				strPriority = Integer.toString(iExchangePriority);
	        			} //end if()
	        			else if(iExchangePriority == 1)
	        			{
	        				strPriority = mContext.getString(R.string.High);
	        			} //end if()
	        			else if(iExchangePriority == 2)
	        			{
	        				strPriority = mContext.getString(R.string.Normal);
	        			} //end else()
	        			else
	        			{
	        				strPriority = mContext.getString(R.string.Low);
	        			} //end else()
	            	} //end else()
	
	            	// Build the note
	    			String strHistoryNote = mContext.getString(R.string.Priority) + ": " + strPriority + "\n";
            	
	            	if(lStartDate > 0)
	            		strHistoryNote += mContext.getString(R.string.field_startdate) + ": " + df.format(lStartDate) + "\n";
            	
					if(lDueDate > 0)
						strHistoryNote += mContext.getString(R.string.Due_Date) + ": " + df.format(lDueDate) + "\n";
            	
					if(strLocation != null && strLocation.length() > 0)
						strHistoryNote += mContext.getString(R.string.Location) + ": " + strLocation + "\n";
            	
					// The task's own note follows the separator.
					strHistoryNote += "---\n";
					strHistoryNote += cursor.getString(6);
			    	history.put("note", strHistoryNote);

			    	//Insert the new history item.
			    	History.insert(history);
	            } //end if()
	        } //end if()
	        
	        // When the task row is not found, strRRule stays null and only the status fields below
	        // are written.
	        values = new ContentValues();
            
            // If there is a rrule then set up the next task
            if(strRRule != null && strRRule.length() != 0)
            {
                RecurringHelper clRecurringHelper = new RecurringHelper(strRRule, lRecurrenceBase);

                long lStartTimestampStart = lDueDate;
                ArrayList<RecurringHelper.RecurringInstance> instances = null;

                if (clRecurringHelper.m_bRegenerative)
                {
                    // If we are regenerating then we look for the instances starting
                    // from today at noon.
                    Calendar cToday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    Calendar cTemp2 = Calendar.getInstance();
                    cToday.set(Calendar.YEAR, cTemp2.get(Calendar.YEAR));
                    cToday.set(Calendar.MONTH, cTemp2.get(Calendar.MONTH));
                    cToday.set(Calendar.DAY_OF_MONTH, cTemp2.get(Calendar.DAY_OF_MONTH));
                    cToday.set(Calendar.HOUR_OF_DAY, 12);
                    cToday.set(Calendar.MINUTE, 0);
                    cToday.set(Calendar.SECOND, 0);
                    cToday.set(Calendar.MILLISECOND, 0);

                    // The same search is used for regenerative and fixed rules. Only the starting
                    // point differs: today here, and the current due date below.
                    instances = clRecurringHelper.getInstances(cToday.getTimeInMillis(), Long.MAX_VALUE, 2, 0, "UTC");
                } //end if()
                else
                {
                    // If we are not regenerating then we move to the next due date.  We do this
                    // by finding what the next due date occurence is after lDueDate
                    instances = clRecurringHelper.getInstances(lDueDate, Long.MAX_VALUE, 2, 0, "UTC");
                } //end else()
	            
                // A regenerative rule goes on even with fewer than two instances. In that case
                // instance stays null, so no copy is inserted and no dates are moved, and only the
                // status and rrule are rewritten.
                if(instances != null && (instances.size() > 1 || clRecurringHelper.m_bRegenerative == true))
                {
                    RecurringHelper.RecurringInstance instance = null;

                    // Use the second item as we are switching to the next due date
                    if(instances.size() > 1)
                    {
                        // Index 0 is the occurrence being completed, so index 1 is the next one.
                        instance = instances.get(1);

                        // Builds a completed copy of the current occurrence, linked back through
                        // parentId. It assumes the cursor columns follow the order of
                        // TASKS_FIELDS_ALL. The id, recurrence (21, 22), due date (4), start date
                        // (13), alarm (8) and the other listed columns are left out or set below.
                        for(int iField = 0; iField < CL_Tables.Tasks.TASKS_FIELDS_ALL.length; iField++)
                        {
                            // Skip the recurrence, due date, start date and alarm fields among others
                            if(iField != 0 &&
                               iField != 21 &&
                               iField != 22 &&
                               iField != 23 &&
                               iField != 4 &&
                               iField != 13 &&
                               iField != 5 &&
                               iField != 8 &&
                               iField != 11 &&
                               iField != 17 &&
                               iField != 10 &&
                               iField != 18 &&
                               iField != 19 &&
                               iField != 5)
                            {
                                values.put(CL_Tables.Tasks.TASKS_FIELDS_ALL[iField], cursor.getString(iField));
                            } //end if()
                        } //end for(iField)

                        values.put("completed", 1);
                        // The copy keeps the due date of the occurrence just finished.
                        values.put("startTimestamp", lStartTimestampStart);
                        values.put("startDate2", lStartDate);
                        values.put("percentComplete", 100);
                        values.put("status", mContext.getString(R.string.task_completed));
                        values.put("parentId", lDatabaseId);
                        values.put("completedDate", lCurrentTime);
                        values.put("modifiedHH", lCurrentTime);
                        lNewTaskDatabaseId = insertTask(values);
                    } //end if()
                    
                    // Update the current task with new dates

                    values = new ContentValues();

                    if (instance != null)
                        values.put("startTimestamp", Utility.verifyUntimedDateInUTC(instance.m_lStartDate));

                    // Only an occurrence count of 0 or 1 closes a regenerative task. Negative
                    // counts and counts above 1 reopen it for the next instance.
                    if (clRecurringHelper.m_bRegenerative == true && clRecurringHelper.m_iOccurrences <= 1 && clRecurringHelper.m_iOccurrences >= 0)
                    {
                        // If we are regenerative and there is one or less occurrences left we mark the
                        // task as complete
                        values.put("completed", 1);
                        values.put("percentComplete", 100);
                        values.put("status", mContext.getString(R.string.task_completed));
                        values.put("completedDate", lCurrentTime);
                    } //end if()
                    else
                    {
                        values.put("completed", 0);
                        values.put("percentComplete", 0);
                        values.put("status", mContext.getString(R.string.status_not_started));
                        values.put("completedDate", 0);
                    } //end else()

                    if (lStartDate > 0 && instance != null)
                    {
                        // The start date keeps the same lead time before the due date. For
                        // example, due on the 10th and starting on the 7th, with the next instance
                        // on the 17th, gives a start on the 14th.
                        lStartDate = Utility.verifyUntimedDateInUTC(instance.m_lStartDate - (lDueDate - lStartDate));
                        values.put("startDate2", lStartDate);
                    } //end if()

                    if(lAlarmDateTime > 0 && instance != null)
                    {
                        cAlarmDate.setTimeInMillis(lAlarmDateTime);
                        // The alarm keeps its offset from the recurrence base, measured back from
                        // the next instance, and is then forced to the original alarm's time of
                        // day. For example, a base of the 10th with an alarm at 08:00 on the 9th
                        // gives an alarm at 08:00 on the 16th when the next instance is the 17th.
                        cTemp.setTimeInMillis(Utility.verifyUntimedDateInUTC(instance.m_lStartDate) - (lRecurrenceBase - lAlarmDateTime));
                        cTemp.set(Calendar.HOUR_OF_DAY, cAlarmDate.get(Calendar.HOUR_OF_DAY));
                        cTemp.set(Calendar.MINUTE, cAlarmDate.get(Calendar.MINUTE));
                        cTemp.set(Calendar.SECOND, cAlarmDate.get(Calendar.SECOND));
                        cTemp.set(Calendar.MILLISECOND, 0);
                        
                        // An alarm that would already be in the past is not written, so the row
                        // keeps its current alarm value.
                        if (cTemp.getTimeInMillis() >= lCurrentTime)
                            values.put("alarmDateTime", cTemp.getTimeInMillis());
                    } //end if()

                    if (clRecurringHelper.m_bRegenerative)
                    {
                        // The count is decremented only while positive, so it never drops below 0.
                        if(clRecurringHelper.m_iOccurrences > 0)
                            clRecurringHelper.m_iOccurrences--;    
                        
                        values.put("rrule", clRecurringHelper.toRRule());
                    } //end if()

                    values.put("modifiedHH", lCurrentTime);

                    updateTask(lDatabaseId, values);
    			} //end if()
                else
                {
                    // No further instances, so only mark this task
                    values.put("completed", bIsCompleted ? 1 : 0);
                    values.put("alarmDateTime", 0);

                    if(!bIsCompleted)
                    {
                        values.put("status", mContext.getString(R.string.status_not_started));
                        values.put("percentComplete", 0);
                        values.put("completedDate", 0);
                    } //end if()
                    else
                    {
                        values.put("percentComplete", 100);
                        values.put("status", mContext.getString(R.string.task_completed));
                        values.put("completedDate", lCurrentTime);
                    } //end else()

                    values.put("modifiedHH", lCurrentTime);
                    updateTask(lDatabaseId, values);
                } //end else()
	        } //end if()
	        else
	        {
                int iCompleted = 0;

				if(bIsCompleted)
					iCompleted = 1;
                
				values.put("completed", iCompleted);
                
				if(bIsCompleted)
				{
	                values.put("percentComplete", 100);
	                values.put("status", mContext.getString(R.string.task_completed));
					values.put("alarmDateTime", 0);
					values.put("originalAlarm", 0);
					values.put("completedDate", lCurrentTime);

                    // Under Plan Plus, move the start to today at noon when the due date
                    // has already passed
                    if (App.isPlanPlus(getContext()))
                    {
                        if(lDueDate != 0)
                        {
                            Calendar cNow = Calendar.getInstance();
                            Calendar cDueDateUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            Calendar cDueDateWithTodaysTime = Calendar.getInstance();
                            
                            // Combine the due date with the current time of day and compare it to now
                            cDueDateUTC.setTimeInMillis(lDueDate);
                            cDueDateWithTodaysTime.set(Calendar.YEAR, cDueDateUTC.get(Calendar.YEAR));
                            cDueDateWithTodaysTime.set(Calendar.MONTH, cDueDateUTC.get(Calendar.MONTH));
                            cDueDateWithTodaysTime.set(Calendar.DAY_OF_MONTH, cDueDateUTC.get(Calendar.DAY_OF_MONTH));
                            cDueDateWithTodaysTime.set(Calendar.HOUR_OF_DAY, cNow.get(Calendar.HOUR_OF_DAY));
                            cDueDateWithTodaysTime.set(Calendar.MINUTE, cNow.get(Calendar.MINUTE));
                            cDueDateWithTodaysTime.set(Calendar.SECOND, cNow.get(Calendar.SECOND));
                            cDueDateWithTodaysTime.set(Calendar.MILLISECOND, cNow.get(Calendar.MILLISECOND));
                            
                            // True when the due day is earlier than today. The time of day is the
                            // same on both sides, so only the date decides.
                            if (cDueDateWithTodaysTime.getTimeInMillis() < cNow.getTimeInMillis())
                            {
                                cDueDateUTC.set(Calendar.YEAR, cNow.get(Calendar.YEAR));
                                cDueDateUTC.set(Calendar.MONTH, cNow.get(Calendar.MONTH));
                                cDueDateUTC.set(Calendar.DAY_OF_MONTH, cNow.get(Calendar.DAY_OF_MONTH));
                                cDueDateUTC.set(Calendar.HOUR_OF_DAY, 12);
                                cDueDateUTC.set(Calendar.MINUTE, 0);
                                cDueDateUTC.set(Calendar.SECOND, 0);
                                cDueDateUTC.set(Calendar.MILLISECOND, 0);

                                // For example, due on the 3rd and completed on the 5th at 15:20
                                // gives a start of the 5th at 12:00 UTC.
                                values.put("startTimestamp", cDueDateUTC.getTimeInMillis());
                            } //end if()
                        } //end if()
                    } //end if ()
				} //end if()
				else
				{
	                values.put("status", mContext.getString(R.string.status_not_started));
	                values.put("percentComplete", 0);
	                values.put("completedDate", 0);
				} //end else()
                
                values.put("modifiedHH", lCurrentTime);
	            updateTask(lDatabaseId, values);
	        } //end else()
		} //end try()
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "completeTask()", e);
		} //end catch()

	    // Closed after the try block, so the cursor is released even when an exception was logged.
	    if(cursor != null)
	    	cursor.close();
			
		// Returns the id of the completed copy. It is 0 when no copy was inserted: no rule, fewer
		// than two instances, a missing row or an exception.
		return(lNewTaskDatabaseId);
    }

    /**
     * Skips a recurring task to its next occurrence without completing it or creating a copy. The
     * task is deleted when no further occurrence exists, and nothing happens when the task has no
     * rule or the row is missing.
     */
    public void moveTaskInstance(long lDatabaseId)
    {
        ContentValues values = new ContentValues();
        Cursor cursor = null;
        String strRRule = null;
        Calendar cAlarmDate = Calendar.getInstance();
        Calendar cTemp = Calendar.getInstance();
        long lStartDate = 0;
        long lDueDate = 0;
        long lAlarmDateTime = 0;
        long lRecurrenceBase = 0;
        
        try
        {
            cursor = getTask(lDatabaseId);
            if(cursor != null && cursor.moveToFirst() == true)
            {
                // Determine the due date.
                strRRule = cursor.getString(21);
                lDueDate = cursor.getLong(4);
                lStartDate = cursor.getLong(13);
                lAlarmDateTime = cursor.getLong(8);
                long lAlarmOverride = cursor.getLong(25);
                lRecurrenceBase = cursor.getLong(22);

                // A nonzero value in the second alarm field takes precedence
                if (lAlarmOverride != 0)
                    lAlarmDateTime = lAlarmOverride;
            } //end if()

            if (strRRule != null && strRRule.length() != 0)
            {
                RecurringHelper clRecurringHelper = new RecurringHelper(strRRule, lRecurrenceBase);

                // Find the next due date after lDueDate
                ArrayList<RecurringHelper.RecurringInstance> instances = clRecurringHelper.getInstances(lDueDate, Long.MAX_VALUE, 2, 0, "UTC");

                if (instances != null && instances.size() > 1)
                {
                    // Use the second item as we are switching to the next due date
                    RecurringHelper.RecurringInstance instance = instances.get(1);

                    // Update the current task with new dates

                    values = new ContentValues();

                    values.put("startTimestamp", Utility.verifyUntimedDateInUTC(instance.m_lStartDate));
                    values.put("completed", 0);
                    values.put("percentComplete", 0);
                    values.put("status", mContext.getString(R.string.status_not_started));

                    if (lStartDate > 0)
                    {
                        lStartDate = Utility.verifyUntimedDateInUTC(instance.m_lStartDate - (lDueDate - lStartDate));
                        values.put("startDate2", lStartDate);
                    } //end if()

                    if (lAlarmDateTime > 0)
                    {
                        cAlarmDate.setTimeInMillis(lAlarmDateTime);
                        cTemp.setTimeInMillis(Utility.verifyUntimedDateInUTC(instance.m_lStartDate) - (lRecurrenceBase - lAlarmDateTime));
                        cTemp.set(Calendar.HOUR_OF_DAY, cAlarmDate.get(Calendar.HOUR_OF_DAY));
                        cTemp.set(Calendar.MINUTE, cAlarmDate.get(Calendar.MINUTE));
                        cTemp.set(Calendar.SECOND, cAlarmDate.get(Calendar.SECOND));
                        cTemp.set(Calendar.MILLISECOND, 0);
                        // Unlike completeTask, the alarm is written here even when it is already
                        // in the past.
                        values.put("alarmDateTime", cTemp.getTimeInMillis());
                    } //end if()

                    values.put("modifiedHH", System.currentTimeMillis());

                    updateTask(lDatabaseId, values);
                } //end if()
                else
                    deleteTask(lDatabaseId);
            } //end if()
        } //end try()
        catch(Exception e)
        {
            Log.e("ClSqlDatabase", "moveTaskInstance()", e);
        } //end catch()

        if (cursor != null)
            cursor.close();
    }
	
	/**
	 * Opens a throwaway in-memory database to ask SQLite for its version. Returns an empty string
	 * when no row comes back. Exceptions from opening or querying are not caught here.
	 */
	public static String getSQLVersion()
	{
		String strVersion = null;
		
		// Create an in-memory database and get the version of SQL
		SQLiteDatabase tempDb = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
		if(tempDb != null)
		{
			Cursor cursor = tempDb.rawQuery("select sqlite_version() AS sqlite_version", null);
			if(cursor != null)
			{
				if(cursor.moveToFirst())
					strVersion = cursor.getString(0);
				
				cursor.close();
			} //end if()
			
			tempDb.close();
		} //end if()
		
		if(strVersion == null)
			strVersion = "";
		
		return(strVersion);
	}
	
	public ArrayList<Long> findContactByPhone(String strPhone)
	{
		ArrayList<Long> alDatabaseIDs = new ArrayList<Long>();
		ArrayList<String> alArgs = new ArrayList<String>();
		Cursor cursor = null;
		ArrayList<String> alProjection = new ArrayList<String>();
		HashMap<String, String> mapProjection = new HashMap<String, String>();

		try
		{
			if(strPhone != null && strPhone.length() > 0)
			{
				// Remove dashes, spaces and parenthesis from the passed in phone number
				SQLiteQueryBuilderHelper clSQLiteQueryBuilderHelper = new SQLiteQueryBuilderHelper(isEncrypted());
				strPhone = strPhone.replace("-", "");
				strPhone = strPhone.replace("(", "");
				strPhone = strPhone.replace(")", "");
				// Only these four characters are removed. Others, such as '+', stay in the search
				// text.
				strPhone = strPhone.replace(" ", "");

				// Keep only the last 10 digits of the cleaned up phone number
				if(strPhone.length() > 10)
					strPhone = strPhone.substring(strPhone.length() - 10);
				
				// Remove the leading 1 (for 1-800 or other such numbers)
				if(strPhone.startsWith("1") == true)
					strPhone = strPhone.substring(1);

				// Add the id column
				alProjection.add("autoid");
				mapProjection.put("autoid", "autoid as _id");

				// Loop through all of the phone numbers and build the query
				String strQuery = null;
				// Phone columns 1 to 10 each get one LIKE placeholder and one argument. strArgs
				// must keep this order, with the clxdeleted value last.
				for(int iPhone = 1; iPhone <= 10; iPhone++)
				{
					// Remove dashes, spaces, and parenthesis from the phone number
					String strPhoneFixed = "replace(replace(replace(replace(phonevalue, \"-\", \"\"), \"(\", \"\"), \")\", \"\"), \" \", \"\") As phonefixed";
					// The projection map replaces each phone column with its cleaned form aliased
					// as "<column>Fixed", which is the name the WHERE clause matches on.
					strPhoneFixed = strPhoneFixed.replace("phonevalue", CL_Tables.ClxContacts.getPhoneValue(iPhone));
					strPhoneFixed = strPhoneFixed.replace("phonefixed", CL_Tables.ClxContacts.getPhoneValue(iPhone) + "Fixed");

					// Include the fixed phone number in the projection list
					mapProjection.put(CL_Tables.ClxContacts.getPhoneValue(iPhone), strPhoneFixed);
										
					// Add the phone field to the projection
					alProjection.add(CL_Tables.ClxContacts.getPhoneValue(iPhone));
					
					// Add the phone to search for
					alArgs.add("%" + strPhone + "%");
				
					// Build the query for searching all phone fields
					if(iPhone == 1)
						strQuery  =  CL_Tables.ClxContacts.getPhoneValue(iPhone) + "Fixed LIKE ?";
					else
						strQuery += " OR " + CL_Tables.ClxContacts.getPhoneValue(iPhone) + "Fixed LIKE ?";
					
				} //end for(iPhone)
				String[] strProjection = (String[])alProjection.toArray(new String[alProjection.size()]);
				
				strQuery = "(" + strQuery + ") AND clxdeleted=?";
				alArgs.add("0");
				String[] strArgs = (String[])alArgs.toArray(new String[alArgs.size()]);

				// Build the query
				clSQLiteQueryBuilderHelper.setTables("contacts");
				clSQLiteQueryBuilderHelper.setProjectionMap(mapProjection);
				
				// Save off the query information for later use
				m_cLastQueryInfo = new QueryInfo("contacts", strProjection, strQuery, strArgs, null);
				
				// Query the database and add all of the matching contacts to the list
				cursor = clSQLiteQueryBuilderHelper.query(mySqlDatabaseHelper,
													   	  strProjection, 
													   	  strQuery,
													   	  strArgs,
													   	  null,		// group by
													   	  null,		// having
													   	  null,		// sortOrder
													   	  null);	// limit
				if(cursor != null)
				{
					if(cursor.moveToFirst() == true)
					{
						do
						{
							alDatabaseIDs.add(cursor.getLong(0));
							
						}while(cursor.moveToNext() == true);
					}
					cursor.close();
					cursor = null;
				} //end if()
				
				// return null if there were no contacts found
				if(alDatabaseIDs.size() == 0)
					alDatabaseIDs = null;
			} //end if()
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "findContactByPhone()", e);
		}
	
		return(alDatabaseIDs); 
	}
	
	public Cursor getRingtone(long lRingtoneId)
	{
		String strWhere = "autoid=?";
		
		String[] strWhereArgs = {Long.toString(lRingtoneId)};

		return(getRingtones(CL_Tables.Ringtones.FIELDS_ALL,
							strWhere,
							strWhereArgs,
							null));
	}
	
	/**
	 * Returns null when the query throws. The caller owns the returned cursor and must close it.
	 */
	public Cursor getRingtones(String[] strProjections, 
							 String strWhere,
							 String [] strWhereArgs,
							 String strSortOrder)
	{
		Cursor cursor = null;
		
		try
		{
			cursor = mySqlDatabaseHelper.query("ringtones", 
											   strProjections, 
											   strWhere,
											   strWhereArgs,
											   null,		// group by
											   null,		// having
											   strSortOrder);
		} //end try()
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "getRingtones()", e);
		} //end catch()
		
		return(cursor);
	}

	/**
	 * Returns null when the ringtone row is missing or reading it fails.
	 */
	public String getRingtoneAndroidId(long lRingtoneId)
	{
		String strAndroidId = null;
		
		try
		{
			Cursor cursor = getRingtone(lRingtoneId);
			if(cursor != null)
			{
				if(cursor.moveToFirst() == true)
					strAndroidId = cursor.getString(1);
					
				cursor.close();
			} //end if()
		} //end try()
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "getRingtoneAndroidId()", e);
		} //end catch()
		
		return(strAndroidId);
	}

	public long addRingtone(ContentValues values)
	{
		// Stays -1 when the insert throws.
		long lRowId = -1;
				
		try
		{
			lRowId = mySqlDatabaseHelper.insert("ringtones", 
												null, 
												values);
		} //end try()
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "addRingtone()", e);
		} //end catch()
		
		return(lRowId);
	}

	public boolean updateRingtone(long lDatabaseId, ContentValues values)
	{
		boolean bResult = false;
		
		try
		{
			String[] strWhereArgs = {Long.toString(lDatabaseId)};
			
			mySqlDatabaseHelper.update("ringtones", 
									   values, 
									   "autoid=?",
									   strWhereArgs);
			
			// true only means no exception was thrown. It does not say whether any row matched.
			bResult = true;
		} //end try()
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "updateRingtone()", e);
		} //end catch()
		
		return(bResult);
	}

	public boolean deleteRingtone(long lDatabaseId)
	{
		boolean bResult = false;
		
		try
		{
			String[] strWhereArgs = {Long.toString(lDatabaseId)};
			
			mySqlDatabaseHelper.delete("ringtones", 
									   "autoid=?",
									   strWhereArgs);
			
			// As in updateRingtone, true does not mean a row was deleted.
			bResult = true;
		} //end try()
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "deleteRingtone()", e);
		} //end catch()
		
		return(bResult);
	}
	

	/**
	 * Copies contact columns 40 to 42 into phone1 to phone3 of the ringtone row. Returns true
	 * whenever the contact row was read, whatever the ringtone update does.
	 */
	public boolean updateRingtonePhones(long lContactDatabaseId, long lRingtoneDatabaseId)
	{
		Cursor cursor = getContact(lContactDatabaseId);
		boolean bResult = false;
		ContentValues values = new ContentValues();

		if(cursor != null)
		{
			if(cursor.moveToFirst() == true)
			{
				// Put the phones into the table
				values.put("phone1", cursor.getString(40));
				values.put("phone2", cursor.getString(41));
				values.put("phone3", cursor.getString(42));
				
				updateRingtone(lRingtoneDatabaseId, values);
				bResult = true;
			} //end if()
			
			cursor.close();
			cursor = null;
		} //end if()

		return(bResult);
	}

}
