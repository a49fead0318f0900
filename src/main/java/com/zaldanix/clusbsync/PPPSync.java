package com.zaldanix.clusbsync;

import android.content.Context;
import android.database.Cursor;
import com.zaldanix.ppp.ClxPPPHostService;
import com.zaldanix.ppp.ClxPPPPacketInfo;
import com.zaldanix.ppp.ClxPPPStatus;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs one wireless sync between this device and the PPP host, keeping its state in App.DB
 * preferences between runs. The expected cycle is construct, then sync(), then read the result
 * code.
 */
public class PPPSync {
    public static final String TAG = "PPPSync";

    public static final String PPP_COMMAND_ADD = "add";
    public static final String PPP_COMMAND_DELETE = "delete";
    public static final String PPP_COMMAND_UPDATE = "update";

    // Stages for the status callback
    public static final int STAGE_START                        =  0;
    public static final int STAGE_PROCESS_CHANGES_CONTACTS     =  1; // Ask web to send changes if web db changed
    public static final int STAGE_PROCESS_CHANGES_EVENTS       =  2;
    public static final int STAGE_PROCESS_CHANGES_TODOS        =  3;
    public static final int STAGE_PROCESS_CHANGES_MEMOS        =  4;
    public static final int STAGE_PROCESS_CHANGES_HISTORY      =  5;
    public static final int STAGE_SYNC_TO_ANDROIDDB            =  6;

    public static final int STAGE_SEND_CONTACTS                =  7;
    public static final int STAGE_SEND_EVENTS                  =  8;
    public static final int STAGE_SEND_TODOS                   =  9;
    public static final int STAGE_SEND_MEMOS                   = 10;
    public static final int STAGE_SEND_HISTORY                 = 11;
    public static final int STAGE_SYNC_FROM_ANDROIDDB          = 12;
    public static final int STAGE_COMPLETE                     = 13;

    // Stage modes used to set the final percent when not syncing either contacts, calendar or both
    public static final int STAGEMODE_NORMAL                   = 0;
    public static final int STAGEMODE_NOANDROID                = 1; // returning to 100% a bit early (see m_StagesNoAndroid below)
    public static final int STAGEMODE_WIFITOANDROID            = 2;
    
    // Private
    private Context              m_cContext = null;
    private ClxPPPHostService    m_cHost = null;
    
    private String  m_sUsername                                = null;
    private String  m_sPassword                                = null;
    private String  m_sCompanyCode                             = null;
    private String  m_sDisplayNamePC                           = null;

    private long    m_lLastSyncTimeWeb                         = 0;     // the last time that the website had its DB updated before the sync was run
    protected long    m_lLastSyncTime                            = 0;     // the last time that a sync between CLU and the website was made
    private long    m_lLastPacketNumber                        = 0;     // the last packet number uploaded in the previous sync
    private long    m_lLastPacketNumberA                       = 0;     // The last packet number verified for the Address book conduit
    private long    m_lLastPacketNumberD                       = 0;     //                                   Calendar conduit
    private long    m_lLastPacketNumberT                       = 0;     //                                   Todo conduit
    private long    m_lLastPacketNumberM                       = 0;     //                                   Memo conduit
    private long    m_lRestartOldLowPacket                     = 0;     // the low packet number from old packets that were deleted that may contain packet updates that were not sent
    private long    m_lRestartOnType                           = 0;     // store the last type that a restart occurred on so that we don't do another restart on the same Type

