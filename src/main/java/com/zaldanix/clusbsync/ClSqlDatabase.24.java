package com.zaldanix.clusbsync;
import java.util.ArrayList;

public class ClSqlDatabase {
	
	/**
	 * Builds the field list, selection, arguments and sort order for a contact search. The
	 * placeholders in the selection and the entries of m_sSelectionArgs are filled in the same
	 * order and must stay aligned.
	 */
	protected QueryInfo getContactSearchQuery(String[] sFields, String sSearchText, int nPrivacy, String sSearchLocale, String[] sCategoryList)
	{
		ArrayList<String>   sSearchFieldList;	
		ArrayList<String>   sFieldList;
		ArrayList<String>   sSearchArguments;	
		QueryInfo           queryInfo;
		String              sLocaleSort;
		boolean             bAddSpace;
		
		sSearchFieldList = new ArrayList<String>();
		sFieldList 	     = new ArrayList<String>();
		sSearchArguments = new ArrayList<String>();
		queryInfo        = new QueryInfo();
		bAddSpace        = useSpaceInSearch(sSearchLocale);

		for(String s : sFields)
			sFieldList.add(s);

		long sortOption=App.getPrefLong("contactSortOptions", 1);
		
		// A null search text leaves the selection null and the arguments empty, and adds no
		// searchField column.
		if(sSearchText != null)
		{
			sSearchFieldList.add("firstName");			
			sSearchFieldList.add("lastName");
			sSearchFieldList.add("companyName");
			sSearchFieldList.add("fullName");
			sSearchFieldList.add("multiCategory");
			
			// Option 1 adds notes. Option 2 adds notes and the extended list, and option 3 adds
			// the extended list without notes. Any other value searches only the five fields
			// above. The same values decide the notes and phone clauses below.
			if(sortOption==1L)
			{
				sSearchFieldList.add("notes");
			}else if(sortOption==2L || sortOption==3L) 
			{
				if(sortOption!=3L)
					sSearchFieldList.add("notes");
				sSearchFieldList.add("children");
				sSearchFieldList.add("jobTitle");
				sSearchFieldList.add("nickname");
				sSearchFieldList.add("prefix");
				sSearchFieldList.add("spouse");
				sSearchFieldList.add("suffix");				
				sSearchFieldList.add("urlURL1");
				sSearchFieldList.add("urlURL2");
				sSearchFieldList.add("urlURL3");
				sSearchFieldList.add("addrStreetAddress1");
				sSearchFieldList.add("addrCity1");
				sSearchFieldList.add("addrState1");
				sSearchFieldList.add("addrZipCode1");
				sSearchFieldList.add("addrCountry1");
				sSearchFieldList.add("addrStreetAddress2");
				sSearchFieldList.add("addrCity2");
				sSearchFieldList.add("addrState2");
				sSearchFieldList.add("addrZipCode2");
				sSearchFieldList.add("addrCountry2");
				sSearchFieldList.add("addrStreetAddress3");
				sSearchFieldList.add("addrCity3");
				sSearchFieldList.add("addrState3");
				sSearchFieldList.add("addrZipCode3");
				sSearchFieldList.add("addrCountry3");
				
				sSearchFieldList.add("customValue1");
				sSearchFieldList.add("customValue2");
				sSearchFieldList.add("customValue3");
				sSearchFieldList.add("customValue4");
				sSearchFieldList.add("customValue5");
				sSearchFieldList.add("customValue6");
				sSearchFieldList.add("customValue7");
				sSearchFieldList.add("customValue8");
				sSearchFieldList.add("customValue9");
				
				sSearchFieldList.add("emailValue1");
				sSearchFieldList.add("emailValue2");
				sSearchFieldList.add("emailValue3");
				
				sSearchFieldList.add("imValue1");
				sSearchFieldList.add("imValue2");
				sSearchFieldList.add("imValue3");
				
				sSearchFieldList.add("clxcategory");
			}
			
			String[] sSearchWordList = sSearchText.split(" ");
			int      nWordCount = sSearchWordList.length;
			int      nIndex;
			String   sSelectionField = null;
			String   sSearch         = null;
			
			// Work through each search word
			for(nIndex=0; nIndex < nWordCount; nIndex++)
			{
				sSearch       = sSearchWordList[nIndex];

				if(sSearch != null && sSearch.length() > 0)
				{
					{
						// Words are ANDed, so each one must match somewhere in searchField.
						// split(" ") gives empty strings for repeated spaces, and the length check
						// above skips them.
						if(nIndex == 0)
						{
							sSelectionField = "((";
						}
						else
						{
							sSelectionField += " AND (";
						}
						
						// Each non-empty word adds nine placeholders here and exactly nine
						// arguments below, in the same order: three case variants, then six
						// uppercase variants preceded by a bracket. Changing one list without the
						// other shifts every later argument onto the wrong placeholder.
						sSelectionField += "searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?";

						if(bAddSpace)
						{
							sSearchArguments.add("% " + sSearch + "%");
							sSearchArguments.add("% " + sSearch.toLowerCase() + "%");
							sSearchArguments.add("% " + sSearch.toUpperCase() + "%");
						}
						else
						{
							sSearchArguments.add("%" + sSearch + "%");
							sSearchArguments.add("%" + sSearch.toLowerCase() + "%");
							sSearchArguments.add("%" + sSearch.toUpperCase() + "%");
						}
						
						sSearchArguments.add("%(" + sSearch.toUpperCase() + "%");
						sSearchArguments.add("%)" + sSearch.toUpperCase() + "%");
						sSearchArguments.add("%[" + sSearch.toUpperCase() + "%");
						sSearchArguments.add("%]" + sSearch.toUpperCase() + "%");
						sSearchArguments.add("%{" + sSearch.toUpperCase() + "%");
						sSearchArguments.add("%}" + sSearch.toUpperCase() + "%");
					}
					
					sSelectionField += ")";
				}
			}

			// Closing bracket for sSelectionField
			sSelectionField += ")";
			
			//search in notes field
			if(sortOption==1L || sortOption==2L)
			{
				// The notes clause is ORed with the whole word clause and ANDs the words inside
				// itself. Its patterns never get the leading space.
				sSelectionField += " OR (";
				for(nIndex=0; nIndex < nWordCount; nIndex++)
				{
					sSearch       = sSearchWordList[nIndex];
					if(sSearch != null && sSearch.length() > 0)
					{
						if(nIndex>0)
							sSelectionField +=" AND ";						
						sSelectionField +="notes LIKE ?";
						sSearchArguments.add("%" + sSearch + "%");
					}					
				}
				sSelectionField += ")";				
			}
			// Search the phone fields with the last search word
			if(sortOption==2L || sortOption==3L)
			{
				sSelectionField += " OR (";
				for(nIndex=1; nIndex <= 10; nIndex++)
				{
					if(nIndex>1)
						sSelectionField +=" OR ";					
					// sSearch still holds the last element of the word list from the loops above,
					// so only that word is matched against the ten phone values. Each phone value
					// gets its own identical argument.
					sSelectionField += CL_Tables.ClxContacts.getPhoneValue(nIndex) + " LIKE ?";
					sSearchArguments.add("%" + sSearch + "%");
				}
				sSelectionField += ")";				
			}
			
			// Build the search field entry for the field list
			String sSearchField = null;
			for(String sField : sSearchFieldList)
			{
				if(sSearchField != null)
				{
					// With spaces, searchField starts with a space and has one between fields, so
					// the "% word%" patterns match only at the start of a word or field. For
					// firstName and lastName this builds (' ' || COALESCE(firstName,"") || ' ' ||
					// COALESCE(lastName,"")) AS searchField.
					if(bAddSpace)
						sSearchField += " || ' ' || " ;
					else
						sSearchField += " || " ;
				}
				else if(bAddSpace)
					sSearchField = "(' ' || "; // Add open brackets
				else
					sSearchField = "(";
				
				// COALESCE keeps one NULL column from turning the whole concatenation into NULL,
				// which would stop the record matching any word.
				sSearchField += "COALESCE(" + sField + ",\"\")";
			}
			sSearchField += ") AS searchField"; // Add closing brackets
			// The selection refers to searchField by its alias, so this column has to be in the
			// returned field list whenever a selection is set.
			sFieldList.add(sSearchField);

	    	if(nPrivacy == 1)
	    	{
        		// Wrapping the earlier selection in parentheses keeps its OR clauses inside, so
        		// the privacy and deleted tests apply to every match.
        		String sPrivate = "private";
        		
	    		// Add privacy selection
        		sSelectionField = "(" + sSelectionField + ") AND " + sPrivate + "=?";
        		sSearchArguments.add("0");
	    	}

			// Example: "ab cd" with sort option 1 gives (((nine LIKEs) AND (nine LIKEs)) OR (notes
			// LIKE ? AND notes LIKE ?)) AND clxdeleted=?, with 18 + 2 + 1 = 21 arguments. Privacy
			// 1 adds one more "0" before the last one.
			sSelectionField = "(" + sSelectionField + ") AND clxdeleted=?";
			sSearchArguments.add("0");
			
			// A first entry of "*" means no category filter. "-" matches records with an empty
			// multiCategory, and any other name must appear between semicolons in multiCategory.
			// The categories are ORed.
			if(sCategoryList != null && sCategoryList.length > 0 && sCategoryList[0] != null && !sCategoryList[0].equalsIgnoreCase("*"))
			{
				String sDB = "multiCategory"; 
				boolean bFirst = true;

				sSelectionField = "(" + sSelectionField + ") AND (";

				for(String sCategory : sCategoryList )
				{
					if(!bFirst)
						sSelectionField += " OR ";

					if(sCategory.equalsIgnoreCase("-"))
						sSelectionField += "length(" + sDB + ")=0";
					else
					{
						sSelectionField += sDB + " LIKE ?";
						sSearchArguments.add("%;" + sCategory + ";%");
					}

					bFirst = false;
				}

				sSelectionField += ")";
			}
			
			queryInfo.m_sSelection = sSelectionField;
		}
		else
			queryInfo.m_sSelection = null;

		
		// nullif turns empty strings into NULL, so a blank fullName falls back to companyName.
		sLocaleSort="COALESCE(nullif(fullName, ''), nullif(companyName, '')) COLLATE LOCALIZED";
		
		queryInfo.m_sFields        = sFieldList.toArray(new String[sFieldList.size()]);
		queryInfo.m_sSelectionArgs = sSearchArguments.toArray(new String[sSearchArguments.size()]);
		queryInfo.m_sSortOrder     = sLocaleSort; // Default sort by fullname if exist or companyname
		
		return queryInfo;
	}
	
