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

/**
 * Sync engine state for one cloud session. The result and change-count fields below are static, so
 * every instance shares them, and the latest run or constructor call decides what callers read.
 */
public class CloudSync
{
    public static final String 	TAG							= "CloudSync";
    public static final boolean ENABLE = true;
    private static final int    BATCH_SIZE                  = 100;
    private static final int    UPDATE_BATCH_SIZE           = 100;

    private static final String URL_VERSION 	    	    = "/v1/";
    public static final String URL_BASE             	    = "";

    /**
     * The low codes 0 to 4 sit apart from the 9000-range codes and from RESULT_UNKNOWN. Adding a
     * code means keeping it clear of both ranges.
     */
    public static final int			RESULT_SUCCESS					= 0;
    public static final int			RESULT_BADLOGIN					= 1;
    public static final int			RESULT_REDIRECT					= 2;
    public static final int			RESULT_ACCOUNT_DISABLED			= 3;
    public static final int			RESULT_DEVICE_DISABLED			= 4;

    public static final int			RESULT_CANCELED					= 9000;
    public static final int			RESULT_CONNECTIONERROR			= 9001;

    public static final int			RESULT_UNKNOWN					= 9999;

    public static final String PREF_KEY_CLOUD_PASSWORD				= "cloudPassword";
    public static final String PREF_KEY_CLOUD_USERNAME				= "cloudUsername";
    /**
     * The suffix letters A, D, T, M, H, Y follow the record type codes in m_iTypes, one preference
     * per type.
     */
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

    public static final int         STAGEMODE_NORMAL      = 0;
    public static final int         STAGEMODE_NOANDROID   = 1;

    /**
     * Stage values run 0 to 15 and index straight into m_Stages and m_StagesNoAndroid. Adding or
     * renumbering a stage means adding an entry at the same position in both tables.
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

    public interface Callback
    {
        void onStage(int iStage, int iTotal);
        void onComplete();
    }

    /**
     * Must equal the length of m_sTables, m_iTypes, m_lastSyncTime and m_iSync.
     */
    private static final    int          TYPES            	= 6;    // Contacts, Calendar, Tasks, Notes, Call History, CATEGORY
    /**
     * These per-type arrays are parallel. Index 0 is Contacts with code 'A' (65), index 5 is
     * Category with code 'Y' (89). Reordering one array without the others mismatches tables,
     * codes and sync times.
     */
    private static final 	String[] 	 m_sTables			= { "Contacts", "Calendar", "Tasks", "Notes", "History", "Category" };
    // Record type codes: 'A', 'D', 'T', 'M', 'H', 'Y'
    private static final 	int[] 		 m_iTypes			= { 65, 68, 84, 77, 72, 89 };
    /**
     * Static, so last-sync times are shared by all instances rather than kept per object.
     */
    private static 			long[] 		 m_lastSyncTime		= {0,0,0,0,0,0};
	/**
	 * One flag per type, in the same order as m_sTables. All types start enabled.
	 */
	private 	 			int[] 		 m_iSync 			= {1,1,1,1,1,1};
    public static            String       sResultMessage  = null;
    public static            String       sResultUrl  	= null;
    public static            int          iResultWarning  = 0;

    public static int		                iCalendarChangesFromCloud  	= 0;
    public static int		                iContactChangesFromCloud  	= 0;
    public static int		                iTaskChangesFromCloud   	= 0;
    private                  int          m_iCurrentType;

    private                 String       m_sURL          			= null;
    private                 String       m_sRedirect          		= null;
    private                 String       m_sUsername     			= null;
    private                 String       m_sPassword     			= null;
    private                 String       m_sSession 				= null;
    private                 String       m_sDeviceId 				= null;

private int m_iNoCategoryColor = -1;
private int m_iNoCategoryColorIndex = -1;

    private long            m_lServerDiff   			= 0;

    private long            m_lModifiedA               	= 0;
    private long            m_lModifiedD               	= 0;
    private long            m_lModifiedT               	= 0;
    private long            m_lModifiedM               	= 0;
    private long            m_lModifiedH               	= 0;
    private long            m_lModifiedY              	= 0;

