package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class to read and write database information
 */
public class ClSqlDatabase 
{	// .. VCard Functions ........................................................
	public String createVCard(long lID)
	{	String sFilename = null;
		
		StringBuilder sb = new StringBuilder();
		ClxSimpleDateFormat sdfDateTime = new ClxSimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		ClxSimpleDateFormat sdfDate = new ClxSimpleDateFormat("yyyy-MM-dd");
		Cursor csrContacts = getContact(lID);
		
		if(csrContacts != null)
		{	if(csrContacts.moveToFirst())
			{	String sNFull = null;
				String sN = "";
				String sOrg = null;
				String sFileName = null;
				
				// .. Only add the separator when there is a last name (column 15 = last name, 13 = first name)
				sN = convertVCardString(csrContacts.getString(15));
				if(sN != null && sN.length() > 0)
					sN += ";";
				sN += convertVCardString(csrContacts.getString(13));
				
				sNFull = csrContacts.getString(13);
				if(sNFull != null && sNFull.length() > 0)
					sNFull += " ";
				sNFull += csrContacts.getString(15);
				
				// .. Grab organization for use in ORG line and filename
				sOrg = csrContacts.getString(77);
				
				// .. TODO: Encode foreign characters
				sb.append("BEGIN:VCARD\r\nVERSION:3.0");
				
				// The parts of N were already escaped above, so conversion is off here; otherwise
				// the ";" separator would become "=3B". With last name "Smith" and first name
				// "Ann" this writes "N:Smith;Ann", and with no last name just "N:Ann".
				addVCardString(sb, "N", sN, false);
				addVCardString(sb, "FN", sNFull);
				addVCardString(sb, "NICKNAME", csrContacts.getString(19));
				addVCardString(sb, "TITLE", csrContacts.getString(78));
				addVCardString(sb, "ORG", sOrg);

				// .. Translate the semi-colon separated list into comma separated
				String sCategories = csrContacts.getString(127);
				if(sCategories != null && sCategories.length() > 0)
				{	// .. Replace semi-colons
					// Example: ";Work;Home;" becomes "Work,Home" after the replace and trimming
					// below.
					sCategories = sCategories.replace(";", ",");
					
					// .. Remove any starting commas
					while(sCategories.startsWith(","))
						sCategories = sCategories.substring(1);
						
					// .. Remove any ending commas
					while(sCategories.endsWith(","))
						sCategories = sCategories.substring(0, sCategories.length() -1);
				}
				addVCardString(sb, "CATEGORIES", sCategories);

				addVCardString(sb, "NOTE", csrContacts.getString(79));
				Date dtBirthday = CL_Tables.ClxContacts.convertBirthdayAnniversary(csrContacts.getString(105));
				// A zero time is treated as no birthday.
				if(dtBirthday != null && dtBirthday.getTime() != 0)
					addVCardString(sb, "BDAY", sdfDate.format(dtBirthday));

				addVCardString(sb, "EMAIL;PREF;INTERNET", csrContacts.getString(9));
				addVCardString(sb, "EMAIL;PREF;INTERNET", csrContacts.getString(10));
				addVCardString(sb, "EMAIL;PREF;INTERNET", csrContacts.getString(11));
				
				// .. Add all of our phone fields
				for(int i = 0; i < 10; i++)
					addVCardPhone(sb, csrContacts.getLong(CL_Tables.ClxContacts.getPhoneLabelCol(i + 1)), csrContacts.getString(CL_Tables.ClxContacts.getPhoneValueCol(i + 1)));
				
				// .. Add all the URLs
				for(int i = 0; i < 3; i++)
					addVCardString(sb, "URL;WORK", csrContacts.getString(CL_Tables.ClxContacts.getURLURLCol(i + 1)));
				
				// .. Add all the addresses
				for(int i = 0; i < 3; i++)
					addVCardAddress(sb, csrContacts.getLong(CL_Tables.ClxContacts.getAddressLabelCol(i + 1)), null, null, csrContacts.getString(CL_Tables.ClxContacts.getAddressStreetAddressCol(i + 1)), csrContacts.getString(CL_Tables.ClxContacts.getAddressCityCol(i + 1)), csrContacts.getString(CL_Tables.ClxContacts.getAddressStateCol(i + 1)), csrContacts.getString(CL_Tables.ClxContacts.getAddressZipCodeCol(i + 1)), csrContacts.getString(CL_Tables.ClxContacts.getAddressCountryCol(i + 1)));

				sb.append("\r\nREV:" + sdfDateTime.format(System.currentTimeMillis()));
				
				sb.append("\r\nEND:VCARD");

				// .. Create Filename
				if(sNFull != null && sNFull.length() > 0)
					sFileName = sNFull + ".vcf";
				// Falls back to the organization only when there is no full name.
				if((sFileName == null || sFileName.length() == 0) && sOrg != null && sOrg.length() > 0)
					sFileName = sOrg + ".vcf";
				
				// .. Clean up filename
				if(sFileName != null && sFileName.length() > 0)
				{	sFileName = sFileName.replace("/", "");
					sFileName = sFileName.replace("\\", "");
					sFileName = sFileName.replace("..", "");
					sFileName = sFileName.replace("~", "");
				}
				// Both the name and the organization were empty.
				if(sFileName == null || sFileName.length() == 0)
					sFileName = "contact.vcf";
				
				sFilename = App.getStorageLocationDb() + "/" + sFileName;
				// When the named write fails, the card goes to contact.vcf, and that path is
				// returned whether or not this second write succeeds.
				if(!Utility.stringToFile(sFilename, sb.toString(), false)) // if we can't use unique name, use contact.vcf
				{	sFilename = App.getStorageLocationDb() + "/contact.vcf";
					Utility.stringToFile(sFilename, sb.toString(), false);
				}
			}
			
			// The cursor is closed even when there is no row; the method then returns null.
			csrContacts.close();
		}
		
		return(sFilename);
	}

