/*
 * Runs wireless syncs as an Android service, with at most one PPPSync running through this service
 * at a time. Each start with a non-null intent calls syncWireless. That method initializes App,
 * backs up the database, creates a PPPSync, holds a partial wake lock and runs the sync on a
 * worker thread. The thread reports the result through onWirelessSyncComplete, clears the busy
 * flag, stops the service and releases the wake lock. The static Instance and callback let other
 * code observe the service, and stopService cancels a running sync and waits for its thread.
 */
package com.zaldanix.clusbsync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

public class WirelessSyncService extends Service {
	/**
	 * Returned from onStartCommand with the value 1, the same as the platform's sticky restart
	 * mode.
	 */
	protected static final int START_STICKY = 1;
	public static final String TAG ="WirelessSyncService";
	public static WirelessSyncService Instance;
	/**
	 * Static, so a callback registered before the service exists still receives onCreate,
	 * onSyncStart and onSyncComplete.
	 */
	protected static WirelessSyncServiceCallback m_cSyncServiceCallback = null;
	
	/**
	 * Kept here so setPPPSyncCallback works before any PPPSync exists; each new PPPSync is handed
	 * it in syncWireless.
	 */
	protected PPPSync.PPPSyncCallback m_cWirelessCallback = null;
	protected boolean m_bSyncingWireless = false;
	protected PPPSync m_cPPPSync = null;
	protected PowerManager.WakeLock m_cWakeLock = null;
	protected Thread m_threadSyncWireless = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Instance = this;
		
		if(m_cSyncServiceCallback != null)
			m_cSyncServiceCallback.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		stopService();
		
		Instance = null;
		
		Log.d(TAG, "onDestroy() completed");
	}
	
	@Override 
	public void onStart(Intent intent, int startId)  {
		Log.d(TAG, "onStart()");
		
		super.onStart(intent, startId);
		Instance = this;
		handleCommand(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand()");
		
		Instance = this;
        handleCommand(intent);
        
        // START_STICKY means that we want to run until someone calls stopSelf()
        return START_STICKY;
    }
	
	protected void handleCommand(Intent intent) {
		if(intent == null)
		{
			Log.d(TAG, "No intent available, ignoring since likely a restarted service");
			return;
		}

		syncWireless();
	}
	
	protected void syncWireless() {
		App.initialize(this);
		if(App.DB != null) {
			// A start that arrives while the flag is set is ignored, so repeated start commands do
			// not launch a second sync thread.
			if(!m_bSyncingWireless) {
				App.backupDatabase(this);
				
				if(m_cSyncServiceCallback != null)
					m_cSyncServiceCallback.onSyncStart();
				
				Log.d(TAG, "syncWireless()");
			
				m_bSyncingWireless = true;
				m_cPPPSync = new PPPSync(this);
				m_cPPPSync.m_cSyncCallback = m_cWirelessCallback;
				// The wake lock is acquired only if none is held; either the worker thread or
				// stopService releases it and clears the field.
				if(m_cWakeLock == null) {
					PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		            m_cWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,  "CL Tag");
		            m_cWakeLock.acquire();
				}
				
				m_threadSyncWireless = new Thread() { 
					public void run() { 
						Log.d(TAG, "syncWireless() thread start");
						
						// The field is read once into a local, because stopService may set
						// m_cPPPSync to null while this thread runs.
						PPPSync cPPPSync = m_cPPPSync;
						if(cPPPSync != null) {
							int iReturn = cPPPSync.sync();
							
							onWirelessSyncComplete(iReturn);
						}
						// The flag is cleared and the service stopped whether or not a sync
						// actually ran.
						m_bSyncingWireless = false;
						stopSelf();
						
						if(m_cWakeLock != null) {
							m_cWakeLock.release();
							m_cWakeLock = null;
						}
						
						Log.d(TAG, "syncWireless() thread end");
					} 
				};
				m_threadSyncWireless.start();
			}
		} else {
			Log.d(TAG, "syncWireless() - Unable to sync, unable to open internal database");
		}
	}
	
	protected void onWirelessSyncComplete(int iReturn) {
		Log.d(TAG, "onWirelessSyncComplete(" + iReturn + ")");
		
		if(m_cSyncServiceCallback != null)
			m_cSyncServiceCallback.onSyncComplete(iReturn);
		
		// Schedule the next automatic sync unless the sync returned 1000002
		if(iReturn != 1000002)
			DejaLink.scheduleNextAutoSync(this);
		
		WidgetTodaySmall.updateWidgets(this);
	}
	
	/**
	 * Cancels the PPPSync before joining so that sync() can return and the join can finish; if
	 * joining throws, the thread is interrupted instead. The wake lock is released afterwards in
	 * every case.
	 */
	public void stopService() {
		Log.d(TAG, "stopService()");

		try
		{
			if(m_threadSyncWireless != null) {
				if(m_cPPPSync != null) {
					m_cPPPSync.cancel();
					m_cPPPSync = null;
				}
				
				m_threadSyncWireless.join();
				m_threadSyncWireless = null;
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "stopService()", ex);
			
			if(m_threadSyncWireless != null) {
				// We might not be able to stop the sync thread... so just interrupt it.
				m_threadSyncWireless.interrupt();
				m_threadSyncWireless = null;
			}
		}
		
		if(m_cWakeLock != null) {
			m_cWakeLock.release();
			m_cWakeLock = null;
		}
		
		stopSelf();
	}
	
	/**
	 * Updates both the stored callback and the one on any running PPPSync.
	 */
	public void setPPPSyncCallback(PPPSync.PPPSyncCallback callback) {
		m_cWirelessCallback = callback; 
		if(m_cPPPSync != null)
			m_cPPPSync.m_cSyncCallback = m_cWirelessCallback; 
	}
	
	public static void setWirelessSyncServiceCallback(WirelessSyncServiceCallback callback) {
		m_cSyncServiceCallback = callback;
	}
	
	public boolean isSyncing() {
		return m_bSyncingWireless;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public interface WirelessSyncServiceCallback {
		public void onCreate();
		public void onSyncStart();
		public void onSyncComplete(int iReturn);
	}
}
