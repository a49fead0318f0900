/*
 * Keeps a local SQLite table of pending event and task alarms, filled from the ClSqlDatabase
 * passed in, and hands those alarms to Android's AlarmManager. buildAlarmTable fills the table,
 * and setNextAlarm then schedules alarms in one of two ways. When
 * AlarmBroadcast.isNotification41Style is true, it schedules one PendingIntent per alarm row and
 * tracks them in the static m_hashScheduledAlarms41 map. Otherwise it schedules only the next
 * event alarm and the next task alarm. Dismiss, snooze and complete write straight to the main
 * database when it is passed in; without it they mark the alarm row with a status and a MODIFIED
 * stamp, which updateDatabaseAlarms later replays. openDatabase must succeed first, because every
 * table method returns 0, false or null while m_cDB is null.
 */
package com.zaldanix.clusbsync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * Instance state is only the open database and its context. Scheduling state lives in static
 * fields, so the static scheduling methods and every instance share it.
 */
public class AlarmDatabase {
	public static final String TAG = "AlarmDatabase";
	/**
	 * Maps an alarm row ID to the alarm time that was requested when addAlarm41 handed it to
	 * AlarmManager. Being static, it is shared by all instances and outlives closeDatabase, but
	 * not the process. isScheduledAlarm41 reads it to avoid rescheduling; removeAlarm41,
	 * removeAllAlarm41 and deleteAllAlarms prune it.
	 */
	public static Hashtable<Long, Long> m_hashScheduledAlarms41 = new Hashtable<Long, Long>();
	/**
	 * Set by setNextAlarmEvent to the event ID of the last first alarm it scheduled.
	 * setNextAlarmEvent compares against it to decide whether to clear the previous notification
	 * and whether the persistent-interval delay applies.
	 */
	protected static long m_lLastEventAlarmID = 0;
	/**
	 * Wall-clock time the last event alarm fired, stamped by onEventAlarm. setNextAlarmEvent keeps
	 * the next event alarm at least one minute after this time.
	 */
	protected static long m_lLastEventAlarmTimeRang = 0;
	/**
	 * Task counterparts of the two event fields above, used the same way by setNextAlarmTask and
	 * onTaskAlarm.
	 */
	protected static long m_lLastTaskAlarmID = 0;
	protected static long m_lLastTaskAlarmTimeRang = 0;
	/**
	 * Time an alarm-clock check was last scheduled from openDatabase. Checks are throttled to one
	 * per ten minutes (600000 ms).
	 */
	protected static long m_lLastAlarmClockCheck = 0;
	
	// Persistent alarm state for events
	protected static long m_lPersistentEventID = 0;
	/**
	 * Next time the stored persistent event alarm should repeat; 0 means nothing is stored.
	 * setNextAlarm replays the stored alarm while this time is earlier than the newly found one.
	 * onEventAlarm pushes it out by the interval each time that alarm rings.
	 */
	protected static long m_lPersistentEventTime = 0;
	/**
	 * Number of alarms that were due together when the persistent alarm was stored, reused when it
	 * is replayed.
	 */
	protected static int m_iPersistentEventAlarmCount = 0;
	protected static boolean m_bPersistentEventAnyAlarmsPrivate = false;
	protected static String m_sPersistentEventDescription = null;
	protected static String m_sPersistentEventLocation = null;
	public static String m_sPersistentEventSoundUri = null;
	
	// Persistent alarm state for tasks
	protected static long m_lPersistentTaskID = 0;
	/**
	 * Task counterpart of m_lPersistentEventTime, maintained by setNextAlarm and onTaskAlarm.
	 */
	protected static long m_lPersistentTaskTime = 0;
	protected static int m_iPersistentTaskAlarmCount = 0;
	protected static boolean m_bPersistentTaskAnyAlarmsPrivate = false;
	protected static String m_sPersistentTaskDescription = null;
	protected static String m_sPersistentTaskLocation = null;
	public static String m_sPersistentTaskSoundUri = null;
	
	/**
	 * Milliseconds added to every wall-clock trigger time, but only while
	 * m_bUseAlarmTimeAdjustment is true; see getAlarmTimeAdjustment.
	 */
	protected static long m_lAlarmTimeAdjustment = 0;
	/**
	 * Refreshed from the alarmTimeCompensation preference by setNextAlarm and setAlarms41. It also
	 * gates addAlarmClockCheck entirely.
	 */
	protected static boolean m_bUseAlarmTimeAdjustment = false;
	/**
	 * When true, alarms use RTC_WAKEUP with wall-clock times. Otherwise getElapsedAlarmTime
	 * converts the time and ELAPSED_REALTIME_WAKEUP is used.
	 */
	protected static boolean m_bUseRTC = false;
	/**
	 * When true, addAlarm60 calls setAlarmClock instead of setExactAndAllowWhileIdle.
	 */
	protected static boolean m_bUseAlarmClock = false;
	
	/**
	 * Column names, positional indexes and status codes of the alarms table. Each COL_ index is
	 * the position of its name in FIELDS_ALL. Every query here selects FIELDS_ALL and reads
	 * columns by index, so the three lists must change together.
	 */
	public static final class AlarmEntry {
		public static final String ID			= "_id";
		public static final String RECORD_TYPE	= "recordType";
		public static final String NAME			= "name";
		public static final String ALARM_TIME	= "alarmTime";
		public static final String LAST_SNOOZE	= "lastSnooze";
		public static final String MODIFIED		= "modified";
		public static final String PARENTID		= "parentId";		/// If this is an event record, then EventsTable.ID
		public static final String PARENTID2	= "parentId2";		/// If this is an event record, then InternalEventsTable.ID
		public static final String STATUS	 	= "status";			/// One of the STATUS_* values
		public static final String LOCATION		= "location";
		public static final String ISRECURRING	= "isRecurring";
		public static final String PRIVATE		= "private";
		public static final String START_TIME	= "startTime";		/// Start time of the event/task
		public static final String ALARM_SOUND_URI = "alarmSoundUri";	/// Overriden alarm sound 
		public static final String ALLDAY		= "allday";			/// 0 - false, 1 - true
		public static final String DISPLAYDAY 	= "displayDay";		/// Time stamp, representing the day that it should be displayed on (used for events, todos)
		public static final String MULTICATEGORY= "multiCategory";
		
		public static final int COL_ID			= 0;
		public static final int COL_RECORD_TYPE	= 1;
		public static final int COL_NAME		= 2;
		public static final int COL_ALARM_TIME	= 3;
		public static final int COL_LAST_SNOOZE	= 4;
		public static final int COL_MODIFIED	= 5;
		public static final int COL_PARENTID	= 6;
		public static final int COL_PARENTID2	= 7;
		public static final int COL_STATUS	 	= 8;
		public static final int COL_LOCATION 	= 9;
		public static final int COL_ISRECURRING	= 10;
		public static final int COL_PRIVATE		= 11;
		public static final int COL_START_TIME	= 12;
		public static final int COL_ALARM_SOUND_URI	= 13;
		public static final int COL_ALLDAY		= 14;
		public static final int COL_DISPLAYDAY	= 15;
		public static final int COL_MULTICATEGORY = 16;
		
		/**
		 * openDatabase checks only the last entry of this array against the live table. Appending
		 * a column here therefore causes an existing table without it to be dropped and recreated
		 * empty on the next open.
		 */
		public static final String[] FIELDS_ALL = {
			ID, RECORD_TYPE, NAME, ALARM_TIME, LAST_SNOOZE, MODIFIED, PARENTID, PARENTID2, STATUS, LOCATION, ISRECURRING, PRIVATE, START_TIME, ALARM_SOUND_URI, ALLDAY, DISPLAYDAY, MULTICATEGORY
		};
	
		/**
		 * Rows in STATUS_DISMISSED or STATUS_COMPLETED are left out of counts and scheduling. The
		 * three non-active statuses are set only by the paths that run without a ClSqlDatabase, so
		 * that updateDatabaseAlarms can replay them.
		 */
		public static final int STATUS_ACTIVE		= 0;
		public static final int STATUS_SNOOZED		= 1;
		public static final int STATUS_DISMISSED	= 2;
		public static final int STATUS_COMPLETED	= 3;
	}
	
	/**
	 * Schema of the name/value preference table. Each row holds a string value and an integer
	 * value; getPrefStr reads one and getPrefLong the other. PREF_LAST_BUILD_ALARMS is stored
	 * through App, not in this table.
	 */
	public static final class AlarmPreference {
		public static String PREF_LAST_INTERNALEVENT_ID = "lastInternalEventID";
		public static String PREF_LAST_TASK_ID = "lastTaskID";
		public static String PREF_LAST_BUILD_ALARMS = "lastBuildAlarms";
		
		public static final String ID			= "_id";
		public static final String NAME			= "name";
		public static final String VALUE_STR	= "value_str";
		public static final String VALUE_INT	= "value_int";
		
		public static final int COL_ID			= 0;
		public static final int COL_NAME		= 1;
		public static final int COL_VALUE_STR	= 2;
		public static final int COL_VALUE_INT	= 3;
		
		public static final String[] FIELDS_ALL = {
			ID, NAME, VALUE_STR, VALUE_INT
		};
	}
	
	protected static final String TABLE_ALARMS = "alarms";
	/**
	 * IF NOT EXISTS lets openDatabase run this on every open. The defaults make columns left out
	 * of a ContentValues read back as 0 or ''; for example, isRecurring is 0 for a non-repeating
	 * record.
	 */
	protected static final String CREATE_TABLE_ALARMS = "CREATE TABLE IF NOT EXISTS " + TABLE_ALARMS + " (" +
		  AlarmEntry.ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
		  AlarmEntry.RECORD_TYPE + " INTEGER DEFAULT 0, " +
		  AlarmEntry.NAME + " TEXT DEFAULT '', " + 
		  AlarmEntry.ALARM_TIME + " INTEGER DEFAULT 0, " +
		  AlarmEntry.LAST_SNOOZE + " INTEGER DEFAULT 0, " +
		  AlarmEntry.MODIFIED + " INTEGER DEFAULT 0, " +
		  AlarmEntry.PARENTID + " INTEGER DEFAULT 0, " +
		  AlarmEntry.PARENTID2 + " INTEGER DEFAULT 0, " +
		  AlarmEntry.STATUS + " INTEGER DEFAULT 0, " +
		  AlarmEntry.LOCATION + " TEXT DEFAULT '', " +
		  AlarmEntry.ISRECURRING + " INTEGER DEFAULT 0, " +
		  AlarmEntry.PRIVATE + " INTEGER DEFAULT 0, " +
		  AlarmEntry.START_TIME + " INTEGER DEFAULT 0, " +
		  AlarmEntry.ALARM_SOUND_URI + " TEXT DEFAULT '', " +
		  AlarmEntry.ALLDAY + " INTEGER DEFAULT 0, " +
		  AlarmEntry.DISPLAYDAY + " INTEGER DEFAULT 0, " +
		  AlarmEntry.MULTICATEGORY + " TEXT DEFAULT '')";
		
	protected static final String TABLE_ALARM_PREFERENCES = "alarmpreferences";
	/**
	 * VALUE_INT defaults to 0, so a preference written only as a string reads back as 0 from
	 * getPrefLong.
	 */
	protected static final String CREATE_TABLE_ALARM_PREFERENCES =
		"CREATE TABLE IF NOT EXISTS " + TABLE_ALARM_PREFERENCES + "(" +
		AlarmPreference.ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
		AlarmPreference.NAME + " TEXT, " +
		AlarmPreference.VALUE_STR + " TEXT, " +
		AlarmPreference.VALUE_INT + " INTEGER DEFAULT 0);";
	
	protected String m_sDatabasePath = null;
	/**
	 * Null until openDatabase succeeds, and null again after closeDatabase or a failed open. Every
	 * table method checks it first.
	 */
	protected SQLiteDatabase m_cDB = null;
	
	protected Context m_cContext = null;
	
	/**
	 * Only resolves the database file path. The database is opened later, by openDatabase.
	 */
	public AlarmDatabase(Context context) {
		m_cContext = context;
		m_sDatabasePath = App.getStorageFileAlarmDb(context);
	}
	
	/**
	 * Returns true at once if the database is already open. The file is opened only when App's
	 * storage directory exists. Otherwise m_cDB stays null, the execSQL below throws, and the
	 * method returns false.
	 */
	public boolean openDatabase() {
		boolean bRet = true;
		
		if(m_cDB != null) return true;
		
		try {
			Log.d(TAG, "openDatabase()");
			
			if(new File(App.getStorageLocationDb()).exists()) {			
				m_cDB = SQLiteDatabase.openOrCreateDatabase(new File(m_sDatabasePath), null);
			}
			
			//Delete previous version of alarms table, for data type compatibility
			try {
				// isField looks for MULTICATEGORY, the last column. A table without it is dropped
				// so that the CREATE below rebuilds it with the current columns, and its rows are
				// lost. Any failure here is swallowed so that the CREATE still runs.
				if(!isField(AlarmEntry.FIELDS_ALL[AlarmEntry.FIELDS_ALL.length - 1])) {
					Log.d(TAG, "Alarm database table different since last time, deleting and recreating alarm table");
					m_cDB.execSQL("DROP TABLE " + TABLE_ALARMS);
				}
			} catch(Exception e) {}

			m_cDB.execSQL(CREATE_TABLE_ALARMS);
			m_cDB.execSQL(CREATE_TABLE_ALARM_PREFERENCES);
			
			// The check is scheduled on a background thread at most once per ten minutes per
			// process. The timestamp is written after scheduling.
			if((System.currentTimeMillis() - m_lLastAlarmClockCheck) > 600000)
			{
				new Thread(){
					public void run() {
						addAlarmClockCheck(m_cContext);
						m_lLastAlarmClockCheck = System.currentTimeMillis(); 
					}
				}.start();
			}
			
			// Runs last, after both tables exist, because it reads the preference table.
			verifyAlarmPrefs();
		} catch(Exception e) {
			Log.e(TAG, "openDatabase()", e);
			bRet = false;
		}

		if(!bRet) m_cDB = null;
		
		return bRet;
	}
	
	/**
	 * Does nothing when the database is already closed. Afterwards openDatabase may open it again.
	 */
	public void closeDatabase() {
		Log.d(TAG, "closeDatabase()");

		try {
			if(m_cDB!=null) {
				m_cDB.close();
				m_cDB = null;
			}
		} catch(Exception e) {Log.e(TAG, "closeDatabase()", e);}
	}
	
	/**
	 * Inserts one alarm row and returns its new row ID, or 0 when the database is closed. A -1
	 * from SQLiteDatabase.insert passes through, and the caller reports it as a failure.
	 * RECORD_TYPE in cv is read after the insert, only for the log line.
	 */
	public long addAlarm(ContentValues cv) {
		long lRet = 0;
		
		if(m_cDB == null) {
			Log.d(TAG, "addAlarm() - No DB available");
			return 0; /// <--- Abort, db not available for writing
		}

		try {
			int iRecordType = 0;
			
			lRet = m_cDB.insert(TABLE_ALARMS, null, cv);
			
			iRecordType = cv.getAsInteger(AlarmEntry.RECORD_TYPE);
			String sRecordType = "Unknown";
			if(iRecordType == 2) sRecordType = "Event";
			else if(iRecordType == 3) sRecordType = "Task";
			logAlarm(TAG, "addAlarm() (" + sRecordType + ") Name: " + cv.getAsString(AlarmEntry.NAME) + ", Time: " + ClxSimpleDateFormat.formatCL(m_cContext, cv.getAsLong(AlarmEntry.ALARM_TIME)) + ", AlarmID: " + lRet + ", ParentID: " + cv.getAsString(AlarmEntry.PARENTID) + ", ParentID2: " + cv.getAsString(AlarmEntry.PARENTID2));
		} catch(Exception e) {Log.e(TAG, "addAlarm()", e);}
			
		String sDebugInfo = "";
		// The date is formatted for the debug text only when logging is enabled.
		if(Log.isEnabled()) sDebugInfo = cv.getAsString(AlarmEntry.NAME) + " [" + ClxSimpleDateFormat.formatCL(m_cContext, cv.getAsLong(AlarmEntry.ALARM_TIME)) + "]";
		
		if(lRet > 0) Log.d(TAG, "addAlarm() succeeded (" + lRet + ") " + sDebugInfo);
		else Log.d(TAG, "addAlarm() failed");
		
		return lRet;
	}
	
