/*
 * Runs a two-way sync between the app's local database and a cloud server, using JSON posts over
 * HTTP. sync() drives one run: it loads settings, logs in to get a session and the server's
 * per-table modified times, and pulls changed records page by page into the local tables. It then
 * pushes records changed since the last sync, plus tracked deletions, in batches and logs out. The
 * wireless-id maps link cloud ids to local autoids, and the synced-autoid maps stop records
 * written during the download from being sent back up. Attachments, contact photos and a
 * device-wipe request use the same session, and progress goes to an optional Callback as a stage
 * plus a percent.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.database.Cursor;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import org.json.JSONException;
import org.json.JSONObject;
import android.os.Build;
import android.os.Bundle;
import java.util.Date;
import org.json.JSONArray;
import android.content.ContentValues;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.text.SimpleDateFormat;
import java.io.File;
import java.util.HashMap;
import com.zaldanix.clusbsync.CL_Tables.Attachment.AttachmentInfo;
import com.zaldanix.clusbsync.ClSqlDatabase.CategoryInfo;
import com.zaldanix.clusbsync.ContactsSync.ClxAccount;

/**
 * Holds one run's state per instance; only m_lastSyncTime, the result message fields and the
 * change counters are static, so every instance shares them. The call order that sync() keeps
 * matters: initialize and loadSettings must run before login, because login reads the URL,
 * credentials and native-sync switches that they fill.
 */
public class CloudSync
{
    public static final String 	TAG							= "CloudSync";
    public static final boolean ENABLE = true;
    private static final int    BATCH_SIZE                  = 100;
    private static final int    UPDATE_BATCH_SIZE           = 100;

    /**
     * The same "/v1/" text is also written out literally where loadSettings and the login redirect
     * join a base URL, so every endpoint is that base plus "/v1/" plus a script name such as
     * "login.php".
     */
    private static final String URL_VERSION 	    	    = "/v1/";
    /** The server while the cloudSyncUrl setting holds none: the stand-in on this machine (README). */
    public static final String URL_BASE             	    = "http://localhost:8080";

    /**
     * Values returned by login() and sync(). login passes the server's Result code through when it
     * is positive and carries a message, or when it is 3 or 4. The 9000-range values are made
     * locally: 9000 for a cancelled or push-skipped run, 9001 when login got no JSON reply, and
     * 9999 when sync() caught an exception.
     */
    public static final int			RESULT_SUCCESS					= 0;
    public static final int			RESULT_BADLOGIN					= 1;
    public static final int			RESULT_REDIRECT					= 2;
    public static final int			RESULT_ACCOUNT_DISABLED			= 3;
    public static final int			RESULT_DEVICE_DISABLED			= 4;

    public static final int			RESULT_CANCELED					= 9000;
    public static final int			RESULT_CONNECTIONERROR			= 9001;

    public static final int			RESULT_UNKNOWN					= 9999;

    /**
     * Preference keys. The methods below spell the same key strings out literally, so a renamed
     * key here must also be renamed in loadSettings, saveSettings, login and addDefaultPrefs.
     */
    public static final String PREF_KEY_CLOUD_PASSWORD				= "cloudPassword";
    public static final String PREF_KEY_CLOUD_USERNAME				= "cloudUsername";
    public static final String PREF_KEY_CLOUD_LASTSYNC_A			= "cloudLastSyncA";
    public static final String PREF_KEY_CLOUD_LASTSYNC_D			= "cloudLastSyncD";
    public static final String PREF_KEY_CLOUD_LASTSYNC_T			= "cloudLastSyncT";
    public static final String PREF_KEY_CLOUD_LASTSYNC_M			= "cloudLastSyncM";
    public static final String PREF_KEY_CLOUD_LASTSYNC_H			= "cloudLastSyncH";
    public static final String PREF_KEY_CLOUD_LASTSYNC_Y			= "cloudLastSyncY";
    public static final String PREF_KEY_CLOUD_SYNCURL				= "cloudSyncUrl";
    public static final String PREF_KEY_CLOUD_REREADCLOUD			= "cloudRereadCloud";
    public static final String PREF_KEY_CLOUD_REREADHH				= "cloudRereadHH";
    public static final String PREF_KEY_CLOUD_AUTOSYNCTIME			= "cloudAutoSyncTime";

    /**
     * The stage mode picks the progress table. loadSettings sets it to 1 when neither native
     * contacts nor native calendar sync is on, and calculatePercent then reads m_StagesNoAndroid
     * instead of m_Stages.
     */
    public static final int         STAGEMODE_NORMAL      = 0;
    public static final int         STAGEMODE_NOANDROID   = 1;

    /**
     * Stage numbers are passed to Callback.onStage and used as indexes into the progress tables.
     * Downloads use 1 to 6 and uploads use 8 to 13, both in m_iTypes order, while 7 and 14 report
     * progress from the native contacts and calendar helpers.
     */
    public static final int        STAGE_START						= 0;
    public static final int        STAGE_DOWNLOAD_CONTACTS			= 1;
    public static final int        STAGE_DOWNLOAD_EVENTS			= 2;
    public static final int        STAGE_DOWNLOAD_TODOS				= 3;
    public static final int        STAGE_DOWNLOAD_MEMOS				= 4;
    public static final int        STAGE_DOWNLOAD_HISTORY 			= 5;
    public static final int        STAGE_DOWNLOAD_CATEGORY			= 6;
    public static final int        STAGE_SYNC_TO_ANDROIDDB			= 7;
    public static final int        STAGE_SEND_CONTACTS 				= 8;
    public static final int        STAGE_SEND_EVENTS				= 9;
    public static final int        STAGE_SEND_TODOS					= 10;
    public static final int        STAGE_SEND_MEMOS					= 11;
    public static final int        STAGE_SEND_HISTORY				= 12;
    public static final int        STAGE_SEND_CATEGORY				= 13;
    public static final int        STAGE_SYNC_FROM_ANDROIDDB		= 14;
    public static final int        STAGE_COMPLETE					= 15;

    /**
     * onStage receives a stage number and an overall percent computed by calculatePercent.
     * onComplete is called through this class's onComplete() near the end of sync(), after
     * settings are saved and every cursor is closed.
     */
    public static interface Callback {
        void    onStage(int iStage, int iPercent);
        void    onComplete();
    }

    private static final    int          TYPES            	= 6;    // Contacts, Calendar, Tasks, Notes, Call History, CATEGORY
    /**
     * Cloud table names, kept index-aligned with m_iTypes, m_lastSyncTime and m_iSync. getData
     * sends the name as Table and reads the reply array under the same key, and
     * getTableName/getTableType convert between a name and a type code by array position.
     */
    private static final 	String[] 	 m_sTables			= { "Contacts", "Calendar", "Tasks", "Notes", "History", "Category" };
    // Record type codes: 'A', 'D', 'T', 'M', 'H', 'Y'
    private static final 	int[] 		 m_iTypes			= { 65, 68, 84, 77, 72, 89 };
    /**
     * Per-type start time of the last successful run, in local milliseconds, with 0 meaning never.
     * It is static, loaded and saved through the cloudLastSync preferences, and it bounds both the
     * download (the Modified field) and the upload (the modifiedHH>? query).
     */
    private static 			long[] 		 m_lastSyncTime		= {0,0,0,0,0,0};
	/**
	 * Per-type sync mode read from the cloudSync preferences. A value of 1 or 2 lets
	 * processChangesFromCloud download the type, and 1 or 3 lets processChangesFromHH upload it. A
	 * value of 0 skips both, and a successful run then resets that type's last sync time to 0.
	 */
	private 	 			int[] 		 m_iSync 			= {1,1,1,1,1,1};
    /**
     * Message, link and warning level from the last login reply. They are static so other code can
     * read them after the run, and each new instance clears them.
     */
    public static            String       sResultMessage  = null;
    public static            String       sResultUrl  	= null;
    public static            int          iResultWarning  = 0;

    /**
     * Counts of records written from the cloud in this run, one per updateEvent, updateContact or
     * updateTask call. initialize resets them.
     */
    public static int		                iCalendarChangesFromCloud  	= 0;
    public  static int               iContactChangesFromCloud  = 0;
    public static int		                iTaskChangesFromCloud   	= 0;

    /**
     * Type code of the table being downloaded; processUpdateBatch hands it to updateRecord to
     * choose the per-type writer.
     */
    private int m_iCurrentType  = 0;

    /**
     * Base endpoint ending in "/v1/"; every request URL is this plus a script name. A login
     * redirect may replace it for the rest of the run.
     */
    private                 String       m_sURL          			= null;
    /**
     * Redirect base sent by the server, without the "/v1/" suffix; saveSettings stores it as the
     * cloudSyncUrl preference when it is set.
     */
    private                 String       m_sRedirect          		= null;
    private                 String       m_sUsername     			= null;
    private                 String       m_sPassword     			= null;
    /**
     * Session token returned by login; every later request sends it as Session.
     */
    private                 String       m_sSession 				= null;
    /**
     * Device id from the uniqueDeviceID preference, sent with each login.
     */
    private                 String       m_sDeviceId 				= null;

/**
 * Color and color index of the no-category record, loaded in initialize. addOrUpdateCategories
 * uses them for the index -2 and color fffffffe markers, and both stay -1 when that record is
 * missing.
 */
private int m_iNoCategoryColor = -1;
private int m_iNoCategoryColorIndex = -1;

    /**
     * Local clock minus server clock in milliseconds, taken from the login reply's Servertime.
     * Adding it turns a server time into a local one; subtracting it turns a local time into a
     * server one, as getData does for Modified.
     */
    private long            m_lServerDiff   			= 0;

    /**
     * Server's last modified time per table from the login reply, in the server clock. getData
     * skips a table when the last sync is later than this value plus m_lServerDiff.
     */
    private long            m_lModifiedA               	= 0;
    private long            m_lModifiedD               	= 0;
    private long            m_lModifiedT               	= 0;
    private long            m_lModifiedM               	= 0;
    private long            m_lModifiedH               	= 0;
    private long            m_lModifiedY              	= 0;
  /**
   * Autoids written or deleted by this run's download, one map per type. The upload cursors skip
   * these ids so cloud changes are not echoed back. The updateX methods and updateRecord fill
   * them, and initialize recreates them.
   */
  private Hashtable<Long, Boolean> m_mapSyncedAutoidA = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidD = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidT = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidH = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidY = null;

    /**
     * Entries of the form "cloudId\tpictureFile", queued by getContact during the contact upload
     * and sent by sendPictures once the contact records are done.
     */
    private ArrayList<String> m_listPictures = null;

    private              Context      m_cContext         = null;
  /**
   * Start of this run, taken just before login. It is stamped into modifiedHH of downloaded
   * records and saved as the new last sync time when the run succeeds.
   */
  private long                              m_lSyncStart              = 0L;
    /**
     * Reread flags read from preferences. m_bRereadPC makes getData fetch whole tables, and
     * m_bRereadHH makes the upload send every local record as not deleted. sync() clears both only
     * after a successful run.
     */
    private              boolean      m_bRereadPC        = false;
  private boolean                           m_bRereadHH               = false;
    /**
     * Set by cancel(), possibly from another caller. The loops test it between records and
     * batches, and sync() reports RESULT_CANCELED whenever it is set.
     */
    private              boolean      m_bCancel          = false;
    /**
     * Set by a failed update.php call or by an exception during the upload; while it is set,
     * sync() does not save new last sync times.
     */
    private              boolean      m_bSendFailed      = false;
    /**
     * Set when getData gets no usable reply, or when processChangesFromCloud throws.
     */
    private              boolean      m_bDownloadFailed  = false;
    private              boolean      m_bLastSyncSucceeded	= false;	// If the last sync succeeded this will be true

    /**
     * Native sync switches read from the syncAndroid...ToPC preferences. They decide whether
     * deletes go through the native helpers, whether native sync runs first, and whether stage
     * mode 1 applies.
     */
    private boolean m_bSyncToAndroidContact 	= false;
    private boolean m_bSyncToAndroidCalendar 	= false;
    /**
     * Native sync helpers created in initialize; cancel() forwards to them, and they report
     * progress through m_cSyncCallbackA and m_cSyncCallbackD.
     */
    private ContactsSyncInterface m_cContactsSync = null;
    private CalendarSync		  m_cCalendarSync = null;
  /**
   * Cloud id to autoid, one map per type. getAutoIdFromPPPId builds each one lazily from the local
   * table, and the updateX methods keep it current when they insert a record or rebind a
   * duplicate.
   */
  private Hashtable<String, Long> m_mapWirelessToAutoidA = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidD = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidT = null;
  private Hashtable<String, Long>           m_mapWirelessToAutoidM    = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidH = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidY = null;
  /**
   * Autoid to cloud id. getPPPIdFromAutoId builds each one once from the forward map on first use;
   * entries added to the forward map afterwards are not copied into it.
   */
  private Hashtable<Long, String> m_mapWirelessToAutoidReverseA = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseD = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseT = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseM = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseH = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseY = null;

  /**
   * Upload cursors opened by the getNextX methods on their first call and advanced on later calls;
   * onComplete closes any that are still open.
   */
  private Cursor                            m_cursorRecordsA          = null;
    private Cursor m_cursorRecordsD = null;
    private Cursor m_cursorRecordsT = null;
    private Cursor m_cursorRecordsM = null;
    private Cursor m_cursorRecordsH = null;
    private Cursor m_cursorRecordsY = null;
    /**
     * Cursors over the deletion-tracking rows since the last sync; getNextDelete closes and nulls
     * each one when it runs out.
     */
    private Cursor m_cursorDeletedA = null;
    private Cursor m_cursorDeletedD = null;
    private Cursor m_cursorDeletedT = null;
    private Cursor m_cursorDeletedM = null;
    private Cursor m_cursorDeletedH = null;
    private Cursor m_cursorDeletedY = null;

    /**
     * Progress callbacks handed to the native helpers; initialize shows how their stages map onto
     * stages 7 and 14.
     */
    private ContactsSync.SyncCallback m_cSyncCallbackA		= null;
    private ContactsSync.SyncCallback m_cSyncCallbackD		= null;

    public Callback m_cSyncCallback	= null;

    /**
     * Maps the upper-cased category name to its category info and is loaded in initialize.
     * addOrUpdateCategories adds new names to it so later records in the same run find them, and
     * getCategoryColorList reads colors from it.
     */
    private Hashtable<String, ClSqlDatabase.CategoryInfo> m_cCategories = null;

    /**
     * User labels 1 to 9. initialize loads them from the database, non-empty Label1..Label9 values
     * from downloaded contacts overwrite them, and updateUserLabels writes them back.
     */
    private String[]     m_sUserLabels = new String[9];  // User Labels if any
// 1 when not syncing with Android contacts or calendar
    private int          m_iStageMode  = STAGEMODE_NORMAL;

    /**
     * Cached answer of useOneCategoryForAllConduits: 0 means not yet decided, 1 means one shared
     * category list, and -1 means separate lists per conduit. initialize resets it to 0.
     */
    private int         		 m_iUseOneCategoryForAllConduits = 0;

    /**
     * Contact ids whose linked records changed in this run; updateChangedLinkedContactIds
     * recomputes hasHistory for each one and then clears the set.
     */
    protected Hashtable<Long, Boolean> m_hashChangedLinkedContactIds = new Hashtable<Long, Boolean>();
    /**
     * Linked names, phones and emails from downloaded contacts; processChangesFromCloud hands the
     * list to PPPSync.updateContactLinks after all types are downloaded.
     */
    public ArrayList<PPPSync.LinkInfo> m_listLinkInfo = new ArrayList<PPPSync.LinkInfo>();

    // Progress percentage reached at each stage
    private final int[] m_Stages = {
    		0,					// Start
    		10,					// Contacts
            20,					// Calendar
            30,					// Tasks
            40,					// Notes
            45,					// History
            48,					// Category
    		50,					// Sync to Android DB
            60,					// Contacts
            70,					// Calendar
            75,					// Tasks
            80,					// Notes
            85,					// History
            90,					// Category
            95,					// Sync from Android DB
    		100					// Complete
    	};

    /**
     * Same layout as m_Stages, used when the stage mode is 1. Downloads get a larger share of the
     * bar, and stages 7 and 14 get no span because native sync is off. calculatePercent takes a
     * stage's entry as its start and the next stage's entry as its end.
     */
    private final int[] m_StagesNoAndroid = {
		0,					   // Start
		10,				       // Contacts
        20,					   // Calendar
        30,					   // Tasks
        40,					   // Notes
        45,					   // History
        50,					   // Category
        60,				 	   // Sync to Android DB
        60,                    // Contacts
        70,				       // Calendar
        80,					   // Tasks
        90,                    // Notes
        95,                    // History
		98,					   // Category
        100,				   // Sync from Android DB
		100                    // Complete
	};
	private boolean    m_bCloudChanged       = false; //True if we detect changes made in the cloud
	private boolean    m_bDeviceChanged      = false; //True if we detect changes made on the device
    public int m_iLastLoginResult = 0;
    /**
     * m_bSyncAttachments is the switch for the run. login sets it true only when the server
     * reply's Files is true and m_bSyncAttachmentsCloud, read from the syncAttachmentsCloud
     * preference, is also true.
     */
    private boolean m_bSyncAttachments = false;
    private boolean m_bSyncAttachmentsCloud = false;

    // Field name to column id maps for each record type
    private static Hashtable<String, Short> m_sMapA;
    /**
     * Each map pairs a JSON key with a column index in that table's FIELDS_ALL array and cursor.
     * The same maps drive the download (updateX) and the upload (getX).
     */
    private static Hashtable<String, Short> m_sMapD;
    private static Hashtable<String, Short> m_sMapT;
    private static Hashtable<String, Short> m_sMapM;
    private static Hashtable<String, Short> m_sMapH;
    private static Hashtable<String, Short> m_sMapY;

    /**
     * Special columns are recognised by number in the updateX and getX methods. Changing a number
     * here means changing the matching branches there as well, e.g. Category 127 for contacts or
     * 21 for events.
     */
    static
    {
        // Contacts: Category 127, Birthday/Anniversary 105/106, Label1-9 at 108-116, Photo 103 and
        // LinkedContacts 135 are handled by number in updateContact and getContact. Every other
        // key is copied as plain text.
        m_sMapA = new Hashtable<String, Short>();
        m_sMapA.put("Category", (short) 127);
        m_sMapA.put("Private", (short) 128);
        m_sMapA.put("Note", (short) 79);
        m_sMapA.put("Prefix", (short) 50);
        m_sMapA.put("First", (short) 13);
        m_sMapA.put("Middle", (short) 16);
        m_sMapA.put("Last", (short) 15);
        m_sMapA.put("Suffix", (short) 52);
        m_sMapA.put("Nickname", (short) 19);
        m_sMapA.put("FileAs", (short) 2);
        m_sMapA.put("Company", (short) 77);
        m_sMapA.put("Title", (short) 78);
        m_sMapA.put("Email1", (short) 9);
        m_sMapA.put("Email2", (short) 10);
        m_sMapA.put("Email3", (short) 11);
        m_sMapA.put("Spouse", (short) 107);
        m_sMapA.put("Children", (short) 104);
        m_sMapA.put("Birthday", (short) 105);
        m_sMapA.put("Anniversary", (short) 106);
        m_sMapA.put("Photo", (short) 103);
        m_sMapA.put("User1", (short) 117);
        m_sMapA.put("User2", (short) 118);
        m_sMapA.put("User3", (short) 119);
        m_sMapA.put("User4", (short) 120);
        m_sMapA.put("User5", (short) 121);
        m_sMapA.put("User6", (short) 122);
        m_sMapA.put("User7", (short) 123);
        m_sMapA.put("User8", (short) 124);
        m_sMapA.put("User9", (short) 125);
        m_sMapA.put("Label1", (short) 108);
        m_sMapA.put("Label2", (short) 109);
        m_sMapA.put("Label3", (short) 110);
        m_sMapA.put("Label4", (short) 111);
        m_sMapA.put("Label5", (short) 112);
        m_sMapA.put("Label6", (short) 113);
        m_sMapA.put("Label7", (short) 114);
        m_sMapA.put("Label8", (short) 115);
        m_sMapA.put("Label9", (short) 116);
        m_sMapA.put("Phone1", (short) 40);
        m_sMapA.put("Phone2", (short) 41);
        m_sMapA.put("Phone3", (short) 42);
        m_sMapA.put("Phone4", (short) 43);
        m_sMapA.put("Phone5", (short) 44);
        m_sMapA.put("Phone6", (short) 45);
        m_sMapA.put("Phone7", (short) 46);
        m_sMapA.put("Phone8", (short) 47);
        m_sMapA.put("Phone9", (short) 48);
        m_sMapA.put("Phone10", (short) 49);
        m_sMapA.put("PhoneLabel1", (short) 30);
        m_sMapA.put("PhoneLabel2", (short) 31);
        m_sMapA.put("PhoneLabel3", (short) 32);
        m_sMapA.put("PhoneLabel4", (short) 33);
        m_sMapA.put("PhoneLabel5", (short) 34);
        m_sMapA.put("PhoneLabel6", (short) 35);
        m_sMapA.put("PhoneLabel7", (short) 36);
        m_sMapA.put("PhoneLabel8", (short) 37);
        m_sMapA.put("PhoneLabel9", (short) 38);
        m_sMapA.put("PhoneLabel10", (short) 39);
        m_sMapA.put("Address1", (short) 71);
        m_sMapA.put("Address2", (short) 72);
        m_sMapA.put("Address3", (short) 73);
        m_sMapA.put("City1", (short) 53);
        m_sMapA.put("City2", (short) 54);
        m_sMapA.put("City3", (short) 55);
        m_sMapA.put("State1", (short) 68);
        m_sMapA.put("State2", (short) 69);
        m_sMapA.put("State3", (short) 70);
        m_sMapA.put("Zip1", (short) 74);
        m_sMapA.put("Zip2", (short) 75);
        m_sMapA.put("Zip3", (short) 76);
        m_sMapA.put("Country1", (short) 56);
        m_sMapA.put("Country2", (short) 57);
        m_sMapA.put("Country3", (short) 58);
        m_sMapA.put("Url1", (short) 95);
        m_sMapA.put("Url2", (short) 96);
        m_sMapA.put("Url3", (short) 97);
        m_sMapA.put("IM1", (short) 89);
        m_sMapA.put("IM2", (short) 90);
        m_sMapA.put("IM3", (short) 91);
        m_sMapA.put("IMLabel1", (short) 86);
        m_sMapA.put("IMLabel2", (short) 87);
        m_sMapA.put("IMLabel3", (short) 88);
        // LinkedContacts also brings the separate LinkedPhones and LinkedEmails keys with it. On
        // upload, column 135 is read together with column 134.
        m_sMapA.put("LinkedContacts", (short) 135);

        // Events: StartTime/EndTime (20/29) and their UTC forms (3/4) travel as date strings.
        // Contacts (23) brings Phones and Emails keys with it, and ParentId (28) travels as the
        // parent event's cloud id.
        m_sMapD = new Hashtable<String, Short>();
        m_sMapD.put("Category", (short) 21);
        m_sMapD.put("Private", (short) 24);
        m_sMapD.put("Subject", (short) 1);
        m_sMapD.put("Location", (short) 18);
        m_sMapD.put("Note", (short) 17);
        m_sMapD.put("Contacts", (short) 23);
        m_sMapD.put("StartTime", (short) 20);
        m_sMapD.put("EndTime", (short) 29);
        m_sMapD.put("StartTimeUTC", (short) 3);
        m_sMapD.put("EndTimeUTC", (short) 4);
        m_sMapD.put("Allday", (short) 5);
        m_sMapD.put("TimeZone", (short) 14);
        m_sMapD.put("TimeZoneInfo", (short) 35);
        m_sMapD.put("AlarmMins", (short) 6);
        m_sMapD.put("Completed", (short) 36);
        m_sMapD.put("RRule", (short) 11);
        m_sMapD.put("ParentId", (short) 28);
        m_sMapD.put("Exdate", (short) 12);
        m_sMapD.put("BusyStatus", (short) 37);

        // Tasks: AlarmTime (8) travels in local time while DueDate and StartDate are UTC, and
        // Priority (3) travels together with MaxPriority.
        m_sMapT = new Hashtable<String, Short>();
        m_sMapT.put("Category", (short) 9);
        m_sMapT.put("Private", (short) 14);
        m_sMapT.put("Subject", (short) 1);
        m_sMapT.put("Location", (short) 7);
        m_sMapT.put("Project", (short) 20);
        m_sMapT.put("Note", (short) 6);
        m_sMapT.put("Status", (short) 10);
        m_sMapT.put("PriorityString", (short) 12);
        m_sMapT.put("RRule", (short) 21);
        m_sMapT.put("Contacts", (short) 16);
        m_sMapT.put("StartDate", (short) 13);
        m_sMapT.put("DueDate", (short) 4);
        m_sMapT.put("AlarmTime", (short) 8);
        m_sMapT.put("Priority", (short) 3);
        m_sMapT.put("PercentComplete", (short) 11);

        m_sMapM = new Hashtable<String, Short>();
        m_sMapM.put("Category", (short) 4);
        m_sMapM.put("Private", (short) 5);
        m_sMapM.put("Subject", (short) 1);
        m_sMapM.put("Note", (short) 9);

        // History: TimeStamp (6) travels in local time, and Contacts (13) is resolved to local
        // contact ids on download.
        m_sMapH = new Hashtable<String, Short>();
        m_sMapH.put("Category", (short) 3);
        m_sMapH.put("Private", (short) 8);
        m_sMapH.put("Subject", (short) 9);
        m_sMapH.put("Note", (short) 10);
        m_sMapH.put("Type", (short) 11);
        m_sMapH.put("TimeStamp", (short) 6);
        m_sMapH.put("Duration", (short) 7);
        m_sMapH.put("Contacts", (short) 13);

        // Categories have no special columns on upload; every value is sent and stored as text,
        // and only the color fields get fill-in rules in updateCategory.
        m_sMapY = new Hashtable<String, Short>();
        m_sMapY.put("Private", (short) 17);
        m_sMapY.put("Name", (short) 1);
        m_sMapY.put("Color", (short) 2);
        m_sMapY.put("ColorIndex", (short) 6);
        m_sMapY.put("Contacts", (short) 10);
        m_sMapY.put("Calendar", (short) 11);
        m_sMapY.put("Tasks", (short) 12);
        m_sMapY.put("Notes", (short) 13);
        m_sMapY.put("History", (short) 16);
    }

    /**
     * Clearing the static result fields here means a new instance hides any message left by an
     * earlier run. All other state is set in initialize and loadSettings at the start of sync().
     */
    public CloudSync(Context cContext)
	{
    	super();
        m_cContext = cContext;
sResultMessage	= null;
sResultUrl		= null;
iResultWarning  = 0;
	}

