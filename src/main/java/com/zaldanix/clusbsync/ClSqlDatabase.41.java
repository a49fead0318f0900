package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Category handling, category query building and contact next-action maintenance on top of the app
 * database.
 */
public class ClSqlDatabase 
{
    /**
     * One category row. Every item-type flag defaults to true, so a new category applies to all
     * types. The color index and border default to -1.
     */
    public static class CategoryInfo
    {
        public long     m_lID;
        public String   m_sName;
        public String   m_sAccountName;
        public String   m_sAccountType;
        public int      m_iColor;
        public int      m_iSpecialCode;
        public int      m_iColorIndex;
        public int      m_iColorBorder;
        public long     m_lModifiedPC;
        public long     m_lModifiedHH;
        public long     m_lCalendarId;
        public boolean  m_bChecked;
        public boolean  m_bIsContact;
        public boolean  m_bIsCalendar;
        public boolean  m_bIsTask;
        public boolean  m_bIsMemo;
        public boolean  m_bIsExpense;
        public boolean  m_bIsHistory;
        public boolean  m_bPrivate;
        public long     m_lRingtoneID;
        public String 	m_sEventAlarmID;
        public String 	m_sTaskAlarmID;

        public CategoryInfo()
        {
            m_lID               = 0;
            m_sName             = null;
            m_sAccountName      = null;
            m_sAccountType      = null;
            m_iColor            = 0;
            m_iSpecialCode      = 0;
            m_iColorIndex       = -1;
            m_iColorBorder      = -1;
            m_lModifiedPC       = 0;
            m_lModifiedHH       = 0;
            m_lCalendarId		= 0;
            m_bChecked          = false;
            m_bIsContact        = true;
            m_bIsCalendar       = true;
            m_bIsTask           = true;
            m_bIsMemo           = true;
            m_bIsExpense        = true;
            m_bIsHistory        = true;
            m_bPrivate          = false;
            m_lRingtoneID       = 0;
            m_sEventAlarmID 	= null;
            m_sTaskAlarmID 		= null;
        }

        /**
         * Returns the name for list display. The result is null when no name is set.
         */
        public String toString()
        {
            return m_sName;
        }
    }

    /**
     * Applies the PlanPlus default preferences. It does nothing unless App.isPlanPlus is true for
     * this context.
     */
    public void setDefaultPreferencesPlanPlus()
    {
        if(!App.isPlanPlus(getContext()))
            return;

        setPrefLong("syncType",                 9);
        setPrefLong("priorityStyle",            2);
        setPrefLong("font",                     7);
        setPrefLong("addressFormat",            1);
        setPrefLong("usePhoneLocalTime",        1);
        setPrefLong("templatePrompt",           0);
        setPrefLong("todayShowContacts",        0);
        setPrefLong("todayPastEvents",          1);
        setPrefStr("memoPrimarySort",           "modifiedHH");
        setPrefStr("memoPrimarySortDirection",  "ASC");
        setPrefStr("memoSecondarySort",         "subject");
        setPrefStr("memoSecondarySortDirection","ASC");
        setPrefBool("planPlusForceTaskPriorityUnique",  true);

        // Reset the display sizes
        DejaLink.clearDisplaySizes(getContext());
        DejaLink.saveDisplaySize(DejaLink.DISPLAYSIZE_KEY_ALL,     1);

        // Re-load the priority strings
        if(PriorityStrings.Instance != null)
            PriorityStrings.Instance.resetDefaultEntries();
    }