	/**
	 * Built like the contact search. calendarSortOptions 1 or 2 adds note to searchField and a
	 * separate note clause, while 2 or 3 adds multiContactNames and location.
	 */
	protected QueryInfo getEventSearchQuery(String[] sFields, String sSearchText, int nPrivacy, String sSearchLocale, String[] sCategoryList)
	{
		ArrayList<String>   sSearchFieldList;	
		ArrayList<String>   sFieldList;
		ArrayList<String>   sSearchArguments;	
		QueryInfo           queryInfo;
		String              sSortOrder;
		boolean             bAddSpace;
		
		long sortOption=App.getPrefLong("calendarSortOptions", 1);		
		sSearchFieldList = new ArrayList<String>();
		sFieldList 	     = new ArrayList<String>();
		sSearchArguments = new ArrayList<String>();
		queryInfo        = new QueryInfo();
		bAddSpace        = useSpaceInSearch(sSearchLocale);

		for(String s : sFields)
			sFieldList.add(s);

		if(sSearchText != null)
		{
			sSearchFieldList.add("subject");
			sSearchFieldList.add("multiCategory");

			// Unlike the contact options, these two tests overlap, so option 2 gets both note and
			// the extra fields.
			if(sortOption==1L || sortOption==2L)
			{
				sSearchFieldList.add("note");
			}
			if(sortOption==2L || sortOption==3L)
			{
				sSearchFieldList.add("multiContactNames");
				sSearchFieldList.add("location");
			}
			String[] sSearchWordList = sSearchText.split(" ");
			int      nWordCount = sSearchWordList.length;
			int      nIndex;
			String   sSelectionField = null;
			String   sSearch         = null;
			
			// Work through each search word
			for(nIndex=0; nIndex < nWordCount; nIndex++)
			{
				sSearch       = sSearchWordList[nIndex];

				if(sSearch != null && sSearch.length() > 0)
				{
					{
						if(nIndex == 0)
						{
							sSelectionField = "((";
						}
						else
						{
							sSelectionField += " AND (";
						}
						
						sSelectionField += "searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?";

						if(bAddSpace)
						{							
							sSearchArguments.add("% " + sSearch + "%");
							sSearchArguments.add("% " + sSearch.toLowerCase() + "%");
							sSearchArguments.add("% " + sSearch.toUpperCase() + "%");
						}
						else
						{ 							
							sSearchArguments.add("%" + sSearch + "%");
							sSearchArguments.add("%" + sSearch.toLowerCase() + "%");
							sSearchArguments.add("%" + sSearch.toUpperCase() + "%");
						}
						
						sSearchArguments.add("%(" + sSearch.toUpperCase() + "%");
						sSearchArguments.add("%)" + sSearch.toUpperCase() + "%");
						sSearchArguments.add("%[" + sSearch.toUpperCase() + "%");
						sSearchArguments.add("%]" + sSearch.toUpperCase() + "%");
						sSearchArguments.add("%{" + sSearch.toUpperCase() + "%");
						sSearchArguments.add("%}" + sSearch.toUpperCase() + "%");
					}
					
					sSelectionField += ")";
				}
			}

			// Closing bracket for sSelectionField
			sSelectionField += ")";
			
			//search in note field
			if(sortOption==1L || sortOption==2L)
			{
					sSelectionField += " OR (";
				
				for(nIndex=0; nIndex < nWordCount; nIndex++)
				{
					sSearch       = sSearchWordList[nIndex];
					if(sSearch != null && sSearch.length() > 0)
					{						
						if(nIndex>0)
							sSelectionField +=" AND ";
						sSelectionField +="note LIKE ?";
						sSearchArguments.add("%" + sSearch + "%");						
					}					
				}
				
					sSelectionField += ")";				
			}
			
			
			// Build the search field entry for the field list
			String sSearchField = null;
			for(String sField : sSearchFieldList)
			{
				if(sSearchField != null)
				{
					if(bAddSpace)
						sSearchField += " || ' ' || " ;
					else
						sSearchField += " || " ;
				}
				else if(bAddSpace)
					sSearchField = "(' ' || "; // Add open brackets
				else
					sSearchField = "(";
				
				sSearchField += "COALESCE(" + sField + ",\"\")";
			}
			sSearchField += ") AS searchField"; // Add closing brackets
			sFieldList.add(sSearchField);

	    	if(nPrivacy == 1)
	    	{
	    		// Add privacy selection
        		sSelectionField = "(" + sSelectionField + ") AND private=?";
        		sSearchArguments.add("0");
	    	}

			sSelectionField = "(" + sSelectionField + ") AND clxdeleted=?";
			sSearchArguments.add("0");
			
			if(sCategoryList != null && sCategoryList.length > 0 && sCategoryList[0] != null && !sCategoryList[0].equalsIgnoreCase("*"))
			{
				String sDB = "multiCategory"; 
				boolean bFirst = true;

				sSelectionField = "(" + sSelectionField + ") AND (";

				for(String sCategory : sCategoryList )
				{
					if(!bFirst)
						sSelectionField += " OR ";

					if(sCategory.equalsIgnoreCase("-"))
						sSelectionField += "length(" + sDB + ")=0";
					else
					{
						sSelectionField += sDB + " LIKE ?";
						sSearchArguments.add("%;" + sCategory + ";%");
					}

					bFirst = false;
				}

				sSelectionField += ")";
			}
			
			queryInfo.m_sSelection = sSelectionField;
		}
		else
			queryInfo.m_sSelection = null;

		// Default sort by time (newest first) and subject
		sSortOrder ="startTimestampUTC DESC, subject COLLATE LOCALIZED";
		
		queryInfo.m_sFields        = sFieldList.toArray(new String[sFieldList.size()]);
		queryInfo.m_sSelectionArgs = sSearchArguments.toArray(new String[sSearchArguments.size()]);
		// Newest start time first, with ties ordered by subject.
		queryInfo.m_sSortOrder     = sSortOrder; 
		
		return queryInfo;
	}
	