    private boolean m_bRereadPC                                = false; // set to true if we need to re-read
    private boolean m_bRereadHH                                = false; //                    PC or HH packets from scratch
    private boolean m_bPurgeHH                                 = false; // If true, purge the HH db records
    private boolean m_bSyncA                                   = true;  // By default, sync contacts, events, todo and memos
    private boolean m_bSyncD                                   = true;
    private boolean m_bSyncT                                   = true;
    private boolean m_bSyncM                                   = true;
    private boolean m_bWaitForPC                               = false; // set to true after the web to clu sync is successful, but clu to web
                                                                        //    fails for some reason
    private boolean m_bCancel                                  = false;
    private boolean m_bLastSyncSucceeded                       = false;
    private boolean m_bRestartingService                       = false; // If true, we are restarting the wireless sync service
    public  boolean m_bSwitchDevices                           = false; // If true, we should switch devices on the wireless server
    private boolean m_bPurged                                  = false;
    protected boolean m_bSyncToAndroidContact                  = false; // If true, we are sending changes from CLU to Android (Contact)
    protected boolean m_bSyncToAndroidCalendar                 = false; // If true, we are sending changes from CLU to Android (Calendar)
    
    private ContactsSyncInterface m_cContactsSync              = null;  // for performing syncs on Android contact
    private CalendarSync m_cCalendarSync                       = null;  // for performing syncs on Android calendar

    private boolean DEBUG_READ_ALL_PACKETS                     = false; // for debugging purposes only - If set to true then always act like there were changes
    private boolean DEBUG_SEND_ALL_PACKETS                     = false; // set to true to always send all packets; for debugging purposes only
    
    private int     m_iSyncedRecordsToHH                       = 0;
    private int     m_iNoCategoryColor                         = -1;    // the color used for categories that this device does not have
    private int     m_iNoCategoryColorIndex                     = -1;

    private Hashtable<String, FieldInfo> m_cHeaderMapA           = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapD           = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapT           = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapM           = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapH           = null;
    private Vector<FieldInfo>            m_cHeaderFields         = null;
    private String  m_sExcludedCategoriesA                     = null;  // if not null then it is a list of excluded categories for
    private String  m_sExcludedCategoriesD                     = null;  //    contacts, events, todos & memos; the strings should also be 
    private String  m_sExcludedCategoriesT                     = null;  //    passed to the wireless server
    private String  m_sExcludedCategoriesM                     = null;  
    private Hashtable<String, Long> m_mapWirelessToAutoidA       = null;  // uses the temp ticket as a key
    private Hashtable<String, Long> m_mapWirelessToAutoidD       = null;  // uses the temp ticket as a key
    private Hashtable<String, Long> m_mapWirelessToAutoidT       = null;  // uses the temp ticket as a key
    private Hashtable<String, Long> m_mapWirelessToAutoidM       = null;  // uses the temp ticket as a key
    private Hashtable<String, Long> m_mapWirelessToAutoidH       = null;  // uses the temp ticket as a key
    private Hashtable<Long, Boolean> m_mapSyncedAutoidA          = null;  // used to keep track of records that were sent to the PC, also contains the catid
    private Hashtable<Long, Boolean> m_mapSyncedAutoidD          = null;  // used to keep track of records that were sent to the PC
    private Hashtable<Long, Boolean> m_mapSyncedAutoidT          = null;  // used to keep track of records that were sent to the PC
    private Hashtable<Long, Boolean> m_mapSyncedAutoidM          = null;  // used to keep track of records that were sent to the PC
    private Hashtable<Long, Boolean> m_mapSyncedAutoidH          = null;  // used to keep track of records that were sent to the PC
    private Hashtable<String, Long> m_mapTempIDToAutoIDD         = null;  // Used for Android Calendar sync to map wirelessrepeatid to autoid
    private String  m_sHeaderRow                               = null;
    private Cursor  m_cursorRecordsA                           = null;
    private Cursor  m_cursorRecordsD                           = null;
    private Cursor  m_cursorRecordsT                           = null;
    private Cursor  m_cursorRecordsM                           = null;
    private Cursor  m_cursorRecordsH                           = null;
    private Cursor  m_cursorDeletedRecordsA                    = null; // A cursor for deleted Contact records sent out to Android Contact
    private Cursor  m_cursorDeletedRecordsD                    = null; // A cursor for deleted Event records sent out to Android Calendar
    private Cursor  m_cursorDeletedRecordsT                    = null; // A cursor for deleted Todo records
    private Cursor  m_cursorDeletedRecordsM                    = null; // A cursor for deleted Memo records
    private Cursor  m_cursorDeletedRecordsH                    = null; // A cursor for deleted History records
    private ContactsSync.SyncCallback m_cSyncCallbackA         = null;
    private ContactsSync.SyncCallback m_cSyncCallbackD         = null;
    public PPPSyncCallback      m_cSyncCallback                = null;
    private Hashtable<String, ClSqlDatabase.CategoryInfo> m_cCategories = null;
    private ClxSimpleDateFormat m_dtfmtCL = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
     // The users custom user labels, used to map to the User Label conduit USERLABELSUPPORT_COL
    private String[] m_sUserLabels = new String[9];
    public int m_iLastLoginResult = 0;
    protected int m_iStageMode = STAGEMODE_NORMAL;
    private int m_iUseOneCategoryForAllConduits = 0;

