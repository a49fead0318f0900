package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class ClSqlDatabase
{
    static boolean bLoadedLibs = false;
    //================================================================================
    //             Fields
    //================================================================================

    private static final UriMatcher sUriMatcher;

    // Column projection maps, keyed by the requested column name
    private static HashMap<String, String> sMemosHashMap;
    private static HashMap<String, String> sExpensesHashMap;
    private static HashMap<String, String> sTasksHashMap;
    private static HashMap<String, String> sEventsHashMap;
    private static HashMap<String, String> sInternalEventsHashMap;
    private static HashMap<String, String> sPrefsHashMap;
    private static HashMap<String, String> sCategoriesHashMap;
    private static HashMap<String, String> sContactsHashMap;
    private static HashMap<String, String> sUserfieldsHashMap;
    private static HashMap<String, String> sSearchHashMap;

    static public long sLogLevel = 1;
    public String mDatabasePath = null;
    private String mFullDatabasePath = null;
    
    private SQLiteStatement mySql_GetClId_FromAndroidId = null;
    private net.zetetic.database.sqlcipher.SQLiteStatement mySql_GetClId_FromAndroidIdEncrypted = null;
    public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
    private Context mContext = null;
    
    private Hashtable<String, java.lang.Boolean> m_hashTables = null;
    private ArrayList<TableBase> m_arrayTables = new ArrayList<TableBase>();

    private String mDeviceIdStr = "";
    long mMemosCnt = 0;
    long mTasksCnt = 0;
    long mEventsCnt = 0;
    long mInternalEventsCnt = 0;
    long mInternalEvents_UpdatedCnt = 0;
    long mContactsCnt = 0;

    public boolean mOpenValidDb = false;

    public boolean m_bUpdatedDb = false;
    public boolean m_bUpdatedDbSchema = false;
    public long m_lOldVersion = 0;
    public long m_lOldSchema = 0;

    public QueryInfo m_cLastQueryInfo = null;

    static
    {
        // URI matching
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.zaldanix.clusb", "memos", 1);
        sUriMatcher.addURI("com.zaldanix.clusb", "memos/#", 2);
        sUriMatcher.addURI("com.zaldanix.clusb", "tasks", 3);
        sUriMatcher.addURI("com.zaldanix.clusb", "tasks/#", 4);
        // The * matches one path segment of any text, so preferences are matched by name; the #
        // patterns match numeric ids only.
        sUriMatcher.addURI("com.zaldanix.clusb", "preferences/*", 5);
        sUriMatcher.addURI("com.zaldanix.clusb", "contacts", 6);
        sUriMatcher.addURI("com.zaldanix.clusb", "contacts/#", 7);
        sUriMatcher.addURI("com.zaldanix.clusb", "events/", 8);
        sUriMatcher.addURI("com.zaldanix.clusb", "events/#", 9);
        sUriMatcher.addURI("com.zaldanix.clusb", "internal_events/", 10);
        sUriMatcher.addURI("com.zaldanix.clusb", "internal_events/#", 11);
        // From here on the collection URI takes the odd code and the single-row URI the even one
        // below it, the reverse of the pairs above.
        sUriMatcher.addURI("com.zaldanix.clusb", "userfields", 13);
        sUriMatcher.addURI("com.zaldanix.clusb", "userfields/#", 12);
        sUriMatcher.addURI("com.zaldanix.clusb", "categories", 14);
        sUriMatcher.addURI("com.zaldanix.clusb", "categories/#", 15);
        sUriMatcher.addURI("com.zaldanix.clusb", "expenses", 16);
        sUriMatcher.addURI("com.zaldanix.clusb", "expenses/#", 17);
        sUriMatcher.addURI("com.zaldanix.clusb", "history", 19);
        sUriMatcher.addURI("com.zaldanix.clusb", "history/#", 18);
        sUriMatcher.addURI("com.zaldanix.clusb", "expensetypes", 21);
        sUriMatcher.addURI("com.zaldanix.clusb", "expensetypes/#", 20);
        sUriMatcher.addURI("com.zaldanix.clusb", "expensemethods", 23);
        sUriMatcher.addURI("com.zaldanix.clusb", "expensemethods/#", 22);
        sUriMatcher.addURI("com.zaldanix.clusb", "expensecurrency", 25);
        sUriMatcher.addURI("com.zaldanix.clusb", "expensecurrency/#", 24);
        sUriMatcher.addURI("com.zaldanix.clusb", "autocomplete", 27);
        sUriMatcher.addURI("com.zaldanix.clusb", "autocomplete/#", 26);
        sUriMatcher.addURI("com.zaldanix.clusb", "template", 29);
        sUriMatcher.addURI("com.zaldanix.clusb", "template/#", 28);
        sUriMatcher.addURI("com.zaldanix.clusb", "attachment", 31);
        sUriMatcher.addURI("com.zaldanix.clusb", "attachment/#", 30);

        // To map the SQL fields to pseudo-SQL fields for Android (_id for instance)
        sMemosHashMap = new HashMap<String, String>();
        sMemosHashMap.put("_id", "autoid as _id");
        sMemosHashMap.put("clxdeleted", "clxdeleted");
        // Entries put before the loop win over the plain field name, because the loop skips keys
        // already present; a field list holding _id still maps to autoid.
        for(String sField : CL_Tables.Memos.MEMOS_FIELDS_ALL)
        {
        	if(sMemosHashMap.containsKey(sField) == false)
        		sMemosHashMap.put(sField, sField);
        }

        // To map the SQL fields to pseudo-SQL fields for Android (_id for instance)
        sExpensesHashMap = new HashMap<String, String>();
        sExpensesHashMap.put("_id", "autoid as _id");
        for(String sField : Expenses.EXPENSE_FIELDS_ALL)
        {
        	if(sExpensesHashMap.containsKey(sField) == false)
        		sExpensesHashMap.put(sField, sField);
        }
        
        // To map the SQL fields to pseudo-SQL fields for Android (_id for instance)
        sTasksHashMap = new HashMap<String, String>();
        sTasksHashMap.put("_id", "autoid as _id");
        sTasksHashMap.put("clxdeleted", "clxdeleted");
        for(String sField : CL_Tables.Tasks.TASKS_FIELDS_ALL)
        {
        	if(sTasksHashMap.containsKey(sField) == false)
        		sTasksHashMap.put(sField, sField);
        }

        sEventsHashMap = new HashMap<String, String>();
        sEventsHashMap.put("_id", "autoid as _id");
        sEventsHashMap.put("clxdeleted", "clxdeleted");
        for(String sField : CL_Tables.Events.EVENTS_FIELDS_ALL)
        {
        	if(sEventsHashMap.containsKey(sField) == false)
        		sEventsHashMap.put(sField, sField);
        }
        
        // This map gets no _id entry, so a projection asking for _id finds no mapping here.
        sInternalEventsHashMap = new HashMap<String, String>();
        for(String sField : CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED)
        {
        	if(sInternalEventsHashMap.containsKey(sField) == false)
        		sInternalEventsHashMap.put(sField, sField);
        }
        // The note column is taken from the calendar table
        sInternalEventsHashMap.put("note", "calendar.note");

        sPrefsHashMap = new HashMap<String, String>();
        // Preferences alias their id column, not autoid, to _id.
        sPrefsHashMap.put("_id", "id as _id");
        for(String sField : CL_Tables.CLPreferences.PREFERENCES_FIELDS_ALL)
        {
        	if(sPrefsHashMap.containsKey(sField) == false)
        		sPrefsHashMap.put(sField, sField);
        }
        
        sCategoriesHashMap = new HashMap<String, String>();
        sCategoriesHashMap.put("_id", "autoid as _id");
        sCategoriesHashMap.put("clxdeleted", "clxdeleted");
        for(String sField : CL_Tables.Categories.CATEGORIES_FIELDS_ALL)
        {
        	if(sCategoriesHashMap.containsKey(sField) == false)
        		sCategoriesHashMap.put(sField, sField);
        }

        sContactsHashMap = new HashMap<String, String>();
        sContactsHashMap.put("_id", "autoid as _id");
        sContactsHashMap.put("clxdeleted", "clxdeleted");
        for(String sField : CL_Tables.ClxContacts.CONTACT_FIELDS_ALL)
        {
        	if(sContactsHashMap.containsKey(sField) == false)
        		sContactsHashMap.put(sField, sField);
        }

        sUserfieldsHashMap = new HashMap<String, String>();
        sUserfieldsHashMap.put("_id", "autoid as _id");
        for(String sField : CL_Tables.Userfields.FIELDS_ALL)
        {
        	if(sUserfieldsHashMap.containsKey(sField) == false)
        		sUserfieldsHashMap.put(sField, sField);
        }

        // Search suggestion columns
        sSearchHashMap = new HashMap<String, String>();
        sSearchHashMap.put("_id", "autoid as _id");

        // suggest_text_1 is the top-line text in the suggestion box
        sSearchHashMap.put("fullName", "fullName as suggest_text_1");

        // suggest_text_2 is the second line text in the suggestion box
        sSearchHashMap.put("phoneValue1", "phoneValue1 as suggest_text_2");

        sSearchHashMap.put("suggest_intent_data_id", "rowid as suggest_intent_data_id");
        // Requesting subject returns the row id under the suggest_intent_data_id alias, not the
        // subject text, exactly as the suggest_intent_data_id key does.
        sSearchHashMap.put("subject", "rowid as suggest_intent_data_id");
    }

    private boolean m_bBuildingInternalTable = false;
    
    protected Hashtable<String, CategoryInfo> m_hashCategoryMap = null;
    protected ContentValues m_cvCopiedEventValues = null;
    protected long m_lCopiedEventID = 0;
    protected boolean m_bCopiedEventCut = false;

    // Database
    protected int m_iInTransaction = 0;
    
    public ClSqlDatabase(Context context)
    {
        mContext = context;
        mDatabasePath = getDatabasePath(context);
        mFullDatabasePath = getFullDatabasePath(context);
    }
    
    /**
     * mDatabasePath is set only when sFullDatabasePath is non-null and holds a slash past the
     * first character.
     */
    public ClSqlDatabase(Context context, String sFullDatabasePath)
    {
        mContext = context;
        mFullDatabasePath = sFullDatabasePath;
        if(sFullDatabasePath != null)
        {
            // Splits at the last slash: "/data/app/db.sqlite" gives "/data/app" with no trailing
            // slash. A path with no slash, or only a leading one, leaves mDatabasePath null.
            int iFilenameStart = sFullDatabasePath.lastIndexOf("/");
            if( iFilenameStart > 0)
                mDatabasePath = mFullDatabasePath.substring(0, iFilenameStart);
        }
    }

    public static String getDatabaseName(Context context)
    {
        return App.getDatabaseName(context);
    }

    public static String getDatabasePath(Context context)
    {
        return App.getStorageLocationDb(context);
    }

    public static String getFullDatabasePath(Context context)
    {
        // No separator is inserted, so the directory from getDatabasePath must already end with
        // one for the result to be a valid file path.
        return getDatabasePath(context) + getDatabaseName(context);
    }

    //================================================================================
    //             Public methods
    //================================================================================
    public boolean onCreate()
    {
        // Delegates with null as the argument.
        return onCreate(null);
    }

    protected HashMap<String, String> m_hashPrefsStr = null;
    protected HashMap<String, Long> m_hashPrefsLong = null;

    /**
     * Each value constructor sets only one of ValueStr and ValueLong and leaves the other null, so
     * the non-null field tells which kind of preference is cached.
     */
    protected static class PrefSaveCache
    {
        public String Name = null;
        public String ValueStr = null;
        public Long ValueLong = null;

        public PrefSaveCache()
        {
            Name = null;
            ValueStr = null;
            ValueLong = null;
        }

        public PrefSaveCache(String sName, String sValueStr)
        {
            this.Name = sName;
            ValueStr = sValueStr;
        }

        public PrefSaveCache(String sName, long lValueLong)
        {
            this.Name = sName;
            ValueLong = lValueLong;
        }
    }

    public static class CategoryInfo
    {
        public long m_lID = 0;
        public String m_sName = null;
        public String m_sAccountName = null;
        public String m_sAccountType = null;
        public int m_iColor = 0;
        public int m_iSpecialCode = 0;
        /**
         * -1 in the color index and border fields is the unset default, unlike m_iColor, which
         * starts at 0.
         */
        public int m_iColorIndex = -1;
        public int m_iColorBorder = -1;
        public long m_lModifiedPC = 0;
        public long m_lModifiedHH = 0;
        public long m_lCalendarId = 0;
        public boolean m_bChecked = false;
        /**
         * Each type flag starts true, so a new category applies to every record type until a flag
         * is cleared.
         */
        public boolean m_bIsContact = true;
        public boolean m_bIsCalendar = true;
        public boolean m_bIsTask = true;
        public boolean m_bIsMemo = true;
        public boolean m_bIsExpense = true;
        public boolean m_bIsHistory = true;
        public boolean m_bPrivate = false;
        public long m_lRingtoneID = 0;
        public String m_sEventAlarmID = null;
        public String m_sTaskAlarmID = null;

        @Override
        public String toString()
        {
            // Returns null when no name has been set.
            return m_sName;
        }
    }

    protected ArrayList<PrefSaveCache> m_arrayPrefSaveCache = null;

    protected long m_lNextPrefCommit = 0;
    
    public long m_lDbOpenedTime = 0;
    
    protected String m_sEncryptionPassword = null;
}
