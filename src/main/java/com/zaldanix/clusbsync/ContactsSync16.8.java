package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Sync backend whose queries go through the URI and column fields below; the branches under
 * App.useContact20() add a mime type or a deleted and account-type filter.
 */
public class ContactsSync16 implements ContactsSyncInterface {
    private Context mContext = null;
    private ContentResolver mContent = null;
    
    private Hashtable<Long, Boolean> m_hashSyncedRecords = null;
    private Hashtable<Long, String> m_hashGroupIdToName = null;
    private Hashtable<String, Long> m_hashGroupNameToId = null;
    private HashMap<String, ContactsSync.ContactGroup> m_hashGroupNameToContactGroup = null;
    private boolean m_bCancel = false;
    
    private String m_sDataFolder = null;
    private String m_sPictureFolder = null;

    private Hashtable<String, ContactsSync.ClxAccount> m_hashCategoryToAccount = null;
    private Hashtable<Long, Long> m_hashAndroidIdToCLId = null;
    private Hashtable<String, String> m_hashSyncableAccounts = null;
    			
    private boolean m_bSkipMyContacts = false;
    private boolean m_bSyncUsingCategories = false;
    private boolean m_bSyncAllCategories = false;
    private boolean m_bSyncAllAndroidToPC = false;
    private boolean m_bSyncAllPCToAndroid = false;
    private boolean m_bSyncPrivate = false;
    private boolean m_bSyncGroupToCategory = false;
    private boolean m_bSyncNotes = true;
    protected boolean m_bUsingCategoryAccounts = false;
    private String m_sDefaultCategory = null;

    protected int m_iMaxBatchSize = 50;
    
    private Uri CONTACT_URI = null;
    private Uri CONTACT_GROUPMEMBERSHIP_URI = null;
    private Uri CONTACT_PHOTO_URI = null;
    private Uri CONTACT_UPDATE_PHOTO_URI = null;
    private String CONTACT_GROUPMEMBERSHIP_URI_SELECTION = null;
    private String CONTACT_PHOTO_URI_SELECTION = null;
    private String[] FIELDS_GROUPMEMBERSHIP = null;
    private String[] FIELDS_PHOTO = null;

    private String FIELD_MIMETYPE = null;
    private String FIELD_ROWID = null;
    private String FIELD_DELETED = null;
    private String FIELD_ACCOUNTTYPE = null;
    private String MIMETYPE_PHOTO2;
    
    private boolean m_bInitialized = false;

    protected boolean m_bUseDedupeConsecutiveLogic = false;
    protected long    m_lLastDedupeId = 0;
    protected int     m_iDedupeConsecutiveMatches = 0;

    private long    m_lTotalReadTime    = 0;
    private long    m_lTotalWriteTime   = 0;
    private ArrayList<String> m_arrayTimeUsed = null;

