package com.zaldanix.clusbsync;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.zaldanix.clusbsync.ClSqlDatabase.ExpenseCurrencyInfo;
import com.zaldanix.clusbsync.ClSqlDatabase.ExpenseMethodInfo;
import com.zaldanix.clusbsync.ClSqlDatabase.ExpenseTypeInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Turns parsed voice commands into records, app launches or alarm snoozes, and holds the text
 * parsers for dates, times, durations and amounts that those commands need. Lookup tables for
 * expense types, expense methods and history types are built once per instance and then reused.
 */
public class VoiceHelper {
	public static final String TAG = "VoiceHelper";
	
	private HashMap<String, ExpenseTypeInfo>    m_hashExpenseTypes    = null;
	private HashMap<String, ExpenseMethodInfo>  m_hashExpenseMethods  = null;
	private HashMap<String, HistoryTypeInfo>    m_hashHistoryTypes    = null;
	private ExpenseTypeInfo						m_expenseTypeDefault  = null;

	private Context m_cContext = null;
	
	/**
	 * The context is used for string resources and to start activities. When it is not an
	 * Activity, every launch adds FLAG_ACTIVITY_NEW_TASK.
	 */
	public VoiceHelper(Context cContext) {
		m_cContext = cContext;
	}
	
	/**
	 * Determines if the passed in string is a "command" that can be parsed into a VoiceCommand.
	 *   
	 * @param sCommand A sentence of words instructing the application to do a command.
	 * @return true if it appears to be a command
	 */
	public boolean isCommand(String sCommand) {
		// Only checks whether parsing succeeds. Nothing is inserted or launched here.
		if (VoiceCommand.parse(sCommand) != null) {
			// commands
			return true;
		}
		
		return false;
	}
	
	/**
	 * Joins space separated words into lower camel case, so "american express" becomes
	 * "americanExpress" and "Cash" becomes "cash". Runs of spaces count as one separator. A null
	 * or empty source is returned unchanged.
	 */
	public static String convertToCamelCase(String sSource) {
	    String sCamelString = "";
	    
	    if (sSource != null && sSource.length() != 0) { 
	        int iSpace  = 0;
	        int iNext  = 0;
	        int iLast  = 0;
	        
	        iSpace = sSource.indexOf(" ");
	        while (iSpace >= 0) {
	            String sPart = sSource.substring(iLast, iSpace);
                sPart = sPart.trim();
                // The first word keeps its case here and is lower-cased at the end. Every later
                // word gets an upper case first letter.
                if (sCamelString.length() > 0) {
	                sPart = sPart.substring(0, 1).toUpperCase() + sPart.substring(1);
	            }
	            sCamelString += sPart;
	            
	            // Skip over any multiple spaces
	            iNext = iSpace + 1;
	            for (iNext = iSpace + 1; iNext < sSource.length(); iNext++) {
	                if (sSource.charAt(iNext) != ' ') {
	                    break;
	                }
	            }
	            
	            iLast  = iNext;
	            iSpace = sSource.indexOf(" ", iNext);
	        }
            String sPart = sSource.substring(iLast);
            sPart = sPart.trim();
            sPart = sPart.substring(0, 1).toUpperCase() + sPart.substring(1);
            sCamelString = (sCamelString + sPart).trim();
            
            // Only the first character is lowered, so "Master Card" gives "masterCard".
            sSource = sCamelString.substring(0, 1).toLowerCase() + sCamelString.substring(1);
	    }
	    
	    return sSource;
	}

	/**
	 * Insert a space before each upper case char that follows a char that is not upper case
	 * and lower case every char after the first one. Existing spaces are not copied.
	 * <br><pre>
	 * StarBucks would be Star bucks
	 * bankLoan would be bank loan
	 * </pre>
	 * @param sSource Camel case string to convert to normal spacing
	 * @return The normal spacing string
	 */
    public static String convertCamcelCaseToSpaces(String sSource) {
        String  sSpacedString = "";
        int     iLength = 0;
        
        if (sSource == null || sSource.length() == 0) { 
            return sSource;
        }
        else {
            boolean bUpper = false;
            
            iLength = sSource.length();
            
            bUpper = Character.isUpperCase(sSource.charAt(0));
            sSpacedString = sSource.substring(0, 1);
            
            // A run of capitals is not split and only its first letter keeps its case, so "ABC"
            // gives "Abc".
            for (int i = 1; i < iLength; i++) {
                boolean bThisUpper = Character.isUpperCase(sSource.charAt(i));
                
                if (bUpper == false && bThisUpper == true) {
                    // Current char is upper case and the previous one was not, so insert a space
                    sSpacedString += " ";
                }
                
                // Spaces are dropped but still update bUpper, so "a B" gives "a b" with exactly
                // one space.
                if (sSource.charAt(i) != ' ') {
                    sSpacedString += Character.toLowerCase(sSource.charAt(i));
                }
                bUpper = bThisUpper;
            }
            sSpacedString = sSpacedString.trim();
        }
        
        return sSpacedString;
    }
	
	public boolean processCommand(String sCommand) {
		// An unparseable sentence is ignored and nothing is launched.
		VoiceCommand cvVoiceCommand = VoiceCommand.parse(sCommand);
		
		if (cvVoiceCommand != null) {
			return processCommand(cvVoiceCommand);
		}
		
		return false;
	}
	
	/**
	 * Launches the appropriate application based on the command.
	 * @param cVoiceCommand command to process
	 * @return true if a record was fully and successfully acted upon.
	 */
	public boolean processCommand(VoiceCommand cVoiceCommand) {
		// Action ACTION_ADD adds a record, ACTION_OPEN opens an app, ACTION_READ opens an app for reading aloud and ACTION_SNOOZE snoozes
		// alarms. Any other action does nothing and returns false.
		if (cVoiceCommand.getAction() == VoiceCommand.ACTION_ADD) {
			return processAddCommand(cVoiceCommand);
		}
		else if (cVoiceCommand.getAction() == VoiceCommand.ACTION_OPEN) {
			return processOpenCommand(cVoiceCommand);
		}
		else if (cVoiceCommand.getAction() == VoiceCommand.ACTION_READ) {
			return processReadCommand(cVoiceCommand);
		}
		else if (cVoiceCommand.getAction() == VoiceCommand.ACTION_SNOOZE) {
			return processSnoozeCommand(cVoiceCommand);
		}

		return false;
	}

	/**
	 * Adds a record from the voice command and opens it for editing
	 * @param cVoiceCommand the Add command parsed
	 * @return true if the record was added and opened. false if anything failed
	 */
	public boolean processAddCommand(VoiceCommand cVoiceCommand) {
		boolean bResults = false;
		
		if (cVoiceCommand == null) {
			Log.d(TAG, "processAddCommand() failed, invalid command");
			return false;
		}

		if (App.DB == null) {
			Log.d(TAG, "processAddCommand() failed, no db access");
			return false;
		}
		
		// The type codes are the same ones voiceCommandToValues switches on. There is no type 5,
		// and an unknown type returns false.
		if (cVoiceCommand.getType() == 1) {
			bResults = processAddCommand_Contact(cVoiceCommand);
		}
		else if (cVoiceCommand.getType() == 2) {
			bResults = processAddCommand_Event(cVoiceCommand);
		}
		else if (cVoiceCommand.getType() == 3) {
			bResults = processAddCommand_Task(cVoiceCommand);
		}
		else if (cVoiceCommand.getType() == 4) {
			bResults = processAddCommand_Memo(cVoiceCommand);
		}
		else if (cVoiceCommand.getType() == 6) {
			bResults = processAddCommand_Expense(cVoiceCommand);
		}
		else if (cVoiceCommand.getType() == 7) {
			bResults = processAddCommand_History(cVoiceCommand);
		}
		else if (cVoiceCommand.getType() == 8) {
			bResults = processAddCommand_Category(cVoiceCommand);
		}
		
		return bResults;
	}
	
	private boolean processAddCommand_Contact(VoiceCommand cVoiceCommand) {
		boolean bResults = false;
		
		if (cVoiceCommand == null) {
			Log.d(TAG, "processAddCommand_Contact() failed, invalid command");
			return false;
		}

		if (App.DB == null) {
			Log.d(TAG, "processAddCommand_Contact() failed, no db access");
			return false;
		}

		// Take the same time for the modifiedHH and modifiedForAndroid
		long lModifiedHH = System.currentTimeMillis(); 

		// The values are built first and the timestamps put afterwards, so these timestamps win
		// over anything the builder set. Contacts and events get the same millisecond in both
		// modified columns.
		ContentValues cvContact = voiceCommandToContactValues(cVoiceCommand);
		cvContact.put("modifiedHH", lModifiedHH);
		cvContact.put("modifiedForAndroid", lModifiedHH);

		// Only a positive row id counts as success. Otherwise no editor is opened and false is
		// returned.
		long lIndex = App.DB.insertContact(cvContact);
		if (lIndex > 0) {
			// Launch the edit preview activity
			Intent newIntent = new Intent(getContext(), ContactEditActivity.class);
			newIntent.setData(Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(lIndex)));
			newIntent.setAction(android.content.Intent.ACTION_EDIT);
			// Starting an activity from a context that is not an Activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			if (!(getContext() instanceof Activity)) {
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			getContext().startActivity(newIntent);
			bResults = true;
		}
		
