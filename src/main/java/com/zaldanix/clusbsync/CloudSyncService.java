/*
 * Runs one cloud sync per start request on a background thread while holding a partial wake lock.
 * startSync stores the start kind in a static field and starts the service with a reason extra.
 * onStart or onStartCommand then calls sync, which returns early if another sync service is busy,
 * the database is missing, the intent is null, or push sync is off for a push start, and which
 * marks a rerun if this service is already syncing. The worker runs CloudSync.sync and then
 * onSyncComplete, which rebuilds data derived from the synced records and notifies the static
 * callback. It then clears the syncing flag, calls stopSelf with its start id, releases the wake
 * lock, and starts another sync if one was requested. stopService cancels the worker and waits for
 * it.
 */
package com.zaldanix.clusbsync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

public class CloudSyncService extends Service
{
    public static final String  TAG = "CloudSyncService";

    /**
     * Set on create and on each start and cleared on destroy; while set, a CloudSyncService exists
     * and its isSyncing can be checked.
     */
    public static CloudSyncService Instance = null;
    
    public static final String EXTRA_SYNC_REASON = "syncReason";
    
    /**
     * Static, and set by startSync before the service is started. A later startSync overwrites it,
     * so a running worker reads whatever kind was stored last.
     */
    public  static char m_syncStart = 'U';
    public  static final char SYNC_START_AUTO    = 'A';
    public  static final char SYNC_START_MANUAL  = 'M';
    public  static final char SYNC_START_PUSH    = 'P';
    public  static final char SYNC_START_XMPP    = 'X';
    public  static final char SYNC_START_NETWORK = 'N';
    public  static final char SYNC_START_UNKNOWN = 'U';

    private CloudSync.Callback           m_cCloudCallback   = null;
    /**
     * Read and written under the service's own monitor in sync and in the worker, so a second
     * request sees the flag and marks a rerun instead of starting a parallel sync.
     */
    private boolean             m_bSyncing          = false;
    private CloudSync           m_cCloudSync        = null;
    private PowerManager.WakeLock m_cWakeLock       = null;
    private Thread              m_threadSyncCloud   = null;
    /**
     * Set only when a start arrives during a sync. The worker reads and clears it under the lock,
     * so any number of requests made during one sync lead to a single rerun.
     */
    private boolean             m_bSyncAgainAfterSync = false;
    private int                 m_iLastStartId      = 0;

    public static abstract interface CloudSyncServiceCallback
    {
        public abstract void onSyncStart();
        public abstract void onSyncComplete(int iResult);
        public abstract void onCreate();
    }
    
    /**
     * Static, so the callback outlives individual service instances and is told about each new
     * instance through onCreate.
     */
    private static CloudSyncServiceCallback  m_cSyncServiceCallback = null; 

    /**
     * Same value as the platform's sticky start mode: the system may recreate the service after it
     * is killed and deliver a null intent, which sync ignores.
     */
    protected static final int START_STICKY = 1; 

    // Service methods
    //*************************************************************************
    @Override public void onCreate()
    {
        super.onCreate();
        Instance = this;

        if( m_cSyncServiceCallback != null )
            m_cSyncServiceCallback.onCreate();
    }
    @Override public void onDestroy()
    {
        super.onDestroy();

        // stopService joins the worker, so destruction waits until any running sync has returned
        // after being cancelled.
        stopService();
        Instance = null;
        Log.d(TAG, "onDestroy() completed");
    }
    
    
    /**
     * onStartCommand is overridden without calling super, so on platforms that call it, this
     * method is not reached as well, and each start is handled once.
     */
    @Override public void onStart(Intent intent, int startId) 
    {
        Log.d(TAG, "onStart()");
        super.onStart(intent, startId);
        Instance = this;
        m_iLastStartId = startId;

        handleCommand(intent);
    }

    @Override public int onStartCommand(Intent intent,int flags,int startId)
    {
        Log.d(TAG, "onStartCommand()");

        Instance = this;
        m_iLastStartId = startId;
        handleCommand(intent);
        
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) 
    {
        return null;
    }

    // Begin syncing when service starts, do not block as we want to run it with a thread
    private void handleCommand(Intent intent)
    {
        // Returns quickly because sync only does checks and then hands the work to a thread.
        sync(intent);
    }

