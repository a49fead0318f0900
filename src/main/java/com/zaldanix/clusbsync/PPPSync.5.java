package com.zaldanix.clusbsync;

import android.content.ContentValues;
import com.zaldanix.ppp.Helper;
import java.util.ArrayList;
import java.util.Hashtable;

public class PPPSync 
{
	private Hashtable<String,Long> m_mapWirelessToAutoidA = null; //Mapping of wirelessID's on remote device to autoid on database
	private Hashtable<String,Long> m_mapWirelessToAutoidD = null; //Mapping of wirelessID's on remote device to autoid on database
	private Hashtable<String,Long> m_mapWirelessToAutoidT = null; //Mapping of wirelessID's on remote device to autoid on database
	private Hashtable<String,Long> m_mapWirelessToAutoidM = null; //Mapping of wirelessID's on remote device to autoid on database
	private Hashtable<String,Long> m_mapWirelessToAutoidH = null; //Mapping of wirelessID's on remote device to autoid on database
	/**
	 * Used as a set of autoids written during this sync; the value is always true.
	 */
	private Hashtable<Long,Boolean> m_mapSyncedAutoidA = null; //Mapping of autoid's who just synced
	private Hashtable<String,Long> m_mapTempIDToAutoIDD = null; //Mapping of templateid's who just synced to their autoid
	private String[] m_sUserLabels = new String[9];
	public long m_lSyncStart = 0; //Specifies the time the sync started (for modifiedHH field)
	
	/**
	 * Link strings of one contact, keyed by its local autoid.
	 */
	public static class LinkInfo
	{
		long lId;
		String sNames;
		String sPhones;
		String sEmails;
	}
	public ArrayList<LinkInfo> m_listLinkInfo = new ArrayList<LinkInfo>();
	
	/**
	 * Returns the autoid for a Device Type (D, A, etc...) and a Device ID.
	 * @param iDeviceType
	 * @param sDeviceId
	 * @return the autoid, or 0 if none was found
	 */
	protected long getAutoIdFromPPPId(int iDeviceType, String sDeviceId)
	{
		Long lAutoId = null;
		
		//Get the mapping between the remote device ids and local database autoids if we haven't already
		switch (iDeviceType)
		{
		case 'A' :
			// Each map is built once per instance, on first use for its type, and reused for every
			// later lookup.
			if (m_mapWirelessToAutoidA == null)
				m_mapWirelessToAutoidA = buildWirelessIdMap('A');
			
			lAutoId = m_mapWirelessToAutoidA.get(sDeviceId);
			break;
			
		case 'T' :
			if (m_mapWirelessToAutoidT == null)
				m_mapWirelessToAutoidT = buildWirelessIdMap('T');
			
			lAutoId = m_mapWirelessToAutoidT.get(sDeviceId);
			break;

		case 'D' :
			if (m_mapWirelessToAutoidD == null)
			{
				m_mapWirelessToAutoidD = buildWirelessIdMap('D');
			}
			
			lAutoId = m_mapWirelessToAutoidD.get(sDeviceId);

			//See if the current (new) record refers to another new record...
			if (lAutoId == null && m_mapTempIDToAutoIDD != null)
			{
				lAutoId = m_mapTempIDToAutoIDD.get(sDeviceId);
			}
			break;

		case 'M' :
				if (m_mapWirelessToAutoidM == null)
					m_mapWirelessToAutoidM = buildWirelessIdMap('M');
				
				lAutoId = m_mapWirelessToAutoidM.get(sDeviceId);
				break;
		case 'H' :
			if (m_mapWirelessToAutoidH == null)
				m_mapWirelessToAutoidH = buildWirelessIdMap('H');
			
			lAutoId = m_mapWirelessToAutoidH.get(sDeviceId);
			break;
		// An unknown type leaves lAutoId null, so the result is 0, the same as "not found".
		default:
			break;
		}

		//No autoid found for sDeviceId
		if (lAutoId == null)
			return 0;
		else
			return lAutoId.longValue();
	}

