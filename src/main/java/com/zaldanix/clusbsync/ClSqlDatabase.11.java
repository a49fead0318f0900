package com.zaldanix.clusbsync;

import android.content.ContentValues;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ClSqlDatabase 
{
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	
	/**
	 * Expands one event into internal_events rows inside a transaction. Returns the number of rows
	 * inserted, or 0 when the record is skipped.
	 */
	public int addInternalEventFromContentValues(ContentValues cv, long lRepopulateStartDate, long lRepopulateEndDate)
	{
		int iResult = 0;
		long lId = 0;
		
		long lCurrentTime = System.currentTimeMillis();
		
		Calendar calGMT = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Calendar cal = Calendar.getInstance();
		
		try
		{
			beginTransaction();
			
			// If a key is missing, the cast unboxes null and throws. The catch below then logs the
			// id, and this record adds nothing.
			lId = (Long)cv.getAsLong("id");
			
			long lStartDate = (Long)cv.getAsLong("startTimestampUTC");
			long lEndDate = (Long)cv.getAsLong("endTimestampUTC");
			long lAllDay = (Long)cv.getAsLong("allDay");
			long lRecordType = (Long)cv.getAsLong("recordType");
			String rrule = cv.getAsString("rrule");
			String eventTZ = cv.getAsString("eventTZ");
			
			long lFirstInstanceDate = (Long)cv.getAsLong("firstInstanceDate");
			long lLastInstanceDate = (Long)cv.getAsLong("lastInstanceDate");
			String exceptionDates = cv.getAsString("exceptionDates");
			String customDates = cv.getAsString("customDates");
			
			long lMinAlarmTime = (Long)cv.getAsLong("minAlarmTime");
			
			long lLastSnoozeTime = (Long)cv.getAsLong("lastSnoozeTime");
			long lLastSnooze = (Long)cv.getAsLong("lastSnooze");
			int iLocalTime = (Integer)cv.getAsInteger("localTime");
			
			boolean bUseLocalTime = false;
			
			// In home-zone-only mode, localTime values 1 and 3 turn on local time. Otherwise the
			// global setting decides.
			if (App.usePhoneLocalTimeHomeTZOnly())
			{
				if (iLocalTime == 1 || iLocalTime == 3)
					bUseLocalTime = true;
				else
					bUseLocalTime = false;
			}
			else
			{
				bUseLocalTime = App.usePhoneLocalTime();
			}
			
			if (lStartDate == Long.MAX_VALUE || lStartDate == Long.MIN_VALUE || lEndDate == Long.MAX_VALUE || lEndDate == Long.MIN_VALUE)
			{
				// Out of range dates are added as they are
			}

			if (rrule != null)
				rrule = rrule.trim();
			
			// All day events are kept in UTC
			if (lAllDay == 1)
				eventTZ = "UTC";
			
			// A missing zone falls back to the device zone.
			if (eventTZ == null || eventTZ.length() == 0)
				eventTZ = TimeZone.getDefault().getID();
			
			long lStartDateLocal = lStartDate;
			if (cv.containsKey("startTimestampLocal"))
				lStartDateLocal = (Long)cv.getAsLong("startTimestampLocal");
			
			String categorystr = cv.getAsString("clxcategory");

			
			if (lAllDay == 1 && lStartDateLocal != 0 && lStartDate != Utility.verifyUntimedDateInUTC(lStartDate))
			{
				// utcStartAllDay works out to lStartDateLocal. For example, start 1000 and local
				// 400 give a difference of 600 and a start of 400.
				long lTimeDiff = (lStartDate - lStartDateLocal);
				long utcStartAllDay = lStartDate - lTimeDiff;
				
				lStartDate = Utility.DateToLocal(utcStartAllDay);
				lEndDate = Utility.DateToLocal(lEndDate - (utcStartAllDay - lStartDateLocal));
			}
			
			// We are using the Phone Local Time and the Raw Time.  Convert to Local Time
			if (bUseLocalTime && lAllDay == 0 && (rrule == null || rrule.length() == 0))
			{
				if (!eventTZ.equalsIgnoreCase(TimeZone.getDefault().getID()))
				{
					lStartDate = changeTimeZoneAndKeepTime(lStartDate, eventTZ);
					lEndDate = changeTimeZoneAndKeepTime(lEndDate, eventTZ);
				}
			}
			
			if (lAllDay == 1)
			{
				lStartDate = Utility.verifyUntimedDateInUTC(lStartDate);
				lEndDate = Utility.verifyUntimedDateInUTC(lEndDate);
				
				// The end date must not be before the start date
				if (lEndDate < lStartDate)
					lEndDate = lStartDate;
			}
			
			long lAlarmMins = (Long)cv.getAsLong("alarmMins");
			// Converts minutes to ms, so 15 gives 900000. An alarmMins of -1 means no alarm for
			// the instances.
			long lAlarmOffset = lAlarmMins * 60 * 1000;
			
			long lNextAlarmTime = getInternalEventAlarmTime(lStartDate, lAlarmMins, lAllDay == 1);

			long lSnoozeTime = 0;
			// Snooze only counts when both values are positive. Snoozing at T for 300000 ms gives
			// T + 300000.
			if (lLastSnoozeTime > 0 && lLastSnooze > 0)
				lSnoozeTime = lLastSnoozeTime + lLastSnooze;
			
			// Find the later of the next alarm time and the snooze time
			if (lNextAlarmTime != 0 && lSnoozeTime > lNextAlarmTime)
			{
				lNextAlarmTime = lSnoozeTime;
			}

			// Pre-notify records (record type 5) use -666 as their recurring parent, recurring events use their own id
			long lRecurringParentId;
			// The recurring parent needs an rrule longer than 5 characters, while a helper is
			// built for any non-empty rrule.
			if (lRecordType == 5)
			{
				lRecurringParentId = -666;
			}
			else if (rrule != null && rrule.length() > 5)
			{
				lRecurringParentId = lId;
			}
			else
			{
				lRecurringParentId = 0;
			}
			
			long dispDate, dispTime;
			if (lAllDay == 1)
			{
				dispDate = GetDateWithoutTime(changeTimeZoneAndKeepTime(lStartDate, "UTC", TimeZone.getDefault().getID()));
				dispTime = 43200000; // All day events are displayed at 12:00
			}
			else
			{
				dispDate = GetDateWithoutTime(lStartDate);
				// Milliseconds past the start of the display day, clamped so it is never negative.
				dispTime = (lStartDate - dispDate);
				
				if (dispTime < 0)
					dispTime = 0;
			}
			
			RecurringHelper recurringHelper = null;
			if (rrule != null && rrule.length() > 0)
				recurringHelper = new RecurringHelper(rrule, lStartDate, exceptionDates, customDates);
			
			// The early returns end the transaction themselves because they skip the
			// endTransaction call at the bottom.
			if (recurringHelper != null && recurringHelper.m_lRecurrenceEndDate > 0 && recurringHelper.m_lRecurrenceEndDate < lStartDate)
			{
				Log.d("ClSqlDatabase", "addInternalEventFromContentValues() skipping record, recurring end date ends before startdate");
				
				endTransaction();
				return 0;
			}
			
			long lInstanceLength = lEndDate - lStartDate;
			// Long literals keep this at 31,536,000,000, which is past the int range. Instances
			// longer than this are skipped.
			long lMillisecondsInYear = 365L * 24L * 60L * 60L * 1000L;
			
			if (lInstanceLength > lMillisecondsInYear)
			{
				Log.d("ClSqlDatabase", "addInternalEventFromContentValues() skipping record, start/end date range > 365 days");
				
				endTransaction();
				return 0;
			}
			
			// We need to make a copy of the contents values, because if we are recurring, we need to change the date for each instance
			ContentValues newCV = new ContentValues();
			newCV.put("master_id", lId);					
			newCV.put("isAllDay", lAllDay);
			newCV.put("recurring_parentId", lRecurringParentId);
			newCV.put("displayTime", dispTime);					
			newCV.put("colorInt", (long)getCategoryColor(2, categorystr));
			newCV.put("displayDay", dispDate);					
			newCV.put("startUTC", lStartDate);					
			newCV.put("endUTC", lEndDate);					
			newCV.put("internal_recordType", lRecordType);					
			newCV.put("subject", cv.getAsString("subject"));
			newCV.put("clxcategory", cv.getAsString("clxcategory"));
			newCV.put("location", cv.getAsString("location"));
			newCV.put("rrule", cv.getAsString("rrule"));
			newCV.put("private", cv.getAsInteger("private"));
			newCV.put("multiContactNames", cv.getAsString("multiContactNames"));
			newCV.put("multiCategory", cv.getAsString("multiCategory"));
			newCV.put("completed", cv.getAsInteger("completed"));
			newCV.put("multiContactIds", cv.getAsString("multiContactIds"));
			newCV.put("busyStatus", cv.getAsInteger("busyStatus"));
			newCV.put("lastSnooze", cv.getAsLong("lastSnooze"));
			newCV.put("lastSnoozeTime", cv.getAsLong("lastSnoozeTime"));	
			newCV.put("alarmTone", cv.getAsString("alarmTone"));										
			
			// A past alarm is kept for single events but cleared on the base values of a recurring
			// one. Each instance then sets its own alarm.
			if (lNextAlarmTime > lCurrentTime || recurringHelper == null)
				newCV.put("alarmInstance", lNextAlarmTime);
			else
				newCV.put("alarmInstance", 0);
			
			ArrayList<RecurringHelper.RecurringInstance> recurInstances = null;
			long lFinalLastInstanceDate = 0;
			long lFinalFirstInstanceDate = 0;
			
			// A single row is inserted only on the first pass (no instance dates yet) and only
			// without an rrule.
			if (lFirstInstanceDate == 0 && recurringHelper == null)
			{
				// We didn't have an rrule, so generate only one instance.
				long id = insert(CL_Tables.InternalEvents.CONTENT_URI, newCV);
				
				if (id > 0)
					iResult++;
				
				lFinalFirstInstanceDate = lStartDate;
				lFinalLastInstanceDate = lFinalFirstInstanceDate;
			}

			// Events with dates outside the allowed range are not expanded into recurring instances
			if (	lStartDate >= -5364662400000L
					&& lStartDate <= 7258118400000L
					&& lEndDate >= -5364662400000L
					&& lEndDate <= 7258118400000L
					&& recurringHelper != null
				)
			{
				int iMaxCount = 0;
				
				// An open-ended repopulate range caps generation at 10 instances. Generation
				// resumes from the stored last instance date.
				if (lRepopulateEndDate == Long.MAX_VALUE)
					iMaxCount = 10;
				
				recurInstances = recurringHelper.getInstances(lLastInstanceDate, lRepopulateEndDate, iMaxCount, lInstanceLength, eventTZ);
			}
			else
				recurringHelper = null;
			
			if (recurInstances != null && recurInstances.size() > 0)
			{
				// Index of the instance that decides whether the minimum alarm time is kept
				int iFirstNewInstance = 0;
				if (recurInstances.size() > 1)
				{
					// If the first returned instance is the stored first one, or the second is the
					// stored last one, the alarm check uses the second instance, because the first
					// was already inserted.
					if (recurInstances.get(0).m_lStartDate == lFirstInstanceDate || recurInstances.get(1).m_lStartDate == lLastInstanceDate)
						iFirstNewInstance = 1;
				}
				
				long lAlarmThreshold = lMinAlarmTime;
				
				if (lAlarmThreshold == 0)
					lAlarmThreshold = lCurrentTime;
				
				if (lLastInstanceDate <= lAlarmThreshold || lAlarmThreshold == 0)
				{
					if (lAlarmThreshold > lCurrentTime)
					{
						// The reminder is already set for the future, so leave the stored minimum alarm time as is
						if (recurInstances.get(iFirstNewInstance).m_lStartDate > System.currentTimeMillis())
							lMinAlarmTime = -1;
						else
						{
							lAlarmThreshold = lCurrentTime;
							lMinAlarmTime = 0;
						}
					}
				}
				else
					lMinAlarmTime = -1;
				
				for (int i = 0; i < recurInstances.size(); i++)
				{
					RecurringHelper.RecurringInstance instance = recurInstances.get(i);
					
					if (i == 0)
					{
						if (lFinalFirstInstanceDate != 0)
						{
							if (instance.m_lStartDate < lFinalFirstInstanceDate)
								lFinalFirstInstanceDate = instance.m_lStartDate;
						}
						else
							lFinalFirstInstanceDate = instance.m_lStartDate;
					}
					
					if (i == recurInstances.size() - 1)
					{
						lFinalLastInstanceDate = instance.m_lStartDate;
						// Long.MAX_VALUE marks the recurrence as fully generated. A recurrence end
						// of -1 means it has no end.
						if (recurringHelper.m_lLastInstanceGeneratedDate > instance.m_lStartDate)
							lFinalLastInstanceDate = recurringHelper.m_lLastInstanceGeneratedDate;
						
						// If the next instance is beyond the recurring end date, then we have reached the end of the recurrence, we have the last instance
						if (recurringHelper.m_lRecurrenceEndDate != -1 && instance.m_lEndDate >= recurringHelper.m_lRecurrenceEndDate)
							lFinalLastInstanceDate = Long.MAX_VALUE;
						
						// The last instance is already past the recurrence end, so all instances exist
						if (recurringHelper.m_lLastInstanceDate != 0 && recurringHelper.m_lLastInstanceDate >= recurringHelper.m_lRecurrenceEndDate)
							lFinalLastInstanceDate = Long.MAX_VALUE;
					}
					
					// Skip the first and last instances that were already added
					if (	instance.m_lStartDate == lFirstInstanceDate 
						|| instance.m_lStartDate == lLastInstanceDate)
					{
					}
					else
					{
						if (bUseLocalTime && lAllDay == 0)
						{
							instance.m_lStartDate = changeTimeZoneAndKeepTime(instance.m_lStartDate, eventTZ);
							instance.m_lEndDate = changeTimeZoneAndKeepTime(instance.m_lEndDate, eventTZ);
						}
						
						// newCV is reused, so each put overwrites the previous instance's value.
						// Keys not set again carry over.
						dispDate = GetDateWithoutTime(instance.m_lStartDate, lAllDay == 1);
						
						newCV.put("displayDay", dispDate);					
						newCV.put("startUTC", instance.m_lStartDate);
						newCV.put("endUTC", instance.m_lEndDate);
						
						// First insert the actual entry with the start and end dates
						long lInstanceAlarmTime = calculateInstanceAlarmTime(instance.m_lStartDate, lAllDay, lAlarmOffset);
						
						// Also get the alarm time of the next instance
						if (i + 1 < recurInstances.size() && lAlarmMins != -1)
						{
							long lInstanceAlarmTimeNext = calculateInstanceAlarmTime(recurInstances.get(i + 1).m_lStartDate, lAllDay, lAlarmOffset);
							
							// If the alarm of the next instance has already passed, then clear the alarm of this instance as well.
							if (lInstanceAlarmTime != 0 && lInstanceAlarmTimeNext != 0 && lInstanceAlarmTimeNext < lCurrentTime)
								lInstanceAlarmTime = 0;
						}
						
						if (lAlarmMins != -1)
						{
							// Snooze replaces the alarm only if it is later and the alarm itself
							// passes the threshold.
							if (lInstanceAlarmTime != 0 && lSnoozeTime > lInstanceAlarmTime && lInstanceAlarmTime >= lAlarmThreshold)
								lInstanceAlarmTime = lSnoozeTime;
						}
						
						if (lAlarmMins != -1 && lInstanceAlarmTime >= lAlarmThreshold)
						{
							// If we have a current or future time it is a valid alarm time, otherwise set it as 0
							newCV.put("alarmInstance", lInstanceAlarmTime);
							
							// Update the minimum alarm time if not already set
							if (lMinAlarmTime == 0)
								lMinAlarmTime = lInstanceAlarmTime;
						}
						else
							newCV.put("alarmInstance", 0);
						
						// Insert the instance
						long rowId = mySqlDatabaseHelper.insert("internal_events", null, newCV);
						
						if (rowId > 0)
							iResult++;
						
						// Add an entry for each further day the instance spans
						long lCurrentDisplayDate = dispDate + 86400000L;
						while (instance.m_lStartDate < lCurrentDisplayDate && instance.m_lEndDate > lCurrentDisplayDate && lCurrentDisplayDate < Long.MAX_VALUE)
						{
							newCV.put("displayDay", lCurrentDisplayDate);					

							newCV.put("alarmInstance", 0);
							
							long lNewRowId = mySqlDatabaseHelper.insert("internal_events", null, newCV);
							
							lCurrentDisplayDate += 86400000L;
							
							if (lNewRowId > 0)
								iResult++;
						}
					}
				}
				
				RecurringHelper.RecurringInstance lastInstance = recurInstances.get(recurInstances.size() - 1);
				// The > 0 guard keeps an endless recurrence (-1) from being marked complete.
				if (lastInstance.m_lEndDate >= recurringHelper.m_lRecurrenceEndDate && recurringHelper.m_lRecurrenceEndDate > 0)
					lFinalLastInstanceDate = Long.MAX_VALUE;

				// Update the first and last instance date if they are different
				ContentValues updateValues = new ContentValues();
				
				// The stored range only ever widens: the first date moves earlier and the last
				// date moves later.
				if (lFirstInstanceDate == 0 || lFinalFirstInstanceDate < lFirstInstanceDate)
					updateValues.put("firstInstanceDate", lFinalFirstInstanceDate);
				
				if (lLastInstanceDate == 0 || lFinalLastInstanceDate > lLastInstanceDate)
					updateValues.put("lastInstanceDate", lFinalLastInstanceDate);
				
				if (lMinAlarmTime != -1)
					updateValues.put("minAlarmTime", lMinAlarmTime);
				
				if (updateValues.size() > 0)
					updateEvent(lId, updateValues);
			}
			else if (recurringHelper != null)
			{				
				// No instances were generated, so only move the last instance date forward
				if (lLastInstanceDate != Long.MAX_VALUE)
				{
					long lNewLastInstanceDate;
					if (recurringHelper.m_lLastInstanceDate >= recurringHelper.m_lRecurrenceEndDate)
						lNewLastInstanceDate = Long.MAX_VALUE;
					else
						lNewLastInstanceDate = recurringHelper.m_lLastInstanceGeneratedDate;
					
					if (lNewLastInstanceDate > lLastInstanceDate)
					{
						ContentValues updateValues = new ContentValues();
						updateValues.put("lastInstanceDate", lNewLastInstanceDate);
						updateEvent(lId, updateValues);
					}
				}
			}
			else
			{
				// A day span for events without an expandable recurrence: up to 366 extra days, or
				// 1 when an rrule is present. Setting MIN/MAX afterwards marks the record as fully
				// expanded.
				int iMaxDayCount = 366;
				if (rrule != null && rrule.length() > 0)
					iMaxDayCount = 1;

				Long startdate;
				Long enddate;
				
				// All Day ranges from local to UTC
				if (lAllDay == 1)
				{
					startdate = dispDate;
					// All day boundaries are stepped in UTC so each display day lines up with the
					// stored UTC dates.
					calGMT.setTimeInMillis(changeTimeZoneAndKeepTime((long)startdate, TimeZone.getDefault().getID(), "UTC"));
					
					calGMT.add(Calendar.DATE, 1);
					enddate = calGMT.getTimeInMillis();
				}
				else
				{
					startdate = dispDate;
					cal.setTimeInMillis(dispDate);
					cal.add(Calendar.DATE, 1);
					
					enddate = cal.getTimeInMillis();
				}
				
				int iLoopCount = 0;
				
				// The counter is only bumped when the event still reaches past enddate, so at most
				// iMaxDayCount extra day rows are added. For example, an event from day D 10:00 to
				// D+2 09:00 gets rows for D+1 and D+2 here, plus the row for D inserted earlier.
				while (lEndDate > enddate && ++iLoopCount <= iMaxDayCount)
				{
					cal.setTimeInMillis(startdate);
					cal.add(Calendar.DATE, 1);
					startdate = cal.getTimeInMillis();
					cal.add(Calendar.DATE, 1);
					enddate = cal.getTimeInMillis();
					
					newCV.put("displayDay", startdate);					
					newCV.put("alarmInstance", 0);
					
					long rowId = insert(CL_Tables.InternalEvents.CONTENT_URI, newCV);
					
					if (rowId > 0)
					{
						iResult++;
					}
					
					// If not all day, we are starting time 12:00am, so adding 24 hours will get us to next day 12:00am
					// If we are all day, we have converted to GMT time, so 12:00am will be the same day and the next day 12:00am is add 24 hours
					if (lAllDay == 1)
					{
						calGMT.setTimeInMillis(changeTimeZoneAndKeepTime(startdate, TimeZone.getDefault().getID(), "UTC"));
						calGMT.add(Calendar.DATE, 1);
						
						enddate = calGMT.getTimeInMillis();
					}
				}
				
				ContentValues updateValues = new ContentValues();
				
				updateValues.put("firstInstanceDate", Long.MIN_VALUE);					
				updateValues.put("lastInstanceDate", Long.MAX_VALUE);
					
				updateEvent(lId, updateValues);
			}
		}
		catch (Exception ex)
		{
			Log.e("ClSqlDatabase", "AddInternalEvent failed", ex);
			Log.w("ClSqlDatabase", "Id: " + Long.toString(lId));
		}
		
		// Reached after both success and a caught exception.
		endTransaction();
		
		return iResult;
	}


	private long calculateInstanceAlarmTime(long lStartDate, long lAllDay, long lAlarmOffset)
	{
		Calendar calGMT = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Calendar cal = Calendar.getInstance();
		
		// All day alarms are relative to local midnight of the event date
		if (lAllDay != 0)
		{
			lStartDate = Utility.verifyUntimedDateInUTC(lStartDate);
			
			// The date is read in GMT so it is not shifted by the local offset before being
			// rebuilt at local midnight.
			calGMT.setTimeInMillis(lStartDate);
			
			cal.set(Calendar.YEAR, calGMT.get(Calendar.YEAR));
			cal.set(Calendar.MONTH, calGMT.get(Calendar.MONTH));
			cal.set(Calendar.DAY_OF_MONTH, calGMT.get(Calendar.DAY_OF_MONTH));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			lStartDate = cal.getTimeInMillis();
		}
		
		long lInstanceAlarmTime = lStartDate - lAlarmOffset;
		return lInstanceAlarmTime;
	}
}
