package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ContactsSync20 implements ContactsSyncInterface
{
	private Context					mContext 						= null;
	private ContentResolver			mContent						= null;
	private Hashtable<Long,Boolean> m_hashSyncedRecords 			= null;
	private Hashtable<Long,String>  m_hashGroupIdToName				= null;	// <AndroidId, DJO Name>
	private boolean 				m_bCancel 						= false;
	private String					m_sPictureFolder 				= null;
	private Hashtable<String,String>m_hashSyncableAccounts		    = null; // <AccountName, AccountType>
	private boolean					m_bAddDJOGroup					= true;
	private boolean					m_bAddSystemGroup				= true;
	
	private String					m_sAccountName					= null;
	private String					m_sAccountType					= null;
	private String					m_sDefaultAccountName			= null;
	private String					m_sDefaultAccountType			= null;
	private boolean 				m_bSkipMyContacts 				= false;
	private boolean 				m_bSyncUsingCategories 			= false;
	private boolean 				m_bSyncAllAndroidToPC			= false;
	protected int					m_iMaxBatchSize					= 50;
	private boolean					m_bSyncNotes					= true;
	private boolean					m_bSyncBirthdayAnniversary		= false;
	
	private Uri						CONTACT_URI						= null;
	private Uri						CONTACT_GROUPMEMBERSHIP_URI		= null;
	private Uri						CONTACT_PHOTO_URI				= null;
	private Uri						CONTACT_UPDATE_PHONE_URI		= null;
	private Uri						CONTACT_UPDATE_PHOTO_URI		= null;
	private String  				CONTACT_GROUPMEMBERSHIP_URI_SELECTION = null;
	private String  				CONTACT_PHOTO_URI_SELECTION		= null;
	private String[] 				FIELDS_PHONE		 			= null;
	private String[] 				FIELDS_GROUPMEMBERSHIP 			= null;	
	private String[] 				FIELDS_PHOTO		 			= null;
	private String 					FIELD_MIMETYPE		 			= null;
	private	String 					FIELD_ROWID						= null;
	private	String 					FIELD_VERSION					= null;
	private	String 					FIELD_DELETED					= null;
	private	String 					FIELD_ACCOUNTNAME				= null;
	private	String 					FIELD_ACCOUNTTYPE				= null;
	private String 					MIMETYPE_PHONE2;
	private String 					MIMETYPE_PHOTO2;
	
	private boolean					m_bInitialized;
	private long					m_lTotalReadTime;
	private long					m_lTotalWriteTime;
	private ArrayList<String>		m_arrayTimeUsed;
	private boolean					m_bSyncPrivate;
	private boolean					m_bSyncGroupToCategory;
	private String					m_sDefaultCategory;
	
	protected boolean				m_bUseDedupeConsecutiveLogic;
	protected long					m_lLastDedupeId;
	protected int					m_iDedupeConsecutiveMatches;
	protected boolean				m_bUsingCategoryAccounts; // TRUE if the contacts will end up in an account based on category

	public boolean purgeContacts(String sExcludeCategories)
	{
		Log.d("ContactsSync20", "purgeContacts()");
		boolean bSuccess = true;
		
		int iDeleted = 0;
		// Purge ALL Non-DeviceOnly contacts
		if (sExcludeCategories != null)
			sExcludeCategories = sExcludeCategories.trim();

		// A blank or all-space list is treated as no exclusions, which allows the fast bulk
		// delete.
		if (sExcludeCategories != null && sExcludeCategories.length() == 0)
			sExcludeCategories = null;
		
		Hashtable<String,Integer> hashExcludeCategories = new Hashtable<String,Integer>(); // Categories to avoid syncing
		
		// Category list, build the exclude category table
		String sCategoryArray[] = null;

		if (sExcludeCategories != null && sExcludeCategories.equals("") == false)
		{
			// Entries are matched exactly, spaces included. "Work, Home" yields " Home", which
			// does not match a group named "Home".
			sCategoryArray	= sExcludeCategories.split(",");
			for (String sCategory : sCategoryArray)
			{
				if (sCategory != null && sCategory.equals("") == false)
					hashExcludeCategories.put(sCategory, 1);
			}
		}
		
		boolean bSourceIdExists = false;
		// The sourceid clause is added only when the column exists, since a selection naming a
		// missing column would fail.
		if (isField(ContactsContract.RawContacts.CONTENT_URI, "sourceid") == true)
			bSourceIdExists = true;

		boolean bSimplePurgeFailed = false;
		
		// No excluded categories, then lets get fast
		if (sCategoryArray == null)
		{
			Log.d("ContactsSync20", "purgeContacts() - No excluded categories, using simple purge method");
			int iDeletedSimple = 0;
			
			try
			{
				updateSyncCallback(4, 0, 0);
				
				String sSelection = FIELD_DELETED + "=?";
				ArrayList<String> arraySelectionArgs = new ArrayList<String>();
				arraySelectionArgs.add("0");

				// The parenthesised OR keeps a row only when it is DeviceOnly and, if the column
				// exists, its sourceid starts with HTC. Without a sourceid column every
				// non-DeviceOnly row qualifies.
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
				
				// Arguments must stay in the same order as the ? placeholders appended above, so
				// add clauses and arguments together.
				String[] sSelectionArgs = arraySelectionArgs.toArray(new String[arraySelectionArgs.size()]);

				iDeletedSimple = mContent.delete(CONTACT_URI, sSelection, sSelectionArgs);
				iDeleted = iDeletedSimple;

				// If deleting again still removes at least as many records, the first delete
				// did not really work, so use the manual mode
				int iDeletedAgain = mContent.delete(CONTACT_URI, sSelection, sSelectionArgs);
				// A second identical delete should find nothing left. If it removes as many rows
				// as the first (e.g. 5 then 5) or more, the first call did not take effect, so the
				// row-by-row path runs. Both returning 0 keeps the fast result.
				if (iDeletedAgain >= iDeletedSimple && iDeletedAgain > 0)
				{
					Log.d("ContactsSync20", "Delete call failed, using manual delete mode");
					bSimplePurgeFailed = true;
				}
				
				Log.d("ContactsSync20", "purgeContacts() deleted " + iDeleted + " records");
			}
			catch (Exception ex)
			{
				// Any provider error in the fast path falls back to the slower manual purge rather
				// than failing.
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
						// The membership query runs only when exclusions exist, so with no
						// exclusions every selected row is deleted. A null cursor also leaves the
						// record marked for deletion.
						if (hashExcludeCategories.size() > 0 && 
							(cursorGroups = mContent.query(	CONTACT_GROUPMEMBERSHIP_URI, 
									  						FIELDS_GROUPMEMBERSHIP, 
									  						CONTACT_GROUPMEMBERSHIP_URI_SELECTION,
									  						new String[] {Long.toString(lRowId)}, 
									  						null)) != null)
						{
							boolean bGroupExists = cursorGroups.moveToFirst();
							
							// Starts false so that a contact whose every group is excluded is
							// kept. E.g. groups {Work} with Work excluded stays; groups {Work,
							// Family} is deleted because Family is not excluded.
							bLoadThisRecord = false;
							if (bGroupExists == false)
								bLoadThisRecord = true;
							
							while (bGroupExists == true && m_bCancel == false)
							{
								long lGroup = cursorGroups.getLong(1);
								
								// The map is always non-null here because it is built before this
								// loop when missing.
								String sGroupName = m_hashGroupIdToName.get(lGroup);
								if (sGroupName == null || sGroupName.equals("") == true)
								{
									// An unnamed group only marks the record for deletion when it
									// is the sole membership. Unnamed plus excluded groups leaves
									// the record kept.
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

				// Cancelling stops partway. Rows already deleted stay deleted, and the method
				// still reports success.
				for (int i = 0; i < iTotal && m_bCancel == false; i++)
				{
					if (iNum % 100 == 0)
						Log.d("ContactsSync20", "Deleting record " + iNum + " of " + iCount);
					
					long lRowId = arrayRowId.get(i);
					
					sArgs[0] = Long.toString(lRowId);
					
					try
					{														
						// The row id is both appended to the URI and given in the selection, so at
						// most that one row is matched.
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
		// Only sets a flag. The loops check it between records, so work stops at the next check,
		// not immediately.
		m_bCancel = true;
	}
	
	private String getContactPhoto(long lId, long lCounter)
	{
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
						// Any old file is removed so createNewFile can succeed. The file is named
						// by lCounter, not the contact id, so the same counter overwrites the
						// earlier picture.
						if (file.exists() == true)
							file.delete();
		
						bSuccess = file.createNewFile();
							
						if (bSuccess)
						{	
							fos = new FileOutputStream(file, false);
						
							fos.write(blobByte);
							
							fos.close();
							// The returned path is relative, "ContactPictures/picture_<n>.jpg".
							// Null means nothing was written.
							sRet = "ContactPictures/" + sPhotoBase;
							
							// Media scanning is done only on SDK 11 and later.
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
			if (sPhoto != null && sPhoto.length() != 0)
			{
				InputStream in = mContent.openAssetFileDescriptor(Uri.parse(sPhoto), "r").createInputStream();

				blobByte = Utility.getBytesFromInputStream(in);
			}
		}
		catch (Exception ex) 
		{
			// Any failure opening or reading the URI yields null, which lets the caller fall back
			// to the blob.
			Log.e("ContactsSync20", "getPhotoFromUri(" + sPhoto + ")", ex);
		}
		
		return blobByte;
	}
	
	private boolean putContactPhoto(long lId, String sFilePath)
	{	
		ContentValues values = new ContentValues();
	
		if (sFilePath != null && sFilePath.equals("") == false)
		{
			File file 	   		 = new File(App.getStorageLocationPictures(mContext, sFilePath));
			// Only files of 1 to 1048575 bytes are used, so the int cast for the buffer size
			// cannot overflow.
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
						
						try
						{
							if (mContent.insert(CONTACT_UPDATE_PHOTO_URI, values) == null)
								Log.d("ContactsSync20", "putContactPhoto() failed to update photo");
							
						}
						catch (Exception ex)
						{
							// If insert throws, the photo row for this raw contact is updated
							// instead. The id column is removed because it appears in the
							// selection.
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
        // Returns early when logging is off, since this runs one count query per account.
        if (Log.isEnabled() == false)
        	return;
        
        Log.d("ContactsSync20", "logAccounts()");
        
        try
        {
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
		return getAccount(null);
	}
	
	// Will return the first account that is common among the android contacts dB
	// If multiple accounts are common (ie: Google and Phone only) select first google account so
	// you have a shot at a replacing the local phone only contacts with Google synced contacts
	private String getAccount(String sCategory)
	{		
		String sOldAccountName = m_sAccountName;
		String sOldAccountType = m_sAccountType;
		
		// Cleared so the fallback below runs when no category or default account is found.
		m_sAccountName = null;
		m_sAccountType = null;
		
		// If using categories, then may specific account
		if (m_bSyncUsingCategories == true)
		{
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
			account = ContactsSync.getAccounts(mContext);
			if (account != null)
			{
				iContactCount = 0;
				// If only one account, just use it. If multiple accounts, then use the first Google account
				int iTotal = account.length;
				sSelection = null;
				
				for (int i = 0; i < iTotal && m_bCancel == false; i++)
				{
					// Counting contacts needs a query per account, so it only happens with logging
					// on. Otherwise each account is logged with 0 records.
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
					
					// The first com.google account wins. It replaces the choice only when no
					// category or default account was found, because otherwise this loop never
					// runs.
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
		
		// Logs only when the account changed, compared without case, or when either value is null.
		if (sOldAccountName == null || m_sAccountName == null || sOldAccountName.equalsIgnoreCase(m_sAccountName) == false ||
			sOldAccountType == null || m_sAccountType == null || sOldAccountType.equalsIgnoreCase(m_sAccountType) == false)
		{
			Log.d("ContactsSync20", "Using account: " + 
					m_sAccountName + " " + 
					"[" + m_sAccountType + "]");
		}
		
		return m_sAccountName;
	}
	
	public void testPhone()
	{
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
		
		String[] cols = new String[]{FIELD_ROWID, FIELD_VERSION};
		// Counts non-deleted rows with ids above the stored lastContactId. With lastContactId 120,
		// rows 121 and up count; with the default 0, every row counts.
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
		// Set-up runs once unless forced. m_bInitialized is set on both paths.
		if (m_bInitialized == false || bForceInitialize == true)
		{
			Log.d("ContactsSync20", "initializeSync()");

			loadSettings();
			
			// Clears a cancel from an earlier run so the loops in this sync are not stopped at
			// once.
			m_bCancel = false;
			
			// SD Card picture support
			File directory_pictures = new File(m_sPictureFolder);
			// mkdir creates only the last directory level, so the parent must already exist.
			if (directory_pictures.exists() == false)
				directory_pictures.mkdir();

			m_bSkipMyContacts = false;
			
			buildCategoryToAccountMap();

			// Pulls in the default account
			loadDefaultAccount();
			
			// The working account starts as the default. getAccount may later replace it per
			// category.
			m_sAccountName = m_sDefaultAccountName;
			m_sAccountType = m_sDefaultAccountType;

			if (m_sDefaultAccountName == null || m_sDefaultAccountName.length() == 0)
				Log.d("ContactsSync20", "WARNING!! m_sDefaultAccountName is null!");
			
			if (m_sDefaultAccountType == null || m_sDefaultAccountType.length() == 0)
				Log.d("ContactsSync20", "WARNING!! m_sDefaultAccountType is null!");
	
			logAccounts();
			
			// Need a cache for getting group names
			buildGroupMap();
			
			m_hashSyncedRecords = new Hashtable<Long,Boolean>();
			
			m_lTotalReadTime						= 0;
			m_lTotalWriteTime						= 0;
			m_arrayTimeUsed.clear();
			
			// Private records are synced unless the preference is explicitly 0. It defaults to 1.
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
			
			initializeAccountsArray();
			
			m_bSyncGroupToCategory 	= App.getPrefLong("syncGroupToCategory", 0) == 1;
			m_sDefaultCategory		= getDefaultCategory();
			
			// Contact sync to PC batch size in # of records
			m_iMaxBatchSize = (int) App.DB.getPrefLong("contactBatchSize", 50);
			m_bUseDedupeConsecutiveLogic	= false;
			m_lLastDedupeId					= 0;
			m_iDedupeConsecutiveMatches 	= 0;
			
			m_bSyncNotes = App.DB.getPrefLong("syncAndroidContactNotes", 1) == 1L;
			// Android contact groups
			m_bAddDJOGroup = App.getPrefLong(mContext, "addContactsToDJOGroup", 1) == 1L;
			m_bAddSystemGroup = App.getPrefLong(mContext, "addContactsToSystemGroup", 1) == 1L;
			m_bSyncBirthdayAnniversary = App.DB.getPrefLong("syncBirthdaysAnniversary") == 1L ? true : false;
		}
		
		m_bInitialized = true;
	}
	
	/**
	 * Called from initializeSync before the account and group maps are built, so these flags are
	 * ready first.
	 */
	private void loadSettings()
	{
		m_bSyncUsingCategories 	= isAnyCategoryAccountSet();
		m_bSyncAllAndroidToPC 	= App.DB.getPrefLong("syncAndroidContactsToPC", 1) == 1;
		
	}
	
}
