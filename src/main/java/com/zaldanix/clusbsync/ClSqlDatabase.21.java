package com.zaldanix.clusbsync;
import android.content.ContentValues;
import android.database.Cursor;
import java.util.ArrayList;

public class ClSqlDatabase
{
	/**
	 * Returns the _id of each matching contact, or null when none match. The result is never an
	 * empty array. Name matches are exact on displayText or fullName; phone and email narrow the
	 * match with AND.
	 */
	public long[] findContact(String p_sFullname, String p_sPhone, String p_sEmail)
	{
		long[] aReturn	= null;

		long lRecordId	= 0;
		String[] aProjection	= new String[] { "_id" };
		ArrayList alRecords	= new ArrayList();
		Cursor cursor	= null;
		String sSelection		= null;
		String[] aSelectionArgs	= null;
		
 		// Values are trimmed, and blank values are turned into null below, so whitespace-only
 		// input counts as "not given".
 		p_sFullname	= (p_sFullname != null) ? p_sFullname.trim() : p_sFullname;
 		p_sPhone	= (p_sPhone != null) ? p_sPhone.trim() : p_sPhone;
 		p_sEmail	= (p_sEmail != null) ? p_sEmail.trim() : p_sEmail;
 		
		if ((p_sFullname != null) && (p_sFullname.length() == 0))
			p_sFullname	= null;
		if ((p_sPhone != null) && (p_sPhone.length() == 0))
			p_sPhone	= null;
		if ((p_sEmail != null) && (p_sEmail.length() == 0))
			p_sEmail	= null;
		
		// With nothing to search on, return null rather than run an empty selection.
		if ((p_sFullname == null) && 
			(p_sPhone == null) &&
			(p_sEmail == null))
			return null;
		
		ArrayList alSelectionArgs	= new ArrayList();
		
		if (p_sFullname != null)
		{
			String sFirstName	= null;
			String sLastName	= null;
			String[] aName	= CL_Tables.ClxContacts.splitFullName(p_sFullname);
			// Only index 1 (first name) and index 3 (last name) are read. A shorter or null result
			// leaves both null, and only the exact full-name match is tried.
			if ((aName != null) && (aName.length >= 5))
			{
				sLastName	= aName[3];
				sFirstName	= aName[1];
			}
			// This parenthesis is closed at the end of the block. It keeps the name ORs grouped so
			// the phone and email conditions joined by AND apply to the whole group.
			sSelection	= "(displayText=? OR fullName=?";
			alSelectionArgs.add(p_sFullname);
			alSelectionArgs.add(p_sFullname);

			if ((sLastName != null) && (sFirstName != null))
			{
				sSelection += " OR (lastName=? AND firstName=?)";
				alSelectionArgs.add(sLastName);
				alSelectionArgs.add(sFirstName);
				
				// Without a phone or email, also accept a partial match
				// on the last and first name
				if ((p_sPhone == null) && (p_sEmail == null))
				{
					sSelection += " OR (lastName LIKE ?";
					alSelectionArgs.add("%" + sLastName + "%");
					
					sSelection += " AND firstName LIKE ?";
					alSelectionArgs.add("%" + sFirstName + "%");
					
					sSelection += ")";
				}
			}
			else if (sLastName != null)
			{
				sSelection += " OR (lastName=?)";
				alSelectionArgs.add(sLastName);
			}
			else if (sFirstName != null)
			{
				sSelection += " OR (firstName=?)";
				alSelectionArgs.add(sFirstName);
			}
			sSelection += ")";
		}
		
		if (p_sPhone != null)
		{
			// Punctuation becomes the LIKE wildcard so a number matches however it was formatted.
			// For example "(555) 123-4567" becomes "%555%%123%4567", which matches "555-123-4567"
			// and "5551234567". No % is added at either end, so input that starts and ends with a
			// digit must match the stored start and end.
			p_sPhone	= p_sPhone.replace("(", "%");
			p_sPhone	= p_sPhone.replace(")", "%");
			p_sPhone	= p_sPhone.replace("-", "%");
			p_sPhone	= p_sPhone.replace(" ", "%");
			
			if ((sSelection != null) && (sSelection.length() > 0))
				sSelection += " AND ";
			if (sSelection == null)
				sSelection	= "";
			sSelection += "(";
			// Each of the 10 phone columns gets its own placeholder, so one copy of the pattern is
			// added per column. The argument count must stay equal to the number of ? marks.
			for (int i = 0; i < 10; i ++)
			{
				if (i > 0)
					sSelection += " OR ";
				sSelection += CL_Tables.ClxContacts.getPhoneValue(i+1) + " LIKE ?";
				alSelectionArgs.add(p_sPhone);
			}
			sSelection += ")";
		}
		
		if (p_sEmail != null)
		{
			if ((sSelection != null) && (sSelection.length() > 0))
				sSelection += " AND ";
			if (sSelection == null)
				sSelection	= "";
			sSelection += "(";
			for (int i = 0; i < 3; i ++)
			{
				if (i > 0)
					sSelection += " OR ";
				sSelection += CL_Tables.ClxContacts.getEmailValue(i+1) + "=?";
				alSelectionArgs.add(p_sEmail);
			}
			sSelection += ")";
		}
		
		aSelectionArgs	= (String[])alSelectionArgs.toArray(new String[alSelectionArgs.size()]);
		
		// toArray never returns null, so this in effect checks sSelection. Reaching here,
		// sSelection is always non-null because at least one value was given.
		if ((sSelection != null) && (aSelectionArgs != null))
		{
			cursor	= getContacts(aProjection, sSelection, aSelectionArgs);
			if (cursor != null)
			{
				boolean bRet	= cursor.moveToFirst();
				while (bRet)
				{
					lRecordId	= cursor.getLong(0);
					
					alRecords.add(new Long(lRecordId));
					bRet	= cursor.moveToNext();
				}
				
				cursor.close();
			}
		}
		
		if (alRecords.size() > 0)
		{
			int numMatches	= alRecords.size();
			
			aReturn	= new long[numMatches];
			
			for (int i = 0; i < numMatches; i ++)
				aReturn[i]	= ((Long)alRecords.get(i)).longValue();
		}
		else // If we could not find a Contact record, then try again, but only look for part of the data
		{
			int nNumItemValues	= 0;
			if (p_sFullname != null)
				nNumItemValues	++;
			if (p_sPhone != null)
				nNumItemValues	++;
			if (p_sEmail != null)
				nNumItemValues	++;
			if (nNumItemValues > 1)
			{
				if (p_sFullname != null)
					aReturn	= findContact(p_sFullname, null, null);
				if ((aReturn == null) && (p_sEmail != null))
					aReturn	= findContact(null, null, p_sEmail);
				if ((aReturn == null) && (p_sPhone != null))
					aReturn	= findContact(null, p_sPhone, null);
			}
		}
		
		return aReturn;
	}


