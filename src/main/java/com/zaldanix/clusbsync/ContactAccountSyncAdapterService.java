/*
 * Service that hands the system the binder of one shared sync adapter. onCreate builds the adapter
 * under a lock so that concurrent creations still produce a single instance, and onBind relies on
 * onCreate having already run.
 */
package com.zaldanix.clusbsync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ContactAccountSyncAdapterService extends Service
{
	public static final String TAG = "ContactAccountSyncAdapterService";
	
    protected static final Object SyncAdapterLock = new Object();
    protected static ContactAccountSyncAdapter m_cSyncAdapter;

    @Override
    public void onCreate()
    {
        super.onCreate();
        synchronized (SyncAdapterLock)
        {
            if (m_cSyncAdapter == null)
            	m_cSyncAdapter = new ContactAccountSyncAdapter(getApplicationContext(), true);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return m_cSyncAdapter.getSyncAdapterBinder();
    }

}
