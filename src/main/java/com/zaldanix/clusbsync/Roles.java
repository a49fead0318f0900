package com.zaldanix.clusbsync;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Table of planPlus roles, reached through the Instance singleton.
 */
public class Roles extends TableBase 
{
	/**
	 * COL_ values are positions in FIELDS_ALL and are used to read cursors returned by getRecord;
	 * keep both in the same order.
	 */
	public static final int COL_ID				= 0;
	public static final int COL_NAME			= 1;
	public static final int COL_PRIVATE			= 2;
	public static final int COL_SORTORDER		= 3;
	public static final int COL_MODIFIED_HH 	= 4;
    public static final int COL_WIRELESSID		= 5;
	public static final int COL_SORTDATE		= 6;

	public static final String TABLE_NAME		= "planPlusRoles";

	// Fields
	public static final String _ID				= "_id";
	public static final String NAME				= "name";
	public static final String PRIVATE			= "private";
	public static final String SORTORDER		= "sortOrder";
	public static final String MODIFIED_HH	 	= "modifiedHH";
	public static final String WIRELESSID		= "wirelessID";
	public static final String SORTDATE			= "sortDate";

	public static final Uri CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/roles");

    // ---------------------------------------------------------------------------------------------
	// Define our projection/fields
	public static final String[] FIELDS_ALL = new String[] { _ID, NAME, PRIVATE, SORTORDER, MODIFIED_HH, WIRELESSID, SORTDATE };
	
    // ---------------------------------------------------------------------------------------------
	// Create table string constant
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + 
			_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			NAME + " TEXT DEFAULT '', " +
			PRIVATE + " INTEGER DEFAULT 0, " +
			SORTORDER + " INTEGER DEFAULT 0, " +
			MODIFIED_HH + " INTEGER DEFAULT 0, " +
			WIRELESSID + " TEXT DEFAULT '', " +
        	SORTDATE + " INTEGER DEFAULT 0" +
	    ")";

	// ---------------------------------------------------------------------------------------------
	// Create a singleton of the class
	public static final Roles Instance = new Roles();

	@Override
	public Uri getContentUri()
	{
		return CONTENT_URI;
	}

	@Override
	public String getCreateTable()
	{
		return CREATE_TABLE;
	}

	@Override
	public String[] getFields()
	{
		return FIELDS_ALL;
	}

	@Override
	public String getIDField()
	{
		return _ID;
	}

	@Override
	public int getRecordType()
	{
		// Same value as RolesEditActivityPlanPlus.getRecordType(). It tags deleted entries and
		// search suggestion links.
		return 1013;
	}

	@Override
	public String getTableName() 
	{
		return TABLE_NAME;
	}

	@Override
	public String getTag()
	{
		return "Roles";
	}

    /**
     * Every save writes MODIFIED_HH with the current time. Ignoring it keeps an unedited record
     * from counting as changed.
     */
    @Override
    protected ArrayList<String> getRecordChangedIgnoreFields()
    {
        ArrayList<String> listIgnoreFields = new ArrayList<String>();

        // Add the fields that should be ignored
        listIgnoreFields.add(MODIFIED_HH);

        return listIgnoreFields;
    }

