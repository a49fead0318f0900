package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ClSqlDatabase {
    private static HashMap<String, String> sCategoriesHashMap = null;
    private static HashMap<String, String> sContactsHashMap = null;
    public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
    public QueryInfo m_cLastQueryInfo = null;
    protected Hashtable<String, CategoryInfo> m_hashCategoryMap = null;
    
    /**
     * Holds one row of the categories table. The m_bIs* flags default to true, and an
     * m_iColorIndex of -1 means no palette index.
     */
    public static class CategoryInfo {
        public long     m_lID           = 0;
        public String   m_sName         = null;
        public String   m_sAccountName  = null;
        public String   m_sAccountType  = null;
        public int      m_iColor        = 0;
        public int      m_iSpecialCode  = 0;
        public int      m_iColorIndex   = -1; // Index in to the colors array
        public int      m_iColorBorder  = -1;
        public long     m_lModifiedPC   = 0;
        public long     m_lModifiedHH   = 0;
        public long     m_lCalendarId   = 0;
        public boolean  m_bChecked      = false;
        
        public boolean  m_bIsContact    = true;
        public boolean  m_bIsCalendar   = true;
        public boolean  m_bIsTask       = true;
        public boolean  m_bIsMemo       = true;
        public boolean  m_bIsExpense    = true;
        public boolean  m_bIsHistory    = true;
        public boolean  m_bPrivate      = false;
        
        public long     m_lRingtoneID   = 0;
        
        public String   m_sEventAlarmID = null;
        public String   m_sTaskAlarmID  = null;
        
        /**
         * The name serves as the display text, e.g. when the object is shown by an ArrayAdapter.
         */
        @Override
        public String toString() {
            return m_sName;
        }
    }

    //*****************************************************************************************
    //
    // The following section is the main DB object for Contacts
    //
    //*****************************************************************************************

    public void updateContactId(long lAutoID, long lID, long lVersion) {
        ContentValues values = new ContentValues();
        
        try {
            values.put("id", lID);
            values.put("version", lVersion);
            String[] whereArgs = new String[1];
            whereArgs[0] = Long.toString(lAutoID);
            mySqlDatabaseHelper.update("contacts", values, "autoid=?", whereArgs);
        } catch(Exception e) {
            Log.e("ClSqlDatabase", "updateContactId()", e);
        }
    }

    /**
     * Also sets the account columns. The row is matched by autoid, errors are logged and dropped,
     * and no matching row means no change.
     */
    public void updateContactId(long lAutoID, long lID, long lVersion, String sAccountName, String sAccountType) {
        ContentValues values = new ContentValues();
        
        try {
            values.put("id", lID);
            values.put("version", lVersion);
            values.put("androidAccountName", sAccountName);
            values.put("androidAccountType", sAccountType);
            String[] whereArgs = new String[1];
            whereArgs[0] = Long.toString(lAutoID);
            mySqlDatabaseHelper.update("contacts", values, "autoid=?", whereArgs);
        } catch(Exception e) {
            Log.e("ClSqlDatabase", "updateContactId()", e);
        }
    }
    
    public long calculateContactCRC(long lContactID) {
        long lReturn = 0;
        Cursor cContact = null;
        
        try {
            cContact = getContact(lContactID);
            if (cContact != null && cContact.getCount() > 0) {
                cContact.moveToFirst();
                
                int numColumns = cContact.getColumnCount();
                // Columns are skipped by position (14, 17, 18, 101) in the order getContact
                // returns them. Adding or reordering contact columns changes which values are
                // counted. The per-column sums are simply added, so swapping values between two
                // columns leaves the total unchanged. A missing contact gives 0.
                for(int iPos = 0; iPos < numColumns; iPos++) {
                    // Some columns are left out of the CRC
                    if (iPos == 17 || iPos == 18 || iPos == 14 || iPos == 101)
                        continue;
                    
                    String sValue = cContact.getString(iPos);
                    lReturn += calculateCRC(sValue);
                }                   
            }
        } catch(Exception e) {
            Log.e("ClSqlDatabase", "calculateContactCRC()", e);
        }
        
        if (cContact != null)
            cContact.close();
            
        return lReturn;
    }    
    
    /**
     * Get all contacts that match the parameters passed in
     * @param asFields Which fields should be returned in the cursor. Must not be null.
     * @param sSelection Which records to include
     * @param asSelectionArgs Any SQL parameters in sSelection
     * @return
     */
    public Cursor getContacts(String[] asFields, String sSelection, String[] asSelectionArgs) {
        return getContacts(asFields, sSelection, asSelectionArgs, null, null);
    }

    /**
     * Get all contacts that match the parameters passed in
     * @param asFields Which fields should be returned in the cursor. Must not be null.
     * @param sSelection Which records to include
     * @param asSelectionArgs Any SQL parameters in sSelection
     * @param sSort
     * @return
     */
    public Cursor getContacts(String[] asFields, String sSelection, String[] asSelectionArgs, String sSort) {
        return getContacts(asFields, sSelection, asSelectionArgs, sSort, null);
    }

    /**
     * Get all contacts that match the parameters passed in
     * @param asFields Which fields should be returned in the cursor. Must not be null.
     * @param sSelection Which records to include
     * @param asSelectionArgs Any SQL parameters in sSelection
     * @param sSort
     * @param sLimit
     * @return
     */
    public Cursor getContacts(String[] asFields, String sSelection, String[] asSelectionArgs, String sSort, String sLimit) {
        return getContacts(asFields, sSelection, asSelectionArgs, sSort, sLimit, null);
    }
    
    public Cursor getContacts(String[] asFields, String sSelection, String[] asSelectionArgs, String sSort, String sLimit, String sGroupBy) {
        return getContacts(asFields, sSelection, asSelectionArgs, sSort, sLimit, sGroupBy, false);
    }

    /**
     * Get all contacts that match the parameters passed in
     * @param asFields Which fields should be returned in the cursor. Must not be null.
     * @param sSelection Which records to include
     * @param asSelectionArgs Values to replace SQL placeholders in sSelection
     * @param sSort
     * @param sLimit
     * @param sGroupBy
     * @param bJoinCategory Join each contact with its categories
     * @return
     */
    public Cursor getContacts(String[] asFields, String sSelection, String[] asSelectionArgs, String sSort, String sLimit, String sGroupBy, boolean bJoinCategory) {
        SQLiteQueryBuilderHelper builder;
        HashMap<String, String> hashProjectionMap = sContactsHashMap;
        String[] asLocalArgs = asSelectionArgs;
        String sLocalSelection = sSelection;
        String sLocalSort = sSort;
        
        try {
            builder = new SQLiteQueryBuilderHelper(isEncrypted());
            if (bJoinCategory) {
                // Work on a copy so the join-specific column overrides below never land in the
                // shared static contacts map. Without the join, hashProjectionMap is that shared
                // map itself, so aliases added further down remain in it for later calls.
                hashProjectionMap = new HashMap<String, String>();
                hashProjectionMap.putAll(sContactsHashMap);
                hashProjectionMap.put("_id", "contacts.autoid AS _id");
                hashProjectionMap.put("clxcategory", "categories.clxcategory AS clxcategory");
                hashProjectionMap.put("private", "contacts.private AS private");
                hashProjectionMap.put("wirelessID", "contacts.wirelessID AS wirelessID");
                
                if (sSelection != null) {
                    // Some fields are in the query directly but due to the join we must fully qualify that field name
                    sLocalSelection = sSelection.replace("contacts.clxdeleted", "clxdeleted");
                    sLocalSelection = sLocalSelection.replace("clxdeleted", "contacts.clxdeleted");
                    sLocalSelection = sLocalSelection.replace("contacts.clxcategory", "clxcategory");
                    sLocalSelection = sLocalSelection.replace("clxcategory", "contacts.clxcategory");
                    sLocalSelection = sLocalSelection.replace("contacts.private", "private");
                    sLocalSelection = sLocalSelection.replace("private", "contacts.private");
                    sLocalSelection = sLocalSelection.replace("wirelessID", "contacts.wirelessID");
                }
                
                if (sSort != null) {
                    // Unlike the selection, the sort qualifies clxcategory with the categories
                    // table, so a joined result sorts by the category each row was joined to.
                    // autoid and private are pinned to contacts using the same strip-then-qualify
                    // steps.
                    sLocalSort = sSort.replace("categories.clxcategory", "clxcategory");
                    sLocalSort = sLocalSort.replace("clxcategory", "categories.clxcategory");
                    sLocalSort = sLocalSort.replace("contacts.autoid", "autoid");
                    sLocalSort = sLocalSort.replace("autoid", "contacts.autoid");
                    sLocalSort = sLocalSort.replace("contacts.private", "private");
                    sLocalSort = sLocalSort.replace("private", "contacts.private");
                }
                
                // multiCategory is matched as a ';'-delimited list with a leading and a trailing
                // ';'. A value of ";Work;Home;" joins to both the Work and the Home category, so
                // that contact appears once per category. Contacts with an empty or null
                // clxcategory join instead to the category whose specialCode is '100'. SQLite LIKE
                // ignores ASCII case here.
                builder.setTables("contacts" + 
                        " INNER JOIN categories" + 
                        " ON (contacts.multiCategory LIKE ('%;' || categories.clxcategory || ';%')" + 
                            " OR ((contacts.clxcategory='' OR contacts.clxcategory IS NULL) AND categories.specialCode='100'))");
            } else
                builder.setTables("contacts");
            builder.setProjectionMap(hashProjectionMap);
    
            // Deal with any field aliases by appending them to the projection map
            int iFieldCount = asFields.length;
            // Aliased fields are rewritten in the caller's own array. For example, "companyName AS
            // title" becomes "title", and the map gains title -> "companyName AS title". Only the
            // upper-case " AS " separator is recognised. A null asFields ends in the catch below
            // with a null return.
            for(int iPos = 0; iPos < iFieldCount; iPos++) {
                if (asFields[iPos].contains(" AS ")) {
                    String[] asAlias = asFields[iPos].split(" AS ");
                    if (asAlias != null && asAlias.length == 2) {
                        hashProjectionMap.put(asAlias[1], asFields[iPos]);
                        asFields[iPos] = asAlias[1];
                    }
                }
            }
            
            // The default filter that hides deleted rows applies only when no selection is given.
            // A caller's own selection must exclude deleted rows itself.
            if (sLocalSelection == null) {
                sLocalSelection = "clxdeleted=?";
                asLocalArgs = new String[1];
                asLocalArgs[0] = "0";
            }
            
            // Without a caller sort, rows come back in _id order.
            if (sLocalSort == null)
                sLocalSort = "_id ASC";
        } catch(Exception e) {
            Log.e("ClSqlDatabase", "getContacts()", e);
            
            Log.d("ClSqlDatabase", "Fields: " + Utility.arrayToString(asFields));
            Log.d("ClSqlDatabase", "Selection: " + sLocalSelection);
            Log.d("ClSqlDatabase", "SelectionArgs: " + Utility.arrayToString(asLocalArgs));
            Log.d("ClSqlDatabase", "SortOrder: " + sLocalSort);
            Log.d("ClSqlDatabase", "Limit: " + sLimit);
            Log.d("ClSqlDatabase", "GroupBy: " + sGroupBy);
            Log.d("ClSqlDatabase", "JoinCategory: " + bJoinCategory);
            
            return null;
        }
    
        try {
            // This is recorded before the query runs, so it describes the attempted query even
            // when the query throws.
            m_cLastQueryInfo = new QueryInfo("contacts", asFields, sLocalSelection, asLocalArgs, sLocalSort, bJoinCategory);
            return builder.query(mySqlDatabaseHelper, asFields, sLocalSelection, asLocalArgs, sGroupBy, null, sLocalSort, sLimit);
        } catch(Exception e) {
            Log.e("ClSqlDatabase", "getContacts()", e);
            
            Log.d("ClSqlDatabase", "Fields: " + Utility.arrayToString(asFields));
            Log.d("ClSqlDatabase", "Selection: " + sLocalSelection);
            Log.d("ClSqlDatabase", "SelectionArgs: " + Utility.arrayToString(asLocalArgs));
            Log.d("ClSqlDatabase", "SortOrder: " + sLocalSort);
            Log.d("ClSqlDatabase", "Limit: " + sLimit);
            Log.d("ClSqlDatabase", "GroupBy: " + sGroupBy);
            Log.d("ClSqlDatabase", "JoinCategory: " + bJoinCategory);
        }
        
        return null;
    }

    /**
     * Get a cursor from the contacts table containing a unique list of group names.
     * Each row in the cursor will contain the following columns:
     * 1. groupname
     * 2. groupname2
     * 3. _id placeholder for CursorAdapters which must have a column named _id 
     * @param iType Which column to do the select DISTINCT on: 0 = show all, 1 = categories, 2 = city,
     * 3 = city and zip code, 4 = company name, 6 = country, 7 = country and zip code
     * @return
     */
    public Cursor getContactsGroups(long iType) {
        // Rows carry a running counter in _id, not a database id. Any type other than 0–4, 6 or 7
        // (including 5) produces an empty cursor.
        String[] asFields = new String[3];
        String sSelect = null;
        long iPos = 0;
        
        asFields[0] = "groupname";
        asFields[1] = "groupname2";
        asFields[2] = "_id";

        HashMap<String, Boolean> hashGroupNames = new HashMap<String, Boolean>();
        MatrixCursor cGroupNames = new MatrixCursor(asFields);
        
        int iSelectType = (int) iType;
        if (iSelectType == 0)
            cGroupNames.newRow().add("").add(Integer.valueOf(0));
        else if (iSelectType == 1)
            sSelect = "SELECT DISTINCT multiCategory FROM contacts";
        else if (iSelectType == 2)
            sSelect = "SELECT DISTINCT addrCity1 FROM contacts";
        else if (iSelectType == 3)
            sSelect = "SELECT DISTINCT addrCity1, addrZipCode1 FROM contacts";
        else if (iSelectType == 4)
            sSelect = "SELECT DISTINCT companyName FROM contacts";
        else if (iSelectType == 6)
            sSelect = "SELECT DISTINCT addrCountry1 FROM contacts";
        else if (iSelectType == 7)
            sSelect = "SELECT DISTINCT addrCountry1, addrZipCode1 FROM contacts";
        
        if (sSelect != null) {
            // Categories get a leading empty row with _id 0 ahead of the real names.
            if (iType == 1)
                cGroupNames.newRow().add("").add("").add(Long.valueOf(iPos++));
            
            Cursor cTemp = mySqlDatabaseHelper.rawQuery(sSelect, null);
            if (cTemp != null) {
                for(boolean bMoreData = cTemp.moveToFirst(); bMoreData; bMoreData = cTemp.moveToNext()) {
                    if (iType == 1) {
                        String sCategories = cTemp.getString(0);
                        
                        if (sCategories != null && sCategories.length() > 0) {
                            String[] asTokens = sCategories.split(";");
                            for (String sToken : asTokens) {
                                // multiCategory values are split on ';' and deduplicated by
                                // upper-case key. "work" and "Work" yield one row carrying
                                // whichever spelling came first. Empty tokens from the leading ';'
                                // are dropped.
                                if (sToken.length() > 0 && !hashGroupNames.containsKey(sToken.toUpperCase())) {
                                    cGroupNames.newRow().add(sToken).add("").add(Long.valueOf(iPos++));
                                    hashGroupNames.put(sToken.toUpperCase(), true);
                                }
                            }
                        }
                    } else {
                        // Add the value to the cursor
                        cGroupNames.newRow().add(cTemp.getString(0)).add((iType == 3) ? cTemp.getString(1) : "").add(Long.valueOf(iPos++));
                    }
                }
                cTemp.close();
            }
        }
        return cGroupNames;
    }
    
    /**
     * This is a sum of character codes weighted by position: "AB" gives 'A'*0 + 'B'*1 = 66. The
     * first character has weight 0 and never affects the result. Null or empty input gives 0.
     */
    private long calculateCRC(String sValue) {
        long lReturn = 0;
        
        if (sValue != null && sValue.length() > 0) {
            int iLength = sValue.length();
            for(int iPos = 0; iPos < iLength; iPos++) {
                lReturn += sValue.charAt(iPos) * iPos;
            }           
        }
        
        return lReturn;
    }

    //*****************************************************************************************
    //
    // The following section is the main DB object for Categories
    //
    //*****************************************************************************************

    public Cursor getCategoryCursor() {
        return getCategoryCursor(0, null);
    }
    
    public Cursor getCategoryCursor(String sSelection) {
        return getCategoryCursor(0, sSelection);
    }
    
    public Cursor getCategoryCursor(int iType, String sSelection) {
        return getCategoryCursor(iType, sSelection, false);
    }
    
    public Cursor getCategoryCursor(String sSelection, String[] selectionArgs) {
        // This form includes the special code 90 and 100 categories and applies no sort.
        return getCategoryCursor(0, sSelection, selectionArgs, null, true);
    }
    
    public Cursor getCategoryCursor(int iType, String sSelection, boolean bIncludeSpecialCodes) {
        // The default order puts higher special codes first, then names case-insensitively.
        // bIncludeSpecialCodes turns on both code 90 and code 100.
        return getCategoryCursor(iType, sSelection, null, "specialCode DESC, clxcategory COLLATE NOCASE", bIncludeSpecialCodes);
    }
    
    public Cursor getCategoryCursor(int iType, String sSelection, String[] selectionArgs, String sSort, boolean bIncludeSpecialCodes) {
        return getCategoryCursor(iType, sSelection, selectionArgs, sSort, bIncludeSpecialCodes, bIncludeSpecialCodes);
    }
    
    public Cursor getCategoryCursor(int iType, String sSelection, String[] selectionArgs, String sSort, boolean bIncludeSpecialCode90, boolean bIncludeSpecialCodeNoCategory) {
        return getCategoryCursor(iType, CL_Tables.Categories.CATEGORIES_FIELDS_ALL, sSelection, selectionArgs, sSort, bIncludeSpecialCode90, bIncludeSpecialCodeNoCategory);
    }
    
    /**
     * Query the Categories table in the database
     * @param iType Type: 0 = all, 1 = contacts, 2 = calendar, 3 = tasks, 4 = memos, 6 = expenses
     * @param asFields Fields to include, leave null for all fields
     * @param sSelection Selection string
     * @param selectionArgs Arguments to replace in sSelection
     * @param sSort Sort string
     * @param bIncludeSpecialCode90 Include the categories with special code 90?
     * @param bIncludeSpecialCodeNoCategory Include the "No Category" category (special code 100)?
     * @return Return the query cursor or null if the query failed.
     */
    public Cursor getCategoryCursor(int iType, String[] asFields, String sSelection, String[] selectionArgs, String sSort, boolean bIncludeSpecialCode90, boolean bIncludeSpecialCodeNoCategory) {
        // The final selection is: type filter AND (caller selection) AND (special-code filter).
        // For iType 1, selection "x" and both flags false, it reads "isContact=1 AND (x) AND
        // (specialCode='0' OR specialCode IS NULL)". Type 0, type 5 or any unlisted value adds no
        // type filter. The method returns null on failure, and the caller closes the cursor.
        String              sFinalSelection = null;
        SQLiteQueryBuilderHelper   builder         = null;
        Cursor              cResults        = null;

        try {
            // Query params
            String[] asLocalFields = asFields;
            
            builder = new SQLiteQueryBuilderHelper(isEncrypted()); 
            builder.setTables("categories");
            builder.setProjectionMap(sCategoriesHashMap);
    
            if (asLocalFields == null || asLocalFields.length == 0)
                asLocalFields = CL_Tables.Categories.CATEGORIES_FIELDS_ALL;
            
            String sTypeSelection = "";
            if (iType == 1)
                sTypeSelection = "isContact=1";
            else if (iType == 2)
                sTypeSelection = "isCalendar=1";
            else if (iType == 3)
                sTypeSelection = "isTask=1";
            else if (iType == 4)
                sTypeSelection = "isMemo=1";
            else if (iType == 6)
                sTypeSelection = "isExpense=1";

            if (sSelection != null) {
                if (sTypeSelection.length() == 0)
                    sTypeSelection = "(" + sSelection + ")";
                else
                    sTypeSelection += " AND (" + sSelection + ")";
            }
            
            // The parenthesis opened here is closed only after the optional special codes are
            // appended. This keeps the OR terms inside the AND with the type and caller filters.
            if (sTypeSelection == null || sTypeSelection.length() == 0)
                sFinalSelection = "(specialCode='0' OR specialCode IS NULL";
            else
                sFinalSelection = sTypeSelection + " AND (specialCode='0' OR specialCode IS NULL";
            
            if (bIncludeSpecialCode90)
                sFinalSelection += " OR specialCode='90'";
            
            if (bIncludeSpecialCodeNoCategory)
                sFinalSelection += " OR specialCode='100'";
            sFinalSelection += ")";
            
            m_cLastQueryInfo = new QueryInfo("categories", asLocalFields, sFinalSelection, selectionArgs, sSort);
            
            cResults = builder.query(mySqlDatabaseHelper, asLocalFields, sFinalSelection, selectionArgs, null, null, sSort);
        } catch(Exception e) {
            Log.e("ClSqlDatabase", "getCategoryCursor failed", e);
        }
        
        return cResults;
    }
    
    public Cursor getCategories(String[] asCategoryNames) {
        Cursor cCategories = null;
        
        // Builds one "clxcategory LIKE ?" per name, joined with OR. LIKE makes the match
        // case-insensitive for ASCII and treats % and _ in a name as wildcards. Null or empty
        // input returns null rather than an empty cursor.
        if (asCategoryNames != null && asCategoryNames.length > 0) {
            int iCount = asCategoryNames.length;
            String[] asArgs = new String[iCount];
            String sSelection = "";
            
            for(int iPos = 0; iPos <iCount; iPos++) {
                if (sSelection.length() > 0)
                    sSelection += " OR ";
                sSelection += "clxcategory LIKE ?";
                asArgs[iPos] = asCategoryNames[iPos];
            }
            
            cCategories = getCategoryCursor(sSelection, asArgs);
        }
        
        return cCategories;
    }

    /**
     * Get a list of all Category Strings
     * @return
     */
    public ArrayList<String> getCategoryList() {
        return getCategoryList(0, null);
    }

    /**
     * Get a list of Category Strings matching the selection
     * @param sSelection
     * @return
     */
    public ArrayList<String> getCategoryList(String sSelection) {
        return getCategoryList(0, sSelection);
    }

    /**
     * Get a list of Category Strings based on the Type
     * @param iType 0 = all, 1 = contacts, 2 = calendar, 3 = tasks, 4 = memos, 6 = expenses
     * @param sSelection
     * @return
     */
    public ArrayList<String> getCategoryList(int iType, String sSelection) {
        // Column 1 of the categories cursor is the name. The default call leaves out special-code
        // categories.
        ArrayList<String>   aCategoryList   = new ArrayList<String>();
        boolean             moreData        = false;
        Cursor              cResults        = null;
        
        try {
            cResults = getCategoryCursor(iType, sSelection);
            if (cResults != null) {
                for(moreData = cResults.moveToFirst(); moreData; moreData = cResults.moveToNext()) {
                    aCategoryList.add(cResults.getString(1));
                }
            }
        } catch(Exception e) {
            Log.e("ClSqlDatabase", "getCategoryList failed", e);
        }
        
        if (cResults != null)
            cResults.close();
        
        return aCategoryList;
    }
    
    /**
     * Get a map of all Category Strings
     * @return
     */
    public Hashtable<String, CategoryInfo> getCategoryListMap() {
        return getCategoryListMap(0);
    }

    public CategoryInfo getCategoryInfo(String sCategory) {
        CategoryInfo cCategory = null;
        Cursor cCategories = null;
        
        cCategories = getCategoryByName(sCategory);
        if (cCategories != null) {
            if (cCategories.moveToFirst())
                cCategory = getCategoryInfo(cCategories);
            
            cCategories.close();
        }
        
        return cCategory;
    }
    
    /**
     * Reads the cursor's current row without moving it, and reads by position. The cursor must
     * therefore use the CATEGORIES_FIELDS_ALL column order.
     */
    public CategoryInfo getCategoryInfo(Cursor cCategory) {
        CategoryInfo cCategoryInfo = null;
        
        if (cCategory != null) {
            cCategoryInfo = new CategoryInfo();
            
            cCategoryInfo.m_lID = cCategory.getLong(0);
            cCategoryInfo.m_sName = cCategory.getString(1);
            cCategoryInfo.m_iColor = CL_Tables.Categories.ColorToAndroid(cCategory.getString(2));
            cCategoryInfo.m_iColorIndex = cCategory.getInt(6);
            cCategoryInfo.m_sAccountName = cCategory.getString(3);
            cCategoryInfo.m_sAccountType = cCategory.getString(4);
            cCategoryInfo.m_iSpecialCode = cCategory.getInt(5);
            cCategoryInfo.m_lModifiedHH = cCategory.getLong(8);
            cCategoryInfo.m_lModifiedPC = cCategory.getLong(7);
            cCategoryInfo.m_lCalendarId = cCategory.getLong(9);
            cCategoryInfo.m_bIsContact = (cCategory.getInt(10) == 1) ? true : false;
            cCategoryInfo.m_bIsCalendar = (cCategory.getInt(11) == 1) ? true : false;
            cCategoryInfo.m_bIsTask = (cCategory.getInt(12) == 1) ? true : false;
            cCategoryInfo.m_bIsMemo = (cCategory.getInt(13) == 1) ? true : false;
            cCategoryInfo.m_bIsExpense = (cCategory.getInt(14) == 1) ? true : false;
            cCategoryInfo.m_bIsHistory = (cCategory.getInt(16) == 1) ? true : false;
            cCategoryInfo.m_lRingtoneID = cCategory.getLong(15);
            cCategoryInfo.m_bPrivate = (cCategory.getInt(17) == 1) ? true : false;
            cCategoryInfo.m_sEventAlarmID = cCategory.getString(19);
            cCategoryInfo.m_sTaskAlarmID = cCategory.getString(20);
            
            // Names are trimmed so that map keys and name comparisons ignore surrounding spaces.
            if (cCategoryInfo.m_sName != null)
                cCategoryInfo.m_sName = cCategoryInfo.m_sName.trim();
            
            // A valid color index overrides the stored color
            if (cCategoryInfo.m_iColorIndex >= 0 && cCategoryInfo.m_iColorIndex < 25)
                cCategoryInfo.m_iColor = CL_Tables.Categories.COLORS[cCategoryInfo.m_iColorIndex];
            
            // Computed after the color index override so the border matches the color actually
            // used.
            cCategoryInfo.m_iColorBorder = CL_Tables.Categories.borderColor(cCategoryInfo.m_iColor);
        }
        
        return cCategoryInfo;
    }
    
    public CategoryInfo getCategoryInfoBySpecialCode(int iSpecialCode) {
        CategoryInfo cCategory = null;
        
        Cursor cTemp = getCategoryBySpecialCode(iSpecialCode);
        if (cTemp != null) {
            if (cTemp.moveToFirst())
                cCategory = getCategoryInfo(cTemp);
            
            cTemp.close();
        }
        
        return cCategory;
    }
    
    public Hashtable<String, CategoryInfo> getCategoryListMap(int iType) {
        return getCategoryListMap(iType, true);
    }
    
    public Hashtable<String, CategoryInfo> getCategoryListMap(int iType, boolean bToUpper) {
        return getCategoryListMap(iType, bToUpper, false);
    }
    
    /**
     * Keys are trimmed names, upper-cased when bToUpper is set, and blank names are skipped. The
     * third argument turns on both special codes 90 and 100, so code 90 categories are also
     * included when bIncludeNoCategory is true.
     */
    public Hashtable<String, CategoryInfo> getCategoryListMap(int iType, boolean bToUpper, boolean bIncludeNoCategory) {
        Hashtable<String, CategoryInfo> mapResults = new Hashtable<String, CategoryInfo>();
        Cursor cCategories = null;
        
        cCategories = getCategoryCursor(iType, null, bIncludeNoCategory);
        if (cCategories != null) {
            boolean bMoreData = false;
            
            for(bMoreData = cCategories.moveToFirst(); bMoreData; bMoreData = cCategories.moveToNext()) {
                String sCategory = cCategories.getString(1);
                if (sCategory != null)
                    sCategory = sCategory.trim();
                
                if (sCategory != null && sCategory.length() != 0) {
                    if (bToUpper && sCategory != null)
                        sCategory = sCategory.toUpperCase();
                        
                    CategoryInfo cCategory = getCategoryInfo(cCategories);
                    
                    // The first row wins for a duplicate key, e.g. "Work" and "WORK" when
                    // upper-casing. Rows arrive with higher special codes first.
                    if (!mapResults.containsKey(sCategory))
                        mapResults.put(sCategory, cCategory);
                    
                    // Add a No Category type...
                    if (bIncludeNoCategory && cCategory.m_iSpecialCode == 100) {
                        // The code 100 category is also stored under the empty key, which is how
                        // blank category names are looked up.
                        mapResults.put("", cCategory);
                    }
                }
            }
            cCategories.close();
        }
        
        return mapResults;
    }
    
    public Hashtable<Long, CategoryInfo> getCategoryListIDMap(int iType, boolean bIncludeNoCategory) {
        Hashtable<Long, CategoryInfo> mapResults = new Hashtable<Long, CategoryInfo>();
        
        // Upper-casing is off, so case variants stay separate entries. The extra "" entry shares
        // its ID with the code 100 entry and collapses into it in the ID map.
        Hashtable<String, CategoryInfo> hash = getCategoryListMap(iType, false, bIncludeNoCategory);
        ArrayList<CategoryInfo> categories = categoryInfoHashToList(hash);
        for(CategoryInfo ci : categories){
            mapResults.put(ci.m_lID, ci);
        }
        
        return mapResults;
    }
    
    /**
     * A category stored under two keys appears twice in the list. Sorting needs non-null names; a
     * null m_sName throws.
     */
    public static ArrayList<CategoryInfo> categoryInfoHashToList(Hashtable<String, CategoryInfo> hashCategories) {
        ArrayList<CategoryInfo> aReturn = new ArrayList<CategoryInfo>();
        
        Set<Map.Entry<String, CategoryInfo>> setCategoryData = hashCategories.entrySet();
        if (setCategoryData != null) {
            Iterator<Map.Entry<String, CategoryInfo>> it = setCategoryData.iterator();        
            while(it.hasNext()) {
                Map.Entry<String, CategoryInfo> item = it.next();
                CategoryInfo cCategoryInfo = (CategoryInfo) item.getValue();
                aReturn.add(cCategoryInfo);
            }
        }
        
        // Sort the final list by name
        Collections.sort(aReturn, new Comparator<CategoryInfo>(){
            @Override
            public int compare(CategoryInfo lhs, CategoryInfo rhs) {
                return lhs.m_sName.compareToIgnoreCase(rhs.m_sName);
            }
        });
        
        return aReturn;
    }
    
    /**
     * Get the currently set color for the specific category name.
     *  
     * @param iType - Record type, only used for logging
     * @param sCategory - The category name we are looking for.
     * @return Returns the color associated with this category or 0 if it was not found.
     */
    public int getCategoryColor(int iType, String sCategory) {
        // Looks up the cached map by upper-case name and falls back to a LIKE query; a missing
        // category or a failure gives 0. A null or empty name uses the "" entry, which is fetched
        // once from the code 100 row and then cached.
        String sColor = "";
        int iColor = 0;
        Cursor cCategories = null;
        
        try {
            if (sCategory != null && sCategory.length() > 0) {
                // The map is built lazily on first use. If refreshCategoryMap leaves it null, the
                // access below throws and 0 is returned.
                if (m_hashCategoryMap == null)
                    refreshCategoryMap();
                
                CategoryInfo cCategoryInfo = m_hashCategoryMap.get(sCategory.toUpperCase());
                if (cCategoryInfo != null) {
                    iColor = cCategoryInfo.m_iColor;
                } else {
                    cCategories = getCategoryCursor("clxcategory LIKE ?", new String[] { sCategory });
                    if (cCategories != null && cCategories.moveToFirst()) {
                        sColor = cCategories.getString(2);
                        if (sColor != null)
                            iColor = CL_Tables.Categories.ColorToAndroid(sColor);
                    }
                }
            } else if (sCategory == null || sCategory.length() == 0) {
                if (m_hashCategoryMap == null)
                    refreshCategoryMap();
                
                CategoryInfo cCategoryInfo = m_hashCategoryMap.get("");
                if (cCategoryInfo == null) {
                    Cursor cTemp = getNoCategoryCursor();
                    if (cTemp != null) {
                        if (cTemp.moveToFirst()) {
                            cCategoryInfo = getCategoryInfo(cTemp);
                            
                            m_hashCategoryMap.put("", cCategoryInfo);
                            iColor = cCategoryInfo.m_iColor;
                        }

                        cTemp.close();
                    }
                } else {
                    iColor = cCategoryInfo.m_iColor;
                }
            }
        } catch(Exception e) {
            Log.e("ClSqlDatabase", "getCategoryColor failed", e);
            Log.d("ClSqlDatabase", "Category: " + sCategory + ", Color: " + sColor + ", RecordType: " + iType);
        }
        
        if (cCategories != null)
            cCategories.close();
        
        return iColor;
    }

    /**
     * Returns every column of the special code 100 row. Exceptions are not caught here, and the
     * caller closes the cursor.
     */
    public Cursor getNoCategoryCursor() {
        Cursor cReturn = null;
        String[] asFields = CL_Tables.Categories.CATEGORIES_FIELDS_ALL;
        SQLiteQueryBuilderHelper builder = new SQLiteQueryBuilderHelper(isEncrypted());
        String[] args = new String[1];
        args[0] = Integer.toString(100);
        
        builder.setTables("categories");
        builder.setProjectionMap(sCategoriesHashMap);
        
        cReturn = builder.query(mySqlDatabaseHelper, asFields, "specialCode=?", args, null, null, null);
        
        return cReturn;
    }
}
