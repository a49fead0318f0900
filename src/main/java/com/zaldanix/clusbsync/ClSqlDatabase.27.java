package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

//This class contains functions specific to managing the internal database
public class ClSqlDatabase
{
    private static HashMap<String, String> sPrefsHashMap;
    
    public SQLiteDatabaseHelper mySqlDatabaseHelper = null;

    //the context this sql helper class was instantiated from
    private Context              mContext           = null;
    
    protected ContentValues m_cvCopiedEventValues = null;
    protected long          m_lCopiedEventID      = 0;
    protected boolean       m_bCopiedEventCut     = false;
    
    /**
     * Holds one pending preference write. Exactly one of ValueStr and ValueLong is meant to be
     * set.
     */
    protected static class PrefSaveCache
    {
    	public String Name = null;
    	public String ValueStr = null;
    	public Long   ValueLong = null;
    	
    	public PrefSaveCache()
    	{
    		super();
    	}
    	
    	public PrefSaveCache(String lName, String lValue)
    	{
    		ValueLong = null;
    		
    		Name = lName;
    		ValueStr = lValue;
    	}

    	public PrefSaveCache(String lName, long lValue)
    	{
    		ValueStr =  null;
    		
    		Name = lName;
    		ValueLong = lValue;
    	}
    }
    
	//Preference caches	
	protected HashMap<String, String> m_hashPrefsStr = null;
	protected HashMap<String, Long>   m_hashPrefsLong = null;
	
	//When saving new to/from preferences, we will actually store it in this array until we can
	//commit it in a transaction mode for speed
	protected ArrayList<PrefSaveCache> m_arrayPrefSaveCache = null;
	protected long                     m_lNextPrefCommit     = 0;
    
    /**
     * Takes a semicolon-separated list; empty pieces such as the middle of "Work;;Home" are
     * skipped. The first category with a nonzero ringtone wins. Returns 0 when nothing is found.
     */
    public long getRingtoneForCategories(String sCategories)
    {
        long lRet = 0;
        String[] arrayCategories;
        Cursor csrCategories;
        
        if (sCategories != null && sCategories.length() > 0)
        {
            arrayCategories = sCategories.split(";");
            for (String category: arrayCategories)
            {
                if (lRet != 0)
                    break;
                
                if (category != null && category.length() > 0)
                {
                    csrCategories = getCategoryByName(category);
                    if (csrCategories != null)
                    {
                        //Column 15 holds the category's ringtone id
                        if (csrCategories.moveToFirst())
                            lRet = csrCategories.getLong(15);
                        csrCategories.close();
                    }
                }
            }
            
            // None of the listed categories had a ringtone, so fall back to the '(All)' category.
            if (lRet == 0)
            {
                //If not set get the '(All)' category (special code 90)
                csrCategories = getCategoryBySpecialCode(90);
                if (csrCategories != null)
                {
                    if (csrCategories.moveToFirst())
                        lRet = csrCategories.getLong(15);
                    csrCategories.close();
                }
            }
        }
        else if (sCategories == null || sCategories.length() == 0)
        {
            //If no categories than get the '(Uncategorized)' category (special code 100)
            csrCategories = getCategoryBySpecialCode(100);
            if (csrCategories != null)
            {
                if (csrCategories.moveToFirst())
                    lRet = csrCategories.getLong(15);
                csrCategories.close();
            }
        }
        else if (sCategories != null && sCategories.equalsIgnoreCase("-"))
        {
            //If '-' than get the '(All)' category
            csrCategories = getCategoryBySpecialCode(90);
            if (csrCategories != null)
            {
                if (csrCategories.moveToFirst())
                    lRet = csrCategories.getLong(15);
                csrCategories.close();
            }
        }
        
        return lRet;
    }
    
