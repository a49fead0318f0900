package com.zaldanix.clusbsync;

import android.database.Cursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * This class runs queries on the memos, expenses and tasks tables through
 * SQLiteQueryBuilderHelper. Each query method logs any failure and returns null.
 */
public class ClSqlDatabase
{
	/**
	 * This helper is passed to every query built by this class.
	 */
	public SQLiteDatabaseHelper mySqlDatabaseHelper=null;
	
	/**
	 * Each get method overwrites this field just before its query runs, so it describes only the
	 * most recent query.
	 */
	public QueryInfo m_cLastQueryInfo = null;
	
	/**
	 * These are the base projection maps shared by all calls. The join branches copy them before
	 * adding aliases, while the plain-table paths write into them directly.
	 */
	private static HashMap<String, String> sMemosHashMap;
	private static HashMap<String, String> sExpensesHashMap;
	private static HashMap<String, String> sTasksHashMap;
	
	//////////////////////////////////////////////////////////////////////////
	////////////////////////// Memos Get Methods /////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	public Cursor getMemos(String[] sProjection, String sSelection, String[] sSelectionArgs, String sOrderBy, boolean bJoinWithCategories, String sLimit, boolean bJoinContacts)
	{
		Cursor cReturn = null;
		
        try
        {
	        SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
	        
	        // Set the projection map.
	        HashMap<String, String> MemosProjectionMap = sMemosHashMap;
	        
	        if (bJoinWithCategories)
	        {  // JOIN with the categories table so we can search multiCategory better
	           // For the LIKE to match, multiCategory must hold each category wrapped in
	           // semicolons, such as ";Work;Home;". A memo with no clxcategory joins to the
	           // category row whose specialCode is '100'. Since this is an INNER JOIN, a memo
	           // yields one row per matching category, and a memo that matches none is left out.
	           qb.setTables("memos INNER JOIN categories" +
						    " ON (memos.multiCategory LIKE ('%;' || categories.clxcategory || ';%')" +
						    " OR ((memos.clxcategory='' OR memos.clxcategory IS NULL)" +
						    " AND categories.specialCode='100')" +
						    ")");

			   // A copy is made so the join-specific aliases never enter the shared static map.
			   MemosProjectionMap = new HashMap<String, String>();
			   MemosProjectionMap.putAll(sMemosHashMap);
			   MemosProjectionMap.put("_id", "memos.autoid AS _id");
		       // With this join, clxcategory, modifiedHH and modifiedPC come from the categories
		       // row, not from the memo.
		       MemosProjectionMap.put("clxcategory", "categories.clxcategory AS clxcategory");
		       MemosProjectionMap.put("modifiedHH", "categories.modifiedHH AS modifiedHH");
		       MemosProjectionMap.put("modifiedPC", "categories.modifiedPC AS modifiedPC");

		       MemosProjectionMap.put("private", "memos.private AS private");
		       // Resolve wirelessID to the memos column
		       MemosProjectionMap.put("wirelessID", "memos.wirelessID AS wirelessID");
		       
		       // Need to fix passed selection and orders
		       if (sSelection != null)
		       {  // Prefix clxdeleted with the memos table
		    	  sSelection=sSelection.replace("clxdeleted", "memos.clxdeleted");
		          
		    	  // Add the datasource prefixes to some of the fields so they do
		    	  // not conflict in the categories table
				  sSelection=sSelection.replace("memos.private", "private");
				  // Stripping the prefix first and then adding it back keeps a name the caller
				  // already wrote as memos.private from becoming memos.memos.private. The same
				  // two-step pattern is used below for clxcategory and autoid.
				  sSelection=sSelection.replace("private", "memos.private");
				  
				  sSelection=sSelection.replace("wirelessID", "memos.wirelessID");
		       }
		       
		       if (sOrderBy != null)
		       {
		    	  sOrderBy=sOrderBy.replace("categories.clxcategory", "clxcategory");
				  // These two steps turn both "clxcategory" and "categories.clxcategory" into
				  // "categories.clxcategory". Because replace matches substrings, any longer name
				  // that contains clxcategory is rewritten too.
				  sOrderBy=sOrderBy.replace("clxcategory", "categories.clxcategory");

		    	  sOrderBy=sOrderBy.replace("memos.autoid", "autoid");
				  sOrderBy=sOrderBy.replace("autoid", "memos.autoid");
		    	  
				  // Add the datasource prefixes to some of the fields so they do
				  // not conflict in the categories table
				  sOrderBy=sOrderBy.replace("memos.private", "private");
				  sOrderBy=sOrderBy.replace("private", "memos.private");
		       }
	        }
	        else if (bJoinContacts)
	        {  // Join with the contacts table to get the contact name that this is associated with
	        	// LEFT JOIN since a memo may not have a contact associated with it
	        	qb.setTables("memos LEFT JOIN contacts" + 
	    	   	              " ON (memos.multiContactIds LIKE ('%;' || contacts.autoid || ';%'))");
	        	
	        	MemosProjectionMap = new HashMap<String, String>();
	 			MemosProjectionMap.putAll(sMemosHashMap);
	 			MemosProjectionMap.put("_id", "memos.autoid AS _id");

	 			MemosProjectionMap.put("contacts.fullName", "contacts.fullName");
	        	
	 		    for (String sMemoField:CL_Tables.Memos.MEMOS_FIELDS_ALL)
	 		    {
				   // We already added _id so try to save a tiny bit of time and skip adding it here
	 		       if (sMemoField.equalsIgnoreCase("_id") == false)
				   {  // Change the reference to be from our Memos table, otherwise we might have "autoid is ambiguous"
					  // Every memo field is qualified with memos. so that columns also present in
					  // contacts, such as autoid, are not ambiguous.
					  MemosProjectionMap.put(sMemoField, "memos." + sMemoField + " AS " + sMemoField);
				   }
	 		    }
	 		    
	 		   ArrayList<String> sMemoColumns = new ArrayList<String>();
	 		   for (String sField:sProjection)
	 		   {
	 			   sMemoColumns.add(sField);
	 		   }
	 		   // The contact name is appended after the caller's columns. Because of the LEFT
	 		   // JOIN, a memo without a contact gets null in this column.
	 		   sMemoColumns.add("contacts.fullName");
	 		  
	 		   // Use java.util.List.toArray() to copy the ArrayList back to sProjection;
	 		   sProjection = sMemoColumns.toArray(new String[sMemoColumns.size()]);
	        }
	        else
	        {  // Just query the memos table
		        qb.setTables("memos");
	        }
	        
	        // Register aliased projection columns under their alias name
	        for (int i=0;i<sProjection.length;i++)
	        {
	        	// Only a projection with exactly one " AS " is registered. The map gets the alias
	        	// as key and the full expression as value, and the entry is replaced by the bare
	        	// alias. Entries are rewritten in place, so outside the contacts join the caller's
	        	// array itself is changed.
	        	if (sProjection[i].contains(" AS "))
	        	{  // This projection already has an alias so add it to MemosProjectionMap and the just have our projection item be the alias name
	        	   String sProjectionParts[] = sProjection[i].split(" AS ");
	        	   if (sProjectionParts != null && sProjectionParts.length==2)
	        	   {
	        		   // In the plain memos case MemosProjectionMap is the shared static map, so
	        		   // entries added here and in the loop below stay there for later calls.
	        		   MemosProjectionMap.put(sProjectionParts[1], sProjection[i]);
	        		   sProjection[i] = sProjectionParts[1];
	        	   }
	        	}
	        }
	        for (String sColumn:sProjection)
	        {  	
	        	// This gives every requested column a map entry, mapping it to itself when nothing
	        	// else is known.
	        	if (MemosProjectionMap.containsKey(sColumn) == false)
	        	   MemosProjectionMap.put(sColumn, sColumn);
	        }
	        
	        qb.setProjectionMap(MemosProjectionMap);
	    
		    // This is recorded before the query runs, so it reflects the attempted query even when
		    // the query throws.
		    m_cLastQueryInfo = new QueryInfo("memos", sProjection, sSelection, sSelectionArgs, sOrderBy, bJoinWithCategories, bJoinContacts);

	        cReturn = qb.query(mySqlDatabaseHelper, sProjection, sSelection, sSelectionArgs, null, null, sOrderBy, sLimit);
        }
        catch (Exception e)
        {
        	// Any failure, including a null projection, is logged and the method returns null
        	// instead of a cursor.
        	Log.e("ClSqlDatabase", "getMemos failed", e);
        }
        
        return cReturn;
	}
	
