package com.zaldanix.clusbsync;

import android.content.ContentValues;
import com.zaldanix.ppp.Helper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Applies records received during a sync to the local event and task tables. The four maps live
 * across calls, so duplicate matching and the CLX to AutoId mapping span the whole sync. The
 * synced-ID maps are written to after every successful save, so they must be set before either
 * update method runs.
 */
public class PPPSync
{
    // Map used to track the CLX -> AutoId for events
    private Hashtable<String,Long> m_mapWirelessToAutoidD = null;
    
    // Map used to track the CLX -> AutoId for tasks
    private Hashtable<String,Long> m_mapWirelessToAutoidT = null;

    // Map used to track which event AutoIDs were synced
    private Hashtable<Long,Boolean> m_mapSyncedAutoidD = null;
    
    // Map used to track which task AutoIDs were synced
    private Hashtable<Long,Boolean> m_mapSyncedAutoidT = null;
    
    /**
     * Time when the sync was started
     */
    public long m_lSyncStart = 0;
    
    /***
     * Update the information for a single event
     * @param lDatabaseID The AutoID of the record: 0 for a new record, greater than 0 for a modify, less than 0 for a delete
     * @param strWirelessID The wireless ID of the record or null
     * @param strDBName The database name (not used)
     * @param pData The information about the record
     * @return the AutoID of the record
     */
    protected long updateEvent(long lDatabaseID, String strWirelessID, String strDBName, ArrayList<FieldInfo> pData)
    {
    	long lResult = 0;
    	String strTitle = null;
        String strField = null;
        String strCategory = null;
        String strCategoryMunged = null;
        String strCategoryExtra1 = null;
        String strCategoryExtra2 = null;
        String strLinked1 = null;
        String strLinked2 = null;
        String strLinked3 = null;
        ContentValues pValues = new ContentValues();
        Hashtable<Long, String>  pFieldsType3 = new Hashtable<Long, String>();
        Hashtable<Long, String>  pFieldsType4 = new Hashtable<Long, String>();
        RepeatInfo repeatInfo = new RepeatInfo();
        RecurringHelper recurringHelper = new RecurringHelper();
        Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // -1 = delete, 0 = new, 1 = modify
        int iNewOrModify;
        if (lDatabaseID < 0)
            iNewOrModify = -1;
        else if (lDatabaseID == 0)
            iNewOrModify = 0;
        else
            iNewOrModify = 1;
        
        boolean bExistingRecord = iNewOrModify != 0;
        boolean bRepeat = true;
        boolean bAllDay = false;
        String strTimeZone = null;
        int lAlarmMinutes = 0;
        int lSize = pData.size();
        
        for (int iField = 0; iField < lSize; iField++)
        {
            // strField changes only for IDs below 100000. Higher IDs keep the column name of the
            // previous field, so each of them needs its own branch that does not write strField.
            FieldInfo pInfo = pData.get(iField);
            
            // Get the column name if it is a valid field for this record
            if (pInfo.m_lFieldID < 100000)
                strField = CL_Tables.Events.EVENTS_FIELDS_ALL[(int) pInfo.m_lFieldID];
            
            // If we cannot convert the date then just ignore it
            if (pInfo.m_iFieldType == 7 || pInfo.m_iFieldType == 6)
            	continue;

            // Types 6 and 7 were already skipped above, before any ID check, so an alarm sent with
            // either type is dropped. A "-" removes alarmMins from the written values. A false or
            // unrecognised value, or no 100001 field at all, leaves lAlarmMinutes at 0, so
            // alarmMins becomes -1. A true value keeps whatever alarmMins arrived as a normal
            // field.
            if (pInfo.m_lFieldID == 100001)
            {
                // The alarm is set as an integer, we need to convert it into a boolean based on rather it is valid or not 
                if (pInfo.m_sData.equals("-"))
                	lAlarmMinutes = -1;
                else if (pInfo.m_sData.equalsIgnoreCase("true") || 
                         pInfo.m_sData.equalsIgnoreCase("yes") || 
                         pInfo.m_sData.equalsIgnoreCase("1"))
                	lAlarmMinutes = 1;
                else
                	lAlarmMinutes = 0;
            }
            else if (pInfo.m_lFieldID == 11)
            {
                // Just record the repeat information
                if (pInfo.m_sData != null && pInfo.m_sData.equals("-"))
                {
                    // With flag 1, a "-" turns off all repeat output below. With flag 13, it marks
                    // the parent as absent, and the parent lookup then skips it. A "-" with any
                    // other flag is ignored.
                    if (pInfo.m_iFlag == 1)
                        bRepeat = false;
                    else if (pInfo.m_iFlag == 13)
                        repeatInfo.m_sParentId = "-";
                    continue;
                }
                else if (pInfo.m_sData == null || pInfo.m_sData.length() == 0)
                    continue;
                
                // Each repeat part arrives as its own field 11 entry, told apart by m_iFlag.
                // Numeric parts throw NumberFormatException when the data is not an integer.
                // Unknown flags are ignored.
                switch (pInfo.m_iFlag)
                {
                    case 1:     repeatInfo.m_iRepeat        = Integer.parseInt(pInfo.m_sData); break;
                    case 2:     repeatInfo.m_iInterval      = Integer.parseInt(pInfo.m_sData); break;
                    case 3:     repeatInfo.m_iDayMask       = Integer.parseInt(pInfo.m_sData); break;
                    case 4:     repeatInfo.m_iDayOfMonth    = Integer.parseInt(pInfo.m_sData); break;
                    case 5:     repeatInfo.m_iDayOccur      = Integer.parseInt(pInfo.m_sData); break;
                    case 6:     repeatInfo.m_iDayType       = Integer.parseInt(pInfo.m_sData); break;
                    case 7:     repeatInfo.m_iMonth         = Integer.parseInt(pInfo.m_sData) - 1; break; // Subtract 1 since Android months start at 0
                    case 8:     repeatInfo.m_iReptEndOpt    = Integer.parseInt(pInfo.m_sData); break;
                    case 9:     repeatInfo.m_iOccurs        = Integer.parseInt(pInfo.m_sData); break;
                    case 10:    repeatInfo.m_sRepeatEnd     = pInfo.m_sData; break;
                    case 11:    repeatInfo.m_sRepeatExceptions  = pInfo.m_sData; break;
                    case 12:    repeatInfo.m_sOrigDate      = pInfo.m_sData; break;
                    case 13:        
                        repeatInfo.m_sParentId      = pInfo.m_sData;
                        break;
                    case 14:    repeatInfo.m_iReptDayOpt    = Integer.parseInt(pInfo.m_sData); break;
                    default:    break;
                }
            }
            else if (pInfo.m_lFieldID == 21)
            {
                // Store off the categories to add or update at the end
                strCategory = pInfo.m_sData;
            }
            else if (pInfo.m_lFieldID == 100004)
            {
                // Store off the category information to add or update at the end
                strCategoryExtra1 = pInfo.m_sData;
            }
            else if (pInfo.m_lFieldID == 100005)
            {
                // Store off the category information to add or update at the end
                strCategoryExtra2 = pInfo.m_sData;
            }
            else if (pInfo.m_lFieldID == 100007)
            {
                // Store off the linking information to resolve at the end
                strLinked1 = pInfo.m_sData;
            }
            else if (pInfo.m_lFieldID == 100008)
            {
                // Store off the linking information to resolve at the end
                strLinked2 = pInfo.m_sData;
            }
            else if (pInfo.m_lFieldID == 100009)
            {
                // Store off the linking information to resolve at the end
                strLinked3 = pInfo.m_sData;
            }
            else if (pInfo.m_lFieldID == 13)
            {
                recurringHelper.parseRDate(pInfo.m_sData);
                
                String rrule = recurringHelper.toRDate();
                pValues.put(strField, rrule);
            }
            // If the Time Zone is set then save it off
            else if (pInfo.m_lFieldID == 14)
                strTimeZone = pInfo.m_sData;
            // A value of "-1" is ignored
            else if (pInfo.m_lFieldID == 37)
            {
                if (pInfo.m_sData != null && pInfo.m_sData.equalsIgnoreCase("-1") == false)
                    pValues.put(strField, pInfo.m_sData);
            }
            // Put the rest of the "normal" data types into the lines, the old end time value 100035 is ignored
            else if (pInfo.m_lFieldID != 100035)
            {
                // Just put it
                if (pInfo.m_iFieldType == 0)
                {
                    if (pInfo.m_lFieldID == 1)
                        strTitle = pInfo.m_sData;
                    
                    pValues.put(strField, pInfo.m_sData);
                }
                // Date part, combined with the time part of the same field once both are known
                else if (pInfo.m_iFieldType == 3)
                {
                    // The date part (type 3) and the time part (type 4) of one field arrive as
                    // separate entries with the same field ID. Whichever arrives second does the
                    // conversion. If the other part is empty or "-", nothing is stored for that
                    // column.
                    pFieldsType3.put(pInfo.m_lFieldID, pInfo.m_sData);
                    String strFormatOther = pFieldsType4.get(pInfo.m_lFieldID);
                    if (strFormatOther != null && strFormatOther.length() > 0 && strFormatOther.equals("-") == false)
                    {
                        Date date = Helper.ConvertDate(pInfo.m_sData, strFormatOther, 2, TimeZone.getTimeZone("UTC"));
                        date = new Date(date.getTime());
                        pValues.put(strField, date.getTime());
                        // The combined timestamp of field 3 also becomes the start of the repeat
                        // rule.
                        if (pInfo.m_lFieldID == 3)
                            repeatInfo.m_lRepeatStart = date.getTime();
                    }
                }
                // Time part, combined with the date part of the same field once both are known
                else if (pInfo.m_iFieldType == 4)
                {
                    pFieldsType4.put(pInfo.m_lFieldID, pInfo.m_sData);
                    String strFormatOther = pFieldsType3.get(pInfo.m_lFieldID);
                    if (strFormatOther != null && strFormatOther.length() > 0 && strFormatOther.equals("-") == false)
                    {
                        Date date = Helper.ConvertDate(strFormatOther, pInfo.m_sData, 2, TimeZone.getTimeZone("UTC")); 
                        date = new Date(date.getTime());
                        pValues.put(strField, date.getTime());
                        if (pInfo.m_lFieldID == 3)
                            repeatInfo.m_lRepeatStart = date.getTime();
                    }
                }
                else if (pInfo.m_iFieldType == 10)
                {
                    // Boolean field, stored as 1 or 0
                    if (pInfo.m_sData != null && 
                    	(pInfo.m_sData.equalsIgnoreCase("true") || 
                         pInfo.m_sData.equalsIgnoreCase("yes") || 
                         pInfo.m_sData.equalsIgnoreCase("1")))
                    {
                    	pValues.put(strField, 1L);
                    }
                    else
                    	pValues.put(strField, 0L);
                }
            }
        }
        
        // If repeating, add the repeat information
        if (bRepeat)
        {
        	// bRepeat stays true unless flag 1 arrived as "-". So rrule and exceptionDates are
        	// written even for an event that sent no repeat fields at all.
        	pValues.put("rrule", repeatInfo.toRRule());
            
            // Add the date exceptions if any
        	pValues.put("exceptionDates", repeatInfo.toExceptionDates());
            
            // Map the parent's PPP ID to its local AutoID
            if (repeatInfo.m_sParentId != null && repeatInfo.m_sParentId.equals("-") == false)
            	pValues.put("parentId", getAutoIdFromPPPId(68, repeatInfo.m_sParentId));
        }
        
        // Verify the Alarm minutes is valid
        if (lAlarmMinutes == -1)
        	pValues.remove("alarmMins");
        else if (lAlarmMinutes == 0)
        	pValues.put("alarmMins", -1);

        // Verify there is a category, add it if there is
        if (strCategory != null && strCategory.equals("-") == false)
        {
        	// Incoming categories are comma separated. For example, "Work,Home" gives clxcategory
        	// from getFirstCategory and "Work;Home" as the list to normalize. Only a non-empty
        	// list is registered, with 2 for events.
        	pValues.put("clxcategory", CL_Tables.Categories.getFirstCategory(strCategory, ","));
        	strCategoryMunged = strCategory.replace(",", ";");
        	pValues.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(strCategoryMunged));
            
            if (strCategoryMunged.length() > 0)
                addOrUpdateCategories(strCategoryMunged, strCategoryExtra1, strCategoryExtra2, 2);
        }
        
