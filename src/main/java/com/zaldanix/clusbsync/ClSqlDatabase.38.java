package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Record type codes used here: 1 contact, 2 event, 3 task, 4 memo, 6 expense, 7 history, 8
 * categories, and 0 for an unknown table name.
 */
public class ClSqlDatabase 
{
	private Context mContext = null;
	
	/************************************************************************************************
	 * updateHasAttachment() - This will update the hasAttachment field in the specified record id
	 * 
	 * recordType: 1 contact, 2 event, 3 task, 4 memo, 6 expense, 7 history.
	 *  
	 ************************************************************************************************/
	protected void updateHasAttachment(int recordType, long recordID, boolean bHasAttachment)
	{
		// The flag is stored as 1 or 0. Record types 5, 8 and any unlisted value match no case and
		// change nothing.
		ContentValues values = new ContentValues();
		int hasAttachment = 0;
		
		if(bHasAttachment)
			hasAttachment = 1;
		
		switch(recordType)
		{
			case 1:
				values.clear();
				values.put("hasAttachment", hasAttachment);
				updateContact(recordID, values);
				break;
			
			case 2:
				values.clear();
				values.put("hasAttachment", hasAttachment);
				updateEvent(recordID, values);
				break;

			case 3:
				values.clear();
				values.put("hasAttachment", hasAttachment);
				updateTask(recordID, values);
				break;

			case 4:
				values.clear();
				values.put("hasAttachment", hasAttachment);
				updateMemo(recordID, values);
				break;
			
			case 6:
				values.clear();
				values.put("hasAttachment", hasAttachment);
				updateExpense(recordID, values);
				break;
			
			case 7:
				values.clear();
				values.put("hasAttachment", hasAttachment);
				History.update(recordID, values);
				break;
		}
	}
	
	/************************************************************************************************
	 * tableNameToRecordType() 
	 * 
	 ************************************************************************************************/
	protected int tableNameToRecordType(String tableName)
	{
		// Matching ignores case. An unknown name returns 0, and a null name throws
		// NullPointerException. Type 8 has no case in touchRecord or updateHasAttachment, so
		// categories are never updated there.
		int recordType = 0;
		
		if(tableName.equalsIgnoreCase("contacts"))
		{
			recordType = 1;
		}
		else if(tableName.equalsIgnoreCase("calendar"))
		{
			recordType = 2;
		}
		else if(tableName.equalsIgnoreCase("tasks"))
		{
			recordType = 3;
		}
		else if(tableName.equalsIgnoreCase("memos"))
		{
			recordType = 4;
		}
		else if(tableName.equalsIgnoreCase("expenses"))
		{
			recordType = 6;
		}
		else if(tableName.equalsIgnoreCase("history"))
		{
			recordType = 7;
		}
		else if(tableName.equalsIgnoreCase("categories"))
		{
			recordType = 8;
		}
		
		return recordType;
	}
	