	/**
	 * A record ID of 0 means no record restriction.
	 */
	public long[] findDuplicateContacts(ContentValues p_cvItem)
	{
		return findDuplicateContacts(p_cvItem, 0L);
	}
	
	
	public long[] findDuplicateContacts(ContentValues p_cvItem, long p_lRecordId)
	{
		long[] aReturn	= null;
		String sFirstName	= null;
		String sLastName	= null;
		String sCompanyName	= null;
		String sPhone1		= null;
		String sEmail1		= null;
		String sNotes		= null;

		if (p_cvItem.containsKey("firstName"))
			sFirstName	= p_cvItem.getAsString("firstName");
		if (p_cvItem.containsKey("lastName"))
			sLastName	= p_cvItem.getAsString("lastName");
		if (p_cvItem.containsKey("companyName"))
			sCompanyName	= p_cvItem.getAsString("companyName");
		if (p_cvItem.containsKey("phoneValue1"))
			sPhone1	= p_cvItem.getAsString("phoneValue1");
		if (p_cvItem.containsKey("emailValue1"))
			sEmail1	= p_cvItem.getAsString("emailValue1");
		// The category value, when present, is passed in the phone's place
		if (p_cvItem.containsKey("multiCategory"))
			sPhone1	= p_cvItem.getAsString("multiCategory");
		if (p_cvItem.containsKey("notes"))
			sNotes	= p_cvItem.getAsString("notes");
		
		aReturn	= findDuplicateContacts(sFirstName, sLastName, sCompanyName, sPhone1, sEmail1, null, sNotes, p_lRecordId);
		
		return aReturn;
	}

	
	/**
	 * A record ID of 0 means no record restriction.
	 */
	public long[] findDuplicateContacts(String p_sFirstName, String p_sLastName, String p_sCompanyName, String p_sPhone1, String p_sEmail1, String p_sCategory, String p_sNotes)
	{
		return findDuplicateContacts(p_sFirstName, p_sLastName, p_sCompanyName, p_sPhone1, p_sEmail1, p_sCategory, p_sNotes, 0L);
	}

	
	public long[] findDuplicateContacts(String p_sFirstName, String p_sLastName, String p_sCompanyName, String p_sPhone1, String p_sEmail1, String p_sCategory, String p_sNotes, long p_lRecordId)
	{
		return findDuplicateContacts(p_sFirstName, p_sLastName, p_sCompanyName, p_sPhone1, p_sEmail1, p_sCategory, p_sNotes, p_lRecordId, false);
	}
	
	
	/**
	 * Returns matching _id values, or null when none match. Exceptions are logged and not
	 * rethrown. A positive p_lRecordId limits the search to that record first.
	 */
	public long[] findDuplicateContacts(String p_sFirstName, String p_sLastName, String p_sCompanyName, String p_sPhone1, String p_sEmail1, String p_sCategory, String p_sNotes, long p_lRecordId, boolean p_bSkipSynced)
	{
		long[] aReturn	= null;
		
		ArrayList alRecords		= new ArrayList();
		ArrayList alSelectionArgs	= new ArrayList();
		ArrayList alSelections	= new ArrayList();
		String[] aProjection	= new String[] { "_id", "id", "multiCategory" };
		Cursor cursor	= null;
		int i	= 0;
		String sRecordId	= null;
		
		try
		{			
			String sSelection			= "";
			String[] aSelectionArgs		= null;
			
			// When all five key fields are blank, this matches only records that are blank in all
			// of them. Notes, record ID and the deleted flag still apply.
			if (((p_sFirstName == null) || (p_sFirstName.length() == 0)) &&
				((p_sLastName == null) || (p_sLastName.length() == 0)) &&
				((p_sCompanyName == null) || (p_sCompanyName.length() == 0)) &&
				((p_sPhone1 == null) || (p_sPhone1.length() == 0)) &&
				((p_sEmail1 == null) || (p_sEmail1.length() == 0)))
			{
				// Match records where all of these fields are blank
				alSelections.add("((length(firstName)<=0 OR firstName ISNULL) AND (length(lastName)<=0 OR lastName ISNULL) AND (length(companyName)<=0 OR companyName ISNULL) AND (length(phoneValue1)<=0 OR phoneValue1 ISNULL) AND (length(emailValue1)<=0 OR emailValue1 ISNULL))");
			}
			else
			{
				String sSelectionCondition	= null;
					
				// If we have any search parameters, use them
				if ((p_sFirstName != null) && (p_sFirstName.length() > 0))
				{
					// No % is added, so under SQLite LIKE this is an equality test that ignores
					// ASCII case.
					alSelections.add("firstName LIKE ?");
					alSelectionArgs.add(p_sFirstName);
				}
				
				if ((p_sLastName != null) && (p_sLastName.length() > 0))
				{
					alSelections.add("lastName LIKE ?");
					alSelectionArgs.add(p_sLastName);
				}

				if ((p_sCompanyName != null) && (p_sCompanyName.length() > 0))
				{
					alSelections.add("companyName LIKE ?");
					// Company is a substring match, unlike the name fields.
					alSelectionArgs.add("%" + p_sCompanyName + "%");
				}
				
				// Add the phone entries
				if ((p_sPhone1 != null) && (p_sPhone1.length() > 0))
				{
					p_sPhone1 = p_sPhone1.replace("(", "%");
					p_sPhone1 = p_sPhone1.replace(")", "%");
					p_sPhone1 = p_sPhone1.replace("-", "%");
					p_sPhone1 = p_sPhone1.replace(" ", "%");
					sSelectionCondition	= "(";
					for (i = 0; i < 10; i ++)
					{
						if (i > 0)
							sSelectionCondition += " OR ";
						
						sSelectionCondition += CL_Tables.ClxContacts.getPhoneValue(i + 1) + " LIKE ?"; 

						alSelectionArgs.add(p_sPhone1);
					}
					sSelectionCondition += ")";
					alSelections.add(sSelectionCondition);
				}
				
				// Add the email entries
				if ((p_sEmail1 != null) && (p_sEmail1.length() > 0))
				{
					sSelectionCondition	= "(";
					for (i = 0; i < 3; i ++)
					{
						if (i > 0)
							sSelectionCondition += " OR ";
						
						// Email uses LIKE here, so case is ignored, while findContact uses "=".
						sSelectionCondition += CL_Tables.ClxContacts.getEmailValue(i + 1) + " LIKE ?";
						
						alSelectionArgs.add(p_sEmail1);
					}
					sSelectionCondition += ")";
					alSelections.add(sSelectionCondition);
				}
			}
				
			// If we have a record ID, only match that record
			if (p_lRecordId > 0)
			{
				alSelections.add("_id=?");
				alSelectionArgs.add(Long.toString(p_lRecordId));
			}
			
			// If we have some notes, use them
			if ((p_sNotes != null) && (p_sNotes.length() > 0))
			{
				alSelections.add("notes LIKE ?");
				alSelectionArgs.add(p_sNotes);
			}


			// Only match records that are not deleted
			alSelections.add("clxdeleted=?");
			alSelectionArgs.add("0");

			int nNumIgnored	= 0;
			if (alSelections.size() > 0)
			{				
				// Now turn the string into a selection
				int nSize	= alSelections.size();
				for (i = 0; i < nSize; i ++)
				{
					if (i > 0)
						sSelection += " AND ";
					sSelection += (String)alSelections.get(i);
				}
				// Null becomes "" so the length test below works. The ContentValues overload
				// always passes null here, so it never filters by category.
				if (p_sCategory == null)
					p_sCategory	= "";

				aSelectionArgs	= (String[])alSelectionArgs.toArray(new String[alSelectionArgs.size()]);
			
				cursor = getContacts(aProjection, sSelection, aSelectionArgs);
				
				if (cursor != null)
				{
					boolean bRet	= cursor.moveToFirst();
					while (bRet)
					{
						// sRecordId is read only when synced records are to be skipped. Otherwise
						// it stays null and the check below never drops a row.
						if (p_bSkipSynced)
							sRecordId	= cursor.getString(1);
						boolean bIgnore	= false;
						
						String sCategory	= cursor.getString(2);
						if (sCategory == null)
							sCategory	= "";
						if ((p_sCategory.length() > 0) && (sCategory.length() > 0))
						{
							// Make sure existing matching record has all the current categories
							String[] aCurrentCategories	= CL_Tables.Categories.categoriesToArray(p_sCategory);
							for (String sCurrentCategory : aCurrentCategories)
							{
								if (sCategory.indexOf(";" + sCurrentCategory + ";") < 0)
								{
									bIgnore	= true;
									nNumIgnored ++;
									break;
								}
							}
						}
						
						// A non-empty "id" column means the record is counted as already in sync
						// and is left out of the result.
						if (!bIgnore && (sRecordId != null) && (sRecordId.length() != 0))
						{
							bIgnore	= true;
							nNumIgnored ++;
						}
						
						if (!bIgnore)
							alRecords.add(new Long(cursor.getLong(0)));
						
						bRet	= cursor.moveToNext();
					}
					cursor.close();
					cursor	= null;
				}
					
				if (alRecords.size() > 0)
				{
					int numMatches	= alRecords.size();
					
					aReturn	= new long[numMatches];
					
					for (i = 0; i < numMatches; i ++)
						aReturn[i]	= ((Long)alRecords.get(i)).longValue();
				}
			}
			
			// If nothing matched the given record ID, search again without it
			if (p_lRecordId > 0)
			{
				if ((aReturn == null) || (aReturn.length == 0))
					return findDuplicateContacts(p_sFirstName, p_sLastName, p_sCompanyName, p_sPhone1, p_sEmail1, p_sCategory, p_sNotes, 0);
			}

			Log.d("ClSqlDatabase", "findDuplicateContact(" + p_sFirstName + ", " + p_sLastName + ", " + p_sCompanyName + ", " + p_sPhone1 + ", " + p_sEmail1 + ") found " + alRecords.size() + " matches (" + nNumIgnored + " ignored since already in sync or category mismatch)");
		} 
		catch (Exception e)
		{
			Log.e("ClSqlDatabase", "findDuplicateContacts()", e);
		}
		
		return aReturn;
	}
	
	
	public long[] findDuplicateEvents(ContentValues p_cvItem)
	{
		String sSubject	= null;
		long lDateTimeStart	= 0;
		long lDateTimeEnd	= 0;
		boolean bAllDay		= false;
		String sRRule		= null;
		String sNotes		= null;
		
		if (p_cvItem.containsKey("subject"))
			sSubject	= p_cvItem.getAsString("subject");
		if (p_cvItem.containsKey("startTimestampUTC"))
			lDateTimeStart	= p_cvItem.getAsLong("startTimestampUTC");
		if (p_cvItem.containsKey("endTimestampUTC"))
			lDateTimeEnd	= p_cvItem.getAsLong("endTimestampUTC");
		if (p_cvItem.containsKey("allDay"))
			bAllDay	= p_cvItem.getAsInteger("allDay") == 1;
		if (p_cvItem.containsKey("rrule"))
			sRRule	= p_cvItem.getAsString("rrule");
		if (p_cvItem.containsKey("note"))
			sNotes	= p_cvItem.getAsString("note");
		
		return findDuplicateEvents(sSubject, lDateTimeStart, lDateTimeEnd, bAllDay, sRRule, sNotes);
	}
	
