/*
 * Sync adapter for the contact account whose onPerformSync does no syncing. It only checks the
 * logging setup and writes one message to both the app's Log and Android's log, so a triggered
 * sync finishes without changing syncResult.
 */
package com.zaldanix.clusbsync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

public class ContactAccountSyncAdapter extends AbstractThreadedSyncAdapter
{
	public static final String TAG = "ContactAccountSyncAdapter";
   
    public ContactAccountSyncAdapter(Context context, boolean bAutoInitialize)
    {
        super(context, bAutoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
    {
    	App.verifyLogging(getContext());
    	
    	Log.d(TAG, "onPerformSync()");
    	android.util.Log.d(TAG, "onPerformSync()");
    }
}