	/************************************************************************************************
	 * updateAttachmentChangesInTable() Update the attachment table with changes to the attachment 
	 * files on storage and remove rows whose files no longer exist
	 * 
	 ************************************************************************************************/
	public void updateAttachmentChangesInTable()
	{
		long 			attachmentID;
		int				recordType;
		long			recordID;
		String			fileName = "";
		long			modifiedDB;
		long			crcDB;
		long			sizeDB;
		String			attachmentDatabaseFullPath = "";
		File			fileAttachment = null;
		String storageLocation = App.getStorageLocationAttachments(mContext);
		ContentValues	values = new ContentValues();
		ClxSimpleDateFormat tf = ClxSimpleDateFormat.getDateTimeFormatCL(mContext);
		String 			sMediaScan = "";
		ArrayList<String> files = new ArrayList<String>();
	
		try 
		{
			Log.d("ClSqlDatabase", "updateAttachmentChangesInTable() START");

			Cursor cursor = getAttachments(null, null);
			
			if(cursor != null)
			{
				boolean hasRecord = cursor.moveToFirst();
				int nRecIndex = 0;
				int nRecCount = cursor.getCount();
				boolean bTransactionStarted = false;
					
				// Cursor columns used: 0 attachment id, 2 file name, 3 record type, 4 owning
				// record id, 6 stored modified time, 7 stored size.
				while(hasRecord)
				{
					// Read the attachment row
					attachmentID = cursor.getLong(0);
					recordType = cursor.getInt(3);
					recordID = cursor.getLong(4);
					fileName = cursor.getString(2);
					modifiedDB = cursor.getLong(6);
					sizeDB = cursor.getLong(7);

					// No separator is inserted here, so either the storage location or the stored
					// file name has to supply it.
					attachmentDatabaseFullPath = storageLocation + fileName;
					
					fileAttachment = new File(attachmentDatabaseFullPath);
					
					if(fileAttachment.exists())
					{
						// A file counts as changed when its size or its last-modified time differs
						// from the stored row. The CRC is read from the file only for rows that
						// differ.
						if((fileAttachment.length() != sizeDB) || (fileAttachment.lastModified() != modifiedDB))
						{
							// Start the transaction if needed					
							if(!bTransactionStarted)
							{
								beginTransaction();
								bTransactionStarted = true;
							}
	
							Log.d("ClSqlDatabase", "updateAttachmentChangesInTable() Attachment file changed: " + fileName + " (NewSize: " + fileAttachment.length() + ", OldSize: " + sizeDB + ") (NewModified: " + tf.format(fileAttachment.lastModified()) + ", OldModified: " + tf.format(modifiedDB) + ") [" + (nRecIndex + 1) + " of " + nRecCount + "]");
							
							values.clear();
							crcDB = CL_Tables.Attachment.getCRCFromFile(attachmentDatabaseFullPath);
							values.put("crc", crcDB);
							values.put("size", fileAttachment.length());
							values.put("modifiedHH", fileAttachment.lastModified());
							// The new size and time become the stored baseline, so the same file
							// is not reported as changed again on the next pass.
							updateAttachment(attachmentID, values);
						
							// Mark the record as modified
							touchRecord(recordType, recordID);
							
							// Collect the files for mediascanning
				        	try 
				        	{
				        		// If the canonical path cannot be resolved, the file is only left
				        		// out of the batch scan. The database row has already been
				        		// updated.
				        		sMediaScan = fileAttachment.getCanonicalPath();
					        	files.add(sMediaScan);
				        	}
				        	catch (IOException e) 
				        	{
						    	// Skip the media scan for this file
						    } 
						}
					}
					else
					{
						// The file doesn't exist so delete it from the database
						deleteAttachment(attachmentID);
						// A missing file removes its row and touches its owning record. Its path
						// is scanned right away, one at a time, while changed files wait for the
						// single batch scan after the loop.
						Log.d("ClSqlDatabase", "updateAttachmentChangesInTable() attachment file no longer exists, deleting from table");
						
						// Mark the record as modified
						touchRecord(recordType, recordID);

						// Scan the file
						MediaScan.scanFile(mContext, fileAttachment.getPath());
					}
										
					nRecIndex++;
					hasRecord = cursor.moveToNext();
				}
				
				cursor.close();
				
				if(bTransactionStarted)
				{
					// End the transaction if started
					endTransaction();
				}
			}

        	// Start the mediascan
        	MediaScan.scanFile(mContext, files);

        	Log.d("ClSqlDatabase", "updateAttachmentChangesInTable() END");
		}
		catch(Exception exception)
		{
			// Any exception stops the pass and is only logged. Callers cannot tell whether every
			// row was processed.
			Log.e("ClSqlDatabase", "updateAttachmentChangesInTable()", exception);
		}
	}
	
	/************************************************************************************************
	 * touchRecord() - Mark the record as modified by touching the modifiedHH field on the record
	 * 
	 * recordType: 1 contact, 2 event, 3 task, 4 memo, 6 expense, 7 history.
	 *  
	 ************************************************************************************************/
	public void touchRecord(int recordType, long recordID)
	{
		ContentValues values = new ContentValues();
		long lModified = 0;
		
		Log.d("ClSqlDatabase", "touchRecord(" + recordType + ", " + recordID + ")");
		
		// Each touch stamps the current wall-clock time. Record types other than 1, 2, 3, 4, 6 and
		// 7 are logged but not updated.
		lModified = System.currentTimeMillis();
		
		switch(recordType)
		{
			case 1:
				values.put("modifiedHH", lModified);
				updateContact(recordID, values);
				break;
			
			case 2:
				values.put("modifiedHH", lModified);
				updateEvent(recordID, values);
				break;

			case 3:
				values.put("modifiedHH", lModified);
				updateTask(recordID, values);
				break;

			case 4:
				values.put("modifiedHH", lModified);
				updateMemo(recordID, values);
				break;
			
			case 6:
				values.put("modifiedHH", lModified);
				updateExpense(recordID, values);
				break;
			
			case 7:
				values.put("modifiedHH", lModified);
				History.update(recordID, values);
				break;

		}
	}
	
