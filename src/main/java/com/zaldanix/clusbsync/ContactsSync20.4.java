package com.zaldanix.clusbsync;

import android.database.Cursor;
import java.util.ArrayList;
import java.util.Hashtable;

public class ContactsSync20 implements ContactsSyncInterface{

    private long             m_lHighestContactID           = 0;
    private boolean          m_bCancel                     = false;
    private String           m_sAccountName                = null;
    private long             m_lTotalReadTime              = 0, m_lTotalWriteTime = 0;
    private boolean          m_bSyncPrivate                = false;

    public boolean SYNCRESULT_PURGED = false;
    public int     SYNCRESULT_CONTACTS_ADDED_TO_DEVICE=0, SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE=0, SYNCRESULT_CONTACTS_DELETED_TO_DEVICE=0;
    public int     SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE=0, SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE=0, SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE=0;

    private ArrayList<Long> m_arraySyncAutoIds = null;

    /**When set, the account is picked from the record's category. */
    private boolean m_bSyncUsingCategories     = false;

    @Override
    public boolean syncToAndroidDB() {
        Runtime r = Runtime.getRuntime();
        Hashtable hashSynchedContactIds = new Hashtable();

        Log.d("ContactsSync20", "syncToAndroidDB()");

        loadSettings();

        initializeSync();

        m_lTotalWriteTime = 0;
        m_lTotalReadTime  = 0;

        Log.d("ContactsSync20", "Free Memory (START): " + r.freeMemory());

        //Read sync settings
        App.DB.getPrefLong("lastSync_PcTime", 0);
        long lastSyncPC      = App.DB.getPrefLong("lastSync_PcTime_PreProcessed", 0);

        String purge = App.DB.getPrefStr("purge", null);

        App.DB.getPrefStr("excludedCategoriesA", null);

        long lastSyncToAndroid = App.DB.getPrefLong("lastSyncToAndroid", 0);

        Boolean commit=false; //Boolean indicating database commit required

        //Read the contact information and write it to the native contacts DB
        boolean bPurgeAll = false;
        if (purge != null && (purge.contains("A") || purge.contains("a"))) {
            // If the purge fails, the method returns before reading or writing any record.
            if(purgeContacts() == true) {
                SYNCRESULT_PURGED = true;

                //After a purge, set the flag and also reset the sync information
                //so all entries are added again
                bPurgeAll = true;
                // Zeroing both timestamps makes every record qualify for sync, so all are added
                // again after the purge.
                lastSyncPC = 0;
                lastSyncToAndroid = 0;
            }
            else {
                return false;
            }
        }

        long nCount = getAndroidCount();
        Log.d("ContactsSync20", "Records in native: " + nCount);
        // An empty native store is treated like a purge, so every record is read again.
        if (nCount == 0) {
            Log.d("ContactsSync20", "No records detected in native, performing reread of DJO");
            lastSyncToAndroid = 0;
            lastSyncPC = 0;
        }

        long lModifyTimestampLast = 0;

        r.gc();

        Cursor aCursor = App.DB.getContactIds(lastSyncPC, lastSyncToAndroid, "_id ASC", m_bSyncPrivate);

        Log.d("ContactsSync20", "Retrieving contacts since " + lastSyncPC + " (LastSyncToAndroid = " + lastSyncToAndroid + ")");

        if (aCursor != null && aCursor.getCount() > 0) {

            int nRecordsToSync = aCursor.getCount();
            Log.d("ContactsSync20", "Found " + nRecordsToSync + " contacts");

            int nCurrentRecordNum=0;

            boolean bMoved = false;
            bMoved = aCursor.moveToFirst();

            while (bMoved && !m_bCancel) {
                checkPause();

                nCurrentRecordNum++;
                updateSyncCallback(1, nCurrentRecordNum, nRecordsToSync);
                if(nCurrentRecordNum % 25==0){
                    Log.d("ContactsSync20", "Free Memory: " + r.freeMemory());
                }

                // 0 means no native contact exists yet, so the record is counted as an add. An
                // unparsable id also stays 0.
                long        lLocalContactID   = 0;
                String      sContactID_Android= aCursor.getString(1);
                if(sContactID_Android!=null && !sContactID_Android.equals("")) {
                    try {
                        lLocalContactID=Long.parseLong(sContactID_Android);
                    }
                    catch(NumberFormatException e) {
                        Log.e("ContactsSync20", "Invalid contact id for edit: " + sContactID_Android, e);
                    }
                }

                long lRecordID         = aCursor.getLong(0); //contacts_id primary key from DJO
                long lModifyTimestamp  = aCursor.getLong(3);
                long lDeleted          = aCursor.getLong(2);
                aCursor.getLong(8);
                long lDeviceLastSync   = aCursor.getLong(9);

                //Keep the latest modify time seen
                if (lModifyTimestamp > lModifyTimestampLast) {
                    lModifyTimestampLast = lModifyTimestamp;
                }

                // Column 6 is the preferred category. Column 5 is used when it is null or empty.
                String sCategory=aCursor.getString(6);
                if(sCategory==null || sCategory.length()==0){
                    sCategory=aCursor.getString(5);
                }

                boolean bSync = false;
                // Operator precedence groups this as A || B || C || (D && E). A record is synced
                // if it changed after lastSyncPC, has no native id yet, or this is a full sync
                // (lastSyncPC is 0). It is also synced if its device sync time is newer than
                // lastSyncToAndroid, but only when lastSyncToAndroid is nonzero.
                if(lModifyTimestamp > lastSyncPC || lLocalContactID==0 || lastSyncPC==0 || lDeviceLastSync > lastSyncToAndroid && lastSyncToAndroid>0) {
                    bSync = true;
                } else {
                    bSync = false;
                }

                if(bSync && lDeleted==0){
                    //Only sync records in enabled categories
                    if(isCategorySyncable(sCategory)) {
                        if(m_bSyncUsingCategories) {
                            // The account is reassigned for each record, so it follows that
                            // record's category.
                            m_sAccountName = getAccount(sCategory);
                        }

                        boolean bSuccess = syncRecordToAndroidDB(lRecordID, lLocalContactID);

                        if(bSuccess==true){
                            if (lLocalContactID == 0) {
                                ++SYNCRESULT_CONTACTS_ADDED_TO_DEVICE;
                            } else {
                                ++SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE;
                            }
                        } //end if Success
                        else {
                            if (lLocalContactID == 0) {
                                ++SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE;
                            } else {
                                ++SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE;
                            }
                        } //end if Failure

                        // Only records that passed the category check are recorded here. Records
                        // skipped by category or as unmodified can still be synced by the id-list
                        // pass below.
                        hashSynchedContactIds.put(lRecordID, true);
                    }
                    else {
                        Log.d("ContactsSync20", "Record is in category not enabled for sync, ignoring");
                    }
                } //end if sync
                else {
                    if(lDeleted!=0){
                        Log.d("ContactsSync20", "Record flagged as deleted, ignoring");
                    }
                    else{
                        Log.d("ContactsSync20", "Record not modified, not sending");
                    }
                }

                bMoved = aCursor.moveToNext();
            } //end while
        } //end if found records to sync
        else
        {
            Log.d("ContactsSync20", "Found 0 contacts");
        }

        // Ids in this list are synced whatever their modify time, category or deleted flag, except
        // those already attempted in the cursor loop.
        if(m_arraySyncAutoIds!=null){
            /**Loop through and Synch back to the device*/
            int nCount2 = m_arraySyncAutoIds.size();
            long lAutoId=0, lContactSyncId;
            int nIndex = 0;

            Log.d("ContactsSync20", "syncToAndroidDB() processing passed in id list: " + nCount2 + " records");
            for(nIndex=0; nIndex<nCount2; nIndex++){
                updateSyncCallback(1, nIndex, nCount2);
                checkPause();
                lAutoId = m_arraySyncAutoIds.get(nIndex);

                if(hashSynchedContactIds.containsKey(lAutoId)){
                    //Already synced above
                } else {
                    lContactSyncId = App.DB.getContactAndroidId(lAutoId);
                    boolean bSuccess = syncRecordToAndroidDB(lAutoId, lContactSyncId);

                    if (bSuccess == true) {
                        if (lContactSyncId == 0) {
                            ++SYNCRESULT_CONTACTS_ADDED_TO_DEVICE;
                        } else {
                            ++SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE;
                        }
                    } //end if Success
                    else {
                        if (lContactSyncId == 0) {
                            ++SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE;
                        } else {
                            ++SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE;
                        }
                    } //end if Failure
                } // end if !alreadySynched
            } //end for all arraySyncIds
        } //end if m_arraySyncAutoIds


        if (aCursor != null) {
            aCursor.close();
        }

        //Delete any records that have been marked for deletion
        aCursor=null;
        if(m_bCancel==false){
            aCursor=App.DB.getContactDeletedIds();

            if (aCursor != null && aCursor.getCount() > 0) {

                // Deletes are pushed to native only on an incremental sync. After a purge or an
                // empty native store, lastSyncPC is 0, so flagged rows are removed from
                // ClxContacts below without touching native.
                if(lastSyncPC>0) {
                    boolean bReadFirst=false;
                    bReadFirst=aCursor.moveToFirst();

                    while(bReadFirst==true && m_bCancel==false) {
                        checkPause();
                        long nAndroidContactId = 0;
                        String sAndroidContactId = aCursor.getString(1);
                        if (sAndroidContactId != null && !sAndroidContactId.equals("")) {
                            try {
                                nAndroidContactId = Long.parseLong(sAndroidContactId);
                            } catch (NumberFormatException e) {
                                Log.e("ContactsSync20", "Invalid contact id for edit: " + sAndroidContactId, e);
                            }
                        }

                        // An unparsable or empty native id reaches deleteRecord as 0.
                        if (deleteRecord(nAndroidContactId)) {
                            ++SYNCRESULT_CONTACTS_DELETED_TO_DEVICE;
                        } else {
                            ++SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE;
                        }

                        //Move to next record
                        bReadFirst = aCursor.moveToNext();
                    } //end delete loop
                } //end if LastSyncPC>0

                /**And finally remove the records flagged as deleted*/
                String[] sEventArgs={Integer.toString(1)};
                App.DB.delete(CL_Tables.ClxContacts.CONTENT_URI, "clxdeleted=?", sEventArgs);

            } //end if deleted records found
        }
        if(aCursor!=null) {
            aCursor.close();
        }

        // On cancel, the timestamps and purge flags keep their old values so the next run repeats
        // the same work.
        if (m_bCancel == false) {

            //Check to see if the modify time is later than the recorded lastSyncPC
            if (lModifyTimestampLast>lastSyncPC) {
                //Update lastSyncPC by using the last Modify Timestamp
                lastSyncPC = lModifyTimestampLast;
                // lModifyTimestampLast is the highest modify time over every row read, including
                // skipped and deleted ones. For example, with lastSyncPC 1000 and rows modified at
                // 900 and 1500, 1500 is stored.
                App.DB.setPrefLong("lastSync_PcTime", lastSyncPC);
                Log.d("ContactsSync20", "Latest mod time on record(s) is later than pref value, using record mod time instead");
            }

            // A stored 0 would force a full sync on the next run and skip the native delete pass.
            // So a run that found no modify times still stores 1, which ends full-sync mode.
            if(lastSyncPC==0) lastSyncPC=1;

            Log.d("ContactsSync20", "Saving last PC sync date: " + lastSyncPC);
            App.DB.setPrefLong("lastSync_PcTime_PreProcessed", lastSyncPC, commit);

            //Note: We use the last highest record based modify date/time since pushing the records to the native was a success
            Log.d("ContactsSync20", "Setting Last PC Sync time: " + lastSyncPC);

            if(purge!=null) {
                //Delete the purge record for "A"
                purge = purge.replace("A", "");
                purge = purge.replace("a", "");

                App.DB.setPrefStr("purge", purge, commit);
                Log.d("ContactsSync20", "syncToAndroidDB() - Clearing purge flag for contacts: " + purge);
            }

            //If a purge occurred then we also want to store the highest contact id
            if(bPurgeAll==true){
                App.DB.setPrefLong("lastContactId", m_lHighestContactID, commit);
            }

            // This stores wall-clock time, while lastSyncPC comes from record modify times.
            App.DB.setPrefLong("lastSyncToAndroid", System.currentTimeMillis());
        }
        else {
            Log.d("ContactsSync20", "syncToAndroidDB() - Sync canceled, not updating purge flags, keeping: " + purge);
        }

        //Save our changes (added/updated/deleted)
        commitAndroidChanges();

        Log.d("ContactsSync20", "Sync Results: " + SYNCRESULT_CONTACTS_ADDED_TO_DEVICE + " added, " + SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE + " updated, " + SYNCRESULT_CONTACTS_DELETED_TO_DEVICE + " deleted");

        if(SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE > 0 ||
           SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE > 0 ||
           SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE > 0){

            Log.d("ContactsSync20", "Failures: " + SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE + " adds failed, " + SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE + " updates failed, " + SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE + " deletes failed");

        }

        Log.d("ContactsSync20", "Free Memory (END): " + r.freeMemory());

        return true;
    } //end: SyncToAndroidDB

} //end ContactsSync20
