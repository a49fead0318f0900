package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.CRC32;

/**
 * Table contract of the local database: for each table the provider URI and the field lists that
 * queries project, plus the helpers that read and build the values stored in those fields.
 *
 * Every FIELDS_ALL list names columns of the CREATE statements in ClSqlDatabase. Cursors built
 * from a list are read by position, so the positions are part of the contract: the sync code
 * sends them as field ids and the screens read them as fixed indexes. Tables reached through a
 * projection map list "_id", which the map turns into "autoid as _id"; tables queried without a
 * map list "autoid" itself.
 *
 * Lists of categories, contact ids and contact names are stored as ";A;B;", with the separator
 * before, between and after the entries, so that "LIKE '%;A;%'" finds one entry.
 */
public class CL_Tables
{
	public static final String TAG = "CL_Tables";

	public static final String AUTHORITY = "com.zaldanix.clusb";

	/**
	 * Coordinates of a record that has a location but was never looked up. 0 is the default of
	 * the locLat and locLong columns, so a new row starts in this state.
	 */
	public static final double LATLONG_NOT_SET = 0;
	/**
	 * Coordinates of a record whose location lookup failed. It lies outside every valid latitude
	 * and longitude, so the row is neither shown on a map nor looked up again.
	 */
	public static final double LATLONG_INVALID = -1000;

	/**
	 * Record types searched when the caller names none: contacts, events, tasks, memos, expenses
	 * and history.
	 */
	public static final short[] ALL_TYPES = new short[] { 1, 2, 3, 4, 6, 7 };

	private static final String LIST_SEPARATOR = ";";

	// =============================================================================================
	// Lists
	// =============================================================================================

	/**
	 * Splits a list into its entries. Blank entries are dropped and the others trimmed, so ";A;B;"
	 * and "A;B" both give {"A", "B"}.
	 * @return The entries, or null when the list is null or holds no entry
	 */
	public static String[] listToArray(String sList, String sSeparator)
	{
		if (sList == null || sSeparator == null || sSeparator.length() == 0)
			return null;

		ArrayList<String> listEntries = new ArrayList<String>();
		int iStart = 0;
		while (iStart <= sList.length())
		{
			int iEnd = sList.indexOf(sSeparator, iStart);
			if (iEnd < 0)
				iEnd = sList.length();

			String sEntry = sList.substring(iStart, iEnd).trim();
			if (sEntry.length() > 0)
				listEntries.add(sEntry);

			iStart = iEnd + sSeparator.length();
		}

		if (listEntries.size() == 0)
			return null;

		return listEntries.toArray(new String[listEntries.size()]);
	}

	/**
	 * Joins entries into the stored form ";A;B;". No entry gives "".
	 */
	private static String arrayToList(ArrayList<String> listEntries, String sSeparator)
	{
		if (listEntries.size() == 0)
			return "";

		StringBuilder sb = new StringBuilder(sSeparator);
		for (String sEntry : listEntries)
			sb.append(sEntry).append(sSeparator);

		return sb.toString();
	}

	/**
	 * Brings a ";" separated list to the stored form: "A;;B" becomes ";A;B;". Entries keep their
	 * order and repeats, so a list of ids stays in step with its list of names.
	 * @return The stored form, "" when there is no entry, null for null
	 */
	public static String normalizeList(String sList)
	{
		if (sList == null)
			return null;

		ArrayList<String> listEntries = new ArrayList<String>();
		String[] asEntries = listToArray(sList, LIST_SEPARATOR);
		if (asEntries != null)
		{
			for (String sEntry : asEntries)
				listEntries.add(sEntry);
		}

		return arrayToList(listEntries, LIST_SEPARATOR);
	}

	/**
	 * @return The first entry of a ";" separated list, "" when it has none
	 */
	public static String getFirstEntryInList(String sList)
	{
		return getFirstEntryInList(sList, LIST_SEPARATOR);
	}

	/**
	 * @return The first entry of the list, "" when it has none
	 */
	public static String getFirstEntryInList(String sList, String sSeparator)
	{
		String[] asEntries = listToArray(sList, sSeparator);
		if (asEntries == null)
			return "";

		return asEntries[0];
	}

	/**
	 * Joins two lists: the entries of the first, then those of the second that the first lacks
	 * (compared ignoring case).
	 * @return The joined list in stored form, "" when both are empty
	 */
	public static String mergeList(String sListKeep, String sListAdd, String sSeparator)
	{
		ArrayList<String> listEntries = new ArrayList<String>();
		String[][] aasLists = new String[][] { listToArray(sListKeep, sSeparator), listToArray(sListAdd, sSeparator) };

		for (String[] asEntries : aasLists)
		{
			if (asEntries == null)
				continue;

			for (String sEntry : asEntries)
			{
				boolean bFound = false;
				for (String sExisting : listEntries)
				{
					if (sExisting.equalsIgnoreCase(sEntry))
					{
						bFound = true;
						break;
					}
				}

				if (bFound == false)
					listEntries.add(sEntry);
			}
		}

		return arrayToList(listEntries, sSeparator);
	}

	/**
	 * @return true when the coordinates were looked up and found
	 */
	public static boolean isLatLongSet(double dLatitude, double dLongitude)
	{
		if (dLatitude == LATLONG_INVALID || dLongitude == LATLONG_INVALID)
			return false;

		return !(dLatitude == LATLONG_NOT_SET && dLongitude == LATLONG_NOT_SET);
	}

	/**
	 * Converts the app's record type (1 contact, 2 event, 3 task, 4 memo, 7 history, 8 category)
	 * to the letter code the cloud and desktop sync use ('A', 'D', 'T', 'M', 'H', 'Y').
	 * @return The letter code, 0 for any other type
	 */
	public static int djoTypeToCLType(int iType)
	{
		switch (iType)
		{
			case 1: return 'A';
			case 2: return 'D';
			case 3: return 'T';
			case 4: return 'M';
			case 7: return 'H';
			case 8: return 'Y';
		}

		return 0;
	}

	/**
	 * The reverse of djoTypeToCLType.
	 * @return The app's record type, 0 for any other code
	 */
	public static int clTypeToDJOType(int iType)
	{
		switch (iType)
		{
			case 'A': return 1;
			case 'D': return 2;
			case 'T': return 3;
			case 'M': return 4;
			case 'H': return 7;
			case 'Y': return 8;
		}

		return 0;
	}