	/***********************************************************************************************
	 * 
	 * Get a string that can be used by a SQL query to order the priorities in ascending or 
	 * descending order
	 * 
	 ***********************************************************************************************/
	public static String getTaskPriorityStringSortField()
	{
		// The result is three comma-separated ORDER BY terms. A direction appended by the caller
		// applies only to the last term.
		String sPriorityStringSortField = "";

		// First sort term is "Z99" for a null or empty priority and null otherwise. SQLite sorts
		// null first in ascending order, so tasks without a priority come after all the others.
		sPriorityStringSortField += "case ";
		sPriorityStringSortField += "  when length(COALESCE(priorityString,\"\"))=0 ";
		sPriorityStringSortField += "   then \"Z99\"";
		sPriorityStringSortField += " " + " ";
		sPriorityStringSortField += "end,";
		
		sPriorityStringSortField += "case ";
		// Second sort term: a value whose first character does not cast to a number but whose
		// remainder is a positive integer, such as "A10", sorts by that first character alone. Any
		// other value sorts by the whole string with the localized collation.
		sPriorityStringSortField += "  when cast(substr(priorityString, 1, 1) as integer) == 0 AND cast(substr(priorityString, 2) as integer) > 0";
		sPriorityStringSortField += "    then substr(priorityString, 1, 1)";
		sPriorityStringSortField += "  else";
		sPriorityStringSortField += "    priorityString COLLATE LOCALIZED";
		sPriorityStringSortField += "  end,";

		sPriorityStringSortField += "case ";
		sPriorityStringSortField += "  when cast(substr(priorityString, 1, 1) as integer) == 0 AND cast(substr(priorityString, 2) as integer) > 0";
		// Third sort term orders the numeric tail of those same values, so "A2" comes before
		// "A10". For "A2", "A10" and "B1" the keys are ("A", 2), ("A", 10) and ("B", 1).
		sPriorityStringSortField += "     then cast(substr(priorityString, 2) as integer)";
		sPriorityStringSortField += "  else";
		sPriorityStringSortField += "     null";
		sPriorityStringSortField += "  end";
		
		return sPriorityStringSortField;
	}