    private Hashtable<Long, Boolean> m_mapSyncedAutoidA = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidD = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidT = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidH = null;
    private Hashtable<Long, Boolean> m_mapSyncedAutoidY = null;

    private ArrayList<String> m_listPictures = null;

    private              Context      m_cContext         = null;

    private              long         m_lSyncStart       = 0;
    private              boolean      m_bRereadPC        = false;
    private              boolean      m_bRereadHH        = false;
    private              boolean      m_bCancel          = false;
    private              boolean      m_bLastSyncSucceeded	= false;	// If the last sync succeeded this will be true

    private boolean m_bSyncToAndroidContact 	= false;
    private boolean m_bSyncToAndroidCalendar 	= false;
    private ContactsSyncInterface m_cContactsSync = null;
    private CalendarSync		  m_cCalendarSync = null;

    private Hashtable<String, Long> m_mapWirelessToAutoidA = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidD = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidT = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidM = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidH = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidY = null;

    private Hashtable<Long, String> m_mapWirelessToAutoidReverseA = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseD = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseT = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseM = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseH = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseY = null;

    private Cursor m_cursorRecordsA = null;
    private Cursor m_cursorRecordsD = null;
    private Cursor m_cursorRecordsT = null;
    private Cursor m_cursorRecordsM = null;
    private Cursor m_cursorRecordsH = null;
    private Cursor m_cursorRecordsY = null;
    private Cursor m_cursorDeletedA = null;
    private Cursor m_cursorDeletedD = null;
    private Cursor m_cursorDeletedT = null;
    private Cursor m_cursorDeletedM = null;
    private Cursor m_cursorDeletedH = null;
    private Cursor m_cursorDeletedY = null;

    private ContactsSync.SyncCallback m_cSyncCallbackA		= null;
    private ContactsSync.SyncCallback m_cSyncCallbackD		= null;

    public Callback m_cSyncCallback	= null;

    private Hashtable<String, ClSqlDatabase.CategoryInfo> m_cCategories = null;

    private String[]     m_sUserLabels = new String[9];  // User Labels if any
    private int          m_iStageMode  = STAGEMODE_NORMAL;

    private int         		 m_iUseOneCategoryForAllConduits = 0;

    protected Hashtable<Long, Boolean> m_hashChangedLinkedContactIds = new Hashtable<Long, Boolean>();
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
     * Same 16 stage positions as m_Stages. Here both Android database stages repeat the value of
     * the stage beside them (60 and 100). Keep the values non-decreasing so progress never moves
     * backwards.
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

    private boolean m_bCloudChanged = false;
    private boolean m_bDeviceChanged = false;
    public int m_iLastLoginResult = 0;
    private boolean m_bSyncAttachments = false;
    private boolean m_bSyncAttachmentsCloud = false;

    // Field name to column id maps for each record type
    private static Hashtable<String, Short> m_sMapA;
    private static Hashtable<String, Short> m_sMapD;
    private static Hashtable<String, Short> m_sMapT;
    private static Hashtable<String, Short> m_sMapM;
    private static Hashtable<String, Short> m_sMapH;
    private static Hashtable<String, Short> m_sMapY;

