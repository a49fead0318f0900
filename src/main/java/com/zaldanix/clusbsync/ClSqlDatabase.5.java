package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import java.util.ArrayList;

/**
 * Routes content URI updates and deletes to the matching SQL table, and writes entries to the
 * "deleted" table so that removals can be tracked per record type.
 */
public class ClSqlDatabase 
{
    /**
     * Wall-clock time in milliseconds of the last update through a calendar or internal_events
     * URI. It stays 0 until the first such update. It is set even when no rows changed, but not
     * when the update threw.
     */
    public  static long LAST_INTERNAL_EVENT_CHANGE = 0;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    public  SQLiteDatabaseHelper mySqlDatabaseHelper = null;
    private ArrayList<TableBase> m_arrayTables = new ArrayList<TableBase>();
    
    /**
     * Returns the helper's result for the matched table. It returns 0 when there is no helper or
     * the default branch ran, and -1 when anything throws.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) 
    {
        int iRetVal = 0;
        
        try
        {
            if (mySqlDatabaseHelper != null)
            {
                switch (sUriMatcher.match(uri))
                {
                    case 6:
                    {
                        iRetVal = mySqlDatabaseHelper.update("contacts", values, selection, selectionArgs);
                        break;
                    }
                    case 7:
                    {
                        // Here an id in the URI replaces the caller's selection and arguments
                        // entirely. Without an id, the caller's selection is used as given.
                        String strID = uri.getLastPathSegment();
                        if (strID != null && strID.equals("") == false)
                        {
                            String strWhere = "autoid=?";
                            String[] saValues = {strID};
                            iRetVal = mySqlDatabaseHelper.update("contacts", values, strWhere, saValues);
                        }
                        else // No id in the URI: use the given where clause
                            iRetVal = mySqlDatabaseHelper.update("contacts", values, selection, selectionArgs);
                        
                        break;
                    }
                    case 2:
                    {
                        String strWhere = "autoid=?";
                        // The id argument goes first because "autoid=?" is the first placeholder
                        // in the clause. For example, id "42" with selection "name=?" and args
                        // {"x"} gives "autoid=? AND (name=?)" with {"42", "x"}.
                        String[] arrWhere = prependArg(uri.getLastPathSegment(), selectionArgs);

                        if (TextUtils.isEmpty(selection) == false)
                            strWhere += " AND (" + selection + ")";

                        iRetVal = mySqlDatabaseHelper.update("memos", values, strWhere, arrWhere);
                        break;
                    }
                    case 8:
                    {
                        iRetVal = mySqlDatabaseHelper.update("calendar", values, selection, selectionArgs);
                        LAST_INTERNAL_EVENT_CHANGE = System.currentTimeMillis();
                        break;
                    }
                    case 9:
                    {
                        String strId = uri.getLastPathSegment();
                        String strWhere = null;
                        String[] arrWhere = selectionArgs;

                        // The id is optional here, unlike the other single-record cases that
                        // always prepend it.
                        if (strId != null && strId.length() > 0)
                        {
                            strWhere = "autoid=?";
                            arrWhere = prependArg(strId, selectionArgs);
                        }

                        if (TextUtils.isEmpty(selection) == false)
                        {
                            // With no id, the caller's selection becomes the whole clause. With
                            // neither an id nor a selection, the clause stays null.
                            if (strWhere == null || strWhere.length() == 0)
                                strWhere = selection;
                            else
                                strWhere += " AND (" + selection + ")";
                        }

                        iRetVal = mySqlDatabaseHelper.update("calendar", values, strWhere, arrWhere);
                        LAST_INTERNAL_EVENT_CHANGE = System.currentTimeMillis();
                        break;
                    }
                    case 4:
                    {
                        String strWhere = "autoid=?";
                        String[] arrWhere = prependArg(uri.getLastPathSegment(), selectionArgs);

                        if (TextUtils.isEmpty(selection) == false)
                            strWhere += " AND (" + selection + ")";

                        iRetVal = mySqlDatabaseHelper.update("tasks", values, strWhere, arrWhere);
                        break;
                    }
                    case 5:
                    {
                        // Preferences are keyed by name, so the last path segment is a preference
                        // name, not a numeric id.
                        String strWhere = "name=?";
                        String[] arrWhere = prependArg(uri.getLastPathSegment(), selectionArgs);

                        if (TextUtils.isEmpty(selection) == false)
                            strWhere += " AND (" + selection + ")";

                        iRetVal = mySqlDatabaseHelper.update("preferences", values, strWhere, arrWhere);
                        break;
                    }
                    case 10:
                    {
                        iRetVal = mySqlDatabaseHelper.update("internal_events", values, selection, selectionArgs);
                        LAST_INTERNAL_EVENT_CHANGE = System.currentTimeMillis();
                        break;
                    }
                    case 11:
                    {
                        // Internal events and history match on "_id", not "autoid".
                        String strWhere = "_id=?";
                        String[] arrWhere = prependArg(uri.getLastPathSegment(), selectionArgs);

                        if (TextUtils.isEmpty(selection) == false)
                            strWhere += " AND (" + selection + ")";

                        iRetVal = mySqlDatabaseHelper.update("internal_events", values, strWhere, arrWhere);
                        LAST_INTERNAL_EVENT_CHANGE = System.currentTimeMillis();
                        break;
                    }
                    case 12:
                    {
                        // In this case and the ones like it below, an id in the URI overrides the
                        // caller's selection and arguments instead of being combined with them.
                        String strWhere = selection;                            
                        String[] arrWhere = selectionArgs;

                        String strID = uri.getLastPathSegment();
                        if (strID != null && strID.equals("") == false)
                        {
                            strWhere = "autoid=?";
                            String[] saValues = {strID};
                            arrWhere = saValues;
                        }
                        
                        iRetVal = mySqlDatabaseHelper.update("userfields", values, strWhere, arrWhere);
                        
                        break;
                    }
                    case 13:
                    {
                        iRetVal = mySqlDatabaseHelper.update("userfields", values, selection, selectionArgs);
                        break;
                    }
                    case 14:
                    {
                        iRetVal = mySqlDatabaseHelper.update("categories", values, selection, selectionArgs);
                        break;
                    }
                    case 15:
                    {
                        String strWhere = null;
                        String[] arrWhere = null;
                        
                        // The id is used only when selection is null. An empty selection string is
                        // passed through as the clause.
                        if (selection == null)
                        {
                            String strID = uri.getLastPathSegment();
                            strWhere = "autoid=?";
                            arrWhere = new String[] {strID};
                        }
                        else
                        {
                            strWhere = selection;
                            arrWhere = selectionArgs;
                        }
                        
                        iRetVal = mySqlDatabaseHelper.update("categories", values, strWhere, arrWhere);
                        break;
                    }
                    case 16:
                    {
                        iRetVal = mySqlDatabaseHelper.update("expenses", values, selection, selectionArgs);
                        break;
                    }
                    case 17:
                    {
                        String strWhere = "autoid=?";
                        String[] arrWhere = prependArg(uri.getLastPathSegment(), selectionArgs);

                        if (TextUtils.isEmpty(selection) == false)
                            strWhere += " AND (" + selection + ")";

                        iRetVal = mySqlDatabaseHelper.update("expenses", values, strWhere, arrWhere);
                        break;
                    }
                    case 18:
                    {
                        String strWhere = "_id=?";
                        String[] arrWhere = prependArg(uri.getLastPathSegment(), selectionArgs);

                        if (TextUtils.isEmpty(selection) == false)
                            strWhere += " AND (" + selection + ")";

                        iRetVal = mySqlDatabaseHelper.update("history", values, strWhere, arrWhere);
                        break;
                    }
                    case 20:
                    {
                        String strWhere = selection;                            
                        String[] arrWhere = selectionArgs;

                        String strID = uri.getLastPathSegment();
                        if (strID != null && strID.equals("") == false)
                        {
                            strWhere = "_id=?";
                            String[] saValues = {strID};
                            arrWhere = saValues;
                        }
                        
                        iRetVal = mySqlDatabaseHelper.update("expense_types", values, strWhere, arrWhere);
                        
                        break;
                    }
                    case 21:
                    {
                        iRetVal = mySqlDatabaseHelper.update("expense_types", values, selection, selectionArgs);
                        break;
                    }
                    case 22:
                    {
                        String strWhere = selection;                            
                        String[] arrWhere = selectionArgs;

                        String strID = uri.getLastPathSegment();
                        if (strID != null && strID.equals("") == false)
                        {
                            strWhere = "_id=?";
                            String[] saValues = {strID};
                            arrWhere = saValues;
                        }
                        
                        iRetVal = mySqlDatabaseHelper.update("expense_methods", values, strWhere, arrWhere);
                        
                        break;
                    }
                    case 23:
                    {
                        iRetVal = mySqlDatabaseHelper.update("expense_methods", values, selection, selectionArgs);
                        break;
                    }
                    case 24:
                    {
                        String strWhere = selection;                            
                        String[] arrWhere = selectionArgs;

                        String strID = uri.getLastPathSegment();
                        if (strID != null && strID.equals("") == false)
                        {
                            strWhere = "_id=?";
                            String[] saValues = {strID};
                            arrWhere = saValues;
                        }
                        
                        iRetVal = mySqlDatabaseHelper.update("expense_currency", values, strWhere, arrWhere);
                        
                        break;
                    }
                    case 25:
                    {
                        iRetVal = mySqlDatabaseHelper.update("expense_currency", values, selection, selectionArgs);
                        break;
                    }
                    case 26:
                    {
                        String strWhere = selection;                            
                        String[] arrWhere = selectionArgs;

                        String strID = uri.getLastPathSegment();
                        if (strID != null && strID.equals("") == false)
                        {
                            strWhere = "_id=?";
                            String[] saValues = {strID};
                            arrWhere = saValues;
                        }
                        
                        iRetVal = mySqlDatabaseHelper.update("autocomplete", values, strWhere, arrWhere);
                        
                        break;
                    }
                    case 27:
                    {
                        iRetVal = mySqlDatabaseHelper.update("autocomplete", values, selection, selectionArgs);
                        break;
                    }
                    case 28:
                    {
                        String strWhere = selection;                            
                        String[] arrWhere = selectionArgs;

                        String strID = uri.getLastPathSegment();
                        if (strID != null && strID.equals("") == false)
                        {
                            strWhere = "_id=?";
                            String[] saValues = {strID};
                            arrWhere = saValues;
                        }
                        
                        iRetVal = mySqlDatabaseHelper.update("templates", values, strWhere, arrWhere);
                        
                        break;
                    }
                    case 29:
                    {
                        iRetVal = mySqlDatabaseHelper.update("templates", values, selection, selectionArgs);
                        break;
                    }
                    case 30:
                    {
                        String strWhere = selection;                            
                        String[] arrWhere = selectionArgs;

                        String strID = uri.getLastPathSegment();
                        if (strID != null && strID.equals("") == false)
                        {
                            strWhere = "_id=?";
                            String[] saValues = {strID};
                            arrWhere = saValues;
                        }
                        
                        iRetVal = mySqlDatabaseHelper.update("attachments", values, strWhere, arrWhere);
                        
                        break;
                    }
                    case 31:
                    {
                        iRetVal = mySqlDatabaseHelper.update("attachments", values, selection, selectionArgs);
                        break;
                    }
                    case 32:
                    {
                        String strWhere = selection;                            
                        String[] arrWhere = selectionArgs;

                        String strID = uri.getLastPathSegment();
                        if (strID != null && strID.equals("") == false)
                        {
                            strWhere = "_id=?";
                            String[] saValues = {strID};
                            arrWhere = saValues;
                        }
                        
                        iRetVal = mySqlDatabaseHelper.update("priorityStrings", values, strWhere, arrWhere);
                        
                        break;
                    }
                    case 33:
                    {
                        iRetVal = mySqlDatabaseHelper.update("priorityStrings", values, selection, selectionArgs);
                        break;
                    }
                    default:
                    {
                        // A missing or non-numeric last segment throws here, and the method then
                        // returns -1.
                        long lID = Long.parseLong(uri.getLastPathSegment());
                        // The record is updated only in tables whose content URI equals the whole
                        // given URI. The return value stays 0 whatever these updates do.
                        for (TableBase tableTmp : m_arrayTables) 
                        {
                            if (uri.equals(tableTmp.getContentUri()) || uri.equals(tableTmp.getContentUri2()))
                                tableTmp.updateRecord(lID, values);
                        }
                        break;
                    }
                }
            }
        }
        catch(Exception e)
        {
            iRetVal = -1;
            // Failures are logged and reported through the -1 return, never rethrown.
            Log.e("ClSqlDatabase", "update failed", e);
        }
        
        return iRetVal;
    }

    /**
     * Returns a new array with strArg at index 0 followed by args, leaving args unchanged. For
     * example, ("7", {"a","b"}) gives {"7","a","b"}, and ("7", null) gives {"7"}.
     */
    private static String[] prependArg(String strArg, String[] args)
    {
        if (args == null)
            return new String[] {strArg};

        String[] result = new String[args.length + 1];
        result[0] = strArg;
        System.arraycopy(args, 0, result, 1, args.length);
        return result;
    }