	protected void addVCardString(StringBuilder sb, String sName, String sValue)
	{	this.addVCardString(sb, sName, sValue, true);
	}
	
	protected void addVCardString(StringBuilder sb, String sName, String sValue, boolean bConvert)
	{	if(sValue != null && sValue.length() > 0)
			sb.append("\r\n" + sName + ":" + (bConvert ? convertVCardString(sValue) : sValue).trim());
	}
	
	/** Convert any escape characters that are in our value */
	protected String convertVCardString(String sValue)
	{	if(sValue == null || sValue.length() == 0)
			return(sValue);

		// .. The order here is important, otherwise the first conversion may modify later conversions
		sValue = sValue.replace("\\", "\\\\");	// Convert to two backslash character sequence
		sValue = sValue.replace("\r\n", "\n");	// Convert carriage return and line feed to line feed
		sValue = sValue.replace("\r", "\n");	// Convert carriage return to line feed (just in case)
		sValue = sValue.replace("\n", "\\n");	// Convert line feed to \n
		// "=" is escaped before ";" so the "=" inside the "=3B" produced next is not escaped a
		// second time.
		sValue = sValue.replace("=", "=3D");
		sValue = sValue.replace(";", "=3B");
		
		
		return(sValue);
	}
	
	protected void addVCardPhone(StringBuilder sb, long lPhoneType, String sValue)
	{	String sType = null;
		
		switch((int)lPhoneType)
		{
		case 1:
			sType = "home,voice";
			break;
		case 2:
			sType = "cell,voice";
			break;
		case 3:
			sType = "work,voice";
			break;
		case 4:
			sType = "fax,work,voice";
			break;
		case 5:
			sType = "fax,home,voice";
			break;
		case 6:
			sType = "pager,voice";
			break;
		case 9:
			sType = "car,voice";
			break;
		case 11:
			sType = "isdn,voice";
			break;
		case 17:
			sType = "cell,work,voice";
			break;
		case 18:
			sType = "pager,work,voice";
			break;
		case 20:
			sType = "msg";
			break;
		}

		addVCardString(sb, "TEL;TYPE=" + sType, sValue);
	}
	
