package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

//================================================================================================
//================================================================================================
public class CloudSync
{
	/**
	 * These static maps pair a partner field name with the cursor column index read for it. Each
	 * getX method walks one map, so the JSON keys come from the map and not from the database.
	 */
	static private Hashtable<String, Short> m_sMapY = null;
	static private Hashtable<String, Short> m_sMapM = null;
	static private Hashtable<String, Short> m_sMapH = null;
	static private Hashtable<String, Short> m_sMapD = null;
	static private Hashtable<String, Short> m_sMapT = null;
	static private Hashtable<String, Short> m_sMapA = null;
    /**
     * Each slot holds the modifiedHH value that the filtered queries compare against.
     */
    static private long[]          m_lastSyncTime = null;
	
    private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidH = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidY = null;
    
    private ArrayList<String>       m_listPictures      = null;
    
    private boolean                 m_bRereadHH = false;

    private Cursor                  m_cursorRecordsM   = null;
    private Cursor                  m_cursorRecordsH   = null;
    private Cursor                  m_cursorRecordsY   = null;
    
    //============================================================================================
    /**
     * @param bInit : true to restart the get from the first record
     * @return the JSONObject for the record, or null if no more records
     */
    private JSONObject getNextMemo(boolean bInit)
    {
    	JSONObject jsonMemo = null;
    	boolean    bHasRecords = false;
    	
    	if (bInit == true)
    	{
    	    String   strWhere                = null;
    	    String[] astrArgs                = null;
    		// Slot 3 of m_lastSyncTime is the memo sync point. History uses slot 4 and categories
    		// slot 5.
    		long     lastSyncTime            = m_lastSyncTime[3];
    		
            //Check if we have a date so we don't download all the records
            if (lastSyncTime > 0 && !m_bRereadHH)
            {
            	strWhere = "modifiedHH>?";
                astrArgs = new String[1];                               
                astrArgs[0] = Long.toString(lastSyncTime);
            }

    		// The cursor stays open in m_cursorRecordsM between calls. It is not closed in this
    		// method.
    		m_cursorRecordsM = App.DB.getMemos(CL_Tables.Memos.MEMOS_FIELDS_ALL, strWhere, astrArgs, "modifiedHH", null);
        	bHasRecords = m_cursorRecordsM.moveToFirst();
    	}
    	else
    	{
    		// The cursor opened by a bInit call is reused. A call with bInit false must come after
    		// one with bInit true.
    		bHasRecords = m_cursorRecordsM.moveToNext();
    	}
    	
    	// Progress is reported before the skip loop, so it shows the position reached by
    	// moveToFirst or moveToNext, not the row finally returned.
    	if (m_cursorRecordsM != null)
        	updateDisplay(11, m_cursorRecordsM.getPosition(), m_cursorRecordsM.getCount());
    	
		//Loop until we are at the last record or we find a record that is not synced
		while (bHasRecords == true)
		{
			// Column 0 is the autoID. Records already in m_mapSyncedAutoidM are passed over, so
			// one call can advance the cursor several rows. The cursor is left on the returned
			// row, and the next call's moveToNext starts after it.
			long autoID = m_cursorRecordsM.getLong(0);
			if (m_mapSyncedAutoidM.containsKey(autoID) == false)
			  break;
			bHasRecords = m_cursorRecordsM.moveToNext();
		}
			
    	if (bHasRecords == true)
    	  jsonMemo = getMemo(m_cursorRecordsM);
    	
    	return jsonMemo;
    }
    