	/**
	 * Built like the contact search. taskSearchFields 1 adds note both to searchField and as a
	 * separate note clause.
	 */
	protected QueryInfo getTaskSearchQuery(String[] sFields, String sSearchText, int nPrivacy, boolean bIncludeCompleted, String sSearchLocale, String[] sCategoryList)
	{
		ArrayList<String>   sSearchFieldList;	
		ArrayList<String>   sFieldList;
		ArrayList<String>   sSearchArguments;	
		QueryInfo           queryInfo;
		String              sSortOrder;
		boolean             bAddSpace;
		
		sSearchFieldList = new ArrayList<String>();
		sFieldList 	     = new ArrayList<String>();
		sSearchArguments = new ArrayList<String>();
		queryInfo        = new QueryInfo();
		bAddSpace        = useSpaceInSearch(sSearchLocale);

		for(String s : sFields)
			sFieldList.add(s);

		long lTaskSearchFields=getPrefLong("taskSearchFields", 1);		
		if(sSearchText != null)
		{
			sSearchFieldList.add("subject");			
			sSearchFieldList.add("multiCategory");
			sSearchFieldList.add("location");			
			
			if(lTaskSearchFields==1L) sSearchFieldList.add("note");			
			
			String[] sSearchWordList = sSearchText.split(" ");
			int      nWordCount = sSearchWordList.length;
			int      nIndex;
			String   sSelectionField = null;
			String   sSearch         = null;
			
			for(nIndex=0; nIndex < nWordCount; nIndex++)
			{
				sSearch       = sSearchWordList[nIndex];

				if(sSearch != null && sSearch.length() > 0)
				{
					{
						if(nIndex == 0)
						{
							sSelectionField = "((";
						}
						else
						{
							sSelectionField += " AND (";
						}
						
						sSelectionField += "searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?";

						if(bAddSpace)
						{							
							sSearchArguments.add("% " + sSearch + "%");
							sSearchArguments.add("% " + sSearch.toLowerCase() + "%");
							sSearchArguments.add("% " + sSearch.toUpperCase() + "%");
						}
						else
						{ 							
							sSearchArguments.add("%" + sSearch + "%");
							sSearchArguments.add("%" + sSearch.toLowerCase() + "%");
							sSearchArguments.add("%" + sSearch.toUpperCase() + "%");
						}
						
						sSearchArguments.add("%(" + sSearch.toUpperCase() + "%");
						sSearchArguments.add("%)" + sSearch.toUpperCase() + "%");
						sSearchArguments.add("%[" + sSearch.toUpperCase() + "%");
						sSearchArguments.add("%]" + sSearch.toUpperCase() + "%");
						sSearchArguments.add("%{" + sSearch.toUpperCase() + "%");
						sSearchArguments.add("%}" + sSearch.toUpperCase() + "%");
					}
					
					sSelectionField += ")";
				}
			}

			// Closing bracket for sSelectionField
			sSelectionField += ")";
			
			//search in note field
			if(lTaskSearchFields==1L)
			{
					sSelectionField += " OR (";				
				for(nIndex=0; nIndex < nWordCount; nIndex++)
				{
					sSearch       = sSearchWordList[nIndex];
					if(sSearch != null && sSearch.length() > 0)
					{						
						if(nIndex>0)
							sSelectionField +=" AND ";
						sSelectionField +="note LIKE ?";
						sSearchArguments.add("%" + sSearch + "%");						
					}					
				}				
					sSelectionField += ")";				
			}
			
			
			// Build the search field entry for the field list
			String sSearchField = null;
			for(String sField : sSearchFieldList)
			{
				if(sSearchField != null)
				{
					if(bAddSpace)
						sSearchField += " || ' ' || " ;
					else
						sSearchField += " || " ;
				}
				else if(bAddSpace)
					sSearchField = "(' ' || "; // Add open brackets
				else
					sSearchField = "(";				
				sSearchField += "COALESCE(" + sField + ",\"\")";
			}
			sSearchField += ") AS searchField"; // Add closing brackets
			sFieldList.add(sSearchField);

	    	if(nPrivacy == 1)
	    	{
	    		// Add privacy selection
        		sSelectionField = "(" + sSelectionField + ") AND private=?";
        		sSearchArguments.add("0");
	    	}

			sSelectionField = "(" + sSelectionField + ") AND clxdeleted=?";
			sSearchArguments.add("0");
	    	
			// The selection is already wrapped in parentheses, so this AND applies to all of it
			// without new brackets.
			if(!bIncludeCompleted)
			{
				sSelectionField += " AND completed=?";
				sSearchArguments.add("0");
			}
			
			if(sCategoryList != null && sCategoryList.length > 0 && sCategoryList[0] != null && !sCategoryList[0].equalsIgnoreCase("*"))
			{
				String sDB = "multiCategory"; 
				boolean bFirst = true;

				sSelectionField = "(" + sSelectionField + ") AND (";

				for(String sCategory : sCategoryList )
				{
					if(!bFirst)
						sSelectionField += " OR ";

					if(sCategory.equalsIgnoreCase("-"))
						sSelectionField += "length(" + sDB + ")=0";
					else
					{
						sSelectionField += sDB + " LIKE ?";
						sSearchArguments.add("%;" + sCategory + ";%");
					}

					bFirst = false;
				}

				sSelectionField += ")";
			}
			
			queryInfo.m_sSelection = sSelectionField;
		}		
		else
			queryInfo.m_sSelection = null;
		
		// Sort by subject
		sSortOrder ="subject COLLATE LOCALIZED";
		
		queryInfo.m_sFields        = sFieldList.toArray(new String[sFieldList.size()]);
		queryInfo.m_sSelectionArgs = sSearchArguments.toArray(new String[sSearchArguments.size()]);
		queryInfo.m_sSortOrder     = sSortOrder; 
		
		return queryInfo;
	}
	