	/************************************************************************************************
	 * getTTSForContact() Get the contact data as sentence strings so they can be spoken 
	 * by a text to speech engine.
	 * 
	 ************************************************************************************************/
	public ArrayList<String> getTTSForContact(long recordId)
	{
		ArrayList<String> 			text 				= new ArrayList<String>();
		ClxSimpleDateFormat 		dateFormat 			= ClxSimpleDateFormat.getLongDateFormat(mContext);
	
		Cursor cursor = getContact(recordId);
		
		// A null cursor or a missing row yields an empty list.
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				// Column indexes are fixed positions in the row returned by getContact. Changing
				// that query's columns means changing every index here.
				int columnIndex 						= 102;
		       	String sDisplayName 					= cursor.getString(columnIndex);
		       	String sPhone 							= "";
		       	String sEmail 							= "";
		       	String sURL 							= "";
				String sAddress 						= "";
				String sCustomLabels[] 					= null;
				int nPhoneColIndex;
				int nPhoneType;
		       	
		       	if(sDisplayName != null && sDisplayName.length() > 0)
		       	{
		    		text.add(sDisplayName);
		       	}
		       	
    			columnIndex = 77;
		       	String sCompany = cursor.getString(columnIndex); 

		    	if(sCompany != null && sCompany.length() > 0)
		    	{
		    		sCompany = mContext.getString(R.string.label_contact_company) + ", " + sCompany;
		    		text.add(sCompany);
		    	}

		    	columnIndex = 78;
		       	String sJobTitle = cursor.getString(columnIndex); 

		       	if(sJobTitle != null && sJobTitle.length() > 0)
		       	{
		       		sJobTitle = mContext.getString(R.string.label_contact_jobtitle) + ", " + sJobTitle;
		       		text.add(sJobTitle);
		       	}  
		    	
				// Get the department
		    	columnIndex = 138;
		       	String sDepartment = cursor.getString(columnIndex); 

		       	if(sDepartment != null && sDepartment.length() > 0)
		       	{
		       		sDepartment = mContext.getString(R.string.label_contact_department) + ", " + sDepartment;
		       		text.add(sDepartment);
		       	}

				// The categories
				columnIndex = 127;
				String sCategories = cursor.getString(columnIndex); 
				
				if(sCategories != null && sCategories.length() > 0)
				{
					// Leading and trailing separators are stripped before the inner ones become
					// commas. For example, ";Work;Home;" becomes "Work, Home" rather than ", Work,
					// Home, ".
					while(sCategories.startsWith(";"))
					{
						sCategories = sCategories.substring(1);
					}
					
					while(sCategories.endsWith(";"))
					{
						sCategories = sCategories.substring(0, sCategories.length()-1);
					}
		
					// Replace the semicolons with commas and spaces
					sCategories = sCategories.replace(";", ", ");
					
					sCategories = mContext.getString(R.string.categories) + ", " + sCategories;
		    		text.add(sCategories);
				}
	       	
		       	// Get the email addresses
		       	int nField;
		       	// Emails 1–3, phones 1–10, URLs 1–3, user fields 1–9, IMs 1–3 and addresses 1–3
		       	// are read in that order. Each non-empty value becomes one "label, value" entry.
		       	for(int nEmailIndex = 1; nEmailIndex <= 3; nEmailIndex++)
		       	{
		       		// Check if we have an email address
			       	nField = CL_Tables.ClxContacts.getEmailValueCol(nEmailIndex);
					
			       	sEmail = cursor.getString(nField);
			       	
					if(sEmail != null && sEmail.length() > 0)
					{
						sEmail = mContext.getString(R.string.label_contact_email) + ", " + sEmail;
			    		text.add(sEmail);
					}
		       	}

		       	// Get the phone numbers
		       	for(int i = 1; i <= 10; i++)
		       	{
		       		// Check if we have a phone number
			       	nField = CL_Tables.ClxContacts.getPhoneValueCol(i);
					
			       	sPhone = cursor.getString(nField);
			       	
					if(sPhone != null && sPhone.length() > 0)
					{
						// There's something in the phone number field so collect that label
						nPhoneColIndex = CL_Tables.ClxContacts.getPhoneLabelCol(i);
						nPhoneType = cursor.getInt(nPhoneColIndex);
						
						// Get the custom label
						nPhoneColIndex = CL_Tables.ClxContacts.getPhoneCustomLabelCol(i);
						String sPhoneLabelCustom = cursor.getString(nPhoneColIndex);
						sPhone = ContactViewActivity.getPhoneLabel(nPhoneType, sPhoneLabelCustom, mContext) + ", " + sPhone;
						
						text.add(sPhone);
					}
		       	}
		       	
				// Get the URL field values
		       	for(int nURLIndex = 1; nURLIndex <= 3; nURLIndex++)
		       	{
		       		// Check if we have an URL
			       	nField = CL_Tables.ClxContacts.getURLURLCol(nURLIndex);
					
			       	sURL = cursor.getString(nField);
			       	
					if(sURL != null && sURL.length() > 0)
					{
						sURL = mContext.getString(R.string.label_contact_url) + ", " + sURL;
			    		text.add(sURL);
					}
		       	}

				columnIndex = 107;
				String sSpouseName = cursor.getString(columnIndex); 

				if(sSpouseName != null && sSpouseName.length() > 0)
				{
					sSpouseName = mContext.getString(R.string.label_contact_spouse) + ", " + sSpouseName;
					text.add(sSpouseName);
				}

		    	columnIndex = 104;
		       	String sChildren = cursor.getString(columnIndex); 

		       	if(sChildren != null && sChildren.length() > 0)
		       	{
		       		sChildren = mContext.getString(R.string.label_contact_children) + ", " + sChildren;
					text.add(sChildren);
		       	}  
		    	
		       	// Get the Birthday
		       	columnIndex = 105;
		       	String sBirthday = cursor.getString(columnIndex);
		       	
		       	if(sBirthday != null && sBirthday.length() > 0)
		       	{
		       		// Birthday and anniversary are stored as strings and converted to a date
		       		// before the long date format is applied.
		       		sBirthday = dateFormat.format(CL_Tables.ClxContacts.convertBirthdayAnniversary(sBirthday));
		       		sBirthday = mContext.getString(R.string.label_contact_birthday) + ", " + sBirthday;
					text.add(sBirthday);
		       	}
		       	
		       	// Get the Anniversary
		       	columnIndex = 106;
		       	String sAnniversary = cursor.getString(columnIndex);
		       	
		       	if(sAnniversary != null && sAnniversary.length() > 0)
		       	{
		       		sAnniversary = dateFormat.format(CL_Tables.ClxContacts.convertBirthdayAnniversary(sAnniversary));
		       		sAnniversary = mContext.getString(R.string.label_contact_anniversary) + ", " + sAnniversary;
					text.add(sAnniversary);
		       	}
		       	
		       	// Get the User areas
		       	for(int nUserFieldNum = 1; nUserFieldNum <= 9; nUserFieldNum++)
		       	{
		       		// Check if we have a value
			       	nField = CL_Tables.ClxContacts.getCustomValueCol(nUserFieldNum);
					
			       	String sUserFieldValue = cursor.getString(nField);
			       	
					if(sUserFieldValue != null && sUserFieldValue.length() > 0)
					{
						// Load the user field labels once
						if(sCustomLabels == null)
						{
							sCustomLabels = ContactViewActivity.getUserLabels();
						}

						String sCustomLabelText = null;
						
						if(sCustomLabels != null)
						{
							// Labels are indexed from zero while fields are numbered from 1. A
							// missing or empty label falls back to the generic user field text
							// with the field number.
							if(nUserFieldNum <= sCustomLabels.length)
							{
								if(nUserFieldNum > 0)
								{
									sCustomLabelText = sCustomLabels[nUserFieldNum - 1];
								}
							}
						}
						
						if(sCustomLabelText == null || (sCustomLabelText.length() == 0))
						{
							sCustomLabelText = Utility.getString(mContext.getString(R.string.user_field), Integer.toString(nUserFieldNum));
						}
						
						sUserFieldValue = sCustomLabelText + ", " + sUserFieldValue;
						text.add(sUserFieldValue);
					}
		       	}
		       	
				// Get the IM addresses
		       	for(int nIMIndex = 1; nIMIndex <= 3; nIMIndex++)
		       	{
		       		// Check if we have an IM address
			       	nField = CL_Tables.ClxContacts.getIMValueCol(nIMIndex);
					
			       	String sIM = cursor.getString(nField);
			       	
					if(sIM != null && sIM.length() > 0)
					{
						// There's something in the IM field so collect that label
						nPhoneColIndex = CL_Tables.ClxContacts.getIMServiceProtocolCol(nIMIndex);
						nPhoneType = cursor.getInt(nPhoneColIndex);
						
						// Get the custom label
						nPhoneColIndex = CL_Tables.ClxContacts.getIMCustomLabelCol(nIMIndex);
						String sIMLabelCustom = cursor.getString(nPhoneColIndex);
						String sIMLabel = ContactViewActivity.getIMChatLabel(nPhoneType, sIMLabelCustom, mContext);
						
						sIM = sIMLabel + ", " + sIM;
						text.add(sIM);
					}
		       	}
		       	
				// The Address table
		       	for(int nAddressIndex = 1; nAddressIndex <= 3; nAddressIndex++)
		       	{
		       		// Check if we have an Address
			       	nField = CL_Tables.ClxContacts.getAddressFreeformAddressCol(nAddressIndex);
					
		       		sAddress = cursor.getString(nField);
		       		
		       		if(sAddress != null && sAddress.length() > 0)
					{
	 					// Get the type 
						nPhoneColIndex = CL_Tables.ClxContacts.getAddressLabelCol(nAddressIndex);
						nPhoneType = cursor.getInt(nPhoneColIndex);
						
						String sAddressLabel = ContactViewActivity.getAddressLabel(nPhoneType, mContext);
						
						// Add it to our list of text
						sAddress = sAddressLabel + ", " + sAddress;
						text.add(sAddress);
					}
		       	}
				
		    	columnIndex = 79;
		       	String sNote = cursor.getString(columnIndex); 

				if(sNote != null && sNote.length() > 0)
				{
					ArrayList<String> textSentences = TTSHelper.splitTextIntoSentences(sNote);
					
					if(textSentences != null && textSentences.size() > 0)
					{
						// Only the first sentence of the note gets the note prefix; the remaining
						// sentences follow as separate entries.
						sNote = mContext.getString(R.string.note) + ", " + textSentences.get(0);
						textSentences.set(0, sNote);
						text.addAll(textSentences);
					}
				}
			}
			
