package com.zaldanix.clusbsync;

import android.database.Cursor;
import android.database.MatrixCursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Query methods for tasks, calendar events and internal events. Most of them record their query in
 * m_cLastQueryInfo and return null on failure.
 */
public class ClSqlDatabase {

    /**
     * These projection maps are shared by all instances, and the alias handling in the query
     * methods can add entries to them.
     */
    private static HashMap<String, String> sTasksHashMap;
    private static HashMap<String, String> sEventsHashMap;
    private static HashMap<String, String> sInternalEventsHashMap;
    
    public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
    
    /**
     * Each query method overwrites this before running its query.
     */
    public QueryInfo m_cLastQueryInfo = null;
    
    public Cursor getTasks(String[] sFields, String sSelection, String[] sSelectionArgs, String sSortOrder, HashMap<String, String> sHashMap, boolean bJoinCategories, String sLimit, boolean bJoinContacts, boolean bByGtdStatus) {
        Cursor cursor = null;
        
        // This path ignores bJoinCategories and bJoinContacts.
        if(bByGtdStatus) {
            cursor = getTasksByGTDStatus(sFields, sSelection, sSelectionArgs, sSortOrder, sHashMap, sLimit);
            return(cursor);
        }        
        
        try {
            String sTable = "tasks";
            
            SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
            HashMap<String, String> sMap = sTasksHashMap;
            
            // A custom map only applies when neither join is requested. Both join branches rebuild
            // their map from sTasksHashMap.
            if (sHashMap != null)
                sMap = sHashMap;
    
            if (bJoinCategories) {
                sMap = new HashMap<String, String>();
                sMap.putAll(sTasksHashMap);
                
                sMap.put("_id", "tasks.autoid AS _id");
                sMap.put("clxcategory", "categories.clxcategory AS clxcategory");
                sMap.put("modifiedHH", "categories.modifiedHH AS modifiedHH");
                sMap.put("modifiedPC", "categories.modifiedPC AS modifiedPC");
                sMap.put("private", "tasks.private AS private");
                sMap.put("wirelessID", "tasks.wirelessID AS wirelessID");
                
                if (sSelection != null) {
                    // Once the join adds a second table, these columns are taken from tasks
                    // explicitly.
                    sSelection = sSelection.replace("clxdeleted", "tasks.clxdeleted");
                    
                    // Stripping the prefix first keeps already qualified names from doubling:
                    // "tasks.private=0" becomes "private=0" and then "tasks.private=0", not
                    // "tasks.tasks.private=0". Every two-step replace below follows this pattern.
                    sSelection = sSelection.replace("tasks.private", "private");
                    sSelection = sSelection.replace("private", "tasks.private");
                              
                    sSelection = sSelection.replace("wirelessID", "tasks.wirelessID");
                }
                
                if (sSortOrder != null) {
                    sSortOrder = sSortOrder.replace("categories.clxcategory", "clxcategory");
                    sSortOrder = sSortOrder.replace("clxcategory", "categories.clxcategory");
                    
                    sSortOrder = sSortOrder.replace("tasks.autoid", "autoid"); 
                    sSortOrder = sSortOrder.replace("autoid", "tasks.autoid"); 

                    sSortOrder = sSortOrder.replace("tasks.private", "private");
                    sSortOrder = sSortOrder.replace("private", "tasks.private");
                }
                
                // multiCategory holds names between semicolons. For example, ";Work;Home;" matches
                // the categories Work and Home, giving two rows for that task. Tasks with an empty
                // or NULL clxcategory also join to the category whose specialCode is '100'.
                sTable = "tasks INNER JOIN categories ON (tasks.multiCategory LIKE ('%;' || categories.clxcategory || ';%') " +
                         "OR ((tasks.clxcategory='' OR tasks.clxcategory IS NULL) AND categories.specialCode='100'))";
             }
            else if (bJoinContacts) {
                ArrayList<String> sProjection = new ArrayList<String>();

                sMap = new HashMap<String, String>();
                sMap.putAll(sTasksHashMap);

                sMap.put("_id", "tasks.autoid AS _id");
                
                sMap.put("contacts.fullName", "contacts.fullName");
                
                // Every task column is aliased to its bare name so results keep their names after
                // the join. _id is skipped because it is already mapped to tasks.autoid.
                for (String sField : CL_Tables.Tasks.TASKS_FIELDS_ALL) {
                    if (!sField.equalsIgnoreCase("_id"))
                        sMap.put(sField, "tasks." + sField + " AS " + sField);
                }
                
                // sFields must not be null here. Below, it is replaced by this list plus
                // contacts.fullName.
                for (String sField : sFields)
                    sProjection.add(sField);

                sProjection.add("contacts.fullName");

                if (sSelection != null) {
                    sSelection = sSelection.replace("clxdeleted", "tasks.clxdeleted");
                    
                    sSelection = sSelection.replace("tasks.private", "private");
                    sSelection = sSelection.replace("private", "tasks.private");
                              
                    sSelection = sSelection.replace("wirelessID", "tasks.wirelessID");

                    sSelection = sSelection.replace("tasks.clxcategory", "clxcategory");
                    sSelection = sSelection.replace("clxcategory", "tasks.clxcategory"); 

                    sSelection = sSelection.replace("tasks.multiCategory", "multiCategory");
                    sSelection = sSelection.replace("multiCategory", "tasks.multiCategory"); 
                }

                if (sSortOrder != null) {
                    sSortOrder = sSortOrder.replace("tasks.clxcategory", "clxcategory");
                    sSortOrder = sSortOrder.replace("clxcategory", "tasks.clxcategory"); 
                    
                    sSortOrder = sSortOrder.replace("tasks.autoid", "autoid"); 
                    sSortOrder = sSortOrder.replace("autoid", "tasks.autoid"); 

                    sSortOrder = sSortOrder.replace("tasks.private", "private");
                    sSortOrder = sSortOrder.replace("private", "tasks.private");
                }
                
                sFields = sProjection.toArray(new String[sProjection.size()]);
                // multiContactIds lists contact autoids between semicolons. The LEFT JOIN keeps
                // tasks with no matching contact, with fullName NULL, and repeats a task once per
                // matching contact.
                sTable = "tasks LEFT JOIN contacts ON (tasks.multiContactIds LIKE ('%;' || contacts.autoid || ';%'))";
            }
            else
                sTable = "tasks";
            
            qb.setTables(sTable);
            qb.setProjectionMap(sMap);
            
            // Fields given as "expression AS alias" are mapped by their alias
            for (int i = 0; i < sFields.length; i++) {
                // Only a single uppercase " AS " is handled. For example, "count(*) AS n" maps n
                // to the full text, and the field becomes n. The caller's array is rewritten in
                // place. When no join or custom map is used, the entry goes into the shared static
                // map and stays there for later queries.
                if (sFields[i].contains(" AS ")) {
                    String sParts[] = sFields[i].split(" AS ");
                    if (sParts != null && sParts.length == 2) {
                        sMap.put(sParts[1], sFields[i]);
                        sFields[i] = sParts[1];
                    }
                }
            }
            
            // This is set before the query runs, so it describes the last attempt even when the
            // query fails.
            m_cLastQueryInfo = new QueryInfo("tasks",
                                             sFields, 
                                             sSelection, 
                                             sSelectionArgs, 
                                             sSortOrder,
                                             bJoinCategories,
                                             bJoinContacts);
            cursor = qb.query(mySqlDatabaseHelper, sFields, sSelection, sSelectionArgs, null, null, sSortOrder, sLimit);
        }
        catch (Exception ex) {
            // Any failure gives a null cursor, so callers must check for null.
            Log.e("ClSqlDatabase", "getTasks failed", ex);
            cursor = null;
        }
     
        return(cursor);
    }