	/**
	 * Built like the contact search, but the newnote clause is always added, and newnote is also
	 * part of searchField.
	 */
	protected QueryInfo getMemoSearchQuery(String[] sFields, String sSearchText, int nPrivacy, String sSearchLocale, String[] sCategoryList)
	{
		ArrayList<String>   sSearchFieldList;	
		ArrayList<String>   sFieldList;
		ArrayList<String>   sSearchArguments;	
		QueryInfo           queryInfo;
		String              sLocaleSort;
		boolean             bAddSpace;
		
		sSearchFieldList = new ArrayList<String>();
		sFieldList 	     = new ArrayList<String>();
		sSearchArguments = new ArrayList<String>();
		queryInfo        = new QueryInfo();
		bAddSpace        = useSpaceInSearch(sSearchLocale);
				
		for(String s : sFields)
			sFieldList.add(s);

		if(sSearchText != null)
		{
			sSearchFieldList.add("subject");
			sSearchFieldList.add("newnote");
			sSearchFieldList.add("multiCategory");		
			
			String[] sSearchWordList = sSearchText.split(" ");
			int      nWordCount = sSearchWordList.length;
			int      nIndex;
			String   sSelectionField = null;
			String   sSearch         = null;
			
			for(nIndex=0; nIndex < nWordCount; nIndex++)
			{
				sSearch       = sSearchWordList[nIndex];

				if(sSearch != null && sSearch.length() > 0)
				{
					{
						if(nIndex == 0)
						{
							sSelectionField = "((";
						}
						else
						{
							sSelectionField += " AND (";
						}
						
						sSelectionField += "searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?";

						if(bAddSpace)
						{							
							sSearchArguments.add("% " + sSearch + "%");
							sSearchArguments.add("% " + sSearch.toLowerCase() + "%");
							sSearchArguments.add("% " + sSearch.toUpperCase() + "%");
						}
						else
						{ 							
							sSearchArguments.add("%" + sSearch + "%");
							sSearchArguments.add("%" + sSearch.toLowerCase() + "%");
							sSearchArguments.add("%" + sSearch.toUpperCase() + "%");
						}
						
						sSearchArguments.add("%(" + sSearch.toUpperCase() + "%");
						sSearchArguments.add("%)" + sSearch.toUpperCase() + "%");
						sSearchArguments.add("%[" + sSearch.toUpperCase() + "%");
						sSearchArguments.add("%]" + sSearch.toUpperCase() + "%");
						sSearchArguments.add("%{" + sSearch.toUpperCase() + "%");
						sSearchArguments.add("%}" + sSearch.toUpperCase() + "%");
					}
					
					sSelectionField += ")";
				}
			}

			// Closing bracket for sSelectionField
			sSelectionField += ")";
			
			//search in note field
			{
				sSelectionField += " OR (";				
				for(nIndex=0; nIndex < nWordCount; nIndex++)
				{
					sSearch       = sSearchWordList[nIndex];
					if(sSearch != null && sSearch.length() > 0)
					{						
						if(nIndex>0)
							sSelectionField +=" AND ";
						sSelectionField +="newnote LIKE ?";
						sSearchArguments.add("%" + sSearch + "%");						
					}					
				}				
				// This closes the newnote clause, which is ORed with the word clause just like the
				// notes clause in the other searches.
				sSelectionField += ")";				
			}
			
			
			// Build the search field entry for the field list
			String sSearchField = null;
			for(String sField : sSearchFieldList)
			{
				if(sSearchField != null)
				{
					if(bAddSpace)
						sSearchField += " || ' ' || " ;
					else
						sSearchField += " || " ;
				}
				else if(bAddSpace)
					sSearchField = "(' ' || "; // Add open brackets
				else
					sSearchField = "(";				
				sSearchField += "COALESCE(" + sField + ",\"\")";
			}
			sSearchField += ") AS searchField"; // Add closing brackets
			sFieldList.add(sSearchField);

	    	if(nPrivacy == 1)
	    	{
	    		// Add privacy selection
        		sSelectionField = "(" + sSelectionField + ") AND private=?";
        		sSearchArguments.add("0");
	    	}

			sSelectionField = "(" + sSelectionField + ") AND clxdeleted=?";
			sSearchArguments.add("0");
	    				
			if(sCategoryList != null && sCategoryList.length > 0 && sCategoryList[0] != null && !sCategoryList[0].equalsIgnoreCase("*"))
			{
				String sDB = "multiCategory"; 
				boolean bFirst = true;

				sSelectionField = "(" + sSelectionField + ") AND (";

				for(String sCategory : sCategoryList )
				{
					if(!bFirst)
						sSelectionField += " OR ";

					if(sCategory.equalsIgnoreCase("-"))
						sSelectionField += "length(" + sDB + ")=0";
					else
					{
						sSelectionField += sDB + " LIKE ?";
						sSearchArguments.add("%;" + sCategory + ";%");
					}

					bFirst = false;
				}

				sSelectionField += ")";
			}
			
			queryInfo.m_sSelection = sSelectionField;
		}
		else
			queryInfo.m_sSelection = null;

		sLocaleSort="subject COLLATE LOCALIZED";
		
		queryInfo.m_sFields        = sFieldList.toArray(new String[sFieldList.size()]);
		queryInfo.m_sSelectionArgs = sSearchArguments.toArray(new String[sSearchArguments.size()]);
		queryInfo.m_sSortOrder     = sLocaleSort; // Sort by subject
		
		return queryInfo;
	}
	
}