	private byte[] getInetData(String sUrl, byte[] baSend)
	{
		return getInetData(sUrl, baSend, "application/json");
	}

	/**
	 * POSTs baSend and returns the whole response body only on HTTP 200. Any other status, a
	 * failed connect or a read error is logged and gives null, so callers treat null as a failed
	 * request. The body headers and output are set only when there is something to send; a null or
	 * empty baSend posts without a body.
	 */
	private byte[] getInetData(String sUrl, byte[] baSend, String sContentType)
	{
		HttpURLConnection connection 	= null;
		byte[]            baBuffer 		= new byte[8192];
		byte[]            baRet 		= null;

		try
		{
			URL url        = new URL(sUrl);
			connection     = (HttpURLConnection)url.openConnection();
		    connection.setRequestMethod("POST");
		    connection.setDoInput(true);

		    // Output must be enabled before connect(); a request without a body leaves it off.
		    if (baSend != null && baSend.length > 0)
		    {
			    connection.setDoOutput(true);
			    connection.setRequestProperty("Content-length", Long.toString(baSend.length));
			    connection.setRequestProperty("Content-type", sContentType);
			    connection.setUseCaches(false);
			    connection.setDefaultUseCaches(false);
		    }

		    // Only a read timeout of 30 seconds is set; it applies to each blocking read on the
		    // connection.
		    connection.setReadTimeout(30000);
		    connection.connect();

		    if (baSend != null && baSend.length > 0)
		    {
		    	OutputStream output = connection.getOutputStream();
		    	output.write(baSend);
		    	output.flush();
		    	output.close();
		    }

		    int     iResponse = -1;
		    String  sResponseMessage = null;

		    // getResponseCode can throw on a broken connection. The exception text is kept and
		    // iResponse stays -1, which sends control into the error branch below.
		    try
		    {
			    iResponse        = connection.getResponseCode();
				sResponseMessage = null;
		    }
		    catch(IOException e)
		    {
				sResponseMessage = e.toString();
		    }

		    if (iResponse == HttpURLConnection.HTTP_OK)
		    {
			    DataInputStream distream               = new DataInputStream(connection.getInputStream());
			    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(8192);
			    int                   iData                 = distream.read(baBuffer);
			
			    // read returns -1 at end of stream; each chunk of up to 8192 bytes is appended
			    // until then.
			    while(iData >= 0)
			    {
					byteArrayOutputStream.write(baBuffer, 0, iData);
			    	iData = distream.read(baBuffer);
			    }
			
			    distream.close();
			    baRet = byteArrayOutputStream.toByteArray();
			}
			else
			{
				if (sResponseMessage != null && sResponseMessage.length() != 0)
					sResponseMessage += " (" + connection.getResponseMessage() + ")"; // append the exception message to the response message from the server
				else
					sResponseMessage = connection.getResponseMessage();

				if (sResponseMessage != null && sResponseMessage.length() > 0)
					Log.d(TAG, "getInetData(" + sUrl + ") error responseCode " + iResponse + ", responseMessage " + sResponseMessage);
				else
					Log.d(TAG, "getInetData(" + sUrl + ") error responseCode " + iResponse);
            }
		}
		catch(Exception e)
		{
			Log.e(TAG, "getInetData()", e);
		}
		finally
		{
			// disconnect runs on every path, including after an exception.
			if (connection != null)
				connection.disconnect();
		}

		return baRet;
	}

    /**
     * Returns "" instead of null when the key is missing or getString throws, so callers can call
     * length() without a null check.
     */
    private String jsonGetString(JSONObject j, String sName)
    {
        String sRet = "";
        try {
            sRet = j.getString(sName);
        } catch (JSONException e) {
        }
        return sRet;
    }
    /**
     * A missing or unreadable value gives iDefault; callers pass -1 or 0 to tell "absent" apart
     * from real codes.
     */
    private int jsonGetInt(JSONObject j, String sName, int iDefault)
    {
        int iRet = iDefault;
        try {
            iRet = j.getInt(sName);
        } catch (JSONException e) {
        }
        return iRet;
    }

    /**
     * A missing key gives "" and StringToDate turns that into 0, so 0 here means no date.
     */
    private long jsonGetDate(JSONObject j, String sName)
    {
        return StringToDate(jsonGetString(j, sName));
    }

    /**
     * A missing or non-boolean value gives bDefault.
     */
    private boolean jsonGetBoolean(JSONObject j, String sName, boolean bDefault)
    {
        boolean bRet = bDefault;
        try {
            bRet = j.getBoolean(sName);
        } catch (JSONException e) {
        }
        return bRet;
    }

    /**
     * Encodes the request and decodes the reply with the platform default charset. A failed
     * request comes back as "" rather than null.
     */
    private String getInetString(String sURI, String sSend)
	{
			byte[]		baRet  = getInetData(sURI, sSend.getBytes());
			String		sRet = null;
	
			if (baRet == null)
				return "";

			sRet = new String(baRet);
	
			return sRet;
	}

    /**
     * Tries up to five times and sleeps 5 seconds after each empty reply, including the last one.
     * A dead server therefore costs five connection attempts plus about 25 seconds of sleep. A
     * reply that is still empty, or is not JSON, makes the parse throw; both texts are logged and
     * null is returned, which callers treat as a failed call.
     */
    private JSONObject getInetJson(String sURI, JSONObject json)
    {
        JSONObject jsonRet = null;
        String     sRet    = null;

        for(int iRetry=0; iRetry < 5; iRetry++)
        {
            sRet = getInetString(sURI, json.toString());

            if (sRet == null || sRet.length() == 0)
            {
                Log.d(TAG, "getInetJson() failed, trying again in 5 seconds (retry #" + (iRetry + 1) + ")");
                // An interrupt only cuts the wait short; the retry loop keeps going.
                try { Thread.sleep(5000); } catch(InterruptedException e) { }
            }
            else
                break;
        }

        try
        {
            jsonRet = new JSONObject(sRet);
        }
        catch(JSONException e)
        {
            Log.e(TAG, "getInetJson()", e);
            Log.d(TAG, "Sent: "     + json.toString());
            Log.d(TAG, "Received: " + sRet);
        }

        return jsonRet;
    }

    /**
     * One attachment row from the cloud list. RecordType holds the numeric codes from
     * stringToRecordType (1, 2, 3, 4, 7, 8), RecordID is the owning record's cloud id, and
     * ModifiedTime is parsed in UTC.
     */
    private static class CloudAttachmentData
    {
        public String AttachmentID  = null;
        public String AttachmentName  = null;
        public String RecordID   	= null;
        public int    RecordType   	= 0;
        public long   ModifiedTime	= 0;
        public long   Size       	= 0;
        public long   CRC 			= 0;
    }
    /**
     * Cloud attachment list, fetched at most once per instance by getCloudAttachmentsIfNeeded;
     * null means it has not been fetched yet.
     */
    private ArrayList<CloudAttachmentData> m_arrayAttachments = null;

