/*
 * Turns alarm broadcasts for calendar events and tasks into system notifications, and handles the
 * action intents those notifications send back. onReceive picks one of two paths: a legacy path
 * that checks in the main or alarm database that the alarm is still due and posts a single shared
 * notification, or, when isNotification41Style is true, onReceive41, which reads the alarm record,
 * posts one notification per alarm id with action buttons, and queues repeats for persistent
 * alarms. Both paths update the shared AlarmDatabase.m_lAlarmTimeAdjustment when the system
 * delivers an alarm early or late. The static m_hashAlarmNotification41 map records which alarm
 * notifications are showing and when each may fire again. On API 26 and up, every notification
 * goes to a channel: one of the fixed channels built by createNotificationChannel, or a per-sound
 * channel found or created by findNotificationChannelID.
 */
package com.zaldanix.clusbsync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Receiver for alarm, snooze, dismiss, delete, map, complete and clock-check intents. The action
 * handlers are empty protected hooks in this class, and action intents are addressed to whatever
 * runtime class posted the notification, so a TaskAlarm receiver gets its own intents back.
 */
public class AlarmBroadcast extends BroadcastReceiver {
	public static final String TAG = "AlarmBroadcast";
	/**
	 * Actions are compared case-insensitively in both receive paths. ACTION_COMPLETE is dispatched
	 * only by onReceive41. ACTION_ALARM is not tested here, so an intent carrying it is handled as
	 * an alarm that has fired.
	 */
	public static final String ACTION_DISMISS = "actionDismiss";
	public static final String ACTION_SNOOZE = "actionSnooze";
	public static final String ACTION_DELETE = "actionDelete";
	public static final String ACTION_MAP = "actionMap";
	public static final String ACTION_ALARMCLOCKCHECK = "actionAlarmClockCheck";
	public static final String ACTION_COMPLETE = "actionComplete";
	public static final String ACTION_ALARM = "actionAlarm";
	public static final String ALARM_LIST = "ALARMLIST";
	/**
	 * IDs of the three fixed channels that createNotificationChannel builds. Channels for custom
	 * sounds get a random UUID as their ID instead of one of these.
	 */
	public static final String CHANNEL_ID_EVENTS = "com.zaldanix.clusbsync.alarms_events";
	public static final String CHANNEL_ID_SILENT = "com.zaldanix.clusbsync.alarms_silent";
	public static final String CHANNEL_ID_TASKS = "com.zaldanix.clusbsync.alarms_tasks";
	/**
	 * EXTRA_ALARM_TIME and EXTRA_ALARM_CREATED_TIME let onAlarmClockCheck and onReceive41 measure
	 * how early or late the system delivered an alarm, by comparing them with the current time.
	 */
	public static final String EXTRA_ALARM_CREATED_TIME = "extraAlarmCreatedTime";
	public static final String EXTRA_ALARM_TIME = "extraAlarmTime";
	public static final String EXTRA_ALARM_ID = "extraAlarmID";
	public static final String EXTRA_ALARM_TYPE = "extraAlarmType";
	public static final String EXTRA_ALARM_PERSISTENT = "extraAlarmPersistent";
	public static final String EXTRA_ALARM_COUNT = "extraAlarmCount";
	public static final String EXTRA_ALARM_STARTTIME = "extraAlarmStartTime";
	public static final String EXTRA_ALARM_SOUND = "extraAlarmSound";
	public static final String EXTRA_ALARM_SOUND_URI = "extraAlarmSoundUri";
	public static final String EXTRA_ALARM_VIBRATE = "extraAlarmVibrate";
	public static final String EXTRA_ALARM_PRIVATE = "extraAlarmPrivate";
	public static final String EXTRA_ALARM_PARENT_ID = "extraAlarmParentID";
	public static final String EXTRA_ALARM_PARENT_ID2 = "extraAlarmParentID2";
	/**
	 * Stamped with the posting time on the delete intent that setNotificationNew attaches to each
	 * actionable notification.
	 */
	public static final String EXTRA_ALARM_NOTIFICATION_CREATE_TIME = "extraAlarmNotificationCreateTime";
	public static final String EXTRA_LAUNCHED_AS_ALARM = "extraLaunchedAsAlarm";
	/**
	 * Limit returned by getNotificationMax, but only with the per-alarm style on SDK 16 or higher;
	 * in every other case the limit is 1.
	 */
	private static final int NOTIFICATION_MAX = 8;
	
	/**
	 * Base URI for action intents. The alarm id is appended so that intents for different alarms
	 * differ in their data, because all PendingIntents here use request code 0 and would otherwise
	 * replace each other.
	 */
	public static final Uri ALARM_URI = Uri.parse("content://com.zaldanix.clusb/alarm");
	
	/**
	 * Notification id for every legacy-path alarm, so each new legacy alarm replaces the one
	 * already showing.
	 */
	protected int CL_Usb_ALARM_ID = 9989;
    /**
     * Set by onReceive only after a database record confirms the alarm is due, or when no database
     * is open and nothing can be checked.
     */
    protected boolean m_bAlarmSet = false;
	
	/**
	 * Maps alarm id to the epoch time in ms after which a persistent alarm may post again, or to 0
	 * for a one-shot alarm. An entry is put in onReceive41 when a notification is posted and
	 * removed by dismissAlarmNotification41 or dismissAllAlarmNotifications41. Hashtable
	 * synchronizes each single call, but check-then-put sequences are not atomic.
	 */
	public static Hashtable<Long,Long> m_hashAlarmNotification41 = new Hashtable<Long,Long>();

    /**
     * Caches for isNotification41Style and getNotificationMax. A false style result is stored as
     * 0, the same value as "not computed", so it is recomputed on every call and only a true
     * result stays cached. NotificationMax is always 8 or 1 once computed, so it stays cached.
     */
    private static int IsNotification41Style = 0;
    private static int NotificationMax = 0;
    
