package com.zaldanix.clusbsync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ClSqlDatabase
{
    public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
    private Context mContext = null;
    /**
     * Shared by all instances and used as projection maps by the query builders.
     */
    private static HashMap<String, String> sTasksHashMap;
    private static HashMap<String, String> sInternalEventsHashMap;
    
    public QueryInfo m_cLastQueryInfo = null;
    
    public int deleteInternalEvent_Master(long lID)
    {
    	int iRecordsDeleted = 0;
    	String sID = Long.toString(lID);
    	
    	// Negative IDs delete nothing and return 0. All internal instances of the master are
    	// removed, and alarms are cleared by the master ID.
    	if (lID >= 0)
    	{
            // Query information
            String sFullQuery = "master_id=" + sID;
            
            // The query
            iRecordsDeleted = delete(CL_Tables.InternalEvents.CONTENT_URI, sFullQuery, null);

            // Remove any alarms
            if (App.AlarmDB != null)
                App.AlarmDB.deleteEventAlarm(lID);
    	}
    	
    	return iRecordsDeleted;
    }

    public void deleteEvent(long lID, long lAndroidID)
    {
		// An Android ID of 0 means the caller does not know it, so it is read from the event
		// first. This has to happen before the local delete below, which removes the event the
		// lookup reads from.
		if (lAndroidID == 0)
			lAndroidID = this.getEventAndroidId(lID);
    	
        deleteEvent(lID);

        // The device calendar record is only touched when a positive Android ID is known.
        if (lAndroidID > 0)
        {
			CalendarSync mySync = new CalendarSync(mContext, null);
			mySync.deleteRecord(lAndroidID);
        }
    }
    
    public void deleteEventInstance(long lID, long lStartUTC)
    {
    	deleteEventInstance(lID, lStartUTC, 0);
    }
    
    public void deleteEventInstance(long lID, long lStartUTC, long lOrigStartUTC)
    {
    	RecurringHelper recurringHelper = new RecurringHelper();
    	ContentValues   valueExceptions = new ContentValues();
    	
    	Cursor cursor = getEvent(lID);
    	if (cursor != null)
    	{
    		if (cursor.moveToFirst())
    		{
    			long lDateCompare = lStartUTC;
    			if (lOrigStartUTC > 0)
    				lDateCompare = lOrigStartUTC;
    			
    			// The exception is stored as a date without time, taken from the original start
    			// when one is given (lOrigStartUTC > 0), so a moved instance is excluded on the
    			// day it originally fell on. The internal row deleted further down is still
    			// matched on lStartUTC.
    			long lDateToAdd = Utility.getDateOnly(lDateCompare, null);
    			
    			// Load in known exceptions using the helper 
    			recurringHelper.parseExceptions(cursor.getString(12));
    			recurringHelper.addException(lDateToAdd);

    			// Store the updated exception list
        		valueExceptions.put("exceptionDates", recurringHelper.getExceptions());
        		valueExceptions.put("modifiedHH", Long.valueOf(System.currentTimeMillis()));
        		// A failed update or delete is only logged; the method carries on and returns
        		// nothing.
        		if (updateEvent(lID, valueExceptions) <= 0)
    		    	Log.d("ClSqlDatabase", "deleteEventInstance() - Failed to update main event: " + lID);
    		    
        		// Now delete the internal recurring instance
        		String sID = Long.toString(lID);
        		String sStartUTC = Long.toString(lStartUTC);
        		String sArgs[] = new String[2];
        		sArgs[0] = sID;
        		sArgs[1] = sStartUTC;
        		String sSelection = "master_id=? AND startUTC=?";

        		// Delete any alarms first
        		if (App.AlarmDB != null)
        		{
        			// The query
					Cursor cursor2 = mySqlDatabaseHelper.query("internal_events",
								CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_ALL, sSelection, sArgs, null, null, null);
					if (cursor2 != null)
					{
						if (cursor2.moveToFirst())
							App.AlarmDB.deleteInternalEventAlarm(cursor2.getLong(0));
						
						cursor2.close();
					}
        		}
        		
                // The query
        		if (mySqlDatabaseHelper.delete("internal_events", sSelection, sArgs) <= 0)
        	    	Log.d("ClSqlDatabase", "deleteEventInstance() - Failed to delete internal event: " + lID);
    		}
    		else
    	    	Log.d("ClSqlDatabase", "deleteEventInstance() - Failed to find event: " + lID);
    		
    		cursor.close();
    	}
    	else
	    	Log.d("ClSqlDatabase", "deleteEventInstance() - Failed to find event(2): " + lID);
    }
    
     public long getInternalEventIDFromEventDate(long lID, long lStartUTC)
    {
    	return getInternalEventIDFromEventDate(lID, lStartUTC, false, false);
    }
    
    public long getInternalEventIDFromEventDate(long lID, long lStartUTC, boolean bFindNearest, boolean bAutoCreate)
    {
    	long lResultID = 0;

    	// Auto-create makes sure instances exist up to 31 days past the requested time, so the
    	// lookup below can find one.
    	if (bAutoCreate)
    	{
    		// Make sure the internal instances exist up to 31 days past the requested date
    		addInternalEvent(lID, 0, lStartUTC + (((long)24L * (long)60L * (long)60L * (long)1000L) * 31L));
    	}
    	
    	// Query information
        String sID = Long.toString(lID);
        String sStartUTC = Long.toString(lStartUTC);

        String sArgs[] = new String[2];
        sArgs[0] = sID;
        sArgs[1] = sStartUTC;
        String sSelection = "master_id=? AND startUTC=?";

    	Cursor cursor = getInternalEvents(new String[]{"_id"},
    			sSelection, sArgs, null);
    	if (cursor != null)
    	{
    		lResultID = 0;
    	    if (cursor.moveToFirst())
    	    {
    	    	// The loop exits after the first row, so only the first exact match is returned.
    	    	do
    	    	{
        			lResultID = cursor.getLong(0);
        			break;
    	    	}
    	    	while (cursor.moveToNext());
    	    }
    	    
    	    cursor.close();
    	}
    	
    	
    	// The nearest search only runs when no exact startUTC match was found; 0 is returned when
    	// the master has no instances at all.
    	if (lResultID == 0 && bFindNearest)
    	{
    		// No exact match, so find the nearest instance
	    	cursor = getInternalEvents(new String[]{"_id", "startUTC"},
	    			"master_id=?", new String[]{sID}, null);
	    	if (cursor != null)
	    	{
	    		lResultID = 0;
	    	    if (cursor.moveToFirst())
	    	    {
	    	    	long lResultBestDate = 0;
	    	    	do
	    	    	{
	    	    		long lInstanceID = cursor.getLong(0);
	    	    		long lInstanceDate = cursor.getLong(1);
	    	    		// Strict < keeps the earlier row on a tie, e.g. instances 1 hour before
	    	    		// and 1 hour after lStartUTC resolve to whichever the cursor returned
	    	    		// first. The first row always seeds the best match.
	    	    		if (lResultBestDate == 0 || Math.abs(lStartUTC - lInstanceDate) < Math.abs(lStartUTC - lResultBestDate))
	    	    		{
	    	    			lResultID = lInstanceID;
	    	    			lResultBestDate = lInstanceDate;
	    	    		}
	    	    	}
	    	    	while (cursor.moveToNext());
	    	    }
	    	    
	    	    cursor.close();
	    	}
    	}
    	
    	return lResultID;
    }    

    public long getInternalEventIDFromDisplayDay(long lID, long lDisplayDay, boolean bFindNearest, boolean bAutoCreate)
    {
    	long lResultID = 0;

    	// Same 31-day window as getInternalEventIDFromEventDate, counted from lDisplayDay.
    	if (bAutoCreate)
    	{
    		// Make sure the internal instances exist up to 31 days past the requested day
    		addInternalEvent(lID, 0, lDisplayDay + (((long)24L * (long)60L * (long)60L * (long)1000L) * 31L));
    	}
    	
    	// Query information
        String sID = Long.toString(lID);
        String sDisplayDay = Long.toString(lDisplayDay);

        String sArgs[] = new String[2];
        sArgs[0] = sID;
        sArgs[1] = sDisplayDay;
        String sSelection = "master_id=? AND displayDay=?";

    	Cursor cursor = getInternalEvents(new String[]{"_id"},
    			sSelection, sArgs, null);
    	if (cursor != null)
    	{
    		lResultID = 0;
    	    if (cursor.moveToFirst())
    	    {
    	    	do
    	    	{
        			lResultID = cursor.getLong(0);
        			break;
    	    	}
    	    	while (cursor.moveToNext());
    	    }
    	    
    	    cursor.close();
    	}
    	
    	
    	if (lResultID == 0 && bFindNearest)
    	{
    		// No exact match, so find the nearest instance
	    	cursor = getInternalEvents(new String[]{"_id", "displayDay"},
	    			"master_id=?", new String[]{sID}, null);
	    	if (cursor != null)
	    	{
	    		lResultID = 0;
	    	    if (cursor.moveToFirst())
	    	    {
	    	    	long lResultBestDay = 0;
	    	    	do
	    	    	{
	    	    		long lInstanceID = cursor.getLong(0);
	    	    		long lInstanceDay = cursor.getLong(1);
	    	    		if (lResultBestDay == 0 || Math.abs(lDisplayDay - lInstanceDay) < Math.abs(lDisplayDay - lResultBestDay))
	    	    		{
	    	    			lResultID = lInstanceID;
	    	    			lResultBestDay = lInstanceDay;
	    	    		}
	    	    	}
	    	    	while (cursor.moveToNext());
	    	    }
	    	    
	    	    cursor.close();
	    	}
    	}
    	
    	return lResultID;
    }
        
    
    public Cursor getPendingAlarms(long lAfter, long lBefore)
    {
    	String                 sWhere   = null;
    	Cursor                 cursor   = null;
    	
    	try
    	{
        	if (mySqlDatabaseHelper == null || !mySqlDatabaseHelper.isOpen())
        	{
        		Log.e("ClSqlDatabase", "mySqlDatabase not open");
        	}
        	else
    		{
    			SQLiteQueryBuilderHelper qb;
    			qb = new SQLiteQueryBuilderHelper(isEncrypted());
    			
    			qb.setTables("internal_events");
    			qb.setProjectionMap(sInternalEventsHashMap);
    		
    			String sSelectionA   = null;
    			String sSelectionB   = null;
    			String sProjection[] = CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED;

    			// A bound of 0 or 1 means no limit on that side. Both bounds are exclusive, and
    			// with neither set every internal event row is returned, ordered by alarmInstance
    			// ascending. The caller owns and must close the returned cursor; it is null if the
    			// database is closed or the query throws.
    			if (lAfter > 1)
    				sSelectionA = "(alarmInstance > " + Long.toString(lAfter) + ")";
    			
    			if (lBefore > 1)
    				sSelectionB = "(alarmInstance < " + Long.toString(lBefore) + ")";
    			
    			if (sSelectionA != null && sSelectionB == null)
    			{
    				sWhere = sSelectionA;
    			}
    			else if (sSelectionA == null && sSelectionB != null)
    			{
    				sWhere = sSelectionB;
    			}
    			else if (sSelectionA != null && sSelectionB != null)
    			{
    				sWhere = sSelectionA + " AND " + sSelectionB;
    			}
    			m_cLastQueryInfo = new QueryInfo("internal_events", sProjection, sWhere, null, "alarmInstance");
        		
    			// The query
    			cursor = qb.query(mySqlDatabaseHelper, sProjection, sWhere, null, null, null, "alarmInstance");
    		}
	    } 
	    catch (Exception e)
	    {
	    	Log.e("ClSqlDatabase", "getPendingAlarms failed", e);
	    }
    
    	return cursor;
    }
    
    public Cursor getPendingAlarms_Todos(long lAfter, long lBefore)
    {
    	String                 sWhere   = null;
    	String                 sArgs[]  = null;
    	Cursor                 cursor   = null;
    	String                 sProjection[] = CL_Tables.Tasks.TASKS_FIELDS_ALL;
    	
    	try
    	{
        	if (mySqlDatabaseHelper != null && mySqlDatabaseHelper.isOpen())
    		{
    			SQLiteQueryBuilderHelper qb;
    			qb = new SQLiteQueryBuilderHelper(isEncrypted());
    			
    			qb.setTables("tasks");
    			qb.setProjectionMap(sTasksHashMap);
    		
    			String sName = "alarmDateTime";
    			// Unlike getPendingAlarms, both bounds are always applied here, exclusive, and
    			// passed as bound arguments, so callers must pass a real range.
    			sWhere = "alarmDateTime>? AND alarmDateTime<?";
    			sArgs = new String[] {Long.toString(lAfter), Long.toString(lBefore)};

    			m_cLastQueryInfo = new QueryInfo("internal_events", sProjection, sWhere, sArgs, sName);
        		
    			// The query
    			cursor = qb.query(mySqlDatabaseHelper, sProjection, sWhere, sArgs, null, null, sName);
    		}
	    } 
	    catch (Exception e)
	    {
	    	Log.e("ClSqlDatabase", "getPendingAlarms_Todos()", e);
	    }
    
    	return cursor;
    }
    
    public int setNextAlarm(int iLoadExistingAlarms)
    {
		Calendar                    calCurrent     = Calendar.getInstance();
		
		if (App.AlarmDB == null)
			return 0;
		
		// Only 0 rebuilds; any other value just reschedules from the existing alarm table. The
		// method always returns 0, and does nothing when App.AlarmDB is null.
		if (iLoadExistingAlarms == 0)
		{
			// We're building all new alarms, so dismiss the notification manager stuff before we start
			EventAlarm.dismissNotificationMgr(this.mContext, 0);
			TaskAlarm.dismissNotificationMgr(this.mContext, 0);
			
			// Build the internal events up to 7 days past midnight today
			calCurrent.set(Calendar.HOUR_OF_DAY, 0);
			calCurrent.set(Calendar.MINUTE, 0);
			calCurrent.set(Calendar.SECOND, 0);
			calCurrent.set(Calendar.MILLISECOND, 0);
			// Adding on DAY_OF_MONTH rolls over month and year ends. Called at 15:30 on the 28th
			// of a 30-day month, lBefore becomes 00:00 on the 5th of the next month.
			calCurrent.add(Calendar.DAY_OF_MONTH, 7);
			long lBefore = calCurrent.getTimeInMillis();
		    
			buildInternalTable(2, lBefore, true);
		    
			// Reload the internal alarms
			if (App.AlarmDB != null)
				App.AlarmDB.buildAlarmTable(this);
		}
		
		if (App.AlarmDB != null)
			App.AlarmDB.setNextAlarm();

		return 0;
    }
    
    public int setNextAlarmOld(int iLoadExistingAlarms)
    {
    	int          iRet  = 0;
    	Cursor       cursor;
        Cursor       cursor2;
        Intent       intentEvent;
        Intent       intentTodo;
        PendingIntent       pendingIntentEvent;
        PendingIntent       pendingIntentTodo;
        long[]		 alarmInstanceList;
        Date         dateNow = new Date();
		long		 lNow = dateNow.getTime();
		long		 lNewEventBuildDateRangeEnd = lNow + ((long)24L * (long)60L * (long)60L * (long)1000L) * 60L; // 60-days
        ArrayList<Long> arNextEvents = new ArrayList<Long>();
        ArrayList<Long> arNextTasks  = new ArrayList<Long>();
        
        // Alarm preferences
    	long lVibrate = App.getPrefLong("calendarAlarmVibrate", 1);
    	long lSound   = App.getPrefLong("calendarAlarmSound", 0);
    	long lInsistant=App.getPrefLong("calendarAlarmInsistent", 0);
    	long lRing    = App.getPrefLong("calendarAlarmRing", 1);
    	String sStringSoundUriEvent = App.getPrefStr("alarmSoundUriEvent", null);
    	String sStringSoundUriTodo  = App.getPrefStr("alarmSoundUriTask", null);
        long   lRepeatingAlarmDelain = 0;
        
        Calendar calCurrent = Calendar.getInstance();

        // Alarms more than 7 days in the past are ignored
    	long lSearchBackDate = System.currentTimeMillis() - ((long)24L * (long)60L * (long)60L * (long)1000L) * 7L;
        
    	ClxSimpleDateFormat sdfDateTime = ClxSimpleDateFormat.getDateTimeFormatCL(mContext);
    	
        // With calendarAlarmRing set to 0 nothing is built or scheduled and any existing alarms
        // are left as they are.
        if (lRing == 0)
        {
        	iRet = 0;
            return iRet;
        }

        // A value of 1 reuses the stored alarms and skips rebuilding the internal table.
        if (iLoadExistingAlarms == 1)
        {
            Log.d("ClSqlDatabase", "Using stored event/task alarms");
            
            setNextAlarmEvent(mContext);
            setNextAlarmTask(mContext);
            
            checkCommitPrefs(true);
            return 0;
        }    	
    	
        Log.d("ClSqlDatabase", "setNextAlarm() START");
        	
        // Build the internal events from midnight today through the next 7 days
        calCurrent.set(Calendar.HOUR_OF_DAY, 0);
		calCurrent.set(Calendar.MINUTE, 0);
		calCurrent.set(Calendar.SECOND, 0);
		calCurrent.set(Calendar.MILLISECOND, 0);
		long lAfter = calCurrent.getTimeInMillis();
		calCurrent.add(Calendar.DAY_OF_MONTH, 7);
		long lBefore = calCurrent.getTimeInMillis();
	    buildInternalTable(lAfter, lBefore, true);
	    
        try 
        {    	
        	// Get a pointer to the pending events(or alarms)
        	cursor = getPendingAlarms(2, lNewEventBuildDateRangeEnd);
        	
        	if (cursor == null)
        	{
        		// Some sort of database error
        		Log.e("ClSqlDatabase", "setNextAlarm: getPendingAlarms returned a null cursor!");
        		
            	iRet = -1;
        	}
        	else
        	{
	        	// Set up an intent for the first pending event alarm
	        	intentEvent = new Intent(mContext, EventAlarm.class);
				int				iEventCount = cursor.getCount();
				long eventAlarmTime = 0;
				long eventAlarmID = 0;
				String eventAlarmSubject = null;
				String eventAlarmLocation = null;
		        String taskAlarmSubject = null;
		        String taskAlarmLocation = null;
		        long taskAlarmTime = 0;
				long taskAlarmID = 0;
		        
	        	if (iEventCount > 0 && cursor.moveToFirst())
	        	{
	    			boolean  bFound = true;
	    			
	    			// Find the first event alarm that is not too far in the past
	    			eventAlarmTime = cursor.getLong(7);
	    			// The cursor is sorted by alarmInstance ascending, so skipping rows older than
	    			// lSearchBackDate leaves the cursor on the earliest alarm that is not more
	    			// than 7 days old; bFound is false when every row is older.
	    			while (eventAlarmTime < lSearchBackDate)
	    			{
	    				if (!cursor.moveToNext())
	    				{
	    					eventAlarmTime = 0;
	    					bFound = false;
	    					break;
	    				}
	    				eventAlarmTime = cursor.getLong(7);
	    			}
	    			
	    			if (bFound)
	    			{
	    				eventAlarmID = cursor.getLong(0);
	        			eventAlarmSubject = cursor.getString(11);
	        			eventAlarmLocation = cursor.getString(13);
	                
	        			// Modify the intent for displaying in the alarm box
	                	intentEvent.putExtra("subject", eventAlarmSubject);
	                	intentEvent.putExtra("_id", eventAlarmID);
	        	        intentEvent.putExtra("location", eventAlarmLocation);
	        	        // _count is the full cursor count, including rows skipped as too old,
	        	        // while ALARMLIST holds only the times that passed the 7-day check, the
	        	        // first alarm included.
	        	        intentEvent.putExtra("_count", iEventCount);
	        	        intentEvent.putExtra("extraAlarmVibrate", lVibrate);
	        	        intentEvent.putExtra("extraAlarmSound", lSound);
	        	        intentEvent.putExtra("extraAlarmPersistent", lInsistant);
	        	        intentEvent.putExtra("extraAlarmType", (short)2);
	        	        intentEvent.putExtra("extraAlarmSoundUri", sStringSoundUriEvent);
	        			
	                	arNextEvents.add(Long.valueOf(eventAlarmTime));

	                	boolean moveToNext = cursor.moveToNext();
	                	
                		Log.d("ClSqlDatabase", "eventAlarm(0) " + sdfDateTime.format(eventAlarmTime) + " " + eventAlarmSubject + "[ID=" + eventAlarmID + "]");
                		
                		// Collect the remaining alarm times, logging the first few
                		int iIndex = 1;
	                    while (moveToNext)
	                    {
	                    	long lAlarmTime = cursor.getLong(7);
	                    	if (iIndex < 5)
	                    	{
	                    		Log.d("ClSqlDatabase", "eventAlarm(" + iIndex + ") " + sdfDateTime.format(lAlarmTime) + " " + cursor.getString(11) + " [ID=" + cursor.getLong(0) + "]");
	                    		iIndex++;
	                    	}
	                    	
	                    	if (lAlarmTime >= lSearchBackDate)
	                    	{
	                        	arNextEvents.add(Long.valueOf(lAlarmTime));
	                    	}
	                    	
	                    	moveToNext = cursor.moveToNext();
	                    }
	                    
	                	// Split out the long array
	            		alarmInstanceList = new long[arNextEvents.size()];
	            		for (int i = 0; i < alarmInstanceList.length; i++) 
	            		{
	            			alarmInstanceList[i] = (Long)arNextEvents.get(i);
	            		}
	        			intentEvent.putExtra("ALARMLIST", alarmInstanceList);        	        
	    			}
	        	}
	        	cursor.close();
	        	
	        	int iEventAlarmCount = arNextEvents.size();
	        	
	        	// Set up an intent for the first pending todo alarm
	        	intentTodo = null;
				cursor2 = getPendingAlarms_Todos(2, lNewEventBuildDateRangeEnd);
				if (cursor2 != null)
				{
		        	intentTodo = new Intent(mContext, TaskAlarm.class);
					int iTodoCount = cursor2.getCount();
					if (cursor2.moveToFirst())
					{
	        			do
	        			{
	            			long lAlarmTime = cursor2.getLong(8);

							if (lAlarmTime >= lSearchBackDate)
							{
		            			if (arNextTasks.size() == 0)
		            			{
		            				taskAlarmID = cursor2.getLong(0);
			            	        taskAlarmSubject = cursor2.getString(1);
			            	        taskAlarmLocation = cursor2.getString(7);
			            	        
	            	            	// Modify the intent for displaying in the alarm box
	            	            	intentTodo.putExtra("subject", taskAlarmSubject);
	            	            	intentTodo.putExtra("autoid", taskAlarmID);
	            	    	        intentTodo.putExtra("location", taskAlarmLocation);
					                intentTodo.putExtra("extraAlarmType", (short)3);
	            	    	        intentTodo.putExtra("_count", iTodoCount);
	            	    	        intentTodo.putExtra("extraAlarmVibrate", lVibrate);
	            	    	        intentTodo.putExtra("extraAlarmSound", lSound);
	            	    	        intentTodo.putExtra("extraAlarmPersistent", lInsistant);
	            	    	        intentTodo.putExtra("extraAlarmSoundUri", sStringSoundUriTodo);
	            	    	        taskAlarmTime = lAlarmTime;
		            	    	}

		                    	arNextTasks.add(Long.valueOf(lAlarmTime));
							}
	        			}
	        			while (cursor2.moveToNext());
					}
        			
        			// Split out the long array
	        		alarmInstanceList = new long[arNextTasks.size()];
	        		for (int i = 0; i < alarmInstanceList.length; i++) 
	        		{
	        			alarmInstanceList[i] = (Long)arNextTasks.get(i);
	        		}
	                intentTodo.putExtra("ALARMLIST", alarmInstanceList);        	        
	                
					cursor2.close();
				}
		        
		        int iTaskAlarmCount = arNextTasks.size();
		        
		        // Alarms that are already due go off in 2 seconds
		        Calendar calendarAlarmTimeEvent = Calendar.getInstance();
		        Calendar calendarAlarmTimeTodo  = Calendar.getInstance();
		        // This also covers eventAlarmTime = 0 when no alarm was found; that time is then
		        // only used if iEventAlarmCount > 0.
		        if (eventAlarmTime <= lNow)
		        {
		        	calendarAlarmTimeEvent.setTimeInMillis(System.currentTimeMillis());
		        	calendarAlarmTimeEvent.add(Calendar.SECOND, 2);
		        }
		        else
		        	calendarAlarmTimeEvent.setTimeInMillis(eventAlarmTime);
		        
		        if (taskAlarmTime <= lNow)
		        {
		        	calendarAlarmTimeTodo.setTimeInMillis(System.currentTimeMillis());
		        	calendarAlarmTimeTodo.add(Calendar.SECOND, 2);
		        }
		        else
		        	calendarAlarmTimeTodo.setTimeInMillis(taskAlarmTime);
	            
		        intentEvent.putExtra("extraAlarmTime", calendarAlarmTimeEvent.getTimeInMillis());
		        if (intentTodo != null)
	        		intentTodo.putExtra("extraAlarmTime", calendarAlarmTimeTodo.getTimeInMillis());
		        
		    	pendingIntentEvent = PendingIntent.getBroadcast(mContext, 0, intentEvent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				pendingIntentTodo = PendingIntent.getBroadcast(mContext, 0, intentTodo, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		    	
				AlarmManager am;
		        am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		        
	            if (lInsistant == 1)
			    {
	            	// The repeat interval only applies when insistent alarms are on; it defaults
	            	// to 60,000 ms (one minute).
	            	lRepeatingAlarmDelain = App.getPrefLong("calendarAlarmInsistentInterval", 60000L);
			    }

	        	// Store the next alarms for the next alarm widget
	        	setPrefLong("alarmNextIDEvent", eventAlarmID);
	        	setPrefLong("alarmNextTimeEvent", eventAlarmTime);
				setPrefStr("alarmNextDescriptionEvent", eventAlarmSubject);
	        	setPrefStr("alarmNextLocationEvent", eventAlarmLocation);
	        	
	        	setPrefLong("alarmNextIDTask", taskAlarmID);
	        	setPrefLong("alarmNextTimeTask", taskAlarmTime);
				setPrefStr("alarmNextDescriptionTask", taskAlarmSubject);
	        	setPrefStr("alarmNextLocationTask", taskAlarmLocation);
	        	
		        if (am != null)
		        {
	    			if (iEventAlarmCount > 0)
	    			{
			    		if (lRepeatingAlarmDelain > 0)
			            	am.setRepeating(AlarmManager.RTC_WAKEUP, calendarAlarmTimeEvent.getTimeInMillis(), lRepeatingAlarmDelain, pendingIntentEvent);
			    		else
		                	am.set(AlarmManager.RTC_WAKEUP, calendarAlarmTimeEvent.getTimeInMillis(), pendingIntentEvent);
			    		
	    	        	Log.d("ClSqlDatabase", "Setting next event alarm: " + calendarAlarmTimeEvent.getTime().toLocaleString());
	    			}
	    			else
	    			{
	    				am.cancel(pendingIntentEvent);
		    	        Log.d("ClSqlDatabase", "Setting next event alarm: None");
	    			}

	    	        if (iTaskAlarmCount > 0)
	    	        {
			    		if (lRepeatingAlarmDelain > 0)
			            	am.setRepeating(AlarmManager.RTC_WAKEUP, calendarAlarmTimeTodo.getTimeInMillis(), lRepeatingAlarmDelain, pendingIntentTodo);
			        	else
		                	am.set(AlarmManager.RTC_WAKEUP, calendarAlarmTimeTodo.getTimeInMillis(), pendingIntentTodo);
	            	
		            	Log.d("ClSqlDatabase", "Setting next todo alarm: " + calendarAlarmTimeTodo.getTime().toLocaleString());
	        		} 
			        else
			        {
		            	am.cancel(pendingIntentTodo);
		    	        Log.d("ClSqlDatabase", "Setting next todo alarm: None");
	    			}
		        }
		        else
		        {
	        		Log.e("ClSqlDatabase", "Error: AlarmManager null!");
		        }
        	}
 		        
	    	// Commits the preferences written above; it runs after both alarms are set.
	    	checkCommitPrefs(true);
    	}
        catch (Exception e)
        {
        	Log.e("ClSqlDatabase", "setNextAlarm", e);
      	  	// Any exception gives a non-zero return code; -1 is used for a null event cursor.
      	  	iRet = e.hashCode();
        }
        
        Log.d("ClSqlDatabase", "setNextAlarm() END");
    	
    	return iRet;
    }


    
	/**
	 * Does nothing when App.AlarmDB is null.
	 */
	public static void setNextAlarmEvent(Context myContext)
	{
		if (App.AlarmDB != null)
			App.AlarmDB.setNextAlarm();
	}

	public static void setNextAlarmTask(Context myContext)
	{
		if (App.AlarmDB != null)
			App.AlarmDB.setNextAlarm();
	}
}
