/*
 * Implements the Android account authenticator for a single local sync account that has no
 * credentials, and adds static helpers that create, look up, log and reconfigure that account. The
 * account is found by AccountHelper's account type, and the first match is treated as the only
 * account, so a second add is refused. addAccount is the system-driven path and turns on automatic
 * contact sync, plus calendar sync where supported. addDefaultAccount is the app-driven path: it
 * creates the account and calendar without touching sync flags. updateAccountFlags later switches
 * automatic sync off. addAccount and the static helpers catch their own exceptions and report them
 * through logging or an error bundle.
 */
package com.zaldanix.clusbsync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;

public class ContactAccountAuthenticator extends AbstractAccountAuthenticator
{
	protected Context m_cContext;
	public static final String TAG = "ContactAccountAuthenticator";
	
	public ContactAccountAuthenticator(Context context)
	{
		super(context);
		
		m_cContext = context;
	}
	
    /**
     * Add an account of this type.  In short, we only ever have one account.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException 
    {
    	App.verifyLogging(m_cContext);
    	Log.d(TAG, "addAccount()");
    	
        Bundle result = new Bundle();
        
        try
        {
	        AccountManager cAccountManager = AccountManager.get(m_cContext);
	        // Any existing account of this type, even one, means no new account is created.
	        Account cSyncAccounts[] = cAccountManager.getAccountsByType(AccountHelper.getAccountType(m_cContext));
	        
	        // If we already have an account, return an error
	        if ((cSyncAccounts != null) && (cSyncAccounts.length != 0))
	        {
	            // Error code 1 marks the duplicate case and code 2 below marks any exception, so
	            // the two can be told apart in the returned bundle.
	            result.putInt(AccountManager.KEY_ERROR_CODE, 1);
	            result.putString(AccountManager.KEY_ERROR_MESSAGE, "Duplicate account");
	        }
	        // Create the DJO account
	        else
	        {
	            // The account is named after the app and typed by AccountHelper. The result bundle
	            // reports the accountType argument instead.
	            Account cAccount = new Account(m_cContext.getString(R.string.app_name), AccountHelper.getAccountType(m_cContext));
	            
	            // No password and no user data are stored with the account.
	            cAccountManager.addAccountExplicitly(cAccount, null, null);
	            
	            result.putString(AccountManager.KEY_ACCOUNT_NAME, m_cContext.getString(R.string.app_name));
	            result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
	            
	            // Create the calendar account if supported
            	if (DejaLink.isDJOCalendarAccountSupported())
            		CalendarSync.createDJOCalendar(m_cContext);
	            
	            // Autosync these accounts
            	ContentResolver.setIsSyncable(cAccount, ContactsContract.AUTHORITY, 1);
            	// Both flags are set: syncable 1 lets the framework run the adapter for contacts,
            	// and sync-automatically lets it do so without an explicit request.
            	ContentResolver.setSyncAutomatically(cAccount, ContactsContract.AUTHORITY, true);
            	
            	// Enable the calendar sync as well
            	if (DejaLink.isDJOCalendarAccountSupported())
            	{
	            	// Calendar sync is enabled on the same account only where the calendar account
	            	// is supported.
	            	Log.d(TAG, "Enabling calendar account sync");
	            	ContentResolver.setIsSyncable(cAccount, android.provider.CalendarContract.AUTHORITY, 1);        	
	            	ContentResolver.setSyncAutomatically(cAccount, android.provider.CalendarContract.AUTHORITY, true);
            	}
	        }
    	}
    	catch (Exception e)
    	{
    		Log.e(TAG, "addAccount()", e);
    		// Any failure returns error code 2 with the exception text, even one that happens
    		// after the account was created. An account created before the failure is not removed.
    		result.putInt(AccountManager.KEY_ERROR_CODE, 2);
    		result.putString(AccountManager.KEY_ERROR_MESSAGE, e.toString());
    	}
        
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,Bundle options) throws NetworkErrorException 
    {
    	Log.d(TAG, "confirmCredentials()");
        final Bundle result = new Bundle();
        // Confirmation succeeds for every account, since there are no credentials to check.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    /**
     * We don't really support these properties for our fake account.
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) 
    {
    	Log.d(TAG, "editProperties()");
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException 
    {
    	Log.d(TAG, "getAuthToken()");
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, m_cContext.getString(R.string.app_name));
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, AccountHelper.getAccountType(m_cContext));
        // The token is an empty string. Name and type come from the app name and AccountHelper,
        // not from the account argument.
        result.putString(AccountManager.KEY_AUTHTOKEN, "");
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) 
    {
    	Log.d(TAG, "getAuthTokenLabel()");
        // No label is offered for any token type.
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException 
    {
    	Log.d(TAG, "hasFeatures()");
        final Bundle result = new Bundle();
        // Reports every requested feature list as unsupported.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException 
    {
    	Log.d(TAG, "updateCredentials()");
        return null;
    }
    
    /**
     * Adds the DJO account if it does not exist yet.
     * @param context
     * @return true if an account was added
     */
    public static boolean addDefaultAccount(Context context)
    {
    	// Returns false without asking AccountManager when neither the contact account nor the
    	// calendar account is supported.
    	if ((DejaLink.isDJOContactAccountSupported() == false) && (DejaLink.isDJOCalendarAccountSupported() == false))
    		return false;
    	
    	boolean bResult = false;
    	
    	try
        {
	        AccountManager cAccountManager = AccountManager.get(context);
	        // Same single-account rule as addAccount, but here an existing account is not an
	        // error: the result simply stays false.
	        Account cSyncAccounts[] = cAccountManager.getAccountsByType(AccountHelper.getAccountType(context));
	        
	        // If we already have an account, there is nothing to add
	        if ((cSyncAccounts != null) && (cSyncAccounts.length != 0))
	        {
	        	Log.d(TAG, "addDefaultAccount() - Account already exists");
	        }
	        // Create the DJO account
	        else
	        {
	            Account cAccount = new Account(context.getString(R.string.app_name), AccountHelper.getAccountType(context));
	            
	            // Unlike addAccount, no syncable or auto-sync flags are set for the new account.
	            cAccountManager.addAccountExplicitly(cAccount, null, null);
	            
	            bResult = true;
            	Log.d(TAG, "addDefaultAccount() - Added account");
            	
	            // Create the calendar account if supported
            	if (DejaLink.isDJOCalendarAccountSupported())
            		CalendarSync.createDJOCalendar(context);
	        }
    	}
    	catch (Exception e)
    	{
    		Log.e(TAG, "addDefaultAccount()", e);
    	}
    	
    	// True only when this call created the account. An exception after creation, for example
    	// in createDJOCalendar, still returns true because bResult was set first.
    	return bResult;
    }
    