	/**
	 * Updates the row with the given _id using whatever columns cv holds. Returns true only when
	 * at least one row changed, so an unknown ID, a closed database or an exception all give
	 * false.
	 */
	public boolean updateAlarm(long lID, ContentValues cv) {
		boolean bRet = false;
		
		if(m_cDB == null) {
			Log.d(TAG, "updateAlarm() - No DB available");
			return false; /// <--- Abort, db not available for writing
		}
		
		try {
			if(m_cDB.update(TABLE_ALARMS, cv, AlarmEntry.ID + "=?", new String[]{Long.toString(lID)}) > 0) {
				bRet = true;
				logAlarm(TAG, "updateAlarm() " + "Name: " + (cv.containsKey(AlarmEntry.NAME) ? cv.getAsString(AlarmEntry.NAME) : "") + ", Time: " + ((cv.containsKey(AlarmEntry.ALARM_TIME) ? cv.getAsLong(AlarmEntry.ALARM_TIME) : 0) != 0 ? ClxSimpleDateFormat.formatCL(m_cContext, cv.getAsLong(AlarmEntry.ALARM_TIME)) : "<Unknown>"));
				bRet = true;
			}
		} catch(Exception e) {Log.e(TAG, "updateAlarm()", e);}
		
		if(bRet) Log.d(TAG, "updateAlarm(" + lID + ") succeeded");
		else Log.d(TAG, "updateAlarm(" + lID + ") failed");
		
		return bRet;
	}
	
	/**
	 * Deletes one alarm row by ID. In the 41 style it also cancels the row's AlarmManager intent,
	 * drops it from m_hashScheduledAlarms41 and dismisses its notification. It does this even when
	 * no row matched, so calling it for an already deleted ID still clears leftovers.
	 */
	public boolean deleteAlarm(long lID) {
		boolean bRet = false;
		int iRet = 0;
		
		if(m_cDB == null) {
			Log.d(TAG, "deleteAlarm() - No DB available");
			return false; /// <--- Abort, db not available for writing
		}
		
		try {
			iRet = m_cDB.delete(TABLE_ALARMS, AlarmEntry.ID + "=?", new String[]{Long.toString(lID)});

			if(iRet > 0) {
				bRet = true;
				logAlarm(TAG, "deleteAlarm() AlarmID: " + lID);
				bRet = true;
			}
			
			if(AlarmBroadcast.isNotification41Style(m_cContext)) {
				removeAlarm41(m_cContext, lID);
				AlarmBroadcast.dismissAlarmNotification41(m_cContext, lID);
			}
		} catch(Exception e) {Log.e(TAG, "deleteAlarm()", e);}
		
		if(bRet) Log.d(TAG, "deleteAlarm(" + lID + ") succeeded");
		else if(iRet == 0) {
			Log.d(TAG, "deleteAlarm(" + lID + ") deleted 0 records");
		}
		else Log.d(TAG, "deleteAlarm(" + lID + ") failed");
		
		return bRet;
	}
	
	/**
	 * Empties the alarms table. In the 41 style it first dismisses every shown notification. It
	 * then cancels each row's system alarm by reading the table through App.AlarmDB, which happens
	 * while the rows still exist.
	 */
	public boolean deleteAllAlarms() {
		boolean bRet = false;
		
		if(m_cDB == null) {
			Log.d(TAG, "deleteAllAlarms() - No DB available");
			return false; /// <--- Abort, db not available for writing
		}
		
		try {
			//Remove all already displayed notifications in the notification bar
			if(AlarmBroadcast.isNotification41Style(m_cContext)) {
				AlarmBroadcast.dismissAllAlarmNotifications41(m_cContext);
				
				if(m_hashScheduledAlarms41 != null) m_hashScheduledAlarms41.clear();
				removeAllAlarm41(m_cContext);
			}
			
			m_cDB.delete(TABLE_ALARMS, null, null);
			bRet = true;
			
			logAlarm(TAG, "deleteAllAlarms()");
			bRet = true;
		} catch(Exception e) {Log.e(TAG, "deleteAllAlarms()", e);}
		
		if(bRet) Log.d(TAG, "deleteAllAlarms() succeeded");
		else Log.d(TAG, "deleteAllAlarms() failed");
		
		return bRet;
	}
	
	/**
	 * Removes every alarm with this PARENTID and record type 2. In the 41 style each row goes
	 * through deleteAlarm, so its system alarm and notification go too, and true is returned
	 * regardless. Otherwise a single bulk delete runs, and true means it did not throw.
	 */
	public boolean deleteEventAlarm(long lEventID) {
		boolean bRet = false;
		
		if(m_cDB == null) {
			Log.d(TAG, "deleteEventAlarm() - No DB available");
			return false; /// <--- Abort, db not available for writing
		}
		
		if(AlarmBroadcast.isNotification41Style(m_cContext)) {
			Cursor cAlarms = getAlarmByEventID(lEventID);
			
			if(cAlarms != null) {
				boolean bRes;
				for(bRes = cAlarms.moveToFirst();bRes; bRes=cAlarms.moveToNext()) {
					deleteAlarm(cAlarms.getLong(AlarmEntry.COL_ID));
				}
				
				cAlarms.close();
			}
			
			return true;
		} 
		else {
			try {
				m_cDB.delete(TABLE_ALARMS, AlarmEntry.PARENTID + "=? AND " + AlarmEntry.RECORD_TYPE + "=?", new String[]{Long.toString(lEventID), Integer.toString(2)});
				bRet = true;
				
				logAlarm(TAG, "deleteEventAlarm() EventID: " + lEventID);
				bRet = true;
			} catch(Exception e) {Log.e(TAG, "deleteEventAlarm()", e);}
		}
		
		if(bRet) Log.d(TAG, "deleteEventAlarm() succeeded");
		else Log.d(TAG, "deleteEventAlarm() failed");
		
		return bRet;
	}
	
	/**
	 * In the 41 style only the first alarm found for the internal event is deleted. When none
	 * exists, deleteAlarm receives 0, deletes nothing and returns false. Otherwise every row with
	 * this PARENTID2 is deleted, whatever its record type.
	 */
	public boolean deleteInternalEventAlarm(long lInternalEventID) {
		boolean bRet = false;
		
		if(m_cDB == null) {
			Log.d(TAG, "deleteInternalEventAlarm() - No DB available");
			return false; /// <--- Abort, db not available for writing
		}

		if(AlarmBroadcast.isNotification41Style(m_cContext)) return deleteAlarm(getAlarmIDByInternalEventID(lInternalEventID));
		else {
			try {
				m_cDB.delete(TABLE_ALARMS, AlarmEntry.PARENTID2 + "=?", new String[]{Long.toString(lInternalEventID)});
				bRet = true;
				
				logAlarm(TAG, "deleteInternalEventAlarm() InternalEventID: " + lInternalEventID);
				bRet = true;
			} catch(Exception e) {Log.e(TAG, "deleteInternalEventAlarm()", e);}
		}
		
		if(bRet) Log.d(TAG, "deleteInternalEventAlarm() succeeded");
		else Log.d(TAG, "deleteInternalEventAlarm() failed");
		
		return bRet;
	}
	
	/**
	 * Same shape as deleteInternalEventAlarm, but keyed on PARENTID with record type 3.
	 */
	public boolean deleteTaskAlarm(long lTaskID) {
		boolean bRet = false;
		
		if(m_cDB == null) {
			Log.d(TAG, "deleteTaskAlarm() - No DB available");
			return false; /// <--- Abort, db not available for writing
		}

		if(AlarmBroadcast.isNotification41Style(m_cContext)) return deleteAlarm(getAlarmIDByTaskID(lTaskID));
		else {
			try {
				m_cDB.delete(TABLE_ALARMS, AlarmEntry.PARENTID + "=? AND " + AlarmEntry.RECORD_TYPE + "=?", new String[]{Long.toString(lTaskID), Integer.toString(3)});
				bRet = true;
				
				logAlarm(TAG, "deleteTaskAlarm() TaskID: " + lTaskID);
				bRet = true;
			} catch(Exception e) {Log.e(TAG, "deleteTaskAlarm()", e);}
		}
		
		if(bRet) Log.d(TAG, "deleteTaskAlarm() succeeded");
		else Log.d(TAG, "deleteTaskAlarm() failed");
		
		return bRet;
	}
	
	/**
	 * Raw query on the alarms table. Returns null if the database is closed or the query throws;
	 * the caller owns the cursor and must close it.
	 */
	public Cursor getAlarms(String[] fields, String sWhere, String[] wherePams, String sOrderBy) {
		Cursor cRet = null;
		
		if(m_cDB == null) {
			Log.d(TAG, "getAlarms() - No DB available");
			return null; /// <--- Abort, db not available for reading
		}
		
		try {
			cRet = m_cDB.query(TABLE_ALARMS, fields, sWhere, wherePams, null, null, sOrderBy);
		} catch(Exception e) {Log.e(TAG, "getAlarms()", e);}

		return cRet;
	}
	
	public Cursor getAlarms() {
		return getAlarms(AlarmEntry.FIELDS_ALL, null, null, null);
	}
	
	/**
	 * Counts alarms that are neither dismissed nor completed. iRecordType 0 counts all types; any
	 * other value counts only that type. Returns 0 if the query cannot run.
	 */
	public int getAlarmCount(int iRecordType, long lTime) {
		int iRet = 0;
		
		String[] pams;
		String sWhere;
		
		if(iRecordType == 0) {
			pams = new String[] {Integer.toString(AlarmEntry.STATUS_DISMISSED), Integer.toString(AlarmEntry.STATUS_COMPLETED)};
			sWhere = AlarmEntry.STATUS + "!=? AND " + AlarmEntry.STATUS + "!=?";
		} else {
			pams = new String[] {Integer.toString(AlarmEntry.STATUS_DISMISSED), Integer.toString(AlarmEntry.STATUS_COMPLETED), Long.toString(iRecordType)};
			sWhere = AlarmEntry.STATUS + "!=? AND " + AlarmEntry.STATUS + "!=? AND " + AlarmEntry.RECORD_TYPE + "=?";
		}
		
		// Projecting only count(*) yields a single row whose column 0 is the count.
		Cursor cAlarms = getAlarms(new String[] {"count(*)"}, sWhere, pams, null);
		
		if(cAlarms != null) {
			if(cAlarms.moveToFirst()) iRet = cAlarms.getInt(0);
			cAlarms.close();
		}
		
		return iRet;
	}
	
	/**
	 * Builds alarms up to midnight at the start of the day seven days from today, in the default
	 * time zone. For example, a call on a Monday afternoon uses 00:00 of the following Monday as
	 * the limit.
	 */
	public boolean buildAlarmTable(ClSqlDatabase db) {
		Calendar cal = Calendar.getInstance();
		
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_MONTH, 7); // 7 Days ahead;
		
