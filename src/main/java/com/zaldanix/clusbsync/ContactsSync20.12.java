package com.zaldanix.clusbsync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Queues contact writes as ContentProviderOperations and sends them in one applyBatch call. The
 * commit then records the Android id and version of every record against its local id.
 */
public class ContactsSync20 implements ContactsSyncInterface
{
    private Context mContext = null;

    private ContentResolver mContent = null; 
    private ContactsSync.SyncCallback mSyncCallback = null;
    
    // android ids of the records handled during the sync
    private Hashtable<Long, Boolean> m_hashSyncedRecords = null;
    private long m_lHighestContactID = 0;               // the highest ID from Android

    private boolean m_bAddDJOGroup = true;
    private boolean m_bAddSystemGroup = true;
    
    private String m_sAccountName = null; // the name of the currently selected account
    private String m_sAccountType = null; // the type of the currently selected account

    // flag used to indicate that a sync is in progress
    protected boolean m_bSyncing = false;    
    
    // time in milliseconds to wait for the current pause to be over
    private long m_lPauseTime = 0;    
    
    // the array of operations to perform
    private ArrayList<ContentProviderOperation> m_arrayOps = null;

    // the array of info about the operations (indexed to match m_arrayOps)
    private ArrayList<OperationInfo> m_arrayOperationInfo = new ArrayList<OperationInfo>();
 
    // max number of records to send to Android in a single batch
    // if there is a failure this number will be reduced by 50%
    protected int m_iMaxBatchSize = 50;
    
    // the picture files to set as Contact photos
    private ArrayList<PictureFile> m_arrayPictureFiles = new ArrayList<PictureFile>();
    
    // the records in the current batch. used to resend them in smaller batches if the batch fails
    private ArrayList<HashMap<String, Object>> m_arrayRecordsInBatch = new ArrayList<HashMap<String, Object>>();

    // used for locating records to update the version code
    private Uri CONTACT_URI = null;
    private String CONTACT_URI_SELECTION = null;
    private String[] CONTACT_URI_VERSION_PROJECT = null;
    
    private String MIMETYPE_POSTALADDRESS2 = null;
    private String MIMETYPE_ORGANIZATION2 = null;
    
    public boolean SYNCRESULT_RESULT = false;
    public boolean SYNCRESULT_PURGED = false;
    public boolean SYNCRESULT_NO_CATEGORIES_SYNCABLE = false;
           
    // class used to keep track of a PictureFile that should be added to a Contact record after it is created
    protected class PictureFile
    {
        public long ID_CL = 0;
        /**
         * Zero until the record's Android id is known; commitAndroidChanges fills it in from the
         * batch results.
         */
        public long ID_Android = 0;
        public String File = null;
    };
    
    // class used to keep track of operations by their position in the array
    protected class OperationInfo
    {
        /**
         * Zero means the record is new, and its Android id is read from the batch result uri.
         */
        public long ID_CL = 0;
        public long ID_Android = 0;
        /**
         * Position of this record's operation in m_arrayOps, and so also in the results array
         * returned by applyBatch.
         */
        public int Index = -1;
    };

    protected class DuplicateMatch implements Comparable<DuplicateMatch>
    {
        public long ID = 0;
        public int Count = 0;
                
        @Override
        public int compareTo(DuplicateMatch other)
        {
            if(Count > other.Count)
                return 1;

            return 0;
        }
    }
    
    protected void removeBlankValues(ContentValues cv)
    {
        // Keys are collected first and removed afterwards, so the value set is not changed while
        // it is being iterated.
        ArrayList<String> arrayRemove = new ArrayList<String>();

        Set<Map.Entry<String, Object>> set = cv.valueSet();
        Iterator<Map.Entry<String, Object>> iter = null;
        
        if(set != null) 
            iter = set.iterator();
        
        if(iter != null)
        {
            while(iter.hasNext())
            {
                Map.Entry<String, Object> me = iter.next();
                
                if(me != null)
                {
                    Object obj = me.getValue();
                    
                    // Null values and empty strings are dropped. Other types, such as a numeric
                    // zero, are kept.
                    if(obj == null)
                        arrayRemove.add(me.getKey());
                    else if(obj instanceof String)
                    {
                        String sValue = (String)obj;
                        
                        if(sValue.length() == 0)
                            arrayRemove.add(me.getKey());
                    }
                }
            }
        }

        for(String sKey : arrayRemove)
            cv.remove(sKey);               
    }    
        
