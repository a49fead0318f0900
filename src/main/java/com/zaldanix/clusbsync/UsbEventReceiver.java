package com.zaldanix.clusbsync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Toast;

/******************************************************************************
 * UsbEventReceiver
 *
 * Handles storage mount and unmount events.
 */
public class UsbEventReceiver extends BroadcastReceiver
{
	public static final String TAG = "UsbEventReceiver";

	/**
	 * Private action the receiver sends to itself through AlarmManager to run the deferred mount
	 * check.
	 */
	public static final String ACTION_SCHEDULE_MEDIA_MOUNTED_CHECK = "actionScheduleMediaMountedCheck";

	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Broadcasts without an action are ignored.
		if (action == null)
		{
			return;
		}
		
		App.verifyLogging(context);
		
		try
		{
		   android.util.Log.d(TAG, action);
		   
			// A mount is not handled at once; the check runs about 2 seconds later through the
			// alarm.
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED))
			{
				scheduleMediaMountedCheck(context);
			}
			else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED))
			{
            // Clears the shared handle. onMediaMounted then treats the database as closed, opens
            // it for its checks and closes it again.
            App.DB = null;
			}
			else if(action.equals(ACTION_SCHEDULE_MEDIA_MOUNTED_CHECK))
			{
				onMediaMounted(context);
			}
		}
		catch (Exception e)
		{
			// Any failure while handling an event is shown to the user as a long toast.
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/****************************************************************************
	 * scheduleMediaMountedCheck
	 * 
	 * This method will schedule an alarm to check for the sync file a couple seconds
	 * after the disk is mounted.
	 * 
	 * Args:       context - The context calling this method.
	 * 
	 * Returns:    Nothing
	*/
	public void scheduleMediaMountedCheck(Context context)
	{
		try
		{
	    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    if(alarmManager != null)
	    {
	       Intent intent = new Intent(context, UsbEventReceiver.class);
	       intent.setAction(ACTION_SCHEDULE_MEDIA_MOUNTED_CHECK);
	       // Fixed request code 0 with FLAG_CANCEL_CURRENT. A second mount before the alarm fires
	       // replaces the pending intent, so only the latest check runs.
	       PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	       long lNow = System.currentTimeMillis();
	       // Wall-clock alarm 2000 ms from now; RTC_WAKEUP wakes the device if it is asleep.
	       alarmManager.set(AlarmManager.RTC_WAKEUP, lNow + 2000, pendingIntent);
	    }
		}
		catch(Exception ex)
		{
			Log.e(TAG, "scheduleMediaMountedCheck()", ex);
		}
	}
	
	/****************************************************************************
	 * onMediaMounted
	 * 
	 * This method is called when the storage is mounted.  We will check whether
	 * we should launch the app and start a sync.
	 * 
	 * Args:       context - The context calling this method.
	 * 
	 * Returns:    Nothing
	*/
	public void onMediaMounted(Context context)
	{
	   Log.d(TAG, "onMediaMounted() START");
				
		// Tell the DejaLink we should refresh our USB drive list
		DejaLink.sRefreshInfo = true;
				
		// A pending handheld sync skips the auto-sync, boot-time and package checks below.
		if(DejaLink.sStartHHSyncOnMount == true)
		{
		   Log.d(TAG, "onMediaMounted() - StartHHSyncOnMount");
			App.setLocalSetting(context, "UnmountingForEndOfSync", (long)0);
			// Start HH sync here
			Intent intent = new Intent(context, DejaLink.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		else
		{
		   boolean bAutoSync               = false; // Whether or not we should start the sync automatically
         boolean bClosedDatabase         = false; // Whether the database was closed before, so we know to close it again
         String sSyncSourcePackage = null;  // Get the name of what started the sync config task

         // Check to see if auto sync is enabled
         if(App.DB == null)
         {
            // Records that the database was closed on entry so it is closed again after the
            // checks.
            bClosedDatabase = true;
         }
         if(App.openDatabase(context))
         {
            // A "sync" preference of -1 turns on auto sync; any other value leaves it off.
            if(App.DB.getPrefLong("sync", 0) == -1)
            {
               Log.d(TAG, "Setting autosync to true");
               bAutoSync = true;
            }
            sSyncSourcePackage = App.DB.getPrefStr("syncSourcePackage", null);
         }
         else
         {
            Log.d(TAG, "Failed to open database");
         }

         // Only auto sync if it is more than 90 seconds after booting
         if(SystemClock.elapsedRealtime() < (1000 * 90))  // 90 seconds
            bAutoSync = false;
            
         // Store the next alarm time
         if(App.DB != null)
         {
            if(bAutoSync == false)
               App.DB.setNextAlarm(1);
         }
         
         if(App.isBlackBerry(context) == false)
         {
            DejaLink.stopWifiService( true, context, null );
         }
         
         // Closes only a database this method opened, so a handle already open on entry stays
         // open.
         if(bClosedDatabase == true && App.DB != null)
            App.closeDatabase();

         // Auto sync starts only when the stored source package equals this app's package,
         // ignoring case. A missing value never starts a sync.
         if(sSyncSourcePackage != null && sSyncSourcePackage.equalsIgnoreCase(context.getPackageName()))
         {
            Log.d(TAG, "Source package matches");
            if(bAutoSync == true)
            {
               Log.d(TAG, "onMediaMounted() autoSync is true");
               App.setLocalSetting(context, "UnmountingForEndOfSync", (long)0);
               Intent intent = new Intent(context, DejaLink.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               intent.putExtra("UsbEventReceiver", true);
               context.startActivity(intent);

               DejaLink.sStartPCSyncOnMount = true;
            }
            else
            {
               Log.d(TAG, "Autosync set to false");
               if(App.sDejaLink != null)
                  App.sDejaLink.onNoPCSync();
            }
         }
         else
         {
            Log.d(TAG, "Source package does not match");
         }
      }
      
      Log.d(TAG, "onMediaMounted() END");
	}
}
