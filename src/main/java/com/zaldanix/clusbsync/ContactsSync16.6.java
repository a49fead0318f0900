package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Copies one device contact at a time into the CL database. The query selections are each run with
 * a single argument, the device contact id as text.
 */
public class ContactsSync16 implements ContactsSyncInterface {
	private ContentResolver          mContent = null;
	private Hashtable<Long,String>   m_hashGroupIdToName          = null;
	/**
	 * When true, every synced record gets a new modifiedHH and version, even if its CRC matches
	 * the one passed in.
	 */
	private boolean                  m_bRereadDevice              = false;
	private boolean                  m_bSyncNotes                 = true;
	
	private Uri     CONTACT_NAME_URI                   = null;
	private Uri     CONTACT_EMAIL_URI                  = null;
	private Uri     CONTACT_PHONE_URI                  = null;
	private Uri     CONTACT_ORGANIZATION_URI           = null;
	private Uri     CONTACT_GROUPMEMBERSHIP_URI        = null;
	private Uri     CONTACT_ADDRESS_URI                = null;
	private Uri     CONTACT_NOTES_URI                  = null;
	private Uri     CONTACT_IM_URI                     = null;

	private String  CONTACT_NAME_URI_SELECTION                   = null;
	private String  CONTACT_EMAIL_URI_SELECTION                  = null;
	private String  CONTACT_PHONE_URI_SELECTION                  = null;
	private String  CONTACT_ORGANIZATION_URI_SELECTION           = null;
	private String  CONTACT_ADDRESS_URI_SELECTION                = null;
	private String  CONTACT_IM_URI_SELECTION                     = null;
	private String  CONTACT_NOTES_URI_SELECTION                  = null;
	private String  CONTACT_GROUPMEMBERSHIP_URI_SELECTION        = null;

	private String[] FIELDS_NAME;
	private String[] FIELDS_EMAIL;
	private String[] FIELDS_PHONE;
	private String[] FIELDS_GROUPMEMBERSHIP;
	private String[] FIELDS_ADDRESS;
	private String[] FIELDS_ORGANIZATION;
	private String[] FIELDS_NOTES;
	private String[] FIELDS_IM;

	// Some stats
	public int  SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE        = 0;
	public int  SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE          = 0;
	public int  SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE = 0;
	public int  SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE   = 0;

	private long m_lTotalReadTime = 0;
	private long m_lTotalWriteTime = 0;

