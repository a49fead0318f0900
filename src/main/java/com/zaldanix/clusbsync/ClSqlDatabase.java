package com.zaldanix.clusbsync;

/**
 * Holds the schema of the local SQLite database as constants: table names, CREATE statements,
 * match codes, query option codes and time values. It has no instance state.
 */
public class ClSqlDatabase
{
	/**
	 * Field type codes. NULL through BLOB run from 0 to 4. UNKNOWN is -1 so it cannot collide with
	 * a real type.
	 */
	protected static final int FIELD_TYPE_UNKNOWN = -1;
	protected static final int FIELD_TYPE_NULL    = 0;
	protected static final int FIELD_TYPE_INTEGER = 1;
	protected static final int FIELD_TYPE_FLOAT   = 2;
	protected static final int FIELD_TYPE_STRING  = 3;
	protected static final int FIELD_TYPE_BLOB    = 4;

	@SuppressWarnings("unused")
	private static final long LOG_NO_DEBUG_INFO = 0;
	@SuppressWarnings("unused")
	private static final long LOG_ERRORS_ONLY = 1;
	
	protected static final boolean PROMPT_IF_DB_INVALID = true;

	private static final String TAG = "ClSqlDatabase";
	private static final int SCHEMA_VERSION    = 60;
	/**
	 * Each match code must stay unique. Singular and plural forms keep no fixed parity: MEMOS is 1
	 * and MEMO is 2, but USERFIELD is 12 and USERFIELDS is 13. The next free value is 34.
	 */
	private static final int MEMOS_MATCH       = 1;
	private static final int MEMO_MATCH        = 2;
	private static final int TASKS_MATCH       = 3;
	private static final int TASK_MATCH        = 4;
	private static final int PREFS_MATCH       = 5;
	private static final int CONTACTS_MATCH    = 6;
	private static final int CONTACT_MATCH     = 7;
	private static final int EVENTS_MATCH      = 8;
	private static final int EVENT_MATCH       = 9;
	private static final int INTERNAL_EVENTS_MATCH = 10;
	private static final int INTERNAL_EVENT_MATCH  = 11;
	private static final int USERFIELD_MATCH        = 12;
	private static final int USERFIELDS_MATCH        = 13;
	private static final int CATEGORIES_MATCH       = 14;
	private static final int CATEGORY_MATCH        = 15;
	private static final int EXPENSES_MATCH       = 16;
	private static final int EXPENSE_MATCH        = 17;
	private static final int HISTORY_MATCH        = 18;
	private static final int HISTORYS_MATCH       = 19;
	private static final int EXPENSETYPE_MATCH   = 20;
	private static final int EXPENSETYPES_MATCH  = 21;
	private static final int EXPENSEMETHOD_MATCH  = 22;
	private static final int EXPENSEMETHODS_MATCH = 23;
	private static final int EXPENSECURRENCY_MATCH  = 24;
	private static final int EXPENSECURRENCIES_MATCH = 25;
	private static final int AUTOCOMPLETE_MATCH   = 26;
	private static final int AUTOCOMPLETES_MATCH  = 27;
	private static final int TEMPLATE_MATCH = 28;
	private static final int TEMPLATES_MATCH = 29;
	private static final int ATTACHMENT_MATCH = 30;
	private static final int ATTACHMENTS_MATCH = 31;
	private static final int PRIORITYSTRING_MATCH = 32;
	private static final int PRIORITYSTRINGS_MATCH = 33;
	
	/**
	 * Static and mutable, so one value is shared by every instance in the process. It starts at 0
	 * before any change is stored.
	 */
	public static long LAST_INTERNAL_EVENT_CHANGE = 0;