	/**
	 * Updates or adds a contact from the given list of fields.
	 * @param lAutoId autoid of the record to update, or 0 to add a new one
	 * @param sDeviceId
	 * @param lDeviceId
	 * @param listFields
	 * @return Autoid where given record was placed
	 */
	protected long updateContact(long lAutoId, String sDeviceId, String lDeviceId, ArrayList<FieldInfo> listFields)
	{
		ContentValues cvContact = new ContentValues();
		int i;

		String sName = null;
		String sLastName = null;
		String sColumn = null;

		long lAutoID = lAutoId; 
		
		String[] sFreeFormAddress = new String[3];
		String[] sStreet1 = new String[3];
		String[] sStreet2 = new String[3];
		String[] sStreet3 = new String[3];
		String[] sCity = new String[3];
		String[] sState = new String[3];
		String[] sZip = new String[3];
		String[] sCountry = new String[3]; 
		
		String[] sPhone2 = new String[7];
		String[] sLabelPhone2 = new String[7];

		boolean bUsePhones = false;
		
		int iIMField = 0;
		int iIMProtocol = 0;
		int iIMLabel = 0;
		int iIndex = 0; //Array position of the current field, shared by address, phone and user label fields
		int iURLField = 1;
		int iPhoneField = 1;
		int iAddressLabel = 0;
		int iFlag;
		
		String sCategories = null; //Comma delimited category list
		String sCategoryName = null;
		String sCategoryFields = null; //Comma delimited list of custom fields that go with sCategoryName

		//Grab our linking information from the list of fields and store it temporarily 
		String sLinkNames = null;
		String sLinkPhones = null;
		String sLinkEmails = null;

		// Fields are handled in list order. A valid field 2 always wins as the display name: field
		// 102 only fills sName while it is still empty.
		for (i = 0; i < listFields.size(); i++)
		{
			FieldInfo fieldInfo = listFields.get(i);
			
			//Get the column name corresponding to the field position
			if (fieldInfo.m_lFieldID < 100000)
				sColumn = CL_Tables.ClxContacts.CONTACT_FIELDS_ALL[(int)fieldInfo.m_lFieldID];
				
			// Types 6 and 7 are dropped before any ID test, so they take precedence over every
			// branch below.
			if ((fieldInfo.m_iFieldType == 7) || (fieldInfo.m_iFieldType == 6))
			{
				//Do nothing here
			}
			else if ((fieldInfo.m_lFieldID == 105) || (fieldInfo.m_lFieldID == 106))
			{
				//Birthday and anniversary
				cvContact.put(sColumn, CL_Tables.ClxContacts.convertBirthdayAnniversary(
						(fieldInfo.m_sData != null) && (fieldInfo.m_sData.length() > 0) ? Helper.ConvertDate(fieldInfo.m_sData, 2, false) : null));
			}
			else if (fieldInfo.m_lFieldID == 127)
			{
				sCategories = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == 100004)
			{
				sCategoryName = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == 100005)
			{
				sCategoryFields = fieldInfo.m_sData;
			}
			//Use the name supplied by the device as the display text
			else if (fieldInfo.m_lFieldID == 2)
			{
				if ((fieldInfo.m_sData != null) && (fieldInfo.m_sData.length() > 0) && !fieldInfo.m_sData.equals("-"))
					sName = fieldInfo.m_sData;
			}
			//See if we are dealing with the user's custom field labels
			else if ((fieldInfo.m_lFieldID >= 100010) && (fieldInfo.m_lFieldID <= 100018))
			{
				// 100010 falls to the default and maps to slot 0. The range 100010 to 100018 thus
				// fills slots 0 to 8 of the nine user labels.
				switch ((int)fieldInfo.m_lFieldID)
				{
				case 100011:
					iIndex = 1;
					break;
				case 100012:
					iIndex = 2;
					break;
				case 100013:
					iIndex = 3;
					break;
				case 100014:
					iIndex = 4;
					break;
				case 100015:
					iIndex = 5;
					break;
				case 100016:
					iIndex = 6;
					break;
				case 100017:
					iIndex = 7;
					break;
				case 100018:
					iIndex = 8;
					break;
				default:
					iIndex = 0;
					break;
				}
				
				if (!((fieldInfo.m_sData == null) || (fieldInfo.m_sData.length() == 0) || fieldInfo.m_sData.equals("-")))
				{
					//Only replace a label that is still the default
					if (isUserLabelDefault(m_sUserLabels[iIndex]))
						m_sUserLabels[iIndex] = fieldInfo.m_sData;
				}
			}
			//IM fields
			else if ((fieldInfo.m_lFieldID == 86) || (fieldInfo.m_lFieldID == 87) || (fieldInfo.m_lFieldID == 88))
			{
				if (fieldInfo.m_lFieldID == 86)
					iIMField = 1;
				else if (fieldInfo.m_lFieldID == 87)
					iIMField = 2;
				else if (fieldInfo.m_lFieldID == 88)
					iIMField = 3;
				
				if ((fieldInfo.m_sData != null) && (fieldInfo.m_sData.length() > 0))
				{
					String sCustomLabel;
					
					// For example, "IM" on field 87 gives label 0, protocol -1 and custom label
					// "IMChat2"; on field 86 the custom label is "IMChat". Other names except "AOL
					// ICQ" reuse the label and protocol left from the previous IM field, because
					// these variables live outside the loop.
					if (fieldInfo.m_sData.equalsIgnoreCase("IM"))
					{
						if (iIMField == 1)
							iIMLabel = 1;
						else if (iIMField == 2)
							iIMLabel = 0;
						else if (iIMField == 3)
							iIMLabel = 2;
						
						iIMProtocol = -1;
						
						if (iIMField > 1)
							sCustomLabel = "IMChat" + Integer.toString(iIMField);
						else
							sCustomLabel = "IMChat";
					}
					else if (fieldInfo.m_sData.equalsIgnoreCase("AIM"))
					{
						iIMLabel = 1;
						sCustomLabel = null;
						iIMProtocol = 0;
					}
					else if (fieldInfo.m_sData.equalsIgnoreCase("MSN"))
					{
						iIMProtocol = 1;
						iIMLabel = 1;
						sCustomLabel = null;
					}
					else if (fieldInfo.m_sData.equalsIgnoreCase("Yahoo"))
					{
						iIMLabel = 1;
						sCustomLabel = null;
						iIMProtocol = 2;
					}
					else
					{
						sCustomLabel = null;
						if (fieldInfo.m_sData.equalsIgnoreCase("AOL ICQ"))
						{
							iIMProtocol = 6;
							iIMLabel = 1;
						}
					}
					
					cvContact.put(CL_Tables.ClxContacts.getIMLabel(iIMField), iIMLabel);
					cvContact.put(CL_Tables.ClxContacts.getIMServiceProtocol(iIMField), iIMProtocol);
					if (sCustomLabel != null)
						cvContact.put(CL_Tables.ClxContacts.getIMCustomLabel(iIMField), sCustomLabel);
				}
				else
				{
					// An empty service name stores label 1 and protocol 1.
					cvContact.put(CL_Tables.ClxContacts.getIMLabel(iIMField), 1);
					cvContact.put(CL_Tables.ClxContacts.getIMServiceProtocol(iIMField), 1);
				}
			}
			else if (fieldInfo.m_lFieldID == 100007)
			{
				sLinkNames = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == 100008)
			{
				sLinkPhones = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == 100009)
			{
				sLinkEmails = fieldInfo.m_sData;
			}
			else if (fieldInfo.m_lFieldID == 100020)
			{
				//We use the extra PPP phones if the PPP software sends them
				if (fieldInfo.m_sData.equalsIgnoreCase("1"))
					bUsePhones = true;
			}
			//Extra phone values
			else if ((fieldInfo.m_lFieldID >= 100021) && (fieldInfo.m_lFieldID <= 100027))
			{
				switch ((int)fieldInfo.m_lFieldID)
				{
				default:
				case 100021:
					iFlag = 0;
					break;
					
				case 100022:
					iFlag = 1;
					break;
					
				case 100023:
					iFlag = 2;
					break;
					
				case 100024:
					iFlag = 3;
					break;
					
				case 100025:
					iFlag = 4;
					break;
					
				case 100026:
					iFlag = 5;
					break;
					
				case 100027:
					iFlag = 6;
					break;
				}
				
				sPhone2[iFlag] = fieldInfo.m_sData;
				iIndex = iFlag;
			}
			//Extra phone labels
			else if ((fieldInfo.m_lFieldID >= 100028) && (fieldInfo.m_lFieldID <= 100034))
			{
				switch ((int)fieldInfo.m_lFieldID)
				{
				default:
				case 100028:
					iFlag = 0;
					break;
					
				case 100029:
					iFlag = 1;
					break;
					
				case 100030:
					iFlag = 2;
					break;
					
				case 100031:
					iFlag = 3;
					break;
					
				case 100032:
					iFlag = 4;
					break;
					
				case 100033:
					iFlag = 5;
					break;
					
				case 100034:
					iFlag = 6;
					break;
				}
				
				sLabelPhone2[iFlag] = fieldInfo.m_sData;
				iIndex = iFlag;
			}
			else if (fieldInfo.m_iFieldType == 0)
			{
				if (fieldInfo.m_lFieldID == 102)
				{
					sLastName = fieldInfo.m_sData;
					if (sName == null || sName.length() == 0)
						sName = fieldInfo.m_sData;
				}
				cvContact.put(sColumn, fieldInfo.m_sData);
			}
			else if (fieldInfo.m_iFieldType == 8) //URL
			{
				// Only the first three URL fields are stored; any further ones are dropped.
				if (iURLField <= 3)
				{
					cvContact.put(CL_Tables.ClxContacts.getURLURL(iURLField), fieldInfo.m_sData);
					cvContact.put(CL_Tables.ClxContacts.getURLLabel(iURLField), fieldInfo.m_iFlag);
					iURLField++;
				}
			}
			else if (fieldInfo.m_lFieldID == 100035)
			{
				//Picture fields are not stored
			}
			else if (fieldInfo.m_iFieldType == 1) //Phone number
			{
				// Up to ten non-empty phone numbers are kept, in arrival order.
				if (iPhoneField <= 10 && !fieldInfo.m_sData.equalsIgnoreCase(""))
				{
					cvContact.put(CL_Tables.ClxContacts.getPhoneValue(iPhoneField), fieldInfo.m_sData);
					cvContact.put(CL_Tables.ClxContacts.getPhoneLabel(iPhoneField), fieldInfo.m_iFlag);
					iPhoneField++;
				}
			}
			else if (fieldInfo.m_iFieldType == 2) //Address field
			{
				// Flag 1 goes to slot 1, flag 2 to slot 0 and flag 3 to slot 2. Any other flag
				// keeps whatever iIndex holds from the previous field.
				if (fieldInfo.m_iFlag == 1)
					iIndex = 1;
				else if (fieldInfo.m_iFlag == 2)
					iIndex = 0;
				else if (fieldInfo.m_iFlag == 3)
					iIndex = 2;

				switch ((int)fieldInfo.m_lFieldID)
				{
				case 56:
					sCountry[iIndex] = fieldInfo.m_sData;
					break;
					
				case 62:
					sFreeFormAddress[iIndex] = fieldInfo.m_sData;
					break;
					
				case 53:
					sCity[iIndex] = fieldInfo.m_sData;
					break;
					
				case 71:
					// m_iFlag2 picks the street line: 1 or less is the first line, 2 the second, 3
					// the third.
					if (fieldInfo.m_iFlag2 <= 1)
						sStreet1[iIndex] = fieldInfo.m_sData;
					else if (fieldInfo.m_iFlag2 == 2)
						sStreet2[iIndex] = fieldInfo.m_sData;
					else if (fieldInfo.m_iFlag2 == 3)
						sStreet3[iIndex] = fieldInfo.m_sData;
					break;
					
				case 68:
					sState[iIndex] = fieldInfo.m_sData;
					break;
					
				case 74:
					sZip[iIndex] = fieldInfo.m_sData;
					break;
				}
			}
		}
		
		//If the user didn't supply the displayName, generate a fileAs for them
		if (sName == null || sName.length() == 0 || sName.equals("-"))
		{
			String sFirstName = null;
			String sMiddleName = null;
			String sLastNameValue = null;
			String sCompanyName = null;
			
			if (cvContact.containsKey("firstName"))
				sFirstName = cvContact.getAsString("firstName");
			
			if (cvContact.containsKey("middleName"))
				sMiddleName = cvContact.getAsString("middleName");
			
			if (cvContact.containsKey("lastName"))
				sLastNameValue = cvContact.getAsString("lastName");

			if (cvContact.containsKey("companyName"))
				sCompanyName = cvContact.getAsString("companyName");
			
			sName = CL_Tables.ClxContacts.createFileAs(sFirstName, sMiddleName, sLastNameValue, sCompanyName);
		}
		
		cvContact.put("displayText", sName);

		//Process extra phones AND fax
		if (bUsePhones)
		{
			// Numbering restarts at 1, so the extra phones overwrite any phone columns filled from
			// type-1 fields in the loop above.
			iPhoneField = 1; //Phone number position for saving to database
			
			for (iFlag = 0; iFlag < sPhone2.length; iFlag++)
			{
				if (!(sPhone2[iFlag].equals("") || sPhone2[iFlag].equals("-")))
				{
					// Entries labelled "E-Mail" take no phone slot. Unrecognised labels get label
					// 7.
					if (sLabelPhone2[iFlag].equals("E-Mail"))
					{
						//Do nothing here
					}
					else
					{
						int iPhoneLabel;
						
						if (sLabelPhone2[iFlag].equals("Work"))
							iPhoneLabel = 3;
						else if (sLabelPhone2[iFlag].equals("Home"))
							iPhoneLabel = 1;
						else if (sLabelPhone2[iFlag].equals("Fax"))
							iPhoneLabel = 4;
						else if (sLabelPhone2[iFlag].equals("Main"))
							iPhoneLabel = 12;
						else if (sLabelPhone2[iFlag].equals("Pager"))
							iPhoneLabel = 6;
						else if (sLabelPhone2[iFlag].equals("Mobile"))
							iPhoneLabel = 2;
						else
							iPhoneLabel = 7;
						
						cvContact.put(CL_Tables.ClxContacts.getPhoneValue(iPhoneField), sPhone2[iFlag]);
						cvContact.put(CL_Tables.ClxContacts.getPhoneLabel(iPhoneField), iPhoneLabel);
						iPhoneField++;
					}
				}
			}
		}

		//Set the rest of the phone entries to blank
		for (int ii = iPhoneField; ii <= 10; ii++)
		{
			cvContact.put(CL_Tables.ClxContacts.getPhoneValue(ii), "");
			cvContact.put(CL_Tables.ClxContacts.getPhoneLabel(ii), 0);
		}

		//Set the address columns
		int iAddress = 1; //Address position for saving to database
		
		// Slots whose parts are all null or "-" are skipped, and the rest are written to
		// consecutive positions from 1. For example, if only slot 2 is filled, it becomes address
		// 1 with label 3. The label always equals the flag the slot was filled from.
		for (i = 0; i < 3; i++)
		{
			if (((sStreet1[i] != null) && !sStreet1[i].equals("-")) ||
				((sFreeFormAddress[i] != null) && !sFreeFormAddress[i].equals("-")) ||
				((sCity[i] != null) && !sCity[i].equals("-")) ||
				((sState[i] != null) && !sState[i].equals("-")) ||
				((sZip[i] != null) && !sZip[i].equals("-")) ||
				((sCountry[i] != null) && !sCountry[i].equals("-")))
			{
				String sStreet = "";
				
				if (sStreet1[i] != null)
					sStreet = sStreet1[i];
				
				if (sStreet2[i] != null)
				{
					if (sStreet == null)
						sStreet = "";
						
					// A newline is added only between two non-empty parts, so "Main St" and "Apt
					// 4" become "Main St\nApt 4".
					if ((sStreet != null) && (sStreet.length() > 0))
					{
						if ((sStreet2[i] != null) && (sStreet2[i].length() > 0))
							sStreet = sStreet + "\n";
					}
					sStreet = sStreet + sStreet2[i];
				}

				if (sStreet3[i] != null)
				{
					if (sStreet == null)
						sStreet = "";
					
					if ((sStreet != null) && (sStreet.length() > 0))
					{
						if ((sStreet3[i] != null) && (sStreet3[i].length() > 0))
							sStreet = sStreet + "\n";
					}
					sStreet = sStreet + sStreet3[i];
				}
				
				if (i == 0)
					iAddressLabel = 2;
				else if (i == 1)
					iAddressLabel = 1;
				else if (i == 2)
					iAddressLabel = 3;
				
				// A free-form address is composed from the parts only when the device sent none
				// for this slot.
				if ((sFreeFormAddress[i] == null) || (sFreeFormAddress[i].length() == 0))
					sFreeFormAddress[i] = CL_Tables.ClxContacts.createFullAddress(sStreet, sCity[i], sState[i], sZip[i], sCountry[i]);

				if (sFreeFormAddress[i] != null)
					cvContact.put(CL_Tables.ClxContacts.getAddressFreeFormAddress(iAddress), sFreeFormAddress[i]);

				if (sStreet != null)
					cvContact.put(CL_Tables.ClxContacts.getAddressStreetAddress(iAddress), sStreet);
				if (sCity[i] != null)
					cvContact.put(CL_Tables.ClxContacts.getAddressCity(iAddress), sCity[i]);
				if (sState[i] != null)
					cvContact.put(CL_Tables.ClxContacts.getAddressState(iAddress), sState[i]);
				if (sZip[i] != null)
					cvContact.put(CL_Tables.ClxContacts.getAddressZipCode(iAddress), sZip[i]);
				if (sCountry[i] != null)
					cvContact.put(CL_Tables.ClxContacts.getAddressCountry(iAddress), sCountry[i]);
				cvContact.put(CL_Tables.ClxContacts.getAddressLabel(iAddress), iAddressLabel);
				
				iAddress++;
			}
		}
		
		// The first comma-separated category becomes the primary one. The list is then switched to
		// semicolons before it is normalised and registered.
		if (sCategories != null && !sCategories.equals("-"))
		{
			//Split up the categories right here
			cvContact.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategories, ","));
			
