/*
 * Holds the column names, column positions, status codes and content URIs used to read and write
 * Android calendar events, and reduces an event row to a CRC32-based checksum. Most URIs and
 * several column names are mutable statics that start with pre-2.2 values. updateUris parses the
 * platform release string and swaps in the newer provider URIs and renamed columns, then rebuilds
 * the cached event projection. calculateEventCRC reads event rows through App.DB and skips columns
 * by position, so its indices must match the order produced by getEventColumns. Callers should run
 * updateUris before using any URI or projection here.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.CalendarContract;

import java.util.zip.CRC32;

public final class CalendarTable implements BaseColumns
{
	public static final String TAG = "CalendarTable";

	/* Due to Android 2.2 we determine Uri location */
	public static final Uri CALENDARS_URI_OLD = Uri.parse("content://calendar/calendars");
	public static final Uri CALENDARS_URI_2_2 = Uri.parse("content://com.android.calendar/calendars");;	
	/**
	 * Starts at the pre-2.2 authority; updateUris replaces it with CALENDARS_URI_2_2 when the
	 * release is 2.2 or later, so read it only after that call.
	 */
	public static Uri CALENDARS_URI = CalendarTable.CALENDARS_URI_OLD;
	
	/* Calendar columns; some of these are replaced at runtime depending on Android version */
	public static final String NAME = "name";
	/**
	 * Of the names in this group, updateUris reassigns DISPLAY_NAME, COLOR, ACCESS_LEVEL,
	 * SYNC_ACCOUNT and SYNC_ACCOUNT_TYPE to their calendar_ and account_ forms on major version 4
	 * and above.
	 */
	public static String DISPLAY_NAME = "displayName";
	public static String COLOR = "color";
	public static String ACCESS_LEVEL = "access_level";
	public static String SYNC_ACCOUNT = "_sync_account";
	public static String SYNC_ACCOUNT_TYPE = "_sync_account_type";
	public static String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
	public static String VISIBLE = "visible";
	public static String MAX_REMINDERS = "maxReminders";
	public static String CAN_MODIFY_TIME_ZONE = "canModifyTimeZone";
	public static String CAN_ORGANIZER_RESPOND = "canOrganizerRespond";

	/* Fields */
	public static final String CALENDAR_ID 	= "calendar_id";
	public static final String TITLE 		= "title";
	public static final String DT_START 	= "dtstart";
	public static final String DT_END 		= "dtend";
	public static final String ALL_DAY 		= "allDay";
	public static final String DESCRIPTION 	= "description";
	public static final String EVENT_LOCATION = "eventLocation";
	public static final String RRULE 		= "rrule";
	public static final String RDATE 		= "rdate";
	public static final String EXRULE		= "exrule";
	public static final String EXDATE		= "exdate";
	public static final String LAST_DATE 	= "lastDate";
	public static final String HAS_ALARM 	= "hasAlarm";
	public static final String REMINDER_DURATION = "reminder_duration";
	public static final String REMINDER_TYPE    = "reminder_type";
	public static final String DURATION     = "duration";
	/**
	 * Non-final: on major version 4 and above updateUris changes it to "calendar_timezone", which
	 * also changes position 15 of the event projection.
	 */
	public static       String TIMEZONE 	= "timezone";
	public static final String EVENT_TIMEZONE = "eventTimezone";
	public static final String SYNC_EVENTS 	= "sync_events";
	public static final String HAS_ATTENDEE_DATA = "hasAttendeeData";
	public static final String HAS_EXTENDED_PROPERTIES = "hasExtendedProperties";
	public static final String SELECTED 	= "selected";
	public static final String URL 			= "url";
	public static final String SYNC_SOURCE 	= "sync_source";
	public static final String HIDE_DECLINED = "hide_declined";
	public static final String ALERTS_VIBRATE = "alerts_vibrate";
	public static final String DELETED		= "deleted";
	public static final String IS_ORGANIZER = "isOrganizer";
	public static final String EVENTSTATUS	= "eventStatus";
	public static final String HIDDEN		= "hidden";
	public static final String ORIGINAL_ID			= "original_id";
    /**
     * Non-final: on major version 4 and above updateUris changes it to "original_id", the same
     * text as ORIGINAL_ID; it fills position 18 of the event projection.
     */
    public static       String ORIGINAL_EVENT		= "originalEvent";
	public static final String ORIGINAL_INSTANCE_TIME = "originalInstanceTime";
    public static final String ORIGINAL_SYNC_ID     = "original_sync_id";
	public static final String ORIGINAL_ALL_DAY		= "originalAllDay";
	public static final String DISPLAY_ORDER		= "displayOrder";
	public static final String OWNER_ACCOUNT        = "ownerAccount";
    public static final String ATTENDEE_STATUS      = "attendeeStatus";
    public static final String ATTENDEE_RELATIONSHIP= "attendeeRelationship";
    public static final String ATTENDEE_TYPE        = "attendeeType";
    public static final String ATTENDEE_EMAIL       = "attendeeEmail";
    public static final String ATTENDEE_NAME        = "attendeeName";
    public static final String ATTENDEE_NAMESPACE   = "attendeeNamespace";
    public static final String ATTENDEE_IDENTITY    = "attendeeIdentity";
    public static final String AVAILABILITY         = "availability";
    public static final String EVENT_ID             = "event_id";
    public static final String SELF_ATTENDEE_STATUS = "selfAttendeeStatus";
    
    /* Reminders fields */
    public static final String METHOD       = "method";
    public static final String MINUTES      = "minutes";
    
	/* Number Constants */
	public static final short _ID_COL 		= 0;
	public static final short CALENDAR_ID_COL = 1;
	public static final short TITLE_COL 	= 2;
	public static final short DT_START_COL 	= 3;
	public static final short DT_END_COL 	= 4;
	public static final short ALL_DAY_COL 	= 5;
	public static final short DESCRIPTION_COL = 6;
	public static final short LOCATION_COL  = 7;
	public static final short RRULE_COL 	= 8;
	public static final short RDATE_COL 	= 9;
	public static final short EXRULE_COL 	= 10;
	public static final short EXDATE_COL 	= 11;
	public static final short LAST_DATE_COL = 12;
	public static final short HAS_ALARM_COL = 13;
	public static final short DURATION_COL  = 14;
	public static final short TIMEZONE_COL 	= 15;
	public static final short EVENT_TIMEZONE_COL = 16;
	public static final short HAS_EXTENDED_PROPERTIES_COL = 17;
	public static final short ORINGAL_EVENT_COL = 18;
	public static final short ORINGAL_INSTANCE_TIME_COL = 19;
	public static final short ORINGAL_ALL_DAY_COL = 20;
	/**
	 * Positions 21 to 26 follow the pre-SDK-14 projection, where _SYNC_ID is 21 and _SYNC_ACCOUNT
	 * through _SYNC_DIRTY fill 22 to 26; the SDK 14 projection has only 23 entries and ends at 22.
	 */
	public static final short SYNC_ID_COL 	= 21;
	public static final short SYNC_ACCOUNT_COL = 22;
	public static final short SYNC_LOCAL_ID_COL = 23;
	public static final short SYNC_VERSION_COL = 24;
	public static final short SYNC_TIME_COL = 25;
	public static final short SYNC_DIRTY_COL = 26;
	/**
	 * Position 22 in the SDK 14 projection, where AVAILABILITY follows _SYNC_ID; in the older
	 * projection that slot holds _SYNC_ACCOUNT, hence the same number as SYNC_ACCOUNT_COL.
	 */
	public static final short AVAILABILITY_COL = 22;
	
	/* Old Sync fields no longer available */
	public static final String _SYNC_ID		    = "_sync_id";	
	public static final String _SYNC_ACCOUNT	= "_sync_account";
	public static final String _SYNC_LOCAL_ID  	= "_sync_local_id";
	public static final String _SYNC_VERSION    = "_sync_version";
	public static final String _SYNC_TIME   	= "_sync_time";
	public static final String _SYNC_DIRTY  	= "_sync_dirty";
	
	/* Constants */	
	public static final long EVENTSTATUS_CONFIRMED = 0;
	public static final long EVENTSTATUS_INVITED   = 1;
	public static final long EVENTSTATUS_DELETED   = 2;
	
	/**
	 * Access levels rise in steps of 100 from NONE at 0 to ROOT at 800; the declaration order here
	 * is not the numeric order.
	 */
	public static long CAL_ACCESS_NONE   	 = 0;
    public static long CAL_ACCESS_OVERRIDE   = 400;
    public static long CAL_ACCESS_OWNER      = 700;
    public static long CAL_ACCESS_READ       = 200;
    public static long CAL_ACCESS_RESPOND    = 300;
    public static long CAL_ACCESS_ROOT       = 800;
    public static long CAL_ACCESS_FREEBUSY   = 100;
    public static long CAL_ACCESS_EDITOR     = 600;
    public static long CAL_ACCESS_CONTRIBUTER= 500;

	public static final int TYPE_NONE = 0;
	public static final int TYPE_REQUIRED = 1;
	public static final int TYPE_OPTIONAL = 2;
	public static final int TYPE_RESOURCE = 3;

	public static final int METHOD_DEFAULT = 0;
	public static final int METHOD_ALERT = 1;
	public static final int METHOD_EMAIL = 2;
	public static final int METHOD_SMS = 3;

	public static final int ATTENDEE_STATUS_NONE = 0;
	public static final int ATTENDEE_STATUS_ACCEPTED = 1;
	public static final int ATTENDEE_STATUS_DECLINED = 2;
	public static final int ATTENDEE_STATUS_INVITED = 3;
	public static final int ATTENDEE_STATUS_TENTATIVE = 4;

	public static final int RELATIONSHIP_NONE = 0;
	public static final int RELATIONSHIP_ATTENDEE = 1;
	public static final int RELATIONSHIP_ORGANIZER = 2;
	public static final int RELATIONSHIP_PERFORMER = 3;
	public static final int RELATIONSHIP_SPEAKER = 4;

	public static final int AVAILABILITY_BUSY = 0;
	public static final int AVAILABILITY_FREE = 1;
	public static final int AVAILABILITY_TENTATIVE = 2;
	
	/**
	 * Built during class initialization, so it holds the pre-4.0 TIMEZONE and ORIGINAL_EVENT until
	 * updateUris rebuilds it; since getEventColumns is a method call, moving this line above those
	 * non-final fields would make it read them as null.
	 */
	public static String[] sTableColStrArray=CalendarTable.getEventColumns();
	
	/* Due to Android 2.2 we determine Uri location */
	public static final Uri CONTENT_URI_OLD 			= Uri.parse("content://calendar/events");
	public static final Uri CONTENT_URI_2_2 			= Uri.parse("content://com.android.calendar/events");
	public static final Uri DELETED_CONTENT_URI_OLD 	= Uri.parse("content://calendar/deleted_events");
	public static final Uri DELETED_CONTENT_URI_2_2 	= Uri.parse("content://com.android.calendar/deleted_events");
	public static final Uri REMINDERS_URI_OLD   		= Uri.parse("content://calendar/reminders");
	public static final Uri REMINDERS_URI_2_2			= Uri.parse("content://com.android.calendar/reminders");
	public static final Uri CALENDAR_ALERTS_URI_OLD   	= Uri.parse("content://calendar/calendar_alerts");
	public static final Uri CALENDAR_ALERTS_URI_2_2		= Uri.parse("content://com.android.calendar/calendar_alerts");
	
	public static Uri CONTENT_URI               = CONTENT_URI_OLD;
	public static Uri DELETED_CONTENT_URI       = DELETED_CONTENT_URI_OLD;
	public static Uri REMINDERS_URI             = REMINDERS_URI_OLD;
	public static Uri CALENDAR_ALERTS_URI       = CALENDAR_ALERTS_URI_OLD;
	/**
	 * Stays null unless updateUris runs on SDK 14 or later with a non-null release string that
	 * parses.
	 */
	public static Uri ATTENDEE_URI              = null;
	
	/**
	 * Private constructor: the class only carries static members and is never instantiated.
	 */
	private CalendarTable()
	{
	}
	
	/**
	 * Loads the event through App.DB.getEvent and checksums its first row; returns 0 when the
	 * cursor is null or has no rows, and closes any cursor it received.
	 */
	public static long calculateEventCRC(long lEventID)
	{
		long lCRC=0;

		Cursor cursor = App.DB.getEvent(lEventID);

		if(cursor!=null)
		{
			if(cursor.moveToFirst())
				lCRC = calculateEventCRC(cursor);

			cursor.close();
		}

		return lCRC;
	}

	/**
	 * Checksums the row the cursor currently points at, so the caller must position it first; only
	 * getCount is checked here. Columns are read by index, so the cursor must use the
	 * getEventColumns order.
	 */
	public static long calculateEventCRC(Cursor cursor)
	{
	    // The CRC32 is not reset between columns, so each getValue below is the CRC of all
	    // included bytes read so far, and the result is the sum of those running values.
	    CRC32 crc32 = new CRC32();
	    
		long lCRC = 0;

		try
		{
			if(cursor!=null)
			{
				if(cursor.getCount()>0)
				{
					int iColCount = cursor.getColumnCount();
					for(int iCol=0;iCol<iColCount;iCol++)
					{
						// Skips the row id, both time zone columns, the recurrence rule, the
						// location, the original instance time and the sync time; SYNC_TIME_COL is
						// 25, so it only applies to the older 27-column projection.
						if(iCol!=_ID_COL && 
								iCol!=TIMEZONE_COL &&
								iCol!=RRULE_COL &&
								iCol!=LOCATION_COL &&
								iCol!=EVENT_TIMEZONE_COL &&
								iCol!=ORINGAL_INSTANCE_TIME_COL &&
								iCol!=SYNC_TIME_COL)
						{
							String szData = cursor.getString(iCol);
							// A null column adds nothing, while an empty string adds no bytes but
							// still adds the current running value again, so the two give
							// different sums.
							if(szData!=null)
							{
								crc32.update(szData.getBytes());
								
								// Example with included values "a" then "b": the sum is CRC32("a")
								// plus CRC32("ab"). Each term is below 2^32, so with the 23 or 27
								// columns of these projections the long cannot overflow.
								lCRC+=crc32.getValue();
							}
						}

					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception while reading is logged and the sum built so far is returned, so a
			// failure can yield a partial, non-zero checksum.
			Log.log("calculateEventCRC()", e);
		}

		return lCRC;
	} //calculateEventCRC()
    
    /**
     * Parses Build.VERSION.RELEASE into major and minor numbers, then picks the provider URIs for
     * 2.2 and later and the column names for major 4 and later, and sets ATTENDEE_URI by SDK
     * level. Each branch assigns fixed values, so repeated calls give the same state. A null
     * release string changes nothing.
     */
    public static void updateUris() 
    {
        String  szVersion = Build.VERSION.RELEASE;
        int     iSdkInt   = App.GetSdkVersion();
        
        if(szVersion!=null) 
        {
            try {
                String  szMajor    = "0";
                String  szMinor    = "0";
                String  szRest     = "";
                int     iMajor     = 0;
                int     iMinor     = 0;
                int     iDot1      = -1;
                int     iDot2      = -1;
                
                // Example "2.2.1": the first dot is at 1, major is "2", rest is "2.1", the second
                // dot is at 1, minor is "2", so the 2.2 URIs apply.
                iDot1 = szVersion.indexOf('.');
                if(iDot1>=0) {
                    szMajor     = szVersion.substring(0, iDot1);
                    szRest      = szVersion.substring(iDot1+1);
                    
                    iDot2 = szRest.indexOf('.');
                    
                    // check if there is a - in the version instead of a .
                    int iDash = szRest.indexOf('-');
                    // The dash wins only when it comes before any dot, e.g. "2.3-update1" gives
                    // rest "3-update1", no dot, dash at 1, so minor is "3".
                    if(iDash >= 0 && (iDash < iDot2 || iDot2 < 0)) {
                        iDot2 = iDash;
                    }
                    
                    if(iDot2>=0) {
                        szMinor = szRest.substring(0, iDot2);
                    }
                    else {
                        // With no second dot or dash the whole rest is the minor part, e.g. "4.1"
                        // gives minor "1".
                        szMinor = szRest;
                    }
                    
                    // A major part that is not numeric, or a minor part without leading digits,
                    // throws NumberFormatException. The catch below then leaves every URI and
                    // column name at its old value. A letter suffix on the minor part is ignored.
                    iMajor = Integer.parseInt(szMajor);
                    int iMinorEnd = 0;
                    while(iMinorEnd < szMinor.length() && Character.isDigit(szMinor.charAt(iMinorEnd))) {
                        iMinorEnd++;
                    }
                    iMinor = Integer.parseInt(szMinor.substring(0, iMinorEnd));
                }
                else {
                    // A release with no dot, such as "5", is taken as major 5 with minor 0; a
                    // non-numeric one throws and is caught below.
                    iMajor = Integer.parseInt(szVersion);
                }
                
                // Minor only matters when major is 2: "2.1" keeps the old URIs, while "2.2" and
                // "3.0" switch.
                if(iMajor > 2 || (iMajor == 2 && iMinor >= 2)) { 
                    Log.d(TAG, "updateUris() using new uris");
                    CALENDARS_URI           = CalendarTable.CALENDARS_URI_2_2;
                    CONTENT_URI             = CalendarTable.CONTENT_URI_2_2;
                    DELETED_CONTENT_URI     = CalendarTable.DELETED_CONTENT_URI_2_2;
                    REMINDERS_URI           = CalendarTable.REMINDERS_URI_2_2;
                    CALENDAR_ALERTS_URI     = CalendarTable.CALENDAR_ALERTS_URI_2_2;
                }
                
                // Android 4.0 and later use different fields for the Calendar Table
                if(iMajor >= 4) {
                    DISPLAY_NAME                    = "calendar_displayName";
                    CalendarTable.COLOR             = "calendar_color";
                    CalendarTable.ACCESS_LEVEL      = "calendar_access_level";
    
                    TIMEZONE = "calendar_timezone";
                    ORIGINAL_EVENT = "original_id";
                    SYNC_ACCOUNT = "account_name";
                    SYNC_ACCOUNT_TYPE = "account_type";
                    
                    // Rebuilt because the cached projection captured TIMEZONE and ORIGINAL_EVENT
                    // when it was made; without this it would keep the old names.
                    sTableColStrArray    = CalendarTable.getEventColumns();
                }
                
                // SDK 14 and later: below that ATTENDEE_URI stays null.
                if(iSdkInt >= 14) {
                    // This runs after the parse, so a release string that fails to parse also
                    // leaves ATTENDEE_URI null even on SDK 14.
                    updateUris14();
                }
            }
            catch(Exception e) {
                Log.e(TAG, "updateUris()", e);
            }
        }
    } //updateUris()
    
    @TargetApi(14)
    public static void updateUris14() {
        ATTENDEE_URI = CalendarContract.Attendees.CONTENT_URI;
    }
	
	/** 
	 *  return the proper columns depending on Android Version - no syncing stuff on newer version
	 */
	public static String[] getEventColumns() {
        // The order here defines the *_COL positions: SDK 14 and later get 23 names ending in
        // _SYNC_ID and AVAILABILITY, older SDKs get 27 ending in the five legacy sync columns.
        // TIMEZONE and ORIGINAL_EVENT are read at call time, so the result depends on whether
        // updateUris has run.
        if(App.GetSdkVersion() >= 14) {
            return new String[]
              {_ID, 
                    CALENDAR_ID, TITLE, DT_START, DT_END, ALL_DAY,
                    DESCRIPTION, EVENT_LOCATION, RRULE, RDATE, EXRULE, EXDATE,
                    LAST_DATE, HAS_ALARM, DURATION, TIMEZONE, EVENT_TIMEZONE,
                    HAS_EXTENDED_PROPERTIES, ORIGINAL_EVENT, ORIGINAL_INSTANCE_TIME, ORIGINAL_ALL_DAY, _SYNC_ID,
                    AVAILABILITY};
        }
        else {
            return new String[]
                     { CalendarTable._ID, 
                                CalendarTable.CALENDAR_ID, CalendarTable.TITLE, CalendarTable.DT_START, CalendarTable.DT_END, CalendarTable.ALL_DAY,
                                CalendarTable.DESCRIPTION, CalendarTable.EVENT_LOCATION, CalendarTable.RRULE, CalendarTable.RDATE, CalendarTable.EXRULE, CalendarTable.EXDATE,
                                CalendarTable.LAST_DATE, CalendarTable.HAS_ALARM, CalendarTable.DURATION, CalendarTable.TIMEZONE, CalendarTable.EVENT_TIMEZONE,
                                CalendarTable.HAS_EXTENDED_PROPERTIES, CalendarTable.ORIGINAL_EVENT, CalendarTable.ORIGINAL_INSTANCE_TIME, CalendarTable.ORIGINAL_ALL_DAY, CalendarTable._SYNC_ID,
                                CalendarTable._SYNC_ACCOUNT, CalendarTable._SYNC_LOCAL_ID, CalendarTable._SYNC_VERSION, CalendarTable._SYNC_TIME,
                                CalendarTable._SYNC_DIRTY};
        }
	}
}
