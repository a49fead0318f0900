package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;

import com.zaldanix.ppp.ClxPPPData;
import com.zaldanix.ppp.ClxPPPHostService;
import com.zaldanix.ppp.Helper;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class PPPSync 
{
    private ClxPPPHostService m_cHost = null;
    protected boolean m_bSyncToAndroidContact = false;
    protected boolean m_bSyncToAndroidCalendar = false;
    
    private ContactsSyncInterface m_cContactsSync = null;
    private CalendarSync m_cCalendarSync = null;
    
    private Hashtable<String, FieldInfo> m_cHeaderMapA = null; // address book
    private Hashtable<String, FieldInfo> m_cHeaderMapD = null; // datebook
    private Hashtable<String, FieldInfo> m_cHeaderMapT = null; // todo
    private Hashtable<String, FieldInfo> m_cHeaderMapM = null; // memo
    private Hashtable<String, FieldInfo> m_cHeaderMapH = null; // history
    
    /**
     * Maps wireless ids to local ids for memos and history; inserts add to them.
     */
    private Hashtable<String, Long> m_mapWirelessToAutoidM = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidH = null;

    /**
     * Local ids written during the current sync; duplicate matching passes over these.
     */
    private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidH = null;
    
    /**
     * Time written to modifiedHH, and for memos also sortTime, of every record in this sync.
     */
    public long m_lSyncStart = 0;
    
	/**
	 * Writes one memo received from the PC into the local database. Returns the given id or a
	 * matched duplicate when updated, the new id when inserted, a negative value when the insert
	 * failed, and the given id unchanged when there is no database.
	 */
	protected long updateMemo(long lRecordID, String sWirelessID, String sAndroidID, ArrayList<FieldInfo> fieldInfoList)
	{
		ContentValues values = new ContentValues();
		FieldInfo fieldInfo = null;
		int iCount = fieldInfoList.size();
		String sField = null;
		String sData = null;
		String sSubject = null;
		String sCategory = null;
		String sContactIds = null;
		String sContactNames = null;
		String sNoteField = null;
		String sNewNote = null;
		
		for (int i=0; i < iCount; i++)
		{
			fieldInfo = fieldInfoList.get(i);

			// Field ids of 100000 and above have no column name; they are handled by id below, and
			// sField keeps its last value for them.
			if (fieldInfo.m_lFieldID < 100000L)
			{
				sField = CL_Tables.Memos.MEMOS_FIELDS_ALL[(int)fieldInfo.m_lFieldID];
			}
			
			// skip blob types
			if (fieldInfo.m_iFieldType == 7 || 
				fieldInfo.m_iFieldType == 6)
			{
				continue;
			}
			else if (fieldInfo.m_lFieldID == 4L)
			{
				sCategory = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == 100004L)
			{
				sContactIds = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == 100005L)
			{
				sContactNames = fieldInfo.m_sData;
			}
			// Note field
			else if (fieldInfo.m_lFieldID == 3L)
			{
				sNoteField = fieldInfo.m_sData;
			}
			// Memo body without the subject
			else if (fieldInfo.m_lFieldID == 9L)
			{
				sNewNote = fieldInfo.m_sData;
			}
			// Memo subject
			else if (fieldInfo.m_lFieldID == 1L)
			{
				sSubject = fieldInfo.m_sData;
			}
			// The ANDROIDID field is not stored
			else if (fieldInfo.m_lFieldID == 100035L)
			{
			}
			else if (fieldInfo.m_iFieldType == 0)
			{
				sData = fieldInfo.m_sData;
				values.put(sField, sData);
			}
		}

		// Without a subject, split the note field into subject and body
		if (sSubject == null || sSubject.length() <= 0 || sSubject.equals("-"))
		{
			// A subject of "-" counts as no subject. The note field is split into subject and body
			// and is also kept whole as the note.
			String sA[] = CL_Tables.Memos.splitNoteField(sNoteField);
			
			values.put("subject", sA[0]);
			values.put("newnote", sA[1]);
			values.put("note", sNoteField);

			sSubject = sA[0];
		}
		else
		{
			values.put("subject", sSubject);
			values.put("newnote", sNewNote);
			// The note is rebuilt from both parts with a blank line between, so subject "Lunch"
			// and body "At noon" give "Lunch\n\nAt noon".
			values.put("note", sSubject + "\n\n" + sNewNote);
		}

		// The first category must be taken while the list is still comma separated, since the
		// separator given here is a comma; the list is turned into semicolons only afterwards.
		values.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategory, ","));
		if (sCategory != null)
			sCategory=sCategory.replace(",", ";"); // convert comma separated to semicolon
		values.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategory));
		if (sCategory != null && sCategory.length() > 0)
			addOrUpdateCategories(sCategory, sContactIds, sContactNames, 4);
		
		values.put("clxdeleted",  0); // restore customer deleted record
		if (sWirelessID != null)
			values.put("wirelessID",  sWirelessID);
		
		// Every record written in one sync gets the same sync start time, both as the handheld
		// modification time and as the sort time.
		values.put("modifiedHH",  m_lSyncStart);
		values.put("sortTime",  m_lSyncStart);
		
		if (App.DB != null)
		{
			// remove fields we do not use yet in our database
			ClSqlDatabase.removeUnsupported(values);

			// An id of 0 means no local record is known for this wireless id, so one is looked for
			// by its unique fields before inserting.
			if (lRecordID == 0)
			{
				// see if one exists using unique fields
				long[] alMatchingIds = App.DB.findDuplicateMemos(values);
				if (alMatchingIds != null && alMatchingIds.length > 0)
				{
					for (long lID : alMatchingIds)
					{
						// A match already written earlier in this sync is passed over, so two
						// incoming memos with the same unique fields stay two records instead of
						// the second overwriting the first. When the map is null every match is
						// passed over and the memo is inserted.
						if (this.m_mapSyncedAutoidM == null || m_mapSyncedAutoidM.containsKey(lID))
						{
							// If this record has already been looked at in this sync
							// Then leave it alone and don't create a duplicate record
							Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lID + ")");
							continue;
						}
						Log.d("PPPSync", "Found duplicate match (" + lID + ")");
						lRecordID = lID;
						break;
					}
				}
			}

			if (lRecordID != 0)
			{
				Log.d("PPPSync", "updateMemo() updating " + sSubject);
				if (App.DB.updateMemo(lRecordID, values) < 0)
					Log.d("PPPSync", "WARNING!! update FAILED!");
			}
			else
			{
				Log.d("PPPSync", "updateMemo() adding " + sSubject);
				lRecordID = App.DB.insertMemo(values);
				if (lRecordID < 0)
					Log.d("PPPSync", "WARNING!! add FAILED!!");
				else if (m_mapWirelessToAutoidM != null)
					m_mapWirelessToAutoidM.put(sWirelessID, lRecordID);
			}
			
			// Records the id so later duplicate lookups in this sync pass over it; this runs for
			// updates as well as inserts.
			if (lRecordID >= 0)
				m_mapSyncedAutoidM.put(lRecordID, true);
		}
		
		return lRecordID;
	}
    
	/**
	 * Writes one history record received from the PC; the return value follows the same rules as
	 * updateMemo.
	 */
	protected long updateHistory(long lRecordID, String sWirelessID, String sAndroidID, ArrayList<FieldInfo> fieldInfoList)
	{
		ContentValues values = new ContentValues();
		FieldInfo fieldInfo = null;
		int iCount = fieldInfoList.size();
		String sField = null;
		String sData = null;
		String sSubject = null;
		String sCategory = null;
		String sContactIds = null;
		String sContactNames = null;
		String sLinkValue1 = null;
		String sLinkValue2 = null;
		String sLinkValue3 = null;
		
		for (int i=0; i < iCount; i++)
		{
			fieldInfo = fieldInfoList.get(i);

			if (fieldInfo.m_lFieldID < 100000L)
			{
				sField = History.FIELDS_ALL[(int)fieldInfo.m_lFieldID];
			}
			
			// skip blob types
			if (fieldInfo.m_iFieldType == 7 ||
				fieldInfo.m_iFieldType == 6)
			{
				continue;
			}
			else if (fieldInfo.m_lFieldID == 2L)
			{
				sCategory = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == 100004L)
			{
				sContactIds = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == 100005L)
			{
				sContactNames = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == 100007L)
			{
				sLinkValue1 = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == 100008L)
			{
				sLinkValue2 = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == 100009L)
			{
				sLinkValue3 = fieldInfo.m_sData;
			}
			// The ANDROIDID field is not stored
			else if (fieldInfo.m_lFieldID == 100035L)
			{
			}
			else if (fieldInfo.m_iFieldType == 0)
			{
				sData = fieldInfo.m_sData;
				
				values.put(sField, sData);
				
				// The subject is kept only for the log lines below.
				if (fieldInfo.m_lFieldID == 9L)
					sSubject = sData;
			}
			else if (fieldInfo.m_iFieldType == 11)
			{
				sData = fieldInfo.m_sData;
				
				// For this field type "-" stands for no value, so the column is left out and an
				// existing value is kept on update.
				if (sData.equals("-") == false)
					values.put(sField, sData);
			}
			else if (fieldInfo.m_iFieldType == 9)
			{
				// Date fields are stored as the milliseconds from Date.getTime().
				values.put(sField, Helper.ConvertDate(fieldInfo.m_sData, 1, false).getTime());
			}
		}
		
		// A category of "-" means none; no category columns are written then, so existing ones
		// remain on update.
		if (sCategory != null && sCategory.equals("-") == false)
		{
			// Same order as for memos: the first category from the comma list, then the semicolon
			// conversion.
			values.put("category", CL_Tables.Categories.getFirstCategory(sCategory, ","));
			sCategory = sCategory.replace(",", ";"); // convert comma separated to semicolon
			values.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategory));
			if (sCategory.length() > 0)
				addOrUpdateCategories(sCategory, sContactIds, sContactNames, 7);
		}
		
		// The three link values are resolved to contact ids and names; when nothing is found the
		// linking columns are left unchanged.
		if (sLinkValue1 != null || sLinkValue2 != null || sLinkValue3 != null)
		{
			ClSqlDatabase.LinkingInfo lInfo = App.DB.findLinkingInfo(sLinkValue1, sLinkValue2, sLinkValue3, "\t");
			if (lInfo != null)
			{
				values.put("contactIds", lInfo.m_sMultipleContactIds);
				values.put("contactNames", lInfo.m_sMultipleContactNames);
				
				// record the linked contacts as changed
				addChangedLinkedContactIds(lInfo.m_sMultipleContactIds);
			}
		}
		
		values.put("clxdeleted",  0); // restore customer deleted record
		if (sWirelessID != null)
			values.put("wirelessID",  sWirelessID);
		
		values.put("modifiedHH",  m_lSyncStart);
		
		if (App.DB != null)
		{
			// remove fields we do not use yet in our database
			ClSqlDatabase.removeUnsupported(values);

			if (lRecordID == 0)
			{
				// see if one exists using unique fields
				long[] alMatchingIds = App.DB.findDuplicateHistories(values);
				if (alMatchingIds != null && alMatchingIds.length > 0)
				{
					for (long lID : alMatchingIds)
					{
						// Same rule as for memos: a history record already written in this sync is
						// never reused as a duplicate match, and a null map makes every match pass
						// over.
						if (this.m_mapSyncedAutoidH == null || m_mapSyncedAutoidH.containsKey(lID))
						{
							// If this record has already been looked at in this sync
							// Then leave it alone and don't create a duplicate record
							Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lID + ")");
							continue;
						}
						Log.d("PPPSync", "Found duplicate match (" + lID + ")");
						lRecordID = lID;
						break;
					}
				}
			}

			if (lRecordID != 0)
			{
				Log.d("PPPSync", "updateHistory() updating " + sSubject);
				if (History.update(lRecordID, values) < 0)
					Log.d("PPPSync", "WARNING!! update FAILED!");
			}
			else
			{
				Log.d("PPPSync", "updateHistory() adding " + sSubject);
				lRecordID = History.insert(values);
				if (lRecordID < 0)
					Log.d("PPPSync", "WARNING!! add FAILED!!");
				else if (m_mapWirelessToAutoidH != null)
					m_mapWirelessToAutoidH.put(sWirelessID, lRecordID);
			}
			
			if (lRecordID >= 0)
				m_mapSyncedAutoidH.put(lRecordID, true);
		}
		
		return lRecordID;
	}
    
    /**
     * Maps each record's wirelessID to its local _id for the given type letter code. An unknown
     * type or a missing database gives an empty map; when two rows share a wirelessID the later
     * row wins.
     */
    private Hashtable<String, Long> buildWirelessIdMap(int iType)
    {
		Hashtable<String, Long> hashable = new Hashtable<String, Long>();
    	String sColumns[] = {"_id", "wirelessID"};
    	
    	if (App.DB != null)
    	{
    		Cursor cur = null;
        	switch (iType)
        	{
        	case 65: // 'A' address book
        		cur = App.DB.getContacts(sColumns, null, null);
        		break;
        	case 84: // 'T' todo
        		cur = App.DB.getTasks(sColumns, null, null, null);
        		break;
        	case 68: // 'D' datebook
        		cur = App.DB.getEvents(sColumns, null, null, null);
        		break;
        	case 77: // 'M' memo
        		cur = App.DB.getMemos(sColumns, null, null, null);
        		break;
        	case 72: // 'H' history
        		cur = History.getHistory(sColumns, null, null, null);
        		break;
        	}
    		
    		if (cur != null)
    		{
    			if (cur.moveToFirst())
    			{
    				String sKey = null;
    				Long lID = 0l;
    				do
    				{
    					lID = cur.getLong(0);
    					sKey = cur.getString(1);
    					hashable.put(sKey, lID);
    					
    				} while (cur.moveToNext());
    			}
    			
    			cur.close();
    		}
    	}
    	
    	return hashable;
    }

	/** Converts text from the PC for the handheld: bell characters become tabs
	 * and carriage returns become line feeds.
	 * @param psIn
	 * @return
	 */
	public static String translateToHH(String psIn)
	{
		if (psIn != null)
		{
			psIn=psIn.replace((char)7, (char)9); // translate bell character to tab
			psIn=psIn.replace((char)13, (char)10); // translate CR to LF
		}
		return psIn;
	}

	/** Converts text from the handheld for the PC: line feeds become carriage returns,
	 * tabs become bell characters and NUL characters are removed.
	 * @param psIn
	 * @return
	 */
	public static String translateToPC(String psIn)
	{
		if (psIn != null)
		{
			psIn=psIn.replace((char)10, (char)13); // translate LF to CR
			psIn=psIn.replace((char)9, (char)7); // translate tab to bell character
			// remove NUL characters
			psIn = psIn.replace("\0", "");
		}
		return psIn;
	}	
    
    /** Scales a priority from the PC's number of levels to the device's levels.
     * @param iClxreturn priority value from the PC
     * @param iClxpriority number of priority levels on the PC
     * @return Priority style supported by Android
     */
    private int normalizePriority(int iClxreturn, int iClxpriority)
    {
        int iAndroidPriority = 0;
        int iPriority = 0;
        
        // The device has 5 priority levels with priority style 1, otherwise 3
        int iMaxAndroid = 3;
        // Priority style 1 gives the device 5 levels, any other style 3.
        if (CL_Tables.Tasks.getPriorityStyle() == 1)
            iMaxAndroid = 5;
        
        if (iClxpriority > 0)
        {
            // Scaling down rounds up: 9 PC levels onto 3 with value 4 gives (4*3+8)/9 = 2, where
            // plain division would give 1. Scaling up truncates: 3 PC levels onto 5 with value 2
            // gives 10/3 = 3.
            if (iMaxAndroid < iClxpriority)
            {
                // more PC levels than device levels: round up
                iAndroidPriority = (iClxreturn * iMaxAndroid + (iClxpriority - 1)) / iClxpriority;
            }
            else
            {
                iAndroidPriority = (iClxreturn * iMaxAndroid) / iClxpriority;
            }
        }
        else
            iAndroidPriority = iClxreturn;
        
        iPriority = iAndroidPriority;
        
        // Values 0 and 1 always map to the lowest level 1, whatever the scaling gave.
        if(iClxreturn <= 1)
        {
            // Special case the lowest priority 0 and 1
            iPriority = 1;
        }
        
        // Runs after the low-value case so it wins over it: with one PC level, value 1 gives the
        // maximum. With iClxpriority 0 any value of 0 or more ends at the maximum here.
        if (iClxpriority >=0 && iClxreturn >= iClxpriority) // Special case everything at max priority of the sync
            iPriority = iMaxAndroid;
        
        // Caps values that pass through unscaled when iClxpriority is negative.
        if (iPriority > iMaxAndroid)
            iPriority = iMaxAndroid;
        
        return iPriority;
    }
    
    protected void deleteContact(long lID, String sWirelessID)
    {
    	Log.d("PPPSync", "deleteContact(" + lID + ", " + sWirelessID + ")");

    	// The Android id is read from the local record, so the Android contact must be deleted
    	// before the local row.
    	if (m_bSyncToAndroidContact == true)
    		m_cContactsSync.deleteRecord(App.DB.getContactAndroidId(lID));

    	Log.d("PPPSync", "Deleted " + App.DB.deleteContact(lID) + " contacts");
    }
    
    protected void deleteEvent(long lID, String sWirelessID)
    {
    	Log.d("PPPSync", "deleteEvent(" + lID + ", " + sWirelessID + ")");
        
    	// The linked contact ids are read before the event is deleted, because the row is gone
    	// afterwards.
    	Cursor cur = App.DB.getEvent(lID);
    	if (cur != null)
    	{
    		if (cur.moveToFirst())
    		{
    			// Record the linked contacts as changed
    			addChangedLinkedContactIds(cur.getString(22));
    		}
    		cur.close();
    	}    	
    	
    	// The Android calendar id is likewise read from the local row, so this must run before the
    	// local delete.
    	if (m_bSyncToAndroidCalendar == true)
    		m_cCalendarSync.deleteRecord(App.DB.getEventAndroidId(lID));

    	App.DB.deleteEvent(lID);
        
    	if (App.AlarmDB != null)
    		App.AlarmDB.deleteEventAlarm(lID);
    }
    
    protected void deleteToDo(long lID, String sWirelessID)
    {
    	Log.d("PPPSync", "deleteToDo(" + lID + ", " + sWirelessID + ")");

    	Cursor cur = App.DB.getTask(lID);
    	if (cur != null)
    	{
    		if (cur.moveToFirst())
    		{
    			// Record the linked contacts as changed
    			addChangedLinkedContactIds(cur.getString(15));
    		}
    		cur.close();
    	}    	
        
    	App.DB.deleteTask(lID);
        
    	if (App.AlarmDB != null)
    		App.AlarmDB.deleteTaskAlarm(lID);
    }
    
    protected void deleteMemo(long lID, String sWirelessID)
    {
    	Log.d("PPPSync", "deleteMemo(" + lID + ", " + sWirelessID + ")");
        
    	Cursor cur = App.DB.getMemo(lID);
    	if (cur != null)
    	{
    		if (cur.moveToFirst())
    		{
    			// Record the linked contacts as changed
    			addChangedLinkedContactIds(cur.getString(10));
    		}
    		cur.close();
    	}    	
    	
    	App.DB.deleteMemo(lID);
    }
    
    protected void deleteHistory(long lID, String sWirelessID)
    {
    	Log.d("PPPSync", "deleteHistory(" + lID + ", " + sWirelessID + ")");
        
    	Cursor cur = History.getRecord(lID);
    	if (cur != null)
    	{
    		if (cur.moveToFirst())
    		{
    			// Record the linked contacts as changed
    			addChangedLinkedContactIds(cur.getString(12));
    		}
    		cur.close();
    	}    	
    	
    	History.delete(lID);
    }
    

    private void addCommandRow(int iType)
    {
        String sCommand = null;
        try
        {
            switch (iType)
            {
            case 65: // 'A' address book
            {
                sCommand = "clxppp-update\taddr";
                break;
            }
            case 68: // 'D' datebook
            {
                sCommand =  "clxppp-update\tcal";
                break;
            }
            case 84: // 'T' todo
            {
                sCommand =  "clxppp-update\ttodo";
                break;
            }
            case 77: // 'M' memo
            {
            	sCommand = "clxppp-update\tmemo";
                break;
            }
            }
	
            ClxPPPData cData = new ClxPPPData();
            // The record type is the single type letter, 65 giving "A".
            cData.m_sType = String.valueOf((char)iType);
            cData.m_iDataFlag = 0;
            
            // With compression the command is sent as UTF-8 bytes with data type 3; otherwise with
            // data type 1 in the platform default charset.
            if (m_cHost.IsCompressionSupported())
            {
                cData.m_iDataType = 3;
                cData.m_cbData = sCommand.getBytes("UTF-8");
            }
            else
            {
                cData.m_iDataType = 1;
                cData.m_cbData = sCommand.getBytes();
            }
            
            cData.m_iDataSize = cData.m_cbData.length;
            
            m_cHost.MakeRecord(cData);
        }
        catch (Exception ex)
        {
        	// Failures are only logged; the caller is not told that no record was made.
        	Log.e("PPPSync", "addCommandRow()", ex);
        }
    }
    
    private void addHeaderRow(int iType, String sHeader)
    {
    	try
    	{
	        ClxPPPData cData = new ClxPPPData();
	        cData.m_sType = String.valueOf((char)iType);
	        cData.m_iDataFlag = 0;

            if (m_cHost.IsCompressionSupported())
            {
                cData.m_iDataType = 3;
                cData.m_cbData = sHeader.getBytes("UTF-8");
            }
            else
            {
                cData.m_iDataType = 1;
                cData.m_cbData = sHeader.getBytes();
            }
            
            cData.m_iDataSize = cData.m_cbData.length;
            
	        m_cHost.MakeRecord(cData);
        }
        catch (Exception ex)
        {
        	Log.e("PPPSync", "addHeaderRow()", ex);
        }
    }
    
    /**
     * Builds the tab-separated header line for a type letter code, always starting with
     * "Action\tUID". lType must be one of the five codes, since the full list reads the map. The
     * column order must match initializeFieldList for the same arguments.
     */
    public String getHeaders(int lType, boolean bNotifyPCUnknownField)
    {
    	setHeaderMaps();
        
    	String sHeaders = "";
		Hashtable<String, FieldInfo> headerMap = null;
		
		switch((int)lType)
		{
		case 65: // 'A' address book
			headerMap = m_cHeaderMapA;
			break;
		case 68: // 'D' datebook
			headerMap = m_cHeaderMapD;
			break;
		case 77: // 'M' memo
			headerMap = m_cHeaderMapM;
			break;
		case 84: // 'T' todo
			headerMap = m_cHeaderMapT;
			break;
		case 72: // 'H' history
			headerMap = m_cHeaderMapH;
			break;
		}
		
		StringBuffer headers = new StringBuffer("Action\tUID");
		if (bNotifyPCUnknownField)
		{
			headers.append("\tLASTMODIFIED");
			switch(lType)
			{
			case 65:
				headers.append("\tNEWFNAME\tNEWLNAME\tCOMPANY\tHASPICTURE\tCATEGORY");
				break;
			case 77:
				headers.append("\tNOTE\tCATEGORY");
				break;
			case 84:
				headers.append("\tSUBJECT\tDUEDATE\tDUETIME\tCATEGORY");
				break;
			case 68:
				headers.append("\tSUBJECT\tGMTSTARTDATE\tGMTSTARTTIME\tTYPE\tREPEAT\tREPEATEND\tCATEGORY");
				break;
			case 72:
				headers.append("\tSUBJECT\tTIMESTAMP\tTYPE\tCATEGORY");
				break;
			}
		}
		else
		{
	    	// Hashtable enumeration order is unspecified but stable for an unchanged table, which
	    	// keeps these columns in the same order as the fields from initializeFieldList.
	    	Enumeration<String> headerMapFieldList = headerMap.keys();
	    	String sField = null;
	    	while (headerMapFieldList.hasMoreElements())
	    	{
	    		sField = headerMapFieldList.nextElement();
				if (sField.equalsIgnoreCase("Action") == false &&
					sField.equalsIgnoreCase("UID") == false)
				{
					headers.append("\t" + sField);
				}
	    	}
		}
		sHeaders = headers.toString();
        
		return sHeaders;
    }
	
	/**
	 * Returns the header map for a type letter code, or null for any other code.
	 */
	public Hashtable<String, FieldInfo> getHeaderMap(int lType)
	{
		setHeaderMaps();

		Hashtable<String, FieldInfo> headerMap = null;
		
		switch((int)lType)
		{
		case 65: // 'A' address book
			headerMap = m_cHeaderMapA;
			break;
		case 68: // 'D' datebook
			headerMap = m_cHeaderMapD;
			break;
		case 77: // 'M' memo
			headerMap = m_cHeaderMapM;
			break;
		case 84: // 'T' todo
			headerMap = m_cHeaderMapT;
			break;
		case 72: // 'H' history
			headerMap = m_cHeaderMapH;
			break;
		}
		
		return headerMap;
	}
        
	/**
	 * Fills cFieldList in the same column order as getHeaders. It does not call setHeaderMaps, so
	 * the maps must have been set by getHeaders or getHeaderMap first.
	 */
	public void initializeFieldList(int lType, ArrayList<FieldInfo> cFieldList, boolean bNotifyPCUnknownField)
	{
		Hashtable<String, FieldInfo> headerMap = null;
		
		switch(lType)
		{
		case 65: // 'A' address book
			headerMap = m_cHeaderMapA;
			break;
		case 68: // 'D' datebook
			headerMap = m_cHeaderMapD;
			break;
		case 77: // 'M' memo
			headerMap = m_cHeaderMapM;
			break;
		case 84: // 'T' todo
			headerMap = m_cHeaderMapT;
			break;
		case 72: // 'H' history
			headerMap = m_cHeaderMapH;
			break;
		}
		
    	Enumeration<String> headerMapFieldList = headerMap.keys();
    	String sField = null;
		cFieldList.clear();
		
		// Looked up as "ACTION" and "UID" in capitals, while the loop below skips both names in
		// any case.
		cFieldList.add(new FieldInfo(headerMap.get("ACTION")));
		cFieldList.add(new FieldInfo(headerMap.get("UID")));

		if (bNotifyPCUnknownField)
		{
			cFieldList.add(new FieldInfo(headerMap.get("LASTMODIFIED")));
			switch(lType)
			{
			case 65:
				cFieldList.add(new FieldInfo(headerMap.get("NEWFNAME")));
				cFieldList.add(new FieldInfo(headerMap.get("NEWLNAME")));
				cFieldList.add(new FieldInfo(headerMap.get("COMPANY")));
				cFieldList.add(new FieldInfo(headerMap.get("HASPICTURE")));
				cFieldList.add(new FieldInfo(headerMap.get("CATEGORY")));
				break;
			case 77:
				cFieldList.add(new FieldInfo(headerMap.get("NOTE")));
				cFieldList.add(new FieldInfo(headerMap.get("CATEGORY")));
				break;
			case 84:
				cFieldList.add(new FieldInfo(headerMap.get("SUBJECT")));
				cFieldList.add(new FieldInfo(headerMap.get("DUEDATE")));
				cFieldList.add(new FieldInfo(headerMap.get("DUETIME")));
				cFieldList.add(new FieldInfo(headerMap.get("CATEGORY")));
				break;
			case 68:
				cFieldList.add(new FieldInfo(headerMap.get("SUBJECT")));
				cFieldList.add(new FieldInfo(headerMap.get("GMTSTARTDATE")));
				cFieldList.add(new FieldInfo(headerMap.get("GMTSTARTTIME")));
				cFieldList.add(new FieldInfo(headerMap.get("TYPE")));
				cFieldList.add(new FieldInfo(headerMap.get("REPEAT")));
				cFieldList.add(new FieldInfo(headerMap.get("REPEATEND")));
				cFieldList.add(new FieldInfo(headerMap.get("CATEGORY")));
				break;
			case 72:
				cFieldList.add(new FieldInfo(headerMap.get("SUBJECT")));
				cFieldList.add(new FieldInfo(headerMap.get("TIMESTAMP")));
				cFieldList.add(new FieldInfo(headerMap.get("TYPE")));
				cFieldList.add(new FieldInfo(headerMap.get("CATEGORY")));
				break;
			}
		}
		else
		{
			while (headerMapFieldList.hasMoreElements())
	    	{
	    		sField = headerMapFieldList.nextElement();
				
				if (sField.equalsIgnoreCase("Action") == false &&
					sField.equalsIgnoreCase("UID") == false)
				{
					FieldInfo fieldInfo = headerMap.get(sField);
					cFieldList.add(new FieldInfo(fieldInfo));
				}
			}
		}
	}
}
