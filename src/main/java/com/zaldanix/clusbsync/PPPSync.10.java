package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import com.zaldanix.ppp.Helper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class PPPSync 
{
    protected long m_lLastSyncTime = 0;
    private boolean m_bRereadHH = false;
    
    private boolean DEBUG_SEND_ALL_PACKETS = false;
    
    /**
     * Autoids in this map are skipped by getNextToDo. It starts null, so it must be set before
     * getNextToDo reaches a row, or containsKey throws.
     */
    private Hashtable<Long, Boolean> m_mapSyncedAutoidT = null;
    
    // variables used by GetNextDataPacket
    private Cursor m_cursorRecordsD = null;
    private Cursor m_cursorRecordsT = null;  // It is either To Dos or Notes
    
    private ClxSimpleDateFormat m_dtfmtCL = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Fills each FieldInfo from one event row, using the field ID as the cursor column index. The
     * method always returns true, even after an exception; fields not reached keep their earlier
     * m_sData.
     */
    public boolean getEvent(Cursor cursor, ArrayList<FieldInfo> al)
    {
        // Information from repeating event
        RepeatInfo ri = null;
        RecurringHelper rh = new RecurringHelper();
        Calendar calTmp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long lDateUTC;

        String sWirelessID = null;
        String sSubject = null;
        String sCategory = null;
        long lId = 0;
        boolean bNewRecord = false;
        String sRepeatRecurringEndDate = null;
        String sRepeatExceptions = null;
        
        try
        {
            Log.setLogStage(1);
            lId = cursor.getLong(0);
            sWirelessID = cursor.getString(30);
            if ((sWirelessID == null) || (sWirelessID.length() == 0))
            {
                sWirelessID = Helper.generatePPPID();
                bNewRecord = true; // It was only new if we had to create a new ID 
            }
            Log.setLogStage(2);

            sSubject = cursor.getString(1);
            sCategory = cursor.getString(21);

            Log.setLogStage(3);
            Record.Contact[] acontactLinks = Record.getLinkingInfo(cursor.getString(23), cursor.getString(22));
            String sContactNames = null; 
            String sContactPhones = null;
            String sContactEmails = null;
            if (acontactLinks != null)
            {
                if (acontactLinks.length > 0)
                {
                    // The lists start empty so that the first entry gets no leading tab. Two
                    // contacts A and B give "A\tB". With no links, all three lists stay null.
                    sContactNames = ""; 
                    sContactPhones = "";
                    sContactEmails = "";
    
                    for (int i=0; i < acontactLinks.length; i++)
                    {
                        if (i > 0)
                        {
                            sContactNames += "\t";
                            sContactPhones += "\t";
                            sContactEmails += "\t";
                        }
                        
                        sContactNames += acontactLinks[i].sName;
                        sContactPhones += acontactLinks[i].sPhone;
                        sContactEmails += acontactLinks[i].sEmail;
                    }
                }
            }
            
            Log.setLogStage(4);
            long lActionFlags = cursor.getLong(6);
            long lAllDay = cursor.getLong(5);
            boolean bAllDay = false;
            if (lAllDay == 1)
                bAllDay = true;
            
            String sRRule = null;
            
            Log.setLogStage(5);
            sRRule = cursor.getString(11);

            if ((sRRule != null) && (sRRule.length() > 0))
            {
                lDateUTC = cursor.getLong(3);
                sRepeatRecurringEndDate = cursor.getString(12);
                sRepeatExceptions = cursor.getString(13);
                
                ri = new RepeatInfo();
                ri.parseRRule(sRRule, lDateUTC, sRepeatRecurringEndDate, sRepeatExceptions, bAllDay);
                
                // A repeat type of 0 means the rrule gave no repetition. With ri null, the repeat
                // fields below are left unassigned.
                if (ri.m_iRepeat == 0)
                    ri = null;
            }
            else
            {
                // Without an rrule, a parent ID marks this event as an exception
                // of a repeating event.
                sRRule = cursor.getString(28);
                
                if ((sRRule != null) && (sRRule.length() > 0))
                {
                    ri = new RepeatInfo();
                    
                    // The parent ID is sent in place of the repeat information
                    ri.m_sParentId = sRRule;
                }
            }
            
            Log.setLogStage(6);
            int iFields = al.size();
            for(int iField=0; iField < iFields; iField++)
            {
                FieldInfo fi = al.get(iField);

                // Field type 6 and 7 are checked before any field ID, so ID and action fields
                // never read a cursor column. Specific IDs are checked before the generic type
                // 0/3/4 cases, so keep this order.
                if (fi.m_iFieldType == 6)
                {
                    // Flag 1 sends the local autoid. Any other flag sends the wireless ID.
                    if (fi.m_iFlag == 1)
                        fi.m_sData = Long.toString(lId);
                    else
                        fi.m_sData = sWirelessID;
                }
                else if(fi.m_iFieldType == 7)
                {
                    if (bNewRecord)
                        fi.m_sData = "add";
                    else
                        fi.m_sData = "update";
                }
                else if (fi.m_lFieldID == 100001)
                {
                    // Negative action flags are sent as "0", and all other values as "1".
                    if(lActionFlags < 0)
                        fi.m_sData = "0";
                    else
                        fi.m_sData = "1";
                }
                else if(fi.m_lFieldID == 5)
                {
                    // Only a stored value of exactly 1 counts as all-day.
                    if(cursor.getLong((int)fi.m_lFieldID) == 1)
                        fi.m_sData = "1";
                    else
                        fi.m_sData = "0";
                }
                else if(fi.m_lFieldID == 11)
                {
                    if(ri != null)
                    {
                        switch(fi.m_iFlag)
                        {
                            case 1: fi.m_sData = Integer.toString(ri.m_iRepeat); break;
                            case 2: fi.m_sData = Integer.toString(ri.m_iInterval); break;
                            case 3: fi.m_sData = Integer.toString(ri.m_iDayMask); break;
                            case 4: fi.m_sData = Integer.toString(ri.m_iDayOfMonth); break;
                            case 5: fi.m_sData = Integer.toString(ri.m_iDayOccur); break;
                            case 6: fi.m_sData = Integer.toString(ri.m_iDayType); break;
                            case 7: fi.m_sData = Integer.toString(ri.m_iMonth + 1); break; // m_iMonth is 0 based, device wants 1 based
                            case 8: fi.m_sData = Integer.toString(ri.m_iReptEndOpt); break;
                            case 9: fi.m_sData = Integer.toString(ri.m_iOccurs); break;
                            case 10: fi.m_sData = ri.m_sRepeatEnd; break;
                            case 11: fi.m_sData = ri.m_sRepeatExceptions; break;
                            case 12: fi.m_sData = ri.m_sOrigDate; break;
                            case 13: fi.m_sData = ri.m_sParentId; break;
                            case 14: fi.m_sData = Integer.toString(ri.m_iReptDayOpt); break;
                        }
                    }
                }
                else if(fi.m_lFieldID == 100007)
                    fi.m_sData = sContactNames;
                else if(fi.m_lFieldID == 100008)
                    fi.m_sData = sContactPhones;
                else if(fi.m_lFieldID == 100009)
                    fi.m_sData = sContactEmails;
                else if(fi.m_lFieldID == 21)
                    fi.m_sData = normalizeCategoryForWifi(sCategory);
                else if(fi.m_lFieldID == 100004)
                    fi.m_sData = getCategoryColor(sCategory);
                else if(fi.m_lFieldID == 100005)
                    fi.m_sData = getCategoryIndex(sCategory);
                else if (fi.m_lFieldID == 13)
                {
                    // The same RecurringHelper is reused for every field of this event.
                    rh.parseRDate(cursor.getString((int)fi.m_lFieldID));
                    fi.m_sData = rh.toRDate(true);
                }
                else if (fi.m_lFieldID == 35)
                    fi.m_sData = cursor.getString((int)fi.m_lFieldID);
                else if (fi.m_lFieldID == 100035)
                    fi.m_sData = getAttachmentsJSON(2, lId);
                else if (fi.m_iFieldType == 0)
                {
                    // IDs of 100000 and above are computed values, not cursor columns, so type-0
                    // fields in that range get no data here.
                    if (fi.m_lFieldID < 100000)
                        fi.m_sData = cursor.getString((int)fi.m_lFieldID);
                }
                else if (fi.m_iFieldType == 3)
                {
                    lDateUTC = cursor.getLong((int)fi.m_lFieldID);
                    fi.m_sData = Helper.ConvertDate(new Date(lDateUTC), 3, true);
                }
                else if (fi.m_iFieldType == 4)
                {
                    lDateUTC = cursor.getLong((int)fi.m_lFieldID);
                    // For all-day events, only the start, end and date fields at columns 3, 4, 20
                    // and 29 are adjusted. Only an hour of exactly 12 is cleared, and minutes are
                    // kept, so 12:30 becomes 00:30.
                    if (bAllDay && 
                       ((fi.m_lFieldID == 3) || (fi.m_lFieldID == 4) || (fi.m_lFieldID == 20) || (fi.m_lFieldID == 29)))
                    {
                        // Make sure the date is really UTC first
                        lDateUTC = Utility.verifyUntimedDateInUTC(lDateUTC);

                        // An untimed date that lands on noon is moved back to midnight
                        calTmp.setTimeInMillis(lDateUTC);
                        if (calTmp.get(Calendar.HOUR_OF_DAY) == 12)
                            calTmp.set(Calendar.HOUR_OF_DAY, 0);
                        
                        // convert back to lDateUTC
                        lDateUTC = calTmp.getTimeInMillis();
                    }
                    
                    fi.m_sData = Helper.ConvertDate(new Date(lDateUTC), 4, true);
                }
                else if (fi.m_iFieldType == 9)
                    fi.m_sData = m_dtfmtCL.format(new Date(cursor.getLong((int)fi.m_lFieldID)));
                else if (fi.m_iFieldType == 11)
                    fi.m_sData = Long.toString(cursor.getLong((int)fi.m_lFieldID));
                else if (fi.m_iFieldType == 10)
                    fi.m_sData = Long.toString(cursor.getLong((int)fi.m_lFieldID));
            }
            
            Log.setLogStage(7);
            
            // Store the newly generated wireless ID
            if (bNewRecord)
            {
                ContentValues cvSettings = new ContentValues();
                cvSettings.put("wirelessID", sWirelessID);
                App.DB.updateEvent(lId, cvSettings);
            }
            
            Log.setLogStage(8);
            Log.d("PPPSync", "getNextEvent() returning " + sSubject);
        }
        catch (Exception e)
        {
            Log.e("PPPSync", "getNextEvent() failed", e);
            
            Log.d("PPPSync", "Autoid: " + lId + ", WirelessID: " + sWirelessID);
        }
        
        // This also runs after a caught exception, so the stage never stays set.
        Log.setLogStage(0); // Reset the log stage
        
        return true;
    }
    
    /**
     * With index and total both 0, no row limit is applied.
     */
    public boolean getNextEventId(boolean bFirst, ArrayList<FieldInfo> al)
    {
        return getNextEventId(bFirst, al, 0, 0);
    }
    
    /**
     * Returns one event summary per call, and false once the cursor is exhausted. The cursor stays
     * open in m_cursorRecordsD between calls.
     */
    public boolean getNextEventId(boolean bFirst, ArrayList<FieldInfo> al, int iIndex, int iTotal)
    {
        String sSubject = null;
        long lId = 0;
        long lModifiedUTC = 0;
        
        long lDateUTC = 0;
        Calendar calTmp = Calendar.getInstance(TimeZone.getTimeZone("UTC")); // So no timezone
        
        if (bFirst)
        {
            String sLimit = null;
            String sAndSqlWhere = null;
            String[] sAndSqlWhereArgs = null;
            
            // Incremental sync sends only rows changed after the last sync. A zero last-sync time
            // or a reread request sends every row.
            if (!DEBUG_SEND_ALL_PACKETS && (m_lLastSyncTime > 0) && !m_bRereadHH)
                sAndSqlWhere = "modifiedHH>?";
                
            if (sAndSqlWhere != null) // any where clause, then there will be arguements 
            {
                sAndSqlWhereArgs = new String[1];
                sAndSqlWhereArgs[0] = Long.toString(m_lLastSyncTime);
            }
            
            // The limit is an "offset,count" pair. With iIndex 20 and iTotal 10, the query skips
            // 20 rows and returns 10. When both are 0, no limit is applied.
            if ((iIndex > 0) || (iTotal > 0))
                sLimit = iIndex + "," + iTotal;
            
            // This column order must match the sequential reads starting at
            // m_cursorRecordsD.getLong.
            String[] sColumns = new String[]{"_id", "modifiedHH", "subject", "startTimestampUTC", "allDay", "rrule", "multiCategory"};
            m_cursorRecordsD = App.DB.getEvents(sColumns, sAndSqlWhere, sAndSqlWhereArgs, "modifiedHH", sLimit);
        }
        
        // The first call must pass bFirst true. Otherwise m_cursorRecordsD has not been created by
        // a query yet.
        if (bFirst)
            bFirst = m_cursorRecordsD.moveToFirst();
        else
            bFirst = m_cursorRecordsD.moveToNext();
        if (bFirst)
        {
            int iColumn = 0;
            lId = m_cursorRecordsD.getLong(iColumn++); // _id
            lModifiedUTC = m_cursorRecordsD.getLong(iColumn++); // modifiedHH
            sSubject = m_cursorRecordsD.getString(iColumn++); // subject
            lDateUTC = m_cursorRecordsD.getLong(iColumn++); // startTimestampUTC
            
            long lAllDay = m_cursorRecordsD.getLong(iColumn++); // allDay
            String sRRule = m_cursorRecordsD.getString(iColumn++); // rrule
            String sCategoryName = m_cursorRecordsD.getString(iColumn++); // multiCategory

            // Make sure the date is really UTC first
            lDateUTC = Utility.verifyUntimedDateInUTC(lDateUTC);
            
            // Keep only the date part
            calTmp.setTimeInMillis(lDateUTC);
            // Only the hour is cleared. Minutes and seconds pass through unchanged.
            calTmp.set(Calendar.HOUR_OF_DAY, 0);
            lDateUTC = calTmp.getTimeInMillis();
            
            RepeatInfo ri = null;
            if ((sRRule != null) && (sRRule.length() > 0))
            {
                ri = new RepeatInfo();
                // The end date and exceptions are passed as null, because this summary sends only
                // the repeat type (flag 1) and the repeat end (flag 10).
                ri.parseRRule(sRRule, lDateUTC, null, null, (lAllDay == 1));
                if (ri.m_iRepeat == 0)
                    ri = null;
            }
            int iFields = al.size();
            for(int iField=0; iField < iFields; iField++)
            {
                FieldInfo fi = al.get(iField);

                if (fi.m_iFieldType == 6)
                    fi.m_sData = Long.toString(lId);
                else if(fi.m_iFieldType == 7)
                    fi.m_sData = "update";
                else if (fi.m_lFieldID == 8)
                    fi.m_sData = m_dtfmtCL.format(new Date(lModifiedUTC));
                else if (fi.m_lFieldID == 1)
                    fi.m_sData = sSubject;
                else if ((fi.m_lFieldID == 3) && (fi.m_iFieldType == 3))
                    fi.m_sData = Helper.ConvertDate(new Date(lDateUTC), 3, true);
                else if ((fi.m_lFieldID == 3) && (fi.m_iFieldType == 4))
                    fi.m_sData = Helper.ConvertDate(new Date(lDateUTC), 4, true);
                else if (fi.m_lFieldID == 5)
                {
                    if (lAllDay == 1)
                        fi.m_sData = "1";
                    else
                        fi.m_sData = "0";
                }
                else if (fi.m_lFieldID == 11)
                {
                    if (ri != null)
                    {
                        switch(fi.m_iFlag)
                        {
                            case 1:
                                fi.m_sData = Integer.toString(ri.m_iRepeat);
                                break;
                            case 10:
                                fi.m_sData = ri.m_sRepeatEnd;
                                break;
                        }
                    }
                }
                else if (fi.m_lFieldID == 21)
                    fi.m_sData = normalizeCategoryForWifi(sCategoryName);
            }
        }

        return bFirst;
    }
    
    public boolean getNextToDo(boolean bFirst, ArrayList<FieldInfo> al)
    {
        return getNextToDo(bFirst, al, 0, 0);
    }
    
    /**
     * Same paging and incremental rules as getNextEventId. The first call must pass bFirst true so
     * that m_cursorRecordsT is created.
     */
    public boolean getNextToDo(boolean bFirst, ArrayList<FieldInfo> al, int iIndex, int iTotal)
    {
        if (bFirst)
        {
            String sLimit = null;
            String sAndSqlWhere = null;
            String[] sAndSqlWhereArgs = null;
            
            if (!DEBUG_SEND_ALL_PACKETS && (m_lLastSyncTime > 0) && !m_bRereadHH)
                sAndSqlWhere = "modifiedHH>?";
                
            if (sAndSqlWhere != null) // any where clause, then there will be arguements 
            {
                sAndSqlWhereArgs = new String[1];
                sAndSqlWhereArgs[0] = Long.toString(m_lLastSyncTime);
            }
            
            if ((iIndex > 0) || (iTotal > 0))
                sLimit = iIndex + "," + iTotal;

            m_cursorRecordsT = App.DB.getTasks(CL_Tables.Tasks.TASKS_FIELDS_ALL, sAndSqlWhere, sAndSqlWhereArgs, "modifiedHH", sLimit);
        }
        
        if (bFirst)
            bFirst = m_cursorRecordsT.moveToFirst();
        else
            bFirst = m_cursorRecordsT.moveToNext();

        if (m_cursorRecordsT != null)
            updateDisplay(9, m_cursorRecordsT.getPosition(), m_cursorRecordsT.getCount());
        
        // Skip records whose autoid is already in m_mapSyncedAutoidT
        while(bFirst)
        {
            long lId = m_cursorRecordsT.getLong(0);
            if (!m_mapSyncedAutoidT.containsKey(lId))
                break;
            
            bFirst = m_cursorRecordsT.moveToNext();
        }
        
        if (bFirst)
            bFirst = getToDo(m_cursorRecordsT, al);
        
        return bFirst;
    }
    
    /**
     * Loads a single task by ID. Returns false when no row is found.
     */
    public boolean getToDo(long id, ArrayList<FieldInfo> al)
    {
        boolean bOk = false;
        Cursor cursor = App.DB.getTask(id);
        if (cursor != null)
            bOk = cursor.moveToFirst();

        if (bOk)
            bOk = getToDo(cursor, al);
        
        if (cursor != null)
            cursor.close();
        
        return bOk;
    }
}
