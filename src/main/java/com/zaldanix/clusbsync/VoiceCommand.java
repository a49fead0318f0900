package com.zaldanix.clusbsync;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Parses one spoken phrase into an action (ACTION_*), an app (APP_*), a record type code, and
 * field values keyed by the VARIABLE_* names. The number helpers are public and static.
 */
public class VoiceCommand {
	public static final String TAG = "VoiceCommand";

	/**
	 * Values returned by getApp. App is set only by Open, Read and Close.
	 */
	public static final int APP_INVALID     = 0;
	public static final int APP_DEJAOFFICE  = 1;
	public static final int APP_DEJACONTACTS = 2;
	public static final int APP_DEJACALENDAR = 3;
	public static final int APP_DEJATASKS    = 4;
	public static final int APP_DEJAMEMOS    = 5;
	public static final int APP_DEJAEXPENSE  = 6;
	public static final int APP_DEJAJOURNAL  = 7;
	public static final int APP_DEJACATEGORY = 8;
	public static final int APP_DEJATODAY    = 9;
	public static final int APP_DEJAALARMS   = 10;

	public static final int ACTION_ADD      = 1;
	public static final int ACTION_DELETE   = 2;
	public static final int ACTION_OPEN     = 3;
	public static final int ACTION_READ     = 4;
	public static final int ACTION_SNOOZE   = 5;
	public static final int ACTION_CLOSE    = 6;

	/**
	 * Keys of Variables, used by getVariable and hasVariable.
	 */
	public static final String VARIABLE_NAME        = "Name";
	public static final String VARIABLE_COMPANY     = "Company";
	public static final String VARIABLE_PHONE       = "Phone";
	public static final String VARIABLE_EMAIL       = "E-Mail";
	public static final String VARIABLE_NOTE        = "Note";
	public static final String VARIABLE_CATEGORY    = "Category";
	public static final String VARIABLE_STARTTIME   = "StartTime";
	public static final String VARIABLE_ENDTIME     = "EndTime";
	public static final String VARIABLE_DURATION    = "Duration";
	public static final String VARIABLE_AMOUNT      = "Amount";
	public static final String VARIABLE_PAIDTO      = "PaidTo";
	public static final String VARIABLE_LOCATION    = "Location";
	public static final String VARIABLE_TYPE        = "Type";
	public static final String VARIABLE_PAYMENT     = "Payment";
	public static final String VARIABLE_ON          = "On";
	public static final String VARIABLE_CONTACTS    = "Contacts";
	
	/**
	 * Contact-only keys, paired with the KEYWORD_CONTACT_* lists in initializeVariableList.
	 */
	public static final String VARIABLE_CONTACT_FIRSTNAME             = "FirstName";
	public static final String VARIABLE_CONTACT_MIDDLENAME            = "MiddleName";
	public static final String VARIABLE_CONTACT_LASTNAME              = "LastName";
	public static final String VARIABLE_CONTACT_PREFIX                = "Prefix";
	public static final String VARIABLE_CONTACT_SUFFIX                = "Suffix";
	public static final String VARIABLE_CONTACT_NICKNAME              = "Nickname";
	public static final String VARIABLE_CONTACT_JOBTITLE              = "JobTitle";
	public static final String VARIABLE_CONTACT_DEPARTMENT            = "Department";
	public static final String VARIABLE_CONTACT_SPOUSE                = "Spouse";
	public static final String VARIABLE_CONTACT_CHILDREN              = "Children";
	public static final String VARIABLE_CONTACT_WORKPHONE             = "WorkPhone";
	public static final String VARIABLE_CONTACT_HOMEPHONE             = "HomePhone";
	public static final String VARIABLE_CONTACT_MOBILEPHONE           = "MobilePhone";
	public static final String VARIABLE_CONTACT_WORKFAX               = "WorkFax";
	public static final String VARIABLE_CONTACT_ASSISTANTPHONE        = "AssistantPhone";
	public static final String VARIABLE_CONTACT_COMPANYPHONE          = "CompanyPhone";
	public static final String VARIABLE_CONTACT_OTHERPHONE            = "OtherPhone";
	public static final String VARIABLE_CONTACT_WEBSITE               = "Website";
	public static final String VARIABLE_CONTACT_IMCHAT                = "IMChat";
	public static final String VARIABLE_CONTACT_BIRTHDAY              = "Birthday";
	public static final String VARIABLE_CONTACT_ANNIVERSARY           = "Anniversary";

	// Currency words and symbols
	private static String[] CURRENCY_DOLLARS = new String[] { "Dollar", "Dollars", "$" };
	private static String[] CURRENCY_CENTS   = new String[] { "Cent", "Cents", "$" };
	private static String[] CURRENCY_EUROS   = new String[] { "Euro", "Euros", "\u20AC" }; // Unicode for Euro is 20 AC. 
	private static String[] CURRENCY_YEN     = new String[] { "Yen", "En", "\u00A5" }; // Unicode for Yen is 00 A5. 
	private static String[] CURRENCY_POUND   = new String[] { "Pound", "Pounds", "\u00A3" }; // Unicode for Pounds is 00 A3. 
	private static String[] CURRENCY_DECIMAL = new String[] { ".", "Point", "," };
	/**
	 * The output always uses ".", whichever decimal word was spoken.
	 */
	private static String CURRENCY_DECIMAL_SYMBOL = ".";
	private static String CURRENCY_SYMBOL_DOLLAR  = "$";
	private static String CURRENCY_SYMBOL_EURO    = "\u20AC"; // Unicode for Euro is 20 AC. 
	private static String CURRENCY_SYMBOL_YEN     = "\u00A5"; // Unicode for Yen is 00 A5. 
	private static String CURRENCY_SYMBOL_POUND   = "\u00A3"; // Unicode for Pounds is 00 A3. 

	// Class members
	private int Action = 0;
	private int Type = 0;
	/**
	 * Maps a field name to its spoken value. A null value marks a field removed by an edit
	 * command.
	 */
	private HashMap<String,String> Variables = new HashMap<String,String>();
	/**
	 * Set by Deja app names, by "in <Deja app>", by Snooze, and by every partial command.
	 */
	private boolean InDejaOffice = false;
	private int App = APP_INVALID;
	/**
	 * False for partial phrases, where Set/Remove words are honoured, validation is skipped, and a
	 * missing command word is allowed.
	 */
	private boolean FullCommand = false;
	/**
	 * Extra keyword-to-field pairs for the current type, filled only for contacts.
	 */
	private ArrayList<VariableInfo> VariableInfoList = new ArrayList<VariableInfo>();

	private TokenParser Tokens = new TokenParser();
	private String Text = null;
	/**
	 * The field still collecting words in parseRecord.
	 */
	private String VariableCurrent = null;

