package com.zaldanix.clusbsync;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * One event occurrence as laid out in the day view. Instances sort longest first, then by earlier
 * start, which is the order getAll() uses to assign side-by-side conflict columns.
 */
public class EventViewInfo implements Comparable<EventViewInfo>
{
	public static final String TAG = "EventViewInfo";
	public long    m_lID             = 0;
	public long    m_lMasterID       = 0;
	public long    m_lStartTime      = 0;
	public long    m_lEndTime        = 0;
	public long    m_lDuration       = 0;
	public boolean m_bAllday         = false;
	public int     m_iColor          = 0;
	public String  m_sSubject        = "";
	public String  m_sRRule			 = "";
	public String  m_sPartialNote    = "";
	public long    m_lDisplayDay     = 0;
	public int     m_iConflicts      = 0;
	public int     m_iConflictInstance = 0;
	public String  m_sContactNames   = null;
	public String  m_sContactIds     = null;	
	public String  m_sLocation       = null;
	public boolean m_bIsPrivate      = false;
	public boolean m_bCompleted      = false;
	protected int  m_iBusyStatus     = 2;
	public boolean m_bAlarmed = false;
	public boolean m_bConflictsSameIf30MinuteHeight = true;
	
	public int m_iHour   = 0;
	public int m_iMinute = 0;
	
	public EventViewInfo(long lID, long lMasterID, long lStartTime, long lEndTime, boolean bAllday, int iColor, String sSubject, String sRRule, String sContactNames, String sLocation, boolean bPrivate, boolean bCompleted, long lDisplayDay, String sContactIds, int iBusyStatus, boolean bAlarmed, String sPartialNote)
	{
		m_lMasterID  = lMasterID;
		m_lStartTime = lStartTime;
		m_lEndTime   = lEndTime;
		m_lID        = lID;
		m_bAllday    = bAllday;
		m_iColor     = iColor;
		m_sSubject   = sSubject;
		// Duration is taken before the times are snapped to the second, so it can differ slightly
		// from m_lEndTime - m_lStartTime.
		m_lDuration  = lEndTime - lStartTime;
		m_sRRule     = sRRule;
		m_sPartialNote = sPartialNote;
		
		// A blank or whitespace-only rule is stored as null, so null is the only "no rule" value
		// to test for.
		if (m_sRRule != null)
		{
			m_sRRule = m_sRRule.trim();
			if (m_sRRule.length() == 0)
				m_sRRule = null;
		}
		
		// This snaps the event to the second
		m_lStartTime = m_lStartTime - (m_lStartTime % 1000);
		// For times before the epoch the remainder is negative, so these values round toward zero
		// rather than down.
		m_lEndTime   = m_lEndTime   - (m_lEndTime   % 1000);
		
		m_sContactNames   = sContactNames;
		m_sLocation       = sLocation;
		m_bIsPrivate      = bPrivate;
		m_bCompleted      = bCompleted;
		m_lDisplayDay     = lDisplayDay;
		m_sContactIds     = sContactIds;
		m_iBusyStatus     = iBusyStatus;
		m_bAlarmed        = bAlarmed;
		
		// Hour and minute come from the snapped start in the default time zone.
		updateDayTimeValues();
	}
	
	/**
	 * Get all of the events between two times (Most likely for the day view).
	 * @param lStartTime the start time of all the events
	 * @param lEndTime the end time for all the events
	 * @return an ArrayList of the events for the date sorted by the duration where the longest event is first
	 */
	public static ArrayList<EventViewInfo> getAll(long lStartTime, long lEndTime)
	{
		return getAll(lStartTime, lEndTime, true);
	}
	
