package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Copies new or changed Android contacts into the CL database, by full scan or by ids above the
 * last synced id. CONTACT_URI and the FIELD_* names start null and must be set before a sync
 * builds its queries.
 */
public class ContactsSync20 implements ContactsSyncInterface {
    private Context mContext = null;
    private ContentResolver mContent = null;

    private long m_lSyncMode = 0;       // The value passed into syncToCLDB()
    private Hashtable<Long, Boolean> m_hashSyncedRecords = null;
    private long m_lHighestContactID = 0;
    private boolean m_bCancel = false;
    private Hashtable<Long, Long> m_hashAndroidIdToCLId = null; // Contains Key = Android ID, Value = CL ID
    private String m_sAccountName = null;
    private String m_sAccountType = null;
    private boolean m_bRereadDevice = false;
    private boolean m_bSyncAllAndroidToPC = false; // Set when syncToCLDB() is passed a list of accounts
    private ArrayList<Long> m_arraySyncAutoIds = null;
    private boolean m_bIsReadAndroidData = false;

    private Uri CONTACT_URI             = null;
    private String FIELD_ROWID          = null;
    private String FIELD_VERSION        = null;
    private String FIELD_DELETED        = null;
    private String FIELD_ACCOUNTNAME    = null;
    private String FIELD_ACCOUNTTYPE    = null;
    private String FIELD_MASTER_CONTACTID = null;
    private String FIELD_CUSTOM_RINGTONE = null;
    
    // Sync result counters
    public int SYNCRESULT_CONTACTS_READ_FROM_DEVICE = 0;
    public int SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE = 0;
    public int SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE = 0;

    public int SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE = 0;
    public int SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE = 0;
    
    public int SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE = 0;
    public int SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE = 0;

    private long m_lTotalReadTime = 0; // Total time spent reading android records
    private long m_lTotalWriteTime = 0; // Total time spent writing android records
    
    private static boolean USE_MERGED_RECORDS = false;
    private String[][] m_sAccountEntries = null; // Each row in this list contains the account type (index 0) and account name (index 1) to use
    protected boolean m_bUsingCategoryAccounts = false;
    
    /* Logs the given uri, limited to non-deleted rows for the contacts uri */
    protected void logUri(Uri uri) {
    	String sSelection = null;
    	String[] sSelectionArgs = null;
    	
    	// Only the contacts uri is limited to rows with deleted = 0; other uris are logged
    	// unfiltered.
    	if( uri.equals(CONTACT_URI) ) {
    		sSelection = FIELD_DELETED + "=?";
    		sSelectionArgs = new String[] { "0" };
    	}
    	
    	DejaLink.logUri(uri, mContent, sSelection, sSelectionArgs);
    }

    /* Go through the Android content DB, copying all NEW or CHANGED records over to the CL DB
     * Returns TRUE if it succeeds, false otherwise
     */
    @Override
    public boolean syncToCLDB() {
    	final ClSqlDatabase db = App.DB;
    	db.getPrefLong("syncMode", 0);
    	
    	// The no-argument form always runs a full scan (mode 0) with no account filter.
    	return this.syncToCLDB(0);
    }
    
    /* Go through the Android content DB, copying all NEW or CHANGED records over to the CL DB
     *  aryAccounts - If not NULL or empty, the accounts to sync with
     */
    @Override
    public boolean syncToCLDB(ArrayList<AndroidAccount> aryAccounts) {
        // Accounts are always synced with a full scan (mode 0).
        return syncToCLDB(0, aryAccounts);
    }
    
    /* Go through the Android content DB, copying all NEW or CHANGED records over to the CL DB
     * 
     * Returns TRUE if it succeeds, false otherwise
     * */
    @Override
    public boolean syncToCLDB(long lSyncMode) {
        return syncToCLDB(lSyncMode, null);
    }
    
