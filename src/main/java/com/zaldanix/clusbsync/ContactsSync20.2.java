package com.zaldanix.clusbsync;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import java.util.ArrayList;

/**
 * Contacts sync built on the ContactsContract provider. The constructor fills in every URI,
 * projection, selection and column name that the shared sync code uses, so none of these fields is
 * ready until construction finishes.
 */
public class ContactsSync20 implements ContactsSyncInterface{
	private Context mContext = null;
	private ContentResolver mContent = null;
	private Handler mHandler = null;
	private String m_sDataFolder = null;
	private String m_sPictureFolder = null;
	
	/**
	 * These URIs are used for reading. Several point at the same Data table and are only separated
	 * by the selection used with them.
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

	/**
	 * These URIs are used for writing. Most of them are Data.CONTENT_URI.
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
	 * WHERE clauses for the read URIs, filled in by the constructor.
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
	 * Email values are kept at positions 0, 1 and 2, in the same order as these three column
	 * names.
	 */
	private final String FIELD2_EMAIL_DATA = ContactsContract.CommonDataKinds.Email.DATA;
	private final String FIELD2_EMAIL_TYPE = ContactsContract.CommonDataKinds.Email.TYPE;
	private final String FIELD2_EMAIL_LABEL = ContactsContract.CommonDataKinds.Email.LABEL;
	private final int FIELD2_EMAIL_DATA_COL = 0;
	private final int FIELD2_EMAIL_TYPE_COL = 1;
	private final int FIELD2_EMAIL_LABEL_COL = 2;
	
	private final String FIELD2_GROUPMEMBERSHIP_GROUPROWID = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID;
	
	private final String FIELD2_IM_DATA = ContactsContract.CommonDataKinds.Im.DATA;

