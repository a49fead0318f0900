package com.zaldanix.clusbsync;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A helper to deal with the differences between the Android 1.6 and Android 2.0 contacts APIs.
 */
public class ContactsSync 
{
	public static final String TAG = "ContactsSync";
	
	///////////////////////////////////////////////////////////////////////////////////
	// Constants
	
	public static final int PHONELABEL_ANDROID_HOME            	= 1;
	public static final int PHONELABEL_ANDROID_MOBILE          	= 2;
	public static final int PHONELABEL_ANDROID_WORK            	= 3;
	public static final int PHONELABEL_ANDROID_FAX_WORK        	= 4;
	public static final int PHONELABEL_ANDROID_FAX_HOME        	= 5;
	public static final int PHONELABEL_ANDROID_PAGER           	= 6;
	public static final int PHONELABEL_ANDROID_OTHER           	= 7;
	public static final int PHONELABEL_ANDROID_CALLBACK        	= 8;
	public static final int PHONELABEL_ANDROID_CAR             	= 9;
	public static final int PHONELABEL_ANDROID_COMPANY_MAIN    	= 10;
	public static final int PHONELABEL_ANDROID_ISDN            	= 11;
	public static final int PHONELABEL_ANDROID_MAIN            	= 12;
	/**
	 * Same value as PHONELABEL_ANDROID_MAIN, so a switch cannot list both as case labels, and a
	 * label read back as 12 cannot tell the two apart.
	 */
	public static final int PHONELABEL_ANDROID_GENERAL_PLANPLUS	= 12;
	public static final int PHONELABEL_ANDROID_OTHER_FAX       	= 13;
	public static final int PHONELABEL_ANDROID_RADIO   			= 14;
	public static final int PHONELABEL_ANDROID_TELEX   			= 15;
	public static final int PHONELABEL_ANDROID_TTY_TDD 			= 16;
	public static final int PHONELABEL_ANDROID_WORK_MOBILE		= 17;
	public static final int PHONELABEL_ANDROID_WORK_PAGER		= 18;
	public static final int PHONELABEL_ANDROID_ASSISTANT 		= 19;	
	public static final int PHONELABEL_ANDROID_MMS      		= 20;	

	public static final int ADDRESSLABEL_ANDROID_CUSTOM 	= 0;
	public static final int ADDRESSLABEL_ANDROID_HOME 		= 1;
	public static final int ADDRESSLABEL_ANDROID_WORK 		= 2;
	public static final int ADDRESSLABEL_ANDROID_OTHER		= 3;

	public static final int EMAILLABEL_ANDROID_HOME			= 1;
	public static final int EMAILLABEL_ANDROID_WORK			= 2;
	public static final int EMAILLABEL_ANDROID_OTHER		= 3;
	public static final int EMAILLABEL_ANDROID_MOBILE		= 4;
	
	public static final int IMLABEL_ANDROID_PERSONAL		= 0;
	public static final int IMLABEL_ANDROID_WORK			= 1;
	public static final int IMLABEL_ANDROID_OTHER			= 2;

	public static final int IMSERVICE_ANDROID_AIM			= 0;
	public static final int IMSERVICE_ANDROID_MSN			= 1;
	public static final int IMSERVICE_ANDROID_YAHOO			= 2;
	public static final int IMSERVICE_ANDROID_SKYPE			= 3;
	public static final int IMSERVICE_ANDROID_QQ			= 4;
	public static final int IMSERVICE_ANDROID_GOOGLE_TALK	= 5;
	public static final int IMSERVICE_ANDROID_ICQ			= 6;
	public static final int IMSERVICE_ANDROID_JABBER		= 7;
	public static final int IMSERVICE_ANDROID_NETMEETING	= 8;
	/**
	 * The only negative value here; every other IM service falls in 0 to 8.
	 */
	public static final int IMSERVICE_ANDROID_CUSTOM		= -1;

	public static final int URL_ANDROID_CUSTOM				= 0;
	public static final int URL_ANDROID_HOMEPAGE			= 1;
	public static final int URL_ANDROID_BLOG				= 2;
	public static final int URL_ANDROID_PROFILE				= 3;
	public static final int URL_ANDROID_HOME				= 4;
	public static final int URL_ANDROID_WORK				= 5;
	public static final int URL_ANDROID_FTP					= 6;
	public static final int URL_ANDROID_OTHER				= 7;
	
