package com.zaldanix.clusbsync;

import android.content.ContentValues;

import java.util.ArrayList;

/**
 * ContactsSync.newInstance returns either ContactsSync16 or ContactsSync20 as this type, so both
 * must implement every method here.
 */
public interface ContactsSyncInterface
{
	/**
	 * Set a custom sync status callback.
	 * @param cSyncCallback A class implementing the SyncCallback interface.
	 */
	public void setSyncCallback(ContactsSync.SyncCallback cSyncCallback);
	
	/**
	 * Keep a record of a successful sync operation.
	 * @param bResult Set to TRUE if there was a successful sync operation.
	 */
	public void setSyncResult(boolean bResult);
	
	/**
	 * Check if there was a successful sync operation.
	 * @return TRUE if there was a successful sync operation.
	 */
	public boolean getSyncResult();
	
	/**
	 * Keep track if contacts were purged.
	 * @param bResult Set to TRUE if contacts were purged.
	 */
	public void setSyncResultPurged(boolean bResult);
	
	/**
	 * Check if contacts were purged.
	 * @return TRUE if contacts were purged.
	 */
	public boolean getSyncResultPurged();    
	
	/**
	 * Set/get pair for one more sync result flag, kept alongside setSyncResult and
	 * setSyncResultPurged.
	 */
	public void setSyncResultNoCategoriesSyncable(boolean bResult);
	
	public boolean getSyncResultNoCategoriesSyncable();
	
	/**
	 * Pause the sync operation.
	 * @param lMilliseconds The number of milliseconds to pause.
	 */
	public void pauseSync(long lMilliseconds);
	
	/**
	 * Force the sync operation to stop.
	 */
	public void cancel();

	/**
	 * Sync all changes made in the database.
	 */
	public boolean sync();
	
	/**
	 * Sync all changes made after the date specified.
	 * @param cFromMilliseconds The date to start syncing with.
	 */
	public boolean sync(long cFromMilliseconds);

	/**
	 * Sync all changes made after the date specified.
	 * @param cFromMilliseconds The date to start syncing with.
	 * @param bPocketPCToHHDeletes
	 * @param bSkipFileModifiedAtCheck
	 */
	public boolean sync(long cFromMilliseconds, boolean bPocketPCToHHDeletes, boolean bSkipFileModifiedAtCheck);
	
	/**
	 * Sync all changes made after the date specified.
	 * @param cFromMilliseconds The date to start syncing with.
	 * @param bPocketPCToHHDeletes
	 * @param bSkipFileModifiedAtCheck
	 * @param bNoRingtonesOrPhotos
	 */
	public boolean sync(long cFromMilliseconds, boolean bPocketPCToHHDeletes, boolean bSkipFileModifiedAtCheck, boolean bNoRingtonesOrPhotos);
	
	/**
	 * Sync changes made after the date specified.
	 * @param lFromMilliseconds The date to start syncing with.
	 * @param listContactIds
	 */
	public boolean sync(long lFromMilliseconds, ArrayList<Long> listContactIds);
	
	/**
	 * Overwrites the specified record in the android database with the record with "clRecordId" in
	 *  the zaldanix database.
	 * @param clRecordId The record id in the zaldanix database.
	 * @param androidRecordId The record id in the android database.
	 */
	public boolean syncRecordToAndroidDB(long clRecordId, long androidRecordId);	
	
	/**
	 * Sync all the records in the database.
	 */
	public boolean syncToCLDB();
	
	/**
	 * Sync all records that have changed since the specified date.
	 * @param lFromMilliSeconds The date to sync from.
	 */
	public boolean syncToCLDB(long lFromMilliSeconds);
	
	/**
	 * Sync all records that have changed.
	 * @param listAccounts The accounts to sync.
	 * @return
	 */
	public boolean syncToCLDB(ArrayList<AndroidAccount> listAccounts);
	
	/**
	 * Sync all records that have changed since the specified date.
	 * @param lFromMilliSeconds The date to sync from.
	 * @param listAccounts The accounts to sync.
	 * @return
	 */
	public boolean syncToCLDB(long lFromMilliSeconds, ArrayList<AndroidAccount> listAccounts);
	
	/**
	 * Runs in the opposite direction to syncToCLDB. syncRecordToAndroidDB is the single-record
	 * form that overwrites the android record.
	 */
	public boolean syncToAndroidDB();
	
	/**
	 * Remove records that have been deleted from the zaldanix database from the android database.
	 */
	public boolean syncDeleteAndroidRecords();
	
	public boolean commitAndroidChanges();	
	
	public boolean purgeContacts();
	/**
	 * Limits the purge to the named account; the overload above takes no account.
	 */
	public boolean purgeContacts(String sAccountName);
	/**
	 * @param sAccountName
	 * @param sPackageName
	 * @param cProgress A class that implements the generic progress callback to keep track of the delete.
	 */
	public boolean purgeContactsByAccount(String sAccountName, String sPackageName, DejaLink.GenericProgressCallback cProgress);