	protected void addVCardAddress(StringBuilder sb, long lAddressType, String sPBox, String sExt, String sStreet, String sCity, String sState, String sZip, String sCountry)
	{	String sType = null;
		switch((int)lAddressType)
		{
		case 1:
			sType = "home";
			break;
		case 2:
			sType = "work";
			break;
		case 3:
			sType = "postal";
			break;
		}
		
		String sValue = "";
		
		if(sPBox != null)
			sValue += convertVCardString(sPBox);
		sValue += ";";
		
		if(sExt != null)
			sValue += convertVCardString(sExt);
		sValue += ";";
		
		if(sStreet != null)
			sValue += convertVCardString(sStreet);
		sValue += ";";
		
		if(sCity != null)
			sValue += convertVCardString(sCity);
		sValue += ";";
		
		if(sState != null)
			sValue += convertVCardString(sState);
		sValue += ";";
		
		if(sZip != null)
			sValue += convertVCardString(sZip);
		sValue += ";";
		
		if(sCountry != null)
			sValue += convertVCardString(sCountry);
		// Seven empty parts leave only the six separators; a null value makes addVCardString skip
		// the ADR line.
		if(sValue.equalsIgnoreCase(";;;;;;"))
			sValue = null;
		
		// Each part was escaped on its own, so conversion is off to keep the ";" separators.
		addVCardString(sb, "ADR;TYPE=" + sType, sValue, false);
	}
	