	public Cursor getMemo(long autoid)
	{
		Cursor cReturn = null;
		try
		{
	        SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
	        
	        qb.setTables("memos");
	        qb.setProjectionMap(sMemosHashMap);
	        
	        String sProjection[] = CL_Tables.Memos.MEMOS_FIELDS_ALL;
	        // autoid is a long, so it is formatted straight into the selection and no selection
	        // argument is needed.
	        String sWhere = "_id=" + Long.toString(autoid);
	        m_cLastQueryInfo = new QueryInfo("memos", sProjection, sWhere, null, null);

			cReturn = qb.query(mySqlDatabaseHelper, sProjection, sWhere, null, null, null, null);
        }
        catch (Exception e)
        {
        	Log.e("ClSqlDatabase", "getMemos failed", e);
        }
        
        return cReturn;
	}
	
	//////////////////////////////////////////////////////////////////////////
	///////////////////////// Expenses Get Methods ////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	public Cursor getExpenses(String sSelection, String sCategories, String sSortOrder, boolean bShowPrivate)
	{
		return getExpenses(sSelection, sCategories, sSortOrder, bShowPrivate, false);
	}
		
	public Cursor getExpenses(String sSelection, String sCategories, String sSortOrder, boolean bShowPrivate, boolean bLeftJoinCategories)
	{
		return getExpenses(Expenses.EXPENSE_FIELDS_ALL, sSelection, sCategories, sSortOrder, bShowPrivate, bLeftJoinCategories);
	}
	
