package com.zaldanix.clusbsync;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

public class TaskAlarm extends AlarmBroadcast {
    public static final String TAG = "AlarmBroadcast";
    /**
     * Notification ID for the non-4.1 task notification; onReceive copies it into CL_Usb_ALARM_ID
     * and dismissNotificationMgr cancels it.
     */
    public static int TASK_ALARM_ID = 220000;

    @Override
    public void onReceive(Context context, Intent intent) {
    	if (AlarmBroadcast.isNotification41Style(context))
    	{
    		onReceive41(context, intent);
    		return;
    	}
    	
        // Captured before the inherited handling runs, so list entries are compared against the
        // time of receipt.
        long lTime = System.currentTimeMillis();

        // Must be set before super.onReceive so the inherited handling uses the task notification
        // ID; when m_bAlarmSet is false after that call, nothing more happens.
        CL_Usb_ALARM_ID = TASK_ALARM_ID;
        super.onReceive(context, intent);

        if (!m_bAlarmSet)
            return;

    	if (isNotification41Style(context))
    		return;

    	PowerManager.WakeLock wlCpuLock = null;
        try
        {
            // create wake lock
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on so the launched
			// activity is visible, and ON_AFTER_RELEASE keeps it on briefly after release.
			wlCpuLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "CL");
			wlCpuLock.acquire();

        	App.initialize(context);
            Log.d(TAG, "onReceive()");

            long lAutoID = intent.getLongExtra("autoid", 0);
            long[] lstAlarmIDAutoID = intent.getLongArrayExtra("ALARMLIST");
            long lAlarmTime = intent.getLongExtra("extraAlarmTime", 0);
            // Example: an alarm time of 100000 received at 160000 gives 60000, which is under the
            // 90000 ms limit checked below, so the view opens; a missing extraAlarmTime gives the
            // full current time and no launch.
            long lAlarmDifference = System.currentTimeMillis() - lAlarmTime;

            // Ideally we can assume all have been triggered but we may
            // need to ignore any alarms from the future
            int nFutureAlarmCount = 0;
            if (lstAlarmIDAutoID != null)
            {
	            // Counts the list entries below the receive time; the larger of this count and the
	            // _count extra decides below whether one task view or the list opens.
	            for (long lAlarmID: lstAlarmIDAutoID)
	            {
	            	if (lAlarmID < lTime)
	            		++nFutureAlarmCount;
	            }
            }

	        if (intent.getIntExtra("_count", 0) > nFutureAlarmCount)
	        	nFutureAlarmCount = intent.getIntExtra("_count", 0);
	        
	        boolean bAlarmIsPrivate = intent.getBooleanExtra("extraAlarmPrivate", false);
	        
	        if (lAutoID != 0 && lAlarmDifference < 90000L)
	        {
	           	// If multiple alarms have triggered or the alarm is private then just open the list instead
	            Intent intentToLaunch;
	        	// A count of 0 or 1 on a non-private alarm opens the single task; anything else
	        	// opens AlarmsListActivityTodos, which still gets the same task URI.
	        	if (nFutureAlarmCount <= 1 && !bAlarmIsPrivate)
		            intentToLaunch = new Intent(context, TaskViewActivity.class);
	        	else
		            intentToLaunch = new Intent(context, AlarmsListActivityTodos.class);
	            
				intentToLaunch.setAction(Intent.ACTION_MAIN);
	            // Example: task ID 7 gives the Tasks content URI with "/7" appended.
	            final Uri mUri = Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI, Long.toString(lAutoID));
	            intentToLaunch.setData(mUri);
	            // NEW_TASK is required to start an activity from a receiver's context.
	            intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            intentToLaunch.putExtra("extraWakeDevice", true);
	            intentToLaunch.putExtra("extraLaunchedAsAlarm", true);

	            // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so the
	            // new data and extras are the ones delivered.
	            PendingIntent pi = PendingIntent.getActivity(context, 0, intentToLaunch, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	            pi.send();
	        }
	        else
	        {
	        	Log.d(TAG, "Not launching view activity for alarm (lAlarmDifference = " + lAlarmDifference + ")");
	        }

			// Let the alarm activity load!
			Thread.sleep(3000);
			// The lock is released and cleared here only on the normal path; if anything throws
			// after acquire, the check after the catch releases it instead.
			wlCpuLock.release();
			wlCpuLock = null;
        }
        catch (Exception e)
        {
            Log.e(TAG, "onReceive()", e);
        }

