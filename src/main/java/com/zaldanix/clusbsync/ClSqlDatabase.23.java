package com.zaldanix.clusbsync;
import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Runs the suggestion search over the built-in modules, then over each extra table in
 * m_arrayTables.
 */
public class ClSqlDatabase
{
	/**
	 * Extra tables whose search results are appended after the built-in modules.
	 */
	private ArrayList<TableBase> m_arrayTables = new ArrayList<TableBase>();
	
	/**
	 * Currency details keyed by ID. Symbol and Digits drive how expense amounts are formatted in
	 * search results.
	 */
	public static class ExpenseCurrencyInfo
	{
		public long    ID        = 0;
		public String  Symbol    = null;
		public int     Digits    = 0;
		public boolean ReadOnly  = false;
	}
	
	/**
	 * Searches the requested modules and returns the matches as search suggestion rows
	 * (_id, text 1, text 2, intent data id "type/id", icon).
	 * @param sQuery The text to search for
	 * @return A cursor with one row per match, or null if it could not be created
	 */
	public Cursor searchDatabase(String sQuery, Context context, short[] types, String sFormSelection, String[] sFormSelectionArgs)
	{	       
		ArrayList<String[]>     arrayResults          = new ArrayList<String[]>();
		ClxSimpleDateFormat     dateFormatShort       = ClxSimpleDateFormat.getDateFormat(context);
		ClxSimpleDateFormat     timeFormatShort       = ClxSimpleDateFormat.getTimeFormat(context);
		ClxSimpleDateFormat     dateFormatUTC         = ClxSimpleDateFormat.getDateFormat(context);
		ClxSimpleDateFormat     timeFormatUTC         = ClxSimpleDateFormat.getTimeFormat(context);
		HashMap<Long, ExpenseCurrencyInfo> currencyInfoList = getExpenseCurrencyInfoMap();
        MatrixCursor            cursorReturn          = null;
		String[]                arrayModuleNames      = null;
		
		try
		{
			Log.d("ClSqlDatabase", "searchDatabase(" + sQuery + ") START");
			// Only these two formatters use UTC. They handle all-day events and task dates, while
			// the short formatters keep the device zone.
			dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));	
			timeFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
			 
			int sContactNameSortOrder = (int)App.getPrefLong("contactSortOrder", 1L);

			// A null types array searches every module.
			if(types == null) types = CL_Tables.ALL_TYPES;
			
			/**
			 * Set our flags which indicate which types the user wants
			 */
			boolean bContactsSuggest     = false;
			boolean bEventsSuggest       = false;
			boolean bTasksSuggest        = false;
			boolean bMemosSuggest        = false;
			boolean bExpenseSuggest      = false;
			boolean bHistorySuggest      = false;
			
			// Only codes 1, 2, 3, 4, 6 and 7 select a module; any other code is ignored.
			for(short nType : types)
			{
				switch(nType)
				{
				case 1:
					bContactsSuggest     = true;
					break;
				case 2:
					bEventsSuggest = true;
					break;
				case 3:
					bTasksSuggest = true;
					break;
				case 4:
					bMemosSuggest       = true;
					break;
				case 6:
					bExpenseSuggest      = true;
					break;
				case 7:
					bHistorySuggest = true;
					break;
				default:
					break;
				}
			}
			
			/**
			 * Setup our main columns
			 */
			String[] sQueryArray = null;
			int      nDisplayIcon = 0;
			int      nMaxNumberOfEntries = 20;
	    	long     nRow = 0;
	        if(sQuery != null)
	        {
	        	// A query of three or more characters raises the per-module limit from 20 to 1000.
	        	// A null query keeps 20.
	        	if(sQuery.length() >= 3) nMaxNumberOfEntries = 1000;
	        }
	    	boolean  bModulePrivateHide = App.getPrefLong("maskPrivate", 0L) == 1;
	    	int      nModuleSelection = getSearchSelection();
	    	boolean  bSearchIncludeCompletedTasks = App.getPrefLong("searchCompletedTasks", 1L) == 1;
	    	
