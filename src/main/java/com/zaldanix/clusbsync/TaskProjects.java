/*
 * Describes the task_projects table, an autoincrement ID plus a name, and gives simple access to
 * it: inserts and deletes go through App.DB with the content URI, while reads query the table
 * directly, and getName pulls one project's name by ID.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

///////////////////////////////////////////////////////////////////////////
//     Task Projects Table
///////////////////////////////////////////////////////////////////////////
public class TaskProjects implements BaseColumns
{
    private static final String TAG = "TaskProjects";

    final public static String    _ID           = "_id";
    final public static String    NAME          = "name";
    
    
    final public static String    TABLE_NAME    = "task_projects";
    /**
     * Uses the same authority as TableBase.AUTHORITY.
     */
    public static final Uri       CONTENT_URI   = Uri.parse("content://com.zaldanix.clusb/taskprojects");
    final public static String    createTableStr = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + _ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + 
    		NAME + " TEXT DEFAULT ''" +
    		");";

    final public static boolean   INCLUDE    = false;
    /**
     * These are column indexes into FIELDS_ALL; reordering FIELDS_ALL would make getName read the
     * wrong column.
     */
    final public static short COL_ID        = 0;
    final public static short COL_NAME      = 1;

    static public final String[] FIELDS_ALL = new String[] {
        _ID, NAME
    };
    
    public long insert(ContentValues values) {
    	return(App.DB.insert(CONTENT_URI, values));
    }

    public void delete(long lID) {
    	App.DB.delete(CONTENT_URI, lID);
    }

    public Cursor get(long lID) {
        return(get(_ID + "=?", new String[] { Long.toString(lID) }, null));
    }

    public Cursor get(String strWhere, String[] strWhereArgs, String strSort) {
        Cursor cursorMain = null;
        
        try
        {
            // Always selects FIELDS_ALL; a query exception is logged and leaves the result null.
            cursorMain = App.DB.mySqlDatabaseHelper.query(TABLE_NAME, FIELDS_ALL, strWhere, strWhereArgs, null, null, strSort);
        }
        catch (Exception e)
        {
            Log.e(TAG, "get()", e);
        }
        return(cursorMain);
    }
    
    public String getName(long lID) {
    	// Stays null when the ID has no row or the query failed.
    	String strName = null;
        Cursor cursor = get(lID);

        if (cursor != null)
        {
        	if (cursor.moveToFirst())
        		strName = cursor.getString(COL_NAME);

            cursor.close();
        }
        return(strName);
    }
    
    protected void add(long lID, String strValue) {
		ContentValues cv = new ContentValues();
		// Sets the ID explicitly instead of letting AUTOINCREMENT pick it.
		cv.put(_ID, lID);
		cv.put(NAME, strValue);
        insert(cv);
    }
    
    /**
     * Empty in this class, so no default projects are added.
     */
    protected void addDefaults(Context context) {
    }
}
