package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class ClSqlDatabase {
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	private Context mContext = null;
    public QueryInfo m_cLastQueryInfo = null;

	/**
	 * Holds one currency's symbol and digit count; the expense formatter passes these to
	 * getFormattedCurrency to format an amount.
	 */
	static public class ExpenseCurrencyInfo {
		public long 	ID = 0;
		public String 	Symbol = null;
		public int		Digits = 0;
		public boolean	ReadOnly = false;
	}

	/**
	 * Returns null when the contact can't be read or has no row. Otherwise the result starts with
	 * a header line, then one line per non-empty field, with the note last. The cursor is closed
	 * once it has been read.
	 */
	public String contactToString(long id) {
		ArrayList<String> sFields = new ArrayList<>();
		String 			sReturn = null;
		Cursor 			cContact = null;
		Calendar tmpCalendar = Calendar.getInstance();
        int iIndex = 0;
		// Custom field labels are read by position iIndex-1 for slots 1 to 9, so this list must
		// hold at least nine entries.
		ArrayList<String> alCustomLabels = getContactUserLabels();
		
		//Get the record data
		cContact = getContact(id);
		if(cContact!=null) {
	    	if(cContact.moveToFirst()==true) {
				String 		sNote = null;
				Date 		dtBirthday=null, dtAnniversary=null;
				String 		sBirthday=null, sAnniversary=null;
	        	
	        	//Notes
	        	sNote = cContact.getString(79);
		    	// Trimming here lets a note of only whitespace fail the length check further down
		    	// and be left out.
		    	if(sNote!=null)
		    		sNote = sNote.trim();

				//Get birthday and anniversary
				dtBirthday = CL_Tables.ClxContacts.convertBirthdayAnniversary(cContact.getString(105));
				if(dtBirthday!=null) {
					// One Calendar is reused for the birthday and the anniversary. This works
					// because each date is turned into a string before the Calendar is set again.
					tmpCalendar.setTime(dtBirthday);
					sBirthday = ContactViewActivity.dateToYearString(tmpCalendar, false, mContext);
				}
				
				dtAnniversary = CL_Tables.ClxContacts.convertBirthdayAnniversary(cContact.getString(106));
				if(dtAnniversary!=null) {
					tmpCalendar.setTime(dtAnniversary);
					sAnniversary =ContactViewActivity.dateToYearString(tmpCalendar, true, mContext);
				}
	        	
				sFields.add(mContext.getString(R.string.Contacts));
				
				sFields.add(fieldToDisplayString(mContext.getString(R.string.label_contact_name), cContact.getString(102)));
		    	sFields.add(fieldToDisplayString(mContext.getString(R.string.label_contact_company), cContact.getString(77)));
		    	sFields.add(fieldToDisplayString(mContext.getString(R.string.label_contact_jobtitle), cContact.getString(78)));
		    	sFields.add(fieldToDisplayString(mContext.getString(R.string.label_contact_department), cContact.getString(138)));
    	
		    	//Email addresses
		    	for(iIndex=1;iIndex<=3;iIndex++) {
		    		sFields.add(fieldToDisplayString(mContext.getString(R.string.label_contact_email), cContact.getString(CL_Tables.ClxContacts.getEmailValueCol(iIndex))));
		    	}

		    	//Phones
		    	for(iIndex=1;iIndex<=10;iIndex++) {
		    		sFields.add(fieldToDisplayString(ContactViewActivity.getPhoneLabel(cContact.getInt(CL_Tables.ClxContacts.getPhoneLabelCol(iIndex)), null, mContext), 
		    									cContact.getString(CL_Tables.ClxContacts.getPhoneValueCol(iIndex))));
		    	}

		    	//URLs
		    	for(iIndex=1;iIndex<=3;iIndex++) {
		    		sFields.add(fieldToDisplayString(mContext.getString(R.string.label_contact_url), cContact.getString(CL_Tables.ClxContacts.getURLURLCol(iIndex))));
		    	}
		    	
		    	//Addresses
		    	for(iIndex=1;iIndex<=3;iIndex++) {
		    		sFields.add(fieldToDisplayString(ContactViewActivity.getAddressLabel(cContact.getInt(CL_Tables.ClxContacts.getAddressLabelCol(iIndex)), mContext), 
	    										cContact.getString(CL_Tables.ClxContacts.getAddressFreeformAddressCol(iIndex))));
		    	}
		    	
		    	//Custom fields
		    	for(iIndex=1;iIndex<=9;iIndex++) {
		    		sFields.add(fieldToDisplayString(alCustomLabels.get(iIndex-1), cContact.getString(CL_Tables.ClxContacts.getCustomValueCol(iIndex))));
		    	}

		    	//IM fields
		    	for(iIndex=1;iIndex<=3;iIndex++) {
		    		sFields.add(fieldToDisplayString(ContactViewActivity.getIMChatLabel(cContact.getInt(CL_Tables.ClxContacts.getIMServiceProtocolCol(iIndex)), null, mContext), 
		    									cContact.getString(CL_Tables.ClxContacts.getIMValueCol(iIndex))));
		    	}

				//Birthday, anniversary, spouse & children
				sFields.add(fieldToDisplayString(mContext.getString(R.string.label_contact_birthday), sBirthday));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.label_contact_anniversary), sAnniversary));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.label_contact_spouse), cContact.getString(107)));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.label_contact_children), cContact.getString(104)));

				//Categories
				sFields.add(fieldToDisplayString(mContext.getString(R.string.categories), 
													CL_Tables.Categories.getFriendlyName(cContact.getString(127))));

				//Folder Location
				sFields.add(fieldToDisplayString(mContext.getString(R.string.field_linking_info), 
													CL_Tables.Categories.getFriendlyName(cContact.getString(135))));
					
				//Private
				sFields.add(fieldToDisplayString(mContext.getString(R.string.field_private),
    								 cContact.getInt(128)==1?mContext.getString(R.string.Yes):mContext.getString(R.string.No)));
					
				// The note comes after all other fields, with its label on its own line, so
				// multi-line text stays at the end.
				if(sNote!=null && sNote.length()>0) sFields.add(mContext.getString(R.string.note) + ":\n" + sNote);
					
				//Build the display string
				sReturn = "";
				// Null or empty entries are skipped, so missing fields leave no blank lines. A
				// newline goes only between entries: "A", "", "B" becomes "A\nB" with no trailing
				// newline.
				for(String sField : sFields) {
					if(sField!=null && sField.length()>0) {
						if(sReturn.length()>0) sReturn += "\n";
						sReturn += sField;
					}
				}
	       	}
	       	cContact.close();		        	
		}

		return sReturn;
	}

	/**
	 * Returns null when the event can't be read or has no row. Otherwise it returns the same
	 * header-plus-fields text as the other record formatters.
	 */
	public String eventToString(long id) {
		ArrayList<String> sFields = new ArrayList<>();
		Cursor 			cEvent = null;
		String			sReturn = null;
		
		//Get the event data
		cEvent = getEvent(id);
		if(cEvent!=null) {
	    	if(cEvent.moveToFirst()==true) {
				String 				sStartDate = null, sEndDate = null;
				String 				sAlarm = null;
				String 				sNote = null;
				String 				sActionComplete = null;
				String 				sTimezone = null;
				
				// Only a stored 1 counts as complete; any other value shows No.
				sActionComplete = cEvent.getLong(36)==1?mContext.getString(R.string.Yes):mContext.getString(R.string.No);
				
				//Set the date and times
				if(cEvent.getLong(3)!=0) sStartDate = ClxSimpleDateFormat.getMediumDateFormat(mContext).format(cEvent.getLong(3)) + " " + 
	    											ClxSimpleDateFormat.getTimeFormat(mContext).format(cEvent.getLong(3));
				if(cEvent.getLong(4)!=0) sEndDate = ClxSimpleDateFormat.getMediumDateFormat(mContext).format(cEvent.getLong(4)) + " " + 
	    											ClxSimpleDateFormat.getTimeFormat(mContext).format(cEvent.getLong(4));
				
				// An alarm value of -1 means no alarm, so the alarm line is dropped.
				if(cEvent.getInt(6)!=-1) sAlarm = Utility.getDuration(mContext, cEvent.getInt(6));
				
				//Notes
	        	sNote = cEvent.getString(17);
		    	if(sNote!=null) sNote = sNote.trim();

		    	//Recurrence
		    	String sRecurrence = cEvent.getString(11);
		    	if(sRecurrence!=null && sRecurrence.length()>0) {
		    		// The recurrence text is built using the event start time as its anchor.
		    		RecurringHelper rHelper = new RecurringHelper(sRecurrence, cEvent.getLong(3));
		    		sRecurrence = rHelper.getDisplayText(mContext);			    				
		    	}
		    	else
		    		sRecurrence = null;
		    	
		    	//Time Zone
		    	TimeZone timeZone = TimeZone.getDefault(); 
		    	sTimezone = cEvent.getString(14);
		    	// An empty or missing zone falls back to the device default. An ID that Java
		    	// doesn't recognise resolves to GMT.
		    	if(sTimezone!=null && sTimezone.length()>0) timeZone = TimeZone.getTimeZone(sTimezone);  			    				
		    	// The zone is shown by its long display name in the default locale.
		    	sTimezone = timeZone.getDisplayName();
				
				//Busy status text is looked up but not shown
				switch(cEvent.getInt(37)) {
					case 0:		mContext.getString(R.string.status_free); break;
					case 1:		mContext.getString(R.string.status_tentative); break;
					case 2:		mContext.getString(R.string.status_busy); break;
					case 3:		mContext.getString(R.string.status_outofoffice); break;
					case 4:		mContext.getString(R.string.status_working_elsewhere); break;
					default: break;
				}


				sFields.add(mContext.getString(R.string.calendar));
				
		    	sFields.add(fieldToDisplayString(mContext.getString(R.string.Subject), cEvent.getString(1)));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.Priority), null));
		    	sFields.add(fieldToDisplayString(mContext.getString(R.string.action_complete), sActionComplete));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.categories), 
													CL_Tables.Categories.getFriendlyName(cEvent.getString(21))));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.field_startdate), sStartDate));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.field_enddate), sEndDate));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.all_day), cEvent.getInt(5)==1?mContext.getString(R.string.Yes):mContext.getString(R.string.No)));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.timezone), sTimezone));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.alarm), sAlarm));
		    	sFields.add(fieldToDisplayString(mContext.getString(R.string.Recurrence), sRecurrence));

		    	//Folder Location
				sFields.add(fieldToDisplayString(mContext.getString(R.string.field_linking_info), 
													CL_Tables.Categories.getFriendlyName(cEvent.getString(23))));

		    	sFields.add(fieldToDisplayString(mContext.getString(R.string.Location), cEvent.getString(18)));

		    	//Private
				sFields.add(fieldToDisplayString(mContext.getString(R.string.field_private), 
											cEvent.getInt(24)==1?mContext.getString(R.string.Yes):mContext.getString(R.string.No)));

				if(sNote!=null && sNote.length()>0) sFields.add(mContext.getString(R.string.note) + ":\n" + sNote);

				//Build the display string
				sReturn = "";
	    		for(String sField : sFields) {
	    			if(sField!=null && sField.length()>0) {
	    				if(sReturn.length()>0) sReturn += "\n";
						sReturn += sField;
	    			}
	    		}
			}
			cEvent.close();
	    }				    					    		
		
    	return sReturn;
	}
	
	/**
	 * Returns null when the task can't be read or has no row.
	 */
	public String taskToString(long id) {
		ArrayList<String> sFields = new ArrayList<>();
		Cursor 			cEvent = null;
		String			sReturn = null;
		
		//Get the task data
		cEvent = getTask(id);
		if(cEvent!=null) {
	    	if(cEvent.moveToFirst()==true) {
				String 				sDueDate = null, sAlarm = null, sStartDate = null;
				String 				sNote = null, sRecurrence=null;
				String 				sComplete = null;
				String				sPriority = null;
				long				lOutlookPriorityStyle = CL_Tables.Tasks.getPriorityStyle();
				
				//Set the date
				if(cEvent.getLong(13)!=0) sStartDate = ClxSimpleDateFormat.getMediumDateFormat(mContext).format(cEvent.getLong(13));
				if(cEvent.getLong(4)!=0) sDueDate = ClxSimpleDateFormat.getMediumDateFormat(mContext).format(cEvent.getLong(4));
				if(cEvent.getLong(8)!=0) 
					sAlarm = ClxSimpleDateFormat.getMediumDateFormat(mContext).format(cEvent.getLong(8)) + " " + ClxSimpleDateFormat.getTimeFormat(mContext).format(cEvent.getLong(8));
				
				//Notes
	        	sNote = cEvent.getString(6);
	        	if(sNote!=null) sNote = sNote.trim();
	        	
		    	//Recurrence
				sRecurrence = cEvent.getString(21);
				if(sRecurrence!=null && sRecurrence.length()>0) {
					// Task recurrence is anchored on the start date column, not the due date.
					RecurringHelper rHelper = new RecurringHelper(sRecurrence, cEvent.getLong(13));
					sRecurrence = rHelper.getDisplayText(mContext);
				}
				else 
					sRecurrence	= null;
				
				//Priority shown as text, as a level number or as High/Normal/Low
				if(lOutlookPriorityStyle==2)
					sPriority = cEvent.getString(12);
				else {
					int iPriority = cEvent.getInt(3);
					if(lOutlookPriorityStyle==1)
						sPriority = Integer.toString(iPriority);
			    	else {
			    		// A stored value outside 1 to 3 is shown as Low, the same as 3.
			    		switch(iPriority) {
							case 1: sPriority = mContext.getString(R.string.High); break;
							case 2: sPriority = mContext.getString(R.string.Normal); break;
							case 3: sPriority = mContext.getString(R.string.Low); break;
							default: sPriority = mContext.getString(R.string.Low); break;
						}
			    	}					
				}
				
				// Only a completed flag of exactly 1 shows the completed text. Otherwise the
				// percentage column is shown, so 40 reads "40%".
				if(cEvent.getLong(5)==1)
					sComplete = mContext.getString(R.string.task_completed);
				else
					sComplete = cEvent.getLong(11) + "%";
				
				sFields.add(mContext.getString(R.string.Tasks));
				
		    	sFields.add(fieldToDisplayString(mContext.getString(R.string.Subject), cEvent.getString(1)));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.Priority), sPriority));
		    	sFields.add(fieldToDisplayString(mContext.getString(R.string.action_complete), sComplete));
		    	sFields.add(fieldToDisplayString(mContext.getString(R.string.field_status), cEvent.getString(10)));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.categories), 
													CL_Tables.Categories.getFriendlyName(cEvent.getString(9))));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.field_startdate), sStartDate));
		    	sFields.add(fieldToDisplayString(mContext.getString(R.string.Due_Date), sDueDate));
		    	sFields.add(fieldToDisplayString(mContext.getString(R.string.alarm), sAlarm));
		    	sFields.add(fieldToDisplayString(mContext.getString(R.string.Recurrence), sRecurrence));

		    	//Folder Location
				sFields.add(fieldToDisplayString(mContext.getString(R.string.field_linking_info), 
													CL_Tables.Categories.getFriendlyName(cEvent.getString(16))));

				sFields.add(fieldToDisplayString(mContext.getString(R.string.Location), cEvent.getString(7)));
		    	
				sFields.add(fieldToDisplayString(mContext.getString(R.string.field_project), cEvent.getString(20)));

		    	//Private
				sFields.add(fieldToDisplayString(mContext.getString(R.string.field_private), 
									cEvent.getInt(14)==1?mContext.getString(R.string.Yes):mContext.getString(R.string.No)));

				if(sNote!=null && sNote.length()>0) sFields.add(mContext.getString(R.string.note) + ":\n" + sNote);

				//Build the display string
				sReturn = "";
	    		for(String sField : sFields) {
	    			if(sField!=null && sField.length()>0) {
	    				if(sReturn.length()>0) sReturn += "\n";
						sReturn += sField;
	    			}
	    		}
			}
			cEvent.close();
	    }				    					    		
		
    	return sReturn;
	}
	
	/**
	 * Returns null when the memo can't be read or has no row. Only the subject, categories,
	 * folder, private flag and note are shown.
	 */
	public String memoToString(long id) {
		ArrayList<String> sFields = new ArrayList<>();
		Cursor 			cMemo = null;
        String 			sNote = null;
		String			sReturn = null;
		
		//Get the memo data
		cMemo = getMemo(id);
		if(cMemo!=null)
		{
	    	if(cMemo.moveToFirst()==true)
	    	{				    		
	        	//Notes
	        	sNote = cMemo.getString(9);
	        	if(sNote!=null) sNote = sNote.trim();

				sFields.add(mContext.getString(R.string.Memos));
				
	    		sFields.add(fieldToDisplayString(mContext.getString(R.string.Subject), cMemo.getString(1)));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.categories), 
													CL_Tables.Categories.getFriendlyName(cMemo.getString(4))));

		    	//Folder Location
				sFields.add(fieldToDisplayString(mContext.getString(R.string.field_linking_info), 
													CL_Tables.Categories.getFriendlyName(cMemo.getString(11))));

		    	//Private
				sFields.add(fieldToDisplayString(mContext.getString(R.string.field_private), 
													cMemo.getInt(5)==1?mContext.getString(R.string.Yes):mContext.getString(R.string.No)));

				if(sNote!=null && sNote.length()>0) sFields.add(mContext.getString(R.string.note) + ":\n" + sNote);

				//Build the display string
				sReturn = "";
	    		for(String sField : sFields) {
	    			if(sField!=null && sField.length()>0) {
	    				if(sReturn.length()>0) sReturn += "\n";
						sReturn += sField;
	    			}
	    		}

			}
	    	cMemo.close();
	    }				    					    		
		
    	return sReturn;
	}

	/**
	 * Returns null when the expense can't be read or has no row.
	 */
	public String expenseToString(long id) {
		ArrayList<String> 				sFields = new ArrayList<>();
		Cursor 			 				cEvent = null;
		String							sReturn = null;
		// The currency map is loaded before the expense is read, so the currency ID can be looked
		// up without a second query.
		HashMap<Long, ExpenseCurrencyInfo> mapCurrencies = getExpenseCurrencyInfoMap();
		
		//Get the expense data
		cEvent = getExpense(id);
		if(cEvent!=null) {
	    	if(cEvent.moveToFirst()==true) {
		    	long lStartDate  		= cEvent.getLong(8);
		    	String sStartDate 	= null;
				if(lStartDate!=0) 
					sStartDate = ClxSimpleDateFormat.getMediumDateFormat(mContext).format(lStartDate) + " " + ClxSimpleDateFormat.getTimeFormat(mContext).format(lStartDate);
				
				String sNote = cEvent.getString(7);
				if(sNote!=null)
					sNote= sNote.trim();				
		    	
				long lCurrencyID = cEvent.getLong(11);
				
				long lAmount = cEvent.getLong(6);
				
				int iPaymentMethod = cEvent.getInt(10);
				int iPayTypeID = cEvent.getInt(9);
				
				ExpenseCurrencyInfo cCurrencyInfo = mapCurrencies.get(lCurrencyID);
				
				sFields.add(mContext.getString(R.string.app_name_Expense));

				sFields.add(fieldToDisplayString(mContext.getString(R.string.ExpensePayment), getExpenseTypeName(iPayTypeID)));
				// When the stored currency ID has no entry in the map, the Amount line is left out
				// entirely rather than shown unformatted.
				if(cCurrencyInfo!=null)
					sFields.add(fieldToDisplayString(mContext.getString(R.string.Amount), Expenses.getFormattedCurrency(cCurrencyInfo.Symbol, cCurrencyInfo.Digits, lAmount)));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.ExpenseVendor), cEvent.getString(13)));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.ExpensePayment), Expenses.getMethodName(iPaymentMethod)));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.Date), sStartDate));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.categories), 
													CL_Tables.Categories.getFriendlyName(cEvent.getString(2))));

		    	//Location
				sFields.add(fieldToDisplayString(mContext.getString(R.string.Location), cEvent.getString(12)));

				//Folder Location
				sFields.add(fieldToDisplayString(mContext.getString(R.string.field_linking_info), 
													CL_Tables.Categories.getFriendlyName(cEvent.getString(15))));

		    	//Private
				sFields.add(fieldToDisplayString(mContext.getString(R.string.field_private), 
						cEvent.getInt(5)==1?mContext.getString(R.string.Yes):mContext.getString(R.string.No)));

				if(sNote!=null && sNote.length()>0) sFields.add(mContext.getString(R.string.note) + ":\n" + sNote);

				//Build the display string
				sReturn = "";
	    		for(String sField : sFields) {
	    			if(sField!=null && sField.length()>0) {
	    				if(sReturn.length()>0) sReturn += "\n";
						sReturn += sField;
	    			}
	    		}
			}
			cEvent.close();
	    }				    					    		
		
    	return sReturn;
	}
	
	/**
	 * The record is read through History rather than a query in this class. It returns null when
	 * no cursor or no row comes back.
	 */
	public String historyToString(long id) {
		ArrayList<String> sFields = new ArrayList<>();
		Cursor 			cEvent = null;
		String			sReturn = null;
		
		//Get the history data
		cEvent = History.getRecord(id);
		if(cEvent!=null)
		{
	    	if(cEvent.moveToFirst()==true)
	    	{				    		
				String 				sDate = null, sNote = null;
				
				sNote = cEvent.getString(10);
				if(sNote!=null) sNote = sNote.trim();
				int iType = cEvent.getInt(11);
				int iDuration = cEvent.getInt(7);
				
				//Set the date and times
				long lDate = cEvent.getLong(6);
				// A date of 0 means unset and leaves the Date line out.
				if(lDate!=0) sDate = ClxSimpleDateFormat.getMediumDateFormat(mContext).format(lDate) + " " + ClxSimpleDateFormat.getTimeFormat(mContext).format(lDate);


				sFields.add(mContext.getString(R.string.app_name_Journal));

				sFields.add(fieldToDisplayString(mContext.getString(R.string.field_type), History.getType(mContext, iType)));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.Subject), cEvent.getString(9)));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.Date), sDate));
				// Duration is always formatted, so this line appears whenever getDuration returns
				// a non-empty string, even for 0.
				sFields.add(fieldToDisplayString(mContext.getString(R.string.field_duration), Utility.getDuration(mContext, iDuration)));
				sFields.add(fieldToDisplayString(mContext.getString(R.string.categories), 
													CL_Tables.Categories.getFriendlyName(cEvent.getString(3))));

		    	//Folder Location
				sFields.add(fieldToDisplayString(mContext.getString(R.string.field_linking_info), 
													CL_Tables.Categories.getFriendlyName(cEvent.getString(13))));

				sFields.add(fieldToDisplayString(mContext.getString(R.string.field_private), 
													cEvent.getInt(8)==1?mContext.getString(R.string.Yes):mContext.getString(R.string.No)));

				if(sNote!=null && sNote.length()>0) sFields.add(mContext.getString(R.string.note) + ":\n" + sNote);

				//Build the display string
				sReturn = "";
	    		for(String sField : sFields) {
	    			if(sField!=null && sField.length()>0) {
	    				if(sReturn.length()>0) sReturn += "\n";
						sReturn += sField;
	    			}
	    		}
			}
			cEvent.close();
	    }				    					    		
		
    	return sReturn;
	}
	
	/**
	 * Any exception while building or running the query is logged and turns into a null return, so
	 * callers must check for null. A returned cursor belongs to the caller, who must close it. The
	 * query is recorded in m_cLastQueryInfo before it runs, so it describes this attempt even when
	 * the query throws.
	 */
	public Cursor getAutocomplete(String[] asColumns, String sWhere, String[] asParams, String sOrderBy) {
		Cursor 						cCursor = null;
		SQLiteQueryBuilderHelper 	qbDatabase = null;
		
		try {
			qbDatabase = new SQLiteQueryBuilderHelper(isEncrypted());
	        qbDatabase.setTables("autocomplete");

            m_cLastQueryInfo = new QueryInfo("autocomplete",
                                             asColumns, sWhere, asParams, sOrderBy);
	        cCursor = qbDatabase.query(mySqlDatabaseHelper, asColumns, sWhere, asParams, null, null, sOrderBy);
		} 
		catch(Exception ex) {
			Log.e("ClSqlDatabase", "getAutocomplete()", ex);
			cCursor = null;
		}
		return cCursor;
	}
	
	/**
	 * Each filter is optional. A field ID of 0 drops the fieldID test, and a null or empty value
	 * drops the LIKE test. With neither, the where clause is empty and every autocomplete row
	 * comes back, ordered by value. For example, field 5 and "ab" give "fieldID=? AND value LIKE
	 * ?" with parameters "5" and "%ab%".
	 */
	public Cursor getAutocompleteForFieldID(long lFieldID, String sValue) {
		String 					sWhere = "";
		Cursor 					cCursor = null;
		ArrayList<String> 		alParams = new ArrayList<>();
		
		if(lFieldID!=0) {
			sWhere = "fieldID=?";
			alParams.add(Long.toString(lFieldID));
		}
		
		if(sValue!=null && sValue.length()>0) {
			if(sWhere.length()>0) sWhere += " AND ";
			sWhere += "value LIKE ?";
			// Wrapping the value in % makes this a substring match. Any % or _ typed by the user
			// also acts as a wildcard.
			alParams.add("%" +	sValue + "%");
		}


		cCursor = getAutocomplete(CL_Tables.Autocomplete.FIELDS_ALL, sWhere, alParams.toArray(new String[alParams.size()]), "value");
		return cCursor;
	}
	
	/**
	 * Null or empty values are ignored. A row is added only when no row has the same field ID and
	 * exactly the same value. If the lookup returns no cursor, the insert still goes ahead.
	 * Failures are logged and never thrown to the caller.
	 */
	public void addAutocomplete(long lFieldID, String sValue) {
		ArrayList<String> 	alParams = new ArrayList<>();
		
		//Valid value
		if(sValue!=null && sValue.length()>=1) {
			try {
				alParams.add(Long.toString(lFieldID));
				alParams.add(sValue);
				
				//Check for an existing value with the same fieldID and value
				Cursor cCursor = ClSqlDatabase.this.getAutocomplete(CL_Tables.Autocomplete.FIELDS_ALL, 
										"fieldID=? AND value=?",
										alParams.toArray(new String[alParams.size()]), null);
				if(cCursor!=null) {
		      		boolean bFound = cCursor.moveToFirst();
		      		// The cursor is closed before the early return, so a found duplicate doesn't
		      		// leave it open.
		      		cCursor.close();
		      		if(bFound)
		      			return;
				}

				//Not found, insert
				ContentValues values = new ContentValues();
				values.put("fieldID", lFieldID);
				values.put("value", sValue);
				ClSqlDatabase.this.insertAutocomplete(values);
			}
			catch(Exception ex) {
				Log.e("ClSqlDatabase", "addAutocomplete()", ex);
			}				    					    		
		}
	}
}