	    	arrayModuleNames = new String[] {context.getString(R.string.Contacts), context.getString(R.string.calendar), 
	    			context.getString(R.string.Tasks), context.getString(R.string.Memos), 
	    			context.getString(R.string.app_name_Expense), context.getString(R.string.app_name_Journal)};
	        
	        /**
	         * Get the contacts
	         */
	        Cursor cursorContacts = null;
	        if(bContactsSuggest == true)
	        {
	        	arrayResults.clear();
	        	
	        	// Later code reads columns by position, so this order matters. Index 0 must be _id
	        	// (used for the intent data id) and index 2 must be private (used for masking).
	        	// The other indices used are 1 fullName, 4 company, 5 phone, 6 last, 7 first, 8
	        	// nickname and 9 displayText.
	        	sQueryArray = new String[] {"_id", "fullName", "private", "_id", 
	        			"companyName", "phoneValue1", 
	        			"lastName", "firstName", "nickname", "displayText"};
	        	QueryInfo queryInfo = getContactSearchQuery(sQueryArray, sQuery, nModuleSelection, sFormSelection, sFormSelectionArgs);
	        	cursorContacts = getContacts(queryInfo.m_sFields, queryInfo.m_sSelection, queryInfo.m_sSelectionArgs, queryInfo.m_sSortOrder);
	        }        
	        
	        /**
	         * Get the events
	         */
	        Cursor cursorEvents   = null;
	        if(bEventsSuggest == true)
	        {
	        	arrayResults.clear();
	        	
	    		// Read by position below: 5 allDay, 6 startTimestampUTC, 7 eventTZ and 8
	    		// localTime.
	    		sQueryArray = new String[] {"_id", "subject", "private", 
	        			"_id", "location", "allDay", 
	        			"startTimestampUTC", "eventTZ", "localTime"};
	    		QueryInfo queryInfo = getEventSearchQuery(sQueryArray, sQuery, nModuleSelection, sFormSelection, sFormSelectionArgs);
		        cursorEvents = getEvents(queryInfo.m_sFields, queryInfo.m_sSelection, queryInfo.m_sSelectionArgs, queryInfo.m_sSortOrder);
	        }
	        
	        /**
	         * Get the tasks
	         */
	        Cursor cursorTasks    = null;
	        if(bTasksSuggest == true)
	        {
	        	arrayResults.clear();
	        	
	        	sQueryArray = new String[] {"_id", "subject", "private",
	        			"_id", "location", "startTimestamp", "startDate2"};
	        	QueryInfo queryInfo = getTaskSearchQuery(sQueryArray, sQuery, nModuleSelection, bSearchIncludeCompletedTasks, sFormSelection, sFormSelectionArgs);
	        	cursorTasks = getTasks(queryInfo.m_sFields, queryInfo.m_sSelection, queryInfo.m_sSelectionArgs, queryInfo.m_sSortOrder);
	        }
	        
	        /**
	         * Get the memos
	         */
	        Cursor cursorMemos    = null;
	        if(bMemosSuggest == true)
	        {
	        	arrayResults.clear();
	        	
	        	sQueryArray = new String[] {"_id", "subject", "private", "_id"};
	        	QueryInfo queryInfo = getMemoSearchQuery(sQueryArray, sQuery, nModuleSelection, sFormSelection, sFormSelectionArgs);
		        cursorMemos = getMemos(queryInfo.m_sFields, queryInfo.m_sSelection, queryInfo.m_sSelectionArgs, queryInfo.m_sSortOrder);
	        }
	        
