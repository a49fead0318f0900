package com.zaldanix.clusbsync;

import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import java.util.ArrayList;

public class ClSqlDatabase 
{
	/**
	 * Wall-clock time in milliseconds of the last delete that touched calendar or internal_events
	 * rows; 0 until one happens. It is set even when no row matched.
	 */
	public static long 						LAST_INTERNAL_EVENT_CHANGE = 0;
	/**
	 * A URI with no registered pattern matches as -1 and so falls into the default branch of
	 * delete().
	 */
	private static final UriMatcher         sUriMatcher = new UriMatcher(-1);
	
	public    SQLiteDatabaseHelper          mySqlDatabaseHelper = null;
	private   ArrayList<TableBase>          m_arrayTables = new ArrayList<TableBase>();
	
	/**
	 * Returns the number of rows deleted, or 0 when there is no helper or an exception is thrown
	 * before a count is stored. Any exception is logged, not rethrown.
	 */
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int iResult = 0;
		
		try
		{
			if(mySqlDatabaseHelper == null)
				return(iResult);
			
			
			// For a single-record URI this is the record id. For a collection URI it is the last
			// path name, so the parses below fail on it.
			String sId = uri.getLastPathSegment();
			if(sId != null && sId.length() > 0)
			{
				// The deleted-entry record is written before the row is removed. A non-numeric
				// segment just skips it, and a failure here never stops the delete.
				try
				{
					createDeletedEntry(uri, Long.parseLong(sId));
				}
				catch (Exception e2) 
				{
				}
			}
			
			switch(sUriMatcher.match(uri))
			{
				case 1:
					iResult = mySqlDatabaseHelper.delete("memos",           selection, selectionArgs);
					break;
				case 2:
					iResult = mySqlDatabaseHelper.delete("memos",           "autoid=?", new String[] { sId });
					// Attachments are removed only after the row delete has set iResult. If this
					// throws, the outer catch still returns that count.
					deleteAttachments(4, Long.parseLong(sId));
					break;
				case 3:
					iResult = mySqlDatabaseHelper.delete("tasks",           selection, selectionArgs);
					break;
				case 4:
					iResult = mySqlDatabaseHelper.delete("tasks",           "autoid=?", new String[] { sId });
					deleteAttachments(3, Long.parseLong(sId));
					break;
				case 6:
					iResult = mySqlDatabaseHelper.delete("contacts",        selection, selectionArgs);
					break;
				case 7:
					if((sId != null) && (sId.equals("") == false))
					{
						selection = "autoid=?";
						selectionArgs = new String[1];
						selectionArgs[0] = sId;
					}
					
					// Attachments and birthday/anniversary events go before the contact itself
					deleteAttachments(1, Long.parseLong(sId));
					deleteContactBirthdayAnnviersaryInternalEvent(Long.parseLong(sId), 0);
					
					iResult = mySqlDatabaseHelper.delete("contacts",        selection, selectionArgs);
					break;
		    	case 8:
		    		iResult = mySqlDatabaseHelper.delete("calendar",        selection, selectionArgs);
					LAST_INTERNAL_EVENT_CHANGE = System.currentTimeMillis();
		    		break;
		    	case 9:
		    		iResult = mySqlDatabaseHelper.delete("calendar",        "autoid=?", new String[] { sId });
					LAST_INTERNAL_EVENT_CHANGE = System.currentTimeMillis();
					deleteAttachments(2, Long.parseLong(sId));
		    		break;
		    	case 10:
		    		iResult = mySqlDatabaseHelper.delete("internal_events", selection, selectionArgs);
					LAST_INTERNAL_EVENT_CHANGE = System.currentTimeMillis();
		    		break;
		    	case 11:
		    		iResult = mySqlDatabaseHelper.delete("internal_events", "_id=?", new String[] { sId });
					LAST_INTERNAL_EVENT_CHANGE = System.currentTimeMillis();
		    		break;
		    	case 12:
		    		if((sId != null) && (sId.equals("") == false))
					{
						selection = "autoid=?";
						selectionArgs = new String[1];
						selectionArgs[0] = sId;
					}
		    		
		    		iResult = mySqlDatabaseHelper.delete("userfields",      selection, selectionArgs);
		    		break;
		    	case 13:
		    		iResult = mySqlDatabaseHelper.delete("userfields",      selection, selectionArgs);
		    		break;
		    	case 14:
		    		iResult = mySqlDatabaseHelper.delete("categories",      selection, selectionArgs);
		    		break;
		    	// Unlike the other single-record cases, a caller's selection wins here. The id is
		    	// used only when no selection is given.
		    	case 15:
		    		if(selection == null)
		    		{
						selection = "autoid=?";
						selectionArgs = new String[1];
						selectionArgs[0] = sId;
		    		}
		    		
		    		iResult = mySqlDatabaseHelper.delete("categories",      selection, selectionArgs);
		    		break;
		    		
		    	case 16:
		    		iResult = mySqlDatabaseHelper.delete("expenses", selection, selectionArgs);
		    		break;
		    	case 17:
		    		iResult = mySqlDatabaseHelper.delete("expenses", "autoid=?", new String[] { sId });
		    		deleteAttachments(6, Long.parseLong(sId));
		    		break;
		    	case 18:
		    		iResult = mySqlDatabaseHelper.delete("history", "_id=?", new String[] { sId });
		    		deleteAttachments(7, Long.parseLong(sId));
		    		break;
		    	case 19:
		    		iResult = mySqlDatabaseHelper.delete("history", selection, selectionArgs);
		    		break;
		    	
		    	case 20:
		    		if((sId != null) && (sId.equals("") == false))
					{
						selection = "_id=?";
						selectionArgs = new String[1];
						selectionArgs[0] = sId;
					}
		    		
		    		iResult = mySqlDatabaseHelper.delete("expense_types",  selection, selectionArgs);
		    		break;
		    	case 21:
		    		iResult = mySqlDatabaseHelper.delete("expense_types",  selection, selectionArgs);
		    		break;
		    	case 22:
		    		if((sId != null) && (sId.equals("") == false))
					{
						selection = "_id=?";
						selectionArgs = new String[1];
						selectionArgs[0] = sId;
					}
		    		
		    		iResult = mySqlDatabaseHelper.delete("expense_methods", selection, selectionArgs);
		    		break;
		    	case 23:
		    		iResult = mySqlDatabaseHelper.delete("expense_methods", selection, selectionArgs);
		    		break;
		    	case 24:
		    		if((sId != null) && (sId.equals("") == false))
					{
						selection = "_id=?";
						selectionArgs = new String[1];
						selectionArgs[0] = sId;
					}
		    		
		    		iResult = mySqlDatabaseHelper.delete("expense_currency", selection, selectionArgs);
		    		break;
		    	case 25:
		    		iResult = mySqlDatabaseHelper.delete("expense_currency", selection, selectionArgs);
		    		break;
		    	case 26:
		    		if((sId != null) && (sId.equals("") == false))
					{
						selection = "_id=?";
						selectionArgs = new String[1];
						selectionArgs[0] = sId;
					}
		    		
		    		iResult = mySqlDatabaseHelper.delete("autocomplete", selection, selectionArgs);
		    		break;
		    	case 27:
		    		iResult = mySqlDatabaseHelper.delete("autocomplete", selection, selectionArgs);
		    		break;
		    	case 28:
		    		if((sId != null) && (sId.equals("") == false))
					{
						selection = "_id=?";
						selectionArgs = new String[1];
						selectionArgs[0] = sId;
					}
		    		
		    		iResult = mySqlDatabaseHelper.delete("templates", selection, selectionArgs);
		    		break;
		    	case 29:
		    		iResult = mySqlDatabaseHelper.delete("templates", selection, selectionArgs);
		    		break;
		    	case 30:
		    		if((sId != null) && (sId.equals("") == false))
					{
						selection = "_id=?";
						selectionArgs = new String[1];
						selectionArgs[0] = sId;
					}
		    		
		    		iResult = mySqlDatabaseHelper.delete("attachments", selection, selectionArgs);
		    		break;
		    	case 31:
		    		iResult = mySqlDatabaseHelper.delete("attachments", selection, selectionArgs);
		    		break;
		    	case 32:
		    		if((sId != null) && (sId.equals("") == false))
					{
						selection = "_id=?";
						selectionArgs = new String[1];
						selectionArgs[0] = sId;
					}
		    		
		    		iResult = mySqlDatabaseHelper.delete("priorityStrings", selection, selectionArgs);
		    		break;
		    	case 33:
		    		iResult = mySqlDatabaseHelper.delete("priorityStrings", selection, selectionArgs);
		    		break;
		    	
		    	// Catch-all for records of the tables registered in m_arrayTables
		    	default:
		    	{
		    		// A non-numeric last segment, such as an unmatched collection URI, throws here
		    		// and the method returns 0.
		    		long lId = Long.parseLong(sId);
		    		// Every registered table whose primary or secondary content URI equals this
		    		// URI deletes the record. Those deletions are not added to the returned count.
		    		for(TableBase cltb: m_arrayTables)
					{
						if(uri.equals(cltb.getContentUri()) == true || uri.equals(cltb.getContentUri2()) == true)
							cltb.deleteRecord(lId);
					}
		    		break;
		    	}
	    	}
			
		} catch (Exception e) 
		{
			Log.e("ClSqlDatabase", "delete failed", e);
		}
		