	/**
	 * ContactsSync20 constructor
	 * @param context
	 * @param handler
	 */
	public ContactsSync20(Context context, Handler handler){
		// Each *_COL value is the position of its column within one kind's value set. Indices are
		// reused across kinds, so they must only be unique within a kind.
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
		FIELD2_ORGANIZATION_PHONETIC_NAME_STYLE_COL = 9;

		FIELD2_PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
		FIELD2_PHONE_TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;
		FIELD2_PHONE_LABEL = ContactsContract.CommonDataKinds.Phone.LABEL;
		FIELD2_PHONE_NUMBER_COL = 0;
		FIELD2_PHONE_TYPE_COL = 1;
		FIELD2_PHONE_LABEL_COL = 2;
		
		FIELD2_PHOTO_PHOTO = ContactsContract.CommonDataKinds.Photo.PHOTO;
		// Postal and organization both reach index 9, so 10 is the first free index above every
		// kind's columns.
		FIELD2_PHOTO_PHOTO_COL = 10; // make a value greater than above so caller can access this last for reading/writing the photo

		FIELD2_RELATION_NAME = ContactsContract.CommonDataKinds.Relation.NAME;
		FIELD2_RELATION_TYPE = ContactsContract.CommonDataKinds.Relation.TYPE;
		FIELD2_RELATION_LABEL = ContactsContract.CommonDataKinds.Relation.LABEL;
		FIELD2_RELATION_NAME_COL = 0;
		FIELD2_RELATION_TYPE_COL = 1;
		FIELD2_RELATION_LABEL_COL = 2;

		// These literal data1..data9 names are the generic Data columns in the order
		// ContactsContract uses for StructuredName, starting with DISPLAY_NAME at data1. They are
		// only valid when combined with a StructuredName mimetype filter.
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

		// Same generic Data columns for StructuredPostal, from FORMATTED_ADDRESS at data1 to
		// COUNTRY at data10. The _COL values are each data number minus one.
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
		// MIMETYPE at 11 sits above the photo at 10. The raw contact and contact ids use 13 and
		// 14, so all four stay clear of the 0..10 range used by the per-kind columns.
		FIELD2_MIMETYPE_COL = 11; // make a value greater than above so caller can access this last for reading/writing the photo	
		FIELD2_RAWCONTACTID_COL = 13;
		FIELD2_CONTACTID_COL = 14;

		FIELD2_RAWCONTACTID = ContactsContract.Data.RAW_CONTACT_ID;

		FIELD2_EVENT_DATE = ContactsContract.CommonDataKinds.Event.START_DATE;
		FIELD2_EVENT_TYPE = ContactsContract.CommonDataKinds.Event.TYPE;
		FIELD2_EVENT_DATE_COL = 0;
		FIELD2_EVENT_TYPE_COL = 1;
		
		// Column names for the AggregationExceptions table, which pairs two raw contact ids under
		// one type.
		FIELD2_RAW_CONTACT_ID1 = ContactsContract.AggregationExceptions.RAW_CONTACT_ID1;
		FIELD2_RAW_CONTACT_ID2 = ContactsContract.AggregationExceptions.RAW_CONTACT_ID2;
		FIELD2_TYPE = ContactsContract.AggregationExceptions.TYPE;
		
		FIELD2_DIRECTCONNECT_NUMBER_COL = 0;
		
		// Event dates are read and written as text such as 2010-03-07. Other patterns will not
		// match this formatter.
		m_dtFmtEvent = new ClxSimpleDateFormat("yyyy-MM-dd");
		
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
		
		// Sync results and counters start at zero and false for each new instance.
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
		m_bSyncPrivate = true;
		m_sAccountEntries = null;	
		m_sDefaultAccount = null;	
		m_sMotorolaAccountName = null;
		m_sMotorolaAccountType = null;
		m_bSyncGroupToCategory = false;
		m_hashGroupNameToContactGroup = null;
		m_sDefaultCategory = null;
		m_bUseDedupeConsecutiveLogic = false;
		// The dedupe tracking starts with no last id and no run of matches.
		m_lLastDedupeId = 0;
		m_iDedupeConsecutiveMatches = 0;
		m_bUsingCategoryAccounts = false;
		m_sDJOGroupName = null;
		
		this.mContext = context;
		// The resolver is fetched once and reused for every query. The context must not be null,
		// because it is dereferenced here and on the lines below.
		mContent = context.getContentResolver();
		this.mHandler = handler;
		this.m_sDataFolder = App.getStorageLocationDb(context);
		this.m_sPictureFolder = App.getStorageLocationPictures(context);
		// The group name is the localized app name plus " Group", so it changes with the app name
		// resource.
		m_sDJOGroupName = context.getString(R.string.app_name) + " Group";
		
		// The raw contact row carries the account, version and deleted flag, and details hang off
		// it in Data.
		CONTACT_URI = ContactsContract.RawContacts.CONTENT_URI;
		CONTACT_NAME_URI = ContactsContract.RawContacts.CONTENT_URI;
		CONTACT_EMAIL_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		CONTACT_PHONE_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		// Organization, IM, notes, nickname, website, group membership and photo are all read from
		// the Data table. Their selections add a MIMETYPE clause for that reason.
		CONTACT_ORGANIZATION_URI = Data.CONTENT_URI;
		CONTACT_GROUP_URI = ContactsContract.Groups.CONTENT_URI;
		CONTACT_ADDRESS_URI = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
		CONTACT_IM_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_NOTES_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_NICKNAME_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_WEBSITE_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_GROUPMEMBERSHIP_URI = ContactsContract.Data.CONTENT_URI;
		CONTACT_PHOTO_URI = ContactsContract.Data.CONTENT_URI;
		// Aggregation exceptions use their own table, keyed by two raw contact ids and a type.
		CONTACT_AGGREGATION_EXCEPTIONS = AggregationExceptions.CONTENT_URI;
		
		// All detail writes go to Data.CONTENT_URI, even where reads use a type-specific URI. Only
		// the raw contact row itself and group rows use their own tables.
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
		
		FIELDS_NAME = new String[] { StructuredName.DISPLAY_NAME, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME, StructuredName.PREFIX, StructuredName.MIDDLE_NAME, StructuredName.SUFFIX};
		FIELDS_EMAIL = new String[] { ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE};
		FIELDS_PHONE = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE};
		// The Groups table has "title", "system_id" and "group_visible". The account columns
		// borrow the RawContacts constants, and this works because both tables use the same
		// account column names.
		FIELDS_GROUP = new String[] { "title", BaseColumns._ID, "system_id", "group_visible", ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME};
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
		// PHOTO_URI joins the projection only when isField reports it for the data URI.
		// FIELDS_PHOTO therefore has either 2 or 3 entries, and readers must not rely on index 2
		// existing.
		if (isField(CONTACT_PHOTO_URI, ContactsContract.CommonDataKinds.Photo.PHOTO_URI)){
			FIELDS_PHOTO = new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO, ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Photo.PHOTO_URI};
		}
		CONTACT_URI_SELECTION = BaseColumns._ID + "=?";
		// Rows in the Data table share generic columns, and MIMETYPE decides what they mean.
		// Selections on Data.CONTENT_URI therefore add a MIMETYPE clause. Email, phone and postal
		// (370, 371, 374) are read through type-specific URIs that already limit the mimetype, so
		// their selections have no such clause. Each selection has two placeholders that are
		// matched independently, so the caller must pass two arguments, and a row matches if
		// either its raw contact id or its contact id equals its argument.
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
		// A raw contact with DELETED=1 has been deleted on the device, but its row is still
		// returned. This selection picks up those rows so the deletions can be synced.
		CONTACT_DELETED_URI_SELECTION = ContactsContract.RawContacts.DELETED + "='1'";
		CONTACT_GROUPMEMBERSHIP_URI_SELECTION = "(" + ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + ContactsContract.Data.CONTACT_ID + "=?) AND " + ContactsContract.Data.MIMETYPE + "='" + MIMETYPE_GROUPMEMBERSHIP2 + "'";
		CONTACT_PHOTO_URI_SELECTION = "(" + ContactsContract.Data.RAW_CONTACT_ID + "=? OR " + ContactsContract.Data.CONTACT_ID + "=?) AND " + ContactsContract.Data.MIMETYPE + "='" + MIMETYPE_PHOTO2 + "'";
		
		// The id plus the deleted flag is enough to find a raw contact and tell whether it is
		// flagged.
		CONTACT_URI_FIND_PROJECTION = new String[] { BaseColumns._ID, ContactsContract.RawContacts.DELETED};
		// The id plus the version lets a caller tell whether a raw contact has changed since the
		// version it last saw.
		CONTACT_URI_VERSION_PROJECT = new String[] { BaseColumns._ID, ContactsContract.RawContacts.VERSION};
		CONTACT_URI_ACCOUNT_PROJECTION = new String[] { BaseColumns._ID , ContactsContract.RawContacts.DELETED, ContactsContract.RawContacts.VERSION, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY};
		// When DISPLAY_NAME_PRIMARY is not reported as a column, the projection drops to 5
		// entries. Index 5 is only present in the 6-column form.
		if (isField(CONTACT_URI, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY) == false){
			CONTACT_URI_ACCOUNT_PROJECTION = new String[] { BaseColumns._ID , ContactsContract.RawContacts.DELETED, ContactsContract.RawContacts.VERSION, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME};
		}
		
		// Column names used by the rest of the class
		FIELD_CONTACTID = ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID;
		// Taken through Phone, but this is the shared Data "mimetype" column and applies to every
		// kind.
		FIELD_MIMETYPE = ContactsContract.CommonDataKinds.Phone.MIMETYPE;
		// These two are null in this class, so any use of them as a column name must handle null.
		FIELD_PEOPLE_ID = null;
		FIELD_KIND = null;
		FIELD_ROWID = ContactsContract.RawContacts._ID;
		FIELD_VERSION = ContactsContract.RawContacts.VERSION;
		FIELD_DELETED = ContactsContract.RawContacts.DELETED;
		FIELD_ACCOUNTNAME = ContactsContract.RawContacts.ACCOUNT_NAME;
		FIELD_ACCOUNTTYPE = ContactsContract.RawContacts.ACCOUNT_TYPE;
		// "system_id" is a Groups column, not a raw contact column.
		FIELD_SYSTEMID = "system_id";
		FIELD_AGGREGATION_MODE = ContactsContract.RawContacts.AGGREGATION_MODE;
		// This is the aggregated contact id, which can group several raw contacts.
		FIELD_MASTER_CONTACTID = ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID;
		FIELD_CUSTOM_RINGTONE = ContactsContract.RawContacts.CUSTOM_RINGTONE;
	}

}