	public Cursor getExpenses(String sSelection, String sCategories, String sSortOrder, boolean bShowPrivate, boolean bLeftJoinCategories, boolean bJoinContacts)
	{
		return getExpenses(Expenses.EXPENSE_FIELDS_ALL, sSelection, sCategories, sSortOrder, bShowPrivate, bLeftJoinCategories, bJoinContacts);
	}
	
	public Cursor getExpenses(String[] sProjection, String sSelection, String sCategories, String sSortOrder, boolean bShowPrivate)
	{
		return getExpenses(sProjection, sSelection, sCategories, sSortOrder, bShowPrivate, false);
	}
		
	public Cursor getExpenses(String[] sProjection, String sSelection, String sCategories, String sSortOrder, boolean bShowPrivate, boolean bLeftJoinCategories)
	{
		return getExpenses(sProjection, sSelection, sCategories, sSortOrder, bShowPrivate, bLeftJoinCategories, false);
	}
	
	public Cursor getExpenses(String[] sProjection, String sSelection, String sCategories, String sSortOrder, boolean bShowPrivate, boolean bLeftJoinCategories, boolean bJoinContacts)
	{
		ArrayList<String> sSelectionArgs = new ArrayList<String>();
		
		// A value of "*", an empty string or null means no category filter is applied.
		if (sCategories != null && sCategories.equalsIgnoreCase("*") == false && sCategories.length() > 0)
		{
			String sCategoriesSelectionQuery = "(";
			
			String sCategoriesArray[] = CL_Tables.Categories.categoriesToArray(sCategories);
			
			boolean bUseExclusive=false;
			String[] sExclusiveCategories = null;
			// With more than 20 categories, the excluded list is used instead whenever it has
			// fewer entries than the included one.
			if (sCategoriesArray.length>20)
			{
				sExclusiveCategories = getExcludedCategories(6,sCategoriesArray);
				if (sExclusiveCategories.length<sCategoriesArray.length)
				{
					bUseExclusive=true;
					Log.d("ClSqlDatabase", "Using exclusive categories instead of inclusive");
				}
			}
			
			QueryInfo cSelectionQuery;
			if (bUseExclusive==false)
				cSelectionQuery = App.DB.getCategorySelectionQuery("clxcategory", "multiCategory", sCategoriesArray, null);
			else
				cSelectionQuery = App.DB.getCategorySelectionQuery("clxcategory", "multiCategory", null, sExclusiveCategories);
			
			if (cSelectionQuery.m_sSelection != null)
			{
				sCategoriesSelectionQuery = sCategoriesSelectionQuery + cSelectionQuery.m_sSelection;
				
				if (cSelectionQuery.m_sSelectionArgs != null)
				{
					for (String sArg:cSelectionQuery.m_sSelectionArgs)
					{
						sSelectionArgs.add(sArg);
					}
				}
			}
			sCategoriesSelectionQuery+=")";
			
			sSelection=sCategoriesSelectionQuery;		
		}
		else
		{
			sSelection="";
		}
		
		if (bShowPrivate==false)
		{
		   if (sSelection.length()>0)
		      sSelection+=" AND ";

		   sSelection+="(private=?)";
		   // Placeholders and arguments share one ordering, so the privacy argument must come
		   // after the category arguments, matching its position in the SQL.
		   sSelectionArgs.add("0");		
		}
		
		// Need to convert our ArrayList of string to array of strings
		return getExpenses(sProjection, sSelection, sSelectionArgs.toArray(new String[sSelectionArgs.size()]), sSortOrder, bLeftJoinCategories, bJoinContacts);
	}
	
	public Cursor getExpenses(String[] sProjection, String sSelection, String[] sSelectionArgs, String sSortOrder)
	{
		return getExpenses(sProjection, sSelection, sSelectionArgs, sSortOrder, false);
	}
	
	public Cursor getExpenses(String[] sProjection, String sSelection, String[] sSelectionArgs, String sSortOrder, boolean bLeftJoinCategories)
	{
		return getExpenses(sProjection, sSelection, sSelectionArgs, sSortOrder, bLeftJoinCategories, false);
	}
	
