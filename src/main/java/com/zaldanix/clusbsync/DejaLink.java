/*
 * Runs the app's main screen and its USB sync. An icon grid opens the other screens, and the sync
 * button or a launch intent calls onClickSync, which picks a sync path from the "syncType"
 * preference. On the USB path, sync() checks the cable and the database, opens the progress dialog
 * and runs the contact and calendar conduits on m_threadSync. That thread posts
 * MESSAGE_SYNCCOMPLETE to mMainHandler, and onSyncComplete then updates the dialog and calls
 * PostSync_CheckAutoSyncFlags to mount or unmount storage for the PC half. Cloud, wireless, Wi-Fi,
 * native Android and PlanPlus syncs run in services whose callbacks, registered in onResume, feed
 * the same dialog, and static members hold process-wide caches, timeouts and alarm helpers.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;
import android.content.res.Configuration;
import android.os.Build;
import android.view.KeyEvent;
import java.util.Calendar;
import java.util.Date;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.StatFs;
import android.telephony.SubscriptionManager;
import java.util.UUID;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;
import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The activity passes itself as the TitleBarHelper.TitleBar listener in initializeView. Its
 * onTitleBar returns false for every action.
 */
public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar
{
	private static final String TAG = "DejaLink";

	/**
	 * Last display state applied, one of the DISPLAY_STATE_ values. onResume sets it from
	 * getStateInfo, and PostSync_CheckAutoSyncFlags sets the USB states once the handheld half of
	 * a USB sync is done.
	 */
	public int mState = DISPLAY_STATE_START_UP;

	public String mUser = "SYNC_CREDENTIAL_PLACEHOLDER";
	public String mPassword = "SYNC_CREDENTIAL_PLACEHOLDER";
	public long mPref_Sync = 0; //After a sync has been initiated this is the state
	/**
	 * Read from the "syncDirection" preference in onResume. When it is 1 and the PC build is 3087
	 * or later, onClickSync skips the handheld phase and goes straight to
	 * PostSync_CheckAutoSyncFlags.
	 */
	public long mPref_SyncDirection = 0;
	/**
	 * Read from "pcBuildNum" (default 1) in onResume. Builds below 3087 take the older branches in
	 * onResume and onClickSync, and in the HowToSync mapping inside the sync thread.
	 */
	public long mPref_PcBuildNum = 0;
	/**
	 * Loaded only in onResume, and only when a sync is requested and the PC build is below 3087.
	 */
	public long mAPref_SyncCountHH = 0; //Number of syncs from the HH to the Desktop
	public String mAccountStr = null;

	//DEBUG STUFF
    public long mDubugLevel = 0;
    /**
     * Read from "conduits" (default "ADTM") at the start of sync() and passed unchanged to
     * CalendarSync.sync by the sync thread.
     */
    public String mConduitsStr = "";
    /**
     * Read from "purge" in sync(). The sync thread reads it again just before the calendar
     * conduit, because the contacts import blanks and restores that preference.
     */
    public String mPurgeStr = "";	
    /**
     * Cached in the "calendarId" preference. When the cache is 0, sync() asks
     * CalendarSync.getDefaultCalendarId. The calendar conduit runs only while this value is above
     * 0.
     */
    public long mDefaultCalendarId = 0;
	//END DEBUG
	
    public static final int SYNC_DO_NOTHING = 0;
	public static final int SYNC_BOTH_SIDES = 1;
	public static final int SYNC_HH_THEN_UNMOUNT = 2;
	public static final int SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE = 4; //This is for an unsolicited update from the desktop
	public static final int SYNC_IMPORT_ANDROID_CONTACTS = 5;
	public static final int SYNC_HH_ONLY = 6;
	public static final int SYNC_PC_ONLY = 7;
	public static final int SYNC_DEVICE_NO_USB = 8;
	public static final int SYNC_READ_ANDROID_DATA = 9;

	/**
	 * Boolean launch extra. When it is true, onResume posts MESSAGE_STARTSYNC so the app syncs on
	 * launch, and a finished USB sync then posts MESSAGE_QUIT to close the activity.
	 */
	public static final String EXTRA_AUTOSYNC_ON_LAUNCH = "autosyncOnLaunch";
	/**
	 * Static so that the static isAutoSyncAndCloseMode can read it. onCreate and onNewIntent set
	 * it, and it is saved and restored with the instance state.
	 */
	private static boolean m_bAutoSyncOnLaunch = false;

	/**
	 * The what codes sent through mMainHandler; HandlerCallback.handleMessage switches on them.
	 */
	public static final int MESSAGE_NONE = 0;
	public static final int MESSAGE_SYNCCOMPLETE = 1;
	public static final int MESSAGE_SYNCSTATUSUPDATE = 2;
	public static final int MESSAGE_CHECKNEWCONTACTS = 3; //Check for new contacts on the phone
	public static final int MESSAGE_STARTSYNC = 4; //Start the first part of the sync
	public static final int MESSAGE_QUIT = 5;
	/**
	 * showProgressDialog sends this after its cancel delay; HandlerCallback then enables the
	 * dialog button.
	 */
	public static final int MESSAGE_ENABLE_CANCEL = 100;
	public static final int MESSAGE_REBUILD_INTERNAL_EVENT_DB = 1000; //Rebuild the database and populate with the data from Android
	public static final int MESSAGE_REBUILD_INTERNAL_EVENT_DB_COMPLETE = 1001; //Finished rebuilding in the background

	public static final long CALENDAR_COUNT_TOO_MANY = 1500; //If there are more than this many calendar items and they are using the USB sync then display a message
	public static final long CONTACT_COUNT_TOO_MANY = 1500; //If there are more than this many contacts and they are using the USB sync then display a message

	/**
	 * Preference key of the default display size. loadDisplaySize falls back to it when a
	 * per-activity key holds -1, and clearDisplaySizes writes its value back after clearing.
	 */
	public static String DISPLAYSIZE_KEY_ALL = "displaySize_ALL";

	/**
	 * Values returned by getStateInfo and passed to showStateInfo. Apart from an exception, only
	 * DISPLAY_STATE_CONNECT_USB_CABLE_TO_SYNC makes showStateInfo show any text or dialog.
	 */
	public static final int DISPLAY_STATE_START_UP = 0x00;
	public static final int DISPLAY_STATE_NORMAL = 0x01;
	public static final int DISPLAY_STATE_USB_NOT_MOUNTED = 0x3E8;
	public static final int DISPLAY_STATE_USB_NO_EXTERNAL_VOLUME = 0x3E9;
	public static final int DISPLAY_STATE_CONNECT_USB_CABLE_TO_SYNC = 0x3EA;

	//So that the sub-activities can pass information back to the main activity
	public static final int ACTIVITYRESULT_GENERIC = 1;
	/**
	 * Request code of the launcher picker started by findApplicationIntent. onActivityResult logs
	 * and toasts what the picker returns.
	 */
	private static final int ACTIVITY_FINDAPPLICATIONINTENT = 100;

	/**
	 * Name of a local setting that holds an epoch-ms deadline. onSyncProgressOK stores now + 20 s,
	 * and a resume before that deadline starts a sync. Both places spell the string out instead of
	 * using this constant.
	 */
	public static final String LOCAL_SETTING_UNMOUNTING_FOR_END_OF_SYNC = "UnmountingForEndOfSync";

	/**
	 * Icon ids. IconListAdapter.getItemId returns them, so onItemSelected and the context menu
	 * listener compare grid item ids with these values. The numbers do not follow display order.
	 */
	private static final int ID_SYNC = 1;
	private static final int ID_WIZARD = 12; 
	private static final int ID_READANDROID = 11; 
	private static final int ID_RELEASENOTES = 10;
	private static final int ID_CONTACTS = 2;
	private static final int ID_CALENDAR = 3;
	private static final int ID_TASKS = 4;
	private static final int ID_NOTES = 5;
	private static final int ID_OPTIONS = 6;
	private static final int ID_CATEGORIES = 7;
	private static final int ID_EXPENSES = 8;
	private static final int ID_TODAYVIEW = 9;
	private static final int ID_HISTORY = 15;
	private static final int ID_ALARMS = 16;
	private static final int ID_TEMPLATES = 17;
	private static final int ID_EXIT = 14;
	private static final int ID_SHORTCUTS = 13;
	private static final int ID_EMAIL = 18;
	private static final int ID_PLANNING = 19;
	private static final int ID_PRIVACY = 20;

	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills before each
	 * show.
	 */
	private static final int DIALOG_PROGRESS = 1;
	private static final int DIALOG_FAILEDSYNCHELP = 3;
	private static final int DIALOG_FIRSTSYNCSETUP = 4;
	private static final int DIALOG_FIRSTSYNCSETUP_PHASE2 = 5;
	private static final int DIALOG_RELEASENOTES = 6;
	private static final int DIALOG_GALAXYS2_INSTRUCTIONS = 7;
	private static final int DIALOG_USB_SYNC_UNSUPPORTED = 8;
	private static final int DIALOG_KINDLE_FIRST_SYNC = 9;
	private static final int DIALOG_PRIVACY = 10;

    public static Activity CURRENT_ACTIVITY;
	//	When false, onClickSync() skips the sync phase
	public   static boolean sIsSyncEnabled_MonkeyTesting = true;
    /**
     * The autoSyncFlag of the last sync() call. PostSync_CheckAutoSyncFlags reads it once the sync
     * is over and then resets it to SYNC_DO_NOTHING.
     */
    static int sPostAutoSyncFlag = 0;
	/**
	 * onClickSync sets this before asking MountService to change the mount state, and the next
	 * onResume then runs sync(SYNC_HH_THEN_UNMOUNT). sStartPCSyncOnMount makes onResume run the
	 * PC-changes sync instead. Both are static, so they survive the activity being recreated in
	 * between.
	 */
	static boolean sStartHHSyncOnMount  = false;
	static boolean sStartPCSyncOnMount  = false;
	/**
	 * Set in onResume: true when "syncCategoriesToAccounts" or "syncAndroidCalendarToPC" is 1, or
	 * when App.isO2A; forced false on an emulator. The sync thread runs the calendar conduit only
	 * while it is true.
	 */
	public static boolean sUseBuiltInCalendar = false;
    protected static Random m_cRandom = new Random(); // Shared random generator used by random()
    /**
     * Partial wake lock held by the startSetNextAlarm thread while it computes the next alarm. The
     * thread releases it and nulls it at the end.
     */
    private static PowerManager.WakeLock m_cWakeLockStatic = null;
    /**
     * Non-null while an alarm thread runs. startSetNextAlarm uses it to refuse a second thread,
     * and onDestroy waits up to 5 s for it to end.
     */
    private static Thread m_threadSetNextAlarm;
    /**
     * Filled on first use with BluetoothAdapterHelper.getDefaultAdapter, by isBluetoothOn and by
     * syncWifi for sync type 7.
     */
    public static BluetoothAdapterHelper m_bluetoothAdapter = null;

	//Encryption Timeout variables
	/**
	 * These static fields are shared by the whole process, not held per activity.
	 */
    //This is how long you are allowed in private mode before it clears the password automatically
    public static long m_lEncryptionTimeoutTime = 0;
	/**
	 * Compared with the current time together with m_lEncryptionTimeoutTime; either one still in
	 * the future keeps encryption valid.
	 */
	//Last time we updated the timeout time
    public static long m_lEncryptionTimeoutLastRefresh = 0;

    /**
     * -1 until isEmulator first runs; then 1 when Build.DEVICE is "generic", else 0.
     */
    private static int m_iIsEmulator = -1;
	public static int m_iHighRes              = 0;    // 0=not found yet, 1=highres
	public static int m_iXHighRes             = 0;    // 0=not found yet, 1=xhighres
	/**
	 * isUsbApiUsable sets this to 1 on its first call, but its answer depends only on
	 * m_bManualSyncMode.
	 */
	public static int m_iUsbApiUsable         = 0;    // 0=not checked yet, 1=usable
	/**
	 * Cache for usePalm5Priorities: 0 not yet read, 1 or -1 once "pimName" has been read.
	 * onSyncComplete resets it to 0 and recomputes it, so the preference is read again after every
	 * USB sync.
	 */
	protected static int USE_PALM5_PRIORITIES = 0;

	public static final String ADMOB_ID_HASCL = "ADMOB_ID_HASCL_PLACEHOLDER";
	public static final String ADMOB_ID_NOCL = "ADMOB_ID_NOCL_PLACEHOLDER";

	//Privacy variables 
	public static long m_lPrivatePasswordExpirationTime = 0; //This is how long the current private password is good for to prevent it being asked multiple times in a given period
	public static boolean m_bPrivatePasswordEntered = false; //Have we ever entered the password into the PasswordDialog?
	/**
	 * Written by setPrivacyExplicitlySet, read by isPrivacyExplicitlySet and cleared by
	 * invalidatePrivacyPassword.
	 */
	public static boolean m_bPrivateExplicitlySet = false;
	/**
	 * 1000 * 60 * 5 = 300,000 ms, which is five minutes.
	 * Defaults to five minutes; refreshPrivacyPassword replaces it with the stored setting.
	 */
	public static long PRIVACY_EXPIRATION_TIME = 1000 * 60 * 5;

    /**
     * Cache for isTabletMode, copied from the "tabletMode" preference. 1 means always tablet, 2
     * means tablet only in landscape, and anything else means no tablet layout.
     */
    static protected int TABLET_MODE = 0;

    // Members for sync types and info
    static int isMSMSync = 0; // Cached sync mode: 0 = not checked yet, 1 = Mass Storage, -1 = WPD
    static int iWPDSupported = 0; // Cached WPD support: 0 = not checked yet, 1 = supported, -1 = not supported
    /**
     * Epoch ms of the last device-id prompt. validateDeviceID shows another prompt only when more
     * than 5000 ms have passed.
     */
    protected static long m_lLastValidateDevicePrompt = 0;

    public static boolean m_bManualSyncMode = false; //If running certain Manual Sync processes we will ask the user to manually initiate the sync

    public ContactObserver mContactObserver = null;

	 /**
	  * Caches for isDJOContactAccountSupported and isDJOCalendarAccountSupported: 0 not checked
	  * yet, 1 supported, -1 not supported.
	  */
	 protected static int DJOContactAccountSupported = 0;
	    protected static int DJOCalendarAccountSupported = 0;
	static int iOldMountLogicSupported = -1;//Used to cache this data

	public static final boolean USE_DEDUPE_LOGIC = true; //IF we are using the logic that avoids adding duplicates when we map unmapped items

	static boolean sRefreshInfo = false;

	/**
	 * States of the sync button and progress dialog, stored in m_iSyncInfo by
	 * updateSyncTextButton. They are: initial, handheld-to-PC running, waiting for PC-to-handheld,
	 * and complete.
	 */
	private static final int SYNCINFO_INITIAL = 1;
	private static final int SYNCINFO_HH_TO_PC = 2;
	private static final int SYNCINFO_PC_TO_HH = 3;
	private static final int SYNCINFO_COMPLETE = 4;

	/**
	 * Created in onCreate with mMainHandler. Its progress reaches the screen through mSyncCallback
	 * as MESSAGE_SYNCSTATUSUPDATE messages.
	 */
	public ContactsSyncInterface mContactsSync = null;
	/**
	 * Built the same way as mContactsSync and shares its callback, so both conduits report through
	 * onUpdateSyncStatus.
	 */
	public CalendarSync mCalendarSync = null;
	public WifiSync m_cWifiSync = null;

    /**
     * Created during construction on the main thread, so it posts to the main looper. The sync
     * thread, the service callbacks and the delayed runnables all use it to reach the UI.
     */
    private final Handler mMainHandler = new Handler(new HandlerCallback());

    /**
     * Handed to ContactsSync, CalendarSync and AndroidSyncService. It turns their progress reports
     * into MESSAGE_SYNCSTATUSUPDATE messages.
     */
    private DejaLinkSyncCallback mSyncCallback = new DejaLinkSyncCallback();
    /**
     * Progress callbacks for the running sync engines. The service callbacks below, registered in
     * onResume, attach them when a service reports onSyncStart; the syncXxx methods attach them
     * when they find a sync already running.
     */
    private WirelessSyncCallback m_cWirelessCallback = new WirelessSyncCallback();
    private CloudSyncCallback m_cCloudCallback = new CloudSyncCallback();
    private WifiSyncCallbackImpl m_cWifiCallback = new WifiSyncCallbackImpl();
    private PlanPlusSyncCallback m_cPlanPlusCallback = new PlanPlusSyncCallback();
    private WirelessSyncService.WirelessSyncServiceCallback m_cWirelessSyncServiceCallback = new WirelessSyncServiceCallback();
    private CloudSyncService.CloudSyncServiceCallback m_cCloudSyncServiceCallback = new CloudSyncServiceCallback();
    private WifiSyncService.WifiSyncServiceCallback m_cWifiSyncServiceCallback = new WifiSyncServiceCallbackImpl();
    private AndroidSyncService.AndroidSyncServiceCallback m_cAndroidSyncServiceCallback = new AndroidSyncServiceCallbackImpl();
    private PlanPlusSyncService.PlanPlusSyncServiceCallback m_cPlanPlusSyncServiceCallback = new PlanPlusSyncServiceCallback();
    /**
     * True from the moment sync() opens the progress dialog until onSyncComplete. While it is
     * true, a further sync() call cancels instead of starting, and isSyncInProgress reports a
     * sync.
     */
    private boolean m_bSyncing = false;
    private boolean m_bInTwoPartSync = false; // We have completed the first part of the 2 part sync
	/**
	 * Set by a cancel and cleared whenever a new sync starts; while set, OK on the progress dialog
	 * does not start sync(SYNC_DO_NOTHING) again.
	 */
	private boolean m_bCanceledSync = false;
	/**
	 * Type of the sync most recently started here (2 wireless, 8 cloud, 9 PlanPlus);
	 * onSyncProgressOK() uses it to decide what OK or Cancel stops.
	 * Set by each service's onSyncStart: 2 wireless, 3, 6 or 7 wifi, 4 android, 8 cloud, 9
	 * PlanPlus.
	 */
	private long 	m_lLastSyncType = 0;
    private int m_iSyncInfo= 0; // Store the most recent sync information...
    /**
     * Taken once the database has been reopened in sync() and released in onSyncComplete. A
     * partial wake lock keeps the CPU running the sync thread while the screen is off.
     */
    private PowerManager.WakeLock m_cWakeLock = null;
    /**
     * The dialog currently shown, or null. onCreateDialog and onPrepareDialog set it and its
     * dismiss listener clears it, so every use checks for null first.
     */
    private SyncProgressDialog m_cSyncProgressDialog = null;
    /**
     * Started by onSyncProgressOK after its other work. Every showMessage(String, ...) call
     * overwrites it, usually with null, so only the last message's intent survives.
     */
    private Intent m_cSyncProgressIntentLaunchOnOK = null;
    /**
     * Set by sync(): true for every flag except SYNC_IMPORT_ANDROID_CONTACTS. The sync thread
     * reads it to decide whether the contacts conduit runs.
     */
    private boolean m_bSyncContacts = false;
    /**
     * Category-to-color map taken before a sync and given to cleanCategories before and after it.
     * onClickSync drops it, and onSyncComplete nulls it once it has been used.
     */
    private Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoriesToColor = null;
    /**
     * 1 while contacts sync and 2 while the calendar syncs. The sync thread and setConduit set it,
     * and onUpdateSyncStatus reads it to pick the progress text.
     */
    private int m_iSyncingConduit = 0;

    // Used for auto sync on launch 
    private boolean m_bFinishedAutoSyncOnLaunch = false;

    private boolean m_bIsPCSync = false; // True if the sync is running from a "pc"
    /**
     * Registered for battery broadcasts in onResume and unregistered in onPause. isDevicePluggedIn
     * and sync() read its battery fields.
     */
    protected GenericBroadcastReceiver m_cGenericBroadcastReceiver = null;
    /**
     * Last text written to the progress dialog. It is saved with the instance state.
     */
    protected String m_sLastProgressMessage = null;
    /**
     * Set at the start of onSyncComplete. onNoPCSync shows its hint only once more than 10 s have
     * passed since then.
     */
    protected long m_lLastUsbSyncTime = 0;
    /**
     * Set by the import progress cancel button. The parse callback then returns false, which stops
     * parsing.
     */
    protected boolean m_bCancelImportVCal = false;
    /**
     * Holds the result of onImportVCalFromIntent. While it is true, the activity finishes once an
     * imported record has been opened or the user has answered the add prompt.
     */
    protected boolean m_bFinishAfterImport = false;
    /**
     * Id of the item whose context menu just opened. The next click with that id is swallowed
     * once, so releasing a long press does not also open the item.
     */
    protected long m_lSupressGridViewClickID = 0;

	/** The epoch milliseconds for the last start of sync PC flag. */
	protected long m_lLastSyncPCStartOfSync = 0;
    /**
     * Last percent that was logged by onUpdateSyncStatus. It lets logging happen only when the
     * tens digit changes.
     */
    private int m_iLastStatusPercent = 0;

    /**
     * Receives progress from the contact and calendar engines, which may call it from the sync
     * thread, and forwards everything through mMainHandler.
     */
    public class DejaLinkSyncCallback implements ContactsSync.SyncCallback
    {
		/**
		 * Maps the conduit letter to m_iSyncingConduit: 'A' gives 1 (contacts text) and 'D' gives
		 * 2 (calendar text); other letters leave the value unchanged.
		 */
		@Override
		public void setConduit(int iWhat)
		{
			switch(iWhat)
			{
				case 'A':
					m_iSyncingConduit = 1;
					break;
				case 'D':
					m_iSyncingConduit = 2;
					break;
			}
		}
		/**
		 * HandlerCallback passes "STAGE", arg1 and arg2 to onUpdateSyncStatus as status, position
		 * and maximum. The percent shown is therefore iLevel * 100 / iPercentComplete.
		 */
		@Override
		public void updateStatus(int iConduit, int iLevel, int iPercentComplete)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("STAGE", iConduit);
			Message message = Message.obtain(mMainHandler, MESSAGE_SYNCSTATUSUPDATE, iLevel, iPercentComplete);
			message.setData(bundle);
			mMainHandler.sendMessage(message);
		}
    }

    /**
     * Registered with WirelessSyncService in onResume. It hears when the service starts and ends a
     * sync.
     */
    public class WirelessSyncServiceCallback implements WirelessSyncService.WirelessSyncServiceCallback
    {
		/**
		 * The service calls this from its own context, so the result is moved to the UI thread
		 * before onWirelessSyncComplete touches any views.
		 */
		@Override
		public void onSyncComplete(final int iLoginResult)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					onWirelessSyncComplete(iLoginResult);
				}
			});
		}

		/**
		 * Records type 2, which onSyncProgressOK uses to know what to stop, shows the title-bar
		 * progress bar and attaches the wireless progress callback.
		 */
		@Override
		public void onSyncStart()
		{
			Log.d(TAG, "WirelessSyncServiceCallback.onSyncStart()");
			m_lLastSyncType = 2;
			setProgressVisible(true);
			WirelessSyncService.Instance.setPPPSyncCallback(m_cWirelessCallback);
		}

		@Override
		public void onCreate()
		{
		}
    }

    /**
     * Registered with CloudSyncService in onResume. It follows the same pattern as the wireless
     * callback, with type 8.
     */
    public class CloudSyncServiceCallback implements CloudSyncService.CloudSyncServiceCallback
    {
		/**
		 * The cloud result is handed to onCloudSyncComplete on the UI thread.
		 */
		@Override
		public void onSyncComplete(final int iLoginResult)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					onCloudSyncComplete(iLoginResult);
				}
			});
		}

		/**
		 * Records type 8 for onSyncProgressOK and getLastSyncTime's view of the last sync, then
		 * attaches m_cCloudCallback so stage texts reach the dialog.
		 */
		@Override
		public void onSyncStart()
		{
			Log.d(TAG, "CloudSyncServiceCallback.onSyncStart()");
			m_lLastSyncType = 8;
			setProgressVisible(true);
			CloudSyncService.Instance.setSyncCallback(m_cCloudCallback);
		}

		@Override
		public void onCreate()
		{
		}
    }

    /**
     * Registered with PlanPlusSyncService in onResume and uses type 9.
     */
    public class PlanPlusSyncServiceCallback implements PlanPlusSyncService.PlanPlusSyncServiceCallback
    {
		/**
		 * The result code goes to onPlanPlusSyncComplete on the UI thread.
		 */
		@Override
		public void onSyncComplete(final int iLoginResult)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					onPlanPlusSyncComplete(iLoginResult);
				}
			});
		}

		/**
		 * Records type 9 and attaches m_cPlanPlusCallback for stage texts and the final message.
		 */
		@Override
		public void onSyncStart()
		{
			Log.d(TAG, "PlanPlusSyncServiceCallback.onSyncStart()");
			m_lLastSyncType = 9;
			setProgressVisible(true);
			PlanPlusSyncService.Instance.setSyncCallback(m_cPlanPlusCallback);
		}

		@Override
		public void onCreate()
		{
		}
    }

    /**
     * Points App.sDejaLink at this instance on every start. isSyncInProgress and startWifiService
     * reach the activity through that static reference.
     */
    @Override
	public void onStart()
	{
		super.onStart();
		App.sDejaLink = this;
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

    /**
     * Undoes two of onResume's registrations: the battery receiver and the XMPP connect listener.
     * A failure, for example a receiver that was never registered, is only logged.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        
        try
        {
        	if (App.GetSdkVersion() >= 4) unregisterReceiver(m_cGenericBroadcastReceiver); 
        	XMPPClient.setOnXmppConnect(null);
       }
        catch (java.lang.Exception ex) 
		{
			Log.e(TAG, "onPause()", ex);
		}
    }

	private Thread m_threadSync = null;

	/**
	 * Stops the background threads before the activity goes away. The USB sync is asked to cancel
	 * and given 5 s to end, the alarm thread is given 5 s, and a thread still alive after that is
	 * stopped.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		try
		{
			Log.d(TAG, "onDestroy() START");
			
			if (m_threadSync != null)
			{
				if (mContactsSync != null) mContactsSync.cancel();
				try {m_threadSync.join(5000);} catch (InterruptedException ie) {}
				if (m_threadSync.isAlive()) 
					m_threadSync.stop();
				m_threadSync = null;
			}
			
			if (m_threadSetNextAlarm != null)
			{
				try {m_threadSetNextAlarm.join(5000);} catch (InterruptedException ie) {} 
				if (m_threadSetNextAlarm.isAlive()) 
					m_threadSetNextAlarm.stop();
				m_threadSetNextAlarm = null;
			}
		} catch (Exception ex) {}
		
		Log.d(TAG, "onDestroy() END");
	}

	//Icon Entries
	private class IconEntry
	{
		/**
		 * IconEntry.m_iID holds the ID_ value that onItemSelected switches on; m_sName is the
		 * label and m_iIconID the drawable shown in the grid cell.
		 */
		public int m_iID;
		public String m_sName;
		public int m_iIconID;

		public IconEntry(int iID, String sName, int iIconID)
		{
			m_iID = iID;
			m_sName = sName;
			m_iIconID = iIconID;
		}
    }

	/**
	 * Backing list of IconListAdapter. initializeIconEntries clears and refills it, and
	 * notifyDataSetChanged redraws the grid.
	 */
	private ArrayList<IconEntry> m_cIconEntries = new ArrayList<IconEntry>();
	private AbsListView m_cGridView = null;
	private IconListAdapter m_cGridData = new IconListAdapter();

	/**
	 * Handles an account-sync launch first and returns early. Otherwise it initializes the app,
	 * creates the sync engines, handles a freshly upgraded database, builds the view and may start
	 * the setup wizard. Everything runs inside one try, so a failure is only logged.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        if (App.DB == null)
			App.getStorageLocation(getContext()); //Needed so preferences can be checked
		
		m_iContextViewID = R.id.LinearLayoutTitle;
        
		super.onCreate(savedInstanceState);
		
		try
		{
			Log.logIntent(getIntent(), "DejaLink.onCreate()");
			Intent cIntent = getIntent();
			if (cIntent != null)
			{
		        // Extras of an account sync request. "startAndroidSync" 1 schedules a native sync,
		        // and "syncContacts" or "syncCalendar" above 0 set the flags saying which data
		        // comes from Android.
		        int iStartAndroidSync = cIntent.getIntExtra("startAndroidSync", 0);
		        int iSyncContacts = cIntent.getIntExtra("syncContacts", 0);
		        int iSyncCalendar = cIntent.getIntExtra("syncCalendar", 0);
		        
		        if (iStartAndroidSync == 1)
		        {
		        	//If it is an Account sync request make sure we initialize
		        	App.initialize(this);
		        	
		        	//Schedule the sync and finish the activity
		        	Log.d(TAG, "startAndroidSync = 1");
		        	
		        	if (iSyncContacts > 0) AndroidSyncService.setFlagContactsFromAndroid(true);
		        	if (iSyncCalendar > 0) AndroidSyncService.setFlagCalendarFromAndroid(true);
		        	
		        	// An interval of 1 ms makes the next native auto sync due at once.
		        	// scheduleNextAndroidAutoSync replaces any stored time outside now + 1 ms with
		        	// now + 1 ms.
		        	scheduleNextAndroidAutoSync(this, 1, "DejaLink.onCreate() startAndroidSync flag");
		        	
	    			// Finishing here skips the rest of onCreate, so no view is built for an
	    			// account sync launch.
	    			this.finish();
		        	return; //Don't run any more code
		        }
			}
			
			App.sDejaLink = this;
			
			// Recomputed on every create, so a launch without the extra turns auto sync and close
			// mode off.
			if (cIntent != null && cIntent.getBooleanExtra(EXTRA_AUTOSYNC_ON_LAUNCH, false))
				m_bAutoSyncOnLaunch = true;
			else
				m_bAutoSyncOnLaunch = false;
			
			App.initialize(this);
			
            // Both engines report to mMainHandler and share mSyncCallback, so progress from either
            // one lands in onUpdateSyncStatus.
            mContactsSync = ContactsSync.newInstance(getApplicationContext(), mMainHandler);
            mContactsSync.setSyncCallback(mSyncCallback);
            
            mCalendarSync = new CalendarSync(getApplicationContext(), mMainHandler);
            mCalendarSync.setSyncCallback(mSyncCallback);

			// Runs once after a database upgrade. Release notes appear outside auto sync and close
			// mode, when the old version is nonzero or one device check passes, and only if the
			// database was valid. Then the categories are cleaned, the upgrade flags reset and
			// logging enabled.
			if (App.openDatabase(this) && App.DB != null && App.DB.m_bUpdatedDb)
			{
				if (!isAutoSyncAndCloseMode() && (App.DB.m_lOldVersion != 0 || App.isBlackBerry(getContext())) && !ClSqlDatabase.wasDBInvalid(getContext()))
				{
					if (!App.isPlanPlus(getContext())) onReleaseNotes();
					App.DB.cleanCategories(true, null); //This must be done AFTER we call onReleaseNotes() because we might delete the category list which will confuse users
				}
				App.DB.m_bUpdatedDb = false;
				App.DB.m_bUpdatedDbSchema = false;
				Log.clear(true); //After an update clear the log of any existing entries
				App.enableLogging(true);
				// 1000 * 60 * 60 * 24 * 4 = 345,600,000 ms, which is four days. The int product
				// stays below 2^31 before it is added to the long time.
				App.setPrefLong("logEndTime", System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 4); //4 days
			}
			// Every start also runs the lighter cleanCategories(false, null), upgrade or not.
			if (App.DB != null) App.DB.cleanCategories(false, null);
			
		    anyCategoriesSyncToAccounts();
		    
            initializeView();
    		
			// The wizard starts only on a first run: no "firstSyncSetup" mark, no contact or
			// calendar rows, and a database that was not invalid.
			if (App.DB != null && App.isStorageAvailable()) 
			{
	            if (App.DB.getPrefLong("firstSyncSetup", 0) == 0 &&
	            	App.DB.getRecordCount("contacts") == 0 &&
	            	App.DB.getRecordCount("calendar") == 0 &&
	            	!ClSqlDatabase.wasDBInvalid(getContext()))
				{	
					onSetupWizard();
				}
			}
			else if (App.getPrefLong(getContext(), "firstSyncSetup") == 0 && !App.useLocalStorageForApp(getContext()) && !hasPermissionForDB())
			{
				// Without storage permission the database cannot be read yet, so the same
				// first-run check waits until the permission request calls back.
				requestPermissionForDB(new Runnable()
				{
					@Override
					public void run()
					{
			            if (App.DB != null && App.getPrefLong(getContext(), "firstSyncSetup") == 0 && App.DB.getRecordCount("contacts") == 0 && App.DB.getRecordCount("calendar") == 0)
			        		onSetupWizard();
					}
				});
			}
			
			// The receiver is created only on SDK 4 and later. Without it, isDevicePluggedIn
			// treats the device as plugged in.
			if (App.GetSdkVersion() >= 4) m_cGenericBroadcastReceiver = new GenericBroadcastReceiver(); 
			
			verifyNoCategoryColor();	
			
			// With this key mode, typing on the main screen starts a local search.
			setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
			
			// One-time instructions dialog on one device check when the sync type is USB (1). Its
			// OK button stores the flag that stops it from appearing again.
			if (App.isKindleFire() && App.getPrefLong("syncType", 8) == 1 && App.getPrefLong("kindleUsbInstructionsDisplayed", 0) == 0)
			{
				showDialog(DIALOG_KINDLE_FIRST_SYNC);  
			}
			// A VIEW intent that carries calendar data is imported after onCreate returns.
			checkForVCalFromIntent(getIntent());
		} 
	    catch (Exception ex) 
		{
			Log.e(TAG, "onCreate()", ex);
		}
		
		Log.d(TAG, "onCreate() END");
	}

	/**
	 * Only ACTION_VIEW intents are handled. onImportVCalFromIntent decides from the MIME type or
	 * file name whether the intent holds calendar data, and its result becomes
	 * m_bFinishAfterImport.
	 */
	protected void checkForVCalFromIntent(Intent cIntent)
	{
		if (cIntent == null) return;
		
		String sAction = null;
		if (cIntent != null) sAction = cIntent.getAction();
		
		//Support for .vcal files that are launched from our app
		if (sAction != null && sAction.equalsIgnoreCase(Intent.ACTION_VIEW))
		{
			// The import is posted so it runs after onCreate returns. It reads the cIntent passed
			// in.
			m_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					m_bFinishAfterImport = onImportVCalFromIntent(cIntent);
				}
			});
		}
	}

    /**
     * Builds the layout, title bar and icon grid and wires click, long-click and context-menu
     * handling. PlanPlus builds also wire their separate Sync and Settings buttons.
     */
    @Override
    protected void initializeView()
    {
    	super.initializeView();
        try
        {
	        // Window features must be requested before setContentView; Android throws if a feature
	        // is requested after the content is set.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        m_iContextMenuID = R.menu.dejalink;
	        
	        setContentView(R.layout.main_icon_list);
	        
	        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 32);
	        
	        //Needed to add this to enable the context menu caused by the GridView on a long click
	        registerForContextMenu(findViewById(R.id.RelativeLayoutRoot));

	        // The entries must exist before the adapter is attached below, because the grid reads
	        // them through getCount.
	        initializeIconEntries();
	        
	        AdapterView.OnItemClickListener  itemListener = new AdapterView.OnItemClickListener() 
	        {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					// A click whose id matches the item whose context menu just opened is the
					// release of that long press, so it is dropped.
					if (m_lSupressGridViewClickID != id)
					{
						IconEntry cIconEntry = (IconEntry)m_cGridData.getItem(position);
						onItemSelected(cIconEntry);
						m_cGridView.clearFocus();
					}
					else
					{
						m_lSupressGridViewClickID = 0; //Clear the value so ReadAndroid options can be shown later on
					}
				}
	        };

	        m_cGridView = (AbsListView)findViewById(R.id.GridViewIcons);
	        m_cGridView.setOnItemClickListener(itemListener);
	        // The layout may hold a GridView or a ListView, and both take the same adapter.
	        // setGridColumns, however, casts to GridView.
	        if (m_cGridView instanceof GridView) ((GridView)m_cGridView).setAdapter(m_cGridData);
	        else if (m_cGridView instanceof ListView) ((ListView)m_cGridView).setAdapter(m_cGridData);
	        // Only the Read Android icon gets a context menu. Every long press still records its
	        // id, so the click that follows is suppressed.
	        m_cGridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
	        {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
				{
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
					if (info.id == ID_READANDROID) 
					{
    					getMenuInflater().inflate(R.menu.iconentry_readandroid, menu);
					}
					
					//Don't let the click get through to the control when the long click is released
					m_lSupressGridViewClickID = info.id; 
				}
	        });
	        // Column count depends on orientation and screen size. onConfigurationChanged
	        // recomputes it after a rotation.
	        setGridColumns();
	        
	        // PlanPlus builds have their own Sync and Settings buttons. A long press on Sync first
	        // offers a full reread through onLongClickSyncPlanPlus.
	        if (App.isPlanPlus(getContext()))
	        {
	        	findViewById(R.id.linearLayoutButtonSync).setOnClickListener(new View.OnClickListener()
		        {
					@Override
					public void onClick(View v)
					{
						Log.d(TAG, "onClick() (PlanPlus) user clicked Sync button");
						onClickSync();
					}
		        });
	        	
	        	findViewById(R.id.linearLayoutButtonSettings).setOnClickListener(new View.OnClickListener()
		        {
					@Override
					public void onClick(View v)
					{
						onOptions(false);
					}
		        });
	        	
	        	findViewById(R.id.linearLayoutButtonSync).setOnLongClickListener(new View.OnLongClickListener()
	        	{
					@Override
					public boolean onLongClick(View v)
					{
						onLongClickSyncPlanPlus();
						return true;
					}
				});
	        }
        }
	    catch (Exception ex) 
		{
			Log.e(TAG, "initializeView()", ex);
		}
    }

	/**
	 * Decides whether a USB sync must start now, from the USB intent extra, the unmount deadline
	 * or the mount flags. If not, it refreshes the screen, alarms and device checks. It then
	 * registers the service callbacks, reattaches to any running service sync, schedules auto
	 * syncs, restores a PC sync dialog and starts the launch auto sync.
	 */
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
			// Extra set when the USB event receiver launched the activity.
			bSyncNow = cIntent.getBooleanExtra("UsbEventReceiver", false);
			Log.d("DejaLink", "syncNow = " + bSyncNow);
		}

		// Deadline written by onSyncProgressOK as now + 20 s. A resume before that deadline
		// requests a sync, and the setting is cleared so it fires only once.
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

		// The USB preferences are cached in fields here, so onClickSync and the sync thread use
		// the values read at resume.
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
				// PC-sync-on-mount is cancelled here and the button shows state SYNCINFO_INITIAL.
				// sStartPCSyncOnMount itself stays set.
				if(mPref_PcBuildNum < 3087)
					mAPref_SyncCountHH = AndroidOnlyPreferences.loadSyncCountHH(this);
				else if(mPref_Sync != -1)
					if(DejaLink.sStartPCSyncOnMount != false)
					{
						updateSyncTextButton(SYNCINFO_INITIAL);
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
			// asked for by the intent or the deadline setting, and sends it to sync(SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE).
			if(DejaLink.sStartHHSyncOnMount != false)
			{
				DejaLink.sStartHHSyncOnMount = false;
				sync(SYNC_HH_THEN_UNMOUNT);
			}
			else
			{
				DejaLink.sStartPCSyncOnMount = false;
				sync(SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE);
			}
		}
		else
		{
			Log.d("DejaLink", "Not syncing");
			// No sync to start: redraw the state, rebuild the icons and tell the grid its data
			// changed.
			iStateInfo = getStateInfo();
			mState = iStateInfo;
			showStateInfo(iStateInfo);
			initializeIconEntries();
			m_cGridData.notifyDataSetChanged();
			
			if(App.DB != null)
			{
				// These three read the database, so they run only while it is open.
				checkTimeZonePrompt(this);
				validateDeviceID(this, true);
				AlarmDatabase.logAlarm("DejaLink", "startSetNextAlarm(false) called since main screen being displayed");
				startSetNextAlarm(this, false);
			}
			
			// The SD card dialog appears only when the card is removed, no sync dialog is up, and
			// one device check does not exclude it.
			if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_REMOVED) &&
					m_cSyncProgressDialog == null && !App.isNook())
				showSDCardRequiredDialog();
		}

		// launchLastActivity returns false, so this activity is stored as "lastScreen" on every
		// resume.
		if(launchLastActivity() == false)
			App.setPrefStr("lastScreen", DejaLink.class.getName());

		//	Refresh the sync button when the USB API can't be used
		if((m_iSyncInfo == SYNCINFO_PC_TO_HH) && (!isUsbApiUsable(getContext())))
		{ 
			Log.d("DejaLink", "updateSyncTextButton() onResume()");
			updateSyncTextButton(m_iSyncInfo);
		}
		
		/////////////////////////////////////////////////////////////////////////
		//	Initialize the service callback(s)
		/////////////////////////////////////////////////////////////////////////
		Log.d("DejaLink", "Setting up service callbacks");
		
		// Static setters, so the most recently resumed instance receives the events of every
		// service.
		WirelessSyncService.setWirelessSyncServiceCallback(m_cWirelessSyncServiceCallback);
		CloudSyncService.setServiceCallback(m_cCloudSyncServiceCallback);
		WifiSyncService.setWifiSyncServiceCallback(m_cWifiSyncServiceCallback);
		AndroidSyncService.setAndroidSyncServiceCallback(m_cAndroidSyncServiceCallback);
		PlanPlusSyncService.setServiceCallback(m_cPlanPlusSyncServiceCallback);
		
		//	NOTE: These have static variables for Service instances that may be running in
		//	the background
		if(WirelessSyncService.Instance != null)
		{
			// syncXxx(false) attaches the progress callback and shows the title-bar bar without
			// opening the progress dialog.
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
		
		// Each scheduler reads its own interval preference and does nothing when that interval is
		// 0. startWifiService acts only for sync types 3, 6 and 7.
		DejaLink.scheduleNextAutoSync(DejaLink.this);
		startWifiService(this);
		
		DejaLink.scheduleNextAndroidAutoSync(this, "onResume() automatic");
		
    	Log.d("DejaLink", "PC Mode: " + isPCMode(getContext()));
		
		// The stored "manualSync" preference wins; the current value only serves as its default. A
		// preference of 1 turns manual mode on.
		m_bManualSyncMode = (App.getPrefLong("manualSync", m_bManualSyncMode == false ? 0 : 1) == 1);
		
		if(App.GetSdkVersion() >= 4)
		{
		    // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
		    // battery state to the receiver's fields at once.
		    IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			registerReceiverX(m_cGenericBroadcastReceiver, filter, 2);
		}
		
		//	Restore the progress dialog of a PC sync that is still flagged as running
		if((App.DB == null)  && (m_cSyncProgressDialog == null) && 
				(App.getLocalSetting(getContext(), "sync", 0L) == 1))
		{
			// Without a database, a local "sync" value of 1 restores a PC sync of type 1. The
			// dialog is shown again only if the database was neither invalid nor missing.
			m_bSyncing = true;
			m_bIsPCSync = true;
			m_lLastSyncType = 1;
			if((ClSqlDatabase.wasDBInvalid(getContext()) == false) && 
					(ClSqlDatabase.wasDBMissing(getContext()) == false))					
			{
				showProgressDialog();
				m_cSyncProgressDialog.setButton(false);
				Log.d("DejaLink", "updateSyncTextButton() onResume() (2)");
				updateSyncTextButton(SYNCINFO_PC_TO_HH);
			}
		}
		else if((App.DB != null) && (App.getLocalSetting(getContext(), "sync", 0L) == 1))
			App.setLocalSetting(getContext(), "sync", 0L);
			
		updateLastSyncTimeDisplay();
		
		//	Warn once when the app is installed to the SD card
	    if(App.isInstalledToSdcard(getContext()))
    	{
	    	long lSdcardWarning = App.getPrefLong("sdcardInstallWarning", 0);
	    	if(lSdcardWarning == 0)
	    	{
				showGenericUrlMessage(getContext().getString(R.string.sdcard_install_warning), 
						null, null, null);	
		    	App.setPrefLong("sdcardInstallWarning", 1);
	    	}
    	}
	    
		// Posted with a 100 ms delay instead of called directly, so onResume finishes first.
		// HandlerCallback ignores the message if a USB sync is already running.
		if((isAutoSyncAndCloseMode() != false) && (m_bFinishedAutoSyncOnLaunch == false))
		{
			Log.d("DejaLink", "Launching autosync from onCreate()");
			Message cMsgMonkey;
			cMsgMonkey = Message.obtain(mMainHandler, MESSAGE_STARTSYNC);
			mMainHandler.sendMessageDelayed(cMsgMonkey, 100);
		}
		
		/////////////////////////////////////////////////////////////////////////
		//	Refresh the last sync time display once XMPP connects
		/////////////////////////////////////////////////////////////////////////
		XMPPClient.setOnXmppConnect(new XMPPClient.OnXmppConnect() {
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
	 * Returns DISPLAY_STATE_NORMAL when storage is available. Otherwise it returns DISPLAY_STATE_USB_NO_EXTERNAL_VOLUME if the card is removed and
	 * DISPLAY_STATE_USB_NOT_MOUNTED for any other state.
	 */
	public int getStateInfo()
	{
		int iStateInfo = 0;
		String cState = Environment.getExternalStorageState();

		if(App.isStorageAvailable() == false)
		{
			if(cState.contentEquals(Environment.MEDIA_REMOVED))
				iStateInfo = DISPLAY_STATE_USB_NO_EXTERNAL_VOLUME;
			else
				iStateInfo = DISPLAY_STATE_USB_NOT_MOUNTED;
		}
		else
			iStateInfo = DISPLAY_STATE_NORMAL;

		return(iStateInfo);
	}
	/**
	 * Inflates the same menu resource that the context menu uses (m_iContextMenuID).
	 */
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

		// Menu actions need the database storage, so they are refused in any state other than DISPLAY_STATE_NORMAL.
		if(iStateInfo != DISPLAY_STATE_NORMAL)
		{
			Toast.makeText(this, R.string.msg_db_not_mounted, Toast.LENGTH_LONG).show();
			showStateInfo(iStateInfo);
			return(false);
		}
		else
			return onMenuItem(cItem.getItemId());
	}
	/**
	 * The base class handles the shared items first. Only the reread-all item is added here, and
	 * the base result is returned either way.
	 */
	@Override protected boolean onMenuItem(int iMenuID)
    {
        boolean bResult = super.onMenuItem(iMenuID);
        
        if(iMenuID == R.id.item_reread_all)
        	onReadAndroid(true);

		return(bResult);
    }

	/**
	 * Dispatches a grid icon to its screen or action. Items other than Exit, Release Notes and
	 * Shortcuts first need storage permission when the database lives outside local storage.
	 */
	private void onItemSelected(IconEntry cIconEntry)
	{
		Log.d("DejaLink", "onItemSelected()");

		//	Obtain storage permission before trying to access the database
		if((cIconEntry.m_iID != ID_EXIT) &&
			(cIconEntry.m_iID != ID_RELEASENOTES) &&
			(cIconEntry.m_iID != ID_SHORTCUTS) &&
			(App.useLocalStorageForApp(getContext()) == false))
		{
			Log.d("DejaLink", "App.useLocalStorageForApp() false");
			Log.d("DejaLink", "App.usingAppSpecificSDCardLocation() " + App.usingAppSpecificSDCardLocation());
			Log.d("DejaLink", "App.getStorageLocation() " + App.getStorageLocation(getContext()));
			if(hasPermissionForDB() == false)
			{
				Log.d("DejaLink", "hasPermissionForDB() false");
				
				// The same selection is replayed from the permission callback, so the user does
				// not have to tap again.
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
		case ID_TASKS:
			onTasks();
			break;
		case ID_CONTACTS:
			onContacts();
			break;
		case ID_CALENDAR:
			onEvents();
			break;
		case ID_OPTIONS:
			onOptions(false);
			break;
		case ID_CATEGORIES:
			onCategories();
			break;
		case ID_ALARMS:
			onAlarms();
			break;
		// These four share onOpenApp, which picks the list activity from the id.
		case ID_NOTES:
		case ID_EXPENSES: 
		case ID_TODAYVIEW:
		case ID_HISTORY:
			onOpenApp(cIconEntry.m_iID);
			break;
		case ID_RELEASENOTES:
			onReleaseNotes();
			break;
		case ID_READANDROID:
			onReadAndroid(false);
			break;
		case ID_EXIT:
			onExit();
			break;
		case ID_SHORTCUTS:
			onShortcuts();
			break;
		case ID_TEMPLATES:
			onTemplates();
			break;
		case ID_EMAIL:
			onEmail();
			break;
		case ID_PLANNING:
			onPlanning();
			break;
		case ID_PRIVACY:
			onPrivacy();
			break;
		case ID_SYNC:
			Log.d("DejaLink", "onItemSelected() user selected ID_SYNC option from list view");
			// Marks the sync as started from the grid. The USB sync thread passes m_bIsPCSync to
			// the conduits and clears it when it finishes.
			m_bIsPCSync = true;
			onClickSync();
			break;
		case ID_WIZARD:
			onSetupWizard();
			break;
		}
	}

	/**
	 * Entry point for every manual or automatic sync. It first obtains native sync permissions,
	 * then follows "syncType": 2 wireless, 8 cloud (the default), 9 PlanPlus, 3, 6 and 7 through
	 * syncWifi after their own checks, and any other value the USB sync.
	 */
	public void onClickSync()
	{
		ArrayList<String> listPermissions = getPermissionsForNativeSync();
		
		// Missing contact or calendar permissions are requested first, and this method runs again
		// from the callback.
		if(listPermissions.size() > 0)
		{
			Log.d("DejaLink", "onClickSync() Requesting permissions");

			requestPermission(listPermissions, new Runnable() {
				public void run() {
					onClickSync();	//	Recursive
				}
			});
			
			return;
		}
		
		long lSyncType;
		
		if(App.DB != null)
			App.DB.checkCommitPrefs(true);

		// Without a database, the type of the previous sync is reused.
		if(App.DB != null)
			lSyncType = App.getPrefLong("syncType", 8);
		else
			lSyncType = m_lLastSyncType;

		TasksListActivity.autoRolloverTasks(getContext());
		
		Log.d("DejaLink", "onClickSync() (lSyncType = " + lSyncType + ")");

		// A running native Android sync blocks every sync type, and the user is told to try later.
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
			// Counts the handheld sync and saves the current mount state.
			// PostSync_CheckAutoSyncFlags compares that saved state later to restore it.
			AndroidOnlyPreferences.incrementSyncCountHH(this);
			long lMounted = AndroidOnlyPreferences.getMountedState();
			AndroidOnlyPreferences.saveMountedState(this, lMounted);
			//	Invalidate the category/color cache
			m_hashCategoriesToColor = null;
			
			if(sIsSyncEnabled_MonkeyTesting != false)
			{
				// Mount state 2 is the unmounted case. On an MSM sync the flag is set before
				// mounting, so the next onResume sees it and runs sync(SYNC_HH_THEN_UNMOUNT).
				if(lMounted == 2)
				{
					// On these two device checks no mount is attempted; the user is told storage
					// is not available.
					if(App.isDroidX() || App.isDroid2())
					{
						toastMessage(getString(R.string.sync_error_sdcard_not_available));
					}
					else if(isMSMSync() != false)
					{
						Log.d("DejaLink", "Device is unmounted, mounting for sync");

						// The flag is set before the mount request, so the resume that follows the
						// mount change starts sync(SYNC_HH_THEN_UNMOUNT).
						sStartHHSyncOnMount = true;
						DejaLink.mount_Unmount_USB(this);
					}
				}
				else
				{
					Log.d("DejaLink", "Device is mounted, running sync then unmounting so PC can sync");
					
					// Old PC builds always run the handheld phase. Newer builds skip it when
					// "syncDirection" is 1 and go straight to the post-sync step, which closes the
					// database and prepares storage for the PC.
					if(mPref_PcBuildNum < 3087)
					{
						Log.d("DejaLink", "Syncing due to sync button being clicked(2)");
						sync(SYNC_HH_THEN_UNMOUNT);
					}
					else if(mPref_SyncDirection != 1)
					{
						Log.d("DejaLink", "Syncing due to sync button being clicked");
						sync(SYNC_HH_THEN_UNMOUNT);
					}
					else
					{
						Log.d("DejaLink", "Skipping SYNC_HH_THEN_UNMOUNT phase");
				    	sPostAutoSyncFlag = SYNC_HH_THEN_UNMOUNT;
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
	/**
	 * Shows the text for a display state in the progress dialog. Empty text shows nothing, and on
	 * two device checks in PC mode a help dialog replaces the progress dialog.
	 */
	public void showStateInfo(int iStateInfo)
	{
		String cMessage;

		try
		{
			if(App.DB != null)
				App.DB.getPrefLong("pcSyncCounter", 0);

			if(iStateInfo == DISPLAY_STATE_NORMAL)
			{
				ClSqlDatabase cDatabase = App.DB;
				cMessage = "";
			}
			else if(iStateInfo == DISPLAY_STATE_CONNECT_USB_CABLE_TO_SYNC)
			{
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
			// When an exception occurs, its own message is shown instead.
			cMessage = "" + e.getLocalizedMessage();
		}

		// showMessage writes only into an open progress dialog, so outside a sync these states
		// show nothing.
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
	/**
	 * Every text variant ends here. It stores the launch-on-OK intent even when no dialog exists,
	 * then writes the trimmed text. cMessage must not be null, because it is trimmed before any
	 * check.
	 */
	public void showMessage(String cMessage, boolean bAppendToFile, Intent cIntentLaunchOnOK)
	{
		String cMessageTrimmed;
		
		m_cSyncProgressIntentLaunchOnOK = cIntentLaunchOnOK;
		
		cMessageTrimmed = cMessage.trim();

		//	The progress dialog may not be shown
		if(m_cSyncProgressDialog != null)
			if(cMessageTrimmed != null)
				if(cMessageTrimmed.equals("") == false)
				{
					m_sLastProgressMessage = cMessageTrimmed;
					m_cSyncProgressDialog.updateStatus(cMessageTrimmed);
					// bAppendToFile only decides whether the text is also logged; the dialog is
					// updated either way.
					if(bAppendToFile != false)
						Log.d("DejaLink", "showMessage(\"" + cMessageTrimmed + "\")");
				}
	}
	/**
	 * Resource-id variant. Id 0 is ignored, and m_cSyncProgressIntentLaunchOnOK is left untouched.
	 */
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
	/**
	 * A null context or null message shows nothing.
	 */
	public static void toastMessage(Context context, String cMessage)
	{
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

	/**
	 * Perform some checks based on the outcome of the auto sync we just did.
	 */
    public void PostSync_CheckAutoSyncFlags()
    {
    	// Read once before the switch. Only SYNC_HH_THEN_UNMOUNT and
    	// SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE use it.
    	boolean bDevicePluggedIn = isUsbConnected(this);
    	Log.d("DejaLink", "PostSync_CheckAutoSyncFlags() - flag = " + sPostAutoSyncFlag + ", usbConnected = " + bDevicePluggedIn);
    	
		// Only flags SYNC_BOTH_SIDES, SYNC_HH_THEN_UNMOUNT and SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE act. Any other flag is simply reset below.
		switch(sPostAutoSyncFlag)
		{
    		case SYNC_BOTH_SIDES:
    		{
    			// Marks the PC half as pending. The local copy is what onResume reads to restore
    			// the PC sync dialog while the database is closed.
    			App.setPrefLong("sync", 1);
    			App.setLocalSetting(getContext(), "sync", 1);
    			App.setLocalSetting(getContext(), "sync", 1);
    		}
    		break;
    		
    		case SYNC_HH_THEN_UNMOUNT:
    		{
        		Log.d("DejaLink", "Setting sync flag for PC");
    			
    			App.setPrefLong("sync", 1);
    			App.setLocalSetting(getContext(), "sync", 1);
    			
    	        // Preferences are committed before the database is closed below.
    	        if (App.DB != null)
    	        {
    				App.DB.checkCommitPrefs(true);
    	        }
    	        
				// Plugged in: the database is closed so the PC can take the file. The PC is then
				// signalled through the WPD handshake file and, in mass-storage mode, storage is
				// handed over.
				if (bDevicePluggedIn)
				{
					Log.d("DejaLink", "Closing database");
					
					App.closeDatabase();

					if (isWPDSync() || isWPDSupported())
					{
						wpdSyncWaitForPC();
					}
					
					if (isMSMSync())
					{
						Log.d("DejaLink", "Mounting USB storage");
						mount_Unmount_USB(this);
					}

					// Records that the local database is no longer available on this side.
					mState = DISPLAY_STATE_USB_NOT_MOUNTED;
					showStateInfo(DISPLAY_STATE_USB_NOT_MOUNTED);
				}
				else
				{
    				// When unplugged and the USB API is not usable, the state is the same as the
    				// plugged-in case, DISPLAY_STATE_USB_NOT_MOUNTED. Otherwise it is DISPLAY_STATE_CONNECT_USB_CABLE_TO_SYNC, except on isGalaxyS2, where the
    				// progress dialog is dismissed and DIALOG_GALAXYS2_INSTRUCTIONS is shown instead.
    				if (isUsbApiUsable(getContext()) == false)
					{
						mState = DISPLAY_STATE_USB_NOT_MOUNTED;
						showStateInfo(DISPLAY_STATE_USB_NOT_MOUNTED);

						if (isWPDSync() || isWPDSupported())
						{
							wpdSyncWaitForPC();
						}
					}
    				else
    				{
		    			if (App.isGalaxyS2())
		    			{
		    				//Do not start the sync, instead prompt the user
		    		        if (m_cSyncProgressDialog != null)
		    		        {
		    		            m_cSyncProgressDialog.dismiss();
		    		            m_cSyncProgressDialog = null;
		    		        }

		    		        showDialog(DIALOG_GALAXYS2_INSTRUCTIONS);
		    			}
		    			else
		    			{
							mState = DISPLAY_STATE_CONNECT_USB_CABLE_TO_SYNC;
							showStateInfo(DISPLAY_STATE_CONNECT_USB_CABLE_TO_SYNC);
		    			}
    				}
				}
			}
			break;
			
			case SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE:
			{
				// Only when plugged in. The PC flag is cleared, and when the mount state is 2 now
				// but was 1 when the sync began, mount_Unmount_USB is called to return to the
				// saved state.
				if (bDevicePluggedIn == true)
				{
					long lMountedState = AndroidOnlyPreferences.getMountedState();
					long lMountedStateOrig = AndroidOnlyPreferences.loadMountedState(this);
					
					App.setPrefLong("sync", 0);
					App.setLocalSetting(getContext(), "sync", 0);

			        if (App.DB != null)
			        {
						App.DB.checkCommitPrefs(true);
			        }
					
					if (lMountedState != lMountedStateOrig)
					{
						if (lMountedState == 2 && lMountedStateOrig == 1)
						{
			        		Log.d("DejaLink", "Restoring to original mount state");
							App.closeDatabase();

							if (isMSMSync())
							{
								mount_Unmount_USB(this);//Unmount the USB (restores to original state)
							}
						}
					}
				}
			}
			break;

			default:
			{
			}
			break;
		}
		
		// Reset in every case, so a later completion does not repeat this action.
		sPostAutoSyncFlag = SYNC_DO_NOTHING;
    }

    /**
	 * Start the sync process if the database exists, or cancel the sync that is running.
	 * 
	 * @param autoSyncFlag the auto sync flag
	 */
    private void sync(final int autoSyncFlag)
    {
    	// Alarms are cancelled while the data may change. onSyncComplete sets up the next one 30 s
    	// after the sync ends.
    	AlarmDatabase.cancelAlarms(getContext());
    	
    	// Only flags SYNC_DEVICE_NO_USB and SYNC_READ_ANDROID_DATA are refused with a dialog while the native sync runs. Other flags are
    	// checked again after the database has been opened and are then dropped with only a log
    	// line.
    	if (autoSyncFlag == SYNC_DEVICE_NO_USB || autoSyncFlag == SYNC_READ_ANDROID_DATA)
    	{
	    	if (AndroidSyncService.Instance != null && AndroidSyncService.Instance.isSyncing())
	    	{
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle(R.string.app_name);
                alert.setMessage(R.string.native_sync_running_try_later);
                alert.setPositiveButton(R.string.ok, null);
                alert.show();
                Log.d("DejaLink", "sync() - Skipping sync since native sync is running");
            	
	    		return;
	    	}
    	}
    	
    	// Set before the m_bSyncing test, so a cancel through this method also records type 1 and
    	// the flag.
    	m_lLastSyncType = 1;//Always sync both sides
    	sPostAutoSyncFlag = autoSyncFlag;
        // Each call clears an earlier cancel, even a call that is itself a cancel; the final else
        // sets it again.
        m_bCanceledSync = false;

        // When a sync is already running, this same call cancels it instead; see the final else.
        if (m_bSyncing == false)
		{
			boolean bDevicePluggedIn = isDevicePluggedIn();

			// In manual MTP mode the USB cable is not required. The only refusal is a SYNC_HH_THEN_UNMOUNT sync
			// while power is plugged and the power state is known.
			if (m_bManualSyncMode == true && isMTP())
			{
				if (m_cGenericBroadcastReceiver != null && m_cGenericBroadcastReceiver.BATTERY_PLUGGED != 0 && m_cGenericBroadcastReceiver.m_bPowerInitialized == true && autoSyncFlag == SYNC_HH_THEN_UNMOUNT)
				{
					Log.d("DejaLink", "Device is plugged in, must be disconnected to start sync in manual mode MTP");
					toastMessage(getString(R.string.msg_disconnect_usb));
					
					return;
				}
			}
			else
			{
				// Outside manual MTP mode, every flag except SYNC_DEVICE_NO_USB and SYNC_READ_ANDROID_DATA needs the device plugged in.
				if (autoSyncFlag != SYNC_DEVICE_NO_USB && autoSyncFlag != SYNC_READ_ANDROID_DATA && !bDevicePluggedIn)
				{
					if (bDevicePluggedIn == false)
					{
						Log.d("DejaLink", "Device not plugged in, aborting sync");
					}

					toastMessage(getString(R.string.msg_connect_usb));
		            
		            return;
				}
			}
			
			Log.d("DejaLink", "Device Plugged In: " + bDevicePluggedIn);
		      
            switch(autoSyncFlag)
            {
            	case SYNC_DO_NOTHING:Log.d("DejaLink", "sync(SYNC_DO_NOTHING)");break;
            	case SYNC_BOTH_SIDES:Log.d("DejaLink", "sync(SYNC_BOTH_SIDES)");break;
            	case SYNC_HH_THEN_UNMOUNT:Log.d("DejaLink", "sync(SYNC_HH_THEN_UNMOUNT)");break;
            	case SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE:Log.d("DejaLink", "sync(SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE)");break;
            	case SYNC_IMPORT_ANDROID_CONTACTS:Log.d("DejaLink", "sync(SYNC_IMPORT_ANDROID_CONTACTS)");break;
            	case SYNC_HH_ONLY:Log.d("DejaLink", "sync(SYNC_HH_ONLY)");break;
            	case SYNC_PC_ONLY:Log.d("DejaLink", "sync(SYNC_PC_ONLY)");break;
            	case SYNC_DEVICE_NO_USB:Log.d("DejaLink", "sync(SYNC_DEVICE_NO_USB)");break;
            	case SYNC_READ_ANDROID_DATA:Log.d("DejaLink", "sync(SYNC_READ_ANDROID_DATA)");break;
    			default: Log.d("DejaLink", "sync(" + autoSyncFlag + ")");break;
            }
            
            // SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE gets its own "_postsyncbackup.db" copy before opening, and the regular backup
            // below is skipped for it.
            if (autoSyncFlag == SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE)
            {
            	App.backupDatabase(getContext(), App.getBaseDatabaseNameNoExtension(getContext()) + "_postsyncbackup.db");
            }
            
        	// All remaining work needs the database. If it cannot open, only a missing or
        	// unmounted card is reported.
        	if (App.openDatabase(this))
        	{
        		// Forces a fresh check; isWPDSupported(true) also refreshes the cached
        		// mass-storage mode through isMSMSync(true).
        		isWPDSupported(true);

    			m_bSyncContacts = false;
				// Every flag except SYNC_IMPORT_ANDROID_CONTACTS runs the contacts conduit. SYNC_IMPORT_ANDROID_CONTACTS imports contacts
				// separately in the thread.
				if (autoSyncFlag != SYNC_IMPORT_ANDROID_CONTACTS)
	        	{
					m_bSyncContacts = true;
	        	}

				mConduitsStr = App.getPrefStr("conduits", "ADTM");
				mPurgeStr = App.getPrefStr("purge", "");
				
				long lErrorCheckFailed = 0;

				// Stall check for the two flags that start a full USB round. An unchanged
				// "lastSync_PcTime" since the last attempt adds one failure, and three stop the
				// sync with the help dialog. The stored count is then set to 1, so two more stalls
				// show the dialog again.
				if (autoSyncFlag == SYNC_HH_THEN_UNMOUNT || autoSyncFlag == SYNC_BOTH_SIDES)
				{
					long lLastSyncPcTime = App.DB.getPrefLong("lastSync_PcTime", 0);
					m_lLastSyncPCStartOfSync = lLastSyncPcTime;
					long lErrorCheckLastPcSync = App.DB.getPrefLong("errorCheckLastPCSync", 0);
					lErrorCheckFailed = App.DB.getPrefLong("errorCheckFailed", 0);
					
					// The log is cleared only when no failures are counted, so the logs of stalled
					// attempts are kept.
					if (lErrorCheckFailed == 0)
					{
						if (autoSyncFlag == SYNC_HH_THEN_UNMOUNT || autoSyncFlag == SYNC_BOTH_SIDES)
						{
							Log.clear();
							Log.d("DejaLink", "Cleared log for start of sync");
						}
					}
					
					if (lLastSyncPcTime == lErrorCheckLastPcSync)
					{
						lErrorCheckFailed++;
					}
					else
					{
						// The PC time moved, meaning a PC sync happened in between, so the count
						// restarts at 0.
						App.DB.setPrefLong("errorCheckLastPCSync", lLastSyncPcTime);
						App.DB.setPrefLong("errorCheckFailed", 0);
						lErrorCheckFailed = 0;
					}

					if (lErrorCheckFailed >= 3 && autoSyncFlag != SYNC_IMPORT_ANDROID_CONTACTS)
					{
						App.DB.setPrefLong("errorCheckFailed", 1);
						App.setPrefLong("showManualSyncOption", 1);

						showDialog(DIALOG_FAILEDSYNCHELP);
						
						return;
					}
					
					App.DB.updateAttachmentChangesInTable();
				}
				
				if (sUseBuiltInCalendar == true)
				{
					if (App.DB != null)
					{
						mConduitsStr = App.getPrefStr("conduits", "ADTM");
						mPurgeStr = App.getPrefStr("purge", "");
						
						
						//Check for/update the default calendar id
						mDefaultCalendarId = App.getPrefLong("calendarId", 0);
						// 0 means the id is not cached. A lookup result of 0 or below is stored as
						// well: a negative id is not looked up again, and the calendar conduit
						// then stays off because it needs an id above 0.
						if (mDefaultCalendarId == 0)
						{
							mDefaultCalendarId = CalendarSync.getDefaultCalendarId(this);
							App.setPrefLong("calendarId", mDefaultCalendarId);
							
							if (mDefaultCalendarId <= 0)
							{
							    Log.d("DejaLink", "WARNING!! Failed to obtain default calendar id");
							}
						}
					}
					
					if (mDefaultCalendarId == 0)
					{
						mDefaultCalendarId = 0;
					}
				}
    	        
    	        boolean bContinue = true;
    	        
    	        try
    	        {
    		        // Unlike the check at the top of the method, this one refuses silently and
    		        // only logs.
    		        if (AndroidSyncService.Instance != null && AndroidSyncService.Instance.isSyncing() == true)
    		        {
    		        	bContinue = false;
    	                Log.d("DejaLink", "sync() - Ignoring sync command, as native sync is currently running in background");
    		        }
    	        }
    	        catch(Exception ex)
    	        {
		            Log.e("DejaLink", "sync() - Exception checking AndroidSyncService", ex);
    	        }
    	        
    	        if (bContinue)
    	        {
	        		// The external storage state, used below to choose the error message.
	        		String powerLevel = Environment.getExternalStorageState();
	
	        		if (App.isStorageAvailable())
	        		{
	                	Log.d("DejaLink", "Setting m_bSyncing to true");
	        			
	        			// Set before the dialog opens, so onPrepareDialog and a second tap see a
	        			// running sync.
	        			m_bSyncing = true;
	        			showProgressDialog();
						
                        // The database is closed, backed up and reopened with the same encryption
                        // password. The PC-changes flag already has its own backup from before the
                        // first open.
                        String strPassword = App.DB.m_sEncryptionPassword;
	                    App.closeDatabase();
	
	                    if (autoSyncFlag != SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE)
	                    {
	                    	App.backupDatabase(getContext());
	                    }

	                    App.openDatabase(getApplicationContext(), strPassword);
	                    
	                    if (App.DB != null)
	                    {
	                        m_lLastDbOpenedTime = App.DB.m_lDbOpenedTime;
	
	                        // Acquired only when none is held yet, and released in onSyncComplete.
	                        if (m_cWakeLock == null)
	                        {
	                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	                            m_cWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CL Tag");
	                            m_cWakeLock.acquire();
	                        }
	                    }
	                    else
	                    {
	                        Log.d("DejaLink", "Db not open, aborting sync()");
	                        m_bSyncing = false;
	                        
	                        if (m_cSyncProgressDialog != null)
	                        {
	                            m_cSyncProgressDialog.dismiss();
	                            m_cSyncProgressDialog = null;
	                        }
	                        
	                        return;
	                    }
	
                        boolean bUpdateStatusButton = true;

                        //HH only and non USB syncs leave the status button as it is
                        if (autoSyncFlag == SYNC_HH_ONLY || autoSyncFlag == SYNC_DEVICE_NO_USB || autoSyncFlag == SYNC_READ_ANDROID_DATA)
                        {
	                        bUpdateStatusButton = false;
                        }

                        if (bUpdateStatusButton == true)
                        {
                            updateSyncTextButton(SYNCINFO_HH_TO_PC);
                        }
	                    
	                    m_bInTwoPartSync = true;
						showMessage(getString(R.string.dejalink_synchronizing));
	
	                    // Taken before the thread changes any categories. cleanCategories receives
	                    // it during and after the sync.
	                    if (m_hashCategoriesToColor == null)
	                    {
	                        m_hashCategoriesToColor = App.DB.getCategoryListMap(0, true, true);
	                    }
	                    
	                	App.setPrefStr("syncSourcePackage", getPackageName());
	                	
	                	// Stores the count computed above; it is 0 when the check was skipped or
	                	// reset.
	                	App.DB.setPrefLong("errorCheckFailed", lErrorCheckFailed);
	                	
	                	// A "sync" value of -1 is cleared to 0 in the database and the local
	                	// setting, and committed before the sync.
	                	if (App.DB.getPrefLong("sync", 0) == -1)
	                	{
	                		Log.d("DejaLink", "Clearing sync flag");
	                		
		                	App.DB.setPrefLong("sync", 0);
		                	App.setLocalSetting(getContext(), "sync", 0);
	                		App.DB.checkCommitPrefs(true);
	                	}
	                	
	                	// The mount flags are consumed here, so a later onResume does not start
	                	// this sync again.
	                	sStartHHSyncOnMount = false;
	                	sStartPCSyncOnMount = false;

                    	AlarmDatabase.cancelAlarms(getContext());
                    	
                    	// Runs the conduits off the main thread. It reads and writes several
                    	// fields of this activity and reports back through MESSAGE_SYNCCOMPLETE.
                    	m_threadSync = new Thread()
                    	{
                    		@Override
                    		public void run()
                    		{
                    			Log.d("DejaLink", "sync() thread start");
                    			Log.d("DejaLink", "autoSyncFlag: " + autoSyncFlag);
                    			
                    			//Sync mode passed to the contacts and calendar sync, 1 defers to the Android sync service
                    			long lHowToSync = -1;
                    			
                    			// On an emulator every flag except SYNC_IMPORT_ANDROID_CONTACTS and SYNC_HH_ONLY syncs directly with 0,
                    			// whatever the device mapping below would pick.
                    			if (DejaLink.isEmulator())
                    			{
                    				Log.clear();
                    				
                    				if (autoSyncFlag != SYNC_IMPORT_ANDROID_CONTACTS && autoSyncFlag != SYNC_HH_ONLY)
                    				{
                    					lHowToSync = 0;
                    				}
                    			}
                    			else
                    			{
                    				// HowToSync mapping on a device: flags SYNC_BOTH_SIDES, SYNC_DEVICE_NO_USB and SYNC_READ_ANDROID_DATA give 0. Flag
                    				// SYNC_HH_THEN_UNMOUNT gives 0 only when mPref_Sync is 1 or the PC build is below
                    				// 3087, and -1 otherwise. Flags SYNC_IMPORT_ANDROID_CONTACTS and SYNC_HH_ONLY stay at -1. Every
                    				// other flag, such as 0, 4 or 7, gives 1 and defers to the
                    				// Android sync service.
                    				switch(autoSyncFlag)
                    				{
                    					case SYNC_BOTH_SIDES:
                    						lHowToSync = 0;
                    						break;
                    					case SYNC_HH_THEN_UNMOUNT:
                    						if (DejaLink.this.mPref_Sync == 1 || DejaLink.this.mPref_PcBuildNum < 3087)
                    						{
                    							lHowToSync = 0;
                    						}
                    						break;
                    					case SYNC_IMPORT_ANDROID_CONTACTS:
                    					case SYNC_HH_ONLY:
                    						break;
                    					case SYNC_DEVICE_NO_USB:
                    					case SYNC_READ_ANDROID_DATA:
                    						lHowToSync = 0;
                    						break;
                    					default:
                    						lHowToSync = 1;
                    						break;
                    				}
                    			}
                    			
                    			// Contacts to PC defaults to on and calendar to PC defaults to
                    			// off, as in the setup dialog.
                    			boolean bSyncCategoriesToAccounts = App.getPrefLong("syncCategoriesToAccounts", 0) == 1;
                    			boolean bSyncContactsToPC = App.getPrefLong(DejaLink.this.getContext(), "syncAndroidContactsToPC", 1) == 1;
                    			boolean bSyncCalendarToPC = App.getPrefLong(DejaLink.this.getContext(), "syncAndroidCalendarToPC", 0) == 1;
                    			
                    			// Before a sync that brings in PC data, categories are normalized
                    			// with the map taken on the main thread and fake events are
                    			// removed.
                    			if ((autoSyncFlag == SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE || autoSyncFlag == SYNC_BOTH_SIDES) && App.DB != null)
                    			{
                    				App.DB.cleanCategories(true, DejaLink.this.m_hashCategoriesToColor);
                    				App.DB.cleanFakeEvents();
                    			}
                    			
                    			DejaLink.this.m_iSyncingConduit = 1;
                    			boolean bScheduleAndroidSync = false;
                    			
                    			// Contacts conduit. With HowToSync 1 it only raises the flag for
                    			// AndroidSyncService and schedules that service after the thread;
                    			// otherwise it syncs here in the thread.
                    			if (DejaLink.this.m_bSyncContacts && !DejaLink.this.m_bCanceledSync)
                    			{
                    				if (bSyncCategoriesToAccounts || bSyncContactsToPC)
                    				{
                    					if (lHowToSync == 1)
                    					{
                    						AndroidSyncService.setFlagContactsToAndroid(true);
                    						bScheduleAndroidSync = true;
                    					}
                    					else
                    					{
                    						boolean bReadAndroidData = autoSyncFlag == SYNC_READ_ANDROID_DATA;
                    						DejaLink.this.mContactsSync.sync(lHowToSync, false, DejaLink.this.m_bIsPCSync, bReadAndroidData);
                    					}
                    				}
                    				
                    				// Unused pictures are removed only after a real contacts pass
                    				// (HowToSync 0 or 1).
                    				if ((lHowToSync == 0 || lHowToSync == 1) && App.DB != null)
                    				{
                    					App.DB.removeUnusedPictures();
                    				}
                    			}
                    			
                    			if (autoSyncFlag == SYNC_IMPORT_ANDROID_CONTACTS)
                    			{
                    				Log.d("DejaLink", "sync() - importing android contacts");
                    				
                    				//Import without purging, then restore the purge setting
                    				String strPurge = null;
                    				if (App.DB != null)
                    				{
                    					strPurge = App.DB.getPrefStr("purge", null);
                    				}
                    				if (App.DB != null)
                    				{
                    					App.DB.setPrefStr("purge", "");
                    				}
                    				
                    				// The purge preference is blank only for the duration of this
                    				// call, and the value read before it is written back
                    				// afterwards.
                    				DejaLink.this.mContactsSync.sync(lHowToSync, true, false);
                    				
                    				if (App.DB != null)
                    				{
                    					App.DB.setPrefStr("purge", strPurge);
                    				}
                    			}
                    			
                    			// Marks the contacts result as success after the contacts work.
                    			// onSyncComplete reads it for the final message.
                    			DejaLink.this.mContactsSync.setSyncResult(true);
                    			App.setPrefLong("deviceOsVersion", App.GetSdkVersion());
                    			
                    			if (DejaLink.sUseBuiltInCalendar && DejaLink.this.mDefaultCalendarId > 0 && !DejaLink.this.m_bCanceledSync)
                    			{
                    				// purge is re-read here because the SYNC_IMPORT_ANDROID_CONTACTS import above
                    				// rewrites it.
                    				DejaLink.this.mPurgeStr = App.getPrefStr("purge", "");
                    				DejaLink.this.m_iSyncingConduit = 2;
                    				
                    				if (bSyncCategoriesToAccounts || bSyncCalendarToPC)
                    				{
                    					if (lHowToSync == 1)
                    					{
                    						AndroidSyncService.setFlagCalendarToAndroid(true);
                    						bScheduleAndroidSync = true;
                    					}
                    					else
                    					{
                    						DejaLink.this.mCalendarSync.sync(DejaLink.this.mDefaultCalendarId, lHowToSync, DejaLink.this.mConduitsStr, DejaLink.this.mPurgeStr, DejaLink.this.m_bIsPCSync);
                    					}
                    				}
                    			}
                    			
                    			// Post-sync maintenance runs only for flags SYNC_BOTH_SIDES, SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE, SYNC_HH_ONLY, SYNC_DEVICE_NO_USB and SYNC_READ_ANDROID_DATA. Flag
                    			// SYNC_READ_ANDROID_DATA skips the internal event rebuild.
                    			if (autoSyncFlag == SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE || autoSyncFlag == SYNC_BOTH_SIDES || autoSyncFlag == SYNC_HH_ONLY || autoSyncFlag == SYNC_DEVICE_NO_USB || autoSyncFlag == SYNC_READ_ANDROID_DATA)
                    			{
                    				Log.d("DejaLink", "End of sync logic");
                    				
                    				if (App.DB != null)
                    				{
                    					if (autoSyncFlag != SYNC_READ_ANDROID_DATA)
                    					{
                    						AlarmDatabase.logAlarm("DejaLink", "Rebuilding internal events due to USB sync completing");
                    						App.DB.rebuildInternalEvents(DejaLink.this.getContext(), false);
                    					}
                    					
                    					App.DB.createPriorityString();
                    					App.DB.updateNewnoteField();
                    					App.DB.restoreRingtones();
                    					App.DB.updateOldCompletedEvents();
                    					App.DB.clearContactNextAction();
                    				}
                    				
                    				ContactsSync.createAllContactGroups(DejaLink.this.getContext());
                    				
                    				if (App.DB != null)
                    				{
                    					App.DB.fillEventTimeZones();
                    					App.DB.clearContactHasNote();
                    					App.DB.clearContactHasHistory();
                    					// m_lLastSyncPCStartOfSync is refreshed only for flags SYNC_BOTH_SIDES
                    					// and SYNC_HH_THEN_UNMOUNT, and otherwise keeps the value from an earlier
                    					// sync.
                    					App.DB.updateMemoSortTimes(System.currentTimeMillis(), DejaLink.this.m_lLastSyncPCStartOfSync);
                    				}
                    				
                    				// This is the time that getLastSyncTime shows for sync type 1.
                    				App.setPrefLong(DejaLink.this.getContext(), "lastSyncUSB", System.currentTimeMillis());
                    			}
                    			
                    			Bundle bundle = new Bundle();
                    			bundle.putLong("AutoSyncFlag", autoSyncFlag);
                    			bundle.putLong("HowToSync", lHowToSync);
                    			// MESSAGE_SYNCCOMPLETE carries AutoSyncFlag and HowToSync back to the main
                    			// thread. It is sent before m_bIsPCSync is cleared and before the
                    			// Android sync is scheduled.
                    			Message msg = Message.obtain(DejaLink.this.mMainHandler, MESSAGE_SYNCCOMPLETE);
                    			msg.setData(bundle);
                    			DejaLink.this.mMainHandler.sendMessage(msg);
                    			
                    			// Cleared after the completion message is sent, so the flag covers
                    			// this one sync only.
                    			DejaLink.this.m_bIsPCSync = false;
                    			
                    			// 1000 * 30 = 30,000 ms: the native sync service picks up the
                    			// flags set above about 30 s after the USB sync.
                    			if (bScheduleAndroidSync)
                    			{
                    				DejaLink.scheduleNextAndroidAutoSync(DejaLink.this.getApplicationContext(), 1000 * 30, "DejaLink.sync() end of usb sync");
                    			}
                    			
                    			Log.d("DejaLink", "sync() thread end");
                    		}
                    	};
                    	m_threadSync.start();
	        		}
	        		else
	        		{
	        		    // These texts reach the user only if a progress dialog is already open,
	        		    // because showMessage writes nothing otherwise.
	        		    if (powerLevel.equalsIgnoreCase(Environment.MEDIA_UNMOUNTED))
	        		    {
	        		        showMessage(getString(R.string.msg_db_not_mounted));//Tell user the SD is not mounted
	        		    }
	        		    else if (powerLevel.equalsIgnoreCase(Environment.MEDIA_REMOVED))
	        		    {
	        		        showMessage(getString(R.string.msg_db_requires_sd_card));//Tell user an SD card is required
	        		    }
	        		    else
	        		    {
			            	showMessage(getString(R.string.msg_db_not_mounted));
	        		    }
	        		}
    	        }
            }
	        else
	        {
	            // The database could not open. A card that is not mounted gets the SD card dialog;
	            // other failures show nothing.
	            if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
	            {
	            	showSDCardRequiredDialog();
	            }
	        }
        }
        else
        {
            // Cancel: both engines are asked to stop. The thread still ends and sends
            // MESSAGE_SYNCCOMPLETE, and onSyncComplete then skips PostSync_CheckAutoSyncFlags
            // because m_bCanceledSync is set.
            Log.d("DejaLink", "Canceling sync");
            
        	if (mContactsSync != null)
        	{
        		mContactsSync.cancel();
        	}

        	if (mCalendarSync != null)
        	{
        		mCalendarSync.cancel();
        	}

            showMessage(getString(R.string.sync_cancel));
            
            m_bCanceledSync = true;
        }
    }

    /**
	 * Launch the tasks activity.
	 */
    public void onTasks()
    {
        // The database must open before the task list is shown; otherwise a toast explains that
        // storage is not available.
        if (App.openDatabase(getApplicationContext()) == true)
        {
        	// Request code ACTIVITYRESULT_GENERIC, the same one onEvents uses.
        	startActivityForResult(TasksListActivity.getLaunchIntent(getApplicationContext()), ACTIVITYRESULT_GENERIC);
        }
        else
        {
        	toastMessage(getString(R.string.sync_error_sdcard_not_available));
        }
    }

    /**
	 * Launch the events activity.
	 */
    public void onEvents()
    {
    	// Opens whichever calendar view the user last used, as stored in "eventLastView".
    	Intent intent = getEventActivityIntent(this);
    		
    	if (intent != null)
    	{
    		startActivityForResult(intent, ACTIVITYRESULT_GENERIC);
    	}
    	else
    	{
        	toastMessage(getString(R.string.sync_error_sdcard_not_available));
    	}
    }

    /**
     * <b>Use this to obtain the Intent used to start the correct event activity</b><br>
     * <br>
     * This uses the current event view to determine the correct activity to start.<br>
     * <br>
     * @param context The caller context.
     * @return The event view activity Intent for the last used view.
     */
    public static Intent getEventActivityIntent(Context context)
    {
    	Intent intent = null;
    	//Make sure the database is open before reading the last event view
        App.openDatabase(context); 

    	// "eventLastView" values: 1 (the default) day view, 2 week, 3 month, 4 list, 5 year, 6
    	// week grid.
    	intent = getEventActivityIntent(context, (int)App.getPrefLong("eventLastView", 1));
    	
        return(intent);
    }

    /**
     * Return the intent generated for the specified event view.<br>
     * <br>
     * @param context The caller context.
     * @param iView The event view to generate the Intent for.
     * @return The generated intent, the day view for an unknown view.
     */
    public static Intent getEventActivityIntent(Context context, int iView)
    {
    	Intent intent = null;
    	
    	switch(iView)
    	{
    		case 1:intent=EventsWeekViewActivity.getLaunchIntent(context).putExtra("DAYVIEW", true);break;
    		case 2:intent=EventsWeekViewActivity.getLaunchIntent(context);break;
    		case 3:intent=EventsMonthViewActivity.getLaunchIntent(context);break;
    		case 4:intent=EventsListActivity.getLaunchIntent(context);break;
    		case 5:intent=EventsYearActivity.getLaunchIntent(context);break;
    		case 6:intent=EventsWeekGridViewActivity.getLaunchIntent(context);break;
    		default:intent=EventsWeekViewActivity.getLaunchIntent(context).putExtra("DAYVIEW", true);break;
    	}
    
    	return(intent);
    }

    /**
     * The no-argument version opens the options as a context menu on the root view; the grid icon
     * uses onOptions(false), which opens the options list instead.
     */
    @Override
    public void onOptions()
    {
    	onOptions(true);
    }

	public void onOptions(boolean bUseContextMenu)
	{
	  if (!bUseContextMenu)
	  {
	    if (App.openDatabase(getApplicationContext()))
	      startActivityForResult(new Intent(getApplicationContext(), OptionsListActivity.class), ACTIVITYRESULT_GENERIC);
	    else
	      toastMessage(getString(R.string.sync_error_sdcard_not_available));
	  }
    else
    {
      View vW = findViewById(R.id.RelativeLayoutRoot);
      openContextMenu(vW);
    }
	}	

  /**
   * Like the other launchers, it needs the database open and otherwise shows the storage toast.
   */
  public void onCategories()
  {
    if (App.openDatabase(getApplicationContext()))
      startActivityForResult(new Intent(getApplicationContext(), CategoryListActivity.class), ACTIVITYRESULT_GENERIC);
    else
      toastMessage(getString(R.string.sync_error_sdcard_not_available));
  }  

  /**
   * Needs SDK 5 or later; older versions do nothing, with no message.
   */
  public void onAlarms()
  {
    if (App.GetSdkVersion() < 5)
      return;
    
    if (App.openDatabase(getApplicationContext()))
    {
      startActivityForResult(new Intent(getApplicationContext(), AlarmAppListActivity.class), ACTIVITYRESULT_GENERIC);
    }
    else
    {
      toastMessage(getString(R.string.sync_error_sdcard_not_available));
    }
  }

  /**
   * Only the four ids routed here by onItemSelected produce an intent. Any other id, or a database
   * that will not open, starts nothing.
   */
  public void onOpenApp(int iApp)
  {
    Intent        launchIntent = null;
    
    if (App.openDatabase(getApplicationContext()))
    {
      if (iApp == ID_NOTES)
        launchIntent = MemosListActivity.getLaunchIntent(getApplicationContext());
      else if (iApp == ID_TODAYVIEW)
        launchIntent = TodayListActivity.getLaunchIntent(getApplicationContext());
      else if (iApp == ID_EXPENSES)
        launchIntent = ExpensesListActivity.getLaunchIntent(getApplicationContext());
      else if (iApp == ID_HISTORY)
        launchIntent = HistoryListActivity.getLaunchIntent(getApplicationContext());
    }
    else
    {
      toastMessage(getString(R.string.sync_error_sdcard_not_available));
    }
    
    if (launchIntent != null)
      startActivityForResult(launchIntent, ACTIVITYRESULT_GENERIC);
  }  

  /**
   * Skipped on one device check; otherwise shows the managed release notes dialog.
   */
  public void onReleaseNotes()
  {
    if (App.isNook())
      return;

    showDialog(DIALOG_RELEASENOTES);
  }

  /**
   * Request code 1 is ACTIVITYRESULT_GENERIC written as a number, so returning also stores
   * "lastScreen".
   */
  public void onContacts()
  {
    if (App.openDatabase(getApplicationContext()))
      startActivityForResult(new Intent(getApplicationContext(), ContactsListActivity.class), 1);
    else
      toastMessage(getString(R.string.sync_error_sdcard_not_available));
  }

  /**
   * Shows the managed privacy dialog, which onCreateDialog builds once.
   */
  public void onPrivacy()
  {
    Log.d("DejaLink", "onPrivacy()");
    showDialog(DIALOG_PRIVACY);
  }

  public void findApplicationIntent()//Lookup to list all Icon on Screen.
  {
    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

    Intent pickIntent = new Intent("android.intent.action.PICK_ACTIVITY");
    pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
    // Request code ACTIVITY_FINDAPPLICATIONINTENT separates the picker result from the activities started here with code ACTIVITYRESULT_GENERIC.
    startActivityForResult(pickIntent, ACTIVITY_FINDAPPLICATIONINTENT);
  }

  /**
   * Runs on the main thread from MESSAGE_SYNCCOMPLETE. It sets the dialog and button state, shows
   * the result and rebuilds derived data when the sync is complete, releases m_bSyncing and joins
   * the finished thread. It then runs the post-sync mount step unless the sync was canceled, and
   * drops the wake lock.
   */
  private void onSyncComplete(long lAutoSyncFlag, long lHowToSync)
  {
    try
    {
      Log.d("DejaLink", "onSyncComplete(" + lAutoSyncFlag + ", " + lHowToSync + ") START");
      // onNoPCSync waits more than 10 s after this time before showing its hint.
      m_lLastUsbSyncTime = System.currentTimeMillis();
      
      String          strMessage;
      ClxSimpleDateFormat  format = new ClxSimpleDateFormat();
      Date         dateCurrent = Calendar.getInstance().getTime();
      
      if (m_cSyncProgressDialog != null)
      {
        // Re-enables the dialog button that showProgressDialog disabled at the start.
        m_cSyncProgressDialog.setButton(false);
        m_cSyncProgressDialog.setButtonEnabled(true);
      }
      
      // Flag SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE or SYNC_BOTH_SIDES ends a two-part sync. Any other flag keeps m_bInTwoPartSync as it was.
      if (lAutoSyncFlag == SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE || 
          lAutoSyncFlag == SYNC_BOTH_SIDES)
      	m_bInTwoPartSync = false;
      
      // Flag SYNC_HH_THEN_UNMOUNT picks the next button state from the USB status. Every other flag is treated as
      // finished (SYNCINFO_COMPLETE).
      if (lAutoSyncFlag == SYNC_HH_THEN_UNMOUNT)
      {
      	// Check to see if connected to USB
      	boolean  bUsbConnected = isUsbConnected(this);

      	// After the handheld half, the next state depends on the connection: an emulator counts as
      	// complete, a device neither connected nor in manual mode returns to initial, and the rest
      	// waits for the PC.
      	if (isEmulator())
          updateSyncTextButton(SYNCINFO_COMPLETE);
        else if (!bUsbConnected && isUsbApiUsable(getContext()))
          updateSyncTextButton(SYNCINFO_INITIAL);
      	else
        {
          Log.d("DejaLink", "updateSyncTextButton() onSyncComplete()");
          updateSyncTextButton(SYNCINFO_PC_TO_HH);
        }
      }
      else
      {
        updateSyncTextButton(SYNCINFO_COMPLETE);
      }

      // This reads the m_iSyncInfo value that updateSyncTextButton just stored above, so it is SYNCINFO_COMPLETE
      // whenever lAutoSyncFlag is not SYNC_HH_THEN_UNMOUNT, and also for lAutoSyncFlag SYNC_HH_THEN_UNMOUNT on the emulator.
      if (m_iSyncInfo == SYNCINFO_COMPLETE)
      {
        // CalendarSync.SYNCRESULT_RESULT counts only while the built-in calendar is in use.
        if (mContactsSync.getSyncResult() && (!sUseBuiltInCalendar || CalendarSync.SYNCRESULT_RESULT))
          strMessage = getString(R.string.key_syncComplete) + " " + format.format(dateCurrent);
        else
          strMessage = getString(R.string.dejalink_contacts_syncfailed) + " " + format.format(dateCurrent);
        
        Log.d("DejaLink", "onSyncComplete()\r\n" + strMessage.replace("\n", "\r\n"));
  
        // Clears the local flag that would make onResume restore a PC sync dialog.
        App.setLocalSetting(getContext(), "sync", 0L);        
        showMessage(strMessage);
        if (m_cSyncProgressDialog != null)
          m_cSyncProgressDialog.setButtonVisible(true);
        
        // Any WPD handshake file left over from the PC half is removed.
        removeWPDFile();
        
        // After a complete sync, derived data is rebuilt: categories with the map taken before the
        // sync, attachments, birthday and holiday events, and local event times.
        if (App.openDatabase(this))
        {
          App.DB.cleanCategories(true, m_hashCategoriesToColor);
          m_hashCategoriesToColor = null;
          App.DB.updateAttachmentChangesInTable();
          App.DB.rebuildContactBirthdayAnniversaryInternalEvents();
          App.DB.rebuildHolidayInternalEvents();
          App.DB.updateEventLocalTimes();
        }
        
        // In auto sync and close mode, the activity finishes 500 ms later through MESSAGE_QUIT.
        if (isAutoSyncAndCloseMode())
        {
          m_bFinishedAutoSyncOnLaunch = true;
      
          Log.d("DejaLink", "isAutoSyncAndCloseMode() - Sending QUIT message");
          Message message = Message.obtain(mMainHandler, MESSAGE_QUIT);
          mMainHandler.sendMessageDelayed(message, 500L);
        }
        else
        {
          Log.d("DejaLink", "Not autosyncandclosemode, continuing");
        }
      }

      if (m_cSyncProgressDialog != null &&
          m_cSyncProgressDialog.m_bCanceled)
      {
        showMessage(getString(R.string.sync_result_canceled));
      }

      // Allow further syncs
      Log.d("DejaLink", "Setting m_bSyncing to false");
      // From here on, sync() starts a new sync instead of canceling.
      m_bSyncing = false;

      // The next alarm is computed 30 s (30,000 ms) later. startSetNextAlarm retries every 10 s
      // through m_handler while any sync still runs.
      if (m_iSyncInfo == SYNCINFO_COMPLETE)
      {
        // This runs only when the sync really completed (state SYNCINFO_COMPLETE), and the next alarm is scheduled
        // 30 seconds later.
        m_handler.postDelayed(new Runnable() 
        {
          public void run() 
          {
            AlarmDatabase.logAlarm("DejaLink", "startSetNextAlarm() called (usb sync completed)");
            startSetNextAlarm(getContext(), true, m_handler);
          }
        }, 30000L);            // Set the next alarm 30 seconds later
      }

      try 
      { 
        // The thread sends its message near its end, so join waits only for its last steps; it
        // does block the main thread until then.
        if (m_threadSync != null)
          m_threadSync.join();
        
        m_threadSync = null;
      } 
      catch (InterruptedException e) 
      { 
        Log.e("DejaLink", "onSyncComplete() - join sync thread failed", e); 
      }
      
      // If the user canceled, don't update the settings flags
      if (!m_bCanceledSync)
        PostSync_CheckAutoSyncFlags();
      else
      {
        App.setPrefLong("sync", 0L);
        App.setLocalSetting(getContext(), "sync", 0L);
        if (App.DB != null)
          App.DB.checkCommitPrefs(true);  // Ensure the values always get commited to the DB
      }

      // Forces usePalm5Priorities to read "pimName" again after the sync.
      DejaLink.USE_PALM5_PRIORITIES = 0;
      DejaLink.usePalm5Priorities();
      
			WidgetTodaySmall.updateWidgets(getContext());

			updateLastSyncTimeDisplay();
      
      // Released and nulled, so the next sync() takes a new lock.
      if (m_cWakeLock != null)
        m_cWakeLock.release();
      
      m_cWakeLock = null;
    }
    catch (Exception e) 
    { 
      Log.e("DejaLink", "onSyncComplete()", e); 
    }
    
    Log.d("DejaLink", "onSyncComplete() END");
  }

  /**
   * Turns a status code and a position/maximum pair into progress text. Example: iPos 45 and iMax
   * 200 give 45 * 100 / 200 = 22 with integer division, and status 2 while contacts sync shows the
   * reading-contacts text with %1 replaced by 22.
   */
  private void onUpdateSyncStatus(int iStatus, int iPos, int iMax)
  {
    final int SYNCMSG_RECORDTYPE_CONTACTS = 1;
    final int SYNCMSG_RECORDTYPE_EVENTS = 2;

    String  strMessage = null;
    int       iPercent = 0;
    
    // A maximum of 0 or less leaves the percent at 0, and the result is clamped to 0..100.
    if (iMax > 0)
      iPercent = (iPos * 100) / iMax;
    
    if (iPercent < 0)
      iPercent = 0;
    
    if (iPercent > 100)
      iPercent = 100;
    
    switch (iStatus)
    {
      case 2:
      case 3:
      case 12:
      case 13:
      {
        if (m_iSyncingConduit == SYNCMSG_RECORDTYPE_CONTACTS)
        {
          strMessage = getString(R.string.sync_progress_reading_android_contacts);
        }
        else if (m_iSyncingConduit == SYNCMSG_RECORDTYPE_EVENTS)
        {
        	strMessage = getString(R.string.sync_progress_reading_android_calendar);
        }
        else
        {
          strMessage = getString(R.string.sync_progress_reading_android_records);
        }
        break;
      }
      case 1:
      case 4:
      case 11:
      case 14:
      {
        if (m_iSyncingConduit == SYNCMSG_RECORDTYPE_CONTACTS)
        {
          strMessage = getString(R.string.sync_progress_updating_android_contacts);
        }
        else if (m_iSyncingConduit == SYNCMSG_RECORDTYPE_EVENTS)
        {
          strMessage = getString(R.string.sync_progress_updating_android_calendar);
        }
        else
        {
          strMessage = getString(R.string.sync_progress_updating_android_records);
        }
        break;
      }
      default:
        strMessage = getString(R.string.sync_progress);
        break;
    }

    strMessage = strMessage.replace("%1", Integer.toString(iPercent));
    
    // Only update the status every 10 percent
    boolean bForce = false;
    // The text is shown on every call; bForce only makes showMessage also log it, when the tens
    // digit changes. Example: 19 to 20 logs, 20 to 29 does not.
    if ((iPercent / 10) != (m_iLastStatusPercent / 10))
    {
    	bForce = true;
    	m_iLastStatusPercent = iPercent;
    }
    
    showMessage(strMessage, bForce);
  }

  /**
   * Uses a 1000 ms mount delay, which reaches MountService as "extraMountDelay".
   */
  public static void mount_Unmount_USB(final Context context)
  {
    mount_Unmount_USB(context, 1000);
  }

  /**
   * Closes the database, forces a garbage collection and sleeps 1 s on the calling thread before
   * starting MountService, so a call from the main thread blocks it for that second.
   */
  public static void mount_Unmount_USB(final Context context, int iDelay)
  {
    try
    {
      App.closeDatabase();
      Runtime.getRuntime().gc();  // Force a gc so the databases get closed
      Thread.sleep(1000);
      
      Intent i = new Intent(context, MountService.class);

      // A delay of 0 or less sends no extra.
      if (iDelay > 0)
        i.putExtra("extraMountDelay", iDelay);

      context.startService(i);
    }
    catch (Exception e) 
    { 
      Log.e("DejaLink", "mount_Unmount_USB()", e); 
    }
  }

  /**
   * Starts from true, so an exception leaves the device treated as connected.
   */
  public static boolean isUsbConnected(Context context)
  {
    boolean bUsbConnected = true;
    
    try
    {
   		// Manual sync mode counts as not connected, because isUsbApiUsable returns false then.
   		if (!DejaLink.isUsbApiUsable(context))
   		{
   			bUsbConnected = false;
   		}
   		else if (App.isEpic() || App.isAtrix() || App.isPhoton())
    	{
      	// These devices only report whether storage is available
      	bUsbConnected = App.isStorageAvailable();
    	}
    	else
    	{
      	// On SDK 9 and later, available storage also counts as connected when the mass-storage
      	// check says no.
      	bUsbConnected = MountUsbManager.isUsbMassStorageConnected();
      	
      	// Not connected yet, fall back to checking storage availability on SDK 9 and later
      	if (App.GetSdkVersion() >= 9 && bUsbConnected == false)
      	  bUsbConnected = App.isStorageAvailable();
    	}
    }
    catch (Exception e) 
    { 
      Log.e("DejaLink", "isUsbConnected()", e); 
    }
    
    return bUsbConnected;
  }

  /**
   * Rotation changes the grid layout, so the columns and spacing are recomputed.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) 
  {
      super.onConfigurationChanged(newConfig);

      setGridColumns();
  }

  /**
   * Build.DEVICE is checked only once per process.
   */
  public static boolean isEmulator()
  {
    if (m_iIsEmulator == -1)
    {
      if (Build.DEVICE.equals("generic"))
        m_iIsEmulator = 1;
      else
        m_iIsEmulator = 0;
    }
    
    if (m_iIsEmulator == 1)
      return true;
    
    return false;
  }

  /**
   * Moves the dialog and the stored state to iInfo. SYNCINFO_COMPLETE and SYNCINFO_INITIAL mark
   * the dialog complete, and SYNCINFO_PC_TO_HH shows the connect or wait instructions depending on
   * manual mode. The new state is stored last, so the code above still sees the old m_iSyncInfo.
   */
  private void updateSyncTextButton(int iInfo)
  {
  	String    sText;
  	
  	if (iInfo == SYNCINFO_COMPLETE ||iInfo == SYNCINFO_INITIAL)
  	{
  	  if (m_cSyncProgressDialog != null)
        m_cSyncProgressDialog.complete();
  	}
  	
  	if (iInfo != SYNCINFO_PC_TO_HH)
  	{
  	  if (m_cSyncProgressDialog != null)
  	    m_cSyncProgressDialog.setButtonVisible(true);
  	}
  	else
    {
      // Manual mode: the user starts the PC side by hand.
      if (!isUsbApiUsable(getContext()))
  	  {
  	    // Without storage, the wait text is shown and the button is hidden until storage returns.
  	    if (!App.isStorageAvailable())
        {
          sText = getString(R.string.sync_instructions_wait_nousb);
          showMessage(sText);
          
          if (m_cSyncProgressDialog != null)
            m_cSyncProgressDialog.setButtonVisible(false);
        }
  	    else if (ClSqlDatabase.wasDBInvalid(getContext()) || ClSqlDatabase.wasDBMissing(getContext()))
  	    {
  	      // Nothing is shown while the database is invalid or missing
  	    }
  	    else
  	    {
  	    	if (isWPDSync() == true)
  	    	  showMessage(R.string.sync_wpd);
  	    	else if (App.isBlackBerry(getContext()) && !App.isBBPlaybook())
  	        showMessage(R.string.sync_instructions_connect_usb_blackberry);
  	    	else
  	        showMessage(R.string.sync_instructions_connect_usb);
        
  	        if (m_cSyncProgressDialog != null)
  	        {
  	        	m_cSyncProgressDialog.setButtonVisible(true);
  	        	m_cSyncProgressDialog.setButton(true);
    	        m_cSyncProgressDialog.complete();
    	        m_cSyncProgressDialog.setButtonText(getString(R.string.close));
  	        }
  	    }
  		}
      else
      {
      	// Automatic mode: a "connecting" text first, replaced after 5 s if the state has not moved
      	// on.
      	if (m_cSyncProgressDialog != null)
      	  m_cSyncProgressDialog.setButtonVisible(false);
      	sText = getString(R.string.usb_connecting);
      	showMessage(sText);
      	
        // After 5 seconds the wait text replaces "connecting", but only if the dialog still
        // exists, its button has not become a cancel button, and m_iSyncInfo is still SYNCINFO_PC_TO_HH.
        mMainHandler.postDelayed(new Runnable() 
        {
          public void run() 
          {
            if (m_cSyncProgressDialog != null && m_cSyncProgressDialog.isCancelButton() == false && m_iSyncInfo == SYNCINFO_PC_TO_HH)
            {
              m_cSyncProgressDialog.setButton(false);
              m_cSyncProgressDialog.setButtonVisible(true);
              showMessage(getString(R.string.sync_instructions_wait));
            }
          }
        }, 5000L);
       
      }
    }
  	
  	Log.d("DejaLink", "m_iSyncInfo = " + m_iSyncInfo);
  	m_iSyncInfo = iInfo;
  }

	/**
	 * Shows the check-the-PC hint only when no USB sync thread is running and the last USB sync
	 * ended more than 10 s ago. The hint is skipped on one device check.
	 */
	public void onNoPCSync()
	{
	  if (App.isBlackBerry(getContext()))
	    return;  // Don't do this for BlackBerry users 

	  if (m_lLastUsbSyncTime + 10000L < System.currentTimeMillis() &&
		    m_threadSync == null)
		{
		   updateSyncTextButton(SYNCINFO_INITIAL);
		   showMessage(getString(R.string.verify_cl_running));
		}
	}

  @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return super.onKeyDown(keyCode, event);
	}	

	/**
	 * Asked by showProgressDialog when the auto-close delay ends. false postpones the close by the
	 * same delay; true lets it close.
	 */
	private interface DialogProgressAutoCloseListener
	{
		public abstract boolean onAutoClose();
    }

	/**
	 * The base class is asked first; only ids it returns null for are built here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	    Dialog dialog;	

	    dialog = super.onCreateDialog(id);	    
	    
    	if (dialog == null)
    	{
    		switch (id) 
    		{
	    	    case DIALOG_RELEASENOTES: // release notes
	    	    {
	    	    	dialog = new ReleaseNotesDialog(getContext());
	    	    	break;
	    	    }
	    	    
	    	    case DIALOG_PRIVACY: // privacy
	    	    {
	    	    	try
	    	    	{
	    	    		dialog = new PrivacyDialog(getContext());
	    	    	}
	    	    	catch (Exception ex)
	    	    	{
	    	    		com.zaldanix.clusbsync.Log.e("DejaLink", "showDialog() DIALOG_PRIVACY", ex);
	    	    	}
	    	    	break;
	    	    }
	    	    
	    	    case DIALOG_FAILEDSYNCHELP: // failed sync help
	    	    {
	    	    	GenericUrlDialog gDialog = new GenericUrlDialog(getContext());
	    	    	dialog = gDialog;

	    	    	// Item types: 2=text, TYPE_URL=url, TYPE_BUTTON=button
	    	    	gDialog.add(2, getString(R.string.failed_sync_help) );
	    	    	if( App.isDroidX()||App.isDroid2() )
	    	    		gDialog.add(2, getString(R.string.pcmode_help) );
	    	    	gDialog.add(GenericUrlDialog.TYPE_URL,  getString(R.string.failed_sync_url), "http://www.vendor.example/support/howto/android-sync-troubleshooting.html");
	    	    		                 				
	    	    	gDialog.addButton(GenericUrlDialog.TYPE_BUTTON, getString(R.string.ok),   null);
	    	    	gDialog.addButton(GenericUrlDialog.TYPE_BUTTON, getString(R.string.Help), new View.OnClickListener()
	    	    	{
						@Override
						public void onClick(View v) 
						{
							startBrowser("http://www.vendor.example/support/howto/android-sync-troubleshooting.html");
						}	    		
	    	    	});
	    	    	
	    	    	break;
	    	    }
	    	    
	    	    case DIALOG_USB_SYNC_UNSUPPORTED: // USB not supported on Honeycomb
	    	    {
	    	    	GenericUrlDialog gDialog = new GenericUrlDialog(getContext());
	    	    	dialog = gDialog;

	    	    	gDialog.add(2, getString(R.string.usb_not_supported_honeycomb) );
	    	    	gDialog.add(GenericUrlDialog.TYPE_URL,  getString(R.string.instructions), "http://www.vendor.example/support/kb/Android_USB_Device_Specific_Notes#Android_3.x_.28Honeycomb.29_Tablets");
	    	    		                 				
	    	    	gDialog.addButton(GenericUrlDialog.TYPE_BUTTON, getString(R.string.ok),   null);
	    	    	gDialog.addButton(GenericUrlDialog.TYPE_BUTTON, getString(R.string.Help), new View.OnClickListener()
	    	    	{
						@Override
						public void onClick(View v) 
						{
							startBrowser("http://www.vendor.example/support/kb/Android_USB_Device_Specific_Notes#Android_3.x_.28Honeycomb.29_Tablets");
						}	    		
	    	    	});
	    	    	
	    	    	break;
	    	    }
	    	    
	    	    case DIALOG_KINDLE_FIRST_SYNC: // Kindle USB instructions
	    	    {
	    	    	GenericUrlDialog gDialog = new GenericUrlDialog(getContext());
	    	    	dialog = gDialog;

	    	    	gDialog.add(2, getString(R.string.msg_kindle_usb_sync_instructions) );
	    	    	gDialog.add(GenericUrlDialog.TYPE_URL,  getString(R.string.instructions), "http://www.vendor.example/support/kb/Android_USB_Device_Specific_Notes#Amazon_Kindle_Fire");
	    	    		                 				
	    	    	gDialog.addButton(GenericUrlDialog.TYPE_BUTTON, getString(R.string.ok),   new View.OnClickListener()
	    	    	{
						@Override
						public void onClick(View v) 
						{
							// Records that the instructions were shown before closing DIALOG_KINDLE_FIRST_SYNC.
							App.setPrefLong("kindleUsbInstructionsDisplayed", 1);
							dismissDialog(DIALOG_KINDLE_FIRST_SYNC);
						}	    		
	    	    	});
	    	    	
	    	    	gDialog.addButton(GenericUrlDialog.TYPE_BUTTON, getString(R.string.Help), new View.OnClickListener()
	    	    	{
						@Override
						public void onClick(View v) 
						{
							startBrowser("http://www.vendor.example/support/kb/Android_USB_Device_Specific_Notes#Amazon_Kindle_Fire");
						}	    		
	    	    	});
	    	    	
	    	    	break;
	    	    }
	    	    
	    	    case DIALOG_GALAXYS2_INSTRUCTIONS: // Galaxy S II USB instructions
	    	    {
	    	    	GenericUrlDialog gDialog = new GenericUrlDialog(getContext());
	    	    	dialog = gDialog;

	    	    	gDialog.add(2, getString(R.string.galaxys2_usb_instructions) );
	    	    	gDialog.add(GenericUrlDialog.TYPE_URL,  getString(R.string.instructions), "http://www.vendor.example/support/kb/Galaxy_S_II_USB_Sync_Instructions");
	    	    		                 				
	    	    	gDialog.addButton(GenericUrlDialog.TYPE_BUTTON, getString(R.string.ok),   null);
	    	    	gDialog.addButton(GenericUrlDialog.TYPE_BUTTON, getString(R.string.Help), new View.OnClickListener()
	    	    	{
						@Override
						public void onClick(View v) 
						{
							startBrowser("http://www.vendor.example/support/kb/Galaxy_S_II_USB_Sync_Instructions");
						}	    		
	    	    	});
	    	    	
	    	    	break;
	    	    }
	    	    
	    	    case DIALOG_FIRSTSYNCSETUP: // first sync setup
	    	    {
	    	    	dialog = new FirstSyncSetupDialog(getContext());
	    	    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
	    	    	{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							// If we weren't canceled, then start the sync
							if (((FirstSyncSetupDialog)dialog).m_bCanceled == false)
							{
								// Marks the first-run setup as done before the optional sync, so
								// the wizard check in onCreate does not run it again.
								App.DB.setPrefLong("firstSyncSetup", 1);

								// Sync contacts from Android to PC
								long lSyncContacts = App.getPrefLong(getContext(), "syncAndroidContactsToPC", 1);
								long lSyncCalendar = App.getPrefLong(getContext(), "syncAndroidCalendarToPC", 0);
								// Defaults are contacts on and calendar off, so sync SYNC_DEVICE_NO_USB starts
								// unless both preferences were set to 0.
								if (lSyncContacts == 1 || lSyncCalendar == 1)
									sync(SYNC_DEVICE_NO_USB);
							}
						}
					});
	    	    	break;
	    	    }
	    	    
	    	    case DIALOG_FIRSTSYNCSETUP_PHASE2: // first sync setup, phase 2
	    	    {
	    	    	dialog = new FirstSyncSetupPhase2Dialog(getContext());
	    	    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
	    	    	{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							// If we weren't canceled, then start the sync
							if (((FirstSyncSetupPhase2Dialog)dialog).m_bCanceled == false)
							{
								// Phase 2 is marked done and the PC-changes sync is started.
								App.DB.setPrefLong("firstSyncSetupPhase2", 1);
								sync(SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE);
							}
						}
					});
	    	    	break;
	    	    }
	    	    
	    	    case DIALOG_PROGRESS: // sync progress
	    	    {
	    	    	m_cSyncProgressDialog  = new SyncProgressDialog(getDialogContext());
	    	    	dialog                 = m_cSyncProgressDialog;	    	    	
	    	    	// Its views are made now, as Android's showDialog makes a dialog before it
	    	    	// prepares it: onPrepareDialog and showMessage write into them. A host that
	    	    	// shows the dialog only after preparing it would find them missing.
	    	    	m_cSyncProgressDialog.create();

	    	    	// The dismiss listener clears the field and removes DIALOG_PROGRESS, so the next
	    	    	// showProgressDialog builds a new dialog instead of reusing the dismissed
	    	    	// instance.
	    	    	m_cSyncProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
	    	    	{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
		    	    		m_cSyncProgressDialog = null;
		    	    		removeDialog(DIALOG_PROGRESS);
		    	    		com.zaldanix.clusbsync.Log.d("DejaLink", "Dismissing progress dialog");
						}	    	    		
	    	    	});
	    	    	
	    	    	m_cSyncProgressDialog.setOnButtonClicked(new View.OnClickListener()
		    	    {
						@Override
						public void onClick(View v)
						{
							onSyncProgressOK();
						}
		    	    });
	    	    	
	    	    	break;
	    	    }
	    	    
	    	}	
		}
		
	    return(dialog);
	}	

	/**
	 * Runs before each show of a managed dialog. The progress dialog is brought in line with
	 * m_iSyncInfo, and the setup dialogs get current record counts, with -1 as the calendar count
	 * on an emulator.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id) 
	    {
	    	case DIALOG_PROGRESS: // sync progress
        	{
        		m_cSyncProgressDialog = (SyncProgressDialog)dialog;
        		
        		com.zaldanix.clusbsync.Log.d("DejaLink", "updateSyncTextButton() onPrepareDialog()");
        		updateSyncTextButton(m_iSyncInfo);
        		break;
        	}
	    	
	    	case DIALOG_FIRSTSYNCSETUP: // first sync setup
	    	{
	    		FirstSyncSetupDialog firstSyncSetupDialog = (FirstSyncSetupDialog)dialog;

	    		// Phase 1 counts the records on the Android side, through the sync engines.
	    		long lAndroidContactCount = mContactsSync.getAndroidCount();
	    		long lAndroidCalendarCount = -1; 
	    		if (isEmulator() == false) lAndroidCalendarCount = mCalendarSync.getAndroidCount();
	    		
	    		firstSyncSetupDialog.m_lAndroidContactCount = lAndroidContactCount;	    		
	    		firstSyncSetupDialog.m_lAndroidCalendarCount = lAndroidCalendarCount;
	    		break;
	    	}
	    	
	    	case DIALOG_FIRSTSYNCSETUP_PHASE2: // first sync setup, phase 2
	    	{
	    		FirstSyncSetupPhase2Dialog firstSyncSetupPhase2Dialog = (FirstSyncSetupPhase2Dialog)dialog;

	    		// Phase 2 counts the records in the app's own database instead.
	    		long lAndroidContactCount  = App.DB.getRecordCount("contacts");
	    		long lAndroidCalendarCount = -1;
	    		if (isEmulator() == false)
	    			lAndroidCalendarCount = App.DB.getRecordCount("calendar");
	    		
	    		firstSyncSetupPhase2Dialog.m_lAndroidContactCount  = lAndroidContactCount;
	    		firstSyncSetupPhase2Dialog.m_lAndroidCalendarCount = lAndroidCalendarCount;
	    		break;
	    	}
	    }
	}	

	/**
	 * Request codes: ACTIVITYRESULT_GENERIC returns from the app's own screens, and
	 * ACTIVITY_FINDAPPLICATIONINTENT from the launcher picker.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
			// Coming back from request ACTIVITYRESULT_GENERIC makes this activity the saved last screen.
			case ACTIVITYRESULT_GENERIC:
			{
				App.setPrefStr("lastScreen", DejaLink.class.getName());
				break;
			}
			
			case ACTIVITY_FINDAPPLICATIONINTENT:
			{
				// Just testing out returned data from the intent...
				com.zaldanix.clusbsync.Log.log("FindApplicationIntent: Action: " + data.getAction());
				
				if (data.getData() != null)
					com.zaldanix.clusbsync.Log.log("FindApplicationIntent: Uri: " + data.getData().toString());
				
				if (data.getComponent() != null)
					com.zaldanix.clusbsync.Log.log("FindApplicationIntent: Component: " + data.getComponent().toString());
				
				com.zaldanix.clusbsync.Log.log("FindApplicationIntent: toString(): " + data.toString());
				
				toastMessage(data.getAction());
				if (data.getData() != null)
					toastMessage(data.getData().toString());
				if (data.getComponent() != null)
					toastMessage(data.getComponent().toString());
				break;
			}
		}
	}

	/**
	 * Show the progress dialog, showing the cancel-sync button after 2 seconds
	 */
	protected void showProgressDialog()
	{
		showProgressDialog(2000, -1);
	}

	/**
	 * Forwards with no auto-close listener, so the dialog closes as soon as the delay ends.
	 */
	protected void showProgressDialog(long lShowCancelSyncButtonDelay, long lAutoCloseDelay)
	{
		showProgressDialog(lShowCancelSyncButtonDelay, lAutoCloseDelay, null);
	}

	/**
	 * Show the progress dialog, optionally showing the cancel-sync button after the
	 * delay time, and/or automatically closing the window after the close delay
	 * 
	 * @param lShowCancelSyncButtonDelay set to -1 to not show the button, 0 to show the 
	 *                                   button immediately, or how many milliseconds
	 *                                   to wait before showing the button
	 */
	protected void showProgressDialog(long lShowCancelSyncButtonDelay, long lAutoCloseDelay, DialogProgressAutoCloseListener autoCloseListener)
	{
		try
		{
			// showDialog(DIALOG_PROGRESS) runs onCreateDialog and onPrepareDialog before it returns, and both
			// set m_cSyncProgressDialog, so the field is usable on the next line. When the field
			// is already set, the open dialog is reused and only its buttons are reset.
			if (m_cSyncProgressDialog == null)
			{
				showDialog(DIALOG_PROGRESS);
			}
			
			m_cSyncProgressDialog.setButton(true);
			// The cancel button starts disabled. MESSAGE_ENABLE_CANCEL, posted after the delay, is handled
			// by HandlerCallback.
			m_cSyncProgressDialog.setButtonEnabled(false);
			
			// Show the cancel sync button...
			if (lShowCancelSyncButtonDelay >= 0)
			{
				m_cSyncProgressDialog.setButtonVisible(true);
				
				mMainHandler.postDelayed(new Runnable() 
				{
					@Override
					public void run()
					{
						try
						{
							Message msg = Message.obtain(mMainHandler, MESSAGE_ENABLE_CANCEL);
							mMainHandler.sendMessage(msg);
						}
						catch (Exception ex)
						{
							com.zaldanix.clusbsync.Log.e("DejaLink", "showProgressDialog() enable cancel", ex);
						}
					}
				}, lShowCancelSyncButtonDelay);
			}
			else
			{
				m_cSyncProgressDialog.setButtonVisible(false);
			}
			
			// Set to auto-close the progress dialog...
			if (lAutoCloseDelay >= 0)
			{
				// A listener that returns false makes the runnable post itself again, so the check
				// repeats every lAutoCloseDelay ms until it returns true.
				final long lTimerTime = lAutoCloseDelay;
				
				mMainHandler.postDelayed(new Runnable() 
				{
					@Override
					public void run()
					{
						try
						{
							// If the listener returned false, then re-post this action again
							if (autoCloseListener != null && autoCloseListener.onAutoClose() == false)
							{
								mMainHandler.postDelayed(this, lTimerTime);
							}
							else
							{
								if (m_cSyncProgressDialog != null)
									m_cSyncProgressDialog.dismiss();
							}
						}
						catch (Exception ex)
						{
							com.zaldanix.clusbsync.Log.e("DejaLink", "showProgressDialog() dismiss delay", ex);
						}
					}
				}, lAutoCloseDelay);
			}
		}
		catch (Exception ex)
		{
			com.zaldanix.clusbsync.Log.e("DejaLink", "showProgressDialog()", ex);
		}
	}

	/**
	 * Runs an import-only sync, which skips the normal contacts conduit and the error check.
	 */
	protected void startCheckNewContacts()
	{
		// we got a new contact, run the sync
		sync(SYNC_IMPORT_ANDROID_CONTACTS);
	}

	/**
	 * Check to see if any of the categories sync to accounts
	 */
	protected boolean anyCategoriesSyncToAccounts()
	{	
		// Check to see if we have categories that sync to accounts
		if (App.openDatabase(this))
		{
			// True only when the database opens and lists at least one such category; a closed
			// database gives false.
			ArrayList<String> categories = App.DB.getCategoriesForAccountsContacts();
			if (categories != null && categories.size() > 0)
			{
				return(true);
			}
		}

		return(false);
	}

	/**
	 * Reports the item as handled, whatever onMenuItem returns.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		super.onContextItemSelected(item);
		
		onMenuItem(item.getItemId() );
		
		return(true);
	}

	/**
	 * Save the specified display size for the Activity. 
	 * @param activity The Activity to save the data for
	 * @param size one of the following: Configuration.SCREENLAYOUT_SIZE_SMALL, Configuration.SCREENLAYOUT_SIZE_NORMAL, Configuration.SCREENLAYOUT_SIZE_LARGE, Configuration.SCREENLAYOUT_SIZE_XLARGE
	 */
	public static void saveDisplaySize(Activity activity, int size)
	{
		saveDisplaySize(activity.getClass(), size, 0);
	}

	/**
	 * Save the specified display size for the Activity and specific view
	 * @param activity The Activity to save the data for
	 * @param size one of the following: Configuration.SCREENLAYOUT_SIZE_SMALL, Configuration.SCREENLAYOUT_SIZE_NORMAL, Configuration.SCREENLAYOUT_SIZE_LARGE, Configuration.SCREENLAYOUT_SIZE_XLARGE
	 * @param iViewKey if there are multiple views that need their own display size, then specify the index of this view
	 */
	public static void saveDisplaySize(Activity activity, int size, int iViewKey)
	{
		saveDisplaySize(activity.getClass(), size, iViewKey);
	}

	/**
	 * Save the specified display size for the Activity and specific view
	 * @param classParam The Activity class to save the size for
	 * @param size one of the following: Configuration.SCREENLAYOUT_SIZE_SMALL, Configuration.SCREENLAYOUT_SIZE_NORMAL, Configuration.SCREENLAYOUT_SIZE_LARGE, Configuration.SCREENLAYOUT_SIZE_XLARGE
	 * @param iViewKey if there are multiple views that need their own display size, then specify the index of this view
	 */
	public static void saveDisplaySize(Class<? extends Activity> classParam, int size, int iViewKey)
	{
		App.saveSubSetting(null, "displaySize", classParam, size, iViewKey);
	}

	/**
	 * Save the specified display size under the given preference key, e.g. the "ALL" key
	 */
	public static void saveDisplaySize(String strParamName, int size)
	{
		App.setPrefLong(strParamName, size);
	}

	/**
	 * Clear all saved display sizes, keeping the "ALL" default
	 */
	public static void clearDisplaySizes(Context cContext)
	{
		// The default is read before clearing every "displaySize_" key, which includes
		// "displaySize_ALL" itself, and is then written back.
		int iDefaultDisplaySize = loadDisplaySize(DISPLAYSIZE_KEY_ALL);
		
		if (App.DB != null)
			App.DB.clearPreferences(cContext, "displaySize_");
			
		saveDisplaySize(DISPLAYSIZE_KEY_ALL, iDefaultDisplaySize);
	}

	/**
	 * Load the display size for the specified Class
	 */
	public static int loadDisplaySize(Activity activity)
	{
		int iDisplaySize = loadDisplaySize(activity.getClass(), 0);
		return(iDisplaySize);
	}

	/**
	 * Load the display size for the specified Class and specific view
	 * @param iViewKey if there are multiple views that need their own display size, then specify the index of this view
	 */
	public static int loadDisplaySize(Activity activity, int iViewKey)
	{
		int iDisplaySize = loadDisplaySize(activity.getClass(), iViewKey);
		return(iDisplaySize);
	}

	/**
	 * Load the display size for the specified Class and specific view
	 * @param iViewKey if there are multiple views that need their own display size, then specify the index of this view
	 */
	public static int loadDisplaySize(Class<? extends Activity> classParam, int iViewKey)
	{
		int iDisplaySize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
		// Key format is "displaySize_" + class name, with "_" + view key added only when the key
		// is nonzero. Example: DejaLink with view key 2 gives
		// "displaySize_com.zaldanix.clusbsync.DejaLink_2".
		String strKey    = "displaySize_" + classParam.getName();
	
		if (iViewKey != 0)
			strKey += "_" + Integer.toString(iViewKey);
		
		iDisplaySize = loadDisplaySize(strKey);
		
		return(iDisplaySize);
	}

	/**
	 * Load a specific display size, may be an Activity or the "ALL" key
	 */
	public static int loadDisplaySize(String strKey)
	{
		int iDisplaySize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
		
		if (App.DB != null)
		{
			// -1 means the key is unset, and it falls back to the "ALL" default, which itself
			// defaults to SCREENLAYOUT_SIZE_NORMAL. Without a database the result is NORMAL.
			iDisplaySize = (int)App.getPrefLong(strKey, -1);
			
			if (iDisplaySize == -1 && strKey.equalsIgnoreCase(App.THEME_KEY_ALL) == false)
				iDisplaySize = (int)App.getPrefLong(DISPLAYSIZE_KEY_ALL, Configuration.SCREENLAYOUT_SIZE_NORMAL);
			else if (iDisplaySize == -1 && strKey.equalsIgnoreCase(DISPLAYSIZE_KEY_ALL) == true)
				iDisplaySize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
		}

		return(iDisplaySize);
	}

	/**
	 * Determine if this is a high resolution device
	 */
	public static boolean isHighRes()
	{
		// Measured once through App.sDejaLink; before that activity exists the value stays 0 and
		// reports false.
		if (m_iHighRes == 0)
			isHighRes(App.sDejaLink);
		
		return(m_iHighRes == 1);
	}

	/**
	 * Determine if this is a high resolution device
	 */
	public static boolean isHighRes(Activity activity)
	{
		// Only a positive answer is cached. A screen that is not high-res stays 0 and is measured
		// again on every call.
		if (m_iHighRes == 0 && activity != null)
		{
			// Example: 480x800 or 800x480 counts as high-res; 480x640 does not.
			int iWidth  = activity.getWindowManager().getDefaultDisplay().getWidth();
			int iHeight = activity.getWindowManager().getDefaultDisplay().getHeight();

			// See if we're in portrait mode and high res, or landscape mode (swapped width and height) high res 
			if ((iWidth >= 480 && iHeight >= 800) || (iHeight >= 480 && iWidth >= 800))
				m_iHighRes = 1;
		}        
		
		if (m_iHighRes == 1)
			return(true);
		
		return(false);
	}

	/**
	 * Determine if this is a extra high resolution device
	 */
	public static boolean isXHighRes(Activity activity)
	{
		if (m_iXHighRes == 0 && activity != null)
		{
			// Example: 1080x1920 passes (at least 900 by 1700); 720x1280 does not.
			int iWidth  = activity.getWindowManager().getDefaultDisplay().getWidth();
			int iHeight = activity.getWindowManager().getDefaultDisplay().getHeight();

			// See if we're in portrait mode and high res, or landscape mode (swapped width and height) high res 
			if ((iWidth >= 900 && iHeight >= 1700) || (iHeight >= 900 && iWidth >= 1700))
				m_iXHighRes = 1;
		}        
		
		if (m_iXHighRes == 1)
			return(true);
		
		return(false);
	}

	/**
	 * Classify the screen by its pixel area divided by the display density
	 * @return 0=small, 1=normal, 2=large, 3=extra large
	 */
	public static int getScreenSize(Context context) 
	{
		// 470 * 320 = 150,400 density-independent square pixels; smaller screens count as small
		// (0).
		int lowDensityArea = 470 * 320; // below this area the screen counts as small
		
        final int UNDEFINED = 0;
        final int NORMAL    = 1;
        final int LARGE     = 2;
        final int XLARGE    = 3;
        
		DisplayMetrics dm = new DisplayMetrics();
	    WindowManager wm  = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(dm);
	      
	    int screenWidth  = wm.getDefaultDisplay().getWidth();
	    int screenHeight = wm.getDefaultDisplay().getHeight();
	    // Area is width times height in pixels divided by density. Examples: 480x800 at density
	    // 1.5 gives 256,000, which is normal (1); 720x1280 at 2.0 gives 460,800, which is large
	    // (2); 960*720 = 691,200 and above is extra large (3).
	    int densityArea  = (int)((screenWidth * screenHeight) / dm.density);
	    
        if (densityArea >= 960 * 720)
            return XLARGE;
        else if (densityArea >= 640 * 480)
            return LARGE;
        else if (densityArea >= lowDensityArea)
            return NORMAL;
        else 
            return UNDEFINED;
	}

	/**
	 * Try to detect the screen size to see if it's a small screen or not
	 * @return true if this is detected as a small screen
	 */
	static public boolean isSmallScreen(Context context)
	{
		return(getScreenSize(context) == 0);
	}

	/**
	 * Try to detect the screen size to see if it's a normal screen or not
	 * @return true if this is detected as a normal screen
	 */
	static public boolean isNormalScreen(Context context)
	{
		return(getScreenSize(context) == 1);
	}

	/**
	 * Try to detect the screen size to see if it's a large screen or not
	 * @return true if this is detected as a large screen
	 */
	static public boolean isLargeScreen(Context context)
	{
		return(getScreenSize(context) == 2);
	}

	/**
	 * Try to detect the screen size to see if it's a extra large screen or not
	 * @return true if this is detected as a extra large screen
	 */
	static public boolean isXLargeScreen(Context context)
	{
		return(getScreenSize(context) == 3);
	}

	public static void listServices()
	{
		try
		{
			Log.d("DejaLink", "listServices()");
		}
		catch (Exception ex)
		{
			com.zaldanix.clusbsync.Log.e("DejaLink", "listServices()", ex);
		}

	}

	/**
	 * Logs every installed package and, where a package declares them, the name and authority of
	 * each content provider.
	 */
	public static void logPackages(Context context)
	{
		PackageManager pm          = context.getPackageManager();
		Log.d("DejaLink", "logPackages()");
		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
		int i                      = 0;
		int iCount                 = packages.size();
		
		for (i=0; i<iCount; i++)
		{
			PackageInfo pi = packages.get(i);
			Log.d("DejaLink", "Package(" + i + " of " + iCount + "): " + pi.packageName);
			
			if (pi.providers != null)
			{
				int j=0;
				int iProviderCount = pi.providers.length;
				
				for (j=0; j<iProviderCount; j++)
					Log.d("DejaLink", "  Provider (" + j + " of " + iProviderCount + ") name: " + pi.providers[j].name + "     authority: " + pi.providers[j].authority);
			}
		}
	}

	/**
	 * Determine if the USB sync can run automatically rather than in manual sync mode
	 * 
	 * @param context
	 * @return true unless manual sync mode is set, false otherwise. 
	 */
	public static boolean isUsbApiUsable(Context context)
	{
		if (m_iUsbApiUsable == 0)
		{
			m_iUsbApiUsable = 1;
		}
		
		// WPDSync always uses the manual sync mode
		if (isWPDSync() )
		{
			m_bManualSyncMode = true;
		}
		
		// BlackBerry devices and the PlayBook always use the manual sync mode
		if (App.isBBPlaybook() == true || App.isBlackBerry(context) == true)
		{
			m_bManualSyncMode = true;
		}
		
		return(m_bManualSyncMode == false);
	}

	/**
	 * Zips the database, the alarm database and every log*.txt file in the log folder, then opens
	 * a share intent with the zip attached and a fixed recipient, subject and text.
	 */
	public static void emailLog(Context context)
	{
		Log.d("DejaLink", "emailLog()");
		boolean bSuccess     = false;
		String zipFilename   = null;
		File fLogFolder      = new File(App.getStorageLocationLog());
		File[] logFolderFiles;
        ArrayList<String> filesToZip    = new ArrayList<String>();
        
		String[] logFiles=new String[]
		    {
		     App.getStorageFileLog(), 				    
		     App.getStorageFileDb()
		    };

		//create a buffer to improve copy performance later.
        byte[] buffer = new byte[20000];
        File file;
        
		try 
        {
			// Copy logs to external storage when the app uses local storage
			if (App.useLocalStorageForApp(context) == true)
			{
				file=new File(App.getStorageLocationExternalIntent(context) );
				
		        if (!file.exists()) 
		        	file.mkdir();
		        
				zipFilename = App.getStorageLocationExternalIntent(context) + "log.zip";
				// With local storage, the zip goes to the external intent folder, and the log is
				// also copied there as log.txt.
				Utility.copyFile(App.getStorageFileLog(), App.getStorageLocationExternalIntent(context) + "log.txt", true);
			}
			else
			{				
				zipFilename = App.getStorageLocationLog() + "log.zip";
			}
			
			// delete it first
	        file =new File(zipFilename);
	        // An old zip is deleted first, so no stale entries remain.
	        if ( file.exists() ) file.delete();

	        //FileOutputStream object is obtained and wrapped in ZipOutputStream object.
	    	FileOutputStream fos = new FileOutputStream(zipFilename);
	    	ZipOutputStream zos = new ZipOutputStream(fos);
	    	zos.setLevel(Deflater.DEFAULT_COMPRESSION);

	    	filesToZip.add(App.getStorageFileDb() );
	    	filesToZip.add(App.getStorageFileAlarmDb(context));
	    	
	    	// create a list with all the log files, to zip
	    	logFolderFiles = fLogFolder.listFiles();
	    	for (File f : logFolderFiles)
	    	{
	    		String strFilename = f.getName().toLowerCase();
	    		// Names are compared in lower case, so "Log_2.TXT" matches.
	    		if (strFilename.startsWith("log") && strFilename.endsWith(".txt"))
	    		{
	    			filesToZip.add(f.getAbsolutePath() );
	    		}
	    	}

	    	// Create the array from the list
	        String[] strFilenames = new String[filesToZip.size()];
	        strFilenames = filesToZip.toArray(strFilenames);	   	    
	    	
			//for each log file to zip. check if it exist, add it to the file. finally close the zip file
			int numberOfFiles = strFilenames.length;
			for(int i=0;i< numberOfFiles ;i++) 
			{
				 //create a new file, to check if file exists.
				 file = new File(strFilenames[i]);
				 // Files that do not exist are skipped, so a missing alarm database does not stop
				 // the zip.
				 if (file.exists()) 
				 {
				    //create object of FileInputStream for source file.			    	
					FileInputStream fis = new FileInputStream(strFilenames[i]);
				    	
					//end of the file name is found to name the zip entry.
					zos.putNextEntry(new ZipEntry(file.getName()));
				    	
					int length;
				    // Copies in chunks of up to 20,000 bytes through the shared buffer.
				    while ((length = fis.read(buffer,0,20000)) > 0) 
				    {
				      zos.write(buffer, 0, length);
				    }
				    	
				    zos.closeEntry();
				     	
				    //close the InputStream
				    fis.close();
				 }
			 }//for

			//close the ZipOutputStream
			zos.close();
			bSuccess = true;
		 } 
		 catch (Exception ex) 
		 {
			com.zaldanix.clusbsync.Log.e("DejaLink", "emailLog()", ex);
		 }	

		// The share intent is built only after the zip has been closed without an exception.
		if (bSuccess)
		{
			try
			{
				File fileToShare = new File(zipFilename);
				String strMIME = "text/csv";
				Intent emailIntent = BaseActivity.getSharedFileIntent(context, fileToShare, strMIME);
				
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,   new String[]{"support@vendor.example"});
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,    "Log for " + context.getString(R.string.app_name));
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " Log");
				emailIntent.setType(strMIME);
				context.startActivity(emailIntent);
			}
			catch (Exception ex)
			{
				com.zaldanix.clusbsync.Log.e("DejaLink", "emailLog()", ex);
			}			
		}		
		
	}
	public static interface GenericProgressCallback
	{
		//onProgress returns true to continue and false to abort
		public boolean onProgress(String sMessage, int nPercent, int nOverallPercent, int iStage);
		public void onComplete();	//Called when the operation is complete
    }

	/**
	 * Dumps Android contact, calendar and account tables and several directories into the app log.
	 * It reports three overall progress steps (0, 1, 2) at stage 2 and then calls onComplete.
	 */
	public static void logAndroidDB(Context c, GenericProgressCallback callback)
	{
		Log.d("DejaLink", "logAndroidDB()");
	    try
	    {
			ContentResolver cr;
			int iOverallPercentage = 0;
			
			cr = c.getContentResolver();

			if (callback != null){callback.onProgress(null, -1,  iOverallPercentage, 2); iOverallPercentage++;}
			// The newer contact tables when App.useContact20 is true, otherwise the older contacts
			// provider paths.
			if(App.useContact20())
			{
				logUri(ContactsSync20.getRawContacts_CONTENT_URI(), cr, callback);
				logUri(ContactsSync20.getContacts_CONTENT_URI(),    cr, callback);
				logUri(ContactsSync20.getData_CONTENT_URI(),        cr, callback);
				logUri(ContactsSync20.getGroup_CONTENT_URI(),       cr, callback);
			}
			else
			{
				logUri(Uri.parse("content://contacts/people"),           cr, callback);
				logUri(Uri.parse("content://contacts/contact_methods"),  cr, callback);
				logUri(Uri.parse("content://contacts/phones"),           cr, callback);
				logUri(Uri.parse("content://contacts/organizations"),    cr, callback);
				logUri(Uri.parse("content://contacts/groups"),           cr, callback);
				logUri(Uri.parse("content://contacts/groupmembership"),  cr, callback);
				logUri(Uri.parse("content://contacts/photos"),           cr, callback);
			}
			if (callback != null){callback.onProgress(null, -1, iOverallPercentage, 2); iOverallPercentage++;}
	        
			logUri(CalendarTable.CALENDARS_URI,       cr, callback);
	        logUri(CalendarTable.CONTENT_URI,         cr, callback);
	        logUri(CalendarTable.REMINDERS_URI,       cr, callback);
	        logUri(CalendarTable.CALENDAR_ALERTS_URI, cr, callback);
	        logUri(CalendarTable.ATTENDEE_URI,        cr, callback);

	        if(App.useLocalStorageForApp(c) == true)
	        	Log.logInternalData(c);
	        
			if(App.useContact20())
			{
				ContactsSync.ClxAccount clxAccounts[] = ContactsSync.getAccounts(c);
				if(clxAccounts != null)
				{
			        int iCount = clxAccounts.length;
					Log.d("DejaLink", "Accounts (" + iCount + " accounts)");
					for (int i=0; i < iCount; i++)
					{
						Log.d("DejaLink", "Account " + (i+1) + " of " + iCount + ": " + clxAccounts[i].sAccountName + " [" + clxAccounts[i].sAccountType + "]"); 
					}
				}
				else
					Log.d("DejaLink", "No accounts detected");
			}

			if(App.GetSdkVersion() >= 5)
				OS20Helper.getAccountTypeInfo(c);

			//Log the directories
			Log.logDirectory(null);
			Log.logDirectory("/sdcard/");
			Log.logDirectory("/");
			if(Environment.getExternalStorageDirectory().toString().toLowerCase().startsWith("/sdcard") == false)
				Log.logDirectory(Environment.getExternalStorageDirectory().toString());
			Log.logDirectory(App.getStorageLocation());
			if(App.isBionic())
				Log.logDirectory("/sdcard-ext/");
			if((new File("/emmc/")).exists())
				Log.logDirectory("/emmc/");
			
			//Log the system directories
	        Log.d("DejaLink", "getDataDirectory() = " + Environment.getDataDirectory());
	        Log.d("DejaLink", "getExternalStorageDirectory() = " + Environment.getExternalStorageDirectory());
	        Log.d("DejaLink", "getRootDirectory() = " + Environment.getRootDirectory());
	        Log.d("DejaLink", "getDatabasePath() = " + c.getDatabasePath("temp.db"));
	        Log.d("DejaLink", "getDir(MODE_PRIVATE) = " + c.getDir("temp.txt", Context.MODE_PRIVATE));
	        // The world-writable mode throws a SecurityException from Android N on, so it is
	        // logged only on older versions.
	        if (App.GetSdkVersion() < Build.VERSION_CODES.N)
	        	Log.d("DejaLink", "getDir(MODE_WORLD_WRITEABLE) = " + c.getDir("temp2.txt", Context.MODE_WORLD_WRITEABLE));
	        Log.d("DejaLink", "getFilesDir() = " + c.getFilesDir());
	        
			if (callback != null){callback.onProgress(null, -1, iOverallPercentage, 2);}
			if (callback != null){callback.onComplete();}
	    }
	    catch (Exception e)
	    {
	    	Log.e("DejaLink", "logAndroidDB()", e);
	    }
	}

	/**
	 * Keeps the privacy password window sliding. Each call while the window is open pushes its end
	 * to now + PRIVACY_EXPIRATION_TIME, and a call after it expired closes it. With no password
	 * stored and bRequestPassword set, the window opens without asking.
	 */
	public static void refreshPrivacyPassword(boolean bRequestPassword)
	{
		if(App.DB != null)
			PRIVACY_EXPIRATION_TIME = App.getPrefLong("privateTimeout", 300000);
		
		//Refresh the timeout so the password stays good for another timeout period
		if(m_bPrivatePasswordEntered == true)
		{
			// Example with a five-minute timeout: a call two minutes after the last moves the end
			// to now + 5 min; a call six minutes after finds it past and clears the entered flag.
			if(m_lPrivatePasswordExpirationTime > System.currentTimeMillis() || m_lPrivatePasswordExpirationTime == 0)
				m_lPrivatePasswordExpirationTime = System.currentTimeMillis() + PRIVACY_EXPIRATION_TIME;
			else
			{
				m_bPrivatePasswordEntered = false;
				m_lPrivatePasswordExpirationTime = 0;
			}
		}

		//Resetup the timeout time if there is no password
		if(bRequestPassword && m_bPrivatePasswordEntered == false && App.DB != null)
		{
			String sPassword = App.getPrefStr("privatePassword", "");
			if(sPassword == null || sPassword.length() == 0)
			{
				m_lPrivatePasswordExpirationTime = System.currentTimeMillis() + PRIVACY_EXPIRATION_TIME;
				m_bPrivatePasswordEntered = true;
			}
		}
	}

	/**
	 * Refreshes first, so an expired window reports false and an empty stored password can open
	 * it.
	 */
	public static boolean isPrivacyPasswordValid(boolean bRequestPassword)
	{
		refreshPrivacyPassword(bRequestPassword);
		
		return m_bPrivatePasswordEntered;
	}

	public static void refreshEncryptionPassword()
	{
		refreshEncryptionPassword(false);
	}

	/**
	 * A negative timeout or an unencrypted database means no expiry, shown as Long.MAX_VALUE.
	 * Otherwise the timeout moves only when asked, while the last-refresh window is always
	 * renewed: one minute when the timeout is 60,000 ms, else fifteen.
	 */
	public static void refreshEncryptionPassword(boolean bRefreshTimeoutTime)
	{
		// Default 900,000 ms, fifteen minutes.
		long lTimeoutTime = App.getPrefLong("encryptionTimeout", 900000);
		
		if(lTimeoutTime < 0 || (App.DB != null && App.DB.isEncrypted() == false))
		{
			//No timeout
			m_lEncryptionTimeoutTime = Long.MAX_VALUE;
			m_lEncryptionTimeoutLastRefresh = Long.MAX_VALUE;
		}
		else
		{
			//Refresh the timeout so the password stays good for another timeout period
			if(bRefreshTimeoutTime == true)
				m_lEncryptionTimeoutTime = System.currentTimeMillis() + lTimeoutTime;
			
			if(lTimeoutTime == 60000)
				m_lEncryptionTimeoutLastRefresh = System.currentTimeMillis() + (60000);		//One minute
			else
				m_lEncryptionTimeoutLastRefresh = System.currentTimeMillis() + (60000 * 15);	//Fifteen minutes
		}
	}

	/**
	 * Valid while either window is still open, and always valid when the open database is not
	 * encrypted.
	 */
	public static boolean isEncryptionValid()
	{
		boolean bValid = (System.currentTimeMillis() <= m_lEncryptionTimeoutLastRefresh) || (System.currentTimeMillis() <= m_lEncryptionTimeoutTime); 
		
		if(App.DB != null)
		{
			//Only valid if there is the encrypted database
			if(App.DB.isEncrypted() == false)
				bValid = true;
		}
		
		return bValid;
	}

	/**
	 * Remaining milliseconds of the privacy window, or -1 when it is unset or has passed.
	 */
	public static long getPrivacyTimeoutMilliseconds()
	{
		if(m_lPrivatePasswordExpirationTime > 0 && System.currentTimeMillis() < m_lPrivatePasswordExpirationTime)
			return m_lPrivatePasswordExpirationTime - System.currentTimeMillis();
		else
			return -1;	//Set to -1 if the timeout has already passed
	}

	public static void logUri(Uri uri, ContentResolver cr)
	{
		logUri(uri, cr, null);
	}

	public static void logUri(Uri uri, ContentResolver cr, GenericProgressCallback callback)
	{
		if (uri == null){return;}
		if (cr == null){return;}
		
		String sSelection     = null;
		String sSelectionArgs[] = null;
		
		// Raw contacts are filtered to deleted=0, so removed rows are not logged.
		if(uri.equals(ContactsSync20.getRawContacts_CONTENT_URI()) && App.useContact20() == true)
		{
			sSelection = "deleted=?";		//Filter out the deleted records
			sSelectionArgs = new String[]{"0"};
		}
		logUri(uri, cr, sSelection, sSelectionArgs, callback);
	}

	//Log the fields of the specified URI
	public static void logUri(Uri uri, ContentResolver cr, String sSelection, String sSelectionArgs[])
	{
		logUri(uri, cr, sSelection, sSelectionArgs, null);
	}

	//Log the rows of the specified cursor
	public static void logCursor(String sUri, Cursor cr)
	{
		logCursor(sUri, cr, null);
	}

	//Log the rows of the specified cursor
	public static void logCursor(String sUri, Cursor cr, GenericProgressCallback callback)
	{
		// Logs the column names as one tab-separated line and then each row the same way.
		// setLogStage marks the step reached, so a crash can be located.
		Cursor cursor = cr;
		StringBuffer sNewLine = new StringBuffer(8192);
		int iColCount = cursor.getColumnCount();
		int iRecordCount = 0;
		
		Log.setLogStage(1);
		Log.log("logCursor(" + sUri + ") (rows = " + cursor.getCount() + ")", false);
		
		//Log the column names
		for(int i=0; i < iColCount; i++)
		{
			if(i > 0)
				sNewLine.append("\t");
			
			sNewLine.append(cursor.getColumnName(i));
		}
		Log.log(sNewLine.toString(), false);
		Log.setLogStage(2);

		//Log the records
		int iRowCount  = cursor.getCount();
		boolean bMoreRows = cursor.moveToFirst();
		boolean bContinue = true;
		int iChar;
		while(bMoreRows && bContinue == true)
		{
			Log.setLogStage(3);
			sNewLine = new StringBuffer(8192);
			
			iRecordCount++;
			for(int i=0; i < iColCount; i++)
			{
				// Called once per column with percent iRecordCount * 100 / iRowCount; for example,
				// row 3 of 12 gives 25. false stops this row and the loop over rows.
				if(callback != null){bContinue = callback.onProgress(null, iRecordCount * 100/ iRowCount, -1, -1); if(bContinue == false){break;}}
				
				if(i > 0)
					sNewLine.append("\t");
	
				String sField = null;
				try
				{
					Log.setLogStage(4);
					sField = cursor.getString(i);
				}
				catch(Exception e)
				{
					//Not readable as a string so log it as binary
					try
					{
						Log.setLogStage(5);
						// Columns that cannot be read as text are logged as binary: the size and
						// at most 52 byte values, with "..." once the 52nd has been written.
						byte[] btField = cursor.getBlob(i);
						
						int iLength = btField.length;
						String sBinary = "<" + "[Binary size=" + iLength + "]";
						for(iChar = 0; iChar < iLength; iChar++)
						{
							sBinary += " " + Byte.toString(btField[iChar]);
							if(iChar > 50)
							{
								sBinary += "...";
								break;
							}
						}
						sBinary += ">";
						sField = sBinary;
					}
					catch(Exception e1)
					{
						sField = "<exception>";
					}
				}
				
				Log.setLogStage(6);
				if(sField != null)
				{
					Log.setLogStage(7);
					// Tabs and line breaks inside a field are escaped, so each record stays on one
					// line. "\r\n" is folded before a lone "\r", so a Windows break becomes one
					// <cr>, not two.
					sField = sField.replace("\t", "<tab>");			//Replace tabs
					sField = sField.replace("\r\n", "\n");			//Replace dos new lines
					sField = sField.replace("\r", "\n");			//Replace mac new lines
					sField = sField.replace("\n", "<cr>");			//Replace the remaining new lines
					sNewLine.append(sField);
				}
			}
			
			Log.setLogStage(8);
			bMoreRows = cursor.moveToNext();
			Log.setLogStage(9);
			Log.log(sNewLine.toString(), false);
		}
		
		Log.log("Record count: " + iRecordCount, false);
		Log.setLogStage(0);
	}

	//Log the fields of the specified URI using the given selection
	public static void logUri(Uri uri, ContentResolver cr, String sSelection, String sSelectionArgs[], GenericProgressCallback callback)
	{
		// Queries every column. A null cursor is logged with its selection and arguments, and the
		// cursor is closed after the try in every case.
		if (cr == null){return;}
		if (uri == null){return;}
		Cursor c = null;
		try
		{
			c = cr.query(uri, null, sSelection, sSelectionArgs, null);
			if(c != null)
				logCursor(uri.toString(), c, callback);
			else
			{
				if(sSelection == null)
					sSelection = "null";
					
				StringBuffer strArgs = new StringBuffer(256);
				if(sSelectionArgs != null)
				{
					for(String sArg: sSelectionArgs)
					{
						if(strArgs.length() > 0)
							strArgs.append(",");
						
						strArgs.append(sArg);
					}
				}
				else
					strArgs.append("null");
				
				Log.d("DejaLink", "logUri(" + uri.toString() + ") failed to retrieve cursor (Selection=" + sSelection + ", SelectionArgs=" + strArgs.toString() + ")");
			}
		}
		catch (Exception e)
		{
			Log.e("DejaLink", "logUri(" + uri.toString() + ") failed", e);
		}
		
        if(c != null)
        	c.close();
	}

	/**
	 * Rebuilds the entries in display order; App.useNewInterface picks the alternate drawables.
	 */
	protected void initializeIconEntries()
	{
		if(App.isPlanPlus(getContext()))
			initializeIconEntriesPlanPlus();
		else
		{
			m_cIconEntries.clear();
			m_cIconEntries.add(new IconEntry(ID_CONTACTS,  getString(R.string.Contacts),              App.useNewInterface(getContext()) ? R.drawable.main_contacts_newinterface        : R.drawable.main_contacts));
			m_cIconEntries.add(new IconEntry(ID_CALENDAR,  getString(R.string.calendar),              App.useNewInterface(getContext()) ? R.drawable.main_calendar_newinterface        : R.drawable.main_calendar));
			m_cIconEntries.add(new IconEntry(ID_TASKS,  getString(R.string.Tasks),                 App.useNewInterface(getContext()) ? R.drawable.main_tasks_newinterface           : R.drawable.main_tasks));
			m_cIconEntries.add(new IconEntry(ID_NOTES,  getString(R.string.Memos),                 App.useNewInterface(getContext()) ? R.drawable.main_notepad_newinterface         : R.drawable.main_notepad));
			m_cIconEntries.add(new IconEntry(ID_TODAYVIEW,  getString(R.string.app_name_Today),        App.useNewInterface(getContext()) ? R.drawable.main_today_newinterface           : R.drawable.main_today));
			m_cIconEntries.add(new IconEntry(ID_ALARMS, getString(R.string.app_name_alarms),       App.useNewInterface(getContext()) ? R.drawable.main_alarms_newinterface          : R.drawable.main_alarms));
			m_cIconEntries.add(new IconEntry(ID_EXPENSES,  getString(R.string.app_name_Expense),      App.useNewInterface(getContext()) ? R.drawable.main_expense_newinterface         : R.drawable.main_expense));
			m_cIconEntries.add(new IconEntry(ID_HISTORY, getString(R.string.app_name_Journal),      App.useNewInterface(getContext()) ? R.drawable.main_journal_newinterface         : R.drawable.main_journal));
			m_cIconEntries.add(new IconEntry(ID_SYNC,  getString(R.string.Sync),                  App.useNewInterface(getContext()) ? R.drawable.main_sync_newinterface            : R.drawable.main_sync));
			m_cIconEntries.add(new IconEntry(ID_OPTIONS,  getString(R.string.options),               App.useNewInterface(getContext()) ? R.drawable.main_settings_newinterface        : R.drawable.main_settings));
			m_cIconEntries.add(new IconEntry(ID_CATEGORIES,  getString(R.string.categories),            App.useNewInterface(getContext()) ? R.drawable.main_categories_newinterface      : R.drawable.main_categories));
			m_cIconEntries.add(new IconEntry(ID_TEMPLATES, getString(R.string.app_name_templates),    App.useNewInterface(getContext()) ? R.drawable.main_templates_newinterface        : R.drawable.main_templates));
			m_cIconEntries.add(new IconEntry(ID_READANDROID, getString(R.string.menu_read_android_data),App.useNewInterface(getContext()) ? R.drawable.main_reread_newinterface           : R.drawable.main_reread));
			// The Shortcuts icon appears only with the old interface and outside two device
			// checks.
			if(App.isNook() == false && App.isBlackBerry(getContext()) == false && App.useNewInterface(getContext()) == false)
				m_cIconEntries.add(new IconEntry(ID_SHORTCUTS, getString(R.string.app_name_shortcuts),    App.useNewInterface(getContext()) ? R.drawable.main_shortcuts_newinterface        : R.drawable.main_shortcuts));
			if(App.isNook() == false)
				m_cIconEntries.add(new IconEntry(ID_WIZARD, getString(R.string.setup_wizard),          App.useNewInterface(getContext()) ? R.drawable.main_wizard_newinterface           : R.drawable.main_wizard));
			if(App.isNook() == false)
				m_cIconEntries.add(new IconEntry(ID_RELEASENOTES, getString(R.string.app_name_ReleaseNotes), App.useNewInterface(getContext()) ? R.drawable.main_releasenotes_newinterface     : R.drawable.main_releasenotes));
			m_cIconEntries.add(new IconEntry(ID_EXIT, getString(R.string.exit),                  App.useNewInterface(getContext()) ? R.drawable.main_exit_newinterface            : R.drawable.main_exit));
		}
	}

	/**
	 * A fixed set of seven icons with the plain drawables, used by PlanPlus builds.
	 */
	protected void initializeIconEntriesPlanPlus()
	{
		m_cIconEntries.clear();
		m_cIconEntries.add(new IconEntry(ID_TODAYVIEW,  getString(R.string.app_name_Today),        R.drawable.main_today));
		m_cIconEntries.add(new IconEntry(ID_PLANNING, getString(R.string.Planning),              R.drawable.main_planning));
		m_cIconEntries.add(new IconEntry(ID_CALENDAR,  getString(R.string.calendar),              R.drawable.main_calendar));
		m_cIconEntries.add(new IconEntry(ID_TASKS,  getString(R.string.Tasks),                 R.drawable.main_tasks));
		m_cIconEntries.add(new IconEntry(ID_CONTACTS,  getString(R.string.Contacts),              R.drawable.main_contacts));
		m_cIconEntries.add(new IconEntry(ID_NOTES,  getString(R.string.Memos),                 R.drawable.main_notepad));
		m_cIconEntries.add(new IconEntry(ID_PRIVACY, getString(R.string.app_name_privacy),      R.drawable.settings_private_newinterface));
	}

	//Schedule the next alarm check
	public static void scheduleNextAlarmCheck(final Context context)
	{
		//Done in a separate thread
		new Thread()
		{
		    public void run()
		    {
		    	try
		    	{
			    	Log.d("DejaLink", "scheduleNextAlarmCheck() Retrieving alarm service");
			        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			        if(am != null)
			        {
				        // 12 * 60 * 60 * 1000 = 43,200,000 ms. The first check is 12 h from now
				        // and it repeats every 12 h; FLAG_CANCEL_CURRENT replaces any earlier
				        // PendingIntent for the same action.
				        long lMilliSeconds = System.currentTimeMillis() + (12 * 60 * 60 * 1000);	//Start over twelve hours
				        
				        Intent i = new Intent(context, GenericBroadcastReceiver.class);
				        i.setAction("com.zaldanix.clusbsync.SCHEDULE_NEXT_ALARM_CHECK");
	
				        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				        Log.d("DejaLink", "scheduleNextAlarmCheck() Setting alarm");
				        am.setRepeating(AlarmManager.RTC_WAKEUP, lMilliSeconds, 12 * 60 * 60 * 1000, pendingIntent);	//Repeat every twelve hours
				        Log.d("DejaLink", "scheduleNextAlarmCheck() Alarm set");
			        }
		    	}
		    	catch(Exception e)
		    	{
		    		Log.e("DejaLink", "scheduleNextAlarmCheck()", e);
		    	}
		    }
		}.start(); 
	}

	/**
	 * Sets one alarm for the next cloud, wireless or PlanPlus auto sync and keeps
	 * "wirelessNextAutoSync" within one interval of now.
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
					lNextSync = App.getPrefLong("wirelessNextAutoSync", 0L);
					lNow      = System.currentTimeMillis();
					// Example with a 60-minute interval at 12:00: a stored 10:30 (over one
					// interval ago) becomes 12:00:15; 11:30 becomes 13:00; 14:00 (over one
					// interval ahead) becomes 13:00; 12:40 stays.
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
					
					if(App.DB != null)
						App.setPrefLong("wirelessNextAutoSync", lNextSync);
					else
						Log.d("DejaLink", "Database unavailable, Unable to write next auto sync time");

					iAlarmIntent = new Intent(context, LocalBroadcastReceiver.class);
					iAlarmIntent.setAction("com.zaldanix.clusbsync.SCHEDULE_NEXT_AUTOSYNC");
					sender = PendingIntent.getBroadcast(context, 0, iAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					// A one-shot alarm. onResume calls this method again on every resume.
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
	 * Trigger time 1000 ms after the epoch is long past, so the alarm fires at once.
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
	 * -1 asks for the stored interval.
	 */
	public static void scheduleNextAndroidAutoSync(Context context, String sReason)
	{
		scheduleNextAndroidAutoSync(context, -1, sReason);
	}

	/**
	 * A negative interval reads "androidAutoSyncAutoSyncTime", where 0 means never. A stored time
	 * in the past or more than one interval ahead becomes now + interval; for example, the 30,000
	 * ms passed by sync() moves it to 30 s from now.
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
	 * Starts CloudSyncService unless it is already syncing; in that case it only reattaches the
	 * callback. bShowProgress false skips the dialog, as onResume uses it.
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
	 * Two gates come first: an unfinished setup opens the wizard, and the first sync asks once
	 * about auto sync. The prompt's buttons call this method again.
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
			if(PlanPlusSyncService.startSync(getContext(), "DejaLink.syncPlanPlus()", PlanPlusSyncService.SYNC_TYPE_MANUAL)) {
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

	/**
	 * Same pattern as syncCloud for the wireless service. startService returns null when the
	 * service cannot be found.
	 */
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
	 * Stops the service if it is syncing and marks the sync canceled either way.
	 */
	protected void cancelWirelessSync() {
		Log.d("DejaLink", "cancelWirelessSync()");
    	if(WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing()) {
    		WirelessSyncService.Instance.stopService();
    	}

		showMessage(getString(R.string.sync_cancel));
		m_bCanceledSync = true;
	} // cancelWirelessSync()

	/**
	 * Result 1000002 offers to switch devices and sync again. 0 shows success and rebuilds derived
	 * data, and any other code shows its message and does a smaller rebuild.
	 */
	protected void onWirelessSyncComplete(int iResult)
	{
		Log.d("DejaLink", "onWirelessSyncComplete()");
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
				Log.d("DejaLink", "onWirelessSyncComplete() completed successfully (" + getString(R.string.key_syncComplete) + ")");
				showMessage(getString(R.string.key_syncComplete));
				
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
				// Codes: 1000001 canceled, 1 credentials, 1000000 connection, 5, 7 and 10 card,
				// 1000003, 1000004 and 100 other side syncing, anything else failed.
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
				
				AlarmDatabase.logAlarm("DejaLink", "Rebuilding internal events due to wireless sync completing (sync failed)");
				App.DB.updateEventLocalTimes();
				App.DB.rebuildInternalEvents(this);
				App.DB.restoreRingtones();  // Update event ringtones if they were changed
				App.DB.updateOldCompletedEvents();				
			}
		}

		setProgressVisible(false);
		
		// Update the display of the last sync time on this Activity
		updateLastSyncTimeDisplay();
	}

	/**
	 * On success, a CloudSync warning (iResultWarning above 0 with text) is shown first, with its
	 * URL if one exists. On failure: 9000 canceled, 1 credentials, 3 account disabled, 4 device
	 * disabled, otherwise CloudSync's own message.
	 */
	protected void onCloudSyncComplete(int iResult)
	{
		Log.d("DejaLink", "onCloudSyncComplete(" + iResult + ")");
		if(iResult == 0)
		{
			if(CloudSync.iResultWarning > 0 && CloudSync.sResultMessage.length()>0) {
		    	// Show warning, or low on space message
		    	if(CloudSync.sResultUrl != null && CloudSync.sResultUrl.length() > 0)
		    		showGenericUrlMessage(CloudSync.sResultMessage, null, CloudSync.sResultUrl, CloudSync.sResultUrl);
		    	else
		    		showGenericUrlMessage(CloudSync.sResultMessage, null, "", "");
			}
			
			showMessage(getString(R.string.key_syncComplete));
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
				// The intent is kept by showMessage and started by onSyncProgressOK when the user
				// presses the button.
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
						// A message with a URL replaces the progress dialog with a link dialog.
						if(m_cSyncProgressDialog != null)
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

		if(isAutoSyncAndCloseMode())
		{
			// Mark the auto sync on launch as finished
			m_bFinishedAutoSyncOnLaunch = true;
		}

		setProgressVisible(false);
		
		// Update the display of the last sync time on this Activity
		updateLastSyncTimeDisplay();
	}	

	/**
	 * Code 5000 counts as success, like 0.
	 */
	protected void onPlanPlusSyncComplete(int iResult)
	{
		Log.d("DejaLink", "onPlanPlusSyncComplete(" + iResult + ")");
		if(iResult == 0 || iResult == 5000)
			showMessage(getString(R.string.key_syncComplete));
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

	/**
	 * The PIM name is matched on "palm" in any case; an empty name gives -1.
	 */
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
		// Decides what the dialog button does. Service syncs (2; 3, 6, 7; 4; 9) are canceled if
		// running. For the USB sync: manual mode in state 3 closes the app, a cancel button in
		// state 3 without the USB API cancels, and OK after the handheld half unmounts and sets
		// the 20 s deadline that onResume looks for.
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
		else if(m_bManualSyncMode && m_iSyncInfo == SYNCINFO_PC_TO_HH)
		{
			// In manual sync mode pressing OK closes the app
			if(m_cSyncProgressDialog != null)
			{
				m_cSyncProgressDialog.dismiss();
				m_cSyncProgressDialog = null;
			}
			App.closeDatabase();
			finish();
		}
		else if(m_cSyncProgressDialog.isCancelButton() && !isUsbApiUsable(getContext())
    			&& m_iSyncInfo == SYNCINFO_PC_TO_HH && !m_bCanceledSync) {
    		sync(SYNC_DO_NOTHING);
		}
		else if(!m_bSyncing && m_iSyncInfo == SYNCINFO_PC_TO_HH && !m_bCanceledSync) {
			if(isUsbApiUsable(getContext())) {
	    		Log.d("DejaLink", "ProgressDialog.onClick() - unmounting");
	    		if(isMSMSync())
	    			mount_Unmount_USB(this);
	    		Log.d("DejaLink", "Setting LOCAL_SETTING_UNMOUNTING_FOR_END_OF_SYNC");
	    		// 20 * 1000 = 20,000 ms: a resume within 20 s starts the PC-changes sync.
	    		App.setLocalSetting(getContext(), "UnmountingForEndOfSync", System.currentTimeMillis() + (20 * 1000));
	    		Log.d("DejaLink", "Unmounted");
			}
    	}
		else if(m_cSyncProgressDialog.isCancelButton())  // Cancel button was pressed rather than ok
		{
			// Cancel was pressed, if syncing then pressing it should cancel
			Log.d("DejaLink", "ProgressDialog.onClick() - canceling");
			if(m_bSyncing == true)
				sync(SYNC_DO_NOTHING);
			else
				m_cSyncProgressDialog.dismiss();
		}
    	else if(!App.isStorageAvailable() && isUsbApiUsable(getContext()))
    	{
    		Log.d("DejaLink", "ProgressDialog.onClick() - unmounting");
    		if(isMSMSync())
    			mount_Unmount_USB(this);
    	}

		// Started after whichever branch ran, including the service cancels.
		if(m_cSyncProgressIntentLaunchOnOK != null)
			startActivity(m_cSyncProgressIntentLaunchOnOK);
    }

    public void syncWifi()
    {
    	syncWifi(true);
    }

	/**
	 * Completion callback with a result code; syncWifi treats 1 from the Bluetooth thread as
	 * success.
	 */
	static public interface GenericCallback{
		public void onComplete(int iResult);
    }

	/**
	 * Handles types 3 (Wi-Fi), 6 (USB debug socket) and 7 (Bluetooth). Type 3 restarts the service
	 * and broadcasts once it has stopped, and type 7 starts the PC Bluetooth thread. The dialog
	 * waits for a reply and retries the broadcast once.
	 */
	protected void syncWifi(boolean bShowProgress)
	{
		long                          lSyncType=0;		
		boolean                       bSyncingOrListening=false;
		boolean                       bSyncing=false;
		boolean                       bRestartedService=false;
		                              
		m_bCanceledSync=false;
		
		bSyncingOrListening=(WifiSyncService.Instance!=null && (WifiSyncService.Instance.isSyncing() || WifiSyncService.Instance.m_bListeningForWifi));

		bSyncing=false;
		if (WifiSyncService.Instance!=null && WifiSyncService.Instance.isSyncing()) bSyncing=true;
		
		lSyncType=App.getPrefLong("syncType", 8L);
		
		if (lSyncType==6) m_lLastSyncType=6;
		else if (lSyncType==7) m_lLastSyncType=7;
		else m_lLastSyncType=3;
		
		if (bSyncingOrListening)
		{
		    // Make sure we know how to notify the user of changes
			WifiSyncService.Instance.setSyncCallback(m_cWifiCallback);
		}
		
		if (WifiSyncService.Instance!=null && WifiSyncService.Instance.isSyncing()) setProgressVisible(true);
		
		String sAddress=WifiSync.getIPAddress(this);
		String sSSID=WifiSync.getWifiSSID(this);
		String sAddressPrev=WifiSync.getWifiIPInfo(sSSID);
        if (bShowProgress==true)
        {
			// Delays passed to showProgressDialog: the first shows the cancel button, the second
			// closes the dialog. -1 disables either one.
			long lTimeoutExtended=(long)2000; // Wait 2 seconds before timeout
			long lTimeout=(long)10000; // Wait 10 seconds before timeout
			
			if (lSyncType==3)
			{
				Log.d("DejaLink", "Restarting wifi service before broadcast");
				bRestartedService=true;
			    stopWifiService(true, getContext(), new WifiSyncService.WifiSyncServiceStopListener() 
				{					
					@Override
					public void onStopService() 
					{
						Log.d("DejaLink", "Wifi service restarted");
						WifiSync.sendBroadcastSync(getContext());
					}
				});
			    
			    // Type 3 while syncing: cancel button after 2 s and no auto close. Otherwise: no
			    // cancel button and a 10 s close check.
			    if (bSyncing==true) 
			    {
				    lTimeout=(long)-1;
			    }
			    else
			    {
			    	lTimeoutExtended=(long)-1;
				    lTimeout=(long)10000; // Wait 10 seconds before timeout
			    }
			}
			else if (lSyncType==7)
			{
				WifiSync.startPCBluetoothSyncThread(new GenericCallback()
				{
					public void onComplete(int iResultCode)
					{                                       
						if (iResultCode!=1)
						{
						    m_handler.post(new Runnable() 
						    {
								public void run() 
								{
									if (m_cSyncProgressDialog!=null)
									{
									    showMessage(getString(R.string.unable_to_connect_to_pc));
									    m_cSyncProgressDialog.setButton(false);
									    m_cSyncProgressDialog.setButtonEnabled(true);
									    m_cSyncProgressDialog.complete();
									} 
								} 
						    });
						}
					}
				});
				// Bluetooth gets no auto close. A failed connect (any result but 1) shows an error
				// on the main thread.
				lTimeout=(long)-1;
			}
			else
			{
				lTimeoutExtended=(long)-1;
				lTimeout=(long)10000; // Wait 10 seconds before timeout
			 }
	
			showProgressDialog(lTimeoutExtended, lTimeout, new DialogProgressAutoCloseListener() 
			{
				// Taken when the dialog opens. A changed command time at the end of the delay lets
				// it close; the first unchanged check rebroadcasts and waits one more delay, and
				// the second closes. With 10,000 ms that means rebroadcast at 10 s and close at 20
				// s.
				private long m_lLastWifiCommandTime=WifiSync.getLastWifiCommandTime();
				private int  m_iOnRetry=0;
				
				public boolean onAutoClose() 
				{
					if (m_lLastWifiCommandTime!=WifiSync.getLastWifiCommandTime()) return true;
					
					// We've already re-tried the broadcast, give up
					if (m_iOnRetry>=1) return true;
					
					Log.d("DejaLink", "syncWifi() First broadcast failed, retrying broadcast");
					m_iOnRetry++;
					WifiSync.sendBroadcastSync(getContext());
					return false;
				} 
			});
	
			if (lSyncType==6) 
			{
				showMessage(getString(R.string.usb_debug_socket_sync_start));
				
			}
			else if (lSyncType==7)
			{
				if (m_bluetoothAdapter==null) m_bluetoothAdapter=BluetoothAdapterHelper.getDefaultAdapter();
				
				showMessage(getString(R.string.dejalink_synchronizing));
			}
			else if (sAddress!=null && sAddress.length()>0) 
			{
				String sMessage=Utility.getString(getString(R.string.wifi_sync_start), sAddress, sSSID);
				// When the address saved for this SSID differs from the current one, a warning is
				// put before the start text.
				if (sAddressPrev!=null && sAddressPrev.equalsIgnoreCase(sAddress)==false)
				{
					sMessage=getString(R.string.wifi_ipaddress_changed)+"\n\n"+sMessage;
				}
				// A sync already running repeats its last stage text instead of the start text.
				if (bSyncing==true) m_cWifiCallback.redisplayLastMessage();
				else showMessage(sMessage);
			}
			
			// Set here whatever happens next, so the launch sync is attempted only once.
			m_bFinishedAutoSyncOnLaunch=true;
        }
        
        // Without an IP address type 3 cannot start, so the dialog is put in a finished state with
        // the error.
        if (bShowProgress==true && (sAddress==null || sAddress.length()==0) && lSyncType==3)
        {
        	Log.d("DejaLink", "No IP Address available, unable to start Wifi Sync Service");
			showMessage(getString(R.string.wifi_syncerror_noipaddress));
			if (m_cSyncProgressDialog!=null)
			{
				m_cSyncProgressDialog.complete();
				m_cSyncProgressDialog.setButton(false);
				m_cSyncProgressDialog.setButtonEnabled(true);
			}
        }
        else if (bSyncingOrListening==false)
        {
        	// Type 3 already restarted the service above, so it is not started twice.
        	if (bRestartedService==false) startWifiService(this);
        }
        else
        {
			Log.d("DejaLink", "Wifi sync already running, showing progress");
			if (bRestartedService==false) startWifiService(this);
        } 
	}

	/**
	 * stopWifiService(true, ...) stops the running sync and then starts the service again, so it
	 * keeps listening.
	 */
	protected void cancelWifiSync()
	{
		Log.d("DejaLink", "cancelWifiSync()");
		showMessage(getString(R.string.sync_cancel));
		m_bCanceledSync=true;
		stopWifiService(true, this, null);
	}

	/**
	 * The stop listener runs on the thread that stopWifiService starts, so the dialog is updated
	 * through runOnUiThread.
	 */
	protected void cancelWifiSyncListening()
	{
		Log.d("DejaLink", "cancelWifiSyncListening()");
		
		showMessage(getString(R.string.sync_cancel));
		stopWifiService(true, this, new WifiSyncService.WifiSyncServiceStopListener() 
		{
			public void onStopService() 
			{
				if (m_cSyncProgressDialog!=null)
				{
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							showMessage(getString(R.string.sync_result_canceled));
							m_cSyncProgressDialog.complete();
							m_cSyncProgressDialog.setButton(false);
							m_cSyncProgressDialog.setButtonEnabled(true);
						}
					});
				} 
			}
		});
	}

	/**
	 * Shows which result applied, then clears m_bCanceledSync for the next sync.
	 */
	protected void onWifiSyncComplete()
	{
		Log.d("DejaLink", "onWifiSyncComplete()");
		setProgressVisible(false);
		if (m_bCanceledSync==true)
		{
			showMessage(getString(R.string.sync_result_canceled));
		}
		else
		{
			showMessage(getString(R.string.key_syncComplete)); // *** What about no days selected for syncing????
		}
		
		if (m_cSyncProgressDialog!=null)
		{
			m_cSyncProgressDialog.complete();
			m_cSyncProgressDialog.setButton(false);
			m_cSyncProgressDialog.setButtonEnabled(true);
		}
		
		m_bCanceledSync=false;
		updateLastSyncTimeDisplay();
		m_bFinishedAutoSyncOnLaunch=true;
	}

	protected void syncAndroid()
	{
		syncAndroid(true);
	}

	/**
	 * Only reattaches to a running native sync; it never starts one.
	 */
	protected void syncAndroid(boolean bShowProgress)
	{
		boolean bSyncing=false;
		
		m_bCanceledSync=false;
		bSyncing=(AndroidSyncService.Instance!=null && AndroidSyncService.Instance.isSyncing());
		
		m_lLastSyncType=4;
		
		if (bSyncing==true)
		{
			AndroidSyncService.Instance.setSyncCallback(mSyncCallback);
			setProgressVisible(true);
		}

		if (bShowProgress==true && bSyncing==true)
		{
			showProgressDialog();
			showMessage(getString(R.string.dejalink_synchronizing));
		}
	}

	/**
	 * A sync that found no categories to sync opens a dialog just to show that error.
	 */
	protected void onAndroidSyncComplete(ContactsSyncInterface csi)
	{
		Log.d("DejaLink", "onAndroidSyncComplete()") ;
		try
		{
			setProgressVisible(false);
			if (m_bCanceledSync==true)
			{
				showMessage(getString(R.string.sync_result_canceled));
			}
			else if (csi!=null && csi.getSyncResultNoCategoriesSyncable())
			{
				if (m_cSyncProgressDialog==null) showProgressDialog();
				showMessage(getString(R.string.error_no_categories_enabled_for_sync));
				
			}
			else
			{
				showMessage(getString(R.string.key_syncComplete)); // *** What about no days selected for syncing????
			}
			
			if (m_cSyncProgressDialog!=null)
			{
				m_cSyncProgressDialog.complete();
				m_cSyncProgressDialog.setButton(false);
				m_cSyncProgressDialog.setButtonEnabled(true);
			} 
		}
		catch(Exception e)
		{
			Log.e("DejaLink", "onAndroidSyncComplete()", e);
		}
		m_bCanceledSync=false;
	}

	/**
	 * Stops the service only if it is syncing, but marks the sync canceled either way.
	 */
	protected void cancelAndroidSync()
	{
		Log.d("DejaLink", "cancelAndroidSync()");
		if (AndroidSyncService.Instance!=null && AndroidSyncService.Instance.isSyncing()) AndroidSyncService.Instance.stopService();
		showMessage(getString(R.string.sync_cancel));
		m_bCanceledSync=true;
	}

	/**
	 * Same as cancelAndroidSync for PlanPlusSyncService.
	 */
	protected void cancelPlanPlusSync()
	{
		Log.d("DejaLink", "cancelPlanPlusSync()");
		if (PlanPlusSyncService.Instance!=null && PlanPlusSyncService.Instance.isSyncing()) PlanPlusSyncService.Instance.stopService();
		showMessage(getString(R.string.sync_cancel));
		m_bCanceledSync=true;
	}

	public static void startSetNextAlarm(Context context)
	{
		startSetNextAlarm(context, true);
	}

	public static void startSetNextAlarm(final Context context, final boolean bRebuildAlarmTable)
	{
		startSetNextAlarm(context, bRebuildAlarmTable, null);
	}
	/**
	 * Runs setNextAlarm on one background thread at a time. While any sync runs or the thread is
	 * busy, a caller with a handler retries every 10 s; without a handler the request is dropped.
	 */
	public static void startSetNextAlarm(final Context context, final boolean bRebuildAlarmTable, final Handler handlerIfThreadInUse)
	{    		
		if (isSyncInProgress())
		{
			Log.d("DejaLink", "startSetNextAlarm() - Ignoring since sync in progress");
			
			if (handlerIfThreadInUse!=null)
			{
				handlerIfThreadInUse.postDelayed(new Runnable() 
				{
					public void run() 
					{
						startSetNextAlarm(context, bRebuildAlarmTable, handlerIfThreadInUse);
					}
				}, 10*1000);
			}
						
			return;
		}
		
		if (m_threadSetNextAlarm!=null)
		{
			if (handlerIfThreadInUse!=null) 
			{
				Log.d("DejaLink", "startSetNextAlarm() - Alarm building thread already running, wait 10 seconds and trying again");
				handlerIfThreadInUse.postDelayed(new Runnable() 
				{
					public void run() 
					{
						startSetNextAlarm(context, bRebuildAlarmTable, handlerIfThreadInUse);
					}
				}, 10*1000);
			}
			else Log.d("DejaLink", "startSetNextAlarm() - Ignoring since already checking for next alarm");
			
			return;
		}

		Log.d("DejaLink", "startSetNextAlarm() - Checking for next alarm");
		m_threadSetNextAlarm=new Thread() 
		{ 
			public void run() 
									{ 
										Log.d("DejaLink", "startSetNextAlarm() thread start");

										if (m_cWakeLockStatic==null)
										{
											PowerManager cPowerManager=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
											m_cWakeLockStatic=cPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CL Tag");
											m_cWakeLockStatic.acquire();
										}
										
										// With the main database open, the alarm is rebuilt from
										// it (0 rebuilds the alarm table, 1 does not); otherwise
										// the alarm database is used alone.
										if (App.DB!=null) App.DB.setNextAlarm(bRebuildAlarmTable ? 0 : 1);
										else if (App.AlarmDB!=null) App.AlarmDB.setNextAlarm();
										
										if (m_cWakeLockStatic!=null) m_cWakeLockStatic.release();
										m_cWakeLockStatic=null; 
										// Cleared at the end, which lets the next request start a
										// thread.
										m_threadSetNextAlarm=null;
										Log.d("DejaLink", "startSetNextAlarm() thread end");
										
				
				} };
		 m_threadSetNextAlarm.start();
	}

	/**
	 * Always false from Android M on. Otherwise true when storage is mounted on the phone, manual
	 * mode is off and mass storage is not connected.
	 */
	public static boolean isPCMode(Context context)
	{
		boolean bResult=false;
		
		if (App.GetSdkVersion()>=Build.VERSION_CODES.M) return false; // No PC Mode on Marshmallow      
      
		try
		{
			if (Environment.getExternalStorageState().contentEquals(Environment.MEDIA_MOUNTED)==true)
			{
				if (isUsbApiUsable(context) && MountUsbManager.isUsbMassStorageConnected()==false)
					bResult=true;
			}
		}
		catch (Exception e) 
		{
			Log.e("DejaLink", "isPCMode()", e);
		}
		
		return bResult;
	}

	protected void startBrowser(String sHomePageURL)
	{
		startBrowser(this, sHomePageURL);
	}

	public static void startBrowser(Context context, String sHomePageURL)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sHomePageURL)));
	}

	protected void showSDCardRequiredDialog()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.sdcard_required);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}

	/**
	 * Starts WifiSyncService only for types 3, 6 and 7 and hands it the current activity's
	 * callback. Returns whether the service was started.
	 */
	public static boolean startWifiService(Context context)
	{
		boolean bSuccess=false;
		
		try
		{
			long lSyncType=0;
			
			if (App.DB!=null) lSyncType=App.DB.getPrefLong("syncType", 8L);
	
			if (lSyncType==3 || lSyncType==6 || lSyncType==7)
			{
				if (context!=null)
				{
					if (context.startService(new Intent(context, WifiSyncService.class))!=null) 
					{
						Log.d("DejaLink", "startWifiService() - Starting wifi sync service");
						if (App.sDejaLink!=null) WifiSyncService.setWifiSyncServiceCallback(App.sDejaLink.m_cWifiSyncServiceCallback);
						bSuccess=true;
					}
					else Log.d("DejaLink", "startWifiService() - Failed to start sync service");
				} 
				else Log.d("DejaLink", "startWifiService() - Invalid context");
			}
		}
		catch (Exception e) 
		{
			Log.e("DejaLink", "startWifiService()", e);
		}

		return(bSuccess);
	}

	public static void stopWifiService()
	{
		stopWifiService(false, null, null);
	}

	/**
	 * The stop runs on a new thread; the restart and the listener run when the service reports it
	 * has stopped. When nothing is running, only the restart happens, on the calling thread, and
	 * the listener is not called.
	 */
	public static void stopWifiService(final boolean bRestartService, final Context context, final WifiSyncService.WifiSyncServiceStopListener wifiServiceStopListener)
	{
		try
		{
			if (WifiSyncService.Instance!=null && (WifiSyncService.Instance.isSyncing() || WifiSyncService.Instance.isListeningForWifi())) 
			{
				Log.d("DejaLink", "stopWifiService() - stopping service");
				new Thread() { public void run() 
					{ 
						Log.d("DejaLink", "stopWifiService() thread start");
						WifiSyncService.Instance.stopService(new WifiSyncService.WifiSyncServiceStopListener() 
						{
						public void onStopService() 
						{
							if (bRestartService==true)
							{
								Log.d("DejaLink", "stopWifiService() - restarting service");
								startWifiService(context);
							}

							if (wifiServiceStopListener!=null) wifiServiceStopListener.onStopService();
						}
						});
						Log.d("DejaLink", "stopWifiService() thread end");
					} } .start();
				
			} 
			else
			{
				Log.d("DejaLink", "stopWifiService() - Not running");
				if (bRestartService==true) startWifiService(context);
			}
		}
		catch (Exception e) 
		{
			Log.e("DejaLink", "stopWifiService()", e);
		}
	}

	/**
	 * Moves the whole folder of the source database to the destination's folder. When the
	 * destination exists, the move happens only if the source holds more than 1.5 times as many
	 * contacts, events, tasks and memos; for example, 400 against 250 moves (400 > 375) and 300
	 * against 250 does not.
	 */
	public static boolean moveDbLocation(Context context, String sSourcePath, String sDestPath)
	{
		File fileSource=new File(sSourcePath);
		File fileDest=new File(sDestPath);	
		long lSourceRecordCount=0;
		long lDestRecordCount=0;

		try
		{
			if (fileSource.exists()==true)
			{
				boolean bMove=true;
				
				if (fileDest.exists()==true)
				{
					ClSqlDatabase Source=new ClSqlDatabase(context, sSourcePath);
					ClSqlDatabase Dest  =new ClSqlDatabase(context, sDestPath);
					
					if (Source.onCreate()==false || Dest.onCreate()==false) return false;
					
					lSourceRecordCount=Source.getRecordCount("contacts")+
					                   Source.getRecordCount("calendar")+
					                   Source.getRecordCount("tasks")+
					                   Source.getRecordCount("memos");

					lDestRecordCount=Dest.getRecordCount("contacts")+
                                     Dest.getRecordCount("calendar")+
                                     Dest.getRecordCount("tasks")+
                                     Dest.getRecordCount("memos");
					
					Log.d("DejaLink", "Source db: "+sSourcePath+" ("+lSourceRecordCount+" records)");
					Log.d("DejaLink", "Destination db: "+sDestPath+" ("+lDestRecordCount+" records)");
					
					// If the source has considerably more records then overwrite the destination
					bMove=(lSourceRecordCount>(lDestRecordCount*1.5));
				}
				
				if (bMove==false) return false;
				
				Utility.copyDirectory(fileSource.getParent(), fileDest.getParent(), true);
				Utility.deleteDirectory(fileSource.getParent(), true);
				return(true);
			}
		}
		catch(Exception e) {Log.e("DejaLink", "moveDbLocation()", e);}
		
		return(false);
	}

	/**
	 * Checks three former locations. Before the first move, the current database is copied once to
	 * a backup whose name has the time appended.
	 */
	public static boolean moveOldDbs(Context context)
	{
		ArrayList<String> sOldDbs       = new ArrayList<String>();
		String            sPath         = "";
		String            sBackupPath   = "";
		ClxSimpleDateFormat  dateFormat = new ClxSimpleDateFormat("YYYYMMddHHmmss");
		boolean           bBackup       = true;
		String            sAppFolder    = "";
		String            sStorageDb    = "";
		boolean           bMoved        = false;
		
		sAppFolder=App.getAppFolderName(context);
		sStorageDb=App.getStorageFileDb();
		sBackupPath=App.getStorageLocationDb()+App.getDatabaseName(context)+".backup"+dateFormat.format(new Date(System.currentTimeMillis()));
		sOldDbs.add("/sdcard/"+sAppFolder+"/"+App.getDatabaseName(context));
		sOldDbs.add("/emmc/"+sAppFolder+"/"+App.getDatabaseName(context));
		sOldDbs.add(Environment.getExternalStorageDirectory().toString()+"/"+App.getAppFolderName(context)+"/"+App.getDatabaseName(context));

		for (int i=0;i<sOldDbs.size();i++)
		{
			sPath=sOldDbs.get(i);
			if (new File(sPath).exists()==true)
			{
				if (bBackup==true) 
				{
					Log.d("DejaLink", "moveOldDbs() making backup: "+sBackupPath);
					Utility.copyFile(sStorageDb,sBackupPath, false);
					bBackup=false;
				}
				
				if (moveDbLocation(context, sPath, sStorageDb)==true) bMoved=true;
			}
		}

		return(bMoved);
	}

	/**
	 * Answers true whenever it cannot tell: no receiver, no battery broadcast yet, two device
	 * checks, or WPD support. Otherwise it is true when charging or on any plugged power source.
	 */
	protected boolean isDevicePluggedIn()
	{
		boolean bCharging=false;
		
		if (m_cGenericBroadcastReceiver!=null) 
		{
			if (m_cGenericBroadcastReceiver.BATTERY_STATUS==BatteryManager.BATTERY_STATUS_CHARGING || m_cGenericBroadcastReceiver.BATTERY_PLUGGED!=0)  bCharging=true;
		}
		else Log.d("DejaLink", "isDevicePluggedIn() - Unable to check, no receiver");

		// If power was never initialized, assume plugged in
		if (m_cGenericBroadcastReceiver==null || m_cGenericBroadcastReceiver.m_bPowerInitialized==false) 
		{
			Log.d("DejaLink", "isDevicePluggedIn() - Power functions never initialized by OS");
			bCharging=true;
		}
		
		if (App.isXoom()==true) bCharging=true;
		if (App.isHTCDream())   bCharging=true;
		
		// See if we support wireless power charging
		if (isWPDSupported()==true) bCharging=true;
		
		return(bCharging);
	}

	/**
	 * Skipped on one device check. PlanPlus builds open their sync settings as a wizard without
	 * the skip button.
	 */
	protected void onSetupWizard()
	{
	    if (App.isNook()) return;
	
        Intent intent = null;
		if (App.isPlanPlus(this.getContext()))
		{
		    intent = new Intent(this, PlanPlusSyncSettingsActivity.class);
	        intent.putExtra("extraIsWizard", true);
	        intent.putExtra("extraShowSkip", false);
		}
		else
		{
	        // Start the setup wizard
	        intent = new Intent(this, WizardWelcomeActivity.class);
		}
        startActivity(intent);
	}

	protected void onShortcuts()
	{
		Intent intent=new Intent(this, WizardShortcutsActivity.class);
        intent.putExtra("extraStandalone", true);
	    startActivity(intent);
	}

	public static boolean isTabletMode(Context context)
	{
		return(isTabletMode(context, false));
	}	

	/**
	 * Mode 1 is always tablet, 2 is tablet only in landscape, anything else is not tablet.
	 * bClearCache rereads the preference.
	 */
	public static boolean isTabletMode(Context context, boolean bClearCache)
	{
		boolean bResult=false;
		
		try
		{
			isDeviceTabletSized(context);
			
			if (TABLET_MODE==0 || bClearCache==true)
			{
	    		long   lTabletMode =App.getPrefLong(context, "tabletMode", -1);
	    		// A missing preference is written back as 0 on first read.
	    		if (lTabletMode==-1) App.setPrefLong(context, "tabletMode", (lTabletMode=0));
	    		if (lTabletMode==1) TABLET_MODE=1;
	    		else if (lTabletMode==2) TABLET_MODE=2;
	    		else TABLET_MODE=0;
			}
		}
		catch (Exception e) 
		{
			Log.e("DejaLink", "isTabletMode()", e);
		}


		if (TABLET_MODE==1) bResult=true;
		else if (TABLET_MODE==2) 
		{
			bResult=App.isLandscape(context);
		}
				
		return(bResult);
	}

    /**
     * Diagonal in inches from pixels divided by dpi on each axis. Example: 800x1280 at 213 dpi
     * gives about 3.76 and 6.01 inches, a 7.09-inch diagonal, so it counts as a tablet. Four
     * device checks always report false.
     */
    @SuppressWarnings("deprecation")
    public static boolean isDeviceTabletSized(Context context) {
    	  DisplayMetrics dm = new DisplayMetrics();
    	  WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    		 
    	  int iWidth = wm.getDefaultDisplay().getWidth();
    	  int iHeight = wm.getDefaultDisplay().getHeight();
    	  wm.getDefaultDisplay().getMetrics(dm);
    		 
    	  double dX = iWidth / dm.xdpi;
    	  double dY = iHeight / dm.ydpi;
    		 
    	  double dScreenInches = Math.sqrt( Math.pow(dX, 2) + Math.pow(dY, 2) );
    	  boolean bTabletSize = (dScreenInches > 4.9);
    	  
    	  if (App.isDroidX() || App.isDroid2() || App.isDroidPro() || App.isXperia()) {
    		  bTabletSize = false;
    	  }
    	  	
    	  return bTabletSize;
    }

    /**
     * When the no-category record's color is 0, the row with specialCode "100" gets palette entry
     * 10, and the internal events linked to that category are updated.
     */
    protected void verifyNoCategoryColor() {
    	try {
            if (App.DB != null && App.DB.mOpenValidDb) {
            	if (App.DB.getNoCategoryColor() == 0) {
                	// Force a color on the "no category" record
                	String[] saValues = new String[1];
            		saValues[0] = Integer.toString(100);
            		ContentValues cv = new ContentValues();
            		cv.put("color", CL_Tables.Categories.AndroidToColor(CL_Tables.Categories.COLORS[10]));
            		cv.put("colorIndex", 10);

        			// Now update the color record
        			App.DB.updateCategories(cv, "specialCode=?", saValues);

            		long lNoCatId = 0;
        			Cursor cNoCat = App.DB.getNoCategoryCursor();
        			if (cNoCat != null) {
        				if (cNoCat.moveToFirst())
    			 			lNoCatId = cNoCat.getLong(0);
    			 		
    				 	cNoCat.close();
        			}

        			// Also set all categories linked to the No Category ID to use the NoCategoryColor
        			if (lNoCatId > 0)
        				App.DB.updateCategoryForInternalEvents(lNoCatId);
            	}
            }
		} catch (Exception e) {
			Log.e("DejaLink", "verifyNoCategoryColor()", e);
		}
    }

    /**
     * Same inch computation as isDeviceTabletSized, without the device exceptions.
     */
    @SuppressWarnings("deprecation")
    public static double getDiagonalSize(Context context) {
    	  DisplayMetrics dm = new DisplayMetrics();
    	  WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    		 
    	  int iWidth = wm.getDefaultDisplay().getWidth();
    	  int iHeight = wm.getDefaultDisplay().getHeight();
    	  wm.getDefaultDisplay().getMetrics(dm);
    		 
    	  double dX = iWidth / dm.xdpi;
    	  double dY = iHeight / dm.ydpi;
    		 
    	  double dScreenInches = Math.sqrt( Math.pow(dX, 2) + Math.pow(dY, 2) );

    	  return dScreenInches;
    }

    /**
     * Two device checks use fixed messaging components and URI schemes; other devices send a plain
     * ACTION_SENDTO to smsto:.
     */
    public static void launchSMS(Context context, String sPhoneNumber) {
    	Intent intent = null;
    	try {
    		if (App.isXperiaMini()) {
    			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + Uri.encode(sPhoneNumber)));
    			intent.setComponent (ComponentName.unflattenFromString ("com.sonyericsson.conversations/.ui.ConversationActivity")); 
    			context.startActivity(intent);
    		} else if (App.isGalaxyTab()) {
    			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(sPhoneNumber)));
    			intent.setComponent (ComponentName.unflattenFromString ("com.android.mms/.ui.ConversationList")); 
    			context.startActivity(intent);
    		} else {
    			intent = new Intent(Intent.ACTION_SENDTO);
    			intent.setData(Uri.parse("smsto:"+sPhoneNumber));
    			context.startActivity(intent);
    		}

    	} catch (Exception e) {
    		Log.e("DejaLink", "launchSMS()", e);
    	}
    	
		if (intent != null)
			Log.d("DejaLink", "launchSMS() intent = " + intent.toString());
    }

    /**
     * Words after the number are stripped first. ACTION_CALL is used when calls are supported and
     * "callMethod" is 0; otherwise the dialer opens with the number.
     */
    public static void callNumber(Context context, String sPhoneNumber) {
    	if (sPhoneNumber == null || sPhoneNumber.length() == 0)
    		return;
    	
    	try {
    		Log.d("DejaLink", "callNumber()");
    		
    		sPhoneNumber = removeWordsFromPhoneNumber(sPhoneNumber);
    		
    		boolean bUseDialerIntent = (App.getPrefLong(context, "callMethod") == 0);
        	if (App.isCallSupported() && bUseDialerIntent)
        		context.startActivity(new Intent( Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(sPhoneNumber))));
        	else {
        		 context.startActivity(new Intent(Intent.ACTION_DIAL,  Uri.parse("tel:"+Uri.encode(sPhoneNumber))));
        	}
    	} catch (Exception e) {
    		Log.e("DejaLink", "callNumber(" + sPhoneNumber + ")");
    	}
    }

    /**
	 * Checks whether the device has more than one active SIM card
	 * (only detected on SDK 22 and later)
	 * @param context
	 * @return true if more than one SIM card is active
	 */
	public static boolean hasMultipleSimCards(Context context) {
        // SubscriptionManager's count needs API 22, so older versions report false.
        if (App.GetSdkVersion() >= 22) {
        	return hasMultipleSimCards22(context);
        }
        return false;
	}

	/**
      * Checks if the device has more than one active subscription (SIM card)
      * @param context
      * @return true if more than one subscription is active
     */
     public static boolean hasMultipleSimCards22(Context context) {
           SubscriptionManager localSubscriptionManager = SubscriptionManager.from(context);
           if(localSubscriptionManager != null) {
                int counts = localSubscriptionManager.getActiveSubscriptionInfoCount();
                if (counts > 1) {
                      return true;
                }
           }
           return false;
     }

    /*
     * Tries to properly break down the phone number to leave the phone number
     * without any trailing words, for example:
     * 
     *    (ie Work, Mobile, Home, Fax)
     *    (ie Voice 2)
     *    (ie Box)
     *    Sometimes with Exchange phones numbers show up like:
     *    	+15555551234  M
     *    	+15555551234 (M)
     * An 'x' or 'X' after a space or a digit is kept as an extension marker.
     */
    private static String removeWordsFromPhoneNumber(String sPhone) {
    	// Numbers of 10 characters or fewer are returned untouched.
    	if (sPhone.length() <= 10)
    		return sPhone; // Not a word
    	
    	String sFinal = "";
    	boolean bHitSpace = false;
    	// The first 11 characters are always kept. After a space at index 10 or later, letters are
    	// dropped except an x or X that follows a space or a digit. Example: "+15555551234  M"
    	// becomes "+15555551234" after the trim.
    	for (int i = 0; i < sPhone.length(); i++){
    		// assume we've hit a word... So remove any words
    		if (i >= 11 && (bHitSpace && Utility.isLetter(sPhone.charAt(i))) && !(sPhone.charAt(i) == 'x' || sPhone.charAt(i) == 'X')) // +15555551234 M
    			continue;
    		if (i >= 11 && bHitSpace && (sPhone.charAt(i) == 'x' || sPhone.charAt(i) == 'X') && (sPhone.charAt(i-1) != ' ' && !Utility.isNumber(sPhone.charAt(i-1)))) // 'x' inside a word
    			continue;
    		
    		sFinal += sPhone.charAt(i);
    		
    		if (i >= 10 && sPhone.charAt(i) == ' ')
    			bHitSpace = true;
		}
    	
    	sFinal = sFinal.trim();

    	return sFinal;
    }

    /**
     * Restores the sync state saved by onSaveInstanceState, including the static manual mode and
     * auto sync flags.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);

    	m_iSyncInfo = savedInstanceState.getInt("m_iSyncInfo", m_iSyncInfo);
    	m_lLastSyncType = savedInstanceState.getLong("m_lLastSyncType", m_lLastSyncType);
    	m_bInTwoPartSync = savedInstanceState.getBoolean("m_bInTwoPartSync", m_bInTwoPartSync);
    	m_bSyncing = savedInstanceState.getBoolean("m_bSyncing", m_bSyncing);
    	m_bIsPCSync = savedInstanceState.getBoolean("m_bIsPCSync", m_bIsPCSync);
    	m_bManualSyncMode = savedInstanceState.getBoolean("m_bManualSyncMode", m_bManualSyncMode);
    	m_sLastProgressMessage = savedInstanceState.getString("m_sLastProgressMessage");
    	
    	m_bFinishedAutoSyncOnLaunch = savedInstanceState.getBoolean("m_bFinishedAutoSyncOnLaunch");
    	m_bAutoSyncOnLaunch = savedInstanceState.getBoolean("m_bAutoSyncOnLaunch");
    	
    	Log.d("DejaLink", "onRestoreInstanceState() m_bFinishedAutoSyncOnLaunch = " + m_bFinishedAutoSyncOnLaunch);
    }

    // save the current state of the app when it goes into the background
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
    	// Saves the sync state and the auto sync flags, so a recreated activity knows whether the
    	// launch sync already ran.
    	super.onSaveInstanceState(savedInstanceState);
    	
    	savedInstanceState.putInt("m_iSyncInfo", m_iSyncInfo);
    	savedInstanceState.putLong("m_lLastSyncType", m_lLastSyncType);
    	savedInstanceState.putBoolean("m_bInTwoPartSync", m_bInTwoPartSync);
    	savedInstanceState.putBoolean("m_bSyncing", m_bSyncing);
    	savedInstanceState.putBoolean("m_bIsPCSync", m_bIsPCSync);
    	savedInstanceState.putBoolean("m_bManualSyncMode", m_bManualSyncMode);
    	savedInstanceState.putString("m_sLastProgressMessage", m_sLastProgressMessage);
    	
    	savedInstanceState.putBoolean("m_bFinishedAutoSyncOnLaunch", m_bFinishedAutoSyncOnLaunch);
    	savedInstanceState.putBoolean("m_bAutoSyncOnLaunch", m_bAutoSyncOnLaunch);
    	Log.d("DejaLink", "onSaveInstanceState() m_bFinishedAutoSyncOnLaunch = " + m_bFinishedAutoSyncOnLaunch);
    }

    public static boolean isMSMSync() {
    	return isMSMSync(false);
    }

    /**
     * "mtpSyncMode" 1 means MTP, so not mass storage; any other value counts as mass storage.
     * bForce reads the preference again.
     */
    public static boolean isMSMSync(boolean bForce) {
    	if (DejaLink.isMSMSync == 0 || bForce) {
            if (App.getPrefLong("mtpSyncMode", 0L) == 1) {
            	DejaLink.isMSMSync = -1;
            } else {
            	DejaLink.isMSMSync = 1;
            }
    	}
    	
    	if (DejaLink.isMSMSync == 1)
			return true;
		else
			return false;
    }

	// WPD sync is never reported as active; the device and preference checks are still made
	public static boolean isWPDSync() {
        App.isGalaxyNexus();

        if (App.GetSdkVersion() >= 11) {
                App.GetSdkVersion();
        }

        App.getPrefLong("mtpSyncMode", 0L);

        return false;
	}	

	public static boolean isWPDSupported() {
        return isWPDSupported(false);
	}	

	/**
	 * SDK 11 and later support it unless "mtpSyncMode" is 2; mode 1 forces support on any version.
	 */
	public static boolean isWPDSupported(boolean bForce) {
        if (DejaLink.iWPDSupported == 0 || bForce) {
            if (App.GetSdkVersion() >= 11) {
                    DejaLink.iWPDSupported = 1;
            } else {
                    DejaLink.iWPDSupported = -1;
            }
            
            if (App.getPrefLong("mtpSyncMode", 0L) == 2)
                    DejaLink.iWPDSupported = -1;
            else if (App.getPrefLong("mtpSyncMode", 0L) == 1)
                    DejaLink.iWPDSupported = 1;

            // Refresh the cached MSM sync mode as well
            isMSMSync(true);
        }
        
        if (DejaLink.iWPDSupported == 1)
            return true;
        return false;
	}	

    /**
     * Writes "WaitForPC" and the database size to wpdsync.pc and asks for a media scan on SDK 11
     * and later, so the PC sees the file. It then polls every 2 s for the answer.
     */
    public void wpdSyncWaitForPC() {
    	try {

			// Tell the PC we're waiting...
			Utility.stringToFile(App.getStorageLocationDb() + "wpdsync.pc", "WaitForPC\n" + new File(App.getStorageFileDb(getContext())).length());	

	    	// Request a media scan in the storage location so we can see the file on the PC
	    	if (App.GetSdkVersion() >= 11) {
	    		String sDbFile = App.getStorageLocationDb();
	    		MediaScan.scanFolder(getContext(), sDbFile, true);
	    	}
	    	
	    	wpdWaitHandler();
    	} catch (Exception e) {
    		 Log.e("DejaLink", "wpdSyncWaitForPC()", e);
    	}
    }

    /**
     * Keeps polling every 2 s while either handshake file starts with "WaitForPC". It stops when
     * neither file exists or the text is anything else; "WaitForDevice" starts the PC-changes
     * sync.
     */
    public void wpdWaitHandler() {
        m_handler.postDelayed(new Runnable()
        {
               @Override
               public void run() 
               {
               	try {
               		String sWPDFile = Utility.fileToString(App.getStorageLocationDb() + "wpdsync.pc");
               		if (sWPDFile == null)
               			sWPDFile = Utility.fileToString(App.getStorageLocationDb() + "wpdsync_2.pc");
               		
               		if (sWPDFile != null && sWPDFile.startsWith("WaitForPC"))
               			wpdWaitHandler();
               		else if (sWPDFile != null && sWPDFile.equalsIgnoreCase("WaitForDevice"))
               		{
               			removeWPDFile();
               			
               			// This replaces every ".db" in the path, e.g. "/x/data.db" becomes
               			// "/x/data_2.db". If that file exists it is copied over the main database
               			// and then deleted, so sync(SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE) sees the database the PC supplied.
               			String sDb_2 = App.getStorageFileDb(getContext()).replace(".db", "_2.db");
               			File file = new File(sDb_2);
               			if (file.exists()) {
               				Log.d("DejaLink", "Found db file with alternate name from PC, renaming");
               				
               				Utility.copyFile(sDb_2, App.getStorageFileDb(getContext()), true);
               				file.delete();
               			}
               			
               			sync(SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE);
               		}
               	} catch (Exception e) {
               		 Log.e("DejaLink", "wpdWaitHandler() thread.run()", e);
               	}
               }   	
        },2000);
    }

    /**
     * Deletes both handshake files and rescans each one, so the PC's view of the folder drops
     * them.
     */
    public void removeWPDFile() {
    	File file = new File(App.getStorageLocationDb() + "wpdsync.pc");
    	if (file.exists()) {
    		file.delete();
        	
    		if (App.GetSdkVersion() >= 11) {
    			MediaScan.scanFile(getContext(), file.getAbsolutePath());
    		}
    	}
    	
    	file = new File(App.getStorageLocationDb() + "wpdsync_2.pc");
    	if (file.exists()) {
    		file.delete();
        	
    		if (App.GetSdkVersion() >= 11) {
    			MediaScan.scanFile(getContext(), file.getAbsolutePath());
    		}
    	}

    }

    public static String getAdmobID() {
    	if (App.getPrefLong("clRegistered", 0L) == 1)
    		return "ADMOB_ID_REGISTERED_PLACEHOLDER";
    	else
    		return "ADMOB_ID_UNREGISTERED_PLACEHOLDER";

    }

    /**
     * Returns 0 to iMax - 1. iMax must be positive, or nextInt throws.
     */
    public static int random(int iMax) {
    	return m_cRandom.nextInt(iMax);
    }

	// Called when an incoming call has ended
    public static void onIncomingCallCompleted(Context context, String sIphoneNumber) {
    	
    	// After a call ends, it may prompt through TransparentActivity to add an unknown caller as
    	// a contact, add a journal entry, or both. "extraDisplayDialog" is 1 for the contact
    	// prompt, 2 for the journal prompt and 3 for both; "addCallJournals" 2 adds the journal
    	// without asking.
    	Log.d("DejaLink", "onIncomingCallCompleted() - " + sIphoneNumber);
    	
    	// Retrieve the latest call information...
    	ContactsSync.CallInfo cCallInfo = ContactsSync.getLastCallInfo(context, sIphoneNumber);
    	
    	// Open the database here if it is not encrypted and not open yet
    	if (!ClSqlDatabase.useEncryption(context) && App.DB == null)
    		App.initialize(context);

    	boolean bShowCallJournalDialog = false;
    	boolean bShowUnknownCallDialog = false;
    	
		Log.d("DejaLink", "onIncomingCallCompleted() AddUnknownContacts: " + App.getPrefLong(context, "addUnknownContacts", 1) + 
				", UseDejaJournal: " + App.getPrefLong(context, "useDejaJournal", 1) +
				", AddCallJournals: " + App.getPrefLong(context, "addCallJournals", 0) + 
				", DBAvailable: " + (App.DB != null) + ", ContextAvailable: " + (context != null));
    	
    	if (App.getPrefLong(context, "addUnknownContacts", 1) == 1) {
    		Log.d("DejaLink", "onIncomingCallCompleted() - Preference enabled, showing prompt (add unknown contact prompt)");
    		bShowUnknownCallDialog = true;
    	} else {
    		Log.d("DejaLink", "onIncomingCallCompleted() - Preference disabled, not showing prompt (add unknown contact prompt)");
    	}
	   	if (App.getPrefLong(context, "addCallJournals", 0) == 1) {
    		Log.d("DejaLink", "onIncomingCallCompleted() - Preference enabled for add journal prompt");
        	if (App.getPrefLong(context, "useDejaJournal", 1) == 1) {
        		bShowCallJournalDialog = true;
	    	}
    	} else {
    		Log.d("DejaLink", "onIncomingCallCompleted() - Preference disabled for add journal prompt");
    	}

    	// The contact prompt is dropped when the number already matches a contact. Without a
    	// database the prompt stays on.
    	if (bShowUnknownCallDialog) { // Verify that it's not an existing contact, etc
        	ArrayList<Long> alContacts = null;
        	if (App.DB != null)
        		alContacts = App.DB.findContactByPhone(sIphoneNumber);
        	
        	if (alContacts != null && alContacts.size() > 0)
        		bShowUnknownCallDialog = false;
        }
    	
    	if (bShowCallJournalDialog || bShowUnknownCallDialog) {
    		Intent intent = new Intent(context, TransparentActivity.class);
    		if (bShowUnknownCallDialog && bShowCallJournalDialog)
    			intent.putExtra("extraDisplayDialog", 3);
    		else if (bShowUnknownCallDialog)
    			intent.putExtra("extraDisplayDialog", 1);
    		else if (bShowCallJournalDialog)
    			intent.putExtra("extraDisplayDialog", 2);
    		intent.putExtra("extraPhoneNumber", sIphoneNumber);
    		intent.putExtra("extraPhoneCallDuration", cCallInfo.DurationSeconds);
    		// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is
    		// not an activity.
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startActivity(intent);
    	}
    	
    	if (App.getPrefLong(context, "addCallJournals", 0) == 2) { // 2 equals always add journal after call...
        	if (App.getPrefLong(context, "useDejaJournal", 1) == 1) {
        		Log.d("DejaLink", "onIncomingCallCompleted() - Adding journal entry automatically");
        		DejaLink.addJournalFromCallToDB(sIphoneNumber, cCallInfo.DurationSeconds, cCallInfo.Time);
        	} else {
        		Log.d("DejaLink", "onOutgoingCallCompleted() - Settings say to add journal after call, but UseDejaJournal disabled");
        	}
    	}
    }

	// Called when an outgoing call has ended
    public static void onOutgoingCallCompleted(Context context, String sIphoneNumber) {
    	
    	// Same flow as onIncomingCallCompleted, for calls the user placed.
    	Log.d("DejaLink", "onOutgoingCallCompleted() - " + sIphoneNumber);

    	// Retrieve the latest call information...
    	ContactsSync.CallInfo cCallInfo = ContactsSync.getLastCallInfo(context, sIphoneNumber);
    	
    	// Open the database here if it is not encrypted and not open yet
    	if (!ClSqlDatabase.useEncryption(context) && App.DB == null)
    		App.initialize(context);

    	boolean bShowCallJournalDialog = false;
    	boolean bShowUnknownCallDialog = false;
    	
		Log.d("DejaLink", "onOutgoingCallCompleted() AddUnknownContacts: " + App.getPrefLong(context, "addUnknownContacts", 1) + 
				", UseDejaJournal: " + App.getPrefLong(context, "useDejaJournal", 1) +
				", AddCallJournals: " + App.getPrefLong(context, "addCallJournals", 0) + 
				", DBAvailable: " + (App.DB != null) + ", ContextAvailable: " + (context != null));
    	
    	if (App.getPrefLong(context, "addUnknownContacts", 1) == 1) {
    		Log.d("DejaLink", "onOutgoingCallCompleted() - Preference enabled, showing prompt (add unknown contact prompt)");
    		bShowUnknownCallDialog = true;
    	} else {
    		Log.d("DejaLink", "onOutgoingCallCompleted() - Preference disabled, not showing prompt (add unknown contact prompt)");
    	}
	   	if (App.getPrefLong(context, "addCallJournals", 0) == 1) {
    		Log.d("DejaLink", "onOutgoingCallCompleted() - Preference enabled for add journal prompt");
        	if (App.getPrefLong(context, "useDejaJournal", 1) == 1) {
        		bShowCallJournalDialog = true;
	    	}
    	} else {
    		Log.d("DejaLink", "onOutgoingCallCompleted() - Preference disabled for add journal prompt");
    	}

    	if (bShowUnknownCallDialog) { // Verify that it's not an existing contact, etc
        	ArrayList<Long> alContacts = null;
        	if (App.DB != null)
        		alContacts = App.DB.findContactByPhone(sIphoneNumber);
        	
        	if (alContacts != null && alContacts.size() > 0)
        		bShowUnknownCallDialog = false;
        }
    	
    	if (bShowCallJournalDialog || bShowUnknownCallDialog) {
    		Intent intent = new Intent(context, TransparentActivity.class);
    		if (bShowUnknownCallDialog && bShowCallJournalDialog)
    			intent.putExtra("extraDisplayDialog", 3);
    		else if (bShowUnknownCallDialog)
    			intent.putExtra("extraDisplayDialog", 1);
    		else if (bShowCallJournalDialog)
    			intent.putExtra("extraDisplayDialog", 2);
    		intent.putExtra("extraPhoneNumber", sIphoneNumber);
    		intent.putExtra("extraPhoneCallDuration", cCallInfo.DurationSeconds);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startActivity(intent);
    	}
    	
    	if (App.getPrefLong(context, "addCallJournals", 0) == 2) { // 2 equals always add journal after call...
        	if (App.getPrefLong(context, "useDejaJournal", 1) == 1) {
	    		Log.d("DejaLink", "onOutgoingCallCompleted() - Adding journal entry automatically");
	    		DejaLink.addJournalFromCallToDB(sIphoneNumber, cCallInfo.DurationSeconds, cCallInfo.Time);
    		} else {
        		Log.d("DejaLink", "onOutgoingCallCompleted() - Settings say to add journal after call, but UseDejaJournal disabled");
        	}
    	}
	}

    /**
     * Calls to a simple intent to show the ringtone picker
     */    
    public void onShowRingtone() {
    	// Opens the system ringtone picker; the choice is not read back here.
    	Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    	
		startActivity(intent);
    }

    /**
     * True while the Wi-Fi, wireless or native Android service is syncing, or while the current
     * activity's USB sync runs.
     */
    public static boolean isSyncInProgress() {

    	boolean bSyncing = false;
    	
    	if (WifiSyncService.Instance != null && WifiSyncService.Instance.isSyncing())
    		bSyncing = true;
    	else if (WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing())
    		bSyncing = true;
    	else if (AndroidSyncService.Instance != null && AndroidSyncService.Instance.isSyncing())
    		bSyncing = true;
    	else if (App.sDejaLink != null && App.sDejaLink.m_bSyncing)
    		bSyncing = true;
    	
		return bSyncing;
    }

    /**
     * Return true if less than 5 MB is free at the database storage location
     */
	public static boolean isStorageSpaceLow() {
		// Free bytes are available blocks times block size, divided by 1,048,576. Example: 1,000
		// blocks of 4,096 bytes is 4,096,000 bytes, about 3.9 MB, below the 5 MB limit. A missing
		// or invalid path counts as not low.
		boolean bLowSpace = false;
		
		try {
			String sPath = App.getStorageLocationDb();
	    	if (sPath == null || sPath.length() <= 0 || !(new File(sPath).isDirectory()))
	    		return false;

	        StatFs stat = new StatFs(sPath);
	        double sdAvailSize = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize();
	        //One binary megabyte equals 1,048,576 bytes.
	        double dMBAvailable = (sdAvailSize / 1048576);
	        int MIN_FREE_SPACE_MB = 5;
	        
	        if (dMBAvailable < MIN_FREE_SPACE_MB) {
	        	bLowSpace = true;
	        }
        } catch (Exception e) {
			Log.e("DejaLink", "isStorageSpaceLow()", e);
		}

		return bLowSpace;
    }

	public static String getUniqueDeviceID(Context context) {
		return getUniqueDeviceID(context, true);
	}

	// Returns the stored unique device id, creating and saving a new one if requested
	public static String getUniqueDeviceID(Context context, boolean bCreateIfNotFound) {
		// Kept in shared preferences, separate from the database's "uniqueDeviceID" that
		// validateDeviceID compares it with.
		SharedPreferences prefs;
		String sUniqueDeviceID = null; 
		prefs = context.getSharedPreferences("DejaOffice", Context.MODE_PRIVATE);

		if (prefs != null) {
			sUniqueDeviceID = prefs.getString("UniqueDeviceID", null);
			if (sUniqueDeviceID == null || sUniqueDeviceID.length() == 0) {
				if (bCreateIfNotFound) {
					sUniqueDeviceID = UUID.randomUUID().toString();

					// Save 
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("UniqueDeviceID", sUniqueDeviceID);
					// commit writes synchronously, so the id is stored before the method returns.
					editor.commit();
				}
			}
		}

		return sUniqueDeviceID;
	}

	public static void setUniqueDeviceID(Context context, String sUniqueID) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences("DejaOffice", Context.MODE_PRIVATE);
		SharedPreferences.Editor  editor  = prefs.edit();
		editor.putString("UniqueDeviceID", sUniqueID);
		editor.commit();
	}

	/**
	 * Compares the installation id with the database's id, ignoring case. A database id with no
	 * installation id is adopted as the installation id. On a mismatch with bShowPrompt, the user
	 * chooses whether to reset tracking data; both answers store the installation id in the
	 * database.
	 */
	public static boolean validateDeviceID(final Context context, boolean bShowPrompt)
	{
		boolean bRet = false;
		try
		{
			String sUniqueDeviceID = DejaLink.getUniqueDeviceID(context, false);
			String sPrefsUniqueDeviceID = App.getPrefStr("uniqueDeviceID", null);

			if((sUniqueDeviceID == null || sUniqueDeviceID.length() == 0) && 
			   (sPrefsUniqueDeviceID != null && sPrefsUniqueDeviceID.length() > 0))
			{
				// This should be an upgrade scenario as the new ones would've been in the prefs already
				Log.d("DejaLink", "UniqueDeviceID not set but db one is, assuming upgrade scenario");
				DejaLink.setUniqueDeviceID(context, sPrefsUniqueDeviceID);
				sUniqueDeviceID = DejaLink.getUniqueDeviceID(context);
			}
			else
				sUniqueDeviceID = DejaLink.getUniqueDeviceID(context);

			if(sUniqueDeviceID != null && sUniqueDeviceID.equalsIgnoreCase(sPrefsUniqueDeviceID))
				bRet = true;

			// Avoid showing the prompt too much
			if(!bRet && bShowPrompt && System.currentTimeMillis() - m_lLastValidateDevicePrompt > 5000)
			{
				m_lLastValidateDevicePrompt = System.currentTimeMillis();
				Log.d("DejaLink", "validateDeviceID() - Different Device Ids, DB=" + sPrefsUniqueDeviceID + ", Actual=" + sUniqueDeviceID);
				AlertDialog.Builder build = new AlertDialog.Builder(context);
				build.setTitle(com.zaldanix.clusbsync.R.string.app_name);
				build.setMessage(R.string.device_id_changed);
				build.setPositiveButton(com.zaldanix.clusbsync.R.string.Yes, new DialogInterface.OnClickListener()
		    		{
		    			public void onClick(DialogInterface arg0, int arg1)
		    			{
		    				fixDeviceID(context, true); 		    				  
		    			}
		    		});
				build.setNegativeButton(com.zaldanix.clusbsync.R.string.No, new DialogInterface.OnClickListener()
		    		{
		    			public void onClick(DialogInterface arg0, int arg1)
		    			{
		    				fixDeviceID(context, false); 		    				  
		    			}
		    		});	    		
				build.show();
			}
		}
		catch(Exception ex)
		{
			Log.e("DejaLink", "validateDeviceID()", ex);
		}
		return bRet;
	}

	// This method will fix the device ID and reset other info (tracking, etc) as well
	public static void fixDeviceID(final Context context, boolean bResetTrackingRecords)
	{
		// Yes clears contact and event tracking ids, sync times, auto sync intervals, and cloud
		// and PlanPlus credentials. Both answers then write the installation id and rebuild event
		// times.
		ContentValues cvUpdate = new ContentValues();

		try
		{
			if(App.DB != null)
			{
				if(bResetTrackingRecords)
				{
					// Reset the tracking IDs
					cvUpdate.put("id", "");
					App.DB.updateContact(null, null, cvUpdate);
					cvUpdate.put("id", "");
					App.DB.updateEvent(null, null, cvUpdate);
				}

				App.DB.beginTransaction();

				if(bResetTrackingRecords)
				{
					// Clear the preSync tracking history
					App.setPrefLong("lastSync_PcTime", 0);
					App.setPrefLong("lastSync_PcTime_PreProcessed", 0);
					App.setPrefLong("lastSyncToAndroid", 0);
					App.setPrefLong("lastSync_PcTime_PreProcessedEvents", 0);
					App.setPrefLong("lastSyncToAndroidEvents", 0);
					App.setPrefLong("wirelessAutoSyncTime", 0);
					App.setPrefLong("cloudAutoSyncTime", 0);
					App.setPrefStr("cloudUsername", "");
					App.setPrefStr("cloudPassword", "");
					App.setPrefStr("planPlusAccount", "");
					App.setPrefStr("planPlusUsername", "");
					App.setPrefStr("planPlusPassword", "");
				}

				// Get the latest unique identifier for the device
				String sPrefsUniqueDeviceID = DejaLink.getUniqueDeviceID(context);
				App.setPrefStr("uniqueDeviceID", sPrefsUniqueDeviceID);

				App.DB.endTransaction();

				// Rebuild the internal event times
				App.DB.updateEventLocalTimes();
				App.DB.rebuildInternalEvents(context);
			}
		}
		catch(Exception ex)
		{
			Log.e("DejaLink", "fixDeviceID()", ex);
		}
	}

	/**
	 * Keeps "lastDeviceTimezone" in step with the device. The first run stores the current zone. A
	 * change rebuilds local event times and, when no choice is stored and "timezonePrompt" is 1,
	 * asks whether events shift; a stored choice (0 or 1) just records the new zone.
	 */
	protected static void checkTimeZonePrompt(final Context context)
	{
		final TimeZone tzNow = TimeZone.getDefault();
		String sTimeZoneNow = null;
		String sTimeZoneLast = "";
		
		if(App.DB == null)
		{
			Log.d("DejaLink", "checkTimeZonePrompt() no db access");
			return;
		}

		// Check the time zone every time to check for changes
		sTimeZoneLast = App.getLocalSetting(context, "lastDeviceTimezone", "");
		if(tzNow != null)
			sTimeZoneNow = tzNow.getID();

		// If the last one is null, set it to empty
		if(sTimeZoneLast == null)
			sTimeZoneLast = "";
		if(sTimeZoneLast.length() == 0)
		{
			sTimeZoneLast = sTimeZoneNow;
			App.setLocalSetting(context, "lastDeviceTimezone", sTimeZoneNow);
		}
		
		Log.d("DejaLink", "checkTimeZonePrompt() CurrentTZ=" + sTimeZoneNow + ", LastTZ=" + sTimeZoneLast);
		// Any change of zone rebuilds local times at once, before and whatever the prompt below
		// asks.
		if(!sTimeZoneLast.equalsIgnoreCase(sTimeZoneNow) && sTimeZoneLast.length() > 0)
		{
			// This means they changed timezones, we need to update
			Log.d("DejaLink", "checkTimeZonePrompt() timezone changed, rebuilding internal events");
			
			App.DB.updateEventLocalTimes();
			App.DB.rebuildInternalEvents(context);
		}
			
		if(App.getPrefLong(context, "usePhoneLocalTime", -1) == -1 &&
		   App.getLocalSetting(context, "timezonePrompt", 0) == 1 &&
		   !sTimeZoneLast.equalsIgnoreCase(sTimeZoneNow) &&
		   sTimeZoneLast.length() > 0)
		{
			Log.d("DejaLink", "Prompting for timezone change decision");
			
			AlertDialog.Builder build = new AlertDialog.Builder(context);
			build.setTitle(com.zaldanix.clusbsync.R.string.app_name);
			build.setMessage(R.string.timezone_changed);
			build.setPositiveButton(com.zaldanix.clusbsync.R.string.Yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
						App.setLocalSetting(context, "lastDeviceTimezone", TimeZone.getDefault().getID());		
						AlarmDatabase.logAlarm("DejaLink", "Rebuilding internal events due to timezone shift and user events shifting");
						App.setLocalSetting(context, "timezonePrompt", 0);
						
						// Yes stores 0 and No stores 1 in "usingPhoneLocalTime". Both answers
						// record the zone, clear the prompt flag and rebuild events and the next
						// alarm.
						App.setPrefLong(context, "usingPhoneLocalTime", 0);
						App.usePhoneLocalTime(true);

						App.DB.cleanFakeEvents();
						App.DB.updateEventLocalTimes();
						App.DB.rebuildInternalEvents(context);
						DejaLink.startSetNextAlarm(context);
					}
				});
			build.setNegativeButton(com.zaldanix.clusbsync.R.string.No, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
						App.setLocalSetting(context, "lastDeviceTimezone", TimeZone.getDefault().getID());		
						AlarmDatabase.logAlarm("DejaLink", "Rebuilding internal events due to timezone shift and user events not shifting");
						App.setLocalSetting(context, "timezonePrompt", 0);
						
						App.setPrefLong(context, "usingPhoneLocalTime", 1);
						App.usePhoneLocalTime(true);

						App.DB.cleanFakeEvents();
						App.DB.updateEventLocalTimes();
						App.DB.rebuildInternalEvents(context);
						DejaLink.startSetNextAlarm(context);
					}
				});
			build.show();
			
			// Rebuild the timezone list cache in the background
			TimeZoneEntry.TZ_ALL = null;
			TimeZoneEntry.ThreadGetAll(context);
		}
		else if(App.getPrefLong(context, "usePhoneLocalTime", -1) == 0 || 
				App.getPrefLong(context, "usePhoneLocalTime", -1) == 1)
		{
			App.setLocalSetting(context, "lastDeviceTimezone", TimeZone.getDefault().getID());
		}
	}

	/**
	 * Called instead of onCreate when the activity is reused. A USB-event intent turns auto sync
	 * mode off and leaves the finished flag alone; any other intent reads the autosync extra again
	 * and allows another launch sync. setIntent is not called, so onResume keeps reading the
	 * original intent.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Log.logIntent(intent, "DejaLink.onNewIntent()");
		
		boolean bUpdateCradleSyncCount = intent.getBooleanExtra("UsbEventReceiver", false);
		m_bAutoSyncOnLaunch = false;
		if(!bUpdateCradleSyncCount)
		{
			if(intent.getBooleanExtra("autosyncOnLaunch", false))
				m_bAutoSyncOnLaunch = true;
			else
				m_bAutoSyncOnLaunch = false;
			m_bFinishedAutoSyncOnLaunch = false;
		}
		
		if(m_bAutoSyncOnLaunch && !bUpdateCradleSyncCount)
		{
			Log.d("DejaLink", "Launching autosync from onNewIntent()");
			// Kick off the sync
			Message msg = Message.obtain(mMainHandler, MESSAGE_STARTSYNC);
			mMainHandler.sendMessageDelayed(msg, 100);
		}
		
		checkForVCalFromIntent(intent);
	}

	/**
	 * Landscape uses 4 columns with 10 dp spacing, small screens 2 with 10 dp, and others 3 with
	 * 20 dp; spacing is converted to pixels by density. Example: 3 columns at density 2.0 give 40
	 * px. PlanPlus builds keep their layout.
	 */
	protected void setGridColumns()
	{
		if(App.isPlanPlus(getContext()))
			return;
		
		DisplayMetrics metrics = App.getDisplayMetrics(getContext());
		int iRow = (int)(10 * metrics.density);
		int iCol;
		if(App.isLandscape(this))
			iCol = 4;
		else if(isSmallScreen(getContext()))
			iCol = 2;
		else
		{
			iCol = 3;
			iRow = (int)(20 * metrics.density);
		}
		
		((GridView) m_cGridView).setNumColumns(iCol);
		((GridView) m_cGridView).setVerticalSpacing(iRow);
	}

	/**
	 * "newDayTime" is minutes after midnight; for example, 90 gives 01:30, set for tomorrow if
	 * that time has passed today. RTC alarms do not wake the device, so it fires at the next wake
	 * after that time.
	 */
	public static void scheduleNewDayAlarm(final Context context)
	{
		new Thread()
		{
			@Override
		    public void run()
			{
				final Calendar calendar = Calendar.getInstance();
				final long lTimeNow = System.currentTimeMillis();
				long lNewDayTime;
				
				try
				{
					if(context != null)
					{
						lNewDayTime = App.getPrefLong(context, "newDayTime");

						long lHours = lNewDayTime / 60;
						long lMinutes = lNewDayTime % 60;
						
						calendar.set(Calendar.HOUR_OF_DAY, (int)lHours);
						calendar.set(Calendar.MINUTE, (int)lMinutes);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						
						if(calendar.getTimeInMillis() < lTimeNow)
							calendar.add(Calendar.DATE, 1);
						
						// Set the alarm
				        long lTriggerTime = calendar.getTimeInMillis();
				        Log.d("DejaLink", "scheduleNewDayAlarm() occuring in " + (lTriggerTime - lTimeNow) + " milliseconds (" + ClxSimpleDateFormat.formatCL(context, lTriggerTime) + ")");
						Intent intent = new Intent(context, GenericBroadcastReceiver.class);
						intent.setAction("com.zaldanix.clusbsync.NEWDAY");
				        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);			        
				        Log.d("DejaLink", "scheduleNewDayAlarm() Rerieved alarm manager service");
				        int iFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
				        alarmManager.set(AlarmManager.RTC, 
							        	 lTriggerTime, 
							        	 PendingIntent.getBroadcast(context, 0, intent, iFlags));
				        Log.d("DejaLink", "scheduleNewDayAlarm() Set alarm");
					}
				}
				catch (Exception e)
				{
					Log.e("DejaLink", "scheduleNewDayAlarm()", e);
				}
			}
		}.start();
	}

	public static void displayRingAlarmPrompt(final Context context)
	{
		displayRingAlarmPrompt(context, null);
	}

	/**
	 * Sets which side rings event alarms from the calendar sync setting: native ringing when the
	 * calendar syncs to Android, the app's own ringing otherwise.
	 */
	public static void displayRingAlarmPrompt(final Context context, final GenericCallback cbCallback)
	{
		if(App.getPrefLong("syncAndroidCalendarToPC", 0) == 1)
		{
			App.setPrefLong(context, "ringAlarmInNative", 1);
			App.setPrefLong(context, "calendarAlarmRing", 0);
		}
		else
		{
			App.setPrefLong(context, "ringAlarmInNative", 0);
			App.setPrefLong(context, "calendarAlarmRing", 1);			
		}
	}

	// Rereads records from the native Android data and syncs them
	protected void onReadAndroid(final boolean bRereadAll)
	{
        // Native sync permissions come first, and this method runs again from the callback. With
        // bRereadAll, purge is emptied and the tracking times are reset to 0 before the read.
        ArrayList<String> aPermissions = getPermissionsForNativeSync();
        if(aPermissions.size() > 0)
        {
            Log.d("DejaLink", "onReadAndroid() Requesting permissions");
            requestPermission(aPermissions, new Runnable()
            {
                @Override
                public void run() {onReadAndroid(bRereadAll);}
            });
            return;
        }

		if(bRereadAll)
		{
			App.setPrefStr("purge", "");
			App.setPrefLong("lastTrackCheck_PreTime_Contacts", 0);
			App.setPrefLong("lastTrackCheck_PreTime_Events", 0);
			App.setPrefLong("lastSync_PcTime_PreProcessed", 0);
			App.setPrefLong("lastSync_PcTime_PreProcessedEvents", 0);
			App.setPrefLong("lastSyncToAndroid", 0);
		}
		sync(SYNC_READ_ANDROID_DATA);
	}

	/**
	 * False on two device checks, true everywhere else.
	 */
	public static boolean isPhoneSupported()
	{
		if(App.isNook() || App.isKindleFire())
			return false;
		return true;
	}

	@Override
	public void finish()
	{
		Log.d("DejaLink", "finish()");
		super.finish();		
	}

	/**
	 * Below SDK 5 it returns false without touching m_bluetoothAdapter. Otherwise the default
	 * adapter is taken the first time it is needed.
	 */
	public static boolean isBluetoothOn()
	{
		// Below SDK 5 this returns false without touching m_bluetoothAdapter. Otherwise the
		// phone's default adapter is taken when none is set yet.
		if(App.GetSdkVersion() < 5)
			return false;
		
		if (m_bluetoothAdapter==null) m_bluetoothAdapter=BluetoothAdapterHelper.getDefaultAdapter();
		if(m_bluetoothAdapter.isEnabled())
			return true;
		else
			return false;
	}

	/**
	 * SDK 5 or later, except on one device check. Cached after the first call.
	 */
	public static boolean isDJOContactAccountSupported()
	{
		if(DJOContactAccountSupported == 0)
		{
			if(App.GetSdkVersion() >= 5)
				DJOContactAccountSupported = 1;
			else
				DJOContactAccountSupported = -1;
			
			if(App.isNookHD())
				DJOContactAccountSupported = -1;
		}

		if(DJOContactAccountSupported == 1)
			return true;
		else
			return false;
	}

	/**
	 * SDK 14 or later, except on one device check. Cached after the first call.
	 */
	public static boolean isDJOCalendarAccountSupported()
	{	    
	    if (DJOCalendarAccountSupported == 0)
	    {
	        if (App.GetSdkVersion() >= 14)
	            DJOCalendarAccountSupported = 1;
	        else
	            DJOCalendarAccountSupported = -1;
	        
	        if (App.isNookHD())
	            DJOCalendarAccountSupported = -1;
	    }
	    
	    if (DJOCalendarAccountSupported == 1)
	        return true;
	    else
	        return false;
	}

    /**
     * Shows or hides the title-bar progress bar from initializeView's layout.
     */
    protected void setProgressVisible(boolean bVisible)
    {
        Log.d("DejaLink", "setProgressVisible(" + bVisible + ")");
        View cProgressBar = findViewById(R.id.progressBarTitleProgress);
        cProgressBar.setVisibility(bVisible ? View.VISIBLE:View.GONE);
    }

    /**
     * Parses the text on a worker thread behind a cancelable progress dialog. Then, on the main
     * thread, a single record is added directly and opened for editing when asked; several records
     * are confirmed first.
     */
    protected void onImportVCal(final String sVCal, final boolean bEditRecordIfSingle)
    {
    	final String sProgressTitle = getString(R.string.sync_progress_reading_records);
    	
    	if(App.DB == null)
    		return;
    	Log.d("DejaLink", "onImportVCal():\r\n" + sVCal);
    	
    	m_bCancelImportVCal = false;
    	final GenericProgressCallback callback = new GenericProgressCallback()
    		{
    			@Override
    			public boolean onProgress(final String sMessage, final int iPercent, final int iState, final int iTotalStates)
    			{
    				// Update the progress on the UI thread
    				m_handler.post(new Runnable()
    					{
							@Override
							public void run()
							{
		    					updateGenericProgress(Utility.getString(sProgressTitle, Integer.toString(iPercent)), iPercent);
							}
    					});
    				
    				// Returning false ends the parse once the user cancels.
    				if(m_bCancelImportVCal)
    					return false;
    				else
    					return true;
    			}

				@Override
				public void onComplete()
				{
					// Dismiss the progress on the UI thread
					m_handler.post(new Runnable()
						{
							@Override
							public void run()
							{
		    					dismissGenericProgress();					
							}
						});					
				}	
    		};
    	showGenericProgress(sProgressTitle, 0, new ProgressCancelCallback()
    		{
				@Override
				public void onCancel()
				{
					m_bCancelImportVCal = true;
				}    			
    		});
    	
    	Thread thread = new Thread()
	    	{
	    		@Override
				public void run()
	    		{
	    			final ArrayList<ContentValues> aRecords = App.DB.parseVCal(sVCal, callback);
	    			
	    			if(aRecords != null && aRecords.size() > 0)
	    			{
						m_handler.post(new Runnable()
							{
								@Override
								public void run()
								{
							    	// Several records need confirmation; a single record is added
							    	// at once.
							    	if(aRecords != null && aRecords.size() > 1)
							    		onImportVCalParseCompleted(aRecords);
							    	else
							    		App.DB.addRecords(aRecords);
							    	
							    	if(bEditRecordIfSingle && aRecords.size() == 1)
							    	{
							    		Intent intent = null;
							    		
							    		// Event
							    		if(aRecords.get(0).getAsInteger("recordType") == 2)
							    		{
							    			long lRecordID = aRecords.get(0).getAsLong("_id");
							    			
							    			// Need to reload the internal eventID
							    			App.DB.addInternalEvent(lRecordID);
							    			long lInternalEventID = App.DB.getInternalEventId(lRecordID);
							    			
							    			intent = new Intent(getContext(), EventActivity.class);
							    			intent.putExtra("importedFromVCal", true);
							    			intent.setAction(Intent.ACTION_EDIT);
							    			intent.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lInternalEventID)));
							    		}
							    		
							    		// Task
							    		else if(aRecords.get(0).getAsInteger("recordType") == 3)
							    		{
							    			intent = new Intent(getContext(), TaskActivity.class);
							    			intent.putExtra("importedFromVCal", true);
							    			intent.setAction(Intent.ACTION_EDIT);
							    			intent.setData(Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI, Long.toString(aRecords.get(0).getAsLong("_id"))));
							    		}					    		

							    		startActivity(intent);
	                                    if(m_bFinishAfterImport)
	                                        finish();
							    	}
								}
							});
	    			}
	    			else if(m_bFinishAfterImport)
	    				finish();
	    		}
	    	};
	    thread.start();
    }

    /**
     * Asks before adding the parsed records; Yes adds them and cleans categories. Either answer
     * finishes the activity when m_bFinishAfterImport is set.
     */
    protected void onImportVCalParseCompleted(final ArrayList<ContentValues> aRecords)
    {
    	if(aRecords == null || aRecords.size() == 0)
    		return;

    	AlertDialog.Builder build = new AlertDialog.Builder(getContext());
		build.setTitle(com.zaldanix.clusbsync.R.string.app_name);
		build.setMessage(Utility.getString(getString(R.string.add_x_records_to_djo), Integer.toString(aRecords.size())));
		build.setPositiveButton(com.zaldanix.clusbsync.R.string.Yes, new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface arg0, int arg1)
    			{
    				App.DB.addRecords(aRecords);
    				App.DB.cleanCategories(true, null);
                    if(m_bFinishAfterImport)
                        finish();
    			}
    		});
		build.setNegativeButton(com.zaldanix.clusbsync.R.string.No, new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface arg0, int arg1)
    			{
                    if(m_bFinishAfterImport)
						finish();
    			}
    		});	    		
	    build.show();    	
    }

    /**
     * Reads calendar text from the intent. By MIME type, it tries the stream extra, then the data
     * URI, then an "ics" string extra; otherwise it tries a data URI ending in .ics or .vcal.
     * Returns true when text was found and handed to onImportVCal, which imports it
     * asynchronously.
     */
    protected boolean onImportVCalFromIntent(final Intent intent)
    {
    	ContentResolver cr = getContext().getContentResolver();
    	InputStream input = null;
    	String sICS = null;
    	boolean bParsed = false;
    	
    	try
    	{
	    	if(intent == null || App.DB == null)
	    		return bParsed;
	    	
	    	Log.logIntent(intent, "onImportVCalFromIntent()");
	    	if(intent.getType() != null &&
		       (intent.getType().equalsIgnoreCase("text/x-vcalendar") || intent.getType().equalsIgnoreCase("text/calendar")) )
	       {
	    		Bundle extras = intent.getExtras();
	    		Object oData = null;
	    		if(extras != null)
		    		oData = extras.get(Intent.EXTRA_STREAM);
	    		if(oData == null)
	    			oData = intent.getData();
	    		if(oData != null)
	    		{
					input = cr.openInputStream(Uri.parse(oData.toString()));
					if(input != null)
						sICS = Utility.getStringFromInputStream(input);
	    		}
	    		else
	    			sICS = intent.getStringExtra("ics");
	        }
	       	else if(intent.getData() != null &&
	       		    (intent.getData().toString().toLowerCase().endsWith(".ics") || intent.getData().toString().toLowerCase().endsWith(".vcal")) )
	       	{
				input = cr.openInputStream(intent.getData());
				if(input != null)
					sICS = Utility.getStringFromInputStream(input);
	       	}
	    	
			if(sICS != null && sICS.length() > 0)
			{
				bParsed = true;
				onImportVCal(sICS, true);
			}
			else
				Log.d("DejaLink", "Unable to find vcal stream/file");
	       	
    	}
    	catch(Exception ex)
    	{
    		Log.e("DejaLink", "onImportVCalFromIntent()", ex);
    	}
    	
		// The stream is closed after the try, whatever happened inside it.
		try
		{
			if(input != null)
				input.close();
		}
		catch (IOException ex)
		{
    		Log.e("DejaLink", "onImportVCalFromIntent() (IOException)", ex);
		}
		
		return bParsed;
    }

    /**
     * Starts the push client only for cloud sync (type 8) with a cloud user name, and when
     * "pushSync" is not 0; value 3 also needs App.isCloudPushSync. synchronized on the class, so
     * two callers cannot both start the service.
     */
    public static synchronized void startXMPPClient(Context cContext)
	{
		// Start XMPP client
		long lPushSyncType = App.getPrefLong(cContext, "pushSync", 1);
		if (lPushSyncType == 0)
			return;
		else if(lPushSyncType == 3 && !App.isCloudPushSync(cContext))
			return;

		long lSyncType = App.getPrefLong(cContext, "syncType", 8);
		String sUsername = App.getPrefStr(cContext, "cloudUsername", "");

		if(lSyncType != 8 || !(sUsername != null && sUsername.length() > 0))
			return;

		Log.d("DejaLink", "startXMPPClient()");
		
		if(cContext instanceof Activity)
			XMPPClient.setContextActivity(cContext);
		
		if(XMPPClient.Instance == null)
		{
			Log.d("DejaLink", "Creating new XMPP client");
			cContext.startService(new Intent(cContext, XMPPClient.class));
			Log.d("DejaLink", "Starting XMPPClient service");
		}
		else
			Log.d("DejaLink", "XMPPClient already running");
	}

	public static void stopXMPPClient()
	{
		Log.d("DejaLink", "stopXMPPClient()");
		if(XMPPClient.Instance != null)
			XMPPClient.Instance.stopService();
	}
	public static void notifyXMPPChanges() {
		notifyXMPP("CHANGES");
	}
	/**
	 * The address is the client's user name and service joined with "@".
	 */
	public static void notifyXMPP(String sMessage) {
		if (XMPPClient.Instance != null)
			XMPPClient.Instance.sendMessage(XMPPClient.Instance.getUsername() + "@" + XMPPClient.Instance.getService(), sMessage);
	}
	/**
	 * Tells the base class that a USB sync is running.
	 */
	@Override
	protected boolean isUSBSyncing() {
		return m_bSyncing;
	}	
	/**
	 * Picks the last-sync preference for the current sync type; PlanPlus falls back to its second
	 * key. Unknown types and a closed database give 0, which displays as never.
	 */
	protected long getLastSyncTime() {
		long lLastSyncTime = 0;
		
		if(App.DB != null) {
			long lSyncType = App.getPrefLong("syncType", 8);
			if(lSyncType == 8)
				lLastSyncTime = App.DB.getPrefLong("cloudLastSyncA", 0);
			else if(lSyncType == 9) {
				lLastSyncTime = App.DB.getPrefLong("planPlusLastSync", 0);
				if(lLastSyncTime == 0)
					lLastSyncTime = App.DB.getPrefLong("planPlusLastSyncA", 0);
			}
			else if(lSyncType == 7 || lSyncType == 3 || lSyncType == 6)
				lLastSyncTime = App.DB.getPrefLong("lastSyncWifi", 0);
			else if(lSyncType == 2)
				lLastSyncTime = App.DB.getPrefLong("lastSyncCLSH", 0);
			else if(lSyncType == 1)
				lLastSyncTime = App.DB.getPrefLong("lastSyncUSB", 0);
		}
		
		return lLastSyncTime;
	}
	/**
	 * Today and yesterday are matched on year, month and day, and subtracting a day with
	 * Calendar.add handles month and year boundaries. Example: on the first of a month, a sync on
	 * the last day of the previous month shows as yesterday.
	 */
	protected String getLastSyncTimeText(long lLastSyncTime) {
		if(lLastSyncTime <= 0)
			return getString(R.string.Never);
		
		Calendar calNow = Calendar.getInstance();	
		Calendar calLastSync = Calendar.getInstance();
		ClxSimpleDateFormat sdfDow = new ClxSimpleDateFormat("EEEE");
		ClxSimpleDateFormat sdfDate = ClxSimpleDateFormat.getDateFormat(getContext());
		ClxSimpleDateFormat sdfTime = ClxSimpleDateFormat.getTimeFormat(getContext());
		
		calLastSync.setTimeInMillis(lLastSyncTime);
		boolean bToday = (calNow.get(Calendar.YEAR) == calLastSync.get(Calendar.YEAR) && calNow.get(Calendar.MONTH) == calLastSync.get(Calendar.MONTH)&& calNow.get(Calendar.DAY_OF_MONTH) == calLastSync.get(Calendar.DAY_OF_MONTH));
		
		calNow.add(Calendar.DAY_OF_MONTH, -1);//Subtract a day from now
		boolean bYesterday = (calNow.get(Calendar.YEAR) == calLastSync.get(Calendar.YEAR) && calNow.get(Calendar.MONTH) == calLastSync.get(Calendar.MONTH)&& calNow.get(Calendar.DAY_OF_MONTH) == calLastSync.get(Calendar.DAY_OF_MONTH));
		
		if(bToday)
			return Utility.getString(getString(R.string.last_sync_date_display_today_yesterday_time), getString(R.string.today), sdfTime.format(lLastSyncTime));
		else if(bYesterday)
			return Utility.getString(getString(R.string.last_sync_date_display_today_yesterday_time), getString(R.string.yesterday), sdfTime.format(lLastSyncTime));
		else
			return Utility.getString(getString(R.string.last_sync_date_display_dow_date_time), sdfDow.format(lLastSyncTime), sdfDate.format(lLastSyncTime), sdfTime.format(lLastSyncTime));
	}
	/**
	 * With cloud sync, push sync 1 and "xmppShowMessages" 1, the received and echo times and the
	 * client's connection state are added to the text.
	 */
	protected void updateLastSyncTimeDisplay() {
		try {
			TextView tvLastSync = (TextView) findViewById(R.id.TextViewLastSync);
			if(tvLastSync != null) {
				long lLastSyncTime = getLastSyncTime();
				
				String sLastSync = Utility.getString(getString(R.string.last_sync), getLastSyncTimeText(lLastSyncTime));
				if(App.getPrefLong("syncType", 8) == 8) {
					//Show the PushSync stats
					if(App.getPrefLong("pushSync", 1) == 1) {
						if(App.getPrefLong("xmppShowMessages", 0) == 1) {
							long lXmppLastMessageReceived = App.getPrefLong("xmppLastMessageReceived", 0);
							long lXmppLastMessageSent = App.getPrefLong("xmppLastMessageSent", 0);
							long lXmppLastMessageEcho = App.getPrefLong("xmppLastMessageEcho", 0);
							
							String sXmppLastMessageReceived = getString(R.string.Never);
							String sXmppLastMessageSent = getString(R.string.Never);
							String sXmppLastMessageEcho = getString(R.string.Never);
							
							if(lXmppLastMessageReceived != 0)
								sXmppLastMessageReceived = getLastSyncTimeText(lXmppLastMessageReceived);
							if(lXmppLastMessageSent != 0)
								sXmppLastMessageSent = getLastSyncTimeText(lXmppLastMessageSent);
							if(lXmppLastMessageEcho != 0)
								sXmppLastMessageEcho = getLastSyncTimeText(lXmppLastMessageEcho);
							
							String sMessageReceived = Utility.getString(getString(R.string.last_xmpp_message_received), sXmppLastMessageReceived);
							String sMessageSent = Utility.getString(getString(R.string.last_xmpp_message_sent), sXmppLastMessageSent);
							
							sLastSync += "\n" + sMessageReceived + "\n" + Utility.getString(getString(R.string.last_xmpp_message_echo), sXmppLastMessageEcho);
							long lPushSync = App.getPrefLong("pushSync");
							if (lPushSync == 1 || lPushSync == 3)
								sLastSync += ", " + (XMPPClient.Instance != null && XMPPClient.Instance.isConnected() ? getString(R.string.enabled) : getString(R.string.disabled));
						}
					}
				}
				
				tvLastSync.setText(sLastSync);
				tvLastSync.setVisibility(View.VISIBLE);
			}
		} catch(Exception ex) {
			Log.e("DejaLink", "updateLastSyncTimeDisplay()", ex);
		}
	}

	/**
	 * True only from SDK 5 on and outside four device checks.
	 */
	public static boolean isBluetoothSupported(Context cContext) {
		return !App.isNook() && !App.isNookHD() && !App.isBlackBerry(cContext) && !App.isChrome() && (App.GetSdkVersion() >= 5);
	}
	public static boolean isPushSyncAvailable(Context cContext) {
		return !App.isBlackBerry(cContext);
	}
	/**
	 * Logs the label and package name of every installed application.
	 */
	public static void logInstalledApplications(Context cContext) {
		try
		{
			List<ApplicationInfo> packages;
			PackageManager pm = cContext.getPackageManager();
			packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			
			if(packages != null)
			{
				int nCount = packages.size();
				int idx;
				
				for(idx=0; idx < nCount; idx++)
				{
					ApplicationInfo packageInfo = packages.get(idx);
					Log.d("DejaLink", "AppName: " + packageInfo.loadLabel(cContext.getPackageManager()).toString() + ", PackageName: " + packageInfo.packageName);
				}
			}
		}
		catch(Exception ex)
		{
			Log.e("DejaLink", "logInstalledApplications()", ex);
		}
	}
	public static boolean isApplicationInstalledThatSyncsToNativeDJOAccount(Context cContext) {
		return App.isApplicationInstalled(cContext, "com.intsig.BCRLite");
	}
	public static boolean useContactAccounts() {
		return false;
	}
	/**************************************************************************************
	*FUNCTION: addJournalFromCallToDB()
	*PURPOSE: Add a new journal entry whenever a phone call is attempted
	**************************************************************************************/
	public static void addJournalFromCallToDB(String sPhone, int iSeconds, long lStartDateTime) {
		// Adds a call to the journal. The subject is the number without a leading "+", linked to
		// every matching contact, and private if any of them is. The duration is rounded up to
		// whole minutes: 61 s gives (61 + 59) / 60 = 2, and 0 s gives 0.
		String sSubject = sPhone;
		long lNow = System.currentTimeMillis();
		
		ContentValues cv = new ContentValues();
		try {
			if(sPhone != null && sPhone.startsWith("+"))
				sSubject = sPhone.substring(1);
			
			if(App.DB != null) {
				String sContactIds = null;
				String sContactNames = null;
				boolean bPrivate = false;
				
				ArrayList<Long> elContactIds = App.DB.findContactByPhone(sSubject);
				if(elContactIds != null && elContactIds.size() > 0) {
					int idx;
					int nCount = elContactIds.size();
					
					sContactIds = "";
					sContactNames = "";
					for(idx=0; idx < nCount; idx++) {
						long lContactId = elContactIds.get(idx);
						Cursor cur = App.DB.getContact(lContactId);
						if(cur != null) {
							if(cur.moveToFirst()) {
								if(sContactIds.length() > 0) {
									sContactIds += ";";
									sContactNames += ";";
								}
								sContactNames += cur.getString(102);
								sContactIds += Long.toString(lContactId);
								
								if(cur.getInt(128) == 1)
									bPrivate = true;
							}
							cur.close();
						}
					}
				}
				else
					Log.d("DejaLink", "addJournalFromCallToDB() Unable to find contact with this phone number, using phone number as subject");
				
				int nMinutes = 0;
	
				nMinutes = (iSeconds + 59) / 60;//Round it up to the next minute...
				if(lStartDateTime == 0)//If the start date and time of this call is unknown, just use now.
					lStartDateTime = lNow;
				
				cv.put("subject", sSubject);
				cv.put("timeStamp", lStartDateTime);
				cv.put("private", (bPrivate == true ? 1 : 0));
				cv.put("modifiedHH", lNow);
				cv.put("contactIds", CL_Tables.normalizeList(sContactIds));
				cv.put("contactNames", CL_Tables.normalizeList(sContactNames));
				cv.put("type", History.TYPE_CALL);
				cv.put("duration", nMinutes);
	
				History.insert(cv);
				Log.d("DejaLink", "addJournalFromCallToDB() " + sSubject + ", " + nMinutes + " minutes");
			}
			else
				Log.d("DejaLink", "addJournalFromCallToDB() database is unavailable");
		}
		catch(Exception ex) {
			Log.e("DejaLink", "addJournalFromCallToDB()", ex);
		}
	}
	/*Software: Android version 4.0 or and above
	Input: none
	Desc: check whether device uses MTP(Media Transfer Protocol) mode
	*/
	public static boolean isMTP() {
		// SDK 14 or later, except on one device check.
		boolean isMTP = (App.GetSdkVersion() >= 14);	// return false if running on older version.
		//Disabled for the HTC One X
		if (App.isHTCOneX())
			isMTP = false;
		
		return isMTP;	
	}
	/**
	 * Off on two device checks and on elsewhere; cached after the first call.
	 */
	public static boolean isOldMountLogicSupported() {
		//Device specific instructions
		if(iOldMountLogicSupported == -1) {
			if(App.isHTCOne() || App.isGalaxyNote())
				iOldMountLogicSupported = 0;		//Off
			else
				iOldMountLogicSupported = 1;		//On
		}
		return (iOldMountLogicSupported == 1);
	}
	/**
	 * Needs ECLAIR (SDK 5) or later and an open database.
	 */
	protected void onTemplates(){
		if(App.GetSdkVersion() < Build.VERSION_CODES.ECLAIR)
			return;
		Log.d("DejaLink", "onTemplates()");
		
		if(App.openDatabase(getApplicationContext()))
		{
			Intent intent = new Intent(getContext(), TemplateListActivity.class);
			startActivity(intent);
		}
		else
			toastMessage(getString(R.string.sync_error_sdcard_not_available));
	}

	/**
	 * Opens the planning list when the database opens; otherwise shows the storage toast.
	 */
	protected void onPlanning(){
		Log.d("DejaLink", "onTemplates()");
		
		if (App.openDatabase(getApplicationContext())) {
			Intent intent = new Intent(getContext(), PlanningListActivity.class);
			startActivity(intent);
		}
		else
			toastMessage(getString(R.string.sync_error_sdcard_not_available));
	}

	/**
	 * Only logs the picked location.
	 */
	@Override
	public void onLocationResult(int iTypeID, boolean bCanceled, LocationPickerDialog.LocationInfo pInfo) {
		Log.d("DejaLink", "onLocationResult(" + iTypeID + ", " + bCanceled + ") " + pInfo.saveToString());
	}

	/**
	 * Looks for the companion mail app and then its debug build. If neither is installed, it
	 * explains in a dialog and stops.
	 */
	protected void onEmail(){
		try
		{
			boolean bInstalled;
			String  sPackageName = "com.zaldanix.k9email";
			
			bInstalled = App.isApplicationInstalled(getContext(), "com.zaldanix.k9email");
			if(bInstalled == false)
			{
				sPackageName = "com.zaldanix.k9email.debug";
				bInstalled = App.isApplicationInstalled(getContext(), "com.zaldanix.k9email.debug");
			}
			
			if(bInstalled == false)
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
				
				alertDialog.setTitle(R.string.app_name);
				alertDialog.setMessage(R.string.must_install_dejaemail);
				alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				alertDialog.setNegativeButton(R.string.Cancel, null);
				alertDialog.show();
				
				return;
			}
			
			Intent intent = new Intent("android.intent.action.MAIN"); 
			intent.setComponent(new ComponentName(sPackageName, "com.fsck.k9.activity.Accounts")); 
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(intent, ACTIVITYRESULT_GENERIC);
		}
		catch(Exception ex) {
			Log.e("DejaLink", "onEmail()", ex);
		}
	}

	/**
	 * Counts today's events and tasks, hiding private ones when m_bHidePrivate is set. It picks
	 * the text for both counts, events only or tasks only, or empty when there are none.
	 */
	private String getTodayShortInfoPlanPlus() {
		int	lEvents = 0;
		int	lTasks = 0;
	  	ArrayList<Record> allUpcomingReminders = Record.getTodayList(getContext(), !m_bHidePrivate, false, null);
			
	  	if(allUpcomingReminders != null) {
	  		for(Record event : allUpcomingReminders) {
	  			if(event instanceof Record.Event) {
	  				lEvents++;
	  			}
	  			if(event instanceof Record.Task)
	  				lTasks++;	
	  		}
	  	}
	  	
	  	String sShortInfo = "";
	  	if(lEvents > 0 && lTasks > 0) {
    		sShortInfo = Utility.getString(getString(R.string.today_short_info_both), Integer.toString(lEvents), Integer.toString(lTasks));
	  	} else if(lEvents > 0) {
	  		sShortInfo = Utility.getString(getString(R.string.today_short_info_appointments), Integer.toString(lEvents));
	  	} else if(lTasks > 0) {
	  		sShortInfo = Utility.getString(getString(R.string.today_short_info_tasks), Integer.toString(lTasks));
	  	}
	  	
	  	return sShortInfo;
	}

	public static Intent getLaunchIntent(Context cContext) {
		return new Intent(cContext, DejaLink.class);
	}
	@Override
	public boolean onTitleBar(int iAction) {
		return false;
	}
	@Override
	protected int getActivityBackgroundColor() {
		if (App.useNewInterface(getContext()))
			return App.Colors.ColorMainScreenBackground;
		else
			return super.getActivityBackgroundColor();
	}

	@Override
	public long getAddDate() {
		return 0;
	}
	/**
	 * Adapter over m_cIconEntries. The item id is the entry's ID_ value, which the click and
	 * context-menu code rely on.
	 */
	private class IconListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return (m_cIconEntries.size());
		}
		@Override
		public Object getItem(int position) {
			return (m_cIconEntries.get(position));
		}
		@Override
		public long getItemId(int position) {
			return (m_cIconEntries.get(position)).m_iID;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IconEntry cIconEntry;
			TextView  tvName;
			ImageView ivIcon;
			
			cIconEntry = (IconEntry) getItem(position);
			
			final View view;
			
			// Reuses the recycled row view when one is given.
			if(convertView == null)
				view = View.inflate(DejaLink.this, R.layout.main_icon_entry, null);
			else
				view = convertView;
			
			tvName = (TextView) view.findViewById(R.id.TextViewName);
			ivIcon = (ImageView) view.findViewById(R.id.ImageViewIcon);
			
			ivIcon.setImageResource(cIconEntry.m_iIconID);
			tvName.setText(cIconEntry.m_sName);
			
			if (App.isPlanPlus(getContext())) {
				// Short info is shown only for the today icon
				if (cIconEntry.m_iID == 9) {
					view.findViewById(R.id.textViewShortInfo).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.textViewShortInfo)).setText(getTodayShortInfoPlanPlus());
				}
				else {
					view.findViewById(R.id.textViewShortInfo).setVisibility(View.GONE);
				}
			}
			BaseActivity.updateFont(tvName);
			return(view);
		}
	}
	/**
	 * Both windows set to 0, so isEncryptionValid turns false until a refresh, unless the database
	 * is unencrypted.
	 */
	public static void invalidateEncryptionTimeout() {
		m_lEncryptionTimeoutLastRefresh = 0;
		m_lEncryptionTimeoutTime = 0;
	}

	/**
	 * Closes the privacy window and forgets that the password was entered or explicitly set.
	 */
	public static void  invalidatePrivacyPassword() {
		m_bPrivatePasswordEntered = false;
		m_lPrivatePasswordExpirationTime = 0;
		m_bPrivateExplicitlySet = false;
	}

	/**
	 * Reads the static launch flag set from the intent extra.
	 */
	public static boolean isAutoSyncAndCloseMode() {
		return m_bAutoSyncOnLaunch;
	}

	public static boolean isPrivacyExplicitlySet() {
		return m_bPrivateExplicitlySet;
	}
	private boolean launchLastActivity() {
		return(false);
	}

	public static void setPrivacyExplicitlySet(boolean bPrivateExplicitlySet) {
		m_bPrivateExplicitlySet = bPrivateExplicitlySet;
	}

	/**
	 * Marks the prompt as shown before asking, so syncPlanPlus called from either button passes
	 * the gate instead of asking again.
	 */
	private void onPlanPlusEnableAutoSyncPrompt() {
		App.setPrefLong(getContext(), "planPlusAutosyncPrompted", 1);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.autosync_now_available);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				App.setPrefLong(getContext(), "planPlusAutoSync", 1);
				syncPlanPlus(true);
			}
		});
		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				syncPlanPlus(true);
			}
		});
		builder.show();
	}	
	/**
	 * Lists the missing contact and calendar permissions for the enabled native sync directions.
	 * The list is empty when native sync is not supported or nothing is missing, which callers
	 * treat as permission to continue.
	 */
	protected ArrayList<String> getPermissionsForNativeSync() {
		if(!App.isNativeSyncSupported())
			return new ArrayList<String>();
			
		
		//Discover what permissions we need to sync with Android...
		boolean bSyncContacts = (App.getPrefLong(getContext(), "syncAndroidContactsToPC") == 1);
		boolean bSyncCalendar = (App.getPrefLong(getContext(), "syncAndroidCalendarToPC") == 1);
		
		ArrayList<String> elPermissionsRequired = new ArrayList<String>();
		if(bSyncContacts && !hasPermission(Manifest.permission.READ_CONTACTS))
			elPermissionsRequired.add(Manifest.permission.READ_CONTACTS);
		if(bSyncContacts && !hasPermission(Manifest.permission.WRITE_CONTACTS))
			elPermissionsRequired.add(Manifest.permission.WRITE_CONTACTS);
		
		if(bSyncCalendar && !hasPermission(Manifest.permission.READ_CALENDAR))
			elPermissionsRequired.add(Manifest.permission.READ_CALENDAR);
		if(bSyncCalendar && !hasPermission(Manifest.permission.WRITE_CALENDAR))
			elPermissionsRequired.add(Manifest.permission.WRITE_CALENDAR);
		
		return elPermissionsRequired;
	}
	/**
	 * Option 0 sets the reread flags and resets purge and tracking times before syncing; option 1
	 * just syncs.
	 */
	protected void onLongClickSyncPlanPlus() {
		if(App.isPlanPlus(getContext())) {
			ArrayList<GenericOptionList.GenericOption> elOptions = new ArrayList<GenericOptionList.GenericOption>();
			elOptions.add(new GenericOptionList.GenericOption(0L, getString(R.string.action_reread_all_data)));
			elOptions.add(new GenericOptionList.GenericOption(1L, getString(R.string.Sync)));
			
			showGenericSelection(elOptions, null, false, new BaseActivity.SelectionDlgCallback() {
				@Override
				public void onResult(ArrayList<Object> elResult, boolean[] lId, int iSelectType) {
					if(elResult != null && elResult.size() > 0) {
						GenericOptionList.GenericOption go = (GenericOptionList.GenericOption)elResult.get(0);
						if(go.m_lID == 0) {
							App.DB.setPrefLong("planPlusRereadHH", 1);
							App.DB.setPrefLong("planPlusRereadCloud", 1);
							App.setPrefStr("purge", "");
							
							App.setPrefLong("lastTrackCheck_PreTime_Contacts", 0);
							App.setPrefLong("lastTrackCheck_PreTime_Events", 0);
							App.setPrefLong("lastSync_PcTime_PreProcessed", 0);
							App.setPrefLong("lastSync_PcTime_PreProcessedEvents", 0);
							App.setPrefLong("lastSyncToAndroid", 0);
						}
						Log.d("DejaLink", "onLongClickSyncPlanPlus() user long clicked sync button");
						onClickSync();
					}
				}
				
				@Override public void onCancel() {}
			});
		}
	}

	/**
	 * Orders backups by modification time, oldest first.
	 */
	static public class BackupFile implements Comparable<BackupFile>{
		String sFile;
		long lLastModified;
		public BackupFile(String sFile, long lLastModified){
			this.sFile = sFile;
			this.lLastModified = lLastModified;
		}
		@Override
		public int compareTo(BackupFile another) {
	        if(lLastModified < another.lLastModified){
	        	return -1;
	        }
	        if(lLastModified > another.lLastModified){
	        	return 1;
	        }
	        return 0;
		}
	}

	/**
	 * Receives progress from the wireless engine on its own thread. Stage texts reach the dialog
	 * on the UI thread without logging (false).
	 */
	public class WirelessSyncCallback implements PPPSync.PPPSyncCallback{

		@Override
		public void onStage(final int iStage, int iCount) {
			String sUIMessage = "";
			String sMessage = null;
			// Wireless stage codes: STAGE_PROCESS_CHANGES_CONTACTS to STAGE_PROCESS_CHANGES_MEMOS and STAGE_SYNC_TO_ANDROIDDB are updates, STAGE_SEND_CONTACTS to STAGE_SEND_MEMOS and STAGE_SYNC_FROM_ANDROIDDB are reads. STAGE_PROCESS_CHANGES_HISTORY, STAGE_SEND_HISTORY and
			// any other value get the generic progress text.
			switch (iStage){
				case PPPSync.STAGE_PROCESS_CHANGES_CONTACTS:
					sMessage = getString(R.string.sync_progress_updating_contacts);
					break;
					
				case PPPSync.STAGE_PROCESS_CHANGES_EVENTS:
					sMessage = getString(R.string.sync_progress_updating_calendar);
					break;
					
				case PPPSync.STAGE_PROCESS_CHANGES_TODOS:
					sMessage = getString(R.string.sync_progress_updating_tasks);
					break;
					
				case PPPSync.STAGE_PROCESS_CHANGES_MEMOS:
					sMessage = getString(R.string.sync_progress_updating_memos);
					break;
					
				case PPPSync.STAGE_SYNC_TO_ANDROIDDB:
					sMessage = getString(R.string.sync_progress_updating_records);
					break;
					
				case PPPSync.STAGE_SEND_CONTACTS:
					sMessage = getString(R.string.sync_progress_reading_contacts);
					break;
					
				case PPPSync.STAGE_SEND_EVENTS:
					sMessage = getString(R.string.sync_progress_reading_calendar);
					break;
					
				case PPPSync.STAGE_SEND_TODOS:
					sMessage = getString(R.string.sync_progress_reading_tasks);
					break;
					
				case PPPSync.STAGE_SEND_MEMOS:
					sMessage = getString(R.string.sync_progress_reading_memos);
					break;
					
				case PPPSync.STAGE_SYNC_FROM_ANDROIDDB:
					sMessage = getString(R.string.sync_progress_reading_records);
					break;
																												
				default:
					sMessage = getString(R.string.sync_progress);
					break;
			}
			
			if (sMessage != null){
				// %1 in the text is replaced by iCount.
				sUIMessage = sMessage.replace("%1", Long.toString(iCount));
				final String sFinalMessage = sUIMessage;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						showMessage(sFinalMessage, false);
					}
				});
			}			
		
		}

		/**
		 * Puts the dialog into its finished state with the success text on the UI thread.
		 */
		@Override
		public void onComplete() {
			final String sMessage = getString(R.string.key_syncComplete);
			Log.d("DejaLink", "WirelessSyncCallback.onComplete(" + sMessage + ")");
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					showMessage(sMessage);
					if (m_cSyncProgressDialog != null){
						m_cSyncProgressDialog.complete();
						m_cSyncProgressDialog.setButton(false);
						m_cSyncProgressDialog.setButtonEnabled(true);
					}
				}	
			});
		}

	}

	/**
	 * Stages 1 to 7 are updates and 8 to 14 are reads, one per data type; other stages use the
	 * generic text.
	 */
	public class CloudSyncCallback implements CloudSync.Callback{

		 @Override
		public void onStage(final int iStage, int iCount) {
			String sUIMessage = "";
			String sMessage = null;
			switch (iStage){
				case 1:
					sMessage = getString(R.string.sync_progress_updating_contacts);
					break;
					
				case 2:
					sMessage = getString(R.string.sync_progress_updating_calendar);
					break;
					
				case 3:
					sMessage = getString(R.string.sync_progress_updating_tasks);
					break;
					
				case 4:
					sMessage = getString(R.string.sync_progress_updating_memos);
					break;

				case 5:
					sMessage = getString(R.string.sync_progress_updating_journal);
					break;
					
				case 6:
					sMessage = getString(R.string.sync_progress_updating_categories);
					break;
					
				case 7:
					sMessage = getString(R.string.sync_progress_updating_records);
					break;
					
				case 8:
					sMessage = getString(R.string.sync_progress_reading_contacts);
					break;
					
				case 9:
					sMessage = getString(R.string.sync_progress_reading_calendar);
					break;
					
				case 10:
					sMessage = getString(R.string.sync_progress_reading_tasks);
					break;

				case 11:
					sMessage = getString(R.string.sync_progress_reading_memos);
					break;
					
				case 12:
					sMessage = getString(R.string.sync_progress_reading_journal);
					break;
					
				case 13:
					sMessage = getString(R.string.sync_progress_reading_categories);
					break;
					
				case 14:
					sMessage = getString(R.string.sync_progress_reading_records);
					break;
					
				default:
					sMessage = getString(R.string.sync_progress);
					break;
			}
			
			if (sMessage != null){
				sUIMessage = sMessage.replace("%1", Long.toString(iCount));
				final String sFinalMessage = sUIMessage;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						showMessage(sFinalMessage, false);
					}
				});
			}
		}

		@Override
		public void onComplete() {
			final String sMessage = getString(R.string.key_syncComplete);
			Log.d("DejaLink", "CloudSyncCallback.onComplete(" + sMessage + ")");
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					showMessage(sMessage);
					if (m_cSyncProgressDialog != null){
						m_cSyncProgressDialog.complete();
						m_cSyncProgressDialog.setButton(false);
						m_cSyncProgressDialog.setButtonEnabled(true);
					}
				}
			});
		}
	}

	/**
	 * Keeps the last stage and percent, so redisplayLastMessage can repeat them when the dialog is
	 * reopened.
	 */
	public class WifiSyncCallbackImpl implements WifiSync.WifiSyncCallback {
		private int m_iLastStage = 0;  
		private int m_iLastPercent = 0;
		@Override
		public void onStage(final int iStage, int iPercent) {
			m_iLastStage = iStage;
			m_iLastPercent = iPercent;

			String sUIMessage = null;
			String sMessage = null;
			switch (iStage){
				case 1:
					sMessage = getString(R.string.sync_progress_updating_contacts);
					break;
					
				case 2:
					sMessage = getString(R.string.sync_progress_updating_calendar);
					break;
					
				case 3:
					sMessage = getString(R.string.sync_progress_updating_tasks);
					break;
					
				case 4:
					sMessage = getString(R.string.sync_progress_updating_memos);
					break;

				case 5:
					sMessage = getString(R.string.sync_progress_updating_histories);
					break;
					
				case 6:
					sMessage = getString(R.string.sync_progress_updating_android_records);
					break;
					
				case 7:
					sMessage = getString(R.string.sync_progress_reading_android_records);
					break;
					
				default:
					// Unknown stages show no message
					break;
			}
			
			
			if (sMessage != null){
				sUIMessage = sMessage.replace("%1", Long.toString(iPercent));
				final String sFinalMessage = sUIMessage;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						showMessage(sFinalMessage, false);
					}
				});
			}
		}
		
		/**
		 * Shows the last stage again. Before any stage (0) it shows nothing, because unknown
		 * stages have no text.
		 */
		public void redisplayLastMessage(){
			onStage(m_iLastStage, m_iLastPercent);
		}
		
		@Override
		public void onComplete() {
			final String sMessage = getString(R.string.key_syncComplete);
			Log.d("DejaLink", "WifiSyncCallback.onComplete(" + sMessage + ")");
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					showMessage(sMessage);
					if (m_cSyncProgressDialog != null){
						m_cSyncProgressDialog.complete();
						m_cSyncProgressDialog.setButton(false);
						m_cSyncProgressDialog.setButtonEnabled(true);
					}
				}
			});
		}

	}

	/**
	 * The switch lists default first, but Java still matches 0, 5000, 9000 and 3 before falling
	 * back to it.
	 */
	public class PlanPlusSyncCallback implements PlanPlusSync.PlanPlusSyncCallback{

		@Override
		public void onComplete(final int iResult) {
			String sMessage = "";
			switch (iResult){
				default:
					sMessage = getString(R.string.dejalink_contacts_syncfailed);
					break;
					
				case 0:
				case 5000:
					sMessage = getString(R.string.key_syncComplete);
					break;
					
				case 9000:
					sMessage = getString(R.string.sync_result_canceled);
					break;
					
				case 3:
					sMessage = getString(R.string.planplus_invalid_subscription);
					break;
			}
			
			final String sFinalMessage = sMessage;
			Log.d("DejaLink", "PlanPlusSyncCallback.onComplete(" + sMessage + ")");
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					showMessage(sFinalMessage);
					if (m_cSyncProgressDialog != null){
						m_cSyncProgressDialog.complete();
						m_cSyncProgressDialog.setButton(false);
						m_cSyncProgressDialog.setButtonEnabled(true);
					}
				}
			});
		}

		/**
		 * Reads are 8 to 14 and updates 1 to 7, with their own texts for missions and values.
		 */
		@Override
		public void onStage(final int iStage, int iCount) {
			String sUIMessage = "";
			String sMessage = null;
			switch (iStage){

				case 8:
					sMessage = getString(R.string.sync_progress_reading_contacts);
					break;
					
				case 9:
					sMessage = getString(R.string.sync_progress_reading_calendar);
					break;
					
				case 10:
					sMessage = getString(R.string.sync_progress_reading_tasks);
					break;
					
				case 11:
					sMessage = getString(R.string.sync_progress_reading_memos);
					break;
					
				case 12:
					sMessage = getString(R.string.sync_progress_reading_missions);
					break;

				case 13:
					sMessage = getString(R.string.sync_progress_reading_values);
					break;
					
				case 14:
					sMessage = getString(R.string.sync_progress_reading_records);
					break;
					
				case 1:
					sMessage = getString(R.string.sync_progress_updating_contacts);
					break;
					
				case 2:
					sMessage = getString(R.string.sync_progress_updating_calendar);
					break;
					
				case 3:
					sMessage = getString(R.string.sync_progress_updating_tasks);
					break;
					
				case 4:
					sMessage = getString(R.string.sync_progress_updating_memos);
					break;
					
				case 5:
					sMessage = getString(R.string.sync_progress_updating_missions);
					break;

				case 6:
					sMessage = getString(R.string.sync_progress_updating_values);
					break;
					
				case 7:
					sMessage = getString(R.string.sync_progress_updating_records);
					break;
					
				default:
					sMessage = getString(R.string.sync_progress);
					break;
			}
			
			if (sMessage != null){
				sUIMessage = sMessage.replace("%1", Long.toString(iCount));
				final String sFinalMessage = sUIMessage;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						showMessage(sFinalMessage, false);
					}
				});
			}
		
		}

	}

	/**
	 * Handler of messages posted to this activity.
	 */
	private class HandlerCallback implements Handler.Callback {
	    /**
	     * Returns false, so Handler's own handleMessage also runs; for a plain Handler that does
	     * nothing.
	     */
	    @Override
	    public boolean handleMessage(Message msg) {
	    	Bundle bundle = msg.getData();
	    	
	    	try
	    	{
		        switch (msg.what) {
		        	case MESSAGE_SYNCSTATUSUPDATE:
		        		onUpdateSyncStatus(bundle.getInt("STAGE"), msg.arg1, msg.arg2);
				        break;
		        		
		        	case MESSAGE_SYNCCOMPLETE:
		        		long lAutoSyncFlag = bundle.getLong("AutoSyncFlag");
		        		long lHowToSync = bundle.getLong("HowToSync");
		        		onSyncComplete(lAutoSyncFlag, lHowToSync);
				        break;
				        
		        	case MESSAGE_STARTSYNC:
		        		// Ignored while a USB sync runs, so repeated launch intents do not start a
		        		// second one.
		        		if (!m_bSyncing){
		        			Log.d("DejaLink", "MESSAGE_STARTSYNC");
		        			onClickSync();
		        		}
		        		break;
		        	
		        	//Signal this activity to quit
		        	case MESSAGE_QUIT:
		        		finish();
				        break;
			        
		        	case MESSAGE_REBUILD_INTERNAL_EVENT_DB_COMPLETE:
		        		// The flag is cleared before the state is redrawn with showStateInfo(DISPLAY_STATE_NORMAL).
		        		App.sUpdatingInternalDb = false;
		        		showStateInfo(DISPLAY_STATE_NORMAL);
		        		break;
		        		
		        	case MESSAGE_ENABLE_CANCEL:
		        		if(m_cSyncProgressDialog != null)m_cSyncProgressDialog.setButtonEnabled(true);
		        		break;
		        }
	    	}
    		catch(Exception e)
    		{
    			Log.e("DejaLink", "HandlerCallback()", e);
    		}
	    		
	        return false;
	    }
	}

	/**
	 * Registered with WifiSyncService in onResume and by startWifiService. Completion is moved to
	 * the UI thread.
	 */
	public class WifiSyncServiceCallbackImpl implements WifiSyncService.WifiSyncServiceCallback{
		@Override
		public void onSyncComplete() {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					onWifiSyncComplete();
				}
			});
		}

		/**
		 * Types 6 and 7 keep their value, and every other sync type is recorded as 3.
		 */
		@Override
		public void onSyncStart() {
			Log.d("DejaLink", "WifiSyncServiceCallback.onSyncStart()");

			// The sync type is taken from the "syncType" preference
			if(App.getPrefLong("syncType", 8) == 6){
				m_lLastSyncType = 6;
			}
			else if(App.getPrefLong("syncType", 8) == 7){
				m_lLastSyncType = 7;
			}
			else{
				m_lLastSyncType = 3;
			}
			
			setProgressVisible(true);

			if (WifiSyncService.Instance != null){
				WifiSyncService.Instance.setSyncCallback(m_cWifiCallback);
			}
		}

		@Override
		public void onStopListeningForConnection() {
			Log.d("DejaLink", "onStopListeningForConnection()");
		}

		@Override
		public void onCreate() {
			
		}
		
	}

	/**
	 * Registered with AndroidSyncService in onResume. Completion goes to onAndroidSyncComplete on
	 * the UI thread.
	 */
	public class AndroidSyncServiceCallbackImpl implements AndroidSyncService.AndroidSyncServiceCallback{
		
		@Override
		public void onSyncComplete(final ContactsSyncInterface cSync) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					onAndroidSyncComplete(cSync);
				}
			});
		}

		/**
		 * Makes the dialog button visible and enabled, so pressing it reaches onSyncProgressOK,
		 * which cancels a running native sync for type 4.
		 */
		@Override
		public void onSyncStart() {
			Log.d("DejaLink", "AndroidSyncServiceCallbackImpl.onSyncStart()");
			m_lLastSyncType = 4;							
			setProgressVisible(true);
			AndroidSyncService.Instance.setSyncCallback(mSyncCallback);
			if (m_cSyncProgressDialog != null){
				m_cSyncProgressDialog.setButtonVisible(true);
				m_cSyncProgressDialog.setButton(true);
				m_cSyncProgressDialog.setButtonEnabled(true);
			}
		}

		@Override
		public void onCreate() {
			
		}
	}
}