    /**
     * Field name to column id, per record type. One name maps to different ids in different types,
     * for example "Category" is 127 for A, 21 for D and 9 for T. A lookup must use the map for the
     * record's own type.
     */
    static
    {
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
        m_sMapA.put("LinkedContacts", (short) 135);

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

        m_sMapH = new Hashtable<String, Short>();
        m_sMapH.put("Category", (short) 3);
        m_sMapH.put("Private", (short) 8);
        m_sMapH.put("Subject", (short) 9);
        m_sMapH.put("Note", (short) 10);
        m_sMapH.put("Type", (short) 11);
        m_sMapH.put("TimeStamp", (short) 6);
        m_sMapH.put("Duration", (short) 7);
        m_sMapH.put("Contacts", (short) 13);

        // The Y map has no "Category" key, so a Category lookup on type Y returns null.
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
     * Clears the shared static result fields, which also wipes any result left by an earlier
     * instance.
     */
    public CloudSync(Context cContext)
	{
    	super();
        m_cContext = cContext;
sResultMessage	= null;
sResultUrl		= null;
iResultWarning  = 0;
	}

	/**
	 * Sends the body as JSON. Returns null on any failure.
	 */
	private byte[] getInetData(String sUrl, byte[] baSend)
	{
		return getInetData(sUrl, baSend, "application/json");
	}
	
	/**
	 * POSTs baSend to sUrl and returns the whole response body. Returns null on a non-200 status
	 * or on any exception, so callers cannot tell a network error from a server error.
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
		    // The method is always POST, even when there is no body to send.
		    connection.setRequestMethod("POST");
		    connection.setDoInput(true);

		    // Length, type and cache headers are set only when a body exists. A null or empty
		    // baSend sends a bare POST.
		    if (baSend != null && baSend.length > 0)
		    {
			    connection.setDoOutput(true);
			    connection.setRequestProperty("Content-length", Long.toString(baSend.length));
			    connection.setRequestProperty("Content-type", sContentType);
			    connection.setUseCaches(false);
			    connection.setDefaultUseCaches(false);
		    }

		    // Only the read timeout is set, 30 s per read.
		    connection.setReadTimeout(30000);
		    connection.connect();

		    if (baSend != null && baSend.length > 0)
		    {
		    	OutputStream output = connection.getOutputStream();
		    	output.write(baSend);
		    	output.flush();
		    }

		    int     iResponse = -1;
		    String  sResponseMessage = null;

		    // If reading the status throws, iResponse stays -1. The else branch below then logs it
		    // along with the exception text.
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
			
			    // read() returns -1 at end of stream. With a non-empty buffer it blocks until at
			    // least one byte arrives, so the loop never spins on 0.
			    while(iData >= 0)
			    {
					byteArrayOutputStream.write(baBuffer, 0, iData);
			    	iData = distream.read(baBuffer);
			    }
			
			    baRet = byteArrayOutputStream.toByteArray();
			}
			else
			{
				// Joins the saved exception text with the server's status message, or falls back
				// to the status message alone.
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
			// Exceptions are logged and swallowed, and baRet is still null here.
			Log.e(TAG, "getInetData()", e);
		}

		return baRet;
	}

    /**
     * Returns "" rather than null when the key is missing or the value cannot be read as a string.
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
     * Returns iDefault when the key is missing or the value cannot be converted to an int.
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
     * A missing key passes "" to StringToDate.
     */
    private long jsonGetDate(JSONObject j, String sName)
    {
        return StringToDate(jsonGetString(j, sName));
    }

    /**
     * Returns bDefault when the key is missing or the value cannot be converted to a boolean.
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
     * Never returns null. A failed request gives "". The body is encoded and decoded with the
     * platform default charset.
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
     * Posts json (must not be null) and parses the reply. Returns null if every attempt fails or
     * the reply is not a JSON object.
     */
    private JSONObject getInetJson(String sURI, JSONObject json)
    {
        JSONObject jsonRet = null;
        String     sRet    = null;

        // Up to 5 attempts. The 5 s sleep also runs after the last failure, so a dead server costs
        // 25 s of sleep plus each request's own timeouts before giving up.
        for(int iRetry=0; iRetry < 5; iRetry++)
        {
            sRet = getInetString(sURI, json.toString());

            if (sRet == null || sRet.length() == 0)
            {
                Log.d(TAG, "getInetJson() failed, trying again in 5 seconds (retry #" + (iRetry + 1) + ")");
                // An interrupt is swallowed here and does not stop the retries.
                try { Thread.sleep(5000); } catch(InterruptedException e) { }
            }
            else
                break;
        }

        // After five empty replies sRet is "". new JSONObject("") then throws and the result is
        // null.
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
     * Plain holder for one attachment's metadata. All fields are public and start empty or zero.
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
    private ArrayList<CloudAttachmentData> m_arrayAttachments = null;

}