	        /**
	         * Get the expenses
	         */
	        Cursor cursorExpenses = null;
	        if(bExpenseSuggest == true)
	        {
	        	arrayResults.clear();
	        	
	        	sQueryArray = new String[] {"_id", "vendor", "private", "_id", 
	        			"amount", "currency"};
	        	QueryInfo queryInfo = getExpenseSearchQuery(sQueryArray, sQuery, nModuleSelection, sFormSelection, sFormSelectionArgs);
	        	cursorExpenses = getExpenses(queryInfo.m_sFields, queryInfo.m_sSelection, queryInfo.m_sSelectionArgs, queryInfo.m_sSortOrder);
	        }
	        
	        /**
	         * Get the history
	         */
	        Cursor cursorHistory  = null;
	        if(bHistorySuggest == true)
	        {
	        	arrayResults.clear();
	        	
	        	sQueryArray = new String[] {"_id", "subject", "private", 
	        			"_id", "type", "timeStamp"};
	        	QueryInfo queryInfo = getHistorySearchQuery(sQueryArray, sQuery, nModuleSelection, sFormSelection, sFormSelectionArgs);
	        	cursorHistory = History.getHistory(queryInfo.m_sFields, queryInfo.m_sSelection, queryInfo.m_sSelectionArgs, queryInfo.m_sSortOrder);
	        } 
	        
	        int nTotalEntries = 0;
	        if(cursorContacts != null) nTotalEntries += cursorContacts.getCount();
	        if(cursorEvents   != null) nTotalEntries += cursorEvents.getCount();
	        if(cursorTasks    != null) nTotalEntries += cursorTasks.getCount();
	        if(cursorMemos    != null) nTotalEntries += cursorMemos.getCount();
	        if(cursorExpenses != null) nTotalEntries += cursorExpenses.getCount();
	        if(cursorHistory  != null) nTotalEntries += cursorHistory.getCount();

	        sQueryArray = new String[] {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, 
	                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, SearchManager.SUGGEST_COLUMN_ICON_1};
	        // The total count is only the initial capacity. Rows from m_arrayTables and the debug
	        // row may exceed it.
	        cursorReturn = new MatrixCursor(sQueryArray, nTotalEntries);
	        