	/**
	 * Get all of the events between two times (Most likely for the day view).
	 * @param lStartTime the start time of all the events
	 * @param lEndTime the end time for all the events
	 * @param bIncludeNonConfirmedMeetings true if you want to include meetings that have not been confirmed
	 * @return an ArrayList of the events for the date sorted by the duration where the longest event is first
	 */
	public static ArrayList<EventViewInfo> getAll(long lStartTime, long lEndTime, boolean bIncludeNonConfirmedMeetings)
	{
		return getAll(lStartTime, lEndTime, bIncludeNonConfirmedMeetings, 1);
	}
	/**
	 * Get all of the events between two times (Most likely for the day view).
	 * @param lStartTime the start time of all the events
	 * @param lEndTime the end time for all the events
	 * @param bIncludeNonConfirmedMeetings true if you want to include meetings that have not been confirmed
	 * @param lDisplayDay the day being displayed
	 * @return an ArrayList of the events for the date sorted by the duration where the longest event is first
	 */
	public static ArrayList<EventViewInfo> getAll(long lStartTime, long lEndTime, boolean bIncludeNonConfirmedMeetings, long lDisplayDay)
	{
		return getAll(lStartTime, lEndTime, bIncludeNonConfirmedMeetings, lDisplayDay, null);
	}
	