	/**
	 * Legacy entry point. It opens the database, dispatches action intents, checks that the
	 * referenced event or task alarm is still due, chooses a detail or list screen to open, and
	 * posts one notification with the fixed id CL_Usb_ALARM_ID. Any exception is logged and
	 * swallowed so the receiver does not crash.
	 */
	@Override
    public void onReceive(Context context, Intent intent) {
        int iResId = R.drawable.icon;
        long lSelectedEventId = 0;
        // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK; every launch
        // intent built below carries it.
        int iFlags = Intent.FLAG_ACTIVITY_NEW_TASK;
        short sType = 0;
        String strSubject = "";
        Intent intentLaunchProgram = null;
        long lSound = 0;
        long lVibrate = 0;
        String strSoundUri = "";
        Cursor cursorEvent = null;
        Cursor cursorTask = null;
        String strLocation = "";
        boolean bPrivate = false;
        long lAlarmId = 0;
        int iAlarmCount = 0;
        String strDate = null;

        // Newer style notifications are handled separately
        if(isNotification41Style(context)) {
            onReceive41(context, intent);
            return;
        }

        iResId = App.useNewInterface(context) ? R.drawable.icon_newinterface : R.drawable.icon;

        try {
            // Check if we re-opened the database with a different encryption status
            if((App.DB != null) && (App.DB.isEncrypted() != ClSqlDatabase.useEncryption(context))) {
                Log.d(TAG, "Db encryption different than last time, closing/reopening");
                App.closeDatabase();
            }

            // Make sure we opened the database if necessary
            if(App.DB == null)
                Log.d(TAG, "onReceive() - Attempting to open db");
            else
                Log.d(TAG, "onReceive() - DB already open");
            // Cleared before the checks so that only this broadcast's record lookup can set it.
            m_bAlarmSet = false;
            // Only continue if the database could be opened
            if(App.initialize(context) || (ClSqlDatabase.useEncryption(context) && App.isDBAvailable())) {
                Log.d(TAG, "onReceive() START");
            } else {
                Log.d(TAG, "onReceive() END");
                return;
            }

            // If the user is trying to dismiss the alarm
            String strAction = intent.getAction();
            if((strAction != null) && (strAction.equalsIgnoreCase(ACTION_DISMISS))) {
                onDismiss(context, intent);
                return;
            }
            // If they are triggering a snooze
            if((strAction != null) && (strAction.equalsIgnoreCase(ACTION_SNOOZE))) {
                onSnooze(context, intent);
                return;
            }
            // If they are triggering a delete
            if((strAction != null) && (strAction.equalsIgnoreCase(ACTION_DELETE))) {
                onDelete(context, intent);
                return;
            }
            // If they are triggering a map for directions
            if((strAction != null) && (strAction.equalsIgnoreCase(ACTION_MAP))) {
                onMap(context, intent);
                return;
            }
            // If they are requesting an alarm clock check
            if((strAction != null) && (strAction.equalsIgnoreCase(ACTION_ALARMCLOCKCHECK))) {
                onAlarmClockCheck(context, intent);
                return;
            }

            Log.logIntent(intent, TAG + ".onReceive()");

            // Get any data from the intent (type 2 is an event alarm, 3 a task alarm)
            sType = intent.getShortExtra(EXTRA_ALARM_TYPE, (short) 0);
            // Sound and vibrate extras are on only when equal to 1; a missing extra reads as 0,
            // which means off.
            lVibrate = intent.getLongExtra(EXTRA_ALARM_VIBRATE, 0);
            lSound = intent.getLongExtra(EXTRA_ALARM_SOUND, 0);
            strSoundUri = intent.getStringExtra(EXTRA_ALARM_SOUND_URI);

            // The due check uses the first source available: the main database, then the alarm
            // database alone. With neither open, the alarm is shown unchecked.
            if(App.DB != null)
            {
                // Make sure the event is still due for an alarm
                if(sType == 2)
                {
                    // Event alarms carry their record id in "_id" and task alarms in "autoid".
                    lSelectedEventId = intent.getLongExtra("_id", 0);
                    cursorEvent = App.DB.getInternalEvent(lSelectedEventId);
                    if(cursorEvent != null)
                    {
                        if(cursorEvent.moveToFirst())
                        {
                            // Column 7 of the event cursor is read as the alarm time in epoch ms;
                            // 0 means no alarm is set.
                            long lAlarmTime = cursorEvent.getLong(7);
                            // Due means set and not in the future. For example, an alarm at
                            // 10:00:00.000 that arrives at 09:59:58.000 is not due, and the
                            // adjustment below becomes 2000 ms.
                            if((lAlarmTime != 0) && (lAlarmTime <= System.currentTimeMillis()))
                                m_bAlarmSet = true;
                            else
                            {
                                Log.d(TAG, "onReceive() found event record, but alarm not set/due (" + lSelectedEventId + ")");
                                if(lAlarmTime > System.currentTimeMillis())
                                {
                                    // A positive adjustment records how early the system delivered
                                    // the alarm; AlarmDatabase reads this value when it schedules
                                    // alarms.
                                    AlarmDatabase.m_lAlarmTimeAdjustment = lAlarmTime - System.currentTimeMillis();
                                    Log.d(TAG, "Using AlarmTimeAdjustment: " + AlarmDatabase.m_lAlarmTimeAdjustment + " (" + AlarmDatabase.m_bUseAlarmTimeAdjustment + ")");
                                }
                            }
                        }
                        else
                        	Log.d(TAG, "onReceive() failed to find event record by id: " + lSelectedEventId);
                        // The cursor is closed whether or not a row was found.
                        cursorEvent.close();
                    }
                    else
                    	Log.d(TAG, "onReceive() failed to find event record by id(2): " + lSelectedEventId);
                }
                else
                {
                    lSelectedEventId = intent.getLongExtra("autoid", 0);
                    cursorTask = App.DB.getTask(lSelectedEventId);
                    if(cursorTask != null)
                    {
                        if(cursorTask.moveToFirst())
                        {
                            // For tasks the alarm time is read from column 8 of the task cursor.
                            long lAlarmTime = cursorTask.getLong(8);
                            if((lAlarmTime != 0) && (lAlarmTime <= System.currentTimeMillis()))
                                m_bAlarmSet = true;
                            else
                            {
                                Log.d(TAG, "onReceive() found task record, but alarm not set/due (" + lSelectedEventId + ")");
                                if(lAlarmTime > System.currentTimeMillis())
                                {
                                    AlarmDatabase.m_lAlarmTimeAdjustment = lAlarmTime - System.currentTimeMillis();
                                    Log.d(TAG, "Using AlarmTimeAdjustment: " + AlarmDatabase.m_lAlarmTimeAdjustment + " (" + AlarmDatabase.m_bUseAlarmTimeAdjustment + ")");
                                }
                            }
                        }
                        else
                        	Log.d(TAG, "onReceive() failed to task find record by id: " + lSelectedEventId);
                        cursorTask.close();
                    }
                    else
                    	Log.d(TAG, "onReceive() failed to task find record by id(2): " + lSelectedEventId);
                }

                // If the alarm is not due, it is not shown; the next alarm is recalculated so a
                // correct broadcast follows.
                if(!m_bAlarmSet)
                {
                	Log.d(TAG, "bAlarmSet = false, recalculating new alarms");
                    if(App.DB != null)
                        App.DB.setNextAlarm(0);
                    return;
                }
            }
            else if(App.AlarmDB != null)
            {
            	// Alarm database only: COL_ALARM_TIME is the alarm time, and a COL_STATUS value of STATUS_DISMISSED also
            	// counts as not due.
            	if(sType == 2)
                {
                    lSelectedEventId = intent.getLongExtra("_id", 0);
                    Cursor cursorAlarm = App.AlarmDB.getAlarmByInternalEventID(lSelectedEventId);
                    if(cursorAlarm != null)
                    {
                        if(cursorAlarm.moveToFirst())
                        {
                            long lAlarmTime = cursorAlarm.getLong(AlarmDatabase.AlarmEntry.COL_ALARM_TIME);
                            // Unlike the main-database check, a record whose status is
                            // STATUS_DISMISSED also counts as not due, even if its time has
                            // passed.
                            if((lAlarmTime != 0) && (lAlarmTime <= System.currentTimeMillis()) && (cursorAlarm.getInt(AlarmDatabase.AlarmEntry.COL_STATUS) != AlarmDatabase.AlarmEntry.STATUS_DISMISSED))
                                m_bAlarmSet = true;
                            else
                            {
                                Log.d(TAG, "onReceive() found event record, but alarm not set/due (" + lSelectedEventId + ")");
                                if(lAlarmTime > System.currentTimeMillis())
                                {
                                    AlarmDatabase.m_lAlarmTimeAdjustment = lAlarmTime - System.currentTimeMillis();
                                    Log.d(TAG, "Using AlarmTimeAdjustment: " + AlarmDatabase.m_lAlarmTimeAdjustment + " (" + AlarmDatabase.m_bUseAlarmTimeAdjustment + ")");
                                }
                            }
                        }
                        else
                        	Log.d(TAG, "onReceive() failed to find event record by id(3): " + lSelectedEventId);
                        // If the alarm cursor is null, m_bAlarmSet stays false and the method
                        // returns before any notification is built.
                        cursorAlarm.close();
                    }
                }
                else if(sType == 3)
                {
                    lSelectedEventId = intent.getLongExtra("autoid", 0);
                    Cursor cursorAlarm = App.AlarmDB.getAlarmByTaskID(lSelectedEventId);
                    if(cursorAlarm != null)
                    {
                        if(cursorAlarm.moveToFirst())
                        {
                            long lAlarmTime = cursorAlarm.getLong(AlarmDatabase.AlarmEntry.COL_ALARM_TIME);
                            if((lAlarmTime != 0) && (lAlarmTime <= System.currentTimeMillis()) && (cursorAlarm.getInt(AlarmDatabase.AlarmEntry.COL_STATUS) != AlarmDatabase.AlarmEntry.STATUS_DISMISSED))
                                m_bAlarmSet = true;
                            else
                            {
                                Log.d(TAG, "onReceive() found task record, but alarm not set/due (" + lSelectedEventId + ")");
                                if(lAlarmTime > System.currentTimeMillis())
                                {
                                    AlarmDatabase.m_lAlarmTimeAdjustment = lAlarmTime - System.currentTimeMillis();
                                    Log.d(TAG, "Using AlarmTimeAdjustment: " + AlarmDatabase.m_lAlarmTimeAdjustment + " (" + AlarmDatabase.m_bUseAlarmTimeAdjustment + ")");
                                }
                            }
                        }
                        else
                        	Log.d(TAG, "onReceive() failed to find task record by id(3): " + lSelectedEventId);
                        cursorAlarm.close();
                    }
                }
            }
            else
            {
            	// With no database to check, the alarm is trusted and only its id is taken from
            	// the intent.
            	m_bAlarmSet = true;
            	if(sType == 2)
                    lSelectedEventId = intent.getLongExtra("_id", 0);
            	else
            		lSelectedEventId = intent.getLongExtra("autoid", 0);
            }
        	
        	// Alarm is no longer due, nothing to show
            if(!m_bAlarmSet)
                return;

            NotificationManager notification = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Both alarm types read the same "subject", "_count" and "location" extras; the
            // branches differ only in form.
            if(sType == 2)
            {
                strSubject = intent.getStringExtra("subject");
            }
            else
            {
                strSubject = intent.getStringExtra("subject");
            }

            // When the database is encrypted and not open, the subject may be missing from the
            // intent, so a locked-database message stands in for the title.
            if(((strSubject == null) || (strSubject.length() == 0)) && (App.DB == null) && (ClSqlDatabase.useEncryption(context)))
            	strSubject = context.getString(R.string.database_is_locked);

            if(sType == 2)
            {
                iAlarmCount = intent.getIntExtra("_count", 0);
            }
            else
            {
                iAlarmCount = intent.getIntExtra("_count", 0);
            }
            if(sType == 2)
            {
                strLocation = intent.getStringExtra("location");
            }
            else
            {
                strLocation = intent.getStringExtra("location");
            }
            bPrivate = intent.getBooleanExtra(EXTRA_ALARM_PRIVATE, false);
            // The alarm id from the intent is forwarded to the launched screen so it can act on
            // that alarm.
            lAlarmId = intent.getLongExtra(EXTRA_ALARM_ID, 0);
            Log.d(TAG, "Alarm Count: " + iAlarmCount);
            if(sType == 2)
            {
                // The alarm database is told this event alarm fired before the screen is chosen.
                if(App.AlarmDB != null)
                	App.AlarmDB.onEventAlarm(lSelectedEventId);

                // If we found more than one alarm at this time, or the alarm is private
                if(iAlarmCount > 1 || bPrivate)
                {
                    // Launch the multiple events/alarm screen
                    intentLaunchProgram = new Intent(context, AlarmsListActivity.class);
                    intentLaunchProgram.setAction("android.intent.action.MAIN");
                    intentLaunchProgram.addFlags(iFlags);
                    intentLaunchProgram.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lSelectedEventId)));
                    intentLaunchProgram.addCategory("android.intent.category.LAUNCHER");
                    intentLaunchProgram.putExtra(EXTRA_LAUNCHED_AS_ALARM, true);
                    intentLaunchProgram.putExtra(EXTRA_ALARM_ID, lAlarmId);
                }
                else
                {
                    // Launch the event screen
                    intentLaunchProgram = new Intent(context, EventViewActivity.class);
                    intentLaunchProgram.setAction("android.intent.action.MAIN");
                    intentLaunchProgram.addFlags(iFlags);
                    intentLaunchProgram.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lSelectedEventId)));
                    intentLaunchProgram.addCategory("android.intent.category.LAUNCHER");
                    intentLaunchProgram.putExtra(EXTRA_LAUNCHED_AS_ALARM, true);
                    intentLaunchProgram.putExtra(EXTRA_ALARM_ID, lAlarmId);
                }
            }
            else
            {
                if(App.AlarmDB != null)
                	App.AlarmDB.onTaskAlarm(lSelectedEventId);

                // If we found more than one alarm at this time, or the alarm is private
                if(iAlarmCount > 1 || bPrivate)
                {
                    // Launch the multiple to-dos/alarm screen
                    intentLaunchProgram = new Intent(context, AlarmsListActivityTodos.class);
                    intentLaunchProgram.setAction("android.intent.action.MAIN");
                    intentLaunchProgram.addFlags(iFlags);
                    intentLaunchProgram.setData(Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI, Long.toString(lSelectedEventId)));
                    intentLaunchProgram.addCategory("android.intent.category.LAUNCHER");
                    intentLaunchProgram.putExtra(EXTRA_LAUNCHED_AS_ALARM, true);
                    intentLaunchProgram.putExtra(EXTRA_ALARM_ID, lAlarmId);
                    // Zeroed so that the meeting check below is passed 0 rather than a task id.
                    lSelectedEventId = 0;
                }
                else
                {
                    // Launch the to-do screen
                    intentLaunchProgram = new Intent(context, TaskViewActivity.class);
                    intentLaunchProgram.setAction("android.intent.action.MAIN");
                    intentLaunchProgram.addFlags(iFlags);
                    intentLaunchProgram.setData(Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI, Long.toString(lSelectedEventId)));
                    intentLaunchProgram.addCategory("android.intent.category.LAUNCHER");
                    intentLaunchProgram.putExtra(EXTRA_LAUNCHED_AS_ALARM, true);
                    intentLaunchProgram.putExtra(EXTRA_ALARM_ID, lAlarmId);
                    lSelectedEventId = 0;
                }
            }

            // If a meeting is in progress (and silent option set) then do not ring sound
            if((App.DB != null) && (App.DB.getPrefLong("noAlarmSoundDuringMeetings", 0) == 1))
            {
                boolean bInMeeting = App.DB.isInMeeting(System.currentTimeMillis(), lSelectedEventId);
                Log.d(TAG, "bInMeeting = " + bInMeeting);

                // If in a meeting clear their preferences
                if(bInMeeting)
                    lSound = 0;
            }

            // The start time becomes "date time" text. If it is 0, strDate stays null; the pre-16
            // notifier then posts nothing, because it needs non-empty text, while the newer one
            // shows the title alone.
            long lStartTime = intent.getLongExtra(EXTRA_ALARM_STARTTIME, 0);
            if(lStartTime != 0)
                strDate = ClxSimpleDateFormat.getMediumDateFormat(context).format(lStartTime) + " " + ClxSimpleDateFormat.getTimeFormat(context).format(lStartTime);

            // bActions is false, so legacy notifications get no action buttons, only a tap target.
            // Because of the fixed id, each new legacy alarm replaces the previous notification.
            setNotification(context, CL_Usb_ALARM_ID, strSubject, strDate, iResId, iAlarmCount,
                    (lSound == 1), strSoundUri, (lVibrate == 1), intentLaunchProgram, false, this.getClass(), strLocation);
        } catch (Exception e) {
            Log.e(TAG, "onReceive()", e);
        }

        Log.d(TAG, "onReceive() END");
    }
	
	/**
	 * Chooses a builder by SDK level. Below 16 the action, class and location arguments are
	 * dropped.
	 */
	public static void setNotification(Context context, int iResourceId, String strTitle, String strText, int iIcon, int iAlarmCount, boolean bMakeSound, String strSoundUri, boolean bVibrate, Intent intent, boolean bActions, Class<?> notificationClass, String strLocation) {
		if(App.GetSdkVersion() < 16)
			setNotificationOld(context, iResourceId, strTitle, strText, iIcon, iAlarmCount, bMakeSound, strSoundUri, bVibrate, intent);
		else
			setNotificationNew(context, iResourceId, strTitle, strText, iIcon, iAlarmCount, bMakeSound, strSoundUri, bVibrate, intent, bActions, notificationClass, strLocation);
	}
	
	/**
	 * Posts nothing unless the context, the title, the text, the icon and the id are all present.
	 * Unlike setNotificationNew, this path needs non-empty text.
	 */
	private static void setNotificationOld(Context context, int iResourceId, String strTitle, String strText, int iIcon, int iAlarmCount, boolean bMakeSound, String strSoundUri, boolean bVibrate, Intent intent) {
        NotificationCompat.Builder mBuilder =
        new NotificationCompat.Builder(context);

        if((context == null) || (strTitle == null) || (strTitle.length() == 0) || (strText == null) || (strText.length() == 0) || (iIcon == 0) || (iResourceId == 0))
        	return;

        NotificationManager notification = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent pendingIntent = null;
        if(intent != null)
        	pendingIntent = PendingIntent.getActivity(context, 0, intent,  PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentTitle(strTitle);
        if((strText != null) && (strText.length() > 0))
        	mBuilder.setContentText(strText);
        mBuilder.setSmallIcon(iIcon);
        if(pendingIntent != null)
        	mBuilder.setContentIntent(pendingIntent);
        
        // A custom sound is set directly; otherwise the defaults bitmask is built. For example,
        // sound on with no URI and vibrate on gives DEFAULT_SOUND | DEFAULT_VIBRATE; with both
        // off, setDefaults is not called.
        int defaults = 0;
        if(bMakeSound) 
        {
        	if ((strSoundUri != null) && (strSoundUri.length() > 0)) 
        		mBuilder.setSound(Uri.parse(strSoundUri));
        	else
        		defaults = defaults | Notification.DEFAULT_SOUND;
        } 

        if(bVibrate) 
        	defaults = defaults | Notification.DEFAULT_VIBRATE;

        if(defaults != 0)
        	mBuilder.setDefaults(defaults);

        Notification builderNotification = mBuilder.build();
        // Lights are requested by OR-ing the flag onto the built notification, keeping any flags
        // the builder already set.
        builderNotification.flags = builderNotification.flags | Notification.FLAG_SHOW_LIGHTS;
        notification.notify(iResourceId, builderNotification);
	}
	
	/**
	 * Posts the API 16+ notification. The text may be empty, but the title, icon and id are
	 * required. onReceive41 passes the alarm id as iAlarmId, so each alarm gets its own
	 * notification, and intent must be non-null whenever bActions is true.
	 */
	@SuppressWarnings("deprecation")
	private static void setNotificationNew(Context context, int iAlarmId, String strTitle, String strText, int iIcon, int iAlarmCount, boolean bMakeSound, String strSoundUri, boolean bVibrate, Intent intent, boolean bActions, Class<?> notificationClass, String strLocation) {
        if((context == null) || (strTitle == null) || (strTitle.length() == 0) || (iIcon == 0) || (iAlarmId == 0))
        	return;

		NotificationManager notification = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent pendingIntent = null;
        if(intent != null)
        	pendingIntent = PendingIntent.getActivity(context, 0, intent,  PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The parent ids from the launch intent are copied into every action intent, so each
        // handler knows the owning event or task without a lookup.
        long lAlarmParentID = 0;
        long lAlarmParentID2 = 0;
        if(intent != null) {
			if(intent.hasExtra(EXTRA_ALARM_PARENT_ID))
				lAlarmParentID = intent.getLongExtra(EXTRA_ALARM_PARENT_ID, 0);
			if(intent.hasExtra(EXTRA_ALARM_PARENT_ID2))
				lAlarmParentID2 = intent.getLongExtra(EXTRA_ALARM_PARENT_ID2, 0);
        }
		
		Notification.Builder mBuilder = new Notification.Builder(context);
		
        mBuilder.setContentTitle(strTitle);
        if((strText != null) && (strText.length() > 0))
        	mBuilder.setContentText(strText);
        mBuilder.setSmallIcon(iIcon);
        
        int defaults = 0;
        if(bMakeSound) 
        {
        	if ((strSoundUri != null) && (strSoundUri.length() > 0)) 
        		mBuilder.setSound(Uri.parse(strSoundUri));
        	else
        		defaults = defaults | Notification.DEFAULT_SOUND;
        } 

        if(bVibrate) 
        	defaults = defaults | Notification.DEFAULT_VIBRATE;

        if(pendingIntent != null)
        	mBuilder.setContentIntent(pendingIntent);
        
        // For grouped alarms the count is shown as content info, with the app icon decoded as the
        // large icon. With a count of 0 or 1 neither is set.
        if(iAlarmCount > 1)
        {
        	mBuilder.setContentInfo(Integer.toString(iAlarmCount));
        	mBuilder.setSmallIcon(iIcon);
        	
        	// Show the large icon together with the alarm count
        	Bitmap bmpIcon = BitmapFactory.decodeResource(context.getResources(), iIcon);
        	mBuilder.setLargeIcon(bmpIcon);
        }

        if(defaults != 0)
        	mBuilder.setDefaults(defaults);

        // Builds snooze, dismiss, then either complete or map, and a delete intent. All use
        // ALARM_URI plus the alarm id as data and go to notificationClass, so they come back to
        // the same receiver.
        if(bActions)
        {
            long lAlarmID = intent.getLongExtra(EXTRA_ALARM_ID, 0);
            Intent pInt = null;
            PendingIntent action = null;

            // When the snoozeNotification preference is 1, snooze opens TransparentActivity as a
            // dialog; otherwise snooze is broadcast straight back to this receiver as
            // ACTION_SNOOZE.
            if(App.getPrefLong(context, "snoozeNotification", 0) == 1) {
                // Snooze through the transparent activity
                pInt = new Intent(context, TransparentActivity.class);
                pInt.putExtra("extraDisplayDialog", 4);
                pInt.setData(Uri.withAppendedPath(AlarmBroadcast.ALARM_URI, Long.toString(lAlarmID)));
                pInt.putExtra(EXTRA_ALARM_ID, lAlarmID);
                pInt.putExtra(EXTRA_ALARM_PARENT_ID, lAlarmParentID);
                pInt.putExtra(EXTRA_ALARM_PARENT_ID2, lAlarmParentID2);
                action = PendingIntent.getActivity(context, 0, pInt, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                // Snooze is executed directly by broadcast
                Intent snoozeIntent = new Intent(context, notificationClass);
                snoozeIntent.setAction(AlarmBroadcast.ACTION_SNOOZE);
                Uri data = Uri.withAppendedPath(AlarmBroadcast.ALARM_URI, Long.toString(lAlarmID));
                snoozeIntent.setData(data);
                snoozeIntent.putExtra(EXTRA_ALARM_ID, lAlarmID);
                snoozeIntent.putExtra(EXTRA_ALARM_PARENT_ID, lAlarmParentID);
                snoozeIntent.putExtra(EXTRA_ALARM_PARENT_ID2, lAlarmParentID2);
                action = PendingIntent.getBroadcast(context, 0, snoozeIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
			// The same snooze button is added whichever route built the PendingIntent.
			mBuilder.addAction(R.drawable.ic_stat_notify_alarm_snooze, context.getString(R.string.snooze), action);

            Intent dismissIntent = new Intent(context, notificationClass);
			dismissIntent.setAction(AlarmBroadcast.ACTION_DISMISS);
        	Uri data2 = Uri.withAppendedPath(AlarmBroadcast.ALARM_URI, Long.toString(lAlarmID));
			dismissIntent.setData(data2);
			dismissIntent.putExtra(EXTRA_ALARM_ID, lAlarmID);
			dismissIntent.putExtra(EXTRA_ALARM_PARENT_ID, lAlarmParentID);
			dismissIntent.putExtra(EXTRA_ALARM_PARENT_ID2, lAlarmParentID2);
			PendingIntent dismisspendingIntent = PendingIntent.getBroadcast(context, 0, dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			mBuilder.addAction(R.drawable.ic_stat_notify_alarm_dismiss, context.getString(R.string.dismiss), dismisspendingIntent);
			
            // Task alarms get a Complete button. Other alarms get a Map button only when a
            // location is set, so at most one of the two is added.
            if(notificationClass.equals(TaskAlarm.class))
            {
            	// Set up Complete button
            	Intent completeIntent = new Intent(context, notificationClass);
            	completeIntent.setAction(AlarmBroadcast.ACTION_COMPLETE);
                Uri data3 = Uri.withAppendedPath(AlarmBroadcast.ALARM_URI, Long.toString(lAlarmID));
            	completeIntent.setData(data3);
            	completeIntent.putExtra(EXTRA_ALARM_ID, lAlarmID);
                completeIntent.putExtra(EXTRA_ALARM_PARENT_ID, lAlarmParentID);
                completeIntent.putExtra(EXTRA_ALARM_PARENT_ID2, lAlarmParentID2);

                PendingIntent completependingIntent = PendingIntent.getBroadcast(context, 0, completeIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mBuilder.addAction(R.drawable.ic_stat_notify_alarm_dismiss, context.getString(R.string.action_complete), completependingIntent);
            }
            else if((strLocation != null) && (strLocation.length() > 0))
            {
                // Set up Map button
                Intent mapIntent = new Intent(context, notificationClass);
                mapIntent.setAction(AlarmBroadcast.ACTION_MAP);
                Uri data4 = Uri.withAppendedPath(AlarmBroadcast.ALARM_URI, Long.toString(lAlarmID));
                mapIntent.setData(data4);
                mapIntent.putExtra(EXTRA_ALARM_ID, lAlarmID);
                mapIntent.putExtra(EXTRA_ALARM_PARENT_ID, lAlarmParentID);
                mapIntent.putExtra(EXTRA_ALARM_PARENT_ID2, lAlarmParentID2);
                PendingIntent mappendingIntent = PendingIntent.getBroadcast(context, 0, mapIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mBuilder.addAction(R.drawable.ic_stat_notify_alarm_directions, context.getString(R.string.map), mappendingIntent);
            }

            // Set up Delete listener
            Intent deleteIntent = new Intent(context, notificationClass);
			deleteIntent.setAction(AlarmBroadcast.ACTION_DELETE);
			Uri data5 = Uri.withAppendedPath(AlarmBroadcast.ALARM_URI, Long.toString(lAlarmID));
        	deleteIntent.setData(data5);
			deleteIntent.putExtra(EXTRA_ALARM_ID, lAlarmID);
			deleteIntent.putExtra(EXTRA_ALARM_PARENT_ID, lAlarmParentID);
			deleteIntent.putExtra(EXTRA_ALARM_PARENT_ID2, lAlarmParentID2);
			// The delete intent carries the time the notification was posted, so its handler can
			// tell when the swiped notification was created.
			deleteIntent.putExtra(EXTRA_ALARM_NOTIFICATION_CREATE_TIME, System.currentTimeMillis());
			PendingIntent deletependingIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// The delete intent fires when the user clears the notification without pressing a
			// button.
			mBuilder.setDeleteIntent(deletependingIntent);
        }

		// Later rules override earlier ones: a custom-sound channel, then the default channel for
		// the type, then silent if the ringer is silent or vibrate, then silent if sound is off.
		// For example, a custom URI with the phone on vibrate ends on CHANNEL_ID_SILENT.
		if(App.GetSdkVersion() >= 26)
		{
			// Android 8.0 has notification channels
			String strChannelId = "";
			String strChannelName = "";

			// A custom sound needs a notification channel that has that sound
			if((strSoundUri != null) && (strSoundUri.length() > 0)) {
				// findNotificationChannelID returns null for the default ringtone and notification
				// URIs; in that case the fallback below picks the fixed channel.
				if (isCustomAlarmSupported()) {
					strChannelId = findNotificationChannelID(context, Uri.parse(strSoundUri), true);
					strChannelName = "Custom alarm";
				} else
					strChannelName = "Default alarm channel (custom not supported)";
			}

			// Otherwise use the default channel for the alarm type
			if((strChannelId == null) || (strChannelId.length() == 0)) {
				// The fixed channel is chosen by the receiver class: TaskAlarm uses the task
				// channel and every other class the event channel.
				if (notificationClass.equals(TaskAlarm.class))
					strChannelId = CHANNEL_ID_TASKS;
				else
					strChannelId = CHANNEL_ID_EVENTS;

				if(strChannelName.length() == 0)
					strChannelName = "Default alarm channel";
			}

			// If the phone is in silent or vibrate mode, use the silent channel
			if(isSilentMode(context)) {
				strChannelId = CHANNEL_ID_SILENT;
				strChannelName = "Silent mode";
			}

			// No sound wanted (e.g. in a meeting), use the silent channel
			if(!bMakeSound) {
				strChannelId = CHANNEL_ID_SILENT;
				strChannelName = "Omit alarms in meeting";
			}

			Log.d(TAG, "Using channel: " + strChannelId + " (" + strChannelName + ")");

			// Debugging, log notification channels
			if(Log.isEnabled())
				logNotificationChannels(context, strChannelId);

			setNotificationChannel(mBuilder, strChannelId);
			Log.d(TAG, "Done setting notification channel");
		}

        // Build and notify are guarded so a failure, for example from a bad channel or sound, is
        // logged instead of escaping the receiver.
        try{
        	Notification builderNotification = mBuilder.build();
        	builderNotification.flags = builderNotification.flags | Notification.FLAG_SHOW_LIGHTS;
            notification.notify(iAlarmId, builderNotification);
        } catch(Exception e) {
            Log.e(TAG, "setNotificationNew()", e);
        }
	}
	
	/**
	 * Creates the event, task and silent channels (API 26+). Android ignores sound and vibration
	 * changes when a channel with the same ID already exists, so a new sound or vibrate preference
	 * takes effect only if bClearExisting first deletes every channel.
	 */
	public static void createNotificationChannel(Context context, boolean bClearExisting) {
		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

		if(bClearExisting) {
			deleteAllNotificationChannels(context);
		}

		// First the calendar Event alarm channel
		NotificationChannel calendarChannel = new NotificationChannel(CHANNEL_ID_EVENTS, context.getString(R.string.calendar_alarm), NotificationManager.IMPORTANCE_DEFAULT);
        // Vibration for each fixed channel follows the calendarAlarmVibrate preference at creation
        // time.
        calendarChannel.enableVibration(App.getPrefLong(context, "calendarAlarmVibrate") == 1);

        // Use the chosen sound, or the device alarm sound
        if(App.getPrefLong(context, "calendarAlarmSound") == 1) {
            String strAlarmSoundUriEvent = App.getPrefStr(context, "alarmSoundUriEvent");
            Uri alarmSound;
            if ((strAlarmSoundUriEvent == null) || (strAlarmSoundUriEvent.length() == 0))
                alarmSound = Settings.System.DEFAULT_ALARM_ALERT_URI;
            else
                alarmSound = Uri.parse(strAlarmSoundUriEvent);
            // USAGE_ALARM makes the channel's sound play as an alarm stream rather than a
            // notification stream.
            calendarChannel.setSound(alarmSound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build());
        }
		notificationManager.createNotificationChannel(calendarChannel);

        // Next the calendar Tasks alarm channel
        NotificationChannel taskChannel = new NotificationChannel(CHANNEL_ID_TASKS, context.getString(R.string.task_alarm), NotificationManager.IMPORTANCE_DEFAULT);
        taskChannel.enableVibration(App.getPrefLong(context, "calendarAlarmVibrate") == 1);

        // Use the chosen sound, or the device alarm sound
        if(App.getPrefLong(context, "calendarAlarmSound") == 1) {
            String strAlarmSoundUriTask = App.getPrefStr(context, "alarmSoundUriTask");
            Uri alarmSound;
            if ((strAlarmSoundUriTask == null) || (strAlarmSoundUriTask.length() == 0))
                alarmSound = Settings.System.DEFAULT_ALARM_ALERT_URI;
            else
                alarmSound = Uri.parse(strAlarmSoundUriTask);
            taskChannel.setSound(alarmSound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build());
        }
		notificationManager.createNotificationChannel(taskChannel);

        // Next a "Silent" notification channel
        NotificationChannel silenceChannel = new NotificationChannel(CHANNEL_ID_SILENT, context.getString(R.string.ringtone_silent), NotificationManager.IMPORTANCE_DEFAULT);
        silenceChannel.enableVibration(App.getPrefLong(context, "calendarAlarmVibrate") == 1);
        // A null sound makes this channel silent while still allowing vibration.
        silenceChannel.setSound(null, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build());
		notificationManager.createNotificationChannel(silenceChannel);
	}
	
	/**
	 * Leaves the builder's channel unset when either argument is null.
	 */
	private static void setNotificationChannel(Notification.Builder builder, String strChannelId)
	{
		if(builder == null)
			return;

		if(strChannelId == null)
			return;

		builder.setChannelId(strChannelId);
	}
	
	// Returns the ID of a notification channel that uses the given sound, optionally creating one
	public static String findNotificationChannelID(Context context, Uri ringtoneUri, boolean bCreateNew) {
		if(ringtoneUri == null)
			return null;
		
		if(ringtoneUri.equals(Settings.System.DEFAULT_RINGTONE_URI))
			return null;

		if(ringtoneUri.equals(Settings.System.DEFAULT_NOTIFICATION_URI))
			return null;

		NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
		String strNotificationChannelId = null;

		// Go through existing channels to find one with the same sound
		for (NotificationChannel notificationChannel : mNotificationManager.getNotificationChannels())
			if(notificationChannel.getSound() != null) {
				if(ringtoneUri.equals(notificationChannel.getSound())) {
					strNotificationChannelId = notificationChannel.getId();
					break;
				}
			}
		
		// If none was found and we may create one
		if((strNotificationChannelId == null) && bCreateNew) {
			// The channel name is the ringtone's title, or null if RingtoneManager cannot resolve
			// the URI.
			Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
			String customSoundName = null;
			if(ringtone != null)
				customSoundName = ringtone.getTitle(context);

			// A random ID is safe because the search above reuses any existing channel with this
			// sound, so repeated alarms with one sound share one channel.
			String strCustomChannelId = UUID.randomUUID().toString();
			NotificationChannel customChannel = new NotificationChannel(strCustomChannelId, customSoundName, NotificationManager.IMPORTANCE_DEFAULT);
			customChannel.enableVibration(App.getPrefLong(context, "calendarAlarmVibrate") == 1);
			customChannel.setSound(ringtoneUri, new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_ALARM)
					.build());
			
			mNotificationManager.createNotificationChannel(customChannel);

			strNotificationChannelId = strCustomChannelId;
		}
		
		return strNotificationChannelId;
	}
	
	/**
	 * Logs every channel.
	 */
	public static void logNotificationChannels(Context context) {
		logNotificationChannels(context, null);
	}

	public static void logNotificationChannels(Context context, String strChannelId) {
		NotificationManager mNotificationManager;
		mNotificationManager = context.getSystemService(NotificationManager.class);
		try {
			// The header line is written only when every channel is being logged.
			if((strChannelId == null) || (strChannelId.length() == 0))
				Log.d(TAG, "logNotificationChannels()");
			List<NotificationChannel> notificationChannels = mNotificationManager.getNotificationChannels();
					
			if(notificationChannels != null)
			{
				for (NotificationChannel notificationChannel : notificationChannels)
				{
					// If the caller wanted to log a specific notification channel only
					if((notificationChannel.getId() != null) && ((strChannelId == null) || (strChannelId.length() == 0) || notificationChannel.getId().equalsIgnoreCase(strChannelId)))
					{
						// Importance values outside the six known constants keep the "Unknown"
						// label with the raw number.
						String strImportance = "Unknown Importance (" + notificationChannel.getImportance() + ")";
						switch(notificationChannel.getImportance()) {
							case NotificationManager.IMPORTANCE_NONE:
								strImportance = "IMPORTANCE_NONE";
								break;
							case NotificationManager.IMPORTANCE_MIN:
								strImportance = "IMPORTANCE_MIN";
								break;
							case NotificationManager.IMPORTANCE_LOW:
								strImportance = "IMPORTANCE_LOW";
								break;
							case NotificationManager.IMPORTANCE_DEFAULT:
								strImportance = "IMPORTANCE_DEFAULT";
								break;
							case NotificationManager.IMPORTANCE_HIGH:
								strImportance = "IMPORTANCE_HIGH";
								break;
							case NotificationManager.IMPORTANCE_MAX:
								strImportance = "IMPORTANCE_MAX";
								break;
						}
						// The sound label is tested in order: null, default notification sound,
						// default alarm sound, then the URI text.
						String strSound = (notificationChannel.getSound() == null) ? notificationChannel.getSound() + " (null)" : notificationChannel.getSound().equals(Settings.System.DEFAULT_NOTIFICATION_URI) ? notificationChannel.getSound() + " (default notification sound)" : notificationChannel.getSound().equals(Settings.System.DEFAULT_ALARM_ALERT_URI) ? notificationChannel.getSound() + " (default alarm sound)" : (notificationChannel.getSound() != null) ? notificationChannel.getSound().toString() : "(Null Sound)";
						Log.d(TAG, "Channel: " + notificationChannel.getId() + ", " + strSound + ", " + notificationChannel.getName() + ", " + strImportance);
					}
				}
			} else
				Log.d(TAG, "No channels exist");
		} catch(Exception e) {
			Log.e(TAG, "logNotificationChannels()", e);
		}
	}
	
	/**
	 * Deletes the fixed channels too, so createNotificationChannel must run afterwards or later
	 * notifications target missing channels.
	 */
	public static void deleteAllNotificationChannels(Context context) {
		NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
		for (NotificationChannel notificationChannel : mNotificationManager.getNotificationChannels())
			mNotificationManager.deleteNotificationChannel(notificationChannel.getId());
	}

	public static boolean isNotification41Style(Context context) { return isNotification41Style(context, false); }
	/**
	 * The preference notificationStyle41 decides: -1, the default, means on from SDK 16; 1 is
	 * forced off below SDK 16; any other value is off. For example, on SDK 15 with the preference
	 * 1, the result is false.
	 */
	public static boolean isNotification41Style(Context context, boolean bForceRefresh) {
		if((IsNotification41Style == 0) || bForceRefresh) {
			long bForce41 = App.getPrefLong(context, "notificationStyle41", -1);
			if(bForce41 == -1)
				// Newer style is the default on SDK 16 and up
				bForce41 = (App.GetSdkVersion() >= 16) ? 1 : 0;
			if((bForce41 == 1) && (App.GetSdkVersion() < 16))
				bForce41 = 0;
			IsNotification41Style = (bForce41 == 1) ? 1 : 0;
		}
		return (IsNotification41Style == 1) ? true : false;
	}
	public static int getNotificationMax(Context context) { return getNotificationMax(context, false); }
	/**
	 * bForceRefresh is not passed on, so a cached true style result is reused. The result is 8 on
	 * SDK 16+ with the per-alarm style and 1 otherwise.
	 */
	public static int getNotificationMax(Context context, boolean bForceRefresh) {
		if((NotificationMax == 0) || bForceRefresh)
			NotificationMax = ((App.GetSdkVersion() >= 16) && isNotification41Style(context)) ? NOTIFICATION_MAX : 1;
		return NotificationMax;
	}

	/**
	 * Per-alarm path. It dispatches action intents, reads the alarm record by EXTRA_ALARM_ID,
	 * drops duplicates, moves early deliveries back to their scheduled time, builds a launch
	 * intent for events (type 2) or tasks (type 3), and posts a notification whose id is the alarm
	 * id. It then records the alarm in m_hashAlarmNotification41 and queues the next persistent
	 * repeat.
	 */
	public void onReceive41(Context context, Intent intent) {
		int iFlags = Intent.FLAG_ACTIVITY_NEW_TASK;
		short sType = 0;
		long lParentId = 0;
		String strSubject = "";
		Intent intentLaunchProgram = null;
		boolean bTimeout = false;
		
		// The main database is opened if possible but not required; the alarm database is
		// required, and without it the broadcast is dropped.
		if(App.DB == null)
			App.initialize(context);
		if(App.AlarmDB == null)
			App.openAlarmDatabase(context);
        if(App.AlarmDB == null)
            return;

		Log.d(TAG, "onReceive41()");
		
		Log.logIntent(intent, "onReceive41() START");

        // If the user is trying to dismiss the alarm
        String strAction = intent.getAction();
        if((strAction != null) && (strAction.equalsIgnoreCase(ACTION_DISMISS))) {
        	onDismiss(context, intent);
            Log.d(TAG, "onReceive41() END");
            return;
        }
        // If they are triggering a snooze
        if((strAction != null) && (strAction.equalsIgnoreCase(ACTION_SNOOZE))) {
        	onSnooze(context, intent);
            Log.d(TAG, "onReceive41() END");
            return;
        }
        // If they are triggering a delete
        if((strAction != null) && (strAction.equalsIgnoreCase(ACTION_DELETE))) {
        	onDelete(context, intent);
            Log.d(TAG, "onReceive41() END");
            return;
        }
        // If they are triggering a map for directions
        if((strAction != null) && (strAction.equalsIgnoreCase(ACTION_MAP))) {
        	onMap(context, intent);
            Log.d(TAG, "onReceive41() END");
            return;
        }
        // If they are requesting an alarm clock check
        if((strAction != null) && (strAction.equalsIgnoreCase(ACTION_ALARMCLOCKCHECK))) {
        	onAlarmClockCheck(context, intent);
            Log.d(TAG, "onReceive41() END");
            return;
        }
        // Only this path dispatches ACTION_COMPLETE, which task notifications send from their
        // Complete button.
        if((strAction != null) && (strAction.equalsIgnoreCase(ACTION_COMPLETE))) {
        	onComplete(context, intent);
            Log.d(TAG, "onReceive41() END");
            return;
        }
        
		// Defaults: vibrate on, sound off, alarms allowed.
		long lVibrateValue = App.getPrefLong(context, "calendarAlarmVibrate", 1);
        long lEnableValue = App.getPrefLong(context, "calendarAlarmSound", 0);
        long lPreventOlderAlarmSound = App.getPrefLong("calendarAlarmRing", 1);
        // Private subjects are masked when either the mask or the hide preference is 1.
        boolean bHide = (App.getPrefLong("maskPrivate") == 1) || (App.getPrefLong("hidePrivate") == 1);
        ClxSimpleDateFormat sdfTimeM = ClxSimpleDateFormat.getMediumDateFormat(context);
        ClxSimpleDateFormat sdfDateM = ClxSimpleDateFormat.getMediumDateFormat(context);
        // A persistent interval above 0 makes the alarm repeat every interval until dismissed.
        long lPersistentInterval = intent.getLongExtra(EXTRA_ALARM_PERSISTENT, 0);  // 0 means no persistent alarms
        long lIntentAlarmTime = intent.getLongExtra(EXTRA_ALARM_TIME, 0);
        long lNow = System.currentTimeMillis();
		Calendar calPrevious = Calendar.getInstance();
		Calendar calNew = Calendar.getInstance();
		// From API 26 sound is left to the notification channel, so it is forced on here; a
		// meeting below can still turn it off, which selects the silent channel.
		if(App.GetSdkVersion() >= 26)
			lEnableValue = 1; // Sound is handled by the notification channel on Oreo and newer
    	// Task dates are formatted with this UTC formatter, while event dates use sdfTimeM in the
    	// default time zone.
    	sdfDateM.setTimeZone(TimeZone.getTimeZone("UTC"));
        long lAlarmId = intent.getLongExtra(EXTRA_ALARM_ID, 0);

        // Make sure they have not disabled alarms after previous alarms were created
        if(lPreventOlderAlarmSound == 0)
        {
        	Log.d(TAG, "onReceive41() Alarms disabled after previous alarms were created, skipping");
        	return;
        }

        // See if a notification was previously created for this same alarm; only trigger it
        // again if it is a persistent alarm that is due again
        if(isAlarmNotification41(lAlarmId)) {
            if (isAlarmNotification41(lAlarmId, lNow)) {
                // Treat it as a duplicate unless AlarmTimeAdjustment is negative
                if(AlarmDatabase.m_lAlarmTimeAdjustment >= 0){
                    Log.d(TAG, "Alarm notification already exists for alarmid " + lAlarmId);
                    Log.d(TAG, "onReceive41() END");
                    return;
                } else {
                    Log.d(TAG, "Alarm notification already exists for alarmid " + lAlarmId + ", but AlarmTimeAdjustment is negative, clearing and rescheduling");
                    AlarmDatabase.m_lAlarmTimeAdjustment = 0;
                }
            } else {
                if(lPersistentInterval > 0)
                    Log.d(TAG, "Alarm notification already exists for alarmid " + lAlarmId + ", but is persistent alarm so triggering again");
            }
        }

        // A missing or zero count is treated as one alarm, so the count never reaches the builder
        // below 1.
        int iCount = intent.getIntExtra(EXTRA_ALARM_COUNT, 0);
        if(iCount < 1)
        	iCount = 1;

        // Look up the alarm in the database to get its type, subject, times, etc.
        long lEventID = 0;
        String strSubject2 = null, strAlarmTime = null, strLocation2 = null;
        long lAlarmTime = 0;
        String strAlarmSoundUri = null;
        // If the record is missing, intentLaunchProgram stays null and the failure branch at the
        // end removes the alarm.
        Cursor cursorAlarm = App.AlarmDB.getAlarmByID(lAlarmId);
        if(cursorAlarm != null)
        {
        	if(cursorAlarm.moveToFirst())
        	{
        		strSubject2 = cursorAlarm.getString(AlarmDatabase.AlarmEntry.COL_NAME);
        		strAlarmTime = cursorAlarm.getString(AlarmDatabase.AlarmEntry.COL_LOCATION);
        		// The record type picks the screen: 2 opens an event, 3 a task; any other type
        		// builds no launch intent.
        		sType = (short)cursorAlarm.getInt(AlarmDatabase.AlarmEntry.COL_RECORD_TYPE);
        		boolean bHidden = (cursorAlarm.getInt(AlarmDatabase.AlarmEntry.COL_PRIVATE) == 1);
        		// COL_PARENTID is the task id used for type 3, and COL_PARENTID2 is the event id
        		// used for type 2.
        		lParentId = cursorAlarm.getLong(AlarmDatabase.AlarmEntry.COL_PARENTID);
                lEventID = cursorAlarm.getLong(AlarmDatabase.AlarmEntry.COL_PARENTID2);
                long lAlarmRepeatDate = cursorAlarm.getLong(AlarmDatabase.AlarmEntry.COL_START_TIME);
                lAlarmTime = cursorAlarm.getLong(AlarmDatabase.AlarmEntry.COL_ALARM_TIME);
                strAlarmSoundUri = cursorAlarm.getString(AlarmDatabase.AlarmEntry.COL_ALARM_SOUND_URI);
                long isAllDay = cursorAlarm.getLong(AlarmDatabase.AlarmEntry.COL_ALLDAY);
                boolean bIsAllDay = (isAllDay == 1) ? true : false;
                strLocation2 = cursorAlarm.getString(AlarmDatabase.AlarmEntry.COL_LOCATION);

                // The alarm should not go off until after now
                if(lAlarmTime > lNow)
                {
                    Log.d(TAG, "onReceive41() found alarm record, but alarm not set/due yet (" + lAlarmId + ")");
                    long lPreviousAdjustment = AlarmDatabase.m_lAlarmTimeAdjustment;
                    AlarmDatabase.m_lAlarmTimeAdjustment = lAlarmTime - lNow;
                    Log.d(TAG, "Using AlarmTimeAdjustment: " + AlarmDatabase.m_lAlarmTimeAdjustment + " (" + AlarmDatabase.m_bUseAlarmTimeAdjustment + ")");

                    // If our adjustment is different than our expected value
                    if((Math.abs(AlarmDatabase.m_lAlarmTimeAdjustment - lPreviousAdjustment) > 30000) && (AlarmDatabase.m_bUseAlarmTimeAdjustment)) {
                        Log.d(TAG, "Difference over 30 seconds from expected time, fixing alarm");
                        bTimeout = true;
                    } else if(!(AlarmDatabase.m_bUseAlarmTimeAdjustment) && ((lAlarmTime + 5000) > lNow)) {
                        Log.d(TAG, "Fixing alarm, adjustment is off but alarm is early, rescheduling for same time");
                        bTimeout = true;
                    }
                }
                // More than 30 seconds late
                else if(lIntentAlarmTime + 30000 < lNow)
                {
                    Log.d(TAG, "onReceive41() found alarm record, but alarm is late (" + lAlarmId + ")");
                    AlarmDatabase.m_lAlarmTimeAdjustment = lIntentAlarmTime - lNow;
                    Log.d(TAG, "Using AlarmTimeAdjustment: " + AlarmDatabase.m_lAlarmTimeAdjustment + " (" + AlarmDatabase.m_bUseAlarmTimeAdjustment + ")");
                }

        		// Type 2 is an event alarm, 3 a task alarm
        		if(sType == 2)
        		{
                    // Event screens open by event id and carry both parent ids, so actions taken
                    // from the screen can find the alarm.
                    Intent intentLaunch = new Intent(context, EventViewActivity.class);
                    intentLaunch.setAction("android.intent.action.MAIN");
                    intentLaunch.addFlags(iFlags);
                    intentLaunch.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lEventID)));
                    intentLaunch.addCategory("android.intent.category.LAUNCHER");
                    intentLaunch.putExtra(EXTRA_LAUNCHED_AS_ALARM, true);
                    intentLaunch.putExtra(EXTRA_ALARM_ID, lAlarmId);
                    intentLaunch.putExtra(EXTRA_ALARM_PARENT_ID, lParentId);
                    intentLaunch.putExtra(EXTRA_ALARM_PARENT_ID2, lEventID);
                    intentLaunchProgram = intentLaunch;
        		}
                else if(sType == 3)
                {
                    // Task screens open by the task id from COL_PARENTID.
                    Intent intentLaunch = new Intent(context, TaskViewActivity.class);
                    intentLaunch.setAction("android.intent.action.MAIN");
                    intentLaunch.addFlags(iFlags);
                    intentLaunch.setData(Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI, Long.toString(lParentId)));
                    intentLaunch.addCategory("android.intent.category.LAUNCHER");
                    intentLaunch.putExtra(EXTRA_LAUNCHED_AS_ALARM, true);
                    intentLaunch.putExtra(EXTRA_ALARM_ID, lAlarmId);
                    intentLaunch.putExtra(EXTRA_ALARM_PARENT_ID, lParentId);
                    intentLaunchProgram = intentLaunch;
                }

                // Masking applies only when the record is private and a hide preference is set.
                if((bHidden == true) && (bHide))
                	strSubject2 = "******";

                // The occurrence start time is preferred over the alarm time for the text. It
                // shows Today or Tomorrow, or else a medium date, and a time is appended unless
                // the item is all-day. In the alarm-time branch the time is always appended.
                if(lAlarmRepeatDate != 0) {
                    boolean bToday = App.isToday(lAlarmRepeatDate, bIsAllDay);
                    boolean bTomorrow = App.isTomorrow(lAlarmRepeatDate, bIsAllDay);
                    if (bToday) {
                        strAlarmTime = context.getString(R.string.Today);
                    } else if (bTomorrow) {
                        strAlarmTime = context.getString(R.string.Tomorrow);
                    } else
                        if (sType == 2)
                            strAlarmTime = sdfTimeM.format(lAlarmRepeatDate);
                        else
                            strAlarmTime = sdfDateM.format(lAlarmRepeatDate);

                    if(!bIsAllDay)
                        strAlarmTime += " " + ClxSimpleDateFormat.getTimeFormat(context).format(lAlarmRepeatDate);
                } else if(lAlarmTime != 0) {
                    boolean bToday = App.isToday(lAlarmTime, bIsAllDay);
                    boolean bTomorrow = App.isTomorrow(lAlarmTime, bIsAllDay);
                    if (bToday) {
                        strAlarmTime = context.getString(R.string.Today);
                    } else if (bTomorrow) {
                        strAlarmTime = context.getString(R.string.Tomorrow);
                    } else
                        strAlarmTime = sdfTimeM.format(lAlarmTime);

                    strAlarmTime += " " + ClxSimpleDateFormat.getTimeFormat(context).format(lAlarmTime);
                }

        	}

        	// The cursor is closed after every field it provides has been read.
        	cursorAlarm.close();
        }

        // An early alarm is removed and added again at its own scheduled time, and no notification
        // is posted now. The repeat interval follows the insistent preferences: 60000 ms by
        // default, or 0 when insistent alarms are off.
        if(bTimeout) {
            Log.d(TAG, "Rescheduling alarm for later, since early (AlarmTime=" + ClxSimpleDateFormat.formatCL(context, lAlarmTime) + ")");

            long lInterval2 = App.getPrefLong(context, "calendarAlarmInsistentInterval", 60000);
            if(App.getPrefLong(context, "calendarAlarmInsistent", 0) == 0)
                lInterval2 = 0;
            AlarmDatabase.removeAlarm41(context, lAlarmId);
            AlarmDatabase.addAlarm41(context, sType, lAlarmId, lAlarmTime, lInterval2, iCount);
            Log.d(TAG, "onReceive41() END");
			return;
        }

        boolean bInMeeting = false;
        // The meeting check runs only for event alarms, and only when the
        // noAlarmSoundDuringMeetings preference is 1.
        if((App.DB != null) && (sType == 2) && (App.DB.getPrefLong("noAlarmSoundDuringMeetings", 0) == 1))
        {
            bInMeeting = App.DB.isInMeeting(System.currentTimeMillis(), lEventID);
            Log.d(TAG, "InMeeting = " + bInMeeting);

            // If in a meeting clear their preferences
            if(bInMeeting)
            	lEnableValue = 0;
        }

        strSubject = strSubject2;

        if(intentLaunchProgram != null)
        {
            Log.d(TAG, "Creating notification: " + strSubject + " [" + lAlarmId + "] Sound=" + lEnableValue + ", Vibrate=" + lVibrateValue);

            // The alarm id is cast to int for the notification id; dismissAlarmNotification41 and
            // dismissAllAlarmNotifications41 use the same cast, so cancel targets the same
            // notification.
            int iNotificationId = (int)lAlarmId;
            int iIcon = App.useNewInterface(context) ? R.drawable.icon_newinterface : R.drawable.icon;
            boolean bMakeSound = (lEnableValue == 1);
            boolean bVibrate = (lVibrateValue == 1);
            boolean bActions = true;

            // this.getClass() routes the action intents back to this receiver class and decides
            // whether task buttons and the task channel are used.
            setNotificationNew(context, iNotificationId, strSubject, strAlarmTime, iIcon, iCount, bMakeSound, strAlarmSoundUri, bVibrate, intentLaunchProgram, bActions, this.getClass(), strLocation2);

            // Map this AlarmID so we know it is active and which time it should trigger the notification again
            if(m_hashAlarmNotification41 != null)
            {
                // The re-trigger time is 10 s before the next scheduled repeat. For example, now
                // 10:00:00 with a 300000 ms interval stores 10:04:50, so the repeat at about 10:05
                // is not taken for a duplicate.
                if(lPersistentInterval > 0)
                    m_hashAlarmNotification41.put(lAlarmId, lNow + lPersistentInterval - 10000); // minus 10 seconds to deal with timing issues from rounding
                else
                    m_hashAlarmNotification41.put(lAlarmId, (long) 0);
            }

            // Now if they have a persistent alarm, we should queue up the next one
            if(lPersistentInterval > 0)
            {
                // If the alarm time adjustment is larger than the persistent interval, reset it
                if((lPersistentInterval <= Math.abs(AlarmDatabase.m_lAlarmTimeAdjustment)) && (AlarmDatabase.m_bUseAlarmTimeAdjustment))
                {
                    AlarmDatabase.m_lAlarmTimeAdjustment = 0;
                    Log.d(TAG, "Clearing AlarmTimeAdjustment since persistent interval is shorter than adjustment value");
                }

                // The next repeat is measured from now, not from the original alarm time, so each
                // delay adds to the schedule.
                long lNextTime = lNow + lPersistentInterval;
                Log.d(TAG, "Scheduling next persistent alarm: " + ClxSimpleDateFormat.formatCL(context, lNextTime));
                AlarmDatabase.addAlarm41(context, sType, lAlarmId, lNextTime, lPersistentInterval, iCount);
            }
        }
        else
        {
            // A missing record or an unknown type ends here: any notification already showing for
            // the id is cancelled and the scheduled alarm is removed, so it does not fire again.
            Log.d(TAG, "onReceive41() Failed to find alarm (ID=" + lAlarmId + ")");

            // Dismiss any hung/hidden alarm notifications
            dismissAlarmNotification41(context, lAlarmId);

            // Remove the alarm that just triggered since we failed to find a record to match
            AlarmDatabase.removeAlarm41(context, lAlarmId);
        }

        Log.d(TAG, "onReceive41() END");
	}
	
	/**
	 * Cancels the notification and forgets the id, so the next delivery for this alarm is not
	 * taken for a duplicate.
	 */
	public static void dismissAlarmNotification41(Context context, long lAlarmId) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null)
        {
            Log.d(TAG, "Dismissing alarm notification (AlarmID=" + lAlarmId + ")");
            notificationManager.cancel((int)lAlarmId);
        }
        if(m_hashAlarmNotification41 != null)
            m_hashAlarmNotification41.remove(lAlarmId);
	}

    /**
     * Only alarms listed in the alarm database have their notifications cancelled, but the map is
     * cleared completely. Without the alarm database nothing is cancelled or cleared.
     */
    public static void dismissAllAlarmNotifications41(Context context) {
        if(App.AlarmDB == null)
            App.openAlarmDatabase(context);
        if(App.AlarmDB == null)
            return;
        Log.d(TAG, "dismissAllAlarmNotifications41()");
        long lAlarmId;

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Cursor cursorAlarmList = App.AlarmDB.getAlarms();
        if(cursorAlarmList != null)
        {
            // Go through each alarm and remove the current notification if one is active
            for(boolean bMore = cursorAlarmList.moveToFirst(); bMore; bMore = cursorAlarmList.moveToNext())
            {
                lAlarmId = cursorAlarmList.getLong(AlarmDatabase.AlarmEntry.COL_ID);
                Log.d(TAG, "dismissAllAlarmNotifications41() dismissing AlarmID=" + lAlarmId);
                if(notificationManager != null)
                    notificationManager.cancel((int)lAlarmId);
            }
            cursorAlarmList.close();
        }

        if(m_hashAlarmNotification41 != null)
            m_hashAlarmNotification41.clear();
    }

	/**
	 * True while a notification for the alarm is recorded, whether it is persistent or one-shot.
	 */
	public static boolean isAlarmNotification41(long lAlarmId) {
		if((m_hashAlarmNotification41 != null) && m_hashAlarmNotification41.containsKey(lAlarmId))
			return true;
		return false;
	}

    /**
     * True only for a persistent entry whose re-trigger time is still after lTime; one-shot
     * entries, stored as 0, always return false.
     */
    public static boolean isAlarmNotification41(long lAlarmId, long lTime) {
        if((m_hashAlarmNotification41 != null) && (m_hashAlarmNotification41.containsKey(lAlarmId)) && (lTime < m_hashAlarmNotification41.get(lAlarmId)) && (m_hashAlarmNotification41.get(lAlarmId) > 0))
            return true;
        return false;
    }

	/**
	 * Measures system alarm delivery timing with a scheduled check alarm. Early delivery sets a
	 * positive adjustment and, if the check was scheduled under 5 s after creation, a further
	 * check 300000 ms later. Delivery more than 30 s late sets a negative adjustment. If
	 * adjustment is enabled and the value moved by more than 30 s, every alarm is removed and
	 * scheduled again.
	 */
	public static void onAlarmClockCheck(Context context, Intent intent) {
        if(context == null)
        	return;
        if(intent == null)
        	return;

        long lAlarmTime = intent.getLongExtra(EXTRA_ALARM_TIME, 0);
        long lAlarmCreatedTime = intent.getLongExtra(EXTRA_ALARM_CREATED_TIME, 0);
        long lNow = System.currentTimeMillis();
        long lPreviousAlarmTimeAdjustmentValue = AlarmDatabase.m_lAlarmTimeAdjustment;

        Log.d(TAG, "onAlarmClockCheck() START");

        // Alarm triggered early
        if(lAlarmTime > lNow)
        {
            Log.d(TAG, "onAlarmClockCheck() alarms trigger early, adjusting AlarmTimeAdjustment");
            AlarmDatabase.m_lAlarmTimeAdjustment = lAlarmTime - lNow;
            Log.d(TAG, "Using AlarmTimeAdjustment: " + AlarmDatabase.m_lAlarmTimeAdjustment + " (" + AlarmDatabase.m_bUseAlarmTimeAdjustment + ")");

            // If this check was scheduled less than 5 seconds after it was created,
            // check again further in the future
            if((lAlarmTime - lAlarmCreatedTime) < 5000)
            {
                Log.d(TAG, "Scheduling another alarm clock check further in the future");
                AlarmDatabase.addAlarmClockCheck(context, 300000);
            }
        }
        // Alarm triggered more than 30 seconds late
        else if(lAlarmTime + 30000 < lNow)
        {
            Log.d(TAG, "onAlarmClockCheck() alarms trigger late, adjusting AlarmTimeAdjustment");
            AlarmDatabase.m_lAlarmTimeAdjustment = lAlarmTime - lNow;
            Log.d(TAG, "Using AlarmTimeAdjustment: " + AlarmDatabase.m_lAlarmTimeAdjustment + " (" + AlarmDatabase.m_bUseAlarmTimeAdjustment + ")");
        }

        // If our adjustment value changed this time
        if(AlarmDatabase.m_bUseAlarmTimeAdjustment) {
            // For example, a previous value of 0 and a new value of 45000 differ by 45000, which
            // is over 30000, so every per-alarm alarm is rescheduled with the new adjustment.
            if(Math.abs(AlarmDatabase.m_lAlarmTimeAdjustment - lPreviousAlarmTimeAdjustmentValue) > 30000) {
                Log.d(TAG, "onAlarmClockCheck() AlarmTimeAdjustment different than previous check, rescheduling all alarms");
                AlarmDatabase.removeAllAlarm41(context);
                if (App.AlarmDB != null) {
                    App.AlarmDB.setAlarms41();
                } else
                    Log.d(TAG, "Unable to open alarm db, cannot schedule new alarms");
            } else
                Log.d(TAG, "onAlarmClockCheck() AlarmTimeAdjustment within valid range, keeping existing alarms (" + AlarmDatabase.getAlarmTimeAdjustment() + ") (" + AlarmDatabase.m_bUseAlarmTimeAdjustment + ")");
        } else
            Log.d(TAG, "onAlarmClockCheck() AlarmTimeAdjustment is disabled, ignoring change");

        Log.d(TAG, "onAlarmClockCheck() END");
	}
	
	/**
	 * The action hooks do nothing in this class, so an action broadcast reaching a plain
	 * AlarmBroadcast is consumed without effect.
	 */
	protected void onDismiss(Context context, Intent intent) {
		
	}
	
	protected void onSnooze(Context context, Intent intent) {

	}
	
	protected void onDelete(Context context, Intent intent) {

	}
	
	protected void onMap(Context context, Intent intent) {

	}
	
	protected void onComplete(Context context, Intent intent) {
		
	}

	// Returns true if device is in ringer mode SILENT or VIBRATE, else returns false 
	protected static boolean isSilentMode(Context context) {
	    boolean bSilentMode = false;

	    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null) {
	        // Ringer modes other than silent, normal and vibrate leave the result false.
	        switch (audioManager.getRingerMode()) {
	            case AudioManager.RINGER_MODE_SILENT:
	                bSilentMode = true;
	                break;
	            case AudioManager.RINGER_MODE_NORMAL:
	                bSilentMode = false;
	                break;	            
	        }
	        
	        // Vibrate mode also counts as silent, so notifications on API 26+ use the silent
	        // channel while keeping vibration.
	        if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
	        	bSilentMode = true;
        }

	    return bSilentMode;
	} 

    /**
     * Below API 26 custom sounds are always allowed; from 26 the alarmAlwaysUseDefaultSound
     * preference forces the default channel even when a sound URI is given.
     */
    public static boolean isCustomAlarmSupported() {
        // If we must stick to default alarm sound
		if(App.GetSdkVersion() >= 26) {
			if (App.getPrefBool("alarmAlwaysUseDefaultSound"))
				return false;
		}

		return true;
    }
}