    //============================================================================================
    /**
     * @param bInit : true to restart the get from the first record
     * @return the JSONObject for the record, or null if no more records
     */
    private JSONObject getNextHistory(boolean bInit)
    {
    	JSONObject jsonHistory = null;
    	boolean    bHasRecords = false;
    	
    	if (bInit == true)
    	{
    	    String   strWhere                = null;
    	    String[] astrArgs                = null;
    		long     lastSyncTime            = m_lastSyncTime[4];
    		
            //Check if we have a date so we don't download all the records
            if (lastSyncTime > 0 && !m_bRereadHH)
            {
            	strWhere = "modifiedHH>?";
                astrArgs = new String[1];                               
                astrArgs[0] = Long.toString(lastSyncTime);
            }

    		m_cursorRecordsH = History.getHistory(History.FIELDS_ALL, strWhere, astrArgs, "modifiedHH", null);
        	bHasRecords = m_cursorRecordsH.moveToFirst();
    	}
    	else
    	{
    		bHasRecords = m_cursorRecordsH.moveToNext();
    	}
    	
    	if (m_cursorRecordsH != null)
    		updateDisplay(12, m_cursorRecordsH.getPosition(), m_cursorRecordsH.getCount());

		//Loop until we are at the last record or we find a record that is not synced
		while (bHasRecords == true)
		{
			// Column 0 is the autoID, checked against m_mapSyncedAutoidH. The rule is the same as
			// in getNextMemo.
			long autoID = m_cursorRecordsH.getLong(0);
			if (m_mapSyncedAutoidH.containsKey(autoID) == false)
			  break;
			bHasRecords = m_cursorRecordsH.moveToNext();
		}
			
    	if (bHasRecords == true)
    	  jsonHistory = getHistory(m_cursorRecordsH);
    	
    	return jsonHistory;
    }
    
    //============================================================================================
    /**
     * @param bInit : true to restart the get from the first record
     * @return the JSONObject for the record, or null if no more records
     */
    private JSONObject getNextCategory(boolean bInit)
    {
    	JSONObject jsonCat = null;
    	boolean    bHasRecords = false;
    	
    	if (bInit == true)
    	{
    	    String   strWhere                = null;
    	    String[] astrArgs                = null;
    		long     lastSyncTime            = m_lastSyncTime[5];
    		
            //Check if we have a date so we don't download all the records
            if (lastSyncTime > 0 && !m_bRereadHH)
            {
            	strWhere = "modifiedHH>?";
                astrArgs = new String[1];                               
                astrArgs[0] = Long.toString(lastSyncTime);
            }

            m_cursorRecordsY = App.DB.getCategoryCursor(0, CL_Tables.Categories.CATEGORIES_FIELDS_ALL, strWhere, astrArgs, "modifiedHH", false, false);
        	bHasRecords = m_cursorRecordsY.moveToFirst();
    	}
    	else
    	{
    		bHasRecords = m_cursorRecordsY.moveToNext();
    	}
    	
    	if (m_cursorRecordsY != null)
    		updateDisplay(13, m_cursorRecordsY.getPosition(), m_cursorRecordsY.getCount());

		//Loop until we are at the last record or we find a record that is not synced
		while (bHasRecords == true)
		{
			// Column 0 is the autoID, checked against m_mapSyncedAutoidY. The rule is the same as
			// in getNextMemo.
			long autoID = m_cursorRecordsY.getLong(0);
			if (m_mapSyncedAutoidY.containsKey(autoID) == false)
			  break;
			bHasRecords = m_cursorRecordsY.moveToNext();
		}
			
    	if (bHasRecords == true)
    	  jsonCat = getCategory(m_cursorRecordsY);
    	
    	return jsonCat;
    }
    
