package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Syncs contacts in both directions between the CL database (App.DB) and the Android contacts
 * provider; the SYNCRESULT_ counters add up over the whole object and are never reset here.
 */
public class ContactsSync16 implements ContactsSyncInterface {
	private static boolean USE_MERGED_RECORDS;
	private ContentResolver mContent = null;
	private long m_lSyncMode = 0;
	private Hashtable<Long, Boolean> m_hashSyncedRecords = null;
	private long m_lHighestContactID = 0;
	private boolean m_bCancel = false;
	
	private Hashtable<Long, Long> m_hashAndroidIdToCLId = null;
	
	private boolean m_bRereadDevice    = false;
	private boolean m_bSyncAllAndroidToPC = false;
	
	private ArrayList<Long> m_arraySyncAutoIds = null;

	private Uri CONTACT_URI = null;
	private String FIELD_ROWID = null;
	private String FIELD_DELETED = null;
	
	//SYNC RESULTS
	public boolean SYNCRESULT_PURGED = false;

	public int SYNCRESULT_CONTACTS_ADDED_TO_DEVICE  = 0;
	public int SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE  = 0;
	public int SYNCRESULT_CONTACTS_DELETED_TO_DEVICE  = 0;
	
	public int SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE  = 0;
	public int SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE  = 0;
	public int SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE  = 0;
	
	public int SYNCRESULT_CONTACTS_READ_FROM_DEVICE  = 0;
	public int SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE  = 0;
	public int SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE  = 0;
	public int SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE  = 0;
	public int SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE  = 0;
	
	public int SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE  = 0;
	public int SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE  = 0;
	
	private long m_lTotalReadTime  = 0;
	private long m_lTotalWriteTime = 0;
	
	private boolean m_bSyncPrivate = false;
	
	protected void logUri(Uri uri) 
	{ 
		String strWhere = null;
		String strWhereArgs[] = null;
		// Only the contact URI, and only under contact20, is logged with deleted rows left out.
		if(uri.equals(CONTACT_URI)==true && App.useContact20()==true)
		{
			strWhere = FIELD_DELETED + "=?";
			strWhereArgs = new String[1];
			strWhereArgs[0] = "0";
		}
		DejaLink.logUri(uri, mContent, strWhere, strWhereArgs); 
	}
	
	@Override
	public boolean syncToCLDB() 
	{
		return syncToCLDB(App.DB.getPrefLong("syncMode", 0));
	}
	
	@Override
	public boolean syncToCLDB(ArrayList<AndroidAccount> arrayAndroidAccountsToSyncFrom) 
	{
		// An account list alone runs mode 0, the full scan of Android ids.
		return syncToCLDB(0, arrayAndroidAccountsToSyncFrom);
	}
	
	@Override
	public boolean syncToCLDB(long lSyncMode) 
	{
		return syncToCLDB(lSyncMode, null);
	}

