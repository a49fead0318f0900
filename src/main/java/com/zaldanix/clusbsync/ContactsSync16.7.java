package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Contact sync against the device contacts provider. The URIs and column names it uses are held in
 * the fields below.
 */
public class ContactsSync16 implements ContactsSyncInterface
{
    private static boolean USE_MERGED_RECORDS;

    private Context mContext = null;
    private ContentResolver mContent = null;

    private String[][] m_sAccountEntries;

    private Hashtable<Long, String> m_hashGroupIdToName = null;
    private Hashtable<String, Long> m_hashGroupNameToId = null;
    private HashMap<String, ContactsSync.ContactGroup> m_hashGroupNameToContactGroup;
    private boolean m_bCancel = false;
    private long m_lSystemGroupContactsID = 0;
    
    private Uri CONTACT_URI = null;
    private Uri CONTACT_GROUP_URI = null;
    private String[] FIELDS_GROUP = null;
    private String FIELD_ROWID = null;
    private String FIELD_DELETED = null;
    private String FIELD_ACCOUNTNAME = null;
    private String FIELD_ACCOUNTTYPE = null;
    
    public int SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE;
    public int SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE;
    
    /**
     * Finds records in our db whose android id no longer exists on the device and deletes them,
     * unless too many of them are missing.
     * @return always false
     */
    @Override
    public boolean syncDeleteAndroidRecords()
    {
        String[] sFields = new String[]{FIELD_ROWID};
        String[] sWhereArgs = new String[]{"0"};
        ArrayList<Long> iDs = new ArrayList<Long>();
        HashMap<Long, String> contactAccount = new HashMap<Long, String>();
        ArrayList<String> accountNames = new ArrayList<String>(); 
        long lStartTime = 0;
        Cursor cursor = null;
        
        String[] FIELDS = new String[]{"fullName", "_id"};
        
        try
        {
            Log.d("ContactsSync16", "syncDeleteAndroidIds()");

            // Reload Settings
            loadSettings();

            initializeSync();

            lStartTime = System.currentTimeMillis();

        	// Rows come back in ascending row id, so the cursor is walked forward once, in step
        	// with the list below, instead of being searched for each record.
        	cursor = mContent.query(CONTACT_URI, sFields, null, null, FIELD_ROWID + " ASC");

            long lLastAndroidId = 0;        
            long lAndroidId = 0;
            long lDjoId = 0;
            int nCount = 0;
            int nRecord = 0;

            Log.d("ContactsSync16", "Building id list from our db");
            
            ArrayList<ClSqlDatabase.IdInfo> iDInfoList = App.DB.getContactIdInfo(0L, "id ASC");

            boolean bMore = cursor.moveToFirst();
            nCount = iDInfoList.size();
            if(bMore == true)
            	lLastAndroidId = cursor.getLong(0);
            
            addTimeUsed("Build ids in android and our db", System.currentTimeMillis() - lStartTime);

            // Cycle through each djoId and get the corresponding androidId
            Log.d("ContactsSync16", "CL Count: " + nCount + ", Android Count: " + cursor.getCount());

            int nAccounts = m_sAccountEntries.length;        

            lStartTime = System.currentTimeMillis();
        
            for(nRecord = 0; nRecord < nCount; nRecord++)
            {
                if(m_bCancel == true)
                    break;

                checkPause();

                updateSyncCallback(3, nRecord + 1, nRecord + 2);

                ClSqlDatabase.IdInfo iDInfo = iDInfoList.get(nRecord);
                lDjoId = iDInfo.m_lAutoId;
                lAndroidId = iDInfo.m_lAndroidId;

                // The cursor only ever moves forward. Each record picks up where the previous
                // record's search stopped.
                if(bMore == true && USE_MERGED_RECORDS == true)
                {
                    // Find where the androidId falls in the list, skipping over merged records
                    while(bMore == true && (lLastAndroidId < lAndroidId || contactAccount.get(0L) != null))
                    {
                        if(contactAccount.get(0L) != null)
                            Log.d("ContactsSync16", "Skipping over merged record: " + lLastAndroidId);

                        bMore = cursor.moveToNext();
                        if(bMore == true)
                            lLastAndroidId = cursor.getLong(0);
                    }
                }
                else if(bMore == true)
                {
	                // Find where the androidId falls in the list
	                while(bMore == true && lLastAndroidId < lAndroidId)
	                {
	                    bMore = cursor.moveToNext();
	                    if(bMore == true)
	                        lLastAndroidId = cursor.getLong(0);
	                }
                }
	
	            // A record counts as gone when the cursor has stepped past its android id or has
	            // run out. An android id of 0 means the record was never linked to the device, so
	            // it is never deleted here.
	            if((lLastAndroidId > lAndroidId || bMore == false) && lAndroidId != 0)
	            {                   
	                // This androidId is no longer on the device, so check to see if we can purge this record or not.

	                // Check if this is related to any selected account being synced
	                boolean bSyncAccount = false;
	                for(int nIndex2 = 0; nIndex2 < nAccounts; nIndex2++)
	                {
	                    // Entries hold the type at [0] and the name at [1], compared ignoring
	                    // case. Records with a null or empty account name or type never match, so
	                    // they are never deleted.
	                    if(iDInfo.m_sAccountName != null && iDInfo.m_sAccountType != null &&
	                       iDInfo.m_sAccountName.length() > 0 && iDInfo.m_sAccountType.length() > 0 &&
	                       iDInfo.m_sAccountName.equalsIgnoreCase(m_sAccountEntries[nIndex2][1]) == true &&
	                       iDInfo.m_sAccountType.equalsIgnoreCase(m_sAccountEntries[nIndex2][0]) == true)
	                        bSyncAccount = true;
	                }
	                if(bSyncAccount == true)
	                    iDs.add(lDjoId);
	                else
	                    Log.d("ContactsSync16", "Ignoring delete since account not in sync (" + iDInfo.m_sAccountName + ", " + iDInfo.m_sAccountType + ") " + lDjoId);
	            }
            }

            addTimeUsed("Scan for deleted ids", System.currentTimeMillis() - lStartTime);

            lStartTime = System.currentTimeMillis();

            int nDeletes = iDs.size();

            Log.d("ContactsSync16", "syncDeleteAndroidRecords() found " + nDeletes + " deletes");

            // Delete the records that don't match
            Log.d("ContactsSync16", "Records in DJO: " + nCount + ", Records deleted in native: " + nDeletes);
            // Skips every delete when the missing records reach 90% of our list, which is
            // truncated to int. With 100 records, 90 or more missing skips all; with 5 records the
            // limit is 4. With 0 or 1 record the limit is 0, so this branch is always taken.
            if(nDeletes >= (int)(nCount * 0.90))
            {
                // Too many records are missing in native, so skip the deletes
                Log.d("ContactsSync16", "Ignoring deletes, since too many deleted in native");
            }
            else
            {
                for(int nIndex = 0; nIndex < nDeletes; nIndex++)
                {
                    if(m_bCancel == true)
                        break;

                    checkPause();

                    long lDeleteDjoId = iDs.get(nIndex);

                    // Only the first 5 deletes are named in the log, and the name lookup runs only
                    // when logging is on, so a large delete does not add a query per row.
                    if(nIndex < 5)
                    {
                        if(Log.isEnabled() == true)
                        {
                        	String sContact = "";
                        	
                        	// Reuses the args array, overwriting the initial "0".
                        	sWhereArgs[0] = Long.toString(lDeleteDjoId);
                        	Cursor cursorName = App.DB.getContacts(FIELDS, "_id=?", sWhereArgs);
                        	if(cursorName != null)
                        	{
                        		if(cursorName.moveToFirst() == true)
                        			sContact = cursorName.getString(0);
                        		
                        		cursorName.close();
                        	}
                        		
                            Log.d("ContactsSync16", "Deleting id " + lDeleteDjoId + " (" + sContact + ")");
                        }
                    }
                    else if(nIndex == 5)
                        Log.d("ContactsSync16", "Deleting more...");

                    int nResult = App.DB.deleteContact(lDeleteDjoId);
                    if(nResult > 0)
                        SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE++;
                    else
                        SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE++;
                }

                long lDurationTime = System.currentTimeMillis() - lStartTime;
                Log.d("ContactsSync16", "syncDeleteAndroidRecords() - deletes completed (" + lDurationTime + "ms)");
                addTimeUsed("Sync deletes from android", lDurationTime);
            }
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "syncDeleteAndroidRecords()", ex);
        }