    /* Go through the Android content DB, copying all NEW or CHANGED records over to the CL DB
     * 
     * Params:
     *  lSyncMode - 0 to scan all records, 1 to scan only records added since the last sync
     * 
     * Returns TRUE if it succeeds, false otherwise
     * */
    @Override
    public boolean syncToCLDB(long lSyncMode, ArrayList<AndroidAccount> aryAccounts) {
        boolean bReturn = false;     // The value to return from this function
        
        Cursor cursor = null;             
        Cursor cIds = null;          
        ClSqlDatabase db = null;

        // Key is the id read from column 1 of the CL id cursor, looked up below by Android row id.
        // Value is the CL record's version, and 0 stands for "no CL record".
        final Hashtable<Long, Long> hashClIds = new Hashtable<Long, Long>();  

        // This is used to keep track of all the unique master id's that we sync'd. We won't synchronize merged records that exist, since they will already be in the list.
        // Key = mergedrecord id, value=androidid
        final Hashtable<Long, Long> hashMergedIds = new Hashtable<Long, Long>();       
        
        final Runtime runtime = Runtime.getRuntime();

        final ArrayList<String> aryArgs = new ArrayList<String>();
        
        Log.d("ContactsSync20", "syncToCLDB()");
        
        try {
        	loadSettings();
        	initializeSync();
        	m_bRereadDevice = false;
        	
        	// Passing accounts forces a reread, so every matching row is written regardless of
        	// version. The first account also becomes m_sAccountType/m_sAccountName.
        	if( aryAccounts != null && aryAccounts.size() > 0 ) {
            	// Sync using the accounts passed in
        		m_sAccountEntries = new String[aryAccounts.size()][2];
        		for( int i = 0; i < aryAccounts.size(); i++ ) {
        			m_sAccountEntries[i][0] = aryAccounts.get(i).m_sAccountType;
        			m_sAccountEntries[i][1] = aryAccounts.get(i).m_sAccountName;
        			Log.d("ContactsSync20", "Syncing using account: " + m_sAccountEntries[i][0] + " (" + m_sAccountEntries[i][1] + ")");
        		}
        		
                m_bRereadDevice = true;
                m_bSyncAllAndroidToPC = true;
                m_sAccountType = m_sAccountEntries[0][0];
                m_sAccountName = m_sAccountEntries[0][1];
        	}
        	
            m_lTotalWriteTime = 0;
            m_lTotalReadTime = 0;

            Log.d("ContactsSync20", "Free Memory (START): " + runtime.freeMemory());
            
            m_lSyncMode = lSyncMode;
            
            db = App.DB;
            long lLastTrackCheckPre = db.getPrefLong( "lastTrackCheck_PreTime_Contacts" , 0);
            
            // A cleared lastTrackCheck preference forces a full reread of the device
            if( lLastTrackCheckPre == 0 ) {
            	Log.d("ContactsSync20", "Setting reread flag, since lastTrackCheck preference was cleared");
                m_bRereadDevice = true;
                m_lSyncMode = 0;
            }

            Log.d("ContactsSync20", "Last check time: " + lLastTrackCheckPre);
            
            // Returns before any CL or device cursor is opened, so the scan, the delete check and
            // the lastContactId update are all skipped. This applies only to a plain sync against
            // the app's own account type with no reread pending, no category accounts and no other
            // app syncing to that account.
            if( m_bUsingCategoryAccounts == false && m_sAccountType != null && m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())) && !m_bRereadDevice && !m_bIsReadAndroidData && !DejaLink.isApplicationInstalledThatSyncsToNativeDJOAccount(mContext) ) {
            	Log.d("ContactsSync20", "Syncing to just the DJO account, skipping syncToCLDB(), since edits not allowed on device");
            	return true; 
            }

            // Retrieve a list of all CL records
            {
                long lStartTime = System.currentTimeMillis();
                
                cIds = db.getContactIds(0);
                long lElapsedTime;
                if( cIds != null && cIds.getCount() > 0 ) {
                	if( cIds.moveToFirst() == true ) {
                		do {
                			// Check to see whether a cancel function has been called
                			if( m_bCancel ) {
                				break;
                			}
                			else {
                				checkPause();
                			}

                			// Column 4 of the CL id cursor holds the CL record's version.
                			long lID = cIds.getLong(1);
                			long lVersion = cIds.getLong(4);
                			hashClIds.put(lID, lVersion);

                		} while( cIds.moveToNext() == true );
                	}
                }    

                lElapsedTime = System.currentTimeMillis() - lStartTime;
                Log.d("ContactsSync20", "List of " + hashClIds.size() + " CL records created (" + lElapsedTime + "ms)");
        		this.addTimeUsed("Create list of CL records", lElapsedTime);
            }             
            
