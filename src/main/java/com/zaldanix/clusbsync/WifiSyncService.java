/*
 * Runs a background service that waits for incoming wireless sync connections through WifiSync
 * and, when one arrives, performs the sync on its own thread while holding a partial wake lock.
 * Control flows from handleCommand to startListening, then through the listener's onSyncStart to
 * syncWifi and the sync thread. When the sync ends, onWifiSyncComplete posts startListening back
 * to the main Handler, so the service listens again unless a stop is under way. The flags
 * m_bListeningForWifi and m_bSyncingWifi stop a second listener or a second sync from starting.
 * The static Instance and static callback let other code reach the running service.
 */
package com.zaldanix.clusbsync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

public class WifiSyncService extends Service 
{
    public static final String TAG = "WifiSyncService";
    
    /**
     * Same value as the platform's START_STICKY. After the process is killed, the system may
     * recreate the service and call onStartCommand with a null intent, which handleCommand
     * ignores.
     */
    protected static final int START_STICKY =  1;
    
    /**
     * Registered statically and told when the service is created, when a sync starts, when
     * listening stops and when a sync finishes. stopService clears it, so it must be set again
     * after each stop.
     */
    public interface WifiSyncServiceCallback
    {
        public void onCreate();
        public void onSyncStart();
        public void onStopListeningForConnection();
        public void onSyncComplete();
    }

    /**
     * Interface for tracking when the sync thread stops
     */
    public interface WifiSyncServiceStopListener
    {
        public void onStopService();
    }

    /**
     * Callback handed on to the wireless sync object
     */
    protected WifiSync.WifiSyncCallback m_cWifiCallback = null;
    
    /**
     * Raised before the sync thread starts and cleared by that thread when it ends. syncWifi
     * checks it to refuse overlapping syncs.
     */
    protected boolean m_bSyncingWifi = false;
    /**
     * True from the start of listening until WifiSync reports onStopListening, a start attempt
     * fails, or stopService runs.
     */
    protected boolean m_bListeningForWifi = false;
    protected WifiSync m_cWifiSync = null;
    protected PowerManager.WakeLock m_cWakeLock = null;
    protected Thread m_threadSyncWifi = null;
    protected Handler m_handlerMain = null;
    protected GenericBroadcastReceiver m_cGenericBroadcastReceiver = null;
    
    /**
     * Static, so the completion path on the sync thread can see a stop requested elsewhere and
     * skip restarting the listener.
     */
    public static boolean m_bStopping = false;
    
    public static WifiSyncService Instance = null;
    protected static WifiSyncServiceCallback m_cSyncServiceCallback = null;

    @Override public IBinder onBind(Intent intent) 
    {
        return null;
    }

    @Override public void onCreate()
    {
        super.onCreate();
        Instance = this;

        // The static callback can be registered before the service exists, so it is told about
        // creation here.
        if (m_cSyncServiceCallback != null)
            m_cSyncServiceCallback.onCreate();
    }
    
    /**
     * Teardown goes through stopService, which releases the wake lock, ends the sync thread, stops
     * listening and clears Instance and the callback.
     */
    @Override public void onDestroy()
    {
        super.onDestroy();
        
        // Make sure we stop the service (just in case it was running)
        stopService();

        Instance = null;
        
        Log.d(TAG, "onDestroy() completed");
    }
    
    @Override public void onStart(Intent intent, int startId) 
    {
        Log.d(TAG, "onStart()");
        super.onStart(intent, startId);

        WifiSyncService.Instance = this;
        handleCommand(intent);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) 
    {
        Log.d(TAG, "onStartCommand()");

        WifiSyncService.Instance = this;
        handleCommand(intent);
        
        return(START_STICKY);
    }

    protected void handleCommand(Intent intent)
    {
        // Sometimes Android might restart the service, if it does, skip handling it
        if (intent == null)
        {
            Log.d(TAG, "No intent available, ignoring since likely a restarted service");
            return;
        }
        
        enableOnPowerFilter(true);

        startListening();
    }
    
