package com.zaldanix.clusbsync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Service class that manages the auto-sync for Android contacts/calendars
 */
public class AndroidSyncService extends Service
{
	/**
	 * Same value as Service.START_STICKY, so the system recreates the service after killing it and
	 * then calls onStartCommand with a null intent.
	 */
	protected static final int START_STICKY = 1;
	
	public static final String TAG = "AndroidSyncService";
	
	/**
	 * Set on every create and start, cleared on destroy and in stopService(). Callers must
	 * null-check it before use.
	 */
	public static AndroidSyncService Instance = null;
	
	public static final String EXTRA_NO_SYNC_START = "noSyncStart";
	/**
	 * Use this for debugging which exact part of the application, and reason this service is initiated
	 */
	public static final String EXTRA_REASON = "extraReason";
	
	protected ContactsSync.SyncCallback    m_cAndroidCallback = null;
	protected boolean                      m_bSyncingAndroid = false;
	protected ContactsSyncInterface        m_cContactsSync = null;
	protected CalendarSync                 m_cCalendarSync = null;
	protected PowerManager.WakeLock        m_cWakeLock = null;
	protected Thread                       m_threadSyncAndroid = null;
	protected Handler                      m_handlerMain = null;

	/**
	 * Pointer back to activity that wants to get sync information
	 */
	protected static AndroidSyncServiceCallback m_cSyncServiceCallback = null;

	// ///////////////////////////////////////////////////////////////////////////// 
	// Service binding section
	// /////////////////////////////////////////////////////////////////////////////
	
	protected final IBinder m_Binder = new AndroidSyncServiceBinder();
	
	public class AndroidSyncServiceBinder extends Binder 
	{
		AndroidSyncService getService()
		{
            return AndroidSyncService.this;
        }
    }
	
	@Override
	public void onCreate()
	{
		Log.d(TAG, "onCreate()");
		super.onCreate();
		
		Instance = this;
		
		if(m_cSyncServiceCallback != null)
			m_cSyncServiceCallback.onCreate();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// stopService() cancels any running sync, joins the worker thread, releases the wake lock
		// and calls stopSelf().
		this.stopService();
		
		Instance = null;
		
		Log.d(TAG, "onDestroy() completed");
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		Log.d(TAG, "onStart()");
		super.onStart(intent, startId);
		Instance = this;

		handleCommand(intent);
	}
	
	/**
	 * Because this override never calls super, the default onStartCommand does not forward to
	 * onStart(), so handleCommand() runs once per start request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "onStartCommand()");
		Instance = this;

		handleCommand(intent);
		// Restarts after a kill arrive with a null intent, which handleCommand() ignores.
		return START_STICKY;
	}
	
	/**
	 * Do the actual work wherever onStart or onStartCommand is called, passing in the intent that was passed to use
	 * @param intent
	 */
	protected void handleCommand(Intent intent)
	{
		final String METHOD = TAG+".handleCommand() ";
		
		try 
		{
			// If the intent is null, just ignore the request since the service was likely restarted
			if(intent == null)
			{
				Log.d(TAG, "No intent available, ignoring since likely a restarted service");
				return;
			}
			
			if(intent != null && intent.getBooleanExtra(EXTRA_NO_SYNC_START, false))
			{
				// This flag means that we only want to assign the Instance not actually excute the service
				Log.d(TAG, "handleCommand() setting Instance");
				Instance = this;
				return;
			}
			
			// Other syncs take precedence over Android Sync
			Log.d(TAG, "handleCommand() Reason="+(intent != null && intent.hasExtra(AndroidSyncService.EXTRA_REASON) ? intent.getStringExtra(AndroidSyncService.EXTRA_REASON) : ""));
			// The retry is scheduled when either of the other services is syncing. Otherwise the
			// Android sync starts at once.
			if((WifiSyncService.Instance != null && WifiSyncService.Instance.isSyncing()) || 
				(WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing()))
			{
				// Reschedule alarm to try in one minute			
				Log.d(TAG, "handleCommand() - Different sync running, rescheduling android autosync");
				// 60*1000 = 60000 ms, so the next attempt is one minute out.
				DejaLink.scheduleNextAndroidAutoSync(this, (60*1000), METHOD+"rescheduling since already running");
			}
			else
				syncAndroid();
		}
		catch(Exception e)
		{	
			Log.e(TAG, "handleCommand()", e);
		}			
	}
	
