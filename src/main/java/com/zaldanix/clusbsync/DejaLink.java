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

public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar
{
	private static final String TAG = "DejaLink";
		
	public int mState = DISPLAY_STATE_START_UP;

	public String mUser = "SYNC_CREDENTIAL_PLACEHOLDER";
	public String mPassword = "SYNC_CREDENTIAL_PLACEHOLDER";
	public long mPref_Sync = 0; //After a sync has been initiated this is the state
	public long mPref_SyncDirection = 0;
	public long mPref_PcBuildNum = 0;
	public long mAPref_SyncCountHH = 0; //Number of syncs from the HH to the Desktop
	public String mAccountStr = null;

	//DEBUG STUFF
    public long mDubugLevel = 0;
    public String mConduitsStr = "";
    public String mPurgeStr = "";	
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
	
	public static final String EXTRA_AUTOSYNC_ON_LAUNCH = "autosyncOnLaunch";
	private static boolean m_bAutoSyncOnLaunch = false;
	
	public static final int MESSAGE_NONE = 0;
	public static final int MESSAGE_SYNCCOMPLETE = 1;
	public static final int MESSAGE_SYNCSTATUSUPDATE = 2;
	public static final int MESSAGE_CHECKNEWCONTACTS = 3; //Check for new contacts on the phone
	public static final int MESSAGE_STARTSYNC = 4; //Start the first part of the sync
	public static final int MESSAGE_QUIT = 5;
	public static final int MESSAGE_ENABLE_CANCEL = 100;
	public static final int MESSAGE_REBUILD_INTERNAL_EVENT_DB = 1000; //Rebuild the database and populate with the data from Android
	public static final int MESSAGE_REBUILD_INTERNAL_EVENT_DB_COMPLETE = 1001; //Finished rebuilding in the background
	
	public static final long CALENDAR_COUNT_TOO_MANY = 1500; //If there are more than this many calendar items and they are using the USB sync then display a message
	public static final long CONTACT_COUNT_TOO_MANY = 1500; //If there are more than this many contacts and they are using the USB sync then display a message
	
	public static String DISPLAYSIZE_KEY_ALL = "displaySize_ALL";
	
	public static final int DISPLAY_STATE_START_UP = 0x00;
	public static final int DISPLAY_STATE_NORMAL = 0x01;
	/**
	 * The USB display states start at 1000 (0x3E8), 1001 and 1002, well apart from the normal
	 * states 0 and 1.
	 */
	public static final int DISPLAY_STATE_USB_NOT_MOUNTED = 0x3E8;
	public static final int DISPLAY_STATE_USB_NO_EXTERNAL_VOLUME = 0x3E9;
	public static final int DISPLAY_STATE_CONNECT_USB_CABLE_TO_SYNC = 0x3EA;
	
	//So that the sub-activities can pass information back to the main activity
	public static final int ACTIVITYRESULT_GENERIC = 1;
	private static final int ACTIVITY_FINDAPPLICATIONINTENT = 100;
	
	public static final String LOCAL_SETTING_UNMOUNTING_FOR_END_OF_SYNC = "UnmountingForEndOfSync";
	
	/**
	 * These ids are matched against adapter item ids for the context menu and click suppression,
	 * so none may be 0.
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
    
    public static boolean sIsSyncEnabled_MonkeyTesting = true;
    
    static int sPostAutoSyncFlag;
    static boolean sStartHHSyncOnMount;
    static boolean sStartPCSyncOnMount;
    public static boolean sUseBuiltInCalendar;
    
    protected static Random m_cRandom = new Random();
    private static PowerManager.WakeLock m_cWakeLockStatic = null;
    private static Thread m_threadSetNextAlarm;
    public static BluetoothAdapterHelper m_bluetoothAdapter = null;
    
    //This is how long you are allowed in private mode before it clears the password automatically
    public static long m_lEncryptionTimeoutTime = 0;
    public static long m_lEncryptionTimeoutLastRefresh = 0;
    
    private static int m_iIsEmulator = -1;
    public static int m_iHighRes = 0;
    public static int m_iXHighRes = 0;
    public static int m_iUsbApiUsable = 0;
    protected static int USE_PALM5_PRIORITIES = 0;
    
	public static final String ADMOB_ID_HASCL = "ADMOB_ID_HASCL_PLACEHOLDER";
	public static final String ADMOB_ID_NOCL = "ADMOB_ID_NOCL_PLACEHOLDER";
	
	public static long m_lPrivatePasswordExpirationTime = 0; //This is how long the current private password is good for to prevent it being asked multiple times in a given period
	public static boolean m_bPrivatePasswordEntered = false; //Have we ever entered the password into the PasswordDialog?
	public static boolean m_bPrivateExplicitlySet = false;
	/**
	 * 1000 * 60 * 5 = 300,000 ms, which is five minutes.
	 */
	public static long PRIVACY_EXPIRATION_TIME = 1000 * 60 * 5;
    
    static protected int TABLET_MODE = 0;
    static int isMSMSync = 0;
    static int iWPDSupported = 0;
    protected static long m_lLastValidateDevicePrompt = 0;
    
    public static boolean m_bManualSyncMode = false; //If running certain Manual Sync processes we will ask the user to manually initiate the sync
    
    public ContactObserver mContactObserver = null;
	
	 protected static int DJOContactAccountSupported = 0;
	    protected static int DJOCalendarAccountSupported = 0;
	static int iOldMountLogicSupported = -1;

	public static final boolean USE_DEDUPE_LOGIC = true; //IF we are using the logic that avoids adding duplicates when we map unmapped items
	
	static boolean sRefreshInfo = false;
	
	private static final int SYNCINFO_INITIAL = 1;
	private static final int SYNCINFO_HH_TO_PC = 2;
	private static final int SYNCINFO_PC_TO_HH = 3;
	private static final int SYNCINFO_COMPLETE = 4;
	
	public ContactsSyncInterface mContactsSync = null;
	public CalendarSync mCalendarSync = null;
	public WifiSync m_cWifiSync = null;
	
    /**
     * With no Looper argument, the handler binds to the thread that constructs the activity.
     */
    private final Handler mMainHandler = new Handler(new HandlerCallback());
    
    private DejaLinkSyncCallback mSyncCallback = new DejaLinkSyncCallback();
    private WirelessSyncCallback m_cWirelessCallback = new WirelessSyncCallback();
    private CloudSyncCallback m_cCloudCallback = new CloudSyncCallback();
    private WifiSyncCallbackImpl m_cWifiCallback = new WifiSyncCallbackImpl();
    private PlanPlusSyncCallback m_cPlanPlusCallback = new PlanPlusSyncCallback();
    private WirelessSyncService.WirelessSyncServiceCallback m_cWirelessSyncServiceCallback = new WirelessSyncServiceCallback();
    private CloudSyncService.CloudSyncServiceCallback m_cCloudSyncServiceCallback = new CloudSyncServiceCallback();
    private WifiSyncService.WifiSyncServiceCallback m_cWifiSyncServiceCallback = new WifiSyncServiceCallbackImpl();
    private AndroidSyncService.AndroidSyncServiceCallback m_cAndroidSyncServiceCallback = new AndroidSyncServiceCallbackImpl();
    private PlanPlusSyncService.PlanPlusSyncServiceCallback m_cPlanPlusSyncServiceCallback = new PlanPlusSyncServiceCallback();
    private boolean m_bSyncing = false;
    private boolean m_bInTwoPartSync = false;
    private boolean m_bCanceledSync = false;
    private long m_lLastSyncType = 0;
    private int m_iSyncInfo = 0;
    private PowerManager.WakeLock m_cWakeLock = null;
    private SyncProgressDialog m_cSyncProgressDialog = null;
    private Intent m_cSyncProgressIntentLaunchOnOK = null;
    private boolean m_bSyncContacts = false;
    private Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoriesToColor = null;
    private int m_iSyncingConduit = 0;
    private boolean m_bFinishedAutoSyncOnLaunch = false;
    private boolean m_bIsPCSync = false;
    protected GenericBroadcastReceiver m_cGenericBroadcastReceiver = null;
    protected String m_sLastProgressMessage = null;
    protected long m_lLastUsbSyncTime = 0;
    protected boolean m_bCancelImportVCal = false;
    protected boolean m_bFinishAfterImport = false;
    protected long m_lSupressGridViewClickID = 0;
    protected long m_lLastSyncPCStartOfSync = 0;
    private int m_iLastStatusPercent = 0;
    
    /**
     * One instance is shared by both the contacts and the calendar sync, so their status updates
     * arrive through the same handler.
     */
    public class DejaLinkSyncCallback implements ContactsSync.SyncCallback
    {
		@Override
		public void setConduit(int iWhat)
		{
			// The conduit arrives as a character code. Any value other than 'A' or 'D' leaves the
			// previous m_iSyncingConduit in place.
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
		@Override
		public void updateStatus(int iConduit, int iLevel, int iPercentComplete)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("STAGE", iConduit);
			// arg1 carries the level and arg2 the percent, with the conduit under "STAGE" in the
			// bundle. The handler was built on the activity's thread, so the status reaches the UI
			// there whatever thread calls this.
			Message message = Message.obtain(mMainHandler, MESSAGE_SYNCSTATUSUPDATE, iLevel, iPercentComplete);
			message.setData(bundle);
			mMainHandler.sendMessage(message);
		}
    }
    
    public class WirelessSyncServiceCallback implements WirelessSyncService.WirelessSyncServiceCallback
    {
		@Override
		public void onSyncComplete(final int iLoginResult)
		{
			// The service may report from another thread, so completion handling is moved onto the
			// UI thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					onWirelessSyncComplete(iLoginResult);
				}
			});
		}
		
		@Override
		public void onSyncStart()
		{
			Log.d(TAG, "WirelessSyncServiceCallback.onSyncStart()");
			// Each service records its own type when it starts: 2 for wireless, 8 for cloud and 9
			// for PlanPlus.
			m_lLastSyncType = 2;
			setProgressVisible(true);
			// The progress callback is attached only once the service reports a start.
			WirelessSyncService.Instance.setPPPSyncCallback(m_cWirelessCallback);
		}
		
		@Override
		public void onCreate()
		{
		}
    }
    
    public class CloudSyncServiceCallback implements CloudSyncService.CloudSyncServiceCallback
    {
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
    
    public class PlanPlusSyncServiceCallback implements PlanPlusSyncService.PlanPlusSyncServiceCallback
    {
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
    
    @Override
	public void onStart()
	{
		super.onStart();
		// This is reset on every start so the app-wide reference points at the visible instance.
		App.sDejaLink = this;
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
    @Override
    protected void onPause()
    {
        super.onPause();
        
        try
        {
        	// The receiver is only created on SDK 4 and up, so unregistering uses the same test.
        	// If this throws, the XMPP listener below is not cleared.
        	if (App.GetSdkVersion() >= 4) unregisterReceiver(m_cGenericBroadcastReceiver); 
        	XMPPClient.setOnXmppConnect(null);
       }
        catch (java.lang.Exception ex) 
		{
			Log.e(TAG, "onPause()", ex);
		}
    }
    
	private Thread m_threadSync = null;
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		try
		{
			Log.d(TAG, "onDestroy() START");
			
			// Ask the sync to cancel before joining so it can exit by itself. The join waits at
			// most 5000 ms before the thread is stopped outright.
			if (m_threadSync != null)
			{
				if (mContactsSync != null) mContactsSync.cancel();
				try {m_threadSync.join(5000);} catch (InterruptedException ie) {}
				if (m_threadSync.isAlive()) 
					m_threadSync.stop();
				m_threadSync = null;
			}
			
			// This thread is not cancelled first, only waited on for up to 5000 ms.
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
	
	private class IconEntry
	{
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
	
	private ArrayList<IconEntry> m_cIconEntries = new ArrayList<IconEntry>();
	private AbsListView m_cGridView = null;
	private IconListAdapter m_cGridData = new IconListAdapter();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        // App.DB may already be open from an earlier launch, in which case the storage lookup is
        // skipped.
        if (App.DB == null)
			App.getStorageLocation(getContext()); //Needed so preferences can be checked
		
		// Assigned before super.onCreate() so the value is already set when the base class runs.
		m_iContextViewID = R.id.LinearLayoutTitle;
        
		super.onCreate(savedInstanceState);
		
		try
		{
			Log.logIntent(getIntent(), "DejaLink.onCreate()");
			Intent cIntent = getIntent();
			if (cIntent != null)
			{
		        // Missing extras read as 0. Only a value of exactly 1 starts the account sync,
		        // while any positive contacts or calendar value sets its flag.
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
		        	
		        	scheduleNextAndroidAutoSync(this, 1, "DejaLink.onCreate() startAndroidSync flag");
		        	
	    			// This returns before App.sDejaLink is set or any view is built, so an
	    			// account-sync launch leaves no UI behind.
	    			this.finish();
		        	return; //Don't run any more code
		        }
			}
			
			App.sDejaLink = this;
			
			// The flag is static and rewritten on every create, so a launch without the extra
			// turns auto sync off again.
			if (cIntent != null && cIntent.getBooleanExtra(EXTRA_AUTOSYNC_ON_LAUNCH, false))
				m_bAutoSyncOnLaunch = true;
			else
				m_bAutoSyncOnLaunch = false;
			
			App.initialize(this);
			
            mContactsSync = ContactsSync.newInstance(getApplicationContext(), mMainHandler);
            mContactsSync.setSyncCallback(mSyncCallback);
            
            mCalendarSync = new CalendarSync(getApplicationContext(), mMainHandler);
            mCalendarSync.setSyncCallback(mSyncCallback);

			// This block runs once per database upgrade. Clearing m_bUpdatedDb and
			// m_bUpdatedDbSchema keeps later creates from repeating the release notes, log
			// clearing and log window.
			if (App.openDatabase(this) && App.DB != null && App.DB.m_bUpdatedDb)
			{
				// Release notes are skipped when m_lOldVersion is 0, unless the device is a
				// BlackBerry.
				if (!isAutoSyncAndCloseMode() && (App.DB.m_lOldVersion != 0 || App.isBlackBerry(getContext())) && !ClSqlDatabase.wasDBInvalid(getContext()))
				{
					if (!App.isPlanPlus(getContext())) onReleaseNotes();
					App.DB.cleanCategories(true, null); //This must be done AFTER we call onReleaseNotes() because we might delete the category list which will confuse users
				}
				App.DB.m_bUpdatedDb = false;
				App.DB.m_bUpdatedDbSchema = false;
				Log.clear(true); //After an update clear the log of any existing entries
				App.enableLogging(true);
				// The product 1000 * 60 * 60 * 24 * 4 is worked out in int before it is added to
				// the long time: 345,600,000 ms for 4 days fits, but a span over about 24 days
				// would overflow.
				App.setPrefLong("logEndTime", System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 4); //4 days
			}
			// The light cleanup (false) runs on every create, separate from the upgrade-time call
			// above.
			if (App.DB != null) App.DB.cleanCategories(false, null);
			
		    anyCategoriesSyncToAccounts();
		    
            initializeView();
    		
			if (App.DB != null && App.isStorageAvailable()) 
			{
	            // The wizard appears only while the firstSyncSetup pref is 0, both tables are
	            // empty and the database was not flagged invalid.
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
			
			// On older SDKs the receiver stays null, and onPause skips it under the same test.
			if (App.GetSdkVersion() >= 4) m_cGenericBroadcastReceiver = new GenericBroadcastReceiver(); 
			
			verifyNoCategoryColor();	
			
			setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
			
			// The "syncType" pref defaults to 8, so this dialog only shows once a value of 1 has
			// been stored.
			if (App.isKindleFire() && App.getPrefLong("syncType", 8) == 1 && App.getPrefLong("kindleUsbInstructionsDisplayed", 0) == 0)
			{
				showDialog(DIALOG_KINDLE_FIRST_SYNC);  
			}
			checkForVCalFromIntent(getIntent());
		} 
	    catch (Exception ex) 
		{
			Log.e(TAG, "onCreate()", ex);
		}
		
		Log.d(TAG, "onCreate() END");
	}
	
	protected void checkForVCalFromIntent(Intent cIntent)
	{
		if (cIntent == null) return;
		
		String sAction = null;
		if (cIntent != null) sAction = cIntent.getAction();
		
		//Support for .vcal files that are launched from our app
		if (sAction != null && sAction.equalsIgnoreCase(Intent.ACTION_VIEW))
		{
			// The import is posted so it runs after onCreate returns. It reads getIntent() when it
			// runs, not the cIntent passed in.
			m_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					m_bFinishAfterImport = onImportVCalFromIntent(getIntent());
				}
			});
		}
	}
    
    @Override
    protected void initializeView()
    {
    	super.initializeView();
        try
        {
	        // Android requires this call before setContentView(), which is why it comes first.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        m_iContextMenuID = R.menu.dejalink;
	        
	        setContentView(R.layout.main_icon_list);
	        
	        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 32);
	        
	        //Needed to add this to enable the context menu caused by the GridView on a long click
	        registerForContextMenu(findViewById(R.id.RelativeLayoutRoot));

	        initializeIconEntries();
	        
	        AdapterView.OnItemClickListener  itemListener = new AdapterView.OnItemClickListener() 
	        {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					// A long press stores the item's id here so the click fired on release is
					// skipped once and then cleared. Entry ids start at 1, so 0 means nothing is
					// suppressed.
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
	        // The layout may supply either a GridView or a ListView. Any other AbsListView would
	        // get no adapter.
	        if (m_cGridView instanceof GridView) ((GridView)m_cGridView).setAdapter(m_cGridData);
	        else if (m_cGridView instanceof ListView) ((ListView)m_cGridView).setAdapter(m_cGridData);
	        m_cGridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
	        {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
				{
					// Only the ReadAndroid entry gets a menu, but every long press still records
					// its id for suppression.
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
					if (info.id == ID_READANDROID) 
					{
    					getMenuInflater().inflate(R.menu.iconentry_readandroid, menu);
					}
					
					//Don't let the click get through to the control when the long click is released
					m_lSupressGridViewClickID = info.id; 
				}
	        });
	        setGridColumns();
	        
	        // The Sync and Settings buttons are only wired up in PlanPlus builds.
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
						// Returning true consumes the long press so no ordinary click follows it.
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
}