    /**
     * This call will cause the service to listen for any connection requests.  
     */
    protected void startListening()
    {
        Instance = this;
        
        // Clearing the stop flag lets a service that was stopped and then started again resume the
        // listen-and-sync cycle.
        m_bStopping = false;

        // Only signal the wifi service to listen if it is not currently listening
        if (m_bListeningForWifi == false)
        {
            // Make sure DB is up and running
            if (App.initialize(this) == false)
            {
                Log.d(TAG, "startListening() - Unable to initialize, ignoring");
                return;
            }
            
            // The flag is raised only after initialization succeeds. A failed App.initialize
            // leaves the service not listening, so a later start command retries.
            m_bListeningForWifi = true;
            Log.d(TAG, "startListening() - Listening for connection");
            
            // Make sure we have the handler available
            if (m_handlerMain == null)
                m_handlerMain = new Handler();
            
            try 
            {
                // Any stored value other than 6 or 7 is passed on as 3, including the default 8
                // used when nothing is stored. A stored 7 is kept, while a stored 5 becomes 3.
                long iSyncType = App.getPrefLong("syncType", 8L);
                if ( (iSyncType != 6L) && (iSyncType != 7L) )
                	iSyncType = 3L;
                
                // Create the listener
                WifiSync.startListeningForConnection(this, new WifiSync.WifiSyncStartListener()
                {
                    @Override public void onSyncStart()
                    {
                        // The sync starts from the listener callback. syncWifi ignores the call if
                        // a sync is already running.
                        WifiSyncService.this.syncWifi();
                    }

                    @Override public void onStopListening() 
                    {
                        if (m_cSyncServiceCallback != null)
                            m_cSyncServiceCallback.onStopListeningForConnection();

                        m_bListeningForWifi = false;
                    }}
                , iSyncType);
            }
            catch (Exception e) 
            {
                Log.e(TAG, "startListening()", e);
                // A failure while starting leaves the flag down, so the next startListening call
                // tries again.
                m_bListeningForWifi = false;
            }
        }
        else
        {
            Log.d(TAG, "startListening() - Already listening");
        }
    }
    
    protected void syncWifi()
    {
        Instance = this;
        // The return value is not checked here; the App.DB test below decides whether to sync.
        App.initialize(this);
        
        // If we were unable to open the database then we should not be performing any sync
        if (App.DB == null)
        {
            Log.d(TAG, "syncWifi() - Unable to sync, unable to open internal database");
            return;
        }

        if (m_bSyncingWifi == false)
        {
            // Backup the current database to file - just in case something goes wrong
            App.backupDatabase(this);
            
            if (m_cSyncServiceCallback != null)
                m_cSyncServiceCallback.onSyncStart();
            
            Log.d(TAG, "syncWifi()");
            // Raised on the calling thread before the worker starts, so a second onSyncStart
            // arriving in between is ignored.
            m_bSyncingWifi = true;
            
            // Create the wireless sync object
            m_cWifiSync = new WifiSync(this);
            // Each new WifiSync object receives the callback set through setSyncCallback.
            // setSyncCallback also updates the object in use.
            m_cWifiSync.m_cSyncCallback = m_cWifiCallback;

            // Obtain the wake lock if we don't have it yet
            if (m_cWakeLock == null)
            {
                // A partial wake lock keeps the CPU running while the screen may be off, so the
                // sync is not suspended mid-transfer. The lock is taken only if none is held.
                PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                m_cWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CL Tag");
                m_cWakeLock.acquire();
            }
            
            // Create the thread that will handle performing the sync
            m_threadSyncWifi = new Thread()
            {
                @Override public void run()
                {
                    Log.d(TAG, "syncWifi() thread start");
                    
                    // m_cWifiSync can already be null if stopService cancelled it before the
                    // thread ran. In that case neither the sync nor the completion handling
                    // happens.
                    if (m_cWifiSync != null)
                    {
                        m_cWifiSync.startSync();
                        // Completion handling runs on this worker thread, after startSync returns.
                        onWifiSyncComplete();
                    }
                    
                    m_bSyncingWifi = false;

                    // Both this thread and stopService release the lock. Synchronizing on the
                    // service and nulling the field ensures it is released at most once.
                    synchronized (WifiSyncService.this)
                    {
                        if (m_cWakeLock != null)
                        {
                            m_cWakeLock.release();
                            m_cWakeLock = null;
                        }
                    }

                    Log.d(TAG, "syncWifi() thread end");
                }
            };
            
            // Start the thread
            m_threadSyncWifi.start();
        }
    }

