package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Writes one contact from App.DB into the Android contacts provider, using the provider URIs and
 * column names held in the fields below. It also records every Android ID it writes and the
 * highest such ID.
 */
public class ContactsSync16 implements ContactsSyncInterface
{
	private ContentResolver 			mContent = null;
	private Hashtable<Long, Boolean>    m_hashSyncedRecords = null;
	private long                        m_lHighestContactID = 0;
	private Hashtable<String, Long>     m_hashGroupNameToId = null;
	private boolean                     m_bSkipMyContacts = false;
	
	private Uri 	CONTACT_URI;
	private Uri 	CONTACT_ORGANIZATION_URI;
	private Uri 	CONTACT_UPDATE_NAME_URI;
	private Uri 	CONTACT_UPDATE_EMAIL_URI;
	private Uri 	CONTACT_UPDATE_PHONE_URI;
	private Uri 	CONTACT_UPDATE_ORGANIZATION_URI;
	private Uri     CONTACT_UPDATE_GROUPMEMBERSHIP_URI;
	private Uri 	CONTACT_UPDATE_ADDRESS_URI;
	private Uri     CONTACT_UPDATE_IM_URI;

	private String	CONTACT_URI_SELECTION;
	private String 	CONTACT_URI_FIND_PROJECTION[];
	private String 	CONTACT_URI_VERSION_PROJECT[];
	
	private String 	FIELDS_NAME[];
	private String 	FIELDS_EMAIL[];
	private String 	FIELDS_PHONE[];
	private String 	FIELDS_GROUPMEMBERSHIP[];
	private String	FIELDS_ADDRESS[];
	private String 	FIELDS_ORGANIZATION[];
	private String  FIELDS_NOTES[];
	private String  FIELDS_IM[];
	
	private String FIELD_CONTACTID;
	private String FIELD_MIMETYPE;
	private String FIELD_KIND;
	private String FIELD_ROWID;
	
	private int    KIND_EMAIL;
	
	private int    KIND_IM;
	
	private int    KIND_POSTAL;
	
	private String  MIMETYPE_PHONE2;
	private String  MIMETYPE_EMAIL2;
	private String  MIMETYPE_GROUPMEMBERSHIP2;

	private long    m_lTotalReadTime = 0;
	private long    m_lTotalWriteTime = 0;
	
