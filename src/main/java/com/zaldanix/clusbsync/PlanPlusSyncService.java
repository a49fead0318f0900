/*
 * Runs a sync on a background worker thread while the service is started, holding a partial wake
 * lock until it ends. Each start request goes through handleCommand into the synchronized sync
 * method, which reads the reason and sync type from the intent, builds a PlanPlusSync and launches
 * the worker. A request that arrives mid-sync only sets a flag, so one more sync starts when the
 * current one finishes. The worker calls onSyncComplete to rebuild derived data and alarms, then
 * clears the syncing flag, releases the wake lock and stops the service for its own start id.
 */
package com.zaldanix.clusbsync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Used to run a sync on its own thread
 */
public class PlanPlusSyncService extends Service 
{
	public static final String TAG = "PlanPlusSyncService";
	/**
	 * Intent extra keys read by sync and written by startSync.
	 */
	public static final String EXTRA_SYNC_REASON = "syncReason";
	public static final String EXTRA_SYNC_TYPE = "syncType";
	/** Will sync only if auto sync is enabled */
	public static final int SYNC_TYPE_AUTO = 1;
	/** Will sync even if auto sync is not enabled */
	public static final int SYNC_TYPE_AUTO_FORCESYNC = 2;
	/**
	 * Used when the intent is null or has no sync type extra, which includes the null intent of a
	 * sticky restart.
	 */
	public static final int SYNC_TYPE_MANUAL = 0;
	
	/**
	 * Set on create and on every start and cleared in onDestroy, so it is non-null only while the
	 * service is alive.
	 */
	public static PlanPlusSyncService Instance = null;
	/**
	 * Static, so setServiceCallback can be called before the service exists and onCreate will
	 * still report to it.
	 */
	private static PlanPlusSyncServiceCallback m_cSyncServiceCallback = null;
	
	/**
	 * Written under the service lock but read by isSyncing without it, hence volatile.
	 */
	private volatile boolean m_bSyncing = false;
	private PlanPlusSync m_cPlanPlusSync = null;
	private PowerManager.WakeLock m_cWakeLock = null;
	private Thread m_threadSyncPlanPlus = null;
	private PlanPlusSync.PlanPlusSyncCallback m_planPlusSyncCallback = null;
	/**
	 * Set when a start arrives during a sync; the worker reads and clears it under the service
	 * lock before deciding whether to start again.
	 */
	private volatile boolean m_bSyncAgainAfterSync = false;
	/**
	 * Start id of the newest start request; the worker captures it when it is launched.
	 */
	private int m_iLastStartId = 0;
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Started service only; binding is not supported.
		return null;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		Instance = this;
		if ( m_cSyncServiceCallback != null )
			m_cSyncServiceCallback.onCreate();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		// Cancels any running worker and waits for it before Instance is cleared.
		stopService();
		