	protected void syncAndroid()
	{
		Log.d(TAG, "syncAndroid()");
		Instance = this;

		try
		{
			App.initialize(this);
			if(App.DB != null)
			{
				// Get the last auto-sync flags, to determine if we need to sync
				long lSyncContactsFromAndroid = App.DB.getPrefLong("androidAutoSyncSyncContactsFromAndroid", 0);
				long lSyncCalendarFromAndroid = App.DB.getPrefLong("androidAutoSyncSyncCalendarFromAndroid", 0);
				long lSyncContactsToAndroid = App.DB.getPrefLong("androidAutoSyncSyncContactsToAndroid", 0);
				long lSyncCalendarToAndroid = App.DB.getPrefLong("androidAutoSyncSyncCalendarToAndroid", 0);
				boolean bAnySyncingNecessary = true;
				
				// Are any syncing necessary?
				if(lSyncContactsFromAndroid == 0 && lSyncCalendarFromAndroid == 0 && lSyncContactsToAndroid == 0 && lSyncCalendarToAndroid == 0)
					bAnySyncingNecessary = false;
					
				// The flag stops a second worker thread from starting while one runs. It is set
				// here on the calling thread and cleared by the worker when it finishes.
				if(m_bSyncingAndroid == false && bAnySyncingNecessary == true)
				{
					if(m_cSyncServiceCallback != null)
						m_cSyncServiceCallback.onSyncStart();

					Log.d(TAG, "syncAndroid()");
					m_bSyncingAndroid = true;
					
					m_cContactsSync = ContactsSync.newInstance(this, null);
					m_cCalendarSync = new CalendarSync(this, null);
					// Re-applies the stored callback to the newly created sync objects, which
					// replace any earlier ones.
					this.setSyncCallback(m_cAndroidCallback);
													
					// The partial wake lock keeps the CPU running with the screen off. It is
					// released at the end of the worker or by stopService(), whichever comes
					// first.
					if(m_cWakeLock == null)
					{
						PowerManager cPowerManager;
						
						cPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
						m_cWakeLock = cPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CL Tag");
						m_cWakeLock.acquire();
					}	
					
					m_threadSyncAndroid = new Thread()
					{
						public void run()
						{
							// Direction codes: 0 = both ways, -1 = from Android, 1 = to Android, -2 = none
							long lDirectionContacts;
							long lDirectionCalendar;
							
							Log.d(TAG, "syncAndroid() thread start");

							lDirectionContacts = -2;
							lDirectionCalendar = -2;
							if(App.DB != null)
							{
								// Get the last auto-sync flags, to determine the sync direction
								long lSyncContactsFromAndroid = App.DB.getPrefLong("androidAutoSyncSyncContactsFromAndroid", 0);
								long lSyncCalendarFromAndroid = App.DB.getPrefLong("androidAutoSyncSyncCalendarFromAndroid", 0);
								long lSyncContactsToAndroid = App.DB.getPrefLong("androidAutoSyncSyncContactsToAndroid", 0);
								long lSyncCalendarToAndroid = App.DB.getPrefLong("androidAutoSyncSyncCalendarToAndroid", 0);
								// The flags are read again inside the thread. FromAndroid=1,
								// ToAndroid=1 gives 0; only FromAndroid=1 gives -1; only
								// ToAndroid=1 gives 1; any other pair gives -2 and skips that
								// sync.
								if(lSyncContactsFromAndroid == 1 && lSyncContactsToAndroid == 1)
									lDirectionContacts = 0;
								else if(lSyncContactsFromAndroid == 1 && lSyncContactsToAndroid == 0)
									lDirectionContacts = -1;
								else if(lSyncContactsFromAndroid == 0 && lSyncContactsToAndroid == 1)
									lDirectionContacts = 1;
								else
									lDirectionContacts = -2;

								if(lSyncCalendarFromAndroid == 1 && lSyncCalendarToAndroid == 1)
									lDirectionCalendar = 0;
								else if(lSyncCalendarFromAndroid == 1 && lSyncCalendarToAndroid == 0)
									lDirectionCalendar = -1;
								else if(lSyncCalendarFromAndroid == 0 && lSyncCalendarToAndroid == 1)
									lDirectionCalendar = 1;
								else
									lDirectionCalendar = -2;
							}

							// Look for the latest modified contact data, and save now, instead of at the end
							if(m_cContactsSync != null && lDirectionContacts != -2)
							{
								// Save the modified time of the latest PC contact
								if(lDirectionContacts == 0 || lDirectionContacts == 1)
								{
									// This is done only when data goes to Android (direction 0 or
									// 1). A latest value of 1000 stores 1001.
									long lLatestPCModifiedContact = getLatestModifiedContactPCTime();
									if(lLatestPCModifiedContact != 0)
									{
										// Add one so we don't just get the same entry in the next sync
										long lLastSync_PCTime = lLatestPCModifiedContact + 1;
										Log.d(TAG, "Setting Last PC Sync time (old): "+lLastSync_PCTime);
										if(App.DB != null)
											App.DB.setPrefLong("lastSync_PcTime", lLastSync_PCTime);
									}
								}
								
								// Sync the Contacts if necessary
								if(m_cContactsSync != null)
									m_cContactsSync.sync(lDirectionContacts);
							}
							
							// Sync the Calendar if necessary
							if(m_cCalendarSync != null && lDirectionCalendar != -2)
								m_cCalendarSync.sync(lDirectionCalendar);

							// Reset flags so the next sync doesn't have any changes to do
							setFlagContactsFromAndroid(false);
							setFlagCalendarFromAndroid(false);
							setFlagContactsToAndroid(false);
							setFlagCalendarToAndroid(false);

							onAndroidSyncComplete();
							WidgetTodaySmall.updateWidgets(AndroidSyncService.this);
					
							// Cleared before the wake lock is released. m_threadSyncAndroid still
							// holds the finished thread until stopService() clears it.
							m_bSyncingAndroid = false;

							if(m_cWakeLock != null)
							{
								m_cWakeLock.release();
								m_cWakeLock = null;
							}
		
							Log.d(TAG, "syncAndroid() thread done");
						}
					};
					m_threadSyncAndroid.start();
				}
				else
					Log.d(TAG, "Sync not required, no contact/calendar changes since last attempt");
			}
			else
				Log.d(TAG, "syncAndroid() - Unable to sync, unable to open internal database");		
		}
		catch(Exception e)
		{	
			Log.e(TAG, "syncAndroid()", e);
		}			
	}
	