	public Cursor getExpenses(String[] sProjection, String sSelection, String[] sSelectionArgs, String sSortOrder, boolean bLeftJoinCategories, boolean bJoinContacts)
	{
		Cursor cReturn = null;
		
        try
        {
	        SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
	        
	        // Set the projection map.
	        HashMap<String, String> sProjectionMap = sExpensesHashMap;
	        
	        if (bLeftJoinCategories)
	        {  // JOIN with the categories table so we can search multiCategory better
	           qb.setTables("expenses INNER JOIN categories" +
						    " ON (expenses.multiCategory LIKE ('%;' || categories.clxcategory || ';%')" +
						    " OR ((expenses.clxcategory='' OR expenses.clxcategory IS NULL)" +
						    " AND categories.specialCode='100')" +
						    ")");
	        
			    // Set the projection map.
			    sProjectionMap = new HashMap<String, String>();
			    sProjectionMap.putAll(sExpensesHashMap);
			    sProjectionMap.put("_id", "expenses.autoid AS _id");
		        sProjectionMap.put("clxcategory", "categories.clxcategory AS clxcategory");
		        sProjectionMap.put("modifiedHH", "categories.modifiedHH AS modifiedHH");
		        sProjectionMap.put("modifiedPC", "categories.modifiedPC AS modifiedPC");
		        
		        sProjectionMap.put("private", "expenses.private AS private");
		        // Resolve wirelessID to the expenses column
		        sProjectionMap.put("wirelessID", "expenses.wirelessID AS wirelessID");
		        
		        // Need to fix passed selection and orders
		        if (sSelection != null)
		        {
				   sSelection=sSelection.replace("expenses.private", "private");
				   // This uses the same strip-then-prefix step as getMemos, so an already
				   // qualified expenses.private is not qualified twice.
				   sSelection=sSelection.replace("private", "expenses.private");
		           
				   sSelection=sSelection.replace("wirelessID", "expenses.wirelessID");
		        }
		        
		        if (sSortOrder != null)
		        {
				   sSortOrder=sSortOrder.replace("categories.clxcategory", "clxcategory");
				   sSortOrder=sSortOrder.replace("clxcategory", "categories.clxcategory");

				   sSortOrder=sSortOrder.replace("expenses.autoid", "autoid");
				   sSortOrder=sSortOrder.replace("autoid", "expenses.autoid");
				   
				   sSortOrder=sSortOrder.replace("expenses.private", "private");
				   sSortOrder=sSortOrder.replace("private", "expenses.private");
				}
	        } 
	        else if (bJoinContacts)
	        {  // Join with the contacts table to get the contact name that this is associated with
	        	// LEFT JOIN since an expense may not have a contact associated with it
	        	qb.setTables("expenses LEFT JOIN contacts" + 
	    	            " ON (expenses.multiContactIds LIKE ('%;' || contacts.autoid || ';%'))");
	        	
	        	sProjectionMap = new HashMap<String, String>();
	 			sProjectionMap.putAll(sExpensesHashMap);
	 			sProjectionMap.put("_id", "expenses.autoid AS _id");

	 			sProjectionMap.put("contacts.fullName", "contacts.fullName");
	        	
	 		    for (String sExpenseField:Expenses.EXPENSE_FIELDS_ALL)
	 		    {
				   // We already added _id so try to save a tiny bit of time and skip adding it here
	 		       if (sExpenseField.equalsIgnoreCase("_id") == false)
				   {  // Change the reference to be from our Expenses table, otherwise we might have "autoid is ambiguous"
					  // Qualifying each expense field with expenses. avoids ambiguous column names
					  // against contacts.
					  sProjectionMap.put(sExpenseField, "expenses." + sExpenseField + " AS " + sExpenseField);
				   }
	 		    }
	 		    
	 		   ArrayList<String> sExpenseColumns = new ArrayList<String>();
	 		   for (String sField:sProjection)
	 		   {
	 			   sExpenseColumns.add(sField);
	 		   }
	 		   sExpenseColumns.add("contacts.fullName");
	 		  
	 		   // Use java.util.List.toArray() to copy the ArrayList back to sProjection;
	 		   sProjection = sExpenseColumns.toArray(new String[sExpenseColumns.size()]);
	        }
	        else
	        {  // Just query the expenses table
		        qb.setTables("expenses");
	        }
	        
	        // Register aliased projection columns under their alias name
	        for (int i=0;i<sProjection.length;i++)
	        {
	        	if (sProjection[i].contains(" AS "))
	        	{  // This projection already has an alias so add it to the projection map and the just have our projection item be the alias name
	        	   String sProjectionParts[] = sProjection[i].split(" AS ");
	        	   if (sProjectionParts != null && sProjectionParts.length==2)
	        	   {
	        		   // When no join is used, sProjectionMap is the shared static map, so aliases
	        		   // registered here persist across calls.
	        		   sProjectionMap.put(sProjectionParts[1], sProjection[i]);
	        		   sProjection[i] = sProjectionParts[1];
	        	   }
	        	}
	        }
	        
	        qb.setProjectionMap(sProjectionMap);
	    
		    m_cLastQueryInfo = new QueryInfo("expenses", sProjection, sSelection, sSelectionArgs, sSortOrder, bLeftJoinCategories, bJoinContacts);

	        // Unlike getMemos, this call passes no row limit.
	        cReturn = qb.query(mySqlDatabaseHelper, sProjection, sSelection, sSelectionArgs, null, null, sSortOrder);
        }
        catch (Exception e)
        {
        	Log.e("ClSqlDatabase", "getExpenses failed", e);
        }
        
        return cReturn;
	}
	