    protected long[] findDuplicatesInAndroid(Cursor cursorContact)
    {
        String sFirstName = null;
        String sLastName = null;
        String sCompanyName = null;
        String sNameMain = null;
        
        if(cursorContact != null)
        {
            sNameMain = cursorContact.getString(13);
            sFirstName = cursorContact.getString(15);
            sLastName = cursorContact.getString(77);
            sCompanyName = cursorContact.getString(40);
        }
        
        return(findDuplicatesInAndroid(sNameMain, sFirstName, sLastName, sCompanyName));
    }
    
    // no duplicate search is performed, so no match is ever returned
    protected long[] findDuplicatesInAndroid(String sNameMain, String sFirstName, String sLastName, String sCompanyName)
    {
        ArrayList<DuplicateMatch> arrayDuplicates = new ArrayList<DuplicateMatch>();
        ArrayList<Long> arrayIdsToSearch = new ArrayList<Long>();

        return(null);
    }

    // check to see if we are now paused
    protected void checkPause()
    {
        try
        {
            // A pause is requested through pauseSync and is only honoured here, between units of
            // work.
            if(m_lPauseTime > 0)
            {
                Log.d("ContactsSync20", "Pausing");
                int iTransactionsEnded = 0;
                
                // Every nested transaction is ended before sleeping, so the database is not held
                // open during the pause. The same number is reopened afterwards so callers still
                // find their transaction depth unchanged.
                while(App.DB.inTransaction())
                {
                    iTransactionsEnded++;
                    App.DB.endTransaction();
                    
                    Log.d("ContactsSync20", "Ending transaction");
                }
                
                Thread.sleep(m_lPauseTime);
                // Cleared so that each pauseSync request causes only one sleep.
                m_lPauseTime = 0;
                
                while(iTransactionsEnded > 0)
                {
                    App.DB.beginTransaction();
                    iTransactionsEnded--;
                }
                
                Log.d("ContactsSync20", "Unpausing");
            }
        }
        catch(InterruptedException err)
        {
            Log.e("ContactsSync20", "checkPause()", err);
        }
    }
    