	// =============================================================================================
	// Contacts
	// =============================================================================================
	public static final class ClxContacts implements BaseColumns
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contacts");

		/**
		 * The positions are the field ids of the desktop sync (PPPSync) and the cloud sync, and the
		 * indexes the screens read: 13 first name, 15 last name, 77 company, 102 full name, 127
		 * categories, 129 wireless id. Columns added later follow from 127 on. The numbered
		 * families are reached through the get...Col(i) methods below.
		 */
		public static final String[] CONTACT_FIELDS_ALL = new String[] {
			_ID,                                                                      //   0
			"clxcategory", "displayText",                                            //   1
			"emailCustomLabel1", "emailCustomLabel2", "emailCustomLabel3",            //   3
			"emailLabel1", "emailLabel2", "emailLabel3",                              //   6
			"emailValue1", "emailValue2", "emailValue3",                              //   9
			"externalId", "firstName", "id", "lastName", "middleName",                //  12
			"modifiedPC", "modifiedHH", "nickname",                                   //  17
			"phoneCustomLabel1", "phoneCustomLabel2", "phoneCustomLabel3", "phoneCustomLabel4", "phoneCustomLabel5",   //  20
			"phoneCustomLabel6", "phoneCustomLabel7", "phoneCustomLabel8", "phoneCustomLabel9", "phoneCustomLabel10",  //  25
			"phoneLabel1", "phoneLabel2", "phoneLabel3", "phoneLabel4", "phoneLabel5",                                 //  30
			"phoneLabel6", "phoneLabel7", "phoneLabel8", "phoneLabel9", "phoneLabel10",                                //  35
			"phoneValue1", "phoneValue2", "phoneValue3", "phoneValue4", "phoneValue5",                                 //  40
			"phoneValue6", "phoneValue7", "phoneValue8", "phoneValue9", "phoneValue10",                                //  45
			"prefix", "recordType", "suffix",                                         //  50
			"addrCity1", "addrCity2", "addrCity3",                                    //  53
			"addrCountry1", "addrCountry2", "addrCountry3",                           //  56
			"addrCustomLabel1", "addrCustomLabel2", "addrCustomLabel3",               //  59
			"addrFreeformAddress1", "addrFreeformAddress2", "addrFreeformAddress3",   //  62
			"addrLabel1", "addrLabel2", "addrLabel3",                                 //  65
			"addrState1", "addrState2", "addrState3",                                 //  68
			"addrStreetAddress1", "addrStreetAddress2", "addrStreetAddress3",         //  71
			"addrZipCode1", "addrZipCode2", "addrZipCode3",                           //  74
			"companyName", "jobTitle", "notes",                                       //  77
			"imCustomLabel1", "imCustomLabel2", "imCustomLabel3",                     //  80
			"imLabel1", "imLabel2", "imLabel3",                                       //  83
			"imServiceProtocol1", "imServiceProtocol2", "imServiceProtocol3",         //  86
			"imValue1", "imValue2", "imValue3",                                       //  89
			"urlLabel1", "urlLabel2", "urlLabel3",                                    //  92
			"urlURL1", "urlURL2", "urlURL3",                                          //  95
			"urlLabelValue1", "urlLabelValue2", "urlLabelValue3",                     //  98
			"version", "fullName", "pictureFile",                                     // 101
			"children", "birthday", "anniversary", "spouse",                          // 104
			"customName1", "customName2", "customName3", "customName4", "customName5",           // 108
			"customName6", "customName7", "customName8", "customName9",                          // 113
			"customValue1", "customValue2", "customValue3", "customValue4", "customValue5",      // 117
			"customValue6", "customValue7", "customValue8", "customValue9",                      // 122
			"pictureFileSquare",                                                      // 126
			"multiCategory", "private", "wirelessID", "ringtoneID", "modifiedForAndroid",        // 127
			"androidAccountName", "androidAccountType", "multiContactIds", "multiContactNames",  // 132
			"hasNote", "hasHistory", "department",                                    // 136
			"addrLat1", "addrLat2", "addrLat3",                                       // 139
			"addrLong1", "addrLong2", "addrLong3",                                    // 142
			"phoneDisplay",                                                           // 145
			"addrMapType1", "addrMapType2", "addrMapType3",                           // 146
			"addrMapFile1", "addrMapFile2", "addrMapFile3",                           // 149
			"addrMapFileOther1", "addrMapFileOther2", "addrMapFileOther3",            // 152
			"hasAttachment",                                                          // 155
			"nextActionTextA", "nextActionTextD", "nextActionTextT",                  // 156
			"nextActionIDA", "nextActionIDD", "nextActionIDT",                        // 159
			"nextActionTimeA", "nextActionTimeD", "nextActionTimeT"                   // 162
		};

		/**
		 * The columns the phone sync compares: 0 _id, 1 phone id, 2 deleted, 3 modified on the
		 * PC, 4 phone version, 5 and 6 categories, 9 modified for the phone, 10 and 11 account.
		 */
		public static final String[] CONTACT_FIELDS_IDLIST = new String[] {
			_ID, "id", "clxdeleted", "modifiedPC", "version", "clxcategory", "multiCategory",
			"modifiedHH", "private", "modifiedForAndroid", "androidAccountName", "androidAccountType"
		};

		// Positions of the numbered families in CONTACT_FIELDS_ALL; entry i of a family (from 1)
		// is at the base plus i.
		private static final int COL_EMAIL_CUSTOMLABEL  = 2;
		private static final int COL_EMAIL_LABEL        = 5;
		private static final int COL_EMAIL_VALUE        = 8;
		private static final int COL_PHONE_CUSTOMLABEL  = 19;
		private static final int COL_PHONE_LABEL        = 29;
		private static final int COL_PHONE_VALUE        = 39;
		private static final int COL_ADDR_CITY          = 52;
		private static final int COL_ADDR_COUNTRY       = 55;
		private static final int COL_ADDR_CUSTOMLABEL   = 58;
		private static final int COL_ADDR_FREEFORM      = 61;
		private static final int COL_ADDR_LABEL         = 64;
		private static final int COL_ADDR_STATE         = 67;
		private static final int COL_ADDR_STREET        = 70;
		private static final int COL_ADDR_ZIPCODE       = 73;
		private static final int COL_IM_CUSTOMLABEL     = 79;
		private static final int COL_IM_LABEL           = 82;
		private static final int COL_IM_SERVICEPROTOCOL = 85;
		private static final int COL_IM_VALUE           = 88;
		private static final int COL_URL_LABEL          = 91;
		private static final int COL_URL_URL            = 94;
		private static final int COL_URL_LABELVALUE     = 97;
		private static final int COL_CUSTOM_VALUE       = 116;