	public long[] findDuplicateEvents(String p_sSubject, long p_lDateTimeStart, long p_lDateTimeEnd, boolean p_bAllDay, String p_sRRule, String p_sNotes)
	{
		return findDuplicateEvents(p_sSubject, p_lDateTimeStart, p_lDateTimeEnd, p_bAllDay, p_sRRule, p_sNotes, false);
	}
	
	/**
	 * Returns matching _id values, or null when none match. Exceptions are logged and not
	 * rethrown.
	 */
	public long[] findDuplicateEvents(String p_sSubject, long p_lDateTimeStart, long p_lDateTimeEnd, boolean p_bAllDay, String p_sRRule, String p_sNotes, boolean p_bSkipSynced)
	{
		long[] aReturn	= null;
		
		ArrayList alRecords		= new ArrayList();
		ArrayList alSelectionArgs	= new ArrayList();
		ArrayList alSelections	= new ArrayList();
		String[] aProjection	= new String[] { "_id", "id" };
		Cursor cursor	= null;
		String sRecordId	= null;
		
		try
		{
			
			// If we have any search parameters, use them
			if ((p_sSubject != null) && (p_sSubject.length() > 0))
			{	
				alSelections.add("subject LIKE ?");
				alSelectionArgs.add(p_sSubject);
			}
			
			// A zero timestamp means "not given" and adds no condition.
			if (p_lDateTimeStart != 0)
			{	
				alSelections.add("startTimestampUTC=?");
				alSelectionArgs.add(Long.toString(p_lDateTimeStart));
			}
			
			if (p_lDateTimeEnd != 0)
			{	
				alSelections.add("endTimestampUTC=?");
				alSelectionArgs.add(Long.toString(p_lDateTimeEnd));
			}
			
			// Always check for the "all day" field
			alSelections.add("allDay=?");
			alSelectionArgs.add(p_bAllDay ? "1" : "0");
			
			
			if ((p_sRRule == null) || (p_sRRule.length() == 0))
			{	
				// An empty rule matches rows whose rrule is either "" or NULL.
				alSelections.add("(rrule=? OR rrule ISNULL)");
				alSelectionArgs.add("");
			}
			else
			{
				alSelections.add("rrule=?");
				alSelectionArgs.add(p_sRRule);			
			}
			
						
			if (p_sNotes != null)
			{	
				if (p_sNotes.length() > 0)
				{
					alSelections.add("note LIKE ?");
					alSelectionArgs.add(p_sNotes);
				}
			}
			
			
			// Only match records that are not deleted
			alSelections.add("clxdeleted=?");
			alSelectionArgs.add("0");
			String sSelection			= "";
			String[] aSelectionArgs		= null;
			if (alSelections.size() > 0)
			{				
				// Now turn the string into a selection
				int nSize	= alSelections.size();
				for (int i = 0; i < nSize; i ++)
				{
					if (i > 0)
						sSelection += " AND ";
					sSelection += (String)alSelections.get(i);
				}
			
		    	aSelectionArgs	= (String[])alSelectionArgs.toArray(new String[alSelectionArgs.size()]);

		    	cursor = getEvents(aProjection, sSelection, aSelectionArgs, null);
				
		    	int nNumIgnored	= 0;
		    	if (cursor != null)
		    	{
					boolean bRet	= cursor.moveToFirst();
					while (bRet)
					{
						// As with contacts, sRecordId stays null unless synced rows are skipped.
						if (p_bSkipSynced)
							sRecordId	= cursor.getString(1);
						boolean bIgnore	= false;
	
						if ((sRecordId != null) && (sRecordId.length() != 0))
						{
							bIgnore	= true;
							nNumIgnored ++;
						}
						
						if (!bIgnore)
							alRecords.add(new Long(cursor.getLong(0)));
						
						bRet	= cursor.moveToNext();
					}
					cursor.close();
					cursor	= null;
		    	}
		    	
				if (alRecords.size() > 0)
				{
					int numMatches	= alRecords.size();
					
					aReturn	= new long[numMatches];
					
					for (int i = 0; i < numMatches; i ++)
						aReturn[i]	= ((Long)alRecords.get(i)).longValue();
				}
				else
					aReturn	= null;
				Log.d("ClSqlDatabase", "findDuplicateEvents(" + p_sSubject + ", " + p_lDateTimeStart + ", " + p_lDateTimeEnd + ", " + p_bAllDay + ") found " + alRecords.size() + " matches (" + nNumIgnored + " ignored since already in sync)");
			} 
		}
		catch (Exception e)
		{
			Log.e("ClSqlDatabase", "findDuplicateEvents()", e);
		}
		
		return aReturn;
	}