    /**
     * Builds a WHERE clause and its arguments from include and exclude category lists.
     * sCategoryColumn holds a single name; sMultiCategoryColumn holds names wrapped in semicolons,
     * so it is matched with "%;name;%". "-" stands for unfiled. Either list may be null. When
     * nothing applies, m_sSelection and m_sSelectionArgs stay null.
     */
    protected QueryInfo getCategorySelectionQuery(String sCategoryColumn, String sMultiCategoryColumn, String[] sInclude, String[] sExclude)
    {
        QueryInfo qi = new QueryInfo();

        // build category include and exclude queries
        ArrayList<String> oIncludeCategories = new ArrayList();
        ArrayList<String> oExcludeCategories = new ArrayList();
        ArrayList<String> oSelectionArgs     = new ArrayList();
        String            sInclude2          = "";
        String            sExclude2          = "";

        if(sInclude != null)
        {
            int iCount = 0;
            for(String sCategory : sInclude)
            {
                // only the first 20 categories are used
                iCount++;
                if(iCount > 20)
                    break;

                if(sInclude2.length() > 0)
                    sInclude2 += " OR ";

                // An unfiled include matches an empty string or NULL. When both columns are given,
                // only the single-category column is tested.
                if(sCategory.equalsIgnoreCase("-"))
                {
                    if(sCategoryColumn != null && sCategoryColumn.length() > 0)
                    {
                        sInclude2 += sCategoryColumn + " LIKE ?";
                        sInclude2 += " OR " + sCategoryColumn + " ISNULL";
                        oIncludeCategories.add("");
                    }
                    else if(sMultiCategoryColumn != null && sMultiCategoryColumn.length() > 0)
                    {
                        sInclude2 += sMultiCategoryColumn + " LIKE ?";
                        sInclude2 += " OR " + sMultiCategoryColumn + " ISNULL";
                        oIncludeCategories.add("");
                    }
                }
                else
                {
                    if     ((sCategoryColumn      != null && sCategoryColumn.length() > 0) && 
                            (sMultiCategoryColumn != null && sMultiCategoryColumn.length() > 0))
                    {
                        sInclude2 += sCategoryColumn + " LIKE ? OR " + sMultiCategoryColumn + " LIKE ?";
                        oIncludeCategories.add(sCategory);
                        oIncludeCategories.add("%;" + sCategory + ";%");
                    }
                    else if(sCategoryColumn != null && sCategoryColumn.length() > 0)
                    {
                        sInclude2 += sCategoryColumn + " LIKE ?";
                        oIncludeCategories.add(sCategory);
                    }
                    else if(sMultiCategoryColumn != null && sMultiCategoryColumn.length() > 0)
                    {
                        sInclude2 += sMultiCategoryColumn + " LIKE ?";
                        oIncludeCategories.add("%;" + sCategory + ";%");
                    }
                }
            }
        } // if(sInclude != null)

        if(sExclude != null)
        {
            int iCount = 0;
            boolean bUnfiledFlag = true;
            for(String sCategory : sExclude)
            {
                // only the first 20 categories are used
                iCount++;
                if(iCount > 20)
                    break;

                if(sCategory.equalsIgnoreCase("-"))
                {
                    bUnfiledFlag = false;
                    continue;
                }

                if(sExclude2.length() > 0)
                    sExclude2 += " AND ";

                if     ((sCategoryColumn      != null && sCategoryColumn.length() > 0) && 
                        (sMultiCategoryColumn != null && sMultiCategoryColumn.length() > 0))
                {
                    sExclude2 += sCategoryColumn + " NOT LIKE ? AND " + sMultiCategoryColumn + " NOT LIKE ?";
                    oExcludeCategories.add(sCategory);
                    oExcludeCategories.add("%;" + sCategory + ";%");
                }
                else if(sCategoryColumn != null && sCategoryColumn.length() > 0)
                {
                    sExclude2 += sCategoryColumn + " NOT LIKE ?";
                    oExcludeCategories.add(sCategory);
                }
                else if(sMultiCategoryColumn != null && sMultiCategoryColumn.length() > 0)
                {
                    sExclude2 += sMultiCategoryColumn + " NOT LIKE ?";
                    oExcludeCategories.add("%;" + sCategory + ";%");
                }
            } // for
            if(bUnfiledFlag == false)
            {
                if(sCategoryColumn != null && sCategoryColumn.length() > 0)
                {
                    if(sExclude2.length() > 0)
                        sExclude2 = "(" + sCategoryColumn + " NOT NULL AND length(" + sCategoryColumn + ")>0" + ") AND (" + sExclude2 + ")";
                    else
                        sExclude2 = "(" + sCategoryColumn + " NOT NULL AND length(" + sCategoryColumn + ")>0" + ")";
                }
                else if(sMultiCategoryColumn != null && sMultiCategoryColumn.length() > 0)
                {
                    if(sExclude2.length() > 0)
                        sExclude2 = "(" + sMultiCategoryColumn + " NOT NULL AND length(" + sMultiCategoryColumn + ")>0" + ") AND (" + sExclude2 + ")";
                    else
                        sExclude2 = "(" + sMultiCategoryColumn + " NOT NULL AND length(" + sMultiCategoryColumn + ")>0" + ")";
                }
            }
            else
            {
                // Without "-" in the exclude list, unfiled rows are ORed back in. NOT LIKE on a
                // NULL column yields NULL in SQL, so without this clause rows with no category
                // would also drop out.
                if(sCategoryColumn != null && sCategoryColumn.length() > 0)
                {
                    if(sExclude2.length() > 0)
                        sExclude2 = "(" + sCategoryColumn + " ISNULL OR length(" + sCategoryColumn + ")=0" + ") OR (" + sExclude2 + ")";
                    else
                        sExclude2 = "(" + sCategoryColumn + " ISNULL OR length(" + sCategoryColumn + ")=0" + ")";
                }
                else if(sMultiCategoryColumn != null && sMultiCategoryColumn.length() > 0)
                {
                    if(sExclude2.length() > 0)
                        sExclude2 = "(" + sMultiCategoryColumn + " ISNULL OR length(" + sMultiCategoryColumn + ")=0" + ") OR (" + sExclude2 + ")";
                    else
                        sExclude2 = "(" + sMultiCategoryColumn + " ISNULL OR length(" + sMultiCategoryColumn + ")=0" + ")";
                }
            }
        } // if(sExclude != null)

        // Include arguments are added before exclude arguments because the include clause comes
        // first in the selection text, and the ? placeholders bind in order.
        if(sInclude2.length() > 0)
        {
            qi.m_sSelection = "(" + sInclude2 + ")";
            if(oIncludeCategories.size() > 0)
                oSelectionArgs.addAll(oIncludeCategories);
        }

        if(sExclude2.length() > 0)
        {
            if(qi.m_sSelection != null && qi.m_sSelection.length() > 0)
                qi.m_sSelection = "(" + qi.m_sSelection + ") AND (" + sExclude2 + ")";
            else
                qi.m_sSelection = "(" + sExclude2 + ")";
            if(oExcludeCategories.size() > 0)
                oSelectionArgs.addAll(oExcludeCategories);
        }

        if(oSelectionArgs.size() > 0)
            qi.m_sSelectionArgs = oSelectionArgs.toArray(new String[oSelectionArgs.size()]);

        return qi;
    }