	public static final String TABLE_MEMOS_NAME                  = "memos";
	public static final String TABLE_TASKS_NAME                  = "tasks";
	public static final String TABLE_PREFERENCES_NAME            = "preferences";
	public static final String TABLE_CONTACTS_NAME               = "contacts";
	public static final String TABLE_CALENDAR_NAME               = "calendar";
	public static final String TABLE_DELETED_NAME                = "deleted";
	public static final String TABLE_USERFIELDS_NAME             = "userfields";
	public static final String TABLE_CATEGORIES_NAME             = "categories";
	public static final String TABLE_RINGTONES_NAME              = "ringtones";
	public static final String TABLE_TEMPLATES_NAME              = "templates";
	public static final String TABLE_INTERNAL_EVENTS_NAME        = "internal_events";
	public static final String TABLE_AUTOCOMPLETE_NAME           = "autocomplete";
	public static final String TABLE_ATTACHMENTS_NAME            = "attachments";
	public static final String TABLE_PRIORITYSTRINGS_NAME        = "priorityStrings";
	
	/**
	 * SQL WHERE fragments. The calendar one accepts only rows whose accountCalendarId is set and
	 * zero or more. It ends with a space so text can be appended directly. The contacts one does
	 * not, so anything appended to it needs its own leading space.
	 */
	public static final String FILTER_CATEGORY_ACCOUNTSSET_CALENDAR = "accountCalendarId NOT NULL AND accountCalendarId >=0 ";
	/**
	 * A row matches only when accountName and accountType are both non-null and non-empty.
	 */
	public static final String FILTER_CATEGORY_ACCOUNTSSET_CONTACTS = "accountName NOT NULL AND accountType NOT NULL AND accountName !='' AND accountType != ''";
	
	public static final int    SEARCH_SELECTION_SHOWPRIVATE = 0;
	public static final int    SEARCH_SELECTION_HIDEPRIVATE = 1;
	public static final int    SEARCH_SELECTION_MASKPRIVATE = 2;
	
	public static final String FOLDER_CONTACTPICTURES = "ContactPictures";

	/**
	 * Long.MIN_VALUE and Long.MAX_VALUE compare below and above every real timestamp, so they
	 * bracket any instance date. Adding to NOMOREINSTANCES or subtracting from EARLIESTINSTANCE
	 * wraps to the opposite sign. Compare against these values before doing arithmetic with them.
	 */
	public static final long LASTINSTANCE_EARLIESTINSTANCE = Long.MIN_VALUE;
	public static final long LASTINSTANCE_NOMOREINSTANCES = Long.MAX_VALUE;
	
	/**
	 * 60,000 ms, one minute.
	 */
	public static final long COMMIT_PREFERENCES_TIME = 1 * 60000; // 1 * 60 * 1000
	
	public static final int kAllEvents_getEventsOption           = 0;
	public static final int kNewEvents_getEventsOption           = 1;
	public static final int kModifiedEvents_getEventsOption      = 2;
	public static final int kDeletedEvents_getEventsOption       = 3;
	public static final int kModifiedEventsPCorHH_getEventsOption = 4;

	/**
	 * Like every CREATE string here, IF NOT EXISTS makes this a no-op when the table already
	 * exists, so a column added to the string reaches only newly created databases and existing
	 * tables keep their old columns. This table keys on _id rather than autoid, and its
	 * internal_recordType and busyStatus defaults of 2 equal the calendar table's recordType and
	 * busyStatus defaults.
	 */
	public static final String kCreateInternalEventsTableStr =
		"CREATE TABLE IF NOT EXISTS " + TABLE_INTERNAL_EVENTS_NAME + " (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, master_id INTEGER, " +
		"startUTC INTEGER DEFAULT 0, endUTC INTEGER DEFAULT 0, isAllDay INTEGER DEFAULT 0, alarmInstance INTEGER DEFAULT 0, colorInt INTEGER DEFAULT 0, " +
		"displayDay INTEGER DEFAULT 0, displayTime INTEGER DEFAULT 0, internal_recordType INTEGER DEFAULT 2, recurring_parentId INTEGER DEFAULT 0, " +
		"internal_modifiedPC INTEGER DEFAULT 0, internal_modifiedHH INTEGER DEFAULT 0, subject TEXT DEFAULT '', clxcategory TEXT DEFAULT '', " +
		"location TEXT DEFAULT '', rrule TEXT DEFAULT '', private INTEGER DEFAULT 0, multiContactNames TEXT DEFAULT '', multiCategory TEXT DEFAULT '', " +
		"completed INTEGER DEFAULT 0, multiContactIds TEXT DEFAULT '', busyStatus INTEGER DEFAULT 2, lastSnooze INTEGER DEFAULT 0, lastSnoozeTime INTEGER DEFAULT 0, " +
		"alarmTone TEXT DEFAULT '')";
	
