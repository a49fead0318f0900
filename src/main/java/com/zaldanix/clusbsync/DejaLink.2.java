package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Hashtable;

public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar
{
	public    int         mState          = 0;
	public    long        mPref_Sync      = 0;
	public    long        mPref_SyncDirection = 0;
	public    long        mPref_PcBuildNum= 0;
	public    long        mAPref_SyncCountHH=0;
	private     final Handler     mMainHandler = new Handler(new HandlerCallback());
	//	When false, onClickSync() skips the sync phase
	public   static boolean sIsSyncEnabled_MonkeyTesting = true;
	static boolean sStartHHSyncOnMount  = false;
	static boolean sStartPCSyncOnMount  = false;
	
	static int sPostAutoSyncFlag;
	static int isMSMSync = 0;
	
	private WirelessSyncService.WirelessSyncServiceCallback m_cWirelessSyncServiceCallback = new WirelessSyncServiceCallback();
	private CloudSyncService.CloudSyncServiceCallback m_cCloudSyncServiceCallback = new CloudSyncServiceCallback();
	private WifiSyncService.WifiSyncServiceCallback m_cWifiSyncServiceCallback = new WifiSyncServiceCallbackImpl();
	private AndroidSyncService.AndroidSyncServiceCallback m_cAndroidSyncServiceCallback = new AndroidSyncServiceCallbackImpl();
	private PlanPlusSyncService.PlanPlusSyncServiceCallback m_cPlanPlusSyncServiceCallback = new PlanPlusSyncServiceCallback();
	private boolean m_bSyncing = false;
	private long m_lLastSyncType = 0;
	private int  m_iSyncInfo     = 0;
	public     long mDubugLevel = 0;							//	Cached "logging" preference
	private		boolean m_bFinishedAutoSyncOnLaunch = false;
	private		boolean m_bIsPCSync = false;
	protected 	String m_sLastProgressMessage = null;
	
	protected GenericBroadcastReceiver m_cGenericBroadcastReceiver = null;

	public static boolean m_bManualSyncMode = false;
	public static boolean sUseBuiltInCalendar = false;
	
	private class IconEntry
	{
		public int m_iID = -1;
		public String m_sName = null;
		public int m_iIconID = 0;
		
		public IconEntry(int iID, String sName, int iIconID)
		{
			m_iID = iID;
			m_sName = sName;
			m_iIconID = iIconID;
		}
	}

	private Intent m_cSyncProgressIntentLaunchOnOK = null;
	private SyncProgressDialog m_cSyncProgressDialog = null;
	private Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoriesToColor = null;
	private IconListAdapter m_cGridData = new IconListAdapter();
	
	@Override protected void onResume()
	{
		boolean bSyncNow = false;
		int iStateInfo = 0;		

		super.onResume();

		App.getStorageLocation(this, true);
		setTitle(getString(R.string.app_name));

		Intent cIntent = getIntent();
		Log.d("DejaLink", "onResume() (" + getPackageName() + ") START");
		if(cIntent != null)
			Log.logIntent(cIntent, "DejaLink.onResume()");

		//	Check whether the launching intent asks for an automatic sync
		if(cIntent != null)
		{
			bSyncNow = cIntent.getBooleanExtra("UsbEventReceiver", false);
			Log.d("DejaLink", "syncNow = " + bSyncNow);
		}

		// The setting holds a deadline in milliseconds, not a flag: a sync is forced only while
		// that time is still ahead, and it is reset to 0 so it fires at most once.
		if(App.getLocalSetting(getContext(), "UnmountingForEndOfSync", 0L) > System.currentTimeMillis())
		{
			Log.d("DejaLink", "syncNow = true, due to recent OK button click");
			App.setLocalSetting(getContext(), "UnmountingForEndOfSync", 0L);
			bSyncNow = true;
		}

		if(DejaLink.sStartPCSyncOnMount != false)
		{
			Log.d("DejaLink", "sStartPCSyncOnMount = " + sStartPCSyncOnMount);
			bSyncNow = true;
		}

		if(DejaLink.sStartHHSyncOnMount != false)
		{
			Log.d("DejaLink", "sStartHHSyncOnMount = " + sStartHHSyncOnMount);
			bSyncNow = true;
		}

		if(App.openDatabase(getApplicationContext()))
		{
			//	Check if we should use the built-in calendar
			boolean bSyncAccounts = App.getPrefLong("syncCategoriesToAccounts", 0) == 1;
			boolean bSyncCalendar = App.getPrefLong("syncAndroidCalendarToPC", 0) == 1;
			sUseBuiltInCalendar = (bSyncCalendar || bSyncAccounts);
			if(App.isO2A())
				sUseBuiltInCalendar = true;
			if(isEmulator())
				sUseBuiltInCalendar = false;
		}

		if(App.DB != null)
		{
			mPref_Sync = App.getPrefLong("sync", 0);
			mPref_SyncDirection = App.getPrefLong("syncDirection", 0);
			mPref_PcBuildNum = App.getPrefLong("pcBuildNum", 1);
			Log.d("DejaLink", "Sync: " + mPref_Sync);
			Log.d("DejaLink", "PcBuildNum: " + mPref_PcBuildNum);
			if(bSyncNow != false)
			{
				// For PC build 3087 or later, with the "sync" preference not -1, a pending
				// PC-sync-on-mount is cancelled here and the button shows state 1.
				// sStartPCSyncOnMount itself stays set.
				if(mPref_PcBuildNum < 3087)
					mAPref_SyncCountHH = AndroidOnlyPreferences.loadSyncCountHH(this);
				else if(mPref_Sync != -1)
					if(DejaLink.sStartPCSyncOnMount != false)
					{
						updateSyncTextButton(1);
						Log.d("DejaLink", "Unsetting syncNow, PC never synced");
						bSyncNow = false;
					}
			}
			mDubugLevel = App.getPrefLong("logging", 0);
		}

		Log.d("DejaLink", "syncNow = " + bSyncNow + ", m_bSyncing = " + m_bSyncing);
		if((bSyncNow != false) && (m_bSyncing == false))
		{
			Log.d("DejaLink", "Syncing");
			// The handheld flag wins over the PC flag. Each flag is cleared before its sync
			// starts, so a later resume does not repeat it. The else branch also covers a sync
			// asked for by the intent or the deadline setting, and sends it to sync(4).
			if(DejaLink.sStartHHSyncOnMount != false)
			{
				DejaLink.sStartHHSyncOnMount = false;
				sync(2);
			}
			else
			{
				DejaLink.sStartPCSyncOnMount = false;
				sync(4);
			}
		}
		else
		{
			Log.d("DejaLink", "Not syncing");
			iStateInfo = getStateInfo();
			mState = iStateInfo;
			showStateInfo(iStateInfo);
			initializeIconEntries();
			m_cGridData.notifyDataSetChanged();
			
			if(App.DB != null)
			{
				AlarmDatabase.logAlarm("DejaLink", "startSetNextAlarm(false) called since main screen being displayed");
				startSetNextAlarm(this, false);
			}
			
			// The SD-card dialog is held back while a sync progress dialog exists and on the Nook.
			if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_REMOVED) &&
					m_cSyncProgressDialog == null && !App.isNook())
				showSDCardRequiredDialog();
		}

		if(launchLastActivity() == false)
			App.setPrefStr("lastScreen", DejaLink.class.getName());

		//	Refresh the sync button when the USB API can't be used
		if((m_iSyncInfo == 3) && (!isUsbApiUsable(getContext())))
		{ 
			Log.d("DejaLink", "updateSyncTextButton() onResume()");
			updateSyncTextButton(m_iSyncInfo);
		}
		
		/////////////////////////////////////////////////////////////////////////
		//	Initialize the service callback(s)
		/////////////////////////////////////////////////////////////////////////
		Log.d("DejaLink", "Setting up service callbacks");
		
		// Registered on every resume so that services report to this activity instance.
		WirelessSyncService.setWirelessSyncServiceCallback(m_cWirelessSyncServiceCallback);
		CloudSyncService.setServiceCallback(m_cCloudSyncServiceCallback);
		WifiSyncService.setWifiSyncServiceCallback(m_cWifiSyncServiceCallback);
		AndroidSyncService.setAndroidSyncServiceCallback(m_cAndroidSyncServiceCallback);
		PlanPlusSyncService.setServiceCallback(m_cPlanPlusSyncServiceCallback);
		
		//	NOTE: These have static variables for Service instances that may be running in
		//	the background
		if(WirelessSyncService.Instance != null)
		{
			if(WirelessSyncService.Instance.isSyncing() != false)
				syncWireless(false);
		}
		
		if(CloudSyncService.Instance != null)
		{
			if(CloudSyncService.Instance.isSyncing() != false)
				syncCloud(false);
		}
		
		if(WifiSyncService.Instance != null)
		{
			if(WifiSyncService.Instance.isSyncing() != false)
				syncWifi(false);
		}
		
		if(PlanPlusSyncService.Instance != null)
		{
			if(PlanPlusSyncService.Instance.isSyncing() != false)
				syncPlanPlus(false);
		}
		
		DejaLink.scheduleNextAutoSync(DejaLink.this);
		startWifiService(this);
		
		DejaLink.scheduleNextAndroidAutoSync(this, "onResume() automatic");
		
    	Log.d("DejaLink", "PC Mode: " + isPCMode(getContext()));
		
		// The current mode is passed as the default, so a missing preference keeps the mode
		// unchanged.
		m_bManualSyncMode = (App.getPrefLong("manualSync", m_bManualSyncMode == false ? 0 : 1) == 1);
		
		if(App.GetSdkVersion() >= 4)
		{
		    IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			registerReceiverX(m_cGenericBroadcastReceiver, filter, 2);
		}
		
		//	Restore the progress dialog of a PC sync that is still flagged as running
		if((App.DB == null)  && (m_cSyncProgressDialog == null) && 
				(App.getLocalSetting(getContext(), "sync", 0L) == 1))
		{
			m_bSyncing = true;
			m_bIsPCSync = true;
			m_lLastSyncType = 1;
			if((ClSqlDatabase.wasDBInvalid(getContext()) == false) && 
					(ClSqlDatabase.wasDBMissing(getContext()) == false))					
			{
				showProgressDialog();
				m_cSyncProgressDialog.setButton(false);
				Log.d("DejaLink", "updateSyncTextButton() onResume() (2)");
				updateSyncTextButton(3);
			}
		}
		else if((App.DB != null) && (App.getLocalSetting(getContext(), "sync", 0L) == 1))
			App.setLocalSetting(getContext(), "sync", 0L);
			
		updateLastSyncTimeDisplay();
		
		//	Warn once when the app is installed to the SD card
	    if(App.isInstalledToSdcard(getContext()))
    	{
	    	long lSdcardWarning = App.getPrefLong("sdcardInstallWarning", 0);
	    	// The preference is set to 1 right after the first warning, so it appears only once
	    	// per install.
	    	if(lSdcardWarning == 0)
	    	{
				showGenericUrlMessage(getContext().getString(R.string.sdcard_install_warning), 
						null, null, null);	
		    	App.setPrefLong("sdcardInstallWarning", 1);
	    	}
    	}
	    
		// Posted with a 100 ms delay so the sync starts after onResume returns. The finished flag
		// keeps it from being queued more than once.
		if((isAutoSyncAndCloseMode() != false) && (m_bFinishedAutoSyncOnLaunch == false))
		{
			Log.d("DejaLink", "Launching autosync from onCreate()");
			Message cMsgMonkey;
			cMsgMonkey = Message.obtain(mMainHandler, 4);
			mMainHandler.sendMessageDelayed(cMsgMonkey, 100);
		}
		
		/////////////////////////////////////////////////////////////////////////
		//	Refresh the last sync time display once XMPP connects
		/////////////////////////////////////////////////////////////////////////
		XMPPClient.setOnXmppConnect(new XMPPClient.OnXmppConnect() {
			// The connect callback may run on any thread, so the display update is posted to
			// mMainHandler. That handler is tied to the thread that built the activity.
			@Override public void onConnect()
			{
				try
				{
					if(mMainHandler != null)
						mMainHandler.post(new Runnable() {
							@Override public void run()
							{
								updateLastSyncTimeDisplay();			
							}
						});
				}
				catch(Exception e)
				{
					Log.e("DejaLink", "OnXmppConnect.onConnect()", e);
				}
			}
		});
		
		Log.d("DejaLink", "onResume() (" + getPackageName() + ") END");
	}

	/**
	 * Returns 1 when storage is available. Otherwise it returns 1001 if the card is removed and
	 * 1000 for any other state.
	 */
	public int getStateInfo()
	{
		int iStateInfo = 0;
		String cState = Environment.getExternalStorageState();

		if(App.isStorageAvailable() == false)
		{
			if(cState.contentEquals(Environment.MEDIA_REMOVED))
				iStateInfo = 1001;
			else
				iStateInfo = 1000;
		}
		else
			iStateInfo = 1;

		return(iStateInfo);
	}
	@Override public boolean onCreateOptionsMenu(Menu cMenu)
	{
		super.onCreateOptionsMenu(cMenu);
		MenuInflater cInflater = getMenuInflater();
		cInflater.inflate(R.menu.dejalink, cMenu);
		return true;
	}
	@Override public boolean onOptionsItemSelected(MenuItem cItem)
	{
		int iStateInfo = getStateInfo();

		// Menu actions need the database storage, so they are refused in any state other than 1.
		if(iStateInfo != 1)
		{
			Toast.makeText(this, R.string.msg_db_not_mounted, Toast.LENGTH_LONG).show();
			showStateInfo(iStateInfo);
			return(false);
		}
		else
			return onMenuItem(cItem.getItemId());
	}
	@Override protected boolean onMenuItem(int iMenuID)
    {
        boolean bResult = super.onMenuItem(iMenuID);
        
        if(iMenuID == R.id.item_reread_all)
        	onReadAndroid(true);

		return(bResult);
    }

	private void onItemSelected(IconEntry cIconEntry)
	{
		Log.d("DejaLink", "onItemSelected()");

		//	Obtain storage permission before trying to access the database
		if((cIconEntry.m_iID != 14) &&
			(cIconEntry.m_iID != 10) &&
			(cIconEntry.m_iID != 13) &&
			(App.useLocalStorageForApp(getContext()) == false))
		{
			Log.d("DejaLink", "App.useLocalStorageForApp() false");
			Log.d("DejaLink", "App.usingAppSpecificSDCardLocation() " + App.usingAppSpecificSDCardLocation());
			Log.d("DejaLink", "App.getStorageLocation() " + App.getStorageLocation(getContext()));
			if(hasPermissionForDB() == false)
			{
				Log.d("DejaLink", "hasPermissionForDB() false");
				
				// Replays the same selection after the grant. The early return keeps the switch
				// from running before permission exists.
				requestPermissionForDB(new Runnable() {
					@Override public void run()
					{
						onItemSelected(cIconEntry);
					}
				});
				
				return;
			}
		}

		switch(cIconEntry.m_iID)
		{
		case 4:
			onTasks();
			break;
		case 2:
			onContacts();
			break;
		case 3:
			onEvents();
			break;
		case 6:
			onOptions(false);
			break;
		case 7:
			onCategories();
			break;
		case 16:
			onAlarms();
			break;
		case 5:
		case 8: 
		case 9:
		case 15:
			onOpenApp(cIconEntry.m_iID);
			break;
		case 10:
			onReleaseNotes();
			break;
		case 11:
			onReadAndroid(false);
			break;
		case 14:
			onExit();
			break;
		case 13:
			onShortcuts();
			break;
		case 17:
			onTemplates();
			break;
		case 18:
			onEmail();
			break;
		case 19:
			onPlanning();
			break;
		case 20:
			onPrivacy();
			break;
		case 1:
			Log.d("DejaLink", "onItemSelected() user selected ID_SYNC option from list view");
			// Marks this as a PC sync before the shared sync entry point runs.
			m_bIsPCSync = true;
			onClickSync();
			break;
		case 12:
			onSetupWizard();
			break;
		}
	}

	public void onClickSync()
	{
		ArrayList<String> listPermissions = getPermissionsForNativeSync();
		
		if(listPermissions.size() > 0)
		{
			Log.d("DejaLink", "onClickSync() Requesting permissions");

			requestPermission(listPermissions, new Runnable() {
				public void run() {
					// Calls itself again once permission is granted, so the check repeats before
					// anything else runs.
					onClickSync();	//	Recursive
				}
			});
			
			return;
		}
		
		long lSyncType;
		
		if(App.DB != null)
			App.DB.checkCommitPrefs(true);

		// With no open database, the last recorded type is reused, which the restore path in
		// onResume sets to 1. The default of 8 sends a fresh install to cloud sync.
		if(App.DB != null)
			lSyncType = App.getPrefLong("syncType", 8);
		else
			lSyncType = m_lLastSyncType;

		TasksListActivity.autoRolloverTasks(getContext());
		
		Log.d("DejaLink", "onClickSync() (lSyncType = " + lSyncType + ")");

		// A running native sync blocks every other sync type.
		if((AndroidSyncService.Instance != null) && (AndroidSyncService.Instance.isSyncing() != false))
		{
			AlertDialog.Builder cMsg = new AlertDialog.Builder(getContext());
			cMsg.setTitle(R.string.app_name);
			cMsg.setMessage(R.string.native_sync_running_try_later);
			cMsg.setPositiveButton(R.string.ok, null);
			cMsg.show();
			
			Log.d("DejaLink", "onClickSync() - Skipping sync since native sync is running");
		}
		else if(lSyncType == 2)
			syncWireless();
		else if(lSyncType == 8)
			syncCloud();
		else if(lSyncType == 9)
			syncPlanPlus(true);
		else if(lSyncType != 3 && lSyncType != 6 && lSyncType != 7)
		{
			AndroidOnlyPreferences.incrementSyncCountHH(this);
			long lMounted = AndroidOnlyPreferences.getMountedState();
			AndroidOnlyPreferences.saveMountedState(this, lMounted);
			//	Invalidate the category/color cache
			m_hashCategoriesToColor = null;
			
			if(sIsSyncEnabled_MonkeyTesting != false)
			{
				// Mount state 2 is the unmounted case. On an MSM sync the flag is set before
				// mounting, so the next onResume sees it and runs sync(2).
				if(lMounted == 2)
				{
					if(App.isDroidX() || App.isDroid2())
					{
						toastMessage(getString(R.string.sync_error_sdcard_not_available));
					}
					else if(isMSMSync() != false)
					{
						Log.d("DejaLink", "Device is unmounted, mounting for sync");

						sStartHHSyncOnMount = true;
						DejaLink.mount_Unmount_USB(this);
					}
				}
				else
				{
					Log.d("DejaLink", "Device is mounted, running sync then unmounting so PC can sync");
					
					if(mPref_PcBuildNum < 3087)
					{
						Log.d("DejaLink", "Syncing due to sync button being clicked(2)");
						sync(2);
					}
					else if(mPref_SyncDirection != 1)
					{
						Log.d("DejaLink", "Syncing due to sync button being clicked");
						sync(2);
					}
					else
					{
						Log.d("DejaLink", "Skipping SYNC_HH_THEN_UNMOUNT phase");
				    	sPostAutoSyncFlag = 2;
						PostSync_CheckAutoSyncFlags();
					}
				}
			}
			else
				Log.d("DejaLink", "Skipping sync phase since sIsSyncEnabled_MonkeyTesting is false");
		}
		else if((lSyncType == 6) && (App.isDebuggingEnabled(getContext()) == false))
		{
			//	Debugging is off, send the user to the developer settings
			AlertDialog.Builder dlgNotEnabled = new AlertDialog.Builder(getContext());
			dlgNotEnabled.setTitle(R.string.app_name);
			dlgNotEnabled.setMessage(R.string.debugmode_not_enabled);
			dlgNotEnabled.setPositiveButton(R.string.debug_mode_setting, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface cDialog, int iWhich)
				{
					Intent cIntent = new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
					startActivity(cIntent);
				}
			});
			dlgNotEnabled.show();
		}
		else if((lSyncType == 7) && (isBluetoothOn() == false))
		{
			AlertDialog.Builder dlgNotEnabled = new AlertDialog.Builder(getContext());
			dlgNotEnabled.setTitle(R.string.app_name);
			dlgNotEnabled.setMessage(R.string.bluetooth_not_on);
			dlgNotEnabled.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface cDialog, int iWhich)
				{
					Intent cIntent = new Intent(BluetoothAdapterHelper.get_ACTION_REQUEST_ENABLE());
					startActivity(cIntent);
				}
			});
			dlgNotEnabled.setNegativeButton(R.string.Cancel, null);
			dlgNotEnabled.show();
		}
		else
			syncWifi();
	}
	public void showStateInfo(int iStateInfo)
	{
		String cMessage;

		try
		{
			if(App.DB != null)
				App.DB.getPrefLong("pcSyncCounter", 0);

			if(iStateInfo == 1)
			{
				ClSqlDatabase cDatabase = App.DB;
				cMessage = "";
			}
			else if(iStateInfo == 1002)
			{
				// On Droid X or Droid 2 in PC mode, a help dialog replaces the status line. The
				// message stays empty so that nothing else is shown.
				if((App.isDroidX() || App.isDroid2()) && isPCMode(getContext()))
				{
					if(m_cSyncProgressDialog != null)
						m_cSyncProgressDialog.dismiss();
					
					AlertDialog.Builder cMsg = new AlertDialog.Builder(this);
		        	cMsg.setTitle(R.string.app_name);
	        		cMsg.setMessage(R.string.pcmode_help);
	        		cMsg.setPositiveButton(R.string.Help, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							DejaLink.this.startBrowser("http://www.vendor.example/support/howto/android-sync-troubleshooting.html");
						}
					});
					cMsg.setNegativeButton(R.string.ok, null);
					cMsg.show();
					cMessage = "";
				}
				else
					cMessage = "" + getString(R.string.msg_connect_usb);
			}
			else
				cMessage = "";
		}
		catch(Exception e)
		{
			// The exception text becomes the status message, so a failure is still shown to the
			// user.
			cMessage = "" + e.getLocalizedMessage();
		}

		// Empty messages are dropped, which covers states 1 and any other unknown state.
		if(cMessage != null)
			if(cMessage.equals("") == false)
				showMessage(cMessage);
	}
	public void showMessage(String cMessage)
	{
		showMessage(cMessage, true);
	}
	public void showMessage(int iMessageID)
	{
		showMessage(iMessageID, true);
	}
	public void showMessage(String cMessage, Intent cIntentLaunchOnOK)
	{
		showMessage(cMessage, true, cIntentLaunchOnOK);
	}
	public void showMessage(String cMessage, boolean bAppendToFile)
	{
		showMessage(cMessage, bAppendToFile, null);
	}
	public void showMessage(String cMessage, boolean bAppendToFile, Intent cIntentLaunchOnOK)
	{
		String cMessageTrimmed;
		
		// The launch intent is stored even when no progress dialog is showing, and a null argument
		// clears it.
		m_cSyncProgressIntentLaunchOnOK = cIntentLaunchOnOK;
		
		cMessageTrimmed = cMessage.trim();

		//	The progress dialog may not be shown
		if(m_cSyncProgressDialog != null)
			if(cMessageTrimmed != null)
				if(cMessageTrimmed.equals("") == false)
				{
					// The last shown text is kept so the status can be restored later.
					m_sLastProgressMessage = cMessageTrimmed;
					m_cSyncProgressDialog.updateStatus(cMessageTrimmed);
					if(bAppendToFile != false)
						Log.d("DejaLink", "showMessage(\"" + cMessageTrimmed + "\")");
				}
	}
	public void showMessage(int iMessageID, boolean bAppendToFile)
	{
		if(m_cSyncProgressDialog != null)
			if(iMessageID != 0)
			{
				m_sLastProgressMessage = getString(iMessageID);
				m_cSyncProgressDialog.updateStatus(iMessageID);
				if(bAppendToFile != false)
					Log.d("DejaLink", "showMessage(\"" + getString(iMessageID) + "\")");
			}
	}
	public void toastMessage(String cMessage)
	{
		toastMessage(getContext(), cMessage);
	}
	public static void toastMessage(Context context, String cMessage)
	{
		// A null context or message is silently ignored.
		if(context == null)
			return;
		
		if(cMessage == null)
			return;

		//	On the Nook the SD card not available message is not shown
		if(App.isNook())
			if(cMessage.equalsIgnoreCase(context.getString(R.string.sync_error_sdcard_not_available)))
				return;

		Toast.makeText(context, cMessage, Toast.LENGTH_LONG).show();
	}
}
