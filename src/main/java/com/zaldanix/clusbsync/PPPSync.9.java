package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import com.zaldanix.ppp.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class PPPSync 
{
	protected long m_lLastSyncTime = 0;
	
	private boolean m_bRereadHH = false;
	
	private boolean DEBUG_SEND_ALL_PACKETS = false;
	
	private Hashtable<Long, Boolean> m_mapSyncedAutoidD = null; // Auto IDs of the events that were already synced
	private Cursor m_cursorRecordsD = null; // The cursor over the events being sent

	private ClxSimpleDateFormat m_dtfmtCL = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
    private String[] m_sUserLabels = new String[9];

	public boolean getContact(Cursor   contactsCursor,
			                  ArrayList<FieldInfo> arrFields)
	{
		long      lContactID = 0;
		Integer   index = null;
        Hashtable<Integer,Integer> arrUrlLabelIndexes = new Hashtable<Integer, Integer>();
        Hashtable<Integer,Integer> arrAddressLabelIndexes = new Hashtable<Integer, Integer>();
        Hashtable<Integer,ArrayList<String>> arrPhoneNumbersByType = new Hashtable<Integer, ArrayList<String>>();
        String[] arrListPhones = new String[7];
        String[] arrListPhoneTypes = new String[7];
		String    sPhone = null;
		String    sPIM = "";
		boolean   bDelete = false;
		String[]  sArray = null;
		int       n = 0;
		int       nCount = 0;
		
		FieldInfo field = null;
		
		try
		{
			lContactID = contactsCursor.getLong(0);
			// Column 129 holds this contact's PPP ID. When it is empty a new one is made here, and
			// bDelete marks that it must be sent as "add" and written back to the database after
			// the fields are filled.
			sPIM = contactsCursor.getString(129); // PPPSync ID col. Check for a PPP ID and if it is not there generate one
			if ( sPIM == null || sPIM.length() == 0 )
			{
				bDelete = true;
				sPIM = Helper.generatePPPID();
			}
			
			String sContactName = contactsCursor.getString(102);
			String sCategories = contactsCursor.getString(127);
			String sImageFolder = contactsCursor.getString(103);
			String sImageFilename = contactsCursor.getString(126);
			
			// Assumes that there are no two entries of the same type. If there are,
			// then only the first one will be sent
	        for (n = 1; n <= 3; n++)
	        {
	        	int col = CL_Tables.ClxContacts.getURLLabelCol(n);
	            int label = contactsCursor.getInt(col);
	            if (!arrUrlLabelIndexes.containsKey(label))
	            	arrUrlLabelIndexes.put(label, n);
	        }
			
	        for (n = 1; n <= 3; n++)
	        {
	        	int col = CL_Tables.ClxContacts.getAddressLabelCol(n);
	            int label = contactsCursor.getInt(col);
	            if (!arrAddressLabelIndexes.containsKey(label))
	            	arrAddressLabelIndexes.put(label, n);
	        }
	        
	        int nPhonesListed = 0;
	        for (n = 1; n <= 10; n++)
	        {
                int      col = CL_Tables.ClxContacts.getPhoneLabelCol(n);		        	
                int      label = contactsCursor.getInt(col);
                col = CL_Tables.ClxContacts.getPhoneValueCol(n);		        	
                String   sValue = contactsCursor.getString(col);
                
                // All ten slots are grouped by label, even empty ones, so m_iFlag2 picks the nth
                // slot with that label in slot order. For example, if slots 2 and 5 both have
                // label 3 and m_iFlag2 is 2, slot 5's value is used, and it may be null.
                ArrayList<String> arrVal = arrPhoneNumbersByType.get(label);
				if (arrVal == null)
				{
					arrVal = new ArrayList<String>();
					arrPhoneNumbersByType.put(label, arrVal);
				}
				arrVal.add(sValue);
                
				// Save the first 7 phone numbers to send in the indexed array of phone numbers
	        	if (nPhonesListed < 7 && sValue != null && !sValue.equals(""))
	    		{
	    			arrListPhones[nPhonesListed] = sValue;
	    			if (label == 3)
	    				arrListPhoneTypes[nPhonesListed] = "Work";
	    			else if (label == 1)
	    				arrListPhoneTypes[nPhonesListed] = "Home";
	    			else if (label == 5)
	    				arrListPhoneTypes[nPhonesListed] = "Fax";
	    			else if (label == 12)
	    				arrListPhoneTypes[nPhonesListed] = "Main";
	    			else if (label == 6)
	    				arrListPhoneTypes[nPhonesListed] = "Pager";
	    			else if (label == 2)
	    				arrListPhoneTypes[nPhonesListed] = "Mobile";
	    			else if (label == 4)
	    				arrListPhoneTypes[nPhonesListed] = "Fax";
	    			else if (label == 13)
	    				arrListPhoneTypes[nPhonesListed] = "Fax";
	    			else
	    				arrListPhoneTypes[nPhonesListed] = "Other";
	    			nPhonesListed++;
	    		}
	        }
         	
			for (n = 1; n <= 3; n++)
			{
				int col = CL_Tables.ClxContacts.getEmailValueCol(n);		        	
				String sEmail = contactsCursor.getString(col);
	        	if (nPhonesListed < 7 && sEmail != null && !sEmail.equals(""))
	    		{
	    			arrListPhones[nPhonesListed] = sEmail;
	    			arrListPhoneTypes[nPhonesListed] = "E-Mail";
	    			nPhonesListed++;
	    		}
	        }
			             		
        	Record.Contact[] arrLinkingInfo = Record.getLinkingInfo(
        			contactsCursor.getString(135), 
        			contactsCursor.getString(134));
			
			String sLinks = null;
			String sLinkPhones = null;
			String sLinkEmails = null;
        	
        	// The three strings stay in step, so the nth tab-separated entry of each belongs to
        	// the same linked contact. They stay null when there is no linking info.
        	if ( arrLinkingInfo != null && arrLinkingInfo.length > 0 )
        	{
        		nCount = arrLinkingInfo.length;
        		sLinks = "";
        		sLinkPhones = "";
        		sLinkEmails = "";
        		
        		for (n = 0; n < nCount; n++)
        		{
        			if ( n > 0 )
        			{
        				sLinks += "\t";
        				sLinkPhones += "\t";
        				sLinkEmails += "\t";
        			}
        			
        			sLinks += arrLinkingInfo[n].sName;
        			sLinkPhones += arrLinkingInfo[n].sPhone;
        			sLinkEmails += arrLinkingInfo[n].sEmail;
        		}
        	}
        	
    		nCount = arrFields.size();
    		// Only the first branch that matches runs. The field ID checks placed before a type
    		// check win over it, so moving branches changes which value a field gets.
    		for (n = 0; n < nCount; n++)
    		{
    			field = (FieldInfo)arrFields.get(n);
    			if ( field != null && field.m_iFieldType == 6 )
    			{
   					if ( field.m_iFlag == 1 )
   						field.m_sData = Long.toString(lContactID);
   					else
   						field.m_sData = sPIM;
    			}
    			else if ( field != null && field.m_iFieldType == 7 )
    			{
    				if ( bDelete )
    					field.m_sData = "add";
    				else
    					field.m_sData = "update";
    			}
    			else if ( field.m_lFieldID == 105 || field.m_lFieldID == 106 )
    			{
    				// Birthday and anniversary
    				String sData = contactsCursor.getString((int)field.m_lFieldID);
    				if ( sData != null && sData.length() > 0 )
    				{
   						sData = CL_Tables.ClxContacts.convertBirthdayAnniversary(sData);
   						field.m_sData = Helper.ConvertDate(sData, 3, false);
    				}
    			}
    			else if ( field != null && field.m_iFieldType == 8 )
    			{
    				index = (Integer)arrUrlLabelIndexes.get(field.m_iFlag);
    				if ( index != null && index >= 0 )
    				{
    					field.m_sData = contactsCursor.getString(CL_Tables.ClxContacts.getURLURLCol(index));
    				}
    			}
    			else if ( field != null && field.m_iFieldType == 1 )
    			{
    				ArrayList<String> arrVal = arrPhoneNumbersByType.get(field.m_iFlag);
    				if (arrVal != null)
    				{
    					if (field.m_iFlag2 <= 1)
    					{
    						field.m_sData = arrVal.get(0);
    					}
    					else if (arrVal.size() > field.m_iFlag2 - 1)
    					{
    						field.m_sData = arrVal.get(field.m_iFlag2 - 1);
    					}
    				}
    			}
    			else if ( field.m_lFieldID >= 100021 && field.m_lFieldID <= 100027 )
    			{
    				// IDs 100021 to 100027 map to list positions 0 to 6. For example, 100023 gives
    				// the third listed phone or email. A position that was never filled leaves
    				// m_sData unchanged.
    				sPhone = arrListPhones[(int)(field.m_lFieldID - 100021)];
    				if ( sPhone != null )
					{
    					field.m_sData = sPhone;
					}
    			}
    			else if ( field.m_lFieldID >= 100028 && field.m_lFieldID <= 100034 )
    			{
    				// These IDs give the type of the same position, 28 above the matching value
    				// ID.
    				sPhone = arrListPhoneTypes[(int)(field.m_lFieldID - 100028)];
    				if ( sPhone != null )
					{
    					field.m_sData = sPhone;
					}
    			}
    			else if ( field.m_lFieldID == 100020 )
    			{
    				field.m_sData = "1";
    			}
    			else if ( field != null && field.m_iFieldType == 2 )
    			{
    		        index = (Integer)arrAddressLabelIndexes.get(field.m_iFlag);
    		        if ( index != null && index >= 0 )
    		        {
    		        	if ( field.m_lFieldID == 53 )
    		        	{
    		        		field.m_sData = contactsCursor.getString(CL_Tables.ClxContacts.getAddressCityCol(index));
    		        	}
    		        	else if ( field.m_lFieldID == 56 )
    		        	{
    		        		field.m_sData = contactsCursor.getString(CL_Tables.ClxContacts.getAddressCountryCol(index));
    		        	}
    		        	else if ( field.m_lFieldID == 62 )
    		        	{
    		        		field.m_sData = contactsCursor.getString(CL_Tables.ClxContacts.getAddressFreeformAddressCol(index));
    		        	}
    		        	else if ( field.m_lFieldID == 68 )
    		        	{
    		        		field.m_sData = contactsCursor.getString(CL_Tables.ClxContacts.getAddressStateCol(index));
    		        	}
    		        	else if ( field.m_lFieldID == 71 )
    		        	{
    		        		String sStreet = contactsCursor.getString(CL_Tables.ClxContacts.getAddressStreetAddressCol(index));
    		        		if ( sStreet != null )
    		        			sArray = sStreet.split("\n");
    		        		
    		        		if ( field.m_iFlag2 <= 1 && sArray != null && sArray.length >= 1 )
    		        		{
    		        			field.m_sData = sArray[0];
    		        		}
    		        		else if ( sArray != null && sArray.length > field.m_iFlag2-1 )
    		        		{
    		        			field.m_sData = sArray[field.m_iFlag2-1];
    		        		}
    		        	}
    		        	else if ( field.m_lFieldID == 74 )
    		        	{
    		        		field.m_sData = contactsCursor.getString(CL_Tables.ClxContacts.getAddressZipCodeCol(index));
    		        	}
    		        }
    			}
    			else if ( field.m_lFieldID == 127 )
    			{
    				field.m_sData = normalizeCategoryForWifi(sCategories);
    			}
    			else if ( field.m_lFieldID == 100004 )
    			{
    				field.m_sData = getCategoryColor(sCategories);
    			}
    			else if ( field.m_lFieldID == 100005 )
    			{
    				field.m_sData = getCategoryIndex(sCategories);
    			}
    			else if ( field.m_lFieldID >= 100010 && field.m_lFieldID <= 100018 )
    			{
    				// 100010 falls through the switch and keeps index 0, so 100010 to 100018 cover
    				// all nine user labels.
    				int nIndex = 0;
    				switch ( (int)field.m_lFieldID )
    				{
        				case 100011: nIndex = 1; break;
        				case 100012: nIndex = 2; break;
        				case 100013: nIndex = 3; break;
        				case 100014: nIndex = 4; break;
        				case 100015: nIndex = 5; break;
        				case 100016: nIndex = 6; break;
        				case 100017: nIndex = 7; break;
        				case 100018: nIndex = 8; break;
    				}
    				
    				field.m_sData = m_sUserLabels[nIndex];
    			}
    			else if ( field.m_lFieldID == 100007 )
    			{
    				field.m_sData = sLinks;
    			}
    			else if ( field.m_lFieldID == 100008 )
    			{
    				field.m_sData = sLinkPhones;
    			}
    			else if ( field.m_lFieldID == 100009 )
    			{
    				field.m_sData = sLinkEmails;
    			}
    			else if ( field.m_lFieldID == 100019 )
    			{
					boolean bLoadPicture = false;
					// The resolved folder is checked first and the filename second. Either one
					// existing sends "1", and anything else sends "0".
					if ( sImageFolder != null && sImageFolder.length() > 0 ||
						 sImageFilename != null && sImageFilename.length() > 0)
    				{
    					sImageFolder = App.getStorageLocationPictures(getContext(), sImageFolder);
    					
    					if ( sImageFolder != null && sImageFolder.length() > 0 )
    					{
    						File file = new File(sImageFolder);
    						bLoadPicture = file.exists();
    					}
    					
    					if ( !bLoadPicture && sImageFilename != null && sImageFilename.length() > 0 )
    					{
    						File file = new File(sImageFilename);
    						bLoadPicture = file.exists();
    					} 

    					if ( bLoadPicture == true )
							field.m_sData = "1";
    				}
    				
    				if ( bLoadPicture != true )
    				{
						field.m_sData = "0";
    				}
    			}
    			else if ( field.m_lFieldID == 86 || field.m_lFieldID == 87 || field.m_lFieldID == 88 )
    			{
    				int iType = contactsCursor.getInt((int)field.m_lFieldID);
    				// Other IM type codes leave m_sData as it was.
    				switch ( iType )
    				{
    					case 0:
    						field.m_sData = "AIM";
    						break;
    					case 1:
    						field.m_sData = "MSN";
    						break;
    					case 2:
    						field.m_sData = "Yahoo";
    						break;
    					case 6:
    						field.m_sData = "AOL ICQ";
    						break;
    					case -1:
    						field.m_sData = "IM";
    						break;
    				}
    			}
    			else if ( field.m_lFieldID == 100035 )
    			{
    				field.m_sData = getAttachmentsJSON(1, lContactID);
    			}
    			else if ( field != null && field.m_iFieldType == 0 )
    			{
    				// IDs from 100000 up are not cursor columns and must not be read from the
    				// cursor.
    				if ( field.m_lFieldID < 100000 )
    				{
    					field.m_sData = contactsCursor.getString((int)field.m_lFieldID);
    				}
    			}
    			else if ( field != null && field.m_iFieldType == 9 )
    			{
    				// The column holds milliseconds since the epoch.
    				field.m_sData = m_dtfmtCL.format(new Date(contactsCursor.getLong((int)field.m_lFieldID)));
    			}
    			
    			if ( field.m_sData != null )
    				field.m_sData = field.m_sData.trim();
    		}
			
			// The PPP ID is written back only after all fields are filled, so the next sync sends
			// "update" for this contact.
			if ( bDelete == true )
			{
				ContentValues cv = new ContentValues();
				cv.put("wirelessID", sPIM);
				App.DB.updateContact(lContactID, cv);
			}
			
			Log.d("PPPSync", "getNextContact() returning " + sContactName);
			return true;
		}
		catch( Exception e )
		{
			Log.e("PPPSync", "getContact()", e);
			// Logs which field was being filled when the exception was thrown, as position n of
			// nCount.
			Log.d("PPPSync", "Field: ID=" + (field != null ? Long.toString(field.m_lFieldID) : "null") + " (" + n + " of " + nCount + ")");
		}

		// The result is true on both the normal path and the exception path.
		return true;
	}

	/**
	 * Limits of 0 and 0 mean no LIMIT clause is used.
	 */
	public boolean getNextEvent(boolean bFirstRecord,
			                    ArrayList<FieldInfo> arrFields) {
		return getNextEvent(bFirstRecord, arrFields, 0, 0);
	}

	/**
	 * Call with bFirstRecord true before any call with false, because m_cursorRecordsD is only
	 * created there. m_mapSyncedAutoidD must be set before the first call. The cursor stays open
	 * across calls.
	 */
	public boolean getNextEvent(boolean bFirstRecord,
			                    ArrayList<FieldInfo> arrFields,
								int nLimitStart,
								int nLimitNumber)
	{
	    boolean bReturn = false;
	    
		if(bFirstRecord)
		{
			String sWhere = null;
			String[] arrWhere = null;
			String sLimit = null;
			
			// Normally only events changed on the device after the last sync are read. Setting
			// DEBUG_SEND_ALL_PACKETS or m_bRereadHH, or having no previous sync time, reads every
			// event.
			if (!DEBUG_SEND_ALL_PACKETS && m_lLastSyncTime > 0 && m_bRereadHH == false)
			{
				sWhere = "modifiedHH>?";
				arrWhere = new String[] {Long.toString(m_lLastSyncTime)};
			}
			
			// The limit is "start,count". For example, start 0 and count 50 give "0,50".
			if (nLimitStart > 0 || nLimitNumber > 0)
				sLimit = Integer.toString(nLimitStart) + "," + Integer.toString(nLimitNumber);
			
			m_cursorRecordsD = App.DB.getEvents(CL_Tables.Events.EVENTS_FIELDS_ALL, sWhere, arrWhere, "modifiedHH", sLimit);
			bReturn = m_cursorRecordsD.moveToFirst();
		} 
		else
		{
			bReturn = m_cursorRecordsD.moveToNext();
		}
		
		if (m_cursorRecordsD != null)
		{
			// Progress is reported before already-synced events are skipped, so the position shown
			// can be behind the record that is returned.
			updateDisplay(8, m_cursorRecordsD.getPosition(), m_cursorRecordsD.getCount());
		}
		
		// Skip events that were already synced
		while (bReturn == true )
		{
			long lAutoID = 0;
			lAutoID = m_cursorRecordsD.getLong(0);
			// Column 0 is the auto ID. Events already sent in this sync are skipped until a new
			// one is found or the cursor runs out.
			if (m_mapSyncedAutoidD.containsKey(lAutoID))
			{
	    		bReturn = m_cursorRecordsD.moveToNext();
	    		continue;
			}
			
			break;
		}
		
		if (bReturn == true)
		{
			bReturn = getEvent(m_cursorRecordsD, arrFields);
		}
		
		return bReturn;
	}
	
	/**
	 * This uses its own cursor for a single event and closes it. The shared cursor used by
	 * getNextEvent is not touched.
	 */
	public boolean getEvent(long lAutoID,
					        ArrayList<FieldInfo> arrFields)
	{
		boolean bReturn = false;
		
		Cursor cursorRecord = App.DB.getEvent(lAutoID);
		if (cursorRecord != null)
			bReturn = cursorRecord.moveToFirst();
		
		if (bReturn)
			bReturn = getEvent(cursorRecord, arrFields); 
		
		if ( cursorRecord != null )
			cursorRecord.close();
		
		return bReturn;
	}

}