        if (wlCpuLock != null)
        	wlCpuLock.release();
    }

    public static void dismissNotificationMgr(Context context, long lAlarmID) {
        NotificationManager nmgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nmgr != null)
        {
            Log.d(TAG, "Dismissing alarm notification (task) (AlarmID=" + lAlarmID + ")");
            // With 4.1-style notifications and a known alarm ID, only that alarm's notification is
            // dismissed; otherwise the single TASK_ALARM_ID notification is cancelled.
            if (isNotification41Style(context) && lAlarmID != 0)
            	AlarmBroadcast.dismissAlarmNotification41(context, lAlarmID);
            else
            	nmgr.cancel(TASK_ALARM_ID);
        }
    }

    @Override
    protected void onDismiss(final Context context, Intent intent) {
		if (App.AlarmDB == null)
			return;

		long lAlarmID = intent.getLongExtra("extraAlarmID", 0);
		long lTaskID  = intent.getLongExtra("extraAlarmParentID", 0);
		App.dismissTaskAlarm(context, lAlarmID, lTaskID);
    }

    @Override
    protected void onSnooze(Context context, Intent intent) {
		if (App.AlarmDB == null)
			return;

		// The snooze length comes from the snoozeTime preference and defaults to 300000 ms, which
		// is five minutes.
		long lSnoozeTime = App.getPrefLong("snoozeTime", 300000L);
		long lTaskID = intent.getLongExtra("extraAlarmParentID", 0);
		App.snoozeTaskAlarm(context, intent.getLongExtra("extraAlarmID", 0), lTaskID, lSnoozeTime);
    }

    @Override
    protected void onDelete(Context context, Intent intent) {
        // Any nonzero value means persistent alarms, in which case a swiped-away notification is
        // not treated as a dismissal.
        long lInsistent = App.getPrefLong(context, "calendarAlarmInsistent", 0);

		if (App.AlarmDB == null)
			return;

    	long lTaskID           = intent.getLongExtra("extraAlarmParentID", 0);
    	long lTempCreateTime   = intent.getLongExtra("extraAlarmNotificationCreateTime", 0);
		long lAlarmID          = intent.getLongExtra("extraAlarmID", 0);
		
        if (lInsistent == 0)
        {
        	// Sometimes our delete intent will come immediately after our create alarm intent and we need to prevent that
        	if (lTempCreateTime == 0 || lTempCreateTime + 1000 < System.currentTimeMillis())
        		App.dismissTaskAlarm(context, lAlarmID, lTaskID);
        	else
            	Log.d(TAG, "onDelete() Ignoring dismissTaskAlarm() since within 1 second of alarm notification creation");
        }
        else
        	Log.d(TAG, "onDelete() Ignoring dismissTaskAlarm() since persistent alarms enabled");
    }

    //----------------------------------------------------------------------
    // Description: Notifications for Android 4.1+
    //----------------------------------------------------------------------
    @Override
    public void onReceive41(Context context, Intent intent) 
    {
    	super.onReceive41(context, intent);
    }

    @Override
    protected void onComplete(final Context context, Intent intent) {
		if (App.AlarmDB == null)
			return;

		long lSnoozeTime = App.getPrefLong("snoozeTime", 300000L);
		long lAlarmID = intent.getLongExtra("extraAlarmID", 0);
		// The task ID is looked up from the alarm ID in App.AlarmDB instead of being read from the
		// intent.
		long lTaskID = App.AlarmDB.getTaskIdFromAlarmId(lAlarmID);
		App.completeTask(context, lTaskID, true);
    }
}