            // lSyncMode must be 0 or 1. Any other value leaves cursor null, so cursor.getCount()
            // below throws and the catch returns false.
            if( this.m_lSyncMode == 0 ) {
                String[] fields = { 
                        FIELD_ROWID, 
                        FIELD_VERSION, 
                        FIELD_MASTER_CONTACTID,
                        FIELD_CUSTOM_RINGTONE
                    };
                
                String sSelection = null;
                String[] sSelectionArgs = null;
                // For two accounts the selection becomes "(deleted=?) AND ((type=? AND name=?) OR
                // (type=? AND name=?))" with args "0", type1, name1, type2, name2. Args are added
                // in the same order as the placeholders. The account filter applies only in full
                // mode; the incremental query ignores the account list.
                if( m_sAccountEntries != null ) {
	                aryArgs.clear();
					sSelection = "(" + FIELD_DELETED + "=?) AND (";
					aryArgs.add("0");
		        	for( int i = 0; i < m_sAccountEntries.length; i++ ) {
		        		if( i > 0 ) {
		        			sSelection += " OR ";
		        		}
		        		
		        		sSelection += "(" + FIELD_ACCOUNTTYPE + "=? AND " + FIELD_ACCOUNTNAME + "=?)";
		        		
		        		aryArgs.add(m_sAccountEntries[i][0]);
		        		aryArgs.add(m_sAccountEntries[i][1]);
		        	}
	        		sSelection += ")";
	        		sSelectionArgs = aryArgs.toArray(new String[aryArgs.size()]);
            	}
	        	else {
	        		sSelection = FIELD_DELETED + "=?";
					sSelectionArgs = new String[] { "0" };
	        	}	        		
            	
	        	// Arguments are joined with ", " only for the log; the query uses the array
	        	// itself.
	        	Log.d("ContactsSync20", "Selection: " + sSelection);
	        	if( sSelectionArgs != null ) {
		        	String sMsg = null;
		        	for( String arg : sSelectionArgs ) {
		        		if( sMsg != null ) {
		        			sMsg += ", " + arg;
		        		}
		        		else {
		        			sMsg = arg;
		        		}
		        	}
		    		Log.d("ContactsSync20", "Selection Args: " + sMsg);	        		
	        	}
	        	
	            long lStartTime = System.currentTimeMillis();
	            cursor = mContent.query(CONTACT_URI, fields, sSelection, sSelectionArgs, null);
	            long lEndTime = System.currentTimeMillis();
	            long lElapsedTime = lEndTime - lStartTime;
	            addTimeUsed("Retrieve android cursor of ids", lElapsedTime);
	            	
	            if( cursor != null ) {
		            Log.d("ContactsSync20", "Retrieved android cursor of " + cursor.getCount() + " ids (" + lElapsedTime + "ms)");
	            }
	            else {
		            Log.d("ContactsSync20", "Failed to retrieve android cursor of ids");
	            }
            }
            else if( this.m_lSyncMode == 1 ) {
                m_lHighestContactID = App.DB.getPrefLong("lastContactId", 0);
                
                String[] fields = { 
                        FIELD_ROWID, 
                        FIELD_VERSION, 
                        FIELD_MASTER_CONTACTID,
                        FIELD_CUSTOM_RINGTONE
                    };
                
                String sSelection = FIELD_DELETED + "=? AND " + FIELD_ROWID + ">?";
                String[] sSelectionArgs = new String[] { "0", Long.toString(m_lHighestContactID) };
                
                long lStartTime = System.currentTimeMillis();
                cursor = mContent.query(CONTACT_URI, fields, sSelection, sSelectionArgs, null);
                long lEndTime = System.currentTimeMillis();
                long lElapsedTime = lEndTime - lStartTime;
                addTimeUsed("Retrieve android cursor of ids", lElapsedTime);
                
                if( cursor != null ) {
                    Log.d("ContactsSync20", "Retrieved android cursor of " + cursor.getCount() + " ids (" + lElapsedTime + "ms)");
                }
                else {
                    Log.d("ContactsSync20", "Failed to retrieve android cursor of ids");
                }
            }
            
