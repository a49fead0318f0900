/*
 * Handles event alarm broadcasts and the actions on their notifications, as a subclass of
 * AlarmBroadcast. When the 4.1-style notification mode is on, onReceive hands off to onReceive41.
 * Otherwise it sets the inherited CL_Usb_ALARM_ID and runs the base receiver. If the inherited
 * m_bAlarmSet is then true, it wakes the device, counts the overdue alarms and opens either the
 * event view or the alarms list. onDismiss, onSnooze, onDelete and onMap read alarm and parent ids
 * from the intent extras and pass them to App helpers. Each of these four returns without acting
 * when App.AlarmDB is null.
 */
package com.zaldanix.clusbsync;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;

public class EventAlarm extends AlarmBroadcast {
	public static final String TAG = "EventAlarm";
	
	/**
	 * Notification id for event alarms: dismissNotificationMgr cancels it, and onReceive copies it
	 * into CL_Usb_ALARM_ID.
	 */
	public static int EVENT_ALARM_ID = 120000;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
    	if (isNotification41Style(context))
    	{
    		onReceive41(context, intent);
    		return;
    	}
    	
		// Taken before the base receiver runs, and used later as the cut-off for counting alarms
		// that are already due.
		long lCurrentTime = System.currentTimeMillis();
		// Assigned before super.onReceive, so the base handler runs with the event alarm id in
		// place.
		CL_Usb_ALARM_ID = EVENT_ALARM_ID;
		
		super.onReceive(context, intent);
		
		// m_bAlarmSet is inherited; the rest of onReceive runs only when it is true after the base
		// handler.
		if (!m_bAlarmSet) return;
		
    	if(isNotification41Style(context)) return;
		
