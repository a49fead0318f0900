package com.zaldanix.clusbsync;

import android.content.Context;

/**
 * The app's own Android account, the one ContactAccountAuthenticator serves and the contacts and
 * calendar sync adapters work under (res/xml/authenticator.xml). The account work itself is done
 * by ContactAccountAuthenticator through the AccountManager.
 */
public class AccountHelper
{
	/**
	 * The account type, the same one the authenticator and the sync adapters declare.
	 */
	public static String getAccountType(Context context)
	{
		return CalendarSync.CL_Sync;
	}

	/**
	 * Adds the account if it does not exist yet. Returns true if an account was added.
	 */
	public static boolean addDefaultAccount(Context context)
	{
		return ContactAccountAuthenticator.addDefaultAccount(context);
	}

	/**
	 * The account, or null if there is none.
	 */
	public static AndroidAccount getDJOAccount(Context context)
	{
		return ContactAccountAuthenticator.getDJOAccount(context);
	}

	/**
	 * Turns automatic syncing of the account off.
	 */
	public static void updateAccountFlags(Context context)
	{
		ContactAccountAuthenticator.updateAccountFlags(context);
	}
}
