package com.zaldanix.clusbsync;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class ContactsSync20 implements ContactsSyncInterface
{
	private Context 					mContext = null;
	private ContentResolver 			mContent = null;
	/**
	 * A value of 0 means no system group membership is added.
	 */
	private long 						m_lSystemGroupContactsID = 0;
	
	private boolean						m_bAddDJOGroup       = true;
	private boolean						m_bAddSystemGroup    = true;
	
	private String						m_sAccountName               = null;
	private String						m_sAccountType               = null;
	private String						m_sDefaultAccountName        = null;
	private String						m_sDefaultAccountType        = null;
	
	private ArrayList<ContentProviderOperation> m_arrayOps   = null;
	/**
	 * One entry per record whose operations were queued, in queue order.
	 */
	private ArrayList<OperationInfo>    m_arrayOperationInfo = new ArrayList<OperationInfo>();
	/**
	 * Counted in records, compared with the size of m_arrayOperationInfo.
	 */
	protected int                       m_iMaxBatchSize      = 50;
	
	private ArrayList<PictureFile>      m_arrayPictureFiles  = new ArrayList<PictureFile>();
	
	/**
	 * Each entry holds "lAutoid" and "lRawContactID" for one record passed in.
	 */
	private ArrayList<HashMap<String, Object>>    m_arrayRecordsInBatch = new ArrayList<HashMap<String, Object>>();
	
	protected String					m_sDJOGroupName = null;
	
	// Sync Options
	private boolean						m_bSyncNotes                   = true;
	private boolean						m_bSyncBirthdayAnniversary     = false;
	
	private Uri 						CONTACT_URI = null;
	private String 						CONTACT_URI_SELECTION = null;
	private String[] 					CONTACT_URI_ACCOUNT_PROJECTION = null;
	private String 						FIELD_ROWID = null;
	private String 						FIELD_ACCOUNTNAME = null;
	private String 						FIELD_ACCOUNTTYPE = null;
	private String 						FIELD_AGGREGATION_MODE = null;
	private String 						FIELD_MASTER_CONTACTID = null;
	private String 						FIELD_CUSTOM_RINGTONE = null;
	private ClxSimpleDateFormat         m_dtFmtEvent;
	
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
	
	/**
	 * Ties one record to its operations in the shared batch.
	 */
	protected class OperationInfo
	{
		public long   ID_CL      = 0;
		public long   ID_Android = 0;
		public int    Index      = -1;
	}
	
	/**
	 * A picture queued for a record; ID_Android is 0 for a contact not yet inserted.
	 */
	protected class PictureFile
	{
		public long   ID_CL      = 0;
		public long   ID_Android = 0;
		public String File      = null;
	}

	@Override
	public boolean syncRecordToAndroidDB(long lAutoID, long lRawContactID)
	{
		ArrayList<ContentProviderOperation> ops = null;
		Cursor cContact = null;
		boolean bResult = false;
		HashMap<String, Long> mapIds = new HashMap<String, Long>();
		// Every update and delete pairs this selection with the row id also appended to the URI.
		String sRowSelection = FIELD_ROWID + "=?";

		try
		{
			HashMap<String, Object> recordInfo = null;
			
			// Initialize our instance variables
			initializeSync();
					
			// The operation list is kept across calls, so operations of several records build up
			// until commitAndroidChanges runs.
			if (m_arrayOps == null)
				m_arrayOps = new ArrayList<ContentProviderOperation>();
			
			ops = m_arrayOps;
			
			recordInfo = new HashMap<String, Object>();
			// The entry is queued before the record is read, so a record skipped further down is
			// still in this list.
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
				
				// The body always ends in break, so only the first row of the cursor is used. An
				// empty cursor skips straight to the close.
				for (boolean bMore = cContact.moveToFirst(); bMore; )
				{
					// This is the batch position of this record's first operation. For a new
					// contact that operation is the raw contact insert, so every data row uses
					// this index as its RAW_CONTACT_ID back reference. With 12 operations already
					// queued from earlier records, the insert sits at 12 and all back references
					// point to 12.
					iNumberOfOperations = ops.size();
					
					lT1c = System.currentTimeMillis() - lT1;
		    		lT2c = System.currentTimeMillis();
		    		Log.startTimer();
		    		
					// Look for an existing Android contact matching this record
					boolean bAddContact = false;
					long[] lContactIDs = null;
					if (lRawContactID == 0)
					{
						lContactIDs = findDuplicatesInAndroid(cContact);
						if (lContactIDs != null && lContactIDs.length > 0)
							lRawContactID = lContactIDs[0];
					}
		    		
		    		String sAccountName = "";
					if (lRawContactID != 0)
					{
						String[] selectionArgs = {Long.toString(lRawContactID)};
						Cursor cData = mContent.query(CONTACT_URI, CONTACT_URI_ACCOUNT_PROJECTION, CONTACT_URI_SELECTION, selectionArgs, null);
						// If the stored raw contact id no longer exists, a duplicate search is
						// tried once more before the record is treated as new.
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
						
						if (cData != null && cData.getCount() > 0)
						{
							cData.moveToFirst();
							// Columns 1, 3 and 4 of the account projection are read as the deleted
							// flag, account type and account name.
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
						m_sAccountName = m_sDefaultAccountName;
						m_sAccountType = m_sDefaultAccountType;
					}
					
					boolean bAccountOK = false;
					
					if (App.isNookHD() || App.isESI() || App.isBlackPhone())
					{
						// These devices allow contacts without an account
						bAccountOK = true;
					}
					
					// Without an account type the record is skipped and false is returned, except
					// on the devices listed above.
					if (m_sAccountType == null || m_sAccountType.length() == 0)
					{
						if (bAccountOK == false)
						{
							if (cContact != null)
							{
								// Set to null so the finally block does not close the cursor a
								// second time after this early return.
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
					if (App.isRingtoneSupported())
					{
						// A ringtone id of 0 on the record falls back to the ringtone of its
						// categories. Only a positive id is resolved to an Android ringtone.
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
						if (isGroupSupported())
						{
							String sWhere = ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";
							String [] arg = new String[2];
							arg[0] = Long.toString(lRawContactID);
							arg[1] = MIMETYPE_GROUPMEMBERSHIP2;
							// This delete runs at once rather than in the batch. As a result, the
							// group memberships below are plain inserts and are never matched
							// against old rows.
							mContent.delete(ContactsContract.Data.CONTENT_URI, sWhere, arg);
						}
						
						// The base clause has 9 placeholders (the raw contact id plus eight
						// mimetypes), and the nine base entries added below match them. Each
						// optional mimetype appends one placeholder and one argument. The
						// mimetypes are alternatives in one OR group, so only their count has to
						// line up, not their order.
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
						// Photos are queried only for this app's own account type, so photo rows
						// on other accounts are never deleted here.
						if (m_sAccountType != null && m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())))
						{
							selection += " OR " + ContactsContract.Data.MIMETYPE + "=?";
							whereArgs.add(MIMETYPE_PHOTO2);
						}
						String[] selectionArgs = whereArgs.toArray(new String[whereArgs.size()]);
						selection += ")";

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
								// Cursor columns are 0 _ID, 1 MIMETYPE, 2 DATA1, 3 DATA2, 4 DATA3,
								// 5 DATA4. The value taken for each kind must match what the write
								// code puts in its key, for example DATA2 and DATA3 for the name
								// and DATA4 for the street.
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
								
								// Each existing row is keyed as its mimetype, a tab, then the
								// value the sync compares on, all lowercased. A phone row with
								// DATA1 "555-0100" gives the phone mimetype followed by
								// "\t555-0100". The field code below builds the same key; on a hit
								// it updates that row and sets the entry to 0. When two existing
								// rows give the same key, the later one replaces the earlier in
								// the map.
								mapIds.put(sKey.toLowerCase(), cData.getLong(0));
							}
								
							cData.close();
						}
					}
					
					lT6 = Log.endTimer();
		    		Log.startTimer();
		    		
		    		if (lRawContactID != 0)
		    		{
		    			// Set the ringtone on the aggregate contact
			    		if (App.isRingtoneSupported())
			    		{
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
				    		
				    		if (lMasterID > 0)
				    		{
				    			selection = FIELD_ROWID + "=?";
				    			String[] args = new String[] { Long.toString(lMasterID) };
				    			ContentValues values = new ContentValues();
				    			values.put(FIELD_CUSTOM_RINGTONE, sRingtoneAndroidID);
				    			// The ringtone is written to the aggregate contact row, so the raw
				    			// contact's master contact id is looked up first. A null
				    			// sRingtoneAndroidID writes null and clears any custom ringtone.
				    			mContent.update(ContactsContract.Contacts.CONTENT_URI, values, selection, args);
				    		}
			    		}
		    		}
		    		else
		        	{
		        		String sAccName = cContact.getString(1);
		        		getAccount(sAccName);
		        		// If either account field is still null, both fall back to the defaults,
		        		// so name and type always come from the same pair.
		        		if (m_sAccountType == null || m_sAccountName == null)
		        		{
		        			m_sAccountName = m_sDefaultAccountName;
		        			m_sAccountType = m_sDefaultAccountType;
		        		}
		        		
		        		// This insert must be queued before any data row of the new contact, at
		        		// index iNumberOfOperations, because those rows reference it by that
		        		// position.
		        		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
		        		// Account values are set only when both are non-empty. Otherwise the raw
		        		// contact is inserted without an account.
		        		if (m_sAccountName != null && m_sAccountType != null && m_sAccountName.length() > 0 && m_sAccountType.length() > 0)
		        		{
		        			builder.withValue(FIELD_ACCOUNTTYPE, m_sAccountType);
		        			builder.withValue(FIELD_ACCOUNTNAME, m_sAccountName);
		        		}
                        
                        // A new contact carries its ringtone in the raw contact insert. An
                        // existing one gets it through the update above.
                        if (sRingtoneAndroidID != null && sRingtoneAndroidID.length() > 0 && App.isRingtoneSupported())
                		{
	                        builder.withValue(FIELD_CUSTOM_RINGTONE, sRingtoneAndroidID);
                		}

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
					// The display name falls back from the stripped display name to sAlt, then the
					// first name, then the last name.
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
						// The key uses last and first name, the same DATA2 and DATA3 columns keyed
						// for existing name rows. A change to only the display name, middle name
						// or salutation therefore updates the same row.
						String comp = MIMETYPE_NAME2 + "\t" + sLastName + "\t" + sFirstName;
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
						builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_NAME2);
						builder.withValue(ContactsContract.Data.DATA1, sDispName);
						builder.withValue(ContactsContract.Data.DATA2, sLastName);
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
						// The key is the organization name only. A department change updates the
						// existing row, while a name change inserts a new row and the old one is
						// deleted at the end.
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
						// An empty or null department is written as a single space rather than
						// left out.
						if (sOrgDept == null || sOrgDept.equals(""))
							sOrgDept = " ";
						
						builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_ORGANIZATION2);
						builder.withValue(ContactsContract.Data.DATA4,    sOrgDept);
						builder.withValue(ContactsContract.Data.DATA1,    sOrgName);
						builder.withValue(ContactsContract.Data.DATA2,    ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
				        ops.add(builder.build());
			    	}
			    	
			    	lT9 = Log.endTimer();
		        	Log.startTimer();
			    	
		        	// Link new contacts of our own account type back to the app
		    		if (lRawContactID == 0)
		    		{
			    		if (m_sAccountType != null && m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(getContext())))
			    		{
			    			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, iNumberOfOperations);
					        // The link row uses a mimetype built from the package name and stores
					        // lAutoID in DATA1. It is added only for new contacts of this app's
					        // own account type.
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
			    		
			    		// The note is cut to 100 characters to match the key made for existing
			    		// notes, so a longer note still finds its row. The full text is still
			    		// written to DATA1.
			    		if(sTemp != null && sTemp.length() > 100)
			    			sKey = sTemp.substring(0, 100);
			    		else
			    			sKey = sTemp;
			    		
						// A null note concatenates as the text "null" both here and when existing
						// rows are keyed. A null note therefore still matches an existing row that
						// has no note text.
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
		        		// Categories are split on ";" and trimmed, and empty entries are skipped.
		        		// When the category column is empty, column 1 is used instead.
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
								// A name with the "System Group: " prefix is tried first, then the
								// plain name. A missing group is created only when isGroupSyncable
								// allows it.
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
			    	
		    		if (m_lSystemGroupContactsID != 0)
		    		{
		    			boolean bAddGroup = true;
		    			
		    			// For an existing contact the old memberships were deleted only when
		    			// groups are supported. The system group is re-added only in that case, so
		    			// no second membership row is created.
		    			if (lRawContactID != 0)
		    				bAddGroup = isGroupSupported();
		    			
		    			// The system group is skipped for this app's own account type and for
		    			// "com.htc.android.pcsc". A null account type still gets it.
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
			    	
		    		boolean bAddGroup = true;
		    		
		    		// Same rule as for the system group: for an existing contact the membership is
		    		// re-added only when old memberships were deleted above.
		    		if (lRawContactID != 0)
		    			bAddGroup = isGroupSupported();
		    		
		    		// Don't add the DJO group if account is not a DJO account
	    			if (bAddGroup && m_sAccountType != null && m_sAccountType.equals(AccountHelper.getAccountType(getContext())) == true &&
		    		    m_bAddDJOGroup == true)
		        	{
		        		// A missing group named m_sDJOGroupName is created on first use. If both
		        		// calls give a non-positive id, the contact is left out of it.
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
		        		short iLabelCol = CL_Tables.ClxContacts.getPhoneLabelCol(iPhone);
		        		short iDataCol = CL_Tables.ClxContacts.getPhoneValueCol(iPhone);
						int iLabel = cContact.getInt(iLabelCol);
						String sValue = cContact.getString(iDataCol);
						if (sValue != null)
							sValue = sValue.trim();
						
						if (sValue != null && sValue.equals("") == false)
						{
							// The key is the trimmed number, so a label change alone updates the
							// row in place.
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
		        		short iLabelCol = CL_Tables.ClxContacts.getEmailLabelCol(iEmail);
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
		        		String sData = cContact.getString(CL_Tables.ClxContacts.getAddressStreetAddressCol(iAddr));
		        		if (sData != null)
		        			sData = sData.trim();
		        		// The freeform column only decides whether this slot holds an address. The
		        		// written parts come from the street, city, state, zip and country
		        		// columns.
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
		        			
							// The key is the street only, so a change of city, state, zip or
							// country updates the existing row.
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
				        	// Empty parts are left out. On an update, an omitted part keeps its
				        	// old value in the row, because only supplied columns change.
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
			    		String sData = cContact.getString(CL_Tables.ClxContacts.getIMValueCol(iIM));
			    		if (sData != null)
			    			sData = sData.trim();
			    		
			    		if (sData == null || sData.equals(""))
			    			continue;
			    		
			    		String sValue = sData;
			    		int iLabel = cContact.getInt(CL_Tables.ClxContacts.getIMCustomLabelCol(iIM));
			    		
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
	        		
				    if ( (sDispName != null && sDispName.length() > 0) || (sNickname != null && sNickname.length() > 0))
				    {
				    	// A contact with a display name but no nickname still gets a nickname row
				    	// with an empty value, keyed on the mimetype and an empty string.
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
						builder.withValue(ContactsContract.Data.DATA2, 1); // default nickname
				        ops.add(builder.build());
				    }
		    		    				    	
		        	// Sync Birthday/Anniversary
			    	lT20 = Log.endTimer();
		        	Log.startTimer();
		    		
		        	if (m_bSyncBirthdayAnniversary)
		    		{
		        		// Birthday
		        		Date dtBirthday = CL_Tables.ClxContacts.convertBirthdayAnniversary(cContact.getString(105));
		        		if (dtBirthday != null)
		        		{
		        			if (isDateFieldSupported(getContext(), m_sAccountType))
		        			{
				        		// The key is the date as formatted by m_dtFmtEvent. That is the
				        		// same text written to DATA1 for the account types listed below.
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
			        		// The anniversary uses the same key form as the birthday: the
			        		// mimetype, a tab and the formatted date.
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
	    			
	    			if (m_arrayOps != null)
	    			{
    					OperationInfo opInfo = new OperationInfo();
    					opInfo.ID_CL      = lAutoID;
    					opInfo.ID_Android = lRawContactID;
    					// Index is the batch position of this record's first operation. ID_Android
    					// is 0 for a contact that is still to be inserted.
    					opInfo.Index      = iNumberOfOperations;
    					m_arrayOperationInfo.add(opInfo);
	    			}
	    			
	    			// Do pictures
	    			String sPictureFile = cContact.getString(103);
	    			boolean bAddPicture = true;
	    			if (sPictureFile == null || sPictureFile.length() == 0)
	    				bAddPicture = false;
	    			if (m_arrayPictureFiles == null)
	    				bAddPicture = false;
	    			if (bAddPicture)
	    			{
	    				PictureFile pictureFile = new PictureFile();
	    				pictureFile.ID_CL      = lAutoID;
	    				// For a new contact this is still 0, since its raw contact id exists only
	    				// once the batch is applied.
	    				pictureFile.ID_Android = lRawContactID;
	    				pictureFile.File = sPictureFile;
	    				m_arrayPictureFiles.add(pictureFile);
	    			}
	    			
	    			// The record counts as synced from here on
	    			bResult = true;
	    			
	    			// The limit counts records, not operations. With the default of 50, one commit
	    			// can carry several hundred operations when records have many fields.
	    			if (m_arrayOperationInfo.size() >= m_iMaxBatchSize)
	    				commitAndroidChanges();

	    			long lT1b = System.currentTimeMillis() - lT2c;
	    			long lT2b = System.currentTimeMillis() - lT2c;
	    			
	    			long lModifyTime = cContact.getLong(18);
	    			if (bAddContact == false)
	    			{
	    				Log.d("ContactsSync20", "syncRecordToAndroidDB() updated " + sDispName + " [" + sAccountName + "] (RT: " + Long.toString(lT1c) + ", WT: " + Long.toString(lT1b) + ", WT2: " + Long.toString(lT2b) + ") (Modified " + Long.toString(lModifyTime) + ")");
	    			}
	    			else
	    			{
	    				Log.d("ContactsSync20", "syncRecordToAndroidDB() added " + sDispName + " [" + sAccountName + "] (RT: " + Long.toString(lT1c) + ", WT: " + Long.toString(lT1b) + ", WT2: " + Long.toString(lT2b) + ", RLRRT: 0, UDWT: 0) (Modified " + Long.toString(lModifyTime) + ")");
	    			}
	    			
	    			// The per-step breakdown is logged only when the write phase took over 2000
	    			// ms.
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
	    			
					break;
				}
	    		
	            // Set to null so the finally block does not close the cursor a second time.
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
			if (cContact != null)
				cContact.close();
		}
		
		return (bResult);
	}

}
