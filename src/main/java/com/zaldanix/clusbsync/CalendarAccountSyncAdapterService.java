/*
 * Service that hands the system the binder of a single calendar sync adapter, created on the first
 * onCreate and shared through a static field by every later instance.
 */
package com.zaldanix.clusbsync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CalendarAccountSyncAdapterService extends Service
{
    public static final String TAG = "CalendarAccountSyncAdapterService";

    protected static CalendarAccountSyncAdapter m_cSyncAdapter = null;
    protected static final Object SyncAdapterLock = new Object();

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The lock keeps concurrent onCreate calls from building a second adapter.
        synchronized (SyncAdapterLock)
        {
            if (m_cSyncAdapter == null)
            {
                m_cSyncAdapter = new CalendarAccountSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Relies on onCreate, which the platform runs before onBind, having set the adapter.
        return m_cSyncAdapter.getSyncAdapterBinder();
    }
}
