package com.zaldanix.clusbsync;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Table helper for planPlusSubRoles, record type 1015. It is used through the shared Instance.
 */
public class SubRoles extends TableBase
{
    public static final String TABLE_NAME = "planPlusSubRoles";

    // The columns we want to work with
    public static final String _ID = "_id";
    public static final String NAME = "name";
    public static final String PRIVATE = "private";
    public static final String SORTORDER = "sortOrder";
    public static final String PARENTID = "parentID";
    public static final String MODIFIED_HH = "modifiedHH";
    public static final String WIRELESSID = "wirelessID";
    public static final String SORTDATE    = "sortDate";
    public static final String WIRELESS_PARENTID = "wirelessParentID";

    // The column indices for cursors returned with FIELDS_ALL
    public static final int   COL_ID          = 0;
    /**
     * These indices hold only for cursors queried with FIELDS_ALL, and must follow its order.
     */
    public static final int   COL_NAME        = 1;
    public static final int   COL_PRIVATE     = 2;
    public static final int   COL_SORTORDER   = 3;
    public static final int   COL_PARENTID    = 4;
    public static final int   COL_MODIFIED_HH = 5;
    public static final int   COL_WIRELESSID  = 6;
    public static final int   COL_SORTDATE    = 7;
    public static final int   COL_WIRELESS_PARENTID = 8;
    
	public static final Uri CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/subroles");
    
	// Table Creation String (must be run once to create table!)
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + 
	_ID          + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + 
	NAME         + " TEXT DEFAULT '', " +
	PRIVATE      + " INTEGER DEFAULT 0, " +
	SORTORDER    + " INTEGER DEFAULT 0, " +
	PARENTID     + " INTEGER DEFAULT 0, " +
    MODIFIED_HH  + " INTEGER DEFAULT 0, " + 
    WIRELESSID   + " TEXT DEFAULT '',"    +
    SORTDATE     + " INTEGER DEFAULT 0, " +
    WIRELESS_PARENTID + " TEXT DEFAULT ''" +
	")";    
    
    public static final SubRoles Instance = new SubRoles();
    
    // A string array of the above columns, used in queries.
    public static final String[] FIELDS_ALL = {
        _ID, NAME, PRIVATE, SORTORDER, PARENTID, MODIFIED_HH, WIRELESSID, SORTDATE, WIRELESS_PARENTID };

    @Override
    public String getTag()
    {
        return "SubRoles";
    }

    @Override
    public int getRecordType()
    {
        return 1015;
    }
    
    @Override
    protected ArrayList<String> getRecordChangedIgnoreFields()
    {
        ArrayList<String> fields = new ArrayList<String>();
        // modifiedHH is refreshed on every save. Excluding it means a save with no other edits is
        // not treated as a change.
        fields.add(SubRoles.MODIFIED_HH);
        
        return fields;
    }
    
