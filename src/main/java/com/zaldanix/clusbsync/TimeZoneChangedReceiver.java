package com.zaldanix.clusbsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.TimeZone;

/** Receives timezone change message from the OS (ex: Moving to a new time zone)
 */
public class TimeZoneChangedReceiver extends BroadcastReceiver {
    public static final String TAG = "TimeZoneChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;

        try {
            action = intent.getAction();
            if(action != null) {
                // The action is matched case-insensitively and other actions are ignored. Any
                // exception is logged, not rethrown.
                if(action.equalsIgnoreCase(Intent.ACTION_TIMEZONE_CHANGED)) {
                    onTimeZoneChanged(context);
                }
            }
        } catch(Exception e) {
            Log.e(TAG, "onReceive()", e);
        }
    }

    protected void onTimeZoneChanged(Context context) {
        String sTimeZoneCurrent;
        String sTimeZonePrevious;
        ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getDateTimeFormatCL(context);
        long lTimeCurrentMs = System.currentTimeMillis();
        String sTimeZoneCurrentName = "";
        String sTimeZonePreviousName = "";
        String sCurrentTime = "";
        // The result is only logged. App.DB can still be null further down.
        boolean bDBInitialized = App.initialize(context);

        // Detect the current timezone (ex: "America/New_York")
        TimeZone tzCurrent = TimeZone.getDefault();
        if(tzCurrent != null) {
            sTimeZoneCurrent = tzCurrent.getID();
            sTimeZoneCurrentName = TimeZoneEntry.tzToString(tzCurrent, context);
        } else {
            sTimeZoneCurrent = "";
        }

        // Look up the previous timezone (ex: "America/New_York")
        sTimeZonePrevious = App.getLocalSetting(context, "lastDeviceTimezone", "");
        // With no stored zone, the current zone is stored as the previous one. Both formats below
        // then match and the method returns early.
        if(sTimeZonePrevious == null || sTimeZonePrevious.length() == 0) {
            sTimeZonePrevious = TimeZone.getDefault().getID();
            App.setLocalSetting(context, "lastDeviceTimezone", sTimeZonePrevious);
        }

        if(sTimeZonePrevious != null && sTimeZonePrevious.length() > 0) {
            sTimeZonePreviousName = TimeZoneEntry.tzToString(TimeZone.getTimeZone(sTimeZonePrevious), context);
        }

        // Remember the current zone so the next change is compared against it. While
        // usePhoneLocalTime is unset, the old zone is left for DejaLink's timezone prompt, which
        // stores the new one once the user answers.
        if(sTimeZoneCurrent.length() > 0 && App.getPrefLong(context, "usePhoneLocalTime", -1L) != -1L) {
            App.setLocalSetting(context, "lastDeviceTimezone", sTimeZoneCurrent);
        }

        Log.d(TAG, "onTimeZoneChanged(" + sTimeZoneCurrent + ") [DBInitialized=" + bDBInitialized + "] START");

        // The log file is trimmed to the 100000 limit before new lines are appended.
        Log.trimLog("LogTimeZoneChanges.txt", 100000);
        Log.logToFile("LogTimeZoneChanges.txt", "Timezone change");
        Log.logToFile("LogTimeZoneChanges.txt", "  Current:  " + sTimeZoneCurrentName);
        Log.logToFile("LogTimeZoneChanges.txt", "  Previous: " + sTimeZonePreviousName);

        // Figure out if there would be a change in the time values if we switch to this timezone
        if(sTimeZoneCurrent != null && sTimeZoneCurrent.length() > 0 && sTimeZonePrevious != null && sTimeZonePrevious.length() > 0) {
            // Get the string used to represent the current time, using the NEW time zone
            dateFormat.setTimeZone(TimeZone.getTimeZone(sTimeZoneCurrent));
            // The same instant is formatted in both zones. For example, America/New_York and
            // America/Toronto give the same string, so stored local times would not shift.
            sCurrentTime = dateFormat.format(lTimeCurrentMs);

            // Get the string used to represent the current time, using the PREVIOUS time zone
            dateFormat.setTimeZone(TimeZone.getTimeZone(sTimeZonePrevious));
            String sPrevTime = dateFormat.format(lTimeCurrentMs);

            if(sCurrentTime.equalsIgnoreCase(sPrevTime)) {
                // There will be no time change between the previous timezone and the current one

                Log.d(TAG, "Ignoring timezone change, as time values would not shift");
                Log.logToFile("LogTimeZoneChanges.txt", "  Ignoring timezone change, as time values would not shift");

                // Clear any existing timezone prompt flag
                App.setLocalSetting(context, "timezonePrompt", 0L);

                // Reset the cached timezone list (cache does not get cleared until app restart)
                TimeZoneEntry.TZ_ALL = null;

                Log.d(TAG, "onTimeZoneChangedReceiver() END");
                return;
            }
        }

        // If the usePhoneLocalTime preference was never set, flag that the user should be prompted
        // about the timezone change
        if(App.getPrefLong(context, "usePhoneLocalTime", -1L) == -1L) {
            // -1 means usePhoneLocalTime was never set. Only then is the user flagged for a
            // prompt.
            App.setLocalSetting(context, "timezonePrompt", 1L);
        }

        if(App.DB != null) {
            AlarmDatabase.logAlarm(TAG, "Rebuilding internal events due to timezone change event");

            // Local times are updated before internal events are rebuilt. Keep this order.
            App.DB.updateEventLocalTimes();
            App.DB.rebuildInternalEvents(context);
        } else {
            // With no DB nothing is rebuilt, but the prompt flag set above stays.
            AlarmDatabase.logAlarm(TAG, "Unable to rebuild events due to timezone change event due to db being encrypted");
        }

        // Reset the cached timezone list (cache does not get cleared until app restart)
        TimeZoneEntry.TZ_ALL = null;

        Log.d(TAG, "onTimeZoneChangedReceiver() END");
    }
}
