package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ContactsSync16 implements ContactsSyncInterface {
    private boolean m_bSyncGroupToCategory = false;
    private long m_lPauseTime = 0;
    private ArrayList<String> m_arrayTimeUsed;
    protected boolean m_bSyncing = false;
    public boolean SYNCRESULT_RESULT;
    public boolean SYNCRESULT_NO_CATEGORIES_SYNCABLE;
    public boolean SYNCRESULT_PURGED;
    private ContactsSync.SyncCallback mSyncCallback = null;

    protected class PictureFile {
        public long ID_CL = 0;
        public long ID_Android = 0;
        public String File = null;
    }

    protected class OperationInfo {
        public long ID_CL = 0;
        public long ID_Android = 0;
        public int Index = -1;
    }

    protected class DuplicateMatch implements Comparable<DuplicateMatch> {
        public long ID = 0;
        public int Count = 0;

        @Override
        public int compareTo(DuplicateMatch o) {
            return Count > o.Count ? 1 : 0;
        }
    }

    /**
     * A null string is returned unchanged instead of throwing.
     */
    protected String trim(String s) {
        if(s != null) {
            s = s.trim();
        }

        return s;
    }

    protected void logTimeUsed() {
        Log.d("ContactsSync16","logTimeUsed()");
        int nSize = m_arrayTimeUsed.size();
        for(int i = 0; i < nSize; i++) {
            Log.d("ContactsSync16","TimeUsed: " + m_arrayTimeUsed.get(i));
        }
    }

    protected void addTimeUsed(String sMessage, long lTimeUsed) {
        // Stored as "message (Nms)", for example "load (12ms)", and written out by logTimeUsed().
        m_arrayTimeUsed.add(sMessage + " (" + lTimeUsed + "ms)");
    }

    public static boolean isDateFieldSupported(String accountName) {
        boolean bResult = false;

        // The account type is compared case-insensitively against a fixed list. A null argument
        // throws NullPointerException.
        if(accountName.equalsIgnoreCase("com.google") ||
                accountName.equalsIgnoreCase("com.motorola.android.buacontactadapter") ||
                accountName.equalsIgnoreCase("com.htc.android.pcsc"))
        {
            bResult = true;
        }
        return bResult;
    }

    protected String stripSalutation(String sDisplayName, String sSalutation) {
        String sResult = sDisplayName;

        if(sResult != null && sSalutation != null &&
                sResult.length() > 0 && sSalutation.length() > 0)
        {
            // Removes every case-sensitive occurrence of the salutation, then one leading comma or
            // period. For example, "Dr. John Smith" with "Dr" gives "John Smith".
            sResult = sResult.replace(sSalutation,"").trim();
            if(sResult.startsWith(",") || sResult.startsWith(".")) {
                sResult = sResult.substring(1).trim();
            }
            // One trailing comma or period is dropped, such as one left when the salutation
            // followed the name.
            if(sResult.endsWith(",") || sResult.endsWith(".")) {
                sResult = sResult.substring(0, sResult.length() - 1);
            }
        }

        return sResult;
    }

    /**
     * @return true if we should support sync group to category and vice-versa
     */
    protected boolean isGroupSupported() {
        // Groups need both the group-to-category setting and an SDK version above 4.
        boolean bResult = true;

        if(m_bSyncGroupToCategory == false) {
            bResult = false;
        }
        else {
            if(App.GetSdkVersion() <= 4) {
                bResult = false;
            }
        }

        return bResult;
    }

    /**
     * @return true if any of the categories have an account set.
     */
    protected boolean isAnyCategoryAccountSet() {
        boolean bResult = false;

        String sDefaultAccountName = null;
        String sDefaultAccountType = null;
        String sDefaultContactInfo = App.DB.getPrefStr("accountContactDefault",null);
        if(sDefaultContactInfo != null && sDefaultContactInfo.length() > 0) {
            // The preference is stored as "accountName;accountType". With fewer than two parts,
            // both defaults stay null and no category can match them.
            String[] arrayDefaultAccountInfo = sDefaultContactInfo.split(";");
            if(arrayDefaultAccountInfo != null && arrayDefaultAccountInfo.length >= 2) {
                sDefaultAccountName = arrayDefaultAccountInfo[0];
                sDefaultAccountType = arrayDefaultAccountInfo[1];
            }
        }

        // Get all categories that have an account type
        Cursor cursorCategories = App.DB.getCategoryCursor("length(accountType)>0", null);
        if(cursorCategories != null) {
            boolean bHasRecord = cursorCategories.moveToFirst();
            while(bHasRecord) {
                String sAccountType = cursorCategories.getString(3);
                String sAccountName = cursorCategories.getString(4);

                // Categories whose account name is "-" are skipped. Any other category whose
                // account differs from the default returns true at once. With no default stored,
                // every category that has an account counts.
                if(sAccountType != null && sAccountName != null && sAccountName.equalsIgnoreCase("-") == false) {
                    if(sAccountType.equalsIgnoreCase(sDefaultAccountType) &&
                            sAccountName.equalsIgnoreCase(sDefaultAccountName))
                    {
                        bHasRecord = cursorCategories.moveToNext();
                        continue;
                    }
                    // If we get here then we found a category that is not set to default, so return true
                    bResult = true;
                    break;
                }

                bHasRecord = cursorCategories.moveToNext();
            }
            cursorCategories.close();
        }

        return bResult;
    }


    /**
     * Returns the contact group info supported by the device
     * @param context Activity context
     * @return array of groups or null if groups not supported
     */
    public static ArrayList<ContactsSync.ContactGroup> getContactGroups(Context context) {
        final String METHOD = "getContactGroups()";
        ArrayList<ContactsSync.ContactGroup> arrayGroups = new ArrayList<ContactsSync.ContactGroup>();

        if(context != null) {
            try {
                Cursor cursorContactGroups = context.getContentResolver().query(
                        Uri.parse("content://contacts/groups"),
                        new String[] { "name", "_id", "system_id" }, null, null, null);
                if (cursorContactGroups != null) {
                    boolean bHasRecord = cursorContactGroups.moveToFirst();
                    while (bHasRecord) {
                        ContactsSync.ContactGroup group = new ContactsSync.ContactGroup();
                        group.m_sName = cursorContactGroups.getString(0);
                        group.m_lID = cursorContactGroups.getLong(1);
                        arrayGroups.add(group);
                        bHasRecord = cursorContactGroups.moveToNext();
                    }
                    cursorContactGroups.close();
                }

            } catch (Exception e) {
                Log.e("ContactsSync16", METHOD, e);
            }
        }

        // An empty list is turned into null. A missing context, a query error and a device with no
        // groups all return null.
        if(arrayGroups.size() == 0) {
            arrayGroups = null;
        }

        return arrayGroups;
    }

    /**
     * @return true if the device allows setting the aggregation mode
     */
    public static boolean canSetAggregationMode() {
        boolean bResult = true;

        // The aggregation mode can be set on every device except the one matched by
        // App.isMyTouch4G().
        if(App.isMyTouch4G()) {
            bResult = false;
        }

        return bResult;
    }

    /**
     *
     * <HTCDATA>0</HTCDATA>+15557654321<HTCDATA>0</HTCDATA>
     * @param sGivenPhoneNumber Phone number that may have the <HTCDATA> tag appended
     * @return The phone number with the <HTCDATA> tag removed
     */
    public static String removeHTCTag(String sGivenPhoneNumber) {
        // Strips every complete <HTCDATA>...</HTCDATA> block, matching the tag in any letter case.
        // The text outside the tags keeps its own case. For example,
        // "<HTCDATA>0</HTCDATA>+15557654321<HTCDATA>0</HTCDATA>" becomes "+15557654321". A null or
        // empty number is returned as is.
        String sResult = sGivenPhoneNumber;

        if(sGivenPhoneNumber != null && sGivenPhoneNumber.length() > 0) {
            String sOriginal = sGivenPhoneNumber;
            sGivenPhoneNumber = sResult.toUpperCase();

            while(true) {
                int nTagStart = sGivenPhoneNumber.indexOf("<HTCDATA>");
                if(nTagStart < 0) {
                    break;
                }

                int nTagEnd = sGivenPhoneNumber.indexOf("</HTCDATA>", nTagStart);
                // An opening tag with no closing tag stops the loop. Tags already removed stay
                // removed, and the unclosed tag and everything after it are kept.
                if(nTagEnd < 0) {
                    sResult = sOriginal;
                    break;
                }

                // Indexes are found in the uppercase copy but cut from sOriginal, so the case of
                // the surviving text is kept. 10 is the length of "</HTCDATA>".
                sResult = sOriginal.substring(0, nTagStart) + sOriginal.substring(nTagEnd + 10);
                sOriginal = sResult;
                sGivenPhoneNumber = sOriginal.toUpperCase();
            }
        }

        return sResult;
    }

    /**
     * Returns the call info for the last call to the specified number
     * @param context	The context of the caller. Usually an activity.
     * @param sNumber	A string containing the number to search for
     * @return Call info
     */
    public static ContactsSync.CallInfo getLastCallInfo(Context context, String sNumber) {
        final String METHOD = "getLastCallInfo";
        ContactsSync.CallInfo callInfo = new ContactsSync.CallInfo();
        long lLastTime = 0;
        int nDurationSeconds = -1;

        try {
            String[] sExtra = new String[1];
            String sPhoneNumbers = "";

            // Strip all the extra chars from the phone number
            int nLength = sNumber.length();
            // Keeps only the digits, so "(555) 765-4321" is looked up as "5557654321". The query
            // compares the number column exactly.
            for(int i = 0; i < nLength; i++) {
                if(sNumber.charAt(i) >= '0' && sNumber.charAt(i) <= '9') {
                    sPhoneNumbers = sPhoneNumbers + sNumber.charAt(i);
                }
            }
            sExtra[0] = sPhoneNumbers;
            Cursor cursorCalls = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[] { "number", "date", "duration" },  // fields
                    "number=?",
                    sExtra,
                    "date DESC");
            if(cursorCalls != null) {
                if(cursorCalls.moveToFirst()) {
                    nDurationSeconds = cursorCalls.getInt(2);
                    lLastTime = cursorCalls.getLong(1);
                }
                cursorCalls.close();
            }
            Log.d("ContactsSync16",METHOD + "(" + sNumber + ") " + nDurationSeconds + " seconds");
        }
        catch(Exception ex) {
            Log.e("ContactsSync16",METHOD + "(" + sNumber + ")",ex);
        }

        // With no matching call, or on any error including a null number, the result holds a
        // duration of -1 and a time of 0.
        callInfo.Number = sNumber;
        callInfo.DurationSeconds = nDurationSeconds;
        callInfo.Time = lLastTime;
        return callInfo;
    }

    @Override
    public long getAndroidCount(String sAccountName, String sAccountType) {
        // The account arguments are ignored. This API counts all contacts through the no-argument
        // overload.
        return getAndroidCount();
    }

    /**
     * Returns a list of the accounts
     * @param context Activity context
     * @return account info or null if account management not supported
     */
    public static ContactsSync.ClxAccount[] getAccounts(Context context) {
        // N/A for this API
        return null;
    }

    private void logAccounts() {
        // N/A for this API
    }

    /**
     * Adds a new contact group
     * @param sNewName Name of the group to add
     * @param cr Content resolver to insert with
     * @return the new group id or 0 on failure
     */
    public static long addGroup(String sNewName, ContentResolver cr) {
        final String METHOD = "addGroup";
        final String[] GROUP_FIELDS = {
                "name",
                "_id",
                "system_id"};
        final int NAME              = 0;
        Uri contactUri              = Uri.parse("content://contacts/groups");
        long lID                    = 0;
        ContentValues values        = new ContentValues();

        values.clear();
        values.put(GROUP_FIELDS[NAME],sNewName);
        Uri uri = cr.insert(contactUri, values);
        if(uri != null) {
            String sID = uri.getLastPathSegment();
            if(sID != null) {
                // A last path segment that is not numeric throws NumberFormatException to the
                // caller. A null URI or segment returns 0.
                lID = Long.parseLong(sID);
                Log.d("ContactsSync16",METHOD + "(" + sNewName + ") id = " + lID);
            }
            else {
                Log.d("ContactsSync16",METHOD + "(" + sNewName + ") failed! (2)");
            }
        }
        else {
            Log.d("ContactsSync16",METHOD + "(" + sNewName + ") failed!");
        }

        return lID;
    }

    public static long getDJOIdFromDataID(Context context, long lDataID) {
        // N/A for this API
        return 0;
    }

    private String lookupGroupName(long lId) {
        // N/A for this API
        return null;
    }

    /**
     * Returns the name of the default contact category
     * @return Category name or null if none found
     */
    public static String getDefaultCategory() {
        final String METHOD = "getDefaultCategory()";
        String sDefaultCategory = null;

        String sDefaultAccountName = null;
        String sDefaultAccountType = null;

        String sDefaultContactInfo = App.DB.getPrefStr("accountContactDefault",null);
        if(sDefaultContactInfo != null && sDefaultContactInfo.length() > 0) {
            String[] arrayDefaultAccountInfo = sDefaultContactInfo.split(";");
            if(arrayDefaultAccountInfo != null && arrayDefaultAccountInfo.length >= 2) {
                sDefaultAccountName = arrayDefaultAccountInfo[0];
                sDefaultAccountType = arrayDefaultAccountInfo[1];
            }
        }

        // Special code 100 marks the category checked first. The fallback search below runs only
        // when that category is missing or has both account name and type set to "-".
        Cursor cursorCategory = App.DB.getCategoryBySpecialCode(100);
        boolean bCategoryExists = false;
        if(cursorCategory != null) {
            if(cursorCategory.moveToFirst()) {
                String sAccountName = cursorCategory.getString(4);
                String sAccountType = cursorCategory.getString(3);

                if(sAccountName == null || sAccountName.equals("-") == false ||
                        sAccountType == null || sAccountType.equals("-") == false)
                {
                    bCategoryExists = true;
                }
            }
            cursorCategory.close();
        }

        if(bCategoryExists == false) {
            if(sDefaultAccountName != null && sDefaultAccountType != null) {
                Cursor categoryCursor = App.DB.getCategoryCursor(0, null, true);
                if(categoryCursor != null) {
                    boolean bHasRecord = categoryCursor.moveToFirst();
                    while (bHasRecord) {
                        String sCategoryName = categoryCursor.getString(1);
                        String sAccountName = categoryCursor.getString(4);
                        String sAccountType = categoryCursor.getString(3);
                        int nSpecialCode = categoryCursor.getInt(5);

                        // Picks the first category other than code 100 whose account matches the
                        // stored default. A blank account name is accepted for any name and type.
                        if(sAccountName != null && (sDefaultAccountName.equals(sAccountName) || sAccountName.length() == 0) &&
                                sAccountType != null && (sDefaultAccountType.equals(sAccountType) || sAccountName.length() == 0) &&
                                nSpecialCode != 100)
                        {
                            sDefaultCategory = sCategoryName;
                            break;
                        }

                        bHasRecord = categoryCursor.moveToNext();
                    }

                    categoryCursor.close();
                }
            }
        }

        Log.d("ContactsSync16", METHOD + " returning " + sDefaultCategory);

        return sDefaultCategory;
    }

    /**
     * This will remove any values that are null or blank.
     *
     * @param cv    ContentValue list of values to send to the Android database
     */
    protected void removeBlankValues(ContentValues cv) {
        // Keys are collected first and removed afterwards, so the value set is not modified while
        // it is being iterated.
        ArrayList<String> arrayEmptyKeys = new ArrayList<String>();

        // Find any values that are either null or blank
        Set<Map.Entry<String, Object>> setKeys = cv.valueSet();
        Iterator<Map.Entry<String, Object>> iteratorKeys = null;
        if (setKeys != null) {
            iteratorKeys = setKeys.iterator();
        }
        if (iteratorKeys != null) {
            while (iteratorKeys.hasNext() == true) {
                Map.Entry<String, Object> entry = iteratorKeys.next();
                if(entry != null) {
                    Object valueObject = entry.getValue();
                    if(valueObject == null) {
                        String sKey = entry.getKey();
                        arrayEmptyKeys.add(sKey);
                    }
                    else if(valueObject instanceof String) {
                        String sValue = (String)valueObject;

                        if(sValue.length() == 0) {
                            String sKey = entry.getKey();
                            arrayEmptyKeys.add(sKey);
                        }
                    }
                }
            }
        }

        // Remove the empty values from the content values
        int nSize = arrayEmptyKeys.size();
        for(int i = 0; i < nSize; i++) {
            String sKey = arrayEmptyKeys.get(i);
            cv.remove(sKey);
        }
    }

    // If a pause was requested, sleep for the requested time with all transactions ended.
    protected void checkPause() {
        // Pause the sync if required
        try {
            // Only a positive pause time set through pauseSync() takes effect. It is reset to 0
            // after sleeping, so each request pauses once.
            if(m_lPauseTime > 0) {
                Log.d("ContactsSync16","Pausing");

                // end all outstanding transactions
                boolean bInTransaction = true;
                // Counts how deeply transactions were nested so the same number can be reopened
                // after the sleep.
                int nCloseCount = 0;
                while(bInTransaction == true) {
                    if(App.DB.inTransaction() == true) {
                        nCloseCount++;
                        App.DB.endTransaction();
                        Log.d("ContactsSync16","Ending transaction");
                    }
                    else {
                        break;
                    }
                }

                Thread.sleep(m_lPauseTime);
                m_lPauseTime = 0;

                // Re-open the db transactions
                for(int i = 0; i < nCloseCount; i++) {
                    App.DB.beginTransaction();
                }

                Log.d("ContactsSync16","Unpausing");
            }
        }
        catch(InterruptedException ie) {
            Log.e("ContactsSync16","checkPause()",ie);
        }
    }

    public static boolean IsAnyCategorySyncable() {
        boolean bResult = false;

        // We only care if there are categories that will sync.
        String selection = "(accountType IS NULL OR accountType!=?) AND isContact=?";
        String[] selectArgs = {"-", "1"};
        Cursor cursorCategories = App.DB.getCategoryCursor(1, selection, selectArgs, "specialCode DESC, clxcategory COLLATE NOCASE", false, true);
        if(cursorCategories != null) {
            if(cursorCategories.getCount() > 0) {
                bResult = true;
            }
            cursorCategories.close();
        }

        return bResult;
    }

    @Override
    public ArrayList<ContentValues> getAutocompleteInfo(String sNameStartsWith) {
        return null;
    }

    @Override
    public void pauseSync(long lPauseTime) {
        // A pause requested while no sync is running is dropped. A pending pause is only taken at
        // the next checkPause() call.
        if(m_bSyncing) {
            m_lPauseTime = lPauseTime;
        }
    }

    /**
     * Result of sync
     * @return true if the sync succeeded.
     */
    @Override
    public boolean getSyncResult() {
        return SYNCRESULT_RESULT;
    }

    @Override
    public boolean getSyncResultNoCategoriesSyncable() {
        return SYNCRESULT_NO_CATEGORIES_SYNCABLE;
    }

    @Override
    public boolean getSyncResultPurged() {
        return SYNCRESULT_PURGED;
    }

    @Override
    public void setSyncCallback(ContactsSync.SyncCallback callback) {
        mSyncCallback = callback;
    }

    @Override
    public boolean commitAndroidChanges() {
        // N/A for this API
        return true;
    }

    @Override
    public void setSyncResult(boolean syncResult) {
        // The result flags are public fields, so these setters and direct writes both change what
        // the getters return.
        SYNCRESULT_RESULT = syncResult;
    }

    @Override
    public void setSyncResultNoCategoriesSyncable(boolean syncResult) {
        SYNCRESULT_NO_CATEGORIES_SYNCABLE = syncResult;
    }

    @Override
    public void setSyncResultPurged(boolean syncResult) {
        SYNCRESULT_PURGED = syncResult;
    }

}