    /**
     * Turns an include list into the matching exclude list of known category names. Returns null,
     * meaning no filtering, for a null or empty list or one whose first entry is "*". Example:
     * including {"Work"} with categories Work and Home gives {"Home", "-"}.
     */
    public String[] getExcludedCategories(int iType, String[] sInclude)
    {
        if(sInclude == null || sInclude.length == 0 || sInclude[0].equalsIgnoreCase("*"))
            return null;

        ArrayList<String>  oExclude = new ArrayList();
        
		// Get all the categories that we have as a list
		ArrayList<CategoryInfo> oCategoryList = categoryInfoHashToList(App.DB.getCategoryListMap(iType));

		HashMap<String, Boolean> oIncludeHash = new HashMap<String, Boolean>();
        boolean bIncludeUnfiled = true;
        for(String sCategory : sInclude)
        {
     		if(sCategory.equalsIgnoreCase("-"))
        		bIncludeUnfiled = false;
     		
     		// Names are compared in upper case, so "work" in the list keeps "Work".
     		oIncludeHash.put(sCategory.toUpperCase(), true);
        }
		
		for(CategoryInfo oCategoryInfo : oCategoryList)
		{
			// Categories with a non-zero special code are never put on the exclude list.
			if(oCategoryInfo.m_iSpecialCode != 0)
				continue;
			
			if(!oIncludeHash.containsKey(oCategoryInfo.m_sName.toUpperCase()))
				oExclude.add(oCategoryInfo.m_sName);
        }

        // add empty categories to exclude list
        if(bIncludeUnfiled)
            oExclude.add("-");

        return oExclude.toArray(new String[oExclude.size()]);
    }