	public Cursor getExpense(long autoid)
	{
		Cursor cReturn = null;
		try
		{
	        SQLiteQueryBuilderHelper qb = new SQLiteQueryBuilderHelper(isEncrypted());
	        
	        qb.setTables("expenses");
	        qb.setProjectionMap(sExpensesHashMap);
	        
	        String sProjection[] = Expenses.EXPENSE_FIELDS_ALL;
	        String sWhere = "_id=" + Long.toString(autoid);
	        m_cLastQueryInfo = new QueryInfo("expenses", sProjection, sWhere, null, null);

			cReturn = qb.query(mySqlDatabaseHelper, sProjection, sWhere, null, null, null, null);
        }
        catch (Exception e)
        {
        	Log.e("ClSqlDatabase", "getExpense failed", e);
        }
        
        return cReturn;
	}
	
	//////////////////////////////////////////////////////////////////////////
	///////////////////////// Tasks Get Methods ////////////////////////////
	//////////////////////////////////////////////////////////////////////////

	public Cursor getTasks(String sSubjectRegEx, String sCategories, String sSortOrder, long showOption, long lSearchNote)
	{
		return getTasks(sSubjectRegEx, sCategories, sSortOrder, showOption, lSearchNote, 0, true);
	}
	
	public Cursor getTasks(String sSubjectRegEx, String sCategories, String sSortOrder, long showOption, long lSearchNote, long lShowType, boolean showPrivateItems)
	{
		return getTasks(sSubjectRegEx, sCategories, sSortOrder, showOption, lSearchNote, lShowType, showPrivateItems, null, null);
	}

	public Cursor getTasks(String sSubjectRegEx, String sCategories, String sSortOrder, long showOption, long lSearchNote, long lShowType, boolean showPrivateItems, String additionalSelection, ArrayList<String> additionalSelectionArgs)
	{
		return getTasks(sSubjectRegEx, sCategories, sSortOrder, showOption, lSearchNote, lShowType, showPrivateItems, additionalSelection, additionalSelectionArgs, false);
	}

	public Cursor getTasks(String sSubjectRegEx, String sCategories, String sSortOrder, long showOption, long lSearchNote, long lShowType, boolean showPrivateItems, String additionalSelection, ArrayList<String> additionalSelectionArgs, boolean leftJoinCategories)
	{
		return getTasks(sSubjectRegEx, sCategories, sSortOrder, showOption, lSearchNote, lShowType, showPrivateItems, additionalSelection, additionalSelectionArgs, leftJoinCategories, false);
	}
	
	public Cursor getTasks(String sSubjectRegEx, String sCategories, String sSortOrder, long showOption, long lSearchNote, long lShowType, boolean showPrivateItems, String additionalSelection, ArrayList<String> additionalSelectionArgs, boolean leftJoinCategories, boolean leftJoinContacts)
	{
		return getTasks(sSubjectRegEx, sCategories, sSortOrder, showOption, lSearchNote, lShowType, showPrivateItems, additionalSelection, additionalSelectionArgs, leftJoinCategories, leftJoinContacts, false, true, false);
	}
	