		// Email 1..3
		public static String getEmailLabel(int i)        { return "emailLabel" + i; }
		public static String getEmailValue(int i)        { return "emailValue" + i; }
		public static int getEmailCustomLabelCol(int i)  { return COL_EMAIL_CUSTOMLABEL + i; }
		public static int getEmailLabelCol(int i)        { return COL_EMAIL_LABEL + i; }
		public static int getEmailValueCol(int i)        { return COL_EMAIL_VALUE + i; }

		// Phone 1..10
		public static String getPhoneCustomLabel(int i)  { return "phoneCustomLabel" + i; }
		public static String getPhoneLabel(int i)        { return "phoneLabel" + i; }
		public static String getPhoneValue(int i)        { return "phoneValue" + i; }
		public static int getPhoneCustomLabelCol(int i)  { return COL_PHONE_CUSTOMLABEL + i; }
		public static int getPhoneLabelCol(int i)        { return COL_PHONE_LABEL + i; }
		public static int getPhoneValueCol(int i)        { return COL_PHONE_VALUE + i; }

		// Address 1..3
		public static String getAddressCity(int i)              { return "addrCity" + i; }
		public static String getAddressCountry(int i)           { return "addrCountry" + i; }
		public static String getAddressCustomLabel(int i)       { return "addrCustomLabel" + i; }
		public static String getAddressFreeFormAddress(int i)   { return "addrFreeformAddress" + i; }
		public static String getAddressLabel(int i)             { return "addrLabel" + i; }
		public static String getAddressLatitude(int i)          { return "addrLat" + i; }
		public static String getAddressLongitude(int i)         { return "addrLong" + i; }
		public static String getAddressState(int i)             { return "addrState" + i; }
		public static String getAddressStreetAddress(int i)     { return "addrStreetAddress" + i; }
		public static String getAddressZipCode(int i)           { return "addrZipCode" + i; }
		public static int getAddressCityCol(int i)              { return COL_ADDR_CITY + i; }
		public static int getAddressCountryCol(int i)           { return COL_ADDR_COUNTRY + i; }
		public static int getAddressCustomLabelCol(int i)       { return COL_ADDR_CUSTOMLABEL + i; }
		public static int getAddressFreeformAddressCol(int i)   { return COL_ADDR_FREEFORM + i; }
		public static int getAddressLabelCol(int i)             { return COL_ADDR_LABEL + i; }
		public static int getAddressStateCol(int i)             { return COL_ADDR_STATE + i; }
		public static int getAddressStreetAddressCol(int i)     { return COL_ADDR_STREET + i; }
		public static int getAddressZipCodeCol(int i)           { return COL_ADDR_ZIPCODE + i; }

		// Instant messaging 1..3
		public static String getIMCustomLabel(int i)     { return "imCustomLabel" + i; }
		public static String getIMLabel(int i)           { return "imLabel" + i; }
		public static String getIMServiceProtocol(int i) { return "imServiceProtocol" + i; }
		public static String getIMValue(int i)           { return "imValue" + i; }
		public static int getIMCustomLabelCol(int i)     { return COL_IM_CUSTOMLABEL + i; }
		public static int getIMLabelCol(int i)           { return COL_IM_LABEL + i; }
		public static int getIMServiceProtocolCol(int i) { return COL_IM_SERVICEPROTOCOL + i; }
		public static int getIMValueCol(int i)           { return COL_IM_VALUE + i; }

		// Web addresses 1..3
		public static String getURLLabel(int i)          { return "urlLabel" + i; }
		public static String getURLLabelValue(int i)     { return "urlLabelValue" + i; }
		public static String getURLURL(int i)            { return "urlURL" + i; }
		public static int getURLLabelCol(int i)          { return COL_URL_LABEL + i; }
		public static int getURLLabelValueCol(int i)     { return COL_URL_LABELVALUE + i; }
		public static int getURLURLCol(int i)            { return COL_URL_URL + i; }

		// User fields 1..9
		public static String getCustomValue(int i)       { return "customValue" + i; }
		public static int getCustomValueCol(int i)       { return COL_CUSTOM_VALUE + i; }

		/**
		 * Birthdays and anniversaries are stored as local dates "yyyyMMdd".
		 * @return The date, or null when the text holds no valid date
		 */
		public static Date convertBirthdayAnniversary(String sDate)
		{
			if (sDate == null)
				return null;

			// Dashes and slashes of the "yyyy-MM-dd" form are dropped
			String sDigits = sDate.trim().replace("-", "").replace("/", "");
			if (sDigits.length() < 8)
				return null;

			try
			{
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
				dateFormat.setLenient(false);
				return dateFormat.parse(sDigits.substring(0, 8));
			}
			catch (Exception e)
			{
				return null;
			}
		}

		/**
		 * @return The date in the stored form "yyyyMMdd", "" for null
		 */
		public static String convertBirthdayAnniversary(Date date)
		{
			if (date == null)
				return "";

			return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
		}

		/**
		 * @return "Prefix First Middle Last Suffix" without the parts that are empty
		 */
		public static String createFullName(String sFirst, String sMiddle, String sLast, String sPrefix, String sSuffix)
		{
			return join(" ", sPrefix, sFirst, sMiddle, sLast, sSuffix);
		}

		/**
		 * The name a contact is filed under: "Last, First Middle", or the company when the contact
		 * has no name.
		 */
		public static String createFileAs(String sFirst, String sMiddle, String sLast, String sCompany)
		{
			String sFirstMiddle = join(" ", sFirst, sMiddle);
			String sResult = join(", ", sLast, sFirstMiddle);

			if (sResult.length() == 0 && sCompany != null)
				sResult = sCompany.trim();

			return sResult;
		}