    // Percent complete for each stage, per stage mode
    private final int[] m_Stages = {0, 10, 20, 25, 30, 35, 45, 55, 64, 72, 80, 88, 94, 100};
    private final int[] m_StagesNoAndroid = {0, 10, 20, 30, 40, 50, 55, 55, 66, 76, 86, 94, 100, 100};
    private final int[] m_StagesWifiToAndroid = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100};

    private int m_iPacketsSyncedToWeb = 0;
    private int m_iPacketsSyncedToPC = 0;
    public long m_lSyncStart = 0;
    protected Hashtable<Long, Boolean> m_hashChangedLinkedContactIds = new Hashtable<Long, Boolean>();
    private HashMap<String, Boolean> m_hashDefaultUserLabels = null;

    /**
     * Pseudo-field ids start at 100000. USERLABEL1..9 are consecutive (100010 to 100018), matching
     * the nine slots of m_sUserLabels.
     */
    private final static int FIELDID_BASE = 100000;
    private final static int FIELDID_ACTION = (FIELDID_BASE);
    private final static int FIELDID_HASALARM = (FIELDID_BASE + 1);
    private final static int FIELDID_HASDUEDATE = (FIELDID_BASE + 2);
    private final static int FIELDID_MAXPRIORITY = (FIELDID_BASE + 3);
    private final static int FIELDID_CATEGORYCOLOR = (FIELDID_BASE + 4);
    private final static int FIELDID_COLORINDEX = (FIELDID_BASE + 5);
    private final static int FIELDID_LASTMODIFIED = (FIELDID_BASE + 6);
    private final static int FIELDID_LINKING_CONTACTS = (FIELDID_BASE + 7);
    private final static int FIELDID_LINKING_PHONES = (FIELDID_BASE + 8);
    private final static int FIELDID_LINKING_EMAILS = (FIELDID_BASE + 9);
    private final static int FIELDID_USERLABEL1 = (FIELDID_BASE + 10);
    private final static int FIELDID_USERLABEL2 = (FIELDID_BASE + 11);
    private final static int FIELDID_USERLABEL3 = (FIELDID_BASE + 12);
    private final static int FIELDID_USERLABEL4 = (FIELDID_BASE + 13);
    private final static int FIELDID_USERLABEL5 = (FIELDID_BASE + 14);
    private final static int FIELDID_USERLABEL6 = (FIELDID_BASE + 15);
    private final static int FIELDID_USERLABEL7 = (FIELDID_BASE + 16);
    private final static int FIELDID_USERLABEL8 = (FIELDID_BASE + 17);
    private final static int FIELDID_USERLABEL9 = (FIELDID_BASE + 18);
    private final static int FIELDID_HASPICTURE = (FIELDID_BASE + 19);
    private final static int FIELDID_USEPALMLABELS = (FIELDID_BASE + 20);
    private final static int FIELDID_PALMPHONE1 = (FIELDID_BASE + 21);
    private final static int FIELDID_PALMPHONE2 = (FIELDID_BASE + 22);
    private final static int FIELDID_PALMPHONE3 = (FIELDID_BASE + 23);
    private final static int FIELDID_PALMPHONE4 = (FIELDID_BASE + 24);
    private final static int FIELDID_PALMPHONE5 = (FIELDID_BASE + 25);
    private final static int FIELDID_PALMPHONE6 = (FIELDID_BASE + 26);
    private final static int FIELDID_PALMPHONE7 = (FIELDID_BASE + 27);
    private final static int FIELDID_PALMLABEL1 = (FIELDID_BASE + 28);
    private final static int FIELDID_PALMLABEL2 = (FIELDID_BASE + 29);
    private final static int FIELDID_PALMLABEL3 = (FIELDID_BASE + 30);
    private final static int FIELDID_PALMLABEL4 = (FIELDID_BASE + 31);
    private final static int FIELDID_PALMLABEL5 = (FIELDID_BASE + 32);
    private final static int FIELDID_PALMLABEL6 = (FIELDID_BASE + 33);
    private final static int FIELDID_PALMLABEL7 = (FIELDID_BASE + 34);
    private final static int FIELDID_ATTACHMENTS = (FIELDID_BASE + 35);

    // Interface for receiving status updates of the sync process
    public static interface PPPSyncCallback
    {
            abstract public void onStage(int iStage, int iStageMode);
            abstract public void onComplete();
    };

    // Additional information about a link from a phone to a contact
    public static class LinkInfo {
    	long   lId;
    	String sNames       = null;
    	String sPhones      = null;
    	String sEmails      = null;
    };
    
    // Additional information about a link from a phone to a contact
    public ArrayList<LinkInfo> m_listLinkInfo   = new ArrayList<LinkInfo>();

    public PPPSync(Context cContext) {
        m_cContext = cContext;
    }
    
    public int sync() {
        int     iResult = 0;
        boolean bIsWebChanged = false;
        boolean bSkipWebToHH = false; // Set to true when no changes from web to HH are needed
        ClxPPPPacketInfo cInfo = null;
        ClxPPPPacketInfo cAppInfo = null;
        
        try {
            updateDisplay(STAGE_START, 0, 0);

            Log.d(TAG, "SYNC START (" + (new Date(System.currentTimeMillis())).toString() + ")");
            
            // Get the previous sync values from the settings
            initialize();
            loadSettings();
            logSettings();
            
            // Taken after settings are loaded, so this marks the start of network work rather than
            // the start of the method.
            m_lSyncStart = System.currentTimeMillis();
            
            // Setup the sync class
            if(m_sUsername != null && m_sUsername.length() > 0 && m_sPassword != null && m_sPassword.length() > 0) {
                m_cHost = new ClxPPPHostService();

                cAppInfo = new ClxPPPPacketInfo();
                cAppInfo.m_sApp = "Android";
                cAppInfo.m_sID1 = Utility.getDeviceID(m_cContext);
                cAppInfo.m_sDisplayName = "Android";
                cAppInfo.m_bHH = true;
                cAppInfo.m_iSupportedVersion = 3;
                cAppInfo.m_iRequiredVersion = 1;
                cAppInfo.m_iMaxPacketSize = 250000;
                m_cHost.SetLoginInfo(m_sUsername, m_sPassword, m_sCompanyCode);
                m_cHost.SetPacketInfo(cAppInfo);
                
                iResult = m_cHost.VerifyLogin();
            } else {
                // No login credentials
                iResult = 1;
            }
            
            // Try to force a sync if we are switching devices on the wireless server
            if (iResult == 1000002 && m_bSwitchDevices) {
                m_cHost.SwitchDevice();
                m_bRereadPC = true;
                m_bRereadHH = true;
                m_bSwitchDevices = false;
                
                iResult = m_cHost.VerifyLogin();
            }
            
            // iResult can only be 0 here if the credential branch ran, so cAppInfo is set. The
            // check runs both ways: a server that requires version 4 fails against our supported
            // 3, and our required 1 fails against a server that supports 0. Either case gives 100.
            // A null packet skips the check.
            if (iResult == 0) {
            	// Compare the version numbers on the server with the version numbers for the version we are currently using
            	// and if there is a problem, return a result
                cInfo = m_cHost.GetIDPacketInfo(true);
                if (cInfo != null) {
	                if (cInfo.m_iRequiredVersion > cAppInfo.m_iSupportedVersion ||
	                		cAppInfo.m_iRequiredVersion > cInfo.m_iSupportedVersion)
	                	iResult = 100;
                }
            }
            
            // The server's company code overwrites the loaded value and is saved at the end.
            if(iResult == 0) {
            	// Read some server settings
            	m_sCompanyCode = m_cHost.GetCompanyCode();

                // Get or set some of the headers for the data objects
            	setHeaderMaps();

                if(m_cHost.Lock()) {
                    // Setup category info for each app
                    checkConduitsForSync();

                    // The packet is fetched again after locking. The PC display name is replaced
                    // only by a non-empty value, so a blank reply keeps the stored one.
                    cInfo = m_cHost.GetIDPacketInfo(true);
                    if (cInfo != null && cInfo.m_sDisplayName != null && cInfo.m_sDisplayName.length() > 0)
                        m_sDisplayNamePC = cInfo.m_sDisplayName;

                    bIsWebChanged = isWebChanged();
                    if (DEBUG_READ_ALL_PACKETS)
                        bIsWebChanged = true;
                    // Purging the HH data while re-reading the PC replaces the local records, so
                    // applying web changes first would be wasted work.
                    if(m_bRereadPC && m_bPurgeHH)
                        bSkipWebToHH = true;

                    // Done before any web changes are processed, so the HH side starts from
                    // scratch.
                    if(m_bRereadHH)
                        m_cHost.RemoveOldPackets(0, 1);
                    
                    if(bIsWebChanged && bSkipWebToHH == false)
                        processChangesFromWeb();
                    else
                    	Log.d(TAG, "Skipping Web to HH stage, bIsWebChanged = " + bIsWebChanged + 
                    		", bSkipWebToHH = " + bSkipWebToHH);
                     
                    // When the web side has nothing pending, a stored wait-for-PC flag turns the
                    // result into 1000004. Because that result is nonzero, the end of sync() will
                    // not clear the reread and purge flags, so they carry over to the next run.
                    if(m_bWaitForPC && m_cHost.GetLastError() == 0 && bSkipWebToHH == false) {
                        Log.d(TAG, "Skipping changes on HH, waiting for PC side to sync");
                        iResult = 1000004;
                    }
                     
                    // A nonzero host error from the web stage stops HH changes from being sent in
                    // the same run.
                    if(m_cHost.GetLastError() == 0 && m_bRestartingService == false)
                        processChangesFromHH();
                    else if(m_bRestartingService)
                        Log.d(TAG, "Skipping changes on HH, m_bRestartingService == true");
                    else
                        Log.d(TAG, "Skipping changes on HH, GetLastError() != 0");
                    
                    // A purge of HH packets is done only together with a PC reread, and the purge
                    // flag is also passed to the resend request.
                    if(m_bRereadPC) {
                        // We can only safely erase the HH data if its safe to erase the PC data
                        // from this app so we only do it here
                        if(m_bPurgeHH)
                            m_cHost.RemoveOldPackets(0, 1);
                            
                        m_cHost.RequestResend(0, m_bPurgeHH);
                    }
                    
                    // Unlock
                    m_cHost.Unlock();
                    
                    // Success is recorded only when no host error occurred and the user did not
                    // cancel. Otherwise m_lLastSyncTime and m_lLastSyncTimeWeb keep their old
                    // values and m_bLastSyncSucceeded becomes false.
                    if(m_cHost.GetLastError() == 0 && m_bCancel == false) {
                        // Need to update the OLD packet time, we don't need to set anything since the host service
                        // records this time and saves it in the system table after a successful sync.
                        m_cHost.EnableSending(false);
                        ClxPPPStatus cStatus = m_cHost.GetStatusPacket(true);
                        m_cHost.EnableSending(true);

                        // Get the time that the website db was last updated, but only after the sync is successful,
                        // and only if we are not restarting the service
                        if(m_bRestartingService == false)
                             m_lLastSyncTimeWeb = cStatus.m_dtLastFileUpdatedTime.getTime();
                            
                        // Finally, record the last sync time to the database
                        m_lLastSyncTime = System.currentTimeMillis();
                        m_bLastSyncSucceeded = true;
                        Log.d(TAG, "Sync successful, saving last modified times");
                    } else {
                        m_bLastSyncSucceeded = false;
                    }
                } else {
                    Log.d(TAG, "Lock failed! Aborting sync");
                    iResult = 1000003;
                }
            } else {
                Log.d(TAG, "Logon failed with result " + iResult);
            }
        } catch (Exception e) {
            Log.e(TAG, "sync()", e);
            iResult = 4000001;
        }
        
        // A host error replaces only a zero result, so an earlier specific code such as 100 or
        // 1000003 is kept.
        if (m_cHost != null && m_cHost.GetLastError() != 0 && iResult == 0)
        	iResult = m_cHost.GetLastError();
        
        // Cancelling overrides every other result, including errors and exceptions.
        if(m_bCancel)
            iResult = 1000001;
            
        Log.d(TAG, "SYNC END (" + (new Date(System.currentTimeMillis())).toString() + ")");

        // The one-shot flags are cleared only when the whole sync returned 0, so a failed,
        // cancelled or locked-out run retries the same rereads and purge next time. A PC reread
        // that succeeded sets m_bWaitForPC before m_bRereadPC is cleared, so the next sync holds
        // back until the PC side has caught up.
        if(iResult == 0) {
            if(m_bRereadPC)
                m_bWaitForPC = true;

            m_bRereadHH = false;
            m_bRereadPC = false;
            m_bPurgeHH = false;
        }

        // Runs on every path, including after an exception, so flags changed above (such as
        // m_bSwitchDevices) are always persisted.
        saveSettings();

        // Save the server log when logging is enabled and a login was attempted
        if (Log.isEnabled() && iResult != 1) {
        	Log.d(TAG, "*** Saving log to server ***");
        	if (m_cHost != null)
        		m_cHost.SaveLog();
        }
        
        // Android is re-synced only when packets moved to the web or PC in this run. The follow-up
        // auto sync is scheduled 30000 ms (30 s) later.
        if (m_bCancel == false && m_bRestartingService == false &&
            (m_iPacketsSyncedToWeb > 0 || m_iPacketsSyncedToPC > 0)) {
        	// Only want to sync to Android again if we synced something to the PC (or another web account). If we
        	// synced to the PC, then we will set the auto sync flags and schedule a new sync.
            if (m_bSyncToAndroidContact)
            	AndroidSyncService.setFlagContactsToAndroid(true);
            if (m_bSyncToAndroidCalendar)
            	AndroidSyncService.setFlagCalendarToAndroid(true);
        	DejaLink.scheduleNextAndroidAutoSync(m_cContext, 30000L, "PPPSync.sync() end of ppp sync");
        }

        if (App.DB != null)
        	App.DB.clearContactNextAction();
        
        updateChangedLinkedContactIds();
        
        // While restarting, the completion stage is not shown. The restart happens only after
        // onComplete() has been called.
        if(m_bRestartingService == false)
            updateDisplay(STAGE_COMPLETE, 1, 1);

        onComplete();

        if(m_bRestartingService)
            restartWirelessSyncService();
        
        // Update the time to know if we are auto-syncing
        App.setPrefLong(m_cContext, "lastSyncCLSH", System.currentTimeMillis()); // These sync time values are milliseconds since 1970 
        Log.d(TAG, "sync() returning " + iResult);

        return iResult;
    }

    /**
     * Does nothing when App.DB is null, and the fields then keep their current values. Flags are
     * stored as longs, and any stored value other than 1 reads as false.
     */
    private void loadSettings() {
        if(App.DB != null) {
        	// Load sensitive values that are stored encrypted in prefs
            m_sUsername                     = Encrypt.decrypt(App.DB.getPrefStr("wirelessUsername", ""));
            m_sPassword                     = Encrypt.decrypt(App.DB.getPrefStr("wirelessPassword", ""));
            m_sCompanyCode                  = App.DB.getPrefStr("wirelessCompanyCode", "");
        	
            m_lLastSyncTimeWeb              = App.DB.getPrefLong("wirelessLastSyncTimeWeb", 0);
            m_lLastSyncTime                 = App.DB.getPrefLong("wirelessLastSyncTime", 0);
            m_lLastPacketNumber             = App.DB.getPrefLong("wirelessLastPacketNumber", 0);
            m_lLastPacketNumberA            = App.DB.getPrefLong("wirelessLastPacketNumberA", 0);
           	m_lLastPacketNumberD            = App.DB.getPrefLong("wirelessLastPacketNumberD", 0);
            m_lLastPacketNumberT            = App.DB.getPrefLong("wirelessLastPacketNumberT", 0);
            m_lLastPacketNumberM            = App.DB.getPrefLong("wirelessLastPacketNumberM", 0);
            m_bWaitForPC                    = (App.DB.getPrefLong("wirelessWaitForPC", 0) == 1);
            m_bLastSyncSucceeded            = (App.DB.getPrefLong("wirelessLastSyncSucceeded", 0) == 1);
            m_bPurgeHH                      = (App.DB.getPrefLong("wirelessPurgeHHNextSync", 0) == 1);
            
            m_sExcludedCategoriesA          = App.DB.getPrefStr("wirelessExcludedCategoriesA", "");
            m_sExcludedCategoriesD          = App.DB.getPrefStr("wirelessExcludedCategoriesD", "");
            m_sExcludedCategoriesT          = App.DB.getPrefStr("wirelessExcludedCategoriesT", "");
            m_sExcludedCategoriesM          = App.DB.getPrefStr("wirelessExcludedCategoriesM", "");
            m_bSwitchDevices                = (App.DB.getPrefLong("wirelessSwitchDevices", 0) == 1);
            m_sDisplayNamePC                = App.DB.getPrefStr("wirelessDisplayNamePC", "");

            m_bRereadHH                     = (App.DB.getPrefLong("wirelessRereadHHNextSync", 0) == 1);
            m_bRereadPC                     = (App.DB.getPrefLong("wirelessRereadPCNextSync", 0) == 1);

            m_lRestartOldLowPacket          = App.DB.getPrefLong("wirelessRestartOldLowPacket", 0);
            m_lRestartOnType                = App.DB.getPrefLong("wirelessRestartOnType", 0);
            
            // Trim surrounding whitespace from the credentials
            if(m_sUsername != null)
            	m_sUsername = m_sUsername.trim();
            if(m_sPassword != null)
            	m_sPassword = m_sPassword.trim();
            
        	// Old wireless sync only synced either Android Contact, AndroidCalendar, or both
            m_bSyncToAndroidContact          = (App.DB.getPrefLong("syncAndroidContactsToPC", 1) == 1);
            m_bSyncToAndroidCalendar         = (App.DB.getPrefLong("syncAndroidCalendarToPC", 0) == 1);

            if (!App.isNativeContactsSyncable(m_cContext))
                m_bSyncToAndroidContact = false;
            
            if (!App.isNativeCalendarSyncable(m_cContext))
                m_bSyncToAndroidCalendar = false;
            
            m_iStageMode = STAGEMODE_NORMAL;
            // With neither Android store enabled, progress uses m_StagesNoAndroid.
            if (!(m_bSyncToAndroidContact || m_bSyncToAndroidCalendar))
            	m_iStageMode = STAGEMODE_NOANDROID;
            
            // Fix some invalid values
            if (m_sCompanyCode == null || m_sCompanyCode.length() == 0)
            	m_sCompanyCode = "-";
            
            // A pending HH purge always implies a PC reread, which in turn makes sync() skip the
            // web-to-HH stage.
            if (m_bPurgeHH)
               	m_bRereadPC = true;
        }
    }
    
    // Save _all_ the settings here
    private void saveSettings() {
        // All values are written in a single transaction, including the credentials re-encrypted
        // and the company code possibly replaced by the server. Nothing is written when App.DB is
        // null.
        if(App.DB != null) {
            App.DB.beginTransaction();
            App.DB.setPrefStr("wirelessUsername", Encrypt.encrypt(m_sUsername));
            App.DB.setPrefStr("wirelessPassword", Encrypt.encrypt(m_sPassword));
            App.DB.setPrefStr("wirelessCompanyCode", m_sCompanyCode);

            App.DB.setPrefLong("wirelessLastSyncTimeWeb", m_lLastSyncTimeWeb);
            App.DB.setPrefLong("wirelessLastSyncTime", m_lLastSyncTime);
            App.DB.setPrefLong("wirelessWaitForPC", (m_bWaitForPC ? 1 : 0) );
            App.DB.setPrefLong("wirelessLastSyncSucceeded", (m_bLastSyncSucceeded ? 1 : 0) );
            App.DB.setPrefLong("wirelessPurgeHHNextSync", (m_bPurgeHH ? 1 : 0) );
            
            App.DB.setPrefStr("wirelessExcludedCategoriesA", m_sExcludedCategoriesA);
            App.DB.setPrefStr("wirelessExcludedCategoriesD", m_sExcludedCategoriesD);
            App.DB.setPrefStr("wirelessExcludedCategoriesT", m_sExcludedCategoriesT);
            App.DB.setPrefStr("wirelessExcludedCategoriesM", m_sExcludedCategoriesM);
            
            App.DB.setPrefLong("wirelessSwitchDevices", m_bSwitchDevices ? 1 : 0);
            App.DB.setPrefStr("wirelessDisplayNamePC", m_sDisplayNamePC);
            
            App.DB.setPrefLong("wirelessRereadHHNextSync", m_bRereadHH ? 1 : 0);
            App.DB.setPrefLong("wirelessRereadPCNextSync", m_bRereadPC ? 1 : 0);

            App.DB.setPrefLong("wirelessRestartOldLowPacket", m_lRestartOldLowPacket);
            App.DB.setPrefLong("wirelessRestartOnType", m_lRestartOnType);

            saveSettingLastPacketNumber(0);
            saveSettingLastPacketNumber('A');
            saveSettingLastPacketNumber('D');
            saveSettingLastPacketNumber('T');
            saveSettingLastPacketNumber('M');
            
            App.DB.endTransaction();
        }
    }
    
    // Save the last packet number setting for the given conduit type (0 for the overall number)
    private void saveSettingLastPacketNumber(int iType) {
        if (iType == 0)
            App.DB.setPrefLong("wirelessLastPacketNumber", m_lLastPacketNumber);
        if (iType == 'A')
            App.DB.setPrefLong("wirelessLastPacketNumberA", m_lLastPacketNumberA); // The last packet number verified for the Address book conduit
        if (iType == 'D')
            App.DB.setPrefLong("wirelessLastPacketNumberD", m_lLastPacketNumberD); //                                   Calendar conduit
        if (iType == 'T')
            App.DB.setPrefLong("wirelessLastPacketNumberT", m_lLastPacketNumberT); //                                   Todo conduit
        if (iType == 'M')
            App.DB.setPrefLong("wirelessLastPacketNumberM", m_lLastPacketNumberM); //                                   Memo conduit        	
    }
}