	/**
	 * Memos default recordType to 4, while contacts, calendar and tasks use 1, 2 and 3, so each
	 * table's rows carry a distinct type without it being set on insert. Columns declared without
	 * DEFAULT, such as id and externalId, are NULL after an insert that omits them, while TEXT
	 * columns with DEFAULT '' hold empty strings, so readers must handle both null and empty.
	 */
	public static final String createMemoTableStr =
		"CREATE TABLE IF NOT EXISTS " + TABLE_MEMOS_NAME + "(autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, id TEXT, " +
		"externalId TEXT, note TEXT DEFAULT '', subject TEXT DEFAULT '', clxcategory TEXT DEFAULT '', modifiedPC INTEGER DEFAULT 0, " +
		"modifiedHH INTEGER DEFAULT 0, clxdeleted INTEGER DEFAULT 0, recordType INTEGER DEFAULT 4, multiCategory TEXT DEFAULT '', " +
		"private INTEGER DEFAULT 0, wirelessID TEXT DEFAULT '', newnote TEXT DEFAULT '', multiContactIds TEXT DEFAULT '', " +
		"multiContactNames TEXT DEFAULT '', sortTime INTEGER DEFAULT 0, hasAttachment INTEGER DEFAULT 0)";

	/**
	 * rrule and parentId have no default and stay NULL until set. priority defaults to 2.
	 */
	public static final String createTaskTableStr =
		"CREATE TABLE IF NOT EXISTS " + TABLE_TASKS_NAME + " (autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, id TEXT, " +
		"alarmDateTime INTEGER DEFAULT 0, completed INTEGER DEFAULT 0, externalId TEXT, location TEXT DEFAULT '', note TEXT DEFAULT '', " +
		"originalStartTimestamp INTEGER DEFAULT 0, priority INTEGER DEFAULT 2, subject TEXT DEFAULT '', startTimestamp INTEGER DEFAULT 0, " +
		"clxcategory TEXT DEFAULT '', modifiedPC INTEGER DEFAULT 0, modifiedHH INTEGER DEFAULT 0, clxdeleted INTEGER DEFAULT 0, " +
		"recordType INTEGER DEFAULT 3, multiCategory TEXT DEFAULT '', status TEXT DEFAULT '', percentComplete INTEGER DEFAULT 0, " +
		"priorityString TEXT DEFAULT '', startDate2 INTEGER DEFAULT 0, private INTEGER DEFAULT 0, multiContactIds TEXT DEFAULT '', " +
		"multiContactNames TEXT DEFAULT '', wirelessID TEXT DEFAULT '', project TEXT DEFAULT '', rrule TEXT, " +
		"recurrenceStartDate INTEGER DEFAULT 0, parentId TEXT,lastSnooze INTEGER DEFAULT 0, originalAlarm INTEGER DEFAULT 0, " +
		"firstInstanceDate INTEGER DEFAULT 0, lastInstanceDate INTEGER DEFAULT 0, locLong REAL DEFAULT 0, locLat REAL DEFAULT 0, " +
		"alarmTone TEXT DEFAULT '', locName TEXT DEFAULT '', locCompany TEXT DEFAULT '', locStreet TEXT DEFAULT '', locCity TEXT DEFAULT '', " +
		"locState TEXT DEFAULT '', locZip TEXT DEFAULT '', locCountry TEXT DEFAULT '', locMapType INTEGER DEFAULT 0, " +
		"locMapFile TEXT DEFAULT '', locMapFileOther TEXT DEFAULT '', hasAttachment INTEGER DEFAULT 0, completedDate INTEGER DEFAULT 0)";

