/*
 * Collects records of six kinds (contacts, events, tasks, memos, expenses and journal entries)
 * from the app database into Record subclasses and orders them for a today list and for one
 * contact's history. getTodayList and getRecordList query cursors and map columns into records
 * through the private loaders. They then set the static sort fields m_lType, m_lSortByOpt and
 * m_bUsePriorityString and call Collections.sort. The base compareTo groups by kind or by
 * timestamp according to m_lType, and each subclass breaks ties on its own fields, switching to
 * the compareToPlanPlus ordering when bIsPlanPlus is set. Because the sort fields are static,
 * every sort follows whichever builder set them last, so each builder sets them immediately before
 * sorting.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Base of every list entry. Subclasses supply getType and refine compareTo only after the base
 * ordering, or its Plan Plus variant, reports a tie, so class-specific fields are compared only
 * between records of the same kind.
 */
public abstract class Record implements Comparable<Record>
{
	/**
	 * Log tag used when getRecordList, getTodayList or the id-based getLinkingInfo catch an
	 * exception.
	 */
	private static final String TAG = "Record";
	
	/**
	 * Sort modes for m_lType. Only TYPE_TODAY changes how compareTo and compareToPlanPlus weigh
	 * the record kind; the other two share one branch.
	 */
	private static final long TYPE_NONE = 0;
	private static final long TYPE_TODAY = 1;
	private static final long TYPE_HISTORY = 2;
	
	/**
	 * Starts as TYPE_NONE. getTodayList sets it to TYPE_TODAY and getRecordList to TYPE_HISTORY.
	 */
	private static long m_lType = TYPE_NONE;
	/**
	 * Local midnight of the day getTodayList runs, passed through Utility.DateToGMT. Tasks due
	 * before it are flagged overdue, and it anchors the two-day window used for task selection.
	 */
	private static long m_lStartDayUTC = 0;
	/**
	 * Task tie-break mode read by Task.compareTo: 0 name, 1 priority, 3 alarm time, 4 status, 5
	 * start date, 6 percent complete, 7 project, and any other value due time. getTodayList loads
	 * it from the todaySortOption preference; getRecordList forces 0.
	 */
	private static long m_lSortByOpt = 0;
	/**
	 * When true, task priorities are compared as letter-plus-number strings through
	 * compareAlphaFranklingStyle instead of as integers. Both list builders set it from the
	 * priority style just before sorting.
	 */
	private static boolean m_bUsePriorityString = false;

	/**
	 * Header strings that initialize refreshes from the current date.
	 */
	public static String m_sDayOfWeek;
	public static String m_sDay;
	public static String m_sYearMonth;
	/**
	 * Set by getTodayList; true when the today list spans more than one day.
	 */
	public static boolean m_bShowDate = false;
	
	/**
	 * Date and time formatters that getInternalEvents and getTasks use to fill sDateTime.
	 * getRecordList assigns them before calling those loaders, which depend on that order.
	 */
	private static ClxSimpleDateFormat m_dtFormat;
	private static ClxSimpleDateFormat m_dtFormatTime;	
	
	public long m_lID = 0;
	public boolean bPrivate = false;
	public String sCategory = null;

	public String sContacts = null;
	public String sContactIds = null;
	public int iColor = 0;
	
	/**
	 * Direction flag read by compareTo from the left-hand record only. getRecordList sets it true
	 * on every record, so history lists run newest first; getTodayList leaves it false.
	 */
	public boolean m_bLatestFirst = false;
	public long modifiedTime = 0;
	public String sName = null;
	public String sLocation = null;
	public String sDateTime = "";
	/**
	 * Primary sort key in the base compareTo. Loaders set it from the start, due, created,
	 * modified or entry time depending on kind, while events and tasks built by getTodayList keep
	 * 0.
	 */
	public long lTimestamp;
	/**
	 * Switches compareTo to the compareToPlanPlus ordering. Each loader copies App.isPlanPlus into
	 * it.
	 */
	public boolean bIsPlanPlus = false;
	
	/**
	 * Localized label for this record's own kind.
	 */
	public String getTypeString(Context context)
	{
		return getTypeString(context, getType());
	}
	/**
	 * Maps a kind code to a localized label. Code 8 has no Record subclass in this class, and any
	 * unlisted code, such as 5, yields an empty string.
	 */
	public static String getTypeString(Context context, int iType)
	{
		String sReturn = "";
		
		switch ( iType )
		{
		case 1:
			sReturn = context.getString(R.string.contact);
			break;
		case 2:
			sReturn = context.getString(R.string.Event);
			break;
		case 3:
			sReturn = context.getString(R.string.Task);
			break;
		case 4:
			sReturn = context.getString(R.string.note);
			break;
		case 6:
			sReturn = context.getString(R.string.expense);
			break;
		case 7:
			sReturn = context.getString(R.string.app_name_Journal);
			break;
		case 8:
			sReturn = context.getString(R.string.Category);
			break;
		}
		
		return sReturn;
	}
	
	/**
	 * Picks the drawable id for this record's kind, taking the new-interface variant when
	 * App.useNewInterface reports it. Kinds without a case return 0.
	 */
	public int getIcon(Context context)
	{
		int iReturn = 0;
		
		switch ( getType() )
		{
		case 1:
			iReturn = App.useNewInterface(context) ? R.drawable.settings_contacts_newinterface : R.drawable.settings_contacts;
			break;
		case 2:
			iReturn = App.useNewInterface(context) ? R.drawable.settings_calendar_newinterface : R.drawable.settings_calendar;
			break;
		case 3:
			iReturn = App.useNewInterface(context) ? R.drawable.settings_tasks_newinterface : R.drawable.settings_tasks;
			break;
		case 4:
			iReturn = App.useNewInterface(context) ? R.drawable.settings_notepad_newinterface : R.drawable.settings_notepad;
			break;
		case 6:
			iReturn = App.useNewInterface(context) ? R.drawable.settings_expense_newinterface : R.drawable.settings_expense;
			break;
		case 7:
			iReturn = App.useNewInterface(context) ? R.drawable.settings_journal_newinterface : R.drawable.settings_journal;
			break;
		}
		
		return iReturn;
	}
	/**
	 * Rank used to group kinds in sorts: events 1, tasks 2, contacts 3, memos 4, expenses 5,
	 * journal entries 6, and -1 for any other code. Each subclass has its own rank, so equal ranks
	 * mean both records share a class, which is what lets subclass compareTo methods cast their
	 * argument after a base tie.
	 */
	private int getTypeOrder()
	{
		int iReturn = -1;
		
		switch ( getType() )
		{
		case 1:
			iReturn = 3;
			break;
		case 2:
			iReturn = 1;
			break;
		case 3:
			iReturn = 2;
			break;
		case 4:
			iReturn = 4;
			break;
		case 6:
			iReturn = 5;
			break;
		case 7:
			iReturn = 6;
			break;
		}	
		
		return iReturn;
	}

	public abstract int getType();

	public static class Contact extends Record
	{
		public String sCompany = null;
		public String sEmail = null;
		public String sPhone = null;
		public String sPhoneFormatted = null;
		public String sPicture = null;
		public Drawable picture = null;
		
		public Contact()
		{
			
		}
		public int getType() { return 1; }
		
		/**
		 * Falls back to locale-aware name order only when the base ordering ties. Null names
		 * compare as empty strings, and the collator result is clamped to -1, 0 or 1.
		 */
		@Override
		public int compareTo(Record arg0)
		{
			int iReturn = 0;
			
			iReturn = super.compareTo(arg0);
			if ( iReturn == 0 )
			{
				Contact contact = (Contact)arg0;

				String sName = this.sName;
				String sNameOther = contact.sName;
				if ( sName == null )
					sName = "";
				if ( sNameOther == null )
					sNameOther = "";
				
				iReturn = Collator.getInstance().compare(sName, sNameOther);
				if ( iReturn < 0 )
					iReturn = -1;
				else if ( iReturn > 0 )
					iReturn = 1;			
			}
			return iReturn;
		}
	}
	public static class Journal extends Record
	{
		public String sType;
		
		public Journal()
		{
			
		}
		public int getType() { return 7; }
		
		/**
		 * After a base tie, orders by timestamp (newest first when m_bLatestFirst is set), then by
		 * type label, then by name. Each text comparison uses the default Collator with null
		 * treated as empty.
		 */
		@Override
		public int compareTo(Record arg0)
		{
			int iReturn = 0;
			
			iReturn = super.compareTo(arg0);
			if ( iReturn == 0 )
			{
				Journal journal = (Journal)arg0;
				
				long lTimestamp = this.lTimestamp;
				long lTimestampOther = journal.lTimestamp;
				
				if ( m_bLatestFirst )
				{
					if ( lTimestamp < lTimestampOther )
						iReturn = 1;
					else if ( lTimestamp > lTimestampOther )
						iReturn = -1;
				}
				else
				{
					if ( lTimestamp < lTimestampOther )
						iReturn = -1;
					else if ( lTimestamp > lTimestampOther )
						iReturn = 1;
				}
				
				if ( iReturn == 0 )
				{
					String sType = this.sType;
					String sTypeOther = journal.sType;
					
					if ( sType == null )
						sType = "";
					if ( sTypeOther == null )
						sTypeOther = "";
					
					iReturn = Collator.getInstance().compare(sType, sTypeOther);
					if ( iReturn < 0 )
						iReturn = -1;
					else if ( iReturn > 0 )
						iReturn = 1;
				}

				if ( iReturn == 0 )
				{
					String sName = this.sName;
					String sNameOther = journal.sName;
					if ( sName == null )
						sName = "";
					if ( sNameOther == null )
						sNameOther = "";
					
					iReturn = Collator.getInstance().compare(sName, sNameOther);
					if ( iReturn < 0 )
						iReturn = -1;
					else if ( iReturn > 0 )
						iReturn = 1;			
				}
			}
			return iReturn;
		}
	}
	/**
	 * Expense entry. sType holds the expense type name, which getExpenses also copies into sName.
	 */
	public static class Expense extends Record
	{
		public String sType;
		public long lAmount = 0;
		