    // Service methods
    //*************************************************************************    
    private void sync(Intent intent)
    {
        try
        {
            // When another kind of sync service is busy, the request is dropped without setting
            // the rerun flag, so nothing repeats it later.
            if( ( WifiSyncService.Instance != null && WifiSyncService.Instance.isSyncing() ) ||
                ( WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing() ) ||
                ( AndroidSyncService.Instance != null && AndroidSyncService.Instance.isSyncing() ) )
            {
                Log.d(TAG, "Setting SyncAgainAfterSync, since sync attempt made while already in a sync (2)");
                return;
            }

            App.initialize(this);
            App.verifyLogging(getContext());

            if( App.DB == null )
            {
                Log.d(TAG, "sync() - Unable to sync, unable to open internal database");
                return;
            }

            synchronized( this )
            {
                if( m_bSyncing == true )
                {
                    m_bSyncAgainAfterSync = true;
                    Log.d(TAG, "Setting SyncAgainAfterSync, since sync attempt made while already in a sync");
                    return;
                }
            }

            // The backup runs before the null-intent check, so it also runs when the system
            // restarts the service with no intent.
            App.backupDatabase(this);
            Log.logIntent(intent, "CloudSyncService.sync()");

            if( intent == null )
            {
                Log.d(TAG, "No intent available, ignoring since likely a restarted service");
                return;
            }
            
            if( m_cSyncServiceCallback != null )
                m_cSyncServiceCallback.onSyncStart();

            Log.d(TAG, "sync() " + m_syncStart);

            // Only push starts are filtered here; a rerun started as SYNC_START_UNKNOWN skips this
            // check.
            if( m_syncStart == SYNC_START_PUSH )
            {
                if( App.isCloudPushSync(getContext()) == false )
                {
                    Log.d(TAG, "sync() skipping, started by push sync but push sync is disabled");
                    return;
                }
            }

            String sReason = (intent != null) ? intent.getStringExtra(EXTRA_SYNC_REASON) : null;
            if( sReason == null )
                sReason = "Unknown";
            Log.d(TAG, "Sync Reason: " + sReason);
            Log.logToFile("log_syncs.txt", "CloudSync syncing, reason: " + sReason);
    
            m_bSyncing = true;
            // A new CloudSync is made for each run and given the current callback; setSyncCallback
            // can replace that callback while it runs.
            m_cCloudSync = new CloudSync(this);
            m_cCloudSync.m_cSyncCallback = m_cCloudCallback;
    
            // The lock is created only when none is held, and either the worker or stopService
            // releases it and sets the field to null.
            if( m_cWakeLock == null )
            {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                m_cWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CL Tag");// "CL Tag" can be anything alphanumeric for debugging
                m_cWakeLock.acquire();
            }
    
            // Copying the id into a final local keeps later starts from changing which id this
            // worker passes to stopSelf.
            final int iStartId = m_iLastStartId;
            m_threadSyncCloud = new Thread() 
            {
                @Override public void run() 
                {
                    Log.d(TAG, "sync() thread start");
                    int iResult;
                    // The result is RESULT_UNKNOWN when stopService has already cleared m_cCloudSync. In
                    // that case onSyncComplete is not called.
                    if( m_cCloudSync != null )
                    {
                        // Both the sync and onSyncComplete run on this worker thread, not on the
                        // main thread.
                        iResult = m_cCloudSync.sync();
                        onSyncComplete(iResult);
                    }
                    else
                        iResult = CloudSync.RESULT_UNKNOWN;
                    
                    boolean bSyncAgain;
                    synchronized( CloudSyncService.this )
                    {
                        m_bSyncing = false;
                        bSyncAgain = m_bSyncAgainAfterSync;
                        m_bSyncAgainAfterSync = false;
                    }
                    // stopSelf with a start id stops the service only if no later start has
                    // arrived, so a newer request keeps it alive.
                    stopSelf(iStartId);// stop the service since we're finished
                    if( m_cWakeLock != null )
                    {
                        m_cWakeLock.release();
                        m_cWakeLock = null;
                    }
                    Log.d(TAG, "sync() thread end");

                    // Only a connection error on a push start sets the sync-on-connect flag, only
                    // success clears it, and other results leave it as it was.
                    if( iResult == CloudSync.RESULT_CONNECTIONERROR )// connection error
                    {
                        if( m_syncStart == SYNC_START_PUSH )
                        {
                            App.setPrefLong(getContext(), "cloudSyncOnConnect", 1L);// 1 = do sync when connected later
                            Log.d(TAG, "Setting SyncOnConnect flag to trigger a sync later, since connection error this push sync");
                        }
                    }
                    else if( iResult == CloudSync.RESULT_SUCCESS )
                    {
                        App.setPrefLong(getContext(), "cloudSyncOnConnect", 0L);// 0 = no sync later
                    }

                    if( bSyncAgain == true )
                    {
                        Log.d(TAG, "Starting another sync as this one finishes");

                        // The rerun goes through startService like any other request, which
                        // restarts the service if stopSelf above has already stopped it.
                        startSync(getContext(), SYNC_START_UNKNOWN, "sync() again");// start sync again for changes that occurred while syncing
                    }
                }
            };
            // Priority 3 is below the normal thread priority of 5, so the sync yields to
            // normal-priority threads.
            m_threadSyncCloud.setPriority(3);
            m_threadSyncCloud.start();
        }
        catch(Exception err)
        {
            Log.e(TAG, "sync()", err);
        }
    }
    protected void onSyncComplete(int iResult)
    {
        Log.d(TAG, "onSyncComplete(" + iResult + ")");

        // The change counters are static fields of CloudSync. Each rebuild below runs only when
        // its counter is above zero.
        String sResult = "sync failed";
        if( iResult == CloudSync.RESULT_SUCCESS )
            sResult = "sync successful";
        
        try
        {
            Log.d(TAG, "onSyncCompleted() " + sResult);

            if( App.DB == null )
                App.initialize(getContext());
            
            if( App.DB != null )
            {
                if( CloudSync.iContactChangesFromCloud > 0 )
                    App.DB.rebuildContactBirthdayAnniversaryInternalEvents();
                if( CloudSync.iCalendarChangesFromCloud > 0 )
                    App.DB.rebuildHolidayInternalEvents();

                // With else-if, when calendar and task changes both arrive, only the calendar
                // branch runs, and its setNextAlarm(0) covers the task alarms.
                if( CloudSync.iCalendarChangesFromCloud > 0 )
                {
                    AlarmDatabase.logAlarm(TAG, "Verifying events alarms due to cloud sync completing");
                    App.DB.updateEventLocalTimes();
                    App.DB.setNextAlarm(0);  
                }
                else if( CloudSync.iTaskChangesFromCloud > 0 )
                {
                    AlarmDatabase.logAlarm(TAG, "Rebuilding task alarms due to cloud sync completing");
                    App.DB.setNextAlarm(0);
                }

                App.DB.createPriorityString();
                App.DB.restoreRingtones();
                App.DB.updateOldCompletedEvents();
            }

            // Create contact groups after a successful sync
            if( iResult == CloudSync.RESULT_SUCCESS )
                ContactsSync.createAllContactGroups(getContext());
    
            if( m_cSyncServiceCallback != null )
                m_cSyncServiceCallback.onSyncComplete(iResult);

            DejaLink.scheduleNextAutoSync(this);
            WidgetTodaySmall.updateWidgets(this);
        }
        catch(Exception err)
        {
            Log.e(TAG, "onSyncComplete()", err);
        }
    }