    @Override
    public boolean purgeContacts(String sContactGroups)
    {
    	boolean bRet = false;
        ArrayList<Long> arrayIds = null;
        // hashCategories holds the categories whose contacts are NOT to be deleted.
        Hashtable<String, Integer> hashCategories = new Hashtable<String, Integer>();
    	String sNotInCategories = null;
    	String sSelection = null;
    	String[] arraySelectionArgs = null;
    	Cursor cur = null;
        Cursor curGroup = null;
        String[] arrayNotInCategories = null;
        int iTotal = 0;
        int iCount = 0;
        int iDeleted = 0;
        boolean bDeleteFailed = false; // set when the bulk delete can't be used or doesn't work
        int iFailed = 0;
    	
    	Log.d("ContactsSync16", "purgeContacts()");

        // A blank or whitespace-only group list counts as none, which sends the purge down the
        // single bulk delete.
        if (sContactGroups != null)
            sNotInCategories = sContactGroups.trim(); // remove extra space from the string
        
        if (sNotInCategories != null && sNotInCategories.length() == 0)
        	sNotInCategories = null;
       
        // Create a hashtable of all categories that we are to NOT delete, we will
        // use this hashtable below when iterating through the cursor.
        if (sNotInCategories != null && !sNotInCategories.equals("")) {
	        // Names are split on commas and matched exactly, case included, against group names.
	        // "Work,Home" keeps contacts whose named groups are all Work or Home.
	        arrayNotInCategories = sNotInCategories.split(",");
	        for (String category : arrayNotInCategories)
	        	if (category != null && !category.equals(""))
	        		hashCategories.put(category, 1);
        }
        
        if (arrayNotInCategories == null) {
	        // If we are not going to skip deleting any categories, just delete all contacts in a single
	        // call to delete(). This should be much faster than the contact by contact (below)
        	Log.d("ContactsSync16", "purgeContacts() - No excluded categories, using simple purge method");
	        try {
                updateSyncCallback(4, 0, 0);

                if (App.useContact20()) {
                    // Skip contacts that are " Phone Only " (accounttype=='DeviceOnly")
                    ArrayList<String> arraySelected = new ArrayList<String>();
                    // Builds "<deleted>=? AND (<accounttype>!=?)" with args {"0", "DeviceOnly"},
                    // so rows already marked deleted and phone-only contacts are left alone.
                    sSelection = FIELD_DELETED + "=?";

                    sSelection += " AND (" + FIELD_ACCOUNTTYPE + "!=?";
                    arraySelected.add("0");
                    arraySelected.add("DeviceOnly");
                    sSelection += ")";

                	arraySelectionArgs = arraySelected.toArray(new String[arraySelected.size()]);

                	iDeleted = mContent.delete(CONTACT_URI, sSelection, arraySelectionArgs);

                	// Run the delete a second time (there should be nothing left to delete).
                	// If it reports deleting something again, the delete call isn't working.
                	int iDeleted2 = mContent.delete(CONTACT_URI, sSelection, arraySelectionArgs);
                	// A working delete leaves nothing for the second pass. If it reports as many
                	// rows or more, such as 120 and then 120, the rows were not really removed and
                	// the per-contact delete below runs instead. 120 and then 0 passes.
                	if (iDeleted2 >= iDeleted && iDeleted2 > 0) {
                		Log.d("ContactsSync16", "Delete call failed, using manual delete mode");
                		bDeleteFailed = true;
                	}
            	} else {
            		// Older provider: everything is deleted and sSelection stays null, so any
            		// later query here covers all contacts.
            		iDeleted = mContent.delete(CONTACT_URI, null, null);
            	}

                Log.d("ContactsSync16", "purgeContacts() deleted " + iDeleted + " records");
                bRet = true;
	        } catch (Exception e) {
	        	// Any exception from the bulk path falls through to the manual purge, whose result
	        	// then sets the return value.
	        	bRet = false;
	        	bDeleteFailed = true;
	        }
        } else {
        	// Excluded groups need a per-contact check, so the bulk delete is never used here.
        	bDeleteFailed = true;
        }

        if (bDeleteFailed) {
            // We will do a manual delete mode
            Log.d("ContactsSync16","purgeContacts() - Using manual purge method (slower)");

            if (m_hashGroupIdToName == null)
                buildGroupMap();

            // The query below reuses sSelection and its args. After a failed 2.0 bulk delete it
            // keeps the same deleted and DeviceOnly filter. With excluded groups both are null and
            // every contact is examined.
            arrayIds = new ArrayList<Long>();

            // Make a cursor of all contacts that we may delete
            cur = mContent.query(CONTACT_URI, new String[] { FIELD_ROWID }, sSelection, arraySelectionArgs, null);

            if (cur != null) {
                iTotal = cur.getCount();
                boolean bMore = cur.moveToFirst();
                while (bMore && !m_bCancel) {
                    iCount++;
                    updateSyncCallback(4, iCount, iTotal);
                    long lID = cur.getLong(0);
                    boolean bDelete = true;

                    // With no excluded groups, which means the bulk delete failed, every contact
                    // is deleted without reading its groups.
                    if (hashCategories.size() > 0) {
                        // Get a cursor of all categories assigned to this contact
                        curGroup = mContent.query(CONTACT_GROUPMEMBERSHIP_URI, FIELDS_GROUPMEMBERSHIP, CONTACT_GROUPMEMBERSHIP_URI_SELECTION, new String[]{Long.toString(lID)}, null);
                        if (curGroup != null) {
                            boolean bMoreGroups = curGroup.moveToFirst();
                            // A contact without any group is flagged for deletion
                            bDelete = !bMoreGroups;
                            // A contact is kept only when every named group it belongs to is in
                            // the exclusion list. Group ids missing from m_hashGroupIdToName are
                            // ignored unless they are the contact's only membership.
                            while (bMoreGroups && !m_bCancel) {
                                String sGroupName = m_hashGroupIdToName.get(curGroup.getLong(1));
                                if (sGroupName != null && !sGroupName.equals("")) {
                                    if (hashCategories.get(sGroupName) == null) {
                                        // We have found a category to NOT exclude, so we flag this contact for deletion
                                        bDelete = true;
                                        break;
                                    }
                                } else if (curGroup.getCount() == 1) {
                                    // There are no categories (other than All Contacts, which we won't count)
                                    // so flag this contact for deletion
                                    bDelete = true;
                                }
                                bMoreGroups = curGroup.moveToNext();
                            }
                            curGroup.close();
                            curGroup = null;
                        }
                    }

                    if (bDelete)
                        // Add the record's ID to the list of records that should be deleted
                        arrayIds.add(lID);

                    bMore = cur.moveToNext();
                }
            }

	        // Cancel can end the loop early, so both cursors are closed here rather than inside
	        // it.
	        if (cur != null)
	        	cur.close();
	        if (curGroup != null)
		        curGroup.close();
	        cur = null;
	        curGroup = null;
	        
	        // Delete each of the contacts that we flagged for deletion, one at a time.
	        sSelection = FIELD_ROWID + "=?";
	        // Each delete targets the contact's own URI and also passes "<rowid>=?" with the same
	        // id as its argument.
	        String[] id = new String[1];
	        int iTotalToDelete = arrayIds.size();
	        iFailed = 0;

	        // Deletes one at a time so a failure counts only against that contact. Cancel stops
	        // the loop, but contacts already deleted stay deleted.
	        for (int i=0; i < iTotalToDelete && !m_bCancel; i++) {
                if ((iCount % 100) == 0)
    	        	Log.d("ContactsSync16","Deleting record " + iCount + " of " + iTotal);
	        	id[0] = arrayIds.get(i).toString();
	        	try {
	        		iDeleted += mContent.delete(Uri.withAppendedPath(CONTACT_URI,id[0]), sSelection, id);
	        	} catch (Exception e) {
                    Log.e("ContactsSync16", "purgeContacts() - deleting record", e);
	        		iFailed++;
	        	}
	        }
	        
	        Log.d("ContactsSync16","purgeContacts() deleted " + iDeleted + " records (" + iFailed + " failed)");
	        // The purge fails only when more than 10 deletes threw and nothing was deleted, bulk
	        // count included. 11 failures with 1 deleted still returns true.
	        if (iFailed > 10 && iDeleted == 0) {
	        	Log.d("ContactsSync16","purgeContacts() failed! Aborting sync");
	        	bRet = false;
	        } else {
	        	bRet = true;
	        }
        }
        
    	return bRet;
    }
    