    /**
     * Gives a contact to each ringtone that has a phone number and is not yet used by any contact.
     * Returns false on an exception, but updates already made stay in place.
     */
    public boolean restoreRingtones()
    {
        boolean bRet = false;
        ArrayList<Long> arrayRingtoneIDs = new ArrayList<Long>();
        ArrayList<Long> arrayContactIDs  = new ArrayList<Long>();
        ArrayList<Long> arrayFound       = new ArrayList<Long>();
        String[] contactFields = {"_id", "ringtoneID"};
        String[] ringtoneFields = {"autoid"};
        String where;
        Cursor csr;
        long lRingtoneID;
        long lContactID;
        long lTemp;
        int iRingtoneCount;
        int iContactCount;
        
        try
        {
            Log.d("ClSqlDatabase", "restoreRingtones() START");

            //Get the contacts list of ringtone IDs that have a specific ringtone assigned
            csr = getContacts(contactFields, "ringtoneID!=?", 
                 new String[] {"0"}, "ringtoneID");
            if (csr != null)
            {
                for (boolean bMoved = csr.moveToFirst(); bMoved; bMoved = csr.moveToNext())
                    arrayContactIDs.add(csr.getLong(1));
                csr.close();
            }
            
            where = "length(phone1)>0 OR length(phone2)>0 OR length(phone3)>0";
            // Only ringtones with at least one phone number can be matched to a contact.
            csr = getRingtones(ringtoneFields, where, null, "autoid");
            if (csr != null)
            {
                for (boolean bMoved = csr.moveToFirst(); bMoved; bMoved = csr.moveToNext())
                    arrayRingtoneIDs.add(csr.getLong(0));
                csr.close();
            }
            
            iRingtoneCount = arrayRingtoneIDs.size();
            iContactCount  = arrayContactIDs.size(); 
            Log.d("ClSqlDatabase", "RingtoneCount = " + iRingtoneCount + ", ContactCount = " + iContactCount);
            
            //scan the sorted lists and remove the ringtone entries that already have an existing contact
            for (int i = 0, j = 0; i < iRingtoneCount && iRingtoneCount > 0; )
            {
                lRingtoneID = arrayRingtoneIDs.get(i);
                // Once the contact list is used up, comparing against lRingtoneID + 1 makes every
                // remaining ringtone take the i++ branch, so the loop still ends and keeps them.
                lTemp       = j < iContactCount ? arrayContactIDs.get(j) : lRingtoneID + 1;
                
                if (lRingtoneID == lTemp)
                {
                    arrayRingtoneIDs.remove(i);
                    iRingtoneCount--;
                    j++;
                }
                else if (lRingtoneID < lTemp)
                    i++;
                else if (lRingtoneID > lTemp)
                    j++;
            }

            //Alright, try and match this up with a contact!
            for (int k = 0; k < iRingtoneCount; k++)
            {
                lRingtoneID = arrayRingtoneIDs.get(k);
                csr = getRingtone(lRingtoneID);
                if (csr != null)
                {
                    if (csr.moveToFirst())
                    {
                        //Columns 2, 3 and 4 hold the ringtone's phone numbers
                        arrayFound = findContactByPhone(csr.getString(2));
                        
                        // Phones are tried in order, and the first phone with any match is used.
                        // The first contact found gets the ringtone.
                        if (arrayFound == null || arrayFound.size() == 0)
                            arrayFound = findContactByPhone(csr.getString(3));        
                
                        if (arrayFound == null || arrayFound.size() == 0)
                            arrayFound = findContactByPhone(csr.getString(4));

                        if (arrayFound != null && arrayFound.size() > 0)
                        {
                            lContactID = arrayFound.get(0);
                            ContentValues values = new ContentValues();
                            values.put("ringtoneID", lRingtoneID);
                            updateContact(lContactID, values);
                            Log.d("ClSqlDatabase", "restoreRingtones() matching up ringtone id " + lRingtoneID + 
                                    " to contact id " + lContactID);
                        }
                        else
                            Log.d("ClSqlDatabase", "restoreRingtones() unable to find match for ringtone id " + lRingtoneID);
                    }
                    csr.close();
                }
            }

            bRet = true;
        }
        catch(Exception e)
        {
            Log.e("ClSqlDatabase", "restoreRingtones()", e);
        }

        Log.d("ClSqlDatabase", "restoreRingtones() END");
        return bRet;
    }
    