		return(iResult);
	}
	
	/**
	 * The overloads fill in all memo fields, no cursor details and caching allowed, then build the
	 * where clause.
	 */
	public Cursor getMemos(String searchText, String selectedCategories, String sortOrder, boolean showPrivateMemos)
	{
		return(getMemos(CL_Tables.Memos.MEMOS_FIELDS_ALL, searchText, selectedCategories, sortOrder, showPrivateMemos));
	}
	
	public Cursor getMemos(String[] sColumns, String searchText, String selectedCategories, String sortOrder, boolean showPrivateMemos)
	{
		return(getMemos(sColumns, searchText, selectedCategories, sortOrder, showPrivateMemos, false));
	}
	
	public Cursor getMemos(String[] sColumns, String searchText, String selectedCategories, String sortOrder, boolean showPrivateMemos, boolean returnCursorDetails)
	{
		return(getMemos(sColumns, searchText, selectedCategories, sortOrder, showPrivateMemos, returnCursorDetails, false));
	}
	
	/**
	 * Placeholders are appended in the order search text, categories, private flag. arrayParams
	 * must be added in the same order.
	 */
	public Cursor getMemos(String[] sColumns, String searchText, String selectedCategories, String sortOrder, boolean showPrivateMemos, boolean returnCursorDetails, boolean bDontCache)
	{
		String selection = null;
		ArrayList<String> arrayParams = new ArrayList<String>();
		
		// If there is text to search for, add it to the where clause
		if((searchText != null) && (searchText.length() > 0))
		{
			selection = "(note LIKE ?)";
			// The text is wrapped as a substring match. Any % or _ the user types still acts as a
			// LIKE wildcard.
			arrayParams.add("%" + searchText + "%");
		}
		
		// "*" or an empty string means all categories, so no category filter is added.
		if(selectedCategories != null && selectedCategories.equalsIgnoreCase("*") == false && selectedCategories.length() > 0)
		{
			if(selection == null || selection.length() <= 0)
				selection = "(";
			else
				selection = selection + " AND (";
			
			String[] categories = CL_Tables.Categories.categoriesToArray(selectedCategories);
			String[] categoriesExclude = null;
			boolean  useCategoriesExcludeList = false;
			
			// If too many categories are selected then use an exclusive query to reduce the parameters.
			if(categories.length > 20)
			{
				categoriesExclude = getExcludedCategories(4, categories);
				if(categoriesExclude.length < categories.length)
				{
					useCategoriesExcludeList = true;
					Log.d("ClSqlDatabase", "Using exclusive categories instead of inclusive");
				}
			}
			
			QueryInfo qi = null;
			if(useCategoriesExcludeList == false)
				qi = App.DB.getCategorySelectionQuery("clxcategory", "multiCategory", categories, null);
			else
				qi = App.DB.getCategorySelectionQuery("clxcategory", "multiCategory", null, categoriesExclude);
			
			if(qi.m_sSelection != null)
			{
				selection = selection + qi.m_sSelection;
				if(qi.m_sSelectionArgs != null)
				{
					for(String s: qi.m_sSelectionArgs)
						arrayParams.add(s);
				}
			}
			
			selection = selection + ")";
		}
		
		// If we don't want to show private memos then explicitly add the private field
		if(showPrivateMemos == false)
		{
			if(selection != null && selection.length() > 0)
				selection = selection + " AND ";
			else
				selection = "";
			
			// Private memos are hidden by matching only rows whose private flag is 0.
			selection = selection + "(private=?)";
			
			arrayParams.add("0");
		}
		
		return(getMemos(sColumns, selection, arrayParams.toArray(new String[arrayParams.size()]), sortOrder, returnCursorDetails, null, bDontCache));
	}
	
	public Cursor getMemos(String[] sColumns, String selection, String[] selectionArgs, String sortOrder)
	{
		return(getMemos(sColumns, selection, selectionArgs, sortOrder, false));
	}
	
	public Cursor getMemos(String[] sColumns, String selection, String[] selectionArgs, String sortOrder, String groupBy)
	{
		return(getMemos(sColumns, selection, selectionArgs, sortOrder, false, groupBy));
	}
	
	public Cursor getMemos(String[] sColumns, String selection, String[] selectionArgs, String sortOrder, boolean returnCursorDetails)
	{
		return(getMemos(sColumns, selection, selectionArgs, sortOrder, returnCursorDetails, null));
	}
	
	public Cursor getMemos(String[] sColumns, String selection, String[] selectionArgs, String sortOrder, boolean returnCursorDetails, String groupBy)
	{
		return(getMemos(sColumns, selection, selectionArgs, sortOrder, returnCursorDetails, groupBy, false));
	}
}