	/**
	 * Adds sCategory to the contact's ";A;B;" multiCategory list and always stamps modifiedHH. The
	 * primary clxcategory is set only when it was empty. When bHasContact is true the record is
	 * not read, so clxcategory is set and multiCategory becomes just ";sCategory;".
	 */
	public void addCategoryToContact(String sCategory, long lContactID, boolean bHasContact)
	{
		String sContactCategory      = null;
		String sContactMultiCategory = null;
		
		ContentValues values = new ContentValues();
		if(bHasContact == false)
	    {
            Cursor contact = getContact(lContactID);
            if(contact != null)
            {
                if(contact.moveToFirst())
                {
                    sContactCategory      = contact.getString(1);
                    // Positional columns. They depend on the column order of the cursor getContact
                    // returns.
                    sContactMultiCategory = contact.getString(127);
                }
                contact.close();
            }
	    }

		if(sContactCategory == null || sContactCategory.length() == 0)
			values.put("clxcategory", sCategory);
		
    	if(sContactMultiCategory == null || sContactMultiCategory.length() == 0)
    	{
    		sContactMultiCategory = ";" + sCategory + ";";
    	}
    	else
    	{
	    	// Skips a category already present. Otherwise it appends and repairs a missing
	    	// trailing ";". Example: ";A;B" plus "C" gives ";A;B;C;".
	    	if(sContactMultiCategory.indexOf(";" + sCategory + ";") < 0)
	    	{
	    		if(!sContactMultiCategory.endsWith(";"))
	    			sContactMultiCategory += ";";
	    		sContactMultiCategory += sCategory + ";";
	    	}
    	}
    	values.put("multiCategory", sContactMultiCategory);
    	
    	values.put("modifiedHH", System.currentTimeMillis());
    	
    	updateContact(lContactID, values);    	
	}
	
	/**
	 * Same rules as addCategoryToContact, applied to an event and then to its internal events.
	 */
	public void addCategoryToEvent(String sCategory, long lEventID, boolean bHasEvent)
	{
		String sEventCategory      = null;
		String sEventMultiCategory = null;
		ContentValues values = new ContentValues();
		if(bHasEvent == false)
	    {
            Cursor event = getEvent(lEventID);
            if(event != null)
            {
                if(event.moveToFirst())
                {
                    sEventCategory      = event.getString(2);
                    sEventMultiCategory = event.getString(21);
                }
                event.close();
            }
	    }

		if(sEventCategory == null || sEventCategory.length() == 0)
			values.put("clxcategory", sCategory);

    	if(sEventMultiCategory == null || sEventMultiCategory.length() == 0)
    	{
    		sEventMultiCategory = ";" + sCategory + ";";
    	}
    	else
    	{
	    	if(sEventMultiCategory.indexOf(";" + sCategory + ";") < 0)
	    	{
	    		if(!sEventMultiCategory.endsWith(";"))
	    			sEventMultiCategory += ";";
	    		sEventMultiCategory += sCategory + ";";
	    	}
    	}
    	values.put("multiCategory", sEventMultiCategory);
    	
    	values.put("modifiedHH", System.currentTimeMillis());
    	updateEvent(lEventID, values);
    	
    	// The internal events by this master ID get the same category values but keep their own
    	// modifiedHH.
    	values.remove("modifiedHH");
    	updateInternalEventByMasterID(lEventID, values);
	}

	/**
	 * Same rules as addCategoryToContact, applied to a task.
	 */
	public void addCategoryToTask(String sCategory, long lTaskID, boolean bHasTask)
	{
		String sTaskCategory      = null;
		String sTaskMultiCategory = null;
		ContentValues values = new ContentValues();
		if(bHasTask == false)
	    {
            Cursor task = getTask(lTaskID);
            if(task != null)
            {
                if(task.moveToFirst())
                {
                    sTaskCategory      = task.getString(2);
                    sTaskMultiCategory = task.getString(9);
                }
                task.close();
            }
	    }

		if(sTaskCategory == null || sTaskCategory.length() == 0)
			values.put("clxcategory", sCategory);
		
    	if(sTaskMultiCategory == null || sTaskMultiCategory.length() == 0)
    	{
    		sTaskMultiCategory = ";" + sCategory + ";";
    	}
    	else
    	{
	    	if(sTaskMultiCategory.indexOf(";" + sCategory + ";") < 0)
	    	{
	    		if(!sTaskMultiCategory.endsWith(";"))
	    			sTaskMultiCategory += ";";
	    		sTaskMultiCategory += sCategory + ";";
	    	}
    	}
    	values.put("multiCategory", sTaskMultiCategory);
    	
    	values.put("modifiedHH", System.currentTimeMillis());
    	updateTask(lTaskID, values);
	}	