    // Common methods
    //*************************************************************************
    public void stopService()
    {
        // cancel asks the running sync to stop, and join then blocks the caller until the worker
        // has finished. If that throws, the thread is interrupted and forgotten instead.
        Log.d(TAG, "stopService()");
        
        try
        {
            if( m_threadSyncCloud != null )
            {
                if( m_cCloudSync != null )
                {
                    m_cCloudSync.cancel();
                    m_cCloudSync = null;
                }
                m_threadSyncCloud.join();
                m_threadSyncCloud = null;
            }
        }
        catch(Exception err)
        {
            Log.e(TAG, "stopService()", err);
            if( m_threadSyncCloud != null )
                m_threadSyncCloud.interrupt();
            m_threadSyncCloud = null;
        }
        if( m_cWakeLock != null )
        {
            m_cWakeLock.release();
            m_cWakeLock = null;
        }
        stopSelf();
    }
    
    /**
     * The in-progress CloudSync also gets the new callback, so it takes effect in the middle of a
     * sync.
     */
    public void setSyncCallback(CloudSync.Callback cloudCallback)
    {
        m_cCloudCallback = cloudCallback;
        if( m_cCloudSync != null )
            m_cCloudSync.m_cSyncCallback = m_cCloudCallback;
    }
    /**
     * Returns true when startService returns a component name. m_syncStart is set before the start
     * so that sync reads this kind.
     */
    public static boolean startSync(Context context, char syncStart, String sReason)
    {
        m_syncStart = syncStart;

        Intent serviceIntent = new Intent(context, CloudSyncService.class);
        serviceIntent.putExtra(CloudSyncService.EXTRA_SYNC_REASON, sReason);
        return (context.startService(serviceIntent) != null);
    }
    private Context getContext()
    {
        return this;
    }
    public static void setServiceCallback(CloudSyncServiceCallback cloudCallback) 
    {
        m_cSyncServiceCallback = cloudCallback;
    }

    
    public boolean isSyncing()
    {
        return m_bSyncing;
    }
}
