package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class ContactsSync20 implements ContactsSyncInterface {
	private static boolean USE_MERGED_RECORDS; 			//!< Enable this to skip over merged records when scanning for deletes
	
	private Context 		mContext 			= null; //!< Context used for account and group lookups
	private ContentResolver mContent			= null; //!< Content resolver to use for manipulating contacts
	private boolean     	m_bCancel           = false;//!< set to true to cancel the operation
	private String 			m_sAccountName 		= null; //!< account name to use with sync
	private String 			m_sAccountType 		= null; //!< account type to use with sync
	public int    SYNCRESULT_CONTACTS_DELETED_FROM_DEVICE = 0;        //!< Number of Android contacts successfully deleted
    public int    SYNCRESULT_CONTACTS_DELETED_FAILED_FROM_DEVICE = 0; //!< Number of Android contacts that couldn't be deleted
    // Specific version URI/fields
 	private Uri 	CONTACT_URI 					= null; //!< URI for source contact data
 	private Uri 	CONTACT_GROUP_URI 				= null;	//!< URI for source contact group
 	private String  FIELDS_GROUP[]                  = null;	//!< Group fields
	private String 	FIELD_ROWID 					= null; //!< Row ID field
	private String 	FIELD_DELETED 					= null; //!< Field marking a record as a deleted record
	private String 	FIELD_ACCOUNTNAME 				= null; //!< Field name assigned to the account name
	private String 	FIELD_ACCOUNTTYPE 				= null; //!< Field name assigned to the account type
	private String 	FIELD_MASTER_CONTACTID 			= null; //!< Field used for the master contact ID when dealing with merged contacts
	private String m_sAccountEntries[][]     = null;      //!< Account type/name pairs to sync
	
	
	// Map for group lookups
	private Hashtable<Long,String>  m_hashGroupIdToName = null; //!< Map of group ids to name
	private Hashtable<String,Long>  m_hashGroupNameToId = null; //!< Map of name to group ids
	private Hashtable<Long,String>  m_hashGroupIdToType = null; //!< Map of group id to type
	private HashMap<String, ContactsSync.ContactGroup> m_hashGroupNameToContactGroup = null; //!< Map of group name-account name-account type to ContactGroup object	
    private long           m_lSystemGroupContactsID = 0;  //!< Id of the system group, can be used for group id on phones

    @Override
	public boolean purgeContacts() {
		boolean bResult = false;
		String sExcludedCategories = "";
		
		// The excluded categories come from the "excludedCategoriesA" preference. An empty string
		// is used when it is not set.
		sExcludedCategories = App.DB.getPrefStr("excludedCategoriesA", "");

		bResult = purgeContacts(sExcludedCategories);
	
		return bResult;
	}
    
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
			String fieldsContact[] = { FIELD_ROWID, FIELD_MASTER_CONTACTID };
			String sWhere = FIELD_DELETED + "=?";

			Log.d("ContactsSync20", "syncDeleteAndroidIds()");
			
			// Load settings
			loadSettings();
			
			initializeSync();
			
			lNow = System.currentTimeMillis();
			
			if(m_sAccountEntries != null) {
				// Limit to the synced account type/name pairs with NOT deleted
				vWhereVals.clear();
				// This builds one OR term per synced account. With two entries it gives
				// "(deleted=?) AND ((type=? AND name=?) OR (type=? AND name=?))", with args "0",
				// t1, n1, t2, n2. The placeholder order must match the order of vWhereVals.
				sWhere = "(" + FIELD_DELETED + "=?) AND (";
				vWhereVals.add("0");
				
				for(int x=0; x < m_sAccountEntries.length; x++) {
					if(x > 0) {
						sWhere += " OR ";
					}
					sWhere += "(" + FIELD_ACCOUNTTYPE + "=? AND " + FIELD_ACCOUNTNAME + "=?)";
					
					vWhereVals.add(m_sAccountEntries[x][0]);	
					vWhereVals.add(m_sAccountEntries[x][1]);	
				}
				
				sWhere += ")";
				
				sWhereVals = vWhereVals.toArray(new String[vWhereVals.size()]);
			}
			else {
				// With no account entries, only the deleted filter applies. The sWhere set above
				// takes exactly one argument.
				sWhereVals = new String[1];
				sWhereVals[0] = "0";
			}
			
			// Get all records that are not deleted
			cursor = mContent.query(CONTACT_URI, fieldsContact, sWhere, sWhereVals, FIELD_ROWID + " ASC");
			
			// Get all cl records
			Log.d("ContactsSync20", "Building id list from our db");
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
			for(int i = 0; i < iClCount && m_bCancel == false; i++) {
				checkPause();
				
				updateSyncCallback(3, i + 1, i + 2);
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
				
				// A CL record counts as removed from the device when the native cursor has run
				// out, or has already moved past its id. lClId of 0 means the record was never
				// linked to a native row, so it is never a delete candidate.
				if((bHasNativeRecord == false || lAndroidId > lClId) && lClId != 0) {
					boolean bSyncedAccount = false;
					
					// Verify that we are allowed to delete it
					for(int x=0; x < iAccountCount; x++) {
						// m_sAccountEntries rows hold [0] account type and [1] account name,
						// compared case-insensitively. A CL record with a null or empty account
						// name or type never matches, so it is never deleted here.
						if(idInfoCl.m_sAccountName != null && idInfoCl.m_sAccountType != null) {
							if(idInfoCl.m_sAccountName.length() > 0 && idInfoCl.m_sAccountType.length() > 0) {
								if(idInfoCl.m_sAccountName.equalsIgnoreCase(m_sAccountEntries[x][1]) == true) {
									if(idInfoCl.m_sAccountType.equalsIgnoreCase(m_sAccountEntries[x][0]) == true) {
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
			// This is a guard against mass deletes. With 200 CL records the limit is (int)180.0 =
			// 180, so 180 or more candidates cancels every delete. With 5 records the limit is 4.
			// With 1 record the limit is 0, so deletes are always ignored.
			if(iTotalCount >= (int)(iClCount * 0.9)) {
				Log.d("ContactsSync20", "Ignoring deletes, since too many deleted in native");
			}
			else {
				for(int i=0; i < iTotalCount && m_bCancel == false; i++) {
					checkPause();
					
					long lClId = vsIdsToDelete.get(i);
					
					// Only the first five deletes trigger the extra name lookup for the log. Index
					// 5 logs a single "more" line and later ones log nothing.
					if(i < 5) {
						if(Log.isEnabled()) {
							String sContact = "";
							
							// sContactArgs is reused for each lookup, so its single slot is
							// overwritten on every pass.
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
					
					// A return of 0 rows counts as a failed delete. The loop still continues with
					// the next id.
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
		

		// The cursor is closed after the catch, so it is released on both the normal and the
		// exception path.
		if(cursor != null) {
			cursor.close();
		}
		
		// This method returns false on every path.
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
        	m_hashGroupIdToName = new Hashtable<Long, String>();
        	m_hashGroupNameToId = new Hashtable<String, Long>();
        	m_hashGroupIdToType = new Hashtable<Long, String>();
        	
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
            		
            		// The account columns are read only when the group projection has more than
            		// five columns. Columns 0, 1 and 2 are taken as name, id and system id.
            		if(FIELDS_GROUP.length > 5) {
	        			sAccountName = cursor.getString(4);
	        			sAccountType = cursor.getString(5);
            		}
        			sContactsType = cursor.getString(4);
        			if(sContactsType != null) {
        				m_hashGroupIdToType.put(lId, sContactsType);
        			}
            		
            		if(sName != null) {
	            		// Groups whose system id is "Contacts" stay out of the name/id maps. The
	            		// first such group becomes the system group instead.
	            		if(sSystemGroupName == null || sSystemGroupName.equalsIgnoreCase("Contacts") == false) {
		            		Log.d("ContactsSync20", "Group: \""+ sName + "\"" + " [" + lId + "]" + " (" + sAccountName + ", " + sAccountType + ")");
		            		
		            		m_hashGroupIdToName.put(lId, sName);
		            		// If two groups share a name, the later row's id wins in the
		            		// name-to-id map.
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
            	// cursor is cleared after closing so the close after the catch does not close it a
            	// second time.
            	cursor = null;
            	
            	// When no group has system id "Contacts", the group named "System Group: My
            	// Contacts" is used as the system group. The last such row seen wins.
            	if(m_lSystemGroupContactsID == 0 && lPotentialSystemGroupId != 0) { // Fall back to the "My Contacts" group when no group is flagged as the system group
            		Log.d("ContactsSync20", "Using potential system group as actual system group (" + lPotentialSystemGroupId + ")");
            		m_lSystemGroupContactsID = lPotentialSystemGroupId;
            	}
        		// The first query only covers non-deleted groups. This one matches system_id
        		// "Contacts" without a deleted filter, so a deleted system group can still supply
        		// the id from column 1.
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
        
        // This closes a cursor left open when an exception interrupted the scan.
        if(cursor != null) {
        	cursor.close();
        }
        
        try {
            ArrayList<ContactsSync.ContactGroup> vsContactGroups = ContactsSync20.getContactGroups(mContext, m_sAccountName, m_sAccountType);
		    m_hashGroupNameToContactGroup = new HashMap<String, ContactsSync.ContactGroup>();
		    
		    if(vsContactGroups != null) {
			    int iCount = vsContactGroups.size();
			    for(int i=0; i < iCount; i++) {
			    	ContactsSync.ContactGroup contactGroup = (ContactsSync.ContactGroup)vsContactGroups.get(i);
			    	
			    	String sKey = null;
			    	
			    	// A null name is replaced by "" in the shared ContactGroup object, which keeps
			    	// the key building from failing.
			    	if(contactGroup.m_sName == null) {
			    		contactGroup.m_sName = "";
			    	}
			    	
			    	if(contactGroup.m_sAccountName != null && contactGroup.m_sAccountType != null) {
			    		// The key format is NAME-ACCOUNTNAME-ACCOUNTTYPE in upper case. For
			    		// example, "Friends", "user", "com.google" becomes
			    		// "FRIENDS-USER-COM.GOOGLE". Without an account it is "FRIENDS--".
			    		// isGroupSyncable and getGroupID must build their keys the same way or
			    		// lookups miss. A later group with the same key replaces an earlier one.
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
		
		// Returns false until buildGroupMap has created the map.
		if(m_hashGroupNameToContactGroup != null) {
			ContactsSync.ContactGroup contactGroup = null;
			String sKey = null;
			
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
				// A Google group is syncable only when its m_bSynced flag is set. Groups of other
				// account types are always syncable.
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
			
	    	if(sAccountName != null && sAccountType != null) {
	    		sKey = sGroupName + "-" + sAccountName + "-" + sAccountType;
	    	}
	    	else {
	    		sKey = sGroupName + "--";
	    	}
	    	
	    	sKey = sKey.toUpperCase();
	    	
			// Returns 0 when the map has not been built or the key is not found.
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

			// A bulk delete runs first. The rows still marked not deleted are then queried and
			// deleted one by one by row id.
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
	        			// Only exceptions count as failures. A delete that affects 0 rows just
	        			// leaves iSucceeded unchanged.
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
        		
        		// A null selection deletes every group in CONTACT_GROUP_URI.
        		mContent.delete(CONTACT_GROUP_URI, null, null);
		}
		catch (Exception ex) {
			Log.e("ContactsSync20", "debugPurgeAllContacts() (2)", ex);
		}
		
    	// OnComplete fires even if either block failed.
    	if(deleteCallback != null) {
    		deleteCallback.OnComplete();
    	}
		
		// The result reflects only the first bulk delete.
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
			// A null or empty account name matches by account type alone, so every account of that
			// type is purged.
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
				
				// Progress is (i * 100) / iCount. For example, i = 3 of 12 gives 25. The loop runs
				// only when iCount > 0, so the division never sees zero. A false return from
				// onProgress stops the contact loop, but groups are still deleted below.
				if(callback != null && callback.onProgress(null, (i * 100) / iCount, 0, 0) == false) {
					break;
				}
			}
			
			// Groups are deleted after their contacts. This selection has no deleted filter.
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
	
	
}