        // Update the multiple contact IDs
        if (strLinked1 != null || strLinked2 != null || strLinked3 != null)
        {
        	// The three link values are passed with a tab separator. When no linking info is
        	// found, the contact columns are left out of the written values.
        	ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(strLinked1, strLinked2, strLinked3, "\t");
        	if (linkingInfo != null)
        	{
        		pValues.put("multiContactIds", linkingInfo.m_sMultipleContactIds);
        		pValues.put("multiContactNames", linkingInfo.m_sMultipleContactNames);
                
                addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
        	}
        }

        // Normalize the timestamps of an all day event that has its start and end timestamps set
        if (pValues.containsKey("allDay") && pValues.containsKey("endTimestampUTC") && pValues.containsKey("startTimestampUTC"))
        {
            // bAllDay is only set here. An event missing allDay, start or end is therefore treated
            // as timed when the time zone default is chosen below.
            int iAllDayInt = pValues.getAsInteger("allDay");
            bAllDay = iAllDayInt == 1 ? true : false;
            if (bAllDay)
            {
                // Each all-day timestamp goes through verifyUntimedDateInUTC. The local pair is
                // normalized only when both local values are present.
                calUTC.setTimeInMillis(Utility.verifyUntimedDateInUTC(pValues.getAsLong("startTimestampUTC")));
                pValues.put("startTimestampUTC", calUTC.getTimeInMillis());
                
                calUTC.setTimeInMillis(Utility.verifyUntimedDateInUTC(pValues.getAsLong("endTimestampUTC")));
                pValues.put("endTimestampUTC", calUTC.getTimeInMillis());
                
                if (pValues.containsKey("startTimestampLocal") && pValues.containsKey("endTimestampLocal"))
                {
                    calUTC.setTimeInMillis(Utility.verifyUntimedDateInUTC(pValues.getAsLong("startTimestampLocal")));
                    pValues.put("startTimestampLocal", calUTC.getTimeInMillis());
                    
                    calUTC.setTimeInMillis(Utility.verifyUntimedDateInUTC(pValues.getAsLong("endTimestampLocal")));
                    pValues.put("endTimestampLocal", calUTC.getTimeInMillis());
                }
            }
        }
        