	        /**
	         * Add the rows of each module in the order of the requested types
	         */
	        boolean bUseNewInterface = App.useNewInterface(getContext());
	        Cursor  cursorModule     = null;
	        // Rows are added in the order the caller listed the types, not in the order the
	        // cursors were queried.
	        for(short nType : types)
	        {
	        	switch(nType)
	        	{
	        	case 1:
	        		if(bUseNewInterface == true) nDisplayIcon = R.drawable.main_contacts_newinterface;
	        		else                         nDisplayIcon = R.drawable.main_contacts;
	        		cursorModule = cursorContacts;
	        		break;
	        	case 2:
	        		if(bUseNewInterface == true) nDisplayIcon = R.drawable.main_calendar_newinterface;
	        		else                         nDisplayIcon = R.drawable.main_calendar;
	        		cursorModule = cursorEvents;
	        		break;
	        	case 3:
	        		if(bUseNewInterface == true) nDisplayIcon = R.drawable.main_tasks_newinterface;
	        		else                         nDisplayIcon = R.drawable.main_tasks;
	        		cursorModule = cursorTasks;
	        		break;
	        	case 4:
	        		if(bUseNewInterface == true) nDisplayIcon = R.drawable.main_notepad_newinterface;
	        		else                         nDisplayIcon = R.drawable.main_notepad;
	        		cursorModule = cursorMemos;
	        		break;
	        	case 6:
	        		if(bUseNewInterface == true) nDisplayIcon = R.drawable.main_expense_newinterface;
	        		else                         nDisplayIcon = R.drawable.main_expense;
	        		cursorModule = cursorExpenses;
	        		break;
	        	case 7:
	        		if(bUseNewInterface == true) nDisplayIcon = R.drawable.main_journal_newinterface;
	        		else                         nDisplayIcon = R.drawable.main_journal;
	        		cursorModule = cursorHistory;
	        		break;
	        	default:
	        		break;
	        	}
	        	
	        	if(cursorModule != null)
	        	{
	        		int     nCount = 0;
	        		boolean bNext  = cursorModule.moveToFirst();
	        		while(bNext == true)
	        		{
	        			nCount++;
	        			MatrixCursor.RowBuilder builder = cursorReturn.newRow();
	        			String sText1    = null;		// main text
	        			String sText2    = null;		// secondary text
	        			String sText2Alt = null;		// secondary text if sText2 is empty
	        			
	        			if(nType == 1)
	        			{
	        				String sFullName    = cursorModule.getString(1);
	        				String sFirstName   = cursorModule.getString(7);
	        				String sLastName    = cursorModule.getString(6);
	        				String sCompany     = cursorModule.getString(4);
	        				String sNickname    = cursorModule.getString(8);
	        				String sDisplayText = cursorModule.getString(9);
	        				String sName        = null;
	        				sText2Alt = cursorModule.getString(5);
	        				
	        				// Build the name in the user's contact sort order
	        				switch(sContactNameSortOrder)
	        				{
	        				// Sort order 1 builds "Last, First", e.g. "Smith, John". Either part
	        				// may be missing, and the comma is added only when both are present.
	        				case 1:
	        					if(sLastName != null && sLastName.length() > 0) sName = "" + sLastName;
	        					else                                             sName = "";
	        					if(sFirstName != null && sFirstName.length() > 0)
	        					{
	        						if(sName.length() > 0) sName = sName + ", ";
	        						sName = sName + sFirstName;
	        					}
	        					sText2 = sCompany;
	        					break;
	        				case 7:
	        					sName  = sDisplayText;
	        					sText2 = sCompany;
	        					break;
	        				// Sort order 3 builds "Company, Last", e.g. "Acme, Smith", and shows
	        				// the display text as the second line.
	        				case 3:
	        					if(sCompany != null && sCompany.length() > 0) sName = "" + sCompany;
	        					else                                           sName = "";
	        					if(sLastName != null && sLastName.length() > 0)
	        					{
	        						if(sName.length() > 0) sName = sName + ", ";
	        						sName = sName + sLastName;
	        					}
	        					sText2 = sDisplayText;
	        					break;
	        				// Sort order 4 builds "First Last", e.g. "John Smith".
	        				case 4:
	        					if(sFirstName != null && sFirstName.length() > 0) sName = "" + sFirstName;
	        					else                                               sName = "";
	        					if(sLastName != null && sLastName.length() > 0)
	        					{
	        						if(sName.length() > 0) sName = sName + " ";
	        						sName = sName + sLastName;
	        					}
	        					sText2 = sCompany;
	        					break;
	        				// Sort order 5 prefers the nickname over the first name, then appends
	        				// the last name.
	        				case 5:
	        					if(sNickname != null && sNickname.length() > 0)        sName = "" + sNickname;
	        					else if(sFirstName != null && sFirstName.length() > 0) sName = "" + sFirstName;
	        					else                                                   sName = "";
	        					if(sLastName != null && sLastName.length() > 0)
	        					{
	        						if(sName.length() > 0) sName = sName + " ";
	        						sName = sName + sLastName;
	        					}
	        					sText2 = sCompany;
	        					break;
	        				default:
	        					sName  = "";
	        					sText2 = sCompany;
	        					break;
	        				}
	        				
	        				// Fall back to the full name, then to the company
	        				if(sName.length() != 0 || sFullName == null) sFullName = sName;
	        				if(sFullName.length() != 0 || sCompany == null) sCompany = sFullName;
	        				sText1 = sCompany;
	        			}
	        			else
	        			{
	        				sText1 = cursorModule.getString(1);
	        			}
	        			
	        			// nRow runs across all built-in modules and the debug row, so each of
	        			// these rows gets a distinct _id.
	        			builder.add(nRow);
	        			nRow++;
	        			
	        			switch(nType)
	        			{
	        			case 2:
	        			{
	        				long    nAllDay     = cursorModule.getLong(5);
	        				long    nStartTime  = cursorModule.getLong(6);
	        				String  sEventTZ    = cursorModule.getString(7);
	        				int     nLocalTime  = cursorModule.getInt(8);
	        				// In home-zone-only mode an event counts as local time when its
	        				// localTime flag is 1 or 3. Otherwise the global preference decides.
	        				boolean bLocalTime  = App.usePhoneLocalTimeHomeTZOnly() ? (nLocalTime == 1 || nLocalTime == 3) : App.usePhoneLocalTime();
	        				// Only timed events are shifted, and only in local-time mode when the
	        				// event's zone differs from the device zone. eventTZ must be non-null
	        				// whenever such an event reaches this test.
	        				if(nAllDay == 0 && bLocalTime && !sEventTZ.equalsIgnoreCase(TimeZone.getDefault().getID()))
	        				{
	        					nStartTime = changeTimeZoneAndKeepTime(nStartTime, sEventTZ);
	        				}
	        				if(nAllDay == 0) sText2 = dateFormatShort.format(nStartTime) + " " + timeFormatShort.format(nStartTime);
	        				else             sText2 = dateFormatUTC.format(nStartTime);
	        				break;
	        			}
	        			case 3:
	        			{
	        				String sLocation  = cursorModule.getString(4);
	        				long   nStartTime = cursorModule.getLong(5);
	        				String sStartDate = null;
	        				if(nStartTime != 0) sStartDate = dateFormatUTC.format(nStartTime);
	        				long   nStartDate2 = cursorModule.getLong(6);
	        				if(nStartDate2 != 0) sText2 = dateFormatUTC.format(nStartDate2);
	        				else                 sText2 = null;
	        				// The task start timestamp wins over startDate2, and a value of 0
	        				// means unset. The location is then appended after a space, e.g.
	        				// "3/4/2024 Office".
	        				if(sStartDate != null && sStartDate.length() > 0) sText2 = sStartDate;
	        				else if(sText2 == null || sText2.length() <= 0)   sText2 = "";
	        				if(sLocation != null && sLocation.length() > 0)
	        				{
	        					if(sText2.length() > 0) sText2 = sText2 + " ";
	        					sText2 = sText2 + sLocation;
	        				}
	        				break;
	        			}
	        			case 4:
	        				sText2 = arrayModuleNames[3];
	        				break;
	        			case 6:
	        			{
	        				// Column 5 holds the currency ID. Without a matching entry, the raw
	        				// stored amount is shown as plain digits.
	        				ExpenseCurrencyInfo info = currencyInfoList.get(cursorModule.getLong(5));
	        				if(info != null) sText2 = Expenses.getFormattedCurrency(info.Symbol, info.Digits, cursorModule.getLong(4));
	        				else             sText2 = Long.toString(cursorModule.getLong(4));
	        				break;
	        			}
	        			case 7:
	        			{
	        				long nTime = cursorModule.getLong(5);
	        				sText2    = History.getType(context, cursorModule.getInt(4));
	        				sText2Alt = dateFormatShort.format(nTime) + " " + timeFormatShort.format(nTime);
	        				// Text 1 carries the history time in parentheses, e.g. "Call (3/4/2024
	        				// 10:00)". Text 2 shows the type name, with the time as fallback.
	        				sText1    = sText1 + " (" + sText2Alt + ")";
	        				break;
	        			}
	        			default:
	        				break;
	        			}
	        			
	        			// Hide private records
	        			if(bModulePrivateHide && cursorModule.getInt(2) == 1 && nModuleSelection == 2)
	        			{
	        				sText2    = "*****";
	        				sText1    = "*****";
	        				sText2Alt = "*****";
	        			}
	        			
	        			builder.add(sText1);
	        			// Text 2 falls back to the alternate text, then to an empty string, so
	        			// every row has exactly five values.
	        			if(sText2 != null && sText2.length() > 0)            builder.add(sText2);
	        			else if(sText2Alt != null && sText2Alt.length() > 0) builder.add(sText2Alt);
	        			else                                                 builder.add("");
	        			// The data id is "type/record id", e.g. "2/15" for event 15.
	        			builder.add(Integer.toString(nType) + "/" + Long.toString(cursorModule.getLong(0)));
	        			builder.add(nDisplayIcon);
	        			
	        			bNext = cursorModule.moveToNext();
	        			// The limit is checked after the row has been added, so each module yields
	        			// at most nMaxNumberOfEntries + 1 rows. That is 21 for short queries and
	        			// 1001 for queries of three or more characters.
	        			if(nCount > nMaxNumberOfEntries) bNext = false;
	        		}
	        		cursorModule.close();
	        	}
	        }
	        