	@Override
	public boolean syncRecordToAndroidDB(long lClxId, long lAndroidId)
	{
		Cursor 				cContact = null;
		Cursor 				cAndroidId = null;
		ArrayList<ContentValues>    ContentValues = new ArrayList<ContentValues>();
		boolean				bRet = true;
		ContentValues		values;
		boolean				bAdded = false;
			
		try
		{			
			// Setup the URIs.
			//
			initializeSync();

			long lStart = System.currentTimeMillis();
		
			// Open the contact.
			//
			cContact = App.DB.getContact(lClxId);
			// Read time covers only loading the source contact. Write time starts at lWriteStart,
			// so it includes the ID check.
			long lElapsedRead = System.currentTimeMillis() - lStart;
			// Both zero rows and duplicate rows stop here, before anything is written.
			if ((cContact == null) || (cContact.getCount() != 1))
			{
				if (cContact != null) cContact.close();
				return(false);
			}
			
			// Move to the first entry.
			//
			cContact.moveToFirst();
			
			// Setup the content values instance.
			//
			values = new ContentValues();
 
			String sWhere = null;
			String sArgs[] = null;
			long lWriteStart = System.currentTimeMillis();
			if (lAndroidId != 0)
			{
				// We have been given an Android ID, lets see if its valid.
				//
				sArgs = new String[1];
				sWhere = CONTACT_URI_SELECTION;
				sArgs[0] = Long.toString(lAndroidId);
				cAndroidId = mContent.query(CONTACT_URI, CONTACT_URI_FIND_PROJECTION, sWhere, sArgs, null);
				// A stale Android ID is treated as 0, so a fresh contact is inserted below instead
				// of updating a row that is gone.
				if ((cAndroidId == null) || (cAndroidId.getCount() <= 0)) lAndroidId = 0;
				if (cAndroidId != null) cAndroidId.close();
				cAndroidId = null;
			}

			Uri newUri = null;
			// Either way if its not a valid ID, or we have never been given one in the first place.
			// We need to insert a record to match the basic record we got while syncing.
			//
			if (lAndroidId == 0)
			{
				// Add the basic contact name field to the contact record (inserting the contact).
				//
				values.clear();
				
				String sName = stripSalutation(cContact.getString(102), cContact.getString(50));
				values.put(FIELDS_NAME[0], sName);

				newUri = mContent.insert(CONTACT_URI, values);
				
				// A null URI means nothing was inserted. Returning here keeps child rows from
				// being written against ID 0.
				if ((newUri == null) && (lAndroidId == 0))
				{
					// newUri == null means the insert failed.
					//
					Log.d("ContactsSync16", "WARNING!! Failed to create base record for new contact");
					if (cContact != null) cContact.close();
	            	return(false);
				}
				else if (newUri != null)
				{
					// Get the ID segment of the URI.
					//
					String sId = newUri.getLastPathSegment();
					if (sId != null) 
					{
						lAndroidId = Integer.parseInt(sId);
					}
				}
				
				// A new contact has no child rows, so the phone, email, address and IM deletes
				// below are skipped when bAdded is true.
				bAdded = true;
			}

			// Add the record to MyContacts.
			//
			if (m_bSkipMyContacts == false)
			{
				try
				{
					Contacts.People.addToMyContactsGroup(mContent, lAndroidId);
				}
				catch (Exception e)
				{
					Log.d("ContactsSync16", "Failed to add to MyContacts group, skipping from now on");
					// After the first failure, no later call on this instance tries the MyContacts
					// group again.
					m_bSkipMyContacts = true;
				}
			}

			// Add the groups.
			if (isGroupSupported() == true)
			{
				String sDefaultGroup = cContact.getString(127);
				if ( (sDefaultGroup== null) || (sDefaultGroup.length() == 0) )
					sDefaultGroup = cContact.getString(1);

				// User can specify multiple groups separated by semicolons.
				String m_sGroups[] = Utility.splitString(sDefaultGroup, ";");
				// A null split result gives zero passes, so no membership is written.
				for (int nGroup = 0, nNumGroups = (m_sGroups != null ? m_sGroups.length : 0); nGroup < nNumGroups; nGroup++)
				{
					String sGroup = m_sGroups[nGroup];
					if (sGroup != null) sGroup = sGroup.trim();
					
					// Make sure this is a group we should sync
					if ( (sGroup != null) && (sGroup.equals("") == false) )
					{
						long lDefaultGroup = 0;
						// Cached group IDs are used first. Only unknown names that pass
						// isGroupSyncable are created. Otherwise lDefaultGroup stays 0 and the
						// contact gets no membership for that name.
						Long lGroupTmp = m_hashGroupNameToId.get(sGroup);
						if (lGroupTmp != null) lDefaultGroup = lGroupTmp;
						else if (isGroupSyncable(sGroup) == true)
						{
							lDefaultGroup = addGroup(sGroup);
						}
						
						if (lDefaultGroup > 0)
						{
							// Assign the contact to the group.
							//
							values.clear();
							values.put(FIELDS_GROUPMEMBERSHIP[0], lAndroidId);
							values.put(FIELDS_GROUPMEMBERSHIP[1], lDefaultGroup);
							if (App.useContact20()) values.put(FIELD_MIMETYPE, MIMETYPE_GROUPMEMBERSHIP2);
							mContent.insert(CONTACT_UPDATE_GROUPMEMBERSHIP_URI, values);
						}
					}
				}
			}

			String sNotes = cContact.getString(79);
			
			// Clear any previous values.
			//
			values.clear();
			
			// Add the basic contact name field to the contact record.
			//
			String sFileAs = cContact.getString(102);
			// The name is written again here so that existing contacts are updated too, not only
			// new inserts.
			String sName = stripSalutation(cContact.getString(102), cContact.getString(50));
			values.put(FIELDS_NAME[0], sName);

			// Blank notes are only written to an existing contact.
			//
			if ( ((sNotes != null) && (sNotes.equals("") == false)) || (newUri == null) ) values.put(FIELDS_NOTES[0], sNotes);
			
			// Now make the call.
			//
			int rowsUpdated = mContent.update( 
					Uri.withAppendedPath( CONTACT_UPDATE_NAME_URI, Long.toString(lAndroidId) ), 
							values, null, null);
			// A failed name update is only logged, and the remaining sections are still written.
			if (rowsUpdated <= 0) Log.d("ContactsSync16", "WARNING!! Failed to set name section of contact");
			
			////////////////////////////////////////////////////
			// Add the phone numbers.
			//
			ContentValues.clear();

			// Clear the existing phone rows.
			//
			if (bAdded == false) deleteDataRows(lAndroidId, CONTACT_UPDATE_PHONE_URI, null);
			
			for (int i = 1; i <= 10; i++)
			{
				int nItem 			= CL_Tables.ClxContacts.getPhoneLabelCol(i);
				int nValue 			= CL_Tables.ClxContacts.getPhoneValueCol(i);
				// Types above 7 are stored as 7 below. For example, 12 becomes 7.
				int nType			= cContact.getInt(nItem);
				String sTrim = cContact.getString(nValue);
				if (sTrim != null) sTrim = sTrim.trim();
				if ((sTrim != null) && (sTrim.equals("") == false))
				{
					// The bulk list keeps references, so every added row gets a new instance. Only
					// an unused instance is cleared and reused.
					values.clear();

					// Skip push-to-talk numbers stored in the "0*0*" form.
					//						
					if ((nType != 14) || (ContactsSync.hasPushToTalk() == false) || (sTrim.startsWith("0*0*") == false) )
					{
						values.put(FIELD_CONTACTID, lAndroidId);
						
						if (App.useContact20()) values.put(FIELD_MIMETYPE, MIMETYPE_PHONE2);
						
						values.put(FIELDS_PHONE[0], sTrim);
						
						// Limit the type value to 7.
						//
						if (nType > 7) nType = 7;
						
						// Put the value.
						//
						values.put(FIELDS_PHONE[1], nType);
						
						// Add to our bulk container.
						//
						ContentValues.add(values);
						
						// Get a new values instance.
						//
						values = new ContentValues();
					}
				}
			}
			
			// Bulk insert all the phone data.
			//
			if (ContentValues.size() > 0) 
			{
				ContentValues m_cContentValues[] = new ContentValues[ContentValues.size()];
				m_cContentValues = ContentValues.toArray(m_cContentValues);
				mContent.bulkInsert(CONTACT_UPDATE_PHONE_URI, m_cContentValues);
			}
			ContentValues.clear();
			
			///////////////////////////
			// Add the email.
			//
			if (bAdded == false) deleteDataRows(lAndroidId, CONTACT_UPDATE_EMAIL_URI, Integer.toString(KIND_EMAIL));
			
			for (int i = 1; i <= 3; i++)
			{
				int nItem 			= CL_Tables.ClxContacts.getEmailLabelCol(i);
				int nValue 			= CL_Tables.ClxContacts.getEmailValueCol(i);
				
				String sTrim = cContact.getString(nValue);
				if (sTrim != null) sTrim = sTrim.trim();
				if ((sTrim != null) && (sTrim.equals("") == false))
				{
					values.clear();
					values.put(FIELD_CONTACTID, lAndroidId);
					
					// The version 2 API identifies the row by mimetype, while the legacy API uses
					// the kind column.
					if (App.useContact20()) values.put(FIELD_MIMETYPE, MIMETYPE_EMAIL2);
					else values.put(FIELD_KIND, KIND_EMAIL);
					
					values.put(FIELDS_EMAIL[0], sTrim);
					values.put(FIELDS_EMAIL[1], cContact.getInt(nItem));
					
					// Add to our bulk container.
					//
					ContentValues.add(values);
					
					// Get a new values instance.
					//
					values = new ContentValues();
				}
			}
			
			// Bulk insert all the email data.
			//
			if (ContentValues.size() > 0) 
			{
				ContentValues m_cContentValues[] = new ContentValues[ContentValues.size()];
				m_cContentValues = ContentValues.toArray(m_cContentValues);
				mContent.bulkInsert(CONTACT_UPDATE_EMAIL_URI, m_cContentValues);
			}
			ContentValues.clear();
			
			////////////////////////////////////////////////////////
			// Add the address.
			//
			if (bAdded == false) deleteDataRows(lAndroidId, CONTACT_UPDATE_ADDRESS_URI, Integer.toString(KIND_POSTAL));
			
			for (int i = 1; i <= 3; i++)
			{			
				String sTrim = null;
				String sAddress = cContact.getString(CL_Tables.ClxContacts.getAddressStreetAddressCol(i));
				if (sAddress != null) sTrim = sAddress.trim();
				if ((sTrim == null) || (sTrim.equals("") == true)) continue;
				
				values.clear();
				values.put(FIELD_CONTACTID, lAndroidId);
				
				// Address rows always carry the kind column and never a mimetype, even under the
				// version 2 API.
				values.put(FIELD_KIND, KIND_POSTAL);
				// The street column only decides whether this slot is written. The stored text
				// comes from the freeform column.
				values.put(FIELDS_ADDRESS[0], 
						trim(cContact.getString(CL_Tables.ClxContacts.getAddressFreeformAddressCol(i))));
				
				values.put(FIELDS_ADDRESS[1], cContact.getInt(CL_Tables.ClxContacts.getAddressLabelCol(i)));
				
				ContentValues.add(values);
				
				// Get a new values instance.
				//
				values = new ContentValues();
			}
			
			// Bulk insert all the address data.
			//
			if (ContentValues.size() > 0) 
			{
				ContentValues m_cContentValues[] = new ContentValues[ContentValues.size()];
				m_cContentValues = ContentValues.toArray(m_cContentValues);
				mContent.bulkInsert(CONTACT_UPDATE_EMAIL_URI, m_cContentValues);
			}
			
			/////////////////////////////////////////////////
			// Add the organization.
			//
			// Find the first organization row, it is updated in place.
			//
			String sSelection = null;
			long   lOrgId = findFirstDataRow(lAndroidId, CONTACT_ORGANIZATION_URI, sSelection);
			
			String sTitle = cContact.getString(78);
			String sCompany = cContact.getString(77);
			// When both title and company are empty, existing organization rows are deleted.
			// Unlike the other sections, this also runs for newly added contacts.
			if (   ((sTitle != null) && (sTitle.equals("") == false)) || 
				   ((sCompany != null) && (sCompany.equals("") == false)) )
			{						
				values.clear();
				values.put(FIELD_CONTACTID, lAndroidId);
				
				values.put(FIELDS_ORGANIZATION[0], sCompany);
				values.put(FIELDS_ORGANIZATION[2], sTitle);
				// Work organization type.
				values.put(FIELDS_ORGANIZATION[1], 1);
				
				// An lOrgId of 0 means no organization row exists yet, so a new one is inserted
				// instead.
				if (lOrgId != 0)
				{
					Uri cRet;
					String sOrgArgs[] = new String[1];
					sOrgArgs[0] = Long.toString(lOrgId);
					sSelection = FIELD_ROWID + "=?";
					cRet = Uri.withAppendedPath( CONTACT_UPDATE_ORGANIZATION_URI, Long.toString(lAndroidId) );
					mContent.update(cRet, values, sSelection, sOrgArgs);
				}
				else mContent.insert(CONTACT_UPDATE_ORGANIZATION_URI, values);
			}
			else
			{
				// Blank the field by deleting any existing rows.
				//
				deleteDataRows(lAndroidId, CONTACT_ORGANIZATION_URI, null);
			}
						
			/////////////////////////////////////////////////
			// Add the IM.
			//
			// Clear any pending bulk operations.
			ContentValues.clear();
			
			// Clear the existing IM rows.
			//
			if (bAdded == false) deleteDataRows(lAndroidId, CONTACT_UPDATE_IM_URI, Integer.toString(KIND_IM));
			
			// Add each IM field
			values.clear();
			for (int i = 1; i <= 3; i++)
			{
				String sTrim = cContact.getString(CL_Tables.ClxContacts.getIMValueCol(i));
				if (sTrim != null) sTrim = sTrim.trim();
				if ((sTrim == null) || (sTrim.equals("") == true)) continue;
				
				// Get the type column.
				int nIndex = CL_Tables.ClxContacts.getIMLabelCol(i);

				// Get the protocol.
				int nProtocol = cContact.getInt(CL_Tables.ClxContacts.getIMServiceProtocolCol(i));
				
				values.clear();
				values.put(FIELD_CONTACTID, lAndroidId);
				
				values.put(FIELD_KIND, KIND_IM);
				values.put(FIELDS_IM[0], cContact.getString(CL_Tables.ClxContacts.getIMValueCol(i)));
				values.put(FIELDS_IM[1], cContact.getInt(nIndex));
				// A negative protocol is written as 0. For example, -1 gives "pre:0".
				if (nProtocol < 0) nProtocol = 0;
				values.put(FIELDS_IM[2], "pre:" + nProtocol);
				
				ContentValues.add(values);
				
				// Get a new values instance.
				//
				values = new ContentValues();
			}
			
			// Bulk insert all the IM data.
			if (ContentValues.size() > 0) 
			{
				ContentValues m_cContentValues[] = new ContentValues[ContentValues.size()];
				m_cContentValues = ContentValues.toArray(m_cContentValues);
				mContent.bulkInsert(CONTACT_UPDATE_IM_URI, m_cContentValues);
			}
			
			////////////////////////////////////////////////
			// Add the pic if it exists.
			//
			// Clear any pending bulk operations.
			ContentValues.clear();

			putContactPhoto(lAndroidId, cContact.getString(103));
			
			// Ok at this point we have an Android ID.  We can write this new value into the contacts table.
			// With the version 2 API the contact version is stored instead of the CRC.
			//
			long lCRC = 0;
			// The legacy API stores a CRC of the source record. The version 2 API stores the
			// Android contact version, read after every write above so it matches the contact as
			// this sync left it.
			if (App.useContact20() == false) 
			{
				lCRC = App.DB.calculateContactCRC(lClxId);
			}
			else
			{
				// sArgs is still null when no Android ID was passed in.
				if (sArgs == null) sArgs = new String[1];
				sArgs[0] = Long.toString(lAndroidId);
				
				cAndroidId = mContent.query(CONTACT_URI, CONTACT_URI_VERSION_PROJECT, CONTACT_URI_SELECTION, sArgs, null);
				if (cAndroidId != null)
				{
					// The version comes from column 1 of the version projection. If no row is
					// found, 0 is stored.
					if (cAndroidId.moveToFirst()) lCRC = cAndroidId.getInt(1);
					cAndroidId.close(); 
					cAndroidId = null;
				}
			}

			App.DB.updateContactId(lClxId, lAndroidId, lCRC);
			// Every Android ID written is recorded, along with the highest one seen by this
			// instance.
			m_hashSyncedRecords.put(lAndroidId, true);
			if (lAndroidId > m_lHighestContactID) m_lHighestContactID = lAndroidId;

			long lElapsedProcess = System.currentTimeMillis() - lWriteStart;
			
			// Add to our total elapsed time...
			//
			m_lTotalWriteTime += lElapsedProcess;
			m_lTotalReadTime += lElapsedRead;
			
			if (bAdded == true)
				Log.d("ContactsSync16", "syncRecordToAndroidDB() added " + sFileAs + " (RT: " + lElapsedRead + ", WT: " + lElapsedProcess + ")");
			else 
				Log.d("ContactsSync16", "syncRecordToAndroidDB() updated " + sFileAs + " (RT: " + lElapsedRead + ", WT: " + lElapsedProcess + ")");
			
			Log.d("ContactsSync16", "");
		}
		catch (Exception e){Log.e("ContactsSync16", "syncRecordToAndroidDB(" + lClxId + ")", e); bRet = false;}
				
		// This runs on both the success path and the exception path, so no cursor stays open.
		if (cContact != null) cContact.close();
		cContact = null;
		if (cAndroidId != null) cAndroidId.close();
		
		return(bRet);
	}

}