    /**
     * Fetches one page of up to 100 changed rows of one table. It returns null both when the table
     * is skipped as unchanged and when the request fails. Only the failure sets m_bDownloadFailed,
     * so a skipped table does not fail the run.
     */
    private JSONArray getData(int iType, long lLastSync, int iOffset) {
        String sUrl = m_sURL + "getdata.php";
        JSONObject joRequest = new JSONObject();
        JSONArray joData = null;
        String sTable = m_sTables[iType];
        long lModified = 0;

        // Picks the server's modified time for this type index; the index order follows m_iTypes.
        if (iType == 0)
            lModified = m_lModifiedA;
        else if (iType == 1)
            lModified = m_lModifiedD;
        else if (iType == 2)
            lModified = m_lModifiedT;
        else if (iType == 3)
            lModified = m_lModifiedM;
        else if (iType == 4)
            lModified = m_lModifiedH;
        else if (iType == 5)
            lModified = m_lModifiedY;

        if (m_bRereadPC) {
            Log.d("CloudSync", "getData(" + (char) m_iTypes[iType] + ") getting all record since Reread is true");
        } else {
            // The skip test is done in the local clock, using the server time plus m_lServerDiff.
            // Example: with the server 60 s behind (diff 60000), a server ModifiedA of 10:00:00
            // becomes 10:01:00 local; a last sync at 10:05:00 local is later, so contacts are not
            // fetched. With lLastSync 0 the test never skips.
            if (lLastSync > lModified + m_lServerDiff) {
                Log.d("CloudSync", "getData(" + (char) m_iTypes[iType] + ") skipping since server unmodified");
                return joData;
            }

            if (lLastSync == 0)
                Log.d("CloudSync", "getData(" + (char)m_iTypes[iType] + ", No Modified Time)");
            else
                Log.d("CloudSync", "getData(" + (char) m_iTypes[iType] + "," + DateToString(lLastSync - m_lServerDiff) + ")");
        }

        try {
            joRequest.put("Session", m_sSession);
            joRequest.put("Table", sTable);

            // Without Modified the server returns the whole table, which is what a reread or a
            // first sync (lLastSync 0) gets. The local time is converted back to the server clock
            // before sending.
            if (!m_bRereadPC && lLastSync > 0)
                joRequest.put("Modified", DateToString(lLastSync - m_lServerDiff));

            // A page size of 100 matches the caller's test for a short last page, and Offset is
            // 100 times the page number.
            joRequest.put("Limit", "100");
            joRequest.put("Offset", "" + iOffset);

            JSONObject jo = getInetJson(sUrl, joRequest);

            if (jo != null) {
                Log.d("CloudSync", "Object: " + jo.toString());
                // getJSONArray throws when the reply lacks the table key; that leaves joData null
                // and marks the download as failed.
                joData = jo.getJSONArray(sTable);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (joData != null) {
            Log.d("CloudSync", "getData() returning " + joData.length() + " records");
        } else {
            Log.d("CloudSync", "getData() error getting records");
            m_bDownloadFailed = true;
        }

        return joData;
    }//getData()

    /**
     * Downloads the photo for a cloud contact id and writes it as picture_<autoid>.jpg in the
     * pictures folder. A reply of 10 bytes or fewer counts as no photo and returns false, and the
     * caller then does not store a picture path.
     */
    private boolean getContactPhoto(String sPhotoId, long lContactId) {
        Log.d("CloudSync", "getContactPhoto() " + sPhotoId);
        String sUrl = m_sURL + "get_photo.php";
        JSONObject joRequest = new JSONObject();

		try {
			joRequest.put("Session", m_sSession);
			joRequest.put("Id", sPhotoId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        byte[] bReturn = getInetData(sUrl, joRequest.toString().getBytes());

        if (bReturn != null && bReturn.length > 10) {
            String sPath = App.getStorageLocationPictures() + "picture_" + lContactId + ".jpg";

            Utility.binaryToFile(sPath, bReturn, 0, bReturn.length);

            return true;
        }

        return false;
    }//getContactPhoto()

    private int login() {
        return login(null);
    }//login()

    /**
     * Posts the credentials and device info, then keeps the session, server clock offset,
     * per-table modified times and the attachment switch from the reply. Returns 0 on success; 1
     * when credentials are missing or the server gives no usable code; the server's Result when it
     * carries a message or is 3 or 4; and 9001 when no JSON reply arrived. Entries in bExtraInfo
     * are copied into the request as extra keys.
     */
    private int login(Bundle bExtraInfo) {
        if (m_sUsername == null || m_sUsername.length() == 0 || m_sPassword == null || m_sPassword.length() == 0) {
            Log.d("CloudSync", "login() skipping login, username or password not set");
            return 1;
        }

        String sUrl = m_sURL + "login.php";
        JSONObject joRequest = new JSONObject();

        try {
            joRequest.put("Username", m_sUsername);
            joRequest.put("Password", Utility.md5(m_sPassword));
            joRequest.put("DeviceId", m_sDeviceId);
            joRequest.put("Build", Utility.getVersionCode(m_cContext));
            joRequest.put("Platform", 3);
            joRequest.put("Version", Build.VERSION.RELEASE);

            if (bExtraInfo != null) {
                for (String s : bExtraInfo.keySet()) {
                    joRequest.put(s, bExtraInfo.get(s));
                }
            }

            // Send the sync start and native contacts/calendar setting
            String sInfo = "Sync=" + CloudSyncService.m_syncStart;
            // Info is made of ';'-separated key=value pairs. Example of the tail: both native
            // syncs on, push preference 1 and an auto-sync time of 900000 ms give
            // ";Native=AD;Push=1;Auto=15". Auto is in minutes, from milliseconds divided by 60000.
            if (m_bSyncToAndroidContact || m_bSyncToAndroidCalendar) {
                sInfo += ";Native=";
                sInfo += (m_bSyncToAndroidContact ? "A" : "");
                sInfo += (m_bSyncToAndroidCalendar ? "D" : "");
            }

            // Send in the info on if cloud and how often it syncs
            if (App.DB != null) {
                long lAutoSyncTime = App.DB.getPrefLong("cloudAutoSyncTime", 0) / 60000;
                sInfo += ";Push=" + App.DB.getPrefLong("pushSync", 1);
                sInfo += ";Auto=" + lAutoSyncTime;
            }

            joRequest.put("Info", sInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject jo = getInetJson(sUrl, joRequest);

        if (jo != null) {
            Log.d("CloudSync", "Login response: " + jo.toString());

            m_sSession = jsonGetString(jo, "Session");
            String sServerTime = jsonGetString(jo, "Servertime");
            m_lModifiedA = jsonGetDate(jo, "ModifiedA");
            m_lModifiedD = jsonGetDate(jo, "ModifiedD");
            m_lModifiedT = jsonGetDate(jo, "ModifiedT");
            m_lModifiedM = jsonGetDate(jo, "ModifiedM");
            m_lModifiedH = jsonGetDate(jo, "ModifiedH");
            m_lModifiedY = jsonGetDate(jo, "ModifiedY");

            // Servertime is parsed as UTC, and the offset is local minus server. A missing
            // Servertime parses to 0, which makes the offset equal to the current local time.
            long lServerTime = StringToDate(sServerTime);
            m_lServerDiff = System.currentTimeMillis() - lServerTime;

            String sMessage = jsonGetString(jo, "Message");
            String sUrl2    = jsonGetString(jo, "Url");
            int iResultCode  = jsonGetInt(jo, "Result", -1);
            int iWarning  = jsonGetInt(jo, "Warning", -1);

            // Both the server's Files flag and the local preference must be true for attachments
            // to sync in this run.
            m_bSyncAttachments = jsonGetBoolean(jo, "Files", false);
            if (!m_bSyncAttachmentsCloud)
                m_bSyncAttachments = false;

            Log.d("CloudSync", "Sync Attachments: " + m_bSyncAttachments);

            // A wipe request is handled before the result code is checked. onDeviceWipe logs in
            // again with DeviceWipeComplete set to true, and that entry keeps the nested reply
            // from starting a second wipe.
            if (jsonGetBoolean(jo, "DeviceWipe", false)) {
                if (bExtraInfo == null || !bExtraInfo.containsKey("DeviceWipeComplete") || !bExtraInfo.getBoolean("DeviceWipeComplete"))
                    onDeviceWipe();
            }

            // Success needs both a non-empty session and Result 0. A warning that comes with a
            // message is stored for display, and the login still counts as successful.
            if (m_sSession != null && m_sSession.length() > 0 && iResultCode == 0) {
                if (iWarning > 0 && sMessage.length() > 0) {
                    iResultWarning = iWarning;
                    sResultMessage = sMessage;
                    sResultUrl = sUrl2;
                }
                return 0;
            } else if (iResultCode == 2) {
                // We got a redirect request, so we need to auth again on the new server
                m_sRedirect = sUrl2;
                // For a redirect, login is retried against the redirect base. If the base is
                // unchanged or the retry fails, the old URL is restored and m_sRedirect is cleared
                // so saveSettings does not store it. A retry that is itself redirected goes
                // through this same branch recursively.
                String sReturn = m_sURL;
                m_sURL = m_sRedirect + "/v1/";

                if (!m_sURL.contentEquals(sReturn) && login() == 0) {
                    return 0;
                }

                m_sRedirect = null;
                m_sURL = sReturn;
            }

            Log.d("CloudSync", "login() failed, " + jo.toString());

            // A positive code with a message is returned with that message, including a code 2
            // whose retry failed. Codes 3 and 4 are returned even without a message, and anything
            // else is reported as a bad login (1).
            if (iResultCode > 0 && sMessage.length() > 0) {
                sResultMessage = sMessage;
                sResultUrl = sUrl2;
                return iResultCode;
            } else if (iResultCode == 3) {
                return iResultCode;
            } else if (iResultCode == 4) {
                return iResultCode;
            } else {
                return 1;
            }
        }

        return 9001;
    }//login()

    /**
     * Ends the session. The server's Result is only logged and 0 is always returned, so sync()
     * treats logout as successful even when no reply comes back.
     */
    private int logout() {
        String sUrl = m_sURL + "logout.php";
        JSONObject joRequest = new JSONObject();
        int     iReturn = -1;

		try {
			joRequest.put("Session", m_sSession);

            JSONObject jo = getInetJson(sUrl, joRequest);
            if (jo != null) iReturn = jo.getInt("Result");
		} catch (JSONException e) {
            Log.e("CloudSync", "logout() exception, " + e);
		}

        Log.d("CloudSync", "logout() result = " + iReturn);

        return 0;
    }//logout()

    /**
     * Runs one full sync and returns a RESULT code. Native stores go into the database first,
     * cloud changes are applied next, and local changes are sent last, so the upload sees both and
     * skips records the download just wrote. New last sync times are kept only when login,
     * download and every send succeed without a cancel. Settings are saved and onComplete runs on
     * every path except the early push-skip return.
     */
    public int sync() {
        int iReturn = RESULT_CANCELED;

        try {
            updateDisplay(0, 0, 0);

            Log.d("CloudSync", "SYNC START (" + new Date(System.currentTimeMillis()).toString() + ")");
            Log.logToFile("log_syncs.txt", "CloudSync.sync() START");

            initialize();
            loadSettings();

            // A push-started run ('P') stops here when push sync is off. The return happens before
            // updateChangedLinkedContactIds, saveSettings and onComplete, so none of them run on
            // this path.
            if (CloudSyncService.m_syncStart == 'P' && !App.isCloudPushSync(getContext()))
                return iReturn; // Cloud not set to push sync

            // Taken before login, so records changed locally while the run is in progress get a
            // later modifiedHH and are sent on the next run.
            m_lSyncStart = System.currentTimeMillis();

            iReturn = login();

            if (iReturn == RESULT_SUCCESS) {
                syncFromAndroidDb();

                // Local changes are sent only after a successful download, so a failed download
                // also skips the whole upload.
                int iResult = processChangesFromCloud();

                if (iResult == RESULT_SUCCESS) {
                    processChangesFromHH();
                } else {
                    Log.d("CloudSync", "Skipping changes on HH, last result was unsuccessful");
                }

                // logout always returns 0, so from here on iReturn is RESULT_SUCCESS unless an
                // exception or a cancel changes it. Download failure is tracked in iResult, not in
                // iReturn.
                iReturn = logout();

                if (iReturn == RESULT_SUCCESS && iResult == RESULT_SUCCESS && !m_bSendFailed && !m_bCancel) {
                    // Enabled types get this run's start time, and disabled types go back to 0 so
                    // enabling them later fetches and sends their whole table. Downloaded records
                    // carry modifiedHH equal to the start time, and the upload query uses
                    // modifiedHH > last sync, so those records are not sent back on the next run
                    // either.
                    for (int i = 0; i < m_iSync.length; i++) {
                        if (m_iSync[i] != 0)
                            m_lastSyncTime[i] = m_lSyncStart;
                        else
                            m_lastSyncTime[i] = 0;
                    }

                    m_bLastSyncSucceeded = true;
                    Log.d("CloudSync", "Sync successful, saving last modified times");
                } else {
                    m_bLastSyncSucceeded = false;
                }
            }
        } catch (Exception e) {
            Log.e("CloudSync", "sync()", e);

            iReturn = RESULT_UNKNOWN;
        }

        // Runs even after an exception, so the hasHistory updates gathered up to that point are
        // still applied.
        updateChangedLinkedContactIds();

        if (m_bCancel)
            iReturn = RESULT_CANCELED;

        Log.d("CloudSync", "SYNC END (" + new Date(System.currentTimeMillis()).toString() + ")");

        if (iReturn == RESULT_SUCCESS) {
            // Internal events are rebuilt only after a successful reread. A failed run keeps the
            // reread flags set, so the next run rereads again.
            if (m_bRereadPC || m_bRereadHH) {
                Log.d("CloudSync", "Rebuilding internal events due to reread");
                App.DB.rebuildInternalEvents(getContext(), false);
            }

            m_bRereadHH = false;
            m_bRereadPC = false;
        }

        saveSettings();

        // When either side changed and the run was not cancelled, the native stores are flagged
        // for a push and the next native sync is scheduled 30 seconds later.
        if (!m_bCancel && (m_bDeviceChanged || m_bCloudChanged)) {
            // If we imported anything, set to sync with Android
            if (m_bSyncToAndroidContact)
                AndroidSyncService.setFlagContactsToAndroid(true);

            if (m_bSyncToAndroidCalendar)
                AndroidSyncService.setFlagCalendarToAndroid(true);

            DejaLink.scheduleNextAndroidAutoSync(m_cContext, 30 * 1000L, "CloudSync.sync() end of sync");
        }

        if (App.DB != null)
            App.DB.clearContactNextAction();

        onComplete();

        Log.d("CloudSync", "sync() returning " + iReturn);
        Log.logToFile("log_syncs.txt", "CloudSync.sync() END");

        return iReturn;
    }//sync()

    /**
     * Reads the URL, credentials, device id, last sync times and switches from database
     * preferences. Without a database these fields keep their earlier values and only the log
     * lines run. Stored credentials are decrypted and trimmed, and the URL gets "/v1/" appended.
     */
    private void loadSettings() {
        if (App.DB != null) {
            String sUrl = App.DB.getPrefStr("cloudSyncUrl", URL_BASE);
            String sUsername = App.DB.getPrefStr("cloudUsername", "");
            String sPassword = App.DB.getPrefStr("cloudPassword", "");

            m_sURL = sUrl + "/v1/";
            m_sUsername = Encrypt.decrypt(sUsername).trim();
            m_sPassword = Encrypt.decrypt(sPassword).trim();

            m_sDeviceId = App.DB.getPrefStr("uniqueDeviceID", "1234567890");

            m_lastSyncTime[0] = App.DB.getPrefLong("cloudLastSyncA", 0);
            m_lastSyncTime[1] = App.DB.getPrefLong("cloudLastSyncD", 0);
            m_lastSyncTime[2] = App.DB.getPrefLong("cloudLastSyncT", 0);
            m_lastSyncTime[3] = App.DB.getPrefLong("cloudLastSyncM", 0);
            m_lastSyncTime[4] = App.DB.getPrefLong("cloudLastSyncH", 0);
            m_lastSyncTime[5] = App.DB.getPrefLong("cloudLastSyncY", 0);
            m_bRereadHH = (App.DB.getPrefLong("cloudRereadHH", 0) == 1);
            m_bRereadPC = (App.DB.getPrefLong("cloudRereadCloud", 0) == 1);
            m_bSyncAttachmentsCloud = (App.DB.getPrefLong("syncAttachmentsCloud") == 1);
            m_bLastSyncSucceeded = (App.DB.getPrefLong("wirelessLastSyncSucceeded", 0) == 1);
            m_bSyncToAndroidContact = (App.DB.getPrefLong("syncAndroidContactsToPC", 1) == 1);
            m_bSyncToAndroidCalendar = (App.DB.getPrefLong("syncAndroidCalendarToPC", 0) == 1);

            // Stage mode 1 applies when neither native sync is on, so progress then follows
            // m_StagesNoAndroid.
            m_iStageMode = 0;
            if (!m_bSyncToAndroidContact && !m_bSyncToAndroidCalendar)
                m_iStageMode = 1;
        }

        Log.d("CloudSync", "[Settings] LastSync A: " + (m_lastSyncTime[0] == 0 ? "Never" : DateToString(m_lastSyncTime[0], true)));
        Log.d("CloudSync", "[Settings] LastSync D: " + (m_lastSyncTime[1] == 0 ? "Never" : DateToString(m_lastSyncTime[1], true)));
        Log.d("CloudSync", "[Settings] LastSync T: " + (m_lastSyncTime[2] == 0 ? "Never" : DateToString(m_lastSyncTime[2], true)));
        Log.d("CloudSync", "[Settings] LastSync M: " + (m_lastSyncTime[3] == 0 ? "Never" : DateToString(m_lastSyncTime[3], true)));
        Log.d("CloudSync", "[Settings] LastSync H: " + (m_lastSyncTime[4] == 0 ? "Never" : DateToString(m_lastSyncTime[4], true)));
        Log.d("CloudSync", "[Settings] LastSync Y: " + (m_lastSyncTime[5] == 0 ? "Never" : DateToString(m_lastSyncTime[5], true)));
        Log.d("CloudSync", "[Settings] Reread HH: " + String.valueOf(m_bRereadHH));
        Log.d("CloudSync", "[Settings] Reread PC: " + String.valueOf(m_bRereadPC));
        Log.d("CloudSync", "[Settings] Login Name: " + m_sUsername);
        Log.d("CloudSync", "[Settings] Sync Android Contacts: " + m_bSyncToAndroidContact);
        Log.d("CloudSync", "[Settings] Sync Android Calendar: " + m_bSyncToAndroidCalendar);
    }//loadSettings()

    /**
     * Writes the last sync times, the reread flags, any redirect base and the success flag inside
     * one database transaction. The redirect is stored without "/v1/" because loadSettings adds it
     * back.
     */
    private void saveSettings() {
        if (App.DB != null) {
            App.DB.beginTransaction();

            App.DB.setPrefLong("cloudLastSyncA", m_lastSyncTime[0]);
            App.DB.setPrefLong("cloudLastSyncD", m_lastSyncTime[1]);
            App.DB.setPrefLong("cloudLastSyncT", m_lastSyncTime[2]);
            App.DB.setPrefLong("cloudLastSyncM", m_lastSyncTime[3]);
            App.DB.setPrefLong("cloudLastSyncH", m_lastSyncTime[4]);
            App.DB.setPrefLong("cloudLastSyncY", m_lastSyncTime[5]);
            App.DB.setPrefLong("cloudRereadHH", (m_bRereadHH ? 1 : 0));
            App.DB.setPrefLong("cloudRereadCloud", (m_bRereadPC ? 1 : 0));

            if (m_sRedirect != null)
                App.DB.setPrefStr("cloudSyncUrl", m_sRedirect);

            App.DB.setPrefLong("wirelessLastSyncSucceeded", (m_bLastSyncSucceeded ? 1 : 0));

            App.DB.endTransaction();
        }
    }//saveSettings()

    /**
     * Only sets the flag and forwards the request to the native helpers. The sync loops stop at
     * their next check, so the request or record in progress finishes first. Exceptions here are
     * logged and swallowed.
     */
    public void cancel() {
        try {
            Log.d("CloudSync", "cancel()");
            m_bCancel = true;

            if (m_cContactsSync != null)
                m_cContactsSync.cancel();

            if (m_cCalendarSync != null)
                m_cCalendarSync.cancel();
        } catch (Exception e) {
            Log.e("CloudSync", "cancel()", e);
        }
    }//cancel()

    private void updateDisplay(int iStage, int iPercent) {
        if (m_cSyncCallback != null) {
            m_cSyncCallback.onStage(iStage, iPercent);
        }
    }//updateDisplay()

    private void updateDisplay(int iStage, int iCurrent, int iCount) {
        int iPercent = calculatePercent(iStage, iCurrent, iCount);
        updateDisplay(iStage, iPercent);
    }// updateDisplay()

    /**
     * Maps progress inside one stage onto the overall bar, using the stage's table entry as the
     * start and the next stage's entry as the end. Example in normal mode, stage 1 with 3 of 10
     * done: iMain is 30, start 10, end 20, so the result is 10 + 10*30/100 = 13. The last stage
     * has no next entry and ends at 100, and any index error is logged and gives 0.
     */
    private int calculatePercent(int iStage, int iCurrent, int iCount) {
        int iPercent = 0;

        try {
            int iMain = (iCount > 0 ? iCurrent * 100 / iCount : 0);
            int iStart = m_Stages[iStage];
            if (m_iStageMode == 1)
                iStart = m_StagesNoAndroid[iStage];

            int iStageNext = iStage + 1;
            int iEnd = 100;

            if (iStageNext < m_Stages.length) {
                if (m_iStageMode == 1)
                    iEnd = m_StagesNoAndroid[iStageNext];
                else
                    iEnd = m_Stages[iStageNext];
            }

            if (iMain > 0)
                iPercent = iStart + ((iEnd - iStart) * iMain / 100);
            else
                iPercent = iStart;
        } catch (Exception e) {
            Log.e("CloudSync", "calculatePercent()", e);
        }

        return iPercent;
    }//calculatePercent()

    /**
     * Downloads each enabled type in m_iTypes order, page by page, and applies every record
     * through processUpdateBatch. Returns RESULT_UNKNOWN when any page request failed or an
     * exception escaped, and RESULT_CANCELED when a cancel is seen at the start of a type. User
     * labels and contact links gathered from the records are written after all types are done.
     */
    private int processChangesFromCloud() {
        Log.d("CloudSync", "processChangesFromCloud() START");
        m_bDownloadFailed = false;

        try {
            long lTimeNow = System.currentTimeMillis();
            // lastSync_PcTime records when this download began, in local milliseconds.
            App.DB.setPrefLong("lastSync_PcTime", lTimeNow);
            Log.d("CloudSync", "Setting Last PC Sync time: " + lTimeNow);

            int iStage = 0;

            for (int i = 0; i < m_iTypes.length; i++) {
                if (m_iSync[i] == 1 || m_iSync[i] == 2) {
                    // Figure out what "Stage" we're in so that we can update the display with a progress
                    m_iCurrentType = m_iTypes[i];
                    // The stage (1 to 6) follows the type code, and m_iCurrentType tells
                    // updateRecord which writer to use.
                    switch (m_iTypes[i]) {
                        case 65: //'A':
                            iStage = 1;
                            break;

                        case 68: //'D':
                            iStage = 2;
                            break;

                        case 84: //'T':
                            iStage = 3;
                            break;

                        case 77: //'M':
                            iStage = 4;
                            break;

                        case 72: //'H':
                            iStage = 5;
                            break;

                        case 89: //'Y':
                            iStage = 6;
                            break;
                    }

                    updateDisplay(iStage, 0, 0);

                    if (m_bCancel) {
                        Log.d("CloudSync", "ProcessChangesFromCloud() returning early - m_bCancel = true");
                        return RESULT_CANCELED;
                    }

                    JSONArray joData = getData(i, m_lastSyncTime[i], 0);

                    int iCount = 0;
                    // A page of exactly 100 rows means more may follow, so the next offset is
                    // requested; a shorter page ends the type. A cancel here only leaves this
                    // type, and the check at the start of the next type then returns.
                    while (joData != null && joData.length() > 0) {
                        m_bCloudChanged = true;

                        if (m_bCancel) {
                            Log.d("CloudSync", "ProcessChangesFromCloud() returning early - m_bCancel = true");
                            break;
                        }

                        // iCount is the page number, which processUpdateBatch uses for coarse
                        // progress once past the first page.
                        processUpdateBatch(joData, iStage, iCount);

                        if (joData.length() < 100)
                            break;

                        joData = getData(i, m_lastSyncTime[i], 100 * (++iCount));
                    }
                } else {
                    Log.d("CloudSync", "Skipping conduit " + String.valueOf((char) m_iTypes[i]) + ", not enabled for sync");
                }
            }

            updateUserLabels();

            PPPSync.updateContactLinks(m_listLinkInfo);

            Log.d("CloudSync", "processChangesFromCloud() END");
        } catch (Exception e) {
            Log.e("CloudSync", "processChangesFromCloud", e);
            m_bDownloadFailed = true;
        }

        Log.d("CloudSync", "processChangesFromCloud() Success");

        return m_bDownloadFailed ? RESULT_UNKNOWN : RESULT_SUCCESS;
    }//processChangesFromCloud()

  /**
   * Posts one batch of upserts and deletes for a table to update.php. Nothing is sent when both
   * arrays are empty, so callers can call it unconditionally for the final batch. A missing reply
   * or a non-zero Result sets m_bSendFailed; the reply is not used otherwise.
   */
  private void sendUpdates(String sTable, JSONArray aUpdates, JSONArray aDeletes)
  {
    String      sUrl    = m_sURL + "update.php";
    JSONObject  oData   = new JSONObject();
    JSONObject  oResult = null;
    
    try 
    {
      if (aUpdates.length()>0)
        oData.put("Inserts", aUpdates);
      if (aDeletes.length()>0)
        oData.put("Deletes", aDeletes);
      
      // Tested before Session and Table are added, so it only counts Inserts and Deletes.
      if (oData.length()>0)
      {
        Log.d("CloudSync", "sendUpdates() " + aUpdates.length() + " updates " + aDeletes.length() + " deletes");
        
        oData.put("Session", m_sSession);
        oData.put("Table", sTable);
        
        oResult = getInetJson(sUrl, oData);
        if (oResult == null || jsonGetInt(oResult, "Result", 0) != 0)
          m_bSendFailed = true;
        Log.d("CloudSync", "update.php result = " + oResult);
      }
    } 
    catch (JSONException e) 
    {
      Log.d("CloudSync", "sendUpdates() " + e);
    }
  }

  /** Send pictures to the server
   */
  private void sendPictures()
  {
    Log.d("CloudSync", "sendPictures() START");

    // Each queued entry splits into a cloud id and a stored picture file name. Files that cannot
    // be read are logged and skipped, and the server's reply is not checked, so a picture failure
    // never marks the send as failed.
    String      sUrl    = m_sURL + "update_photo.php";
    String      sAutoId = null;
    String      sFile   = null;
    String[]    saTemp  = null;
    JSONObject  oData   = null;
    byte[]      aData   = null;

    for (int i=0; i<m_listPictures.size(); i++)
    {
      saTemp      = m_listPictures.get(i).split("\t");
      sAutoId     = saTemp[0];
      
      sFile       = App.getStorageLocationPictures(getContext(), saTemp[1]);
      aData       = Utility.fileToBinary(sFile);
      
      if (aData!=null)
      {
        Log.d("CloudSync", "Sending picture of size " + aData.length);
        
        oData = new JSONObject();

        try 
        {
          oData.put("Session", m_sSession);
          oData.put("Id", sAutoId);

          // Multipart form body built by hand: JSON part, then the JPEG part
          String sJsonHeader = "";
          sJsonHeader += "-----------------------------7d81b516112482\r\n";
          sJsonHeader += "Content-Disposition: form-data; name=\"json\"\r\n\r\n";
          sJsonHeader += oData.toString() + "\r\n";
          
          String sPictureHeader = "";
          sPictureHeader += "-----------------------------7d81b516112482\r\n";
          sPictureHeader += "Content-Disposition: form-data; name=\"photo\"; filename=\"picture\"\r\n";
          sPictureHeader += "Content-Type: image/jpeg\r\n\r\n";
          
          String sFooter = "\r\n-----------------------------7d81b516112482--";

          // Body layout: boundary line, the json part with Session and Id, boundary line, the
          // photo part header, the raw JPEG bytes, then the closing boundary. Each arraycopy
          // starts where the previous part ended.
          byte aCombined[] = new byte[sJsonHeader.length() + sPictureHeader.length() + aData.length + sFooter.length()];
          System.arraycopy(sJsonHeader.getBytes(), 0, aCombined, 0, sJsonHeader.length());
          System.arraycopy(sPictureHeader.getBytes(), 0, aCombined, sJsonHeader.length(), sPictureHeader.length());
          System.arraycopy(aData, 0, aCombined, sJsonHeader.length() + sPictureHeader.length(), aData.length);
          System.arraycopy(sFooter.getBytes(), 0, aCombined, sJsonHeader.length() + sPictureHeader.length() + aData.length, sFooter.length());
          
          // The boundary lines in the body are this Content-Type boundary with two extra leading
          // dashes, since multipart delimiter lines are "--" followed by the boundary.
          getInetData(sUrl, aCombined, "multipart/form-data; boundary=---------------------------7d81b516112482");
        } 
        catch (JSONException e) 
        {
          e.printStackTrace();
        }
      }
      else
        Log.d("CloudSync", "Failed to load picture file " + sFile);
    }
    
    Log.d("CloudSync", "sendPictures() END");
  }

  /** Processes records with a local delete flag set or records with a modified date greater than
   *  the last sync date and sends the changes up to the website.
   */
  private void processChangesFromHH()
  {
    Log.d("CloudSync", "processChangesFromHH() START");
    // Reset for each run. Any failed batch or exception below sets it again, and sync() then keeps
    // the old last sync times.
    m_bSendFailed = false;
    
    try
    {
      if (m_bCancel)
      {
        Log.d("CloudSync", "ProcessChangesFromHH() returning early - m_bCancel = true");
        return;
      }

      // Runs only when attachments are on for this run, before any record of any type is read.
      if (m_bSyncAttachments)
      {
        App.DB.updateAttachmentChangesInTable();
      }
      
      JSONObject  oUpdate = null;
      JSONArray   aUpdates  = null;
      JSONArray   aDeletes  = null;
      int         iCount    = 0;

      for (int i=0; i<m_iTypes.length; i++)
      {
        // Mode 1 or 3 uploads the type. Updates go first, then tracked deletes, and both share one
        // batch so a single request carries at most 100 items.
        if (m_iSync[i] == 1 || m_iSync[i] == 3)
        {
          m_iCurrentType = m_iTypes[i];

          switch (m_iTypes[i])
          {
          case 'A':      Log.d("CloudSync", "------- Sending Contact Changes -------");  updateDisplay(8, 0, 0); break;
          case 'D':      Log.d("CloudSync", "------- Sending Event Changes ---------");  updateDisplay(9, 0, 0); break;
          case 'T':      Log.d("CloudSync", "------- Sending ToDo Changes ----------");  updateDisplay(10, 0, 0); break;
          case 'M':      Log.d("CloudSync", "------- Sending Memo Changes ----------");  updateDisplay(11, 0, 0); break;
          case 'H':      Log.d("CloudSync", "------- Sending History Changes -------");  updateDisplay(12, 0, 0); break;
          case 'Y':      Log.d("CloudSync", "------- Sending Category Changes -------"); updateDisplay(13, 0, 0); break;
          }

          aDeletes  = new JSONArray();
          aUpdates  = new JSONArray();
          // The first call opens this type's cursor; later calls, with false, advance it.
          oUpdate   = getNextRecord(m_iTypes[i], true);
          iCount    = 0;
          
          // First process updates
          while (oUpdate!=null)
          {
            m_bDeviceChanged = true;

            iCount++;
            aUpdates.put(oUpdate);
            
            if (m_bCancel)
            {
              Log.d("CloudSync", "ProcessChangesFromHH() returning early - m_bCancel = true");
              break;
            }
            
            // Send in batches of 100 records
            if (aUpdates.length()>=100)
            {
              // A full batch of 100 updates goes out together with the still-empty delete list.
              // The attachments of the records just sent are reconciled next, looked up through
              // each record's cloud Id.
              sendUpdates(m_sTables[i], aUpdates, aDeletes);
              if (m_bSyncAttachments)
                updateCloudAttachments(m_sTables[i], aUpdates);
              aUpdates  = new JSONArray();
            }
            
            oUpdate = getNextRecord(m_iTypes[i], false);
          }
          Log.d("CloudSync", "Finished processing " + iCount + " records");
          
          // Next process deletes
          oUpdate = getNextDelete(m_iTypes[i], true);
          iCount  = 0;
          while (oUpdate!=null)
          {
            m_bDeviceChanged = true;

            // Send in batches of 100 records
            if (aUpdates.length()+aDeletes.length()>=100)
            {
              // Checked before adding, so a batch never holds more than 100 items in total.
              // Example: with 40 updates left over, when the 61st delete arrives the total is 40 +
              // 60 = 100; that batch is sent, both lists restart, and then the delete is added.
              sendUpdates(m_sTables[i], aUpdates, aDeletes);
              if (m_bSyncAttachments)
                updateCloudAttachments(m_sTables[i], aUpdates);
              aUpdates  = new JSONArray();
              aDeletes  = new JSONArray();
            }

            iCount++;
            aDeletes.put(oUpdate);
            
            if (m_bCancel)
            {
              Log.d("CloudSync", "ProcessChangesFromHH() returning early - m_bCancel = true");
              break;
            }
            oUpdate = getNextDelete(m_iTypes[i], false);
          }
          Log.d("CloudSync", "Finished processing " + iCount + " deletes");
          
          // Send final set of updates and deletes
          sendUpdates(m_sTables[i], aUpdates, aDeletes);
          
          // Update attachments
          if (m_bSyncAttachments)
          {
            updateCloudAttachments(m_sTables[i], aUpdates);
          }
          
          // Send pictures after syncing contacts 
          if (i==0 && m_listPictures.size()>0)
            sendPictures();
        }
        else
        {
          Log.d("CloudSync", "Skipping conduit " + (char)m_iTypes[i] + ", not enabled for sync");
        }
      }
    }
    catch (Exception e)
    {
      Log.e("CloudSync", "processChangesFromHH()", e);
      // Any exception marks the send as failed, so sync() keeps the old last sync times.
      m_bSendFailed = true;
    }
    
    Log.d("CloudSync", "processChangesFromHH() END");
  }

  /** Processes the array of updates in the supplied JSON object
   */
  private void processUpdateBatch(JSONArray aUpdates, int iDisplayType, int iPercent)
  {
    // iPercent is really the page number from processChangesFromCloud. On a short first page
    // progress is reported per record. Otherwise every record reports page/5 of the stage span:
    // page 2 in stage 1 gives iMain 40 and 10 + 10*40/100 = 14.
    JSONObject  oUpdate = null;
    
    try
    {
      for (int i=0; i<aUpdates.length() && !m_bCancel; i++)
      {
        oUpdate = aUpdates.getJSONObject(i);

        // Per-record progress only for a small single batch
        if (iPercent==0 && aUpdates.length()<100)
        {
          updateDisplay(iDisplayType, i, aUpdates.length());
        }
        else
        {
          updateDisplay(iDisplayType, iPercent, 5);
        }
        
        // The loop stops early on a cancel or when updateRecord returns false.
        if (!updateRecord(oUpdate, m_iCurrentType))
        {
          break;
        }
      }
    }
    catch (Exception e)
    {
      Log.e("CloudSync", "DejaLinkSync.ProcessUpdatePacket()", e);
    }
    
    Log.d("CloudSync", "processUpdateBatch() END");
  }

  /** Updates a specific record type in the database.
   */
  private boolean updateRecord(JSONObject oUpdate, int iCLType)
  {
    // Reads Id and Deleted, finds the local autoid for the cloud id (0 when unknown), then either
    // upserts through the type's writer or deletes the local record. A missing Id or Deleted
    // throws; that is logged and the record skipped. true is returned on every path, so one bad
    // record never stops the batch.
    long    lAutoId = 0;
    String  sPPPId  = null;
    
    try
    {
      sPPPId  = oUpdate.getString("Id");
      int _iDeleted = oUpdate.getInt("Deleted");
      lAutoId = getAutoIdFromPPPId(iCLType, sPPPId);
      
      if (_iDeleted==0)
      {
        switch (iCLType)
        {
        case 'A':      lAutoId = updateContact(lAutoId, sPPPId, oUpdate);   break;
        case 'D':      lAutoId = updateEvent(lAutoId, sPPPId, oUpdate);     break;
        case 'M':      lAutoId = updateMemo(lAutoId, sPPPId, oUpdate);      break;
        case 'T':      lAutoId = updateTask(lAutoId, sPPPId, oUpdate);      break;
        case 'H':      lAutoId = updateHistory(lAutoId, sPPPId, oUpdate);   break;
        case 'Y':      lAutoId = updateCategory(lAutoId, sPPPId, oUpdate);  break;
        }
        
        // Update attachments
        if (m_bSyncAttachments && isAttachmentsSupportedByType(iCLType) && oUpdate.has("Files"))
        {
          // Files 1 reconciles the record's attachments with the cloud list, and any other value
          // removes its local attachment rows. lAutoId is the value the writer returned, so new
          // records are covered too.
          if (jsonGetInt(oUpdate, "Files", 0)==1)
          {
            // File exists, ask to download
            updateDJOAttachments(lAutoId, sPPPId, CL_Tables.clTypeToDJOType(iCLType));
          }
          else
          {
            // Delete attachment table entries
            deleteDJOAttachments(CL_Tables.clTypeToDJOType(iCLType), lAutoId);
          }
        }
      }
      else
      {
        // A delete for a record this device never had is ignored.
        if (lAutoId==0)
        {
          Log.d("CloudSync", "updateRecord() skipping delete since no auto id matches " + sPPPId);
        }
        else
        {
          Log.d("CloudSync", "updateRecord() delete(" + lAutoId + ", " + sPPPId + ")");
          
          // Record the linked contacts of the deleted record
          Cursor cur = null;
          // Each branch reads the record's linked contact ids before deleting it, so their
          // hasHistory flags can be recomputed at the end of the run. It then marks the autoid as
          // synced, so getNextDelete does not send this delete back to the cloud.
          switch (iCLType)
          {
          // With native contact sync on, the native record is deleted through its Android id;
          // otherwise a deleted entry is created for the contacts URI.
          case 'A':                         if (m_bSyncToAndroidContact)
                                              m_cContactsSync.deleteRecord(App.DB.getContactAndroidId(lAutoId));
                                            else
                                              App.DB.createDeletedEntry(CL_Tables.ClxContacts.CONTENT_URI, lAutoId);
                                            
                                            App.DB.deleteContact(lAutoId);
                                            m_mapSyncedAutoidA.put(lAutoId, true);
                                                  
                                            break;

          // Column 22 holds the event's linked contact ids, the same column getEvent passes to
          // Record.getLinkingInfo.
          case 'D':                         cur = App.DB.getEvent(lAutoId);
                                            if (cur!=null)
                                            {
                                              if (cur.moveToFirst())
                                                addChangedLinkedContactIds(cur.getString(22));
                                              cur.close();
                                            }
                                            
                                            if (m_bSyncToAndroidCalendar)
                                              m_cCalendarSync.deleteRecord(App.DB.getEventAndroidId(lAutoId));
                                            else
                                              App.DB.createDeletedEntry(CL_Tables.Events.CONTENT_URI, lAutoId);

                                            App.DB.deleteEvent(lAutoId);
                                            if (App.AlarmDB!=null)
                                              App.AlarmDB.deleteEventAlarm(lAutoId);
                                            m_mapSyncedAutoidD.put(lAutoId, true);
                                            break;
          case 'M':                         cur = App.DB.getMemo(lAutoId);
                                            if (cur!=null)
                                            {
                                              if (cur.moveToFirst())
                                                addChangedLinkedContactIds(cur.getString(10));
                                              cur.close();
                                            }
                                            App.DB.deleteMemo(lAutoId);
                                            m_mapSyncedAutoidM.put(lAutoId, true);
                                            break;
          case 'T':                         cur = App.DB.getTask(lAutoId);
                                            if (cur!=null)
                                            {
                                              if (cur.moveToFirst())
                                                addChangedLinkedContactIds(cur.getString(15));
                                              cur.close();
                                            }
                                            // Tasks always get a deleted entry, since they have no
                                            // native helper here.
                                            App.DB.createDeletedEntry(CL_Tables.Tasks.CONTENT_URI, lAutoId);
                                            App.DB.deleteTask(lAutoId);
                                            if (App.AlarmDB!=null)
                                              App.AlarmDB.deleteTaskAlarm(lAutoId);
                                            m_mapSyncedAutoidT.put(lAutoId, true);
                                            break;
          case 'H':                         cur = History.getRecord(lAutoId);
                                            if (cur!=null)
                                            {
                                              if (cur.moveToFirst())
                                                addChangedLinkedContactIds(cur.getString(12));
                                              cur.close();
                                            }
                                            History.delete(lAutoId);
                                            m_mapSyncedAutoidH.put(lAutoId, true);
                                            break;
          // Category deletes have no linked contacts to record.
          case 'Y':                         App.DB.deleteCategory(lAutoId);
                                            m_mapSyncedAutoidY.put(lAutoId, true);
                                            break;
          }
        }
      }
    }
    catch (Exception e)
    {
      Log.e("CloudSync", "updateRecord()", e);
    }
    
    return true;
  }

  /** Turns a wireless/cloud ID into an auto ID for the given type.
   *  @param iCLType record type ('A', 'D', 'H', 'M', 'T' or 'Y')
   *  @param sId the Cloud/PPP ID for the record to lookup
   *  @return the auto ID for the record or 0 of there is no match.
   */
  private  long getAutoIdFromPPPId(int iCLType, String sId)
  {
    // Building a map reads the whole table once; later lookups are plain hash hits. An unknown
    // type code leaves the result null, which also gives 0.
    Long lAutoId = null;

    switch (iCLType)
    {
    case 'A':                         if (m_mapWirelessToAutoidA==null)
                                      {
                                        m_mapWirelessToAutoidA = buildWirelessIdMap('A');
                                      }
                                      lAutoId = m_mapWirelessToAutoidA.get(sId);
                                      break;
    case 'D':                         if (m_mapWirelessToAutoidD==null)
                                      {
                                        m_mapWirelessToAutoidD = buildWirelessIdMap('D');
                                      }
                                      lAutoId = m_mapWirelessToAutoidD.get(sId);
                                      break;
    case 'M':                         if (m_mapWirelessToAutoidM==null)
                                      {
                                        m_mapWirelessToAutoidM = buildWirelessIdMap('M');
                                      }
                                      lAutoId = m_mapWirelessToAutoidM.get(sId);
                                      break;
    case 'T':                         if (m_mapWirelessToAutoidT==null)
                                      {
                                        m_mapWirelessToAutoidT = buildWirelessIdMap('T');
                                      }
                                      lAutoId = m_mapWirelessToAutoidT.get(sId);
                                      break;
    case 'H':                         if (m_mapWirelessToAutoidH==null)
                                      {
                                        m_mapWirelessToAutoidH = buildWirelessIdMap('H');
                                      }
                                      lAutoId = m_mapWirelessToAutoidH.get(sId);
                                      break;
    case 'Y':                         if (m_mapWirelessToAutoidY==null)
                                      {
                                        m_mapWirelessToAutoidY = buildWirelessIdMap('Y');
                                      }
                                      lAutoId = m_mapWirelessToAutoidY.get(sId);
                                      break;
    }

    return (lAutoId!=null) ? lAutoId : 0;
  }

  /** Gets a PPPi ID from the given auto ID.
   *  @param iCLType record type ('A', 'D', 'H', 'M', 'T' or 'Y')
   *  @param lAutoId the Auto ID for the record to lookup
   *  @return the PPPi/wireless ID as a String or null if there is no match.
   */
  private  String getPPPIdFromAutoId(int iCLType, long lAutoId)
  {
    // Builds the forward map if needed, then a reverse snapshot of it on first use. Ids added to
    // the forward map after that, for example by inserts in this run, are not in the snapshot.
    String sId = null;

    switch (iCLType)
    {
    case 'A':                         if (m_mapWirelessToAutoidA==null)
                                      {
                                        m_mapWirelessToAutoidA = buildWirelessIdMap('A');
                                      }
                                      if (m_mapWirelessToAutoidReverseA==null)
                                      {
                                        m_mapWirelessToAutoidReverseA = buildWirelessIdMapReverse(m_mapWirelessToAutoidA);
                                      }
                                      sId = m_mapWirelessToAutoidReverseA.get(lAutoId);
                                      break;
    case 'D':                         if (m_mapWirelessToAutoidD==null)
                                      {
                                        m_mapWirelessToAutoidD = buildWirelessIdMap('D');
                                      }
                                      if (m_mapWirelessToAutoidReverseD==null)
                                      {
                                        m_mapWirelessToAutoidReverseD = buildWirelessIdMapReverse(m_mapWirelessToAutoidD);
                                      }
                                      sId = m_mapWirelessToAutoidReverseD.get(lAutoId);
                                      break;
    case 'M':                         if (m_mapWirelessToAutoidM==null)
                                      {
                                        m_mapWirelessToAutoidM = buildWirelessIdMap('M');
                                      }
                                      if (m_mapWirelessToAutoidReverseM==null)
                                      {
                                        m_mapWirelessToAutoidReverseM = buildWirelessIdMapReverse(m_mapWirelessToAutoidM);
                                      }
                                      sId = m_mapWirelessToAutoidReverseM.get(lAutoId);
                                      break;
    case 'T':                         if (m_mapWirelessToAutoidT==null)
                                      {
                                        m_mapWirelessToAutoidT = buildWirelessIdMap('T');
                                      }
                                      if (m_mapWirelessToAutoidReverseT==null)
                                      {
                                        m_mapWirelessToAutoidReverseT = buildWirelessIdMapReverse(m_mapWirelessToAutoidT);
                                      }
                                      sId = m_mapWirelessToAutoidReverseT.get(lAutoId);
                                      break;
    case 'H':                         if (m_mapWirelessToAutoidH==null)
                                      {
                                        m_mapWirelessToAutoidH = buildWirelessIdMap('H');
                                      }
                                      if (m_mapWirelessToAutoidReverseH==null)
                                      {
                                        m_mapWirelessToAutoidReverseH = buildWirelessIdMapReverse(m_mapWirelessToAutoidH);
                                      }
                                      sId = m_mapWirelessToAutoidReverseH.get(lAutoId);
                                      break;
    case 'Y':                         if (m_mapWirelessToAutoidY==null)
                                      {
                                        m_mapWirelessToAutoidY = buildWirelessIdMap('Y');
                                      }
                                      if (m_mapWirelessToAutoidReverseY==null)
                                      {
                                        m_mapWirelessToAutoidReverseY = buildWirelessIdMapReverse(m_mapWirelessToAutoidY);
                                      }
                                      sId = m_mapWirelessToAutoidReverseY.get(lAutoId);
                                      break;
    }

    return sId;
  }

    /**
     * Turns a cloud contact into column values and fills the derived fields: full name, freeform
     * addresses, first category, hasNote. It then updates lAutoid, or when that is 0 a duplicate
     * found by findDuplicateContacts, or else inserts. Returns the autoid used, negative when the
     * insert failed. Side effects reach the wireless and synced maps, the queued link info, the
     * user labels and the categories, and a photo flag triggers a download.
     */
    private long updateContact(long lAutoid, String sWirelessID, JSONObject json)
    {
        String         sValue = null;
        ContentValues  cv;
        String         sCategories = "", sValueLinkedNames = null, sValueLinkedPhones = null, sValueLinkedEmails = null;
        boolean        bValueHasPhoto = false;
        String         sCategoryColors = null;

        iContactChangesFromCloud++;
        
        cv = new ContentValues();
        
        for (Map.Entry<String, Short> entry : m_sMapA.entrySet()) 
        {
            try 
            {
                // Reset for each key, so a missing key writes "" rather than the previous key's
                // value. Every mapped column is therefore written, and a column the cloud left out
                // is cleared.
                sValue = "";
                String  sKey = entry.getKey();
                short   sColumnID = entry.getValue().shortValue();
    
                if(json.has(sKey))
                    sValue = json.getString(sKey);
                
                if(sColumnID == 127)
                {
                    // The cloud lists categories separated by tabs; locally they are separated by
                    // ';'.
                    sCategories = sValue.replace('\t', ';');
                    sCategoryColors = jsonGetString(json, "CategoryColors");
                }
                else if( sColumnID == 105 ||
                         sColumnID == 106  )
                {
                    // Dates arrive as yyyy-MM-dd and are stored as yyyyMMdd: "1980-05-17" becomes
                    // "19800517", while "0000-05-17" contains "0000" and is stored empty.
                    String sNoDashes = sValue.replace("-","");

                    // Numbers holding a run of zeros are dropped
                    if (sNoDashes.contains("0000"))
                    {
                        sNoDashes = "";
                    }
                    
                    cv.put(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL[sColumnID], sNoDashes);
                }
                else if( sColumnID == 108 ||
                    sColumnID == 109 ||
                    sColumnID == 110 ||
                    sColumnID == 111 ||
                    sColumnID == 112 ||
                    sColumnID == 113 ||
                    sColumnID == 114 ||
                    sColumnID == 115 ||
                    sColumnID == 116 )
                {
                   // Label1..Label9 (columns 108..116) fill m_sUserLabels[0..8]. An empty value or
                   // "-" keeps the current label, and the labels are not stored on the contact
                   // itself.
                   int i = 0;
                   
                   switch(sColumnID)
                   {
                   case 108: i = 0; break;
                   case 109: i = 1; break;
                   case 110: i = 2; break;
                   case 111: i = 3; break;
                   case 112: i = 4; break;
                   case 113: i = 5; break;
                   case 114: i = 6; break;
                   case 115: i = 7; break;
                   case 116: i = 8; break;
                   }
                   
                    
                    if(sValue.length() > 0 && !sValue.equals("-"))
                        m_sUserLabels[i] = sValue;
                }

                else if(sColumnID == 103)
                {
                    // Photo only signals that the cloud has an image; the image itself is fetched
                    // after the save.
                    if(sValue.contentEquals("1"))
                        bValueHasPhoto = true;
                }
                else if(sColumnID == 135)
                {
                    // LinkedContacts carries the names, while phones and emails come from their
                    // own keys. All three are applied after every type is downloaded, through
                    // m_listLinkInfo.
                    sValueLinkedEmails = jsonGetString(json, "LinkedEmails");
                    sValueLinkedPhones = jsonGetString(json, "LinkedPhones");
                    sValueLinkedNames  = sValue;
                }
                else
                    cv.put(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL[sColumnID], sValue);
            }
            catch (JSONException e)
            {
                Log.d("CloudSync", "updateContact() Exception " + e);
            }
        }
        
        //-------------------------------------------------------------------------------------
        // Make sure the full name is filled in and that all the address freeform entries are
        //-------------------------------------------------------------------------------------
        String sFirst   = null;
        String sMiddle  = null;
        String sLast    = null;
        String sPrefix  = null;
        String sSuffix  = null;

        if(cv.containsKey("firstName"))  sFirst  = cv.getAsString("firstName");
        if(cv.containsKey("middleName")) sMiddle = cv.getAsString("middleName");
        if(cv.containsKey("lastName"))   sLast   = cv.getAsString("lastName"); 
        if(cv.containsKey("prefix"))     sPrefix = cv.getAsString("prefix");
        if(cv.containsKey("suffix"))     sSuffix = cv.getAsString("suffix");
        // fullName is always rebuilt from the name parts; a part that is absent is passed as null.
        cv.put("fullName", CL_Tables.ClxContacts.createFullName(sFirst, sMiddle, sLast, sPrefix, sSuffix));

        String sAddress = null;
        sAddress = CL_Tables.ClxContacts.createFullAddress(
                cv.getAsString("addrStreetAddress1"), 
                cv.getAsString("addrCity1"),
                cv.getAsString("addrState1"),
                cv.getAsString("addrZipCode1"),
                cv.getAsString("addrCountry1"));
        // The freeform addresses are rebuilt from their parts for all three slots, which get
        // labels 2, 1 and 3 in slot order.
        cv.put("addrFreeformAddress1", sAddress);
        cv.put("addrLabel1", 2);
        
        sAddress = CL_Tables.ClxContacts.createFullAddress(
                cv.getAsString("addrStreetAddress2"), 
                cv.getAsString("addrCity2"),
                cv.getAsString("addrState2"),
                cv.getAsString("addrZipCode2"),
                cv.getAsString("addrCountry2"));
        cv.put("addrFreeformAddress2", sAddress);
        cv.put("addrLabel2", 1);
        
        sAddress = CL_Tables.ClxContacts.createFullAddress(
                cv.getAsString("addrStreetAddress3"), 
                cv.getAsString("addrCity3"),
                cv.getAsString("addrState3"),
                cv.getAsString("addrZipCode3"),
                cv.getAsString("addrCountry3"));
        cv.put("addrFreeformAddress3", sAddress);
        cv.put("addrLabel3", 3);
            
        //---------------------------
        // Asign a first category too
        //---------------------------
        if(sCategories != null && !sCategories.equals("-"))
        {
            // A category value of "-" leaves both category columns untouched. An empty value still
            // writes them but adds nothing to the categories table.
            cv.put("clxcategory",   CL_Tables.Categories.getFirstCategory(sCategories, ";"));
            cv.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategories));
            if(sCategories.length() > 0)
                addOrUpdateCategories(sCategories, sCategoryColors, 1);
        }
        
        //----------------------------------------------
        // If there is no note, then set hasNote to Two
        //----------------------------------------------
        if(cv.getAsString("notes").length() > 0)
            cv.put("hasNote", 1);
        else
            cv.put("hasNote", 2);
            
        //------------------------------------
        // If it's a new contact, no histroy
        //------------------------------------
        if(lAutoid == 0)
            cv.put("hasHistory", 2);
        
        //-----------------------------------------
        // Set some important update related fields
        //-----------------------------------------
        if(sWirelessID != null)    
            cv.put("wirelessID", sWirelessID);
        
        // modifiedHH equals the run start. That keeps the record out of the next run's upload
        // (modifiedHH > last sync), and m_mapSyncedAutoidA keeps it out of this run's.
        cv.put("modifiedHH",         m_lSyncStart);
        cv.put("modifiedForAndroid", System.currentTimeMillis());

        //------
        // Save
        //------
        if(App.DB != null)
        {
            // If the autoid is zero, and we have a duplicate autoid replace it
            if( lAutoid == 0 )
            {
                // On a duplicate match the first hit takes over this cloud id. Column 129 is that
                // contact's old wireless id, and removing it keeps one map entry per autoid.
                long[] lDups = App.DB.findDuplicateContacts(cv);
                if(lDups != null && lDups.length > 0)
                {
                    lAutoid = lDups[0];
                    Cursor cursor = App.DB.getContact(lAutoid);
                    if(cursor != null)
                    {
                        if(cursor.moveToFirst())
                        {
                            String sWirelessID2 = cursor.getString(129);
                            m_mapWirelessToAutoidA.remove(sWirelessID2);     // make sure we don't have two things in our map for one autoid
                            m_mapWirelessToAutoidA.put(sWirelessID, lAutoid);
                        }
                        
                        cursor.close();
                    }
                }
            }

            //----------
            // Do update 
            //----------
            if(lAutoid != 0)
            {
                // A failed update is only logged; the autoid is still marked as synced below.
                if(App.DB.updateContact(lAutoid, cv) < 0) Log.d("CloudSync", "WARNING!! update FAILED!");
            }
            //----------
            // Do insert
            //----------
            else
            {
                lAutoid = App.DB.insertContact(cv);
                // The map gets the new id only when it already exists. A null map is built from
                // the table on its next lookup, and by then the table already holds the new row.
                if(lAutoid < 0) Log.d("CloudSync", "WARNING!! add FAILED!!");
                else            if(m_mapWirelessToAutoidA != null) m_mapWirelessToAutoidA.put(sWirelessID, lAutoid);
            }

            // Even a failed update leaves autoid >= 0, so the record is marked as synced and is
            // not uploaded in this run.
            if(lAutoid >= 0)
            {
                m_mapSyncedAutoidA.put(lAutoid, true);
                if( (sValueLinkedNames  != null && sValueLinkedNames.length()  > 0) ||
                    (sValueLinkedPhones != null && sValueLinkedPhones.length() > 0) ||
                    (sValueLinkedEmails != null && sValueLinkedEmails.length() > 0) )    
                {
                    PPPSync.LinkInfo linkInfo = new PPPSync.LinkInfo();
                    linkInfo.lId    = lAutoid;
                    linkInfo.sNames = sValueLinkedNames;
                    linkInfo.sPhones= sValueLinkedPhones;
                    linkInfo.sEmails= sValueLinkedEmails;
                    m_listLinkInfo.add(linkInfo);
                }
            }
                
            //-------------------------------
            // If we have a photo, get it too
            //-------------------------------
            if(lAutoid >= 0 && bValueHasPhoto)
            {
                // The photo is stored after the contact so its file name can use the autoid. This
                // second update writes only the relative picture path, modifiedHH and
                // modifiedForAndroid.
                if(getContactPhoto(sWirelessID, lAutoid))
                {
                    cv.clear();
                    cv.put("pictureFile", "ContactPictures/picture_" + lAutoid + ".jpg");
                    cv.put("modifiedHH",         m_lSyncStart);
                    cv.put("modifiedForAndroid", System.currentTimeMillis());
                    App.DB.updateContact(lAutoid, cv);
                }
            }
        }
        
        return lAutoid;
    }

    /**
     * Same pattern as updateContact, for calendar events. It maps the fields, resolves linked
     * contacts, normalises all-day times and busy status, and drops past-due alarms on one-time
     * events. It then updates, rebinds a duplicate or inserts. An existing event's generated
     * instances are deleted afterwards so they are rebuilt from the new data.
     */
    private long updateEvent(long lAutoid, String sWirelessID, JSONObject json)
    {
        long           lValue = 0;
        ContentValues  cv;
        String         sCategories = "";
        int            nBusyStatus = -1;
        boolean        bExisting = lAutoid == 0 ? false : true;
        String         sCategoryColors = null;

        iCalendarChangesFromCloud++;
        
        cv = new ContentValues();
        
        for (Map.Entry<String, Short> entry : m_sMapD.entrySet()) 
        {
            try 
            {
                String  sKey = entry.getKey();
                short   sColumnID = entry.getValue().shortValue();
                String  sValue = "";
    
                if(json.has(sKey))
                    sValue = json.getString(sKey);
                
                if(sColumnID == 21)
                {
                    sCategories = sValue.replace('\t', ';');
                    sCategoryColors = jsonGetString(json, "CategoryColors");
                }
                else if( sColumnID == 20 ||
                         sColumnID == 29 ||
                         sColumnID == 3  ||
                         sColumnID == 4 )
                {
                    // All four date fields are parsed as UTC, and an empty value or one containing
                    // "0000" becomes 0.
                    lValue = StringToDate(sValue);
                    cv.put(CL_Tables.Events.EVENTS_FIELDS_ALL[sColumnID], lValue);
                }
                else if(sColumnID == 23)
                {
                    String sEmail = jsonGetString(json, "Emails");
                    String sPhone = jsonGetString(json, "Phones");
                    ClSqlDatabase.LinkingInfo info = null;
                    // jsonGetString never returns null, so the linking info is always looked up.
                    // The three tab-separated lists are matched against local contacts, and the
                    // ids found also feed the hasHistory refresh.
                    if(sValue != null || sPhone != null || sEmail != null)
                    {
                        info = App.DB.findLinkingInfo(sValue, sPhone, sEmail, "\t");                            
                        if(info != null)
                        {
                            cv.put("multiContactIds",   info.m_sMultipleContactIds);
                            cv.put("multiContactNames", info.m_sMultipleContactNames);
                            addChangedLinkedContactIds(info.m_sMultipleContactIds);
                        }
                    }
                }
                else if(sColumnID == 37)
                    nBusyStatus = jsonGetInt(json, "BusyStatus", -1);
                else
                    cv.put(CL_Tables.Events.EVENTS_FIELDS_ALL[sColumnID], sValue);
            }
            catch (JSONException e)
            {
                Log.d("CloudSync", "updateEvent() Exception " + e);
            }
        }
        
        //---------------------------
        // Asign a first category too
        //---------------------------
        if(sCategories != null && !sCategories.equals("-"))
        {
            cv.put("clxcategory",   CL_Tables.Categories.getFirstCategory(sCategories, ";"));
            cv.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategories));
            if(sCategories.length() > 0)
                addOrUpdateCategories(sCategories, sCategoryColors, 2);
        }

        //-----------------------------------------------------------------------------
        // All-day events: the date-time values are set to midnight UTC
        //-----------------------------------------------------------------------------
        if(cv.containsKey("allDay") && cv.containsKey("endTimestampUTC") && cv.containsKey("startTimestampUTC"))
        {
            // ContentValues.getAsInteger parses the stored text, so "1" counts as all-day. Both
            // UTC times are then passed through verifyUntimedDateInUTC.
            if(cv.getAsInteger("allDay") == 1)
            {
                TimeZone       timeZoneUTC  = TimeZone.getTimeZone("UTC");
                Calendar       c  = Calendar.getInstance(timeZoneUTC);
                
                c.setTimeInMillis(Utility.verifyUntimedDateInUTC(cv.getAsLong("startTimestampUTC")));
                cv.put("startTimestampUTC", c.getTimeInMillis());

                c.setTimeInMillis(Utility.verifyUntimedDateInUTC(cv.getAsLong("endTimestampUTC"))); 
                cv.put("endTimestampUTC", c.getTimeInMillis());
            }
        }       
        
        //---------------------------------------------------------------------------------
        // Default busy status when none was given:
        // busyStatus
        // 0 - Free
        // 2 - Busy
        //
        // So all non all-day events should show as "Busy". All day events should show Free
        //---------------------------------------------------------------------------------
        if(nBusyStatus == -1)
        {
            if(cv.containsKey("allDay") && cv.getAsInteger("allDay") == 1)
                nBusyStatus = 0;
            else
                nBusyStatus = 2;
        }
        cv.put("busyStatus", nBusyStatus);
        
        //------------------------------------------------------------------------
        // Make sure we don't have a past-due alarm for non-recurring events
        //------------------------------------------------------------------------
        long lAlarmTime = 0;
        String sRecurrenceRule = null;
        if(cv.containsKey("alarmMins"))
        {
            // alarmMins is text from the cloud, and getAsLong parses it; -1 means no alarm.
            long lMins = cv.getAsLong("alarmMins");
            boolean bAllDay = (cv.containsKey("allDay") && cv.getAsInteger("allDay") == 1) ? true : false;
            if(lMins != -1)
            {
                lAlarmTime = ClSqlDatabase.getInternalEventAlarmTime(cv.getAsLong("startTimestampUTC"), lMins, bAllDay);
                sRecurrenceRule = null;
                if(cv.containsKey("rrule"))
                    sRecurrenceRule = cv.getAsString("rrule");
            }
        }
        
        // Only events without a recurrence rule lose an alarm whose time has passed, and the rule
        // is only read when an alarm is set. Example: a one-time event yesterday with a 15-minute
        // alarm is saved with alarmMins -1.
        if((sRecurrenceRule == null || sRecurrenceRule.length() == 0) && lAlarmTime > 0 && lAlarmTime < System.currentTimeMillis())
        {
            Log.d("CloudSync", "updateEvent() removing alarm since past due");
            cv.put("alarmMins", -1);
        }
        
        //---------------------------------------
        // Always mark as modified from Cloud
        //---------------------------------------
        if(sWirelessID != null)    
            cv.put("wirelessID", sWirelessID);
            
        //-----------------------------------------
        // Set some important update related fields
        //-----------------------------------------
        cv.put("modifiedHH",         m_lSyncStart);
        cv.put("modifiedForAndroid", System.currentTimeMillis());
 
        // Make sure we regenerate cached / instance data
        cv.put("firstInstanceDate",  0);
        cv.put("lastInstanceDate",   0);
        
        //-----------------------------------------------
        // For debug, let us know where this info came
        // from exactly, in case we are to audit the logs
        //-----------------------------------------------
        String sModified = jsonGetString(json, "Modified");

        //------
        // Save
        //------
        if(App.DB != null)
        {
            String sSubject = cv.getAsString("subject");
            
            // If the autoid is zero, and we have a duplicate autoid replace it
            if(lAutoid == 0)
            {
                long[] lDups = App.DB.findDuplicateEvents(cv);
                if(lDups != null && lDups.length > 0)
                {
                    lAutoid = lDups[0];
                    Cursor cursor = App.DB.getEvent(lAutoid);
                    if(cursor != null)
                    {
                        if(cursor.moveToFirst())
                        {
                            // Column 30 is the event's wireless id, the same column getEvent
                            // reads.
                            String sWirelessID2 = cursor.getString(30);
                            m_mapWirelessToAutoidD.remove(sWirelessID2);     // make sure we don't have two things in our map for one autoid
                            m_mapWirelessToAutoidD.put(sWirelessID, lAutoid);
                        }
                        
                        cursor.close();
                    }
                }
            }
            
            //----------
            // Do update 
            //----------
            if(lAutoid != 0)
            {
                Log.d("CloudSync", "updateEvent(" + sWirelessID + ") updating " + sSubject + " (Modified: " + sModified + ")");
                if(App.DB.updateEvent(lAutoid, cv) < 0) Log.d("CloudSync", "WARNING!! update FAILED!");
            }
            //----------
            // Do insert
            //----------
            else
            {
                Log.d("CloudSync", "updateEvent(" + sWirelessID + ") adding " + sSubject + " (Modified: " + sModified + ")");
                lAutoid = App.DB.insertEvent(cv);
                if(lAutoid < 0)  Log.d("CloudSync", "WARNING!! add FAILED!!");
                else             if(m_mapWirelessToAutoidD != null) m_mapWirelessToAutoidD.put(sWirelessID, lAutoid);
            }
            
            if(lAutoid >= 0)
                m_mapSyncedAutoidD.put(lAutoid, true);

            // We need to update instances as well, so the instances of an
            // existing event are removed and generated again
            if(bExisting)
                App.DB.deleteInternalEvent_Master(lAutoid);
        }
            
        return lAutoid;
    }

    /**
     * Writes a cloud task. Due and start dates become untimed UTC dates, and the alarm is read in
     * local time and stored as both alarmDateTime and originalAlarm. A recurring task gets
     * recurrenceStartDate from startTimestamp when none is given, and only non-recurring tasks
     * lose a past-due alarm. After saving, an existing task's scheduled alarm is removed from the
     * alarm database.
     */
    private long updateTask(long lAutoid, String sWirelessID, JSONObject json)
    {
        long           lValue = 0;
        ContentValues  cv;
        String         sCategories = "";
        long           lAlarmTime = 0;
        boolean        bExisting = lAutoid == 0 ? false : true;
        String         sCategoryColors = null;

        iTaskChangesFromCloud++;
        
        cv = new ContentValues();
        
        for (Map.Entry<String, Short> entry : m_sMapT.entrySet()) 
        {
            try 
            {
                String  sKey = entry.getKey();
                short   sColumnID = entry.getValue().shortValue();
                String  sValue = "";
    
                if(json.has(sKey))
                    sValue = json.getString(sKey);
                
                if(sColumnID == 9)
                {
                    sCategories = sValue.replace('\t', ';');
                    sCategoryColors = jsonGetString(json, "CategoryColors");
                }
                else if( sColumnID == 4 ||
                         sColumnID == 13  )  
                {
                    lValue = StringToDate(sValue);
                    lValue = Utility.verifyUntimedDateInUTC(lValue);
                    cv.put(CL_Tables.Tasks.TASKS_FIELDS_ALL[sColumnID], lValue);
                }
                else if(sColumnID == 8)
                {
                    lAlarmTime = StringToDate(sValue, true);
                    cv.put("alarmDateTime", lAlarmTime);
                    cv.put("originalAlarm", lAlarmTime);
                }
                else if(sColumnID == 3)
                {
                    // MaxPriority scales the cloud priority into the local range. When it is
                    // missing getInt throws, and only this field is skipped, leaving priority
                    // unset in the values.
                    int nMaxPriority    = json.getInt("MaxPriority");
                    int nOrigPriority   = json.getInt(sKey);
                    int nNewPriority    = CL_Tables.Tasks.normalizePriority(nOrigPriority, nMaxPriority);
                    cv.put(CL_Tables.Tasks.TASKS_FIELDS_ALL[sColumnID], nNewPriority);
                }
                else if(sColumnID == 11)
                {
                    int nPercent = json.getInt(sKey);
                    cv.put(CL_Tables.Tasks.TASKS_FIELDS_ALL[sColumnID], nPercent);
                    // completed is 1 only at exactly 100 percent.
                    cv.put("completed", nPercent == 100 ? 1: 0);
                }
                else if(sColumnID == 16)
                {
                    String sEmail = jsonGetString(json, "Emails");
                    String sPhone = jsonGetString(json, "Phones");
                    ClSqlDatabase.LinkingInfo info = null;
                    if(sValue != null || sPhone != null || sEmail != null)
                    {
                        info = App.DB.findLinkingInfo(sValue, sPhone, sEmail, "\t");               
                        if(info != null)
                        {
                            cv.put("multiContactIds",   info.m_sMultipleContactIds);
                            cv.put("multiContactNames", info.m_sMultipleContactNames);
                            addChangedLinkedContactIds(info.m_sMultipleContactIds);
                        }
                    }
                }
                else
                    cv.put(CL_Tables.Tasks.TASKS_FIELDS_ALL[sColumnID], sValue);
            }
            catch (JSONException e)
            {
                Log.d("CloudSync", "updateTask() Exception " + e);
            }
        }

        //---------------------------
        // Asign a first category too
        //---------------------------
        if(sCategories != null && !sCategories.equals("-"))
        {
            cv.put("clxcategory",   CL_Tables.Categories.getFirstCategory(sCategories, ";"));
            cv.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategories));
            if(sCategories.length() > 0)
                addOrUpdateCategories(sCategories, sCategoryColors, 3);
        }

        //-----------------------------------------------------------------------
        // We need to make sure we don't have a past-due alarm
        //-----------------------------------------------------------------------
        String sRRule = null;
        // recurrenceStartDate is set only when the values do not already hold one; otherwise the
        // one given is kept.
        if(cv.containsKey("rrule") && cv.getAsString("rrule") != null && cv.getAsString("rrule").length() > 0)
        {
            // If we have a start date, make sure we set this as the Start Date for that Sequence no matter what
            if(!cv.containsKey("recurrenceStartDate"))
                cv.put("recurrenceStartDate", cv.getAsLong("startTimestamp"));  
            sRRule = cv.getAsString("rrule");
        }
        
        if((sRRule == null || sRRule.length() == 0) && lAlarmTime > 0 && lAlarmTime < System.currentTimeMillis())
        {
            Log.d("CloudSync", "updateTask() removing alarm since past due");
            cv.put("alarmDateTime",  0);
            cv.put("originalAlarm",  0);
        }        
        
        //------------------------------------------------------------------------
        // Set source ID so we know we've updated from the cloud on the next sync
        //------------------------------------------------------------------------
        if(sWirelessID != null)    
            cv.put("wirelessID", sWirelessID);
        
        //------------------------------------------------------------------------
        // Stamp with the sync start time
        //------------------------------------------------------------------------
        cv.put("modifiedHH", m_lSyncStart);

        //------
        // Save
        //------
        if(App.DB != null)
        {
            String sSubject = cv.getAsString("subject");
            
            // If the autoid is zero, and we have a duplicate autoid replace it
            if(lAutoid == 0)
            {
                long[] lDups = App.DB.findDuplicateTasks(cv);
                if(lDups != null && lDups.length > 0)
                {
                    lAutoid = lDups[0];
                    Cursor cursor = App.DB.getTask(lAutoid);
                    if(cursor != null)
                    {
                        if(cursor.moveToFirst())
                        {
                            // Column 17 holds the task's wireless id.
                            String sWirelessID2 = cursor.getString(17);
                            m_mapWirelessToAutoidT.remove(sWirelessID2);     // make sure we don't have two things in our map for one autoid
                            m_mapWirelessToAutoidT.put(sWirelessID, lAutoid);
                        }
                        
                        cursor.close();
                    }
                }
            }
            
            //----------
            // Do update 
            //----------
            if(lAutoid != 0)
            {
                Log.d("CloudSync", "updateTask(" + sWirelessID + ") updating " + sSubject);
                if(App.DB.updateTask(lAutoid, cv) < 0) Log.d("CloudSync", "WARNING!! update FAILED!");
            }
            //----------
            // Do insert
            //----------
            else
            {
                Log.d("CloudSync", "updateTask(" + sWirelessID + ") adding " + sSubject);
                lAutoid = App.DB.insertTask(cv);
                if(lAutoid < 0) Log.d("CloudSync", "WARNING!! add FAILED!!");
                else            if(m_mapWirelessToAutoidT != null) m_mapWirelessToAutoidT.put(sWirelessID, lAutoid);
            }

            if(lAutoid >= 0)
                m_mapSyncedAutoidT.put(lAutoid, true);
            
            // Drop the alarm of an existing task
            if(bExisting && App.AlarmDB != null)
            {
                // Only an existing task can have a scheduled alarm to drop; the alarm is removed
                // from the alarm database, not from the task row.
                App.AlarmDB.deleteTaskAlarm(lAutoid);
            }
        }
        
        return lAutoid;
    }