	/**
	 * Same rules as addCategoryToContact, applied to a memo.
	 */
	public void addCategoryToMemo(String sCategory, long lMemoID, boolean bHasMemo)
	{
		String sMemoCategory      = null;
		String sMemoMultiCategory = null;
		ContentValues values = new ContentValues();
		if(bHasMemo == false)
	    {
            Cursor memo = getMemo(lMemoID);
            if(memo != null)
            {
                if(memo.moveToFirst())
                {
                    sMemoCategory      = memo.getString(2);
                    sMemoMultiCategory = memo.getString(4);
                }
                memo.close();
            }
	    }

		if(sMemoCategory == null || sMemoCategory.length() == 0)
			values.put("clxcategory", sCategory);
		
    	if(sMemoMultiCategory == null || sMemoMultiCategory.length() == 0)
    	{
    		sMemoMultiCategory = ";" + sCategory + ";";
    	}
    	else
    	{
	    	if(sMemoMultiCategory.indexOf(";" + sCategory + ";") < 0)
	    	{
	    		if(!sMemoMultiCategory.endsWith(";"))
	    			sMemoMultiCategory += ";";
	    		sMemoMultiCategory += sCategory + ";";
	    	}
    	}
    	values.put("multiCategory", sMemoMultiCategory);
    	
    	values.put("modifiedHH", System.currentTimeMillis());
    	updateMemo(lMemoID, values);
	}	

	/**
	 * Same rules as addCategoryToContact, applied to an expense.
	 */
	public void addCategoryToExpense(String sCategory, long lExpenseID, boolean bHasExpense)
	{
		String sExpenseCategory      = null;
		String sExpenseMultiCategory = null;
		ContentValues values = new ContentValues();
		if(bHasExpense == false)
	    {
            Cursor expense = getExpense(lExpenseID);
            if(expense != null)
            {
                if(expense.moveToFirst())
                {
                    sExpenseCategory      = expense.getString(1);
                    sExpenseMultiCategory = expense.getString(2);
                }
                expense.close();
            }
	    }

		if(sExpenseCategory == null || sExpenseCategory.length() == 0)
			values.put("clxcategory", sCategory);
		
    	if(sExpenseMultiCategory == null || sExpenseMultiCategory.length() == 0)
    	{
    		sExpenseMultiCategory = ";" + sCategory + ";";
    	}
    	else
    	{
	    	if(sExpenseMultiCategory.indexOf(";" + sCategory + ";") < 0)
	    	{
	    		if(!sExpenseMultiCategory.endsWith(";"))
	    			sExpenseMultiCategory += ";";
	    		sExpenseMultiCategory += sCategory + ";";
	    	}
    	}
    	values.put("multiCategory", sExpenseMultiCategory);
    	
    	values.put("modifiedHH", System.currentTimeMillis());
    	updateExpense(lExpenseID, values);
	}	