    //============================================================================================
    /**
     * Gets a contact
     */
	private JSONObject getContact(Cursor cursor)
	{
		JSONObject jsonContact = new JSONObject();
		boolean    bHasId      = true;
		
		// Column 129 holds the record's wireless ID. When it is empty, a random UUID is used for
		// this JSON and saved back to the row below, so the ID stays stable across later syncs.
		String wirelessId = cursor.getString(129);
		if (wirelessId == null || wirelessId.length() == 0)
		{
			wirelessId = UUID.randomUUID().toString();
			bHasId     = false;
		}
		
		try
		{
			jsonContact.put("Id", wirelessId);
			// Hashtable iteration order is unspecified, so fields may be visited in any order.
			// Each branch must therefore stand on its own.
			Iterator<Map.Entry<String, Short>> iter = m_sMapA.entrySet().iterator();
			while (iter.hasNext())
			{
				String partnerFieldName;
				Map.Entry<String, Short> entry = iter.next();
				partnerFieldName               = entry.getKey();
				short anyField                 = entry.getValue();
				
	    		// Columns 105 and 106 are date strings handled below. The other special columns
	    		// are 127 (categories), 103 (picture file), and 135 (linked contacts). All
	    		// remaining columns are copied as strings.
	    		if (anyField == 105 || anyField == 106)
	    		{
	        		String date = cursor.getString(anyField);
	        		// Only an 8-character value is reformatted, by inserting dashes after
	        		// positions 4 and 6, e.g. "12345678" becomes "1234-56-78". Any other value,
	        		// including null, is sent as "".
	        		if (date != null && date.length() == 8)
	        			date = date.subSequence(0, 4) + "-" + date.subSequence(4, 6) + "-" + date.subSequence(6, 8);
	        		else
	        			date = "";
	           		jsonContact.put(partnerFieldName, date);
	    		}	
	    		else if (anyField == 127)
	    		{
					String categories              = cursor.getString(anyField);
			        // Colors are computed from the raw category string, before its outer ';'
			        // separators are trimmed.
			        String categoryColors          = getCategoryColorList(categories);
			        jsonContact                    .put("CategoryColors", categoryColors);
					// Drops one leading and one trailing ';' and turns the inner ones into tabs,
					// e.g. ";Work;Home;" becomes "Work\tHome".
					if (categories.startsWith(";"))
						categories = categories.substring(1);
					if (categories.endsWith(";"))
						categories = categories.substring(0, categories.length()-1);
					categories = categories.replace(';', '\t');
	        		jsonContact.put(partnerFieldName, categories);
	    		}	
	    		else if (anyField == 103)
	    		{
	    			String pictureFileName = cursor.getString(anyField);
	    			
	    			if (pictureFileName != null && pictureFileName.length() > 0)
	    			{
	    				// The picture is not put in the JSON. It is queued as "id<TAB>filename" so
	    				// it can be matched to its record. The id used is the final one, which may
	    				// be the UUID just generated.
	    				pictureFileName = wirelessId + "\t" + pictureFileName;
	    				m_listPictures.add(pictureFileName);
	    			}
	    		}	
	    		else if (anyField == 135)
	    		{
	    			// This branch reads columns 135 and 134 together. It emits three tab-joined
	    			// lists whose entries line up by index: the i-th name, phone and email belong
	    			// to the same linked contact. If there are no linked contacts, no keys are
	    			// added.
	    			Record.Contact contacts[] = Record.getLinkingInfo(cursor.getString(135), cursor.getString(134));
	    			if (contacts != null && contacts.length > 0)
	    			{
	    				String strNames    = "";
	    				String strPhones   = "";
	    				String strEmails   = "";
	    				
	    				for (int i=0; i < contacts.length; i++)
	    				{
	    					if (i > 0)
	    					{
	    						strNames  += "\t";
	    						strPhones += "\t";
	    						strEmails += "\t";
	    					}
	    					
	    					strNames  += contacts[i].sName;
	    					strPhones += contacts[i].sPhone;
	    					strEmails += contacts[i].sEmail;
	    				}

	    				// Contacts use the Linked* key names, while events, tasks and history use
	    				// Contacts, Phones and Emails.
	    				jsonContact.put("LinkedContacts", strNames);
	    				jsonContact.put("LinkedPhones",   strPhones);
	    				jsonContact.put("LinkedEmails",   strEmails);
	    			}
	    		}
	    		else
	    		{
	    			String value = cursor.getString(anyField);
	    			jsonContact.put(partnerFieldName, value);
	    		}	
			}
			
		} 
		catch (JSONException e)
		{
			// On a JSON error the partly filled object is still returned.
			e.printStackTrace();
		}
		
		//If we generated a new ID then add it to the record
		if (bHasId == false)
		{
			ContentValues values = new ContentValues();	
			values.put("wirelessID", wirelessId);
			App.DB.updateContact(cursor.getLong(0), values);
		}
		
		Log.d("CloudSync", "getNext() returning " + cursor.getString(102));
		return jsonContact;
	}

