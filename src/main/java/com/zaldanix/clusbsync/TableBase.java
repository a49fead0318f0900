/*
 * Wraps one database table behind a set of overridable getters: subclasses supply the table name,
 * fields, ID column and URIs, and the shared query, insert, update, delete and count methods build
 * their SQL from those values and run it through App.DB.mySqlDatabaseHelper. Every getRecords and
 * getRecord overload funnels into the five-argument getRecords, which also records the last
 * successful query in m_cLastQueryInfo. Most of the database methods return a neutral value (null,
 * 0, false, -1 or an empty map) when App.DB is null. Hooks such as createDeletedEntry,
 * getRecordChangedIgnoreFields and findDuplicateRecords do nothing here and let subclasses add
 * behaviour around the shared operations.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

public class TableBase {
	private String TAG = null;
    /**
     * Same authority string as the one inside TaskProjects.CONTENT_URI.
     */
    public static final String     AUTHORITY         = "com.zaldanix.clusb";
	/**
	 * Set only after a query succeeds in the five-argument getRecords; it keeps the table, fields,
	 * where clause, arguments and sort, but not the limit.
	 */
	public ClSqlDatabase.QueryInfo m_cLastQueryInfo  = null;

	public TableBase() {
		// getTag() is virtual, so a subclass that overrides it gets its own name in the log tag
		// set here.
		TAG = getTag();
	}
	
	// Table Strings
	public String getTag() { return("TableBase"); }
    /**
     * The base values are placeholders (an empty table name and null fields, ID column and URI),
     * so the query methods only work for subclasses that override them.
     */
    public String getTableName() { return(""); }
    public String getCreateTable() { return(null); }
    public String[] getFields() { return(null); }
    public String getIDField() { return(null); }
    public Uri getContentUri() { return(null); }
    public Uri getContentUri2() { return(Uri.withAppendedPath(getContentUri(), "#")); }
    public int getRecordType() { return(0); }
    /**
     * The base returns null for any version pair, so callers must accept null.
     */
    public ArrayList<String> updateDatabaseSchema(long lOldVersion, long lNewVersion) { return(null); }
    /**
     * Names returned here are skipped by isRecordChanged; null means no field is ignored.
     */
    protected ArrayList<String> getRecordChangedIgnoreFields() { return(null); }

	protected ClSqlDatabase.QueryInfo getSearchQuery(String[] lstStrFields, String strSearch, int nSearchMode, String strSinceTime, String[] lstSyncColumns) {
		return(null);
	}
	
	// The Query Methods
    public Cursor getRecords(String[] lstStrFields, String strWhere, String[] lstStrWhereArgs, String strSort) {
    	return(getRecords(lstStrFields, strWhere, lstStrWhereArgs, strSort, null));
    }

    /**
     * The planning lists' query: private records are left out while bHidePrivate is set, and a
     * non-empty sNameFilter keeps only the records whose name contains it.
     */
    public Cursor getRecords(String[] lstStrFields, boolean bHidePrivate, String sNameFilter, String strSort) {
    	String strWhere = bHidePrivate ? "(private IS NULL OR private<>1)" : null;
    	String[] lstStrWhereArgs = null;
    	if (sNameFilter != null && sNameFilter.length() > 0) {
    		// Example: with bHidePrivate set and filter "ab", the clause becomes "(private IS NULL
    		// OR private<>1) AND name LIKE ?" with the single argument "%ab%"; with bHidePrivate
    		// clear, only "name LIKE ?" is used.
    		strWhere = (strWhere == null ? "" : strWhere + " AND ") + "name LIKE ?";
    		lstStrWhereArgs = new String[] { "%" + sNameFilter + "%" };
    	}
    	return(getRecords(lstStrFields, strWhere, lstStrWhereArgs, strSort));
    }

    /**
     * Returns null when App.DB is null or when the query throws; the exception is logged and not
     * rethrown, so callers must check for null.
     */
    public Cursor getRecords(String[] lstStrFields, String strWhere, String[] lstStrWhereArgs, String strSort, String strLimit) {
        Cursor cursorMain = null;
        
        if (App.DB == null)
        	return(null);

        try
        {
            cursorMain = App.DB.mySqlDatabaseHelper.query(getTableName(), lstStrFields, strWhere, lstStrWhereArgs, null, null, strSort, strLimit);
            m_cLastQueryInfo = new ClSqlDatabase.QueryInfo(getTableName(), lstStrFields, strWhere, lstStrWhereArgs, strSort);
        }
        catch (Exception e)
        {
            Log.e(TAG, "getRecords()", e);
        }
        
        return(cursorMain);
    }

    public Cursor getRecords(String strWhere, String[] lstStrWhereArgs) {
    	return(getRecords(getFields(), strWhere, lstStrWhereArgs, null));
    }

    public Cursor getRecords() {
    	return(getRecords(getFields(), null, null, null));
    }

    public Cursor getRecord(long lRecordID) {
    	// Example: if getIDField() returns "_id", ID 42 gives the clause "_id=?" with the argument
    	// "42" and selects all of getFields().
    	return(getRecords(getIDField() + "=?", new String[] { Long.toString(lRecordID) }));
    }

    public Cursor getRecord(long lRecordID, String[] lstStrFields) {
    	return(getRecords(lstStrFields, getIDField() + "=?", new String[] { Long.toString(lRecordID) }, null));
    }
    
    public long addRecord(ContentValues contentValues) {
    	if (App.DB == null)
    		return(0);

        long lID = 0;
        // The result of the helper's insert is passed back unchanged; 0 is returned only when
        // there is no database.
        lID = App.DB.mySqlDatabaseHelper.insert(getTableName(), null, contentValues);
        return(lID);
    }
    
    public boolean updateRecord(long lRecordID, ContentValues contentValues) {
    	if (App.DB == null)
    		return false;

        int nCount = App.DB.mySqlDatabaseHelper.update(getTableName(), contentValues, getIDField() + "=?", new String[] { Long.toString(lRecordID) });
        // True when at least one row with that ID was updated, so an unknown ID gives false.
        return(nCount > 0 ? true: false);
    }

    //----------------------------------------------------------------------
    // Description: A virtual function that can be overriden by sub-classes
    //              to add items to the list of deleted entries whenever
    //              the records are deleted.
    //----------------------------------------------------------------------
    public void createDeletedEntry(long lRecordID) {}
    
    public boolean deleteRecord(long lRecordID) {
    	if (App.DB == null)
    		return false;

    	// The hook runs before the delete so a subclass can still read the row; it runs even when
    	// no row has that ID.
    	createDeletedEntry(lRecordID);
        int nCount = App.DB.mySqlDatabaseHelper.delete(getTableName(), getIDField() + "=?", new String[] { Long.toString(lRecordID) });
        return(nCount > 0 ? true: false);
    }

    public int deleteRecords(String strWhere, String[] lstStrWhereArgs) {
    	// Returning -1 tells a missing database apart from a delete that matched 0 rows.
    	if (App.DB == null)
    		return(-1);
    	
        return(App.DB.mySqlDatabaseHelper.delete(getTableName(), strWhere, lstStrWhereArgs));
    }
    
    public boolean isRecordChanged(ContentValues contentValues, long lCursorID) {
		Cursor cursor = getRecord(lCursorID);
		boolean bChanged = false;
		
		// A null cursor or an empty result leaves bChanged false, so a missing record counts as
		// unchanged.
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				// The ignore list is turned into a map for lookup by field name, and duplicate
				// names collapse into one key.
				HashMap<String, Boolean> hmapIgnoreFields = new HashMap<String, Boolean>();
				ArrayList<String> lstRecordChangedIgnoreFields = getRecordChangedIgnoreFields();
				if (lstRecordChangedIgnoreFields != null)
				{
					for (String strFieldName : lstRecordChangedIgnoreFields)
						hmapIgnoreFields.put(strFieldName, true);
				}

				bChanged = ClSqlDatabase.isRecordChanged(cursor, contentValues, hmapIgnoreFields);
			}

	    	// The cursor is closed whether or not a row was found.
	    	cursor.close();
		}
		
		return(bChanged);
    }

    public int getRecordCount(String strWhere, String[] lstStrWhereArgs) {
        int nCount = 0;

        try
        {
            // COUNT over the ID column counts rows whose ID is not null; any exception, including
            // one from a missing database, is logged and leaves the count at 0.
            Cursor cursor = App.DB.mySqlDatabaseHelper.query(getTableName(), new String[] { "COUNT(" + getIDField() + ")" }, strWhere, lstStrWhereArgs, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                    nCount = cursor.getInt(0);
                cursor.close();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "getRecords()", e);
        }

        return(nCount);
    }
        
    //----------------------------------------------------------------------
    // Description: A virtual function that can be overriden by sub-classes
    //              to do in-depth record searches to see whether this exact
    //              record already exists in the database.
    //----------------------------------------------------------------------
    public long[] findDuplicateRecords(ContentValues ContentValues) {
    	ArrayList<Long> lstRecordIDs = new ArrayList<Long>();
    	// The base reports no duplicates with null rather than an empty array, so callers must
    	// check for null.
    	return(null);
    }

    //----------------------------------------------------------------------
    // Description: Returns a HashMap with a list of all the external IDs in
    //              the given table mapped to the auto-IDs.
    //----------------------------------------------------------------------
    public HashMap<String, Long> getIDListHashMap(String strExternalIDColumn, String strWhere, String[] lstWhereArgs) {
    	HashMap<String, Long> hmapIDs = new HashMap<String, Long>();

    	// Column 0 is the ID field and column 1 the external ID, matching the getLong(0) and
    	// getString(1) reads below; no sort is given, so when two rows share an external ID, the
    	// row read last wins.
    	Cursor cursor = getRecords(new String[] { getIDField(), strExternalIDColumn }, strWhere, lstWhereArgs, null);
    	if (cursor != null)
    	{
    		for (boolean bNotEOF = cursor.moveToFirst(); bNotEOF; bNotEOF = cursor.moveToNext())
    			hmapIDs.put(cursor.getString(1), cursor.getLong(0));
        	cursor.close();
    	}

    	return(hmapIDs);
    }


    //----------------------------------------------------------------------
    // Description: Get the users search results
    //----------------------------------------------------------------------
    public Cursor getSearchResults(Context context, String strSearch, int nSearchMode, String strSinceTime, String[] lstSyncColumns) {
		// The base has no search and returns null.
		return(null);
    }
}