	/**
	 * Get all of the events between two times (Most likely for the day view).
	 * @param lStartTime the start time of all the events
	 * @param lEndTime the end time for all the events
	 * @param bIncludeNonConfirmedMeetings true if you want to include meetings that have not been confirmed
	 * @param lDisplayDay the day being displayed
	 * @param aAlreadyFound the ArrayList of events already found.  This can be null if no events have been found yet.
	 * @return an ArrayList of the events for the date sorted by the duration where the longest event is first
	 */
	public static ArrayList<EventViewInfo> getAll(long lStartTime, long lEndTime, boolean bIncludeNonConfirmedMeetings, long lDisplayDay, ArrayList<EventViewInfo> aAlreadyFound)
	{
		return getAll(lStartTime, lEndTime, bIncludeNonConfirmedMeetings, lDisplayDay, aAlreadyFound, "*");
	}
	/**
	 * Get all of the events between two times (Most likely for the day view).
	 * @param lStartTime the start time of all the events
	 * @param lEndTime the end time for all the events
	 * @param bIncludeNonConfirmedMeetings true if you want to include meetings that have not been confirmed
	 * @param lDisplayDay the day being displayed
	 * @param aAlreadyFound the ArrayList of events already found.  This can be null if no events have been found yet.
	 * @param sCategoryFilter the category filter, "*" for all categories
	 * @return an ArrayList of the events for the date sorted by the duration where the longest event is first
	 */
	public static ArrayList<EventViewInfo> getAll(long lStartTime, long lEndTime, boolean bIncludeNonConfirmedMeetings, long lDisplayDay, ArrayList<EventViewInfo> aAlreadyFound, String sCategoryFilter)
	{
		ArrayList<EventViewInfo> aEvents       = aAlreadyFound;
		HashMap<Long, EventViewInfo> mEvents   = new HashMap<Long, EventViewInfo>();
		Cursor                   c             = null;
		Calendar                 cal           = Calendar.getInstance();
		
		try
		{
			long lID        = 0;
			long lMasterID  = 0;
			long lStart     = 0;
			long lEnd       = 0;
			long lDisplay   = 0;
			int  iAllday    = 0;
			int  iColor     = 0;
			String sSubject = "";
			String sRRule   = "";
			String sPartialNote = null;
			String sContactNames = null;
			String sContactIds   = null;
			String sLocation     = null;
			boolean bIsPrivate   = false;
			boolean bCompleted   = false;
			int iBusyStatus      = 2;
			boolean bAlarmed     = false;
			
			if (aEvents == null)
				aEvents = new ArrayList<EventViewInfo>();
			else
			{
				// Load the event hash map so we don't add duplicates
				int iCount = aEvents.size();
				for (int x=0; x<iCount; x++)
				{
					EventViewInfo eventViewInfo = aEvents.get(x);
					// Only IDs passed in are entered here; rows added from this query are not put
					// in the map.
					mEvents.put(eventViewInfo.m_lID, eventViewInfo);
				}
			}
			
			Log.startTimer();
			Log.d(TAG, "getAll("+lStartTime+", "+lEndTime+") START");
			
			ArrayList<String> cols = new ArrayList<String>();
			for (String col : CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED)
				cols.add(col);
			
			cols.add("note");
			// The note is appended after the joined fields so the fixed cursor indices 0 to 20
			// below keep pointing at the same columns.
			int iColPartialNote = cols.size() - 1;
			
			String[] as = new String[cols.size()];
			as = cols.toArray(as);			
			
			c = App.DB.getInternalEvents(as, sCategoryFilter, lStartTime, lEndTime, bIncludeNonConfirmedMeetings, lDisplayDay);
			if (c != null)
			{
				for (boolean bMore = c.moveToFirst(); bMore == true; bMore = c.moveToNext())
				{
					lID                 = c.getLong(0);
					if (mEvents.containsKey(lID) == false)
					{
						lMasterID           = c.getLong(1);
						lDisplay            = c.getLong(2);
						lStart              = c.getLong(4);
						lEnd                = c.getLong(5);					
						iAllday             = c.getInt(6);
						iColor              = c.getInt(8);
						sSubject            = c.getString(11);
						sRRule              = c.getString(14);
						sLocation           = c.getString(13);
						bIsPrivate          = c.getInt(15)==1;					
						sContactNames       = c.getString(16);
						bCompleted          = c.getInt(18) == 1;
						sContactIds         = c.getString(19);
						iBusyStatus         = c.getInt(20);
						// True only while the value in column 7 is later than the current time.
						bAlarmed            = c.getLong(7) > System.currentTimeMillis();
						
						if (iColPartialNote >= 0)
						{
							sPartialNote = c.getString(iColPartialNote);
							if (sPartialNote != null)
							{
								// Keeps at most 500 characters: 497 of the note plus "...".
								if (sPartialNote.length() > 500)
									sPartialNote = sPartialNote.substring(0, 500-3) + "...";
							}
						}
						
						{
							// An event starting on an earlier day is drawn from midnight of the
							// display day. One ending on a later day is cut at the next midnight.
							// For example, 22:00 the day before to 02:00 becomes 00:00 to 02:00,
							// and a middle day of a multi-day event spans the full 24 hours.
							if (isOnSameDay(lStart, lDisplay) == false)
							{
								lStart = getDate(lDisplay, 0);
							}
							
							if (isOnSameDay(lEnd, lDisplay) == false)
							{
								cal.setTimeInMillis(EventViewInfo.getDate(lDisplay, 0));
								cal.add(Calendar.DATE, 1);
								lEnd = cal.getTimeInMillis();
							}
							
							cal.setTime(new Date(lEnd));
							EventViewInfo ev = new EventViewInfo(lID, lMasterID, lStart, lEnd, iAllday==1, iColor, sSubject, sRRule, sContactNames, sLocation, bIsPrivate, bCompleted, lDisplay, sContactIds, iBusyStatus, bAlarmed, sPartialNote);
							aEvents.add(ev);
						}				
					}
				}
				c.close();
				
				// Sorting must come before the conflict pass, which only compares each event with
				// the ones placed ahead of it.
				Collections.sort(aEvents);
				
				// The stored setting is 0 to 4, with 4 as the default. The conflict test stretches
				// short events to the matching minimum length.
				int  iEventHeight = (int)App.getPrefLong("eventMinHeight", 4);
				long lMinDuration = dayViewHeightToMinDuration(iEventHeight);
				long lMinDuration30MinuteHeight = dayViewHeightToMinDuration(3); // 3 = 30 minutes
				
				ArrayList<EventViewInfo> aConflicts      = new ArrayList<EventViewInfo>();
				ArrayList<Object>        aConflictHeader = new ArrayList<Object>();
				int iCount = aEvents.size();
				for (int x=0; x<iCount; x++)
				{
					EventViewInfo ev = aEvents.get(x);
	
					aConflicts.clear();
					// Only earlier entries, which are longer or equal in duration, have columns
					// yet.
					for (int y=x-1;y>=0; y--)
					{
						EventViewInfo evYLess1 = aEvents.get(y);
						boolean bConflict  = isConflict(ev, evYLess1, lMinDuration);
						boolean bConflict2 = iEventHeight != 3 ? isConflict(ev, evYLess1, lMinDuration30MinuteHeight) : bConflict; // With a 30 minute height both checks are the same
						
						if (bConflict == true)
							aConflicts.add(evYLess1);
	
						// Marks both events when the overlap depends on the height setting, so a
						// 30 minute layout would differ.
						if (bConflict != bConflict2)
						{
							// The events conflict at one minimum height but not at the 30 minute height
							ev.m_bConflictsSameIf30MinuteHeight       = false;
							evYLess1.m_bConflictsSameIf30MinuteHeight = false;
						}
					}
					
					// Each column used by an overlapping earlier event is marked, and the lowest
					// free index is taken. With columns 0 and 2 taken, the event gets 1. With 0
					// and 1 taken, it opens column 2.
					int  iLargestConflict = -1;
					int  iMaxConflict     = 0;
					int  iCountConflict   = aConflicts.size();
					aConflictHeader.clear();
					for (int y=0; y<iCountConflict; y++)
					{
						EventViewInfo evConflict = aConflicts.get(y);
						
						while (aConflictHeader.size() <= evConflict.m_iConflictInstance)
							aConflictHeader.add(null);
						
						aConflictHeader.set(evConflict.m_iConflictInstance, "used"); // This just needs to be anything that is not null
						if ( evConflict.m_iConflicts > iMaxConflict)
							iMaxConflict = evConflict.m_iConflicts;
					}
					
					int iCountHeader = aConflictHeader.size();
					for (int y=0; y<iCountHeader; y++)
					{
						if (aConflictHeader.get(y) == null)
						{
							iLargestConflict = y;
							break;
						}
					}
					
					// No free slot was found so use a new one after the last
					if (iLargestConflict == -1)
					{
						iLargestConflict = iCountHeader;
						// The column count grows only when the new column index reaches past the
						// current maximum.
						if (iCountHeader > iMaxConflict)
							iMaxConflict++;
					}
					
					ev.m_iConflictInstance = iLargestConflict;
					ev.m_iConflicts        = iMaxConflict;
					
					// Update all of the conflicts to match the maximum conflict size.
					if (iLargestConflict == iCountHeader)
					{
						for (int y=0; y<iCountConflict; y++)
							aConflicts.get(y).m_iConflicts = iMaxConflict;
					}
					
					// Keeps the column index from exceeding the column count.
					if (ev.m_iConflictInstance > ev.m_iConflicts)
						ev.m_iConflictInstance = ev.m_iConflicts;
				}
			}
			
			Log.d(TAG, "getAll() DONE "+ "("+Log.endTimer()+"ms)");
		}
		catch (Exception ex)
		{
			Log.e(TAG, "getAll()", ex);
		}
		
		return aEvents;
	}
	