    public Cursor getTasksByGTDStatus(String[] sFields, String sSelection, String[] sSelectionArgs, String sSortOrder, HashMap<String, String> sHashMap, String sLimit) {
        Cursor cursor = null;
        String sUnionSortOrder = sSortOrder;
        
        ArrayList<String> sNewSelectionArgs = new ArrayList<String>();
        ArrayList<String> sAllSelectionArgs = new ArrayList<String>();
        ArrayList<String> sProjection       = new ArrayList<String>();
        String            sFieldsWithStatus[] = new String[sFields.length + 1];
        String            sGroupBy          = null;
        String            sHaving           = null;
        long              lStartOfToday;
        long              lEndOfToday;
        long              lEndOfTomorrow;
                
        ArrayList<String> sQueries = new ArrayList<String>();
        
        Calendar cal  = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        try {
            int i = 0;
            
            SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
            
            if (sHashMap == null) sHashMap = sTasksHashMap;

            qb.setTables("tasks");
            qb.setProjectionMap(sHashMap);
            
            // Fields given as "expression AS alias" are mapped by their alias
            for (i = 0; i < sFields.length; i++) {
                if (sFields[i].contains(" AS ")) {
                    String sParts[] = sFields[i].split(" AS ");
                    if (sParts != null && sParts.length == 2) {
                        sHashMap.put(sParts[1], sFields[i]);
                        sFields[i] = sParts[1];
                    }
                }
            }
            
            // Timestamps for noon (UTC) of today, tomorrow and the day after tomorrow
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);
            
            // The Calendar is in UTC, which has no daylight-saving shifts, so each day step adds
            // exactly 86,400,000 ms. If today's noon is T, the three bounds are T, T+86400000 and
            // T+172800000.
            lStartOfToday = cal.getTimeInMillis();
            cal.add(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, 12);
            lEndOfToday = cal.getTimeInMillis();
            cal.add(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, 12);
            lEndOfTomorrow = cal.getTimeInMillis();
            
            // The caller's arguments are copied so they can be repeated once per sub-query, since
            // each sub-query repeats the caller's selection.
            if (sSelectionArgs != null)
                for (String sArg : sSelectionArgs)
                    sNewSelectionArgs.add(sArg);
            
            String sNegativeSelection = "";
          
            // An empty selection skips the "(...) AND " prefix in every sub-query.
            if (sSelection == null)
                sSelection = "";

            HashMap<String, String> sMap = new HashMap<String, String>();
            sMap.putAll(sTasksHashMap);
            
            sMap.put("gtdstatus", "gtdstatus");
            
            // A zero startTimestamp becomes NULL through nullif, then 9223372036854775807
            // (Long.MAX_VALUE) through ifnull, so tasks with no start sort after every dated task.
            // Any other value passes through unchanged, e.g. 5000 stays 5000. The expression is
            // exposed under the alias sortDate.
            sMap.put("max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807))", "max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807))" + " as sortDate");
            
            qb.setProjectionMap(sMap);
            
            for (String sField : sFields) {
                sProjection.add(sField);
            }
            
            if (sSortOrder != null) {
                if (sSortOrder.indexOf("max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807))") >= 0) {
                    sProjection.add("max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807))");
                    // The combined query sorts by the alias sortDate because SQLite only accepts
                    // ORDER BY terms of a compound SELECT that match a result column.
                    sUnionSortOrder = sSortOrder.replace("max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807))", "sortDate");
                }
            }

            // One sub-query per GTD status, combined with UNION
            {
                int   iCount  = sProjection.size();
                // One extra slot holds the gtdstatus literal. After the copy loop i equals iCount,
                // so sFields2[i] is that slot, and each sub-query overwrites it.
                String  sFields2[] = new String[iCount + 1];
                String  sQuerySelection;
                
                for (i = 0; i < iCount; i++) {
                    sFields2[i] = sProjection.get(i);
                }

                // Started before today
                sFields2[i] = "1 as gtdstatus";
                sQuerySelection = "";
                if (sSelection.length() > 0) sQuerySelection = "(" + sSelection + ") AND ";
                // Zero means no start, so it is excluded here and falls into status 2 instead.
                sQuerySelection += "(startTimestamp < ? AND startTimestamp > ?)"; 
                // sLimit is applied to each sub-query as well as to the whole union.
                sQueries.add(qb.buildQuery(sFields2, sQuerySelection, null, sGroupBy, sHaving, sLimit));
                // sAllSelectionArgs is bound as one flat list. It must follow the order of
                // sQueries and the order of placeholders inside each sub-query: the caller's
                // arguments first, because the caller's selection comes first, then this
                // sub-query's bounds.
                sAllSelectionArgs.addAll(sNewSelectionArgs);
                sAllSelectionArgs.add(Long.toString(lStartOfToday));
                sAllSelectionArgs.add(Long.toString(0));
                
                // Today or no start
                sFields2[i] = "2 as gtdstatus";
                sQuerySelection = "";
                if (sSelection.length() > 0) sQuerySelection = "(" + sSelection + ") AND ";
                sQuerySelection += "((startTimestamp >= ? AND startTimestamp < ?) OR (startTimestamp=?))"; 
                sQueries.add(qb.buildQuery(sFields2, sQuerySelection, null, sGroupBy, sHaving, sLimit));
                sAllSelectionArgs.addAll(sNewSelectionArgs);
                sAllSelectionArgs.add(Long.toString(lStartOfToday));
                sAllSelectionArgs.add(Long.toString(lEndOfToday));
                sAllSelectionArgs.add(Long.toString(0));
                
                // Tomorrow
                sFields2[i] = "3 as gtdstatus";
                sQuerySelection = "";
                if (sSelection.length() > 0) sQuerySelection = "(" + sSelection + ") AND ";
                sQuerySelection += "((startTimestamp >= ? AND startTimestamp < ?))"; 
                sQueries.add(qb.buildQuery(sFields2, sQuerySelection, null, sGroupBy, sHaving, sLimit));
                sAllSelectionArgs.addAll(sNewSelectionArgs);
                sAllSelectionArgs.add(Long.toString(lEndOfToday));
                sAllSelectionArgs.add(Long.toString(lEndOfTomorrow));

                sFields2[i] = "4 as gtdstatus";
                sQuerySelection = "";
                if (sSelection.length() > 0) sQuerySelection = "(" + sSelection + ") AND ";
                sQuerySelection += "(";
                sQuerySelection += "startTimestamp<=?";
                // Status 4 takes only uncompleted tasks whose startTimestamp is at most noon today
                // (0 included), or whose startDate2 is positive and at most that. These rows also
                // match status 1 or 2. Since gtdstatus differs, a task can come back once per
                // matching status.
                sQuerySelection += " OR (startDate2<=? AND (startDate2>? OR startTimestamp=?))";
                sQuerySelection += ")";
                sQuerySelection += " AND completed=?";
                sQueries.add(qb.buildQuery(sFields2, sQuerySelection, null, sGroupBy, sHaving, sLimit));
                sAllSelectionArgs.addAll(sNewSelectionArgs);
                sAllSelectionArgs.add(Long.toString(lStartOfToday)); // startTimestamp
                sAllSelectionArgs.add(Long.toString(lStartOfToday)); // startDate2
                sAllSelectionArgs.add(Long.toString(0));             // startDate2
                sAllSelectionArgs.add(Long.toString(0));             // startTimestamp
                sAllSelectionArgs.add(Long.toString(0));             // completed

                // From the day after tomorrow on
                sFields2[i] = "5 as gtdstatus";
                if (sSelection.length() > 0) sQuerySelection = "(" + sSelection + ") AND ";
                else sQuerySelection = sNegativeSelection;
                sQuerySelection += "((startTimestamp >= ?))";
                
                sQueries.add(qb.buildQuery(sFields2, sQuerySelection, null, sGroupBy, sHaving, sLimit));
                sAllSelectionArgs.addAll(sNewSelectionArgs);
                sAllSelectionArgs.add(Long.toString(lEndOfTomorrow)); 
            }
            
            // This path needs a sort order. A null one fails here, and the catch then returns a
            // null cursor.
            sUnionSortOrder = sUnionSortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE"); 
            
            String sSql = qb.buildUnionQuery(sQueries.toArray(new String[sQueries.size()]), sUnionSortOrder, sLimit);
            
            // This records the caller's selection and arguments, not the union SQL or its expanded
            // argument list.
            m_cLastQueryInfo = new QueryInfo("tasks",
                                             sFields, 
                                             sSelection, 
                                             sSelectionArgs, 
                                             sSortOrder,
                                             false,
                                             false,
                                             true);

            Log.d("ClSqlDatabase", "Query: " + sSql);
            Log.d("ClSqlDatabase", "Args: " + sAllSelectionArgs.toString()); 
            cursor = mySqlDatabaseHelper.rawQuery(sSql, sAllSelectionArgs.toArray(new String[sAllSelectionArgs.size()]));
        }  
        catch (Exception ex) {
            Log.e("ClSqlDatabase", "getTasksByGTDStatus()", ex);
            cursor = null;
        }
        
