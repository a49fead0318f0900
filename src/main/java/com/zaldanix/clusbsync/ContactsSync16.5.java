package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import java.util.ArrayList;

public class ContactsSync16 implements ContactsSyncInterface
{
	private Context 				mContext = null;
	private ContentResolver 		mContent = null;
	
	private ContactsSync.SyncCallback	mSyncCallback = null;
	private boolean					m_bCancel = false;
	
	private ArrayList<Long>			m_arraySyncAutoIds = null;
	
	protected boolean				m_bSyncing = false;
	
	private boolean					m_bIsReadAndroidData = false;
	
	private Uri						CONTACT_URI = null;
	private Uri						CONTACT_NAME_URI = null;
	private Uri						CONTACT_EMAIL_URI = null;
	private Uri						CONTACT_PHONE_URI = null;
	private Uri						CONTACT_ORGANIZATION_URI = null;
	private Uri						CONTACT_GROUP_URI = null;
	private Uri						CONTACT_GROUPMEMBERSHIP_URI = null;
	
	private String					FIELD_CONTACTID = null;
	private String					FIELD_MIMETYPE = null;
	private String					FIELD_KIND = null;
	private String					FIELD_ROWID = null;
	
	public boolean					SYNCRESULT_RESULT;
	public boolean					SYNCRESULT_PURGED;
	public int						SYNCRESULT_CONTACTS_ADDED_TO_DEVICE;
	public int						SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE;
	public int						SYNCRESULT_CONTACTS_DELETED_TO_DEVICE;
	public int						SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE;
	public int						SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE;
	public int						SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE;
	public int						SYNCRESULT_CONTACTS_READ_FROM_DEVICE;
	public int						SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE;
	public int						SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE;
	public int						SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE;
	public int						SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE;
	public int						SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE;
	public int						SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE;
	public int						SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE;
	public boolean					SYNCRESULT_NO_CATEGORIES_SYNCABLE;
	
	private void logUris()
	{
		if ( Log.isEnabled() )
		{
			logUri(CONTACT_URI);
			logUri(CONTACT_NAME_URI);
			logUri(CONTACT_ORGANIZATION_URI);
			logUri(CONTACT_PHONE_URI);
			logUri(CONTACT_EMAIL_URI);
			logUri(CONTACT_GROUP_URI);
			logUri(Contacts.Extensions.CONTENT_URI);
			// The group membership URI may be null, so it is only logged when present.
			if ( CONTACT_GROUPMEMBERSHIP_URI != null ) logUri(CONTACT_GROUPMEMBERSHIP_URI);
		}
	}
	
	public boolean sync()
	{	
		return sync(0L, false, false);
	}//sync()
	
	public boolean sync(long lSyncMode) {
		return sync(lSyncMode, false, false);
	}
	
	public boolean sync(long lSyncMode, ArrayList<Long> arraySyncAutoIds) {
		m_arraySyncAutoIds = arraySyncAutoIds;
		return sync(lSyncMode, false, false);
	}

	public boolean sync(long lSyncMode, boolean bBackground, boolean bApplyConduitSettings) {
		return sync(lSyncMode, bBackground, bApplyConduitSettings, false);
	}
	