	public ContentValues parseVCard(String sVCard)
	{	ClxSimpleDateFormat sdfDate = new ClxSimpleDateFormat("yyyy-MM-dd");
		
		if(sVCard == null || sVCard.length() == 0)
			return(null);
		
		VCardData vcard = new VCardData();
		boolean b = vcard.parseVCard(sVCard);
		// Returns null when parsing fails or the version is not 2.1, 3.0 or 4.0.
		if(b == false || (!vcard.Version.equalsIgnoreCase("2.1") && !vcard.Version.equalsIgnoreCase("3.0") && !vcard.Version.equalsIgnoreCase("4.0") ))
		{	if(b == false)
				Log.d("ClSqlDatabase", "parseVCard() failed to parse");
			else
				Log.d("ClSqlDatabase", "parseVCard() unsupported vcard version: " + vcard.Version);
			return(null);
		}
		
		ContentValues cv = new ContentValues();
		String sN = vcard.getValue("N");
		if(sN != null && sN.length() > 0)
		{	String asN[] = sN.split(";");
			if(asN.length >= 1)
				cv.put("lastName", asN[0]);
			if(asN.length >= 2)
				cv.put("firstName", asN[1]);
			if(asN.length >= 3)
				cv.put("middleName", asN[2]);
			if(asN.length >= 4)
				cv.put("prefix", asN[3]);
			if(asN.length >= 5)
				cv.put("suffix", asN[4]);
		}
		
		String sFullName = vcard.getValue("FN");
		if(sFullName != null && sFullName.length() > 0)
			cv.put("fullName", sFullName);
		
		String sOrg = vcard.getValue("ORG");
		if(sOrg != null && sOrg.length() > 0)
		{	// .. Strip off any ending separators
			// Example: "Acme;;" is stored as "Acme".
			while(sOrg.endsWith(";"))
				sOrg = sOrg.substring(0, sOrg.length() - 1);
			
			cv.put("companyName", sOrg);
		}
		
		String sNickname = vcard.getValue("NICKNAME");
		if(sNickname != null && sNickname.length() > 0)
			cv.put("nickname", sNickname);
		
		String sTitle = vcard.getValue("TITLE");
		if(sTitle != null && sTitle.length() > 0)
			cv.put("jobTitle", sTitle);
		
		String sCategories = vcard.getValue("CATEGORIES");
		if(sCategories != null && sCategories.length() > 0)
		{	// .. Replace commas with semi-colon separators
			// Stored both as the normalized semicolon list and as its first category alone.
			sCategories = sCategories.replace(",", ";");
			cv.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategories));
			cv.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategories));
		}
		
		String sNote = vcard.getValue("NOTE");
		if(sNote != null && sNote.length() > 0)
			cv.put("notes", sNote);

		String sBday = vcard.getValue("BDAY");
		if(sBday != null && sBday.length() > 0 && sBday != null)
		{	try
			{	if(sBday.length() > 0)
					cv.put("birthday", CL_Tables.ClxContacts.convertBirthdayAnniversary(sdfDate.parse(sBday)));
			}
			catch(ParseException e)
			{	Log.e("ClSqlDatabase", "parseVCard() birthday parse (" + sBday + ")", e);
			}
		}
		
		// .. Grab all the URLs
		int iURLIndex = 0;
		String sURL = vcard.getValue("URL", iURLIndex);
		String sURLType = vcard.getValue("TYPE", iURLIndex);
		// Insert indices start at 1 and only advance when a helper accepts a value. The grouped
		// item loop below keeps using the same counters, so its entries fill the next free slots.
		int iURLInsertIndex = 1;
		while(sURL != null)
		{	if(parseVCardURL(sURL, sURLType, cv, iURLInsertIndex))
				iURLInsertIndex++;
	
			iURLIndex++;
			sURL = vcard.getValue("URL", iURLIndex);
			sURLType = vcard.getValue("TYPE", iURLIndex);
		}
		
		// .. Grab all the email fields
		int iEmailIndex = 0;
		String sEmail = vcard.getValue("EMAIL", iEmailIndex);
		String sEmailType = vcard.getType("EMAIL", iEmailIndex);
		int iEmailInsertIndex = 1;
		while(sEmail != null)
		{	if(parseVCardEmail(sEmail, sEmailType, cv, iEmailInsertIndex))
				iEmailInsertIndex++;
	
			iEmailIndex++;
			sEmail = vcard.getValue("EMAIL", iEmailIndex);
			sEmailType = vcard.getType("EMAIL", iEmailIndex);
		}
		
		// .. Grab all the phone fields
		int iTelIndex = 0;
		String sTel = vcard.getValue("TEL", iTelIndex);
		String sTelType = vcard.getType("TEL", iTelIndex);
		int iTelInsertIndex = 1;
		while(sTel != null)
		{	if(parseVCardPhone(sTel, sTelType, cv, iTelInsertIndex))
				iTelInsertIndex++;

			iTelIndex++;
			sTel = vcard.getValue("TEL", iTelIndex);
			sTelType = vcard.getType("TEL", iTelIndex);
		}
		
		// .. Grab all the address fields
		int iAddressIndex = 0;
		String sADR = vcard.getValue("ADR", iAddressIndex);
		String sADRType = vcard.getType("ADR", iAddressIndex);
		int iAddressInsertIndex = 1;
		while(sADR != null)
		{	if(parseVCardAddress(sADR, sADRType, cv, iAddressInsertIndex))
				iAddressInsertIndex++;

			iAddressIndex++;
			sADR = vcard.getValue("ADR", iAddressIndex);
			sADRType = vcard.getType("ADR", iAddressIndex);
		}

		// .. Keep a list of which items we support
		String sSupported = ",N,FN,ORG,NICKNAME,TITLE,CATEGORIES,NOTE,BDAY,EMAIL,TEL,ADR,";
		
		// .. Grab all the ITEM lines
		int iVCardLineCount = vcard.getVCardLineSize();
		for(int iVCardLine = 0; iVCardLine < iVCardLineCount; iVCardLine++)
		{	VCardData.VCardLine vcline = vcard.getVCardLine(iVCardLine);
			// A grouped line such as "item1.EMAIL" splits at the first dot into "item1" and
			// "EMAIL". A name that starts with the dot is ignored.
			if(vcline.Name.toLowerCase().startsWith("item") && vcline.Name.indexOf(".") > 0)
			{	int iDotIndex = vcline.Name.indexOf(".");
				String sItemIndex = vcline.Name.substring(0, iDotIndex);
				String sName = vcline.Name.substring(iDotIndex + 1);
				
				if(sName != null && sName.length() > 0)
				{	String sValue = vcline.Values.get("VALUE");
					String sType = vcline.Values.get("TYPE");
					
					if(sName.equalsIgnoreCase("EMAIL"))
					{	if(parseVCardEmail(sValue, sType, cv, iEmailInsertIndex))
							iEmailInsertIndex++;
						// The grouped name is added so the check at the end does not log it as
						// unsupported.
						sSupported += vcline.Name + ",";
					}
					else if(sName.equalsIgnoreCase("ADR"))
					{	if(parseVCardAddress(sValue, sType, cv, iAddressInsertIndex))
							iAddressInsertIndex++;
						sSupported += vcline.Name + ",";
					}
					else if(sName.equalsIgnoreCase("TEL"))
					{	if(parseVCardPhone(sValue, sType, cv, iTelInsertIndex))
							iTelInsertIndex++;
						sSupported += vcline.Name + ",";
					}
					else if(sName.equalsIgnoreCase("URL"))
					{	if(parseVCardURL(sValue, sType, cv, iURLInsertIndex))
							iURLInsertIndex++;
						sSupported += vcline.Name + ",";
					}
				}
			}
		}
		
		// .. Fill out any missing fields
		if(!cv.containsKey("fullName"))
			cv.put("fullName", CL_Tables.ClxContacts.createFullName(cv.getAsString("firstName"), cv.getAsString("middleName"), cv.getAsString("lastName"), cv.getAsString("prefix"), cv.getAsString("suffix")));
		// Built from the name parts only when the card did not supply the field.
		if(!cv.containsKey("displayText"))
			cv.put("displayText", CL_Tables.ClxContacts.createFileAs(cv.getAsString("firstName"), cv.getAsString("middleName"), cv.getAsString("lastName"), cv.getAsString("companyName")));
		
		// .. Loop through and make sure we caught everything
		iVCardLineCount = vcard.getVCardLineSize();
		for(int iVCardLine = 0; iVCardLine < iVCardLineCount; iVCardLine++)
		{	VCardData.VCardLine vcline = vcard.getVCardLine(iVCardLine);
			if(sSupported.indexOf(vcline.Name) < 0)
				Log.d("ClSqlDatabase", "Unsupported VCard line: " + vcline.Name + "[" + vcline.Values.toString() + "]");
		}
		
		return(cv);
	}

	protected boolean parseVCardEmail(String sValue, String sType, ContentValues cv, int iIndex)
	{	
		// Only three email slots exist; the caller's index stops advancing once this returns
		// false. Every email gets label 2.
		if(iIndex > 3)
			return(false);
		
		cv.put(CL_Tables.ClxContacts.getEmailLabel(iIndex), 2);
		cv.put(CL_Tables.ClxContacts.getEmailValue(iIndex), sValue);
		return(true);
	}
	
	protected boolean parseVCardAddress(String sValue, String sType, ContentValues cv, int iIndex)
	{	
		// Parts are PO box, extended, street, city, state, zip, country. String.split drops
		// trailing empty parts, so the zip part must be non-empty to reach six parts; shorter
		// values are rejected and take no slot.
		if(iIndex <= 3 && sValue != null && sValue.length() > 0)
		{	String asAddress[] = sValue.split(";");
			if(asAddress.length >= 6)
			{	// .. See which type of address we can support
				// Wrapping in commas matches whole tokens only. WORK is tested before HOME, so
				// "HOME,WORK" gives 2; no match falls back to postal 3.
				String sTypeUC = "," + sType.toUpperCase() + ",";
				int iLabel = 3;	// Default to postal
				if(sTypeUC.indexOf(",WORK,") >= 0)
					iLabel = 2;
				else if(sTypeUC.indexOf(",HOME,") >= 0)
					iLabel = 1;
				
				cv.put(CL_Tables.ClxContacts.getAddressLabel(iIndex), iLabel);
				cv.put(CL_Tables.ClxContacts.getAddressStreetAddress(iIndex), asAddress[2]);
				cv.put(CL_Tables.ClxContacts.getAddressCity(iIndex), asAddress[3]);
				cv.put(CL_Tables.ClxContacts.getAddressState(iIndex), asAddress[4]);
				cv.put(CL_Tables.ClxContacts.getAddressZipCode(iIndex), asAddress[5]);
				if(asAddress.length >= 7)
					cv.put(CL_Tables.ClxContacts.getAddressCountry(iIndex), asAddress[6]);
				
				// .. Include the free form address
				cv.put(CL_Tables.ClxContacts.getAddressFreeFormAddress(iIndex), CL_Tables.ClxContacts.createFullAddress(cv.getAsString(CL_Tables.ClxContacts.getAddressStreetAddress(iIndex)), cv.getAsString(CL_Tables.ClxContacts.getAddressCity(iIndex)), cv.getAsString(CL_Tables.ClxContacts.getAddressState(iIndex)), cv.getAsString(CL_Tables.ClxContacts.getAddressZipCode(iIndex)), cv.getAsString(CL_Tables.ClxContacts.getAddressCountry(iIndex))));
				
				return(true);
			}
		}
	
		return(false);
	}
	
	protected boolean parseVCardPhone(String sValue, String sType, ContentValues cv, int iIndex)
	{	
		// Ten phone slots, the same number createVCard writes out.
		if(iIndex <= 10)
		{	String sTypeUC = "," + sType.toUpperCase() + ",";

			int iLabel = 7;
			// Combined types are tested before plain WORK or HOME, so "WORK,FAX" gives 4 rather
			// than 3. Anything unmatched keeps the default label 7.
			if(sTypeUC.indexOf(",HOME,") >= 0 && sTypeUC.indexOf(",FAX,") >= 0)
				iLabel = 5;
			else if(sTypeUC.indexOf(",WORK,") >= 0 && sTypeUC.indexOf(",FAX,") >= 0)
				iLabel = 4;
			else if(sTypeUC.indexOf(",WORK,") >= 0 && sTypeUC.indexOf(",CELL,") >= 0)
				iLabel = 17;
			else if(sTypeUC.indexOf(",WORK,") >= 0 && sTypeUC.indexOf(",PAGER,") >= 0)
				iLabel = 18;
			else if(sTypeUC.indexOf(",WORK,") >= 0)
				iLabel = 3;
			else if(sTypeUC.indexOf(",HOME,") >= 0)
				iLabel = 1;
			else if(sTypeUC.indexOf(",ISDN,") >= 0)
				iLabel = 11;
			else if(sTypeUC.indexOf(",CELL,") >= 0)
				iLabel = 2;
			else if(sTypeUC.indexOf(",MSG,") >= 0)
				iLabel = 20;
			else if(sTypeUC.indexOf(",PAGER,") >= 0)
				iLabel = 6;
			
			// .. See if they added a tel: or uri: prefix
			if(sValue.toLowerCase().startsWith("uri:"))
				sValue = sValue.substring(4);
			// Runs after the "uri:" strip, so "uri:tel:+15551234" ends up as "+15551234".
			if(sValue.toLowerCase().startsWith("tel:"))
				sValue = sValue.substring(4);
			sValue = sValue.trim();

			cv.put(CL_Tables.ClxContacts.getPhoneLabel(iIndex), iLabel);
			cv.put(CL_Tables.ClxContacts.getPhoneValue(iIndex), sValue);
		}
		else
			return(false);
		
		return(true);
	}
	
	protected boolean parseVCardURL(String sValue, String sType, ContentValues cv, int iIndex)
	{	
		if(iIndex > 3)
			return(false);
		
		// Every URL gets label 5, whatever its type.
		cv.put(CL_Tables.ClxContacts.getURLLabel(iIndex), 5);
		cv.put(CL_Tables.ClxContacts.getURLURL(iIndex), sValue);
		return(true);
	}
	
	/** Converts an offset like -18000000 to a string "-0500" */
	protected String offsetToString(int iOffsetMs)
	{	int iOffsetTotalMins = iOffsetMs / 60000;
		boolean bNegative = false;
		
		if(iOffsetTotalMins < 0)
		{	iOffsetTotalMins *= -1;
			bNegative = true;
		}
		
		String sHours = Integer.toString(iOffsetTotalMins / 60);
		if(sHours.length() == 1)
			sHours = "0" + sHours;
		String sMins  = Integer.toString(iOffsetTotalMins % 60);
		if(sMins.length() == 1)
			sMins = "0" + sMins;
		
		String sTimeZone = sHours + sMins;
		if(bNegative == true)
			sTimeZone = "-" + sTimeZone;
		
		return(sTimeZone);
	}
	
	/** Converts a daylight savings time calendar object into an RRULE */
	protected String calDSTToRRule(Calendar cal)
	{	String sRRule = "FREQ=YEARLY;";
		
		// .. Which week of month
		int iWeekOfMonth = (cal.get(Calendar.DAY_OF_MONTH) / 7) + 1;
		sRRule += "BYDAY=" + iWeekOfMonth;
		// .. Which day of week (MO)nday, (TU)esday, (WE)dnesday, (TH)ursday, (FR)iday, (SA)turday, (SU)nday.
		int iDOW = cal.get(Calendar.DAY_OF_WEEK);
		switch(iDOW)
		{
		case Calendar.MONDAY:
			sRRule += "MO";
			break;
		case Calendar.TUESDAY:
			sRRule += "TU";
			break;
		case Calendar.WEDNESDAY:
			sRRule += "WE";
			break;
		case Calendar.THURSDAY:
			sRRule += "TH";
			break;
		case Calendar.FRIDAY:
			sRRule += "FR";
			break;
		case Calendar.SATURDAY:
			sRRule += "SA";
			break;
		case Calendar.SUNDAY:
			sRRule += "SU";
			break;
		}
		
		// .. Which month
		int iMonth = cal.get(Calendar.MONTH) + 1;
		sRRule += ";BYMONTH=" + iMonth;
		
		return(sRRule);
	}

	/**
	 * Finds the same weekday occurrence in iYear, at midnight in cal's time zone. Example: a
	 * Sunday on 10 March gives week offset 1, so the result is the first Sunday of March in iYear
	 * plus 7 days.
	 */
	protected Calendar calDSTToDate(Calendar cal, int iYear)
	{	int iWeekOfMonth;
		Calendar test = Calendar.getInstance(cal.getTimeZone());
		
		test.set(Calendar.YEAR, iYear);
		test.set(Calendar.MONTH, cal.get(Calendar.MONTH));
		test.set(Calendar.DAY_OF_MONTH, 1);
		test.set(Calendar.HOUR_OF_DAY, 0);
		test.set(Calendar.MINUTE, 0);
		test.set(Calendar.SECOND, 0);
		test.set(Calendar.MILLISECOND, 0);
		// No +1 here, unlike calDSTToRRule, because this counts weeks added after the first
		// matching weekday.
		iWeekOfMonth = cal.get(Calendar.DAY_OF_MONTH) / 7;
		
		// .. Advance to the first matching day of the week
		while(test.get(Calendar.DAY_OF_WEEK) != cal.get(Calendar.DAY_OF_WEEK))
			test.add(Calendar.DATE, 1);
		
		test.add(Calendar.DATE, iWeekOfMonth * 7);
		
		return(test);
	}

	/** Writes the specified event to a VCal file and returns its path; version 1 only when iVCalVersion is 1, the time zone only when it is 2 or above */
	public String createVCal(long lEvent, int iVCalVersion)
	{	String sFilename = null;
		VCalData vcal = new VCalData();
		TimeZone tz = TimeZone.getDefault();
		Cursor csrEvent = getEvent(lEvent);
		
		if(csrEvent != null)
		{	if(csrEvent.moveToFirst())
			{	VCalData.VEntry vcEvent = new VCalData.VEntry("VCALENDAR");
				String sExtension = ".vcs";
				
				// Version 1 writes a .vcs file; any other value writes version 2.0 and a .ics
				// file.
				if(iVCalVersion == 1)
				{	vcEvent.add(new VCalData.VLine("VERSION", "1.0"));
					sExtension = ".vcs";
				}
				else
				{	vcEvent.add(new VCalData.VLine("VERSION", "2.0"));
					sExtension = ".ics";
				}
				
				vcal.add(vcEvent);
				
				// The time zone block is written only for version 2 and above.
				if(iVCalVersion >= 2)
					vcEvent.add(createTimeZoneVCal(tz));
				
				vcEvent.add(createEventVCal(csrEvent, iVCalVersion));
				sFilename = App.getStorageLocationDb() + "event_" + lEvent + sExtension;
				Utility.stringToFile(sFilename, vcal.toVCalString(), false);
			}
			csrEvent.close();
		}
		
		return(sFilename);
	}

	/** Writes the specified task to a VCal file and returns its path */
	public String createVCalTask(long lTask)
	{	String sFilename = null;
		VCalData vcal = new VCalData();
		TimeZone tz = TimeZone.getDefault();
		Cursor csrTask = getTask(lTask);
		
		if(csrTask != null)
		{	if(csrTask.moveToFirst())
			{	VCalData.VEntry vcEvent = new VCalData.VEntry("VCALENDAR");
				
				// Tasks are always written as version 2.0 with no time zone block.
				vcEvent.add(new VCalData.VLine("VERSION", "2.0"));
				vcal.add(vcEvent);
				vcEvent.add(createTaskVCal(csrTask));
				sFilename = App.getStorageLocationDb() + "task_" + lTask + ".vcs";
				Utility.stringToFile(sFilename, vcal.toVCalString(), false);
			}
			csrTask.close();
		}
		
		return(sFilename);
	}
}