	// Keyword lists
	private String[] KEYWORD_CONTACT      = new String[] { "Contact", "DejaContact", "Contacts" };
	private String[] KEYWORD_EVENT        = new String[] { "Event", "Calendar", "DejaCalendar", "Events" }; 
	private String[] KEYWORD_TASK         = new String[] { "Task", "Todo", "DejaTask", "Tasks", "Todos" }; 
	private String[] KEYWORD_MEMO         = new String[] { "Memo", "Note", "DejaMemo", "Memos", "Notes" }; 
	private String[] KEYWORD_JOURNAL      = new String[] { "Journal", "History", "DejaJournal", "Journals", "Histories" }; 
	private String[] KEYWORD_EXPENSE      = new String[] { "Expense", "DejaExpense", "Expenses" }; 
	private String[] KEYWORD_CATEGORY     = new String[] { "Category", "DejaCategory", "Categories" }; 
	private String[] KEYWORD_NAME         = new String[] { "Name" };
	private String[] KEYWORD_COMPANY      = new String[] { "Company" }; // This keyword can conflict with VARIABLE_CONTACT_COMPANYPHONE. 
	private String[] KEYWORD_SUBJECT      = new String[] { "Subject", "Named", "Name", "Names" };
	private String[] KEYWORD_WITH         = new String[] { "With" };
	private String[] KEYWORD_PHONE        = new String[] { "Phone", "Telephone", "Number", "Phonenumber" };
	private String[] KEYWORD_NUMBER       = new String[] { "Number" }; // This keyword can conflict with VARIABLE_CONTACT_COMPANYPHONE. 
	private String[] KEYWORD_NOTE         = new String[] { "Note", "Memo" };
	private String[] KEYWORD_A            = new String[] { "A", "An" };
	/**
	 * The AND and END lists share "And" and "End". Which meaning applies depends on the order each
	 * reader tests them.
	 */
	private String[] KEYWORD_AND          = new String[] { "And", "End" };
	private String[] KEYWORD_OF           = new String[] { "Of" };
	private String[] KEYWORD_AT           = new String[] { "At" };
	private String[] KEYWORD_START        = new String[] { "Start", "Startdate", "Starttime", "Starts" };
	private String[] KEYWORD_END          = new String[] { "And", "End", "Endtime", "Due", "Duetime", "Due", "Ends", "Until", "Enddate", "Duedate" };
	private String[] KEYWORD_DURATION     = new String[] { "Duration" };
	private String[] KEYWORD_ON           = new String[] { "On" };
	/**
	 * Because "Four" is listed, a spoken "four" where a field keyword is expected is taken as
	 * "for".
	 */
	private String[] KEYWORD_FOR          = new String[] { "For", "Four" };
	private String[] KEYWORD_DAY_NAME     = new String[] { "Tomorrow", "Today", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday",  "Saturday" };
	private String[] KEYWORD_LOCATION     = new String[] { "Location" };
	private String[] KEYWORD_EMAIL        = new String[] { "Email", "Mail", "E-mail", "Male" };
	private String[] KEYWORD_DATE         = new String[] { "Date" };
	private String[] KEYWORD_TIME         = new String[] { "Time" };
	private String[] KEYWORD_AMOUNT       = new String[] { "Amount", "Cost", "Costs", "Price" };
	private String[] KEYWORD_PAID         = new String[] { "Paid" }; 
	private String[] KEYWORD_TO           = new String[] { "To", "Too", "Two" };
	private String[] KEYWORD_TYPE         = new String[] { "Type" };
	private String[] KEYWORD_PAYMENT      = new String[] { "Payment", "Using" };
	private String[] KEYWORD_IN           = new String[] { "In" }; 
	
	/**
	 * Optional leading verb of an edit phrase, skipped only for partial commands.
	 */
	private String[] KEYWORD_SET          = new String[] { "Set", "Replace", "Add", "Insert" }; 
	private String[] KEYWORD_REMOVE       = new String[] { "Remove", "Delete" }; 
	private String[] KEYWORD_CONTACT_FIRSTNAME      = new String[] { "First", "Firstname", "First Name" }; 
	private String[] KEYWORD_CONTACT_MIDDLENAME     = new String[] { "Middle", "Middlename", "Middle Name" }; 
	private String[] KEYWORD_CONTACT_LASTNAME       = new String[] { "Last", "Lastname", "Last Name" }; 
	private String[] KEYWORD_CONTACT_PREFIX         = new String[] { "Prefix", "Salutation" }; 
	private String[] KEYWORD_CONTACT_SUFFIX         = new String[] { "Suffix" }; 
	private String[] KEYWORD_CONTACT_NICKNAME       = new String[] { "Nickname", "Nick name" }; 
	private String[] KEYWORD_CONTACT_JOBTITLE       = new String[] { "Job Title" }; 
	private String[] KEYWORD_CONTACT_DEPARTMENT     = new String[] { "Department" }; 
	private String[] KEYWORD_CONTACT_SPOUSE         = new String[] { "Spouse", "Husband", "Wife" }; 
	private String[] KEYWORD_CONTACT_CHILDREN       = new String[] { "Children", "Child" }; 
	private String[] KEYWORD_CONTACT_WORKPHONE      = new String[] { "Work", "Work Phone", "Work Number" }; 
	private String[] KEYWORD_CONTACT_HOMEPHONE      = new String[] { "Home", "Home Phone", "Home Number" }; 
	private String[] KEYWORD_CONTACT_MOBILEPHONE    = new String[] { "Mobile", "Mobile Phone", "Mobile Number", "Cell", "Cell Phone", "Cellphone", "Cell Number" }; 
	private String[] KEYWORD_CONTACT_WORKFAX        = new String[] { "Work Fax", "Fax", "Fax Number", "Fax Phone" }; 
	private String[] KEYWORD_CONTACT_ASSISTANTPHONE = new String[] { "Assistant", "Assistant Phone", "Assistant Number" }; 
	private String[] KEYWORD_CONTACT_COMPANYPHONE   = new String[] { "Company Phone", "Company Number" }; // This keyword can conflict with KEYWORD_COMPANY and KEYWORD_NUMBER. 
	private String[] KEYWORD_CONTACT_OTHERPHONE     = new String[] { "Other Phone", "Other Number" }; 
	private String[] KEYWORD_CONTACT_WEBSITE        = new String[] { "Web", "Web site", "Website", "URL", "Web url" }; 
	private String[] KEYWORD_CONTACT_IMCHAT         = new String[] { "IM", "IM Chat" }; 
	private String[] KEYWORD_CONTACT_BIRTHDAY       = new String[] { "Birthday", "Birth day" };
	private String[] KEYWORD_CONTACT_ANNIVERSARY    = new String[] { "Anniversary" }; 

	private String[] KEYWORD_DEJAOFFICE   = new String[] { "DJO", "DejaOffice", "Deja Office", "Asia Office" }; 
	private String[] KEYWORD_DEJACONTACT  = new String[] { "DejaContact", "DejaContacts", "Deja Contact", "Deja Contacts", "Asia Contacts" };
	private String[] KEYWORD_DEJACALENDAR = new String[] { "DejaCalendar", "DejaCalendars", "Deja Calendar", "Deja Calendars", "Asia Calendar", "Asia Calendars" }; 
	private String[] KEYWORD_DEJATASK     = new String[] { "DejaTask", "DejaTasks", "Deja Task", "Deja Tasks", "Asia Task", "Asia Tasks" }; 
	private String[] KEYWORD_DEJAMEMO     = new String[] { "DejaMemo", "DejaMemos", "Deja Memo", "Deja Memos", "Asia Memo", "Asia Memos" }; 
	private String[] KEYWORD_DEJAEXPENSE  = new String[] { "DejaExpense", "DejaExpenses", "Deja Expense", "Deja Expenses", "Asia Expense", "Asia Expenses" }; 
	private String[] KEYWORD_DEJAJOURNAL  = new String[] { "DejaJournal", "DejaJournals", "DejaHistory", "DejaHistories", "Deja Journal", "Deja Journals", "Deja History", "Deja Histories", "Asia Journal", "Asia Journals", "Asia History", "Asia Histories" }; 
	private String[] KEYWORD_DEJACATEGORY = new String[] { "DejaCategory", "DejaCategories", "Deja Category", "Deja Categories", "Asia Category", "Asia Categories" }; 
	private String[] KEYWORD_DEJAALARMS   = new String[] { "DejaAlarm", "DejaAlarms", "Deja Alarm", "Deja Alarms", "Asia Alarm", "Asia Alarms" }; 
	private String[] KEYWORD_DEJATODAY    = new String[] { "DejaToday", "Deja Today", "Asia Today" };
	
	/**
	 * Optional word after an app name in a Create command.
	 */
	private String[] KEYWORD_RECORD        = new String[] { "Record" };
	private String[] KEYWORD_COMMAND_CREATE = new String[] { "Create", "Add", "Insert" };
	private String[] KEYWORD_COMMAND_OPEN   = new String[] { "Open", "Launch", "Run", "Display" };
	private String[] KEYWORD_COMMAND_READ   = new String[] { "Read", "Playback", "Play back" };
	private String[] KEYWORD_COMMAND_SNOOZE = new String[] { "Snooze" };
	private String[] KEYWORD_COMMAND_CLOSE  = new String[] { "Close", "Clothes" };

	/**
	 * Constructor
	 */
	public VoiceCommand() {
	}

	/**
	 *  Convert a string phrase to a command structure. 
	 *  Returns the resultant VoiceCommand class, or null on error. 
	 */
	public static VoiceCommand parse(String command) {
		// A full command with no preset record type.
		return parse(command, true, 0);
	}
	/**
	 * With fullCommand false, a phrase with no command word is taken as adding fields, edit words
	 * such as Remove are honoured, and type names the record kind using parseRecord's codes.
	 * Returns null for null or empty text, or when parsing fails.
	 */
	public static VoiceCommand parse(String command, boolean fullCommand, int type) {
		boolean parseResult;
		VoiceCommand result = null; 

		if(command == null || command.length() == 0)
			return null;
		
		result = new VoiceCommand();
		result.Text = command;
		result.FullCommand = fullCommand;
		result.Type = type;

		parseResult = result.parse();
		if(parseResult == false)
			result = null;

		return result;
	} // parse

	/**
	 * Null both when the field is absent and when it was removed; hasVariable tells the two apart.
	 */
	public String getVariable(String name) {
		if(Variables.containsKey(name) == true) {
			return Variables.get(name);
		} else
			return null;
	}

	public boolean hasVariable(String name) {
		return Variables.containsKey(name);
	}
	/**
	 *  Parse the buffer into tokens. 
	 */
	private boolean parse() {
		if(Text == null || Text.length() == 0)
			return false;

		if(Tokens.parse(Text) == false) {
			return false; 
		}

		if(Tokens.advanceToken(KEYWORD_COMMAND_CREATE) == true) {
			Action = ACTION_ADD;
			Tokens.advanceToken(KEYWORD_A);
			
			int recordTypeDejaOffice = 0;
			// "DejaOffice" alone sets InDejaOffice but names no record type.
			if(Tokens.advanceToken(KEYWORD_DEJAOFFICE) == true)
				InDejaOffice = true;
				
			// Tested before the plain record words below, which also list "DejaContact" and the
			// like. A match here also sets InDejaOffice and allows a following "Record".
			if(Tokens.advanceToken(KEYWORD_DEJACONTACT) == true) {
				recordTypeDejaOffice = 1; // Contacts
			} else if(Tokens.advanceToken(KEYWORD_DEJACALENDAR) == true) {
				recordTypeDejaOffice = 2; // Events
			} else if(Tokens.advanceToken(KEYWORD_DEJATASK) == true) {
				recordTypeDejaOffice = 3; // Tasks
			} else if(Tokens.advanceToken(KEYWORD_DEJAMEMO) == true) {
				recordTypeDejaOffice = 4; // Memos
			} else if(Tokens.advanceToken(KEYWORD_DEJAEXPENSE) == true) {
				recordTypeDejaOffice = 6; // Expenses
			} else if(Tokens.advanceToken(KEYWORD_DEJAJOURNAL) == true) {
				recordTypeDejaOffice = 7; // History
			} else if(Tokens.advanceToken(KEYWORD_DEJACATEGORY) == true) {
				recordTypeDejaOffice = 8; // Categories
			}
			
			if(recordTypeDejaOffice != 0) {
				InDejaOffice = true; // The user specified they wanted to see DejaOffice data. 
				Tokens.skipToken(KEYWORD_RECORD);
			}
				
			// A record word after the app name decides the type. "company" makes a contact whose
			// leading words fill Company instead of Name.
			if(Tokens.advanceToken(KEYWORD_CONTACT) == true) {
				return parseRecord(VARIABLE_NAME, 1);
			} else if(Tokens.advanceToken(KEYWORD_COMPANY) == true) {
				return parseRecord(VARIABLE_COMPANY, 1);
			} else if(Tokens.advanceToken(KEYWORD_EVENT) == true) {
				return parseRecord(VARIABLE_NAME, 2);
			} else if(Tokens.advanceToken(KEYWORD_TASK) == true) {
				return parseRecord(VARIABLE_NAME, 3);
			} else if(Tokens.advanceToken(KEYWORD_MEMO) == true) {
				return parseRecord(VARIABLE_NAME, 4);
			} else if(Tokens.advanceToken(KEYWORD_JOURNAL) == true) {
				return parseRecord(VARIABLE_NAME, 7);
			} else if(Tokens.advanceToken(KEYWORD_EXPENSE) == true) {
				return parseRecord(VARIABLE_NAME, 6);
			} else if(Tokens.advanceToken(KEYWORD_CATEGORY) == true) {
				return parseRecord(VARIABLE_NAME, 8);
			} else if(recordTypeDejaOffice != 0) {
				return parseRecord(VARIABLE_NAME, recordTypeDejaOffice);
			}
		
			// Create with no record type is rejected.
			return false;
		} else if(Tokens.advanceToken(KEYWORD_COMMAND_OPEN) == true) {
			Action = ACTION_OPEN;
			// Open and Read need an app name.
			if(getAppToken() == false || App == APP_INVALID)
				return false;

			return true; 
		} else if(Tokens.advanceToken(KEYWORD_COMMAND_READ) == true) {
			Action = ACTION_READ;
			if(getAppToken() == false || App == APP_INVALID)
				return false;

			return true; 
		} else if(Tokens.advanceToken(KEYWORD_COMMAND_SNOOZE) == true) {
			Action = ACTION_SNOOZE;
			// Snooze takes no app and reads no further words.
			InDejaOffice = true;
			return true; 
		} else if(Tokens.advanceToken(KEYWORD_COMMAND_CLOSE) == true) {
			Action = ACTION_CLOSE;
			getAppToken(); // Close is accepted even without an app. 

			return true; 
		}
		
		// Catch the case where the user did not type a command. 
		if(FullCommand == false) {
			// Partial phrase with no command word: the caller's type picks the field readers, and
			// the action is taken as ACTION_ADD.
			int type = Type;
			Action = ACTION_ADD;
			InDejaOffice = true; // Records added without a command always go to DejaOffice. 
			return parseRecord(VARIABLE_NAME, type);
		}
		
		// A full command must start with a command word.
		return false;
	} // parse

	/**
	 * Checks if the passed in token is in the array list.
	 */
	private static boolean isTokenInList(String token, String[] list) {
		// Exact match ignoring case. A null or empty token or list never matches.
		if(token == null || token.length() == 0 || list == null || list.length == 0)
			return false;
		
		for(String item: list) {
			if(item != null && token.equalsIgnoreCase(item) == true)
				return true;
		}
		
		return false;
	} // isTokenInList

	/**
	 *  Get an app token. Returns true if app token(s) found, returns false if none. 
	 */
	private boolean getAppToken() {
		// Reset so a failed lookup reports APP_INVALID.
		App = APP_INVALID;
		if(Tokens.advanceToken(KEYWORD_DEJAOFFICE) == true) {
			App = APP_DEJAOFFICE;
		} else if(Tokens.advanceToken(KEYWORD_DEJACONTACT) == true) {
			App = APP_DEJACONTACTS;
		} else if(Tokens.advanceToken(KEYWORD_DEJACALENDAR) == true) {
			App = APP_DEJACALENDAR;
		} else if(Tokens.advanceToken(KEYWORD_DEJATASK) == true) {
			App = APP_DEJATASKS;
		} else if(Tokens.advanceToken(KEYWORD_DEJAMEMO) == true) {
			App = APP_DEJAMEMOS;
		} else if(Tokens.advanceToken(KEYWORD_DEJAEXPENSE) == true) {
			App = APP_DEJAEXPENSE;
		} else if(Tokens.advanceToken(KEYWORD_DEJAJOURNAL) == true) {
			App = APP_DEJAJOURNAL;
		} else if(Tokens.advanceToken(KEYWORD_DEJACATEGORY) == true) {
			App = APP_DEJACATEGORY;
		} else if(Tokens.advanceToken(KEYWORD_DEJATODAY) == true) {
			App = APP_DEJATODAY;
		} else if(Tokens.advanceToken(KEYWORD_DEJAALARMS) == true) {
			App = APP_DEJAALARMS;
		}
		
		// Only the Deja-named forms set InDejaOffice. Plain words such as "contacts" choose an app
		// but leave the flag unchanged.
		if(App != APP_INVALID)
			InDejaOffice = true;
		
		// Plain record words are tried only after every Deja form fails. The plain lists also hold
		// "DejaContact" and the like, so this order keeps those on the Deja path.
		if(App == APP_INVALID) {
			if(Tokens.advanceToken(KEYWORD_CONTACT) == true) {
				App = APP_DEJACONTACTS;
			} else if(Tokens.advanceToken(KEYWORD_EVENT) == true) {
				App = APP_DEJACALENDAR;
			} else if(Tokens.advanceToken(KEYWORD_TASK) == true) {
				App = APP_DEJATASKS;
			} else if(Tokens.advanceToken(KEYWORD_MEMO) == true) {
				App = APP_DEJAMEMOS;
			} else if(Tokens.advanceToken(KEYWORD_EXPENSE) == true) {
				App = APP_DEJAEXPENSE;
			} else if(Tokens.advanceToken(KEYWORD_JOURNAL) == true) {
				App = APP_DEJAJOURNAL;
			} else if(Tokens.advanceToken(KEYWORD_CATEGORY) == true) {
				App = APP_DEJACATEGORY;
			}
		}

		if(App != APP_INVALID)
			return true;
		else
			return false;
	} // getAppToken

	/**
	 * Find common errors in the contact data and fix them. 
	 */
	private void normalizeContact() {
		if(Variables.containsKey(VARIABLE_PHONE) == true)
			Variables.put(VARIABLE_PHONE, normalizePhoneNumber(Variables.get(VARIABLE_PHONE)));

		if(Variables.containsKey(VARIABLE_CONTACT_WORKPHONE) == true)
			Variables.put(VARIABLE_CONTACT_WORKPHONE, normalizePhoneNumber(Variables.get(VARIABLE_CONTACT_WORKPHONE)));
	
		if(Variables.containsKey(VARIABLE_CONTACT_HOMEPHONE) == true)
			Variables.put(VARIABLE_CONTACT_HOMEPHONE, normalizePhoneNumber(Variables.get(VARIABLE_CONTACT_HOMEPHONE)));
		
		if(Variables.containsKey(VARIABLE_CONTACT_MOBILEPHONE) == true)
			Variables.put(VARIABLE_CONTACT_MOBILEPHONE, normalizePhoneNumber(Variables.get(VARIABLE_CONTACT_MOBILEPHONE)));
		
		if(Variables.containsKey(VARIABLE_CONTACT_WORKFAX) == true)
			Variables.put(VARIABLE_CONTACT_WORKFAX, normalizePhoneNumber(Variables.get(VARIABLE_CONTACT_WORKFAX)));
		
		if(Variables.containsKey(VARIABLE_CONTACT_ASSISTANTPHONE) == true)
			Variables.put(VARIABLE_CONTACT_ASSISTANTPHONE, normalizePhoneNumber(Variables.get(VARIABLE_CONTACT_ASSISTANTPHONE)));
		
		if(Variables.containsKey(VARIABLE_CONTACT_COMPANYPHONE) == true)
			Variables.put(VARIABLE_CONTACT_COMPANYPHONE, normalizePhoneNumber(Variables.get(VARIABLE_CONTACT_COMPANYPHONE)));
		
		if(Variables.containsKey(VARIABLE_CONTACT_OTHERPHONE) == true)
			Variables.put(VARIABLE_CONTACT_OTHERPHONE, normalizePhoneNumber(Variables.get(VARIABLE_CONTACT_OTHERPHONE)));
	} // normalizeContact

	/**
	 * Find common errors in the event data and fix them. 
	 */
	private void normalizeEvent() {
		if(Variables.containsKey(VARIABLE_STARTTIME) == true)
			Variables.put(VARIABLE_STARTTIME, normalizeTime(Variables.get(VARIABLE_STARTTIME)));

		if(Variables.containsKey(VARIABLE_ENDTIME) == true)
			Variables.put(VARIABLE_ENDTIME, normalizeTime(Variables.get(VARIABLE_ENDTIME)));

	} // normalizeEvent

	/**
	 * Find common errors in the task data and fix them. 
	 */
	private void normalizeTask() {
	} // normalizeTask

	/**
	 * Find common errors in the memo data and fix them. 
	 */
	private void normalizeMemo() {
	} // normalizeMemo

	/**
	 * Find common errors in the expense data and fix them. 
	 */
	private void normalizeExpense() {
		if(Variables.containsKey(VARIABLE_AMOUNT) == true)
			Variables.put(VARIABLE_AMOUNT, normalizeCurrency(Variables.get(VARIABLE_AMOUNT)));
	} // normalizeExpense

	/**
	 * Find common errors in the history data and fix them. 
	 */
	private void normalizeHistory() {
		if(Variables.containsKey(VARIABLE_STARTTIME) == true)
			Variables.put(VARIABLE_STARTTIME, normalizeTime(Variables.get(VARIABLE_STARTTIME)));

		if(Variables.containsKey(VARIABLE_ENDTIME) == true)
			Variables.put(VARIABLE_ENDTIME, normalizeTime(Variables.get(VARIABLE_ENDTIME)));
	} // normalizeHistory

	/**
	 * Find common errors in the category data and fix them. 
	 */
	private void normalizeCategory() {
	} // normalizeCategory

	/**
	 * Return true if the contact data has valid data. 
	 */
	private boolean validateContact() {
		if(Variables.containsKey(VARIABLE_NAME) == true || Variables.containsKey(VARIABLE_COMPANY) == true)
			return true;
		else 
			return false;
	} // validateContact

	/**
	 * Return true if the event data has valid data. 
	 */
	private boolean validateEvent() {
		if(Variables.containsKey(VARIABLE_NAME) == true)
			return true;
		else 
			return false;
	} // validateEvent

	/**
	 * Return true if the task data has valid data. 
	 */
	private boolean validateTask() {
		if(Variables.containsKey(VARIABLE_NAME) == true)
			return true;
		else 
			return false;
	} // validateTask

	/**
	 * Return true if the memo data has valid data. 
	 */
	private boolean validateMemo() {
		if(Variables.containsKey(VARIABLE_NAME) == true)
			return true;
		else 
			return false;
	} // validateMemo

	/**
	 * Return true if the expense data has valid data. 
	 */
	private boolean validateExpense() {
		if(Variables.containsKey(VARIABLE_NAME) == true)
			return true;
		else 
			return false;
	} // validateExpense

	/**
	 * Return true if the history data has valid data. 
	 */
	private boolean validateHistory() {
		if(Variables.containsKey(VARIABLE_NAME) == true)
			return true;
		else 
			return false;
	} // validateHistory

	/**
	 * Return true if the category data has valid data. 
	 */
	private boolean validateCategory() {
		if(Variables.containsKey(VARIABLE_NAME) == true)
			return true;
		else 
			return false;
	} // validateCategory

	/**
	 * Convert a string to a normalized phone number. 
	 * Returns the normalized phone number. 
	 */
	public static String normalizePhoneNumber(String number) {
		String[] tokens;
		long    temp;
		String  result = "";

		// A null number is returned as null; otherwise it is split on single spaces.
		if(number == null)
			return null;
		tokens = number.split(" ");
		for(String token: tokens) {
			// Number tokens, digits or words, are joined with no separator, so "five five five one
			// two one two" gives "5551212".
			if((temp = stringToNumber(token, -999999L)) != -999999L) {
				result += temp;
			} else {
				// Other words keep a space on each side with no trimming: "555 ext 12" gives "555
				// ext 12", and a leading word gives a leading space.
				result += " " + token + " ";
			}
		} // for

		return result;
	} // normalizePhoneNumber

	/**
	 * Convert a string to a normalized time. 
	 * Returns the normalized time, or null on error. 
	 */
	public static String normalizeTime(String text) {
		String[] tokens;
		long    temp;
		long    hour            = -1;
		long    minutesHundreds = -1;
		long    minutesTens     = -1;
		long    minutesSingle   = -1;
		long    minutesFromHour = -1;
		boolean isPm            = false;

		// A null text gives null. Number words fill, in order, the hour and up to three minute
		// slots; numbers after that are ignored.
		if(text == null)
			return null;
		tokens = text.split(" ");
		for(String tokenOriginal: tokens) {
			String token = tokenOriginal.toLowerCase(); // Convert to lower case for easier processing. 
			
			if(token.indexOf("a.m.") >= 0)
				token = token.replace("a.m.", ""); // Remove AM. 
			if(token.indexOf("am") >= 0)
				token = token.replace("am", ""); // Remove AM. 
			if(token.indexOf("p.m.") >= 0) {
				token = token.replace("p.m.", ""); // Remove PM. 
				isPm = true;
			}
			if(token.indexOf("pm") >= 0) {
				token = token.replace("pm", ""); // Remove PM. 
				isPm = true;
			}
			
			// A lone "p" covers a marker split as "p m"; the "m" is not a number and is ignored.
			if(token.equalsIgnoreCase("p") == true)
				isPm = true;
				
			// noon and midnight are not numbers, so the stringToNumber check below leaves the hour
			// set here. A number spoken after them goes to the minute slots.
			if(token.equalsIgnoreCase("noon") == true)
				hour = 12;

			// Calendar is lenient by default, so hour 24 rolls to hour 0 of the next day. Being 12
			// or more, it never gets the PM shift.
			if(token.equalsIgnoreCase("midnight") == true)
				hour = 24;
			
			if((temp = stringToNumber(token, -1)) != -1) {
				if(hour == -1)
					hour = temp;
				else if(minutesHundreds == -1)
					minutesHundreds = temp;
				else if(minutesTens == -1)
					minutesTens = temp;
				else if(minutesSingle == -1)
					minutesSingle = temp;
			} // is number
		} // for

		// Split a combined value such as 230 into hour and minutes
		if(hour > 100) {
			// Combined digits: "230" gives 2:30 and "1445" gives 14:45.
			minutesFromHour = hour % 100;
			hour = hour / 100;
		}

		// Calculate minutes values
		if(minutesHundreds != -1 && minutesHundreds != 100) {
			// A single digit after the hour belongs to the hour, e.g. "twenty two"
			if(minutesHundreds > 0 && minutesHundreds < 10) {
				// A single digit after the hour extends it, so "twenty two" gives 22. The minutes
				// then come only from a combined value or later words. A second number of 0 ("oh")
				// stays a minute value, so "two oh five" gives 02:05.
				hour += minutesHundreds;
				minutesHundreds = minutesFromHour;
			}
		} else
			minutesHundreds = minutesFromHour;
		
		// A slot holding 100 ("hundred") counts as empty, so "fourteen hundred" gives 14:00 and
		// "fourteen hundred thirty" gives 14:30. Each filled slot adds to the one before: "two
		// forty five" gives 40 + 5 = 45.
		if(minutesTens != -1 && minutesTens != 100) {
			if(minutesHundreds != -1) 
				minutesTens += minutesHundreds;
		} else
			minutesTens = minutesHundreds;
		
		if(minutesSingle != -1 && minutesSingle != 100) {
			if(minutesTens != -1) 
				minutesSingle += minutesTens;
		} else
			minutesSingle = minutesTens;

		// If PM is set, convert hour to 24 hour time. 
		if(hour >= 0 && hour < 12) {
			// Only hours 0 to 11 get +12 for PM, so "12 pm" stays 12 and "three pm" gives 15.
			if(isPm == true)
				hour += 12;
		}
		
		// No number, noon or midnight found, so null.
		if(hour != -1) {
			ClxSimpleDateFormat dateFormat;
			Calendar            calendar = Calendar.getInstance();

			dateFormat = new ClxSimpleDateFormat("HH:mm");

			// The date fields keep today's values; only the hour and minute are set.
			calendar.set(Calendar.HOUR_OF_DAY, (int)hour);
			// With no minute words the time is on the hour.
			calendar.set(Calendar.MINUTE, (int)((minutesSingle != -1) ? minutesSingle : 0));
			
			return dateFormat.format(calendar);
		} else
			return null;
			
	} // normalizeTime

	/**
	 * Convert a string to a normalized currency amount. 
	 * Returns the normalized amount. 
	 */
	public static String normalizeCurrency(String text) {
		ArrayList<Long> tokensNumbers = new ArrayList<Long>();
		String[]    tokens;
		String      token;
		long        temp;
		String      result = null;
		// Index into tokensNumbers where the fractional part begins, or -1 while no marker has
		// been seen. Only the first marker counts.
		int         tokenHasDecimal = -1;
		String      currencySymbol = null;
		boolean     hasCents = false;
		
		// A null text gives null. Only numbers, decimal words, currency words and leading symbols
		// are used; other words, such as "and", are dropped.
		if(text == null)
			return null;
		tokens = text.split(" ");
		for(String tokenOriginal: tokens) {
			token = tokenOriginal; 
			// A leading symbol is one character, so substring(1) leaves the number. A lone symbol
			// leaves an empty token that matches no list.
			if(token.startsWith(CURRENCY_SYMBOL_DOLLAR) == true) {
				currencySymbol = CURRENCY_SYMBOL_DOLLAR;
				token = token.substring(1, token.length());
			} else if(token.startsWith(CURRENCY_SYMBOL_EURO) == true) {
				currencySymbol = CURRENCY_SYMBOL_EURO;
				token = token.substring(1, token.length());
			} else if(token.startsWith(CURRENCY_SYMBOL_YEN) == true) {
				currencySymbol = CURRENCY_SYMBOL_YEN;
				token = token.substring(1, token.length());
			} else if(token.startsWith(CURRENCY_SYMBOL_POUND) == true) {
				currencySymbol = CURRENCY_SYMBOL_POUND;
				token = token.substring(1, token.length());
			}

			if((temp = stringToNumber(token, -999999L)) != -999999L) {
				tokensNumbers.add(temp);
			} else {
				// Determine if this token has a decimal. 
				// Decimal
				if(isTokenInList(token, CURRENCY_DECIMAL) == true) {
					// At a decimal or unit word, the numbers spoken so far form the whole part.
					if(tokenHasDecimal < 0)
						tokenHasDecimal = tokensNumbers.size();
				// Dollar
				} else if(isTokenInList(token, CURRENCY_DOLLARS) == true) {
					if(tokenHasDecimal < 0)
						tokenHasDecimal = tokensNumbers.size();
					currencySymbol = CURRENCY_SYMBOL_DOLLAR;
				// Cent
				} else if(isTokenInList(token, CURRENCY_CENTS) == true) {
					hasCents = true;
					// "cents" with no earlier marker makes only the last number the fraction, so
					// "fifty cents" gives "$0.50".
					if(tokenHasDecimal < 0) {
						tokenHasDecimal = tokensNumbers.size() - 1;
						currencySymbol = CURRENCY_SYMBOL_DOLLAR;
					}
				// Euro
				} else if(isTokenInList(token, CURRENCY_EUROS) == true) {
					if(tokenHasDecimal < 0)
						tokenHasDecimal = tokensNumbers.size();
					currencySymbol = CURRENCY_SYMBOL_EURO;
					
				// Yen
				} else if(isTokenInList(token, CURRENCY_YEN) == true) {
					// Yen sets the symbol but no split point, so yen amounts stay whole.
					currencySymbol = CURRENCY_SYMBOL_YEN;
					
				// Pound
				} else if(isTokenInList(token, CURRENCY_POUND) == true) {
					if(tokenHasDecimal < 0)
						tokenHasDecimal = tokensNumbers.size();
					currencySymbol = CURRENCY_SYMBOL_POUND;
				}
			} // not number
		} // for

		// Calculate the dollar value
		if(tokenHasDecimal >= 0) {
			// "five dollars and twenty cents" gives [5, 20] split at 1, so "$5.20". "twelve point
			// five" gives "12.5".
			result = Long.toString(numberArrayToNumber(tokensNumbers, 0, tokenHasDecimal));
			temp   = numberArrayToNumber(tokensNumbers, tokenHasDecimal, tokensNumbers.size());
			// A zero or empty fraction is left off, so "ten dollars" gives "$10".
			if(temp > 0)
				result = result + CURRENCY_DECIMAL_SYMBOL + ((hasCents == true && temp < 10) ? "0" : "") + Long.toString(temp);
		} else {
			// "two thousand five hundred" gives [2, 1000, 5, 100], which is 2500.
			result = Long.toString(numberArrayToNumber(tokensNumbers));
		}

		// The last symbol or currency word seen wins, except that "cents" sets "$" only when it is
		// the first marker.
		if(currencySymbol != null && currencySymbol.length() > 0)
			result = currencySymbol + result;
		
		return result;
	} // normalizeCurrency

	/**
	 * Convert a list of numbers to a number. For example, 5, 1000, 8, 100 becomes 5800
	 * Returns the normalized number, or 0 on error.
	 */
	public static long numberArrayToNumber(ArrayList<Long> list) {
		if(list == null || list.size() == 0)
			return 0;

		return numberArrayToNumber(list, 0, list.size());
	} // numberArrayToNumber

	/**
	 * Convert a list of numbers to a number. For example, 5, 1000, 8, 100 becomes 5800
	 * Returns the normalized number, or 0 on error.
	 */
	public static long numberArrayToNumber(ArrayList<Long> list, int start, int stop) {
		long result = 0;
		long temp = 0;
		int  count;
		
		// start is inclusive and stop exclusive. Bounds outside the list return 0, and start ==
		// stop is an empty range that also gives 0.
		if(list == null || list.size() == 0 || start < 0 || start > list.size() || stop < 0 || stop > list.size())
			return 0;
		
		if(start > stop)
			return 0;
		
		count = start;
		while(count < stop) {
			long valueNext = 0;

			valueNext = list.get(count);
			
			// If the value is hundred, thousand, million, or billion, multiply as needed. 
			if(valueNext == 100 || valueNext == 1000 || valueNext == 1000000 || valueNext == 1000000000) {
				// A multiplier larger than the previous value scales only the part of the result
				// below it, so earlier thousands survive. For [5, 1000, 8, 100]: 5000, then 5008,
				// then 5000 + 8×100 = 5800. A multiplier not larger than the previous value is
				// added instead.
				if(temp < valueNext) {
					long tempOne = result % valueNext;
					result = result - tempOne + (tempOne * valueNext); // Only the part below the multiplier is multiplied. 
				} else {
					result += valueNext;
				}
				
			} else {
				// Otherwise values of different digit counts add, e.g. 20 then 5 gives 25, while
				// 20 then 20 gives 2020. Math.pow returns a double; the compound *= narrows it
				// back to long.
				if(numberOfDigits(valueNext) == numberOfDigits(temp))
					result *= Math.pow(10, numberOfDigits(valueNext)); // If the previous number was the same number of digits, treat is as written. So 4 and 2 is 42, not 6.
					
				result += valueNext;
			}
			
			// temp holds the previous raw value, not the running total.
			temp = valueNext;
			
			count++;
		} // while
		
		return result;
	} // numberArrayToNumber

	/**
	 * Get the number of digits in a number. 
	 */
	public static int numberOfDigits(long number) {
		int  digits = 0;
		long value = number;
		
		if(value < 0)
			value = value * -1;
		
		// Zero counts as no digits, so the first nonzero value after the initial temp of 0 is
		// added, never concatenated.
		if (value == 0)
			return 0;

		if (value < 10)
			digits = 1;
		else if (value < 100)
			digits = 2;
		else if (value < 1000)
			digits = 3;
		else if (value < 10000)
			digits = 4;
		else if (value < 100000)
			digits = 5;
		else {
			// for 6 digits and up, we just use division 
			while (value != 0) {
				value = value / 10;
				digits++;
			} // while
		}

		return digits;
	} // numberOfDigits

	/**
	 * Fix common cases where speech recognition interpreted a number wrong. 
	 */
	public static String fixNumberString(String text) {
		// Maps four sound-alikes to number words. Anything else, including null or empty text, is
		// returned unchanged.
		String value = text;
		
		if(value == null || value.length() == 0)
			return value;
		
		if(value.equalsIgnoreCase("to") == true || value.equalsIgnoreCase("too") == true) {
			value = "two";
		} else if(value.equalsIgnoreCase("for") == true) {
			value = "four";
		} else if(value.equalsIgnoreCase("sex") == true) {
			value = "six";
		} else if(value.equalsIgnoreCase("ate") == true) {
			value = "eight";
		}
		
		return value;
	} // fixNumberString

	/**
	 * This function converts a string to a number. If the string is not a number, then it will return the default value. 
	 */
	public static long stringToNumber(String text, long defaultValue) {
		// Callers pass a default that they compare against as a no-number marker (-1 or -999999).
		// A token that parses to exactly that value reads as no number.
		long number = defaultValue;
		
		if(text == null)
			return defaultValue;
		
		// parseLong runs first, so digit strings with an optional sign are used as they are. Word
		// matching runs only when that parse fails.
		try {
			number = Long.parseLong(text);
		} catch (NumberFormatException e) {
			// Words match regardless of case, and an ordinal gives its cardinal ("third" gives 3).
			// Unknown words, including empty text, return defaultValue.
			if(text.equalsIgnoreCase("sex") == true)
				number = 6;
			else if(text.equalsIgnoreCase("oh") == true || text.equalsIgnoreCase("o") == true)
				number = 0;
			else if(text.equalsIgnoreCase("one") == true || text.equalsIgnoreCase("first") == true)
				number = 1;
			else if(text.equalsIgnoreCase("two") == true || text.equalsIgnoreCase("to") == true || text.equalsIgnoreCase("too") == true || text.equalsIgnoreCase("second") == true)
				number = 2;
			else if(text.equalsIgnoreCase("three") == true || text.equalsIgnoreCase("third") == true)
				number = 3;
			else if(text.equalsIgnoreCase("four") == true || text.equalsIgnoreCase("for") == true || text.equalsIgnoreCase("forth") == true)
				number = 4;
			else if(text.equalsIgnoreCase("five") == true || text.equalsIgnoreCase("fifth") == true)
				number = 5;
			else if(text.equalsIgnoreCase("six") == true || text.equalsIgnoreCase("sixth") == true)
				number = 6;
			else if(text.equalsIgnoreCase("seven") == true || text.equalsIgnoreCase("seventh") == true)
				number = 7;
			else if(text.equalsIgnoreCase("eight") == true || text.equalsIgnoreCase("ate") == true || text.equalsIgnoreCase("eighth") == true) 
				number = 8;
			else if(text.equalsIgnoreCase("nine") == true || text.equalsIgnoreCase("nineth") == true) 
				number = 9;
			else if(text.equalsIgnoreCase("ten") == true || text.equalsIgnoreCase("tenth") == true) 
				number = 10;
			else if(text.equalsIgnoreCase("eleven") == true || text.equalsIgnoreCase("eleventh") == true) 
				number = 11;
			else if(text.equalsIgnoreCase("twelve") == true || text.equalsIgnoreCase("twelth") == true) 
				number = 12;
			else if(text.equalsIgnoreCase("thirteen") == true || text.equalsIgnoreCase("thirteenth") == true) 
				number = 13;
			else if(text.equalsIgnoreCase("fourteen") == true || text.equalsIgnoreCase("fourteenth") == true) 
				number = 14;
			else if(text.equalsIgnoreCase("fifteen") == true || text.equalsIgnoreCase("fifteenth") == true) 
				number = 15;
			else if(text.equalsIgnoreCase("sixteen") == true || text.equalsIgnoreCase("sixteenth") == true) 
				number = 16;
			else if(text.equalsIgnoreCase("seventeen") == true || text.equalsIgnoreCase("seventeenth") == true) 
				number = 17;
			else if(text.equalsIgnoreCase("eighteen") == true || text.equalsIgnoreCase("eightteenth") == true) 
				number = 18;
			else if(text.equalsIgnoreCase("nineteen") == true || text.equalsIgnoreCase("nineteenth") == true) 
				number = 19;
			else if(text.equalsIgnoreCase("twenty") == true || text.equalsIgnoreCase("twentyth") == true) 
				number = 20;
			else if(text.equalsIgnoreCase("twentyone") == true) 
				number = 21;
			else if(text.equalsIgnoreCase("twentytwo") == true) 
				number = 22;
			else if(text.equalsIgnoreCase("twentythree") == true) 
				number = 23;
			else if(text.equalsIgnoreCase("twentyfour") == true) 
				number = 24;
			else if(text.equalsIgnoreCase("thirty") == true || text.equalsIgnoreCase("thirtyth") == true) 
				number = 30;
			else if(text.equalsIgnoreCase("fourty") == true || text.equalsIgnoreCase("fouryth") == true) 
				number = 40;
			else if(text.equalsIgnoreCase("fifty") == true || text.equalsIgnoreCase("fiftyth") == true) 
				number = 50;
			else if(text.equalsIgnoreCase("sixty") == true || text.equalsIgnoreCase("sixtyth") == true) 
				number = 60;
			else if(text.equalsIgnoreCase("hundred") == true || text.equalsIgnoreCase("hundredth") == true) 
				number = 100;
			else if(text.equalsIgnoreCase("thousand") == true || text.equalsIgnoreCase("thousandth") == true) 
				number = 1000;
			else if(text.equalsIgnoreCase("million") == true || text.equalsIgnoreCase("millionth") == true) 
				number = 1000000;
			else if(text.equalsIgnoreCase("billion") == true || text.equalsIgnoreCase("billionth") == true) 
				number = 1000000000;
		}

		return number;
	} // stringToNumber

	/**
	 *  Parse the Text contents into tokens for a specific record type. 
	 */
	private boolean parseRecord(String variable, int type) {
		String value;
		// Not the same as the field VariableCurrent. This local holds the field named by the words
		// at the cursor on this pass, or null. The field holds the field that is still collecting
		// words.
		String variableCurrent;
		int    remove = 0; // 0 = false, 1 = true
		Type = type;
		
		initializeVariableList(type);
		
		value = "";
		variableCurrent = null;
		
		// Edit commands may start with a set keyword. 
		if(FullCommand == false)
			Tokens.advanceToken(KEYWORD_SET);
		
		while(Tokens.hasMoreTokens() == true) {
			variableCurrent = null;
			// Check if the user wants to remove a field
			remove = 0;
			// Remove/Delete is honoured only for partial (edit) commands. In a full command those
			// words stay in the value.
			if(FullCommand == false && Tokens.advanceToken(KEYWORD_REMOVE) == true)
				remove = 1;
				
			// Check if the next tokens name a variable
			switch(type) {
			case 1: // Contacts
				variableCurrent = getVariableContact(variable);
				break;
			case 2: // Events
				variableCurrent = getVariableEvent(variable);
				break;
			case 3: // Tasks
				variableCurrent = getVariableTask(variable);
				break;
			case 4: // Memos
				variableCurrent = getVariableMemo(variable);
				break;
			case 7: // History
				variableCurrent = getVariableHistory(variable);
				break;
			case 6: // Expenses
				variableCurrent = getVariableExpense(variable);
				break;
			case 8: // Categories
				variableCurrent = getVariableCategory(variable);
				break;
			} // switch
			
			// Check if the user wants to switch to DejaOffice, e.g. "In DejaContact ..." 
			if(variableCurrent == null) {
				// "in" followed by an app name only sets InDejaOffice; neither word joins a value.
				int indexIn = Tokens.getIndex();
				if(Tokens.advanceToken(KEYWORD_IN) == true && (
					   Tokens.advanceToken(KEYWORD_DEJAOFFICE) == true
					|| Tokens.advanceToken(KEYWORD_DEJACONTACT) == true
					|| Tokens.advanceToken(KEYWORD_DEJACALENDAR) == true
					|| Tokens.advanceToken(KEYWORD_DEJATASK) == true
					|| Tokens.advanceToken(KEYWORD_DEJAMEMO) == true
					|| Tokens.advanceToken(KEYWORD_DEJAEXPENSE) == true
					|| Tokens.advanceToken(KEYWORD_DEJAJOURNAL) == true
					|| Tokens.advanceToken(KEYWORD_DEJACATEGORY) == true)) {
					InDejaOffice = true; // The user specified they wanted to see DejaOffice data. 
					continue;
				}
				Tokens.setIndex(indexIn);
			}
			
			// Before removing, store the field still collecting words as it stands, so "Note call
			// Bob remove phone" keeps Note = "call Bob".
			if(remove == 1 && VariableCurrent != null && VariableCurrent.length() > 0) {
				Variables.put(VariableCurrent, value); // Add the pending variable
				VariableCurrent = null;
				value = "";
			}
			
			// Remove the variable
			if(remove == 1) {
				// A removed field is stored with a null value. hasVariable is then true for it,
				// while getVariable returns null, the same as for an absent field.
				Variables.put(variableCurrent, null); // Delete the variable

			// Add the pending variable
			} else if((VariableCurrent == null) && (variableCurrent != null)) {
				// Words spoken before the first field keyword go to the default variable, but only
				// while nothing else is stored.
				if(Variables.size() == 0 && value.length() > 0)
					Variables.put(variable, value); // Add the pending variable
				VariableCurrent = variableCurrent;
				value = ""; // Clear the value;
				
			} else if(variableCurrent == null) {
				// No keyword here, so the next word joins the value with one space. The pending
				// field is written back on every word, not only at the end, because the
				// getVariable* readers refuse a new keyword until VariableCurrent holds a
				// non-empty value in Variables. That is what keeps the first word after a field
				// keyword as its value, even when that word is itself a keyword.
				if(value.length() > 0) 
					value = value + " ";
				value = value + Tokens.nextToken();
				
				// Update the pending variable
				if(VariableCurrent != null && VariableCurrent.length() > 0)
					Variables.put(VariableCurrent, value);

			} else if(variableCurrent != null) {
				if(VariableCurrent == null) {
					if(Variables.size() == 0 && value.length() > 0)
						Variables.put(variable, value); // Add the pending variable
				} else
					Variables.put(VariableCurrent, value); // Add the pending variable

				VariableCurrent = variableCurrent;
				value = ""; // Clear the value; 
			}
		} // while

		// Flush the last field. Leftover words with no field keyword become the default variable
		// only when nothing else was stored, e.g. "Create memo buy milk" gives Name = "buy milk".
		if(VariableCurrent != null && value.length() > 0) {
			Variables.put(VariableCurrent, value); // Add the pending variable
		} else if(VariableCurrent == null && value.length() > 0 && Variables.size() == 0) {
			Variables.put(variable, value); // Use the left over code, if this is the only variable; 
		}

		// Normalize all the variables (fix any common mistakes)
		switch(type) {
		case 1: // Contacts
			normalizeContact();
			break;
		case 2: // Events
			normalizeEvent();
			break;
		case 3: // Tasks
			normalizeTask();
			break;
		case 4: // Memos
			normalizeMemo();
			break;
		case 7: // History
			normalizeHistory();
			break;
		case 6: // Expenses
			normalizeExpense();
			break;
		case 8: // Categories
			normalizeCategory();
			break;
		} // switch
		
		// Validate the variables (ensure we have enough information and the information makes sense)
		if(FullCommand == true) {
			// A full command must meet the per-type minimum: a Name, or a Name or Company for
			// contacts. A partial command passes with any stored field, including a removed one.
			switch(type) {
			case 1: // Contacts
				return validateContact();
			case 2: // Events
				return validateEvent();
			case 3: // Tasks
				return validateTask();
			case 4: // Memos
				return validateMemo();
			case 7: // History
				return validateHistory();
			case 6: // Expenses
				return validateExpense();
			case 8: // Categories
				return validateCategory();
			} // switch
		} else if(Variables.size() > 0)
			return true;
		else
			return false;
		
		// Reached for a full command whose type has no validator.
		return false;
	} // parseRecord

	/**
	 *  Parse the Text contents into tokens for a contact. 
	 */
	private String getVariableContact(String variable) {
		String  result   = null;
		int     index;

		if(Tokens.hasMoreTokens() == false)
			return null;
		
		index = Tokens.getIndex();
		
		// A leading "with", "and", "a" or "of" may introduce the next variable. 
		if( Tokens.advanceToken(KEYWORD_WITH) == true
		 || Tokens.advanceToken(KEYWORD_AND) == true
		 || Tokens.advanceToken(KEYWORD_A) == true
	     || Tokens.advanceToken(KEYWORD_OF) == true) {
			
			// "with", "and", "a" and "of" only introduce a field. Recurse to see whether a keyword
			// follows, and rewind when none does, so the connective stays in the value ("with
			// phone 555" versus "Smith and Jones").
			result = getVariableContact(variable);
			if(result == null)
				Tokens.setIndex(index); // Reset the token position, because we did not find a variable. 
		}

		int index2 = Tokens.getIndex();
		
		// Once a field keyword has been read, no other keyword is accepted until that field holds
		// a word. So "Note phone" stores Note = "phone", and a rewound day name cannot match
		// twice.
		if(result == null) {
			// If we just processed something, but haven't set a variable do not process the words after because
			// this will result in setting a variable in the wrong place.

			// Check if we have already processed something. Example: "First" then "Room 2014"
			if(VariableCurrent != null)
				if(Variables.containsKey(VariableCurrent) == false || Variables.get(VariableCurrent).length() == 0)
					return null;
			
			if(Tokens.advanceToken(KEYWORD_SUBJECT) == true) {
				// On a company record, Name/Subject keeps filling Company.
				if(variable.equalsIgnoreCase(VARIABLE_COMPANY) == false)
					variable = VARIABLE_NAME;
			} else if(Tokens.advanceToken(KEYWORD_COMPANY) == true) {
				Tokens.skipToken(KEYWORD_NAME);
				variable = VARIABLE_COMPANY;
			} else if(Tokens.advanceToken(KEYWORD_PHONE) == true) {
				Tokens.skipToken(KEYWORD_NUMBER);
				variable = VARIABLE_PHONE;
			} else if(Tokens.advanceToken(KEYWORD_EMAIL) == true) {
				variable = VARIABLE_EMAIL;
			} else if(Tokens.advanceToken(KEYWORD_CATEGORY) == true) {
				variable = VARIABLE_CATEGORY;
			} else if(Tokens.advanceToken(KEYWORD_NOTE) == true) {
				variable = VARIABLE_NOTE;

			} else {
				// Loop through all the possible variables and see if any of them match the next word.
				variable = null;
				// Contact-only keywords are tried in VariableInfoList order, and the first entry
				// that matches wins.
				if(VariableInfoList.size() > 0) {
					for(VariableInfo info: VariableInfoList) {
						if(Tokens.advanceToken(info.Keywords) == true) {
							variable = info.Variable;
							break;
						}
					} // for
				} // if
			}
			
			result = variable;
			if(result != null) {
				Tokens.skipToken(KEYWORD_OF); // Used for "First of ..."
			}
		} // if

		return result;
	} // getVariableContact

	/**
	 *  Parse the Text contents into tokens for an event. 
	 */
	private String getVariableEvent(String variable) {
		String result = null;
		int index;

		if(Tokens.hasMoreTokens() == false)
			return null;

		index = Tokens.getIndex();
		boolean isTime = false;

		// If the command starts with "and", then check if "at" is after it. 
		if(Tokens.advanceToken(KEYWORD_AND) == true) {
            // Look-ahead only: the cursor is put back after "and at" so the connective test below
            // skips "and". KEYWORD_END lists "And", so "and at 3" then sets EndTime.
            if (Tokens.advanceToken(KEYWORD_AT) == true) 
                isTime = true;
            Tokens.setIndex(index); 
		}

		index = Tokens.getIndex();
		
		// isTime keeps "and" out of the connective test when "at" follows it.
		if(Tokens.advanceToken(KEYWORD_WITH) == true || (isTime == false && Tokens.advanceToken(KEYWORD_AND) == true) ||
		   Tokens.advanceToken(KEYWORD_A) || Tokens.advanceToken(KEYWORD_OF) == true) {
			result = getVariableEvent(variable);
			if(result == null)
				Tokens.setIndex(index); // Reset the token position, because we did not find a variable. 
		}

		if(result == null) {
			// If we just processed something, but haven't set a variable do not process the words after because
			// this will result in setting a variable in the wrong place.
			
			// Check if we have already processed something. Example: "First" then "Room 2014"
			if(VariableCurrent != null)
				if(Variables.containsKey(VariableCurrent) == false || Variables.get(VariableCurrent).length() == 0)
					return null;
			
			if(Tokens.advanceToken(KEYWORD_SUBJECT) == true) {
				variable = VARIABLE_NAME;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_AT) == true || Tokens.advanceToken(KEYWORD_START) == true ) {
				// Allows "at time 3", "start date Monday" and "start at 9".
				Tokens.skipToken(KEYWORD_AT, KEYWORD_DATE, KEYWORD_TIME);
				variable = VARIABLE_STARTTIME;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_END) == true) {
				Tokens.skipToken(KEYWORD_AT, KEYWORD_DATE, KEYWORD_TIME);
				variable = VARIABLE_ENDTIME;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_DURATION) == true || (Variables.containsKey(VARIABLE_STARTTIME) == true && Tokens.advanceToken(KEYWORD_FOR) == true)) {
				// "for" means Duration once a StartTime is stored ("at 3 for 2 hours"), and On
				// otherwise ("for Friday"). StartTime is stored as soon as its first word is read,
				// so the spoken order decides which one applies.
				variable = VARIABLE_DURATION;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_ON) == true || (Variables.containsKey(VARIABLE_STARTTIME) == false && Tokens.advanceToken(KEYWORD_FOR) == true)) {
				variable = VARIABLE_ON;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_DAY_NAME) == true) {
				// A bare day name starts On and stays in its value, so "meeting Friday" gives Name
				// = "meeting" and On = "Friday". Inside an On value it is just another word.
				if(VariableCurrent == null || VariableCurrent.equalsIgnoreCase(VARIABLE_ON) == false) {
					Tokens.setIndex(index); // Keep the day name as part of the value. 
					variable = VARIABLE_ON;
					result   = variable;
				}
			} else if(Tokens.advanceToken(KEYWORD_LOCATION) == true) {
				variable = VARIABLE_LOCATION;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_CATEGORY) == true) {
				variable = VARIABLE_CATEGORY;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_NOTE) == true) {
				variable = VARIABLE_NOTE;
				result   = variable;
			}
			
			if(result != null)
				Tokens.skipToken(KEYWORD_OF); // Used for "Start of meeting"
		} // if

		return result;
	} // getVariableEvent

	/**
	 *  Parse the Text contents into tokens for a task. 
	 */
	private String getVariableTask(String variable) {
		String result = null;
		int index;

		if(Tokens.hasMoreTokens() == false)
			return null;

		index = Tokens.getIndex();
		boolean isTime = false;

		// If the command starts with "and", then check if "at" is after it. 
		if(Tokens.advanceToken(KEYWORD_AND) == true) {
            if (Tokens.advanceToken(KEYWORD_AT) == true) 
                isTime = true;
            Tokens.setIndex(index); 
		}

		index = Tokens.getIndex();
		
		if(Tokens.advanceToken(KEYWORD_WITH) == true || (isTime == false && Tokens.advanceToken(KEYWORD_AND) == true) ||
		   Tokens.advanceToken(KEYWORD_A) || Tokens.advanceToken(KEYWORD_OF) == true) {
			result = getVariableTask(variable);
			if(result == null)
				Tokens.setIndex(index); // Reset the token position, because we did not find a variable. 
		}

		if(result == null) {
			// If we just processed something, but haven't set a variable do not process the words after because
			// this will result in setting a variable in the wrong place.
			
			// Check if we have already processed something. Example: "First" then "Room 2014"
			if(VariableCurrent != null)
				if(Variables.containsKey(VariableCurrent) == false || Variables.get(VariableCurrent).length() == 0)
					return null;
			
			if(Tokens.advanceToken(KEYWORD_SUBJECT) == true) {
				variable = VARIABLE_NAME;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_AT) == true || Tokens.advanceToken(KEYWORD_START) == true ) {
				Tokens.skipToken(KEYWORD_AT, KEYWORD_DATE, KEYWORD_TIME);
				variable = VARIABLE_STARTTIME;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_END) == true) {
				Tokens.skipToken(KEYWORD_AT, KEYWORD_DATE, KEYWORD_TIME);
				variable = VARIABLE_ENDTIME;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_DURATION) == true || (Variables.containsKey(VARIABLE_STARTTIME) == true && Tokens.advanceToken(KEYWORD_FOR) == true)) {
				variable = VARIABLE_DURATION;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_ON) == true || (Variables.containsKey(VARIABLE_STARTTIME) == false && Tokens.advanceToken(KEYWORD_FOR) == true)) {
				variable = VARIABLE_ON;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_DAY_NAME) == true) {
				// Tasks also keep a day name inside StartTime or EndTime values, e.g. "due next
				// Friday" stays one EndTime value.
				if(VariableCurrent == null || (VariableCurrent.equalsIgnoreCase(VARIABLE_ON) == false && VariableCurrent.equalsIgnoreCase(VARIABLE_STARTTIME) == false && VariableCurrent.equalsIgnoreCase(VARIABLE_ENDTIME) == false)) {
					Tokens.setIndex(index); // Keep the day name as part of the value. 
					variable = VARIABLE_ON;
					result   = variable;
				}
			} else if(Tokens.advanceToken(KEYWORD_LOCATION) == true) {
				variable = VARIABLE_LOCATION;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_CATEGORY) == true) {
				variable = VARIABLE_CATEGORY;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_NOTE) == true) {
				variable = VARIABLE_NOTE;
				result   = variable;
			}
			
			if(result != null)
				Tokens.skipToken(KEYWORD_OF); // Used for "Start of meeting"
		} // if

		return result;
	} // getVariableTask

	/**
	 *  Parse the Text contents into tokens for a memo. 
	 */
	private String getVariableMemo(String variable) {
		String result   = null;
		int    index;

		if(Tokens.hasMoreTokens() == false)
			return null;
		
		index = Tokens.getIndex();
		
		// - Subject (name)
		// - Note note (get rest of line)
		// - Category Category (get rest of line)

		if( Tokens.advanceToken(KEYWORD_WITH) == true
		 || Tokens.advanceToken(KEYWORD_AND) == true
		 || Tokens.advanceToken(KEYWORD_A) == true
	     || Tokens.advanceToken(KEYWORD_OF) == true) {
			result = getVariableMemo(variable);
			if(result == null)
				Tokens.setIndex(index); // Reset the token position, because we did not find a variable. 
		}

		int index2 = Tokens.getIndex();
		
		if(result == null) {
			// If we just processed something, but haven't set a variable do not process the words after because
			// this will result in setting a variable in the wrong place. 
			
			if(VariableCurrent != null)
				if(Variables.containsKey(VariableCurrent) == false || Variables.get(VariableCurrent).length() == 0)
					return null;
				
			if(Tokens.advanceToken(KEYWORD_SUBJECT) == true) {
				variable = VARIABLE_NAME;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_CATEGORY) == true) {
				variable = VARIABLE_CATEGORY;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_NOTE) == true) {
				variable = VARIABLE_NOTE;
				result   = variable;
			}
			
			if(result != null)
				Tokens.skipToken(KEYWORD_OF); // Used for "Note of abc"
		} // if

		return result;
	} // getVariableMemo

	/**
	 *  Parse the Text contents into tokens for an expense. 
	 */
	private String getVariableExpense(String variable) {
		String result   = null;
		int    index;

		if(Tokens.hasMoreTokens() == false)
			return null;
		
		index = Tokens.getIndex();

		if( Tokens.advanceToken(KEYWORD_WITH) == true
		 || Tokens.advanceToken(KEYWORD_AND) == true
		 || Tokens.advanceToken(KEYWORD_A) == true
	     || Tokens.advanceToken(KEYWORD_OF) == true) {
			result = getVariableExpense(variable);
			if(result == null)
				Tokens.setIndex(index); // Reset the token position, because we did not find a variable. 
		}

		int index2 = Tokens.getIndex();
		
		if(result == null) {
			// If we just processed something, but haven't set a variable do not process the words after because
			// this will result in setting a variable in the wrong place.
			
			if(VariableCurrent != null)
				if(Variables.containsKey(VariableCurrent) == false || Variables.get(VariableCurrent).length() == 0)
					return null;
				
			// "paid" and "paid to" name who was paid, stored as Name.
			if(Tokens.advanceToken(KEYWORD_SUBJECT) == true || Tokens.advanceToken(KEYWORD_PAID) == true) {
				Tokens.skipToken(KEYWORD_TO); // Used for "Paid to xyz"
				variable = VARIABLE_NAME;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_AMOUNT) == true || Tokens.advanceToken(KEYWORD_FOR) == true) {
				// Unlike events, "for" here starts Amount ("for 12 dollars").
				variable = VARIABLE_AMOUNT;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_TYPE) == true) {
				variable = VARIABLE_TYPE;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_LOCATION) == true) {
				variable = VARIABLE_LOCATION;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_DATE) == true) {
				// An expense's date is kept under StartTime.
				variable = VARIABLE_STARTTIME;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_PAYMENT) == true) {
				// "using a card" gives Payment = "card".
				Tokens.skipToken(KEYWORD_A);
				variable = VARIABLE_PAYMENT;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_CATEGORY) == true) {
				variable = VARIABLE_CATEGORY;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_NOTE) == true) {
				variable = VARIABLE_NOTE;
				result   = variable;
			}
			
			if(result != null)
				Tokens.skipToken(KEYWORD_OF); // Used for "Category of abc"
		} // if

		return result;
	} // getVariableExpense

	/**
	 *  Parse the Text contents into tokens for a journal. 
	 */
	private String getVariableHistory(String variable) {
		String result   = null;
		int    index;

		if(Tokens.hasMoreTokens() == false)
			return null;
		
		index = Tokens.getIndex();

		if( Tokens.advanceToken(KEYWORD_WITH) == true
		 || Tokens.advanceToken(KEYWORD_AND) == true
		 || Tokens.advanceToken(KEYWORD_A) == true
	     || Tokens.advanceToken(KEYWORD_OF) == true) {
			result = getVariableHistory(variable);
			if(result == null)
				Tokens.setIndex(index); // Reset the token position, because we did not find a variable. 
		}

		int index2 = Tokens.getIndex();
		
		if(result == null) {
			// If we just processed something, but haven't set a variable do not process the words after because
			// this will result in setting a variable in the wrong place.
			
			if(VariableCurrent != null)
				if(Variables.containsKey(VariableCurrent) == false || Variables.get(VariableCurrent).length() == 0)
					return null;
				
			if(Tokens.advanceToken(KEYWORD_SUBJECT) == true) {
				variable = VARIABLE_NAME;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_TYPE) == true) {
				variable = VARIABLE_TYPE;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_LOCATION) == true) {
				variable = VARIABLE_LOCATION;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_AT) == true || Tokens.advanceToken(KEYWORD_START) == true ) {
				Tokens.skipToken(KEYWORD_AT, KEYWORD_DATE, KEYWORD_TIME);
				variable = VARIABLE_STARTTIME;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_END) == true) {
				Tokens.skipToken(KEYWORD_AT, KEYWORD_DATE, KEYWORD_TIME);
				variable = VARIABLE_ENDTIME;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_DURATION) == true || (Variables.containsKey(VARIABLE_STARTTIME) == true && Tokens.advanceToken(KEYWORD_FOR) == true)) {
				variable = VARIABLE_DURATION;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_ON) == true || (Variables.containsKey(VARIABLE_STARTTIME) == false && Tokens.advanceToken(KEYWORD_FOR) == true)) {
				variable = VARIABLE_ON;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_DAY_NAME) == true) {
				if(VariableCurrent == null || VariableCurrent.equalsIgnoreCase(VARIABLE_ON) == false) {
					// index2 is the position after connective handling, which is where the day
					// name begins.
					Tokens.setIndex(index2); // Keep the day name as part of the value. 
					variable = VARIABLE_ON;
					result   = variable;
				}
			} else if(Tokens.advanceToken(KEYWORD_CATEGORY) == true) {
				variable = VARIABLE_CATEGORY;
				result   = variable;
			} else if(Tokens.advanceToken(KEYWORD_NOTE) == true) {
				variable = VARIABLE_NOTE;
				result   = variable;
			}
			
			if(result != null)
				Tokens.skipToken(KEYWORD_OF); // Used for "Category of abc"
		} // if

		return result;
	} // getVariableHistory

	/**
	 *  Parse the Text contents into tokens for a category. 
	 */
	private String getVariableCategory(String variable) {
		String result   = null;
		int    index;

		if(Tokens.hasMoreTokens() == false)
			return null;
		
		index = Tokens.getIndex();
		
		// - Subject (name)

		if( Tokens.advanceToken(KEYWORD_WITH) == true
		 || Tokens.advanceToken(KEYWORD_AND) == true
		 || Tokens.advanceToken(KEYWORD_A) == true
	     || Tokens.advanceToken(KEYWORD_OF) == true) {
			result = getVariableCategory(variable);
			if(result == null)
				Tokens.setIndex(index); // Reset the token position, because we did not find a variable. 
		}

		int index2 = Tokens.getIndex();
		
		if(result == null) {
			// If we just processed something, but haven't set a variable do not process the words after because
			// this will result in setting a variable in the wrong place.
			
			if(VariableCurrent != null)
				if(Variables.containsKey(VariableCurrent) == false || Variables.get(VariableCurrent).length() == 0)
					return null;
				
			if(Tokens.advanceToken(KEYWORD_SUBJECT) == true) {
				variable = VARIABLE_NAME;
				result   = variable;
			}
			
			if(result != null)
				Tokens.skipToken(KEYWORD_OF); // Used for "Name of abc"
		} // if

		return result;
	} // getVariableCategory

	/**
	 * Initialize the list of variables that are supported for speech recognition. 
	 */
	public void initializeVariableList(int type) {
		// Cleared first so a second call keeps no entries from another type. Types other than 1
		// leave the list empty.
		VariableInfoList.clear();
		
		if(type == 1) { // Contacts
			// Order sets priority, because getVariableContact takes the first entry whose keywords
			// match.
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_FIRSTNAME, KEYWORD_CONTACT_FIRSTNAME));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_MIDDLENAME, KEYWORD_CONTACT_MIDDLENAME));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_LASTNAME, KEYWORD_CONTACT_LASTNAME));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_PREFIX, KEYWORD_CONTACT_PREFIX));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_SUFFIX, KEYWORD_CONTACT_SUFFIX));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_NICKNAME, KEYWORD_CONTACT_NICKNAME));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_JOBTITLE, KEYWORD_CONTACT_JOBTITLE));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_DEPARTMENT, KEYWORD_CONTACT_DEPARTMENT));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_SPOUSE, KEYWORD_CONTACT_SPOUSE));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_CHILDREN, KEYWORD_CONTACT_CHILDREN));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_WORKPHONE, KEYWORD_CONTACT_WORKPHONE));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_HOMEPHONE, KEYWORD_CONTACT_HOMEPHONE));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_MOBILEPHONE, KEYWORD_CONTACT_MOBILEPHONE));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_WORKFAX, KEYWORD_CONTACT_WORKFAX));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_ASSISTANTPHONE, KEYWORD_CONTACT_ASSISTANTPHONE));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_COMPANYPHONE, KEYWORD_CONTACT_COMPANYPHONE));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_OTHERPHONE, KEYWORD_CONTACT_OTHERPHONE));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_WEBSITE, KEYWORD_CONTACT_WEBSITE));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_IMCHAT, KEYWORD_CONTACT_IMCHAT));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_BIRTHDAY, KEYWORD_CONTACT_BIRTHDAY));
			VariableInfoList.add(new VariableInfo(VARIABLE_CONTACT_ANNIVERSARY, KEYWORD_CONTACT_ANNIVERSARY));
		}
	} // initializeVariableList
	
	/**
	 * Get the action associated with this commannd. 
	 * Returns the action. 
	 */
	public int getAction() {
		return this.Action;
	} // getAction

	/**
	 * Get the app selected associated with this commannd. 
	 * Returns the selected app. 
	 */
	public int getApp() {
		// APP_INVALID unless Open, Read or Close named an app.
		return this.App;
	} // getApp

	/**
	 * Get the type of record involved with this commannd. 
	 * Returns the type of record. 
	 */
	public int getType() {
		// The type passed to parse, unless parseRecord replaced it.
		return this.Type;
	} // getType

	/**
	 * Get if DejaOffice is part of the command. 
	 * Returns true in DejaOffice was in the command.  
	 */
	public boolean inDejaOffice() {
		return this.InDejaOffice;
	} // inDejaOffice
	
	/**
	 * Pairs a VARIABLE_CONTACT_* key with the spoken words that select it.
	 */
	private static class VariableInfo {
		public String Variable;
		public String[] Keywords;
		
		public VariableInfo(String Variable, String[] Keywords) {
			this.Variable = Variable;
			this.Keywords = Keywords;
		}
	}
	
} // VoiceCommand