		/**
		 * Splits a full name into prefix, first, middle, last and suffix. A known title before the
		 * name is the prefix and a known suffix after it the suffix; of the words left, the first
		 * is the first name, the last the last name, and those between the middle name.
		 * @return Five parts, each "" when missing
		 */
		public static String[] splitFullName(String sFullName)
		{
			String[] asResult = new String[] { "", "", "", "", "" };
			if (sFullName == null)
				return asResult;

			ArrayList<String> listWords = new ArrayList<String>();
			for (String sWord : sFullName.trim().split("\\s+"))
			{
				if (sWord.length() > 0)
					listWords.add(sWord);
			}

			if (listWords.size() > 1 && isNamePart(listWords.get(0), NAME_PREFIXES))
				asResult[0] = listWords.remove(0);
			if (listWords.size() > 1 && isNamePart(listWords.get(listWords.size() - 1), NAME_SUFFIXES))
				asResult[4] = listWords.remove(listWords.size() - 1);

			if (listWords.size() > 0)
				asResult[1] = listWords.remove(0);
			if (listWords.size() > 0)
				asResult[3] = listWords.remove(listWords.size() - 1);
			asResult[2] = join(" ", listWords.toArray(new String[listWords.size()]));

			return asResult;
		}

		private static final String[] NAME_PREFIXES = new String[] { "mr", "mrs", "ms", "miss", "dr", "prof", "rev", "sir" };
		private static final String[] NAME_SUFFIXES = new String[] { "jr", "sr", "ii", "iii", "iv", "phd", "md", "esq" };

		private static boolean isNamePart(String sWord, String[] asParts)
		{
			String sTest = sWord.replace(".", "").replace(",", "").toLowerCase(Locale.US);
			for (String sPart : asParts)
			{
				if (sPart.equals(sTest))
					return true;
			}

			return false;
		}

		/**
		 * Builds the address text in the layout "Street / City, State Zip / Country".
		 */
		public static String createFullAddress(String sStreet, String sCity, String sState, String sZip, String sCountry)
		{
			return createFullAddress(null, sStreet, sCity, sState, sZip, sCountry, false);
		}