			cursor.close();
		}

		return text;
	}
	
	/************************************************************************************************
	 * getTTSForEvent() Get the event data as sentence strings so they can be spoken 
	 * by a text to speech engine.
	 * 
	 * recordIdEvent			The id of the event to retrieve
	 * recordIdInternalEvent	The id of the internal event to retrieve
	 * 
	 ************************************************************************************************/
	public ArrayList<String> getTTSForEvent(long recordIdEvent, long recordIdInternalEvent)
	{
		ArrayList<String> 			text 				= new ArrayList<String>();
		ClxSimpleDateFormat.getLongDateFormat(mContext);
		ClxSimpleDateFormat.getTimeFormat(mContext, false);
		int							columnIndex 		= 0;

		Cursor cursorInternalEvent = getInternalEvent(recordIdInternalEvent, true);
		boolean bUseInternalEvent = false;
		
		if(cursorInternalEvent != null)
		{
			if(cursorInternalEvent.moveToFirst())
			{
				bUseInternalEvent = true;
			}
		}
		
		Cursor cursorEvent = getEvent(recordIdEvent);
		boolean bUseEvent = false;
		
		if(cursorEvent != null)
		{
			if(cursorEvent.moveToFirst())
			{
				bUseEvent = true;
			}
		}
		
		// Both rows must be present, otherwise the list stays empty. Name, times, completion,
		// categories, linking and location come from the internal event. Time zone, recurrence,
		// alarm, busy status and note come from the event row.
		if(bUseInternalEvent && bUseEvent)
		{
			columnIndex = 11;
			String sEventName = cursorInternalEvent.getString(columnIndex);
	
	       	if(sEventName != null && sEventName.length() > 0)
	       	{
	    		text.add(sEventName);
	       	}
	       	
	       	// Get the date and time
	       	boolean bAllDay = false;
	       	
			if(cursorInternalEvent.getInt(6) == 1)
			{
				bAllDay = true;
			}
		
			long lDateStart = cursorInternalEvent.getLong(4);
			long lDateEnd = cursorInternalEvent.getLong(5);
			boolean bUsePhoneTimezone;
			TimeZone timeZone = null;
			String sTimeZoneID = cursorEvent.getString(14);
			int nTimeZoneFlag = cursorEvent.getInt(54); 

			// In home-time-zone-only mode, the phone's zone is used only for events with time zone
			// flag 1 or 3. Otherwise the global setting decides for every event.
			if(App.usePhoneLocalTimeHomeTZOnly())
			{
				bUsePhoneTimezone = false;
				
				if(nTimeZoneFlag == 1 || nTimeZoneFlag == 3)
				{
					// Time zone flags 1 and 3 use the phone's local time
					bUsePhoneTimezone = true;
				}
			}
			else
			{
				bUsePhoneTimezone = App.usePhoneLocalTime();
			}
			
			if(bAllDay)
			{
				// Use UTC for all day events so the date range doesn't change
				timeZone = TimeZone.getTimeZone("UTC");
			}
			else
			{
				if(bUsePhoneTimezone)
				{
					timeZone = TimeZone.getDefault();
				}
				else
				{
					
					if(sTimeZoneID != null && sTimeZoneID.length() > 0)
					{
						timeZone = TimeZone.getTimeZone(sTimeZoneID);
					}
					else
					{
						// An event with no stored zone id falls back to the phone's zone.
						timeZone = TimeZone.getDefault();
					}
				}
			}

			String sDateTimeString = EventViewActivity.getDateTimeString(mContext, lDateStart, lDateEnd, bAllDay, timeZone, true);
			
			if(sDateTimeString != null && sDateTimeString.length() > 0)
			{
				// Write the date time to the status text
				text.add(sDateTimeString);
				
				// The zone name is spoken only for timed events when the phone zone is not in use.
				// It names the event's stored zone, or the phone's zone if none is stored.
				if(!bAllDay)
				{
					if(!bUsePhoneTimezone)
					{
						if(timeZone != null)
						{
							// Use the daylight saving state in effect at the start date
							String sTimeZone = timeZone.getDisplayName(timeZone.inDaylightTime(new Date(lDateStart)), TimeZone.LONG);

							text.add(sTimeZone);
						}
					}
				}
			}

			String sRecurringData = cursorEvent.getString(11);
	       	
	       	if(sRecurringData != null && (sRecurringData.trim().length() > 0))
	       	{
	       		RecurringHelper recurring = new RecurringHelper(cursorEvent.getString(11), lDateStart);
	
	       		recurring.m_bAllday = bAllDay;
	       		text.add(recurring.getDisplayText(mContext, ", "));
	       	}
	
	    	// Alerts 
			long lMinsBefore = cursorEvent.getLong(6);// EVENT_ALARM_MINUTES
			// -1 means no alarm. The minute count is narrowed to int for the duration text.
			if(lMinsBefore != -1)
			{
				// Create the alarm text from the alarm before value in minutes
				String sAlarmString = Utility.getDuration(mContext, (int)lMinsBefore);

				String sAlarm = mContext.getString(R.string.alarm);

				sAlarm += ", " + sAlarmString;

				text.add(sAlarm);
			}
	       	
	       	// Get the status field
			String sStatus = EventViewActivity.getBusyStatusString(mContext, cursorEvent.getInt(37));
	
			if(sStatus != null && sStatus.trim().length() > 0)
			{
				sStatus = mContext.getString(R.string.field_status) + ", " + sStatus;
				text.add(sStatus);
			}
	
			// Get the status
			long lCompleted = cursorInternalEvent.getLong(18);
		
			// Any nonzero value in column 18 marks the event as completed.
			if(lCompleted != 0)
			{
				text.add(mContext.getString(R.string.task_completed));
			}
		
			// The categories
			String sCategories = cursorInternalEvent.getString(17);
			
			if(sCategories != null && sCategories.length() > 0)
			{
				while(sCategories.startsWith(";"))
				{
					sCategories = sCategories.substring(1);
				}
				
				while(sCategories.endsWith(";"))
				{
					sCategories = sCategories.substring(0, sCategories.length()-1);
				}
	
				// Replace the semicolons with commas and spaces
				sCategories = sCategories.replace(";", ", ");
				
				sCategories = mContext.getString(R.string.categories) + ", " + sCategories;
	    		text.add(sCategories);
			}

			// The Linking info
			String sLinkingInfo = cursorInternalEvent.getString(16);

			if(sLinkingInfo != null && sLinkingInfo.length() > 0)
			{
				while(sLinkingInfo.startsWith(";"))
				{
					sLinkingInfo = sLinkingInfo.substring(1);
				}
				
				while(sLinkingInfo.endsWith(";"))
				{
					sLinkingInfo = sLinkingInfo.substring(0, sLinkingInfo.length()-1);
				}
	
				// Replace the semicolons with commas and spaces
				sLinkingInfo = sLinkingInfo.replace(";", ", ");
				
				sLinkingInfo = mContext.getString(R.string.field_linking_info) + ", " + sLinkingInfo;
	    		text.add(sLinkingInfo);
			}

			// Location
			String sLocation = cursorInternalEvent.getString(13);
			
			if(sLocation != null && sLocation.length() > 0)
			{
				sLocation = mContext.getString(R.string.Location) + ", " + sLocation;
	    		text.add(sLocation);
			}

		    String sNote = cursorEvent.getString(17);
		
			if(sNote != null && sNote.length() > 0)
			{
				ArrayList<String> textSentences = TTSHelper.splitTextIntoSentences(sNote);

				if(textSentences != null && textSentences.size() > 0)
				{
					sNote = mContext.getString(R.string.note) + ", " + textSentences.get(0);
					textSentences.set(0, sNote);
					text.addAll(textSentences);
				}
			}
		}

		// Both cursors are closed on every path, including when only one of them had a row.
		if(cursorInternalEvent != null)
		{
			cursorInternalEvent.close();
		}
		
		if(cursorEvent != null)
		{
			cursorEvent.close();
		}
				
		return text;
	}
	
	/************************************************************************************************
	 * getTTSForTask() Get the task data as sentence strings so they can be spoken 
	 * by a text to speech engine.
	 * 
	 ************************************************************************************************/
	public ArrayList<String> getTTSForTask(long recordId)
	{
		ArrayList<String> 			text 				= new ArrayList<String>();
		ClxSimpleDateFormat 		dateFormat 			= ClxSimpleDateFormat.getLongDateFormat(mContext);
		ClxSimpleDateFormat 		dateNoYearFormat	= ClxSimpleDateFormat.getLongDateNoYearFormat(mContext);
		ClxSimpleDateFormat 		timeFormat 			= ClxSimpleDateFormat.getTimeFormat(mContext, false);
		ClxSimpleDateFormat 		dateFormatUTC 			= ClxSimpleDateFormat.getLongDateFormat(mContext);
		ClxSimpleDateFormat 		dateNoYearFormatUTC	= ClxSimpleDateFormat.getLongDateNoYearFormat(mContext);
		Calendar					date				= Calendar.getInstance();
		// today stays in the local zone. Its year decides whether a date is spoken with or without
		// its year.
		Calendar					today				= Calendar.getInstance();
		int							columnIndex 		= 0;	
		
		// Set the date formatting to UTC
		date.setTimeZone(TimeZone.getTimeZone("UTC"));
		dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		dateNoYearFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

		long lPriorityStyle = CL_Tables.Tasks.getPriorityStyle();
		
		Cursor cursor = getTask(recordId);
		
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				columnIndex = 1;
				String sDescription = cursor.getString(columnIndex);
				
		       	if(sDescription != null && sDescription.length() > 0)
		       	{
		    		text.add(sDescription);
		       	}
		       	
				// Get the start date
				long lStartDate = cursor.getLong(13);
				
				// Get the due date
				long lDueDate = cursor.getLong(4);
				
				// Add the start date if it differs from the due date
				if(lStartDate != lDueDate && lStartDate != 0)
				{
					date.setTimeInMillis(lStartDate);
					
					String sStartDate = null;
					if(date.get(Calendar.YEAR) == today.get(Calendar.YEAR))
					{
						sStartDate = dateNoYearFormatUTC.format(lStartDate);
					}
					else
					{
						sStartDate = dateFormatUTC.format(lStartDate);
					}

					text.add(Utility.getString(mContext.getString(R.string.starts_on), sStartDate));
				}

			   	// Add the due date
				if(lDueDate != 0)
			   	{
					date.setTimeInMillis(lDueDate);
					
					String sDueDate = null;
					if(date.get(Calendar.YEAR) == today.get(Calendar.YEAR))
					{
						sDueDate = dateNoYearFormatUTC.format(lDueDate);
					}
					else
					{
						sDueDate = dateFormatUTC.format(lDueDate);
					}

			   		text.add(Utility.getString(mContext.getString(R.string.due_on), sDueDate));
			   	}
			   	
				// Get the recurring data
				String sRecurringData = cursor.getString(21);
		       	
		       	if(sRecurringData != null && (sRecurringData.trim().length() > 0))
		       	{
		       		// The recurrence is anchored on the due date (column 4) and always treated as
		       		// all-day.
		       		RecurringHelper recurring = new RecurringHelper(cursor.getString(21), cursor.getLong(4));

		       		recurring.m_bAllday = true;
		       		text.add(recurring.getDisplayText(mContext, ", "));
		       	}

				// Get the alarm date and time
				long lAlarmTime = cursor.getLong(8);
				
				if(lAlarmTime != 0)
				{
					date.setTimeInMillis(lAlarmTime);
					
					String sAlarmDate = "";
					if(date.get(Calendar.YEAR) == today.get(Calendar.YEAR))
					{
						sAlarmDate = dateNoYearFormat.format(lAlarmTime);
					}
					else
					{
						sAlarmDate = dateFormat.format(lAlarmTime);
					}
		
					sAlarmDate += " " + timeFormat.format(lAlarmTime);
					
					String sAlarmDateString = mContext.getString(R.string.alarm_at);
					
					// Put both the date and time together
					sAlarmDateString = Utility.getString(sAlarmDateString, sAlarmDate);
					
					text.add(sAlarmDateString);
				}

				// Get the project
		    	columnIndex = 20;
		       	// Column 20 is spoken as the project.
		       	String sCompany = cursor.getString(columnIndex); 

				if(sCompany != null && sCompany.length() > 0)
				{
					text.add(mContext.getString(R.string.field_project) + ", " + sCompany);
				}

				// Get the priority
				String sPriority = "";
				
				// Priority style 2 speaks the text in column 12, and style 1 speaks the number in
				// column 3. Any other style maps 1 to High, 2 to Normal and every other value to
				// Low.
				if(lPriorityStyle == 2)
				{
					sPriority = cursor.getString(12);
				}
				else
				{
					long nPriority = cursor.getInt(3);
					
					if(lPriorityStyle == 1)
					{
						sPriority = Long.toString(nPriority);
					}
					else
					{
						switch((int)nPriority)
						{
							case 1:
								sPriority = mContext.getString(R.string.High);
								break;
							
							case 2:
								sPriority = mContext.getString(R.string.Normal);
								break;
							
							case 3:
							default:
								sPriority = mContext.getString(R.string.Low);
								break;
						}
					}
				}
				
				// Column 12 may be null or empty; in that case no priority sentence is added.
				if(sPriority != null && sPriority.length() > 0)
				{
					sPriority = mContext.getString(R.string.Priority) + ", " + sPriority;
					text.add(sPriority);
				}

				// Get the status value
		    	String sStatus = cursor.getString(10);

				if(sStatus != null && (sStatus.length() > 0))
				{
					// Add the prefix
					sStatus = mContext.getString(R.string.field_status) + ", " + sStatus;
					
					text.add(sStatus);
				}

		    	// The categories
		    	String sCategories = cursor.getString(9);
		    	
				if(sCategories != null && sCategories.length() > 0)
				{
					while(sCategories.startsWith(";"))
					{
						sCategories = sCategories.substring(1);
					}
					
					while(sCategories.endsWith(";"))
					{
						sCategories = sCategories.substring(0, sCategories.length()-1);
					}
		
					// Replace the semicolons with commas and spaces
					sCategories = sCategories.replace(";", ", ");
					
					sCategories = mContext.getString(R.string.categories) + ", " + sCategories;
		    		text.add(sCategories);
				}
				
				// Location
				String sLocation = cursor.getString(7);
				
				if(sLocation != null && sLocation.length() > 0)
				{
					sLocation = mContext.getString(R.string.Location) + ", " + sLocation;
		    		text.add(sLocation);
				}

				// The Linking info
				String sLinkingInfo = cursor.getString(16);
				
				if(sLinkingInfo != null && sLinkingInfo.length() > 0)
				{
					while(sLinkingInfo.startsWith(";"))
					{
						sLinkingInfo = sLinkingInfo.substring(1);
					}
					
					while(sLinkingInfo.endsWith(";"))
					{
						sLinkingInfo = sLinkingInfo.substring(0, sLinkingInfo.length()-1);
					}

					// Replace the semicolons with commas and spaces
					sLinkingInfo = sLinkingInfo.replace(";", ", ");
					
					sLinkingInfo = mContext.getString(R.string.field_linking_info) + ", " + sLinkingInfo;
		    		text.add(sLinkingInfo);
				}
				
		       	// Note
		    	String sNote = cursor.getString(6);
				
				if(sNote != null && sNote.length() > 0)
				{
					ArrayList<String> sNotes = TTSHelper.splitTextIntoSentences(sNote);
					
					if(sNotes != null && sNotes.size() > 0)
					{
						// Only the first sentence of the note gets the note prefix; the remaining
						// sentences follow as separate entries.
						sNote = mContext.getString(R.string.note) + ", " + sNotes.get(0);
						sNotes.set(0, sNote);
						text.addAll(sNotes);
					}
				}
			}

			cursor.close();
		}
		
		return text;
	}	
}
