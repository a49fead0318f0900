/*
 * Describes the priorityStrings table, an auto-numbered ID plus a name, and exposes it through the
 * shared Instance for TableBase's record operations. createDefaultEntries seeds nine names, and
 * resetDefaultEntries calls deleteRecords before seeding them again.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.net.Uri;

public class PriorityStrings extends TableBase
{
    public final static String TABLE_NAME = "priorityStrings";
    public final static String _ID        = "_id";                 // int 
    public final static String NAME       = "name";                // text
    
    /**
     * These column indexes follow the order of FIELDS_ALL, so a cursor built from FIELDS_ALL reads
     * the name at index 1.
     */
    public final static int COL_ID     = 0;                
    public final static int COL_NAME   = 1; 

    /**
     * Builds: CREATE TABLE IF NOT EXISTS priorityStrings(_id INTEGER NOT NULL PRIMARY KEY
     * AUTOINCREMENT, name TEXT DEFAULT '').
     */
    public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
        + _ID        + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
        + NAME       + " TEXT DEFAULT ''"
    + ")";

    public final static String[] FIELDS_ALL = new String[] { _ID, 
        NAME
    };
    
    public final static Uri CONTENT_URI =  Uri.parse("content://com.zaldanix.clusb/prioritystrings");
    
    public final static PriorityStrings Instance = new PriorityStrings();
    
    /**
     * The same ContentValues is reused and each put replaces NAME, so nine rows are added in
     * order, A1 to C3; calling this twice adds duplicates.
     */
    public void createDefaultEntries()
    {
        ContentValues values = new ContentValues();
        values.put(NAME       , "A1");
        addRecord(values);
        values.put(NAME       , "A2");
        addRecord(values);
        values.put(NAME       , "A3");
        addRecord(values);
        values.put(NAME       , "B1");
        addRecord(values);
        values.put(NAME       , "B2");
        addRecord(values);
        values.put(NAME       , "B3");
        addRecord(values);
        values.put(NAME       , "C1");
        addRecord(values);
        values.put(NAME       , "C2");
        addRecord(values);
        values.put(NAME       , "C3");
        addRecord(values);
    }
    
    public void resetDefaultEntries()
    {
    	// Passes no selection, then seeds the nine defaults again.
    	deleteRecords(null, null);
    	createDefaultEntries();
    }
    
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
    public String getTableName()
    {
        return TABLE_NAME;
    }
    
    @Override
    public String getTag()
    {
        return "PriorityStrings";
    }
}