	public Cursor getTasks(String sSubjectRegEx, String sCategories, String sSortOrder, long showOption, long lSearchNote, long lShowType, boolean showPrivateItems, String additionalSelection, ArrayList<String> additionalSelectionArgs, boolean leftJoinCategories, boolean leftJoinContacts, boolean joinAttachments, boolean showEarlierThan, boolean showUndated)
	{
		String sSelection = additionalSelection;
		ArrayList<String> sSelectionArgs;
		
		Calendar cDate = Calendar.getInstance();
		
		// When the caller passes a list, it is appended to directly, so the caller's list grows by
		// every argument added here.
		sSelectionArgs = additionalSelectionArgs!=null?additionalSelectionArgs: new ArrayList<String>();
		
		
		int y = cDate.get(Calendar.YEAR);
		int m = cDate.get(Calendar.MONTH);
		int d = cDate.get(Calendar.DAY_OF_MONTH);
		
		cDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		// y, m and d are read in the local zone before the zone is switched, so the result is the
		// local calendar date at noon UTC. For example, 5 March local time at any hour gives 5
		// March 12:00:00.000 UTC, whatever the device offset.
		cDate.set(y, m, d, 12, 0, 0);  // 12PM
		cDate.set(Calendar.MILLISECOND, 0);
		
		long lStartTimestampToday  = cDate.getTimeInMillis();
		long lStartTimestampDayEnd = lStartTimestampToday;

		// This is the next day's noon UTC. Case 3 uses it as the exclusive upper end, so "today"
		// means the range from today noon up to, but not including, tomorrow noon.
		cDate.add(Calendar.DAY_OF_MONTH, 1);
		cDate.set(Calendar.HOUR_OF_DAY, 12); // 12pm
		lStartTimestampDayEnd = cDate.getTimeInMillis();

		HashMap<String, String> sProjectionMap = sTasksHashMap;
		
		String[] sReturnFields = CL_Tables.Tasks.TASKS_FIELDS_ALL;

		// Do not do anything special if no filter
		if (sSubjectRegEx != null)
		{
		    if (sSelection == null || sSelection.length()<=0)
		       sSelection = "";
		    else
			   sSelection += " AND ";
			sSelection += "(subject LIKE ?)";

			// The text is matched with LIKE, not as a regular expression, so any % or _ inside it
			// acts as a wildcard.
			sSelectionArgs.add("%"+sSubjectRegEx+"%");
			
			if (lSearchNote == 1) // Search notes as well
			{
		      // The parentheses enclose everything built so far, including any additional
		      // selection, before the note test is ORed in.
		      sSelection = "(" + sSelection + " OR"; // Note wrap the previous selection (subject) which will include subject and memo
			      
			  sSelection += " (note LIKE ?))";
			  
			  sSelectionArgs.add("%"+sSubjectRegEx+"%");
			}
		} // End if (sSubjectRegEx != null)

		if (sCategories != null
				&& sCategories.equalsIgnoreCase("*") == false
				&& sCategories.length() > 0)
		{
			if (sSelection == null || sSelection.length()<=0)
			   sSelection = "(";
			else
			   sSelection += " AND (";
		
		    boolean bUseExclusive=false;
			String[] sExclusiveCategories = null;
			String[] sCatgorySelectionArray = CL_Tables.Categories.categoriesToArray(sCategories);
			
			if (sCatgorySelectionArray.length>20)
			{
				// This is the same inclusive-or-exclusive choice as in getExpenses, but with 3
				// passed as the first argument instead of 6.
				sExclusiveCategories = getExcludedCategories(3,sCatgorySelectionArray);
				if (sExclusiveCategories.length<sCatgorySelectionArray.length)
				{
					bUseExclusive=true;
					Log.d("ClSqlDatabase", "Using exclusive categories instead of inclusive");
				}
			}
			
			QueryInfo cSelectionQuery;
			if (bUseExclusive==false)
				cSelectionQuery = App.DB.getCategorySelectionQuery("clxcategory", "multiCategory", sCatgorySelectionArray, null);
			else
				cSelectionQuery = App.DB.getCategorySelectionQuery("clxcategory", "multiCategory", null, sExclusiveCategories);
			
			if (cSelectionQuery.m_sSelection != null)
			{
				sSelection = sSelection + cSelectionQuery.m_sSelection;
				
				if (cSelectionQuery.m_sSelectionArgs != null)
				{
					for (String sArg:cSelectionQuery.m_sSelectionArgs)
					{
						sSelectionArgs.add(sArg);
					}
				}
			}
			
			// The closing parenthesis is added even when the category query returns no selection.
			sSelection += ")";

		} // End wrap category priority if

		// showOption: 0=Do Not Show Completed Tasks
		//             1=Show Completed Tasks
		//             2=Show Recently Completed Tasks (Today + 1 previous day)
		//             3=Show Recently Completed Tasks (Today + 2 previous days)
		//             4=Show Recently Completed Tasks (Today + 5 previous days)
		//             5=Show Recently Completed Tasks (Today + 10 previous days)
		//             6=Show Recently Completed Tasks (Today + 30 previous days)
		if (showOption==0)
		{
			// The completed test is joined with AND only when a selection already exists; a null
			// selection starts fresh.
			sSelection = (sSelection!=null ? sSelection + " AND " : "") + "(completed=?)";
			sSelectionArgs.add("0");
		}
		else if (showOption!=1)
		{  // Show Recently Completed Tasks
			Calendar cNow = Calendar.getInstance();
			Calendar cThen = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			
			// Set UTC
			int iYear  = cNow.get(Calendar.YEAR);
			int iMonth = cNow.get(Calendar.MONTH);
			int iDay   = cNow.get(Calendar.DAY_OF_MONTH);
		
			cThen.set(Calendar.YEAR, iYear);
			cThen.set(Calendar.MONTH, iMonth);
			cThen.set(Calendar.DAY_OF_MONTH, iDay);
			cThen.set(Calendar.HOUR_OF_DAY, 12);
			cThen.set(Calendar.MINUTE, 0);
			cThen.set(Calendar.SECOND, 0);
			cThen.set(Calendar.MILLISECOND, 0);
			
			// Example: showOption 2 on 5 March local time gives a cutoff of 4 March 12:00 UTC. Any
			// value above 6 subtracts no days, so the cutoff is today at noon UTC.
			if (showOption==2)
				cThen.add(Calendar.DATE, -1);
			else if (showOption==3)
				cThen.add(Calendar.DATE, -2);
			else if (showOption==4)
				cThen.add(Calendar.DATE, -5);
			else if (showOption==5)
				cThen.add(Calendar.DATE, -10);
			else if (showOption==6)
				cThen.add(Calendar.DATE, -30);
			
			cThen.set(Calendar.HOUR_OF_DAY, 12);
			long lStartlimitTimestamp = cThen.getTimeInMillis();
			
			// A task passes if it is not completed, or it starts on or after the cutoff by either
			// date field, or it has neither date set (both 0) and was modified since the cutoff.
			// The six arguments below must keep this placeholder order.
			sSelection = (sSelection!=null ? sSelection + " AND " : "") + 
					"(completed=? OR " + // completed=0 OR 
						"(" +                         
						"(startTimestamp>=? OR startDate2>=?) OR " +
						"(startTimestamp=? AND startDate2=? AND modifiedHH>=?))" +
					")";
			sSelectionArgs.add("0");
			sSelectionArgs.add(Long.toString(lStartlimitTimestamp));
			sSelectionArgs.add(Long.toString(lStartlimitTimestamp));
		   sSelectionArgs.add("0");
		   sSelectionArgs.add("0");
		   sSelectionArgs.add(Long.toString(lStartlimitTimestamp));
		}		

		// 1=previous 7 days
		// 2=next 7 days
		// 3=today
		// 6=started up to today and not completed
		// 7=next 30 days
		// 8=next 90 days
		// Any other value adds no date filter
		int iShowType=(int)lShowType;
		String sQueryTimestampDate = null;
		switch (iShowType)
		{
		   case 1:
			   sQueryTimestampDate = "((startTimestamp >= ? AND startTimestamp <= ?) OR (startTimestamp=?)";
			   // The earlier-than clause starts above 1, so it never matches undated tasks
			   // (startTimestamp 0). Those come in only through the startTimestamp=? clause.
			   if (showEarlierThan)
			      sQueryTimestampDate+=" OR (startTimestamp>? AND startTimestamp <=?)";
			   sQueryTimestampDate+=")";
			   
			   // 604800000 is 7*86400000, so the window is the seven days ending at today's noon
			   // UTC, inclusive at both ends.
			   sSelectionArgs.add(Long.toString(lStartTimestampToday - 604800000L)); // -1 week  7*24*60*60*1000
			   sSelectionArgs.add(Long.toString(lStartTimestampToday));
			   sSelectionArgs.add(Long.toString(0));
			   
			   if (showEarlierThan)
			   {
			      sSelectionArgs.add(Long.toString(1));
			      sSelectionArgs.add(Long.toString(lStartTimestampToday));
			   }
			   break;
		   case 2:
		   case 7:
		   case 8:
			   int daysForShowType = 7; 
			   if (lShowType==7) // 30 days
				   daysForShowType = 30;
			   else if (lShowType==8) // 3 months
				   daysForShowType = 90;
			   
			   sQueryTimestampDate = "((startTimestamp >= ? AND startTimestamp <= ?) OR (startTimestamp=?)";
			   if (showEarlierThan)
			      sQueryTimestampDate+=" OR (startTimestamp>? AND startTimestamp <=?)";
			   sQueryTimestampDate+=")";
			   
			   sSelectionArgs.add(Long.toString(lStartTimestampToday));
			   // The L suffix keeps the product in long arithmetic. 30 days is 2,592,000,000 ms,
			   // which is above Integer.MAX_VALUE, and 90 days is 7,776,000,000 ms.
			   sSelectionArgs.add(Long.toString(lStartTimestampToday + (daysForShowType*86400000L)));
			   sSelectionArgs.add(Long.toString(0));
			   
			   if (showEarlierThan)
			   {
			      sSelectionArgs.add(Long.toString(1));
			      sSelectionArgs.add(Long.toString(lStartTimestampToday));
			   }
			   break;
		   case 3:
			   // Arguments are added before the SQL text is chosen, so their order must follow the
			   // placeholders exactly: today, day end, then the three PlanPlus values, then the
			   // undated 0, then 1 and today.
			   sSelectionArgs.add(Long.toString(lStartTimestampToday));
			   sSelectionArgs.add(Long.toString(lStartTimestampDayEnd));
			   if (App.isPlanPlus(getContext()))
			   {  // Also match tasks with a startDate2 before today that start today or later
			      sSelectionArgs.add(Long.toString(0));
			      sSelectionArgs.add(Long.toString(lStartTimestampToday));
			      sSelectionArgs.add(Long.toString(lStartTimestampToday));
			      // The extra clause matches tasks whose startDate2 lies strictly between 0 and
			      // today and whose startTimestamp is today or later.
			      sQueryTimestampDate = "((startTimestamp >= ? AND startTimestamp < ?) OR (startDate2>? AND startDate2<? AND startTimestamp>=?)";
			   }
			   else
			   {
			      sQueryTimestampDate = "((startTimestamp >= ? AND startTimestamp < ?)";
			   }
			   
			   // Tasks with no date
			   if (showUndated)
			      sQueryTimestampDate+=" OR (startTimestamp=?)";
			   if (showEarlierThan)
			      sQueryTimestampDate+=" OR (startTimestamp>? AND startTimestamp <=?)";
			   sQueryTimestampDate+=")";
			   
			   if (showUndated)
			      sSelectionArgs.add(Long.toString(0));
			   if (showEarlierThan)
			   {
			      sSelectionArgs.add(Long.toString(1));
			      sSelectionArgs.add(Long.toString(lStartTimestampToday));
			   }
			   break;
		   case 6:
			   // Undated tasks pass startTimestamp<=? because 0 is below any real timestamp.
			   // completed=? sits outside the OR group, and the caller below wraps the whole
			   // string in parentheses so it stays tied to this clause.
			   sQueryTimestampDate = "(startTimestamp<=? OR (startDate2<=? AND (startDate2>? OR startTimestamp=?)))"+
				    " AND completed=?";
			   sSelectionArgs.add(Long.toString(lStartTimestampToday));
			   sSelectionArgs.add(Long.toString(lStartTimestampToday));
			   sSelectionArgs.add(Long.toString(0));			   
			   sSelectionArgs.add(Long.toString(0));
			   sSelectionArgs.add(Long.toString(0));
			   break;
		}
		
		// The date clause is wrapped in parentheses so the ORs inside it do not mix with the ANDs
		// that join the earlier conditions.
		if (sQueryTimestampDate != null && sQueryTimestampDate.length() > 0)
		{
			if (sSelection == null)
			   sSelection="(";
			else
			   sSelection+=" AND (";

			sSelection = sSelection + sQueryTimestampDate;
			
			sSelection += ")";
		} // End adjust for lShowType
		
		if (showPrivateItems==false)
		{
		   // A null selection starts empty here, so the privacy test becomes the whole WHERE
		   // clause.
		   if (sSelection == null)
		      sSelection="";
		   else
		      sSelection+=" AND ";

		   sSelection +="(private=?)";
		   
		   sSelectionArgs.add("0");
		}

		String[] sSelectionArgsArray = sSelectionArgs.toArray(new String[sSelectionArgs.size()]);
		// An empty sort order is passed on as null.
		if (sSortOrder != null && sSortOrder.length() == 0)
			sSortOrder = null;
		
		Log.d("ClSqlDatabase", "getTasks("+sSelection+", "+Utility.arrayToString(sSelectionArgsArray));
		
		// The group-by argument is always null on this path, and the projection map is the shared
		// tasks map.
		return getTasks(sReturnFields, sSelection, sSelectionArgsArray, sSortOrder, sProjectionMap, leftJoinCategories, null, leftJoinContacts, joinAttachments);		
	}
	