		return buildAlarmTable(db, 2, cal.getTimeInMillis());
	}
	
	/**
	 * Walks the record's categories in order and returns the first non-empty sound ID from a
	 * category found in categoryList: the event sound for type 2, the task sound for type 3. Names
	 * are uppercased before lookup, so the map keys must be uppercase. Returns null when no
	 * category is set, none matches, or the type is neither 2 nor 3.
	 */
	public static String getAlarmSoundUriFromCategories(String sCategories, Hashtable<String, ClSqlDatabase.CategoryInfo> categoryList, int iRecordType) {
		String sRet = null;
		
		String[] multiCategory = CL_Tables.Categories.categoriesToArray(sCategories);
		if(multiCategory != null) {
			for(String category : multiCategory) {
				ClSqlDatabase.CategoryInfo info = categoryList.get(category.toUpperCase());
				if(info != null) {
					if(iRecordType == 2) {
						if(info.m_sEventAlarmID != null && info.m_sEventAlarmID.length() > 0)
							sRet = info.m_sEventAlarmID;
					} else if(iRecordType == 3) {
						if(info.m_sTaskAlarmID != null && info.m_sTaskAlarmID.length() > 0)
							sRet = info.m_sTaskAlarmID;
					}
				}
				if(sRet != null) return sRet;
			}
		}
		
		return sRet;
	}
	
	/**
	 * Refreshes the alarms table from ClSqlDatabase for the given time window. Returns false when
	 * either database is missing, and true without changes when the calendarAlarmRing preference
	 * is 0. Event alarms, then task alarms, are written inside one transaction on this database.
	 * Each row ID written is remembered so that leftover rows can be found afterwards.
	 */
	public boolean  buildAlarmTable(ClSqlDatabase db, long lOldestTime, long lNewestTime) {
		boolean bRet = true;
		Cursor cEverything = null;
		long id = 0;
		Hashtable<Long, Boolean> alreadyFound = new Hashtable<Long, Boolean>();
		
		if(m_cDB == null) {
			Log.d(TAG, "buildAlarmTable() - No DB available");
			return false; /// <--- Abort, db not available for writing
		}
		
		if(db == null) {
			Log.d(TAG, "buildAlarmTable() - ClSqlDatabase invalid");
			return false; /// <--- Abort, CLDB access needed
		}
		
		if(db.getPrefLong("calendarAlarmRing", 1) == 0) {
			Log.d(TAG, "buildAlarmTable() - Alarms disabled");
			return true;
		}
				
		try {
			Log.d(TAG, "buildAlarmTable()");
			logAlarm(TAG, "buildAlarmTable()");

			String sDefaultEventSound = db.getPrefStr("alarmSoundUriEvent", null);
			String sDefaultTaskSound = db.getPrefStr("alarmSoundUriTask", null);
			Hashtable<String, ClSqlDatabase.CategoryInfo> eventCategories = db.getCategoryListMap(2);
			Hashtable<String, ClSqlDatabase.CategoryInfo> taskCategories = db.getCategoryListMap(3);
			
			// The table is wiped only outside the 41 style, or when nothing is scheduled yet.
			// Otherwise existing rows are kept so the add methods can update scheduled alarms in
			// place. Deleting them would cancel their system alarms and dismiss their
			// notifications.
			if(!AlarmBroadcast.isNotification41Style(m_cContext) || m_hashScheduledAlarms41.size() == 0) deleteAllAlarms();

			m_cDB.beginTransaction(); ///// <------------ BEGIN TRANSACTION -------------------
			
			cEverything = db.getPendingAlarms(lOldestTime, lNewestTime);

			if(cEverything != null) {
				boolean bRes;

				/// First go through the list of all internal events. This needs to be done in some order (such as by next alarm) so that
				///   all recurring events get the closest upcoming event returned first if they have multiple alarms returned.
				for(bRes = cEverything.moveToFirst();bRes; bRes=cEverything.moveToNext()) {
					// Add the record to our database
					String sSoundUri = getAlarmSoundUri(cEverything, sDefaultEventSound, eventCategories, 2);
					id = addInternalEventAlarm(cEverything, sSoundUri);
					// The add methods return 0 for skipped records, so key 0 may be stored. It
					// matches no real row, since AUTOINCREMENT IDs start at 1.
					alreadyFound.put(id, true);
				}

				cEverything.close();
			}
			
			cEverything = db.getPendingAlarms_Todos(lOldestTime, lNewestTime);
			if(cEverything != null) {
				boolean bRes;

				for(bRes = cEverything.moveToFirst();bRes; bRes=cEverything.moveToNext()) {
					String sSoundUri = getAlarmSoundUri(cEverything, sDefaultTaskSound, taskCategories, 3);
					id = addTaskAlarm(cEverything, sSoundUri);
					alreadyFound.put(id, true);
				}
				
				cEverything.close();
			}

			// Rows not written in this pass remain only in the 41 style. Each is rebuilt from its
			// parent event or task, so records outside the window keep a current alarm. If the
			// parent no longer exists, the row is left untouched.
			cEverything = getAlarms();
			if(cEverything != null) {
				boolean bRes;
				
				for(bRes = cEverything.moveToFirst();bRes; bRes=cEverything.moveToNext()) {
					id = cEverything.getLong(AlarmEntry.COL_ID);
					if(!alreadyFound.containsKey(id)) {
						int recordType = cEverything.getInt(AlarmEntry.COL_RECORD_TYPE);
						
						if(recordType == 2) {
							// Events are looked up by PARENTID2, the internal event ID; tasks are
							// looked up by PARENTID.
							long parentEventId = cEverything.getLong(AlarmEntry.COL_PARENTID2);
							Cursor c = db.getInternalEvent(parentEventId, true);
							if(c != null) {
								if(c.moveToFirst()) {
									Log.d(TAG, "Updating alarm since previously in table but not in date range (event) (AlarmID=" + id + ")");
									String sSoundUri = getAlarmSoundUri(c, sDefaultEventSound, eventCategories, 2);
									addInternalEventAlarm(c, sSoundUri);
								}
								c.close();
							}	
						}
						else if(recordType == 3) {
							long parentTaskId = cEverything.getLong(AlarmEntry.COL_PARENTID);
							Cursor c = db.getTask(parentTaskId);
							if(c != null) {
								if(c.moveToFirst()) {
									Log.d(TAG, "Updating alarm since previously in table but not in date range (task) (AlarmID=" + id + ")");
									String sSoundUri = getAlarmSoundUri(c, sDefaultTaskSound, taskCategories, 3);
									addTaskAlarm(c, sSoundUri);
								}
								c.close();
							}
						}
					}
				}
				
				cEverything.close();
			}
			
			m_cDB.setTransactionSuccessful(); ///// <------------ FINISH TRANSACTION -------------------
			m_cDB.endTransaction(); ///// <------------ FINISH TRANSACTION -------------------
			
			// Written only when every step succeeded. An exception skips it, so validateAlarmTable
			// tries again on its next call.
			App.setPrefLong(AlarmPreference.PREF_LAST_BUILD_ALARMS, System.currentTimeMillis());
		} catch(Exception e) {
			bRet = false;
			Log.e(TAG, "buildAlarmTable()", e);
		}
		
		return bRet;
	}

	/**
	 * Adds the alarm without a sound override.
	 */
	public long addInternalEventAlarm(Cursor cursor) {
		return addInternalEventAlarm(cursor, null);
	}
	
	/**
	 * Reads an event row by fixed column positions, so the cursor must have this layout. The
	 * display day is local midnight of the alarm time; for example, 14:30 on some day gives 00:00
	 * of that day.
	 */
	public long addInternalEventAlarm(Cursor cursor, String sSoundUri) {
		if(cursor == null) return 0;
		
		Calendar cal = Calendar.getInstance();

		long lEventID = cursor.getLong(1);
		long lInternalEventID = cursor.getLong(0);
		String sSubject = cursor.getString(11);
		String sLocation = cursor.getString(13);
		long lEventTime = cursor.getLong(7);
		String sRepeatInfo = cursor.getString(14);
		long repeatInterval = cursor.getLong(21);
		long lastAlarmTime = cursor.getLong(22);
		long privateRecord = cursor.getLong(15);
		long startTimeDateTime = cursor.getLong(4);
		long allday = cursor.getLong(6);
		long exceptionTime = cursor.getLong(2);
		String multiCategory = cursor.getString(17);
		
		cal.setTimeInMillis(lEventTime);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		return addInternalEventAlarm(lEventID, lInternalEventID, sSubject, sLocation, lEventTime, sRepeatInfo, 
				repeatInterval, lastAlarmTime, privateRecord, startTimeDateTime, allday, cal.getTimeInMillis(), multiCategory, sSoundUri);
	}
	
	/**
	 * Writes or updates the alarm for one internal event and returns its row ID. Returns 0 when
	 * the alarm is more than a week in the past or the write fails.
	 */
	public long addInternalEventAlarm(long lEventID, long lInternalEventID, String sSubject, String sLocation, long lEventTime, String sRepeatInfo, 
			long repeatInterval, long lastAlarmTime, long privateRecord, long startTimeDateTime, long allday, long displayDay, String multiCategory, String sSoundUri) {
		long lRet = 0;
		// 7*24*60*60*1000 is 604,800,000 ms, which fits in an int, so the product does not
		// overflow before it is widened to long.
		long nWeekAgo = System.currentTimeMillis() - 7*24*60*60*1000;
		ContentValues cv = new ContentValues();
		long lAlarmToRemove = 0;
		
		if(AlarmBroadcast.isNotification41Style(m_cContext)) {
			lAlarmToRemove = getAlarmIDByInternalEventID(lInternalEventID);
			// An alarm already scheduled for this time is kept and updated in place
			if(lAlarmToRemove == 0 || !isScheduledAlarm41(lAlarmToRemove, lEventTime)) {
				// A stale row is deleted through deleteAlarm, which also cancels its system alarm
				// and notification. lAlarmToRemove is then cleared so that a fresh row is inserted
				// below.
				if(lAlarmToRemove != 0) {
					Long time = m_hashScheduledAlarms41.get(lAlarmToRemove);
					
					if(time == null) Log.d(TAG, "Alarm has id but not scheduled, remaking alarm [" + lEventTime + "] [ID=" + lAlarmToRemove + "]");
					else Log.d(TAG, "Alarm already exists, but scheduled for different time, remaking [" + lEventTime + " vs " + m_hashScheduledAlarms41.get(lAlarmToRemove) + "] [ID=" + lAlarmToRemove + "]");
					
					deleteAlarm(lAlarmToRemove);
				}
				lAlarmToRemove = 0;
			}
		}
		
		// When the last alarm went off after the event's alarm time, the next alarm is one repeat
		// interval later. For example, alarm 09:00, last alarm 09:10 and interval 600000 ms give
		// 09:20.
		if(lastAlarmTime != 0 && lastAlarmTime > lEventTime)
			lEventTime = lastAlarmTime + repeatInterval;
		
		// Alarms more than a week in the past are dropped, and 0 is returned.
		if(lEventTime > nWeekAgo) {
			cv.put(AlarmEntry.NAME, sSubject);
			cv.put(AlarmEntry.LOCATION, sLocation);
			cv.put(AlarmEntry.ALARM_TIME, lEventTime);
			cv.put(AlarmEntry.PARENTID, lEventID);
			cv.put(AlarmEntry.PARENTID2, lInternalEventID);
			cv.put(AlarmEntry.STATUS, AlarmEntry.STATUS_ACTIVE);
			cv.put(AlarmEntry.RECORD_TYPE, (short) 2);
			cv.put(AlarmEntry.PRIVATE, privateRecord);
			cv.put(AlarmEntry.START_TIME, startTimeDateTime);
			cv.put(AlarmEntry.ALARM_SOUND_URI, sSoundUri);
			cv.put(AlarmEntry.ALLDAY, allday);
			cv.put(AlarmEntry.DISPLAYDAY, displayDay);
			cv.put(AlarmEntry.MULTICATEGORY, multiCategory);
			
			// Only recurring records set this. Others keep the column default 0, which the dismiss
			// methods read.
			if(sRepeatInfo != null && sRepeatInfo.trim().length() > 0) cv.put(AlarmEntry.ISRECURRING, 1);
			
			// lAlarmToRemove is nonzero only for a row being kept. That row is updated in place
			// and keeps its ID, which still matches its key in m_hashScheduledAlarms41.
			if(lAlarmToRemove <= 0) {
				lRet = addAlarm(cv);
			}
			else {
				if(updateAlarm(lAlarmToRemove, cv)) {
					lRet = lAlarmToRemove;
				}
			}
		}
		
		return lRet;
	}
	
	public long addTaskAlarm(Cursor cursor) {
		return addTaskAlarm(cursor, null);
	}
	
	/**
	 * Task counterpart of addInternalEventAlarm, reading its own fixed column layout. It finds the
	 * existing alarm by task ID (PARENTID, type 3) and uses the task's alarm time directly, with
	 * no repeat arithmetic.
	 */
	public long addTaskAlarm(Cursor cursor, String sSoundUri) {
		long lRet = 0;
		long nWeekAgo = System.currentTimeMillis() - 7*24*60*60*1000;
		// Fifteen minutes ago (900000 ms), compared with the modified stamp below.
		long nFifteenMinutes = System.currentTimeMillis() - 900000;
		ContentValues cv = new ContentValues();
		long lAlarmToRemove = 0;
		
		Calendar cal = Calendar.getInstance();
		
		if(cursor == null) return 0; /// <--- Why'd we get called if the query returned nothing
		
		long lParentID = cursor.getLong(0);
		String sSubject = cursor.getString(1);
		String sLocation = cursor.getString(7);
		long lAlarmTime = cursor.getLong(8);
		String sRepeatInfo = cursor.getString(21);
		long privateRecord = cursor.getLong(14);
		long startTime = cursor.getLong(4);
		if(startTime == 0) startTime = cursor.getLong(13); // If we don't have a start time then use the due time
		String multiCategory = cursor.getString(9);
		long modified = cursor.getLong(18);
		
		// Normalize the displayDay to midnight of the alarm day
		cal.setTimeInMillis(lAlarmTime);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long displayDay = cal.getTimeInMillis();
		
		if(AlarmBroadcast.isNotification41Style(m_cContext)) {
			lAlarmToRemove = getAlarmIDByTaskID(lParentID);
			// An alarm already scheduled for this time is kept and updated in place
			if(lAlarmToRemove == 0 || !isScheduledAlarm41(lAlarmToRemove, lAlarmTime)) {
				if(lAlarmToRemove != 0) {
					Long time = m_hashScheduledAlarms41.get(lAlarmToRemove);
					
					if(time == null) Log.d(TAG, "Alarm has id but not scheduled, remaking alarm [" + lAlarmTime + "] [ID=" + lAlarmToRemove + "]");
					else Log.d(TAG, "Alarm already exists, but scheduled for different time, remaking [" + lAlarmTime + " vs " + m_hashScheduledAlarms41.get(lAlarmToRemove) + "] [ID=" + lAlarmToRemove + "]");
					
					deleteAlarm(lAlarmToRemove);
				}
				lAlarmToRemove = 0;
			}
		}
		
		// An old alarm is skipped only when all three conditions hold: the task has a modified
		// stamp, its alarm is over a week old, and it was not modified in the last 15 minutes. A
		// task edited five minutes ago keeps its overdue alarm, and one with modified 0 is never
		// skipped.
		if(modified > 0 && lAlarmTime < nWeekAgo && modified < nFifteenMinutes) {
			Log.d(TAG, "addTaskAlarm() Skipping alarm, over 1 week old and not modified in last 15 minutes");
		} else {
			cv.put(AlarmEntry.NAME, sSubject);
			cv.put(AlarmEntry.LOCATION, sLocation);
			cv.put(AlarmEntry.ALARM_TIME, lAlarmTime);
			cv.put(AlarmEntry.PARENTID, lParentID);
			cv.put(AlarmEntry.STATUS, AlarmEntry.STATUS_ACTIVE);
			cv.put(AlarmEntry.RECORD_TYPE, (short) 3);
			cv.put(AlarmEntry.PRIVATE, privateRecord);
			cv.put(AlarmEntry.START_TIME, startTime);
			cv.put(AlarmEntry.ALARM_SOUND_URI, sSoundUri);
			cv.put(AlarmEntry.ALLDAY, 1); // tasks are always treated as allday
			cv.put(AlarmEntry.DISPLAYDAY, displayDay);
			cv.put(AlarmEntry.MULTICATEGORY, multiCategory);
			
			if(sRepeatInfo != null && sRepeatInfo.trim().length() > 0) cv.put(AlarmEntry.ISRECURRING, 1);
			
			if(lAlarmToRemove <= 0) {
				lRet = addAlarm(cv);
			}
			else {
				if(updateAlarm(lAlarmToRemove, cv)) lRet = lAlarmToRemove;
			}
		}
		
		return lRet;
	}
	
	/**
	 * Replays actions recorded while no ClSqlDatabase was available. Every row with MODIFIED > 0
	 * goes to the matching dismiss, snooze or complete method with db set. That method writes the
	 * main database and then deletes or resets the row; active rows only have MODIFIED cleared.
	 * Returns false when either database is missing or an exception occurs.
	 */
	public boolean updateDatabaseAlarms(ClSqlDatabase db) {
		boolean bRet = false;
		ContentValues cv = new ContentValues();

		
		if(m_cDB == null) {
			Log.d(TAG, "updateDatabaseAlarms() - No DB available");
			return false; /// <--- DB not yet ready
		}
		
		if(db == null) {
			Log.e(TAG, "updateDatabaseAlarms() - ClSqlDatabase invalid");
			return false; /// <--- DB not yet ready
		}
		
		try {
			Log.d(TAG, "updateDatabaseAlarms()");
			// The transaction is on the main database and groups the updates made during the
			// replay.
			db.beginTransaction();

			Cursor cAlarms = getAlarms(AlarmEntry.FIELDS_ALL, AlarmEntry.MODIFIED + ">?", new String[] {"0"}, null);
			
			if(cAlarms != null) {
				boolean bRet2;
				long id;
				int iAlarmStatus, iRecordType;
				long lAlarmTime, lParentID, lParentID2, lSnooze;
				boolean bIsRecurring;
				
				for(bRet2 = cAlarms.moveToFirst();bRet2; bRet2=cAlarms.moveToNext()) {
					id = cAlarms.getLong(AlarmEntry.COL_ID);
					iAlarmStatus = cAlarms.getInt(AlarmEntry.COL_STATUS);
					lAlarmTime = cAlarms.getLong(AlarmEntry.COL_ALARM_TIME);
					lParentID = cAlarms.getLong(AlarmEntry.COL_PARENTID);
					
					lParentID2 = cAlarms.getLong(AlarmEntry.COL_PARENTID2);
					iRecordType = cAlarms.getInt(AlarmEntry.COL_RECORD_TYPE);
					bIsRecurring = (cAlarms.getInt(AlarmEntry.COL_ISRECURRING) == 1);
					lSnooze = cAlarms.getLong(AlarmEntry.COL_LAST_SNOOZE);
					
					
					if(iRecordType == 2) {
						// For a snoozed event, the time the snooze was pressed is recovered as the
						// alarm time minus the snooze length. For example, alarm 10:10 with a
						// 600000 ms snooze gives 10:00, which is passed on as lastSnoozeTime.
						if(iAlarmStatus == AlarmEntry.STATUS_DISMISSED) dismissEvent(db, id, lParentID, lParentID2, bIsRecurring);
						else if(iAlarmStatus == AlarmEntry.STATUS_SNOOZED) snoozeEvent(db, id, lParentID, lParentID2, lSnooze, lAlarmTime - lSnooze);
						else {
							cv.clear();
							cv.put(AlarmEntry.MODIFIED, 0);
							updateAlarm(id, cv);
						}
					}
					else if(iRecordType == 3) {
						if(iAlarmStatus == AlarmEntry.STATUS_DISMISSED) dismissTask(db, id, lParentID);
						else if(iAlarmStatus == AlarmEntry.STATUS_SNOOZED) snoozeTask(db, id, lParentID, lSnooze);
						else if(iAlarmStatus == AlarmEntry.STATUS_COMPLETED) completeTask(db, id, lParentID);
						else {
							cv.clear();
							cv.put(AlarmEntry.MODIFIED, 0);
							updateAlarm(id, cv);
						}
					}
					else Log.d(TAG, "updateDatabaseAlarm() - Unsupported alarm type: " + iRecordType);
				}
				
				cAlarms.close();
			}
			
			db.endTransaction();

			bRet = true;
		} catch(Exception e) {
			bRet = false;
			Log.e(TAG, "updateDatabaseAlarms()", e);
		}
		
		return bRet;
	}
	
	/**
	 * Reads the alarm row to get its event IDs and recurring flag, then dismisses through App.DB.
	 * Returns false if the row does not exist.
	 */
	public boolean dismissEvent(long alarmID) {
		boolean bRet = false;
		long lEventID = 0;
		long lInternalEventID = 0;
		boolean bRecurring = false;
		
		Cursor cAlarms = getAlarmByID(alarmID);
		if(cAlarms != null) {
			if(cAlarms.moveToFirst()) {
				lEventID = cAlarms.getLong(AlarmEntry.COL_PARENTID);
				lInternalEventID = cAlarms.getLong(AlarmEntry.COL_PARENTID2);
				bRecurring = cAlarms.getLong(AlarmEntry.COL_ISRECURRING) == 1;
				bRet = dismissEvent(App.DB, alarmID, lEventID, lInternalEventID, bRecurring);
			}
			else Log.d(TAG, "dismissEvent(" + alarmID + ") failed, record not found");
				
			cAlarms.close();
		}
		
		return bRet;
	}
	
	/**
	 * Works out the recurring flag before dismissing. It comes from the alarm row when that row
	 * exists; otherwise it is true when the event's repeat text, column 11 of getEvent, is
	 * non-blank. With no row, no event ID or no db, the event is treated as non-recurring.
	 */
	public boolean dismissEvent(ClSqlDatabase db, long alarmID, long lEventID, long lInternalEventID) {
		boolean bRecurring = false;
		boolean bFound = false;
		
		Cursor cAlarms = getAlarmByID(alarmID);
		if(cAlarms != null) {
			if(cAlarms.moveToFirst()) {
				bRecurring = cAlarms.getLong(AlarmEntry.COL_ISRECURRING) == 1;
				bFound = true;
			}
			
			cAlarms.close();
		}
		
		if(!bFound && lEventID != 0 && db != null) {
			// The alarm doesn't actually exist, check if it really recurs
			Cursor c = db.getEvent(lEventID);
			if(c != null) {
				if(c.moveToFirst()) {
					String sRepeatInfo = c.getString(11);
					
					bRecurring = (sRepeatInfo != null && sRepeatInfo.trim().length() > 0);
				}
				c.close();
			}
		}
		
		return dismissEvent(db, alarmID, lEventID, lInternalEventID, bRecurring);
	}
	
	/**
	 * Fills in whichever of the alarm, event and internal event IDs is 0 from the others, using
	 * the alarms table. With a db, it updates the main database and deletes the alarm row,
	 * returning that delete's result. Without one, it marks the row dismissed with a MODIFIED
	 * stamp for updateDatabaseAlarms. In the 41 style it also cancels the alarm and its
	 * notification right away.
	 */
	public boolean dismissEvent(ClSqlDatabase db, long alarmID, long lEventID, long lInternalEventID, boolean bRecurring) {
		boolean bRet = false;
		ContentValues cv = new ContentValues();
		
		try {
			// These lookups return 0 when no row matches, so an alarm that cannot be found leaves
			// alarmID at 0.
			if(alarmID == 0 && lInternalEventID != 0) alarmID = getInternalEventAlarmId(lInternalEventID); 
			if(alarmID == 0 && lEventID != 0) alarmID = getEventAlarmId(lEventID);
			
			if(db != null) {
				// The alarm .ID doesn't match the internalEventID of the InternalEvents table
				if(lInternalEventID == 0 && alarmID != 0) lInternalEventID = getInternalEventIdFromAlarmId(alarmID);
				if(lEventID == 0 && alarmID != 0) lEventID = getEventIdFromAlarmId(alarmID);
				
				Log.d(TAG, "dismissEvent(" + alarmID + ", " + lEventID + ", " + lInternalEventID + ") dbvalid = " + (db != null));
				logAlarm(TAG, "dismissEvent() (db valid) AlarmID: " + alarmID + ", EventID: " + lEventID + ", InternalEventID: " + lInternalEventID);
			
				cv.clear();
				// Clears the internal event's alarmInstance, which snoozeEvent sets to the snoozed
				// time.
				cv.put("alarmInstance", 0);
				db.updateInternalEvent(lInternalEventID, cv);
				
				// Not recurring, turn off the alarm of the event
				if(!bRecurring) {
					cv.clear();
					cv.put("alarmMins", -1);
					db.updateEvent(lEventID, cv);
					
					db.updateContactNextAction(2, lEventID);
				}
				else {
					// Recurring, move the event's alarm time to the next instance
					long lEventTimeNext = 0;
					long lEventTime = 0;
					// The next instance is the one after the current internal event's time, read
					// from column 4 of getInternalEvent. Its time, column 7 of
					// getInternalEventNext, goes into minAlarmTime. The value is 0 when the
					// current time is unknown or no later instance exists.
					Cursor c = db.getInternalEvent(lInternalEventID);
					if(c != null)
					{
						if(c.moveToFirst()) lEventTime = c.getLong(4);
						c.close();
					}
					
					if(lEventTime != 0) {
						Cursor c2 = db.getInternalEventNext(lEventID, lEventTime);

						if(c2 != null)
						{
							if(c2.moveToFirst()) lEventTimeNext = c2.getLong(7);
							c2.close();
						}
						
						if(lEventTimeNext == 0) {
							lEventTimeNext = 0;
						}
					}
					
					cv.clear();
					cv.put("minAlarmTime", lEventTimeNext);
					
					if(db.updateEvent(lEventID, cv) <= 0) Log.d(TAG, "dismissEvent() failed to updateEvent()");

					db.updateContactNextAction(2, lEventID);
				}
				
				// The row is deleted last, so an event update that reports 0 rows still removes
				// the alarm. In the 41 style, deleteAlarm also cancels the system alarm.
				bRet = deleteAlarm(alarmID);
			} else {
				Log.d(TAG, "dismissEvent(" + alarmID + ") dbvalid = " + (db != null));
				logAlarm(TAG, "dismissEvent() (db not valid) AlarmID: " + alarmID + ", EventID: " + lEventID + ", InternalEventID: " + lInternalEventID);
			
				cv.clear();
				cv.put(AlarmEntry.STATUS, AlarmEntry.STATUS_DISMISSED);
				cv.put(AlarmEntry.MODIFIED, System.currentTimeMillis());
				bRet = updateAlarm(alarmID, cv);
				
				if(AlarmBroadcast.isNotification41Style(m_cContext)) {
					removeAlarm41(m_cContext, alarmID);
					AlarmBroadcast.dismissAlarmNotification41(m_cContext, alarmID);
				}
			}
		} catch(Exception e) {Log.e(TAG, "dismissEvent()", e);}		
		
		return bRet;
	}
	
	/**
	 * Reads the event IDs from the alarm row and snoozes through App.DB. Returns false if the row
	 * is missing.
	 */
	public boolean snoozeEvent(long alarmID, long lSnoozeTime) {
		boolean bRet = false;
		long lEventID = 0;
		long lInternalEventID = 0;
		
		Cursor cAlarms = getAlarmByID(alarmID);
		if(cAlarms != null) {
			if(cAlarms.moveToFirst()) {
				lEventID = cAlarms.getLong(AlarmEntry.COL_PARENTID);
				lInternalEventID = cAlarms.getLong(AlarmEntry.COL_PARENTID2);
				bRet = snoozeEvent(App.DB, alarmID, lEventID, lInternalEventID, lSnoozeTime);
			}
			else Log.d(TAG, "snoozeEvent(" + alarmID + ") failed, record not found");
				
			cAlarms.close();
		}
	
		return bRet;
	}
	
	public boolean snoozeEvent(ClSqlDatabase db, long alarmID, long lEventID, long lInternalEventID, long lSnoozeTime) {
		return snoozeEvent(db, alarmID, lEventID, lInternalEventID, lSnoozeTime, 0);
	}
	
	/**
	 * Reschedules an event alarm lSnoozeTime ms from now; for example, 300000 at 10:00 gives
	 * 10:05. A lastSnoozeTime of 0 becomes the current time. In the 41 style the current system
	 * alarm and notification are removed first. isScheduledAlarm41 then no longer reports the row,
	 * so the next setAlarms41 schedules it at the new time.
	 */
	public boolean snoozeEvent(ClSqlDatabase db, long alarmID, long lEventID, long lInternalEventID, long lSnoozeTime, long lastSnoozeTime) {
		boolean bRet = false;
		ContentValues cv = new ContentValues();
		
		try {
			long lAlarmTime = System.currentTimeMillis() + lSnoozeTime;
			// lAlarmTime - lSnoozeTime is the clock reading taken just above, so both stored
			// values share one "now".
			if(lastSnoozeTime == 0) lastSnoozeTime = lAlarmTime - lSnoozeTime;
			
			if(alarmID == 0 && lInternalEventID != 0) alarmID = getInternalEventAlarmId(lInternalEventID);
			if(alarmID == 0 && lEventID != 0) alarmID = getEventAlarmId(lEventID);
			
			if(AlarmBroadcast.isNotification41Style(m_cContext)) {
				removeAlarm41(m_cContext, alarmID);
				AlarmBroadcast.dismissAlarmNotification41(m_cContext, alarmID);
			}
			
			if(db != null) {
				// The alarm .ID doesn't match the internalEventID of the InternalEvents table
				if(lInternalEventID == 0 && alarmID != 0) lInternalEventID = getInternalEventIdFromAlarmId(alarmID);
				if(lEventID == 0 && alarmID != 0) lEventID = getEventIdFromAlarmId(alarmID);

				Log.d(TAG, "snoozeEvent(" + alarmID + ", " + lEventID + ", " + lInternalEventID + ") dbvalid = " + (db != null));
				logAlarm(TAG, "snoozeEvent() (db valid) AlarmID: " + alarmID + ", EventID: " + lEventID + ", InternalEventID: " + lInternalEventID);
				
				// The main database receives the new instance time and the snooze details. The
				// alarm row then gets the new time with MODIFIED 0, meaning nothing is left to
				// replay.
				cv.clear();
				cv.put("alarmInstance", lAlarmTime);
				db.updateInternalEvent(lInternalEventID, cv);
				
				cv.clear();
				cv.put("lastSnooze", lSnoozeTime);
				cv.put("lastSnoozeTime", lastSnoozeTime);
							
				if(db.updateEvent(lEventID, cv) <= 0) Log.d(TAG, "snoozeEvent() failed to updateEvent()");

				db.updateContactNextAction(2, lEventID);
				
				cv.clear();
				cv.put(AlarmEntry.ALARM_TIME, lAlarmTime);
				cv.put(AlarmEntry.MODIFIED, 0);
				bRet = updateAlarm(alarmID, cv);
			} else {
				Log.d(TAG, "snoozeEvent(" + alarmID + ") dbvalid = " + (db != null));
				logAlarm(TAG, "snoozeEvent() (db not valid) AlarmID: " + alarmID + ", EventID: " + lEventID + ", InternalEventID: " + lInternalEventID);
				
				// Without a db the row is marked snoozed with a MODIFIED stamp.
				// updateDatabaseAlarms later passes LAST_SNOOZE and ALARM_TIME back into this
				// method to finish the snooze.
				cv.clear();
				cv.put(AlarmEntry.STATUS, AlarmEntry.STATUS_SNOOZED);
				cv.put(AlarmEntry.ALARM_TIME, lAlarmTime);
				cv.put(AlarmEntry.LAST_SNOOZE, lSnoozeTime);
				cv.put(AlarmEntry.MODIFIED, System.currentTimeMillis());
				bRet = updateAlarm(alarmID, cv);
			}
		} catch(Exception e) {Log.e(TAG, "snoozeEvent()", e);}		
		
		return bRet;
	}
	
	/**
	 * Reads the task ID from the alarm row and dismisses through App.DB. Returns false if the row
	 * is missing.
	 */
	public boolean dismissTask(long alarmID) {
		boolean bRet = false;
		long lTaskID = 0;
		
		Cursor cAlarms = getAlarmByID(alarmID);
		if(cAlarms != null) {
			if(cAlarms.moveToFirst()) {
				lTaskID = cAlarms.getLong(AlarmEntry.COL_PARENTID);
				bRet = dismissTask(App.DB, alarmID, lTaskID);
			}
			else Log.d(TAG, "dismissTask(" + alarmID + ") failed, record not found");
				
			cAlarms.close();
		}
	
		return bRet;
	}
	
	/**
	 * Dismisses a task alarm. With a db, it clears the task's alarmDateTime, plus originalAlarm
	 * when the alarm row is not flagged recurring, and then deletes the row. Without a db, it
	 * marks the row dismissed for updateDatabaseAlarms. In the 41 style it also cancels the alarm
	 * and its notification.
	 */
	public boolean dismissTask(ClSqlDatabase db, long alarmID, long lTaskID) {
		boolean bRet = false;
		ContentValues cv = new ContentValues();
		
		if(alarmID == 0 && lTaskID != 0) alarmID = getTaskAlarmId(lTaskID);
		
		try {
			if(db != null) {
				if(lTaskID == 0 && alarmID != 0) lTaskID = getTaskIdFromAlarmId(alarmID);

				Cursor cAlarms = getAlarmByID(alarmID);				
				// A missing row counts as non-recurring, so originalAlarm is cleared too.
				boolean bRecurring = false;
				if(cAlarms != null) {
					if(cAlarms.moveToFirst()) {
						bRecurring = (cAlarms.getLong(AlarmEntry.COL_ISRECURRING) == 1);
					}
					cAlarms.close();
				}
				
				Log.d(TAG, "dismissTask(" + alarmID + ", " + lTaskID + ") dbvalid = " + (db != null));
				logAlarm(TAG, "dismissTask() (db valid) AlarmID: " + alarmID + ", TaskID: " + lTaskID);
				
				cv.clear();
				cv.put("alarmDateTime", 0);
				if(!bRecurring) cv.put("originalAlarm", 0);
				
				
				if(db.updateTask(lTaskID, cv) <= 0) Log.d(TAG, "dismissTask() failed to updateTask()");

				db.updateContactNextAction(3, lTaskID);
			
				bRet = deleteAlarm(alarmID);
			} else {
				Log.d(TAG, "dismissTask(" + alarmID + ") dbvalid = " + (db != null));
				logAlarm(TAG, "dismissTask() (db not valid) AlarmID: " + alarmID + ", TaskID: " + lTaskID);
				
				cv.clear();
				cv.put(AlarmEntry.STATUS, AlarmEntry.STATUS_DISMISSED);
				cv.put(AlarmEntry.MODIFIED, System.currentTimeMillis());
				bRet = updateAlarm(alarmID, cv);
				
				if(AlarmBroadcast.isNotification41Style(m_cContext)) {
					removeAlarm41(m_cContext, alarmID);
					AlarmBroadcast.dismissAlarmNotification41(m_cContext, alarmID);
				}
			}
		} catch(Exception e) {Log.e(TAG, "dismissTask()", e);}		
		
		return bRet;
	}
	
	public boolean snoozeTask(long alarmID, long lSnoozeTime) {
		// An alarm time of 0 makes the five-argument form compute now plus the snooze.
		return snoozeTask(alarmID, lSnoozeTime, 0);
	}
	
	/**
	 * Reads the task ID from the alarm row and snoozes through App.DB. Returns false if the row is
	 * missing.
	 */
	public boolean snoozeTask(long alarmID, long lSnoozeTime, long lAlarmTime) {
		boolean bRet = false;
		long lTaskID = 0;
		
		Cursor cAlarms = getAlarmByID(alarmID);
		if(cAlarms != null) {
			if(cAlarms.moveToFirst()) {
				lTaskID = cAlarms.getLong(AlarmEntry.COL_PARENTID);
				bRet = snoozeTask(App.DB, alarmID, lTaskID, lSnoozeTime, lAlarmTime);
			}
			else Log.d(TAG, "snoozeTask(" + alarmID + ") failed, record not found");
				
			cAlarms.close();
		}
	
		return bRet;
	}
	
	/**
	 * Sets the new alarm time to now plus the snooze before delegating.
	 */
	public boolean snoozeTask(ClSqlDatabase db, long alarmID, long lTaskID, long lSnoozeTime) {
		return snoozeTask(db, alarmID, lTaskID, lSnoozeTime, System.currentTimeMillis() + lSnoozeTime);
	}
	
	/**
	 * Like snoozeEvent, but for tasks. The new time goes into the task's alarmDateTime and the
	 * snooze length into lastSnooze; the alarm row's ALARM_TIME follows, with MODIFIED 0. A
	 * nonzero lAlarmTime from the caller is used instead of now plus the snooze.
	 */
	public boolean snoozeTask(ClSqlDatabase db, long alarmID, long lTaskID, long lSnoozeTime, long lAlarmTime) {
		boolean bRet = false;
		ContentValues cv = new ContentValues();
		
		try {
			if(lAlarmTime == 0) lAlarmTime = System.currentTimeMillis() + lSnoozeTime;
			
			if(alarmID == 0 && lTaskID != 0) alarmID = getTaskAlarmId(lTaskID); 
			
			if(AlarmBroadcast.isNotification41Style(m_cContext)) {
				removeAlarm41(m_cContext, alarmID);
				AlarmBroadcast.dismissAlarmNotification41(m_cContext, alarmID);
			}
			
			if(db != null) {
				if(lTaskID == 0 && alarmID != 0) lTaskID = getTaskIdFromAlarmId(alarmID);
				
				Log.d(TAG, "snoozeTask(" + alarmID + ", " + lTaskID + ") dbvalid = " + (db != null));
				logAlarm(TAG, "snoozeTask() (db valid) AlarmID: " + alarmID + ", TaskID: " + lTaskID);
				
				cv.clear();
				cv.put("alarmDateTime", lAlarmTime);
				cv.put("lastSnooze", lSnoozeTime);
				
				if(db.updateTask(lTaskID, cv) <= 0) Log.d(TAG, "snoozeTask() failed to updateTask()");

				db.updateContactNextAction(3, lTaskID);
			
				cv.clear();
				cv.put(AlarmEntry.MODIFIED, 0);
				cv.put(AlarmEntry.ALARM_TIME, lAlarmTime);
				bRet = updateAlarm(alarmID, cv);
			} else {
				Log.d(TAG, "snoozeTask(" + alarmID + ") dbvalid = " + (db != null));
				logAlarm(TAG, "snoozeTask() (db not valid) AlarmID: " + alarmID + ", TaskID: " + lTaskID);
				
				cv.clear();
				cv.put(AlarmEntry.STATUS, AlarmEntry.STATUS_SNOOZED);
				cv.put(AlarmEntry.ALARM_TIME, lAlarmTime);
				cv.put(AlarmEntry.LAST_SNOOZE, lSnoozeTime);
				cv.put(AlarmEntry.MODIFIED, System.currentTimeMillis());
				bRet = updateAlarm(alarmID, cv);
			}
		} catch(Exception e) {Log.e(TAG, "snoozeTask()", e);}		
		
		return bRet;
	}
	
	/**
	 * With a db, the task is completed in the main database and the alarm row is deleted. Without
	 * one, the row is marked completed, and updateDatabaseAlarms later calls back here with a db.
	 */
	public boolean completeTask(ClSqlDatabase db, long alarmID, long lTaskID) {
		boolean bRet = false;
		ContentValues cv = new ContentValues();
		
		try {
			if(alarmID == 0 && lTaskID != 0) alarmID = getTaskAlarmId(lTaskID); 
			
			if(db != null) {
				if(lTaskID == 0 && alarmID != 0) lTaskID = getTaskIdFromAlarmId(alarmID);
				
				Log.d(TAG, "completeTask(" + alarmID + ", " + lTaskID + ") dbvalid = " + (db != null));
				logAlarm(TAG, "completeTask() (db valid) AlarmID: " + alarmID + ", TaskID: " + lTaskID);
				
				db.completeTask(lTaskID, true);
				db.updateContactNextAction(3, lTaskID);
				bRet = deleteAlarm(alarmID);
			} else {
				Log.d(TAG, "completeTask(" + alarmID + ") dbvalid = " + (db != null));
				logAlarm(TAG, "completeTask() (db not valid) AlarmID: " + alarmID + ", TaskID: " + lTaskID);
				
				cv.clear();
				cv.put(AlarmEntry.STATUS, AlarmEntry.STATUS_COMPLETED);
				cv.put(AlarmEntry.MODIFIED, System.currentTimeMillis());
				bRet = updateAlarm(alarmID, cv);
				
				if(AlarmBroadcast.isNotification41Style(m_cContext)) {
					removeAlarm41(m_cContext, alarmID);
					AlarmBroadcast.dismissAlarmNotification41(m_cContext, alarmID);
				}
			}
		} catch(Exception e) {Log.e(TAG, "completeTask()", e);}		
		
		return bRet;
	}

	/**
	 * Returns null for ID 0. getAlarm with every key 0 would run an unfiltered query and return
	 * all alarms.
	 */
	public Cursor getAlarmByID(long lAlarmID) {
		if(lAlarmID == 0) return null;
		return getAlarm(lAlarmID, 0, 0, 0);
	}
	
	/**
	 * Matches PARENTID with type 2. Tasks use the same column with type 3, so the record type
	 * keeps the two apart.
	 */
	private Cursor getAlarmByEventID(long lEventID) {
		if(lEventID == 0) return null; // <-- EventID must actually be valid
		return getAlarm(0, lEventID, 0, 2);
	}
	
	public Cursor getAlarmByInternalEventID(long lInternalEventID) {
		if(lInternalEventID == 0) return null; // <-- InternalEventID must actually be valid
		return getAlarm(0, 0, lInternalEventID, 2);
	}
	
	public Cursor getAlarmByTaskID(long lTaskID) {
		if(lTaskID == 0) return null; // <-- TaskID must actually be valid
		return getAlarm(0, lTaskID, 0, 3);
	}
	
	/**
	 * Returns the first matching alarm row ID, or 0 if there is none.
	 */
	public long getAlarmIDByEventID(long lEventID) {
		long lRet = 0;
		Cursor c = getAlarmByEventID(lEventID);
		if(c != null) {
			if(c.moveToFirst()) {
				lRet = c.getLong(AlarmEntry.COL_ID);
			}
			c.close();
		}
		return lRet;
	}
	
	public long getAlarmIDByInternalEventID(long lInternalEventID) {
		long lRet = 0;
		Cursor c = getAlarmByInternalEventID(lInternalEventID);
		if(c != null) {
			if(c.moveToFirst()) {
				lRet = c.getLong(AlarmEntry.COL_ID);
			}
			c.close();
		}
		return lRet;
	}
	
	public long getAlarmIDByTaskID(long lTaskID) {
		long lRet = 0;
		Cursor c = getAlarmByTaskID(lTaskID);
		if(c != null) {
			if(c.moveToFirst()) {
				lRet = c.getLong(AlarmEntry.COL_ID);
			}
			c.close();
		} 
		return lRet;
	}
	
	/**
	 * Filters on the first nonzero key, in the order alarm ID, parent ID, internal event ID.
	 * iRecordType applies only with the parent keys. With every key 0 the where clause stays null
	 * and every row is returned.
	 */
	protected Cursor getAlarm(long lAlarmID, long lParentID, long lInternalEventID, int iRecordType) {
		Cursor cRet = null;
		String sWhere = null;
		String[] wherePams = null;
		
		try {
			if(lAlarmID != 0) {
				sWhere = AlarmEntry.ID + "=?";
				wherePams = new String[] {Long.toString(lAlarmID)};
			} else if(lParentID != 0) {
				wherePams = new String[] {Long.toString(lParentID), Integer.toString(iRecordType)};
				sWhere = AlarmEntry.PARENTID + "=? AND " + AlarmEntry.RECORD_TYPE + "=?";
			} else if(lInternalEventID != 0) {
				sWhere = AlarmEntry.PARENTID2 + "=? AND " + AlarmEntry.RECORD_TYPE + "=?";
				wherePams = new String[] {Long.toString(lInternalEventID), Integer.toString(iRecordType)};
			}
			
			cRet = getAlarms(AlarmEntry.FIELDS_ALL, sWhere, wherePams, null);
		} catch(Exception e) {Log.e(TAG, "getAlarm()", e);}		
		
		return cRet;
	}
	
	/**
	 * Same lookup as getAlarmIDByEventID, but any exception is logged and 0 is returned.
	 */
	public long getEventAlarmId(long eventId) {
		long lRet = 0;
		
		try {
			Cursor c = getAlarmByEventID(eventId);
			if(c != null) {
				if(c.moveToFirst()) {
					lRet = c.getLong(AlarmEntry.COL_ID);
				}
				c.close();
			}
		} catch(Exception e) {Log.e(TAG, "getEventAlarmId()", e);}		
		
		return lRet;
	}
	
	public long getInternalEventAlarmId(long internalEventId) {
		long lRet = 0;
		
		try {
			Cursor c = getAlarmByInternalEventID(internalEventId);
			if(c != null) {
				if(c.moveToFirst()) {
					lRet = c.getLong(AlarmEntry.COL_ID);
				}
				c.close();
			}
		} catch(Exception e) {Log.e(TAG, "getInternalEventAlarmId()", e);}		
		
		return lRet;
	}
	
	public long getTaskAlarmId(long taskId) {
		long lRet = 0;
		
		try {
			Cursor c = getAlarmByTaskID(taskId);
			if(c != null) {
				if(c.moveToFirst()) {
					lRet = c.getLong(AlarmEntry.COL_ID);
				}
				c.close();
			}
		} catch(Exception e) {Log.e(TAG, "getTaskAlarmId()", e);}		
		
		return lRet;	
	}
	
	/**
	 * Returns the PARENTID of the alarm row, or 0 if the ID is 0 or no row exists.
	 */
	public long getTaskIdFromAlarmId(long lAlarmID) {
		long lTaskID = 0;
		
		Cursor cAlarms = getAlarmByID(lAlarmID);
		if(cAlarms != null) {
			if(cAlarms.moveToFirst()) lTaskID = cAlarms.getLong(AlarmEntry.COL_PARENTID);
			cAlarms.close();
		}
		
		return lTaskID;
	}
	
	/**
	 * Event IDs are also stored in PARENTID; only the internal event ID is in PARENTID2.
	 */
	public long getEventIdFromAlarmId(long alarmId) {
		long lEventID = 0;
		
		Cursor cAlarms = getAlarmByID(alarmId);
		if(cAlarms != null) {
			if(cAlarms.moveToFirst()) lEventID = cAlarms.getLong(AlarmEntry.COL_PARENTID);
			cAlarms.close();
		}
		
		return lEventID;
	}
	
	public long getInternalEventIdFromAlarmId(long alarmId) {
		long lEventID = 0;
		
		Cursor cAlarms = getAlarmByID(alarmId);
		if(cAlarms != null) {
			if(cAlarms.moveToFirst()) lEventID = cAlarms.getLong(AlarmEntry.COL_PARENTID2);
			cAlarms.close();
		}
		
		return lEventID;
	}
	
	/**
	 * In the 41 style, schedules one AlarmManager alarm per active alarm row, earliest first,
	 * after rebuilding the table if it is over 12 hours old. Rows already scheduled at the same or
	 * a later time, or whose notification is showing, are left alone. The exception is when
	 * persistence is on and only the notification remains. At most getNotificationMax alarms of
	 * each type are scheduled, and the last one scheduled carries the count of the rest.
	 */
	protected void setAlarms41() {
		long persistent;
		long persistentTime;
		int iRecordType;
		String sDesc;
		int count;
		Cursor cAlarmsSet;
		
		try {
			Log.d(TAG, "setAlarms41()");
			
			persistent = App.getPrefLong(m_cContext, "calendarAlarmInsistent", 0);
			persistentTime = App.getPrefLong(m_cContext, "calendarAlarmInsistentInterval", 60000);
			ClxSimpleDateFormat fmt = ClxSimpleDateFormat.getDateTimeFormatCL(m_cContext);
			
			// Per-type cap on scheduled alarms, supplied by AlarmBroadcast.
			final int maxAlarmNotifications = AlarmBroadcast.getNotificationMax(m_cContext);
	
			m_bUseAlarmTimeAdjustment = App.getPrefLong(m_cContext, "alarmTimeCompensation", 0) == 1;
			String sAlarmWhere = null;
			String[] pAlarmWhere = null;
			long now = System.currentTimeMillis();
			int iEventsAdded = 0;
			int iTasksAdded = 0;
			
			validateAlarmTable();
			
			if(persistent == 0) persistentTime = 0; // Disable persistency interval and calculation if we don't have persistency enabled
			
			// Counted before the loop so that the overflow count can be passed with the last alarm
			// that fits.
			int iEventAlarms = getAlarmCount(2, now);
			int iTaskAlarms = getAlarmCount(3, now);

			pAlarmWhere = new String[] {Integer.toString(AlarmEntry.STATUS_DISMISSED), Integer.toString(AlarmEntry.STATUS_COMPLETED)};
			sAlarmWhere = AlarmEntry.STATUS + "!=? AND " + AlarmEntry.STATUS + "!=?";					

			cAlarmsSet = getAlarms(AlarmEntry.FIELDS_ALL, sAlarmWhere, pAlarmWhere, AlarmEntry.ALARM_TIME + " ASC");

			if(cAlarmsSet != null) {
				boolean bRes;
				for(bRes = cAlarmsSet.moveToFirst();bRes; bRes=cAlarmsSet.moveToNext()) {
					long lAlarmID = cAlarmsSet.getLong(AlarmEntry.COL_ID);
					long lEventTime = cAlarmsSet.getLong(AlarmEntry.COL_ALARM_TIME);
					sDesc = cAlarmsSet.getString(AlarmEntry.COL_NAME);
					boolean bMustReschedule = false;
					long lParentID = cAlarmsSet.getLong(AlarmEntry.COL_PARENTID);
					iRecordType = cAlarmsSet.getInt(AlarmEntry.COL_RECORD_TYPE);
					
					
					// With persistence on, a visible notification whose alarm is no longer
					// scheduled is scheduled again so that it keeps repeating.
					if(!isScheduledAlarm41(lAlarmID, lEventTime) && persistent == 1 && AlarmBroadcast.isAlarmNotification41(lAlarmID)) {
						bMustReschedule = true;
					}
					
					if(bMustReschedule) Log.d(TAG, "Must reschedule this alarm since it is not scheduled anymore, but notification exists and is persistent");
					
					// Skipped alarms still count toward the per-type limit, because their alarms
					// or notifications already exist.
					if(isScheduledAlarm41(lAlarmID, lEventTime) || AlarmBroadcast.isAlarmNotification41(lAlarmID)) {
						if(!bMustReschedule) {
							String sDebugInfo = "";
							
							if(iRecordType == 2) iEventsAdded++;
							else if(iRecordType == 3) iTasksAdded++;

							if(isScheduledAlarm41(lAlarmID, lEventTime)) sDebugInfo += " (scheduled with same time)";
							if(AlarmBroadcast.isAlarmNotification41(lAlarmID, lEventTime)) sDebugInfo += " (notification already visible)";
							
							Log.d(TAG, "Alarm already scheduled, ignoring: " + sDesc + "[" + fmt.format(lEventTime) + "] [ID=" + lParentID + "] [AlarmID=" + lAlarmID + "]" + sDebugInfo);
							continue; // <-- Already scheduled with the same alarm time, skip scheduling it again
						}
					}
					
					// Reached with a map entry only when the entry holds an earlier time,
					// including the persistence case. The old intent is cancelled before the new
					// one is set.
					if(isScheduledAlarm41(lAlarmID)) {
						//Reset the alarm if it exists
						removeAlarm41(m_cContext, lAlarmID);
					}

					count = 0;
					if(iRecordType == 2) {
						iEventsAdded++;
						if(iEventsAdded <= maxAlarmNotifications) {
							// For example, with a limit of 3 and 7 active event alarms, the third
							// one scheduled gets count 7 - 3 + 1 = 5: itself plus the four left
							// out.
							if(iEventsAdded == maxAlarmNotifications && iEventAlarms > maxAlarmNotifications)
								count = iEventAlarms - maxAlarmNotifications + 1;
							Log.d(TAG, "Event Alarm: " + sDesc + " [" + fmt.format(lEventTime) + "] [ID=" + lParentID + "] [AlarmID=" + lAlarmID + "]");
							addAlarm41(m_cContext, iRecordType, lAlarmID, lEventTime, persistentTime, count);
						}
						else {
							Log.d(TAG, "Skipping Event Alarm (too many scheduled): " + sDesc + " [" + fmt.format(lEventTime) + "] [ID=" + lParentID + "] [AlarmID=" + lAlarmID + "]");
						}
					} else if(iRecordType == 3) {
						iTasksAdded++;
						if(iTasksAdded <= maxAlarmNotifications) {
							if(iTasksAdded == maxAlarmNotifications && iTaskAlarms > maxAlarmNotifications)
								count = iTaskAlarms - maxAlarmNotifications + 1;
							Log.d(TAG, "Task Alarm: " + sDesc + " [" + fmt.format(lEventTime) + "] [ID=" + lParentID + "] [AlarmID=" + lAlarmID + "]");
							addAlarm41(m_cContext, iRecordType, lAlarmID, lEventTime, persistentTime, count);
						}
						else {
							Log.d(TAG, "Skipping Task Alarm (too many scheduled): " + sDesc + " [" + fmt.format(lEventTime) + "] [ID=" + lParentID + "] [AlarmID=" + lAlarmID + "]");
						}
					}
					
					// Stops once both types are past their limit, since the counters only grow and
					// no later row could be scheduled.
					if(iEventsAdded > maxAlarmNotifications && iTasksAdded > maxAlarmNotifications) break;
				}
				
				cAlarmsSet.close();
			}
		} catch(Exception e) {Log.e(TAG, "setAlarms41()", e);}
	}
	
	public void setNextAlarm() {
		setNextAlarm(0);
	}
	
	/**
	 * Used when the 41 style is off; in the 41 style it delegates to setAlarms41. It schedules
	 * only the next event alarm and the next task alarm. lLastTime 0 marks a first pass. Otherwise
	 * only alarms later than lLastTime are considered, and stored persistent alarms may be
	 * replayed.
	 */
	public void setNextAlarm(long lLastTime) {
		long now = System.currentTimeMillis();
		String[] selectionArgs = null;
		String sWhere = null;
		ClxSimpleDateFormat fmt = ClxSimpleDateFormat.getDateTimeFormatCL(m_cContext);
		boolean bFirstAlarm = lLastTime == 0;
		long persistent = App.getPrefLong(m_cContext, "calendarAlarmInsistent", 0);
		long persistentTime = App.getPrefLong(m_cContext, "calendarAlarmInsistentInterval", 60000);
		
		if(persistent == 0) persistentTime = 0; // Disable persistency interval and calculation if we don't have persistency enabled
		
		if(AlarmBroadcast.isNotification41Style(m_cContext)) {
			setAlarms41();
			return;
		}

		Log.d(TAG, "setNextAlarm(" + lLastTime + ") Persistent: " + persistent + ", PersistentInterval: " + persistentTime);
		
		
		try {
			m_bUseAlarmTimeAdjustment = App.getPrefLong(m_cContext, "alarmTimeCompensation", 0) == 1;
			
			if(App.getPrefLong(m_cContext, "calendarAlarmRing", 1) == 0) {
				Log.d(TAG, "DejaOffice Alarms disabled in settings, ignoring alarms");
				return; // <--- Events alarms disabled in settings, abort!
			}
			
			if(lLastTime == 0) {
				selectionArgs = new String[] {Short.toString((short) 2), Integer.toString(AlarmEntry.STATUS_DISMISSED), Integer.toString(AlarmEntry.STATUS_COMPLETED)};
				sWhere = AlarmEntry.RECORD_TYPE + "=? AND " + AlarmEntry.STATUS + "!=? AND " + AlarmEntry.STATUS + "!=?";
				
			}
			else {
				selectionArgs = new String[] {Short.toString((short) 2), Integer.toString(AlarmEntry.STATUS_DISMISSED), Integer.toString(AlarmEntry.STATUS_COMPLETED), Long.toString(lLastTime)};
				sWhere = AlarmEntry.RECORD_TYPE + "=? AND " + AlarmEntry.STATUS + "!=? AND " + AlarmEntry.STATUS + "!=? AND " + AlarmEntry.ALARM_TIME + ">?";
			}
			
			// Sorted ascending, so the first row is the earliest active event alarm.
			Cursor c = getAlarms(AlarmEntry.FIELDS_ALL, sWhere, selectionArgs, AlarmEntry.ALARM_TIME + " ASC");
			if(c != null) {
				if(c.moveToFirst()) {
					// The event ID comes from PARENTID2, the internal event. lParentID holds the
					// alarm row's own _id and is sent as extraAlarmID.
					long lEventID = c.getLong(AlarmEntry.COL_PARENTID2);
					long lEventTime = c.getLong(AlarmEntry.COL_ALARM_TIME);
					String sDesc = c.getString(AlarmEntry.COL_NAME);
					String sLocation = c.getString(AlarmEntry.COL_LOCATION);
					long startTime = c.getLong(AlarmEntry.COL_START_TIME);
					long lParentID = c.getLong(AlarmEntry.COL_ID);
					String sSoundUri = c.getString(AlarmEntry.COL_ALARM_SOUND_URI);
					long privateRecord = c.getLong(AlarmEntry.COL_PRIVATE);
					boolean bPrivate = privateRecord == 1;
					
					int iCount = 0;
					boolean bRes = true;
	
					// Counts the first row and each following row that is overdue or shares its
					// time, stopping at the first later row. For example, at 10:00 with rows at
					// 09:00, 09:30 and 10:15, the count is 2.
					for(bRes = true; bRes; bRes = c.moveToNext()) {
						if(c.getLong(AlarmEntry.COL_ALARM_TIME) < now || c.getLong(AlarmEntry.COL_ALARM_TIME) == lEventTime) {
							iCount++;	
							Log.d(TAG, "Event Alarm at " + fmt.format(c.getLong(AlarmEntry.COL_ALARM_TIME)) + ": " + c.getString(AlarmEntry.COL_NAME));
						}
						else break;
					}
					
					// An overdue alarm fires now rather than in the past; in the example above,
					// 09:00 becomes 10:00.
					if(lEventTime < now) lEventTime = now;
					
					// Persistency: reuse the stored persistent alarm if it is due before the next scheduled one
					if(persistentTime > 0 && lLastTime > 0 && (m_lPersistentEventTime < lEventTime && m_lPersistentEventTime != 0)) {
						Log.d(TAG, "Using persistent event alarm instead of next scheduled one (" + ClxSimpleDateFormat.formatCL(m_cContext, m_lPersistentEventTime) + ", " + m_sPersistentEventDescription + ")");
						setNextAlarmEvent(m_cContext, m_lPersistentEventID, m_lPersistentEventTime, m_sPersistentEventDescription, m_sPersistentEventLocation, m_iPersistentEventAlarmCount, m_bPersistentEventAnyAlarmsPrivate, bFirstAlarm, startTime, lParentID, m_sPersistentEventSoundUri);
						// Once the stored time has passed, it moves one interval ahead, so later
						// calls replay it again.
						if(m_lPersistentEventTime <= now) m_lPersistentEventTime = now + persistentTime;
					}
					else {
						if(persistentTime > 0) {
							// Remembers this alarm so that later calls can repeat it while nothing
							// earlier is found. For example, an alarm found at 10:00 with a 60000
							// ms interval is stored for 10:01.
							m_lPersistentEventID = lEventID;
							m_lPersistentEventTime = lEventTime + persistentTime; // + persistentTime, so that if next sync has update to same time, it can grab it
							m_sPersistentEventDescription = sDesc;
							m_sPersistentEventLocation = sLocation;
							m_iPersistentEventAlarmCount = iCount;
							m_bPersistentEventAnyAlarmsPrivate = bPrivate;
							m_sPersistentEventSoundUri = sSoundUri;
							
							Log.d(TAG, "Storing next persistent event alarm time" + (lLastTime > 0 ? "" : " (2)") + ": " + m_lPersistentEventTime + " (" + m_sPersistentEventDescription + ") " + ClxSimpleDateFormat.formatCL(m_cContext, m_lPersistentEventTime));
						}
						
						setNextAlarmEvent(m_cContext, lEventID, lEventTime, sDesc, sLocation, iCount, bPrivate, bFirstAlarm, startTime, lParentID, sSoundUri);
					}
					c.moveToNext();
					
				}
				
				c.close();
			}
			
			if(lLastTime == 0) {
				selectionArgs = new String[] {Short.toString((short) 3), Integer.toString(AlarmEntry.STATUS_DISMISSED), Integer.toString(AlarmEntry.STATUS_COMPLETED)};
				sWhere = AlarmEntry.RECORD_TYPE + "=? AND " + AlarmEntry.STATUS + "!=? AND " + AlarmEntry.STATUS + "!=?";
			}
			else {
				selectionArgs = new String[] {Short.toString((short) 3), Integer.toString(AlarmEntry.STATUS_DISMISSED), Integer.toString(AlarmEntry.STATUS_COMPLETED), Long.toString(lLastTime)};
				sWhere = AlarmEntry.RECORD_TYPE + "=? AND " + AlarmEntry.STATUS + "!=? AND " + AlarmEntry.STATUS + "!=? AND " + AlarmEntry.ALARM_TIME + ">?";
			}
			
			// Task alarms are read through App.AlarmDB rather than through this instance.
			c = App.AlarmDB.getAlarms(AlarmEntry.FIELDS_ALL, sWhere, selectionArgs, AlarmEntry.ALARM_TIME + " ASC");
			if(c != null) {
				if(c.moveToFirst()) {
					// Tasks are identified by PARENTID, the task ID; the count and persistence
					// steps below mirror the event block.
					long lTaskID = c.getLong(AlarmEntry.COL_PARENTID);
					long lTaskTime = c.getLong(AlarmEntry.COL_ALARM_TIME);
					String sDesc = c.getString(AlarmEntry.COL_NAME);
					String sLocation = c.getString(AlarmEntry.COL_LOCATION);
					long startTime = c.getLong(AlarmEntry.COL_START_TIME);
					long lParentID = c.getLong(AlarmEntry.COL_ID);
					String sSoundUri = c.getString(AlarmEntry.COL_ALARM_SOUND_URI);
					long privateRecord = c.getLong(AlarmEntry.COL_PRIVATE);
					boolean bPrivate = privateRecord == 1;
					
					int iCount = 0;
					boolean bRes = true;
	
					for(bRes = true; bRes; bRes = c.moveToNext()) {
						if(c.getLong(AlarmEntry.COL_ALARM_TIME) < now || c.getLong(AlarmEntry.COL_ALARM_TIME) == lTaskTime) {
							iCount++;	
							Log.d(TAG, "Task Alarm at " + fmt.format(c.getLong(AlarmEntry.COL_ALARM_TIME)) + ": " + c.getString(AlarmEntry.COL_NAME));
						}
						else break;
					}

					if(lTaskTime < now) lTaskTime = now;
					
					if(persistentTime > 0 && lLastTime > 0 && (m_lPersistentTaskTime < lTaskTime && m_lPersistentTaskTime != 0)) {
						Log.d(TAG, "Using persistent task alarm instead of next scheduled one");
						setNextAlarmTask(m_cContext, m_lPersistentTaskID, m_lPersistentTaskTime, m_sPersistentTaskDescription, m_sPersistentTaskLocation, m_iPersistentTaskAlarmCount, m_bPersistentTaskAnyAlarmsPrivate, bFirstAlarm, startTime, lParentID, m_sPersistentTaskSoundUri);
						if(m_lPersistentTaskTime <= now) m_lPersistentTaskTime = now + persistentTime;
					}
					else {
						if(persistentTime > 0) {
							m_lPersistentTaskID = lTaskID;
							m_lPersistentTaskTime = lTaskTime + persistentTime; // + persistentTime, so that if next sync has update to same time, it can grab it
							m_sPersistentTaskDescription = sDesc;
							m_sPersistentTaskLocation = sLocation;
							m_iPersistentTaskAlarmCount = iCount;
							m_bPersistentTaskAnyAlarmsPrivate = bPrivate;
							m_sPersistentTaskSoundUri = sSoundUri;
						}
						
						Log.d(TAG, "Storing next persistent task alarm time: " + m_lPersistentTaskTime + " (" + m_sPersistentTaskDescription + ") " + ClxSimpleDateFormat.formatCL(m_cContext, m_lPersistentTaskTime));
						
						setNextAlarmTask(m_cContext, lTaskID, lTaskTime, sDesc, sLocation, iCount, bPrivate, bFirstAlarm, startTime, lParentID, sSoundUri);
					}
					c.moveToNext();
				}
				
				c.close();
			}
		} catch(Exception e) {Log.e(TAG, "setNextAlarm()", e);}
	}
	
	/**
	 * Enough for cancelling. AlarmManager matches intents by action, data and component, not
	 * extras, so only the record type and alarm ID matter.
	 */
	public static PendingIntent getAlarmIntent(Context context, int iRecordType, long lAlarmID) {
		return getAlarmIntent(context, iRecordType, lAlarmID, 0, 0, 0);
	}
	
	/**
	 * Builds the broadcast PendingIntent for one alarm row: EventAlarm for type 2, TaskAlarm for
	 * type 3. The alarm ID in the data URI makes each row's intent distinct, so removeAlarm41 can
	 * cancel one alarm without touching the others. Parent IDs come from App.AlarmDB and stay 0
	 * when it is closed or the row is gone.
	 */
	public static PendingIntent getAlarmIntent(Context context, int iRecordType, long lAlarmID, long lAlarmTime, long persistent, int iCount) {
		Intent intent = null;
		long lParentID = 0;
		long lParentID2 = 0;
		
		if(iRecordType == 2) intent = new Intent(context, EventAlarm.class);
		else if(iRecordType == 3) intent = new Intent(context, TaskAlarm.class);
		
		if(App.AlarmDB != null) {
			Cursor c = App.AlarmDB.getAlarmByID(lAlarmID);
			if(c  != null) {
				if(c.moveToFirst()) {
					lParentID = c.getLong(AlarmEntry.COL_PARENTID);
					lParentID2 = c.getLong(AlarmEntry.COL_PARENTID2);
				}
				c.close();
			}
		}
	
		
		intent.setAction("actionAlarm");
		intent.setData(Uri.withAppendedPath(AlarmBroadcast.ALARM_URI, Long.toString(lAlarmID)));
		intent.putExtra("extraAlarmID", lAlarmID);
		intent.putExtra("extraAlarmType", iRecordType);
		intent.putExtra("extraAlarmTime", lAlarmTime);
		intent.putExtra("extraAlarmPersistent", persistent);
		intent.putExtra("extraAlarmCount", iCount);
		intent.putExtra("extraAlarmParentID", lParentID);
		intent.putExtra("extraAlarmParentID2", lParentID2);
		
		// FLAG_CANCEL_CURRENT replaces any earlier intent for the same alarm, so the extras are
		// fresh. The request code is 0 for every alarm; the data URI keeps them apart.
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
	}
	
	/**
	 * Sets the system alarm for one row and records it in m_hashScheduledAlarms41. An overdue
	 * alarm fires three seconds from now: due at 09:00 and set at 10:00, it triggers at 10:00:03.
	 * Which AlarmManager call is used depends on the SDK version reported by App and on the
	 * m_bUseAlarmClock and m_bUseRTC flags.
	 */
	public static void addAlarm41(Context context, int iRecordType, long lAlarmID, long lAlarmTime, long persistent, int iCount) {
		long lNow = System.currentTimeMillis();
		long lTriggerTime = lAlarmTime;
		
		// If alarm is late, postpone 3 seconds
		if(lAlarmTime < lNow) lTriggerTime = lNow + 3000;
		
		try {
			final PendingIntent intentAlarm = getAlarmIntent(context, iRecordType, lAlarmID, lTriggerTime, persistent, iCount);

			AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			
			
			// The alarm-clock and RTC branches both pass wall-clock time, which setAlarmClock
			// needs. The elapsed branch converts through getElapsedAlarmTime.
			if(App.GetSdkVersion() >= 23) {
				// Doze mode requires setExactAndAllowWhileIdle or setAlarmClock to wake up on time
				if(m_bUseAlarmClock) {
					addAlarm60(alarmMgr, AlarmManager.RTC_WAKEUP, lTriggerTime + getAlarmTimeAdjustment(), intentAlarm);
				}
				else if(m_bUseRTC) {
					addAlarm60(alarmMgr, AlarmManager.RTC_WAKEUP, lTriggerTime + getAlarmTimeAdjustment(), intentAlarm);
				}
				else {
					addAlarm60(alarmMgr, AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lTriggerTime), intentAlarm);
				}
			}
			else if(App.GetSdkVersion() >= 19) {
				if(m_bUseRTC) {
					addAlarm44(alarmMgr, AlarmManager.RTC_WAKEUP, lTriggerTime + getAlarmTimeAdjustment(), intentAlarm);
				} else {
					addAlarm44(alarmMgr, AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lTriggerTime), intentAlarm);
				}
			}
			else {
				if(m_bUseRTC) {
					alarmMgr.set(AlarmManager.RTC_WAKEUP, lTriggerTime + getAlarmTimeAdjustment(), intentAlarm);
				} else {
					alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lTriggerTime), intentAlarm);
				}
			}
			
			// Remember the requested alarm time, not the postponed trigger time
			if(m_hashScheduledAlarms41 != null) m_hashScheduledAlarms41.put(lAlarmID, lAlarmTime);
		} catch(Exception e) {Log.e(TAG, "addAlarm41()", e);}
	}
	
	/**
	 * Exact delivery through setExact. An exception is logged, and the alarm is then not set.
	 */
	public static void addAlarm44(AlarmManager alarmMgr, int type, long triggerAtMillis, PendingIntent intentAlarm) {
		try {
			alarmMgr.setExact(type, triggerAtMillis, intentAlarm);
		} catch(Exception e) {Log.e(TAG, "addAlarm44()", e);}
	}
	
	/**
	 * With m_bUseAlarmClock, the same PendingIntent serves as both the alarm and the
	 * AlarmClockInfo show intent, and type is not used. Otherwise setExactAndAllowWhileIdle uses
	 * type.
	 */
	public static void addAlarm60(AlarmManager alarmMgr, int type, long triggerAtMillis, PendingIntent intentAlarm) {
		try {
			if(m_bUseAlarmClock) {
				alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, intentAlarm), intentAlarm);
			}
			else {
				alarmMgr.setExactAndAllowWhileIdle(type, triggerAtMillis, intentAlarm);
			}
		} catch(Exception e) {Log.e(TAG, "addAlarm60()", e);}
	}
	
	/**
	 * Schedules the check ten seconds (10000 ms) ahead.
	 */
	public static void addAlarmClockCheck(Context context) {
		addAlarmClockCheck(context, 10000);
	}
	
	/**
	 * Runs only when alarm time compensation is on. Sends an actionAlarmClockCheck broadcast to
	 * AlarmBroadcast lAdditionalTime ms from now, carrying both the target time and the creation
	 * time. The fixed data URI means each call replaces the previous pending check.
	 */
	public static void addAlarmClockCheck(Context context, long lAdditionalTime) {
		if(!m_bUseAlarmTimeAdjustment) return;
		
		try {
			long now = System.currentTimeMillis();
			long nAlarmClockCheck = now + lAdditionalTime;
			Log.d(TAG, "addAlarmClockCheck(" + lAdditionalTime + ") START");
			
			final Intent intent = new Intent(context, AlarmBroadcast.class);
			intent.setAction("actionAlarmClockCheck");
			intent.setData(Uri.withAppendedPath(AlarmBroadcast.ALARM_URI, "alarmClockCheck"));
			intent.putExtra("extraAlarmTime", nAlarmClockCheck);
			intent.putExtra("extraAlarmCreatedTime", now);

			final PendingIntent intentAlarm = PendingIntent.getBroadcast(context, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT
	                        | PendingIntent.FLAG_IMMUTABLE);
			
			AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Log.d(TAG, "Retrieving AlarmManager");
			
			if(App.GetSdkVersion() >= 19) {
				if(m_bUseRTC) {
					addAlarm44(alarmMgr, AlarmManager.RTC_WAKEUP, nAlarmClockCheck, intentAlarm);
				} else {
					addAlarm44(alarmMgr, AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(nAlarmClockCheck), intentAlarm);
				}
			}
			else {
				if(m_bUseRTC) {
					alarmMgr.set(AlarmManager.RTC_WAKEUP, nAlarmClockCheck, intentAlarm);
				} else {
					alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(nAlarmClockCheck), intentAlarm);
				}
			}
			
			Log.d(TAG, "addAlarmClockCheck(" + lAdditionalTime + ") END");
		} catch(Exception e) {Log.e(TAG, "addAlarmClockCheck()", e);}
	}
	
	/**
	 * Cancels both the event and the task intent for the ID, so the caller need not know the
	 * record type, and removes the ID from m_hashScheduledAlarms41. Extras play no part in
	 * matching, so the short getAlarmIntent form is enough.
	 */
	public static void removeAlarm41(Context context, long lAlarmID) {
		Log.d(TAG, "removeAlarm41() removing AlarmID=" + lAlarmID);
		
		final PendingIntent intentAlarmEvent = getAlarmIntent(context, 2, lAlarmID);
		final PendingIntent intentAlarmTask = getAlarmIntent(context, 3, lAlarmID);

		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		alarmMgr.cancel(intentAlarmEvent);
		alarmMgr.cancel(intentAlarmTask);
		if(m_hashScheduledAlarms41 != null) m_hashScheduledAlarms41.remove(lAlarmID);
	}
	
	/**
	 * Schedules the single event alarm when the 41 style is off. The intent has no action or data,
	 * so each call replaces the previously scheduled event alarm, and cancelAlarms can match it.
	 * lEventID is an internal event ID. If it is 0 or that event no longer exists, any pending
	 * event alarm is cancelled instead.
	 */
	public static void setNextAlarmEvent(Context context, long lEventID, long lEventTime, String sDesc, String sLocation, int iCount, boolean bPrivate, boolean bFirstAlarm, long startTimeDateTime, long lParentID, String sSoundUri) {
		final Intent intentAlarm = new Intent(context, EventAlarm.class);
		
		long vibrate = App.getPrefLong(context, "calendarAlarmVibrate", 1);  
		long sound = App.getPrefLong(context, "calendarAlarmSound", 0);
		long persistent = App.getPrefLong(context, "calendarAlarmInsistent", 0);
		long persistentTime = App.getPrefLong(context, "calendarAlarmInsistentInterval", 60000);
		long noSoundInMeetings = App.getPrefLong(context, "noAlarmSoundDuringMeetings", 0);
		
		try {
			
			boolean bNoSoundInMeetings = noSoundInMeetings == 1;
			
			Log.d(TAG, "setNextAlarmEvent(" + sDesc + ")");
	
			if(App.GetSdkVersion() >= 26) sound = 1; // Force sound on for Android 8.0 and later
			
			boolean bAlarm = lEventID > 0; // Have an alarm if record was returned, we might have expired though...
			
			// Time used for the meeting check, at least 5 seconds from now
			long lCheckTime = lEventTime;
			// Meetings are checked at least five seconds ahead: an alarm due now is checked
			// against now plus 5000 ms.
			if(lEventTime < System.currentTimeMillis() + 5000) lCheckTime = System.currentTimeMillis() + 5000;
			
			if(persistent == 0) persistentTime = 0; // Reset persistent time if we aren't persistent
			// The count is at least 1, because this alarm itself is due.
			if(iCount < 1) iCount = 1;
			
			// Fix for repeat having two events scheduled within a minute, we must delay until a minute
			// after the last alarm occurred, only if the alarm is happening with an hour.
			if(lEventTime <= m_lLastEventAlarmTimeRang + 60000 && m_lLastEventAlarmTimeRang < System.currentTimeMillis() + 3600000) {
				// For example, a last alarm at 10:00:00 and a next one due at 10:00:30 gives
				// 10:01:00.
				lEventTime = m_lLastEventAlarmTimeRang + 60000;					
				Log.d(TAG, "Delaying next event alarm to wait atleast 1 minute since last alarm (" + ClxSimpleDateFormat.formatCL(context, lEventTime) + ")");
			}
			
			// Persistent alarms must also wait the persistent interval since the last alarm
			if(lEventID == m_lLastEventAlarmID && persistent == 1 && persistentTime > 0 && lEventTime < m_lLastEventAlarmTimeRang + persistentTime) {
				// For example, the same event rang at 10:00 with a 300000 ms interval, so any time
				// before 10:05 becomes 10:05.
				lEventTime = m_lLastEventAlarmTimeRang + persistentTime;
				Log.d(TAG, "Delaying next event alarm to wait persistent interval since last alarm (" + ClxSimpleDateFormat.formatCL(context, lEventTime) + ")");
			}

			// A first alarm for a different event calls EventAlarm.dismissNotificationMgr with 0
			// before m_lLastEventAlarmID switches to that event.
			if(lEventID != m_lLastEventAlarmID && bFirstAlarm) {
				EventAlarm.dismissNotificationMgr(context, 0);
				m_lLastEventAlarmID = lEventID;
			}
			
			AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			
			//Check if the event is actually still valid
			if(bAlarm && App.DB != null) {
				Cursor c = App.DB.getInternalEvent(lEventID, false);	
				
				if(c != null) {
					bAlarm = c.moveToFirst();
					c.close();
				}
				
				// If in a meeting, push the alarm out until the meeting ends
				if(bAlarm && bNoSoundInMeetings && App.DB.isInMeeting(lCheckTime, lEventID)) {
					lEventTime = App.DB.getNextNonMeetingTime(lCheckTime, lEventID, true);
				}
			}
			
			if(bAlarm) {
			    intentAlarm.putExtra("subject", sDesc);
			    intentAlarm.putExtra("_id", lEventID);
			    intentAlarm.putExtra("location", sLocation);
			    intentAlarm.putExtra("_count", iCount);
			    intentAlarm.putExtra("extraAlarmVibrate", vibrate);
			    intentAlarm.putExtra("extraAlarmSound", sound);
			    intentAlarm.putExtra("extraAlarmPersistent", persistent);
			    intentAlarm.putExtra("extraAlarmType", (short) 2);
			    intentAlarm.putExtra("extraAlarmTime", lEventTime);
			    intentAlarm.putExtra("ALARMLIST", new long[] {lEventTime});
			    intentAlarm.putExtra("extraAlarmSoundUri", sSoundUri);
			    intentAlarm.putExtra("extraAlarmPrivate", bPrivate);
			    intentAlarm.putExtra("extraAlarmStartTime", startTimeDateTime);
			    intentAlarm.putExtra("extraAlarmID", lParentID);
			}
			
			if(bAlarm) {
				PendingIntent intentPending = PendingIntent.getBroadcast(context, 0, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				Log.d(TAG, "Creating alarm notification (event) (Adjustment=" + getAlarmTimeAdjustment() + ")");
				// With persistence the alarm repeats every persistentTime ms until it is replaced
				// or cancelled; otherwise it fires once.
				if(persistentTime > 0) {
					if(m_bUseRTC) {
						alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, getAlarmTimeAdjustment() + lEventTime, persistentTime, intentPending);
					} else {
						alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lEventTime), persistentTime, intentPending);
					}
				}
				else {
					if(m_bUseRTC) {
						alarmMgr.set(AlarmManager.RTC_WAKEUP, getAlarmTimeAdjustment() + lEventTime, intentPending);
					} else {
						alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lEventTime), intentPending);
					}
				}

				Log.d(TAG, "setNextAlarmEvent(" + lEventID  + ", " + lEventTime + ", " + persistentTime + ", " + sDesc + ") " + new Date(lEventTime).toString());
				logAlarm(TAG, "setNextAlarmEvent() Subject: " + sDesc + ", Time: " + ClxSimpleDateFormat.formatCL(context, lEventTime) + ", Count: " + iCount + ", InternalEventID: " + lEventID);
			}
			
			// Cancelling needs a PendingIntent that matches the scheduled one, and this one is
			// built from the same bare EventAlarm intent.
			if(!bAlarm) {
				Log.d(TAG, "setNextAlarmEvent(" + lEventID  + ", " + lEventTime + ") - No Alarm");
				
				Log.d(TAG, "Dismissing alarm notification (event)");
				
				// No more future alarm, kill all that already happened
				alarmMgr.cancel(PendingIntent.getBroadcast(context, 0, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				
				logAlarm(TAG, "setNextAlarmEvent() No alarm passed in, removing any potential existing alarms");
			}
		} catch(Exception e) {Log.e(TAG, "setNextAlarmEvent()", e);}
	}
	
	/**
	 * Task twin of setNextAlarmEvent, using TaskAlarm with the task ID. In the meeting check, 0 is
	 * passed as the record ID.
	 */
	public static void setNextAlarmTask(Context context, long lTaskID, long lEventTime, String sDesc, String sLocation, int iCount, boolean bPrivate, boolean bFirstAlarm, long startTimeDateTime, long lParentID, String sSoundUri) {
		Intent intentAlarm = new Intent(context, TaskAlarm.class);
		
		long vibrate = App.getPrefLong(context, "calendarAlarmVibrate", 1);  
		long sound = App.getPrefLong(context, "calendarAlarmSound", 0);
		long persistent = App.getPrefLong(context, "calendarAlarmInsistent", 0);
		long persistentTime = App.getPrefLong(context, "calendarAlarmInsistentInterval", 60000);
		long noSoundInMeetings = App.getPrefLong(context, "noAlarmSoundDuringMeetings", 0);
		
		try {
			boolean bNoSoundInMeetings = noSoundInMeetings == 1;
			
			Log.d(TAG, "setNextAlarmTask(" + sDesc + ")");
			
			if(App.GetSdkVersion() >= 26) sound = 1; // Force sound on for Android 8.0 and later
			boolean bAlarm = lTaskID > 0;
			
			// Time used for the meeting check, at least 5 seconds from now
			long lCheckTime = lEventTime;
			if(lEventTime < System.currentTimeMillis() + 5000) lCheckTime = System.currentTimeMillis() + 5000;
			
			if(persistent == 0) persistentTime = 0; // Reset persistent time if we aren't persistent
			if(iCount < 1) iCount = 1;

			// Fix for repeat having two events scheduled within a minute, we must delay until a minute
			// after the last alarm occurred.
			if(lEventTime <= m_lLastTaskAlarmTimeRang + 60000 && m_lLastTaskAlarmTimeRang < System.currentTimeMillis() + 3600000) {
				lEventTime = m_lLastTaskAlarmTimeRang + 60000;					
				Log.d(TAG, "Delaying next task alarm to wait atleast 1 minute since last alarm (" + ClxSimpleDateFormat.formatCL(context, lEventTime) + ")");
			}
			
			// Persistent alarms must also wait the persistent interval since the last alarm
			if(lTaskID == m_lLastTaskAlarmID && persistent == 1 && persistentTime > 0 && lEventTime < m_lLastTaskAlarmTimeRang + persistentTime) {
				lEventTime = m_lLastTaskAlarmTimeRang + persistentTime;
				Log.d(TAG, "Delaying next task alarm to wait persistent interval since last alarm (" + ClxSimpleDateFormat.formatCL(context, lEventTime) + ")");
			}

			if(lTaskID != m_lLastTaskAlarmID && bFirstAlarm) {
				TaskAlarm.dismissNotificationMgr(context, 0);
				m_lLastTaskAlarmID = lTaskID;
			}
			
			AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			
			//Check if the task is actually still valid
			if(bAlarm && App.DB != null) {
				Cursor c = App.DB.getTask(lTaskID);

				if(c != null) {
					bAlarm = c.moveToFirst();
					c.close();
				}
				
				// If in a meeting, push the alarm out until the meeting ends, without sound
				if(bAlarm && bNoSoundInMeetings && App.DB.isInMeeting(lCheckTime, 0)) {
					lEventTime = App.DB.getNextNonMeetingTime(lCheckTime, lTaskID, true);
					
					sound = 0;
				}
			}
			
			if(bAlarm) {
			    intentAlarm.putExtra("extraAlarmTime", lEventTime);
			    intentAlarm.putExtra("subject", sDesc);
			    intentAlarm.putExtra("autoid", lTaskID);
			    intentAlarm.putExtra("location", sLocation);
			    intentAlarm.putExtra("extraAlarmType", (short) 3);
			    intentAlarm.putExtra("_count", iCount);
			    intentAlarm.putExtra("extraAlarmVibrate", vibrate);
			    intentAlarm.putExtra("extraAlarmSound", sound);
			    intentAlarm.putExtra("extraAlarmPersistent", persistent);
			    intentAlarm.putExtra("extraAlarmSoundUri", sSoundUri);
			    intentAlarm.putExtra("extraAlarmPrivate", bPrivate);
			    intentAlarm.putExtra("extraAlarmStartTime", startTimeDateTime);
			    intentAlarm.putExtra("extraAlarmID", lParentID);
				Log.d(TAG, "Alarm Count: " + iCount);
			}

			if(bAlarm) {
				PendingIntent intentPending = PendingIntent.getBroadcast(context, 0, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				Log.d(TAG, "Creating alarm notification (task) (Adjustment=" + getAlarmTimeAdjustment() + ")");
				if(persistentTime > 0) {
					if(m_bUseRTC) {
						alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, getAlarmTimeAdjustment() + lEventTime, persistentTime, intentPending);
					} else {
						alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lEventTime), persistentTime, intentPending);
					}
				}
				else {
					if(m_bUseRTC) {
						alarmMgr.set(AlarmManager.RTC_WAKEUP, getAlarmTimeAdjustment() + lEventTime, intentPending);
					} else {
						alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, getElapsedAlarmTime(lEventTime), intentPending);
					}
				}
			
				Log.d(TAG, "setNextAlarmTask(" + lTaskID  + ", " + lEventTime + ", " + persistentTime + ", " + sDesc + ") " + new Date(lEventTime).toString());
				logAlarm(TAG, "setNextAlarmTask() Subject: " + sDesc + ", Time: " + ClxSimpleDateFormat.formatCL(context, lEventTime) + ", Count: " + iCount + ", TaskID = " + lTaskID);
			}
			
			if(!bAlarm) {
				Log.d(TAG, "setNextAlarmTask(" + lTaskID  + ", " + lEventTime + ") - No Alarm");
				
				Log.d(TAG, "Dismissing alarm notification (task)");
				
				// No more future alarm, kill all that already happened
				alarmMgr.cancel(PendingIntent.getBroadcast(context, 0, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				
				logAlarm(TAG, "setNextAlarmTask() No alarm passed in, removing any potential existing alarms");
			}
		} catch(Exception e) {Log.e(TAG, "setNextAlarmTask()", e);}
	}
	
	// Static Functions --------------------------------------------------------

	public static void cancelAlarms(Context context) {
		// Cancels every pending alarm. In the 41 style this is done per row. Otherwise the single
		// event and task intents are cancelled, built from bare intents so they match those set by
		// setNextAlarmEvent and setNextAlarmTask.
		try {
			Log.d(TAG, "cancelAlarms()");

			if(AlarmBroadcast.isNotification41Style(context)) {
				removeAllAlarm41(context);
				return;
			} 
			
			AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// No more future alarm, kill all that already happened
			PendingIntent intentPending = PendingIntent.getBroadcast(context, 0, new Intent(context, EventAlarm.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			PendingIntent intentPending2 = PendingIntent.getBroadcast(context, 0, new Intent(context, TaskAlarm.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	
			Log.d(TAG, "Dismissing alarm notifications (event and task)");
			
			alarmMgr.cancel(intentPending);
			alarmMgr.cancel(intentPending2);
			
			logAlarm(TAG, "cancelAlarms()");
		} catch(Exception e) {Log.e(TAG, "cancelAlarms()", e);}
	}
	
	/**
	 * Returns the table's column names in uppercase, taken from a query's column list. The _id=1
	 * query runs first, and the full-table query is a fallback only if the first one throws. In
	 * either case no row needs to exist, because the names come from the cursor itself. Returns an
	 * empty map on failure.
	 */
	protected Hashtable<String, Boolean> buildFieldMap(String sTable) {
		Hashtable<String, Boolean> fields = null;
		String[] pams = {"1"};
		Cursor c = null;
		
		try {
			fields = new Hashtable<String, Boolean>();
			
			try {
				c = m_cDB.query(sTable, null, "_id=?", pams, null, null, null);
			} catch(Exception e) {}
			
			if(c == null) c = m_cDB.query(sTable, null, null, null, null, null, null);
			if(c != null)
			{
				int iNumCols = c.getColumnCount();
				String sFieldName;
				for(int i=0;i < iNumCols;i++) {
					sFieldName = c.getColumnName(i).toUpperCase();
					fields.put(sFieldName, true);
				}
				
				c.close();
				c = null;
			}
		} catch(Exception e) {
			Log.e(TAG, "buildFieldMap()", e);
		}
		
		if(c != null) c.close();
		
		return fields;
	}
	
	/**
	 * Case-insensitive column check, always against the alarms table.
	 */
	protected boolean isField(String sField) {
		Hashtable<String, Boolean> fields = null;
		
		fields = buildFieldMap(TABLE_ALARMS);
		
		if(fields != null) return fields.containsKey(sField.toUpperCase());
		
		return false;
	}
	
	/**
	 * Records that an event alarm fired. When the ID matches m_lPersistentEventID, the stored
	 * persistent time is refreshed. m_lLastEventAlarmTimeRang is stamped, and setNextAlarmEvent
	 * uses it to space out the next alarm.
	 */
	protected void onEventAlarm(long lAlarmID) {
		long persistentTime = App.getPrefLong(m_cContext, "calendarAlarmInsistentInterval", 60000);
		long persistent = App.getPrefLong(m_cContext, "calendarAlarmInsistent", 0);
		if(persistent == 0) persistentTime = 0; // Reset persistent time if we aren't persistent
		
		Log.d(TAG, "onEventAlarm(" + lAlarmID + ")");
		
		if(m_lPersistentEventID == lAlarmID && persistentTime > 0) {
			Log.d(TAG, "Updating persistent event time");
			m_lPersistentEventTime = System.currentTimeMillis() + persistentTime;
		}
		
		m_lLastEventAlarmTimeRang = System.currentTimeMillis();

		logAlarm(TAG, "onEventAlarm() InternalEventID=" + lAlarmID);
	}
	
	/**
	 * Task counterpart of onEventAlarm, feeding m_lPersistentTaskTime and
	 * m_lLastTaskAlarmTimeRang.
	 */
	protected void onTaskAlarm(long lAlarmID) {
		long persistentTime = App.getPrefLong(m_cContext, "calendarAlarmInsistentInterval", 60000);
		long persistent = App.getPrefLong(m_cContext, "calendarAlarmInsistent", 0);
		if(persistent == 0) persistentTime = 0; // Reset persistent time if we aren't persistent
		
		Log.d(TAG, "onTaskAlarm(" + lAlarmID + ")");

		if(m_lPersistentTaskID == lAlarmID && persistentTime > 0) {
			Log.d(TAG, "Updating persistent task time");
			m_lPersistentTaskTime = System.currentTimeMillis() + persistentTime;
		}
		
		m_lLastTaskAlarmTimeRang = System.currentTimeMillis();

		logAlarm(TAG, "onTaskAlarm() TaskID=" + lAlarmID);
	}
	
	/**
	 * Appends to alarmlog.txt only when the log level is below 50.
	 */
	public static void logAlarm(String sTag, String sMessage) {
		if(Log.getLogLevel() >= 50) return; // Only log alarms to file at lower log levels
		
		Log.logToFile("alarmlog.txt", "[" + sTag + "] " + sMessage);
	}
	
	/**
	 * True for any scheduled time.
	 */
	public static boolean isScheduledAlarm41(long lAlarmID) {
		if(m_hashScheduledAlarms41 != null) return m_hashScheduledAlarms41.containsKey(lAlarmID);
		return false;
	}
	
	/**
	 * For example, with an alarm scheduled for 10:00, asking about 09:55 gives true and asking
	 * about 10:05 gives false, so a later requested time leads to rescheduling.
	 */
	public static boolean isScheduledAlarm41(long lAlarmID, long lAlarmTime) {
		//Returns true if the alarm has been scheduled for this time or a time greater than this time
		if(m_hashScheduledAlarms41 != null) return m_hashScheduledAlarms41.containsKey(lAlarmID) && m_hashScheduledAlarms41.get(lAlarmID) >= lAlarmTime;
		return false;
	}
	
	/**
	 * Opens App.AlarmDB if needed, cancels the intent of every row using that row's record type,
	 * then clears m_hashScheduledAlarms41. If the database cannot be opened, it returns early and
	 * the map is left unchanged.
	 */
	public static void removeAllAlarm41(Context context) {
		try {
			Log.d(TAG, "removeAllAlarm41() START");
			if(App.AlarmDB == null) App.openAlarmDatabase(context);
			if(App.AlarmDB == null) {
				Log.d(TAG, "removeAllAlarm41() END (Unable to open AlarmDB)");
				return;
			}
			
			AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Cursor c = App.AlarmDB.getAlarms();
			if(c!=null) {
				boolean bRet = c.moveToFirst();
				while(bRet) {
					long lAlarmID = c.getLong(AlarmEntry.COL_ID);
					int iRecordType = c.getInt(AlarmEntry.COL_RECORD_TYPE);
					Log.d(TAG, "removeAllAlarms41() removing AlarmID=" + lAlarmID);
					alarmMgr.cancel(getAlarmIntent(context, iRecordType, lAlarmID));
					bRet = c.moveToNext();
				}
				c.close();
			}
					
			if(m_hashScheduledAlarms41 != null) m_hashScheduledAlarms41.clear();
		} catch(Exception e) {Log.e(TAG, "removeAllAlarms41()", e);}
		
		Log.d(TAG, "removeAllAlarm41() END");
	}
	
	/// Preferences -------------------------------------------------------------
	private Cursor getPrefCursor(String sPref) {
		// Selects every row with this name; callers read only the first row returned.
		Cursor cRet = null;
		
		try {
			cRet = m_cDB.query(TABLE_ALARM_PREFERENCES, AlarmPreference.FIELDS_ALL, AlarmPreference.NAME + "=?", new String[] {sPref}, null, null, null);
		} catch(Exception e) {
			Log.e(TAG, "getPrefCursor() failed", e);
			cRet = null;
		}	
		
		return cRet;
	}
	
	/**
	 * 0 means not found, since AUTOINCREMENT IDs start at 1.
	 */
	private long getPrefID(String sPref) {
		long lRet = 0;
		Cursor c = getPrefCursor(sPref);
		
		if(c != null) {
			if(c.moveToFirst()) lRet = c.getLong(AlarmPreference.COL_ID);
			c.close();
		}
		
		return lRet;
	}
	
	public boolean isPrefSet(String sPref) {
		boolean bIsSet = false;
		Cursor c = getPrefCursor(sPref);
		
		if(c != null) {
			if(c.moveToFirst()) bIsSet = true;
			c.close();
		}
		
		return bIsSet;
	}
	
	/**
	 * The default is used only when no row exists; a row whose string is null returns null.
	 */
	public String getPrefStr(String sPref, String sDefault) {
		String sRet = sDefault;
		Cursor c = getPrefCursor(sPref);
		
		if(c != null) {
			if(c.moveToFirst()) sRet = c.getString(AlarmPreference.COL_VALUE_STR);
			c.close();
		}
		
		return sRet;
	}
	
	public long getPrefLong(String sPref, long lDefaultValue) {
		long lRet = lDefaultValue;
		Cursor c = getPrefCursor(sPref);
		
		if(c != null) {
			if(c.moveToFirst()) lRet = c.getLong(AlarmPreference.COL_VALUE_INT);
			c.close();
		}
		
		return lRet;
	}
	
	/**
	 * Insert-or-update by name. A new row gets only the string value, so its integer reads 0; an
	 * existing row keeps its other value.
	 */
	public void setPrefStr(String sPref, String sValue) {
		ContentValues cv = new ContentValues();
		
		cv.put(AlarmPreference.VALUE_STR, sValue);
		
		long lID = getPrefID(sPref);
		if(lID == 0) {
			cv.put(AlarmPreference.NAME, sPref);
			m_cDB.insert(TABLE_ALARM_PREFERENCES, null, cv);
		}
		else {
			m_cDB.update(TABLE_ALARM_PREFERENCES, cv, AlarmPreference.ID + "=?", new String[] {Long.toString(lID)});
		}
	}
	
	public void setPrefLong(String sPref, long lValue) {
		ContentValues cv = new ContentValues();
		
		cv.put(AlarmPreference.VALUE_INT, lValue);
		
		long lID = getPrefID(sPref);
		if(lID == 0) {
			cv.put(AlarmPreference.NAME, sPref);
			m_cDB.insert(TABLE_ALARM_PREFERENCES, null, cv);
		}
		else {
			m_cDB.update(TABLE_ALARM_PREFERENCES, cv, AlarmPreference.ID + "=?", new String[] {Long.toString(lID)});
		}
	}
	
	/**
	 * Rebuilds when the last successful build is more than 12 hours (43,200,000 ms) old or was
	 * never recorded. Skipped while App.DB is null.
	 */
	protected void validateAlarmTable() {
		if(App.DB == null) return;
		
		long now = System.currentTimeMillis();
		long lLastBuild = App.getPrefLong(AlarmPreference.PREF_LAST_BUILD_ALARMS, 0);
		
		// Rebuild the alarm table every 12 hours
		if(now > lLastBuild + 12*60*60*1000 || lLastBuild == 0) {
			Log.d(TAG, "validateAlarmTable() building new alarms");
			buildAlarmTable(App.DB);
		}
	}
	
	/**
	 * If any of the four alarm preferences read by the scheduling code is missing here, asks
	 * App.DB to write them into this database.
	 */
	public void verifyAlarmPrefs() {
		if(!isPrefSet("calendarAlarmInsistent") || !isPrefSet("calendarAlarmInsistentInterval") || !isPrefSet("calendarAlarmVibrate") || !isPrefSet("calendarAlarmSound")) {
			if(App.DB != null) App.DB.updateAlarmDBPrefs(this);
		}
	}
	
	/**
	 * Converts a wall-clock time to the elapsed-realtime clock by adding the adjusted distance
	 * from now to SystemClock.elapsedRealtime(). With no adjustment, a time 60000 ms ahead gives
	 * elapsedRealtime() + 60000, and a past time gives elapsedRealtime().
	 */
	protected static long getElapsedAlarmTime(long lTime) {
		long lDelta = lTime + getAlarmTimeAdjustment() - System.currentTimeMillis();
		if(lDelta < 0) lDelta = 0; // We can't wake up in the past :-)
		
		return SystemClock.elapsedRealtime() + lDelta;
	}
	
	/**
	 * Snoozes every alarm whose time has passed, whatever its status, by the snoozeTime
	 * preference. Each row is dispatched by record type to snoozeEvent or snoozeTask, which read
	 * the row again.
	 */
	public void snoozeAll() {
		Log.d(TAG, "snoozeAll()");
		
		try {
			long lSnooze = App.getPrefLong("snoozeTime");
			String[] pams = {Long.toString(System.currentTimeMillis())};
			Cursor c = getAlarms(AlarmEntry.FIELDS_ALL, AlarmEntry.ALARM_TIME + " < ?", pams, null);
			
			if(c != null) {
				boolean bRet;
				
				bRet = c.moveToFirst();
				while(bRet) {
					long lAlarmID = c.getLong(AlarmEntry.COL_ID);
					int iRecordType = c.getInt(AlarmEntry.COL_RECORD_TYPE);
					
					if(iRecordType == 2) snoozeEvent(lAlarmID, lSnooze);
					else if(iRecordType == 3) snoozeTask(lAlarmID, lSnooze);
					
					bRet = c.moveToNext();
				}
				
				c.close();
			}
			
		} catch(Exception e) {
			Log.e(TAG, "snoozeAll()", e);
		}
	}
	
	/**
	 * Sound choice, in order: the record's own URI (column 23 for events, 32 for tasks), then the
	 * first category that has one, then the default. Empty strings count as missing, and other
	 * record types return null.
	 */
	private String getAlarmSoundUri(Cursor cursor, String sDefaultSoundUri, Hashtable<String, ClSqlDatabase.CategoryInfo> categories, int iRecordType) {
		String sRet = null;
		
		if(iRecordType == 2) {
			String multiCategory = cursor.getString(17);
			sRet = cursor.getString(23); 
			if(sRet == null || sRet.length() == 0)
				sRet = getAlarmSoundUriFromCategories(multiCategory, categories, 2);
			if(sRet == null || sRet.length() == 0)
				sRet = sDefaultSoundUri;
		}
		else if(iRecordType == 3) {
			String multiCategory = cursor.getString(9);
			sRet = cursor.getString(32); 
			if(sRet == null || sRet.length() == 0)
				sRet = getAlarmSoundUriFromCategories(multiCategory, categories, 3);
			if(sRet == null || sRet.length() == 0)
				sRet = sDefaultSoundUri;
		}
		
		return sRet;
		
	}
	
	/**
	 * Returns 0 unless compensation is on.
	 */
	public static long getAlarmTimeAdjustment() {
		return m_bUseAlarmTimeAdjustment ? m_lAlarmTimeAdjustment : 0;
	}
	
	public boolean isDBOpen() {
		return m_cDB != null;
	}	
}
