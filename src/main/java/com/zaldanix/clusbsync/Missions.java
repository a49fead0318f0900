/*
 * Describes the missions table and supplies its metadata (name, schema, content URI, projection
 * and record type) to TableBase. It also builds search queries over the table and turns their
 * results into search-suggestion rows. getSearchResults calls getSearchQuery to build a query,
 * runs it through getRecords and copies each row into a MatrixCursor. createDeletedEntry reads a
 * record's wireless ID and writes a row into the "deleted" table. The COL_ indexes, FIELDS_ALL and
 * the CREATE TABLE column order must agree.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;

public class Missions extends TableBase
{
    public static final Uri     CONTENT_URI                = Uri.parse("content://com.zaldanix.clusb/missions"); 

    public static final String  TABLE_NAME                 = "planPlusMissions";
    /**
     * Shared single instance, so callers need not create their own.
     */
    public static final Missions    Instance               = new Missions();

    // KEEP FIELD COLUMNS AND FIELD PROJECTION IN THE SAME ORDER
    public static final String _ID                         = "_id";
    public static final String NAME                        = "name";
    public static final String PRIVATE                     = "private";
    public static final String SORTORDER                   = "sortOrder";
    public static final String NOTE                        = "note";
    
    // Fields
    public static final String WIRELESSID                  = "wirelessID";
    public static final String MODIFIED_HH                 = "modifiedHH";

    /**
     * MODIFIED_HH comes before WIRELESSID here. That matches FIELDS_ALL and COL_MODIFIED_HH = 5,
     * COL_WIRELESSID = 6.
     */
    public static final String  CREATE_TABLE               = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                                                             _ID                           + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + 
                                                             NAME                          + " TEXT DEFAULT '', " +
                                                             PRIVATE                       + " INTEGER DEFAULT 0, " +
                                                             SORTORDER                     + " INTEGER DEFAULT 0, " +
                                                             NOTE                          + " TEXT DEFAULT '', " +
                                                             MODIFIED_HH                   + " INTEGER DEFAULT 0, " +
                                                             WIRELESSID                    + " TEXT DEFAULT ''" +       
                                                             ")";
    
    /**
     * Positions within FIELDS_ALL. They are valid only for cursors that use that full projection,
     * as the one returned by getRecord is read in createDeletedEntry.
     */
    public static final int COL_ID                         =  0;
    public static final int COL_NAME                       =  1;
    public static final int COL_PRIVATE                    =  2;
    public static final int COL_SORTORDER                  =  3;
    public static final int COL_NOTE                       =  4;
    public static final int COL_MODIFIED_HH                =  5;
    public static final int COL_WIRELESSID                 =  6;

    public static final String[] FIELDS_ALL = {    
                                                        _ID,
                                                        NAME,            
                                                        PRIVATE,        
                                                        SORTORDER,    
                                                        NOTE,
                                                        MODIFIED_HH,        
                                                        WIRELESSID                                                                                                                                                             
                                                };
                                               
    @Override
    public String[] getFields()
    {
        return FIELDS_ALL;
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }
    
    @Override
    public String getCreateTable()
    {
        return CREATE_TABLE;
    }

    @Override
    public Uri getContentUri()
    {
        return CONTENT_URI;
    }
    
    @Override
    public int getRecordType()
    {
        // Also used as the prefix of search intent data and as recordType in deleted entries.
        return 1010;
    }

    @Override
    public String getTag()
    {
        return "Missions";
    }
    
    @Override
    public String getIDField()
    {
        return _ID;
    }
    
    @Override
    protected ArrayList<String> getRecordChangedIgnoreFields()
    {
        // Only the modification timestamp is listed, so edits to the other columns are not in this
        // list.
        ArrayList<String> arrayReturn = new ArrayList<String>();
        
        arrayReturn.add(MODIFIED_HH);

        return arrayReturn;
    }

    @Override
    protected ClSqlDatabase.QueryInfo getSearchQuery(String[] sFieldNames, String sQuery, int iPrivate, String sTimePeriod, String[] sOtherArgs)
    {
        if(App.DB == null) return null;

        String          sSelection = null;
        ArrayList<String> arrayFieldNames = new ArrayList<String>();        // Keeps track of all of the fields we are to return
        ArrayList<String> arraySelectionArgs = new ArrayList<String>();
        
        ClSqlDatabase.QueryInfo queryInfo = new ClSqlDatabase.QueryInfo();
        
        // When true, the fields are joined with spaces and a leading space, and the first three
        // patterns need a space before the word, so words match only at word starts.
        boolean bSearchTimePeriod = App.DB.useSpaceInSearch(sTimePeriod);
        
        // Add the field names we normally return
        for(String sField: sFieldNames)
            arrayFieldNames.add(sField);

        // A query of nothing but spaces fails this test and goes to the private-only branch below.
        // A null query gets no selection at all.
        if(sQuery != null && sQuery.replace(" ", "").length() > 0)
        {
            // These are the fields we should search
            ArrayList<String> arraySearchFields = new ArrayList<String>();
            arraySearchFields.add(NAME);
            arraySearchFields.add(NOTE);
            
            // Build field that contains all fields we should search
            String sSearchField = null;
            // With spaces on, this builds "(' ' || COALESCE(name,\"\") || ' ' ||
            // COALESCE(note,\"\")) AS searchField". With spaces off, the fields are joined by a
            // bare "||".
            for(String sField: arraySearchFields)
            {
                if(sSearchField != null)
                {
                    if(bSearchTimePeriod) sSearchField += " || ' ' || ";
                    else                  sSearchField += " || ";
                }
                else
                {
                    sSearchField = "(";
                    if(bSearchTimePeriod) sSearchField = "(' ' || ";
                }

                // Concatenate all search fields together so we only have to search against 1 field
                sSearchField += "COALESCE(" + sField + ",\"\")";
            }
            sSearchField += ") AS searchField";
            
            // The first iteration may only contain 1 word, but multiples will be separated by a space
            String[] sSearchWords = sQuery.split(" ");
            
            int iWordCount = sSearchWords.length;
            for(int iWordIndex = 0; iWordIndex < iWordCount; iWordIndex++)
            {
                String sSearchWord = sSearchWords[iWordIndex];
                if(sSearchWord == null) continue;
                if(sSearchWord.length() <= 0) continue;
                
                // Each word adds a group of nine LIKE tests joined by OR, and the groups are
                // joined by AND. Nine arguments follow each group, in placeholder order: three
                // case variants and six bracket variants. "big cat" gives two groups and 18
                // arguments.
                if(sSelection == null)  sSelection = "((searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?)";
                else                    sSelection += " AND (searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?)";
                
                if(bSearchTimePeriod)
                {
                    // Word preceded by a space, as typed, lower case and upper case
                    arraySelectionArgs.add("% " + sSearchWord + "%");
                    arraySelectionArgs.add("% " + sSearchWord.toLowerCase() + "%");
                    arraySelectionArgs.add("% " + sSearchWord.toUpperCase() + "%");
                }
                else
                {
                    // Word anywhere, as typed, lower case and upper case
                    arraySelectionArgs.add("%" + sSearchWord + "%");
                    arraySelectionArgs.add("%" + sSearchWord.toLowerCase() + "%");
                    arraySelectionArgs.add("%" + sSearchWord.toUpperCase() + "%");
                }
                
                // Upper case word preceded by a bracket
                arraySelectionArgs.add("%(" + sSearchWord.toUpperCase() + "%");
                arraySelectionArgs.add("%)" + sSearchWord.toUpperCase() + "%");
                arraySelectionArgs.add("%[" + sSearchWord.toUpperCase() + "%");
                arraySelectionArgs.add("%]" + sSearchWord.toUpperCase() + "%");
                arraySelectionArgs.add("%{" + sSearchWord.toUpperCase() + "%");
                arraySelectionArgs.add("%}" + sSearchWord.toUpperCase() + "%");
            }
            // Closes the outer parenthesis opened by the first group. A query that passed the test
            // above has at least one non-empty word, so that group exists.
            sSelection += ")";
            
            // Add the search field column
            arrayFieldNames.add(sSearchField);
            
            // Also search in the note
            sSelection += " OR (";
            boolean bNoteWordAdded = false;
            for(int iWordIndex = 0; iWordIndex < iWordCount; iWordIndex++)
            {
                String sSearchWord = sSearchWords[iWordIndex];
                if(sSearchWord == null) continue;
                if(sSearchWord.length() <= 0) continue;
                
                if(bNoteWordAdded)      sSelection += " AND ";
                sSelection += NOTE + " LIKE ?";
                bNoteWordAdded = true;
    
                arraySelectionArgs.add("%" + sSearchWord + "%");
            }
            sSelection += ")";

            // With iPrivate 1, the whole word condition is wrapped and the extra test private = 0
            // is added to it with AND.
            if(iPrivate == 1)
            {
                sSelection = "(" + sSelection + ") AND private=?";
                
                // We do not want to return records marked as private
                arraySelectionArgs.add("0");
            }
        }
        else if(sQuery != null && iPrivate == 1)
        {
            // A query of spaces alone has no words, so only the private filter applies
            sSelection = "private=?";
            arraySelectionArgs.add("0");
        }
        
        // When words were given, the last column is the searchField expression, after the caller's
        // fields.
        queryInfo.m_sFields = arrayFieldNames.toArray(new String[arrayFieldNames.size()]);
        queryInfo.m_sSelection = sSelection;
        queryInfo.m_sSelectionArgs = arraySelectionArgs.toArray(new String[arraySelectionArgs.size()]);
        // LOCALIZED is the collation Android's SQLite provides for sorting by the device locale.
        queryInfo.m_sSortOrder = NAME + " COLLATE LOCALIZED";

        return queryInfo;
    }

    @Override
    public Cursor getSearchResults(Context context, String sQuery, int iPrivate, String sTimePeriod, String[] sOtherArgs)
    {
        MatrixCursor    cursorFormatted = null;
        ClxSimpleDateFormat shortDateFormat  = ClxSimpleDateFormat.getMediumDateFormat(context);
        ClxSimpleDateFormat shortTimeFormat  = ClxSimpleDateFormat.getTimeFormat(context);

        String          sName       = null;
        long            lMemos       = -1;
        String          sDisplay    = null;
        int             iIcon       = 0;
        long            lStartDate  = 0;
        String          sIntentData = null;
        
        // This projection makes the cursor columns 0 = _id, 1 = name, 2 = modifiedHH. Only COL_ID
        // lines up with these, so the other columns are read by literal index.
        ClSqlDatabase.QueryInfo queryInfo = getSearchQuery(new String[] {_ID, NAME, MODIFIED_HH}, sQuery, iPrivate, sTimePeriod, sOtherArgs);
        Cursor cursor = null;
        if(queryInfo != null)
            cursor = getRecords(queryInfo.m_sFields, queryInfo.m_sSelection, queryInfo.m_sSelectionArgs, queryInfo.m_sSortOrder);
        
        if(cursor != null)
        {
            int iLength = cursor.getCount();
            
            // The column names are the ones Android search suggestions use for the row ID, two
            // text lines, intent data ID and icon.
            cursorFormatted = new MatrixCursor(new String[] {"_id", "suggest_text_1", "suggest_text_2", "suggest_intent_data_id", "suggest_icon_1"}, iLength);
    
            if(cursor.moveToFirst())
            {
                do
                {
                    lMemos       = cursor.getLong(COL_ID);
                    sName       = cursor.getString(1);
                    // Column 2 is modifiedHH, so the shown date and time are the last modification
                    // time, not a start date.
                    lStartDate  = cursor.getLong(2);
                    sDisplay    = shortDateFormat.format(lStartDate) + " " + shortTimeFormat.format(lStartDate);
                    // The record ID 42 gives "1010/42".
                    sIntentData = getRecordType() + "/" + cursor.getLong(COL_ID);
                    iIcon       = R.drawable.planning_mission;
                    
                    MatrixCursor.RowBuilder builder = cursorFormatted.newRow();

                    builder.add(lMemos);        // The ID of the mission
                    builder.add(sName);         // The name of the mission
                    builder.add(sDisplay);          // The display date
                    builder.add(sIntentData);       // The data string we use to launch the detail activity
                    builder.add(iIcon);             // The icon for the search
                }
                while(cursor.moveToNext()); 
            }
            cursor.close();
        }

        // Null when there is no database or when getRecords returned no cursor.
        return cursorFormatted;
    }
    
    @Override
    public void createDeletedEntry(long lID)
    {
        ContentValues contentValues = new ContentValues();
        
        String sWirelessID = null;
        // If the record is already gone, or has no row, the wireless ID stays null and null is
        // stored.
        Cursor cursor = getRecord(lID);
        if(cursor != null)
        {
            if(cursor.moveToFirst())
                sWirelessID = cursor.getString(COL_WIRELESSID);
            cursor.close();
        }
        
        // The deleted row holds the current time, the record ID, type 1010 and the wireless ID;
        // externalId and id are set explicitly to null.
        contentValues.put("modifiedHH", System.currentTimeMillis());
        contentValues.put("recordId", lID);
        contentValues.put("recordType", getRecordType());
        contentValues.put("externalId", (String)null);
        contentValues.put("id", (String)null);
        contentValues.put("wirelessID", sWirelessID);
          
        App.DB.mySqlDatabaseHelper.insert("deleted", null, contentValues);
    }
}