	/**
	 * Returns true whenever the body finishes, even if the insert or update failed; the outcome is
	 * reported through the counters. After an exception it returns whatever bSuccess held, so a
	 * write that worked before a later failure still returns true.
	 */
	protected boolean syncRecordToCLDB(long lDeviceID, long lDeviceRecordModifiedOverride, long lCLDBRecordModifiedOverride)
	{
		// The stage number exists only so the catch block can log how far the sync got.
		int          iStage       = 1;
		long         lCLDBRecord  = 0;
		boolean      bSuccess     = false; 
		boolean      bAdded       = false;
		boolean      bWrite       = false;
		ContentValues cv          = new ContentValues();
		HashMap<String,Boolean> hTemp = new HashMap<String,Boolean>();
		ArrayList<Long>       arrTimes = new ArrayList<Long>();
		
		String strContactName = null;
		try {
			long lStartTime = System.currentTimeMillis();

			initializeSync();
			iStage = 2;

			// Find existing record in database 
			lCLDBRecord = App.DB.getContactAutoid(lDeviceID);
			iStage = 3;

			arrTimes.add(System.currentTimeMillis() - lStartTime);

			arrTimes.add(System.currentTimeMillis() - lStartTime);
			
			// Store the email addresses
			iStage = 4;
			// Duplicates are skipped per section, so the set is cleared before each query. A
			// duplicate does not use up a slot.
			hTemp.clear();
			Cursor cursorEmail = mContent.query(
					CONTACT_EMAIL_URI, 
					FIELDS_EMAIL, 
					CONTACT_EMAIL_URI_SELECTION, 
					new String[] {Long.toString(lDeviceID)}, 
						null);
			int i = 1;
			if (cursorEmail != null)
			{
				for(boolean more = cursorEmail.moveToFirst(); more; ) {
					String strEmail = cursorEmail.getString(0);
					
					// Skip duplicates
					if (hTemp.get(strEmail) == null) {
						hTemp.put(strEmail, true);
						
						cv.put(CL_Tables.ClxContacts.getEmailValue(i), strEmail);
						cv.put(CL_Tables.ClxContacts.getEmailLabel(i), cursorEmail.getInt(1));
						i++;
					}
					
					more = cursorEmail.moveToNext();
					// Only slots 1 to 3 are filled. For example, emails a, a, b, c, d give 1=a,
					// 2=b, 3=c, and d is never read.
					if (i > 3) more = false;
				}

				cursorEmail.close();
			}
			
			// Store the phone numbers
			iStage = 5;
			arrTimes.add(System.currentTimeMillis() - lStartTime);
			hTemp.clear();
			Cursor cursorPhone = mContent.query(
					CONTACT_PHONE_URI, 
					FIELDS_PHONE, 
					CONTACT_PHONE_URI_SELECTION, 
					new String[] {Long.toString(lDeviceID)}, 
						null);
			// After the loop, iPhone is the next free phone slot. The push to talk number below is
			// written into that slot.
			int iPhone = 1;
			if (cursorPhone != null)
			{
				for(boolean more = cursorPhone.moveToFirst(); more; ) {
					// Skip duplicates
					String strPhone = cursorPhone.getString(0);
					int    iLabel   = cursorPhone.getInt(1);
					
					if (hTemp.get(strPhone) == null) {
						hTemp.put(strPhone, true);
						
						cv.put(CL_Tables.ClxContacts.getPhoneValue(iPhone), cursorPhone.getString(0));
						cv.put(CL_Tables.ClxContacts.getPhoneLabel(iPhone), cursorPhone.getInt(1));
						iPhone++;
					}
					
					more = cursorPhone.moveToNext();
					// Only slots 1 to 10 are filled.
					if (iPhone > 10) more = false;
				}

				cursorPhone.close();
			}
			
			// Store the Name
			arrTimes.add(System.currentTimeMillis() - lStartTime);
			iStage = 6;
			hTemp.clear();
			Cursor cursor = mContent.query(
					CONTACT_NAME_URI, 
					FIELDS_NAME, 
					CONTACT_NAME_URI_SELECTION,
					new String[] {Long.toString(lDeviceID)},
					null);
			if (cursor != null)
			{
				if (cursor.moveToFirst() == true)
				{
					String strFullName = cursor.getString(0);
			        String[] strarrNames = CL_Tables.ClxContacts.splitFullName(strFullName);
			        strContactName = cursor.getString(0);
					cv.put("fullName", cursor.getString(0));
					cv.put("displayText", cursor.getString(1));
					// When the name can be split, the parts go in the order prefix, first, middle,
					// last, suffix. Otherwise only fullName and displayText are set.
					if (strarrNames != null)
					{
				        cv.put("prefix",     strarrNames[0]);
				        cv.put("firstName",  strarrNames[1]);
				        cv.put("middleName", strarrNames[2]);
				        cv.put("lastName",   strarrNames[3]);
				        cv.put("suffix",     strarrNames[4]);
					}
				}

				cursor.close();
			}
			
			// Store the IM records
			arrTimes.add(System.currentTimeMillis() - lStartTime);
			iStage = 7;
			hTemp.clear();
			Cursor cursorIM = mContent.query(
					CONTACT_IM_URI, 
					FIELDS_IM, 
					CONTACT_IM_URI_SELECTION,
					new String[] {Long.toString(lDeviceID)},
					null);
			if (cursorIM != null)
			{
				i          = 1;
				for(boolean more = cursorIM.moveToFirst(); more; ) {
					int    imType  = cursorIM.getInt(1);
					String imValue = cursorIM.getString(0);
					int    imLabel = cursorIM.getInt(1);
					
					if (hTemp.get(imValue) == null) {
						hTemp.put(imValue, true);
						
						cv.put(CL_Tables.ClxContacts.getIMValue(i), imValue);
						cv.put(CL_Tables.ClxContacts.getIMLabel(i), imLabel);
						
						// Convert the protocol string back to a predefined value
						String strProtocol = cursorIM.getString(2);
						int    iProtocol   = 0;
						// Only a protocol of the form "pre:<number>" maps to a number. Any other
						// string, or a non-numeric suffix, gives 0. For example, "pre:5" gives 5
						// and "pre:x" gives 0.
						if (strProtocol != null && strProtocol.startsWith("pre:"))
						{
							strProtocol = strProtocol.substring(4);
							try {
								// Parse the protocol
								iProtocol         = Integer.parseInt(strProtocol);
							} catch (NumberFormatException e) {
							}
						}
						cv.put(CL_Tables.ClxContacts.getIMServiceProtocol(i), iProtocol);
						i++;
					}
					
					more = cursorIM.moveToNext();
					if (i > 3) more = false;
				}

				cursorIM.close();
			}
			
			// Store the addresses
			arrTimes.add(System.currentTimeMillis() - lStartTime);
			iStage = 8;
			hTemp.clear();
			Cursor cursorAddress = mContent.query(
					CONTACT_ADDRESS_URI, 
					FIELDS_ADDRESS, 
					CONTACT_ADDRESS_URI_SELECTION, 
					new String[] {Long.toString(lDeviceID)}, 
						null);

			if (cursorAddress != null)
			{
				i          = 1;
				for(boolean more = cursorAddress.moveToFirst(); more; ) {
					String strAddress = cursorAddress.getString(0);
					int    iLabel     = cursorAddress.getInt(1);
					
					if (hTemp.get(strAddress) == null) {
						hTemp.put(strAddress, true);
						
						cv.put(CL_Tables.ClxContacts.getAddressFreeFormAddress(i), strAddress);
						cv.put(CL_Tables.ClxContacts.getAddressLabel(i),           iLabel);
						i++;
					}
					
					more = cursorAddress.moveToNext();
					if (i > 3) more = false;
				}

				cursorAddress.close();
			}
			
			// Store the organization
			arrTimes.add(System.currentTimeMillis() - lStartTime);
			iStage = 9;
			hTemp.clear();
			Cursor cursorOrganization = mContent.query(
					CONTACT_ORGANIZATION_URI, 
					FIELDS_ORGANIZATION, 
					CONTACT_ORGANIZATION_URI_SELECTION, 
					new String[] {Long.toString(lDeviceID)}, 
						null);

			if (cursorOrganization != null)
			{
				// Only the first organization row is used. Column 2 is the job title; column 1 is
				// not read.
				if (cursorOrganization.moveToFirst() == true)
				{
					cv.put("companyName", cursorOrganization.getString(0));
					cv.put("jobTitle",    cursorOrganization.getString(2));
				}

				cursorOrganization.close();
			}

			// Store the Notes
			arrTimes.add(System.currentTimeMillis() - lStartTime);
			if (m_bSyncNotes == true)
			{
				iStage = 10;
				hTemp.clear();
				Cursor cursorNotes = mContent.query(
						CONTACT_NOTES_URI, 
						FIELDS_NOTES, 
						CONTACT_NOTES_URI_SELECTION,
						new String[] {Long.toString(lDeviceID)},
						null);
				if (cursorNotes != null)
				{
					if (cursorNotes.moveToFirst() == true)
					{
						cv.put("notes", cursorNotes.getString(0));
					}
					else
					{
						// When there is no note row, an empty note is stored so that an update
						// clears the old note. If the cursor is null, the notes field is left out
						// and the stored note is kept.
						cv.put("notes", "");
					}

					cursorNotes.close();
				}
			}

			arrTimes.add(System.currentTimeMillis() - lStartTime);
			iStage = 11;
			
			String strCategories = "";
			long   lGroupdID     = 0;
			String strGroupName  = null;
			hTemp.clear();
			arrTimes.add(System.currentTimeMillis() - lStartTime);
			iStage =  12;
			hTemp.clear();
			// Query and store the categories
			arrTimes.add(System.currentTimeMillis() - lStartTime);
			
			iStage = 13;
			if (isGroupSupported())
			{
				Cursor cursorGroupID = mContent.query(
						CONTACT_GROUPMEMBERSHIP_URI, 
						FIELDS_GROUPMEMBERSHIP, 
						CONTACT_GROUPMEMBERSHIP_URI_SELECTION,
						new String[] {Long.toString(lDeviceID)},
						null);
				
				if (cursorGroupID != null)
				{
					for(boolean more = cursorGroupID.moveToFirst(); more; more = cursorGroupID.moveToNext()) {
						lGroupdID     = cursorGroupID.getLong(1);
						strGroupName = null;
						// Group id 0 is skipped, and so are ids with no name in the map.
						if (lGroupdID != 0)
						{
							if (m_hashGroupIdToName != null) strGroupName = m_hashGroupIdToName.get(lGroupdID);
							if (strGroupName != null) strGroupName = strGroupName.replace("System Group:", "").trim();
							
							if (strGroupName != null)
							{
								// Groups A and B build ";A;B", which the trailing delimiter below
								// turns into ";A;B;". With no groups the string stays empty.
								strCategories += ";" + strGroupName;
							}
						}
					}
	
					cursorGroupID.close();
				}
				
				// Standard delimiter
				if (strCategories.length() > 0) strCategories += ";";
				
				// The groups are still queried on updates, but their result is only stored when
				// the record is new.
				if (lCLDBRecord == 0)
				{
					// Only on adds will we overwrite categories
					cv.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(strCategories));
					cv.put("clxcategory",   CL_Tables.Categories.getFirstCategory(strCategories));
				}
			}				
			
			// Map Push To Talk (PTT) number to an extra phone entry
			if (ContactsSync.hasPushToTalk() == true && iPhone < 10)
			{
				Cursor cursorPTT = mContent.query(
						CONTACT_NAME_URI, 
						new String[] {"iden_number"}, 
						CONTACT_NAME_URI_SELECTION,
						new String[] {Long.toString(lDeviceID)},
						null);
				if (cursorPTT != null)
				{
					if (cursorPTT.moveToFirst() == true)
					{
						cv.put(CL_Tables.ClxContacts.getPhoneValue(iPhone), cursorPTT.getString(0));
						cv.put(CL_Tables.ClxContacts.getPhoneLabel(iPhone), 14);
					}

					cursorPTT.close();
				}
			}

			arrTimes.add(System.currentTimeMillis() - lStartTime);
			iStage = 14;
			// The device contact id is stored on the CL record itself.
			cv.put("id", lDeviceID);

			iStage = 15;
			long lReadTime = System.currentTimeMillis() - lStartTime;

			// Save the changes to the DB, do an update if we can find an existing record
			long lWriteTime = System.currentTimeMillis();
			if (lCLDBRecord != 0)
			{
				// An unchanged record counts as a successful update
				if (App.DB.isContactChanged(cv, lCLDBRecord) == false || 
					App.DB.update(
						Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(lCLDBRecord)), 
						cv, 
						null, 
						null) > 0)
				{
					bSuccess = true;
				}
				bAdded   = false;
			}
			else
			{
				lCLDBRecord = App.DB.insert(CL_Tables.ClxContacts.CONTENT_URI, cv);
				if (lCLDBRecord > 0)
				{
					bSuccess = true;
				}
				bAdded   = true;
			}
			