		public Expense()
		{
			
		}
		public int getType() { return 6; }
		
		/**
		 * After a base tie, orders by timestamp in the direction set by m_bLatestFirst, then by
		 * type name, then by lAmount ascending. For example, two same-time expenses of the same
		 * type with amounts 2500 and 900 put 900 first.
		 */
		@Override
		public int compareTo(Record arg0)
		{
			int iReturn = 0;
			
			iReturn = super.compareTo(arg0);
			if ( iReturn == 0 )
			{
				Expense expense = (Expense)arg0;
				
				long lTimestamp = this.lTimestamp;
				long lTimestampOther = expense.lTimestamp;
				
				if ( m_bLatestFirst )
				{
					if ( lTimestamp < lTimestampOther )
						iReturn = 1;
					else if ( lTimestamp > lTimestampOther )
						iReturn = -1;
				}
				else
				{
					if ( lTimestamp < lTimestampOther )
						iReturn = -1;
					else if ( lTimestamp > lTimestampOther )
						iReturn = 1;
				}
				
				if ( iReturn == 0 )
				{
					String sType = this.sType;
					String sTypeOther = expense.sType;
					
					if ( sType == null )
						sType = "";
					if ( sTypeOther == null )
						sTypeOther = "";
					
					iReturn = Collator.getInstance().compare(sType, sTypeOther);
					if ( iReturn < 0 )
						iReturn = -1;
					else if ( iReturn > 0 )
						iReturn = 1;
				}

				if ( iReturn == 0 )
				{
					long lAmount = this.lAmount;
					long lAmountOther = expense.lAmount;
				
					if ( lAmount < lAmountOther )
						iReturn = -1;
					else if ( lAmount > lAmountOther )
						iReturn = 1;
				}
			}
			return iReturn;
		}
	}
	public static class Memo extends Record
	{
		public Memo()
		{
			
		}
		public int getType() { return 4; }
	
		/**
		 * Memos that tie in the base ordering fall back to collator order of sName, with null
		 * compared as empty.
		 */
		@Override
		public int compareTo(Record arg0)
		{
			int iReturn = 0;
			
			iReturn = super.compareTo(arg0);
			if ( iReturn == 0 )
			{
				Memo memo = (Memo)arg0;

				String sName = this.sName;
				String sNameOther = memo.sName;
				if ( sName == null )
					sName = "";
				if ( sNameOther == null )
					sNameOther = "";
				
				iReturn = Collator.getInstance().compare(sName, sNameOther);
				if ( iReturn < 0 )
					iReturn = -1;
				else if ( iReturn > 0 )
					iReturn = 1;			
			}
			return iReturn;
		}
	}
	/**
	 * Task entry. lDueTime, lStartTime and lAlarmTime are normalized by
	 * Utility.verifyUntimedDateInUTC when loaded, and the loader sets bOverdue.
	 */
	public static class Task extends Record
	{
		public long lDueTime = 0;
		public int iPriority = 0;
		public String sPriority = null;
		public boolean bOverdue = false;
		public boolean bCompleted = false;
		public String sStatus = null;
		public int iPercentComplete = 0;
		public boolean bRecurring = false;
		public boolean bAlarmed = false;
		public long lStartTime = 0;
		public long lAlarmTime = 0;
		public String sRelativeDate = null;
		public String sProject = null;
		
		public Task()
		{
			
		}
		public int getType() { return 3; }
	