	///////////////////////////////////////////////////////////////////////////////////
	// Class declarations 

	public interface SyncCallback
	{
    	/**
    	 * Contact stages run 0 to 5. Each calendar stage is the matching contact stage plus 10,
    	 * for example STAGE_PC_TO_HH 1 and STAGE_PC_TO_HH_CALENDAR 11. STAGE_NONE has no calendar
    	 * counterpart.
    	 */
    	final static int STAGE_NONE							= 0;
    	final static int STAGE_PC_TO_HH						= 1;
    	final static int STAGE_HH_TO_PC						= 2;
    	final static int STAGE_CHECKING_FOR_DELETES			= 3;	// Deleted contacts
    	final static int STAGE_PURGING_CONTACTS				= 4;
    	final static int STAGE_COMPLETE						= 5;
    	final static int STAGE_PC_TO_HH_CALENDAR			= 11;
    	final static int STAGE_HH_TO_PC_CALENDAR			= 12;	
    	final static int STAGE_CHECKING_FOR_DELETES_CALENDAR= 13;	// Deleted records
    	final static int STAGE_PURGING_CALENDAR				= 14;
    	final static int STAGE_COMPLETE_CALENDAR			= 15;
    	
		void updateStatus(int iStage, int iRecord, int iRecordCount);		
		void setConduit(int iConduit);
	}
	
	public static interface DeleteCallback 
	{
		void OnComplete();
		void OnDelete(int iType, int iPercent, int iCurrent);
	}	

	/**
	 * Get the contact sync object that handles this version of Android.
	 */
	public static ContactsSyncInterface newInstance(Context cContext, Handler cHandler)
	{
		// Every dispatcher in this class tests App.useContact20() the same way, so they all route
		// to the same API as the object built here.
		if(App.useContact20())
			return new ContactsSync20(cContext, cHandler);
		return new ContactsSync16(cContext, cHandler);
	}

	/**
	 * Get the list of accounts on the current android device.
	 * @param cContext A valid content.
	 * @return The list of android accounts.
	 */
	public static ClxAccount[] getAccounts(Context cContext)
	{
		if(App.useContact20())
			return ContactsSync20.getAccounts(cContext);
		return ContactsSync16.getAccounts(cContext);
	}		

	public static class ContactGroup
	{
		public long m_lID = 0;
		public String m_sName = null;
		public String m_sAccountName = null;
		public String m_sAccountType = null;
		public boolean m_bSynced = false;
	}
	
	public static class ClxAccount
	{
		public static final String ACCOUNTTYPE_UNSUPPORTED = "unsupported";
		public String sAccountName = null;
		public String sAccountType = null;
	}
	
	public static class CallInfo
	{
		public String Number = null;
		public long Time = 0;
		public int DurationSeconds = 0;
	}
	
	/**
	 * Get the list of syncable android contact accounts.
	 * @param cContext A valid context.
	 * @return The list of syncable accounts.
	 */
	public static ArrayList<AndroidAccount> getContactAccounts(Context cContext)
	{
		return ContactsSync.getContactAccounts(cContext, false);
	}
	
	/**
	 * Get the list of syncable android contact accounts.
	 * @param cContext A valid context.
	 * @param bAllowDuplicateAccountNames
	 * @return The list of syncable accounts.
	 */
	public static ArrayList<AndroidAccount> getContactAccounts(Context cContext, boolean bAllowDuplicateAccountNames)
	{
		return getContactAccounts(cContext, bAllowDuplicateAccountNames, false);
	}
	
	/**
	 * Get the list of syncable android contact accounts. Only available in Android 2.0+, returns null otherwise.
	 * @param cContext A valid context.
	 * @param bAllowDuplicateAccountNames
	 * @param bAllowGroupless
	 * @return The list of syncable android accounts.
	 */
	public static ArrayList<AndroidAccount> getContactAccounts(Context cContext, boolean bAllowDuplicateAccountNames, boolean bAllowGroupless)
	{
		if(App.useContact20())
			return ContactsSync20.getContactAccounts(cContext, bAllowDuplicateAccountNames, bAllowGroupless);
		
		// Without the 2.0 API this returns null rather than an empty list, so callers must check
		// for null.
		return null;
	}
	