			// Now that the contact has been saved check that the CRC is the same, 
			// if not update the modified date and version
			iStage = 16;
			long lCRC = App.DB.calculateContactCRC(lCLDBRecord);

			// The CRC is taken from the stored record after the write. A different value from the
			// caller's, or a forced reread, marks the record as modified.
			if (lCRC != lDeviceRecordModifiedOverride || m_bRereadDevice == true)
			{
				// The values are cleared so this second update writes only the timestamp and
				// version, not the whole contact again.
				cv.clear();
				cv.put("modifiedHH", Calendar.getInstance().getTimeInMillis());
				cv.put("version",    lCRC);
				App.DB.update(
						Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(lCLDBRecord)), 
						cv, 
						null, 
						null);
				
				bWrite = true;
			}

			// Load the photo and record the result
			if (bWrite == true)
			{
				iStage = 17;
				String strPictureFile = getContactPhoto(lDeviceID, lCLDBRecord);
				if (strPictureFile != null)
				{
					cv.clear();
					cv.put("pictureFile",       strPictureFile);
					cv.put("pictureFileSquare", strPictureFile);
					App.DB.update(
							Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(lCLDBRecord)), 
							cv,
							null, 
							null);
				}
			
				// Until this line lWriteTime holds a start timestamp. It only becomes a duration,
				// and is only added to the totals, when the record was rewritten.
				lWriteTime = System.currentTimeMillis() - lWriteTime;

				m_lTotalReadTime  += lReadTime;
				m_lTotalWriteTime += lWriteTime; 

				if (bSuccess == true)
				{
					if (bAdded == true)
					{
						Log.d("ContactsSync16", "syncRecordToCLDB() record added: " + strContactName + " (RT: " + lReadTime + "ms, WT: " + lWriteTime + "ms)");
						SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE++;
					}
					else
					{
						Log.d("ContactsSync16", "syncRecordToCLDB() record updated: " + strContactName);
						SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE++;
					}
				}
				else
				{
					if (bAdded == true)
					{
						Log.d("ContactsSync16", "syncRecordToCLDB() record failed to add: " + strContactName);
						SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE++;
					}
					else
					{
						Log.d("ContactsSync16", "syncRecordToCLDB() record failed to update: " + strContactName);
						SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE++;
					}
				}
			}

			return true;
		} catch (Exception e) {
			Log.e("ContactsSync16", "syncRecordToCLDB() (Stage = " + iStage + ") (ContactID = " + lDeviceID + ")", e);
			
			if (mContent == null) Log.d("ContactsSync16", "WARNING!! mContent is null!");
		}

		return bSuccess;
	}

}
