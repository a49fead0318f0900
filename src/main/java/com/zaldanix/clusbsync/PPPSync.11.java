package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import com.zaldanix.ppp.Helper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Fills outgoing FieldInfo values from local task, memo and history rows. The getNext methods keep
 * a cursor in a field: bFirst true opens it, and later calls move it forward one row.
 */
public class PPPSync
{
	/**
	 * Zero or less means no earlier sync, so every row is read. Otherwise only rows with
	 * modifiedHH above this value are read.
	 */
	protected long m_lLastSyncTime = 0;
	private boolean m_bRereadHH = false;
	private boolean DEBUG_SEND_ALL_PACKETS = false;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidH = null;
	private Cursor m_cursorRecordsT = null;
	private Cursor m_cursorRecordsM = null;
	private Cursor m_cursorRecordsH = null;
	private ClxSimpleDateFormat m_dtfmtCL = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Fills m_sData for each requested field from one task row. Column 0 is the row id, 17 the
	 * wireless id, 1 the name, 9 the categories, and 15 and 16 the linking info. Always returns
	 * true. It writes a wirelessID back to the task when one is missing.
	 */
	public boolean getToDo(Cursor record, ArrayList<FieldInfo> aFields)
	{
		int                   i = 0;
		FieldInfo             fiCur = null;
		long                  lRow = -1;
		String                sRecordID = null;
		String                sName = null;
		String                sMultiCategory = null;
		Calendar              calDate = Calendar.getInstance();
		Date                  dtData = null;
		long                  lDate = 0;
		boolean               bAdded = false;
		
		// The noon check below reads the hour in UTC, not in the device zone.
		calDate.setTimeZone(TimeZone.getTimeZone("UTC"));

		lRow = record.getLong(0);

		sRecordID = record.getString(17);
		// A null and an empty id both count as new. The record is sent as "add" and the generated
		// id is stored at the end.
		if(sRecordID == null || sRecordID.length() == 0)
		{
			// no wireless id yet, it is stored after the fields are filled
			sRecordID = Helper.generatePPPID();
			bAdded = true;
		}

		sName          = record.getString(1);
		sMultiCategory = record.getString(9);

		long lDueDate = record.getLong(8);
		long lIsTask  = record.getLong(8);
		
		String sXML                 = null;
		String sPhoneXML            = null;
	    String sEmailXML            = null;
	    // Names, phones and emails are joined in the same contact order, so the i-th entry of each
	    // list belongs to the same contact. For example, two contacts give "A,B". With no
	    // contacts, all three strings stay null.
	    Record.Contact[] aContacts = Record.getLinkingInfo(record.getString(16), record.getString(15));
	    if(aContacts != null && aContacts.length > 0)
	    {
	    	int iCount = aContacts.length;
	    	sXML = "";
	    	sPhoneXML = "";
	    	sEmailXML = "";
	    	for(i = 0; i < iCount; i++)
	    	{
	    		if(i>0)
	    		{
	    			sXML += ",";
	    			sPhoneXML += ",";
	    			sEmailXML += ",";
	    		}
	    		sXML += aContacts[i].sName;
	    		sPhoneXML += aContacts[i].sPhone;
	    		sEmailXML += aContacts[i].sEmail;
	    	}
	    }

		// The order of branches matters. Types 6 and 7 are checked first, then the specific field
		// IDs, then the generic per-type conversions. A field ID handled above never reaches the
		// type-based reads below.
		for(i = 0; i < aFields.size(); i++)
		{
			fiCur = (FieldInfo) aFields.get(i);
			if(fiCur.m_iFieldType == 6)
			{
				// Flag 1 asks for the local row id. Any other flag gets the wireless id.
				if(fiCur.m_iFlag == 1)
					fiCur.m_sData = Long.toString(lRow);
				else
					fiCur.m_sData = sRecordID;
			}
			else if(fiCur.m_iFieldType == 7)
			{
				if(bAdded)
					fiCur.m_sData = "add";
				else
					fiCur.m_sData = "update";
			}
			else if(fiCur.m_lFieldID == 100001)
			{
				if(lDueDate <= 0)
					fiCur.m_sData = "0";
				else
					fiCur.m_sData = "1";
			}
			else if(fiCur.m_lFieldID == 100002)
			{
				if(lIsTask <= 0)
					fiCur.m_sData = "0";
				else
					fiCur.m_sData = "1";
			}
			else if(fiCur.m_lFieldID == 100003) // Priority
			{
				// This sends the highest priority value, not the record's own priority.
				fiCur.m_sData = Integer.toString(CL_Tables.Tasks.getMaxPriority());
			}
			else if(fiCur.m_lFieldID == 8)
			{
				lDate = record.getLong((int)fiCur.m_lFieldID);
				// A date of zero or less leaves m_sData untouched, so the field keeps whatever it
				// held before this call.
				if(lDate > 0)
				{
					if(fiCur.m_iFieldType == 4)
						fiCur.m_sData = Helper.ConvertDate(new Date(lDate), 4, false);
					else if(fiCur.m_iFieldType == 3)
						fiCur.m_sData = Helper.ConvertDate(new Date(lDate), 3, false);
				}
			}
			else if(fiCur.m_lFieldID == 9)
			{
				fiCur.m_sData = normalizeCategoryForWifi(sMultiCategory);
			}
			else if(fiCur.m_lFieldID == 100004)
			{
				fiCur.m_sData = getCategoryColor(sMultiCategory);
			}
			else if(fiCur.m_lFieldID == 100005)
			{
				fiCur.m_sData = getCategoryIndex(sMultiCategory);
			}
			else if(fiCur.m_lFieldID == 100007) // linked contact names
				fiCur.m_sData = sXML;
			else if(fiCur.m_lFieldID == 100008)
				fiCur.m_sData = sPhoneXML;
			else if(fiCur.m_lFieldID == 100009)
				fiCur.m_sData = sEmailXML;
			else if(fiCur.m_lFieldID == 4 || fiCur.m_lFieldID == 13 || fiCur.m_lFieldID == 22)
			{
				// a time of noon is sent as midnight
				calDate.setTimeInMillis(record.getLong((int)fiCur.m_lFieldID));
				// Only the hour is cleared, so 12:30 UTC becomes 00:30 UTC on the same day. Other
				// hours pass unchanged. A field type other than 3 or 4 leaves m_sData as it was.
				if(calDate.get(Calendar.HOUR_OF_DAY) == 12)
					calDate.set(Calendar.HOUR_OF_DAY, 0);

				if(fiCur.m_iFieldType == 3)
					fiCur.m_sData = Helper.ConvertDate(calDate, 3);
				else if(fiCur.m_iFieldType == 4)
					fiCur.m_sData = Helper.ConvertDate(calDate, 4);
			}
			else if(fiCur.m_lFieldID == 100035)
			{
				fiCur.m_sData = getAttachmentsJSON(3, lRow);
			}
			else if(fiCur.m_iFieldType == 11)
			{
				fiCur.m_sData = Integer.toString(record.getInt((int)fiCur.m_lFieldID));
			}
			else if(fiCur.m_iFieldType == 0)
			{
				// IDs below 100000 are cursor column indexes. A higher ID with type 0 that no
				// branch above handled keeps its previous m_sData.
				if(fiCur.m_lFieldID < 100000)
					fiCur.m_sData = record.getString((int)fiCur.m_lFieldID);
			}
			else if(fiCur.m_iFieldType == 3)
			{
				lDate = record.getLong((int)fiCur.m_lFieldID);
				// There is no zero check here, unlike field 8. A stored 0 is converted like any
				// other value.
				fiCur.m_sData = Helper.ConvertDate(new Date(lDate), 3, false);
			}
			else if(fiCur.m_iFieldType == 4)
			{
				lDate = record.getLong((int)fiCur.m_lFieldID);
				fiCur.m_sData = Helper.ConvertDate(new Date(lDate), 4, false);
			}
			else if(fiCur.m_iFieldType == 9)
			{
				dtData = new Date(record.getLong((int)fiCur.m_lFieldID));
				fiCur.m_sData = m_dtfmtCL.format(dtData);
			}
		}

		// The write-back happens after the loop, so the id stored is the same one placed in the
		// fields. On the next read the stored id is found and the record is reported as "update".
		if(bAdded)
		{
			// store the newly generated wireless id
			ContentValues cv = new ContentValues();
			cv.put("wirelessID", sRecordID);
	        App.DB.updateTask(lRow, cv);
		} // if this record was added without a recordid

		Log.d("PPPSync", "getNextToDo() returning " + sName);
		return true;
	} // getToDo(Cursor record, ArrayList<FieldInfo> aFields)