        return(cursor);
    }
    
    public Cursor getTask(long id) {
        Cursor cursor = null;

        try {
            SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
            
            qb.setTables("tasks");
            qb.setProjectionMap(sTasksHashMap);
            
            String sFields[] = CL_Tables.Tasks.TASKS_FIELDS_ALL;
            // id is a long, so the inlined selection is always a plain number.
            String sSelection = "_id=" + Long.toString(id);
            
            m_cLastQueryInfo = new QueryInfo("tasks",
                    sFields, 
                    sSelection, 
                    null, 
                    null);
            cursor = qb.query(mySqlDatabaseHelper, sFields, sSelection, null, null, null, null);
        }
        catch (Exception ex) {
            Log.e("ClSqlDatabase", "getTask failed", ex);
            cursor = null;
        }

        return(cursor);
    }

    // Group method 2 splits the multi category values into one row per category.
    public Cursor getTaskGroups(long lGroupMethod) {
        // _id is a running counter over the returned groups, not a task id. Group methods outside
        // 0 to 4 give an empty cursor.
        String sFields[] = {"groupname", "_id"};
        HashMap<String, Boolean> mMultiCategoryMap = new HashMap<String, Boolean>();
        MatrixCursor cursor = new MatrixCursor(sFields);

        String sVal = null;
        long lCount = 0;
    
        int  intFinalGroupMethod = (int)lGroupMethod;
    
        switch(intFinalGroupMethod) {
            case  2: //Grp > Multi_category
                    sVal = "SELECT DISTINCT multiCategory FROM tasks";
                    break;
            case  1: //Grp > Location
                    sVal = "SELECT DISTINCT location FROM tasks";
                    break;
            case  3: //Grp > Priority
                    sVal = "SELECT DISTINCT priorityString FROM tasks"; 
                    break;
            case  0: //Grp > None
                    MatrixCursor.RowBuilder rb2 = cursor.newRow();
                    rb2.add("");
                    rb2.add(0);
                    break;
            case  4: //Grp > Status
                    sVal = "SELECT DISTINCT status FROM tasks"; 
                    break;
        }

        if (sVal != null)
        {
            // Method 2 starts with an empty group at id 0, so named categories are numbered from
            // 1.
            if(lGroupMethod == 2) {
                MatrixCursor.RowBuilder rb2 = cursor.newRow();
                rb2.add("");
                rb2.add(lCount);
                lCount++;
            }

            Cursor categoryCursor = mySqlDatabaseHelper.rawQuery(sVal, null);

            if (categoryCursor != null) {
                for (boolean hasItem = categoryCursor.moveToFirst(); hasItem; hasItem = categoryCursor.moveToNext()) {
                    if(lGroupMethod == 2) {
                        sVal = categoryCursor.getString(0);

                        if (sVal != null)
                        {
                            // Leading and trailing semicolons produce empty pieces, which are
                            // skipped below. Names are compared upper-cased, so ";Work;" and
                            // ";work;" give one group, named as first seen.
                            String sSplit[] = sVal.split(";");

                            for (int i = 0; i < sSplit.length; i++)
                            {
                                if (sSplit[i].length() > 0)
                                {
                                    if (!mMultiCategoryMap.containsKey(sSplit[i].toUpperCase())) {
                                        MatrixCursor.RowBuilder rb = cursor.newRow();
                                        rb.add(sSplit[i]);
                                        rb.add(lCount);

                                        mMultiCategoryMap.put(sSplit[i].toUpperCase(), true);
                                        lCount++;
                                    }               
                                }
                            }
                        }
                    }
                    else {
                        // DISTINCT uses SQLite's default case-sensitive comparison, so "High" and
                        // "high" become two groups. A NULL value becomes its own group.
                        MatrixCursor.RowBuilder rb = cursor.newRow();
                        rb.add(categoryCursor.getString(0));
                        rb.add(lCount);
                        lCount ++;
                    }
                }
                categoryCursor.close();
            }
        }  
    
        return(cursor);
    }
    
    public Cursor getEvents(String sCategory, String sField, int iListMode) {
    	return getEvents( sCategory,  sField, iListMode, 0);
    }

    public Cursor getEvents(String sCategory, String sField, int iListMode, int recordType) {

            String  sSelection     = null;
            String  sSortOrder     = "modifiedPC";
            
            ArrayList<String> sSelectionArgs = new ArrayList<String>();
            
            switch (iListMode)
            {
            case 1:
            case 2:
            case 4: {
                    // With no stored value the threshold is 0, so every row with a positive
                    // modifiedPC qualifies. Mode 4 also takes rows whose modifiedHH is newer than
                    // lastInternalEventUpdate, which is -1 when unset. The parenthesis closes
                    // after the OR so that later AND terms apply to both.
                    long lLastUpdate = App.getPrefLong("latest_modifiedPC_Event", 0);
                    sSelection = "(modifiedPC > ?";
                    sSelectionArgs.add(Long.toString(lLastUpdate));
                    if (iListMode == 4)
                    {
                            sSelection += " OR modifiedHH > ?";
                            long lLastInternalEventUpdate = App.getPrefLong("lastInternalEventUpdate", -1);
                            sSelectionArgs.add(Long.toString(lLastInternalEventUpdate));
                    }
                    sSelection += ")";
                    break;
            }
            case 3: {
                    // Mode 3 lists only deleted rows.
                    sSelection = "(clxdeleted=?)";
                    sSelectionArgs.add("1");
                    break;
            }
            default:
                    // Other modes apply no filter and no sort unless sField is given.
                    sSortOrder = null;
                    break;
            }

            // A null category or "*" means every category.
            if (sCategory != null && !sCategory.equals("*"))
            {
                    sSelectionArgs.add(sCategory);
                    if (sSelection != null)
                            sSelection += " AND (clxcategory=?)";
                    else
                            sSelection = "(clxcategory=?)";
            }

            if (recordType != 0) {
                if (sSelection != null && sSelection.length() > 0) sSelection += " AND ";
                else sSelection = "";
                
                sSelection += "(recordType=?)";

                sSelectionArgs.add(Integer.toString(recordType));
            }

            if (sField != null && sField.length() > 0)
                    sSortOrder = sField;

            // An empty argument list is passed on as null.
            return(getEvents(sSelection, (sSelectionArgs.size() > 0) ? sSelectionArgs.toArray(new String[sSelectionArgs.size()]) : null, sSortOrder));
    }
    
    /**
     * By default, private rows are included and child rows are excluded.
     */
    public Cursor getEvents(long lRecordId) {
    	return getEvents(lRecordId, true, false);
    }

    public Cursor getEvents(long lRecordId, boolean bGetPrivate) 
    {
    	return getEvents(lRecordId, bGetPrivate, false);
    }
    
    public Cursor getEvents(long lRecordId, boolean bGetPrivate, boolean bGetChildren) {
    	return getEvents(lRecordId, 0, bGetPrivate, bGetChildren);
    }
    
    public Cursor getEvents(long lRecordId, long lTimestamp, boolean bGetPrivate, boolean bGetChildren) {
    	
    	ArrayList<String> sSelectionArgs = new ArrayList<String>();
        String            sSelection = "";

        // With 0, this returns all non-deleted rows of recordType 2. A positive lTimestamp further
        // keeps only rows whose modifiedForAndroid is above it, or whose id is '0' or NULL.
        if (lRecordId == 0)
        {
        	sSelection  = "(clxdeleted=?";
        	sSelection += " AND recordType=?)";
			sSelectionArgs.add("0");
			sSelectionArgs.add(Short.toString((short) 2));
			
			if (lTimestamp > 0) {
				sSelection += "AND (modifiedForAndroid>?" +
							  " OR id=?" +
							  " OR id ISNULL)";
				sSelectionArgs.add(Long.toString(lTimestamp));
				sSelectionArgs.add("0");
			}
        }
        else {
	        // lRecordId is bound to modifiedPC>?, so here it acts as a modifiedPC threshold. The
	        // arguments below follow the placeholder order.
	        sSelection = "((modifiedPC>? " + 
	                     "OR id=?" + 
	                     " OR id ISNULL OR modifiedForAndroid>?)" +
	                     " AND clxdeleted=?" + 
	                     " AND recordType=?)";
	        sSelectionArgs.add(Long.toString(lRecordId));
	        sSelectionArgs.add("");
	        sSelectionArgs.add(Long.toString(lTimestamp));
	        sSelectionArgs.add("0");
	        sSelectionArgs.add(Short.toString((short) 2));
        }

        if (!bGetPrivate) {
            // Wrapping the earlier selection in parentheses keeps its OR terms from binding to the
            // added AND.
            sSelection = "(" + sSelection + ") AND (private=?)";
            sSelectionArgs.add("0");
        }
        
        if (!bGetChildren) {
            // Top-level rows have parentId NULL or empty.
            sSelection = "(" + sSelection + ") AND (parentId IS NULL OR parentId=?)";
            sSelectionArgs.add("");
        }

        return(getEvents(sSelection, sSelectionArgs.toArray(new String[sSelectionArgs.size()]), "modifiedPC"));
    }
    
    public Cursor getEvents(String sSelection, String[] sSelectionArgs,  String sSortOrder) {
            return(getEvents(CL_Tables.Events.EVENTS_FIELDS_ALL, sSelection, sSelectionArgs, sSortOrder));
    }
    
    public Cursor getEvents(String[] sFields, String sSelection, String[] sSelectionArgs,  String sSortOrder) {
    	return(getEvents(sFields, sSelection, sSelectionArgs, sSortOrder, null));
    }
    
    public Cursor getEvents(String[] sFields, String sSelection, String[] sSelectionArgs,  String sSortOrder, String sLimit) {
        Cursor cursor = null;

        try {
            SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
            
            qb.setTables("calendar");
            qb.setProjectionMap(sEventsHashMap);
            
            // Fields given as "expression AS alias" are mapped by their alias
            for (int i = 0; i < sFields.length; i++) {
                // Alias handling here is the same as in getTasks. The entry goes into the static
                // sEventsHashMap, which every instance and later query shares.
                if (sFields[i].contains(" AS ")) {
                    String sParts[] = sFields[i].split(" AS ");
                    if (sParts != null && sParts.length == 2) {
                        sEventsHashMap.put(sParts[1], sFields[i]);
                        sFields[i] = sParts[1];
                    }
                }
            }
            
            m_cLastQueryInfo = new QueryInfo("calendar",
                                             sFields, 
                                             sSelection, 
                                             sSelectionArgs, 
                                             sSortOrder);

            cursor = qb.query(mySqlDatabaseHelper, sFields, sSelection, sSelectionArgs, null, null, sSortOrder, sLimit);
        }
        catch (Exception ex) {
            Log.e("ClSqlDatabase", "getEvents failed", ex);
            // The selection and its arguments are logged to show which query failed.
            Log.d("ClSqlDatabase", "Selection: " + sSelection);
            Log.d("ClSqlDatabase", "SelectionArgs: " + Utility.arrayToString(sSelectionArgs));
            cursor = null;
        }

        return(cursor);
    }
    
    public Cursor getEvent(long id) {
        Cursor cursor = null;

        try {
            SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
            
            qb.setTables("calendar");
            qb.setProjectionMap(sEventsHashMap);
            
            String sFields[]    = CL_Tables.Events.EVENTS_FIELDS_ALL;
            String sSelection = "_id=" + Long.toString(id);
            
            m_cLastQueryInfo = new QueryInfo("calendar",
                                             sFields, 
                                             sSelection, 
                                             null, 
                                             null);

            cursor = qb.query(mySqlDatabaseHelper, sFields, sSelection, null, null, null, null);
        }
        catch (Exception ex) {
            Log.e("ClSqlDatabase", "getEvent failed", ex);
            cursor = null;
        }

        return(cursor);
    }
    
    public Cursor getEvent(long id, String sFields[]) {
        Cursor cursor = null;

        try {
            SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
            
            qb.setTables("calendar");
            qb.setProjectionMap(sEventsHashMap);
            
            String sSelection = "_id=" + Long.toString(id);
            
            m_cLastQueryInfo = new QueryInfo("calendar",
                                             sFields, 
                                             sSelection, 
                                             null, 
                                             null);
            // Unlike getEvents, fields given as "expression AS alias" are passed through
            // unchanged.
            cursor = qb.query(mySqlDatabaseHelper, sFields, sSelection, null, null, null, null);
        }
        catch (Exception ex) {
            Log.e("ClSqlDatabase", "getEvent failed", ex);
            cursor = null;
        }

        return(cursor);
    }
    
    public long getEventIdFromInternalEventId(long lInternalEventId) {
        long lEventId = 0;
        
        try {
            SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());

            qb.setTables("internal_events");
            qb.setProjectionMap(sInternalEventsHashMap);

            String sFields[] = new String[] {"_id", "master_id"};
            String sSelectionArgs[] = new String[] {Long.toString(lInternalEventId)}; 
            
            m_cLastQueryInfo = new QueryInfo("internal_events",
                                             sFields, 
                                             "_id=?", 
                                             sSelectionArgs, 
                                             null);
            
            Cursor cursor = qb.query(mySqlDatabaseHelper, sFields, "_id=?", sSelectionArgs, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Column 1 is master_id. The method returns 0 when no row matches or the query
                    // fails.
                    lEventId = cursor.getLong(1);
                }
                cursor.close();
            }
        }
        catch (Exception ex) {
            Log.e("ClSqlDatabase", "getEventIdFromInternalEventId()", ex);
        }
        
        return(lEventId);
    }
}