            int iCount = 0;
            int iNumWritten = 0;
            
            // Look through the Android database, to see if any records have been
            // added or modified
            {
                // The map is cleared before rebuilding so a previous run's ids are not reused.
                this.m_hashAndroidIdToCLId = null;
                buildAndroidIdToCLIdMap();
                
                HashMap<Long,String> hashRingtones = ContactsSync.getRingtoneMap();
                
                long lAndroidId = 0;
                long lMasterId = 0;
                long lAndroidVersion = 0;
                long lCLVersion = 0;

                boolean bWrite = false; // Set to true once a record in CL has been found non-existent or older than the one in the Android user db
                String sRingtone = null;
                long lNumRecords = cursor.getCount();

                // Memory is collected before the row scan, which holds the CL id and ringtone maps
                // in memory.
                runtime.gc();	// Do some garbage collection to free up some memory
                
            	{
	                long lStartTime = System.currentTimeMillis();
	                
	                int iTotal = cursor.getCount();
	                boolean bResult;
	                
	                bResult = cursor.moveToFirst();
	                db.beginTransaction();
	                while( bResult == true ) {
	                	if( m_bCancel ) break;
	                    checkPause();
	                    
		                iCount++;
		                updateSyncCallback(2, iCount, iTotal);

	                    // Ends and restarts the CL transaction roughly every 20 written rows, so a
	                    // long scan does not keep one transaction open. iNumWritten counts
	                    // attempts, including failed ones.
	                    if( iNumWritten%20 == 0 && iNumWritten > 0 ) {
		                	Log.d("ContactsSync20", "Committing transaction");
		                	db.endTransaction();
		                	db.beginTransaction();
	                    	Log.d("ContactsSync20", "Free Memory: " + runtime.freeMemory());
	                    }
	                    
	                    bWrite = false;
	                    
	                    // Retrieve the row id from the Android user db for this record
	                    lAndroidId = cursor.getLong(0);
	                    
	                    // Retrieve the master id
	                    lMasterId = cursor.getLong(2);
	                    
	                    // Retrieve the custom ringtone
	                    sRingtone = cursor.getString(3);

	                    // Get the version of the CL record for this Android record (0 if there is none)
	                    {
	                        // The stored value is the CL version, not an id. A missing entry maps
	                        // to version 0, which forces a write in full mode.
	                        final Long id = (Long)hashClIds.get(lAndroidId);
		                    if( id != null ) {
	                            lCLVersion = id;
		                    }
		                    else {
	                            lCLVersion = 0;
		                    }
	                    }

	                    if( m_lSyncMode == 0 ) {
		                    // Retrieve the version from the Android user db for this record
		                    lAndroidVersion = cursor.getLong(1);

	                        // Write if the record is not in CL yet, its version differs, or the device is being reread
	                        if( lCLVersion == 0 ) {
	                            bWrite = true;
	                        }
	                        else if( lAndroidVersion != lCLVersion || m_bRereadDevice ) {
                                bWrite = true;
	                        }
	                        // Otherwise write if the ringtone differs from the one stored for the CL record
	                        else if( m_hashAndroidIdToCLId != null && m_hashAndroidIdToCLId.containsKey(lAndroidId) && Utility.isStringSame(sRingtone, hashRingtones.get(m_hashAndroidIdToCLId.get(lAndroidId)), true, true) == false ) {
	                            bWrite = true;
	                        }

	                        // Per-row version logging is limited to small result sets to keep the
	                        // log short.
	                        if( lNumRecords < 10 ) {
	                            Log.d("ContactsSync20", "AndroidVersion: " + lAndroidVersion + ", CLVersion: " + lCLVersion + ", ID: " + lAndroidId);
	                        }
	                    }
	                    else if( m_lSyncMode == 1 ) {
	                        // Rows in incremental mode are always new ids, so they are written
	                        // without a version check. lAndroidVersion is only read in mode 0, so
	                        // in mode 1 it stays 0 when passed to syncRecordToCLDB2.
	                        bWrite = true;
	                    }

    	                if( m_hashAndroidIdToCLId != null && m_hashAndroidIdToCLId.get(lAndroidId) != null && m_hashAndroidIdToCLId.get(lAndroidId) != 0 && m_arraySyncAutoIds != null && m_arraySyncAutoIds.contains(lAndroidId) ) {
    	                	Log.d("ContactsSync20", "Skipping record since not in list of records passed in for sync");
    	                	bWrite = false;
                        }
                        
                        // Only the first row seen for a master contact id is synced; later rows
                        // sharing that master id are skipped. USE_MERGED_RECORDS is false, so this
                        // block does not run.
                        if( USE_MERGED_RECORDS ) {
	                        // If the merged record exists in our list, skip it
	                        if( (Long)hashMergedIds.get(lMasterId) == null ) {
	                        	hashMergedIds.put(lMasterId, lAndroidId);
	                        }
	                        else {
	                        	Log.d("ContactsSync20", "Skipping record since merged record and linked record has already synced");
	                        	bWrite = false;
	                        }
                        }
	                    
	                    // If the bWrite flag is still set at this point,
	                    // then write this record over to the CL DB
	                    if( bWrite == true ) {
	                        // With merging off, the master id is passed as 0 so the CL record is
	                        // not linked to a merged contact.
	                        if( USE_MERGED_RECORDS == false )
	                        	lMasterId = 0;
	                        
	                        // Rows already in m_hashSyncedRecords are not written again and are
	                        // counted neither as read nor as failed.
	                        if( m_hashSyncedRecords.get(lAndroidId) == null ) {
		                        iNumWritten++;
		                        if( syncRecordToCLDB2(lAndroidId, lAndroidVersion, lMasterId, sRingtone) ) {
		                        	SYNCRESULT_CONTACTS_READ_FROM_DEVICE++;
		                        }
		                        else {
		                        	SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE++;
		                        }
	                        }
	                    }
	                    
	                    bResult = cursor.moveToNext();
	                    
	                    // Keep track of the highest contact ID while running 
	                    // this check, so that incremental checks will use this
	                    // ID as a guide to know which items have not been checked.
	                    if( lAndroidId > m_lHighestContactID )
	                        m_lHighestContactID = lAndroidId;
	                }
	                db.endTransaction();
	                
	                lStartTime = (System.currentTimeMillis()-lStartTime);
	                addTimeUsed("Scan and sync changes phase" , lStartTime);
	                bReturn = bResult;
            	}
            
                // At this point, all changes have been recorded.
                if( !m_bCancel ) {
                	// Check for full deletes (looking for CL records that do not exist in the
                	// Android database)
                	if( this.m_lSyncMode == 0 && !m_bRereadDevice ) {
                		// With zero device rows every CL record would look absent from Android, so
                		// the delete pass is skipped rather than removing everything.
                		if( lNumRecords > 0 ) {
                            syncDeleteAndroidRecords();
                		}
                		else {
                			Log.d("ContactsSync20", "Ignoring deleted records, since native had 0 records at start of sync");
                		}
                	}
                    
                    // Store the highest ID for the next incremental sync
                    App.DB.setPrefLong("lastContactId", m_lHighestContactID, false);
                }
            }
        }
        catch(Exception ex) {
            Log.e("ContactsSync20", "syncToCLDB()", ex);
            // Setting m_bCancel makes the final result false and skips the lastContactId update.
            m_bCancel = true;
            bReturn = false;
        }
        finally {
            if( cursor != null ) {
                cursor.close();
            }
            if( cIds != null ) {
                cIds.close();
            }
        }
        
        // After the loop bResult is false once moveToNext runs out, so the result is decided here
        // by m_bCancel alone. A cancel or any caught exception (which sets m_bCancel) gives false;
        // everything else gives true.
        if( m_bCancel != true )
            bReturn = true;
        
        Log.d("ContactsSync20", "Sync Summary: " + SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE + " added, " + SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE + " updated, " + SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE + " deleted");
        if( SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE > 0 || SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE > 0 || SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE > 0 ) {
        	Log.d("ContactsSync20", "Failures: " + SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE + " adds failed, " + SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE + " updates failed, " + SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE + " deletes failed");
        }
        Log.d("ContactsSync20", "Free Memory (END): " + runtime.freeMemory());
        
        return bReturn;
    }
           
}