	public long[] findDuplicateTasks(ContentValues p_cvItem)
	{
		String sSubject	= null;
		long lDueDate	= 0;
		long lStartTimestamp	= 0;
		String sNotes	= null;
		
		if (p_cvItem.containsKey("subject"))
			sSubject	= p_cvItem.getAsString("subject");
		// The due date is read from the startDate2 column.
		if (p_cvItem.containsKey("startDate2"))
			lDueDate	= p_cvItem.getAsLong("startDate2");
		if (p_cvItem.containsKey("startTimestamp"))
			lStartTimestamp	= p_cvItem.getAsLong("startTimestamp");
		if (p_cvItem.containsKey("note"))
			sNotes	= p_cvItem.getAsString("note");
		
		return findDuplicateTasks(sSubject, lDueDate, lStartTimestamp, sNotes);
	}
	
	
	
	/**
	 * Returns matching _id values, or null when none match. Synced records are not filtered out
	 * here.
	 */
	public long[] findDuplicateTasks(String p_sSubject, long p_lDueDate, long p_lStartTimestamp, String p_sNotes)
	{
		long[] aReturn	= null;
		
		ArrayList alRecords		= new ArrayList();
		ArrayList alSelectionArgs	= new ArrayList();
		ArrayList alSelections	= new ArrayList();
		String[] aProjection	= new String[] { "_id", "id" };
		Cursor cursor	= null;
		
		try
		{
			
			// If we have any search parameters, use them
			if (((p_sSubject == null) || (p_sSubject.length() == 0)) && 
				((p_lDueDate == 0) && (p_lStartTimestamp == 0)))
			{
				alSelections.add("((length(subject)<=0 OR subject ISNULL) AND startTimestamp=? AND startDate2=?)");
				alSelectionArgs.add("0");
				alSelectionArgs.add("0");
			}
			else
			{			
				if ((p_sSubject != null) && (p_sSubject.length() > 0))
				{	
					alSelections.add("subject LIKE ?");
					alSelectionArgs.add(p_sSubject);
				}
				
				if (p_lDueDate != 0)
				{	
					alSelections.add("startDate2=?");
					alSelectionArgs.add(Long.toString(p_lDueDate));
				}
				
				if (p_lStartTimestamp != 0)
				{	
					alSelections.add("startTimestamp=?");
					alSelectionArgs.add(Long.toString(p_lStartTimestamp));
				}
			}

			if (p_sNotes != null)
			{	
				if (p_sNotes.length() > 0)
				{
					alSelections.add("note LIKE ?");
					alSelectionArgs.add(p_sNotes);
				}
			}
			
			
			// Only match records that are not deleted
			alSelections.add("clxdeleted=?");
			alSelectionArgs.add("0");
			String sSelection	= "";
			String[] aSelectionArgs		= null;
			if (alSelections.size() > 0)
			{				
				// Now turn the string into a selection
				int nSize	= alSelections.size();
				for (int i = 0; i < nSize; i ++)
				{
					if (i > 0)
						sSelection += " AND ";
					sSelection += (String)alSelections.get(i);
				}
			
		    	aSelectionArgs	= (String[])alSelectionArgs.toArray(new String[alSelectionArgs.size()]);			
		    	cursor = getTasks(aProjection, sSelection, aSelectionArgs, null);
				
				if (cursor != null)
				{
					boolean bRet	= cursor.moveToFirst();
					while (bRet)
					{
						alRecords.add(new Long(cursor.getLong(0)));
						
						bRet	= cursor.moveToNext();
					}
					cursor.close();
					cursor	= null;
				}
					
				if (alRecords.size() > 0)
				{
					int numRecords	= alRecords.size();
					
					aReturn	= new long[numRecords];
					
					for (int i = 0; i < numRecords; i ++)
						aReturn[i]	= ((Long)alRecords.get(i)).longValue();
				}
				else
					aReturn	= null;
				Log.d("ClSqlDatabase", "findDuplicateTasks(" + p_sSubject + ", " + p_lDueDate + ", " + p_lStartTimestamp + ") found " + alRecords.size() + " matches (0 ignored since already in sync)");
			} 
		}
		catch (Exception e)
		{
			Log.e("ClSqlDatabase", "findDuplicateTasks()", e);
		}
		
		return aReturn;
	}

	
	// When no full note is given, build it from the subject and the new note
	public long[] findDuplicateMemos(ContentValues p_cvMemo)
	{
		String sFullNotes	= null;
		String sSubject		= null;
		String sNewNotes	= null;
		
		if (p_cvMemo.containsKey("note"))
			sFullNotes	= p_cvMemo.getAsString("note");
		
		if (p_cvMemo.containsKey("subject"))
			sSubject	= p_cvMemo.getAsString("subject");
		
		if (p_cvMemo.containsKey("newnote"))
			sNewNotes	= p_cvMemo.getAsString("newnote");
		
		if ((sFullNotes == null) && (sSubject != null))
		{
			if ((sNewNotes != null) && (sNewNotes.length() > 0))
				sFullNotes	= sSubject + "\n\n" + sNewNotes;
			else
				sFullNotes	= sSubject;
		}
		
		return findDuplicateMemos(sFullNotes, sSubject, sNewNotes);
	}
	
}
