package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wraps the calendar and tasks tables and builds the internal table from them. Most methods log
 * and swallow exceptions, so callers get a default value (-1, 0 or null) instead of an error.
 */
public class ClSqlDatabase {
    private static HashMap<String, String> sTasksHashMap;
    private static HashMap<String, String> sEventsHashMap;
    /**
     * Each query method overwrites this before running its query, so it describes the most recent
     * query started, even if that query failed.
     */
    public QueryInfo m_cLastQueryInfo=null;
    public SQLiteDatabaseHelper mySqlDatabaseHelper=null;
    private boolean m_bBuildingInternalTable=false;

    public static class BuildInternalTableResult //simple class with results of building the intenral table
    {
        /**
         * These stay zero when buildInternalTableFromCursor gets a null cursor.
         * m_iNonRecurringRecords is always the total minus the recurring count.
         */
        public int m_iTotalRecords=0;
        public int m_iRecurringRecords=0;
        public int m_iNonRecurringRecords=0;

    }

    private SQLiteStatement mySql_GetClId_FromAndroidId=null;
    private net.zetetic.database.sqlcipher.SQLiteStatement mySql_GetClId_FromAndroidIdEncrypted=null;
    public long getEventFromAndroidId(long lId) //return the autoid of the event with the given android ID
    {
        // Stays -1 when no row matches or anything fails. simpleQueryForLong throws on an empty
        // result, and the catch below swallows it.
        long lRet=-1;

        try
        {
            if(mySqlDatabaseHelper!=null)
            {
                // The statement is compiled on every call and closed and nulled right after use,
                // so neither field holds a statement between calls.
                if(mySql_GetClId_FromAndroidId==null && mySql_GetClId_FromAndroidIdEncrypted==null)
                {
                    // Only one of the two statements is compiled, so exactly one of the blocks
                    // below runs.
                    if(isEncrypted()==true)
                    {
                        mySql_GetClId_FromAndroidIdEncrypted=mySqlDatabaseHelper.compileStatementEncrypted("SELECT autoid FROM calendar WHERE id = ?");
                    }
                    else
                    {
                        mySql_GetClId_FromAndroidId=mySqlDatabaseHelper.compileStatement("SELECT autoid FROM calendar WHERE id = ?");
                    }
                }

                if(mySql_GetClId_FromAndroidId!=null)
                {
                    mySql_GetClId_FromAndroidId.bindLong(1, lId);
                    lRet=mySql_GetClId_FromAndroidId.simpleQueryForLong();
                    mySql_GetClId_FromAndroidId.close();
                    mySql_GetClId_FromAndroidId=null;
                }

                if(mySql_GetClId_FromAndroidIdEncrypted!=null)
                {
                    mySql_GetClId_FromAndroidIdEncrypted.bindLong(1, lId);
                    lRet=mySql_GetClId_FromAndroidIdEncrypted.simpleQueryForLong();
                    mySql_GetClId_FromAndroidIdEncrypted.close();
                    mySql_GetClId_FromAndroidIdEncrypted=null;
                }
            }
        } catch(Exception e)
        {
        }

        return lRet;
    }

    public Cursor getEventCursorFromAndroidId(long lId, String[] sFields) //return cursor to first record with ID = passed id
    {
        // The cursor is returned before any move and may hold several rows matching id. The caller
        // positions it and must close it.
        Cursor cursor=null;
        cursor=getEvents(sFields, "id=?", new String[] { Long.toString(lId) }, null);
        return cursor;
    }

    public void updateEventId(long lId, long lCalendarId, long lVersion, long ldModifiedHH) //update calendar referenced by autoid (lId) to have lCalendarId as the CLX id and lVersion as the version
    {
        ContentValues values=null;

        try
        {
            values=new ContentValues();
            values.put("id", lCalendarId);
            values.put("version", lVersion);
            values.put("modifiedHH", ldModifiedHH);

            // The changed-row count is not checked, so an unknown autoid changes nothing and logs
            // nothing.
            mySqlDatabaseHelper.update("calendar", values, "autoid=?", new String[] { Long.toString(lId)});

        } catch(Exception e)
        {
            Log.e("ClSqlDatabase", "updateEventId()", e);
        }
    }

