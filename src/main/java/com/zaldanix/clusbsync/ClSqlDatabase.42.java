package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ClSqlDatabase
{
	private Context  mContext      = null;

	long mInternalEvents_UpdatedCnt = 0;
	
	protected ContentValues m_cvCopiedEventValues = null;
	protected long          m_lCopiedEventID      = 0;
	protected boolean       m_bCopiedEventCut     = false;
	protected int       m_iInTransaction      = 0;

	public void clearContactNextAction(long lContactID)
	{
	   ContentValues cv = new ContentValues();
	   cv.put("nextActionTextA", "");
	   cv.put("nextActionTextD", "");
	   cv.put("nextActionTextT", "");
	   cv.put("nextActionIDA", 0);
	   cv.put("nextActionIDD", 0);
	   cv.put("nextActionIDT", 0);
	   cv.put("nextActionTimeA", 0L);
	   cv.put("nextActionTimeD", 0L);
	   cv.put("nextActionTimeT", 0L);
	   // An ID of 0 clears the next action on every contact not marked deleted.
	   if (lContactID == 0) {
		   updateContact("clxdeleted=?", new String [] {"0"}, cv);
	   } else {
		   updateContact(lContactID, cv);
	   }
	}

	/**
	 * Passes 0 as the forced task, so no task is forced.
	 */
	public void reorderAlphaPriorityByDate(long taskId, long startTimeStamp, boolean validateOnly)
	{
		reorderAlphaPriorityByDate(taskId, startTimeStamp, validateOnly, 0);
	}
	
	/*
	 * Renumbers the priorities of the open tasks on the specified date that follow
	 * the specified task, so each one is one higher than the one before it.
	 * 
	 * If lTaskID == 0, all tasks on that date are renumbered.
	 * 
	 * The date must be stored at 12:00 UTC; a date of 0 means "Today".
	 */
	public void reorderAlphaPriorityByDate(long lTaskID, long startTimeStamp, boolean validateOnly, long lForceTaskID)
	{
		ArrayList<String> selectionArgs  = new ArrayList<String>();

		// Check for "Today".
		Calendar dateTime = Calendar.getInstance();
		// The timestamp is read in UTC, so a day stored at 12:00 UTC reads as hour 12 whatever the
		// device's zone is.
		dateTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		dateTime.setTimeInMillis(startTimeStamp);
		boolean isToday = startTimeStamp == 0;
		
		// "Today" is 0 so ignore that as well.
		if (startTimeStamp != 0 && 
			dateTime.get(Calendar.HOUR_OF_DAY) != 12) {
			Log.e("ClSqlDatabase", "reorderAlphaPriorityByDate() invalid datetime format: " + startTimeStamp);
			return;
		}
		
		String selection = "";
		// With validateOnly and a real date, every dated task up to and including that day is
		// checked. Undated tasks, stored as 0, are left out. Otherwise only the exact day is
		// matched, and "Today" matches 0.
		if(validateOnly &&
		   isToday == false) {
			// Everything up to and including the date
			selection += "(startTimestamp>? AND startTimestamp<=?)";
			selectionArgs.add("0"); // Everything greater than 0, but not including 0
			selectionArgs.add(Long.toString(startTimeStamp));
		} else {
			if(isToday) {
				selectionArgs.add("0"); // Same test as Today
			} else {
				selectionArgs.add(Long.toString(startTimeStamp));
			}
			selection += "(startTimestamp=?)";
		}

		selection += " AND completed=?";
		selectionArgs.add("0");
		
		String oldPriority = null;
		boolean foundOldPriority = false;
		if(lTaskID != 0) {
		   Cursor cur = getTask(lTaskID);
		   if(cur != null) {
		      if(cur.moveToFirst()) {
		         foundOldPriority = true;
		         oldPriority = cur.getString(12); // priorityString
		      }
		      cur.close();
		   }
		}

		// Sorting by priority keeps each letter's tasks together in rising number order, which the
		// one-by-one renumbering below relies on.
		Cursor cur = getTasks(CL_Tables.Tasks.TASKS_FIELDS_ALL, selection, selectionArgs.toArray(new String[selectionArgs.size()]), getTaskPriorityStringSortField() + " ASC");
		if(cur != null) {
			DejaLink.logCursor("reorderAlphaPriorityByDate()", cur);

			try {
				boolean bForced = false; // Set once a task with the old priority has been reached.
				boolean bTransactionOpen = false;
				if(cur.moveToFirst()) {
					long       lId;
					String     priorityString;
					ContentValues cv;
					boolean       bStarted = false;
					if(foundOldPriority) {
						bStarted = true;
					}
					
					do {
						lId = cur.getLong(0); // ID

						// This only has an effect when the task's stored priority could not be
						// read. Otherwise bStarted is already true and the forced task is never
						// looked for.
						if(bStarted == false &&
						   lTaskID != 0 &&
						   lForceTaskID != 0 &&
						   lId == lForceTaskID) {
							oldPriority = cur.getString(12);
							bStarted = true;
						}

						if(bStarted == false) {
							// With lTaskID == 0 the first row starts the run. Its priority becomes
							// the base and the row itself is never rewritten.
							if(lTaskID == 0 || lId == lTaskID) {
								oldPriority = cur.getString(12);
								bStarted = true;
							}
							
							continue; // Skip up until update is found.						
						}
						
						// When the task's priority was read, rows are skipped until the first one
						// whose priority matches it, ignoring case. Renumbering continues from
						// that row.
						if(foundOldPriority &&
						   bForced == false) {
							// Skip tasks until the old priority is reached.
							if(oldPriority.equalsIgnoreCase(cur.getString(12)) == false) {
								continue;
							}
							
							bForced = true;
						}

						priorityString = cur.getString(12);
						Log.d("ClSqlDatabase", "Task: ID=" + lId + ", Priority=" + priorityString);

						// The modified task keeps the priority it was given. Only the rows after
						// it are shifted, and the base still advances past it.
						if(lTaskID == lId) {
							continue; // Skip the modified task.
						}
						
						FranklinCoveyPriority oldFC = new FranklinCoveyPriority(oldPriority);
						FranklinCoveyPriority fc = new FranklinCoveyPriority(priorityString);
						String prevPriority = oldPriority;
						// The next expected priority is the current base letter with its number
						// plus one, e.g. base "A2" gives "A3". A row reading "A2" or "A5" is
						// rewritten to "A3", a row already at "A3" is left alone, and either way
						// the base moves on to "A3".
						oldPriority = oldFC.Alpha + (oldFC.Number + 1);

						if(oldFC.Result && fc.Result) {
							if(oldFC.Alpha.equalsIgnoreCase(fc.Alpha)) {
								// Rows already holding the expected number are not written, which
								// leaves their modifiedHH unchanged.
								if(fc.Number != oldFC.Number + 1) {
									// The transaction is opened on the first write only, so a pass
									// that finds everything already in sequence opens none.
									if(bTransactionOpen == false) {
										beginTransaction();
										bTransactionOpen = true;
									}
									cv = new ContentValues();
									cv.put("priorityString", oldPriority);
									// modifiedHH is stamped with the current time on every
									// renumbered task.
									cv.put("modifiedHH", System.currentTimeMillis());

									updateTask(lId, cv);
								}
							} else {
								// Here the base was already advanced at the top of this step. For
								// a single task the renumbering ends at the first different
								// letter. For all tasks this row starts the next letter's group
								// and keeps its own number.
								if(lTaskID != 0) {
									// The letter changed, so the single task's group is done.
									break;
								}
								// Just update the old Priority, since the group has changed
								oldPriority = priorityString;
							}
						} else {
							// A priority could not be read, so keep the previous one.
							oldPriority = prevPriority;
						}
					} while(cur.moveToNext());
				}
				
				if (bTransactionOpen) {
				    endTransaction();
				}
			} catch(Exception e) {
				Log.e("ClSqlDatabase", "reorderAlphaPriorityByDate()", e);
			} finally {
				cur.close();
			}
		}
	}
	
	public long getTaskDueDate(long taskRecId)
	{
		long out = 0;
		Cursor cursor = App.DB.getTask(taskRecId);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				out = cursor.getLong(4); // dueTimestamp
			}
			cursor.close();
		}

		return out;
	}

	/**
	 * The stored day is read in UTC and today in the default zone. A date saved at 12:00 UTC
	 * therefore compares as the calendar day it was saved for.
	 */
	public boolean isTaskDateToday(long lDueDate)
	{
		Calendar cal                = Calendar.getInstance();
		Calendar dueDateCal         = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		// Set the date
		dueDateCal.setTimeInMillis(lDueDate);
		
		// Is it today?
		if (dueDateCal.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
			dueDateCal.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
			dueDateCal.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)) {
			return true;
		}

		return false;
	}

	/*
	 * Earlier on the day really doesn't matter, only the date. So make the 
	 * date 12 noon.
	 */
	public long getTaskDueDateForToday()
	{
		long out = 0;

		// The year, month and day are taken in the default zone and set at 12:00:00.000 UTC. The
		// result is today's local calendar day in the same noon-UTC form that
		// reorderAlphaPriorityByDate accepts.
		Calendar cal                = Calendar.getInstance();
		Calendar dueDateCal         = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		dueDateCal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
		dueDateCal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
		dueDateCal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
		dueDateCal.set(Calendar.HOUR_OF_DAY, 12);
		dueDateCal.set(Calendar.MINUTE, 0);
		dueDateCal.set(Calendar.SECOND, 0);
		dueDateCal.set(Calendar.MILLISECOND, 0);
		
		out = dueDateCal.getTimeInMillis();
		
		return out;
	}
	
	public boolean getTaskDueDateForTodayOrEarlier(long lDueDate)
	{
		// Due Date of 0 just means "No Date"
		if (lDueDate == 0) {
			return false;
		}
		
		// Anything at or before today's 12:00 UTC counts. A value later than noon UTC on the same
		// day is treated as in the future.
		long lToday = getTaskDueDateForToday();
		if (lToday == lDueDate) {
			// Exactly today
			return true;
		} else if (lDueDate <= lToday) {
			// Earlier than today
			return true;
		}
		
		// It is in the future, it is not earlier than today.
		return false;
	}
	
	private Context getContext()
	{
		return mContext;
	}

	public static boolean isValuesDifferent(ContentValues cvNew, ContentValues cvOld)
	{
		return false;
	}

	private void onDeleteExpense(long lExpenseID)
	{
	}

	public static class CategoryInfo
	{
		public long      m_lID            = 0;
		public String    m_sName          = null;
		public String    m_sAccountName   = null;
		public String    m_sAccountType   = null;
		public int       m_iColor         = 0;
		public int       m_iSpecialCode   = 0;
		public int       m_iColorIndex    = -1;
		public int       m_iColorBorder   = -1;
		public long      m_lModifiedPC    = 0;
		public long      m_lModifiedHH    = 0;
		public long      m_lCalendarId    = 0;
		public boolean   m_bChecked       = false;
		public boolean   m_bIsContact     = true;
		public boolean   m_bIsCalendar    = true;
		public boolean   m_bIsTask        = true;
		public boolean   m_bIsMemo        = true;
		public boolean   m_bIsExpense     = true;
		public boolean   m_bIsHistory     = true;
		public boolean   m_bPrivate       = false;
		public long      m_lRingtoneID    = 0;
		public String    m_sEventAlarmID  = null;
		public String    m_sTaskAlarmID   = null;
		
		@Override
		public String toString()
		{
			return m_sName;
		}
	}

	public static class ExpenseCurrencyInfo
	{
		public ExpenseCurrencyInfo()
		{
		}
		
		public long      ID            = 0;
		public String    Symbol        = null;
		public int       Digits        = 0;
		public boolean   ReadOnly      = false;
	}

	public static class IdInfo
	{
		public IdInfo(long lAutoId, long lAndroidId, String sAccountName, String sAccountType)
		{
			m_lAutoId        = lAutoId;
			m_lAndroidId     = lAndroidId;
			m_sAccountName   = sAccountName;
			m_sAccountType   = sAccountType;
		}
		
		public long   m_lAutoId          = 0;
		public long   m_lAndroidId       = 0;
		public String m_sAccountName     = null;
		public String m_sAccountType     = null;
	}
	
	public static class LinkingInfo
	{
		public String   m_sMultipleContactNames  = null;
		public String   m_sMultipleContactIds    = null;
		
		public LinkingInfo()
		{
		}
		
		/**
		 * Names and IDs are paired by position, and one leading and one trailing ";" is dropped
		 * from each. The list is as long as the longer input. A side that runs out leaves Name
		 * null or ID 0, e.g. names "A;B" with IDs "5" give (A,5) and (B,0).
		 */
		public static ArrayList<LinkingEntry> getLinkingInfo(String sMultipleContactNames, String sMultipleContactIds)
		{
			ArrayList<LinkingEntry> out = new ArrayList<LinkingEntry>();
			
			if (sMultipleContactNames == null) {
				sMultipleContactNames = "";
			}
			if (sMultipleContactIds == null) {
				sMultipleContactIds = "";
			}
			
			// Make sure the strings are valid
			if (sMultipleContactNames.startsWith(";")) {
				sMultipleContactNames = sMultipleContactNames.substring(1);
			}
			if (sMultipleContactNames.endsWith(";")) {
				sMultipleContactNames = sMultipleContactNames.substring(0, sMultipleContactNames.length() - 1);
			}

			// Make sure the strings are valid
			if (sMultipleContactIds.startsWith(";")) {
				sMultipleContactIds = sMultipleContactIds.substring(1);
			}
			if (sMultipleContactIds.endsWith(";")) {
				sMultipleContactIds = sMultipleContactIds.substring(0, sMultipleContactIds.length() - 1);
			}

			String sContactName = null;
			String sContactId   = null;
			int    iSep         = 0;
			
			// Parse the strings. These
			// strings are semicolon separated
			while (sMultipleContactNames != null || 
				   sMultipleContactIds != null)
			{
				// Init the strings
				sContactName = null;
				sContactId   = null;

				if (sMultipleContactNames != null) {
					iSep = sMultipleContactNames.indexOf(";");
					if (iSep >= 0) {
						sContactName              = sMultipleContactNames.substring(0, iSep);
						sMultipleContactNames     = sMultipleContactNames.substring(iSep + 1, sMultipleContactNames.length());
					} else {
				        sContactName              = sMultipleContactNames;
						sMultipleContactNames     = null;
					}
				}

				if (sMultipleContactIds != null) {
					iSep = sMultipleContactIds.indexOf(";");
					if (iSep >= 0) {
				        sContactId              = sMultipleContactIds.substring(0, iSep);
				        sMultipleContactIds     = sMultipleContactIds.substring(iSep + 1, sMultipleContactIds.length());
					} else {
				        sContactId              = sMultipleContactIds;
						sMultipleContactIds     = null;
					}
				}
				
				if (sContactName != null ||
					sContactId != null) {
					LinkingEntry le = new LinkingEntry();
					
					le.Name = sContactName;

					// Add the ID to the entry
					if (sContactId != null) {
						// An ID that is not a number leaves ID at 0 and the entry is still added.
						if (sContactId.length() > 0) {
							try {
								le.ID = Long.parseLong(sContactId);
							} catch (NumberFormatException e) {
								// Keep the default ID
							}
						}
					}
					
					out.add (le);
				}
			}

			return out;
		}
	}
	
	public static class LinkingEntry
	{
		public String   Name           = null;
		public long     ID             = 0;
	}

	public static class DuplicateRecord
	{
		public int Type                       = 0;
		public ArrayList<Long> DuplicateIds   = null;
	}

	public static class ExpenseMethodInfo
	{
		public ExpenseMethodInfo()
		{
		}
		
		public ExpenseMethodInfo(long id, String name)
		{
			ID = id;
			Name = name;
		}
		
		public long ID             = 0;
		public String Name         = null;
		
	}
	
	public static class ExpenseTypeInfo
	{
		public ExpenseTypeInfo()
		{
		}
		
		public ExpenseTypeInfo(long id, String name)
		{
			ID = id;
			Name = name;
		}
		
		public long ID          = 0;
		public String Name      = null;
	}
	
	public static class QueryInfo
	{
		public QueryInfo()
		{	   	
		}
	   	
	   	public QueryInfo(String sTable, String [] sFields, String sSelection, String [] sSelectionArgs, String sSortOrder)
	   	{
	   		m_sTable = sTable;
	   		m_sFields = sFields;
	   		m_sSelection = sSelection;
	   		m_sSelectionArgs = sSelectionArgs;
	   		m_sSortOrder = sSortOrder;
	   	}
	   	
	   	public QueryInfo(String sTable, String [] sFields, String sSelection, String [] sSelectionArgs, String sSortOrder, boolean bJoinCategory)
	   	{
	   		m_sTable = sTable;
	   		m_sFields = sFields;
	   		m_sSelection = sSelection;
	   		m_sSelectionArgs = sSelectionArgs;
	   		m_sSortOrder = sSortOrder;
	   		m_bJoinCategory = bJoinCategory;
	   	}
	   	
	   	public QueryInfo(String sTable, String [] sFields, String sSelection, String [] sSelectionArgs, String sSortOrder, boolean bJoinCategory, boolean bJoinContacts)
	   	{
	   		m_sTable = sTable;
	   		m_sFields = sFields;
	   		m_sSelection = sSelection;
	   		m_sSelectionArgs = sSelectionArgs;
	   		m_sSortOrder = sSortOrder;
	   		m_bJoinCategory = bJoinCategory;
	   		m_bJoinContacts = bJoinContacts;
	   	}

	   	public QueryInfo(String sTable, String [] sFields, String sSelection, String [] sSelectionArgs, String sSortOrder, boolean bJoinCategory, boolean bJoinContacts, boolean bGroupByGTDStatus)
	   	{
	   		m_sTable = sTable;
	   		m_sFields = sFields;
	   		m_sSelection = sSelection;
	   		m_sSelectionArgs = sSelectionArgs;
	   		m_sSortOrder = sSortOrder;
	   		m_bJoinCategory = bJoinCategory;
	   		m_bJoinContacts = bJoinContacts;
	   		m_bGroupByGTDStatus = bGroupByGTDStatus;
	   	}
	   	
	   	/**
	   	 * With a raw query the table, fields, selection and sort order stay null. Only the
	   	 * arguments are kept.
	   	 */
	   	public QueryInfo(String sRawQuery, String [] sSelectionArgs)
	   	{
	   		m_sRawQuery = sRawQuery;
	   		m_sSelectionArgs = sSelectionArgs;
	   	}
	   	
	   	public String  m_sTable             = null;
	   	public String []    m_sFields       = null;
		public String  m_sSelection         = null;
	   	public String [] m_sSelectionArgs   = null;
		public String  m_sSortOrder         = null;
	   	public boolean m_bJoinCategory      = false;
	   	public boolean m_bJoinContacts      = false;
	   	public String  m_sRawQuery          = null;
	   	public boolean m_bGroupByGTDStatus  = false;
	}

	public static class BuildInternalTableResult
	{
		public BuildInternalTableResult()
		{
		}
	   	
	   	public int m_iTotalRecords        = 0;
	   	public int m_iRecurringRecords    = 0;
	   	public int m_iNonRecurringRecords = 0;
	}
	
	protected static class EncryptDecryptProgress implements DejaLink.GenericProgressCallback
	{
	   public EncryptDecryptProgress()
	   {
		   m_bCanceling    = false;
		   m_iTotalRecords = 0;
		   m_iOnRecord     = 0;
		   m_cBaseCallback = null;
	   }
	   
	   public int m_iTotalRecords = 0;
	   public int m_iOnRecord = 0;
	   public DejaLink.GenericProgressCallback m_cBaseCallback = null;
	   public boolean m_bCanceling = false;

	   /**
	    * Without a base callback this always continues. Once the base returns false, m_bCanceling
	    * stays set for the rest of the run.
	    */
	   @Override
	   public boolean onProgress(String sView, int iCurrent, int iTotal, int iStep)
	   {
		   boolean out = true;
		   
		   if (m_cBaseCallback != null) {
			   out = m_cBaseCallback.onProgress(sView, iCurrent, iTotal, iStep);
		   }

		   if (out == false) {
			   m_bCanceling = true;
		   }
		   
		   return out;
	   }

	   @Override
       public void onComplete()
	   {
		   if (m_cBaseCallback != null) {
			   m_cBaseCallback.onComplete();
		   }
	   }
	}

	protected static class PrefSaveCache
	{
		public PrefSaveCache()
		{
			Name        = null;
			ValueStr    = null; 
		    ValueLong   = null;
		}
		
		/**
		 * Exactly one of ValueStr and ValueLong is set by the value constructors.
		 */
		public PrefSaveCache(String szName, String szValue)
		{
			ValueLong   = null;
			Name        = szName;
			ValueStr    = szValue;
		}

		public PrefSaveCache(String szName, long lValue)
		{
			ValueStr    = null;
			ValueLong   = null;
			Name        = szName;
			ValueLong   = Long.valueOf(lValue);
		}
		
		public String Name;
		public String ValueStr;
		public Long ValueLong;
		
	}

	private interface LoadTemplateListener
	{
		public Object loadField(String sFieldName, int iFieldType, Object oObj);
	}
	
	public class FranklinCoveyPriority
	{
		/**
		 * At least two characters are needed. The first becomes Alpha and the rest must parse as
		 * an integer, e.g. "A12" gives Alpha "A" and Number 12. "A" alone or "AB" leave Result
		 * false.
		 */
		public FranklinCoveyPriority(String szPriority)
		{
			Result         = false;
			Alpha          = null;
			Number         = 0;
			FullPriority   = szPriority;
			
			if (szPriority != null) {
				if (szPriority.length() > 0) {
					if (szPriority.length() >= 2) {
					    Alpha = "" + szPriority.charAt(0);
					    
					    try {
					    	Number = Integer.parseInt(szPriority.substring(1));
					    	Result = true;
					    } catch (NumberFormatException nfe) {
							// Error reading the number. Just keep the result false
					    }
					}
				}
			}
		}
		
		/**
		 * Result is true only for a non-empty letter, and then FullPriority is the letter followed
		 * by the number, e.g. "B" and 3 give "B3".
		 */
		public FranklinCoveyPriority(String szAlpha, int iNum)
		{
			Result         = false;
			Number         = iNum;
			Alpha          = szAlpha;
			FullPriority   = null;
			
			if (szAlpha != null) {
				if (szAlpha.length() > 0) {
					FullPriority = szAlpha + iNum;
					Result = true;
				}
			}
		}
		
		public boolean Result;
		public String Alpha;
		public int Number;
		public String FullPriority;
	}

	public static class PhoneNumbers
	{
		public ArrayList<PhoneNumber> m_listPhoneNumbers = new ArrayList<PhoneNumber>();
		protected int m_iUpdateIndex = 0; // Used to keep from changing the position with multiple updates in a row. That keeps the types sorted.
		
		/**
		 * Reads slots 1 through 10 and keeps only values that are non-blank after trimming. List
		 * positions therefore need not match slot numbers.
		 */
		public void loadFromCursor(Cursor cur)
		{
			m_listPhoneNumbers.clear();

			for (int i = 1; i <= 10; ++i) {
				PhoneNumber pn = new PhoneNumber();
				pn.m_sValue = cur.getString(CL_Tables.ClxContacts.getPhoneValueCol(i));
				pn.m_sCustomLabel = cur.getString(CL_Tables.ClxContacts.getPhoneCustomLabelCol(i));
				pn.m_iLabel = cur.getInt(CL_Tables.ClxContacts.getPhoneLabelCol(i));
				if (pn.m_sValue != null) {
					pn.m_sValue = pn.m_sValue.trim();
					if (pn.m_sValue.length() > 0) {
					    m_listPhoneNumbers.add(pn);
					}
				}
			}
			
			// A fresh load restarts update positioning at the front of the list.
			m_iUpdateIndex = 0;
		}

		public void saveToCursor(ContentValues cv)
		{
			saveToCursor(cv, true);
		}
		
		/**
		 * At most 10 numbers are written to slots 1 and up. With bFillAll the remaining slots are
		 * blanked, so a shorter list overwrites numbers left from before.
		 */
		public void saveToCursor(ContentValues cv, boolean bFillAll)
		{
			int iMax = m_listPhoneNumbers.size();

			if (iMax > 10) {
				iMax = 10;
			}
			
			int i = 0;
			for (i = 0; i < iMax; i++) {
				PhoneNumber pn = m_listPhoneNumbers.get(i);
				
				cv.put(CL_Tables.ClxContacts.getPhoneValue(i + 1),       pn.m_sValue);
				cv.put(CL_Tables.ClxContacts.getPhoneCustomLabel(i + 1), pn.m_sCustomLabel);
				cv.put(CL_Tables.ClxContacts.getPhoneLabel(i + 1), Integer.valueOf(pn.m_iLabel));
			}
			
			// Make sure to clear all remaining numbers
			if (bFillAll == true) {
				if (i <= 10) {
					for (; i < 10; ++i) {
					     cv.put(CL_Tables.ClxContacts.getPhoneValue(i + 1), "");
					     cv.put(CL_Tables.ClxContacts.getPhoneCustomLabel(i + 1), "");
					     cv.put(CL_Tables.ClxContacts.getPhoneLabel(i + 1), 0);
					}
				}
			}
		}
		
		public boolean updatePhone(int iPhoneType, String sValue)
		{
			return updatePhone(iPhoneType, 1, sValue, null);
		}
		
		public boolean updatePhone(int iPhoneType, int iPhoneNumber, String sValue)
		{
			return updatePhone(iPhoneType, iPhoneNumber, sValue, null);
		}
		
		/**
		 * iPhoneNumber is the 1-based occurrence among entries with this label, and values of 0 or
		 * below mean the first. A missing entry is appended only while fewer than 10 exist.
		 */
		public boolean updatePhone(int iPhoneType, int iPhoneNumber, String sValue, String sLabel)
		{
			boolean bFound = false;
			
			if (iPhoneNumber <= 0) {
			    iPhoneNumber = 1;
			}
			
			PhoneNumber pn = null;
			int iCnt = 0;
			int iTotal = m_listPhoneNumbers.size();
			for (int i = 0; i < iTotal; ++i) {
				pn = m_listPhoneNumbers.get(i);
				if (pn.m_iLabel == iPhoneType) {
				    iCnt++;
				}
				
				if (iCnt == iPhoneNumber) {
					bFound = true;
					break;
				}
			}

			if (bFound == false) {
				if (iTotal < 10) {
				    pn = new PhoneNumber();
				    m_listPhoneNumbers.add(pn);
				    bFound = true;
				}
			}
			
			if (bFound == true) {
				pn.m_sValue = sValue;
				pn.m_iLabel = iPhoneType;
				pn.m_sCustomLabel = sLabel;
			}

			// Move the entry to the current update position
			m_listPhoneNumbers.remove(pn);
			if (m_iUpdateIndex < m_listPhoneNumbers.size()) {
				m_listPhoneNumbers.add(m_iUpdateIndex, pn);
			} else {
				m_listPhoneNumbers.add(pn);
			}

			m_iUpdateIndex++;
			
			return bFound;
		}
		
		/**
		 * Returns the iPhoneNumber-th entry with this label, counting from 1, or null when there
		 * are fewer than that.
		 */
		public PhoneNumber getPhone(int iPhoneType, int iPhoneNumber)
		{
			boolean bFound = false;
			
			if (iPhoneNumber <= 0) {
			    iPhoneNumber = 1;
			}
			
			PhoneNumber pn = null;
			int iCnt = 0;
			int iTotal = m_listPhoneNumbers.size();
			for (int i = 0; i < iTotal; ++i) {
				pn = m_listPhoneNumbers.get(i);
				if (pn.m_iLabel == iPhoneType) {
				    iCnt++;
				}
				
				if (iCnt == iPhoneNumber) {
					bFound = true;
					break;
				}
			}

			if (bFound == false) {
				pn = null;
			}
			
			return pn;
		}
	}
	
	public static class PhoneNumber
	{
		public String m_sCustomLabel = null;
		public String m_sValue       = null;
		public int    m_iLabel       = 0;
	}
	
    public ContentValues getCopiedEvent()
	{
		return m_cvCopiedEventValues;
	}
	
    public boolean getCopiedEventCut()
	{
		return m_bCopiedEventCut;
	}
	
    public long getCopiedEventID()
	{
		return m_lCopiedEventID;
	}
	
    /**
     * All three copy fields are reset together, so the ID and cut flag never outlive the copied
     * values.
     */
    public void clearCopiedEventData()
	{
		m_cvCopiedEventValues     = null;
		m_lCopiedEventID          = 0;
		m_bCopiedEventCut         = false;
	}
	
    public boolean createPriorityString()
    {
		return true;
    }

    public long getInternalEvents_UpdatedCnt()
    {
		return mInternalEvents_UpdatedCnt;
    }

    public Cursor getSearchItem(int iType, long lID)
    {
		return null;
    }

    /**
     * The counter is a nesting depth, so any open level counts as being in a transaction.
     */
    public boolean inTransaction()
    {
		return m_iInTransaction > 0;
    }
}