		/**
		 * Computes the due-time order and one partial result per optional key up front;
		 * m_lSortByOpt then decides which result wins and in what fallback order. Plan Plus tasks
		 * skip all of this and use compareToPlanPlus.
		 */
		@Override
		public int compareTo(Record arg0)
		{
			int iReturn = 0;
			
			if ( bIsPlanPlus )
				return compareToPlanPlus(arg0);
			
			iReturn = super.compareTo(arg0);
			if ( iReturn == 0 )
			{
				Task task = (Task)arg0;
				
				long lTime = this.lDueTime;
				long lTimeOther = task.lDueTime;
				
				long lStartTime = this.lStartTime;
				long lStartTimeOther = task.lStartTime;
				
				Collator CC = Collator.getInstance();
				
				// Non-overdue tasks show up before overdue tasks when sorting by due date/priority/percent complete/etc
				if ( this.bOverdue )
					lTime += 0x8000000000000000L;
				if ( task.bOverdue )
					lTimeOther += 0x8000000000000000L;
					
				// From here iReturn holds the due-time order. Several sort modes keep it as a
				// fallback, and modes 0 and 6 leave it in place when their own key ties.
				if ( m_bLatestFirst )
				{
					if ( lTime < lTimeOther )
						iReturn = 1;
					else if ( lTime > lTimeOther )
						iReturn = -1;
				}
				else
				{
					if ( lTime < lTimeOther )
						iReturn = -1;
					else if ( lTime > lTimeOther )
						iReturn = 1;
				}
				
				// compare names second
				String sName = this.sName;
				String sNameOther = task.sName;
				if ( sName == null )
					sName = "";
				if ( sNameOther == null )
					sNameOther = "";				
				
				int iName = CC.compare(sName, sNameOther);
				if ( iName < 0 )
					iName = -1;
				else if (iName > 0)
					iName = 1;
				
				// Compare start date third
				int iCompareStartDates;
				if ( lStartTime < lStartTimeOther )
					iCompareStartDates = -1;
				else if ( lStartTime > lStartTimeOther )
					iCompareStartDates = 1;
				else
					iCompareStartDates = 0;

				// Compare alarmed time 4th
				int iCompareAlarmedDates;
				long lAlarmTime = this.lAlarmTime;
				long lAlarmTimeOther = task.lAlarmTime;
				if ( lAlarmTime < lAlarmTimeOther )
					iCompareAlarmedDates = -1;
				else if ( lAlarmTime > lAlarmTimeOther )
					iCompareAlarmedDates = 1;
				else
					iCompareAlarmedDates = 0;
				
				// Compare percent completed 5th
				int iCompletedCompare;
				int iPercentComplete = this.iPercentComplete;
				int iPercentCompleteOther = task.iPercentComplete;
				if ( iPercentComplete < iPercentCompleteOther )
					iCompletedCompare = -1;
				else if ( iPercentComplete > iPercentCompleteOther )
					iCompletedCompare = 1;
				else
					iCompletedCompare = 0;
				
				// compare status 6th
				int iStatus = 0;
				String sStatus = this.sStatus;
				String sStatusOther = task.sStatus;
				if ( sStatus == null )
					sStatus = "";
				if ( sStatusOther == null )
					sStatusOther = "";
				iStatus = CC.compare(sStatus, sStatusOther);
				if ( iStatus < 0 )
					iStatus = -1;
				else if ( iStatus > 0 )
					iStatus = 1;
				
				// compare project 7th
				int iProject = 0;
				String sProject = this.sProject;
				String sProjectOther = task.sProject;
				if ( sProject == null )
					sProject = "";
				if ( sProjectOther == null )
					sProjectOther = "";
				iProject = CC.compare(sProject, sProjectOther);
				if ( iProject < 0 )
					iProject = -1;
				else if ( iProject > 0 )
					iProject = 1;
				
				// compare priority 8th
				int iPriorityCompare = 0;
				if ( m_bUsePriorityString )
					iPriorityCompare = compareAlphaFranklingStyle(sPriority, task.sPriority);
				else
				{
					int iPriority = this.iPriority;
					int iPriorityOther = task.iPriority;
					if ( iPriority < iPriorityOther )
						iPriorityCompare = -1;
					else if ( iPriority > iPriorityOther )
						iPriorityCompare = 1;
				}
				
				// Mode 0 compares name first, then priority, and keeps the due-time result only if
				// both tie. For example, "Call" against "Buy" collates to 1, so "Call" sorts after
				// "Buy" whatever their due dates.
				if ( m_lSortByOpt == 0 )
				{
					if ( iName == 0 )
						iName = iPriorityCompare;
					if ( iName != 0 )
						iReturn = iName;
				}
				else if ( m_lSortByOpt == 1 )
				{
					// Mode 1 compares priority first, falls back to the due-time result, then to
					// the name.
					if ( iPriorityCompare == 0 )
						iPriorityCompare = iReturn;
					if ( iPriorityCompare != 0 )
						iReturn = iPriorityCompare;
					else
						iReturn = iName;
				}
				else if ( m_lSortByOpt == 5 ) // start date
				{
					// Mode 5 compares start date, then priority, then name; the due-time result is
					// discarded.
					if ( iCompareStartDates == 0 )
						iCompareStartDates = iPriorityCompare;
					if ( iCompareStartDates != 0 )
						iReturn = iCompareStartDates;
					else
						iReturn = iName; 
				}
				else if ( m_lSortByOpt == 3 ) // alarmed time
				{
					// Mode 3 compares alarm time, then priority; a full tie returns 0 even when
					// names differ.
					if ( iCompareAlarmedDates != 0 )
						iReturn = iCompareAlarmedDates;
					else
						iReturn = iPriorityCompare; 
				}
				else if ( m_lSortByOpt == 6 ) // percent completed
				{
					// Mode 6 compares percent complete ascending and keeps the due-time result on
					// a tie.
					if ( iCompletedCompare != 0 )
						iReturn = iCompletedCompare;
				}
				else if ( m_lSortByOpt == 4 ) // status
				{
					// Mode 4 compares status text, then priority.
					if ( iStatus != 0 )
						iReturn = iStatus;
					else
						iReturn = iPriorityCompare;
				}
				else if ( m_lSortByOpt == 7 ) // project
				{
					// Mode 7 compares project, then due time, then name.
					if ( iProject == 0 )
						iProject = iReturn;
					if ( iProject == 0 )
						iReturn = iName;
					else
						iReturn = iProject; 
				}
				else
				{
					// Any other mode compares due time, then priority, then name.
					if ( iReturn == 0 )
						iReturn = iPriorityCompare;
					if ( iReturn == 0 )
						iReturn = iName;
				}
			}
			
			return iReturn;
		}
		/**
		 * Plan Plus ordering after the base compareToPlanPlus ties: open tasks before completed
		 * ones, then priority via compareAlphaFranklingStyle, then dated tasks before undated
		 * ones, then later due dates first, then more recently modified first, then name. Each
		 * step returns as soon as it decides.
		 */
		@Override
		public int compareToPlanPlus(Record arg0)
		{
			int iReturn = super.compareToPlanPlus(arg0);
			if ( iReturn == 0 )
			{
				Task task = (Task)arg0;
				
				// lTime and lStartTime hold the other task's values, not this task's.
				long lTime = task.lDueTime;
				long lStartTime = task.lStartTime;
				
				Collator CC = Collator.getInstance();
				
				if ( this.bCompleted && !task.bCompleted )
					return 1;
				if ( !this.bCompleted && task.bCompleted )
					return -1;
				
				int iPriority = compareAlphaFranklingStyle(this.sPriority, task.sPriority);
				if ( iPriority != 0 )
					return iPriority;
				
				// A due time of 0 means no due date, so such a task sorts after any dated task.
				if ( this.lDueTime == 0 && task.lDueTime != 0)
					return 1;
				if ( this.lDueTime != 0 && task.lDueTime == 0)
					return -1;

				if ( this.lDueTime < lTime )
					return 1;
				else if ( this.lDueTime > lTime )
					return -1;
				
				if ( this.modifiedTime < task.modifiedTime )
					return 1;
				else if ( this.modifiedTime > task.modifiedTime )
					return -1;

				String sName = this.sName;
				String sNameOther = task.sName;
				
				if ( sName == null )
					sName = "";
				if ( sNameOther == null )
					sNameOther = "";				
				
				int iName = CC.compare(sName, sNameOther);
				if ( iName < 0 )
					return -1;
				else if (iName > 0)
					return 1;
			}
			
			return iReturn;
		}
		/**
		 * Compares priority codes made of one leading character and an integer tail, such as "A1"
		 * or "B12". Null or empty codes become "Z99" so they sort after ordinary codes. When both
		 * tails parse, letters are compared first and then numbers, so "A2" precedes "A10", which
		 * plain collation would reverse; otherwise both whole strings go through the default
		 * Collator.
		 */
		public static int compareAlphaFranklingStyle(String a, String b)
		{
			Collator CC = Collator.getInstance();
			String sLetter = null;
			String sLetterOther = null;
			int iValue = 0;
			int iValueOther = 0;		
			boolean bBothNumbered = false;
			int iPos = 0;
			
			if ( Utility.isNullOrEmpty(a) )
				a = "Z99";
			if ( Utility.isNullOrEmpty(b) )
				b = "Z99";
			
			// After the substitution above, a is never empty here, so sLetter is set whenever a
			// tail parses.
			if ( a != null && a.length() > 0 )
			{
				iPos = 1;
				sLetter = a.substring(0, 1);
				String sTail = a.substring(iPos);
				try
				{
					iValue = Integer.parseInt(sTail);
					bBothNumbered = true;
				}
				catch (NumberFormatException e)
				{
					
				}
			}
			if ( b != null && b.length() > 0 )
			{
				iPos = 1;
				sLetterOther = b.substring(0, 1);
				String sTail = b.substring(iPos);
				try
				{
					iValueOther = Integer.parseInt(sTail);
				}
				catch (NumberFormatException e)
				{
					// A tail on either side that is not an integer, for example the empty tail of
					// "A" or the tail of "Ab", turns off the numeric path.
					bBothNumbered = false;
				}
			}
			else
				bBothNumbered = false;
			
			int iReturn = 1;
			if ( bBothNumbered == true )
			{
				// String.compareTo returns the character difference, so "C1" against "A1" gives 2
				// rather than 1; the sorts here only use the sign.
				iReturn = sLetter.compareTo(sLetterOther);
				if ( iReturn == 0 )
				{
					if ( iValue < iValueOther )
						iReturn = -1;
					else if ( iValue > iValueOther )
						iReturn = 1;
				}
			}
			else			
				iReturn = CC.compare(a, b);
			
			return iReturn;
		}
	}
	public static class Event extends Record
	{
		public boolean bAllday = false;
		public long lStartTime = 0;
		public long lEndTime = 0;
		public String sRelativeDate = null;
		public boolean bRecurring = false;
		public boolean bAlarmed = false;
		public boolean bCompleted = false;
		public long lMasterID = 0;
		/**
		 * Starts at 2 until loadRecordFromInternalEvent copies the row's record type. The today
		 * list uses it to find contact ids and to collapse repeated instances.
		 */
		public int iEventType = 2;
		
		public Event()
		{
			
		}
		public int getType() { return 2; }
		
		/**
		 * After a base tie: on the same day all-day events come first whatever the direction, then
		 * start time, then end time (both reversed when m_bLatestFirst is set), then name.
		 */
		@Override
		public int compareTo(Record arg0)
		{
			int iReturn = 0;
			
			iReturn = super.compareTo(arg0);
			if ( iReturn == 0 )
			{
				Event event = (Event)arg0;
				
				long lStartTime = this.lStartTime;
				long lStartTimeOther = event.lStartTime;

				long lEndTime = this.lEndTime;
				long lEndTimeOther = event.lEndTime;
				
				// All day events before timed events on the same day
				if ( EventViewInfo.isOnSameDay(lStartTime, lStartTimeOther) )
				{
					if ( this.bAllday != event.bAllday )
					{
						if ( this.bAllday )
							iReturn = -1;
						else
							iReturn = 1;
					}
				}
				
				// compare start times second
				if ( iReturn == 0 )
				{
					if ( m_bLatestFirst )
					{
						if ( lStartTime < lStartTimeOther )
							iReturn = 1;
						else if ( lStartTime > lStartTimeOther )
							iReturn = -1;						
					}
					else
					{
						if ( lStartTime < lStartTimeOther )
							iReturn = -1;
						else if ( lStartTime > lStartTimeOther )
							iReturn = 1;
					}
				}

				// compare end times third
				if ( iReturn == 0 )
				{
					if ( m_bLatestFirst )
					{
						if ( lEndTime < lEndTimeOther )
							iReturn = 1;
						else if ( lEndTime > lEndTimeOther )
							iReturn = -1;						
					}
					else
					{
						if ( lEndTime < lEndTimeOther )
							iReturn = -1;
						else if ( lEndTime > lEndTimeOther )
							iReturn = 1;
					}
				}
				
				if ( iReturn == 0 )
				{
					String sName = this.sName;
					String sNameOther = event.sName;
					
					if ( sName == null )
						sName = "";
					if ( sNameOther == null )
						sNameOther = "";
					
					iReturn = Collator.getInstance().compare(sName, sNameOther);
					if ( iReturn < 0 )
						iReturn = -1;
					else if (iReturn > 0)
						iReturn = 1;			
				}				
			}

			return iReturn;
		}
	}
	