    public void updateEventId(long lId, long lVersion) //update calendar referenced by autoid (lId) to have lVersion as the version
    {
        updateEventId(lId, lVersion, null);
    }

    public void updateEventId(long lId, long lVersion, ContentValues args) //update calendar referenced by autoid (lId) to have lVersion as the version, along with any passed values
    {
        ContentValues values=null;

        try
        {
            if(args==null)
                values=new ContentValues();
            else
                values=args;

            // When args is passed, version is put into the caller's own ContentValues, and that
            // object keeps it after the call.
            values.put("version", lVersion);

            mySqlDatabaseHelper.update("calendar", values, "autoid=?", new String[] { Long.toString(lId)});

        } catch(Exception e)
        {
            Log.e("ClSqlDatabase", "updateEventId()", e);
        }
    }

    public long getEventVersion(long lId) //return the version of the calendar given by lId
    {
        // Stays 0 when no row has this autoid. There is no try block here, so query exceptions
        // reach the caller.
        long lRet=0;
        int iColumn=0;
        String sTable="calendar";
        String[] sFields={"version"};
        iColumn=0;
        String[] sSelectionArgs={Long.toString(lId)};

        m_cLastQueryInfo=new QueryInfo("calendar", sFields, "autoid=?", sSelectionArgs, null);
        Cursor cursor=mySqlDatabaseHelper.query(sTable, sFields, "autoid=?", sSelectionArgs, null, null, null);
        if(cursor!=null)
        {
            if(cursor.moveToFirst()==true)
            {
                lRet=cursor.getLong(iColumn);
            }
            cursor.close();
        }

        return lRet;
    }

    public Cursor getEventIds() //return list of all of the events ids
    {
        Cursor cursor=null;
        String sTable="calendar";
        String[] sFields;
        String sWhere=null;
        String[] sSelectionArgs=null;

        try
        {
            sFields=CL_Tables.Events.EVENTS_FIELDS_IDLIST;
            m_cLastQueryInfo=new QueryInfo("calendar", sFields, null, null, null);
            // The result is null if the query throws. Otherwise the caller owns the cursor and
            // must close it.
            cursor=mySqlDatabaseHelper.query(sTable, sFields, sWhere, sSelectionArgs, null, null, null);
        } catch (Exception e)
        {
            Log.e("ClSqlDatabase", "getEventIds()", e);
        }

        return cursor;
    }

    public long getEventAndroidId(long lId) //return an android ID associated with the passed CLX id (lId)
    {
        long lRet=0;
        Cursor cursor=null;
        String[] sFields={"_id","id"};
        int iAndroidIdColumn=1;
        String[] sSelectionArgs={Long.toString(lId)};

        try
        {
            SQLiteQueryBuilderHelper queryBuilder=new SQLiteQueryBuilderHelper(isEncrypted());
            queryBuilder.setTables("calendar");
            queryBuilder.setProjectionMap(sEventsHashMap);

            // Matches on _id and returns the id column (index 1 of sFields). Returns 0 when
            // nothing matches or the query throws.
            String selection = "_id=?";

            m_cLastQueryInfo=new QueryInfo("calendar", sFields, selection, sSelectionArgs, null);
            cursor=queryBuilder.query(mySqlDatabaseHelper, sFields, selection, sSelectionArgs, null, null, null);
            if(cursor!=null)
            {
                if(cursor.moveToFirst()==true)
                {
                    lRet=cursor.getLong(iAndroidIdColumn);
                }
                cursor.close();
            }
        } catch (Exception e)
        {
            Log.e("ClSqlDatabase", "getEventAndroidId()", e);
        }

        return lRet;
    }

