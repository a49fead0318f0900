package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs contacts, events and tasks with the cloud.
 */
public class CloudSync
{
    /**
     * Each map goes from JSON key to column index in the matching field table and is walked once
     * per incoming record.
     */
    private static Hashtable<String, Short> m_sMapA;
    private static Hashtable<String, Short> m_sMapT;
    private static Hashtable<String, Short> m_sMapD;

    private Hashtable<Long, Boolean> m_mapSyncedAutoidA = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidD = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidT = null;
    private long                     m_lSyncStart = 0;
    private Hashtable<String, Long>  m_mapWirelessToAutoidA = null;
    private Hashtable<String, Long>  m_mapWirelessToAutoidD = null;
    private Hashtable<String, Long>  m_mapWirelessToAutoidT = null;
    /**
     * One slot for each label column from 108 to 116.
     */
    private String[]                 m_sUserLabels = new String[9];
    public  ArrayList<PPPSync.LinkInfo> m_listLinkInfo = new ArrayList<PPPSync.LinkInfo>();
    /**
     * Each counter goes up once per incoming record in its update method.
     */
    public  static int               iContactChangesFromCloud  = 0;
    public  static int               iCalendarChangesFromCloud = 0;
    public  static int               iTaskChangesFromCloud     = 0;

    private long updateContact(long lAutoid, String sWirelessID, JSONObject json)
    {
        String         sValue = null;
        ContentValues  cv;
        String         sCategories = "", sValueLinkedNames = null, sValueLinkedPhones = null, sValueLinkedEmails = null;
        boolean        bValueHasPhoto = false;
        String         sCategoryColors = null;

        // Counted on every call, before parsing, even when the save later fails.
        iContactChangesFromCloud++;
        
        cv = new ContentValues();
        
        for (Map.Entry<String, Short> entry : m_sMapA.entrySet()) 
        {
            try 
            {
                // Reset for every key, so a key missing from the JSON stores an empty string
                // rather than the previous key's value.
                sValue = "";
                String  sKey = entry.getKey();
                short   sColumnID = entry.getValue().shortValue();
    
                if(json.has(sKey))
                    sValue = json.getString(sKey);
                
                // Tabs in the category list become semicolons, e.g. "Work\tHome" becomes
                // "Work;Home"; the list is applied after the loop, once CategoryColors has been
                // read too.
                if(sColumnID == 127)
                {
                    sCategories = sValue.replace('\t', ';');
                    sCategoryColors = jsonGetString(json, "CategoryColors");
                }
                else if( sColumnID == 105 ||
                         sColumnID == 106  )
                {
                    // Dashes are stripped before the zero check below, e.g. "12-34" becomes
                    // "1234".
                    String sNoDashes = sValue.replace("-","");

                    // Numbers holding a run of zeros are dropped
                    if (sNoDashes.contains("0000"))
                    {
                        sNoDashes = "";
                    }
                    
                    cv.put(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL[sColumnID], sNoDashes);
                }
                else if( sColumnID == 108 ||
                    sColumnID == 109 ||
                    sColumnID == 110 ||
                    sColumnID == 111 ||
                    sColumnID == 112 ||
                    sColumnID == 113 ||
                    sColumnID == 114 ||
                    sColumnID == 115 ||
                    sColumnID == 116 )
                {
                   // Columns 108 to 116 fill label slots 0 to 8 of the 9-entry m_sUserLabels. An
                   // empty value or "-" keeps the earlier label, and labels are never written into
                   // cv.
                   int i = 0;
                   
                   switch(sColumnID)
                   {
                   case 108: i = 0; break;
                   case 109: i = 1; break;
                   case 110: i = 2; break;
                   case 111: i = 3; break;
                   case 112: i = 4; break;
                   case 113: i = 5; break;
                   case 114: i = 6; break;
                   case 115: i = 7; break;
                   case 116: i = 8; break;
                   }
                   
                    
                    if(sValue.length() > 0 && !sValue.equals("-"))
                        m_sUserLabels[i] = sValue;
                }

                else if(sColumnID == 103)
                {
                    // Only the exact value "1" sets the photo flag.
                    if(sValue.contentEquals("1"))
                        bValueHasPhoto = true;
                }
                else if(sColumnID == 135)
                {
                    // Linked names, phones and emails are kept out of cv and queued as LinkInfo
                    // once the contact has an autoid.
                    sValueLinkedEmails = jsonGetString(json, "LinkedEmails");
                    sValueLinkedPhones = jsonGetString(json, "LinkedPhones");
                    sValueLinkedNames  = sValue;
                }
                else
                    cv.put(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL[sColumnID], sValue);
            }
            catch (JSONException e)
            {
                Log.d("CloudSync", "updateContact() Exception " + e);
            }
        }
        
        //-------------------------------------------------------------------------------------
        // Make sure the full name is filled in and that all the address freeform entries are
        //-------------------------------------------------------------------------------------
        String sFirst   = null;
        String sMiddle  = null;
        String sLast    = null;
        String sPrefix  = null;
        String sSuffix  = null;

        if(cv.containsKey("firstName"))  sFirst  = cv.getAsString("firstName");
        if(cv.containsKey("middleName")) sMiddle = cv.getAsString("middleName");
        if(cv.containsKey("lastName"))   sLast   = cv.getAsString("lastName"); 
        if(cv.containsKey("prefix"))     sPrefix = cv.getAsString("prefix");
        if(cv.containsKey("suffix"))     sSuffix = cv.getAsString("suffix");
        // The full name is rebuilt on every update from the name parts in cv; a part the map did
        // not supply is passed as null.
        cv.put("fullName", CL_Tables.ClxContacts.createFullName(sFirst, sMiddle, sLast, sPrefix, sSuffix));

        String sAddress = null;
        sAddress = CL_Tables.ClxContacts.createFullAddress(
                cv.getAsString("addrStreetAddress1"), 
                cv.getAsString("addrCity1"),
                cv.getAsString("addrState1"),
                cv.getAsString("addrZipCode1"),
                cv.getAsString("addrCountry1"));
        // All three freeform addresses and their labels are rewritten on every update, with fixed
        // labels 2, 1 and 3 for slots 1, 2 and 3.
        cv.put("addrFreeformAddress1", sAddress);
        cv.put("addrLabel1", 2);
        
        sAddress = CL_Tables.ClxContacts.createFullAddress(
                cv.getAsString("addrStreetAddress2"), 
                cv.getAsString("addrCity2"),
                cv.getAsString("addrState2"),
                cv.getAsString("addrZipCode2"),
                cv.getAsString("addrCountry2"));
        cv.put("addrFreeformAddress2", sAddress);
        cv.put("addrLabel2", 1);
        
        sAddress = CL_Tables.ClxContacts.createFullAddress(
                cv.getAsString("addrStreetAddress3"), 
                cv.getAsString("addrCity3"),
                cv.getAsString("addrState3"),
                cv.getAsString("addrZipCode3"),
                cv.getAsString("addrCountry3"));
        cv.put("addrFreeformAddress3", sAddress);
        cv.put("addrLabel3", 3);
            
        //---------------------------
        // Asign a first category too
        //---------------------------
        if(sCategories != null && !sCategories.equals("-"))
        {
            cv.put("clxcategory",   CL_Tables.Categories.getFirstCategory(sCategories, ";"));
            cv.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategories));
            if(sCategories.length() > 0)
                addOrUpdateCategories(sCategories, sCategoryColors, 1);
        }
        
        //----------------------------------------------
        // If there is no note, then set hasNote to Two
        //----------------------------------------------
        if(cv.getAsString("notes").length() > 0)
            cv.put("hasNote", 1);
        else
            cv.put("hasNote", 2);
            
        //------------------------------------
        // If it's a new contact, no histroy
        //------------------------------------
        if(lAutoid == 0)
            cv.put("hasHistory", 2);
        
        //-----------------------------------------
        // Set some important update related fields
        //-----------------------------------------
        if(sWirelessID != null)    
            cv.put("wirelessID", sWirelessID);
        
        // modifiedHH gets the sync start time shared by every record in the run, while
        // modifiedForAndroid gets the current time.
        cv.put("modifiedHH",         m_lSyncStart);
        cv.put("modifiedForAndroid", System.currentTimeMillis());

        //------
        // Save
        //------
        if(App.DB != null)
        {
            // If the autoid is zero, and we have a duplicate autoid replace it
            if( lAutoid == 0 )
            {
                // A new contact that matches a stored one becomes an update of the first match
                // rather than a second copy.
                long[] lDups = App.DB.findDuplicateContacts(cv);
                if(lDups != null && lDups.length > 0)
                {
                    lAutoid = lDups[0];
                    Cursor cursor = App.DB.getContact(lAutoid);
                    if(cursor != null)
                    {
                        if(cursor.moveToFirst())
                        {
                            String sWirelessID2 = cursor.getString(129);
                            // The duplicate's old wireless ID, read from column 129 of the contact
                            // cursor, is removed before the new one is mapped, so the map keeps
                            // one wireless ID per autoid.
                            m_mapWirelessToAutoidA.remove(sWirelessID2);     // make sure we don't have two things in our map for one autoid
                            m_mapWirelessToAutoidA.put(sWirelessID, lAutoid);
                        }
                        
                        cursor.close();
                    }
                }
            }

            //----------
            // Do update 
            //----------
            if(lAutoid != 0)
            {
                // A failed update is only logged; lAutoid keeps its value and the record is still
                // marked as synced.
                if(App.DB.updateContact(lAutoid, cv) < 0) Log.d("CloudSync", "WARNING!! update FAILED!");
            }
            //----------
            // Do insert
            //----------
            else
            {
                lAutoid = App.DB.insertContact(cv);
                // A negative insert result is returned as is and is never mapped or marked as
                // synced.
                if(lAutoid < 0) Log.d("CloudSync", "WARNING!! add FAILED!!");
                else            if(m_mapWirelessToAutoidA != null) m_mapWirelessToAutoidA.put(sWirelessID, lAutoid);
            }

            if(lAutoid >= 0)
            {
                m_mapSyncedAutoidA.put(lAutoid, true);
                if( (sValueLinkedNames  != null && sValueLinkedNames.length()  > 0) ||
                    (sValueLinkedPhones != null && sValueLinkedPhones.length() > 0) ||
                    (sValueLinkedEmails != null && sValueLinkedEmails.length() > 0) )    
                {
                    PPPSync.LinkInfo linkInfo = new PPPSync.LinkInfo();
                    linkInfo.lId    = lAutoid;
                    linkInfo.sNames = sValueLinkedNames;
                    linkInfo.sPhones= sValueLinkedPhones;
                    linkInfo.sEmails= sValueLinkedEmails;
                    m_listLinkInfo.add(linkInfo);
                }
            }
                
            //-------------------------------
            // If we have a photo, get it too
            //-------------------------------
            if(lAutoid >= 0 && bValueHasPhoto)
            {
                // The photo is fetched only after the save because its file name needs the row's
                // autoid.
                if(getContactPhoto(sWirelessID, lAutoid))
                {
                    cv.clear();
                    // Autoid 42 gives "ContactPictures/picture_42.jpg"; cv was cleared, so this
                    // second update writes only the picture and the modified stamps.
                    cv.put("pictureFile", "ContactPictures/picture_" + lAutoid + ".jpg");
                    cv.put("modifiedHH",         m_lSyncStart);
                    cv.put("modifiedForAndroid", System.currentTimeMillis());
                    App.DB.updateContact(lAutoid, cv);
                }
            }
        }
        
        // Returns the saved autoid, a negative value when the insert failed, or the incoming
        // autoid when App.DB is null.
        return lAutoid;
    }
    
    private long updateEvent(long lAutoid, String sWirelessID, JSONObject json)
    {
        long           lValue = 0;
        ContentValues  cv;
        String         sCategories = "";
        int            nBusyStatus = -1;
        // Taken from the caller's autoid before the duplicate search, so an event adopted through
        // findDuplicateEvents does not count as existing and does not have its instances deleted
        // below.
        boolean        bExisting = lAutoid == 0 ? false : true;
        String         sCategoryColors = null;

        iCalendarChangesFromCloud++;
        
        cv = new ContentValues();
        
        for (Map.Entry<String, Short> entry : m_sMapD.entrySet()) 
        {
            try 
            {
                String  sKey = entry.getKey();
                short   sColumnID = entry.getValue().shortValue();
                String  sValue = "";
    
                if(json.has(sKey))
                    sValue = json.getString(sKey);
                
                if(sColumnID == 21)
                {
                    sCategories = sValue.replace('\t', ';');
                    sCategoryColors = jsonGetString(json, "CategoryColors");
                }
                else if( sColumnID == 20 ||
                         sColumnID == 29 ||
                         sColumnID == 3  ||
                         sColumnID == 4 )
                {
                    // These date columns are converted from the cloud string by StringToDate with
                    // no further normalizing.
                    lValue = StringToDate(sValue);
                    cv.put(CL_Tables.Events.EVENTS_FIELDS_ALL[sColumnID], lValue);
                }
                else if(sColumnID == 23)
                {
                    // Linked contacts are looked up by tab-separated names, phones and emails; the
                    // matched ids also go to addChangedLinkedContactIds.
                    String sEmail = jsonGetString(json, "Emails");
                    String sPhone = jsonGetString(json, "Phones");
                    ClSqlDatabase.LinkingInfo info = null;
                    if(sValue != null || sPhone != null || sEmail != null)
                    {
                        info = App.DB.findLinkingInfo(sValue, sPhone, sEmail, "\t");                            
                        if(info != null)
                        {
                            cv.put("multiContactIds",   info.m_sMultipleContactIds);
                            cv.put("multiContactNames", info.m_sMultipleContactNames);
                            addChangedLinkedContactIds(info.m_sMultipleContactIds);
                        }
                    }
                }
                else if(sColumnID == 37)
                    nBusyStatus = jsonGetInt(json, "BusyStatus", -1);
                else
                    cv.put(CL_Tables.Events.EVENTS_FIELDS_ALL[sColumnID], sValue);
            }
            catch (JSONException e)
            {
                Log.d("CloudSync", "updateEvent() Exception " + e);
            }
        }
        
        //---------------------------
        // Asign a first category too
        //---------------------------
        if(sCategories != null && !sCategories.equals("-"))
        {
            cv.put("clxcategory",   CL_Tables.Categories.getFirstCategory(sCategories, ";"));
            cv.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategories));
            if(sCategories.length() > 0)
                addOrUpdateCategories(sCategories, sCategoryColors, 2);
        }

        //-----------------------------------------------------------------------------
        // All-day events: the date-time values are set to midnight UTC
        //-----------------------------------------------------------------------------
        if(cv.containsKey("allDay") && cv.containsKey("endTimestampUTC") && cv.containsKey("startTimestampUTC"))
        {
            // Applies only when allDay, start and end are all present; both bounds go through
            // verifyUntimedDateInUTC.
            if(cv.getAsInteger("allDay") == 1)
            {
                TimeZone       timeZoneUTC  = TimeZone.getTimeZone("UTC");
                Calendar       c  = Calendar.getInstance(timeZoneUTC);
                
                c.setTimeInMillis(Utility.verifyUntimedDateInUTC(cv.getAsLong("startTimestampUTC")));
                cv.put("startTimestampUTC", c.getTimeInMillis());

                c.setTimeInMillis(Utility.verifyUntimedDateInUTC(cv.getAsLong("endTimestampUTC"))); 
                cv.put("endTimestampUTC", c.getTimeInMillis());
            }
        }       
        
        //---------------------------------------------------------------------------------
        // Default busy status when none was given:
        // busyStatus
        // 0 - Free
        // 2 - Busy
        //
        // So all non all-day events should show as "Busy". All day events should show Free
        //---------------------------------------------------------------------------------
        if(nBusyStatus == -1)
        {
            if(cv.containsKey("allDay") && cv.getAsInteger("allDay") == 1)
                nBusyStatus = 0;
            else
                nBusyStatus = 2;
        }
        cv.put("busyStatus", nBusyStatus);
        
        //------------------------------------------------------------------------
        // Make sure we don't have a past-due alarm for non-recurring events
        //------------------------------------------------------------------------
        long lAlarmTime = 0;
        String sRecurrenceRule = null;
        if(cv.containsKey("alarmMins"))
        {
            long lMins = cv.getAsLong("alarmMins");
            boolean bAllDay = (cv.containsKey("allDay") && cv.getAsInteger("allDay") == 1) ? true : false;
            if(lMins != -1)
            {
                // A value of -1 for alarmMins means no alarm. Otherwise the alarm time comes from
                // the UTC start, the minutes and the all-day flag.
                lAlarmTime = ClSqlDatabase.getInternalEventAlarmTime(cv.getAsLong("startTimestampUTC"), lMins, bAllDay);
                sRecurrenceRule = null;
                if(cv.containsKey("rrule"))
                    sRecurrenceRule = cv.getAsString("rrule");
            }
        }
        
        // Only non-recurring events lose a past alarm; with any rrule the alarm is kept.
        // lAlarmTime stays 0 when alarmMins is absent or -1, so those events never reach this
        // clear.
        if((sRecurrenceRule == null || sRecurrenceRule.length() == 0) && lAlarmTime > 0 && lAlarmTime < System.currentTimeMillis())
        {
            Log.d("CloudSync", "updateEvent() removing alarm since past due");
            cv.put("alarmMins", -1);
        }
        
        //---------------------------------------
        // Always mark as modified from Cloud
        //---------------------------------------
        if(sWirelessID != null)    
            cv.put("wirelessID", sWirelessID);
            
        //-----------------------------------------
        // Set some important update related fields
        //-----------------------------------------
        cv.put("modifiedHH",         m_lSyncStart);
        cv.put("modifiedForAndroid", System.currentTimeMillis());
 
        // Make sure we regenerate cached / instance data
        cv.put("firstInstanceDate",  0);
        cv.put("lastInstanceDate",   0);
        
        //-----------------------------------------------
        // For debug, let us know where this info came
        // from exactly, in case we are to audit the logs
        //-----------------------------------------------
        String sModified = jsonGetString(json, "Modified");

        //------
        // Save
        //------
        if(App.DB != null)
        {
            String sSubject = cv.getAsString("subject");
            
            // If the autoid is zero, and we have a duplicate autoid replace it
            if(lAutoid == 0)
            {
                long[] lDups = App.DB.findDuplicateEvents(cv);
                if(lDups != null && lDups.length > 0)
                {
                    lAutoid = lDups[0];
                    Cursor cursor = App.DB.getEvent(lAutoid);
                    if(cursor != null)
                    {
                        if(cursor.moveToFirst())
                        {
                            String sWirelessID2 = cursor.getString(30);
                            // The duplicate's old wireless ID, read from column 30 of the event
                            // cursor, is removed before the new one is mapped, so the map keeps
                            // one wireless ID per autoid.
                            m_mapWirelessToAutoidD.remove(sWirelessID2);     // make sure we don't have two things in our map for one autoid
                            m_mapWirelessToAutoidD.put(sWirelessID, lAutoid);
                        }
                        
                        cursor.close();
                    }
                }
            }
            
            //----------
            // Do update 
            //----------
            if(lAutoid != 0)
            {
                Log.d("CloudSync", "updateEvent(" + sWirelessID + ") updating " + sSubject + " (Modified: " + sModified + ")");
                if(App.DB.updateEvent(lAutoid, cv) < 0) Log.d("CloudSync", "WARNING!! update FAILED!");
            }
            //----------
            // Do insert
            //----------
            else
            {
                Log.d("CloudSync", "updateEvent(" + sWirelessID + ") adding " + sSubject + " (Modified: " + sModified + ")");
                lAutoid = App.DB.insertEvent(cv);
                if(lAutoid < 0)  Log.d("CloudSync", "WARNING!! add FAILED!!");
                else             if(m_mapWirelessToAutoidD != null) m_mapWirelessToAutoidD.put(sWirelessID, lAutoid);
            }
            
            if(lAutoid >= 0)
                m_mapSyncedAutoidD.put(lAutoid, true);

            // We need to update instances as well, so the instances of an
            // existing event are removed and generated again
            if(bExisting)
                App.DB.deleteInternalEvent_Master(lAutoid);
        }
            
        return lAutoid;
    }
    
    private long updateTask(long lAutoid, String sWirelessID, JSONObject json)
    {
        long           lValue = 0;
        ContentValues  cv;
        String         sCategories = "";
        long           lAlarmTime = 0;
        // Taken from the caller's autoid before the duplicate search, so a task adopted as a
        // duplicate does not count as existing and keeps its stored alarm.
        boolean        bExisting = lAutoid == 0 ? false : true;
        String         sCategoryColors = null;

        iTaskChangesFromCloud++;
        
        cv = new ContentValues();
        
        for (Map.Entry<String, Short> entry : m_sMapT.entrySet()) 
        {
            try 
            {
                String  sKey = entry.getKey();
                short   sColumnID = entry.getValue().shortValue();
                String  sValue = "";
    
                if(json.has(sKey))
                    sValue = json.getString(sKey);
                
                if(sColumnID == 9)
                {
                    sCategories = sValue.replace('\t', ';');
                    sCategoryColors = jsonGetString(json, "CategoryColors");
                }
                else if( sColumnID == 4 ||
                         sColumnID == 13  )  
                {
                    // Task dates are always normalized to untimed UTC, whereas event dates are
                    // normalized only for all-day events.
                    lValue = StringToDate(sValue);
                    lValue = Utility.verifyUntimedDateInUTC(lValue);
                    cv.put(CL_Tables.Tasks.TASKS_FIELDS_ALL[sColumnID], lValue);
                }
                else if(sColumnID == 8)
                {
                    // The same time goes into both alarmDateTime and originalAlarm.
                    lAlarmTime = StringToDate(sValue, true);
                    cv.put("alarmDateTime", lAlarmTime);
                    cv.put("originalAlarm", lAlarmTime);
                }
                else if(sColumnID == 3)
                {
                    // getInt throws when MaxPriority or the priority is missing, and the catch
                    // then skips only this column. The priority is rescaled by normalizePriority
                    // against MaxPriority.
                    int nMaxPriority    = json.getInt("MaxPriority");
                    int nOrigPriority   = json.getInt(sKey);
                    int nNewPriority    = CL_Tables.Tasks.normalizePriority(nOrigPriority, nMaxPriority);
                    cv.put(CL_Tables.Tasks.TASKS_FIELDS_ALL[sColumnID], nNewPriority);
                }
                else if(sColumnID == 11)
                {
                    // Only exactly 100 marks the task completed; any other percentage sets
                    // completed to 0.
                    int nPercent = json.getInt(sKey);
                    cv.put(CL_Tables.Tasks.TASKS_FIELDS_ALL[sColumnID], nPercent);
                    cv.put("completed", nPercent == 100 ? 1: 0);
                }
                else if(sColumnID == 16)
                {
                    String sEmail = jsonGetString(json, "Emails");
                    String sPhone = jsonGetString(json, "Phones");
                    ClSqlDatabase.LinkingInfo info = null;
                    if(sValue != null || sPhone != null || sEmail != null)
                    {
                        info = App.DB.findLinkingInfo(sValue, sPhone, sEmail, "\t");               
                        if(info != null)
                        {
                            cv.put("multiContactIds",   info.m_sMultipleContactIds);
                            cv.put("multiContactNames", info.m_sMultipleContactNames);
                            addChangedLinkedContactIds(info.m_sMultipleContactIds);
                        }
                    }
                }
                else
                    cv.put(CL_Tables.Tasks.TASKS_FIELDS_ALL[sColumnID], sValue);
            }
            catch (JSONException e)
            {
                Log.d("CloudSync", "updateTask() Exception " + e);
            }
        }

        //---------------------------
        // Asign a first category too
        //---------------------------
        if(sCategories != null && !sCategories.equals("-"))
        {
            cv.put("clxcategory",   CL_Tables.Categories.getFirstCategory(sCategories, ";"));
            cv.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategories));
            if(sCategories.length() > 0)
                addOrUpdateCategories(sCategories, sCategoryColors, 3);
        }

        //-----------------------------------------------------------------------
        // We need to make sure we don't have a past-due alarm
        //-----------------------------------------------------------------------
        String sRRule = null;
        // recurrenceStartDate falls back to startTimestamp only for recurring tasks that came
        // without one.
        if(cv.containsKey("rrule") && cv.getAsString("rrule") != null && cv.getAsString("rrule").length() > 0)
        {
            // If we have a start date, make sure we set this as the Start Date for that Sequence no matter what
            if(!cv.containsKey("recurrenceStartDate"))
                cv.put("recurrenceStartDate", cv.getAsLong("startTimestamp"));  
            sRRule = cv.getAsString("rrule");
        }
        
        // Only non-recurring tasks lose a past alarm, and both alarm fields are reset to 0
        // together; any rrule keeps the alarm.
        if((sRRule == null || sRRule.length() == 0) && lAlarmTime > 0 && lAlarmTime < System.currentTimeMillis())
        {
            Log.d("CloudSync", "updateTask() removing alarm since past due");
            cv.put("alarmDateTime",  0);
            cv.put("originalAlarm",  0);
        }        
        
        //------------------------------------------------------------------------
        // Set source ID so we know we've updated from the cloud on the next sync
        //------------------------------------------------------------------------
        if(sWirelessID != null)    
            cv.put("wirelessID", sWirelessID);
        
        //------------------------------------------------------------------------
        // Stamp with the sync start time
        //------------------------------------------------------------------------
        cv.put("modifiedHH", m_lSyncStart);

        //------
        // Save
        //------
        if(App.DB != null)
        {
            String sSubject = cv.getAsString("subject");
            
            // If the autoid is zero, and we have a duplicate autoid replace it
            if(lAutoid == 0)
            {
                long[] lDups = App.DB.findDuplicateTasks(cv);
                if(lDups != null && lDups.length > 0)
                {
                    lAutoid = lDups[0];
                    Cursor cursor = App.DB.getTask(lAutoid);
                    if(cursor != null)
                    {
                        if(cursor.moveToFirst())
                        {
                            String sWirelessID2 = cursor.getString(17);
                            // The duplicate's old wireless ID, read from column 17 of the task
                            // cursor, is removed before the new one is mapped, so the map keeps
                            // one wireless ID per autoid.
                            m_mapWirelessToAutoidT.remove(sWirelessID2);     // make sure we don't have two things in our map for one autoid
                            m_mapWirelessToAutoidT.put(sWirelessID, lAutoid);
                        }
                        
                        cursor.close();
                    }
                }
            }
            
            //----------
            // Do update 
            //----------
            if(lAutoid != 0)
            {
                Log.d("CloudSync", "updateTask(" + sWirelessID + ") updating " + sSubject);
                if(App.DB.updateTask(lAutoid, cv) < 0) Log.d("CloudSync", "WARNING!! update FAILED!");
            }
            //----------
            // Do insert
            //----------
            else
            {
                Log.d("CloudSync", "updateTask(" + sWirelessID + ") adding " + sSubject);
                lAutoid = App.DB.insertTask(cv);
                if(lAutoid < 0) Log.d("CloudSync", "WARNING!! add FAILED!!");
                else            if(m_mapWirelessToAutoidT != null) m_mapWirelessToAutoidT.put(sWirelessID, lAutoid);
            }

            if(lAutoid >= 0)
                m_mapSyncedAutoidT.put(lAutoid, true);
            
            // Drop the alarm of an existing task
            if(bExisting && App.AlarmDB != null)
            {
                // The stored alarm is dropped after the save, and only for tasks whose autoid came
                // from the caller.
                App.AlarmDB.deleteTaskAlarm(lAutoid);
            }
        }
        
        return lAutoid;
    }

}
