package com.zaldanix.clusbsync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

// Syncs contacts with the Android contacts provider. Holds the operation and picture
// helper types, the constants that name data columns, MIME types and sync modes, and
// the fields that keep URIs, column lists and sync flags.
@SuppressWarnings("deprecation")
public class ContactsSync20 implements ContactsSyncInterface 
{
	private static final String TAG = "ContactsSync20";

	/**
	 * A static final boolean is a compile-time constant and is copied into every class that reads
	 * it, so changing it only takes effect where those classes are recompiled too.
	 */
	public static final boolean sAPI5 = true;
	/**
	 * Static and not final, so one value is shared by every instance. It stays false until
	 * something assigns it.
	 */
	private static boolean USE_MERGED_RECORDS;
	
	/**
	 * 1 is the provider's default nickname type.
	 */
	private static final int TYPE_DEFAULT_NICKNAME = 1;

	// Generic data column names of the contacts provider
	private static final String DATA = "data1";
	/**
	 * Typed rows keep their type number in data2 and a free-text label in data3. The label only
	 * carries meaning when the type is TYPE_CUSTOM.
	 */
	private static final String TYPE = "data2";
	private static final String LABEL = "data3";
	
	protected class OperationInfo
	{
		public long ID_CL;
		public long ID_Android;
		/**
		 * Index starts at -1 so an entry that has not been given a position yet can be told apart
		 * from the first real position, 0. Both ids start at 0.
		 */
		public int Index;
		
		protected OperationInfo()
		{
			ID_CL = 0;
			ID_Android = 0;
			Index = -1;
		}
	}
	
	protected class PictureFile
	{
		public long ID_CL;
		public long ID_Android;
		public String File;
		
		protected PictureFile()
		{
			ID_CL = 0;
			ID_Android = 0;
			// File stays null until a path is set.
			File = null;
		}
	}
	
	private Context mContext = null;
	private ContentResolver mContent = null;
	private Handler mHandler = null;
	private ContactsSync.SyncCallback mSyncCallback = null;
	private long m_lSyncMode = 0;
	/**
	 * Hashtable throws a NullPointerException on a null key or value, so none of the Hashtable
	 * maps in this class can hold a null id or name. The HashMap fields accept null.
	 */
	private Hashtable<Long, Boolean> m_hashSyncedRecords = null;
	private long m_lHighestContactID = 0;
	private Hashtable<Long, String> m_hashGroupIdToName = null;
	private Hashtable<Long, String> m_hashGroupIdToType = null;
	private Hashtable<String, Long> m_hashGroupNameToId = null;
	private boolean m_bCancel = false;
	
	private long m_lSystemGroupContactsID = 0;

	private String m_sDataFolder = null;
	private String m_sPictureFolder = null;
	
	private Hashtable<String, ContactsSync.ClxAccount> m_hashCategoryToAccount = null;

	private Hashtable<Long, Long> m_hashAndroidIdToCLId = null;
	private Hashtable<String, String> m_hashSyncableAccounts = null;
	private boolean m_bAddDJOGroup = true;
	private boolean m_bAddSystemGroup = true;
	private String m_sAccountName = null;
	private String m_sAccountType = null;
	private String m_sDefaultAccountName = null;
	private String m_sDefaultAccountType = null;
	private boolean m_bRereadDevice = false;
	private boolean m_bSkipMyContacts = false;
	private boolean m_bSyncUsingCategories = false;
	private boolean m_bSyncAllAndroidToPC = false;
	private boolean m_bSyncAllPCToAndroid = false;
	private ArrayList<Long> m_arraySyncAutoIds = null;
	private Hashtable<String, Boolean> m_hashAndroidFields = null;

	protected boolean m_bSyncing = false;
	private long m_lPauseTime = 0;
	
	/**
	 * Starts null, unlike the lists below, which exist from construction. It has to be created
	 * before any operation is added to it.
	 */
	private ArrayList<ContentProviderOperation> m_arrayOps = null;
	private ArrayList<OperationInfo> m_arrayOperationInfo = new ArrayList<OperationInfo>();
	/**
	 * Default limit of 50. It is protected so a subclass can use another limit.
	 */
	protected int m_iMaxBatchSize = 50;
	private ArrayList<PictureFile> m_arrayPictureFiles = new ArrayList<PictureFile>();
	private ArrayList<HashMap<String, Object>> m_arrayRecordsInBatch = new ArrayList<HashMap<String, Object>>();
	private boolean m_bIsReadAndroidData = false;
	private boolean m_bSyncNotes = true;
	private boolean m_bSyncBirthdayAnniversary = false;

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
	 * Blank finals: each one must be assigned exactly once in every constructor, or the class does
	 * not compile. When a name or column index is added here, every constructor has to set it.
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

	/**
	 * When used as a query projection, a cursor returns these columns in this order: data1 to
	 * data10 at positions 0 to 9, then data15 at 10, mimetype at 11, _id at 12, raw_contact_id at
	 * 13 and contact_id at 14. Inserting or moving a name here shifts every later position, so any
	 * column position that relies on this order has to move with it.
	 */
	private final String FIELDS2_DATA_ALL[] = { "data1",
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
												"mimetype",
												"_id",
												"raw_contact_id",
												"contact_id"};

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

	/**
	 * Numbered 0 to 3 in the same way as the contacts provider's raw contact aggregation modes, so
	 * the numbers must not be changed on their own.
	 */
	private static final int AGGREGATION_MODE_DEFAULT = 0;
	private static final int AGGREGATION_MODE_IMMEDIATE = 1;
	private static final int AGGREGATION_MODE_SUSPENDED = 2;
	private static final int AGGREGATION_MODE_DISABLED = 3;

	/**
	 * Numbered 0 to 2 in the same way as the provider's aggregation exception types. 0 leaves the
	 * decision to the provider, 1 forces a merge and 2 forces a split.
	 */
	private static final int TYPE_KEEP_AUTOMATIC = 0;
	private static final int TYPE_KEEP_TOGETHER = 1;
	private static final int TYPE_KEEP_SEPARATE = 2;
	
	/**
	 * 1 is the provider's work type for organization rows.
	 */
	private static final int TYPE_WORK_ORGANIZATION = 1;

	/**
	 * 0 is the provider's custom type, which pairs with the text in the LABEL column instead of a
	 * fixed type.
	 */
	private static final int TYPE_CUSTOM = 0;

	/**
	 * These are the provider's event type numbers: 1 is an anniversary, 2 is other and 3 is a
	 * birthday. Swapping them would store events under the wrong type.
	 */
	private static final int DATETYPE_ANNIVERSARY = 1;
	private static final int DATETYPE_OTHER = 2;
	private static final int DATETYPE_BIRTHDAY = 3;

	// Indexes into an account entry
	private static final int ACCOUNTENTRY_TYPE = 0;
	private static final int ACCOUNTENTRY_NAME = 1;

	/**
	 * These are non-final fields, so Java starts them at false and 0. Every new instance therefore
	 * begins with zeroed result counts.
	 */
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

	private boolean m_bInitialized;

	public boolean m_bSyncRecordsNotInCLDB;
	private boolean m_bSyncAllCategories;

	// Timing statistics for phone reads and writes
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
	
	// State for detecting consecutive duplicate ids
	protected boolean m_bUseDedupeConsecutiveLogic;
	protected long    m_lLastDedupeId;
	protected int     m_iDedupeConsecutiveMatches;

	protected boolean m_bUsingCategoryAccounts;
	
	protected String m_sDJOGroupName;
}