	/**
	 * Base ordering shared by all kinds. In TYPE_TODAY mode records group by getTypeOrder and then
	 * by lTimestamp; in the other modes the timestamp comes first and the kind only breaks ties.
	 * This record's m_bLatestFirst flips the timestamp direction, and Plan Plus records hand over
	 * to compareToPlanPlus, which Task overrides.
	 */
	public int compareTo(Record arg0)
	{
		int iReturn = 0;
		
		if ( bIsPlanPlus )
			return compareToPlanPlus(arg0);
			
		if ( m_lType == TYPE_TODAY )
		{
			if ( getTypeOrder() < arg0.getTypeOrder() )
				iReturn = -1;
			else if ( getTypeOrder() > arg0.getTypeOrder() )
				iReturn = 1;

			if ( iReturn == 0 )
			{
				long lTime = this.lTimestamp;
				long lTimeOther = arg0.lTimestamp;
				
				if ( m_bLatestFirst )
				{
					if ( lTime < lTimeOther )
						iReturn = 1;
					else if ( lTime > lTimeOther )
						iReturn = -1;
				}
				else
				{
					if ( lTime < lTimeOther )
						iReturn = -1;
					else if ( lTime > lTimeOther )
						iReturn = 1;
				}
			}
		}
		else // TYPE_NONE or TYPE_HISTORY
		{
			long lTime = this.lTimestamp;
			long lTimeOther = arg0.lTimestamp;
			
			if ( m_bLatestFirst )
			{
				if ( lTime < lTimeOther )
					iReturn = 1;
				else if ( lTime > lTimeOther )
					iReturn = -1;
			}
			else
			{
				if ( lTime < lTimeOther )
					iReturn = -1;
				else if ( lTime > lTimeOther )
					iReturn = 1;
			}

			if ( iReturn == 0 )
			{
				if ( getTypeOrder() < arg0.getTypeOrder() )
					iReturn = -1;
				else if ( getTypeOrder() > arg0.getTypeOrder() )
					iReturn = 1;
			}			
		}
		
		return iReturn;
	}
	/**
	 * Plan Plus base ordering. In TYPE_TODAY mode only the kind rank counts, leaving timestamps to
	 * subclass rules; otherwise the timestamp direction follows m_bLatestFirst and equal
	 * timestamps fall back to the kind rank. The early returns yield the same value the
	 * fall-through would.
	 */
	public int compareToPlanPlus(Record arg0)
	{
		int iReturn = 0;
		
		if ( m_lType == TYPE_TODAY )
		{
			if ( getTypeOrder() < arg0.getTypeOrder() )
				iReturn = -1;
			else if ( getTypeOrder() > arg0.getTypeOrder() )
				iReturn = 1;
		}
		else // TYPE_NONE or TYPE_HISTORY
		{
			long lTime = this.lTimestamp;
			long lTimeOther = arg0.lTimestamp;
			
			if ( m_bLatestFirst )
			{
				if ( lTime < lTimeOther )
					iReturn = 1;
				else if ( lTime > lTimeOther )
				{
					iReturn = -1;
					return iReturn;
				}
				else
				{
					if ( getTypeOrder() < arg0.getTypeOrder() )
						iReturn = -1;
					else if ( getTypeOrder() > arg0.getTypeOrder() )
						iReturn = 1;
				}
			}
			else
			{
				if ( lTime < lTimeOther )
					iReturn = -1;
				else if ( lTime > lTimeOther )
				{
					iReturn = 1;
					return iReturn;
				}
				else
				{
					if ( getTypeOrder() < arg0.getTypeOrder() )
						iReturn = -1;
					else if ( getTypeOrder() > arg0.getTypeOrder() )
						iReturn = 1;
				}
			}
		}
		
		return iReturn;
	}
	
	/**
	 * Removes in place the records whose lTimestamp lies outside the inclusive range. The index
	 * steps back after each removal so the element shifted into slot i is still checked.
	 */
	private static void filterDates(ArrayList<Record> recordList, long lStartTime, long lEndTime)
	{
		long lTime;

		for ( int i = 0; i < recordList.size(); i++ )
		{
			lTime = recordList.get(i).lTimestamp;
			if ( lTime < lStartTime || lTime > lEndTime )
			{
				recordList.remove(i);
				i -= 1;
			}
		}
	}
	
	/**
	 * Includes record types 10000 and 10001 by default.
	 */
	public static ArrayList<Record> getRecordList(Context context, long lContactID, long lStartTime, long lEndTime)
	{
		return getRecordList(context, lContactID, lStartTime, lEndTime, true);
	}
	
	/**
	 * Builds one contact's history. It gathers the events, linked contacts, tasks, memos, expenses
	 * and journal entries tied to lContactID, marks them newest first and sorts them in
	 * TYPE_HISTORY mode. On any exception it logs and returns an empty list rather than a partial
	 * one.
	 */
	public static ArrayList<Record> getRecordList(Context context, long lContactID, long lStartTime, long lEndTime, boolean bIncludeQuikFlic)
	{
		ArrayList<Record> recordList = new ArrayList<Record>();
		ArrayList<Long> contactIdList = null;
		Cursor cur = null;
		
		// These formatters must be set before getInternalEvents and getTasks run, because those
		// loaders format sDateTime with them.
		m_dtFormat = ClxSimpleDateFormat.getDateFormat(context);
		m_dtFormatTime = ClxSimpleDateFormat.getTimeFormat(context);
		
		String[] args = new String[1];
		// LIKE pattern that finds the id inside a semicolon-wrapped list. For id 12, "%;12;%"
		// matches ";4;12;9;" but not ";112;", so stored lists need a separator at both ends.
		args[0] = "%;" + Long.toString(lContactID) + ";%";
		
		try
		{
			Calendar calendar = Calendar.getInstance();
			
			// Make sure we are looking at only the whole days
			calendar.setTimeInMillis(lStartTime);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			lStartTime = calendar.getTimeInMillis();

			calendar.setTimeInMillis(lEndTime);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			lEndTime = calendar.getTimeInMillis();

			
			// The internal events table is rebuilt for this range before it is queried.
			App.DB.buildInternalTable(lStartTime, lEndTime);
			
			String[] internalEventArgs = null;
			String sSelection = "(multiContactIds LIKE ?)";
			// Excluding the two types adds two placeholders, which take 10001 and 10000 from
			// listArgs in that order after the contact pattern.
			if ( !bIncludeQuikFlic )
				sSelection += " AND (internal_recordType!=? AND internal_recordType!=?)";
			
			ArrayList<String> listArgs = new ArrayList<String>();
			listArgs.add("%;" + Long.toString(lContactID) + ";%");
			if ( !bIncludeQuikFlic )
			{
				listArgs.add(Integer.toString(10001));
				listArgs.add(Integer.toString(10000));
			}
			internalEventArgs = listArgs.toArray(new String[listArgs.size()]);
			cur = App.DB.getInternalEvents(CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED, sSelection, internalEventArgs, null); 			
			recordList = getInternalEvents(context, cur);
			
			contactIdList = new ArrayList<Long>();
			// Column 134 of the contact row holds a semicolon list of other contact ids; each
			// non-empty id other than "0" becomes a Contact in the result. A non-numeric entry
			// makes Long.parseLong throw, which the outer catch turns into an empty result.
			cur = App.DB.getContact(lContactID);
			String[] ids;
			int iEnd;
			if ( cur != null )
			{
				if ( cur.moveToFirst() )
				{
					ids = Utility.splitString(cur.getString(134), ";");
					iEnd = 0;
					if ( ids != null )
						iEnd = ids.length;
					for ( int i = 0; i < iEnd; i++ )
					{
						if ( ids[i] != null && ids[i].length() > 0 && !ids[i].equals("0") )
							contactIdList.add(Long.parseLong(ids[i]));
					}
				}
				cur.close();
			}
			recordList.addAll(getContacts(contactIdList, context));
			
			// The remaining kinds reuse the same pattern through args; history matches on
			// contactIds instead of multiContactIds. Each loader closes its cursor.
			cur = App.DB.getTasks(CL_Tables.Tasks.TASKS_FIELDS_ALL, "(multiContactIds LIKE ?)", args, ""); 
			recordList.addAll(getTasks(context, cur));

			cur = App.DB.getMemos(CL_Tables.Memos.MEMOS_FIELDS_ALL, "(multiContactIds LIKE ?)", args, ""); 
			recordList.addAll(getMemos(context, cur));

			cur = App.DB.getExpenses(Expenses.EXPENSE_FIELDS_ALL, "(multiContactIds LIKE ?)", args, ""); 
			recordList.addAll(getExpenses(context, cur));
			
			cur = History.getHistory(History.FIELDS_ALL, "(contactIds LIKE ?)", args, ""); 
			recordList.addAll(getHistory(cur, context));
			
			// Sets the flag on every record, because compareTo reads it from whichever record is
			// on the left.
			Iterator<Record> itor = recordList.iterator();
			while ( itor.hasNext() )
			{
				itor.next().m_bLatestFirst = true;
			}
			
			// History mode orders by timestamp first, with task option 0 for ties. The priority
			// style must be set before sorting because Task comparisons read it.
			m_lType = TYPE_HISTORY;
			m_lSortByOpt = 0;
			m_bUsePriorityString = false;
			if ( CL_Tables.Tasks.getPriorityStyle() == 2 )
				m_bUsePriorityString = true;
			
			Collections.sort(recordList);
		} 
		catch (Exception e)
		{
			// Clearing the list means a failure anywhere returns an empty history, never a partly
			// sorted one.
			Log.e(TAG, "getRecordList()", e);
			recordList.clear();
		} 
		
		return recordList;
	}
	