        // Verify the event has a timezone set, if we are untimed, set it to UTC, otherwise set it to the current default.
        if (strTimeZone == null || strTimeZone.length() == 0)
        {
        	// All-day events fall back to UTC. Timed events fall back to the device's default
        	// zone.
        	if (bAllDay)
                strTimeZone = TimeZone.getTimeZone("UTC").getID();
        	else
                strTimeZone = TimeZone.getDefault().getID();
        }
        
        // Set the timezone
        pValues.put("eventTZ", strTimeZone);
        // The repeat rule always uses the same zone as the event.
        pValues.put("rruleTZ", strTimeZone);
        
        // Make sure it is flagged as active
	  	pValues.put("clxdeleted", 0);

        // Add the wireless ID into the account
        if (strWirelessID != null)
        	pValues.put("wirelessID", strWirelessID);
        
        // Set the HH modified flag
        pValues.put("modifiedHH", m_lSyncStart);                               
        
        // Explicitly set the date of the last modification
        pValues.put("modifiedForAndroid", System.currentTimeMillis());
        
        // Reset the instance range
        pValues.put("firstInstanceDate", 0);
        pValues.put("lastInstanceDate", 0);
	  
	  	if (App.DB != null)
	  	{
	  		// A new record starts at 0 and becomes an update only if an unsynced duplicate is
	  		// found. Modify and delete IDs go straight to the update branch. For both of those,
	  		// the internal master row of lResult is removed after the save.
	  		long lDatabaseIdDuplicate = lDatabaseID;

	  		// Remove all fields that are not supported so a warning is not logged
            ClSqlDatabase.removeUnsupported(pValues);

            // Check for duplicate records before the insert
            if (iNewOrModify == 0)
            {
                // Only new records are checked. The lookup runs after removeUnsupported, so
                // matching sees the same values that get stored.
                long[] duplicates = App.DB.findDuplicateEvents(pValues);
                if (duplicates != null && duplicates.length > 0)
                {
                    // Candidates already written earlier in this sync are passed over, so two
                    // incoming records never collapse onto one local row. If m_mapSyncedAutoidD is
                    // null, no candidate is ever taken.
                    for (long lId : duplicates)
                    {
                        // Make sure the duplicate didn't get synced earlier in the sync
                        if (m_mapSyncedAutoidD != null && m_mapSyncedAutoidD.containsKey(lId) == false)
                        {
                            Log.d("PPPSync", "Found duplicate match (" + lId + ")");
                            lDatabaseIdDuplicate = lId;
                            break;
                        }
                        else
                            Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lId + ")");
                    }
                }
            }
            