    //Rewrites recurring events whose by-day setting was stored wrong
    protected void fixRecurring_103()
    {
        Cursor csr;
        RecurringHelper rrHelper;
        Calendar defaultCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long lId;
        String sRRule;
        long lDate;
        
        Log.d("ClSqlDatabase", "fixRecurring_103()");
        
        try
        {
            //Scan all recurring events in the database
            csr = getEvents(new String[] {"_id", "startTimestampUTC", "rrule"}, 
                            "length(rrule)>0", null, null);
            if (csr != null)
            {
                for (boolean bMoved = csr.moveToFirst(); bMoved; bMoved = csr.moveToNext())
                {
                    lId    = csr.getLong(0);
                    lDate  = csr.getLong(1);
                    sRRule = csr.getString(2);
                    
                    if (sRRule != null && sRRule.length() > 0)
                    {
                        //Only recurrence types 5 and 3 with by-day value 5 are affected
                        rrHelper = new RecurringHelper(sRRule, lDate);
                        // Only the RecurringHelper fields are changed here; the corrected rule is
                        // written back through toRRule().
                        if ((rrHelper.m_iRecurrenceType == 5 || 
                               rrHelper.m_iRecurrenceType == 3) && 
                                rrHelper.m_iByDay == 5)
                        {
                            //The day of week was set wrong, fix it up!
                            rrHelper.m_iByDay = -1;
                            // Values 1 to 7 are Calendar.SUNDAY through Calendar.SATURDAY. The
                            // replacement is the weekday of the start timestamp, read in UTC.
                            if (rrHelper.m_iDayOfWeek == 1 || 
                                rrHelper.m_iDayOfWeek == 2 || 
                                rrHelper.m_iDayOfWeek == 3 || 
                                rrHelper.m_iDayOfWeek == 4 || 
                                rrHelper.m_iDayOfWeek == 5 || 
                                rrHelper.m_iDayOfWeek == 6 || 
                                rrHelper.m_iDayOfWeek == 7)
                            {
                                //Correct the rrHelper day of week, then we'll save this in the database
                                defaultCal.setTimeInMillis(lDate);
                                rrHelper.m_iDayOfWeek = defaultCal.get(Calendar.DAY_OF_WEEK);
                            } 

                            ContentValues values = new ContentValues();
                            values.put("rrule",             rrHelper.toRRule());
                            // The instance dates are zeroed and the internal rows removed in the
                            // same step, so nothing keeps instances from the old rule.
                            values.put("lastInstanceDate",  0);
                            values.put("firstInstanceDate", 0);
                            updateEvent(lId, values);
                            
                            deleteInternalEvent_Master(lId);
                        }
                    }
                }
                csr.close();
            }
        }
        catch(Exception e)
        {
            Log.e("ClSqlDatabase", "fixRecurring_103()", e);
        }
    }
    
    
    /**
     * Rebuilds the internal table first by default.
     */
    public boolean isInMeeting(long lTimestamp, long lExclude)
    {
        return isInMeeting(lTimestamp, lExclude,true);
    }
    
    public boolean isInMeeting(long lTimestamp, long lExclude, boolean bRebuildTable)
    {
        boolean bRet = false;
        int     iRecCount = 0;
        Cursor  csr;
        
        csr = getMeetingsInConflict(lTimestamp, lExclude, bRebuildTable);
        if (csr != null)
        {
            for (boolean bMoved = csr.moveToFirst(); bMoved; bMoved = csr.moveToNext())
            {
                bRet = true;
                //Column 0 is the id, column 11 the name
                Log.d("ClSqlDatabase", "Found conflicting event: " + csr.getLong(0) + " (" + 
                        csr.getString(11) + ")");
                iRecCount++;
            }
            csr.close();
        }

        Log.d("ClSqlDatabase", "isInMeeting(" + lTimestamp + ") found " + iRecCount + " records at this time");
        return bRet;
    }
    
    public Cursor getMeetingsInConflict(long lTimestamp, long lExclude, boolean bRebuildTable)
    {
        Cursor csr;

        //Validate the internal table
        if (bRebuildTable)
            buildInternalTable(lTimestamp, lTimestamp);
        
        // Both bounds are inclusive, so a meeting ending exactly at lTimestamp still conflicts.
        // All-day events and the lExclude id never count.
        String sSelect = "startUTC<=? AND endUTC>=? AND isAllDay=? AND _id != ?";
        String[] sSelectArgs = {Long.toString(lTimestamp), Long.toString(lTimestamp), "0", Long.toString(lExclude)};
        
        csr = getInternalEvents(CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED, sSelect, sSelectArgs, null);
        if (csr != null)
        {
            // Returning null for no rows lets callers use null to mean "free". A returned cursor
            // is already on its first row, and the caller must close it.
            if (!csr.moveToFirst())
            {
                csr.close();
                csr = null;
            }
        }
        
        return csr;
    }
    