	/**
	 * Returns true as soon as any source links to the contact: a non-empty first entry in column
	 * 134 of the contact row, or at least one row in calendar, tasks, memos, expenses or history
	 * matching the same "%;id;%" pattern. Each later count runs only while nothing has been found.
	 */
	public static boolean hasHistory(Context context, long lContactID)
	{
		boolean bGotHistory = false;
		Cursor cur = null;
		
		String[] args = new String[1];
		args[0] = "%;" + lContactID + ";%";
		
		cur = App.DB.getContact(lContactID);
		if ( cur != null )
		{
			if ( cur.moveToFirst() )
			{
				String[] ids = CL_Tables.listToArray(cur.getString(134), ";");
				if ( ids != null && ids.length > 0 )
				{
					if ( ids[0] != null && ids[0].length() > 0 )
						bGotHistory = true;
				}
			}
			cur.close();
		}
		
		if ( !bGotHistory && App.DB.getRecordCount("calendar", "(multiContactIds LIKE ?)", args) > 0 )
			bGotHistory = true;

		if ( !bGotHistory && App.DB.getRecordCount("tasks", "(multiContactIds LIKE ?)", args) > 0 )
			bGotHistory = true;

		if ( !bGotHistory && App.DB.getRecordCount("memos", "(multiContactIds LIKE ?)", args) > 0 )
			bGotHistory = true;
		
		if ( !bGotHistory && App.DB.getRecordCount("expenses", "(multiContactIds LIKE ?)", args) > 0 )
			bGotHistory = true;

		if ( !bGotHistory && App.DB.getRecordCount("history", "(contactIds LIKE ?)", args) > 0 )
			bGotHistory = true;
		
		return bGotHistory;
	}

	/**
	 * Local midnight today; the context argument is not read.
	 */
	public static Calendar getMinDate(Context context)
	{
		Calendar calendar = Calendar.getInstance();
			
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);		
		