	        // Each table must return the five suggestion columns in the same order and types:
	        // long, string, string, string, long. These rows are neither capped nor masked, and
	        // they come after all built-in modules.
	        for(TableBase table : m_arrayTables)
	        {
		        Cursor cursorTable = null;
		        
	        	cursorTable = table.getSearchResults(getContext(), sQuery, nModuleSelection, sFormSelection, sFormSelectionArgs);
		        if(cursorTable != null)
		        {
			        boolean bNext = cursorTable.moveToFirst();
			        while(bNext == true)
			        {
						MatrixCursor.RowBuilder builder = cursorReturn.newRow();

						builder.add(cursorTable.getLong(0));
						builder.add(cursorTable.getString(1));
						builder.add(cursorTable.getString(2));
						builder.add(cursorTable.getString(3));
						builder.add(cursorTable.getLong(4));
				        bNext = cursorTable.moveToNext();
			        }
			        cursorTable.close();	        		        	
		        }
	        }
	        
	        /**
	         * Need to add in the debug option
	         */
	        if(sQuery != null && sQuery.equalsIgnoreCase("cldebug") == true)
	        {
				MatrixCursor.RowBuilder builder = cursorReturn.newRow();
				
				builder.add(nRow);     
				builder.add("CL Debug");					// 1st line, main text
        		builder.add("Debug Options");			// 2nd line, light text
        		builder.add("cldebug");
				builder.add(R.drawable.main_settings);
	        }
		}		
		catch(Exception ex)
		{
			Log.e("ClSqlDatabase", "searchDatabase(" + sQuery + ")", ex);
		}
		if(cursorReturn != null) Log.d("ClSqlDatabase", "searchDatabase(" + sQuery + ") END (" + cursorReturn.getCount() + " matches)");
		else                     Log.d("ClSqlDatabase", "searchDatabase(" + sQuery + ") END (no matches)");

		return cursorReturn;
	}
	
	/**
	 * Determines if we should use a space in the search query
	 * @param sCurrentLang The language, or null for the default locale's language
	 * @return false for Chinese, Japanese and Korean, true otherwise
	 */
	protected boolean useSpaceInSearch(String sCurrentLang)
	{		
		// A null language falls back to the default locale's language.
		if(sCurrentLang == null) sCurrentLang = Locale.getDefault().getLanguage();
			
		if(sCurrentLang != null) 
		{
			sCurrentLang = sCurrentLang.toLowerCase();
       	 	if(sCurrentLang.startsWith("zh") == true)   return false;
       	 	if(sCurrentLang.startsWith("ja") == true)   return false;
       	 	// The three-letter code "jpn" is matched as well as the two-letter "ja".
       	 	if(sCurrentLang.startsWith("jpn") == true)  return false;
       	 	if(sCurrentLang.startsWith("ko") == true)   return false;       	 	
		}
		
		return true;
	}
}