    //============================================================================================
    /**
     * Gets a cal event
     */
	private JSONObject getEvent(Cursor cursor)
	{
		JSONObject jsonEvent                    = new JSONObject();
		String     partnerFieldName             = null;
		long       lMilisecondsAfter1970        = 0;
		boolean    bHasId                       = true;
		
		// Column 30 is the event's wireless ID. Column 5 equal to 1 marks an untimed event.
		String wirelessId = cursor.getString(30);
		boolean isAllEvent = cursor.getInt(5) == 1;
		if (wirelessId == null || wirelessId.length() == 0)
		{
			wirelessId = UUID.randomUUID().toString();
			bHasId     = false;
		}
		
		try
		{
			jsonEvent.put("Id", wirelessId);
			Iterator<Map.Entry<String, Short>> iter = m_sMapD.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, Short> entry = iter.next();
				partnerFieldName               = entry.getKey();
				short anyField                 = entry.getValue();
	    		
	    		if (anyField == 20 || anyField == 29)
	    		{
		    		lMilisecondsAfter1970 = cursor.getLong(anyField);
	    			
	    			//Untimed events are sent as their untimed midnight
	    			if (isAllEvent == true)
	    				lMilisecondsAfter1970 = Utility.getUntimedMidnight(lMilisecondsAfter1970);

		    		String date = DateToString(lMilisecondsAfter1970);
		    		jsonEvent.put(partnerFieldName, date);
	    		}
	    		else if (anyField == 3 || anyField == 4)
	    		{
	    			jsonEvent.put(partnerFieldName, DateToString(cursor.getLong(anyField)));
	    		}
	    		else if (anyField == 35)
	    		{
	    			String preference = cursor.getString(anyField);
	    			// Keeps only the first two tab-separated parts. With fewer than two parts, the
	    			// key is left out of the JSON altogether.
	    			String[] split = preference.split("\t");
	    			if (split.length >= 2)
	    			{
	    				preference = split[0] + "\t" + split[1];
	    				jsonEvent.put(partnerFieldName, preference);
	    			}
	    		}
	    		else if (anyField == 28)
	    		{
	    			// The parent is sent by its wireless ID (column 30 of the parent row), not by
	    			// its local autoID. If the parent row is missing or has no ID, the key is
	    			// omitted. The parent cursor is closed here because it is opened per record.
	    			long parentId = cursor.getLong(anyField);
	    			if (parentId > 0)
	    			{
		    			Cursor parentRecordsY = App.DB.getEvent(parentId);
		    			if (parentRecordsY != null)
		    			{
		    				if (parentRecordsY.moveToFirst() == true)
					        {
					        	String strWirelessID = parentRecordsY.getString(30);
			        			if (strWirelessID != "" && strWirelessID.length() > 0)
			        			{
					        		jsonEvent.put(partnerFieldName, strWirelessID);
			        			}
			        			else
			        			{
			                        Log.d("CloudSync", "ERROR: Unable to get wirelessId for autoId " + parentId);
			        			}
					        }
		    				parentRecordsY.close();
		    			}
	    			}
	    		}
	    		else if (anyField == 21)
	    		{
					String categories              = cursor.getString(anyField);
			        String categoryColors          = getCategoryColorList(categories);
			        jsonEvent                      .put("CategoryColors", categoryColors);
					if (categories.startsWith(";"))
						categories = categories.substring(1);
					if (categories.endsWith(";"))
						categories = categories.substring(0, categories.length()-1);
					categories = categories.replace(';', '\t');
	    			jsonEvent.put(partnerFieldName, categories);
	    		}	
	    		else if (anyField == 23)
	    		{
	    			Record.Contact contacts[] = Record.getLinkingInfo(cursor.getString(23), cursor.getString(22));
	    			if (contacts != null && contacts.length > 0)
	    			{
	    				String strNames    = "";
	    				String strPhones   = "";
	    				String strEmails   = "";
	    				
	    				for (int i=0; i < contacts.length; i++)
	    				{
	    					if (i > 0)
	    					{
	    						strNames  += "\t";
	    						strPhones += "\t";
	    						strEmails += "\t";
	    					}
	    					
	    					strNames  += contacts[i].sName;
	    					strPhones += contacts[i].sPhone;
	    					strEmails += contacts[i].sEmail;
	    				}

	    				jsonEvent.put("Contacts", strNames);
	    				jsonEvent.put("Phones", strPhones);
	    				jsonEvent.put("Emails", strEmails);
	    			}
	    		}
	    		else if (anyField == 11)
	    		{
	    			String recurrence = cursor.getString(11);
	    			RecurringHelper helper = new RecurringHelper(recurrence, 0L);
	    			// A recurrence end of -1 means none, and RecurrenceEnd is then sent as "". The
	    			// raw recurrence string is always sent alongside it.
	    			if (helper.m_lRecurrenceEndDate != -1)
	    			{
	    				String date = DateToString(helper.m_lRecurrenceEndDate);
	    				jsonEvent.put("RecurrenceEnd", date);
	    			}
	    			else
					{
	    				jsonEvent.put("RecurrenceEnd", "");
					}
	    			jsonEvent.put(partnerFieldName, recurrence);
	    		}
	    		else
	    		{
	    			String value = cursor.getString(anyField);
	    			jsonEvent.put(partnerFieldName, value);
	    		}	
			}
			
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		//If we generated a new ID then add it to the record
		if (bHasId == false)
		{
			ContentValues values = new ContentValues();	
			values.put("wirelessID", wirelessId);
			App.DB.updateEvent(cursor.getLong(0), values);
		}
		
		Log.d("CloudSync", "getNext() returning " + cursor.getString(1));
		return jsonEvent;
	}