    /**
     * Always returns 0. With bRecreate the table and all its rows are dropped first. Without it an
     * existing table is kept as is, even if its columns differ from the statement below.
     */
    public int OpenInternalEvents(boolean bRecreate)
    {
        int iRet = 0;

        if(mySqlDatabaseHelper!=null)
        {
            if(bRecreate==true)
                mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS internal_events");
            mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS internal_events (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, master_id INTEGER, startUTC INTEGER DEFAULT 0, endUTC INTEGER DEFAULT 0, isAllDay INTEGER DEFAULT 0, alarmInstance INTEGER DEFAULT 0, colorInt INTEGER DEFAULT 0, displayDay INTEGER DEFAULT 0, displayTime INTEGER DEFAULT 0, internal_recordType INTEGER DEFAULT 2, recurring_parentId INTEGER DEFAULT 0, internal_modifiedPC INTEGER DEFAULT 0, internal_modifiedHH INTEGER DEFAULT 0, subject TEXT DEFAULT '', clxcategory TEXT DEFAULT '', location TEXT DEFAULT '', rrule TEXT DEFAULT '', private INTEGER DEFAULT 0, multiContactNames TEXT DEFAULT '', multiCategory TEXT DEFAULT '', completed INTEGER DEFAULT 0, multiContactIds TEXT DEFAULT '', busyStatus INTEGER DEFAULT 2, lastSnooze INTEGER DEFAULT 0, lastSnoozeTime INTEGER DEFAULT 0, alarmTone TEXT DEFAULT '')");
        }

        return iRet;
    }

    public int countInternalTableChanges(long ulStart, long ulEnd)
    {
        return countInternalTableChanges(ulStart, ulEnd, false, 0);
    }

    /**
     * Counts the rows buildInternalTable would read, plus one for each birthday, anniversary or
     * holiday pass still pending. It uses the same preference keys as buildInternalTable,
     * including the spelling showAnnviersaries. After an exception it returns whatever was counted
     * so far.
     */
    public int countInternalTableChanges(long ulStart, long ulEnd, boolean bAlarmedOnly, long contactId)
    {
        int iResults=0;
        try
        {

            Cursor cursor=getBuildInternalTableCursor(ulStart, ulEnd, bAlarmedOnly, contactId);
            if(cursor!=null)
            {
                iResults=cursor.getCount();
                cursor.close();
            }

            //Check to see if the user wants to build the birthdates and if it needs to be done
            if(getPrefLong("showBirthdays")==1 && getPrefLong("builtBirthdays")==0)
                iResults++;
            if(getPrefLong("showAnnviersaries")==1 && getPrefLong("builtAnniversaries")==0)
                iResults++;
            if(getPrefLong("showHolidays")==1 && getPrefLong("builtHolidays")==0)
                iResults++;

        }catch(Exception e)
        {
            Log.e("ClSqlDatabase", "countInternalTableChanges()", e);
        }

        return iResults;
    }

    protected Cursor getBuildInternalTableCursor(long ulStart, long ulEnd, boolean bAlarmedOnly)
    {
        return getBuildInternalTableCursor(ulStart, ulEnd, bAlarmedOnly, 0);
    }