    @Override
    public boolean commitAndroidChanges()
    {
        final ContentResolver content = mContent;
        
        long lID;
        HashMap<Long, Object> hashAutoToAndroidID = new HashMap<Long, Object>();
        ArrayList<ContentValues> arrayInsertsPictures = new ArrayList<ContentValues>();
        ArrayList<Long> arrayInsertsPicturesID = new ArrayList<Long>();
        
        // Nothing is sent unless there are queued operations, matching operation info and a
        // resolver; each of these cases returns false.
        if(m_arrayOps == null || m_arrayOps.size() == 0)
            return(false);
        
        if(m_arrayOperationInfo == null || m_arrayOperationInfo.size() == 0)
            return(false);
        
        if(m_arrayPictureFiles == null)
            return(false);
        
        if(mContent == null)
            return(false);
        
        boolean bSuccess = false;
        
        try
        {
            Log.d("ContactsSync20", "commitAndroidChanges() START");
            Log.d("ContactsSync20", "Record count: " + m_arrayOperationInfo.size() + ", Array size: " + m_arrayOps.size() + ", Picture count: " + m_arrayPictureFiles.size());
            
            ContentProviderResult[] results = null;
            
            try
            {
                // If this throws, results stays null and the code below treats it as a failed
                // batch.
                results = content.applyBatch(ContactsContract.AUTHORITY, m_arrayOps);
            }
            catch(Exception err)
            {
                Log.e("ContactsSync20", "commitAndroidChanges() applyBatch()", err);
                String sError = err.toString();
                
                // This particular SQL error turns off both group preferences, so the next pass
                // builds operations without group membership.
                if(sError.indexOf("FROM groups JOIN") >= 0)
                {
                    Log.d("ContactsSync20", "Removing DJO group from sync for next pass");
                    m_bAddDJOGroup = false;
                    App.setPrefBool(mContext, "addContactsToDJOGroup", false);
                    m_bAddSystemGroup = false;
                    App.setPrefBool(mContext, "addContactsToSystemGroup", false);
                }
            }
            
            boolean bFailedBatch = false;
            
            if(results != null && results.length > 0)
            {
                Log.d("ContactsSync20", "Result length: " + results.length + ", Pictures: " + m_arrayPictureFiles.size());
                App.DB.beginTransaction();

                // keeps the last version found when a record's version can't be read
                int iVersion = 0;

                for(OperationInfo op : m_arrayOperationInfo)
                {
                    Uri uri = null;
                    
                    // Results line up with m_arrayOps, so op.Index picks this record's result.
                    if(results[op.Index] != null)
                        uri = results[op.Index].uri;
                    
                    // Only new records take their id from the result uri. Updates keep the Android
                    // id they already had.
                    if(uri != null && op.ID_Android == 0) 
                        lID = Long.parseLong(uri.getLastPathSegment());
                    else 
                        lID = 0;

                    if(lID == 0) 
                        lID = op.ID_Android;
                    
                    if(lID == 0) 
                        Log.d("ContactsSync20", "WARNING!! Record failed to update: " + op.ID_CL);
                    
                    // get the android id and version of the added record
                    String[] sArgs = { Long.toString(lID) };
                    Cursor cursor = mContent.query(CONTACT_URI, CONTACT_URI_VERSION_PROJECT, CONTACT_URI_SELECTION, sArgs, null);
                    
                    if(cursor != null)
                    {
                        if(cursor.moveToFirst())
                            iVersion = cursor.getInt(1);
                        cursor.close();   
                        cursor = null;
                    }                                    

                    hashAutoToAndroidID.put(op.ID_CL, lID);
                    Log.d("ContactsSync20", "Updating cl id " + op.ID_CL + " android id to " + lID);
                    App.DB.updateContactId(op.ID_CL, lID, iVersion, m_sAccountName, m_sAccountType);
                    
                    // keep track of the highest android id seen so far
                    m_hashSyncedRecords.put(lID, true);
                    if(lID > m_lHighestContactID)
                        m_lHighestContactID = lID;
                }
                
                App.DB.endTransaction();
                
                // Photos are written only after the batch, because a new contact has no Android id
                // until the results are mapped. For example, a picture queued for local id 7 gets
                // the id that hashAutoToAndroidID stored for 7.
                for(PictureFile pic : m_arrayPictureFiles)
                {
                    if(pic.ID_Android == 0 && hashAutoToAndroidID.containsKey(pic.ID_CL))
                        pic.ID_Android = (Long)hashAutoToAndroidID.get(pic.ID_CL);
                    
                    if(pic.ID_Android != 0)
                        putContactPhoto(pic.ID_Android, pic.File);
                    else
                        Log.d("ContactsSync20", "WARNING!! Picture failed to find record to save: " + pic.ID_CL);
                }
                
                bSuccess = true;
            }
            else
            {
                bFailedBatch = true;
                
                // Failing even at a batch size of 1 also turns off both group preferences for the
                // next pass.
                if(m_iMaxBatchSize <= 1)
                {
                    Log.d("ContactsSync20", "Removing DJO group from sync for next pass (due to 1 record batch size)");
                    m_bAddDJOGroup = false;
                    App.setPrefBool(mContext, "addContactsToDJOGroup", false);
                    m_bAddSystemGroup = false;
                    App.setPrefBool(mContext, "addContactsToSystemGroup", false);                    
                }
                
                // cut our maximum batch size in half to decrease the chance of failures
                m_iMaxBatchSize /= 2;

                if(m_iMaxBatchSize <= 0)
                    m_iMaxBatchSize = 1;
                
                Log.d("ContactsSync20", "Batch failed, setting for smaller batch size (" + m_iMaxBatchSize + ")");
                App.DB.setPrefLong("contactBatchSize", m_iMaxBatchSize);
            }
            
            // The queues are emptied before any resend so the resent records start a fresh batch.
            m_arrayOps.clear();
            m_arrayOperationInfo.clear();
            m_arrayPictureFiles.clear();
            
            // if the batch failed, resend its records right away using the smaller batch size
            if(bFailedBatch)
            {
                // A resend happens only while the size is above 1. Each failed resend halves the
                // size again, so the recursion stops at the latest once the size reaches 1.
                if(m_iMaxBatchSize > 1)
                {
                    Log.d("ContactsSync20", "Resending smaller batches immediately");
                    
                    // The list is swapped for a new one before the records are rebuilt. Anything
                    // added during the loop goes to the new list, not the one being iterated.
                    ArrayList<HashMap<String, Object>> arrayTemp = m_arrayRecordsInBatch;
                    
                    m_arrayRecordsInBatch = new ArrayList<HashMap<String, Object>>();
                    
                    for(HashMap<String, Object> hashMap : arrayTemp)
                        syncRecordToAndroidDB((Long)hashMap.get("lAutoid"), (Long)hashMap.get("lRawContactID"));
                    
                    // The size of the new batch is what bSuccess reports for this call, not the
                    // outcome of the nested commit.
                    commitAndroidChanges();
                }
                else
                    Log.d("ContactsSync20", "Batch size is already at minimum, ignoring failed batch");
            }
            
            m_arrayRecordsInBatch.clear();

            Log.d("ContactsSync20", "commitAndroidChanges() END (" + bSuccess + ")");
        }
        catch(Exception err)
        {
            Log.e("ContactsSync20", "commitAndroidChanges()", err);
        }
        
        return(bSuccess);
    }  
        
