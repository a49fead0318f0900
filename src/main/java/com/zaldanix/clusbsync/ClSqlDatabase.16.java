package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class ClSqlDatabase
{
    /**
     * One projection map shared by every instance.
     */
    private static HashMap<String, String> sCategoriesHashMap;
    public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
    private Context mContext = null;

    /**
     * Holder for one categories row. All record-type flags default to true, so a new category is
     * visible everywhere unless a flag is cleared.
     */
    public static class CategoryInfo
    {
        public long    m_lID            = 0;
        public String  m_sName          = null;
        public String  m_sAccountName   = null;
        public String  m_sAccountType   = null;
        public int     m_iColor         = 0;
        public int     m_iSpecialCode   = 0;
        public int     m_iColorIndex    = -1;
        public int     m_iColorBorder   = -1;
        public long    m_lModifiedPC    = 0;
        public long    m_lModifiedHH    = 0;
        public long    m_lCalendarId    = 0;
        public boolean m_bChecked       = false;
        public boolean m_bIsContact     = true;
        public boolean m_bIsCalendar    = true;
        public boolean m_bIsTask        = true;
        public boolean m_bIsMemo        = true;
        public boolean m_bIsExpense     = true;
        public boolean m_bIsHistory     = true;
        public boolean m_bPrivate       = false;
        public long    m_lRingtoneID    = 0;
        public String  m_sEventAlarmID  = null;
        public String  m_sTaskAlarmID   = null;

        @Override
        public String toString()
        {
            // Lists and adapters show the name, which may be null.
            return m_sName;
        }
    }

    public QueryInfo          m_cLastQueryInfo         = null;

    /**
     * Returns 0 when there is no No Category row or the read fails.
     */
    public int getNoCategoryColor() 
    {
        int iColor = 0;
        Cursor cursor;

        try
        {
            cursor = getNoCategoryCursor();
            if (cursor != null)
            {
                if (cursor.moveToFirst()) 
                {
                    // Column 2 of the No Category cursor is read as the stored colour text.
                    String sColor = cursor.getString(2);
                    iColor = CL_Tables.Categories.ColorToAndroid(sColor);
                }
                cursor.close();
            }
        }
        catch (Exception ex)
        {
            Log.e("ClSqlDatabase", "getNoCategoryColor()", ex);
        }

        return iColor;
    }

    public Cursor getCategory(long lID)
    {
        Cursor cursor = null;
        SQLiteQueryBuilderHelper sqlQB = new SQLiteQueryBuilderHelper(isEncrypted());
        String[] aFields = CL_Tables.Categories.CATEGORIES_FIELDS_ALL;
        String   sWhere;
        String[] aArgs;

        try
        {
            sqlQB.setTables("categories");
            sqlQB.setProjectionMap(sCategoriesHashMap);

            sWhere =  "_id=?";
            aArgs = new String[] { Long.toString(lID) };

            // The query info is recorded before the query runs, so it describes the last attempted
            // query even if that throws.
            m_cLastQueryInfo = new QueryInfo("categories", aFields, sWhere, aArgs, null);

            cursor = sqlQB.query(mySqlDatabaseHelper, aFields, sWhere, aArgs, null, null, null);
        }
        catch (Exception ex)
        {
            Log.e("ClSqlDatabase", "getCategory()", ex);
        }

        return cursor;
    }

    public long getCategoryId(String sCategory)
    {
        SQLiteQueryBuilderHelper sqlQB = new SQLiteQueryBuilderHelper(isEncrypted());
        String[] aFields = new String[] {"_id",
        								 "clxcategory",
        								 "color"};
        String   sWhere;
        String[] aArgs;
        String   sTables;

        long     lID;

        lID = 0;
        Cursor cursor = null;
        try
        {
            sqlQB.setTables("categories");
            sqlQB.setProjectionMap(sCategoriesHashMap);

            sTables = "categories";

            // LIKE without wildcards compares the whole name, ignoring ASCII case. Only the first
            // matching row's ID is used.
            sWhere =  "clxcategory LIKE ?";
            aArgs = new String[] { sCategory };

            m_cLastQueryInfo = new QueryInfo(sTables, aFields, sWhere, aArgs, null);
            cursor = sqlQB.query(mySqlDatabaseHelper, aFields, sWhere, aArgs, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    lID = cursor.getLong(0);
                }
                cursor.close();
            }
        } 
        catch (Exception ex) 
        {
            Log.e("ClSqlDatabase", "getCategory()", ex);
        }
 
        // 0 means no match or a failed query.
        return lID;
    }

    public long updateCategory(long lID, CategoryInfo cCategoryInfo)
    {
    	long lRet = 0;
        ContentValues values = new ContentValues();

        // Only these columns are written. The ID, border colour, privacy, alarm IDs and checked
        // state in CategoryInfo are not stored here.
        values.put("clxcategory",              cCategoryInfo.m_sName);
        // The colour is stored in text form. ColorToAndroid turns it back into the Android int
        // when reading.
        values.put("color",                    CL_Tables.Categories.AndroidToColor(cCategoryInfo.m_iColor));
        values.put("accountName",              cCategoryInfo.m_sAccountName);
        values.put("accountType",              cCategoryInfo.m_sAccountType);
        values.put("colorIndex",               cCategoryInfo.m_iColorIndex);
        values.put("specialCode",              cCategoryInfo.m_iSpecialCode);
        values.put("modifiedHH",               cCategoryInfo.m_lModifiedHH);
        values.put("modifiedPC",               cCategoryInfo.m_lModifiedPC);
        values.put("accountCalendarId",        cCategoryInfo.m_lCalendarId);
        values.put("isContact",                cCategoryInfo.m_bIsContact);
        values.put("isCalendar",               cCategoryInfo.m_bIsCalendar);
        values.put("isTask",                   cCategoryInfo.m_bIsTask);
        values.put("isMemo",                   cCategoryInfo.m_bIsMemo);
        values.put("isExpense",                cCategoryInfo.m_bIsExpense);
        values.put("isHistory",                cCategoryInfo.m_bIsHistory);
        values.put("ringtoneID",               cCategoryInfo.m_lRingtoneID);
        
    	lRet = updateCategory(lID, values);
    	
    	return lRet;
    }
    
    public long updateCategory(long lID, ContentValues values)
    {
        long lRet = 0;

        try
        {
        	// A positive ID updates that row and returns 0 when no row matched. An ID of 0 inserts
        	// and returns the new row ID. A negative ID touches nothing and is returned unchanged.
        	if (lID > 0)
        	{
                String sWhere = "AUTOID=?";
                String []asArgs = new String [1];
                asArgs[0] = Long.toString(lID);
                int iChanged = mySqlDatabaseHelper.update("categories", values, sWhere, asArgs);

                if (iChanged <= 0)
                    lID = 0;
        	}
        	else if (lID == 0)
        	{
                lID = mySqlDatabaseHelper.insert("categories", null, values);
        	}

            lRet = lID;

        } catch (Exception ex) {
            Log.e("ClSqlDatabase", "updateCategory()", ex);
        }
        return lRet;
    }

    public void updateCategoryForInternalEvents(long lCategoryId)
    {
        String sQuery;

        try
        {
            Cursor cCategoryCursor = getCategory(lCategoryId);
            if (cCategoryCursor != null)
            {
                if (cCategoryCursor.moveToFirst())
                {
                    // Column positions 1, 2 and 5 follow the order of CATEGORIES_FIELDS_ALL used
                    // by getCategory.
                    String sCategory = cCategoryCursor.getString(1);
                    String sColor    = cCategoryCursor.getString(2);
                    int iSpecialCode = cCategoryCursor.getInt(5);
                    int iCalendarColor = CL_Tables.Categories.ColorToAndroid(sColor);

                    // Special code 100 is the "No Category" record
                    if (iSpecialCode == 100)
                    {
                        // Events with no category have no name to match, so they are found through
                        // calendar rows whose category is null or empty.
                        sQuery = "UPDATE internal_events SET colorInt=? WHERE master_id IN (SELECT autoid FROM calendar WHERE length(clxcategory)=0 OR clxcategory ISNULL)";

                        // The ARGB int is passed as decimal text. Opaque colours are negative;
                        // black is "-16777216".
                        String[] aArgs = new String[] { Long.toString(iCalendarColor) };

                        mySqlDatabaseHelper.execSQL(sQuery, aArgs);
                    }
                    else
                    {
                        // Events are matched on the category name with "=", which in SQLite is
                        // case-sensitive by default.
                        sQuery = "UPDATE internal_events SET colorInt=? WHERE clxcategory=?";

                        String[] aArgs = new String[] { Long.toString(iCalendarColor), sCategory };

                        mySqlDatabaseHelper.execSQL(sQuery, aArgs);
                    }
                }

                cCategoryCursor.close();
            }
        } catch (Exception ex)
        {
            Log.e("ClSqlDatabase", "updateCategoryForInternalEvents()", ex);
        }
    }

    public void updateCategoryNames(String sOldName, String sNewName)
	{
        // Only the references in records are rewritten. The categories row itself is not renamed
        // here.
        removeUpdateCategoryFromTables(sOldName, sNewName);
	}

	public void updateCategories(ContentValues contentValues, String sWhere, String[] asArgs)
    {
        // Exceptions are not caught here, unlike the other writers in this class.
        mySqlDatabaseHelper.update("categories", contentValues, sWhere, asArgs);
    }

    public int deleteCategory(long lID)
    {
    	int iDeleted = 0;
    	
		try
		{
			// Returns 0 if the delete throws.
			iDeleted = delete(CL_Tables.Categories.CONTENT_URI, lID);
		}
		catch(Exception ex)
		{
            Log.e("ClSqlDatabase", "deleteCategory()", ex);
		}

		return iDeleted;
    }

    public boolean removeCategoryFromTables(String sCategoryName)
    {
        return removeUpdateCategoryFromTables(sCategoryName, null);
    }

    public boolean removeUpdateCategoryFromTables(String sCategoryName, String sNewName)
	{
        String   sTable = null;
        String   sWhere;
        String[] asArgs;

        Cursor cursor;

        String  sValues;
        String  sNewValue;
        String[] asValues;

        long    lRecordID;
        long    lRecordIDClb;
        int           iFields;
        ArrayList<Long> alIds    = new ArrayList<Long>();
        ArrayList<Long> alIdsClb = new ArrayList<Long>();
        String[] aColumns = null;
        boolean bSyncToPC;
        ContactsSyncInterface csi = ContactsSync.newInstance(mContext, null);
        ContentValues values;

        try
        {
            // An empty new name is treated as null, so the category is removed instead of being
            // renamed to nothing.
            if (sNewName != null && sNewName.length() == 0)
                sNewName = null;

            bSyncToPC = App.getPrefLong("syncAndroidContactsToPC", 1) == 1;
            // All six tables are rewritten inside one transaction.
            beginTransaction();
            sWhere = "multiCategory LIKE ?";
            // Wrapping the name in semicolons keeps "Work" from matching "Homework". SQLite LIKE
            // also ignores ASCII case here.
            asArgs = new String[] { "%;" + sCategoryName + ";%" };

            for (int iTable=0; iTable < 6; iTable++)
            {
                // The ID lists hold one table at a time. Only the contacts pass reads them, after
                // the cursor is closed.
                alIds.clear();
                alIdsClb.clear();
            	if (iTable == 0)
            	{
        			aColumns = new String[5];
        			aColumns[0] = "autoid";
                    aColumns[1] = "multiCategory";
                    aColumns[2] = "clxcategory";
                    aColumns[3] = "modifiedHH";
                    aColumns[4] = "id";
                    sTable = "contacts";
            	}
            	else if (iTable == 1)
            	{
            		sTable = "calendar";
        			aColumns = new String[5];
        			aColumns[0] = "autoid";
                    aColumns[1] = "multiCategory";
                    aColumns[2] = "clxcategory";
                    aColumns[3] = "modifiedHH";
                    aColumns[4] = "id";
            	}
            	else if (iTable == 2)
            	{
            		sTable = "tasks";
        			aColumns = new String[5];
        			aColumns[0] = "autoid";
                    aColumns[1] = "multiCategory";
                    aColumns[2] = "clxcategory";
                    aColumns[3] = "modifiedHH";
                    aColumns[4] = "id";
            	}
            	else if (iTable == 3)
            	{
            		sTable = "memos";
        			aColumns = new String[5];
        			aColumns[0] = "autoid";
                    aColumns[1] = "multiCategory";
                    aColumns[2] = "clxcategory";
                    aColumns[3] = "modifiedHH";
                    aColumns[4] = "id";
            	}
            	else if (iTable == 4)
            	{
            		sTable = "expenses";
        			aColumns = new String[5];
        			aColumns[0] = "autoid";
                    aColumns[1] = "multiCategory";
                    aColumns[2] = "clxcategory";
                    aColumns[3] = "modifiedHH";
                    aColumns[4] = "id";
            	}
            	else if (iTable == 5)
            	{
            		sTable = "history";
        			// History has no "id" column and calls its category column "category".
        			// Positions 1 to 3 still mean list, single category and modified time in every
        			// table, which the update below relies on.
        			aColumns = new String[4];
        			aColumns[0] = "_id";
                    aColumns[1] = "multiCategory";
                    aColumns[2] = "category";
                    aColumns[3] = "modifiedHH";
            	}
        		sWhere = "multiCategory LIKE ?";

                cursor = mySqlDatabaseHelper.query(sTable, aColumns, sWhere, asArgs, null, null, null);
                if (cursor != null)
                {
                	if (cursor.moveToFirst())
                	{
                        do
                        {
                            lRecordID = cursor.getLong(0);
                            // Only the five-column tables carry a second ID. History rows pass 0.
                            if (aColumns.length > 4)
                            	lRecordIDClb = cursor.getLong(4);
                            else
                            	lRecordIDClb = 0;
                            
                            sValues = cursor.getString(1);

                            // Remove or rename the category
                            asValues = sValues.split(";");
                            sNewValue = null;
                            for (iFields = 0; iFields < asValues.length; iFields++)
                            {
                                String sCat = asValues[iFields];
                                if (sCat != null && sCat.length() > 0)
                                {
                                    // The comparison ignores case, so every spelling of the old
                                    // name is replaced. A null new name drops the entry from the
                                    // rebuilt list.
                                    if (asValues[iFields].equalsIgnoreCase(sCategoryName) == true)
                                        asValues[iFields] = sNewName;

                                    if (asValues[iFields] != null)
                                    {
                                        if (sNewValue == null)
                                            sNewValue = ";";

                                        sNewValue += asValues[iFields] + ";";
                                    }
                                }
                            }

                            // When every category was removed, the column becomes an empty string
                            // rather than null.
                            if (sNewValue == null)
                                sNewValue = "";

                            values = new ContentValues();
                            values.put(aColumns[1], sNewValue);//Multicategory
                            // The single-category column is kept equal to the first entry of the
                            // rebuilt list.
                            values.put(aColumns[2], CL_Tables.Categories.getFirstCategory(sNewValue));//Category
                            values.put(aColumns[3], System.currentTimeMillis());//Modified
                            alIds.add(lRecordID);
                            alIdsClb.add(lRecordIDClb);

                            if (iTable == 0)
                                updateContact(lRecordID, values);
                            else if (iTable == 1)
                                updateEvent(lRecordID, values);
                            else if (iTable == 2)
                                updateTask(lRecordID, values);
                            else if (iTable == 3)
                                updateMemo(lRecordID, values);
                            else if (iTable == 4)
                                updateExpense(lRecordID, values);
                            else if (iTable == 5)
                                History.update(lRecordID, values);
                        } while (cursor.moveToNext() == true);
                	}
                    cursor.close();
                    // Contacts are also pushed to the Android contacts store when the preference
                    // is 1, which is its default. This runs only after every local update for the
                    // table is done and the cursor is closed.
                    if (bSyncToPC == true && sTable.equals("contacts"))
                    {
                    	int iSize = alIds.size();
                    	
                    	for (iFields = 0; iFields < iSize; iFields++)
                    	{
                    		lRecordID = alIds.get(iFields);
                    		lRecordIDClb = alIdsClb.get(iFields);
                    		csi.syncRecordToAndroidDB(lRecordID, lRecordIDClb);
                    	}
                    	
                    	csi.commitAndroidChanges();
                    }
                }
            }

            endTransaction();
        } catch (Exception ex) {
            Log.e("ClSqlDatabase", "removeCategoryFromTables()", ex);
        }

		// The result is false on every path, so it does not tell callers whether anything changed.
		return false;
	}

    public void cleanCategories(boolean bForceClean, Hashtable<String, CategoryInfo> htCatInfo)
    {
        String sCategory;
        String sLastCategoryUC = null;
        String sCategoryUC;
        long   lPCSyncPreProcessed;
        long   lPCSync;
        int    iUpdated = 0;
        String[] aFields;
        ArrayList<String> alCategories;
        Hashtable<String, CategoryInfo> htCategoriesDBMap;
        String[] aArgs;

        aFields = new String[2];
        aFields[0] = "autoid";
        aFields[1] = "clxcategory";

        try
        {
            Log.d("ClSqlDatabase", "cleanCategories() START");
            // Check last preprocessed time
            lPCSyncPreProcessed = getPrefLong("lastSync_PcTime_PreProcessed", 0);
            lPCSync             = getPrefLong("lastSync_PcTime", 0);

            // Duplicate removal and the visibility reset run only when a PC sync happened since
            // the last pass, or when forced. The colour and missing-category pass below runs every
            // time.
            if (lPCSync != lPCSyncPreProcessed || bForceClean == true)
            {
                // Remove duplicates
                m_cLastQueryInfo = new QueryInfo("categories", aFields, null, null, "clxcategory");
                // Rows come back sorted by name, and each row is compared only with the one before
                // it. The first row of a run is kept and later matches are deleted.
                Cursor cursorDuplicates = mySqlDatabaseHelper.query("categories", aFields, null, null, null, null, "clxcategory");
                if (cursorDuplicates != null)
                {
                    boolean bMoved = cursorDuplicates.moveToFirst();
                    long lID;
                    while(bMoved == true)
                    {
                        lID           = cursorDuplicates.getLong(0);
                        sCategory     = cursorDuplicates.getString(1);
                        sCategoryUC   = sCategory;

                        if (sCategoryUC != null)
                            sCategoryUC = sCategoryUC.trim();

                        // Find duplicates here
                        if (sLastCategoryUC != null && sCategoryUC != null)
                        {
                            if (sCategoryUC.equalsIgnoreCase(sLastCategoryUC) == true)
                            {
                                Log.d("ClSqlDatabase", "Deleting duplicate category: " + sCategoryUC);
                                deleteCategory(lID);
                            }
                        }

                        bMoved      = cursorDuplicates.moveToNext();
                        // A null name clears the previous one, so rows on either side of a null
                        // row are not compared.
                        sLastCategoryUC = sCategoryUC;
                    }
                    cursorDuplicates.close();
                }

                // Set records with a special code to be visible everywhere
                ContentValues values1 = new ContentValues();
                values1.put("isContact",		true);
                values1.put("isCalendar",		true);
                values1.put("isTask",			true);
                values1.put("isMemo",			true);
                values1.put("isExpense",		true);
                values1.put("isHistory",		true);

                aArgs = new String[] { "0" };
                // Every row with a nonzero special code is made visible for all record types.
                mySqlDatabaseHelper.update("categories", values1, "specialCode!=?", aArgs);
            }

            // Fix up category colors and syncing issues here
            htCategoriesDBMap = getCategoryListMap(0,true,true);
            if (htCategoriesDBMap != null)
            {
                iUpdated = 0;
                for (int iTable=0; iTable < 6; iTable++)
                {
                    if (iTable == 0)
                    {
                        // Contacts
                        alCategories = getCategoriesInTable("contacts");
                    }
                    else if (iTable == 1)
                    {
                        // Calendar
                        alCategories = getCategoriesInTable("calendar");
                    }
                    else if (iTable == 2)
                    {
                        // Tasks
                        alCategories = getCategoriesInTable("tasks");
                    }
                    else if (iTable == 3)
                    {
                        // Memos
                        alCategories = getCategoriesInTable("memos");
                    }
                    else if (iTable == 4)
                    {
                        // Expenses
                        alCategories = getCategoriesInTable("expenses");
                    }
                    else if(iTable == 5)
                    {
                        // History is not scanned. Only the No Category and All Categories entries
                        // are ensured, and only when the imported info contains them.
                        alCategories = new ArrayList<String>();

                        if (htCategoriesDBMap != null && htCatInfo != null)
                        {
                            // Include No Category and All Categories when the provided info has them

                            if (htCatInfo.containsKey(mContext.getString(R.string.no_category).toUpperCase()) == true)
                                alCategories.add(mContext.getString(R.string.no_category));

                            if (htCatInfo.containsKey(mContext.getString(R.string.all_categories).toUpperCase()) == true)
                                alCategories.add(mContext.getString(R.string.all_categories));
                        }
                    }
                    else
                        continue;

                    int iSize = alCategories.size();
                    for(int iCategory=0; iCategory < iSize; iCategory++)
                    {
                        sCategory = alCategories.get(iCategory).trim();

                        if (sCategory.equals("") == false)
                        {
                            // A name used in records but missing from the categories table is
                            // created. It takes its settings from the imported info when present,
                            // otherwise a random palette colour.
                            if (htCategoriesDBMap.get(sCategory.toUpperCase()) == null)
                            {
                                // Schedule this category for add
                                CategoryInfo catInfo = null;
                                if (htCatInfo != null)
                                {
                                    // We use import category info to create new category
                                    catInfo = htCatInfo.get(sCategory.toUpperCase());
                                }

                                if (catInfo == null)
                                {
                                    catInfo = new CategoryInfo();
                                    catInfo.m_sName = sCategory;
                                    catInfo.m_iColorIndex = CL_Tables.Categories.getRandomColorIndex();
                                    // The colour comes from COLORS at the same index, so index and
                                    // colour agree.
                                    catInfo.m_iColor = CL_Tables.Categories.COLORS[catInfo.m_iColorIndex];
                                }

                                if (iTable == 0)
                                    catInfo.m_bIsContact = true;
                                else if (iTable == 1)
                                    catInfo.m_bIsCalendar = true;
                                else if (iTable == 2)
                                    catInfo.m_bIsTask = true;
                                else if (iTable == 3)
                                    catInfo.m_bIsMemo = true;
                                else if (iTable == 4)
                                    catInfo.m_bIsExpense = true;

                                addCategory(catInfo);
                                // Putting the new entry in the map stops later tables from
                                // creating the same category again.
                                htCategoriesDBMap.put(sCategory.toUpperCase(), catInfo);
                                iUpdated++;
                                Log.d("ClSqlDatabase", "Adding category: "+catInfo.m_sName+", ColorIndex: "+catInfo.m_iColorIndex+", Color: "+catInfo.m_iColor);
                            }
                            else if (htCatInfo != null && htCategoriesDBMap != null)
                            {
                                // Load the existing category's settings into the provided category info
                                CategoryInfo catInfoPC   = htCatInfo.get(sCategory.toUpperCase());
                                CategoryInfo catInfoDB   = htCategoriesDBMap.get(sCategory.toUpperCase());

                                // Visibility flags from the database override the imported ones.
                                // Then the flag for the current table is forced on.
                                if (catInfoPC != null && catInfoDB != null)
                                {
                                    // Load existing info into PC info
                                    catInfoPC.m_bIsContact   = catInfoDB.m_bIsContact;
                                    catInfoPC.m_bIsCalendar  = catInfoDB.m_bIsCalendar;
                                    catInfoPC.m_bIsTask      = catInfoDB.m_bIsTask;
                                    catInfoPC.m_bIsMemo      = catInfoDB.m_bIsMemo;
                                    catInfoPC.m_bIsExpense   = catInfoDB.m_bIsExpense;
                                    catInfoPC.m_bIsHistory   = catInfoDB.m_bIsHistory;


                                    // Now change what's relevant to this table
                                    if (iTable == 0)
                                        catInfoPC.m_bIsContact = true;
                                    else if (iTable == 1)
                                        catInfoPC.m_bIsCalendar = true;
                                    else if (iTable == 2)
                                        catInfoPC.m_bIsTask = true;
                                    else if (iTable == 3)
                                        catInfoPC.m_bIsMemo = true;
                                    else if (iTable == 4)
                                        catInfoPC.m_bIsExpense = true;

                                    // Different IDs mean the imported info came from another row.
                                    // Its values are written over the database row
                                    // catInfoDB.m_lID.
                                    if (catInfoPC.m_lID != catInfoDB.m_lID)
                                    {
                                        // IDs differ, update this category in the DB
                                        updateCategory(catInfoDB.m_lID, catInfoPC);
                                        iUpdated++;
                                        Log.d("ClSqlDatabase", "Updating category: "+catInfoPC.m_sName+", ColorIndex: "+catInfoPC.m_iColorIndex+", Color: "+catInfoPC.m_iColor);
                                    }
                                    else if (catInfoPC.m_iColor != Color.rgb(0,0,0) /* Black */ &&
                                             catInfoPC.m_iColor != -1 /* White */ &&
                                             catInfoPC.m_iColor != -16777216 &&
                                             catInfoPC.m_iColor != Color.rgb(256,256,256) &&
                                             catInfoPC.m_iColor != Color.rgb(126,126,126) &&
                                             catInfoPC.m_iColor != -1)
                                    {
                                        // Same IDs, update unless the color is one of the default colors
                                        updateCategory(catInfoDB.m_lID, catInfoPC);
                                        iUpdated++;
                                        Log.d("ClSqlDatabase", "Updating category: "+catInfoPC.m_sName+", ColorIndex: "+catInfoPC.m_iColorIndex+", Color: "+catInfoPC.m_iColor);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Default categories are created on every call, whether or not cleaning ran.
            createDefaultCategories();
            Log.d("ClSqlDatabase", "cleanCategories() END (" + iUpdated + " updated)");
        }
        catch (Exception ex)
        {
            Log.e("ClSqlDatabase", "cleanCategories()", ex);
        }
    }

    public ArrayList<String> getCategoriesForAccountsContacts()
    {
        // Only categories tied to an Android account count, with both name and type set and
        // non-empty.
        ArrayList<String> sCategoryList = getCategoryList("accountName NOT NULL" +
                " AND " +
                "accountType NOT NULL" +
                " AND " +
                "accountName !=''" +
                " AND " +
                "accountType != ''");

        return sCategoryList;
    }

    public boolean isSpecialCategory(int iSpecialCode)
    {
        boolean bIsSpecial = false;
        Cursor cursor;

        // Code 0 marks an ordinary category, so it never counts as special and no query is made.
        if (iSpecialCode != 0)
        {
            cursor = getCategoryBySpecialCode(iSpecialCode);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    bIsSpecial = true;
                }
                cursor.close();
            }
        }

        return bIsSpecial;
    }

    public boolean isCategory(String sCategory)
    {
        long lID;
        boolean bIsCategory = false;

        lID = getCategoryId(sCategory);
        // This relies on 0 never being a real row ID. getCategoryId also returns 0 on a failed
        // query.
        if (lID != 0)
            bIsCategory = true;

        return bIsCategory;
    }


    public Cursor getCategoryByName(String sCategory)
    {
        return getCategoryCursor(0, "clxcategory LIKE ?", new String[] { sCategory }, null, true);
    }

    public Cursor getCategoryBySpecialCode(int iCode)
    {
        return getCategoryCursor(0, "specialCode=?", new String[] { Long.toString(iCode) }, null, true);
    }

    public ArrayList<String> getCategoriesInTable(String sTable)
    {
        ArrayList<String> alCategories = new ArrayList<String>();
        HashMap<String, Boolean> htCategories = new HashMap<String, Boolean>();
        Cursor cursor;
        String sQuery;
        String[] aCategories;
        String sCategories;

        try
        {
            Log.d("ClSqlDatabase", "getCategoriesInTable(" + sTable + ")");
            // sTable is concatenated into the SQL, so it must be one of the fixed table names.
            // DISTINCT works on whole list strings, so single names still repeat across rows; the
            // upper-case map removes those.
            sQuery = "SELECT DISTINCT multiCategory FROM " + sTable;
            cursor = mySqlDatabaseHelper.rawQuery(sQuery, null);
            if (cursor != null)
            {
                boolean bMoved = cursor.moveToFirst();
                while (bMoved == true)
                {
                    sCategories = cursor.getString(0);
                    if (sCategories != null)
                        sCategories = sCategories.trim();

                    if (sCategories != null && sCategories.length() > 0)
                    {
                        // We have categories add them if they're not yet in the list
                        aCategories = CL_Tables.Categories.categoriesToArray(sCategories);
                        for (String sCategory : aCategories)
                        {
                            // The first spelling seen is the one returned. Later names that differ
                            // only in case are dropped.
                            if (htCategories.containsKey(sCategory.toUpperCase()) == false)
                            {
                                // Category doesn't exist in list add it
                                alCategories.add(sCategory);
                                htCategories.put(sCategory.toUpperCase(), true);
                            }
                        }
                    }

                    bMoved = cursor.moveToNext();
                }

                cursor.close();
            }
        }
        catch (Exception ex)
        {
            Log.e("ClSqlDatabase", "getCategoriesInTable(" + sTable + ")", ex);
        }

        // An empty list is returned when there are no categories or the query fails.
        return alCategories;
    }

    public long addCategory(String sCategory, int iColor)
    {
        // Defaults are colour index -1, no special code, no account, times and calendar ID 0, and
        // visible for every record type.
        return addCategory(sCategory, iColor, -1, 0, null, null, 0, 0, 0);
    }

    public long addCategory(String sCategory, int iColor, int iColorIndex, int iSpecialCode, String sAndroidAccountName, String sAndroidAccountType, long lCalendarId)
    {
        return addCategory(sCategory, iColor, iColorIndex, iSpecialCode, sAndroidAccountName, sAndroidAccountType, 0, 0, lCalendarId);
    }

    public long addCategory(CategoryInfo cCategoryInfo)
    {
        // The ringtone ID and any field not in the parameter list are not stored.
        return addCategory(cCategoryInfo.m_sName, cCategoryInfo.m_iColor, cCategoryInfo.m_iColorIndex, cCategoryInfo.m_iSpecialCode,
                        cCategoryInfo.m_sAccountName, cCategoryInfo.m_sAccountType,
                        cCategoryInfo.m_lModifiedHH, cCategoryInfo.m_lModifiedPC, cCategoryInfo.m_lCalendarId,
                        cCategoryInfo.m_bIsContact,      cCategoryInfo.m_bIsCalendar,
                        cCategoryInfo.m_bIsTask,         cCategoryInfo.m_bIsMemo,
                        cCategoryInfo.m_bIsExpense,      cCategoryInfo.m_bIsHistory);
    }

    public long addCategory(String sCategory, int iColor, int iColorIndex, int iSpecialCode, String sAndroidAccountName, String sAndroidAccountType, long lModifiedHH, long lModifiedPC, long lCalendarId)
    {
        // New categories from this form are visible for every record type.
        return addCategory(sCategory, iColor, iColorIndex, iSpecialCode, sAndroidAccountName, sAndroidAccountType,
                        lModifiedHH, lModifiedPC, lCalendarId,
                        true,      true,
                        true,         true,
                        true,      true);
    }

    public long addCategory(String sCategory, int iColor, int iColorIndex, int iSpecialCode, String sAndroidAccountName, String sAndroidAccountType,
                            long lModifiedHH, long lModifiedPC, long lCalendarId,
                            boolean bContact, boolean bCalendar, boolean bTask, boolean bMemo, boolean bExpense, boolean bHistory)
    {
        long lID = 0;
        ContentValues cVals = new ContentValues();

        try
        {
            cVals.put("clxcategory",                sCategory);
            cVals.put("color",                      CL_Tables.Categories.AndroidToColor(iColor));
            cVals.put("accountName",                sAndroidAccountName);
            cVals.put("accountType",                sAndroidAccountType);
            cVals.put("colorIndex",                 iColorIndex);
            cVals.put("specialCode",                iSpecialCode);
            cVals.put("isContact",     			    bContact);
            cVals.put("isCalendar",    			    bCalendar);
            cVals.put("isTask",        			    bTask);
            cVals.put("isMemo",        			    bMemo);
            cVals.put("isExpense",     			    bExpense);
            cVals.put("isHistory",     			    bHistory);

            cVals.put("modifiedHH",                 lModifiedHH);
            cVals.put("modifiedPC",                 lModifiedPC);
            cVals.put("accountCalendarId",          lCalendarId);

            insertCategory(cVals);
        }
        catch (Exception ex)
        {
            Log.e("ClSqlDatabase", "addCategory()", ex);
        }

        // The result is 0 on every path; the new row's ID is not passed back.
        return lID;
    }
}