	/**
	 * Contact details live in fixed numbered slots: 3 addresses, 9 custom fields, 3 emails, 3 IM
	 * entries, 10 phones and 3 URLs. A value beyond the last slot has no column to go in.
	 */
	public static final String createContactTableStr =
		"CREATE TABLE IF NOT EXISTS " + TABLE_CONTACTS_NAME + "(autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, anniversary TEXT DEFAULT '', birthday TEXT DEFAULT '', " +
		"children TEXT DEFAULT '', companyName TEXT DEFAULT '', displayText TEXT DEFAULT '', externalId TEXT, extraDetails TEXT DEFAULT '', " +
		"firstName TEXT DEFAULT '', id TEXT, imAvatarLoc TEXT DEFAULT '', jobTitle TEXT DEFAULT '', lastName TEXT DEFAULT '', middleName TEXT DEFAULT '', " +
		"nickname TEXT DEFAULT '', notes TEXT DEFAULT '', prefix TEXT DEFAULT '', spouse TEXT DEFAULT '', suffix TEXT DEFAULT '', url TEXT DEFAULT '', " +
		"clxcategory TEXT DEFAULT '', modifiedPC INTEGER DEFAULT 0, modifiedHH INTEGER DEFAULT 0, clxdeleted INTEGER DEFAULT 0, " +
		
		"addrCity1 TEXT DEFAULT '', addrCountry1 TEXT DEFAULT '', addrCustomLabel1 TEXT, addrFreeformAddress1 TEXT DEFAULT '', " +
		"addrLabel1 INTEGER DEFAULT 0, addrState1 TEXT DEFAULT '', addrStreetAddress1 TEXT DEFAULT '', addrZipCode1 TEXT DEFAULT '', " +
		"addrCity2 TEXT DEFAULT '', addrCountry2 TEXT DEFAULT '', addrCustomLabel2 TEXT, addrFreeformAddress2 TEXT DEFAULT '', " +
		"addrLabel2 INTEGER DEFAULT 0, addrState2 TEXT DEFAULT '', addrStreetAddress2 TEXT DEFAULT '', addrZipCode2 TEXT DEFAULT '', " +
		"addrCity3 TEXT DEFAULT '', addrCountry3 TEXT DEFAULT '', addrCustomLabel3 TEXT, addrFreeformAddress3 TEXT DEFAULT '', " +
		"addrLabel3 INTEGER DEFAULT 0, addrState3 TEXT DEFAULT '', addrStreetAddress3 TEXT DEFAULT '', addrZipCode3 TEXT DEFAULT '', " +
		