		PowerManager.WakeLock wakeLock = null;
        try 
        {
        	// Carries on if App.initialize succeeds, or if encryption is in use and the database
        	// is available; returning here still runs the finally block, with no wake lock held.
        	if (!App.initialize(context) &&
        			(!ClSqlDatabase.useEncryption(context) || !App.isDBAvailable()))
        	{
        		return;
        	}
        	
        	Log.d(TAG, "onReceive() START");

            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken, and ON_AFTER_RELEASE
            // keeps it lit for a short time after release.
            wakeLock = pm.newWakeLock(
            		PowerManager.FULL_WAKE_LOCK | 
            		PowerManager.ACQUIRE_CAUSES_WAKEUP | 
            		PowerManager.ON_AFTER_RELEASE, 
            		"CL");
            wakeLock.acquire();
            
    		// Missing extras come back as 0 or null; a parent id of 0 means no view is launched.
    		long lParentID = intent.getLongExtra("_id", 0);
    		long lAlarmList[] = intent.getLongArrayExtra("ALARMLIST");
    		long lAlarmTime = intent.getLongExtra("extraAlarmTime", 0);
    		
    		//************************************
    		// Determine the time difference
    		//************************************
			long lAlarmDifference = System.currentTimeMillis() - lAlarmTime;
    		
    		//************************************
    		// Determine how many alarms are set
    		// with a time before now.
    		//************************************
    		int iAlarmCount = 0;
    		// Counts alarm times strictly before the captured time, e.g. {now-60000, now+60000}
    		// gives 1; the larger of this and the "_count" extra is kept.
    		if (lAlarmList != null)
    		{
    			final int iCount = lAlarmList.length;
    			for (int i=0; i<iCount; i++)
    			{
    				if (lAlarmList[i] < lCurrentTime)
    					iAlarmCount++;
    			}
    		}
    		
    		//**********************************************************
    		// Use the count set by the alarm in case it was not updated
    		// by our sync engine yet.
    		//**********************************************************
    		if (intent.getIntExtra("_count", 0) > iAlarmCount)
    			iAlarmCount = intent.getIntExtra("_count", 0);
    		
    		boolean bAlarmPrivate = intent.getBooleanExtra("extraAlarmPrivate", false);
    		
        	//*************************************************************
        	// Only launch a view when the alarm has a parent record
        	//*************************************************************
        	if (lParentID != 0)
        	{
    			Log.d(TAG, "Launching view activity for alarm");

        		Intent viewIntent = null;
            	// A single alarm that is not private opens EventViewActivity; two or more alarms,
            	// or any private alarm, open AlarmsListActivity.
            	if (iAlarmCount <= 1 && !bAlarmPrivate)
            		viewIntent = new Intent(context, EventViewActivity.class);
            	else
            		viewIntent = new Intent(context, AlarmsListActivity.class);
            	
        		viewIntent.setAction(Intent.ACTION_MAIN);
                // Both target activities get the event URI, which is the Events content URI with
                // the parent id appended.
                viewIntent.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lParentID)));
				// NEW_TASK is needed to start an activity from a receiver context; SINGLE_TOP
				// reuses the activity if it is already on top.
				viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				viewIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				viewIntent.putExtra("extraWakeDevice", true);
				viewIntent.putExtra("extraLaunchedAsAlarm", true);
            	// CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
            	// new extras take effect; IMMUTABLE meets the newer platform rule for pending
            	// intents.
            	PendingIntent operation = PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				operation.send();
        	}
        	else
        	{
    			Log.d(TAG, "Not launching view activity for alarm (lAlarmDifference = " + lAlarmDifference + ")");
        	}
            	
			// Holds the wake lock for three seconds so the launched activity can come up; nulling
			// the lock afterwards keeps the finally block from releasing it a second time.
			Thread.sleep(3000);
			wakeLock.release();
			wakeLock = null;

			Log.d(TAG, "onReceive() END");
        } 
        catch (Exception e)
        {
        	// Exceptions are only logged; the finally block still releases a lock that was
        	// acquired but not yet released.
        	Log.e(TAG, "onReceive()", e);
        } 
        finally
        {
        	//**********************************************
        	// Release the wakelock to allow the phone to
        	// go to sleep.
        	//**********************************************
        	if (wakeLock != null) wakeLock.release();
        }
	}
	
	/**
	 * Dismisses the event alarm notification.
	 */
	public static void dismissNotificationMgr(Context context, long lAlarmID)
	{
        NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null)
        {
	        Log.d(TAG,"Dismissing alarm notification (event) (AlarmID=" + lAlarmID + ")");
	        // In 4.1 style with a non-zero id, only that alarm's notification is dismissed; an id
	        // of 0, or the older style, cancels the shared EVENT_ALARM_ID notification.
	        if (isNotification41Style(context) && lAlarmID != 0)
	        	AlarmBroadcast.dismissAlarmNotification41(context, lAlarmID);
	        else
	        	mgr.cancel(EVENT_ALARM_ID);
        }
	}

	@Override
	protected void onDismiss(Context context, Intent intent)
	{
		if (App.AlarmDB == null) return;
		
		//**************************************************
		// Dismiss the event alarm
		//**************************************************
		long lDismissedAlarmID = intent.getLongExtra("extraAlarmID", 0);
		long lParentID  = intent.getLongExtra("extraAlarmParentID", 0);
		long lParentID2 = intent.getLongExtra("extraAlarmParentID2", 0);
		// Extras that are absent reach App.dismissEventAlarm as 0.
		App.dismissEventAlarm(context, lDismissedAlarmID, lParentID, lParentID2);
	}

	@Override
	protected void onSnooze(Context context, Intent intent)
	{
		if (App.AlarmDB == null) return;
		
		//**************************************************
		// Snooze the event alarm
		//**************************************************
		final long lSnoozeTime = App.getPrefLong("snoozeTime", 300000L);
		// The snooze length defaults to 300000 ms (five minutes) when the "snoozeTime" preference
		// is unset.
		long lSnoozeAlarmID = intent.getLongExtra("extraAlarmID", 0);
		long lParentID = intent.getLongExtra("extraAlarmParentID", 0);
		long lParentID2 = intent.getLongExtra("extraAlarmParentID2", 0);
		App.snoozeEventAlarm(context, lSnoozeAlarmID, lParentID, lParentID2, lSnoozeTime);
	}
	
	@Override
	protected void onDelete(Context context, Intent intent)
	{
		// Read before the AlarmDB check; a non-zero value turns on insistent alarms, which this
		// method never dismisses.
		long lInsistentSnoozeTime = App.getPrefLong(context, "calendarAlarmInsistent", 0L);
		if (App.AlarmDB == null) return;
		
		//**************************************************
		// Dismiss the event alarm
		//**************************************************
		long lParentID  = intent.getLongExtra("extraAlarmParentID", 0);
		long lParentID2 = intent.getLongExtra("extraAlarmParentID2", 0);
		long lNotificationCreateTime = intent.getLongExtra("extraAlarmNotificationCreateTime", 0);
		long lAlarmID = intent.getLongExtra("extraAlarmID", 0);
		
		//*************************************************************************
		// Hijack behavior and if insistent snooze is enabled dont dismiss alarm
		//*************************************************************************
		if (lInsistentSnoozeTime == 0)
		{
			// A delete within one second of creation is ignored: created at t and deleted at t+800
			// ms is skipped, while t+1500 ms dismisses; a creation time of 0 always dismisses.
			if (lNotificationCreateTime != 0 && lNotificationCreateTime + 1000 >= System.currentTimeMillis())
				Log.d(TAG, "onDelete() Ignoring dismissEventAlarm() since within 1 second of alarm notification creation");
			else
				App.dismissEventAlarm(context, lAlarmID, lParentID, lParentID2);
		}
		else
			Log.d(TAG, "onDelete() Ignoring dismissEventAlarm() since persistent alarms enabled");
	}
	
	@Override
	protected void onMap(Context context, Intent intent)
	{
		if (App.AlarmDB == null) return;
		
		//**************************************************
		// Launch the map
		//**************************************************
		String sLocation = null;
		long lAlarmID = intent.getLongExtra("extraAlarmID", 0);
		// The location comes from the first row only; a null cursor or an empty one passes a null
		// location to launchMap.
		Cursor cursorAlarm = App.AlarmDB.getAlarmByID(lAlarmID);
		if (cursorAlarm != null)
		{
			if (cursorAlarm.moveToFirst())
			{
				sLocation = cursorAlarm.getString(AlarmDatabase.AlarmEntry.COL_LOCATION);
			}
			
			cursorAlarm.close();
		}

		App.launchMap(context, sLocation);
	}

	@Override
	public void onReceive41(Context context, Intent intent)
	{
		// Only delegates to the base 4.1-style handling; onReceive calls it first whenever that
		// style is active.
		super.onReceive41(context, intent);
	}
}