	/**
	 * Runs one sync pass. lSyncMode 0 syncs both ways, 1 only writes to the device
	 * (syncToAndroidDB), and -1 only reads from the device (syncToCLDB). The device is read before
	 * it is written.
	 */
	public boolean sync(long lSyncMode, boolean bBackground, boolean bApplyConduitSettings, boolean bIsReadAndroidData)
	{	
		boolean bResult=false;
		m_bSyncing = true;
		m_bIsReadAndroidData = bIsReadAndroidData;

		long lSyncStart=0;
		
		try
		{
			Log.d("ContactsSync16", "SYNC START");
			lSyncStart = System.currentTimeMillis();
			
			// Show the sync mode
			     if ( lSyncMode==1L )  Log.d("ContactsSync16", "Sync Direction: SYNC_DIRECTION_PC_TO_HH");
			else if ( lSyncMode==0L )  Log.d("ContactsSync16", "Sync Direction: SYNC_DIRECTION_BOTH");
			else if ( lSyncMode==-1L ) Log.d("ContactsSync16", "Sync Direction: SYNC_DIRECTION_HH_TO_PC");
			
			if ( App.isMotoBlur(mContext) ) Log.d("ContactsSync16", "Device uses MotoBlur");
			
			loadSettings();				// Grab settings
			initializeSync(true);		// Initialize variables
	
			// The result counters are reset on every run, so they only describe the latest pass.
			SYNCRESULT_RESULT = false;
			SYNCRESULT_PURGED = false;
			SYNCRESULT_CONTACTS_ADDED_TO_DEVICE = 0;
			SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE = 0;
			SYNCRESULT_CONTACTS_DELETED_TO_DEVICE = 0;
			SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE = 0;
			SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE = 0;
			SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE = 0;
			SYNCRESULT_CONTACTS_READ_FROM_DEVICE = 0;
			SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE = 0;
			SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE = 0;
			SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE = 0;
			SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE = 0;
			SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE = 0;
			SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE = 0;
			SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE = 0;
			SYNCRESULT_NO_CATEGORIES_SYNCABLE = false;
	
			if ( IsAnyCategorySyncable() == false )
			{
				SYNCRESULT_NO_CATEGORIES_SYNCABLE = true;
				Log.d("ContactsSync16", "sync() - IsAnyCategorySyncable() returned false, no categories enabled for sync");
				return false;
			}
			// A purge preference containing "A" or "a" skips reading from the device, so a purge
			// only pushes data to it.
			String sPurge = App.DB.getPrefStr("purge", null);
			boolean bPurge = sPurge != null && (sPurge.contains("A")==true || sPurge.contains("a")==true);
				
			boolean bAllowSyncToHH     = false;
			// Contacts sync only when the conduits string contains "A" or "a", is empty, or the
			// caller passes bApplyConduitSettings false. Otherwise the pass succeeds without doing
			// anything.
			String  sConduits     = App.DB.getPrefStr("conduits", "ADTM");
						
			if ( sConduits != null && (sConduits.contains("A")==true || sConduits.contains("a")==true) ) bAllowSyncToHH=true;
			if ( sConduits == null || sConduits.equals("") ) bAllowSyncToHH = true;
			if ( bApplyConduitSettings == false ) bAllowSyncToHH = true;
			
			Log.d("ContactsSync16", "-- Sync Settings --");
			Log.d("ContactsSync16", "  Purging: " + bPurge);
			Log.d("ContactsSync16", "  Syncing Groups: " + isGroupSupported());
			
			if ( bAllowSyncToHH == true )
			{
				bResult = true;
				// A failed device read skips the write step. That keeps a partial read from being
				// followed by a push.
				if ( bPurge==false && m_bCancel==false && (lSyncMode==0L || lSyncMode==-1L) )
					bResult=syncToCLDB();
					
				if (bResult==true)
				{
					if ( m_bCancel==false && (lSyncMode==0L || lSyncMode==1L) )
						bResult=syncToAndroidDB();
					else if ( m_bCancel==false && lSyncMode==-1L )
						bResult=true;
					else if ( m_bCancel==true )
						Log.d("ContactsSync16", "Skipping syncToAndroidDB() since canceling");
				}
				
				// This pref is written before the cancel check, so a pass cancelled after both
				// steps succeeded still records it.
				if (bResult==true) App.DB.setPrefLong("lastTrackCheck_PreTime_Contacts", (long) 1, false);
				
				// A cancel always reports failure, even if every step that ran succeeded.
				if ( m_bCancel==true ) 
					bResult=false;
			}
			else
				bResult=true;
	
			// Update the device OS version
			int iOsVersion=App.GetSdkVersion();
			App.DB.setPrefLong("deviceOsVersion", iOsVersion, false);		
							
			logTimeUsed();
		}
		catch(Exception e){Log.e("ContactsSync16", "ContactsSync16.sync()",e);}
		
		// Whole seconds are split into minutes and seconds. For example, 125000 ms gives 125 s,
		// logged as 2 minutes, 5 seconds.
		long lSecondsUsed = (System.currentTimeMillis()-lSyncStart)/1000;
		long lMinutes     = lSecondsUsed/60;
		long lSeconds     = lSecondsUsed%60;
		Log.d("ContactsSync16", "Sync Time: " + lMinutes + " minutes, " + lSeconds + " seconds");
				
		SYNCRESULT_RESULT = bResult;
		Log.d("ContactsSync16", "SYNC END ("+bResult+")");
		
		m_bSyncing = false;
		return bResult;
	}//sync()
	
