package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import java.util.ArrayList;

public class ContactsSync20 implements ContactsSyncInterface 
{
	private Context           	mContext        		= null;
	private ContentResolver    	mContent 				= null;
	private ContactsSync.SyncCallback 	mSyncCallback	= null; // Receives the current conduit syncing and the sync progress
	private boolean 			m_bCancel				= false; // Setting this to true will cancel the sync process
	private String 				m_sDefaultAccountName 	= null;
	private String 				m_sDefaultAccountType	= null;
	private ArrayList<Long> 	m_arraySyncAutoIds		= null;

	// This will be set to true if a sync is currently in progress
	protected boolean m_bSyncing = false;

	// Set by sync() from its bIsReadAndroidData argument
	private boolean m_bIsReadAndroidData = false;
	
	private Uri CONTACT_URI						= null;
	private Uri CONTACT_NAME_URI 				= null;
	private Uri CONTACT_EMAIL_URI 				= null;
	private Uri CONTACT_PHONE_URI 				= null;
	private Uri CONTACT_ORGANIZATION_URI 		= null;
	private Uri CONTACT_GROUP_URI 				= null;
	private Uri CONTACT_GROUPMEMBERSHIP_URI 	= null;
	private String FIELD_CONTACTID 				= null;
	private String FIELD_MIMETYPE 				= null;
	private String FIELD_ROWID 					= null;
	
	// Results of the last sync, set by sync()
	public boolean SYNCRESULT_RESULT                        			= false;
	public boolean SYNCRESULT_PURGED                        			= false;
	public int     SYNCRESULT_CONTACTS_ADDED_TO_DEVICE      			= 0;
	public int     SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE    		    = 0;
	public int     SYNCRESULT_CONTACTS_DELETED_TO_DEVICE                = 0;
	public int     SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE           = 0;
	public int     SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE         = 0;
	public int     SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE         = 0;
	public int     SYNCRESULT_CONTACTS_READ_FROM_DEVICE  		        = 0;
	public int     SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE		    = 0;
	public int     SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE  		    = 0;
	public int     SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE	            = 0;
	public int     SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE                = 0;
	public int     SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE       = 0;
	public int     SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE       = 0;
	public int     SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE         = 0;
	
	public boolean SYNCRESULT_NO_CATEGORIES_SYNCABLE					= false;
	
	private void logUris()
	{
		if(Log.isEnabled() == true)
		{
			logUri(CONTACT_URI);
			logUri(CONTACT_NAME_URI);
			logUri(CONTACT_ORGANIZATION_URI);
			logUri(CONTACT_PHONE_URI);
			logUri(CONTACT_EMAIL_URI);
			logUri(CONTACT_GROUP_URI);
			
			// Only the group membership URI is checked for null here. The others are passed to
			// logUri as they are.
			if(CONTACT_GROUPMEMBERSHIP_URI != null)
				logUri(CONTACT_GROUPMEMBERSHIP_URI);
		}
	}
	
	@Override
	public boolean sync()
	{
		// Direction 0 means both ways. Because bAutomaticSync is false, the conduit preference is
		// ignored.
		return sync(0L, false, false); // Sync two-ways
	}
		
	@Override
	public boolean sync(long lDirection)
	{
		return sync(lDirection, false, false);
	}
	
	@Override
	public boolean sync(long lDirection, ArrayList<Long> arrayContactIds)
	{
		// The id list stays in the field after this call and is not cleared here.
		m_arraySyncAutoIds = arrayContactIds;
	
		return sync(lDirection, false, false);
	}
	
	@Override
	public boolean sync(long lDirection, boolean bPreferLocalPC, boolean bAutomaticSync)
	{
		return sync(lDirection, bPreferLocalPC, bAutomaticSync, false);
	}
	
