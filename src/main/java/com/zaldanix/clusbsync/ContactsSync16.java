package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class ContactsSync16 implements ContactsSyncInterface 
{
    // A contact picture that still has to be written, with the ids of its record
    protected class PictureFile
    {
        public long ID_CL = 0L;
        public long ID_Android = 0L;
        public String File = null;
    }

    private static final String TAG = "ContactsSync16";

    /**
     * These raw numbers are written into the aggregation mode column, so they have to equal the
     * platform's RawContacts aggregation modes.
     */
    private static final int AGGREGATION_MODE_DEFAULT = 0;
    private static final int AGGREGATION_MODE_IMMEDIATE = 1;
    private static final int AGGREGATION_MODE_SUSPENDED = 2;
    private static final int AGGREGATION_MODE_DISABLED = 3;
    
    /**
     * These match the platform's event types, so a stored type of 3 reads back as a birthday.
     */
    private static final int DATETYPE_ANNIVERSARY = 1;     // <anniversary>
    private static final int DATETYPE_OTHER = 2;           // <other>
    private static final int DATETYPE_BIRTHDAY = 3;        // <birthday>

    /**
     * These are the platform's generic data column names. When the type is TYPE_CUSTOM (0), the
     * label column holds the user's own text.
     */
    private static final String TYPE = "data2";             // Type of the entry (Work, Home, Custom, etc)
    private static final String LABEL = "data3";            // Optional Type description
    private static final String DATA = "data1";
    /**
     * This is the platform's work type for an organization row.
     */
    private static final int TYPE_WORK_ORGANIZATION = 1;
    private static final int TYPE_CUSTOM = 0;
    /**
     * This is the platform's default type for a nickname row.
     */
    private static final int TYPE_DEFAULT_NICKNAME = 1;
    
    // Column indexes of an account entry
    private static final int ACCOUNTENTRY_TYPE = 0;
    private static final int ACCOUNTENTRY_NAME = 1;

    /**
     * This is a compile-time constant, so other classes that read it get the value inlined and
     * must be rebuilt if it changes.
     */
    public static final boolean sAPI5 = true;
    
    /**
     * These match the platform's aggregation exception types: 0 lets the platform decide, 1 forces
     * two raw contacts into one contact, and 2 keeps them apart.
     */
    private static final int TYPE_KEEP_AUTOMATIC = 0;
    private static final int TYPE_KEEP_TOGETHER = 1;
    private static final int TYPE_KEEP_SEPARATE = 2;
    /**
     * This is static and not final, so it starts false and one setting is shared by every instance
     * in the process.
     */
    private static boolean USE_MERGED_RECORDS;
    
    private Context mContext = null;
    private ContentResolver mContent = null;
    private Handler mHandler = null;
    private ContactsSync.SyncCallback mSyncCallback = null;
    private long m_lSyncMode = 0L;
    /**
     * This is null until a sync sets it, so it has to be checked before any lookup.
     */
    private Hashtable<Long, Boolean> m_hashSyncedRecords = null;
    private long m_lHighestContactID = 0L;
    /**
     * This table and the reverse table below have to be updated together. Hashtable rejects null
     * keys and values, so a group with no name cannot be stored in either direction.
     */
    private Hashtable<Long, String> m_hashGroupIdToName = null;         // Group ID to group name
    private Hashtable<String, Long> m_hashGroupNameToId = null;         // Reverse Hashtable for the hashtable of Groups
    private boolean m_bCancel = false;
    private long m_lSystemGroupContactsID = 0L;
    private String m_sDataFolder = null;
    private String m_sPictureFolder = null;
    private Hashtable<String, ContactsSync.ClxAccount> m_hashCategoryToAccount = null;
    /**
     * Like the other Hashtable fields, this throws on a null id, so both ids must be known before
     * a pair is stored.
     */
    private Hashtable<Long, Long> m_hashAndroidIdToCLId = null;          // ID_Android to ID_CL mapping
    private Hashtable<String, String> m_hashSyncableAccounts = null;
    private boolean m_bRereadDevice = false;
    private boolean m_bSkipMyContacts = false;
    private boolean m_bSyncUsingCategories = false;
    private boolean m_bSyncAllAndroidToPC = false;
    private boolean m_bSyncAllPCToAndroid = false;
    private ArrayList<Long> m_arraySyncAutoIds = null;
    private Hashtable<String, Boolean> m_hashAndroidFields = null;
    /**
     * Protected so subclasses can see whether a sync is in progress.
     */
    protected boolean m_bSyncing = false;
    private long m_lPauseTime = 0L;
    /**
     * This is the largest number of records grouped into one batch. Protected so subclasses can
     * change it.
     */
    protected int m_iMaxBatchSize = 50;
    /**
     * These two lists start empty rather than null, so they can be appended to before any setup
     * runs.
     */
    private ArrayList<PictureFile> m_arrayPictureFiles = new ArrayList<PictureFile>();
    /**
     * Records collected for the current batch. Each holds its fields by name.
     */
    private ArrayList<HashMap<String, Object>> m_arrayRecordsInBatch = new ArrayList<HashMap<String, Object>>();
    private boolean m_bIsReadAndroidData = false;
    private boolean m_bSyncNotes = true;
    
    /**
     * These all stay null until set, so any query or update made before that would run against a
     * null Uri. The CONTACT_UPDATE_ entries mirror the read entries one for one.
     */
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
     * Reordering these entries moves every column in a cursor built from this projection, so any
     * column index held against it has to move with it. data11 to data14 are not read.
     */
    private final String[] FIELDS2_DATA_ALL = { "data1", "data2", "data3", "data4", "data5", 
                                                "data6", "data7", "data8", "data9", "data10",
                                                "data15", "mimetype", 
                                                "_id","raw_contact_id", "contact_id" };
    
    /**
     * Blank finals: every constructor has to assign each of these exactly once, or the class does
     * not compile. After that they cannot change for the life of the instance.
     */
    private final String FIELD2_EMAIL_DATA;
    private final String FIELD2_EMAIL_TYPE;
    private final String FIELD2_EMAIL_LABEL;
    private final int FIELD2_EMAIL_DATA_COL;
    private final int FIELD2_EMAIL_TYPE_COL;
    private final int FIELD2_EMAIL_LABEL_COL;

    private final String FIELD2_GROUPMEMBERSHIP_GROUPROWID;
    private final int FIELD2_GROUPMEMBERSHIP_GROUPROWID_COL;

    private final String FIELD2_IM_DATA;
    private final String FIELD2_IM_TYPE;
    private final String FIELD2_IM_LABEL;
    private final String FIELD2_IM_PROTOCOL;
    private final String FIELD2_IM_CUSTOM_PROTOCOL;
    private final int FIELD2_IM_DATA_COL;
    private final int FIELD2_IM_TYPE_COL;
    private final int FIELD2_IM_LABEL_COL;
    private final int FIELD2_IM_PROTOCOL_COL;
    private final int FIELD2_IM_CUSTOM_PROTOCOL_COL;

    private final String FIELD2_NICKNAME_NAME;
    private final String FIELD2_NICKNAME_TYPE;
    private final String FIELD2_NICKNAME_LABEL;
    private final int FIELD2_NICKNAME_NAME_COL;
    private final int FIELD2_NICKNAME_TYPE_COL;
    private final int FIELD2_NICKNAME_LABEL_COL;

    private final String FIELD2_NOTE_NOTE;
    private final int FIELD2_NOTE_NOTE_COL;

    private final String FIELD2_ORGANIZATION_COMPANY;
    private final String FIELD2_ORGANIZATION_TYPE;
    private final String FIELD2_ORGANIZATION_LABEL;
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
    
    private final String FIELD2_PHONE_NUMBER;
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
    
    private ClxSimpleDateFormat m_dtFmtEvent;
    
    private String MIMETYPE_EMAIL;
    private String MIMETYPE_GROUPMEMBERSHIP;
        
    private int KIND_EMAIL;
    private int KIND_IM;
    private int KIND_ORGANIZATION;
    private int KIND_PHONE;
    private int KIND_POSTAL;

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
    public boolean SYNCRESULT_PURGED;
    public int SYNCRESULT_CONTACTS_ADDED_TO_DEVICE;
    public int SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE;
    public int SYNCRESULT_CONTACTS_DELETED_TO_DEVICE;
    public int SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE;
    public int SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE;
    public int SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE;
    public int SYNCRESULT_CONTACTS_READ_FROM_DEVICE;
    public int SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE;
    public int SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE;
    public int SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE;
    public int SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE;
    public int SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE;
    public int SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE;
    public int SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE;
    public boolean SYNCRESULT_NO_CATEGORIES_SYNCABLE;
    
	/**
	 * Starts false until setup marks the instance ready.
	 */
	private boolean m_bInitialized;
    public boolean m_bSyncRecordsNotInCLDB;
    private boolean m_bSyncAllCategories;
    private long m_lTotalReadTime;
    private long m_lTotalWriteTime;
    private ArrayList<String> m_arrayTimeUsed;
    private boolean m_bSyncPrivate;
    private String[][] m_sAccountEntries;
    private String[] m_sDefaultAccount;
    private String m_sMotorolaAccountName;
    private String m_sMotorolaAccountType;
    private boolean m_bSyncGroupToCategory;
    private HashMap<String, ContactsSync.ContactGroup> m_hashGroupNameToContactGroup;
    private String m_sDefaultCategory;
    protected boolean m_bUseDedupeConsecutiveLogic;
    /**
     * Both start at zero, so the first record is never counted as a consecutive match.
     */
    protected long m_lLastDedupeId;
    protected int m_iDedupeConsecutiveMatches;
    protected boolean m_bUsingCategoryAccounts;
    protected String m_sDJOGroupName;
}