	/**
	 * Called when the Android contacts/calendar sync has finished
	 */
	protected void onAndroidSyncComplete()
	{
		final String METHOD = TAG+".onAndroidSyncComplete()";

		// Without the database the caller is not signalled and no next auto-sync is scheduled.
		if(App.DB == null)
		{
			Log.d(TAG, "onAndroidSyncComplete() Warning!! DB not available");
			return;
		}

		Log.d(TAG, "onAndroidSyncComplete()");
		
		Instance = this;
		
		// Signal caller
		if(m_cSyncServiceCallback != null)
			m_cSyncServiceCallback.onSyncComplete(m_cContactsSync);
		
		// Schedule the next auto-sync
		DejaLink.scheduleNextAndroidAutoSync(this, METHOD);

		// Restore the original ringtones (if necessary)
		App.DB.restoreRingtones();
		
		// Update old completed events
		App.DB.updateOldCompletedEvents();
			
		// Next alarm may need updating after auto-syncing all the calendar contents
		App.DB.setNextAlarm(0);
	}
	
	/**
	 * Return true if this service is syncing
	 * @return true if this service is syncing
	 */
	public boolean isSyncing()
	{
		// If the thread is gone the syncing flag may not have been reset
		if(m_threadSyncAndroid == null && m_bSyncingAndroid == true)
		{
			m_bSyncingAndroid = false;
			Log.d(TAG, "isSyncing() - thread is null, setting syncing flag to false");
		}
		
		return m_bSyncingAndroid;
	}
			
	public void stopService()
	{
		stopService((AndroidSyncServiceStopListener)null);
	}
	
	public void stopService(AndroidSyncServiceStopListener cListener)
	{
		Log.d(TAG, "stopService()");
		
		try
		{
			// Both syncs are cancelled before join(), so the worker can return early. join() has
			// no timeout and blocks the caller until the thread ends.
			if(m_threadSyncAndroid != null)
			{
				if(m_cContactsSync != null)
				{
					m_cContactsSync.cancel();
					m_cContactsSync = null;
				}

				if(m_cCalendarSync != null)
				{
					m_cCalendarSync.cancel();
					m_cCalendarSync = null;
				}
				
				m_threadSyncAndroid.join();
				m_threadSyncAndroid = null;
			}
		}
		catch(Exception e)
		{	
			Log.e(TAG, "stopService()", e);
			
			// Interrupt the thread if Java won't end it!
			if(m_threadSyncAndroid != null)
			{
				// Reached only if cancel() or join() throws, for example when the waiting thread
				// is interrupted.
				m_threadSyncAndroid.interrupt();
				m_threadSyncAndroid = null;
			}
		}
		
		// Release the wake lock
		if(m_cWakeLock != null)
		{
			m_cWakeLock.release();
			m_cWakeLock = null;
		}
		
		// Signal the OS that we may be stopped
		this.stopSelf();
		
		Instance = null;
		
		// Clear the callback
		m_cSyncServiceCallback = null;
		
		Log.d(TAG, "stopService() completed");
		
		// Signal the current listener that the service stopped
		if(cListener != null)
			cListener.onStopService();
	}
	