    @Override
    public void cancel() {
    	Log.d("ContactsSync16","cancel()");
    	// Checked by the purge loops; initializeSync() resets it to false.
    	m_bCancel = true;
    }
    
    /**
     * Writes the photo into m_sPictureFolder as "picture_<lPcID>.jpg" and returns the path with a
     * "ContactPictures/" prefix once written, so lPcID 42 gives "ContactPictures/picture_42.jpg".
     * Returns null when no photo data is found.
     */
    private String getContactPhoto(long lContactID, long lPcID) {
    	Uri     uri = null;
    	Cursor  cur = null;
    	byte[]  byteData = null;
    	String  sPictureFileName = null;
    	String  sUri = null;
    	File 	file = null;
    	FileOutputStream os = null;
    	
    	uri = Uri.withAppendedPath(CONTACT_PHOTO_URI, Long.toString(lContactID));
        cur = mContent.query(uri, FIELDS_PHOTO, CONTACT_PHOTO_URI_SELECTION, null, null);
        if (cur != null) {
    		if (cur.moveToFirst()) {
    			while (!cur.isAfterLast()) {
    				// Column 2 holds a photo URI only when FIELDS_PHOTO has three columns. Data
    				// read from that URI takes precedence over the blob in column 0.
    				if (FIELDS_PHOTO.length >= 3) {
                        sUri = cur.getString(2);
                        if (sUri != null && sUri.length() > 0)
                            byteData = getPhotoFromUri(sUri);
    				}

    				if (byteData == null || byteData.length == 0)
    					byteData = cur.getBlob(0);

                    if (byteData != null) {
                        sPictureFileName = "picture_" + lPcID + ".jpg";
                        file = new File(m_sPictureFolder + "/" + sPictureFileName);
                        try {
                            // createNewFile() returns false for an existing file, and then nothing
                            // would be written, so any older file is removed first.
                            if (file.exists())
                                file.delete();
                            if (file.createNewFile()) {
                                os = new FileOutputStream(file, false);
                                os.write(byteData);
                                os.close();
                                sPictureFileName = "ContactPictures/" + sPictureFileName;

                                // Media scanning runs only on SDK 11 and above.
                                if (App.GetSdkVersion() >= 11)
                                    MediaScan.scanFile(mContext, file.getPath());
                            }
                        } catch (Exception e) {
                            Log.e("ContactsSync16", "getContactPhoto()", e);
                        }
                    } else {
                        getPhotoFromUri(sUri);
                    }
    			    
    				cur.moveToNext();
    			}
    		}
    		cur.close();
        }
        return sPictureFileName;
    }