	/**
	 * Passing 0 and 0 means no limit clause.
	 */
	public boolean getNextToDoId(boolean bFirst, ArrayList<FieldInfo> aFields)
	{
		return getNextToDoId(bFirst, aFields, 0, 0);
	}

	/**
	 * This is the short task listing: row id, modifiedHH, subject, due date and categories. The
	 * action is always "update" and no wireless id is generated. The first call must pass bFirst
	 * true, because m_cursorRecordsT starts null.
	 */
	public boolean getNextToDoId(boolean bFirst, ArrayList<FieldInfo> aFields, int iLimitOffset, int iLimitCount)
	{
		int             i = 0;
		FieldInfo       fiCur = null;
		long            lRow = -1;
		long            lModifiedHH = 0;
		String          sName = null;
		Calendar        calDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long            lDueDate = 0;
		String          sMultiCategory = null;
		Date            dtData = null;
		String          sWhere = null;
		String []       sWhereArgs = null;
		String          sLimit = null;
		boolean         bRet = false;
		String []       sFields = { "_id", // 0
			"modifiedHH", // 1
			"subject", // 2
			"startTimestamp", // 3
			"multiCategory", // 4
			};
		
		if(bFirst == true)
		{
    		if(DEBUG_SEND_ALL_PACKETS || m_lLastSyncTime <= 0 || m_bRereadHH == true)
    		{
    			// if we have never synced before, get everything
    			sWhere = null;
        		sWhereArgs = null;
    		}
    		else
    		{
    			sWhere = "modifiedHH>?";
        		// The comparison is strictly greater, so a row whose modifiedHH equals the last
        		// sync time is not returned again.
        		sWhereArgs = new String[] { Long.toString(m_lLastSyncTime) };
    		}
    		
    		// This is the SQLite "offset,count" form: offset 50 and count 25 give "50,25", which
    		// covers rows 51 to 75. Offset 50 with count 0 gives "50,0", which returns no rows.
    		if(iLimitOffset > 0 || iLimitCount > 0)
    		{
    			sLimit = iLimitOffset + "," + iLimitCount;
    		}
    		else
    		{
    			sLimit = null;
    		}
			// Rows are ordered by modifiedHH, so older changes come first.
			m_cursorRecordsT = App.DB.getTasks(sFields, sWhere, sWhereArgs, "modifiedHH", sLimit);
    		bRet = m_cursorRecordsT.moveToFirst();
		}
		else
		{
			bRet = m_cursorRecordsT.moveToNext();
		}

		if(bRet == false)
			return false;

		lRow = m_cursorRecordsT.getLong(0);
		lModifiedHH = m_cursorRecordsT.getLong(1);
		sName          = m_cursorRecordsT.getString(2);
		lDueDate       = m_cursorRecordsT.getLong(3);
		sMultiCategory = m_cursorRecordsT.getString(4);
		
		// The due date is reduced to hour 0 in UTC. Minutes and seconds are kept, so 12:15 UTC
		// becomes 00:15 UTC.
		calDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDueDate));
		calDate.set(Calendar.HOUR_OF_DAY, 0);
		lDueDate = calDate.getTimeInMillis();
		
		for(i = 0; i < aFields.size(); i++)
		{
			fiCur = (FieldInfo) aFields.get(i);
			if(fiCur.m_iFieldType == 6)
				fiCur.m_sData = Long.toString(lRow);
			else if(fiCur.m_iFieldType == 7)
				fiCur.m_sData = "update";
			else if(fiCur.m_lFieldID == 18)
			{
				dtData = new Date(lModifiedHH);
				fiCur.m_sData = m_dtfmtCL.format(dtData);
			}
			else if(fiCur.m_lFieldID == 1)
				fiCur.m_sData = sName;
			else if(fiCur.m_lFieldID == 4 && fiCur.m_iFieldType == 3)
				fiCur.m_sData = Helper.ConvertDate(new Date(lDueDate), 3, true);
			else if(fiCur.m_lFieldID == 4 && fiCur.m_iFieldType == 4)
				fiCur.m_sData = Helper.ConvertDate(new Date(lDueDate), 4, true);
			else if(fiCur.m_lFieldID == 9)
			{
				fiCur.m_sData = normalizeCategoryForWifi(sMultiCategory);
			}
		}
		
		return true;
	} // getNextToDoId(boolean bFirst, ArrayList<FieldInfo> aFields, int iLimitOffset, int iLimitCount)

	public boolean getNextMemo(boolean bFirst, ArrayList<FieldInfo> aFields)
	{
		return getNextMemo(bFirst, aFields, 0, 0);
	}

	/**
	 * Sends full memo rows, skipping any id already in m_mapSyncedAutoidM. It returns false once
	 * the cursor runs out. The first call must pass bFirst true.
	 */
	public boolean getNextMemo(boolean bFirst, ArrayList<FieldInfo> aFields, int iLimitOffset, int iLimitCount)
	{
		boolean bRet = false;
		String  sWhere = null;
		String []       sWhereArgs = null;
		String          sLimit = null;

		if(bFirst == true)
		{
    		if(DEBUG_SEND_ALL_PACKETS || m_lLastSyncTime <= 0 || m_bRereadHH == true)
    		{
    			// if we have never synced before, get everything
    			sWhere = null;
        		sWhereArgs = null;
    		}
    		else
    		{
    			sWhere = "modifiedHH>?";
        		sWhereArgs = new String[] { Long.toString(m_lLastSyncTime) };
    		}
    		
    		if(iLimitOffset > 0 || iLimitCount > 0)
    		{
    			sLimit = iLimitOffset + "," + iLimitCount;
    		}
    		else
    		{
    			sLimit = null;
    		}
			m_cursorRecordsM = App.DB.getMemos(CL_Tables.Memos.MEMOS_FIELDS_ALL, sWhere, sWhereArgs, "modifiedHH", sLimit);
    		bRet = m_cursorRecordsM.moveToFirst();
		}
		else
		{
			bRet = m_cursorRecordsM.moveToNext();
		}

		// Progress is reported before already-synced rows are skipped, so the shown position can
		// lag the row that is returned.
		if(m_cursorRecordsM != null)
			updateDisplay(10, m_cursorRecordsM.getPosition(), m_cursorRecordsM.getCount());
		
		// skip records that were already synced
    	while(bRet == true && m_mapSyncedAutoidM.containsKey(m_cursorRecordsM.getLong(0)) == true)
		{
			bRet = m_cursorRecordsM.moveToNext();
		}
		
		if(bRet == true)
			bRet = getMemo(m_cursorRecordsM, aFields);

		return bRet;
	}
	
	/**
	 * The cursor is opened and closed here. Returns false when no memo with this id exists.
	 */
	public boolean getMemo(long lMemoID, ArrayList<FieldInfo> aFields)
	{
		Cursor	recMemo = null;
		boolean bRet    = false;
		
		recMemo = App.DB.getMemo(lMemoID);
		if(recMemo != null)
		{
			bRet = recMemo.moveToFirst();
		}
		
		if(bRet == true)
		{
			bRet = getMemo(recMemo, aFields);
		}
		
		if(recMemo != null)
			recMemo.close();
		
		return bRet;
	} // getMemo(long lMemoID, ArrayList<FieldInfo> aFields)

	/**
	 * Column 0 is the row id, 6 the wireless id, 3 the note and 4 the categories. Always returns
	 * true. It writes a wirelessID back when one is missing.
	 */
	public boolean getMemo(Cursor record, ArrayList<FieldInfo> aFields)
	{
		int             i = 0;
		FieldInfo       fiCur = null;
		long            lRow = -1;
		String          sName = null;
		String          sMultiCategory = null;
		Date            dtData = null;
		boolean         bAdded = false;
		
		lRow = record.getLong(0);

		String sRecordID = record.getString(6);
		if(sRecordID == null || sRecordID.length() == 0)
		{
			// no wireless id yet, it is stored after the fields are filled
			sRecordID = Helper.generatePPPID();
			bAdded = true;
		}
		
		sName = record.getString(3);
		// The shortened name is only used in the log line below. A 50-character note logs as its
		// first 40 characters plus "...", which is 43 characters.
		if(sName != null && sName.length() > 40)
			sName = sName.substring(0, 40) + "...";
		sMultiCategory = record.getString(4);

		for(i = 0; i < aFields.size(); i++)
		{
			fiCur = (FieldInfo) aFields.get(i);
			if(fiCur.m_iFieldType == 6)
			{
				if(fiCur.m_iFlag == 1)
					fiCur.m_sData = Long.toString(lRow);
				else
					fiCur.m_sData = sRecordID;
			}
			else if(fiCur.m_iFieldType == 7)
			{
				if(bAdded)
					fiCur.m_sData = "add";
				else
					fiCur.m_sData = "update";
			}
			else if(fiCur.m_lFieldID == 4)
			{
				fiCur.m_sData = normalizeCategoryForWifi(sMultiCategory);
			}
			else if(fiCur.m_lFieldID == 100004)
			{
				fiCur.m_sData = getCategoryColor(sMultiCategory);
			}
			else if(fiCur.m_lFieldID == 100005)
			{
				fiCur.m_sData = getCategoryIndex(sMultiCategory);
			}
			else if(fiCur.m_lFieldID == 100035)
			{
				fiCur.m_sData = getAttachmentsJSON(4, lRow);
			}
			else if(fiCur.m_iFieldType == 0)
			{
				if(fiCur.m_lFieldID < 100000)
					fiCur.m_sData = record.getString((int)fiCur.m_lFieldID);
			}
			else if(fiCur.m_iFieldType == 9)
			{
				dtData = new Date(record.getLong((int)fiCur.m_lFieldID));
				fiCur.m_sData = m_dtfmtCL.format(dtData);
			}
		}

		if(bAdded)
		{
			// store the newly generated wireless id
			ContentValues cv = new ContentValues();
			cv.put("wirelessID", sRecordID);
	        App.DB.updateMemo(lRow, cv);
		} // if this record was added without a recordid

		Log.d("PPPSync", "getNextMemo() returning " + sName);
		return true;
	} // getMemo(Cursor record, ArrayList<FieldInfo> aFields)

	public boolean getNextMemoId(boolean bFirst, ArrayList<FieldInfo> aFields)
	{
		return getNextMemoId(bFirst, aFields, 0, 0);
	}
	
	/**
	 * This shares m_cursorRecordsM with getNextMemo. A bFirst call here replaces that cursor, and
	 * later bFirst false calls to either method advance the same one.
	 */
	public boolean getNextMemoId(boolean bFirst, ArrayList<FieldInfo> aFields, int iLimitOffset, int iLimitCount)
	{
		int             i = 0;
		FieldInfo       fiCur = null;
		long            lRow = -1;
		long            lModifiedHH = 0;
		String          sName = null;
		String          sMultiCategory = null;
		Date            dtData = null;
		String          sWhere = null;
		String []       sWhereArgs = null;
		String          sLimit = null;
		boolean         bRet = false;
		String []       sFields = { "_id", // 0
			"modifiedHH", // 1
			"note", // 2
			"multiCategory", // 3
			};
		
		if(bFirst == true)
		{
    		if(DEBUG_SEND_ALL_PACKETS || m_lLastSyncTime <= 0 || m_bRereadHH == true)
    		{
    			// if we have never synced before, get everything
    			sWhere = null;
        		sWhereArgs = null;
    		}
    		else
    		{
    			sWhere = "modifiedHH>?";
        		sWhereArgs = new String[] { Long.toString(m_lLastSyncTime) };
    		}
    		
    		if(iLimitOffset > 0 || iLimitCount > 0)
    		{
    			sLimit = iLimitOffset + "," + iLimitCount;
    		}
    		else
    		{
    			sLimit = null;
    		}
			m_cursorRecordsM = App.DB.getMemos(sFields, sWhere, sWhereArgs, "modifiedHH", sLimit);
    		bRet = m_cursorRecordsM.moveToFirst();
		}
		else
		{
			bRet = m_cursorRecordsM.moveToNext();
		}

		if(bRet == false)
			return false;

		lRow           = m_cursorRecordsM.getLong(0);
		lModifiedHH    = m_cursorRecordsM.getLong(1);
		sName          = m_cursorRecordsM.getString(2);
		sMultiCategory = m_cursorRecordsM.getString(3);

		// Listings send at most the first 20 characters of the note, with no ellipsis. A
		// 30-character note becomes its first 20.
		if(sName != null)
		{
			if(sName.length() > 20)
				sName = sName.substring(0, 20);
		}

		for(i = 0; i < aFields.size(); i++)
		{
			fiCur = (FieldInfo)aFields.get(i);
			// In the memo listing, field 7 carries modifiedHH, field 3 the shortened note and
			// field 4 the categories.
			if(fiCur.m_iFieldType == 6)
				fiCur.m_sData = Long.toString(lRow);
			else if(fiCur.m_iFieldType == 7)
				fiCur.m_sData = "update";
			else if(fiCur.m_lFieldID == 7)
			{
				dtData = new Date(lModifiedHH);
				fiCur.m_sData = m_dtfmtCL.format(dtData);
			}
			else if(fiCur.m_lFieldID == 3)
				fiCur.m_sData = sName;
			else if(fiCur.m_lFieldID == 4)
				fiCur.m_sData = normalizeCategoryForWifi(sMultiCategory);
		}

		return true;
	}
	
	public boolean getHistory(long lHistoryID, ArrayList<FieldInfo> aFields)
	{
		Cursor	recHistory = null;
		boolean bRet       = false;
		
		recHistory = History.getRecord(lHistoryID);
		if(recHistory != null)
		{
			bRet = recHistory.moveToFirst();
		}
		
		if(bRet == true)
		{
			bRet = getHistory(recHistory, aFields);
		}
		
		if(recHistory != null)
			recHistory.close();
		
		return bRet;
	} // getHistory(long lHistoryID, ArrayList<FieldInfo> aFields)

	/**
	 * Column 0 is the row id, 1 the wireless id, 9 the name, 3 the categories, and 12 and 13 the
	 * linking info. Always returns true. It writes a wirelessID back when one is missing.
	 */
	public boolean getHistory(Cursor record, ArrayList<FieldInfo> aFields)
	{
		int             i = 0;
		FieldInfo       fiCur = null;
		long            lRow = -1;
		String          sName = null;
		Calendar        calDate = Calendar.getInstance();
		String          sMultiCategory = null;
		Date            dtData = null;
		boolean         bAdded = false;
		
		calDate.setTimeZone(TimeZone.getTimeZone("UTC"));

		lRow = record.getLong(0);

		String sRecordID = record.getString(1);
		if(sRecordID == null || sRecordID.length() == 0)
		{
			// no wireless id yet, it is stored after the fields are filled
			sRecordID = Helper.generatePPPID();
			bAdded = true;
		}
		
		sName          = record.getString(9);
		sMultiCategory = record.getString(3);

		String sXML                 = null;
		String sPhoneXML            = null;
	    String sEmailXML            = null;
	    Record.Contact[] aContacts = Record.getLinkingInfo(record.getString(13), record.getString(12));
	    if(aContacts != null && aContacts.length > 0)
	    {
	    	int iCount = aContacts.length;
	    	sXML = "";
	    	sPhoneXML = "";
	    	sEmailXML = "";
	    	for(i = 0; i < iCount; i++)
	    	{
	    		if(i>0)
	    		{
	    			sXML += ",";
	    			sPhoneXML += ",";
	    			sEmailXML += ",";
	    		}
	    		sXML += aContacts[i].sName;
	    		sPhoneXML += aContacts[i].sPhone;
	    		sEmailXML += aContacts[i].sEmail;
	    	}
	    }

	    for(i = 0; i < aFields.size(); i++)
		{
			fiCur = (FieldInfo)aFields.get(i);
			if(fiCur.m_iFieldType == 6)
			{
				if(fiCur.m_iFlag == 1)
					fiCur.m_sData = Long.toString(lRow);
				else
					fiCur.m_sData = sRecordID;
			}
			else if(fiCur.m_iFieldType == 7)
			{
				if(bAdded)
					fiCur.m_sData = "add";
				else
					fiCur.m_sData = "update";
			}
			else if(fiCur.m_lFieldID == 3)
			{
				fiCur.m_sData = normalizeCategoryForWifi(sMultiCategory);
			}
			else if(fiCur.m_lFieldID == 100004)
			{
				fiCur.m_sData = getCategoryColor(sMultiCategory);
			}
			else if(fiCur.m_lFieldID == 100005)
			{
				fiCur.m_sData = getCategoryIndex(sMultiCategory);
			}
			else if(fiCur.m_lFieldID == 100007) // linked contact names
				fiCur.m_sData = sXML;
			else if(fiCur.m_lFieldID == 100008)
				fiCur.m_sData = sPhoneXML;
			else if(fiCur.m_lFieldID == 100009)
				fiCur.m_sData = sEmailXML;
			else if(fiCur.m_lFieldID == 100035)
			{
				fiCur.m_sData = getAttachmentsJSON(7, lRow);
			}
			else if(fiCur.m_iFieldType == 11)
			{
				fiCur.m_sData = Integer.toString(record.getInt((int)fiCur.m_lFieldID));
			}
			else if(fiCur.m_iFieldType == 0)
			{
				if(fiCur.m_lFieldID < 100000)
					fiCur.m_sData = record.getString((int)fiCur.m_lFieldID);
			}
			else if(fiCur.m_iFieldType == 9)
			{
				dtData = new Date(record.getLong((int)fiCur.m_lFieldID));
				fiCur.m_sData = m_dtfmtCL.format(dtData);
			}
		}

		if(bAdded)
		{
			// store the newly generated wireless id
			ContentValues cv = new ContentValues();
			cv.put("wirelessID", sRecordID);
	        History.update(lRow, cv);
		} // if this record was added without a recordid

		Log.d("PPPSync", "getHistory() returning " + sName);
		return true;
	} // getHistory(Cursor record, ArrayList<FieldInfo> aFields)

	public boolean getNextHistoryId(boolean bFirst, ArrayList<FieldInfo> aFields)
	{
		return getNextHistoryId(bFirst, aFields, 0, 0);
	}

	/**
	 * This is the short history listing. Field 5 is modifiedHH, 9 the subject, 6 timeStamp, 11 the
	 * type column and 3 the categories. It shares m_cursorRecordsH with getNextHistory.
	 */
	public boolean getNextHistoryId(boolean bFirst, ArrayList<FieldInfo> aFields, int iLimitOffset, int iLimitCount)
	{
		int             i = 0;
		FieldInfo       fiCur = null;
		long            lRow = -1;
		long            lModifiedHH = 0;
		String          sName = null;
		long            lDueDate = 0;
		String          sMultiCategory = null;
		long            lIsTask = 0;
		Date            dtData = null;
		String          sWhere = null;
		String []       sWhereArgs = null;
		String          sLimit = null;
		boolean         bRet = false;
		String []       sFields = { "_id", // 0
			"modifiedHH", // 1
			"subject", // 2
			"timeStamp", // 3
			"type", // 4
			"multiCategory", // 5
			};
		
		if(bFirst == true)
		{
    		if(DEBUG_SEND_ALL_PACKETS || m_lLastSyncTime <= 0 || m_bRereadHH == true)
    		{
    			// if we have never synced before, get everything
    			sWhere = null;
        		sWhereArgs = null;
    		}
    		else
    		{
    			sWhere = "modifiedHH>?";
        		sWhereArgs = new String[] { Long.toString(m_lLastSyncTime) };
    		}
    		
    		if(iLimitOffset > 0 || iLimitCount > 0)
    		{
    			sLimit = iLimitOffset + "," + iLimitCount;
    		}
    		else
    		{
    			sLimit = null;
    		}
			m_cursorRecordsH = History.getHistory(sFields, sWhere, sWhereArgs, "modifiedHH", sLimit);
    		bRet = m_cursorRecordsH.moveToFirst();
		}
		else
		{
			bRet = m_cursorRecordsH.moveToNext();
		}

		if(bRet == false)
			return false;

		lRow           = m_cursorRecordsH.getLong(0);
		lModifiedHH    = m_cursorRecordsH.getLong(1);
		sName          = m_cursorRecordsH.getString(2);
		lDueDate       = m_cursorRecordsH.getLong(3);
		lIsTask        = m_cursorRecordsH.getInt(4);
		sMultiCategory = m_cursorRecordsH.getString(5);
		
		for(i = 0; i < aFields.size(); i++)
		{
			fiCur = (FieldInfo)aFields.get(i);
			if(fiCur.m_iFieldType == 6)
				fiCur.m_sData = Long.toString(lRow);
			else if(fiCur.m_iFieldType == 7)
				fiCur.m_sData = "update";
			else if(fiCur.m_lFieldID == 5)
			{
				dtData = new Date(lModifiedHH);
				fiCur.m_sData = m_dtfmtCL.format(dtData);
			}
			else if(fiCur.m_lFieldID == 9)
				fiCur.m_sData = sName;
			else if(fiCur.m_lFieldID == 6)
			{
				// timeStamp is formatted with m_dtfmtCL here, not with ConvertDate.
				dtData = new Date(lDueDate);
				fiCur.m_sData = m_dtfmtCL.format(dtData);
			}
			else if(fiCur.m_lFieldID == 11)
				fiCur.m_sData = Integer.toString((int)lIsTask);
			else if(fiCur.m_lFieldID == 3)
				fiCur.m_sData = normalizeCategoryForWifi(sMultiCategory);
		}
		
		return true;
	} // getNextHistoryId(boolean bFirst, ArrayList<FieldInfo> aFields, int iLimitOffset, int iLimitCount)
	
	public boolean getNextHistory(boolean bFirst, ArrayList<FieldInfo> aFields)
	{
		return getNextHistory(bFirst, aFields, 0, 0);
	}

	/**
	 * Sends full history rows, skipping any id already in m_mapSyncedAutoidH. Progress is reported
	 * with code 11. The first call must pass bFirst true.
	 */
	public boolean getNextHistory(boolean bFirst, ArrayList<FieldInfo> aFields, int iLimitOffset, int iLimitCount)
	{
		boolean bRet = false;
		String  sWhere = null;
		String []       sWhereArgs = null;
		String          sLimit = null;

		if(bFirst == true)
		{
    		if(DEBUG_SEND_ALL_PACKETS || m_lLastSyncTime <= 0 || m_bRereadHH == true)
    		{
    			// if we have never synced before, get everything
    			sWhere = null;
        		sWhereArgs = null;
    		}
    		else
    		{
    			sWhere = "modifiedHH>?";
        		sWhereArgs = new String[] { Long.toString(m_lLastSyncTime) };
    		}
    		
    		if(iLimitOffset > 0 || iLimitCount > 0)
    		{
    			sLimit = iLimitOffset + "," + iLimitCount;
    		}
    		else
    		{
    			sLimit = null;
    		}
			m_cursorRecordsH = History.getHistory(History.FIELDS_ALL, sWhere, sWhereArgs, "modifiedHH", sLimit);
    		bRet = m_cursorRecordsH.moveToFirst();
		}
		else
		{
			bRet = m_cursorRecordsH.moveToNext();
		}

		if(m_cursorRecordsH != null)
			updateDisplay(11, m_cursorRecordsH.getPosition(), m_cursorRecordsH.getCount());
		
		// skip records that were already synced
    	while(bRet == true && m_mapSyncedAutoidH.containsKey(m_cursorRecordsH.getLong(0)) == true)
		{
			bRet = m_cursorRecordsH.moveToNext();
		}
		
		if(bRet == true)
			bRet = getHistory(m_cursorRecordsH, aFields);

		return bRet;
	} // getNextHistory(boolean bFirst, ArrayList<FieldInfo> aFields, int iLimitOffset, int iLimitCount)

} // class PPPSync