	public static int getDefaultContactAccount(Context context, ArrayList<AndroidAccount> accounts)
    {
        if(App.useContact20())
            return ContactsSync20.getDefaultContactAccount(context, accounts);
    	
    	// Returns 0 without looking at accounts when the 2.0 API is not in use.
    	return 0;
    }

	/*
	 * Only available in Android 2.0+
	 */
	public static void createAllContactGroups(Context cContext)
	{
		// No-op when the 2.0 API is not in use; the same holds for the two methods below.
		if(App.useContact20())
			ContactsSync20.createAllContactGroups(cContext);
	}

	/**
	 * Only available in Android 2.0+.
	 * @param cContext A valid context.
	 */
	public static void fixNoAccountRecords(Context cContext)
	{
		if(App.useContact20())
			ContactsSync20.fixNoAccountRecords(cContext);
	}

	/**
	 * Only available in Android 2.0+.
	 * @param cContext
	 */
	public static void checkForPhoneAccount(Context cContext)
	{
		if(App.useContact20())
			ContactsSync20.checkForPhoneAccount(cContext);
	}
	
	public static boolean hasPushToTalk()
	{
		// Depends only on the device check, not on which contacts API is in use.
		if(App.isMotorolaI1())
			return true;
		return false;
	}
	
	public static boolean hasDirectConnectNumber()
	{
		return App.isMotorolaTitanium();
	}	

	public static long getDJOIdFromDataID(Context cContext, long lDataId)
	{
		if(App.useContact20())
			return ContactsSync20.getDJOIdFromDataID(cContext, lDataId);
		
		return ContactsSync16.getDJOIdFromDataID(cContext, lDataId);
	}	
	
	/**
	 * @param cContext A valid context.
	 * @param sNumber The number to search for.
	 * @return Information about the last call.
	 */
	public static CallInfo getLastCallInfo(Context cContext, String sNumber)
	{
		if(App.useContact20())
			return ContactsSync20.getLastCallInfo(cContext, sNumber);
		return ContactsSync16.getLastCallInfo(cContext, sNumber);		
	}	
	
	/**
	 * Map each contact id that has a ringtone to the ringtone's name.
	 */
	public static HashMap<Long, String> getRingtoneMap()
	{
		// Keyed by ringtone id, holding every contact id that uses that ringtone.
		HashMap<Long, ArrayList<Long>> hashRingtoneToContactIds = new HashMap<Long, ArrayList<Long>>();
		HashMap<Long, String> hashRingtoneToName = new HashMap<Long, String>();
		
		// Rows with ringtoneID 0 are left out. Column 0 is the contact _id and column 1 is
		// ringtoneID, which matches the put below.
		Cursor cursor = App.DB.getContacts(new String[] {"_id", "ringtoneID"}, "ringtoneID!=?", new String[] {"0"});
		// A null cursor is skipped, leaving the map empty instead of throwing.
		if(cursor != null)
		{
			for(boolean bMore = cursor.moveToFirst(); bMore; bMore = cursor.moveToNext())
			{
				ArrayList<Long> listContactIds = hashRingtoneToContactIds.get(cursor.getLong(1));
				if(listContactIds == null)
				{
					listContactIds = new ArrayList<Long>();
					hashRingtoneToContactIds.put(cursor.getLong(1), listContactIds);
				}
				listContactIds.add(cursor.getLong(0));
			}
			
			cursor.close();
		}

		// Column 0 is read as the ringtone id and column 1 as its name, so FIELDS_ALL must keep
		// that column order.
		cursor = App.DB.getRingtones(CL_Tables.Ringtones.FIELDS_ALL, null, null, null);
		if(cursor != null)
		{
			for(boolean bMore = cursor.moveToFirst(); bMore; bMore = cursor.moveToNext())
			{
				String sTemp = cursor.getString(1);
				Long lTemp = cursor.getLong(0);
				// Ringtones that no contact uses are skipped.
				if(hashRingtoneToContactIds.containsKey(lTemp))
					for(Long lContactId : hashRingtoneToContactIds.get(lTemp))
						hashRingtoneToName.put(lContactId, sTemp);
			}
			
			cursor.close();
		}
		
		// Keyed by contact id. The map is empty when either query returns null or no rows.
		return hashRingtoneToName;
	}
}