    //============================================================================================
    /**
     * Gets a task
     */
	private JSONObject getTask(Cursor cursor)
	{
		JSONObject jsonTask         = new JSONObject();
		String     partnerFieldName = null;
		boolean    bHasId           = true;
		
		// Column 17 is the task's wireless ID.
		String wirelessId = cursor.getString(17);
		if (wirelessId == null || wirelessId.length() == 0)
		{
			wirelessId = UUID.randomUUID().toString();
			bHasId     = false;
		}
		
		try
		{
			jsonTask.put("Id", wirelessId);
			Iterator<Map.Entry<String, Short>> iter = m_sMapT.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, Short> entry = iter.next();
				partnerFieldName               = entry.getKey();
				short anyField                 = entry.getValue();
	    		
	    		// Column 8 uses the two-argument DateToString, while columns 4 and 13 use the
	    		// one-argument form.
	    		if (anyField == 8)
	    		{
	    			jsonTask.put(partnerFieldName, DateToString(cursor.getLong(anyField), true));
	    		}
	    		else if (anyField == 4 || anyField == 13)
	    		{
	    			jsonTask.put(partnerFieldName, DateToString(cursor.getLong(anyField)));
	    		}
	    		else if (anyField == 3)
	    		{
	    			int priority = cursor.getInt(anyField);
					jsonTask.put(partnerFieldName, priority);
					// MaxPriority goes out with every priority so the receiver can interpret the
					// priority value on the same scale.
					jsonTask.put("MaxPriority", CL_Tables.Tasks.getMaxPriority());
	    		}
	    		else if (anyField == 9)
	    		{
					String categories              = cursor.getString(anyField);
			        String categoryColors          = getCategoryColorList(categories);
					jsonTask                       .put("CategoryColors", categoryColors);
					if (categories.startsWith(";"))
						categories = categories.substring(1);
					if (categories.endsWith(";"))
						categories = categories.substring(0, categories.length()-1);
					categories = categories.replace(';', '\t');
	    			jsonTask.put(partnerFieldName, categories);
	    		}
	    		else if (anyField == 16)
	    		{
	    			Record.Contact contacts[] = Record.getLinkingInfo(cursor.getString(16), cursor.getString(15));
	    			if (contacts != null && contacts.length > 0)
	    			{
	    				String strNames    = "";
	    				String strPhones   = "";
	    				String strEmails   = "";
	    				
	    				for (int i=0; i < contacts.length; i++)
	    				{
	    					if (i > 0)
	    					{
	    						strNames  += "\t";
	    						strPhones += "\t";
	    						strEmails += "\t";
	    					}
	    					
	    					strNames  += contacts[i].sName;
	    					strPhones += contacts[i].sPhone;
	    					strEmails += contacts[i].sEmail;
	    				}

	    				jsonTask.put("Contacts", strNames);
	    				jsonTask.put("Phones", strPhones);
	    				jsonTask.put("Emails", strEmails);
	    			}
	    		}
	    		else if (anyField == 21)
	    		{
	    			String recurrence = cursor.getString(21);
	    			RecurringHelper helper = new RecurringHelper(recurrence, 0L);
	    			if (helper.m_lRecurrenceEndDate != -1)
	    			{
	    				String date = DateToString(helper.m_lRecurrenceEndDate);
	    				jsonTask.put("RecurrenceEnd", date);
	    			}
	    			else
					{
	    				jsonTask.put("RecurrenceEnd", "");
					}
	    			jsonTask.put(partnerFieldName, recurrence);
	    		}
	    		else
	    		{
		    		String sValue = cursor.getString(anyField);
		    		jsonTask.put(partnerFieldName, sValue);
	    		}	
			}
			
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		//If we generated a new ID then add it to the record
		if (bHasId == false)
		{
			ContentValues values = new ContentValues();	
			values.put("wirelessID", wirelessId);
			App.DB.updateTask(cursor.getLong(0), values);
		}
		
		Log.d("CloudSync", "getNext() returning " + cursor.getString(1));
		return jsonTask;
	}
	