    /**
     * Build up the QueryInfo() class to be able to search for the keywords given
     * in the fields given
     * @param searchString
     * @param privateFilter
     * @param sOrderBy
     * @return query info, or null if there is no database
     */
    @Override
    protected ClSqlDatabase.QueryInfo getSearchQuery(String[] sFields, String searchString, int privateFilter, String sOrderBy, String[] searchAll)
    {
        // Without a database there is nothing to query.
        if (App.DB == null)
            return null;
        
        ArrayList<String> searchFields = new ArrayList<String>();
        ArrayList<String> fields = new ArrayList<String>();
        ArrayList<String> searchValues = new ArrayList<String>();
        ClSqlDatabase.QueryInfo queryInfo = new ClSqlDatabase.QueryInfo();
        String queryFields = null;
        String whereClause = null;
        boolean bUseSpaceInSearch = App.DB.useSpaceInSearch(sOrderBy);
        
        // The caller's fields come first. The computed searchField column is appended after them.
        for(String element:sFields)
        {
            fields.add(element);
        }

        
        // Only the name is searched.
        searchFields.add(SubRoles.NAME);
        
        // Add the search field
        if (searchString != null)
        {
            String sqliteConcat = "";
            
            // Break up the search string so that we can search for multiple items.
            //  The search string is broken up by spaces so that each word can 
            //  be searched for separately, even if the words are not next to
            //  each other in the field
            String[] searchList = searchString.split(" ");

            // To create a new search field, we combine all the desired fields into a single field
            //  that can be searched. Insert a space in between the strings to force a "start
            //  of string" when using the LIKE term.
            // The query field should look something like this: 
            //  (' ' || COALESCE(name,"")) AS searchField
            for (String searchField:searchFields)
            {
                if (sqliteConcat.length() != 0)
                {
                    // The leading space lets "% word%" match only at a word start. For example, "
                    // Team lead" matches "% lea%", but not "% eam%".
                    if (bUseSpaceInSearch)
                    {
                        sqliteConcat += " || ' ' || COALESCE(" + searchField + ",\"\")";
                    }
                    else
                    {
                        sqliteConcat += " || COALESCE(" + searchField + ",\"\")";
                    }
                }
                else
                {
                    if (bUseSpaceInSearch)
                    {
                        sqliteConcat += "(' ' || COALESCE(" + searchField + ",\"\")";
                    }
                    else
                    {
                        sqliteConcat += "(COALESCE(" + searchField + ",\"\")";
                    }   
                }
            }     

            // This closes the parenthesis opened for the first field. With name alone the result
            // is (' ' || COALESCE(name,"")) AS searchField.
            sqliteConcat  += ") AS searchField";

            queryFields  = sqliteConcat;
           
            // Use the concatenation field for new query
            fields.add(queryFields);
            
            // Start building the where clause search query
            whereClause = "";
            
            // Search for 9 different cases for each word: as given, lowercase and uppercase,
            //    and uppercase directly following one of the brackets ( ) [ ] { }
            for (String searchString2:searchList)
            {
                // Splitting on single spaces yields empty tokens for repeated spaces. Those are
                // skipped here.
                if (searchString2 != null && searchString2.length() > 0)
                {
                    // For first time through, open a parenthesis for search query
                    if (whereClause.length() == 0)
                        whereClause += "(";
                    else
                        whereClause += " AND ";
                    
                    // Add 9 where clause parts
                    whereClause += "(searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?)";
                    
                    // Each word adds nine placeholders and nine values, in the same order, and
                    // words are ANDed. For example, "foo bar" binds 18 arguments.
                    if (bUseSpaceInSearch)
                    {
                        searchValues.add("% " + searchString2 + "%");
                        searchValues.add("% " + searchString2.toLowerCase() + "%");
                        searchValues.add("% " + searchString2.toUpperCase() + "%");
                    }
                    else
                    {
                        searchValues.add("%" + searchString2 + "%");
                        searchValues.add("%" + searchString2.toLowerCase() + "%");
                        searchValues.add("%" + searchString2.toUpperCase() + "%");
                    }  
                    
                    searchValues.add("%(" + searchString2.toUpperCase() + "%");
                    searchValues.add("%)" + searchString2.toUpperCase() + "%");
                    searchValues.add("%[" + searchString2.toUpperCase() + "%");
                    searchValues.add("%]" + searchString2.toUpperCase() + "%");
                    searchValues.add("%{" + searchString2.toUpperCase() + "%");
                    searchValues.add("%}" + searchString2.toUpperCase() + "%");
                }
            }
            
            // Close the where clause for search, or drop it if no word was given
            if (whereClause.length() > 0)
                whereClause += ")";
            else
                whereClause = null;
        }

        // The private filter applies only when a search string was given, since queryFields is set
        // only then.
        if(privateFilter == 1)
        {
            // Private records are excluded
            if (queryFields != null)
            {
                whereClause = (whereClause == null ? "" : "(" + whereClause + ") AND ") + SubRoles.PRIVATE + "=?";
                // This value is added last to match the trailing "?".
                searchValues.add("0");
            }
        }

        queryInfo.m_sFields = fields.toArray(new String[fields.size()]);
        queryInfo.m_sSelection = whereClause;
        queryInfo.m_sSelectionArgs = searchValues.toArray(new String[searchValues.size()]);
        // Results are always sorted by name. sOrderBy only decides whether the space prefix is
        // used.
        queryInfo.m_sSortOrder = SubRoles.NAME + " COLLATE LOCALIZED";

        return queryInfo;
    }