	/**
	 * Recomputes a contact's three next actions: A from the first line of its notes, D from its
	 * next event, T from its next task. Time -1 means the item has no specific time, and -2 means
	 * nothing was found. Any exception is logged and swallowed, and the contact is then left
	 * unchanged.
	 */
	public void updateContactNextAction(long lContactID)
	{
		long 		lNowMS		= System.currentTimeMillis();
		Calendar 	oNow 		= Calendar.getInstance();
		long		lTodayMS	= 0;
		ClxSimpleDateFormat.getDateFormat(getContext());
		ClxSimpleDateFormat.getTimeFormat(getContext());

		long 		lTodayMSUTC	= 0;
		ContentValues values 	= new ContentValues();
		String 		sActionA 	= null;
		String 		sActionD 	= null;
		String 		sActionT 	= null;

		try
		{
			oNow.set(Calendar.HOUR_OF_DAY, 0);
			oNow.set(Calendar.MINUTE, 0);
			oNow.set(Calendar.SECOND, 0);
			oNow.set(Calendar.MILLISECOND, 0);
			lTodayMS	= oNow.getTimeInMillis();
			lTodayMSUTC	= CL_Tables.Tasks.getUntimedDate(oNow.get(Calendar.YEAR), oNow.get(Calendar.MONTH), oNow.get(Calendar.DAY_OF_MONTH));
			
			Cursor cursor = getContact(lContactID);
			if(cursor != null)
			{
			    if(cursor.moveToFirst()) 
			    {
		    		String sNotes = cursor.getString(79);
		    		
		    		if(sNotes == null)
		    			sNotes = "";
		    		else
		    			sNotes = sNotes.trim();

		    		if(sNotes.length() > 0)
		    		{
			    		// replace any cr/lf or just cr with just an lf
			    		sNotes = sNotes.replace("\r\n", "\n");
			    		sNotes = sNotes.replace("\r", "\n");
			    		
			    		// keep the first line, at most 80 characters
			    		int iIndex = sNotes.indexOf("\n");
			    		if(iIndex > 80 || iIndex < 0)
			    			iIndex = 80;
			    		if(iIndex >= sNotes.length())
			    			iIndex = sNotes.length();
		    			sNotes = sNotes.substring(0, iIndex);
		    			
		    			sActionA = sNotes;
		    			// Only entries from the alarm queries below start with "*". Other text
		    			// that happens to start with "*" gets a leading space so it doesn't look
		    			// alarm-marked.
		    			if(sActionA.startsWith("*"))
		    				sActionA = " " + sActionA;
		    		}
		    		else
		    			sActionA = null;

					// Set the action to the trimmed notes
					values.put("nextActionTextA", sNotes);
					
		    		values.put("nextActionIDA", cursor.getLong(0));
		    		values.put("nextActionTimeA", (long)-1);
		    	}
			    cursor.close();
		    }
			
			String[] selectionArgs = 
            { 	// Start of today and time of day
				Long.toString(lTodayMS),
	    		Long.toString(lNowMS - lTodayMS),
	    		Integer.toString(0),
	    		"%;" + lContactID + ";%",
	    		"0"
			};
			// First looks for the earliest upcoming event with an alarm (alarmInstance != 0), and
			// marks its text with "*".
			cursor = getInternalEvents(	CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED, "displayDay>=? AND displayTime>=? AND alarmInstance!=? AND multiContactIds LIKE ? AND completed=?", selectionArgs, "displayDay, displayTime");
			if(cursor != null)
			{
			    if(cursor.moveToFirst()) 
			    {
			    	String sNotes = cursor.getString(11);
    				sActionD = "*" + sNotes;

					values.put("nextActionTextD", sActionD);

		    		values.put("nextActionIDD", cursor.getLong(1));
		    		values.put("nextActionTimeD", cursor.getLong(7));
		    	}
			    cursor.close();
			}
			
			// With no alarmed event, the same search runs without the alarm condition.
			if(sActionD == null)
			{
				String[] sFlexiSelectionArgs = 
	            { 	// Start of today and time of day
					Long.toString(lTodayMS),
		    		Long.toString(lNowMS - lTodayMS),
		    		"%;" + lContactID + ";%",
		    		"0"
				};
				cursor = getInternalEvents(	CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED, 
											"displayDay>=? AND displayTime>=? AND multiContactIds LIKE ? AND completed=?", 
											sFlexiSelectionArgs, "displayDay, displayTime");
				if(cursor != null)
				{
				    if(cursor.moveToFirst()) 
				    {
				    	sActionD = cursor.getString(11);
				    	if(sActionD.startsWith("*"))
			    			sActionD = " " + sActionD;

						values.put("nextActionTextD", sActionD);
						
			    		values.put("nextActionIDD", cursor.getLong(1));
			    		values.put("nextActionTimeD", cursor.getLong(4));
			    	}
				    cursor.close();
				}
			}
				
			String[] taskSelectionArgs = new String[] 
			{ 	
				Integer.toString(0),
				Long.toString(lNowMS),
				"%;" + lContactID + ";%",
				"0"
			};
            // Task order of preference: the earliest future alarm (marked "*"), then the earliest
            // start timestamp from today, then the earliest startDate2 from today, then undated
            // tasks by subject. Each later query runs only while sActionT is still null.
            cursor = getTasks(	CL_Tables.Tasks.TASKS_FIELDS_ALL, 
            					"alarmDateTime!=? AND alarmDateTime>=? AND multiContactIds LIKE ? AND completed=?", 
            					taskSelectionArgs, "alarmDateTime");
			if(cursor != null)
			{
			    if(cursor.moveToFirst()) 
			    {
			    	sActionT = "*" + cursor.getString(1);
					values.put("nextActionTextT", sActionT);
		    		values.put("nextActionIDT", cursor.getLong(0));
		    		values.put("nextActionTimeT", cursor.getLong(8));
		    	}
				cursor.close();
			}

			if(sActionT == null)
			{
				String[] sUntimedSelectionArgs = new String[] 
				{
					Long.toString(lTodayMSUTC),
					"%;" + lContactID + ";%",
					"0"
				};
	            cursor = getTasks(	CL_Tables.Tasks.TASKS_FIELDS_ALL, 
	            					"startTimestamp>=? AND multiContactIds LIKE ? AND completed=?", 
	            					sUntimedSelectionArgs, "startTimestamp");
				if(cursor != null)
				{
				    if(cursor.moveToFirst()) 
				    {
				    	sActionT = cursor.getString(1);
				    	if(sActionT.startsWith("*"))
			    			sActionT = " " + sActionT;
						values.put("nextActionTextT", sActionT);
			    		values.put("nextActionIDT", cursor.getLong(0));

			    		long lActionT = cursor.getLong(4);
			    		// Stored untimed dates are converted to local time before being saved as
			    		// the action time.
			    		lActionT = CL_Tables.Tasks.getUntimedDateLocal(lActionT);
			    		values.put("nextActionTimeT", lActionT);
			    	}
					cursor.close();
				}
			}

			if(sActionT == null)
			{
				String[] tasksFlexiSelectionArgs = new String[] 
				{ 	
					Long.toString(lTodayMSUTC),
					"%;" + lContactID + ";%",
					"0"
				};
	            cursor = getTasks(	CL_Tables.Tasks.TASKS_FIELDS_ALL, 
	            					"startDate2>=? AND multiContactIds LIKE ? AND completed=?", 
	            					tasksFlexiSelectionArgs, "startDate2");
				if(cursor != null)
				{
				    if(cursor.moveToFirst()) 
				    {
				    	sActionT = cursor.getString(1);
				    	if(sActionT.startsWith("*"))
				    		sActionT = " " + sActionT;
						values.put("nextActionTextT", sActionT);
			    		values.put("nextActionIDT", cursor.getLong(0));
			    		
			    		long lActionT = cursor.getLong(13);
			    		lActionT = CL_Tables.Tasks.getUntimedDateLocal(lActionT);
			    		values.put("nextActionTimeT", lActionT);
			    	}
					cursor.close();
				}
			}
			
			if(sActionT == null)
			{
				String[] tasksFlexiSelectionArgs = new String[] 
				{ 	
					"0",
					"0",
					"%;" + lContactID + ";%",
					"0"
				};
	            cursor = getTasks(	CL_Tables.Tasks.TASKS_FIELDS_ALL, 
	            					"startTimestamp=? AND startDate2=? AND multiContactIds LIKE ? AND completed=?", 
	            					tasksFlexiSelectionArgs, "subject");
				if(cursor != null)
				{
				    if(cursor.moveToFirst()) 
				    {
				    	sActionT = cursor.getString(1);
				    	if(sActionT.startsWith("*"))
				    		sActionT = " " + sActionT;
						values.put("nextActionTextT", sActionT);
			    		values.put("nextActionIDT", cursor.getLong(0));
			    		values.put("nextActionTimeT", (long)-1);
			    	}
					cursor.close();
				}
			}
			
			// An empty slot is written as "", ID 0 and time -2. getContactNextActionBuildList
			// never matches -2, so such a contact is not rebuilt on that basis.
			if(sActionA == null)
			{
				values.put("nextActionTextA", "");
	    		values.put("nextActionIDA", (int)0);
	    		values.put("nextActionTimeA", (long)-2);
			}
			
			if(sActionD == null)
			{
				values.put("nextActionTextD", "");
	    		values.put("nextActionIDD", (int)0);
	    		values.put("nextActionTimeD", (long)-2);
			}
			
			if(sActionT == null)
			{
				values.put("nextActionTextT", "");
	    		values.put("nextActionIDT", (int)0);
	    		values.put("nextActionTimeT", (long)-2);
			}
        	updateContact(lContactID, values);
		}
		catch(Exception e)
		{
			Log.e("ClSqlDatabase", "updateContactNextAction()", e);
		}
	}
	
