/*
 * Defines the SQLite table for value rows (name, private flag, sort order, note, modified time,
 * wireless ID) and serves it through the TableBase contract via the shared Instance. Search works
 * in two steps. getSearchQuery turns a phrase into returned columns, a WHERE clause with bound
 * arguments and a sort order. getSearchResults runs that query and copies each row into a
 * MatrixCursor shaped for Android search suggestions. createDeletedEntry records a removed row in
 * the separate deleted table, reading that row's wireless ID first, so it must run while the row
 * still exists.
 */
package com.zaldanix.clusbsync;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Iterator;

public class Values extends TableBase 
{
    public static final String  TABLE_NAME           = "planPlusValues";
    public static final Uri     CONTENT_URI          = Uri.parse("content://com.zaldanix.clusb/values");

    
    /////////////////////////////////////////////////////////
    /// Column definitions
    /////////////////////////////////////////////////////////   
    public static final String      _ID                      = "_id";
    public static final String      NAME                     = "name";
    public static final String      PRIVATE                  = "private";
    public static final String      SORTORDER                = "sortOrder";
    public static final String      NOTE                     = "note";
    public static final String      MODIFIED_HH              = "modifiedHH";
    public static final String      WIRELESSID               = "wirelessID";
    
    // update FIELDS_ALL if you add any of these
    public static final int      COL_ID                      = 0;
    public static final int      COL_NAME                    = 1;
    public static final int      COL_PRIVATE                 = 2;
    public static final int      COL_SORTORDER               = 3;
    public static final int      COL_NOTE                    = 4;
    public static final int      COL_MODIFIED_HH             = 5;
    public static final int      COL_WIRELESSID              = 6;
    
    public static final String  CREATE_TABLE    =
    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
         _ID                  + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
         NAME		            + " TEXT DEFAULT '', " +
         PRIVATE                + " INTEGER DEFAULT 0, " +
         SORTORDER              + " INTEGER DEFAULT 0, " +
         NOTE		            + " TEXT DEFAULT '', " +
         MODIFIED_HH            + " INTEGER DEFAULT 0, " +
         WIRELESSID             + " TEXT DEFAULT ''" +
         ")";
    
    public static final String[]    FIELDS_ALL   = new String[] {_ID, NAME, PRIVATE, SORTORDER, NOTE, MODIFIED_HH, WIRELESSID};
    
    /**
     * Single shared object through which other classes, such as the edit screen, reach this table.
     */
    public static final Values Instance = new Values();