    /**
     * Runs on the sync thread. It rebuilds derived data in the database, refreshes widgets and the
     * next alarm, creates contact groups, then asks the main Handler to restart listening.
     */
    protected void onWifiSyncComplete()
    {
        Instance = this;

        Log.d(TAG, "onWifiSyncComplete()");

        if (m_cSyncServiceCallback != null)
            m_cSyncServiceCallback.onSyncComplete();

        // Handle any rebuilding that might be necessary
        if (App.DB != null)
        {
            AlarmDatabase.logAlarm(TAG, "Rebuilding internal events due to wifi sync completing");

            // Local event times are updated only when the cloud sent calendar changes, while the
            // other rebuilds below run after every sync. Contact-derived events are rebuilt once
            // more when the cloud sent contact changes.
            if (WifiSync.iContactChangesFromCloud > 0)
                App.DB.rebuildContactBirthdayAnniversaryInternalEvents();

            if (WifiSync.iCalendarChangesFromCloud > 0)
                App.DB.updateEventLocalTimes();

            App.DB.createPriorityString();
            App.DB.restoreRingtones();
            App.DB.updateOldCompletedEvents();
            App.DB.rebuildContactBirthdayAnniversaryInternalEvents();
            App.DB.rebuildHolidayInternalEvents();

            WidgetTodaySmall.updateWidgets(this);
            
            App.DB.setNextAlarm(0);
        }

        // Make sure the contact groups are all created
        ContactsSync.createAllContactGroups(this);
        
        // Posting to m_handlerMain moves startListening onto the thread that created the handler.
        // The restart is skipped once stopService has set m_bStopping.
        if ( (m_bStopping == false ) && (m_handlerMain != null) )
        {
            m_handlerMain.post(new Runnable() 
            {
                @Override public void run() 
                {
                    startListening();
                }
            });
        }            
    }

    public void stopService()
    {
        stopService((WifiSyncServiceStopListener) null);
    }
    
    /**
     * The stop flag is raised first, so a sync finishing during shutdown does not restart
     * listening. The sync object is cancelled before joining so its socket wait can end; the
     * thread gets up to 2000 ms, then is interrupted. On an exception the thread is still
     * interrupted, and the wake lock release, stopSelf and state reset run before the listener is
     * told.
     */
    public void stopService(WifiSyncServiceStopListener cListener)
    {
        Log.d(TAG, "stopService()");
        
        try
        {
            m_bStopping = true;

            // Cancel the listening thread if it is active
            WifiSync.stopListeningForConnection();

            // Cancel the onPower service if it is running
            enableOnPowerFilter(false);
            
            // Stop the sync thread if it is running
            if (m_threadSyncWifi != null)
            {
                // Cancel any socket monitoring by the thread
                if (m_cWifiSync != null)
                {
                    m_cWifiSync.cancel();
                    m_cWifiSync = null;
                }
                
                m_threadSyncWifi.join(2000);
                
                if (m_threadSyncWifi.isAlive())
                    m_threadSyncWifi.interrupt();
                
                m_threadSyncWifi = null;
            }
        }
        catch (Exception e) 
        {
            Log.e(TAG, "stopService()", e);
            
            if (m_threadSyncWifi != null)
            {
                m_threadSyncWifi.interrupt();
                m_threadSyncWifi = null;
            }
        }

        synchronized (WifiSyncService.this)
        {
            if (m_cWakeLock != null)
            {
                m_cWakeLock.release();
                m_cWakeLock = null;
            }
        }

        stopSelf();
        
        m_bListeningForWifi = false;
        Instance = null;
        // The static callback is cleared, so a registration does not carry over to a later start.
        m_cSyncServiceCallback = null;
        Log.d(TAG, "stopService() completed");
        
        if (cListener != null)
            cListener.onStopService();
    }
    
    /**
     * Kept for the WifiSync objects that later syncs create, and applied to the one in use, if
     * any.
     */
    public void setSyncCallback(WifiSync.WifiSyncCallback cWifiCallback)
    {
        m_cWifiCallback = cWifiCallback;
        
        if (m_cWifiSync != null)
            m_cWifiSync.m_cSyncCallback = cWifiCallback;
    }
    
    public static void setWifiSyncServiceCallback(WifiSyncServiceCallback callback)
    {
        m_cSyncServiceCallback = callback;
    }
    
    public void enableOnPowerFilter(boolean bEnable)
    {
    }

    public boolean isListeningForWifi()
    {
        return(m_bListeningForWifi);
    }

    public boolean isSyncing()
    {
        return(m_bSyncingWifi);
    }
}
