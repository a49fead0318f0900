/*
 * Keeps the device contacts provider and the app's contact table in App.DB in step, in both
 * directions. sync() loads settings, forces initializeSync to rebuild the account, category and
 * group maps, and resets the result counters. It then calls syncToCLDB (device to app table) and
 * syncToAndroidDB (app table to device), as the direction and the purge preference allow. Device
 * writes are queued by syncRecordToAndroidDB as ContentProviderOperations plus OperationInfo and
 * PictureFile entries, and commitAndroidChanges applies them in batches before storing new raw
 * contact ids and photos. The current account fields, the cancel flag and the pause time are
 * shared state that many methods rewrite, so call order matters.
 */
package com.zaldanix.clusbsync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.database.Cursor;
import android.content.ContentValues;
import java.util.Date;
import android.media.Ringtone;
import android.media.RingtoneManager;
import java.util.Calendar;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import android.os.Build;
import java.util.Map;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderResult;
import android.provider.CallLog;
import java.util.Iterator;
import java.util.Set;

@SuppressWarnings("deprecation")
public class ContactsSync20 implements ContactsSyncInterface{
	private static final String TAG = "ContactsSync20";

	public static final boolean sAPI5 = true;

    /**
     * When false, syncToCLDB passes a master id of 0 to syncRecordToCLDB2 and never skips raw
     * contacts that share an aggregate. syncDeleteAndroidRecords then advances its device cursor
     * by id alone instead of also hopping over linked records.
     */
    private static boolean USE_MERGED_RECORDS = false;

	/**
	 * Written as DATA2 on every nickname row syncRecordToAndroidDB builds, whatever type the
	 * device row had before.
	 */
	private static final int TYPE_DEFAULT_NICKNAME = 1;

	// Generic data column names of the contacts provider
	private static final String DATA = "data1";
	/**
	 * Generic data-row column names whose meaning depends on the row's mimetype, which is why the
	 * FIELD2 constants of several kinds resolve to the same strings.
	 */
	private static final String TYPE = "data2";
	private static final String LABEL = "data3";

	/**
	 * One entry per app record queued in m_arrayOps. Index is the position in that list of the
	 * record's first operation, which for a new contact is the raw contact insert, and
	 * commitAndroidChanges reads results[Index] to get the inserted raw contact uri. ID_Android
	 * stays 0 for new contacts and holds the existing raw id otherwise.
	 */
	protected class OperationInfo
	{
		public long   ID_CL      = 0;
		public long   ID_Android = 0;
		public int    Index      = -1;

		protected OperationInfo()
		{
			ID_CL = 0;
			ID_Android = 0;
			Index = -1;
		}
    }

	/**
	 * A contact photo waiting to be written after the batch is applied, because a new contact's
	 * raw id only exists once applyBatch has run. File is the picture path stored on the app
	 * record. When ID_Android is still 0, commitAndroidChanges fills it from the batch results and
	 * then calls putContactPhoto.
	 */
	protected class PictureFile
	{
		public long   ID_CL      = 0;
		public long   ID_Android = 0;
		public String File      = null;

		protected PictureFile()
		{
			ID_CL = 0;
			ID_Android = 0;
			File = null;
		}
    }

	private Context 		mContext 			= null; //!< Context used for account and group lookups
//!< Content resolver to use for manipulating contacts
	private ContentResolver mContent = null;
	private Handler mHandler = null;
	private ContactsSync.SyncCallback 	mSyncCallback	= null; // Receives the current conduit syncing and the sync progress

    private long m_lSyncMode = 0;       // The value passed into syncToCLDB()
	/**
	 * Raw contact ids that commitAndroidChanges has just written to the device in this pass.
	 * syncToCLDB skips them so that records pushed out are not read straight back. initializeSync
	 * replaces it with an empty table.
	 */
	private Hashtable<Long, Boolean> m_hashSyncedRecords = null;
    /**
     * Raised by both the device scan and commitAndroidChanges, then saved as the lastContactId
     * preference. Incremental mode 1 and getNewAndroidContactCount only look at raw ids above that
     * saved value.
     */
    private long m_lHighestContactID = 0;               // the highest ID from Android

    private Hashtable<Long, String> m_hashGroupIdToName = null; // group id to group name map
	private Hashtable<Long,String>  m_hashGroupIdToType = null; //!< Map of group id to type
	private Hashtable<String,Long>  m_hashGroupNameToId = null; //!< Map of name to group ids
	private boolean 			m_bCancel				= false; // Setting this to true will cancel the sync process
    /**
     * Row id of the group that buildGroupMap identifies as the system contacts group. It is 0 when
     * none was found, and syncRecordToAndroidDB then adds no membership in it.
     */
    private long m_lSystemGroupContactsID = 0L;

	/**
	 * Database storage folder taken from App.getStorageLocationDb in the constructor.
	 */
	private String m_sDataFolder = null;
	/**
	 * Folder that getContactPhoto writes its picture_<id>.jpg files into; initializeSync creates
	 * it when it is absent.
	 */
	private String m_sPictureFolder = null;

	/**
	 * Keys are first-category names in upper case, with "" standing for all other categories;
	 * values are the account that records of that category go to. Built by
	 * buildCategoryToAccountMap and read only through getAccountByCategory.
	 */
	private Hashtable<String, ContactsSync.ClxAccount> m_hashCategoryToAccount = null;
    private Hashtable<Long, Long> m_hashAndroidIdToCLId = null; // Contains Key = Android ID, Value = CL ID
	/**
	 * Keys are lower-case "name;type" strings. The value is the category bound to that account, or
	 * "-" for the default account entry. initializeSync sets it to null so that
	 * initializeAccountsArray rebuilds it.
	 */
	private Hashtable<String,String>m_hashSyncableAccounts		    = null; // <AccountName, AccountType>
	/**
	 * Both flags come from preferences in initializeSync. commitAndroidChanges clears them and
	 * saves false when a batch fails in the way it links to group rows, so later passes queue no
	 * such memberships.
	 */
	private boolean m_bAddDJOGroup = true;
	private boolean m_bAddSystemGroup = true;

    private String  m_sAccountName = null;          // the short name of the account
    private String  m_sAccountType = null;          // the Android Account type
	/**
	 * Filled by loadDefaultAccount from the accountContactDefault preference, written as
	 * "type;name". Used for new records when no category account applies.
	 */
	private String m_sDefaultAccountName = null;
	private String m_sDefaultAccountType = null;
	/**
	 * When true, every scanned device record is copied regardless of version. It is set when
	 * accounts are passed in or the lastTrackCheck preference is 0, and it also suppresses the
	 * delete pass.
	 */
	private boolean m_bRereadDevice = false;
	private boolean m_bSkipMyContacts = false;

    /**When set, the account is picked from the record's category. */
    private boolean m_bSyncUsingCategories     = false;
    private boolean m_bSyncAllAndroidToPC = false; // Set when syncToCLDB() is passed a list of accounts
	/**
	 * Read by buildCategoryToAccountMap: when category accounts are off and this flag is set,
	 * every category counts as syncable.
	 */
	private boolean m_bSyncAllPCToAndroid = false;
	/**
	 * App record ids given to sync(long, ArrayList). While set, syncToCLDB skips device records
	 * mapped to other app ids, and syncToAndroidDB pushes each listed id at the end. It stays set
	 * after that call returns.
	 */
	private ArrayList<Long> m_arraySyncAutoIds = null;
	/**
	 * Cache of provider columns keyed by the upper-cased uri text plus the column name; filled
	 * lazily by isField through buildFieldMap.
	 */
	private Hashtable<String, Boolean> m_hashAndroidFields = null;

	// This will be set to true if a sync is currently in progress
	protected boolean m_bSyncing = false;

    // time in milliseconds to wait for the current pause to be over
    private long m_lPauseTime = 0;    

	/**
	 * Pending batch of provider operations. syncRecordToAndroidDB creates it on first use, and
	 * commitAndroidChanges empties it whether or not the batch succeeded.
	 */
	private ArrayList<ContentProviderOperation> m_arrayOps = null;
	/**
	 * Its size is the number of records in the current batch, which syncRecordToAndroidDB compares
	 * with m_iMaxBatchSize to decide when to flush.
	 */
	private ArrayList<OperationInfo>    m_arrayOperationInfo = new ArrayList<OperationInfo>();
	/**
	 * Records per batch. initializeSync loads it from the contactBatchSize preference, and each
	 * failed batch halves and saves it, never going below 1. Over repeated failures a default of
	 * 50 goes to 25, 12, 6, 3 and then 1.
	 */
	protected int m_iMaxBatchSize = 50;

    // the picture files to set as Contact photos
    private ArrayList<PictureFile> m_arrayPictureFiles = new ArrayList<PictureFile>();

	/**
	 * Each map holds the "lAutoid" and "lRawContactID" a record was queued with.
	 * commitAndroidChanges uses them to rebuild a failed batch by calling syncRecordToAndroidDB
	 * again for every entry.
	 */
	private ArrayList<HashMap<String, Object>>    m_arrayRecordsInBatch = new ArrayList<HashMap<String, Object>>();

	// Set by sync() from its bIsReadAndroidData argument
	private boolean m_bIsReadAndroidData = false;

	// Sync Options
	private boolean						m_bSyncNotes                   = true;
	/**
	 * From the syncBirthdaysAnniversary preference; gates event rows in both directions.
	 */
	private boolean m_bSyncBirthdayAnniversary = false;

	/**
	 * Read-side provider uris, set in the constructor. Several point at the same Data table and
	 * differ only in the selection they are queried with.
	 */
	private Uri CONTACT_URI = null;
	private Uri CONTACT_NAME_URI = null;
	private Uri CONTACT_EMAIL_URI = null;
	private Uri CONTACT_PHONE_URI = null;
	private Uri CONTACT_ORGANIZATION_URI = null;
 	private Uri 	CONTACT_GROUP_URI 				= null;	//!< URI for source contact group
	private Uri CONTACT_GROUPMEMBERSHIP_URI = null;
	private Uri CONTACT_ADDRESS_URI = null;
	private Uri CONTACT_NOTES_URI = null;
	private Uri CONTACT_IM_URI = null;
	private Uri CONTACT_WEBSITE_URI = null;
	private Uri CONTACT_NICKNAME_URI = null;
	private Uri CONTACT_PHOTO_URI = null;

	private Uri CONTACT_AGGREGATION_EXCEPTIONS = null;

	/**
	 * Write-side uris: raw contact inserts go to RawContacts, field rows and photos to Data, and
	 * group rows to Groups.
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

	/**
	 * Selections built in the constructor. Most match a data row through either raw_contact_id or
	 * contact_id, as two placeholders in that order, with the mimetype concatenated in as a
	 * literal.
	 */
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

	/**
	 * Projections whose column order is relied on by position wherever their cursors are read.
	 */
	private String[] CONTACT_URI_FIND_PROJECTION = null;
	private String[] CONTACT_URI_VERSION_PROJECT = null;
	private String[] CONTACT_URI_ACCOUNT_PROJECTION = null;
	private String[] FIELDS_NAME = null;
	private String[] FIELDS_EMAIL = null;
	private String[] FIELDS_PHONE = null;
 	private String  FIELDS_GROUP[]                  = null;	//!< Group fields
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

	/**
	 * Set to the raw_contact_id column name; deleteRecord, deleteDataRows and findFirstDataRow
	 * filter on it.
	 */
	private String FIELD_CONTACTID = null;

	/**
	 * The data-row mimetype column, used in delete filters and photo inserts.
	 */
	private String FIELD_MIMETYPE = null;
	private String FIELD_KIND = null;
	private String 	FIELD_ROWID 					= null; //!< Row ID field
	private String FIELD_VERSION = null;
	private String 	FIELD_DELETED 					= null; //!< Field marking a record as a deleted record
	private String 	FIELD_ACCOUNTNAME 				= null; //!< Field name assigned to the account name
	private String 	FIELD_ACCOUNTTYPE 				= null; //!< Field name assigned to the account type

	/**
	 * Group system id column. A value of "Contacts" marks the system contacts group in
	 * buildGroupMap and getSystemGroupContacts.
	 */
	private String FIELD_SYSTEMID = null;

	/**
	 * Raw contact aggregation mode column, set to disabled on inserts when canSetAggregationMode
	 * allows it.
	 */
	private String FIELD_AGGREGATION_MODE = null;
	private String 	FIELD_MASTER_CONTACTID 			= null; //!< Field used for the master contact ID when dealing with merged contacts

	/**
	 * Custom ringtone column. It exists on both raw contacts and aggregate contacts, and
	 * syncRecordToAndroidDB writes the aggregate row.
	 */
	private String FIELD_CUSTOM_RINGTONE = null;

	/**
	 * Each FIELD2 name pairs a data column with a _COL position. Email keeps the ContactsContract
	 * names with positions 0 to 2; the other kinds are blank finals that the constructor assigns.
	 */
	private final String FIELD2_EMAIL_DATA = ContactsContract.CommonDataKinds.Email.DATA;
	private final String FIELD2_EMAIL_TYPE = ContactsContract.CommonDataKinds.Email.TYPE;
	private final String FIELD2_EMAIL_LABEL = ContactsContract.CommonDataKinds.Email.LABEL;
	private final int FIELD2_EMAIL_DATA_COL = 0;
	private final int FIELD2_EMAIL_TYPE_COL = 1;
	private final int FIELD2_EMAIL_LABEL_COL = 2;

	private final String FIELD2_GROUPMEMBERSHIP_GROUPROWID = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID;
	/**
	 * Blank finals such as this one must be assigned exactly once, which the constructor does.
	 */
	private final int FIELD2_GROUPMEMBERSHIP_GROUPROWID_COL;

	private final String FIELD2_IM_DATA = ContactsContract.CommonDataKinds.Im.DATA;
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

    /** Requested data fields for when querying for contact data detail records */
    private final String[] FIELDS2_DATA_ALL = {
            "data1",           
            "data2",    
            "data3",     
            "data4",        
            "data5",        
            "data6",        
            "data7",        
            "data8",        
            "data9",        
            "data10",       
            "data15",       
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data._ID,
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.Data.CONTACT_ID };      

	/**
	 * Positions in FIELDS2_DATA_ALL: data1 to data10 take 0 to 9 and data15 takes 10, then come
	 * mimetype at 11, _id at 12, raw_contact_id at 13 and contact_id at 14. syncRecordToCLDB2
	 * reads the same positions as literals, so reordering that array changes what it reads.
	 */
	private final int FIELD2_MIMETYPE_COL;
	private final int FIELD2_RAWCONTACTID_COL;
	private final int FIELD2_CONTACTID_COL;

	private final String FIELD2_MIMETYPE;

	private final String FIELD2_RAWCONTACTID;

	// Event/birthday/anniversary fields
	private final String FIELD2_EVENT_DATE;
	private final String FIELD2_EVENT_TYPE;

	private final int FIELD2_EVENT_DATE_COL;
	private final int FIELD2_EVENT_TYPE_COL;

	/**
	 * Column names of an aggregation exception row, which pairs two raw contacts with a keep type.
	 */
	private final String FIELD2_RAW_CONTACT_ID1;
	private final String FIELD2_RAW_CONTACT_ID2;

	private final String FIELD2_TYPE;

	/**
	 * Position 0 (data1) of a dispatch row, the value syncRecordToCLDB2 stores as a phone number.
	 */
	private final int FIELD2_DIRECTCONNECT_NUMBER_COL;

    private ClxSimpleDateFormat m_dtFmtEvent;   // format for birthday/anniversary event fields

	/**
	 * Plain mimetype strings. syncRecordToCLDB2 accepts email rows of either this type or
	 * MIMETYPE_EMAIL2.
	 */
	private String MIMETYPE_EMAIL;
	private String MIMETYPE_GROUPMEMBERSHIP;

	private int KIND_EMAIL;
	private int KIND_IM;
	private int KIND_ORGANIZATION;
	private int KIND_PHONE;
	private int KIND_POSTAL;

	/**
	 * Mimetypes from ContactsContract.CommonDataKinds, assigned in the constructor. They also
	 * serve as the prefix of the match keys that syncRecordToAndroidDB builds for existing rows.
	 */
	private String MIMETYPE_NAME2;
	private String MIMETYPE_PHONE2;
	private String MIMETYPE_EMAIL2;
	private String MIMETYPE_GROUPMEMBERSHIP2;

    private String MIMETYPE_POSTALADDRESS2 = null;
    private String MIMETYPE_ORGANIZATION2 = null;
	private String MIMETYPE_NOTE2;
	private String MIMETYPE_IM2;
	private String MIMETYPE_WEBSITE2;
	private String MIMETYPE_NICKNAME2;
	private String MIMETYPE_PHOTO2;

	/**
	 * Event mimetype used for birthday and anniversary rows in both directions.
	 */
	private String MIMETYPE_EVENT;

	private String MIMETYPE_HTC_EVENT;
    private String MIMETYPE_DISPATCH;             // direct connect number

	/**
	 * Values of the raw contact aggregation mode column.
	 */
	private static final int AGGREGATION_MODE_DEFAULT = 0;
	private static final int AGGREGATION_MODE_IMMEDIATE = 1;
	private static final int AGGREGATION_MODE_SUSPENDED = 2;
	private static final int AGGREGATION_MODE_DISABLED = 3;

	/**
	 * Values of the aggregation exception type column.
	 */
	private static final int TYPE_KEEP_AUTOMATIC = 0;
	private static final int TYPE_KEEP_TOGETHER = 1;
	private static final int TYPE_KEEP_SEPARATE = 2;

	private static final int TYPE_WORK_ORGANIZATION = 1;

	private static final int TYPE_CUSTOM = 0;

	/**
	 * The same numbers as ContactsContract Event.TYPE_ANNIVERSARY, TYPE_OTHER and TYPE_BIRTHDAY.
	 * syncRecordToCLDB2 stores only birthday and anniversary and drops other event types.
	 */
	private static final int DATETYPE_ANNIVERSARY = 1;
	private static final int DATETYPE_OTHER = 2;
	private static final int DATETYPE_BIRTHDAY = 3;

	// Indexes into an account entry
	private static final int ACCOUNTENTRY_TYPE = 0;
	private static final int ACCOUNTENTRY_NAME = 1;

	// Results of the last sync, set by sync()
	public boolean SYNCRESULT_RESULT                        			= false;

    /**
     * Set by syncToAndroidDB after purgeContacts succeeds.
     */
    public boolean SYNCRESULT_PURGED = false;
	/**
	 * TO_DEVICE counters are raised by syncToAndroidDB; FROM_DEVICE and READ counters by
	 * syncToCLDB, syncRecordToCLDB2 and syncDeleteAndroidRecords. sync() zeroes all of them at the
	 * start of each pass.
	 */
	public int     SYNCRESULT_CONTACTS_ADDED_TO_DEVICE      			= 0;
	public int     SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE    		    = 0;
	public int     SYNCRESULT_CONTACTS_DELETED_TO_DEVICE                = 0;
	public int     SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE           = 0;
	public int     SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE         = 0;
	public int     SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE         = 0;

    // Sync result counters
    public int SYNCRESULT_CONTACTS_READ_FROM_DEVICE = 0;
    public int SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE = 0;
//!< Number of Android contacts successfully deleted
    public int SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE = 0;
    //Sync results

    public int SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE = 0;
    public int SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE = 0;
//!< Number of Android contacts that couldn't be deleted

    public int SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE = 0;
	public int     SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE       = 0;
    public int SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE = 0;

	/**
	 * Set when sync() finds no category enabled for contacts and returns without syncing.
	 */
	public boolean SYNCRESULT_NO_CATEGORIES_SYNCABLE					= false;

	/**
	 * Guards initializeSync so that its heavy setup runs once per instance unless a caller forces
	 * it; sync() always forces it.
	 */
	private boolean m_bInitialized;

	public boolean m_bSyncRecordsNotInCLDB;
	/**
	 * When true, isCategorySyncable accepts every record; buildCategoryToAccountMap decides it.
	 */
	private boolean m_bSyncAllCategories;

    private long m_lTotalReadTime = 0; // Total time spent reading android records
    private long m_lTotalWriteTime = 0; // Total time spent writing android records

  /***************************************************************************************
   * DEBUG - Time tracking logging
   **************************************************************************************/
  private ArrayList<String> m_arrayTimeUsed;
    /**
     * Passed to getContactIds in syncToAndroidDB. initializeSync sets it from the syncPrivate
     * preference, whose default is 1.
     */
    private boolean          m_bSyncPrivate                = false;
    private String[][] m_sAccountEntries = null; // Each row in this list contains the account type (index 0) and account name (index 1) to use

	/**
	 * The accountContactDefault preference split on ";". Only a two-part value fills the default
	 * account.
	 */
	private String[] m_sDefaultAccount;

	/**
	 * Filled by findMotorolaAccount; isMotorolaAccount() reports whether a name was found.
	 */
	private String m_sMotorolaAccountName;
	private String m_sMotorolaAccountType;

	/**
	 * From the syncGroupToCategory preference; isGroupSupported returns it on API levels above
	 * DONUT.
	 */
	private boolean m_bSyncGroupToCategory;
	private HashMap<String, ContactsSync.ContactGroup> m_hashGroupNameToContactGroup = null; //!< Map of group name-account name-account type to ContactGroup object	

	/**
	 * From getDefaultCategory. syncRecordToCLDB2 gives new records this category when their
	 * account has none.
	 */
	private String m_sDefaultCategory;

	// State for detecting consecutive duplicate ids
	protected boolean m_bUseDedupeConsecutiveLogic;
	/**
	 * Consecutive-match state for deduplication in syncRecordToCLDB2: the last matched app id, and
	 * how many matches in a row were exactly one above the previous one.
	 */
	protected long    m_lLastDedupeId;
	protected int     m_iDedupeConsecutiveMatches;
// TRUE if the contacts will end up in an account based on category
    protected boolean m_bUsingCategoryAccounts = false;

	/**
	 * App name plus " Group". syncRecordToAndroidDB adds contacts of the app's own account type to
	 * this device group, creating the group when it is missing.
	 */
	protected String					m_sDJOGroupName = null;

