package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.provider.Contacts;
import java.util.ArrayList;

/**
 * Contacts sync against the legacy android.provider.Contacts provider. The constructor sets every
 * URI, projection, selection and column name, so none of these fields holds a usable value until
 * construction has finished.
 */
public class ContactsSync16 implements ContactsSyncInterface
{
	private Context         mContext = null;
	private ContentResolver mContent = null;
	private Handler         mHandler = null;
	private String          m_sDataFolder    = null;
	private String          m_sPictureFolder = null;

	private Uri CONTACT_URI    = null;
	private Uri CONTACT_NAME_URI    = null;
	private Uri CONTACT_EMAIL_URI    = null;
	private Uri CONTACT_PHONE_URI    = null;
	private Uri CONTACT_ORGANIZATION_URI    = null;
	private Uri CONTACT_GROUP_URI    = null;
	private Uri CONTACT_GROUPMEMBERSHIP_URI = null;
	private Uri CONTACT_ADDRESS_URI = null;
	private Uri CONTACT_NOTES_URI = null;
	private Uri CONTACT_IM_URI = null;
	private Uri	CONTACT_PHOTO_URI = null;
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
	private Uri	CONTACT_UPDATE_PHOTO_URI = null;
	private String   CONTACT_URI_SELECTION = null;
	private String   CONTACT_NAME_URI_SELECTION = null;
	private String   CONTACT_EMAIL_URI_SELECTION = null;
	private String   CONTACT_PHONE_URI_SELECTION = null;
	private String   CONTACT_ORGANIZATION_URI_SELECTION = null;
	private String   CONTACT_GROUP_URI_SELECTION = null;
	private String   CONTACT_ADDRESS_URI_SELECTION = null;
	private String   CONTACT_IM_URI_SELECTION = null;
	private String   CONTACT_NOTES_URI_SELECTION = null;
	private String CONTACT_GROUPMEMBERSHIP_URI_SELECTION = null;

	private String[] CONTACT_URI_FIND_PROJECTION = null;

	private String[] FIELDS_NAME = null;
	private String[] FIELDS_EMAIL = null;
	private String[] FIELDS_PHONE = null;
	private String[] FIELDS_GROUP = null;
	private String[] FIELDS_GROUPMEMBERSHIP = null;
	private String[] FIELDS_ADDRESS = null;
	private String[] FIELDS_ORGANIZATION = null;
	private String[] FIELDS_NOTES = null;
	private String[] FIELDS_IM = null;
	private String[] FIELDS_DELETED = null;
	private String[] FIELDS_PHOTO = null;

	private String FIELD_PEOPLE_ID = null;
	private String FIELD_CONTACTID = null;
	private String FIELD_MIMETYPE = null;
	private String FIELD_KIND = null;
	private String FIELD_ROWID = null;
	private String FIELD_SYSTEMID = null;
	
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

	private final String FIELD2_PHONE_NUMBER = "data1";