    /**
     * Placeholders are filled in the order args are added, so each args.add must stay with its
     * clause. Without a contact and without bAlarmedOnly, 7 range values, 3 recurring values and 1
     * deleted value fill 11 placeholders. With a contact it is 2 + 3 + 1 = 6.
     */
    protected Cursor getBuildInternalTableCursor(long ulStart, long ulEnd, boolean bAlarmedOnly, long contactId)
    {
        Cursor cursor = null;
        String[] sFields=null;

        ArrayList<String> args = new ArrayList<String>();

        //SQLiteQueryBuilder is a helper class that creates the
        //proper SQL syntax for us.
        SQLiteQueryBuilderHelper queryBuilder = new SQLiteQueryBuilderHelper(isEncrypted());

        //Set the table we're querying.
        queryBuilder.setTables("calendar");

        //If the query ask for an specific column,
        //We set a projectionMap describing the
        //columns and aliases to them
        queryBuilder.setProjectionMap(sEventsHashMap);

        String sWhere = "";
        if(contactId > 0) {
            //Only events linked to the given contact
            args.add("%;" + Long.toString(contactId) + ";%");
            args.add("0");
            sWhere="(multiContactIds LIKE ? AND firstInstanceDate=?)";

        }
        else {
            String SELECT_FMT = "(startTimestampUTC>=? AND startTimestampUTC<=?)";
            SELECT_FMT += " OR (endTimestampUTC>=? AND endTimestampUTC<=?)";
            SELECT_FMT += " OR (startTimestampUTC<=? AND endTimestampUTC>=?)";
            SELECT_FMT = "("+SELECT_FMT+")";
            SELECT_FMT += " AND (firstInstanceDate=?)";

            //Build the query string
            //Select if it starts or ends within the given date range,
            //or if it spans the start of the range.
            args.add(Long.toString(ulStart));
            args.add(Long.toString(ulEnd));
            args.add(Long.toString(ulStart));
            args.add(Long.toString(ulEnd));
            args.add(Long.toString(ulStart));
            args.add(Long.toString(ulStart));
            args.add("0");
            sWhere = "("+SELECT_FMT+")";
        }

        // Recurring rows join through OR, so they are selected whether or not they pass the range
        // or contact clause above.
        sWhere+=" OR (";

        String selectWithRRule = "((length(rrule)>0)";
        //Add in logic that makes a recurring
        //event show one instance even if the recurring instance is not within the range
        selectWithRRule+=" AND (firstInstanceDate=? OR lastInstanceDate=? OR ";
        selectWithRRule+="lastInstanceDate<?)";

        selectWithRRule+="))";
        sWhere+=selectWithRRule;

        //Add recurring select list arguments
        args.add("0");
        args.add("0");
        args.add(Long.toString(ulEnd));

        if(bAlarmedOnly==true)
        {
            Log.d("ClSqlDatabase", "Only building alarmed events");
            // AND binds tighter than OR in SQL. Without this wrap the alarm filter would apply
            // only to the recurring branch.
            sWhere="("+sWhere+")";
            sWhere+=" AND (alarmMins!=?)";
            args.add("-1");
        }

        // The same precedence applies here. Without the wrap, clxdeleted=? would filter only the
        // last OR branch.
        sWhere="("+sWhere+")";

        //Add in deleted logic
        args.add("0");
        sWhere+=" AND clxdeleted=?";

        String[] sWhereArgs=(String[])args.toArray(new String[args.size()]);

        sFields=CL_Tables.Events.EVENTS_FIELDS_ALL;
        cursor=queryBuilder.query(mySqlDatabaseHelper, sFields, sWhere, sWhereArgs, null, null, null);

        return cursor;
    }

    protected Cursor getBuildInternalTableCursorTasks(long ulStart, long ulEnd, boolean bAlarmedOnly)
    {
        Cursor cursor = null;
        String[] sFields=null;

        //SQLiteQuery is a helper class that creates the
        //proper SQL syntax for us.
        ArrayList<String> args = new ArrayList<String>();
        SQLiteQueryBuilderHelper queryBuilder = new SQLiteQueryBuilderHelper(isEncrypted());

        //Set the table we're querying.
        queryBuilder.setTables("tasks");

        //If the query ask for an specific column,
        //We set a projectionMap describing the
        //columns and aliases to them
        queryBuilder.setProjectionMap(sTasksHashMap);

        //Build the query string
        //Select if it starts or ends within the give date range.
        String SELECT_FMT="((startTimestamp>=? AND startTimestamp<=? AND startTimestamp!=?)";
        SELECT_FMT+=" OR (startDate2>=? AND startDate2<=? AND startDate2!=?))";
        SELECT_FMT+=" AND (firstInstanceDate=?)";
        String sWhere = "("+SELECT_FMT+")";
        // Values follow the placeholder order: start, end and 0 for startTimestamp, then start,
        // end, end for startDate2, then 0 for firstInstanceDate.
        args.add(Long.toString(ulStart));
        args.add(Long.toString(ulEnd));
        args.add(Long.toString(0));
        args.add(Long.toString(ulStart));
        args.add(Long.toString(ulEnd));
        args.add(Long.toString(ulEnd));
        args.add("0");

        if(bAlarmedOnly==true)
        {
            Log.d("ClSqlDatabase", "Only building alarmed tasks");
            sWhere="("+sWhere+")";
            // Alarm-only builds keep only tasks whose alarmDateTime is not 0.
            sWhere+=" AND (alarmDateTime!=?)";
            args.add("0");
        }

        sWhere="("+sWhere+")";

        //Add in deleted logic
        args.add("0");
        sWhere+=" AND clxdeleted=?";

        String[] sWhereArgs=(String[])args.toArray(new String[args.size()]);

        sFields=CL_Tables.Tasks.TASKS_FIELDS_ALL;
        cursor = queryBuilder.query(mySqlDatabaseHelper, sFields, sWhere, sWhereArgs, null, null, null);

        return cursor;
    }