	@Override
	public boolean syncToCLDB(long lSyncMode, ArrayList<AndroidAccount> arrayAndroidAccountsToSyncFrom) 
	{
		Cursor clCursor = null;
		Cursor androidCursor = null;
		boolean bReturn = true;
		long lAndroidId;
		long lSyncRecord;
		long lLastCheckTime = 0;
		
		
		Hashtable<Long, Long> hashCLRecordVersions = new Hashtable<Long, Long>();
		Hashtable<Long, Long> hashMergedRecords = new Hashtable<Long, Long>();
		long lAndroidRecordCount = 0;
		
		Runtime rt = Runtime.getRuntime();
		
		Log.d("ContactsSync16", "syncToCLDB()");
		
		try
		{
			loadSettings();
			initializeSync();
			
			m_bRereadDevice    = false;
			
			m_lTotalWriteTime = 0;
			m_lTotalReadTime = 0;
			
			Log.d("ContactsSync16", "Free Memory (START): " + rt.freeMemory());

			m_lSyncMode = lSyncMode;
			
			// A zero last-check preference forces a full reread: mode drops to 0, and the reread
			// flag later stops the delete pass, because a fresh read cannot tell which records
			// were removed.
			lLastCheckTime = App.DB.getPrefLong("lastTrackCheck_PreTime_Contacts", 0);
			if(lLastCheckTime==0)
			{
				Log.d("ContactsSync16", "Setting reread flag, since lastTrackCheck preference was cleared");
				m_bRereadDevice = true;
				m_lSyncMode = 0;
			}
			

			Log.d("ContactsSync16", "Last check time: " + lLastCheckTime);
			
			long lStartTime = System.currentTimeMillis();
			clCursor = App.DB.getContactIds(0);
			// Maps Android id (column 1) to the CL version (column 4); if two CL rows share an
			// Android id, the later row wins.
			if(clCursor!=null && clCursor.getCount()>0)
			{
				boolean bMore = clCursor.moveToFirst();
				while(bMore==true && m_bCancel==false)
				{
					this.checkPause(); //Allow pausing the sync process
					long lRecordAndroidId = clCursor.getLong(1);
					long lRecordVersion = clCursor.getLong(4);
					hashCLRecordVersions.put(lRecordAndroidId, lRecordVersion);
	
					bMore = clCursor.moveToNext();
				}
			}
			
			long lElapsedTime = System.currentTimeMillis() - lStartTime;
			
			Log.d("ContactsSync16", "List of " + hashCLRecordVersions.size() + " CL records created (" + lElapsedTime + "ms)");
			this.addTimeUsed("Create list of CL records", lElapsedTime);

			boolean bOnlySyncModified = false;
			
			if(m_lSyncMode==0)
			{
				String strProjection[] = new String[1];
				strProjection[0] = this.FIELD_ROWID;
				
				String strSelection = null;

				bOnlySyncModified = true;
				Log.d("ContactsSync16", "Selection: " + strSelection);
				lStartTime = System.currentTimeMillis();
				androidCursor = mContent.query(CONTACT_URI, strProjection, strSelection, null, null);
				lElapsedTime = System.currentTimeMillis() - lStartTime;
				this.addTimeUsed("Retrieve android cursor of ids", lElapsedTime);
				if(androidCursor!=null)
					Log.d("ContactsSync16", "Retrieved android cursor of " + androidCursor.getCount() + " ids (" + lElapsedTime + "ms)");
				else
					Log.d("ContactsSync16", "Failed to retrieve android cursor of ids");

			}

			//Only read Android records newer than the last contact id seen
			if(m_lSyncMode==1)
			{
				long lLastContactId = App.DB.getPrefLong("lastContactId", 0);
		      	m_lHighestContactID = lLastContactId;
		      	String strProjection[] = new String[1];
		      	strProjection[0] = this.FIELD_ROWID;
		      	
		      	String strSelection = "people." + this.FIELD_ROWID + ">?";
		      	String strSelectArgs[] = new String[1];
		      	strSelectArgs[0] = Long.toString(lLastContactId);
		      	

				lStartTime = System.currentTimeMillis();
				androidCursor = mContent.query(CONTACT_URI, strProjection, strSelection, strSelectArgs, null);
				lElapsedTime = System.currentTimeMillis() - lStartTime;
				this.addTimeUsed("Retrieve android cursor of ids", lElapsedTime);
				if(androidCursor!=null)
					Log.d("ContactsSync16", "Retrieved android cursor of " + androidCursor.getCount() + " ids (" + lElapsedTime + "ms)");
				else
					Log.d("ContactsSync16", "Failed to retrieve android cursor of ids");
		      		
			}	
			
			// With the map left null, the filter below is skipped, so every Android id is a
			// candidate.
			m_hashAndroidIdToCLId = null;
			if(m_bSyncAllAndroidToPC==false)
				buildAndroidIdToCLIdMap();
		  	
		  	lAndroidRecordCount = androidCursor.getCount();

		  	rt.gc();
		  	
			//Now comes the real sync section, for all records
		  	lStartTime = System.currentTimeMillis();
		  	
		  	int nRow = 0;
			int nTotal = androidCursor.getCount();
			boolean bMore = androidCursor.moveToFirst();
			
			long nCommitCount = 0;
			
			App.DB.beginTransaction();
			while(bMore==true && m_bCancel==false)
			{
				this.checkPause(); //Allow pausing the sync process
		    	nRow ++;
		    	updateSyncCallback(2, nRow, nTotal);

				// Commits every 20 records actually passed to syncRecordToCLDB; skipped rows don't
				// count. The check runs before the next record, so the first batch ends when the
				// row after the 20th synced record is reached.
				if(nCommitCount%20==0 && nCommitCount > 0)
				{
					Log.d("ContactsSync16", "Committing transaction");
					App.DB.endTransaction();
					App.DB.beginTransaction();
					
					Log.d("ContactsSync16", "Free Memory: " + rt.freeMemory());
				}
	
				lAndroidId = androidCursor.getLong(0);
				Long lTemp = hashCLRecordVersions.get(lAndroidId);
				lSyncRecord = 0;
				if(lTemp!=null)
					lSyncRecord = lTemp;
			
				bOnlySyncModified = false;
				
				if(m_lSyncMode==0)
				{
					// Per-record detail is logged only for very small sets, under 10 ids.
					if(lAndroidRecordCount < 10)
						Log.d("ContactsSync16", "AndroidVersion: " + 0 + ", CLVersion: " + lSyncRecord + ", ID: " + lAndroidId);
					bOnlySyncModified = true;
				}
				if(m_lSyncMode==1)
				{
					bOnlySyncModified = true;
				}
				
				//Ignore Android records that have no matching CL record
				if(m_hashAndroidIdToCLId!=null)
				{
					Long lAndroidIdExists = m_hashAndroidIdToCLId.get(lAndroidId);
					if(lAndroidIdExists==null)
						bOnlySyncModified = false;
				}

				if(App.useContact20()==true && ContactsSync16.USE_MERGED_RECORDS)
				{
					Long lMergedId = hashMergedRecords.get(0L);
					if(lMergedId==null)
					{
						hashMergedRecords.put(0L, lAndroidId);
					}
					else
						bOnlySyncModified = false;
				}

				if(bOnlySyncModified==true)
				{
					// Records already in m_hashSyncedRecords are not read back again.
					if(m_hashSyncedRecords.get(lAndroidId)==null)
					{
						nCommitCount ++;
						if(syncRecordToCLDB(lAndroidId, lSyncRecord, 0)==true)
						{
							SYNCRESULT_CONTACTS_READ_FROM_DEVICE ++;
						}
						else
						{
							SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE ++;
						}
					}
				}
				bMore = androidCursor.moveToNext();

				// Tracked over every row, skipped ones too, so the next mode-1 run starts past all
				// ids seen. It is saved only if the sync was not canceled.
				if(lAndroidId > m_lHighestContactID)
					m_lHighestContactID = lAndroidId;
	
			}//while(bMore==true)
			bReturn = bMore;
			App.DB.endTransaction();
			lElapsedTime = System.currentTimeMillis() - lStartTime;
			addTimeUsed("Scan and sync changes phase", lElapsedTime);
			
			//Since we have finished modifying native, remove all deleted records (if we are not doing a partial sync)
			if(m_bCancel==false)
			{
				// Deletes only after a full scan that is not a reread. A native list that was
				// empty at the start is treated as unreliable rather than as "all deleted".
				if(m_lSyncMode==0 && m_bRereadDevice==false) //Only delete records if we are not doing a "Sync Modified Records Only"
				{
					//Only delete native records if there are existing records
					if(nTotal > 0)
					{
						syncDeleteAndroidRecords();
					}
					else
					{
						Log.d("ContactsSync16", "Ignoring deleted records, since native had 0 records at start of sync");
					}
				}
				
				App.DB.setPrefLong("lastContactId", m_lHighestContactID, false);
				
		  	}//if(m_bCancel==false)


	
		}
		catch(Exception ex)
		{
			Log.e("ContactsSync16", "syncToCLDB()", ex);
			bReturn = false;
			m_bCancel = true;
		}
	
	    // Closed after the try block, so cursors are released even after an exception.
	    if(androidCursor!=null)
	    	androidCursor.close();
	    if (clCursor != null)
	    	clCursor.close();

		// Any run that was not canceled reports true; an exception sets the cancel flag, so it
		// reports false.
		if(m_bCancel==false)
			bReturn = true;
		
		Log.d("ContactsSync16", "Sync Summary: " + SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE + " added, " + SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE + " updated, " + SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE + " deleted");
		if(SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE>0 || SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE>0 || SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE>0)
			Log.d("ContactsSync16", "Failures: " + SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE + " adds failed, " + SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE + " updates failed, " + SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE + " deletes failed");
		Log.d("ContactsSync16", "Free Memory (END): " + rt.freeMemory());
		
		return bReturn;
	}