		Instance = null;
		Log.d(TAG, "onDestroy() completed");
	}

	/**
	 * Reached only on platforms that call the deprecated onStart; onStartCommand below does not
	 * call super, so the framework's default route from onStartCommand to onStart is not taken and
	 * each request is handled once.
	 */
	@Override
	public void onStart(Intent intent, int startid) 
	{
		Log.d(TAG, "onStart()");
		super.onStart(intent, startid);
		Instance = this;
		m_iLastStartId = startid;
		
		handleCommand(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.d(TAG, "onStartCommand()");

		Instance = this;
		m_iLastStartId = startId;
		
		// If the process is killed the system may restart the service with a null intent, which
		// sync treats as a manual sync.
		handleCommand(intent);
		
		// We want this service to continue running until it is explicitly
	    // stopped, so return sticky.
	    return START_STICKY;
	}
	
	private void handleCommand(Intent intent)
	{
		sync(intent);
	}
	
	/**
	 * Synchronized with the worker's cleanup block, so checking and setting m_bSyncing cannot
	 * interleave with the worker clearing it. Example: three starts during one sync only set
	 * m_bSyncAgainAfterSync, so the worker issues exactly one more startSync.
	 */
	private synchronized void sync(Intent intent)
	{
		try
		{
			// When App.DB stays null after this, nothing is started and the request is only
			// logged.
			App.initialize(this);
			if ( App.DB != null )
			{
				if ( m_bSyncing == false )
				{
					// The backup runs only for requests that start a sync, not for ones folded
					// into a running sync.
					App.backupDatabase(this);
					Log.logIntent(intent, "PlanPlusSyncService.sync()");
					if ( m_cSyncServiceCallback != null )
						m_cSyncServiceCallback.onSyncStart();
	
					Log.d(TAG, "sync()");
					
					String syncReason = null;
					if ( intent != null )
						syncReason = intent.getStringExtra(EXTRA_SYNC_REASON);
					Log.d(TAG, "Sync Reason: " + (syncReason == null ? "Unknown" : syncReason));	
					
					final int iSyncType;
	
					if(intent == null || !intent.hasExtra(EXTRA_SYNC_TYPE)) {
						iSyncType = SYNC_TYPE_MANUAL;
					}else{
						iSyncType = intent.getIntExtra(EXTRA_SYNC_TYPE, SYNC_TYPE_MANUAL);
	
					}
					// Set before the thread exists, so a start arriving right after this lock is
					// released is folded into this sync.
					m_bSyncing = true;
					m_cPlanPlusSync = new PlanPlusSync(this);
					// Applies the callback stored by setSyncCallback, which can only reach a
					// PlanPlusSync that already exists.
					m_cPlanPlusSync.setSyncCallback(m_planPlusSyncCallback);
	
					// At most one wake lock is held; it is released by the worker's cleanup or by
					// stopService, whichever finds it non-null first.
					if ( m_cWakeLock == null )
					{
						PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
						m_cWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CL Tag");
						m_cWakeLock.acquire();			
					}
	
					// Copied to a final local so a later start that updates m_iLastStartId does
					// not change which id this worker stops.
					final int iStartId = m_iLastStartId;
					m_threadSyncPlanPlus = new Thread()
					{
						@Override
						public void run()
						{
							Log.d(TAG, "sync() thread start");
							if ( m_cPlanPlusSync != null )
	                        {
								// Blocks this worker for the whole sync; onSyncComplete then runs
								// on this same thread.
								int iSyncResult = m_cPlanPlusSync.sync(iSyncType);
	                            onSyncComplete(iSyncResult);
	                        }
	
							// cleanup
							boolean bSyncAgain;
							synchronized ( PlanPlusSyncService.this )
							{
	                    	m_bSyncing = false;	
	                        // stopSelf with a start id stops the service only if no newer start
	                        // has arrived, so a request made during the sync keeps the service
	                        // running.
	                        PlanPlusSyncService.this.stopSelf(iStartId);
	                    	if ( m_cWakeLock != null )
	                    	{
	                    		m_cWakeLock.release();
	                    		m_cWakeLock = null;
	                    	}
	                    	bSyncAgain = m_bSyncAgainAfterSync;
	                    	m_bSyncAgainAfterSync = false;
							}
	                    	Log.d(TAG, "sync() thread end");
	                    	
	                    	// Runs outside the lock; startSync sends a fresh intent that comes
	                    	// back through onStartCommand and sync, with the same sync type.
	                    	if ( bSyncAgain )
	                    	{
	                    		Log.d(TAG, "Starting another sync as this one finishes");
	                    		startSync(getContext(), "sync() again", iSyncType);
	                    	}
						}
					};	
					// Two below normal priority, so the sync competes less with other threads.
					m_threadSyncPlanPlus.setPriority(Thread.NORM_PRIORITY - 2);
					m_threadSyncPlanPlus.start();
				}
				else
				{
					m_bSyncAgainAfterSync = true;
					Log.d(TAG, "Setting SyncAgainAfterSync, since sync attempt made while already in a sync");
				}
			}
			else
			{
				Log.d(TAG, "sync() - Unable to sync, unable to open internal database");
			}
		}
		catch(Exception err)
		{
			Log.e(TAG, "sync()", err);
		}
	}
	
	/**
	 * Called after sync completes to do some final handling
	 * 
	 * @param iResult
	 */
	protected void onSyncComplete(int iResult)
	{
		Log.d(TAG, "onSyncComplete(" + iResult + ")");
		String sMessage;
		if ( PlanPlusSync.RESULT_SUCCESS == iResult )
			sMessage = "sync successful";
		else
			sMessage = "sync failed";

		try
		{
			Log.d(TAG, "onSyncCompleted() " + sMessage);
			// Initializes again if App.DB is null at this point.
			if ( App.DB == null )
				App.initialize(getContext());
			
			if ( App.DB != null )
			{
				// These change counters are static fields of PlanPlusSync, read after the sync has
				// filled them.
				if(PlanPlusSync.iContactChangesFromWeb > 0){
					// Recreate birthdays/anniversaries, if contact changes have been found
					App.DB.rebuildContactBirthdayAnniversaryInternalEvents();
				}

				if(PlanPlusSync.iCalendarChangesFromWeb > 0){
					// Recreate holidays, if calendar changes have been found
					App.DB.rebuildHolidayInternalEvents();
				}


				// rebuild all alarms/notifications from any changes from web sync
				if ( PlanPlusSync.iCalendarChangesFromWeb > 0 )
				{
					// Verify event times that might have changed and reset alarms at the same time
					AlarmDatabase.logAlarm(TAG, "Verifying events alarms due to PlanPlus sync completing");
					// Calendar changes take priority: with 2 calendar and 5 task changes, event
					// times are updated and alarms reset once; with 0 calendar and 5 task changes
					// only the alarm reset runs.
					App.DB.updateEventLocalTimes();
					App.DB.setNextAlarm(0);
				}
				else if ( PlanPlusSync.iTaskChangesFromWeb > 0 )
				{
					AlarmDatabase.logAlarm(TAG, "Rebuilding task alarms due to PlanPlus sync completing");
					App.DB.setNextAlarm(0);
				}
				
				App.DB.createPriorityString();
				
				// Restore local ringtones
				App.DB.restoreRingtones();
				
				// Update old completed calendar events
				App.DB.updateOldCompletedEvents();		
			}
			
			// Contact groups are created only when the result is RESULT_SUCCESS, which this method treats as
			// success.
			if ( iResult == PlanPlusSync.RESULT_SUCCESS )
				ContactsSync.createAllContactGroups(getContext());

			// Called on the worker thread, so the callback runs off the main thread.
			if ( m_cSyncServiceCallback != null )
				m_cSyncServiceCallback.onSyncComplete(iResult);
			
			// Rescheduled after every completion, successful or not, unless an earlier step in
			// this block throws.
			DejaLink.scheduleNextAutoSync(this);
			WidgetTodaySmall.updateWidgets(this);
		}
		catch(Exception err)
		{
			Log.e(TAG, "onSyncComplete()", err);
		}
	}
	
	public void stopService()
	{
		// Cancel comes before join so the caller waits only for the worker to return, not for a
		// full sync; join blocks the caller, which is the main thread when reached from onDestroy.
		Log.d(TAG, "stopService()");
		try
		{
			if ( m_threadSyncPlanPlus != null )
			{
				if ( m_cPlanPlusSync != null )
				{
					m_cPlanPlusSync.cancel();
					m_cPlanPlusSync = null;
				}
				m_threadSyncPlanPlus.join();
				m_threadSyncPlanPlus = null;
			}
		}
		catch(Exception err)
		{	
			Log.e(TAG, "stopService()", err);
			// If join throws, the worker is interrupted and dropped instead of waited for.
			if ( m_threadSyncPlanPlus != null )
			{
				m_threadSyncPlanPlus.interrupt();
				m_threadSyncPlanPlus = null;
			}
		}
		
		// Released even when no worker exists.
		if ( m_cWakeLock != null )
		{
			m_cWakeLock.release();
			m_cWakeLock = null;
		}
		
		// Unconditional stop, unlike the worker's id-based stop.
		stopSelf();
	}
	
	/** 
	 * Sets the callback passed on to the PlanPlus sync
	 * 
	 * @param planPlusSyncCallback
	 */
	public void setSyncCallback(PlanPlusSync.PlanPlusSyncCallback planPlusSyncCallback)
	{
		// Stored for later syncs and also applied to a sync in progress.
		m_planPlusSyncCallback = planPlusSyncCallback;
		if( m_cPlanPlusSync != null )
			m_cPlanPlusSync.setSyncCallback(planPlusSyncCallback);
	}
	
	/**
	 * Utility function to start a sync service/thread
	 *  
	 * @param context
	 */
	public static boolean startSync(Context context, String sReason, int iSyncType)
	{
		boolean bSucceed = false;
		try 
		{
    		Intent service = new Intent(context, PlanPlusSyncService.class);
    		service.putExtra(PlanPlusSyncService.EXTRA_SYNC_REASON, sReason);
    		// Both extras are always set here, so sync sees an explicit type.
    		service.putExtra(PlanPlusSyncService.EXTRA_SYNC_TYPE, iSyncType);
    		// startService returns null when the service cannot be found, giving false; an
    		// exception also gives false.
    		if ( context.startService(service) != null )
    			bSucceed = true;
		} 
		catch (Exception err) 
		{
			Log.e(TAG, "startSync()", err);
		}
		
		return bSucceed;
	}
	
	private Context getContext() 
	{
		return this;
	}
	
	public static void setServiceCallback(PlanPlusSyncServiceCallback cSyncServiceCallback)
	{
		m_cSyncServiceCallback = cSyncServiceCallback;
	}
	
	public boolean isSyncing()
	{
		// Reads the volatile flag without taking the service lock.
		return m_bSyncing;
	}
	
	/**
	 * onSyncStart is called inside sync, on the thread delivering the start request;
	 * onSyncComplete is called on the worker thread.
	 */
	public interface PlanPlusSyncServiceCallback
	{
		public void onCreate();
		public void onSyncStart();
		public void onSyncComplete(int nResult);
	}
}