    @Override
    public String getTag()
    {
        return "Values";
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
    public int getRecordType()
    {
        // Type code 1011 tags this table's rows in deleted entries and in search-suggestion intent
        // data; the edit activity returns the same number.
        return(1011);
    }
    
    @Override
    public Uri getContentUri()
    {
        return(CONTENT_URI);
    }
    
    @Override
    public String getIDField()
    {
        return(_ID);
    }
    
    @Override
    public String[] getFields()
    {
        return(FIELDS_ALL);
    }
    
    @Override
    protected ArrayList<String> getRecordChangedIgnoreFields()
    {
        // A new list is built on each call and holds only modifiedHH. The edit screen stamps that
        // column with the current time on every save, and this is the one field set aside when
        // comparing a record with its stored row.
        ArrayList<String> vIgnoreFields = new ArrayList<String>();
        vIgnoreFields.add(MODIFIED_HH);
        return(vIgnoreFields);
    }
    
    /**
     * Writes a row to the deleted table holding the current time, the record ID, type 1011 and the
     * record's wireless ID, with externalId and id left null. The wireless ID comes from the live
     * row, so if the row is already gone or the cursor is null, wirelessID is stored as null.
     */
    @Override
    public void createDeletedEntry(long lRecordID)
    {
        ContentValues cv = new ContentValues();
        String        sWirelessID = null;
        Cursor        cursor = getRecord(lRecordID);

        if(cursor != null)
        {
            if(cursor.moveToFirst() == true)
                sWirelessID = cursor.getString(Values.COL_WIRELESSID);
            cursor.close();
        }

        cv.put("modifiedHH",    System.currentTimeMillis());
        cv.put("recordId",      lRecordID);
        cv.put("recordType",    getRecordType());
        cv.put("externalId",    (String)null);
        cv.put("id",            (String)null);
        cv.put("wirelessID",    sWirelessID);        
        App.DB.mySqlDatabaseHelper.insert("deleted", null, cv);
    }

    /**
     * Returns null when no database is open. With a null phrase the query has only the requested
     * fields, no selection and no private filter. Otherwise it appends a computed searchField
     * column and builds a selection from the phrase's space-separated words.
     */
    @Override
    protected ClSqlDatabase.QueryInfo getSearchQuery(String[] asReturnFields,
            String sSearchPhrase, int iTodo, String sLocaleLang,
            String[] asAdditionalWhereArgs) {
        if(App.DB == null)
            return(null);
        
        ArrayList<String>   vSearchFields           = new ArrayList<String>();
        ArrayList<String>   vReturnFields           = new ArrayList<String>();
        ArrayList<String>   vWhereArgs              = new ArrayList<String>();
        String              sWhere                  = null;     
        String              sNameField              = "searchField";
        String              sSearchField            = "";
        ClSqlDatabase.QueryInfo qi                  = new ClSqlDatabase.QueryInfo();
        boolean             bUseSpaceInSearch       = App.DB.useSpaceInSearch(sLocaleLang);
        
        for(String sReturnField:asReturnFields)
            vReturnFields.add(sReturnField);

        if(sSearchPhrase != null)
        {
            // Add the searchable fields to the search field
            vSearchFields.add(NAME);
            vSearchFields.add(NOTE);

            String[] sSearchWords = sSearchPhrase.split(" ");
            int      iWordCount = sSearchWords.length;

            // Build the search field by concatenating the searchable fields:
            //        (' ' || name || ' ' || note) AS searchField
            Iterator<String> iii = vSearchFields.iterator( );
            String           sField = null;
            while (iii.hasNext( ) == true)
            {
                sField = iii.next();
                // An empty sSearchField marks the first field, which opens the parenthesis; later
                // fields are joined with ||, plus a space in space mode. In space mode the result
                // is (' ' || COALESCE(name,"") || ' ' || COALESCE(note,"")) AS searchField.
                if(sSearchField != "")
                {
                    if(bUseSpaceInSearch)
                        sSearchField += " || ' ' || ";
                    else
                        sSearchField += " || ";
                }
                else
                {
                    if(bUseSpaceInSearch)
                        sSearchField = "(' ' || ";
                    else
                        sSearchField = "(";
                }
                // COALESCE keeps a NULL name or note from making the whole concatenation NULL.
                sSearchField += "COALESCE(" + sField + ",\"\")";
            }
            sSearchField += ") AS " + sNameField;

            // List out the search fields and where 
            String sSearchWord = null;
            // Number of LIKE placeholders per word. It must equal the nine arguments added below
            // for each word (three case forms plus six bracket forms), or placeholders and
            // arguments fall out of step.
            int    iEscapeSpecial = 9;
            for(int iii3=0; iii3 < iWordCount; iii3++)
            {
               // Return the search field to compare with, and 
               // add the words we are looking for for comparison
               sSearchWord = sSearchWords[iii3];
               // Empty pieces from repeated spaces are skipped, so "a  b" yields two words.
               if(sSearchWord != null && sSearchWord.length() > 0)
               {
                  // if the search term is empty, leave it out
                  if(sWhere == null)
                     sWhere = "((" + sNameField + " LIKE ?";
                  else
                     sWhere += " AND (" + sNameField + " LIKE ?";
                  for(int iii4=1; iii4 < iEscapeSpecial; iii4++)
                     sWhere += " OR " + sNameField + " LIKE ?";
                  
                  if(bUseSpaceInSearch)
                  {
                      // A pattern like "% pen%" matches pen only after a space. The search field
                      // puts a space before the name and between name and note, so this is a
                      // word-start match.
                      vWhereArgs.add("% " + sSearchWord + "%");           // match base word
                      vWhereArgs.add("% " + sSearchWord.toLowerCase() + "%");   // match lower case
                      vWhereArgs.add("% " + sSearchWord.toUpperCase() + "%");   // match upper case
                  }
                  else
                  {
                      vWhereArgs.add("%" + sSearchWord + "%");           // match base word
                      vWhereArgs.add("%" + sSearchWord.toLowerCase() + "%");   // match lower case
                      vWhereArgs.add("%" + sSearchWord.toUpperCase() + "%");   // match upper case
                  }
                  // The bracket forms match a word right after (, ), [, ], { or }, where no space
                  // precedes it; they use only the upper-case form.
                  vWhereArgs.add("%(" + sSearchWord.toUpperCase() + "%"); // match parentheses of current word with upper case
                  vWhereArgs.add("%)" + sSearchWord.toUpperCase() + "%"); // match parentheses of current word with upper case
                  vWhereArgs.add("%[" + sSearchWord.toUpperCase() + "%"); // match brackets of current word with upper case
                  vWhereArgs.add("%]" + sSearchWord.toUpperCase() + "%"); // match brackets of current word with upper case
                  vWhereArgs.add("%{" + sSearchWord.toUpperCase() + "%"); // match braces of current word with upper case
                  vWhereArgs.add("%}" + sSearchWord.toUpperCase() + "%"); // match braces of current word with upper case
                  sWhere += ")";
               }
            }
            // bHasWords is false when the phrase held no non-empty word; sWhere then stays null
            // and no selection applies.
            boolean bHasWords = sWhere != null;
            if(bHasWords)
                sWhere += ")";
            
            // searchField must be among the returned columns because the WHERE clause uses its
            // alias. It is appended after the caller's fields, so in getSearchResults it sits at
            // index 3.
            vReturnFields.add(sSearchField);
            
            // Second alternative: every word as a plain substring of note, e.g. " OR (note LIKE ?
            // AND note LIKE ?)", which also catches text inside a word. With no words the loop
            // adds nothing, since its body runs only for non-empty words.
            if(bHasWords)
                sWhere += " OR (";
            for(int iii6=0; iii6 < iWordCount; iii6++)
            {
               sSearchWord = sSearchWords[iii6];
              if(sSearchWord != null && sSearchWord.length() > 0)
               {
                    // The first word follows the opening parenthesis directly; later ones are
                    // joined with AND.
                    if(!sWhere.endsWith("("))
                        sWhere += " AND ";
                    sWhere += NOTE + " LIKE ?";
                    vWhereArgs.add("%" + sSearchWord + "%");
               }
            }
            if(bHasWords)
                sWhere += ")";
            
            // iTodo 1 keeps only rows with private 0. Any word clause is wrapped so its OR does
            // not bind with this condition; with no words the selection is just private=?.
            if(iTodo == 1)
            {
                sWhere = (bHasWords ? "(" + sWhere + ") AND " : "") + PRIVATE + "=?";
                vWhereArgs.add("0");
            }
        }
        qi.m_sFields = vReturnFields.toArray(new String[vReturnFields.size()]);
        qi.m_sSelection = sWhere;
        qi.m_sSelectionArgs = vWhereArgs.toArray(new String[vWhereArgs.size()]);
        // COLLATE LOCALIZED is Android's locale-aware SQLite collation, so names sort by the
        // device language.
        qi.m_sSortOrder = NAME + " COLLATE LOCALIZED";

        return(qi);
    }

    /**
     * Returns null when the query could not be built or no cursor came back. Each row becomes a
     * suggestion: _id, the name as the first line, modifiedHH as medium date plus time as the
     * second line, intent data "1011/<id>" (e.g. 1011/42) and a fixed icon.
     */
    @Override
    public Cursor getSearchResults(Context context, String sSearchPhrase,
            int iTodo, String sLocaleLang, String[] asAdditionalWhereArgs) {
        ClxSimpleDateFormat df = ClxSimpleDateFormat.getMediumDateFormat(context);
        ClxSimpleDateFormat tf = ClxSimpleDateFormat.getTimeFormat(context);
        MatrixCursor  cursorMatrix = null;  
        ClSqlDatabase.QueryInfo qi = getSearchQuery(new String[] {_ID, NAME, MODIFIED_HH}, sSearchPhrase, iTodo, sLocaleLang, asAdditionalWhereArgs);
        Cursor        cursor = null;
        long          lID;
        long          lLastModifiedHH;
        String        sColName;
        
        if(qi != null)
            cursor = getRecords(qi.m_sFields, qi.m_sSelection, qi.m_sSelectionArgs, qi.m_sSortOrder);
        if(cursor != null)
        {
            final String columns[] = new String[] {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, SearchManager.SUGGEST_COLUMN_ICON_1};
            cursorMatrix = new MatrixCursor(columns, cursor.getCount());
            for(boolean flag = cursor.moveToFirst(); flag; flag = cursor.moveToNext())
            {
                // Columns follow the query's return fields: _id, name, modifiedHH
                lID = cursor.getLong(COL_ID);
                // COL_ID and COL_NAME happen to equal positions 0 and 1 of this query, but
                // COL_MODIFIED_HH (5) does not, hence the literal 2.
                lLastModifiedHH = cursor.getLong(2);
                sColName = cursor.getString(COL_NAME);
                cursorMatrix.addRow(new Object[] { lID, sColName, df.format(lLastModifiedHH) + " " + tf.format(lLastModifiedHH), getRecordType() + "/" + cursor.getLong(COL_ID), R.drawable.planning_values});
            }
            cursor.close();
        }
        return(cursorMatrix);
    }
}