    /**
     * Returns the first DJO Android account or null if there are none
     * 
     * @param context
     * @return
     */
    public static AndroidAccount getDJOAccount(Context context)
    {
    	// Returns null when neither account kind is supported, when no account exists, or when
    	// AccountManager throws.
    	if ((DejaLink.isDJOContactAccountSupported() == false) && (DejaLink.isDJOCalendarAccountSupported() == false))
    		return null;
    	
    	AndroidAccount cResult = null;
    	
    	try
    	{
	        AccountManager cAccountManager = AccountManager.get(context);
	        Account cSyncAccounts[] = cAccountManager.getAccountsByType(AccountHelper.getAccountType(context));
	        
	        // Only the first account is used; its name fills both name arguments, and both numeric
	        // arguments are 0.
	        if ((cSyncAccounts != null) && (cSyncAccounts.length > 0))
	        	cResult = new AndroidAccount(0,
	        			 					 cSyncAccounts[0].name,
	        			 					 cSyncAccounts[0].name,
	        			 					 cSyncAccounts[0].type,
	        			 					 0);
    	}
    	catch (Exception e)
    	{
    		Log.e(TAG, "addDefaultAccount()", e);
    	}

    	return cResult;
    }
    
    /**
     * Logs the sync state of the DJO account.
     * 
     * @param context
     */
    public static void logAccountInfo(Context context)
    {
    	try
    	{
	        AccountManager cAccountManager = AccountManager.get(context);
	        Account cSyncAccounts[] = cAccountManager.getAccountsByType(AccountHelper.getAccountType(context));
	        
	        // Only the first account is reported, and only for the contacts authority.
	        if ((cSyncAccounts != null) && (cSyncAccounts.length > 0))
	        {
	        	Log.d(TAG, "logAccountInfo() Master Sync Automatically: " + ContentResolver.getMasterSyncAutomatically());
	        	Log.d(TAG, "logAccountInfo() Name: " + cSyncAccounts[0].name);
	        	Log.d(TAG, "logAccountInfo() Type: " + cSyncAccounts[0].type);
	        	Log.d(TAG, "logAccountInfo() Sync Automatically: " + ContentResolver.getSyncAutomatically(cSyncAccounts[0], ContactsContract.AUTHORITY));
	        	Log.d(TAG, "logAccountInfo() Syncable: " + ContentResolver.getIsSyncable(cSyncAccounts[0], ContactsContract.AUTHORITY));
	        	Log.d(TAG, "logAccountInfo() Sync Active: " + ContentResolver.isSyncActive(cSyncAccounts[0], ContactsContract.AUTHORITY));
	        	Log.d(TAG, "logAccountInfo() Sync Pending: " + ContentResolver.isSyncPending(cSyncAccounts[0], ContactsContract.AUTHORITY));
	        }
	        else
	        	Log.d(TAG, "logAccountInfo() - Failed to find DJO account");
    	}
    	catch (Exception e)
    	{
    		Log.e(TAG, "logAccountInfo()", e);
    	}    	    	
    }
    
    /**
     * Updates the account flags so that automatic syncing is turned off.
     * 
     * @param context
     */
    public static void updateAccountFlags(Context context)
    {
    	try
    	{
	        AccountManager cAccountManager = AccountManager.get(context);
	        Account cSyncAccounts[] = cAccountManager.getAccountsByType(AccountHelper.getAccountType(context));
	        
	        // Sets syncable to 0 and also clears auto-sync, so contacts are not synced for this
	        // account. Nothing happens when no account exists.
	        if ((cSyncAccounts != null) && (cSyncAccounts.length > 0))
	        {
	        	// Force no auto syncing of contacts
	        	ContentResolver.setIsSyncable(cSyncAccounts[0], ContactsContract.AUTHORITY, 0);
	        	ContentResolver.setSyncAutomatically(cSyncAccounts[0], ContactsContract.AUTHORITY, false);
	        	
            	// Calendar flags are cleared only where the calendar account is supported, the
            	// same condition under which addAccount set them.
            	if (DejaLink.isDJOCalendarAccountSupported())
            	{
    	        	// Force no auto syncing of calendar
    	        	ContentResolver.setIsSyncable(cSyncAccounts[0], android.provider.CalendarContract.AUTHORITY, 0);
    	        	ContentResolver.setSyncAutomatically(cSyncAccounts[0], android.provider.CalendarContract.AUTHORITY, false);
            	}	        	
	        }
    	}
    	catch (Exception e)
    	{
    		Log.e(TAG, "updateAccountFlags()", e);
    	}    	    	
    }
}