    /**
     * Every non-empty keyword must match (AND) one of nine LIKE patterns against the aliased
     * searchField. For example, "home work" builds two groups and 18 arguments; filterType 1 adds
     * a final "0" for the private check.
     */
    @Override
    protected ClSqlDatabase.QueryInfo getSearchQuery(String[] projection, String filter, int filterType, String extraWhere, String[] extraWhereArgs) 
    {
        // Make sure the database is valid
        if (App.DB == null)
            return null;

        ArrayList<String> args = new ArrayList<String>();
        ArrayList<String> searchFields = new ArrayList<String>();
        ArrayList<String> fields = new ArrayList<String>();
        ClSqlDatabase.QueryInfo q = new ClSqlDatabase.QueryInfo();
        String filterArgs = null;
        // In space mode, searchField starts with a space and patterns start with "% ", so a
        // keyword only matches at the start of a word.
        boolean bUseSpaceInSearch = App.DB.useSpaceInSearch(extraWhere);

        // Let's include the fields passed (if any) and our searchField as long as a filter was passed
        for (String field : projection)
        {
            fields.add(field);
        }

        // If we have a filter then it appears the caller wants to search
        if (filter != null)
        {
            searchFields.add(NAME);

            // Add our search field as a field returned by the query
            String[] keywords = filter.split(" ");
            int nKeywords = keywords.length;
            String concatenation = null;

            // Build the concatenation including all search fields
            for(String m_strSearchField : searchFields)
            {
                if (concatenation != null)
                {
                    if (bUseSpaceInSearch)
                        concatenation += " || ' ' || ";
                    else
                        concatenation += " || ";
                }
                else
                {
                    if (bUseSpaceInSearch)
                        concatenation = "(' ' || ";
                    else
                        concatenation = "(";
                }

                concatenation += "COALESCE(" + m_strSearchField + ",\"\")";
            }

            concatenation += ") AS searchField";

            for (int i = 0 ; i < nKeywords ; i++)
            {
                String keyword = keywords[i];

                if (keyword != null && keyword.length() > 0)
                {
                    if (filterArgs == null)
                        filterArgs = "((searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR " +
                                "searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR " +
                                "searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?)";
                    else
                        filterArgs += " AND (searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR " +
                                "searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR " +
                                "searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?)";

                    // When space search is used, the keyword must follow a space
                    if (bUseSpaceInSearch)
                    {
                        args.add("% " + keyword + "%");
                        args.add("% " + keyword.toLowerCase() + "%");
                        args.add("% " + keyword.toUpperCase() + "%");
                    }
                    else
                    {
                        args.add("%" + keyword + "%");
                        args.add("%" + keyword.toLowerCase() + "%");
                        args.add("%" + keyword.toUpperCase() + "%");
                    }

                    // These patterns also match the upper-cased keyword directly after a bracket,
                    // e.g. "(WORK".
                    args.add("%(" + keyword.toUpperCase() + "%");
                    args.add("%)" + keyword.toUpperCase() + "%");
                    args.add("%[" + keyword.toUpperCase() + "%");
                    args.add("%]" + keyword.toUpperCase() + "%");
                    args.add("%{" + keyword.toUpperCase() + "%");
                    args.add("%}" + keyword.toUpperCase() + "%");
                }
            }

            // Closes the outer parenthesis opened with the first keyword group.
            if (filterArgs != null)
                filterArgs += ")";
            // The alias is projected so the WHERE clause can refer to searchField.
            fields.add(concatenation);

            // For this filter type, exclude private records
            if (filterType == ClSqlDatabase.SEARCH_SELECTION_HIDEPRIVATE)
            {
                // Filter type SEARCH_SELECTION_HIDEPRIVATE keeps only records whose private flag is 0.
                filterArgs = (filterArgs == null ? "" : "(" + filterArgs + ") AND ") + PRIVATE + "=?";
                args.add("0");
            }
        }

        q.m_sFields = fields.toArray(new String[fields.size()]);
        q.m_sSelection = filterArgs;
        q.m_sSelectionArgs = args.toArray(new String[args.size()]);
        q.m_sSortOrder = NAME + " COLLATE LOCALIZED";

        return q;
    }

    /**
     * Builds search-suggestion rows. Returns null when there is no database or no cursor. Columns
     * 0 to 2 follow the projection _ID, NAME, MODIFIED_HH; the appended searchField is not read.
     */
    @Override
    public Cursor getSearchResults(Context context, String filter, int filterType, String extraWhere, String[] extraWhereArgs)
    {
        Cursor cursorSearch = null;
        MatrixCursor cursorMatrixSearch = null;
        ClxSimpleDateFormat m_dateFormat = ClxSimpleDateFormat.getMediumDateFormat(context);
        ClxSimpleDateFormat m_timeFormat = ClxSimpleDateFormat.getTimeFormat(context);
        String[] projection = new String[] { _ID, NAME, MODIFIED_HH };
        ClSqlDatabase.QueryInfo q = getSearchQuery(projection, filter, filterType, extraWhere, extraWhereArgs);

        // Make sure the query is ready to go
        if (q != null)
        {
            // Run the query so the cursor is ready to go
            cursorSearch = getRecords(q.m_sFields, q.m_sSelection, q.m_sSelectionArgs, q.m_sSortOrder);
        }

        // Make sure we have valid results to work with
        if (cursorSearch != null)
        {
            int iCount = cursorSearch.getCount();

            // Create a matrix cursor to match the expected columns
            String[] cols = {_ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
                    SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, SearchManager.SUGGEST_COLUMN_ICON_1 };
            cursorMatrixSearch = new MatrixCursor(cols, iCount);
            boolean bMoreCursorData = cursorSearch.moveToFirst();

            // Run the cursor from beginning to end
            while (bMoreCursorData)
            {
                // Create a new row
                MatrixCursor.RowBuilder row = cursorMatrixSearch.newRow();

                // Add each column
                row.add(cursorSearch.getLong(0));     // _ID
                row.add(cursorSearch.getString(1));   // Name
                long modifiedHH = cursorSearch.getLong(2);
                row.add(m_dateFormat.format(modifiedHH) + " " + m_timeFormat.format(modifiedHH));         // Date

                // Link to the record selected in search
                row.add(getRecordType() + "/" + cursorSearch.getLong(0));     // id

                // Add the icon
                row.add(R.drawable.planning_compass);

                // Move to the next row
                bMoreCursorData = cursorSearch.moveToNext();
            }

            // Close out cursorSearch
            cursorSearch.close();
        }

        return cursorMatrixSearch;
    }

