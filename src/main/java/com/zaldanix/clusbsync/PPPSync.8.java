package com.zaldanix.clusbsync;
import android.database.Cursor;

import com.zaldanix.ppp.ClxPPPData;
import com.zaldanix.ppp.ClxPPPHostService;
import com.zaldanix.ppp.ClxPPPPacketHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class PPPSync
{
	private ClxPPPHostService m_cHost = null;
	protected long m_lLastSyncTime = 0;
	private boolean m_bRereadHH = false; // If true, we will request all records
	private boolean DEBUG_SEND_ALL_PACKETS = false;
	// Record header for each type we are sending
	private Hashtable<String,FieldInfo> m_cHeaderMapA = null; 
	private Hashtable<String,FieldInfo> m_cHeaderMapD = null;
	private Hashtable<String,FieldInfo> m_cHeaderMapT = null;
	private Hashtable<String,FieldInfo> m_cHeaderMapM = null;
	private Hashtable<String,FieldInfo> m_cHeaderMapH = null;
	private Hashtable<Long,Boolean> m_mapSyncedAutoidA = null; // Records we have already sent to the host
	private String m_sHeaderRow = null;
	private Cursor m_cursorRecordsA = null,
			       m_cursorDeletedRecordsA = null,
			       m_cursorDeletedRecordsD = null,
			       m_cursorDeletedRecordsT = null,
			       m_cursorDeletedRecordsM = null,
			       m_cursorDeletedRecordsH = null;
	private ClxSimpleDateFormat m_dtfmtCL = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private int m_iPacketsSyncedToWeb = 0;
	
	/**
	 * Emits one record of the given type per call and returns true while one was added; bFirst
	 * opens a new packet, and the first false return after that closes the open packet.
	 */
	private boolean getNextRecord(int iRecordType, boolean bFirst)
	{
		boolean bResult = false;
		Hashtable<String,FieldInfo> mapHeader = null; 
		Cursor cursorDeleted = null;
		ArrayList<FieldInfo> listFields = new ArrayList<FieldInfo>();
		StringBuffer sbHeaderRow = null;
		
		try
		{
			// Determine the record type we are syncing
			switch(iRecordType)
			{
				case 'A': // contacts
					mapHeader = m_cHeaderMapA;
					cursorDeleted = m_cursorDeletedRecordsA;
					break;
					
				case 'D': // calendar
					mapHeader = m_cHeaderMapD;
					cursorDeleted = m_cursorDeletedRecordsD;
					break;
					
				case 'T': // todos
					mapHeader = m_cHeaderMapT;
					cursorDeleted = m_cursorDeletedRecordsT;
					break;
					
				case 'M': // memos
					mapHeader = m_cHeaderMapM;
					cursorDeleted = m_cursorDeletedRecordsM;
					break;
					
				case 'H':
					mapHeader = m_cHeaderMapH;
					cursorDeleted = m_cursorDeletedRecordsH;
					break;
			}
		
			// Generate the header for all fields
			if(bFirst==true)
			{
				sbHeaderRow = new StringBuffer();
				sbHeaderRow.append("Action" + "\t" + "UID");
			}
			
			// Copy the currently loaded header info for each field
        	Enumeration<String> enumHeader = mapHeader.keys();
        	// Action and UID always take list slots 0 and 1, matching the header row start;
        	// getNextDelete writes into those two slots by index.
        	listFields.add(new FieldInfo(mapHeader.get("ACTION")));
        	listFields.add(new FieldInfo(mapHeader.get("UID")));

        	// The header row and the field list come from the same key enumeration, so columns
        	// stay aligned only while the map is not changed between the first call and later
        	// ones.
        	while(enumHeader.hasMoreElements()==true)
        	{
        		String sKey = enumHeader.nextElement();

    			if(sKey.equalsIgnoreCase("Action")==false &&
    							sKey.equalsIgnoreCase("UID")==false)
    			{
    				FieldInfo cField = mapHeader.get(sKey);
    				listFields.add(new FieldInfo(cField)); // Add each field
    				
    				if(bFirst==true)
    					sbHeaderRow.append("\t" + sKey); // Add key name to header row
    			}
        	}
        	
			if(bFirst==true)
				m_sHeaderRow = sbHeaderRow.toString(); // Now we know what all the header data will be like

			// Once a deleted-records cursor is open, changed records for this type are finished,
			// so later calls go straight to deletes. Type 'H' has no changed-record reader here
			// and only ever sends deletes.
			if(cursorDeleted==null)
			{
				// Get the next record depending on the type
				switch(iRecordType)
				{
					case 'A': // contacts
						bResult = getNextContact(bFirst, listFields);
						break;
						
					case 'D': // calendar
						bResult = getNextEvent(bFirst, listFields);
						break;
						
					case 'T': // todos
						bResult = getNextToDo(bFirst, listFields);
						break;
						
					case 'M': // memos
						bResult = getNextMemo(bFirst, listFields);
						break;
				}
			}
			// Deletes go after all changed records, in the same packet stream.
			if(bResult==false)
				bResult = getNextDelete(iRecordType, listFields); // No more changed records, so check records that were deleted since the last successful sync
			
			// Generate the data
			if(bResult==true)
			{
				ClxPPPData cData = new ClxPPPData();
				int iFieldIndex = 0;
				
				cData.m_sType = String.valueOf((char)iRecordType);
				cData.m_iDataFlag = 0;
				
				// Hosts that report compression support get type 3 with UTF-8 bytes; all others
				// get type 1 in the platform default charset.
				if(m_cHost.IsCompressionSupported()==true)
				{
					// UTF-8 format
					cData.m_iDataType = 3;
					
					// Copy the data into the buffer, adding tabs as we go
					StringBuffer sbDate = new StringBuffer(1000);
					int iFieldCount = listFields.size();
					for(iFieldIndex=0; iFieldIndex<iFieldCount;iFieldIndex++)
					{
						// Tabs go only between fields, so N fields give N-1 tabs. A null field
						// still keeps its empty column.
						if(iFieldIndex > 0)
							sbDate.append('\t');
						
						FieldInfo cField = listFields.get(iFieldIndex); 
						if(cField.m_sData!=null)
							sbDate.append(translateToPC(cField.m_sData));
					}
					
					cData.m_cbData = sbDate.toString().getBytes("UTF-8");
				}
				else
				{
					// Regular format
					cData.m_iDataType = 1;
					
					// Copy the data into the buffer, adding tabs as we go
					StringBuffer sbDate = new StringBuffer(1000);
					int iFieldCount = listFields.size();
					for(iFieldIndex=0; iFieldIndex<iFieldCount;iFieldIndex++)
					{
						if(iFieldIndex > 0)
							sbDate.append('\t');
						
						FieldInfo cField = listFields.get(iFieldIndex); 
						if(cField.m_sData!=null)
							sbDate.append(translateToPC(cField.m_sData));
					}
					
					cData.m_cbData = sbDate.toString().getBytes(); // Use default character set
				}
				
				cData.m_iDataSize = cData.m_cbData.length;
				
				// The first record opens the packet with the command row and header row ahead of
				// it. The result of this MakeRecord is not checked.
				if(bFirst==true)
				{
					ClxPPPPacketHeader cHeader = new ClxPPPPacketHeader();
					cHeader.m_dSyncTime = new Date(System.currentTimeMillis());
					
					m_cHost.MakePacket(cHeader);
					addCommandRow(iRecordType); // Command row
					addHeaderRow(iRecordType, m_sHeaderRow); // Header row
					m_cHost.MakeRecord(cData);
				}
				else
				{
					// Record did not fit, so finish this packet and start a new one
					if(m_cHost.MakeRecord(cData)==false)
					{
						m_cHost.MakePacketDone();
						
						ClxPPPPacketHeader cHeader = new ClxPPPPacketHeader();
						cHeader.m_dSyncTime = new Date(System.currentTimeMillis());

						m_cHost.MakePacket(cHeader);
						addCommandRow(iRecordType); // Command row
						addHeaderRow(iRecordType, m_sHeaderRow); // Header row
						m_cHost.MakeRecord(cData);
						m_iPacketsSyncedToWeb++;
					}
				}
			}
			
			// If done sending this type of record, then make the packet
			if(bResult==false && bFirst==false)
			{
				m_cHost.MakePacketDone();
				m_iPacketsSyncedToWeb++;
			}
		}
		catch(Exception e)
		{
			// Errors are logged and not rethrown; the caller only sees the returned flag.
			Log.e("PPPSync", "getNextRecord()", e);
		}
		
		return bResult;
	}
	
	// Get the next delete record
	public boolean getNextDelete(int iRecordType, ArrayList<FieldInfo> listFields)
	{
		boolean bResult = false;
		Cursor cursor = null; // Cursor with deleted records
		boolean bFirst = false;
		
		// Get the current cursor
		switch(iRecordType)
		{
			case 'A': // contacts
				cursor = m_cursorDeletedRecordsA;
				break;
				
			case 'D': // calendar
				cursor = m_cursorDeletedRecordsD;
				break;
				
			case 'T': // todos
				cursor = m_cursorDeletedRecordsT;
				break;
				
			case 'M': // memos
				cursor = m_cursorDeletedRecordsM;
				break;
					
    		case 'H':
    			cursor = m_cursorDeletedRecordsH;
    			break;
    			
		}
		
		if(cursor==null)
		{
	   		// Get the records
			switch(iRecordType)
			{
				case 'A': // contacts
					m_cursorDeletedRecordsA = App.DB.getDeleted(1, m_lLastSyncTime, true);
					cursor = m_cursorDeletedRecordsA;
					break;
					
				case 'D': // calendar
					m_cursorDeletedRecordsD = App.DB.getDeleted(2, m_lLastSyncTime, true);
					cursor = m_cursorDeletedRecordsD;
					break;
					
				case 'T': // todos
					m_cursorDeletedRecordsT = App.DB.getDeleted(3, m_lLastSyncTime, true);
					cursor = m_cursorDeletedRecordsT;
					break;
					
				case 'M': // memos
					m_cursorDeletedRecordsM = App.DB.getDeleted(4, m_lLastSyncTime, true);
					cursor = m_cursorDeletedRecordsM;
					break;
						
	    		case 'H':
	    			m_cursorDeletedRecordsH = App.DB.getDeleted(7, m_lLastSyncTime, true);
	    			cursor = m_cursorDeletedRecordsH;
	    			break;
	    			
			}
			
			bFirst = true;
		}
		
		if(bFirst==true)
			bResult = cursor.moveToFirst(); // just started
		else
			bResult = cursor.moveToNext();
					
		if(bResult==true)
		{
			// Found a deleted record, so make it and move forward
			listFields.get(0).m_sData = "delete";
			// Column 6 of the deleted-records cursor fills the UID slot, next to the "delete"
			// action.
			listFields.get(1).m_sData = cursor.getString(6);
		}
		else
		{
			// No records found, so close down this cursor and clear the deleted records
			cursor.close();
			
			switch(iRecordType)
			{
				case 'A': // contacts
					m_cursorDeletedRecordsA = null;
					App.DB.clearDeleted(1, true);
					break;
					
				case 'D': // calendar
					m_cursorDeletedRecordsD = null;
					App.DB.clearDeleted(2, true);
					break;
					
				case 'T': // todos
					m_cursorDeletedRecordsT = null;
					App.DB.clearDeleted(3, true);
					break;
					
				case 'M': // memos
					m_cursorDeletedRecordsM = null;
					App.DB.clearDeleted(4, true);
					break;
						
	    		case 'H':
	    			m_cursorDeletedRecordsH = null;
	    			App.DB.clearDeleted(7, true);
	    			break;
			}
		}
		
		return bResult;
	}
	
	// Get the next contact entry, just the autoid
	public boolean getNextContactId(boolean bFirst, ArrayList<FieldInfo> listFields)
	{
		return getNextContactId(bFirst, listFields, 0, 0);
	}
	
	// Get the next contact entry, just the autoid
	public boolean getNextContactId(boolean bFirst, ArrayList<FieldInfo> listFields, int iOffset, int iNumRecords)
	{
		boolean bResult = false;
		String sWhere = null;
		String[] sFields = null;
		int             iFieldIndex = 0;
		
		if(bFirst==true)
		{
			// Determine the limit clause if any
			String sLimit = null;
			if(iOffset > 0 || iNumRecords > 0)
				sLimit = iOffset + "," + iNumRecords;
			
			// Build the contacts where clause
			if(DEBUG_SEND_ALL_PACKETS==false && m_lLastSyncTime > 0 && m_bRereadHH==false)
				sWhere = "modifiedHH" + ">?";
			
			// Get the records that have changed since the last sync
			String[] sWhereValues = null;
			if(sWhere!=null)
			{
				sWhereValues = new String[1];
				sWhereValues[0] = Long.toString(m_lLastSyncTime);
			}
			
			sFields = new String[8];
			sFields[0] = "_id";
			sFields[1] = "modifiedHH";
			sFields[2] = "firstName";
			sFields[3] = "lastName";
			sFields[4] = "companyName";
			sFields[5] = "pictureFile";
			sFields[6] = "pictureFileSquare";
			sFields[7] = "multiCategory";
	
			
    		// Sort by the handheld modified date
    		m_cursorRecordsA = App.DB.getContacts(sFields, sWhere, sWhereValues, "modifiedHH", sLimit);
    		
    		bResult = m_cursorRecordsA.moveToFirst();		
		}
		else
			bResult = m_cursorRecordsA.moveToNext(); // Already started
		
		if(bResult==true)
		{
			long lAutoID = m_cursorRecordsA.getLong(0);
			long lModifiedHH = m_cursorRecordsA.getLong(1);
			String sFirstName= m_cursorRecordsA.getString(2);
			String sLastName = m_cursorRecordsA.getString(3);
			String sCompany  = m_cursorRecordsA.getString(4);
			String sPictureFile = m_cursorRecordsA.getString(5);
			String sPictureFileSquare = m_cursorRecordsA.getString(6);
			String sCategory = m_cursorRecordsA.getString(7); 
				
			// Add data for each field in this record
			int iCount = listFields.size();
			for(iFieldIndex=0; iFieldIndex<iCount;iFieldIndex++)
			{
				FieldInfo cField = listFields.get(iFieldIndex);
				// Field type 6 carries the autoid and type 7 carries the action; both are checked
				// before field IDs.
				if(cField.m_iFieldType==6)
				{
					// Store the autoid so we can update our sync status array
					// without requiring to reading this contact again just 
					// to get the autoid
					cField.m_sData = Long.toString(lAutoID);
				}
				else if(cField.m_iFieldType==7)
				{
					cField.m_sData = "update";
				}
				else if(cField.m_lFieldID==17) // date modified
				{
					cField.m_sData = m_dtfmtCL.format(new Date(lModifiedHH));
				}
				else if(cField.m_lFieldID==13) // first name
				{
					cField.m_sData = sFirstName;
				}
				else if(cField.m_lFieldID==15) // last name
				{
					cField.m_sData = sLastName;
				}
				else if(cField.m_lFieldID==77) // company
				{
					cField.m_sData = sCompany;
				}
				else if(cField.m_lFieldID==100019) // has picture
				{
					// If the file exists we have a picture
					boolean bFound = false;
					// If we have a small or large picture set the result to 1
	        		if( (sPictureFile!=null && sPictureFile.length()>0) || 
	        			(sPictureFileSquare!=null && sPictureFileSquare.length()>0) )
	        		{
	        			// Figure out the full path to the picture
						sPictureFile = App.getStorageLocationPictures(getContext(), sPictureFile);
						if( (sPictureFile!=null && sPictureFile.length()>0) && (new File(sPictureFile)).exists())
						{
							bFound = true;
						}
						if( (bFound==false && sPictureFileSquare!=null) &&
							(sPictureFileSquare.length()>0) && (new File(sPictureFileSquare)).exists())
						{
							bFound = true;
						}
	        			
	        			if(bFound==true)
	        			{
	        				cField.m_sData = "1";
	        			}
	        			else
	        			{
	        				cField.m_sData = "0";
	        			}
	    			}
	        		else
	        		{
	        			cField.m_sData = "0";
	        		}
				}
				else if(cField.m_lFieldID==127) // categories
				{
					cField.m_sData = normalizeCategoryForWifi(sCategory);
				}
			}
		}
		
		return bResult;
	}
	
	// Gets the next Contacts record, bFirst means start with first record
	public boolean getNextContact(boolean bFirst, ArrayList<FieldInfo> listFields)
	{
		return getNextContact(bFirst, listFields, 0, 0);
	}
	
	// Gets the next Contacts record, bFirst means start with first record
	public boolean getNextContact(boolean bFirst, ArrayList<FieldInfo> listFields, int iOffset, int iNumRecords)
	{
		boolean bResult = false;
		String sWhere = null;
		String[] sFields = CL_Tables.ClxContacts.CONTACT_FIELDS_ALL;

		if(bFirst==true)
		{
			// Determine the limit clause if any
			String sLimit = null;
			if(iOffset > 0 || iNumRecords > 0)
				sLimit = iOffset + "," + iNumRecords;
			
			// Build the contacts where clause
			if(DEBUG_SEND_ALL_PACKETS==false && m_lLastSyncTime > 0 && m_bRereadHH==false)
				sWhere = "modifiedHH" + ">?";
			
			// Get the records that have changed since the last sync
			String[] sWhereValues = null;
			if(sWhere!=null)
			{
				sWhereValues = new String[1];
				sWhereValues[0] = Long.toString(m_lLastSyncTime);
			}
			
    		// Sort by the handheld modified date
    		m_cursorRecordsA = App.DB.getContacts(sFields, sWhere, sWhereValues, "modifiedHH", sLimit);
    		
    		bResult = m_cursorRecordsA.moveToFirst();		
		}
		else
			bResult = m_cursorRecordsA.moveToNext(); // Already started
		
		// Progress is reported before already-synced records are skipped, so the position may
		// trail the record that is actually sent.
		if(m_cursorRecordsA!=null)
			updateDisplay(7, /*Position*/m_cursorRecordsA.getPosition(), m_cursorRecordsA.getCount());
		
		// Skip entries that are already synced
		while(bResult==true)
		{
			// Read the next auto id from the cursor
			long lAutoID = m_cursorRecordsA.getLong(0);
			
			// Now see if we've already synced it
			if(m_mapSyncedAutoidA.containsKey(lAutoID)==false)
				break;
			
			// Move to the next record, if any
			bResult = m_cursorRecordsA.moveToNext();
		}
		
		if(bResult==true)
			return getContact(m_cursorRecordsA, listFields);
		
		return bResult;
	}

	
	// Finds the entry, and sets up listFields 
	public boolean getContact(long lAutoID, ArrayList<FieldInfo> listFields)
	{
		boolean bResult = false;
		// This overload owns the cursor it opens and always closes it, whether or not the record
		// was found.
		Cursor cursor = App.DB.getContact(lAutoID);

		if(cursor!=null)
			bResult = cursor.moveToFirst(); // Attempt to load the first record of the cursor
		if(bResult==true)
			bResult = getContact(cursor, listFields);

		if(cursor!=null)
			cursor.close();

		return bResult;
	}	
}