  /**
   * Updates a memo record if it is found, otherwise adds a new record.
   * @param autoid    autoid of the record to update, 0 to look for a duplicate or add
   * @param sWireless wireless id
   * @param objJson   full JSON object of the record
   * @return autoid of the record, negative if adding failed
   */
  private long updateMemo(long autoid, String sWireless, JSONObject objJson)
  {
    // Unlike the documented fields, sortTime is also set here, to the run start; every mapped key
    // is written, as "" when absent from the JSON.
    ContentValues                  values    = new ContentValues();
    String                         sValue    = "";
    Map.Entry<String, Short>       entry     = null;
    String                         sKey      = null;
    short                          nField    = 0;
    String                         sCategory = "";
    String                         sColors   = null;
    
    for (Iterator<Map.Entry<String, Short>> iter = m_sMapM.entrySet().iterator(); iter.hasNext(); )
    {
      try
      {
        entry  = iter.next();
        sKey   = (entry.getKey())  ;
        nField = (entry.getValue()) ;
          
        if (objJson.has(sKey)) sValue = objJson.getString(sKey);
        else                   sValue = "";
 
        if (nField == 4) // category field
        {
          sCategory = sValue.replace('\t', ';');
          
          sColors = jsonGetString(objJson, "CategoryColors");
        } //if nField == category
        else 
        { 
          values.put(CL_Tables.Memos.MEMOS_FIELDS_ALL[nField], sValue);
        }
      } //try
      catch (JSONException je)
      {
        je.printStackTrace();
      }
    } //for iter
    
    // Store the first category and the full list, then update the categories table
    String sFirstCategory = CL_Tables.Categories.getFirstCategory(sCategory, ";");
    values.put("clxcategory",   sFirstCategory);
    values.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategory));
    if ((sCategory != null) && (sCategory.length() > 0)) addOrUpdateCategories(sCategory, sColors, 4);

    
    if (sWireless != null) values.put("wirelessID", sWireless);
    values.put("modifiedHH", m_lSyncStart);
    
    // sortTime takes the run start, the same value as modifiedHH.
    values.put("sortTime",   m_lSyncStart);

    if (App.DB != null)
    {
      String sSubject = values.getAsString("subject");
      
      if (autoid == 0)
      {
        long                       lIds[]     = App.DB.findDuplicateMemos(values);
        
        if ((lIds != null) && (lIds.length > 0))
          {
              Cursor             cRecord = null;
              autoid = lIds[0];
              String             sRecord = null;
              
              cRecord = App.DB.getMemo(autoid);
              if (cRecord != null)
              {
                if (cRecord.moveToFirst()) 
                {
                  // Map the new wireless id to the duplicate found instead of its old one
                  sRecord = cRecord.getString(6);
                  // Column 6 holds the memo's old wireless id, which is removed before the new id
                  // is bound to the duplicate.
                  m_mapWirelessToAutoidM.remove(sRecord);
                  m_mapWirelessToAutoidM.put   (sWireless, autoid);
                } //if cursor.moveToFirst
                cRecord.close();
              } //if (cursor != null)
          } //if lIds
      } //if update
      
      if (autoid != 0) 
      {
        Log.d("CloudSync", "updateMemo(" + sWireless + ") updating " + sSubject);
        if (App.DB.updateMemo(autoid, values) < 0)
          Log.d("CloudSync", "WARNING!! update FAILED!");
      }
      else
      {
        Log.d("CloudSync", "updateMemo(" + sWireless + ") adding " + sSubject);
        autoid = App.DB.insertMemo(values);
        if (autoid < 0)
          Log.d("CloudSync", "WARNING!! add FAILED!!");
        else {
          if (m_mapWirelessToAutoidM != null) m_mapWirelessToAutoidM.put(sWireless, autoid);
        }
      }

      // Mark the record as synced, also when the update failed
      if (autoid >= 0) 
      {
        m_mapSyncedAutoidM.put(autoid, true);
      }
    } //if App.DB != null
    
    Log.d("CloudSync", "UpdateMemo() returning " + autoid);
    return autoid;
  } //updateMemo()

  /**
   * Updates a history record if it is found, otherwise adds a new record.
   * @param autoid    autoid of the record to update, 0 to look for a duplicate or add
   * @param sWireless wireless id
   * @param objJson   full JSON object of the record
   * @return autoid of the record, negative if adding failed
   */
  private long updateHistory(long autoid, String sWireless, JSONObject objJson)
  {
    ContentValues                  values    = new ContentValues();
    String                         sValue    = "";
    Map.Entry<String, Short>       entry     = null;
    String                         sKey      = null;
    short                          nField    = 0;
    long                           lValue    = 0;
    String                         sCategory = "";
    String                         sColors   = null;
    
    for (Iterator<Map.Entry<String, Short>> iter = m_sMapH.entrySet().iterator(); iter.hasNext(); )
    {
      try
      {
        entry  = iter.next();
        sKey   = (entry.getKey())  ;
        nField = (entry.getValue()) ;
          
        if (objJson.has(sKey)) sValue = objJson.getString(sKey);
        else                   sValue = "";
 
        if (nField == 3) // category field
        {
          sCategory = sValue.replace('\t', ';');
          
          sColors = jsonGetString(objJson, "CategoryColors");
        } //if nField == category
        else if (nField == 6) // start date/time field
        {
          // TimeStamp is read in device local time, matching getHistory, which writes it in local
          // time.
          lValue = StringToDate(sValue, true);
          values.put(History.FIELDS_ALL[nField], lValue);            
        }
        else if (nField == 13) // We need to convert from phone/email to a contactId
        {
          // Phones and Emails line up with the names position by position. Contacts found this way
          // also get their hasHistory refreshed at the end of the run.
          String sPhones = jsonGetString(objJson, "Phones");
          String sEmails = jsonGetString(objJson, "Emails");
          
          if ((sValue != null) || (sPhones != null) || (sEmails != null))
          {
            ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(sValue, sPhones, sEmails, "\t");
            if (linkingInfo != null)
            {
              values.put("contactIds", linkingInfo.m_sMultipleContactIds);
              values.put("contactNames", linkingInfo.m_sMultipleContactNames);
              addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
            }
          } //if any linking info
        } 
        else 
        { 
          values.put(History.FIELDS_ALL[nField], sValue);            
        }
      } //try
      catch (JSONException je)
      {
        je.printStackTrace();
      }
    } //for iter
    
    // Store the first category and the full list, then update the categories table
    String sFirstCategory = CL_Tables.Categories.getFirstCategory(sCategory, ";");
    // History stores its first category in category, not clxcategory as the other tables do, and
    // conduit type 7 marks the category as used by history.
    values.put("category",      sFirstCategory);
    values.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategory));
    if ((sCategory != null) && (sCategory.length() > 0)) addOrUpdateCategories(sCategory, sColors, 7);
    
    if (sWireless != null) values.put("wirelessID", sWireless);
    values.put("modifiedHH", m_lSyncStart);

    // Does the record exist    
    if (App.DB != null)
    {
      String sSubject = values.getAsString("subject");
      
      if (autoid == 0)
      {
        long                           lIds[]  = History.findDuplicates(values);
        
        if ((lIds != null) && (lIds.length > 0))
          {
              Cursor             cRecord = null;
              autoid = lIds[0];
              String             sRecord = null;
              
              cRecord = History.getRecord(autoid);
              if (cRecord != null)
              {
                if (cRecord.moveToFirst()) 
                {
                  // Map the new wireless id to the duplicate found instead of its old one
                  sRecord = cRecord.getString(1);
                  // Column 1 holds the history record's wireless id, the same column getHistory
                  // reads.
                  m_mapWirelessToAutoidH.remove(sRecord);
                  m_mapWirelessToAutoidH.put   (sWireless, autoid);
                } //if cursor.moveToFirst
                cRecord.close();
              } //if (cursor != null)
          } //if lIds
      } //if update
      
      if (autoid != 0) 
      {
        Log.d("CloudSync", "History.update(" + sWireless + ") updating " + sSubject);
        if (History.update(autoid, values) < 0)
          Log.d("CloudSync", "WARNING!! update FAILED!");
      }
      else
      {
        Log.d("CloudSync", "History.insert(" + sWireless + ") adding " + sSubject);
        autoid = History.insert(values);
        if (autoid < 0)
          Log.d("CloudSync", "WARNING!! add FAILED!!");
        else
        {
          if (m_mapWirelessToAutoidH != null) m_mapWirelessToAutoidH.put(sWireless, autoid);
        }
      }

      // Mark the record as synced, also when the update failed
      if (autoid >= 0) 
      {
        m_mapSyncedAutoidH.put(autoid, true);
      }
    } //if App.DB != null

    return autoid;
  } //updateHistory()

  /**
   * Updates a categories record if it is found, otherwise adds a new record.
   * @param autoid    autoid of the record to update, 0 to look for a duplicate or add
   * @param sWireless wireless id
   * @param objJson   full JSON object of the record
   * @return autoid of the record, negative if adding failed
   */
  private long updateCategory(long autoid, String sWireless, JSONObject objJson)
  {
    ContentValues                  values    = new ContentValues();
    String                         sValue    = "";
    Map.Entry<String, Short>       entry     = null;
    String                         sKey      = null;
    short                          nField    = 0;
    int                            nColorIndex = -1;
    String                         sColor    = null;
    
    for (Iterator<Map.Entry<String, Short>> iter = m_sMapY.entrySet().iterator(); iter.hasNext(); )
    {
      try
      {
        entry  = iter.next();
        sKey   = (entry.getKey())  ;
        nField = (entry.getValue()) ;
          
        if (objJson.has(sKey)) sValue = objJson.getString(sKey);
        else                   sValue = "";
 
        // Every mapped field is stored as text. colorIndex and color are read back after each put,
        // so the color rules below see the final values whatever order the map iterates in.
        values.put(CL_Tables.Categories.CATEGORIES_FIELDS_ALL[nField], sValue);

        // Read back the color index and the color code stored so far
        if (values.containsKey("colorIndex")) 
        {
          nColorIndex = values.getAsInteger("colorIndex"); 
        }
        if (values.containsKey("color"))
        {
          sColor = values.getAsString("color");
        }
 
      } //try
      catch (JSONException je)
      {
        je.printStackTrace();
      }
    } //for iter
    
    // Color fill rules. Example: ColorIndex 4 with Color "0" takes palette entry 4 if it exists.
    // ColorIndex -1 with no color gets a random palette index and that entry's color. A real color
    // that was sent is kept as it is.
    if ((nColorIndex >= 0) &&
        ((sColor == null) || (sColor.length() == 0) || sColor.equals("-1") || sColor.equals("0")))
    {
      if ((nColorIndex >= 0) && (nColorIndex < CL_Tables.Categories.COLORS.length))
      {
        values.put("color", CL_Tables.Categories.AndroidToColor(CL_Tables.Categories.COLORS[nColorIndex]));      
      }
    }
    else if ((nColorIndex <= 0) &&
        ((sColor == null) || (sColor.length() == 0) || sColor.equals("-1") || sColor.equals("0")))
    {
      nColorIndex = CL_Tables.Categories.getRandomColorIndex();
      values.put("colorIndex", nColorIndex );
      values.put("color", CL_Tables.Categories.AndroidToColor(CL_Tables.Categories.COLORS[nColorIndex]));
    }

    // isExpense defaults to 1 when none of the mapped columns has set it.
    if (!values.containsKey("isExpense") ) 
    {
      values.put("isExpense", 1);
    } 
    
    if (sWireless != null) values.put("wirelessID", sWireless);
    values.put("modifiedHH", m_lSyncStart);

    if (App.DB != null)
    {
      String sCategory = values.getAsString("clxcategory");
      
      if (autoid == 0)
      {
        long[]                      lIds           = App.DB.findDuplicateCategories(values);
        
        if ((lIds != null) && (lIds.length > 0))
          {
              Cursor             cRecord = null;
              autoid = lIds[0];
              String             sRecord = null;
              
              cRecord = App.DB.getCategory(autoid);
              if (cRecord != null)
              {
                if (cRecord.moveToFirst()) 
                {
                  // Map the new wireless id to the duplicate found instead of its old one
                  sRecord = cRecord.getString(18);
                  // Column 18 holds the category's old wireless id, which is removed before the
                  // new id is bound to the duplicate.
                  m_mapWirelessToAutoidY.remove(sRecord);
                  m_mapWirelessToAutoidY.put   (sWireless, autoid);
                } //if cursor.moveToFirst
                cRecord.close();
              } //if (cursor != null)
          } //if lIds
      } //if update
      
      if (autoid != 0) 
      {
        Log.d("CloudSync", "Category.update(" + sWireless + ") updating " + sCategory);
        if (App.DB.updateCategory(autoid, values) < 0)
          Log.d("CloudSync", "WARNING!! update FAILED!");
      }
      else
      {
        Log.d("CloudSync", "Category.insert(" + sWireless + ") adding " + sCategory);
        // An insert goes through updateCategory with id 0, and its return value is taken as the
        // new autoid.
        autoid = App.DB.updateCategory(0, values);
        if (autoid < 0)
          Log.d("CloudSync", "WARNING!! add FAILED!!");
        else 
        {
          if (m_mapWirelessToAutoidY != null) m_mapWirelessToAutoidY.put(sWireless, autoid);
        }
      }
      
      // Mark the record as synced, also when the update failed
      if (autoid >= 0) 
      {
        m_mapSyncedAutoidY.put(autoid, true);
      }
    } //if App.DB != null

    return autoid;
  } //updateCategory()

  /**
   * Builds a hash-map, the primary key is the wireless id, the
   * value is the autoid for this record.
   *  
   * @param nType record type ('A', 'D', 'H', 'M', 'T' or 'Y')
   * @return map of wireless id to autoid
   */
  private Hashtable<String, Long> buildWirelessIdMap(int nType)
  {
    String                         sField    = null;
    // With no database or an unknown type code the map stays empty, so every lookup simply misses
    // and returns 0 upstream.
    Hashtable<String, Long>        mapIds    = new Hashtable<String, Long>();
    Cursor                         cursor    = null;
    String[]                       fields    = null;
    
    // Read in all the records into a cursor
    if (App.DB != null)
    {
      switch (nType)
      {
        case 65: // 'A' contacts
          sField = "_id";
          fields    = new String[] {sField, "wirelessID"};
          cursor = App.DB.getContacts(fields, null, null);
          break;
          
        case 68: // 'D' events
          sField = "_id";
          fields    = new String[] {sField, "wirelessID"};
          cursor = App.DB.getEvents(fields, null, null, null);
          break;
          
        case 84: // 'T' tasks
          sField = "_id";
          fields    = new String[] {sField, "wirelessID"};
          cursor = App.DB.getTasks(fields, null, null, null);
          break;
          
          case 77: // 'M' memos
            sField = "_id";
            fields    = new String[] {sField, "wirelessID"};
            cursor = App.DB.getMemos(fields, null, null, null);
            break;
            
          case 72: // 'H' history
            sField = "_id";
            fields    = new String[] {sField, "wirelessID"};
            cursor = History.getHistory(fields, null, null, null);
            break;

        case 89: // 'Y' categories
          sField = "_id";
          fields    = new String[] {sField, "wirelessID"};
          cursor = App.DB.getCategoryCursor();
          break;

        default:
          sField = null;
          fields = null;
          cursor = null;
          break;
      } //switch nType
      
      if (cursor != null)
      {
        for (boolean bNext = cursor.moveToFirst(); bNext; bNext=cursor.moveToNext())
        {
          // Column 0 must be the autoid and column 1 the wireless id. Rows with a null
          // wireless id are left out, since Hashtable rejects null keys.
          long               nAutoid  = cursor.getLong  (0        );
          String             wirelessID = cursor.getString(1        );
                    
          if (wirelessID != null) mapIds.put(wirelessID, nAutoid);
        } //for bNext
        
        cursor.close();
      } //if cursor != null
    } //if DB != null

    return mapIds;
  } //buildWirelessIdMap() 

  /**
   * Builds a reverse hash-map, the value is the wireless id, the
   * primary key is the autoid for this record.
   *  
   * @param mapOriginal map of wireless id to autoid
   * @return map of autoid to wireless id, null if mapOriginal is null
   */
  private Hashtable<Long, String> buildWirelessIdMapReverse(Hashtable<String, Long> mapOriginal)
  {
    // When two cloud ids point at the same autoid, the last key iterated wins. The updateX methods
    // remove the old id whenever they rebind, which keeps the pairs one-to-one.
    Hashtable<Long, String>        mapIds    = null;
    String                         sKey      = null;
    Set<String>                    sKeys     = null;
    long                           lValue    = 0;
    
    if (mapOriginal == null) return null; 
    else mapIds    = new Hashtable<Long, String>();
    
    // Swap keys and values
    if (mapOriginal != null)
    {
      sKeys = mapOriginal.keySet();
    
      Iterator<String> it = sKeys.iterator();
      while (it.hasNext())
      {
        sKey    = it.next();      
        lValue  = mapOriginal.get(sKey);
        mapIds.put(lValue, sKey );
      }
    } //if mapOriginal != null

    return mapIds;
  } //buildWirelessIdMapReverse() 

  /**
   * Gets the next item that needs to be synced up with the cloud service.
   * 
   * @param    nType  type of record to get ('A', 'D', 'H', 'M', 'T' or 'Y')
   * @param    bFirst true if this is the first one
   * @return   JSON object of the item or null if we are finished
   */
  private JSONObject getNextRecord(int nType, boolean bFirst)
  {
    // Dispatches to the per-type reader; the first call for a type must pass true so its cursor
    // gets opened.
    JSONObject                obj  = null;
    
    try
    {
      switch (nType)
      {
        case 65: // 'A' contacts
          obj = getNextContact(bFirst);              
          break;
          
        case 68: // 'D' events
          obj = getNextEvent(bFirst);              
          break;
  
        case 84: // 'T' tasks
          obj = getNextTask(bFirst);              
          break;
          
          case 77: // 'M' memos
            obj = getNextMemo(bFirst);              
            break;
            
          case 72: // 'H' history
            obj = getNextHistory(bFirst);              
            break;

        case 89: // 'Y' categories
          obj = getNextCategory(bFirst);              
          break;
      } //switch nType
      
      if ((obj != null) && m_bRereadHH)
      {
        // When rereading all records, none of them is sent as deleted
        obj.put("Deleted", 0);
      }
    } //try
    catch (Exception e)
    {
      // A failure here returns null, which ends the type's update loop, and marks the send as
      // failed.
      Log.e("CloudSync", "getNextRecord()", e);
      m_bSendFailed = true;
    }

    return obj;
  } //getNextRecord()

  /**
   * Gets the next deleted item that needs to be synced up with the cloud service.
   * 
   * @param    nType  type of record to get ('A', 'D', 'H', 'M', 'T' or 'Y')
   * @param    bFirst true if this is the first one
   * @return   JSON object of the item or null if we are finished
   */
  private JSONObject getNextDelete(int nType, boolean bFirst)
  {
    // Walks the deletion-tracking rows of one type, skipping records deleted by this run's
    // download, and returns {Id: cloud id} for each remaining row. When the rows run out the
    // cursor is closed and every tracking row of that type is cleared. The type codes 1, 2, 3, 4,
    // 7 and 8 match stringToRecordType.
    JSONObject                obj  = null;
    
    // The first time we need to query for all records that have been deleted
    if (bFirst)
    {
      switch (nType)
      {
        case 65: // 'A' contacts
          // Only deletions after this type's last sync time are queried.
          m_cursorDeletedA = App.DB.getDeleted (1, m_lastSyncTime[0], true);
          break;
          
        case 68: // 'D' events
          m_cursorDeletedD = App.DB.getDeleted (2, m_lastSyncTime[1], true);
          break;
  
        case 84: // 'T' tasks
          m_cursorDeletedT = App.DB.getDeleted (3, m_lastSyncTime[2], true);
          break;
          
          case 77: // 'M' memos
            m_cursorDeletedM = App.DB.getDeleted (4, m_lastSyncTime[3], true);
            break;
          case 72: // 'H' history
            m_cursorDeletedH = App.DB.getDeleted (7, m_lastSyncTime[4], true);
            break;

        case 89: // 'Y' categories
          m_cursorDeletedY = App.DB.getDeleted (8, m_lastSyncTime[5], true);
          break;
      } //switch
    } //if bFirst
    
    Cursor                 cursor    = null;
    Hashtable<Long,Boolean> mapSynced = null;
    boolean                        bNext     = true;
    
    // Figure out which cursor and map we should use
    switch (nType)
    {
      case 65:
        cursor = m_cursorDeletedA;
        mapSynced = m_mapSyncedAutoidA;
        break;
        
      case 68:
        cursor = m_cursorDeletedD;
        mapSynced = m_mapSyncedAutoidD;
        break;

      case 84:
        cursor = m_cursorDeletedT;
        mapSynced = m_mapSyncedAutoidT;
        break;
        
        case 77:
          cursor = m_cursorDeletedM;
          mapSynced = m_mapSyncedAutoidM;
          break;
          
        case 72:
          cursor = m_cursorDeletedH;
          mapSynced = m_mapSyncedAutoidH;
          break;

        case 89:
          cursor = m_cursorDeletedY;
          mapSynced = m_mapSyncedAutoidY;
          break;
    } //switch
    
    if (bFirst) bNext = cursor.moveToFirst();
    else        bNext = cursor.moveToNext();
    
    while (bNext)
    {
      // Column 3 is the deleted record's autoid, and column 6 holds its cloud id.
      long               autoid     = cursor.getLong(3);
      // Check to see if this has been synced, if so move on
      if (mapSynced.containsKey(autoid) == false) break;
      bNext = cursor.moveToNext();
    } //while bNext
    
    if (bNext)
    {
      try
      {
        obj = new JSONObject();
        obj.put("Id" , cursor.getString(6));
      }
      catch (JSONException je)
      {
        je.printStackTrace();
      }
    } //if bNext
    else
    {
      // No more deleted records, close the cursor
      cursor.close();
      
      // Get rid of all the tracking records for this table
      switch (nType)
      {
        case 65:
          m_cursorDeletedA = null;
          App.DB.clearDeleted(1, true);
          break;
          
        case 68:
          m_cursorDeletedD = null;
          App.DB.clearDeleted(2, true);
          break;
  
        case 84:
          m_cursorDeletedT = null;
          App.DB.clearDeleted(3, true);
          break;
          
          case 77:
            m_cursorDeletedM = null;
            App.DB.clearDeleted(4, true);
            break;
          case 72:
            m_cursorDeletedH = null;
            App.DB.clearDeleted(7, true);
            break;

        case 89:
          m_cursorDeletedY = null;
          App.DB.clearDeleted(8, true);
          break;
      } //switch
    } //if !bNext
    
    return obj;
  } //getNextDelete()

  /**
   * Gets the next contact item that needs to be synced up with the cloud service.
   * 
   * @param    bFirst true if this is the first one
   * @return   JSON object of the item or null if we are finished
   */
  private JSONObject getNextContact(boolean bFirst)
  {
    // Opens a cursor over contacts changed since the last sync, or over all contacts on a first
    // sync or reread, ordered by modifiedHH. Returns the next contact not written by this run's
    // download, converted by getContact. Progress reports the cursor position within stage 8.
    JSONObject                obj  = null;
    String[]                  whereA   = null; 
    String                    where    = null; 
    boolean                   bNext    = false; 
    
    if (bFirst)
    {
      if ((m_lastSyncTime[0] > 0) && (m_bRereadHH == false))
      {
        whereA    = new String[] {Long.toString(m_lastSyncTime[0])};
        where     = "modifiedHH>?";
      }
      
      m_cursorRecordsA = App.DB.getContacts(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL, where, whereA, "modifiedHH", null);
      bNext = m_cursorRecordsA.moveToFirst();
    } //if bFirst
    else bNext = m_cursorRecordsA.moveToNext();
    
    if (m_cursorRecordsA != null) updateDisplay(8, m_cursorRecordsA.getPosition(), m_cursorRecordsA.getCount());
    
    while (bNext)
    {
      // Check to see if we have already synced this contact, if so move on
      long               autoid     = m_cursorRecordsA.getLong(0);
      
      // Skips contacts that the download just wrote or deleted.
      if (m_mapSyncedAutoidA.containsKey(Long.valueOf(autoid)) == false) break;
      bNext = m_cursorRecordsA.moveToNext();
    } //while bNext
    
    if (bNext) obj = getContact(m_cursorRecordsA);
    
    return obj;
  } //getNextContact()

  /**
   * Grabs the next event in the database.
   * 
   * @param    bFirst true if this is the first one
   * @return   JSON object of the item or null if we are finished
   */
  private JSONObject getNextEvent(boolean bFirst)
  {
    // Same walk as getNextContact, over events and reporting stage 9.
    JSONObject                obj  = null;
    String[]                  whereA   = null; 
    String                    where    = null; 
    boolean                   bNext    = false; 
    
    if (bFirst)
    {
      if ((m_lastSyncTime[1] > 0) && (m_bRereadHH == false))
      {
        whereA    = new String[] {Long.toString(m_lastSyncTime[1])};
        where     = "modifiedHH>?";
      }
      
      m_cursorRecordsD = App.DB.getEvents(CL_Tables.Events.EVENTS_FIELDS_ALL, where, whereA, "modifiedHH", null);
      bNext = m_cursorRecordsD.moveToFirst();
    } //if bFirst
    else bNext = m_cursorRecordsD.moveToNext();
    
    if (m_cursorRecordsD != null) updateDisplay(9, m_cursorRecordsD.getPosition(), m_cursorRecordsD.getCount());

    while (bNext)
    {
      // Check to see if we have already synced this event, if so move on
      long                    autoid     = m_cursorRecordsD.getLong(0);
      
      if (m_mapSyncedAutoidD.containsKey(Long.valueOf(autoid)) == false) break;
      bNext = m_cursorRecordsD.moveToNext();
    } //while bNext
    
    if (bNext) obj = getEvent(m_cursorRecordsD);
    
    return obj;
  } //getNextEvent()

  /**
   * Grabs the next task in the database.
   * 
   * @param    bFirst true if this is the first one
   * @return   JSON object of the item or null if we are finished
   */
  private JSONObject getNextTask(boolean bFirst)
  {
    // Same walk as getNextContact, over tasks and reporting stage 10.
    JSONObject                obj  = null;
    String[]                  whereA   = null; 
    String                    where    = null; 
    boolean                   bNext    = false; 
    
    if (bFirst)
    {
      if ((m_lastSyncTime[2] > 0) && (m_bRereadHH == false))
      {
        whereA    = new String[] {Long.toString(m_lastSyncTime[2])};
        where     = "modifiedHH>?";
      }
      
      m_cursorRecordsT = App.DB.getTasks(CL_Tables.Tasks.TASKS_FIELDS_ALL, where, whereA, "modifiedHH", (String) null);
      bNext = m_cursorRecordsT.moveToFirst();
    } //if bFirst
    else bNext = m_cursorRecordsT.moveToNext();
    
    if (m_cursorRecordsT != null) updateDisplay(10, m_cursorRecordsT.getPosition(), m_cursorRecordsT.getCount());

    while (bNext)
    {
      // Check to see if we have already synced this task, if so move on
      long               autoid     = m_cursorRecordsT.getLong(0);
      if (m_mapSyncedAutoidT.containsKey(Long.valueOf(autoid)) == false) break;
      bNext = m_cursorRecordsT.moveToNext();
    } //while bNext
    
    if (bNext) obj = getTask(m_cursorRecordsT);
    
    return obj;
  } //getNextTask()

    //============================================================================================
    /**
     * @param bInit : true to restart the get from the first record
     * @return the JSONObject for the record, or null if no more records
     */
    private JSONObject getNextMemo(boolean bInit)
    {
    	// Same walk as getNextContact, over memos and reporting stage 11.
    	JSONObject jsonMemo = null;
    	boolean    bHasRecords = false;
    	
    	if (bInit == true)
    	{
    	    String   strWhere                = null;
    	    String[] astrArgs                = null;
    		long     lastSyncTime            = m_lastSyncTime[3];
    		
            //Check if we have a date so we don't download all the records
            if (lastSyncTime > 0 && !m_bRereadHH)
            {
            	strWhere = "modifiedHH>?";
                astrArgs = new String[1];                               
                astrArgs[0] = Long.toString(lastSyncTime);
            }

    		m_cursorRecordsM = App.DB.getMemos(CL_Tables.Memos.MEMOS_FIELDS_ALL, strWhere, astrArgs, "modifiedHH", null);
        	bHasRecords = m_cursorRecordsM.moveToFirst();
    	}
    	else
    	{
    		bHasRecords = m_cursorRecordsM.moveToNext();
    	}
    	
    	if (m_cursorRecordsM != null)
        	updateDisplay(11, m_cursorRecordsM.getPosition(), m_cursorRecordsM.getCount());
    	
		//Loop until we are at the last record or we find a record that is not synced
		while (bHasRecords == true)
		{
			long autoID = m_cursorRecordsM.getLong(0);
			if (m_mapSyncedAutoidM.containsKey(autoID) == false)
			  break;
			bHasRecords = m_cursorRecordsM.moveToNext();
		}
			
    	if (bHasRecords == true)
    	  jsonMemo = getMemo(m_cursorRecordsM);
    	
    	return jsonMemo;
    }

    //============================================================================================
    /**
     * @param bInit : true to restart the get from the first record
     * @return the JSONObject for the record, or null if no more records
     */
    private JSONObject getNextHistory(boolean bInit)
    {
    	// Same walk as getNextContact, over history records and reporting stage 12.
    	JSONObject jsonHistory = null;
    	boolean    bHasRecords = false;
    	
    	if (bInit == true)
    	{
    	    String   strWhere                = null;
    	    String[] astrArgs                = null;
    		long     lastSyncTime            = m_lastSyncTime[4];
    		
            //Check if we have a date so we don't download all the records
            if (lastSyncTime > 0 && !m_bRereadHH)
            {
            	strWhere = "modifiedHH>?";
                astrArgs = new String[1];                               
                astrArgs[0] = Long.toString(lastSyncTime);
            }

    		m_cursorRecordsH = History.getHistory(History.FIELDS_ALL, strWhere, astrArgs, "modifiedHH", null);
        	bHasRecords = m_cursorRecordsH.moveToFirst();
    	}
    	else
    	{
    		bHasRecords = m_cursorRecordsH.moveToNext();
    	}
    	
    	if (m_cursorRecordsH != null)
    		updateDisplay(12, m_cursorRecordsH.getPosition(), m_cursorRecordsH.getCount());

		//Loop until we are at the last record or we find a record that is not synced
		while (bHasRecords == true)
		{
			long autoID = m_cursorRecordsH.getLong(0);
			if (m_mapSyncedAutoidH.containsKey(autoID) == false)
			  break;
			bHasRecords = m_cursorRecordsH.moveToNext();
		}
			
    	if (bHasRecords == true)
    	  jsonHistory = getHistory(m_cursorRecordsH);
    	
    	return jsonHistory;
    }

    //============================================================================================
    /**
     * @param bInit : true to restart the get from the first record
     * @return the JSONObject for the record, or null if no more records
     */
    private JSONObject getNextCategory(boolean bInit)
    {
    	// Same walk as getNextContact, over categories and reporting stage 13.
    	JSONObject jsonCat = null;
    	boolean    bHasRecords = false;
    	
    	if (bInit == true)
    	{
    	    String   strWhere                = null;
    	    String[] astrArgs                = null;
    		long     lastSyncTime            = m_lastSyncTime[5];
    		
            //Check if we have a date so we don't download all the records
            if (lastSyncTime > 0 && !m_bRereadHH)
            {
            	strWhere = "modifiedHH>?";
                astrArgs = new String[1];                               
                astrArgs[0] = Long.toString(lastSyncTime);
            }

            m_cursorRecordsY = App.DB.getCategoryCursor(0, CL_Tables.Categories.CATEGORIES_FIELDS_ALL, strWhere, astrArgs, "modifiedHH", false, false);
        	bHasRecords = m_cursorRecordsY.moveToFirst();
    	}
    	else
    	{
    		bHasRecords = m_cursorRecordsY.moveToNext();
    	}
    	
    	if (m_cursorRecordsY != null)
    		updateDisplay(13, m_cursorRecordsY.getPosition(), m_cursorRecordsY.getCount());

		//Loop until we are at the last record or we find a record that is not synced
		while (bHasRecords == true)
		{
			long autoID = m_cursorRecordsY.getLong(0);
			if (m_mapSyncedAutoidY.containsKey(autoID) == false)
			  break;
			bHasRecords = m_cursorRecordsY.moveToNext();
		}
			
    	if (bHasRecords == true)
    	  jsonCat = getCategory(m_cursorRecordsY);
    	
    	return jsonCat;
    }

    //============================================================================================
    /**
     * Gets a contact
     */
	private JSONObject getContact(Cursor cursor)
	{
		// Converts the cursor's current row into cloud JSON by running m_sMapA in reverse. A
		// contact without a cloud id gets a new random UUID, which is written back to the row
		// after conversion so later runs keep using it. A contact with a picture is also queued
		// for sendPictures.
		JSONObject jsonContact = new JSONObject();
		boolean    bHasId      = true;
		
		String wirelessId = cursor.getString(129);
		if (wirelessId == null || wirelessId.length() == 0)
		{
			wirelessId = UUID.randomUUID().toString();
			bHasId     = false;
		}
		
		try
		{
			jsonContact.put("Id", wirelessId);
			Iterator<Map.Entry<String, Short>> iter = m_sMapA.entrySet().iterator();
			while (iter.hasNext())
			{
				String partnerFieldName;
				Map.Entry<String, Short> entry = iter.next();
				partnerFieldName               = entry.getKey();
				short anyField                 = entry.getValue();
				
	    		// yyyyMMdd becomes yyyy-MM-dd, e.g. "19800517" gives "1980-05-17"; a value of any
	    		// other length is sent empty.
	    		if (anyField == 105 || anyField == 106)
	    		{
	        		String date = cursor.getString(anyField);
	        		if (date != null && date.length() == 8)
	        			date = date.subSequence(0, 4) + "-" + date.subSequence(4, 6) + "-" + date.subSequence(6, 8);
	        		else
	        			date = "";
	           		jsonContact.put(partnerFieldName, date);
	    		}	
	    		else if (anyField == 127)
	    		{
					// Example: ";Work;Home;" is sent as "Work\tHome", with CategoryColors holding
					// one entry for each name.
					String categories              = cursor.getString(anyField);
			        String categoryColors          = getCategoryColorList(categories);
			        jsonContact                    .put("CategoryColors", categoryColors);
					if (categories == null) categories = "";
					if (categories.startsWith(";"))
						categories = categories.substring(1);
					if (categories.endsWith(";"))
						categories = categories.substring(0, categories.length()-1);
					categories = categories.replace(';', '\t');
	        		jsonContact.put(partnerFieldName, categories);
	    		}	
	    		else if (anyField == 103)
	    		{
	    			// The photo column is not sent as a field; a non-empty file name is queued as
	    			// cloud id, a tab, then the file name.
	    			String pictureFileName = cursor.getString(anyField);
	    			
	    			if (pictureFileName != null && pictureFileName.length() > 0)
	    			{
	    				pictureFileName = wirelessId + "\t" + pictureFileName;
	    				m_listPictures.add(pictureFileName);
	    			}
	    		}	
	    		else if (anyField == 135)
	    		{
	    			// Linked contacts go out as three tab-joined lists in matching order, e.g.
	    			// names "Ann\tBob" with their phones and emails at the same positions.
	    			Record.Contact contacts[] = Record.getLinkingInfo(cursor.getString(135), cursor.getString(134));
	    			if (contacts != null && contacts.length > 0)
	    			{
	    				String strNames    = "";
	    				String strPhones   = "";
	    				String strEmails   = "";
	    				
	    				for (int i=0; i < contacts.length; i++)
	    				{
	    					if (i > 0)
	    					{
	    						strNames  += "\t";
	    						strPhones += "\t";
	    						strEmails += "\t";
	    					}
	    					
	    					strNames  += contacts[i].sName;
	    					strPhones += contacts[i].sPhone;
	    					strEmails += contacts[i].sEmail;
	    				}

	    				jsonContact.put("LinkedContacts", strNames);
	    				jsonContact.put("LinkedPhones",   strPhones);
	    				jsonContact.put("LinkedEmails",   strEmails);
	    			}
	    		}
	    		else
	    		{
	    			String value = cursor.getString(anyField);
	    			jsonContact.put(partnerFieldName, value);
	    		}	
			}
			
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		//If we generated a new ID then add it to the record
		if (bHasId == false)
		{
			ContentValues values = new ContentValues();	
			values.put("wirelessID", wirelessId);
			App.DB.updateContact(cursor.getLong(0), values);
		}
		
		Log.d("CloudSync", "getNext() returning " + cursor.getString(102));
		return jsonContact;
	}

    //============================================================================================
    /**
     * Gets a cal event
     */
	private JSONObject getEvent(Cursor cursor)
	{
		// Converts the current event row to cloud JSON. Local start and end are sent as UTC text,
		// as the untimed midnight for all-day events, and the UTC columns are sent as stored. A
		// missing cloud id gets a new UUID that is written back after conversion.
		JSONObject jsonEvent                    = new JSONObject();
		String     partnerFieldName             = null;
		long       lMilisecondsAfter1970        = 0;
		boolean    bHasId                       = true;
		
		String wirelessId = cursor.getString(30);
		// Column 5 is the all-day flag.
		boolean isAllEvent = cursor.getInt(5) == 1;
		if (wirelessId == null || wirelessId.length() == 0)
		{
			wirelessId = UUID.randomUUID().toString();
			bHasId     = false;
		}
		
		try
		{
			jsonEvent.put("Id", wirelessId);
			Iterator<Map.Entry<String, Short>> iter = m_sMapD.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, Short> entry = iter.next();
				partnerFieldName               = entry.getKey();
				short anyField                 = entry.getValue();
	    		
	    		if (anyField == 20 || anyField == 29)
	    		{
		    		lMilisecondsAfter1970 = cursor.getLong(anyField);
	    			
	    			//Untimed events are sent as their untimed midnight
	    			if (isAllEvent == true)
	    				lMilisecondsAfter1970 = Utility.getUntimedMidnight(lMilisecondsAfter1970);

		    		String date = DateToString(lMilisecondsAfter1970);
		    		jsonEvent.put(partnerFieldName, date);
	    		}
	    		else if (anyField == 3 || anyField == 4)
	    		{
	    			jsonEvent.put(partnerFieldName, DateToString(cursor.getLong(anyField)));
	    		}
	    		else if (anyField == 35)
	    		{
	    			// TimeZoneInfo keeps only its first two tab fields, so "A\tB\tC" is sent as
	    			// "A\tB"; with fewer than two fields the key is left out.
	    			String preference = cursor.getString(anyField);
	    			String[] split = (preference == null ? "" : preference).split("\t");
	    			if (split.length >= 2)
	    			{
	    				preference = split[0] + "\t" + split[1];
	    				jsonEvent.put(partnerFieldName, preference);
	    			}
	    		}
	    		else if (anyField == 28)
	    		{
	    			// A child event refers to its parent by the parent's cloud id. A parent
	    			// without one is logged and the key is left out.
	    			long parentId = cursor.getLong(anyField);
	    			if (parentId > 0)
	    			{
		    			Cursor parentRecordsY = App.DB.getEvent(parentId);
		    			if (parentRecordsY != null)
		    			{
		    				if (parentRecordsY.moveToFirst() == true)
					        {
					        	String strWirelessID = parentRecordsY.getString(30);
			        			if (strWirelessID != "" && strWirelessID.length() > 0)
			        			{
					        		jsonEvent.put(partnerFieldName, strWirelessID);
			        			}
			        			else
			        			{
			                        Log.d("CloudSync", "ERROR: Unable to get wirelessId for autoId " + parentId);
			        			}
					        }
		    				parentRecordsY.close();
		    			}
	    			}
	    		}
	    		else if (anyField == 21)
	    		{
					String categories              = cursor.getString(anyField);
			        String categoryColors          = getCategoryColorList(categories);
			        jsonEvent                      .put("CategoryColors", categoryColors);
					if (categories == null) categories = "";
					if (categories.startsWith(";"))
						categories = categories.substring(1);
					if (categories.endsWith(";"))
						categories = categories.substring(0, categories.length()-1);
					categories = categories.replace(';', '\t');
	    			jsonEvent.put(partnerFieldName, categories);
	    		}	
	    		else if (anyField == 23)
	    		{
	    			// Linking info comes from column 23 together with column 22, the column
	    			// updateRecord also reads as linked contact ids.
	    			Record.Contact contacts[] = Record.getLinkingInfo(cursor.getString(23), cursor.getString(22));
	    			if (contacts != null && contacts.length > 0)
	    			{
	    				String strNames    = "";
	    				String strPhones   = "";
	    				String strEmails   = "";
	    				
	    				for (int i=0; i < contacts.length; i++)
	    				{
	    					if (i > 0)
	    					{
	    						strNames  += "\t";
	    						strPhones += "\t";
	    						strEmails += "\t";
	    					}
	    					
	    					strNames  += contacts[i].sName;
	    					strPhones += contacts[i].sPhone;
	    					strEmails += contacts[i].sEmail;
	    				}

	    				jsonEvent.put("Contacts", strNames);
	    				jsonEvent.put("Phones", strPhones);
	    				jsonEvent.put("Emails", strEmails);
	    			}
	    		}
	    		else if (anyField == 11)
	    		{
	    			// RecurrenceEnd goes out with RRule: the end date from RecurringHelper, or ""
	    			// when it reports -1.
	    			String recurrence = cursor.getString(11);
	    			RecurringHelper helper = new RecurringHelper(recurrence, 0L);
	    			if (helper.m_lRecurrenceEndDate != -1)
	    			{
	    				String date = DateToString(helper.m_lRecurrenceEndDate);
	    				jsonEvent.put("RecurrenceEnd", date);
	    			}
	    			else
					{
	    				jsonEvent.put("RecurrenceEnd", "");
					}
	    			jsonEvent.put(partnerFieldName, recurrence);
	    		}
	    		else
	    		{
	    			String value = cursor.getString(anyField);
	    			jsonEvent.put(partnerFieldName, value);
	    		}	
			}
			
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		//If we generated a new ID then add it to the record
		if (bHasId == false)
		{
			ContentValues values = new ContentValues();	
			values.put("wirelessID", wirelessId);
			App.DB.updateEvent(cursor.getLong(0), values);
		}
		
		Log.d("CloudSync", "getNext() returning " + cursor.getString(1));
		return jsonEvent;
	}

    //============================================================================================
    /**
     * Gets a task
     */
	private JSONObject getTask(Cursor cursor)
	{
		// Converts the current task row to cloud JSON. The alarm (column 8) goes out in local time
		// and the due and start dates in UTC. Priority is sent with MaxPriority so the receiver
		// can scale it, and RRule comes with RecurrenceEnd.
		JSONObject jsonTask         = new JSONObject();
		String     partnerFieldName = null;
		boolean    bHasId           = true;
		
		String wirelessId = cursor.getString(17);
		if (wirelessId == null || wirelessId.length() == 0)
		{
			wirelessId = UUID.randomUUID().toString();
			bHasId     = false;
		}
		
		try
		{
			jsonTask.put("Id", wirelessId);
			Iterator<Map.Entry<String, Short>> iter = m_sMapT.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, Short> entry = iter.next();
				partnerFieldName               = entry.getKey();
				short anyField                 = entry.getValue();
	    		
	    		if (anyField == 8)
	    		{
	    			jsonTask.put(partnerFieldName, DateToString(cursor.getLong(anyField), true));
	    		}
	    		else if (anyField == 4 || anyField == 13)
	    		{
	    			jsonTask.put(partnerFieldName, DateToString(cursor.getLong(anyField)));
	    		}
	    		else if (anyField == 3)
	    		{
	    			int priority = cursor.getInt(anyField);
					jsonTask.put(partnerFieldName, priority);
					jsonTask.put("MaxPriority", CL_Tables.Tasks.getMaxPriority());
	    		}
	    		else if (anyField == 9)
	    		{
					String categories              = cursor.getString(anyField);
			        String categoryColors          = getCategoryColorList(categories);
					jsonTask                       .put("CategoryColors", categoryColors);
					if (categories == null) categories = "";
					if (categories.startsWith(";"))
						categories = categories.substring(1);
					if (categories.endsWith(";"))
						categories = categories.substring(0, categories.length()-1);
					categories = categories.replace(';', '\t');
	    			jsonTask.put(partnerFieldName, categories);
	    		}
	    		else if (anyField == 16)
	    		{
	    			Record.Contact contacts[] = Record.getLinkingInfo(cursor.getString(16), cursor.getString(15));
	    			if (contacts != null && contacts.length > 0)
	    			{
	    				String strNames    = "";
	    				String strPhones   = "";
	    				String strEmails   = "";
	    				
	    				for (int i=0; i < contacts.length; i++)
	    				{
	    					if (i > 0)
	    					{
	    						strNames  += "\t";
	    						strPhones += "\t";
	    						strEmails += "\t";
	    					}
	    					
	    					strNames  += contacts[i].sName;
	    					strPhones += contacts[i].sPhone;
	    					strEmails += contacts[i].sEmail;
	    				}

	    				jsonTask.put("Contacts", strNames);
	    				jsonTask.put("Phones", strPhones);
	    				jsonTask.put("Emails", strEmails);
	    			}
	    		}
	    		else if (anyField == 21)
	    		{
	    			String recurrence = cursor.getString(21);
	    			RecurringHelper helper = new RecurringHelper(recurrence, 0L);
	    			if (helper.m_lRecurrenceEndDate != -1)
	    			{
	    				String date = DateToString(helper.m_lRecurrenceEndDate);
	    				jsonTask.put("RecurrenceEnd", date);
	    			}
	    			else
					{
	    				jsonTask.put("RecurrenceEnd", "");
					}
	    			jsonTask.put(partnerFieldName, recurrence);
	    		}
	    		else
	    		{
		    		String sValue = cursor.getString(anyField);
		    		jsonTask.put(partnerFieldName, sValue);
	    		}	
			}
			
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		//If we generated a new ID then add it to the record
		if (bHasId == false)
		{
			ContentValues values = new ContentValues();	
			values.put("wirelessID", wirelessId);
			App.DB.updateTask(cursor.getLong(0), values);
		}
		
		Log.d("CloudSync", "getNext() returning " + cursor.getString(1));
		return jsonTask;
	}

    //============================================================================================
    /**
     * Gets a memo
     */
	private JSONObject getMemo(Cursor cursor)
	{
		// Converts the current memo row to cloud JSON; only the category needs reformatting, and a
		// missing cloud id gets a new UUID that is written back.
		JSONObject memoMemo          = new JSONObject();
		String     partnerFieldName  = null;
		boolean    bHasId            = true;
		
		String wirelessId = cursor.getString(6);
		if (wirelessId == null || wirelessId.length() == 0)
		{
			wirelessId = UUID.randomUUID().toString();
			bHasId     = false;
		}
		
		try
		{
			memoMemo.put("Id", wirelessId);
			Iterator<Map.Entry<String, Short>> iter = m_sMapM.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, Short> entry = iter.next();
				partnerFieldName               = entry.getKey();
				short anyField                 = entry.getValue();
	    		
				if (anyField == 4)
				{
					String categories              = cursor.getString(anyField);
			        String categoryColors          = getCategoryColorList(categories);
					memoMemo                       .put("CategoryColors", categoryColors);
					if (categories == null) categories = "";
					if (categories.startsWith(";"))
						categories = categories.substring(1);
					if (categories.endsWith(";"))
						categories = categories.substring(0, categories.length()-1);
					categories = categories.replace(';', '\t');
					memoMemo.put(partnerFieldName, categories);
				}
				else
				{
					String value = cursor.getString(anyField);
					memoMemo.put(partnerFieldName, value);
				}	
			}
			
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		//If we generated a new ID then add it to the record
		if (bHasId == false)
		{
			ContentValues values = new ContentValues();	
			values.put("wirelessID", wirelessId);
			App.DB.updateMemo(cursor.getLong(0), values);
		}
		
		Log.d("CloudSync", "getNext() returning " + cursor.getString(1));
		return memoMemo;
	}

    //============================================================================================
    /**
     * Gets a history event
     */
	private JSONObject getHistory(Cursor cursor)
	{
		// Converts the current history row to cloud JSON; the timestamp goes out in local time,
		// and linked contacts go out as parallel tab-joined lists.
		JSONObject jsonHistory       = new JSONObject();
		String     partnerFieldName  = null;
		boolean    bHasId            = true;
		
		String wirelessId = cursor.getString(1);
		if (wirelessId == null || wirelessId.length() == 0)
		{
			wirelessId = UUID.randomUUID().toString();
			bHasId     = false;
		}
		
		try
		{
			jsonHistory.put("Id", wirelessId);
			Iterator<Map.Entry<String, Short>> iter = m_sMapH.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, Short> entry = iter.next();
				partnerFieldName               = entry.getKey();
				short anyField                 = entry.getValue();
	    		
	    		if (anyField == 3)
	    		{
	    			String categories              = cursor.getString(anyField);
			        String categoryColors          = getCategoryColorList(categories);
	    			jsonHistory                    .put("CategoryColors", categoryColors);
					if (categories == null) categories = "";
					if (categories.startsWith(";"))
						categories = categories.substring(1);
					if (categories.endsWith(";"))
						categories = categories.substring(0, categories.length()-1);
					categories = categories.replace(';', '\t');
	    			jsonHistory.put(partnerFieldName, categories);
	    		}
				else if (anyField == 6)
	    		{
		    		jsonHistory.put(partnerFieldName, DateToString(cursor.getLong(anyField), true));
	    		}
				else if (anyField == 13)
	    		{
	    			Record.Contact contacts[] = Record.getLinkingInfo(cursor.getString(13), cursor.getString(12));
	    			if (contacts != null && contacts.length > 0)
	    			{
	    				String strNames    = "";
	    				String strPhones   = "";
	    				String strEmails   = "";
	    				
	    				for (int i=0; i < contacts.length; i++)
	    				{
	    					if (i > 0)
	    					{
	    						strNames  += "\t";
	    						strPhones += "\t";
	    						strEmails += "\t";
	    					}
	    					
	    					strNames  += contacts[i].sName;
	    					strPhones += contacts[i].sPhone;
	    					strEmails += contacts[i].sEmail;
	    				}

	    				jsonHistory.put("Contacts", strNames);
	    				jsonHistory.put("Phones", strPhones);
	    				jsonHistory.put("Emails", strEmails);
	    			}
	    		}
	    		else
	    		{
		    		String sValue = cursor.getString(anyField);
		    		jsonHistory.put(partnerFieldName, sValue);
	    		}	
			}
			
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		//If we generated a new ID then add it to the record
		if (bHasId == false)
		{
			ContentValues values = new ContentValues();	
			values.put("wirelessID", wirelessId);
			History.update(cursor.getLong(0), values);
		}
		
		Log.d("CloudSync", "getNext() returning " + cursor.getString(9));
		return jsonHistory;
	}

    //============================================================================================
    /**
     * Gets a category
     */
	private JSONObject getCategory(Cursor cursor)
	{
		// Converts the current category row to cloud JSON, copying every mapped column as text; a
		// missing cloud id gets a new UUID that is written back.
		JSONObject jsonCat           = new JSONObject();
		String     partnerFieldName  = null;
		boolean    bHasId            = true;
		
		String wirelessId = cursor.getString(18);
		if (wirelessId == null || wirelessId.length() == 0)
		{
			wirelessId = UUID.randomUUID().toString();
			bHasId     = false;
		}
		
		try
		{
			jsonCat.put("Id", wirelessId);
			Iterator<Map.Entry<String, Short>> iter = m_sMapY.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, Short> entry = iter.next();
				partnerFieldName               = entry.getKey();
				short anyField                 = entry.getValue();
	    		
	    		String sValue = cursor.getString(anyField);
	    		jsonCat.put(partnerFieldName, sValue);
			}
			
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		//If we generated a new ID then add it to the record
		if (bHasId == false)
		{
			ContentValues values = new ContentValues();	
			values.put("wirelessID", wirelessId);
			App.DB.updateCategory(cursor.getLong(0), values);
		}
		
		Log.d("CloudSync", "getNext() returning " + cursor.getString(1));
		return jsonCat;
	}

	/**
	 * Resets per-run state and must run before loadSettings and login. It creates the synced maps
	 * and picture queue, fresh native helpers with progress callbacks, the category map, the user
	 * labels and the no-category color. It also resets the change flags and counters and reads the
	 * per-type sync modes.
	 */
	public void initialize() {
Log.d("CloudSync", "initialize()");

	    m_mapSyncedAutoidA = new Hashtable<Long, Boolean>();
        m_mapSyncedAutoidD = new Hashtable<Long, Boolean>();
        m_mapSyncedAutoidT = new Hashtable<Long, Boolean>();
        m_mapSyncedAutoidM = new Hashtable<Long, Boolean>();
        m_mapSyncedAutoidH = new Hashtable<Long, Boolean>();
        m_mapSyncedAutoidY = new Hashtable<Long, Boolean>();
        
        m_listPictures = new ArrayList<String>();

        m_cContactsSync = ContactsSync.newInstance(m_cContext, null);
        m_cCalendarSync = new CalendarSync(m_cContext, null);
        
        // Contacts helper progress fills the first half of stage 7 (helper stage 1) or stage 14
        // (helper stage 2). Example: 30 of 60 gives 50, halved to 25; in normal mode stage 7 then
        // shows 50 + 10*25/100 = 52.
        m_cSyncCallbackA = new ContactsSync.SyncCallback() {
            @Override
            public void updateStatus(int stage, int count, int total) {
                int percent = 0;
                if(total > 0) {
                    percent = (count*100)/total;
                }
                percent = percent / 2;
                if(stage == 2)
                {
                    updateDisplay(14, calculatePercent(14, percent, 100));
                }
                else if(stage == 1)
                {
                    updateDisplay(7, calculatePercent(7, percent, 100));
                }
            }

            @Override
            public void setConduit(int conduit) {
            }
        };
        
        // Calendar helper progress fills the second half, with helper stages 11 and 12: 30 of 60
        // gives 50 + 25 = 75, shown as 50 + 10*75/100 = 57 in stage 7.
        m_cSyncCallbackD = new ContactsSync.SyncCallback() {
            @Override
            public void updateStatus(int stage, int count, int total) {
                int percent = 0;
                if(total > 0) {
                    percent = (count*100)/total;
                }
                percent = 50 + (percent / 2);
                if(stage == 12)
                {
                    updateDisplay(14, calculatePercent(14, percent, 100));
                }
                else if(stage == 11)
                {
                    updateDisplay(7, calculatePercent(7, percent, 100));
                }
            }

            @Override
            public void setConduit(int conduit) {
            }
        };
        
        m_cContactsSync.setSyncCallback(m_cSyncCallbackA);
        m_cCalendarSync.setSyncCallback(m_cSyncCallbackD);
        
        m_cCategories = App.DB.getCategoryListMap(0, true);
          
        // Labels are cleared before loading, so slots beyond the stored userfields stay empty.
        for(int i = 0; i < m_sUserLabels.length; i++)
            m_sUserLabels[i] = "";
        
        //Load the user labels
        getUserLabels();

        m_iUseOneCategoryForAllConduits = 0;
        
        // The no-category row supplies the color as text in column 2 and the color index in column
        // 6.
        Cursor cursor = App.DB.getNoCategoryCursor();
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                m_iNoCategoryColor      = CL_Tables.Categories.ColorToAndroid(cursor.getString(2));
                m_iNoCategoryColorIndex = cursor.getInt(6);
            }
            cursor.close();
        }
        
        m_bDeviceChanged = false;
        m_bCloudChanged  = false;
        m_hashChangedLinkedContactIds.clear();
        iContactChangesFromCloud  = 0;
        iCalendarChangesFromCloud = 0;
        iTaskChangesFromCloud     = 0;
        
        // History syncs only when the journal preference read here is 1; otherwise its mode is 0
        // whatever cloudSyncH says.
        boolean bUseDejaJournal = false;
        if(App.getPrefLong("useDejaJournal", 1) == 1)
            bUseDejaJournal = true;

        long bSyncA = App.getPrefLong("cloudSyncA", 1);
        long bSyncD = App.getPrefLong("cloudSyncD", 1);
        long bSyncT = App.getPrefLong("cloudSyncT", 1);
        long bSyncM = App.getPrefLong("cloudSyncM", 1);
        long bSyncH = App.getPrefLong("cloudSyncH", 1);
        long bSyncY = App.getPrefLong("cloudSyncY", 1);
        for(int i = 0; i < m_iTypes.length; i++) {
            if(m_iTypes[i] == 'H') m_iSync[i] = bUseDejaJournal ? (int)bSyncH : 0;
            if(m_iTypes[i] == 'A') m_iSync[i] = (int)bSyncA;
            if(m_iTypes[i] == 'D') m_iSync[i] = (int)bSyncD;
            if(m_iTypes[i] == 'T') m_iSync[i] = (int)bSyncT;
            if(m_iTypes[i] == 'M') m_iSync[i] = (int)bSyncM;
            if(m_iTypes[i] == 'Y') m_iSync[i] = (int)bSyncY;
        }
	}

	/**
	 * Runs the native contacts and calendar helpers, each only when its native sync is on, before
	 * any cloud work, passing -1 as given. Their progress arrives through the callbacks set up in
	 * initialize.
	 */
	private void syncFromAndroidDb() {
Log.d("CloudSync", "syncFromAndroidDb() START");
	    if(m_bSyncToAndroidContact) {
Log.d("CloudSync", "syncFromAndroidDb() syncing contacts");
	        m_cContactsSync.sync(-1);
	    }
	    
	    if(m_bSyncToAndroidCalendar) {
Log.d("CloudSync", "syncFromAndroidDb() syncing calendar");
	    
	        m_cCalendarSync.sync(-1);
	    }
        
Log.d("CloudSync", "syncFromAndroidDb() END");
	}

    /**
     * Closes and nulls every upload and delete cursor still open, so a later run reopens them,
     * then notifies the callback. sync() calls it after settings are saved.
     */
    public void onComplete() {
Log.d("CloudSync", "onComplete()");

        //Release the cursors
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
        
        if(m_cursorRecordsY != null) {
            m_cursorRecordsY.close();
            m_cursorRecordsY = null;
        }

        if(m_cursorDeletedA != null) { m_cursorDeletedA.close(); m_cursorDeletedA = null; }
        if(m_cursorDeletedD != null) { m_cursorDeletedD.close(); m_cursorDeletedD = null; }
        if(m_cursorDeletedT != null) { m_cursorDeletedT.close(); m_cursorDeletedT = null; }
        if(m_cursorDeletedM != null) { m_cursorDeletedM.close(); m_cursorDeletedM = null; }
        if(m_cursorDeletedH != null) { m_cursorDeletedH.close(); m_cursorDeletedH = null; }
        if(m_cursorDeletedY != null) { m_cursorDeletedY.close(); m_cursorDeletedY = null; }

        if(m_cSyncCallback != null)
        {
            m_cSyncCallback.onComplete();
        }
    }

    /***************************************************************************
     * Parse the category list and add or update each category with its color
     * @param  sCategory Category names delimited by ";"
     * @param  sColorIndexList Color index and color per category (Delimited by a tab: "0:fffffffe\t2:ffcb8365")
     * @param  iAppType The conduit the categories belong to
     */
    private void addOrUpdateCategories(String sCategory, String sColorIndexList, int iAppType)
    {
        // The first pass resolves a color and palette index for each name from the cloud color
        // list, falling back to the stored category, then the closest palette color, then a random
        // index. The second pass adds unknown names to the database and m_cCategories. It updates
        // a known name when its conduit flag was newly set, or when both color and index differ
        // and the new color is non-zero. iAppType: 1 contacts, 2 calendar, 3 tasks, 4 memos, 6
        // expense, 7 history.
        try
        {
            if(m_cCategories != null)
            {
                if(sCategory != null && sCategory.length() > 0)
                {
                    String sCategories[] = sCategory  .split(";");
                    String sColors[]     = null;
                    if(sColorIndexList != null) {
                        sColors = sColorIndexList.split("\t");
                    }
                    if(sCategories.length > 0)
                    {
                        int[] iColors = new int [sCategories.length];
                        int[] iIndex  = new int [sCategories.length];
                        for(int i = 0; i < sCategories.length; i++)
                        {
                            iColors[i] = -1;
                            iIndex[i]  = -1;
                            String[] sColorHex = null;
                            if(sColors != null && i < sColors.length) {
                                if(sColors[i] != null && sColors[i].length() > 0)
                                    sColorHex = sColors[i].split(":");
                            }
                            // Example: the list "3:ff00ff00\t-2:fffffffe" for "Work;Home" gives
                            // Work index 3 and the converted color. Home's -2 becomes the
                            // no-category index and fffffffe the no-category color, while
                            // "ffffffff" leaves the color unset at -1.
                            if(sColorHex != null && sColorHex.length == 2) {
                                iIndex[i] = Integer.parseInt(sColorHex[0]);
                                if(iIndex[i] == -2) iIndex[i] = m_iNoCategoryColorIndex;
                                
                                if(sColorHex[1].equalsIgnoreCase("ffffffff") || sColorHex[1].equalsIgnoreCase("fffffffe")) {
                                    if(sColorHex[1].equalsIgnoreCase("fffffffe"))
                                        iColors[i] = m_iNoCategoryColor;
                                }
                                else
                                    iColors[i] = CL_Tables.Categories.ColorToAndroid(sColorHex[1]);
                            }
                            
                            // The fallbacks run only while the color or the index is still -1.
                            if(iColors[i] == -1 || iIndex[i] == -1)
                            {
                                if(iIndex[i] == -1)
                                {
                                    ClSqlDatabase.CategoryInfo cat = m_cCategories.get(sCategories[i].toUpperCase());
                                    if(cat != null && cat.m_iColorIndex != -1)
                                    {
                                        iIndex[i]  = cat.m_iColorIndex;
                                        iColors[i] = cat.m_iColor;
                                    }
                                }
                                    
                                //If we didn't find the index then try to find the closest index to our color
                                if(iIndex[i] == -1)
                                {
                                    if(iColors[i] != -1)
                                    {
                                        iIndex[i] = CL_Tables.Categories.findCategoryIndex(iColors[i], true);
                                        if(iIndex[i] != -1)
                                        {
                                            iColors[i] = CL_Tables.Categories.COLORS[iIndex[i]];
                                        }
                                    }
                                }
                                
                                //If we couldn't find a closet color then just pick one
                                if(iIndex[i] == -1 && iColors[i] == -1)
                                {
                                    iIndex[i]  = CL_Tables.Categories.getRandomColorIndex();
                                    iColors[i] = CL_Tables.Categories.COLORS[iIndex[i]];
                                }
                                
                                //If we couldn't find the index then pick one - last resort
                                if(iIndex[i] != -1 && iColors[i] == -1)
                                {
                                    // An index from 25 up is replaced by a random index, and the
                                    // color is then taken from the palette.
                                    if(iIndex[i] < 25)
                                    {
                                        iColors[i] = CL_Tables.Categories.COLORS[iIndex[i]];
                                    }
                                    else
                                    {
                                        iIndex[i] = CL_Tables.Categories.getRandomColorIndex();
                                        iColors[i] = CL_Tables.Categories.COLORS[iIndex[i]];
                                    }
                                }
                            }
                        }
                        
                        //Now update or add the categories we parsed
                        for(int i = 0; i < sCategories.length; i++)
                        {
                            ClSqlDatabase.CategoryInfo cat = m_cCategories.get(sCategories[i].toUpperCase());
                            boolean    bNew = false;
                            boolean    bChanged = false;
                            // A new category starts with no conduit flags unless one shared list
                            // is used; the switch below then sets the flag for iAppType.
                            if(cat == null)
                            {
                                cat  = new ClSqlDatabase.CategoryInfo();
                                bNew = true;
                                if(useOneCategoryForAllConduits() == false)
                                {
                                    cat.m_bIsContact  = false;
                                    cat.m_bIsCalendar = false;
                                    cat.m_bIsTask     = false;
                                    cat.m_bIsMemo     = false;
                                    cat.m_bIsExpense  = false;
                                    cat.m_bIsHistory  = false;
                                }
                            }
                            
                            switch(iAppType)
                            {
                            case 1:
                                if(cat.m_bIsContact == false) {
                                    cat.m_bIsContact = true;
                                    bChanged = true;
                                }
                                break;
                            case 2:
                                if(cat.m_bIsCalendar == false) {
                                    cat.m_bIsCalendar = true;
                                    bChanged = true;
                                }
                                break;
                            case 3:
                                if(cat.m_bIsTask == false) {
                                    cat.m_bIsTask = true;
                                    bChanged = true;
                                }
                                break;
                            case 4:
                                if(cat.m_bIsMemo == false) {
                                    cat.m_bIsMemo = true;
                                    bChanged = true;
                                }
                                break;
                            case 6:
                                if(cat.m_bIsExpense == false) {
                                    cat.m_bIsExpense = true;
                                    bChanged = true;
                                }
                                break;
                            case 7:
                                if(cat.m_bIsHistory == false) {
                                    cat.m_bIsHistory = true;
                                    bChanged = true;
                                }
                                break;
                            }
                            
                            // In shared mode every conduit flag is set on each category touched.
                            if(useOneCategoryForAllConduits())
                            {
                                cat.m_bIsContact  = true;
                                cat.m_bIsCalendar = true;
                                cat.m_bIsTask     = true;
                                cat.m_bIsMemo     = true;
                                cat.m_bIsExpense  = true;
                                cat.m_bIsHistory  = true;
                            }
                            
                            if(bNew == false)
                            {
                                //Update the category IF its color has changed
                                if((cat.m_iColor != iColors[i] && cat.m_iColorIndex != iIndex[i] && iColors[i] != 0) || bChanged)
                                {
Log.d("CloudSync", "Updating category: "+sCategories[i]+" (NewColor: "+iColors[i]+", NewIndex:"+iIndex[i]+"), (OldColor: "+cat.m_iColor+", OldIndex: "+cat.m_iColorIndex+")");
                                    cat.m_iColor      = iColors[i];
                                    cat.m_iColorIndex = iIndex[i];
                                    
                                    App.DB.updateCategory(cat.m_lID, cat);
                                }
                            }
                            else
                            {
Log.d("CloudSync", "Adding category: "+sCategories[i]+" (NewColor: "+iColors[i]+", NewIndex:"+iIndex[i]+")");
                                cat.m_sName       = sCategories[i];
                                cat.m_iColor      = iColors[i];
                                cat.m_iColorIndex = iIndex[i];
                                
                                cat.m_lID = App.DB.addCategory(cat);
                                
                                // Registering the new category keeps later records in this run
                                // from adding it a second time.
                                m_cCategories.put(cat.m_sName.toUpperCase(), cat);
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.e("CloudSync", "addOrUpdateCategories()", e);
            
            Log.d("CloudSync", "sCategory: \""+sCategory+"\"");
            Log.d("CloudSync", "sColorIndexList: \""+sColorIndexList+"\"");
        }
    }

    /***************************************************************************
     * Get the color index list for a list of categories as a string
     * @param sCategory     List of categories
     * @return A tab delimited list of "index:color" entries
     */
    private String getCategoryColorList(String sCategory)
    {
        // Builds "index:color" entries joined by tabs, one for each non-empty name in list order;
        // a name not in m_cCategories yields "-1:0". Example: ";Work;Home" with Work stored at
        // index 3 gives "3:<Work color>\t-1:0".
        String sColorHexList = "";
        if(sCategory != null)
        {
            String sCategories[] = sCategory.split(";");
            for(int i = 0; i < sCategories.length; i++)
            {
                if(sCategories[i] != null && sCategories[i].length() > 0)
                {
                    String sColorHex  = "0";
                    String sColorHex2 = "-1";
                    ClSqlDatabase.CategoryInfo cat = m_cCategories.get(sCategories[i].toUpperCase());
                    if(cat != null)
                    {
                        sColorHex  = CL_Tables.Categories.AndroidToColor(cat.m_iColor);
                        sColorHex2 = ""+cat.m_iColorIndex;
                    }
                    if(sColorHexList.length() > 0)
                        sColorHexList += "\t";
                        
                    sColorHexList +=  sColorHex2+":"+sColorHex;
                }
            }
        }
        return sColorHexList;
    }

    private void updateUserLabels()
    {
// Writes each non-empty label i to the userfield row with userindex i+1, all in one transaction.
Log.d("CloudSync", "updating user labels");
        App.DB.beginTransaction();
        for(int i = 0; i < m_sUserLabels.length; i++)
        {
            if(m_sUserLabels[i] != null && m_sUserLabels[i].length() > 0)
            {
                ContentValues values = new ContentValues();
                
                values.put("name", m_sUserLabels[i]);
                
                final String where    = "userindex=?";
                final String args[]   = {Integer.toString(i+1)};
                
                App.DB.update(CL_Tables.Userfields.CONTENT_URI, values, where, args);
            }
        }
        App.DB.endTransaction();
    }

    private void getUserLabels()
    {
        //Pull the labels from the database
        String     sLabel    = "";
        
        // Copies at most nine stored names into m_sUserLabels in array order.
        CL_Tables.Userfields.ClxUserField userfieldsArray[] = App.DB.getUserfieldsArray();
        
        int iUserfields = userfieldsArray.length;
        if(m_sUserLabels.length < iUserfields) iUserfields = m_sUserLabels.length;

        for(int i = 0; i < iUserfields; i++)
        {
            sLabel             = userfieldsArray[i].m_sName;
            m_sUserLabels[i]   = sLabel;
        }
    }

    //A Palm desktop keeps separate categories per conduit
    private boolean useOneCategoryForAllConduits()
    {
        // Decided once per run: separate lists are used when the wirelessDisplayNamePC preference
        // contains the tested substring, ignoring case. Without a database nothing is cached and
        // true is returned.
        if(m_iUseOneCategoryForAllConduits == 0)
        {
            if(App.DB != null)
            {
                String sPalm = null;
                sPalm = App.DB.getPrefStr("wirelessDisplayNamePC", sPalm);
                if(sPalm != null && sPalm.toLowerCase().indexOf("palm") >= 0)
                    m_iUseOneCategoryForAllConduits = -1;
                else
                    m_iUseOneCategoryForAllConduits = 1;
            }
        }
        
        if(m_iUseOneCategoryForAllConduits == -1)
            return false;
        return true;
    }

    /***************************************************************************
     * Parse a date such as 2002-06-07 15:31:03, in UTC unless bLocalTime is set
     *
     * @param   sDate
     * @return  A long representing the date
     */
  private final static long StringToDate(String sDate) {
      return StringToDate(sDate, false);
    }
  /**
   * Uses the full date-time pattern for strings longer than 18 characters and the date-only
   * pattern otherwise; a 'T' separator is replaced by a space after that choice. Empty strings and
   * any string containing "0000" give 0, as do parse errors, which are logged. Example:
   * "2002-06-07" parses to midnight UTC of that day, or to the device zone's midnight when
   * bLocalTime is set.
   */
  private final static long StringToDate(String sDate, boolean bLocalTime) {
    SimpleDateFormat dateFormat;
    if (sDate.length() > 18)
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    else 
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    if(bLocalTime == false)
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    long time = 0;
    try
    {
        if(sDate.length() > 0 && sDate.contains("0000") == false)
        {
            sDate = sDate.replace("T"," ");
            Date date = dateFormat.parse(sDate);
            time = date.getTime();
        }
        else
        {
            time = 0;
        }
    }
    catch(Exception e)
    {
        Log.e("CloudSync", "StringToDate("+sDate+")", e);
    }
    return time;
}

  /***************************************************************************
   * Simply takes the time and converts it to a string in the format year-month-day Hour:Minutes:Seconds
   * @param  lDate Date to be changed into a string
   * @return The input lDate as a string in the format year-month-day Hour:Minutes:Seconds
   */
  private final static String DateToString(long lDate) {
      return DateToString(lDate, false);
  }
  /**
   * 0 becomes "", so unset dates travel as empty strings and StringToDate turns them back into 0.
   * Example: 1000 gives "1970-01-01 00:00:01" in UTC. A formatting exception leaves null.
   */
  private final static String DateToString(long lDate, boolean bLocalTime) {
    if(lDate == 0)
        return "";
    
    Date           date       = new Date(lDate);
    String         sDateTime  = null;
    try
    {
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      date = new Date(lDate);
      if(bLocalTime == false)
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      sDateTime = dateFormat.format(date);
    }
    catch(Exception e)
    {
        Log.e("CloudSync", "DateToString() ", e);
    }
    return sDateTime;
  }

  /**
   * Splits a ';' list of contact ids and records each one; a non-numeric entry throws
   * NumberFormatException up to the caller.
   */
  protected void addChangedLinkedContactIds(String sContactIds) {
      String sIds[] = CL_Tables.listToArray(sContactIds, ";");
      if(sIds != null)
      {
          int iIds = sIds.length;
          for(int i = 0; i < iIds; i++)
          {
              m_hashChangedLinkedContactIds.put(Long.parseLong(sIds[i]), true);
          }
      }
  }

  protected void updateChangedLinkedContactIds() {
Log.d("CloudSync", "updateChangedLinkedContactIds() START");
    try
    {
        // For each recorded contact, sets hasHistory to 1 when Record.hasHistory finds linked
        // records and 2 otherwise, all in one transaction, then clears the set. The same
        // ContentValues object is reused, and it only ever holds hasHistory.
        int iContacts = 0;
        ContentValues values = new ContentValues();
        App.DB.beginTransaction();
        Iterator<Map.Entry<Long, Boolean>> it = m_hashChangedLinkedContactIds.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry<Long, Boolean> pairs = it.next();
            iContacts++;
            
            //We only support yes or no
            if(Record.hasHistory(m_cContext, pairs.getKey().longValue()))
                values.put("hasHistory", 1);
            else
                values.put("hasHistory", 2);
            App.DB.updateContact(pairs.getKey().longValue(), values);
        }
        App.DB.endTransaction();
        m_hashChangedLinkedContactIds.clear();
        
Log.d("CloudSync", "updateChangedLinkedContactIds() END ("+iContacts+" contacts)");
    }
    catch(Exception e)
    {
        Log.e("CloudSync", "updateChangedLinkedContactIds()", e);
    }
}

/**
 * Fetches the full cloud attachment list in one request. A failed request gives an empty list, and
 * an exception part-way through returns the rows read so far. getCloudAttachmentsIfNeeded stores
 * either result and does not fetch again for this instance.
 */
private ArrayList<CloudAttachmentData> getAttachments() {
    final String sURL   = m_sURL+"getdata.php";
    ArrayList<CloudAttachmentData> listData = null;
    final JSONObject jsonReturn = new JSONObject();
    try
    {
        Log.d("CloudSync", "getAttachments()");
        listData = new ArrayList<CloudAttachmentData>();
        jsonReturn.put("Session", m_sSession);
        jsonReturn.put("Table", "Attachments");
        
        final JSONObject jsonResult = getInetJson(sURL, jsonReturn);
        if(jsonResult != null) {
            final JSONArray jsonItems = jsonResult.getJSONArray("Attachments");
            for(int iItems = 0, iItemsTotal = jsonItems.length(); iItems < iItemsTotal; iItems++)
            {
                final JSONObject jsonObj = (JSONObject)jsonItems.get(iItems);
                if(jsonObj != null) {
                    final CloudAttachmentData cloudAttachment = new CloudAttachmentData();
                    cloudAttachment.AttachmentID   = jsonGetString(jsonObj, "FileId");
                    cloudAttachment.AttachmentName = jsonGetString(jsonObj, "Filename");
                    cloudAttachment.RecordID       = jsonGetString(jsonObj, "RecordId");
                    cloudAttachment.RecordType     = stringToRecordType(jsonGetString(jsonObj, "RecordType"));
                    cloudAttachment.ModifiedTime   = jsonGetDate(jsonObj, "Modified");
                    cloudAttachment.Size           = jsonGetInt(jsonObj, "Size", 0);
                    cloudAttachment.CRC            = jsonGetInt(jsonObj, "CRC", 0);
                    
                    listData.add(cloudAttachment);
                }
            }
        }
    }
    catch(Exception e)
    {
        Log.e("CloudSync", "getAttachments()", e);
    }
    
    return listData;
}

	/**
	 * Downloads one attachment by FileId and writes it only when the byte count equals the
	 * expected size; otherwise the reply is logged as text and false is returned.
	 */
	private boolean getAttachment(String strID, String strFilename, long lSize)
	{
		boolean bRetVal = false;
		byte[] abyData  = null;
		
		try
		{
			//Send the post request asking for the attachment
			String   strURL  = m_sURL + "get_attachment.php";
			JSONObject joPost = new JSONObject();
			
			joPost.put("Session", m_sSession);
			joPost.put("FileId", strID);
			
			abyData = getInetData(strURL, joPost.toString().getBytes());
			if (abyData != null)
			{	
				if (lSize == abyData.length)
				{
					Utility.binaryToFile(strFilename, abyData);					
					bRetVal = true;
				}
				else
				{
					Log.d("CloudSync", "getAttachment() WARNING!! Size does not match");
					Log.d("CloudSync", new String(abyData, "UTF8"));
				}
			}
		}
		catch(Exception e)
		{
			Log.e("CloudSync", "getAttachment()", e);
		}
		
		return bRetVal;
	}

	/**
	 * Filters the fetched list by numeric record type and by cloud record id, ignoring case.
	 * Returns null when the list is empty or not fetched, or when the arguments are invalid;
	 * callers treat null as "no cloud attachments".
	 */
	private ArrayList<CloudAttachmentData> getAttachments(int iRecordType, String strRecordID)
	{
		ArrayList<CloudAttachmentData>arrayInfo = new ArrayList<CloudAttachmentData>();
		
		if (m_arrayAttachments != null && m_arrayAttachments.size() != 0)
		{
			if (iRecordType != 0)
			{
				if (strRecordID != null && strRecordID.length() != 0)
				{
					for (CloudAttachmentData info: m_arrayAttachments)
					{
						if (info.RecordType == iRecordType)
						{
							if (info.RecordID != null && info.RecordID.equalsIgnoreCase(strRecordID))							
								arrayInfo.add(info);
						}
					}
				}
				else
				{
					Log.d("CloudSync", "getAttachments() failed, invalid cloudid");
					arrayInfo = null;
				}
			}
			else
			{
				Log.d("CloudSync", "getAttachments() failed, invalid recordtype");
				arrayInfo = null;
			}
		}
		else
		{
			Log.d("CloudSync", "getAttachments() failed, attachments not yet retrieved");
			arrayInfo = null;
		}
		
		return arrayInfo;
	}

	private int stringToRecordType(String strType)
	{
		// Letter codes map to the numeric codes 1, 2, 3, 4, 7 and 8, the same codes getDeleted
		// uses; anything else gives 0, which the attachment methods reject.
		int iResult = 0;
		
		if (strType != null)
		{
			if (strType.equalsIgnoreCase("A"))
				iResult = 1;
			else if (strType.equalsIgnoreCase("D"))
				iResult = 2;
			else if (strType.equalsIgnoreCase("T"))
				iResult = 3;
			else if (strType.equalsIgnoreCase("M"))
				iResult = 4;
			else if (strType.equalsIgnoreCase("H"))
				iResult = 7;
			else if (strType.equalsIgnoreCase("Y"))
				iResult = 8;
		}
		
		return iResult;
	}

	/**
	 * Reconciles one downloaded record's local attachments with the cloud list, keyed by the
	 * attachment's cloud id. Matching rows whose size, CRC or time differ are downloaded again
	 * into the same row, and cloud-only attachments are downloaded as new rows. Local rows left
	 * over are deleted only when they have a cloud id, so never-uploaded ones remain for the
	 * upload side. hasAttachment is set from whether the cloud listed any.
	 */
	private boolean updateDJOAttachments(long lRecordID, String strCloudID, int iRecordType)
	{
		boolean bRetVal = false;
		
		if (lRecordID != 0)
		{
			if (strCloudID != null && strCloudID.length() != 0)
			{
				if (iRecordType != 0)
				{
					//Populate the global cloud attachment array
					getCloudAttachmentsIfNeeded();
				
					//Get all cloud attachments for this record
					ArrayList<CloudAttachmentData> arrayCloudAttachments = getAttachments(iRecordType, strCloudID);
					if (arrayCloudAttachments == null)
						arrayCloudAttachments = new ArrayList<CloudAttachmentData>();
					
					ArrayList<AttachmentInfo> arrayAttachments = App.DB.getAttachmentInfos(iRecordType, lRecordID);
					if (arrayAttachments == null)
						arrayAttachments = new ArrayList<AttachmentInfo>();

					//Create a hashmap for the DJO attachments
					HashMap<String, AttachmentInfo> map = new HashMap<String, AttachmentInfo>();
					for(AttachmentInfo info : arrayAttachments) map.put(info.WirelessID, info);

					boolean bHasAttachments = false;
					AttachmentInfo infoDJO = null;
					
					//Update changed attachments and add any that are not in DJO
					for (CloudAttachmentData infoCloud: arrayCloudAttachments)
					{
						if (map.containsKey(infoCloud.AttachmentID))
						{
							infoDJO = map.get(infoCloud.AttachmentID); 
							
							if (infoCloud.Size != infoDJO.Size || infoCloud.CRC != infoDJO.CRC || 
								infoCloud.ModifiedTime != infoDJO.ModifiedHH)
							{
								updateDJOAttachment(infoDJO.ID, infoCloud);
							}
							map.remove(infoCloud.AttachmentID);
						}
						else
							updateDJOAttachment(0, infoCloud);
						bHasAttachments = true;
					}
					
					//Anything left in DJO we will delete
					AttachmentInfo info;
					for (Map.Entry<String,AttachmentInfo> entry : map.entrySet()) 
					{
					    info = entry.getValue();
					    
						//NOTE: Only delete attachments that have already been synced
					    if (info.WirelessID != null && info.WirelessID.length() > 0)
					    	deleteDJOAttachment(info.ID);
					}
					
					App.DB.updateHasAttachment(iRecordType, lRecordID, bHasAttachments);
					App.DB.updateAttachmentsMasterID();
					bRetVal = true;
				}
				else
				{
					Log.d("CloudSync", "updateDJOAttachments() failed, invalid recordtype");
					bRetVal = false;					
				}
			}
			else
			{
				Log.d("CloudSync", "updateDJOAttachments() failed, invalid cloudid");
				bRetVal = false;
			}
		}
		else
		{
			Log.d("CloudSync", "updateDJOAttachments() failed, invalid autoid");
			bRetVal = false;
		}
		
		return bRetVal;
	}

	protected void deleteDJOAttachments(int iRecordType, long lRecordID)
	{
		App.DB.deleteAttachments(iRecordType, lRecordID);
	}

	/**
	 * Downloads one cloud attachment into a unique file in the attachments folder, then inserts
	 * its row (id 0) or updates the existing one. The owning record is found by converting the
	 * numeric type and looking up its cloud id, and an unknown record is skipped. modifiedHH takes
	 * the downloaded file's last-modified time.
	 */
	private boolean updateDJOAttachment(long lAttachmentID, CloudAttachmentData info)
	{
		boolean bRetVal = false;
				
		if (info != null)
		{
			Log.d("CloudSync", "updateDJOAttachment(" + 
				info.AttachmentID + ", " + 
				info.AttachmentName + ")");

			if (App.DB != null)
			{
				ContentValues values = new ContentValues();
				String strFilename = null;
				int iCLRecordType = 0;
				long lRecordID = 0;
				long lAttachmentMasterID = 0;
				
				iCLRecordType = CL_Tables.djoTypeToCLType(info.RecordType);
				lRecordID = getAutoIdFromPPPId(iCLRecordType, info.RecordID);
				lAttachmentMasterID = App.DB.getAttachmentIDByWirelessID(info.AttachmentID);
				if (lRecordID > 0)
				{
					String strFolder = App.getStorageLocationAttachments(m_cContext);
					strFilename = ClSqlDatabase.getUniqueAttachmentFileName(strFolder + info.AttachmentName);
					// A name that resolves outside the attachments folder is rejected before any
					// download.
					if (!isInsideFolder(strFolder, strFilename))
					{
						Log.d("CloudSync", "updateDJOAttachment() failed, attachment name is outside the attachments folder");
						bRetVal = false;
					}
					else if (getAttachment(info.AttachmentID, strFilename, info.Size))
					{
						values.put("wirelessID", info.AttachmentID);
						values.put("name", info.AttachmentName);
						values.put("crc", info.CRC);
						values.put("size", info.Size);
						File	f = new File(strFilename);
						values.put("modifiedHH", f.lastModified());
						values.put("recordType", info.RecordType);
						values.put("recordID", lRecordID);
						values.put("masterID", lAttachmentMasterID);
						values.put("file", CL_Tables.Attachment.getRelativePathFromFile(strFilename));
		
						if (lAttachmentID == 0)
							App.DB.insertAttachment(values);
						else
							App.DB.updateAttachment(lAttachmentID, values);

						bRetVal = true;
					}
					else
					{
						Log.d("CloudSync", "updateDJOAttachment() failed, getAttachment() failed to download attachment");
						bRetVal = false;
					}
				}
				else
				{
					Log.d("CloudSync", "updateDJOAttachment() Unable to find record id, ignoring attachment");
					bRetVal = false;
				}
			}
			else
			{
				Log.d("CloudSync", "updateDJOAttachment() failed, no DB access");
				bRetVal = false;
			}
		}
		else
		{
			Log.d("CloudSync", "updateDJOAttachment() failed, invalid attachment info");
			bRetVal = false;
		}
		
		return bRetVal;
	}

	/**
	 * Compares canonical paths, with a trailing separator added to the folder. Example: folder
	 * "/data/att" and file "/data/att/../x" resolve to "/data/x", which does not start with
	 * "/data/att/", so the result is false; the separator also rejects "/data/att2/x". A null
	 * folder is treated as "", the current directory.
	 */
	private static boolean isInsideFolder(String strFolder, String strFile)
	{
		try
		{
			String strBase = new File(strFolder == null ? "" : strFolder).getCanonicalPath();
			String strPath = new File(strFile).getCanonicalPath();
			return strPath.startsWith(strBase.endsWith(File.separator) ? strBase : strBase + File.separator);
		}
		catch (IOException e)
		{
			Log.e("CloudSync", "isInsideFolder()", e);
			return false;
		}
	}

	/**
	 * Removes the local attachment row through deleteAttachmentByMasterID with the id given.
	 */
	private void deleteDJOAttachment(long lAttachmentID)
	{
		Log.d("CloudSync", "deleteDJOAttachment(" + lAttachmentID + ")");

		if (App.DB != null)
		{
			App.DB.deleteAttachmentByMasterID(lAttachmentID);
		}
	}

	/**
	 * Reconciles the attachments of each record in an uploaded batch. The table name gives the
	 * type code, and each record's Id gives its autoid. Returns true only when every record
	 * succeeded; the result is not fed into m_bSendFailed.
	 */
	private boolean updateCloudAttachments(String strCloudTableName, JSONArray jsonArrayRecords)
	{
		boolean bSuccess = false;
		boolean bFailure = false;
		
		if (jsonArrayRecords != null)
		{
			String strID = null;
			long lAutoID = 0;
			int iJSONArrayLen = 0;
			int iRecordType = getTableType(strCloudTableName);
			int iCloudType = CL_Tables.clTypeToDJOType(iRecordType);
			
			
			try
			{
				iJSONArrayLen = jsonArrayRecords.length();
				for (int i = 0; i < iJSONArrayLen; i++)
				{
					JSONObject jsonRecord = jsonArrayRecords.getJSONObject(i);
					
					strID = jsonGetString(jsonRecord, "Id");	
					lAutoID = getAutoIdFromPPPId(iRecordType, strID);
					if (updateCloudAttachments(iCloudType, lAutoID, strID) == false)
						bFailure = true;
					
				}
				
				if (bFailure != true)
					bSuccess = true;
			}
			catch (Exception e)
			{ Log.e("CloudSync", "updateCloudAttachments()", e); }
		}
		else
		{
			Log.d("CloudSync", "updateCloudAttachments() failed, invalid json record array");
		}
		
		return bSuccess;
	}

	/**
	 * Pushes local attachments the cloud lacks or holds with a different size or CRC, then deletes
	 * cloud attachments that have no local row. A record whose autoid is 0, because its cloud id
	 * was not found, fails at once.
	 */
	private boolean updateCloudAttachments(int iRecordType, long lRecordID, String strCloudID)
	{
		boolean bSuccess = false;
		boolean bFailure = false;
		
		if (App.DB != null)
		{
			if (iRecordType != 0)
			{
				if (lRecordID != 0)
				{
					if (strCloudID != null && strCloudID.length() != 0)
					{
						getCloudAttachmentsIfNeeded();
						ArrayList<CloudAttachmentData> arrayCloudAttachments = getAttachments(iRecordType, strCloudID);
						if (arrayCloudAttachments == null)
							arrayCloudAttachments = new ArrayList<CloudAttachmentData>();
	
						ArrayList<AttachmentInfo> arrayAttachments = App.DB.getAttachmentInfos(iRecordType, lRecordID);
						if (arrayAttachments == null)
							arrayAttachments = new ArrayList<AttachmentInfo>();
	
	
						//Create a hashmap for the cloud attachments
						HashMap<String, CloudAttachmentData> map = new HashMap<String, CloudAttachmentData>();
						for(CloudAttachmentData info : arrayCloudAttachments) 
						{
							map.put(info.AttachmentID, info);
						}
							
						
						CloudAttachmentData infoCloud = null;
						
						//Push changed attachments and add any that are not in the cloud
						for (AttachmentInfo info: arrayAttachments)
						{
							if (info.WirelessID != null && map.containsKey(info.WirelessID))
							{
								//If the size or crc does not match then push the attachment data, lastmodified is not checked
								infoCloud = map.get(info.WirelessID);
								
								if (info.Size != infoCloud.Size || info.CRC != infoCloud.CRC)
								{
									if (updateCloudAttachment(info) == false)
										bFailure = true;
								}
								
								map.remove(info.WirelessID);
							}
							else
							{
								if (updateCloudAttachment(info) == false)
									bFailure = true;
							}
						}
						
						//Anything left in the cloud we will delete
						CloudAttachmentData info;
						for (Map.Entry<String,CloudAttachmentData> entry : map.entrySet()) 
						{
						    info = entry.getValue();
						    if (info.AttachmentID != null && info.AttachmentID.length() > 0) 
						    {
						    	if (deleteCloudAttachment(info) == false)
									bFailure = true;
						    }
						}
						
						if (bFailure == false)
							bSuccess = true;
					}
					else
					{
						Log.d("CloudSync", "updateCloudAttachments() failed, invalid Cloud ID");
					}
				}
				else
				{
					Log.d("CloudSync", "updateCloudAttachments() failed, invalid DJO ID");
				}
			}
			else
			{
				Log.d("CloudSync", "updateCloudAttachments() failed, invalid record type");
			}
		}
		else
		{
			Log.d("CloudSync", "updateCloudAttachments() failed, no DB access");
		}
		
		return bSuccess;
	}

	/**
	 * Uploads one local attachment as multipart: a json part with the metadata, then the raw file.
	 * An attachment without a cloud id gets a new UUID, which is stored on the row only after the
	 * server answers Result 0; the in-memory info keeps it either way.
	 */
	private boolean updateCloudAttachment(AttachmentInfo info)
	{
		boolean bRetVal = false;
		
		if (info != null)
		{
			String strURL = m_sURL + "update_attachment.php";			
			int iRecordType = CL_Tables.djoTypeToCLType(info.RecordType);
			JSONObject joPost = new JSONObject();

			try
			{		
				Log.d("CloudSync", "updateCloudAttachment(" + info.ID + ", " + info.Name + ")");
				
				//Build the send data
				int iNewCloudAttachment = 0;
				//Assign a client generated guid if the attachment has no cloud id yet
				if (info.WirelessID == null || info.WirelessID.length() == 0)
				{
					info.WirelessID = UUID.randomUUID().toString();
					iNewCloudAttachment = 1;
				}
				byte[] abyAttachmentData = Utility.getFileAsBytes(App.getStorageLocationAttachments(m_cContext) + info.File);
				if (abyAttachmentData != null)
				{
					String strBoundary = "---------------------------7d81b516112482";
						
					joPost.put("Session", m_sSession);
					joPost.put("FileId", info.WirelessID);
					joPost.put("Filename", info.Name);
					joPost.put("RecordId", getPPPIdFromAutoId(iRecordType, info.RecordID));
					joPost.put("Table", getTableName(iRecordType));
					joPost.put("CRC", info.CRC);
					joPost.put("Deleted", 0);
					
					String strBodyText =   "--" + strBoundary +
				  "\r\nContent-Disposition: form-data; name=\"json\"" + 
				  "\r\n\r\n" + joPost.toString() + "\r\n";
				   
					
					strBodyText += "--" + strBoundary + 
						"\r\nContent-Disposition: form-data; name=\"attachment\"; filename=\"file\"" + 
						"\r\nContent-Type: application/octet-stream\r\n\r\n";
					
					byte[] abyBodyText = strBodyText.getBytes();
					// The size is the body text, plus the file, plus the closing part: "\r\n--" (4
					// characters), the boundary, and "--" (2), hence the boundary length plus 6.
					byte[] abyFinalBuffer = new byte[abyBodyText.length + abyAttachmentData.length + strBoundary.length() + 6];
					int iBufferOffset = 0;
					
					//Copy body holding boundaries and header
					System.arraycopy(abyBodyText, 0, abyFinalBuffer, iBufferOffset, abyBodyText.length);
					iBufferOffset += abyBodyText.length;

					//Copy attachment data
					System.arraycopy(abyAttachmentData, 0, abyFinalBuffer, iBufferOffset, abyAttachmentData.length);
					iBufferOffset += abyAttachmentData.length;

					//Add end boundary
					strBodyText  = "\r\n--" + strBoundary + "--";
					System.arraycopy(strBodyText.getBytes(), 0, abyFinalBuffer, iBufferOffset, strBodyText.length());
	
					String strContentType = "multipart/form-data; boundary=" + strBoundary;
					byte[] abyResultData = getInetData(strURL, abyFinalBuffer, strContentType);
					if (abyResultData != null)
					{
						JSONObject	jsonObj = new JSONObject(new String(abyResultData));
						if (jsonGetInt(jsonObj, "Result", -1) == 0)
						{
							//Only update the cloud id if it has changed
							if (iNewCloudAttachment == 1)
							{
								ContentValues values = new ContentValues();
								
								values.put("wirelessID", info.WirelessID);
								App.DB.updateAttachment(info.ID, values);
							}
								
							bRetVal = true;
						}
						else
						{
							Log.d("CloudSync", "updateCloudAttachment() failed, error response from server (" + jsonObj.toString() + ")");
						}
					}
					else
					{
						Log.d("CloudSync", "updateCloudAttachment() failed, no response from server");
					}
				}
				else
				{
					Log.d("CloudSync", "updateCloudAttachment() failed, unable to load attachment data");
				}
			}
			catch(Exception e)
			{
				Log.e("CloudSync", "updateCloudAttachment()", e);
			}
		}
		else
		{
			Log.d("CloudSync", "updateCloudAttachment() failed, invalid attachment");
		}
		
		return bRetVal;
	}

	/**
	 * Asks update_attachment.php to delete a cloud attachment by posting the metadata with Deleted
	 * 1 as a form field named json. Returns true only when the reply's Result is 0.
	 */
	private boolean deleteCloudAttachment(CloudAttachmentData info)
	{
		boolean bRetVal = false;
		String strURL = m_sURL + "update_attachment.php";
		int iRecordType = CL_Tables.djoTypeToCLType(info.RecordType);
		String strJson = null;
		
		try
		{	
			Log.d("CloudSync", "deleteCloudAttachment(" + getTableName(iRecordType) + ", " + info.AttachmentID + ")");
			
			JSONObject joPost = new JSONObject();
			joPost.put("Session", m_sSession);
			joPost.put("FileId", info.AttachmentID);
			joPost.put("Filename", info.AttachmentName);
			joPost.put("RecordId", info.RecordID);
			joPost.put("Table", getTableName(iRecordType));
			joPost.put("CRC", info.CRC);
			joPost.put("Deleted", 1);
			
			String strData = "json=" + joPost.toString();
			
			//The post data holds the session, so only its length is logged
			Log.d("CloudSync", "Post data length: " + strData.length());
			
			byte[] abyResultData = getInetData(strURL, strData.getBytes(), "application/x-www-form-urlencoded");
			if (abyResultData != null)
			{
				strJson = new String(abyResultData, "UTF8");
				
				JSONObject	jsonObj = new JSONObject(strJson);
				if (jsonObj != null)
				{
					if (jsonGetInt(jsonObj, "Result", -1) == 0)
					{
						bRetVal = true;
					}
					else
					{
						Log.d("CloudSync", "deleteCloudAttachment() failed, error response from server (" + jsonObj.toString() + ")");
					}
				}
				else
				{
					Log.d("CloudSync", "deleteCloudAttachment() failed, no response from server");
				}
			}
			else
			{
				Log.d("CloudSync", "deleteCloudAttachment() failed, no response from server");
			}
		}
		catch(Exception e)
		{
			Log.e("CloudSync", "deleteCloudAttachment()", e);
			Log.d("CloudSync", "deleteCloudAttachment() response: " + strJson);
		}
			
		return bRetVal;
	}

	private String getTableName(int iType)
	{
		// Linear search of m_iTypes: 'D' gives "Calendar", and an unknown code gives null.
		String strRetVal = null;

		if (m_iTypes != null && m_sTables != null && m_iTypes.length == m_sTables.length)
		{
			int iLen = m_iTypes.length;
			
			for (int i = 0; i < iLen; i++)
			{
				if (iType == m_iTypes[i])
				{
					strRetVal = m_sTables[i];
					break;
				}
			}
		}
		else
		{
			Log.d("CloudSync", "getTableName(" + (char)iType + ") failed");
		}
		
		return strRetVal;
	}

	private int getTableType(String strTable)
	{
		// Case-insensitive reverse lookup: "notes" gives 'M', and an unknown name gives 0.
		int iRetType = 0;
		
		if (m_iTypes != null && m_sTables != null && m_iTypes.length == m_sTables.length)
		{
			int iLen = m_iTypes.length;
			
			for (int i = 0; i < iLen; i++)
			{
				if (strTable.equalsIgnoreCase(m_sTables[i]) )
				{
					iRetType = m_iTypes[i];
					break;
				}
			}
		}
		else
		{
			Log.d("CloudSync", "getTableName(" + strTable + ") failed");
		}
		
		return iRetType;
	}

	private void getCloudAttachmentsIfNeeded()
	{
		// Fetches once per instance, and only when attachments are on; the empty list from a
		// failed fetch also counts as fetched.
		if (m_bSyncAttachments && m_arrayAttachments == null)
			m_arrayAttachments = getAttachments();
	}

	protected static String getFriendlyDeviceName(Context c)
	{
		// Picks the first account name containing "@gmail.com", otherwise the first containing
		// "@", otherwise the device model.
		ClxAccount account[] = ContactsSync.getAccounts(c);
		String strRetVal = null;
		String strFirstGMail = null;
		String strFirstAnyEMail = null;
		
		if (account != null)
		{
			for (ClxAccount acc: account)
			{
				if (acc.sAccountName != null)
				{
					if (acc.sAccountName.toLowerCase().indexOf("@gmail.com") >= 0)
					{
						if (strFirstGMail == null)
							strFirstGMail = acc.sAccountName;						
					}
					if (acc.sAccountName.toLowerCase().indexOf("@") >= 0)
					{
						if (strFirstAnyEMail == null)
							strFirstAnyEMail = acc.sAccountName;						
					}
				}
			}
		}
		
		
		if (strFirstGMail != null)
			strRetVal = strFirstGMail;
		if (strRetVal == null || strRetVal.length() <= 0)
			strRetVal = strFirstAnyEMail;
		if (strRetVal == null || strRetVal.length() <= 0)
			strRetVal = Build.MODEL;
		
		return strRetVal;
	}

	/** 
	 * Destructively wipe the android device of any DJO entries
	 * */
	protected void onDeviceWipe()
	{
		// Erases synced data after a server wipe request. It deletes native contacts outside the
		// app's account type and native events whose id column is non-empty, purges the app's own
		// native account data and the five record tables, removes unused categories, rebuilds
		// internal events and deletes backups. Push and auto sync are switched off, then login
		// runs again with DeviceWipeComplete so its reply cannot start another wipe.
		Log.d("CloudSync", "onDeviceWipe()");
		
		if (App.DB != null)
		{
			//Used to remove synced records from native contacts and calendar
			ContactsSyncInterface objContactsSync = ContactsSync.newInstance(getContext(), null);
			CalendarSync objCalendarSync = new CalendarSync(getContext(), null);

			try
			{
				//Remove from the native contacts and calendar
				String[] asColumns = null;
				String strWhere = null;
				String[] asArgs = null;
				Cursor cursor = null;
				int iRecords = 0;
				
				Log.d("CloudSync", "Removing contacts from native that are in sync with DJO");
				
				//Contacts
				asColumns = new String[]{"_id", "id", "androidAccountType"};
				// Column 1 (id) is passed to the native delete. The account type filter leaves
				// contacts of the app's own account to the purge further down.
				strWhere = "length(id)>0 AND androidAccountType!=?";
				asArgs = new String[1];
				asArgs[0] = AccountHelper.getAccountType(getContext());
				cursor = App.DB.getContacts(asColumns, strWhere, asArgs);
				if (cursor != null)
				{
					iRecords = 0;
					if (cursor.moveToFirst())
					{
						do
						{
							objContactsSync.deleteRecord(cursor.getLong(1));
							iRecords++;
						} 
						while (cursor.moveToNext());
					}
					cursor.close();
				}
				Log.d("CloudSync", "Deleted " + iRecords + " contacts");
				
				Log.d("CloudSync", "Removing events from native that are in sync with DJO");
				
				//Events
				asColumns = new String[]{"_id", "id"};
				strWhere = "length(id)>0";
				iRecords = 0;
				cursor = App.DB.getEvents(asColumns, strWhere, null, null);
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						do
						{
							objCalendarSync.deleteRecord(cursor.getLong(1));
							iRecords++;
						} 
						while (cursor.moveToNext());
					}
					cursor.close();
				}				
				Log.d("CloudSync", "Deleted " + iRecords + " events");

				
				Log.d("CloudSync", "Purging contacts from native that are in DJO account");
				objContactsSync.purgeContactsByAccount(null, AccountHelper.getAccountType(getContext()), null);

				Log.d("CloudSync", "Purging calendar from native that are in DJO account");
				objCalendarSync.purgeEventsByAccount(null, AccountHelper.getAccountType(getContext()), null);

				
				Log.d("CloudSync", "Purging contacts/calendar/task/memo/history from DJO database");
				App.DB.purge("contacts", null);
				App.DB.purge("calendar", null);
				App.DB.purge("tasks", null);
				App.DB.purge("memos", null);
				App.DB.purge("history", null);
				
				//Remove all unused categories
				Log.d("CloudSync", "Purging unused categories");
				ArrayList<CategoryInfo>arrayCategories = App.DB.getUnusedCategories();
				if (arrayCategories != null)
				{
					for (CategoryInfo info: arrayCategories)
					{
						App.DB.deleteCategory(info.m_lID);
					}
				}
				
				App.DB.rebuildInternalEvents(getContext());
				
				//Delete all backup files
				ArrayList<File> abakFiles = ClSqlDatabase.getBackupList(getContext(), true, true);
				for(File file : abakFiles)
				{
					Log.d("CloudSync", "Deleting backup: " + file.getPath());
					file.delete();
				}
				
				//Reset all sync settings
				App.setPrefLong("pushSync", 0);
				App.setPrefLong("cloudAutoSyncTime", 0);
				
				//Log in again, flagging that the wipe is complete
				Bundle bundle = new Bundle();
				bundle.putBoolean("DeviceWipeComplete", true);
				login(bundle);

				Log.d("CloudSync", "onDeviceWipe() completed");				
			}
			catch(Exception e)
			{ Log.e("CloudSync", "onDeviceWipe() failed", e); }
		}
		else
			Log.d("CloudSync", "onDeviceWipe() failed, invalid DB");
	}

	/** 
	 * This will add all needed default prefs to the hashmap of name/value pairs expected when initializing the preference table
	 * */
	public static void addDefaultPrefs(HashMap<String, Object> m)
	{
		// Seeds defaults for the cloud preferences: zero for the listed last sync times, reread
		// flags and auto-sync time, and empty credentials and URL.
		m.put("cloudLastSyncA", 0);
		m.put("cloudLastSyncD", 0);
		m.put("cloudLastSyncT", 0);
		m.put("cloudLastSyncM", 0);
		m.put("cloudLastSyncH", 0);
		m.put("cloudUsername",  "");
		m.put("cloudPassword",  "");
		m.put("cloudRereadHH",  0);
		m.put("cloudRereadCloud",  0);
		m.put("cloudAutoSyncTime",  0);
		m.put("cloudSyncUrl",  "");
	}

	//***********************Support methods**************************//
	private Context getContext()
	{
		return m_cContext;
	}

	/**
	 * Categories ('Y') are excluded, so updateRecord never reconciles attachments for them.
	 */
	private boolean isAttachmentsSupportedByType(int iType)
	{
		//Supported types: 'A', 'D', 'T', 'M', 'H'
		if (iType == 65 ||
		    iType == 68 ||
    	    iType == 84 ||
    		iType == 77 ||
    		iType == 72)
		{
			return true;
		}

		return false;
	}

	/**
	 * Lets other code check whether cancel() was called on this instance.
	 */
	public boolean isCanceling()
	{
		return m_bCancel;
	}
}