		return calendar;
	}

	/**
	 * Local midnight plus 1 + todayFutureDays days. With the preference at 2 this lands on
	 * midnight three days ahead, the exclusive end of the today range.
	 */
	public static Calendar getMaxDate(Context context)
	{
		int iDays = 1 + (int)App.getPrefLong("todayFutureDays", 0);
			
		Calendar calendar = Calendar.getInstance();
			
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		
		// Future days after today
		calendar.add(Calendar.DAY_OF_MONTH, iDays);
		
		return calendar;
	}

	/**
	 * The overloads fill defaults in turn: private items follow hidePrivate, the events table is
	 * rebuilt, the filter is "*", calendar, tasks and contacts follow their today preferences, and
	 * repeated instances follow todayShowMultipleInstances.
	 */
	public static ArrayList<Record> getTodayList(Context context)
	{
		return getTodayList(context, false);
	}
	public static ArrayList<Record> getTodayList(Context context, boolean bShowAllPrivate)
	{
		return getTodayList(context, bShowAllPrivate, true);
	}
	public static ArrayList<Record> getTodayList(Context context, boolean bShowAllPrivate, boolean bBuildInternalEventsTable)
	{
		return getTodayList(context, bShowAllPrivate, bBuildInternalEventsTable, "*");
	}
	public static ArrayList<Record> getTodayList(Context context, boolean bShowAllPrivate, boolean bBuildInternalEventsTable, String sEventsLikeFilter)
	{
		boolean bShowCalendar = App.getPrefBool("todayShowCalendar", true);
		boolean bShowTasks = App.getPrefBool("todayShowTasks", true);
		boolean bShowContacts = App.getPrefBool("todayShowContacts", true);
		
		return getTodayList(context, bShowAllPrivate, bBuildInternalEventsTable, sEventsLikeFilter, bShowCalendar, bShowTasks, bShowContacts);
	}
	public static ArrayList<Record> getTodayList(Context context, boolean bShowAllPrivate, boolean bBuildInternalEventsTable, String sEventsLikeFilter, boolean bShowCalendar, boolean bShowTasks, boolean bShowContacts)
	{
		return getTodayList(context, bShowAllPrivate, bBuildInternalEventsTable, sEventsLikeFilter, bShowCalendar, bShowTasks, bShowContacts, App.getPrefBool("todayShowMultipleInstances"));
	}
	/**
	 * Builds the today list: events from the internal events table, tasks that pass the
	 * selection-mode filters, then the contacts linked to the kept items, sorted in TYPE_TODAY
	 * mode. It returns null when App.DB is null but an empty list after an exception, so callers
	 * must handle both.
	 */
	public static ArrayList<Record> getTodayList(Context context, boolean bShowAllPrivate, boolean bBuildInternalEventsTable, String sEventsLikeFilter, boolean bShowCalendar, boolean bShowTasks, boolean bShowContacts, boolean bShowMultipleInstances)
	{
		if ( App.DB == null )
			return null;
		
		int iDays;
		Calendar calendar = Calendar.getInstance();
		Calendar calUTC = Calendar.getInstance();

		ArrayList<Record> todayList = new ArrayList<Record>();
		ArrayList<Long> contactIdList = new ArrayList<Long>();
		Cursor cur = null;
		Event event;
		Task task;
		boolean bContinue;
				
		long lSelection;
		long lShowCompleted;
		boolean bShowOverdueEvents;
		boolean bShowAllDayEvents;
		boolean bShowPastEvents;
		boolean bNoDueDateAsToday;
		boolean bHidePrivate;
		long lDateOverdue;
		
		lSelection = App.getPrefLong("todayShowOptions", 0);
		lShowCompleted = App.getPrefLong("todayShowCompleted");
		// Overdue items are shown unless todayShowOverdue holds a value other than 1.
		bShowOverdueEvents = App.getPrefLong("todayShowOverdue", 1) == 1;
		
		// Number of days shown, counting today.
		iDays = 1 + (int)App.getPrefLong("todayFutureDays", 0);
		m_bShowDate = iDays > 1;
		
		bShowAllDayEvents = App.getPrefBool("todayAllDayEvents", true);
		bShowPastEvents = App.getPrefBool("todayPastEvents", false);
		bHidePrivate = App.getPrefLong("hidePrivate", 0) == 1;
		
		bNoDueDateAsToday = App.getPrefLong("taskNoDueDateAsToday", 0) == 1;		
		
		boolean bPP = App.isPlanPlus(context);
		Calendar cal = Calendar.getInstance();
		Calendar calPPPFilter = Calendar.getInstance();
		
		// Show private so is different than "Hide private"
		if ( bShowAllPrivate )
			bHidePrivate = false;
		
		try
		{
			calUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			long lEndTime = 0;
			// lEndTime stays 0 when only today is shown, which means no due-date cap for tasks.
			if ( iDays > 1 )
				lEndTime = getMaxDate(context).getTimeInMillis();
			
			// Only minutes and smaller fields are cleared, so lStartTime is the start of the
			// current hour; at 14:37 it is 14:00. With todayPastEvents it moves back to midnight.
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			long lStartTime = calendar.getTimeInMillis();

			calendar.set(Calendar.HOUR_OF_DAY, 0);
			if ( bShowPastEvents )
				lStartTime = calendar.getTimeInMillis();
			
			long lStartDay = calendar.getTimeInMillis();
			// UTC start of today, used for the overdue flag and the two-day task window below.
			m_lStartDayUTC = Utility.DateToGMT(lStartDay);

			initialize();
			
			// l7days is midnight seven days ahead. The calendar then moves back seven days and
			// forward by iDays, so lEndTimeEvents and lEndTimeTasks both equal midnight after the
			// last shown day, for example tomorrow's midnight when iDays is 1.
			calendar.add(Calendar.DATE, 7);
			long l7days = calendar.getTimeInMillis();

			calendar.add(Calendar.DATE, -7);
			calendar.add(Calendar.DATE, iDays);			
			long lEndTimeEvents = calendar.getTimeInMillis();
			
			long lEndTimeTasks = calendar.getTimeInMillis();
			
			if ( bShowCalendar )
			{
				// Rebuilding is skipped when the caller has already built the table for this
				// range.
				if ( bBuildInternalEventsTable )
					App.DB.buildInternalTable(lStartDay, lEndTimeEvents);
				cur = App.DB.getInternalEvents(sEventsLikeFilter, lStartDay, lEndTimeEvents, !bHidePrivate, lShowCompleted); 
			}
			
			if ( cur != null )
			{
				bContinue = cur.moveToFirst();
				while ( bContinue )
				{
					// loadRecordFromInternalEvent fills the event, so its start and end are
					// already clipped to the row's day before the filters below.
					event = new Event();
					loadRecordFromInternalEvent(event, cur);
					// Column 10 is the record type, the same value loadRecordFromInternalEvent
					// stores in iEventType.
					int iEventType = cur.getInt(10);

					// Save relative date
					ClxSimpleDateFormat DF = new ClxSimpleDateFormat("EEEE");
					ClxSimpleDateFormat FMT = ClxSimpleDateFormat.getDateFormat(context);

					// Relative label: "Today", "Tomorrow" for the day after lStartDay, a full date
					// when the start is past l7days, and otherwise the weekday name from the
					// "EEEE" pattern.
					if ( EventViewInfo.isOnSameDay(lStartDay, event.lStartTime) )
						event.sRelativeDate = context.getString(R.string.Today);
					else if ( EventViewInfo.isOnSameDay((lStartDay + 24 * 60 * 60 * 1000), event.lStartTime) )
						event.sRelativeDate = context.getString(R.string.Tomorrow);
					else if ( event.lStartTime > l7days )
						event.sRelativeDate = FMT.format(event.lStartTime);
					else
						event.sRelativeDate = DF.format(event.lStartTime);
					
					// bContinue doubles as the keep flag here; moveToNext resets it at the bottom
					// of the loop.
					if ( event.bAllday )
					{
						if ( !bShowAllDayEvents )
							bContinue = false;
					}
					else
					{
						// A timed event is dropped when it ends at or before the start of the
						// current hour, or starts at or after the end of the range. At 14:37 an
						// event ending at 14:00 is dropped, while one ending at 14:30 stays.
						if ( event.lEndTime <= lStartTime )
							bContinue = false;
						else if ( event.lStartTime >= lEndTimeTasks )
							bContinue = false;
					}
					
					event.bIsPlanPlus = bPP;
					
					if ( bContinue )
					{
						// Record types 10000 and 10001 carry their contact id in column 1
						if ( iEventType == 10000 || iEventType == 10001 )
							contactIdList.add(cur.getLong(1));
						else if ( iEventType != 10002 )
						{
							// Other types, except 10002, which adds nothing, contribute each
							// non-empty, non-"0" id from their semicolon list of contact ids.
							String sContactIds = event.sContactIds;
							if ( sContactIds != null && sContactIds.length() > 0 )
							{
								String[] ids = Utility.splitString(sContactIds, ";");
								for ( String id : ids )
								{
									if ( id != null && id.length() > 0 && !id.equals("0") )
										contactIdList.add(Long.parseLong(id));
								}
							}
						}
						
						todayList.add(event);
					}
					
					bContinue = cur.moveToNext();
				}
				cur.close();
				cur = null;
			}

			// l2days is two UTC days after the start of today. lDateOverdue ends as the start of
			// today after Utility.verifyUntimedDateInUTC, the cutoff that the overdue-based
			// filters use.
			calUTC.setTimeInMillis(m_lStartDayUTC);
			calUTC.add(Calendar.DATE, 2);
			long l2days = calUTC.getTimeInMillis();
			
			calUTC.add(Calendar.DATE, -2); // this sets the calendar time back to m_lStartDayUTC
			lDateOverdue = calUTC.getTimeInMillis();
			lDateOverdue = Utility.verifyUntimedDateInUTC(m_lStartDayUTC);
			
			// Plan Plus ignores the related preferences: overdue tasks are shown, selection mode
			// is 3, undated tasks are not treated as due today, and lShowCompleted is 0 in the
			// query.
			if ( bPP )
			{
				bShowOverdueEvents = true;
				lSelection = 3;
				bNoDueDateAsToday = false;
				lShowCompleted = 0;
			}
			
			if ( bShowTasks )
				cur = App.DB.getTasks(null, sEventsLikeFilter, "startTimestamp ASC", lShowCompleted, 0, lSelection, !bHidePrivate, null, null, false, false, false, bShowOverdueEvents, bNoDueDateAsToday);

			if ( cur != null )
			{
				String sAllContactIds = "";
				bContinue = cur.moveToFirst();
				while ( bContinue )
				{
					task = new Task();
					// Column layout: 0 id, 1 name, 4 due, 13 start, 8 alarm, 20 project. The time
					// columns are normalized the same way getTasks does.
					task.m_lID = cur.getLong(0);
					task.sName = cur.getString(1);
					
					task.lDueTime = Utility.verifyUntimedDateInUTC(cur.getLong(4));
					task.lStartTime = Utility.verifyUntimedDateInUTC(cur.getLong(13));
					task.lAlarmTime = Utility.verifyUntimedDateInUTC(cur.getLong(8));
					task.sProject = cur.getString(20);

					// Overdue means a nonzero due time before the UTC start of today. A due time
					// of 0 means no due date and is never overdue.
					if ( task.lDueTime > 0 && task.lDueTime < m_lStartDayUTC )
						task.bOverdue = true;
					
					// sRelativeDate stays null when the task is due on or before lStartDay.
					if ( task.lDueTime > lStartDay )
					{
						ClxSimpleDateFormat DF = new ClxSimpleDateFormat("EEEE");
						ClxSimpleDateFormat FMT = ClxSimpleDateFormat.getDateFormat(context);

						if ( EventViewInfo.isOnSameDay(lStartDay, task.lDueTime) )
							task.sRelativeDate = context.getString(R.string.Today);
						else if ( EventViewInfo.isOnSameDay((lStartDay + 24 * 60 * 60 * 1000), task.lDueTime) )
							task.sRelativeDate = context.getString(R.string.Tomorrow);
						else if ( task.lDueTime > l7days )
							task.sRelativeDate = FMT.format(task.lDueTime);
						else
							task.sRelativeDate = DF.format(task.lDueTime);
					}	
					task.iPriority = cur.getInt(3);
					String sPriority = cur.getString(12);
					// The priority symbol is built from the numeric priority and the priority text
					// column; compareAlphaFranklingStyle reads this string.
					task.sPriority = TasksListActivity.getPrioritySymbol(task.iPriority, sPriority);
					task.bCompleted = cur.getInt(5) == 1;
					task.sCategory = cur.getString(9);
					task.bAlarmed = cur.getLong(8) > 0;
					task.bPrivate = cur.getLong(14) == 1;
					task.sContacts = cur.getString(16);
					task.sContactIds = cur.getString(15);
					task.iPercentComplete = cur.getInt(11);
					task.sLocation = cur.getString(7);
					task.modifiedTime = cur.getLong(18);

					// Falls back to column 19 when column 18 is 0, which feeds the Plan Plus
					// recency order.
					if ( task.modifiedTime == 0 )
						task.modifiedTime = cur.getLong(19);
					
					String sTmp = cur.getString(15);
					if ( sTmp != null )
						sAllContactIds = sAllContactIds + sTmp;
					// Column 21 is the recurrence text; any non-blank value other than "-" marks
					// the task recurring.
					sTmp = cur.getString(21);
					if ( sTmp != null )
						sTmp = sTmp.trim();
					if ( sTmp != null && !sTmp.equals("") && !sTmp.equals("-") )
						task.bRecurring = true;
					
					task.sStatus = cur.getString(10);
					task.bIsPlanPlus = bPP;
					
					bContinue = true;
					// Mode 3 keeps tasks due before l2days, which includes undated tasks because
					// their due time is 0, or, for Plan Plus, tasks started by then. It then drops
					// dated overdue tasks when overdue display is off, and undated ones unless
					// they count as due today.
					if ( lSelection == 3 )
					{
						bContinue = task.lDueTime < l2days;
						bContinue = bContinue || App.isPlanPlus(context) && task.lStartTime != 0 && task.lStartTime <= l2days;
						if ( task.lDueTime < lDateOverdue && (!bShowOverdueEvents && task.lDueTime != 0))
							bContinue = false;
						if ( task.lDueTime < lDateOverdue && (!bNoDueDateAsToday && task.lDueTime == 0))
							bContinue = false;
					}
					else if ( lSelection == 2 || lSelection == 7 || lSelection == 8 )
					{
						// Modes 2, 7 and 8 drop a task below the cutoff when overdue display is
						// off or its due time is 0.
						if ( task.lDueTime < lDateOverdue && (!bShowOverdueEvents || task.lDueTime == 0))
							bContinue = false;
					}
					else if ( lSelection == 1 )
					{
						// Mode 1 drops a task due after the cutoff when overdue display is off.
						if ( task.lDueTime > lDateOverdue && (!bShowOverdueEvents || task.lDueTime == 0))
							bContinue = false;
					}
						
					// With more than one day shown, tasks due after getMaxDate are dropped.
					if ( lEndTime != 0 && task.lDueTime > lEndTime )
						bContinue = false; 
					
					// Plan Plus only shows tasks completed today
					if ( bPP && task.bCompleted )
					{
						if ( bPP )
						{
							// Column 44 is compared by local year, month and day against now, so a
							// completed Plan Plus task stays only when that date is today.
							calPPPFilter.setTimeInMillis(cur.getLong(44));
							if ( calPPPFilter.get(Calendar.YEAR) != cal.get(Calendar.YEAR) )
								bContinue = false;
							else if ( calPPPFilter.get(Calendar.MONTH) != cal.get(Calendar.MONTH) )
								bContinue = false;
							else if ( calPPPFilter.get(Calendar.DATE) != cal.get(Calendar.DATE) )
								bContinue = false;
						}
					}
					
					if ( bContinue )
					{
						todayList.add(task);
						
						// Kept tasks add their linked contact ids the same way events do.
						if ( task.sContactIds != null && task.sContactIds.length() > 0 )
						{
							String[] ids = Utility.splitString(task.sContactIds, ";");
							for ( String id : ids )
							{
								if ( id != null && id.length() > 0 && !id.equals("0") )
									contactIdList.add(Long.parseLong(id));
							}
						}
					}
					bContinue = cur.moveToNext();
				}
				cur.close();
				cur = null;
			}

			// Collapses repeated instances and keeps the first in cursor order. An event of type 2
			// is skipped once its lMasterID has been seen; other event types are kept but still
			// record their master id; tasks are unique by m_lID. Only events and tasks are in the
			// list at this point, so nothing else is dropped.
			if ( !bShowMultipleInstances )
			{
				Map<Long, Boolean> mapEventIds = new HashMap<Long, Boolean>();
				Map<Long, Boolean> mapTaskIds = new HashMap<Long, Boolean>();
				ArrayList<Record> todayListFiltered = new ArrayList<Record>();
				
				for ( Iterator<Record> i = todayList.iterator(); i.hasNext(); )
				{
					Record r = i.next();
					
					if ( r instanceof Record.Event )
					{
						if ( mapEventIds.containsKey(((Event)r).lMasterID) && ((Event)r).iEventType == 2 )
							continue;
						
						mapEventIds.put(((Event)r).lMasterID, true);
						todayListFiltered.add(r);
					}
					else if ( r instanceof Record.Task )
					{
						if ( mapTaskIds.containsKey(r.m_lID) )
							continue;
						
						mapTaskIds.put(r.m_lID, true);
						todayListFiltered.add(r);
					}
				}
			
				todayList = todayListFiltered;
			}
			
			// Filter to only unique entries
			Set<Long> uniqueIds = new HashSet<Long>(contactIdList);
			contactIdList.clear();
			if ( bShowContacts )
				contactIdList.addAll(uniqueIds);
			
			todayList.addAll(getContacts(contactIdList, context));
			
			// These statics must be set before sorting because every compareTo call reads them.
			m_lSortByOpt = App.getPrefLong("todaySortOption", 0);
			m_bUsePriorityString = CL_Tables.Tasks.getPriorityStyle() == 2;
			m_lType = TYPE_TODAY;
		    
			// Events and tasks built here keep lTimestamp at 0, so after the kind grouping their
			// order comes entirely from the subclass rules, while contacts order by their created
			// or modified time.
			Collections.sort(todayList);
		} 
		catch (Exception e)
		{
			Log.e(TAG, "getTodayList()", e);
			todayList.clear();
		} 

		return todayList;
	}

	/**
	 * Loads without a context, so the phone label is skipped.
	 */
	private static Contact getContact(long lContactID)
	{
		return getContact(lContactID, null);
	}
	/**
	 * Builds a Contact from its full row, or returns null when no row exists. The timestamp is the
	 * later of the created and modified columns, and the picture is decoded only when its file
	 * exists.
	 */
	private static Contact getContact(long lContactID, Context context)
	{
		Contact contact = null;
		Cursor cur = App.DB.getContact(lContactID);
		int iLabelType;
		String sCustomLabel;
		boolean bPP = App.isPlanPlus(context);
		long lCreatedDateUTC;
		long lModifiedDateUTC;
		
		if ( cur != null )
		{
			if ( cur.moveToFirst() )
			{
				contact = new Contact();
				contact.m_lID = lContactID;
				contact.sName = cur.getString(102);
				contact.sCompany = cur.getString(77);
				contact.sCategory = cur.getString(127);
				contact.bPrivate = cur.getLong(128) == 1;
				contact.sEmail = cur.getString(9);
				contact.sPhone = cur.getString(40);
				
				iLabelType = cur.getInt(30);
				sCustomLabel = context == null ? null : ContactViewActivity.getPhoneLabel(iLabelType, null, context);
				// The formatted phone appends the first character of the phone label; "555 0100"
				// with the label "Work" becomes "555 0100 W".
				if ( sCustomLabel != null && sCustomLabel.length() > 0 && contact.sPhone != null && contact.sPhone.length() > 0 )
					contact.sPhoneFormatted = contact.sPhone + " " + sCustomLabel.substring(0, 1);
				else
					contact.sPhoneFormatted = contact.sPhone;
				
				lCreatedDateUTC = cur.getLong(17);
				lModifiedDateUTC = cur.getLong(18);

				if ( lCreatedDateUTC > lModifiedDateUTC )
					contact.lTimestamp = lCreatedDateUTC;
				else
					contact.lTimestamp = lModifiedDateUTC;					
				
				contact.sPicture = cur.getString(103);
				if ( contact.sPicture != null && contact.sPicture.length() > 0 )
				{
					String sPath = App.getStorageLocationPictures(context, contact.sPicture);
					if ( new File(sPath).exists() )
					{
						if ( App.GetSdkVersion() >= 5 )					
							contact.picture = ClxBitmapDrawable.getBitmapDrawable(context.getResources(), sPath);
						else
							contact.picture = new BitmapDrawable(sPath);
					}
				}
				
				contact.sLocation = cur.getString(62);
				contact.bIsPlanPlus = bPP;
			}
			cur.close();
		}
		
		return contact;
	}

	/**
	 * Loads contacts in the list's order and skips ids that have no row; duplicates are not
	 * removed here.
	 */
	private static ArrayList<Record> getContacts(ArrayList<Long> listContactIds, Context context)
	{
		ArrayList<Record> recordList = new ArrayList<Record>();
		
		for ( int i = 0; i < listContactIds.size(); i++ )
		{
			Contact contact = getContact(listContactIds.get(i), context);
			if ( contact != null )
				recordList.add(contact);
		}
		
		return recordList;
	}
	
	/**
	 * Maps internal event rows into Events, each timestamped by its start time, and closes the
	 * cursor; a null cursor yields an empty list.
	 */
	private static ArrayList<Record> getInternalEvents(Context context, Cursor cur)
	{
		ArrayList<Record> eventList = new ArrayList<Record>();
		boolean bContinue;
		Event event;
		boolean bPP = App.isPlanPlus(context);
	    
	    if ( cur != null )
	    {
			bContinue = cur.moveToFirst();
			while ( bContinue )
			{
				event = new Event();
				
				event.m_lID = cur.getLong(0);
				event.sName = cur.getString(11);
				event.sLocation = cur.getString(13);
				event.lStartTime = cur.getLong(4);
				event.lEndTime = cur.getLong(5);
				event.bAllday = cur.getInt(6) == 1;
				event.bAlarmed = cur.getLong(7) > 0;
				event.bCompleted = cur.getLong(18) == 1;
				// Needs m_dtFormat and m_dtFormatTime set beforehand, as getRecordList does.
				event.sDateTime = m_dtFormat.format(event.lStartTime) + " " + m_dtFormatTime.format(event.lStartTime);

				// Check for recurring events
				String sTmp = cur.getString(14);
				if ( sTmp != null )
					sTmp = sTmp.trim();
				if ( sTmp != null && !sTmp.equals("") && !sTmp.equals("-") )
					event.bRecurring = true;
				
				event.lTimestamp = event.lStartTime;
				event.bIsPlanPlus = bPP;
				eventList.add(event);
			
				bContinue = cur.moveToNext();
			}

			cur.close();			
	    }

	    return eventList;
	}
	
	/**
	 * Maps task rows into Tasks and closes the cursor; a null cursor yields an empty list.
	 */
	private static ArrayList<Record> getTasks(Context context, Cursor cur)
	{
		ArrayList<Record> listTask = new ArrayList<Record>();
		Task task;
		boolean bContinue;
		
		Calendar cal = Calendar.getInstance();
		
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		cal.set(Calendar.HOUR_OF_DAY, 0);

		// Overdue cutoff: local midnight today converted by Utility.DateToGMT, the same base
		// getTodayList uses.
		long lDateOverdue = Utility.DateToGMT(cal.getTimeInMillis());
		boolean bPP = App.isPlanPlus(context);

		if ( cur != null )
		{
			bContinue = cur.moveToFirst();
			while ( bContinue )
			{
				task = new Task();
				task.m_lID = cur.getLong(0);
				task.sName = cur.getString(1);
				
				task.lDueTime = Utility.verifyUntimedDateInUTC(cur.getLong(4));
				task.lStartTime = Utility.verifyUntimedDateInUTC(cur.getLong(13));
				task.lAlarmTime = Utility.verifyUntimedDateInUTC(cur.getLong(8));

				if ( task.lDueTime > 0 && task.lDueTime < lDateOverdue )
					task.bOverdue = true;
				
				task.iPriority = cur.getInt(3);
				String sPriority = cur.getString(12);
				task.sPriority = TasksListActivity.getPrioritySymbol(task.iPriority, sPriority);
				task.bCompleted = cur.getInt(5) == 1;
				task.sCategory = cur.getString(2);
				task.bAlarmed = cur.getLong(8) > 0;
				task.bPrivate = cur.getLong(14) == 1;
				task.iPercentComplete = cur.getInt(11);
				task.sLocation = cur.getString(7);
				task.sStatus = cur.getString(10);
				task.modifiedTime = cur.getLong(18);
				
				if ( task.modifiedTime == 0 )
					task.modifiedTime = cur.getLong(19);
				
				if ( task.lDueTime > 0 )
					task.sDateTime = m_dtFormat.format(task.lDueTime);

				// Check for recurring tasks
				String sTmp = cur.getString(21);
				if ( sTmp != null )
					sTmp = sTmp.trim();
				if ( sTmp != null && !sTmp.equals("") && !sTmp.equals("-") )
					task.bRecurring = true;
				
				long lModified = cur.getLong(18);
				long lCreated = cur.getLong(19);
				// Dated tasks take their due time as timestamp; undated ones take the later of
				// modified and created.
				if ( task.lDueTime > 0 )
					task.lTimestamp = task.lDueTime;
				else if ( lModified > lCreated )
					task.lTimestamp = lModified;
				else
					task.lTimestamp = lCreated;	
				
				task.bIsPlanPlus = bPP;
				listTask.add(task);
				bContinue = cur.moveToNext();
			}

			cur.close();
		}
		
		return listTask;
	}

	/**
	 * Maps memo rows into Memos, timestamped from column 7, and closes the cursor.
	 */
	private static ArrayList<Record> getMemos(Context context, Cursor cur)
	{
		ArrayList<Record> memoList = new ArrayList<Record>();
		boolean bContinue;
		Memo memo;
		boolean bPP = App.isPlanPlus(context);
		
		if ( cur != null )
		{
			bContinue = cur.moveToFirst();
			while ( bContinue )
			{
				memo = new Memo();
				
				memo.m_lID = cur.getLong(0);
				memo.sName = cur.getString(1);
				memo.sCategory = cur.getString(4);
				memo.bPrivate = cur.getLong(5) == 1;
				
				long lModified = cur.getLong(7);
				long lCreated = cur.getLong(7);
				if ( lModified > lCreated )
					memo.lTimestamp = lModified;
				else
					memo.lTimestamp = lCreated;
					
				memo.bIsPlanPlus = bPP;
				memoList.add(memo);
			
				bContinue = cur.moveToNext();
			}

			cur.close();
		}
		
		return memoList;
	}
	
	/**
	 * Maps expense rows into Expenses; the expense type name doubles as sName.
	 */
	private static ArrayList<Record> getExpenses(Context context, Cursor cur)
	{
		ArrayList<Record> expenseList = new ArrayList<Record>();
		boolean bContinue;
		Expense record;
		boolean bPP = App.isPlanPlus(context);
		
		if ( cur != null )
		{
			bContinue = cur.moveToFirst();
			while ( bContinue )
			{
				record = new Expense();
				
				record.m_lID = cur.getLong(Expenses.COL_ID);
				int iType = cur.getInt(Expenses.COL_TYPE);
				record.sType = App.DB.getExpenseTypeName(iType);
				record.lTimestamp = cur.getLong(Expenses.COL_DATETIME);
				record.sName = record.sType;
				
				record.sCategory = cur.getString(Expenses.COL_MULTICATEGORY);
				record.bPrivate = cur.getLong(Expenses.COL_PRIVATE) == 1;
				
				record.sLocation = cur.getString(Expenses.COL_LOCATION);
				
				long lModified = cur.getLong(Expenses.COL_MODIFIED_HH);
				long lCreated = cur.getLong(Expenses.COL_MODIFIED_PC);
				// The modified columns are consulted only when the entry time is 0, and the later
				// of the two wins.
				if ( record.lTimestamp == 0 && lModified > lCreated )
					record.lTimestamp = lModified;
				else if ( record.lTimestamp == 0 )
					record.lTimestamp = lCreated;
					
				record.bIsPlanPlus = bPP;
				expenseList.add(record);
			
				bContinue = cur.moveToNext();
			}

			cur.close();
		}
		
		return expenseList;
	}
	
	/**
	 * Maps history rows into Journal records, taking the type label from History.getType and the
	 * timestamp from the entry.
	 */
	private static ArrayList<Record> getHistory(Cursor cur, Context context)
	{
		ArrayList<Record> historyList = new ArrayList<Record>();
		boolean bContinue;
		Journal record;
		boolean bPP = App.isPlanPlus(context);
		
		if ( cur != null )
		{
			bContinue = cur.moveToFirst();
			while ( bContinue )
			{
				record = new Journal();
				
				record.m_lID = cur.getLong(History.COL_ID);
				int iType = cur.getInt(History.COL_TYPE);
				record.sType = History.getType(context, iType);
				record.lTimestamp = cur.getLong(History.COL_TIMESTAMP);
								
				record.sName = cur.getString(History.COL_SUBJECT);				
				record.sCategory = cur.getString(History.COL_MULTICATEGORY);
				record.bPrivate = cur.getLong(History.COL_PRIVATE) == 1;
				
				record.bIsPlanPlus = bPP;
				historyList.add(record);
			
				bContinue = cur.moveToNext();
			}

			cur.close();
		}
		
		return historyList;
	}
	
	/**
	 * Reads only the five named columns, so indexes follow sPPPFields: 1 phone, 2 email, 4 full
	 * name. Returns null when no row exists or when an exception is logged.
	 */
	private static Contact getLinkingInfo(long lContactId)
	{
		Cursor cur;
		Contact contact = null;
		
		String[] sPPPFields =
		{
			"displayText",
			"phoneValue1",
			"emailValue1",
			"_id",
			"fullName"
		};
		
		try
		{
			cur = App.DB.getContact(lContactId, sPPPFields);
			if ( cur != null )
			{
				if ( cur.moveToFirst() )
				{
					contact = new Contact();
					
					contact.sPhone = cur.getString(1);
					contact.sEmail = cur.getString(2);
					contact.sName = cur.getString(4);
				}
				
				cur.close();				
			}
		}
		catch ( Exception e )
		{
			Log.e(TAG, "getPPPLinkingInfo()", e);
		}
		
		return contact;
	}
	
	/**
	 * Parses a string list of contact names and ids separated by ; into a Contact array
	 */
	public static Contact[] getLinkingInfo(String sContacts, String sContactIds)
	{
		// Pairs names and ids by position. An id other than "0" is looked up, and a blank id falls
		// back to a name-only Contact. For example, "Ann;Bob" with "12;0" gives the record for 12
		// and a bare "Bob". Returns null rather than an empty array when nothing is found or an
		// exception occurs.
		String[] contactNames = null;
		String[] contactIds = null;
		Contact contact = null;
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		Contact[] contactsArray = null;
		
		try
		{
			if ( sContacts != null )
				contactNames = sContacts.split(";");
			if ( sContactIds != null )
				contactIds = sContactIds.split(";");
			// Without an id list, an all-null array of the same length makes every entry
			// name-only.
			if ( contactIds == null && contactNames != null && contactNames.length > 0 )
				contactIds = new String[contactNames.length];
				
			int iEnd = 0;
			if ( contactIds != null )
				iEnd = contactIds.length;
			if ( contactNames != null && contactNames.length > iEnd )
				iEnd = contactNames.length;
					
			for ( int i = 0; i < iEnd; i++ )
			{
				contact = null;
				if ( contactIds != null && contactIds[i] != null && contactIds[i].length() > 0 && !contactIds[i].equals("0") )
				{
					contact = getLinkingInfo(Long.parseLong(contactIds[i]));
					
					// The stored name fills in when the looked-up contact has no name.
					if ( contact.sName == null || contact.sName.length() == 0 )
						contact.sName = contactNames[i];
				}
				else if ( contactNames != null && contactNames[i] != null && contactNames[i].length() > 0 )
				{
					contact = new Contact();
					contact.sName = contactNames[i];
				}
				
				if ( contact != null )
					contacts.add(contact);
			}
			
			if ( contacts.size() > 0 )
				contactsArray = contacts.toArray(new Contact[contacts.size()]);
		}
		catch ( Exception e )
		{
		}
		
		return contactsArray;
	}

	/**
	 * Refreshes the header strings from the current date in the default locale: the upper-cased
	 * short weekday, the unpadded day of month, and the upper-cased "MMM yyyy" text.
	 */
	public static void initialize()
	{
		Calendar c = Calendar.getInstance();

		SimpleDateFormat df = new SimpleDateFormat("EEE");
		m_sDayOfWeek = df.format(c.getTime()).toUpperCase();	
		m_sDay = Integer.toString(c.get(Calendar.DAY_OF_MONTH));

		df = new SimpleDateFormat("MMM yyyy");
		m_sYearMonth = df.format(c.getTime()).toUpperCase();
	}

	/**
	 * Fills an Event from an internal events row. For any other record type it returns false
	 * without reading the cursor; for events it returns true.
	 */
	public static boolean loadRecordFromInternalEvent(Record record, Cursor cursor)
	{
		boolean bReturn = true;
		if ( !(record instanceof Record.Event) )
			return false;
		
		Record.Event event = (Record.Event)record;
        Calendar localDate = Calendar.getInstance();
        
        event.m_lID = cursor.getLong(0);
        event.sName = cursor.getString(11); 
		event.lStartTime = cursor.getLong(4);
		event.lEndTime = cursor.getLong(5);
		event.iColor = cursor.getInt(8);
		event.bAllday = cursor.getInt(6) == 1;
		event.sCategory = cursor.getString(17);
		event.bPrivate = cursor.getLong(15) == 1;
		event.sContacts = cursor.getString(16);
		event.sContactIds = cursor.getString(19);
		event.bCompleted = cursor.getLong(18) == 1;
		event.lMasterID = cursor.getLong(1);
		event.iEventType = cursor.getInt(10); 
		// Column 2 holds the day this row shows. A start outside that day is replaced by
		// EventViewInfo.getDate for the day, and an end outside it by that value plus one calendar
		// day, so a multi-day event appears clipped to each day.
		long lItemDateUTC = cursor.getLong(2);
		
		// Make sure the start/end dates of the returned view for the event are correct
		if ( !EventViewInfo.isOnSameDay(event.lStartTime, lItemDateUTC) )
			event.lStartTime = EventViewInfo.getDate(lItemDateUTC, 0);
		if ( !EventViewInfo.isOnSameDay(event.lEndTime, lItemDateUTC) )
		{
			localDate.setTimeInMillis(EventViewInfo.getDate(lItemDateUTC, 0));
			localDate.add(Calendar.DAY_OF_MONTH, 1);
			
			event.lEndTime = localDate.getTimeInMillis();
		}
		
		// Check if the event has alarm settings
		if ( cursor.getLong(7) > 0 )
			event.bAlarmed = true;

		// Check for recurring events
		String sTmp = cursor.getString(14);
		if ( sTmp != null )
			sTmp = sTmp.trim();
		if ( sTmp != null && !sTmp.equals("") && !sTmp.equals("-") )
			event.bRecurring = true;
		
		event.sLocation = cursor.getString(13);
		
		return bReturn;
	}
}