        // Closed here rather than in the try so the cursor is also released when an exception was
        // caught.
        if(cursor != null)
            cursor.close();

        // Always false, whatever was deleted.
        return false;
    }

    private boolean buildGroupMap()
    {
        Log.d("ContactsSync16", "buildGroupMap()");
        
        Cursor cursor = null;
        
        try
        {
            m_hashGroupIdToName = new Hashtable<Long, String>();
            m_hashGroupNameToId = new Hashtable<String, Long>();
            
            cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, null, null, null);
            
            m_lSystemGroupContactsID = 0;

            if(cursor != null)
            {
                Log.d("ContactsSync16", "Found " + cursor.getCount() + " groups");
                long groupId_Contacts = 0;
	            for(boolean bMore = cursor.moveToFirst(); bMore == true; bMore = cursor.moveToNext())
	            {
	            	String sName = cursor.getString(0);
	            	long lId = cursor.getLong(1);
	            	String sSystemId = cursor.getString(2);	            	
	
                    if(sName != null)
                    {
                        // The group whose system id is "Contacts" is kept out of both name maps.
                        // Only its id is recorded below, and the first one found wins.
                        if(sSystemId == null || sSystemId.equalsIgnoreCase("Contacts") == false)
                        {
                            Log.d("ContactsSync16", "Group: \"" + sName + "\" [" + lId + "]");
                            // A repeated group name overwrites the earlier entry, so the
                            // name-to-id map keeps the last id for that name.
                            m_hashGroupIdToName.put(new Long(lId), sName);
                            m_hashGroupNameToId.put(sName, new Long(lId));
    
                            // Fallback for the system group if no row carries the "Contacts"
                            // system id. If several share this name, the last one seen is used.
                            if(sName.equalsIgnoreCase("System Group: My Contacts"))
                                groupId_Contacts = lId;
                        }

                        if(sSystemId != null && sSystemId.equalsIgnoreCase("Contacts"))
                        {
                            if(m_lSystemGroupContactsID == 0)
                            {
                                m_lSystemGroupContactsID = lId;
                            }
                            Log.d("ContactsSync16", "Group: \"" + sName + "\" [" + lId + "] (Contact System Group)");
                        }
                    }
	            }        
	            cursor.close();   
	            // Nulled so the close after the try block does not close this cursor a second
	            // time.
	            cursor = null;
	            
	            if(m_lSystemGroupContactsID == 0 && groupId_Contacts != 0)
	            {
	                Log.d("ContactsSync16", "Using potential system group as actual system group (" + groupId_Contacts + ")");
	                m_lSystemGroupContactsID = groupId_Contacts; 
	            }

	            // Last attempt: a separate query filtered on system_id, taking the id from column
	            // 1 of the first row.
	            if(m_lSystemGroupContactsID == 0)
	            {
	                Log.d("ContactsSync16", "No system group found, checking for deleted system group");
	                
	                String sWhere = "system_id=?";
	                String[] sWhereArgs = new String[]{"Contacts"};

	                cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, sWhere, sWhereArgs, null);
	                if(cursor != null)
	                {
	                    if(cursor.moveToFirst() == true)
	                        m_lSystemGroupContactsID = cursor.getLong(1);
	                    
	                    cursor.close();   
	                    cursor = null;
	                }	            
	            }

	            if(m_lSystemGroupContactsID == 0)
	                Log.d("ContactsSync16", "Unable to find system group");
	            else
	                Log.d("ContactsSync16", "Found system group " + m_lSystemGroupContactsID);                
            }
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "buildGroupMap()", ex);
        }

        if(cursor != null)
            cursor.close();
        
        // Also Build Group Name Map
        try
        {
            ArrayList<ContactsSync.ContactGroup> groups = getContactGroups(mContext);
            m_hashGroupNameToContactGroup = new HashMap<String, ContactsSync.ContactGroup>();
            
            if(groups != null)
            {
                int nCount = groups.size();
                
                for(int nIndex = 0; nIndex < nCount; nIndex++)
                {
                    ContactsSync.ContactGroup group = groups.get(nIndex);

                    // A null name is stored as "" so the key is never built from "null".
                    if(group.m_sName == null)
                        group.m_sName = "";

                    // Key is NAME-ACCOUNTNAME-ACCOUNTTYPE in upper case, e.g. "Work", "me",
                    // "com.google" gives "WORK-ME-COM.GOOGLE". It becomes NAME-- when either
                    // account field is null. Lookups in isGroupSyncable and getGroupID must build
                    // the same form.
                    String sKey = "";
                    if(group.m_sAccountName != null && group.m_sAccountType != null)
                        sKey = group.m_sName + "-" + group.m_sAccountName + "-" + group.m_sAccountType;
                    else
                        sKey = group.m_sName + "--";
                    sKey = sKey.toUpperCase();
                    
                    m_hashGroupNameToContactGroup.put(sKey, group);
                }
                
                Log.d("ContactsSync16", "getContactGroups() found " + groups.size() + " records");
            }
            else
                Log.d("ContactsSync16", "getContactGroups() found no records");
            
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "buildGroupMap() (2)", ex);
        }
        
        Log.d("ContactsSync16", "buildGroupMap() found " + m_hashGroupIdToName.size() + " groups");
        
        // Always false; results are left in the member maps.
        return false;
    }
    
    // Checks if a group is allowed to be synced.  Won't allow if the group map isn't built, or if the account is a
    // google account and that group does not have syncing enabled.
    protected boolean isGroupSyncable(String sName)
    {
        boolean bSync = false;
        
        if(m_hashGroupNameToContactGroup != null)
        {
            bSync = true;
            // Only finds groups stored under the "NAME--" key, i.e. those lacking an account name
            // or type. Returns true when the map is built and the name is not found; false only
            // before the map exists or for an unsynced "com.google" group.
            String sKey = (sName + "--").toUpperCase();
            ContactsSync.ContactGroup contactGroup = m_hashGroupNameToContactGroup.get(sKey);
            if(contactGroup != null && contactGroup.m_sAccountType != null && contactGroup.m_sAccountType.equalsIgnoreCase("com.google") == true)
            {
                if(contactGroup.m_bSynced == false)
                    bSync = false;
            }
        }
        
        return bSync;
    }
    
    /**
     * Returns 0 when the map is not built or the name has no "NAME--" entry.
     */
    protected long getGroupID(String sName)
    {
        long lID = 0;
        if(m_hashGroupNameToContactGroup != null)
        {
            String sKey = (sName + "--").toUpperCase();
            ContactsSync.ContactGroup contactGroup = m_hashGroupNameToContactGroup.get(sKey);
            if(contactGroup != null)
                lID = contactGroup.m_lID;
        }

        return lID;
    }
    
    /**
     * For debugging purposes only.  Deletes ALL records, not just currently synced ones.
     */
    @Override
    public boolean debugPurgeAllContacts()
    {
        return debugPurgeAllContacts((ContactsSync.DeleteCallback)null);
    }

    @Override
    public boolean debugPurgeAllContacts(ContactsSync.DeleteCallback deleteCallback)
    {
        ArrayList<Long> idList = new ArrayList<Long>();
        boolean bSuccess = false;
        
        try
        {
            Log.d("ContactsSync16", "debugPurgeAllContacts() START");         
            
            // Bulk delete first. The loop below then removes, one at a time, any rows still not
            // flagged deleted.
            mContent.delete(CONTACT_URI, null, null);
            bSuccess = true;

            Log.d("ContactsSync16", "debugPurgeAllContacts() END");
            bSuccess = true;
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "debugPurgeAllContacts()", ex);
        }
         
        try
        {
            String sWhere = FIELD_DELETED + "=?";
            String[] sWhereArgs = new String[]{"0"}; 
            String[] sFields = new String[]{FIELD_ROWID}; 
            
            Cursor cursor = mContent.query(CONTACT_URI, sFields, sWhere, sWhereArgs, null);
            if(cursor != null)
            {
                for(boolean bMore = cursor.moveToFirst(); bMore == true; bMore = cursor.moveToNext())
                {
                    idList.add(new Long(cursor.getLong(0)));
                }
                cursor.close();
            }                    
            
            int nCount = idList.size();
            
            sWhere = FIELD_ROWID + "=?";

            String[] sID = new String[1];
            
            Log.d("ContactsSync16", "debugPurgeAllContacts() deleting " + nCount + " records manually");
            int nDeleteCount = 0;
            int nFailCount = 0;

            for(int nIndex = 0; nIndex < nCount; nIndex++)
            {
                if(m_bCancel == true)
                    break;
                
                Long iD = idList.get(nIndex);
                
                sID[0] = Long.toString(iD.longValue());
                try
                {
                    // The row id goes both in the path and in the selection. A row that throws is
                    // counted as failed and the loop goes on.
                    nDeleteCount += mContent.delete(Uri.withAppendedPath(CONTACT_URI, Long.toString(iD.longValue())), sWhere, sID);
                }
                catch(Exception ex)
                {
                    Log.e("ContactsSync16", "debugPurgeAllContacts() - deleting record", ex);
                    nFailCount++;
                }
   
                // Called after every row with running totals, so progress is reported even for
                // failed rows.
                if(deleteCallback != null)
                    deleteCallback.OnDelete(nDeleteCount, nCount, nFailCount);                
            }

            // Remove all groups
            mContent.delete(CONTACT_GROUP_URI, null, null);
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "debugPurgeAllContacts() (2)", ex);
        }
        
        // OnComplete is called even when either block threw.
        if(deleteCallback != null)
            deleteCallback.OnComplete();
        
        // True only if the bulk delete did not throw, regardless of the per-row results.
        return bSuccess;
    }
        

    @Override
    public boolean purgeContactsByAccount(String sAccountName, String sAccountType, DejaLink.GenericProgressCallback genericProgressCallback)
    {        
        ArrayList<Long> idList = new ArrayList<Long>();
        boolean bSuccess = false;
        
        Log.d("ContactsSync16", "purgeContactsByAccount(" + sAccountName + ", " + sAccountType + ") START");         

        try
        {
        	mContent.delete(CONTACT_URI, null, null);
            bSuccess = true;
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "purgeContactsByAccount()", ex);
        }
        
        try
        {
            // Selects only rows not flagged deleted that belong to the given account name and
            // type.
            String sWhere = FIELD_DELETED + "=? AND " + FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
            String[] sWhereArgs = new String[]{"0", sAccountName, sAccountType}; 
            String[] sFields = new String[]{FIELD_ROWID}; 
            
            Cursor cursor = mContent.query(CONTACT_URI, sFields, sWhere, sWhereArgs, null);
            if(cursor != null)
            {
                for(boolean bMore = cursor.moveToFirst(); bMore == true; bMore = cursor.moveToNext())
                {
                    idList.add(new Long(cursor.getLong(0)));
                }
                cursor.close();
            }                    
            
            int nCount = idList.size();
            
            sWhere = FIELD_ROWID + "=?";

            String[] sID = new String[1];
            
            Log.d("ContactsSync16", "purgeContactsByAccount() deleting " + nCount + " records manually");
            for(int nIndex = 0; nIndex < nCount; nIndex++)
            {
                if(m_bCancel == true)
                    break;
                
                Long iD = idList.get(nIndex);
                
                sID[0] = Long.toString(iD.longValue());
                try
                {
                    mContent.delete(Uri.withAppendedPath(CONTACT_URI, Long.toString(iD.longValue())), sWhere, sID);
                }
                catch(Exception ex)
                {
                    Log.e("ContactsSync16", "purgeContactsByAccount() - deleting record", ex);
                }
   
                if(genericProgressCallback != null)
                {
                    // Percent is taken before the row counts as done, e.g. row 50 of 200 reports
                    // 25, so the last report is below 100. nCount is at least 1 inside the loop,
                    // so there is no division by zero. Returning false stops the deletes, but the
                    // account's groups are still removed.
                    if(genericProgressCallback.onProgress(null, nIndex * 100 / nCount, 0, 0) == false)
                        break;
                }
            }

            // Group delete is limited to the same account name and type.
            mContent.delete(CONTACT_GROUP_URI, FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?", new String[]{sAccountName, sAccountType});
            // Set again here so success is reported when this block completes, even if the bulk
            // delete above threw.
            bSuccess = true;
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "purgeContactsByAccount() (2)", ex);
        }
            
        if(genericProgressCallback != null)
            genericProgressCallback.onComplete();

        Log.d("ContactsSync16", "purgeContactsByAccount() END");
        
        return bSuccess;
    }

    @Override
    public boolean purgeContacts()
    {
        String sExcludeGroups = "";
        
        // An absent preference gives "", which is passed on unchanged to the overload.
        sExcludeGroups = App.DB.getPrefStr("excludedCategoriesA", "");
        
        return purgeContacts(sExcludeGroups);
    }
    
}