	/**
	 * A null callback is stored and passed on to the sync objects as well.
	 */
	public void setSyncCallback(ContactsSync.SyncCallback cCallback)
	{
		m_cAndroidCallback = cCallback;
		if(m_cContactsSync != null)
			m_cContactsSync.setSyncCallback(m_cAndroidCallback);
		if(m_cCalendarSync != null)
			m_cCalendarSync.setSyncCallback(m_cAndroidCallback);
	}
	
	public static void setFlagContactsFromAndroid(boolean bFlag)
	{
		if(App.DB != null)
			App.DB.setPrefLong("androidAutoSyncSyncContactsFromAndroid", (bFlag == true ? 1 : 0));
	}

	public static void setFlagCalendarFromAndroid(boolean bFlag)
	{
		if(App.DB != null)
			App.DB.setPrefLong("androidAutoSyncSyncCalendarFromAndroid", (bFlag == true ? 1 : 0));
	}

	public static void setFlagContactsToAndroid(boolean bFlag)
	{
		Log.d(TAG, "setFlagContactsToAndroid("+bFlag+")");
		if(App.DB != null)
			App.DB.setPrefLong("androidAutoSyncSyncContactsToAndroid", (bFlag == true ? 1 : 0));
		else
			Log.d(TAG, "setFlagContactsToAndroid() failed, no db access");
	}
	
	public static void setFlagCalendarToAndroid(boolean bFlag)
	{
		Log.d(TAG, "setFlagCalendarToAndroid("+bFlag+")");
		if(App.DB != null)
			App.DB.setPrefLong("androidAutoSyncSyncCalendarToAndroid", (bFlag == true ? 1 : 0));
		else
			Log.d(TAG, "setFlagCalendarToAndroid() failed, no db access");
	}

	/**
	 * Lookup the latest ModifiedPC value for our PC contacts
	 * @return The latest contact time or 0 if the PC has no contacts
	 */
	protected long getLatestModifiedContactPCTime()
	{
		long lModifiedPC = 0;
		
		if(App.DB != null)
		{
			// Only the first returned row is read. An empty result leaves 0, which the caller
			// takes to mean no PC contacts.
			Cursor cCursor = App.DB.getContacts(new String[]{"modifiedPC"}, null, null, "modifiedPC DESC");
			if(cCursor != null)
			{
				if(cCursor.moveToFirst())
					lModifiedPC = cCursor.getLong(0);

				cCursor.close();
			}
		}
		
		return lModifiedPC;
	}

	/**
	 * Pass a pause request for lDuration milliseconds on to the contacts and calendar syncs
	 * @param lDuration
	 */
	public void pauseSync(long lDuration)
	{
		Log.d(TAG, "pauseSync("+lDuration+")");

		boolean                 bSuccess;
		
		bSuccess = false;
		// isSyncing() may also reset a stale syncing flag before this check.
		if(isSyncing())
		{
			if(m_cContactsSync != null)
			{
				m_cContactsSync.pauseSync(lDuration);
				bSuccess = true;
			}
			
			if(m_cCalendarSync != null)
			{
				m_cCalendarSync.pauseSync(lDuration);
				bSuccess = true;
			}

			// Set when at least one of the two sync objects exists.
			if(bSuccess == false)
				Log.d(TAG, "pauseSync() - Contacts/Calendar not syncing, ignoring");
				
		}
		else
			Log.d(TAG, "pauseSync() - Not syncing, ignoring");
	}

	public static void setAndroidSyncServiceCallback(AndroidSyncServiceCallback cCallback)
	{
		m_cSyncServiceCallback = cCallback;
	}

	public interface AndroidSyncServiceCallback
	{
		public void onSyncComplete(ContactsSyncInterface cContactSync);

		public void onSyncStart();

		public void onCreate();
	}
	
	public interface AndroidSyncServiceStopListener
	{
		/**
		 * Called when the service has been signaled to stop
		 */
		public void onStopService();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return m_Binder;
	}
}