		return bResults;
	}

	private boolean processAddCommand_Event(VoiceCommand cVoiceCommand) {
		boolean bResults = false;
		
		if (cVoiceCommand == null) {
			Log.d(TAG, "processAddCommand_Event() failed, invalid command");
			return false;
		}

		if (App.DB == null) {
			Log.d(TAG, "processAddCommand_Event() failed, no db access");
			return false;
		}

		// Take the same time for the modifiedHH and modifiedForAndroid
		long lModifiedHH = System.currentTimeMillis(); 

		ContentValues cvEvent = voiceCommandToEventValues(cVoiceCommand);
		cvEvent.put("modifiedHH", lModifiedHH);
		cvEvent.put("modifiedForAndroid", lModifiedHH);

		long lIndex = App.DB.insertEvent(cvEvent);
		if (lIndex > 0) {
			// The editor is opened on the internal event id from getInternalEventId, not on the
			// row id returned by insertEvent.
			App.DB.addInternalEvent(lIndex);
			long lInternalIndex = App.DB.getInternalEventId(lIndex);

			// Launch the edit preview activity
			Intent newIntent = new Intent(getContext(), EventActivity.class);
			newIntent.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lInternalIndex)));
			newIntent.setAction(android.content.Intent.ACTION_EDIT);
			if (!(getContext() instanceof Activity)) {
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			getContext().startActivity(newIntent);
			bResults = true;
		}
		
		return bResults;
	}

	private boolean processAddCommand_Task(VoiceCommand cVoiceCommand) {
		boolean bResults = false;
		
		if (cVoiceCommand == null) {
			Log.d(TAG, "processAddCommand_Task() failed, invalid command");
			return false;
		}

		if (App.DB == null) {
			Log.d(TAG, "processAddCommand_Task() failed, no db access");
			return false;
		}

		// Time for the modifiedHH
		long lModifiedHH = System.currentTimeMillis();

		ContentValues cvTask = voiceCommandToTaskValues(cVoiceCommand);
		// Tasks, memos, expenses, history and categories only set modifiedHH.
		cvTask.put("modifiedHH", lModifiedHH);

		long lIndex = App.DB.insertTask(cvTask);
		if (lIndex > 0) {
			// Launch the edit preview activity
			Intent newIntent = new Intent(getContext(), TaskActivity.class);
			newIntent.setData(Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI, Long.toString(lIndex)));
			newIntent.setAction(android.content.Intent.ACTION_EDIT);
			if (!(getContext() instanceof Activity)) {
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			getContext().startActivity(newIntent);
			bResults = true;
		}

		return bResults;
	}

	private boolean processAddCommand_Memo(VoiceCommand cVoiceCommand) {
		boolean bResults = false;
		
		if (cVoiceCommand == null) {
			Log.d(TAG, "processAddCommand_Memo() failed, invalid command");
			return false;
		}

		if (App.DB == null) {
			Log.d(TAG, "processAddCommand_Memo() failed, no db access");
			return false;
		}

		// Time for the modifiedHH
		long lModifiedHH = System.currentTimeMillis(); 

		ContentValues cvMemo = voiceCommandToMemoValues(cVoiceCommand);
		cvMemo.put("modifiedHH", lModifiedHH);

		long lIndex = App.DB.insertMemo(cvMemo);
		if (lIndex > 0) {
			// Launch the edit preview activity
			Intent newIntent = new Intent(getContext(), MemoActivity.class);
			newIntent.setData(Uri.withAppendedPath(CL_Tables.Memos.CONTENT_URI, Long.toString(lIndex)));
			newIntent.setAction(android.content.Intent.ACTION_EDIT);
			if (!(getContext() instanceof Activity)) {
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			getContext().startActivity(newIntent);
			bResults = true;
		}
		
		return bResults;
	}

	private boolean processAddCommand_Expense(VoiceCommand cVoiceCommand) {
		boolean bResults = false;
		
		if (cVoiceCommand == null) {
			Log.d(TAG, "processAddCommand_Expense() failed, invalid command");
			return false;
		}

		if (App.DB == null) {
			Log.d(TAG, "processAddCommand_Expense() failed, no db access");
			return false;
		}

		// Time for the modifiedHH
		long lModifiedHH = System.currentTimeMillis(); 

		ContentValues cvExpense = voiceCommandToExpenseValues(cVoiceCommand);
		cvExpense.put("modifiedHH", lModifiedHH);

		long lIndex = App.DB.insertExpense(cvExpense);
		if (lIndex > 0) {
			// Launch the edit preview activity
			Intent newIntent = new Intent(getContext(), ExpenseActivity.class);
			newIntent.setData(Uri.withAppendedPath(Expenses.CONTENT_URI, Long.toString(lIndex)));
			newIntent.setAction(android.content.Intent.ACTION_EDIT);
			if (!(getContext() instanceof Activity)) {
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			getContext().startActivity(newIntent);
			bResults = true;
		}
		
		return bResults;
	}

	private boolean processAddCommand_History(VoiceCommand cVoiceCommand) {
		boolean bResults = false;
		
		if (cVoiceCommand == null) {
			Log.d(TAG, "processAddCommand_History() failed, invalid command");
			return false;
		}

		if (App.DB == null) {
			Log.d(TAG, "processAddCommand_History() failed, no db access");
			return false;
		}

		// Time for the modifiedHH
		long lModifiedHH = System.currentTimeMillis(); 

		ContentValues cvHistory = voiceCommandToHistoryValues(cVoiceCommand);
		cvHistory.put("modifiedHH", lModifiedHH);

		// History rows are inserted through History rather than App.DB, and the editor URI uses
		// History.CONTENT_URI.
		long lIndex = History.insert(cvHistory);
		if (lIndex > 0) {
			// Launch the edit preview activity
			Intent newIntent = new Intent(getContext(), HistoryEditActivity.class);
			newIntent.setData(Uri.withAppendedPath(History.CONTENT_URI, Long.toString(lIndex)));
			newIntent.setAction(android.content.Intent.ACTION_EDIT);
			if (!(getContext() instanceof Activity)) {
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			getContext().startActivity(newIntent);
			bResults = true;
		}
		
		return bResults;
	}
	
	private boolean processAddCommand_Category(VoiceCommand cVoiceCommand) {
		boolean bResults = false;
		
		if (cVoiceCommand == null) {
			Log.d(TAG, "processAddCommand_Category() failed, invalid command");
			return false;
		}

		if (App.DB == null) {
			Log.d(TAG, "processAddCommand_Category() failed, no db access");
			return false;
		}

		// Time for the modifiedHH
		long lModifiedHH = System.currentTimeMillis(); 

		ContentValues cvCategory = voiceCommandToCategoryValues(cVoiceCommand);
		cvCategory.put("modifiedHH", lModifiedHH);

		long lIndex = App.DB.insertCategory(cvCategory);
		if (lIndex > 0) {
			// Launch the edit preview activity
			Intent newIntent = new Intent(getContext(), CategoryEditActivity.class);
			newIntent.setData(Uri.withAppendedPath(CL_Tables.Categories.CONTENT_URI, Long.toString(lIndex)));
			newIntent.setAction(android.content.Intent.ACTION_EDIT);
			if (!(getContext() instanceof Activity)) {
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			getContext().startActivity(newIntent);
			bResults = true;
		}
		
		return bResults;
	}
	
	/**
	 * Parses the date and returns the date as midnight UTC time. 
	 * <br><b>Supports:</b>
	 * <li>Tomorrow, Today, Yesterday, Monday...Saturday
	 * <li>June 18
	 * <li>June 18, 2014
	 * <li>18 June 
	 * <li>18 June, 2014
	 * <li>18, June, 2014
	 * <li>18
	 */
	public long parseDate(String sDateString) {
		// Relative words such as "tomorrow" are resolved against the current time.
		return parseDate(sDateString, System.currentTimeMillis());
	}
	
	/**
	 * Parses the date relative to lTimestamp and returns the date as midnight UTC time. 
	 * <br><b>Supports:</b>
	 * <li>Tomorrow, Today, Yesterday, Monday...Saturday
	 * <li>June 18
	 * <li>June 18, 2014
	 * <li>18 June
	 * <li>18 June, 2014
	 * <li>18, June, 2014
	 * <li>18
	 */
	public long parseDate(String sDateString, long lTimestamp) {
		// 0 means "not parsed". Every stage below runs only while lTime is still 0.
		long lTime = 0;
		
		if (sDateString == null || sDateString.length() == 0) {
			return 0;
		}

		// The calendar date is read in the default zone and copied into this UTC calendar. The
		// result is therefore midnight UTC of the local date. For example, 23:30 local on June 18
		// at UTC-5 yields June 18 00:00 UTC, not June 19.
		Calendar calToday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar calTarget = Calendar.getInstance();
		
		Calendar calSource = Calendar.getInstance();
		calSource.setTimeInMillis(lTimestamp);
		calTarget.setTimeInMillis(calSource.getTimeInMillis());
		
		// Take care of TOMORROW, TODAY, YESTERDAY
		if (sDateString.equalsIgnoreCase(getContext().getString(R.string.Tomorrow))) {
			calTarget.add(Calendar.DAY_OF_MONTH, 1);
			calToday.set(Calendar.YEAR, calTarget.get(Calendar.YEAR));
			calToday.set(Calendar.MONTH, calTarget.get(Calendar.MONTH));
			calToday.set(Calendar.DAY_OF_MONTH, calTarget.get(Calendar.DAY_OF_MONTH));
			calToday.set(Calendar.HOUR_OF_DAY, 0);
			calToday.set(Calendar.MINUTE, 0);
			calToday.set(Calendar.SECOND, 0);
			calToday.set(Calendar.MILLISECOND, 0);
			lTime = calToday.getTimeInMillis();
		}
		else if (sDateString.equalsIgnoreCase(getContext().getString(R.string.today))) {
			calToday.set(Calendar.YEAR, calTarget.get(Calendar.YEAR));
			calToday.set(Calendar.MONTH, calTarget.get(Calendar.MONTH));
			calToday.set(Calendar.DAY_OF_MONTH, calTarget.get(Calendar.DAY_OF_MONTH));
			calToday.set(Calendar.HOUR_OF_DAY, 0);
			calToday.set(Calendar.MINUTE, 0);
			calToday.set(Calendar.SECOND, 0);
			calToday.set(Calendar.MILLISECOND, 0);
			lTime = calToday.getTimeInMillis();
		}
		else if (sDateString.equalsIgnoreCase(getContext().getString(R.string.yesterday))) {
			calTarget.add(Calendar.DAY_OF_MONTH, -1);
			calToday.set(Calendar.YEAR, calTarget.get(Calendar.YEAR));
			calToday.set(Calendar.MONTH, calTarget.get(Calendar.MONTH));
			calToday.set(Calendar.DAY_OF_MONTH, calTarget.get(Calendar.DAY_OF_MONTH));
			calToday.set(Calendar.HOUR_OF_DAY, 0);
			calToday.set(Calendar.MINUTE, 0);
			calToday.set(Calendar.SECOND, 0);
			calToday.set(Calendar.MILLISECOND, 0);
			lTime = calToday.getTimeInMillis();
		}

		// Take care of MONDAY ... SUNDAY
		if (lTime == 0) {
			int iDayOfWeek = -1;

			if (sDateString.equalsIgnoreCase(getContext().getString(R.string.Sunday))) {
				iDayOfWeek = Calendar.SUNDAY;
			}
			else if (sDateString.equalsIgnoreCase(getContext().getString(R.string.Monday))) {
				iDayOfWeek = Calendar.MONDAY;
			}
			else if (sDateString.equalsIgnoreCase(getContext().getString(R.string.Tuesday))) {
				iDayOfWeek = Calendar.TUESDAY;
			}
			else if (sDateString.equalsIgnoreCase(getContext().getString(R.string.Wednesday))) {
				iDayOfWeek = Calendar.WEDNESDAY;
			}
			else if (sDateString.equalsIgnoreCase(getContext().getString(R.string.Thursday))) {
				iDayOfWeek = Calendar.THURSDAY;
			}
			else if (sDateString.equalsIgnoreCase(getContext().getString(R.string.Friday))) {
				iDayOfWeek = Calendar.FRIDAY;
			}
			else if (sDateString.equalsIgnoreCase(getContext().getString(R.string.Saturday))) {
				iDayOfWeek = Calendar.SATURDAY;
			}
			
			if (iDayOfWeek != -1) {
				// Reset, because calTarget may not have been touched yet, but this keeps the
				// weekday search anchored on lTimestamp.
				calTarget.setTimeInMillis(calSource.getTimeInMillis());
				// Roll forward until we get the right date
				while (calTarget.get(Calendar.DAY_OF_WEEK) != iDayOfWeek) {
					calTarget.add(Calendar.DATE, 1);
				}
				calToday.set(Calendar.YEAR, calTarget.get(Calendar.YEAR));
				calToday.set(Calendar.MONTH, calTarget.get(Calendar.MONTH));
				calToday.set(Calendar.DAY_OF_MONTH, calTarget.get(Calendar.DAY_OF_MONTH));
				calToday.set(Calendar.HOUR_OF_DAY, 0);
				calToday.set(Calendar.MINUTE, 0);
				calToday.set(Calendar.SECOND, 0);
				calToday.set(Calendar.MILLISECOND, 0);
				lTime = calToday.getTimeInMillis();
			}
		}
		
		if (lTime == 0) {
			// Ordinal suffixes are removed before any numeric parsing, so "18th June" becomes "18
			// June".
			sDateString = stripNumberParts(sDateString);
		}
		
		// Take care of issues like June 18 and June 18, 2007		
		if (lTime == 0) {
			int iMonth = calSource.get(Calendar.MONTH);
			String sMonthParts[] = Utility.splitString(sDateString, " ");
			// Only an input of exactly two space separated words is tried with "MMMM d". "June 18,
			// 2014" has three words and falls through to the token scan below.
			if (sMonthParts != null && sMonthParts.length == 2) {
				// Based on the current month, figure out the likely year. This would convert:
				//   June 18 => June 18, 2011
				//   Jan 5   => Jan 5, 2012
				Date dTest = null;
				try {
					ClxSimpleDateFormat dfTest = new ClxSimpleDateFormat("MMMM d");
									     dTest = dfTest.parse(sDateString);
				}
				catch (ParseException ex) {
				}

				if (dTest != null) {
					calTarget.setTimeInMillis(dTest.getTime());
					
					// A month more than three months before the current month is taken as next
					// year. In November (month 10), "February 5" (month 1) gives next February
					// because 1 < 7. In August (7), "June 18" (5) stays this year because 5 < 4 is
					// false.
					boolean bNextYear = calTarget.get(Calendar.MONTH) < (iMonth - 3) ? true : false;
				
					// The year is set before the optional add, so the add moves from the current
					// year to the next one.
					calToday.set(Calendar.YEAR, calSource.get(Calendar.YEAR));
					if (bNextYear == true) {
						calToday.add(Calendar.YEAR, 1);
					}
					
					calToday.set(Calendar.MONTH, calTarget.get(Calendar.MONTH));
					calToday.set(Calendar.DAY_OF_MONTH, calTarget.get(Calendar.DAY_OF_MONTH));
					calToday.set(Calendar.HOUR_OF_DAY, 0);
					calToday.set(Calendar.MINUTE, 0);
					calToday.set(Calendar.SECOND, 0);
					calToday.set(Calendar.MILLISECOND, 0);
					lTime = calToday.getTimeInMillis();
				}
			}
		}

		// Take care of issues like June 18 and June 18, 2007
		// Only do this if all other parsing has failed up to this point
		if (lTime == 0) {
			// This is the token scan for forms like "18 June, 2014" or "June 18 2014". It runs
			// only when every stage above has failed.
			HashMap<String, Integer> hashMonths = getMonthHashMap();
			int iMonth         = -1;
			int iDay           = -1;
			int iDayAfterMonth = -1;
			int iYear          = -1;
			
			ArrayList<Long> arrNumbers = new ArrayList<Long>();
			long       lTemp = 0;
			
			// Parse through the string and see which words are numbers, months or sentence structure
			String sDateParts[] = sDateString.split(" ");
			for (String sDatePart : sDateParts) {
				String sTest = sDatePart.toUpperCase(); 
				// Map keys are upper case, so each word is upper-cased before the lookup.
				if (hashMonths.containsKey(sTest)) {
					// Month
					iMonth = hashMonths.get(sTest);
				}
				// -1 is passed and checked as the "not a number" result of stringToNumber
				// throughout this scan.
				if (iMonth == -1 && iDay == -1) {
					// A number before the month is probably a day
					iDay = (int)VoiceCommand.stringToNumber(sTest, iDay);
				}
				else if (iMonth != -1 && iDayAfterMonth == -1) {
					// First number after a month is probably a day
					iDayAfterMonth = (int)VoiceCommand.stringToNumber(sTest, -1);
					if (iDayAfterMonth != -1) {
						arrNumbers.add((long)iDayAfterMonth);
					}
				}
				else {
					lTemp = VoiceCommand.stringToNumber(sTest, -1);
					if (lTemp != -1) {
						arrNumbers.add(lTemp);
					}
				}
			}

			// When numbers appear both before and after the month, the one before is kept unless
			// it is over 31.
			if (iDay != -1 && iDayAfterMonth != -1) {
				if (iDay > 31) {
					if (iDayAfterMonth > 31) {
						// Both days are invalid 
						iDay = -1;
					}
					else {
						// The day before the month is invalid, but the one after it is not
						iDay = iDayAfterMonth;
					}
				}
			}
			else if (iDay == -1 && iDayAfterMonth != -1) {
				// Only a day after the month, so it is not part of the year
				iDay = iDayAfterMonth;
				// The first number after the month was the day, so it is removed and the remaining
				// numbers form the year. "June 18 2014" leaves [2014] from [18, 2014].
				arrNumbers.remove(0);
			}

			int iTemp = (int)VoiceCommand.numberArrayToNumber(arrNumbers);
			// Only a year from 1900 to 2100 is accepted. Otherwise the year of lTimestamp is used.
			if (iTemp >= 1900 && iTemp <= 2100) {
				iYear = iTemp;
			}
			
			if (iMonth != -1 && iDay != -1) {
				if (iYear == -1) {
					calToday.set(Calendar.YEAR, calSource.get(Calendar.YEAR));
				}
				else {
					calToday.set(Calendar.YEAR, iYear);
				}
				calToday.set(Calendar.MONTH, iMonth);
				calToday.set(Calendar.DAY_OF_MONTH, iDay);
				calToday.set(Calendar.HOUR_OF_DAY, 0);
				calToday.set(Calendar.MINUTE, 0);
				calToday.set(Calendar.SECOND, 0);
				calToday.set(Calendar.MILLISECOND, 0);
				
				// The same three-month rollover as above applies, but only when no year was
				// spoken.
				if (iYear == -1) {
					if (calToday.get(Calendar.MONTH) < (calSource.get(Calendar.MONTH) - 3)) {
						// Must be next year
						calToday.add(Calendar.YEAR, 1);
					}
				}
				lTime = calToday.getTimeInMillis(); 
			}
		}
		
		// Take care of the issue of June 18 when only a day of the month is given
		// Only do this if all other parsing has failed up to this point
		if (lTime == 0) {
			// This handles a bare day of the month such as "18". It runs only when every other
			// stage has failed.
			int iDay = calSource.get(Calendar.DAY_OF_MONTH);
			
			ClxSimpleDateFormat dfTest = new ClxSimpleDateFormat("d");
			try {
				calTarget.setTimeInMillis(dfTest.parse(sDateString).getTime());

				// A day more than seven days before today's day of month means next month. With
				// today the 25th, "3" gives the 3rd of next month (3 < 18), while "20" stays in
				// this month.
				boolean bNextMonth = calTarget.get(Calendar.DAY_OF_MONTH) < (iDay - 7) ? true : false;

				calToday.set(Calendar.YEAR, calSource.get(Calendar.YEAR));
				calToday.set(Calendar.MONTH, calSource.get(Calendar.MONTH));
				// Day 1 is set together with year and month before any field is computed.
				// Otherwise the calendar's own current day, for example the 31st, could roll a
				// shorter month forward.
				calToday.set(Calendar.DAY_OF_MONTH, 1);
				if (bNextMonth == true) {
					calToday.add(Calendar.MONTH, 1);
				}

				// The calendar is lenient, so "31" in a 30-day month rolls into the following
				// month.
				calToday.set(Calendar.DAY_OF_MONTH, calTarget.get(Calendar.DAY_OF_MONTH));
				calToday.set(Calendar.HOUR_OF_DAY, 0);
				calToday.set(Calendar.MINUTE, 0);
				calToday.set(Calendar.SECOND, 0);
				calToday.set(Calendar.MILLISECOND, 0);
				
				lTime = calToday.getTimeInMillis();
			}
			catch (ParseException ex) { }
		}
		
		// Returns 0 when nothing matched. A true result at the epoch would be indistinguishable
		// from a failure.
		return lTime;
	}

	/**
	 * A date from parseDate, midnight UTC, in the "yyyyMMdd" form contacts store birthdays and
	 * anniversaries in; "" when nothing was parsed.
	 */
	private static String toBirthdayAnniversary(long lDate) {
		if (lDate == 0)
			return "";
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(new Date(lDate));
	}

	/**
	 * Takes the lDate, parses the sTimeString and returns the UTC timestamp. 
	 * <br><b>supports:</b>
	 * <li>14:15
	 */
	public long parseTime(long lDate, String sTimeString) {
		// Accepts only 24-hour "HH:mm". The result carries the spoken wall-clock time in UTC
		// fields, and convertFromUTCToLocalKeepTime later moves it to a real local instant.
		ClxSimpleDateFormat	dfTimeFormat		= new ClxSimpleDateFormat("HH:mm");
		Calendar      		calParsed			= Calendar.getInstance();
		Calendar      		calTarget         	= Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar      		calTempDate       	= Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long      			lEvent          	= 0;

		try {
	    	Date dTest = dfTimeFormat.parse(sTimeString);
	    	if (dTest != null) {
				calParsed.setTime(dTest);

				// Generate the completed date/time
				if (lDate == 0) {
					// If they do not tell us a date, assume today
					lDate = System.currentTimeMillis();
					// Without a date, today is read in the default zone. A date from parseDate is
					// midnight UTC, so it is read in UTC so that its day does not shift.
					calTempDate = Calendar.getInstance();
				}
				calTempDate.setTimeInMillis(lDate);

				calTarget.set(Calendar.YEAR, calTempDate.get(Calendar.YEAR));
				calTarget.set(Calendar.MONTH, calTempDate.get(Calendar.MONTH));
				calTarget.set(Calendar.DAY_OF_MONTH, calTempDate.get(Calendar.DAY_OF_MONTH));
				calTarget.set(Calendar.HOUR_OF_DAY, calParsed.get(Calendar.HOUR_OF_DAY));
				calTarget.set(Calendar.MINUTE, calParsed.get(Calendar.MINUTE));
				calTarget.set(Calendar.SECOND, 0);
				calTarget.set(Calendar.MILLISECOND, 0);
				lEvent = calTarget.getTimeInMillis();
	    	}
		}
		catch (Exception ex) {
		}

		// Any failure, including a null or unparseable string, returns 0.
		return lEvent;
	}
	
	/**
	 * Parses a duration and then adds that duration to the lTime argument and returns that time 
	 * @param lTime Time to add the parsed duration
	 * @param sDurationString Duration to parse and add to time
	 * @return time plus the duration
	 */
	public long parseDuration(long lTime, String sDurationString) {
		// Numbers are summed until a unit word assigns them, so "1 hour 30 minutes" adds 90
		// minutes and "20 5 minutes" adds 25 minutes. If a unit repeats, the last one wins. A
		// number with no unit after it is ignored. "all", "allDay" and "untimed" set exactly one
		// day.
		long lDays    = 0;
		long lHours   = 0;
		long lMinutes = 0;
		long lNumber  = 0;

		// Null or empty input returns lTime unchanged.
		if (sDurationString == null || sDurationString.length() == 0) {
			return lTime;
		}

		// A default-zone calendar, so adding days keeps the same local clock time.
		Calendar calTime = Calendar.getInstance();
		
		String sDurationParts[] = sDurationString.split(" ");
		for (String sDurationPart : sDurationParts) {
			if (sDurationPart.equalsIgnoreCase("minute") || sDurationPart.equalsIgnoreCase("minutes")) {
				if (lNumber != 0) {
					lMinutes = lNumber;
				}
				lNumber = 0;
			}
			else if (sDurationPart.equalsIgnoreCase("hour") || sDurationPart.equalsIgnoreCase("hours")) {
				if (lNumber != 0) {
					lHours = lNumber;
				}
				lNumber = 0;
			}
			else if (sDurationPart.equalsIgnoreCase("day") || sDurationPart.equalsIgnoreCase("days")) {
				if (lNumber != 0) {
					lDays = lNumber;
				}
				lNumber = 0;
			}
			else if (sDurationPart.equalsIgnoreCase("allDay")
					|| sDurationPart.equalsIgnoreCase("untimed")
					|| sDurationPart.equalsIgnoreCase("all")) {
				lDays = 1;
				lNumber = 0;
			}
			else {
				long lTemp = VoiceCommand.stringToNumber(sDurationPart, -1);
				if (lTemp != -1) {
					lNumber += lTemp;
				}
			}
		}
		
		calTime.setTimeInMillis(lTime);
		// Zero amounts are skipped, and each amount is narrowed to int before it is added.
		if (lMinutes > 0) {
			calTime.add(Calendar.MINUTE, (int)lMinutes);
		}
		if (lHours > 0) {
			calTime.add(Calendar.HOUR_OF_DAY, (int)lHours);
		}
		if (lDays > 0) {
			calTime.add(Calendar.DAY_OF_MONTH, (int)lDays);
		}
		
		lTime = calTime.getTimeInMillis();
		
		return lTime;
	}
	
	/**
	 * Month names come from both the app's string resources and the default locale, all
	 * upper-cased, so either spelling finds the same Calendar month.
	 */
	private HashMap<String, Integer> getMonthHashMap() {
		HashMap<String, Integer> hashMonths = new HashMap<String, Integer>();
		SimpleDateFormat sdfMonth = new SimpleDateFormat("MMMM", Locale.getDefault());
		Calendar calMonth  = Calendar.getInstance();

		// Build a hash table so we can parse out the date and month
		hashMonths.put(getContext().getString(R.string.January).toUpperCase(),   Calendar.JANUARY);
		hashMonths.put(getContext().getString(R.string.February).toUpperCase(),  Calendar.FEBRUARY);
		hashMonths.put(getContext().getString(R.string.March).toUpperCase(),     Calendar.MARCH);
		hashMonths.put(getContext().getString(R.string.April).toUpperCase(),     Calendar.APRIL);
		hashMonths.put(getContext().getString(R.string.May).toUpperCase(),       Calendar.MAY);
		hashMonths.put(getContext().getString(R.string.June).toUpperCase(),      Calendar.JUNE);
		hashMonths.put(getContext().getString(R.string.July).toUpperCase(),      Calendar.JULY);
		hashMonths.put(getContext().getString(R.string.August).toUpperCase(),    Calendar.AUGUST);
		hashMonths.put(getContext().getString(R.string.September).toUpperCase(), Calendar.SEPTEMBER);
		hashMonths.put(getContext().getString(R.string.October).toUpperCase(),   Calendar.OCTOBER);
		hashMonths.put(getContext().getString(R.string.November).toUpperCase(),  Calendar.NOVEMBER);
		hashMonths.put(getContext().getString(R.string.December).toUpperCase(),  Calendar.DECEMBER);

		calMonth.set(Calendar.MONTH, Calendar.JANUARY);
		hashMonths.put(sdfMonth.format(calMonth.getTime()).toUpperCase(), Calendar.JANUARY);
		calMonth.set(Calendar.MONTH, Calendar.FEBRUARY);
		hashMonths.put(sdfMonth.format(calMonth.getTime()).toUpperCase(), Calendar.FEBRUARY);
		calMonth.set(Calendar.MONTH, Calendar.MARCH);
		hashMonths.put(sdfMonth.format(calMonth.getTime()).toUpperCase(), Calendar.MARCH);
		calMonth.set(Calendar.MONTH, Calendar.APRIL);
		hashMonths.put(sdfMonth.format(calMonth.getTime()).toUpperCase(), Calendar.APRIL);
		calMonth.set(Calendar.MONTH, Calendar.MAY);
		hashMonths.put(sdfMonth.format(calMonth.getTime()).toUpperCase(), Calendar.MAY);
		calMonth.set(Calendar.MONTH, Calendar.JUNE);
		hashMonths.put(sdfMonth.format(calMonth.getTime()).toUpperCase(), Calendar.JUNE);
		calMonth.set(Calendar.MONTH, Calendar.JULY);
		hashMonths.put(sdfMonth.format(calMonth.getTime()).toUpperCase(), Calendar.JULY);
		calMonth.set(Calendar.MONTH, Calendar.AUGUST);
		hashMonths.put(sdfMonth.format(calMonth.getTime()).toUpperCase(), Calendar.AUGUST);
		calMonth.set(Calendar.MONTH, Calendar.SEPTEMBER);
		hashMonths.put(sdfMonth.format(calMonth.getTime()).toUpperCase(), Calendar.SEPTEMBER);
		calMonth.set(Calendar.MONTH, Calendar.OCTOBER);
		hashMonths.put(sdfMonth.format(calMonth.getTime()).toUpperCase(), Calendar.OCTOBER);
		calMonth.set(Calendar.MONTH, Calendar.NOVEMBER);
		hashMonths.put(sdfMonth.format(calMonth.getTime()).toUpperCase(), Calendar.NOVEMBER);
		calMonth.set(Calendar.MONTH, Calendar.DECEMBER);
		hashMonths.put(sdfMonth.format(calMonth.getTime()).toUpperCase(), Calendar.DECEMBER);

		return hashMonths;
	}
	
	/**
	 * Besides returning the map, this sets m_expenseTypeDefault, which is used when no Type is
	 * spoken. Without a database, three built-in types are used and the first of them is the
	 * default.
	 */
	private HashMap<String, ExpenseTypeInfo> getExpenseTypes() {
		ExpenseTypeInfo		ptiType = null;
		HashMap<String,ExpenseTypeInfo> hashMap = new HashMap<String, ExpenseTypeInfo>();
		
		if (App.DB == null) {
			ptiType = new ExpenseTypeInfo(0, getContext().getString(R.string.Airfare));
			m_expenseTypeDefault = ptiType;
			hashMap.put(ptiType.Name.toUpperCase(), ptiType);
			
			ptiType = new ExpenseTypeInfo(1, getContext().getString(R.string.Breakfast));
			hashMap.put(ptiType.Name.toUpperCase(), ptiType);
			
			ptiType = new ExpenseTypeInfo(2, getContext().getString(R.string.Bus));
			hashMap.put(ptiType.Name.toUpperCase(), ptiType);
			
			return hashMap;
		}
		
		Cursor cExpenseTypes = App.DB.getExpenseTypes();
		if (cExpenseTypes != null) {
			boolean bResults = cExpenseTypes.moveToFirst();
			while (bResults == true) {
				ptiType = App.DB.getExpenseTypeInfo(cExpenseTypes);
				if (ptiType != null) {
					if (ptiType.Name != null) {
						hashMap.put(ptiType.Name.toUpperCase(), ptiType);
					}
				}

				// This runs even when ptiType is null, so the default ends up as the first
				// non-null row. Once set, it is kept for the life of this instance.
				if (m_expenseTypeDefault == null) {
					m_expenseTypeDefault = ptiType;
				}
				
				bResults = cExpenseTypes.moveToNext();
			}
			
			cExpenseTypes.close();
		}
		
		return hashMap; 
	}

	/**
	 * Maps upper-cased method names to methods, plus the spaced and camel-case aliases added by
	 * fillExpenseMethodsHashMap. The aliases are added whether or not a database is available.
	 */
	private HashMap<String, ExpenseMethodInfo> getExpenseMethods() {
		ExpenseMethodInfo		emiMethod = null;
		HashMap<String,ExpenseMethodInfo> hashMap = new HashMap<String, ExpenseMethodInfo>();
		
		if (App.DB == null) {
			emiMethod = new ExpenseMethodInfo(0, getContext().getString(R.string.AmericanExpress));
			hashMap.put(emiMethod.Name.toUpperCase(), emiMethod);

			emiMethod = new ExpenseMethodInfo(1, getContext().getString(R.string.Cash));
			hashMap.put(emiMethod.Name.toUpperCase(), emiMethod);

			emiMethod = new ExpenseMethodInfo(2, getContext().getString(R.string.CreditCard));
			hashMap.put(emiMethod.Name.toUpperCase(), emiMethod);

			emiMethod = new ExpenseMethodInfo(3, getContext().getString(R.string.MasterCard));
			hashMap.put(emiMethod.Name.toUpperCase(), emiMethod);
			
			fillExpenseMethodsHashMap(hashMap);
			return hashMap;
		}
		
		Cursor cMethods = Expenses.getMethods();
		if (cMethods != null) {
			boolean bResults = cMethods.moveToFirst();
			while (bResults == true) {
				emiMethod = Expenses.getMethod(cMethods);
				if (emiMethod != null) {
					if (emiMethod.Name != null) {
						hashMap.put(emiMethod.Name.toUpperCase(), emiMethod);
					}
				}

				bResults = cMethods.moveToNext();
			}
			
			cMethods.close();
		}
		
		fillExpenseMethodsHashMap(hashMap);
		
		return hashMap; 
	}

	/**
	 * Since most user will not know their payment method exactly but may type it with spaces and use mixed case <br>
	 *   American Express <br><br>
	 * When the real method might be AmericanExpress <br><br>
     * This function will add both upper space and upper camel case to the hash list of payment methods
	 * @param hashExpenseMethods
	 */
	private void fillExpenseMethodsHashMap(HashMap<String, ExpenseMethodInfo> hashExpenseMethods) {
	    // New keys are gathered separately and added after the loop, because changing the map
	    // while iterating its values would throw ConcurrentModificationException.
	    HashMap<String, ExpenseMethodInfo> hashTempEntries = new HashMap<String, ExpenseMethodInfo>(); 

	    Collection<ExpenseMethodInfo> cmpMethods = hashExpenseMethods.values();
	    
	    for (ExpenseMethodInfo cvMethod : cmpMethods) {
	        String sCamelCaseString = convertToCamelCase(cvMethod.Name);
	        // An alias is added only when it differs ignoring case. "AmericanExpress" adds
	        // "AMERICAN EXPRESS", "Master Card" adds "MASTERCARD", and a single lower-case word
	        // adds nothing.
	        if (cvMethod.Name.equalsIgnoreCase(sCamelCaseString) == false) {
	            hashTempEntries.put(sCamelCaseString.toUpperCase(), cvMethod);
	        }
	        
	        String sSpacedString = convertCamcelCaseToSpaces(cvMethod.Name);
	        if (cvMethod.Name.equalsIgnoreCase(sSpacedString) == false) {
	            hashTempEntries.put(sSpacedString.toUpperCase(), cvMethod);
	        }
	    }
	    
	    hashExpenseMethods.putAll(hashTempEntries);
	}
	
	/**
	 * Maps upper-cased history type names to their ids. The ids here are only the built-in 0 to 6.
	 */
	private HashMap<String, HistoryTypeInfo> getHistoryTypes() {
		HistoryTypeInfo		htiType = null;
		HashMap<String,HistoryTypeInfo> hashMap = new HashMap<String, HistoryTypeInfo>();

		// Load the built in types
		for (int i = 0; i < 7; i++) {
			htiType = new HistoryTypeInfo(i, History.getType(getContext(), i));
			hashMap.put(htiType.Name.toUpperCase(), htiType);
			
			// TYPE_EMAIL is also reachable by the spoken word "E-Mail".
			if (htiType.ID == History.TYPE_EMAIL) {
				// Support synonyms
				htiType = new HistoryTypeInfo(i, "E-Mail");
				hashMap.put(htiType.Name.toUpperCase(), htiType);
			}
		}
		
		return hashMap;
	}
	
	/**
	 * Reads the fields in UTC and writes the same fields in the default zone. At UTC+2, a value
	 * showing 14:00 UTC comes back as 14:00 local, which is the instant 12:00 UTC.
	 */
	private long convertFromUTCToLocalKeepTime(long lUTCTime) {
		Calendar calUTC   = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar calLocal = Calendar.getInstance();

		calUTC.setTimeInMillis(lUTCTime);
		calLocal.set(Calendar.YEAR, calUTC.get(Calendar.YEAR));
		calLocal.set(Calendar.MONTH, calUTC.get(Calendar.MONTH));
		calLocal.set(Calendar.DAY_OF_MONTH, calUTC.get(Calendar.DAY_OF_MONTH));
		calLocal.set(Calendar.HOUR_OF_DAY, calUTC.get(Calendar.HOUR_OF_DAY));
		calLocal.set(Calendar.MINUTE, calUTC.get(Calendar.MINUTE));
		calLocal.set(Calendar.SECOND, calUTC.get(Calendar.SECOND));
		calLocal.set(Calendar.MILLISECOND, calUTC.get(Calendar.MILLISECOND));

		return calLocal.getTimeInMillis();
	}
	
    public ContentValues voiceCommandToValues(VoiceCommand cVoiceCommand) {
		ContentValues cvRecord = null;
		
		// cVoiceCommand must not be null here, because it is dereferenced before any check. Types
		// without a case, such as 5, return null.
		switch (cVoiceCommand.getType()) {
		case 1:
			cvRecord = voiceCommandToContactValues(cVoiceCommand);
			break;
		case 2:
			cvRecord = voiceCommandToEventValues(cVoiceCommand);
			break;
		case 3:
			cvRecord = voiceCommandToTaskValues(cVoiceCommand);
			break;
		case 4:
			cvRecord = voiceCommandToMemoValues(cVoiceCommand);
			break;
		case 6:
			cvRecord = voiceCommandToExpenseValues(cVoiceCommand);
			break;
		case 7:
			cvRecord = voiceCommandToHistoryValues(cVoiceCommand);
			break;
		case 8:
			cvRecord = voiceCommandToCategoryValues(cVoiceCommand);
			break;
		}
		
		return cvRecord;
	}
	
	/**
	 * Returns null for a null command. Otherwise it returns contact values ready for insert,
	 * without the modified timestamps.
	 */
	public ContentValues voiceCommandToContactValues(VoiceCommand cVoiceCommand) {
		if (cVoiceCommand == null) {
			return null;
		}

		ContentValues cvContact = new ContentValues();
		String        sName     = cVoiceCommand.getVariable("Name");
		String        sCompany  = cVoiceCommand.getVariable("Company");
			
		if (sName != null && sName.length() > 0) {
			// The split gives prefix, first, middle, last and suffix, in that order.
			String names[] = CL_Tables.ClxContacts.splitFullName(sName);
			cvContact.put("fullName",   sName);
			cvContact.put("prefix",     names[0]);
			cvContact.put("firstName",  names[1]);
			cvContact.put("middleName", names[2]);
			cvContact.put("lastName",   names[3]);
			cvContact.put("suffix",     names[4]);
			cvContact.put("displayText", 
					CL_Tables.ClxContacts.createFileAs(names[1], names[2], names[3], sCompany));
		}
		if (sCompany != null && sCompany.length() > 0) {
			cvContact.put("companyName", sCompany);
			if (sName == null || sName.length() == 0) {
				// With no name, the company becomes the display text.
				cvContact.put("displayText", sCompany);
			}
		}
		
		if (cVoiceCommand.hasVariable("Phone")) {
			cvContact.put("phoneValue1", cVoiceCommand.getVariable("Phone"));
			cvContact.put("phoneLabel1", 2);
		}
		if (cVoiceCommand.hasVariable("E-Mail")) {
			cvContact.put("emailValue1", cVoiceCommand.getVariable("E-Mail"));
			cvContact.put("emailLabel1", 1);
		}

		if (cVoiceCommand.hasVariable("Category")) {
			String sCategory = cVoiceCommand.getVariable("Category");
			cvContact.put("clxcategory", sCategory);
			cvContact.put("multiCategory", CL_Tables.normalizeList(sCategory));
		}
		
		if (cVoiceCommand.hasVariable("Note")) {
			cvContact.put("notes", cVoiceCommand.getVariable("Note"));
			// 1 marks a contact with a note and 2 one without.
			cvContact.put("hasNote", 1);
		}
		else {
			cvContact.put("hasNote", 2);
		}
		cvContact.put("recordType", (short) 1);

		// Handle any variables like FirstName, LastName...
		if (cVoiceCommand.hasVariable("FirstName")) {
			cvContact.put("firstName", cVoiceCommand.getVariable("FirstName"));
		}
		if (cVoiceCommand.hasVariable("MiddleName")) {
			cvContact.put("middleName", cVoiceCommand.getVariable("MiddleName"));
		}
		if (cVoiceCommand.hasVariable("LastName")) {
			cvContact.put("lastName", cVoiceCommand.getVariable("LastName"));
		}
		if (cVoiceCommand.hasVariable("Prefix")) {
			cvContact.put("prefix", cVoiceCommand.getVariable("Prefix"));
		}
		if (cVoiceCommand.hasVariable("Suffix")) {
			cvContact.put("suffix", cVoiceCommand.getVariable("Suffix"));
		}
		if (cVoiceCommand.hasVariable("Nickname")) {
			cvContact.put("nickname", cVoiceCommand.getVariable("Nickname"));
		}
		if (cVoiceCommand.hasVariable("JobTitle")) {
			cvContact.put("jobTitle", cVoiceCommand.getVariable("JobTitle"));
		}
		if (cVoiceCommand.hasVariable("Department")) {
			cvContact.put("department", cVoiceCommand.getVariable("Department"));
		}
		if (cVoiceCommand.hasVariable("Spouse")) {
			cvContact.put("spouse", cVoiceCommand.getVariable("Spouse"));
		}
		if (cVoiceCommand.hasVariable("Children")) {
			cvContact.put("children", cVoiceCommand.getVariable("Children"));
		}
		if (cVoiceCommand.hasVariable("Birthday")) {
			cvContact.put("birthday", toBirthdayAnniversary(parseDate(cVoiceCommand.getVariable("Birthday"))));
		}
		if (cVoiceCommand.hasVariable("Anniversary")) {
			cvContact.put("anniversary", toBirthdayAnniversary(parseDate(cVoiceCommand.getVariable("Anniversary"))));
		}
		
		// Handle overriding of the major phone labels
		int iPhoneIndex = cVoiceCommand.hasVariable("Phone") ? 2 : 1;
		// Phone slots are handed out in this fixed order after the plain phone's slot 1, so the
		// first labelled phone present takes the first free slot. OtherPhone is last, so it does
		// not need to advance the index.
		if (cVoiceCommand.hasVariable("WorkPhone")) {
			cvContact.put(CL_Tables.ClxContacts.getPhoneValue(iPhoneIndex), cVoiceCommand.getVariable("WorkPhone"));
			cvContact.put(CL_Tables.ClxContacts.getPhoneLabel(iPhoneIndex), 3);
			iPhoneIndex++;
		}
		if (cVoiceCommand.hasVariable("HomePhone")) {
			cvContact.put(CL_Tables.ClxContacts.getPhoneValue(iPhoneIndex), cVoiceCommand.getVariable("HomePhone"));
			cvContact.put(CL_Tables.ClxContacts.getPhoneLabel(iPhoneIndex), 1);
			iPhoneIndex++;
		}
		if (cVoiceCommand.hasVariable("MobilePhone")) {
			cvContact.put(CL_Tables.ClxContacts.getPhoneValue(iPhoneIndex), cVoiceCommand.getVariable("MobilePhone"));
			cvContact.put(CL_Tables.ClxContacts.getPhoneLabel(iPhoneIndex), 2);
			iPhoneIndex++;
		}
		if (cVoiceCommand.hasVariable("WorkFax")) {
			cvContact.put(CL_Tables.ClxContacts.getPhoneValue(iPhoneIndex), cVoiceCommand.getVariable("WorkFax"));
			cvContact.put(CL_Tables.ClxContacts.getPhoneLabel(iPhoneIndex), 4);
			iPhoneIndex++;
		}
		if (cVoiceCommand.hasVariable("AssistantPhone")) {
			cvContact.put(CL_Tables.ClxContacts.getPhoneValue(iPhoneIndex), cVoiceCommand.getVariable("AssistantPhone"));
			cvContact.put(CL_Tables.ClxContacts.getPhoneLabel(iPhoneIndex), 19);
			iPhoneIndex++;
		}
		if (cVoiceCommand.hasVariable("CompanyPhone")) {
			cvContact.put(CL_Tables.ClxContacts.getPhoneValue(iPhoneIndex), cVoiceCommand.getVariable("CompanyPhone"));
			cvContact.put(CL_Tables.ClxContacts.getPhoneLabel(iPhoneIndex), 10);
			iPhoneIndex++;
		}
		if (cVoiceCommand.hasVariable("OtherPhone")) {
			cvContact.put(CL_Tables.ClxContacts.getPhoneValue(iPhoneIndex), cVoiceCommand.getVariable("OtherPhone"));
			cvContact.put(CL_Tables.ClxContacts.getPhoneLabel(iPhoneIndex), 7);
		}

		if (cVoiceCommand.hasVariable("Website")) {
			cvContact.put(CL_Tables.ClxContacts.getURLURL(1), cVoiceCommand.getVariable("Website"));
			cvContact.put(CL_Tables.ClxContacts.getURLLabel(1), 5);
		}
		if (cVoiceCommand.hasVariable("IMChat")) {
			cvContact.put(CL_Tables.ClxContacts.getIMValue(1), cVoiceCommand.getVariable("IMChat"));
			cvContact.put(CL_Tables.ClxContacts.getIMLabel(1), 1);
		}

		return cvContact;
	}
	
    /**
     * Returns null for a null command. Times are worked out as wall clock in UTC fields and then
     * converted to local instants at the end.
     */
    public ContentValues voiceCommandToEventValues(VoiceCommand cVoiceCommand) {
		if (cVoiceCommand == null) {
			return null;
		}

		ContentValues  cvEvent  = new ContentValues();
		String         sName    = cVoiceCommand.getVariable("Name");
		if (sName != null && sName.length() > 0) {
			cvEvent.put("subject", sName);
		}

		String  sOnDate        = cVoiceCommand.getVariable("On");
		String  sStartTime	   = cVoiceCommand.getVariable("StartTime");
		String  sEndTime	   = cVoiceCommand.getVariable("EndTime");
		String  sDuration	   = cVoiceCommand.getVariable("Duration");

		long    lOnDate        = 0;
		long    lStartTimeUTC  = 0;
		long    lEndTimeUTC    = 0;

		if (sOnDate != null && sOnDate.length() > 0) {
			lOnDate = parseDate(sOnDate);
		}
		if (sStartTime != null && sStartTime.length() > 0) {
			// Start and end are both parsed against the same On date. With no On date, today is
			// used.
			lStartTimeUTC = parseTime(lOnDate, sStartTime);
		}
		if (sEndTime != null && sEndTime.length() > 0) {
			lEndTimeUTC = parseTime(lOnDate, sEndTime);
		}
		
		// With neither time given, start and end become the next whole local hour, so 14:37 gives
		// 15:00. At 23:xx the hour 24 rolls to 00:00 the next day.
		if (lStartTimeUTC == 0 && lEndTimeUTC == 0) {
			Calendar calNow = Calendar.getInstance();
			
			Calendar calTarget = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			
			calTarget.set(Calendar.YEAR, calNow.get(Calendar.YEAR));
			calTarget.set(Calendar.MONTH, calNow.get(Calendar.MONTH));
			calTarget.set(Calendar.DAY_OF_MONTH, calNow.get(Calendar.DAY_OF_MONTH));
			calTarget.set(Calendar.HOUR_OF_DAY, calNow.get(Calendar.HOUR_OF_DAY) + 1);
			calTarget.set(Calendar.MINUTE, 0);
			calTarget.set(Calendar.SECOND, 0);
			calTarget.set(Calendar.MILLISECOND, 0);
			lEndTimeUTC = lStartTimeUTC = calTarget.getTimeInMillis();
		}

		// If there is an end time with no start time, make the start time the same as the end time
		if (lEndTimeUTC != 0 && lStartTimeUTC == 0) {
			lStartTimeUTC = lEndTimeUTC;
		}

		// If there is a start time and no end time, make the end time 1 hour after the start time
		if (lEndTimeUTC == 0 && lStartTimeUTC != 0) {
			lEndTimeUTC = lStartTimeUTC + 3600000L;
		}
		
		// If the end time is earlier than the start time, move the end time to the day after the start date
		if (lStartTimeUTC != 0 && lEndTimeUTC != 0) {
			if (lEndTimeUTC < lStartTimeUTC) {
				Calendar calStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				Calendar calEnd   = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				
				calStart.setTimeInMillis(lStartTimeUTC);
				calEnd.setTimeInMillis(lEndTimeUTC);
				
				calEnd.set(Calendar.YEAR, calStart.get(Calendar.YEAR));
				calEnd.set(Calendar.MONTH, calStart.get(Calendar.MONTH));
				calEnd.set(Calendar.DAY_OF_MONTH, calStart.get(Calendar.DAY_OF_MONTH));
				calEnd.set(Calendar.HOUR_OF_DAY, calEnd.get(Calendar.HOUR_OF_DAY));
				calEnd.set(Calendar.MINUTE, calEnd.get(Calendar.MINUTE));
				calEnd.set(Calendar.SECOND, 0);
				calEnd.set(Calendar.MILLISECOND, 0);
				
				calEnd.add(Calendar.DAY_OF_MONTH, 1);
				lEndTimeUTC = calEnd.getTimeInMillis();
			}
		}

		// A duration replaces the end only when no EndTime was spoken. It is measured from the
		// start, including a defaulted start.
		if (sDuration != null && sDuration.length() > 0) {
			// If there is a duration and no end time, calculate the end time based on the start time + the duration
			if (sEndTime == null || sEndTime.length() == 0) {
				lEndTimeUTC = parseDuration(lStartTimeUTC, sDuration);
			}
		}
		
		// Convert from UTC to local time
		long    lStartTimestamp      = 0;
		long  	lEndTimestamp        = 0;

		lStartTimestamp = convertFromUTCToLocalKeepTime(lStartTimeUTC); 
		lEndTimestamp   = convertFromUTCToLocalKeepTime(lEndTimeUTC); 
		
		// Put the start and end times in the event
		cvEvent.put("startTimestampUTC", lStartTimestamp);
		cvEvent.put("endTimestampUTC",   lEndTimestamp);

		// The local column is the instant plus the zone offset at that instant. At UTC+2 that adds
		// 7200000.
		cvEvent.put("startTimestampLocal", lStartTimestamp + TimeZone.getDefault().getOffset(lStartTimestamp));
		cvEvent.put("endTimestampLocal",   lEndTimestamp + TimeZone.getDefault().getOffset(lEndTimestamp));

		// Fill out the timezone information if we have it
		String sTimeZoneID = TimeZone.getDefault().getID();
		cvEvent.put("eventTZ", sTimeZoneID);
		cvEvent.put("rruleTZ", sTimeZoneID);
		if (sTimeZoneID != null && sTimeZoneID.length() > 0) {
			// Get the timezone information
			cvEvent.put("eventTZInfo", CL_Tables.Events.getTimeZoneInfo(getContext(), TimeZone.getTimeZone(sTimeZoneID)));
		}

		if (cVoiceCommand.hasVariable("Location")) {
			cvEvent.put("location", cVoiceCommand.getVariable("Location"));
		}
		if (cVoiceCommand.hasVariable("Category")) {
		    String sCategory = cVoiceCommand.getVariable("Category");
		    cvEvent.put("clxcategory", sCategory);
            cvEvent.put("multiCategory", CL_Tables.normalizeList(sCategory));
		}
		if (cVoiceCommand.hasVariable("Note")) {
			cvEvent.put("note", cVoiceCommand.getVariable("Note"));
		}

		cvEvent.put("recordType", (short) 2);

		return cvEvent;
    }

    /**
     * Returns null for a null command. StartTime and EndTime are parsed as dates, not clock times,
     * and both default to the On date.
     */
    public ContentValues voiceCommandToTaskValues(VoiceCommand cVoiceCommand) {
		if (cVoiceCommand == null) {
			return null;
		}
		
		ContentValues  cvTask   = new ContentValues();
		String         sName    = cVoiceCommand.getVariable("Name");
		if (sName != null && sName.length() > 0) {
			cvTask.put("subject", sName);
		}
		
		String  sOnDate        = cVoiceCommand.getVariable("On");
		String  sStartTime	   = cVoiceCommand.getVariable("StartTime");
		String  sEndTime	   = cVoiceCommand.getVariable("EndTime");
		String  sDuration	   = cVoiceCommand.getVariable("Duration");
		long    lOnDate        = 0;
		long    lStartTime     = 0;
		long    lEndTime       = 0;

		if (sOnDate != null && sOnDate.length() > 0) {
			lOnDate = parseDate(sOnDate);
		}
		// Both dates default to the "on" date
		lStartTime = lOnDate;
		lEndTime   = lOnDate;
		if (sStartTime != null && sStartTime.length() > 0) {
			lStartTime = parseDate(sStartTime);
		}
		if (sEndTime != null && sEndTime.length() > 0) {
			lEndTime = parseDate(sEndTime);
		}
		
		// If the end time is earlier than the start time make the start time the same time as the end time
		if (lEndTime != 0 && lStartTime != 0) {
			if (lEndTime < lStartTime) {
				lStartTime = lEndTime;
			}
		}
		
		if (sDuration != null && sDuration.length() > 0) {
			// If a duration is specified and there is no end time specified calculate the end time
			if (sEndTime == null || sEndTime.length() == 0) {
				// The next-hour default applies only when a duration needs a start to count from.
				if (lStartTime == 0) {
					Calendar calNow = Calendar.getInstance();
					
					Calendar calTarget = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					
					calTarget.set(Calendar.YEAR, calNow.get(Calendar.YEAR));
					calTarget.set(Calendar.MONTH, calNow.get(Calendar.MONTH));
					calTarget.set(Calendar.DAY_OF_MONTH, calNow.get(Calendar.DAY_OF_MONTH));
					calTarget.set(Calendar.HOUR_OF_DAY, calNow.get(Calendar.HOUR_OF_DAY) + 1);
					calTarget.set(Calendar.MINUTE, 0);
					calTarget.set(Calendar.SECOND, 0);
					calTarget.set(Calendar.MILLISECOND, 0);
					lEndTime = lStartTime = calTarget.getTimeInMillis();
				}

				lEndTime = parseDuration(lStartTime, sDuration);
			}
		}

		// Verify the dates as untimed dates in UTC
		if (lStartTime != 0) {
			lStartTime = Utility.verifyUntimedDateInUTC(lStartTime);
		}
		if (lEndTime != 0) {
			lEndTime = Utility.verifyUntimedDateInUTC(lEndTime);
		}

		cvTask.put("startDate2", lStartTime);
		cvTask.put("startTimestamp", lEndTime);
		
		if (cVoiceCommand.hasVariable("Location")) {
			cvTask.put("location", cVoiceCommand.getVariable("Location"));
		}
		if (cVoiceCommand.hasVariable("Category")) {
            String sCategory = cVoiceCommand.getVariable("Category");
            cvTask.put("clxcategory", sCategory);
            cvTask.put("multiCategory", CL_Tables.normalizeList(sCategory));
		}
		if (cVoiceCommand.hasVariable("Note")) {
			cvTask.put("note", cVoiceCommand.getVariable("Note"));
		}
		
		cvTask.put("recordType", (short) 3);

		return cvTask;
    }

    public ContentValues voiceCommandToMemoValues(VoiceCommand cVoiceCommand) {
		if (cVoiceCommand == null) {
			return null;
		}
		
		ContentValues  cvMemo   = new ContentValues();
		String         sName    = cVoiceCommand.getVariable("Name");
		if (sName != null && sName.length() > 0) {
			cvMemo.put("subject", sName);
		}
		
		if (cVoiceCommand.hasVariable("Category")) {
            String sCategory = cVoiceCommand.getVariable("Category");
            cvMemo.put("clxcategory", sCategory);
            cvMemo.put("multiCategory", CL_Tables.normalizeList(sCategory));
		}
		if (cVoiceCommand.hasVariable("Note")) {
			cvMemo.put("note", cVoiceCommand.getVariable("Note"));
		}

		cvMemo.put("recordType", (short) 4);

		return cvMemo;
    }

    /**
     * Returns null for a null command. The amount is stored as an integer in the currency's
     * smallest unit, together with the currency id.
     */
    public ContentValues voiceCommandToExpenseValues(VoiceCommand cVoiceCommand) {
		if (cVoiceCommand == null) {
			return null;
		}
		
		ContentValues  cvExpense   = new ContentValues();
		String         sName       = cVoiceCommand.getVariable("Name");
		
		if (sName != null && sName.length() > 0) {
			cvExpense.put("vendor", sName);
		}

		if (cVoiceCommand.hasVariable("Amount")) {
			String sAmount = cVoiceCommand.getVariable("Amount");
			long   lCurrency = -1;
			int    iDigits   = 0;
			
			if (App.DB != null && sAmount != null && sAmount.length() > 0) {
				// A first character that is not a digit, '.' or ',' is looked up as a currency
				// name. The symbol is removed only if a matching currency is found.
				String sTemp = sAmount.substring(0, 1);
				if (Utility.isNumber(sTemp.charAt(0)) == false && sTemp.equalsIgnoreCase(".") == false && sTemp.equalsIgnoreCase(",") == false) {
					// Must be a currency
					Cursor cCurrency = App.DB.getExpenseCurrencies("name=?", new String[] {sTemp}, null);
					if (cCurrency != null) {
						boolean bResults = cCurrency.moveToFirst();
						if (bResults == true) {
							// Column 2 holds the currency's number of decimal places and column 0
							// its id.
							iDigits  = cCurrency.getInt(2);
							lCurrency = cCurrency.getLong(0);
							sAmount = sAmount.substring(1);
						}
						cCurrency.close();
					}
				}
			}

			// Without a recognised symbol, currency 0 from the database is used. Only when that is
			// also unavailable is a leading $, £, € or ¥ read.
			if (lCurrency == -1) {
				ExpenseCurrencyInfo curInfo = null;
				if (App.DB != null) {
					curInfo = App.DB.getExpenseCurrencyInfo(0L);
				}
				
				if (curInfo != null) {
					lCurrency = curInfo.ID;
					iDigits   = curInfo.Digits;
				}
				else {
					// These three get two decimal places. ¥ keeps zero, and any other start leaves
					// the currency at -1.
					if (sAmount.startsWith("$") == true || sAmount.startsWith("€") == true || sAmount.startsWith("£") == true) {
						if (sAmount.startsWith("$") == true) {
							lCurrency = 0;
						}
						else if (sAmount.startsWith("£") == true) {
							lCurrency = 1;
						}
						else if (sAmount.startsWith("€") == true) {
							lCurrency = 2;
						}
						iDigits = 2;
						sAmount = sAmount.substring(1);
					}
					else {
						if (sAmount.startsWith("¥") == true) {
							lCurrency = 3;
							sAmount = sAmount.substring(1);
						}
					}
				}
			}
			
			// Strip off the decimal point and save the amount and convert the amount into an integer
			long   lAmount = 0;
			// Worked example with two places: "22.5" is padded to "22.500", giving left "22" and
			// right "50", so 2250 is stored. "22" becomes "22.00", so 2200 is stored.
			int iPlace = sAmount.indexOf(".");
			if (iPlace < 0) {
				sAmount += ".";
				iPlace = sAmount.indexOf(".");
			}
			
			// Pad out any places so 22.50 would be changed to 2250 for dollar amounts etc...
			for (int i = 0; i < iDigits; i++) {
				sAmount += "0";
			}
			
			if (iPlace >= 0) {
				String sLeft  = sAmount.substring(0, iPlace);
				// With zero places, the right part is empty and any fraction is dropped, so "22.5"
				// gives 22.
				String sRight = sAmount.substring(iPlace + 1, iDigits + iPlace + 1);

				sAmount = sLeft + sRight;
			}
			
			try {
				// If parsing fails, neither amount nor currency is put.
				lAmount = Long.parseLong(sAmount);
				cvExpense.put("amount", lAmount);
				cvExpense.put("currency", lCurrency);
			}
			catch (NumberFormatException nfex) {
				
			}
		}
		if (cVoiceCommand.hasVariable("Type")) {
			if (m_hashExpenseTypes == null) {
				m_hashExpenseTypes = getExpenseTypes();
			}
			
			if (m_hashExpenseTypes != null) {
				// A spoken type that is not in the map stores no type. The default below is used
				// only when no Type was spoken at all.
				ExpenseTypeInfo etiType = m_hashExpenseTypes.get(cVoiceCommand.getVariable("Type").toUpperCase());
				if (etiType != null) {
					cvExpense.put("type", etiType.ID);
					cvExpense.put("typeString", etiType.Name);
				}
			}
		}
		else {
			// The map is built here for its side effect of setting m_expenseTypeDefault.
			if (m_hashExpenseTypes == null) {
				m_hashExpenseTypes = getExpenseTypes();
			}
			if (m_expenseTypeDefault != null) {
				// Use the first available expense type as the default
				cvExpense.put("type", m_expenseTypeDefault.ID);
				cvExpense.put("typeString", m_expenseTypeDefault.Name);
			}
		}

		if (cVoiceCommand.hasVariable("Payment")) {
			if (m_hashExpenseMethods == null) {
				m_hashExpenseMethods = getExpenseMethods();
			}
			
			if (m_hashExpenseMethods != null) {
			    String sPayment = cVoiceCommand.getVariable("Payment");
				ExpenseMethodInfo emiMethod = m_hashExpenseMethods.get(sPayment.toUpperCase());
				
				// Also try the spaced and the camel case forms of the payment method
				if (emiMethod == null)
				{
				    emiMethod = m_hashExpenseMethods.get(convertCamcelCaseToSpaces(sPayment).toUpperCase());
				}
                if (emiMethod == null)
				{
				    emiMethod = m_hashExpenseMethods.get(convertToCamelCase(sPayment).toUpperCase());
				}

				if (emiMethod != null) {
					cvExpense.put("payment", emiMethod.ID);
				}
			}
		}
		
		if (cVoiceCommand.hasVariable("Location")) {
			cvExpense.put("location", cVoiceCommand.getVariable("Location"));
		}
		if (cVoiceCommand.hasVariable("Category")) {
		    String sCategory = cVoiceCommand.getVariable("Category");
		    cvExpense.put("clxcategory", sCategory);
            cvExpense.put("multiCategory", CL_Tables.normalizeList(sCategory));
		}
		
		if (cVoiceCommand.hasVariable("Note")) {
			cvExpense.put("note", cVoiceCommand.getVariable("Note"));
		}

		cvExpense.put("recordType", (short) 6);

		return cvExpense;
    }
	

    /**
     * Returns null for a null command. The record stores a start instant plus a duration in whole
     * minutes.
     */
    public ContentValues voiceCommandToHistoryValues(VoiceCommand cVoiceCommand) {
		if (cVoiceCommand == null) {
			return null;
		}

		ContentValues  cvHistory   = new ContentValues();
		String         sName    = cVoiceCommand.getVariable("Name");
		
		if (sName != null && sName.length() > 0) {
			cvHistory.put("subject", sName);
		}
		
		if (cVoiceCommand.hasVariable("Type")) {
			if (m_hashHistoryTypes == null) {
				m_hashHistoryTypes = getHistoryTypes();
			}
			
			if (m_hashHistoryTypes != null) {
				HistoryTypeInfo htiType = m_hashHistoryTypes.get(cVoiceCommand.getVariable("Type").toUpperCase());
				if (htiType != null) {
					cvHistory.put("type", htiType.ID);
				}
			}
		}

		String  sOnDate        = cVoiceCommand.getVariable("On");
		String  sStartTime	   = cVoiceCommand.getVariable("StartTime");
		String  sEndTime	   = cVoiceCommand.getVariable("EndTime");
		String  sDuration	   = cVoiceCommand.getVariable("Duration");

		long    lOnDate        = 0;
		long    lStartTimeUTC  = 0;
		long    lEndTimeUTC    = 0;

		if (sOnDate != null && sOnDate.length() > 0) {
			lOnDate = parseDate(sOnDate);
		}
		if (sStartTime != null && sStartTime.length() > 0) {
			lStartTimeUTC = parseTime(lOnDate, sStartTime);
		}
		if (sEndTime != null && sEndTime.length() > 0) {
			lEndTimeUTC = parseTime(lOnDate, sEndTime);
		}

		// If there is a start time and no end time, make the end time 1 hour after the start time
		if (lEndTimeUTC == 0 && lStartTimeUTC != 0) {
			lEndTimeUTC = lStartTimeUTC + 3600000L;
		}

		// If there is no start time, make the start time the same as the end time
		if (lStartTimeUTC == 0) {
			lStartTimeUTC = lEndTimeUTC;
		}
		
		// If the start time is later than the end time, make the end time the same as the start time
		if (lEndTimeUTC < lStartTimeUTC) {
			lEndTimeUTC = lStartTimeUTC;
		}

		if (sDuration != null && sDuration.length() > 0) {
			// If there is a duration and no end time, calculate the end time based on the start time + the duration
			if (sEndTime == null || sEndTime.length() == 0) {
				lEndTimeUTC = parseDuration(lStartTimeUTC, sDuration);
			}
		}
		
		// Convert from UTC to local time
		long  	   lTimestamp        = 0;
		long       lDurationMinutes  = 0;

		// Both times must be set, or neither timeStamp nor duration is stored. 14:00 to 15:30
		// gives a duration of 90.
		if (lStartTimeUTC != 0 && lEndTimeUTC != 0) {
			lTimestamp       = convertFromUTCToLocalKeepTime(lStartTimeUTC);
			lDurationMinutes = (convertFromUTCToLocalKeepTime(lEndTimeUTC) - lTimestamp) / 60000L;

			// Put the start time and the duration in the History
			cvHistory.put("timeStamp", lTimestamp);
			cvHistory.put("duration", lDurationMinutes);
		}
		
		if (cVoiceCommand.hasVariable("Location")) {
			cvHistory.put("location", cVoiceCommand.getVariable("Location"));
		}
		if (cVoiceCommand.hasVariable("Category")) {
            String sCategory = cVoiceCommand.getVariable("Category");
            // History uses the "category" column where the other record types use "clxcategory".
            cvHistory.put("category", sCategory);
            cvHistory.put("multiCategory", CL_Tables.normalizeList(sCategory));
		}
		
		if (cVoiceCommand.hasVariable("Note")) {
			cvHistory.put("note", cVoiceCommand.getVariable("Note"));
		}

		cvHistory.put("recordType", (short) 7);

		return cvHistory;
    }

    public ContentValues voiceCommandToCategoryValues(VoiceCommand cVoiceCommand) {
		if (cVoiceCommand == null) {
			return null;
		}

		ContentValues  cvCategory   = new ContentValues();
		// The same random index feeds both colorIndex and color, so the two always agree.
		int            iColorIndex  = CL_Tables.Categories.getRandomColorIndex();
	    String         sName        = cVoiceCommand.getVariable("Name");
		
		if (sName != null && sName.length() > 0) {
			cvCategory.put("clxcategory", sName);
		}
		
		// Get a random color for the category index
		cvCategory.put("colorIndex", iColorIndex);
		cvCategory.put("color", CL_Tables.Categories.AndroidToColor(CL_Tables.Categories.COLORS[iColorIndex]));
		// New categories are enabled for every record type.
		cvCategory.put("isContact", 1);
		cvCategory.put("isCalendar", 1);
		cvCategory.put("isTask", 1);
		cvCategory.put("isMemo", 1);
		cvCategory.put("isExpense", 1);
		cvCategory.put("isHistory", 1);
		
		return cvCategory;
    }

    public String voiceCommandToToastText(VoiceCommand cVoiceCommand) {
		if (cVoiceCommand == null) {
			return null;
		}

		// Returns the Name as is, including null or empty. Only a non-empty name is wrapped in the
		// feedback sentence.
		String sString = cVoiceCommand.getVariable("Name");

		if (sString != null && sString.length() > 0) {
			String sType = Record.getTypeString(getContext(), cVoiceCommand.getType());
			sString = Utility.getString(getContext().getString(R.string.voice_command_feedback), sType, sString);
		}
		
		return sString;
    }
    
    public boolean processOpenCommand(VoiceCommand cVoiceCommand) {
		boolean bResults = false;
		
		if (cVoiceCommand == null) {
			Log.d(TAG, "processOpenCommand() failed, invalid command");
			return false;
		}

		if (App.DB == null) {
			Log.d(TAG, "processOpenCommand() failed, no db access");
			return false;
		}

		// An unknown app number gives no intent, so nothing is started and false is returned.
		Intent intentLaunch = getIntentForApp(cVoiceCommand.getApp(), false);
		if (intentLaunch != null) {
			if (!(getContext() instanceof Activity)) {
				intentLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			getContext().startActivity(intentLaunch);
			bResults = true;
		}

		return bResults;
	}
	
    public boolean processReadCommand(VoiceCommand cVoiceCommand) {
		boolean bResults = false;
		
		if (cVoiceCommand == null) {
			Log.d(TAG, "processReadCommand() failed, invalid command");
			return false;
		}

		if (App.DB == null) {
			Log.d(TAG, "processReadCommand() failed, no db access");
			return false;
		}

		Intent intentLaunch = getIntentForApp(cVoiceCommand.getApp(), true);
		if (intentLaunch != null) {
			// This extra is what separates a read command from an open command.
			intentLaunch.putExtra("extraLaunchTTS", true);

			if (!(getContext() instanceof Activity)) {
				intentLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			getContext().startActivity(intentLaunch);
			bResults = true;
		}

		return bResults;
	}

    /**
     * @param iApp The app of the voice command
     * @param bForRead True if the intent should be for reading. 
     * @return The launch intent, or null for an unknown app
     */
	private Intent getIntentForApp(int iApp, boolean bForRead) {
		Intent intentLaunch = null;
		
		// App APP_DEJACALENDAR opens the event list for reading and the event screen otherwise. Unknown numbers
		// return null.
		switch (iApp) {
		case VoiceCommand.APP_DEJAOFFICE:
			intentLaunch = DejaLink.getLaunchIntent(getContext());
			break;
		case VoiceCommand.APP_DEJACONTACTS:
			intentLaunch = ContactsListActivity.getLaunchIntent(getContext());
			break;
		case VoiceCommand.APP_DEJACALENDAR:
			if (bForRead == true) {
				intentLaunch = EventsListActivity.getLaunchIntent(getContext());
			}
			else {
				intentLaunch = DejaLink.getEventActivityIntent(getContext());
			}
			break;
		case VoiceCommand.APP_DEJATASKS:
			intentLaunch = TasksListActivity.getLaunchIntent(getContext());
			break;
		case VoiceCommand.APP_DEJAMEMOS:
			intentLaunch = MemosListActivity.getLaunchIntent(getContext());
			break;
		case VoiceCommand.APP_DEJAEXPENSE:
			intentLaunch = ExpensesListActivity.getLaunchIntent(getContext());
			break;
		case VoiceCommand.APP_DEJAJOURNAL:
			intentLaunch = HistoryListActivity.getLaunchIntent(getContext()); 
			break;
		case VoiceCommand.APP_DEJACATEGORY:
			intentLaunch = CategoryListActivity.getLaunchIntent(getContext());
			break;
		case VoiceCommand.APP_DEJATODAY:
			intentLaunch = TodayListActivity.getLaunchIntent(getContext());
			break;
		case VoiceCommand.APP_DEJAALARMS:
			intentLaunch = AlarmAppListActivity.getLaunchIntent(getContext());
			break;
		}
		
		return intentLaunch;
	}

	private boolean processSnoozeCommand(VoiceCommand cVoiceCommand) {
		boolean bResults = false;

		// Without an alarm database nothing is snoozed and false is returned.
		if (App.AlarmDB != null) {
			App.AlarmDB.snoozeAll();
			bResults = true;
		}
		
		return bResults;
	}


	/**
	 * Changes cvOriginal in place. Only type 1 gets the field-aware contact merge. Every other
	 * type copies all updates over.
	 */
	public boolean mergeValues(int type, ContentValues cvOriginal, ContentValues cvUpdates) {
	    if (cvOriginal == null) {
	        return false;
	    }

        if (cvUpdates == null) {
            return false;
        }

        ArrayList<String> arrChangedKeys = getChangedKeys(cvOriginal, cvUpdates);
        
        if (type == 1) {
            // Contacts
            updateMergedValues_Contact(cvOriginal, cvUpdates, arrChangedKeys);
        }
        else {
            // Default is to just overwrite the values
            cvOriginal.putAll(cvUpdates);
        }
        
	    return true;
	}
	
	/**
	 * Takes two sets of values and returns the list of keys sets in the updates that do not match the values in the original
	 */
	public ArrayList<String> getChangedKeys(ContentValues cvOriginal, ContentValues cvUpdates) {
	    if (cvOriginal == null) {
            return null;
        }
        
        if (cvUpdates == null) {
            return null;
        }
        
        ArrayList<String> arrChangedKeys = new ArrayList<String>();
        
        for (Map.Entry<String, Object> entry : cvUpdates.valueSet()) {
            // Check if the original contain the same key
            if (cvOriginal.containsKey(entry.getKey()) == false) {
                // The updates have a new value that did not exist in the original so add this change to the list
                arrChangedKeys.add(entry.getKey());
            }
            else {
                Object oOriginalValue = cvOriginal.get(entry.getKey());
                
                if (entry.getValue() == null && oOriginalValue != null) {
                    arrChangedKeys.add(entry.getKey());
                }
                else {
                    if (entry.getValue() != null && entry.getValue().equals(oOriginalValue) == false) {
                        // Not the same value so add it to the list
                        arrChangedKeys.add(entry.getKey());
                    }
                }
            }
        }
        
        return arrChangedKeys;
	}	

    private void updateMergedValues_Contact(ContentValues cvOriginal, ContentValues cvUpdates, ArrayList<String> arrChangedKeys) {
        boolean bFullName     = false;
        boolean bFirstMiddLast = false;
        boolean bPhones          = false;
        
        ArrayList<String> arrPhoneValues = new ArrayList<String>();
        
        for (String sKey : arrChangedKeys) {
            // Every changed string value in the updates gets an upper-case first letter before it
            // is merged.
            upperKey(cvUpdates, sKey);
            
            if (sKey.equalsIgnoreCase("fullName")) {
                bFullName = true;
            }
            else if (sKey.equalsIgnoreCase("firstName") || sKey.equalsIgnoreCase("middleName") ||
                        sKey.equalsIgnoreCase("lastName") || sKey.equalsIgnoreCase("prefix") ||
                        sKey.equalsIgnoreCase("suffix")) {
                bFirstMiddLast = true;
            }
            
            // Phone keys skip the generic merge. Their value and label are merged together after
            // the loop so that duplicates are detected.
            if (sKey.startsWith("phoneValue") || sKey.startsWith("phoneLabel") || sKey.startsWith("phoneCustomLabel")) {
                if (sKey.startsWith("phoneValue")) {
                    arrPhoneValues.add(sKey);
                }
                
                // Phone
                bPhones = true;
                continue;
            }
            mergeValue(sKey, cvOriginal, cvUpdates);
        }
        
        // Before updating the full name and first middle last, make sure we have the other half to make the
        // first middle last variables
        
        if (bFullName == true) {
            // If both the full name and name parts changed, the block below runs second and
            // rebuilds fullName from the parts.
            String sFullName = cvOriginal.getAsString("fullName");
            String sNames[]  = CL_Tables.ClxContacts.splitFullName(sFullName);
            String sCompany  = cvOriginal.getAsString("companyName");
            cvOriginal.put("prefix",      sNames[0]);
            cvOriginal.put("firstName",   sNames[1]);
            cvOriginal.put("middleName",  sNames[2]);
            cvOriginal.put("lastName",    sNames[3]);
            cvOriginal.put("suffix",      sNames[4]);
            cvOriginal.put("displayText", CL_Tables.ClxContacts.createFileAs(sNames[1], sNames[2], sNames[3], sCompany));
        }
        
        if (bFirstMiddLast == true) {
            String sFirst    = cvOriginal.getAsString("firstName");
            String sMiddle   = cvOriginal.getAsString("middleName");
            String sLast     = cvOriginal.getAsString("lastName");
            String sPrefix   = cvOriginal.getAsString("prefix");
            String sSuffix   = cvOriginal.getAsString("suffix");
            String sCompany  = cvOriginal.getAsString("companyName");
            
            // Make the full name and fileas/display text from the first, middle, last names
            cvOriginal.put("fullName",
                    CL_Tables.ClxContacts.createFullName(sFirst, sMiddle, sLast, sPrefix, sSuffix));
            cvOriginal.put("displayText", CL_Tables.ClxContacts.createFileAs(sFirst, sMiddle, sLast, sCompany)); 
        }
        
        if (bPhones == true) {
            for (String sKey : arrPhoneValues) {
                try {
                    // "phoneValue3" gives slot 3. A key with no numeric suffix is skipped.
                    int iPhoneIndex = Integer.parseInt( sKey.substring("phoneValue".length()) );
                    
                    String cPhoneValue = cvUpdates.getAsString(CL_Tables.ClxContacts.getPhoneValue(iPhoneIndex));
                    int cPhoneLabel    = cvUpdates.getAsInteger(CL_Tables.ClxContacts.getPhoneLabel(iPhoneIndex));
                    
                    mergePhoneValue(cvOriginal, cPhoneValue, cPhoneLabel);
                }
                catch (NumberFormatException nfex) { 
                }
            }
            compressPhones(cvOriginal);
        }
    }

    /**
     * Adds the phone to the values and merges with existing phone data if there 
     * might be a duplicate. If the value matches an existing value, that phone gets the new label. 
     * If the label matches an existing label, a null value clears the existing phone, otherwise the 
     * phone number is added at the first free slot. 
     * If the label does not match and value does not match, then the phone number will be 
     * added at the first free slot. 
     * 
     * @param cvContact
     * @param sPhoneValue
     * @param iPhoneLabel Phone label
     */
    private void mergePhoneValue(ContentValues cvContact, String sPhoneValue, int iPhoneLabel) {
        // Contacts have phone slots 1 to 10. A slot counts as used when its value key exists, even
        // if the value is null.
        int     iFreeSlot   = -1;
        int     iMatchSlot = -1;
        int     iOverwriteSlot = -1;
        String  sCurrentPhone;
        int     iCurrentLabel;

        for (int i = 1; i <= 10; i++) {
            if (cvContact.containsKey(CL_Tables.ClxContacts.getPhoneValue(i)) == true) {
                sCurrentPhone = cvContact.getAsString(CL_Tables.ClxContacts.getPhoneValue(i));
                iCurrentLabel  = cvContact.getAsInteger(CL_Tables.ClxContacts.getPhoneLabel(i));
                
                // The first slot with a case-insensitively equal number wins and only its label is
                // changed.
                if (iMatchSlot == -1 && (sCurrentPhone != null && sCurrentPhone.equalsIgnoreCase(sPhoneValue))) {
                    // Phone match
                    iMatchSlot = i;
                }
                if (iOverwriteSlot == -1 && iCurrentLabel == iPhoneLabel) {
                    // Label matches a phone number that already exists
                    iOverwriteSlot = i;
                }
            }
            else {
                if (iFreeSlot == -1) {
                    iFreeSlot = i;
                }
            }
        }
        
        // iFreeSlot will now have a slot number that can be used
        if (iMatchSlot != -1) {
            // Change the value label to the new label
            cvContact.put(CL_Tables.ClxContacts.getPhoneLabel(iMatchSlot), iPhoneLabel);
        }
        else if (iOverwriteSlot != -1) {
            if (sPhoneValue == null) {
                // Remove the previous phone number
                cvContact.put(CL_Tables.ClxContacts.getPhoneValue(iOverwriteSlot), (String)null);
            }
            else {
                cvContact.put(CL_Tables.ClxContacts.getPhoneValue(iFreeSlot), sPhoneValue);
                cvContact.put(CL_Tables.ClxContacts.getPhoneLabel(iFreeSlot), iPhoneLabel);
            }
        }
        else {
            // Put the new phone number in the contact at the first empty slot
            cvContact.put(CL_Tables.ClxContacts.getPhoneValue(iFreeSlot), sPhoneValue);
            cvContact.put(CL_Tables.ClxContacts.getPhoneLabel(iFreeSlot), iPhoneLabel);
        }
    }

	    /**
	     * Scan through the phones and bring up any phones that have empty values in a higher place 
	     * so phoneValue3 would be brought down into phoneValue1 if those slots are open
	     * 
	     * @param cvContact
	     */
	    private void compressPhones(ContentValues cvContact) {
	        String  sValue;
	    	int		iPhoneLabel = 0;
	
	        for (int i = 1; i <= 10; i++) {
	            if (cvContact.containsKey(CL_Tables.ClxContacts.getPhoneValue(i)) == true) {
	                sValue = cvContact.getAsString(CL_Tables.ClxContacts.getPhoneValue(i));
	            }
	            else {
	                sValue = null;
	            }

	            if (sValue == null || sValue.length() == 0) {
	                // There is no value here see if we can find one below this slot
	                for (int j = i + 1; j <= 10; j++) {
	                    sValue = cvContact.getAsString(CL_Tables.ClxContacts.getPhoneValue(j));
	
	                    if (cvContact.containsKey(CL_Tables.ClxContacts.getPhoneLabel(j)) == true) {
	                    	iPhoneLabel = cvContact.getAsInteger(CL_Tables.ClxContacts.getPhoneLabel(j));
	                    }
	
	                    if (sValue != null && sValue.length() > 0) {
	                        // Found one copy from the higher slot and then clear it
	                        cvContact.put(CL_Tables.ClxContacts.getPhoneValue(i), sValue);
	                        cvContact.put(CL_Tables.ClxContacts.getPhoneLabel(i), iPhoneLabel);
	
	                        cvContact.put(CL_Tables.ClxContacts.getPhoneValue(j), (String)null);
	                        cvContact.put(CL_Tables.ClxContacts.getPhoneLabel(j), 0);
	                        break;
	                    }
	                }
	
	                // Stops at the first empty slot with no filled slot below it.
	                if (sValue == null || sValue.length() == 0) {
	                    // We must have reached the end so get out
	                    return;
	                }
	            }
	        }
	    }

    /**
     * A null update removes the key instead of storing null. Each supported type needs its own put
     * overload, and values of any other type are left unmerged.
     */
    private void mergeValue(String sKey, ContentValues cvOriginal, ContentValues cvUpdates) {
        if (cvUpdates.containsKey(sKey) == true) {
            Object cvValue = cvUpdates.get(sKey);
            
            if (cvValue == null) {
                cvOriginal.remove(sKey);
            }
            else {
                if (cvValue instanceof String) {
                    cvOriginal.put(sKey, (String)cvValue);
                }
                else if (cvValue instanceof Integer) {
                    cvOriginal.put(sKey, (Integer)cvValue);
                }
                else if (cvValue instanceof Long) {
                    cvOriginal.put(sKey, (Long)cvValue);
                }
                else if (cvValue instanceof Short) {
                    cvOriginal.put(sKey, (Short)cvValue);
                }
                else if (cvValue instanceof Boolean) {
                    cvOriginal.put(sKey, (Boolean)cvValue);
                }
                else if (cvValue instanceof Float) {
                    cvOriginal.put(sKey, (Float)cvValue);
                }
                else if (cvValue instanceof Double) {
                    cvOriginal.put(sKey, (Double)cvValue);
                }
                else if (cvValue instanceof Byte) {
                    cvOriginal.put(sKey, (Byte)cvValue);
                }
                else if (cvValue instanceof byte[]) {
                    cvOriginal.put(sKey, (byte[])cvValue);
                }
            }
        }
    }

    private void upperKey(ContentValues cvUpdates, String sKey) {
        if (cvUpdates.containsKey(sKey) == true) {
            Object cvValue = cvUpdates.get(sKey);
            
            if (cvValue instanceof String && ((String)cvValue).length() > 0) {
                String sString = (String)cvValue;
                // Only the first character changes, so "smith" becomes "Smith" and "mcDonald"
                // stays as it is.
                sString = sString.substring(0, 1).toUpperCase() + sString.substring(1);
                
                cvUpdates.put(sKey, sString);
            }
        }
    }
    
	/**
	 * Strips the number suffixes from a date. Converts 18th June, 2007 to 18 June, 2007 or 22nd June to 22 June
	 */
	public static String stripNumberParts(String sDateString) {
		String sNewDate = sDateString;

		sNewDate = stripNumberPart(sNewDate, "st");
		sNewDate = stripNumberPart(sNewDate, "nd");
		sNewDate = stripNumberPart(sNewDate, "rd");
		sNewDate = stripNumberPart(sNewDate, "th");

		return sNewDate;
	}

	/**
	 * Strips one specific number suffix. Very useful for dates like these: 18th June, 2007 or 1st January, 2010
	 */
	public static String stripNumberPart(String sDateString, String sString) {
		String sNewDate = sDateString;
		String sWorkString = null;
		
		if (sDateString != null && sDateString.length() != 0 && sString != null && sString.length() != 0) {
			sWorkString = sDateString.toLowerCase();
			sString = sString.toLowerCase();
			String sBuild = "";
			int    iLast  = 0;
			
			// Find a string by searching upper and lower case
			int iPosition = 0;
			while (iPosition >= 0) {
				// The search starts one past the previous position, so index 0 is never checked. A
				// match there could not follow a digit anyway.
				iPosition = sWorkString.indexOf(sString, iPosition + 1);
				// Check the previous char to see if it's a digit
				if (iPosition > 0 && Character.isDigit(sWorkString.charAt(iPosition-1)) == true) {
					// Text is copied from the original string rather than the lower-cased copy, so
					// the case of everything else is preserved.
					sBuild += sDateString.substring(iLast, iPosition);
					iLast = iPosition + sString.length();

					iPosition = iLast;
				}
			}
			// So far we have found and stripped any matches, now clean up the end
			sBuild += sDateString.substring(iLast);
			sNewDate = sBuild;
		}

		return sNewDate;
	}

	private Context getContext() {
		return m_cContext;
	}
	
	/**
	 * An id and display name for one history type. Name is upper-cased only for the map key, not
	 * in the stored object.
	 */
	private static class HistoryTypeInfo {
		public long   ID;
		public String Name;
		
		public HistoryTypeInfo() {
			ID = 0;
			Name = null;
		}
		
		public HistoryTypeInfo(long _id, String _name) {
			ID = _id;
			Name = _name;
		}
	}
}
