/*
 * Keeps the device calendar provider and the app's own event store (App.DB, called CL in the code)
 * matched in both directions. The five-argument sync runs its phases in a fixed order: forced
 * initialize, optional purge, removal of native copies of CL deletions, a native-to-CL read
 * (processAndroidEvents, then processAndroidDeletes), and a CL-to-native push
 * (addEventsToAndroidCalendar, syncRecordToAndroidDB, processDeleteExceptions). howToSync picks
 * the phases: -1 reads native only, 1 pushes only, 0 does both. Id, rule and category hashtables
 * are shared instance state that initialize resets and later phases rebuild lazily, so per-record
 * entry points call initialize first. Static helpers find, list and create native calendars.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class CalendarSync {
	private static final String TAG = "CalendarSync";
	/**
	 * Shared by every instance because it is static. A successful uncanceled sync sets it true and
	 * a failed one sets it false; a successful but canceled run leaves the previous value in
	 * place.
	 */
	public static boolean SYNCRESULT_RESULT = false;
	private ContentResolver     mContentResolver = null;
	private ContactsSync.SyncCallback mSyncCallback = null;
	private Context             mContext = null;
	/**
	 * Set by cancel() and checked once per record in each loop, so the record in progress still
	 * finishes. The five-argument sync resets it to false after initializing, so a cancel() issued
	 * before that point does not affect the run.
	 */
	private boolean m_bCancel = false;

	/**
	 * Maps a calendar display name to its native _id, limited to calendars whose sync account
	 * equals App.sDejaLink.mAccountStr. Loaded lazily by loadCalendarHashTable and extended by
	 * verifyAndroidCalendars when it creates calendars; syncRecordToAndroidDB uses it for events
	 * whose category has no calendar id of its own.
	 */
	private HashMap<String, Integer> mCalendarTableHaskMap = null;
	/**
	 * Fallback target calendar for pushed events whose category resolves to no calendar.
	 * initialize sets it from the "calendarId" preference; sync then replaces it with the caller's
	 * calendarId, or with the "CL Unfiled" calendar when CREATE_CALENDARS is on.
	 */
	private long mUnfiledAndroidCalendarId = 0;
	
	/**
	 * Keyed by the upper-cased category, with the empty key standing for the default category.
	 * Each ClxAccount holds the target calendar id as text in both sAccountName and sAccountType.
	 */
	private Hashtable<String, ContactsSync.ClxAccount> m_hashCategoryToAccount = null;
	/**
	 * Filled together with m_hashCLIdToAndroidId from the same App.DB.getEventIds rows, only for
	 * CL rows whose stored native id is nonzero. Left null in export mode, which lets
	 * processAndroidEvents take every native event.
	 */
	private Hashtable<Long, Long>m_hashAndroidIdToCLId = null;
	private Hashtable<Long, Long>m_hashCLIdToAndroidId = null;
	/**
	 * These three maps are keyed by native event id and filled from CL rows: the CL recurrence
	 * rule, the CL exception-date list and the CL start time. Rows with a null rule or a null
	 * exception list are left out of those maps, while every linked row gets a start time.
	 */
	private Hashtable<Long, String>m_hashAndroidIdToRRule = null;
	private Hashtable<Long, String>m_hashAndroidIdToExceptionDates = null;
	/**
	 * Native event id to its non-empty _sync_id, and in the next map to its calendar id; both are
	 * built by buildAndroidIdToSyncIdMap from the provider, skipping canceled instances.
	 */
	private Hashtable<Long, String>m_hashAndroidIdToSyncId = null;
	private Hashtable<Long, Long> m_hashAndroidIdToCalendarId = null;
	private Hashtable<Long, Long> m_hashAndroidIdToStartTime = null;
	/**
	 * Upper-cased column names of the native events table. isField uses them to decide whether
	 * optional columns such as "deleted" and "eventStatus" can go into a selection.
	 */
	private Hashtable<String, Boolean> m_hashAndroidCalendarFields = null;
	/**
	 * Native calendar id to the upper-cased category its events get in CL. A calendar present as a
	 * key counts as syncable in processAndroidEvents, and the empty string is the default
	 * category.
	 */
	private Hashtable<Long, String> m_hashAccountIdToCategory = null;

	/**
	 * True when any category row has an accountCalendarId above 0. It makes processAndroidEvents
	 * build the id maps even in export mode, and it stops buildCategoryToAccountMap from treating
	 * every category as syncable.
	 */
	private boolean m_bSyncUsingCategories = false;
	/**
	 * Set by the account-list sync to read every native event into CL. While it is true and
	 * categories are not in use, processAndroidEvents leaves m_hashAndroidIdToCLId null and so
	 * ignores the calendar mapping.
	 */
	private boolean m_bSyncAllAndroidToPC = false;
	private boolean m_bSyncAllPCToAndroid = false;
	private boolean m_bSyncAllCategories = false;
	/**
	 * Static switch. When true, sync creates a native calendar per category plus "CL Unfiled"
	 * through verifyAndroidCalendars; when false, the calendarId passed to sync is the unfiled
	 * target.
	 */
	private static boolean CREATE_CALENDARS = false;

	/**
	 * Progress and result counters for one push. addEventsToAndroidCalendar resets them,
	 * syncRecordToAndroidDB adds to the added, updated and failed counts, and m_totalCnt stays -1
	 * when no record is read.
	 */
	private int m_totalCnt = 0;
	private int m_itemCnt = 0;
	private int m_iAdded = 0;
	private int m_iUpdated = 0;
	private int m_iFailed = 0;
	
	/**
	 * Lets initialize() skip its work after the first completed run; initialize(true) rebuilds
	 * regardless.
	 */
	private boolean m_bInitialized = false;
	/**
	 * Taken from the "syncPrivate" preference (default 1), where a stored 0 makes it false. It is
	 * passed to App.DB.getEvents when selecting the records to push.
	 */
	private boolean m_bSyncPrivate = true;

	/**
	 * Parsed from the tab-separated "calendarAccountIds" preference; null when that preference is
	 * empty. When set, purge and the native read loop over these ids instead of the single
	 * calendar id.
	 */
	private long[] m_lCalendarIds = null;
	/**
	 * CL ids seen during the native read; processAndroidDeletes removes linked CL records missing
	 * from it. initialize creates it empty, and it is set to null when the read throws, which
	 * disables the delete pass.
	 */
	private Hashtable<Long, Boolean> m_hashSyncedIds = null;
	/**
	 * Extra CL ids to push after the modified records. sync(howToSync, ids) sets it, and the
	 * five-argument sync clears it when it finishes.
	 */
	private ArrayList<Long>m_arraySyncAutoIds = null;
	/**
	 * CL ids of recurring events written to the native calendar since the last initialize.
	 * processDeleteExceptions walks it to add canceled instances; entries stay until initialize
	 * replaces the list.
	 */
	private ArrayList<Long> m_arraySyncedRecurrings = null;
	/**
	 * True only when the "ringAlarmInNative" preference is 1. When false, every pushed event gets
	 * alarm -1 and native alarms are not copied into CL.
	 */
	private boolean m_bSyncAlarms = false;
	/**
	 * True while the five-argument sync runs; pauseSync ignores requests outside that window.
	 */
	private boolean m_bSyncing = false;
	/**
	 * Milliseconds to sleep at the next checkPause call; reset to 0 after one pause.
	 */
	private long m_lPauseTime = 0;
	/**
	 * Native id of the calendar under the app's own account, or -1 when none exists or the account
	 * type is unsupported. Events inserted into it get a generated _sync_id and go through the
	 * sync-adapter URI.
	 */
	private long m_lDJOCalendarID = 0;
	public static final String CL_Sync = "com.zaldanix.clusbsync.cl_sync";

	/**
	 * Only the context and its ContentResolver are kept; the progress callback stays null until
	 * setSyncCallback is called.
	 */
	public CalendarSync(Context context, Handler handler)
	{
		mSyncCallback = null;
		mContext = context;
		mContentResolver = context.getContentResolver();
	}
	
	/**
	 * sync records with default calendar id, and render processing determinations
	 * based on global settings.
	 */
	public boolean sync(long howToSync)
	{
		return sync(howToSync, false);
	}

	/**
	 * sync passed in id list with default calendar id, and render processing determinations
	 * based on global settings.
	 */
	public boolean sync(long howToSync, ArrayList<Long> arraySyncAutoIds)
	{
		// The list only lasts for this run: the five-argument sync sets the field back to null
		// when it finishes, whether or not it succeeded.
		m_arraySyncAutoIds = arraySyncAutoIds;
		return sync(howToSync, false);
	}
	
	/**
	 * Reads the "conduits" preference (default "ADTM"), the "purge" preference (default "") and
	 * the stored calendar id, then runs the full sync. Returns false without doing anything when
	 * App.DB is null.
	 */
	public boolean sync(long howToSync, boolean bLogNotSet)
	{
		long calendarId = 0;
		String conduitStr = null;
		String purgeStr = null;

		if(App.DB == null)
		{
			Log.d(TAG, "WARNING!! sync() called without db available!");
			return false;
		}
		conduitStr = App.DB.getPrefStr("conduits", "ADTM");
		purgeStr = App.DB.getPrefStr("purge", "");
		calendarId = App.DB.getPrefLong("calendarId", 0);
		// When no calendar id has been stored, the default is looked up and saved. A 0 result is
		// saved too, so the lookup runs again on the next call.
		if(calendarId==0)
		{
			calendarId = getDefaultCalendarId(mContext);
			App.DB.setPrefLong("calendarId", calendarId);
			if(calendarId<=0)
				Log.d(TAG, "WARNING!! Failed to obtain default calendar id");
		}
		return sync(calendarId, howToSync, conduitStr, purgeStr, bLogNotSet);
	}

	/**
	 * Freshly sync all records from Android to PC
	 * @param accounts
	 * @return
	 */
	public boolean sync(ArrayList<AndroidAccount> accounts)
	{
		// Non-forced initialize: if an earlier run already initialized this instance, its maps and
		// preferences are reused.
		initialize();
		
		// Export mode. With no category accounts set, processAndroidEvents builds only the rule
		// maps and keeps m_hashAndroidIdToCLId null, so it takes every event of each listed
		// calendar. processAndroidDeletes is not run, so no CL record is removed here.
		m_bSyncAllAndroidToPC = true;
		for(AndroidAccount account : accounts)
			processAndroidEvents(account.m_lID, true);
		
		return true;
	}

	/**
	 * Returns true when the selected phases ran and the push, if it ran, did not fail. A disabled
	 * datebook conduit combined with bLogNotSet also returns true.
	 */
	public boolean sync(long calendarId, long howToSync, String conduitStr, String purgeStr, boolean bLogNotSet)
	{
		boolean bRes = false;
		boolean bPurge = false;
		boolean bPurgeRes = false;
		boolean bSyncingDJO = false;
		boolean bContinueSync = true;
		// Passed to addEventsToAndroidCalendar; becomes 0 once a purge has run.
		int iCategory = 2;
		
		// Opens the window in which pauseSync is honoured. The catch below takes every Exception,
		// so the flag is cleared at the end even after a failed phase.
		m_bSyncing = true;
		try
		{
			Log.d(TAG, "---ANDROID CALENDAR SYNC START---");
			Log.d(TAG, "calendarId = " + calendarId +
					", howToSync = " + howToSync +
					", conduitStr = " + conduitStr +
					", purgeStr = " + purgeStr);
			
			// Forced, so that preferences, the category mapping and the calendar ids are reread on
			// every run rather than kept from a previous one.
			initialize(true);
			if(CREATE_CALENDARS)
				verifyAndroidCalendars();
			else
				mUnfiledAndroidCalendarId = calendarId;
			
			m_bCancel = false;

			// A conduit string containing D or d, or an empty string, means the datebook conduit
			// is on. Example: the default "ADTM" turns it on and "AT" does not; null leaves it
			// off.
			if(conduitStr != null)
				if(conduitStr.contains("D") || conduitStr.contains("d") || conduitStr.length() == 0)
					bSyncingDJO = true;

			// A missing datebook conduit only stops the run when the caller asked for that check.
			// The run then reports success without touching any calendar.
			if(bLogNotSet && bSyncingDJO == false)
			{
				Log.d(TAG, "Datebook conduit not set ("+ conduitStr +")");
				bContinueSync = false;
				bRes = true;
			}

			if(bContinueSync)
			{
				if(purgeStr != null && (purgeStr.contains("D") || purgeStr.contains("d")))
				{
					Log.d(TAG, "Purge flag set for calendar");
					bPurge = true;
				}
				
				// Deletes every event in each configured calendar, or in calendarId when none are
				// configured. bPurgeRes keeps only the result of the last calendar purged, and the
				// purge flag is cleared below only when that result is true.
				if(bPurge)
				{
					if(m_lCalendarIds != null)
					{
						for(long lId : m_lCalendarIds)
							bPurgeRes = purgeAndroidCalendarId(lId);
					}
					else
						bPurgeRes = purgeAndroidCalendarId(calendarId);
					iCategory = 0;
				}
				else
				{
					// Deleted CL records are removed from native only when pushing to native.
					// After a purge the native calendars were just emptied, so this step is
					// skipped.
					if(howToSync == 0 || howToSync == 1)
						processCL_DeletedEvents();
				}
				
				if(howToSync == -1 || howToSync == 0)
				{
					boolean bPreTime = false;
					
					// bPreTime is true only when the "lastTrackCheck_PreTime_Events" preference is
					// 0 (default 1); it is passed on as bQuickCheck.
					if(App.DB.getPrefLong("lastTrackCheck_PreTime_Events", 1) == 0)
						bPreTime = true;
					
					if(bPurge == false)
					{
						if(m_lCalendarIds != null)
						{
							for(long lId : m_lCalendarIds)
								processAndroidEvents(lId, bPreTime);
						}
						else
							processAndroidEvents(calendarId, bPreTime);
						// Runs once after every calendar has been read, so m_hashSyncedIds holds
						// the ids seen in all of them before any delete is decided.
						processAndroidDeletes();
					}
					else
						Log.d(TAG, "Skipping processAndroidEvents() since purge flag was set");
				}

				long lRes = 0;
				// The push returns the largest CL modified time among the records it wrote, or -1
				// on failure. A larger value becomes the new "lastSync_PcTime_PreProcessedEvents"
				// mark. Example: with a stored mark of 1000, records modified at 1200 and 1500
				// give 1500, which is saved; a failed push returns -1 and saves nothing.
				if(howToSync == 1 || howToSync == 0)
				{
					lRes = addEventsToAndroidCalendar(mUnfiledAndroidCalendarId, iCategory);
					
					long lastSyncPcTime = App.DB.getPrefLong("lastSync_PcTime_PreProcessedEvents", -1);
					if(lRes > lastSyncPcTime)
					{
						Log.d(TAG, "Updating last processed time to " + lastSyncPcTime);
						App.DB.setPrefLong("lastSync_PcTime_PreProcessedEvents", lRes, false);
					}
				}
				
				// lRes stays 0 when the push phase is not selected, so a read-only run counts as
				// success. Only a failed push makes the whole sync return false, and then the
				// purge flag stays set for the next run.
				if(lRes >= 0)
				{
					bRes = true;
					
					if(bPurgeRes)
					{
						// Removes only the calendar's letter, so purge flags for other data
						// survive. Example: "CD" becomes "C".
						purgeStr = purgeStr.replace("D", "");
						purgeStr = purgeStr.replace("d", "");
						App.DB.setPrefStr("purge", purgeStr, false);
						Log.d(TAG, "sync() clearing purge flag to: " + purgeStr);
					}
				}
			}
			Log.d(TAG, "sync() END");
		}
		catch(Exception ex)
		{
			Log.e(TAG, "CalendarSync.sync()", ex);
		}
		
		// A canceled but otherwise successful run returns true yet leaves SYNCRESULT_RESULT
		// unchanged.
		if(bRes && m_bCancel==false)
			SYNCRESULT_RESULT = true;
		else if(bRes && m_bCancel)
			Log.d(TAG, "sync() - sync canceled");
		else if(bRes == false)
			SYNCRESULT_RESULT = false;
		
		// Clears the one-run id list set by sync(howToSync, ids).
		m_arraySyncAutoIds = null;
		Log.d(TAG, "sync() returning " + bRes + " (SYNCRESULT_RESULT = " + SYNCRESULT_RESULT + ")");
		
		m_bSyncing = false;
		
		return bRes;
	}
	
	/**
	 * Forwards progress to the callback when one is set. Each phase passes its own type: 11 for
	 * the push and calendar creation, 12 for the native read, 13 for CL deletions and 14 for
	 * purges.
	 */
	private void updateSyncCallback(int type, int numRecords, int total)
	{
		if(mSyncCallback != null)
		{
			mSyncCallback.setConduit(68);
			mSyncCallback.updateStatus(type, numRecords, total);
		}
	}

	/**
	 * Retrieve calendar id for passed in calendar name 
	 * @param context
	 * @param sName
	 * @return
	 */
	public static long getCalendarId(Context context, String sName)
	{
		// Matches the "name" column exactly and returns the _id of the first matching calendar, or
		// 0 when none matches or the query fails. A failure also opens an error dialog, so the
		// context must be able to show one.
		String sSelection = "name=?";
		String[] saSelectionArgs = {String.valueOf(sName)};
		Cursor cursor = null;
		long lId = 0;
		
		try
	    {
	    	cursor = context.getContentResolver().query(CalendarTable.CALENDARS_URI, new String[] {"_id", "name", CalendarTable.DISPLAY_NAME }, sSelection, saSelectionArgs, null);
	    	if(cursor != null)
	    		if(cursor.moveToFirst())
	    			lId = cursor.getLong(0);
	    }
	    catch(Exception ex)
	    {
	    	Log.e(TAG, "getCalendarId failed", ex);
	    	displayExcpetionAlert(context, ex);
	    }
	    
	    if(cursor != null)
	    	cursor.close();
	    
	    return lId;
	}
	
	/**
	 * Returns calendar names from the "name" column, skipping nulls. With bCheckWriteAccess only
	 * calendars with an access level of at least 700 are listed. A failure returns an empty or
	 * partial list and shows an error dialog.
	 */
	public static ArrayList<String> getCalendars(Context context, boolean bCheckWriteAccess)
	{
		Cursor cursor = null;
	    ArrayList<String> sData = new ArrayList<String>();

	    try
	    {
	    	if(bCheckWriteAccess)
	    	{
				String sSelection = CalendarTable.ACCESS_LEVEL + ">=" + "700";
				cursor = context.getContentResolver().query(CalendarTable.CALENDARS_URI, new String[] {"_id", "name", CalendarTable.DISPLAY_NAME}, sSelection,null, null);
	    	}
	    	else
		    	cursor = context.getContentResolver().query(CalendarTable.CALENDARS_URI, new String[] {"_id", "name", CalendarTable.DISPLAY_NAME }, null, null, null);
	    	if(cursor != null)
	    	{
		    	for(boolean bNext = cursor.moveToFirst(); bNext; bNext = cursor.moveToNext())
		    	{
		    		String sBuffer = cursor.getString(1);
		    		if(sBuffer != null)
		    			sData.add(sBuffer);
		    	}
	    	}
	    }
	    catch(Exception ex)
	    {
	    	Log.e(TAG, "getCalendars failed", ex);
	    	displayExcpetionAlert(context, ex);
	    }

	    if(cursor != null)
	    	cursor.close();
	    
	    return sData;
	}
	
	/**
	 * Try to find the default calendar to add to: the first writable calendar whose sync account
	 * matches its name, else the first candidate calendar, else the first writable calendar.
	 * When account types are available only Google calendars are candidates.
	 * @param context
	 * @return Default calendar used within the native app, or 0 if one cannot be found
	 */
	public static long getDefaultCalendarId(Context context)
	{
		// The calendar under the app's own account comes first when the platform supports it and
		// it exists; otherwise calendars with an access level of at least 700 are scanned in _id
		// order.
		Cursor cursor = null;
		long lId = 0;
		long lFirstGoogleId = 0;
		
		try
	    {
	    	Log.d(TAG, "getDefaultCalendarId()");
	    	
	    	// getDJOCalendarId returns -1 when that calendar is absent, so a value of 0 or higher
	    	// is a real id and ends the search.
	    	if(DejaLink.isDJOCalendarAccountSupported())
	    	{
	    		long lDJOCalendarId = getDJOCalendarId(context);
	    		if(lDJOCalendarId >= 0)
	    			return lDJOCalendarId;
	    	}
	    	
			String sSelection = CalendarTable.ACCESS_LEVEL + ">=" + "700";
			String[] cols;
			
			// The account-type column is only requested when the newer calendar layout is in use,
			// so column 4 is read only then.
			if(App.useCalendar20())
				cols = new String[] {"_id", "name", CalendarTable.DISPLAY_NAME, CalendarTable.SYNC_ACCOUNT, CalendarTable.SYNC_ACCOUNT_TYPE};
			else
				cols = new String[] {"_id", "name", CalendarTable.DISPLAY_NAME, CalendarTable.SYNC_ACCOUNT};
				
	    	cursor = context.getContentResolver().query(CalendarTable.CALENDARS_URI, cols, sSelection, null, "_id");
	    	if(cursor != null)
	    	{
		    	for(boolean bNext = cursor.moveToFirst(); bNext; bNext = cursor.moveToNext())
		    	{
		    		long lColLongId = cursor.getLong(0);
		    		String sBufName = cursor.getString(1);
		    		String sBufOwner = cursor.getString(3);
		    		
		    		String sType = null;
		    		
		    		if(App.useCalendar20())
		    			sType = cursor.getString(4);
		    		
		    		if(App.useCalendar20() && (sType == null || sType.equalsIgnoreCase("com.google") == false))
		    			continue;
		    		
		    		// Remembers the first calendar that passed the type filter as the fallback.
		    		if(lFirstGoogleId==0)
		    			lFirstGoogleId = lColLongId;
		    		
		    		// A calendar whose sync account equals its own name, ignoring case, is taken
		    		// at once. Example: name "Work" with account "work" matches, while name
		    		// "Holidays" with account "work" does not.
		    		if(sBufOwner != null && sBufName != null && sBufOwner.equalsIgnoreCase(sBufName))
		    		{
		    			lId = lColLongId;
		    			break;
		    		}
		    	}

		    	// If we haven't found a calendar yet, and we have found at least one google account
		    	if(lId == 0 && lFirstGoogleId != 0)
		    		lId = lFirstGoogleId;
		    	
		    	// If we still don't have a calendar, then let's just grab the first one regardless
		    	if(lId == 0)
		    	{
		    		// Reached when no row passed the filter, so the first row in _id order is used
		    		// whatever its type. 0 remains when the query returned no rows.
		    		if(cursor.moveToFirst())
		    			lId = cursor.getLong(0);
		    	}
	    	}
	    }
	    catch(Exception ex)
	    {
	    	Log.e(TAG, "getDefaultCalendarId()", ex);
	    }
	    if(cursor != null)
	    	cursor.close();

	    Log.d(TAG, "getDefaultCAlendarId() returning " + lId);
	    return lId;
	}

	public static ArrayList<AndroidAccount> getCalendarAccounts(Context context, boolean bCheckWriteAccess)
	{
		return getCalendarAccounts(context, bCheckWriteAccess, false);
	}
	
	/**
	 * Builds one AndroidAccount per calendar, ordered by _id. On an emulator it returns an empty
	 * list at once; on a query failure it returns what was read so far.
	 */
	public static ArrayList<AndroidAccount> getCalendarAccounts(Context context, boolean bCheckWriteAccess, boolean bLoadRecordCount)
	{
		Cursor cursor = null;
	    ArrayList<AndroidAccount> data = new ArrayList<AndroidAccount>();
	    
	    try
	    {
	    	String sType = null;
	    	String sAccount = null;
	    	
	    	if(DejaLink.isEmulator())
	    		return data;
	    	
	    	String selection = null;
	    	if(bCheckWriteAccess)
	    		selection = CalendarTable.ACCESS_LEVEL + ">=" + "700";
	    	
	    	String[] cols;
	    	
	    	if(App.useCalendar20())
	    		cols = new String[] {"_id", "name", CalendarTable.DISPLAY_NAME, CalendarTable.SYNC_ACCOUNT, CalendarTable.ACCESS_LEVEL, CalendarTable.SYNC_ACCOUNT_TYPE};
			else
				cols = new String[] {"_id", "name", CalendarTable.DISPLAY_NAME, CalendarTable.SYNC_ACCOUNT, CalendarTable.ACCESS_LEVEL};
	    	
	    	cursor = context.getContentResolver().query(CalendarTable.CALENDARS_URI, cols, selection, null, "_id");
	    	if(cursor != null)
	    	{
		    	for(boolean bNext = cursor.moveToFirst(); bNext; bNext = cursor.moveToNext())
		    	{
		    		long lColLongId = cursor.getLong(0);
		    		String sBufName = cursor.getString(1);
		    		String sBufDisplayName = cursor.getString(2);
		    		int iAccess =  cursor.getInt(4);
		    		
		    		sAccount = null;
		    		if(App.useCalendar20())
		    		{
		    			sType = cursor.getString(5);
		    			sAccount = cursor.getString(3);
		    		}

		    		// A missing display name falls back to "name"; the sync account (newer layout
		    		// only) then overrides "name"; the account becomes "name", or else the display
		    		// name. Example: name "Home", an empty display name and account "x" give
		    		// display "Home" and account "x"; without the newer layout the account is
		    		// "Home".
		    		if(sBufDisplayName==null || sBufDisplayName.length()==0)
		    			sBufDisplayName = sBufName;
		    		if(sAccount != null && sAccount.length() != 0)
		    			sBufName = sAccount;
		    		if(sBufName != null && sBufName.length() != 0)
		    			sAccount = sBufName;
		    		else
		    			sAccount = sBufDisplayName;
		    		
		    		AndroidAccount acc = new AndroidAccount(lColLongId, sBufDisplayName, sAccount, sType, 2);

		    		// Calendars below access level 700 are marked not writable; without
		    		// bCheckWriteAccess they are still listed.
		    		if(iAccess<700)
		    			acc.m_bWritable = false;
		    		
		    		data.add(acc);
		    	}
	    	}
	    }
	    catch(Exception ex)
	    {
	    	Log.e(TAG, "getCalendarAccounts()", ex);
	    }

	    if(cursor != null)
	    	cursor.close();

	    // Counts are read after the cursor is closed, through a separate instance, with one count
	    // query per calendar.
	    if(bLoadRecordCount)
	    {
	    	CalendarSync cs = new CalendarSync(context, null); 
	    	for(AndroidAccount acc : data)
	    	{
	    		acc.m_lRecordCount = cs.getAndroidCount(acc.m_lID);
	    	}
	    }
	    
	    return data;
	}

	/**
	 * With several configured calendars only the last purge result is returned.
	 */
	public boolean purgeAndroidCalendar()
	{
		boolean bRes = false;
		
		if(m_lCalendarIds != null)
		{
			for(long lId : m_lCalendarIds)
				bRes = purgeAndroidCalendarId(lId);
		}
		else
			bRes = purgeAndroidCalendarId(getDefaultCalendarId(mContext));
		
		return bRes;
	}
	
	/**
	 * Deletes the calendar's events one row at a time, reporting progress and checking cancel
	 * between rows. Returns true when the loop finished or was canceled, and also when no
	 * ContentResolver is held; false only when an exception escaped.
	 */
	public boolean purgeAndroidCalendarId(long lCalendarId)
    {
		Cursor cursor = null;
		boolean bReturn = false;
		
		try
        {
			Log.d(TAG, "*** Purging Calendar Events ***");
        	if(mContentResolver != null)
        	{
        		int iRecord = 0;
        		String sSelection = "calendar_id=?";
        		ArrayList<String> arraySelectionArgs = new ArrayList<String>();
        		
        		arraySelectionArgs.add(Long.toString(lCalendarId));
        		// Rows already flagged deleted are left out when the provider has that column.
        		if(isField("deleted"))
        		{
        			sSelection = sSelection +  " AND deleted=?";
            		arraySelectionArgs.add("0");
        		}
       		
				String[] saSelectionArgs = arraySelectionArgs.toArray(new String[arraySelectionArgs.size()]);
			    cursor = mContentResolver.query(CalendarTable.CONTENT_URI, new String[]{"_id", "calendar_id", "title", "dtstart", "dtend", "allDay"}, sSelection, saSelectionArgs, null);
			    
				boolean bNext = false;
				int iCntTotal = -1;
			    
	        	if(cursor != null)
	        		bNext = cursor.moveToFirst();
	        	if(bNext)
	        	{
		        	iCntTotal = cursor.getCount();
	        	}
	        	// iCntTotal stays -1 when the calendar is empty, and the log and callback show
	        	// that value.
	        	Log.d(TAG, "Purging " + iCntTotal + " records");
		        while(bNext)
		        {
					// Update callback to caller
					updateSyncCallback(14, iRecord + 1, iCntTotal);
		        	if(m_bCancel)
		        		break;
		    		
		        	checkPause();

		        	long lAndroidID = cursor.getLong(0);
		        	Uri eventUri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, Long.toString(lAndroidID));
		        	// Adds the provider's reported delete count, so iRecord counts the rows
		        	// actually removed.
		        	iRecord = iRecord + mContentResolver.delete(eventUri, null, null);
		        	bNext = cursor.moveToNext();
		        }
		        Log.d(TAG, "Purged " + iRecord + " records");
        	}
        	bReturn = true;
        }
        catch(Exception ex)
        {
        	Log.e(TAG, "purgeAndroidCalendarId failed", ex);
        }
		
		if(cursor != null)
			cursor.close();
        
        return bReturn;
    }
	
	/**
	 * purge all calendar records matching passed in account name and type.
	 * @param sAccountName
	 * @param sAccountType
	 * @return
	 */
	public boolean purgeEventsByAccount(String sAccountName, String sAccountType, DejaLink.GenericProgressCallback callback)
	{
		// Deletes by account in bulk first; any rows still matching are then read into a list and
		// deleted one by one. The result reflects only the bulk delete, and onComplete is called
		// on the callback whatever happened.
		boolean bRes = false;
		Cursor cursor = null;
		String sSelection = null;
		ArrayList<String> arraySelectionArgs = new ArrayList<String>();
		String[] columns = {"_id"};
		ArrayList<Long> idsToDelete = new ArrayList<Long>();
		
		Log.d(TAG, "purgeEventsByAccount(" + sAccountName + ", " + sAccountType + ") START");
		
		// An empty or null account name matches events of every calendar with the given account
		// type.
		if(sAccountName == null || sAccountName.length() <= 0)
		{
			sSelection = CalendarTable.SYNC_ACCOUNT_TYPE + "=?";
			arraySelectionArgs.add(sAccountType);
		}
		else
		{
			sSelection = CalendarTable.SYNC_ACCOUNT + "=? AND " + CalendarTable.SYNC_ACCOUNT_TYPE + "=?";
			arraySelectionArgs.add(sAccountName);
			arraySelectionArgs.add(sAccountType);
		}
		
		if(isField("deleted"))
		{
			sSelection = sSelection + " AND deleted=?";
			arraySelectionArgs.add("0");
		}
		
		String[] saSelectionArgs = arraySelectionArgs.toArray(new String[arraySelectionArgs.size()]);
	    
		// See if we can purge this way
		try
		{
			CalendarTable.updateUris();
	    	mContentResolver.delete(CalendarTable.CONTENT_URI, sSelection, saSelectionArgs);
	    	bRes = true;
		}
		catch(Exception ex)
		{
			Log.e(TAG, "purgeEventsByAccount()", ex);
		}
    		
		// Find all records that need to be manually deleted 
		try
		{
			// Runs even after a successful bulk delete and catches any rows that call left behind.
			cursor = mContentResolver.query(CalendarTable.CONTENT_URI, columns, sSelection, saSelectionArgs, null);
	    	if(cursor != null)
		    {
	    		Log.d(TAG, "purgeEventsByAccount() purging " + cursor.getCount() + " records");

	    		boolean moreRecords = cursor.moveToFirst();
	    		while(moreRecords)
				{
	    			idsToDelete.add(cursor.getLong(0));
	    			moreRecords = cursor.moveToNext();
				}
		        
		        // Don't hold a cursor while we delete records
		        cursor.close();
		        cursor = null;
			}
		
	    	// Delete one record at a time
			int iCnt = idsToDelete.size();
			for(int iIndex=0; iIndex<iCnt; iIndex++)
	    	{
				long id = idsToDelete.get(iIndex);
	    			
				Uri eventUri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, Long.toString(id));
	        	mContentResolver.delete(eventUri, null, null);
	        	
	        	// Progress is the percentage done before the current row: with 4 rows it reports
	        	// 0, 25, 50 and 75. Returning false from onProgress stops the remaining deletes.
	        	if(callback != null)
	        		if(callback.onProgress(null, iIndex*100/iCnt, 0, 0) == false)
	        			break;
	    	}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "purgeEventsByAccount() (2)", ex);
		}
	    
	    if(cursor != null)
			cursor.close();
	    
	    if(callback != null)
    		callback.onComplete();
	    
	    Log.d(TAG, "purgeEventsByAccount() END");
		return bRes;
	}

	/**
	 * Removes every event in the provider, across all calendars. The row-by-row fallback only runs
	 * when the bulk delete throws.
	 */
	public void debugPurgeAllRecords()
	{
		Cursor cursor = null;
		String[] columns = {"_id"};

		try
		{
			mContentResolver.delete(CalendarTable.CONTENT_URI, null, null);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "debugPurgeAllRecords()", ex);

			// Bulk delete failed, delete one record at a time
			try
			{
				cursor = mContentResolver.query(CalendarTable.CONTENT_URI, columns, null, null, null);
		    	if(cursor != null)
			    {
		    		Log.d(TAG, "debugPurgeAllRecords() purging " + cursor.getCount() + " records");
		    		int iCnt = 0;
		    		
		    		boolean moreRecords = cursor.moveToFirst();
		    		while(moreRecords)
					{
		    			iCnt++;
		    			Log.d(TAG, "Purging record " + iCnt);
			        	long index = cursor.getLong(0);
			        	Uri eventUri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, Long.toString(index));
			        	mContentResolver.delete(eventUri, null, null);

			        	moreRecords = cursor.moveToNext();
					}
			        
			        cursor.close();
			        cursor = null;
				}
			}
			catch(Exception ex2)
			{
				Log.e(TAG, "debugPurgeAllRecords() (2)", ex2);
			}
		}
	    
	    if(cursor != null)
			cursor.close();
	}
		
	
	public long addEventsToAndroidCalendar(long lCalendarId, int iCategory)
	{
		// CL ids already pushed in the first pass, so the passed-in id list does not push them a
		// second time.
		Hashtable<Long, Boolean>hashProcessed = new Hashtable<Long, Boolean>(); 
		
		long lMin = -1;
		Cursor cursor = null;
		// Stays -1 until a record is read, so progress and logs show a total of -1 for an empty
		// result.
		m_totalCnt = -1;
		m_itemCnt = 0;
		m_iAdded = 0;
		m_iUpdated = 0;
		m_iFailed = 0;

		try
		{
			if(mCalendarTableHaskMap == null)
				loadCalendarHashTable();
			
			// Two marks select the records: the last CL modified time pushed, and the wall-clock
			// time of the last completed push.
			long lLastPcSync_Pre = App.DB.getPrefLong("lastSync_PcTime_PreProcessedEvents", -1);
			long lLastInternalMod = App.DB.getPrefLong("lastSyncToAndroidEvents", 0);

			// An empty default calendar resets the second mark to 0 so that every CL event is
			// selected again; a failed count (-1) does not.
			long lEventsInAndroid = getAndroidCount();
			Log.d(TAG, "Records in native: "+ lEventsInAndroid);
			if (lEventsInAndroid == 0)
			{
				Log.d(TAG, "No records detected in native, performing reread of DJO");
				lLastInternalMod = 0;
			}
			Log.d(TAG, "Retrieved calendar records modified since " + lLastPcSync_Pre + " (LastSyncToAndroid=" + lLastInternalMod + ")");
			cursor = App.DB.getEvents(lLastPcSync_Pre, lLastInternalMod, m_bSyncPrivate, true);

			boolean bNext = false;

			if(cursor != null)
				bNext = cursor.moveToFirst();
			if(bNext)
				m_totalCnt = cursor.getCount();

			if(m_totalCnt > 0)
				Log.d(TAG, "addEventsToAndroidCalendar() - processing " + m_totalCnt + " records");
			else
				Log.d(TAG, "addEventsToAndroidCalendar() - no added/changed records");

			long lPcUnsyncedMax = 0;

			while(bNext)
			{
				// Update callback to caller
				updateSyncCallback(11, ++m_itemCnt, m_totalCnt);
				if(m_bCancel)
					break;

				// Pause to help facilitate testing an interruption to the conduit mid-run
				checkPause();

				long lRecordID = cursor.getLong(0);
				// Column 15 holds the native event id the CL record is linked to, and is passed on
				// as the Android id.
				long lDjoID = cursor.getLong(15);

				syncRecordToAndroidDB(lRecordID, lDjoID);
				
				hashProcessed.put(lRecordID, true);
				
				// Column 7 is the CL modified time; the largest one seen is returned as the new
				// push mark.
				long lPcModified = cursor.getLong(7);
				if(lPcModified > lPcUnsyncedMax)
					lPcUnsyncedMax = lPcModified;

				bNext = cursor.moveToNext();
			}
			
			if(cursor != null)
			{
				cursor.close();
				cursor = null;
			}

			// The id list is processed after the modified records. Ids already handled above are
			// skipped but still counted in the progress.
			if(m_arraySyncAutoIds != null)
			{
				m_itemCnt = 0;
				m_totalCnt = m_arraySyncAutoIds.size();
				
				Log.d(TAG, "addEventsToAndroidCalendar() processing passed in id list: " + m_totalCnt + " records");

				int iCnt = m_arraySyncAutoIds.size();
				for(int i=0; i<iCnt; i++)
				{
					// Update callback to caller
					updateSyncCallback(11, ++m_itemCnt, m_totalCnt);
					if(m_bCancel)
						break;
					
					checkPause();
				
					long lRecordId = m_arraySyncAutoIds.get(i);
					
					// Only process if we have not already processed this above
					if(hashProcessed.containsKey(lRecordId) == false)
					{
						// An id with no CL row is skipped without counting a failure.
						cursor = App.DB.getEvent(lRecordId);
						if(cursor != null)
						{
							if(cursor.moveToFirst())
							{
								syncRecordToAndroidDB(cursor.getLong(0), cursor.getLong(15));

								long lPcModified = cursor.getLong(7);
								if(lPcModified > lPcUnsyncedMax)
									lPcUnsyncedMax = lPcModified;
							}
							
							cursor.close();
							cursor = null;
						}
					}
				}
			}
			
			// Runs after both passes, so every recurring event pushed here is in
			// m_arraySyncedRecurrings and has its native id stored.
			processDeleteExceptions();
			
			// Saved only when the push got this far without an exception; the next run uses it as
			// the second mark.
			App.setPrefLong("lastSyncToAndroidEvents", System.currentTimeMillis());
			
			lMin = lPcUnsyncedMax;
		}
		catch(Exception ex)
		{
			Log.e(TAG, "addEventsToAndroidCalendar failed", ex);
			// -1 tells sync that the push failed, so sync leaves the first mark unchanged.
			lMin = -1;
		}
		
		if(cursor != null)
			cursor.close();

		Log.d(TAG, "addEventsToAndroidCalendar() " + m_itemCnt + " read, " + m_iAdded + " added, " + m_iUpdated + " updated");
		if(m_iFailed > 0)
			Log.d(TAG, "addEventsToAndroidCalendar() " + m_iFailed + " failed");
		
		return lMin;
	}

	/**
	 * Deletes every reminder of the event before inserting one with the alert method, so repeated
	 * pushes leave at most one reminder. Errors are logged and ignored.
	 */
	public void addReminderToEvent(long lEventId, long lMinutes)
	{
		try
		{
			// make sure we only add one reminder.
			String sWhereString = "event_id=?";
			String[] sIdArray = { Long.toString(lEventId)};
			mContentResolver.delete(CalendarTable.REMINDERS_URI, sWhereString, sIdArray);
			
			ContentValues cv = new ContentValues();
	
			cv.put("event_id", lEventId);
			cv.put("minutes", lMinutes);
			cv.put("method", CalendarTable.METHOD_ALERT);

			mContentResolver.insert(CalendarTable.REMINDERS_URI, cv);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "addReminderToEvent failed", ex);
		}
	}

	/**
	 * Delete records in Android which were deleted in CL
	 * @return
	 */
	public boolean processCL_DeletedEvents()
	{
		// Removes the Android copies of CL records returned by getEvents(null, null, kDeletedEvents_getEventsOption). Rows with
		// an Android id of 0 in column 15 have no copy and are skipped.
		boolean bRet = false;
    	Cursor cursor = null;
    	// Stays -1 when nothing was deleted in CL; the callback then gets -1 as the total.
    	int iTotalCount = -1;
		int iCntRemoved = 0;

		try
    	{
    		Log.d(TAG, "processCL_DeletedEvents()");
    		
    		cursor = App.DB.getEvents(null, null, ClSqlDatabase.kDeletedEvents_getEventsOption);
    		
        	boolean bNext = (cursor != null && cursor.moveToFirst());
        	if(bNext)
        	{
        		iTotalCount = cursor.getCount();
        		Log.d(TAG, "Delete events: " + Integer.toString(iTotalCount)); 
    		}
        	
        	while(bNext)
    		{
        		updateSyncCallback(13, iCntRemoved + 1, iTotalCount);
        		if(m_bCancel)
        			break;

        		checkPause();
				long lAndroidId = cursor.getLong(15);

            	// Progress uses the count of rows removed, so skipped rows and rows the provider
            	// could not find do not advance it.
            	if(lAndroidId > 0)
    			{ 
	        		Uri eventUri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, Long.toString(lAndroidId));
	        		iCntRemoved = iCntRemoved + mContentResolver.delete(eventUri, null, null);
    			}

	    		bNext = cursor.moveToNext();
    		}
    		// Also true after a cancel; only an exception makes the result false.
    		bRet = true;
    	}
    	catch(Exception ex)
    	{
    		Log.e(TAG, "processCL_DeletedEvents failed", ex);
    	}

    	if(cursor != null)
			cursor.close();
    	
    	Log.d(TAG, "processCL_DeletedEvents() " + iCntRemoved + " deleted");

    	return bRet;
	}

	/**
	 * Deletes one native event by id; errors are logged and ignored.
	 */
	public void deleteRecord(long id)
	{
		Uri uriSingle = Uri.withAppendedPath(CalendarTable.CONTENT_URI, Long.toString(id));
		try
		{
    		mContentResolver.delete(uriSingle, null, null);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "deleteRecord()", ex);
		}
	}
	
	/**
	 * Reads each event of one native calendar into CL. It looks up the event's CL row by native
	 * id, converts the event with nativeEventToContentValues, links an unlinked event to a CL
	 * event in the same slot, and then updates or adds the CL row. A CRC stored in the CL
	 * "version" column lets unchanged events be skipped.
	 */
	public void processAndroidEvents(long lCalendarId, boolean bQuickCheck)
	{
		long lTime = System.currentTimeMillis();
    	long lAlarm = 0;
    	long lDjoVersion = 0;
    	long lDJOBusyFlag = 0;
    	String[] saSelectionArgs = null;
        String sSelection = null;
        int iAddCount = 0;
        int iUpdateCount = 0;
        int iFailedCount = 0;
        int iCount = 0;
        String sSubject = null;
        Cursor cursor = null;
    	
		final String[] DatebookCols = new String[]
				 {"_id", "version", "busyStatus"};

    	try
    	{
    		Log.d(TAG, "processAndroidEvents(" + lCalendarId + ", " + bQuickCheck + ")");
    		// Cleared first so that in export mode without category accounts it stays null and
    		// every event passes the filter below.
    		m_hashAndroidIdToCLId = null;

    		// Both builders also refill the rule, exception-date and start-time maps that
    		// nativeEventToContentValues reads.
    		if(m_bSyncUsingCategories || m_bSyncAllAndroidToPC == false)
    			buildAndroidIdToCLIdMap();
    		else
    			buildAndroidIdToRRuleMap();
    			
			ArrayList<String> arraySelectionArgs = new ArrayList<String>();
    		sSelection = "calendar_id=?";
    		arraySelectionArgs.add(Long.toString(lCalendarId));
    		
    		// eventStatus EVENTSTATUS_DELETED rows are canceled instances, such as those processDeleteExceptions
    		// inserts. They are kept out of CL.
    		if(isField("eventStatus"))
    		{
    			// Rows with a null eventStatus are kept explicitly, since a plain != comparison
    			// with NULL would exclude them in SQL.
    			sSelection = sSelection + " AND (eventStatus IS NULL OR eventStatus!=?)";
    			arraySelectionArgs.add(Long.toString(CalendarTable.EVENTSTATUS_DELETED));
    		}

    		if(isField("deleted"))
    		{
    			sSelection = sSelection + " AND (deleted=?)";
    			arraySelectionArgs.add("0");
    		}
    		
    		saSelectionArgs = arraySelectionArgs.toArray(new String[arraySelectionArgs.size()]);
    		
	    	cursor = mContentResolver.query(CalendarTable.CONTENT_URI, CalendarTable.sTableColStrArray, sSelection, saSelectionArgs, null);
    		
	    	boolean bNext = false;
    		int iCntTotal = -1;
    		
	    	if(cursor != null)
	    		bNext = cursor.moveToFirst();
	    	if(bNext)
	    		iCntTotal = cursor.getCount();
				
	    	Log.d(TAG, "processAndroidEvents(" + lCalendarId + ") - processing " + iCntTotal + " records");

	    	while(bNext)
	        {
				iCount++;

	    		// Update callback to caller
				updateSyncCallback(12, iCount, iCntTotal);
	        	if(m_bCancel)
	        		break;
	        	
	    		// print message every 100 iterations
    			if(iCount % 100 == 0)
    				Log.d(TAG, "On record " + iCount + " of " + iCntTotal);

    			checkPause();
	    		
	        	long lAndroidID = cursor.getLong(0);
	        	// Re-read from the row; it equals the requested id because of the selection.
	        	lCalendarId = cursor.getLong(1);
	        	long lDjoID = 0;
	        	lDjoVersion = 0;
	        	lDJOBusyFlag = 0;
	        	boolean bInDJO = true;
	        	
	        	// Gives the CL id, the CRC stored in "version" and the CL busy status for this
	        	// native event; all three stay 0 when the event is not linked.
	        	Cursor djocursor = App.DB.getEventCursorFromAndroidId(lAndroidID, DatebookCols);
	        	if(djocursor != null)
	        	{
	    			if(djocursor.moveToFirst())
	    			{
	    				lDjoID = djocursor.getLong(0);
	    				lDjoVersion = djocursor.getLong(1);
	    				lDJOBusyFlag = djocursor.getLong(2);
	    			}
	    			djocursor.close();
	            }
	        	
	        	// bInDJO turns false only when the map exists and lacks this native id. Example:
	        	// native event 57 in calendar 9, where 9 has no category and 57 is not linked, is
	        	// ignored.
	        	if(m_hashAndroidIdToCLId != null)
	        		if(m_hashAndroidIdToCLId.get(lAndroidID) == null)
	        			bInDJO = false;
	        	
        		// Events from calendars without a category are still read when they are already
        		// linked to CL.
        		if(isAndroidCalendarSyncable(lCalendarId) || bInDJO)
        		{
					// Fill android record into cv
					ContentValues cv = nativeEventToContentValues(cursor, lCalendarId, lAndroidID, lDjoID);
	        		
					// droidAlarm is only present when alarm syncing is on; its minutes become the
					// CL alarm.
					if(cv.containsKey("droidAlarm"))
					{
						lAlarm = cv.getAsInteger("droidAlarm");
						cv.put("alarmMins", lAlarm);
					}
					cv.put("modifiedHH", System.currentTimeMillis()); 

					// look for matching timeslot in CL
					if(lDjoID == 0)
					{	
						// An unlinked event that matches an existing CL event is linked to the
						// first match instead of being added again.
						long[] lDupIds = App.DB.findDuplicateEvents(cv);
						if(lDupIds != null && lDupIds.length > 0)
						{
							lDjoID = lDupIds[0];
							Log.d(TAG, "foundDuplicateEvents() found match (" + lDjoID + ")");
						}
					}

					if(cv.containsKey("subject"))
						sSubject = cv.getAsString("subject");
					
					// CRC of the converted values, compared with the stored version to tell
					// whether the native copy changed since the last sync. It is taken before
					// busyStatus may be removed below.
					long lCRC = ClSqlDatabase.calculateCRC(cv);
					
					// if DJO timeslot is marked Busy or Out of office, we don't modify its busy status
					if (lDJOBusyFlag == 3 || lDJOBusyFlag == 4)
					{
						if (cv.containsKey("busyStatus"))
							cv.remove("busyStatus");
					}

					if(lDjoID > 0)
					{ // timeslot found - update
		        		// Both tests must report a change. Before the update, the instance dates
		        		// are zeroed and deleteInternalEvent_Master is called for the CL id.
		        		// Example: a stored version equal to the new CRC skips the update even if
		        		// other CL fields differ.
		        		if(lDjoVersion != lCRC && App.DB.isEventChanged(cv, lDjoID))
		                 {
		        				cv.put("lastInstanceDate", 0);
		        				cv.put("firstInstanceDate", 0);
		        				App.DB.deleteInternalEvent_Master(lDjoID);
		        				
		        				// Store CRC so we know whether we changed in native side
		        				cv.put("version", lCRC);
								cv.put("modifiedHH", lTime); 

								// The update goes through the CL provider URI for this CL id; 0
								// rows updated counts as a failure.
								Uri android = ContentUris.withAppendedId(CL_Tables.Events.CONTENT_URI, lDjoID);
		        				int iResult = App.DB.update(android, cv, null, null);
		        				if(iResult <= 0)
		        					iFailedCount++;
		        				else
		        					iUpdateCount++;
		        				Log.d(TAG, "Update CL event: " + sSubject + " (AndroidId: " + lAndroidID + ")");
		                 }
		                 else
		                 {    	                		
		                		Log.d(TAG, "Event not modified in native: " + sSubject + " (AndroidId: " + lAndroidID + ")");
		                 }
					}
					else
					{ // add event  
		        		if(m_bSyncAlarms)
		        			cv.put("alarmMins", lAlarm);
		        		
		        		// Store CRC so we know whether we changed in native side
						cv.put("version", lCRC);
						cv.put("modifiedHH", lTime); 

						lDjoID = App.DB.insert(CL_Tables.Events.CONTENT_URI, cv);
						if(lDjoID > 0)
							iAddCount++;
						else
							iFailedCount++;
		                Log.d(TAG, "Add CL event: " + sSubject + " (AndroidId: " + lAndroidID + ")");
					}
			   	
					// remember that we have seen this record (it's not missing)
					if(m_hashSyncedIds != null)
						m_hashSyncedIds.put(lDjoID, true);
        		}
	    		
        		bNext = cursor.moveToNext();
	        }
        }
        catch(Exception ex)
        {
        	Log.e(TAG, "processAndroidEvents failed", ex);
        	// The read is incomplete, so the delete pass must not run
        	m_hashSyncedIds = null;
        }
        
		if(cursor != null)
		{
			cursor.close();
			cursor = null;
		}
        
        Log.d(TAG, "processAndroidEvents() " + iCount + " read, " + iAddCount + " added, " + iUpdateCount + " updated, 0 deleted");
        if(iFailedCount > 0)
        	Log.d(TAG, "processAndroidEvents() " + iFailedCount + " failed");
	}
	
	/**
	 * Returns the minutes of the first reminder row the provider returns, or 0 when there is none
	 * or the query fails, so an at-time reminder and no reminder both give 0.
	 */
	public long getFirstReminderMinutes(long lAndroidId)
	{
		long lMinutes = 0;
    	Cursor cursor = null;

		try
        {
			String sSelection = "event_id=" + Long.toString(lAndroidId);
	    	cursor = mContentResolver.query(CalendarTable.REMINDERS_URI, new String[]{"_id", "event_id", "minutes", "method" }, sSelection, null, null);
	    	if(cursor != null)
	    	{
	    		if(cursor.moveToFirst())
	    		{
	    			lMinutes = cursor.getLong(2);
	    		}
	    	}
        }
        catch(Exception ex)
        {
        	Log.e(TAG, "getFirstReminderMinutes failed", ex);
        }
		
		if(cursor != null)
			cursor.close();
		return lMinutes;
	}

	/**
	 * Makes sure each category read from App.DB has a native calendar under the app account,
	 * creating missing ones, then resolves or creates "CL Unfiled" as the unfiled target. Returns
	 * the number of category rows read.
	 */
	public long verifyAndroidCalendars()
	{
		int iCount = 0;
		Cursor cursor = null;
		
		try
		{
			String sAppMainAcconutName = mContext.getString(R.string.app_name);
			String sAccountType = AccountHelper.getAccountType(mContext);
			
			if(mCalendarTableHaskMap == null)
				loadCalendarHashTable();
			
			cursor = App.DB.getCategoryCursor(2, null);
			if(cursor != null)
			{	
				boolean bNext = cursor.moveToFirst();
				int iTotal = 0;
				if(bNext)
					iTotal = cursor.getCount();
				
				while(bNext)
				{
					iCount++;
			        
					// Update callback to caller
					updateSyncCallback(11, iCount, iTotal);
				   
					String sCategory = cursor.getString(1);
					if(sCategory != null)
					{
						Integer val = null;
						if(mCalendarTableHaskMap == null)
							loadCalendarHashTable();
						
						val = mCalendarTableHaskMap.get(sCategory);
						// A missing or non-positive id counts as no calendar, so one is created.
						if(val==null || val.longValue() <= 0)
						{
							Uri android = createAndroidCalendar(mContext, sCategory, sAppMainAcconutName, sAccountType);
							Log.d(TAG, "Create " + android);
							
							if(android != null)
							{
								// The new calendar id is the last segment of the returned URI. A
								// non-numeric segment throws, and the catch below ends the whole
								// pass.
								String sToGet = android.getLastPathSegment();
								if(sToGet != null)
								{
									val = Integer.valueOf(sToGet);
									mCalendarTableHaskMap.put(sCategory, val);
								}
							}
						}
					}
					
					bNext = cursor.moveToNext();
				}
			}
			
			// If unfiled calendar doesn't exist in map we try creating it
			Integer unfilledVal = mCalendarTableHaskMap.get("CL Unfiled");
			// Found by display name in the map; when creation fails the previous unfiled id stays.
			if(unfilledVal != null)
				mUnfiledAndroidCalendarId = unfilledVal.longValue();
			else
			{
				Uri android = createAndroidCalendar(mContext, "CL Unfiled", sAppMainAcconutName, sAccountType);
				Log.d(TAG, "Create Unfiled calendar " + android);
				
				if(android != null)
				{
					String sToGet = android.getLastPathSegment();
					if(sToGet != null)
					{
						Integer val = Integer.valueOf(sToGet);
						mCalendarTableHaskMap.put("CL Unfiled", val);
						mUnfiledAndroidCalendarId = val.longValue();
					}
				}
			}

		}
		catch(Exception ex)
		{
			Log.e(TAG, "verifyAndroidCalendars failed", ex);
		}
		
		if(cursor != null)
			cursor.close();

		return iCount;
	}
	
	/**
	 * Queries the legacy calendar authority with "update=1" and closes the result without reading
	 * it; failures are only logged.
	 */
	public static void refreshCalendars(Context context)
    {
		ContentResolver cr = context.getContentResolver();
    	Cursor cursor = null;

    	try
    	{
    		Uri uri = Uri.parse("content://calendar/calendars?update=1");
    		cursor = cr.query(uri, new String[]{"_id"}, null, null, null);
    	}
    	catch(Exception ex)
    	{
    		Log.e(TAG, "refreshCalendars failed", ex);
    	}
    	
    	if(cursor != null)
    		cursor.close();
    }
	
	/**
	 * Returns the _id of the first calendar whose sync account matches, or -1 when none matches,
	 * unlike getCalendarId, which returns 0.
	 */
	public static long getAndroidCalendarId(Context context, String sAccountName)
    {
    	long lId = -1;
    	Cursor cursor = null;
    	try
    	{
    		ContentResolver cr = context.getContentResolver();
    	
    		String sSelection = CalendarTable.SYNC_ACCOUNT + "=?";
    		String[] saSelectionArgs = {String.valueOf(sAccountName)};
    		
    		cursor = cr.query(CalendarTable.CALENDARS_URI, new String[]{"_id"}, sSelection, saSelectionArgs, null);
    		if(cursor != null)
    			if(cursor.moveToFirst())
    				lId = cursor.getLong(0);
    	}
    	catch(Exception ex)
    	{
    		Log.e(TAG, "getAndroidCalendarId failed", ex);
    	}
    	
    	if(cursor != null)
    		cursor.close();
    	
    	return lId;
    }

	/**
	 * Rebuilds the map from scratch, keyed by display name; when two calendars share a display
	 * name the later row wins. On failure the map is left empty rather than null, so lazy callers
	 * do not reload it. The return value is always 0.
	 */
	private int loadCalendarHashTable()
	{
		Cursor cursor = null;
		
		try
		{
			mCalendarTableHaskMap = new HashMap<String, Integer>();
			String sSelection = CalendarTable.SYNC_ACCOUNT + "=?";
			String[] saSelectionArgs = {String.valueOf(App.sDejaLink.mAccountStr)};
			cursor = mContentResolver.query(CalendarTable.CALENDARS_URI, new String[]{"_id", CalendarTable.DISPLAY_NAME, CalendarTable.SYNC_ACCOUNT, "name" }, sSelection, saSelectionArgs, null);
		
			if(cursor != null)
			{	
				boolean bNext = cursor.moveToFirst();
				while(bNext)
				{
					long lContactsTableId = cursor.getLong(0);
					String sContactName = cursor.getString(1);
					if(sContactName != null)
					{
						// The _id is narrowed to int for storage.
						Integer val = (int)lContactsTableId;
						mCalendarTableHaskMap.put(sContactName, val);
					}
					bNext = cursor.moveToNext();
				}
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "getAndroidCalendarId failed", ex);
		}
		
		if(cursor != null)
			cursor.close();
		return 0;
	}
	
	/**
	 * Inserts a writable, visible calendar named sName. Owner and account columns are added when
	 * App.useContact20() is true, and HTC-specific columns otherwise when that layout is in use.
	 * Returns the new calendar URI, or null after logging the values and showing an error dialog.
	 */
	public static Uri createAndroidCalendar(Context context, String sName, String sOwner, String sAccountType)
    {
    	Uri uri = null;
    	ContentValues cv = null;
    	boolean bHTC_Sense = App.useHTC_Sense();
    	boolean bAndroid20 = App.useContact20();

    	try
    	{
	    	TimeZone tz = TimeZone.getDefault();
	    	// Fallback zone, used only when no default zone is available.
	    	String sTz = "America/Los_Angeles";
	    	if(tz != null)
	    		sTz = tz.getID(); 
	    	
        	ContentResolver cr = context.getContentResolver();
        	
        	cv = new ContentValues();
	    	cv.put("name", sName);
	    	cv.put(CalendarTable.DISPLAY_NAME, sName);
	    	cv.put(CalendarTable.COLOR, -24069085);
	    	cv.put(CalendarTable.ACCESS_LEVEL, 700);
	    	cv.put(CalendarTable.TIMEZONE, sTz);
	    	cv.put("selected", 1);
	    	cv.put("sync_events", 1);

	    	if(bAndroid20)
    		{
    			cv.put("hidden", 0);
    			cv.put("url", "content://com.zaldanix.clusbsync/"+sName);
    			cv.put("ownerAccount", sOwner);
    			cv.put(CalendarTable.SYNC_ACCOUNT, sOwner);
    			cv.put(CalendarTable.SYNC_ACCOUNT_TYPE, sAccountType);
    		}
	    	else if(bHTC_Sense)
	    	{
		    	cv.put("hide_declined", 0);
		    	cv.put("reminder_type", 1); //0 = All, 1 = 1st only, 2 = none
		    	cv.put("reminder_duration", 15); //  (15 min)
		    	cv.put("alerts_vibrate", 1);
		    	cv.put("sync_source", 2);
	    	}
	    	
	    	uri = cr.insert(CalendarTable.CALENDARS_URI, cv);
	    	Log.d(TAG, "Create Android calendar: " + uri.toString());
	    	
	    	// Values are logged at debug level 50 and above, and on every failure.
	    	if(App.sDejaLink.mDubugLevel >= 50)
	    		logContentValues(cv);
    	}
    	catch(Exception ex)
    	{
    		Log.e(TAG, "createCalendar_CL failed", ex);
    		logContentValues(cv);
    		displayExcpetionAlert(context, ex);
    	}
    	
    	return uri;
    }
	
	/**
	 * Shows the exception text in a dialog whose button only closes it; the context must be one
	 * that can show dialogs.
	 */
	public static void displayExcpetionAlert(Context context, Exception ex)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		String sMsg = ex.toString();
		builder.setTitle(R.string.Error);
		builder.setMessage(sMsg);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
			}
		});
		builder.show();
	}
	
	/**
	 * Looks up the string resource and shows it with the app name as the title.
	 */
	public static void showAlert(Context context, int iStringID)
	{
		String sMsg = context.getString(iStringID);
		showAlert(context, sMsg);
	}
	
	public static void showAlert(Context context, String sMsg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(R.string.app_name);
		builder.setMessage(sMsg);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
			}
		});
		builder.show();
	}
	
	/**
	 * Logs each entry as "key: value", skipping nulls and empty strings. Returns false for a null
	 * or empty set of values.
	 */
	private static boolean logContentValues(ContentValues cv)
	{
		if(cv == null || cv.size() == 0)
			return false;
		Set<Map.Entry<String, Object>> vals = cv.valueSet();
		if(vals != null)
		{
			Iterator<Map.Entry<String, Object>> i = vals.iterator();

			Map.Entry<String, Object> ent = i.next();
			String attrName;
			while(ent != null)
			{
				boolean bSkip = false;
				
				String valBuffer = null;
				Object val = ent.getValue();
				attrName = ent.getKey();
				if(val != null)
				{
					if(val.getClass().equals(String.class))
					{
						valBuffer = (String)val;
						if(valBuffer.equals(""))
							bSkip = true;
					}
				}
				if(val != null)
					valBuffer = val.toString();
				else
					bSkip = true;
			
				if(bSkip == false)
					Log.d(TAG, attrName + ": " + valBuffer);
				
				if(i.hasNext())
					ent = i.next();
				else
					ent = null;
			}
		}
		return true;
	}

	/**
	 * Counts the events of the calendar getDefaultCalendarId picks now, which can differ from the
	 * stored "calendarId" preference.
	 */
	public long getAndroidCount()
	{
		long lDefaultCalendarId = getDefaultCalendarId(mContext);
		return getAndroidCount(lDefaultCalendarId);
	}

	/**
	 * A calendar id of 0 counts every event in the provider, deleted-flagged rows included;
	 * otherwise only rows not flagged deleted are counted. Returns -1 when the query fails or
	 * yields no cursor.
	 */
	public long getAndroidCount(long calendarId)
	{
		long iCount = -1;
    	Cursor cursor = null;
    	String selection = null;
    	ArrayList<String> arraySelectionArgs = new ArrayList<String>();
    	String[] saSelectionArgs = null;
				
		try
		{
			if(calendarId != 0)
			{
				selection = "calendar_id=?";
				arraySelectionArgs.add(Long.toString(calendarId));
			
	    		if(isField("deleted"))
	    		{
	    			selection = selection + " AND deleted=?";
	    			arraySelectionArgs.add("0");
	    		}
	    		
	    		saSelectionArgs = arraySelectionArgs.toArray(new String[arraySelectionArgs.size()]);
			}

			cursor = mContentResolver.query(CalendarTable.CONTENT_URI, new String[]{"_id"}, selection, saSelectionArgs, null);
			if(cursor != null)
			{
				iCount = cursor.getCount();
				cursor.close();
				cursor = null;
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "getAndroidCount()", ex);
		}
		
		if(cursor != null)
			cursor.close();
    	
		return iCount;
    }

	/**
	 * Reads only whether any category has a calendar account; the other preferences are read in
	 * initialize.
	 */
	private void loadSettings()
	{
		m_bSyncUsingCategories = isAnyCategoryAccountSet();
	}

	/**
	 * called after loadSettings(), depends on m_bSyncUsingCategories set there
	 */
	private void buildCategoryToAccountMap()
	{
		// Used in place of a category's calendar id of 0, and as the calendar for the default
		// category.
		long lCalendarId = 0;
		
		if(App.DB != null)
			lCalendarId = App.DB.getPrefLong("calendarId", 0);

		m_bSyncAllCategories = false;
		
		m_hashCategoryToAccount = new Hashtable<String, ContactsSync.ClxAccount>();
		m_hashAccountIdToCategory = new Hashtable<Long, String>();
		Cursor cursor = null;
		
		// setup categories to account mapping
		cursor = App.DB.getCategoryCursor(0, null, true);
		if(cursor != null)
		{
			boolean bNext = cursor.moveToFirst();
			while(bNext)
			{
				ContactsSync.ClxAccount acc = new ContactsSync.ClxAccount();
				// Column 1 is the category name, column 5 its special code and column 9 its
				// calendar id.
				long lCalendarIdBuffer = cursor.getLong(9);
				String sCategory = cursor.getString(1);
				int iSpecialCode = cursor.getInt(5);

				if(lCalendarIdBuffer==0)
					lCalendarIdBuffer = lCalendarId;
					
				// Both fields hold the calendar id as text, and syncRecordToAndroidDB parses
				// sAccountType back into a number. Example: category "Work" with id 0 and a stored
				// calendarId of 5 maps "WORK" to an account holding "5", and calendar 5 back to
				// "WORK".
				acc.sAccountName = Long.toString(lCalendarIdBuffer);
				acc.sAccountType = Long.toString(lCalendarIdBuffer);

				// 100 = sync to default, 90 = don't sync
				if(iSpecialCode == 100)
					sCategory = "";
				if(iSpecialCode == 90)
					sCategory = null;
				
				if(sCategory != null)
				{
					String sUpperCategory = sCategory.toUpperCase(); 
					
					// Keys are upper-cased so lookups ignore case. When two categories share a
					// calendar, the later one wins in m_hashAccountIdToCategory.
					m_hashCategoryToAccount.put(sUpperCategory, acc);
					m_hashAccountIdToCategory.put(lCalendarIdBuffer, sUpperCategory);
				}
							
				bNext = cursor.moveToNext();
			}
		}

		if(cursor != null)
		{
			cursor.close();
			cursor = null;
		}
		// If a default-category row exists with an id of 0 or more, the stored calendar is mapped
		// to the empty category, so its events become syncable even when that row's own id points
		// elsewhere.
		cursor = App.DB.getCategoryBySpecialCode(100);
		if(cursor != null)
		{
			boolean bNext = cursor.moveToFirst();
			if(bNext)
			{
				long lAccountId = cursor.getLong(9);
				if(lAccountId >= 0)
					m_hashAccountIdToCategory.put(Long.valueOf(lCalendarId), "");
			}
		}
		if(cursor != null)
			cursor.close();
		
		// With no category accounts and sync-all requested, every category counts as syncable.
		if(m_bSyncUsingCategories == false && m_bSyncAllPCToAndroid)
			m_bSyncAllCategories = true;
	}
	
	private boolean isCategorySyncable(String sCategory)
	{
		// Splits the ";" list and returns true as soon as one category resolves to an enabled
		// account. Because getAccountByCategory falls back to the default entry, an enabled
		// default makes every record syncable.
		if(m_bSyncAllCategories)
			return true;
		
		// Get a list of categories
		String[] saCategories = CL_Tables.listToArray(sCategory, ";");
		if(saCategories != null)
		{
			for(String sBuffer : saCategories)
			{
				ContactsSync.ClxAccount acc = getAccountByCategory(sBuffer);
				if(acc != null)
					return true;
			}
		}
		else
		{
			// Try the default category
			ContactsSync.ClxAccount acc = getAccountByCategory("");
			if(acc != null)
				return true;
		}
			
		return false;
	}
	
	/**
	 * Example: with "HOME" unmapped and "" mapped to calendar 5, "home" resolves to calendar 5; a
	 * category mapped with type -1 gives null even when a default exists.
	 */
	private ContactsSync.ClxAccount getAccountByCategory(String sCategory)
	{
		ContactsSync.ClxAccount acc = null;
		
		if(sCategory == null)
			sCategory = "";
		
		String sUpperCategory = sCategory.toUpperCase(); 
		acc = m_hashCategoryToAccount.get(sUpperCategory);
		if(acc == null)
			acc = m_hashCategoryToAccount.get("");
		
		// -1 means syncing is disabled for the account
		if(acc != null)
			if(Integer.toString(-1).equalsIgnoreCase(acc.sAccountType))
				acc = null;
		
		return acc;
	}
	
	/**
	 * True when the calendar has a category entry; false before the map is built.
	 */
	private boolean isAndroidCalendarSyncable(long lCalendarId)
	{
		if(m_hashAccountIdToCategory != null)
			if(m_hashAccountIdToCategory.containsKey(lCalendarId))
				return true;
		return false;
	}

	/**
	 * Null for calendars without a category and before initialize.
	 */
	private String getCategoryForAndroidCalendar(long lAndroidCalendarId)
	{
		if(m_hashAccountIdToCategory != null)
			return m_hashAccountIdToCategory.get(lAndroidCalendarId);
		return null;
	}
	
	/**
	 * Rebuilds the id maps and the rule, exception-date and start-time maps in one pass over
	 * App.DB.getEventIds. It reads column 0 as the CL id, 1 as the native id, 7 as the rule, 9 as
	 * the exception dates and 10 as the start. CL rows without a native id are left out.
	 */
	private void buildAndroidIdToCLIdMap()
	{
		m_hashAndroidIdToCLId = new Hashtable<Long, Long>();
		m_hashCLIdToAndroidId = new Hashtable<Long, Long>();
		m_hashAndroidIdToRRule = new Hashtable<Long, String>();
		m_hashAndroidIdToExceptionDates = new Hashtable<Long, String>();
		m_hashAndroidIdToStartTime = new Hashtable<Long, Long>();

		Cursor cursor = App.DB.getEventIds();
		if(cursor != null)
		{
			boolean bNext = cursor.moveToFirst();
			while(bNext)
			{
				long lCLId = cursor.getLong(0);
				long lAndroidId = cursor.getLong(1);
				String sRRuleBuffer = cursor.getString(7);
				String sExceptionBuffer = cursor.getString(9);
				long lStartTimeBuffer = cursor.getLong(10);
				
				if(lAndroidId != 0)
				{
					m_hashAndroidIdToCLId.put(lAndroidId, lCLId);
					m_hashCLIdToAndroidId.put(lCLId, lAndroidId);
					if(sRRuleBuffer != null)
						m_hashAndroidIdToRRule.put(lAndroidId, sRRuleBuffer);
					if(sExceptionBuffer != null)
						m_hashAndroidIdToExceptionDates.put(lAndroidId, sExceptionBuffer);
					m_hashAndroidIdToStartTime.put(lAndroidId, lStartTimeBuffer);
				}
				bNext = cursor.moveToNext();
			}
		}
		if(cursor != null)
			cursor.close();
	}
	
	/**
	 * Same pass as buildAndroidIdToCLIdMap, but leaves the two id maps untouched, so
	 * processAndroidEvents can keep m_hashAndroidIdToCLId null in export mode.
	 */
	private void buildAndroidIdToRRuleMap()
	{
		m_hashAndroidIdToRRule = new Hashtable<Long, String>();
		m_hashAndroidIdToExceptionDates = new Hashtable<Long, String>();
		m_hashAndroidIdToStartTime = new Hashtable<Long, Long>();
		
		Cursor cursor = App.DB.getEventIds();
		if(cursor != null)
		{
			boolean bNext = cursor.moveToFirst();

			while(bNext)
			{
				long lAndroidId = cursor.getLong(1);
				String sRRuleBuffer = cursor.getString(7);
				String sExceptionDates = cursor.getString(9);
				long lStartTime = cursor.getLong(10);

				if(lAndroidId != 0)
				{
					if(sRRuleBuffer != null)
						m_hashAndroidIdToRRule.put(lAndroidId, sRRuleBuffer);
					if(sExceptionDates != null)
						m_hashAndroidIdToExceptionDates.put(lAndroidId, sExceptionDates);
					m_hashAndroidIdToStartTime.put(lAndroidId, lStartTime);
				}
				bNext = cursor.moveToNext();
			}
		}
		if(cursor != null)
			cursor.close();
	}
	
	/**
	 * Maps native event ids to their _sync_id and calendar id, skipping canceled instances when
	 * the provider has an eventStatus column. Only events with a non-empty sync id can act as
	 * exception parents later.
	 */
	private void buildAndroidIdToSyncIdMap()
	{
		Cursor cursor = null;
		try
		{
			m_hashAndroidIdToSyncId = new Hashtable<Long, String>();
			m_hashAndroidIdToCalendarId = new Hashtable<Long, Long>();
	    	
	    	boolean bHasStatusField = isField("eventStatus");
	    	
			String sSelection = null;
			String[] sColumns;
			if(bHasStatusField)
				sColumns = new String[]{"_id", "_sync_id", "calendar_id", "eventStatus"};
			else
				sColumns = new String[]{"_id", "_sync_id", "calendar_id"};
			
			// select events to sync  
			sSelection = "_sync_id NOT NULL AND _sync_id!=?";
			// The empty-string argument keeps blank sync ids out of the provider query.
			String[] whereVals = {""};
	    	try
	    	{
	    		cursor = mContentResolver.query(CalendarTable.CONTENT_URI, sColumns, sSelection, whereVals, null);
	    	}
	    	catch(Exception ex) { }
			
			// The unfiltered fallback reads every event; rows without a sync id still get a
			// calendar entry but no sync id entry.
			if(cursor == null) //if that fails, then we have to use a less accurate method
				cursor = mContentResolver.query(CalendarTable.CONTENT_URI, sColumns, null, null, null);
	        
	    	if(cursor != null)
	        {
	        	boolean bNext = cursor.moveToFirst();
	        	while(bNext)
	        	{
	        		long lId = cursor.getLong(0);
	        		String sSyncId = cursor.getString(1);
	        		long lCalendarId = cursor.getLong(2);
	
	        		long lStatus = 0;
	        		if(bHasStatusField)
	        			lStatus = cursor.getLong(3);
	        		
	        		if(bHasStatusField == false || lStatus != CalendarTable.EVENTSTATUS_DELETED)
	        		{
	        			if(sSyncId != null && sSyncId.length() > 0)
	        				m_hashAndroidIdToSyncId.put(lId, sSyncId);
	        			m_hashAndroidIdToCalendarId.put(lId, lCalendarId);
	        		}
	        		
	    			bNext = cursor.moveToNext();
	        	}
	        	cursor.close();
	        	cursor = null;
	        }
		}
		catch(Exception ex)
		{
			Log.e(TAG, "buildAndroidIdToSyncIdMap()", ex);
		}
		
		if(cursor != null)
			cursor.close();

	}
	
	/**
	 * Non-forced: does nothing after the first completed initialize.
	 */
	private void initialize()
	{
		initialize(false);
	}
	
	/**
	 * Resets every shared map and rereads the settings; loadSettings must run before
	 * buildCategoryToAccountMap. m_bInitialized is set only at the end, so an exception part-way
	 * through, such as a malformed calendar id list, leaves the instance to be initialized again
	 * next time.
	 */
	private void initialize(boolean bForceInit)
	{
		if(m_bInitialized == false || bForceInit)
		{
			m_hashAndroidIdToSyncId = null;
			m_hashCLIdToAndroidId = null;
			m_hashAndroidIdToCLId = null;
			m_hashAndroidIdToExceptionDates = null;
			m_hashAndroidIdToRRule = null;
			m_hashAndroidIdToStartTime = null;
			m_hashCategoryToAccount = null;
			m_hashSyncedIds = null;
			m_hashAccountIdToCategory = null;
			
			// New list on each init, so recurring ids from a previous cycle are not checked again.
			m_arraySyncedRecurrings = new ArrayList<Long>();
			
			loadSettings();
			buildCategoryToAccountMap();
			
			long lOption = App.DB.getPrefLong("syncPrivate", 1);
			
			if(lOption == 0)
			{
				m_bSyncPrivate = false;
				Log.d(TAG, "Not synchronizing private records");
			}
			else
			{
				m_bSyncPrivate = true;
				Log.d(TAG, "Synchronizing private records");
			}
			
			// Load multiple calendar account ids
			String sCalendarIds = App.DB.getPrefStr("calendarAccountIds", null);
			m_lCalendarIds = null;
			
			Log.d(TAG, "Calendar Accounts: " + sCalendarIds);
			
			if(sCalendarIds != null && sCalendarIds.length() > 0)
			{
				// Example: "3\t7" gives the ids 3 and 7; a non-numeric entry throws out of
				// initialize.
				String[] sIds = sCalendarIds.split("\t");
				int iCnt = sIds.length;
				m_lCalendarIds = new long[iCnt];
				for(int i=0; i<iCnt; i++)
				{
					m_lCalendarIds[i] = Long.parseLong(sIds[i]);
				}
			}
			// Same default lookup and save as in sync when no calendar is stored.
			mUnfiledAndroidCalendarId = App.DB.getPrefLong("calendarId", 0);
			if(mUnfiledAndroidCalendarId == 0)
			{
				mUnfiledAndroidCalendarId = getDefaultCalendarId(mContext);
				App.DB.setPrefLong("calendarId", mUnfiledAndroidCalendarId);
			}
			
			// Hashtable of records synced while syncing android to PC, used afterwards to look for deletes
			m_hashSyncedIds = new Hashtable<Long, Boolean> ();

			m_bSyncAlarms = (App.DB.getPrefLong("ringAlarmInNative", 0) == 1);
			
			logCalendarCounts();
			
			// Compared with the target calendar of each insert to decide whether the sync-adapter
			// URI is needed.
			m_lDJOCalendarID = getDJOCalendarId(mContext);
			Log.d(TAG, "DJO Calendar ID: " + m_lDJOCalendarID);
			
			Log.d(TAG, "initialize() completed");
			
			m_bInitialized = true;
		}
	}
	
	/**
	 * Saves a CL event to the native calendar, updating the native record or adding a new one.
	 * @param lCLRecordID
	 * @param lAndroidID
	 * @return false on failure, true when saved or intentionally skipped
	 */
	public boolean syncRecordToAndroidDB(long lCLRecordID, long lAndroidID)
	{
		// Loads the CL row, picks the target calendar from its categories, and converts
		// recurrence, alarm, all-day and availability fields to native columns. It links
		// exceptions to their parent, then updates the linked native event or inserts a new one.
		// Afterwards it stores the native id and CRC in CL and, when something was written,
		// rewrites the reminder.
		boolean bRet = false;
		Cursor cursor = null;
		ContentValues cvUpdate = new ContentValues();
		
		// UTC calendar, used to move all-day times to midnight and to derive yearly rule fields.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		try
		{
			Log.setLogStage(1);
		
			// Just in case (can be called independently for a specific record rather than being called from sync())
			initialize();
			
			cursor = App.DB.getEvent(lCLRecordID);
			if(cursor != null && cursor.moveToFirst())
			{
				if(mUnfiledAndroidCalendarId == 0)
					mUnfiledAndroidCalendarId = getDefaultCalendarId(mContext);

				ContentValues cv = new ContentValues();
				Log.setLogStage(2);

		    	String sSubject = cursor.getString(1);
		        String sLocation = cursor.getString(18);
				long startTimestampLocal = cursor.getLong(3);
				long lAllDayStart = cursor.getLong(20);
				long endTimestampLocal = cursor.getLong(4);
				// The length is taken from the CL start in column 3, even when column 20 supplies
				// a different all-day start.
				long lEventLenthLocal = endTimestampLocal - startTimestampLocal;
				long lEventLengthSecs = lEventLenthLocal / 1000;
				long alarmMinutes = cursor.getLong(6);
				String sRRuleBuffer = ClSqlDatabase.trimString(cursor.getString(11));
				String sExceptionDates = cursor.getString(12);
				String sTimeZone = cursor.getString(14);
				long lRecordId = cursor.getLong(0);
				// Column 15 is the linked native id stored as text; null or empty means the event
				// has not been pushed yet.
				String sSyncID = cursor.getString(15);
				String sCategory = cursor.getString(2);
				long iAllDay = cursor.getLong(5);
				String sDescription = cursor.getString(17);
				long lTimeSlotAlarmMins = cursor.getLong(25);
				String sRecurrenceExtra = cursor.getString(13);
				String sExceptionParentId = cursor.getString(28);
				String sCategoryList = cursor.getString(21);
				String[] sCategoryArray = CL_Tables.listToArray(sCategoryList, ";");
				int iUserCalendarFreeBusyType = (int)cursor.getLong(37);
				
				Log.setLogStage(3);
				long lExceptionParentId = 0;
				// A non-empty column 28 makes this record an exception of the CL event with that
				// id.
				if(sExceptionParentId != null && sExceptionParentId.length() > 0)
					lExceptionParentId = Long.parseLong(sExceptionParentId);

				RecurringHelper recurringHelper = new RecurringHelper(sRRuleBuffer, startTimestampLocal, sExceptionDates, sRecurrenceExtra);
				// RECURRENCETYPE_CUSTOM recurrences are sent without a rule. nativeEventToContentValues keeps the
				// CL rule in that case instead of clearing it.
				if(recurringHelper.m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_CUSTOM)
					sRRuleBuffer = "";
				else if(App.GetSdkVersion() >= 14 && recurringHelper.m_iRecurrenceType != RecurringHelper.RECURRENCETYPE_NEVER && recurringHelper.m_lRecurrenceEndDate != RecurringHelper.ENDDATE_NONE)
				{
					// Keep the date of the recurrence end, but use the time of day of the event end
					Calendar calUntil = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					Calendar calEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					Calendar calNewUntil = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					// Example: an until value on day D at 00:00 UTC and an event ending at 10:30
					// UTC give an until of day D at 10:30:00.000 UTC.
					calUntil.setTimeInMillis(recurringHelper.m_lRecurrenceEndDate);
					calEnd.setTimeInMillis(endTimestampLocal);
					calNewUntil.set(calUntil.get(Calendar.YEAR), calUntil.get(Calendar.MONTH),
							calUntil.get(Calendar.DATE), calEnd.get(Calendar.HOUR_OF_DAY), calEnd.get(Calendar.MINUTE),
							calEnd.get(Calendar.SECOND));
					calNewUntil.set(Calendar.MILLISECOND, 0);
					recurringHelper.m_lRecurrenceEndDate = calNewUntil.getTimeInMillis();
					sRRuleBuffer = recurringHelper.toRRule();
				}
				
				// Example: every year becomes every 12 months, every 2 years becomes every 24
				// months, and an interval of 0 becomes 12.
				if(recurringHelper.m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY)
				{
					Log.d(TAG, "Adjusting yearly by day record to monthly by day with 12 interval");
					recurringHelper.m_iRecurrenceType = RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY;
					recurringHelper.m_iInterval *= 12;
					if(recurringHelper.m_iInterval < 12)
						recurringHelper.m_iInterval = 12;
					sRRuleBuffer = recurringHelper.toRRule();
				}
				
				// The timeslot alarm wins unless it is -1, and a record alarm of -1 takes the
				// timeslot value. Example: record 10 with timeslot -1 gives 10, and record 10 with
				// timeslot 5 gives 5.
				if(lTimeSlotAlarmMins != -1 || alarmMinutes == -1)
					alarmMinutes = lTimeSlotAlarmMins;
				if(m_bSyncAlarms == false)
					alarmMinutes = -1;
				
				Log.setLogStage(4);
				if(isCategorySyncable(sCategoryList))
				{
					Log.setLogStage(5);
					ContactsSync.ClxAccount acc = null;
					long lCategoryCalendarID = 0;
					String sLookupCategory = sCategory;
					
					// The first category with an enabled account decides the calendar, since its
					// sAccountType holds the calendar id. A record with no category list uses the
					// default entry.
					if(sCategoryArray != null)
					{
						for(String sCat : sCategoryArray)
						{
							acc = getAccountByCategory(sCat);
							if(acc != null)
							{
								sLookupCategory = sCat;
								lCategoryCalendarID = Integer.parseInt(acc.sAccountType);
								break;
							}
						}
					}
					else
					{
						acc = getAccountByCategory("");
						if(acc != null)
							lCategoryCalendarID = Integer.parseInt(acc.sAccountType);
					}
					
					// Without a positive calendar id, a calendar of the app account whose display
					// name equals the category, case included, is used, else the unfiled calendar.
					// Example: category "Trip" with no account goes to a calendar displayed as
					// "Trip" if one exists.
					if(lCategoryCalendarID <= 0)
					{
						if (sLookupCategory != null && !sLookupCategory.equals(""))
						{
							if(mCalendarTableHaskMap == null)
								loadCalendarHashTable();
							Integer val = mCalendarTableHaskMap.get(sLookupCategory);
							if(val != null)
								lCategoryCalendarID = val.longValue();
							else
								lCategoryCalendarID = mUnfiledAndroidCalendarId;
						}
						else
							lCategoryCalendarID = mUnfiledAndroidCalendarId;
					}
					
					Log.setLogStage(6);
					cv.put("title", sSubject);
					cv.put("eventLocation", sLocation);
					cv.put("description", sDescription);
					// -1 means no alarm, 0 an alarm at the start time and 1 any positive lead
					// time; hasAlarm and the reminder step use only this sign.
					int iAlarm = alarmMinutes < 0 ? -1 : (alarmMinutes == 0 ? 0 : 1);
		        	if (iAlarm >= 0)
		        		cv.put("hasAlarm", 1);
		        	else
		        		cv.put("hasAlarm", 0);

					// Native all-day events are stored in UTC, so the CL zone is dropped for them.
					if(iAllDay == 1)
						cv.put("eventTimezone", "UTC"); // Note that UTC is capital!
		        	else
		        		cv.put("eventTimezone", sTimeZone);
		        	
		        	Log.setLogStage(7);
					cv.put("allDay", iAllDay);

					// Start and end move to midnight UTC, with the end on the day after start plus
					// length. Example: a start at 09:00 on day D with a length of 2 hours gives D
					// 00:00 to D+1 00:00, and a 26-hour length gives D to D+2.
					if(iAllDay == 1)
					{
						if(lAllDayStart != 0)
							startTimestampLocal = lAllDayStart;
						
						// Android wants all day events to start and end at 00:00:00
						cal.setTimeInMillis(startTimestampLocal);
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						startTimestampLocal = cal.getTimeInMillis();

						cal.setTimeInMillis(startTimestampLocal + lEventLenthLocal);
						cal.add(Calendar.DATE, 1);
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						endTimestampLocal = cal.getTimeInMillis();					
					}
					cv.put("dtstart", startTimestampLocal);
		        	
					Log.setLogStage(8);
		        	// Rules of two characters or fewer are treated as no recurrence, and the event
		        	// gets a plain dtend.
		        	if(sRRuleBuffer != null && sRRuleBuffer.length() > 2)
		        	{
		        		if(sRRuleBuffer.startsWith("RRULE:"))
		        			sRRuleBuffer = sRRuleBuffer.substring(6);
		        		
		        		// Remove the default interval
		        		int iIntervalPos = sRRuleBuffer.indexOf(";INTERVAL=1;");
		        		// Example: "FREQ=DAILY;INTERVAL=1;COUNT=5" becomes "FREQ=DAILY;COUNT=5"
		        		// and "FREQ=DAILY;INTERVAL=1" becomes "FREQ=DAILY". "INTERVAL=12" is kept,
		        		// because the match needs a following ";" or the end of the string.
		        		if(sRRuleBuffer.endsWith(";INTERVAL=1") || iIntervalPos > 0)
		        		{
		        			if(iIntervalPos < 0)
		        				sRRuleBuffer = sRRuleBuffer.substring(0, sRRuleBuffer.indexOf(";INTERVAL=1"));
		        			else
		        				sRRuleBuffer = sRRuleBuffer.substring(0, iIntervalPos) + sRRuleBuffer.substring(iIntervalPos + 11);
		        		}
		        		
		        		// Yearly all-day rules get an explicit month day and month from the UTC
		        		// start. Example: a start on the 5th of the 3rd month appends
		        		// ";BYMONTHDAY=5;BYMONTH=3". nativeEventToContentValues removes both again
		        		// on the way back.
		        		if(sRRuleBuffer.indexOf("FREQ=YEARLY") >= 0 && iAllDay == 1)
		        		{
		        			cal.setTimeInMillis(startTimestampLocal);
		        			
		        			if(sRRuleBuffer.indexOf(";BYMONTHDAY=") < 0)
		        				sRRuleBuffer = sRRuleBuffer + ";BYMONTHDAY=" + cal.get(Calendar.DATE);
		        			if(sRRuleBuffer.indexOf(";BYMONTH=") < 0)
		        				sRRuleBuffer = sRRuleBuffer + ";BYMONTH=" + (cal.get(Calendar.MONTH) + 1); // Calendar.MONTH is zero based
		        		}
		        			
		        		// nativeEventToContentValues strips WKST again on the way back, so the CL
		        		// rule keeps none.
		        		if(sRRuleBuffer.indexOf("WKST=") < 0)
		        			sRRuleBuffer = sRRuleBuffer + ";WKST=SU";
		        		
		        		cv.put("rrule", sRRuleBuffer);
		        		android.util.Log.d(TAG, sRRuleBuffer);
		        		
		        		// Put duration dependent on allDay flag status
		        		String sDuration;
		        		// Example: a timed 90-minute event gives "PT5400S", a timed 0-length event
		        		// "PT0S" and a timed 24-hour event "P1D"; an all-day event of length 0
		        		// gives "P1D" and one of 24 hours "P2D".
		        		if(iAllDay != 1 && (lEventLengthSecs == 0 || lEventLengthSecs % 86400 != 0))
		        			sDuration = "PT" + Long.toString(lEventLengthSecs) + "S";
		        		else
		        		{
		        			// All-day events also count their last day, as the dtend above does.
		        			int iDays = (int)(lEventLengthSecs / 86400);
		        			if(iAllDay == 1)
		        				iDays++;
		        			if(iDays <= 0)
		        				iDays = 1;
		        			sDuration = "P" + Long.toString(iDays) + "D";
		        		}
		        		cv.put("duration", sDuration);
		        		
		        		// On SDK 14 and later a recurring event carries a duration without dtend.
		        		if(App.GetSdkVersion() < 14)
		        			cv.put("dtend", endTimestampLocal);
		
		        		// Queued so that processDeleteExceptions later adds the canceled instances
		        		// for this event.
		        		m_arraySyncedRecurrings.add(lCLRecordID);
		        	}
		        	else
		        		cv.put("dtend", endTimestampLocal);
					
					boolean bCreateRecord = true;
					
		        	// An exception needs its parent's native id and _sync_id. Without both, or
		        	// without an instance date from the parent rule, the record is not saved and
		        	// the method still returns true.
		        	if(lExceptionParentId != 0)
		        	{
		        		if(m_hashCLIdToAndroidId == null)
		        			buildAndroidIdToCLIdMap();
		        		if(m_hashAndroidIdToSyncId == null)
		        			buildAndroidIdToSyncIdMap();
		        		
		        		Long lParentAndroidId = m_hashCLIdToAndroidId.get(lExceptionParentId);
		        		if(lParentAndroidId != null)
		        		{
		        			String sParentSyncId = m_hashAndroidIdToSyncId.get(lParentAndroidId);
		        			if(sParentSyncId != null)
		        			{
		        				if(m_hashAndroidIdToRRule == null || m_hashAndroidIdToStartTime == null)
		        					buildAndroidIdToRRuleMap();
		        				
		        				long lOriginalInstanceDate = new RecurringHelper(m_hashAndroidIdToRRule.get(lParentAndroidId),
		        						m_hashAndroidIdToStartTime.get(lParentAndroidId).longValue()).getOriginalInstanceDate(startTimestampLocal);
		        				if(lOriginalInstanceDate != 0)
		        				{
		        					Log.d(TAG, "Exception record: " + ClxSimpleDateFormat.formatCL(getContext(), lOriginalInstanceDate)
		        							+ " (" + lOriginalInstanceDate + ") (" + sParentSyncId + ")");
		        					// SDK 14 and later link by parent native id plus sync id;
		        					// older versions store the parent sync id in the
		        					// original-event column.
		        					if(App.GetSdkVersion() >= 14)
		        					{
		        						cv.put(CalendarTable.ORIGINAL_EVENT, lParentAndroidId);
		        						cv.put("original_sync_id", sParentSyncId);
		        						cv.put("originalInstanceTime", lOriginalInstanceDate);
		        						cv.put("originalAllDay", iAllDay);
		        					}
		        					else
		        					{
		        						cv.put(CalendarTable.ORIGINAL_EVENT, sParentSyncId);
		        						cv.put("originalInstanceTime", lOriginalInstanceDate);
		        					}
		        				}
		        				else
		        				{
		        					Log.d(TAG, "Not saving event, since exception and cannot get original instance date");
		        					bCreateRecord = false;
		        				}
		        			}
		        			else
		        			{
		        				Log.d(TAG, "Not saving event, since exception and not syncing to Google");
		        				bCreateRecord = false;
		        			}
		        		}
		        	}
		        	
		        	// On SDK 14 and later, only events not yet linked to a native id get these
		        	// flags.
		        	if(App.GetSdkVersion() >= 14 && (sSyncID == null || sSyncID.length() == 0))
		        	{
		        		cv.put("hasAttendeeData", 1);
		        		cv.put("isOrganizer", 1);
		        	}
		        	
		        	if(App.GetSdkVersion() >= 14)
		        	{
		        		// Map CL busy status to Android availability
		        		switch(iUserCalendarFreeBusyType)
		        		{
		        		// CL free/busy values 0, 1 and 2 map to free, tentative and busy; any
		        		// other value leaves availability unset, and nativeEventToContentValues
		        		// maps them back.
		        		case 0:
		        			cv.put("availability", CalendarTable.AVAILABILITY_FREE);
		        			break;
		        		case 1:
		        			cv.put("availability", CalendarTable.AVAILABILITY_TENTATIVE);
		        			break;
		        		case 2:
		        			cv.put("availability", CalendarTable.AVAILABILITY_BUSY);
		        			break;
		        		}
		        	}
		        	
					Log.setLogStage(9);
					if(bCreateRecord)
					{
						Log.setLogStage(10);
						boolean bInsert = false;
						boolean bChanged = false;
						
						// With no stored native id the event is inserted. Otherwise the linked row
						// is compared first and only updated when it differs, ignoring hasAlarm
						// and eventTimezone.
						if(sSyncID == null || sSyncID.length() <= 0)
							bInsert = true;
						else
						{
							// Record already exists in Android, update it
							Uri eventUri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, sSyncID);
							int iUpdated = 0;
							try
							{
								// The change check uses the lAndroidID argument while the update
								// URI uses the id from the CL row; addEventsToAndroidCalendar
								// passes that same column 15 value as the argument.
								bChanged = isRecordChanged(lAndroidID, cv);
								if(bChanged)
								{
									iUpdated = mContentResolver.update(eventUri, cv, null, null);
									// No row updated means the linked native event is gone. An
									// unlinked native event with the same title, start and
									// calendar is adopted: its id is saved in CL and the update is
									// retried on it.
									if(iUpdated <= 0)
									{
										Log.d(TAG, "Unable to find record for update, searching for duplicate to update");
										long lDuplicateId = findNativeDuplicate(cv, lCategoryCalendarID);
										if(lDuplicateId != 0)
										{
											lAndroidID = lDuplicateId;
											sSyncID = Long.toString(lDuplicateId);
											ContentValues cvId = new ContentValues();
											cvId.put("id", sSyncID);
											App.DB.updateEvent(lCLRecordID, cvId);
											Uri duplicateUri = Uri.withAppendedPath(CalendarTable.CONTENT_URI, sSyncID);
											iUpdated = mContentResolver.update(duplicateUri, cv, null, null);
										}
										else
											Log.d(TAG, "No duplicate to update");
									}
								}
							}
							catch(IllegalArgumentException ex)
							{
								Log.e(TAG, "syncRecordToAndroidDB() - update exception: ", ex);
								Log.logContentValues(cv, "syncRecordToAndroidDB() update exception");
								iUpdated = 0;
							}
							
							// A changed record that could not be updated is counted as failed and
							// then inserted, so one record can count as both failed and added. An
							// unchanged record is left alone.
							if(iUpdated <= 0)
							{
								if(bChanged)
								{
									Log.e(TAG, "failure updating Android Event id: " + sSyncID + "  title: " + sSubject);
									m_iFailed++;
									bInsert = true;
								}
								else
									Log.d(TAG, "Event not changed, ignoring update (" + sSubject + ")");
							}
							else
							{
								m_iUpdated++;
								Log.d(TAG, "Update event: " + sSubject + " (AndroidId: " + sSyncID + ")");
							}
						}
						
						Log.setLogStage(11);
						if(bInsert)
						{
							// The calendar is set only on insert, so an update never moves an
							// existing native event to another calendar.
							cv.put("calendar_id", lCategoryCalendarID);
							Log.logContentValues(cv, "syncRecordToAndroidDB()");
							Uri insertUri = CalendarTable.CONTENT_URI;
							// Inserts into the app's own calendar get a random _sync_id and go
							// through the sync-adapter URI, which the provider requires before it
							// accepts a _sync_id value.
							if(m_lDJOCalendarID == lCategoryCalendarID)
							{
								cv.put("_sync_id", UUID.randomUUID().toString());
								insertUri = getSyncAdapterUri(insertUri);
							}
							Uri newUri = mContentResolver.insert(insertUri, cv);
							if(newUri != null)
							{
								m_iAdded++;
								// The new native id is the last URI segment and is written to the
								// CL "id" column; a failed write there is only logged.
								sSyncID = newUri.getLastPathSegment();
								if(sSyncID != null)
								{
									ContentValues cvId = new ContentValues();
									cvId.put("id", sSyncID);
									Uri clUri = ContentUris.withAppendedId(CL_Tables.Events.CONTENT_URI, lRecordId);
									if(App.DB.update(clUri, cvId, null, null) <= 0)
										Log.e(TAG, "id in CL table was NOT updated for " + sSubject);
								}
								Log.d(TAG, "Add event: " + sSubject + " (AndroidId: " + sSyncID + ")");
							}
							else
								m_iFailed++;
						}
						
						Log.setLogStage(12);
						// Re-reads the native row and stores its CRC through updateEventId, so the
						// next native read compares against what was just written.
						long lNativeCRC = getNativeEventCRC(Long.parseLong(sSyncID), lCategoryCalendarID, lRecordId);
						App.DB.updateEventId(lRecordId, lNativeCRC, cvUpdate);
						// The reminder is rewritten only when the event was inserted or changed
						// and has an alarm.
						if((bInsert || bChanged) && iAlarm >= 0 && sSyncID != null && sSyncID.length() > 0)
						{
							Log.d(TAG, "Adding reminder to event");
							addReminderToEvent(Long.parseLong(sSyncID), alarmMinutes);
						}
					}
					else
						Log.d(TAG, "syncRecordToAndroidDB() ignoring record, unable to save (need sync id?)");
				}
				else
				{
					Log.d(TAG, "Not saving event, since not in syncable category (" + sCategory + ")");
				}
				// True also when the record was skipped for its category or as an unsaved
				// exception; false only when the CL row is missing or an exception was thrown.
				bRet = true;
			}
			
			if(cursor != null)
			{
				cursor.close();
				cursor = null;
			}
        }
        catch(Exception ex)
        {
        	Log.e(TAG, "syncRecordToAndroidDB(" + lCLRecordID + ", " + lAndroidID + ")", ex);
			bRet = false;
        }
		
		if(cursor != null)
			cursor.close();
		
		Log.setLogStage(0);

        return bRet;
	}

	/**
	 * Removes the first ";FIELD=value" part, adding the leading ";" and trailing "=" when missing;
	 * the "=" keeps ";BYMONTH=" from matching ";BYMONTHDAY=". Example:
	 * "RRULE:FREQ=WEEKLY;WKST=SU;BYDAY=MO" with "WKST" gives "RRULE:FREQ=WEEKLY;BYDAY=MO". A match
	 * at index 0 is left in place.
	 */
	protected String removeRRuleFlag(String sRRule, String sField)
	{
		int iStart = 0;
		String sBuffer = sRRule;

		if(sField.startsWith(";") == false)
			sField = ";" + sField;
		if(sField.endsWith("=") == false)
			sField = sField + "=";
		
		iStart = sRRule.indexOf(sField);
		if(iStart > 0)
		{
			int iEnd = sBuffer.indexOf(";",iStart + 1);
			
			if(iEnd < 0)
				sBuffer = sBuffer.substring(0, iStart);			
			else
				sBuffer = sBuffer.substring(0, iStart) + sBuffer.substring(iEnd);
		}
		
		return sBuffer;
	}
 
    /**
     * Deletes CL records that are linked to a native event but were not seen in the last read.
     * Example: CL 1 (native 10), CL 2 (native 11) and CL 3 (no native id), with only CL 1 seen,
     * deletes CL 2 and keeps CL 3. Every linked CL row is checked, not only rows from the
     * calendars read.
     */
    protected void processAndroidDeletes()
    {
		final String[] colStrArray = new String[] {"subject", "startTimestampUTC", "_id"};
        Date date;
        ArrayList<Long> arrayDeletes = new ArrayList<Long>();
        Cursor cursor = null;
    	
		Log.d(TAG, "processAndroidDeletes()");
		// Skipped after a cancel or a failed read (map set to null), and when nothing was seen at
		// all.
		if(m_hashSyncedIds != null && m_bCancel == false)
		{
			// make sure that some records were synced before performing delete checks
			if(m_hashSyncedIds.size() > 0)
			{
	    		// select all records that are in CL that were not identified in the synced list
	            cursor = App.DB.getEventIds();
	            if(cursor != null)
	            {
	        		boolean bNext = cursor.moveToFirst();
	        		while(bNext)
	        		{
	        			long lCLID = cursor.getLong(0);
	        			long lAndroidID = cursor.getLong(1);
	        			
	        			// A record is deleted only when it has a CL id, was not seen, and has a
	        			// native id.
	        			if(lCLID != 0)
    	        			if(m_hashSyncedIds.get(lCLID) == null)
    	        				if(lAndroidID != 0)
	        						arrayDeletes.add(lCLID);
	
	        			bNext = cursor.moveToNext();
	        		}
	            }
	            
	            if(cursor != null)
	            	cursor.close();
	            cursor = null;
	
	            boolean bManyAndroidDeletes = (m_hashSyncedIds.size() / 2 < 0) ? true : false;
    			if(bManyAndroidDeletes == true)
    			{
    				Log.d(TAG, "Large number of deletes, dumping ids");
    				Enumeration<Long> ids = m_hashSyncedIds.keys();
    				int iId = 0;
    				while(ids.hasMoreElements())
    				{
            			Log.d(TAG, "Synced id #" + iId + ": " + ids.nextElement());
            			iId++;
    				}
    			}

    			String sSubject = null;
        		int iDeletedNative = 0;

    			// Iterate each record we found needing delete
    			int iCnt = arrayDeletes.size();
	            for(int i=0; i<iCnt; i++)
            	{	            	
            		long lId = arrayDeletes.get(i);
            		
        			// Subject and start are looked up only for the log, and the first five deletes
        			// are logged one by one.
        			if(Log.isEnabled())
        			{
        				// build a deletion log
        				cursor = App.DB.getEvents(colStrArray, "_id=?", new String[]{Long.toString(lId)}, null);
	            		sSubject = "";
	            		if(cursor != null)
	            		{
	            			if(cursor.moveToFirst())
	            			{
			            		date = new Date(cursor.getLong(1));
			            		sSubject = cursor.getString(0) + " [" + date.toString() + "]";
	            			}
	            			cursor.close();
	            			cursor = null;
            			}
        			}
	            		
            		if(iDeletedNative < 5 || bManyAndroidDeletes)
            			Log.d(TAG, "Deleting id " + lId + " (" + sSubject + ")");
            		else if(iDeletedNative == 5)
            			Log.d(TAG, "Deleting more...");
	            
            		// Deletes only in App.DB; the native side is not touched.
            		App.DB.deleteEvent(lId);

            		iDeletedNative++;
            	}
	            Log.d(TAG, "processAndroidDeletes() deleted " + iDeletedNative + " records");
			}
			else
			{	
				Log.d(TAG, "processAndroidEvents() - WARNING!! Skipping delete phase, since no records in Android would cause entire db to be deleted");
			}
		}
    }
    
    /**
     * Returns the originalInstanceTime of each native row recorded as an exception of the parent,
     * in ascending order. SDK 14 and later match on parent id plus sync id, older versions on the
     * sync id alone; an empty sync id gives an empty list.
     */
    protected ArrayList<Long> getExceptions(long lAndroidEventId, String sParentSyncId)
    {
    	ArrayList<Long> array = new ArrayList<Long>();
		Cursor cursor = null;
    	
    	String[] cols = new String[] {"originalInstanceTime"};
    	int iColumnExceptionTime = 0;
    	
    	String sSelection = "";
    	String[] saSelectionArgs;
    	if(sParentSyncId != null && sParentSyncId.length() > 0)
    	{
        	if(App.GetSdkVersion() >= 14)
        	{
        		sSelection = CalendarTable.ORIGINAL_EVENT + "=? AND original_sync_id=?";
        		saSelectionArgs = new String [] {Long.toString(lAndroidEventId), sParentSyncId};
        	}
        	else
        	{
        		sSelection = CalendarTable.ORIGINAL_EVENT + "=?";
        		saSelectionArgs = new String [] {sParentSyncId};
        	}

        	cursor = mContentResolver.query(CalendarTable.CONTENT_URI, cols, sSelection, saSelectionArgs, "originalInstanceTime");
            if(cursor != null)
            {
        		boolean bNext = cursor.moveToFirst();
        		while(bNext)
        		{
    				long lExceptionTime = cursor.getLong(iColumnExceptionTime);
    				array.add(lExceptionTime);
    				bNext = cursor.moveToNext();
        		}
        		cursor.close();
    		}
    	}
    	return array;
    }

    /**
     * Records the upper-cased column names of the native events table. The "_id=1" query only
     * needs to return a cursor, since a cursor carries its column names even with no rows; the
     * unfiltered query is the fallback when that one throws or returns null.
     */
    protected void buildFieldMap()
    {
        String[] saTestFilterArgs = new String[]{"1"};
		Cursor cursor = null;
		
		try
		{
	       	m_hashAndroidCalendarFields = new Hashtable<String, Boolean>();
			
	       	// Only column names are needed, so try to get a single record first
	       	try
	       	{
	       		cursor = mContentResolver.query(CalendarTable.CONTENT_URI, null, "_id=?", saTestFilterArgs, null);
	       	}
	       	catch(Exception ex) { }
	       	
	       	if(cursor == null)
	       		cursor = mContentResolver.query(CalendarTable.CONTENT_URI, null, null, null, null);
	       	if(cursor != null)
	    	{
	    		int iColCount = cursor.getColumnCount();
	    		for(int i=0; i<iColCount; i++)
	    		{
	    			String sCol = cursor.getColumnName(i);
	    			m_hashAndroidCalendarFields.put(sCol.toUpperCase(), true);
	    		}
	    		cursor.close();
	    		cursor = null;
	    	}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "buildFieldMap()", ex);
		}
 		if(cursor != null)
			cursor.close();
    }
	
    /**
     * Case-insensitive. An empty or missing map is rebuilt on the call, so a provider that yields
     * no columns is queried again each time.
     */
    protected boolean isField(String sField)
    {
    	if(m_hashAndroidCalendarFields == null || m_hashAndroidCalendarFields.size() == 0)
    		buildFieldMap();
    	
    	if(m_hashAndroidCalendarFields != null)
    		return m_hashAndroidCalendarFields.containsKey(sField.toUpperCase());
    	else
    		return false;
    }

    /**
     * Logs the event count of each calendar when logging is enabled; the first selection argument
     * is replaced by each calendar id in turn.
     */
    protected void logCalendarCounts()
    {
    	String[] columns = {"_id"};
		Cursor cursor = null;
		String sSelection = null;
		String[] saSelectionArgs = null;
		
		if(Log.isEnabled())
		{
			try
			{
				Log.d(TAG, "logCalendarCounts()");
			
				if(isField("deleted"))
				{
		    		sSelection = "calendar_id=? AND deleted=?";
		    		saSelectionArgs = new String [] {"0", "0"};
				}
				else
				{
			    	sSelection = "calendar_id=?";
					saSelectionArgs = new String []{"0"};
				}
				
				ArrayList<AndroidAccount> accounts = CalendarSync.getCalendarAccounts(mContext, false);
				int iCount = 0;
				if(accounts != null)
					iCount = accounts.size();
					
				for(int i=0; i<iCount; i++)
				{
					AndroidAccount acc = accounts.get(i);
					saSelectionArgs[0] = Long.toString(acc.m_lID);
					cursor = mContentResolver.query(CalendarTable.CONTENT_URI, columns, sSelection, saSelectionArgs, null);
					if(cursor != null)
					{
						int iRecords = cursor.getCount();
						Log.d(TAG, "Account: " + acc.m_sDisplayName + " [" + acc.m_lID + "] " + iRecords + " records");
						cursor.close();
						cursor = null;
					}
				}
			}
			catch(Exception ex)
			{
				Log.e(TAG, "logCalendarCounts()");
			}
		}
		
		if(cursor != null)
			cursor.close();
    }

    /**
     * For every recurring CL event pushed since initialize, compares its CL exception dates with
     * the native exception rows and inserts a canceled instance for each date not yet present.
     * Events without a native sync id are skipped.
     */
    protected void processDeleteExceptions()
    { 
        final String[] colStrArrayRecurringExceptions = new String[] {"exceptionDates", "startTimestampUTC", "rrule", "subject", "_id", "endTimestampUTC", "allDay"};
		Cursor cursor = null;
		
		Calendar cStart = Calendar.getInstance();
		Calendar cEnd = Calendar.getInstance();
		Calendar cException = Calendar.getInstance();
		Calendar cExceptionUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        try
        {
	  		int iCount = m_arraySyncedRecurrings.size();
	  		Log.d(TAG, "processDeleteExceptions() processing " + iCount + " records");
	  		
			// we need to build the map tables at this phase since we will be looking up android index by clid
			if(iCount > 0)
			{
				// Fresh maps, so the native ids and sync ids of events inserted during this push
				// are found.
				buildAndroidIdToCLIdMap();
				buildAndroidIdToSyncIdMap();
			}

	  		for(int i=0; i<iCount; i++)
	  		{
	  			long lCLId = m_arraySyncedRecurrings.get(i);
	    		Long lAndroidId = m_hashCLIdToAndroidId.get(lCLId);
	    		if(lAndroidId != null)
	    		{
	    			String sSyncId = m_hashAndroidIdToSyncId.get(lAndroidId);
	    			if(sSyncId != null && sSyncId.length() > 0)
	    			{
	    				// Present whenever the sync id is, since both maps are filled in the same
	    				// branch.
	    				long lCalendarID = m_hashAndroidIdToCalendarId.get(lAndroidId).longValue();
	    				
	    				String sExceptions = null;
	    				String sSubject = null;
	    				long lStartTimeUTC = 0;
	    				long lEndTimeUTC = 0;
	    				boolean bAllDay = false;
	    				
	    				cursor = App.DB.getEvent(lCLId, colStrArrayRecurringExceptions);
	    				if(cursor != null)
	    				{
		    				if(cursor.moveToFirst())
		    				{
		    					sExceptions = cursor.getString(0);
		    					lStartTimeUTC = cursor.getLong(1);
		    					sSubject = cursor.getString(3);
		    					lEndTimeUTC = cursor.getLong(5);
		    					bAllDay = (cursor.getLong(6) == 1 ? true : false);
		    				}
		    				cursor.close();
		    				cursor = null;
	    				}
	    				
	    				if(sExceptions != null && sExceptions.length() > 0)
	    				{
	    					RecurringHelper recParse = new RecurringHelper();
	    					recParse.parseExceptions(sExceptions);
	    					
	        				cStart.setTimeInMillis(lStartTimeUTC);
	        				cEnd.setTimeInMillis(lEndTimeUTC);
	        				
	                    	ArrayList<Long> arrayExceptions = getExceptions(lAndroidId, sSyncId);
	                    	int iCntEx = arrayExceptions.size();
	                    	int iCountExceptions = recParse.getExceptionCount();
	                    	
	                    	long lDuration = lEndTimeUTC - lStartTimeUTC;
	    					for(int iExcetion=0; iExcetion<iCountExceptions; iExcetion++)
	    					{
	    						// The CL exception day is read in UTC and combined with the
	    						// master's local start time. Example: exception day D with a
	    						// master starting at 09:30 local gives D 09:30 local. The result
	    						// must equal a native originalInstanceTime exactly to count as
	    						// present.
	    						cExceptionUTC.setTimeInMillis(recParse.getException(iExcetion));
	    						cException.set(cExceptionUTC.get(Calendar.YEAR), cExceptionUTC.get(Calendar.MONTH),
	    								cExceptionUTC.get(Calendar.DAY_OF_MONTH), cStart.get(Calendar.HOUR_OF_DAY),
	    								cStart.get(Calendar.MINUTE), cStart.get(Calendar.SECOND));
	    						cException.set(Calendar.MILLISECOND, 0);
	    						long lExceptionTime = cException.getTimeInMillis();
	
	    						boolean bFound = false;
	    						for(int iFoundEx=0; iFoundEx<iCntEx; iFoundEx++)
	    						{
	    							long lTempTime = arrayExceptions.get(iFoundEx);
	    							if(lExceptionTime == lTempTime)
	    								bFound = true;
	    						}
	    						
	    						if(bFound == false)
	    						{
	    							// All-day exceptions start at midnight UTC and span whole
	    							// days. iDays counts the days the master spans, with a
	    							// minimum of one day.
	    							if(bAllDay)
	    							{
	    								// An all-day exception starts at midnight UTC of the day
	    								// and lasts iDays days. Example: a master from 00:00 to
	    								// 23:59 gives iDays 1, and one ending exactly 24 hours
	    								// after its start gives 2.
	    								cExceptionUTC.set(cException.get(Calendar.YEAR), cException.get(Calendar.MONTH),
	    										cException.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
	    								cExceptionUTC.set(Calendar.MILLISECOND, 0);
	    								lExceptionTime = cExceptionUTC.getTimeInMillis();
	   						
	    								cEnd.setTimeInMillis(lEndTimeUTC);
	    								int iDays = 1;
	    								while(cEnd.getTimeInMillis() - cStart.getTimeInMillis() >= 86400000L)
	    								{
	    									cEnd.add(Calendar.HOUR_OF_DAY, -24);
	    									iDays++;
	    								}
										
	    								cExceptionUTC.add(Calendar.DATE, iDays);
	    								lDuration = cExceptionUTC.getTimeInMillis() - lExceptionTime;
	    							}
	    		    				
	    		    				ContentValues exception = new ContentValues();
	    		                    exception.put("originalInstanceTime", lExceptionTime);
	    		                    if(App.GetSdkVersion() >= 14)
	    		                    {
	        		                    exception.put(CalendarTable.ORIGINAL_EVENT, lAndroidId);
	        		                    exception.put("original_sync_id", sSyncId);
	    		                    }
	    		                    else
	    		                    	exception.put(CalendarTable.ORIGINAL_EVENT, sSyncId);

	    		                    // EVENTSTATUS_DELETED marks the instance as canceled
	    		                    exception.put("eventStatus", CalendarTable.EVENTSTATUS_DELETED);
                                	// Timed exceptions keep the master's duration.
                                	exception.put("dtstart", lExceptionTime);
                                	exception.put("title", sSubject);
                                	exception.put("dtend", lExceptionTime + lDuration);
			                        exception.put("calendar_id", lCalendarID);
				    				
			                        if(bAllDay)
			                        	exception.put("eventTimezone", TimeZone.getTimeZone("UTC").getID());
			                        else 
			                        	exception.put("eventTimezone", TimeZone.getDefault().getID());
			                        
			        				if(bAllDay)
			        					exception.put("allDay", 1L);
			        				else
					                    exception.put("allDay", 0L);
			
					                if(App.GetSdkVersion() >= 14)
					                {
			    		                exception.put("hasAttendeeData", 1);
			    		            	exception.put("isOrganizer", 1);
			    		               	exception.put("original_id", lAndroidId);
			    		               	if(bAllDay)
			    		               		exception.put("originalAllDay", 1);
					                }
									Uri uri = CalendarTable.CONTENT_URI;
	
							    	// Same rule as for inserts in syncRecordToAndroidDB into the
							    	// app's own calendar.
							    	if(m_lDJOCalendarID == lCalendarID)
							    	{
							    		exception.put("_sync_id", UUID.randomUUID().toString());
							    		uri = getSyncAdapterUri(uri);
							    	}	
	
									Log.d(TAG, "Creating delete exception: " + sSubject + " on " + new Date(lExceptionTime).toString());
    								mContentResolver.insert(uri, exception);
	    						}
	    					}
	    				}
	    				else
	    				{
							Log.d(TAG, "processDeleteExceptions() - No exception dates to set");
	    				}
	    			}
					else
					{
						Log.d(TAG, "processDeleteExceptions() - Unable to find sync id, record may not have synced yet");
					}
	    		}
	    		else
					Log.d(TAG, "processDeleteExceptions() - Failed to find android id for autoid: " + lCLId);
	  		}
        }
        catch(Exception ex)
        {
        	Log.e(TAG, "processDeleteExceptions()", ex);
        }
        
		if(cursor != null)
			cursor.close();
    }
    
    /**
     * Queues one CL id and runs the exception pass. Ids queued earlier in the same init cycle are
     * checked again; instances found by getExceptions with matching times are not inserted twice.
     */
    public void syncDeleteExceptionsToAndroidDB(long lCLId, long lAndroidId)
    {
    	initialize();
    	m_arraySyncedRecurrings.add(lCLId);
    	processDeleteExceptions();
    }
    
    // will return true if ANY category has an account set
	protected boolean isAnyCategoryAccountSet()
	{
		boolean bResult = false;
		
		// We just need to see if ANY account is set.
        String selection = "accountCalendarId>?";
        String[] selectionArgs = {"0"};
	
		Cursor cursor = App.DB.getCategoryCursor(selection, selectionArgs);
	
		if(cursor != null)
		{
			if(cursor.getCount() > 0)
				bResult = true;
			
			cursor.close();
		}
		return bResult;
	}
	
	/**
	 * Ends every open App.DB transaction before sleeping and begins the same number again
	 * afterwards, so no transaction stays open during the pause. The pause happens once per
	 * pauseSync call.
	 */
	protected void checkPause()
	{
		try
		{
			if(m_lPauseTime > 0)
			{
				Log.d(TAG, "Pausing");
				int iStartTrasnactions = 0;
				while(App.DB.inTransaction())
				{
					iStartTrasnactions++;
					App.DB.endTransaction();
					Log.d(TAG, "Ending transaction");
				}
				Thread.sleep(m_lPauseTime);
				m_lPauseTime = 0;
				while(iStartTrasnactions > 0)
				{
					App.DB.beginTransaction();
					iStartTrasnactions--;
				}
				Log.d(TAG, "Unpausing");
			}
		}
		catch(InterruptedException ex)
		{
			Log.e(TAG, "checkPause()", ex);
		}
	}
	
	/**
	 * Converts an ISO 8601 duration into milliseconds. M means months after P and minutes after T;
	 * months count as 30 days and years as 365.25 days, and other letters such as W are ignored.
	 * Example: "P1DT2H30M" gives 86400 + 7200 + 1800 = 95400 seconds, returned as 95,400,000.
	 */
	public static long convertISO8601Duration(String sDuration)
	{
		String sInt = "";
		boolean bTime = false;
		boolean bPeriod = false;
		int iYears = 0;
		int iMonths = 0;
		int iDays = 0;
		int iHours = 0;
		int iMinutes = 0;
		int iSeconds = 0;
		long lDuration = 0;
		
		int iLen = sDuration.length();
		
		for(int i=0; i<iLen; i++)
		{
			char cBuffer = sDuration.charAt(i);

			if(cBuffer == 'P' && bPeriod == false)
			{
				bPeriod = true;
				sInt = "";
				bTime = false;
				continue;
			}
			if(cBuffer =='T' && bTime == false)
			{
				bTime = true;
				sInt = "";
				bPeriod = false;
				continue;
			}
			if(Utility.isNumber(cBuffer) || cBuffer == '.' || cBuffer == '-')
			{
				sInt = sInt + cBuffer;
				continue;
			}
			
			if(bPeriod)
			{
				switch(cBuffer)
				{
				case 'Y':
					iYears = Integer.parseInt(sInt);
					break;
				case 'M':
					iMonths = Integer.parseInt(sInt);
					break;
				case 'D':
					iDays = Integer.parseInt(sInt);
					break;
				case 'S':
					iSeconds = Integer.parseInt(sInt);
					break;
				}
			}
			else if(bTime)
			{
				switch(cBuffer)
				{
				case 'H':
					iHours = Integer.parseInt(sInt);
					break;
				case 'M':
					iMinutes = Integer.parseInt(sInt);
					break;
				case 'S':
					iSeconds = Integer.parseInt(sInt);
					break;
				}
			}
			else
				continue;

			sInt = "";
		}
		lDuration = (iDays * 24 * 60 * 60) + (iHours * 60 * 60) + (iMinutes * 60) + iSeconds;
		if(iMonths != 0)
			lDuration = lDuration + (iMonths * 30 * 24 * 60 *60);
		if(iYears != 0)
			lDuration = (long)(lDuration + (iYears * 365.25 * 60 * 60 * 24));
		
		return lDuration * 1000;
	}
	
	/**
	 * Creates the app's own calendar through the sync-adapter URI when the platform supports it
	 * and the calendar does not exist yet. Returns true once the insert ran without an exception,
	 * even if it returned null; false when unsupported, already present or on error.
	 */
	public static boolean createDJOCalendar(Context context)
	{
		boolean bRes = false;
		
		if(DejaLink.isDJOCalendarAccountSupported() == false)
			return false;

		try
		{
			CalendarTable.updateUris();
			
			ContentValues values = new ContentValues();
			String sAppName = context.getString(R.string.app_name);
			String sAccountType = AccountHelper.getAccountType(context);
			ContentResolver cr = context.getContentResolver();
			
			long lCalendarId = getDJOCalendarId(context);
			if(lCalendarId < 0)
			{
				Uri uri = CalendarTable.CALENDARS_URI.buildUpon()
						.appendQueryParameter(CalendarTable.SYNC_ACCOUNT, sAppName)
				        .appendQueryParameter(CalendarTable.SYNC_ACCOUNT_TYPE, sAccountType)
				        .appendQueryParameter(CalendarTable.CALLER_IS_SYNCADAPTER, "true")
				        .build();

				values.put("name", context.getString(R.string.app_name));
				values.put(CalendarTable.DISPLAY_NAME, context.getString(R.string.app_name));
				values.put("ownerAccount", context.getString(R.string.app_name));
				
				values.put(CalendarTable.SYNC_ACCOUNT, sAppName);
				values.put(CalendarTable.SYNC_ACCOUNT_TYPE, sAccountType);
				values.put(CalendarTable.VISIBLE, 1);
				values.put("sync_events", 1);
				values.put(CalendarTable.MAX_REMINDERS, 1); 
				values.put(CalendarTable.ACCESS_LEVEL, CalendarTable.CAL_ACCESS_OWNER);
				values.put(CalendarTable.COLOR, CL_Tables.Categories.COLORS[CL_Tables.Categories.getRandomColorIndex()]);
				values.put(CalendarTable.TIMEZONE, TimeZone.getDefault().getID());

				uri = cr.insert(uri, values);
				if(uri != null)
					Log.d(TAG, "createDJOCalendar() - Created calendar (" + uri.toString() + ")");
				else
					Log.d(TAG, "createDJOCalendar() failed");
				
				bRes = true;
			}
			else
			{
				Log.d(TAG, "createDJOCalendar() - Calendar already exists (" + lCalendarId + ")");
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "createDJOCalendar()", ex);
		}
		
		return bRes;
	}
	
	/**
	 * Finds the calendar whose account name is the app name and whose account type is the app's
	 * type; -1 when unsupported, absent, or when the query fails.
	 */
	public static long getDJOCalendarId(Context context)
	{
		long lCalendarId = -1;
		
		if(DejaLink.isDJOCalendarAccountSupported() == false)
			return -1;

		try
		{
			CalendarTable.updateUris();
			
			String[] saSelectionArgs = {context.getString(R.string.app_name), AccountHelper.getAccountType(context)};
			ContentResolver cr = context.getContentResolver();
			String[] columns = new String[] {"_id"};
			String sSelection = CalendarTable.SYNC_ACCOUNT + "=? AND " + CalendarTable.SYNC_ACCOUNT_TYPE + "=?";
			Cursor cursor = cr.query(CalendarTable.CALENDARS_URI, columns, sSelection, saSelectionArgs, null);
			if(cursor != null)
			{
				if(cursor.moveToFirst())
					lCalendarId = cursor.getLong(0);
				cursor.close();
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "getDJOCalendarId()", ex);
		}
		
		return lCalendarId;
	}

	/**
	 * Adds the app's account name and type and the caller-is-sync-adapter flag, so the provider
	 * accepts columns that only a sync adapter may write, such as _sync_id.
	 */
	protected Uri getSyncAdapterUri(Uri uri) 
	{
    	String sAppName = mContext.getString(R.string.app_name);
    	String sAccountType = AccountHelper.getAccountType(mContext);
    	
		return uri.buildUpon()
		        .appendQueryParameter(CalendarTable.SYNC_ACCOUNT, sAppName)
		        .appendQueryParameter(CalendarTable.SYNC_ACCOUNT_TYPE, sAccountType)
		        .appendQueryParameter(CalendarTable.CALLER_IS_SYNCADAPTER, "true")
		        .build();
	}

	/**
	 * Converts one native event row into CL column values: times with all-day and time-zone
	 * adjustments, the rule in CL form merged with native canceled instances, alarm, availability
	 * and, for unlinked events, the calendar's category. Used by processAndroidEvents and
	 * getNativeEventCRC.
	 */
	protected ContentValues nativeEventToContentValues(Cursor cursor, long lAndroidCalendarId, long lAndroidId, long lCLId)
	{
		ContentValues cv = null;
		Calendar cal = Calendar.getInstance();
		Calendar cUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		String sSubject = cursor.getString(2);
        String description = cursor.getString(6);
        String location = cursor.getString(7);
		long lStart = cursor.getLong(3);
		long lEnd = cursor.getLong(4);
		int iAllDay = cursor.getInt(5);
		String duration = cursor.getString(14);
		String sSyncID = cursor.getString(21);
		
		// A native event can have no dtend, and the end is then start plus the duration. Example:
		// "PT3600S" adds 3,600,000 ms.
		if(lEnd == 0 && (duration != null && duration.length() > 0 && duration.startsWith("P")))
			lEnd = lStart + convertISO8601Duration(duration);
		
		// Fix all day events that have an incorrect end date format
		if(iAllDay == 1)
		{
			// Example: an all-day event from D 00:00 to D+1 00:00 ends at D 01:00 after these two
			// steps, and a two-day event ends at D+1 01:00. When dropping a day would end before
			// the start, only the hour is added.
			long lEndAdjusted = lEnd - (1000 * 60 * 60 * 24);
			if(lEndAdjusted >= lStart)
				lEnd = lEndAdjusted;
        }
		if(iAllDay == 1)
			lEnd = lEnd + (1000 * 60 * 60);

		// Zero length events are not allowed
		if(lEnd < lStart)
			lEnd = lStart;
		
		long lAlarm;
        // Column 13 equal to 1 means the event has reminders; otherwise the alarm is -1.
        if(cursor.getInt(13) == 1)
        	lAlarm = getFirstReminderMinutes(lAndroidId);
        else
        	lAlarm = -1;
        
        String sCustomTimeZone = cursor.getString(15);
        String sEventTimeZone = cursor.getString(16);

        // All day events starting at midnight UTC are treated as UTC
        if(iAllDay == 1)
        {
        	cUTC.setTimeInMillis(lStart);
        	if(cUTC.get(Calendar.HOUR_OF_DAY) == 0 && cUTC.get(Calendar.MINUTE) == 0 && cUTC.get(Calendar.SECOND) == 0)
        	{
        		sEventTimeZone = "UTC";
        		sCustomTimeZone = "UTC";
        	}
        }
        
		if(iAllDay == 1 && (sEventTimeZone == null || sEventTimeZone.length() == 0))
			sEventTimeZone = "UTC";
		
        // Zone priority: the event zone, then UTC for all-day events, then the custom zone, then
        // the device default. The chosen zone sets the local timestamps below.
        TimeZone tz = null;
        if(sEventTimeZone != null && sEventTimeZone.length() > 0)
        	tz = TimeZone.getTimeZone(sEventTimeZone);
		else if(iAllDay == 1)
			tz = TimeZone.getTimeZone("UTC");
        else if(sCustomTimeZone != null && sCustomTimeZone.length() > 0)
			tz = TimeZone.getTimeZone(sCustomTimeZone);
        else
        	tz = TimeZone.getDefault();
        cal.setTimeZone(tz);
        
        String sRRuleBuffer = ClSqlDatabase.trimString(cursor.getString(8));
        // Rules longer than one character are put into CL form: an "RRULE:" prefix, an explicit
        // interval, no WKST, and no BYMONTHDAY or BYMONTH for yearly rules, undoing what
        // syncRecordToAndroidDB adds. Example: "FREQ=WEEKLY;BYDAY=MO;WKST=SU" becomes
        // "RRULE:FREQ=WEEKLY;INTERVAL=1;BYDAY=MO".
        if(sRRuleBuffer != null && sRRuleBuffer.length() > 1)
        {
        	String sRRule = "RRULE:" + sRRuleBuffer;
        	
        	// Make the interval explicit
        	if(sRRule.indexOf(";INTERVAL") < 0)
        	{
        		int iFreq = sRRule.indexOf("FREQ=");
        		int iEnd = 0;
        		if(iFreq >= 0)
        			iEnd = sRRule.indexOf(";", iFreq);
        		
        		if(iEnd >= 0)
        			sRRule = sRRule.substring(0, iEnd) + ";INTERVAL=1" + sRRule.substring(iEnd);
        		else
        			sRRule = sRRule + ";INTERVAL=1";
        	}
        	
        	sRRuleBuffer = removeRRuleFlag(sRRule, ";WKST=");
        	if(sRRuleBuffer.indexOf("FREQ=YEARLY") > 0)
        		sRRuleBuffer = removeRRuleFlag(removeRRuleFlag(sRRuleBuffer, ";BYMONTHDAY="), ";BYMONTH=");
        }
        
        // Keep the CL recurrence info when CL has a RECURRENCETYPE_CUSTOM recurrence and Android has none
        boolean bSkipRecurrence = false;
        // When the Android rule is empty and CL holds a RECURRENCETYPE_CUSTOM rule, rrule and exceptionDates are
        // not put. The CL recurrence then survives, since syncRecordToAndroidDB sends RECURRENCETYPE_CUSTOM as no
        // rule.
        if(sRRuleBuffer == null || sRRuleBuffer.length() == 0)
        {
        	if(m_hashAndroidIdToRRule == null)
        		buildAndroidIdToCLIdMap();
        	String sCLRRule = m_hashAndroidIdToRRule.get(lAndroidId);
        	if(sCLRRule != null && sCLRRule.trim().length() > 0)
        	{
        		if(new RecurringHelper(sCLRRule, lStart, null, "").m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_CUSTOM)
        			bSkipRecurrence = true;
        	}
        }
        
        String sExceptions = null;
        // Native canceled instances are merged into the CL exception dates as date-only values in
        // the event zone, skipping dates already there; RecurringHelper then rebuilds the rule.
        if(bSkipRecurrence == false && sRRuleBuffer != null && sRRuleBuffer.length() > 0)
        {
        	if(m_hashAndroidIdToExceptionDates == null)
        		buildAndroidIdToCLIdMap();
        	
        	ArrayList<Long> arrayExceptions = getExceptions(lAndroidId, sSyncID);
        	String sCLExceptions = m_hashAndroidIdToExceptionDates.get(lAndroidId);
        	RecurringHelper recurringHelper = new RecurringHelper(sRRuleBuffer, lStart, sCLExceptions, "");
        	int iCnt = arrayExceptions.size();
        	for(int i=0; i<iCnt; i++)
        	{
        		long lDateOnly = Utility.getDateOnly(arrayExceptions.get(i).longValue(), sEventTimeZone);
        		if(recurringHelper.isException(lDateOnly) == false)
        			recurringHelper.addException(lDateOnly);
        	}
        	sExceptions = recurringHelper.getExceptions();
        	sRRuleBuffer = recurringHelper.toRRule();
        }

		cv = new ContentValues();
		cv.put("recordType", (short) 2);
		cv.put("id", lAndroidId);
		cv.put("subject", sSubject);
		cv.put("note", description);
		cv.put("location", location);
		if (m_bSyncAlarms)
			cv.put("droidAlarm", lAlarm);
        if (App.GetSdkVersion() >= 14)
        {
        	int iAvailability = (int)cursor.getLong(22);
        	
        	// This is the reverse of the availability mapping in syncRecordToAndroidDB:
        	// availability AVAILABILITY_BUSY, AVAILABILITY_FREE and AVAILABILITY_TENTATIVE map to busyStatus 2, 0 and 1.
        	switch(iAvailability)
        	{
        	case CalendarTable.AVAILABILITY_BUSY:
				cv.put("busyStatus", 2);
				break;
        	case CalendarTable.AVAILABILITY_FREE:
        		cv.put("busyStatus", 0);
				break;
        	case CalendarTable.AVAILABILITY_TENTATIVE:
				cv.put("busyStatus", 1);
				break;
        	}
        }

		if(iAllDay == 1)
		{
			cal.setTimeInMillis(lStart);
			long lStartGMT = Utility.DateToGMT(cal, false);
			cal.setTimeInMillis(lEnd);
			long lEndGMT = Utility.DateToGMT(cal, false);
			
			lStart = Utility.verifyUntimedDateInUTC(lStartGMT);
			lEnd = Utility.verifyUntimedDateInUTC(lEndGMT);
		}
		
		cv.put("allDay", iAllDay);
		cv.put("startTimestampUTC", lStart);
		cv.put("endTimestampUTC", lEnd);
		// Local timestamps add the zone's offset at each instant. Example: a zone two hours ahead
		// adds 7,200,000 ms.
		cv.put("startTimestampLocal", lStart + tz.getOffset(lStart));
		cv.put("endTimestampLocal", lEnd + tz.getOffset(lEnd));
		
		if(bSkipRecurrence == false)
		{
			cv.put("rrule", sRRuleBuffer);
			cv.put("exceptionDates", sExceptions);
		}
		
		cv.put("eventTZ", sEventTimeZone);
		cv.put("rruleTZ", sEventTimeZone);
		if(sEventTimeZone != null && sEventTimeZone.length() > 0)
			cv.put("eventTZInfo", CL_Tables.Events.getTimeZoneInfo(mContext, TimeZone.getTimeZone(sEventTimeZone)));

		// Only unlinked events get a category from their calendar, so a CL category set earlier is
		// not overwritten on update.
		if(lCLId <= 0)
		{
			String sCategoryOfCategories = getCategoryForAndroidCalendar(lAndroidCalendarId);
			if(sCategoryOfCategories != null)
			{
				cv.put("clxcategory", sCategoryOfCategories);
				cv.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategoryOfCategories));
			}
		}
		
		return cv;
	}

	/**
	 * Reads the native row and runs it through nativeEventToContentValues before hashing, the
	 * conversion processAndroidEvents also hashes. Returns 0 when the row is missing.
	 */
	protected long getNativeEventCRC(long lAndroidId, long lAndroidCalendarId, long lCLId)
	{
		long lCRC = 0;
		Cursor nativeCursor = null;
		String[] saSelectionArgs = {Long.toString(lAndroidId)};
		nativeCursor = mContentResolver.query(CalendarTable.CONTENT_URI, CalendarTable.sTableColStrArray, "_id=?", saSelectionArgs, null);
		if(nativeCursor != null)
		{
			if(nativeCursor.moveToFirst())
			{
				ContentValues cv = nativeEventToContentValues(nativeCursor, lAndroidCalendarId, lAndroidId, lCLId);
				lCRC = ClSqlDatabase.calculateCRC(cv);
			}
			nativeCursor.close();
		}
		
		return lCRC;
	}
	
	/**
	 * Returns a cursor positioned on the first row, or null when the event does not exist; the
	 * caller must close it.
	 */
	protected Cursor getAndroidRecord(long lAndroidId)
	{
		Cursor nativeCursor = null;
		String[] saSelectionArgs = {Long.toString(lAndroidId)};
		nativeCursor = mContentResolver.query(CalendarTable.CONTENT_URI, CalendarTable.sTableColStrArray, "_id=?", saSelectionArgs, null);
		if(nativeCursor != null && nativeCursor.moveToFirst() == false)
		{
			nativeCursor.close();
			nativeCursor = null;
		}

		return nativeCursor;
	}
	
	/**
	 * A missing native row counts as changed, which sends the caller to the update and then to the
	 * duplicate search.
	 */
	protected boolean isRecordChanged(long lAndroidId, ContentValues cv)
	{
		boolean bChanged = true;
		Cursor cursor = null;

		cursor = getAndroidRecord(lAndroidId);
		if(cursor != null)
		{
			HashMap<String, Boolean> ignoreMap = new HashMap<String, Boolean>();
			ignoreMap.put("hasAlarm", true);
			ignoreMap.put("eventTimezone", true);
			
			bChanged = ClSqlDatabase.isRecordChanged(cursor, cv, ignoreMap);
			cursor.close();
		}

		return bChanged;
	}

	/**
	 * Looks in the calendar for a native event with the same title and start that no CL record
	 * links to, and returns its id, or 0. When there is no candidate at all, the provider contents
	 * are logged.
	 */
	protected long findNativeDuplicate(ContentValues cv, long lCalendarId)
	{
		long lAndroidId = 0;
		Cursor nativeCursor = null;
		int iCount = 0;
		
		if(m_hashAndroidIdToCLId == null)
			buildAndroidIdToCLIdMap();
		
		String sTitle = null;
		if(cv.containsKey("title"))
			sTitle = cv.getAsString("title");
		
		long lStart = 0;
		if(cv.containsKey("dtstart"))
			lStart = cv.getAsLong("dtstart");
		
		String[] saSelectionArgs = {sTitle, Long.toString(lStart), Long.toString(lCalendarId)};
		
		Log.d(TAG, "Selection: title=? AND dtstart=? AND calendar_id=?, SelectionArgs: " + Utility.arrayToString(saSelectionArgs, ";"));
		nativeCursor = mContentResolver.query(CalendarTable.CONTENT_URI, CalendarTable.sTableColStrArray, "title=? AND dtstart=? AND calendar_id=?", saSelectionArgs, null);
		if(nativeCursor != null)
		{
			boolean bNext = nativeCursor.moveToFirst();
			iCount = nativeCursor.getCount();
			while(bNext)
			{
				long lPotentialDuplicateId = nativeCursor.getLong(0);
				
				// Verify this record doesn't exist in CL
				if(m_hashAndroidIdToCLId != null)
				{
					if(m_hashAndroidIdToCLId.containsKey(lPotentialDuplicateId) == false)
					{
						lAndroidId = lPotentialDuplicateId;
						break;
					}
				}
				else
				{
					lAndroidId = lPotentialDuplicateId;
					break;
				}
				bNext = nativeCursor.moveToNext();
			}
			nativeCursor.close();
		}
		
		Log.d(TAG, "findNativeDuplicate() found " + iCount + " potential matches, using id: " + lAndroidId);
		if(iCount == 0)
			DejaLink.logUri(CalendarTable.CONTENT_URI, mContentResolver, null);
		
		return lAndroidId;
	}
	
	private Context getContext()
	{
		return mContext;
	}
	
	/**
	 * Takes effect at the next record; the record in progress finishes.
	 */
	public void cancel()
	{
		m_bCancel = true;
	}
	
	/**
	 * Ignored unless sync is running; the pause happens at the next checkPause.
	 */
	public void pauseSync(long lMs)
	{
		if(m_bSyncing)
		{
			m_lPauseTime = lMs;
		}
	}

	/**
	 * A null callback turns off progress reporting.
	 */
	public void setSyncCallback(ContactsSync.SyncCallback callback)
	{
		mSyncCallback = callback;
	}
}