    //============================================================================================
    /**
     * Gets a memo
     */
	private JSONObject getMemo(Cursor cursor)
	{
		JSONObject memoMemo          = new JSONObject();
		String     partnerFieldName  = null;
		boolean    bHasId            = true;
		
		// Column 6 is the memo's wireless ID. Column 4 holds its categories, and every other
		// mapped column is copied as a string.
		String wirelessId = cursor.getString(6);
		if (wirelessId == null || wirelessId.length() == 0)
		{
			wirelessId = UUID.randomUUID().toString();
			bHasId     = false;
		}
		
		try
		{
			memoMemo.put("Id", wirelessId);
			Iterator<Map.Entry<String, Short>> iter = m_sMapM.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, Short> entry = iter.next();
				partnerFieldName               = entry.getKey();
				short anyField                 = entry.getValue();
	    		
				if (anyField == 4)
				{
					String categories              = cursor.getString(anyField);
			        String categoryColors          = getCategoryColorList(categories);
					memoMemo                       .put("CategoryColors", categoryColors);
					if (categories.startsWith(";"))
						categories = categories.substring(1);
					if (categories.endsWith(";"))
						categories = categories.substring(0, categories.length()-1);
					categories = categories.replace(';', '\t');
					memoMemo.put(partnerFieldName, categories);
				}
				else
				{
					String value = cursor.getString(anyField);
					memoMemo.put(partnerFieldName, value);
				}	
			}
			
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		//If we generated a new ID then add it to the record
		if (bHasId == false)
		{
			ContentValues values = new ContentValues();	
			values.put("wirelessID", wirelessId);
			App.DB.updateMemo(cursor.getLong(0), values);
		}
		
		Log.d("CloudSync", "getNext() returning " + cursor.getString(1));
		return memoMemo;
	}
	
