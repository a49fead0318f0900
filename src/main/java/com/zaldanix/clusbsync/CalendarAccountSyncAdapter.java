/*
 * Sync adapter whose sync pass only records that it ran, once through the app's Log class and once
 * through android.util.Log. It reads and writes nothing through the provider and leaves the sync
 * result untouched.
 */
package com.zaldanix.clusbsync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * Sync adapter for the calendar account; a sync request is only logged.
 */
public class CalendarAccountSyncAdapter extends AbstractThreadedSyncAdapter
{
    public static final String TAG = "CalendarAccountSyncAdapter";

    public CalendarAccountSyncAdapter(Context context, boolean autoInitialize)
    {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
    {
        // Logging is set up from the context before the first log call.
        App.verifyLogging(getContext());
        Log.d(TAG, "onPerformSync()");
        android.util.Log.d(TAG, "onPerformSync()");
    }
}