    //Returns the next free timeslot out of this meeting.  Useful if the user is attempting to create an overlapping event
    //Warning:  The lExclude field will be excluded in the search, this is useful so that quickview isn't choking on itself
    public long getNextNonMeetingTime(long lTimestamp, long lExclude, boolean bRebuildTable)
    {
        boolean bSearch = true;
        long    lStartSearch = lTimestamp;
        long    lRet = 0;
        long    lTemp;
        long    lLargest;
        Cursor  csrMeetings;
        
        // Each pass moves the search to one minute past the latest end among the conflicting
        // meetings. Every conflict ends at or after lStartSearch, so the search only moves
        // forward. For example, at 10:00 a meeting ending 10:30 moves the next check to 10:31, and
        // this repeats until a time has no conflict.
        while (bSearch)
        {
            lLargest = 0;
            
            //Are there any meetings at this time? If not, then we can leave with the current time!
            csrMeetings = getMeetingsInConflict(lStartSearch, lExclude, bRebuildTable);
            
            //Find the latest end date in this conflict
            if (csrMeetings != null)
            {
                for (boolean bMoved = csrMeetings.moveToFirst(); bMoved; bMoved = csrMeetings.moveToNext())
                {
                    //Column 5 is the end time
                    lTemp = csrMeetings.getLong(5);
                    if (lLargest == 0 || lTemp > lLargest)
                        lLargest = lTemp;
                }
                
                //Try again one minute after the latest event in this block
                lStartSearch = lLargest + 60000L;
                csrMeetings.close();
            }
            else
            {
                lRet    = lStartSearch;
                bSearch = false;
            }
        }

        // Logged only when the time had to move.
        if (lTimestamp != lRet)
            Log.d("ClSqlDatabase", "getNextNonMeetingTime(" + ClxSimpleDateFormat.formatCL(mContext, lTimestamp) + ") " + 
                    ClxSimpleDateFormat.formatCL(mContext, lRet));
        
        return lRet;
    }

    //Removes duplicate special codes for the (none) and (all) categories
    protected void fixCategories_107()
    {
        Cursor csr;
        // Ids of every category holding the (none) code and the (all) code.
        ArrayList<Long> arrayNone = new ArrayList<Long>();
        ArrayList<Long> arrayAll  = new ArrayList<Long>();
        ContentValues values = new ContentValues();
        long lNone = 0;
        long lAll  = 0;
        long lId;
        int  iSpecialCode;
        String sName;
        String sNone;
        String sAll;
        
        try
        {
            //Scan the categories in the database and see if there is more than one special code!
            csr = getCategoryCursor("specialCode!=?", new String[]{Integer.toString(0)});
            if (csr != null)
            {
                // Nothing is collected unless more than two categories carry a special code. In
                // that case both lists stay empty and the loops below change nothing.
                if (csr.getCount() > 2)
                {
                    //There should not be more than two categories with a special code

                    sNone = mContext.getString(R.string.no_category);
                    sAll  = mContext.getString(R.string.all_categories);
                    
                    //Scan the table for all categories that are marked with the special code for (none) and (all)
                    for (boolean bMoved = csr.moveToFirst(); bMoved; bMoved = csr.moveToNext())
                    {
                        lId          = csr.getLong(0);
                        iSpecialCode = csr.getInt(5);
                        sName        = csr.getString(1);
                        
                        //100 is the (none) special code
                        if (iSpecialCode == 100)
                        {
                            arrayNone.add(lId);
                            
                            // A category whose name matches the localized label is kept. If
                            // several match, the last one scanned wins.
                            if (sName != null && sName.equalsIgnoreCase(sNone))
                                lNone = lId;
                        }
                        //90 is the (all) special code
                        else if (iSpecialCode == 90)
                        {
                            arrayAll.add(lId);
                            
                            if (sName != null && sName.equalsIgnoreCase(sAll))
                                lAll = lId;
                        }
                    }
                }
                
                //If no category matched by name, keep the first one found
                if (lNone == 0 && arrayNone.size() > 0)
                    lNone = arrayNone.get(0);
                if (lAll == 0 && arrayAll.size() > 0)
                    lAll = arrayAll.get(0);
                
                values.put("specialCode", 0);
                
                //Wipe out any special codes in the duplicate 'none' categories
                int iSize = arrayNone.size();
                for (int i = 0; i < iSize; i++)
                {
                    lId = arrayNone.get(i);
                    if (lId != lNone)
                        updateCategory(lId, values);
                }
                
                //Wipe out any special codes in the duplicate 'all' categories
                iSize = arrayAll.size();
                for (int i = 0; i < iSize; i++)
                {
                    lId = arrayAll.get(i);
                    if (lId != lAll)
                        updateCategory(lId, values);
                }
                
                csr.close();
            }
        }
        catch(Exception e)
        {
            Log.e("ClSqlDatabase", "fixCategories_107", e);
        }
    }
    