	@Override
	public boolean sync(long lDirection, boolean bPreferLocalPC, boolean bAutomaticSync, boolean bIsReadAndroidData)
	{
		long  				tSyncStartTime 		= 0;
		boolean				bResult				= false;
		
		if(App.DB == null)
		{
			Log.d("ContactsSync20", "sync() failed, no database access");
			return false;
		}
		
		// Set only after the database check, so a sync rejected for lack of a database never
		// reports itself as syncing.
		m_bSyncing = true;
		
		m_bIsReadAndroidData = bIsReadAndroidData;

		try
		{
			Log.d("ContactsSync20", "SYNC START");
			
			tSyncStartTime = System.currentTimeMillis();
			
			// 1 = PC to handheld, 0 = both ways, -1 = handheld to PC
			if(lDirection == 1L)
				Log.d("ContactsSync20", "Sync Direction: SYNC_DIRECTION_PC_TO_HH");
			
			if(lDirection == 0L)
				Log.d("ContactsSync20", "Sync Direction: SYNC_DIRECTION_BOTH");

			if(lDirection == -1L)
				Log.d("ContactsSync20", "Sync Direction: SYNC_DIRECTION_HH_TO_PC");
			
			if(App.isMotoBlur(mContext) == true)
				Log.d("ContactsSync20", "Device uses MotoBlur");
			
			// Load the user-specified settings
			loadSettings();
			
			initializeSync(true);

			// The counters are cleared after settings load and initialization but before any phase
			// runs, so they describe only this run.
			SYNCRESULT_RESULT                        			= false;
			SYNCRESULT_PURGED                        			= false;
			SYNCRESULT_CONTACTS_ADDED_TO_DEVICE      			= 0;
			SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE    		    = 0;
			SYNCRESULT_CONTACTS_DELETED_TO_DEVICE                = 0;
			SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE           = 0;
			SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE         = 0;
			SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE         = 0;
			SYNCRESULT_CONTACTS_READ_FROM_DEVICE  		        = 0;
			SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE		    = 0;
			SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE  		    = 0;
			SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE	            = 0;
			SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE                = 0;
			SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE       = 0;
			SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE       = 0;
			SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE         = 0;
			
			SYNCRESULT_NO_CATEGORIES_SYNCABLE                    = false;
			
			if(IsAnyCategorySyncable() == true)
			{
				// With no stored preference, the default "ADTM" contains 'A', so contacts are
				// included. An explicitly stored empty string is treated as "sync everything"
				// below.
				String sConduits  = App.DB.getPrefStr ("conduits", "ADTM"); // Pass in the default here also, empty strings are allowed
				String sPurge = App.DB.getPrefStr ("purge", null);
				boolean bPurge     = (sPurge != null && (sPurge.contains("A") || sPurge.contains("a")));
				boolean bSync      = (sConduits != null && (sConduits.contains("A") || sConduits.contains("a")));
				
				if(sConduits == null || sConduits.equals(""))
					bSync = true;
				
				// A manual sync always runs the contacts phases, whatever the conduit or
				// empty-string result above.
				if(bAutomaticSync == false) // Only an automatic sync honors the conduit setting
					bSync = true;
				
				// A stored value of 0 marks the data as needing a full re-read. After a successful
				// pass the pre-time value is set to 1.
				boolean bReReadNativeData = (App.DB.getPrefLong("lastTrackCheck_PreTime_Contacts") == 0);
				boolean bReReadLocalData  = (App.DB.getPrefLong("lastSyncToAndroid")             == 0);
				
				Log.d("ContactsSync20", "-- Sync Settings --");
				Log.d("ContactsSync20", "  Purging: "               + bPurge);
				Log.d("ContactsSync20", "  Default Account Name: "  + m_sDefaultAccountName);
				Log.d("ContactsSync20", "  Default Account Type: "  + m_sDefaultAccountType);
				Log.d("ContactsSync20", "  Syncing Groups: "        + isGroupSupported());
				Log.d("ContactsSync20", "  Reread Native: "         + bReReadNativeData);
				Log.d("ContactsSync20", "  Reread DJO: "            + bReReadLocalData);
				
				bResult = true;
				
				// Perform the sync operations
				if(bSync == true)
				{
					// Reading the native contacts into the CL database happens only for direction
					// 0 (both ways) or -1 (handheld to PC), and never while purging or cancelled.
					// Those skips count as success, so the second phase can still run.
					if(bPurge == true || m_bCancel == true || (lDirection != 0L && lDirection != -1L))
					{
						// If purging, do not run synchronize to the PC CLDB
						bResult = true;
					}
					else
					{
						// Sync Native to CL DB
						bResult = syncToCLDB();
					}
					
					if(bResult == true)
					{
						// Writing the CL database back to the native contacts happens only for
						// direction 1 (PC to handheld) or 0, and only if the first phase
						// succeeded.
						if(m_bCancel == true || (lDirection != 1L && lDirection != 0L))
						{
							if(m_bCancel == true)
							{
								Log.d("ContactsSync20", "Skipping syncToAndroidDB() since canceling");
							}

							bResult = true;
						}
						else
						{
							// Sync CL DB to Native
							bResult = syncToAndroidDB();
						}
					}
					
					// If the sync process was successful then mark the native db as checked
					if(bResult == true)
						App.DB.setPrefLong("lastTrackCheck_PreTime_Contacts", 1L, false);
					
					// There is a chance that we canceled in the middle of syncToAndroidDB(), so check the canceled result
					if(m_bCancel == true)
						bResult = false;
				}
			}
			else
			{
				SYNCRESULT_NO_CATEGORIES_SYNCABLE = true;
				Log.d("ContactsSync20", "sync() - IsAnyCategorySyncable() returned false, no categories enabled for sync");
				return false;
			}
			
			// The OS version is recorded only when the sync body completes without an exception.
			int nOsVersion = App.GetSdkVersion();
			
			App.DB.setPrefLong("deviceOsVersion", nOsVersion, false);
			
			logTimeUsed();
		} catch(Exception e) {
			Log.e("ContactsSync20", "ContactsSync20.sync()", e);
		}
		
		// Elapsed milliseconds are turned into whole seconds, e.g. 125400 ms gives 125 s, logged
		// as "2 minutes, 5 seconds".
		long tTimeUsed = ((System.currentTimeMillis() - tSyncStartTime) / 1000);
		
		Log.d("ContactsSync20", "Sync Time: " + (tTimeUsed / 60) + " minutes, " + (tTimeUsed % 60) + " seconds");
		
		SYNCRESULT_RESULT = bResult;
		
		Log.d("ContactsSync20", "SYNC END (" + bResult + ")");

		m_bSyncing = false;

		return bResult;
	}
	