	@Override
	public boolean syncToAndroidDB() 
	{
		Runtime rt = Runtime.getRuntime();

		Hashtable<Long, Boolean> hashSyncedRecords = new Hashtable<Long, Boolean>();
	  	
	  	Log.d("ContactsSync16", "syncToAndroidDB()");
	  	
	  	loadSettings();
	  	initializeSync();
	  	
	  	m_lTotalWriteTime = 0;
		m_lTotalReadTime = 0;
		
		Log.d("ContactsSync16", "Free Memory (START): " + rt.freeMemory());
		
		App.DB.getPrefLong("lastSync_PcTime", 0);
		long lLastSyncPcTimePreProcess  = App.DB.getPrefLong("lastSync_PcTime_PreProcessed", 0);
		String strPurge      			= App.DB.getPrefStr("purge", null);
		App.DB.getPrefStr("excludedCategoriesA", null);
		long lLastSyncToAndroid         = App.DB.getPrefLong("lastSyncToAndroid", 0);
		boolean bPurge = false;
		
		// The contacts purge is requested by "A" in either case. If the purge fails, nothing else
		// runs and no preferences change. On success both timestamps reset to 0, so every CL
		// record is pushed.
		if(strPurge != null && (strPurge.contains("A") || strPurge.contains("a")) == true)
		{
			if(this.purgeContacts()==false)
				return false;

			SYNCRESULT_PURGED = true;
			bPurge          = true;
			lLastSyncPcTimePreProcess = 0;
			lLastSyncToAndroid = 0;
		}
		
		
		long lTotalRecords = this.getAndroidCount();
		
		Log.d("ContactsSync16", "Records in native: " + lTotalRecords);

		
		//If the native contacts list is empty, resync all records
		if(lTotalRecords == 0)
		{
			Log.d("ContactsSync16", "No records detected in native, performing reread of DJO");
			lLastSyncPcTimePreProcess = 0;
			lLastSyncToAndroid = 0;
		}

		Cursor clCursor = null;
		rt.gc();
		clCursor = App.DB.getContactIds(lLastSyncPcTimePreProcess, lLastSyncToAndroid, "_id ASC", m_bSyncPrivate);
		Log.d("ContactsSync16", "Retrieving contacts since " + lLastSyncPcTimePreProcess + " (LastSyncToAndroid = " + lLastSyncToAndroid + ")");

		long lLatestModifiedTime = 0;
		
		//If there are records to sync
		if(clCursor!=null && clCursor.getCount() > 0)
		{
			int nRow = 0;
			int nTotal = clCursor.getCount();
			Log.d("ContactsSync16", "Found " + nTotal + " contacts");
			
			boolean bMore = clCursor.moveToFirst();
			while(bMore==true && m_bCancel==false)
			{
				this.checkPause(); //Allow pausing the sync process
				nRow ++;
				updateSyncCallback(1, nRow, nTotal);

				if(nRow%25==0)
					Log.d("ContactsSync16", "Free Memory: " + rt.freeMemory());
				
				String strAndroidId = clCursor.getString(1);
				long lAndroidId 	 = 0;
				
				// A missing or unparsable Android id becomes 0, so the record is pushed and
				// counted as an add.
				if(strAndroidId != null && strAndroidId.equals("")==false)
				{
					try
					{
						lAndroidId = Long.parseLong(strAndroidId);
					}
					catch(NumberFormatException ex)
					{
						Log.e("ContactsSync16", "Invalid contact id for edit: " + strAndroidId, ex);
						lAndroidId = 0;
					}
				}
				long lClId           = clCursor.getLong(0);
				
				long lModifiedTime   = clCursor.getLong(3);
				long lDeleted 	     = clCursor.getLong(2);
				long lSyncStatus     = clCursor.getLong(8);
				long lClAndroidVersion = clCursor.getLong(9);
				
				if(lModifiedTime > lLatestModifiedTime) 
					lLatestModifiedTime = lModifiedTime;
				
				String strCategory = clCursor.getString(6);
				// Column 6 holds the category; column 5 is used when it is empty.
				if(strCategory==null || strCategory.length()==0)
				{
					strCategory = clCursor.getString(5);
				}
				
				
				// Pushes a record when it changed after the saved PC time, has no Android id yet,
				// a full push is running (time 0), or its Android version is newer than the last
				// push (checked only once a push has happened). Deleted records are never pushed.
				if((lModifiedTime > lLastSyncPcTimePreProcess || lAndroidId==0 || lLastSyncPcTimePreProcess == 0 || (lClAndroidVersion > lLastSyncToAndroid && lLastSyncToAndroid > 0)) &&
					lDeleted==0) //Only push records that are new or changed since the last sync, and not deleted
				{
					if(isCategorySyncable(strCategory)==true)
					{
						if(syncRecordToAndroidDB(lClId, lAndroidId)==true)
						{
							if(lAndroidId==0)
								SYNCRESULT_CONTACTS_ADDED_TO_DEVICE ++;
							else
								SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE ++;
						}
						else
						{
							if(lAndroidId==0)
								SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE ++;
							else
								SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE ++;
						}
						// Recorded even when the write failed, so the id list below does not retry
						// it in this run. Records skipped for category are not recorded, so the id
						// list can still push them.
						hashSyncedRecords.put(lClId, true);
					}
					else
					{
						Log.d("ContactsSync16", "Record is in category not enabled for sync, ignoring");
					}
				}
				else
				{
					if(lDeleted!=0)
					{
						Log.d("ContactsSync16", "Record flagged as deleted, ignoring");
					}
					else
					{
						Log.d("ContactsSync16", "Record not modified, not sending");
					}
				}
				
				bMore = clCursor.moveToNext();
			}
		}
		else
		{
			Log.d("ContactsSync16", "Found 0 contacts");
		}
		
		// Ids in this list are pushed with no category or modification check.
		if(this.m_arraySyncAutoIds!=null)
		{
			boolean bGoodId = false;
			
			int l = 0;
			int nTotal = this.m_arraySyncAutoIds.size();
			
			Log.d("ContactsSync16", "syncToAndroidDB() processing passed in id list: " + nTotal + " records");
			
			for(l = 0; l < nTotal; l++)
			{
				updateSyncCallback(1, l, nTotal);
				this.checkPause();
				long lClId = this.m_arraySyncAutoIds.get(l);
				bGoodId = true;
				
				//Skip records already synced above
				if(hashSyncedRecords.containsKey(lClId)==true)
					bGoodId = false;

				if(bGoodId == true)
				{
					long lAndroidId = App.DB.getContactAndroidId(lClId);
					if(syncRecordToAndroidDB(lClId, lAndroidId)==true)
					{
						if(lAndroidId==0)
							SYNCRESULT_CONTACTS_ADDED_TO_DEVICE ++;
						else
							SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE ++;
					}
					else
					{
						if(lAndroidId==0)
							SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE ++;
						else
							SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE ++;
					}
				}
			}
		}
		
		
		if(clCursor!=null)
			clCursor.close();
		clCursor = null;

		//Delete any records that have been deleted in DJO since last sync
		Cursor deletedCursor = null;
		boolean bMore = true;
		long lAndroidId;
		if(m_bCancel==false)
		{
			deletedCursor = App.DB.getContactDeletedIds();
			if(deletedCursor!=null && deletedCursor.getCount() > 0)
			{
				//Skip removing native records when doing a complete read
				if(lLastSyncPcTimePreProcess > 0)
				{
					bMore = deletedCursor.moveToFirst();
					while(bMore==true && m_bCancel==false)
					{
						this.checkPause();
						String strAndroidId = deletedCursor.getString(1);
						lAndroidId = 0;
						
						if(strAndroidId != null && strAndroidId.equals("")==false)
						{
							try
							{
								lAndroidId = Long.parseLong(strAndroidId);
							}
							catch(NumberFormatException ex)
							{
								Log.e("ContactsSync16", "Invalid contact id for edit: " + strAndroidId, ex);
							}
						}

						if(deleteRecord(lAndroidId)==true)
							SYNCRESULT_CONTACTS_DELETED_TO_DEVICE ++;
						else
							SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE ++;
						
						bMore = deletedCursor.moveToNext();
					}
				}
				
				String strArgs[] = new String[1];
				strArgs[0] = Integer.toString(1);
				App.DB.delete(CL_Tables.ClxContacts.CONTENT_URI, "clxdeleted=?", strArgs);
			}
		}
		if(deletedCursor!=null) 
			deletedCursor.close();
		deletedCursor = null;
		
		if(m_bCancel==false)
		{
			// Saves the later of the previous time and the newest modified time seen. For example,
			// previous 500 and newest record 800 saves 800.
			long lLastSyncPcTime = lLastSyncPcTimePreProcess;
			if(lLatestModifiedTime > lLastSyncPcTime)
			{
				lLastSyncPcTime = lLatestModifiedTime;
				App.DB.setPrefLong("lastSync_PcTime", lLastSyncPcTime);
				Log.d("ContactsSync16", "Latest mod time on record(s) is later than pref value, using record mod time instead");
			}
			
			// A zero is stored as 1, so an empty run is not treated as "never synced" next time; 0
			// would force a full push and skip deletes.
			if(lLastSyncPcTime==0)
				lLastSyncPcTime = 1;
			
			Log.d("ContactsSync16", "Saving last PC sync date: " + lLastSyncPcTime);
			
			App.DB.setPrefLong("lastSync_PcTime_PreProcessed", lLastSyncPcTime, false);
			Log.d("ContactsSync16", "Setting Last PC Sync time: " + lLastSyncPcTime);
			if(strPurge!=null)
			{
				// Clears only the contacts purge letter and keeps the flags of other data types.
				String strNewPurge = strPurge.replace("A", "");
				strNewPurge = strNewPurge.replace("a", "");
				App.DB.setPrefStr("purge", strNewPurge, false);
				Log.d("ContactsSync16", "syncToAndroidDB() - Clearing purge flag for contacts: " + strNewPurge);
			}
			// After a purge, the current highest id becomes the mode-1 lower bound.
			if(bPurge==true)//Just purged, so store the current highest contact id
				App.DB.setPrefLong("lastContactId", m_lHighestContactID, false);
			// The next run compares this time with each record's Android version (column 9).
			App.DB.setPrefLong("lastSyncToAndroid", System.currentTimeMillis());
		}
		else
			Log.d("ContactsSync16", "syncToAndroidDB() - Sync canceled, not updating purge flags, keeping: " + strPurge);

		
		// Runs even when the sync was canceled.
		commitAndroidChanges();
		
		Log.d("ContactsSync16", "Sync Results: " + SYNCRESULT_CONTACTS_ADDED_TO_DEVICE + " added, " + SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE + " updated, " + SYNCRESULT_CONTACTS_DELETED_TO_DEVICE + " deleted");
		if(SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE>0 || SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE>0 || SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE>0)
			Log.d("ContactsSync16", "Failures: " + SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE + " adds failed, " + SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE + " updates failed, " + SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE + " deletes failed");
		Log.d("ContactsSync16", "Free Memory (END): " + rt.freeMemory());
		
		return true;
	}
    	
}