    /**
     * This will copy the specified event to memory
     * @param lEventID id of the event to copy
     * @param bCut true for a cut operation, false for a copy operation
     * @return true if successful, false otherwise
     */
    public boolean copyEvent(long lEventID, boolean bCut)
    {
        Cursor       csrEvent = getEvent(lEventID);
        boolean      bRet     = false;
        ContentValues values  = new ContentValues();
        int          index;
        int          iTemp;

        if (csrEvent != null)
        {
            if (csrEvent.moveToFirst())
            {
                m_lCopiedEventID  = lEventID;
                m_bCopiedEventCut = bCut;

                iTemp = csrEvent.getColumnCount();
                for (index = 0; index < iTemp; index++)
                {
                    //Ignore column zero
                    if (index == 0)
                        continue;
                    
                    //These are fields that are not copied
                    if (index == 7 || index == 15 || index == 16 || index == 19 || index == 26 || 
                            index == 27 || index == 28 || index == 30 || index == 33)
                        continue;

                    //Field type 2 is long, 3 is int, anything else is a string
                    if (CL_Tables.Events.getFieldType(index) == 2)
                    {
                        values.put(csrEvent.getColumnName(index), csrEvent.getLong(index));
                    }
                    else if (CL_Tables.Events.getFieldType(index) == 3)
                    {
                        values.put(csrEvent.getColumnName(index), csrEvent.getInt(index));
                    }
                    else
                    {
                        values.put(csrEvent.getColumnName(index), csrEvent.getString(index));
                    }        
                }
                bRet = true;
                
                Log.d("ClSqlDatabase", "copyEvent()");
                
                // The copy is stored only when the event row was found, so a failed copy leaves no
                // values behind.
                m_cvCopiedEventValues = values;
            }
            
            csrEvent.close();
        }

        return bRet;
    }
    
    /**
     * This will paste the specified event from memory
     * @return true if successful, false otherwise
     */
    public boolean pasteEvent()
    {
        ContentValues values = getCopiedEvent();
        boolean       bRet   = false;
        
        if (values != null)
        {
            // The copy is inserted before a cut deletes the original. The copied data is then
            // cleared, so each copy is pasted once.
            insertEvent(values);
            
            if (m_bCopiedEventCut)
                deleteEvent(m_lCopiedEventID, 0);
            
            bRet = true;
            
            clearCopiedEventData();
            
            Log.d("ClSqlDatabase", "pasteEvent()");
        }
        
        return bRet;
    }
    
    /**
     * This will populate the time zone fields for all events that don't have one.
     */
    public void fillEventTimeZones()
    {
        TimeZone currTimeZone = TimeZone.getDefault();
        TimeZone utcTimeZone  = TimeZone.getTimeZone("UTC");
        
        try
        {
            Log.d("ClSqlDatabase", "fillEventTimeZones()");

            //First, fill in all events that are allday with the UTC time zone
            String[] args1 = {"", "1"};
            ContentValues contentValues = new ContentValues();
            contentValues.put("eventTZ", utcTimeZone.getID());
            contentValues.put("rruleTZ", utcTimeZone.getID());
            updateEvent("(eventTZ ISNULL OR eventTZ=?) AND allDay=?", args1, contentValues);
            
            //Next, fill in all events that are not allday with the local time zone
            String[] args2 = {"", "1"};
            ContentValues contentValues2 = new ContentValues();
            contentValues2.put("eventTZ", currTimeZone.getID());
            contentValues2.put("rruleTZ", currTimeZone.getID());
            updateEvent("(eventTZ ISNULL OR eventTZ=?) AND allDay!=?", args2, contentValues2);
        }
        catch(Exception e)
        {
            Log.e("ClSqlDatabase", "fillEventTimeZones()", e);
        }
    }