	@Override
	public boolean deleteRecord(long lContactId)
	{
		boolean      bResult = true;
		Uri          uri     = null;
		String       szWhere;
		String       szColumn;
		String[]     arrayColumn;
		StringBuilder szWhereStringBuilder = new StringBuilder();
	    
		try
	    {
			szColumn = FIELD_CONTACTID;
			arrayColumn = new String[1];
			arrayColumn[0] = Long.toString(lContactId);
				
			szWhereStringBuilder.setLength(0);
			szWhereStringBuilder.append(szColumn); 
			szWhereStringBuilder.append("=?");
			szWhere = szWhereStringBuilder.toString();
			
			// The delete targets the contact's own item URI and also repeats the contact id as a
			// selection.
			uri = Uri.withAppendedPath(CONTACT_URI, Long.toString(lContactId));
			try
			{
				mContent.delete(uri , szWhere, arrayColumn);
			} catch(Exception e)
			{
				// On failure, try deleting without a selection
				Log.e("ContactsSync20", "deleteRecord(" + lContactId + ")", e);
				
				// If this fallback also throws, the outer catch returns false.
				mContent.delete(uri, null, null);
				
				Log.d("ContactsSync20", "deleteRecod() alternate delete successful");
			}
	    } catch(Exception e)
	    {
	    	bResult = false;
	        Log.e("ContactsSync20", "deleteRecord(" + lContactId + ")", e);
	    }
		
		return bResult;
	}
	