    /**
     * Returns null on any failure, including an unparsable URI or a missing descriptor, so the
     * caller falls back to the blob column.
     */
    private byte[] getPhotoFromUri(String sUri) {
        byte[] data = null;
        InputStream iStream = null;

        try {
            Uri uri = Uri.parse(sUri);
            AssetFileDescriptor afd = mContent.openAssetFileDescriptor(uri, "r");

            iStream = afd.createInputStream();

            data = Utility.getBytesFromInputStream(iStream);

        } catch (Exception e) {
            Log.e("ContactsSync16", "getPhotoFromUri(" + sUri + ")", e);
        }

        return data;
    }

    /**
     * The file name is relative to m_sDataFolder, such as "ContactPictures/picture_42.jpg", and
     * the photo is stored against lContactID.
     */
    private boolean putContactPhoto(long lContactID, String sPictureFileName) {
    	byte[] 			buffer = null;
        ContentValues   values = new ContentValues();
        FileInputStream is = null;
        File            file = null;
        
        boolean bRet = false;
    	
        if (sPictureFileName != null && !sPictureFileName.equals("")) {
            file = new File(m_sDataFolder + "/" + sPictureFileName);
            // Only files of 1 to 1,048,575 bytes are loaded, which also keeps the int cast of the
            // length exact.
            if (file.exists() && file.length() > 0 && file.length() < (1024*1024)) {
                try {
	            	buffer = new byte[(int)file.length()];
	            	is = new FileInputStream(file);
	            	if (is.read(buffer, 0, (int)file.length()) > 0) {
	            		values.clear();
		            	values.put(FIELDS_PHOTO[0], buffer);
                        values.put(FIELDS_PHOTO[1], lContactID);

                        if (App.useContact20()) {
                            values.put(FIELD_MIMETYPE, MIMETYPE_PHOTO2);
                        }

                        // try to add a new record, but if we fail then try to update an existing record
                        try {
                            // On the 2.0 provider the row also carries the photo mime type set
                            // above.
                            if (mContent.insert(CONTACT_UPDATE_PHOTO_URI, values) == null) {
                                Log.d("ContactsSync16", "putContactPhoto() failed to update photo");
                            }
                        } catch (Exception e) {
                            // The insert threw, so the existing photo row for this contact is
                            // updated instead. The contact id moves from the values into the
                            // selection.
                            String sSelection = FIELDS_PHOTO[1] + "=?";
                            String[] arrayValues = new String[]{Long.toString(lContactID)};
                            values.remove(FIELDS_PHOTO[1]);
                            mContent.update(Uri.withAppendedPath(CONTACT_UPDATE_PHOTO_URI, Long.toString(lContactID)), values, sSelection, arrayValues);
                        }
	            	}
                } catch (Exception e) {
                    Log.e("ContactsSync16", "putContactPhoto()", e);
                }
            } else {
                Log.d("ContactsSync16", "putContactPhoto() - Picture file does not exist: " + file.getAbsolutePath());
            }
        }
        
        Log.d("ContactsSync16", "putContactPhoto() returning false [" + sPictureFileName + "]");
        return bRet;
    }
    