    /**
     * This will update all events whose subject starts with '/' or '\' to use the
     * completed field instead
     */
    public void updateOldCompletedEvents()
    {
        Cursor  csrEvents;
        String  sSubject;
        long    lEventID;
        ContentValues values = new ContentValues();
        
        try 
        {
            //select * FROM [Events] WHERE ([subject] LIKE '/%' OR [subject] LIKE '\%') AND [completed] = 0
            csrEvents = getEvents(new String[]{"_id", "subject", "completed"}, 
                                  "(subject LIKE ? OR subject LIKE ?) AND completed=?", 
                                  new String[]{"/%", "\\%", Integer.toString(0)}, null);
            if (csrEvents != null)
            {
                Log.d("ClSqlDatabase", "updateOldCompletedEvents() updating " + csrEvents.getCount() + " records");
                
                //Scan all matches and update
                for (boolean bMoved = csrEvents.moveToFirst(); bMoved; bMoved = csrEvents.moveToNext())
                {
                    lEventID = csrEvents.getLong(0);
                    sSubject = csrEvents.getString(1);
                    
                    //Reset the contentValues
                    values.clear();
                    
                    //Update!
                    values.put("subject",           sSubject.substring(1));
                    values.put("completed",         1);
                    values.put("lastInstanceDate",  0);
                    values.put("firstInstanceDate", 0);
                    updateEvent(lEventID, values);

                    deleteInternalEvent_Master(lEventID);
                }
                csrEvents.close();
            }
        }
        catch(Exception e)
        {
            Log.e("ClSqlDatabase", "updateOldCompletedEvents()", e);
        }
    }
    
    public void cachePrefs()
    {
    	Log.d("ClSqlDatabase", "cachePrefs() START");
    	
    	String      sName;
    	long        lValue;
    	String      sValue;
        Cursor      csr;
    	
    	// The caches are rebuilt from scratch, and any pending unsaved entries are dropped. Each
    	// preference name goes into both maps; if a name appears twice, the later row wins.
    	m_hashPrefsStr = new HashMap<String, String>();
    	m_hashPrefsLong = new HashMap<String, Long>();
    	m_arrayPrefSaveCache = new ArrayList<PrefSaveCache>();
    	
    	//Just grab the entire list
        SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
        qb.setTables("preferences");
        qb.setProjectionMap(sPrefsHashMap);
        csr = qb.query(mySqlDatabaseHelper, CL_Tables.CLPreferences.PREFERENCES_FIELDS_ALL, null, null, null, null, null);
        if (csr != null)
        {
        	for (boolean bMoved = csr.moveToFirst(); bMoved; bMoved = csr.moveToNext())
        	{
        		//Column 1 is the name, 2 the long value, 3 the string value
        		sName  = csr.getString(1);
        		sValue = csr.getString(3);
        		lValue = csr.getLong(2);
        		
        		m_hashPrefsStr.put(sName, sValue);
        		m_hashPrefsLong.put(sName, lValue);
        	}
        	
        	csr.close();
        }
        
        //Set what time we will be committing the preferences to the database (one minute from now)
        m_lNextPrefCommit = System.currentTimeMillis() + 60000L;

    	Log.d("ClSqlDatabase", "cachePrefs() END");
    }
    
    public void checkCommitPrefs()
    {
    	checkCommitPrefs(false);
    }

    public void checkCommitPrefs(boolean bForce)
    {
    	// A commit runs when forced, when ten or more saves are pending, or when the one-minute
    	// deadline has passed. m_arrayPrefSaveCache must already exist, which cachePrefs() sets
    	// up.
    	if (bForce || m_arrayPrefSaveCache.size() >= 10 || System.currentTimeMillis() > m_lNextPrefCommit)
    	{
    		Log.d("ClSqlDatabase", "checkCommitPrefs() committing preferences");
    		
    		// All pending saves go through one transaction so they are written together instead of
    		// one by one.
    		beginTransaction();

    		HashMap<String, String> hashPrefsStr   = m_hashPrefsStr;
    		HashMap<String, Long>   hashPrefsLong  = m_hashPrefsLong;
    		
    		//Clear the caches so that the method actually saves the value rather than pulling it from the cache
    		m_hashPrefsStr   = null;
    		m_hashPrefsLong  = null;
    		
    		for (PrefSaveCache rec : m_arrayPrefSaveCache)
    		{
    			// A non-null ValueLong decides the type. An entry built with a null string has
    			// both fields null and is saved as a string.
    			if (rec.ValueLong != null)
    				App.setPrefLong(rec.Name, rec.ValueLong);
    			else
    				App.setPrefStr(rec.Name, rec.ValueStr);
    		}
    		
    		// The same map objects are put back, so values read while the caches were null stay
    		// cached afterwards.
    		m_hashPrefsStr  = hashPrefsStr;
    		m_hashPrefsLong = hashPrefsLong;
    		
    		endTransaction();
    		
    		//Reset the cached preference save data
    		m_arrayPrefSaveCache.clear();
            // The deadline restarts only after a commit, so checks in between never commit early
            // unless forced or the pending count reaches ten.
            m_lNextPrefCommit = System.currentTimeMillis() + 60000L;

    		Log.d("ClSqlDatabase", "checkCommitPrefs() preferences saved");
    	}
    }
}
