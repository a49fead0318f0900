package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import android.provider.Contacts;
import android.database.Cursor;
import android.content.ContentValues;
import java.util.Calendar;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import android.provider.CallLog;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ContactsSync16 implements ContactsSyncInterface
{
    // A contact picture that still has to be written, with the ids of its record
    protected class PictureFile
    {
        /**
         * Ids of the app record and of the device record that the picture belongs to, plus the
         * file name; both ids default to 0 until assigned.
         */
        public long ID_CL = 0L;
        public long ID_Android = 0L;
        public String File = null;
    }

    private static final String TAG = "ContactsSync16";

    private static final int AGGREGATION_MODE_DEFAULT = 0;
    private static final int AGGREGATION_MODE_IMMEDIATE = 1;
    private static final int AGGREGATION_MODE_SUSPENDED = 2;
    private static final int AGGREGATION_MODE_DISABLED = 3;

    private static final int DATETYPE_ANNIVERSARY = 1;     // <anniversary>
    private static final int DATETYPE_OTHER = 2;           // <other>
    private static final int DATETYPE_BIRTHDAY = 3;        // <birthday>

    private static final String TYPE = "data2";             // Type of the entry (Work, Home, Custom, etc)
    private static final String LABEL = "data3";            // Optional Type description
    private static final String DATA = "data1";
    /**
     * Written into the organization type column of every organization row that
     * syncRecordToAndroidDB inserts or updates on the device.
     */
    private static final int TYPE_WORK_ORGANIZATION = 1;
    private static final int TYPE_CUSTOM = 0;
    private static final int TYPE_DEFAULT_NICKNAME = 1;

    // Column indexes of an account entry
    private static final int ACCOUNTENTRY_TYPE = 0;
    /**
     * Indexes into each row of m_sAccountEntries: syncDeleteAndroidRecords compares position 1
     * with a record's account name and position 0 with its account type.
     */
    private static final int ACCOUNTENTRY_NAME = 1;

    public static final boolean sAPI5 = true;

    private static final int TYPE_KEEP_AUTOMATIC = 0;
    private static final int TYPE_KEEP_TOGETHER = 1;
    private static final int TYPE_KEEP_SEPARATE = 2;
    /**
     * Static switch read by syncToCLDB and syncDeleteAndroidRecords; when true, both take their
     * merged-record branches instead of the plain walk over device ids.
     */
    private static boolean USE_MERGED_RECORDS;

    private Context mContext = null;
    /**
     * Resolver used for every device query, insert, update and delete in this class; the
     * constructor takes it from mContext.
     */
    private ContentResolver mContent = null;
    private Handler mHandler = null;
    /**
     * Set through setSyncCallback; while it is null, updateSyncCallback does nothing, so progress
     * reporting is optional.
     */
    private ContactsSync.SyncCallback mSyncCallback = null;
    /**
     * Mode used inside syncToCLDB: 0 scans every device person id and 1 only ids above the stored
     * lastContactId; syncToCLDB forces 0 when the last-check preference is 0.
     */
    private long m_lSyncMode = 0L;
    /**
     * Device ids written during the current initialization. It is recreated by initializeSync and
     * filled by syncRecordToAndroidDB, and syncToCLDB skips any id found here, so a record that
     * was just pushed is not read straight back.
     */
    private Hashtable<Long, Boolean> m_hashSyncedRecords = null;
    /**
     * Highest device person id seen during a pass. It is saved as the lastContactId preference,
     * which mode 1 of syncToCLDB and getNewAndroidContactCount use as their lower bound.
     */
    private long m_lHighestContactID = 0L;
    /**
     * Both group maps are rebuilt by buildGroupMap from the device groups table, with the contacts
     * system group left out, and addGroup extends them whenever it creates a group.
     */
    private Hashtable<Long, String> m_hashGroupIdToName = null;         // Group ID to group name
    private Hashtable<String, Long> m_hashGroupNameToId = null;         // Reverse Hashtable for the hashtable of Groups
    /**
     * Set by cancel() and by an exception in syncToCLDB, and cleared only when initializeSync runs
     * its body; every record loop polls it and stops early.
     */
    private boolean m_bCancel = false;
    /**
     * Id of the contacts system group found by buildGroupMap, or 0 when none was found.
     */
    private long m_lSystemGroupContactsID = 0L;
    /**
     * Base folder for the picture file names that putContactPhoto reads; m_sPictureFolder is where
     * getContactPhoto writes picture_<id>.jpg, and initializeSync creates it if it is missing.
     */
    private String m_sDataFolder = null;
    private String m_sPictureFolder = null;
    /**
     * Maps an upper-cased category name to the device account it syncs with. The empty-string key
     * is the fallback account for unlisted and blank categories; buildCategoryToAccountMap fills
     * it and getAccountByCategory reads it.
     */
    private Hashtable<String, ContactsSync.ClxAccount> m_hashCategoryToAccount = null;
    /**
     * Null when every device record is to be read into the app database; otherwise syncToCLDB
     * builds it before its scan and skips any device id that is not a key here.
     */
    private Hashtable<Long, Long> m_hashAndroidIdToCLId = null;          // ID_Android to ID_CL mapping
    private Hashtable<String, String> m_hashSyncableAccounts = null;
	/**
	 * Set when the last-check preference is 0. It makes syncRecordToCLDB rewrite the version and
	 * modified time of every record it reads, and it stops syncToCLDB from running its delete
	 * pass.
	 */
	private boolean                  m_bRereadDevice              = false;
    /**
     * Set after the first failure to add a contact to the My Contacts group, so later records skip
     * that call; initializeSync clears it again.
     */
    private boolean m_bSkipMyContacts = false;
    /**
     * Set by loadSettings from isAnyCategoryAccountSet; buildCategoryToAccountMap reads it when
     * deciding whether every category syncs.
     */
    private boolean m_bSyncUsingCategories = false;
    /**
     * Read from the syncAndroidContactsToPC preference (default 1); when true, syncToCLDB builds
     * no id map, so every device record passes the link filter.
     */
    private boolean m_bSyncAllAndroidToPC = false;
    private boolean m_bSyncAllPCToAndroid = false;
    /**
     * App record ids given to sync(long, ArrayList). syncToAndroidDB pushes those it did not
     * already push in its main pass; the list stays set after that call returns.
     */
    private ArrayList<Long> m_arraySyncAutoIds = null;
    private Hashtable<String, Boolean> m_hashAndroidFields = null;
    /**
     * True only while sync() is running; pauseSync ignores requests at other times.
     */
    protected boolean m_bSyncing = false;
    /**
     * Milliseconds requested by pauseSync; checkPause sleeps for that long once and then resets it
     * to 0.
     */
    private long m_lPauseTime = 0L;
    /**
     * Reloaded from the contactBatchSize preference (default 50) each time initializeSync runs its
     * body.
     */
    protected int m_iMaxBatchSize = 50;
    private ArrayList<PictureFile> m_arrayPictureFiles = new ArrayList<PictureFile>();
    private ArrayList<HashMap<String, Object>> m_arrayRecordsInBatch = new ArrayList<HashMap<String, Object>>();
    private boolean m_bIsReadAndroidData = false;
    /**
     * When false, syncRecordToCLDB leaves the notes column out of the values it writes, so notes
     * already in the app record are not touched; loaded from the syncAndroidContactNotes
     * preference.
     */
    private boolean m_bSyncNotes = true;

    private Uri CONTACT_URI = null;
    private Uri CONTACT_NAME_URI = null;
    private Uri CONTACT_EMAIL_URI = null;
    private Uri CONTACT_PHONE_URI = null;
    private Uri CONTACT_ORGANIZATION_URI = null;
    private Uri CONTACT_GROUP_URI = null;
    private Uri CONTACT_GROUPMEMBERSHIP_URI = null;
    private Uri CONTACT_ADDRESS_URI = null;
    private Uri CONTACT_NOTES_URI = null;
    private Uri CONTACT_IM_URI = null;
    private Uri CONTACT_WEBSITE_URI = null;
    private Uri CONTACT_NICKNAME_URI = null;
    private Uri CONTACT_PHOTO_URI = null;
    private Uri CONTACT_AGGREGATION_EXCEPTIONS = null;
    /**
     * Write URIs use the same provider paths as the read URIs above; group membership writes go
     * through CONTACT_UPDATE_GROUPMEMBERSHIP_URI.
     */
    private Uri CONTACT_UPDATE_URI = null;
    private Uri CONTACT_UPDATE_NAME_URI = null;
    private Uri CONTACT_UPDATE_EMAIL_URI = null;
    private Uri CONTACT_UPDATE_PHONE_URI = null;
    private Uri CONTACT_UPDATE_ORGANIZATION_URI = null;
    private Uri CONTACT_UPDATE_GROUP_URI = null;
    private Uri CONTACT_UPDATE_GROUPMEMBERSHIP_URI = null;
    private Uri CONTACT_UPDATE_ADDRESS_URI = null;
    private Uri CONTACT_UPDATE_NOTES_URI = null;
    private Uri CONTACT_UPDATE_IM_URI = null;
    private Uri CONTACT_UPDATE_WEBSITE_URI = null;
    private Uri CONTACT_UPDATE_NICKNAME_URI = null;
    private Uri CONTACT_UPDATE_PHOTO_URI = null;
    private Uri CONTACT_UPDATE_AGGREGATION_EXCEPTIONS = null;

    // Set up the SELECTION statements when we need to fetch data
    private String CONTACT_URI_SELECTION = null;
    /**
     * Each selection takes the device person id as its one ? argument; the kind codes are inlined
     * as quoted literals rather than passed as arguments.
     */
    private String CONTACT_NAME_URI_SELECTION = null;
    private String CONTACT_EMAIL_URI_SELECTION = null;
    private String CONTACT_PHONE_URI_SELECTION = null;
    private String CONTACT_ORGANIZATION_URI_SELECTION = null;
    private String CONTACT_GROUP_URI_SELECTION = null;
    private String CONTACT_ADDRESS_URI_SELECTION = null;
    private String CONTACT_IM_URI_SELECTION = null;
    private String CONTACT_NOTES_URI_SELECTION = null;
    private String CONTACT_NICKNAME_URI_SELECTION = null;
    private String CONTACT_WEBSITE_URI_SELECTION = null;
    private String CONTACT_DELETED_URI_SELECTION = null;

    private String CONTACT_GROUPMEMBERSHIP_URI_SELECTION = null;
    private String CONTACT_PHOTO_URI_SELECTION = null;

    // Set up the PROJECTION statements so that we know what data we need to fetch
    private String[] CONTACT_URI_FIND_PROJECTION = null;
    private String[] CONTACT_URI_VERSION_PROJECT = null;
    private String[] CONTACT_URI_ACCOUNT_PROJECTION = null;

    /**
     * Column lists filled in the constructor. Callers read the resulting cursors and write
     * ContentValues by position, so the order inside each array (for example, number before type
     * in FIELDS_PHONE) must stay as it is.
     */
    private String[] FIELDS_NAME = null;
    private String[] FIELDS_EMAIL = null;
    private String[] FIELDS_PHONE = null;
    private String[] FIELDS_GROUP = null;
    private String[] FIELDS_GROUPMEMBERSHIP = null;
    private String[] FIELDS_ADDRESS = null;
    private String[] FIELDS_ORGANIZATION = null;
    private String[] FIELDS_NOTES = null;
    private String[] FIELDS_IM = null;
    private String[] FIELDS_WEBSITE = null;
    private String[] FIELDS_NICKNAME = null;
    private String[] FIELDS_DELETED = null;
    private String[] FIELDS_PHOTO = null;

    /**
     * Column names substituted into selections and ContentValues; FIELD_CONTACTID is the person
     * column that links phone, contact-method and organization rows to their person.
     */
    private String FIELD_PEOPLE_ID = null;
    private String FIELD_CONTACTID = null;
    private String FIELD_MIMETYPE = null;
    private String FIELD_KIND = null;
    private String FIELD_ROWID = null;
    private String FIELD_VERSION = null;
    private String FIELD_DELETED = null;
    private String FIELD_ACCOUNTNAME = null;
    private String FIELD_ACCOUNTTYPE = null;
    private String FIELD_SYSTEMID = null;
    private String FIELD_AGGREGATION_MODE = null;
    private String FIELD_MASTER_CONTACTID = null;
    private String FIELD_CUSTOM_RINGTONE = null;

    /**
     * Projection whose positions match the FIELD2_*_COL constants: data1 to data10 are positions 0
     * to 9, data15 is 10, mimetype 11, _id 12, raw_contact_id 13 and contact_id 14.
     */
    private final String[] FIELDS2_DATA_ALL = { "data1", "data2", "data3", "data4", "data5", 
                                                "data6", "data7", "data8", "data9", "data10",
                                                "data15", "mimetype", 
                                                "_id","raw_contact_id", "contact_id" };

	private final String FIELD2_EMAIL_DATA = "data1";
	private final String FIELD2_EMAIL_TYPE = "data2";
	private final String FIELD2_EMAIL_LABEL = "data3";
	private final int FIELD2_EMAIL_DATA_COL = 0;
	private final int FIELD2_EMAIL_TYPE_COL = 1;
	private final int FIELD2_EMAIL_LABEL_COL = 2;

	private final String FIELD2_GROUPMEMBERSHIP_GROUPROWID = "data1";
	private final int FIELD2_GROUPMEMBERSHIP_GROUPROWID_COL = 0;

	private final String FIELD2_IM_DATA = "data1";
	private final String FIELD2_IM_TYPE = "data2";
	private final String FIELD2_IM_LABEL = "data3";
	private final String FIELD2_IM_PROTOCOL = "data5";
	private final String FIELD2_IM_CUSTOM_PROTOCOL = "data6";
	private final int FIELD2_IM_DATA_COL = 0;
	private final int FIELD2_IM_TYPE_COL = 1;
	private final int FIELD2_IM_LABEL_COL = 2;
	/**
	 * data5 and data6 sit at positions 4 and 5 of FIELDS2_DATA_ALL, which is why the protocol
	 * columns use these indexes.
	 */
	private final int FIELD2_IM_PROTOCOL_COL = 4;
	private final int FIELD2_IM_CUSTOM_PROTOCOL_COL = 5;

	private final String FIELD2_NICKNAME_NAME = "data1";
	private final String FIELD2_NICKNAME_TYPE = "data2";
	private final String FIELD2_NICKNAME_LABEL = "data3";
	private final int FIELD2_NICKNAME_NAME_COL = 0;
	private final int FIELD2_NICKNAME_TYPE_COL = 1;
	private final int FIELD2_NICKNAME_LABEL_COL = 2;

	private final String FIELD2_NOTE_NOTE = "data1";
	private final int FIELD2_NOTE_NOTE_COL = 0;

	private final String FIELD2_ORGANIZATION_COMPANY = "data1";
	private final String FIELD2_ORGANIZATION_TYPE = "data2";
	private final String FIELD2_ORGANIZATION_LABEL = "data3";
    /**
     * These constants are blank finals assigned in the constructor, so the constructor must set
     * every one of them before it returns.
     */
    private final String FIELD2_ORGANIZATION_TITLE;
    private final String FIELD2_ORGANIZATION_DEPARTMENT;
    private final String FIELD2_ORGANIZATION_JOB_DESCRIPTION;
    private final String FIELD2_ORGANIZATION_SYMBOL;
    private final String FIELD2_ORGANIZATION_PHONETIC_NAME;
    private final String FIELD2_ORGANIZATION_OFFICE_LOCATION;
    private final String FIELD2_ORGANIZATION_PHONETIC_NAME_STYLE;
    private final int FIELD2_ORGANIZATION_COMPANY_COL;
    private final int FIELD2_ORGANIZATION_TYPE_COL;
    private final int FIELD2_ORGANIZATION_LABEL_COL;
    private final int FIELD2_ORGANIZATION_TITLE_COL;
    private final int FIELD2_ORGANIZATION_DEPARTMENT_COL;
    private final int FIELD2_ORGANIZATION_JOB_DESCRIPTION_COL;
    private final int FIELD2_ORGANIZATION_SYMBOL_COL;
    private final int FIELD2_ORGANIZATION_PHONETIC_NAME_COL;
    private final int FIELD2_ORGANIZATION_OFFICE_LOCATION_COL;
    private final int FIELD2_ORGANIZATION_PHONETIC_NAME_STYLE_COL;

	private final String FIELD2_PHONE_NUMBER = "data1";
    private final String FIELD2_PHONE_TYPE;
    private final String FIELD2_PHONE_LABEL;
    private final int FIELD2_PHONE_NUMBER_COL;
    private final int FIELD2_PHONE_TYPE_COL;
    private final int FIELD2_PHONE_LABEL_COL;

    private final String FIELD2_PHOTO_PHOTO;
    private final int FIELD2_PHOTO_PHOTO_COL;

    private final String FIELD2_RELATION_NAME;
    private final String FIELD2_RELATION_TYPE;
    private final String FIELD2_RELATION_LABEL;
    private final int FIELD2_RELATION_NAME_COL;
    private final int FIELD2_RELATION_TYPE_COL;
    private final int FIELD2_RELATION_LABEL_COL;

    private final String FIELD2_STRUCTUREDNAME_DISPLAY_NAME;
    private final String FIELD2_STRUCTUREDNAME_GIVEN_NAME;
    private final String FIELD2_STRUCTUREDNAME_FAMILY_NAME;
    private final String FIELD2_STRUCTUREDNAME_PREFIX_NAME;
    private final String FIELD2_STRUCTUREDNAME_MIDDLE_NAME;
    private final String FIELD2_STRUCTUREDNAME_SUFFIX_NAME;
    private final String FIELD2_STRUCTUREDNAME_PHONETIC_GIVEN_NAME;
    private final String FIELD2_STRUCTUREDNAME_PHONETIC_MIDDLE_NAME;
    private final String FIELD2_STRUCTUREDNAME_PHONETIC_FAMILY_NAME;
    private final int FIELD2_STRUCTUREDNAME_DISPLAY_NAME_COL;
    private final int FIELD2_STRUCTUREDNAME_GIVEN_NAME_COL;
    private final int FIELD2_STRUCTUREDNAME_FAMILY_NAME_COL;
    private final int FIELD2_STRUCTUREDNAME_PREFIX_NAME_COL;
    private final int FIELD2_STRUCTUREDNAME_MIDDLE_NAME_COL;
    private final int FIELD2_STRUCTUREDNAME_SUFFIX_NAME_COL;
    private final int FIELD2_STRUCTUREDNAME_PHONETIC_GIVEN_NAME_COL;
    private final int FIELD2_STRUCTUREDNAME_PHONETIC_MIDDLE_NAME_COL;
    private final int FIELD2_STRUCTUREDNAME_PHONETIC_FAMILY_NAME_COL;

    private final String FIELD2_STRUCTUREDPOSTAL_FORMATTED_ADDRESS;
    private final String FIELD2_STRUCTUREDPOSTAL_TYPE;
    private final String FIELD2_STRUCTUREDPOSTAL_LABEL;
    private final String FIELD2_STRUCTUREDPOSTAL_STREET;
    private final String FIELD2_STRUCTUREDPOSTAL_POBOX;
    private final String FIELD2_STRUCTUREDPOSTAL_NEIGHBORHOOD;
    private final String FIELD2_STRUCTUREDPOSTAL_CITY;
    private final String FIELD2_STRUCTUREDPOSTAL_REGION;
    private final String FIELD2_STRUCTUREDPOSTAL_POSTCODE;
    private final String FIELD2_STRUCTUREDPOSTAL_COUNTRY;
    private final int FIELD2_STRUCTUREDPOSTAL_FORMATTED_ADDRESS_COL;
    private final int FIELD2_STRUCTUREDPOSTAL_TYPE_COL;
    private final int FIELD2_STRUCTUREDPOSTAL_LABEL_COL;
    private final int FIELD2_STRUCTUREDPOSTAL_STREET_COL;
    private final int FIELD2_STRUCTUREDPOSTAL_POBOX_COL;
    private final int FIELD2_STRUCTUREDPOSTAL_NEIGHBORHOOD_COL;
    private final int FIELD2_STRUCTUREDPOSTAL_CITY_COL;
    private final int FIELD2_STRUCTUREDPOSTAL_REGION_COL;
    private final int FIELD2_STRUCTUREDPOSTAL_POSTCODE_COL;
    private final int FIELD2_STRUCTUREDPOSTAL_COUNTRY_COL;

    private final String FIELD2_WEBSITE_URL;
    private final String FIELD2_WEBSITE_TYPE;
    private final String FIELD2_WEBSITE_LABEL;
    private final int FIELD2_WEBSITE_URL_COL;
    private final int FIELD2_WEBSITE_TYPE_COL;
    private final int FIELD2_WEBSITE_LABEL_COL;

    private final String FIELD2_MIMETYPE;
    private final int FIELD2_MIMETYPE_COL;

    private final int FIELD2_RAWCONTACTID_COL;
    private final int FIELD2_CONTACTID_COL;
    private final String FIELD2_RAWCONTACTID;

    private final String FIELD2_EVENT_DATE;
    private final String FIELD2_EVENT_TYPE;
    private final int FIELD2_EVENT_DATE_COL;
    private final int FIELD2_EVENT_TYPE_COL;

    private final String FIELD2_RAW_CONTACT_ID1;
    private final String FIELD2_RAW_CONTACT_ID2;

    private final String FIELD2_TYPE;
    private final int FIELD2_DIRECTCONNECT_NUMBER_COL;

    /**
     * Date format for event values, created in the constructor with the pattern yyyy-MM-dd.
     */
    private ClxSimpleDateFormat m_dtFmtEvent;

    private String MIMETYPE_EMAIL;
    private String MIMETYPE_GROUPMEMBERSHIP;

    /**
     * Kind codes for rows in the contact_methods table. They appear in the email, IM and address
     * selections and as the kind value written on insert, so an email row is written with kind 1
     * and found again by kind='1'.
     */
    private int KIND_EMAIL;
    private int KIND_IM;
    private int KIND_ORGANIZATION;
    private int KIND_PHONE;
    private int KIND_POSTAL;

    /**
     * Mime types of the newer data API; the write paths attach them only when App.useContact20()
     * is true.
     */
    private String MIMETYPE_NAME2;
    private String MIMETYPE_PHONE2;
    private String MIMETYPE_EMAIL2;
    private String MIMETYPE_GROUPMEMBERSHIP2;
    private String MIMETYPE_POSTALADDRESS2;
    private String MIMETYPE_ORGANIZATION2;
    private String MIMETYPE_NOTE2;
    private String MIMETYPE_IM2;
    private String MIMETYPE_WEBSITE2;
    private String MIMETYPE_NICKNAME2;
    private String MIMETYPE_PHOTO2;
    private String MIMETYPE_EVENT;
    private String MIMETYPE_HTC_EVENT;
    private String MIMETYPE_DISPATCH;

    // Results of this Sync
    public boolean SYNCRESULT_RESULT;

	//SYNC RESULTS
	public boolean SYNCRESULT_PURGED = false;

	/**
	 * TO_DEVICE counters count app-to-device writes made by syncToAndroidDB; sync() sets them all
	 * back to 0 before each run.
	 */
	public int SYNCRESULT_CONTACTS_ADDED_TO_DEVICE  = 0;
	public int SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE  = 0;
	public int SYNCRESULT_CONTACTS_DELETED_TO_DEVICE  = 0;

	public int SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE  = 0;
	public int SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE  = 0;
	public int SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE  = 0;

	/**
	 * FROM_DEVICE counters count reads into the app database made by syncToCLDB, syncRecordToCLDB
	 * and syncDeleteAndroidRecords.
	 */
	public int SYNCRESULT_CONTACTS_READ_FROM_DEVICE  = 0;
	public int SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE  = 0;
	public int SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE  = 0;
	// Some stats
	public int SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE  = 0;
	public int SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE  = 0;

	public int SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE  = 0;
	public int  SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE = 0;
	public int SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE  = 0;
    /**
     * Set by sync() when IsAnyCategorySyncable finds nothing to sync, just before it returns
     * false.
     */
    public boolean SYNCRESULT_NO_CATEGORIES_SYNCABLE;

    /**
     * Lets initializeSync() do its setup only once until a caller forces it with
     * initializeSync(true).
     */
    private boolean m_bInitialized = false;
    public boolean m_bSyncRecordsNotInCLDB;
    private boolean m_bSyncAllCategories = false;

	/**
	 * Read and write times in milliseconds, summed per record by the two record methods and reset
	 * by initializeSync.
	 */
	private long m_lTotalReadTime  = 0;
	private long m_lTotalWriteTime = 0;
    /**
     * Messages added by addTimeUsed in the form "<label> (<n>ms)", logged by logTimeUsed, and
     * cleared by initializeSync.
     */
    private ArrayList<String> m_arrayTimeUsed = null;

	/**
	 * Passed to App.DB.getContactIds in syncToAndroidDB; initializeSync sets it from the
	 * syncPrivate preference (default 1, which means true).
	 */
	private boolean m_bSyncPrivate = false;
    /**
     * Rows of [account type, account name]. syncDeleteAndroidRecords only deletes records whose
     * account matches one of these rows, and deletes every missing record when this is null.
     */
    private String[][] m_sAccountEntries;
    private String[] m_sDefaultAccount;
    private String m_sMotorolaAccountName;
    private String m_sMotorolaAccountType;
    /**
     * Loaded from the syncGroupToCategory preference; isGroupSupported returns false unless it is
     * true.
     */
    private boolean m_bSyncGroupToCategory = false;
    private HashMap<String, ContactsSync.ContactGroup> m_hashGroupNameToContactGroup = null;
    private String m_sDefaultCategory = null;

    /**
     * Dedupe state that initializeSync resets to false, 0 and 0 each time it runs its body.
     */
    protected boolean m_bUseDedupeConsecutiveLogic = false;
    protected long    m_lLastDedupeId = 0;
    protected int     m_iDedupeConsecutiveMatches = 0;
    protected boolean m_bUsingCategoryAccounts = false;
    protected String m_sDJOGroupName;

	/**
	 * Assigns every blank-final column constant, resets the result counters and settings, then
	 * binds the resolver and storage folders and fills the provider URIs, projections and
	 * selections. No provider query is made here, so construction needs only a Context whose
	 * resolver and resources are available.
	 */
	public ContactsSync16(Context context, Handler handler)
	{
		FIELD2_ORGANIZATION_TITLE = "data4";
		FIELD2_ORGANIZATION_DEPARTMENT = "data5";
		FIELD2_ORGANIZATION_JOB_DESCRIPTION = "data6";
		FIELD2_ORGANIZATION_SYMBOL = "data7";
		FIELD2_ORGANIZATION_PHONETIC_NAME = "data8";
		FIELD2_ORGANIZATION_OFFICE_LOCATION = "data9";
		FIELD2_ORGANIZATION_PHONETIC_NAME_STYLE = "data10";
		FIELD2_ORGANIZATION_COMPANY_COL = 0;
		FIELD2_ORGANIZATION_TYPE_COL = 1;
		FIELD2_ORGANIZATION_LABEL_COL = 2;
		FIELD2_ORGANIZATION_TITLE_COL = 3;
		FIELD2_ORGANIZATION_DEPARTMENT_COL = 4;
		FIELD2_ORGANIZATION_JOB_DESCRIPTION_COL = 5;
		FIELD2_ORGANIZATION_SYMBOL_COL = 6;
		FIELD2_ORGANIZATION_PHONETIC_NAME_COL = 7;
		FIELD2_ORGANIZATION_OFFICE_LOCATION_COL = 8;
		FIELD2_ORGANIZATION_PHONETIC_NAME_STYLE_COL = 9;
		FIELD2_PHONE_TYPE = "data2";
		FIELD2_PHONE_LABEL = "data3";
		FIELD2_PHONE_NUMBER_COL = 0;
		FIELD2_PHONE_TYPE_COL = 1;
		FIELD2_PHONE_LABEL_COL = 2;
		FIELD2_PHOTO_PHOTO = "data15";
		FIELD2_PHOTO_PHOTO_COL = 10;
		FIELD2_RELATION_NAME = "data1";
		FIELD2_RELATION_TYPE = "data2";
		FIELD2_RELATION_LABEL = "data3";
		FIELD2_RELATION_NAME_COL = 0;
		FIELD2_RELATION_TYPE_COL = 1;
		FIELD2_RELATION_LABEL_COL = 2;
		FIELD2_STRUCTUREDNAME_DISPLAY_NAME = "data1";
		FIELD2_STRUCTUREDNAME_GIVEN_NAME = "data2";
		FIELD2_STRUCTUREDNAME_FAMILY_NAME = "data3";
		FIELD2_STRUCTUREDNAME_PREFIX_NAME = "data4";
		FIELD2_STRUCTUREDNAME_MIDDLE_NAME = "data5";
		FIELD2_STRUCTUREDNAME_SUFFIX_NAME = "data6";
		FIELD2_STRUCTUREDNAME_PHONETIC_GIVEN_NAME = "data7";
		FIELD2_STRUCTUREDNAME_PHONETIC_MIDDLE_NAME = "data8";
		FIELD2_STRUCTUREDNAME_PHONETIC_FAMILY_NAME = "data9";
		FIELD2_STRUCTUREDNAME_DISPLAY_NAME_COL = 0;
		FIELD2_STRUCTUREDNAME_GIVEN_NAME_COL = 1;
		FIELD2_STRUCTUREDNAME_FAMILY_NAME_COL = 2;
		FIELD2_STRUCTUREDNAME_PREFIX_NAME_COL = 3;
		FIELD2_STRUCTUREDNAME_MIDDLE_NAME_COL = 4;
		FIELD2_STRUCTUREDNAME_SUFFIX_NAME_COL = 5;
		FIELD2_STRUCTUREDNAME_PHONETIC_GIVEN_NAME_COL = 6;
		FIELD2_STRUCTUREDNAME_PHONETIC_MIDDLE_NAME_COL = 7;
		FIELD2_STRUCTUREDNAME_PHONETIC_FAMILY_NAME_COL = 8;
		FIELD2_STRUCTUREDPOSTAL_FORMATTED_ADDRESS = "data1";
		FIELD2_STRUCTUREDPOSTAL_TYPE = "data2";
		FIELD2_STRUCTUREDPOSTAL_LABEL = "data3";
		FIELD2_STRUCTUREDPOSTAL_STREET = "data4";
		FIELD2_STRUCTUREDPOSTAL_POBOX = "data5";
		FIELD2_STRUCTUREDPOSTAL_NEIGHBORHOOD = "data6";
		FIELD2_STRUCTUREDPOSTAL_CITY = "data7";
		FIELD2_STRUCTUREDPOSTAL_REGION = "data8";
		FIELD2_STRUCTUREDPOSTAL_POSTCODE = "data9";
		FIELD2_STRUCTUREDPOSTAL_COUNTRY = "data10";
		FIELD2_STRUCTUREDPOSTAL_FORMATTED_ADDRESS_COL = 0;
		FIELD2_STRUCTUREDPOSTAL_TYPE_COL = 1;
		FIELD2_STRUCTUREDPOSTAL_LABEL_COL = 2;
		FIELD2_STRUCTUREDPOSTAL_STREET_COL = 3;
		FIELD2_STRUCTUREDPOSTAL_POBOX_COL = 4;
		FIELD2_STRUCTUREDPOSTAL_NEIGHBORHOOD_COL = 5;
		FIELD2_STRUCTUREDPOSTAL_CITY_COL = 6;
		FIELD2_STRUCTUREDPOSTAL_REGION_COL = 7;
		FIELD2_STRUCTUREDPOSTAL_POSTCODE_COL = 8;
		FIELD2_STRUCTUREDPOSTAL_COUNTRY_COL = 9;
		FIELD2_WEBSITE_URL = "data1";
		FIELD2_WEBSITE_TYPE = "data2";
		FIELD2_WEBSITE_LABEL = "data3";
		FIELD2_WEBSITE_URL_COL = 0;
		FIELD2_WEBSITE_TYPE_COL = 1;
		FIELD2_WEBSITE_LABEL_COL = 2;
		FIELD2_MIMETYPE = "mimetype";
		FIELD2_MIMETYPE_COL = 11;
		FIELD2_RAWCONTACTID_COL = 13;
		FIELD2_CONTACTID_COL = 14;
		FIELD2_RAWCONTACTID = "raw_contact_id";
		FIELD2_EVENT_DATE = "data1";
		FIELD2_EVENT_TYPE = "data2";
		FIELD2_EVENT_DATE_COL = 0;
		FIELD2_EVENT_TYPE_COL = 1;
		FIELD2_RAW_CONTACT_ID1 = "raw_contact_id1";
		FIELD2_RAW_CONTACT_ID2 = "raw_contact_id2";
		FIELD2_TYPE = "type";
		FIELD2_DIRECTCONNECT_NUMBER_COL = 0;
		// Pattern yyyy-MM-dd, so a date such as the fifth of March in year 2000 formats as
		// 2000-03-05.
		m_dtFmtEvent = new ClxSimpleDateFormat("yyyy-MM-dd");
		MIMETYPE_EMAIL = "vnd.android.cursor.item/email";
		MIMETYPE_GROUPMEMBERSHIP = "vnd.android.cursor.item/group_membership";
		KIND_EMAIL = 1;
		KIND_IM = 3;
		KIND_ORGANIZATION = 4;
		KIND_PHONE = 5;
		KIND_POSTAL = 2;
		MIMETYPE_NAME2 = "vnd.android.cursor.item/name";
		MIMETYPE_PHONE2 = "vnd.android.cursor.item/phone_v2";
		MIMETYPE_EMAIL2 = "vnd.android.cursor.item/email_v2";
		MIMETYPE_GROUPMEMBERSHIP2 = "vnd.android.cursor.item/group_membership";
		MIMETYPE_POSTALADDRESS2 = "vnd.android.cursor.item/postal-address_v2";
		MIMETYPE_ORGANIZATION2 = "vnd.android.cursor.item/organization";
		MIMETYPE_NOTE2 = "vnd.android.cursor.item/note";
		MIMETYPE_IM2 = "vnd.android.cursor.item/im";
		MIMETYPE_WEBSITE2 = "vnd.android.cursor.item/website";
		MIMETYPE_NICKNAME2 = "vnd.android.cursor.item/nickname";
		MIMETYPE_PHOTO2 = "vnd.android.cursor.item/photo";
		MIMETYPE_EVENT = "vnd.android.cursor.item/contact_event";
		MIMETYPE_HTC_EVENT = "vnd.android.cursor.item/htc_event_v2";
		MIMETYPE_DISPATCH = "vnd.android.cursor.item/dispatch_v2";
		SYNCRESULT_RESULT                              = false;
		SYNCRESULT_PURGED                              = false;
		SYNCRESULT_CONTACTS_ADDED_TO_DEVICE            = 0;
		SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE          = 0;
		SYNCRESULT_CONTACTS_DELETED_TO_DEVICE          = 0;
		SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE     = 0;
		SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE   = 0;
		SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE   = 0;
		SYNCRESULT_CONTACTS_READ_FROM_DEVICE           = 0;
		SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE    = 0;
		SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE        = 0;
		SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE        = 0;
		SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE          = 0;
		SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE = 0;
		SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE = 0;
		SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE   = 0;
		SYNCRESULT_NO_CATEGORIES_SYNCABLE              = false;
		m_bInitialized = false;
		m_bSyncRecordsNotInCLDB = false;
		m_bSyncAllCategories = false;
		m_lTotalReadTime = 0L;
		m_lTotalWriteTime = 0L;
		m_arrayTimeUsed = new ArrayList<>();
		m_bSyncPrivate = true;
		m_sAccountEntries = null;
		m_sDefaultAccount = null;
		m_sMotorolaAccountName = null;
		m_sMotorolaAccountType = null;
		m_bSyncGroupToCategory = false;
		m_hashGroupNameToContactGroup = null;
		m_sDefaultCategory = null;
		m_bUseDedupeConsecutiveLogic = false;
		m_lLastDedupeId = 0L;
		m_iDedupeConsecutiveMatches = 0;
		m_bUsingCategoryAccounts = false;
		m_sDJOGroupName = null;

		mContext = context;
		// The resolver comes from the context given here and is used by every provider call that
		// follows.
		mContent = mContext.getContentResolver();
		mHandler = handler;
		
		// Both folders come from App, so their paths depend on its storage settings for this
		// context.
		m_sDataFolder    = App.getStorageLocationDb(context);
		m_sPictureFolder = App.getStorageLocationPictures(context);
		// Group name built from the app_name string resource followed by " Group".
		m_sDJOGroupName = context.getString(R.string.app_name) + " Group";

		// Legacy android.provider.Contacts content URIs
		CONTACT_URI     = Uri.parse("content://contacts/people");
		// People rows carry the name and the notes columns, so the base record, the name and the
		// notes share this one URI.
		CONTACT_NAME_URI     = Uri.parse("content://contacts/people");
		CONTACT_EMAIL_URI     = Uri.parse("content://contacts/contact_methods");
		CONTACT_PHONE_URI     = Uri.parse("content://contacts/phones");
		CONTACT_ORGANIZATION_URI     = Uri.parse("content://contacts/organizations");
		CONTACT_GROUP_URI     = Uri.parse("content://contacts/groups");
		CONTACT_GROUPMEMBERSHIP_URI = Uri.parse("content://contacts/groupmembership");
		CONTACT_IM_URI     = Uri.parse("content://contacts/contact_methods");
		CONTACT_ADDRESS_URI     = Uri.parse("content://contacts/contact_methods");
		CONTACT_NOTES_URI     = Uri.parse("content://contacts/people");
		CONTACT_PHOTO_URI     = Contacts.Photos.CONTENT_URI;

		CONTACT_UPDATE_URI     = Uri.parse("content://contacts/people");
		CONTACT_UPDATE_NAME_URI     = Uri.parse("content://contacts/people");
		CONTACT_UPDATE_EMAIL_URI     = Uri.parse("content://contacts/contact_methods");
		CONTACT_UPDATE_PHONE_URI     = Uri.parse("content://contacts/phones");
		CONTACT_UPDATE_ORGANIZATION_URI     = Uri.parse("content://contacts/organizations");
		CONTACT_UPDATE_GROUP_URI     = Uri.parse("content://contacts/groups");
		CONTACT_UPDATE_GROUPMEMBERSHIP_URI = Uri.parse("content://contacts/groupmembership");
		CONTACT_UPDATE_ADDRESS_URI     = Uri.parse("content://contacts/contact_methods");
		CONTACT_UPDATE_IM_URI     = Uri.parse("content://contacts/contact_methods");
		CONTACT_UPDATE_NOTES_URI     = Uri.parse("content://contacts/people");
		CONTACT_UPDATE_PHOTO_URI     = Contacts.Photos.CONTENT_URI;

		// Index 0 (NAME) is what gets inserted and updated on the device; index 1 (DISPLAY_NAME)
		// is only read back, into the displayText column.
		FIELDS_NAME = new String[]{Contacts.People.NAME, Contacts.People.DISPLAY_NAME};
		FIELDS_EMAIL = new String[]{Contacts.ContactMethodsColumns.DATA, Contacts.ContactMethodsColumns.TYPE};
		FIELDS_PHONE = new String[]{Contacts.Phones.NUMBER, Contacts.Phones.TYPE};
		FIELDS_GROUP = new String[]{Contacts.Groups.NAME, Contacts.Groups._ID, Contacts.GroupsColumns.SYSTEM_ID};
		FIELDS_GROUPMEMBERSHIP = new String[]{Contacts.GroupMembership.PERSON_ID, Contacts.GroupMembership.GROUP_ID};
		FIELDS_ADDRESS = new String[]{Contacts.ContactMethodsColumns.DATA, Contacts.ContactMethodsColumns.TYPE};
		// Positions 0 company, 1 type and 2 title; syncRecordToCLDB reads positions 0 and 2, and
		// the push path writes all three.
		FIELDS_ORGANIZATION = new String[]{Contacts.OrganizationColumns.COMPANY, Contacts.OrganizationColumns.TYPE, Contacts.OrganizationColumns.TITLE};
		// Position 2, the aux data column, holds the IM protocol encoded as "pre:<number>"; the
		// push path writes it and syncRecordToCLDB parses it back.
		FIELDS_IM = new String[]{Contacts.ContactMethodsColumns.DATA, Contacts.ContactMethodsColumns.TYPE, Contacts.ContactMethodsColumns.AUX_DATA};
		FIELDS_NOTES = new String[]{Contacts.People.NOTES};
		FIELDS_DELETED = new String[]{Contacts.People._ID};
		FIELDS_PHOTO = new String[]{Contacts.Photos.DATA, Contacts.Photos.PERSON_ID};

		CONTACT_URI_SELECTION = "people._id=?";
		CONTACT_NAME_URI_SELECTION = "people._id=?";
		// For an email lookup this becomes the person-id test AND kind='1', so rows of other kinds
		// in the shared table are excluded.
		CONTACT_EMAIL_URI_SELECTION = Contacts.ContactMethods.PERSON_ID + "=? AND " + Contacts.ContactMethodsColumns.KIND + "='" + KIND_EMAIL + "'";
		CONTACT_PHONE_URI_SELECTION = Contacts.Phones.PERSON_ID + "=?";
		CONTACT_GROUP_URI_SELECTION = Contacts.GroupsColumns.NAME + "=?";
		CONTACT_IM_URI_SELECTION = Contacts.ContactMethods.PERSON_ID + "=? AND " + Contacts.ContactMethodsColumns.KIND + "='" + KIND_IM + "'";
		CONTACT_ADDRESS_URI_SELECTION = Contacts.ContactMethods.PERSON_ID + "=? AND " + Contacts.ContactMethodsColumns.KIND + "='" + KIND_POSTAL + "'";
		CONTACT_ORGANIZATION_URI_SELECTION = Contacts.Organizations.PERSON_ID + "=?";
		CONTACT_NOTES_URI_SELECTION = "people._id=?";
		CONTACT_GROUPMEMBERSHIP_URI_SELECTION = Contacts.GroupMembership.PERSON_ID + "=?";

		CONTACT_URI_FIND_PROJECTION = new String[] {Contacts.People._ID};

		FIELD_PEOPLE_ID = Contacts.People._ID;
		// Person foreign key written into every child row inserted by syncRecordToAndroidDB and
		// used as the filter column by deleteDataRows and findFirstDataRow.
		FIELD_CONTACTID = "person";
		FIELD_MIMETYPE = null;
		FIELD_KIND = Contacts.ContactMethodsColumns.KIND;
		FIELD_ROWID = Contacts.People._ID;
		FIELD_SYSTEMID = Contacts.GroupsColumns.SYSTEM_ID;
	}

	/**
	 * Logs the rows at a URI through DejaLink.logUri; for CONTACT_URI under the newer API it adds
	 * a filter on FIELD_DELETED with the argument "0".
	 */
	protected void logUri(Uri uri) 
	{ 
		String strWhere = null;
		String strWhereArgs[] = null;
		if(uri.equals(CONTACT_URI)==true && App.useContact20()==true)
		{
			strWhere = FIELD_DELETED + "=?";
			strWhereArgs = new String[1];
			strWhereArgs[0] = "0";
		}
		DejaLink.logUri(uri, mContent, strWhere, strWhereArgs); 
	}

	@Override
	public boolean syncToCLDB() 
	{
		// Reads the stored syncMode preference, 0 when it is absent, and passes it on with no
		// account list.
		return syncToCLDB(App.DB.getPrefLong("syncMode", 0));
	}

	@Override
	public boolean syncToCLDB(ArrayList<AndroidAccount> arrayAndroidAccountsToSyncFrom) 
	{
		// Always uses mode 0; the account list is passed through but is not read by the code
		// below.
		return syncToCLDB(0, arrayAndroidAccountsToSyncFrom);
	}

	@Override
	public boolean syncToCLDB(long lSyncMode) 
	{
		// Passes no account list.
		return syncToCLDB(lSyncMode, null);
	}

	/**
	 * Copies device people into the app database. It first loads each app record's stored device
	 * id and version, then queries device ids (all of them in mode 0, only those above
	 * lastContactId in mode 1), and calls syncRecordToCLDB for every id that passes the filters,
	 * giving it the stored version so it can detect a change. The return value is true unless the
	 * run was canceled or threw.
	 */
	@Override
	public boolean syncToCLDB(long lSyncMode, ArrayList<AndroidAccount> arrayAndroidAccountsToSyncFrom) 
	{
		Cursor clCursor = null;
		Cursor androidCursor = null;
		boolean bReturn = true;
		long lAndroidId;
		long lSyncRecord;
		long lLastCheckTime = 0;
		
		
		// Keyed by device id with the stored version as the value; app records that share a device
		// id collapse to one entry, and the last one read wins.
		Hashtable<Long, Long> hashCLRecordVersions = new Hashtable<Long, Long>();
		Hashtable<Long, Long> hashMergedRecords = new Hashtable<Long, Long>();
		long lAndroidRecordCount = 0;
		
		Runtime rt = Runtime.getRuntime();
		
		Log.d("ContactsSync16", "syncToCLDB()");
		
		try
		{
			loadSettings();
			initializeSync();
			
			m_bRereadDevice    = false;
			
			m_lTotalWriteTime = 0;
			m_lTotalReadTime = 0;
			
			Log.d("ContactsSync16", "Free Memory (START): " + rt.freeMemory());

			m_lSyncMode = lSyncMode;
			
			// sync() writes 1 to this preference after each successful run, so a 0 here means the
			// preference was cleared. The pass then becomes a full reread: the mode is forced to
			// 0, the delete pass is skipped, and every record's version is rewritten.
			lLastCheckTime = App.DB.getPrefLong("lastTrackCheck_PreTime_Contacts", 0);
			if(lLastCheckTime==0)
			{
				Log.d("ContactsSync16", "Setting reread flag, since lastTrackCheck preference was cleared");
				m_bRereadDevice = true;
				m_lSyncMode = 0;
			}
			

			Log.d("ContactsSync16", "Last check time: " + lLastCheckTime);
			
			long lStartTime = System.currentTimeMillis();
			// As read here, column 1 of this cursor is the device id and column 4 the version.
			clCursor = App.DB.getContactIds(0);
			if(clCursor!=null && clCursor.getCount()>0)
			{
				boolean bMore = clCursor.moveToFirst();
				while(bMore==true && m_bCancel==false)
				{
					this.checkPause(); //Allow pausing the sync process
					long lRecordAndroidId = clCursor.getLong(1);
					long lRecordVersion = clCursor.getLong(4);
					hashCLRecordVersions.put(lRecordAndroidId, lRecordVersion);
	
					bMore = clCursor.moveToNext();
				}
			}
			
			long lElapsedTime = System.currentTimeMillis() - lStartTime;
			
			Log.d("ContactsSync16", "List of " + hashCLRecordVersions.size() + " CL records created (" + lElapsedTime + "ms)");
			this.addTimeUsed("Create list of CL records", lElapsedTime);

			// Decides whether the current row is synced; it is reset and re-decided for every row
			// inside the loop.
			boolean bOnlySyncModified = false;
			
			// Mode 0 uses no selection, so every device person id is returned.
			if(m_lSyncMode==0)
			{
				String strProjection[] = new String[1];
				strProjection[0] = this.FIELD_ROWID;
				
				String strSelection = null;

				bOnlySyncModified = true;
				Log.d("ContactsSync16", "Selection: " + strSelection);
				lStartTime = System.currentTimeMillis();
				androidCursor = mContent.query(CONTACT_URI, strProjection, strSelection, null, null);
				lElapsedTime = System.currentTimeMillis() - lStartTime;
				this.addTimeUsed("Retrieve android cursor of ids", lElapsedTime);
				if(androidCursor!=null)
					Log.d("ContactsSync16", "Retrieved android cursor of " + androidCursor.getCount() + " ids (" + lElapsedTime + "ms)");
				else
					Log.d("ContactsSync16", "Failed to retrieve android cursor of ids");

			}

			//Only read Android records newer than the last contact id seen
			if(m_lSyncMode==1)
			{
				// Mode 1 only asks for ids above the saved one: a stored 120 gives people._id>120,
				// so a new contact 121 is read and older ones are not.
				long lLastContactId = App.DB.getPrefLong("lastContactId", 0);
		      	m_lHighestContactID = lLastContactId;
		      	String strProjection[] = new String[1];
		      	strProjection[0] = this.FIELD_ROWID;
		      	
		      	String strSelection = "people." + this.FIELD_ROWID + ">?";
		      	String strSelectArgs[] = new String[1];
		      	strSelectArgs[0] = Long.toString(lLastContactId);
		      	

				lStartTime = System.currentTimeMillis();
				androidCursor = mContent.query(CONTACT_URI, strProjection, strSelection, strSelectArgs, null);
				lElapsedTime = System.currentTimeMillis() - lStartTime;
				this.addTimeUsed("Retrieve android cursor of ids", lElapsedTime);
				if(androidCursor!=null)
					Log.d("ContactsSync16", "Retrieved android cursor of " + androidCursor.getCount() + " ids (" + lElapsedTime + "ms)");
				else
					Log.d("ContactsSync16", "Failed to retrieve android cursor of ids");
		      		
			}	
			
			// The map is rebuilt for every pass; a null map means every device id passes the link
			// filter below.
			m_hashAndroidIdToCLId = null;
			if(m_bSyncAllAndroidToPC==false)
				buildAndroidIdToCLIdMap();
		  	
		  	// If no device cursor was obtained, getCount throws here and the catch below ends any
		  	// open transaction and marks the run canceled.
		  	lAndroidRecordCount = androidCursor.getCount();

		  	rt.gc();
		  	
			//Now comes the real sync section, for all records
		  	lStartTime = System.currentTimeMillis();
		  	
		  	int nRow = 0;
			int nTotal = androidCursor.getCount();
			boolean bMore = androidCursor.moveToFirst();
			
			long nCommitCount = 0;
			
			// Writes to the app database are grouped in transactions that are ended and reopened
			// as the loop goes on.
			App.DB.beginTransaction();
			while(bMore==true && m_bCancel==false)
			{
				this.checkPause(); //Allow pausing the sync process
		    	nRow ++;
		    	updateSyncCallback(2, nRow, nTotal);

				// The counter counts only records handed to syncRecordToCLDB, not rows scanned, so
				// the transaction is ended and reopened after the 20th, 40th and later records
				// actually synced.
				if(nCommitCount%20==0 && nCommitCount > 0)
				{
					Log.d("ContactsSync16", "Committing transaction");
					App.DB.endTransaction();
					App.DB.beginTransaction();
					
					Log.d("ContactsSync16", "Free Memory: " + rt.freeMemory());
				}
	
				lAndroidId = androidCursor.getLong(0);
				Long lTemp = hashCLRecordVersions.get(lAndroidId);
				lSyncRecord = 0;
				if(lTemp!=null)
					lSyncRecord = lTemp;
			
				// Both modes set it to true below, and the filters that follow may clear it again.
				bOnlySyncModified = false;
				
				if(m_lSyncMode==0)
				{
					if(lAndroidRecordCount < 10)
						Log.d("ContactsSync16", "AndroidVersion: " + 0 + ", CLVersion: " + lSyncRecord + ", ID: " + lAndroidId);
					bOnlySyncModified = true;
				}
				if(m_lSyncMode==1)
				{
					bOnlySyncModified = true;
				}
				
				//Ignore Android records that have no matching CL record
				if(m_hashAndroidIdToCLId!=null)
				{
					// A device id that no app record links to is skipped while the map exists.
					Long lAndroidIdExists = m_hashAndroidIdToCLId.get(lAndroidId);
					if(lAndroidIdExists==null)
						bOnlySyncModified = false;
				}

				if(App.useContact20()==true && ContactsSync16.USE_MERGED_RECORDS)
				{
					Long lMergedId = hashMergedRecords.get(0L);
					if(lMergedId==null)
					{
						hashMergedRecords.put(0L, lAndroidId);
					}
					else
						bOnlySyncModified = false;
				}

				if(bOnlySyncModified==true)
				{
					// Device ids already written by syncRecordToAndroidDB since the last
					// initialization are not read back.
					if(m_hashSyncedRecords.get(lAndroidId)==null)
					{
						nCommitCount ++;
						// lSyncRecord is the version stored in the app record (0 for a device id
						// with no app record); syncRecordToCLDB compares it with the CRC it
						// recomputes to decide whether to stamp a new version and time.
						if(syncRecordToCLDB(lAndroidId, lSyncRecord, 0)==true)
						{
							SYNCRESULT_CONTACTS_READ_FROM_DEVICE ++;
						}
						else
						{
							SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE ++;
						}
					}
				}
				bMore = androidCursor.moveToNext();

				// Every scanned id counts toward the highest id, including the rows that were
				// skipped.
				if(lAndroidId > m_lHighestContactID)
					m_lHighestContactID = lAndroidId;
	
			}//while(bMore==true)
			bReturn = bMore;
			App.DB.endTransaction();
			lElapsedTime = System.currentTimeMillis() - lStartTime;
			addTimeUsed("Scan and sync changes phase", lElapsedTime);
			
			//Since we have finished modifying native, remove all deleted records (if we are not doing a partial sync)
			if(m_bCancel==false)
			{
				// Deletions only run in the full scan and never during a forced reread.
				if(m_lSyncMode==0 && m_bRereadDevice==false) //Only delete records if we are not doing a "Sync Modified Records Only"
				{
					//Only delete native records if there are existing records
					if(nTotal > 0)
					{
						syncDeleteAndroidRecords();
					}
					else
					{
						Log.d("ContactsSync16", "Ignoring deleted records, since native had 0 records at start of sync");
					}
				}
				
				// Saved only when not canceled, so a canceled pass never moves the mode-1 starting
				// point.
				App.DB.setPrefLong("lastContactId", m_lHighestContactID, false);
				
		  	}//if(m_bCancel==false)


	
		}
		catch(Exception ex)
		{
			// Ends a transaction left open by the loop and marks the run canceled, so the caller
			// sees false.
			Log.e("ContactsSync16", "syncToCLDB()", ex);
			if(App.DB.inTransaction())
				App.DB.endTransaction();
			bReturn = false;
			m_bCancel = true;
		}
	
	    if(androidCursor!=null)
	    	androidCursor.close();
	    if (clCursor != null)
	    	clCursor.close();

		// Success is defined as not canceled, whatever bMore held.
		if(m_bCancel==false)
			bReturn = true;
		
		Log.d("ContactsSync16", "Sync Summary: " + SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE + " added, " + SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE + " updated, " + SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE + " deleted");
		if(SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE>0 || SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE>0 || SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE>0)
			Log.d("ContactsSync16", "Failures: " + SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE + " adds failed, " + SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE + " updates failed, " + SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE + " deletes failed");
		Log.d("ContactsSync16", "Free Memory (END): " + rt.freeMemory());
		
		return bReturn;
	}

	/**
	 * Pushes app records to the device. It loads the incremental checkpoints and runs a pending
	 * purge first, then walks app records in _id order and writes those that are new or changed
	 * since the checkpoint, then any explicitly listed ids, then removes device records for app
	 * records flagged deleted. Checkpoints and the purge flag only move when the run was not
	 * canceled, and the method returns true unless the purge fails.
	 */
	@Override
	public boolean syncToAndroidDB() 
	{
		Runtime rt = Runtime.getRuntime();

		Hashtable<Long, Boolean> hashSyncedRecords = new Hashtable<Long, Boolean>();
	  	
	  	Log.d("ContactsSync16", "syncToAndroidDB()");
	  	
	  	loadSettings();
	  	initializeSync();
	  	
	  	m_lTotalWriteTime = 0;
		m_lTotalReadTime = 0;
		
		Log.d("ContactsSync16", "Free Memory (START): " + rt.freeMemory());
		
		App.DB.getPrefLong("lastSync_PcTime", 0);
		// Newest app modified time already handled; records modified after it count as changed,
		// and 0 means push everything.
		long lLastSyncPcTimePreProcess  = App.DB.getPrefLong("lastSync_PcTime_PreProcessed", 0);
		String strPurge      			= App.DB.getPrefStr("purge", null);
		App.DB.getPrefStr("excludedCategoriesA", null);
		long lLastSyncToAndroid         = App.DB.getPrefLong("lastSyncToAndroid", 0);
		boolean bPurge = false;
		
		// A purge flag containing A or a runs purgeContacts first; on success both checkpoints
		// drop to 0, so every syncable app record is written again.
		if(strPurge != null && (strPurge.contains("A") || strPurge.contains("a")) == true)
		{
			if(this.purgeContacts()==false)
				return false;

			SYNCRESULT_PURGED = true;
			bPurge          = true;
			lLastSyncPcTimePreProcess = 0;
			lLastSyncToAndroid = 0;
		}
		
		
		// getAndroidCount returns -1 when the query fails, so only a real count of 0 forces a full
		// push.
		long lTotalRecords = this.getAndroidCount();
		
		Log.d("ContactsSync16", "Records in native: " + lTotalRecords);

		
		//If the native contacts list is empty, resync all records
		if(lTotalRecords == 0)
		{
			Log.d("ContactsSync16", "No records detected in native, performing reread of DJO");
			lLastSyncPcTimePreProcess = 0;
			lLastSyncToAndroid = 0;
		}

		Cursor clCursor = null;
		rt.gc();
		// Rows come back in _id order. The columns used are 0 app id, 1 device id as text, 2
		// deleted flag, 3 modified time, 5 and 6 categories, 8 sync status and 9 version.
		clCursor = App.DB.getContactIds(lLastSyncPcTimePreProcess, lLastSyncToAndroid, "_id ASC", m_bSyncPrivate);
		Log.d("ContactsSync16", "Retrieving contacts since " + lLastSyncPcTimePreProcess + " (LastSyncToAndroid = " + lLastSyncToAndroid + ")");

		long lLatestModifiedTime = 0;
		
		//If there are records to sync
		if(clCursor!=null && clCursor.getCount() > 0)
		{
			int nRow = 0;
			int nTotal = clCursor.getCount();
			Log.d("ContactsSync16", "Found " + nTotal + " contacts");
			
			boolean bMore = clCursor.moveToFirst();
			while(bMore==true && m_bCancel==false)
			{
				this.checkPause(); //Allow pausing the sync process
				nRow ++;
				updateSyncCallback(1, nRow, nTotal);

				if(nRow%25==0)
					Log.d("ContactsSync16", "Free Memory: " + rt.freeMemory());
				
				String strAndroidId = clCursor.getString(1);
				long lAndroidId 	 = 0;
				
				// A blank or unparsable device id stays 0, which makes syncRecordToAndroidDB
				// insert a new device contact.
				if(strAndroidId != null && strAndroidId.equals("")==false)
				{
					try
					{
						lAndroidId = Long.parseLong(strAndroidId);
					}
					catch(NumberFormatException ex)
					{
						Log.e("ContactsSync16", "Invalid contact id for edit: " + strAndroidId, ex);
						lAndroidId = 0;
					}
				}
				long lClId           = clCursor.getLong(0);
				
				long lModifiedTime   = clCursor.getLong(3);
				long lDeleted 	     = clCursor.getLong(2);
				long lSyncStatus     = clCursor.getLong(8);
				long lClAndroidVersion = clCursor.getLong(9);
				
				// The newest modified time is taken over every scanned row, pushed or not, and
				// later becomes the new checkpoint.
				if(lModifiedTime > lLatestModifiedTime) 
					lLatestModifiedTime = lModifiedTime;
				
				// Column 6 is preferred; column 5 is used when column 6 is null or empty.
				String strCategory = clCursor.getString(6);
				if(strCategory==null || strCategory.length()==0)
				{
					strCategory = clCursor.getString(5);
				}
				
				
				// Pushed only if not deleted and at least one holds: modified after the
				// checkpoint, no device id yet, a zero checkpoint, or a version newer than the
				// last push while that is set. With checkpoint 5000, a record modified at 4000
				// that has device id 12 and version 0 is skipped, while the same record with
				// device id 0 is pushed as an add.
				if((lModifiedTime > lLastSyncPcTimePreProcess || lAndroidId==0 || lLastSyncPcTimePreProcess == 0 || (lClAndroidVersion > lLastSyncToAndroid && lLastSyncToAndroid > 0)) &&
					lDeleted==0) //Only push records that are new or changed since the last sync, and not deleted
				{
					// Records whose categories resolve to no account, or only to the "-" account,
					// are left off the device.
					if(isCategorySyncable(strCategory)==true)
					{
						if(syncRecordToAndroidDB(lClId, lAndroidId)==true)
						{
							// Add or update is counted from the device id the app held before the
							// call, even when that id turned out stale and a new contact was
							// inserted.
							if(lAndroidId==0)
								SYNCRESULT_CONTACTS_ADDED_TO_DEVICE ++;
							else
								SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE ++;
						}
						else
						{
							if(lAndroidId==0)
								SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE ++;
							else
								SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE ++;
						}
						// Recorded whether the write failed or not, so the explicit id list below
						// never pushes the same record twice in one run.
						hashSyncedRecords.put(lClId, true);
					}
					else
					{
						Log.d("ContactsSync16", "Record is in category not enabled for sync, ignoring");
					}
				}
				else
				{
					if(lDeleted!=0)
					{
						Log.d("ContactsSync16", "Record flagged as deleted, ignoring");
					}
					else
					{
						Log.d("ContactsSync16", "Record not modified, not sending");
					}
				}
				
				bMore = clCursor.moveToNext();
			}
		}
		else
		{
			Log.d("ContactsSync16", "Found 0 contacts");
		}
		
		// Ids passed to sync(long, ArrayList) skip the modified-time and category checks and are
		// pushed unconditionally unless already done above.
		if(this.m_arraySyncAutoIds!=null)
		{
			boolean bGoodId = false;
			
			int l = 0;
			int nTotal = this.m_arraySyncAutoIds.size();
			
			Log.d("ContactsSync16", "syncToAndroidDB() processing passed in id list: " + nTotal + " records");
			
			for(l = 0; l < nTotal; l++)
			{
				updateSyncCallback(1, l, nTotal);
				this.checkPause();
				long lClId = this.m_arraySyncAutoIds.get(l);
				bGoodId = true;
				
				//Skip records already synced above
				if(hashSyncedRecords.containsKey(lClId)==true)
					bGoodId = false;

				if(bGoodId == true)
				{
					// The device id is looked up fresh for each listed record rather than taken
					// from the cursor.
					long lAndroidId = App.DB.getContactAndroidId(lClId);
					if(syncRecordToAndroidDB(lClId, lAndroidId)==true)
					{
						if(lAndroidId==0)
							SYNCRESULT_CONTACTS_ADDED_TO_DEVICE ++;
						else
							SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE ++;
					}
					else
					{
						if(lAndroidId==0)
							SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE ++;
						else
							SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE ++;
					}
				}
			}
		}
		
		
		if(clCursor!=null)
			clCursor.close();
		clCursor = null;

		//Delete any records that have been deleted in DJO since last sync
		Cursor deletedCursor = null;
		boolean bMore = true;
		long lAndroidId;
		// Only on an incremental push (checkpoint above 0) are deleted app records removed from
		// the device; after a purge or with an empty device, the device rows are left alone, but
		// the flagged app rows are still removed below.
		if(m_bCancel==false)
		{
			deletedCursor = App.DB.getContactDeletedIds();
			if(deletedCursor!=null && deletedCursor.getCount() > 0)
			{
				//Skip removing native records when doing a complete read
				if(lLastSyncPcTimePreProcess > 0)
				{
					bMore = deletedCursor.moveToFirst();
					while(bMore==true && m_bCancel==false)
					{
						this.checkPause();
						// A blank or unparsable device id leaves lAndroidId at 0 before
						// deleteRecord is called.
						String strAndroidId = deletedCursor.getString(1);
						lAndroidId = 0;
						
						if(strAndroidId != null && strAndroidId.equals("")==false)
						{
							try
							{
								lAndroidId = Long.parseLong(strAndroidId);
							}
							catch(NumberFormatException ex)
							{
								Log.e("ContactsSync16", "Invalid contact id for edit: " + strAndroidId, ex);
							}
						}

						if(deleteRecord(lAndroidId)==true)
							SYNCRESULT_CONTACTS_DELETED_TO_DEVICE ++;
						else
							SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE ++;
						
						bMore = deletedCursor.moveToNext();
					}
				}
				
				// Afterwards every app row with clxdeleted=1 is removed, unless the run was
				// canceled meanwhile.
				String strArgs[] = new String[1];
				strArgs[0] = Integer.toString(1);
				if(m_bCancel==false)
					App.DB.delete(CL_Tables.ClxContacts.CONTENT_URI, "clxdeleted=?", strArgs);
			}
		}
		if(deletedCursor!=null) 
			deletedCursor.close();
		deletedCursor = null;
		
		if(m_bCancel==false)
		{
			// The new checkpoint is the larger of the old checkpoint and the newest modified time
			// seen: old 5000 with rows up to 6200 stores 6200.
			long lLastSyncPcTime = lLastSyncPcTimePreProcess;
			if(lLatestModifiedTime > lLastSyncPcTime)
			{
				lLastSyncPcTime = lLatestModifiedTime;
				App.DB.setPrefLong("lastSync_PcTime", lLastSyncPcTime);
				Log.d("ContactsSync16", "Latest mod time on record(s) is later than pref value, using record mod time instead");
			}
			
			// A zero checkpoint becomes 1, so the next run is incremental and allows device
			// deletes even if this run saw no rows.
			if(lLastSyncPcTime==0)
				lLastSyncPcTime = 1;
			
			Log.d("ContactsSync16", "Saving last PC sync date: " + lLastSyncPcTime);
			
			App.DB.setPrefLong("lastSync_PcTime_PreProcessed", lLastSyncPcTime, false);
			Log.d("ContactsSync16", "Setting Last PC Sync time: " + lLastSyncPcTime);
			if(strPurge!=null)
			{
				// Only the A and a letters are removed, so the contacts purge runs once and flags
				// for other data stay pending.
				String strNewPurge = strPurge.replace("A", "");
				strNewPurge = strNewPurge.replace("a", "");
				App.DB.setPrefStr("purge", strNewPurge, false);
				Log.d("ContactsSync16", "syncToAndroidDB() - Clearing purge flag for contacts: " + strNewPurge);
			}
			// After a purge, the highest device id is saved as the mode-1 starting point.
			if(bPurge==true)//Just purged, so store the current highest contact id
				App.DB.setPrefLong("lastContactId", m_lHighestContactID, false);
			// Marks this push; on the next run, app records whose version exceeds this time are
			// pushed again.
			App.DB.setPrefLong("lastSyncToAndroid", System.currentTimeMillis());
		}
		else
			Log.d("ContactsSync16", "syncToAndroidDB() - Sync canceled, not updating purge flags, keeping: " + strPurge);

		
		// Writes here go straight to the provider, so this call has nothing to flush.
		commitAndroidChanges();
		
		Log.d("ContactsSync16", "Sync Results: " + SYNCRESULT_CONTACTS_ADDED_TO_DEVICE + " added, " + SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE + " updated, " + SYNCRESULT_CONTACTS_DELETED_TO_DEVICE + " deleted");
		if(SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE>0 || SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE>0 || SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE>0)
			Log.d("ContactsSync16", "Failures: " + SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE + " adds failed, " + SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE + " updates failed, " + SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE + " deletes failed");
		Log.d("ContactsSync16", "Free Memory (END): " + rt.freeMemory());
		
		return true;
	}

	/**
	 * Writes one app record to the device provider. It checks that the given device id still
	 * exists, inserts a new person when it does not, then adds group memberships, rewrites name
	 * and notes, replaces phone, email, address and IM rows, updates or inserts the organization
	 * and writes the photo. Finally it stores the device id and a CRC or version back into the app
	 * record, and returns false when the app record is missing, the insert fails or any step
	 * throws.
	 */
	@Override
	public boolean syncRecordToAndroidDB(long lClxId, long lAndroidId)
	{
		Cursor 				cContact = null;
		Cursor 				cAndroidId = null;
		ArrayList<ContentValues>    ContentValues = new ArrayList<ContentValues>();
		boolean				bRet = true;
		ContentValues		values;
		boolean				bAdded = false;
			
		try
		{			
			// Setup the URIs.
			//
			initializeSync();

			long lStart = System.currentTimeMillis();
		
			// Open the contact.
			//
			cContact = App.DB.getContact(lClxId);
			long lElapsedRead = System.currentTimeMillis() - lStart;
			// Exactly one app row is required; zero or several rows end the call with false.
			if ((cContact == null) || (cContact.getCount() != 1))
			{
				if (cContact != null) cContact.close();
				return(false);
			}
			
			// Move to the first entry.
			//
			cContact.moveToFirst();
			
			// Setup the content values instance.
			//
			values = new ContentValues();
 
			String sWhere = null;
			String sArgs[] = null;
			long lWriteStart = System.currentTimeMillis();
			if (lAndroidId != 0)
			{
				// We have been given an Android ID, lets see if its valid.
				//
				sArgs = new String[1];
				sWhere = CONTACT_URI_SELECTION;
				sArgs[0] = Long.toString(lAndroidId);
				cAndroidId = mContent.query(CONTACT_URI, CONTACT_URI_FIND_PROJECTION, sWhere, sArgs, null);
				// An id that no longer exists on the device is treated as 0, so a fresh contact is
				// inserted in its place.
				if ((cAndroidId == null) || (cAndroidId.getCount() <= 0)) lAndroidId = 0;
				if (cAndroidId != null) cAndroidId.close();
				cAndroidId = null;
			}

			Uri newUri = null;
			// Either way if its not a valid ID, or we have never been given one in the first place.
			// We need to insert a record to match the basic record we got while syncing.
			//
			if (lAndroidId == 0)
			{
				// Add the basic contact name field to the contact record (inserting the contact).
				//
				values.clear();
				
				// Column 102 is the file-as name and column 50 the salutation; a name "Dr. Smith,
				// John" with salutation "Dr." is written as "Smith, John".
				String sName = stripSalutation(cContact.getString(102), cContact.getString(50));
				values.put(FIELDS_NAME[0], sName);

				newUri = mContent.insert(CONTACT_URI, values);
				
				// A null URI means the insert failed, and nothing else is written for this record.
				if ((newUri == null) && (lAndroidId == 0))
				{
					// newUri == null means the insert failed.
					//
					Log.d("ContactsSync16", "WARNING!! Failed to create base record for new contact");
					if (cContact != null) cContact.close();
	            	return(false);
				}
				else if (newUri != null)
				{
					// Get the ID segment of the URI.
					//
					String sId = newUri.getLastPathSegment();
					if (sId != null) 
					{
						lAndroidId = Integer.parseInt(sId);
					}
				}
				
				// A newly inserted contact has no child rows yet, so bAdded skips the row
				// deletions below.
				bAdded = true;
			}

			// Add the record to MyContacts.
			//
			if (m_bSkipMyContacts == false)
			{
				try
				{
					// One failure switches m_bSkipMyContacts on, so later records skip this call
					// until initializeSync clears it.
					Contacts.People.addToMyContactsGroup(mContent, lAndroidId);
				}
				catch (Exception e)
				{
					Log.d("ContactsSync16", "Failed to add to MyContacts group, skipping from now on");
					m_bSkipMyContacts = true;
				}
			}

			// Add the groups.
			if (isGroupSupported() == true)
			{
				// Column 127 holds the group list and column 1 is the fallback; several groups are
				// separated by semicolons, as in "Family; Work".
				String sDefaultGroup = cContact.getString(127);
				if ( (sDefaultGroup== null) || (sDefaultGroup.length() == 0) )
					sDefaultGroup = cContact.getString(1);

				// User can specify multiple groups separated by semicolons.
				String m_sGroups[] = Utility.splitString(sDefaultGroup, ";");
				for (int nGroup = 0, nNumGroups = (m_sGroups != null ? m_sGroups.length : 0); nGroup < nNumGroups; nGroup++)
				{
					String sGroup = m_sGroups[nGroup];
					if (sGroup != null) sGroup = sGroup.trim();
					
					// Make sure this is a group we should sync
					if ( (sGroup != null) && (sGroup.equals("") == false) )
					{
						long lDefaultGroup = 0;
						// A known group id comes from the name map; an unknown name is created
						// through addGroup only when isGroupSyncable allows it, and addGroup
						// extends the maps so the next record reuses the new id.
						Long lGroupTmp = m_hashGroupNameToId.get(sGroup);
						if (lGroupTmp != null) lDefaultGroup = lGroupTmp;
						else if (isGroupSyncable(sGroup) == true)
						{
							lDefaultGroup = addGroup(sGroup);
						}
						
						// 0 means the group is neither known nor creatable, so no membership row
						// is written.
						if (lDefaultGroup > 0)
						{
							// Assign the contact to the group.
							//
							values.clear();
							values.put(FIELDS_GROUPMEMBERSHIP[0], lAndroidId);
							values.put(FIELDS_GROUPMEMBERSHIP[1], lDefaultGroup);
							if (App.useContact20()) values.put(FIELD_MIMETYPE, MIMETYPE_GROUPMEMBERSHIP2);
							mContent.insert(CONTACT_UPDATE_GROUPMEMBERSHIP_URI, values);
						}
					}
				}
			}

			// Column 79 holds the notes text.
			String sNotes = cContact.getString(79);
			
			// Clear any previous values.
			//
			values.clear();
			
			// Add the basic contact name field to the contact record.
			//
			String sFileAs = cContact.getString(102);
			String sName = stripSalutation(cContact.getString(102), cContact.getString(50));
			values.put(FIELDS_NAME[0], sName);

			// Blank notes are only written to an existing contact.
			//
			if ( ((sNotes != null) && (sNotes.equals("") == false)) || (newUri == null) ) values.put(FIELDS_NOTES[0], sNotes);
			
			// Now make the call.
			//
			int rowsUpdated = mContent.update( 
					Uri.withAppendedPath( CONTACT_UPDATE_NAME_URI, Long.toString(lAndroidId) ), 
							values, null, null);
			// The number of rows updated is only logged; a 0 does not stop the remaining steps.
			if (rowsUpdated <= 0) Log.d("ContactsSync16", "WARNING!! Failed to set name section of contact");
			
			////////////////////////////////////////////////////
			// Add the phone numbers.
			//
			ContentValues.clear();

			// Clear the existing phone rows.
			//
			if (bAdded == false) deleteDataRows(lAndroidId, CONTACT_UPDATE_PHONE_URI, null);
			
			// Ten phone slots are read through the CL_Tables column helpers. Each ContentValues
			// added to the bulk list is kept by reference, so a new instance is made after every
			// add instead of reusing values.
			for (int i = 1; i <= 10; i++)
			{
				int nItem 			= CL_Tables.ClxContacts.getPhoneLabelCol(i);
				int nValue 			= CL_Tables.ClxContacts.getPhoneValueCol(i);
				int nType			= cContact.getInt(nItem);
				String sTrim = cContact.getString(nValue);
				if (sTrim != null) sTrim = sTrim.trim();
				if ((sTrim != null) && (sTrim.equals("") == false))
				{
					// A number is left out only when its type is 14, push-to-talk is available and
					// it starts with "0*0*"; syncRecordToCLDB reads such numbers back from the
					// iden_number column with type 14.
					values.clear();

					// Skip push-to-talk numbers stored in the "0*0*" form.
					//						
					if ((nType != 14) || (ContactsSync.hasPushToTalk() == false) || (sTrim.startsWith("0*0*") == false) )
					{
						values.put(FIELD_CONTACTID, lAndroidId);
						
						if (App.useContact20()) values.put(FIELD_MIMETYPE, MIMETYPE_PHONE2);
						
						// Types above 7 are written as 7, so a type 14 number that is not skipped
						// arrives on the device as type 7 and reads back later with that type.
						values.put(FIELDS_PHONE[0], sTrim);
						
						// Limit the type value to 7.
						//
						if (nType > 7) nType = 7;
						
						// Put the value.
						//
						values.put(FIELDS_PHONE[1], nType);
						
						// Add to our bulk container.
						//
						ContentValues.add(values);
						
						// Get a new values instance.
						//
						values = new ContentValues();
					}
				}
			}
			
			// Bulk insert all the phone data.
			//
			if (ContentValues.size() > 0) 
			{
				// All phone rows are sent in one bulkInsert call rather than one insert per
				// number.
				ContentValues m_cContentValues[] = new ContentValues[ContentValues.size()];
				m_cContentValues = ContentValues.toArray(m_cContentValues);
				mContent.bulkInsert(CONTACT_UPDATE_PHONE_URI, m_cContentValues);
			}
			// The list is cleared before the email section so phone rows are not sent again.
			ContentValues.clear();
			
			///////////////////////////
			// Add the email.
			//
			if (bAdded == false) deleteDataRows(lAndroidId, CONTACT_UPDATE_EMAIL_URI, Integer.toString(KIND_EMAIL));
			
			// Three email slots; the label column of each slot supplies the type value.
			for (int i = 1; i <= 3; i++)
			{
				int nItem 			= CL_Tables.ClxContacts.getEmailLabelCol(i);
				int nValue 			= CL_Tables.ClxContacts.getEmailValueCol(i);
				
				String sTrim = cContact.getString(nValue);
				if (sTrim != null) sTrim = sTrim.trim();
				if ((sTrim != null) && (sTrim.equals("") == false))
				{
					values.clear();
					values.put(FIELD_CONTACTID, lAndroidId);
					
					// Under the newer API rows are tagged by mime type; otherwise they get kind 1,
					// which is what the email selection filters on.
					if (App.useContact20()) values.put(FIELD_MIMETYPE, MIMETYPE_EMAIL2);
					else values.put(FIELD_KIND, KIND_EMAIL);
					
					values.put(FIELDS_EMAIL[0], sTrim);
					values.put(FIELDS_EMAIL[1], cContact.getInt(nItem));
					
					// Add to our bulk container.
					//
					ContentValues.add(values);
					
					// Get a new values instance.
					//
					values = new ContentValues();
				}
			}
			
			// Bulk insert all the email data.
			//
			if (ContentValues.size() > 0) 
			{
				ContentValues m_cContentValues[] = new ContentValues[ContentValues.size()];
				m_cContentValues = ContentValues.toArray(m_cContentValues);
				mContent.bulkInsert(CONTACT_UPDATE_EMAIL_URI, m_cContentValues);
			}
			ContentValues.clear();
			
			////////////////////////////////////////////////////////
			// Add the address.
			//
			if (bAdded == false) deleteDataRows(lAndroidId, CONTACT_UPDATE_ADDRESS_URI, Integer.toString(KIND_POSTAL));
			
			// A slot is sent only when its street column is not blank, but the value written is
			// the trimmed free-form address column of that slot.
			for (int i = 1; i <= 3; i++)
			{			
				String sTrim = null;
				String sAddress = cContact.getString(CL_Tables.ClxContacts.getAddressStreetAddressCol(i));
				if (sAddress != null) sTrim = sAddress.trim();
				if ((sTrim == null) || (sTrim.equals("") == true)) continue;
				
				values.clear();
				values.put(FIELD_CONTACTID, lAndroidId);
				
				values.put(FIELD_KIND, KIND_POSTAL);
				values.put(FIELDS_ADDRESS[0], 
						trim(cContact.getString(CL_Tables.ClxContacts.getAddressFreeformAddressCol(i))));
				
				values.put(FIELDS_ADDRESS[1], cContact.getInt(CL_Tables.ClxContacts.getAddressLabelCol(i)));
				
				ContentValues.add(values);
				
				// Get a new values instance.
				//
				values = new ContentValues();
			}
			
			// Bulk insert all the address data.
			//
			if (ContentValues.size() > 0) 
			{
				ContentValues m_cContentValues[] = new ContentValues[ContentValues.size()];
				m_cContentValues = ContentValues.toArray(m_cContentValues);
				// The address rows go to CONTACT_UPDATE_EMAIL_URI, which holds the same
				// contact_methods URI as the address URI; their kind value of 2 marks them as
				// postal.
				mContent.bulkInsert(CONTACT_UPDATE_EMAIL_URI, m_cContentValues);
			}
			
			/////////////////////////////////////////////////
			// Add the organization.
			//
			// Find the first organization row, it is updated in place.
			//
			String sSelection = null;
			// Only the first organization row of the person is updated in place, so at most one
			// organization row is maintained by this method.
			long   lOrgId = findFirstDataRow(lAndroidId, CONTACT_ORGANIZATION_URI, sSelection);
			
			// Column 78 is the job title and column 77 the company; either one being non-blank is
			// enough to write the row.
			String sTitle = cContact.getString(78);
			String sCompany = cContact.getString(77);
			if (   ((sTitle != null) && (sTitle.equals("") == false)) || 
				   ((sCompany != null) && (sCompany.equals("") == false)) )
			{						
				values.clear();
				values.put(FIELD_CONTACTID, lAndroidId);
				
				values.put(FIELDS_ORGANIZATION[0], sCompany);
				values.put(FIELDS_ORGANIZATION[2], sTitle);
				// Work organization type.
				values.put(FIELDS_ORGANIZATION[1], TYPE_WORK_ORGANIZATION);
				
				// An existing row is updated by its _id; otherwise a new row is inserted.
				if (lOrgId != 0)
				{
					Uri cRet;
					String sOrgArgs[] = new String[1];
					sOrgArgs[0] = Long.toString(lOrgId);
					sSelection = FIELD_ROWID + "=?";
					cRet = Uri.withAppendedPath( CONTACT_UPDATE_ORGANIZATION_URI, Long.toString(lOrgId) );
					mContent.update(cRet, values, sSelection, sOrgArgs);
				}
				else mContent.insert(CONTACT_UPDATE_ORGANIZATION_URI, values);
			}
			else
			{
				// Blank the field by deleting any existing rows.
				//
				deleteDataRows(lAndroidId, CONTACT_ORGANIZATION_URI, null);
			}
						
			/////////////////////////////////////////////////
			// Add the IM.
			//
			// Clear any pending bulk operations.
			ContentValues.clear();
			
			// Clear the existing IM rows.
			//
			if (bAdded == false) deleteDataRows(lAndroidId, CONTACT_UPDATE_IM_URI, Integer.toString(KIND_IM));
			
			// Add each IM field
			values.clear();
			// Three IM slots. The protocol is stored in aux data as "pre:<n>", with negatives
			// turned into 0, so protocol 5 becomes "pre:5" and syncRecordToCLDB parses the 5 back
			// out.
			for (int i = 1; i <= 3; i++)
			{
				String sTrim = cContact.getString(CL_Tables.ClxContacts.getIMValueCol(i));
				if (sTrim != null) sTrim = sTrim.trim();
				if ((sTrim == null) || (sTrim.equals("") == true)) continue;
				
				// Get the type column.
				int nIndex = CL_Tables.ClxContacts.getIMLabelCol(i);

				// Get the protocol.
				int nProtocol = cContact.getInt(CL_Tables.ClxContacts.getIMServiceProtocolCol(i));
				
				values.clear();
				values.put(FIELD_CONTACTID, lAndroidId);
				
				values.put(FIELD_KIND, KIND_IM);
				values.put(FIELDS_IM[0], cContact.getString(CL_Tables.ClxContacts.getIMValueCol(i)));
				values.put(FIELDS_IM[1], cContact.getInt(nIndex));
				if (nProtocol < 0) nProtocol = 0;
				values.put(FIELDS_IM[2], "pre:" + nProtocol);
				
				ContentValues.add(values);
				
				// Get a new values instance.
				//
				values = new ContentValues();
			}
			
			// Bulk insert all the IM data.
			if (ContentValues.size() > 0) 
			{
				ContentValues m_cContentValues[] = new ContentValues[ContentValues.size()];
				m_cContentValues = ContentValues.toArray(m_cContentValues);
				mContent.bulkInsert(CONTACT_UPDATE_IM_URI, m_cContentValues);
			}
			
			////////////////////////////////////////////////
			// Add the pic if it exists.
			//
			// Clear any pending bulk operations.
			ContentValues.clear();

			// Column 103 holds a picture path relative to m_sDataFolder.
			putContactPhoto(lAndroidId, cContact.getString(103));
			
			// Ok at this point we have an Android ID.  We can write this new value into the contacts table.
			// With the version 2 API the contact version is stored instead of the CRC.
			//
			long lCRC = 0;
			// The older API stores a CRC computed from the app record; the newer one stores the
			// device row's version instead.
			if (App.useContact20() == false) 
			{
				lCRC = App.DB.calculateContactCRC(lClxId);
			}
			else
			{
				if (sArgs == null) sArgs = new String[1];
				sArgs[0] = Long.toString(lAndroidId);
				
				cAndroidId = mContent.query(CONTACT_URI, CONTACT_URI_VERSION_PROJECT, CONTACT_URI_SELECTION, sArgs, null);
				if (cAndroidId != null)
				{
					if (cAndroidId.moveToFirst()) lCRC = cAndroidId.getInt(1);
					cAndroidId.close(); 
					cAndroidId = null;
				}
			}

			// syncToCLDB later passes this stored value back as the version that syncRecordToCLDB
			// compares against.
			App.DB.updateContactId(lClxId, lAndroidId, lCRC);
			// Recorded so that syncToCLDB does not read this record straight back.
			m_hashSyncedRecords.put(lAndroidId, true);
			if (lAndroidId > m_lHighestContactID) m_lHighestContactID = lAndroidId;

			long lElapsedProcess = System.currentTimeMillis() - lWriteStart;
			
			// Add to our total elapsed time...
			//
			m_lTotalWriteTime += lElapsedProcess;
			m_lTotalReadTime += lElapsedRead;
			
			if (bAdded == true)
				Log.d("ContactsSync16", "syncRecordToAndroidDB() added " + sFileAs + " (RT: " + lElapsedRead + ", WT: " + lElapsedProcess + ")");
			else 
				Log.d("ContactsSync16", "syncRecordToAndroidDB() updated " + sFileAs + " (RT: " + lElapsedRead + ", WT: " + lElapsedProcess + ")");
			
			Log.d("ContactsSync16", "");
		}
		catch (Exception e){Log.e("ContactsSync16", "syncRecordToAndroidDB(" + lClxId + ")", e); bRet = false;}
				
		if (cContact != null) cContact.close();
		cContact = null;
		if (cAndroidId != null) cAndroidId.close();
		
		return(bRet);
	}

	private void logUris()
	{
		// The provider tables are only dumped while logging is enabled, since each logUri call
		// queries the provider.
		if ( Log.isEnabled() )
		{
			logUri(CONTACT_URI);
			logUri(CONTACT_NAME_URI);
			logUri(CONTACT_ORGANIZATION_URI);
			logUri(CONTACT_PHONE_URI);
			logUri(CONTACT_EMAIL_URI);
			logUri(CONTACT_GROUP_URI);
			logUri(Contacts.Extensions.CONTENT_URI);
			if ( CONTACT_GROUPMEMBERSHIP_URI != null ) logUri(CONTACT_GROUPMEMBERSHIP_URI);
		}
	}

	public boolean sync()
	{	
		// Mode 0 syncs in both directions, with no background or conduit handling.
		return sync(0L, false, false);
	}//sync()

	public boolean sync(long lSyncMode) {
		return sync(lSyncMode, false, false);
	}

	public boolean sync(long lSyncMode, ArrayList<Long> arraySyncAutoIds) {
		// The list remains in m_arraySyncAutoIds after this call, so later runs in the same
		// instance push the same ids.
		m_arraySyncAutoIds = arraySyncAutoIds;
		return sync(lSyncMode, false, false);
	}

	public boolean sync(long lSyncMode, boolean bBackground, boolean bApplyConduitSettings) {
		return sync(lSyncMode, bBackground, bApplyConduitSettings, false);
	}

	/**
	 * Runs one complete contacts sync. It resets the counters and refuses to run when no category
	 * is syncable, then, depending on lSyncMode (0 both, 1 app to device only, -1 device to app
	 * only), calls syncToCLDB and then syncToAndroidDB. syncToCLDB is skipped while a contacts
	 * purge is pending. The result is stored in SYNCRESULT_RESULT, and m_bSyncing is true during
	 * the run so that pauseSync takes effect.
	 */
	public boolean sync(long lSyncMode, boolean bBackground, boolean bApplyConduitSettings, boolean bIsReadAndroidData)
	{	
		boolean bResult=false;
		m_bSyncing = true;
		m_bIsReadAndroidData = bIsReadAndroidData;

		long lSyncStart=0;
		
		try
		{
			Log.d("ContactsSync16", "SYNC START");
			lSyncStart = System.currentTimeMillis();
			
			// Show the sync mode
			     if ( lSyncMode==1L )  Log.d("ContactsSync16", "Sync Direction: SYNC_DIRECTION_PC_TO_HH");
			else if ( lSyncMode==0L )  Log.d("ContactsSync16", "Sync Direction: SYNC_DIRECTION_BOTH");
			else if ( lSyncMode==-1L ) Log.d("ContactsSync16", "Sync Direction: SYNC_DIRECTION_HH_TO_PC");
			
			if ( App.isMotoBlur(mContext) ) Log.d("ContactsSync16", "Device uses MotoBlur");
			
			loadSettings();				// Grab settings
			// Forcing the initialization rebuilds the maps, clears the cancel flag and clears the
			// synced-record set, even if an earlier call already initialized them.
			initializeSync(true);		// Initialize variables
	
			SYNCRESULT_RESULT = false;
			SYNCRESULT_PURGED = false;
			SYNCRESULT_CONTACTS_ADDED_TO_DEVICE = 0;
			SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE = 0;
			SYNCRESULT_CONTACTS_DELETED_TO_DEVICE = 0;
			SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE = 0;
			SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE = 0;
			SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE = 0;
			SYNCRESULT_CONTACTS_READ_FROM_DEVICE = 0;
			SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE = 0;
			SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE = 0;
			SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE = 0;
			SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE = 0;
			SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE = 0;
			SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE = 0;
			SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE = 0;
			SYNCRESULT_NO_CATEGORIES_SYNCABLE = false;
	
			if ( IsAnyCategorySyncable() == false )
			{
				SYNCRESULT_NO_CATEGORIES_SYNCABLE = true;
				Log.d("ContactsSync16", "sync() - IsAnyCategorySyncable() returned false, no categories enabled for sync");
				// Returns before any data moves, with SYNCRESULT_NO_CATEGORIES_SYNCABLE set for
				// the caller to read.
				return false;
			}
			String sPurge = App.DB.getPrefStr("purge", null);
			boolean bPurge = sPurge != null && (sPurge.contains("A")==true || sPurge.contains("a")==true);
				
			boolean bAllowSyncToHH     = false;
			// The conduits preference defaults to "ADTM". Contacts may sync when it contains A or
			// a or is empty, and the preference is ignored entirely when bApplyConduitSettings is
			// false; when contacts may not sync, nothing runs and the result is true.
			String  sConduits     = App.DB.getPrefStr("conduits", "ADTM");
						
			if ( sConduits != null && (sConduits.contains("A")==true || sConduits.contains("a")==true) ) bAllowSyncToHH=true;
			if ( sConduits == null || sConduits.equals("") ) bAllowSyncToHH = true;
			if ( bApplyConduitSettings == false ) bAllowSyncToHH = true;
			
			Log.d("ContactsSync16", "-- Sync Settings --");
			Log.d("ContactsSync16", "  Purging: " + bPurge);
			Log.d("ContactsSync16", "  Syncing Groups: " + isGroupSupported());
			
			if ( bAllowSyncToHH == true )
			{
				bResult = true;
				// For mode -1 only syncToCLDB runs; for mode 1 only syncToAndroidDB; for mode 0
				// both, and a false from syncToCLDB prevents the push.
				if ( bPurge==false && m_bCancel==false && (lSyncMode==0L || lSyncMode==-1L) )
					bResult=syncToCLDB();
					
				if (bResult==true)
				{
					if ( m_bCancel==false && (lSyncMode==0L || lSyncMode==1L) )
						bResult=syncToAndroidDB();
					else if ( m_bCancel==false && lSyncMode==-1L )
						bResult=true;
					else if ( m_bCancel==true )
						Log.d("ContactsSync16", "Skipping syncToAndroidDB() since canceling");
				}
				
				// Writing 1 marks a completed run; syncToCLDB forces a full reread only when it
				// finds 0 here.
				if (bResult==true) App.DB.setPrefLong("lastTrackCheck_PreTime_Contacts", (long) 1, false);
				
				// A cancel during either phase turns the result into false.
				if ( m_bCancel==true ) 
					bResult=false;
			}
			else
				bResult=true;
	
			// Update the device OS version
			int iOsVersion=App.GetSdkVersion();
			// The SDK version of the device is saved after every run, whether it succeeded or not.
			App.DB.setPrefLong("deviceOsVersion", iOsVersion, false);		
							
			logTimeUsed();
		}
		catch(Exception e){Log.e("ContactsSync16", "ContactsSync16.sync()",e);}
		
		// The elapsed time is split into minutes and seconds: 125 seconds is logged as 2 minutes,
		// 5 seconds.
		long lSecondsUsed = (System.currentTimeMillis()-lSyncStart)/1000;
		long lMinutes     = lSecondsUsed/60;
		long lSeconds     = lSecondsUsed%60;
		Log.d("ContactsSync16", "Sync Time: " + lMinutes + " minutes, " + lSeconds + " seconds");
				
		SYNCRESULT_RESULT = bResult;
		Log.d("ContactsSync16", "SYNC END ("+bResult+")");
		
		m_bSyncing = false;
		return bResult;
	}//sync()

	/**
	 * Deletes the person at CONTACT_URI/<id>; it returns true whenever the call does not throw,
	 * whatever row count the provider reports.
	 */
	public boolean deleteRecord(long id) {
		boolean bResult = false;
		
		try {
			Uri uri = Uri.withAppendedPath(CONTACT_URI, Long.toString(id));
			mContent.delete(uri, null, null);
			bResult = true;
		}
		catch (Exception e) {Log.e("ContactsSync16","deleteRecord("+id+")",e);}
				
		return bResult;
	}

	/**
	 * Finds the ids of the person's rows at uri (also filtered on the kind column when
	 * sDataMimeType is given, for example "2" for postal), then deletes them one by one by
	 * appending each id to uri, and returns the total of the counts the provider reports.
	 */
	private int deleteDataRows(long iContactId, Uri uri, String sDataMimeType) {
		Cursor mCur=null;		
		int iResult=0;

		String sDataWhereClause  = FIELD_CONTACTID+"=?";
		String iWhereClauseValues[] = null;

		if ( sDataMimeType != null ) {
			sDataWhereClause += " AND " + FIELD_KIND+"=?";
			iWhereClauseValues = new String[]{Long.toString(iContactId), sDataMimeType};
		}
		else
			iWhereClauseValues = new String[]{Long.toString(iContactId)};
		
		ArrayList <Long> arrayId = new ArrayList <Long>();
		mCur=mContent.query(uri, new String[] {FIELD_ROWID}, sDataWhereClause, iWhereClauseValues, null);
		if ( mCur != null ) {
			boolean bEOF=mCur.moveToFirst();
			while(bEOF==true){
				arrayId.add(mCur.getLong(0));
				
				bEOF=mCur.moveToNext();
			}
			mCur.close();
			mCur=null;
		}
		
		int iLen = arrayId.size();
		for ( int iIndex = 0; iIndex < iLen; iIndex++ ) {
			iResult+=mContent.delete(Uri.withAppendedPath(uri, Long.toString(arrayId.get(iIndex))), null, null);
		}
		
		return iResult;
	}

	/**
	 * Returns the row id of the first row at uri that belongs to the person, or 0 when there is
	 * none; a non-empty sDataMimeType adds a test on the mime type column.
	 */
	private long findFirstDataRow(long iContactId, Uri uri, String sDataMimeType) {
		Cursor mCur=null;		
		long  lResult=0;

		String sDataWhereClause  = FIELD_CONTACTID+"=?";
		String iWhereClauseValues[] = null;

		if ( sDataMimeType != null && sDataMimeType.equals("")==false ) {
			sDataWhereClause += "AND " + FIELD_MIMETYPE+"=?";
			iWhereClauseValues = new String[]{Long.toString(iContactId), sDataMimeType};
		}
		else
			iWhereClauseValues = new String[]{Long.toString(iContactId)};
					
		mCur=mContent.query(uri, new String[] {FIELD_ROWID}, sDataWhereClause, iWhereClauseValues, null);
		if ( mCur != null && mCur.getCount() > 0 ) {
			mCur.moveToFirst();
			lResult = mCur.getLong(0);
		}
		if ( mCur != null) mCur.close();
		mCur=null;
		
		return lResult;
	}

	/**
	 * The three values are forwarded unchanged with conduit 65; callers pass a phase number (1
	 * push, 2 read, 3 delete scan, 4 purge), a row counter and a total.
	 */
	private void updateSyncCallback(int iCurrentOperations, int iTotalOperations, int iErrors) {
		if ( mSyncCallback != null ) {
			mSyncCallback.setConduit(65);
			mSyncCallback.updateStatus(iCurrentOperations, iTotalOperations, iErrors);
		}
	}

	protected boolean syncRecordToCLDB(long iRowId, long lFromMode) {
		// The second argument becomes the version override and the third one 0.
		return syncRecordToCLDB(iRowId, lFromMode, 0);
	}

	/**
	 * Reads one device person into ContentValues (up to three distinct emails, ten distinct
	 * phones, the split name, three IMs, three addresses, the first organization, notes, group
	 * names as categories for new records only, and a push-to-talk number) and updates or inserts
	 * the app record. It then recomputes the record's CRC; when that differs from
	 * lDeviceRecordModifiedOverride or a reread is forced, it stamps modifiedHH and version, saves
	 * the photo and counts the add or update. It returns true whenever no exception escapes, even
	 * if the write failed; failures show only in the counters.
	 */
	protected boolean syncRecordToCLDB(long lDeviceID, long lDeviceRecordModifiedOverride, long lCLDBRecordModifiedOverride)
	{
		// The stage number is included in the error log, which shows how far the record got before
		// an exception.
		int          iStage       = 1;
		long         lCLDBRecord  = 0;
		boolean      bSuccess     = false; 
		boolean      bAdded       = false;
		boolean      bWrite       = false;
		ContentValues cv          = new ContentValues();
		HashMap<String,Boolean> hTemp = new HashMap<String,Boolean>();
		ArrayList<Long>       arrTimes = new ArrayList<Long>();
		
		String strContactName = null;
		try {
			long lStartTime = System.currentTimeMillis();

			initializeSync();
			iStage = 2;

			// Find existing record in database 
			lCLDBRecord = App.DB.getContactAutoid(lDeviceID);
			iStage = 3;

			arrTimes.add(System.currentTimeMillis() - lStartTime);

			arrTimes.add(System.currentTimeMillis() - lStartTime);
			
			// Store the email addresses
			iStage = 4;
			hTemp.clear();
			Cursor cursorEmail = mContent.query(
					CONTACT_EMAIL_URI, 
					FIELDS_EMAIL, 
					CONTACT_EMAIL_URI_SELECTION, 
					new String[] {Long.toString(lDeviceID)}, 
						null);
			int i = 1;
			if (cursorEmail != null)
			{
				// Duplicate addresses are dropped by exact text through hTemp, so emails a, a, b
				// fill slot 1 with a and slot 2 with b.
				for(boolean more = cursorEmail.moveToFirst(); more; ) {
					String strEmail = cursorEmail.getString(0);
					
					// Skip duplicates
					if (hTemp.get(strEmail) == null) {
						hTemp.put(strEmail, true);
						
						cv.put(CL_Tables.ClxContacts.getEmailValue(i), strEmail);
						cv.put(CL_Tables.ClxContacts.getEmailLabel(i), cursorEmail.getInt(1));
						i++;
					}
					
					more = cursorEmail.moveToNext();
					// Stops once slot 3 is filled, even if the device has more rows.
					if (i > 3) more = false;
				}

				cursorEmail.close();
			}
			
			// Store the phone numbers
			iStage = 5;
			arrTimes.add(System.currentTimeMillis() - lStartTime);
			hTemp.clear();
			Cursor cursorPhone = mContent.query(
					CONTACT_PHONE_URI, 
					FIELDS_PHONE, 
					CONTACT_PHONE_URI_SELECTION, 
					new String[] {Long.toString(lDeviceID)}, 
						null);
			int iPhone = 1;
			if (cursorPhone != null)
			{
				for(boolean more = cursorPhone.moveToFirst(); more; ) {
					// Skip duplicates
					String strPhone = cursorPhone.getString(0);
					int    iLabel   = cursorPhone.getInt(1);
					
					if (hTemp.get(strPhone) == null) {
						hTemp.put(strPhone, true);
						
						cv.put(CL_Tables.ClxContacts.getPhoneValue(iPhone), cursorPhone.getString(0));
						cv.put(CL_Tables.ClxContacts.getPhoneLabel(iPhone), cursorPhone.getInt(1));
						iPhone++;
					}
					
					more = cursorPhone.moveToNext();
					// Stops after ten numbers. iPhone ends as the next free slot, which the
					// push-to-talk step below writes into.
					if (iPhone > 10) more = false;
				}

				cursorPhone.close();
			}
			
			// Store the Name
			arrTimes.add(System.currentTimeMillis() - lStartTime);
			iStage = 6;
			hTemp.clear();
			Cursor cursor = mContent.query(
					CONTACT_NAME_URI, 
					FIELDS_NAME, 
					CONTACT_NAME_URI_SELECTION,
					new String[] {Long.toString(lDeviceID)},
					null);
			if (cursor != null)
			{
				if (cursor.moveToFirst() == true)
				{
					String strFullName = cursor.getString(0);
			        // splitFullName gives five parts (prefix, first, middle, last, suffix), which
			        // are stored only when it returns an array.
			        String[] strarrNames = CL_Tables.ClxContacts.splitFullName(strFullName);
			        strContactName = cursor.getString(0);
					cv.put("fullName", cursor.getString(0));
					cv.put("displayText", cursor.getString(1));
					if (strarrNames != null)
					{
				        cv.put("prefix",     strarrNames[0]);
				        cv.put("firstName",  strarrNames[1]);
				        cv.put("middleName", strarrNames[2]);
				        cv.put("lastName",   strarrNames[3]);
				        cv.put("suffix",     strarrNames[4]);
					}
				}

				cursor.close();
			}
			
			// Store the IM records
			arrTimes.add(System.currentTimeMillis() - lStartTime);
			iStage = 7;
			hTemp.clear();
			Cursor cursorIM = mContent.query(
					CONTACT_IM_URI, 
					FIELDS_IM, 
					CONTACT_IM_URI_SELECTION,
					new String[] {Long.toString(lDeviceID)},
					null);
			if (cursorIM != null)
			{
				i          = 1;
				for(boolean more = cursorIM.moveToFirst(); more; ) {
					int    imType  = cursorIM.getInt(1);
					String imValue = cursorIM.getString(0);
					// The label comes from the same column as imType.
					int    imLabel = cursorIM.getInt(1);
					
					if (hTemp.get(imValue) == null) {
						hTemp.put(imValue, true);
						
						cv.put(CL_Tables.ClxContacts.getIMValue(i), imValue);
						cv.put(CL_Tables.ClxContacts.getIMLabel(i), imLabel);
						
						// Convert the protocol string back to a predefined value
						String strProtocol = cursorIM.getString(2);
						int    iProtocol   = 0;
						// "pre:5" yields protocol 5; any other text, or a number that does not
						// parse, yields 0.
						if (strProtocol != null && strProtocol.startsWith("pre:"))
						{
							strProtocol = strProtocol.substring(4);
							try {
								// Parse the protocol
								iProtocol         = Integer.parseInt(strProtocol);
							} catch (NumberFormatException e) {
							}
						}
						cv.put(CL_Tables.ClxContacts.getIMServiceProtocol(i), iProtocol);
						i++;
					}
					
					more = cursorIM.moveToNext();
					if (i > 3) more = false;
				}

				cursorIM.close();
			}
			
			// Store the addresses
			arrTimes.add(System.currentTimeMillis() - lStartTime);
			iStage = 8;
			hTemp.clear();
			Cursor cursorAddress = mContent.query(
					CONTACT_ADDRESS_URI, 
					FIELDS_ADDRESS, 
					CONTACT_ADDRESS_URI_SELECTION, 
					new String[] {Long.toString(lDeviceID)}, 
						null);

			if (cursorAddress != null)
			{
				i          = 1;
				for(boolean more = cursorAddress.moveToFirst(); more; ) {
					String strAddress = cursorAddress.getString(0);
					int    iLabel     = cursorAddress.getInt(1);
					
					if (hTemp.get(strAddress) == null) {
						hTemp.put(strAddress, true);
						
						cv.put(CL_Tables.ClxContacts.getAddressFreeFormAddress(i), strAddress);
						cv.put(CL_Tables.ClxContacts.getAddressLabel(i),           iLabel);
						i++;
					}
					
					more = cursorAddress.moveToNext();
					if (i > 3) more = false;
				}

				cursorAddress.close();
			}
			
			// Store the organization
			arrTimes.add(System.currentTimeMillis() - lStartTime);
			iStage = 9;
			hTemp.clear();
			Cursor cursorOrganization = mContent.query(
					CONTACT_ORGANIZATION_URI, 
					FIELDS_ORGANIZATION, 
					CONTACT_ORGANIZATION_URI_SELECTION, 
					new String[] {Long.toString(lDeviceID)}, 
						null);

			if (cursorOrganization != null)
			{
				if (cursorOrganization.moveToFirst() == true)
				{
					// Only the first organization row is read: company from position 0 and title
					// from position 2.
					cv.put("companyName", cursorOrganization.getString(0));
					cv.put("jobTitle",    cursorOrganization.getString(2));
				}

				cursorOrganization.close();
			}

			// Store the Notes
			arrTimes.add(System.currentTimeMillis() - lStartTime);
			// When notes are enabled, a missing people row leaves the value unset, while an
			// existing row writes its notes text.
			if (m_bSyncNotes == true)
			{
				iStage = 10;
				hTemp.clear();
				Cursor cursorNotes = mContent.query(
						CONTACT_NOTES_URI, 
						FIELDS_NOTES, 
						CONTACT_NOTES_URI_SELECTION,
						new String[] {Long.toString(lDeviceID)},
						null);
				if (cursorNotes != null)
				{
					if (cursorNotes.moveToFirst() == true)
					{
						cv.put("notes", cursorNotes.getString(0));
					}
					else
					{
						cv.put("notes", "");
					}

					cursorNotes.close();
				}
			}

			arrTimes.add(System.currentTimeMillis() - lStartTime);
			iStage = 11;
			
			String strCategories = "";
			long   lGroupdID     = 0;
			String strGroupName  = null;
			hTemp.clear();
			arrTimes.add(System.currentTimeMillis() - lStartTime);
			iStage =  12;
			hTemp.clear();
			// Query and store the categories
			arrTimes.add(System.currentTimeMillis() - lStartTime);
			
			iStage = 13;
			// Group ids are turned into names through m_hashGroupIdToName, with the "System
			// Group:" prefix removed, and joined so that Friends plus System Group: Coworkers
			// become ";Friends;Coworkers;".
			if (isGroupSupported())
			{
				Cursor cursorGroupID = mContent.query(
						CONTACT_GROUPMEMBERSHIP_URI, 
						FIELDS_GROUPMEMBERSHIP, 
						CONTACT_GROUPMEMBERSHIP_URI_SELECTION,
						new String[] {Long.toString(lDeviceID)},
						null);
				
				if (cursorGroupID != null)
				{
					for(boolean more = cursorGroupID.moveToFirst(); more; more = cursorGroupID.moveToNext()) {
						lGroupdID     = cursorGroupID.getLong(1);
						strGroupName = null;
						if (lGroupdID != 0)
						{
							if (m_hashGroupIdToName != null) strGroupName = m_hashGroupIdToName.get(lGroupdID);
							if (strGroupName != null) strGroupName = strGroupName.replace("System Group:", "").trim();
							
							if (strGroupName != null)
							{
								strCategories += ";" + strGroupName;
							}
						}
					}
	
					cursorGroupID.close();
				}
				
				// Standard delimiter
				if (strCategories.length() > 0) strCategories += ";";
				
				// Categories are only written on an add, so categories already set on an app
				// record survive updates.
				if (lCLDBRecord == 0)
				{
					// Only on adds will we overwrite categories
					cv.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(strCategories));
					cv.put("clxcategory",   CL_Tables.Categories.getFirstCategory(strCategories));
				}
			}				
			
			// Map Push To Talk (PTT) number to an extra phone entry
			if (ContactsSync.hasPushToTalk() == true && iPhone < 10)
			{
				// Runs only when fewer than nine numbers were stored (iPhone below 10), and writes
				// iden_number into the next slot with type 14.
				Cursor cursorPTT = mContent.query(
						CONTACT_NAME_URI, 
						new String[] {"iden_number"}, 
						CONTACT_NAME_URI_SELECTION,
						new String[] {Long.toString(lDeviceID)},
						null);
				if (cursorPTT != null)
				{
					if (cursorPTT.moveToFirst() == true)
					{
						cv.put(CL_Tables.ClxContacts.getPhoneValue(iPhone), cursorPTT.getString(0));
						cv.put(CL_Tables.ClxContacts.getPhoneLabel(iPhone), 14);
					}

					cursorPTT.close();
				}
			}

			arrTimes.add(System.currentTimeMillis() - lStartTime);
			iStage = 14;
			// "id" links the app record to this device person; syncDeleteAndroidRecords sorts on
			// it.
			cv.put("id", lDeviceID);

			iStage = 15;
			long lReadTime = System.currentTimeMillis() - lStartTime;

			// Save the changes to the DB, do an update if we can find an existing record
			long lWriteTime = System.currentTimeMillis();
			// An unchanged record (isContactChanged false) counts as a success without any write.
			if (lCLDBRecord != 0)
			{
				// An unchanged record counts as a successful update
				if (App.DB.isContactChanged(cv, lCLDBRecord) == false || 
					App.DB.update(
						Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(lCLDBRecord)), 
						cv, 
						null, 
						null) > 0)
				{
					bSuccess = true;
				}
				bAdded   = false;
			}
			else
			{
				// insert returns the new app id, and any value above 0 counts as success.
				lCLDBRecord = App.DB.insert(CL_Tables.ClxContacts.CONTENT_URI, cv);
				if (lCLDBRecord > 0)
				{
					bSuccess = true;
				}
				bAdded   = true;
			}
			
			// Now that the contact has been saved check that the CRC is the same, 
			// if not update the modified date and version
			iStage = 16;
			// Stored version 1234 with a recomputed 1234 ends here with no counter change; a
			// recomputed 1300 stamps the current time and version 1300, saves the photo and counts
			// the record.
			long lCRC = App.DB.calculateContactCRC(lCLDBRecord);

			if (lCRC != lDeviceRecordModifiedOverride || m_bRereadDevice == true)
			{
				cv.clear();
				cv.put("modifiedHH", Calendar.getInstance().getTimeInMillis());
				cv.put("version",    lCRC);
				App.DB.update(
						Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(lCLDBRecord)), 
						cv, 
						null, 
						null);
				
				bWrite = true;
			}

			// Load the photo and record the result
			if (bWrite == true)
			{
				iStage = 17;
				// The photo file is named after the app record id, and its path is stored in both
				// picture columns.
				String strPictureFile = getContactPhoto(lDeviceID, lCLDBRecord);
				if (strPictureFile != null)
				{
					cv.clear();
					cv.put("pictureFile",       strPictureFile);
					cv.put("pictureFileSquare", strPictureFile);
					App.DB.update(
							Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(lCLDBRecord)), 
							cv,
							null, 
							null);
				}
			
				lWriteTime = System.currentTimeMillis() - lWriteTime;

				m_lTotalReadTime  += lReadTime;
				m_lTotalWriteTime += lWriteTime; 

				if (bSuccess == true)
				{
					if (bAdded == true)
					{
						Log.d("ContactsSync16", "syncRecordToCLDB() record added: " + strContactName + " (RT: " + lReadTime + "ms, WT: " + lWriteTime + "ms)");
						SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE++;
					}
					else
					{
						Log.d("ContactsSync16", "syncRecordToCLDB() record updated: " + strContactName);
						SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE++;
					}
				}
				else
				{
					if (bAdded == true)
					{
						Log.d("ContactsSync16", "syncRecordToCLDB() record failed to add: " + strContactName);
						SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE++;
					}
					else
					{
						Log.d("ContactsSync16", "syncRecordToCLDB() record failed to update: " + strContactName);
						SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE++;
					}
				}
			}

			// Reached whenever nothing threw, so the return does not reflect bSuccess.
			return true;
		} catch (Exception e) {
			Log.e("ContactsSync16", "syncRecordToCLDB() (Stage = " + iStage + ") (ContactID = " + lDeviceID + ")", e);
			
			if (mContent == null) Log.d("ContactsSync16", "WARNING!! mContent is null!");
		}

		// Only the exception path reaches here, returning whatever bSuccess held when the
		// exception was raised.
		return bSuccess;
	}

    /**
     * Finds records in our db whose android id no longer exists on the device and deletes them,
     * unless too many of them are missing.
     * @return always false
     */
    @Override
    public boolean syncDeleteAndroidRecords()
    {
        // Merge walk: device ids come sorted ascending, and app records come sorted by their
        // stored device id. For each app record the device cursor advances until its id is at
        // least that device id; if it overshoots or runs out, the id is gone. With device ids 3, 5
        // and 9 and app device ids 3, 4 and 9, the cursor stops at 5 for 4, so 4 is marked
        // missing.
        String[] sFields = new String[]{FIELD_ROWID};
        String[] sWhereArgs = new String[]{"0"};
        ArrayList<Long> iDs = new ArrayList<Long>();
        HashMap<Long, String> contactAccount = new HashMap<Long, String>();
        ArrayList<String> accountNames = new ArrayList<String>(); 
        long lStartTime = 0;
        Cursor cursor = null;
        
        String[] FIELDS = new String[]{"fullName", "_id"};
        
        try
        {
            Log.d("ContactsSync16", "syncDeleteAndroidIds()");

            // Reload Settings
            loadSettings();

            initializeSync();

            lStartTime = System.currentTimeMillis();

        	cursor = mContent.query(CONTACT_URI, sFields, null, null, FIELD_ROWID + " ASC");

            long lLastAndroidId = 0;        
            long lAndroidId = 0;
            long lDjoId = 0;
            int nCount = 0;
            int nRecord = 0;

            Log.d("ContactsSync16", "Building id list from our db");
            
            // Sorted on id, the column that holds the device id, which the merge walk relies on.
            ArrayList<ClSqlDatabase.IdInfo> iDInfoList = App.DB.getContactIdInfo(0L, "id ASC");

            boolean bMore = cursor.moveToFirst();
            nCount = iDInfoList.size();
            if(bMore == true)
            	lLastAndroidId = cursor.getLong(0);
            
            addTimeUsed("Build ids in android and our db", System.currentTimeMillis() - lStartTime);

            // Cycle through each djoId and get the corresponding androidId
            Log.d("ContactsSync16", "CL Count: " + nCount + ", Android Count: " + cursor.getCount());

            int nAccounts = (m_sAccountEntries != null) ? m_sAccountEntries.length : 0;        

            lStartTime = System.currentTimeMillis();
        
            for(nRecord = 0; nRecord < nCount; nRecord++)
            {
                if(m_bCancel == true)
                    break;

                checkPause();

                updateSyncCallback(3, nRecord + 1, nCount);

                ClSqlDatabase.IdInfo iDInfo = iDInfoList.get(nRecord);
                lDjoId = iDInfo.m_lAutoId;
                lAndroidId = iDInfo.m_lAndroidId;

                // The merged-record branch also advances past rows while contactAccount has an
                // entry for key 0.
                if(bMore == true && USE_MERGED_RECORDS == true)
                {
                    // Find where the androidId falls in the list, skipping over merged records
                    while(bMore == true && (lLastAndroidId < lAndroidId || contactAccount.get(0L) != null))
                    {
                        if(contactAccount.get(0L) != null)
                            Log.d("ContactsSync16", "Skipping over merged record: " + lLastAndroidId);

                        bMore = cursor.moveToNext();
                        if(bMore == true)
                            lLastAndroidId = cursor.getLong(0);
                    }
                }
                else if(bMore == true)
                {
	                // Find where the androidId falls in the list
	                while(bMore == true && lLastAndroidId < lAndroidId)
	                {
	                    bMore = cursor.moveToNext();
	                    if(bMore == true)
	                        lLastAndroidId = cursor.getLong(0);
	                }
                }
	
	            // App records with device id 0 were never linked to the device and are never
	            // deleted here.
	            if((lLastAndroidId > lAndroidId || bMore == false) && lAndroidId != 0)
	            {                   
	                // This androidId is no longer on the device, so check to see if we can purge this record or not.

	                // Check if this is related to any selected account being synced
	                boolean bSyncAccount = (m_sAccountEntries == null);
	                // bSyncAccount starts true only when there are no account entries; otherwise
	                // one entry must match the record's account.
	                for(int nIndex2 = 0; nIndex2 < nAccounts; nIndex2++)
	                {
	                    // Entries hold the type at [ACCOUNTENTRY_TYPE] and the name at [ACCOUNTENTRY_NAME], compared ignoring
	                    // case. When entries are set, records with a null or empty account name or
	                    // type never match, so they are never deleted.
	                    if(iDInfo.m_sAccountName != null && iDInfo.m_sAccountType != null &&
	                       iDInfo.m_sAccountName.length() > 0 && iDInfo.m_sAccountType.length() > 0 &&
	                       iDInfo.m_sAccountName.equalsIgnoreCase(m_sAccountEntries[nIndex2][ACCOUNTENTRY_NAME]) == true &&
	                       iDInfo.m_sAccountType.equalsIgnoreCase(m_sAccountEntries[nIndex2][ACCOUNTENTRY_TYPE]) == true)
	                        bSyncAccount = true;
	                }
	                if(bSyncAccount == true)
	                    iDs.add(lDjoId);
	                else
	                    Log.d("ContactsSync16", "Ignoring delete since account not in sync (" + iDInfo.m_sAccountName + ", " + iDInfo.m_sAccountType + ") " + lDjoId);
	            }
            }

            addTimeUsed("Scan for deleted ids", System.currentTimeMillis() - lStartTime);

            lStartTime = System.currentTimeMillis();

            int nDeletes = iDs.size();

            Log.d("ContactsSync16", "syncDeleteAndroidRecords() found " + nDeletes + " deletes");

            // Delete the records that don't match
            Log.d("ContactsSync16", "Records in DJO: " + nCount + ", Records deleted in native: " + nDeletes);
            // A safety limit: when the missing records reach 90% of the app records, none are
            // deleted. With 100 app records the limit is 90, so 90 missing deletes nothing and 89
            // deletes all 89; with one app record the limit is 0, so nothing is ever deleted.
            if(nDeletes >= (int)(nCount * 0.90))
            {
                // Too many records are missing in native, so skip the deletes
                Log.d("ContactsSync16", "Ignoring deletes, since too many deleted in native");
            }
            else
            {
                for(int nIndex = 0; nIndex < nDeletes; nIndex++)
                {
                    if(m_bCancel == true)
                        break;

                    checkPause();

                    long lDeleteDjoId = iDs.get(nIndex);

                    // Names are looked up only for the first five deletions and only while logging
                    // is enabled; later deletions log a single "Deleting more..." line.
                    if(nIndex < 5)
                    {
                        if(Log.isEnabled() == true)
                        {
                        	String sContact = "";
                        	
                        	sWhereArgs[0] = Long.toString(lDeleteDjoId);
                        	Cursor cursorName = App.DB.getContacts(FIELDS, "_id=?", sWhereArgs);
                        	if(cursorName != null)
                        	{
                        		if(cursorName.moveToFirst() == true)
                        			sContact = cursorName.getString(0);
                        		
                        		cursorName.close();
                        	}
                        		
                            Log.d("ContactsSync16", "Deleting id " + lDeleteDjoId + " (" + sContact + ")");
                        }
                    }
                    else if(nIndex == 5)
                        Log.d("ContactsSync16", "Deleting more...");

                    // Counted as deleted only when deleteContact reports at least one row.
                    int nResult = App.DB.deleteContact(lDeleteDjoId);
                    if(nResult > 0)
                        SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE++;
                    else
                        SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE++;
                }

                long lDurationTime = System.currentTimeMillis() - lStartTime;
                Log.d("ContactsSync16", "syncDeleteAndroidRecords() - deletes completed (" + lDurationTime + "ms)");
                addTimeUsed("Sync deletes from android", lDurationTime);
            }
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "syncDeleteAndroidRecords()", ex);
        }

        if(cursor != null)
            cursor.close();

        // The result is false on every path; syncToCLDB does not read it.
        return false;
    }

    /**
     * Reads the device groups table. Groups other than the contacts system group go into both
     * id/name maps. The system group id is taken from a system_id of "Contacts", or from a group
     * named "System Group: My Contacts", or from a second filtered query, in that order. It then
     * rebuilds m_hashGroupNameToContactGroup from getContactGroups and always returns false.
     */
    private boolean buildGroupMap()
    {
        Log.d("ContactsSync16", "buildGroupMap()");
        
        Cursor cursor = null;
        
        try
        {
            m_hashGroupIdToName = new Hashtable<Long, String>();
            m_hashGroupNameToId = new Hashtable<String, Long>();
            
            cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, null, null, null);
            
            m_lSystemGroupContactsID = 0;

            if(cursor != null)
            {
                Log.d("ContactsSync16", "Found " + cursor.getCount() + " groups");
                long groupId_Contacts = 0;
	            for(boolean bMore = cursor.moveToFirst(); bMore == true; bMore = cursor.moveToNext())
	            {
	            	String sName = cursor.getString(0);
	            	long lId = cursor.getLong(1);
	            	String sSystemId = cursor.getString(2);	            	
	
                    if(sName != null)
                    {
                        // The system group is kept out of both maps, so it never turns into a
                        // category on a device record.
                        if(sSystemId == null || sSystemId.equalsIgnoreCase("Contacts") == false)
                        {
                            Log.d("ContactsSync16", "Group: \"" + sName + "\" [" + lId + "]");
                            m_hashGroupIdToName.put(new Long(lId), sName);
                            m_hashGroupNameToId.put(sName, new Long(lId));
    
                            if(sName.equalsIgnoreCase("System Group: My Contacts"))
                                groupId_Contacts = lId;
                        }

                        if(sSystemId != null && sSystemId.equalsIgnoreCase("Contacts"))
                        {
                            // When several groups carry this system id, the first one wins.
                            if(m_lSystemGroupContactsID == 0)
                            {
                                m_lSystemGroupContactsID = lId;
                            }
                            Log.d("ContactsSync16", "Group: \"" + sName + "\" [" + lId + "] (Contact System Group)");
                        }
                    }
	            }        
	            cursor.close();   
	            cursor = null;
	            
	            if(m_lSystemGroupContactsID == 0 && groupId_Contacts != 0)
	            {
	                Log.d("ContactsSync16", "Using potential system group as actual system group (" + groupId_Contacts + ")");
	                m_lSystemGroupContactsID = groupId_Contacts; 
	            }

	            if(m_lSystemGroupContactsID == 0)
	            {
	                Log.d("ContactsSync16", "No system group found, checking for deleted system group");
	                
	                String sWhere = "system_id=?";
	                String[] sWhereArgs = new String[]{"Contacts"};

	                cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, sWhere, sWhereArgs, null);
	                if(cursor != null)
	                {
	                    if(cursor.moveToFirst() == true)
	                        m_lSystemGroupContactsID = cursor.getLong(1);
	                    
	                    cursor.close();   
	                    cursor = null;
	                }	            
	            }

	            if(m_lSystemGroupContactsID == 0)
	                Log.d("ContactsSync16", "Unable to find system group");
	            else
	                Log.d("ContactsSync16", "Found system group " + m_lSystemGroupContactsID);                
            }
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "buildGroupMap()", ex);
        }

        if(cursor != null)
            cursor.close();
        
        // Also Build Group Name Map
        try
        {
            ArrayList<ContactsSync.ContactGroup> groups = getContactGroups(mContext);
            m_hashGroupNameToContactGroup = new HashMap<String, ContactsSync.ContactGroup>();
            
            if(groups != null)
            {
                int nCount = groups.size();
                
                for(int nIndex = 0; nIndex < nCount; nIndex++)
                {
                    ContactsSync.ContactGroup group = groups.get(nIndex);

                    if(group.m_sName == null)
                        group.m_sName = "";

                    // Keys are upper-cased name-account-type triples, or the name followed by "--"
                    // when there is no account, so "Friends" without an account is stored as
                    // "FRIENDS--".
                    String sKey = "";
                    if(group.m_sAccountName != null && group.m_sAccountType != null)
                        sKey = group.m_sName + "-" + group.m_sAccountName + "-" + group.m_sAccountType;
                    else
                        sKey = group.m_sName + "--";
                    sKey = sKey.toUpperCase();
                    
                    m_hashGroupNameToContactGroup.put(sKey, group);
                }
                
                Log.d("ContactsSync16", "getContactGroups() found " + groups.size() + " records");
            }
            else
                Log.d("ContactsSync16", "getContactGroups() found no records");
            
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "buildGroupMap() (2)", ex);
        }
        
        Log.d("ContactsSync16", "buildGroupMap() found " + m_hashGroupIdToName.size() + " groups");
        
        return false;
    }

    // Checks if a group is allowed to be synced.  Won't allow if the group map isn't built, or if the account is a
    // google account and that group does not have syncing enabled.
    protected boolean isGroupSyncable(String sName)
    {
        // False when the group map was never built; otherwise true unless the entry has the
        // account type compared below and its synced flag is off.
        boolean bSync = false;
        
        if(m_hashGroupNameToContactGroup != null)
        {
            bSync = true;
            // "Friends" looks up "FRIENDS--", so a group stored under an account key is not found
            // here, and a group that is not found counts as syncable.
            String sKey = (sName + "--").toUpperCase();
            ContactsSync.ContactGroup contactGroup = m_hashGroupNameToContactGroup.get(sKey);
            if(contactGroup != null && contactGroup.m_sAccountType != null && contactGroup.m_sAccountType.equalsIgnoreCase("com.google") == true)
            {
                if(contactGroup.m_bSynced == false)
                    bSync = false;
            }
        }
        
        return bSync;
    }

    protected long getGroupID(String sName)
    {
        // Uses the same name-- key, and returns 0 when the map is missing or the name is not
        // found.
        long lID = 0;
        if(m_hashGroupNameToContactGroup != null)
        {
            String sKey = (sName + "--").toUpperCase();
            ContactsSync.ContactGroup contactGroup = m_hashGroupNameToContactGroup.get(sKey);
            if(contactGroup != null)
                lID = contactGroup.m_lID;
        }

        return lID;
    }

    /**
     * For debugging purposes only.  Deletes ALL records, not just currently synced ones.
     */
    @Override
    public boolean debugPurgeAllContacts()
    {
        // Passes a null callback, so no progress is reported.
        return debugPurgeAllContacts((ContactsSync.DeleteCallback)null);
    }

    /**
     * Tries one bulk delete of every person, then queries the rows that are still there and
     * deletes them one at a time while reporting progress, and finally deletes all groups. The
     * result only reflects whether the bulk call returned without throwing.
     */
    @Override
    public boolean debugPurgeAllContacts(ContactsSync.DeleteCallback deleteCallback)
    {
        ArrayList<Long> idList = new ArrayList<Long>();
        boolean bSuccess = false;
        
        try
        {
            Log.d("ContactsSync16", "debugPurgeAllContacts() START");         
            
            mContent.delete(CONTACT_URI, null, null);
            bSuccess = true;

            Log.d("ContactsSync16", "debugPurgeAllContacts() END");
            bSuccess = true;
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "debugPurgeAllContacts()", ex);
        }
         
        try
        {
            String sWhere = FIELD_DELETED + "=?";
            String[] sWhereArgs = new String[]{"0"}; 
            String[] sFields = new String[]{FIELD_ROWID}; 
            
            Cursor cursor = mContent.query(CONTACT_URI, sFields, sWhere, sWhereArgs, null);
            if(cursor != null)
            {
                for(boolean bMore = cursor.moveToFirst(); bMore == true; bMore = cursor.moveToNext())
                {
                    idList.add(new Long(cursor.getLong(0)));
                }
                cursor.close();
            }                    
            
            int nCount = idList.size();
            
            sWhere = FIELD_ROWID + "=?";

            String[] sID = new String[1];
            
            Log.d("ContactsSync16", "debugPurgeAllContacts() deleting " + nCount + " records manually");
            int nDeleteCount = 0;
            int nFailCount = 0;

            for(int nIndex = 0; nIndex < nCount; nIndex++)
            {
                if(m_bCancel == true)
                    break;
                
                Long iD = idList.get(nIndex);
                
                sID[0] = Long.toString(iD.longValue());
                try
                {
                    // The running delete and failure counts are passed to the callback after each
                    // row.
                    nDeleteCount += mContent.delete(Uri.withAppendedPath(CONTACT_URI, Long.toString(iD.longValue())), sWhere, sID);
                }
                catch(Exception ex)
                {
                    Log.e("ContactsSync16", "debugPurgeAllContacts() - deleting record", ex);
                    nFailCount++;
                }
   
                if(deleteCallback != null)
                    deleteCallback.OnDelete(nDeleteCount, nCount, nFailCount);                
            }

            // Remove all groups
            mContent.delete(CONTACT_GROUP_URI, null, null);
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "debugPurgeAllContacts() (2)", ex);
        }
        
        if(deleteCallback != null)
            deleteCallback.OnComplete();
        
        return bSuccess;
    }

    /**
     * Same two-stage pattern as the debug purge but limited to one account name and type: a bulk
     * delete, then row-by-row deletes with progress, then that account's groups. It returns true
     * when either stage completes without an exception.
     */
    @Override
    public boolean purgeContactsByAccount(String sAccountName, String sAccountType, DejaLink.GenericProgressCallback genericProgressCallback)
    {        
        ArrayList<Long> idList = new ArrayList<Long>();
        boolean bSuccess = false;
        
        Log.d("ContactsSync16", "purgeContactsByAccount(" + sAccountName + ", " + sAccountType + ") START");         

        try
        {
        	mContent.delete(CONTACT_URI, FIELD_DELETED + "=? AND " + FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?", new String[]{"0", sAccountName, sAccountType});
            bSuccess = true;
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "purgeContactsByAccount()", ex);
        }
        
        try
        {
            String sWhere = FIELD_DELETED + "=? AND " + FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
            String[] sWhereArgs = new String[]{"0", sAccountName, sAccountType}; 
            String[] sFields = new String[]{FIELD_ROWID}; 
            
            Cursor cursor = mContent.query(CONTACT_URI, sFields, sWhere, sWhereArgs, null);
            if(cursor != null)
            {
                for(boolean bMore = cursor.moveToFirst(); bMore == true; bMore = cursor.moveToNext())
                {
                    idList.add(new Long(cursor.getLong(0)));
                }
                cursor.close();
            }                    
            
            int nCount = idList.size();
            
            sWhere = FIELD_ROWID + "=?";

            String[] sID = new String[1];
            
            Log.d("ContactsSync16", "purgeContactsByAccount() deleting " + nCount + " records manually");
            for(int nIndex = 0; nIndex < nCount; nIndex++)
            {
                if(m_bCancel == true)
                    break;
                
                Long iD = idList.get(nIndex);
                
                sID[0] = Long.toString(iD.longValue());
                try
                {
                    mContent.delete(Uri.withAppendedPath(CONTACT_URI, Long.toString(iD.longValue())), sWhere, sID);
                }
                catch(Exception ex)
                {
                    Log.e("ContactsSync16", "purgeContactsByAccount() - deleting record", ex);
                }
   
                if(genericProgressCallback != null)
                {
                    // Progress is a percentage, so row 50 of 200 reports 25; a false from the
                    // callback stops the row loop but still lets the group delete run.
                    if(genericProgressCallback.onProgress(null, nIndex * 100 / nCount, 0, 0) == false)
                        break;
                }
            }

            mContent.delete(CONTACT_GROUP_URI, FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?", new String[]{sAccountName, sAccountType});
            bSuccess = true;
        }
        catch(Exception ex)
        {
            Log.e("ContactsSync16", "purgeContactsByAccount() (2)", ex);
        }
            
        if(genericProgressCallback != null)
            genericProgressCallback.onComplete();

        Log.d("ContactsSync16", "purgeContactsByAccount() END");
        
        return bSuccess;
    }

    @Override
    public boolean purgeContacts()
    {
        String sExcludeGroups = "";
        
        // The categories in the excludedCategoriesA preference are kept; an absent preference
        // becomes "", which means delete everything.
        sExcludeGroups = App.DB.getPrefStr("excludedCategoriesA", "");
        
        return purgeContacts(sExcludeGroups);
    }

    /**
     * Deletes device contacts except those whose groups all appear in sContactGroups, a
     * comma-separated keep list. With no keep list it tries one bulk delete and checks that it
     * worked; with a keep list, or when the bulk delete fails, it walks every contact and deletes
     * them one by one. It returns false only when the bulk path throws without a fallback
     * succeeding, or when more than 10 row deletes fail and none succeed.
     */
    @Override
    public boolean purgeContacts(String sContactGroups)
    {
    	boolean bRet = false;
        ArrayList<Long> arrayIds = null;
        // hashCategories holds the categories whose contacts are NOT to be deleted.
        Hashtable<String, Integer> hashCategories = new Hashtable<String, Integer>();
    	String sNotInCategories = null;
    	String sSelection = null;
    	String[] arraySelectionArgs = null;
    	Cursor cur = null;
        Cursor curGroup = null;
        String[] arrayNotInCategories = null;
        int iTotal = 0;
        int iCount = 0;
        int iDeleted = 0;
        boolean bDeleteFailed = false; // set when the bulk delete can't be used or doesn't work
        int iFailed = 0;
    	
    	Log.d("ContactsSync16", "purgeContacts()");

        if (sContactGroups != null)
            sNotInCategories = sContactGroups.trim(); // remove extra space from the string
        
        if (sNotInCategories != null && sNotInCategories.length() == 0)
        	sNotInCategories = null;
       
        // Create a hashtable of all categories that we are to NOT delete, we will
        // use this hashtable below when iterating through the cursor.
        if (sNotInCategories != null && !sNotInCategories.equals("")) {
	        // Split on commas without trimming each name, so names must match group names exactly,
	        // including case.
	        arrayNotInCategories = sNotInCategories.split(",");
	        for (String category : arrayNotInCategories)
	        	if (category != null && !category.equals(""))
	        		hashCategories.put(category, 1);
        }
        
        if (arrayNotInCategories == null) {
	        // If we are not going to skip deleting any categories, just delete all contacts in a single
	        // call to delete(). This should be much faster than the contact by contact (below)
        	Log.d("ContactsSync16", "purgeContacts() - No excluded categories, using simple purge method");
	        try {
                updateSyncCallback(4, 0, 0);

                if (App.useContact20()) {
                    // Skip contacts that are " Phone Only " (accounttype=='DeviceOnly")
                    ArrayList<String> arraySelected = new ArrayList<String>();
                    sSelection = FIELD_DELETED + "=?";

                    sSelection += " AND (" + FIELD_ACCOUNTTYPE + "!=?";
                    arraySelected.add("0");
                    arraySelected.add("DeviceOnly");
                    sSelection += ")";

                	arraySelectionArgs = arraySelected.toArray(new String[arraySelected.size()]);

                	// Under the newer API contacts whose account type is DeviceOnly are left out
                	// of the delete.
                	iDeleted = mContent.delete(CONTACT_URI, sSelection, arraySelectionArgs);

                	// Run the delete a second time (there should be nothing left to delete).
                	// If it reports deleting something again, the delete call isn't working.
                	int iDeleted2 = mContent.delete(CONTACT_URI, sSelection, arraySelectionArgs);
                	// A second identical delete should find nothing; if it reports as many rows as
                	// the first (40 then 40, say), the delete is not taking effect, so manual mode
                	// takes over, while 40 then 0 is accepted.
                	if (iDeleted2 >= iDeleted && iDeleted2 > 0) {
                		Log.d("ContactsSync16", "Delete call failed, using manual delete mode");
                		bDeleteFailed = true;
                	}
            	} else {
            		iDeleted = mContent.delete(CONTACT_URI, null, null);
            	}

                Log.d("ContactsSync16", "purgeContacts() deleted " + iDeleted + " records");
                bRet = true;
	        } catch (Exception e) {
	        	bRet = false;
	        	bDeleteFailed = true;
	        }
        } else {
        	bDeleteFailed = true;
        }

        if (bDeleteFailed) {
            // We will do a manual delete mode
            Log.d("ContactsSync16","purgeContacts() - Using manual purge method (slower)");

            // The group map is needed to turn membership group ids into names.
            if (m_hashGroupIdToName == null)
                buildGroupMap();

            arrayIds = new ArrayList<Long>();

            // Make a cursor of all contacts that we may delete
            cur = mContent.query(CONTACT_URI, new String[] { FIELD_ROWID }, sSelection, arraySelectionArgs, null);

            if (cur != null) {
                iTotal = cur.getCount();
                boolean bMore = cur.moveToFirst();
                while (bMore && !m_bCancel) {
                    iCount++;
                    updateSyncCallback(4, iCount, iTotal);
                    long lID = cur.getLong(0);
                    boolean bDelete = true;

                    if (hashCategories.size() > 0) {
                        // Get a cursor of all categories assigned to this contact
                        curGroup = mContent.query(CONTACT_GROUPMEMBERSHIP_URI, FIELDS_GROUPMEMBERSHIP, CONTACT_GROUPMEMBERSHIP_URI_SELECTION, new String[]{Long.toString(lID)}, null);
                        if (curGroup != null) {
                            boolean bMoreGroups = curGroup.moveToFirst();
                            // A contact without any group is flagged for deletion
                            bDelete = !bMoreGroups;
                            while (bMoreGroups && !m_bCancel) {
                                String sGroupName = m_hashGroupIdToName.get(curGroup.getLong(1));
                                if (sGroupName != null && !sGroupName.equals("")) {
                                    if (hashCategories.get(sGroupName) == null) {
                                        // We have found a category to NOT exclude, so we flag this contact for deletion
                                        bDelete = true;
                                        break;
                                    }
                                } else if (curGroup.getCount() == 1) {
                                    // There are no categories (other than All Contacts, which we won't count)
                                    // so flag this contact for deletion
                                    bDelete = true;
                                }
                                bMoreGroups = curGroup.moveToNext();
                            }
                            curGroup.close();
                            curGroup = null;
                        }
                    }

                    if (bDelete)
                        // Add the record's ID to the list of records that should be deleted
                        arrayIds.add(lID);

                    bMore = cur.moveToNext();
                }
            }

	        if (cur != null)
	        	cur.close();
	        if (curGroup != null)
		        curGroup.close();
	        cur = null;
	        curGroup = null;
	        
	        // Delete each of the contacts that we flagged for deletion, one at a time.
	        sSelection = FIELD_ROWID + "=?";
	        String[] id = new String[1];
	        int iTotalToDelete = arrayIds.size();
	        iFailed = 0;

	        for (int i=0; i < iTotalToDelete && !m_bCancel; i++) {
                if ((iCount % 100) == 0)
    	        	Log.d("ContactsSync16","Deleting record " + iCount + " of " + iTotal);
	        	id[0] = arrayIds.get(i).toString();
	        	try {
	        		iDeleted += mContent.delete(Uri.withAppendedPath(CONTACT_URI,id[0]), sSelection, id);
	        	} catch (Exception e) {
                    Log.e("ContactsSync16", "purgeContacts() - deleting record", e);
	        		iFailed++;
	        	}
	        }
	        
	        Log.d("ContactsSync16","purgeContacts() deleted " + iDeleted + " records (" + iFailed + " failed)");
	        // Fails only when more than 10 row deletes threw and nothing was deleted, so
	        // syncToAndroidDB stops before pushing anything.
	        if (iFailed > 10 && iDeleted == 0) {
	        	Log.d("ContactsSync16","purgeContacts() failed! Aborting sync");
	        	bRet = false;
	        } else {
	        	bRet = true;
	        }
        }
        
    	return bRet;
    }

    @Override
    public void cancel() {
    	Log.d("ContactsSync16","cancel()");
    	// Every record loop polls this flag and stops; initializeSync clears it at the start of
    	// the next run.
    	m_bCancel = true;
    }

    /**
     * Reads the person's photo rows. It takes bytes from a content URI in column 2 when the
     * projection has a third column, otherwise the blob in column 0, and writes them to
     * picture_<lPcID>.jpg in the picture folder, replacing any older file. It returns
     * "ContactPictures/<name>", or null when nothing was written; when several rows exist, the
     * last one written wins.
     */
    private String getContactPhoto(long lContactID, long lPcID) {
    	Uri     uri = null;
    	Cursor  cur = null;
    	byte[]  byteData = null;
    	String  sPictureFileName = null;
    	String  sUri = null;
    	File 	file = null;
    	FileOutputStream os = null;
    	
    	uri = Uri.withAppendedPath(CONTACT_PHOTO_URI, Long.toString(lContactID));
        cur = mContent.query(uri, FIELDS_PHOTO, CONTACT_PHOTO_URI_SELECTION, null, null);
        if (cur != null) {
    		if (cur.moveToFirst()) {
    			while (!cur.isAfterLast()) {
    				if (FIELDS_PHOTO.length >= 3) {
                        sUri = cur.getString(2);
                        if (sUri != null && sUri.length() > 0)
                            byteData = getPhotoFromUri(sUri);
    				}

    				if (byteData == null || byteData.length == 0)
    					byteData = cur.getBlob(0);

                    if (byteData != null) {
                        String sFileName = "picture_" + lPcID + ".jpg";
                        file = new File(m_sPictureFolder + "/" + sFileName);
                        try {
                            // The old file is deleted first, so a failed write leaves no stale
                            // picture under this name.
                            if (file.exists())
                                file.delete();
                            if (file.createNewFile()) {
                                os = new FileOutputStream(file, false);
                                os.write(byteData);
                                os.close();
                                sPictureFileName = "ContactPictures/" + sFileName;

                                // On SDK 11 and later the new file is passed to the media scanner.
                                if (App.GetSdkVersion() >= 11)
                                    MediaScan.scanFile(mContext, file.getPath());
                            }
                        } catch (Exception e) {
                            Log.e("ContactsSync16", "getContactPhoto()", e);
                            if (os != null) {
                                try { os.close(); } catch (Exception e2) { }
                            }
                        }
                    } else {
                        getPhotoFromUri(sUri);
                    }
    			    
    				cur.moveToNext();
    			}
    		}
    		cur.close();
        }
        return sPictureFileName;
    }

    /**
     * Opens the URI read-only, reads the whole stream into memory and returns the bytes; any
     * exception, including a null descriptor, is logged and gives null.
     */
    private byte[] getPhotoFromUri(String sUri) {
        byte[] data = null;
        InputStream iStream = null;

        try {
            Uri uri = Uri.parse(sUri);
            AssetFileDescriptor afd = mContent.openAssetFileDescriptor(uri, "r");

            iStream = afd.createInputStream();

            data = Utility.getBytesFromInputStream(iStream);

        } catch (Exception e) {
            Log.e("ContactsSync16", "getPhotoFromUri(" + sUri + ")", e);
        }

        return data;
    }

    /**
     * Loads a picture file from under the data folder and writes it to the person as a photo row.
     * It inserts first and falls back to an update keyed on the person id when the insert throws.
     * The result is always false; outcomes show only in the log.
     */
    private boolean putContactPhoto(long lContactID, String sPictureFileName) {
    	byte[] 			buffer = null;
        ContentValues   values = new ContentValues();
        FileInputStream is = null;
        File            file = null;
        
        boolean bRet = false;
    	
        if (sPictureFileName != null && !sPictureFileName.equals("")) {
            file = new File(m_sDataFolder + "/" + sPictureFileName);
            // Only files between 1 byte and 1 MiB (1,048,576 bytes) are sent; a 2 MB file is
            // logged as missing and skipped.
            if (file.exists() && file.length() > 0 && file.length() < (1024*1024)) {
                try {
	            	buffer = new byte[(int)file.length()];
	            	is = new FileInputStream(file);
	            	if (is.read(buffer, 0, (int)file.length()) > 0) {
	            		values.clear();
		            	values.put(FIELDS_PHOTO[0], buffer);
                        values.put(FIELDS_PHOTO[1], lContactID);

                        if (App.useContact20()) {
                            values.put(FIELD_MIMETYPE, MIMETYPE_PHOTO2);
                        }

                        // try to add a new record, but if we fail then try to update an existing record
                        try {
                            if (mContent.insert(CONTACT_UPDATE_PHOTO_URI, values) == null) {
                                Log.d("ContactsSync16", "putContactPhoto() failed to update photo");
                            }
                        } catch (Exception e) {
                            String sSelection = FIELDS_PHOTO[1] + "=?";
                            String[] arrayValues = new String[]{Long.toString(lContactID)};
                            values.remove(FIELDS_PHOTO[1]);
                            mContent.update(Uri.withAppendedPath(CONTACT_UPDATE_PHOTO_URI, Long.toString(lContactID)), values, sSelection, arrayValues);
                        }
	            	}
                } catch (Exception e) {
                    Log.e("ContactsSync16", "putContactPhoto()", e);
                } finally {
                    if (is != null) {
                        try { is.close(); } catch (Exception e2) { }
                    }
                }
            } else {
                Log.d("ContactsSync16", "putContactPhoto() - Picture file does not exist: " + file.getAbsolutePath());
            }
        }
        
        Log.d("ContactsSync16", "putContactPhoto() returning false [" + sPictureFileName + "]");
        return bRet;
    }

    private void logPackages() {
    	// Logs every installed package and the authority of each provider it declares, for
    	// diagnosing which contacts provider a device has.
    	PackageManager pm = mContext.getPackageManager();
    	
    	Log.d("ContactsSync16", "logPackages()"); 
    	List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
    	PackageInfo info = null;
    	int iCount = 0;
    	int iProviderCount = 0;
    	iCount = packs.size();
    	
        for(int i=0;i<iCount;i++) { 
            info = packs.get(i); 
            Log.d("ContactsSync16", "Package(" + i + " of " + iCount + "): " + info.packageName); 

            if (info.providers != null) {
    	        iProviderCount = info.providers.length;
    	        for(int j=0;j<iProviderCount;j++) { 
                    Log.d("ContactsSync16", "  Provider (" + j + " of " + iProviderCount + ") name: " + info.providers[j].name +  "     authority: "+info.providers[j].authority); 
    	        } 
            }
        } 
    }

    @Override
    public long getNewAndroidContactCount() {
	    Cursor  cur = null;
	    long    lCount = 0;
	    
	    // Counts device people above the saved lastContactId; with 120 stored and new ids 121 to
	    // 125 present, it returns 5.
	    long       lLastCount = App.DB.getPrefLong("lastContactId", 0);
	    
	    String[]   fields = new String[] {FIELD_ROWID};
	    String sSelection = "people." + FIELD_ROWID + ">?";
	    String[] sArgs = new String[] {Long.toString(lLastCount)};
	    
	    cur = mContent.query(CONTACT_URI, fields, sSelection, sArgs, null);
	    
	    if (cur != null) {
	        lCount = cur.getCount();
	        cur.close();
	    }
	    
	    return lCount;
    }

    /**
     * The no-argument form runs the setup once; sync() forces it every run.
     */
    private void initializeSync() { initializeSync(false); }
    private void initializeSync(boolean bForce)
    {
    	if (!m_bInitialized || bForce) {
	        Log.d("ContactsSync16","initializeSync()");
	        // loadSettings must run before buildCategoryToAccountMap, which reads
	        // m_bSyncUsingCategories.
	        loadSettings();

	        m_bCancel = false;

	        File m_diPictureFolder = new File(m_sPictureFolder);
	        // mkdir creates only the last folder level, so the parent folders must already exist.
	        if (!m_diPictureFolder.exists())
	        	m_diPictureFolder.mkdir();
	        
	        m_bSkipMyContacts = false;
	        
	        buildCategoryToAccountMap();
            logAccounts();
	
	        buildGroupMap();
            // A new set for each initialization, so device ids pushed in an earlier run no longer
            // block reads.
            m_hashSyncedRecords = new Hashtable<Long, Boolean>();
	
	        m_lTotalReadTime = 0;
	        m_lTotalWriteTime = 0;
	        m_arrayTimeUsed.clear();
	
            // The default is 1, so private records are synced unless the preference is explicitly
            // 0.
            if (App.DB.getPrefLong("syncPrivate", 1) == 0) {
                m_bSyncPrivate = false;
                Log.d("ContactsSync16", "Not synchronizing private records");
            } else {
                m_bSyncPrivate = true;
                Log.d("ContactsSync16", "Synchronizing private records");
            }
	
	        m_hashSyncableAccounts = null;
	
	        // This preference comes from App.getPrefLong rather than App.DB.
	        m_bSyncGroupToCategory = App.getPrefLong("syncGroupToCategory", 0) == 1;
	        m_sDefaultCategory = getDefaultCategory();
	
	        // The batch size is reread here, so changing the preference takes effect on the next
	        // forced initialization.
	        m_iMaxBatchSize = (int)App.DB.getPrefLong("contactBatchSize", 50);

            m_bUseDedupeConsecutiveLogic = false;
            m_lLastDedupeId = 0;
            m_iDedupeConsecutiveMatches = 0;
	
            m_bSyncNotes = App.DB.getPrefLong("syncAndroidContactNotes", 1) == 1;
    	}

        m_bInitialized = true;
    }

    private void loadSettings() {
        // Reads the two category and direction settings; called at the start of every pass and
        // again inside initializeSync.
        m_bSyncUsingCategories = isAnyCategoryAccountSet();
        m_bSyncAllAndroidToPC = App.DB.getPrefLong("syncAndroidContactsToPC", 1) == 1;
    }

    /**
     * Builds m_hashCategoryToAccount from the category table. Each category gets its own account
     * or, when blank, the default account from the accountContactDefault preference ("type;name");
     * keys are upper-cased. Sync direction 100 maps the account to the empty category key, and 90
     * adds no mapping. When no empty key results, the default account becomes the empty-key entry.
     */
    private void buildCategoryToAccountMap() {
        Cursor cur = null;
        ContactsSync.ClxAccount clAccount = null;
        String sCategory = null;
        String sAccount = null;
        String sAccountType = null;
        String[] arrayParse = null;
        int iSyncDirection = 0;
        String sDefaultAccountError = null;
        
        m_bUsingCategoryAccounts = false;
        m_bSyncAllCategories = false;
        m_hashCategoryToAccount = new Hashtable<String, ContactsSync.ClxAccount>();
        
        // Default account, stored as "type;name"
        sDefaultAccountError = App.DB.getPrefStr("accountContactDefault", null);
        if (sDefaultAccountError != null && sDefaultAccountError.length() > 0) {
        	arrayParse = sDefaultAccountError.split(";");
        	sAccountType = arrayParse[0];
        	sAccount = arrayParse[1];
        }

        cur = App.DB.getCategoryCursor(48, null, true);
        if (cur != null) {
	        boolean bMore = cur.moveToFirst();
	        while (bMore) {
	        	clAccount = new ContactsSync.ClxAccount();
	        	
		        // As read here, column 1 is the category name, 3 the account name, 4 the account
		        // type and 5 the sync direction.
		        sCategory = cur.getString(1);
		        clAccount.sAccountName = cur.getString(3);
		        clAccount.sAccountType = cur.getString(4);
		        iSyncDirection = cur.getInt(5);

		        if ((clAccount.sAccountName == null || clAccount.sAccountName.length() == 0) &&
		             (clAccount.sAccountType == null || (clAccount.sAccountType.length() == 0))) {
		        	// No account on the category, use the default account
		        	clAccount.sAccountName = sAccount;
		        	clAccount.sAccountType = sAccountType;
                } else if (!clAccount.sAccountType.equalsIgnoreCase("-")) {
                    // Set a flag a true so that we know that we are using category-centric accounts
                    m_bUsingCategoryAccounts = true;
		        }

                if (iSyncDirection == 100) {
                    // This sync direction maps the account to the unfiled (blank) category
                    sCategory = "";
                } else if (iSyncDirection == 90) {
                    // This sync direction adds no category mapping
                    sCategory = null;
                }

                if (sCategory != null) {
                    // A category "Work" is stored as "WORK" so lookups can upper-case their input
                    // and compare exactly.
                    sCategory = sCategory.toUpperCase(); // make the category uppercase for faster comparisons
                    m_hashCategoryToAccount.put(sCategory, clAccount);
                }

                bMore = cur.moveToNext();
            }
	        cur.close();
        }

        if (!m_hashCategoryToAccount.containsKey("")) {
            // If we don't find an "Unfiled Category" setting then use the default account setting
            sDefaultAccountError = App.DB.getPrefStr("accountContactDefault", null);
            if (sDefaultAccountError != null && sDefaultAccountError.length() > 0) {
            	arrayParse = sDefaultAccountError.split(";");
                if (arrayParse != null && arrayParse.length == 2) {
                	clAccount = new ContactsSync.ClxAccount();
                	clAccount.sAccountName = arrayParse[1];
                	clAccount.sAccountType = arrayParse[0];
                    m_hashCategoryToAccount.put("", clAccount);
                }
            }
        }

        // Only when categories have no own accounts and all app records are to be pushed does
        // every category count as syncable.
        if (!m_bSyncUsingCategories && m_bSyncAllPCToAndroid)
            m_bSyncAllCategories = true;
    }

    /**
     * Splits the list on semicolons and returns true as soon as one category resolves to an
     * account. Because getAccountByCategory falls back to the empty-key account, ";Work;Home;"
     * counts as syncable even when neither name is mapped, as long as a fallback account exists
     * and is not "-".
     */
    private boolean isCategorySyncable(String sCategories) {
    	boolean bRet = false;
    	String[] arrayCategories = null;
    	int iCount = 0;
    	
        if (!m_bSyncAllCategories) {
            arrayCategories = CL_Tables.listToArray(sCategories, ";");
            if (arrayCategories != null)
                iCount = arrayCategories.length;

            if (iCount > 0) {
                bRet = false;
                for (int i=0; i < iCount; i++) {
                    if (getAccountByCategory(arrayCategories[i]) != null) {
                        bRet = true;
                        break;
                    }
                }
            } else {
                // An empty list is checked as one value, which resolves to the empty-key account.
                if (getAccountByCategory(sCategories) != null)
                    bRet = true;
            }
        } else {
            bRet = true;
        }
        
        return bRet;
    }

    /**
     * Takes the first category of the list, upper-cases it, looks it up, and falls back to the
     * empty key. It returns null when nothing is found or when the account's type and name are
     * both "-", which means the category is not synced.
     */
    private ContactsSync.ClxAccount getAccountByCategory(String sCategoryName) {
        ContactsSync.ClxAccount clAccount = null;
    	if (sCategoryName == null)
            sCategoryName = "";
        sCategoryName = CL_Tables.Categories.getFirstCategory(sCategoryName);
        sCategoryName = (sCategoryName == null) ? "" : sCategoryName;

        sCategoryName = sCategoryName.toUpperCase();

        clAccount = m_hashCategoryToAccount.get(sCategoryName);
        if (clAccount == null) {
            // Category not found, use the [unfiled] account
            clAccount = m_hashCategoryToAccount.get("");
        }

        if (clAccount != null && "-".equalsIgnoreCase(clAccount.sAccountType) && "-".equalsIgnoreCase(clAccount.sAccountName))
            clAccount = null; // Account "-" means to not use an account

        return clAccount;
    }

    /**
     * Maps each linked device id (column 1) to its app id (column 0); app records with device id 0
     * are left out.
     */
    private void buildAndroidIdToCLIdMap() {
    	long lAndroidID = 0;
    	long lCLID = 0;
    	
    	m_hashAndroidIdToCLId = new Hashtable<Long, Long>();
	    Cursor browseCursor = App.DB.getContactIds(0L);
	    if (browseCursor != null) {
	        if (browseCursor.moveToFirst()) {
	            while (!browseCursor.isAfterLast()) {
	            	lCLID = browseCursor.getLong(0);
	                lAndroidID = browseCursor.getLong(1);
	                if (lAndroidID != 0)
                        m_hashAndroidIdToCLId.put(lAndroidID, lCLID);
	                browseCursor.moveToNext();
	            }
	        }
	        browseCursor.close();
	    }
    }

    @Override
    public long getAndroidCount() {
        // Stays -1 when the query returns null or throws, so callers can tell failure from an
        // empty device.
        long lCount = -1;
        Cursor cur = null;
        try {
			cur = mContent.query(CONTACT_URI, new String[] { FIELD_ROWID }, null, null, null);
			if (cur != null) {
				lCount = cur.getCount();
				cur.close();
			}
        } catch (Exception e) {
            Log.e("ContactsSync16", "getAndroidCount()", e);
        }
        return lCount;
    }

    /**
     * Creates the group on the device, then registers it in all three maps under the same keys
     * buildGroupMap uses, so later records reuse it without another insert.
     */
    private long addGroup(String sName) {
        long lID = ContactsSync16.addGroup(sName, mContent);
        if (m_hashGroupNameToId != null)
            m_hashGroupNameToId.put(sName, lID);
        if (m_hashGroupIdToName != null)
            m_hashGroupIdToName.put(lID, sName);
        if (m_hashGroupNameToContactGroup != null) {
            String sKey = (sName + "--").toUpperCase();
            ContactsSync.ContactGroup cGroup = new ContactsSync.ContactGroup();
            cGroup.m_sName = sName;
            cGroup.m_lID = lID;
            m_hashGroupNameToContactGroup.put(sKey, cGroup);
        }
        return lID;
    }

    protected class OperationInfo {
        public long ID_CL = 0;
        public long ID_Android = 0;
        public int Index = -1;
    }

    protected class DuplicateMatch implements Comparable<DuplicateMatch> {
        public long ID = 0;
        public int Count = 0;

        @Override
        public int compareTo(DuplicateMatch o) {
            return Count > o.Count ? 1 : 0;
        }
    }

    protected String trim(String s) {
        // Null passes through unchanged.
        if(s != null) {
            s = s.trim();
        }

        return s;
    }

    protected void logTimeUsed() {
        Log.d("ContactsSync16","logTimeUsed()");
        int nSize = m_arrayTimeUsed.size();
        for(int i = 0; i < nSize; i++) {
            Log.d("ContactsSync16","TimeUsed: " + m_arrayTimeUsed.get(i));
        }
    }

    protected void addTimeUsed(String sMessage, long lTimeUsed) {
        // Stores entries such as "Scan for deleted ids (42ms)" for logTimeUsed to print at the end
        // of sync().
        m_arrayTimeUsed.add(sMessage + " (" + lTimeUsed + "ms)");
    }

    /**
     * True for three fixed account-type strings, compared ignoring case.
     */
    public static boolean isDateFieldSupported(String accountName) {
        boolean bResult = false;

        if(accountName.equalsIgnoreCase("com.google") ||
                accountName.equalsIgnoreCase("com.motorola.android.buacontactadapter") ||
                accountName.equalsIgnoreCase("com.htc.android.pcsc"))
        {
            bResult = true;
        }
        return bResult;
    }

    /**
     * Removes every occurrence of the salutation, trims the result, then drops one leading and one
     * trailing comma or period: "Mr. John Smith" with "Mr." gives "John Smith", and "Smith, Dr."
     * with "Dr." gives "Smith". A null or empty name or salutation returns the name unchanged.
     */
    protected String stripSalutation(String sDisplayName, String sSalutation) {
        String sResult = sDisplayName;

        if(sResult != null && sSalutation != null &&
                sResult.length() > 0 && sSalutation.length() > 0)
        {
            sResult = sResult.replace(sSalutation,"").trim();
            if(sResult.startsWith(",") || sResult.startsWith(".")) {
                sResult = sResult.substring(1).trim();
            }
            if(sResult.endsWith(",") || sResult.endsWith(".")) {
                sResult = sResult.substring(0, sResult.length() - 1);
            }
        }

        return sResult;
    }

    /**
     * @return true if we should support sync group to category and vice-versa
     */
    protected boolean isGroupSupported() {
        // Requires the group-to-category setting and an SDK version above 4.
        boolean bResult = true;

        if(m_bSyncGroupToCategory == false) {
            bResult = false;
        }
        else {
            if(App.GetSdkVersion() <= 4) {
                bResult = false;
            }
        }

        return bResult;
    }

    /**
     * @return true if any of the categories have an account set.
     */
    protected boolean isAnyCategoryAccountSet() {
        // Looks at categories with a non-empty account type and returns true at the first whose
        // account differs from the default account; categories named "-" and those equal to the
        // default are passed over. With the default a;b, a category using a;b is ignored and one
        // using c;d returns true.
        boolean bResult = false;

        String sDefaultAccountName = null;
        String sDefaultAccountType = null;
        String sDefaultContactInfo = App.DB.getPrefStr("accountContactDefault",null);
        if(sDefaultContactInfo != null && sDefaultContactInfo.length() > 0) {
            String[] arrayDefaultAccountInfo = sDefaultContactInfo.split(";");
            if(arrayDefaultAccountInfo != null && arrayDefaultAccountInfo.length >= 2) {
                sDefaultAccountName = arrayDefaultAccountInfo[0];
                sDefaultAccountType = arrayDefaultAccountInfo[1];
            }
        }

        // Get all categories that have an account type
        Cursor cursorCategories = App.DB.getCategoryCursor("length(accountType)>0", null);
        if(cursorCategories != null) {
            boolean bHasRecord = cursorCategories.moveToFirst();
            while(bHasRecord) {
                String sAccountType = cursorCategories.getString(3);
                String sAccountName = cursorCategories.getString(4);

                if(sAccountType != null && sAccountName != null && sAccountName.equalsIgnoreCase("-") == false) {
                    if(sAccountType.equalsIgnoreCase(sDefaultAccountType) &&
                            sAccountName.equalsIgnoreCase(sDefaultAccountName))
                    {
                        bHasRecord = cursorCategories.moveToNext();
                        continue;
                    }
                    // If we get here then we found a category that is not set to default, so return true
                    bResult = true;
                    break;
                }

                bHasRecord = cursorCategories.moveToNext();
            }
            cursorCategories.close();
        }

        return bResult;
    }

    /**
     * Returns the contact group info supported by the device
     * @param context Activity context
     * @return array of groups or null if groups not supported
     */
    public static ArrayList<ContactsSync.ContactGroup> getContactGroups(Context context) {
        // Reads the name and id of every row in the groups table; the result is null when there is
        // no context, no row, or the query throws.
        final String METHOD = "getContactGroups()";
        ArrayList<ContactsSync.ContactGroup> arrayGroups = new ArrayList<ContactsSync.ContactGroup>();

        if(context != null) {
            try {
                Cursor cursorContactGroups = context.getContentResolver().query(
                        Uri.parse("content://contacts/groups"),
                        new String[] { "name", "_id", "system_id" }, null, null, null);
                if (cursorContactGroups != null) {
                    boolean bHasRecord = cursorContactGroups.moveToFirst();
                    while (bHasRecord) {
                        ContactsSync.ContactGroup group = new ContactsSync.ContactGroup();
                        group.m_sName = cursorContactGroups.getString(0);
                        group.m_lID = cursorContactGroups.getLong(1);
                        arrayGroups.add(group);
                        bHasRecord = cursorContactGroups.moveToNext();
                    }
                    cursorContactGroups.close();
                }

            } catch (Exception e) {
                Log.e("ContactsSync16", METHOD, e);
            }
        }

        if(arrayGroups.size() == 0) {
            arrayGroups = null;
        }

        return arrayGroups;
    }

    /**
     * @return true if the device allows setting the aggregation mode
     */
    public static boolean canSetAggregationMode() {
        // Returns true except when the App device check below matches.
        boolean bResult = true;

        if(App.isMyTouch4G()) {
            bResult = false;
        }

        return bResult;
    }

    /**
     *
     * <HTCDATA>0</HTCDATA>+15557654321<HTCDATA>0</HTCDATA>
     * @param sGivenPhoneNumber Phone number that may have the <HTCDATA> tag appended
     * @return The phone number with the <HTCDATA> tag removed
     */
    public static String removeHTCTag(String sGivenPhoneNumber) {
        // Searches an upper-cased copy so the tag matches in any case, and cuts the same span from
        // the original string, with the 10 added to skip the closing tag. Digits 12, a tagged
        // part, then 34 become 1234; an opening tag with no closing tag stops the loop and keeps
        // what was already cleaned.
        String sResult = sGivenPhoneNumber;

        if(sGivenPhoneNumber != null && sGivenPhoneNumber.length() > 0) {
            String sOriginal = sGivenPhoneNumber;
            sGivenPhoneNumber = sResult.toUpperCase();

            while(true) {
                int nTagStart = sGivenPhoneNumber.indexOf("<HTCDATA>");
                if(nTagStart < 0) {
                    break;
                }

                int nTagEnd = sGivenPhoneNumber.indexOf("</HTCDATA>", nTagStart);
                if(nTagEnd < 0) {
                    sResult = sOriginal;
                    break;
                }

                sResult = sOriginal.substring(0, nTagStart) + sOriginal.substring(nTagEnd + 10);
                sOriginal = sResult;
                sGivenPhoneNumber = sOriginal.toUpperCase();
            }
        }

        return sResult;
    }

    /**
     * Returns the call info for the last call to the specified number
     * @param context	The context of the caller. Usually an activity.
     * @param sNumber	A string containing the number to search for
     * @return Call info
     */
    public static ContactsSync.CallInfo getLastCallInfo(Context context, String sNumber) {
        // Keeps only digits ("(555) 010-2" becomes "5550102"), queries the call log for that exact
        // number newest first, and reports the first call; with no match the duration stays -1 and
        // the time 0.
        final String METHOD = "getLastCallInfo";
        ContactsSync.CallInfo callInfo = new ContactsSync.CallInfo();
        long lLastTime = 0;
        int nDurationSeconds = -1;

        try {
            String[] sExtra = new String[1];
            String sPhoneNumbers = "";

            // Strip all the extra chars from the phone number
            int nLength = sNumber.length();
            for(int i = 0; i < nLength; i++) {
                if(sNumber.charAt(i) >= '0' && sNumber.charAt(i) <= '9') {
                    sPhoneNumbers = sPhoneNumbers + sNumber.charAt(i);
                }
            }
            sExtra[0] = sPhoneNumbers;
            Cursor cursorCalls = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[] { "number", "date", "duration" },  // fields
                    "number=?",
                    sExtra,
                    "date DESC");
            if(cursorCalls != null) {
                if(cursorCalls.moveToFirst()) {
                    nDurationSeconds = cursorCalls.getInt(2);
                    lLastTime = cursorCalls.getLong(1);
                }
                cursorCalls.close();
            }
            Log.d("ContactsSync16",METHOD + "(" + sNumber + ") " + nDurationSeconds + " seconds");
        }
        catch(Exception ex) {
            Log.e("ContactsSync16",METHOD + "(" + sNumber + ")",ex);
        }

        callInfo.Number = sNumber;
        callInfo.DurationSeconds = nDurationSeconds;
        callInfo.Time = lLastTime;
        return callInfo;
    }

    @Override
    public long getAndroidCount(String sAccountName, String sAccountType) {
        // The account arguments are ignored here and all people are counted.
        return getAndroidCount();
    }

    /**
     * Returns a list of the accounts
     * @param context Activity context
     * @return account info or null if account management not supported
     */
    public static ContactsSync.ClxAccount[] getAccounts(Context context) {
        // N/A for this API
        return null;
    }

    private void logAccounts() {
        // N/A for this API
    }

    /**
     * Adds a new contact group
     * @param sNewName Name of the group to add
     * @param cr Content resolver to insert with
     * @return the new group id or 0 on failure
     */
    public static long addGroup(String sNewName, ContentResolver cr) {
        // Inserts a group with only its name set and returns the id from the last path segment of
        // the returned URI, or 0 when the insert returns null or has no id.
        final String METHOD = "addGroup";
        final String[] GROUP_FIELDS = {
                "name",
                "_id",
                "system_id"};
        final int NAME              = 0;
        Uri contactUri              = Uri.parse("content://contacts/groups");
        long lID                    = 0;
        ContentValues values        = new ContentValues();

        values.clear();
        values.put(GROUP_FIELDS[NAME],sNewName);
        Uri uri = cr.insert(contactUri, values);
        if(uri != null) {
            String sID = uri.getLastPathSegment();
            if(sID != null) {
                lID = Long.parseLong(sID);
                Log.d("ContactsSync16",METHOD + "(" + sNewName + ") id = " + lID);
            }
            else {
                Log.d("ContactsSync16",METHOD + "(" + sNewName + ") failed! (2)");
            }
        }
        else {
            Log.d("ContactsSync16",METHOD + "(" + sNewName + ") failed!");
        }

        return lID;
    }

    public static long getDJOIdFromDataID(Context context, long lDataID) {
        // N/A for this API
        return 0;
    }

    private String lookupGroupName(long lId) {
        // N/A for this API
        return null;
    }

    /**
     * Returns the name of the default contact category
     * @return Category name or null if none found
     */
    public static String getDefaultCategory() {
        // Returns null when a special-code-100 category exists whose account is not both "-".
        // Otherwise it returns the first non-100 category whose account matches the default
        // account from accountContactDefault (or has a blank account name), or null when none
        // matches.
        final String METHOD = "getDefaultCategory()";
        String sDefaultCategory = null;

        String sDefaultAccountName = null;
        String sDefaultAccountType = null;

        String sDefaultContactInfo = App.DB.getPrefStr("accountContactDefault",null);
        if(sDefaultContactInfo != null && sDefaultContactInfo.length() > 0) {
            String[] arrayDefaultAccountInfo = sDefaultContactInfo.split(";");
            if(arrayDefaultAccountInfo != null && arrayDefaultAccountInfo.length >= 2) {
                sDefaultAccountName = arrayDefaultAccountInfo[0];
                sDefaultAccountType = arrayDefaultAccountInfo[1];
            }
        }

        Cursor cursorCategory = App.DB.getCategoryBySpecialCode(100);
        boolean bCategoryExists = false;
        if(cursorCategory != null) {
            if(cursorCategory.moveToFirst()) {
                String sAccountName = cursorCategory.getString(4);
                String sAccountType = cursorCategory.getString(3);

                if(sAccountName == null || sAccountName.equals("-") == false ||
                        sAccountType == null || sAccountType.equals("-") == false)
                {
                    bCategoryExists = true;
                }
            }
            cursorCategory.close();
        }

        if(bCategoryExists == false) {
            if(sDefaultAccountName != null && sDefaultAccountType != null) {
                Cursor categoryCursor = App.DB.getCategoryCursor(0, null, true);
                if(categoryCursor != null) {
                    boolean bHasRecord = categoryCursor.moveToFirst();
                    while (bHasRecord) {
                        String sCategoryName = categoryCursor.getString(1);
                        String sAccountName = categoryCursor.getString(4);
                        String sAccountType = categoryCursor.getString(3);
                        int nSpecialCode = categoryCursor.getInt(5);

                        if(sAccountName != null && (sDefaultAccountName.equals(sAccountName) || sAccountName.length() == 0) &&
                                sAccountType != null && (sDefaultAccountType.equals(sAccountType) || sAccountName.length() == 0) &&
                                nSpecialCode != 100)
                        {
                            sDefaultCategory = sCategoryName;
                            break;
                        }

                        bHasRecord = categoryCursor.moveToNext();
                    }

                    categoryCursor.close();
                }
            }
        }

        Log.d("ContactsSync16", METHOD + " returning " + sDefaultCategory);

        return sDefaultCategory;
    }

    /**
     * This will remove any values that are null or blank.
     *
     * @param cv    ContentValue list of values to send to the Android database
     */
    protected void removeBlankValues(ContentValues cv) {
        // Collects the keys of null and empty-string values first and removes them afterwards,
        // since removing inside the loop would change the set being iterated.
        ArrayList<String> arrayEmptyKeys = new ArrayList<String>();

        // Find any values that are either null or blank
        Set<Map.Entry<String, Object>> setKeys = cv.valueSet();
        Iterator<Map.Entry<String, Object>> iteratorKeys = null;
        if (setKeys != null) {
            iteratorKeys = setKeys.iterator();
        }
        if (iteratorKeys != null) {
            while (iteratorKeys.hasNext() == true) {
                Map.Entry<String, Object> entry = iteratorKeys.next();
                if(entry != null) {
                    Object valueObject = entry.getValue();
                    if(valueObject == null) {
                        String sKey = entry.getKey();
                        arrayEmptyKeys.add(sKey);
                    }
                    else if(valueObject instanceof String) {
                        String sValue = (String)valueObject;

                        if(sValue.length() == 0) {
                            String sKey = entry.getKey();
                            arrayEmptyKeys.add(sKey);
                        }
                    }
                }
            }
        }

        // Remove the empty values from the content values
        int nSize = arrayEmptyKeys.size();
        for(int i = 0; i < nSize; i++) {
            String sKey = arrayEmptyKeys.get(i);
            cv.remove(sKey);
        }
    }

    // If a pause was requested, sleep for the requested time with all transactions ended.
    protected void checkPause() {
        // Pause the sync if required
        try {
            if(m_lPauseTime > 0) {
                Log.d("ContactsSync16","Pausing");

                // end all outstanding transactions
                boolean bInTransaction = true;
                int nCloseCount = 0;
                while(bInTransaction == true) {
                    if(App.DB.inTransaction() == true) {
                        nCloseCount++;
                        App.DB.endTransaction();
                        Log.d("ContactsSync16","Ending transaction");
                    }
                    else {
                        break;
                    }
                }

                Thread.sleep(m_lPauseTime);
                m_lPauseTime = 0;

                // Re-open the db transactions
                for(int i = 0; i < nCloseCount; i++) {
                    App.DB.beginTransaction();
                }

                Log.d("ContactsSync16","Unpausing");
            }
        }
        catch(InterruptedException ie) {
            Log.e("ContactsSync16","checkPause()",ie);
        }
    }

    /**
     * True when at least one contact category has an account type that is null or not "-".
     */
    public static boolean IsAnyCategorySyncable() {
        boolean bResult = false;

        // We only care if there are categories that will sync.
        String selection = "(accountType IS NULL OR accountType!=?) AND isContact=?";
        String[] selectArgs = {"-", "1"};
        Cursor cursorCategories = App.DB.getCategoryCursor(1, selection, selectArgs, "specialCode DESC, clxcategory COLLATE NOCASE", false, true);
        if(cursorCategories != null) {
            if(cursorCategories.getCount() > 0) {
                bResult = true;
            }
            cursorCategories.close();
        }

        return bResult;
    }

    @Override
    public ArrayList<ContentValues> getAutocompleteInfo(String sNameStartsWith) {
        return null;
    }

    @Override
    public void pauseSync(long lPauseTime) {
        if(m_bSyncing) {
            m_lPauseTime = lPauseTime;
        }
    }

    /**
     * Result of sync
     * @return true if the sync succeeded.
     */
    @Override
    public boolean getSyncResult() {
        return SYNCRESULT_RESULT;
    }

    @Override
    public boolean getSyncResultNoCategoriesSyncable() {
        return SYNCRESULT_NO_CATEGORIES_SYNCABLE;
    }

    @Override
    public boolean getSyncResultPurged() {
        return SYNCRESULT_PURGED;
    }

    @Override
    public void setSyncCallback(ContactsSync.SyncCallback callback) {
        mSyncCallback = callback;
    }

    @Override
    public boolean commitAndroidChanges() {
        // N/A for this API
        return true;
    }

    @Override
    public void setSyncResult(boolean syncResult) {
        SYNCRESULT_RESULT = syncResult;
    }

    @Override
    public void setSyncResultNoCategoriesSyncable(boolean syncResult) {
        SYNCRESULT_NO_CATEGORIES_SYNCABLE = syncResult;
    }

    @Override
    public void setSyncResultPurged(boolean syncResult) {
        SYNCRESULT_PURGED = syncResult;
    }
}
