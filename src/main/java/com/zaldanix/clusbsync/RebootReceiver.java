/*
 * Handles device boot in two steps: the boot broadcast only schedules an alarm, and two minutes
 * later that alarm's own broadcast loads the database and restarts alarms and services. Action
 * names are compared ignoring case, and any other action is ignored.
 */
package com.zaldanix.clusbsync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import java.io.File;

public class RebootReceiver extends BroadcastReceiver
{
    public static final String TAG                    = "RebootReceiver";
    
    public static final String ACTION_BOOT_COMPLETED_DELAY = "com.zaldanix.clusbsync.BOOT_COMPLETED_DELAY";
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if(action != null && action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) == true)
        {
            onBootCompleted(context);
        }
        else if(action != null && action.equalsIgnoreCase(ACTION_BOOT_COMPLETED_DELAY) == true)
            onBootCompletedDelay(context);
    }
    
    protected void onBootCompleted(Context context)
    {        
        try
        {
            // Delay for 2 minutes before we attempt to load info from the database
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // The alarm targets this receiver with the custom action, so onReceive routes it to
            // onBootCompletedDelay.
            Intent alarmIntent = new Intent(context, RebootReceiver.class);
            alarmIntent.setAction(ACTION_BOOT_COMPLETED_DELAY);
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending broadcast, so
            // repeated boot broadcasts leave one scheduled alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Fires at now + 2 × 60,000 = 120,000 ms, waking the device if it is asleep.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (2 * DateUtils.MINUTE_IN_MILLIS), pendingIntent);
        }
        catch(Exception ex)
        {
        }
    }
    
    protected void onBootCompletedDelay(Context context)
    {
        // The database path is checked before initializing, and each failure is written to the
        // alarm log.
        String sFile = App.getStorageFileDb(context);
        if(sFile == null || sFile.length() == 0)
        {
            AlarmDatabase.logAlarm(TAG, "onBootCompletedDelay() - No db available, unable to load alarm db");
        }
        else if((new File(sFile).exists()) == false)
        {
            AlarmDatabase.logAlarm(TAG, "onBootCompletedDelay() - No sdcard available, unable to load alarm db");
        }
        else
        {
            AlarmDatabase.logAlarm(TAG, "onBootCompletedDelay() - Device finished rebooting");
            
            // On full initialization, the main database sets the next alarm and the services are
            // started; otherwise only the alarm database, if loaded, reschedules.
            if(App.initialize(context) == true)
            {
                Log.d(TAG, "onBootCompletedDelay()");
                App.DB.setNextAlarm(1);
            
                // Launch our service
                DejaLink.startWifiService(context);
            
                // Start the xmpp client
                DejaLink.startXMPPClient(context);
            }
            else
            {
                if(App.AlarmDB != null)
                    App.AlarmDB.setNextAlarm();
            }
        }
    }
}