		"customName1 TEXT DEFAULT '', customValue1 TEXT DEFAULT '', customName2 TEXT DEFAULT '', customValue2 TEXT DEFAULT '', " +
		"customName3 TEXT DEFAULT '', customValue3 TEXT DEFAULT '', customName4 TEXT DEFAULT '', customValue4 TEXT DEFAULT '', " +
		"customName5 TEXT DEFAULT '', customValue5 TEXT DEFAULT '', customName6 TEXT DEFAULT '', customValue6 TEXT DEFAULT '', " +
		"customName7 TEXT DEFAULT '', customValue7 TEXT DEFAULT '', customName8 TEXT DEFAULT '', customValue8 TEXT DEFAULT '', " +
		"customName9 TEXT DEFAULT '', customValue9 TEXT DEFAULT '', emailCustomLabel1 TEXT DEFAULT '', emailLabel1 INTEGER DEFAULT 0, " +
		"emailValue1 TEXT DEFAULT '', emailCustomLabel2 TEXT DEFAULT '', emailLabel2 INTEGER DEFAULT 0, emailValue2 TEXT DEFAULT '', " +
		"emailCustomLabel3 TEXT DEFAULT '', emailLabel3 INTEGER DEFAULT 0, emailValue3 TEXT DEFAULT '', imCustomLabel1 TEXT DEFAULT '', " +
		"imLabel1 INTEGER DEFAULT 0, imServiceProtocol1 INTEGER DEFAULT 0, imValue1 TEXT DEFAULT '', imCustomLabel2 TEXT DEFAULT '', " +
		"imLabel2 INTEGER DEFAULT 0, imServiceProtocol2 INTEGER DEFAULT 0, imValue2 TEXT DEFAULT '', imCustomLabel3 TEXT DEFAULT '', " +
		"imLabel3 INTEGER DEFAULT 0, imServiceProtocol3 INTEGER DEFAULT 0, imValue3 TEXT DEFAULT '', phoneCustomLabel1 TEXT DEFAULT '', " +
		"phoneLabel1 INTEGER DEFAULT 0, phoneValue1 TEXT DEFAULT '', phoneCustomLabel2 TEXT DEFAULT '', phoneLabel2 INTEGER DEFAULT 0, " +
		"phoneValue2 TEXT DEFAULT '', phoneCustomLabel3 TEXT DEFAULT '', phoneLabel3 INTEGER DEFAULT 0, phoneValue3 TEXT DEFAULT '', " +
		"phoneCustomLabel4 TEXT DEFAULT '', phoneLabel4 INTEGER DEFAULT 0, phoneValue4 TEXT DEFAULT '', phoneCustomLabel5 TEXT DEFAULT '', " +
		"phoneLabel5 INTEGER DEFAULT 0, phoneValue5 TEXT DEFAULT '', phoneCustomLabel6 TEXT DEFAULT '', phoneLabel6 INTEGER DEFAULT 0, " +
		"phoneValue6 TEXT DEFAULT '', phoneCustomLabel7 TEXT DEFAULT '', phoneLabel7 INTEGER DEFAULT 0, phoneValue7 TEXT DEFAULT '', " +
		"phoneCustomLabel8 TEXT DEFAULT '', phoneLabel8 INTEGER DEFAULT 0, phoneValue8 TEXT DEFAULT '', phoneCustomLabel9 TEXT DEFAULT '', " +
		"phoneLabel9 INTEGER DEFAULT 0, phoneValue9 TEXT DEFAULT '', phoneCustomLabel10 TEXT DEFAULT '', phoneLabel10 INTEGER DEFAULT 0, " +
		"phoneValue10 TEXT DEFAULT '', urlLabel1 TEXT DEFAULT '', urlURL1 TEXT DEFAULT '', urlLabel2 TEXT DEFAULT '', urlURL2 TEXT DEFAULT '', " +
		"urlLabel3 TEXT DEFAULT '', urlURL3 TEXT DEFAULT '', pictureLocSquare BLOB, recordType INTEGER DEFAULT 1, pictureFile TEXT, " +
		"phoneQuickdial1 TEXT, phoneQuickdial2 TEXT, phoneQuickdial3 TEXT, phoneQuickdial4 TEXT, phoneQuickdial5 TEXT, phoneQuickdial6 TEXT, " +
		"phoneQuickdial7 TEXT, phoneQuickdial8 TEXT, phoneQuickdial9 TEXT, phoneQuickdial10 TEXT, pictureFileSquare TEXT, version INTEGER DEFAULT 0, " +
		"urlLabelValue1 TEXT DEFAULT '', urlLabelValue2 TEXT DEFAULT '', urlLabelValue3 TEXT DEFAULT '', fullName TEXT DEFAULT '', " +
		"multiCategory TEXT DEFAULT '', private INTEGER DEFAULT 0, wirelessID TEXT DEFAULT '', ringtoneID INTEGER DEFAULT 0, modifiedForAndroid INTEGER DEFAULT 0" +
		", androidAccountName TEXT DEFAULT '',androidAccountType TEXT DEFAULT '', multiContactIds TEXT DEFAULT '', multiContactNames TEXT DEFAULT ''" + 
		",hasNote INTEGER DEFAULT 0, hasHistory INTEGER DEFAULT 0, department TEXT DEFAULT '', addrLong1 REAL DEFAULT 0,addrLat1 REAL DEFAULT 0" +
		", addrLong2 REAL DEFAULT 0, addrLat2 REAL DEFAULT 0, addrLong3 REAL DEFAULT 0,addrLat3 REAL DEFAULT 0, phoneDisplay TEXT DEFAULT ''" +
		", addrMapType1 INTEGER DEFAULT 0, addrMapType2 INTEGER DEFAULT 0,addrMapType3 INTEGER DEFAULT 0, addrMapFile1 TEXT DEFAULT ''" +
		", addrMapFile2 TEXT DEFAULT '', addrMapFile3 TEXT DEFAULT '',addrMapFileOther1 TEXT DEFAULT '', addrMapFileOther2 TEXT DEFAULT ''" +
		", addrMapFileOther3 TEXT DEFAULT '',hasAttachment INTEGET DEFAULT 0, nextActionTextA TEXT DEFAULT '', nextActionTextD TEXT DEFAULT ''" +
		", nextActionTextT TEXT DEFAULT '',nextActionIDA INTEGER DEFAULT 0, nextActionIDD INTEGER DEFAULT 0, nextActionIDT INTEGER DEFAULT 0" +
		", nextActionTimeA INTEGER DEFAULT 0,nextActionTimeD INTEGER DEFAULT 0, nextActionTimeT INTEGER DEFAULT 0)";