	/**
	 * The context must not be null, because it supplies the resolver, both storage folders and the
	 * app name. Every counter starts at zero and every flag starts false, except m_bSyncPrivate,
	 * which starts true.
	 */
	public ContactsSync16(Context context, Handler handler)
	{
		// These use the generic dataN column names. Each _COL value is a position in a result row;
		// for data1 to data10 the position is N-1, so data4 is at 3.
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
		// data15 does not follow the N-1 rule: the photo column is at position 10, directly after
		// data10 at 9.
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
		// The mimetype and id columns come after the photo, at 11, 13 and 14; position 12 is not
		// assigned here.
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
		// Event dates use four-digit year, two-digit month and two-digit day joined by dashes.
		m_dtFmtEvent = new ClxSimpleDateFormat("yyyy-MM-dd");
		MIMETYPE_EMAIL = "vnd.android.cursor.item/email";
		MIMETYPE_GROUPMEMBERSHIP = "vnd.android.cursor.item/group_membership";
		// These kind codes are pasted into the contact_methods selections further down, so they
		// must be assigned before those strings are built. If they moved below the selections,
		// whatever value the fields held earlier would end up in the SQL.
		KIND_EMAIL = 1;
		KIND_IM = 3;
		KIND_ORGANIZATION = 4;
		KIND_PHONE = 5;
		KIND_POSTAL = 2;
		MIMETYPE_NAME2 = "vnd.android.cursor.item/name";
		MIMETYPE_PHONE2 = "vnd.android.cursor.item/phone_v2";
		MIMETYPE_EMAIL2 = "vnd.android.cursor.item/email_v2";
		// This is the same string as MIMETYPE_GROUPMEMBERSHIP; unlike email, group membership has
		// no separate _v2 type.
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
		// The result counters start at zero for each new instance.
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
		// This is where a null context fails first.
		mContent = mContext.getContentResolver();
		mHandler = handler;
		
		m_sDataFolder    = App.getStorageLocationDb(context);
		m_sPictureFolder = App.getStorageLocationPictures(context);
		// The group name follows the app_name resource, so a renamed or translated resource
		// produces a different group name.
		m_sDJOGroupName = context.getString(R.string.app_name) + " Group";

		// Legacy android.provider.Contacts content URIs
		CONTACT_URI     = Uri.parse("content://contacts/people");
		// Name and notes are columns of the people row itself, so both share its URI and the
		// people._id selection.
		CONTACT_NAME_URI     = Uri.parse("content://contacts/people");
		// Email, IM and postal address all live in contact_methods; only the kind clause in each
		// selection tells them apart.
		CONTACT_EMAIL_URI     = Uri.parse("content://contacts/contact_methods");
		CONTACT_PHONE_URI     = Uri.parse("content://contacts/phones");
		CONTACT_ORGANIZATION_URI     = Uri.parse("content://contacts/organizations");
		CONTACT_GROUP_URI     = Uri.parse("content://contacts/groups");
		CONTACT_GROUPMEMBERSHIP_URI = Uri.parse("content://contacts/groupmembership");
		CONTACT_IM_URI     = Uri.parse("content://contacts/contact_methods");
		CONTACT_ADDRESS_URI     = Uri.parse("content://contacts/contact_methods");
		CONTACT_NOTES_URI     = Uri.parse("content://contacts/people");
		// Photos take the provider's own constant rather than a parsed string.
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

		// The column order in each projection is the index readers rely on. For example, FIELDS_IM
		// puts AUX_DATA at 2 and FIELDS_GROUP puts SYSTEM_ID at 2.
		FIELDS_NAME = new String[]{Contacts.People.NAME, Contacts.People.DISPLAY_NAME};
		FIELDS_EMAIL = new String[]{Contacts.ContactMethodsColumns.DATA, Contacts.ContactMethodsColumns.TYPE};
		FIELDS_PHONE = new String[]{Contacts.Phones.NUMBER, Contacts.Phones.TYPE};
		FIELDS_GROUP = new String[]{Contacts.Groups.NAME, Contacts.Groups._ID, Contacts.GroupsColumns.SYSTEM_ID};
		FIELDS_GROUPMEMBERSHIP = new String[]{Contacts.GroupMembership.PERSON_ID, Contacts.GroupMembership.GROUP_ID};
		FIELDS_ADDRESS = new String[]{Contacts.ContactMethodsColumns.DATA, Contacts.ContactMethodsColumns.TYPE};
		FIELDS_ORGANIZATION = new String[]{Contacts.OrganizationColumns.COMPANY, Contacts.OrganizationColumns.TYPE, Contacts.OrganizationColumns.TITLE};
		FIELDS_IM = new String[]{Contacts.ContactMethodsColumns.DATA, Contacts.ContactMethodsColumns.TYPE, Contacts.ContactMethodsColumns.AUX_DATA};
		FIELDS_NOTES = new String[]{Contacts.People.NOTES};
		FIELDS_DELETED = new String[]{Contacts.People._ID};
		FIELDS_PHOTO = new String[]{Contacts.Photos.DATA, Contacts.Photos.PERSON_ID};

		CONTACT_URI_SELECTION = "people._id=?";
		CONTACT_NAME_URI_SELECTION = "people._id=?";
		// With KIND_EMAIL at 1 this yields person=? AND kind='1'. Only the person id is a bound
		// argument; the kind is written in as a quoted literal.
		CONTACT_EMAIL_URI_SELECTION = Contacts.ContactMethods.PERSON_ID + "=? AND " + Contacts.ContactMethodsColumns.KIND + "='" + KIND_EMAIL + "'";
		// Phones and organizations have their own tables, so a person id alone selects their rows.
		CONTACT_PHONE_URI_SELECTION = Contacts.Phones.PERSON_ID + "=?";
		CONTACT_GROUP_URI_SELECTION = Contacts.GroupsColumns.NAME + "=?";
		CONTACT_IM_URI_SELECTION = Contacts.ContactMethods.PERSON_ID + "=? AND " + Contacts.ContactMethodsColumns.KIND + "='" + KIND_IM + "'";
		CONTACT_ADDRESS_URI_SELECTION = Contacts.ContactMethods.PERSON_ID + "=? AND " + Contacts.ContactMethodsColumns.KIND + "='" + KIND_POSTAL + "'";
		CONTACT_ORGANIZATION_URI_SELECTION = Contacts.Organizations.PERSON_ID + "=?";
		CONTACT_NOTES_URI_SELECTION = "people._id=?";
		CONTACT_GROUPMEMBERSHIP_URI_SELECTION = Contacts.GroupMembership.PERSON_ID + "=?";

		CONTACT_URI_FIND_PROJECTION = new String[] {Contacts.People._ID};

		FIELD_PEOPLE_ID = Contacts.People._ID;
		// This has to equal the person column that the child-table selections above filter on.
		FIELD_CONTACTID = "person";
		// Nothing here reads a mimetype column; rows are told apart by FIELD_KIND.
		FIELD_MIMETYPE = null;
		FIELD_KIND = Contacts.ContactMethodsColumns.KIND;
		FIELD_ROWID = Contacts.People._ID;
		FIELD_SYSTEMID = Contacts.GroupsColumns.SYSTEM_ID;
	}
}