    /**
     * Create a new deleted entry for a record we just deleted.
     * @param lID - The _id of the record we deleted
     */
    @Override
    public void createDeletedEntry(long lID)
    {
        ContentValues values = new ContentValues();
        String strWirelessID = null;
        Cursor cursorData = getRecord(lID);

        // Get the wireless ID
        if (cursorData != null)
        {
            if (cursorData.moveToFirst())
                strWirelessID = cursorData.getString(COL_WIRELESSID);

            cursorData.close();
        }

        values.put("modifiedHH", System.currentTimeMillis());
        values.put("recordId", lID);
        values.put("recordType", getRecordType());
        values.put("externalId", (String)null);
        values.put("id", (String)null);
        values.put("wirelessID", strWirelessID);

        App.DB.mySqlDatabaseHelper.insert("deleted", null, values);
    }

	@Override 
	public ArrayList<String> updateDatabaseSchema(long lOldVersion, long lNewVersion)
	{
		ArrayList<String> listUpdateSQL = new ArrayList<String>();

        // Older databases get the table recreated
		if (lOldVersion < 60)
        {
            listUpdateSQL.add("DROP TABLE IF EXISTS " + TABLE_NAME);
            listUpdateSQL.add(CREATE_TABLE);
        }
        return listUpdateSQL;
	}
    
	/** 
	 * Get the wireless ID for a record
	 * @param lRecordID - The _id of the record
	 * @return The wireless ID or null if not found
	 */
	public String getWirelessID(long lRecordID)
	{
		String strWirelessID = null;
		Cursor cursorData = getRecord(lRecordID, new String[] { WIRELESSID });

		// Get the wireless ID
		if (cursorData != null)
		{
			if (cursorData.moveToFirst())
			{
				strWirelessID = cursorData.getString(0);
			}

			// Close out the cursor here
			cursorData.close();
			cursorData = null;
		} 

		return strWirelessID;
	}

    /**
     * Get the ID of the record using the wireless ID passed
     * @param strWirelessID - The wireless ID of the record
     * @return The _id of the record or 0 if not found
     */
	public long getAutoID(String strWirelessID)
	{
		long lAutoID = 0;
		Cursor cursorData = getRecords(new String[] { _ID }, WIRELESSID + "=?", new String[]{ strWirelessID }, null);

		// Get the ID
		if (cursorData != null)
		{
			if (cursorData.moveToFirst())
			{
				lAutoID = cursorData.getLong(0);
			}

			// Close out the cursor here
			cursorData.close();
			cursorData = null;
		}

		return lAutoID;
	}

    /**
     * Get the highest sort order
     * @return The highest sort order or 0 if there are no records
     */
    public int getHighestSortOrder()
    {
        Cursor cursorData = null;
        String strTopOrder = "1";
        int nSort = 0;

        // Get the first record assuming we sort by descending
        cursorData = getRecords(new String[] { SORTORDER }, null, null, SORTORDER + " DESC", strTopOrder);

        // See if we have some records
        if (cursorData != null)
        {
            // An empty table leaves nSort at 0, so the first new role gets sort order 1.
            if (cursorData.moveToFirst() && cursorData.getCount() > 0)
                nSort = cursorData.getInt(0);

            cursorData.close();
            cursorData = null;
        }

        return nSort;
    }
}