	/**
	 * Takes a ";"-separated contact ID list such as ";12;34;". Empty pieces are skipped. A
	 * non-numeric piece throws NumberFormatException out of this method.
	 */
	public void updateContactNextAction(String sContactIDs)
	{
		if(sContactIDs == null)
			return;
		if(sContactIDs.length() == 0)
			return;
		
		ArrayList<String> sIDs = Utility.splitStringArrayList(sContactIDs, ";");
		if(sIDs != null)
		{
			for(String sID : sIDs)
			{
				if(sID == null)
					continue;
				if(sID.length() > 0)
					updateContactNextAction(Long.parseLong(sID));
			}
		}
	}
	
	/**
	 * iItem picks the slot whose stored ID equals lItemID: 1 for notes (A), 2 for event (D), 3 for
	 * task (T). Any other value queries with a null selection.
	 */
	public void updateContactNextAction(int iItem, long lItemID)
	{
		String[] columns = new String[] { "_id" };
		String sWhere = null;
		String[] sWhereArgs = null;
		
		ArrayList<Long> lContactIDs = new ArrayList();
		
		switch(iItem)
		{
			case 1:
				sWhere 		= "nextActionIDA=?";
				sWhereArgs 	= new String[] { Long.toString(lItemID) };
				break;
			case 2:
				sWhere 		= "nextActionIDD=?";
				sWhereArgs 	= new String[] { Long.toString(lItemID) };
				break;
			case 3:
				sWhere 		= "nextActionIDT=?";
				sWhereArgs 	= new String[] { Long.toString(lItemID) };
				break;
			default:
				sWhere 		= null;
				sWhereArgs 	= null;
				break;
		}
		
		Cursor contacts = getContacts(columns, sWhere, sWhereArgs, null);
		if(contacts != null)
		{
			// All IDs are collected and the cursor closed before any contact is updated.
			for(boolean bNext = contacts.moveToFirst(); bNext; bNext = contacts.moveToNext())
			{
				lContactIDs.add(contacts.getLong(0));
			}
			contacts.close();
		}
		
		for(long lID : lContactIDs)
		{
			updateContactNextAction(lID);
		}
	}
	