    public void addInternalEvent(long lEventId)
    {
        addInternalEvent(lEventId, 0, 0);
    }

    public void addInternalEvent(long lEventId, long ulStart, long ulEnd)
    {
        Cursor cursor = getEvent(lEventId);
        if(cursor!=null)
        {
            if(cursor.moveToFirst()==true)
            {
                //Default to the event's own start, and its end plus 31 days
                if(ulStart==0)
                    ulStart=cursor.getLong(3);

                // 2678400000 ms is 31 days of 86,400,000 ms. Zero means "use the default", so a
                // range starting or ending at exactly 0 cannot be requested.
                if(ulEnd==0)
                    ulEnd=(cursor.getLong(4)+2678400000L);

                // Only the first row is built. The cursor is closed below whether or not it had a
                // row.
                buildInternalTableFromCursor(cursor, ulStart, ulEnd, false);
            }
            cursor.close();
        }
    }

    public int buildInternalTable(long ulStart, long ulEnd)
    {
        return buildInternalTable(ulStart, ulEnd, false);
    }

    synchronized public int buildInternalTable(long ulStart, long ulEnd, boolean bAlarmedOnly)
    {
        return buildInternalTable(ulStart, ulEnd, bAlarmedOnly, 0);
    }

    /**
     * Returns the number of rows added, or 0 if a build is already running or anything fails.
     */
    synchronized public int buildInternalTable(long ulStart, long ulEnd, boolean bAlarmedOnly, long contactId)
    {
        Cursor cursor=null;
        int iResults=0;

        try
        {
            Log.setLogStage(0);
            refreshCategoryMap();

            //Don't allow building the table twice at the same time
            if(m_bBuildingInternalTable==true)
            {
                Log.d("ClSqlDatabase", "buildInternalTable() already running");
                return 0;
            }

            m_bBuildingInternalTable=true;

            // Holding the helper's monitor serializes the build with any other code that
            // synchronizes on the same helper object.
            synchronized(mySqlDatabaseHelper)
            {
	            Log.d("ClSqlDatabase", "buildInternalTable() START");
	
	            // Alarm-only builds skip the birthday, anniversary and holiday passes.
	            if(!bAlarmedOnly)
	            {
	                //Check to see if the user wants to build the birthdates and if it needs to be done
	                if(getPrefLong("showBirthdays")==1 && getPrefLong("builtBirthdays")==0)
	                    addBirthdaysToInternalEvents();
	
	                //Check to see if the user wants to build the Anniversiaries dates and if it needs to be done
	                if(getPrefLong("showAnnviersaries")==1 && getPrefLong("builtAnniversaries")==0)
	                    addAnniversariesToInternalEvents();
	
	                //Check to see if the user wants to build the holidays and if it needs to be done
	                if(getPrefLong("showHolidays")==1 && getPrefLong("builtHolidays")==0)
	                    addHolidaysToInternalEvents();
	            }
	
	            Log.setLogStage(1);
            	cursor=getBuildInternalTableCursor(ulStart, ulEnd, bAlarmedOnly, contactId);
	            Log.setLogStage(2);
	            
	            Log.setLogStage(3);
	            BuildInternalTableResult result = null;
	            if(cursor!=null)
	            {
	            	result = buildInternalTableFromCursor(cursor, ulStart, ulEnd, bAlarmedOnly);
	            	if (result != null)
	            		iResults = result.m_iTotalRecords;
	            }
	
	            Log.d("ClSqlDatabase", "buildInternalTable("+ulStart+", "+ulEnd+") END - created "+result.m_iTotalRecords
	                    +" records ("+result.m_iRecurringRecords+" were recurring instances, "
	                    +result.m_iNonRecurringRecords+" were non-recurring)");
	        }
        } catch (Exception e)
        {
            Log.e("ClSqlDatabase", "buildInternalTable()", e);
            Log.d("ClSqlDatabase", "On record = 0 of 0 (iCount = "+iResults+") (last id = 0)");
        }

        if(cursor!=null)
            cursor.close();

        // This also runs after the catch, so a failed build does not block later ones.
        m_bBuildingInternalTable=false;
        Log.setLogStage(0);
        return iResults;
    }
    
