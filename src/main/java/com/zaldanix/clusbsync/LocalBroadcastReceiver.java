/*
 * Receives scheduling broadcasts and runs one of two jobs, chosen by the Intent's action. The
 * action is compared case-insensitively with the two action constants; any other non-null action
 * is only logged. The auto-sync job initializes App, reads the "syncType" preference and starts
 * the matching sync service only when that type's timing preference is positive. The restart job
 * stops and then restarts WirelessSyncService. Exceptions from either job are caught and logged
 * here, so they do not leave onReceive.
 */
package com.zaldanix.clusbsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalBroadcastReceiver extends BroadcastReceiver
{
    //this clases only purpose is to handle the Intents used to schedule activities such as
    //starting and auto sync via AlarmManager.
    public static final String TAG = "LocalBroadcastReceiver";
    
    /**
     * Action strings that the scheduled Intents must carry; onReceive matches them with
     * equalsIgnoreCase, so letter case may differ.
     */
    public static final String ACTION_START_AUTOSYNC = "com.zaldanix.clusbsync.SCHEDULE_NEXT_AUTOSYNC";
    public static final String ACTION_RESTART_WIRELESSSYNC = "com.zaldanix.clusbsync.SCHEDULE_RESTART_WIRELESSSYNC";

    //================================================================================
    //Constructor
    //================================================================================
    public LocalBroadcastReceiver()
    {
        super();
    }
    
    //================================================================================
    //BroadcastReceiver
    //================================================================================
    public void onReceive(Context context, Intent intent)
    {
        // An Intent with no action skips every branch and is not logged.
        String sAction = intent.getAction();
        
        try
        {
            if(sAction != null)
            {
                if(sAction.equalsIgnoreCase(ACTION_START_AUTOSYNC) == true)
                    onScheduleNextAutoSync(context);
                else if(sAction.equalsIgnoreCase(ACTION_RESTART_WIRELESSSYNC) == true)
                    onRestartWirelessSyncService(context);
                else
                    Log.logIntent(intent, "onReceive()");
            }
        }
        catch(Exception ex)
        {
            // Catches failures from either handler, such as App initialization or a service start.
            Log.e(TAG, "onReceive()", ex);
        }
    }

    protected void onScheduleNextAutoSync(Context context)
    {
        // The timer started here is read by endTimer at the end, and that END line is logged
        // whether or not initialization succeeded.
        Log.startTimer();
        Log.d(TAG, "START");
        if(App.initialize(context) == true)
        {
            Log.d(TAG, "onScheduleNextAutoSync()");
            Log.d(TAG, "Context = " + context.toString());
            // An unset preference defaults to 8, so the cloud branch is taken.
            long lSyncType = App.getPrefLong(context, "syncType", 8L);
            Log.d(TAG, "SyncType:" + lSyncType);
            long lTimeDelay = 0;
            
            // For example, syncType 2 with wirelessAutoSyncTime 0 leaves lTimeDelay at 0 and logs
            // the skip. Any type other than 2, 8 or 9 also leaves it at 0.
            if(lSyncType == 2L)
                lTimeDelay = App.getPrefLong(context, "wirelessAutoSyncTime", 0L);
            else if(lSyncType == 8L)
                lTimeDelay = App.getPrefLong(context, "cloudAutoSyncTime", 0L);
            else if(lSyncType == 9L)
            {
                if(App.getPrefLong("planPlusAutoSync") == 1)
                    lTimeDelay = 900000; //15 minutes
            }
            
            // The delay only decides whether a sync starts. It is not passed to any of the
            // services.
            if(lTimeDelay > 0)
            {
                Log.d(TAG, "Starting sync service");
                if(lSyncType == 2L)
                {
                    //Just start the wireless sync service.
                    context.startService(new Intent(context, WirelessSyncService.class));
                }
                else if(lSyncType == 8L)
                    CloudSyncService.startSync(context, 'A', "onScheduleNextAutoSync()");
                else if(lSyncType == 9L)
                    PlanPlusSyncService.startSync(context, "onScheduleNextAutoSync()", 1);
            }
            else
                Log.d(TAG, "Skipping auto sync since disabled");
        }
        else
            Log.d(TAG, "Failed to initialize database");
        
        Log.d(TAG, "END, " + Log.endTimer());
    }
    
    /**
     * Stopping before starting makes the service start again from scratch. If App.initialize
     * fails, nothing is stopped, started or logged.
     */
    protected void onRestartWirelessSyncService(Context context)
    {
        if(App.initialize(context) == true)
        {
            Log.d(TAG, "onRestartWirelessSyncService()");
            
            //Stop and then start the service.
            context.stopService(new Intent(context, WirelessSyncService.class));
            context.startService(new Intent(context, WirelessSyncService.class));
        }
    }
    
}