	// Delete the Contacts DataRows that belong to the specified contact and mime type, return the number of rows deleted
	private int deleteDataRows(long lContactId, Uri uri, String szGroup)
	{
		String   szWhere;
		String   szColumn;
		String[] arrayColumn;
		StringBuilder szWhereStringBuilder = new StringBuilder();
	    
	    szColumn = FIELD_CONTACTID;
	    arrayColumn = new String[2];
	    arrayColumn[0] = Long.toString(lContactId);
		arrayColumn[1] = szGroup;
			
		// Add the column check
		szWhereStringBuilder.setLength(0);
		szWhereStringBuilder.append(szColumn); 
		szWhereStringBuilder.append("=?");
		// Add the mime type check
		szWhereStringBuilder.append(" AND ");
		szWhereStringBuilder.append(FIELD_MIMETYPE); 
		szWhereStringBuilder.append("=?");
		szWhere = szWhereStringBuilder.toString();
		
		// Both the contact id and the mime type must match, so other kinds of data rows for the
		// same contact are kept.
		return mContent.delete(uri, szWhere, arrayColumn);
	}
	
	// Return the first Contacts Data Row id that belongs to the specified contact and, if given, mime type
	private long findFirstDataRow(long lContactId, Uri uri, String szGroup)
	{
		// 0 is returned when the query yields no rows or a null cursor.
		long     lResult     = 0;
		String   szWhere     = null;
		String[] arrayColumn = null;
	    
	    String szColumns[] = {FIELD_ROWID};

	    arrayColumn = new String[1];
	    arrayColumn[0] = Long.toString(lContactId);
		
		// Add the column check
		StringBuilder szWhereStringBuilder = new StringBuilder();
		
		szWhereStringBuilder.setLength(0);
		szWhereStringBuilder.append(FIELD_CONTACTID); 
		szWhereStringBuilder.append("=?");
		
		// Add the mime type check
		if(szGroup != null && szGroup.equals("") == false)
		{
			szWhereStringBuilder.append("AND ");
			szWhereStringBuilder.append(FIELD_MIMETYPE); 
			szWhereStringBuilder.append("=?");
			
			// The argument array is rebuilt so the number of bound values matches the two
			// placeholders.
			arrayColumn = new String[2];
			arrayColumn[0] = Long.toString(lContactId);
			arrayColumn[1] = szGroup;
		}

		szWhere = szWhereStringBuilder.toString();
		
		Cursor cursorSelect = mContent.query(uri, szColumns, szWhere, arrayColumn, null);
		
		// If rows were found, take the id of the first one
		if(cursorSelect != null && cursorSelect.getCount() > 0)
		{
			cursorSelect.moveToFirst();
			lResult = cursorSelect.getLong(0);
		}
		   
		// The cursor is closed whether or not a row was found.
		if(cursorSelect != null)
			cursorSelect.close();
		
		return lResult;
	}	

	// Update a progress bar status for what is shown to the user
	private void updateSyncCallback(int nSyncingResId, int nCount, int nMaxCount)
	{
		if(mSyncCallback != null)
		{
			mSyncCallback.setConduit(65); // Contacts conduit
			mSyncCallback.updateStatus(nSyncingResId, nCount, nMaxCount);
		}
	}			
	
	// Synchronize one contact to the CL database
	protected boolean syncRecordToCLDB2(long tContactPalmID, long tContactAppID)
	{
		// A data id of 0 and a null final argument are the defaults for a single-contact sync.
		return syncRecordToCLDB2(tContactPalmID, tContactAppID, 0L, null);
	}		
}