    /**
     * Diagnostic only. Because GET_PROVIDERS is requested, each package's content providers are
     * logged with name and authority.
     */
    private void logPackages() {
    	PackageManager pm = mContext.getPackageManager();
    	
    	Log.d("ContactsSync16", "logPackages()"); 
    	List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
    	PackageInfo info = null;
    	int iCount = 0;
    	int iProviderCount = 0;
    	iCount = packs.size();
    	
        for(int i=0;i<iCount;i++) { 
            info = packs.get(i); 
            Log.d("ContactsSync16", "Package(" + i + " of " + iCount + "): " + info.packageName); 

            // providers is null for packages that declare none.
            if (info.providers != null) {
    	        iProviderCount = info.providers.length;
    	        for(int j=0;j<iProviderCount;j++) { 
                    Log.d("ContactsSync16", "  Provider (" + j + " of " + iProviderCount + ") name: " + info.providers[j].name +  "     authority: "+info.providers[j].authority); 
    	        } 
            }
        } 
    }
    
    @Override
    public long getNewAndroidContactCount() {
	    Cursor  cur = null;
	    long    lCount = 0;
	    
	    // Only contacts with a row id above the stored "lastContactId" are counted. With no stored
	    // value (0), every contact counts.
	    long       lLastCount = (long)App.DB.getPrefLong("lastContactId", 0);
	    
	    String[]   fields = new String[] {FIELD_ROWID};
	    // The column is qualified with the "people" table name, as in "people.<rowid>>?".
	    String sSelection = "people." + FIELD_ROWID + ">?";
	    String[] sArgs = new String[] {Long.toString(lLastCount)};
	    
	    cur = mContent.query(CONTACT_URI, fields, sSelection, sArgs, null);
	    
	    // A null cursor yields 0 rather than an error.
	    if (cur != null) {
	        lCount = cur.getCount();
	        cur.close();
	    }
	    
	    return lCount;
    }
    
    private void initializeSync() { initializeSync(false); }
    /**
     * Setup runs once. Later calls do nothing unless bForce is true, and a forced call also resets
     * cancel, the timers and the dedupe counters.
     */
    private void initializeSync(boolean bForce)
    {
    	if (!m_bInitialized || bForce) {
	        Log.d("ContactsSync16","initializeSync()");
	        // loadSettings() must run before buildCategoryToAccountMap(), which reads
	        // m_bSyncUsingCategories to set m_bSyncAllCategories.
	        loadSettings();

	        m_bCancel = false;

	        // mkdir() creates only the last folder level, so the parent must already exist.
	        File m_diPictureFolder = new File(m_sPictureFolder);
	        if (!m_diPictureFolder.exists())
	        	m_diPictureFolder.mkdir();
	        
	        m_bSkipMyContacts = false;
	        
	        buildCategoryToAccountMap();
            logAccounts();
	
	        buildGroupMap();
            m_hashSyncedRecords = new Hashtable<Long, Boolean>();
	
	        m_lTotalReadTime = 0;
	        m_lTotalWriteTime = 0;
	        m_arrayTimeUsed.clear();
	
            // Private records sync unless "syncPrivate" is exactly 0. A missing preference means
            // sync.
            if (App.DB.getPrefLong("syncPrivate", 1) == 0) {
                m_bSyncPrivate = false;
                Log.d("ContactsSync16", "Not synchronizing private records");
            } else {
                m_bSyncPrivate = true;
                Log.d("ContactsSync16", "Synchronizing private records");
            }
	
	        m_hashSyncableAccounts = null;
	
	        // Unlike syncPrivate, only an explicit 1 turns this on.
	        m_bSyncGroupToCategory = App.getPrefLong("syncGroupToCategory", 0) == 1;
	        m_sDefaultCategory = getDefaultCategory();
	
	        m_iMaxBatchSize = (int)App.DB.getPrefLong("contactBatchSize", 50);

            m_bUseDedupeConsecutiveLogic = false;
            m_lLastDedupeId = 0;
            m_iDedupeConsecutiveMatches = 0;
	
            // Notes sync unless the preference holds something other than 1.
            m_bSyncNotes = App.DB.getPrefLong("syncAndroidContactNotes", 1) == 1;
    	}

        // Also set when setup was skipped, so repeated calls without bForce change nothing.
        m_bInitialized = true;
    }