    /**
     * Removes the deleted-table entry for one record. The argument order must match the
     * placeholders: type first, then id.
     */
    public void deleteDeletedEntry(int nRecordType, long lId)
    {
        ArrayList<String> strarrWhere = new ArrayList<String>();
        strarrWhere.add(Integer.toString(nRecordType));
        strarrWhere.add(Long.toString(lId));
        
        String[] args = strarrWhere.toArray(new String[strarrWhere.size()]);
        mySqlDatabaseHelper.delete("deleted", "recordType=? AND recordId=?", args);
    }
    
    /**
     * Records the removal of one record in the "deleted" table, copying its id, external id and
     * wireless id from the current row. It must run while the row still exists. If the row can't
     * be read, the entry is still written, but with null ids. A URI that matches no case leaves
     * the type at 0, and nothing is written.
     */
    public void createDeletedEntry(Uri uri, long RecordId)
    {
        String strExternalId = null;
        String strID = null;
        String strWireless = null;
        int nRecordType = 0;
        ContentValues values = new ContentValues();
        
        try
        {
            switch (sUriMatcher.match(uri))
            {
                case 1:
                case 2:
                {
                    Cursor cursor = getMemo(RecordId);

                    if (cursor != null)
                    {
                        if (cursor.moveToFirst())
                        {
                            // The column positions are fixed and must follow the column order of
                            // the cursor returned by getMemo.
                            strExternalId = cursor.getString(13);
                            strID = cursor.getString(12);
                            strWireless = cursor.getString(6);
                        }
                        cursor.close();
                    }

                    // Memos are always recorded as type 4, whether or not the row was found.
                    nRecordType = 4;
                    break;
                }
                case 8:
                case 9:
                {
                    Cursor cursor = getEvent(RecordId);

                    // Fall back to the event type when the record can't be read
                    nRecordType = 2;
                    if (cursor != null)
                    {
                        if (cursor.moveToFirst())
                        {
                            strExternalId = cursor.getString(16);
                            strID = cursor.getString(15);
                            strWireless = cursor.getString(30);
                            // The stored type replaces the default. If that column reads as 0, no
                            // entry is written.
                            nRecordType = cursor.getInt(10);
                        }
                        cursor.close();
                    }

                    break;
                }
                case 3:
                case 4:
                {
                    Cursor cursor = getTask(RecordId);

                    if (cursor != null)
                    {
                        if (cursor.moveToFirst())
                        {
                            // The column positions are fixed and must follow the column order of
                            // the cursor returned by getTask.
                            strExternalId = cursor.getString(31);
                            strID = cursor.getString(30);
                            strWireless = cursor.getString(17);
                        }
                        cursor.close();
                    }

                    nRecordType = 3;
                    break;
                }
                case 18:
                case 19:
                {
                    // History entries keep only the wireless id. The id and external id are always
                    // null, and the type is always 7.
                    Cursor cursor = History.getRecord(RecordId);
                    if (cursor == null)
                    {
                        nRecordType = 7;
                        strWireless = null;
                        strID = null;
                        strExternalId = null;
                    }
                    else 
                    {
                        if (cursor.moveToFirst())
                            strWireless = cursor.getString(1);
                        cursor.close();
                        
                        nRecordType = 7;
                        strID = null;
                        strExternalId = null;
                    }
                    break;
                }
                case 14:
                case 15:
                {
                    // Categories keep only the wireless id, read from column 18. The id and
                    // external id are always null, and the type is always 8.
                    Cursor cursor = getCategory(RecordId);
                    if (cursor == null)
                    {
                        nRecordType = 8;
                        strWireless = null;
                        strID = null;
                        strExternalId = null;
                    }
                    else 
                    {
                        if (cursor.moveToFirst())
                            strWireless = cursor.getString(18);
                        cursor.close();
                        
                        nRecordType = 8;
                        strID = null;
                        strExternalId = null;
                    }
                    break;
                }
                case 6:
                case 7:
                {
                    Cursor cursor = getContact(RecordId);

                    // If we could not get the record type, use the contact type
                    nRecordType = 1;
                    if (cursor != null)
                    {
                        if (cursor.moveToFirst())
                        {
                            // Column 129 holds the wireless id, and column 51 holds the stored
                            // record type, which overrides the contact default.
                            strExternalId = cursor.getString(12);
                            strID = cursor.getString(14);
                            strWireless = cursor.getString(129);
                            // If this column reads as 0, no entry is written for the contact.
                            nRecordType = cursor.getInt(51);
                        }
                        cursor.close();
                    }

                    break;
                }
            }
            
            // modifiedHH holds the time the entry was created, not the record's own modification
            // time.
            long lTimes = System.currentTimeMillis();
            if (nRecordType != 0)
            {
                values.put("modifiedHH", lTimes);
                values.put("recordId", RecordId);
                values.put("recordType", nRecordType);
                values.put("externalId", strExternalId);
                values.put("id", strID);
                values.put("wirelessID", strWireless);

                mySqlDatabaseHelper.insert("deleted", null, values);
            }
        }
        catch(Exception e)
        {
            // Errors are only logged. The caller gets no sign that the entry was not written.
            Log.e("ClSqlDatabase", "createDeletedEntry()" + "", e);
        }
    }
    
    /**
     * Appends the id as a last path segment so that the id-matching branch of the three-argument
     * delete handles it. For example, a memos URI with id 42 becomes ".../42". The selection and
     * its arguments are null.
     */
    public int delete(Uri uri, long id)
    {
        return delete(Uri.withAppendedPath(uri, Long.toString(id)), null, null);
    }
    
}