	/**
	 * Lists contacts whose next actions need rebuilding: a slot time of 0, or a slot time between
	 * 0 and now that has already passed. Times -1 and -2 never match.
	 */
	public ArrayList<Long> getContactNextActionBuildList()
	{
		ArrayList<Long> lIDs = new ArrayList();
		String[] columns = new String[] { "_id" };
		long lNow = System.currentTimeMillis();
		String[] sWhereArgs = new String[] 
		{ 
				Long.toString(0), 
				Long.toString(0),
				Long.toString(0), 
				"0",
				Long.toString(lNow),
				"0",
				Long.toString(lNow),
				"0",
				Long.toString(lNow),
		};
		String sWhere = 
				"nextActionTimeA=? OR " +
				"nextActionTimeD=? OR " +
				"nextActionTimeT=? OR " +
				
				"(" +
				"nextActionTimeA>? AND " +
				"nextActionTimeA<?" +
				") OR " +
				
				"(" +
				"nextActionTimeD>? AND " +
				"nextActionTimeD<?" +
				") OR " +
				
				"(" +
				"nextActionTimeT>? AND " +
				"nextActionTimeT<?" +
				")";
		
		Cursor contacts = getContacts(columns, sWhere, sWhereArgs, null);
		if(contacts != null)
		{
			for(boolean bNext = contacts.moveToFirst(); bNext; bNext = contacts.moveToNext())
			{
				lIDs.add(contacts.getLong(0));
			}
			contacts.close();
		}
		
		return lIDs;
	}
	
	public void clearContactNextAction()
	{
		clearContactNextAction(0);
	}
}