    private void loadSettings() {
        m_bSyncUsingCategories = isAnyCategoryAccountSet();
        m_bSyncAllAndroidToPC = App.DB.getPrefLong("syncAndroidContactsToPC", 1) == 1;
    }
    
    /**
     * Rebuilds the map from upper-case category name to account. The empty key holds the unfiled
     * account.
     */
    private void buildCategoryToAccountMap() {
        Cursor cur = null;
        ContactsSync.ClxAccount clAccount = null;
        String sCategory = null;
        String sAccount = null;
        String sAccountType = null;
        String[] arrayParse = null;
        int iSyncDirection = 0;
        String sDefaultAccountError = null;
        
        m_bUsingCategoryAccounts = false;
        m_bSyncAllCategories = false;
        m_hashCategoryToAccount = new Hashtable<String, ContactsSync.ClxAccount>();
        
        // Default account, stored as "type;name"
        sDefaultAccountError = App.DB.getPrefStr("accountContactDefault", null);
        if (sDefaultAccountError != null && sDefaultAccountError.length() > 0) {
        	arrayParse = sDefaultAccountError.split(";");
        	// The type comes first: "A;B" gives type "A" and name "B".
        	sAccountType = arrayParse[0];
        	sAccount = arrayParse[1];
        }

        cur = App.DB.getCategoryCursor(48, null, true);
        if (cur != null) {
	        boolean bMore = cur.moveToFirst();
	        while (bMore) {
	        	clAccount = new ContactsSync.ClxAccount();
	        	
		        // Category cursor columns: 1 name, 3 account name, 4 account type, 5 sync
		        // direction.
		        sCategory = cur.getString(1);
		        clAccount.sAccountName = cur.getString(3);
		        clAccount.sAccountType = cur.getString(4);
		        iSyncDirection = cur.getInt(5);

		        // A category with neither account name nor type inherits the default account. A
		        // type of "-" leaves m_bUsingCategoryAccounts unchanged.
		        if ((clAccount.sAccountName == null || clAccount.sAccountName.length() == 0) &&
		             (clAccount.sAccountType == null || (clAccount.sAccountType.length() == 0))) {
		        	// No account on the category, use the default account
		        	clAccount.sAccountName = sAccount;
		        	clAccount.sAccountType = sAccountType;
                } else if (!clAccount.sAccountType.equalsIgnoreCase("-")) {
                    // Set a flag a true so that we know that we are using category-centric accounts
                    m_bUsingCategoryAccounts = true;
		        }

                if (iSyncDirection == 100) {
                    // This sync direction maps the account to the unfiled (blank) category
                    sCategory = "";
                } else if (iSyncDirection == 90) {
                    // This sync direction adds no category mapping
                    sCategory = null;
                }

                if (sCategory != null) {
                    // getAccountByCategory() upper-cases its input too, so lookups ignore case. A
                    // later row with the same name replaces the earlier one.
                    sCategory = sCategory.toUpperCase(); // make the category uppercase for faster comparisons
                    m_hashCategoryToAccount.put(sCategory, clAccount);
                }

                bMore = cur.moveToNext();
            }
	        cur.close();
        }

        // The default account becomes the unfiled entry only if no category row supplied one, and
        // only when it splits into exactly two parts.
        if (!m_hashCategoryToAccount.containsKey("")) {
            // If we don't find an "Unfiled Category" setting then use the default account setting
            sDefaultAccountError = App.DB.getPrefStr("accountContactDefault", null);
            if (sDefaultAccountError != null && sDefaultAccountError.length() > 0) {
            	arrayParse = sDefaultAccountError.split(";");
                if (arrayParse != null && arrayParse.length == 2) {
                	clAccount = new ContactsSync.ClxAccount();
                	clAccount.sAccountName = arrayParse[1];
                	clAccount.sAccountType = arrayParse[0];
                    m_hashCategoryToAccount.put("", clAccount);
                }
            }
        }

        // Every category counts as syncable only when category-based sync is off and all PC
        // records go to Android.
        if (!m_bSyncUsingCategories && m_bSyncAllPCToAndroid)
            m_bSyncAllCategories = true;
    }
    
