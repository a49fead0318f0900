package com.zaldanix.clusbsync;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import java.util.Date;

/**
 * Activity that starts wireless, cloud and PlanPlus syncs, reacts to their results and schedules
 * the auto sync alarms.
 */
public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar {
	public static boolean m_bManualSyncMode;
	/**
	 * Cached result of usePalm5Priorities(); stays 0 until a PIM name has been read.
	 */
	protected static int USE_PALM5_PRIORITIES = 0;
	static int isMSMSync = 0;

	private WirelessSyncCallback m_cWirelessCallback = new WirelessSyncCallback();
	private CloudSyncCallback m_cCloudCallback = new CloudSyncCallback();
	private PlanPlusSyncCallback m_cPlanPlusCallback = new PlanPlusSyncCallback();

    private boolean m_bSyncing = false;
	/**
	 * Set by a cancel and cleared whenever a new sync starts; while set, OK on the progress dialog
	 * does not start sync(0) again.
	 */
	private boolean m_bCanceledSync = false;
	/**
	 * Type of the sync most recently started here (2 wireless, 8 cloud, 9 PlanPlus);
	 * onSyncProgressOK() uses it to decide what OK or Cancel stops.
	 */
	private long 	m_lLastSyncType = 0;
	private int 	m_iSyncInfo = 0;

	private SyncProgressDialog m_cSyncProgressDialog = null;
	
	private Intent m_cSyncProgressIntentLaunchOnOK = null;
	
	private boolean m_bFinishedAutoSyncOnLaunch = false;

	/**
	 * Reads the interval for the current sync type (wireless, cloud or PlanPlus) and arms a single
	 * wake-up alarm. All three types share the "wirelessNextAutoSync" time. If App.DB is null, or
	 * the interval is 0 or less, no alarm is set and any earlier one is left in place. Exceptions
	 * are logged, never thrown.
	 */
	public static void scheduleNextAutoSync(Context context)
	{
		Log.d("DejaLink", "scheduleNextAutoSync()");

		try {
			AlarmManager  cAlarmManager = null;
			Intent        iAlarmIntent  = null;
			PendingIntent sender;
			
			long          lInterval       = 0;
			long          lNextSync       = 0;
			long          lNow            = 0;
			long          lSyncType       = 0;
			
			cAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if(cAlarmManager != null && App.DB != null)
			{
				lSyncType = App.getPrefLong("syncType", 8L);
				if(lSyncType == 2L)
				{
					lInterval = App.getPrefLong("wirelessAutoSyncTime", 0L);
				}
				else if(lSyncType == 8L)
				{
					lInterval = App.getPrefLong("cloudAutoSyncTime", 0L);
				}
				else if(lSyncType == 9L)
				{
					// Fixed 15 minute interval when PlanPlus auto sync is on
					lInterval = App.getPrefLong("planPlusAutoSync") == 1 ? 900000 : 0;
				}
				else
				{
					lInterval = 0;
				}

				if(lInterval > 0)
				{
					// With a 1 hour interval and now T: a stored time before T-1h counts as a
					// missed sync and fires at T+15s; a time between T-1h and T fires at T+1h; a
					// time after T+1h is pulled back to T+1h; anything else is kept.
					lNextSync = App.getPrefLong("wirelessNextAutoSync", 0L);
					lNow      = System.currentTimeMillis();
					if(lNextSync < lNow - lInterval)
					{
						// Note: This is a special case, this is the case where
						// a sync was missed. This is checked for and if one was missed
						// then reschedule it for 15 seconds from now.
						Log.d("DejaLink", "Missed last auto sync cycle, syncing in 15 seconds");
						lInterval = 1000 * 15;
						lNextSync = lNow + lInterval;
					}
					else if(lNextSync < lNow)
					{
						Log.d("DejaLink", "Overdue, scheduling based on auto sync interval");
						lNextSync = lNow + lInterval;
					}
					else if(lNextSync > lNow + lInterval)
					{
						// If the next sync is too far ahead for the current
						// interval then reschedule it based on current interval
						Log.d("DejaLink", "Next auto sync too far ahead, adjusting to interval");
						lNextSync = lNow + lInterval;
					}
					else
					{
						Log.d("DejaLink", "Next Auto sync not changed");
					}
					
					// The time is saved before the alarm is set, so the next call compares against
					// the value that was actually scheduled.
					if(App.DB != null)
						App.setPrefLong("wirelessNextAutoSync", lNextSync);
					else
						Log.d("DejaLink", "Database unavailable, Unable to write next auto sync time");

					iAlarmIntent = new Intent(context, LocalBroadcastReceiver.class);
					iAlarmIntent.setAction("com.zaldanix.clusbsync.SCHEDULE_NEXT_AUTOSYNC");
					// Request code 0 plus FLAG_CANCEL_CURRENT replaces any alarm already pending
					// for this action, so only one is armed. FLAG_IMMUTABLE is required by newer
					// Android versions.
					sender = PendingIntent.getBroadcast(context, 0, iAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					cAlarmManager.set(AlarmManager.RTC_WAKEUP, lNextSync, sender);

					Log.d("DejaLink", "Next Web Autosync: " + new Date(lNextSync).toString());
				}
				else
				{
					Log.d("DejaLink", "Next Web Autosync: Never");
				}
			}
		}
        catch(Exception ex) {
        	Log.e("DejaLink", "scheduleNextAutoSync()", ex);
        }
	}
	
	/**
	 * Arms the restart broadcast. A trigger time of 1000 ms after the epoch is already past, so
	 * the alarm fires as soon as possible.
	 */
	public static void scheduleRestartWirelessSync(Context context)
	{
		try {
			Log.d("DejaLink", "scheduleRestartWirelessSync()");
			Intent iRestartIntent = null;
			PendingIntent sender;

			iRestartIntent = new Intent(context, LocalBroadcastReceiver.class);
			iRestartIntent.setAction("com.zaldanix.clusbsync.SCHEDULE_RESTART_WIRELESSSYNC");
			sender = PendingIntent.getBroadcast(context, 0, iRestartIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager cAlarmManager = null;
			cAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			cAlarmManager.set(AlarmManager.RTC_WAKEUP, 1000, sender);
		}
        catch(Exception ex) {
        	Log.e("DejaLink", "scheduleRestartWirelessSync()", ex);
        }
	}

	/**
	 * Uses the stored "androidAutoSyncAutoSyncTime" interval.
	 */
	public static void scheduleNextAndroidAutoSync(Context context, String sReason)
	{
		scheduleNextAndroidAutoSync(context, -1, sReason);
	}
	
	/**
	 * lInterval below 0 reads the stored setting; 0 means no alarm. Unlike scheduleNextAutoSync(),
	 * a missed time gets no 15 second retry: any past time, or one more than an interval ahead,
	 * becomes now plus the interval.
	 */
	public static void scheduleNextAndroidAutoSync(Context context, long lInterval, String sReason)
	{

		try {
			AlarmManager  cAlarmManager = null;
			Intent        iAlarmIntent  = null;
			PendingIntent sender;
			
			long          lNextSync       = 0;
			long          lNow            = 0;
			
			cAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if(cAlarmManager != null && App.DB != null)
			{
				// A negative interval means use the stored setting
				if(lInterval < 0)
					lInterval = App.getPrefLong("androidAutoSyncAutoSyncTime", 0L);

				if(lInterval > 0)
				{
					lNextSync = App.getPrefLong("androidAutoSyncNextAutoSync", 0L);
					lNow      = System.currentTimeMillis();
					if(lNextSync < lNow || lNextSync > lNow + lInterval)
					{
						lNextSync = lNow + lInterval;
					}
					
					if(App.DB != null)
						App.setPrefLong("androidAutoSyncNextAutoSync", lNextSync);

					iAlarmIntent = new Intent(context, GenericBroadcastReceiver.class);
					iAlarmIntent.setAction("com.zaldanix.clusbsync.SCHEDULE_NEXT_ANDROID_AUTOSYNC");
					iAlarmIntent.putExtra("extraReason", sReason);
					// FLAG_CANCEL_CURRENT also replaces the extras, so the pending alarm carries
					// the newest sReason.
					sender = PendingIntent.getBroadcast(context, 0, iAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					cAlarmManager.set(AlarmManager.RTC_WAKEUP, lNextSync, sender);

					Log.d("DejaLink", "Next Android Autosync: " + new Date(lNextSync).toString());
				}
				else
				{
					Log.d("DejaLink", "Next Android Autosync: Never");
				}
			}
			else
			{
				Log.d("DejaLink", "scheduleNextAndroidAutoSync() - DB Not available, unable to schedule sync");
			}
		}
        catch(Exception ex) {
        	Log.e("DejaLink", "scheduleNextAndroidAutoSync()", ex);
        }
	}
	
	public void syncCloud() {
		syncCloud(true);
	}
	
	/**
	 * m_lLastSyncType is set before the progress dialog appears, so its OK/Cancel already targets
	 * the cloud sync. A sync already running is not restarted; it only gets this activity's
	 * callback so progress and the result reach this screen.
	 */
	public void syncCloud(boolean bShowProgress) {
		boolean bAlreadyRunning = false;

		m_bCanceledSync = false;
		
		if(CloudSyncService.Instance != null)
		{
        	if(CloudSyncService.Instance.isSyncing())
        		bAlreadyRunning = true;
		}

		m_lLastSyncType = 8L;

		if(bAlreadyRunning)
		{
			// It is running already, associate callback with service and display progress dialog
			CloudSyncService.Instance.setSyncCallback(m_cCloudCallback);
    		setProgressVisible(true);
		}
			
		if(bShowProgress)
			showProgressDialog();

		if(!bAlreadyRunning)
        {
	    	if(CloudSyncService.startSync(getContext(), 'M', "DejaLink.syncCloud()")) {
	    		Log.d("DejaLink", "Starting Cloud Sync Service");
	    	}
	    	else {
	    		Log.d("DejaLink", "Unable to start Cloud Sync Service");
	    	}     			
        }
        else
        {
        	// Already running so nothing to start, showing progress is all that we need to focus on
        	Log.d("DejaLink", "Cloud sync already running, showing progress");
        }
	}
	
	/**
	 * Until setup is complete, or until the user has been asked about auto sync, this only opens
	 * that screen and returns without syncing.
	 */
	public void syncPlanPlus(boolean bShowProgress) {
		boolean bAlreadyRunning = false;
		if(App.getPrefLong("planPlusSetupComplete") == 0) {
			onSetupWizard();
			return;
		}
		
		// Prompt the user if they want autosync on or not
		if(App.getPrefLong("planPlusAutosyncPrompted") == 0) {
			onPlanPlusEnableAutoSyncPrompt();
			return;
		}
		
		m_bCanceledSync = false;
		
		if(PlanPlusSyncService.Instance != null)
		{
        	if(PlanPlusSyncService.Instance.isSyncing())
        		bAlreadyRunning = true;
		}

		m_lLastSyncType = 9L;

		if(bAlreadyRunning)
		{
			// It is running already, associate callback with service and display progress dialog
			PlanPlusSyncService.Instance.setSyncCallback(m_cPlanPlusCallback);
    		setProgressVisible(true);
		}
			
		if(bShowProgress)
			showProgressDialog();

		if(!bAlreadyRunning)
        {
			// Both the return value and the log only report whether the service start was
			// accepted, not whether the sync succeeded.
			if(PlanPlusSyncService.startSync(getContext(), "DejaLink.syncPlanPlus()", 0)) {
				Log.d("DejaLink", "Starting PlanPlus Sync Service");
			}
			else {
				Log.d("DejaLink", "Unable to start PlanPlus Sync Service");
			}     			
        }
        else
        {
        	// Already running so nothing to start, showing progress is all that we need to focus on
        	Log.d("DejaLink", "PlanPlus sync already running, showing progress");
        }
	}
	
	public void syncWireless() {
		syncWireless(true);
	}
	
	public void syncWireless(boolean bShowProgress) {
		boolean bAlreadyRunning = false;
		
		m_bCanceledSync = false;
		
		if(WirelessSyncService.Instance != null)
		{
        	if(WirelessSyncService.Instance.isSyncing())
        		bAlreadyRunning = true;
		}

		m_lLastSyncType = 2L;

		if(bAlreadyRunning)
		{
			// It is running already, associate callback with service and display progress dialog
			WirelessSyncService.Instance.setPPPSyncCallback(m_cWirelessCallback);
    		setProgressVisible(true);
		}

		if(bShowProgress)
			showProgressDialog();

		if(!bAlreadyRunning)
        {
	    	// startService() returns null when the service cannot be found, which is logged here
	    	// as a failed start.
	    	if(startService(new Intent(this, WirelessSyncService.class)) != null) {
	    		Log.d("DejaLink", "Starting wireless sync service");
	    	}
	    	else {
	    		Log.d("DejaLink", "Unable to start Wireless Sync Service");
	    	}     			
        }
        else
        {
        	// Already running so nothing to start, showing progress is all that we need to focus on
        	Log.d("DejaLink", "Wireless sync already running, showing progress");
        }
	}
	
	/**
	 * Shows the canceled message and sets m_bCanceledSync even when no wireless sync was running.
	 */
	protected void cancelWirelessSync() {
		Log.d("DejaLink", "cancelWirelessSync()");
    	if(WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing()) {
    		WirelessSyncService.Instance.stopService();
    	}

		showMessage(getString(R.string.sync_cancel));
		m_bCanceledSync = true;
	} // cancelWirelessSync()

	protected void onWirelessSyncComplete(int iResult)
	{
		Log.d("DejaLink", "onWirelessSyncComplete()");
		// Too many devices: Yes turns on "wirelessSwitchDevices" and runs the wireless sync again;
		// No leaves it as it is.
		if(iResult == 1000002)
		{
			Log.d("DejaLink", "onWirelessSyncComplete() too many devices, prompting for device switch");
			
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.title_too_many_devices);
				builder.setMessage(R.string.prompt_too_many_devices);
				builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   if(App.DB != null)
						   App.setPrefLong("wirelessSwitchDevices", 1);  // Set switch devices to on and Sync again
					   syncWireless();
				   }
				});
				builder.setNegativeButton(R.string.No, null);
				builder.show();				
			}
		}
		else
		{
			if(iResult == 0)
			{
				// Rebuild all internal events after a sync (can't be sure what has changed)
				AlarmDatabase.logAlarm("DejaLink", "Rebuilding internal events due to wireless sync completing (sync succeeded)");
				Log.d("DejaLink", "onWirelessSyncComplete() completed successfully (" + (String) getString(R.string.key_syncComplete) + ")");
				showMessage((String) getString(R.string.key_syncComplete));
				
				App.DB.updateEventLocalTimes();
				App.DB.rebuildInternalEvents(this);
				App.DB.createPriorityString();
				App.DB.restoreRingtones();  // Update event ringtones if they were changed
				App.DB.updateOldCompletedEvents();
				App.DB.rebuildContactBirthdayAnniversaryInternalEvents();
				App.DB.rebuildHolidayInternalEvents();
				ContactsSync.createAllContactGroups(getContext());
			}
			else
			{
				if(iResult == 1000001) {
    				showMessage(getString(R.string.sync_result_canceled));
    			}
    			else if(iResult == 1)	{
    				showMessage(getString(R.string.sync_result_invalidcredentials));
    			}
    			else if(iResult == 1000000)	{
    				showMessage(getString(R.string.sync_result_connectionerror));
    			}
    			else if(iResult == 10
    					|| iResult == 5
    					|| iResult == 7) {
    				showMessage(getString(R.string.sync_result_invalidcreditcard));
    			}
    			else if(iResult == 1000003) {
    				showMessage(getString(R.string.sync_result_othersidesyncing));
    			}
    			else if(iResult == 1000004) {
    				showMessage(getString(R.string.sync_result_othersidesyncing));
    			}
    			else if(iResult == 100) {
    				showMessage(getString(R.string.sync_result_othersidesyncing));
    			}
    			else {
    				showMessage(getString(R.string.dejalink_contacts_syncfailed));
    			}
				
				// A failed sync may still have changed data, so events are rebuilt here too, but
				// priorities, birthdays, holidays and contact groups are only rebuilt after a
				// success.
				AlarmDatabase.logAlarm("DejaLink", "Rebuilding internal events due to wireless sync completing (sync failed)");
				App.DB.updateEventLocalTimes();
				App.DB.rebuildInternalEvents(this);
				App.DB.restoreRingtones();  // Update event ringtones if they were changed
				App.DB.updateOldCompletedEvents();				
			}
		}

		// Runs for every result, including the device prompt, so the progress indicator never
		// stays on.
		setProgressVisible(false);
		
		// Update the display of the last sync time on this Activity
		updateLastSyncTimeDisplay();
	}
	
	protected void onCloudSyncComplete(int iResult)
	{
		Log.d("DejaLink", "onCloudSyncComplete(" + iResult + ")");
		if(iResult == 0)
		{
			// Warnings from a successful sync are shown before the sync complete message.
			if(CloudSync.iResultWarning > 0 && CloudSync.sResultMessage.length()>0) {
		    	// Show warning, or low on space message
		    	if(CloudSync.sResultUrl != null && CloudSync.sResultUrl.length() > 0)
		    		showGenericUrlMessage(CloudSync.sResultMessage, null, CloudSync.sResultUrl, CloudSync.sResultUrl);
		    	else
		    		showGenericUrlMessage(CloudSync.sResultMessage, null, "", "");
			}
			
			showMessage((String) getString(R.string.key_syncComplete));
		}
		else
		{
			if(iResult == 9000) {
				showMessage(getString(R.string.sync_result_canceled));
			}
			else if(iResult == 1)	{
				// Show invalid credentials message and link to cloud settings screen
				Intent iIntent = null;
				iIntent = new Intent(getContext(), CloudSettingsActivity.class);
				showMessage(getString(R.string.sync_result_invalidcredentials_cloud), iIntent);
			}
			else if(iResult == 3)	{
				showMessage(getString(R.string.sync_result_account_disabled_cloud));
			}
			else if(iResult == 4)	{
				showMessage(getString(R.string.sync_result_device_disabled_cloud));
			}
			else
			{
				if(CloudSync.sResultMessage != null && CloudSync.sResultMessage.length() > 0)
				{
					if(CloudSync.sResultUrl != null && CloudSync.sResultUrl.length() > 0) {
						// The progress dialog is dismissed first so the message with the link is
						// not left behind it.
						m_cSyncProgressDialog.dismiss();
						showGenericUrlMessage(CloudSync.sResultMessage, null, CloudSync.sResultUrl, CloudSync.sResultUrl);
					}
					else
						showMessage(CloudSync.sResultMessage);
				}
				else
					showMessage(getString(R.string.dejalink_contacts_syncfailed));
			}
		}

		// Set for any result, success or failure.
		if(isAutoSyncAndCloseMode())
		{
			// Mark the auto sync on launch as finished
			m_bFinishedAutoSyncOnLaunch = true;
		}

		setProgressVisible(false);
		
		// Update the display of the last sync time on this Activity
		updateLastSyncTimeDisplay();
	}	
	
	protected void onPlanPlusSyncComplete(int iResult)
	{
		Log.d("DejaLink", "onPlanPlusSyncComplete(" + iResult + ")");
		// 5000 is shown as a completed sync, the same as 0.
		if(iResult == 0 || iResult == 5000)
			showMessage((String) getString(R.string.key_syncComplete));
		else
		{
			if(iResult == 9000)
				showMessage(getString(R.string.sync_result_canceled));
			else if(iResult == 1)
				showMessage(getString(R.string.sync_result_invalidcredentials));
			else if(iResult == 3)
				showMessage(getString(R.string.planplus_invalid_subscription));
			else
				showMessage(getString(R.string.dejalink_contacts_syncfailed));
		}

		if(isAutoSyncAndCloseMode())
		{
			// Mark the auto sync on launch as finished
			m_bFinishedAutoSyncOnLaunch = true;
		}

		setProgressVisible(false);
		
		// Update the display of the last sync time on this Activity
		updateLastSyncTimeDisplay();
	}	

	public static boolean usePalm5Priorities()
	{
		// Determined once from the PIM name: 1 = Palm priorities, -1 = not Palm, 0 = not yet known
		if(USE_PALM5_PRIORITIES == 0 && App.DB != null)
		{
			String sPIMName = App.getPrefStr("pimName", "");
			if(sPIMName != null)
			{
				if(sPIMName.toLowerCase().contains("palm"))
					USE_PALM5_PRIORITIES = 1;
				else
					USE_PALM5_PRIORITIES = -1;
			}
		}
		
		return USE_PALM5_PRIORITIES == 1;
	}

	/**
     * Called when the progress dialog is closed
     */
    protected void onSyncProgressOK()
    {
    	Log.d("DejaLink", "onSyncProgressOK()");
		if(m_lLastSyncType == 2L)
		{
			if(WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing())
        		cancelWirelessSync();
		}
		else if(m_lLastSyncType == 3L ||
				m_lLastSyncType == 6L ||
				m_lLastSyncType == 7L)
		{
			if(WifiSyncService.Instance != null)
			{
	        	if(WifiSyncService.Instance.isSyncing())
	        		cancelWifiSync();
	        	else if(WifiSyncService.Instance.isListeningForWifi() && m_cSyncProgressDialog.isCancelButton())
	        		cancelWifiSyncListening();
			}
		}
		else if(m_lLastSyncType == 4L)
		{
			if(AndroidSyncService.Instance != null && AndroidSyncService.Instance.isSyncing())
    			cancelAndroidSync();
		}
		else if(m_lLastSyncType == 9L)
		{
		   	if(PlanPlusSyncService.Instance != null && PlanPlusSyncService.Instance.isSyncing())
		   		cancelPlanPlusSync();
			   
		}
		else if(m_bManualSyncMode && m_iSyncInfo == 3)
		{
			// In manual sync mode pressing OK closes the app
			if(m_cSyncProgressDialog != null)
			{
				m_cSyncProgressDialog.dismiss();
				m_cSyncProgressDialog = null;
			}
			// The database is closed before finish() so nothing opened by the sync is left open.
			App.closeDatabase();
			finish();
		}
		else if(m_cSyncProgressDialog.isCancelButton() && !isUsbApiUsable(getContext())
    			&& m_iSyncInfo == 3 && !m_bCanceledSync) {
    		sync(0);
		}
		else if(!m_bSyncing && m_iSyncInfo == 3 && !m_bCanceledSync) {
			if(isUsbApiUsable(getContext())) {
	    		Log.d("DejaLink", "ProgressDialog.onClick() - unmounting");
	    		if(isMSMSync())
	    			mount_Unmount_USB(this);
	    		Log.d("DejaLink", "Setting LOCAL_SETTING_UNMOUNTING_FOR_END_OF_SYNC");
	    		// Records that the end of sync unmount is in progress until 20 seconds from now
	    		// (now + 20000 ms).
	    		App.setLocalSetting(getContext(), "UnmountingForEndOfSync", System.currentTimeMillis() + (20 * 1000));
	    		Log.d("DejaLink", "Unmounted");
			}
    	}
		else if(m_cSyncProgressDialog.isCancelButton())  // Cancel button was pressed rather than ok
		{
			// Cancel was pressed, if syncing then pressing it should cancel
			Log.d("DejaLink", "ProgressDialog.onClick() - canceling");
			if(m_bSyncing == true)
				sync(0);
			else
				m_cSyncProgressDialog.dismiss();
		}
    	else if(!App.isStorageAvailable() && isUsbApiUsable(getContext()))
    	{
    		Log.d("DejaLink", "ProgressDialog.onClick() - unmounting");
    		if(isMSMSync())
    			mount_Unmount_USB(this);
    	}

		// Runs after every branch, including after finish() in manual sync mode.
		if(m_cSyncProgressIntentLaunchOnOK != null)
			startActivity(m_cSyncProgressIntentLaunchOnOK);
    }
    
    public void syncWifi()
    {
    	syncWifi(true);
    }

}