	/**
	 * Each event is first stretched to at least lMinDuration. With a 30 minute minimum,
	 * 10:00-10:05 and 10:20-10:30 conflict, because the first becomes 10:00-10:30.
	 */
	private static boolean isConflict(EventViewInfo ev1, EventViewInfo ev2, long lMinDuration)
	{
		long lEv1End   = ev1.m_lEndTime;
		long lEv2End   = ev2.m_lEndTime;
		long lEv1Start = ev1.m_lStartTime;
		long lEv2Start = ev2.m_lStartTime;
		
		if (lEv1End - lEv1Start < lMinDuration)
			lEv1End = lEv1Start + lMinDuration;
		
		if (lEv2End - lEv2Start < lMinDuration)
			lEv2End = lEv2Start + lMinDuration;
		
		{
			boolean bConflict = false;
			
			// The strict comparisons mean that one event ending exactly when the other starts is
			// not a conflict. The third test catches ev1 covering ev2, including identical spans.
			if (lEv1Start > lEv2Start && lEv1Start < lEv2End)
				bConflict = true;
			else if (lEv1End > lEv2Start && lEv1End < lEv2End)
				bConflict = true;
			else if (lEv1Start <= lEv2Start && lEv1End >= lEv2End)
				bConflict = true;
			
			// Two all-day events on the same display day always conflict, whatever their times.
			if (ev1.m_bAllday == true && ev2.m_bAllday == true)
			{
				if (ev1.m_lDisplayDay == ev2.m_lDisplayDay)
					bConflict = true;
			}
			
			// An all-day and a timed event never conflict, even if their times overlap.
			if (ev1.m_bAllday != ev2.m_bAllday)
				bConflict = false;
			
			return bConflict;
		}
	}
	