	/**
	 * ContactsSync20 constructor
	 * @param context
	 * @param handler
	 */
	public ContactsSync20(Context context, Handler handler){
		// Column names and _COL positions for each data kind. A _COL of n refers to data(n+1) in a
		// data1..data10 projection, so the IM protocol at position 4 is data5 and the custom
		// protocol at 5 is data6.
		FIELD2_GROUPMEMBERSHIP_GROUPROWID_COL = 0;
		
		FIELD2_IM_TYPE = ContactsContract.CommonDataKinds.Im.TYPE;
		FIELD2_IM_LABEL = ContactsContract.CommonDataKinds.Im.LABEL;
		FIELD2_IM_PROTOCOL = ContactsContract.CommonDataKinds.Im.PROTOCOL;
		FIELD2_IM_CUSTOM_PROTOCOL = ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL;
		FIELD2_IM_DATA_COL = 0;
		FIELD2_IM_TYPE_COL = 1;
		FIELD2_IM_LABEL_COL = 2;
		FIELD2_IM_PROTOCOL_COL = 4;
		FIELD2_IM_CUSTOM_PROTOCOL_COL = 5;
		
		FIELD2_NICKNAME_NAME = ContactsContract.CommonDataKinds.Nickname.NAME;
		FIELD2_NICKNAME_TYPE = ContactsContract.CommonDataKinds.Nickname.TYPE;
		FIELD2_NICKNAME_LABEL = ContactsContract.CommonDataKinds.Nickname.LABEL;
		FIELD2_NICKNAME_NAME_COL = 0;
		FIELD2_NICKNAME_TYPE_COL = 1;
		FIELD2_NICKNAME_LABEL_COL = 2;
		
		FIELD2_NOTE_NOTE = ContactsContract.CommonDataKinds.Note.NOTE;
		FIELD2_NOTE_NOTE_COL = 0;

		FIELD2_ORGANIZATION_COMPANY = ContactsContract.CommonDataKinds.Organization.COMPANY;
		FIELD2_ORGANIZATION_TYPE = ContactsContract.CommonDataKinds.Organization.TYPE;
		FIELD2_ORGANIZATION_LABEL = ContactsContract.CommonDataKinds.Organization.LABEL;
		FIELD2_ORGANIZATION_TITLE = ContactsContract.CommonDataKinds.Organization.TITLE;
		FIELD2_ORGANIZATION_DEPARTMENT = ContactsContract.CommonDataKinds.Organization.DEPARTMENT;
		FIELD2_ORGANIZATION_JOB_DESCRIPTION = ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION;
		FIELD2_ORGANIZATION_SYMBOL = ContactsContract.CommonDataKinds.Organization.SYMBOL;
		FIELD2_ORGANIZATION_PHONETIC_NAME = ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME;
		FIELD2_ORGANIZATION_OFFICE_LOCATION = ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION;
		FIELD2_ORGANIZATION_PHONETIC_NAME_STYLE = ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME_STYLE;
		FIELD2_ORGANIZATION_COMPANY_COL = 0;
		FIELD2_ORGANIZATION_TYPE_COL = 1;
		FIELD2_ORGANIZATION_LABEL_COL = 2;
		FIELD2_ORGANIZATION_TITLE_COL = 3;
		FIELD2_ORGANIZATION_DEPARTMENT_COL = 4;
		FIELD2_ORGANIZATION_JOB_DESCRIPTION_COL = 5;
		FIELD2_ORGANIZATION_SYMBOL_COL = 6;
		FIELD2_ORGANIZATION_PHONETIC_NAME_COL = 7;
		FIELD2_ORGANIZATION_OFFICE_LOCATION_COL = 8;
		// Organization positions follow data1 to data10 in contract order, so the phonetic name
		// style at 9 is data10.
		FIELD2_ORGANIZATION_PHONETIC_NAME_STYLE_COL = 9;

		FIELD2_PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
		FIELD2_PHONE_TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;
		FIELD2_PHONE_LABEL = ContactsContract.CommonDataKinds.Phone.LABEL;
		FIELD2_PHONE_NUMBER_COL = 0;
		FIELD2_PHONE_TYPE_COL = 1;
		FIELD2_PHONE_LABEL_COL = 2;
		
		FIELD2_PHOTO_PHOTO = ContactsContract.CommonDataKinds.Photo.PHOTO;
		FIELD2_PHOTO_PHOTO_COL = 10; // make a value greater than above so caller can access this last for reading/writing the photo

		FIELD2_RELATION_NAME = ContactsContract.CommonDataKinds.Relation.NAME;
		FIELD2_RELATION_TYPE = ContactsContract.CommonDataKinds.Relation.TYPE;
		FIELD2_RELATION_LABEL = ContactsContract.CommonDataKinds.Relation.LABEL;
		FIELD2_RELATION_NAME_COL = 0;
		FIELD2_RELATION_TYPE_COL = 1;
		FIELD2_RELATION_LABEL_COL = 2;

		// Structured name and postal columns are given as raw data column names rather than
		// contract constants; their positions again follow data1 to data10.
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

		FIELD2_WEBSITE_URL = ContactsContract.CommonDataKinds.Website.URL;
		FIELD2_WEBSITE_TYPE = ContactsContract.CommonDataKinds.Website.TYPE;
		FIELD2_WEBSITE_LABEL = ContactsContract.CommonDataKinds.Website.LABEL;
		FIELD2_WEBSITE_URL_COL = 0;
		FIELD2_WEBSITE_TYPE_COL = 1;
		FIELD2_WEBSITE_LABEL_COL = 2;

		FIELD2_MIMETYPE = ContactsContract.Data.MIMETYPE;
		FIELD2_MIMETYPE_COL = 11; // make a value greater than above so caller can access this last for reading/writing the photo	
		// Position 12 of FIELDS2_DATA_ALL is Data._ID, which no constant here refers to.
		FIELD2_RAWCONTACTID_COL = 13;
		FIELD2_CONTACTID_COL = 14;

		FIELD2_RAWCONTACTID = ContactsContract.Data.RAW_CONTACT_ID;

		// Event rows keep the date in START_DATE (data1) and the type in data2.
		FIELD2_EVENT_DATE = ContactsContract.CommonDataKinds.Event.START_DATE;
		FIELD2_EVENT_TYPE = ContactsContract.CommonDataKinds.Event.TYPE;
		FIELD2_EVENT_DATE_COL = 0;
		FIELD2_EVENT_TYPE_COL = 1;
		
		FIELD2_RAW_CONTACT_ID1 = ContactsContract.AggregationExceptions.RAW_CONTACT_ID1;
		FIELD2_RAW_CONTACT_ID2 = ContactsContract.AggregationExceptions.RAW_CONTACT_ID2;
		FIELD2_TYPE = ContactsContract.AggregationExceptions.TYPE;
		
		FIELD2_DIRECTCONNECT_NUMBER_COL = 0;
		
		// Event dates are written and parsed as a four-digit year, a two-digit month and a
		// two-digit day joined by hyphens; both directions use this one formatter.
		m_dtFmtEvent = new ClxSimpleDateFormat("yyyy-MM-dd");
		
		// Hard-coded mimetype strings; the KIND numbers are kept as fields alongside them.
		MIMETYPE_EMAIL = "vnd.android.cursor.item/email";
		MIMETYPE_GROUPMEMBERSHIP = "vnd.android.cursor.item/group_membership";
		KIND_EMAIL = 1;
		KIND_IM = 3;
		KIND_ORGANIZATION = 4;
		KIND_PHONE = 5;
		KIND_POSTAL = 2;
		
		MIMETYPE_NAME2 = StructuredName.CONTENT_ITEM_TYPE;
		MIMETYPE_PHONE2 = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
		MIMETYPE_EMAIL2 = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
		MIMETYPE_GROUPMEMBERSHIP2 = ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE;
		MIMETYPE_POSTALADDRESS2 = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
		MIMETYPE_ORGANIZATION2 = ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE;
		MIMETYPE_NOTE2 = ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE;
		MIMETYPE_IM2 = ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE;
		MIMETYPE_WEBSITE2 = ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE;
		MIMETYPE_NICKNAME2 = Nickname.CONTENT_ITEM_TYPE;
		MIMETYPE_PHOTO2 = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
		MIMETYPE_EVENT = Event.CONTENT_ITEM_TYPE;
		MIMETYPE_HTC_EVENT = "vnd.android.cursor.item/htc_event_v2";
		MIMETYPE_DISPATCH = "vnd.android.cursor.item/dispatch_v2";
		
		// Counters start at zero, and sync() clears them again before each pass.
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
		SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE = 0;
		SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE = 0;
		SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE = 0;
		SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE = 0;
		SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE = 0;
		SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE = 0;	
		SYNCRESULT_NO_CATEGORIES_SYNCABLE = false;

		m_bInitialized = false;
		m_bSyncRecordsNotInCLDB = false;
		m_bSyncAllCategories = false;
		m_lTotalReadTime = 0;
		m_lTotalWriteTime = 0;

		m_arrayTimeUsed = new ArrayList<>();
		// Private records sync by default until initializeSync reads the syncPrivate preference.
		m_bSyncPrivate = true;
		m_sAccountEntries = null;	
		m_sDefaultAccount = null;	
		m_sMotorolaAccountName = null;
		m_sMotorolaAccountType = null;
		m_bSyncGroupToCategory = false;
		m_hashGroupNameToContactGroup = null;
		m_sDefaultCategory = null;
		m_bUseDedupeConsecutiveLogic = false;
		m_lLastDedupeId = 0;
		m_iDedupeConsecutiveMatches = 0;
		m_bUsingCategoryAccounts = false;
		m_sDJOGroupName = null;
		
		// context must not be null, because the resolver, the storage folders and the app name all
		// come from it. The static helpers build throwaway instances with a null handler.
		this.mContext = context;
		mContent = context.getContentResolver();
		this.mHandler = handler;
		this.m_sDataFolder = App.getStorageLocationDb(context);
		this.m_sPictureFolder = App.getStorageLocationPictures(context);
		// Used as the title of the app's device group.
		m_sDJOGroupName = context.getString(R.string.app_name) + " Group";
		
		// CONTACT_URI and CONTACT_NAME_URI both address raw contacts. Phone, email and address use
		// their kind-specific data uris, and the remaining kinds share Data.
		CONTACT_URI = ContactsContract.RawContacts.CONTENT_URI;
		CONTACT_NAME_URI = ContactsContract.RawContacts.CONTENT_URI;
		CONTACT_EMAIL_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		CONTACT_PHONE_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		CONTACT_ORGANIZATION_URI = Data.CONTENT_URI;
		CONTACT_GROUP_URI = ContactsContract.Groups.CONTENT_URI;
		CONTACT_ADDRESS_URI = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
		CONTACT_IM_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_NOTES_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_NICKNAME_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_WEBSITE_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_GROUPMEMBERSHIP_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_PHOTO_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_AGGREGATION_EXCEPTIONS = AggregationExceptions.CONTENT_URI;
		
		// Only raw contact inserts and group rows go to their own tables; every field row is
		// written through Data.
		CONTACT_UPDATE_URI = ContactsContract.RawContacts.CONTENT_URI;
		CONTACT_UPDATE_NAME_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_UPDATE_EMAIL_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_UPDATE_PHONE_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_UPDATE_ORGANIZATION_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_UPDATE_GROUPMEMBERSHIP_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_UPDATE_GROUP_URI = ContactsContract.Groups.CONTENT_URI;
		CONTACT_UPDATE_ADDRESS_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_UPDATE_NOTES_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_UPDATE_IM_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_UPDATE_WEBSITE_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_UPDATE_NICKNAME_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_UPDATE_PHOTO_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_UPDATE_AGGREGATION_EXCEPTIONS = AggregationExceptions.CONTENT_URI;
		
		// Column lists per kind. FIELDS_PHOTO positions 0 and 1 are the insert columns that
		// putContactPhoto uses.
		FIELDS_NAME = new String[] { StructuredName.DISPLAY_NAME, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME, StructuredName.PREFIX, StructuredName.MIDDLE_NAME, StructuredName.SUFFIX};
		FIELDS_EMAIL = new String[] { ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE};
		FIELDS_PHONE = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE};
		// buildGroupMap and lookupGroupName read positions 0 (title), 1 (_id), 2 (system_id) and 4
		// and 5 (the account columns).
		FIELDS_GROUP = new String[] { "title", BaseColumns._ID, "system_id", "group_visible", ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME};
		// purgeContacts reads position 1, the group row id, from membership rows.
		FIELDS_GROUPMEMBERSHIP = new String[] { ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID};
		FIELDS_ADDRESS = new String[] { 
			StructuredPostal.FORMATTED_ADDRESS, StructuredPostal.TYPE, 
			StructuredPostal.LABEL, StructuredPostal.STREET, StructuredPostal.POBOX, 
			StructuredPostal.NEIGHBORHOOD, StructuredPostal.CITY, StructuredPostal.REGION,
			StructuredPostal.POSTCODE, StructuredPostal.COUNTRY};
		FIELDS_ORGANIZATION = new String[] { 
			FIELD2_ORGANIZATION_COMPANY, FIELD2_ORGANIZATION_TYPE, 
			FIELD2_ORGANIZATION_LABEL, FIELD2_ORGANIZATION_TITLE, FIELD2_ORGANIZATION_DEPARTMENT, 
			FIELD2_ORGANIZATION_JOB_DESCRIPTION, FIELD2_ORGANIZATION_SYMBOL, FIELD2_ORGANIZATION_PHONETIC_NAME,
			FIELD2_ORGANIZATION_OFFICE_LOCATION, BaseColumns._ID};
		FIELDS_NOTES = new String[] { ContactsContract.CommonDataKinds.Note.NOTE};
		FIELDS_IM = new String[] { ContactsContract.CommonDataKinds.Im.DATA, ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.LABEL, ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL};
		FIELDS_WEBSITE = new String[] { ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.URL, ContactsContract.CommonDataKinds.Website.LABEL};
		FIELDS_NICKNAME = new String[] { ContactsContract.CommonDataKinds.Nickname.NAME, ContactsContract.CommonDataKinds.Nickname.TYPE, ContactsContract.CommonDataKinds.Nickname.LABEL};
		FIELDS_DELETED = new String[] { ContactsContract.RawContacts._ID};
		FIELDS_PHOTO = new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO, ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID};				
		// isField builds the column cache from the provider on first use. The third column,
		// PHOTO_URI, is only requested where Data exposes it, and getContactPhoto checks the array
		// length before reading position 2.
		if (isField(CONTACT_PHOTO_URI, ContactsContract.CommonDataKinds.Photo.PHOTO_URI)){
			FIELDS_PHOTO = new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO, ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Photo.PHOTO_URI};
		}
		// Matches one raw contact by _id and takes a single argument.
		CONTACT_URI_SELECTION = BaseColumns._ID + "=?";
		// The two placeholders take the raw contact id and then the contact id. The mimetype is
		// part of the string, not an argument.
		CONTACT_NAME_URI_SELECTION = "(" + ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + ContactsContract.Data.CONTACT_ID + "=?) AND " + ContactsContract.Data.MIMETYPE + "='" + MIMETYPE_NAME2 + "'";
		CONTACT_EMAIL_URI_SELECTION = "(" + ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + ContactsContract.Data.CONTACT_ID + "=?) ";
		CONTACT_PHONE_URI_SELECTION = "(" + ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + ContactsContract.Data.CONTACT_ID + "=?) ";
		CONTACT_GROUP_URI_SELECTION = "title=?";
		CONTACT_IM_URI_SELECTION = "(" + ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + ContactsContract.Data.CONTACT_ID + "=?) AND " + ContactsContract.Data.MIMETYPE + "='" + MIMETYPE_IM2 + "'";
		CONTACT_ADDRESS_URI_SELECTION = "(" + ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + ContactsContract.Data.CONTACT_ID + "=?) ";	
		CONTACT_ORGANIZATION_URI_SELECTION = "(" + ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + ContactsContract.Data.CONTACT_ID + "=?) AND " + ContactsContract.Data.MIMETYPE + "='" + MIMETYPE_ORGANIZATION2 + "'";	
		CONTACT_NOTES_URI_SELECTION = "(" + ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + ContactsContract.Data.CONTACT_ID + "=?) AND " + ContactsContract.Data.MIMETYPE + "='" + MIMETYPE_NOTE2 + "'";
		CONTACT_NICKNAME_URI_SELECTION = "(" + ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + ContactsContract.Data.CONTACT_ID + "=?) AND " + ContactsContract.Data.MIMETYPE + "='" + MIMETYPE_NICKNAME2 + "'";
		CONTACT_WEBSITE_URI_SELECTION = "(" + ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + ContactsContract.Data.CONTACT_ID + "=?) AND " + ContactsContract.Data.MIMETYPE + "='" + MIMETYPE_WEBSITE2 + "'";
		// Raw contacts that are flagged deleted but not yet removed by the provider.
		CONTACT_DELETED_URI_SELECTION = ContactsContract.RawContacts.DELETED + "='1'";
		CONTACT_GROUPMEMBERSHIP_URI_SELECTION = "(" + ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + ContactsContract.Data.CONTACT_ID + "=?) AND " + ContactsContract.Data.MIMETYPE + "='" + MIMETYPE_GROUPMEMBERSHIP2 + "'";
		CONTACT_PHOTO_URI_SELECTION = "(" + ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + ContactsContract.Data.CONTACT_ID + "=?) AND " + ContactsContract.Data.MIMETYPE + "='" + MIMETYPE_PHOTO2 + "'";
		
		// Positions in CONTACT_URI_ACCOUNT_PROJECTION: 0 _id, 1 deleted, 2 version, 3 account
		// type, 4 account name, and 5 primary display name only where that column exists. Readers
		// check the length before using position 5.
		CONTACT_URI_FIND_PROJECTION = new String[] { BaseColumns._ID, ContactsContract.RawContacts.DELETED};
		CONTACT_URI_VERSION_PROJECT = new String[] { BaseColumns._ID, ContactsContract.RawContacts.VERSION};
		CONTACT_URI_ACCOUNT_PROJECTION = new String[] { BaseColumns._ID , ContactsContract.RawContacts.DELETED, ContactsContract.RawContacts.VERSION, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY};
		if (isField(CONTACT_URI, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY) == false){
			CONTACT_URI_ACCOUNT_PROJECTION = new String[] { BaseColumns._ID , ContactsContract.RawContacts.DELETED, ContactsContract.RawContacts.VERSION, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME};
		}
		
		// Column names used by the rest of the class
		FIELD_CONTACTID = ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID;
		// Mimetype column name used by deleteDataRows and putContactPhoto.
		FIELD_MIMETYPE = ContactsContract.CommonDataKinds.Phone.MIMETYPE;
		FIELD_PEOPLE_ID = null;
		FIELD_KIND = null;
		FIELD_ROWID = ContactsContract.RawContacts._ID;
		FIELD_VERSION = ContactsContract.RawContacts.VERSION;
		FIELD_DELETED = ContactsContract.RawContacts.DELETED;
		FIELD_ACCOUNTNAME = ContactsContract.RawContacts.ACCOUNT_NAME;
		FIELD_ACCOUNTTYPE = ContactsContract.RawContacts.ACCOUNT_TYPE;
		FIELD_SYSTEMID = "system_id";
		FIELD_AGGREGATION_MODE = ContactsContract.RawContacts.AGGREGATION_MODE;
		// contact_id of the aggregate a raw contact belongs to. The device scan reads it as the
		// master id, and ringtones are set on that aggregate.
		FIELD_MASTER_CONTACTID = ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID;
		FIELD_CUSTOM_RINGTONE = ContactsContract.RawContacts.CUSTOM_RINGTONE;
	}

    /* Logs the given uri, limited to non-deleted rows for the contacts uri */
    protected void logUri(Uri uri) {
    	String sSelection = null;
    	String[] sSelectionArgs = null;
    	
    	// Only the raw contacts uri is narrowed to non-deleted rows; other uris are logged with no
    	// filter.
    	if( uri.equals(CONTACT_URI) ) {
    		sSelection = FIELD_DELETED + "=?";
    		sSelectionArgs = new String[] { "0" };
    	}
    	
    	DejaLink.logUri(uri, mContent, sSelection, sSelectionArgs);
    }

    /* Go through the Android content DB, copying all NEW or CHANGED records over to the CL DB
     * Returns TRUE if it succeeds, false otherwise
     */
    @Override
    public boolean syncToCLDB() {
    	final ClSqlDatabase db = App.DB;
    	db.getPrefLong("syncMode", 0);
    	
    	// Mode 0 with no account list, so the account entries prepared by initializeAccountsArray
    	// decide which raw contacts are scanned.
    	return this.syncToCLDB(0);
    }

    /* Go through the Android content DB, copying all NEW or CHANGED records over to the CL DB
     *  aryAccounts - If not NULL or empty, the accounts to sync with
     */
    @Override
    public boolean syncToCLDB(ArrayList<AndroidAccount> aryAccounts) {
        // Full scan limited to the given accounts.
        return syncToCLDB(0, aryAccounts);
    }

    /* Go through the Android content DB, copying all NEW or CHANGED records over to the CL DB
     * 
     * Returns TRUE if it succeeds, false otherwise
     * */
    @Override
    public boolean syncToCLDB(long lSyncMode) {
        // With no account list, the account entries from initializeAccountsArray apply.
        return syncToCLDB(lSyncMode, null);
    }

    /* Go through the Android content DB, copying all NEW or CHANGED records over to the CL DB
     * 
     * Params:
     *  lSyncMode - 0 to scan all records, 1 to scan only records added since the last sync
     * 
     * Returns TRUE if it succeeds, false otherwise
     * */
    @Override
    public boolean syncToCLDB(long lSyncMode, ArrayList<AndroidAccount> aryAccounts) {
        // The value returned is set from the cancel flag after the finally block, so the values
        // assigned inside the try do not decide the result.
        boolean bReturn = false;     // The value to return from this function
        
        Cursor cursor = null;             
        Cursor cIds = null;          
        ClSqlDatabase db = null;

        // Maps a device raw contact id (column 1 of the app id cursor) to the version stored on
        // its app record. A missing id reads as version 0, meaning the record is not in the app
        // table yet.
        final Hashtable<Long, Long> hashClIds = new Hashtable<Long, Long>();  

        // This is used to keep track of all the unique master id's that we sync'd. We won't synchronize merged records that exist, since they will already be in the list.
        // Key = mergedrecord id, value=androidid
        final Hashtable<Long, Long> hashMergedIds = new Hashtable<Long, Long>();       
        
        final Runtime runtime = Runtime.getRuntime();

        final ArrayList<String> aryArgs = new ArrayList<String>();
        
        Log.d("ContactsSync20", "syncToCLDB()");
        
        try {
        	// loadSettings runs first so m_bSyncUsingCategories is current. initializeSync only
        	// does its full setup once per instance unless forced, which sync() has already done.
        	loadSettings();
        	initializeSync();
        	m_bRereadDevice = false;
        	
        	// A passed-in account list replaces m_sAccountEntries, forces a reread and makes its
        	// first entry the current account. Example: two accounts build a 2 by 2 array of
        	// [type, name] rows and a selection with two OR'd type/name pairs.
        	if( aryAccounts != null && aryAccounts.size() > 0 ) {
            	// Sync using the accounts passed in
        		m_sAccountEntries = new String[aryAccounts.size()][2];
        		for( int i = 0; i < aryAccounts.size(); i++ ) {
        			m_sAccountEntries[i][ACCOUNTENTRY_TYPE] = aryAccounts.get(i).m_sAccountType;
        			m_sAccountEntries[i][ACCOUNTENTRY_NAME] = aryAccounts.get(i).m_sAccountName;
        			Log.d("ContactsSync20", "Syncing using account: " + m_sAccountEntries[i][ACCOUNTENTRY_TYPE] + " (" + m_sAccountEntries[i][ACCOUNTENTRY_NAME] + ")");
        		}
        		
                m_bRereadDevice = true;
                m_bSyncAllAndroidToPC = true;
                m_sAccountType = m_sAccountEntries[0][ACCOUNTENTRY_TYPE];
                m_sAccountName = m_sAccountEntries[0][ACCOUNTENTRY_NAME];
        	}
        	
            m_lTotalWriteTime = 0;
            m_lTotalReadTime = 0;

            Log.d("ContactsSync20", "Free Memory (START): " + runtime.freeMemory());
            
            m_lSyncMode = lSyncMode;
            
            db = App.DB;
            // sync() sets this preference to 1 after every successful pass, so 0 means no pass has
            // completed since it was cleared.
            long lLastTrackCheckPre = db.getPrefLong( "lastTrackCheck_PreTime_Contacts" , 0);
            
            // A cleared lastTrackCheck preference forces a full reread of the device
            if( lLastTrackCheckPre == 0 ) {
            	Log.d("ContactsSync20", "Setting reread flag, since lastTrackCheck preference was cleared");
                m_bRereadDevice = true;
                m_lSyncMode = 0;
            }

            Log.d("ContactsSync20", "Last check time: " + lLastTrackCheckPre);
            
            // Returns early with success when records live only in the app's own account type, no
            // category accounts are in use, no reread is forced, the caller is not reading device
            // data, and no other installed app writes to that account. The log treats device edits
            // as not allowed in that case.
            if( m_bUsingCategoryAccounts == false && m_sAccountType != null && m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())) && !m_bRereadDevice && !m_bIsReadAndroidData && !DejaLink.isApplicationInstalledThatSyncsToNativeDJOAccount(mContext) ) {
            	Log.d("ContactsSync20", "Syncing to just the DJO account, skipping syncToCLDB(), since edits not allowed on device");
            	return true; 
            }

            // Retrieve a list of all CL records
            {
                long lStartTime = System.currentTimeMillis();
                
                // Every app contact with its device id and version, loaded into hashClIds before
                // the device cursor is walked.
                cIds = db.getContactIds(0);
                long lElapsedTime;
                if( cIds != null && cIds.getCount() > 0 ) {
                	if( cIds.moveToFirst() == true ) {
                		do {
                			// Check to see whether a cancel function has been called
                			if( m_bCancel ) {
                				break;
                			}
                			else {
                				checkPause();
                			}

                			// Column 1 is read as the device raw id and column 4 as the version
                			// stored with it.
                			long lID = cIds.getLong(1);
                			long lVersion = cIds.getLong(4);
                			hashClIds.put(lID, lVersion);

                		} while( cIds.moveToNext() == true );
                	}
                }    

                lElapsedTime = System.currentTimeMillis() - lStartTime;
                Log.d("ContactsSync20", "List of " + hashClIds.size() + " CL records created (" + lElapsedTime + "ms)");
        		this.addTimeUsed("Create list of CL records", lElapsedTime);
            }             
            
            // Mode 0 scans every non-deleted raw contact in the synced accounts; mode 1 scans only
            // those above the saved highest id. The four columns are read back by positions 0 to
            // 3.
            if( this.m_lSyncMode == 0 ) {
                String[] fields = { 
                        FIELD_ROWID, 
                        FIELD_VERSION, 
                        FIELD_MASTER_CONTACTID,
                        FIELD_CUSTOM_RINGTONE
                    };
                
                String sSelection = null;
                String[] sSelectionArgs = null;
                // Example with entries [[t1,n1],[t2,n2]]: "(deleted=?) AND ((account_type=? AND
                // account_name=?) OR (account_type=? AND account_name=?))" with arguments "0", t1,
                // n1, t2, n2.
                if( m_sAccountEntries != null ) {
	                aryArgs.clear();
					sSelection = "(" + FIELD_DELETED + "=?) AND (";
					aryArgs.add("0");
		        	for( int i = 0; i < m_sAccountEntries.length; i++ ) {
		        		if( i > 0 ) {
		        			sSelection += " OR ";
		        		}
		        		
		        		sSelection += "(" + FIELD_ACCOUNTTYPE + "=? AND " + FIELD_ACCOUNTNAME + "=?)";
		        		
		        		aryArgs.add(m_sAccountEntries[i][ACCOUNTENTRY_TYPE]);
		        		aryArgs.add(m_sAccountEntries[i][ACCOUNTENTRY_NAME]);
		        	}
	        		sSelection += ")";
	        		sSelectionArgs = aryArgs.toArray(new String[aryArgs.size()]);
            	}
	        	else {
	        		sSelection = FIELD_DELETED + "=?";
					sSelectionArgs = new String[] { "0" };
	        	}	        		
            	
	        	Log.d("ContactsSync20", "Selection: " + sSelection);
	        	// The arguments are joined with ", " for the log only.
	        	if( sSelectionArgs != null ) {
		        	String sMsg = null;
		        	for( String arg : sSelectionArgs ) {
		        		if( sMsg != null ) {
		        			sMsg += ", " + arg;
		        		}
		        		else {
		        			sMsg = arg;
		        		}
		        	}
		    		Log.d("ContactsSync20", "Selection Args: " + sMsg);	        		
	        	}
	        	
	            long lStartTime = System.currentTimeMillis();
	            cursor = mContent.query(CONTACT_URI, fields, sSelection, sSelectionArgs, null);
	            long lEndTime = System.currentTimeMillis();
	            long lElapsedTime = lEndTime - lStartTime;
	            addTimeUsed("Retrieve android cursor of ids", lElapsedTime);
	            	
	            if( cursor != null ) {
		            Log.d("ContactsSync20", "Retrieved android cursor of " + cursor.getCount() + " ids (" + lElapsedTime + "ms)");
	            }
	            else {
		            Log.d("ContactsSync20", "Failed to retrieve android cursor of ids");
	            }
            }
            else if( this.m_lSyncMode == 1 ) {
                // Example: a saved lastContactId of 500 binds "0" and "500", so only raw contacts
                // with _id above 500 come back, and each is written without a version check.
                m_lHighestContactID = App.DB.getPrefLong("lastContactId", 0);
                
                String[] fields = { 
                        FIELD_ROWID, 
                        FIELD_VERSION, 
                        FIELD_MASTER_CONTACTID,
                        FIELD_CUSTOM_RINGTONE
                    };
                
                String sSelection = FIELD_DELETED + "=? AND " + FIELD_ROWID + ">?";
                String[] sSelectionArgs = new String[] { "0", Long.toString(m_lHighestContactID) };
                
                long lStartTime = System.currentTimeMillis();
                cursor = mContent.query(CONTACT_URI, fields, sSelection, sSelectionArgs, null);
                long lEndTime = System.currentTimeMillis();
                long lElapsedTime = lEndTime - lStartTime;
                addTimeUsed("Retrieve android cursor of ids", lElapsedTime);
                
                if( cursor != null ) {
                    Log.d("ContactsSync20", "Retrieved android cursor of " + cursor.getCount() + " ids (" + lElapsedTime + "ms)");
                }
                else {
                    Log.d("ContactsSync20", "Failed to retrieve android cursor of ids");
                }
            }
            
            int iCount = 0;
            int iNumWritten = 0;
            
            // Look through the Android database, to see if any records have been
            // added or modified
            {
                // Cleared and rebuilt on each call, so the ringtone check and the id filter see
                // the current app table.
                this.m_hashAndroidIdToCLId = null;
                buildAndroidIdToCLIdMap();
                
                // Stored ringtones looked up by app record id. Comparing them with the device
                // ringtone catches changes that touch only the ringtone.
                HashMap<Long,String> hashRingtones = ContactsSync.getRingtoneMap();
                
                long lAndroidId = 0;
                long lMasterId = 0;
                long lAndroidVersion = 0;
                long lCLVersion = 0;

                boolean bWrite = false; // Set to true once a record in CL has been found non-existent or older than the one in the Android user db
                String sRingtone = null;
                // The total is kept for the delete-pass guard, and for per-record logging when
                // there are fewer than 10 records.
                long lNumRecords = cursor.getCount();

                runtime.gc();	// Do some garbage collection to free up some memory
                
            	{
	                long lStartTime = System.currentTimeMillis();
	                
	                int iTotal = cursor.getCount();
	                boolean bResult;
	                
	                bResult = cursor.moveToFirst();
	                // App writes run inside a transaction that is ended and reopened every 20
	                // written records; checkPause also closes and reopens it around a pause.
	                db.beginTransaction();
	                while( bResult == true ) {
	                	if( m_bCancel ) break;
	                    checkPause();
	                    
		                // Counts every row seen, written or not, so the progress total matches the
		                // cursor size.
		                iCount++;
		                // Status id 2 marks this phase; syncToAndroidDB reports 1, the delete scan
		                // 3 and purging 4.
		                updateSyncCallback(2, iCount, iTotal);

	                    // Checked before the next record is handled, so after the 20th write the
	                    // transaction is committed at the start of the following iteration, and
	                    // again on each iteration while the count stays at 20.
	                    if( iNumWritten%20 == 0 && iNumWritten > 0 ) {
		                	Log.d("ContactsSync20", "Committing transaction");
		                	db.endTransaction();
		                	db.beginTransaction();
	                    	Log.d("ContactsSync20", "Free Memory: " + runtime.freeMemory());
	                    }
	                    
	                    // Reset for each row, so only the tests below can mark a record for
	                    // writing.
	                    bWrite = false;
	                    
	                    // Retrieve the row id from the Android user db for this record
	                    lAndroidId = cursor.getLong(0);
	                    
	                    // Retrieve the master id
	                    lMasterId = cursor.getLong(2);
	                    
	                    // Retrieve the custom ringtone
	                    sRingtone = cursor.getString(3);

	                    // Get the version of the CL record for this Android record (0 if there is none)
	                    {
	                        // A record missing from the app table reads as version 0.
	                        final Long id = hashClIds.get(lAndroidId);
		                    if( id != null ) {
	                            lCLVersion = id;
		                    }
		                    else {
	                            lCLVersion = 0;
		                    }
	                    }

	                    // The write decision in mode 0. Example: no app record gives version 0 and
	                    // a write, and device version 7 against stored 6 also writes. Equal
	                    // versions still write when a reread is forced or the device ringtone
	                    // differs from the stored one.
	                    if( m_lSyncMode == 0 ) {
		                    // Retrieve the version from the Android user db for this record
		                    lAndroidVersion = cursor.getLong(1);

	                        // Write if the record is not in CL yet, its version differs, or the device is being reread
	                        if( lCLVersion == 0 ) {
	                            bWrite = true;
	                        }
	                        else if( lAndroidVersion != lCLVersion || m_bRereadDevice ) {
                                bWrite = true;
	                        }
	                        // Otherwise write if the ringtone differs from the one stored for the CL record
	                        else if( m_hashAndroidIdToCLId != null && m_hashAndroidIdToCLId.containsKey(lAndroidId) && Utility.isStringSame(sRingtone, hashRingtones.get(m_hashAndroidIdToCLId.get(lAndroidId)), true, true) == false ) {
	                            bWrite = true;
	                        }

	                        if( lNumRecords < 10 ) {
	                            Log.d("ContactsSync20", "AndroidVersion: " + lAndroidVersion + ", CLVersion: " + lCLVersion + ", ID: " + lAndroidId);
	                        }
	                    }
	                    else if( m_lSyncMode == 1 ) {
	                        // Mode 1 only returns new raw ids, so each of them is written.
	                        bWrite = true;
	                    }

    	                // With an id list, a device record already mapped to an app id outside the
    	                // list is skipped; records with no mapping still pass.
    	                if( m_hashAndroidIdToCLId != null && m_hashAndroidIdToCLId.get(lAndroidId) != null && m_hashAndroidIdToCLId.get(lAndroidId) != 0 && m_arraySyncAutoIds != null && !m_arraySyncAutoIds.contains(m_hashAndroidIdToCLId.get(lAndroidId)) ) {
    	                	Log.d("ContactsSync20", "Skipping record since not in list of records passed in for sync");
    	                	bWrite = false;
                        }
                        
                        // With merged-record handling, only the first raw contact seen for each
                        // aggregate id is written.
                        if( USE_MERGED_RECORDS ) {
	                        // If the merged record exists in our list, skip it
	                        if( hashMergedIds.get(lMasterId) == null ) {
	                        	hashMergedIds.put(lMasterId, lAndroidId);
	                        }
	                        else {
	                        	Log.d("ContactsSync20", "Skipping record since merged record and linked record has already synced");
	                        	bWrite = false;
	                        }
                        }
	                    
	                    // If the bWrite flag is still set at this point,
	                    // then write this record over to the CL DB
	                    if( bWrite == true ) {
	                        // A master id of 0 makes syncRecordToCLDB2 bind contact_id=0, so it
	                        // reads data rows by raw contact id only.
	                        if( USE_MERGED_RECORDS == false )
	                        	lMasterId = 0;
	                        
	                        // Records pushed to the device earlier in this pass are not read back.
	                        if( m_hashSyncedRecords.get(lAndroidId) == null ) {
		                        iNumWritten++;
		                        if( syncRecordToCLDB2(lAndroidId, lAndroidVersion, lMasterId, sRingtone) ) {
		                        	SYNCRESULT_CONTACTS_READ_FROM_DEVICE++;
		                        }
		                        else {
		                        	SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE++;
		                        }
	                        }
	                    }
	                    
	                    // After the last row this becomes false, which is what the loop tests to
	                    // stop.
	                    bResult = cursor.moveToNext();
	                    
	                    // Keep track of the highest contact ID while running 
	                    // this check, so that incremental checks will use this
	                    // ID as a guide to know which items have not been checked.
	                    if( lAndroidId > m_lHighestContactID )
	                        m_lHighestContactID = lAndroidId;
	                }
	                // Commits whatever was written since the last 20-record checkpoint.
	                db.endTransaction();
	                
	                lStartTime = (System.currentTimeMillis()-lStartTime);
	                addTimeUsed("Scan and sync changes phase" , lStartTime);
	                // After a full walk this holds false; the value actually returned comes from
	                // the cancel check further down.
	                bReturn = bResult;
            	}
            
                // At this point, all changes have been recorded.
                if( !m_bCancel ) {
                	// Check for full deletes (looking for CL records that do not exist in the
                	// Android database)
                	if( this.m_lSyncMode == 0 && !m_bRereadDevice ) {
                		// An empty device result skips the delete pass, so an empty read cannot
                		// mark every app record as deleted. The highest id is then saved after
                		// both full and incremental scans, so the next mode 1 pass starts above
                		// every id seen.
                		if( lNumRecords > 0 ) {
                            syncDeleteAndroidRecords();
                		}
                		else {
                			Log.d("ContactsSync20", "Ignoring deleted records, since native had 0 records at start of sync");
                		}
                	}
                    
                    // Store the highest ID for the next incremental sync
                    App.DB.setPrefLong("lastContactId", m_lHighestContactID, false);
                }
            }
        }
        catch(Exception ex) {
            // Ends any open app transaction and sets the cancel flag. That makes this call return
            // false and stops sync() from pushing to the device.
            Log.e("ContactsSync20", "syncToCLDB()", ex);
            if( db != null && db.inTransaction() )
                db.endTransaction();
            m_bCancel = true;
            bReturn = false;
        }
        finally {
            if( cursor != null ) {
                cursor.close();
            }
            if( cIds != null ) {
                cIds.close();
            }
        }
        
        // Any uncancelled run returns true. The catch block sets the cancel flag, so an exception
        // returns false.
        if( m_bCancel != true )
            bReturn = true;
        
        Log.d("ContactsSync20", "Sync Summary: " + SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE + " added, " + SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE + " updated, " + SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE + " deleted");
        if( SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE > 0 || SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE > 0 || SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE > 0 ) {
        	Log.d("ContactsSync20", "Failures: " + SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE + " adds failed, " + SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE + " updates failed, " + SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE + " deletes failed");
        }
        Log.d("ContactsSync20", "Free Memory (END): " + runtime.freeMemory());
        
        return bReturn;
    }

    @Override
    public boolean syncToAndroidDB() {
        Runtime r = Runtime.getRuntime();
        // App ids pushed in the main loop, so that the explicit id list at the end does not push
        // them twice.
        Hashtable hashSynchedContactIds = new Hashtable();

        Log.d("ContactsSync20", "syncToAndroidDB()");

        // Settings are loaded, then lazy initialization runs; sync() has already forced the full
        // setup.
        loadSettings();

        initializeSync();

        m_lTotalWriteTime = 0;
        m_lTotalReadTime  = 0;

        Log.d("ContactsSync20", "Free Memory (START): " + r.freeMemory());

        //Read sync settings
        App.DB.getPrefLong("lastSync_PcTime", 0);
        // Watermark of app modify times: records changed after it are pushed, and 0 means every
        // record is pushed.
        long lastSyncPC      = App.DB.getPrefLong("lastSync_PcTime_PreProcessed", 0);

        // Letters in this preference mark conduits waiting for a purge; "A" or "a" means contacts.
        String purge = App.DB.getPrefStr("purge", null);

        App.DB.getPrefStr("excludedCategoriesA", null);

        // Time of the last completed push; 0 means there has been none.
        long lastSyncToAndroid = App.DB.getPrefLong("lastSyncToAndroid", 0);

        // Passed as the commit flag to the preference writes below.
        Boolean commit=false; //Boolean indicating database commit required

        //Read the contact information and write it to the native contacts DB
        boolean bPurgeAll = false;
        // A requested purge runs first. On success both watermarks drop to 0 so every record is
        // added again; on failure the whole push is abandoned and false is returned.
        if (purge != null && (purge.contains("A") || purge.contains("a"))) {
            if(purgeContacts() == true) {
                SYNCRESULT_PURGED = true;

                //After a purge, set the flag and also reset the sync information
                //so all entries are added again
                bPurgeAll = true;
                lastSyncPC = 0;
                lastSyncToAndroid = 0;
            }
            else {
                return false;
            }
        }

        // An empty default account on the device also forces every app record to be pushed again.
        long nCount = getAndroidCount();
        Log.d("ContactsSync20", "Records in native: " + nCount);
        if (nCount == 0) {
            Log.d("ContactsSync20", "No records detected in native, performing reread of DJO");
            lastSyncToAndroid = 0;
            lastSyncPC = 0;
        }

        long lModifyTimestampLast = 0;

        r.gc();

        // Columns read by position below: 0 app id, 1 device raw id as text, 2 deleted flag, 3
        // modify time, 5 and 6 category text, and 9 device last-sync time.
        Cursor aCursor = App.DB.getContactIds(lastSyncPC, lastSyncToAndroid, "_id ASC", m_bSyncPrivate);

        Log.d("ContactsSync20", "Retrieving contacts since " + lastSyncPC + " (LastSyncToAndroid = " + lastSyncToAndroid + ")");

        if (aCursor != null && aCursor.getCount() > 0) {

            int nRecordsToSync = aCursor.getCount();
            Log.d("ContactsSync20", "Found " + nRecordsToSync + " contacts");

            int nCurrentRecordNum=0;

            boolean bMoved = false;
            bMoved = aCursor.moveToFirst();

            // A cancel stops the walk; pause requests are honoured in checkPause.
            while (bMoved && !m_bCancel) {
                checkPause();

                nCurrentRecordNum++;
                updateSyncCallback(1, nCurrentRecordNum, nRecordsToSync);
                // Free memory is logged every 25 records.
                if(nCurrentRecordNum % 25==0){
                    Log.d("ContactsSync20", "Free Memory: " + r.freeMemory());
                }

                long        lLocalContactID   = 0;
                // An empty or unparsable device id leaves 0, which syncRecordToAndroidDB treats as
                // a new contact.
                String      sContactID_Android= aCursor.getString(1);
                if(sContactID_Android!=null && !sContactID_Android.equals("")) {
                    try {
                        lLocalContactID=Long.parseLong(sContactID_Android);
                    }
                    catch(NumberFormatException e) {
                        Log.e("ContactsSync20", "Invalid contact id for edit: " + sContactID_Android, e);
                    }
                }

                long lRecordID         = aCursor.getLong(0); //contacts_id primary key from DJO
                long lModifyTimestamp  = aCursor.getLong(3);
                long lDeleted          = aCursor.getLong(2);
                aCursor.getLong(8);
                long lDeviceLastSync   = aCursor.getLong(9);

                //Keep the latest modify time seen
                if (lModifyTimestamp > lModifyTimestampLast) {
                    lModifyTimestampLast = lModifyTimestamp;
                }

                // Column 6 holds the category; when it is empty, column 5 is used instead.
                String sCategory=aCursor.getString(6);
                if(sCategory==null || sCategory.length()==0){
                    sCategory=aCursor.getString(5);
                }

                boolean bSync = false;
                // Because && binds tighter than ||, the last test means (device last sync > last
                // push AND a last push exists). Example: watermark 1000, record modified at 900,
                // device id 42 and no last push: every test fails and the record is left alone.
                if(lModifyTimestamp > lastSyncPC || lLocalContactID==0 || lastSyncPC==0 || lDeviceLastSync > lastSyncToAndroid && lastSyncToAndroid>0) {
                    bSync = true;
                } else {
                    bSync = false;
                }

                // Deleted app records are never pushed from here; the delete step below handles
                // them.
                if(bSync && lDeleted==0){
                    //Only sync records in enabled categories
                    if(isCategorySyncable(sCategory)) {
                        // With category accounts, getAccount sets m_sAccountName and
                        // m_sAccountType from the record's first category before the record is
                        // queued.
                        if(m_bSyncUsingCategories) {
                            m_sAccountName = getAccount(sCategory);
                        }

                        // This only queues operations. Success means the record was queued, and
                        // the device write happens when commitAndroidChanges runs, so the counters
                        // count queued records.
                        boolean bSuccess = syncRecordToAndroidDB(lRecordID, lLocalContactID);

                        if(bSuccess==true){
                            if (lLocalContactID == 0) {
                                ++SYNCRESULT_CONTACTS_ADDED_TO_DEVICE;
                            } else {
                                ++SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE;
                            }
                        } //end if Success
                        else {
                            if (lLocalContactID == 0) {
                                ++SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE;
                            } else {
                                ++SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE;
                            }
                        } //end if Failure

                        hashSynchedContactIds.put(lRecordID, true);
                    }
                    else {
                        Log.d("ContactsSync20", "Record is in category not enabled for sync, ignoring");
                    }
                } //end if sync
                else {
                    if(lDeleted!=0){
                        Log.d("ContactsSync20", "Record flagged as deleted, ignoring");
                    }
                    else{
                        Log.d("ContactsSync20", "Record not modified, not sending");
                    }
                }

                bMoved = aCursor.moveToNext();
            } //end while
        } //end if found records to sync
        else
        {
            Log.d("ContactsSync20", "Found 0 contacts");
        }

        // Ids passed to sync(long, ArrayList) are pushed with their stored device id whatever
        // their modify time, deleted flag or category, unless the main loop already handled them.
        if(m_arraySyncAutoIds!=null){
            /**Loop through and Synch back to the device*/
            int nCount2 = m_arraySyncAutoIds.size();
            long lAutoId=0, lContactSyncId;
            int nIndex = 0;

            Log.d("ContactsSync20", "syncToAndroidDB() processing passed in id list: " + nCount2 + " records");
            for(nIndex=0; nIndex<nCount2; nIndex++){
                // Progress uses the zero-based index, so the last call reports the count minus
                // one.
                updateSyncCallback(1, nIndex, nCount2);
                checkPause();
                lAutoId = m_arraySyncAutoIds.get(nIndex);

                if(hashSynchedContactIds.containsKey(lAutoId)){
                    //Already synced above
                } else {
                    // A 0 from getContactAndroidId means the record is added as a new contact.
                    lContactSyncId = App.DB.getContactAndroidId(lAutoId);
                    boolean bSuccess = syncRecordToAndroidDB(lAutoId, lContactSyncId);

                    if (bSuccess == true) {
                        if (lContactSyncId == 0) {
                            ++SYNCRESULT_CONTACTS_ADDED_TO_DEVICE;
                        } else {
                            ++SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE;
                        }
                    } //end if Success
                    else {
                        if (lContactSyncId == 0) {
                            ++SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE;
                        } else {
                            ++SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE;
                        }
                    } //end if Failure
                } // end if !alreadySynched
            } //end for all arraySyncIds
        } //end if m_arraySyncAutoIds


        if (aCursor != null) {
            aCursor.close();
        }

        //Delete any records that have been marked for deletion
        aCursor=null;
        // Deletes only run when the pass was not cancelled.
        if(m_bCancel==false){
            aCursor=App.DB.getContactDeletedIds();

            if (aCursor != null && aCursor.getCount() > 0) {

                // Device rows are only deleted when an earlier watermark exists. On a first pass,
                // the flagged app rows are still removed below without touching the device.
                if(lastSyncPC>0) {
                    boolean bReadFirst=false;
                    bReadFirst=aCursor.moveToFirst();

                    while(bReadFirst==true && m_bCancel==false) {
                        checkPause();
                        long nAndroidContactId = 0;
                        // Column 1 holds the device raw id as text; a parse failure leaves 0.
                        String sAndroidContactId = aCursor.getString(1);
                        if (sAndroidContactId != null && !sAndroidContactId.equals("")) {
                            try {
                                nAndroidContactId = Long.parseLong(sAndroidContactId);
                            } catch (NumberFormatException e) {
                                Log.e("ContactsSync20", "Invalid contact id for edit: " + sAndroidContactId, e);
                            }
                        }

                        if (deleteRecord(nAndroidContactId)) {
                            ++SYNCRESULT_CONTACTS_DELETED_TO_DEVICE;
                        } else {
                            ++SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE;
                        }

                        //Move to next record
                        bReadFirst = aCursor.moveToNext();
                    } //end delete loop
                } //end if LastSyncPC>0

                /**And finally remove the records flagged as deleted*/
                String[] sEventArgs={Integer.toString(1)};
                // Rows marked clxdeleted=1 are removed from the app table once the device deletes
                // have been attempted, whether or not they succeeded.
                if(m_bCancel==false)
                    App.DB.delete(CL_Tables.ClxContacts.CONTENT_URI, "clxdeleted=?", sEventArgs);

            } //end if deleted records found
        }
        if(aCursor!=null) {
            aCursor.close();
        }

        // The watermarks and the purge preference only change when the pass was not cancelled, so
        // a cancelled pass is retried in full next time.
        if (m_bCancel == false) {

            //Check to see if the modify time is later than the recorded lastSyncPC
            if (lModifyTimestampLast>lastSyncPC) {
                //Update lastSyncPC by using the last Modify Timestamp
                lastSyncPC = lModifyTimestampLast;
                // The lastSync_PcTime preference follows the newest modify time seen.
                App.DB.setPrefLong("lastSync_PcTime", lastSyncPC);
                Log.d("ContactsSync20", "Latest mod time on record(s) is later than pref value, using record mod time instead");
            }

            // A 0 would make the next pass push everything, so the first completed pass stores 1
            // instead.
            if(lastSyncPC==0) lastSyncPC=1;

            Log.d("ContactsSync20", "Saving last PC sync date: " + lastSyncPC);
            App.DB.setPrefLong("lastSync_PcTime_PreProcessed", lastSyncPC, commit);

            //Note: We use the last highest record based modify date/time since pushing the records to the native was a success
            Log.d("ContactsSync20", "Setting Last PC Sync time: " + lastSyncPC);

            // Removes both cases of the contacts letter; for example "ADa" becomes "D".
            if(purge!=null) {
                //Delete the purge record for "A"
                purge = purge.replace("A", "");
                purge = purge.replace("a", "");

                App.DB.setPrefStr("purge", purge, commit);
                Log.d("ContactsSync20", "syncToAndroidDB() - Clearing purge flag for contacts: " + purge);
            }

            //If a purge occurred then we also want to store the highest contact id
            if(bPurgeAll==true){
                App.DB.setPrefLong("lastContactId", m_lHighestContactID, commit);
            }

            // Records when this push finished. The next pass compares each record's device-sync
            // time with it.
            App.DB.setPrefLong("lastSyncToAndroid", System.currentTimeMillis());
        }
        else {
            Log.d("ContactsSync20", "syncToAndroidDB() - Sync canceled, not updating purge flags, keeping: " + purge);
        }

        //Save our changes (added/updated/deleted)
        commitAndroidChanges();

        Log.d("ContactsSync20", "Sync Results: " + SYNCRESULT_CONTACTS_ADDED_TO_DEVICE + " added, " + SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE + " updated, " + SYNCRESULT_CONTACTS_DELETED_TO_DEVICE + " deleted");

        if(SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE > 0 ||
           SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE > 0 ||
           SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE > 0){

            Log.d("ContactsSync20", "Failures: " + SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE + " adds failed, " + SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE + " updates failed, " + SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE + " deletes failed");

        }

        Log.d("ContactsSync20", "Free Memory (END): " + r.freeMemory());

        // Operations still queued below the batch size were flushed by the commitAndroidChanges
        // call above, even after a cancel. Returns true unless the purge failed; failures of
        // single records only show in the counters.
        return true;
    } //end: SyncToAndroidDB

	/**
	 * Builds the operations that create or update one app record's raw contact and data rows,
	 * appends them to the shared m_arrayOps batch, and records an OperationInfo and an optional
	 * PictureFile; commitAndroidChanges applies them. A raw id of 0 inserts a new raw contact
	 * whose data rows back-reference it. Otherwise existing rows are matched by a
	 * mimetype-and-value key, then updated, and rows left unmatched are deleted. Returns true once
	 * the record is queued, and false when it is skipped or an exception occurs.
	 */
	@Override
	public boolean syncRecordToAndroidDB(long lAutoID, long lRawContactID)
	{
		ArrayList<ContentProviderOperation> ops = null;
		Cursor cContact = null;
		boolean bResult = false;
		// Existing device data rows keyed by the lower-cased text "mimetype<TAB>value" and mapped
		// to their row id. A reused row is set to 0, so only rows left nonzero are deleted at the
		// end.
		HashMap<String, Long> mapIds = new HashMap<String, Long>();
		// Every update and delete pins its row by _id in both the uri and this selection.
		String sRowSelection = FIELD_ROWID + "=?";

		try
		{
			HashMap<String, Object> recordInfo = null;
			
			// Initialize our instance variables
			initializeSync();
					
			if (m_arrayOps == null)
				m_arrayOps = new ArrayList<ContentProviderOperation>();
			
			ops = m_arrayOps;
			
			// Kept so that commitAndroidChanges can rebuild this record if its batch fails.
			recordInfo = new HashMap<String, Object>();
			recordInfo.put("lAutoid", lAutoID);
			recordInfo.put("lRawContactID", lRawContactID);
			m_arrayRecordsInBatch.add(recordInfo);
			
			long lT1 = System.currentTimeMillis();
			
			cContact = App.DB.getContact(lAutoID);
			if (cContact != null)
			{
				int iNumberOfOperations = 0;
				long lT1c = 0;
				long lT2c = 0;
				long lT3 = 0;
				long lT4 = 0;
				long lT5 = 0;
				long lT6 = 0;
				long lT7 = 0;
				long lT8 = 0;
				long lT9 = 0;
				long lT10 = 0;
				long lT11 = 0;
				long lT12 = 0;
				long lT13 = 0;
				long lT14 = 0;
				long lT15 = 0;
				long lT16 = 0;
				long lT17 = 0;
				long lT18 = 0;
				long lT19 = 0;
				long lT20 = 0;
				long lT21 = 0;
				
				// A single-pass block: every path inside ends in break or return, so at most one
				// cursor row is used.
				for (boolean bMore = cContact.moveToFirst(); bMore; )
				{
					// The index this record's first operation gets in the batch. For a new contact
					// that is the raw contact insert, which every data row below back-references.
					// Example: with 12 operations already queued, the raw insert sits at 12 and
					// each data insert carries withValueBackReference(RAW_CONTACT_ID, 12).
					iNumberOfOperations = ops.size();
					
					lT1c = System.currentTimeMillis() - lT1;
		    		lT2c = System.currentTimeMillis();
		    		Log.startTimer();
		    		
					// Look for an existing Android contact matching this record
					boolean bAddContact = false;
					long[] lContactIDs = null;
					if (lRawContactID == 0)
					{
						// As written, findDuplicatesInAndroid returns null, so a raw id of 0 stays
						// 0 and the record is added.
						lContactIDs = findDuplicatesInAndroid(cContact);
						if (lContactIDs != null && lContactIDs.length > 0)
							lRawContactID = lContactIDs[0];
					}
		    		
		    		String sAccountName = "";
					// The raw contact is read for its account and deleted flag; when it no longer
					// exists, the duplicate search is tried once more.
					if (lRawContactID != 0)
					{
						String[] selectionArgs = {Long.toString(lRawContactID)};
						Cursor cData = mContent.query(CONTACT_URI, CONTACT_URI_ACCOUNT_PROJECTION, CONTACT_URI_SELECTION, selectionArgs, null);
						if (cData == null || cData.getCount() == 0)
						{
							if (cData != null)
							{
								cData.close();
								cData = null;
							}
							
							// Search using the potential match contact id
							lContactIDs = findDuplicatesInAndroid(cContact);
							if (lContactIDs != null && lContactIDs.length > 0)
							{
								lRawContactID = lContactIDs[0];
								selectionArgs = new String[] {Long.toString(lRawContactID)};
								cData = mContent.query(CONTACT_URI, CONTACT_URI_ACCOUNT_PROJECTION, CONTACT_URI_SELECTION, selectionArgs, null);
							}
						}
						lT3 = Log.endTimer();
						Log.startTimer();
						
						// A raw contact that is flagged deleted or not found is replaced by a new
						// one, because the id drops to 0.
						if (cData != null && cData.getCount() > 0)
						{
							cData.moveToFirst();
							// Position 1 of the account projection is the deleted flag; positions
							// 3 and 4 become the current account.
							long lDeleted = cData.getLong(1);
							m_sAccountType = cData.getString(3);
							m_sAccountName = cData.getString(4);
							// account name is the last column
							if (CONTACT_URI_ACCOUNT_PROJECTION.length > 5)
								sAccountName = cData.getString(5);
							
							// Raw contact is marked as deleted, so add a new one
							if (lDeleted == 1)
								lRawContactID = 0;
						}
						else
						{
							lRawContactID = 0;
						}
						
						if (cData != null)
							cData.close();
						
						lT4 = Log.endTimer();
					}
					else
					{
						// New contacts start on the default account; the insert branch below may
						// switch to the record's category account.
						m_sAccountName = m_sDefaultAccountName;
						m_sAccountType = m_sDefaultAccountType;
					}
					
					boolean bAccountOK = false;
					
					// These device checks allow contacts with no account. Elsewhere, a record with
					// no account type is skipped and reported as a failure.
					if (App.isNookHD() || App.isESI() || App.isBlackPhone())
					{
						// These devices allow contacts without an account
						bAccountOK = true;
					}
					
					// The skip happens before anything is queued for the record, though its entry
					// in m_arrayRecordsInBatch remains.
					if (m_sAccountType == null || m_sAccountType.length() == 0)
					{
						if (bAccountOK == false)
						{
							if (cContact != null)
							{
								cContact.close();
								cContact = null;
							}
							
							Log.d("ContactsSync20", "syncRecordToAndroidDB() - Skipping, no account name/type set");
							return false;
						}
					}
					
					Log.startTimer();
					long 						lRingtoneID     = 0; 
					String sRingtoneAndroidID = null; 
					// Column 130 is the record's own ringtone id. When it is 0, the first ringtone
					// found among the categories in column 127 is used, and the id is then mapped
					// to the device's ringtone string.
					if (App.isRingtoneSupported())
					{
						lRingtoneID = cContact.getLong(130);
						if (lRingtoneID == 0)
							lRingtoneID = App.DB.getRingtoneForCategories(cContact.getString(127));
						
						if (lRingtoneID > 0)
							sRingtoneAndroidID = App.DB.getRingtoneAndroidId(lRingtoneID);
					}
							
					lT5 = Log.endTimer();
					Log.startTimer();
					
					// Read the existing field rows so they can be updated or deleted
					if (lRawContactID != 0)
					{
						// Group memberships are deleted straight away rather than batched, because
						// every membership is added again below from the current categories.
						if (isGroupSupported())
						{
							String sWhere = ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";
							String [] arg = new String[2];
							arg[0] = Long.toString(lRawContactID);
							arg[1] = MIMETYPE_GROUPMEMBERSHIP2;
							mContent.delete(ContactsContract.Data.CONTENT_URI, sWhere, arg);
						}
						
						// The eight base placeholders take, in argument order, phone, name,
						// organization, email, postal, IM, website and nickname. Optional kinds
						// append one OR clause and one argument each. Argument order differs from
						// clause order, but every clause is the same mimetype=? test, so the
						// matched set is unchanged. The closing parenthesis is added after.
						String selection = ContactsContract.Data.RAW_CONTACT_ID + "=? AND (" + ContactsContract.Data.MIMETYPE + "=? OR " +
						                                                                       ContactsContract.Data.MIMETYPE + "=? OR " +
							                                                                   ContactsContract.Data.MIMETYPE + "=? OR " +
							                                                                   ContactsContract.Data.MIMETYPE + "=? OR " +
							                                                                   ContactsContract.Data.MIMETYPE + "=? OR " +
							                                                                   ContactsContract.Data.MIMETYPE + "=? OR " + 
							                                                                   ContactsContract.Data.MIMETYPE + "=? OR " +
							                                                                   ContactsContract.Data.MIMETYPE + "=?";
						ArrayList<String> whereArgs = new ArrayList<String>();
						whereArgs.add(Long.toString(lRawContactID));
						whereArgs.add(MIMETYPE_PHONE2);
						whereArgs.add(MIMETYPE_NAME2);
						whereArgs.add(MIMETYPE_ORGANIZATION2);
						if (m_bSyncNotes)
						{
							selection += " OR " + ContactsContract.Data.MIMETYPE + "=?";
							whereArgs.add(MIMETYPE_NOTE2);
						}
						if (isGroupSupported())
						{
							selection += " OR " + ContactsContract.Data.MIMETYPE + "=?";
							whereArgs.add(MIMETYPE_GROUPMEMBERSHIP2);
						}
						
						if (m_bSyncBirthdayAnniversary)
						{
							selection += " OR " + ContactsContract.Data.MIMETYPE + "=?";
							whereArgs.add(MIMETYPE_EVENT);
						}
						
						whereArgs.add(MIMETYPE_EMAIL2);
						whereArgs.add(MIMETYPE_POSTALADDRESS2);
						whereArgs.add(MIMETYPE_IM2);
						whereArgs.add(MIMETYPE_WEBSITE2);
						whereArgs.add(MIMETYPE_NICKNAME2);
						// Photo rows are only collected, and so only deleted, for the app's own
						// account type.
						if (m_sAccountType != null && m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())))
						{
							selection += " OR " + ContactsContract.Data.MIMETYPE + "=?";
							whereArgs.add(MIMETYPE_PHOTO2);
						}
						String[] selectionArgs = whereArgs.toArray(new String[whereArgs.size()]);
						selection += ")";

						// Positions 0 _id and 1 mimetype, then data1 to data4 at 2 to 5.
						Cursor cData = mContent.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID,
						                                                                                ContactsContract.Data.MIMETYPE,
						                                                                                ContactsContract.Data.DATA1,
						                                                                                ContactsContract.Data.DATA2,
						                                                                                ContactsContract.Data.DATA3,
						                                                                                ContactsContract.Data.DATA4 }, selection, selectionArgs, null);
						if (cData != null)
						{
							for (boolean bMoreData = cData.moveToFirst(); bMoreData; bMoreData = cData.moveToNext())
							{
								// The key suffix per kind: data1 for most kinds, data2 and data3
								// for a name, data4 (street) for an address, and the first 100
								// characters of a note. Example: a phone row with data1 "555 0100"
								// is keyed as its mimetype, a tab and "555 0100", all in lower
								// case.
								String sKey = cData.getString(1);
								if (sKey != null)
								{
									if (sKey.equalsIgnoreCase(MIMETYPE_EMAIL2))
										sKey += "\t" + cData.getString(2);
									else if (sKey.equalsIgnoreCase(MIMETYPE_NAME2))
										sKey += "\t" + cData.getString(3) + "\t" + cData.getString(4);
									else if (sKey.equalsIgnoreCase(MIMETYPE_ORGANIZATION2))
										sKey += "\t" + cData.getString(2);
									else if (sKey.equalsIgnoreCase(MIMETYPE_NOTE2))
									{
										String sNote = cData.getString(2);
										
										// Only the first 100 characters of a note are used as its key
										if (sNote != null && sNote.length() > 100)
											sNote = sNote.substring(0, 100);
										
										sKey += "\t" + sNote;
									}
									else if (sKey.equalsIgnoreCase(MIMETYPE_PHONE2))
										sKey += "\t" + cData.getString(2);
									else if (sKey.equalsIgnoreCase(MIMETYPE_POSTALADDRESS2))
										sKey += "\t" + cData.getString(5);
									else if (sKey.equalsIgnoreCase(MIMETYPE_IM2))
										sKey += "\t" + cData.getString(2);
									else if (sKey.equalsIgnoreCase(MIMETYPE_WEBSITE2))
										sKey += "\t" + cData.getString(2);
									else if (sKey.equalsIgnoreCase(MIMETYPE_NICKNAME2))
										sKey += "\t" + cData.getString(2);
									else if (sKey.equalsIgnoreCase(MIMETYPE_EVENT))
										sKey += "\t" + cData.getString(2);
								}
								
								// When two rows share a key, only the later id is kept, so the
								// earlier row is neither updated nor deleted.
								mapIds.put(sKey.toLowerCase(), cData.getLong(0));
							}
								
							cData.close();
						}
					}
					
					lT6 = Log.endTimer();
		    		Log.startTimer();
		    		
		    		// For an existing contact the ringtone is written straight onto its aggregate
		    		// contact row, not through the batch.
		    		if (lRawContactID != 0)
		    		{
		    			// Set the ringtone on the aggregate contact
			    		if (App.isRingtoneSupported())
			    		{
				    		// The aggregate id comes from the raw contact's contact_id.
				    		String selection = FIELD_ROWID + "=?";
				    		String[] selectionArgs = new String[] { Long.toString(lRawContactID) };
				    		String[] projection = new String[] { FIELD_MASTER_CONTACTID };
				    		
				    		long lMasterID = 0;
				    		Cursor cIDs = mContent.query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);
				    		if (cIDs != null)
				    		{
				    			if (cIDs.moveToFirst())
				    				lMasterID = cIDs.getLong(0);
				    			
				    			cIDs.close();
				    		}
				    		
				    		// With no aggregate id, nothing is updated.
				    		if (lMasterID > 0)
				    		{
				    			selection = FIELD_ROWID + "=?";
				    			String[] args = new String[] { Long.toString(lMasterID) };
				    			ContentValues values = new ContentValues();
				    			values.put(FIELD_CUSTOM_RINGTONE, sRingtoneAndroidID);
				    			mContent.update(ContactsContract.Contacts.CONTENT_URI, values, selection, args);
				    		}
			    		}
		    		}
		    		else
		        	{
		        		// For a new contact, the account comes from the category text in column 1
		        		// via getAccount, falling back to the default account when none is found.
		        		String sAccName = cContact.getString(1);
		        		getAccount(sAccName);
		        		if (m_sAccountType == null || m_sAccountName == null)
		        		{
		        			m_sAccountName = m_sDefaultAccountName;
		        			m_sAccountType = m_sDefaultAccountType;
		        		}
		        		
		        		// This insert sits at index iNumberOfOperations. The account is only set
		        		// when both its name and type are non-empty.
		        		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
		        		if (m_sAccountName != null && m_sAccountType != null && m_sAccountName.length() > 0 && m_sAccountType.length() > 0)
		        		{
		        			builder.withValue(FIELD_ACCOUNTTYPE, m_sAccountType);
		        			builder.withValue(FIELD_ACCOUNTNAME, m_sAccountName);
		        		}
                        
                        if (sRingtoneAndroidID != null && sRingtoneAndroidID.length() > 0 && App.isRingtoneSupported())
                		{
	                        builder.withValue(FIELD_CUSTOM_RINGTONE, sRingtoneAndroidID);
                		}

                        // Disabled aggregation keeps the new raw contact from being joined
                        // automatically with others.
                        if (canSetAggregationMode())
                        	builder.withValue(FIELD_AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
                        
                        ops.add(builder.build());
               		
                        bAddContact = true;
		        	}
					
		    		lT7 = Log.endTimer();
		    		Log.startTimer();
		    		
					ContentProviderOperation.Builder builder = null;
					
					String sDispName = cContact.getString(2);
	        		String sSalutation = cContact.getString(50);
	        		String sAlt = cContact.getString(102);
					String sLastName = cContact.getString(13);
					String sFirstName = cContact.getString(15);
					// The display name is chosen in order: the stored display text with the
					// salutation removed, then column 102, then the first name, then the last
					// name. Example: "Dr. Ann Lee" with salutation "Dr." becomes "Ann Lee".
					sDispName = stripSalutation(sDispName, sSalutation);
					if (sDispName == null || sDispName.length() == 0)
						sDispName = sAlt;
					if (sDispName == null || sDispName.length() == 0)
						sDispName = sFirstName;
					if (sDispName == null || sDispName.length() == 0)
						sDispName = sLastName;
					
					// Skip the name when none of the name fields are set
					if ((sAlt == null || sAlt.length() == 0) &&
						(sLastName == null || sLastName.length() == 0) &&
						(sFirstName == null || sFirstName.length() == 0))
					{
						sDispName = null;
					}
					
					if (sDispName != null && sDispName.length() > 0)
					{
						// The key lists the two names in the order the name row's DATA2 and DATA3
						// are written, which matches the data2 and data3 key read from existing
						// rows.
						String comp = MIMETYPE_NAME2 + "\t" + sLastName + "\t" + sFirstName;
						comp = comp.toLowerCase();
						Long lId = mapIds.get(comp);
						
						// For an existing contact, the matched row is updated or a new one is
						// inserted bound directly to the raw id. For a new contact, the row is
						// inserted with a back reference to the raw insert.
						if (lRawContactID > 0)
						{
							if (lId == null)
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
							else
							{
								String[] selectionArgs = new String[] {Long.toString(lId)};
								builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lId)));
								builder.withSelection(sRowSelection, selectionArgs);
								
								mapIds.put(comp, 0L); // to avoid removing updates
							}
							builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, lRawContactID);
						}
				        else
						{
					    	builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
							builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, iNumberOfOperations);
						}
						builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_NAME2);
						builder.withValue(ContactsContract.Data.DATA1, sDispName);
						builder.withValue(ContactsContract.Data.DATA2, sLastName);
						// DATA5 takes the middle name from column 16 and DATA6 the suffix from
						// column 52.
						builder.withValue(ContactsContract.Data.DATA5, cContact.getString(16));
						builder.withValue(ContactsContract.Data.DATA3, sFirstName);
						builder.withValue(ContactsContract.Data.DATA4, sSalutation);
						builder.withValue(ContactsContract.Data.DATA6, cContact.getString(52));
				        ops.add(builder.build());
					}
					
					lT8 = Log.endTimer();
		    		Log.startTimer();
		    		
		        	// Do Organization
		    		String sOrgDept = cContact.getString(78);
		    		String sOrgName = cContact.getString(77);
			    	if ( (sOrgDept != null && sOrgDept.length() > 0) ||
			    		 (sOrgName != null && sOrgName.length() > 0) )
			    	{
						String comp = MIMETYPE_ORGANIZATION2 + "\t" + sOrgName;
						comp = comp.toLowerCase();
						Long lId = mapIds.get(comp);
						
						if (lRawContactID > 0)
						{
							if (lId == null)
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
							else
							{
								String[] selectionArgs = new String[] {Long.toString(lId)};
								builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lId)));
								builder.withSelection(sRowSelection, selectionArgs);
								
								mapIds.put(comp, 0L); // to avoid removing updates
							}
							builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, lRawContactID);
						}
						else
						{
						    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
						    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, iNumberOfOperations);
						}
						// A blank department is written as a single space; syncRecordToCLDB2 turns
						// a single-space data4 back into an empty value.
						if (sOrgDept == null || sOrgDept.equals(""))
							sOrgDept = " ";
						
						builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_ORGANIZATION2);
						builder.withValue(ContactsContract.Data.DATA4,    sOrgDept);
						builder.withValue(ContactsContract.Data.DATA1,    sOrgName);
						// Always written with the work organization type.
						builder.withValue(ContactsContract.Data.DATA2,    ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
				        ops.add(builder.build());
			    	}
			    	
			    	lT9 = Log.endTimer();
		        	Log.startTimer();
			    	
		        	// Link new contacts of our own account type back to the app
		    		if (lRawContactID == 0)
		    		{
			    		// A link row with a package-specific mimetype is added only to new
			    		// contacts in the app's own account type. Its data1 holds the app record
			    		// id, which getDJOIdFromDataID reads back.
			    		if (m_sAccountType != null && m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())))
			    		{
			    			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, iNumberOfOperations);
					        builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd." + mContext.getPackageName() + ".contact_link");
					        builder.withValue(ContactsContract.Data.DATA1, Long.toString(lAutoID));
					        builder.withValue(ContactsContract.Data.DATA2, mContext.getString(R.string.Contacts));
					        builder.withValue(ContactsContract.Data.DATA3, mContext.getString(R.string.view_dejaoffice_contact));
					        ops.add(builder.build());
			    		}
		    		}
			    	
			    	lT10 = Log.endTimer();
		        	Log.startTimer();
			    	
		    		// Sync Notes
		    		if (m_bSyncNotes)
		    		{
		    			String sTemp = cContact.getString(79);
			    		String sKey;
			    		
			    		// The key uses the same 100-character cut as existing note rows, while
			    		// DATA1 receives the full note.
			    		if(sTemp != null && sTemp.length() > 100)
			    			sKey = sTemp.substring(0, 100);
			    		else
			    			sKey = sTemp;
			    		
						String comp = MIMETYPE_NOTE2 + "\t" + sKey;
						comp = comp.toLowerCase();
						Long lId = mapIds.get(comp);
						
						if (lRawContactID > 0)
						{
							if (lId == null)
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
							else
							{
								String[] selectionArgs = new String[] {Long.toString(lId)};
								builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lId)));
								builder.withSelection(sRowSelection, selectionArgs);
								
								mapIds.put(comp, 0L); // to avoid removing updates
							}
							builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, lRawContactID);
						}
						else
						{
							builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
						    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, iNumberOfOperations);
						}
						builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_NOTE2);
						builder.withValue(ContactsContract.Data.DATA1, sTemp);
						ops.add(builder.build());
		    		}
				    
			    	lT11 = Log.endTimer();
		        	Log.startTimer();
			    	
		        	if (isGroupSupported())
		    		{
		        		// Categories come from column 127, or from column 1 when that is empty,
		        		// split on ";" and trimmed. Each is looked up as "System Group: " plus the
		        		// name, then by the plain name, and a missing group is created only if
		        		// isGroupSyncable allows. Example: "Work; Family" gives memberships for
		        		// Work and Family.
		        		String sTemp = cContact.getString(127);
		        		if (sTemp == null || sTemp.length() == 0)
		        			sTemp = cContact.getString(1);
		        		String[] category = Utility.splitString(sTemp, ";");
		        		int size = 0;
		        		if (category != null)
		        			size = category.length;
		        		for (int ii = 0; ii < size; ii++)
		        		{
		    				String sCat = category[ii];
		    				if (sCat != null)
		    					sCat = sCat.trim();
		    				
		    				long lGroupID = 0;
		    				if (sCat != null && sCat.equals("") == false)
		    				{
								// The prefixed form is tried first, so a group carrying that
								// prefix takes priority over a plain one with the same name.
								lGroupID = getGroupID("System Group: " + sCat);
								if (lGroupID == 0)
									lGroupID = getGroupID(sCat);
								
								if (lGroupID == 0)
								{
									if (isGroupSyncable(sCat))
										lGroupID = addGroup(sCat);
									else
										Log.d("ContactsSync20", "Ignoring group, not syncable: " + sCat);
								}
		    				}
							
							if (lGroupID > 0)
							{
				        		// Memberships are always inserts, since the old ones were deleted
				        		// above.
				        		if (lRawContactID > 0)
				        		{
				        			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				        			builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, lRawContactID);
				        		}
				        		else
				        		{
							    	builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
									builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, iNumberOfOperations);
				        		}
								builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_GROUPMEMBERSHIP2);
						        builder.withValue(ContactsContract.Data.DATA1, lGroupID);
							    ops.add(builder.build());
							}
							else
							{
								Log.d("ContactsSync20", "Invalid group id, ignoring group (" + sCat +")");
							}
		        		}
		    		}
		        	
		        	lT12 = Log.endTimer();
		        	Log.startTimer();
			    	
		    		// Adds the system contacts group when one exists, when groups are supported
		    		// for existing contacts, when the preference allows, and when the account type
		    		// is null or is neither the app's own type nor the other type named here.
		    		if (m_lSystemGroupContactsID != 0)
		    		{
		    			boolean bAddGroup = true;
		    			
		    			if (lRawContactID != 0)
		    				bAddGroup = isGroupSupported();
		    			
		    			if (bAddGroup && (m_sAccountType == null || (m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())) || m_sAccountType.equalsIgnoreCase("com.htc.android.pcsc")) == false) &&
		    				m_bAddSystemGroup == true)
		    			{
			        		if (lRawContactID > 0)
			        		{
			        			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			        			builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, lRawContactID);
			        		}
			        		else
			        		{
						    	builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, iNumberOfOperations);
			        		}
							builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_GROUPMEMBERSHIP2);
					        builder.withValue(ContactsContract.Data.DATA1, m_lSystemGroupContactsID);
						    ops.add(builder.build());
		    			}
		    		}
		    		
		    		lT13 = Log.endTimer();
		        	Log.startTimer();
			    	
		    		// Membership in the app's own group is only added for the app's account type;
		    		// the group is created on first use.
		    		boolean bAddGroup = true;
		    		
		    		if (lRawContactID != 0)
		    			bAddGroup = isGroupSupported();
		    		
		    		// Don't add the DJO group if account is not a DJO account
	    			if (bAddGroup && m_sAccountType != null && m_sAccountType.equals(AccountHelper.getAccountType(getContext())) == true &&
		    		    m_bAddDJOGroup == true)
		        	{
		        		String sGroupName = m_sDJOGroupName;
						long lGroupID = getGroupID(sGroupName);
						if (lGroupID <= 0)
							lGroupID = addGroup(sGroupName);
						if (lGroupID > 0)
						{
		        			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                			if (lRawContactID > 0)
                				builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, lRawContactID);
                			else
                				builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, iNumberOfOperations);
		        			builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_GROUPMEMBERSHIP2);
	                        builder.withValue(ContactsContract.Data.DATA1, lGroupID);
	                        ops.add(builder.build());
	                        Log.d("ContactsSync20", "Adding contact to group: " + m_sDJOGroupName);
						}
		        	}
		    		
		    		lT14 = Log.endTimer();
		        	Log.startTimer();
			    		
		        	// Do Phones
		        	for (int iPhone = 1; iPhone <= 10; iPhone++)
		        	{
		        		// Phone slots 1 to 10. The integer label from the app record becomes the
		        		// device type in DATA2.
		        		int iLabelCol = CL_Tables.ClxContacts.getPhoneLabelCol(iPhone);
		        		int iDataCol = CL_Tables.ClxContacts.getPhoneValueCol(iPhone);
						int iLabel = cContact.getInt(iLabelCol);
						String sValue = cContact.getString(iDataCol);
						if (sValue != null)
							sValue = sValue.trim();
						
						if (sValue != null && sValue.equals("") == false)
						{
							String comp = MIMETYPE_PHONE2 + "\t" + sValue;
							comp = comp.toLowerCase();
							Long lId = mapIds.get(comp);
							
							if (lRawContactID > 0)
							{
								if (lId == null)
									builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								else
								{
									String[] selectionArgs = new String[] {Long.toString(lId)};
									builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lId)));
									builder.withSelection(sRowSelection, selectionArgs);
									
									mapIds.put(comp, 0L); // to avoid removing updates
								}
								builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, lRawContactID);
							}
							else
							{
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, iNumberOfOperations);
							}
				        	builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_PHONE2);
				            builder.withValue(ContactsContract.Data.DATA1, sValue);
				            builder.withValue(ContactsContract.Data.DATA2, iLabel);
				            ops.add(builder.build());
						}
		        	}
		        	
		        	lT15 = Log.endTimer();
		        	Log.startTimer();
			    	
		        	// Do emails
		        	for (int iEmail = 1; iEmail <= 3; iEmail++)
		        	{
		        		// Email slots 1 to 3, keyed and matched like phones.
		        		int iLabelCol = CL_Tables.ClxContacts.getEmailLabelCol(iEmail);
						String sValue = cContact.getString(CL_Tables.ClxContacts.getEmailValueCol(iEmail));
						if (sValue != null)
							sValue = sValue.trim();
						
						if (sValue != null && sValue.equals("") == false)
						{
							String comp = MIMETYPE_EMAIL2 + "\t" + sValue;
							comp = comp.toLowerCase();
							Long lId = mapIds.get(comp);
							
							if (lRawContactID > 0)
							{
								if (lId == null)
									builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								else
								{
									String[] selectionArgs = new String[] {Long.toString(lId)};
									builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lId)));
									builder.withSelection(sRowSelection, selectionArgs);
									
									mapIds.put(comp, 0L); // to avoid removing updates
								}
								builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, lRawContactID);
							}
							else
							{
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			        			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, iNumberOfOperations);
							}
				        	builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_EMAIL2);
				            builder.withValue(ContactsContract.Data.DATA1, sValue);
				            builder.withValue(ContactsContract.Data.DATA2, cContact.getInt(iLabelCol));
				            ops.add(builder.build());
						}
		        	}
		        	
		        	lT16 = Log.endTimer();
		        	Log.startTimer();
		        	
		        	// Do Addresses
		        	for (int iAddr = 1; iAddr <= 3; iAddr++)
		        	{
		        		// An address is written when either its street or its freeform text is
		        		// non-empty. Only the structured parts go into the row, each only when
		        		// non-empty.
		        		String sData = cContact.getString(CL_Tables.ClxContacts.getAddressStreetAddressCol(iAddr));
		        		if (sData != null)
		        			sData = sData.trim();
		        		if (sData == null || sData.length() == 0)
		        			sData = cContact.getString(CL_Tables.ClxContacts.getAddressFreeformAddressCol(iAddr));
						
		        		if (sData != null)
		        			sData = sData.trim();
		        			
		        		if (sData != null && sData.equals("") == false)
		        		{
		        			String sStreet   = trim(cContact.getString(CL_Tables.ClxContacts.getAddressStreetAddressCol(iAddr)));
		        			String sCity     = trim(cContact.getString(CL_Tables.ClxContacts.getAddressCityCol(iAddr)));
		        			String sState    = trim(cContact.getString(CL_Tables.ClxContacts.getAddressStateCol(iAddr)));
		        			String sZip      = trim(cContact.getString(CL_Tables.ClxContacts.getAddressZipCodeCol(iAddr)));
		        			String sCountry  = trim(cContact.getString(CL_Tables.ClxContacts.getAddressCountryCol(iAddr)));
		        			
							// A null street concatenates as "null", which matches the key that an
							// existing address row with no data4 gets above.
							String comp = MIMETYPE_POSTALADDRESS2 + "\t" + sStreet;
							comp = comp.toLowerCase();
							Long lId = mapIds.get(comp);
							
							if (lRawContactID > 0)
							{
								if (lId == null)
									builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								else
								{
									String[] selectionArgs = new String[] {Long.toString(lId)};
									builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lId)));
									builder.withSelection(sRowSelection, selectionArgs);
									
									mapIds.put(comp, 0L); // to avoid removing updates
								}
								builder.withValue(ContactsContract.Data.RAW_CONTACT_ID,lRawContactID);
							}
							else
							{
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				    			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, iNumberOfOperations);
							}
				        	builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_POSTALADDRESS2);
				        	builder.withValue(ContactsContract.Data.DATA2, cContact.getInt(CL_Tables.ClxContacts.getAddressLabelCol(iAddr)));
				        	if (sStreet != null && sStreet.length() > 0) builder.withValue(ContactsContract.Data.DATA4, sStreet);
				        	if (sCity != null && sCity.length() > 0) builder.withValue(ContactsContract.Data.DATA7, sCity);
				        	if (sState != null && sState.length() > 0) builder.withValue(ContactsContract.Data.DATA8, sState);
				        	if (sZip != null && sZip.length() > 0) builder.withValue(ContactsContract.Data.DATA9, sZip);
				        	if (sCountry != null && sCountry.length() > 0) builder.withValue(ContactsContract.Data.DATA10, sCountry);

				        	ops.add(builder.build());
		        		}
		        	}
		        	
		        	lT17 = Log.endTimer();
		        	Log.startTimer();
		        	
		        	// Do IM
			    	for (int iIM = 1; iIM <= 3; iIM++)
			    	{
			    		// Blank IM slots are skipped. DATA5 takes the protocol column, and a label
			    		// of 0 adds the custom label in DATA3.
			    		String sData = cContact.getString(CL_Tables.ClxContacts.getIMValueCol(iIM));
			    		if (sData != null)
			    			sData = sData.trim();
			    		
			    		if (sData == null || sData.equals(""))
			    			continue;
			    		
			    		String sValue = sData;
			    		int iLabel = cContact.getInt(CL_Tables.ClxContacts.getIMLabelCol(iIM));
			    		
						String comp = MIMETYPE_IM2 + "\t" + sValue;
						comp = comp.toLowerCase();
						Long lId = mapIds.get(comp);
						
						if (lRawContactID > 0)
						{
							if (lId == null)
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
							else
							{
								String[] selectionArgs = new String[] {Long.toString(lId)};
								builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lId)));
								builder.withSelection(sRowSelection, selectionArgs);
								
								mapIds.put(comp, 0L); // to avoid removing updates
							}
							builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, lRawContactID);
						}
						else
						{
							builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, iNumberOfOperations);
						}
			        	builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_IM2);
			        	// DATA1 receives the untrimmed column value, while the match key uses the
			        	// trimmed one.
			        	builder.withValue(ContactsContract.Data.DATA1, cContact.getString(CL_Tables.ClxContacts.getIMValueCol(iIM)));
			        	builder.withValue(ContactsContract.Data.DATA2, iLabel);
			        	builder.withValue(ContactsContract.Data.DATA5, cContact.getString(CL_Tables.ClxContacts.getIMServiceProtocolCol(iIM)));
			            
			        	if (iLabel == 0) // custom label
			        		builder.withValue(ContactsContract.Data.DATA3, cContact.getString(CL_Tables.ClxContacts.getIMCustomLabelCol(iIM)));
			        	
			        	ops.add(builder.build());
			    	}
			    	
		        	lT18 = Log.endTimer();
		        	Log.startTimer();
		        	
			    	// Do Web
			    	for (int iURL = 1; iURL <= 3; iURL++)
			    	{
			    		// Website slots work like IM: blanks are skipped, and a custom label of 0
			    		// adds DATA3.
			    		String sData = cContact.getString(CL_Tables.ClxContacts.getURLURLCol(iURL));
			    		if (sData != null)
			    			sData = sData.trim();
			    		if (sData == null || sData.equals(""))
			    			continue;
			    		
			    		String sValue = sData;
			    		int iLabel = cContact.getInt(CL_Tables.ClxContacts.getURLLabelCol(iURL));
			    		
						String comp = MIMETYPE_WEBSITE2 + "\t" + sValue;
						comp = comp.toLowerCase();
						Long lId = mapIds.get(comp);
						
						if (lRawContactID > 0)
						{
							if (lId == null)
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
							else
							{
								String[] selectionArgs = new String[] {Long.toString(lId)};
								builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lId)));
								builder.withSelection(sRowSelection, selectionArgs);
								
								mapIds.put(comp, 0L); // to avoid removing updates
							}
							builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, lRawContactID);
						}
						else
						{
							builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			    			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, iNumberOfOperations);
						}
						
						builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_WEBSITE2);
			            builder.withValue(ContactsContract.Data.DATA2, iLabel);
			        	builder.withValue(ContactsContract.Data.DATA1, sValue);
			        	if (iLabel == 0) // custom label
			        		builder.withValue(ContactsContract.Data.DATA3, cContact.getString(CL_Tables.ClxContacts.getURLLabelValueCol(iURL)));
					    ops.add(builder.build());
			    	}
			    	
		        	lT19 = Log.endTimer();
		        	Log.startTimer();
		    		
		        	// Do nickname
	        		String sNickname = cContact.getString(19);
	        		
				    // A nickname row is written whenever a display name exists, holding "" when
				    // the record has no nickname, so the key also covers an empty nickname.
				    if ( (sDispName != null && sDispName.length() > 0) || (sNickname != null && sNickname.length() > 0))
				    {
				    	if (sNickname == null)
				    		sNickname = "";
				    	
						String comp = MIMETYPE_NICKNAME2 + "\t" + sNickname;
						comp = comp.toLowerCase();
						Long lId = mapIds.get(comp);
						
						if (lRawContactID > 0)
						{
							if (lId == null)
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
							else
							{
								String[] selectionArgs = new String[] {Long.toString(lId)};
								builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lId)));
								builder.withSelection(sRowSelection, selectionArgs);
								
								mapIds.put(comp, 0L); // to avoid removing updates
							}
							builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, lRawContactID);
						}
						else
						{
							builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
						    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, iNumberOfOperations);
						}
						builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_NICKNAME2);
						builder.withValue(ContactsContract.Data.DATA1, sNickname);
						builder.withValue(ContactsContract.Data.DATA2, TYPE_DEFAULT_NICKNAME); // default nickname
				        ops.add(builder.build());
				    }
		    		    				    	
		        	// Sync Birthday/Anniversary
			    	lT20 = Log.endTimer();
		        	Log.startTimer();
		    		
		        	if (m_bSyncBirthdayAnniversary)
		    		{
		        		// Birthday
		        		Date dtBirthday = CL_Tables.ClxContacts.convertBirthdayAnniversary(cContact.getString(105));
		        		// The birthday comes from column 105 and the anniversary from 106, each
		        		// written only for account types that isDateFieldSupported accepts.
		        		if (dtBirthday != null)
		        		{
		        			if (isDateFieldSupported(getContext(), m_sAccountType))
		        			{
				        		// The formatted date is the match key, so an unchanged date reuses
				        		// its existing row.
				        		String sTemp = m_dtFmtEvent.format(dtBirthday);
								String comp = MIMETYPE_EVENT + "\t" + sTemp;
								comp = comp.toLowerCase();
								Long lId = mapIds.get(comp);
								
								if (lRawContactID > 0)
								{
									if (lId == null)
										builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
									else
									{
										String[] selectionArgs = new String[] {Long.toString(lId)};
										builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lId)));
										builder.withSelection(sRowSelection, selectionArgs);
										
										mapIds.put(comp, 0L); // to avoid removing updates
									}
									builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, lRawContactID);
								}
								else
								{
									builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				                    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, iNumberOfOperations);
								}
						        builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_EVENT);
						        builder.withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
						        // One account type stores the date as epoch milliseconds, and a
						        // fixed set, including the app's own type, stores the formatted
						        // date. For any other supported type, DATA1 is left unset.
						        if (m_sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter"))
						        {
						        	// This account type stores the date as a long
						        	builder.withValue(ContactsContract.Data.DATA1, dtBirthday.getTime());
						        }
						        else if (m_sAccountType.equalsIgnoreCase("com.google") ||
	    					    		 m_sAccountType.equalsIgnoreCase("com.htc.android.pcsc") ||
					        		     m_sAccountType.equals("vnd.sec.contact.phone") ||
						        		 m_sAccountType.equals(AccountHelper.getAccountType(getContext())))
						        {
						        	builder.withValue(ContactsContract.Data.DATA1, m_dtFmtEvent.format(dtBirthday));
						        }
						        ops.add(builder.build());
		        			}
		        		}

			        	// Anniversary
		        		Date dtAnniversary = CL_Tables.ClxContacts.convertBirthdayAnniversary(cContact.getString(106));
		        		if (dtAnniversary != null && isDateFieldSupported(getContext(), m_sAccountType))
		        		{
			        		String sTemp = m_dtFmtEvent.format(dtAnniversary);
							String comp = MIMETYPE_EVENT + "\t" + sTemp;
							comp = comp.toLowerCase();
							Long lId = mapIds.get(comp);
							
							if (lRawContactID > 0)
							{
								if (lId == null)
									builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								else
								{
									String[] selectionArgs = new String[] {Long.toString(lId)};
									builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lId)));
									builder.withSelection(sRowSelection, selectionArgs);
									
									mapIds.put(comp, 0L); // to avoid removing updates
								}
								
								builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, lRawContactID);
							}
							else
							{
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			                    builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, iNumberOfOperations);
							}
					        builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_EVENT);
					        builder.withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY);
					        if (m_sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter"))
					        {
					        	// This account type stores the date as a long
					        	builder.withValue(ContactsContract.Data.DATA1, dtAnniversary.getTime());
					        }
					        else if (m_sAccountType.equalsIgnoreCase("com.google") ||
	    					    		 m_sAccountType.equalsIgnoreCase("com.htc.android.pcsc") ||
						        		 m_sAccountType.equals("vnd.sec.contact.phone") ||
						        		 m_sAccountType.equals(AccountHelper.getAccountType(getContext())))
					        {
					        	builder.withValue(ContactsContract.Data.DATA1, m_dtFmtEvent.format(dtAnniversary));
					        }

					        ops.add(builder.build());
		        		}
		    		}
	        		
		        	lT21 = Log.endTimer();
			        	
				    // Delete previous field rows that were not reused above
				    Long[] arrayIds = mapIds.values().toArray(new Long[mapIds.values().size()]);
				    // Any existing row whose id was not reused is deleted. Example: with old
				    // phones A and B and a record now holding A and C, A is updated, C inserted
				    // and B deleted.
				    for (Long lId:arrayIds)
				    {
				    	if (lId != 0)
				    	{
				    		Log.d("ContactsSync20", "Deleting field row " + lId);
				    		
				    		String[] selectionArgs = new String[] {Long.toString(lId)};
				    		builder = ContentProviderOperation.newDelete(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(lId)));
				    		builder.withSelection(sRowSelection, selectionArgs);
				    		ops.add(builder.build());
				    	}
				    }
	    			
	    			// Records where this record's operations start, for commitAndroidChanges.
	    			if (m_arrayOps != null)
	    			{
    					// Index lets the commit find the raw contact insert result for a new
    					// contact.
    					OperationInfo opInfo = new OperationInfo();
    					opInfo.ID_CL      = lAutoID;
    					opInfo.ID_Android = lRawContactID;
    					opInfo.Index      = iNumberOfOperations;
    					m_arrayOperationInfo.add(opInfo);
	    			}
	    			
	    			// Do pictures
	    			String sPictureFile = cContact.getString(103);
	    			// Column 103 holds the picture path. The photo is written after the batch,
	    			// once the raw id is known.
	    			boolean bAddPicture = true;
	    			if (sPictureFile == null || sPictureFile.length() == 0)
	    				bAddPicture = false;
	    			if (m_arrayPictureFiles == null)
	    				bAddPicture = false;
	    			if (bAddPicture)
	    			{
	    				PictureFile pictureFile = new PictureFile();
	    				pictureFile.ID_CL      = lAutoID;
	    				pictureFile.ID_Android = lRawContactID;
	    				pictureFile.File = sPictureFile;
	    				m_arrayPictureFiles.add(pictureFile);
	    			}
	    			
	    			// The record counts as synced from here on
	    			bResult = true;
	    			
	    			// Flushes once the batch holds m_iMaxBatchSize records, 50 by default.
	    			if (m_arrayOperationInfo.size() >= m_iMaxBatchSize)
	    				commitAndroidChanges();

	    			// Both timings are measured from the same start.
	    			long lT1b = System.currentTimeMillis() - lT2c;
	    			long lT2b = System.currentTimeMillis() - lT2c;
	    			
	    			// Column 18 is logged as the record's modify time.
	    			long lModifyTime = cContact.getLong(18);
	    			if (bAddContact == false)
	    			{
	    				Log.d("ContactsSync20", "syncRecordToAndroidDB() updated " + sDispName + " [" + sAccountName + "] (RT: " + Long.toString(lT1c) + ", WT: " + Long.toString(lT1b) + ", WT2: " + Long.toString(lT2b) + ") (Modified " + Long.toString(lModifyTime) + ")");
	    			}
	    			else
	    			{
	    				Log.d("ContactsSync20", "syncRecordToAndroidDB() added " + sDispName + " [" + sAccountName + "] (RT: " + Long.toString(lT1c) + ", WT: " + Long.toString(lT1b) + ", WT2: " + Long.toString(lT2b) + ", RLRRT: 0, UDWT: 0) (Modified " + Long.toString(lModifyTime) + ")");
	    			}
	    			
	    			// Per-step timings are only logged when queuing took more than two seconds.
	    			if (lT1b > 2000)
	    			{
	    				Log.d("ContactsSync20", "Write Times: FindDupes=" + Long.toString(lT3) + 
	    						                    ", GetOldFields=" + Long.toString(lT4) +
	    										", RingtoneDJO=" + Long.toString(lT5) +
	    								        ", DeleteOldRows=" + Long.toString(lT6) +
									            ", AddAccountOrRingtone=" + Long.toString(lT7) +
									            ", NameFields=" + Long.toString(lT8) +
									            ", Organization=" + Long.toString(lT9) +
									            ", DJOLink=" + Long.toString(lT10) +
									            ", Notes=" + Long.toString(lT11) +
									            ", Groups1=" + Long.toString(lT12) +
									            ", Groups2=" + Long.toString(lT13) +
									            ", Groups3=" + Long.toString(lT14) +
									            ", Phones=" + Long.toString(lT15) +
									            ", Emails=" + Long.toString(lT16) +
									            ", Addresses=" + Long.toString(lT17) +
									            ", IM=" + Long.toString(lT18) +
									            ", Web=" + Long.toString(lT19) +
									            ", Nickname=" + Long.toString(lT20) +
									            ", BirthdayAnniversary=" + Long.toString(lT21));
	    			}
	    			
					// Ends the single pass after the first row.
					break;
				}
	    		
	            cContact.close();
	            cContact = null;
			}
		}
		catch (Exception e)
		{
			Log.e("ContactsSync20", "syncRecordToAndroidDB()", e);
		}
		finally
		{
			// Closes the cursor when a return or an exception left it open.
			if (cContact != null)
				cContact.close();
		}
		
		return (bResult);
	}

	private void logUris()
	{
		// Each logUri call queries the whole table, so this only runs when logging is on.
		if(Log.isEnabled() == true)
		{
			logUri(CONTACT_URI);
			logUri(CONTACT_NAME_URI);
			logUri(CONTACT_ORGANIZATION_URI);
			logUri(CONTACT_PHONE_URI);
			logUri(CONTACT_EMAIL_URI);
			logUri(CONTACT_GROUP_URI);
			
			if(CONTACT_GROUPMEMBERSHIP_URI != null)
				logUri(CONTACT_GROUPMEMBERSHIP_URI);
		}
	}

	@Override
	public boolean sync()
	{
		// Direction 0 syncs both ways.
		return sync(0L, false, false); // Sync two-ways
	}

	@Override
	public boolean sync(long lDirection)
	{
		return sync(lDirection, false, false);
	}

	@Override
	public boolean sync(long lDirection, ArrayList<Long> arrayContactIds)
	{
		// The id list stays set for later passes until it is replaced.
		m_arraySyncAutoIds = arrayContactIds;
	
		return sync(lDirection, false, false);
	}

	@Override
	public boolean sync(long lDirection, boolean bPreferLocalPC, boolean bAutomaticSync)
	{
		return sync(lDirection, bPreferLocalPC, bAutomaticSync, false);
	}

	/**
	 * Runs one full pass and returns its result, which is also stored in SYNCRESULT_RESULT.
	 * Direction 1 only pushes app records to the device, -1 only copies device records into the
	 * app table, and 0 does both, device first. An automatic sync only runs when the conduits
	 * preference includes contacts, and a purge request skips the device-to-app half. Returns
	 * false when the app database is missing, no category is syncable, the pass is cancelled or a
	 * step fails.
	 */
	@Override
	public boolean sync(long lDirection, boolean bPreferLocalPC, boolean bAutomaticSync, boolean bIsReadAndroidData)
	{
		long  				tSyncStartTime 		= 0;
		boolean				bResult				= false;
		
		// Without the app database nothing can run, and m_bSyncing is never set.
		if(App.DB == null)
		{
			Log.d("ContactsSync20", "sync() failed, no database access");
			return false;
		}
		
		// pauseSync only records a pause while this is true.
		m_bSyncing = true;
		
		m_bIsReadAndroidData = bIsReadAndroidData;

		try
		{
			Log.d("ContactsSync20", "SYNC START");
			
			tSyncStartTime = System.currentTimeMillis();
			
			// 1 = PC to handheld, 0 = both ways, -1 = handheld to PC
			if(lDirection == 1L)
				Log.d("ContactsSync20", "Sync Direction: SYNC_DIRECTION_PC_TO_HH");
			
			if(lDirection == 0L)
				Log.d("ContactsSync20", "Sync Direction: SYNC_DIRECTION_BOTH");

			if(lDirection == -1L)
				Log.d("ContactsSync20", "Sync Direction: SYNC_DIRECTION_HH_TO_PC");
			
			if(App.isMotoBlur(mContext) == true)
				Log.d("ContactsSync20", "Device uses MotoBlur");
			
			// Load the user-specified settings
			loadSettings();
			
			// Forced so that the group, account and category maps reflect current settings; it
			// also clears the cancel flag.
			initializeSync(true);

			SYNCRESULT_RESULT                        			= false;
			SYNCRESULT_PURGED                        			= false;
			SYNCRESULT_CONTACTS_ADDED_TO_DEVICE      			= 0;
			SYNCRESULT_CONTACTS_UPDATED_TO_DEVICE    		    = 0;
			SYNCRESULT_CONTACTS_DELETED_TO_DEVICE                = 0;
			SYNCRESULT_CONTACTS_ADDED_FAILED_TO_DEVICE           = 0;
			SYNCRESULT_CONTACTS_UPDATED_FAILED_TO_DEVICE         = 0;
			SYNCRESULT_CONTACTS_DELETED_FAILED_TO_DEVICE         = 0;
			SYNCRESULT_CONTACTS_READ_FROM_DEVICE  		        = 0;
			SYNCRESULT_CONTACTS_READ_FAILED_FROM_DEVICE		    = 0;
			SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE  		    = 0;
			SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE	            = 0;
			SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE                = 0;
			SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE       = 0;
			SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE       = 0;
			SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE         = 0;
			
			SYNCRESULT_NO_CATEGORIES_SYNCABLE                    = false;
			
			if(IsAnyCategorySyncable() == true)
			{
				// The conduits preference defaults to a string containing the contacts letter. An
				// empty value, or a manual sync, also enables contacts.
				String sConduits  = App.DB.getPrefStr ("conduits", "ADTM"); // Pass in the default here also, empty strings are allowed
				String sPurge = App.DB.getPrefStr ("purge", null);
				boolean bPurge     = (sPurge != null && (sPurge.contains("A") || sPurge.contains("a")));
				boolean bSync      = (sConduits != null && (sConduits.contains("A") || sConduits.contains("a")));
				
				if(sConduits == null || sConduits.equals(""))
					bSync = true;
				
				if(bAutomaticSync == false) // Only an automatic sync honors the conduit setting
					bSync = true;
				
				// Both flags are only logged here; syncToCLDB and syncToAndroidDB read the same
				// preferences themselves.
				boolean bReReadNativeData = (App.DB.getPrefLong("lastTrackCheck_PreTime_Contacts") == 0);
				boolean bReReadLocalData  = (App.DB.getPrefLong("lastSyncToAndroid")             == 0);
				
				Log.d("ContactsSync20", "-- Sync Settings --");
				Log.d("ContactsSync20", "  Purging: "               + bPurge);
				Log.d("ContactsSync20", "  Default Account Name: "  + m_sDefaultAccountName);
				Log.d("ContactsSync20", "  Default Account Type: "  + m_sDefaultAccountType);
				Log.d("ContactsSync20", "  Syncing Groups: "        + isGroupSupported());
				Log.d("ContactsSync20", "  Reread Native: "         + bReReadNativeData);
				Log.d("ContactsSync20", "  Reread DJO: "            + bReReadLocalData);
				
				bResult = true;
				
				// Perform the sync operations
				if(bSync == true)
				{
					// Device-to-app runs only for directions 0 and -1, and only when not purging
					// or cancelled. The skipped case counts as success, so the push half still
					// runs.
					if(bPurge == true || m_bCancel == true || (lDirection != 0L && lDirection != -1L))
					{
						// If purging, do not run synchronize to the PC CLDB
						bResult = true;
					}
					else
					{
						// Sync Native to CL DB
						bResult = syncToCLDB();
					}
					
					if(bResult == true)
					{
						// App-to-device runs only for directions 1 and 0.
						if(m_bCancel == true || (lDirection != 1L && lDirection != 0L))
						{
							if(m_bCancel == true)
							{
								Log.d("ContactsSync20", "Skipping syncToAndroidDB() since canceling");
							}

							bResult = true;
						}
						else
						{
							// Sync CL DB to Native
							bResult = syncToAndroidDB();
						}
					}
					
					// If the sync process was successful then mark the native db as checked
					if(bResult == true)
						App.DB.setPrefLong("lastTrackCheck_PreTime_Contacts", 1L, false);
					
					// There is a chance that we canceled in the middle of syncToAndroidDB(), so check the canceled result
					if(m_bCancel == true)
						bResult = false;
				}
			}
			else
			{
				SYNCRESULT_NO_CATEGORIES_SYNCABLE = true;
				Log.d("ContactsSync20", "sync() - IsAnyCategorySyncable() returned false, no categories enabled for sync");
				return false;
			}
			
			// The device API level is saved after every pass that reaches this point.
			int nOsVersion = App.GetSdkVersion();
			
			App.DB.setPrefLong("deviceOsVersion", nOsVersion, false);
			
			// Logs the phase timings gathered by addTimeUsed.
			logTimeUsed();
		} catch(Exception e) {
			// An exception leaves bResult as it was and still clears m_bSyncing below.
			Log.e("ContactsSync20", "ContactsSync20.sync()", e);
		}
		
		// Whole seconds; for example 125 is logged as 2 minutes, 5 seconds.
		long tTimeUsed = ((System.currentTimeMillis() - tSyncStartTime) / 1000);
		
		Log.d("ContactsSync20", "Sync Time: " + (tTimeUsed / 60) + " minutes, " + (tTimeUsed % 60) + " seconds");
		
		SYNCRESULT_RESULT = bResult;
		
		Log.d("ContactsSync20", "SYNC END (" + bResult + ")");

		m_bSyncing = false;

		return bResult;
	}

	/**
	 * Deletes one raw contact through its id-appended uri. The first attempt also filters on the
	 * raw_contact_id column; if the provider throws, the same uri is deleted with no selection.
	 * Returns false only when the second attempt throws as well.
	 */
	@Override
	public boolean deleteRecord(long lContactId)
	{
		boolean      bResult = true;
		Uri          uri     = null;
		String       szWhere;
		String       szColumn;
		String[]     arrayColumn;
		StringBuilder szWhereStringBuilder = new StringBuilder();
	    
		try
	    {
			szColumn = FIELD_CONTACTID;
			arrayColumn = new String[1];
			arrayColumn[0] = Long.toString(lContactId);
				
			szWhereStringBuilder.setLength(0);
			szWhereStringBuilder.append(szColumn); 
			szWhereStringBuilder.append("=?");
			szWhere = szWhereStringBuilder.toString();
			
			// The id in the uri path already selects the row; the selection repeats it.
			uri = Uri.withAppendedPath(CONTACT_URI, Long.toString(lContactId));
			try
			{
				mContent.delete(uri , szWhere, arrayColumn);
			} catch(Exception e)
			{
				// On failure, try deleting without a selection
				Log.e("ContactsSync20", "deleteRecord(" + lContactId + ")", e);
				
				mContent.delete(uri, null, null);
				
				Log.d("ContactsSync20", "deleteRecod() alternate delete successful");
			}
	    } catch(Exception e)
	    {
	    	bResult = false;
	        Log.e("ContactsSync20", "deleteRecord(" + lContactId + ")", e);
	    }
		
		return bResult;
	}

	// Delete the Contacts DataRows that belong to the specified contact and mime type, return the number of rows deleted
	private int deleteDataRows(long lContactId, Uri uri, String szGroup)
	{
		String   szWhere;
		String   szColumn;
		String[] arrayColumn;
		StringBuilder szWhereStringBuilder = new StringBuilder();
	    
	    szColumn = FIELD_CONTACTID;
	    arrayColumn = new String[2];
	    arrayColumn[0] = Long.toString(lContactId);
		arrayColumn[1] = szGroup;
			
		// Add the column check
		szWhereStringBuilder.setLength(0);
		szWhereStringBuilder.append(szColumn); 
		szWhereStringBuilder.append("=?");
		// Add the mime type check
		szWhereStringBuilder.append(" AND ");
		szWhereStringBuilder.append(FIELD_MIMETYPE); 
		szWhereStringBuilder.append("=?");
		szWhere = szWhereStringBuilder.toString();
		
		// Returns the provider's deleted count for "raw_contact_id=? AND mimetype=?" with the raw
		// id and the mimetype bound. putContactPhoto uses it to clear old photo rows before
		// inserting.
		return mContent.delete(uri, szWhere, arrayColumn);
	}

	// Return the first Contacts Data Row id that belongs to the specified contact and, if given, mime type
	private long findFirstDataRow(long lContactId, Uri uri, String szGroup)
	{
		long     lResult     = 0;
		String   szWhere     = null;
		String[] arrayColumn = null;
	    
	    String szColumns[] = {FIELD_ROWID};

	    arrayColumn = new String[1];
	    arrayColumn[0] = Long.toString(lContactId);
		
		// Add the column check
		StringBuilder szWhereStringBuilder = new StringBuilder();
		
		szWhereStringBuilder.setLength(0);
		szWhereStringBuilder.append(FIELD_CONTACTID); 
		szWhereStringBuilder.append("=?");
		
		// Add the mime type check
		if(szGroup != null && szGroup.equals("") == false)
		{
			szWhereStringBuilder.append("AND ");
			szWhereStringBuilder.append(FIELD_MIMETYPE); 
			szWhereStringBuilder.append("=?");
			
			arrayColumn = new String[2];
			arrayColumn[0] = Long.toString(lContactId);
			arrayColumn[1] = szGroup;
		}

		szWhere = szWhereStringBuilder.toString();
		
		// Returns the _id of the first matching row, or 0 when nothing matches or the query
		// returns null.
		Cursor cursorSelect = mContent.query(uri, szColumns, szWhere, arrayColumn, null);
		
		// If rows were found, take the id of the first one
		if(cursorSelect != null && cursorSelect.getCount() > 0)
		{
			cursorSelect.moveToFirst();
			lResult = cursorSelect.getLong(0);
		}
		   
		if(cursorSelect != null)
			cursorSelect.close();
		
		return lResult;
	}	

	// Update a progress bar status for what is shown to the user
	private void updateSyncCallback(int nSyncingResId, int nCount, int nMaxCount)
	{
		// Without a callback this does nothing; the conduit number is set on every call.
		if(mSyncCallback != null)
		{
			mSyncCallback.setConduit(65); // Contacts conduit
			mSyncCallback.updateStatus(nSyncingResId, nCount, nMaxCount);
		}
	}			

	// Synchronize one contact to the CL database
	protected boolean syncRecordToCLDB2(long tContactPalmID, long tContactAppID)
	{
		// The second argument is passed on as the version, with no master id and no ringtone.
		return syncRecordToCLDB2(tContactPalmID, tContactAppID, 0L, null);
	}		

    /**
    * <p>Sync this record to the CL database</p>
    * 
    * <p>All data rows of the raw contact are read and merged into a single record, which is
    * then updated in the database, or added if it is not there yet.</p>
    * 
    * @param rawId Record's raw contact id.
    * @param version The version of the raw contact.
    * @param contact_id Record's contact id.
    * @param strRingtone If set, this string will be the URI of the ringtone for the contact.  If blank then there is
    *               no ringtone assigned to the contact.
    * @return True if the operation was successful, false if it failed.
    */
    protected boolean syncRecordToCLDB2(long rawId, long version, long contact_id, String strRingtone)
    {
        boolean bReturn = false;
        String[] whereArgs = {Long.toString(rawId)};    // the string version of the raw id
        // contact_id is bound alongside the raw id, so with a contact_id of 0 only the raw id
        // matches.
        String[] whereArgs2 = {Long.toString(rawId), Long.toString(contact_id)};    // the raw id and the contact id
        String sWhere = "(raw_contact_id=? OR contact_id=?)";
        int iFieldLen = 0;
        String sName = null;
        String sOldFullName = null;
        String sGroupCategory = null;
        long lAutoid = 0;
        long lRingtoneId = 0;
        String sRingtoneList = null;
        Date dtBirthDay = null;
        int iPhoneIndex = 1;
        int iEmailIndex = 1;
        int iAddressIndex = 1;
        int iIMIndex = 1;
        int iURLIndex = 1;
        boolean bHasCategoryRingtone = false;   // set if the record has a category ringtone set, and no contact ringtone
        // One map per field kind, keyed by value text, so a value repeated across device rows is
        // stored once. The index counters cap the slots at 10 phones and 3 of each other kind.
        HashMap<String, Boolean> m_hashPhone = new HashMap<String, Boolean>();
        HashMap<String, Boolean> m_hashEmail = new HashMap<String, Boolean>();
        HashMap<String, Boolean> m_hashAddress = new HashMap<String, Boolean>();
        HashMap<String, Boolean> m_hashIM = new HashMap<String, Boolean>();
        HashMap<String, Boolean> m_hashURL = new HashMap<String, Boolean>();
        ContentValues ringtoneValues = new ContentValues();
        ArrayList<String> vPhoneList = new ArrayList<String>();
        Runtime runtime = Runtime.getRuntime();
        
        //setup temp content values that will be repopulated from the device record
        ContentValues values = new ContentValues();
        // values is pre-filled with blanks so that fields missing on the device clear the app
        // record; notes are only cleared when note sync is on.
        if (m_bSyncNotes)
            values.put("notes", "");
        values.put("companyName", "");
        values.put("nickname", "");
        values.put("jobTitle", "");
        values.put("clxcategory", "");//blank
        values.put("multiCategory", ""); //blank
        Cursor curTemp = null;
        try
        {
            long lStartMilli = 0;
            long lReadTime = 0;
            long lWriteTime = 0;
            String recordText = null;
            boolean bUpdateBecauseRingtone = false;
            boolean bIsInserting = false;
            Cursor rawCursor = null;
            String strCategory = null;
            
            // get contact autoid from the raw contact id to see if the record is already in our app's database
            lAutoid = App.DB.getContactAutoid(rawId);
            
            lStartMilli = System.currentTimeMillis();
            
            // get basic record information that only appears once in the data rows
            rawCursor = mContent.query(CONTACT_URI, CONTACT_URI_ACCOUNT_PROJECTION, CONTACT_URI_SELECTION, whereArgs, null);
            // Version, account type and account name come from positions 2, 3 and 4 of the account
            // projection, and the account decides the record's category.
            if (rawCursor != null)
            {
                if (rawCursor.moveToFirst() == true)
                {
                    values.put("version", rawCursor.getInt(2));    // 2==raw version
                    
                    m_sAccountType = rawCursor.getString(3);                        // 3==raw account type
                    m_sAccountName = rawCursor.getString(4);                        // 4==raw account name
                    
                    // getCategoryForAccount returns null for the default account, so the default
                    // category applies to it.
                    strCategory = getCategoryForAccount(m_sAccountName, m_sAccountType);
                    
                    // fall back to the app's default category
                    if ((strCategory == null) || (strCategory.length() == 0))
                        if ((m_sDefaultCategory != null) && (m_sDefaultCategory.length() > 0))
                            strCategory = m_sDefaultCategory;
                }                     
                rawCursor.close();
            }
            rawCursor = null;
            
            // The app record's ringtone, category list and full name are only loaded when
            // ringtones are supported, the record exists, and either the device gives a ringtone
            // or logging is on; the full name only feeds a warning log.
            if( (App.isRingtoneSupported()) && 
                (lAutoid > 0) && 
                (  ((strRingtone != null) && (strRingtone.length() > 0)) || (Log.isEnabled()==true)  ) )
            {
                // get the current ringtone, categories and full name of the record
                curTemp = App.DB.getContact(lAutoid);
                if (curTemp != null)
                {
                    if (curTemp.moveToFirst() == true)
                    {
                        lRingtoneId = curTemp.getLong(130);         // ringtone id
                        sRingtoneList = curTemp.getString(127);     // category list
                        sOldFullName = curTemp.getString(102);      // full name
                    }
                    
                    curTemp.close();
                    curTemp = null;
                    
                    // use the most appropriate category ringtone if the contact does not have one
                    if (lRingtoneId == 0)
                    {
                        // A ringtone taken from a category is flagged so that a later ringtone
                        // change creates a contact-specific entry instead of editing the shared
                        // one.
                        lRingtoneId = App.DB.getRingtoneForCategories(sRingtoneList);
                        if (lRingtoneId > 0)
                            bHasCategoryRingtone = true;
                    }
                }
            }
            
            // get all the data records for this raw contact
            curTemp = mContent.query(ContactsContract.Data.CONTENT_URI, FIELDS2_DATA_ALL, sWhere, whereArgs2, 
                                     ContactsContract.Data.RAW_CONTACT_ID);
            // The query returns every data row for the raw id or the aggregate id, ordered by raw
            // contact id; a null cursor returns false without touching any counter.
            if (curTemp == null)
                return(false);

            for (boolean bHasRow = curTemp.moveToFirst(); bHasRow; bHasRow = curTemp.moveToNext())
            {
                String sMimeType = curTemp.getString(11);       // field 11 is the mimetype
                
                long lContactId = curTemp.getLong(14);          // 14 is the contact_id field for the current data row
                long lRawId = curTemp.getLong(13);              // 13 is the raw_contact_id field for the current data row
                
                //ignore data rows that belong to other contacts
                if(lContactId != contact_id && lRawId != rawId)
                {
                    Log.d("ContactsSync20", "Contact id for data type is not correct, ignoring");
                    continue;
                }

                // evaluate the data fields properly
                if (   (sMimeType.equalsIgnoreCase(MIMETYPE_EMAIL2)) || (sMimeType.equalsIgnoreCase(MIMETYPE_EMAIL))     )
                {
                    // Up to three emails. A custom label (0) is replaced by a slot-based one: the
                    // first email gets 2, the second 1 and the third 3. Example: a second email
                    // with a custom label is stored with label 1.
                    if (iEmailIndex <= 3)
                    {
                        // get dup field
                        recordText = curTemp.getString(0);                                  // email field
                        
                        if (m_hashEmail.get(recordText) == null)
                        {
                            m_hashEmail.put(recordText, true);
                            
                            iFieldLen = curTemp.getInt(1);      // email label is field 1
                            
                            if (iFieldLen == 0)                 // custom label, so pick a label by position
                            {
                                if (iEmailIndex == 1)
                                    iFieldLen = 2;
                                else if (iEmailIndex == 2)
                                    iFieldLen = 1;
                                else
                                    iFieldLen = 3;
                            }
                            
                            values.put(CL_Tables.ClxContacts.getEmailValue(iEmailIndex), recordText);
                            values.put(CL_Tables.ClxContacts.getEmailLabel(iEmailIndex), iFieldLen);
                            iEmailIndex++;
                        }
                    }
                }
                else if (sMimeType.equalsIgnoreCase(MIMETYPE_PHONE2))
                {
                    // Up to ten phones, with the device type kept as the app label.
                    if (iPhoneIndex <= 10)
                    {
                        // get dup field
                        recordText = curTemp.getString(0);                                  // phone number field
                        
                        if (m_hashPhone.get(recordText) == null)
                        {
                            m_hashPhone.put(recordText, true);
                            
                            values.put(CL_Tables.ClxContacts.getPhoneValue(iPhoneIndex), recordText);
                            
                            iFieldLen = curTemp.getInt(1);      // phone label is field 1
                            
                            values.put(CL_Tables.ClxContacts.getPhoneLabel(iPhoneIndex), iFieldLen);
                            iPhoneIndex++;
                        }
                    }
                }
                else if (sMimeType.equalsIgnoreCase(MIMETYPE_IM2))
                {
                    // Up to three IM entries, with the protocol taken from position 4 (data5).
                    if (iIMIndex <= 3)
                    {
                        // get dup field
                        recordText = curTemp.getString(0);                                  // IM number field
                        iFieldLen = curTemp.getInt(1);      // IM label is field 1
                        
                        if (m_hashIM.get(recordText) == null)
                        {
                            m_hashIM.put(recordText, true);

                            values.put(CL_Tables.ClxContacts.getIMValue(iIMIndex), recordText);
                            values.put(CL_Tables.ClxContacts.getIMLabel(iIMIndex), iFieldLen);
                            
                            if (iFieldLen == 0)                              // if custom type, then get custom label from next field (field 2)
                                values.put(CL_Tables.ClxContacts.getIMCustomLabel(iIMIndex), curTemp.getString(2));
     
                            values.put(CL_Tables.ClxContacts.getIMServiceProtocol(iIMIndex), curTemp.getInt(4));    // IM service protocol is field 4
                            
                            iIMIndex++;
                        }
                    }
                }
                else if (sMimeType.equalsIgnoreCase(MIMETYPE_POSTALADDRESS2))
                {
                    // Up to three addresses: freeform text from data1, street from data4, city
                    // data7, region data8, postcode data9 and country data10.
                    if (iAddressIndex <= 3)
                    {
                        // get dup field
                        recordText = curTemp.getString(0);                                  // total address field
                        iFieldLen = curTemp.getInt(1);      // address label is field 1
                        
                        if (m_hashAddress.get(recordText) == null)
                        {
                            m_hashAddress.put(recordText, true);
                            
                            values.put(CL_Tables.ClxContacts.getAddressFreeFormAddress(iAddressIndex),       recordText);
                            
                            values.put(CL_Tables.ClxContacts.getAddressLabel(iAddressIndex), iFieldLen);
                            
                            if (iFieldLen == 0)                              // if custom type, then get custom label from next field (field 2)
                                values.put(CL_Tables.ClxContacts.getAddressCustomLabel(iAddressIndex), curTemp.getString(2));
     
                            String strTmp = null;
                            
                            strTmp = curTemp.getString(3);                                              // street address field
                            values.put(CL_Tables.ClxContacts.getAddressStreetAddress(iAddressIndex), strTmp);
                            strTmp = curTemp.getString(6);                                              // city field
                            values.put(CL_Tables.ClxContacts.getAddressCity(iAddressIndex), strTmp);
                            strTmp = curTemp.getString(7);                                              // state/region field
                            values.put(CL_Tables.ClxContacts.getAddressState(iAddressIndex), strTmp);
                            strTmp = curTemp.getString(8);                                              // zip/postal code field
                            values.put(CL_Tables.ClxContacts.getAddressZipCode(iAddressIndex), strTmp);
                            strTmp = curTemp.getString(9);                                              // country field
                            values.put(CL_Tables.ClxContacts.getAddressCountry(iAddressIndex), strTmp);
                            iAddressIndex++;
                        }
                    }
                }
                else if (sMimeType.equalsIgnoreCase(MIMETYPE_ORGANIZATION2))
                {
                    // A later organization row overwrites an earlier one. Position 3 (data4) holds
                    // the value the other direction wrote, where a blank was sent as a single
                    // space.
                    String strTmp = null;
                    
                    recordText = curTemp.getString(0);
                    values.put("companyName", recordText);
                    
                    strTmp = curTemp.getString(3);
                    
                    if ( (strTmp != null) && (strTmp.equals(" ") == true) )
                        strTmp = "";
                    
                    values.put("jobTitle", strTmp);
                }
                else if (sMimeType.equalsIgnoreCase(MIMETYPE_NOTE2))
                {
                    if (m_bSyncNotes)
                    {
                        recordText = curTemp.getString(0);
                        recordText = removeHTCTag(recordText);  // strip HTC note tags
                        
                        values.put("notes", recordText);
                    }
                }
                else if (sMimeType.equalsIgnoreCase(MIMETYPE_NICKNAME2))
                {
                    recordText = curTemp.getString(0);
                    values.put("nickname", recordText);
                }
                else if (sMimeType.equalsIgnoreCase(MIMETYPE_WEBSITE2))
                {
                    if (iURLIndex <= 3)
                    {
                        // get dup field
                        recordText = curTemp.getString(0);                                  // URL field
                        
                        // get label
                        int iLabel = 0;
                        
                        iLabel = curTemp.getInt(1);     // 0 means a custom label
                        
                        if (m_hashURL.get(recordText) == null)
                        {
                            m_hashURL.put(recordText, true);
                            
                            values.put(CL_Tables.ClxContacts.getURLLabel(iURLIndex), iLabel);
                            
                            values.put(CL_Tables.ClxContacts.getURLURL(iURLIndex), recordText);
                            
                            if (iLabel == 0)                                // if custom type, then get custom label from next field (field 2)
                                values.put(CL_Tables.ClxContacts.getURLLabelValue(iURLIndex), curTemp.getString(2));
                            
                            iURLIndex++;
                        }
                    }
                }
                else if (sMimeType.equalsIgnoreCase(MIMETYPE_GROUPMEMBERSHIP2))
                {
                    // Group ids become names through the cache, or else a provider lookup. The
                    // "System Group:" prefix is dropped and each name is appended after ";".
                    // Example: groups titled "System Group: Friends" and "Work" give
                    // ";Friends;Work".
                    if (isGroupSupported()==true)
                    {
                        long lGroupId = 0;
                        
                        //get group name from the GroupID as needed
                        lGroupId = curTemp.getLong(0);
                        
                        if (lGroupId != 0)
                        {
                            Hashtable<Long, String> hashGroupIdToName = m_hashGroupIdToName;
                            String sCat = null;
                            
                            if (hashGroupIdToName != null)
                                sCat = hashGroupIdToName.get(lGroupId);
                            
                            if (sCat == null)
                                sCat = lookupGroupName(lGroupId);
                            
                            if (sCat != null)
                            {
                                if (sGroupCategory == null)
                                    sGroupCategory = "";
                                
                                // convert google specific names into our special syntax
                                sCat = sCat.replace("System Group:", "");
                                sCat = sCat.trim();
                                sGroupCategory += ";" + sCat;
                            }
                        }
                    }
                }
                else if (sMimeType.equalsIgnoreCase(MIMETYPE_NAME2))
                {
                    // fullName is built from the given name (1), middle (4), family (2), prefix
                    // (3) and suffix (5).
                    sName = curTemp.getString(0);       // display name field
                    values.put("displayText",          curTemp.getString(0));     // display name field
                    values.put("firstName",            curTemp.getString(1));     // given name field
                    values.put("lastName",             curTemp.getString(2));     // family name field
                    values.put("prefix",               curTemp.getString(3));     // prefix field
                    values.put("middleName",           curTemp.getString(4));     // middle name field
                    values.put("suffix",               curTemp.getString(5));     // suffix field
                    values.put("fullName",             CL_Tables.ClxContacts.createFullName( curTemp.getString(1), curTemp.getString(4), curTemp.getString(2), curTemp.getString(3), curTemp.getString(5) ) );
                }
                else if (sMimeType.equalsIgnoreCase(MIMETYPE_EVENT))
                {                        
                    // One account type gives the date as milliseconds and a listed set gives the
                    // formatted string; other types yield no date, and the row is ignored. A parse
                    // failure is logged and the row skipped.
                    if (m_bSyncBirthdayAnniversary)
                    {
                        int iEventType = curTemp.getInt(1);
                        
                        dtBirthDay = null;
                        if (m_sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter") )
                        {                                   
                            long lTime = curTemp.getLong(0);
                            dtBirthDay = new Date(lTime);
                        }
                        else if ( (m_sAccountType.equalsIgnoreCase("com.google")) || (m_sAccountType.equalsIgnoreCase("com.htc.android.pcsc")) || (m_sAccountType.equalsIgnoreCase("vnd.sec.contact.phone")))
                        {
                            String sDate = curTemp.getString(0);
                            
                            try
                            {
                                dtBirthDay = m_dtFmtEvent.parse(sDate);
                            }
                            catch (Exception e)
                            {
                                Log.e("ContactsSync20", "Failed to parse contact  event field: " + sDate + " (Type: " + iEventType + ")");
                            }
                        }
                        
                        // put the date onto the contact, only if we have a valid date
                        if (dtBirthDay != null)
                        {
                            // Only event types DATETYPE_BIRTHDAY (birthday) and DATETYPE_ANNIVERSARY (anniversary) are stored, and
                            // other event types are ignored.
                            if (iEventType == DATETYPE_BIRTHDAY)                            // birthday
                            {
                                values.put("birthday", CL_Tables.ClxContacts.convertBirthdayAnniversary(dtBirthDay));
                            }
                            else if (iEventType == DATETYPE_ANNIVERSARY)                   // anniversary
                            {
                                values.put("anniversary", CL_Tables.ClxContacts.convertBirthdayAnniversary(dtBirthDay));
                            }
                        }
                    }
                }
                else if( (sMimeType.equalsIgnoreCase(MIMETYPE_DISPATCH)) && (ContactsSync.hasDirectConnectNumber())){
                   // Dispatch numbers share the phone slots and the dedupe map with ordinary
                   // phones.
                   if(iPhoneIndex <= 10){
                       String data = curTemp.getString(0);
                       if (m_hashPhone.get(data) == null)
                       {
                           m_hashPhone.put(data, true);
                           values.put(CL_Tables.ClxContacts.getPhoneValue(iPhoneIndex), data);
                           //set label to direct connect 
                           values.put(CL_Tables.ClxContacts.getPhoneLabel(iPhoneIndex), 14);
                           iPhoneIndex++;
                       }
                   }
                }
            }
         
            curTemp.close();
            curTemp = null;

            lReadTime = System.currentTimeMillis() - lStartMilli;
            
            if ( (lAutoid == 0) && (strCategory != null) && (strCategory.length() > 0) )   // the account category is only set when adding the record
            {                   
                values.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(strCategory));
                values.put("clxcategory",      CL_Tables.Categories.getFirstCategory(strCategory));
            }
            else
            {
                // Otherwise the group-derived categories apply and blanks are dropped, while an
                // existing app record keeps its categories untouched.
                if ( (isGroupSupported()==true) && (sGroupCategory != null) && (sGroupCategory.length() > 0) )
                {
                    values.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sGroupCategory));
                    values.put("clxcategory",      CL_Tables.Categories.getFirstCategory(sGroupCategory));
                }

                // Both keys were pre-filled with "", so getAsString returns text here rather than
                // null.
                if ( (values.getAsString("clxcategory").length() == 0) || (values.getAsString("multiCategory").length() == 0) )
                {
                    values.remove("multiCategory");
                    values.remove("clxcategory");
                }

                // if the record has autoid, then it exists in CL already, so the category is not changed
                if (lAutoid != 0)
                {
                    values.remove("multiCategory");
                    values.remove("clxcategory");
                }
            }
            
            // add blank values to keep the values from being NULL on the PIM database
            while (iAddressIndex <= 3)
            {
                values.put(CL_Tables.ClxContacts.getAddressFreeFormAddress(iAddressIndex),       "");
                values.put(CL_Tables.ClxContacts.getAddressCustomLabel(iAddressIndex),        "");
                values.put(CL_Tables.ClxContacts.getAddressStreetAddress(iAddressIndex),        "");
                values.put(CL_Tables.ClxContacts.getAddressCity(iAddressIndex),        "");
                values.put(CL_Tables.ClxContacts.getAddressState(iAddressIndex),        "");
                values.put(CL_Tables.ClxContacts.getAddressZipCode(iAddressIndex),        "");
                values.put(CL_Tables.ClxContacts.getAddressCountry(iAddressIndex),        "");

                iAddressIndex++;
            }
             
            // Example: with two phones read, phone slots 3 to 10 are set to "" so that old numbers
            // are cleared.
            while (iPhoneIndex <= 10)
            {
                values.put(CL_Tables.ClxContacts.getPhoneValue(iPhoneIndex), "");                
                iPhoneIndex++;
            }
            
            while (iEmailIndex <= 3)
            {
                values.put(CL_Tables.ClxContacts.getEmailValue(iEmailIndex), "");                
                iEmailIndex++;
            }
            
            while (iURLIndex <= 3)
            {
                values.put(CL_Tables.ClxContacts.getURLURL(iURLIndex), "");                
                iURLIndex++;
            }
            
            while (iIMIndex <= 3)
            {
                values.put(CL_Tables.ClxContacts.getIMValue(iIMIndex), "");                
                iIMIndex++;
            }
            
            // warn if the full name of an existing record changes
            if (values.containsKey("fullName") == true)
            {
                if ( (sOldFullName != null) && (sOldFullName.equalsIgnoreCase(values.getAsString("fullName")) == false) )
                {
                    Log.d("ContactsSync20", "WARNING!! syncRecordToCLDB2() - Fullname field changed on update: '" + sOldFullName + "' changed to '" + values.getAsString("fullName") + "'");
                }
            }
            
            if (App.isRingtoneSupported() == true)
            {
                // A device ringtone that differs from the stored one is saved: an existing
                // contact-specific entry is updated, otherwise a new entry is added and linked.
                // With no device ringtone, the link is cleared to 0.
                if ( (strRingtone != null) && (strRingtone.length() > 0) )
                {
                    String sOldId = null;
                    
                    // try to get the ringtone record using the ringtoneid
                    if (lRingtoneId > 0)
                        sOldId = App.DB.getRingtoneAndroidId(lRingtoneId);
                    
                    if ( (sOldId == null) || (sOldId.equalsIgnoreCase(strRingtone) == false) )   // if the items are different then save the ringtone
                    {
                        Ringtone ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(strRingtone));
           
                        if (ringtone != null)
                        {
                            if (bHasCategoryRingtone == true)     // the ringtone came from a category, so save a new one for the contact
                            {
                                lRingtoneId = 0;
                            }
                            
                            ringtoneValues.put("id", strRingtone);      
                            // The first three phone numbers are copied onto the ringtone entry.
                            if (values.containsKey("phoneValue1") == true)
                                ringtoneValues.put("phone1", values.getAsString("phoneValue1"));
                            if (values.containsKey("phoneValue2") == true)
                                ringtoneValues.put("phone2", values.getAsString("phoneValue2"));
                            if (values.containsKey("phoneValue3") == true)
                                ringtoneValues.put("phone3", values.getAsString("phoneValue3"));
                            ringtoneValues.put("title", ringtone.getTitle(mContext));

                            if (lRingtoneId > 0)
                            {
                                App.DB.updateRingtone(lRingtoneId, ringtoneValues);
                            }
                            else
                            {
                                lRingtoneId = App.DB.addRingtone(ringtoneValues);
                                values.put("ringtoneID", lRingtoneId);     // set the ringtone for the contact
                            }
                            
                            bUpdateBecauseRingtone = true;
                        }
                    }
                }
                else    // no ringtone needed so blank it out
                    values.put("ringtoneID", 0);
            }
            
            // The account the raw contact lives in is kept on the app record.
            values.put("androidAccountName", m_sAccountName);
            values.put("androidAccountType", m_sAccountType);

            Calendar c = Calendar.getInstance();
            long lTime = c.getTimeInMillis();
            values.put("modifiedHH", lTime);

            // for a new record, the id is the raw contact id
            if (lAutoid == 0)
                values.put("id", rawId);
            
            // A new record keeps the raw contact id in "id", and before it is inserted, an
            // existing app record with matching values is searched for.
            if (lAutoid == 0)
            {
                long[] alAutoids = null;
                
                // After three consecutive matches that are each one above the previous, the search
                // starts at the last match plus one. Example: matches 101, 102, 103 and 104 raise
                // the counter to 3 and turn the fast mode on, so the next search starts at 105.
                // Any non-consecutive match or a miss turns it off.
                if (m_bUseDedupeConsecutiveLogic == false)
                {
                    alAutoids = App.DB.findDuplicateContacts(values);
                }
                else
                {
                    alAutoids = App.DB.findDuplicateContacts(values, (m_lLastDedupeId+1));   // +1 because we are trying to find the next contact after the last deduped contact
                }
                
                if ( (alAutoids != null) && (alAutoids.length > 0) )
                {
                    lAutoid = alAutoids[0];
                    Log.d("ContactsSync20", "Deduping record to android id " + rawId);
    
                    if (lAutoid == (m_lLastDedupeId+1))
                        m_iDedupeConsecutiveMatches++;
                    else
                        m_iDedupeConsecutiveMatches = 0;            // always reset, because we only care about consequtive matches
                    
                    if (m_iDedupeConsecutiveMatches >= 3)
                    {
                        if (m_bUseDedupeConsecutiveLogic == false)
                        {
                            m_bUseDedupeConsecutiveLogic = true;
                            Log.d("ContactsSync20", "Enabling consequtive dedupe logic mode for faster results");
                        }
                    }
                    else
                    {
                        if (m_bUseDedupeConsecutiveLogic == true)
                        {
                            m_bUseDedupeConsecutiveLogic = false;
                            Log.d("ContactsSync20", "Disabling consequtive dedupe logic mode, since match found is not consequtive");
                        }
                    }
                    m_lLastDedupeId = lAutoid;
                    
                    // remove values that are blank.  The SQLite DB will handle default values as needed.
                    removeBlankValues(values);
                    // The matched record keeps its own value wherever the device value is blank,
                    // and the update is forced.
                    bUpdateBecauseRingtone = true;
                }
                else
                {
                    if (m_bUseDedupeConsecutiveLogic == true)
                    {
                        m_bUseDedupeConsecutiveLogic = false;
                        Log.d("ContactsSync20", "Disabling consequtive dedupe logic mode, since no match found");
                    }
                }
            }

            lStartMilli = System.currentTimeMillis();
            
            // The record is inserted, or updated if something changed. Otherwise only the version
            // is written, so the record is not picked up again until the device version changes.
            if (lAutoid == 0)               // no existing record, so we insert the record into the PIM database
            {                 
                lAutoid = App.DB.insert(CL_Tables.ClxContacts.CONTENT_URI, values);
                bIsInserting = true;
                if (lAutoid > 0)
                    bReturn = true;
                else
                    bReturn = false;
            }
            else if (  (bUpdateBecauseRingtone == true) || (App.DB.isContactChanged(values, lAutoid) == true)  )                            // We update the PIM database if something has changed
            {                                          
                Uri contactURI = Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(lAutoid));

                int iUpdated = 0;
                
                iUpdated = App.DB.update(contactURI, values, null, null);
                if (iUpdated > 0)
                    bReturn = true;
                else
                    bReturn = false;

                if (( lRingtoneId > 0) && (App.isRingtoneSupported() == true) )
                    App.DB.updateRingtonePhones(lAutoid, lRingtoneId);
            }
            else                            // No change to the contact so just update the version
            {                               
                // Must update version so we don't try to resync this record until
                // it actually changes on the device
                bReturn = true;

                //create contact values for update since only updating version
                values.clear();
                values.put("version", version);

                App.DB.updateContact(lAutoid, values);
            }
            
            // getContactPhoto names the file after the app id, and the same path fills both
            // picture fields.
            String photo = getContactPhoto(rawId, lAutoid);
            if(photo != null && photo.length() > 0){
                values.clear();
                values.put("pictureFile", photo);
                values.put("pictureFileSquare", photo);
                values.put("modifiedHH", System.currentTimeMillis());
                App.DB.update(Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(lAutoid)), values, null, null);
            }
            
            // The title used in logs: the display name, or the company when no name row existed.
            String sTitle = sName;
            
            if (sTitle == null)
                if (values.containsKey("companyName") == true)
                    sTitle = "Company: " + values.getAsString("companyName");
            
            lWriteTime = System.currentTimeMillis() - lStartMilli;
            m_lTotalReadTime += lReadTime;
            m_lTotalWriteTime += lWriteTime;
            
            // log whether the operation failed or was successful, and if it was an add or update
            if (bReturn == true)
            {
                if(bIsInserting)
                {
                    Log.d("ContactsSync20", "syncRecordToCLDB2() record added: " + sTitle + " (RT: " + lReadTime + "ms, WT: " + lWriteTime + "ms)");
                    SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE++;
                }
                else
                {
                    Log.d("ContactsSync20", "syncRecordToCLDB2() record updated: " + sTitle + " (RT: " + lReadTime + "ms, WT: " + lWriteTime + "ms)");
                    SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE++;
                }
            }
            else
            {
                if(bIsInserting)
                {
                    Log.d("ContactsSync20", "syncRecordToCLDB2() record failed to add: " + sTitle);
                    SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE++;
                }
                else
                {
                    Log.d("ContactsSync20", "syncRecordToCLDB2() record failed to update: " + sTitle);
                    SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE++;
                }
            }
        }
        catch(Exception e)
        {
            Log.e("ContactsSync20", "syncRecordToCLDB2", e);
            if (curTemp != null)
                curTemp.close();
        }
        
        return (bReturn);
    }    

    @Override
	public boolean purgeContacts() {
		boolean bResult = false;
		String sExcludedCategories = "";
		
		sExcludedCategories = App.DB.getPrefStr("excludedCategoriesA", "");

		// Categories listed in excludedCategoriesA are kept; an empty value purges every eligible
		// contact.
		bResult = purgeContacts(sExcludedCategories);
	
		return bResult;
	}

	/**
	 * Finds app records whose device raw contact no longer exists and deletes them from the app
	 * table. It walks two lists ascending by device id, the live raw contacts in the synced
	 * accounts and the app records, in one merge pass. Only records of a synced account that is
	 * not the app's own account type are candidates. Nothing is deleted when the candidates reach
	 * 90 percent of the app records, and counters record each delete.
	 */
	@Override
	public boolean syncDeleteAndroidRecords() {
		String sFieldsId[]    = { FIELD_ROWID };
		String sFieldsAutoId[]	= { "id" };
		Cursor cursor         = null;
		ArrayList<Long> vsIdsToDelete     = new ArrayList<Long>();//!< Ids to delete from the CL DB
		HashMap<Long, Long> mapMergedRecords = new HashMap<Long, Long>();
		long lMasterId		    	  = 0;
		long lAndroidId       = 0;
		long lNow = 0;
		ArrayList<String> vWhereVals = new ArrayList<String>();
		String sWhereVals[] = null;
		String sContactFields[] = { "fullName", "_id" };
		String sContactArgs[] = { "0" };
		
		try {		
			// Row id and aggregate id, read at positions 0 and 1.
			String fieldsContact[] = { FIELD_ROWID, FIELD_MASTER_CONTACTID };
			String sWhere = FIELD_DELETED + "=?";

			Log.d("ContactsSync20", "syncDeleteAndroidIds()");
			
			// Load settings
			loadSettings();
			
			initializeSync();
			
			lNow = System.currentTimeMillis();
			
			// The same account filter as the device scan in syncToCLDB.
			if(m_sAccountEntries != null) {
				// Limit to the synced account type/name pairs with NOT deleted
				vWhereVals.clear();
				sWhere = "(" + FIELD_DELETED + "=?) AND (";
				vWhereVals.add("0");
				
				for(int x=0; x < m_sAccountEntries.length; x++) {
					if(x > 0) {
						sWhere += " OR ";
					}
					sWhere += "(" + FIELD_ACCOUNTTYPE + "=? AND " + FIELD_ACCOUNTNAME + "=?)";
					
					vWhereVals.add(m_sAccountEntries[x][ACCOUNTENTRY_TYPE]);	
					vWhereVals.add(m_sAccountEntries[x][ACCOUNTENTRY_NAME]);	
				}
				
				sWhere += ")";
				
				sWhereVals = vWhereVals.toArray(new String[vWhereVals.size()]);
			}
			else {
				sWhereVals = new String[1];
				sWhereVals[0] = "0";
			}
			
			// Get all records that are not deleted
			cursor = mContent.query(CONTACT_URI, fieldsContact, sWhere, sWhereVals, FIELD_ROWID + " ASC");
			
			// Get all cl records
			Log.d("ContactsSync20", "Building id list from our db");
			// Sorted by device id to match the device cursor's ascending order, which the merge
			// walk depends on.
			ArrayList<ClSqlDatabase.IdInfo> vIdInfo = App.DB.getContactIdInfo(0, "id ASC");
			
			// Go through all our ids and check for a match
			boolean bHasNativeRecord = cursor.moveToFirst();
			int iClCount = vIdInfo.size();

			if(bHasNativeRecord == true) {
				lAndroidId = cursor.getLong(0);
				lMasterId = cursor.getLong(1);
			}
			
			addTimeUsed("Build ids in android and our db", System.currentTimeMillis() - lNow);
			
			Log.d("ContactsSync20", "CL Count: " + iClCount + ", Android Count: " + cursor.getCount());
			int iAccountCount = m_sAccountEntries.length;
			long lScanStart = System.currentTimeMillis();
			// For each app record, the device cursor advances past smaller ids; if it runs out or
			// stops above the app record's id, that raw contact is gone. Example: with device ids
			// 3, 5 and 9 and app ids 3, 4 and 9, at 4 the cursor rests on 5, so app record 4 is a
			// candidate. App records with device id 0 are never candidates.
			for(int i = 0; i < iClCount && m_bCancel == false; i++) {
				checkPause();
				
				updateSyncCallback(3, i + 1, iClCount);
				ClSqlDatabase.IdInfo idInfoCl = vIdInfo.get(i);
				long lClAutoId = idInfoCl.m_lAutoId;
				long lClId = idInfoCl.m_lAndroidId;
				
				if(bHasNativeRecord == true && USE_MERGED_RECORDS == true) {
					// Bounce through the merged records so only the first record of each master contact is compared
					while(bHasNativeRecord == true && (lAndroidId < lClId || mapMergedRecords.get(lMasterId) != null)) {
						if(mapMergedRecords.get(lMasterId) != null) {
							Log.d("ContactsSync20", "Skipping over merged record: " + lAndroidId);
						}
						mapMergedRecords.put(lMasterId, lAndroidId);
						
						bHasNativeRecord = cursor.moveToNext();
						if(bHasNativeRecord == true) {
							lAndroidId = cursor.getLong(0);
							lMasterId = cursor.getLong(1);
						}
					}
				}
				else if(bHasNativeRecord == true) {
					while(bHasNativeRecord == true && lAndroidId < lClId) {
						bHasNativeRecord = cursor.moveToNext();
						if(bHasNativeRecord == true) {
							lAndroidId = cursor.getLong(0);
						}
					}
				}
				
				if((bHasNativeRecord == false || lAndroidId > lClId) && lClId != 0) {
					boolean bSyncedAccount = false;
					
					// Verify that we are allowed to delete it
					for(int x=0; x < iAccountCount; x++) {
						// m_sAccountEntries rows hold [ACCOUNTENTRY_TYPE] account type and [ACCOUNTENTRY_NAME] account name,
						// compared case-insensitively. A CL record with a null or empty account
						// name or type never matches, so it is never deleted here.
						if(idInfoCl.m_sAccountName != null && idInfoCl.m_sAccountType != null) {
							if(idInfoCl.m_sAccountName.length() > 0 && idInfoCl.m_sAccountType.length() > 0) {
								if(idInfoCl.m_sAccountName.equalsIgnoreCase(m_sAccountEntries[x][ACCOUNTENTRY_NAME]) == true) {
									if(idInfoCl.m_sAccountType.equalsIgnoreCase(m_sAccountEntries[x][ACCOUNTENTRY_TYPE]) == true) {
										bSyncedAccount = true;
									}
								}
							}
						}
					}
					
					if(bSyncedAccount == false) {
						Log.d("ContactsSync20", "Ignoring delete since account not in sync (" + idInfoCl.m_sAccountName + ", " + idInfoCl.m_sAccountType + ") " + lClAutoId);	
					}
					else if(idInfoCl.m_sAccountType != null && idInfoCl.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(mContext))) {
						// Records of the app's own account type are never deleted by this scan.
						Log.d("ContactsSync20", "Ignoring delete since in DJO account");	
					}
					else {
						vsIdsToDelete.add(lClAutoId);
					}
				}
			}
			
			addTimeUsed("Scan for deleted ids", System.currentTimeMillis() - lScanStart);
			lNow = System.currentTimeMillis();

			// Now go through all the records that need to be deleted and do it
			int iTotalCount = vsIdsToDelete.size();
			
			Log.d("ContactsSync20", "syncDeleteAndroidRecords() found " + iTotalCount + " deletes"); 
			
			Log.d("ContactsSync20", "Records in DJO: " + iClCount + ", Records deleted in native: " + iTotalCount);
			// A safety limit using an integer cut. With 200 app records, 180 or more candidates
			// are ignored, so at most 179 deletes run; 15 records give a threshold of 13, so at
			// most 12.
			if(iTotalCount >= (int)(iClCount * 0.9)) {
				Log.d("ContactsSync20", "Ignoring deletes, since too many deleted in native");
			}
			else {
				for(int i=0; i < iTotalCount && m_bCancel == false; i++) {
					checkPause();
					
					long lClId = vsIdsToDelete.get(i);
					
					// Names are looked up and logged for the first five deletes only.
					if(i < 5) {
						if(Log.isEnabled()) {
							String sContact = "";
							
							sContactArgs[0] = Long.toString(lClId);
							Cursor cContact = App.DB.getContacts(sContactFields, "_id=?", sContactArgs);
							if(cContact != null) {
								if(cContact.moveToFirst() == true) {
									sContact = cContact.getString(0);
								}
								
								cContact.close();
							}
							
							Log.d("ContactsSync20", "Deleting id " + lClId + " (" + sContact + ")");
						}
					}
					else if(i == 5) {
						Log.d("ContactsSync20", "Deleting more...");
					}
					
					if(App.DB.deleteContact(lClId) > 0) {
						SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE++;
					}
					else {
						SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE++;
					}
				}
				
				lNow = System.currentTimeMillis() - lNow;				
				Log.d("ContactsSync20", "syncDeleteAndroidRecords() - deletes completed (" + lNow + "ms)");
				addTimeUsed("Sync deletes from android", lNow);
			}
		}
        catch (Exception ex) {
			Log.e("ContactsSync20", "syncDeleteAndroidRecords()", ex);
		} 
		

		if(cursor != null) {
			cursor.close();
		}
		
		return false;
	}

	/*! \brief Find the group name for the specified row id
	 * 
	 * 
	 * @param 	lGroupRowId	Row id of the group
	 * @return	Name of the group
	 */
	private String lookupGroupName(long lGroupRowId) {
		String sResult = null;
		
		// The title at position 0 of the row with that _id, or null.
		Cursor cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, "_id=?", new String[] {Long.toString(lGroupRowId)}, null);
		if(cursor != null) {
			if(cursor.moveToFirst() == true) {
            	sResult = cursor.getString(0); 
            }
			
			cursor.close();
		}
		
		return sResult;
	}

	/*! \brief Builds up hash table of group name to id.
	 * 
	 * All of the groups from the database are read in and loaded into a hash so name can be converted to ids and
	 * id can be converted to name.
	 * 
	 * @return always false
	 */
	private boolean buildGroupMap() {
		Cursor cursor = null;
		
		Log.d("ContactsSync20", "buildGroupMap()");
		
        try {
        	// All three maps are replaced, so stale entries from an earlier build disappear.
        	m_hashGroupIdToName = new Hashtable<Long, String>();
        	m_hashGroupNameToId = new Hashtable<String, Long>();
        	m_hashGroupIdToType = new Hashtable<Long, String>();
        	
        	// Only non-deleted groups are read. Groups whose system id is "Contacts" stay out of
        	// the name maps, and the first of them becomes the system group.
        	cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, "deleted=?", new String[] {"0"}, null);
        	m_lSystemGroupContactsID = 0;
            
            if(cursor != null) {
            	boolean 	bHasString 	= true;
            	String 		sName 		= "";
            	String      sAccountName = "";
            	String      sAccountType = "";
            	long        lId    		= 0;
            	String      sContactsType = "";
            	String      sSystemGroupName = "";
            	long        lPotentialSystemGroupId = 0;
            	
            	Log.d("ContactsSync20", "Found " + cursor.getCount() + " groups");
            	bHasString = cursor.moveToFirst();
            	
            	while(bHasString == true) {
            		sName 	= cursor.getString(0);
            		lId  	= cursor.getLong(1);
            		sSystemGroupName = cursor.getString(2);
            		
            		// FIELDS_GROUP has six entries, so positions 4 and 5 are always read here.
            		if(FIELDS_GROUP.length > 5) {
	        			sAccountName = cursor.getString(4);
	        			sAccountType = cursor.getString(5);
            		}
        			// Position 4 is also the value stored in the type map.
        			sContactsType = cursor.getString(4);
        			if(sContactsType != null) {
        				m_hashGroupIdToType.put(lId, sContactsType);
        			}
            		
            		if(sName != null) {
	            		if(sSystemGroupName == null || sSystemGroupName.equalsIgnoreCase("Contacts") == false) {
		            		Log.d("ContactsSync20", "Group: \""+ sName + "\"" + " [" + lId + "]" + " (" + sAccountName + ", " + sAccountType + ")");
		            		
		            		m_hashGroupIdToName.put(lId, sName);
		            		m_hashGroupNameToId.put(sName, lId);
		            		
		            		if(sName.equalsIgnoreCase("System Group: My Contacts")) {
		            			lPotentialSystemGroupId = lId;
		            		}
	            		}
	            		if(sSystemGroupName != null && sSystemGroupName.equalsIgnoreCase("Contacts") == true) {
	            			if(m_lSystemGroupContactsID == 0) {
	            				m_lSystemGroupContactsID = lId;
	        				}
		            		Log.d("ContactsSync20", "Group: \""+ sName + "\"" + " [" + lId + "]" + " (Contact System Group)" + " (" + sAccountName + ", " + sAccountType + ")");
	            		}
            		}
            		
            		bHasString = cursor.moveToNext();
            	}
            	cursor.close();
            	cursor = null;
            	
            	if(m_lSystemGroupContactsID == 0 && lPotentialSystemGroupId != 0) { // Fall back to the "My Contacts" group when no group is flagged as the system group
            		Log.d("ContactsSync20", "Using potential system group as actual system group (" + lPotentialSystemGroupId + ")");
            		m_lSystemGroupContactsID = lPotentialSystemGroupId;
            	}
        		if(m_lSystemGroupContactsID == 0) { // Check deleted groups for the system group as well
        			Log.d("ContactsSync20", "No system group found, checking for deleted system group");
        			
	            	cursor = mContent.query(CONTACT_GROUP_URI, FIELDS_GROUP, "system_id=?", new String[] {"Contacts"}, null);
	            	if(cursor != null) {
	            		if(cursor.moveToFirst() == true) {
	            			m_lSystemGroupContactsID = cursor.getLong(1);
	            		}
	            		cursor.close();
	            		cursor = null;
	            	}
        		}
            	
            	if(m_lSystemGroupContactsID == 0) {
            		Log.d("ContactsSync20", "Unable to find system group");
            	}
            	else {
            		Log.d("ContactsSync20", "Found system group " + m_lSystemGroupContactsID);
            	}
            }
        }
        catch (Exception ex) {
			Log.e("ContactsSync20", "buildGroupMap()", ex);
		}
        
        if(cursor != null) {
        	cursor.close();
        }
        
        try {
            // The second map, keyed by the upper-case text "name-accountname-accounttype" (or
            // "name--" without an account), holds the groups of the current account type. Example:
            // group "Work" in account "me" of type "t" has key "WORK-ME-T".
            ArrayList<ContactsSync.ContactGroup> vsContactGroups = ContactsSync20.getContactGroups(mContext, m_sAccountName, m_sAccountType);
		    m_hashGroupNameToContactGroup = new HashMap<String, ContactsSync.ContactGroup>();
		    
		    if(vsContactGroups != null) {
			    int iCount = vsContactGroups.size();
			    for(int i=0; i < iCount; i++) {
			    	ContactsSync.ContactGroup contactGroup = vsContactGroups.get(i);
			    	
			    	String sKey = null;
			    	
			    	if(contactGroup.m_sName == null) {
			    		contactGroup.m_sName = "";
			    	}
			    	
			    	if(contactGroup.m_sAccountName != null && contactGroup.m_sAccountType != null) {
			    		sKey = contactGroup.m_sName + "-" + contactGroup.m_sAccountName + "-" + contactGroup.m_sAccountType;
			    	}
			    	else {
			    		sKey = contactGroup.m_sName + "--";
			    	}
			    	
			    	sKey = sKey.toUpperCase();
			    	
			    	m_hashGroupNameToContactGroup.put(sKey, contactGroup);
			    }
			    Log.d("ContactsSync20", "getContactGroups(" + m_sAccountName + ", " + m_sAccountType + ") found " + vsContactGroups.size() + " records");
		    }
		    else {
			    Log.d("ContactsSync20", "getContactGroups(" + m_sAccountName + ", " + m_sAccountType + ") found no records");
		    }
        }
		catch (Exception ex) {
			Log.e("ContactsSync20", "buildGroupMap() (2)", ex);
		} 

		// The return value is constant; callers rely on the maps it fills.
		Log.d("ContactsSync20", "buildGroupMap() found " + m_hashGroupIdToName.size() + " groups");
        
        return false;
	}

	/** \brief Check if the specified group should be synced
	 *
	 * If the specified group is for Google and the group is set for 'not synced',
	 * this routine will return false.  Otherwise, it will return true.
	 * When the group map has not been built, this method will return false.
	 * 
	 * @param sGroupName name of the group to check for sync
	 *
	 * @return false if the group should not be synced
	    */
	protected boolean isGroupSyncable(String sGroupName) {
		boolean bResult = false;
		
		if(m_hashGroupNameToContactGroup != null) {
			ContactsSync.ContactGroup contactGroup = null;
			String sKey = null;
			
			// Once the map is built, the default is true. A known group is refused only when it
			// belongs to the account type tested below and has no source id; an unknown group is
			// refused when the current account is of that type.
			bResult = true;
			
	    	if(m_sAccountName != null && m_sAccountType != null) {
	    		sKey = sGroupName + "-" + m_sAccountName + "-" + m_sAccountType;
	    	}
	    	else {
	    		sKey = sGroupName + "--";
	    	}
	    	
	    	sKey = sKey.toUpperCase();
	    	
			contactGroup = m_hashGroupNameToContactGroup.get(sKey);
			if(contactGroup != null) {
				if(contactGroup.m_sAccountType != null && contactGroup.m_sAccountType.equalsIgnoreCase("com.google") && contactGroup.m_bSynced != true) {
					bResult = false;
				}
			}
			else if(m_sAccountType != null && m_sAccountType.equalsIgnoreCase("com.google")) {
				bResult = false;
			}
		}

		return bResult;
	}

	/*! \brief Get the group id for the specified group name
	 *
	 * Looks up the specified group name in a map and gets the group id associated with the group name.
	 *
	 * @param sGroupName Name of the group to look up
	 *
	 * @return 0 if the group name was not found, otherwise the group id is returned.
	    */
	protected long getGroupID(String sGroupName) {
		return getGroupID(sGroupName, m_sAccountType, m_sAccountName);
	}

	/**  \brief Get the group id for the specified group name
	 *
	 * Looks up the specified group name in a map and gets the group id associated with the group name.
	 *
	 * \param 	sGroupName Name of the group to look up
	 * \param 	sAccountType Account type of group
	 * \param 	sAccountName Account name of group
	 * \returns 0 if the group name was not found, otherwise the group id is returned.
	  */
	protected long getGroupID(String sGroupName, String sAccountType, String sAccountName) {
		long lResult = 0;
		
		if(m_hashGroupNameToContactGroup != null) {
			ContactsSync.ContactGroup contactGroup = null;
			String sKey = null;
			
	    	// The same key form as buildGroupMap, so names match regardless of case.
	    	if(sAccountName != null && sAccountType != null) {
	    		sKey = sGroupName + "-" + sAccountName + "-" + sAccountType;
	    	}
	    	else {
	    		sKey = sGroupName + "--";
	    	}
	    	
	    	sKey = sKey.toUpperCase();
	    	
			contactGroup = m_hashGroupNameToContactGroup.get(sKey);
			if(contactGroup != null) {
				lResult = contactGroup.m_lID;
			}
		}
		
		return lResult;
	}

	@Override
	public boolean debugPurgeAllContacts() {
		return debugPurgeAllContacts(null);
	}

	/**
	 * Removes all contacts from the device's contact list.
	 * <p>
	 * WARNING: Used only for debugging, will delete ALL contacts from the phone!
	 *
	 * @param deleteCallback callback to fire as the method progresses (can be null)
	 *            
	 * @return true if successful
	 */

	@Override
	public boolean debugPurgeAllContacts(ContactsSync.DeleteCallback deleteCallback) {
		boolean bResult = false;
		ArrayList<Long> vs = new ArrayList<Long>();

		try {
			Log.d("ContactsSync20", "debugPurgeAllContacts() START");

			// A bulk delete runs first. Any raw contacts still present are then deleted one by one
			// with progress reports, and finally every group row is deleted.
			mContent.delete(CONTACT_URI, FIELD_DELETED + "=?", new String[] { "0" });
			
			bResult = true;
			Log.d("ContactsSync20", "debugPurgeAllContacts() END");
		}
		catch (Exception ex) {
			Log.e("ContactsSync20", "debugPurgeAllContacts()", ex);
		}
		

		try {
				Cursor c = mContent.query(CONTACT_URI,  new String[] { FIELD_ROWID }, FIELD_DELETED + "=?", new String[] { "0" }, null);
				
    			if(c != null) {
    				for(boolean bHas = c.moveToFirst(); bHas == true; bHas = c.moveToNext()) {
    					vs.add(c.getLong(0));
    				}
    				c.close();
    			}
    			
    			// Catch everything
    			int iCount = vs.size();
    			int iSucceeded = 0;
    			int iFailed = 0;
        		String sSelection = FIELD_ROWID + "=?";
        		String sArgs[] = new String[1];
        		long lId = 0;
            	Log.d("ContactsSync20", "debugPurgeAllContacts() deleting " + iCount + " records manually");
    			
            	for(int i=0; i < iCount && m_bCancel == false; i++) {
            		lId = vs.get(i);
    				
    				sArgs[0] = Long.toString(lId);
    				try {
	        			iSucceeded += mContent.delete(Uri.withAppendedPath(CONTACT_URI, Long.toString(lId)), sSelection, sArgs);
    				}
    				catch(Exception ex) {
    					Log.e("ContactsSync20", "debugPurgeAllContacts() - deleting record", ex);
    					iFailed++;
    				}
    				
    				if(deleteCallback != null) {
        				deleteCallback.OnDelete(iSucceeded, iCount, iFailed);
    				}
    			}
        		
        		mContent.delete(CONTACT_GROUP_URI, null, null);
		}
		catch (Exception ex) {
			Log.e("ContactsSync20", "debugPurgeAllContacts() (2)", ex);
		}
		
    	if(deleteCallback != null) {
    		deleteCallback.OnComplete();
    	}
		
		return bResult;
	}	

	/*! \brief Delete contact records for the specified account
	 * 
	 * Go through the table and delete any contact record and group belonging to the account
	 * 
	 * @return true if records were deleted
	    */
	@Override
	public boolean purgeContactsByAccount(String sAccountName, String sAccountType, DejaLink.GenericProgressCallback callback) {			
		boolean bResult = false;
		ArrayList<Long> vs = new ArrayList<Long>();

		Log.d("ContactsSync20", "purgeContactsByAccount(" + sAccountName + ", " + sAccountType + ") START");
		
		// Delete all contact records assigned to this account
		try {
			// An empty account name deletes by account type alone.
			if(sAccountName != null && sAccountName.length() > 0) {
				mContent.delete(CONTACT_URI, FIELD_DELETED + "=? AND " + FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?", new String[] {"0", sAccountName, sAccountType});
			}
			else {
				mContent.delete(CONTACT_URI, FIELD_DELETED + "=? AND " + FIELD_ACCOUNTTYPE + "=?", new String[] {"0", sAccountType});
			}
			
			bResult = true;
		}
		catch (Exception ex) {
			Log.e("ContactsSync20", "purgeContactsByAccount()", ex);
		}
		
		
		try {
		    String sSelection = null;
		    String sSelectionArgs[] = null;
			
			if(sAccountName != null && sAccountName.length() > 0) {
				sSelection = FIELD_DELETED + "=? AND " + FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
				sSelectionArgs = new String[] {"0", sAccountName, sAccountType};
			}
			else {
				sSelection = FIELD_DELETED + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
				sSelectionArgs = new String[] {"0", sAccountType};
			}
			
			// Survivors of the bulk delete are deleted one by one.
			Cursor c = mContent.query(CONTACT_URI, new String[] { FIELD_ROWID }, sSelection, sSelectionArgs, null);
    		if(c != null) {
				for(boolean bHas = c.moveToFirst(); bHas == true; bHas = c.moveToNext()) {
					vs.add(c.getLong(0));
				}
				c.close();
    		}
    		
			// Catch everything
			int iCount = vs.size();
    		String sWhere = FIELD_ROWID + "=?";
    		String sWhereArgs[] = new String[1];
    		long lId = 0;
        	Log.d("ContactsSync20", "purgeContactsByAccount() deleting " + iCount + " records manually");
			
        	for(int i=0; i < iCount && m_bCancel == false; i++) {
				lId = vs.get(i);
				
				sWhereArgs[0] = Long.toString(lId);
				try {
        			mContent.delete(Uri.withAppendedPath(CONTACT_URI, Long.toString(lId)), sWhere, sWhereArgs);
				}
				catch(Exception ex) {
					Log.e("ContactsSync20", "purgeContactsByAccount() - deleting record", ex);
				}
				
				// Progress is a whole percentage: record 3 of 12 reports 25. A false return from
				// the callback stops the loop.
				if(callback != null && callback.onProgress(null, (i * 100) / iCount, 0, 0) == false) {
					break;
				}
			}
			
			// The account's group rows are removed after its contacts.
			if(sAccountName != null && sAccountName.length() > 0) {
				mContent.delete(CONTACT_GROUP_URI, FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?", new String[] {sAccountName, sAccountType});
			}
			else {
				mContent.delete(CONTACT_GROUP_URI, FIELD_ACCOUNTTYPE + "=?", new String[] {sAccountType});
			}
			
			bResult = true;
		}
		catch (Exception ex) {
			Log.e("ContactsSync20", "purgeContactsByAccount() (2)", ex);
		}
		
		if(callback != null) {
			callback.onComplete();
		}

		
		Log.d("ContactsSync20", "purgeContactsByAccount() END");
		
		return bResult;
	}

	public boolean purgeContacts(String sExcludeCategories)
	{
		Log.d("ContactsSync20", "purgeContacts()");
		boolean bSuccess = true;
		
		int iDeleted = 0;
		// Purge ALL Non-DeviceOnly contacts
		if (sExcludeCategories != null)
			sExcludeCategories = sExcludeCategories.trim();

		// A blank exclusion list counts as none.
		if (sExcludeCategories != null && sExcludeCategories.length() == 0)
			sExcludeCategories = null;
		
		Hashtable<String,Integer> hashExcludeCategories = new Hashtable<String,Integer>(); // Categories to avoid syncing
		
		// Category list, build the exclude category table
		String sCategoryArray[] = null;

		if (sExcludeCategories != null && sExcludeCategories.equals("") == false)
		{
			// Comma-separated group titles, matched exactly and case-sensitively.
			sCategoryArray	= sExcludeCategories.split(",");
			for (String sCategory : sCategoryArray)
			{
				if (sCategory != null && sCategory.equals("") == false)
					hashExcludeCategories.put(sCategory, 1);
			}
		}
		
		// sourceid only exists on some providers, so the filter on it is only added where it is
		// present.
		boolean bSourceIdExists = false;
		if (isField(ContactsContract.RawContacts.CONTENT_URI, "sourceid") == true)
			bSourceIdExists = true;

		boolean bSimplePurgeFailed = false;
		
		// No excluded categories, then lets get fast
		if (sCategoryArray == null)
		{
			// With no exclusions, a single bulk delete is tried.
			Log.d("ContactsSync20", "purgeContacts() - No excluded categories, using simple purge method");
			int iDeletedSimple = 0;
			
			try
			{
				updateSyncCallback(4, 0, 0);
				
				String sSelection = FIELD_DELETED + "=?";
				ArrayList<String> arraySelectionArgs = new ArrayList<String>();
				arraySelectionArgs.add("0");

				// A row is purged when its account type is not "DeviceOnly" or, where sourceid
				// exists, its sourceid lacks the tested prefix; only rows failing both tests
				// survive, along with the row named "Me".
				sSelection += " AND (" + FIELD_ACCOUNTTYPE + "!=?";
				arraySelectionArgs.add("DeviceOnly");
								
				// for HTC contacts
				if (bSourceIdExists == true)
				{
					sSelection += " OR sourceid NOT LIKE ?";
					arraySelectionArgs.add("HTC%");
				}
				
				sSelection += ")"; // END: DeviceOnly or HTC filter
				
				// Cannot delete the user "Me" contact
				if (isField(CONTACT_URI, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY) == true)
				{
					sSelection += " AND " + ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + "!=?";
					arraySelectionArgs.add("Me");
				}
								
				// Make sure we are within the current database
				if (m_bUsingCategoryAccounts == false)
				{
					// Without category accounts, only the current account is purged.
					sSelection += " AND (" + FIELD_ACCOUNTTYPE + "=? AND " + FIELD_ACCOUNTNAME + "=?)";
					arraySelectionArgs.add(m_sAccountType);
					arraySelectionArgs.add(m_sAccountName);
				}
				
				String[] sSelectionArgs = arraySelectionArgs.toArray(new String[arraySelectionArgs.size()]);

				iDeletedSimple = mContent.delete(CONTACT_URI, sSelection, sSelectionArgs);
				iDeleted = iDeletedSimple;

				// If deleting again still removes at least as many records, the first delete
				// did not really work, so use the manual mode
				int iDeletedAgain = mContent.delete(CONTACT_URI, sSelection, sSelectionArgs);
				// Example: the first delete reports 40 and the repeat reports 40 too, so the first
				// did not take effect and the manual mode runs. A repeat that reports 0 confirms
				// the first delete.
				if (iDeletedAgain >= iDeletedSimple && iDeletedAgain > 0)
				{
					Log.d("ContactsSync20", "Delete call failed, using manual delete mode");
					bSimplePurgeFailed = true;
				}
				
				Log.d("ContactsSync20", "purgeContacts() deleted " + iDeleted + " records");
			}
			catch (Exception ex)
			{
				// An exception also falls back to the manual mode.
				bSimplePurgeFailed = true;
			}
		}
		else
			bSimplePurgeFailed = true;
		
		if (bSimplePurgeFailed == true)
		{
			Log.d("ContactsSync20", "purgeContacts() - Using manual purge method (slower)");
			
			// Need a cache for speeding up group name lookup
			if (m_hashGroupIdToName == null)
				buildGroupMap();
			
	    	// The same selection as the simple path, rebuilt here.
	    	String sSelection = FIELD_DELETED + "=?";
	    	ArrayList<String> arraySelectionArgs = new ArrayList<String>();
	    	arraySelectionArgs.add("0");

			sSelection += " AND (" + FIELD_ACCOUNTTYPE + "!=?";
			arraySelectionArgs.add("DeviceOnly");
			
			// for HTC contacts
			if (bSourceIdExists == true)
			{
				sSelection += " OR sourceid NOT LIKE ?";
				arraySelectionArgs.add("HTC%");
			}
			
			sSelection += ")"; // END: DeviceOnly or HTC filter
			
			// Cannot delete the user "Me" contact
			if (isField(CONTACT_URI, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY) == true)
			{
				sSelection += " AND " + ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + "!=?";
				arraySelectionArgs.add("Me");
			}
			
			// Make sure we are within the current database
			if (m_bUsingCategoryAccounts == false)
			{
				sSelection += " AND (" + FIELD_ACCOUNTTYPE + "=? AND " + FIELD_ACCOUNTNAME + "=?)";
				arraySelectionArgs.add(m_sAccountType);
				arraySelectionArgs.add(m_sAccountName);
			}
			
			String[] sSelectionArgs = arraySelectionArgs.toArray(new String[arraySelectionArgs.size()]);
			
			ArrayList<Long> arrayRowId			= new ArrayList<Long>();
			Cursor			cursor 				= null;
			Cursor			cursorGroups 		= null;
			
			int iNum	 = 0;
			int iCount	 = 0;
			{
				// Determine the list of records to be deleted
				cursor = mContent.query(	CONTACT_URI, 
						  new String[]{FIELD_ROWID}, 
		  						  sSelection,
		  						  sSelectionArgs, 
		  						  null);
				// Each candidate row is checked against its group memberships before it is listed.
				if (cursor != null)
				{
					iCount = cursor.getCount();
					boolean bRowExists = cursor.moveToFirst();
					
					while (bRowExists == true && m_bCancel == false)
					{
						iNum++;
						updateSyncCallback(4, iNum, iCount);
						
						// Get the ID of the record to be deleted
						long lRowId = cursor.getLong(0);
					
						// Delete the record if it has no group memberships, if one of its groups is not excluded
						// or if its only group has no name
						boolean bLoadThisRecord = true;
						// Memberships are only queried when exclusions exist, and a contact is
						// kept only when every group it is in is excluded. Example: {Family} with
						// Family excluded is kept, while {Family, Work} is purged. A contact with
						// no groups, or with a single unnamed group, is purged.
						if (hashExcludeCategories.size() > 0 && 
							(cursorGroups = mContent.query(	CONTACT_GROUPMEMBERSHIP_URI, 
									  						FIELDS_GROUPMEMBERSHIP, 
									  						CONTACT_GROUPMEMBERSHIP_URI_SELECTION,
									  						new String[] {Long.toString(lRowId)}, 
									  						null)) != null)
						{
							boolean bGroupExists = cursorGroups.moveToFirst();
							
							bLoadThisRecord = false;
							if (bGroupExists == false)
								bLoadThisRecord = true;
							
							while (bGroupExists == true && m_bCancel == false)
							{
								long lGroup = cursorGroups.getLong(1);
								
								String sGroupName = m_hashGroupIdToName.get(lGroup);
								if (sGroupName == null || sGroupName.equals("") == true)
								{
									if (cursorGroups.getCount() == 1)
										bLoadThisRecord = true;
								}
								else if (hashExcludeCategories.get(sGroupName) == null)
								{
									bLoadThisRecord = true;
									break;
								}
								bGroupExists = cursorGroups.moveToNext();
							}
							
							cursorGroups.close();
							cursorGroups = null;
						}
						
						// For performance reasons, we don't want to call delete each time, instead save
						// the row id and delete them later
						if (bLoadThisRecord == true)
							arrayRowId.add(lRowId);
						
						bRowExists = cursor.moveToNext();
					}
				}
			}
			
			if (cursor != null)
				cursor.close();

			if (cursorGroups != null)
				cursorGroups.close();

			// Now delete the records found above
			{
				int iFailed = 0;
				int iTotal = arrayRowId.size();
				
		    	sSelection = FIELD_ROWID + "=?";
		    	String[] sArgs = new String[1];

				for (int i = 0; i < iTotal && m_bCancel == false; i++)
				{
					// Progress is logged every 100 deletes.
					if (i % 100 == 0)
						Log.d("ContactsSync20", "Deleting record " + i + " of " + iTotal);
					
					long lRowId = arrayRowId.get(i);
					
					sArgs[0] = Long.toString(lRowId);
					
					try
					{														
						iDeleted += mContent.delete(Uri.withAppendedPath(CONTACT_URI, Long.toString(lRowId)), sSelection, sArgs);
					}
					catch (Exception ex)
					{
						Log.e("ContactsSync20", "purgeContacts() - deleting record", ex);
						iFailed++;
					}
				}
				
				Log.d("ContactsSync20", "purgeContacts() deleted " + iDeleted + " records (" + iFailed + " failed)");
				
				// If more than 10 deletes failed and nothing was deleted, bail
				if (iFailed > 10 && iDeleted == 0)
				{
					Log.d("ContactsSync20", "purgeContacts() failed! Aborting sync");
					bSuccess = false;
				}
			}
		}
		
		return bSuccess;
	}

	public void cancel()
	{
		Log.d("ContactsSync20", "cancel()");
		// Loops check this flag, and initializeSync clears it again.
		m_bCancel = true;
	}

	private String getContactPhoto(long lId, long lCounter)
	{
		// Returns the relative path "ContactPictures/picture_<lCounter>.jpg" of the last photo
		// written, or null.
		String sRet = null;
		
		String sIds[]	= new String[] {Long.toString(lId)};
		Cursor cursor 	= mContent.query(CONTACT_PHOTO_URI, 
						  FIELDS_PHOTO, 
						  CONTACT_PHOTO_URI_SELECTION,
				  		  sIds, 
				  		  null);
		if (cursor != null)
		{
			boolean 			  bRowExists = cursor.moveToFirst(); 
			byte[]				  blobByte	 = null;
			String				  sPhotoUri	 = null;
			
			while(bRowExists)
			{
				// Check the photo URI column first as the photo blob may be blank
				if (FIELDS_PHOTO.length >= 3)
				{
					sPhotoUri = cursor.getString(2);
					if (sPhotoUri != null && sPhotoUri.length() > 0)
						blobByte = getPhotoFromUri(sPhotoUri);
				}
				
				// The blob column is the fallback when the uri gives nothing.
				if (blobByte == null || blobByte.length == 0)
					blobByte = cursor.getBlob(0);
					
		        if (blobByte != null)
				{		
		        	String         sPhotoBase = "picture_" + lCounter + ".jpg";
		        	String         sPhoto     = m_sPictureFolder + "/" + sPhotoBase;
					FileOutputStream fos 	  = null;
					File		     file 	  = new File(sPhoto);
					boolean 	     bSuccess = false;
					
					try
					{
						// An older file with the same name is replaced.
						if (file.exists() == true)
							file.delete();
		
						bSuccess = file.createNewFile();
							
						if (bSuccess)
						{	
							fos = new FileOutputStream(file, false);
						
							fos.write(blobByte);
							
							fos.close();
							sRet = "ContactPictures/" + sPhotoBase;
							
							// From API level 11 the file is handed to the media scanner.
							if (App.GetSdkVersion() >= 11)
								MediaScan.scanFile(mContext, file.getPath());
						}
						else
							sRet = null;
					}
					catch (Exception e) 
					{
						Log.e("ContactsSync20", "getContactPhoto()", e);
						sRet = null;
						if (fos != null)
						{
							try { fos.close(); } catch (Exception ex) { }
						}
					}
				}
		        else
		        {
					if (sPhotoUri != null && sPhotoUri.length() > 0)
					{
						getPhotoFromUri(sPhotoUri);
					}			   		       
		        }

		        bRowExists = cursor.moveToNext();
			}
				
			if (cursor != null)
		        cursor.close();
		}
			
		return sRet;
	}

	private byte[] getPhotoFromUri(String sPhoto)
	{
		byte[] blobByte = null;
		
		try
		{	
			// Opens the uri read-only through the resolver; any failure is logged and null is
			// returned.
			if (sPhoto != null && sPhoto.length() != 0)
			{
				InputStream in = mContent.openAssetFileDescriptor(Uri.parse(sPhoto), "r").createInputStream();

				blobByte = Utility.getBytesFromInputStream(in);
			}
		}
		catch (Exception ex) 
		{
			Log.e("ContactsSync20", "getPhotoFromUri(" + sPhoto + ")", ex);
		}
		
		return blobByte;
	}

	private boolean putContactPhoto(long lId, String sFilePath)
	{	
		ContentValues values = new ContentValues();
	
		// Files are resolved under the pictures location, and only files between 1 byte and one
		// byte short of 1 MiB are used: a file of exactly 1,048,576 bytes is skipped.
		if (sFilePath != null && sFilePath.equals("") == false)
		{
			File file 	   		 = new File(App.getStorageLocationPictures(mContext, sFilePath));
			if (file.exists() == true && 
				file.length() > 0 &&
				file.length() < 1024*1024)
			{
				try
				{
					byte[] bytes 	 = new byte[(int)file.length()]; // max picture size 1M
					FileInputStream in = new FileInputStream(file);
					int		iBytes	 = in.read(bytes, 0, (int)file.length());
					in.close();
					
					if( iBytes > 0 )
					{
						// Prepare the values for the insert
						values.clear();
						values.put(FIELDS_PHOTO[0], bytes);
						values.put(FIELDS_PHOTO[1], lId);
					    values.put(FIELD_MIMETYPE, MIMETYPE_PHOTO2);
						
						// Delete any existing picture
						deleteDataRows(lId, CONTACT_PHOTO_URI, MIMETYPE_PHOTO2);
						
						// If the insert throws, the photo bytes are written as an update on that
						// raw id's rows instead.
						try
						{
							if (mContent.insert(CONTACT_UPDATE_PHOTO_URI, values) == null)
								Log.d("ContactsSync20", "putContactPhoto() failed to update photo");
							
						}
						catch (Exception ex)
						{
							String sSelection = FIELDS_PHOTO[1] + "=?";
							String[] sSelectionArgs = new String[1];
							sSelectionArgs[0] = Long.toString(lId);
													
							values.remove(FIELDS_PHOTO[1]);
							mContent.update(Uri.withAppendedPath(CONTACT_UPDATE_PHOTO_URI, Long.toString(lId)), values, sSelection, sSelectionArgs);
						}
					}
				}
				catch (Exception ex) 
				{
					Log.e("ContactsSync20", "putContactPhoto()", ex);
				}
			}
			else
				Log.d("ContactsSync20", "putContactPhoto() - Picture file does not exist: " + file.getAbsolutePath());
		}
		
		Log.d("ContactsSync20", "putContactPhoto() returning false [" + sFilePath + "]");

		return false;
	}

	private void logPackages()
	{
		// Logs every installed package together with its content providers.
		PackageManager packageManager = mContext.getPackageManager();
		
		Log.d("ContactsSync20", "logPackages()");
		
		List<PackageInfo> list = packageManager.getInstalledPackages(8); // PackageManager.GET_PROVIDERS
		
		int iTotal = list.size();
		for (int i = 0; i < iTotal; i++)
		{
			PackageInfo pPackageInfo = list.get(i);
			Log.d("ContactsSync20", "Package(" + i + " of " + iTotal + "): " + pPackageInfo.packageName);
			
			if (pPackageInfo.providers != null)
			{
				int iTotal2 = pPackageInfo.providers.length;
				for (int j = 0; j < iTotal2; j++)
				{
					Log.d("ContactsSync20", 
						  "  Provider (" + j + " of " + iTotal2 + ") " +
						      "name: " + pPackageInfo.providers[j].name + 
						      "     " +
						      "authority: " + pPackageInfo.providers[j].authority);
				}
			}
		}
	}

	private void logAccounts()
	{
        if (Log.isEnabled() == false)
        	return;
        
        Log.d("ContactsSync20", "logAccounts()");
        
        try
        {
			// Logs each contact account with its count of non-deleted raw contacts; does nothing
			// when logging is off.
			ArrayList<AndroidAccount> arrayAccounts = getContactAccounts(mContext, false);
			if (arrayAccounts != null)
			{
				int iTotal = arrayAccounts.size();
				int iRecords = 0;
				
				String sSelection = null;
									
				for (int i = 0; i < iTotal; i++)
				{
					AndroidAccount account = arrayAccounts.get(i);
					
					if (sSelection == null)
						sSelection = FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=? AND " + FIELD_DELETED + "=?";
					
					String[] sArgsTmp = {account.m_sAccountName, account.m_sAccountType, "0"};
					Cursor cursorTmp = mContent.query(CONTACT_URI,
							   new String[]{FIELD_ROWID},
							   sSelection,
							   sArgsTmp, 
							   null);
					if (cursorTmp != null)
					{
						iRecords = cursorTmp.getCount();
						cursorTmp.close();
					}
					
					Log.d("ContactsSync20", "Account (" + (i+1) + " of " + iTotal + "): " + account.m_sAccountName + " [" + account.m_sAccountType + "] " + iRecords + " records");
				}
			}
        }
        catch (Exception exMain)
        {
        	Log.e("ContactsSync20", "logAccounts()", exMain);
        }
	}

	// Will return the first account that is common among the android contacts dB
	// If multiple accounts are common (ie: Google and Phone only) select first google account so
	// you have a shot at a replacing the local phone only contacts with Google synced contacts
	private String getAccount()
	{
		// Passes no category, so the default or fallback account is chosen.
		return getAccount(null);
	}

	// Will return the first account that is common among the android contacts dB
	// If multiple accounts are common (ie: Google and Phone only) select first google account so
	// you have a shot at a replacing the local phone only contacts with Google synced contacts
	private String getAccount(String sCategory)
	{		
		// The previous account is kept only to decide whether the new choice gets logged.
		String sOldAccountName = m_sAccountName;
		String sOldAccountType = m_sAccountType;
		
		m_sAccountName = null;
		m_sAccountType = null;
		
		// If using categories, then may specific account
		if (m_bSyncUsingCategories == true)
		{
			// getAccountByCategory returns null for "-" entries and for unknown categories when
			// there is no catch-all.
			ContactsSync.ClxAccount cAccount = getAccountByCategory(sCategory);
			if (cAccount != null)
			{
				m_sAccountName = cAccount.sAccountName;
				m_sAccountType = cAccount.sAccountType;
			}
		}
		else
		{
			m_sAccountName = m_sDefaultAccountName;
			m_sAccountType = m_sDefaultAccountType;
		}
		
		ContactsSync.ClxAccount[] account = null; 
		int          iContactCount    = 0;
		int			 iPreferredAccount = -1;
		String       sSelection       = null;
		
		// If not using categories or the specified account was not found based on category
		// pick an account
		if (m_sAccountName == null || 
			m_sAccountType == null)
		{
			// Fallback when no account is set: the accounts are scanned and the first one of the
			// type tested below is chosen. Record counts are only queried when logging is on. If
			// none matches, the account stays null.
			account = ContactsSync.getAccounts(mContext);
			if (account != null)
			{
				iContactCount = 0;
				// If only one account, just use it. If multiple accounts, then use the first Google account
				int iTotal = account.length;
				sSelection = null;
				
				for (int i = 0; i < iTotal && m_bCancel == false; i++)
				{
					if( Log.isEnabled() )
					{
						if (sSelection == null)
							sSelection = FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=? AND " + FIELD_DELETED + "=?";
						
						String[] sArgsTmp = {account[i].sAccountName, account[i].sAccountType, "0"};
						Cursor cursorTmp = mContent.query(CONTACT_URI,
								   new String[]{FIELD_ROWID},
								   sSelection,
								   sArgsTmp, 
								   null);
						if (cursorTmp != null)
						{
							iContactCount = cursorTmp.getCount();
							cursorTmp.close();
						}
					}
					
					Log.d("ContactsSync20", "Account (" + (i+1) + " of " + iTotal + "): " + account[i].sAccountName + " [" + account[i].sAccountType + "] " + iContactCount + " records");
					
					if (account[i].sAccountType.equalsIgnoreCase("com.google") && iPreferredAccount < 0)
						iPreferredAccount = i;
				}
			}
		}

		DejaLink.useContactAccounts();
		
		// Pick the first account
		if (iPreferredAccount >= 0)
		{
			// pick the Google account
			m_sAccountName = account[iPreferredAccount].sAccountName;
			m_sAccountType = account[iPreferredAccount].sAccountType;
		}
		
		if (sOldAccountName == null || m_sAccountName == null || sOldAccountName.equalsIgnoreCase(m_sAccountName) == false ||
			sOldAccountType == null || m_sAccountType == null || sOldAccountType.equalsIgnoreCase(m_sAccountType) == false)
		{
			Log.d("ContactsSync20", "Using account: " + 
					m_sAccountName + " " + 
					"[" + m_sAccountType + "]");
		}
		
		// The choice is also left in m_sAccountName and m_sAccountType for the caller.
		return m_sAccountName;
	}

	public void testPhone()
	{
		// Inserts a data row with fixed test values and no raw contact id, then logs the uri.
		Uri uri = CONTACT_UPDATE_PHONE_URI;
		ContentValues values = new ContentValues();
		
		try
		{
			values.put(FIELD_MIMETYPE, 		MIMETYPE_PHONE2);
			values.put(FIELDS_PHONE[0],		"1234567");
			values.put(FIELDS_PHONE[1],		3);
			mContent.insert(uri, values);
			
			logUri(uri);
		}
		catch(Exception ex)
		{
			Log.e("ContactsSync20", "testPhone()", ex);
		}
	}

	public long getNewAndroidContactCount()
	{
		long lCount = 0;
		
		// Counts non-deleted raw contacts above the saved lastContactId, the same rows that
		// incremental mode 1 would scan.
		String[] cols = new String[]{FIELD_ROWID, FIELD_VERSION};
		String sWhere = FIELD_DELETED + "=? AND " + FIELD_ROWID + ">?";
		long lLastContactId = App.DB.getPrefLong("lastContactId", 0);
		String[] sWhereArgs = new String[2];

		sWhereArgs[0] = "0";
		sWhereArgs[1] = Long.toString(lLastContactId);
		
		Cursor cursor = mContent.query(CONTACT_URI, 
									   cols, 
									   sWhere, 
									   sWhereArgs, 
									   null);
		if (cursor != null)
		{
			lCount = cursor.getCount();
			cursor.close();
		}
		
		return lCount;
	}

	private void initializeSync()
	{
		initializeSync(false);
	}

	private void initializeSync(boolean bForceInitialize)
	{
		// The order matters: settings first, then the category map (which reads
		// m_bSyncUsingCategories), the default account and the current account, and only then the
		// group map, whose second half is filtered by the current account type.
		if (m_bInitialized == false || bForceInitialize == true)
		{
			Log.d("ContactsSync20", "initializeSync()");

			loadSettings();
			
			// Clears any cancel left over from an earlier pass.
			m_bCancel = false;
			
			// SD Card picture support
			File directory_pictures = new File(m_sPictureFolder);
			if (directory_pictures.exists() == false)
				directory_pictures.mkdir();

			m_bSkipMyContacts = false;
			
			buildCategoryToAccountMap();

			// Pulls in the default account
			loadDefaultAccount();
			
			// The current account starts as the default each time.
			m_sAccountName = m_sDefaultAccountName;
			m_sAccountType = m_sDefaultAccountType;

			if (m_sDefaultAccountName == null || m_sDefaultAccountName.length() == 0)
				Log.d("ContactsSync20", "WARNING!! m_sDefaultAccountName is null!");
			
			if (m_sDefaultAccountType == null || m_sDefaultAccountType.length() == 0)
				Log.d("ContactsSync20", "WARNING!! m_sDefaultAccountType is null!");
	
			logAccounts();
			
			// Need a cache for getting group names
			buildGroupMap();
			
			// A fresh table, so records pushed in an earlier pass are read again.
			m_hashSyncedRecords = new Hashtable<Long,Boolean>();
			
			m_lTotalReadTime						= 0;
			m_lTotalWriteTime						= 0;
			m_arrayTimeUsed.clear();
			
			if( App.DB.getPrefLong("syncPrivate", 1) == 0 )
			{
				m_bSyncPrivate = false;
				Log.d("ContactsSync20", "Not synchronizing private records");
			}
			else
			{
				m_bSyncPrivate = true;
				Log.d("ContactsSync20", "Synchronizing private records");
			}
			
			// Android to PC array of Contacts accounts
			m_hashSyncableAccounts = null;
			
			// With the syncable map reset just above, this rebuilds both that map and
			// m_sAccountEntries.
			initializeAccountsArray();
			
			m_bSyncGroupToCategory 	= App.getPrefLong("syncGroupToCategory", 0) == 1;
			m_sDefaultCategory		= getDefaultCategory();
			
			// Contact sync to PC batch size in # of records
			m_iMaxBatchSize = (int) App.DB.getPrefLong("contactBatchSize", 50);
			// Deduplication starts in normal mode on each pass.
			m_bUseDedupeConsecutiveLogic	= false;
			m_lLastDedupeId					= 0;
			m_iDedupeConsecutiveMatches 	= 0;
			
			m_bSyncNotes = App.DB.getPrefLong("syncAndroidContactNotes", 1) == 1L;
			// Android contact groups
			m_bAddDJOGroup = App.getPrefLong(mContext, "addContactsToDJOGroup", 1) == 1L;
			m_bAddSystemGroup = App.getPrefLong(mContext, "addContactsToSystemGroup", 1) == 1L;
			m_bSyncBirthdayAnniversary = App.DB.getPrefLong("syncBirthdaysAnniversary") == 1L ? true : false;
		}
		
		// Set even when the setup was skipped.
		m_bInitialized = true;
	}

	private void loadSettings()
	{
		// Category accounts are in use when any category names an account other than the default.
		m_bSyncUsingCategories 	= isAnyCategoryAccountSet();
		m_bSyncAllAndroidToPC 	= App.DB.getPrefLong("syncAndroidContactsToPC", 1) == 1;
		
	}

  /**
   * Builds m_hashCategoryToAccount from the contact category rows and decides
   * m_bUsingCategoryAccounts and m_bSyncAllCategories. Categories with no account of their own
   * fall back to the default account from accountContactDefault.
   */
  private void buildCategoryToAccountMap(){
    String              sTemp          = null;
    String              arrayAccount[] = null;
    Cursor              cursor         = null;

    String              sAccountType = null;
    String              sAccountName = null;
    
    m_bUsingCategoryAccounts = false;
    
    m_bSyncAllCategories = false;
    
    m_hashCategoryToAccount = new Hashtable<String, ContactsSync.ClxAccount>();
    
    // The default account preference is "type;name"; a value with fewer than two parts leaves both
    // empty.
    sTemp = App.DB.getPrefStr("accountContactDefault", null);
    if (sTemp != null && sTemp.length() > 0){
      arrayAccount = sTemp.split(";");
      if (arrayAccount != null && arrayAccount.length >= 2){
        sAccountType = arrayAccount[0];
        sAccountName = arrayAccount[1];
      }else{
        sAccountType = "";
        sAccountName = "";
      }
    }
    
    // Category type 48 = contact categories
    cursor = App.DB.getCategoryCursor(48, null, true);
    if (cursor != null){
      for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()){
        String                   sCategory = null;
        ContactsSync.ClxAccount acctEntry  = new ContactsSync.ClxAccount();
        int        nType      = 0;
        
        // Positions: 1 category name, 3 account name, 4 account type and 5 type code.
        sCategory       = cursor.getString(1);
        acctEntry.sAccountName   = cursor.getString(3);
        acctEntry.sAccountType   = cursor.getString(4);
        nType           = cursor.getInt(5);
        
        // A row with no account uses the default, while an explicit account other than "-" marks
        // category accounts as in use.
        if ((acctEntry.sAccountName == null || acctEntry.sAccountName.length() == 0) && 
            (acctEntry.sAccountType == null || acctEntry.sAccountType.length() == 0)){
          // The category entry doesn't explictly set an account to use, so we will use the default account
          acctEntry.sAccountName = sAccountName;
          acctEntry.sAccountType = sAccountType;
          
        }else{
          if (acctEntry.sAccountType.equalsIgnoreCase("-") == false)
            m_bUsingCategoryAccounts = true;
        }
        
        // Type 100 = all categories, type 90 = selected categories
        if (nType == 100){
          sCategory = "";
        }else if (nType == 90){
          sCategory = null;
        }
        
        // Keys are upper-cased, so lookups ignore case.
        if (sCategory != null){
          String sCategoryUpper = null;
          sCategoryUpper = sCategory.toUpperCase();
          m_hashCategoryToAccount.put(sCategoryUpper, acctEntry);
        }
      }
      cursor.close();
    }
    
    // If an "All Categories" record wasn't found, check to see if we know of a different (non-default) account that can be used.
    // If so, add an entry so that anything not explicity set to specific categories will still be synced.
    if (m_hashCategoryToAccount.containsKey("") == false){
      // A catch-all entry for the default account, added only for a two-part preference.
      sTemp = App.DB.getPrefStr("accountContactDefault", null);
      if (sTemp != null && sTemp.length() > 0){
        arrayAccount = sTemp.split(";");
        
        if (arrayAccount != null && arrayAccount.length == 2){
          ContactsSync.ClxAccount acctEntry  = new ContactsSync.ClxAccount();
          acctEntry.sAccountName   = arrayAccount[1];
          acctEntry.sAccountType   = arrayAccount[0];
          m_hashCategoryToAccount.put("", acctEntry);
        }
      }
    }
    
    if (m_bSyncUsingCategories == false && m_bSyncAllPCToAndroid){
      // Category records not available 
      // So if we are configured to sync everything, then treat all categories as syncable
      m_bSyncAllCategories = true;
    }
  }

  /**
   * A record is syncable when any of its ";" separated categories resolves to an account. A record
   * with no categories is checked as a whole, which for "" falls to the catch-all entry.
   */
  private boolean isCategorySyncable(String sCategories){
    boolean bReturn = false;
    
    if (m_bSyncAllCategories == false){
      String  arrayCategories[] = null;
      int     nCategoriesCount  = 0;

      arrayCategories = CL_Tables.listToArray(sCategories, ";");
      if (arrayCategories != null)
        nCategoriesCount = arrayCategories.length;
        
        if (nCategoriesCount > 0){
          boolean bFound = false;
          for (int i = 0; i < nCategoriesCount; i++){
            ContactsSync.ClxAccount acct = null;
            acct = getAccountByCategory(arrayCategories[i]);
            if (acct != null){
              bFound = true;
              break;
            }
          }
          if (bFound)
            bReturn = true;
          else
            bReturn = false;
        }else{
          ContactsSync.ClxAccount acct = null;
          acct = getAccountByCategory(sCategories);
          if (acct != null)
            bReturn = true;
          else
            bReturn = false;
        }
    }else
      bReturn = true;
    
    return bReturn;
  }

  /**
   * Only the first category counts. Example: "work;home" looks up "WORK" and then the ""
   * catch-all; a "-"/"-" account means skip and is returned as null.
   */
  private ContactsSync.ClxAccount getAccountByCategory(String sCategory){
    String    sFirst    = null;
    ContactsSync.ClxAccount m_Account = null;

    if (sCategory == null)
      sCategory = "";

    sFirst = CL_Tables.Categories.getFirstCategory(sCategory);
    if (sFirst == null)
      sFirst = "";
    sFirst = sFirst.toUpperCase();
    m_Account = m_hashCategoryToAccount.get(sFirst);
    if (m_Account == null){
      // If the accountname wasn't found, then check to see if the "All Others" is included in the map
      m_Account = m_hashCategoryToAccount.get("");
    }

    // An account of "-"/"-" marks the category as skipped
    if (m_Account != null && "-".equalsIgnoreCase(m_Account.sAccountType)){
      if ("-".equalsIgnoreCase(m_Account.sAccountName)){
        m_Account = null;
      }
    }

    return m_Account;
  }

  /**
   * Position 0 is the app id and 1 the device raw id. Records never pushed (device id 0) are left
   * out.
   */
  private void buildAndroidIdToCLIdMap(){
    m_hashAndroidIdToCLId = new Hashtable<Long, Long>();
    
    Cursor cursor = null;
    
    cursor = App.DB.getContactIds(0L);
    if (cursor != null){
      for(boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()){
        long lID        = 0;
        long lAndroidID = 0;
        
        lID        = cursor.getLong(0);
        lAndroidID = cursor.getLong(1);
        
        if (lAndroidID != 0){
          m_hashAndroidIdToCLId.put(Long.valueOf(lAndroidID), Long.valueOf(lID));
        }
      }
      cursor.close();
    }
  }

  @Override
  public long getAndroidCount() {
    // Forces initialization when no current account is set.
    if(m_sAccountName == null || m_sAccountType == null)
      initializeSync(true);

    return getAndroidCount(m_sAccountName, m_sAccountType);
  }

  @Override
  public long getAndroidCount(String sAccountName, String sAccountType) {
    // Counts non-deleted raw contacts in one account; -1 signals a failed query.
    long lReturn = -1;
    
    String   selection     = null;
    String[] selectionArgs = null;
    
    Cursor cursor = null;

    try{
      selection = FIELD_DELETED + "=? AND " + FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
      
      selectionArgs = new String[3];
      selectionArgs[0] = "0";
      selectionArgs[1] = sAccountName;
      selectionArgs[2] = sAccountType;
      
      cursor = mContent.query(CONTACT_URI, new String[]{FIELD_ROWID}, selection, selectionArgs, null);
      if (cursor != null){
        lReturn = cursor.getCount();
        cursor.close();
        cursor = null;
      }
    }catch(Exception ex){
      Log.e("ContactsSync20", "getAndroidCount()", ex);
    }
    
    return lReturn;
  }

  /**
   * Creates the group in the current account and records it in every cache, so later lookups in
   * the same pass find it without a new query. New groups are marked as not synced.
   */
  private long addGroup(String sName){
    long lReturn = 0;
    
    lReturn = addGroup(sName, mContent, m_sAccountName, m_sAccountType);
    
    if (m_hashGroupNameToId != null)
      m_hashGroupNameToId.put(sName, Long.valueOf(lReturn));
    
    if (m_hashGroupIdToName != null)
      m_hashGroupIdToName.put(Long.valueOf(lReturn), sName);
    
    if (m_hashGroupIdToType != null)
      m_hashGroupIdToType.put(Long.valueOf(lReturn), m_sAccountType);
    
    if (m_hashGroupNameToContactGroup != null){
      String sKey = "";
      ContactsSync.ContactGroup contactGroup = null;
      
      if (m_sAccountName != null && m_sAccountType != null)
        sKey = sName + "-" + m_sAccountName + "-" + m_sAccountType;
      else
        sKey = sName + "--";
      
      sKey = sKey.toUpperCase();

      contactGroup = new ContactsSync.ContactGroup();
      
      contactGroup.m_sName        = sName;
      contactGroup.m_lID          = lReturn;
      contactGroup.m_sAccountName = m_sAccountName;
      contactGroup.m_sAccountType = m_sAccountType;
      contactGroup.m_bSynced      = false;
      
      m_hashGroupNameToContactGroup.put(sKey, contactGroup);
    }

    return lReturn;
  }

  // NOTE: can be called with AccountName/Type as null. Be sure to check for null before using it otherwise
  public static long addGroup(String sGroupName, ContentResolver resolver, String sAccountName, String sAccountType){
    final Uri TABLE_URI = ContactsContract.Groups.CONTENT_URI;

    final String COL_NAME        = ContactsContract.Groups.TITLE;
    final String COL_ID          = ContactsContract.Groups._ID;
    final String COL_SYSTEMID    = ContactsContract.Groups.SYSTEM_ID;
    final String COL_VISIBLE     = ContactsContract.Groups.GROUP_VISIBLE;

    final String sFields[] = { COL_NAME, COL_ID, COL_SYSTEMID, COL_VISIBLE };  // Group table fields
    
    long lReturn = 0;
    
    // Needs both an account name and a type that are non-empty; otherwise nothing is inserted and
    // 0 is returned.
    if (sAccountType != null && sAccountType.length() > 0 && sAccountName != null && sAccountName.length() > 0){
      ContentValues contentValues = new ContentValues();
      
      contentValues.clear();
      contentValues.put(sFields[0],  sGroupName);
      contentValues.put(sFields[3],  1);

      if (sAccountName != null && sAccountType != null){
        contentValues.put("account_name", sAccountName);
        contentValues.put("account_type", sAccountType);
        contentValues.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
      }
      
      Uri uriInserted = null;
      
      // The new id is the last path segment of the uri the insert returns.
      uriInserted = resolver.insert(TABLE_URI, contentValues);
      if (uriInserted != null){
        String sValue = null;
        sValue = uriInserted.getLastPathSegment();
        if (sValue != null){
          lReturn = Long.parseLong(sValue);
          Log.d("ContactsSync20", "addGroup(" + sGroupName + ") id = " + lReturn);
        }else
          Log.d("ContactsSync20", "addGroup(" + sGroupName + ") failed! (2)");
      }else
        Log.d("ContactsSync20", "addGroup(" + sGroupName + ") failed!");
    }else
      Log.d("ContactsSync20", "addGroup(" + sGroupName + ") failed, no accountname/accounttype");
    
    return lReturn;
  }
  /**
   * Appends "label (Nms)" for logTimeUsed; the list is cleared in initializeSync.
   */
  protected void addTimeUsed(String sLabel, long lMilliseconds){
    String sNew = null;
    sNew = sLabel + " (" + lMilliseconds + "ms)";
    m_arrayTimeUsed.add(sNew);
  }

  /**
   * Logs the entries in the order they were added.
   */
  protected void logTimeUsed(){
    Log.d("ContactsSync20", "logTimeUsed()");
    
    int nCount = 0;
    nCount = m_arrayTimeUsed.size();
    for (int i = 0; i < nCount; i++)
      Log.d("ContactsSync20", "TimeUsed: " + m_arrayTimeUsed.get(i));
  }

  /**
   * Trims without failing on null.
   */
  protected String trim(String s){
    if (s != null)
      s = s.trim();
    
    return s;
  }

  /**
   * Returns the row id of the first non-deleted group whose system id is "Contacts", or 0.
   */
  public static long getSystemGroupContacts(Context context){
    final Uri     TABLE_URI  = ContactsContract.Groups.CONTENT_URI;
    final String _DELETED      = "deleted";
    final String _SYSTEMID     = "system_id";
    
    final String COL_NAME        = ContactsContract.Groups.TITLE;
    final String COL_ID          = ContactsContract.Groups._ID;
    final String COL_SYSTEMID    = ContactsContract.Groups.SYSTEM_ID;
    final String COL_VISIBLE     = ContactsContract.Groups.GROUP_VISIBLE;
    final String COL_ACCOUNTTYPE = ContactsContract.Groups.ACCOUNT_TYPE;
    final String COL_ACCOUNTNAME = ContactsContract.Groups.ACCOUNT_NAME;

    final String sFields[] = { COL_NAME, COL_ID, COL_SYSTEMID, COL_VISIBLE, COL_ACCOUNTTYPE, COL_ACCOUNTNAME };  // Group table fields

    final String selection = _DELETED + "=? AND " + _SYSTEMID + "=?";
    final String[] selectionArgs = {"0", "Contacts"};

    Cursor   cursor = null;
    long  lReturn = 0;
    
    Log.d("ContactsSync20", "getSystemGroupContacts() START");
    
    cursor = context.getContentResolver().query(TABLE_URI, sFields, selection, selectionArgs, null);
    if (cursor != null){
      if (cursor.moveToFirst()){
        lReturn = cursor.getLong(1);
      }
      cursor.close();
    }
    
    Log.d("ContactsSync20", "getSystemGroupContacts() END");
    return lReturn;
  }

  /**
   * Unfiltered, with no record counts.
   */
  public static ArrayList<AndroidAccount> getContactAccounts(Context context){
    return getContactAccounts(context, false);
  }

  public static ArrayList<AndroidAccount> getContactAccounts(Context context, boolean bFilterUnusable){
    return getContactAccounts(context, bFilterUnusable, false);
  }

  /**
   * Lists contact-capable accounts: the registered accounts minus a fixed set of non-contact
   * types, plus phone-only accounts whose preferences checkForPhoneAccount sets. bFilterUnusable
   * drops accounts that the checks below mark unusable, and bCountRecords fills each record count
   * through a temporary instance.
   */
  public static ArrayList<AndroidAccount> getContactAccounts(Context context, boolean bFilterUnusable, boolean bCountRecords){
    ArrayList<AndroidAccount> listAccounts = new ArrayList<AndroidAccount>();
    ContactsSync.ClxAccount accounts[] = null;
    boolean bLessThanGingerBread = false;
    
    // Used by the filter below to restrict one removal to API levels before GINGERBREAD.
    if (App.GetSdkVersion() < Build.VERSION_CODES.GINGERBREAD)
      bLessThanGingerBread = true;
    
    accounts = ContactsSync.getAccounts(context);
    if (accounts != null){
      int    nAccountsFound = 0;
      nAccountsFound = accounts.length;
      Log.d("ContactsSync20", "getContactAccounts() found " + nAccountsFound + " accounts");
      
      for (int i = 0; i < nAccountsFound; i++){
        String sName = null;
        
        sName = accounts[i].sAccountName;
        if (accounts[i].sAccountType.equalsIgnoreCase("com.motorola.blur.contacts.UNCONNECTED_ACCOUNT")){
          Log.d("ContactsSync20", "Ignoring non-contact account: " + accounts[i].sAccountName + " [" + accounts[i].sAccountType + "]");
          
        }else if (accounts[i].sAccountType.equalsIgnoreCase("com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE")){
          Log.d("ContactsSync20", "Ignoring non-contact account: " + accounts[i].sAccountName + " [" + accounts[i].sAccountType + "]");
        }else if (accounts[i].sAccountType.equalsIgnoreCase("com.htc.opensense.htcnews") || 
            accounts[i].sAccountType.equalsIgnoreCase("com.htc.sync.provider.weather") || 
            accounts[i].sAccountType.equalsIgnoreCase("com.htc.stock")){
          Log.d("ContactsSync20", "Ignoring non-contact account: " + accounts[i].sAccountName + " [" + accounts[i].sAccountType + "]");
        }else
          listAccounts.add(new AndroidAccount(0, sName, accounts[i].sAccountName, accounts[i].sAccountType, 1));
      }
    }
    
    // Each preference adds a fixed name and type pair for a phone-local account.
    if (App.DB != null){
      // Add the Samsung phone account if enabled
      if (App.DB.getPrefLong("phoneAccountSamsung", 0) == 1)
        listAccounts.add(new AndroidAccount(0,context.getString(R.string.phone_account_name), "vnd.sec.contact.phone", "vnd.sec.contact.phone", 1));
      
      // Add in support for syncing to a pcsc account if enabled
      if (App.DB.getPrefLong("phoneAccountHTC", 0) == 1)
        listAccounts.add(new AndroidAccount(0,context.getString(R.string.phone_account_name), "pcsc", "com.htc.android.pcsc", 1));
      
      // Add the ESI phone account if enabled
      if (App.DB.getPrefLong("phoneAccountESI", 0) == 1)
        listAccounts.add(new AndroidAccount(0,context.getString(R.string.phone_account_name), "", "", 1));
      
      if (App.DB.getPrefLong("phoneBlackPhone", 0) == 1)
        listAccounts.add(new AndroidAccount(0,context.getString(R.string.phone_account_name), "", "", 1));
      
      if (App.DB.getPrefLong("phoneAccountLGE", 0) == 1)
        listAccounts.add(new AndroidAccount(0,context.getString(R.string.phone_account_name), "Phone", "com.lge.sync", 1));
    }
    
    try{
      // The filter loop walks backwards so that removing an entry does not shift entries not yet
      // visited.
      if (bFilterUnusable && listAccounts.size() > 0){
        long lSystemGroupContactsID = 0;
        boolean bNoSystemGroup = false;
        boolean bMotorolaFound = false;
          
        lSystemGroupContactsID = ContactsSync20.getSystemGroupContacts(context);
        if (lSystemGroupContactsID == 0)
          bNoSystemGroup = true;

        int nCount = listAccounts.size();

        // Check to see if a Motorola account is configured
        for (int i = 0; i < nCount; i++){
          if (ContactsSync20.isMotorolaAccount(listAccounts.get(i).m_sAccountType)){
            bMotorolaFound = true;
            break;
          }
        }
        
        // Walk through the list of accounts, and if the Google account that must be filtered is found, remove it
        for (int i = nCount - 1; i >= 0; i--){
          // Drops accounts of the literal type when an account matching isMotorolaAccount exists,
          // no system contacts group exists, and the API level is below GINGERBREAD.
          if (bMotorolaFound && bNoSystemGroup && bLessThanGingerBread){
            if (listAccounts.get(i).m_sAccountType.equalsIgnoreCase("com.google")){
              listAccounts.remove(i);
              Log.d("ContactsSync20", "Removing Google account from list, since not usable (no System Group Contacts)");
            }
          }

          if (App.isNook() && (listAccounts.get(i).m_sAccountType.equalsIgnoreCase("com.bn.authentication.device") || 
                              listAccounts.get(i).m_sAccountType.equalsIgnoreCase("com.bn.authentication.user"))){
            listAccounts.remove(i);
            Log.d("ContactsSync20", "Removing unsyncable Nook accounts from list");
          }
        }
      }
    }catch (Exception ex){
      Log.e("ContactsSync20", "getContactAccounts() - motoroloa/systemgroup scan", ex);
    }

    if (bCountRecords){
      ContactsSync20     sync = null;

      // A temporary instance is built only to run getAndroidCount for each account.
      sync = new ContactsSync20(context, null);
      
      int nCount = listAccounts.size();
      for (int i = 0; i < nCount; i++){
        AndroidAccount androidAccount = null;
        
        androidAccount = listAccounts.get(i);
        androidAccount.m_lRecordCount = sync.getAndroidCount(androidAccount.m_sAccountName, androidAccount.m_sAccountType);
      }
      sync = null;
    }
    
    int nCount = listAccounts.size();
    for (int i = 0; i < nCount; i++)
      Log.d("ContactsSync20", "Account (" + (i + 1) + " of " + nCount + "): " + listAccounts.get(i).m_sAccountName + " [" + listAccounts.get(i).m_sAccountType + "] " + listAccounts.get(i).m_lRecordCount + " records");
    
    return listAccounts;
  }

  /**
   * Returns the index to use as the default. The app's own account type wins first, then the first
   * account of the literal type tested, replaced by a findMotorolaAccount match when no system
   * contacts group exists. Otherwise it returns 0, or -1 for an empty list.
   */
  public static int getDefaultContactAccount(Context context, ArrayList<AndroidAccount> listAccounts){
    int  nReturn = -1;
    ContactsSync20     sync             = null;
    long    lSystemGroupContactsID = 0;
    boolean bMotorolaAccountSet = false;
    int     nMotorolaAccount    = -1;
    
    sync = new ContactsSync20(context, null);
    
    lSystemGroupContactsID = ContactsSync20.getSystemGroupContacts(context);
    
    bMotorolaAccountSet = false;
    sync.findMotorolaAccount();
    if (sync.isMotorolaAccount())
      bMotorolaAccountSet = true;
    

    int nGoogleFound                = -1;
    int nAccountManagerFound        = -1;  // ZaldaNix account
    
    int nCount = 0;
    nCount = listAccounts.size();
    for (int i = 0; i < nCount; i++){
      AndroidAccount  account = null;
      
      account = listAccounts.get(i);
    
      if (nGoogleFound < 0 && account.m_sAccountType != null && account.m_sAccountType.equalsIgnoreCase("com.google")){
        nGoogleFound = i;
      }
      
      if (nAccountManagerFound < 0 && account.m_sAccountType != null && account.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(context))){
        nAccountManagerFound = i;
      }
      
      if (lSystemGroupContactsID == 0){
        // SystemGroupContacts not supported, if the account is Motorola, prefer it over Google
        if (bMotorolaAccountSet && 
            account.m_sAccountType != null && account.m_sAccountType.equalsIgnoreCase(sync.m_sMotorolaAccountType)){
          nMotorolaAccount = i;
        }
      }
    }
    
    if (nAccountManagerFound >= 0)
      nReturn = nAccountManagerFound;
    else if (nGoogleFound >= 0){
      // If a Motorola account is usable, then use it instead of the Google account
      if (nMotorolaAccount >= 0)
        nReturn = nMotorolaAccount;
      else
        nReturn = nGoogleFound;
    }
    
    if (nReturn < 0 && nCount > 0)
      nReturn = 0;
    
    return nReturn;
  }

  /**
   * Only the four account types below, the last being the app's own, receive event rows.
   */
  public static boolean isDateFieldSupported(Context context, String sAccountType){
    boolean bReturn = false;
    
    if (sAccountType.equalsIgnoreCase("com.google"))
      bReturn = true;
    else if (sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter"))
      bReturn = true;
    else if (sAccountType.equalsIgnoreCase("com.htc.android.pcsc"))
      bReturn = true;
    else if (sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(context)))
      bReturn = true;
    
    return bReturn;
  }

  /**
   * Removes every occurrence of the salutation, then one leading and one trailing comma or period.
   * Example: "Smith, Mr." with "Mr." becomes "Smith".
   */
  protected String stripSalutation(String sValue, String sSalutation){
    if (sValue != null && sSalutation != null && sValue.length() > 0 && sSalutation.length() > 0){
      sValue = sValue.replace(sSalutation, "").trim();
      if (sValue.startsWith(",") || sValue.startsWith(".")){
        sValue = sValue.substring(1).trim();
      }
      if (sValue.endsWith(",") || sValue.endsWith(".")){
        sValue = sValue.substring(0, sValue.length() - 1);
      }
    }
    
    return sValue;
  }

  /**
   * True only above API level DONUT and when group-to-category sync is enabled.
   */
  protected boolean isGroupSupported(){
    boolean bGroupSupported = false;
    int  nApiVersion        = App.GetSdkVersion();
    
    if (nApiVersion > Build.VERSION_CODES.DONUT)
      bGroupSupported = m_bSyncGroupToCategory;
    
    return bGroupSupported;
  }

  /**
   * An exact, case-insensitive match on one account type string; null gives false.
   */
  public static boolean isMotorolaAccount(String sAccountType){
    boolean bMotorolaAccountSet = false;
    if (sAccountType != null && sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter"))
      bMotorolaAccountSet = true;

    return bMotorolaAccountSet;
  }

  /**
   * True once findMotorolaAccount has stored a non-empty name.
   */
  protected boolean isMotorolaAccount(){
    boolean bMotorolaAccountSet = false;
    if (m_sMotorolaAccountName != null && m_sMotorolaAccountName.length() > 0)
      bMotorolaAccountSet = true;

    return bMotorolaAccountSet;
  }

  /*
   * Scans the available accounts looking for a Motorola account.
   */
  protected void findMotorolaAccount(){
    ContactsSync.ClxAccount accounts[] = null;
    int nFound = -1;

    m_sMotorolaAccountName = null;
    m_sMotorolaAccountType = null;

    accounts = ContactsSync.getAccounts(mContext);
    if (accounts != null){
      int    nAccounts = 0;
      nAccounts = accounts.length;

      // Walk through the list, and see if we find a Motorola account
      // An exact Motorola contact adapter account wins over any other account whose type mentions Motorola
      for (int i = 0; i < nAccounts; i++){
        if (accounts[i].sAccountType != null){
          String sLower = null;
          sLower = accounts[i].sAccountType.toLowerCase();
          if (ContactsSync20.isMotorolaAccount(accounts[i].sAccountType)){
            nFound = i;
            break;
          }else if (sLower.indexOf("motorola") >= 0)
            nFound = i;
        }
      }
      
      // Both fields stay null when nothing matched.
      if (nFound >= 0){
        m_sMotorolaAccountName = accounts[nFound].sAccountName;
        m_sMotorolaAccountType = accounts[nFound].sAccountType;
      }
    }
  }

  /**
   * True when any category names an account that is neither "-" nor the default from
   * accountContactDefault.
   */
  protected boolean isAnyCategoryAccountSet(){
    boolean bReturn   = false;
    String  sTemp     = null;
    String  sDefAcctName = null;
    String  sDefAcctType = null;
    String  arrayAccount[] = null;
    Cursor  cursor          = null;

    sTemp = App.DB.getPrefStr("accountContactDefault", null);
    if (sTemp != null && sTemp.length() > 0){
      arrayAccount = sTemp.split(";");
      if (arrayAccount != null && arrayAccount.length >= 2){
        sDefAcctType = arrayAccount[0];
        sDefAcctName = arrayAccount[1];
      }
    }
    
    cursor = App.DB.getCategoryCursor("length(accountType)>0", null);
    if (cursor != null){
      for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()){
        String sAcctName = null;
        String sAcctType = null;
        
        sAcctName = cursor.getString(3);
        sAcctType = cursor.getString(4);
        
        // Rows without a name or type, or marked "-", are skipped.
        if (sAcctName == null || sAcctType == null || sAcctType.equalsIgnoreCase("-"))
          continue;
        else if (sAcctName.equalsIgnoreCase(sDefAcctName) && sAcctType.equalsIgnoreCase(sDefAcctType)){
          continue;
        }else{
          // A category uses an account other than the default one
          bReturn = true;
          break;
        }
      }
      cursor.close();
      cursor = null;
    }
    
    return bReturn;
  }

  /**
   * Reads non-deleted groups, narrowed to one account type when one is given; sAccountName is not
   * part of the filter. Returns null instead of an empty list.
   */
  public static ArrayList<ContactsSync.ContactGroup> getContactGroups(Context context, String sAccountName, String sAccountType){
    ArrayList<ContactsSync.ContactGroup> listContactGroup = new ArrayList<ContactsSync.ContactGroup>();
    
    try{
      if (context != null){
        final Uri     TABLE_URI  = ContactsContract.Groups.CONTENT_URI;
        final String  _ID        = ContactsContract.Groups._ID;
        final String  _NAME      = ContactsContract.Groups.TITLE;
        final String  _SYSTEMID  = ContactsContract.Groups.SYSTEM_ID;
        final String  _VISIBLE   = ContactsContract.Groups.GROUP_VISIBLE;
        final String _DELETED      = "deleted";
        final String COL_SYNC_ID = ContactsContract.Groups.SOURCE_ID;
        
        final String COL_ACCOUNTTYPE = ContactsContract.Groups.ACCOUNT_TYPE;
        final String COL_ACCOUNTNAME = ContactsContract.Groups.ACCOUNT_NAME;

        final String sFields[] = { _NAME, _ID, _SYSTEMID, _VISIBLE, COL_ACCOUNTNAME,  COL_ACCOUNTTYPE,  COL_SYNC_ID };  // Group table fields
        
        String selection = null;
        String[] selectionArgs = null;
        if (sAccountType != null && sAccountType.length() > 0){
          selection = _DELETED + "=? AND " + COL_ACCOUNTTYPE + "=?";
          selectionArgs = new String[2];
          selectionArgs[0] = "0";
          selectionArgs[1] = sAccountType;
        }else{
          selection = _DELETED + "=?";
          selectionArgs = new String[1];
          selectionArgs[0] = "0";
        }
        
        
        Cursor cursor = null;
        cursor = context.getContentResolver().query(
            TABLE_URI,
            sFields, 
            selection, 
            selectionArgs,
            null);
         
        if (cursor != null) {
          for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()) {
            ContactsSync.ContactGroup  contactGroup = null;

            contactGroup = new ContactsSync.ContactGroup();
            
            contactGroup.m_sName        = cursor.getString(0);
            contactGroup.m_lID          = cursor.getLong(1);
            contactGroup.m_sAccountName = cursor.getString(4);
            contactGroup.m_sAccountType = cursor.getString(5);
            String sTemp = null;
            sTemp = cursor.getString(6);
            // A group with a source id has been synced
            if (sTemp != null && sTemp.length() > 0){
              contactGroup.m_bSynced      = true;
            }else
              contactGroup.m_bSynced      = false;
            
            listContactGroup.add(contactGroup);
          }
          cursor.close();
          cursor = null;
        }
      }
    }catch(Exception ex){
      Log.e("ContactsSync20", "getContactGroups()", ex);
    }
    
    if (listContactGroup.size() == 0)
      listContactGroup = null;
    
    return listContactGroup;
  }

    /**
     * Creates device groups for categories that have none, when group sync is on. The account
     * comes from accountContactDefault, or from getDefaultContactAccount when that is unset.
     * Categories marked "-"/"-" are skipped and empty ones use the default account. A group is
     * only added when its key is missing and the account type is null or the literal type tested.
     */
    public static void createAllContactGroups(Context context) {
        try {
            Log.d("ContactsSync20", "createAllContactGroups() START");
            if (App.getPrefLong("syncGroupToCategory", 0L) == 1) {
                if (App.DB != null) {
                    String sAccountName = null;
                    String sAccountType = null;
                    String sContent = App.DB.getPrefStr("accountContactDefault", null);
                    if (sContent == null || sContent.length() <= 0) {
                        ArrayList<AndroidAccount> accountList = getContactAccounts(context, true);
                        int nIndex = getDefaultContactAccount(context, accountList);
                        if (nIndex >= 0) {
                            sAccountType = accountList.get(nIndex).m_sAccountType;
                            sAccountName = accountList.get(nIndex).m_sAccountName;
                        }
                    } else {
                        String[] sData = sContent.split(";");
                        if (sData == null || sData.length != 2) {
                            sAccountName = null;
                            sAccountType = null;
                        } else {
                            sAccountType = sData[0];
                            sAccountName = sData[1];
                            sAccountType.equalsIgnoreCase("com.google");
                        }
                    }
                    ArrayList<ContactsSync.ContactGroup> groups = getContactGroups(context, null, null);
                    HashMap<String, ContactsSync.ContactGroup> map = null;
                    if (groups != null) {
                        map = new HashMap();
                        int nSize = groups.size();
                        for (int i = 0; i < nSize; i++) {
                            ContactsSync.ContactGroup group = groups.get(i);
                            // The same upper-case key form as buildGroupMap.
                            String sKey = group.m_sAccountName == null || group.m_sAccountType == null ? group.m_sName + "-" + "-" : group.m_sName + "-" + group.m_sAccountName + "-" + group.m_sAccountType;
                            map.put(sKey.toUpperCase(), group);
                        }
                    }
                    if (map != null) {
                        Cursor cc = App.DB.getCategoryCursor(1, null);
                        if (cc != null) {
                            boolean bNext = cc.moveToFirst();
                            while (bNext) {
                                String sGroupName = cc.getString(1);
                                String sCategoryAccountName = cc.getString(3);
                                String sCategoryAccountType = cc.getString(4);
                                if (sCategoryAccountName == null || !sCategoryAccountName.equalsIgnoreCase("-") || sCategoryAccountType == null || !sCategoryAccountType.equalsIgnoreCase("-")) {
                                    if (sCategoryAccountName == null || sCategoryAccountName.length() == 0) {
                                        sCategoryAccountName = sAccountName;
                                        sCategoryAccountType = sAccountType;
                                    }
                                    String sKey2 = sCategoryAccountName == null || sCategoryAccountType == null ? sGroupName + "-" + "-" : sGroupName + "-" + sCategoryAccountName + "-" + sCategoryAccountType;
                                    if (map.get(sKey2.toUpperCase()) == null && (sCategoryAccountType == null || sCategoryAccountType.equalsIgnoreCase("com.google"))) {
                                        addGroup(sGroupName, context.getContentResolver(), sCategoryAccountName, sCategoryAccountType);
                                    }
                                }
                                bNext = cc.moveToNext();
                            }
                            cc.close();
                        }
                    }
                }
            } else {
                Log.d("ContactsSync20", "Group sync disabled, skipping group creation");
            }
            Log.d("ContactsSync20", "createAllContactGroups() END");
        } catch (Exception e) {
            Log.e("ContactsSync20", "createAllContactGroups()", e);
        }
    }

    /**
     * Aggregation mode can not be set on the myTouch 4G.
     */
    public static boolean canSetAggregationMode() {
        return !App.isMyTouch4G();
    }

    /**
     * Example key: the raw contacts uri text followed by "DISPLAY_NAME_PRIMARY", all in upper
     * case. The cache is rebuilt whenever it is empty.
     */
    protected boolean isField(Uri URI, String sFieldName) {
        if (this.m_hashAndroidFields == null || this.m_hashAndroidFields.size() == 0) {
            buildFieldMap();
        }
        if (this.m_hashAndroidFields != null) {
            return this.m_hashAndroidFields.containsKey((URI.toString() + sFieldName).toUpperCase());
        }
        return false;
    }

    /**
     * Only raw contacts and Data columns are cached, so isField reports false for other uris.
     */
    protected void buildFieldMap() {
        this.m_hashAndroidFields = new Hashtable<>();
        buildFieldMap(ContactsContract.RawContacts.CONTENT_URI);
        buildFieldMap(ContactsContract.Data.CONTENT_URI);
    }

    /**
     * The _id=1 query only serves to get column names, which a cursor reports even with no rows;
     * if it throws, an unfiltered query is tried.
     */
    protected void buildFieldMap(Uri URI) {
        Cursor c = null;
        try {
            String where = "_id=?";
            String[] whereArgs = {"1"};
            c = this.mContent.query(URI, null, where, whereArgs, null);
        } catch (Exception e) {
            c = null;
        }
        Cursor c2 = null;
        try {
            if (c == null) {
                c = this.mContent.query(URI, null, null, null, null);
            }
            if (c != null) {
                int column_count = c.getColumnCount();
                for (int i = 0; i < column_count; i++) {
                    String sFieldName = c.getColumnName(i);
                    this.m_hashAndroidFields.put((URI.toString() + sFieldName).toUpperCase(), true);
                }
                c.close();
            } else {
                c2 = null;
            }
            c = c2;
        } catch (Exception e) {
            Log.e("ContactsSync20", "buildFieldMap()", e);
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Moves groups with no account type to the default account, deleting instead those whose title
     * already exists there. On certain device models, raw contacts with an empty account name and
     * type are then deleted.
     */
    public static void fixNoAccountRecords(Context context) {
        String msg = null;
        try {
            Log.d("ContactsSync20", "fixNoAccountRecords() START");
            if (App.DB != null) {
                String sAccountName = null;
                String sAccountType = null;
                msg = "Retrieving default account name/type";
                // msg names the current step for the error log.
                String sContent = App.DB.getPrefStr("accountContactDefault", null);
                if (sContent == null || sContent.length() <= 0) {
                    ArrayList<AndroidAccount> accountList = getContactAccounts(context, true);
                    int nIndex = getDefaultContactAccount(context, accountList);
                    if (nIndex >= 0) {
                        sAccountType = accountList.get(nIndex).m_sAccountType;
                        sAccountName = accountList.get(nIndex).m_sAccountName;
                    }
                } else {
                    String[] sData = sContent.split(";");
                    if (sData == null || sData.length != 2) {
                        sAccountName = null;
                        sAccountType = null;
                    } else {
                        sAccountType = sData[0];
                        sAccountName = sData[1];
                        sAccountType.equalsIgnoreCase("com.google");
                    }
                }
                ContentValues values = new ContentValues();
                values.put("account_name", sAccountName);
                values.put("account_type", sAccountType);
                ContentResolver resolver = context.getContentResolver();
                HashMap<String, ContactsSync.ContactGroup> map = null;
                msg = "Building existing group list";
                ArrayList<ContactsSync.ContactGroup> groups2 = getContactGroups(context, null, null);
                if (groups2 != null) {
                    map = new HashMap();
                    int nSize = groups2.size();
                    for (int i = 0; i < nSize; i++) {
                        ContactsSync.ContactGroup group = groups2.get(i);
                        String sKey = group.m_sAccountName == null || group.m_sAccountType == null ? group.m_sName + "-" + "-" : group.m_sName + "-" + group.m_sAccountName + "-" + group.m_sAccountType;
                        map.put(sKey.toUpperCase(), group);
                    }
                }
                Uri URI = ContactsContract.Groups.CONTENT_URI;
                String[] projection = {"_id", "account_name", "account_type", "title"};
                String whereGroup = "deleted=?";
                String[] whereGroupArgs = {"0"};
                msg = "Determing which groups to update/delete";
                // Groups without an account type are moved to the default account,
                // or deleted when that account already has a group with the same title
                ArrayList<Long> lDeleteIDList = new ArrayList();
                ArrayList<Long> lUpdateIDList = new ArrayList();
                Cursor cG = resolver.query(URI, projection, whereGroup, whereGroupArgs, null);
                if (cG != null) {
                    boolean bNext = cG.moveToFirst();
                    while (bNext) {
                        long lID = cG.getLong(0);
                        String sGroupAccountName = cG.getString(1);
                        String sGroupAccountType = cG.getString(2);
                        String sTitle = cG.getString(3);
                        if (sGroupAccountType == null || sGroupAccountType.length() == 0) {
                            // The key form is title-name-type upper-cased, as in buildGroupMap.
                            if (map.containsKey((sTitle + "-" + sAccountName + "-" + sAccountType).toUpperCase())) {
                                lDeleteIDList.add(lID);
                            } else {
                                lUpdateIDList.add(lID);
                            }
                        }
                        bNext = cG.moveToNext();
                    }
                    cG.close();
                }
                msg = "Deleting groups";
                int nSizeID = lDeleteIDList.size();
                for (int i2 = 0; i2 < nSizeID; i2++) {
                    String[] idWhere = {Long.toString(lDeleteIDList.get(i2))};
                    resolver.delete(ContactsContract.Groups.CONTENT_URI, "_id=?", idWhere);
                }
                msg = "Updating groups";
                int nSizeID2 = lUpdateIDList.size();
                for (int i3 = 0; i3 < nSizeID2; i3++) {
                    String[] idWhere2 = {Long.toString(lUpdateIDList.get(i3))};
                    resolver.update(ContactsContract.Groups.CONTENT_URI, values, "_id=?", idWhere2);
                }
                if (App.isDroidX() || App.isDroid2() || App.isDroidPro()) {
                    msg = "Deleting contacts";
                    String[] idWhere3 = {"", ""};
                    resolver.delete(ContactsContract.RawContacts.CONTENT_URI, "account_name=? AND account_type=?", idWhere3);
                }
            }
        } catch (Exception e) {
            Log.e("ContactsSync20", "fixNoAccountRecords() (" + msg + ")", e);
        }
        Log.d("ContactsSync20", "fixNoAccountRecords() END");
    }

    /**
     * Removes each span from the opening tag to the closing tag, matched case-insensitively; an
     * opening tag without a closing one returns the text as it stands. Example:
     * "Call<htcdata>x</htcdata> back" becomes "Call back".
     */
    public static String removeHTCTag(String sSource) {
        if (sSource != null && sSource.length() > 0) {
            String sUpper = sSource.toUpperCase();
            int nStart = sUpper.indexOf("<HTCDATA>");
            while (nStart >= 0) {
                int nEnd = sUpper.indexOf("</HTCDATA>", nStart);
                if (nEnd < 0) {
                    return sSource;
                }
                sSource = sSource.substring(0, nStart) + sSource.substring(nEnd + "</HTCDATA>".length());
                sUpper = sSource.toUpperCase();
                nStart = sUpper.indexOf("<HTCDATA>");
            }
        }
        return sSource;
    }

    /**
     * Keys are lower-case "name;type". The default account, taken from the preference or else the
     * current account, maps to "-". Each category account not marked "-" maps to its category, and
     * the first category wins. Example: the preference "t;n" adds the key "n;t".
     */
    protected void initializeSyncableAccounts() {
        this.m_hashSyncableAccounts = new Hashtable<>();
        String sContent = App.DB.getPrefStr("accountContactDefault", null);
        if (sContent == null || sContent.length() == 0) {
            sContent = this.m_sAccountType + ";" + this.m_sAccountName;
        }
        if (sContent != null && sContent.length() > 0) {
            String[] sData = sContent.split(";");
            String sDefaultAccountType = null;
            String sDefaultAccountName = null;
            if (sData != null && sData.length >= 2) {
                sDefaultAccountType = sData[0];
                sDefaultAccountName = sData[1];
            }
            String sKey = (sDefaultAccountName + ";" + sDefaultAccountType).toLowerCase();
            this.m_hashSyncableAccounts.put(sKey, "-");
        }
        Cursor cC = App.DB.getCategoryCursor("length(accountType)>0", null);
        if (cC != null) {
            boolean bNext = cC.moveToFirst();
            while (bNext) {
                String sAccountName = cC.getString(3);
                String sAccountType = cC.getString(4);
                String sCategory = cC.getString(1);
                int nCollapsed = cC.getInt(5);
                if (!sAccountType.equalsIgnoreCase("-")) {
                    String sKey2 = (sAccountName + ";" + sAccountType).toLowerCase();
                    if (!this.m_hashSyncableAccounts.containsKey(sKey2)) {
                        this.m_hashSyncableAccounts.put(sKey2, sCategory);
                    }
                }
                bNext = cC.moveToNext();
            }
            cC.close();
        }
    }

    /**
     * Accounts with an empty or null name or type are never syncable.
     */
    protected boolean isAccountSyncable(String sAccountName, String sAccountType) {
        if (sAccountName == null || sAccountType == null || sAccountName.length() <= 0 || sAccountType.length() <= 0) {
            return false;
        }
        if (this.m_hashSyncableAccounts == null) {
            initializeSyncableAccounts();
        }
        String sKey = (sAccountName + ";" + sAccountType).toLowerCase();
        return this.m_hashSyncableAccounts.containsKey(sKey);
    }

    /**
     * Turns each syncable key back into a [type, name] row. Because the keys are lower case, names
     * and types are then replaced with the exact case from the device account list where they
     * match. Row order follows the Hashtable's iteration order.
     */
    protected void initializeAccountsArray() {
        if (this.m_hashSyncableAccounts == null) {
            initializeSyncableAccounts();
        }
        if (this.m_hashSyncableAccounts != null) {
            this.m_sAccountEntries = new String[this.m_hashSyncableAccounts.size()][];
            int nIndex = 0;
            for (Map.Entry<String, String> pairs : this.m_hashSyncableAccounts.entrySet()) {
                String[] sData = pairs.getKey().split(";");
                String sAccountName = sData[0];
                String sAccountType = sData[1];
                this.m_sAccountEntries[nIndex] = new String[2];
                this.m_sAccountEntries[nIndex][ACCOUNTENTRY_TYPE] = sAccountType;
                this.m_sAccountEntries[nIndex][ACCOUNTENTRY_NAME] = sAccountName;
                nIndex++;
            }
        }
        ArrayList<AndroidAccount> contactAccounts = getContactAccounts(this.mContext);
        int nSize = this.m_sAccountEntries.length;
        for (int i = 0; i < nSize; i++) {
            for (AndroidAccount account : contactAccounts) {
                if (account.m_sAccountName != null && account.m_sAccountType != null && account.m_sAccountName.equalsIgnoreCase(this.m_sAccountEntries[i][ACCOUNTENTRY_NAME]) && account.m_sAccountType.equalsIgnoreCase(this.m_sAccountEntries[i][ACCOUNTENTRY_TYPE])) {
                    this.m_sAccountEntries[i][ACCOUNTENTRY_NAME] = account.m_sAccountName;
                    this.m_sAccountEntries[i][ACCOUNTENTRY_TYPE] = account.m_sAccountType;
                }
            }
        }
    }

    /**
     * "-" marks the default account and is returned as null, so the default category applies.
     */
    protected String getCategoryForAccount(String sAccountName, String sAccountType) {
        String sCategory;
        if (sAccountName == null || sAccountType == null || sAccountName.length() <= 0 || sAccountType.length() <= 0) {
            return null;
        }
        if (this.m_hashSyncableAccounts == null) {
            initializeSyncableAccounts();
        }
        String sKey = (sAccountName + ";" + sAccountType).toLowerCase();
        String sCategory2 = this.m_hashSyncableAccounts.get(sKey);
        if (sCategory2 == null || !sCategory2.equalsIgnoreCase("-")) {
            sCategory = sCategory2;
        } else {
            sCategory = null;
        }
        return sCategory;
    }

    /**
     * Each entry is a name, a type and a preference joined by tabs. String.split keeps leading
     * empty strings, so the "\t\t..." entries query an empty name and type. A preference becomes 1
     * when its account holds raw contacts and 0 otherwise; when none held any, device model checks
     * may enable one instead.
     */
    public static void checkForPhoneAccount(Context c) {
        ArrayList<String> arrAccounts = new ArrayList<>();
        Log.d("ContactsSync20", "checkForPhoneAccount() START");
        if (App.DB != null) {
            Uri URI = ContactsContract.RawContacts.CONTENT_URI;
            String[] projectionId = {"_id"};
            arrAccounts.add("vnd.sec.contact.phone\tvnd.sec.contact.phone\tphoneAccountSamsung");
            arrAccounts.add("pcsc\tcom.htc.android.pcsc\tphoneAccountHTC");
            arrAccounts.add("\t\tphoneAccountESI");
            arrAccounts.add("\t\tphoneBlackPhone");
            arrAccounts.add("Phone\tcom.lge.sync\tphoneAccountLGE");
            int nSize = arrAccounts.size();
            boolean bFound = false;
            for (int i = 0; i < nSize; i++) {
                String[] sData = new String[2];
                String[] sData2 = arrAccounts.get(i).split("\t");
                sData[0] = sData2[0];
                sData[1] = sData2[1];
                String sSetting = sData2[2];
                Cursor cR = c.getContentResolver().query(URI, projectionId, "account_name=? AND account_type=?", sData, null);
                if (cR != null) {
                    Log.d("ContactsSync20", "Records in account: " + sData[0] + "(" + sData[1] + ") = " + cR.getCount());
                    if (cR.getCount() > 0) {
                        App.DB.setPrefLong(sSetting, 1L);
                        Log.d("ContactsSync20", "Phone Account Exists: " + sSetting);
                        bFound = true;
                    } else {
                        App.DB.setPrefLong(sSetting, 0L);
                    }
                    cR.close();
                }
            }
            if (!bFound) {
                String sModel = Build.MODEL.toUpperCase();
                if (sModel.equalsIgnoreCase("GT-I9000T") || sModel.equalsIgnoreCase("SAMSUNG-SGH-I897") || sModel.contains("T959") || sModel.contains("D700") || sModel.contains("I500") || sModel.contains("I400") || sModel.equalsIgnoreCase("GT-I9000M")) {
                    App.setPrefLong("phoneAccountSamsung", 1L);
                    Log.d("ContactsSync20", "Using old logic for Samsung phone account");
                } else if (sModel.equalsIgnoreCase("ADR6300") || sModel.equalsIgnoreCase("PC36100") || sModel.contains("A8181") || sModel.contains("A8182") || sModel.contains("A8183") || sModel.contains("A9191") || sModel.contains("A9192") || sModel.contains("A9193") || sModel.equalsIgnoreCase("HTC Wildfire") || sModel.equalsIgnoreCase("Desire HD") || sModel.contains("PG06100")) {
                    App.setPrefLong("phoneAccountHTC", 1L);
                    Log.d("ContactsSync20", "Using old logic for HTC phone account");
                } else if (App.isESI()) {
                    App.setPrefLong("phoneAccountESI", 1L);
                    Log.d("ContactsSync20", "Using old logic for ESI phone account");
                } else if (App.isBlackPhone()) {
                    App.setPrefLong("phoneBlackPhone", 1L);
                    Log.d("ContactsSync20", "Using old logic for Blackphone phone account");
                }
            }
            Log.d("ContactsSync20", "checkForPhoneAccount() END");
        }
    }

    /**
     * Returns null when the special "all categories" entry is bound to an account. Otherwise it
     * returns the first category whose account matches the default account or is blank, skipping
     * rows with code 100, and null when there is none.
     */
    public static String getDefaultCategory() {
        String sDefaultCategory = null;
        boolean bSpecialAccount = false;
        String sAccountName = null;
        String sAccountType = null;
        String sContent = App.DB.getPrefStr("accountContactDefault", null);
        if (sContent != null && sContent.length() > 0) {
            String[] sData = sContent.split(";");
            if (sData != null && sData.length >= 2) {
                sAccountType = sData[0];
                sAccountName = sData[1];
            }
        }
        Cursor cSpecial = App.DB.getCategoryBySpecialCode(100);
        if (cSpecial != null) {
            boolean bSpecial = cSpecial.moveToFirst();
            if (bSpecial) {
                String sSyncAccountType = cSpecial.getString(4);
                String sSyncAccountName = cSpecial.getString(3);
                if (sSyncAccountType == null || !sSyncAccountType.equals("-") || sSyncAccountName == null || !sSyncAccountName.equals("-")) {
                    bSpecialAccount = true;
                }
            }
            cSpecial.close();
            // A special category bound to an account leaves no default category
            if (bSpecialAccount) {
                Log.d("ContactsSync20", "getDefaultCategory() returning " + sDefaultCategory);
                return sDefaultCategory;
            }
        }
        if (sAccountType != null && sAccountName != null) {
            Cursor cC = App.DB.getCategoryCursor(0, null, true);
            if (cC != null) {
                boolean bNext = cC.moveToFirst();
                while (true) {
                    if (!bNext) {
                        break;
                    }
                    String sCat = cC.getString(1);
                    String sAccType = cC.getString(4);
                    String sAccName = cC.getString(3);
                    int nCollapsed = cC.getInt(5);
                    if (sAccType != null && (sAccountType.equals(sAccType) || sAccType.length() == 0) && sAccName != null && (sAccountName.equals(sAccName) || sAccType.length() == 0) && nCollapsed != 100) {
                        sDefaultCategory = sCat;
                        break;
                    }
                    bNext = cC.moveToNext();
                }
                cC.close();
            }
        }
        Log.d("ContactsSync20", "getDefaultCategory() returning " + sDefaultCategory);
        return sDefaultCategory;
    }

    /**
     * Reads "type;name", and parts left empty fall back to the current account. Switching to the
     * account from findMotorolaAccount needs an API level below 9, the literal default type and an
     * m_lSystemGroupContactsID of 0. initializeSync runs this before buildGroupMap, so that value
     * comes from the previous build, or is 0 on the first.
     */
    protected void loadDefaultAccount() {
        String sDefaultAccount = App.DB.getPrefStr("accountContactDefault", null);
        boolean bDefaultAccountType = App.GetSdkVersion() < 9;
        if (sDefaultAccount != null) {
            this.m_sDefaultAccount = sDefaultAccount.split(";");
        }
        if (this.m_sDefaultAccount != null && this.m_sDefaultAccount.length == 2) {
            this.m_sDefaultAccountType = this.m_sDefaultAccount[0];
            this.m_sDefaultAccountName = this.m_sDefaultAccount[1];
        }
        if (this.m_sDefaultAccountType == null || this.m_sDefaultAccountType.length() == 0) {
            this.m_sDefaultAccountType = this.m_sAccountType;
        }
        if (this.m_sDefaultAccountName == null || this.m_sDefaultAccountName.length() == 0) {
            this.m_sDefaultAccountName = this.m_sAccountName;
        }
        findMotorolaAccount();
        if (isMotorolaAccount()) {
            Log.d("ContactsSync20", "Found motorola account " + this.m_sMotorolaAccountName + " [" + this.m_sMotorolaAccountType + "]");
        }
        if (this.m_sDefaultAccountType != null && this.m_sDefaultAccountType.equalsIgnoreCase("com.google") && this.m_lSystemGroupContactsID == 0 && isMotorolaAccount() && bDefaultAccountType) {
            this.m_sDefaultAccountType = this.m_sMotorolaAccountType;
            this.m_sDefaultAccountName = this.m_sMotorolaAccountName;
            Log.d("ContactsSync20", "Using motorola account instead of one user specified, since google account and no system contact group");
        }
    }

    /**
     * Pairs a record id with a match count.
     */
    protected class DuplicateMatch implements Comparable<DuplicateMatch>
    {
        public long ID = 0;
        public int Count = 0;
                
        @Override
        public int compareTo(DuplicateMatch other)
        {
            if(Count > other.Count)
                return 1;

            return 0;
        }
    }

    /**
     * Removes entries holding null or "". Keys are collected first and removed after the walk, so
     * the value set is not changed while it is being iterated.
     */
    protected void removeBlankValues(ContentValues cv)
    {
        ArrayList<String> arrayRemove = new ArrayList<String>();

        Set<Map.Entry<String, Object>> set = cv.valueSet();
        Iterator<Map.Entry<String, Object>> iter = null;
        
        if(set != null) 
            iter = set.iterator();
        
        if(iter != null)
        {
            while(iter.hasNext())
            {
                Map.Entry<String, Object> me = iter.next();
                
                if(me != null)
                {
                    Object obj = me.getValue();
                    
                    if(obj == null)
                        arrayRemove.add(me.getKey());
                    else if(obj instanceof String)
                    {
                        String sValue = (String)obj;
                        
                        if(sValue.length() == 0)
                            arrayRemove.add(me.getKey());
                    }
                }
            }
        }

        for(String sKey : arrayRemove)
            cv.remove(sKey);               
    }    

    /**
     * Reads positions 13, 15, 77 and 40 as the main name, first name, last name and company.
     */
    protected long[] findDuplicatesInAndroid(Cursor cursorContact)
    {
        String sFirstName = null;
        String sLastName = null;
        String sCompanyName = null;
        String sNameMain = null;
        
        if(cursorContact != null)
        {
            sNameMain = cursorContact.getString(13);
            sFirstName = cursorContact.getString(15);
            sLastName = cursorContact.getString(77);
            sCompanyName = cursorContact.getString(40);
        }
        
        return(findDuplicatesInAndroid(sNameMain, sFirstName, sLastName, sCompanyName));
    }

    // no duplicate search is performed, so no match is ever returned
    protected long[] findDuplicatesInAndroid(String sNameMain, String sFirstName, String sLastName, String sCompanyName)
    {
        ArrayList<DuplicateMatch> arrayDuplicates = new ArrayList<DuplicateMatch>();
        ArrayList<Long> arrayIdsToSearch = new ArrayList<Long>();

        return(null);
    }

    // check to see if we are now paused
    protected void checkPause()
    {
        try
        {
            // A pause ends every open app transaction, sleeps, then opens the same number again,
            // so the callers' begin and end calls stay paired. pauseSync sets the time, and it is
            // reset to 0 here so each request pauses once.
            if(m_lPauseTime > 0)
            {
                Log.d("ContactsSync20", "Pausing");
                int iTransactionsEnded = 0;
                
                while(App.DB.inTransaction())
                {
                    iTransactionsEnded++;
                    App.DB.endTransaction();
                    
                    Log.d("ContactsSync20", "Ending transaction");
                }
                
                Thread.sleep(m_lPauseTime);
                m_lPauseTime = 0;
                
                while(iTransactionsEnded > 0)
                {
                    App.DB.beginTransaction();
                    iTransactionsEnded--;
                }
                
                Log.d("ContactsSync20", "Unpausing");
            }
        }
        catch(InterruptedException err)
        {
            Log.e("ContactsSync20", "checkPause()", err);
        }
    }

    /**
     * Applies the queued batch in one applyBatch call. On success, each OperationInfo's result
     * gives the new raw id of an added contact, the version is read back, and updateContactId
     * stores the id, version and account on the app record; the queued photos are written after
     * that. On failure, the batch size is halved and saved, and every record of the failed batch
     * is queued again and committed at the smaller size. Returns false when nothing was queued or
     * the batch failed.
     */
    @Override
    public boolean commitAndroidChanges()
    {
        final ContentResolver content = mContent;
        
        long lID;
        HashMap<Long, Object> hashAutoToAndroidID = new HashMap<Long, Object>();
        ArrayList<ContentValues> arrayInsertsPictures = new ArrayList<ContentValues>();
        ArrayList<Long> arrayInsertsPicturesID = new ArrayList<Long>();
        
        // A missing or empty list means there is nothing to commit.
        if(m_arrayOps == null || m_arrayOps.size() == 0)
            return(false);
        
        if(m_arrayOperationInfo == null || m_arrayOperationInfo.size() == 0)
            return(false);
        
        if(m_arrayPictureFiles == null)
            return(false);
        
        if(mContent == null)
            return(false);
        
        boolean bSuccess = false;
        
        try
        {
            Log.d("ContactsSync20", "commitAndroidChanges() START");
            Log.d("ContactsSync20", "Record count: " + m_arrayOperationInfo.size() + ", Array size: " + m_arrayOps.size() + ", Picture count: " + m_arrayPictureFiles.size());
            
            ContentProviderResult[] results = null;
            
            try
            {
                results = content.applyBatch(ContactsContract.AUTHORITY, m_arrayOps);
            }
            catch(Exception err)
            {
                Log.e("ContactsSync20", "commitAndroidChanges() applyBatch()", err);
                String sError = err.toString();
                
                // A failure that mentions a groups join turns off the app and system group
                // memberships for later passes.
                if(sError.indexOf("FROM groups JOIN") >= 0)
                {
                    Log.d("ContactsSync20", "Removing DJO group from sync for next pass");
                    m_bAddDJOGroup = false;
                    App.setPrefBool(mContext, "addContactsToDJOGroup", false);
                    m_bAddSystemGroup = false;
                    App.setPrefBool(mContext, "addContactsToSystemGroup", false);
                }
            }
            
            boolean bFailedBatch = false;
            
            if(results != null && results.length > 0)
            {
                Log.d("ContactsSync20", "Result length: " + results.length + ", Pictures: " + m_arrayPictureFiles.size());
                App.DB.beginTransaction();

                // keeps the last version found when a record's version can't be read
                int iVersion = 0;

                for(OperationInfo op : m_arrayOperationInfo)
                {
                    Uri uri = null;
                    
                    // For a new contact, results[op.Index] is the raw contact insert, and its
                    // uri's last segment is the new raw id; existing contacts keep their id.
                    if(results[op.Index] != null)
                        uri = results[op.Index].uri;
                    
                    if(uri != null && op.ID_Android == 0) 
                        lID = Long.parseLong(uri.getLastPathSegment());
                    else 
                        lID = 0;

                    if(lID == 0) 
                        lID = op.ID_Android;
                    
                    if(lID == 0) 
                        Log.d("ContactsSync20", "WARNING!! Record failed to update: " + op.ID_CL);
                    
                    // get the android id and version of the added record
                    String[] sArgs = { Long.toString(lID) };
                    Cursor cursor = mContent.query(CONTACT_URI, CONTACT_URI_VERSION_PROJECT, CONTACT_URI_SELECTION, sArgs, null);
                    
                    if(cursor != null)
                    {
                        if(cursor.moveToFirst())
                            iVersion = cursor.getInt(1);
                        cursor.close();   
                        cursor = null;
                    }                                    

                    hashAutoToAndroidID.put(op.ID_CL, lID);
                    Log.d("ContactsSync20", "Updating cl id " + op.ID_CL + " android id to " + lID);
                    // Records the device id, the version and the current account on the app
                    // record.
                    App.DB.updateContactId(op.ID_CL, lID, iVersion, m_sAccountName, m_sAccountType);
                    
                    // keep track of the highest android id seen so far
                    m_hashSyncedRecords.put(lID, true);
                    if(lID > m_lHighestContactID)
                        m_lHighestContactID = lID;
                }
                
                App.DB.endTransaction();
                
                for(PictureFile pic : m_arrayPictureFiles)
                {
                    // Photos of new contacts get their raw id from the map filled above.
                    if(pic.ID_Android == 0 && hashAutoToAndroidID.containsKey(pic.ID_CL))
                        pic.ID_Android = (Long)hashAutoToAndroidID.get(pic.ID_CL);
                    
                    if(pic.ID_Android != 0)
                        putContactPhoto(pic.ID_Android, pic.File);
                    else
                        Log.d("ContactsSync20", "WARNING!! Picture failed to find record to save: " + pic.ID_CL);
                }
                
                bSuccess = true;
            }
            else
            {
                bFailedBatch = true;
                
                // At a batch size of 1, the group memberships are also turned off.
                if(m_iMaxBatchSize <= 1)
                {
                    Log.d("ContactsSync20", "Removing DJO group from sync for next pass (due to 1 record batch size)");
                    m_bAddDJOGroup = false;
                    App.setPrefBool(mContext, "addContactsToDJOGroup", false);
                    m_bAddSystemGroup = false;
                    App.setPrefBool(mContext, "addContactsToSystemGroup", false);                    
                }
                
                // cut our maximum batch size in half to decrease the chance of failures
                m_iMaxBatchSize /= 2;

                // Example: 50 halves to 25, then 12, 6, 3 and 1, and stays at 1.
                if(m_iMaxBatchSize <= 0)
                    m_iMaxBatchSize = 1;
                
                Log.d("ContactsSync20", "Batch failed, setting for smaller batch size (" + m_iMaxBatchSize + ")");
                App.DB.setPrefLong("contactBatchSize", m_iMaxBatchSize);
            }
            
            // The three lists are cleared in both outcomes, so a failed batch survives only
            // through m_arrayRecordsInBatch.
            m_arrayOps.clear();
            m_arrayOperationInfo.clear();
            m_arrayPictureFiles.clear();
            
            // if the batch failed, resend its records right away using the smaller batch size
            if(bFailedBatch)
            {
                if(m_iMaxBatchSize > 1)
                {
                    Log.d("ContactsSync20", "Resending smaller batches immediately");
                    
                    // The list is swapped out first because syncRecordToAndroidDB appends each
                    // record again to the fresh list, which may trigger nested commits.
                    ArrayList<HashMap<String, Object>> arrayTemp = m_arrayRecordsInBatch;
                    
                    m_arrayRecordsInBatch = new ArrayList<HashMap<String, Object>>();
                    
                    for(HashMap<String, Object> hashMap : arrayTemp)
                        syncRecordToAndroidDB((Long)hashMap.get("lAutoid"), (Long)hashMap.get("lRawContactID"));
                    
                    commitAndroidChanges();
                }
                else
                    Log.d("ContactsSync20", "Batch size is already at minimum, ignoring failed batch");
            }
            
            // Cleared once the commit is done.
            m_arrayRecordsInBatch.clear();

            Log.d("ContactsSync20", "commitAndroidChanges() END (" + bSuccess + ")");
        }
        catch(Exception err)
        {
            Log.e("ContactsSync20", "commitAndroidChanges()", err);
        }
        
        return(bSuccess);
    }  

    /**
     * Reads data1 of the data row with that _id and parses it as the app record id, since the link
     * rows added by syncRecordToAndroidDB store the app id there. Returns 0 when the row is not
     * found or on failure.
     */
    public static long getDJOIdFromDataID(Context context, long lData1)
    {
        String[] sProject1 = { ContactsContract.Data.DATA1 };
        String[] sArgs = { Long.toString(lData1) };
        long lDJORecordID = 0;
        
        try
        {
            Cursor cursorDataAll = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, sProject1, "_id=?", sArgs, null);        
            
            if(cursorDataAll != null) 
            {
                if(cursorDataAll.moveToFirst()) 
                    lDJORecordID = Long.parseLong(cursorDataAll.getString(0)); // this is the DJO ID of the primary record
                
                cursorDataAll.close();
            }
            
            Log.d("ContactsSync20", "getDJOIdFromDataID(" + lData1 + ") returning " + lDJORecordID);
        }
        catch(Exception err)
        {            
            Log.e("ContactsSync20", "getDJOIdFromDataID()", err);
        }
        
        return(lDJORecordID);        
    }

    // return all autocomplete info from the phone based on the passed parameter
    @Override
    public ArrayList<ContentValues> getAutocompleteInfo(String sOrigName)
    {
        // Finds raw contacts whose organization name contains the text anywhere, then gathers
        // company and postal fields for each. Returns null for empty input and an empty list when
        // nothing matched.
        ArrayList<ContentValues> arrayAutocompleteResults = new ArrayList<ContentValues>();
        
        if(sOrigName == null || sOrigName.length() == 0)
            return(null);
        
        final Uri CONTACT_URI = ContactsContract.Data.CONTENT_URI;
        
        ArrayList<Long> arrayIDs = new ArrayList<Long>();
        
        try
        {
            // get an array of every contact ID whose company name matched
            {
                final String SELECTION = "mimetype=? AND data1 LIKE ?";
                final String[] MAIN_SUPPORT = { "raw_contact_id" };
                final String[] SEARCH_PARAMS = { MIMETYPE_ORGANIZATION2, "%" + sOrigName + "%" };
                
                Cursor cursor = mContent.query(CONTACT_URI, MAIN_SUPPORT, SELECTION, SEARCH_PARAMS, null);
                 
                if(cursor != null) 
                {
                    boolean bFound = cursor.moveToFirst();
                    
                    while(bFound)
                    {
                        arrayIDs.add(cursor.getLong(0));
                         
                        bFound = cursor.moveToNext();
                    }
                    
                    cursor.close();
                    cursor = null;                    
                }
            }
                
            // now search for specifics in each matching ID
            int iCount = arrayIDs.size();
            for(int i=0; i<iCount; i++)
            {
                long lRawContactID = arrayIDs.get(i).longValue();
                // Position 0 is the mimetype and 1 to 10 are data1 to data10, so street is 4, city
                // 7, region 8, postcode 9 and country 10; a later postal row overwrites an earlier
                // one.
                final String[] DATA_PROJECT = { ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3, ContactsContract.Data.DATA4, ContactsContract.Data.DATA5, ContactsContract.Data.DATA6, ContactsContract.Data.DATA7, ContactsContract.Data.DATA8, ContactsContract.Data.DATA9, ContactsContract.Data.DATA10 };
                final String[] sArgs = { Long.toString(lRawContactID) };
                
                Cursor cursor = mContent.query(CONTACT_URI, DATA_PROJECT, "raw_contact_id=?", sArgs, null);
                 
                if(cursor != null) 
                {
                    ContentValues cvResults = new ContentValues();
                    
                    boolean bFound = cursor.moveToFirst();                    
                    
                    while(bFound)
                    {
                        final String sMimeType = cursor.getString(0);
                        
                        if(sMimeType.equalsIgnoreCase(MIMETYPE_ORGANIZATION2))
                            cvResults.put("companyName", cursor.getString(1));
                        else if(sMimeType.equalsIgnoreCase(MIMETYPE_POSTALADDRESS2))
                        {
                            cvResults.put("addrFreeformAddress1", cursor.getString(1)); // FORMATTED
                            cvResults.put("addrStreetAddress1", cursor.getString(4)); // STREET
                            cvResults.put("addrCity1", cursor.getString(7)); // CITY
                            cvResults.put("addrState1", cursor.getString(8)); // REGION
                            cvResults.put("addrZipCode1", cursor.getString(9)); // POSTCODE
                            cvResults.put("addrCountry1", cursor.getString(10)); // COUNTRY
                        }
                        bFound = cursor.moveToNext();
                    }
                    
                    cursor.close();
                    cursor = null;
                    
                    if(cvResults.size() > 0)
                        arrayAutocompleteResults.add(cvResults);
                }                
            }            
        }
        catch(Exception err)
        {
            Log.e("ContactsSync20", "getAutocompleteInfo()", err);
        }
        
        return(arrayAutocompleteResults);
    }

    /**
     * True when at least one contact category has no account or an account other than "-".
     */
    public static boolean IsAnyCategorySyncable()
    {
        // find out if the user has at least one category to sync 
        String sFilter = "(accountType IS NULL OR accountType!=?) AND isContact=?";
        
        String[] sFilterArgs = { "-", "1" };
        
        Cursor cursorContacts = App.DB.getCategoryCursor(1, sFilter, sFilterArgs, "specialCode DESC, clxcategory COLLATE NOCASE", false, true);

        boolean bFound = false;
        
        if(cursorContacts != null)
        {
            bFound = cursorContacts.getCount() > 0;
            cursorContacts.close();
        }
        
        return(bFound);
    }

    /**
     * Keeps only digits, so "(555) 010-0199" becomes "5550100199", then matches the call log
     * number exactly, newest first. With no match, the duration stays -1 and the time 0.
     */
    public static ContactsSync.CallInfo getLastCallInfo(Context context, String sPhoneNumber)
    {
        ContactsSync.CallInfo ci = new ContactsSync.CallInfo();
        int iDuration = -1;
        long lTime = 0;
        
        try
        {
            String[] sProjection = { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION };
            String sNumberClean = "";
            
            // strip the string down to just the numbers
            int iLen = sPhoneNumber.length();
            for(int i=0; i<iLen; i++)
            {
                if(sPhoneNumber.charAt(i) >= '0' && sPhoneNumber.charAt(i) <= '9')
                    sNumberClean += sPhoneNumber.charAt(i); // todo: this doesn't support a leading '+' (which can be "00" instead)
            }

            String[] sArgs = { sNumberClean };
        
            Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, sProjection, CallLog.Calls.NUMBER + "=?", sArgs, CallLog.Calls.DATE + " DESC");
            
            if(cursor != null)
            {
                if(cursor.moveToFirst())
                {
                    iDuration = cursor.getInt(2);
                    lTime = cursor.getLong(1);
                }
                cursor.close();
                cursor = null;
            }
            
            Log.d("ContactsSync20", "getLastCallInfo(" + sPhoneNumber + ") " + iDuration + " seconds (Date=" + ClxSimpleDateFormat.formatCL(context, lTime) + ")");
        }
        catch(Exception err)
        {
            Log.e("ContactsSync20", "getLastCallInfo(" + sPhoneNumber + ")", err);
        }
        
        ci.Number = sPhoneNumber;
        ci.DurationSeconds = iDuration;
        ci.Time = lTime;
        
        return(ci);
    }

    // get all the accounts registered on this system
    public static ContactsSync.ClxAccount[] getAccounts(Context context)
    {
        ContactsSync.ClxAccount[] aryAccounts = null;
        
        try
        {
            ArrayList<ContactsSync.ClxAccount> arrayAccounts = new ArrayList<ContactsSync.ClxAccount>();
            AccountManager manager = AccountManager.get(context);
            // A null type asks for accounts of every type visible to this package. Returns null
            // when none exist or the call fails.
            Account[] accounts = manager.getAccountsByTypeForPackage(null, context.getPackageName());
            
            int iCount = accounts.length;
            if(iCount > 0)
            {
                for(int i=0; i<iCount; i++)
                {
                    ContactsSync.ClxAccount account = new ContactsSync.ClxAccount();
                    account.sAccountName = accounts[i].name;
                    account.sAccountType = accounts[i].type;

                    arrayAccounts.add(account);
                }
            
                aryAccounts = arrayAccounts.toArray(new ContactsSync.ClxAccount[arrayAccounts.size()]);
            }
        }
        catch(Exception err)
        {
            Log.e("ContactsSync20", "getAccounts()", err);
        }
        
        return(aryAccounts);
    }

    // get the android data content URI
    public static Uri getData_CONTENT_URI()
    {
        return(ContactsContract.Data.CONTENT_URI);
    }

    // get the android rawcontact content URI
    public static Uri getRawContacts_CONTENT_URI()
    {
        return(ContactsContract.RawContacts.CONTENT_URI);
    }

    // get the android contacts content URI
    public static Uri getContacts_CONTENT_URI()
    {
        return(ContactsContract.Contacts.CONTENT_URI);
    }

    // get the android group content URI
    public static Uri getGroup_CONTENT_URI()
    {
        return(ContactsContract.Groups.CONTENT_URI);
    }

    private Context getContext()
    {
        return(mContext);
    }

    // return whether or not the last sync was successful
    @Override
    public boolean getSyncResult()
    {
        return(SYNCRESULT_RESULT);
    }

    // return whether or not the last sync was unable to sync because all the categories are set to not sync
    @Override
    public boolean getSyncResultNoCategoriesSyncable()
    {
        return(SYNCRESULT_NO_CATEGORIES_SYNCABLE);
    }

    // return whether or not the last sync purged records
    @Override
    public boolean getSyncResultPurged()
    {
        return(SYNCRESULT_PURGED);
    }

    // public function allows a pause to be initiated
    @Override
    public void pauseSync(long lMilliseconds)
    {
        // Ignored unless a sync is running; checkPause consumes the value.
        if(m_bSyncing)
            m_lPauseTime = lMilliseconds;
    }

    @Override
    public void setSyncCallback(ContactsSync.SyncCallback callback)
    {
        // Receives the conduit and progress updates sent through updateSyncCallback.
        mSyncCallback = callback;
    }

    // set success of last sync. you should probably leave this alone
    @Override
    public void setSyncResult(boolean bResult)
    {
        SYNCRESULT_RESULT = bResult;
    }

    // set whether the last sync found no syncable categories. you should probably leave this alone
    @Override
    public void setSyncResultNoCategoriesSyncable(boolean bResult)
    {
        SYNCRESULT_NO_CATEGORIES_SYNCABLE = bResult;
    }    

    // set whether the last sync purged records. you should probably leave this alone
    @Override
    public void setSyncResultPurged(boolean bResult)
    {
        SYNCRESULT_PURGED = bResult;
    }    
}