		/**
		 * Builds the address text, one line per part that is set. With bNoState the city line is
		 * "Zip City" and holds no state, otherwise it is "City, State Zip".
		 */
		public static String createFullAddress(String sCompany, String sStreet, String sCity, String sState, String sZip, String sCountry, boolean bNoState)
		{
			String sCityLine;
			if (bNoState)
				sCityLine = join(" ", sZip, sCity);
			else
				sCityLine = join(" ", join(", ", sCity, sState), sZip);

			return join("\n", sCompany, sStreet, sCityLine, sCountry);
		}
	}

	/**
	 * Joins the parts that are not empty, trimmed, with the separator between them.
	 */
	private static String join(String sSeparator, String... asParts)
	{
		StringBuilder sb = new StringBuilder();
		for (String sPart : asParts)
		{
			if (sPart == null || sPart.trim().length() == 0)
				continue;

			if (sb.length() > 0)
				sb.append(sSeparator);
			sb.append(sPart.trim());
		}

		return sb.toString();
	}

	// =============================================================================================
	// Categories
	// =============================================================================================
	public static final class Categories implements BaseColumns
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/categories");

		/**
		 * Read by position in ClSqlDatabase.getCategoryInfo and sent by position by the cloud sync.
		 */
		public static final String[] CATEGORIES_FIELDS_ALL = new String[] {
			_ID, "clxcategory", "color", "accountName", "accountType", "specialCode", "colorIndex",
			"modifiedPC", "modifiedHH", "accountCalendarId", "isContact", "isCalendar", "isTask",
			"isMemo", "isExpense", "ringtoneID", "isHistory", "private", "wirelessID",
			"eventAlarmID", "taskAlarmID"
		};

		/**
		 * The 25 category colors; a category's colorIndex points into this list. Entry 10 is the
		 * color of "no category", 19 of Business, 22 of Personal, 1 of birthdays, 4 of anniversaries
		 * and 5 of holidays.
		 */
		public static final int[] COLORS = new int[] {
			0xFFE53935, 0xFFEC407A, 0xFFAB47BC, 0xFF7E57C2, 0xFF5C6BC0,
			0xFFFFCA28, 0xFFFFA726, 0xFFFF7043, 0xFF8D6E63, 0xFF78909C,
			0xFFBDBDBD, 0xFF26C6DA, 0xFF26A69A, 0xFF66BB6A, 0xFF9CCC65,
			0xFFD4E157, 0xFFFFEE58, 0xFF29B6F6, 0xFF90CAF9, 0xFF1E88E5,
			0xFF3949AB, 0xFF00897B, 0xFF43A047, 0xFFC62828, 0xFF6D4C41
		};

		private static final int NO_CATEGORY_COLOR_INDEX = 10;
		private static final int NO_CATEGORY_COLOR_DARK  = 0xFF616161;

		private static final Random m_random = new Random();

		/**
		 * Colors are stored as eight hex digits "aarrggbb".
		 */
		public static String AndroidToColor(int iColor)
		{
			return String.format(Locale.US, "%08x", iColor);
		}

		/**
		 * Reads a stored color: eight hex digits "aarrggbb", or six "rrggbb" taken as opaque, with
		 * or without a leading '#'.
		 * @return The color, 0 when the text holds none
		 */
		public static int ColorToAndroid(String sColor)
		{
			if (sColor == null)
				return 0;

			String sHex = sColor.trim();
			if (sHex.startsWith("#"))
				sHex = sHex.substring(1);

			try
			{
				long lColor = Long.parseLong(sHex, 16);
				if (sHex.length() <= 6)
					lColor |= 0xFF000000L;
				return (int)lColor;
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
		}

		/**
		 * @return The color darkened by a third, for the border drawn around it
		 */
		public static int borderColor(int iColor)
		{
			return (iColor & 0xFF000000)
				| ((((iColor >> 16) & 0xFF) * 2 / 3) << 16)
				| ((((iColor >> 8) & 0xFF) * 2 / 3) << 8)
				| ((iColor & 0xFF) * 2 / 3);
		}

		/**
		 * @return true when light text reads better on the color than dark text
		 */
		public static boolean isColorDark(int iColor)
		{
			int iBrightness = (((iColor >> 16) & 0xFF) * 299 + ((iColor >> 8) & 0xFF) * 587 + (iColor & 0xFF) * 114) / 1000;
			return iBrightness < 128;
		}

		public static boolean isColorLight(int iColor)
		{
			return !isColorDark(iColor);
		}

		/**
		 * @return The color with its lightness (HSL) lowered to dMax where it is above
		 */
		public static int maxLuminosity(int iColor, double dMax)
		{
			float[] hsl = colorToHSL(iColor);
			if (hsl[2] > dMax)
				hsl[2] = (float)dMax;
			return hslToColor(iColor >>> 24, hsl);
		}

		/**
		 * @return The color with its lightness (HSL) raised to dMin where it is below
		 */
		public static int minLuminosity(int iColor, double dMin)
		{
			float[] hsl = colorToHSL(iColor);
			if (hsl[2] < dMin)
				hsl[2] = (float)dMin;
			return hslToColor(iColor >>> 24, hsl);
		}

		private static float[] colorToHSL(int iColor)
		{
			float r = ((iColor >> 16) & 0xFF) / 255f;
			float g = ((iColor >> 8) & 0xFF) / 255f;
			float b = (iColor & 0xFF) / 255f;
			float fMax = Math.max(r, Math.max(g, b));
			float fMin = Math.min(r, Math.min(g, b));
			float h = 0, s = 0, l = (fMax + fMin) / 2;
			float d = fMax - fMin;

			if (d > 0)
			{
				s = d / (1 - Math.abs(2 * l - 1));
				if (fMax == r)
					h = ((g - b) / d) % 6;
				else if (fMax == g)
					h = (b - r) / d + 2;
				else
					h = (r - g) / d + 4;
				h *= 60;
				if (h < 0)
					h += 360;
			}

			return new float[] { h, s, l };
		}

		private static int hslToColor(int iAlpha, float[] hsl)
		{
			float c = (1 - Math.abs(2 * hsl[2] - 1)) * hsl[1];
			float x = c * (1 - Math.abs((hsl[0] / 60) % 2 - 1));
			float m = hsl[2] - c / 2;
			float r, g, b;

			switch ((int)(hsl[0] / 60) % 6)
			{
				case 0:  r = c; g = x; b = 0; break;
				case 1:  r = x; g = c; b = 0; break;
				case 2:  r = 0; g = c; b = x; break;
				case 3:  r = 0; g = x; b = c; break;
				case 4:  r = x; g = 0; b = c; break;
				default: r = c; g = 0; b = x; break;
			}

			return (iAlpha << 24)
				| (Math.round((r + m) * 255) << 16)
				| (Math.round((g + m) * 255) << 8)
				| Math.round((b + m) * 255);
		}

		/**
		 * @return A random index into COLORS
		 */
		public static int getRandomColorIndex()
		{
			return m_random.nextInt(COLORS.length);
		}

		/**
		 * Finds a color in COLORS. With bClosest a color near an entry (each of red, green and blue
		 * within 32) also finds the nearest entry.
		 * @return The index, -1 when no entry matches
		 */
		public static int findCategoryIndex(int iColor, boolean bClosest)
		{
			int iResult = -1;
			int iBestDistance = Integer.MAX_VALUE;

			for (int i = 0; i < COLORS.length; i++)
			{
				int dr = ((COLORS[i] >> 16) & 0xFF) - ((iColor >> 16) & 0xFF);
				int dg = ((COLORS[i] >> 8) & 0xFF) - ((iColor >> 8) & 0xFF);
				int db = (COLORS[i] & 0xFF) - (iColor & 0xFF);

				if (dr == 0 && dg == 0 && db == 0)
					return i;

				if (bClosest && Math.abs(dr) <= 32 && Math.abs(dg) <= 32 && Math.abs(db) <= 32)
				{
					int iDistance = dr * dr + dg * dg + db * db;
					if (iDistance < iBestDistance)
					{
						iBestDistance = iDistance;
						iResult = i;
					}
				}
			}

			return iResult;
		}

		/**
		 * @return The color of records without a category, darker on the black theme
		 */
		public static int getNoCategoryColor(int iThemeID)
		{
			if (iThemeID == R.style.CLTheme_Black)
				return NO_CATEGORY_COLOR_DARK;

			return COLORS[NO_CATEGORY_COLOR_INDEX];
		}

		/**
		 * @return The list in stored form with repeated names (ignoring case) left out, e.g.
		 *         "A;b;B;" gives ";A;b;"; "" when there is no name
		 */
		public static String getNormalizedCategoryList(String sCategories)
		{
			return mergeList(sCategories, null, LIST_SEPARATOR);
		}

		/**
		 * @return The names of a category list, an empty array when it has none
		 */
		public static String[] categoriesToArray(String sCategories)
		{
			String[] asResult = listToArray(sCategories, LIST_SEPARATOR);
			if (asResult == null)
				asResult = new String[0];

			return asResult;
		}

		/**
		 * @return The names as a category list in stored form
		 */
		public static String arrayToCategories(String[] asCategories)
		{
			ArrayList<String> listEntries = new ArrayList<String>();
			if (asCategories != null)
			{
				for (String sCategory : asCategories)
					listEntries.add(sCategory);
			}

			return getNormalizedCategoryList(join(LIST_SEPARATOR, listEntries.toArray(new String[listEntries.size()])));
		}

		public static String getFirstCategory(String sCategories)
		{
			return getFirstEntryInList(sCategories, LIST_SEPARATOR);
		}

		public static String getFirstCategory(String sCategories, String sSeparator)
		{
			return getFirstEntryInList(sCategories, sSeparator);
		}

		/**
		 * @return The list for display, ";A;B;" as "A, B"
		 */
		public static String getFriendlyName(String sList)
		{
			String[] asEntries = listToArray(sList, LIST_SEPARATOR);
			if (asEntries == null)
				return "";

			return join(", ", asEntries);
		}
	}

	// =============================================================================================
	// Tasks
	// =============================================================================================
	public static final class Tasks implements BaseColumns
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/tasks");

		/**
		 * The positions are the field ids of the desktop and cloud sync and the indexes the task
		 * screens read: 1 subject, 3 priority, 4 due date, 9 categories, 13 start date, 17 wireless
		 * id, 21 recurrence.
		 */
		public static final String[] TASKS_FIELDS_ALL = new String[] {
			_ID, "subject", "clxcategory", "priority", "startTimestamp", "completed", "note",        //  0
			"location", "alarmDateTime", "multiCategory", "status", "percentComplete",                //  7
			"priorityString", "startDate2", "private", "multiContactIds", "multiContactNames",        // 12
			"wirelessID", "modifiedHH", "modifiedPC", "project", "rrule", "recurrenceStartDate",      // 17
			"parentId", "lastSnooze", "originalAlarm", "firstInstanceDate", "lastInstanceDate",       // 23
			"locLong", "locLat", "id", "externalId", "alarmTone", "locName", "locCompany",            // 28
			"locStreet", "locCity", "locState", "locZip", "locCountry", "locMapType", "locMapFile",   // 35
			"locMapFileOther", "hasAttachment", "completedDate", "recordType",                        // 42
			"originalStartTimestamp"                                                                  // 46
		};

		/**
		 * Grouped by contact, the task query adds the contact's full name after TASKS_FIELDS_ALL.
		 */
		public static final int TASK_JOINED_FULLNAME_COL = TASKS_FIELDS_ALL.length;

		private static final int STATUS_NOT_STARTED = 1;
		private static final int STATUS_IN_PROGRESS = 2;
		private static final int STATUS_COMPLETED   = 3;
		private static final int STATUS_DELEGATED   = 4;
		private static final int STATUS_FORWARD     = 5;

		/**
		 * @return 0 basic (High, Normal, Low), 1 numeric, 2 priority strings
		 */
		public static long getPriorityStyle()
		{
			return App.getPrefLong("priorityStyle", 0L);
		}

		/**
		 * @return The number of priority levels: 5 with the numeric style, otherwise 3
		 */
		public static int getMaxPriority()
		{
			return (getPriorityStyle() == 1) ? 5 : 3;
		}

		/**
		 * Scales a priority from another device's number of levels to ours. Scaling down rounds
		 * up; 0 and 1 stay the highest level 1, and a value at or above the other maximum becomes
		 * our maximum.
		 */
		public static int normalizePriority(int iPriority, int iMaxPriority)
		{
			int iMax = getMaxPriority();
			int iResult = iPriority;

			if (iMaxPriority > 0)
			{
				if (iMax < iMaxPriority)
					iResult = (iPriority * iMax + (iMaxPriority - 1)) / iMaxPriority;
				else
					iResult = (iPriority * iMax) / iMaxPriority;
			}

			if (iPriority <= 1)
				iResult = 1;
			if (iMaxPriority > 0 && iPriority >= iMaxPriority)
				iResult = iMax;
			if (iResult > iMax)
				iResult = iMax;

			return iResult;
		}

		/**
		 * @return The priority as shown with the current style: the number, or High, Normal or Low
		 */
		public static String priorityToString(Context context, int iPriority)
		{
			if (getPriorityStyle() == 1)
				return Integer.toString(iPriority);

			switch (iPriority)
			{
				case 1:  return context.getString(R.string.High);
				case 2:  return context.getString(R.string.Normal);
				default: return context.getString(R.string.Low);
			}
		}

		/**
		 * @return The statuses a task can take, with their ids
		 */
		public static Utility.SpinnerItem[] getStatus(Context context)
		{
			return new Utility.SpinnerItem[] {
				new Utility.SpinnerItem(getStatus(context, STATUS_NOT_STARTED), STATUS_NOT_STARTED),
				new Utility.SpinnerItem(getStatus(context, STATUS_IN_PROGRESS), STATUS_IN_PROGRESS),
				new Utility.SpinnerItem(getStatus(context, STATUS_COMPLETED), STATUS_COMPLETED),
				new Utility.SpinnerItem(getStatus(context, STATUS_DELEGATED), STATUS_DELEGATED),
				new Utility.SpinnerItem(getStatus(context, STATUS_FORWARD), STATUS_FORWARD)
			};
		}

		/**
		 * @return The name stored for a status id, "" for an unknown id
		 */
		public static String getStatus(Context context, int iStatus)
		{
			switch (iStatus)
			{
				case STATUS_NOT_STARTED: return context.getString(R.string.status_not_started);
				case STATUS_IN_PROGRESS: return context.getString(R.string.status_in_progress);
				case STATUS_COMPLETED:   return context.getString(R.string.task_completed);
				case STATUS_DELEGATED:   return context.getString(R.string.status_delegated);
				case STATUS_FORWARD:     return context.getString(R.string.status_forward);
			}

			return "";
		}

		/**
		 * @return The id of a stored status name (ignoring case), 1 for no status, 0 when unknown
		 */
		public static int getStatus(Context context, String sStatus)
		{
			if (sStatus == null || sStatus.trim().length() == 0)
				return STATUS_NOT_STARTED;

			for (int iStatus = STATUS_NOT_STARTED; iStatus <= STATUS_FORWARD; iStatus++)
			{
				if (getStatus(context, iStatus).equalsIgnoreCase(sStatus.trim()))
					return iStatus;
			}

			return 0;
		}

		/**
		 * @return The first name of a ";" separated list of linked contacts
		 */
		public static String getFirstContact(String sContacts)
		{
			return getFirstEntryInList(sContacts, LIST_SEPARATOR);
		}

		/**
		 * Untimed dates (due and start dates) are stored at 12:00 UTC of their day.
		 * @param iMonth 0 for January, as in Calendar
		 */
		public static long getUntimedDate(int iYear, int iMonth, int iDay)
		{
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.clear();
			cal.set(iYear, iMonth, iDay, 12, 0, 0);
			return cal.getTimeInMillis();
		}

		/**
		 * @return Local midnight of the day of an untimed date, 0 for 0
		 */
		public static long getUntimedDateLocal(long lUntimedDate)
		{
			if (lUntimedDate == 0)
				return 0;

			Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calUTC.setTimeInMillis(lUntimedDate);

			Calendar calLocal = Calendar.getInstance();
			calLocal.clear();
			calLocal.set(calUTC.get(Calendar.YEAR), calUTC.get(Calendar.MONTH), calUTC.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			return calLocal.getTimeInMillis();
		}
	}

	// =============================================================================================
	// Events
	// =============================================================================================
	public static final class Events implements BaseColumns
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");

		/**
		 * The positions are the field ids of the cloud sync and the indexes the calendar code
		 * reads: 3 and 4 start and end (UTC), 11 recurrence, 15 phone id, 20 and 29 local start and
		 * end, 21 categories, 30 wireless id.
		 */
		public static final String[] EVENTS_FIELDS_ALL = new String[] {
			_ID, "subject", "clxcategory", "startTimestampUTC", "endTimestampUTC", "allDay",          //  0
			"alarmMins", "modifiedPC", "modifiedHH", "clxdeleted", "recordType", "rrule",            //  6
			"exceptionDates", "customDates", "eventTZ", "id", "externalId", "note", "location",      // 12
			"version", "startTimestampLocal", "multiCategory", "multiContactIds",                    // 19
			"multiContactNames", "private", "droidAlarm", "firstInstanceDate", "lastInstanceDate",   // 23
			"parentId", "endTimestampLocal", "wirelessID", "originalInstanceDate", "lastSnooze",     // 28
			"modifiedForAndroid", "rruleTZ", "eventTZInfo", "completed", "busyStatus",               // 33
			"lastSnoozeTime", "locLong", "locLat", "alarmTone", "locName", "locCompany",             // 38
			"locStreet", "locCity", "locState", "locZip", "locCountry", "locMapType", "locMapFile",  // 44
			"locMapFileOther", "hasAttachment", "minAlarmTime", "localTime"                          // 51
		};

		/**
		 * How each column of EVENTS_FIELDS_ALL is copied: 1 as text, 2 as long, 3 as int.
		 */
		private static final int[] EVENTS_FIELD_TYPES = new int[] {
			2, 1, 1, 2, 2, 3,
			3, 2, 2, 3, 3, 1,
			1, 1, 1, 1, 1, 1, 1,
			2, 2, 1, 1,
			1, 3, 3, 2, 2,
			1, 2, 1, 2, 2,
			2, 1, 1, 3, 3,
			2, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 3, 1,
			1, 3, 2, 3
		};

		/**
		 * The columns the phone calendar sync keeps per event: 0 id, 1 phone id, 7 recurrence, 9
		 * exception dates, 10 local start. Queried without a projection map.
		 */
		public static final String[] EVENTS_FIELDS_IDLIST = new String[] {
			"autoid", "id", "clxdeleted", "modifiedPC", "version", "clxcategory", "multiCategory",
			"rrule", "modifiedForAndroid", "exceptionDates", "startTimestampLocal"
		};

		/**
		 * @return 1 text, 2 long, 3 int for a position in EVENTS_FIELDS_ALL, 0 outside it
		 */
		public static int getFieldType(int iField)
		{
			if (iField < 0 || iField >= EVENTS_FIELD_TYPES.length)
				return 0;

			return EVENTS_FIELD_TYPES[iField];
		}

		/**
		 * @return The description of the time zone stored with an event (eventTZInfo)
		 */
		public static String getTimeZoneInfo(Context context, TimeZone timeZone)
		{
			if (timeZone == null)
				return "";

			return TimeZoneEntry.tzToString(timeZone, context);
		}
	}

	// =============================================================================================
	// Instances of events and tasks shown in the calendar
	// =============================================================================================
	public static final class InternalEvents implements BaseColumns
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/internal_events");

		/**
		 * The instance's own columns.
		 */
		public static final String[] INTERNALEVENTS_FIELDS_ALL = new String[] {
			_ID, "master_id", "displayDay", "displayTime", "startUTC", "endUTC", "isAllDay",
			"alarmInstance", "colorInt", "recurring_parentId", "internal_recordType"
		};

		/**
		 * The instance's columns followed by those copied from its event; the calendar views read
		 * positions 0 to 23.
		 */
		public static final String[] INTERNALEVENTS_FIELDS_JOINED = new String[] {
			_ID, "master_id", "displayDay", "displayTime", "startUTC", "endUTC", "isAllDay",         //  0
			"alarmInstance", "colorInt", "recurring_parentId", "internal_recordType", "subject",     //  7
			"clxcategory", "location", "rrule", "private", "multiContactNames", "multiCategory",    // 12
			"completed", "multiContactIds", "busyStatus", "lastSnooze", "lastSnoozeTime",            // 18
			"alarmTone"                                                                              // 23
		};
	}

	// =============================================================================================
	// Memos
	// =============================================================================================
	public static final class Memos implements BaseColumns
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/memos");

		/**
		 * The positions are the field ids of the desktop and cloud sync: 1 subject, 3 note (subject
		 * and body), 4 categories, 6 wireless id, 9 body.
		 */
		public static final String[] MEMOS_FIELDS_ALL = new String[] {
			_ID, "subject", "clxcategory", "note", "multiCategory", "private", "wirelessID",
			"modifiedHH", "modifiedPC", "newnote", "multiContactIds", "multiContactNames", "id",
			"externalId", "recordType", "sortTime", "hasAttachment"
		};

		/**
		 * Splits a note into subject and body: "Lunch\n\nAt noon" gives {"Lunch", "At noon"}.
		 * @return The subject (first line) and the body (the rest), never null
		 */
		public static String[] splitNoteField(String sNote)
		{
			if (sNote == null)
				return new String[] { "", "" };

			String sText = sNote.replace("\r\n", "\n");
			int iEnd = sText.indexOf('\n');
			if (iEnd < 0)
				return new String[] { sText.trim(), "" };

			return new String[] { sText.substring(0, iEnd).trim(), sText.substring(iEnd + 1).trim() };
		}
	}

	// =============================================================================================
	// Attachments
	// =============================================================================================
	public static final class Attachment implements BaseColumns
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/attachment");

		public static final String[] FIELDS_ALL = new String[] {
			_ID, "name", "file", "recordType", "recordID", "wirelessID", "modifiedHH", "size", "crc", "masterID"
		};

		/**
		 * One attachment of a record. File is relative to the attachments folder once the file is
		 * stored there, otherwise the full path of the file to copy.
		 */
		public static class AttachmentInfo
		{
			public long   ID          = 0;
			public String Name        = null;
			public String File        = null;
			public int    RecordType  = 0;
			public long   RecordID    = 0;
			public String WirelessID  = null;
			public long   ModifiedHH  = 0;
			public long   Size        = 0;
			public long   CRC         = 0;
			public long   MasterID    = 0;

			/**
			 * @return The row values; the id is left out, and masterID too while it is 0
			 */
			public ContentValues toContentValues()
			{
				ContentValues values = new ContentValues();

				values.put("name", Name);
				values.put("file", File);
				values.put("recordType", RecordType);
				values.put("recordID", RecordID);
				values.put("wirelessID", WirelessID);
				values.put("modifiedHH", ModifiedHH);
				values.put("size", Size);
				values.put("crc", CRC);
				if (MasterID != 0)
					values.put("masterID", MasterID);

				return values;
			}
		}

		public static long getCRC(byte[] data)
		{
			CRC32 crc = new CRC32();
			if (data != null)
				crc.update(data);
			return crc.getValue();
		}

		/**
		 * @return The CRC32 of the file's content, 0 when it cannot be read
		 */
		public static long getCRCFromFile(String sFile)
		{
			CRC32 crc = new CRC32();

			try
			{
				InputStream in = new FileInputStream(sFile);
				try
				{
					byte[] buffer = new byte[8192];
					int iRead;
					while ((iRead = in.read(buffer)) > 0)
						crc.update(buffer, 0, iRead);
				}
				finally
				{
					in.close();
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "getCRCFromFile(" + sFile + ")", e);
				return 0;
			}

			return crc.getValue();
		}

		/**
		 * @return The size of the file, 0 when it does not exist
		 */
		public static long getFileSize(String sFile)
		{
			if (sFile == null)
				return 0;

			return new File(sFile).length();
		}

		/**
		 * @return The file name without its folder
		 */
		public static String getNameFromFile(String sFile)
		{
			if (sFile == null)
				return null;

			return new File(sFile).getName();
		}

		/**
		 * @return The path relative to the attachments folder when the file lies in it, otherwise
		 *         the path unchanged
		 */
		public static String getRelativePathFromFile(String sFile)
		{
			String sFolder = App.getStorageLocationAttachments();
			if (sFile != null && sFolder != null && sFolder.length() > 0 && sFile.startsWith(sFolder))
				return sFile.substring(sFolder.length());

			return sFile;
		}
	}

	// =============================================================================================
	// User field labels
	// =============================================================================================
	public static final class Userfields implements BaseColumns
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/userfields");

		public static final String[] FIELDS_ALL = new String[] { _ID, "name", "userindex" };

		/**
		 * The label of one of the nine contact user fields.
		 */
		public static class ClxUserField
		{
			public String m_sName  = null;
			public long   m_lId    = 0;
			public int    m_nIndex = 0;

			public ClxUserField(String sName, long lId, int nIndex)
			{
				m_sName  = sName;
				m_lId    = lId;
				m_nIndex = nIndex;
			}
		}
	}

	// =============================================================================================
	// Preferences
	// =============================================================================================
	public static final class CLPreferences implements BaseColumns
	{
		/**
		 * A preference is reached by appending its name.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/preferences");

		/**
		 * 1 name, 2 number value, 3 text value.
		 */
		public static final String[] PREFERENCES_FIELDS_ALL = new String[] { _ID, "name", "value_int", "value_str" };

		/**
		 * Default of each preference that the code reads without one and elsewhere with one (the
		 * same default), and of each the alarm database keeps a copy of; the type of the default
		 * (Long or String) tells how the preference is copied.
		 */
		public static HashMap<String, Object> m_hashDefaults = new HashMap<String, Object>();

		static
		{
			m_hashDefaults.put("calendarAlarmInsistent", 0L);
			m_hashDefaults.put("calendarAlarmInsistentInterval", 60000L);
			m_hashDefaults.put("calendarAlarmVibrate", 1L);
			m_hashDefaults.put("calendarAlarmSound", 0L);
			m_hashDefaults.put("calendarAlarmRing", 1L);
			m_hashDefaults.put("alarmSoundUriEvent", "");
			m_hashDefaults.put("alarmSoundUriTask", "");
			m_hashDefaults.put("snoozeTime", 300000L);
			m_hashDefaults.put("noAlarmSoundDuringMeetings", 0L);
			m_hashDefaults.put("ringAlarmInNative", 0L);
			m_hashDefaults.put("snoozeNotification", 0L);
			m_hashDefaults.put("alarmDefault", -1L);
			m_hashDefaults.put("alarmAlldayDefault", -1L);
			m_hashDefaults.put("alarmTimeCompensation", 0L);
			m_hashDefaults.put("firstDayOfWeek", 1L); // Calendar.SUNDAY, the default of the other readers
			m_hashDefaults.put("cloudSyncA", 1L); // 1 two-way: every type syncs
			m_hashDefaults.put("cloudSyncD", 1L);
			m_hashDefaults.put("cloudSyncT", 1L);
			m_hashDefaults.put("cloudSyncM", 1L);
			m_hashDefaults.put("cloudSyncH", 1L);
			m_hashDefaults.put("calendarShowCompleted", 1L); // 1 all, as getInternalEvents
			m_hashDefaults.put("taskShowCompleted", 1L);
			m_hashDefaults.put("pushSync", 1L);
			m_hashDefaults.put("syncType", 8L); // cloud
			m_hashDefaults.put("syncAndroidContactsToPC", 1L);
			m_hashDefaults.put("weekendColorThemeBlack", 2L); // dark
			m_hashDefaults.put("weekendColorThemeWhite", 2L);
			m_hashDefaults.put("memoPrimarySort", "subject");
			m_hashDefaults.put("languageCode", null); // none: the device's language
		}
	}

	// =============================================================================================
	// Templates, expense lists, autocomplete, ringtones, deleted records
	// =============================================================================================
	public static final class Template implements BaseColumns
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/template");

		/**
		 * 0 id, 1 name, 2 record type, 3 the record as JSON.
		 */
		public static final String[] FIELDS_ALL = new String[] { _ID, "name", "recordType", "data", "modifiedHH" };
	}

	public static final class ExpenseCurrency implements BaseColumns
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/expensecurrency");

		public static final String[] FIELDS_ALL = new String[] { _ID, "name", "digits", "readOnly" };
	}

	public static final class ExpenseTypes implements BaseColumns
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/expensetypes");

		public static final String[] FIELDS_ALL = new String[] { _ID, "name" };
	}

	public static final class ExpenseMethods implements BaseColumns
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/expensemethods");

		public static final String[] FIELDS_ALL = new String[] { _ID, "name" };
	}

	public static final class Autocomplete implements BaseColumns
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/autocomplete");

		public static final String[] FIELDS_ALL = new String[] { _ID, "fieldID", "value" };
	}

	public static final class Ringtones
	{
		/**
		 * 1 the ringtone's URI, 6 its title. Queried without a projection map.
		 */
		public static final String[] FIELDS_ALL = new String[] { "autoid", "id", "phone1", "phone2", "phone3", "file", "title", "category" };
	}

	public static final class Deleted
	{
		/**
		 * 6 the wireless id the syncs send as deleted. Queried without a projection map.
		 */
		public static final String[] DELETED_FIELDS_ALL = new String[] { "autoid", "recordType", "modifiedHH", "recordId", "id", "externalId", "wirelessID" };
	}
}