    //============================================================================================
    /**
     * Gets a history event
     */
	private JSONObject getHistory(Cursor cursor)
	{
		JSONObject jsonHistory       = new JSONObject();
		String     partnerFieldName  = null;
		boolean    bHasId            = true;
		
		// Column 1 is the history record's wireless ID. The write-back goes through
		// History.update, not App.DB.
		String wirelessId = cursor.getString(1);
		if (wirelessId == null || wirelessId.length() == 0)
		{
			wirelessId = UUID.randomUUID().toString();
			bHasId     = false;
		}
		
		try
		{
			jsonHistory.put("Id", wirelessId);
			Iterator<Map.Entry<String, Short>> iter = m_sMapH.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, Short> entry = iter.next();
				partnerFieldName               = entry.getKey();
				short anyField                 = entry.getValue();
	    		
	    		if (anyField == 3)
	    		{
	    			String categories              = cursor.getString(anyField);
			        String categoryColors          = getCategoryColorList(categories);
	    			jsonHistory                    .put("CategoryColors", categoryColors);
					if (categories.startsWith(";"))
						categories = categories.substring(1);
					if (categories.endsWith(";"))
						categories = categories.substring(0, categories.length()-1);
					categories = categories.replace(';', '\t');
	    			jsonHistory.put(partnerFieldName, categories);
	    		}
				else if (anyField == 6)
	    		{
		    		// Like task column 8, history column 6 uses the two-argument DateToString.
		    		jsonHistory.put(partnerFieldName, DateToString(cursor.getLong(anyField), true));
	    		}
				else if (anyField == 13)
	    		{
	    			Record.Contact contacts[] = Record.getLinkingInfo(cursor.getString(13), cursor.getString(12));
	    			if (contacts != null && contacts.length > 0)
	    			{
	    				String strNames    = "";
	    				String strPhones   = "";
	    				String strEmails   = "";
	    				
	    				for (int i=0; i < contacts.length; i++)
	    				{
	    					if (i > 0)
	    					{
	    						strNames  += "\t";
	    						strPhones += "\t";
	    						strEmails += "\t";
	    					}
	    					
	    					strNames  += contacts[i].sName;
	    					strPhones += contacts[i].sPhone;
	    					strEmails += contacts[i].sEmail;
	    				}

	    				jsonHistory.put("Contacts", strNames);
	    				jsonHistory.put("Phones", strPhones);
	    				jsonHistory.put("Emails", strEmails);
	    			}
	    		}
	    		else
	    		{
		    		String sValue = cursor.getString(anyField);
		    		jsonHistory.put(partnerFieldName, sValue);
	    		}	
			}
			
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		//If we generated a new ID then add it to the record
		if (bHasId == false)
		{
			ContentValues values = new ContentValues();	
			values.put("wirelessID", wirelessId);
			History.update(cursor.getLong(0), values);
		}
		
		Log.d("CloudSync", "getNext() returning " + cursor.getString(9));
		return jsonHistory;
	}
	
    //============================================================================================
    /**
     * Gets a category
     */
	private JSONObject getCategory(Cursor cursor)
	{
		JSONObject jsonCat           = new JSONObject();
		String     partnerFieldName  = null;
		boolean    bHasId            = true;
		
		// Column 18 is the category's wireless ID. Every mapped column is sent as a plain string,
		// with no special cases.
		String wirelessId = cursor.getString(18);
		if (wirelessId == null || wirelessId.length() == 0)
		{
			wirelessId = UUID.randomUUID().toString();
			bHasId     = false;
		}
		
		try
		{
			jsonCat.put("Id", wirelessId);
			Iterator<Map.Entry<String, Short>> iter = m_sMapY.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, Short> entry = iter.next();
				partnerFieldName               = entry.getKey();
				short anyField                 = entry.getValue();
	    		
	    		String sValue = cursor.getString(anyField);
	    		jsonCat.put(partnerFieldName, sValue);
			}
			
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		//If we generated a new ID then add it to the record
		if (bHasId == false)
		{
			ContentValues values = new ContentValues();	
			values.put("wirelessID", wirelessId);
			App.DB.updateCategory(cursor.getLong(0), values);
		}
		
		Log.d("CloudSync", "getNext() returning " + cursor.getString(1));
		return jsonCat;
	}
	
}
//================================================================================================
