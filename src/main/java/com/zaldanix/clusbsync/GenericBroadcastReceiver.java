/*
 * Receives system and app broadcasts and routes each one, by its action string, to a handler for
 * battery and power changes, phone calls, clock and date changes, network connectivity or
 * scheduled alarms. Battery state, plug state, the plug-change time and the caller popup view live
 * in instance fields, so they carry across calls only while the same receiver instance handles
 * them. Phone handling spans several broadcasts. Ringing and outgoing-call events store the number
 * in a local setting and show a caller overlay. The later idle event reads and clears those
 * settings, then reports each finished call. Connectivity changes use the syncType preference to
 * decide whether to restart the push client and start a cloud sync, or to check for a changed
 * Wi-Fi address.
 */
package com.zaldanix.clusbsync;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

//==========================================================================================
/**
* Generic class to handle all broadcast messages
* 
*/
public class GenericBroadcastReceiver extends BroadcastReceiver
//==========================================================================================
{
	/**
	 * Used as the log tag and as the prefix of the messages written here.
	 */
	public static final String TAG = "GenericBroadcastReceiver";
	/**
	 * The custom actions are compared case-insensitively in onReceive, so an intent must carry one
	 * of these strings to reach its handler.
	 */
	public static final String ACTION_SCHEDULE_NEXT_ALARM_CHECK = "com.zaldanix.clusbsync.SCHEDULE_NEXT_ALARM_CHECK";
	public static final String ACTION_SCHEDULE_NEXT_ANDROID_AUTOSYNC = "com.zaldanix.clusbsync.SCHEDULE_NEXT_ANDROID_AUTOSYNC";
	public static final String ACTION_NEWDAY = "com.zaldanix.clusbsync.NEWDAY";
	/**
	 * Key under which the sync reason travels from the incoming intent to the AndroidSyncService
	 * intent.
	 */
	public static final String EXTRA_REASON = "extraReason";
    /**
     * Holds the status from the last battery-changed intent, or not-charging after a power
     * disconnect; it is unknown until the first battery event.
     */
    public int BATTERY_STATUS = BatteryManager.BATTERY_STATUS_UNKNOWN;
    public int BATTERY_PLUGGED = -1;		// 0 = on battery, 1 = ac power, 2 = usb power
    /**
     * Charge as a percentage, and -1 until onBatteryChanged has run; see that method for how it is
     * derived.
     */
    public int BATTERY_PERCENT = -1;
    /**
     * Set to true by each of the battery-changed, power-connected and power-disconnected handlers,
     * marking that the battery fields hold observed values rather than their defaults.
     */
    public boolean m_bPowerInitialized = false;
    protected String m_sLastPhoneCallNumber = null;
    protected boolean m_bPhoneRinging = false;
    /**
     * Time in milliseconds of the last battery event whose plug value differed from the stored
     * one; onPowerConnected compares against it to see whether the plug change just happened.
     */
    protected long m_lBatteryPluggedChangedTime = 0;
    
	@Override
	public void onReceive(final Context context, final Intent intent) 
	//------------------------------------------------------------------------------------------
	{
		String sAction = intent.getAction();
		
		try
		{
			// Failure logging is turned off and logging is verified before the first Log call of
			// this receiver.
			Log.setLogFailures(false);
			App.verifyLogging(context);
			
			Log.d(TAG, "onReceive(" + sAction + ")");
			
			// A null action matches no branch, and the intent is dropped without being logged.
			if(sAction != null)
			{
				// Each action is matched case-insensitively; the first matching branch wins and
				// the later ones are not tested.
				if(sAction.equalsIgnoreCase(ACTION_SCHEDULE_NEXT_ALARM_CHECK) == true)
				{
					onScheduleNextAlarmCheck(context);						
				}
				else if(sAction.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION) == true)
				{
					onWifiStateChanged(context,intent);						
				}
				else if(sAction.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED) == true)
				{
					onBatteryChanged(context,intent);						
				}
				else if(sAction.equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED) == true)
				{
					onPowerConnected(context,intent);						
				}
				else if(sAction.equalsIgnoreCase(Intent.ACTION_POWER_DISCONNECTED) == true)
				{
					onPowerDisconnected(context,intent);						
				}
				else if(sAction.equalsIgnoreCase(ACTION_SCHEDULE_NEXT_ANDROID_AUTOSYNC) == true)
				{
					onScheduleNextAndroidAutoSync(context,intent);						
				}
				else if(sAction.equalsIgnoreCase(TelephonyManager.ACTION_PHONE_STATE_CHANGED) == true)
				{
					onPhoneStateChanged(context,intent);						
				}
				else if(sAction.equalsIgnoreCase(Intent.ACTION_NEW_OUTGOING_CALL) == true)
				{
					onNewOutgoingCall(context,intent);						
				}
				else if(sAction.equalsIgnoreCase(Intent.ACTION_TIME_CHANGED) == true)
				{
					onTimeChanged(context);		
				}
				else if(sAction.equalsIgnoreCase(Intent.ACTION_DATE_CHANGED) == true)
				{
					onDateChanged(context);		
				}
				else if(sAction.equalsIgnoreCase(ACTION_NEWDAY) == true)
				{
					onNewDay(context);		
				}				
				else if(sAction.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION) == true)
				{
					onConnectivityAction(context,intent);
				}
				else
				{
					// Actions without a handler are only logged, which keeps unexpected
					// registrations visible.
					Log.logIntent(intent, TAG + ".onReceive()");
				}			
			}
		}
		catch(Exception e)
		{
			// Any exception from a handler is logged here and not rethrown, so a failing handler
			// ends only this broadcast.
			Log.e(TAG, "onReceive()", e);
		}
	}
	
	// ==============================================================================
	/**
	 * This alarm is generated once every 12 hours so the next alarm can be recalculated.
	 * 
	 * @param context
	 * 
	 */
	protected void onScheduleNextAlarmCheck(final Context context)
	// ==============================================================================
	{
		Log.d(TAG, "onScheduleNextAlarmCheck()");
		// The event is also written to the alarm log, so the periodic check can be traced there.
		AlarmDatabase.logAlarm(TAG, "onScheduleNextAlarmCheck() event (called every 12 hours)");
		
		// setNextAlarm is called with 0 only after initialization succeeds and the database
		// exists; otherwise the event is only logged.
		if(App.initialize(context) == true && App.DB != null)
		{
			App.DB.setNextAlarm(0);
		}
	}
	
	// ==============================================================================
	protected void onScheduleNextAndroidAutoSync(final Context context, final Intent intent)
	// ==============================================================================
	{
		Log.d(TAG, "onScheduleNextAndroidAutoSync()");
		
		// Defaults to an empty reason when the intent lacks the extra, so the service gets a
		// string even when no reason was sent.
		String sReason = "";
		
		if(intent != null && intent.hasExtra(EXTRA_REASON) == true)
			sReason = intent.getStringExtra(EXTRA_REASON);
		
		// The sync service is started only when the app initializes and has a database.
		if(App.initialize(context) == true && App.DB != null)
		{
			Log.d(TAG, "Starting android sync service (Reason=" + sReason + ")");
			
			Intent iOpen = new Intent(context, AndroidSyncService.class);
			iOpen.putExtra(EXTRA_REASON, sReason);
			context.startService(iOpen);			
		}
	}
	
	// ==============================================================================
	protected void onWifiStateChanged(final Context context, final Intent intent)
	// ==============================================================================
	{
		Log.d(TAG, "onWifiStateChanged()");
				
		if(intent != null)
		{
			// A missing extra reads as disabled, so only an explicit enabled state is logged; no
			// other action is taken.
			int nState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
			if(nState == WifiManager.WIFI_STATE_ENABLED)
			{
				Log.d(TAG, "Wifi State Enabled");
			}
		}		
	}
	
	// ==============================================================================
	protected void onBatteryChanged(final Context context, final Intent intent)
	// ==============================================================================
	{
		if(intent != null)
		{
	        m_bPowerInitialized = true;
	        
	        // The new plug value is compared with the stored one before it is overwritten, so the
	        // timestamp marks the last change of plug source, for example from 0 on battery to 2
	        // on USB.
	        if(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) != BATTERY_PLUGGED)
	        	m_lBatteryPluggedChangedTime = System.currentTimeMillis();
	        
	        BATTERY_STATUS = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			BATTERY_PLUGGED = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			
			Log.logIntent(intent, "onBatteryChanged()");
			
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			
			// The level is scaled to a percent with integer division; for example, level 45 of
			// scale 50 gives 4500 / 50 = 90. When the scale is missing or not positive, the raw
			// level is kept.
			if(scale > 0)
				BATTERY_PERCENT = (100 * level) / scale; 
			else
				BATTERY_PERCENT = level;
		}		
	}
		
	// ==============================================================================
	protected void onPowerConnected(final Context context, final Intent intent)
	// ==============================================================================
	{
		Log.d(TAG, "onPowerConnected()");
		Log.d(TAG, "intent = " + intent.toString());
		
		// A stored -1 (no battery event yet) or 0 (on battery) is replaced by AC; a USB value
		// already recorded by onBatteryChanged is kept.
		if(BATTERY_PLUGGED <= 0)
			BATTERY_PLUGGED = BatteryManager.BATTERY_PLUGGED_AC;
		
		Log.logIntent(intent, "onPowerConnected()");
		
        m_bPowerInitialized = true;
        
        // The Kindle notice needs USB power on a Kindle Fire, a plug change within 3000 ms and a
        // local syncType of 1; for example, a plug change at t and this event at t+1200 passes the
        // time test.
        if(BATTERY_PLUGGED == BatteryManager.BATTERY_PLUGGED_USB)
        {
			if(App.isKindleFire() == true && System.currentTimeMillis() - m_lBatteryPluggedChangedTime < 3000 && 
					App.getLocalSetting(context, "syncType", 8L) == 1L)
			{
				Toast.makeText(context, R.string.msg_kindle_connect, Toast.LENGTH_LONG).show();
			}
        }
        
		// With syncType 6, the Wi-Fi sync service runs while external power is attached, and
		// onPowerDisconnected stops it again.
		if(App.getPrefLong(context, "syncType", 8L) == 6L)
		{
			Log.d(TAG, "onPowerDisconnected() - Starting Wifi sync service for USB Debug Mode");
			context.startService(new Intent(context, WifiSyncService.class));			
		}
	}
	
	// ==============================================================================
	protected void onPowerDisconnected(final Context context, final Intent intent)
	// ==============================================================================
	{
		Log.d(TAG, "onPowerDisconnected()");
		Log.d(TAG, "intent = " + intent.toString());
		// A disconnect forces the state to on battery and not charging without waiting for a
		// battery-changed intent.
		BATTERY_PLUGGED = 0;
		BATTERY_STATUS = BatteryManager.BATTERY_STATUS_NOT_CHARGING;
		
		Log.logIntent(intent, "onPowerDisconnected()");

        m_bPowerInitialized = true;
        		
		if(App.getPrefLong(context, "syncType", 8L) == 6L)
		{
			Log.d(TAG, "onPowerDisconnected() - Stopping Wifi sync service for USB Debug Mode");
			context.stopService(new Intent(context, WifiSyncService.class));			
		}
		
		// On BlackBerry devices other than the Playbook, a power disconnect is also passed to a
		// new UsbEventReceiver as a media-mounted event.
		if(App.isBlackBerry(context) == true && App.isBBPlaybook() == false)
		{
			UsbEventReceiver usbReceiver = new UsbEventReceiver();
			usbReceiver.onMediaMounted(context);			
		}
	}
	
	// ==============================================================================
	protected void onPhoneStateChanged(final Context context, final Intent intent)
	// ==============================================================================
	{
		App.verifyLogging(context);
		Log.logIntent(intent, TAG + ".onPhoneStateChanged()");

		// Only the ringing branch uses the incoming-number extra; the idle branch works only from
		// the numbers saved earlier.
		String sPhoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		String sPhoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		
		Log.d(TAG, "State = " + sPhoneState);
		Log.d(TAG, "Phone = " + sPhoneNumber);
		
		if(sPhoneState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING) == true)
		{
			// Some devices don't pass the incoming number
			if(sPhoneNumber == null || sPhoneNumber.length() == 0)
				sPhoneNumber = context.getString(R.string.unknown);
						
			// The number is saved as a setting so that the later idle event can report this call
			// as completed.
			App.setLocalSetting(context, "lastIncommingCall", sPhoneNumber);
			
			if(sPhoneNumber != null)
				showIncomingCallerInfo(context, sPhoneNumber);
		}
		else if(sPhoneState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE) == true)
		{
			// User no longer on the phone
			removeIncomingCallerInfo(context);
			
			// Both saved numbers are read here. Outgoing is handled first, then incoming, and each
			// is cleared to an empty string before its completion callback, so a repeated idle
			// event skips it.
			String sLastIncomingCallPhone = App.getLocalSetting(context, "lastIncommingCall", null);
			String sLastOutgoingCallPhone = App.getLocalSetting(context, "lastOutgoingCall", null);

 			if(sLastOutgoingCallPhone != null && sLastOutgoingCallPhone.length() > 0)
			{
				Log.d(TAG, "onOutgoingCallCompleted() " + sLastOutgoingCallPhone);
				App.setLocalSetting(context, "lastOutgoingCall", "");
				DejaLink.onOutgoingCallCompleted(context, sLastOutgoingCallPhone);
			}
			
			if(sLastIncomingCallPhone != null && sLastIncomingCallPhone.length() > 0)
			{
				Log.d(TAG, "onIncomingCallCompleted() " + sLastIncomingCallPhone);
				App.setLocalSetting(context, "lastIncommingCall", "");
				DejaLink.onIncomingCallCompleted(context, sLastIncomingCallPhone);
			}
		}
    }

	// ==============================================================================
	protected void onNewOutgoingCall(final Context context, final Intent intent)
	// ==============================================================================
	{
		App.verifyLogging(context);

		Log.logIntent(intent, TAG + ".onNewOutgoingCall()");
		String sPhoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		
		// Empty or missing numbers are ignored. Otherwise the number is stored for the idle branch
		// of onPhoneStateChanged, and the same caller popup is shown for outgoing calls.
		if(sPhoneNumber != null && sPhoneNumber.length() > 0)
		{
			App.setLocalSetting(context, "lastOutgoingCall", sPhoneNumber);
			
			showIncomingCallerInfo(context, sPhoneNumber);
		}
	}
	
	// ==============================================================================
	protected void onTimeChanged(final Context context)
	// ==============================================================================
	{
		// After the app initializes, the widgets are refreshed and the new-day alarm is
		// rescheduled against the changed clock.
		if(App.initialize(context) == true)
		{
			Log.d(TAG, "GenericBroadcastReceiver.onTimeChanged()");
			WidgetTodaySmall.updateWidgets(context);
			DejaLink.scheduleNewDayAlarm(context);
		}		
	}
	
	// ==============================================================================
	protected void onDateChanged(final Context context)
	// ==============================================================================
	{
		// A date change needs the same work as a time change.
		onTimeChanged(context);
	}
	
	// ==============================================================================
	/**
	 * Notify the rest of the programming items that we have entered a new day
	 * 
	 * @param context
	 */
	protected void onNewDay(final Context context)
	// ==============================================================================
	{
		Log.d(TAG, "onNewDay()");
		if(App.initialize(context) == true)
		{
			WidgetTodaySmall.updateWidgets(context);
			// Unlike a time change, a new day also runs the automatic task rollover before the
			// next new-day alarm is scheduled.
			TasksListActivity.autoRolloverTasks(context, true);
			DejaLink.scheduleNewDayAlarm(context);
		}		
	}
	
	// ==============================================================================
	/**
	 * This will get called if the network connectivity has changed (otherwise 
	 * we'd have to poll to determine when wifi has come online).
	 *  
	 * @param context
	 * @param intent
	 * 
	 */
	protected void onConnectivityAction(final Context context, final Intent intent)
	// ==============================================================================
	{
		Log.d(TAG, "onConnectivityAction() intent=" + Log.intentToString(intent));
		
		long lPrevSyncTime = 0;
		
		// Without a database the previous sync time stays 0, so the 15 minute check below allows a
		// sync.
		if(App.DB != null)
			lPrevSyncTime = App.DB.getPrefLong("cloudLastSyncA", 0);
		
		// 15 * 60 * 1000 = 900000 ms. A sync is due once that long has passed since
		// cloudLastSyncA; for example, a last sync 600000 ms ago gives false and one 1000000 ms
		// ago gives true.
		boolean bStartCloudSync = lPrevSyncTime + (15 * 60 * 1000) > System.currentTimeMillis() ? false : true;		// 15 minutes
		
		// Set when a prior push sync was unable to occur
		if(App.DB != null && (App.DB.getPrefLong("cloudSyncOnConnect") == 1))
		{
			Log.d(TAG, "Setting StartCloudSync to true, since prior push sync was unable to occur");
			bStartCloudSync = true;			
		}
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo currentNetworkInfo = null;
		
		// Connectivity is read from the active network, not from the intent extras, so every
		// connectivity broadcast triggers a fresh check.
		if(cm != null)
			currentNetworkInfo = cm.getActiveNetworkInfo();
		     
		// The later work needs an active network that is both connected and in the CONNECTED
		// state; otherwise only the lack of access is logged.
		if(currentNetworkInfo != null && currentNetworkInfo.isConnected() == true && currentNetworkInfo.getState() == NetworkInfo.State.CONNECTED) 
		{
			// syncType 8 handles the push client and cloud sync, syncType 3 handles Wi-Fi sync
			// addressing, and other values do nothing here.
			if(App.getPrefLong(context, "syncType", 8L) == 8L)
			{
				String sType = "Other";	// Better show as other since the connection type could of been a WIMAX BLUETOOTH
				
				// The type label is used only in the log message below.
				if(currentNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
					sType = "Wifi: " + WifiSync.getWifiSSID(context);
				else if(currentNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE ||
						currentNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN ||
						currentNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI ||
						currentNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE_MMS ||
						currentNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE_SUPL)
					sType = "Mobile";
				
				// The push client has four outcomes. If it is running with push disabled, it is
				// stopped; if running with push enabled, it is restarted through a
				// disconnect-and-reconnect intent. If not running with push enabled, it is
				// started; otherwise it is left alone.
				Log.d(TAG, "Reconnecting to XMPP and starting a cloud sync, since network access reestablished (" + sType + ")");

				// See if we should attempt to reconnect to XMPP (this cloud push sync item)
				if(XMPPClient.Instance != null && App.isCloudPushSync(context) == false)
				{
					Log.d(TAG, "Cloud Push sync not enabled, stopping xmpp client");
					
					DejaLink.stopXMPPClient();
				}
				else if(XMPPClient.Instance != null)
				{
					Log.d(TAG, "Network info changed, reconnecting to xmpp server");
					
					// The running client gets both the disconnect and reconnect extras, so its
					// connection is rebuilt after the network change.
					Intent iStopClient = new Intent(context, XMPPClient.class);
					iStopClient.putExtra("extraDisconnect", true);
					iStopClient.putExtra("extraReconnect", true);
					
					context.startService(iStopClient);
				}
				else if(App.isCloudPushSync(context) == true)
				{
					Log.d(TAG, "Network info changed, starting xmpp server");
					
					DejaLink.startXMPPClient(context);
				}
				else
					Log.d(TAG, "Network info changed, but cloud push sync not enabled, ignoring xmpp");
				
				// A cloud sync needs push sync enabled and either the 15 minute gap or the
				// pending-sync flag. It is skipped when the service instance reports a sync
				// already in progress.
				if(App.isCloudPushSync(context) == true)
				{
					if(bStartCloudSync == true)
					{
						if(CloudSyncService.Instance != null && CloudSyncService.Instance.isSyncing() == true)
						{
							Log.d(TAG, "Cloud sync already running");
						}
						else
						{
							Log.d(TAG, "Starting cloud sync");
						
							CloudSyncService.startSync(context, 'N', "onConnectivityAction()");
						}
					}
					else
						Log.d(TAG, "Skipping Cloud sync since it ran in the last minute (" + ClxSimpleDateFormat.formatCL(context, lPrevSyncTime) + ")");
				}
				else
					Log.d(TAG, "Cloud push sync not enabled, ignoring network change notification");
			}
			else if(App.getPrefLong(context, "syncType", 8L) == 3L)
			{
				// With syncType 3, only a changed Wi-Fi IP address triggers the verify-IP
				// broadcast.
				if(WifiSync.isWifiIPDifferent(context) == true)
				{
					Log.d(TAG, "Wifi IP address changed, sending verifyip broadcast");					
					WifiSync.sendBroadcastVerifyIP(context);
				}
			}
		}
		else
		{
			Log.d(TAG, "No internet access");							
		}
	}
	
	/**
	 * The caller popup currently added to the window manager, or null; set in
	 * showIncomingCallerInfo and cleared by removeIncomingCallerInfo, which uses it to know what
	 * to remove.
	 */
	protected View m_viewIncomingCall = null;

	//==========================================================================================
	/**
	 * This will call up a view to provide information about the incomming caller id
	 * 
	 * @param context
	 * @param phoneNumber The incomming phone number
	 * 
	 */
	public void showIncomingCallerInfo(final Context context, final String phoneNumber)
	//==========================================================================================
	{
		try
		{
			Log.d(TAG, "showIncomingCallerInfo(" + phoneNumber + ")");
			
			// The database is initialized on demand. With no database, or with the callerID
			// preference at 0, no popup is shown.
			if(App.DB == null)
				App.initialize(context);
			
			if(App.DB == null)
				return;
			
			if(App.getPrefLong("callerID", 0L) == 0)
			{
				return;
			}
			
			long lContactID = 0;
			Cursor cursor = null;
			// Only the first contact id found for the number is used; an empty list or an id of 0
			// or less ends here without a popup.
			ArrayList<Long> idList = App.DB.findContactByPhone(phoneNumber);
			
			if(idList != null && idList.size() > 0)
				lContactID = idList.get(0);
			
			if(lContactID > 0)
				cursor = App.DB.getContact(lContactID);
			
			if(cursor == null)
			{
				return;
			}
			
			// The contact cursor is closed in finally, whether or not a popup was built.
			try
			{
			if(cursor.moveToFirst() == true)
			{
				WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				// The overlay spans the screen width at the top and is sized to its content. It is
				// not focusable and not touch modal, so key focus and touches outside it stay with
				// the window underneath.
				WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, 
					WindowManager.LayoutParams.WRAP_CONTENT, 
					WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					PixelFormat.TRANSPARENT);

				layoutParams.gravity = Gravity.TOP;
				
				// The picture height is 80 density-independent pixels, for example 160 pixels at
				// density 2.0.
				int nImageSize = (int)(80 * App.getDisplayMetrics(context).density);
				
				LinearLayout linearLayout = (LinearLayout)View.inflate(context, R.layout.caller_info, null);
				TextView textName = (TextView) linearLayout.findViewById(R.id.textViewName);
				TextView textPhone = (TextView) linearLayout.findViewById(R.id.textViewPhone);
				TextView textCompany = (TextView) linearLayout.findViewById(R.id.textViewCompany);
				TextView textEmail = (TextView) linearLayout.findViewById(R.id.textViewEmail);
				TextView textTimeAgo = (TextView) linearLayout.findViewById(R.id.textViewTimeAgo);
				TextView textCallCount = (TextView) linearLayout.findViewById(R.id.textViewCallCount);
				ImageView imageClose = (ImageView) linearLayout.findViewById(R.id.imageViewClose);
				ImageView imageViewPicture = (ImageView) linearLayout.findViewById(R.id.imageViewPicture);
				
				String sCompanyName;
				String sDisplayName = cursor.getString(102);	// display name
				boolean bCompanyNameUsedForTitle = false;
				
				// With no display name, the company name is used as the title
				if((sDisplayName == null || sDisplayName.length() == 0) && (sDisplayName = cursor.getString(77)) != null && sDisplayName.length() > 0)
					bCompanyNameUsedForTitle = true;
					
				// When both the display name and the company column are empty, the name reads as
				// unknown.
				if(sDisplayName == null || sDisplayName.length() == 0)
					textName.setText(context.getString(R.string.unknown));
				else
					textName.setText(sDisplayName);
					
				// The company line is hidden when it is empty or already serves as the title, so
				// the company is not repeated below the name.
				if((sCompanyName = cursor.getString(77)) != null && sCompanyName.length() > 0 && bCompanyNameUsedForTitle == false)
				{
					textCompany.setText(sCompanyName);
					textCompany.setVisibility(View.VISIBLE);
				}
				else
					textCompany.setVisibility(View.GONE);
				
				String sEmail = cursor.getString(9);	// first email
				if(sEmail != null && sEmail.length() > 0)
				{
					textEmail.setText(sEmail);
					textEmail.setVisibility(View.VISIBLE);
				}
				else
					textEmail.setVisibility(View.GONE);
				
				String sPhoneFormatted = phoneNumber;	// If no match, default to the number passed in
				// Phone slots 1 to 10 are scanned, and the first one that matches the passed
				// number supplies the shown text.
				for(int x = 1; x <= 10; x++)
				{
					String sPhone = cursor.getString(CL_Tables.ClxContacts.getPhoneValueCol(x));
					if(sPhone == null || sPhone.length() <= 0)
						continue;

					// See if the number matches what was passed in
					String sPhoneMatch = sPhone;
					// The stored number is reduced for matching. Dashes, brackets and spaces are
					// removed, more than 10 characters keep the last 10, and a leading 1 is
					// dropped; for example, "1 (555) 123-4567" becomes "15551234567", then
					// "5551234567".
					sPhoneMatch = sPhoneMatch.replace("-", "");
					sPhoneMatch = sPhoneMatch.replace("(", "");
					sPhoneMatch = sPhoneMatch.replace(")", "");
					sPhoneMatch = sPhoneMatch.replace(" ", "");
					if(sPhoneMatch.length() > 10)
						sPhoneMatch = sPhoneMatch.substring(sPhoneMatch.length() - 10);
					if(sPhoneMatch.startsWith("1"))
						sPhoneMatch = sPhoneMatch.substring(1);
					
					// A match means the reduced stored number appears anywhere inside the passed
					// number; for example, "+15551234567" contains "5551234567".
					if(phoneNumber.indexOf(sPhoneMatch) < 0)
					{
						continue;
					}

					// The display uses the stored format, not the reduced one, with the phone
					// label appended when both are non-empty.
					sPhoneFormatted = cursor.getString(CL_Tables.ClxContacts.getPhoneValueCol(x));
					
					String sLabel = ContactViewActivity.getPhoneLabel(cursor.getInt(CL_Tables.ClxContacts.getPhoneLabelCol(x)), cursor.getString(CL_Tables.ClxContacts.getPhoneCustomLabelCol(x)), context);
					if(sLabel != null && sLabel.length() > 0 && sPhoneFormatted != null && sPhoneFormatted.length() > 0)
						sPhoneFormatted = sPhoneFormatted + " " + sLabel;
					break;
				}
				
				textPhone.setText(sPhoneFormatted);
								
				String sPicture = cursor.getString(103);	// picture location
				if(sPicture == null || sPicture.length() == 0)
					sPicture = cursor.getString(126);	// local thumbnail location

				// The picture path falls back to the local thumbnail; a missing file or an
				// undecodable bitmap leaves the image view as the layout defines it.
				if(sPicture != null && sPicture.length() > 0)
				{
					String sPictureFilePath = App.getStorageLocationPictures(context, sPicture);
					File filePicture = new File(sPictureFilePath);
					Bitmap pictureBitmap = filePicture.exists() == true ? BitmapFactory.decodeFile(sPictureFilePath) : null;
					if(pictureBitmap != null)
					{
						
						// The width follows the picture's aspect at the target height and is
						// capped at that height. With a 160 pixel target, a 300x400 picture gets
						// 120 wide, while a 400x300 one computes 213 and is capped to 160.
						int nWidth = (int)(nImageSize * (pictureBitmap.getWidth() / (double)pictureBitmap.getHeight() ));
						
						if(nWidth > nImageSize)
							nWidth = nImageSize;
						
						pictureBitmap = Utility.resizeBitmap(pictureBitmap, nWidth, nImageSize);
						Drawable drawable = null;
						
						// SDK 5 and later build the drawable through ClxBitmapDrawable with the
						// resources; older versions use the plain BitmapDrawable constructor.
						if(App.GetSdkVersion() >= 5)
							drawable = ClxBitmapDrawable.getBitmapDrawable(context.getResources(), pictureBitmap);
						else
							drawable = new BitmapDrawable(pictureBitmap);
						
						imageViewPicture.setImageDrawable(drawable); 
					}
				}
				
				try
				{
					// Get the total number of times the phone has called
					ContentResolver resolver = context.getContentResolver();
					// Call log rows whose NUMBER equals the passed number exactly are read newest
					// first, so the first row holds the last call date and the row count is the
					// total number of calls.
					String[] projection = new String[]{CallLog.Calls.DATE};
					String query = CallLog.Calls.NUMBER+"=?";
					String[] whereParams = new String[]{phoneNumber};
					
					Cursor callCursor = resolver.query(CallLog.Calls.CONTENT_URI, projection, query, whereParams, CallLog.Calls.DATE+" DESC");
					if(callCursor != null)
					{
						long lLastCallDate = 0;
						
						// With no matching calls, the time-ago and count views are left as the
						// layout sets them.
						if(callCursor.moveToFirst() == true)
						{
							lLastCallDate = callCursor.getLong(0);
							textTimeAgo.setText(getTimeAgoString(context, System.currentTimeMillis() - lLastCallDate));
							textTimeAgo.setVisibility(View.VISIBLE);
							
							textCallCount.setText(getCallCountString(context, callCursor.getCount()));
						}
						callCursor.close();
					}
				}
				catch(SecurityException e)
				{
					// Reading the call log can be refused by permission; the popup is then shown
					// without call statistics.
					Log.e(TAG, "showIncomingCallerInfo() retrieving call count/last call", e);					
				}
				
				imageClose.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v) 
					//---------------------------------------------------------------------------------
					{
						removeIncomingCallerInfo(context);
					}});
				
				// Remove the popup automatically after a while
				m_viewIncomingCall = linearLayout;
				
				// After 15000 ms, the delayed task removes whatever popup the field then holds,
				// using that view's context. If the popup was already closed, the field is null
				// and nothing happens.
				final long TIME_TO_DISPLAY_CALLER_ID = 15000;
				linearLayout.postDelayed(new Runnable() 
				{
					public void run() 
					{
						if(m_viewIncomingCall != null)
							removeIncomingCallerInfo(m_viewIncomingCall.getContext());
					} }, TIME_TO_DISPLAY_CALLER_ID);
				
				// Fonts are applied before the view is added, so the popup first appears with
				// them.
				BaseActivity.updateAllFonts(linearLayout);
				windowManager.addView(linearLayout, layoutParams);				
			}
			
			}
			finally
			{
				cursor.close();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "showIncomingCallerInfo()", e);
		}
	}
	
	//==========================================================================================
	public void removeIncomingCallerInfo(final Context context)
	//==========================================================================================
	{
		try
		{
			Log.d(TAG, "removeIncomingCallerInfo()");
			
			// Nothing is removed without a stored view and a context. The field is cleared only
			// after removeView returns, so a failure leaves it set and is logged.
			if(m_viewIncomingCall != null && context != null)
			{
				WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				
				windowManager.removeView(m_viewIncomingCall);			
				m_viewIncomingCall = null;
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "removeIncomingCallerInfo()", e);
		}
	}
	
	/**
	 * Builds a localized "ago" phrase from a duration in milliseconds, choosing units from its
	 * size.
	 */
	private String getTimeAgoString(final Context context, long lTime)
	//------------------------------------------------------------------------------------------
	{
		boolean bIncludeWeeks = false;
		boolean bIncludeDays = false;
		boolean bIncludeHours = false;
		boolean bIncludeMinutes = false;
				
		// The thresholds pick the units. At least a week shows weeks and days, at least a day
		// shows days and hours, at least an hour shows hours and minutes, and at least a minute
		// shows minutes. For example, 90000000 ms (25 hours) shows days and hours.
		if(lTime >= 60 * 60 * 1000 * 24 * 7)
		{
			bIncludeWeeks = true;
			bIncludeDays = true;
		}
		else if(lTime >= 60 * 60 * 1000 * 24)
		{
			bIncludeDays = true;
			bIncludeHours = true;
		}
		else if(lTime >= 60 * 60 * 1000)
		{	
			bIncludeHours = true;
			bIncludeMinutes = true;
		}
		else if(lTime >= 60 * 1000)
		{
			bIncludeMinutes = true;			
		}
		else
		{
			// Anything under a minute, including a negative difference, is raised to 60000 ms, so
			// it reads as one minute ago.
			bIncludeMinutes = true;
			lTime = 60 * 1000;
		}
		
		String sTimeAgo = Utility.getWeekDayHourMinuteDurationString(context, lTime, bIncludeWeeks, bIncludeDays, bIncludeHours, bIncludeMinutes);
		// The duration text is inserted into the time_ago resource string.
		sTimeAgo = Utility.getString(context.getString(R.string.time_ago), sTimeAgo);
		
		Log.d(TAG, "getTimeAgo(" + lTime + ") " + sTimeAgo);
		return sTimeAgo;
	}

	private String getCallCountString(final Context context, int nCallCount)
	//------------------------------------------------------------------------------------------
	{
		// Counts 1 to 5 have their own strings, and any other count is inserted into calls_x, so
		// 12 fills it with "12". The only caller passes counts of at least one.
		switch(nCallCount)
		{
			case 1: return context.getString(R.string.calls_1);
			case 2: return context.getString(R.string.calls_2);
			case 3: return context.getString(R.string.calls_3);
			case 4: return context.getString(R.string.calls_4);
			case 5: return context.getString(R.string.calls_5);
			default: return Utility.getString(context.getString(R.string.calls_x), Integer.toString(nCallCount));
		}
	}
}