	/**
	 * alarmMins and droidAlarm default to -1, where almost every other integer column defaults to
	 * 0, so a row inserted without them holds -1, not 0.
	 */
	public static final String createCalendarTableStr =
		"CREATE TABLE IF NOT EXISTS " + TABLE_CALENDAR_NAME + " (autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, id TEXT, " +
		"alarmMins INTEGER DEFAULT -1, allDay INTEGER DEFAULT 0, startTimestampLocal INTEGER DEFAULT 0, endTimestampLocal INTEGER DEFAULT 0, " +
		"startTimestampUTC INTEGER DEFAULT 0, endTimestampUTC INTEGER DEFAULT 0, endValidity TEXT DEFAULT '', externalId TEXT, " +
		"location TEXT DEFAULT '', note TEXT DEFAULT '', parentId TEXT, rrule TEXT, subject TEXT DEFAULT '', clxcategory TEXT DEFAULT '', " +
		"modifiedPC INTEGER DEFAULT 0, modifiedHH INTEGER DEFAULT 0, clxdeleted INTEGER DEFAULT 0, rruleTZ TEXT DEFAULT '', " +
		"eventTZ TEXT DEFAULT '', exceptionDates TEXT DEFAULT '', customDates TEXT DEFAULT '', dataSource INTEGER DEFAULT 0, " +
		"recordType INTEGER DEFAULT 2, version INTEGER DEFAULT 0, multiCategory TEXT DEFAULT '', multiContactIds TEXT DEFAULT '', " +
		"multiContactNames TEXT DEFAULT '', private INTEGER DEFAULT 0, droidAlarm INTEGER DEFAULT -1, firstInstanceDate INTEGER DEFAULT 0, " +
		"lastInstanceDate INTEGER DEFAULT 0, wirelessID TEXT DEFAULT '', originalInstanceDate INTEGER DEFAULT 0, " +
		"lastSnooze INTEGER DEFAULT 0, modifiedForAndroid INTEGER DEFAULT 0, eventTZInfo TEXT DEFAULT '', completed INTEGER DEFAULT 0, " +
		"busyStatus INTEGER DEFAULT 2,lastSnoozeTime INTEGER DEFAULT 0, locLong REAL DEFAULT 0, locLat REAL DEFAULT 0, " +
		"alarmTone TEXT DEFAULT '',locName TEXT DEFAULT '', locCompany TEXT DEFAULT '', locStreet TEXT DEFAULT '', locCity TEXT DEFAULT ''" +
		", locState TEXT DEFAULT '', locZip TEXT DEFAULT '', locCountry TEXT DEFAULT '', locMapType INTEGER DEFAULT 0" +
		", locMapFile TEXT DEFAULT '', locMapFileOther TEXT DEFAULT '', hasAttachment INTEGER DEFAULT 0, minAlarmTime INTEGER DEFAULT 0, " +
		"localTime INTEGER DEFAULT 0)";