    /**
     * Reads DATA1 of the data row with the given _id and parses it as a long. Returns 0 if there
     * is no row, if DATA1 is null or not a number, or if the query fails.
     */
    public static long getDJOIdFromDataID(Context context, long lData1)
    {
        String[] sProject1 = { ContactsContract.Data.DATA1 };
        String[] sArgs = { Long.toString(lData1) };
        long lDJORecordID = 0;
        
        try
        {
            Cursor cursorDataAll = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, sProject1, "_id=?", sArgs, null);        
            
            if(cursorDataAll != null) 
            {
                if(cursorDataAll.moveToFirst()) 
                    lDJORecordID = Long.parseLong(cursorDataAll.getString(0)); // this is the DJO ID of the primary record
                
                cursorDataAll.close();
            }
            
            Log.d("ContactsSync20", "getDJOIdFromDataID(" + lData1 + ") returning " + lDJORecordID);
        }
        catch(Exception err)
        {            
            Log.e("ContactsSync20", "getDJOIdFromDataID()", err);
        }
        
        return(lDJORecordID);        
    }
    
    // return all autocomplete info from the phone based on the passed parameter
    @Override
    public ArrayList<ContentValues> getAutocompleteInfo(String sOrigName)
    {
        // Returns null for a null or empty name. Returns an empty list when nothing matches or the
        // query fails.
        ArrayList<ContentValues> arrayAutocompleteResults = new ArrayList<ContentValues>();
        
        if(sOrigName == null || sOrigName.length() == 0)
            return(null);
        
        final Uri CONTACT_URI = ContactsContract.Data.CONTENT_URI;
        
        ArrayList<Long> arrayIDs = new ArrayList<Long>();
        
        try
        {
            // get an array of every contact ID whose company name matched
            {
                // The name is wrapped in % for a substring match. Any % or _ inside the name also
                // acts as a wildcard.
                final String SELECTION = "mimetype=? AND data1 LIKE ?";
                final String[] MAIN_SUPPORT = { "raw_contact_id" };
                final String[] SEARCH_PARAMS = { MIMETYPE_ORGANIZATION2, "%" + sOrigName + "%" };
                
                Cursor cursor = mContent.query(CONTACT_URI, MAIN_SUPPORT, SELECTION, SEARCH_PARAMS, null);
                 
                if(cursor != null) 
                {
                    boolean bFound = cursor.moveToFirst();
                    
                    while(bFound)
                    {
                        arrayIDs.add(cursor.getLong(0));
                         
                        bFound = cursor.moveToNext();
                    }
                    
                    cursor.close();
                    cursor = null;                    
                }
            }
                
            // now search for specifics in each matching ID
            int iCount = arrayIDs.size();
            for(int i=0; i<iCount; i++)
            {
                long lRawContactID = arrayIDs.get(i).longValue();
                final String[] DATA_PROJECT = { ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3, ContactsContract.Data.DATA4, ContactsContract.Data.DATA5, ContactsContract.Data.DATA6, ContactsContract.Data.DATA7, ContactsContract.Data.DATA8, ContactsContract.Data.DATA9, ContactsContract.Data.DATA10 };
                final String[] sArgs = { Long.toString(lRawContactID) };
                
                Cursor cursor = mContent.query(CONTACT_URI, DATA_PROJECT, "raw_contact_id=?", sArgs, null);
                 
                if(cursor != null) 
                {
                    // One result per raw contact. If a contact has several organization or postal
                    // rows, the later row overwrites the earlier values.
                    ContentValues cvResults = new ContentValues();
                    
                    boolean bFound = cursor.moveToFirst();                    
                    
                    while(bFound)
                    {
                        final String sMimeType = cursor.getString(0);
                        
                        if(sMimeType.equalsIgnoreCase(MIMETYPE_ORGANIZATION2))
                            cvResults.put("companyName", cursor.getString(1));
                        else if(sMimeType.equalsIgnoreCase(MIMETYPE_POSTALADDRESS2))
                        {
                            cvResults.put("addrFreeformAddress1", cursor.getString(1)); // FORMATTED
                            cvResults.put("addrStreetAddress1", cursor.getString(4)); // STREET
                            cvResults.put("addrCity1", cursor.getString(7)); // CITY
                            cvResults.put("addrState1", cursor.getString(8)); // REGION
                            cvResults.put("addrZipCode1", cursor.getString(9)); // POSTCODE
                            cvResults.put("addrCountry1", cursor.getString(10)); // COUNTRY
                        }
                        bFound = cursor.moveToNext();
                    }
                    
                    cursor.close();
                    cursor = null;
                    
                    if(cvResults.size() > 0)
                        arrayAutocompleteResults.add(cvResults);
                }                
            }            
        }
        catch(Exception err)
        {
            Log.e("ContactsSync20", "getAutocompleteInfo()", err);
        }
        
        return(arrayAutocompleteResults);
    }
    
    public static boolean IsAnyCategorySyncable()
    {
        // find out if the user has at least one category to sync 
        String sFilter = "(accountType IS NULL OR accountType!=?) AND isContact=?";
        
        String[] sFilterArgs = { "-", "1" };
        
        Cursor cursorContacts = App.DB.getCategoryCursor(1, sFilter, sFilterArgs, "specialCode DESC, clxcategory COLLATE NOCASE", false, true);

        boolean bFound = false;
        
        if(cursorContacts != null)
        {
            // True when at least one contact category matches the filter.
            bFound = cursorContacts.getCount() > 0;
            cursorContacts.close();
        }
        
        return(bFound);
    }
    
    public static ContactsSync.CallInfo getLastCallInfo(Context context, String sPhoneNumber)
    {
        // When no call is found, or the lookup fails, the result has a duration of -1 and a time
        // of 0.
        ContactsSync.CallInfo ci = new ContactsSync.CallInfo();
        int iDuration = -1;
        long lTime = 0;
        
        try
        {
            String[] sProjection = { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION };
            String sNumberClean = "";
            
            // strip the string down to just the numbers
            int iLen = sPhoneNumber.length();
            // For example, "(555) 123-4567" becomes "5551234567". The lookup below is an exact
            // match, so a call logged with other formatting will not be found.
            for(int i=0; i<iLen; i++)
            {
                if(sPhoneNumber.charAt(i) >= '0' && sPhoneNumber.charAt(i) <= '9')
                    sNumberClean += sPhoneNumber.charAt(i); // todo: this doesn't support a leading '+' (which can be "00" instead)
            }

            String[] sArgs = { sNumberClean };
        
            // Sorting by DATE DESC makes the first row the most recent call to that number.
            Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, sProjection, CallLog.Calls.NUMBER + "=?", sArgs, CallLog.Calls.DATE + " DESC");
            
            if(cursor != null)
            {
                if(cursor.moveToFirst())
                {
                    iDuration = cursor.getInt(2);
                    lTime = cursor.getLong(1);
                }
                cursor.close();
                cursor = null;
            }
            
            Log.d("ContactsSync20", "getLastCallInfo(" + sPhoneNumber + ") " + iDuration + " seconds (Date=" + ClxSimpleDateFormat.formatCL(context, lTime) + ")");
        }
        catch(Exception err)
        {
            Log.e("ContactsSync20", "getLastCallInfo(" + sPhoneNumber + ")", err);
        }
        
        ci.Number = sPhoneNumber;
        ci.DurationSeconds = iDuration;
        ci.Time = lTime;
        
        return(ci);
    }
    
    // get all the accounts registered on this system
    public static ContactsSync.ClxAccount[] getAccounts(Context context)
    {
        ContactsSync.ClxAccount[] aryAccounts = null;
        
        try
        {
            ArrayList<ContactsSync.ClxAccount> arrayAccounts = new ArrayList<ContactsSync.ClxAccount>();
            AccountManager manager = AccountManager.get(context);
            // A null type asks for accounts of every type that are visible to this package.
            Account[] accounts = manager.getAccountsByTypeForPackage(null, context.getPackageName());
            
            int iCount = accounts.length;
            // Returns null rather than an empty array when there are no accounts or the lookup
            // fails.
            if(iCount > 0)
            {
                for(int i=0; i<iCount; i++)
                {
                    ContactsSync.ClxAccount account = new ContactsSync.ClxAccount();
                    account.sAccountName = accounts[i].name;
                    account.sAccountType = accounts[i].type;

                    arrayAccounts.add(account);
                }
            
                aryAccounts = arrayAccounts.toArray(new ContactsSync.ClxAccount[arrayAccounts.size()]);
            }
        }
        catch(Exception err)
        {
            Log.e("ContactsSync20", "getAccounts()", err);
        }
        
        return(aryAccounts);
    }
    
    // get the android data content URI
    public static Uri getData_CONTENT_URI()
    {
        return(ContactsContract.Data.CONTENT_URI);
    }
    
    // get the android rawcontact content URI
    public static Uri getRawContacts_CONTENT_URI()
    {
        return(ContactsContract.RawContacts.CONTENT_URI);
    }
    
    // get the android contacts content URI
    public static Uri getContacts_CONTENT_URI()
    {
        return(ContactsContract.Contacts.CONTENT_URI);
    }

    // get the android group content URI
    public static Uri getGroup_CONTENT_URI()
    {
        return(ContactsContract.Groups.CONTENT_URI);
    }
    
    private Context getContext()
    {
        return(mContext);
    }
    
    // return whether or not the last sync was successful
    @Override
    public boolean getSyncResult()
    {
        return(SYNCRESULT_RESULT);
    }

    // return whether or not the last sync was unable to sync because all the categories are set to not sync
    @Override
    public boolean getSyncResultNoCategoriesSyncable()
    {
        return(SYNCRESULT_NO_CATEGORIES_SYNCABLE);
    }
    
    // return whether or not the last sync purged records
    @Override
    public boolean getSyncResultPurged()
    {
        return(SYNCRESULT_PURGED);
    }
    
    // public function allows a pause to be initiated
    @Override
    public void pauseSync(long lMilliseconds)
    {
        // Requests made while no sync is running are ignored, so a stale pause cannot delay the
        // next sync.
        if(m_bSyncing)
            m_lPauseTime = lMilliseconds;
    }
    
    @Override
    public void setSyncCallback(ContactsSync.SyncCallback callback)
    {
        mSyncCallback = callback;
    }
    
    // set success of last sync. you should probably leave this alone
    @Override
    public void setSyncResult(boolean bResult)
    {
        SYNCRESULT_RESULT = bResult;
    }

    // set whether the last sync found no syncable categories. you should probably leave this alone
    @Override
    public void setSyncResultNoCategoriesSyncable(boolean bResult)
    {
        SYNCRESULT_NO_CATEGORIES_SYNCABLE = bResult;
    }    
    
    // set whether the last sync purged records. you should probably leave this alone
    @Override
    public void setSyncResultPurged(boolean bResult)
    {
        SYNCRESULT_PURGED = bResult;
    }    
}