			//Normalize the category list delimiter
			sCategories = sCategories.replace(",", ";");
			
			//Store all categories assigned to contact
			cvContact.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategories));
			
			if (sCategories.length() > 0)
				addOrUpdateCategories(sCategories, sCategoryName, sCategoryFields, 1);
		}
		
		// The email labels are fixed, whatever the device sent.
		cvContact.put("emailLabel1", 2);
		cvContact.put("emailLabel2", 1);
		cvContact.put("emailLabel3", 3);
		
		// hasNote is 1 for non-empty notes and 2 otherwise.
		if (cvContact.containsKey("notes") &&
			(cvContact.getAsString("notes").length() > 0))
			cvContact.put("hasNote", 1);
		else
			cvContact.put("hasNote", 2);
			
		if (lAutoId == 0)
		{
			//Flag the contact record as having no history records
			cvContact.put("hasHistory", 2);
		}

		//Make sure the record is flagged as not deleted
		cvContact.put("clxdeleted", 0);
		
		//Set the device id if that info was given
		if (sDeviceId != null)
			cvContact.put("wirelessID", sDeviceId);
		
		// modifiedHH is set to the sync start time, and modifiedForAndroid to the write time.
		cvContact.put("modifiedHH", m_lSyncStart);
		cvContact.put("modifiedForAndroid", System.currentTimeMillis());

		if (App.DB != null) 
		{
			//Make sure the contact record doesn't try and include any columns that the database doesn't support
			ClSqlDatabase.removeUnsupported(cvContact);
			
			// Duplicate matching only runs for records arriving without an autoid.
			if (lAutoId == 0)
			{
				//Perform duplicate checking
				long[] lArray = App.DB.findDuplicateContacts(cvContact);

				if (lArray != null && lArray.length > 0)
				{
					for (long lDuplicateId : lArray)
					{
						// A duplicate is adopted only when the synced-id map exists and does not
						// already hold that id. Two incoming records in one sync therefore never
						// land on the same local contact. When the map is null, every duplicate is
						// passed over and a new row is inserted.
						if (m_mapSyncedAutoidA != null && m_mapSyncedAutoidA.containsKey(lDuplicateId) == false)
						{
    						Log.d("PPPSync", "Found duplicate match (" + lDuplicateId + ")");
    						// Only lAutoID changes here; lAutoId stays 0. The branch below tests
    						// lAutoID, so the insert becomes an update of the matched row.
    						lAutoID = lDuplicateId;
    						break;
						}
						else
						{
							Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lDuplicateId + ")");
						}
					}
				}
			}

			if (lAutoID != 0)
			{
				Log.d("PPPSync","updateContact() updating " + sLastName);

				if (App.DB.updateContact(lAutoID, cvContact) < 0)
				{
					Log.d("PPPSync","WARNING!! update FAILED!");
				}
			}
			else
			{
				Log.d("PPPSync","updateContact() adding " + sLastName);

				lAutoID = App.DB.insertContact(cvContact);
				if (lAutoID < 0)
				{
					Log.d("PPPSync","WARNING!! add FAILED!!");
				}
				else
				{
					//Store the mapping of the wireless id to the new autoid
					if (m_mapWirelessToAutoidA != null && sDeviceId != null)
					{
						// Later lookups in this sync through getAutoIdFromPPPId('A', sDeviceId)
						// now return the new row instead of 0. The id is only recorded if the map
						// was already built.
						m_mapWirelessToAutoidA.put(sDeviceId, lAutoID);
					}
				}
			}

			// A failed insert leaves a negative id and skips this block. A failed update keeps
			// lAutoID, so it is still recorded as synced.
			if (lAutoID >= 0)
			{
				//Store this contact in the list of synced items
				m_mapSyncedAutoidA.put(lAutoID, true);

				//Store the link info for this contact if we got anything
				if (
						((sLinkNames != null) && (sLinkNames.length() > 0)) ||
						((sLinkPhones != null) && (sLinkPhones.length() > 0)) ||
						((sLinkEmails != null) && (sLinkEmails.length() > 0))
						)
				{
					LinkInfo info = new LinkInfo();
					info.lId = lAutoID;
					info.sNames = sLinkNames;
					info.sPhones = sLinkPhones;
					info.sEmails = sLinkEmails;
					
					m_listLinkInfo.add(info);
				}
			}
		}

		// The result is negative after a failed insert, and 0 when App.DB is null for a new
		// record.
		return lAutoID;
	}

}