    /**
     * Closes the passed cursor when the loop ends without error. The column indexes assume the
     * order of CL_Tables.Events.EVENTS_FIELDS_ALL, the projection getBuildInternalTableCursor
     * uses. Any cursor passed here needs the same order.
     */
    public BuildInternalTableResult buildInternalTableFromCursor(Cursor cursor, long ulStart, long ulEnd, boolean bAlarmedOnly)
    {
    	BuildInternalTableResult buildInternalTableResult = new BuildInternalTableResult();
    	
    	//True while a transaction begun here has not been ended yet
    	boolean transactionOpen = false;
    	int recurringRecords = 0;
    	int iTotalRecords = 0;
        if(cursor!=null)
        {
        	final int LOG_LINE_COUNT = 10;
        	final int BUFFERED_SAVE_COUNT = 400;
        	try
        	{
                Log.d("ClSqlDatabase", "buildInternalTable() found "+cursor.getCount()+" records");
                beginTransaction();
                transactionOpen=true;


                int iBufferedSaveLast=0;
		        Log.setLogStage(3);
		        boolean bMoreRecords=cursor.moveToFirst();
	            Log.setLogStage(4);
                if(bMoreRecords==true)
                {
            		int iCount = 0;
	                do
	                {
	                	iCount++;
			            Log.setLogStage(5);
	        			final long lId=cursor.getLong(0);
	        			final String sRRule=trimString(cursor.getString(11));
	        			final long ulStartLocal=cursor.getLong(20);
	        			final long ulStartUTC=cursor.getLong(3);
	        			final long ulEndUTC=cursor.getLong(4);
	        			final long ulAllDay=cursor.getLong(5);
	        			final long lAlarmTime=cursor.getLong(6);
	        			final String sCategory=trimString(cursor.getString(2));
	        			final long ulDeleted=cursor.getLong(9);
	        			final String sCustomDates=trimString(cursor.getString(13));
	        			final String sExceptionDates=trimString(cursor.getString(12));
	        			final long lRecordType=cursor.getLong(10);
	        			final long lFirstInstanceDate=cursor.getLong(26);
	        			final long lLastInstanceDate=cursor.getLong(27);
	        			final String sCustomDatesRaw=cursor.getString(13);
	        			final String sSubject=cursor.getString(1);
	        			final String sEventTZ=cursor.getString(14);
	        			final long lMinAlarmTime=cursor.getLong(53);
	        			final int iLocalTime=cursor.getInt(54);
	        			
	                	// Logs the first nine subjects, a marker on the tenth, and after that only
	                	// a progress line every 20 records.
	                	if(iCount<LOG_LINE_COUNT)
	        			{
	        				Log.d("ClSqlDatabase", "Record: "+sSubject+" (id = "+lId+") RRule: "+sRRule);
	        			}else if(iCount==LOG_LINE_COUNT)
	        				Log.d("ClSqlDatabase", "Record: <...more...>");
	        
	        			if(iCount%20==0)
	        			{
	        				Log.d("ClSqlDatabase", "On record #"+iCount);
	        			}
	                	
	                	// Deleted rows add nothing to iTotalRecords or the recurring count.
	                	if(ulDeleted==1)
	        			{
	                		Log.setLogStage(5001);
	        				//Remove the data from the database
	        				deleteInternalEvent_Master(lId);
	        			}
	        			else
	        			{
	                		Log.setLogStage(5002);
                			
	                		//Add the event
	                		ContentValues values=new ContentValues();
	                		values.put("id",lId);
	                		values.put("startTimestampUTC", ulStartUTC);
	                		values.put("endTimestampUTC", ulEndUTC);
	                		values.put("allDay", ulAllDay);
	                		values.put("alarmMins", lAlarmTime);
	                		values.put("clxcategory", sCategory);
	                		values.put("rrule", sRRule);
	                		values.put("exceptionDates", sExceptionDates);
	                		values.put("customDates", sCustomDates);
	                		values.put("recordType", lRecordType);
	                		values.put("startTimestampLocal", ulStartLocal);
	                		values.put("eventTZ", sEventTZ);
	                		values.put("firstInstanceDate", lFirstInstanceDate);
	                		values.put("lastInstanceDate", lLastInstanceDate);
	                		// ContentValues.put replaces an existing key. So customDates here, and
	                		// rrule and clxcategory below, are stored with the raw cursor strings
	                		// rather than the trimmed values set above.
	                		values.put("customDates", sCustomDatesRaw);
	                		values.put("minAlarmTime", lMinAlarmTime);
	                		values.put("localTime", iLocalTime);
	                		
	                		values.put("subject", cursor.getString(1));
	                		values.put("clxcategory", cursor.getString(2));
	                		values.put("location", cursor.getString(18));
	                		values.put("rrule", cursor.getString(11));
	                		values.put("private", cursor.getString(24));
	                		values.put("multiContactNames", cursor.getString(23));
	                		values.put("multiCategory", cursor.getString(21));
	                		values.put("completed", cursor.getString(36));
	                		values.put("multiContactIds", cursor.getString(22));
	                		values.put("busyStatus", cursor.getString(37));
	                		values.put("lastSnooze", cursor.getString(32));
	                		values.put("lastSnoozeTime", cursor.getString(38));
	                		values.put("alarmTone", cursor.getString(41));
	                		// iTotal counts the rows produced for this event, which for a
	                		// recurring event can be many.
	                		int iTotal=addInternalEventFromContentValues(values, ulStart, ulEnd);
	                		
                			iTotalRecords+=iTotal;
	                		// A whitespace-only rule counts as non-recurring.
	                		if(sRRule!=null && sRRule.trim().length()>0)
	                		{
	                			recurringRecords+=iTotal;
	                		}
	                    }
	                    
	                    //Commit the records in chunks
	                    if(iTotalRecords-iBufferedSaveLast>=BUFFERED_SAVE_COUNT)
	                    {
	                		Log.d("ClSqlDatabase", "Saving transaction of "+iBufferedSaveLast+" to "+iTotalRecords);
	                        Log.setLogStage(5003);
	                        endTransaction();
	                        beginTransaction();
	                		iBufferedSaveLast=iTotalRecords;
	                    }
	            		Log.setLogStage(5004);
	            		bMoreRecords=cursor.moveToNext();
	            		Log.setLogStage(5005);
	                } while(bMoreRecords==true);
                }
        		Log.setLogStage(6);
                
                cursor.close();
        		Log.setLogStage(7);

                endTransaction();
                transactionOpen=false;
        		Log.setLogStage(8);
        		
                Log.d("ClSqlDatabase", "buildInternalTableFromCursor() completed");
            } catch (Exception e)
            {
                Log.e("ClSqlDatabase", "buildInternalTableFromCursor()", e);
            }
        	
	        //Close the transaction left open by an error
	        if(transactionOpen == true)
	        {
	        	Log.d("ClSqlDatabase", "Ending transaction");
	            endTransaction();
	        }
        	
        	buildInternalTableResult.m_iTotalRecords = iTotalRecords;
        	buildInternalTableResult.m_iRecurringRecords = recurringRecords;
        	buildInternalTableResult.m_iNonRecurringRecords = iTotalRecords - recurringRecords;
        	
        	// A run that only deletes leaves iTotalRecords at 0 and does not rebuild the alarm
        	// table.
        	if (iTotalRecords > 0 && App.AlarmDB != null)
        		App.AlarmDB.buildAlarmTable(this);
        }
        
        return buildInternalTableResult;
    }
}