	/**
	 * Compare this EventViewInfo with another.  Usually for sorting
	 * @param ev the EventViewInfo to compare this with
	 */
	@Override
	public int compareTo(EventViewInfo ev)
	{
		if (m_lDuration > ev.m_lDuration)
			return -1;
		else if (m_lDuration < ev.m_lDuration)
			return 1;
		else
		{
			if (m_lStartTime < ev.m_lStartTime)
				return -1;
			else if (m_lStartTime > ev.m_lStartTime)
				return 1;
			else
				return 0;
		}
	}
	
	/**
	 * Returns the calendar date of lDate combined with the time of day of lTime, in the default
	 * time zone, with milliseconds zeroed. An lTime of 0 yields midnight, so the epoch instant
	 * itself cannot be passed as a time.
	 */
	public static long getDate(long lDate, long lTime)
	{
		Calendar cal = Calendar.getInstance();
				
		cal.setTime(new Date(lDate));
		int iYear   = cal.get(Calendar.YEAR);
		int iMonth  = cal.get(Calendar.MONTH);
		int iDay    = cal.get(Calendar.DATE);
		int iHour   = 0;
		int iMinute = 0;
		int iSecond = 0;
		
		if (lTime != 0)
		{
			cal.setTime(new Date(lTime));
			iHour   = cal.get(Calendar.HOUR_OF_DAY);
			iMinute = cal.get(Calendar.MINUTE);
			iSecond = cal.get(Calendar.SECOND);
		}
		
		cal.set(iYear, iMonth, iDay, iHour, iMinute, iSecond);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime().getTime();
		
	}
	
	/**
	 * Compares calendar dates in the default time zone, not 24-hour spans.
	 */
	public static boolean isOnSameDay(long lDate1, long lDate2)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(lDate1));
		int iYear1   = cal.get(Calendar.YEAR);
		int iMonth1  = cal.get(Calendar.MONTH);
		int iDay1    = cal.get(Calendar.DATE);
		
		cal.setTime(new Date(lDate2));
		int iYear2   = cal.get(Calendar.YEAR);
		int iMonth2  = cal.get(Calendar.MONTH);
		int iDay2    = cal.get(Calendar.DATE);
		
		return (iYear1 == iYear2 && iMonth1 == iMonth2 && iDay1 == iDay2);
	}
	
	/**
	 * Update the m_iHour and m_iMinutes values
	 */
	public void updateDayTimeValues()
	{
		Calendar cal = Calendar.getInstance();
		
		cal.setTimeInMillis(m_lStartTime);
		
		m_iHour   = cal.get(Calendar.HOUR_OF_DAY);
		m_iMinute = cal.get(Calendar.MINUTE);
	}
	
	/**
	 * The day view has options for setting the event height to 0-4 this method allows
	 * the code to find out how long an event is if it is really the minumum height
	 * because when checking for conflicts we will need to make sure to set the event to its
	 * minimum height before doing the check.
	 * @param iHeight the height setting from the option
	 * @return the time in ms that the option equals
	 */
	private static long dayViewHeightToMinDuration(int iHeight)
	{
		// The day view has options for setting the event height to 0-4
		switch(iHeight)
		{
			case 0: // 10min
				return 600000;
			case 1: // 15min
				return 900000;
			case 2: // 20min
				return 1200000;
			case 3: // 30min
				return 1800000;
			case 4: // 15min
				return 900000;
			default: // 30min
				return 1800000;
		}		
	}
	
}