    /**
     * Search the records and return the results as search suggestions
     * @return
     */
    @Override
    public Cursor getSearchResults(Context context, String searchString, int privateFilter, String sOrderBy, String[] searchAll)
    {
        // The query returns _id, name, modifiedHH and then searchField. COL_ID and COL_NAME happen
        // to match this order, but COL_PRIVATE does not.
        final String[] SEARCH_FIELDS = {
                _ID,
                NAME,       // "name" is used to display text
                MODIFIED_HH // we display the modifiedHH as a date
        };
        
        ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getMediumDateFormat(context); 
        ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(context);
        Cursor resultCursor = null;
        Cursor cursorSearchResult = null;
        ClSqlDatabase.QueryInfo queryInfo = getSearchQuery(SEARCH_FIELDS, searchString, privateFilter, sOrderBy, searchAll);        

        if (queryInfo != null)
            resultCursor = this.getRecords(queryInfo.m_sFields, queryInfo.m_sSelection,
                    queryInfo.m_sSelectionArgs, queryInfo.m_sSortOrder);
        
        // Copy cursorSearch into a matrixCursor containing the SearchManager defined columns.
        if (resultCursor != null)
        {
            int count = resultCursor.getCount();
            // Values added to each row below must follow this column order.
            String[] COLUMNS = { 
                    "_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
                    SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, SearchManager.SUGGEST_COLUMN_ICON_1};
            cursorSearchResult = new MatrixCursor(COLUMNS, count); 
            boolean bResult = resultCursor.moveToFirst();

            while(bResult)
            {                
                MatrixCursor.RowBuilder builder = ((MatrixCursor)cursorSearchResult).newRow(); 
                
                builder.add(Long.valueOf(resultCursor.getLong(COL_ID)));
                builder.add(resultCursor.getString(COL_NAME));
                // Index 2 is modifiedHH in the SEARCH_FIELDS projection.
                long lModifiedTime = resultCursor.getLong(2);
                builder.add(dateFormat.format(lModifiedTime) + " " + timeFormat.format(lModifiedTime));
                // The suggestion data id has the form "<record type>/<row id>", e.g. "1015/42".
                builder.add(getRecordType() + "/" + resultCursor.getLong(COL_ID));
                builder.add(Integer.valueOf(R.drawable.planning_compass));
  
                bResult = resultCursor.moveToNext();
            }
            
            resultCursor.close();
        }
       
        return cursorSearchResult;
    }
    
    /**
     * Because newer versions of the app rely on file fields added with newer versions of the 
     * database we may need to update the database when our versions change
     * This function will take care of this by altering the tables properly
     * @param previousVersion The previous database version
     * @param currentVersion The current database version
     * @return The list of SQL commands to run
     */
    @Override
    public ArrayList<String> updateDatabaseSchema(long previousVersion, long currentVersion)
    {
        ArrayList<String> alterTableCommands = new ArrayList<String>();
        
        // Databases older than version 60 have the table dropped and recreated, so any rows in it
        // are lost. Newer versions get no commands.
        if (previousVersion < 60)
        {
            // Table planPlusSubRoles is new, recreate it
            alterTableCommands.add("DROP TABLE IF EXISTS " + TABLE_NAME);
            alterTableCommands.add(CREATE_TABLE);
        }
        
        return alterTableCommands;
    }
    
    /**
     * Get the highest sort order of the records with the given parent
     * @return
     */
    public int getHighestSortOrder(long lParentID)
    {
        String[] fields = { SORTORDER };
        int iHighestSortOrder = 0;
        
        // Sorting descending with limit "1" returns only the largest sort order among the parent's
        // children.
        Cursor cursor = getRecords(fields, PARENTID + "=?", new String[] { Long.toString(lParentID)}, SORTORDER + " DESC", "1");
        if (cursor != null)
        {
        	if (cursor.moveToFirst())
        		iHighestSortOrder = cursor.getInt(0);
        	cursor.close();
        }

        // 0 when the parent has no children, so a new first child gets 1.
        return iHighestSortOrder;
    }
    
    @Override
    public void createDeletedEntry(long lRecordID)
    {
        ContentValues dataValues = new ContentValues();
        String wirelessID = null;
        // The wireless id is read from the live row, so this must run before the row is deleted.
        // Otherwise the id is saved as null.
        Cursor cursor = getRecord(lRecordID);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            	wirelessID = cursor.getString(SubRoles.COL_WIRELESSID);
            cursor.close();
        }

        long lModifiedHH = System.currentTimeMillis();
        dataValues.put("modifiedHH", lModifiedHH);
        dataValues.put("recordId", lRecordID);
        dataValues.put("recordType", getRecordType());
        dataValues.put("externalId", (String)null);
        dataValues.put("id", (String)null);
        dataValues.put("wirelessID", wirelessID);
        // This writes to the shared "deleted" table, keyed by record type and id, and uses App.DB
        // without a null check.
        App.DB.mySqlDatabaseHelper.insert("deleted", null, dataValues);
    }

    @Override
    public Uri getContentUri()
    {
        return CONTENT_URI;
    }

    @Override
    public String getIDField()
    {
        return _ID;
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }

    @Override
    public String[] getFields()
    {
        return FIELDS_ALL;
    }

    @Override
    public String getCreateTable()
    {
        return CREATE_TABLE;
    }
}