	/**
	 * Debug-only purge. The overload below reports progress and completion through
	 * ContactsSync.DeleteCallback.
	 */
	public boolean debugPurgeAllContacts();
	
	public boolean debugPurgeAllContacts(ContactsSync.DeleteCallback cCallback);

	public long getNewAndroidContactCount();
	
	/**
	 * 
	 * @return The number of records found in the android database.
	 */
	public long getAndroidCount();
	
	/**
	 * @param sAccountName
	 * @param sAccountType
	 * @return The number of contacts found in the given account.
	 */
	public long getAndroidCount(String sAccountName, String sAccountType);
	
	public boolean deleteRecord(long dwRecordID);
	
	public ArrayList<ContentValues> getAutocompleteInfo(String sPrefix);
	
	/// @cond INTERNAL 
    public static final int PHONELABEL_ANDROID_HOME            	= 1;
    /**
     * These constants carry the same names and values as those in ContactsSync, so both sets must
     * change together. Interface fields are implicitly public static final.
     */
    public static final int PHONELABEL_ANDROID_MOBILE          	= 2;
    public static final int PHONELABEL_ANDROID_WORK            	= 3;
    public static final int PHONELABEL_ANDROID_FAX_WORK        	= 4;
    public static final int PHONELABEL_ANDROID_FAX_HOME        	= 5;
    public static final int PHONELABEL_ANDROID_PAGER           	= 6;
    public static final int PHONELABEL_ANDROID_OTHER           	= 7;
    public static final int PHONELABEL_ANDROID_CALLBACK        	= 8;
    public static final int PHONELABEL_ANDROID_CAR             	= 9;
    public static final int PHONELABEL_ANDROID_COMPANY_MAIN    	= 10;
    public static final int PHONELABEL_ANDROID_ISDN            	= 11;
    /**
     * ContactsSync also maps PHONELABEL_ANDROID_GENERAL_PLANPLUS to 12; this interface has no such
     * name.
     */
    public static final int PHONELABEL_ANDROID_MAIN            	= 12;
    public static final int PHONELABEL_ANDROID_OTHER_FAX       	= 13;
	public static final int PHONELABEL_ANDROID_RADIO   			= 14;
	public static final int PHONELABEL_ANDROID_TELEX   			= 15;
	public static final int PHONELABEL_ANDROID_TTY_TDD 			= 16;
	public static final int PHONELABEL_ANDROID_WORK_MOBILE		= 17;
	public static final int PHONELABEL_ANDROID_WORK_PAGER		= 18;
	public static final int PHONELABEL_ANDROID_ASSISTANT 		= 19;	
	public static final int PHONELABEL_ANDROID_MMS      		= 20;	

	public static final int ADDRESSLABEL_ANDROID_CUSTOM 	= 0;
	public static final int ADDRESSLABEL_ANDROID_HOME 		= 1;
	public static final int ADDRESSLABEL_ANDROID_WORK 		= 2;
	public static final int ADDRESSLABEL_ANDROID_OTHER		= 3;

	public static final int EMAILLABEL_ANDROID_HOME			= 1;
	public static final int EMAILLABEL_ANDROID_WORK			= 2;
	public static final int EMAILLABEL_ANDROID_OTHER		= 3;
	public static final int EMAILLABEL_ANDROID_MOBILE		= 4;
	
	public static final int IMLABEL_ANDROID_PERSONAL		= 0;
	public static final int IMLABEL_ANDROID_WORK			= 1;
	public static final int IMLABEL_ANDROID_OTHER			= 2;

	public static final int IMSERVICE_ANDROID_AIM			= 0;
	public static final int IMSERVICE_ANDROID_MSN			= 1;
	public static final int IMSERVICE_ANDROID_YAHOO			= 2;
	public static final int IMSERVICE_ANDROID_SKYPE			= 3;
	public static final int IMSERVICE_ANDROID_QQ			= 4;
	public static final int IMSERVICE_ANDROID_GOOGLE_TALK	= 5;
	public static final int IMSERVICE_ANDROID_ICQ			= 6;
	public static final int IMSERVICE_ANDROID_JABBER		= 7;
	public static final int IMSERVICE_ANDROID_NETMEETING	= 8;
	/**
	 * Custom service is -1, outside the 0 to 8 range of the named services.
	 */
	public static final int IMSERVICE_ANDROID_CUSTOM		= -1;

	public static final int URL_ANDROID_CUSTOM				= 0;
	public static final int URL_ANDROID_HOMEPAGE			= 1;
	public static final int URL_ANDROID_BLOG				= 2;
	public static final int URL_ANDROID_PROFILE				= 3;
	public static final int URL_ANDROID_HOME				= 4;
	public static final int URL_ANDROID_WORK				= 5;
	public static final int URL_ANDROID_FTP					= 6;
	public static final int URL_ANDROID_OTHER				= 7;	
	/// @endcond
}
