package com.zaldanix.clusbsync;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class ContactsSync20 implements ContactsSyncInterface {
    private Context mContext = null;
    private ContentResolver mContent = null;
    private long m_lSystemGroupContactsID = 0L;
    private Hashtable<String, String> m_hashSyncableAccounts = null;
    private String m_sAccountName = null;
    private String m_sAccountType = null;
    private String m_sDefaultAccountName = null;
    private String m_sDefaultAccountType = null;
    private Hashtable<String, Boolean> m_hashAndroidFields = null;
    private String[] m_sDefaultAccount;
    private String[][] m_sAccountEntries;
    private String m_sMotorolaAccountName;
    private String m_sMotorolaAccountType;

    /**
     * Runs only when the syncGroupToCategory preference is 1. For each category tied to an
     * account, creates a contacts group with the category title if that account has no group of
     * that title. Any exception is logged and swallowed.
     */
    public static void createAllContactGroups(Context context) {
        try {
            Log.d("ContactsSync20", "createAllContactGroups() START");
            if (App.getPrefLong("syncGroupToCategory", 0L) == 1) {
                if (App.DB != null) {
                    String sAccountName = null;
                    String sAccountType = null;
                    String sContent = App.DB.getPrefStr("accountContactDefault", null);
                    if (sContent == null || sContent.length() <= 0) {
                        ArrayList<AndroidAccount> accountList = getContactAccounts(context, true);
                        int nIndex = getDefaultContactAccount(context, accountList);
                        if (nIndex >= 0) {
                            sAccountType = accountList.get(nIndex).m_sAccountType;
                            sAccountName = accountList.get(nIndex).m_sAccountName;
                        }
                    } else {
                        // The preference is stored as "type;name". Anything that does not split
                        // into exactly two parts leaves both values null.
                        String[] sData = sContent.split(";");
                        if (sData == null || sData.length != 2) {
                            sAccountName = null;
                            sAccountType = null;
                        } else {
                            sAccountType = sData[0];
                            sAccountName = sData[1];
                            sAccountType.equalsIgnoreCase("com.google");
                        }
                    }
                    ArrayList<ContactsSync.ContactGroup> groups = getContactGroups(context, null, null);
                    HashMap<String, ContactsSync.ContactGroup> map = null;
                    if (groups != null) {
                        map = new HashMap();
                        int nSize = groups.size();
                        for (int i = 0; i < nSize; i++) {
                            ContactsSync.ContactGroup group = groups.get(i);
                            // Key is "title-accountName-accountType" upper-cased, or "title--"
                            // when either account part is null. Example: group "Family" in account
                            // "a" of type "com.google" gives "FAMILY-A-COM.GOOGLE". It must be
                            // built the same way as the key below for the lookup to match.
                            String sKey = group.m_sAccountName == null || group.m_sAccountType == null ? group.m_sName + "-" + "-" : group.m_sName + "-" + group.m_sAccountName + "-" + group.m_sAccountType;
                            map.put(sKey.toUpperCase(), group);
                        }
                    }
                    if (map != null) {
                        Cursor cc = App.DB.getCategoryCursor(1, null);
                        if (cc != null) {
                            boolean bNext = cc.moveToFirst();
                            while (bNext) {
                                String sGroupName = cc.getString(1);
                                String sCategoryAccountName = cc.getString(3);
                                String sCategoryAccountType = cc.getString(4);
                                // Categories whose account name and type are both "-" are not
                                // bound to an account and get no group.
                                if (sCategoryAccountName == null || !sCategoryAccountName.equalsIgnoreCase("-") || sCategoryAccountType == null || !sCategoryAccountType.equalsIgnoreCase("-")) {
                                    // An empty category account name means the default account.
                                    // The type is replaced along with it, even if the row has one.
                                    if (sCategoryAccountName == null || sCategoryAccountName.length() == 0) {
                                        sCategoryAccountName = sAccountName;
                                        sCategoryAccountType = sAccountType;
                                    }
                                    // Same key form as the group map, so a category matches an
                                    // existing group by title and account, ignoring case.
                                    String sKey2 = sCategoryAccountName == null || sCategoryAccountType == null ? sGroupName + "-" + "-" : sGroupName + "-" + sCategoryAccountName + "-" + sCategoryAccountType;
                                    // Groups are only created for com.google accounts or when the
                                    // account type is unknown (null).
                                    if (map.get(sKey2.toUpperCase()) == null && (sCategoryAccountType == null || sCategoryAccountType.equalsIgnoreCase("com.google"))) {
                                        addGroup(sGroupName, context.getContentResolver(), sCategoryAccountName, sCategoryAccountType);
                                    }
                                }
                                bNext = cc.moveToNext();
                            }
                            cc.close();
                        }
                    }
                }
            } else {
                Log.d("ContactsSync20", "Group sync disabled, skipping group creation");
            }
            Log.d("ContactsSync20", "createAllContactGroups() END");
        } catch (Exception e) {
            Log.e("ContactsSync20", "createAllContactGroups()", e);
        }
    }

    /**
     * Aggregation mode can not be set on the myTouch 4G.
     */
    public static boolean canSetAggregationMode() {
        return !App.isMyTouch4G();
    }

    /**
     * Checks whether a column exists for a content URI. The key is the URI string plus the column
     * name, upper-cased. The map is built on first use and rebuilt on any call that finds it
     * empty.
     */
    protected boolean isField(Uri URI, String sFieldName) {
        if (this.m_hashAndroidFields == null || this.m_hashAndroidFields.size() == 0) {
            buildFieldMap();
        }
        if (this.m_hashAndroidFields != null) {
            return this.m_hashAndroidFields.containsKey((URI.toString() + sFieldName).toUpperCase());
        }
        return false;
    }

    protected void buildFieldMap() {
        this.m_hashAndroidFields = new Hashtable<>();
        buildFieldMap(ContactsContract.RawContacts.CONTENT_URI);
        buildFieldMap(ContactsContract.Data.CONTENT_URI);
    }

    /**
     * Reads only column names. It asks for the single row _id=1, and if that query throws, queries
     * the whole table instead. The column set comes from the cursor whether or not any row
     * matched.
     */
    protected void buildFieldMap(Uri URI) {
        Cursor c = null;
        try {
            String where = "_id=?";
            String[] whereArgs = {"1"};
            c = this.mContent.query(URI, null, where, whereArgs, null);
        } catch (Exception e) {
            c = null;
        }
        Cursor c2 = null;
        try {
            if (c == null) {
                c = this.mContent.query(URI, null, null, null, null);
            }
            if (c != null) {
                int column_count = c.getColumnCount();
                for (int i = 0; i < column_count; i++) {
                    String sFieldName = c.getColumnName(i);
                    this.m_hashAndroidFields.put((URI.toString() + sFieldName).toUpperCase(), true);
                }
                c.close();
            } else {
                c2 = null;
            }
            c = c2;
        } catch (Exception e) {
            Log.e("ContactsSync20", "buildFieldMap()", e);
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Groups with a null or empty account type are either moved to the default account, or deleted
     * when that account already has a group with the same title. msg records the current step so a
     * logged failure shows where it stopped.
     */
    public static void fixNoAccountRecords(Context context) {
        String msg = null;
        try {
            Log.d("ContactsSync20", "fixNoAccountRecords() START");
            if (App.DB != null) {
                String sAccountName = null;
                String sAccountType = null;
                msg = "Retrieving default account name/type";
                String sContent = App.DB.getPrefStr("accountContactDefault", null);
                if (sContent == null || sContent.length() <= 0) {
                    ArrayList<AndroidAccount> accountList = getContactAccounts(context, true);
                    int nIndex = getDefaultContactAccount(context, accountList);
                    if (nIndex >= 0) {
                        sAccountType = accountList.get(nIndex).m_sAccountType;
                        sAccountName = accountList.get(nIndex).m_sAccountName;
                    }
                } else {
                    String[] sData = sContent.split(";");
                    if (sData == null || sData.length != 2) {
                        sAccountName = null;
                        sAccountType = null;
                    } else {
                        sAccountType = sData[0];
                        sAccountName = sData[1];
                        sAccountType.equalsIgnoreCase("com.google");
                    }
                }
                ContentValues values = new ContentValues();
                values.put("account_name", sAccountName);
                values.put("account_type", sAccountType);
                ContentResolver resolver = context.getContentResolver();
                HashMap<String, ContactsSync.ContactGroup> map = null;
                msg = "Building existing group list";
                ArrayList<ContactsSync.ContactGroup> groups2 = getContactGroups(context, null, null);
                if (groups2 != null) {
                    map = new HashMap();
                    int nSize = groups2.size();
                    for (int i = 0; i < nSize; i++) {
                        ContactsSync.ContactGroup group = groups2.get(i);
                        String sKey = group.m_sAccountName == null || group.m_sAccountType == null ? group.m_sName + "-" + "-" : group.m_sName + "-" + group.m_sAccountName + "-" + group.m_sAccountType;
                        map.put(sKey.toUpperCase(), group);
                    }
                }
                Uri URI = ContactsContract.Groups.CONTENT_URI;
                String[] projection = {"_id", "account_name", "account_type", "title"};
                String whereGroup = "deleted=?";
                String[] whereGroupArgs = {"0"};
                msg = "Determing which groups to update/delete";
                // Groups without an account type are moved to the default account,
                // or deleted when that account already has a group with the same title
                ArrayList<Long> lDeleteIDList = new ArrayList();
                ArrayList<Long> lUpdateIDList = new ArrayList();
                // IDs are collected first and changed only after the cursor is closed, so deletes
                // and updates never touch rows still being read.
                Cursor cG = resolver.query(URI, projection, whereGroup, whereGroupArgs, null);
                if (cG != null) {
                    boolean bNext = cG.moveToFirst();
                    while (bNext) {
                        long lID = cG.getLong(0);
                        String sGroupAccountName = cG.getString(1);
                        String sGroupAccountType = cG.getString(2);
                        String sTitle = cG.getString(3);
                        if (sGroupAccountType == null || sGroupAccountType.length() == 0) {
                            if (map.containsKey((sTitle + "-" + sAccountName + "-" + sAccountType).toUpperCase())) {
                                lDeleteIDList.add(lID);
                            } else {
                                lUpdateIDList.add(lID);
                            }
                        }
                        bNext = cG.moveToNext();
                    }
                    cG.close();
                }
                msg = "Deleting groups";
                int nSizeID = lDeleteIDList.size();
                for (int i2 = 0; i2 < nSizeID; i2++) {
                    String[] idWhere = {Long.toString(lDeleteIDList.get(i2))};
                    resolver.delete(ContactsContract.Groups.CONTENT_URI, "_id=?", idWhere);
                }
                msg = "Updating groups";
                int nSizeID2 = lUpdateIDList.size();
                for (int i3 = 0; i3 < nSizeID2; i3++) {
                    String[] idWhere2 = {Long.toString(lUpdateIDList.get(i3))};
                    resolver.update(ContactsContract.Groups.CONTENT_URI, values, "_id=?", idWhere2);
                }
                // On these devices only, raw contacts whose account name and type are both empty
                // strings are deleted.
                if (App.isDroidX() || App.isDroid2() || App.isDroidPro()) {
                    msg = "Deleting contacts";
                    String[] idWhere3 = {"", ""};
                    resolver.delete(ContactsContract.RawContacts.CONTENT_URI, "account_name=? AND account_type=?", idWhere3);
                }
            }
        } catch (Exception e) {
            Log.e("ContactsSync20", "fixNoAccountRecords() (" + msg + ")", e);
        }
        Log.d("ContactsSync20", "fixNoAccountRecords() END");
    }

    /**
     * Removes every <HTCDATA>...</HTCDATA> block, tags included, matching the tags in any case.
     * Example: "a<htcdata>x</htcdata>b" gives "ab". An opening tag with no closing tag after it
     * ends the loop, and the text is returned as it stands at that point, with earlier closed
     * blocks already removed.
     */
    public static String removeHTCTag(String sSource) {
        if (sSource != null && sSource.length() > 0) {
            String sUpper = sSource.toUpperCase();
            int nStart = sUpper.indexOf("<HTCDATA>");
            while (nStart >= 0) {
                int nEnd = sUpper.indexOf("</HTCDATA>", nStart);
                if (nEnd < 0) {
                    return sSource;
                }
                sSource = sSource.substring(0, nStart) + sSource.substring(nEnd + "</HTCDATA>".length());
                sUpper = sSource.toUpperCase();
                nStart = sUpper.indexOf("<HTCDATA>");
            }
        }
        return sSource;
    }

    /**
     * Builds a map from lower-cased "name;type" to a category title. The default account maps to
     * "-". Because it is put first and later rows only add keys that are missing, a category bound
     * to the default account never replaces the "-". Categories whose account type is "-" are
     * skipped.
     */
    protected void initializeSyncableAccounts() {
        this.m_hashSyncableAccounts = new Hashtable<>();
        String sContent = App.DB.getPrefStr("accountContactDefault", null);
        if (sContent == null || sContent.length() == 0) {
            sContent = this.m_sAccountType + ";" + this.m_sAccountName;
        }
        if (sContent != null && sContent.length() > 0) {
            String[] sData = sContent.split(";");
            String sDefaultAccountType = null;
            String sDefaultAccountName = null;
            if (sData != null && sData.length >= 2) {
                sDefaultAccountType = sData[0];
                sDefaultAccountName = sData[1];
            }
            // The preference stores "type;name", but syncable keys are "name;type" in lower case.
            // Example: "com.google;Work" gives the key "work;com.google".
            String sKey = (sDefaultAccountName + ";" + sDefaultAccountType).toLowerCase();
            this.m_hashSyncableAccounts.put(sKey, "-");
        }
        Cursor cC = App.DB.getCategoryCursor("length(accountType)>0", null);
        if (cC != null) {
            boolean bNext = cC.moveToFirst();
            while (bNext) {
                String sAccountName = cC.getString(3);
                String sAccountType = cC.getString(4);
                String sCategory = cC.getString(1);
                int nCollapsed = cC.getInt(5);
                if (!sAccountType.equalsIgnoreCase("-")) {
                    String sKey2 = (sAccountName + ";" + sAccountType).toLowerCase();
                    if (!this.m_hashSyncableAccounts.containsKey(sKey2)) {
                        this.m_hashSyncableAccounts.put(sKey2, sCategory);
                    }
                }
                bNext = cC.moveToNext();
            }
            cC.close();
        }
    }

    /**
     * Null or empty name or type is never syncable. Otherwise the match ignores case, using the
     * same "name;type" key.
     */
    protected boolean isAccountSyncable(String sAccountName, String sAccountType) {
        if (sAccountName == null || sAccountType == null || sAccountName.length() <= 0 || sAccountType.length() <= 0) {
            return false;
        }
        if (this.m_hashSyncableAccounts == null) {
            initializeSyncableAccounts();
        }
        String sKey = (sAccountName + ";" + sAccountType).toLowerCase();
        return this.m_hashSyncableAccounts.containsKey(sKey);
    }

    /**
     * Turns the lower-cased map keys back into {type, name} pairs. The case of each pair is
     * restored from the device's contact accounts wherever both name and type match ignoring case.
     * Entries follow Hashtable iteration order, not insertion order.
     */
    protected void initializeAccountsArray() {
        if (this.m_hashSyncableAccounts == null) {
            initializeSyncableAccounts();
        }
        if (this.m_hashSyncableAccounts != null) {
            this.m_sAccountEntries = new String[this.m_hashSyncableAccounts.size()][];
            int nIndex = 0;
            for (Map.Entry<String, String> pairs : this.m_hashSyncableAccounts.entrySet()) {
                // Keys are "name;type", so index 0 is the name and index 1 the type. The stored
                // array puts the type first.
                String[] sData = pairs.getKey().split(";");
                String sAccountName = sData[0];
                String sAccountType = sData[1];
                this.m_sAccountEntries[nIndex] = new String[2];
                this.m_sAccountEntries[nIndex][0] = sAccountType;
                this.m_sAccountEntries[nIndex][1] = sAccountName;
                nIndex++;
            }
        }
        ArrayList<AndroidAccount> contactAccounts = getContactAccounts(this.mContext);
        int nSize = this.m_sAccountEntries.length;
        for (int i = 0; i < nSize; i++) {
            for (AndroidAccount account : contactAccounts) {
                if (account.m_sAccountName != null && account.m_sAccountType != null && account.m_sAccountName.equalsIgnoreCase(this.m_sAccountEntries[i][1]) && account.m_sAccountType.equalsIgnoreCase(this.m_sAccountEntries[i][0])) {
                    this.m_sAccountEntries[i][1] = account.m_sAccountName;
                    this.m_sAccountEntries[i][0] = account.m_sAccountType;
                }
            }
        }
    }

    /**
     * Returns the category title bound to the account. It returns null for the default account
     * (stored as "-"), for an unknown account, or for empty input.
     */
    protected String getCategoryForAccount(String sAccountName, String sAccountType) {
        String sCategory;
        if (sAccountName == null || sAccountType == null || sAccountName.length() <= 0 || sAccountType.length() <= 0) {
            return null;
        }
        if (this.m_hashSyncableAccounts == null) {
            initializeSyncableAccounts();
        }
        String sKey = (sAccountName + ";" + sAccountType).toLowerCase();
        String sCategory2 = this.m_hashSyncableAccounts.get(sKey);
        if (sCategory2 == null || !sCategory2.equalsIgnoreCase("-")) {
            sCategory = sCategory2;
        } else {
            sCategory = null;
        }
        return sCategory;
    }

    /**
     * Each entry is "accountName\taccountType\tprefKey". Each pref is set to 1 when that account
     * holds at least one raw contact, and to 0 otherwise.
     */
    public static void checkForPhoneAccount(Context c) {
        ArrayList<String> arrAccounts = new ArrayList<>();
        Log.d("ContactsSync20", "checkForPhoneAccount() START");
        if (App.DB != null) {
            Uri URI = ContactsContract.RawContacts.CONTENT_URI;
            String[] projectionId = {"_id"};
            arrAccounts.add("vnd.sec.contact.phone\tvnd.sec.contact.phone\tphoneAccountSamsung");
            arrAccounts.add("pcsc\tcom.htc.android.pcsc\tphoneAccountHTC");
            arrAccounts.add("\t\tphoneAccountESI");
            arrAccounts.add("\t\tphoneBlackPhone");
            arrAccounts.add("Phone\tcom.lge.sync\tphoneAccountLGE");
            int nSize = arrAccounts.size();
            boolean bFound = false;
            for (int i = 0; i < nSize; i++) {
                String[] sData = new String[2];
                // split keeps leading empty strings and drops only trailing ones, so
                // "\t\tphoneAccountESI" gives ["", "", "phoneAccountESI"]. Those entries therefore
                // query raw contacts whose account name and type are both empty strings.
                String[] sData2 = arrAccounts.get(i).split("\t");
                sData[0] = sData2[0];
                sData[1] = sData2[1];
                String sSetting = sData2[2];
                Cursor cR = c.getContentResolver().query(URI, projectionId, "account_name=? AND account_type=?", sData, null);
                if (cR != null) {
                    Log.d("ContactsSync20", "Records in account: " + sData[0] + "(" + sData[1] + ") = " + cR.getCount());
                    if (cR.getCount() > 0) {
                        App.DB.setPrefLong(sSetting, 1L);
                        Log.d("ContactsSync20", "Phone Account Exists: " + sSetting);
                        bFound = true;
                    } else {
                        App.DB.setPrefLong(sSetting, 0L);
                    }
                    cR.close();
                }
            }
            // Model-based fallback when no listed account has records. It only ever sets a pref to
            // 1 and never clears one.
            if (!bFound) {
                String sModel = Build.MODEL.toUpperCase();
                if (sModel.equalsIgnoreCase("GT-I9000T") || sModel.equalsIgnoreCase("SAMSUNG-SGH-I897") || sModel.contains("T959") || sModel.contains("D700") || sModel.contains("I500") || sModel.contains("I400") || sModel.equalsIgnoreCase("GT-I9000M")) {
                    App.setPrefLong("phoneAccountSamsung", 1L);
                    Log.d("ContactsSync20", "Using old logic for Samsung phone account");
                } else if (sModel.equalsIgnoreCase("ADR6300") || sModel.equalsIgnoreCase("PC36100") || sModel.contains("A8181") || sModel.contains("A8182") || sModel.contains("A8183") || sModel.contains("A9191") || sModel.contains("A9192") || sModel.contains("A9193") || sModel.equalsIgnoreCase("HTC Wildfire") || sModel.equalsIgnoreCase("Desire HD") || sModel.contains("PG06100")) {
                    App.setPrefLong("phoneAccountHTC", 1L);
                    Log.d("ContactsSync20", "Using old logic for HTC phone account");
                } else if (App.isESI()) {
                    App.setPrefLong("phoneAccountESI", 1L);
                    Log.d("ContactsSync20", "Using old logic for ESI phone account");
                } else if (App.isBlackPhone()) {
                    App.setPrefLong("phoneBlackPhone", 1L);
                    Log.d("ContactsSync20", "Using old logic for Blackphone phone account");
                }
            }
            Log.d("ContactsSync20", "checkForPhoneAccount() END");
        }
    }

    /**
     * Returns null when the special category with code 100 is bound to an account. Otherwise it
     * returns the first category in cursor order that belongs to the default account and whose
     * column 5 is not 100.
     */
    public static String getDefaultCategory() {
        String sDefaultCategory = null;
        boolean bSpecialAccount = false;
        String sAccountName = null;
        String sAccountType = null;
        String sContent = App.DB.getPrefStr("accountContactDefault", null);
        if (sContent != null && sContent.length() > 0) {
            String[] sData = sContent.split(";");
            if (sData != null && sData.length >= 2) {
                sAccountType = sData[0];
                sAccountName = sData[1];
            }
        }
        Cursor cSpecial = App.DB.getCategoryBySpecialCode(100);
        if (cSpecial != null) {
            boolean bSpecial = cSpecial.moveToFirst();
            if (bSpecial) {
                String sSyncAccountType = cSpecial.getString(4);
                String sSyncAccountName = cSpecial.getString(3);
                if (sSyncAccountType == null || !sSyncAccountType.equals("-") || sSyncAccountName == null || !sSyncAccountName.equals("-")) {
                    bSpecialAccount = true;
                }
            }
            cSpecial.close();
            // A special category bound to an account leaves no default category
            if (bSpecialAccount) {
                Log.d("ContactsSync20", "getDefaultCategory() returning " + sDefaultCategory);
                return sDefaultCategory;
            }
        }
        if (sAccountType != null && sAccountName != null) {
            Cursor cC = App.DB.getCategoryCursor(0, null, true);
            if (cC != null) {
                boolean bNext = cC.moveToFirst();
                while (true) {
                    if (!bNext) {
                        break;
                    }
                    String sCat = cC.getString(1);
                    String sAccType = cC.getString(4);
                    String sAccName = cC.getString(3);
                    int nCollapsed = cC.getInt(5);
                    // A category with an empty account type matches regardless of name. Rows with
                    // a null type or name never match.
                    if (sAccType != null && (sAccountType.equals(sAccType) || sAccType.length() == 0) && sAccName != null && (sAccountName.equals(sAccName) || sAccType.length() == 0) && nCollapsed != 100) {
                        sDefaultCategory = sCat;
                        break;
                    }
                    bNext = cC.moveToNext();
                }
                cC.close();
            }
        }
        Log.d("ContactsSync20", "getDefaultCategory() returning " + sDefaultCategory);
        return sDefaultCategory;
    }

    /**
     * Reads the default account from "type;name" and requires exactly two parts. Empty parts fall
     * back to this instance's account.
     */
    protected void loadDefaultAccount() {
        String sDefaultAccount = App.DB.getPrefStr("accountContactDefault", null);
        boolean bDefaultAccountType = App.GetSdkVersion() < 9;
        if (sDefaultAccount != null) {
            this.m_sDefaultAccount = sDefaultAccount.split(";");
        }
        if (this.m_sDefaultAccount != null && this.m_sDefaultAccount.length == 2) {
            this.m_sDefaultAccountType = this.m_sDefaultAccount[0];
            this.m_sDefaultAccountName = this.m_sDefaultAccount[1];
        }
        if (this.m_sDefaultAccountType == null || this.m_sDefaultAccountType.length() == 0) {
            this.m_sDefaultAccountType = this.m_sAccountType;
        }
        if (this.m_sDefaultAccountName == null || this.m_sDefaultAccountName.length() == 0) {
            this.m_sDefaultAccountName = this.m_sAccountName;
        }
        findMotorolaAccount();
        if (isMotorolaAccount()) {
            Log.d("ContactsSync20", "Found motorola account " + this.m_sMotorolaAccountName + " [" + this.m_sMotorolaAccountType + "]");
        }
        // Only on SDK below 9, with a com.google default and no system contacts group ID, the
        // default is switched to the account found by findMotorolaAccount.
        if (this.m_sDefaultAccountType != null && this.m_sDefaultAccountType.equalsIgnoreCase("com.google") && this.m_lSystemGroupContactsID == 0 && isMotorolaAccount() && bDefaultAccountType) {
            this.m_sDefaultAccountType = this.m_sMotorolaAccountType;
            this.m_sDefaultAccountName = this.m_sMotorolaAccountName;
            Log.d("ContactsSync20", "Using motorola account instead of one user specified, since google account and no system contact group");
        }
    }
}
