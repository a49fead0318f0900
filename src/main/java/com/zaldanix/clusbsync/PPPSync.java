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
import com.zaldanix.ppp.ClxPPPData;
import com.zaldanix.ppp.ClxStringToken;
import com.zaldanix.ppp.Helper;
import android.content.ContentValues;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Enumeration;
import com.zaldanix.ppp.ClxPPPPacketHeader;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
    /// <summary>
    /// Our PPP Host communications object
    /// </summary>
	private ClxPPPHostService m_cHost = null;

    /// <summary>
    /// Our login username
    /// </summary>
	private String m_sUsername = null;
    private String  m_sPassword                                = null;

    /// <summary>
    /// Our login company code
    /// </summary>
	private String m_sCompanyCode = null;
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

    /// <summary>
    /// Should we sync events
    /// </summary>
	private boolean m_bSyncD = true;

    /// <summary>
    /// Should we sync todos
    /// </summary>
	private boolean m_bSyncT = true;

    /// <summary>
    /// Should we sync memos
    /// </summary>
	private boolean m_bSyncM = true;
    private boolean m_bWaitForPC                               = false; // set to true after the web to clu sync is successful, but clu to web
                                                                        //    fails for some reason
    private boolean m_bCancel                                  = false;

    /// <summary>
    /// Did the last sync succeed
    /// </summary>
	private boolean m_bLastSyncSucceeded = false;
    private boolean m_bRestartingService                       = false; // If true, we are restarting the wireless sync service
    public  boolean m_bSwitchDevices                           = false; // If true, we should switch devices on the wireless server

    /// <summary>
    /// Did we purge our dejaoffice application, only used during PPP sync
    /// </summary>
	private boolean m_bPurged = false;
    protected boolean m_bSyncToAndroidContact                  = false; // If true, we are sending changes from CLU to Android (Contact)
    protected boolean m_bSyncToAndroidCalendar                 = false; // If true, we are sending changes from CLU to Android (Calendar)

    private ContactsSyncInterface m_cContactsSync              = null;  // for performing syncs on Android contact
    private CalendarSync m_cCalendarSync                       = null;  // for performing syncs on Android calendar

    private boolean DEBUG_READ_ALL_PACKETS                     = false; // for debugging purposes only - If set to true then always act like there were changes
    private boolean DEBUG_SEND_ALL_PACKETS                     = false; // set to true to always send all packets; for debugging purposes only

    /// <summary>
    /// Number of records synced to the HH in this sync
    /// </summary>
    private int m_iSyncedRecordsToHH = 0;
    private int     m_iNoCategoryColor                         = -1;    // the color used for categories that this device does not have
    private int     m_iNoCategoryColorIndex                     = -1;

    /** What the fields mean in the current header */
    private Hashtable<String, FieldInfo> m_cHeaderMapA = null;
    private Hashtable<String, FieldInfo> m_cHeaderMapD = null; // datebook
    private Hashtable<String, FieldInfo> m_cHeaderMapT = null; // todo
    private Hashtable<String, FieldInfo> m_cHeaderMapM = null; // memo
    private Hashtable<String, FieldInfo> m_cHeaderMapH = null; // history
    /**
     * Ordered header columns for the current record layout. Element i describes token i of every
     * record, so it must be filled before updateRecord runs.
     */
    private Vector<FieldInfo> m_cHeaderFields = null;  	
    private String  m_sExcludedCategoriesA                     = null;  // if not null then it is a list of excluded categories for
    private String  m_sExcludedCategoriesD                     = null;  //    contacts, events, todos & memos; the strings should also be 
    private String  m_sExcludedCategoriesT                     = null;  //    passed to the wireless server

    /// <summary>
    /// List of categories that should be excluded by memo
    /// </summary>
    private String m_sExcludedCategoriesM = null;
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

	// ---------------------------------------------------------------------
	// Cursors held while syncing, closed in onComplete()
	// ---------------------------------------------------------------------
	Cursor m_cursorRecordsA = null;		// Contacts; on the row getNextContact gave (PlanPlusSync reads it)
	private Cursor m_cursorRecordsD = null; // The cursor over the events being sent
    private Cursor m_cursorRecordsT = null;  // It is either To Dos or Notes
	private Cursor m_cursorRecordsM = null;		// Memos
	private Cursor m_cursorRecordsH = null;		// Call History
    private Cursor  m_cursorDeletedRecordsA                    = null; // A cursor for deleted Contact records sent out to Android Contact
    private Cursor  m_cursorDeletedRecordsD                    = null; // A cursor for deleted Event records sent out to Android Calendar
    private Cursor  m_cursorDeletedRecordsT                    = null; // A cursor for deleted Todo records
    private Cursor  m_cursorDeletedRecordsM                    = null; // A cursor for deleted Memo records
    private Cursor  m_cursorDeletedRecordsH                    = null; // A cursor for deleted History records

	// Callbacks for ContactsSync and CalendarSync to report their progress
	private ContactsSync.SyncCallback m_cSyncCallbackA = null;
    private ContactsSync.SyncCallback m_cSyncCallbackD         = null;

    /// <summary>
    /// Used to update the web page display
    /// </summary>
    public PPPSyncCallback m_cSyncCallback = null;

	// Category cache, keyed by upper case name
	private Hashtable<String, ClSqlDatabase.CategoryInfo> m_cCategories = null;
    private ClxSimpleDateFormat m_dtfmtCL = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

     // The users custom user labels, used to map to the User Label conduit USERLABELSUPPORT_COL
    private String[] m_sUserLabels = new String[9];
    public int m_iLastLoginResult = 0;

    /// <summary>
    /// Indicates what stage mode is being used, 0 = Default mode, 1 = No Android stages, 2 = Wifi to Android
    /// </summary>
    protected int m_iStageMode = 0;
    private int m_iUseOneCategoryForAllConduits = 0;

    // Percent complete for each stage, per stage mode
    private final int[] m_Stages = {0, 10, 20, 25, 30, 35, 45, 55, 64, 72, 80, 88, 94, 100};

    /**
     * This must stay the same length as m_Stages, because calculatePercent bounds the next-stage
     * lookup with m_Stages.length.
     */
    private final int[] m_StagesNoAndroid = {0, 10, 20, 30, 40, 50, 55, 55, 66, 76, 86, 94, 100, 100}; //mStagesNoAndroid, same size as mStages

    /**
     * Every stage but the last maps to 0, so in this mode the bar shows nothing until the final
     * stage.
     */
    private final int[] m_StagesWifiToAndroid = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100}; //mStagesWifiToAndroid, same size as mStages

	// Packet counts that we keep track of when syncing via WiFi or BT
	private int m_iPacketsSyncedToWeb = 0;

    /// <summary>
    /// We increment this each time we successfully send a package to be synced to the PC
    /// </summary>
    private int m_iPacketsSyncedToPC = 0;
	public long m_lSyncStart = 0; //Specifies the time the sync started (for modifiedHH field)

	// Contact ids whose "hasHistory" flag needs to be updated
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
	    /**
	     * iStage is a stage index from 0 to 13, and iPercent is the overall percent from the stage
	     * table.
	     */
	    public void onStage(int iStage, int iPercent);
	    public void onComplete();
    }

    // Additional information about a link from a phone to a contact
    public static class LinkInfo {
		long   lId = 0;
    	String sNames       = null;
    	String sPhones      = null;
    	String sEmails      = null;
    }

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
                        m_cHost.RemoveOldPackets(0, ClxPPPHostService.REMOVEFLAG_SELF);
                    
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
                            m_cHost.RemoveOldPackets(0, ClxPPPHostService.REMOVEFLAG_SELF);
                            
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
                        if(m_bRestartingService == false && cStatus != null)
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

    /// <summary>
    /// Cancel the sync, including any Android sync in progress
    /// </summary>
	public void cancel()
	{
		try
		{
			Log.d("PPPSync", "cancel()");
			
			// The flag is only checked between packets, conduits and records. Work already under
			// way finishes its current record first.
			m_bCancel = true;
			
            // The Android sync objects may still be null if that sync has not been set up.
            if (m_cContactsSync != null)
            {
                m_cContactsSync.cancel();
            }
            if (m_cCalendarSync != null)
            {
                m_cCalendarSync.cancel();
            }
		}
		catch(Exception ex)
		{
			Log.e("PPPSync", "cancel()", ex);
		}
	}

    /// <summary>
    /// Check what conduits we want to sync with this user
    /// </summary>
    private void checkConduitsForSync()
    {
        try
        {
            String sConduits;
            String sExcludedAll = "";
            String sExcludedA = "";
            String sExcludedD = "";
            String sExcludedT = "";
            String sExcludedM = "";
            String sCategory;
            char cType;
            String sName;
            String sProductCode;
            ClxPPPPacketInfo cInfo = null;
            
            cInfo = m_cHost.GetIDPacketInfo(true);
            if (cInfo != null)
            {
                sConduits = cInfo.m_sConduits;
                // This can only turn conduits off, never back on. If no ID packet comes back,
                // every conduit stays enabled.
                if (sConduits.indexOf('A') < 0) 
                {
                    m_bSyncA = false;
                    Log.d("PPPSync", "CheckConduitsForSync() - Not syncing contacts");
                }
                if (sConduits.indexOf('D') < 0) 
                {
                    m_bSyncD = false;
                    Log.d("PPPSync", "CheckConduitsForSync() - Not syncing events");
                }
                if (sConduits.indexOf('T') < 0) 
                {
                    m_bSyncT = false;
                    Log.d("PPPSync", "CheckConduitsForSync() - Not syncing todos");
                }
                if (sConduits.indexOf('M') < 0) 
                {
                    m_bSyncM = false;
                    Log.d("PPPSync", "CheckConduitsForSync() - Not syncing memos");
                }
                
                sExcludedAll = cInfo.m_sExcludedCategories;
                // An empty or missing list leaves all the excluded-category fields untouched.
                if (sExcludedAll != null && !sExcludedAll.equals(""))
                {
                    // Entries look like "<type char>?<category name>", separated by commas
                    ClxStringToken sParse = new ClxStringToken(sExcludedAll, ',');
                    while (sParse.hasMoreTokens()) 
                    {
                        sCategory = sParse.getNextToken();
                        // Each token must be at least two characters long. A shorter token throws,
                        // and the catch below then ends the whole method, so the excluded lists
                        // and the product code are not saved. Type letters other than A, D, T and
                        // M are ignored.
                        cType = sCategory.charAt(0);
                        sName = sCategory.substring(2);
                        switch (cType)
                        {
                            case 'A':
                                // Names are joined with ';', e.g. tokens "A?Home" and "A?Work"
                                // give "Home;Work" once the trailing separator is stripped.
                                sExcludedA += sName + ";";
                                break;
                            case 'D':
                                sExcludedD += sName + ";";
                                break;
                            case 'T':
                                sExcludedT += sName + ";";
                                break;
                            case 'M':
                                sExcludedM += sName + ";";
                                break;
                        }
                    }

                    // Strip the trailing separator
                    if (sExcludedA.length() > 0)
                        sExcludedA = sExcludedA.substring(0, sExcludedA.length() - 1);
                    if (sExcludedD.length() > 0)
                        sExcludedD = sExcludedD.substring(0, sExcludedD.length() - 1);
                    if (sExcludedT.length() > 0)
                        sExcludedT = sExcludedT.substring(0, sExcludedT.length() - 1);
                    if (sExcludedM.length() > 0)
                        sExcludedM = sExcludedM.substring(0, sExcludedM.length() - 1);

                    // The fields are only assigned when the web sent a non-empty list. Otherwise
                    // they keep their earlier values, which start as null.
                    m_sExcludedCategoriesA = sExcludedA;
                    m_sExcludedCategoriesD = sExcludedD;
                    m_sExcludedCategoriesT = sExcludedT;
                    m_sExcludedCategoriesM = sExcludedM;
                }

                if (App.DB != null)
                {
                    // Save off the sync engine prod code
                    sProductCode = cInfo.m_sProductCode;
					if (sProductCode != null && sProductCode.length() > 0)
					{
                        App.DB.setPrefStr("clProductCode", sProductCode);
                        // The registered flag is stored only together with a non-empty product
                        // code.
                        App.DB.setPrefLong("clRegistered", cInfo.m_bRegistered?1L:0L);
					}
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("PPPSync", "checkConduitsForSync()", ex);
        }
    }

    /// <summary>
    /// Check if the values on the web have changed
    /// </summary>
    private boolean isWebChanged()
    {
    	boolean bRet = false;

    	try
    	{
            // Turn sending off while retrieving the status packet, and back on at the end of the function
            m_cHost.EnableSending(false);
            
            ClxPPPStatus cStatus = m_cHost.GetStatusPacket();
            if(cStatus != null)
            {
	            // Any difference counts as changed, including a web time older than the one
	            // stored.
	            if (cStatus.m_dtLastFileUpdatedTime.getTime() != m_lLastSyncTimeWeb)
	                bRet = true;
            }
            else
            {
            	Log.d("PPPSync", "isWebChanged() - failed to retrieve status packet");
            }
            
            m_cHost.EnableSending(true);
            
            Log.d("PPPSync", "isWebChanged() returning " + String.valueOf(bRet));
    	}
    	catch(Exception ex)
    	{
            Log.e("PPPSync", "isWebChanged()", ex);
    	}
        
        // When no status packet arrives or a call throws, this returns false, so the web is
        // treated as unchanged.
        return bRet;
    }

    /// <summary>
    /// Log the programs settings
    /// </summary>
    private void logSettings()
    {
        if (m_lLastSyncTime != 0)
            Log.d("PPPSync", "[Settings] Last Sync Time: " + Helper.ConvertDate(new Date(m_lLastSyncTime), Helper.FORMAT_CLFORMAT, false));
        else
            Log.d("PPPSync", "[Settings] Last Sync Time: Never");

        Log.d("PPPSync", "[Settings] Reread HH: " + String.valueOf(m_bRereadHH));
        Log.d("PPPSync", "[Settings] Reread PC: " + String.valueOf(m_bRereadPC));
        Log.d("PPPSync", "[Settings] Purge and Reload: " + String.valueOf(m_bPurgeHH));
        Log.d("PPPSync", "[Settings] Login Name: " + m_sUsername);
        Log.d("PPPSync", "[Settings] Company Code: " + m_sCompanyCode);
        Log.d("PPPSync", "[Settings] Sync Android Contacts: " + m_bSyncToAndroidContact);
        Log.d("PPPSync", "[Settings] Sync Android Calendar: " + m_bSyncToAndroidCalendar);
    }

    /// <summary>
    /// Update the sync display
    /// </summary>
    /// <param name="iStage">Where we are in our process</param>
    /// <param name="iPercent">What percent of done we are</param>
    private void updateDisplay(int iStage, int iPercent)
    {
    	// Without a callback, progress updates are dropped.
    	if(m_cSyncCallback != null)
    		m_cSyncCallback.onStage(iStage, iPercent);
    }

    /// <summary>
    /// Update the sync display
    /// </summary>
    private void updateDisplay(int iStage, int iNumber, int iNumTotal)
    {
    	// The percent is taken from the table for the current stage mode, scaled by how far
    	// through the stage we are.
    	updateDisplay(iStage, calculatePercent(iStage, iNumber, iNumTotal));
    }

    /// <summary>
    /// Calculate the percentage of our progressbar to represent the requested stage
    /// </summary>
    /// <param name="iStage">Where we are in our process</param>
    /// <param name="iNumber">The number of records processed</param>
    /// <param name="iNumTotal">The total number of records to be processed</param>
    private int calculatePercent(int iStage, int iNumber, int iNumTotal)
    {
    	int iRet = 0;
    	int iNextStagePercent;
    	int iCurrentStagePercent;
        int iStageProgress = 0;
    	
        try
        {
            // With a total of 0, the result is the start of the stage. Integer division truncates,
            // e.g. 2 of 3 is 66.
            if(iNumTotal > 0)
                iStageProgress = iNumber * 100 / iNumTotal;

            // iStage must be 0 to 13, the length of the stage tables. Any other value throws, and
            // the catch returns 0.
            iCurrentStagePercent = m_Stages[iStage];
            
            if(m_iStageMode == STAGEMODE_NOANDROID)
            	iCurrentStagePercent = m_StagesNoAndroid[iStage];
            else
            if(m_iStageMode == STAGEMODE_WIFITOANDROID)
            	iCurrentStagePercent = m_StagesWifiToAndroid[iStage];
            
            // The last stage has no next entry, so it runs up to 100.
            if(iStage + 1 < m_Stages.length)
            {
            	iNextStagePercent = m_Stages[iStage + 1];
            	
            	if(m_iStageMode == STAGEMODE_NOANDROID)
            		iNextStagePercent = m_StagesNoAndroid[iStage + 1];
                else
                if(m_iStageMode == STAGEMODE_WIFITOANDROID)
                	iNextStagePercent = m_StagesWifiToAndroid[iStage + 1];
            }
            else
            	iNextStagePercent = 100;
            
            iRet = iCurrentStagePercent;
            // For example, stage 1 in mode 0 with 3 of 6 done gives 50% of the 10 to 20 span, so
            // the result is 15.
            if(iStageProgress > 0)
            	iRet += ((iStageProgress * (iNextStagePercent - iCurrentStagePercent) / 100));
        }
    	catch(Exception ex)
    	{
            Log.e("PPPSync", "calculatePercent()", ex);
    	}
        
        return iRet;
    }

    /// <summary>
    /// Process the packets from the web for each conduit
    /// </summary>
    private void processChangesFromWeb()
    {
        int[] iConduits = { 'A', 'D', 'T', 'M' };
        long lPacketNumber = 0;
        int iOnPacket = 0;
        int iPacketCount = 0;
        int iConduitsLoop = 4;
        int iSyncedRecords = 0;
        long lHighestPacketProcessed = 0;
        long lCurrentProcessing;
        long lLowestPacketNumber;
        long lHighestPacketNumber;
        int iStage = STAGE_START;
        
        try
        {
        	long currentTimeMS = System.currentTimeMillis();
        	// The PC sync time is stored before any packet is processed, so it is set even if the
        	// run is cancelled or fails.
        	App.DB.setPrefLong("lastSync_PcTime", currentTimeMS);
        	Log.d("PPPSync", "Setting Last PC Sync time: " + currentTimeMS);
            // When the host has no per-type support, only the first slot ('A') is run, once. It
            // reads and writes the shared m_lLastPacketNumber instead of the per-conduit values.
            if (!m_cHost.IsCurrentTypeSupported())
            	iConduitsLoop = 1;
            
            for(int one = 0; one < iConduitsLoop; one++)
            {
            	// Stop syncing and restart the service
            	if(m_bRestartingService)
            		break;
            	
            	switch(iConduits[one])
                {
                    case 'A':
                    	iStage = STAGE_PROCESS_CHANGES_CONTACTS;
                        break;
                    case 'D':
                    	iStage = STAGE_PROCESS_CHANGES_EVENTS;
                        break;
                    case 'T':
                    	iStage = STAGE_PROCESS_CHANGES_TODOS;
                        break;
                    case 'M':
                    	iStage = STAGE_PROCESS_CHANGES_MEMOS;
                        break;
                }
            	
            	updateDisplay(iStage, 0, 0);
            	
                if (m_bCancel)
                {
                    Log.d("PPPSync", "ProcessChangesFromWeb() returning early - m_bCancel = true");
                    // An early return here also skips updateUserLabels below.
                    return;
                }
                Log.d("PPPSync", "Processing type " + (char)iConduits[one]);
                m_cHost.SetCurrentType(iConduits[one]);

                lPacketNumber = 0;
                if (m_cHost.IsCurrentTypeSupported())
                {
                	switch(iConduits[one])
                	{
                		case 'A':
                			lPacketNumber = m_lLastPacketNumberA;
                			break;
                		case 'D':
                			lPacketNumber = m_lLastPacketNumberD;
                			break;
                		case 'T':
                			lPacketNumber = m_lLastPacketNumberT;
                			break;
                		case 'M':
                			lPacketNumber = m_lLastPacketNumberM;
                			break;
                		default:
                			lPacketNumber = 0;
                			break;
                	}
                }
                else
                	lPacketNumber = m_lLastPacketNumber;

                // Update Lowest and Highest packet numbers
                lHighestPacketNumber = m_cHost.GetHighestPacketNumber();
                lLowestPacketNumber = m_cHost.GetLowestPacketNumber();
                Log.d("PPPSync", "------------- Processing packets " + String.valueOf(lLowestPacketNumber) + " to " + String.valueOf(lHighestPacketNumber) + " -------------");

                // Use if testing to read all packets each sync
                if (DEBUG_READ_ALL_PACKETS)
                	lPacketNumber = 1;

                Log.d("PPPSync", "lPacketNumber = " + lPacketNumber);
                // Our packet number is past the lowest one, so lets use the lowest packet
                if (lLowestPacketNumber < lPacketNumber && m_bLastSyncSucceeded && lLowestPacketNumber > 0)
                {
                    Log.d("PPPSync", "WARNING!! Packet numbering is off, using lowest packet number instead");
                    lPacketNumber = lLowestPacketNumber - 1;
                    Log.d("PPPSync", "lPacketNumber = " + lPacketNumber);
                }

                // If we have restarted, set the Lowest Packet on the web to what it was when we restarted
                // This makes it so our progress reporting is still correct
                if (m_lRestartOldLowPacket > 0 && m_lRestartOnType == iConduits[one])
                {
                    Log.d("PPPSync", "Restoring old lowest packet number from restart: " + String.valueOf(m_lRestartOldLowPacket));
                    // After a restart, the web's lowest packet has moved up by the packets already
                    // removed, and that gap becomes the starting position. For example, an old low
                    // of 100 and a current low of 110 start iOnPacket at 10 and keep the bar from
                    // jumping back.
                    iOnPacket = (int)(lLowestPacketNumber - m_lRestartOldLowPacket);
                    lLowestPacketNumber = m_lRestartOldLowPacket;
                }
                else
                    iOnPacket = 0;

                lCurrentProcessing = m_cHost.ParsePacket(lPacketNumber + 1);

                // Get the number of changes to be processed
                if (lCurrentProcessing > 0)
                    iPacketCount = (int)(lHighestPacketNumber - lCurrentProcessing) + 1;
                else
                    iPacketCount = 0;
                
                // This holds whenever any restart is pending, whichever conduit is current. The
                // total then spans from the restored lowest packet, e.g. low 100 and high 149 give
                // 50.
                if (m_lRestartOldLowPacket > 0)
                    iPacketCount = (int)(lHighestPacketNumber - lLowestPacketNumber) + 1;
                Log.d("PPPSync", "iOnPacket = " + iOnPacket + ", iPacketCount = " + iPacketCount);

                lHighestPacketProcessed = 0;
                iSyncedRecords = 0;
                while (lCurrentProcessing > 0)
                {
                	if(m_bCancel)
                	{
                		Log.d("PPPSync", "ProcessChangesFromWeb() returning early - m_bCancel = true");
                		break;
                	}
                	
	                // Restart the service once 10 packets have been processed
	                if (iSyncedRecords >= 10)
	                {
	                    m_bRestartingService = true;
	                    m_lRestartOldLowPacket = lLowestPacketNumber;
	                    m_lRestartOnType = iConduits[one];
	                }

	                // Do the actual work
	                if (!m_bRestartingService)
	                {
	                	processUpdatePacket(iOnPacket, iPacketCount);
                        // This counts packets sent for processing, including ones whose processing
                        // then reported an error.
                        m_iPacketsSyncedToPC++;
	                    int error = m_cHost.GetLastError();
                        // A non-zero error ends only this conduit's packets. The outer loop still
                        // moves on to the next conduit.
                        if(error == 0)
	                    {
	                        m_bWaitForPC = false;
	
	                        // Determine what the highest packet we processed in all of our sessions
	                        if (lCurrentProcessing > lHighestPacketProcessed)
	                            lHighestPacketProcessed = lCurrentProcessing;
	
	                        lCurrentProcessing = m_cHost.ParsePacket(lCurrentProcessing + 1);
	                        iSyncedRecords++;
	                        iOnPacket++;
	                        
	                        updateDisplay(iStage, iOnPacket, iPacketCount);

	                        // Write the packet as we go
	                        if (m_cHost.IsCurrentTypeSupported())
	                        {
	                        	switch(iConduits[one])
	                        	{
	                        		case 'A':
	                                    m_lLastPacketNumberA = lHighestPacketProcessed;
	                        			break;
	                        		case 'D':
	                                    m_lLastPacketNumberD = lHighestPacketProcessed;
	                        			break;
	                        		case 'T':
	                                    m_lLastPacketNumberT = lHighestPacketProcessed;
	                        			break;
	                        		case 'M':
	                                    m_lLastPacketNumberM = lHighestPacketProcessed;
	                        			break;
	                        	}
	                        	
                        		// The position is saved after every packet, not only at the end. A
                        		// cancel, error or restart then resumes after the last packet that
                        		// completed.
                        		saveSettingLastPacketNumber(iConduits[one]);
	                        }
	                        else
	                        {
	                            m_lLastPacketNumber = lHighestPacketProcessed;
	                            saveSettingLastPacketNumber(0);
	                        }
	                    }
	                    else
	                        break; // Some kind of problem processing the packet, so get out
	                }
	                else
	                    break; // Get out of loop because we are restarting service
                }
                
                // If we are done restarting, then clear our restarting variable
                if (!m_bRestartingService)
                {
                    // The restart state is cleared only once the conduit that triggered it
                    // finishes without starting a new restart. Other conduits leave it in place.
                    if(iConduits[one] == m_lRestartOnType)
                    {
                        m_lRestartOnType = 0;
                        m_lRestartOldLowPacket = 0;
                    }
                }
                
                if (lHighestPacketProcessed > 0)
                {
                    // If cancelled, go back to the packet before
                    if (m_bCancel)
                        lHighestPacketProcessed--;

                    // Remove old packets
                    if (!DEBUG_READ_ALL_PACKETS)
                        m_cHost.RemoveOldPackets(lHighestPacketProcessed, ClxPPPHostService.REMOVEFLAG_OTHERSIDE);

                    // Write the final values, but only if something happened
                    if (m_cHost.IsCurrentTypeSupported())
                    {
                    	switch(iConduits[one])
                    	{
                    		case 'A':
                    			m_lLastPacketNumberA = lHighestPacketProcessed;
                    			break;
                    		case 'D':
                    			m_lLastPacketNumberD = lHighestPacketProcessed;
                    			break;
                    		case 'T':
                    			m_lLastPacketNumberT = lHighestPacketProcessed;
                    			break;
                    		case 'M':
                    			m_lLastPacketNumberM = lHighestPacketProcessed;
                    			break;
                    	}
                    	
                		saveSettingLastPacketNumber(iConduits[one]);
                    }
                    else
                    {
                        m_lLastPacketNumber = lHighestPacketProcessed;
                        saveSettingLastPacketNumber(0);
                    }
                }
            }
            
            updateUserLabels();

            Log.d("PPPSync", "processChangesFromWeb() END");
        }
        catch(Exception ex)
        {
            Log.e("PPPSync", "processChangesFromWeb", ex);
        }
    }

    /// <summary>
    /// Process all changes to the palm to be sent to the PC side
    /// </summary>
    private void processChangesFromHH()
    {
        int[] iConduits = { 'A', 'D', 'T', 'M' };
        int iStage;
        
        try
        {
        	Log.d("PPPSync", "processChangesFromHH()");
        	
            if (m_bCancel)
            {
                Log.d("PPPSync", "ProcessChangesFromHH() returning early - m_bCancel = true");
                return;
            }

            // Sync the Android database
            if(!m_bPurged)
                syncFromAndroidDb();

            // All four conduits are always visited here, whether or not the host supports per-type
            // packets. Each one is skipped only if it was turned off in checkConduitsForSync.
            for(int one = 0; one < 4; one++)
            {
            	// Check if we wish to sync this conduit
            	if((iConduits[one] == 'A' && !m_bSyncA) ||
            			(iConduits[one] == 'D' && !m_bSyncD) ||
            			(iConduits[one] == 'T' && !m_bSyncT) ||
            			(iConduits[one] == 'M' && !m_bSyncM))
            	{
                    Log.d("PPPSync", "Skipping conduit " + String.valueOf((char)iConduits[one]) + ", not enabled for sync");
            		continue;
            	}
            	
            	switch(iConduits[one])
            	{
                    case 'A':
                    	Log.d("PPPSync", "----------------- Sending Contact Changes -----------------");
                        // Handheld-to-web stages are STAGE_SEND_CONTACTS to STAGE_SEND_MEMOS, in the same conduit order as the web
                        // side.
                        iStage = STAGE_SEND_CONTACTS;
                    	break;
                    case 'D':
                    	Log.d("PPPSync", "----------------- Sending Event Changes -----------------");
                        iStage = STAGE_SEND_EVENTS;
                    	break;
                    case 'T':
                    	Log.d("PPPSync", "----------------- Sending ToDo Changes -----------------");
                        iStage = STAGE_SEND_TODOS;
                    	break;
                    case 'M':
                    	Log.d("PPPSync", "----------------- Sending Memo Changes -----------------");
                        iStage = STAGE_SEND_MEMOS;
                    	break;
                    default:
                    	continue;
            	}
            	
            	updateDisplay(iStage, 0, 0);

                m_cHost.SetCurrentType(iConduits[one]);
                // The first call is passed true, and each later call false, until it reports there
                // are no more records.
                boolean bContinue = getNextRecord(iConduits[one], true);
                int iCount = 0;

                // Walk through the changed records
                while (bContinue)
                {
                    iCount++;
                    
                    if (m_bCancel)
                    {
                        Log.d("PPPSync", "ProcessChangesFromBB() returning early - m_bCancel = true");
                        break;
                    }
                    bContinue = getNextRecord(iConduits[one], false);
                }
                Log.d("PPPSync", "Finished processing " + iCount + " records");
            }
        }
        catch (Exception ex)
        {
            Log.e("PPPSync", "processChangesFromHH()", ex);
        }
    }

    /// <summary>
    /// Create a new record or update and existing record
    /// based on what is returned by the ParseRecord function
    /// </summary>
    private void processUpdatePacket(int iOnPacket, int iPacketCount)
    {
        ClxPPPData data = null;
        ClxPPPData dataHeader = null;
        String sType = "";
        String sCommand = "";
        int iConduit;
        String sString;
        int iLength;
        int iPacketSize = 0;
        // STAGE_PROCESS_CHANGES_EVENTS is only a default for progress when the type is not recognised.
        int iStage = STAGE_PROCESS_CHANGES_EVENTS;

        try
        {
            Log.setLogStage(0);
            // A packet holds a command record, then a header record, then the data records.
            data = m_cHost.ParseRecord(); // Command Record
            
            if(data != null)
            	dataHeader = m_cHost.ParseRecord(); // Header record

            iPacketSize = m_cHost.GetPacketSize();

            if(data == null || dataHeader == null)
            {
                // Check for resync request
                if(data != null && (data.m_iDataFlag & ClxPPPData.DATA_FLAG_RESEND) != 0)
                {
                    Log.d("PPPSync", "PC side requested resend of data, enabling reread flag");
                    m_bRereadHH = true;
                }
                else
                    Log.d("PPPSync", "Failed to retrieve command/header records from packet");
            }
            else
            {
                Log.setLogStage(1);

                // Data type DATA_TYPE_UTF8 is UTF-8
               if(data.m_iDataType == ClxPPPData.DATA_TYPE_UTF8)
                   sString = new String(data.m_cbData, "UTF-8").trim();
               else
                   sString = new String(data.m_cbData).trim();

                // The command record is tab separated, with the command first and the application
                // type second.
                ClxStringToken sParse = new ClxStringToken(sString, (char) 9);

                sCommand = sParse.getNextToken().toLowerCase();
                sType = sParse.getNextToken().toLowerCase();
                
               
                Log.d("PPPSync", "Packet type: " + sType + ", Command: " + sCommand);
                Log.setLogStage(2);

                // Determine the type and process the packet
                iConduit = 0;
                // An unknown type leaves iConduit at 0, so the packet is logged as unsupported and
                // its records are not read.
                if(sType.equals("addr"))
                {
                	iStage = STAGE_PROCESS_CHANGES_CONTACTS;
                    iConduit = 'A';
                }
                else if(sType.equals("cal"))
                {
                	iStage = STAGE_PROCESS_CHANGES_EVENTS;
                    iConduit = 'D';
                }
                else if(sType.equals("todo"))
                {
                	iStage = STAGE_PROCESS_CHANGES_TODOS;
                    iConduit = 'T';
                }
                else if(sType.equals("memo"))
                {
                	iStage = STAGE_PROCESS_CHANGES_MEMOS;
                    iConduit = 'M';
                }

                Log.setLogStage(3);

                if(iConduit != 0)
                {
                    Log.setLogStage(30001);

                    // A purge clears every enabled conduit, not just the one named in the packet.
                    // m_bPurged then makes processChangesFromHH skip the Android database sync.
                    if (sCommand.equals("clxppp-purge"))
                    {
                        Log.setLogStage(30002);
                        // Check if we wish to sync this conduit
                    	if(m_bSyncA)
                            purgeHH('A');

                        Log.setLogStage(30003);
                    	if(m_bSyncD)
                            purgeHH('D');

                        Log.setLogStage(30004);
                    	if(m_bSyncT)
                            purgeHH('T');

                        Log.setLogStage(30005);
                    	if(m_bSyncM)
                            purgeHH('M');

                        Log.setLogStage(30006);
                    	
                        m_bPurged = true;
                    }
	                Log.setLogStage(4);

                    // Process the header record
                    updateHeader(dataHeader, iConduit);
	                Log.setLogStage(5);
                    data = m_cHost.ParseRecord();
	                Log.setLogStage(6);

                    // Parse the data records
                    iLength = 0;
                    String log = "";
                    while (data != null && m_bCancel == false)
                    {
                        // This is the position within the packet. It is combined with the packet
                        // index so one stage moves smoothly across all packets, e.g. packet 2 of 5
                        // at 40% gives 240 of 500, or 48% of the stage. A packet size of 0 throws
                        // and ends the packet through the catch.
                        int percentDone = m_cHost.GetPacketPosition() * 100 / iPacketSize;
                        // Progress is logged every fifth record, skipping the first.
                        if (iLength % 5 == 0 && iLength > 0) 
                        {
                            log = "Processing record #" + iLength + " in packet";
                            log += " (Total synced: " + m_iSyncedRecordsToHH;
                            log += ")";
                            log += " (" + percentDone + "%)";
                            Log.d("PPPSync", log);
                        }
                        
                        // Update display
                        updateDisplay(iStage, calculatePercent(iStage, (iOnPacket * 100) + percentDone, iPacketCount * 100));

                        // A record that fails to update stops the rest of this packet without
                        // marking any error here.
                        if (updateRecord(data, iConduit))
                        {
                            m_iSyncedRecordsToHH++;
	                        iLength++;
                            data = m_cHost.ParseRecord();
	                        // At most 20000 records are taken from one packet. Anything after that
	                        // is not read.
	                        if (iLength > 20000)
	                        {
	                            Log.d("PPPSync", "DejaLinkSync.ProcessUpdatePacket() - Ending early, too many records in packet");
	                            break;
	                       }
                        }
                        else
                            break;
                    }
                    Log.setLogStage(7);
                }
                else
                    Log.d("PPPSync", "Unsupported application type: " + sType);
            }
        }
        catch (Exception ex)
        {
    		Log.e("PPPSync", "DejaLinkSync.ProcessUpdatePacket()", ex);
        }
        // The log stage is reset even when the packet threw.
        Log.setLogStage(0);
    }

    /// <summary>
    /// Purges the handheld data of the requested type, passing along its excluded categories
    /// </summary>
    /// <param name="iConduit">Which conduit we want to purge</param>
    private void purgeHH(int iConduit)
    {
        String[] aExcluded = null;
        
        // A conduit letter other than A, D, T or M passes a null exclusion list.
        switch(iConduit)
        {
        	case 'A':
                if (m_sExcludedCategoriesA != null)
                    aExcluded = m_sExcludedCategoriesA.split(";");
        		break;
        	case 'D':
                if (m_sExcludedCategoriesD != null)
                    aExcluded = m_sExcludedCategoriesD.split(";");
        		break;
        	case 'T':
                if (m_sExcludedCategoriesT != null)
                    aExcluded = m_sExcludedCategoriesT.split(";");
        		break;
        	case 'M':
                if (m_sExcludedCategoriesM != null)
                    aExcluded = m_sExcludedCategoriesM.split(";");
        		break;
        }

        purgeHH(iConduit, aExcluded);
    }        

    /**
     * Purges the shadow database for the given conduit and the matching Android data.
     * An empty category list means all categories.
     */
    protected void purgeHH(int iDB, String[] sCategories)
    {
    	String sTable = null;
    	
    	switch(iDB)
    	{
    	case 'D':
    		sTable = "calendar";
    		break;     
    	case 'T':
    		sTable = "tasks";
    		break;
    	case 'M':
    		sTable = "memos";
    		break;
    	case 'A':
    		sTable = "contacts";
    		break;
    	case 'H':
    		sTable = "history";
    		break;
    		
    	default: 
    		sTable = null;
    		break;
    	}
    	
    	if( App.DB != null )
    	{
    		// An empty array or a single empty string means all categories, so null is passed to
    		// purge.
    		if ( sCategories != null && 
    			( sCategories.length == 0 || 
    			( sCategories.length == 1 && sCategories[0].length() == 0 ) ) )
    		{
    			sCategories = null;
    		}
    		
    		App.DB.purge( sTable, sCategories );
    		
			if (! useOneCategoryForAllConduits() ) 
			{
				clearCategoryConduits();
			}
			
			// A failure while purging Android data is only logged, so the picture, event and alarm
			// cleanup below still runs.
			try
			{
				if ( iDB == 'A' && m_bSyncToAndroidContact )
				{
					m_cContactsSync.purgeContacts( m_sExcludedCategoriesA );					
				}
				else if( iDB == 'D' && m_bSyncToAndroidCalendar ) 
				{
					m_cCalendarSync.purgeAndroidCalendar();
				}					
			}
			catch (Exception e) { Log.e("PPPSync", "purgeHH()", e); }

			//Remove pictures that are no longer used
    		if ( iDB == 'A' )
    			App.DB.removeUnusedPictures();
    		
    		if ( iDB == 'D' )
    			App.DB.rebuildInternalEvents( getContext(), false );
    		
    		if ( iDB == 'T' )
    			App.AlarmDB.deleteAllAlarms();
    	}
    }

	private void clearCategoryConduits()
	{
		ContentValues cvFields = new ContentValues();
		if( App.DB != null )
		{
			cvFields.put( "isContact", 0 );
			cvFields.put( "isCalendar", 0 );
			cvFields.put( "isTask", 0 );
			cvFields.put( "isMemo", 0 );
			cvFields.put( "isExpense", 0 );
			// Only categories whose specialCode is 0 have their conduit flags cleared.
			String[] WHERE = { "0" };		
			App.DB.updateCategories( cvFields, "specialCode=?", WHERE );
		}
	}

	/** Parse the header packet and match each field with its field info */
	void updateHeader( ClxPPPData packetData, int iDBID )
	{
		try
    	{
        	String sPacketHeader;
        	Hashtable<String, FieldInfo> cHash = null;
        	
        	// Data type DATA_TYPE_UTF8 is decoded as UTF-8 and anything else with the default charset.
        	// Uppercasing makes the lookup match the map keys.
        	if ( packetData.m_iDataType == ClxPPPData.DATA_TYPE_UTF8 )
        		sPacketHeader = new String( packetData.m_cbData, "UTF-8" ).toUpperCase();
        	else
        		sPacketHeader = new String( packetData.m_cbData ).toUpperCase();

        	// If no ACTION column is present, one is added at index 0, which shifts every other
        	// field right by one.
        	if ( sPacketHeader.indexOf( "ACTION" ) < 0 )
        		sPacketHeader = "ACTION\t" + sPacketHeader;  
        		
        	switch( iDBID )
        	{
        	case 'T':    	cHash = m_cHeaderMapT; break;
        	case 'M':  	 	cHash = m_cHeaderMapM; break;
        	case 'A':		cHash = m_cHeaderMapA; break;
        	case 'D':   	cHash = m_cHeaderMapD; break;
        	case 'H': 		cHash = m_cHeaderMapH; break;
        	default:
        		break;
        	}

        	// With no map for this database the header is skipped and the previous m_cHeaderFields
        	// stays in use.
        	if ( cHash != null )
        	{
            	// The position in this vector is the column number. Unknown field names leave null
            	// gaps.
            	m_cHeaderFields = new Vector<>();
            	
	        	sPacketHeader = sPacketHeader.trim();
	        	
				ClxStringToken t = new ClxStringToken( sPacketHeader, '\t' );
				int iIndex = 0;
				while( t.hasMoreTokens() )
				{
					FieldInfo cField = cHash.get( t.getNextToken() );
					if ( cField != null )
					{
						// Example: a known field at column 3 when the size is 1 grows it to 4,
						// with entries 1 and 2 null.
						if ( iIndex >= m_cHeaderFields.size() )
							m_cHeaderFields.setSize( iIndex + 1 ); //setSize() sets entries to "null"
							
						m_cHeaderFields.set( iIndex, cField );
					}
					
					// At most 151 columns (0 to 150) are read.
					iIndex++;
					
					//Guard against malformed headers with too many fields
					if ( iIndex > 150 )
					{
						Log.d("PPPSync", "updateHeader() - Ending early, too many fields");
						break;
					}
				}
        	}
        	else
        		Log.d("PPPSync", "WARNING!! cHash == null in updateHeader(), ignoring header packet");
    		
    	} catch( Exception e )
    	{
    		Log.e("PPPSync", "updateHeader()", e);
    	}		
	}	

    /**
     * Each map is filled only while it is null, so repeated calls keep the existing maps and do
     * not rebuild them.
     */
    private void setHeaderMaps()
    {
		try
		{
			if (m_cHeaderMapA == null)
			{
				m_cHeaderMapA = new Hashtable<String, FieldInfo>(50);
				// UID is built with FIELDTYPE_ID and ACTION with FIELDTYPE_ACTION, the type codes updateRecord tests to pick
				// out the id and action columns.
				m_cHeaderMapA.put("UID", new FieldInfo(0, FieldInfo.FIELDTYPE_ID));
				m_cHeaderMapA.put("ACTION", new FieldInfo(FIELDID_ACTION, FieldInfo.FIELDTYPE_ACTION));
				m_cHeaderMapA.put("SUFFIX", new FieldInfo(52));
				m_cHeaderMapA.put("NEWFNAME", new FieldInfo(13));
				m_cHeaderMapA.put("NEWLNAME", new FieldInfo(15));
				m_cHeaderMapA.put("MIDNAME", new FieldInfo(16));
				m_cHeaderMapA.put("SALUTATION", new FieldInfo(50));
				m_cHeaderMapA.put("FULLNAME", new FieldInfo(102));
				m_cHeaderMapA.put("EMAIL", new FieldInfo(9));
				m_cHeaderMapA.put("EMAIL2", new FieldInfo(10));
				m_cHeaderMapA.put("EMAIL3", new FieldInfo(11));
				m_cHeaderMapA.put("COMPANY", new FieldInfo(77));
				m_cHeaderMapA.put("TITLE", new FieldInfo(78));
				m_cHeaderMapA.put("NOTE", new FieldInfo(79));

				m_cHeaderMapA.put("USER1", new FieldInfo(117));
				m_cHeaderMapA.put("USER2", new FieldInfo(118));
				m_cHeaderMapA.put("USER3", new FieldInfo(119));
				m_cHeaderMapA.put("USER4", new FieldInfo(120));
				m_cHeaderMapA.put("USER5", new FieldInfo(121));
				m_cHeaderMapA.put("USER6", new FieldInfo(122));
				m_cHeaderMapA.put("USER7", new FieldInfo(123));
				m_cHeaderMapA.put("USER8", new FieldInfo(124));
				m_cHeaderMapA.put("USER9", new FieldInfo(125));

				// Ids from FIELDID_BASE up are reused under the same names in every map (ACTION,
				// CATEGORYCOLOR, CONTACTS, ATTACHMENTS and others). Lower ids are per type, for
				// example NOTE is 79 here, 17 for D, 6 for T, 3 for M and 10 for H.
				m_cHeaderMapA.put("LABEL1", new FieldInfo(FIELDID_USERLABEL1));
				m_cHeaderMapA.put("LABEL2", new FieldInfo(FIELDID_USERLABEL2));
				m_cHeaderMapA.put("LABEL3", new FieldInfo(FIELDID_USERLABEL3));
				m_cHeaderMapA.put("LABEL4", new FieldInfo(FIELDID_USERLABEL4));
				m_cHeaderMapA.put("LABEL5", new FieldInfo(FIELDID_USERLABEL5));
				m_cHeaderMapA.put("LABEL6", new FieldInfo(FIELDID_USERLABEL6));
				m_cHeaderMapA.put("LABEL7", new FieldInfo(FIELDID_USERLABEL7));
				m_cHeaderMapA.put("LABEL8", new FieldInfo(FIELDID_USERLABEL8));
				m_cHeaderMapA.put("LABEL9", new FieldInfo(FIELDID_USERLABEL9));

				m_cHeaderMapA.put("CATEGORY", new FieldInfo(127));
				
				// WEBURL and WEBURLW are built from identical arguments, so either name fills the
				// same slot.
				m_cHeaderMapA.put("WEBURL", new FieldInfo(95, FieldInfo.FIELDTYPE_URL, 5));
				m_cHeaderMapA.put("WEBURLH", new FieldInfo(95, FieldInfo.FIELDTYPE_URL, 4));
				m_cHeaderMapA.put("WEBURLW", new FieldInfo(95, FieldInfo.FIELDTYPE_URL, 5));
				m_cHeaderMapA.put("WEBURLO", new FieldInfo(95, FieldInfo.FIELDTYPE_URL, 7));
				
				m_cHeaderMapA.put("BIRTHDAY", new FieldInfo(105));
				m_cHeaderMapA.put("ANNIVERS", new FieldInfo(106));
				
				m_cHeaderMapA.put("IMADDRESS1", new FieldInfo(89));
				m_cHeaderMapA.put("IMADDRESS2", new FieldInfo(90));
				m_cHeaderMapA.put("IMADDRESS3", new FieldInfo(91));

				m_cHeaderMapA.put("IMLABEL1", new FieldInfo(86));
				m_cHeaderMapA.put("IMLABEL2", new FieldInfo(87));
				m_cHeaderMapA.put("IMLABEL3", new FieldInfo(88));
				
				m_cHeaderMapA.put("NICKNAME", new FieldInfo(19));

				m_cHeaderMapA.put("SPOUSE", new FieldInfo(107));
				m_cHeaderMapA.put("CHILDREN", new FieldInfo(104));
				
				m_cHeaderMapA.put("CATEGORYCOLOR", new FieldInfo(FIELDID_CATEGORYCOLOR));
				m_cHeaderMapA.put("COLORINDEX", new FieldInfo(FIELDID_COLORINDEX));
				
				m_cHeaderMapA.put("LASTMODIFIED", new FieldInfo(17, FieldInfo.FIELDTYPE_CLDATETIME));

				m_cHeaderMapA.put("HASPICTURE", new FieldInfo(FIELDID_HASPICTURE));
				
				m_cHeaderMapA.put("FILEAS", new FieldInfo(2));
				m_cHeaderMapA.put("PRIVATE", new FieldInfo(128));
	
				// Phones
				m_cHeaderMapA.put("WORKPHONE", new FieldInfo(0, FieldInfo.FIELDTYPE_PHONE, 3, 1));
				// The fourth argument separates entries that otherwise match. CELLPHONE (0, 1, 2,
				// 1) and MOBILE2 (0, 1, 2, 2) differ only there.
				m_cHeaderMapA.put("HOMEPHONE", new FieldInfo(0, FieldInfo.FIELDTYPE_PHONE, 1, 1));
	
				m_cHeaderMapA.put("CELLPHONE", new FieldInfo(0, FieldInfo.FIELDTYPE_PHONE, 2, 1));
				m_cHeaderMapA.put("MOBILE2", new FieldInfo(0, FieldInfo.FIELDTYPE_PHONE, 2, 2));

				m_cHeaderMapA.put("PAGER", new FieldInfo(0, FieldInfo.FIELDTYPE_PHONE, 6));
				m_cHeaderMapA.put("WORKFAX", new FieldInfo(0, FieldInfo.FIELDTYPE_PHONE, 4));
				m_cHeaderMapA.put("HOMEFAX", new FieldInfo(0, FieldInfo.FIELDTYPE_PHONE, 5));
				m_cHeaderMapA.put("COMPANYPH", new FieldInfo(0, FieldInfo.FIELDTYPE_PHONE, 10));
				m_cHeaderMapA.put("ASSISTPH", new FieldInfo(0, FieldInfo.FIELDTYPE_PHONE, 19));
				m_cHeaderMapA.put("OTHERPHONE", new FieldInfo(0, FieldInfo.FIELDTYPE_PHONE, 7));
				m_cHeaderMapA.put("RADIOPHONE", new FieldInfo(0, FieldInfo.FIELDTYPE_PHONE, 14));
				m_cHeaderMapA.put("CARPHONE", new FieldInfo(0, FieldInfo.FIELDTYPE_PHONE, 9));
				m_cHeaderMapA.put("MAINPHONE", new FieldInfo(0, FieldInfo.FIELDTYPE_PHONE, 12));
				// Second numbers of the same kind
				m_cHeaderMapA.put("WKPHONE2", new FieldInfo(0, FieldInfo.FIELDTYPE_PHONE, 3, 2));
				m_cHeaderMapA.put("HMPHONE2", new FieldInfo(0, FieldInfo.FIELDTYPE_PHONE, 1, 2));
	
				// Palm phone slots
	  			m_cHeaderMapA.put("USEPALMLBL", new FieldInfo(FIELDID_USEPALMLABELS));	
	  			m_cHeaderMapA.put("PALMPHONE1", new FieldInfo(FIELDID_PALMPHONE1));
	  			m_cHeaderMapA.put("PALMPHONE2", new FieldInfo(FIELDID_PALMPHONE2));
	  			m_cHeaderMapA.put("PALMPHONE3", new FieldInfo(FIELDID_PALMPHONE3));
	  			m_cHeaderMapA.put("PALMPHONE4", new FieldInfo(FIELDID_PALMPHONE4));
	  			m_cHeaderMapA.put("PALMPHONE5", new FieldInfo(FIELDID_PALMPHONE5));
	  			m_cHeaderMapA.put("PALMPHONE6", new FieldInfo(FIELDID_PALMPHONE6));
	  			m_cHeaderMapA.put("PALMPHONE7", new FieldInfo(FIELDID_PALMPHONE7));
	  			
	  			// Labels for the Palm phone slots
	  			m_cHeaderMapA.put("PALMLABEL1", new FieldInfo(FIELDID_PALMLABEL1));
	  			m_cHeaderMapA.put("PALMLABEL2", new FieldInfo(FIELDID_PALMLABEL2));
	  			m_cHeaderMapA.put("PALMLABEL3", new FieldInfo(FIELDID_PALMLABEL3));
	  			m_cHeaderMapA.put("PALMLABEL4", new FieldInfo(FIELDID_PALMLABEL4));
	  			m_cHeaderMapA.put("PALMLABEL5", new FieldInfo(FIELDID_PALMLABEL5));
	  			m_cHeaderMapA.put("PALMLABEL6", new FieldInfo(FIELDID_PALMLABEL6));
	  			m_cHeaderMapA.put("PALMLABEL7", new FieldInfo(FIELDID_PALMLABEL7));
		    		  			
				// Addresses
				m_cHeaderMapA.put("WORKADDR", new FieldInfo(62, FieldInfo.FIELDTYPE_ADDRESS, 2));
				m_cHeaderMapA.put("ADDRESS1", new FieldInfo(71, FieldInfo.FIELDTYPE_ADDRESS, 2, 1));
				m_cHeaderMapA.put("ADDRESS2", new FieldInfo(71, FieldInfo.FIELDTYPE_ADDRESS, 2, 2));
				m_cHeaderMapA.put("ADDRESS3", new FieldInfo(71, FieldInfo.FIELDTYPE_ADDRESS, 2, 3));
				m_cHeaderMapA.put("CITY", new FieldInfo(53, FieldInfo.FIELDTYPE_ADDRESS, 2));
				m_cHeaderMapA.put("STATE", new FieldInfo(68, FieldInfo.FIELDTYPE_ADDRESS, 2));
				m_cHeaderMapA.put("ZIP", new FieldInfo(74, FieldInfo.FIELDTYPE_ADDRESS, 2));
				m_cHeaderMapA.put("COUNTRY", new FieldInfo(56, FieldInfo.FIELDTYPE_ADDRESS, 2));
	
				m_cHeaderMapA.put("HOMEADDR", new FieldInfo(62, FieldInfo.FIELDTYPE_ADDRESS, 1));
				m_cHeaderMapA.put("HOMEADDR1", new FieldInfo(71, FieldInfo.FIELDTYPE_ADDRESS, 1, 1));
				m_cHeaderMapA.put("HOMEADDR2", new FieldInfo(71, FieldInfo.FIELDTYPE_ADDRESS, 1, 2));
				m_cHeaderMapA.put("HOMEADDR3", new FieldInfo(71, FieldInfo.FIELDTYPE_ADDRESS, 1, 3));
				m_cHeaderMapA.put("HOMECITY", new FieldInfo(53, FieldInfo.FIELDTYPE_ADDRESS, 1));
				m_cHeaderMapA.put("HOMESTATE", new FieldInfo(68, FieldInfo.FIELDTYPE_ADDRESS, 1));
				m_cHeaderMapA.put("HOMEZIP", new FieldInfo(74, FieldInfo.FIELDTYPE_ADDRESS, 1));
				m_cHeaderMapA.put("HOMECNTRY", new FieldInfo(56, FieldInfo.FIELDTYPE_ADDRESS, 1));
	
				m_cHeaderMapA.put("OTHERADDR", new FieldInfo(62, FieldInfo.FIELDTYPE_ADDRESS, 3));
				m_cHeaderMapA.put("OTHERADDR1", new FieldInfo(71, FieldInfo.FIELDTYPE_ADDRESS, 3, 1));
				m_cHeaderMapA.put("OTHERADDR2", new FieldInfo(71, FieldInfo.FIELDTYPE_ADDRESS, 3, 2));
				m_cHeaderMapA.put("OTHERADDR3", new FieldInfo(71, FieldInfo.FIELDTYPE_ADDRESS, 3, 3));
				m_cHeaderMapA.put("OTHERCITY", new FieldInfo(53, FieldInfo.FIELDTYPE_ADDRESS, 3));
				m_cHeaderMapA.put("OTHERSTATE", new FieldInfo(68, FieldInfo.FIELDTYPE_ADDRESS, 3));
				m_cHeaderMapA.put("OTHERZIP", new FieldInfo(74, FieldInfo.FIELDTYPE_ADDRESS, 3));
				m_cHeaderMapA.put("OTHERCNTRY", new FieldInfo(56, FieldInfo.FIELDTYPE_ADDRESS, 3));
	  			
				// Linked contacts
	  			m_cHeaderMapA.put("CONTACTS", new FieldInfo(FIELDID_LINKING_CONTACTS));
	  			m_cHeaderMapA.put("PHONES", new FieldInfo(FIELDID_LINKING_PHONES));
	  			m_cHeaderMapA.put("EMAILS", new FieldInfo(FIELDID_LINKING_EMAILS));
	  			
	  			m_cHeaderMapA.put("ATTACHMENTS", new FieldInfo(FIELDID_ATTACHMENTS));
			}
	  			
			// Make the Date PPP Id bit map array
			if (m_cHeaderMapD == null)
			{
				m_cHeaderMapD = new Hashtable<String, FieldInfo>(50);
				m_cHeaderMapD.put("UID", new FieldInfo(0, FieldInfo.FIELDTYPE_ID));
				m_cHeaderMapD.put("ACTION", new FieldInfo(FIELDID_ACTION, FieldInfo.FIELDTYPE_ACTION));
				m_cHeaderMapD.put("SUBJECT", new FieldInfo(1));
				m_cHeaderMapD.put("LOCATION", new FieldInfo(18));
				m_cHeaderMapD.put("TYPE", new FieldInfo(5, FieldInfo.FIELDTYPE_BOOLEAN));
				// A date and its time share one id and differ only in the second argument (FIELDTYPE_DATE for
				// the date, FIELDTYPE_TIME for the time). STARTDATE and STARTTIME both use 20.
				m_cHeaderMapD.put("STARTDATE", new FieldInfo(20, FieldInfo.FIELDTYPE_DATE));
				m_cHeaderMapD.put("STARTTIME", new FieldInfo(20, FieldInfo.FIELDTYPE_TIME));
				m_cHeaderMapD.put("ENDDATE", new FieldInfo(29, FieldInfo.FIELDTYPE_DATE));
				m_cHeaderMapD.put("ENDTIME", new FieldInfo(29, FieldInfo.FIELDTYPE_TIME));
				m_cHeaderMapD.put("HASALARM", new FieldInfo(FIELDID_HASALARM));
				m_cHeaderMapD.put("ALARMTIME", new FieldInfo(6));
				m_cHeaderMapD.put("PRIVATE", new FieldInfo(24));
				m_cHeaderMapD.put("NOTE", new FieldInfo(17));

				// GMT Times
				m_cHeaderMapD.put("GMTSTARTDATE", new FieldInfo(3, FieldInfo.FIELDTYPE_DATE, FieldInfo.DATEFLAG_GMT));
				m_cHeaderMapD.put("GMTSTARTTIME", new FieldInfo(3, FieldInfo.FIELDTYPE_TIME, FieldInfo.DATEFLAG_GMT));
				m_cHeaderMapD.put("GMTENDDATE", new FieldInfo(4, FieldInfo.FIELDTYPE_DATE, FieldInfo.DATEFLAG_GMT));
				m_cHeaderMapD.put("GMTENDTIME", new FieldInfo(4, FieldInfo.FIELDTYPE_TIME, FieldInfo.DATEFLAG_GMT));

				m_cHeaderMapD.put("CATEGORY", new FieldInfo(21));
				m_cHeaderMapD.put("CATEGORYCOLOR", new FieldInfo(FIELDID_CATEGORYCOLOR));
				m_cHeaderMapD.put("COLORINDEX", new FieldInfo(FIELDID_COLORINDEX));
				m_cHeaderMapD.put("LASTMODIFIED", new FieldInfo(8, FieldInfo.FIELDTYPE_CLDATETIME));
	
	  			// Linked contacts
	  			m_cHeaderMapD.put("CONTACTS", new FieldInfo(FIELDID_LINKING_CONTACTS));
	  			m_cHeaderMapD.put("PHONES", new FieldInfo(FIELDID_LINKING_PHONES));
	  			m_cHeaderMapD.put("EMAILS", new FieldInfo(FIELDID_LINKING_EMAILS));
	  			
	  			m_cHeaderMapD.put("EVENTTZ", new FieldInfo(14));
	  			m_cHeaderMapD.put("EVENTTZINFO", new FieldInfo(35));
	  			
	  			m_cHeaderMapD.put("COMPLETED", new FieldInfo(36, FieldInfo.FIELDTYPE_BOOLEAN));
	  			m_cHeaderMapD.put("BUSYSTATUS", new FieldInfo(37));
	  			
	  			// Repeat Fields
	  			m_cHeaderMapD.put("REPEAT", new FieldInfo(11, FieldInfo.FIELDTYPE_REPEAT, FieldInfo.REPEATFLAG_REPEAT));  			
	  			m_cHeaderMapD.put("INTERVAL", new FieldInfo(11, FieldInfo.FIELDTYPE_REPEAT, FieldInfo.REPEATFLAG_INTERVAL));
	  			m_cHeaderMapD.put("DAYMASK", new FieldInfo(11, FieldInfo.FIELDTYPE_REPEAT, FieldInfo.REPEATFLAG_DAYMASK));  	
	  			m_cHeaderMapD.put("DAYOFMONTH", new FieldInfo(11, FieldInfo.FIELDTYPE_REPEAT, FieldInfo.REPEATFLAG_DAYOFMONTH));
	  			m_cHeaderMapD.put("DAYOCCUR", new FieldInfo(11, FieldInfo.FIELDTYPE_REPEAT, FieldInfo.REPEATFLAG_DAYOCCUR));
	  			m_cHeaderMapD.put("DAYTYPE", new FieldInfo(11, FieldInfo.FIELDTYPE_REPEAT, FieldInfo.REPEATFLAG_DAYTYPE));
	  			m_cHeaderMapD.put("MONTH", new FieldInfo(11, FieldInfo.FIELDTYPE_REPEAT, FieldInfo.REPEATFLAG_MONTH));
	  			m_cHeaderMapD.put("REPTENDOPT", new FieldInfo(11, FieldInfo.FIELDTYPE_REPEAT, FieldInfo.REPEATFLAG_REPTENDOPT));
	  			m_cHeaderMapD.put("OCCURS", new FieldInfo(11, FieldInfo.FIELDTYPE_REPEAT, FieldInfo.REPEATFLAG_OCCURS));
	  			m_cHeaderMapD.put("REPEATEND", new FieldInfo(11, FieldInfo.FIELDTYPE_REPEAT, FieldInfo.REPEATFLAG_REPEATEND));
	  			m_cHeaderMapD.put("REPEATEXCEPTIONS", new FieldInfo(11, FieldInfo.FIELDTYPE_REPEAT, FieldInfo.REPEATFLAG_REPEATEXCEPTIONS));
	  			m_cHeaderMapD.put("ORIGDATE", new FieldInfo(11, FieldInfo.FIELDTYPE_REPEAT, FieldInfo.REPEATFLAG_ORIGDATE));
	  			m_cHeaderMapD.put("PARENTID", new FieldInfo(11, FieldInfo.FIELDTYPE_REPEAT, FieldInfo.REPEATFLAG_PARENTID));
	  			m_cHeaderMapD.put("REPTDAYOPT", new FieldInfo(11, FieldInfo.FIELDTYPE_REPEAT, FieldInfo.REPEATFLAG_REPTDAYOPT));  
	  			
	  			m_cHeaderMapD.put("RDATE", new FieldInfo(13, FieldInfo.FIELDTYPE_GENERIC));
	  			m_cHeaderMapD.put("ATTACHMENTS", new FieldInfo(FIELDID_ATTACHMENTS));
			}

			// Make the ToDo PPP Id bit map array
			if (m_cHeaderMapT == null)
			{
				m_cHeaderMapT = new Hashtable<String, FieldInfo>(50);
				m_cHeaderMapT.put("ACTION", new FieldInfo(FIELDID_ACTION, FieldInfo.FIELDTYPE_ACTION));
				m_cHeaderMapT.put("UID", new FieldInfo(0, FieldInfo.FIELDTYPE_ID));
				m_cHeaderMapT.put("SUBJECT", new FieldInfo(1));
				m_cHeaderMapT.put("PRIORITY", new FieldInfo(3));
				m_cHeaderMapT.put("PRIORITYSTRING", new FieldInfo(12));
				m_cHeaderMapT.put("PROJECT", new FieldInfo(20));

				m_cHeaderMapT.put("HASDUEDATE", new FieldInfo(FIELDID_HASDUEDATE));  
				m_cHeaderMapT.put("DUEDATE", new FieldInfo(4, FieldInfo.FIELDTYPE_DATE));  
				m_cHeaderMapT.put("DUETIME", new FieldInfo(4, FieldInfo.FIELDTYPE_TIME));
				m_cHeaderMapT.put("STARTDATE", new FieldInfo(13, FieldInfo.FIELDTYPE_DATE));  
				m_cHeaderMapT.put("STARTTIME", new FieldInfo(13, FieldInfo.FIELDTYPE_TIME));
				
				m_cHeaderMapT.put("COMPLETE", new FieldInfo(5));
				m_cHeaderMapT.put("PERCENTCOMPLETE", new FieldInfo(11, FieldInfo.FIELDTYPE_INTEGER));
				m_cHeaderMapT.put("STATUS", new FieldInfo(10));
				m_cHeaderMapT.put("CATEGORY", new FieldInfo(9));

				m_cHeaderMapT.put("HASALARM", new FieldInfo(FIELDID_HASALARM));
				m_cHeaderMapT.put("ALARMDATE", new FieldInfo(8, FieldInfo.FIELDTYPE_DATE));
				m_cHeaderMapT.put("ALARMTIME", new FieldInfo(8, FieldInfo.FIELDTYPE_TIME));

				m_cHeaderMapT.put("PRIVATE", new FieldInfo(14));
	
				m_cHeaderMapT.put("MAXPRIORITY", new FieldInfo(FIELDID_MAXPRIORITY));
				m_cHeaderMapT.put("NOTE", new FieldInfo(6));
				m_cHeaderMapT.put("CATEGORYCOLOR", new FieldInfo(FIELDID_CATEGORYCOLOR));
				m_cHeaderMapT.put("COLORINDEX", new FieldInfo(FIELDID_COLORINDEX));
				m_cHeaderMapT.put("LASTMODIFIED", new FieldInfo(18, FieldInfo.FIELDTYPE_CLDATETIME));
	
	  			// Linked contacts
	  			m_cHeaderMapT.put("CONTACTS", new FieldInfo(FIELDID_LINKING_CONTACTS));
	  			m_cHeaderMapT.put("PHONES", new FieldInfo(FIELDID_LINKING_PHONES));
	  			m_cHeaderMapT.put("EMAILS", new FieldInfo(FIELDID_LINKING_EMAILS));
	  			
	  			m_cHeaderMapT.put("RRULE", new FieldInfo(21));
	  			m_cHeaderMapT.put("REPEATSTART", new FieldInfo(22, FieldInfo.FIELDTYPE_DATE));
	  			m_cHeaderMapT.put("PARENTID", new FieldInfo(23));
	  			m_cHeaderMapT.put("ATTACHMENTS", new FieldInfo(FIELDID_ATTACHMENTS));
			}
	  			
			// Make the Memo PPP Id bit map array
			if (m_cHeaderMapM == null)
			{
				m_cHeaderMapM = new Hashtable<String, FieldInfo>(50);
				m_cHeaderMapM.put("ACTION", new FieldInfo(FIELDID_ACTION, FieldInfo.FIELDTYPE_ACTION));
				m_cHeaderMapM.put("UID", new FieldInfo(0, FieldInfo.FIELDTYPE_ID));
				m_cHeaderMapM.put("SUBJECT", new FieldInfo(1));
				m_cHeaderMapM.put("NEWNOTE", new FieldInfo(9));

				m_cHeaderMapM.put("NOTE", new FieldInfo(3));
				m_cHeaderMapM.put("CATEGORY", new FieldInfo(4));
				m_cHeaderMapM.put("CATEGORYCOLOR", new FieldInfo(FIELDID_CATEGORYCOLOR));
				m_cHeaderMapM.put("COLORINDEX", new FieldInfo(FIELDID_COLORINDEX));
				m_cHeaderMapM.put("LASTMODIFIED", new FieldInfo(7, FieldInfo.FIELDTYPE_CLDATETIME));
				m_cHeaderMapM.put("PRIVATE", new FieldInfo(5));

				m_cHeaderMapM.put("ATTACHMENTS", new FieldInfo(FIELDID_ATTACHMENTS));
			}

			// Make the History PPP Id bit map array
			if (m_cHeaderMapH == null)
			{
				m_cHeaderMapH = new Hashtable<String, FieldInfo>(50);
				m_cHeaderMapH.put("ACTION", new FieldInfo(FIELDID_ACTION, FieldInfo.FIELDTYPE_ACTION));
				m_cHeaderMapH.put("UID", new FieldInfo(0, FieldInfo.FIELDTYPE_ID));
				m_cHeaderMapH.put("LASTMODIFIED", new FieldInfo(5, FieldInfo.FIELDTYPE_CLDATETIME));
				m_cHeaderMapH.put("PRIVATE", new FieldInfo(8));
				m_cHeaderMapH.put("SUBJECT", new FieldInfo(9));
				m_cHeaderMapH.put("CATEGORY", new FieldInfo(3));
				m_cHeaderMapH.put("CATEGORYCOLOR", new FieldInfo(FIELDID_CATEGORYCOLOR));
				m_cHeaderMapH.put("COLORINDEX", new FieldInfo(FIELDID_COLORINDEX));
				m_cHeaderMapH.put("NOTE", new FieldInfo(10));
				m_cHeaderMapH.put("TYPE", new FieldInfo(11, FieldInfo.FIELDTYPE_INTEGER));
				m_cHeaderMapH.put("TIMESTAMP", new FieldInfo(6, FieldInfo.FIELDTYPE_CLDATETIME));
				m_cHeaderMapH.put("DURATION", new FieldInfo(7, FieldInfo.FIELDTYPE_INTEGER));
	
	  			// Linked contacts
	  			m_cHeaderMapH.put("CONTACTS", new FieldInfo(FIELDID_LINKING_CONTACTS));
	  			m_cHeaderMapH.put("PHONES", new FieldInfo(FIELDID_LINKING_PHONES));
	  			m_cHeaderMapH.put("EMAILS", new FieldInfo(FIELDID_LINKING_EMAILS));
	  			
	  			m_cHeaderMapH.put("ATTACHMENTS", new FieldInfo(FIELDID_ATTACHMENTS));
			}
		}
    	catch (java.lang.Exception e) 
    	{ 
    		// The exception is logged and the method returns normally.
    		Log.e("PPPSync", "setHeaderMaps()", e);
    	}
	};

	// Parses a tab-separated record and applies its add/change/delete action to the platform
	boolean updateRecord(ClxPPPData cPPPData, int iPPPType)
	{
		String sData = null;
		
		try
		{
			// Only data type DATA_TYPE_UTF8 is decoded as UTF-8. Any other type uses the platform default
			// charset.
			if (cPPPData.m_iDataType == ClxPPPData.DATA_TYPE_UTF8)
				sData = new String(cPPPData.m_cbData, "UTF-8");
			else
				sData = new String(cPPPData.m_cbData);

			ArrayList<FieldInfo> al = new ArrayList<FieldInfo>();
		    ClxStringToken cToker = new ClxStringToken(sData, '\t');
		    // A token at position i is mapped through m_cHeaderFields.get(i). Tokens past the end
		    // of the header list are read and dropped, which keeps the tokenizer in step.
		    int iFieldCount = m_cHeaderFields.size();
			String sPPPId = null;
		    String sAction = null;
			String sSubject = null;
			
			int i = 0;
			FieldInfo fiBit = null;
			while(cToker.hasMoreTokens())
			{
				if (i < iFieldCount)
					fiBit = m_cHeaderFields.get(i);
				else
					fiBit = null;
				
				if (fiBit != null)
				{
					// A new FieldInfo is built for each column so that m_sData is set on it and
					// not on the entry held in m_cHeaderFields.
					FieldInfo fiUpdate = new FieldInfo(fiBit);
					fiUpdate.m_sData = PPPSync.translateToHH(cToker.getNextToken());
					// Only the final column is trimmed, which drops trailing whitespace such as a
					// line end after the last value.
					if (cToker.hasMoreTokens() == false)
						fiUpdate.m_sData = fiUpdate.m_sData.trim();
					al.add(fiUpdate);
					
					if (fiUpdate.m_iFieldType == FieldInfo.FIELDTYPE_ID)		// PPP id field
					{
						sPPPId = fiUpdate.m_sData;
					}
					else if (fiUpdate.m_iFieldType == FieldInfo.FIELDTYPE_ACTION)	// action field
					{
						sAction = fiUpdate.m_sData;
					}
					
					// sSubject holds the value of the first mapped column, whatever its header. It
					// is not the SUBJECT column.
					if (sSubject == null)
						sSubject = fiUpdate.m_sData;
				}
				else
					cToker.getNextToken();
				
				i++;
				// Reading stops once i reaches 151, so at most 151 tokens (positions 0 to 150) are
				// examined per record.
				if (i > 150)
				{
					Log.d("PPPSync", "updateRecord() - Ending early, too many fields");
					break;
				}
			}

			// A first column starting with "clxppp" is treated as a protocol command. Returning
			// false signals the caller to ignore the rest of the packet.
			if (sSubject.startsWith("clxppp"))
			{
				Log.d("PPPSync", "WARNING!! Found clxppp command in middle of packet! Ignoring remainder of packet");
				return false;
			}

			// The id is looked up before the action is checked and is used by both the update and
			// delete branches. sPPPId stays null if no column has type 6.
			long lAutoId = getAutoIdFromPPPId(iPPPType, sPPPId);
			// Action names match without regard to case. "add" and "change" take the same path,
			// and the action string is passed on to the handler. A missing or unknown action
			// applies nothing.
			if (sAction != null && (sAction.equalsIgnoreCase("change") || sAction.equalsIgnoreCase("add")))
			{
				// iPPPType is the character code of the record type letter, the same letters as
				// the header maps.
				switch(iPPPType)
				{
					case 65:	// 'A' contact
						updateContact(lAutoId, sPPPId, sAction, al);
						break;
					case 77:	// 'M' memo
						updateMemo(lAutoId, sPPPId, sAction, al);
						break;
					case 68:	// 'D' event
						updateEvent(lAutoId, sPPPId, sAction, al);
						break;
					case 84:	// 'T' todo
						updateToDo(lAutoId, sPPPId, sAction, al);
						break;
					case 72:	// 'H' history
						updateHistory(lAutoId, sPPPId, sAction, al);
						break;
					default:
						break;
				}
			}
			else if (sAction != null && sAction.equalsIgnoreCase("delete"))
			{
				switch(iPPPType)
				{
					case 65:
						deleteContact(lAutoId, sPPPId);
						break;
					case 77:
						deleteMemo(lAutoId, sPPPId);
						break;
					case 68:
						deleteEvent(lAutoId, sPPPId);
						break;
					case 84:
						deleteToDo(lAutoId, sPPPId);
						break;
					case 72:
						deleteHistory(lAutoId, sPPPId);
						break;
					default:
						break;
				}					
			}
		}
		catch (java.lang.Exception e)
		{
			Log.e("PPPSync", "updateRecord()", e);
		}
		
		// Any exception is logged and the method still returns true. Only the clxppp check returns
		// false.
		return true;
	}

	/**
	 * Returns the autoid for a Device Type (D, A, etc...) and a Device ID.
	 * @param iDeviceType
	 * @param sDeviceId
	 * @return the autoid, or 0 if none was found
	 */
	protected long getAutoIdFromPPPId(int iDeviceType, String sDeviceId)
	{
		Long lAutoId = null;
		
		//Get the mapping between the remote device ids and local database autoids if we haven't already
		switch (iDeviceType)
		{
		case 'A' :
			// Each map is built once per instance, on first use for its type, and reused for every
			// later lookup.
			if (m_mapWirelessToAutoidA == null)
				m_mapWirelessToAutoidA = buildWirelessIdMap('A');
			
			lAutoId = m_mapWirelessToAutoidA.get(sDeviceId);
			break;
			
		case 'T' :
			if (m_mapWirelessToAutoidT == null)
				m_mapWirelessToAutoidT = buildWirelessIdMap('T');
			
			lAutoId = m_mapWirelessToAutoidT.get(sDeviceId);
			break;

		case 'D' :
			if (m_mapWirelessToAutoidD == null)
			{
				m_mapWirelessToAutoidD = buildWirelessIdMap('D');
			}
			
			lAutoId = m_mapWirelessToAutoidD.get(sDeviceId);

			//See if the current (new) record refers to another new record...
			if (lAutoId == null && m_mapTempIDToAutoIDD != null)
			{
				lAutoId = m_mapTempIDToAutoIDD.get(sDeviceId);
			}
			break;

		case 'M' :
				if (m_mapWirelessToAutoidM == null)
					m_mapWirelessToAutoidM = buildWirelessIdMap('M');
				
				lAutoId = m_mapWirelessToAutoidM.get(sDeviceId);
				break;
		case 'H' :
			if (m_mapWirelessToAutoidH == null)
				m_mapWirelessToAutoidH = buildWirelessIdMap('H');
			
			lAutoId = m_mapWirelessToAutoidH.get(sDeviceId);
			break;
		// An unknown type leaves lAutoId null, so the result is 0, the same as "not found".
		default:
			break;
		}

		//No autoid found for sDeviceId
		if (lAutoId == null)
			return 0;
		else
			return lAutoId.longValue();
	}

	/**
	 * Updates or adds a contact from the given list of fields.
	 * @param lAutoId autoid of the record to update, or 0 to add a new one
	 * @param sDeviceId
	 * @param lDeviceId
	 * @param listFields
	 * @return Autoid where given record was placed
	 */
	protected long updateContact(long lAutoId, String sDeviceId, String lDeviceId, ArrayList<FieldInfo> listFields)
	{
		ContentValues cvContact = new ContentValues();
		int i;

		String sName = null;
		String sLastName = null;
		String sColumn = null;

		long lAutoID = lAutoId; 
		
		String[] sFreeFormAddress = new String[3];
		String[] sStreet1 = new String[3];
		String[] sStreet2 = new String[3];
		String[] sStreet3 = new String[3];
		String[] sCity = new String[3];
		String[] sState = new String[3];
		String[] sZip = new String[3];
		String[] sCountry = new String[3]; 
		
		String[] sPhone2 = new String[7];
		String[] sLabelPhone2 = new String[7];

		boolean bUsePhones = false;
		
		int iIMField = 0;
		int iIMProtocol = 0;
		int iIMLabel = 0;
		int iIndex = 0; //Array position of the current field, shared by address, phone and user label fields
		int iURLField = 1;
		int iPhoneField = 1;
		int iAddressLabel = 0;
		int iFlag;
		
		String sCategories = null; //Comma delimited category list
		String sCategoryName = null;
		String sCategoryFields = null; //Comma delimited list of custom fields that go with sCategoryName

		//Grab our linking information from the list of fields and store it temporarily 
		String sLinkNames = null;
		String sLinkPhones = null;
		String sLinkEmails = null;

		// Fields are handled in list order. A valid field 2 always wins as the display name: field
		// 102 only fills sName while it is still empty.
		for (i = 0; i < listFields.size(); i++)
		{
			FieldInfo fieldInfo = listFields.get(i);
			
			//Get the column name corresponding to the field position
			if (fieldInfo.m_lFieldID < FIELDID_BASE)
				sColumn = CL_Tables.ClxContacts.CONTACT_FIELDS_ALL[(int)fieldInfo.m_lFieldID];
				
			// Types FIELDTYPE_ID and FIELDTYPE_ACTION are dropped before any ID test, so they take precedence over every
			// branch below.
			if ((fieldInfo.m_iFieldType == FieldInfo.FIELDTYPE_ACTION) || (fieldInfo.m_iFieldType == FieldInfo.FIELDTYPE_ID))
			{
				//Do nothing here
			}
			else if ((fieldInfo.m_lFieldID == 105) || (fieldInfo.m_lFieldID == 106))
			{
				//Birthday and anniversary
				cvContact.put(sColumn, CL_Tables.ClxContacts.convertBirthdayAnniversary(
						(fieldInfo.m_sData != null) && (fieldInfo.m_sData.length() > 0) ? Helper.ConvertDate(fieldInfo.m_sData, Helper.FORMAT_CPSFORMAT, false) : null));
			}
			else if (fieldInfo.m_lFieldID == 127)
			{
				sCategories = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == FIELDID_CATEGORYCOLOR)
			{
				sCategoryName = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == FIELDID_COLORINDEX)
			{
				sCategoryFields = fieldInfo.m_sData;
			}
			//Use the name supplied by the device as the display text
			else if (fieldInfo.m_lFieldID == 2)
			{
				if ((fieldInfo.m_sData != null) && (fieldInfo.m_sData.length() > 0) && !fieldInfo.m_sData.equals("-"))
					sName = fieldInfo.m_sData;
			}
			//See if we are dealing with the user's custom field labels
			else if ((fieldInfo.m_lFieldID >= FIELDID_USERLABEL1) && (fieldInfo.m_lFieldID <= FIELDID_USERLABEL9))
			{
				// FIELDID_USERLABEL1 falls to the default and maps to slot 0. The range FIELDID_USERLABEL1 to FIELDID_USERLABEL9 thus
				// fills slots 0 to 8 of the nine user labels.
				switch ((int)fieldInfo.m_lFieldID)
				{
				case FIELDID_USERLABEL2:
					iIndex = 1;
					break;
				case FIELDID_USERLABEL3:
					iIndex = 2;
					break;
				case FIELDID_USERLABEL4:
					iIndex = 3;
					break;
				case FIELDID_USERLABEL5:
					iIndex = 4;
					break;
				case FIELDID_USERLABEL6:
					iIndex = 5;
					break;
				case FIELDID_USERLABEL7:
					iIndex = 6;
					break;
				case FIELDID_USERLABEL8:
					iIndex = 7;
					break;
				case FIELDID_USERLABEL9:
					iIndex = 8;
					break;
				default:
					iIndex = 0;
					break;
				}
				
				if (!((fieldInfo.m_sData == null) || (fieldInfo.m_sData.length() == 0) || fieldInfo.m_sData.equals("-")))
				{
					//Only replace a label that is still the default
					if (isUserLabelDefault(m_sUserLabels[iIndex]))
						m_sUserLabels[iIndex] = fieldInfo.m_sData;
				}
			}
			//IM fields
			else if ((fieldInfo.m_lFieldID == 86) || (fieldInfo.m_lFieldID == 87) || (fieldInfo.m_lFieldID == 88))
			{
				if (fieldInfo.m_lFieldID == 86)
					iIMField = 1;
				else if (fieldInfo.m_lFieldID == 87)
					iIMField = 2;
				else if (fieldInfo.m_lFieldID == 88)
					iIMField = 3;
				
				if ((fieldInfo.m_sData != null) && (fieldInfo.m_sData.length() > 0))
				{
					String sCustomLabel;
					
					// For example, "IM" on field 87 gives label 0, protocol -1 and custom label
					// "IMChat2"; on field 86 the custom label is "IMChat". Other names except "AOL
					// ICQ" reuse the label and protocol left from the previous IM field, because
					// these variables live outside the loop.
					if (fieldInfo.m_sData.equalsIgnoreCase("IM"))
					{
						if (iIMField == 1)
							iIMLabel = 1;
						else if (iIMField == 2)
							iIMLabel = 0;
						else if (iIMField == 3)
							iIMLabel = 2;
						
						iIMProtocol = -1;
						
						if (iIMField > 1)
							sCustomLabel = "IMChat" + Integer.toString(iIMField);
						else
							sCustomLabel = "IMChat";
					}
					else if (fieldInfo.m_sData.equalsIgnoreCase("AIM"))
					{
						iIMLabel = 1;
						sCustomLabel = null;
						iIMProtocol = 0;
					}
					else if (fieldInfo.m_sData.equalsIgnoreCase("MSN"))
					{
						iIMProtocol = 1;
						iIMLabel = 1;
						sCustomLabel = null;
					}
					else if (fieldInfo.m_sData.equalsIgnoreCase("Yahoo"))
					{
						iIMLabel = 1;
						sCustomLabel = null;
						iIMProtocol = 2;
					}
					else
					{
						sCustomLabel = null;
						if (fieldInfo.m_sData.equalsIgnoreCase("AOL ICQ"))
						{
							iIMProtocol = 6;
							iIMLabel = 1;
						}
					}
					
					cvContact.put(CL_Tables.ClxContacts.getIMLabel(iIMField), iIMLabel);
					cvContact.put(CL_Tables.ClxContacts.getIMServiceProtocol(iIMField), iIMProtocol);
					if (sCustomLabel != null)
						cvContact.put(CL_Tables.ClxContacts.getIMCustomLabel(iIMField), sCustomLabel);
				}
				else
				{
					// An empty service name stores label 1 and protocol 1.
					cvContact.put(CL_Tables.ClxContacts.getIMLabel(iIMField), 1);
					cvContact.put(CL_Tables.ClxContacts.getIMServiceProtocol(iIMField), 1);
				}
			}
			else if (fieldInfo.m_lFieldID == FIELDID_LINKING_CONTACTS)
			{
				sLinkNames = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == FIELDID_LINKING_PHONES)
			{
				sLinkPhones = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == FIELDID_LINKING_EMAILS)
			{
				sLinkEmails = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == FIELDID_USEPALMLABELS)
			{
				//We use the extra PPP phones if the PPP software sends them
				if (fieldInfo.m_sData.equalsIgnoreCase("1"))
					bUsePhones = true;
			}
			//Extra phone values
			else if ((fieldInfo.m_lFieldID >= FIELDID_PALMPHONE1) && (fieldInfo.m_lFieldID <= FIELDID_PALMPHONE7))
			{
				switch ((int)fieldInfo.m_lFieldID)
				{
				default:
				case FIELDID_PALMPHONE1:
					iFlag = 0;
					break;
					
				case FIELDID_PALMPHONE2:
					iFlag = 1;
					break;
					
				case FIELDID_PALMPHONE3:
					iFlag = 2;
					break;
					
				case FIELDID_PALMPHONE4:
					iFlag = 3;
					break;
					
				case FIELDID_PALMPHONE5:
					iFlag = 4;
					break;
					
				case FIELDID_PALMPHONE6:
					iFlag = 5;
					break;
					
				case FIELDID_PALMPHONE7:
					iFlag = 6;
					break;
				}
				
				sPhone2[iFlag] = fieldInfo.m_sData;
				iIndex = iFlag;
			}
			//Extra phone labels
			else if ((fieldInfo.m_lFieldID >= FIELDID_PALMLABEL1) && (fieldInfo.m_lFieldID <= FIELDID_PALMLABEL7))
			{
				switch ((int)fieldInfo.m_lFieldID)
				{
				default:
				case FIELDID_PALMLABEL1:
					iFlag = 0;
					break;
					
				case FIELDID_PALMLABEL2:
					iFlag = 1;
					break;
					
				case FIELDID_PALMLABEL3:
					iFlag = 2;
					break;
					
				case FIELDID_PALMLABEL4:
					iFlag = 3;
					break;
					
				case FIELDID_PALMLABEL5:
					iFlag = 4;
					break;
					
				case FIELDID_PALMLABEL6:
					iFlag = 5;
					break;
					
				case FIELDID_PALMLABEL7:
					iFlag = 6;
					break;
				}
				
				sLabelPhone2[iFlag] = fieldInfo.m_sData;
				iIndex = iFlag;
			}
			else if (fieldInfo.m_lFieldID == FIELDID_HASPICTURE || fieldInfo.m_lFieldID == FIELDID_ATTACHMENTS)
			{
				//Picture and attachment fields are not stored
			}
			else if (fieldInfo.m_iFieldType == FieldInfo.FIELDTYPE_GENERIC)
			{
				if (fieldInfo.m_lFieldID == 102)
				{
					sLastName = fieldInfo.m_sData;
					if (sName == null || sName.length() == 0)
						sName = fieldInfo.m_sData;
				}
				cvContact.put(sColumn, fieldInfo.m_sData);
			}
			else if (fieldInfo.m_iFieldType == FieldInfo.FIELDTYPE_URL) //URL
			{
				// Only the first three URL fields are stored; any further ones are dropped.
				if (iURLField <= 3)
				{
					cvContact.put(CL_Tables.ClxContacts.getURLURL(iURLField), fieldInfo.m_sData);
					cvContact.put(CL_Tables.ClxContacts.getURLLabel(iURLField), fieldInfo.m_iFlag);
					iURLField++;
				}
			}
			else if (fieldInfo.m_iFieldType == FieldInfo.FIELDTYPE_PHONE) //Phone number
			{
				// Up to ten non-empty phone numbers are kept, in arrival order.
				if (iPhoneField <= 10 && !fieldInfo.m_sData.equalsIgnoreCase(""))
				{
					cvContact.put(CL_Tables.ClxContacts.getPhoneValue(iPhoneField), fieldInfo.m_sData);
					cvContact.put(CL_Tables.ClxContacts.getPhoneLabel(iPhoneField), fieldInfo.m_iFlag);
					iPhoneField++;
				}
			}
			else if (fieldInfo.m_iFieldType == FieldInfo.FIELDTYPE_ADDRESS) //Address field
			{
				// Flag 1 goes to slot 1, flag 2 to slot 0 and flag 3 to slot 2. Any other flag
				// keeps whatever iIndex holds from the previous field.
				if (fieldInfo.m_iFlag == 1)
					iIndex = 1;
				else if (fieldInfo.m_iFlag == 2)
					iIndex = 0;
				else if (fieldInfo.m_iFlag == 3)
					iIndex = 2;

				switch ((int)fieldInfo.m_lFieldID)
				{
				case 56:
					sCountry[iIndex] = fieldInfo.m_sData;
					break;
					
				case 62:
					sFreeFormAddress[iIndex] = fieldInfo.m_sData;
					break;
					
				case 53:
					sCity[iIndex] = fieldInfo.m_sData;
					break;
					
				case 71:
					// m_iFlag2 picks the street line: 1 or less is the first line, 2 the second, 3
					// the third.
					if (fieldInfo.m_iFlag2 <= 1)
						sStreet1[iIndex] = fieldInfo.m_sData;
					else if (fieldInfo.m_iFlag2 == 2)
						sStreet2[iIndex] = fieldInfo.m_sData;
					else if (fieldInfo.m_iFlag2 == 3)
						sStreet3[iIndex] = fieldInfo.m_sData;
					break;
					
				case 68:
					sState[iIndex] = fieldInfo.m_sData;
					break;
					
				case 74:
					sZip[iIndex] = fieldInfo.m_sData;
					break;
				}
			}
		}
		
		//If the user didn't supply the displayName, generate a fileAs for them
		if (sName == null || sName.length() == 0 || sName.equals("-"))
		{
			String sFirstName = null;
			String sMiddleName = null;
			String sLastNameValue = null;
			String sCompanyName = null;
			
			if (cvContact.containsKey("firstName"))
				sFirstName = cvContact.getAsString("firstName");
			
			if (cvContact.containsKey("middleName"))
				sMiddleName = cvContact.getAsString("middleName");
			
			if (cvContact.containsKey("lastName"))
				sLastNameValue = cvContact.getAsString("lastName");

			if (cvContact.containsKey("companyName"))
				sCompanyName = cvContact.getAsString("companyName");
			
			sName = CL_Tables.ClxContacts.createFileAs(sFirstName, sMiddleName, sLastNameValue, sCompanyName);
		}
		
		cvContact.put("displayText", sName);

		//Process extra phones AND fax
		if (bUsePhones)
		{
			// Numbering restarts at 1, so the extra phones overwrite any phone columns filled from
			// type-1 fields in the loop above.
			iPhoneField = 1; //Phone number position for saving to database
			
			for (iFlag = 0; iFlag < sPhone2.length; iFlag++)
			{
				if (!(sPhone2[iFlag].equals("") || sPhone2[iFlag].equals("-")))
				{
					// Entries labelled "E-Mail" take no phone slot. Unrecognised labels get label
					// 7.
					if (sLabelPhone2[iFlag].equals("E-Mail"))
					{
						//Do nothing here
					}
					else
					{
						int iPhoneLabel;
						
						if (sLabelPhone2[iFlag].equals("Work"))
							iPhoneLabel = 3;
						else if (sLabelPhone2[iFlag].equals("Home"))
							iPhoneLabel = 1;
						else if (sLabelPhone2[iFlag].equals("Fax"))
							iPhoneLabel = 4;
						else if (sLabelPhone2[iFlag].equals("Main"))
							iPhoneLabel = 12;
						else if (sLabelPhone2[iFlag].equals("Pager"))
							iPhoneLabel = 6;
						else if (sLabelPhone2[iFlag].equals("Mobile"))
							iPhoneLabel = 2;
						else
							iPhoneLabel = 7;
						
						cvContact.put(CL_Tables.ClxContacts.getPhoneValue(iPhoneField), sPhone2[iFlag]);
						cvContact.put(CL_Tables.ClxContacts.getPhoneLabel(iPhoneField), iPhoneLabel);
						iPhoneField++;
					}
				}
			}
		}

		//Set the rest of the phone entries to blank
		for (int ii = iPhoneField; ii <= 10; ii++)
		{
			cvContact.put(CL_Tables.ClxContacts.getPhoneValue(ii), "");
			cvContact.put(CL_Tables.ClxContacts.getPhoneLabel(ii), 0);
		}

		//Set the address columns
		int iAddress = 1; //Address position for saving to database
		
		// Slots whose parts are all null or "-" are skipped, and the rest are written to
		// consecutive positions from 1. For example, if only slot 2 is filled, it becomes address
		// 1 with label 3. The label always equals the flag the slot was filled from.
		for (i = 0; i < 3; i++)
		{
			if (((sStreet1[i] != null) && !sStreet1[i].equals("-")) ||
				((sFreeFormAddress[i] != null) && !sFreeFormAddress[i].equals("-")) ||
				((sCity[i] != null) && !sCity[i].equals("-")) ||
				((sState[i] != null) && !sState[i].equals("-")) ||
				((sZip[i] != null) && !sZip[i].equals("-")) ||
				((sCountry[i] != null) && !sCountry[i].equals("-")))
			{
				String sStreet = "";
				
				if (sStreet1[i] != null)
					sStreet = sStreet1[i];
				
				if (sStreet2[i] != null)
				{
					if (sStreet == null)
						sStreet = "";
						
					// A newline is added only between two non-empty parts, so "Main St" and "Apt
					// 4" become "Main St\nApt 4".
					if ((sStreet != null) && (sStreet.length() > 0))
					{
						if ((sStreet2[i] != null) && (sStreet2[i].length() > 0))
							sStreet = sStreet + "\n";
					}
					sStreet = sStreet + sStreet2[i];
				}

				if (sStreet3[i] != null)
				{
					if (sStreet == null)
						sStreet = "";
					
					if ((sStreet != null) && (sStreet.length() > 0))
					{
						if ((sStreet3[i] != null) && (sStreet3[i].length() > 0))
							sStreet = sStreet + "\n";
					}
					sStreet = sStreet + sStreet3[i];
				}
				
				if (i == 0)
					iAddressLabel = 2;
				else if (i == 1)
					iAddressLabel = 1;
				else if (i == 2)
					iAddressLabel = 3;
				
				// A free-form address is composed from the parts only when the device sent none
				// for this slot.
				if ((sFreeFormAddress[i] == null) || (sFreeFormAddress[i].length() == 0))
					sFreeFormAddress[i] = CL_Tables.ClxContacts.createFullAddress(sStreet, sCity[i], sState[i], sZip[i], sCountry[i]);

				if (sFreeFormAddress[i] != null)
					cvContact.put(CL_Tables.ClxContacts.getAddressFreeFormAddress(iAddress), sFreeFormAddress[i]);

				if (sStreet != null)
					cvContact.put(CL_Tables.ClxContacts.getAddressStreetAddress(iAddress), sStreet);
				if (sCity[i] != null)
					cvContact.put(CL_Tables.ClxContacts.getAddressCity(iAddress), sCity[i]);
				if (sState[i] != null)
					cvContact.put(CL_Tables.ClxContacts.getAddressState(iAddress), sState[i]);
				if (sZip[i] != null)
					cvContact.put(CL_Tables.ClxContacts.getAddressZipCode(iAddress), sZip[i]);
				if (sCountry[i] != null)
					cvContact.put(CL_Tables.ClxContacts.getAddressCountry(iAddress), sCountry[i]);
				cvContact.put(CL_Tables.ClxContacts.getAddressLabel(iAddress), iAddressLabel);
				
				iAddress++;
			}
		}
		
		// The first comma-separated category becomes the primary one. The list is then switched to
		// semicolons before it is normalised and registered.
		if (sCategories != null && !sCategories.equals("-"))
		{
			//Split up the categories right here
			cvContact.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategories, ","));
			
			//Normalize the category list delimiter
			sCategories = sCategories.replace(",", ";");
			
			//Store all categories assigned to contact
			cvContact.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategories));
			
			if (sCategories.length() > 0)
				addOrUpdateCategories(sCategories, sCategoryName, sCategoryFields, 1);
		}
		
		// The email labels are fixed, whatever the device sent.
		cvContact.put("emailLabel1", 2);
		cvContact.put("emailLabel2", 1);
		cvContact.put("emailLabel3", 3);
		
		// hasNote is 1 for non-empty notes and 2 otherwise.
		if (cvContact.containsKey("notes") &&
			(cvContact.getAsString("notes").length() > 0))
			cvContact.put("hasNote", 1);
		else
			cvContact.put("hasNote", 2);
			
		if (lAutoId == 0)
		{
			//Flag the contact record as having no history records
			cvContact.put("hasHistory", 2);
		}

		//Make sure the record is flagged as not deleted
		cvContact.put("clxdeleted", 0);
		
		//Set the device id if that info was given
		if (sDeviceId != null)
			cvContact.put("wirelessID", sDeviceId);
		
		// modifiedHH is set to the sync start time, and modifiedForAndroid to the write time.
		cvContact.put("modifiedHH", m_lSyncStart);
		cvContact.put("modifiedForAndroid", System.currentTimeMillis());

		if (App.DB != null) 
		{
			//Make sure the contact record doesn't try and include any columns that the database doesn't support
			ClSqlDatabase.removeUnsupported(cvContact);
			
			// Duplicate matching only runs for records arriving without an autoid.
			if (lAutoId == 0)
			{
				//Perform duplicate checking
				long[] lArray = App.DB.findDuplicateContacts(cvContact);

				if (lArray != null && lArray.length > 0)
				{
					for (long lDuplicateId : lArray)
					{
						// A duplicate is adopted only when the synced-id map exists and does not
						// already hold that id. Two incoming records in one sync therefore never
						// land on the same local contact. When the map is null, every duplicate is
						// passed over and a new row is inserted.
						if (m_mapSyncedAutoidA != null && m_mapSyncedAutoidA.containsKey(lDuplicateId) == false)
						{
    						Log.d("PPPSync", "Found duplicate match (" + lDuplicateId + ")");
    						// Only lAutoID changes here; lAutoId stays 0. The branch below tests
    						// lAutoID, so the insert becomes an update of the matched row.
    						lAutoID = lDuplicateId;
    						break;
						}
						else
						{
							Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lDuplicateId + ")");
						}
					}
				}
			}

			if (lAutoID != 0)
			{
				Log.d("PPPSync","updateContact() updating " + sLastName);

				if (App.DB.updateContact(lAutoID, cvContact) < 0)
				{
					Log.d("PPPSync","WARNING!! update FAILED!");
				}
			}
			else
			{
				Log.d("PPPSync","updateContact() adding " + sLastName);

				lAutoID = App.DB.insertContact(cvContact);
				if (lAutoID < 0)
				{
					Log.d("PPPSync","WARNING!! add FAILED!!");
				}
				else
				{
					//Store the mapping of the wireless id to the new autoid
					if (m_mapWirelessToAutoidA != null && sDeviceId != null)
					{
						// Later lookups in this sync through getAutoIdFromPPPId('A', sDeviceId)
						// now return the new row instead of 0. The id is only recorded if the map
						// was already built.
						m_mapWirelessToAutoidA.put(sDeviceId, lAutoID);
					}
				}
			}

			// A failed insert leaves a negative id and skips this block. A failed update keeps
			// lAutoID, so it is still recorded as synced.
			if (lAutoID >= 0)
			{
				//Store this contact in the list of synced items
				m_mapSyncedAutoidA.put(lAutoID, true);

				//Store the link info for this contact if we got anything
				if (
						((sLinkNames != null) && (sLinkNames.length() > 0)) ||
						((sLinkPhones != null) && (sLinkPhones.length() > 0)) ||
						((sLinkEmails != null) && (sLinkEmails.length() > 0))
						)
				{
					LinkInfo info = new LinkInfo();
					info.lId = lAutoID;
					info.sNames = sLinkNames;
					info.sPhones = sLinkPhones;
					info.sEmails = sLinkEmails;
					
					m_listLinkInfo.add(info);
				}
			}
		}

		// The result is negative after a failed insert, and 0 when App.DB is null for a new
		// record.
		return lAutoID;
	}

    /***
     * Update the information for a single event
     * @param lDatabaseID The AutoID of the record: 0 for a new record, greater than 0 for a modify, less than 0 for a delete
     * @param strWirelessID The wireless ID of the record or null
     * @param strDBName The database name (not used)
     * @param pData The information about the record
     * @return the AutoID of the record
     */
    protected long updateEvent(long lDatabaseID, String strWirelessID, String strDBName, ArrayList<FieldInfo> pData)
    {
    	long lResult = 0;
    	String strTitle = null;
        String strField = null;
        String strCategory = null;
        String strCategoryMunged = null;
        String strCategoryExtra1 = null;
        String strCategoryExtra2 = null;
        String strLinked1 = null;
        String strLinked2 = null;
        String strLinked3 = null;
        ContentValues pValues = new ContentValues();
        Hashtable<Long, String>  pFieldsType3 = new Hashtable<Long, String>();
        Hashtable<Long, String>  pFieldsType4 = new Hashtable<Long, String>();
        RepeatInfo repeatInfo = new RepeatInfo();
        RecurringHelper recurringHelper = new RecurringHelper();
        Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // -1 = delete, 0 = new, 1 = modify
        int iNewOrModify;
        if (lDatabaseID < 0)
            iNewOrModify = -1;
        else if (lDatabaseID == 0)
            iNewOrModify = 0;
        else
            iNewOrModify = 1;
        
        boolean bExistingRecord = iNewOrModify != 0;
        boolean bRepeat = true;
        boolean bAllDay = false;
        String strTimeZone = null;
        int lAlarmMinutes = 0;
        int lSize = pData.size();
        
        for (int iField = 0; iField < lSize; iField++)
        {
            // strField changes only for IDs below FIELDID_BASE. Higher IDs keep the column name of the
            // previous field, so each of them needs its own branch that does not write strField.
            FieldInfo pInfo = pData.get(iField);
            
            // Get the column name if it is a valid field for this record
            if (pInfo.m_lFieldID < FIELDID_BASE)
                strField = CL_Tables.Events.EVENTS_FIELDS_ALL[(int) pInfo.m_lFieldID];
            
            // If we cannot convert the date then just ignore it
            if (pInfo.m_iFieldType == FieldInfo.FIELDTYPE_ACTION || pInfo.m_iFieldType == FieldInfo.FIELDTYPE_ID)
            	continue;

            // Types FIELDTYPE_ID and FIELDTYPE_ACTION were already skipped above, before any ID check, so an alarm sent with
            // either type is dropped. A "-" removes alarmMins from the written values. A false or
            // unrecognised value, or no FIELDID_HASALARM field at all, leaves lAlarmMinutes at 0, so
            // alarmMins becomes -1. A true value keeps whatever alarmMins arrived as a normal
            // field.
            if (pInfo.m_lFieldID == FIELDID_HASALARM)
            {
                // The alarm is set as an integer, we need to convert it into a boolean based on rather it is valid or not 
                if (pInfo.m_sData.equals("-"))
                	lAlarmMinutes = -1;
                else if (pInfo.m_sData.equalsIgnoreCase("true") || 
                         pInfo.m_sData.equalsIgnoreCase("yes") || 
                         pInfo.m_sData.equalsIgnoreCase("1"))
                	lAlarmMinutes = 1;
                else
                	lAlarmMinutes = 0;
            }
            else if (pInfo.m_lFieldID == 11)
            {
                // Just record the repeat information
                if (pInfo.m_sData != null && pInfo.m_sData.equals("-"))
                {
                    // With flag REPEATFLAG_REPEAT, a "-" turns off all repeat output below. With flag REPEATFLAG_PARENTID, it marks
                    // the parent as absent, and the parent lookup then skips it. A "-" with any
                    // other flag is ignored.
                    if (pInfo.m_iFlag == FieldInfo.REPEATFLAG_REPEAT)
                        bRepeat = false;
                    else if (pInfo.m_iFlag == FieldInfo.REPEATFLAG_PARENTID)
                        repeatInfo.m_sParentId = "-";
                    continue;
                }
                else if (pInfo.m_sData == null || pInfo.m_sData.length() == 0)
                    continue;
                
                // Each repeat part arrives as its own field 11 entry, told apart by m_iFlag.
                // Numeric parts throw NumberFormatException when the data is not an integer.
                // Unknown flags are ignored.
                switch (pInfo.m_iFlag)
                {
                    case FieldInfo.REPEATFLAG_REPEAT:     repeatInfo.m_iRepeat        = Integer.parseInt(pInfo.m_sData); break;
                    case FieldInfo.REPEATFLAG_INTERVAL:     repeatInfo.m_iInterval      = Integer.parseInt(pInfo.m_sData); break;
                    case FieldInfo.REPEATFLAG_DAYMASK:     repeatInfo.m_iDayMask       = Integer.parseInt(pInfo.m_sData); break;
                    case FieldInfo.REPEATFLAG_DAYOFMONTH:     repeatInfo.m_iDayOfMonth    = Integer.parseInt(pInfo.m_sData); break;
                    case FieldInfo.REPEATFLAG_DAYOCCUR:     repeatInfo.m_iDayOccur      = Integer.parseInt(pInfo.m_sData); break;
                    case FieldInfo.REPEATFLAG_DAYTYPE:     repeatInfo.m_iDayType       = Integer.parseInt(pInfo.m_sData); break;
                    case FieldInfo.REPEATFLAG_MONTH:     repeatInfo.m_iMonth         = Integer.parseInt(pInfo.m_sData) - 1; break; // Subtract 1 since Android months start at 0
                    case FieldInfo.REPEATFLAG_REPTENDOPT:     repeatInfo.m_iReptEndOpt    = Integer.parseInt(pInfo.m_sData); break;
                    case FieldInfo.REPEATFLAG_OCCURS:     repeatInfo.m_iOccurs        = Integer.parseInt(pInfo.m_sData); break;
                    case FieldInfo.REPEATFLAG_REPEATEND:    repeatInfo.m_sRepeatEnd     = pInfo.m_sData; break;
                    case FieldInfo.REPEATFLAG_REPEATEXCEPTIONS:    repeatInfo.m_sRepeatExceptions  = pInfo.m_sData; break;
                    case FieldInfo.REPEATFLAG_ORIGDATE:    repeatInfo.m_sOrigDate      = pInfo.m_sData; break;
                    case FieldInfo.REPEATFLAG_PARENTID:        
                        repeatInfo.m_sParentId      = pInfo.m_sData;
                        break;
                    case FieldInfo.REPEATFLAG_REPTDAYOPT:    repeatInfo.m_iReptDayOpt    = Integer.parseInt(pInfo.m_sData); break;
                    default:    break;
                }
            }
            else if (pInfo.m_lFieldID == 21)
            {
                // Store off the categories to add or update at the end
                strCategory = pInfo.m_sData;
            }
            else if (pInfo.m_lFieldID == FIELDID_CATEGORYCOLOR)
            {
                // Store off the category information to add or update at the end
                strCategoryExtra1 = pInfo.m_sData;
            }
            else if (pInfo.m_lFieldID == FIELDID_COLORINDEX)
            {
                // Store off the category information to add or update at the end
                strCategoryExtra2 = pInfo.m_sData;
            }
            else if (pInfo.m_lFieldID == FIELDID_LINKING_CONTACTS)
            {
                // Store off the linking information to resolve at the end
                strLinked1 = pInfo.m_sData;
            }
            else if (pInfo.m_lFieldID == FIELDID_LINKING_PHONES)
            {
                // Store off the linking information to resolve at the end
                strLinked2 = pInfo.m_sData;
            }
            else if (pInfo.m_lFieldID == FIELDID_LINKING_EMAILS)
            {
                // Store off the linking information to resolve at the end
                strLinked3 = pInfo.m_sData;
            }
            else if (pInfo.m_lFieldID == 13)
            {
                recurringHelper.parseRDate(pInfo.m_sData);
                
                String rrule = recurringHelper.toRDate();
                pValues.put(strField, rrule);
            }
            // If the Time Zone is set then save it off
            else if (pInfo.m_lFieldID == 14)
                strTimeZone = pInfo.m_sData;
            // A value of "-1" is ignored
            else if (pInfo.m_lFieldID == 37)
            {
                if (pInfo.m_sData != null && pInfo.m_sData.equalsIgnoreCase("-1") == false)
                    pValues.put(strField, pInfo.m_sData);
            }
            // Put the rest of the "normal" data types into the lines, the old end time value 100035 is ignored
            else if (pInfo.m_lFieldID != FIELDID_ATTACHMENTS)
            {
                // Just put it
                if (pInfo.m_iFieldType == FieldInfo.FIELDTYPE_GENERIC)
                {
                    if (pInfo.m_lFieldID == 1)
                        strTitle = pInfo.m_sData;
                    
                    pValues.put(strField, pInfo.m_sData);
                }
                // Date part, combined with the time part of the same field once both are known
                else if (pInfo.m_iFieldType == FieldInfo.FIELDTYPE_DATE)
                {
                    // The date part (FIELDTYPE_DATE) and the time part (FIELDTYPE_TIME) of one field arrive as
                    // separate entries with the same field ID. Whichever arrives second does the
                    // conversion. If the other part is empty or "-", nothing is stored for that
                    // column.
                    pFieldsType3.put(pInfo.m_lFieldID, pInfo.m_sData);
                    String strFormatOther = pFieldsType4.get(pInfo.m_lFieldID);
                    if (strFormatOther != null && strFormatOther.length() > 0 && strFormatOther.equals("-") == false)
                    {
                        Date date = Helper.ConvertDate(pInfo.m_sData, strFormatOther, Helper.FORMAT_CPSFORMAT, TimeZone.getTimeZone("UTC"));
                        date = new Date(date.getTime());
                        pValues.put(strField, date.getTime());
                        // The combined timestamp of field 3 also becomes the start of the repeat
                        // rule.
                        if (pInfo.m_lFieldID == 3)
                            repeatInfo.m_lRepeatStart = date.getTime();
                    }
                }
                // Time part, combined with the date part of the same field once both are known
                else if (pInfo.m_iFieldType == FieldInfo.FIELDTYPE_TIME)
                {
                    pFieldsType4.put(pInfo.m_lFieldID, pInfo.m_sData);
                    String strFormatOther = pFieldsType3.get(pInfo.m_lFieldID);
                    if (strFormatOther != null && strFormatOther.length() > 0 && strFormatOther.equals("-") == false)
                    {
                        Date date = Helper.ConvertDate(strFormatOther, pInfo.m_sData, Helper.FORMAT_CPSFORMAT, TimeZone.getTimeZone("UTC")); 
                        date = new Date(date.getTime());
                        pValues.put(strField, date.getTime());
                        if (pInfo.m_lFieldID == 3)
                            repeatInfo.m_lRepeatStart = date.getTime();
                    }
                }
                else if (pInfo.m_iFieldType == FieldInfo.FIELDTYPE_BOOLEAN)
                {
                    // Boolean field, stored as 1 or 0
                    if (pInfo.m_sData != null && 
                    	(pInfo.m_sData.equalsIgnoreCase("true") || 
                         pInfo.m_sData.equalsIgnoreCase("yes") || 
                         pInfo.m_sData.equalsIgnoreCase("1")))
                    {
                    	pValues.put(strField, 1L);
                    }
                    else
                    	pValues.put(strField, 0L);
                }
            }
        }
        
        // If repeating, add the repeat information
        if (bRepeat)
        {
        	// bRepeat stays true unless flag 1 arrived as "-". So rrule and exceptionDates are
        	// written even for an event that sent no repeat fields at all.
        	pValues.put("rrule", repeatInfo.toRRule());
            
            // Add the date exceptions if any
        	pValues.put("exceptionDates", repeatInfo.toExceptionDates());
            
            // Map the parent's PPP ID to its local AutoID
            if (repeatInfo.m_sParentId != null && repeatInfo.m_sParentId.equals("-") == false)
            	pValues.put("parentId", getAutoIdFromPPPId(68, repeatInfo.m_sParentId));
        }
        
        // Verify the Alarm minutes is valid
        if (lAlarmMinutes == -1)
        	pValues.remove("alarmMins");
        else if (lAlarmMinutes == 0)
        	pValues.put("alarmMins", -1);

        // Verify there is a category, add it if there is
        if (strCategory != null && strCategory.equals("-") == false)
        {
        	// Incoming categories are comma separated. For example, "Work,Home" gives clxcategory
        	// from getFirstCategory and "Work;Home" as the list to normalize. Only a non-empty
        	// list is registered, with 2 for events.
        	pValues.put("clxcategory", CL_Tables.Categories.getFirstCategory(strCategory, ","));
        	strCategoryMunged = strCategory.replace(",", ";");
        	pValues.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(strCategoryMunged));
            
            if (strCategoryMunged.length() > 0)
                addOrUpdateCategories(strCategoryMunged, strCategoryExtra1, strCategoryExtra2, 2);
        }
        
        // Update the multiple contact IDs
        if (strLinked1 != null || strLinked2 != null || strLinked3 != null)
        {
        	// The three link values are passed with a tab separator. When no linking info is
        	// found, the contact columns are left out of the written values.
        	ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(strLinked1, strLinked2, strLinked3, "\t");
        	if (linkingInfo != null)
        	{
        		pValues.put("multiContactIds", linkingInfo.m_sMultipleContactIds);
        		pValues.put("multiContactNames", linkingInfo.m_sMultipleContactNames);
                
                addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
        	}
        }

        // Normalize the timestamps of an all day event that has its start and end timestamps set
        if (pValues.containsKey("allDay") && pValues.containsKey("endTimestampUTC") && pValues.containsKey("startTimestampUTC"))
        {
            // bAllDay is only set here. An event missing allDay, start or end is therefore treated
            // as timed when the time zone default is chosen below.
            int iAllDayInt = pValues.getAsInteger("allDay");
            bAllDay = iAllDayInt == 1 ? true : false;
            if (bAllDay)
            {
                // Each all-day timestamp goes through verifyUntimedDateInUTC. The local pair is
                // normalized only when both local values are present.
                calUTC.setTimeInMillis(Utility.verifyUntimedDateInUTC(pValues.getAsLong("startTimestampUTC")));
                pValues.put("startTimestampUTC", calUTC.getTimeInMillis());
                
                calUTC.setTimeInMillis(Utility.verifyUntimedDateInUTC(pValues.getAsLong("endTimestampUTC")));
                pValues.put("endTimestampUTC", calUTC.getTimeInMillis());
                
                if (pValues.containsKey("startTimestampLocal") && pValues.containsKey("endTimestampLocal"))
                {
                    calUTC.setTimeInMillis(Utility.verifyUntimedDateInUTC(pValues.getAsLong("startTimestampLocal")));
                    pValues.put("startTimestampLocal", calUTC.getTimeInMillis());
                    
                    calUTC.setTimeInMillis(Utility.verifyUntimedDateInUTC(pValues.getAsLong("endTimestampLocal")));
                    pValues.put("endTimestampLocal", calUTC.getTimeInMillis());
                }
            }
        }
        
        // Verify the event has a timezone set, if we are untimed, set it to UTC, otherwise set it to the current default.
        if (strTimeZone == null || strTimeZone.length() == 0)
        {
        	// All-day events fall back to UTC. Timed events fall back to the device's default
        	// zone.
        	if (bAllDay)
                strTimeZone = TimeZone.getTimeZone("UTC").getID();
        	else
                strTimeZone = TimeZone.getDefault().getID();
        }
        
        // Set the timezone
        pValues.put("eventTZ", strTimeZone);
        // The repeat rule always uses the same zone as the event.
        pValues.put("rruleTZ", strTimeZone);
        
        // Make sure it is flagged as active
	  	pValues.put("clxdeleted", 0);

        // Add the wireless ID into the account
        if (strWirelessID != null)
        	pValues.put("wirelessID", strWirelessID);
        
        // Set the HH modified flag
        pValues.put("modifiedHH", m_lSyncStart);                               
        
        // Explicitly set the date of the last modification
        pValues.put("modifiedForAndroid", System.currentTimeMillis());
        
        // Reset the instance range
        pValues.put("firstInstanceDate", 0);
        pValues.put("lastInstanceDate", 0);
	  
	  	if (App.DB != null)
	  	{
	  		// A new record starts at 0 and becomes an update only if an unsynced duplicate is
	  		// found. Modify and delete IDs go straight to the update branch. For both of those,
	  		// the internal master row of lResult is removed after the save.
	  		long lDatabaseIdDuplicate = lDatabaseID;

	  		// Remove all fields that are not supported so a warning is not logged
            ClSqlDatabase.removeUnsupported(pValues);

            // Check for duplicate records before the insert
            if (iNewOrModify == 0)
            {
                // Only new records are checked. The lookup runs after removeUnsupported, so
                // matching sees the same values that get stored.
                long[] duplicates = App.DB.findDuplicateEvents(pValues);
                if (duplicates != null && duplicates.length > 0)
                {
                    // Candidates already written earlier in this sync are passed over, so two
                    // incoming records never collapse onto one local row. If m_mapSyncedAutoidD is
                    // null, no candidate is ever taken.
                    for (long lId : duplicates)
                    {
                        // Make sure the duplicate didn't get synced earlier in the sync
                        if (m_mapSyncedAutoidD != null && m_mapSyncedAutoidD.containsKey(lId) == false)
                        {
                            Log.d("PPPSync", "Found duplicate match (" + lId + ")");
                            lDatabaseIdDuplicate = lId;
                            break;
                        }
                        else
                            Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lId + ")");
                    }
                }
            }
            
            // Update the existing record if there is one, otherwise add the item
            if (lDatabaseIdDuplicate != 0)
            {
                Log.d("PPPSync", "updateEvent() updating " + strTitle);
                // The target ID is returned even when the update fails. The failure is only
                // logged.
                lResult = lDatabaseIdDuplicate;
                long lResultTemp = App.DB.updateEvent(lDatabaseIdDuplicate, pValues);
                if (lResultTemp < 0)
                    Log.d("PPPSync", "WARNING!! update FAILED!");
            }
            else
            {
                Log.d("PPPSync", "updateEvent() adding " + strTitle);
                // A negative insert result is returned as is, and it is recorded in neither map.
                lResult = App.DB.insertEvent(pValues);
                
                if (lResult >= 0)
                {
                    // If the map is set, add the CLX to autoid mapping
                    if (m_mapWirelessToAutoidD != null && strWirelessID != null)
                    	m_mapWirelessToAutoidD.put(strWirelessID, lResult);
                }
                else
                {
                    Log.d("PPPSync", "WARNING!! add FAILED!!");
                }
            }
	  	
            // Keep track of the autoID's that were synced
            if (lResult >= 0)
                m_mapSyncedAutoidD.put(lResult, true);
                
            // If the item was modified or deleted, remove the internal master item
            if (bExistingRecord)
        	    App.DB.deleteInternalEvent_Master(lResult);
	    }
        else
        {
            // Without a database nothing is written, and the incoming ID is returned unchanged.
            lResult = lDatabaseID;
        }
        
        return lResult;
    }

    /**
     * This callback is called once for each task found on the server
     * 
     * @param lDatabaseID - The ContactsDB AutoID, determines if the item was
     *            added(==0), modified(>0), or deleted(<0)
     * @param strWirelessID - The wireless ID if any.
     * @param strDBName - The database name (not used)
     * @param pData - The list of the field information
     * @return the AutoID of the record
     */
    protected long updateToDo(long lDatabaseID, String strWirelessID, String strDBName, ArrayList<FieldInfo> pData)
    {
        long lResult = 0;
        String strField = null;
        ContentValues pValues = new ContentValues();
        Hashtable<Long, String>  pFieldsType3 = new Hashtable<Long, String>();
        Hashtable<Long, String>  pFieldsType4 = new Hashtable<Long, String>();
        String strTitle = null;

        // -1 = delete, 0 = new, 1 = modify
        int iNewOrModify;
        if (lDatabaseID < 0)
            iNewOrModify = -1;
        else if (lDatabaseID == 0)
            iNewOrModify = 0;
        else
            iNewOrModify = 1;
        
        boolean bExistingRecord = iNewOrModify != 0;
        int lAlarmMinutes = 0;
        int lStartMinutes = 0;
        int lSize = pData.size();
        int lPriorityScheme = -1;
        String strCategory = null;
        String strCategoryMunged = null;
        String strCategoryExtra1 = null;
        String strCategoryExtra2 = null;
        String strLinked1 = null;
        String strLinked2 = null;
        String strLinked3 = null;
        
        // As with events, values that depend on several fields (start, alarm, priority,
        // categories, links) are collected here and finished after the loop.
        for (int iField = 0; iField < lSize; iField++)
        {
            FieldInfo info = pData.get(iField);
            
            // Get the column name if it is a valid field for this record
            if (info.m_lFieldID < FIELDID_BASE)
                strField = CL_Tables.Tasks.TASKS_FIELDS_ALL[(int) info.m_lFieldID];
            
            // If we cannot convert the date then just ignore it
            if (info.m_iFieldType == FieldInfo.FIELDTYPE_ACTION ||
            		info.m_iFieldType == FieldInfo.FIELDTYPE_ID)
            	continue;

            // A "-" removes startTimestamp. A 0, or no FIELDID_HASDUEDATE field at all, stores 0. Any other
            // number keeps startTimestamp as it was received. Non-numeric data throws
            // NumberFormatException.
            if (info.m_lFieldID == FIELDID_HASDUEDATE)
            {
                if (info.m_sData.equals("-"))
                	lStartMinutes = -1;
                else
                	lStartMinutes = Integer.parseInt(info.m_sData);
            }
            else if (info.m_lFieldID == FIELDID_HASALARM)
            {
                // A "-" removes both alarm columns. A 0, or no FIELDID_HASALARM field, clears both to 0. Any
                // other number copies alarmDateTime into originalAlarm when alarmDateTime is
                // present.
                if (info.m_sData.equals("-"))
                	lAlarmMinutes = -1;
                else
                	lAlarmMinutes = Integer.parseInt(info.m_sData);
            }
            else if (info.m_lFieldID == FIELDID_MAXPRIORITY)
            {
                // The scheme stays -1 when the field is absent or "-". It is applied to the
                // priority after the loop.
                lPriorityScheme = info.m_sData.equals("-") ? -1 : Integer.parseInt(info.m_sData);
            }
            else if (info.m_lFieldID == 9)
            {
                // Store off the categories to add or update at the end
                strCategory = info.m_sData;
            }
            else if (info.m_lFieldID == FIELDID_CATEGORYCOLOR)
            {
                // Store off the category information to add or update at the end
                strCategoryExtra1 = info.m_sData;
            }
            else if (info.m_lFieldID == FIELDID_COLORINDEX)
            {
                // Store off the category information to add or update at the end
                strCategoryExtra2 = info.m_sData;
            }
            else if (info.m_lFieldID == FIELDID_LINKING_CONTACTS)
            {
                // Store off the linking information to resolve at the end
                strLinked1 = info.m_sData;
            }
            else if (info.m_lFieldID == FIELDID_LINKING_PHONES)
            {
                // Store off the linking information to resolve at the end
                strLinked2 = info.m_sData;
            }
            else if (info.m_lFieldID == FIELDID_LINKING_EMAILS)
            {
                // Store off the linking information to resolve at the end
                strLinked3 = info.m_sData;
            }
            else if (info.m_lFieldID == FIELDID_ATTACHMENTS)
            {
            	// This is an old end time value, ignore it
            }
            else if (info.m_iFieldType == FieldInfo.FIELDTYPE_GENERIC)
            {
                if (info.m_lFieldID == 1)
                    strTitle = info.m_sData;
                
                pValues.put(strField, info.m_sData);
            }
            else if (info.m_iFieldType == FieldInfo.FIELDTYPE_INTEGER)
            {
            	// A FIELDTYPE_INTEGER value of "-" leaves the column unwritten.
            	if (info.m_sData.equals("-") == false)
                    pValues.put(strField, info.m_sData);
            }
            else if (info.m_lFieldID == 22)
            {
                // Verify it isn't blank, and it isn't a reference to the
                // index
                if (info.m_sData != null && info.m_sData.length() > 0 && info.m_sData.equals("-") == false)
                {
	                // This is being stored locally in UTC, so make the start & due dates share the same UTC time
	                Date date = Helper.ConvertDate(info.m_sData, Helper.FORMAT_CPSFORMAT, false);
	                long lTimestampNoSeconds = Utility.verifyUntimedDateInUTC(date.getTime());
	                pValues.put(strField, lTimestampNoSeconds);
                }
            }
            else if (info.m_iFieldType == FieldInfo.FIELDTYPE_DATE)
            {
                // Date part, combined with the time part of the same field once both are known
                pFieldsType3.put(info.m_lFieldID, info.m_sData);

                String strFormatOther = pFieldsType4.get(info.m_lFieldID);
                if (strFormatOther != null && strFormatOther.length() > 0 && strFormatOther.equals("-") == false)
                {
                    Date date = Helper.ConvertDate(info.m_sData, strFormatOther, Helper.FORMAT_CPSFORMAT, false);
                    pValues.put(strField, date.getTime());
                }
            }
            else if (info.m_iFieldType == FieldInfo.FIELDTYPE_TIME)
            {
                // Time part, combined with the date part of the same field once both are known
                pFieldsType4.put(info.m_lFieldID, info.m_sData);

                String strFormatOther = pFieldsType3.get(info.m_lFieldID);
                if (strFormatOther != null && strFormatOther.length() > 0 && strFormatOther.equals("-") == false)
                {
                    Date date = Helper.ConvertDate(strFormatOther, info.m_sData, Helper.FORMAT_CPSFORMAT, false);
                    pValues.put(strField, date.getTime());
                }
            }
        }
        
        // Set the start date
        if (lStartMinutes == -1)
        	pValues.remove("startTimestamp");
        else if (lStartMinutes == 0)
        	pValues.put("startTimestamp", 0);

        // Verify the alarm
        if (lAlarmMinutes == -1)
        {
        	pValues.remove("alarmDateTime");
        	pValues.remove("originalAlarm");
        }
        else if (lAlarmMinutes == 0)
        {
        	pValues.put("alarmDateTime", 0);
        	pValues.put("originalAlarm", 0);
        }
        else if (pValues.containsKey("alarmDateTime"))
        	pValues.put("originalAlarm", pValues.getAsLong("alarmDateTime"));

        // Verify the start date is set correctly
        if (pValues.containsKey("startTimestamp"))
        {
            // This runs after the start-minutes step, so a start reset to 0 is also passed through
            // verifyUntimedDateInUTC.
            long lTimestampNoSeconds = Utility.verifyUntimedDateInUTC(pValues.getAsLong("startTimestamp"));
            pValues.put("startTimestamp", lTimestampNoSeconds);
        }

        // Verify the start date 2 is set correctly
        if (pValues.containsKey("startDate2"))
        {
            long lTimestampNoSeconds = Utility.verifyUntimedDateInUTC(pValues.getAsLong("startDate2"));
            pValues.put("startDate2", lTimestampNoSeconds);
        }
        
        // Verify the priority is set correctly
        String strPriority = null;
        // Priority is read back from the values collected in the loop. A blank or "-" priority is
        // written unchanged.
        if (pValues.containsKey("priority"))
            strPriority = pValues.getAsString("priority");
        if (strPriority != null && strPriority.length() > 0 && strPriority.equals("-") == false)
        {
            // Non-numeric priority data throws NumberFormatException.
            int lPriority = Integer.parseInt(strPriority);
        	pValues.put("priority", normalizePriority(lPriority, lPriorityScheme));
        }

        // Verify there is a category, add it if there is
        if (strCategory != null && strCategory.equals("-") == false)
        {
        	pValues.put("clxcategory", CL_Tables.Categories.getFirstCategory(strCategory, ","));
        	strCategoryMunged = strCategory.replace(",", ";");
        	pValues.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(strCategoryMunged));
            
            // Tasks register their categories with 3, where events use 2.
            if (strCategoryMunged.length() > 0)
                addOrUpdateCategories(strCategoryMunged, strCategoryExtra1, strCategoryExtra2, 3);
        }
        
        // Update the multiple contact IDs
        if (strLinked1 != null || strLinked2 != null || strLinked3 != null)
        {
        	ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(strLinked1, strLinked2, strLinked3, "\t");
        	if (linkingInfo != null)
        	{
        		pValues.put("multiContactIds", linkingInfo.m_sMultipleContactIds);
        		pValues.put("multiContactNames", linkingInfo.m_sMultipleContactNames);
                
                addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
        	}
        }

        // Make sure it is flagged as active
	  	pValues.put("clxdeleted", 0);

        // Add the wireless ID into the account
        if (strWirelessID != null)
        	pValues.put("wirelessID", strWirelessID);
        
        // Set the HH modified flag
        pValues.put("modifiedHH", m_lSyncStart);
	  
	  	if (App.DB != null)
	  	{
	  		long lDatabaseIdDuplicate = lDatabaseID;

	  		// Remove all fields that are not supported so a warning is not logged
            ClSqlDatabase.removeUnsupported(pValues);
	  		
            // Check for duplicate records before the insert
            if (iNewOrModify == 0)
            {
                // This uses the same duplicate rule as events, checked against m_mapSyncedAutoidT.
                // If that map is null, no candidate is ever taken.
                long[] duplicates = App.DB.findDuplicateTasks(pValues);
                if (duplicates != null && duplicates.length > 0)
                {
                    for (long lId : duplicates)
                    {
                        // Make sure the duplicate didn't get synced earlier in the sync
                        if (m_mapSyncedAutoidT != null && m_mapSyncedAutoidT.containsKey(lId) == false)
                        {
                            Log.d("PPPSync", "Found duplicate match (" + lId + ")");
                            lDatabaseIdDuplicate = lId;
                            break;
                        }
                        else
                            Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lId + ")");
                    }
                }
            }
	  		
			// Update the existing record if there is one, otherwise add the item
            if (lDatabaseIdDuplicate != 0)
            {
                Log.d("PPPSync", "updateTask() updating " + strTitle);
                // The target ID is returned even when the update fails. The failure is only
                // logged.
                lResult = lDatabaseIdDuplicate;
                long lResultTemp = App.DB.updateTask(lDatabaseIdDuplicate, pValues);
                if (lResultTemp < 0)
                    Log.d("PPPSync", "WARNING!! update FAILED!");
            }
            else
            {
                Log.d("PPPSync", "updateTask() adding " + strTitle);
                // A negative insert result is returned as is, and it is recorded in neither map.
                lResult = App.DB.insertTask(pValues);
                
                if (lResult >= 0)
                {
                    // If the map is set, add the CLX to autoid mapping
                    if (m_mapWirelessToAutoidT != null && strWirelessID != null)
                        m_mapWirelessToAutoidT.put(strWirelessID, lResult);
                }
                else
                {
                    Log.d("PPPSync", "WARNING!! add FAILED!!");
                }
            }
            
            // Keep track of the autoID's that were synced
            if (lResult >= 0)
                m_mapSyncedAutoidT.put(lResult, true);
	    	                
            // Delete any alarm information if it was a modify or delete
            if (bExistingRecord)
            {
	        	// Alarm rows are removed only for modifies and deletes, and only when an alarm
	        	// database exists.
	        	if (App.AlarmDB != null)
	        		App.AlarmDB.deleteTaskAlarm(lResult);
            }
	    }
        else
        {
            // Without a database nothing is written, and the incoming ID is returned unchanged.
            lResult = lDatabaseID;
        }
        
        return lResult;
    }

	/**
	 * Writes one memo received from the PC into the local database. Returns the given id or a
	 * matched duplicate when updated, the new id when inserted, a negative value when the insert
	 * failed, and the given id unchanged when there is no database.
	 */
	protected long updateMemo(long lRecordID, String sWirelessID, String sAndroidID, ArrayList<FieldInfo> fieldInfoList)
	{
		ContentValues values = new ContentValues();
		FieldInfo fieldInfo = null;
		int iCount = fieldInfoList.size();
		String sField = null;
		String sData = null;
		String sSubject = null;
		String sCategory = null;
		String sContactIds = null;
		String sContactNames = null;
		String sNoteField = null;
		String sNewNote = null;
		
		for (int i=0; i < iCount; i++)
		{
			fieldInfo = fieldInfoList.get(i);

			// Field ids of FIELDID_BASE and above have no column name; they are handled by id below, and
			// sField keeps its last value for them.
			if (fieldInfo.m_lFieldID < FIELDID_BASE)
			{
				sField = CL_Tables.Memos.MEMOS_FIELDS_ALL[(int)fieldInfo.m_lFieldID];
			}
			
			// skip blob types
			if (fieldInfo.m_iFieldType == FieldInfo.FIELDTYPE_ACTION || 
				fieldInfo.m_iFieldType == FieldInfo.FIELDTYPE_ID)
			{
				continue;
			}
			else if (fieldInfo.m_lFieldID == 4L)
			{
				sCategory = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == FIELDID_CATEGORYCOLOR)
			{
				sContactIds = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == FIELDID_COLORINDEX)
			{
				sContactNames = fieldInfo.m_sData;
			}
			// Note field
			else if (fieldInfo.m_lFieldID == 3L)
			{
				sNoteField = fieldInfo.m_sData;
			}
			// Memo body without the subject
			else if (fieldInfo.m_lFieldID == 9L)
			{
				sNewNote = fieldInfo.m_sData;
			}
			// Memo subject
			else if (fieldInfo.m_lFieldID == 1L)
			{
				sSubject = fieldInfo.m_sData;
			}
			// The ANDROIDID field is not stored
			else if (fieldInfo.m_lFieldID == FIELDID_ATTACHMENTS)
			{
			}
			else if (fieldInfo.m_iFieldType == FieldInfo.FIELDTYPE_GENERIC)
			{
				sData = fieldInfo.m_sData;
				values.put(sField, sData);
			}
		}

		// Without a subject, split the note field into subject and body
		if (sSubject == null || sSubject.length() <= 0 || sSubject.equals("-"))
		{
			// A subject of "-" counts as no subject. The note field is split into subject and body
			// and is also kept whole as the note.
			String sA[] = CL_Tables.Memos.splitNoteField(sNoteField);
			
			values.put("subject", sA[0]);
			values.put("newnote", sA[1]);
			values.put("note", sNoteField);

			sSubject = sA[0];
		}
		else
		{
			values.put("subject", sSubject);
			values.put("newnote", sNewNote);
			// The note is rebuilt from both parts with a blank line between, so subject "Lunch"
			// and body "At noon" give "Lunch\n\nAt noon".
			values.put("note", sSubject + "\n\n" + sNewNote);
		}

		// The first category must be taken while the list is still comma separated, since the
		// separator given here is a comma; the list is turned into semicolons only afterwards.
		values.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategory, ","));
		if (sCategory != null)
			sCategory=sCategory.replace(",", ";"); // convert comma separated to semicolon
		values.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategory));
		if (sCategory != null && sCategory.length() > 0)
			addOrUpdateCategories(sCategory, sContactIds, sContactNames, 4);
		
		values.put("clxdeleted",  0); // restore customer deleted record
		if (sWirelessID != null)
			values.put("wirelessID",  sWirelessID);
		
		// Every record written in one sync gets the same sync start time, both as the handheld
		// modification time and as the sort time.
		values.put("modifiedHH",  m_lSyncStart);
		values.put("sortTime",  m_lSyncStart);
		
		if (App.DB != null)
		{
			// remove fields we do not use yet in our database
			ClSqlDatabase.removeUnsupported(values);

			// An id of 0 means no local record is known for this wireless id, so one is looked for
			// by its unique fields before inserting.
			if (lRecordID == 0)
			{
				// see if one exists using unique fields
				long[] alMatchingIds = App.DB.findDuplicateMemos(values);
				if (alMatchingIds != null && alMatchingIds.length > 0)
				{
					for (long lID : alMatchingIds)
					{
						// A match already written earlier in this sync is passed over, so two
						// incoming memos with the same unique fields stay two records instead of
						// the second overwriting the first. When the map is null every match is
						// passed over and the memo is inserted.
						if (this.m_mapSyncedAutoidM == null || m_mapSyncedAutoidM.containsKey(lID))
						{
							// If this record has already been looked at in this sync
							// Then leave it alone and don't create a duplicate record
							Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lID + ")");
							continue;
						}
						Log.d("PPPSync", "Found duplicate match (" + lID + ")");
						lRecordID = lID;
						break;
					}
				}
			}

			if (lRecordID != 0)
			{
				Log.d("PPPSync", "updateMemo() updating " + sSubject);
				if (App.DB.updateMemo(lRecordID, values) < 0)
					Log.d("PPPSync", "WARNING!! update FAILED!");
			}
			else
			{
				Log.d("PPPSync", "updateMemo() adding " + sSubject);
				lRecordID = App.DB.insertMemo(values);
				if (lRecordID < 0)
					Log.d("PPPSync", "WARNING!! add FAILED!!");
				else if (m_mapWirelessToAutoidM != null)
					m_mapWirelessToAutoidM.put(sWirelessID, lRecordID);
			}
			
			// Records the id so later duplicate lookups in this sync pass over it; this runs for
			// updates as well as inserts.
			if (lRecordID >= 0)
				m_mapSyncedAutoidM.put(lRecordID, true);
		}
		
		return lRecordID;
	}

	/**
	 * Writes one history record received from the PC; the return value follows the same rules as
	 * updateMemo.
	 */
	protected long updateHistory(long lRecordID, String sWirelessID, String sAndroidID, ArrayList<FieldInfo> fieldInfoList)
	{
		ContentValues values = new ContentValues();
		FieldInfo fieldInfo = null;
		int iCount = fieldInfoList.size();
		String sField = null;
		String sData = null;
		String sSubject = null;
		String sCategory = null;
		String sContactIds = null;
		String sContactNames = null;
		String sLinkValue1 = null;
		String sLinkValue2 = null;
		String sLinkValue3 = null;
		
		for (int i=0; i < iCount; i++)
		{
			fieldInfo = fieldInfoList.get(i);

			if (fieldInfo.m_lFieldID < FIELDID_BASE)
			{
				sField = History.FIELDS_ALL[(int)fieldInfo.m_lFieldID];
			}
			
			// skip blob types
			if (fieldInfo.m_iFieldType == FieldInfo.FIELDTYPE_ACTION ||
				fieldInfo.m_iFieldType == FieldInfo.FIELDTYPE_ID)
			{
				continue;
			}
			else if (fieldInfo.m_lFieldID == 2L)
			{
				sCategory = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == FIELDID_CATEGORYCOLOR)
			{
				sContactIds = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == FIELDID_COLORINDEX)
			{
				sContactNames = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == FIELDID_LINKING_CONTACTS)
			{
				sLinkValue1 = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == FIELDID_LINKING_PHONES)
			{
				sLinkValue2 = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == FIELDID_LINKING_EMAILS)
			{
				sLinkValue3 = fieldInfo.m_sData;
			}
			// The ANDROIDID field is not stored
			else if (fieldInfo.m_lFieldID == FIELDID_ATTACHMENTS)
			{
			}
			else if (fieldInfo.m_iFieldType == FieldInfo.FIELDTYPE_GENERIC)
			{
				sData = fieldInfo.m_sData;
				
				values.put(sField, sData);
				
				// The subject is kept only for the log lines below.
				if (fieldInfo.m_lFieldID == 9L)
					sSubject = sData;
			}
			else if (fieldInfo.m_iFieldType == FieldInfo.FIELDTYPE_INTEGER)
			{
				sData = fieldInfo.m_sData;
				
				// For this field type "-" stands for no value, so the column is left out and an
				// existing value is kept on update.
				if (sData.equals("-") == false)
					values.put(sField, sData);
			}
			else if (fieldInfo.m_iFieldType == FieldInfo.FIELDTYPE_CLDATETIME)
			{
				// Date fields are stored as the milliseconds from Date.getTime().
				values.put(sField, Helper.ConvertDate(fieldInfo.m_sData, Helper.FORMAT_CLFORMAT, false).getTime());
			}
		}
		
		// A category of "-" means none; no category columns are written then, so existing ones
		// remain on update.
		if (sCategory != null && sCategory.equals("-") == false)
		{
			// Same order as for memos: the first category from the comma list, then the semicolon
			// conversion.
			values.put("category", CL_Tables.Categories.getFirstCategory(sCategory, ","));
			sCategory = sCategory.replace(",", ";"); // convert comma separated to semicolon
			values.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategory));
			if (sCategory.length() > 0)
				addOrUpdateCategories(sCategory, sContactIds, sContactNames, 7);
		}
		
		// The three link values are resolved to contact ids and names; when nothing is found the
		// linking columns are left unchanged.
		if (sLinkValue1 != null || sLinkValue2 != null || sLinkValue3 != null)
		{
			ClSqlDatabase.LinkingInfo lInfo = App.DB.findLinkingInfo(sLinkValue1, sLinkValue2, sLinkValue3, "\t");
			if (lInfo != null)
			{
				values.put("contactIds", lInfo.m_sMultipleContactIds);
				values.put("contactNames", lInfo.m_sMultipleContactNames);
				
				// record the linked contacts as changed
				addChangedLinkedContactIds(lInfo.m_sMultipleContactIds);
			}
		}
		
		values.put("clxdeleted",  0); // restore customer deleted record
		if (sWirelessID != null)
			values.put("wirelessID",  sWirelessID);
		
		values.put("modifiedHH",  m_lSyncStart);
		
		if (App.DB != null)
		{
			// remove fields we do not use yet in our database
			ClSqlDatabase.removeUnsupported(values);

			if (lRecordID == 0)
			{
				// see if one exists using unique fields
				long[] alMatchingIds = App.DB.findDuplicateHistories(values);
				if (alMatchingIds != null && alMatchingIds.length > 0)
				{
					for (long lID : alMatchingIds)
					{
						// Same rule as for memos: a history record already written in this sync is
						// never reused as a duplicate match, and a null map makes every match pass
						// over.
						if (this.m_mapSyncedAutoidH == null || m_mapSyncedAutoidH.containsKey(lID))
						{
							// If this record has already been looked at in this sync
							// Then leave it alone and don't create a duplicate record
							Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lID + ")");
							continue;
						}
						Log.d("PPPSync", "Found duplicate match (" + lID + ")");
						lRecordID = lID;
						break;
					}
				}
			}

			if (lRecordID != 0)
			{
				Log.d("PPPSync", "updateHistory() updating " + sSubject);
				if (History.update(lRecordID, values) < 0)
					Log.d("PPPSync", "WARNING!! update FAILED!");
			}
			else
			{
				Log.d("PPPSync", "updateHistory() adding " + sSubject);
				lRecordID = History.insert(values);
				if (lRecordID < 0)
					Log.d("PPPSync", "WARNING!! add FAILED!!");
				else if (m_mapWirelessToAutoidH != null)
					m_mapWirelessToAutoidH.put(sWirelessID, lRecordID);
			}
			
			if (lRecordID >= 0)
				m_mapSyncedAutoidH.put(lRecordID, true);
		}
		
		return lRecordID;
	}

    /**
     * Maps each record's wirelessID to its local _id for the given type letter code. An unknown
     * type or a missing database gives an empty map; when two rows share a wirelessID the later
     * row wins.
     */
    private Hashtable<String, Long> buildWirelessIdMap(int iType)
    {
		Hashtable<String, Long> hashable = new Hashtable<String, Long>();
    	String sColumns[] = {"_id", "wirelessID"};
    	
    	if (App.DB != null)
    	{
    		Cursor cur = null;
        	switch (iType)
        	{
        	case 65: // 'A' address book
        		cur = App.DB.getContacts(sColumns, null, null);
        		break;
        	case 84: // 'T' todo
        		cur = App.DB.getTasks(sColumns, null, null, null);
        		break;
        	case 68: // 'D' datebook
        		cur = App.DB.getEvents(sColumns, null, null, null);
        		break;
        	case 77: // 'M' memo
        		cur = App.DB.getMemos(sColumns, null, null, null);
        		break;
        	case 72: // 'H' history
        		cur = History.getHistory(sColumns, null, null, null);
        		break;
        	}
    		
    		if (cur != null)
    		{
    			if (cur.moveToFirst())
    			{
    				String sKey = null;
    				Long lID = 0l;
    				do
    				{
    					lID = cur.getLong(0);
    					sKey = cur.getString(1);
    					if (sKey != null)
    						hashable.put(sKey, lID);
    					
    				} while (cur.moveToNext());
    			}
    			
    			cur.close();
    		}
    	}
    	
    	return hashable;
    }

	/** Converts text from the PC for the handheld: bell characters become tabs
	 * and carriage returns become line feeds.
	 * @param psIn
	 * @return
	 */
	public static String translateToHH(String psIn)
	{
		if (psIn != null)
		{
			psIn=psIn.replace((char)7, (char)9); // translate bell character to tab
			psIn=psIn.replace((char)13, (char)10); // translate CR to LF
		}
		return psIn;
	}

	/** Converts text from the handheld for the PC: line feeds become carriage returns,
	 * tabs become bell characters and NUL characters are removed.
	 * @param psIn
	 * @return
	 */
	public static String translateToPC(String psIn)
	{
		if (psIn != null)
		{
			psIn=psIn.replace((char)10, (char)13); // translate LF to CR
			psIn=psIn.replace((char)9, (char)7); // translate tab to bell character
			// remove NUL characters
			psIn = psIn.replace("\0", "");
		}
		return psIn;
	}	

    /** Scales a priority from the PC's number of levels to the device's levels.
     * @param iClxreturn priority value from the PC
     * @param iClxpriority number of priority levels on the PC
     * @return Priority style supported by Android
     */
    private int normalizePriority(int iClxreturn, int iClxpriority)
    {
        int iAndroidPriority = 0;
        int iPriority = 0;
        
        // The device has 5 priority levels with priority style 1, otherwise 3
        int iMaxAndroid = 3;
        // Priority style 1 gives the device 5 levels, any other style 3.
        if (CL_Tables.Tasks.getPriorityStyle() == 1)
            iMaxAndroid = 5;
        
        if (iClxpriority > 0)
        {
            // Scaling down rounds up: 9 PC levels onto 3 with value 4 gives (4*3+8)/9 = 2, where
            // plain division would give 1. Scaling up truncates: 3 PC levels onto 5 with value 2
            // gives 10/3 = 3.
            if (iMaxAndroid < iClxpriority)
            {
                // more PC levels than device levels: round up
                iAndroidPriority = (iClxreturn * iMaxAndroid + (iClxpriority - 1)) / iClxpriority;
            }
            else
            {
                iAndroidPriority = (iClxreturn * iMaxAndroid) / iClxpriority;
            }
        }
        else
            iAndroidPriority = iClxreturn;
        
        iPriority = iAndroidPriority;
        
        // Values 0 and 1 always map to the lowest level 1, whatever the scaling gave.
        if(iClxreturn <= 1)
        {
            // Special case the lowest priority 0 and 1
            iPriority = 1;
        }
        
        // Runs after the low-value case so it wins over it: with one PC level, value 1 gives the
        // maximum. With iClxpriority 0 (no known level count) the value passes through unscaled.
        if (iClxpriority > 0 && iClxreturn >= iClxpriority) // Special case everything at max priority of the sync
            iPriority = iMaxAndroid;
        
        // Caps values that pass through unscaled when iClxpriority is 0 or negative.
        if (iPriority > iMaxAndroid)
            iPriority = iMaxAndroid;
        
        return iPriority;
    }

    protected void deleteContact(long lID, String sWirelessID)
    {
    	Log.d("PPPSync", "deleteContact(" + lID + ", " + sWirelessID + ")");

    	// The Android id is read from the local record, so the Android contact must be deleted
    	// before the local row.
    	if (m_bSyncToAndroidContact == true)
    		m_cContactsSync.deleteRecord(App.DB.getContactAndroidId(lID));

    	Log.d("PPPSync", "Deleted " + App.DB.deleteContact(lID) + " contacts");
    }

    protected void deleteEvent(long lID, String sWirelessID)
    {
    	Log.d("PPPSync", "deleteEvent(" + lID + ", " + sWirelessID + ")");
        
    	// The linked contact ids are read before the event is deleted, because the row is gone
    	// afterwards.
    	Cursor cur = App.DB.getEvent(lID);
    	if (cur != null)
    	{
    		if (cur.moveToFirst())
    		{
    			// Record the linked contacts as changed
    			addChangedLinkedContactIds(cur.getString(22));
    		}
    		cur.close();
    	}    	
    	
    	// The Android calendar id is likewise read from the local row, so this must run before the
    	// local delete.
    	if (m_bSyncToAndroidCalendar == true)
    		m_cCalendarSync.deleteRecord(App.DB.getEventAndroidId(lID));

    	App.DB.deleteEvent(lID);
        
    	if (App.AlarmDB != null)
    		App.AlarmDB.deleteEventAlarm(lID);
    }

    protected void deleteToDo(long lID, String sWirelessID)
    {
    	Log.d("PPPSync", "deleteToDo(" + lID + ", " + sWirelessID + ")");

    	Cursor cur = App.DB.getTask(lID);
    	if (cur != null)
    	{
    		if (cur.moveToFirst())
    		{
    			// Record the linked contacts as changed
    			addChangedLinkedContactIds(cur.getString(15));
    		}
    		cur.close();
    	}    	
        
    	App.DB.deleteTask(lID);
        
    	if (App.AlarmDB != null)
    		App.AlarmDB.deleteTaskAlarm(lID);
    }

    protected void deleteMemo(long lID, String sWirelessID)
    {
    	Log.d("PPPSync", "deleteMemo(" + lID + ", " + sWirelessID + ")");
        
    	Cursor cur = App.DB.getMemo(lID);
    	if (cur != null)
    	{
    		if (cur.moveToFirst())
    		{
    			// Record the linked contacts as changed
    			addChangedLinkedContactIds(cur.getString(10));
    		}
    		cur.close();
    	}    	
    	
    	App.DB.deleteMemo(lID);
    }

    protected void deleteHistory(long lID, String sWirelessID)
    {
    	Log.d("PPPSync", "deleteHistory(" + lID + ", " + sWirelessID + ")");
        
    	Cursor cur = History.getRecord(lID);
    	if (cur != null)
    	{
    		if (cur.moveToFirst())
    		{
    			// Record the linked contacts as changed
    			addChangedLinkedContactIds(cur.getString(12));
    		}
    		cur.close();
    	}    	
    	
    	History.delete(lID);
    }

    private void addCommandRow(int iType)
    {
        String sCommand = null;
        try
        {
            switch (iType)
            {
            case 65: // 'A' address book
            {
                sCommand = "clxppp-update\taddr";
                break;
            }
            case 68: // 'D' datebook
            {
                sCommand =  "clxppp-update\tcal";
                break;
            }
            case 84: // 'T' todo
            {
                sCommand =  "clxppp-update\ttodo";
                break;
            }
            case 77: // 'M' memo
            {
            	sCommand = "clxppp-update\tmemo";
                break;
            }
            }
	
            ClxPPPData cData = new ClxPPPData();
            // The record type is the single type letter, 65 giving "A".
            cData.m_sType = String.valueOf((char)iType);
            cData.m_iDataFlag = ClxPPPData.DATA_FLAG_NONE;
            
            // With compression the command is sent as UTF-8 bytes with data type DATA_TYPE_UTF8; otherwise with
            // data type DATA_TYPE_STRING in the platform default charset.
            if (m_cHost.IsCompressionSupported())
            {
                cData.m_iDataType = ClxPPPData.DATA_TYPE_UTF8;
                cData.m_cbData = sCommand.getBytes("UTF-8");
            }
            else
            {
                cData.m_iDataType = ClxPPPData.DATA_TYPE_STRING;
                cData.m_cbData = sCommand.getBytes();
            }
            
            cData.m_iDataSize = cData.m_cbData.length;
            
            m_cHost.MakeRecord(cData);
        }
        catch (Exception ex)
        {
        	// Failures are only logged; the caller is not told that no record was made.
        	Log.e("PPPSync", "addCommandRow()", ex);
        }
    }

    private void addHeaderRow(int iType, String sHeader)
    {
    	try
    	{
	        ClxPPPData cData = new ClxPPPData();
	        cData.m_sType = String.valueOf((char)iType);
	        cData.m_iDataFlag = ClxPPPData.DATA_FLAG_NONE;

            if (m_cHost.IsCompressionSupported())
            {
                cData.m_iDataType = ClxPPPData.DATA_TYPE_UTF8;
                cData.m_cbData = sHeader.getBytes("UTF-8");
            }
            else
            {
                cData.m_iDataType = ClxPPPData.DATA_TYPE_STRING;
                cData.m_cbData = sHeader.getBytes();
            }
            
            cData.m_iDataSize = cData.m_cbData.length;
            
	        m_cHost.MakeRecord(cData);
        }
        catch (Exception ex)
        {
        	Log.e("PPPSync", "addHeaderRow()", ex);
        }
    }

    /**
     * Builds the tab-separated header line for a type letter code, always starting with
     * "Action\tUID". lType must be one of the five codes, since the full list reads the map. The
     * column order must match initializeFieldList for the same arguments.
     */
    public String getHeaders(int lType, boolean bNotifyPCUnknownField)
    {
    	setHeaderMaps();
        
    	String sHeaders = "";
		Hashtable<String, FieldInfo> headerMap = null;
		
		switch(lType)
		{
		case 65: // 'A' address book
			headerMap = m_cHeaderMapA;
			break;
		case 68: // 'D' datebook
			headerMap = m_cHeaderMapD;
			break;
		case 77: // 'M' memo
			headerMap = m_cHeaderMapM;
			break;
		case 84: // 'T' todo
			headerMap = m_cHeaderMapT;
			break;
		case 72: // 'H' history
			headerMap = m_cHeaderMapH;
			break;
		}
		
		StringBuffer headers = new StringBuffer("Action\tUID");
		if (bNotifyPCUnknownField)
		{
			headers.append("\tLASTMODIFIED");
			switch(lType)
			{
			case 65:
				headers.append("\tNEWFNAME\tNEWLNAME\tCOMPANY\tHASPICTURE\tCATEGORY");
				break;
			case 77:
				headers.append("\tNOTE\tCATEGORY");
				break;
			case 84:
				headers.append("\tSUBJECT\tDUEDATE\tDUETIME\tCATEGORY");
				break;
			case 68:
				headers.append("\tSUBJECT\tGMTSTARTDATE\tGMTSTARTTIME\tTYPE\tREPEAT\tREPEATEND\tCATEGORY");
				break;
			case 72:
				headers.append("\tSUBJECT\tTIMESTAMP\tTYPE\tCATEGORY");
				break;
			}
		}
		else
		{
	    	// Hashtable enumeration order is unspecified but stable for an unchanged table, which
	    	// keeps these columns in the same order as the fields from initializeFieldList.
	    	Enumeration<String> headerMapFieldList = headerMap.keys();
	    	String sField = null;
	    	while (headerMapFieldList.hasMoreElements())
	    	{
	    		sField = headerMapFieldList.nextElement();
				if (sField.equalsIgnoreCase("Action") == false &&
					sField.equalsIgnoreCase("UID") == false)
				{
					headers.append("\t" + sField);
				}
	    	}
		}
		sHeaders = headers.toString();
        
		return sHeaders;
    }

	/**
	 * Returns the header map for a type letter code, or null for any other code.
	 */
	public Hashtable<String, FieldInfo> getHeaderMap(int lType)
	{
		setHeaderMaps();

		Hashtable<String, FieldInfo> headerMap = null;
		
		switch(lType)
		{
		case 65: // 'A' address book
			headerMap = m_cHeaderMapA;
			break;
		case 68: // 'D' datebook
			headerMap = m_cHeaderMapD;
			break;
		case 77: // 'M' memo
			headerMap = m_cHeaderMapM;
			break;
		case 84: // 'T' todo
			headerMap = m_cHeaderMapT;
			break;
		case 72: // 'H' history
			headerMap = m_cHeaderMapH;
			break;
		}
		
		return headerMap;
	}

	/**
	 * Fills cFieldList in the same column order as getHeaders. It does not call setHeaderMaps, so
	 * the maps must have been set by getHeaders or getHeaderMap first.
	 */
	public void initializeFieldList(int lType, ArrayList<FieldInfo> cFieldList, boolean bNotifyPCUnknownField)
	{
		Hashtable<String, FieldInfo> headerMap = null;
		
		switch(lType)
		{
		case 65: // 'A' address book
			headerMap = m_cHeaderMapA;
			break;
		case 68: // 'D' datebook
			headerMap = m_cHeaderMapD;
			break;
		case 77: // 'M' memo
			headerMap = m_cHeaderMapM;
			break;
		case 84: // 'T' todo
			headerMap = m_cHeaderMapT;
			break;
		case 72: // 'H' history
			headerMap = m_cHeaderMapH;
			break;
		}
		
    	Enumeration<String> headerMapFieldList = headerMap.keys();
    	String sField = null;
		cFieldList.clear();
		
		// Looked up as "ACTION" and "UID" in capitals, while the loop below skips both names in
		// any case.
		cFieldList.add(new FieldInfo(headerMap.get("ACTION")));
		cFieldList.add(new FieldInfo(headerMap.get("UID")));

		if (bNotifyPCUnknownField)
		{
			cFieldList.add(new FieldInfo(headerMap.get("LASTMODIFIED")));
			switch(lType)
			{
			case 65:
				cFieldList.add(new FieldInfo(headerMap.get("NEWFNAME")));
				cFieldList.add(new FieldInfo(headerMap.get("NEWLNAME")));
				cFieldList.add(new FieldInfo(headerMap.get("COMPANY")));
				cFieldList.add(new FieldInfo(headerMap.get("HASPICTURE")));
				cFieldList.add(new FieldInfo(headerMap.get("CATEGORY")));
				break;
			case 77:
				cFieldList.add(new FieldInfo(headerMap.get("NOTE")));
				cFieldList.add(new FieldInfo(headerMap.get("CATEGORY")));
				break;
			case 84:
				cFieldList.add(new FieldInfo(headerMap.get("SUBJECT")));
				cFieldList.add(new FieldInfo(headerMap.get("DUEDATE")));
				cFieldList.add(new FieldInfo(headerMap.get("DUETIME")));
				cFieldList.add(new FieldInfo(headerMap.get("CATEGORY")));
				break;
			case 68:
				cFieldList.add(new FieldInfo(headerMap.get("SUBJECT")));
				cFieldList.add(new FieldInfo(headerMap.get("GMTSTARTDATE")));
				cFieldList.add(new FieldInfo(headerMap.get("GMTSTARTTIME")));
				cFieldList.add(new FieldInfo(headerMap.get("TYPE")));
				cFieldList.add(new FieldInfo(headerMap.get("REPEAT")));
				cFieldList.add(new FieldInfo(headerMap.get("REPEATEND")));
				cFieldList.add(new FieldInfo(headerMap.get("CATEGORY")));
				break;
			case 72:
				cFieldList.add(new FieldInfo(headerMap.get("SUBJECT")));
				cFieldList.add(new FieldInfo(headerMap.get("TIMESTAMP")));
				cFieldList.add(new FieldInfo(headerMap.get("TYPE")));
				cFieldList.add(new FieldInfo(headerMap.get("CATEGORY")));
				break;
			}
		}
		else
		{
			while (headerMapFieldList.hasMoreElements())
	    	{
	    		sField = headerMapFieldList.nextElement();
				
				if (sField.equalsIgnoreCase("Action") == false &&
					sField.equalsIgnoreCase("UID") == false)
				{
					FieldInfo fieldInfo = headerMap.get(sField);
					cFieldList.add(new FieldInfo(fieldInfo));
				}
			}
		}
	}

	/**
	 * Emits one record of the given type per call and returns true while one was added; bFirst
	 * opens a new packet, and the first false return after that closes the open packet.
	 */
	private boolean getNextRecord(int iRecordType, boolean bFirst)
	{
		boolean bResult = false;
		Hashtable<String,FieldInfo> mapHeader = null; 
		Cursor cursorDeleted = null;
		ArrayList<FieldInfo> listFields = new ArrayList<FieldInfo>();
		StringBuffer sbHeaderRow = null;
		
		try
		{
			// Determine the record type we are syncing
			switch(iRecordType)
			{
				case 'A': // contacts
					mapHeader = m_cHeaderMapA;
					cursorDeleted = m_cursorDeletedRecordsA;
					break;
					
				case 'D': // calendar
					mapHeader = m_cHeaderMapD;
					cursorDeleted = m_cursorDeletedRecordsD;
					break;
					
				case 'T': // todos
					mapHeader = m_cHeaderMapT;
					cursorDeleted = m_cursorDeletedRecordsT;
					break;
					
				case 'M': // memos
					mapHeader = m_cHeaderMapM;
					cursorDeleted = m_cursorDeletedRecordsM;
					break;
					
				case 'H':
					mapHeader = m_cHeaderMapH;
					cursorDeleted = m_cursorDeletedRecordsH;
					break;
			}
		
			// Generate the header for all fields
			if(bFirst==true)
			{
				sbHeaderRow = new StringBuffer();
				sbHeaderRow.append("Action" + "\t" + "UID");
			}
			
			// Copy the currently loaded header info for each field
        	Enumeration<String> enumHeader = mapHeader.keys();
        	// Action and UID always take list slots 0 and 1, matching the header row start;
        	// getNextDelete writes into those two slots by index.
        	listFields.add(new FieldInfo(mapHeader.get("ACTION")));
        	listFields.add(new FieldInfo(mapHeader.get("UID")));

        	// The header row and the field list come from the same key enumeration, so columns
        	// stay aligned only while the map is not changed between the first call and later
        	// ones.
        	while(enumHeader.hasMoreElements()==true)
        	{
        		String sKey = enumHeader.nextElement();

    			if(sKey.equalsIgnoreCase("Action")==false &&
    							sKey.equalsIgnoreCase("UID")==false)
    			{
    				FieldInfo cField = mapHeader.get(sKey);
    				listFields.add(new FieldInfo(cField)); // Add each field
    				
    				if(bFirst==true)
    					sbHeaderRow.append("\t" + sKey); // Add key name to header row
    			}
        	}
        	
			if(bFirst==true)
				m_sHeaderRow = sbHeaderRow.toString(); // Now we know what all the header data will be like

			// Once a deleted-records cursor is open, changed records for this type are finished,
			// so later calls go straight to deletes. Type 'H' has no changed-record reader here
			// and only ever sends deletes.
			if(cursorDeleted==null)
			{
				// Get the next record depending on the type
				switch(iRecordType)
				{
					case 'A': // contacts
						bResult = getNextContact(bFirst, listFields);
						break;
						
					case 'D': // calendar
						bResult = getNextEvent(bFirst, listFields);
						break;
						
					case 'T': // todos
						bResult = getNextToDo(bFirst, listFields);
						break;
						
					case 'M': // memos
						bResult = getNextMemo(bFirst, listFields);
						break;
				}
			}
			// Deletes go after all changed records, in the same packet stream.
			if(bResult==false)
				bResult = getNextDelete(iRecordType, listFields); // No more changed records, so check records that were deleted since the last successful sync
			
			// Generate the data
			if(bResult==true)
			{
				ClxPPPData cData = new ClxPPPData();
				int iFieldIndex = 0;
				
				cData.m_sType = String.valueOf((char)iRecordType);
				cData.m_iDataFlag = ClxPPPData.DATA_FLAG_NONE;
				
				// Hosts that report compression support get type DATA_TYPE_UTF8 with UTF-8 bytes; all others
				// get type DATA_TYPE_STRING in the platform default charset.
				if(m_cHost.IsCompressionSupported()==true)
				{
					// UTF-8 format
					cData.m_iDataType = ClxPPPData.DATA_TYPE_UTF8;
					
					// Copy the data into the buffer, adding tabs as we go
					StringBuffer sbDate = new StringBuffer(1000);
					int iFieldCount = listFields.size();
					for(iFieldIndex=0; iFieldIndex<iFieldCount;iFieldIndex++)
					{
						// Tabs go only between fields, so N fields give N-1 tabs. A null field
						// still keeps its empty column.
						if(iFieldIndex > 0)
							sbDate.append('\t');
						
						FieldInfo cField = listFields.get(iFieldIndex); 
						if(cField.m_sData!=null)
							sbDate.append(translateToPC(cField.m_sData));
					}
					
					cData.m_cbData = sbDate.toString().getBytes("UTF-8");
				}
				else
				{
					// Regular format
					cData.m_iDataType = ClxPPPData.DATA_TYPE_STRING;
					
					// Copy the data into the buffer, adding tabs as we go
					StringBuffer sbDate = new StringBuffer(1000);
					int iFieldCount = listFields.size();
					for(iFieldIndex=0; iFieldIndex<iFieldCount;iFieldIndex++)
					{
						if(iFieldIndex > 0)
							sbDate.append('\t');
						
						FieldInfo cField = listFields.get(iFieldIndex); 
						if(cField.m_sData!=null)
							sbDate.append(translateToPC(cField.m_sData));
					}
					
					cData.m_cbData = sbDate.toString().getBytes(); // Use default character set
				}
				
				cData.m_iDataSize = cData.m_cbData.length;
				
				// The first record opens the packet with the command row and header row ahead of
				// it. The result of this MakeRecord is not checked.
				if(bFirst==true)
				{
					ClxPPPPacketHeader cHeader = new ClxPPPPacketHeader();
					cHeader.m_dSyncTime = new Date(System.currentTimeMillis());
					
					m_cHost.MakePacket(cHeader);
					addCommandRow(iRecordType); // Command row
					addHeaderRow(iRecordType, m_sHeaderRow); // Header row
					m_cHost.MakeRecord(cData);
				}
				else
				{
					// Record did not fit, so finish this packet and start a new one
					if(m_cHost.MakeRecord(cData)==false)
					{
						m_cHost.MakePacketDone();
						
						ClxPPPPacketHeader cHeader = new ClxPPPPacketHeader();
						cHeader.m_dSyncTime = new Date(System.currentTimeMillis());

						m_cHost.MakePacket(cHeader);
						addCommandRow(iRecordType); // Command row
						addHeaderRow(iRecordType, m_sHeaderRow); // Header row
						m_cHost.MakeRecord(cData);
						m_iPacketsSyncedToWeb++;
					}
				}
			}
			
			// If done sending this type of record, then make the packet
			if(bResult==false && bFirst==false)
			{
				m_cHost.MakePacketDone();
				m_iPacketsSyncedToWeb++;
			}
		}
		catch(Exception e)
		{
			// Errors are logged and not rethrown; the caller only sees the returned flag.
			Log.e("PPPSync", "getNextRecord()", e);
		}
		
		return bResult;
	}

	// Get the next delete record
	public boolean getNextDelete(int iRecordType, ArrayList<FieldInfo> listFields)
	{
		boolean bResult = false;
		Cursor cursor = null; // Cursor with deleted records
		boolean bFirst = false;
		
		// Get the current cursor
		switch(iRecordType)
		{
			case 'A': // contacts
				cursor = m_cursorDeletedRecordsA;
				break;
				
			case 'D': // calendar
				cursor = m_cursorDeletedRecordsD;
				break;
				
			case 'T': // todos
				cursor = m_cursorDeletedRecordsT;
				break;
				
			case 'M': // memos
				cursor = m_cursorDeletedRecordsM;
				break;
					
    		case 'H':
    			cursor = m_cursorDeletedRecordsH;
    			break;
    			
		}
		
		if(cursor==null)
		{
	   		// Get the records
			switch(iRecordType)
			{
				case 'A': // contacts
					m_cursorDeletedRecordsA = App.DB.getDeleted(1, m_lLastSyncTime, true);
					cursor = m_cursorDeletedRecordsA;
					break;
					
				case 'D': // calendar
					m_cursorDeletedRecordsD = App.DB.getDeleted(2, m_lLastSyncTime, true);
					cursor = m_cursorDeletedRecordsD;
					break;
					
				case 'T': // todos
					m_cursorDeletedRecordsT = App.DB.getDeleted(3, m_lLastSyncTime, true);
					cursor = m_cursorDeletedRecordsT;
					break;
					
				case 'M': // memos
					m_cursorDeletedRecordsM = App.DB.getDeleted(4, m_lLastSyncTime, true);
					cursor = m_cursorDeletedRecordsM;
					break;
						
	    		case 'H':
	    			m_cursorDeletedRecordsH = App.DB.getDeleted(7, m_lLastSyncTime, true);
	    			cursor = m_cursorDeletedRecordsH;
	    			break;
	    			
			}
			
			bFirst = true;
		}
		
		if(bFirst==true)
			bResult = cursor.moveToFirst(); // just started
		else
			bResult = cursor.moveToNext();
					
		if(bResult==true)
		{
			// Found a deleted record, so make it and move forward
			listFields.get(0).m_sData = "delete";
			// Column 6 of the deleted-records cursor fills the UID slot, next to the "delete"
			// action.
			listFields.get(1).m_sData = cursor.getString(6);
		}
		else
		{
			// No records found, so close down this cursor and clear the deleted records
			cursor.close();
			
			switch(iRecordType)
			{
				case 'A': // contacts
					m_cursorDeletedRecordsA = null;
					App.DB.clearDeleted(1, true);
					break;
					
				case 'D': // calendar
					m_cursorDeletedRecordsD = null;
					App.DB.clearDeleted(2, true);
					break;
					
				case 'T': // todos
					m_cursorDeletedRecordsT = null;
					App.DB.clearDeleted(3, true);
					break;
					
				case 'M': // memos
					m_cursorDeletedRecordsM = null;
					App.DB.clearDeleted(4, true);
					break;
						
	    		case 'H':
	    			m_cursorDeletedRecordsH = null;
	    			App.DB.clearDeleted(7, true);
	    			break;
			}
		}
		
		return bResult;
	}

	// Get the next contact entry, just the autoid
	public boolean getNextContactId(boolean bFirst, ArrayList<FieldInfo> listFields)
	{
		return getNextContactId(bFirst, listFields, 0, 0);
	}

	// Get the next contact entry, just the autoid
	public boolean getNextContactId(boolean bFirst, ArrayList<FieldInfo> listFields, int iOffset, int iNumRecords)
	{
		boolean bResult = false;
		String sWhere = null;
		String[] sFields = null;
		int             iFieldIndex = 0;
		
		if(bFirst==true)
		{
			// Determine the limit clause if any
			String sLimit = null;
			if(iOffset > 0 || iNumRecords > 0)
				sLimit = iOffset + "," + iNumRecords;
			
			// Build the contacts where clause
			if(DEBUG_SEND_ALL_PACKETS==false && m_lLastSyncTime > 0 && m_bRereadHH==false)
				sWhere = "modifiedHH" + ">?";
			
			// Get the records that have changed since the last sync
			String[] sWhereValues = null;
			if(sWhere!=null)
			{
				sWhereValues = new String[1];
				sWhereValues[0] = Long.toString(m_lLastSyncTime);
			}
			
			sFields = new String[8];
			sFields[0] = "_id";
			sFields[1] = "modifiedHH";
			sFields[2] = "firstName";
			sFields[3] = "lastName";
			sFields[4] = "companyName";
			sFields[5] = "pictureFile";
			sFields[6] = "pictureFileSquare";
			sFields[7] = "multiCategory";
	
			
    		// Sort by the handheld modified date
    		m_cursorRecordsA = App.DB.getContacts(sFields, sWhere, sWhereValues, "modifiedHH", sLimit);
    		
    		bResult = m_cursorRecordsA.moveToFirst();		
		}
		else
			bResult = m_cursorRecordsA.moveToNext(); // Already started
		
		if(bResult==true)
		{
			long lAutoID = m_cursorRecordsA.getLong(0);
			long lModifiedHH = m_cursorRecordsA.getLong(1);
			String sFirstName= m_cursorRecordsA.getString(2);
			String sLastName = m_cursorRecordsA.getString(3);
			String sCompany  = m_cursorRecordsA.getString(4);
			String sPictureFile = m_cursorRecordsA.getString(5);
			String sPictureFileSquare = m_cursorRecordsA.getString(6);
			String sCategory = m_cursorRecordsA.getString(7); 
				
			// Add data for each field in this record
			int iCount = listFields.size();
			for(iFieldIndex=0; iFieldIndex<iCount;iFieldIndex++)
			{
				FieldInfo cField = listFields.get(iFieldIndex);
				// Field type FIELDTYPE_ID carries the autoid and type FIELDTYPE_ACTION carries the action; both are checked
				// before field IDs.
				if(cField.m_iFieldType==FieldInfo.FIELDTYPE_ID)
				{
					// Store the autoid so we can update our sync status array
					// without requiring to reading this contact again just 
					// to get the autoid
					cField.m_sData = Long.toString(lAutoID);
				}
				else if(cField.m_iFieldType==FieldInfo.FIELDTYPE_ACTION)
				{
					cField.m_sData = "update";
				}
				else if(cField.m_lFieldID==17) // date modified
				{
					cField.m_sData = m_dtfmtCL.format(new Date(lModifiedHH));
				}
				else if(cField.m_lFieldID==13) // first name
				{
					cField.m_sData = sFirstName;
				}
				else if(cField.m_lFieldID==15) // last name
				{
					cField.m_sData = sLastName;
				}
				else if(cField.m_lFieldID==77) // company
				{
					cField.m_sData = sCompany;
				}
				else if(cField.m_lFieldID==FIELDID_HASPICTURE) // has picture
				{
					// If the file exists we have a picture
					boolean bFound = false;
					// If we have a small or large picture set the result to 1
	        		if( (sPictureFile!=null && sPictureFile.length()>0) || 
	        			(sPictureFileSquare!=null && sPictureFileSquare.length()>0) )
	        		{
	        			// Figure out the full path to the picture
						sPictureFile = App.getStorageLocationPictures(getContext(), sPictureFile);
						if( (sPictureFile!=null && sPictureFile.length()>0) && (new File(sPictureFile)).exists())
						{
							bFound = true;
						}
						if( (bFound==false && sPictureFileSquare!=null) &&
							(sPictureFileSquare.length()>0) && (new File(sPictureFileSquare)).exists())
						{
							bFound = true;
						}
	        			
	        			if(bFound==true)
	        			{
	        				cField.m_sData = "1";
	        			}
	        			else
	        			{
	        				cField.m_sData = "0";
	        			}
	    			}
	        		else
	        		{
	        			cField.m_sData = "0";
	        		}
				}
				else if(cField.m_lFieldID==127) // categories
				{
					cField.m_sData = normalizeCategoryForWifi(sCategory);
				}
			}
		}
		
		return bResult;
	}

	// Gets the next Contacts record, bFirst means start with first record
	public boolean getNextContact(boolean bFirst, ArrayList<FieldInfo> listFields)
	{
		return getNextContact(bFirst, listFields, 0, 0);
	}

	// Gets the next Contacts record, bFirst means start with first record
	public boolean getNextContact(boolean bFirst, ArrayList<FieldInfo> listFields, int iOffset, int iNumRecords)
	{
		boolean bResult = false;
		String sWhere = null;
		String[] sFields = CL_Tables.ClxContacts.CONTACT_FIELDS_ALL;

		if(bFirst==true)
		{
			// Determine the limit clause if any
			String sLimit = null;
			if(iOffset > 0 || iNumRecords > 0)
				sLimit = iOffset + "," + iNumRecords;
			
			// Build the contacts where clause
			if(DEBUG_SEND_ALL_PACKETS==false && m_lLastSyncTime > 0 && m_bRereadHH==false)
				sWhere = "modifiedHH" + ">?";
			
			// Get the records that have changed since the last sync
			String[] sWhereValues = null;
			if(sWhere!=null)
			{
				sWhereValues = new String[1];
				sWhereValues[0] = Long.toString(m_lLastSyncTime);
			}
			
    		// Sort by the handheld modified date
    		m_cursorRecordsA = App.DB.getContacts(sFields, sWhere, sWhereValues, "modifiedHH", sLimit);
    		
    		bResult = m_cursorRecordsA.moveToFirst();		
		}
		else
			bResult = m_cursorRecordsA.moveToNext(); // Already started
		
		// Progress is reported before already-synced records are skipped, so the position may
		// trail the record that is actually sent.
		if(m_cursorRecordsA!=null)
			updateDisplay(STAGE_SEND_CONTACTS, /*Position*/m_cursorRecordsA.getPosition(), m_cursorRecordsA.getCount());
		
		// Skip entries that are already synced
		while(bResult==true)
		{
			// Read the next auto id from the cursor
			long lAutoID = m_cursorRecordsA.getLong(0);
			
			// Now see if we've already synced it
			if(m_mapSyncedAutoidA.containsKey(lAutoID)==false)
				break;
			
			// Move to the next record, if any
			bResult = m_cursorRecordsA.moveToNext();
		}
		
		if(bResult==true)
			return getContact(m_cursorRecordsA, listFields);
		
		return bResult;
	}

	// Finds the entry, and sets up listFields 
	public boolean getContact(long lAutoID, ArrayList<FieldInfo> listFields)
	{
		boolean bResult = false;
		// This overload owns the cursor it opens and always closes it, whether or not the record
		// was found.
		Cursor cursor = App.DB.getContact(lAutoID);

		if(cursor!=null)
			bResult = cursor.moveToFirst(); // Attempt to load the first record of the cursor
		if(bResult==true)
			bResult = getContact(cursor, listFields);

		if(cursor!=null)
			cursor.close();

		return bResult;
	}	

	public boolean getContact(Cursor   contactsCursor,
			                  ArrayList<FieldInfo> arrFields)
	{
		long      lContactID = 0;
		Integer   index = null;
        Hashtable<Integer,Integer> arrUrlLabelIndexes = new Hashtable<Integer, Integer>();
        Hashtable<Integer,Integer> arrAddressLabelIndexes = new Hashtable<Integer, Integer>();
        Hashtable<Integer,ArrayList<String>> arrPhoneNumbersByType = new Hashtable<Integer, ArrayList<String>>();
        String[] arrListPhones = new String[7];
        String[] arrListPhoneTypes = new String[7];
		String    sPhone = null;
		String    sPIM = "";
		boolean   bDelete = false;
		String[]  sArray = null;
		int       n = 0;
		int       nCount = 0;
		
		FieldInfo field = null;
		
		try
		{
			lContactID = contactsCursor.getLong(0);
			// Column 129 holds this contact's PPP ID. When it is empty a new one is made here, and
			// bDelete marks that it must be sent as "add" and written back to the database after
			// the fields are filled.
			sPIM = contactsCursor.getString(129); // PPPSync ID col. Check for a PPP ID and if it is not there generate one
			if ( sPIM == null || sPIM.length() == 0 )
			{
				bDelete = true;
				sPIM = Helper.generatePPPID();
			}
			
			String sContactName = contactsCursor.getString(102);
			String sCategories = contactsCursor.getString(127);
			String sImageFolder = contactsCursor.getString(103);
			String sImageFilename = contactsCursor.getString(126);
			
			// Assumes that there are no two entries of the same type. If there are,
			// then only the first one will be sent
	        for (n = 1; n <= 3; n++)
	        {
	        	int col = CL_Tables.ClxContacts.getURLLabelCol(n);
	            int label = contactsCursor.getInt(col);
	            if (!arrUrlLabelIndexes.containsKey(label))
	            	arrUrlLabelIndexes.put(label, n);
	        }
			
	        for (n = 1; n <= 3; n++)
	        {
	        	int col = CL_Tables.ClxContacts.getAddressLabelCol(n);
	            int label = contactsCursor.getInt(col);
	            if (!arrAddressLabelIndexes.containsKey(label))
	            	arrAddressLabelIndexes.put(label, n);
	        }
	        
	        int nPhonesListed = 0;
	        for (n = 1; n <= 10; n++)
	        {
                int      col = CL_Tables.ClxContacts.getPhoneLabelCol(n);		        	
                int      label = contactsCursor.getInt(col);
                col = CL_Tables.ClxContacts.getPhoneValueCol(n);		        	
                String   sValue = contactsCursor.getString(col);
                
                // All ten slots are grouped by label, even empty ones, so m_iFlag2 picks the nth
                // slot with that label in slot order. For example, if slots 2 and 5 both have
                // label 3 and m_iFlag2 is 2, slot 5's value is used, and it may be null.
                ArrayList<String> arrVal = arrPhoneNumbersByType.get(label);
				if (arrVal == null)
				{
					arrVal = new ArrayList<String>();
					arrPhoneNumbersByType.put(label, arrVal);
				}
				arrVal.add(sValue);
                
				// Save the first 7 phone numbers to send in the indexed array of phone numbers
	        	if (nPhonesListed < 7 && sValue != null && !sValue.equals(""))
	    		{
	    			arrListPhones[nPhonesListed] = sValue;
	    			if (label == 3)
	    				arrListPhoneTypes[nPhonesListed] = "Work";
	    			else if (label == 1)
	    				arrListPhoneTypes[nPhonesListed] = "Home";
	    			else if (label == 5)
	    				arrListPhoneTypes[nPhonesListed] = "Fax";
	    			else if (label == 12)
	    				arrListPhoneTypes[nPhonesListed] = "Main";
	    			else if (label == 6)
	    				arrListPhoneTypes[nPhonesListed] = "Pager";
	    			else if (label == 2)
	    				arrListPhoneTypes[nPhonesListed] = "Mobile";
	    			else if (label == 4)
	    				arrListPhoneTypes[nPhonesListed] = "Fax";
	    			else if (label == 13)
	    				arrListPhoneTypes[nPhonesListed] = "Fax";
	    			else
	    				arrListPhoneTypes[nPhonesListed] = "Other";
	    			nPhonesListed++;
	    		}
	        }
         	
			for (n = 1; n <= 3; n++)
			{
				int col = CL_Tables.ClxContacts.getEmailValueCol(n);		        	
				String sEmail = contactsCursor.getString(col);
	        	if (nPhonesListed < 7 && sEmail != null && !sEmail.equals(""))
	    		{
	    			arrListPhones[nPhonesListed] = sEmail;
	    			arrListPhoneTypes[nPhonesListed] = "E-Mail";
	    			nPhonesListed++;
	    		}
	        }
			             		
        	Record.Contact[] arrLinkingInfo = Record.getLinkingInfo(
        			contactsCursor.getString(135), 
        			contactsCursor.getString(134));
			
			String sLinks = null;
			String sLinkPhones = null;
			String sLinkEmails = null;
        	
        	// The three strings stay in step, so the nth tab-separated entry of each belongs to
        	// the same linked contact. They stay null when there is no linking info.
        	if ( arrLinkingInfo != null && arrLinkingInfo.length > 0 )
        	{
        		nCount = arrLinkingInfo.length;
        		sLinks = "";
        		sLinkPhones = "";
        		sLinkEmails = "";
        		
        		for (n = 0; n < nCount; n++)
        		{
        			if ( n > 0 )
        			{
        				sLinks += "\t";
        				sLinkPhones += "\t";
        				sLinkEmails += "\t";
        			}
        			
        			sLinks += arrLinkingInfo[n].sName;
        			sLinkPhones += arrLinkingInfo[n].sPhone;
        			sLinkEmails += arrLinkingInfo[n].sEmail;
        		}
        	}
        	
    		nCount = arrFields.size();
    		// Only the first branch that matches runs. The field ID checks placed before a type
    		// check win over it, so moving branches changes which value a field gets.
    		for (n = 0; n < nCount; n++)
    		{
    			field = arrFields.get(n);
    			if ( field != null && field.m_iFieldType == FieldInfo.FIELDTYPE_ID )
    			{
   					if ( field.m_iFlag == 1 )
   						field.m_sData = Long.toString(lContactID);
   					else
   						field.m_sData = sPIM;
    			}
    			else if ( field != null && field.m_iFieldType == FieldInfo.FIELDTYPE_ACTION )
    			{
    				if ( bDelete )
    					field.m_sData = "add";
    				else
    					field.m_sData = "update";
    			}
    			else if ( field.m_lFieldID == 105 || field.m_lFieldID == 106 )
    			{
    				// Birthday and anniversary
    				String sData = contactsCursor.getString((int)field.m_lFieldID);
    				if ( sData != null && sData.length() > 0 )
    				{
   						field.m_sData = Helper.ConvertDate(CL_Tables.ClxContacts.convertBirthdayAnniversary(sData), Helper.FORMAT_CPSFORMAT_DATE, false);
    				}
    			}
    			else if ( field != null && field.m_iFieldType == FieldInfo.FIELDTYPE_URL )
    			{
    				index = arrUrlLabelIndexes.get(field.m_iFlag);
    				if ( index != null && index >= 0 )
    				{
    					field.m_sData = contactsCursor.getString(CL_Tables.ClxContacts.getURLURLCol(index));
    				}
    			}
    			else if ( field != null && field.m_iFieldType == FieldInfo.FIELDTYPE_PHONE )
    			{
    				ArrayList<String> arrVal = arrPhoneNumbersByType.get(field.m_iFlag);
    				if (arrVal != null)
    				{
    					if (field.m_iFlag2 <= 1)
    					{
    						field.m_sData = arrVal.get(0);
    					}
    					else if (arrVal.size() > field.m_iFlag2 - 1)
    					{
    						field.m_sData = arrVal.get(field.m_iFlag2 - 1);
    					}
    				}
    			}
    			else if ( field.m_lFieldID >= FIELDID_PALMPHONE1 && field.m_lFieldID <= FIELDID_PALMPHONE7 )
    			{
    				// IDs FIELDID_PALMPHONE1 to FIELDID_PALMPHONE7 map to list positions 0 to 6. For example, FIELDID_PALMPHONE3 gives
    				// the third listed phone or email. A position that was never filled leaves
    				// m_sData unchanged.
    				sPhone = arrListPhones[(int)(field.m_lFieldID - FIELDID_PALMPHONE1)];
    				if ( sPhone != null )
					{
    					field.m_sData = sPhone;
					}
    			}
    			else if ( field.m_lFieldID >= FIELDID_PALMLABEL1 && field.m_lFieldID <= FIELDID_PALMLABEL7 )
    			{
    				// These IDs give the type of the same position, 28 above the matching value
    				// ID.
    				sPhone = arrListPhoneTypes[(int)(field.m_lFieldID - FIELDID_PALMLABEL1)];
    				if ( sPhone != null )
					{
    					field.m_sData = sPhone;
					}
    			}
    			else if ( field.m_lFieldID == FIELDID_USEPALMLABELS )
    			{
    				field.m_sData = "1";
    			}
    			else if ( field != null && field.m_iFieldType == FieldInfo.FIELDTYPE_ADDRESS )
    			{
    		        index = arrAddressLabelIndexes.get(field.m_iFlag);
    		        if ( index != null && index >= 0 )
    		        {
    		        	if ( field.m_lFieldID == 53 )
    		        	{
    		        		field.m_sData = contactsCursor.getString(CL_Tables.ClxContacts.getAddressCityCol(index));
    		        	}
    		        	else if ( field.m_lFieldID == 56 )
    		        	{
    		        		field.m_sData = contactsCursor.getString(CL_Tables.ClxContacts.getAddressCountryCol(index));
    		        	}
    		        	else if ( field.m_lFieldID == 62 )
    		        	{
    		        		field.m_sData = contactsCursor.getString(CL_Tables.ClxContacts.getAddressFreeformAddressCol(index));
    		        	}
    		        	else if ( field.m_lFieldID == 68 )
    		        	{
    		        		field.m_sData = contactsCursor.getString(CL_Tables.ClxContacts.getAddressStateCol(index));
    		        	}
    		        	else if ( field.m_lFieldID == 71 )
    		        	{
    		        		String sStreet = contactsCursor.getString(CL_Tables.ClxContacts.getAddressStreetAddressCol(index));
    		        		if ( sStreet != null )
    		        			sArray = sStreet.split("\n");
    		        		
    		        		if ( field.m_iFlag2 <= 1 && sArray != null && sArray.length >= 1 )
    		        		{
    		        			field.m_sData = sArray[0];
    		        		}
    		        		else if ( sArray != null && sArray.length > field.m_iFlag2-1 )
    		        		{
    		        			field.m_sData = sArray[field.m_iFlag2-1];
    		        		}
    		        	}
    		        	else if ( field.m_lFieldID == 74 )
    		        	{
    		        		field.m_sData = contactsCursor.getString(CL_Tables.ClxContacts.getAddressZipCodeCol(index));
    		        	}
    		        }
    			}
    			else if ( field.m_lFieldID == 127 )
    			{
    				field.m_sData = normalizeCategoryForWifi(sCategories);
    			}
    			else if ( field.m_lFieldID == FIELDID_CATEGORYCOLOR )
    			{
    				field.m_sData = getCategoryColor(sCategories);
    			}
    			else if ( field.m_lFieldID == FIELDID_COLORINDEX )
    			{
    				field.m_sData = getCategoryIndex(sCategories);
    			}
    			else if ( field.m_lFieldID >= FIELDID_USERLABEL1 && field.m_lFieldID <= FIELDID_USERLABEL9 )
    			{
    				// FIELDID_USERLABEL1 falls through the switch and keeps index 0, so FIELDID_USERLABEL1 to FIELDID_USERLABEL9 cover
    				// all nine user labels.
    				int nIndex = 0;
    				switch ( (int)field.m_lFieldID )
    				{
        				case FIELDID_USERLABEL2: nIndex = 1; break;
        				case FIELDID_USERLABEL3: nIndex = 2; break;
        				case FIELDID_USERLABEL4: nIndex = 3; break;
        				case FIELDID_USERLABEL5: nIndex = 4; break;
        				case FIELDID_USERLABEL6: nIndex = 5; break;
        				case FIELDID_USERLABEL7: nIndex = 6; break;
        				case FIELDID_USERLABEL8: nIndex = 7; break;
        				case FIELDID_USERLABEL9: nIndex = 8; break;
    				}
    				
    				field.m_sData = m_sUserLabels[nIndex];
    			}
    			else if ( field.m_lFieldID == FIELDID_LINKING_CONTACTS )
    			{
    				field.m_sData = sLinks;
    			}
    			else if ( field.m_lFieldID == FIELDID_LINKING_PHONES )
    			{
    				field.m_sData = sLinkPhones;
    			}
    			else if ( field.m_lFieldID == FIELDID_LINKING_EMAILS )
    			{
    				field.m_sData = sLinkEmails;
    			}
    			else if ( field.m_lFieldID == FIELDID_HASPICTURE )
    			{
					boolean bLoadPicture = false;
					// The resolved folder is checked first and the filename second. Either one
					// existing sends "1", and anything else sends "0".
					if ( sImageFolder != null && sImageFolder.length() > 0 ||
						 sImageFilename != null && sImageFilename.length() > 0)
    				{
    					sImageFolder = App.getStorageLocationPictures(getContext(), sImageFolder);
    					
    					if ( sImageFolder != null && sImageFolder.length() > 0 )
    					{
    						File file = new File(sImageFolder);
    						bLoadPicture = file.exists();
    					}
    					
    					if ( !bLoadPicture && sImageFilename != null && sImageFilename.length() > 0 )
    					{
    						File file = new File(sImageFilename);
    						bLoadPicture = file.exists();
    					} 

    					if ( bLoadPicture == true )
							field.m_sData = "1";
    				}
    				
    				if ( bLoadPicture != true )
    				{
						field.m_sData = "0";
    				}
    			}
    			else if ( field.m_lFieldID == 86 || field.m_lFieldID == 87 || field.m_lFieldID == 88 )
    			{
    				int iType = contactsCursor.getInt((int)field.m_lFieldID);
    				// Other IM type codes leave m_sData as it was.
    				switch ( iType )
    				{
    					case 0:
    						field.m_sData = "AIM";
    						break;
    					case 1:
    						field.m_sData = "MSN";
    						break;
    					case 2:
    						field.m_sData = "Yahoo";
    						break;
    					case 6:
    						field.m_sData = "AOL ICQ";
    						break;
    					case -1:
    						field.m_sData = "IM";
    						break;
    				}
    			}
    			else if ( field.m_lFieldID == FIELDID_ATTACHMENTS )
    			{
    				field.m_sData = getAttachmentsJSON(1, lContactID);
    			}
    			else if ( field != null && field.m_iFieldType == FieldInfo.FIELDTYPE_GENERIC )
    			{
    				// IDs from FIELDID_BASE up are not cursor columns and must not be read from the
    				// cursor.
    				if ( field.m_lFieldID < FIELDID_BASE )
    				{
    					field.m_sData = contactsCursor.getString((int)field.m_lFieldID);
    				}
    			}
    			else if ( field != null && field.m_iFieldType == FieldInfo.FIELDTYPE_CLDATETIME )
    			{
    				// The column holds milliseconds since the epoch.
    				field.m_sData = m_dtfmtCL.format(new Date(contactsCursor.getLong((int)field.m_lFieldID)));
    			}
    			
    			if ( field.m_sData != null )
    				field.m_sData = field.m_sData.trim();
    		}
			
			// The PPP ID is written back only after all fields are filled, so the next sync sends
			// "update" for this contact.
			if ( bDelete == true )
			{
				ContentValues cv = new ContentValues();
				cv.put("wirelessID", sPIM);
				App.DB.updateContact(lContactID, cv);
			}
			
			Log.d("PPPSync", "getNextContact() returning " + sContactName);
			return true;
		}
		catch( Exception e )
		{
			Log.e("PPPSync", "getContact()", e);
			// Logs which field was being filled when the exception was thrown, as position n of
			// nCount.
			Log.d("PPPSync", "Field: ID=" + (field != null ? Long.toString(field.m_lFieldID) : "null") + " (" + n + " of " + nCount + ")");
		}

		// The result is true on both the normal path and the exception path.
		return true;
	}

	/**
	 * Limits of 0 and 0 mean no LIMIT clause is used.
	 */
	public boolean getNextEvent(boolean bFirstRecord,
			                    ArrayList<FieldInfo> arrFields) {
		return getNextEvent(bFirstRecord, arrFields, 0, 0);
	}

	/**
	 * Call with bFirstRecord true before any call with false, because m_cursorRecordsD is only
	 * created there. m_mapSyncedAutoidD must be set before the first call. The cursor stays open
	 * across calls.
	 */
	public boolean getNextEvent(boolean bFirstRecord,
			                    ArrayList<FieldInfo> arrFields,
								int nLimitStart,
								int nLimitNumber)
	{
	    boolean bReturn = false;
	    
		if(bFirstRecord)
		{
			String sWhere = null;
			String[] arrWhere = null;
			String sLimit = null;
			
			// Normally only events changed on the device after the last sync are read. Setting
			// DEBUG_SEND_ALL_PACKETS or m_bRereadHH, or having no previous sync time, reads every
			// event.
			if (!DEBUG_SEND_ALL_PACKETS && m_lLastSyncTime > 0 && m_bRereadHH == false)
			{
				sWhere = "modifiedHH>?";
				arrWhere = new String[] {Long.toString(m_lLastSyncTime)};
			}
			
			// The limit is "start,count". For example, start 0 and count 50 give "0,50".
			if (nLimitStart > 0 || nLimitNumber > 0)
				sLimit = Integer.toString(nLimitStart) + "," + Integer.toString(nLimitNumber);
			
			m_cursorRecordsD = App.DB.getEvents(CL_Tables.Events.EVENTS_FIELDS_ALL, sWhere, arrWhere, "modifiedHH", sLimit);
			bReturn = m_cursorRecordsD.moveToFirst();
		} 
		else
		{
			bReturn = m_cursorRecordsD.moveToNext();
		}
		
		if (m_cursorRecordsD != null)
		{
			// Progress is reported before already-synced events are skipped, so the position shown
			// can be behind the record that is returned.
			updateDisplay(STAGE_SEND_EVENTS, m_cursorRecordsD.getPosition(), m_cursorRecordsD.getCount());
		}
		
		// Skip events that were already synced
		while (bReturn == true )
		{
			long lAutoID = 0;
			lAutoID = m_cursorRecordsD.getLong(0);
			// Column 0 is the auto ID. Events already sent in this sync are skipped until a new
			// one is found or the cursor runs out.
			if (m_mapSyncedAutoidD.containsKey(lAutoID))
			{
	    		bReturn = m_cursorRecordsD.moveToNext();
	    		continue;
			}
			
			break;
		}
		
		if (bReturn == true)
		{
			bReturn = getEvent(m_cursorRecordsD, arrFields);
		}
		
		return bReturn;
	}

	/**
	 * This uses its own cursor for a single event and closes it. The shared cursor used by
	 * getNextEvent is not touched.
	 */
	public boolean getEvent(long lAutoID,
					        ArrayList<FieldInfo> arrFields)
	{
		boolean bReturn = false;
		
		Cursor cursorRecord = App.DB.getEvent(lAutoID);
		if (cursorRecord != null)
			bReturn = cursorRecord.moveToFirst();
		
		if (bReturn)
			bReturn = getEvent(cursorRecord, arrFields); 
		
		if ( cursorRecord != null )
			cursorRecord.close();
		
		return bReturn;
	}

    /**
     * Fills each FieldInfo from one event row, using the field ID as the cursor column index. The
     * method always returns true, even after an exception; fields not reached keep their earlier
     * m_sData.
     */
    public boolean getEvent(Cursor cursor, ArrayList<FieldInfo> al)
    {
        // Information from repeating event
        RepeatInfo ri = null;
        RecurringHelper rh = new RecurringHelper();
        Calendar calTmp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long lDateUTC;

        String sWirelessID = null;
        String sSubject = null;
        String sCategory = null;
        long lId = 0;
        boolean bNewRecord = false;
        String sRepeatRecurringEndDate = null;
        String sRepeatExceptions = null;
        
        try
        {
            Log.setLogStage(1);
            lId = cursor.getLong(0);
            sWirelessID = cursor.getString(30);
            if ((sWirelessID == null) || (sWirelessID.length() == 0))
            {
                sWirelessID = Helper.generatePPPID();
                bNewRecord = true; // It was only new if we had to create a new ID 
            }
            Log.setLogStage(2);

            sSubject = cursor.getString(1);
            sCategory = cursor.getString(21);

            Log.setLogStage(3);
            Record.Contact[] acontactLinks = Record.getLinkingInfo(cursor.getString(23), cursor.getString(22));
            String sContactNames = null; 
            String sContactPhones = null;
            String sContactEmails = null;
            if (acontactLinks != null)
            {
                if (acontactLinks.length > 0)
                {
                    // The lists start empty so that the first entry gets no leading tab. Two
                    // contacts A and B give "A\tB". With no links, all three lists stay null.
                    sContactNames = ""; 
                    sContactPhones = "";
                    sContactEmails = "";
    
                    for (int i=0; i < acontactLinks.length; i++)
                    {
                        if (i > 0)
                        {
                            sContactNames += "\t";
                            sContactPhones += "\t";
                            sContactEmails += "\t";
                        }
                        
                        sContactNames += acontactLinks[i].sName;
                        sContactPhones += acontactLinks[i].sPhone;
                        sContactEmails += acontactLinks[i].sEmail;
                    }
                }
            }
            
            Log.setLogStage(4);
            long lActionFlags = cursor.getLong(6);
            long lAllDay = cursor.getLong(5);
            boolean bAllDay = false;
            if (lAllDay == 1)
                bAllDay = true;
            
            String sRRule = null;
            
            Log.setLogStage(5);
            sRRule = cursor.getString(11);

            if ((sRRule != null) && (sRRule.length() > 0))
            {
                lDateUTC = cursor.getLong(3);
                sRepeatRecurringEndDate = cursor.getString(12);
                sRepeatExceptions = cursor.getString(13);
                
                ri = new RepeatInfo();
                ri.parseRRule(sRRule, lDateUTC, sRepeatRecurringEndDate, sRepeatExceptions, bAllDay);
                
                // A repeat type of REPEATTYPE_NONE means the rrule gave no repetition. With ri null, the repeat
                // fields below are left unassigned.
                if (ri.m_iRepeat == RepeatInfo.REPEATTYPE_NONE)
                    ri = null;
            }
            else
            {
                // Without an rrule, a parent ID marks this event as an exception
                // of a repeating event.
                sRRule = cursor.getString(28);
                
                if ((sRRule != null) && (sRRule.length() > 0))
                {
                    ri = new RepeatInfo();
                    
                    // The parent ID is sent in place of the repeat information
                    ri.m_sParentId = sRRule;
                }
            }
            
            Log.setLogStage(6);
            int iFields = al.size();
            for(int iField=0; iField < iFields; iField++)
            {
                FieldInfo fi = al.get(iField);

                // Field types FIELDTYPE_ID and FIELDTYPE_ACTION are checked before any field ID, so ID and action fields
                // never read a cursor column. Specific IDs are checked before the generic type
                // FIELDTYPE_GENERIC/FIELDTYPE_DATE/FIELDTYPE_TIME cases, so keep this order.
                if (fi.m_iFieldType == FieldInfo.FIELDTYPE_ID)
                {
                    // Flag 1 sends the local autoid. Any other flag sends the wireless ID.
                    if (fi.m_iFlag == 1)
                        fi.m_sData = Long.toString(lId);
                    else
                        fi.m_sData = sWirelessID;
                }
                else if(fi.m_iFieldType == FieldInfo.FIELDTYPE_ACTION)
                {
                    if (bNewRecord)
                        fi.m_sData = "add";
                    else
                        fi.m_sData = "update";
                }
                else if (fi.m_lFieldID == FIELDID_HASALARM)
                {
                    // Negative action flags are sent as "0", and all other values as "1".
                    if(lActionFlags < 0)
                        fi.m_sData = "0";
                    else
                        fi.m_sData = "1";
                }
                else if(fi.m_lFieldID == 5)
                {
                    // Only a stored value of exactly 1 counts as all-day.
                    if(cursor.getLong((int)fi.m_lFieldID) == 1)
                        fi.m_sData = "1";
                    else
                        fi.m_sData = "0";
                }
                else if(fi.m_lFieldID == 11)
                {
                    if(ri != null)
                    {
                        switch(fi.m_iFlag)
                        {
                            case 1: fi.m_sData = Integer.toString(ri.m_iRepeat); break;
                            case 2: fi.m_sData = Integer.toString(ri.m_iInterval); break;
                            case 3: fi.m_sData = Integer.toString(ri.m_iDayMask); break;
                            case 4: fi.m_sData = Integer.toString(ri.m_iDayOfMonth); break;
                            case 5: fi.m_sData = Integer.toString(ri.m_iDayOccur); break;
                            case 6: fi.m_sData = Integer.toString(ri.m_iDayType); break;
                            case 7: fi.m_sData = Integer.toString(ri.m_iMonth + 1); break; // m_iMonth is 0 based, device wants 1 based
                            case 8: fi.m_sData = Integer.toString(ri.m_iReptEndOpt); break;
                            case 9: fi.m_sData = Integer.toString(ri.m_iOccurs); break;
                            case 10: fi.m_sData = ri.m_sRepeatEnd; break;
                            case 11: fi.m_sData = ri.m_sRepeatExceptions; break;
                            case 12: fi.m_sData = ri.m_sOrigDate; break;
                            case 13: fi.m_sData = ri.m_sParentId; break;
                            case 14: fi.m_sData = Integer.toString(ri.m_iReptDayOpt); break;
                        }
                    }
                }
                else if(fi.m_lFieldID == FIELDID_LINKING_CONTACTS)
                    fi.m_sData = sContactNames;
                else if(fi.m_lFieldID == FIELDID_LINKING_PHONES)
                    fi.m_sData = sContactPhones;
                else if(fi.m_lFieldID == FIELDID_LINKING_EMAILS)
                    fi.m_sData = sContactEmails;
                else if(fi.m_lFieldID == 21)
                    fi.m_sData = normalizeCategoryForWifi(sCategory);
                else if(fi.m_lFieldID == FIELDID_CATEGORYCOLOR)
                    fi.m_sData = getCategoryColor(sCategory);
                else if(fi.m_lFieldID == FIELDID_COLORINDEX)
                    fi.m_sData = getCategoryIndex(sCategory);
                else if (fi.m_lFieldID == 13)
                {
                    // The same RecurringHelper is reused for every field of this event.
                    rh.parseRDate(cursor.getString((int)fi.m_lFieldID));
                    fi.m_sData = rh.toRDate(true);
                }
                else if (fi.m_lFieldID == 35)
                    fi.m_sData = cursor.getString((int)fi.m_lFieldID);
                else if (fi.m_lFieldID == FIELDID_ATTACHMENTS)
                    fi.m_sData = getAttachmentsJSON(2, lId);
                else if (fi.m_iFieldType == FieldInfo.FIELDTYPE_GENERIC)
                {
                    // IDs of FIELDID_BASE and above are computed values, not cursor columns, so FIELDTYPE_GENERIC
                    // fields in that range get no data here.
                    if (fi.m_lFieldID < FIELDID_BASE)
                        fi.m_sData = cursor.getString((int)fi.m_lFieldID);
                }
                else if (fi.m_iFieldType == FieldInfo.FIELDTYPE_DATE)
                {
                    lDateUTC = cursor.getLong((int)fi.m_lFieldID);
                    fi.m_sData = Helper.ConvertDate(new Date(lDateUTC), Helper.FORMAT_CPSFORMAT_DATE, true);
                }
                else if (fi.m_iFieldType == FieldInfo.FIELDTYPE_TIME)
                {
                    lDateUTC = cursor.getLong((int)fi.m_lFieldID);
                    // For all-day events, only the start, end and date fields at columns 3, 4, 20
                    // and 29 are adjusted. Only an hour of exactly 12 is cleared, and minutes are
                    // kept, so 12:30 becomes 00:30.
                    if (bAllDay && 
                       ((fi.m_lFieldID == 3) || (fi.m_lFieldID == 4) || (fi.m_lFieldID == 20) || (fi.m_lFieldID == 29)))
                    {
                        // Make sure the date is really UTC first
                        lDateUTC = Utility.verifyUntimedDateInUTC(lDateUTC);

                        // An untimed date that lands on noon is moved back to midnight
                        calTmp.setTimeInMillis(lDateUTC);
                        if (calTmp.get(Calendar.HOUR_OF_DAY) == 12)
                            calTmp.set(Calendar.HOUR_OF_DAY, 0);
                        
                        // convert back to lDateUTC
                        lDateUTC = calTmp.getTimeInMillis();
                    }
                    
                    fi.m_sData = Helper.ConvertDate(new Date(lDateUTC), Helper.FORMAT_CPSFORMAT_TIME, true);
                }
                else if (fi.m_iFieldType == FieldInfo.FIELDTYPE_CLDATETIME)
                    fi.m_sData = m_dtfmtCL.format(new Date(cursor.getLong((int)fi.m_lFieldID)));
                else if (fi.m_iFieldType == FieldInfo.FIELDTYPE_INTEGER)
                    fi.m_sData = Long.toString(cursor.getLong((int)fi.m_lFieldID));
                else if (fi.m_iFieldType == FieldInfo.FIELDTYPE_BOOLEAN)
                    fi.m_sData = Long.toString(cursor.getLong((int)fi.m_lFieldID));
            }
            
            Log.setLogStage(7);
            
            // Store the newly generated wireless ID
            if (bNewRecord)
            {
                ContentValues cvSettings = new ContentValues();
                cvSettings.put("wirelessID", sWirelessID);
                App.DB.updateEvent(lId, cvSettings);
            }
            
            Log.setLogStage(8);
            Log.d("PPPSync", "getNextEvent() returning " + sSubject);
        }
        catch (Exception e)
        {
            Log.e("PPPSync", "getNextEvent() failed", e);
            
            Log.d("PPPSync", "Autoid: " + lId + ", WirelessID: " + sWirelessID);
        }
        
        // This also runs after a caught exception, so the stage never stays set.
        Log.setLogStage(0); // Reset the log stage
        
        return true;
    }

    /**
     * With index and total both 0, no row limit is applied.
     */
    public boolean getNextEventId(boolean bFirst, ArrayList<FieldInfo> al)
    {
        return getNextEventId(bFirst, al, 0, 0);
    }

    /**
     * Returns one event summary per call, and false once the cursor is exhausted. The cursor stays
     * open in m_cursorRecordsD between calls.
     */
    public boolean getNextEventId(boolean bFirst, ArrayList<FieldInfo> al, int iIndex, int iTotal)
    {
        String sSubject = null;
        long lId = 0;
        long lModifiedUTC = 0;
        
        long lDateUTC = 0;
        Calendar calTmp = Calendar.getInstance(TimeZone.getTimeZone("UTC")); // So no timezone
        
        if (bFirst)
        {
            String sLimit = null;
            String sAndSqlWhere = null;
            String[] sAndSqlWhereArgs = null;
            
            // Incremental sync sends only rows changed after the last sync. A zero last-sync time
            // or a reread request sends every row.
            if (!DEBUG_SEND_ALL_PACKETS && (m_lLastSyncTime > 0) && !m_bRereadHH)
                sAndSqlWhere = "modifiedHH>?";
                
            if (sAndSqlWhere != null) // any where clause, then there will be arguements 
            {
                sAndSqlWhereArgs = new String[1];
                sAndSqlWhereArgs[0] = Long.toString(m_lLastSyncTime);
            }
            
            // The limit is an "offset,count" pair. With iIndex 20 and iTotal 10, the query skips
            // 20 rows and returns 10. When both are 0, no limit is applied.
            if ((iIndex > 0) || (iTotal > 0))
                sLimit = iIndex + "," + iTotal;
            
            // This column order must match the sequential reads starting at
            // m_cursorRecordsD.getLong.
            String[] sColumns = new String[]{"_id", "modifiedHH", "subject", "startTimestampUTC", "allDay", "rrule", "multiCategory"};
            m_cursorRecordsD = App.DB.getEvents(sColumns, sAndSqlWhere, sAndSqlWhereArgs, "modifiedHH", sLimit);
        }
        
        // The first call must pass bFirst true. Otherwise m_cursorRecordsD has not been created by
        // a query yet.
        if (bFirst)
            bFirst = m_cursorRecordsD.moveToFirst();
        else
            bFirst = m_cursorRecordsD.moveToNext();
        if (bFirst)
        {
            int iColumn = 0;
            lId = m_cursorRecordsD.getLong(iColumn++); // _id
            lModifiedUTC = m_cursorRecordsD.getLong(iColumn++); // modifiedHH
            sSubject = m_cursorRecordsD.getString(iColumn++); // subject
            lDateUTC = m_cursorRecordsD.getLong(iColumn++); // startTimestampUTC
            
            long lAllDay = m_cursorRecordsD.getLong(iColumn++); // allDay
            String sRRule = m_cursorRecordsD.getString(iColumn++); // rrule
            String sCategoryName = m_cursorRecordsD.getString(iColumn++); // multiCategory

            // Make sure the date is really UTC first
            lDateUTC = Utility.verifyUntimedDateInUTC(lDateUTC);
            
            // Keep only the date part
            calTmp.setTimeInMillis(lDateUTC);
            // Only the hour is cleared. Minutes and seconds pass through unchanged.
            calTmp.set(Calendar.HOUR_OF_DAY, 0);
            lDateUTC = calTmp.getTimeInMillis();
            
            RepeatInfo ri = null;
            if ((sRRule != null) && (sRRule.length() > 0))
            {
                ri = new RepeatInfo();
                // The end date and exceptions are passed as null, because this summary sends only
                // the repeat type (flag 1) and the repeat end (flag 10).
                ri.parseRRule(sRRule, lDateUTC, null, null, (lAllDay == 1));
                if (ri.m_iRepeat == RepeatInfo.REPEATTYPE_NONE)
                    ri = null;
            }
            int iFields = al.size();
            for(int iField=0; iField < iFields; iField++)
            {
                FieldInfo fi = al.get(iField);

                if (fi.m_iFieldType == FieldInfo.FIELDTYPE_ID)
                    fi.m_sData = Long.toString(lId);
                else if(fi.m_iFieldType == FieldInfo.FIELDTYPE_ACTION)
                    fi.m_sData = "update";
                else if (fi.m_lFieldID == 8)
                    fi.m_sData = m_dtfmtCL.format(new Date(lModifiedUTC));
                else if (fi.m_lFieldID == 1)
                    fi.m_sData = sSubject;
                else if ((fi.m_lFieldID == 3) && (fi.m_iFieldType == FieldInfo.FIELDTYPE_DATE))
                    fi.m_sData = Helper.ConvertDate(new Date(lDateUTC), Helper.FORMAT_CPSFORMAT_DATE, true);
                else if ((fi.m_lFieldID == 3) && (fi.m_iFieldType == FieldInfo.FIELDTYPE_TIME))
                    fi.m_sData = Helper.ConvertDate(new Date(lDateUTC), Helper.FORMAT_CPSFORMAT_TIME, true);
                else if (fi.m_lFieldID == 5)
                {
                    if (lAllDay == 1)
                        fi.m_sData = "1";
                    else
                        fi.m_sData = "0";
                }
                else if (fi.m_lFieldID == 11)
                {
                    if (ri != null)
                    {
                        switch(fi.m_iFlag)
                        {
                            case 1:
                                fi.m_sData = Integer.toString(ri.m_iRepeat);
                                break;
                            case 10:
                                fi.m_sData = ri.m_sRepeatEnd;
                                break;
                        }
                    }
                }
                else if (fi.m_lFieldID == 21)
                    fi.m_sData = normalizeCategoryForWifi(sCategoryName);
            }
        }

        return bFirst;
    }

    public boolean getNextToDo(boolean bFirst, ArrayList<FieldInfo> al)
    {
        return getNextToDo(bFirst, al, 0, 0);
    }

    /**
     * Same paging and incremental rules as getNextEventId. The first call must pass bFirst true so
     * that m_cursorRecordsT is created.
     */
    public boolean getNextToDo(boolean bFirst, ArrayList<FieldInfo> al, int iIndex, int iTotal)
    {
        if (bFirst)
        {
            String sLimit = null;
            String sAndSqlWhere = null;
            String[] sAndSqlWhereArgs = null;
            
            if (!DEBUG_SEND_ALL_PACKETS && (m_lLastSyncTime > 0) && !m_bRereadHH)
                sAndSqlWhere = "modifiedHH>?";
                
            if (sAndSqlWhere != null) // any where clause, then there will be arguements 
            {
                sAndSqlWhereArgs = new String[1];
                sAndSqlWhereArgs[0] = Long.toString(m_lLastSyncTime);
            }
            
            if ((iIndex > 0) || (iTotal > 0))
                sLimit = iIndex + "," + iTotal;

            m_cursorRecordsT = App.DB.getTasks(CL_Tables.Tasks.TASKS_FIELDS_ALL, sAndSqlWhere, sAndSqlWhereArgs, "modifiedHH", sLimit);
        }
        
        if (bFirst)
            bFirst = m_cursorRecordsT.moveToFirst();
        else
            bFirst = m_cursorRecordsT.moveToNext();

        if (m_cursorRecordsT != null)
            updateDisplay(STAGE_SEND_TODOS, m_cursorRecordsT.getPosition(), m_cursorRecordsT.getCount());
        
        // Skip records whose autoid is already in m_mapSyncedAutoidT
        while(bFirst)
        {
            long lId = m_cursorRecordsT.getLong(0);
            if (!m_mapSyncedAutoidT.containsKey(lId))
                break;
            
            bFirst = m_cursorRecordsT.moveToNext();
        }
        
        if (bFirst)
            bFirst = getToDo(m_cursorRecordsT, al);
        
        return bFirst;
    }

    /**
     * Loads a single task by ID. Returns false when no row is found.
     */
    public boolean getToDo(long id, ArrayList<FieldInfo> al)
    {
        boolean bOk = false;
        Cursor cursor = App.DB.getTask(id);
        if (cursor != null)
            bOk = cursor.moveToFirst();

        if (bOk)
            bOk = getToDo(cursor, al);
        
        if (cursor != null)
            cursor.close();
        
        return bOk;
    }

	/**
	 * Fills m_sData for each requested field from one task row. Column 0 is the row id, 17 the
	 * wireless id, 1 the name, 9 the categories, and 15 and 16 the linking info. Always returns
	 * true. It writes a wirelessID back to the task when one is missing.
	 */
	public boolean getToDo(Cursor record, ArrayList<FieldInfo> aFields)
	{
		int                   i = 0;
		FieldInfo             fiCur = null;
		long                  lRow = -1;
		String                sRecordID = null;
		String                sName = null;
		String                sMultiCategory = null;
		Calendar              calDate = Calendar.getInstance();
		Date                  dtData = null;
		long                  lDate = 0;
		boolean               bAdded = false;
		
		// The noon check below reads the hour in UTC, not in the device zone.
		calDate.setTimeZone(TimeZone.getTimeZone("UTC"));

		lRow = record.getLong(0);

		sRecordID = record.getString(17);
		// A null and an empty id both count as new. The record is sent as "add" and the generated
		// id is stored at the end.
		if(sRecordID == null || sRecordID.length() == 0)
		{
			// no wireless id yet, it is stored after the fields are filled
			sRecordID = Helper.generatePPPID();
			bAdded = true;
		}

		sName          = record.getString(1);
		sMultiCategory = record.getString(9);

		long lDueDate = record.getLong(8);
		long lIsTask  = record.getLong(4);
		
		String sXML                 = null;
		String sPhoneXML            = null;
	    String sEmailXML            = null;
	    // Names, phones and emails are joined in the same contact order, so the i-th entry of each
	    // list belongs to the same contact. For example, two contacts give "A,B". With no
	    // contacts, all three strings stay null.
	    Record.Contact[] aContacts = Record.getLinkingInfo(record.getString(16), record.getString(15));
	    if(aContacts != null && aContacts.length > 0)
	    {
	    	int iCount = aContacts.length;
	    	sXML = "";
	    	sPhoneXML = "";
	    	sEmailXML = "";
	    	for(i = 0; i < iCount; i++)
	    	{
	    		if(i>0)
	    		{
	    			sXML += ",";
	    			sPhoneXML += ",";
	    			sEmailXML += ",";
	    		}
	    		sXML += aContacts[i].sName;
	    		sPhoneXML += aContacts[i].sPhone;
	    		sEmailXML += aContacts[i].sEmail;
	    	}
	    }

		// The order of branches matters. Types FIELDTYPE_ID and FIELDTYPE_ACTION are checked first, then the specific field
		// IDs, then the generic per-type conversions. A field ID handled above never reaches the
		// type-based reads below.
		for(i = 0; i < aFields.size(); i++)
		{
			fiCur = aFields.get(i);
			if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_ID)
			{
				// Flag 1 asks for the local row id. Any other flag gets the wireless id.
				if(fiCur.m_iFlag == 1)
					fiCur.m_sData = Long.toString(lRow);
				else
					fiCur.m_sData = sRecordID;
			}
			else if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_ACTION)
			{
				if(bAdded)
					fiCur.m_sData = "add";
				else
					fiCur.m_sData = "update";
			}
			else if(fiCur.m_lFieldID == FIELDID_HASALARM)
			{
				if(lDueDate <= 0)
					fiCur.m_sData = "0";
				else
					fiCur.m_sData = "1";
			}
			else if(fiCur.m_lFieldID == FIELDID_HASDUEDATE)
			{
				if(lIsTask <= 0)
					fiCur.m_sData = "0";
				else
					fiCur.m_sData = "1";
			}
			else if(fiCur.m_lFieldID == FIELDID_MAXPRIORITY) // Priority
			{
				// This sends the highest priority value, not the record's own priority.
				fiCur.m_sData = Integer.toString(CL_Tables.Tasks.getMaxPriority());
			}
			else if(fiCur.m_lFieldID == 8)
			{
				lDate = record.getLong((int)fiCur.m_lFieldID);
				// A date of zero or less leaves m_sData untouched, so the field keeps whatever it
				// held before this call.
				if(lDate > 0)
				{
					if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_TIME)
						fiCur.m_sData = Helper.ConvertDate(new Date(lDate), Helper.FORMAT_CPSFORMAT_TIME, false);
					else if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_DATE)
						fiCur.m_sData = Helper.ConvertDate(new Date(lDate), Helper.FORMAT_CPSFORMAT_DATE, false);
				}
			}
			else if(fiCur.m_lFieldID == 9)
			{
				fiCur.m_sData = normalizeCategoryForWifi(sMultiCategory);
			}
			else if(fiCur.m_lFieldID == FIELDID_CATEGORYCOLOR)
			{
				fiCur.m_sData = getCategoryColor(sMultiCategory);
			}
			else if(fiCur.m_lFieldID == FIELDID_COLORINDEX)
			{
				fiCur.m_sData = getCategoryIndex(sMultiCategory);
			}
			else if(fiCur.m_lFieldID == FIELDID_LINKING_CONTACTS) // linked contact names
				fiCur.m_sData = sXML;
			else if(fiCur.m_lFieldID == FIELDID_LINKING_PHONES)
				fiCur.m_sData = sPhoneXML;
			else if(fiCur.m_lFieldID == FIELDID_LINKING_EMAILS)
				fiCur.m_sData = sEmailXML;
			else if(fiCur.m_lFieldID == 4 || fiCur.m_lFieldID == 13 || fiCur.m_lFieldID == 22)
			{
				// a time of noon is sent as midnight
				calDate.setTimeInMillis(record.getLong((int)fiCur.m_lFieldID));
				// Only the hour is cleared, so 12:30 UTC becomes 00:30 UTC on the same day. Other
				// hours pass unchanged. A field type other than FIELDTYPE_DATE or FIELDTYPE_TIME leaves m_sData as it was.
				if(calDate.get(Calendar.HOUR_OF_DAY) == 12)
					calDate.set(Calendar.HOUR_OF_DAY, 0);

				if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_DATE)
					fiCur.m_sData = Helper.ConvertDate(calDate, Helper.FORMAT_CPSFORMAT_DATE);
				else if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_TIME)
					fiCur.m_sData = Helper.ConvertDate(calDate, Helper.FORMAT_CPSFORMAT_TIME);
			}
			else if(fiCur.m_lFieldID == FIELDID_ATTACHMENTS)
			{
				fiCur.m_sData = getAttachmentsJSON(3, lRow);
			}
			else if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_INTEGER)
			{
				fiCur.m_sData = Integer.toString(record.getInt((int)fiCur.m_lFieldID));
			}
			else if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_GENERIC)
			{
				// IDs below FIELDID_BASE are cursor column indexes. A higher ID with FIELDTYPE_GENERIC that no
				// branch above handled keeps its previous m_sData.
				if(fiCur.m_lFieldID < FIELDID_BASE)
					fiCur.m_sData = record.getString((int)fiCur.m_lFieldID);
			}
			else if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_DATE)
			{
				lDate = record.getLong((int)fiCur.m_lFieldID);
				// There is no zero check here, unlike field 8. A stored 0 is converted like any
				// other value.
				fiCur.m_sData = Helper.ConvertDate(new Date(lDate), Helper.FORMAT_CPSFORMAT_DATE, false);
			}
			else if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_TIME)
			{
				lDate = record.getLong((int)fiCur.m_lFieldID);
				fiCur.m_sData = Helper.ConvertDate(new Date(lDate), Helper.FORMAT_CPSFORMAT_TIME, false);
			}
			else if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_CLDATETIME)
			{
				dtData = new Date(record.getLong((int)fiCur.m_lFieldID));
				fiCur.m_sData = m_dtfmtCL.format(dtData);
			}
		}

		// The write-back happens after the loop, so the id stored is the same one placed in the
		// fields. On the next read the stored id is found and the record is reported as "update".
		if(bAdded)
		{
			// store the newly generated wireless id
			ContentValues cv = new ContentValues();
			cv.put("wirelessID", sRecordID);
	        App.DB.updateTask(lRow, cv);
		} // if this record was added without a recordid

		Log.d("PPPSync", "getNextToDo() returning " + sName);
		return true;
	} // getToDo(Cursor record, ArrayList<FieldInfo> aFields)

	/**
	 * Passing 0 and 0 means no limit clause.
	 */
	public boolean getNextToDoId(boolean bFirst, ArrayList<FieldInfo> aFields)
	{
		return getNextToDoId(bFirst, aFields, 0, 0);
	}

	/**
	 * This is the short task listing: row id, modifiedHH, subject, due date and categories. The
	 * action is always "update" and no wireless id is generated. The first call must pass bFirst
	 * true, because m_cursorRecordsT starts null.
	 */
	public boolean getNextToDoId(boolean bFirst, ArrayList<FieldInfo> aFields, int iLimitOffset, int iLimitCount)
	{
		int             i = 0;
		FieldInfo       fiCur = null;
		long            lRow = -1;
		long            lModifiedHH = 0;
		String          sName = null;
		Calendar        calDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long            lDueDate = 0;
		String          sMultiCategory = null;
		Date            dtData = null;
		String          sWhere = null;
		String []       sWhereArgs = null;
		String          sLimit = null;
		boolean         bRet = false;
		String []       sFields = { "_id", // 0
			"modifiedHH", // 1
			"subject", // 2
			"startTimestamp", // 3
			"multiCategory", // 4
			};
		
		if(bFirst == true)
		{
    		if(DEBUG_SEND_ALL_PACKETS || m_lLastSyncTime <= 0 || m_bRereadHH == true)
    		{
    			// if we have never synced before, get everything
    			sWhere = null;
        		sWhereArgs = null;
    		}
    		else
    		{
    			sWhere = "modifiedHH>?";
        		// The comparison is strictly greater, so a row whose modifiedHH equals the last
        		// sync time is not returned again.
        		sWhereArgs = new String[] { Long.toString(m_lLastSyncTime) };
    		}
    		
    		// This is the SQLite "offset,count" form: offset 50 and count 25 give "50,25", which
    		// covers rows 51 to 75. Offset 50 with count 0 gives "50,0", which returns no rows.
    		if(iLimitOffset > 0 || iLimitCount > 0)
    		{
    			sLimit = iLimitOffset + "," + iLimitCount;
    		}
    		else
    		{
    			sLimit = null;
    		}
			// Rows are ordered by modifiedHH, so older changes come first.
			m_cursorRecordsT = App.DB.getTasks(sFields, sWhere, sWhereArgs, "modifiedHH", sLimit);
    		bRet = m_cursorRecordsT.moveToFirst();
		}
		else
		{
			bRet = m_cursorRecordsT.moveToNext();
		}

		if(bRet == false)
			return false;

		lRow = m_cursorRecordsT.getLong(0);
		lModifiedHH = m_cursorRecordsT.getLong(1);
		sName          = m_cursorRecordsT.getString(2);
		lDueDate       = m_cursorRecordsT.getLong(3);
		sMultiCategory = m_cursorRecordsT.getString(4);
		
		// The due date is reduced to hour 0 in UTC. Minutes and seconds are kept, so 12:15 UTC
		// becomes 00:15 UTC.
		calDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDueDate));
		calDate.set(Calendar.HOUR_OF_DAY, 0);
		lDueDate = calDate.getTimeInMillis();
		
		for(i = 0; i < aFields.size(); i++)
		{
			fiCur = aFields.get(i);
			if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_ID)
				fiCur.m_sData = Long.toString(lRow);
			else if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_ACTION)
				fiCur.m_sData = "update";
			else if(fiCur.m_lFieldID == 18)
			{
				dtData = new Date(lModifiedHH);
				fiCur.m_sData = m_dtfmtCL.format(dtData);
			}
			else if(fiCur.m_lFieldID == 1)
				fiCur.m_sData = sName;
			else if(fiCur.m_lFieldID == 4 && fiCur.m_iFieldType == FieldInfo.FIELDTYPE_DATE)
				fiCur.m_sData = Helper.ConvertDate(new Date(lDueDate), Helper.FORMAT_CPSFORMAT_DATE, true);
			else if(fiCur.m_lFieldID == 4 && fiCur.m_iFieldType == FieldInfo.FIELDTYPE_TIME)
				fiCur.m_sData = Helper.ConvertDate(new Date(lDueDate), Helper.FORMAT_CPSFORMAT_TIME, true);
			else if(fiCur.m_lFieldID == 9)
			{
				fiCur.m_sData = normalizeCategoryForWifi(sMultiCategory);
			}
		}
		
		return true;
	} // getNextToDoId(boolean bFirst, ArrayList<FieldInfo> aFields, int iLimitOffset, int iLimitCount)

	public boolean getNextMemo(boolean bFirst, ArrayList<FieldInfo> aFields)
	{
		return getNextMemo(bFirst, aFields, 0, 0);
	}

	/**
	 * Sends full memo rows, skipping any id already in m_mapSyncedAutoidM. It returns false once
	 * the cursor runs out. The first call must pass bFirst true.
	 */
	public boolean getNextMemo(boolean bFirst, ArrayList<FieldInfo> aFields, int iLimitOffset, int iLimitCount)
	{
		boolean bRet = false;
		String  sWhere = null;
		String []       sWhereArgs = null;
		String          sLimit = null;

		if(bFirst == true)
		{
    		if(DEBUG_SEND_ALL_PACKETS || m_lLastSyncTime <= 0 || m_bRereadHH == true)
    		{
    			// if we have never synced before, get everything
    			sWhere = null;
        		sWhereArgs = null;
    		}
    		else
    		{
    			sWhere = "modifiedHH>?";
        		sWhereArgs = new String[] { Long.toString(m_lLastSyncTime) };
    		}
    		
    		if(iLimitOffset > 0 || iLimitCount > 0)
    		{
    			sLimit = iLimitOffset + "," + iLimitCount;
    		}
    		else
    		{
    			sLimit = null;
    		}
			m_cursorRecordsM = App.DB.getMemos(CL_Tables.Memos.MEMOS_FIELDS_ALL, sWhere, sWhereArgs, "modifiedHH", sLimit);
    		bRet = m_cursorRecordsM.moveToFirst();
		}
		else
		{
			bRet = m_cursorRecordsM.moveToNext();
		}

		// Progress is reported before already-synced rows are skipped, so the shown position can
		// lag the row that is returned.
		if(m_cursorRecordsM != null)
			updateDisplay(STAGE_SEND_MEMOS, m_cursorRecordsM.getPosition(), m_cursorRecordsM.getCount());
		
		// skip records that were already synced
    	while(bRet == true && m_mapSyncedAutoidM.containsKey(m_cursorRecordsM.getLong(0)) == true)
		{
			bRet = m_cursorRecordsM.moveToNext();
		}
		
		if(bRet == true)
			bRet = getMemo(m_cursorRecordsM, aFields);

		return bRet;
	}

	/**
	 * The cursor is opened and closed here. Returns false when no memo with this id exists.
	 */
	public boolean getMemo(long lMemoID, ArrayList<FieldInfo> aFields)
	{
		Cursor	recMemo = null;
		boolean bRet    = false;
		
		recMemo = App.DB.getMemo(lMemoID);
		if(recMemo != null)
		{
			bRet = recMemo.moveToFirst();
		}
		
		if(bRet == true)
		{
			bRet = getMemo(recMemo, aFields);
		}
		
		if(recMemo != null)
			recMemo.close();
		
		return bRet;
	} // getMemo(long lMemoID, ArrayList<FieldInfo> aFields)

	/**
	 * Column 0 is the row id, 6 the wireless id, 3 the note and 4 the categories. Always returns
	 * true. It writes a wirelessID back when one is missing.
	 */
	public boolean getMemo(Cursor record, ArrayList<FieldInfo> aFields)
	{
		int             i = 0;
		FieldInfo       fiCur = null;
		long            lRow = -1;
		String          sName = null;
		String          sMultiCategory = null;
		Date            dtData = null;
		boolean         bAdded = false;
		
		lRow = record.getLong(0);

		String sRecordID = record.getString(6);
		if(sRecordID == null || sRecordID.length() == 0)
		{
			// no wireless id yet, it is stored after the fields are filled
			sRecordID = Helper.generatePPPID();
			bAdded = true;
		}
		
		sName = record.getString(3);
		// The shortened name is only used in the log line below. A 50-character note logs as its
		// first 40 characters plus "...", which is 43 characters.
		if(sName != null && sName.length() > 40)
			sName = sName.substring(0, 40) + "...";
		sMultiCategory = record.getString(4);

		for(i = 0; i < aFields.size(); i++)
		{
			fiCur = aFields.get(i);
			if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_ID)
			{
				if(fiCur.m_iFlag == 1)
					fiCur.m_sData = Long.toString(lRow);
				else
					fiCur.m_sData = sRecordID;
			}
			else if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_ACTION)
			{
				if(bAdded)
					fiCur.m_sData = "add";
				else
					fiCur.m_sData = "update";
			}
			else if(fiCur.m_lFieldID == 4)
			{
				fiCur.m_sData = normalizeCategoryForWifi(sMultiCategory);
			}
			else if(fiCur.m_lFieldID == FIELDID_CATEGORYCOLOR)
			{
				fiCur.m_sData = getCategoryColor(sMultiCategory);
			}
			else if(fiCur.m_lFieldID == FIELDID_COLORINDEX)
			{
				fiCur.m_sData = getCategoryIndex(sMultiCategory);
			}
			else if(fiCur.m_lFieldID == FIELDID_ATTACHMENTS)
			{
				fiCur.m_sData = getAttachmentsJSON(4, lRow);
			}
			else if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_GENERIC)
			{
				if(fiCur.m_lFieldID < FIELDID_BASE)
					fiCur.m_sData = record.getString((int)fiCur.m_lFieldID);
			}
			else if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_CLDATETIME)
			{
				dtData = new Date(record.getLong((int)fiCur.m_lFieldID));
				fiCur.m_sData = m_dtfmtCL.format(dtData);
			}
		}

		if(bAdded)
		{
			// store the newly generated wireless id
			ContentValues cv = new ContentValues();
			cv.put("wirelessID", sRecordID);
	        App.DB.updateMemo(lRow, cv);
		} // if this record was added without a recordid

		Log.d("PPPSync", "getNextMemo() returning " + sName);
		return true;
	} // getMemo(Cursor record, ArrayList<FieldInfo> aFields)

	public boolean getNextMemoId(boolean bFirst, ArrayList<FieldInfo> aFields)
	{
		return getNextMemoId(bFirst, aFields, 0, 0);
	}

	/**
	 * This shares m_cursorRecordsM with getNextMemo. A bFirst call here replaces that cursor, and
	 * later bFirst false calls to either method advance the same one.
	 */
	public boolean getNextMemoId(boolean bFirst, ArrayList<FieldInfo> aFields, int iLimitOffset, int iLimitCount)
	{
		int             i = 0;
		FieldInfo       fiCur = null;
		long            lRow = -1;
		long            lModifiedHH = 0;
		String          sName = null;
		String          sMultiCategory = null;
		Date            dtData = null;
		String          sWhere = null;
		String []       sWhereArgs = null;
		String          sLimit = null;
		boolean         bRet = false;
		String []       sFields = { "_id", // 0
			"modifiedHH", // 1
			"note", // 2
			"multiCategory", // 3
			};
		
		if(bFirst == true)
		{
    		if(DEBUG_SEND_ALL_PACKETS || m_lLastSyncTime <= 0 || m_bRereadHH == true)
    		{
    			// if we have never synced before, get everything
    			sWhere = null;
        		sWhereArgs = null;
    		}
    		else
    		{
    			sWhere = "modifiedHH>?";
        		sWhereArgs = new String[] { Long.toString(m_lLastSyncTime) };
    		}
    		
    		if(iLimitOffset > 0 || iLimitCount > 0)
    		{
    			sLimit = iLimitOffset + "," + iLimitCount;
    		}
    		else
    		{
    			sLimit = null;
    		}
			m_cursorRecordsM = App.DB.getMemos(sFields, sWhere, sWhereArgs, "modifiedHH", sLimit);
    		bRet = m_cursorRecordsM.moveToFirst();
		}
		else
		{
			bRet = m_cursorRecordsM.moveToNext();
		}

		if(bRet == false)
			return false;

		lRow           = m_cursorRecordsM.getLong(0);
		lModifiedHH    = m_cursorRecordsM.getLong(1);
		sName          = m_cursorRecordsM.getString(2);
		sMultiCategory = m_cursorRecordsM.getString(3);

		// Listings send at most the first 20 characters of the note, with no ellipsis. A
		// 30-character note becomes its first 20.
		if(sName != null)
		{
			if(sName.length() > 20)
				sName = sName.substring(0, 20);
		}

		for(i = 0; i < aFields.size(); i++)
		{
			fiCur = aFields.get(i);
			// In the memo listing, field 7 carries modifiedHH, field 3 the shortened note and
			// field 4 the categories.
			if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_ID)
				fiCur.m_sData = Long.toString(lRow);
			else if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_ACTION)
				fiCur.m_sData = "update";
			else if(fiCur.m_lFieldID == 7)
			{
				dtData = new Date(lModifiedHH);
				fiCur.m_sData = m_dtfmtCL.format(dtData);
			}
			else if(fiCur.m_lFieldID == 3)
				fiCur.m_sData = sName;
			else if(fiCur.m_lFieldID == 4)
				fiCur.m_sData = normalizeCategoryForWifi(sMultiCategory);
		}

		return true;
	}

	public boolean getHistory(long lHistoryID, ArrayList<FieldInfo> aFields)
	{
		Cursor	recHistory = null;
		boolean bRet       = false;
		
		recHistory = History.getRecord(lHistoryID);
		if(recHistory != null)
		{
			bRet = recHistory.moveToFirst();
		}
		
		if(bRet == true)
		{
			bRet = getHistory(recHistory, aFields);
		}
		
		if(recHistory != null)
			recHistory.close();
		
		return bRet;
	} // getHistory(long lHistoryID, ArrayList<FieldInfo> aFields)

	/**
	 * Column 0 is the row id, 1 the wireless id, 9 the name, 3 the categories, and 12 and 13 the
	 * linking info. Always returns true. It writes a wirelessID back when one is missing.
	 */
	public boolean getHistory(Cursor record, ArrayList<FieldInfo> aFields)
	{
		int             i = 0;
		FieldInfo       fiCur = null;
		long            lRow = -1;
		String          sName = null;
		Calendar        calDate = Calendar.getInstance();
		String          sMultiCategory = null;
		Date            dtData = null;
		boolean         bAdded = false;
		
		calDate.setTimeZone(TimeZone.getTimeZone("UTC"));

		lRow = record.getLong(0);

		String sRecordID = record.getString(1);
		if(sRecordID == null || sRecordID.length() == 0)
		{
			// no wireless id yet, it is stored after the fields are filled
			sRecordID = Helper.generatePPPID();
			bAdded = true;
		}
		
		sName          = record.getString(9);
		sMultiCategory = record.getString(3);

		String sXML                 = null;
		String sPhoneXML            = null;
	    String sEmailXML            = null;
	    Record.Contact[] aContacts = Record.getLinkingInfo(record.getString(13), record.getString(12));
	    if(aContacts != null && aContacts.length > 0)
	    {
	    	int iCount = aContacts.length;
	    	sXML = "";
	    	sPhoneXML = "";
	    	sEmailXML = "";
	    	for(i = 0; i < iCount; i++)
	    	{
	    		if(i>0)
	    		{
	    			sXML += ",";
	    			sPhoneXML += ",";
	    			sEmailXML += ",";
	    		}
	    		sXML += aContacts[i].sName;
	    		sPhoneXML += aContacts[i].sPhone;
	    		sEmailXML += aContacts[i].sEmail;
	    	}
	    }

	    for(i = 0; i < aFields.size(); i++)
		{
			fiCur = aFields.get(i);
			if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_ID)
			{
				if(fiCur.m_iFlag == 1)
					fiCur.m_sData = Long.toString(lRow);
				else
					fiCur.m_sData = sRecordID;
			}
			else if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_ACTION)
			{
				if(bAdded)
					fiCur.m_sData = "add";
				else
					fiCur.m_sData = "update";
			}
			else if(fiCur.m_lFieldID == 3)
			{
				fiCur.m_sData = normalizeCategoryForWifi(sMultiCategory);
			}
			else if(fiCur.m_lFieldID == FIELDID_CATEGORYCOLOR)
			{
				fiCur.m_sData = getCategoryColor(sMultiCategory);
			}
			else if(fiCur.m_lFieldID == FIELDID_COLORINDEX)
			{
				fiCur.m_sData = getCategoryIndex(sMultiCategory);
			}
			else if(fiCur.m_lFieldID == FIELDID_LINKING_CONTACTS) // linked contact names
				fiCur.m_sData = sXML;
			else if(fiCur.m_lFieldID == FIELDID_LINKING_PHONES)
				fiCur.m_sData = sPhoneXML;
			else if(fiCur.m_lFieldID == FIELDID_LINKING_EMAILS)
				fiCur.m_sData = sEmailXML;
			else if(fiCur.m_lFieldID == FIELDID_ATTACHMENTS)
			{
				fiCur.m_sData = getAttachmentsJSON(7, lRow);
			}
			else if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_INTEGER)
			{
				fiCur.m_sData = Integer.toString(record.getInt((int)fiCur.m_lFieldID));
			}
			else if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_GENERIC)
			{
				if(fiCur.m_lFieldID < FIELDID_BASE)
					fiCur.m_sData = record.getString((int)fiCur.m_lFieldID);
			}
			else if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_CLDATETIME)
			{
				dtData = new Date(record.getLong((int)fiCur.m_lFieldID));
				fiCur.m_sData = m_dtfmtCL.format(dtData);
			}
		}

		if(bAdded)
		{
			// store the newly generated wireless id
			ContentValues cv = new ContentValues();
			cv.put("wirelessID", sRecordID);
	        History.update(lRow, cv);
		} // if this record was added without a recordid

		Log.d("PPPSync", "getHistory() returning " + sName);
		return true;
	} // getHistory(Cursor record, ArrayList<FieldInfo> aFields)

	public boolean getNextHistoryId(boolean bFirst, ArrayList<FieldInfo> aFields)
	{
		return getNextHistoryId(bFirst, aFields, 0, 0);
	}

	/**
	 * This is the short history listing. Field 5 is modifiedHH, 9 the subject, 6 timeStamp, 11 the
	 * type column and 3 the categories. It shares m_cursorRecordsH with getNextHistory.
	 */
	public boolean getNextHistoryId(boolean bFirst, ArrayList<FieldInfo> aFields, int iLimitOffset, int iLimitCount)
	{
		int             i = 0;
		FieldInfo       fiCur = null;
		long            lRow = -1;
		long            lModifiedHH = 0;
		String          sName = null;
		long            lDueDate = 0;
		String          sMultiCategory = null;
		long            lIsTask = 0;
		Date            dtData = null;
		String          sWhere = null;
		String []       sWhereArgs = null;
		String          sLimit = null;
		boolean         bRet = false;
		String []       sFields = { "_id", // 0
			"modifiedHH", // 1
			"subject", // 2
			"timeStamp", // 3
			"type", // 4
			"multiCategory", // 5
			};
		
		if(bFirst == true)
		{
    		if(DEBUG_SEND_ALL_PACKETS || m_lLastSyncTime <= 0 || m_bRereadHH == true)
    		{
    			// if we have never synced before, get everything
    			sWhere = null;
        		sWhereArgs = null;
    		}
    		else
    		{
    			sWhere = "modifiedHH>?";
        		sWhereArgs = new String[] { Long.toString(m_lLastSyncTime) };
    		}
    		
    		if(iLimitOffset > 0 || iLimitCount > 0)
    		{
    			sLimit = iLimitOffset + "," + iLimitCount;
    		}
    		else
    		{
    			sLimit = null;
    		}
			m_cursorRecordsH = History.getHistory(sFields, sWhere, sWhereArgs, "modifiedHH", sLimit);
    		bRet = m_cursorRecordsH.moveToFirst();
		}
		else
		{
			bRet = m_cursorRecordsH.moveToNext();
		}

		if(bRet == false)
			return false;

		lRow           = m_cursorRecordsH.getLong(0);
		lModifiedHH    = m_cursorRecordsH.getLong(1);
		sName          = m_cursorRecordsH.getString(2);
		lDueDate       = m_cursorRecordsH.getLong(3);
		lIsTask        = m_cursorRecordsH.getInt(4);
		sMultiCategory = m_cursorRecordsH.getString(5);
		
		for(i = 0; i < aFields.size(); i++)
		{
			fiCur = aFields.get(i);
			if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_ID)
				fiCur.m_sData = Long.toString(lRow);
			else if(fiCur.m_iFieldType == FieldInfo.FIELDTYPE_ACTION)
				fiCur.m_sData = "update";
			else if(fiCur.m_lFieldID == 5)
			{
				dtData = new Date(lModifiedHH);
				fiCur.m_sData = m_dtfmtCL.format(dtData);
			}
			else if(fiCur.m_lFieldID == 9)
				fiCur.m_sData = sName;
			else if(fiCur.m_lFieldID == 6)
			{
				// timeStamp is formatted with m_dtfmtCL here, not with ConvertDate.
				dtData = new Date(lDueDate);
				fiCur.m_sData = m_dtfmtCL.format(dtData);
			}
			else if(fiCur.m_lFieldID == 11)
				fiCur.m_sData = Integer.toString((int)lIsTask);
			else if(fiCur.m_lFieldID == 3)
				fiCur.m_sData = normalizeCategoryForWifi(sMultiCategory);
		}
		
		return true;
	} // getNextHistoryId(boolean bFirst, ArrayList<FieldInfo> aFields, int iLimitOffset, int iLimitCount)

	public boolean getNextHistory(boolean bFirst, ArrayList<FieldInfo> aFields)
	{
		return getNextHistory(bFirst, aFields, 0, 0);
	}

	/**
	 * Sends full history rows, skipping any id already in m_mapSyncedAutoidH. Progress is reported
	 * with code 11. The first call must pass bFirst true.
	 */
	public boolean getNextHistory(boolean bFirst, ArrayList<FieldInfo> aFields, int iLimitOffset, int iLimitCount)
	{
		boolean bRet = false;
		String  sWhere = null;
		String []       sWhereArgs = null;
		String          sLimit = null;

		if(bFirst == true)
		{
    		if(DEBUG_SEND_ALL_PACKETS || m_lLastSyncTime <= 0 || m_bRereadHH == true)
    		{
    			// if we have never synced before, get everything
    			sWhere = null;
        		sWhereArgs = null;
    		}
    		else
    		{
    			sWhere = "modifiedHH>?";
        		sWhereArgs = new String[] { Long.toString(m_lLastSyncTime) };
    		}
    		
    		if(iLimitOffset > 0 || iLimitCount > 0)
    		{
    			sLimit = iLimitOffset + "," + iLimitCount;
    		}
    		else
    		{
    			sLimit = null;
    		}
			m_cursorRecordsH = History.getHistory(History.FIELDS_ALL, sWhere, sWhereArgs, "modifiedHH", sLimit);
    		bRet = m_cursorRecordsH.moveToFirst();
		}
		else
		{
			bRet = m_cursorRecordsH.moveToNext();
		}

		if(m_cursorRecordsH != null)
			updateDisplay(STAGE_SEND_HISTORY, m_cursorRecordsH.getPosition(), m_cursorRecordsH.getCount());
		
		// skip records that were already synced
    	while(bRet == true && m_mapSyncedAutoidH.containsKey(m_cursorRecordsH.getLong(0)) == true)
		{
			bRet = m_cursorRecordsH.moveToNext();
		}
		
		if(bRet == true)
			bRet = getHistory(m_cursorRecordsH, aFields);

		return bRet;
	} // getNextHistory(boolean bFirst, ArrayList<FieldInfo> aFields, int iLimitOffset, int iLimitCount)

	public void initialize() {
		Log.d("PPPSync", "initialize()");
		
		m_mapSyncedAutoidA = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidD = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidT = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidM = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidH = new Hashtable<Long, Boolean>();
		
		m_cContactsSync = ContactsSync.newInstance(m_cContext, null);
		m_cCalendarSync = new CalendarSync(m_cContext, null);
		
		m_bPurged = false;
		
		m_cSyncCallbackA = new ContactsSync.SyncCallback() {
			@Override
			public void updateStatus(int Conduit, int current, int total) {
				// Read/Write to the partner is the first 50%, Android Write is the other 50%
				int iPercent = total > 0 ? (current * 100 / total) : 0;
				// Contacts progress fills the first half of the stage. For example, 30 of 60 gives
				// 50%, which is halved to 25. The total > 0 check above keeps an empty set from
				// dividing by zero.
				iPercent /= 2; 
				if(Conduit == 2) {
					updateDisplay(STAGE_SYNC_FROM_ANDROIDDB, calculatePercent(STAGE_SYNC_FROM_ANDROIDDB, iPercent, 100));
				} else if(Conduit == 1) {
					updateDisplay(STAGE_SYNC_TO_ANDROIDDB, calculatePercent(STAGE_SYNC_TO_ANDROIDDB, iPercent, 100));
				}
			}
			@Override
			public void setConduit(int iConduit) {}
		};
		
		m_cSyncCallbackD = new ContactsSync.SyncCallback() {
			@Override
			public void updateStatus(int Conduit, int current, int total) {
				// Read/Write to the partner is the first 50%, Android Write is the other 50%
				int iPercent = total > 0 ? (current * 100 / total) : 0;
				// Calendar progress fills the second half of the stage. For example, 30 of 60
				// gives 50%, which maps to 50 + 25 = 75. This callback listens for conduits 12 and
				// 11, not 2 and 1, yet it reports to the same display stages STAGE_SYNC_FROM_ANDROIDDB and STAGE_SYNC_TO_ANDROIDDB.
				iPercent = 50 + (iPercent / 2); 
				if(Conduit == 12) {
					updateDisplay(STAGE_SYNC_FROM_ANDROIDDB, calculatePercent(STAGE_SYNC_FROM_ANDROIDDB, iPercent, 100));
				} else if(Conduit == 11) {
					updateDisplay(STAGE_SYNC_TO_ANDROIDDB, calculatePercent(STAGE_SYNC_TO_ANDROIDDB, iPercent, 100));
				}
			}
			@Override
			public void setConduit(int iConduit) {}
		};
		
		m_cContactsSync.setSyncCallback(m_cSyncCallbackA);
		m_cCalendarSync.setSyncCallback(m_cSyncCallbackD);
		
		m_cCategories = App.DB.getCategoryListMap(0, true);
		
		// We keep a local cache of the user fields, this way we dont have to
		// constantly hit the database
		int i = 0, iCount = m_sUserLabels.length;
		for(i=0; i < iCount; i++) {
			m_sUserLabels[i] = "";
		}
		getUserLabels();
		
		m_iUseOneCategoryForAllConduits = 0;
		
		// Attempt to pull in the "No Category" color, otherwise we will use white
		Cursor cursor = App.DB.getNoCategoryCursor();
		// If no "No Category" row exists, the color and index stay -1.
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				m_iNoCategoryColor = CL_Tables.Categories.ColorToAndroid(cursor.getString(2));
				m_iNoCategoryColorIndex = cursor.getInt(6);
			}
			cursor.close();
			cursor = null;
		}
		
		m_iPacketsSyncedToWeb = 0;
		m_iPacketsSyncedToPC = 0;
		
		m_hashChangedLinkedContactIds.clear();
		
		m_listLinkInfo.clear();
	}

	protected void syncFromAndroidDb() {
		Log.d("PPPSync", "syncFromAndroidDb() START");
		
		if(m_bSyncToAndroidContact) {
			Log.d("PPPSync", "syncFromAndroidDb() syncing contacts");
			m_cContactsSync.sync(-1L);
		}
		
		if(m_bSyncToAndroidCalendar) {
			Log.d("PPPSync", "syncFromAndroidDb() syncing calendar");
			m_cCalendarSync.sync(-1L);
		}
		
		Log.d("PPPSync", "syncFromAndroidDb() END");
	}

	private void syncToAndroidDb() {
		if(m_bSyncToAndroidContact) {
			Log.d("PPPSync", "syncToAndroidDb() syncing contacts");
			// Only the auto ids recorded during this sync are handed to ContactsSync and
			// CalendarSync.
			m_cContactsSync.sync(1L, hashTableToArray(m_mapSyncedAutoidA));
		}
		
		if(m_bSyncToAndroidCalendar) {
			Log.d("PPPSync", "syncToAndroidDb() syncing calendar");
			m_cCalendarSync.sync(1L, hashTableToArray(m_mapSyncedAutoidD));
		}
	}

	public void onComplete() {
		Log.d("PPPSync", "onComplete()");
		if(m_cursorRecordsA != null) {
			m_cursorRecordsA.close();
			m_cursorRecordsA = null;
		}
		if(m_cursorRecordsD != null) {
			m_cursorRecordsD.close();
			m_cursorRecordsD = null;
		}
		if(m_cursorRecordsT != null) {
			m_cursorRecordsT.close();
			m_cursorRecordsT = null;
		}
		if(m_cursorRecordsM != null) {
			m_cursorRecordsM.close();
			m_cursorRecordsM = null;
		}
		if(m_cursorRecordsH != null) {
			m_cursorRecordsH.close();
			m_cursorRecordsH = null;
		}
		if(m_cursorDeletedRecordsA != null) { m_cursorDeletedRecordsA.close(); m_cursorDeletedRecordsA = null; }
		if(m_cursorDeletedRecordsD != null) { m_cursorDeletedRecordsD.close(); m_cursorDeletedRecordsD = null; }
		if(m_cursorDeletedRecordsT != null) { m_cursorDeletedRecordsT.close(); m_cursorDeletedRecordsT = null; }
		if(m_cursorDeletedRecordsM != null) { m_cursorDeletedRecordsM.close(); m_cursorDeletedRecordsM = null; }
		if(m_cursorDeletedRecordsH != null) { m_cursorDeletedRecordsH.close(); m_cursorDeletedRecordsH = null; }
		
		// While the wireless service is being restarted, the owner is not told the sync finished.
		// The cursors are still closed either way.
		if(m_cSyncCallback != null && m_bRestartingService == false) m_cSyncCallback.onComplete();
	}

	/**
	 * A null table gives null, not an empty list. Key order follows the Hashtable and is
	 * unspecified.
	 */
	private ArrayList<Long> hashTableToArray(Hashtable<Long, Boolean> table) {
		ArrayList<Long> array = null;
		Enumeration<Long> keys = null;
		Long lID;
		
		if(table != null) {
			array = new ArrayList<Long>();
			keys = table.keys();
			if(keys != null) {
				while(keys.hasMoreElements()) {
					lID = keys.nextElement();
					
					array.add(lID);
				}
			}	
		}
					
		return array;
	}

	private void addOrUpdateCategories(String sCategory, String sCategoryColor, String sColorIndex, int wirelessConduit) {
		String[] sCategories = null;
		String[] sCategoryColors = null;
		String[] sCategoryIndexes = null;
		int i = 0;
		int iCount = 0;
		int[] iColors = null;
		int[] iIndex = null;
		
		int iTempColorIndex = 0;
		
		ClSqlDatabase.CategoryInfo cInfo = null;
		boolean bUpdate = true;
		boolean bConduitAdded = false;

		try {
			// Categories are looked up in the cached category list
			if(m_cCategories != null) {
				if(sCategory != null && sCategory.length() > 0) {
					sCategories = sCategory.split(";");
					
					if(sCategoryColor != null) {
						sCategoryColors = sCategoryColor.split(",");
					}
					
					if(sColorIndex != null) {
						sCategoryIndexes = sColorIndex.split(",");
					}
					
					//-----------------------------------------------------------------------
					// Setup Colors, the color can come from one of these places.
					//	1) sCategoryColors has a specific color
					//	2) sColorIndex has a specific color index
					//	3) the existing category with the same name
					//-----------------------------------------------------------------------
					iCount = sCategories.length;
					if(iCount > 0) {
						iColors = new int[iCount];
						iIndex = new int[iCount];
						for(i=0; i < iCount; i++) {
							// A non-numeric index throws here. The outer catch then skips every
							// category in this call, not just this one.
							if(sCategoryIndexes != null && i < sCategoryIndexes.length && sCategoryIndexes[i] != null && sCategoryIndexes[i].length() > 0) {
								iIndex[i] = Integer.parseInt(sCategoryIndexes[i]);
							} else {
								iIndex[i] = -1;
							}
							
							// Look through the existing categories
							if(iIndex[i] == -1) {
								cInfo = m_cCategories.get(sCategories[i].toUpperCase());
								if(cInfo != null) {
									iIndex[i] = cInfo.m_iColorIndex; 
									iColors[i] = cInfo.m_iColor;
								}
							}
							
							// -2 means the "No Category" color
							if(iIndex[i] == -2) {
								iIndex[i] = m_iNoCategoryColorIndex;
							}
							
							// "ffffffff" is never taken as a color, and "fffffffe" maps to the "No
							// Category" color. In any other case without a usable color, the color
							// is reset to -1, even when it was just copied from an existing
							// category. It is then rederived from the index below.
							if(sCategoryColors != null && i < sCategoryColors.length && sCategoryColors[i] != null && sCategoryColors[i].length() > 0 && 
									sCategoryColors[i].equalsIgnoreCase("ffffffff") == false && sCategoryColors[i].equalsIgnoreCase("fffffffe") == false) {
								iColors[i] = CL_Tables.Categories.ColorToAndroid(sCategoryColors[i]);
							} else if(sCategoryColors != null && i < sCategoryColors.length && sCategoryColors[i] != null && sCategoryColors[i].length() > 0 && sCategoryColors[i].equalsIgnoreCase("fffffffe")) {
								iColors[i] = m_iNoCategoryColor;
							} else {
								iColors[i] = -1;
							}
							
							if(iColors[i] == -1 || iIndex[i] == -1) {
								// Look to see if the color is in the color set
								if(iIndex[i] == -1 && iColors[i] != -1) {
									// A color that matches the palette is snapped to that palette
									// entry. A color with no match leaves the index at -1.
									iTempColorIndex = CL_Tables.Categories.findCategoryIndex(iColors[i], true);
									iIndex[i] = iTempColorIndex;

									if(iTempColorIndex != -1) {
										iColors[i] = CL_Tables.Categories.COLORS[iIndex[i]];
									}
								}
								
								if(iIndex[i] == -1 && iColors[i] == -1) {
									cInfo = m_cCategories.get(sCategories[i].toUpperCase());
									if(cInfo != null) {
										iIndex[i] = cInfo.m_iColorIndex; 
										iColors[i] = cInfo.m_iColor;
									}
								}
								
								// Still no color, pick a random color from the set
								if(iIndex[i] == -1 && iColors[i] == -1) {
									iIndex[i] = CL_Tables.Categories.getRandomColorIndex();
									iColors[i] = CL_Tables.Categories.COLORS[iIndex[i]];
								}
								
								if(iIndex[i] != -1 && iColors[i] == -1) {
									// Only indexes below 25 are used to look up COLORS. Larger
									// indexes get a new random palette entry.
									if(iIndex[i] < 25) {
										// If the index is less than 25, we can safely use the index to look up the Android color set
										iColors[i] = CL_Tables.Categories.COLORS[iIndex[i]];
									} else {
										// If the index is 25 or more, we must choose a random color
										iIndex[i] = CL_Tables.Categories.getRandomColorIndex();
										iColors[i] = CL_Tables.Categories.COLORS[iIndex[i]];
									}
								}
							}
						}
					}
					
					// Note: categories are matched by name ignoring case
					for(i=0; i < iCount; i++) {
						cInfo = m_cCategories.get(sCategories[i].toUpperCase());
						bUpdate = true;
						bConduitAdded = false;
						
						// The category does not exist yet
						if(cInfo == null) {
							cInfo = new ClSqlDatabase.CategoryInfo();
							bUpdate = false;
							
							// reset all conduits, the current conduit is set below
							if(useOneCategoryForAllConduits() == false) {
								cInfo.m_bIsContact = false;
								cInfo.m_bIsCalendar = false;
								cInfo.m_bIsTask = false;
								cInfo.m_bIsMemo = false;
								cInfo.m_bIsExpense = false;
								cInfo.m_bIsHistory = false;
							}
						}
						
						switch(wirelessConduit) {
						case 1: 
							if(cInfo.m_bIsContact == false) {
								bConduitAdded = true;
								cInfo.m_bIsContact = true;
							}
							break;
						case 2:
							if(cInfo.m_bIsCalendar == false) {
								bConduitAdded = true;
								cInfo.m_bIsCalendar = true;
							}
							break;
						case 3: 
							if(cInfo.m_bIsTask == false) {
								bConduitAdded = true;
								cInfo.m_bIsTask = true;
							}
							break;
						case 4: 
							if(cInfo.m_bIsMemo == false) {
								bConduitAdded = true;
								cInfo.m_bIsMemo = true; 
							}
							break;
						case 6: 
							if(cInfo.m_bIsExpense == false) {
								bConduitAdded = true;
								cInfo.m_bIsExpense = true;
							}
							break;
						case 7: 
							if(cInfo.m_bIsHistory == false) {
								bConduitAdded = true;
								cInfo.m_bIsHistory = true;	
							}
							break;
						}
						
						// In one-category mode, every conduit flag is forced on, for both new and
						// existing categories.
						if(useOneCategoryForAllConduits()) {
							cInfo.m_bIsContact = true;
							cInfo.m_bIsCalendar = true;
							cInfo.m_bIsTask = true;
							cInfo.m_bIsMemo = true;
							cInfo.m_bIsExpense = true;
							cInfo.m_bIsHistory = true;
						}
						
						// Update the entry in the hashtable and database
						if(bUpdate == true) {
							// Check to see if the color has been modified or the conduit was added
							if(cInfo.m_iColor != iColors[i] && cInfo.m_iColorIndex != iIndex[i] && iColors[i] != 0 || bConduitAdded) {
								Log.d("PPPSync", "Updating category: " + sCategories[i] + ", ColorIndex: " + iIndex[i] + ", Color: " + iColors[i]);
								cInfo.m_iColor = iColors[i];
								cInfo.m_iColorIndex = iIndex[i];
								App.DB.updateCategory(cInfo.m_lID, cInfo);
							}
						} else {
							// Add the new record to the hashtable and the database
							Log.d("PPPSync", "Adding category: " + sCategories[i] + ", ColorIndex: " + iIndex[i] + ", Color: " + iColors[i]);
							cInfo.m_sName = sCategories[i];
							cInfo.m_iColor = iColors[i];
							cInfo.m_iColorIndex = iIndex[i];
							cInfo.m_lID = App.DB.addCategory(cInfo);
							// New categories are cached by their upper-case name. A second
							// occurrence of the same name, in this list or a later call, takes the
							// update path instead of adding again.
							m_cCategories.put(cInfo.m_sName.toUpperCase(), cInfo);
						}
					}	
				}
			}
		} catch (Exception ex) {
			Log.e("PPPSync", "addOrUpdateCategories()", ex);
			Log.d("PPPSync", "sCategory: \"" + sCategory + "\"");
			Log.d("PPPSync", "sCategoryColor: \"" + sCategoryColor + "\"");
			Log.d("PPPSync", "sColorIndex: \"" + sColorIndex + "\"");
		}
	}

	private String getCategoryColor(String sCategory) {
		String sColor = null;
		String[] sCategories = null;
		int iCount = 0;
		int i = 0;
		ClSqlDatabase.CategoryInfo cInfo = null;
		
		if(sCategory != null) {
			// Empty names are skipped, so ";Work;;Home;" yields two entries. Unknown names give
			// "0". For example, "Work;Home" with Home unknown gives "<Work color>,0". Null input
			// returns null; otherwise the result is never null but may be "".
			sCategories = sCategory.split(";");
			
			iCount = sCategories.length;
			sColor = "";
			for(i=0; i < iCount; i++) {
				if(sCategories[i].length() > 0) {
					cInfo = m_cCategories.get(sCategories[i].toUpperCase());
					if(sColor != null && sColor.length() > 0) {
						sColor += ",";
					}
					if(cInfo != null) {
						sColor += CL_Tables.Categories.AndroidToColor(cInfo.m_iColor);
					} else {
						sColor += "0";
					}
				}
			}
		}
		
		return sColor;
	}

	private String getCategoryIndex(String sCategory) {
		String sIndex = null;
		String[] sCategories = null;
		int iCount = 0;
		int i = 0;
		ClSqlDatabase.CategoryInfo cInfo = null;
		
		if(sCategory != null) {
			// This mirrors getCategoryColor. Unknown names give "-1", so "Work;Home" with Home
			// unknown gives "<Work index>,-1".
			sCategories = sCategory.split(";");
			
			iCount = sCategories.length;
			sIndex = "";
			for(i=0; i < iCount; i++) {
				if(sCategories[i] != null && sCategories[i].length() > 0) {
					cInfo = m_cCategories.get(sCategories[i].toUpperCase());
					if(sIndex != null && sIndex.length() > 0) {
						sIndex += ",";
					}
					if(cInfo != null) {
						sIndex += cInfo.m_iColorIndex;
					} else {
						sIndex += "-1";
					}
				}
			}
		}
		
		return sIndex;
	}

	public static void updateContactLinks(ArrayList<LinkInfo> list) {
		Log.d("PPPSync", "updateContactLinks() BEGIN");
		
		LinkInfo linkInfo = null;
		ClSqlDatabase.LinkingInfo info = null;
		int i = 0;
		ContentValues cv = null;
		
		for(i=0; i < list.size(); i++) {
			linkInfo = list.get(i);
			
			Log.d("PPPSync", "updateContactLinks() updating links for " + linkInfo.lId);
			
			// The names, phones and emails lists are tab-separated.
			info = App.DB.findLinkingInfo(linkInfo.sNames, linkInfo.sPhones, linkInfo.sEmails, "\t");
			if(info != null) {
				cv = new ContentValues();
				cv.put("multiContactIds", info.m_sMultipleContactIds);
				cv.put("multiContactNames", info.m_sMultipleContactNames);
				App.DB.updateContact(linkInfo.lId, cv);
			}
		}	
		
		// The list is always emptied, including entries for which no linking info was found.
		list.clear();
	}

	public void updateUserLabels() {
		int i = 0, iCount = 0;
		ContentValues cValue = null;
		String[] sWhereArgs = null;
		
		// All label updates are written in one transaction.
		App.DB.beginTransaction();
		
		iCount = m_sUserLabels.length;
		for(i=0; i < iCount; i++) {
			// Empty labels are skipped so they never blank a stored name. The array is 0-based and
			// userindex is 1-based, so slot 0 updates userindex 1.
			if(m_sUserLabels[i] != null && m_sUserLabels[i].length() > 0) {
				cValue = new ContentValues();
				cValue.put("name", m_sUserLabels[i]);
				sWhereArgs = new String[]{Integer.toString(i + 1)};
				App.DB.update(CL_Tables.Userfields.CONTENT_URI, cValue, "userindex=?", sWhereArgs);
			}
		}
		
		App.DB.endTransaction();
	}

	public void getUserLabels() {
		CL_Tables.Userfields.ClxUserField[] userfields = App.DB.getUserfieldsArray();
		// Copy no more labels than we have room for
		int iLength = userfields.length;
		// No more labels are copied than fit in m_sUserLabels. Any extra database labels are
		// ignored.
		if(m_sUserLabels.length < iLength) iLength = m_sUserLabels.length;
		for(int i=0; i < iLength; i++) {
			m_sUserLabels[i] = userfields[i].m_sName;
		}
	}

	private boolean isUserLabelDefault(String sUserLabel) {
		boolean bIsDefault = false;
		
		if(sUserLabel != null && sUserLabel.length() != 0) {
			// The default labels are built once, from the user_field string with numbers 1 through
			// 9. Matching is exact and case-sensitive, and null or empty input is never a default.
			if(m_hashDefaultUserLabels == null) {
				m_hashDefaultUserLabels = new HashMap<String, Boolean>();
				String sUserField = m_cContext.getString(R.string.user_field);
				for(int i=1; i <= 9; i++) {
					String sDefault = Utility.getString(sUserField, Integer.toString(i));
					m_hashDefaultUserLabels.put(sDefault, true);
				}
			}
			
			if(m_hashDefaultUserLabels != null && m_hashDefaultUserLabels.containsKey(sUserLabel)) {
				bIsDefault = true;
			}
		}
		
		return bIsDefault;
	}

	public boolean useOneCategoryForAllConduits() {
		// 0 means not yet decided, 1 means true and -1 means false. If App.DB is null, the value
		// stays 0 and the method answers true without caching, so it checks again on the next
		// call.
		if(m_iUseOneCategoryForAllConduits == 0) {
			if(App.DB != null) {
				// Detect if the sync partner keeps categories per conduit
				String sSyncPartnerWirelessDisplayNamePC = App.DB.getPrefStr("wirelessDisplayNamePC", null);
				// A partner whose display name contains the checked text, in any case, keeps
				// categories per conduit.
				if(sSyncPartnerWirelessDisplayNamePC != null && sSyncPartnerWirelessDisplayNamePC.toLowerCase().indexOf("palm") >= 0) {
					m_iUseOneCategoryForAllConduits = -1;
				} else {
					m_iUseOneCategoryForAllConduits = 1; // True
				}
			}
		}
		
		if(m_iUseOneCategoryForAllConduits == -1) {
			return false;
		} else {
			return true;
		}
	}

	private void restartWirelessSyncService() {
		Log.d("PPPSync", "restartWirelessSyncService()");
		
		DejaLink.scheduleRestartWirelessSync(m_cContext);
	}

	protected void addChangedLinkedContactIds(String sList) {
		String[] sAutoIDs = CL_Tables.listToArray(sList, ";");
		int i = 0, iCount = 0;
		long lAutoID = 0;
	
		if(sAutoIDs != null) {
			iCount = sAutoIDs.length;
			for(i=0; i < iCount; i++) {
				// A non-numeric id throws NumberFormatException to the caller. An id already
				// present is stored once.
				lAutoID = Long.parseLong(sAutoIDs[i]);
				m_hashChangedLinkedContactIds.put(lAutoID, true);
			}
		}
	}

	protected void updateChangedLinkedContactIds() {
		Set<Map.Entry<Long, Boolean>> set = null;
		Iterator<Map.Entry<Long, Boolean>> iterator = null;			
		Map.Entry<Long, Boolean> map = null;
		ContentValues cValues = null;
		long lID = 0;
		int iCount = 0;
		
		Log.d("PPPSync", "updateChangedLinkedContactIds() START");
		
		cValues = new ContentValues();						
		App.DB.beginTransaction();
		
		set = m_hashChangedLinkedContactIds.entrySet();
		iterator = set.iterator();
		
		while(iterator.hasNext()) {
			map = iterator.next();
			lID = map.getKey();
			if(Record.hasHistory(m_cContext, lID)) {
				// hasHistory is set to 1 when the contact has history and 2 when it has none. The
				// same ContentValues object is reused, and its single key is overwritten on each
				// pass.
				cValues.put("hasHistory", 1);	// Has History
			} else {
				cValues.put("hasHistory", 2);	// No History
			}
			App.DB.updateContact(lID, cValues);
			
			iCount++;
		}

		App.DB.endTransaction();
		
		// Clear our list so we don't update again
		m_hashChangedLinkedContactIds.clear();
		
		Log.d("PPPSync", "updateChangedLinkedContactIds() END (" + iCount + " contacts)");
	}

	protected void addTempMapping(String sTempID, long lAutoID) {
		if(m_mapTempIDToAutoIDD == null){
			m_mapTempIDToAutoIDD = new Hashtable<String, Long>();
		}
		
		m_mapTempIDToAutoIDD.put(sTempID, lAutoID);
	}

	protected String getAttachmentsJSON(int iType, long lRecordID) {
		String sAttachments = "";
		String sFilename = "";
		long lID = 0;
		long lSize = 0;
		String sPath = "";
		ContentValues cValue = null;
		long lModified = 0;
		SimpleDateFormat sdf = null;
		JSONArray jsonArray = null;
		JSONObject jsonObject = null;
		long lCRC = 0;
		long lMasterID = 0;
		
		// The result is "" when there is no database or no attachments, never null.
		if(App.DB == null) return sAttachments;
		
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		cValue = new ContentValues();
		// Column 6 is formatted in UTC as "yyyy-MM-dd HH:mm:ss".
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		Cursor cAttachments = App.DB.getAttachments(iType, lRecordID);
		if(cAttachments != null) {
			for(boolean bMoveOk = cAttachments.moveToFirst(); bMoveOk; bMoveOk = cAttachments.moveToNext()){
				lID = cAttachments.getLong(0);
				lSize = cAttachments.getLong(7);
				sPath = cAttachments.getString(5);
				sFilename = cAttachments.getString(1);
				lModified = cAttachments.getLong(6);
				lCRC = cAttachments.getLong(8);
				lMasterID = cAttachments.getLong(9);
				
				if(jsonArray == null) jsonArray = new JSONArray();
				
				// An attachment that fails to serialize is logged and left out. The other
				// attachments are still returned.
				try {
					jsonObject = new JSONObject();
					jsonObject.put("id", lID); // unique id
					jsonObject.put("name", sFilename);
					jsonObject.put("modified", sdf.format(lModified));
					jsonObject.put("size", lSize);
					jsonObject.put("crc", lCRC);
					jsonObject.put("masterid", lMasterID);
					jsonArray.put(jsonObject);
				} catch (JSONException ex) {
					Log.e("PPPSync", "getAttachmentsJSON()", ex);
				}
			}
			cAttachments.close();
			cAttachments = null;
		}
		
		if(jsonArray != null) sAttachments = jsonArray.toString();
		
		return sAttachments;
	}

	/**
	 * This turns ";A;B;" into "A,B". Only one leading and one trailing semicolon are stripped, and
	 * every remaining ";" becomes ",".
	 */
	private String normalizeCategoryForWifi(String sCategories) {
		if(sCategories != null) {
			if(sCategories.startsWith(";")) sCategories = sCategories.substring(1);
			if(sCategories.endsWith(";")) sCategories = sCategories.substring(0, sCategories.length()-1);
			sCategories = sCategories.replace(";", ",");
		}
		return sCategories;
	}

	private Context getContext() { 
		return m_cContext;
	}

	public boolean isCanceling() {
		return m_bCancel;
	}

	/**
	 * An explicit setting replaces the lazy detection in useOneCategoryForAllConduits. Note that
	 * initialize() resets it to 0.
	 */
	public void setUseOneCategoryForAllConduits(boolean bUseOneCategoryForAllConduits) {
		if(bUseOneCategoryForAllConduits) {
			m_iUseOneCategoryForAllConduits = 1;	// True
		} else {
			m_iUseOneCategoryForAllConduits = -1;	// false
		}
	}

	/**
	 * Non-static inner class, so every instance needs an enclosing PPPSync object.
	 */
	public class FieldInfo
	{
		public long m_lFieldID = 0;
		public int m_iFieldType = FIELDTYPE_GENERIC;
		
		public int m_iFlag  = 0;
		public int m_iFlag2 = 0;
		public String m_sData = null;
		
		public FieldInfo(long lFieldID)
		{
			m_lFieldID = lFieldID;
		}
		
		public FieldInfo(long lFieldID, int iFieldType)
		{
			m_lFieldID = lFieldID;
			m_iFieldType = iFieldType;
		}
		
		public FieldInfo(long lFieldID, int iFieldType, int iFlag)
		{
			m_lFieldID = lFieldID;
			m_iFieldType = iFieldType;
			m_iFlag = iFlag;
		}

		public FieldInfo(long lFieldID, int iFieldType, int iFlag, int iFlag2)
		{
			m_lFieldID = lFieldID;
			m_iFieldType = iFieldType;
			m_iFlag = iFlag;
			m_iFlag2 = iFlag2;
		}

		/**
		 * Copies the field description only; m_sData stays null.
		 */
		public FieldInfo(FieldInfo fiSrc)
		{
			m_lFieldID = fiSrc.m_lFieldID;
			m_iFieldType = fiSrc.m_iFieldType;
			m_iFlag  = fiSrc.m_iFlag;
			m_iFlag2 = fiSrc.m_iFlag2;
		}

		public FieldInfo(FieldInfo fiSrc, String sData)
		{
			m_lFieldID = fiSrc.m_lFieldID;
			m_iFieldType = fiSrc.m_iFieldType;
			m_iFlag  = fiSrc.m_iFlag;
			m_iFlag2 = fiSrc.m_iFlag2;
			m_sData = sData;
		}
		
		public final static int FIELDTYPE_GENERIC  = 0;
		public final static int FIELDTYPE_PHONE    = 1;
		public final static int FIELDTYPE_ADDRESS  = 2;
		public final static int FIELDTYPE_DATE     = 3;
		public final static int FIELDTYPE_TIME     = 4;
		public final static int FIELDTYPE_REPEAT   = 5;
		public final static int FIELDTYPE_ID       = 6;
		public final static int FIELDTYPE_ACTION   = 7;
		public final static int FIELDTYPE_URL      = 8;
		public final static int FIELDTYPE_CLDATETIME      = 9;
		public final static int FIELDTYPE_BOOLEAN  = 10;
		public final static int FIELDTYPE_INTEGER  = 11;
		
		public final static int REPEATFLAG_REPEAT     =  1;
		public final static int REPEATFLAG_INTERVAL   =  2;
		public final static int REPEATFLAG_DAYMASK    =  3;
		public final static int REPEATFLAG_DAYOFMONTH =  4;
		public final static int REPEATFLAG_DAYOCCUR   =  5;
		public final static int REPEATFLAG_DAYTYPE    =  6;
		public final static int REPEATFLAG_MONTH      =  7;
		public final static int REPEATFLAG_REPTENDOPT =  8;
		public final static int REPEATFLAG_OCCURS     =  9;
		public final static int REPEATFLAG_REPEATEND  = 10;
		public final static int REPEATFLAG_REPEATEXCEPTIONS = 11;
		public final static int REPEATFLAG_ORIGDATE   = 12;
		public final static int REPEATFLAG_PARENTID   = 13;
		public final static int REPEATFLAG_REPTDAYOPT = 14;
		
		public final static int DATEFLAG_LOCAL = 0;
		public final static int DATEFLAG_GMT   = 1;

		public final static int IDFLAG_PPPID = 0;
		public final static int IDFLAG_CLID  = 1;
	}

	/**
	 * Non-static inner class, so every instance needs an enclosing PPPSync object.
	 */
	public class RepeatInfo
	{
		public final static int REPEATTYPE_NONE    = 0;
		public final static int REPEATTYPE_DAILY   = 1;
		public final static int REPEATTYPE_WEEKLY  = 2;
		public final static int REPEATTYPE_MONTHLY = 3;
		public final static int REPEATTYPE_YEARLY  = 4;
		public final static int REPEATTYPE_CUSTOM  = 5;
		
		public final static int DAYMASK_EVERYDAY = 0;
		public final static int DAYMASK_WEEKDAYS = 1;
		public final static int DAYMASK_WEEKEND = 2;
		public final static int DAYMASK_SUNDAY = 3;
		public final static int DAYMASK_MONDAY = 4;
		public final static int DAYMASK_TUESDAY = 5;
		public final static int DAYMASK_WEDNESDAY = 6;
		public final static int DAYMASK_THURSDAY = 7;
		public final static int DAYMASK_FRIDAY = 8;
		public final static int DAYMASK_SATURDAY = 9;

		public int m_iRepeat = REPEATTYPE_NONE; // Repeat Type - 0 = Non Repeating, 1 = Daily, 2 = Weekly, 3 = Monthly, 4 = Yearly, 5 = Custom
		public int m_iInterval = 0; // Day/Week/Month/Year Interval
		public int m_iDayMask = 0;
		public int m_iDayOfMonth = 0;
		public int m_iDayOccur = 0; // What occurrence to use (for example, 3rd Tuesday)
		public int m_iDayType = 0;
		public int m_iMonth = 0;    // Month of the year

		public int    m_iOccurs = 0;
		public int    m_iReptEndOpt = 2;
		public String m_sRepeatEnd = null;
		public String m_sRepeatExceptions = null;
		
		public long   m_lRepeatStart = 0;
		
		public String m_sOrigDate = null;
		public String m_sParentId = null;
		
		public int m_iReptDayOpt = 0;

		public String toRRule()
		{
			String sRRule = null;
			int iFrequency = RecurringHelper.RECURRENCETYPE_NEVER;
			int iInterval = 0;
			int iDayMask = 0;
			int iDayOccur = 0;

			// Not repeating
			if (m_iRepeat == REPEATTYPE_NONE)
				return(null);

			// A repeat type outside these cases leaves the frequency at 0.
			switch(m_iRepeat)
			{
			case REPEATTYPE_DAILY:
				// Daily on weekdays only is written with the weekly frequency and mask DAYOFWEEK_WEEKDAYS (Monday
				// through Friday).
				if (m_iReptDayOpt == 2)
				{
					iFrequency = RecurringHelper.RECURRENCETYPE_WEEKLY;
					iDayMask = RecurringHelper.DAYOFWEEK_WEEKDAYS; // Only Weekdays
				}
				else
					iFrequency = RecurringHelper.RECURRENCETYPE_DAILY;
				break;
			
			// Weekly copies m_iDayMask without conversion, so a weekly repeat keeps the bit mask
			// there, while monthly and yearly by-day repeats keep a DAYMASK constant.
			case REPEATTYPE_WEEKLY:
				iFrequency = RecurringHelper.RECURRENCETYPE_WEEKLY;
				iDayMask = m_iDayMask;
				break;
				
			case REPEATTYPE_MONTHLY:
				if (m_iReptDayOpt == 1)
				{
					iFrequency = RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY;
					iDayOccur = m_iDayOccur;
					iDayMask = convertDayMaskToAndroid(m_iDayMask);
				}
				else
					iFrequency = RecurringHelper.RECURRENCETYPE_MONTHLY_BYDATE;
				break;
				
			case REPEATTYPE_YEARLY:
				if (m_iReptDayOpt == 1)
				{
					iFrequency = RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY;
					iDayOccur = m_iDayOccur;
					iDayMask = convertDayMaskToAndroid(m_iDayMask);
				}
				else
					iFrequency = RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE;
				break;

			case REPEATTYPE_CUSTOM:
				iFrequency = RecurringHelper.RECURRENCETYPE_CUSTOM;
				break;
			}

			// An interval of 0 or below is sent as 1.
			iInterval = m_iInterval;
			if (iInterval < 1)
				iInterval = 1;
			long lStartDate = m_lRepeatStart;
			// ENDDATE_NONE tells RecurringHelper the repeat has no end date.
			long lRepeatEnd = RecurringHelper.ENDDATE_NONE;
			if (m_sRepeatEnd != null && m_sRepeatEnd.length() > 0)
			{
				Date dRepeatEnd = Helper.ConvertDate(m_sRepeatEnd, Helper.FORMAT_CPSFORMAT, true);
				lRepeatEnd = dRepeatEnd.getTime();
			}
			
			RecurringHelper helper = new RecurringHelper(iFrequency, lStartDate, lRepeatEnd, iInterval, iDayMask, iDayOccur, null);
			sRRule = helper.toRRule();
			
			return(sRRule);
		}
		
		public void parseRRule(String sRRule, long lStartDate, String sEXDate, String sTZID, boolean bIsAllDay)
		{
			String sRepeatEnd = null;
			Calendar cStartDate = null;
			
			if (bIsAllDay)
			{
				// All-day starts are read in UTC so the month and day taken below match the stored
				// date instead of shifting with the default time zone.
				cStartDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			}
			else
			{
				cStartDate = Calendar.getInstance();
			}
			cStartDate.setTimeInMillis(lStartDate);
			
			RecurringHelper helper = new RecurringHelper(sRRule, lStartDate, sEXDate, sTZID);

			if (helper.m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_NEVER)
			{
				m_iRepeat = REPEATTYPE_NONE;
				return;
			}
			
			// Only the fields of the matched branch are set; all other fields keep whatever this
			// object held before.
			switch(helper.m_iRecurrenceType)
			{
			case RecurringHelper.RECURRENCETYPE_DAILY:
				m_iRepeat = REPEATTYPE_DAILY;
				m_iReptDayOpt = 1;
				break;
				
			case RecurringHelper.RECURRENCETYPE_WEEKLY:
				m_iRepeat = REPEATTYPE_WEEKLY;
				m_iReptDayOpt = 0;
				m_iDayMask = helper.m_iDayOfWeek;
				break;

			case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY:
				m_iRepeat = REPEATTYPE_MONTHLY;
				m_iReptDayOpt = 1;
				m_iDayMask = convertDayMaskToPC(helper.m_iDayOfWeek);
				m_iDayOccur = helper.m_iByDay;
				break;
				
			case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDATE:
				m_iRepeat = REPEATTYPE_MONTHLY;
				m_iReptDayOpt = 0;
				break;

			case RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY:
				m_iRepeat = REPEATTYPE_YEARLY;
				m_iReptDayOpt = 1;
				m_iDayMask = convertDayMaskToPC(helper.m_iDayOfWeek);
				m_iDayOccur = helper.m_iByDay;
				// Calendar.MONTH is zero-based, so January is stored as 0.
				m_iMonth = cStartDate.get(Calendar.MONTH);
				break;
				
			case RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE:
				m_iRepeat = REPEATTYPE_YEARLY;
				m_iReptDayOpt = 0;
				m_iDayOfMonth = cStartDate.get(Calendar.DAY_OF_MONTH);
				m_iMonth = cStartDate.get(Calendar.MONTH);
				break;

			default:
				break;
			}
			
			int iInterval = helper.m_iInterval;
			if (iInterval < 1)
				iInterval = 1;
			m_iInterval = iInterval;
				
			// ENDDATE_NONE means the repeat never ends; the previous end value is kept then
			if (helper.m_lRecurrenceEndDate != RecurringHelper.ENDDATE_NONE)
			{
				Date dRepeatEnd = new Date(helper.m_lRecurrenceEndDate);
				sRepeatEnd = Helper.ConvertDate(dRepeatEnd, Helper.FORMAT_CPSFORMAT_DATE, true);
				m_sRepeatEnd = sRepeatEnd;
			}
			
			// Copy all Repeat Exceptions into a tab delimited string
			int iExceptionCount = helper.getExceptionCount();
			// With no exceptions the field is set to null, not to an empty string.
			if (iExceptionCount > 0)
			{
				m_sRepeatExceptions = "";
				for (int i=0; i<iExceptionCount; i++)
				{
					if (i > 0)
						m_sRepeatExceptions += "\t";
					
					long lException = helper.getException(i);
					Date dException = new Date(lException);
					String sException = Helper.ConvertDate(dException, Helper.FORMAT_CPSFORMAT_DATE, true);
					m_sRepeatExceptions += sException;
				}
			}
			else
				m_sRepeatExceptions = null;
		}
		
		// Converts the tab delimited repeat exceptions into the RecurringHelper exception list
		public String toExceptionDates()
		{
			// Stays null when there are no exceptions.
			String sDates = null;
			RecurringHelper helper = new RecurringHelper();
			
			if (m_sRepeatExceptions != null && m_sRepeatExceptions.length() > 0)
			{
				// Trimming removes a leading tab, which would otherwise give an empty first entry.
				// For example, two dates joined by one tab become two exceptions.
				String[] sValues = m_sRepeatExceptions.trim().split("\\t");
				int iCount = 0;
				if (sValues != null)
					iCount = sValues.length;
				for (int i=0; i<iCount; i++)
				{
					helper.addException(sValues[i]);
				}
				sDates = helper.getExceptions();
			}
			
			return(sDates);
		}
		
		/**
		 * Maps the PC day-mask values to a bit mask where Sunday is 1 and Saturday is 64.
		 * Combinations are sums of these bits: every day is 127 (all seven bits), weekdays are 62
		 * (2+4+8+16+32) and weekend is 65 (1+64). A value outside the DAYMASK constants is
		 * returned unchanged.
		 */
		private int convertDayMaskToAndroid(int iPCDayMask)
		{
			switch(iPCDayMask)
			{
			case DAYMASK_EVERYDAY: iPCDayMask = RecurringHelper.DAYOFWEEK_ALL; break;
			case DAYMASK_WEEKDAYS: iPCDayMask = RecurringHelper.DAYOFWEEK_WEEKDAYS;  break;
			case DAYMASK_WEEKEND:  iPCDayMask = RecurringHelper.DAYOFWEEK_WEEKENDS;  break;
			case DAYMASK_SUNDAY:   iPCDayMask = RecurringHelper.DAYOFWEEK_SUNDAY;   break;
			case DAYMASK_MONDAY:   iPCDayMask = RecurringHelper.DAYOFWEEK_MONDAY;   break;
			case DAYMASK_TUESDAY:  iPCDayMask = RecurringHelper.DAYOFWEEK_TUESDAY;   break;
			case DAYMASK_WEDNESDAY:iPCDayMask = RecurringHelper.DAYOFWEEK_WEDNESDAY;   break;
			case DAYMASK_THURSDAY: iPCDayMask = RecurringHelper.DAYOFWEEK_THURSDAY;  break;
			case DAYMASK_FRIDAY:   iPCDayMask = RecurringHelper.DAYOFWEEK_FRIDAY;  break;
			case DAYMASK_SATURDAY: iPCDayMask = RecurringHelper.DAYOFWEEK_SATURDAY;  break;
			default: break;
			}
			
			return(iPCDayMask);
		}

		
		/**
		 * Inverse of convertDayMaskToAndroid, but only the three named combinations and the single
		 * days are matched. Any other combination, such as Monday plus Wednesday (2+8 = 10), comes
		 * back as the raw bit mask.
		 */
		private int convertDayMaskToPC(int iDayMask)
		{
			switch(iDayMask)
			{
			case RecurringHelper.DAYOFWEEK_ALL: iDayMask = DAYMASK_EVERYDAY; break;
			case RecurringHelper.DAYOFWEEK_WEEKDAYS:  iDayMask = DAYMASK_WEEKDAYS; break; 
			case RecurringHelper.DAYOFWEEK_WEEKENDS:  iDayMask = DAYMASK_WEEKEND;  break;
				
			case RecurringHelper.DAYOFWEEK_SUNDAY:  iDayMask = DAYMASK_SUNDAY;      break;
			case RecurringHelper.DAYOFWEEK_MONDAY:  iDayMask = DAYMASK_MONDAY;      break;
			case RecurringHelper.DAYOFWEEK_TUESDAY:  iDayMask = DAYMASK_TUESDAY;     break;
			case RecurringHelper.DAYOFWEEK_WEDNESDAY:  iDayMask = DAYMASK_WEDNESDAY;   break;
			case RecurringHelper.DAYOFWEEK_THURSDAY: iDayMask = DAYMASK_THURSDAY;    break;
			case RecurringHelper.DAYOFWEEK_FRIDAY: iDayMask = DAYMASK_FRIDAY;      break;
			case RecurringHelper.DAYOFWEEK_SATURDAY: iDayMask = DAYMASK_SATURDAY;    break;
			default: break;
			}
			
			return(iDayMask);
		}
	}
}