	/**
	 * name has no UNIQUE constraint, so the schema itself allows two rows with the same preference
	 * name.
	 */
	public static final String createPreferncesTableStr =
		"CREATE TABLE IF NOT EXISTS " + TABLE_PREFERENCES_NAME + "(id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT, value_str TEXT, value_int INTEGER DEFAULT 0);";

	public static final String createDeletedTableStr =
		"CREATE TABLE IF NOT EXISTS " + TABLE_DELETED_NAME + "(autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, recordType INTEGER DEFAULT 0, " +
		"modifiedHH INTEGER DEFAULT 0,recordId INTEGER DEFAULT 0, id TEXT, externalId TEXT, wirelessID TEXT DEFAULT '');";

	public static final String createUserfieldsTableStr =
		"CREATE TABLE IF NOT EXISTS " + TABLE_USERFIELDS_NAME + "(autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userindex INTEGER DEFAULT 0, " +
		"name TEXT);";

	public static final String createRingtonesTableStr =
		"CREATE TABLE IF NOT EXISTS " + TABLE_RINGTONES_NAME + "(autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, id TEXT DEFAULT '', " +
		"phone1 TEXT DEFAULT '', phone2 TEXT DEFAULT '', phone3 TEXT DEFAULT '', file TEXT DEFAULT '', title TEXT DEFAULT '', " +
		"category TEXT DEFAULT '');";
	
	public static final String createAutocompleteTableStr =
		"CREATE TABLE IF NOT EXISTS " + TABLE_AUTOCOMPLETE_NAME + "(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, fieldID INTEGER DEFAULT 0, " +
		"value TEXT DEFAULT '');";
	
	public static final String createTemplatesTableStr =
		"CREATE TABLE IF NOT EXISTS " + TABLE_TEMPLATES_NAME + "(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, recordType INTEGER DEFAULT 0, " + 
		"name TEXT DEFAULT '', data TEXT DEFAULT '', modifiedHH INTEGER DEFAULT 0);";
	
	public static final String createAttachmentsTableStr = "CREATE TABLE IF NOT EXISTS " + TABLE_ATTACHMENTS_NAME + "(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT '', " +
		"file TEXT DEFAULT '',recordType INTEGER DEFAULT 0, recordID INTEGER DEFAULT 0, wirelessID TEXT DEFAULT '', modifiedHH INTEGET DEFAULT 0," +
		"size INTEGER DEFAULT 0, crc INTEGER DEFAULT 0, masterID INTEGER DEFAULT 0);";
	
	/**
	 * Kept as long because 25 days is 2,160,000,000 ms, which already exceeds Integer.MAX_VALUE of
	 * 2,147,483,647. Day arithmetic must therefore stay in long.
	 */
	public static final long MILLISECONDS_PER_DAY = 86400000L;
	/**
	 * Same value as MILLISECONDS_PER_DAY, so the two are interchangeable.
	 */
	public static final long DAY_OF_MSEC = 86400000L;//	24 * 60 * 60 * 1000;
	/**
	 * 3,600,000 ms is one twenty-fourth of DAY_OF_MSEC.
	 */
	public static final long HOUR_OF_MSEC = 3600000L;// 60 * 60 * 1000;
}