	/**
	 * Returns true whenever delete does not throw, even if no row matched the id.
	 */
	public boolean deleteRecord(long id) {
		boolean bResult = false;
		
		try {
			Uri uri = Uri.withAppendedPath(CONTACT_URI, Long.toString(id));
			mContent.delete(uri, null, null);
			bResult = true;
		}
		catch (Exception e) {Log.e("ContactsSync16","deleteRecord("+id+")",e);}
				
		return bResult;
	}

	/**
	 * Deletes the contact's rows at uri, limited to one kind when sDataMimeType is not null.
	 * Returns how many rows were deleted, and 0 when none match.
	 */
	private int deleteDataRows(long iContactId, Uri uri, String sDataMimeType) {
		Cursor mCur=null;		
		int iResult=0;

		String sDataWhereClause  = FIELD_CONTACTID+"=?";
		String iWhereClauseValues[] = null;

		if ( sDataMimeType != null ) {
			sDataWhereClause += " AND " + FIELD_KIND+"=?";
			iWhereClauseValues = new String[]{Long.toString(iContactId), sDataMimeType};
		}
		else
			iWhereClauseValues = new String[]{Long.toString(iContactId)};
		
		// Row ids are collected and the cursor is closed before any delete, so rows are never
		// removed while the cursor is still reading them.
		ArrayList <Long> arrayId = new ArrayList <Long>();
		mCur=mContent.query(uri, new String[] {FIELD_ROWID}, sDataWhereClause, iWhereClauseValues, null);
		if ( mCur != null ) {
			boolean bEOF=mCur.moveToFirst();
			while(bEOF==true){
				arrayId.add(mCur.getLong(0));
				
				bEOF=mCur.moveToNext();
			}
			mCur.close();
			mCur=null;
		}
		
		int iLen = arrayId.size();
		for ( int iIndex = 0; iIndex < iLen; iIndex++ ) {
			iResult+=mContent.delete(Uri.withAppendedPath(uri, Long.toString(arrayId.get(iIndex))), null, null);
		}
		
		return iResult;
	}

	/**
	 * Returns the row id of the contact's first matching row, or 0 if there is none. A null or
	 * empty sDataMimeType matches every row of the contact.
	 */
	private long findFirstDataRow(long iContactId, Uri uri, String sDataMimeType) {
		Cursor mCur=null;		
		long  lResult=0;

		String sDataWhereClause  = FIELD_CONTACTID+"=?";
		String iWhereClauseValues[] = null;

		if ( sDataMimeType != null && sDataMimeType.equals("")==false ) {
			sDataWhereClause += "AND " + FIELD_MIMETYPE+"=?";
			iWhereClauseValues = new String[]{Long.toString(iContactId), sDataMimeType};
		}
		else
			iWhereClauseValues = new String[]{Long.toString(iContactId)};
					
		mCur=mContent.query(uri, new String[] {FIELD_ROWID}, sDataWhereClause, iWhereClauseValues, null);
		if ( mCur != null && mCur.getCount() > 0 ) {
			mCur.moveToFirst();
			lResult = mCur.getLong(0);
		}
		if ( mCur != null) mCur.close();
		mCur=null;
		
		return lResult;
	}

	/**
	 * Does nothing when no callback is set.
	 */
	private void updateSyncCallback(int iCurrentOperations, int iTotalOperations, int iErrors) {
		if ( mSyncCallback != null ) {
			mSyncCallback.setConduit(65);
			mSyncCallback.updateStatus(iCurrentOperations, iTotalOperations, iErrors);
		}
	}

	protected boolean syncRecordToCLDB(long iRowId, long lFromMode) {
		return syncRecordToCLDB(iRowId, lFromMode, 0);
	}

}