	public Cursor getTasks(String[] sProjection, String sSelection, String[] sSelectionArgs, String sSortOrder)
	{
		return getTasks(sProjection, sSelection, sSelectionArgs, sSortOrder, sTasksHashMap);
	}

	public Cursor getTasks(String[] sProjection, String sSelection, String[] sSelectionArgs, String sSortOrder, String sGroupBy)
	{
		return getTasks(sProjection, sSelection, sSelectionArgs, sSortOrder, sTasksHashMap, false, sGroupBy);
	}
	
	public Cursor getTasks(String[] sProjection, String sSelection, String[] sSelectionArgs, String sSortOrder, HashMap<String, String> sProjectionMap)
	{
		return getTasks(sProjection, sSelection, sSelectionArgs, sSortOrder, sTasksHashMap, false);
	}
	
	public Cursor getTasks(String[] sProjection, String sSelection, String[] sSelectionArgs, String sSortOrder, HashMap<String, String> sProjectionMap, boolean bLeftJoinCategories)
	{
		return getTasks(sProjection, sSelection, sSelectionArgs, sSortOrder, sProjectionMap, bLeftJoinCategories, null);
	}
	
	public Cursor getTasks(String[] sProjection, String sSelection, String[] sSelectionArgs, String sSortOrder, HashMap<String, String> sProjectionMap, boolean bLeftJoinCategories, String sGroupBy)
	{
		return getTasks(sProjection, sSelection, sSelectionArgs, sSortOrder, sProjectionMap, bLeftJoinCategories, sGroupBy, false);
	}
	
	public Cursor getTasks(String[] sProjection, String sSelection, String[] sSelectionArgs, String sSortOrder, HashMap<String, String> sProjectionMap, boolean bLeftJoinCategories, String sGroupBy, boolean bLeftJoinContacts)
	{
		return getTasks(sProjection, sSelection, sSelectionArgs, sSortOrder, sProjectionMap, bLeftJoinCategories, sGroupBy, bLeftJoinContacts, false);
	}
}