            // Update the existing record if there is one, otherwise add the item
            if (lDatabaseIdDuplicate != 0)
            {
                Log.d("PPPSync", "updateEvent() updating " + strTitle);
                // The target ID is returned even when the update fails. The failure is only
                // logged.
                lResult = lDatabaseIdDuplicate;
                long lResultTemp = App.DB.updateEvent(lDatabaseIdDuplicate, pValues);
                if (lResultTemp < 0)
                    Log.d("PPPSync", "WARNING!! update FAILED!");
            }
            else
            {
                Log.d("PPPSync", "updateEvent() adding " + strTitle);
                // A negative insert result is returned as is, and it is recorded in neither map.
                lResult = App.DB.insertEvent(pValues);
                
                if (lResult >= 0)
                {
                    // If the map is set, add the CLX to autoid mapping
                    if (m_mapWirelessToAutoidD != null && strWirelessID != null)
                    	m_mapWirelessToAutoidD.put(strWirelessID, lResult);
                }
                else
                {
                    Log.d("PPPSync", "WARNING!! add FAILED!!");
                }
            }
	  	
            // Keep track of the autoID's that were synced
            if (lResult >= 0)
                m_mapSyncedAutoidD.put(lResult, true);
                
            // If the item was modified or deleted, remove the internal master item
            if (bExistingRecord)
        	    App.DB.deleteInternalEvent_Master(lResult);
	    }
        else
        {
            // Without a database nothing is written, and the incoming ID is returned unchanged.
            lResult = lDatabaseID;
        }
        
        return lResult;
    }
    
    /**
     * This callback is called once for each task found on the server
     * 
     * @param lDatabaseID - The ContactsDB AutoID, determines if the item was
     *            added(==0), modified(>0), or deleted(<0)
     * @param strWirelessID - The wireless ID if any.
     * @param strDBName - The database name (not used)
     * @param pData - The list of the field information
     * @return the AutoID of the record
     */
    protected long updateToDo(long lDatabaseID, String strWirelessID, String strDBName, ArrayList<FieldInfo> pData)
    {
        long lResult = 0;
        String strField = null;
        ContentValues pValues = new ContentValues();
        Hashtable<Long, String>  pFieldsType3 = new Hashtable<Long, String>();
        Hashtable<Long, String>  pFieldsType4 = new Hashtable<Long, String>();
        String strTitle = null;

        // -1 = delete, 0 = new, 1 = modify
        int iNewOrModify;
        if (lDatabaseID < 0)
            iNewOrModify = -1;
        else if (lDatabaseID == 0)
            iNewOrModify = 0;
        else
            iNewOrModify = 1;
        
        boolean bExistingRecord = iNewOrModify != 0;
        int lAlarmMinutes = 0;
        int lStartMinutes = 0;
        int lSize = pData.size();
        int lPriorityScheme = -1;
        String strCategory = null;
        String strCategoryMunged = null;
        String strCategoryExtra1 = null;
        String strCategoryExtra2 = null;
        String strLinked1 = null;
        String strLinked2 = null;
        String strLinked3 = null;
        
        // As with events, values that depend on several fields (start, alarm, priority,
        // categories, links) are collected here and finished after the loop.
        for (int iField = 0; iField < lSize; iField++)
        {
            FieldInfo info = (FieldInfo)pData.get(iField);
            
            // Get the column name if it is a valid field for this record
            if (info.m_lFieldID < 100000)
                strField = CL_Tables.Tasks.TASKS_FIELDS_ALL[(int) info.m_lFieldID];
            
            // If we cannot convert the date then just ignore it
            if (info.m_iFieldType == 7 ||
            		info.m_iFieldType == 6)
            	continue;

            // A "-" removes startTimestamp. A 0, or no 100002 field at all, stores 0. Any other
            // number keeps startTimestamp as it was received. Non-numeric data throws
            // NumberFormatException.
            if (info.m_lFieldID == 100002)
            {
                if (info.m_sData.equals("-"))
                	lStartMinutes = -1;
                else
                	lStartMinutes = Integer.parseInt(info.m_sData);
            }
            else if (info.m_lFieldID == 100001)
            {
                // A "-" removes both alarm columns. A 0, or no 100001 field, clears both to 0. Any
                // other number copies alarmDateTime into originalAlarm when alarmDateTime is
                // present.
                if (info.m_sData.equals("-"))
                	lAlarmMinutes = -1;
                else
                	lAlarmMinutes = Integer.parseInt(info.m_sData);
            }
            else if (info.m_lFieldID == 100003)
            {
                // The scheme stays -1 when the field is absent or "-". It is applied to the
                // priority after the loop.
                lPriorityScheme = info.m_sData.equals("-") ? -1 : Integer.parseInt(info.m_sData);
            }
            else if (info.m_lFieldID == 9)
            {
                // Store off the categories to add or update at the end
                strCategory = info.m_sData;
            }
            else if (info.m_lFieldID == 100004)
            {
                // Store off the category information to add or update at the end
                strCategoryExtra1 = info.m_sData;
            }
            else if (info.m_lFieldID == 100005)
            {
                // Store off the category information to add or update at the end
                strCategoryExtra2 = info.m_sData;
            }
            else if (info.m_lFieldID == 100007)
            {
                // Store off the linking information to resolve at the end
                strLinked1 = info.m_sData;
            }
            else if (info.m_lFieldID == 100008)
            {
                // Store off the linking information to resolve at the end
                strLinked2 = info.m_sData;
            }
            else if (info.m_lFieldID == 100009)
            {
                // Store off the linking information to resolve at the end
                strLinked3 = info.m_sData;
            }
            else if (info.m_iFieldType == 0)
            {
                if (info.m_lFieldID == 1)
                    strTitle = info.m_sData;
                
                pValues.put(strField, info.m_sData);
            }
            else if (info.m_iFieldType == 11)
            {
            	// A type 11 value of "-" leaves the column unwritten.
            	if (info.m_sData.equals("-") == false)
                    pValues.put(strField, info.m_sData);
            }
            else if (info.m_lFieldID == 100035)
            {
            	// This is an old end time value, ignore it
            }
            else if (info.m_lFieldID == 22)
            {
                // Verify it isn't blank, and it isn't a reference to the
                // index
                if (info.m_sData != null && info.m_sData.length() > 0 && info.m_sData.equals("-") == false)
                {
	                // This is being stored locally in UTC, so make the start & due dates share the same UTC time
	                Date date = Helper.ConvertDate(info.m_sData, 2, false);
	                long lTimestampNoSeconds = Utility.verifyUntimedDateInUTC(date.getTime());
	                pValues.put(strField, lTimestampNoSeconds);
                }
            }
            else if (info.m_iFieldType == 3)
            {
                // Date part, combined with the time part of the same field once both are known
                pFieldsType3.put(info.m_lFieldID, info.m_sData);

                String strFormatOther = pFieldsType4.get(info.m_lFieldID);
                if (strFormatOther != null && strFormatOther.length() > 0 && strFormatOther.equals("-") == false)
                {
                    Date date = Helper.ConvertDate(info.m_sData, strFormatOther, 2, false);
                    pValues.put(strField, date.getTime());
                }
            }
            else if (info.m_iFieldType == 4)
            {
                // Time part, combined with the date part of the same field once both are known
                pFieldsType4.put(info.m_lFieldID, info.m_sData);

                String strFormatOther = pFieldsType3.get(info.m_lFieldID);
                if (strFormatOther != null && strFormatOther.length() > 0 && strFormatOther.equals("-") == false)
                {
                    Date date = Helper.ConvertDate(strFormatOther, info.m_sData, 2, false);
                    pValues.put(strField, date.getTime());
                }
            }
        }
        
        // Set the start date
        if (lStartMinutes == -1)
        	pValues.remove("startTimestamp");
        else if (lStartMinutes == 0)
        	pValues.put("startTimestamp", 0);

        // Verify the alarm
        if (lAlarmMinutes == -1)
        {
        	pValues.remove("alarmDateTime");
        	pValues.remove("originalAlarm");
        }
        else if (lAlarmMinutes == 0)
        {
        	pValues.put("alarmDateTime", 0);
        	pValues.put("originalAlarm", 0);
        }
        else if (pValues.containsKey("alarmDateTime"))
        	pValues.put("originalAlarm", pValues.getAsLong("alarmDateTime"));

        // Verify the start date is set correctly
        if (pValues.containsKey("startTimestamp"))
        {
            // This runs after the start-minutes step, so a start reset to 0 is also passed through
            // verifyUntimedDateInUTC.
            long lTimestampNoSeconds = Utility.verifyUntimedDateInUTC(pValues.getAsLong("startTimestamp"));
            pValues.put("startTimestamp", lTimestampNoSeconds);
        }

        // Verify the start date 2 is set correctly
        if (pValues.containsKey("startDate2"))
        {
            long lTimestampNoSeconds = Utility.verifyUntimedDateInUTC(pValues.getAsLong("startDate2"));
            pValues.put("startDate2", lTimestampNoSeconds);
        }
        
        // Verify the priority is set correctly
        String strPriority = null;
        // Priority is read back from the values collected in the loop. A blank or "-" priority is
        // written unchanged.
        if (pValues.containsKey("priority"))
            strPriority = pValues.getAsString("priority");
        if (strPriority != null && strPriority.length() > 0 && strPriority.equals("-") == false)
        {
            // Non-numeric priority data throws NumberFormatException.
            int lPriority = Integer.parseInt(strPriority);
        	pValues.put("priority", normalizePriority(lPriority, lPriorityScheme));
        }

        // Verify there is a category, add it if there is
        if (strCategory != null && strCategory.equals("-") == false)
        {
        	pValues.put("clxcategory", CL_Tables.Categories.getFirstCategory(strCategory, ","));
        	strCategoryMunged = strCategory.replace(",", ";");
        	pValues.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(strCategoryMunged));
            
            // Tasks register their categories with 3, where events use 2.
            if (strCategoryMunged.length() > 0)
                addOrUpdateCategories(strCategoryMunged, strCategoryExtra1, strCategoryExtra2, 3);
        }
        
        // Update the multiple contact IDs
        if (strLinked1 != null || strLinked2 != null || strLinked3 != null)
        {
        	ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(strLinked1, strLinked2, strLinked3, "\t");
        	if (linkingInfo != null)
        	{
        		pValues.put("multiContactIds", linkingInfo.m_sMultipleContactIds);
        		pValues.put("multiContactNames", linkingInfo.m_sMultipleContactNames);
                
                addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
        	}
        }

        // Make sure it is flagged as active
	  	pValues.put("clxdeleted", 0);

        // Add the wireless ID into the account
        if (strWirelessID != null)
        	pValues.put("wirelessID", strWirelessID);
        
        // Set the HH modified flag
        pValues.put("modifiedHH", m_lSyncStart);
	  
	  	if (App.DB != null)
	  	{
	  		long lDatabaseIdDuplicate = lDatabaseID;

	  		// Remove all fields that are not supported so a warning is not logged
            ClSqlDatabase.removeUnsupported(pValues);
	  		
            // Check for duplicate records before the insert
            if (iNewOrModify == 0)
            {
                // This uses the same duplicate rule as events, checked against m_mapSyncedAutoidT.
                // If that map is null, no candidate is ever taken.
                long[] duplicates = App.DB.findDuplicateTasks(pValues);
                if (duplicates != null && duplicates.length > 0)
                {
                    for (long lId : duplicates)
                    {
                        // Make sure the duplicate didn't get synced earlier in the sync
                        if (m_mapSyncedAutoidT != null && m_mapSyncedAutoidT.containsKey(lId) == false)
                        {
                            Log.d("PPPSync", "Found duplicate match (" + lId + ")");
                            lDatabaseIdDuplicate = lId;
                            break;
                        }
                        else
                            Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lId + ")");
                    }
                }
            }
	  		
			// Update the existing record if there is one, otherwise add the item
            if (lDatabaseIdDuplicate != 0)
            {
                Log.d("PPPSync", "updateTask() updating " + strTitle);
                // The target ID is returned even when the update fails. The failure is only
                // logged.
                lResult = lDatabaseIdDuplicate;
                long lResultTemp = App.DB.updateTask(lDatabaseIdDuplicate, pValues);
                if (lResultTemp < 0)
                    Log.d("PPPSync", "WARNING!! update FAILED!");
            }
            else
            {
                Log.d("PPPSync", "updateTask() adding " + strTitle);
                // A negative insert result is returned as is, and it is recorded in neither map.
                lResult = App.DB.insertTask(pValues);
                
                if (lResult >= 0)
                {
                    // If the map is set, add the CLX to autoid mapping
                    if (m_mapWirelessToAutoidT != null && strWirelessID != null)
                        m_mapWirelessToAutoidT.put(strWirelessID, lResult);
                }
                else
                {
                    Log.d("PPPSync", "WARNING!! add FAILED!!");
                }
            }
            
            // Keep track of the autoID's that were synced
            if (lResult >= 0)
                m_mapSyncedAutoidT.put(lResult, true);
	    	                
            // Delete any alarm information if it was a modify or delete
            if (bExistingRecord)
            {
	        	// Alarm rows are removed only for modifies and deletes, and only when an alarm
	        	// database exists.
	        	if (App.AlarmDB != null)
	        		App.AlarmDB.deleteTaskAlarm(lResult);
            }
	    }
        else
        {
            // Without a database nothing is written, and the incoming ID is returned unchanged.
            lResult = lDatabaseID;
        }
        
        return lResult;
    }
}