    /**
     * True when any of the ";"-separated categories resolves to an account. Unknown categories
     * fall back to the unfiled account, so any category passes while a usable unfiled account
     * exists.
     */
    private boolean isCategorySyncable(String sCategories) {
    	boolean bRet = false;
    	String[] arrayCategories = null;
    	int iCount = 0;
    	
        if (!m_bSyncAllCategories) {
            arrayCategories = CL_Tables.listToArray(sCategories, ";");
            if (arrayCategories != null)
                iCount = arrayCategories.length;

            if (iCount > 0) {
                bRet = false;
                for (int i=0; i < iCount; i++) {
                    if (getAccountByCategory(arrayCategories[i]) != null) {
                        bRet = true;
                        break;
                    }
                }
            } else {
                // A value that yields no list items, such as null or empty, is checked as a single
                // name and resolves to the unfiled account.
                if (getAccountByCategory(sCategories) != null)
                    bRet = true;
            }
        } else {
            bRet = true;
        }
        
        return bRet;
    }
    
    /**
     * Only the first category of a list is used. Null and empty map to the unfiled key "".
     */
    private ContactsSync.ClxAccount getAccountByCategory(String sCategoryName) {
        ContactsSync.ClxAccount clAccount = null;
    	if (sCategoryName == null)
            sCategoryName = "";
        sCategoryName = CL_Tables.Categories.getFirstCategory(sCategoryName);
        sCategoryName = (sCategoryName == null) ? "" : sCategoryName;

        sCategoryName = sCategoryName.toUpperCase();

        clAccount = m_hashCategoryToAccount.get(sCategoryName);
        if (clAccount == null) {
            // Category not found, use the [unfiled] account
            clAccount = m_hashCategoryToAccount.get("");
        }

        // A matched account whose type and name are both "-" returns null, without falling back to
        // the unfiled account.
        if (clAccount != null && "-".equalsIgnoreCase(clAccount.sAccountType) && "-".equalsIgnoreCase(clAccount.sAccountName))
            clAccount = null; // Account "-" means to not use an account

        return clAccount;
    }
    
    /**
     * Maps Android contact id to CL id for linked records. If two records share an Android id, the
     * last one read wins.
     */
    private void buildAndroidIdToCLIdMap() {
    	long lAndroidID = 0;
    	long lCLID = 0;
    	
    	m_hashAndroidIdToCLId = new Hashtable<Long, Long>();
	    Cursor browseCursor = App.DB.getContactIds(0L);
	    if (browseCursor != null) {
	        if (browseCursor.moveToFirst()) {
	            while (!browseCursor.isAfterLast()) {
	            	lCLID = browseCursor.getLong(0);
	                lAndroidID = browseCursor.getLong(1);
	                // An Android id of 0 marks a record with no Android contact and is skipped.
	                if (lAndroidID != 0)
                        m_hashAndroidIdToCLId.put(lAndroidID, lCLID);
	                browseCursor.moveToNext();
	            }
	        }
	        browseCursor.close();
	    }
    }
    
    @Override
    public long getAndroidCount() {
        // -1 separates a failed or null query from a real count of 0.
        long lCount = -1;
        Cursor cur = null;
        try {
			cur = mContent.query(CONTACT_URI, new String[] { FIELD_ROWID }, null, null, null);
			if (cur != null) {
				lCount = cur.getCount();
				cur.close();
			}
        } catch (Exception e) {
            Log.e("ContactsSync16", "getAndroidCount()", e);
        }
        return lCount;
    }

    /**
     * Creates the group and records it in whichever lookup maps already exist. Maps still null are
     * left untouched.
     */
    private long addGroup(String sName) {
        long lID = ContactsSync16.addGroup(sName, mContent);
        if (m_hashGroupNameToId != null)
            m_hashGroupNameToId.put(sName, lID);
        if (m_hashGroupIdToName != null)
            m_hashGroupIdToName.put(lID, sName);
        if (m_hashGroupNameToContactGroup != null) {
            // Contact-group keys are the name plus "--" in upper case, so "Work" becomes "WORK--".
            String sKey = (sName + "--").toUpperCase();
            ContactsSync.ContactGroup cGroup = new ContactsSync.ContactGroup();
            cGroup.m_sName = sName;
            cGroup.m_lID = lID;
            m_hashGroupNameToContactGroup.put(sKey, cGroup);
        }
        return lID;
    }
}
