package com.zaldanix.clusbsync;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar {
	private DejaLinkSyncCallback mSyncCallback = new DejaLinkSyncCallback();
	private WirelessSyncCallback m_cWirelessCallback = new WirelessSyncCallback();
	private CloudSyncCallback m_cCloudCallback = new CloudSyncCallback();
	private WifiSyncCallbackImpl m_cWifiCallback = new WifiSyncCallbackImpl();
	private PlanPlusSyncCallback m_cPlanPlusCallback = new PlanPlusSyncCallback();
	private boolean m_bSyncing = false;
	/**
	 * Set by each service's onSyncStart: 2 wireless, 3, 6 or 7 wifi, 4 android, 8 cloud, 9
	 * PlanPlus.
	 */
	private long m_lLastSyncType = 0;
	private SyncProgressDialog m_cSyncProgressDialog = null;

	static public interface GenericProgressCallback{
		public void onComplete();
		public boolean onProgress(String sMessage, int iStage, int iProgress, int iTotal);
	}

	static public interface GenericCallback{
		public void onComplete(int iResult);
	}
	
	static public class BackupFile implements Comparable<BackupFile>{
		String sFile;
		long lLastModified;
		public BackupFile(String sFile, long lLastModified){
			this.sFile = sFile;
			this.lLastModified = lLastModified;
		}
		@Override
		public int compareTo(BackupFile another) {
	        if(lLastModified < another.lLastModified){
	        	return -1;
	        }
	        if(lLastModified > another.lLastModified){
	        	return 1;
	        }
	        return 0;
		}
	}
	
	public class WirelessSyncCallback implements PPPSync.PPPSyncCallback{

		@Override
		public void onStage(final int iStage, int iCount) {
			String sUIMessage = "";
			String sMessage = null;
			// Wireless stage codes: 1-4 and 6 are updates, 7-10 and 12 are reads. Codes 5, 11 and
			// any other value get the generic progress text.
			switch (iStage){
				case 1:
					sMessage = getString(R.string.sync_progress_updating_contacts);
					break;
					
				case 2:
					sMessage = getString(R.string.sync_progress_updating_calendar);
					break;
					
				case 3:
					sMessage = getString(R.string.sync_progress_updating_tasks);
					break;
					
				case 4:
					sMessage = getString(R.string.sync_progress_updating_memos);
					break;
					
				case 6:
					sMessage = getString(R.string.sync_progress_updating_records);
					break;
					
				case 7:
					sMessage = getString(R.string.sync_progress_reading_contacts);
					break;
					
				case 8:
					sMessage = getString(R.string.sync_progress_reading_calendar);
					break;
					
				case 9:
					sMessage = getString(R.string.sync_progress_reading_tasks);
					break;
					
				case 10:
					sMessage = getString(R.string.sync_progress_reading_memos);
					break;
					
				case 12:
					sMessage = getString(R.string.sync_progress_reading_records);
					break;
																												
				default:
					sMessage = getString(R.string.sync_progress);
					break;
			}
			
			// Every branch above assigns a message, so this always posts an update.
			if (sMessage != null){
				sUIMessage = sMessage.replace("%1", Long.toString(iCount));
				final String sFinalMessage = sUIMessage;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						showMessage(sFinalMessage, false);
					}
				});
			}			
		
		}

		@Override
		public void onComplete() {
			// The text is resolved on the calling thread; all dialog and message work is posted to
			// the UI thread.
			final String sMessage = getString(R.string.key_syncComplete);
			Log.d("DejaLink", "WirelessSyncCallback.onComplete(" + sMessage + ")");
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					showMessage(sMessage);
					// The completion message is shown even when there is no progress dialog; the
					// dialog is only updated if one exists.
					if (m_cSyncProgressDialog != null){
						m_cSyncProgressDialog.complete();
						m_cSyncProgressDialog.setButton(false);
						m_cSyncProgressDialog.setButtonEnabled(true);
					}
				}	
			});
		}

	}
	
	public class CloudSyncCallback implements CloudSync.Callback{

		 @Override
		public void onStage(final int iStage, int iCount) {
			String sUIMessage = "";
			String sMessage = null;
			// Cloud stage codes: 1-7 update contacts, calendar, tasks, memos, journal, categories
			// and records; 8-14 read the same kinds in the same order.
			switch (iStage){
				case 1:
					sMessage = getString(R.string.sync_progress_updating_contacts);
					break;
					
				case 2:
					sMessage = getString(R.string.sync_progress_updating_calendar);
					break;
					
				case 3:
					sMessage = getString(R.string.sync_progress_updating_tasks);
					break;
					
				case 4:
					sMessage = getString(R.string.sync_progress_updating_memos);
					break;

				case 5:
					sMessage = getString(R.string.sync_progress_updating_journal);
					break;
					
				case 6:
					sMessage = getString(R.string.sync_progress_updating_categories);
					break;
					
				case 7:
					sMessage = getString(R.string.sync_progress_updating_records);
					break;
					
				case 8:
					sMessage = getString(R.string.sync_progress_reading_contacts);
					break;
					
				case 9:
					sMessage = getString(R.string.sync_progress_reading_calendar);
					break;
					
				case 10:
					sMessage = getString(R.string.sync_progress_reading_tasks);
					break;

				case 11:
					sMessage = getString(R.string.sync_progress_reading_memos);
					break;
					
				case 12:
					sMessage = getString(R.string.sync_progress_reading_journal);
					break;
					
				case 13:
					sMessage = getString(R.string.sync_progress_reading_categories);
					break;
					
				case 14:
					sMessage = getString(R.string.sync_progress_reading_records);
					break;
					
				default:
					sMessage = getString(R.string.sync_progress);
					break;
			}
			
			if (sMessage != null){
				sUIMessage = sMessage.replace("%1", Long.toString(iCount));
				final String sFinalMessage = sUIMessage;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						showMessage(sFinalMessage, false);
					}
				});
			}
		}

		@Override
		public void onComplete() {
			final String sMessage = getString(R.string.key_syncComplete);
			Log.d("DejaLink", "CloudSyncCallback.onComplete(" + sMessage + ")");
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					showMessage(sMessage);
					if (m_cSyncProgressDialog != null){
						m_cSyncProgressDialog.complete();
						m_cSyncProgressDialog.setButton(false);
						m_cSyncProgressDialog.setButtonEnabled(true);
					}
				}
			});
		}
	}
	
	public class WifiSyncCallbackImpl implements WifiSync.WifiSyncCallback {
		private int m_iLastStage = 0;  
		private int m_iLastPercent = 0;
		@Override
		public void onStage(final int iStage, int iPercent) {
			// Stage and percent are saved before the lookup, so redisplayLastMessage replays even
			// a stage that shows no message.
			m_iLastStage = iStage;
			m_iLastPercent = iPercent;

			String sUIMessage = null;
			String sMessage = null;
			switch (iStage){
				case 1:
					sMessage = getString(R.string.sync_progress_updating_contacts);
					break;
					
				case 2:
					sMessage = getString(R.string.sync_progress_updating_calendar);
					break;
					
				case 3:
					sMessage = getString(R.string.sync_progress_updating_tasks);
					break;
					
				case 4:
					sMessage = getString(R.string.sync_progress_updating_memos);
					break;

				case 5:
					sMessage = getString(R.string.sync_progress_updating_histories);
					break;
					
				case 6:
					sMessage = getString(R.string.sync_progress_updating_android_records);
					break;
					
				case 7:
					sMessage = getString(R.string.sync_progress_reading_android_records);
					break;
					
				default:
					// Unknown stages show no message
					break;
			}
			
			
			if (sMessage != null){
				// Each "%1" in the template is replaced with the value, so a template "x %1" and a
				// value of 25 give "x 25".
				sUIMessage = sMessage.replace("%1", Long.toString(iPercent));
				final String sFinalMessage = sUIMessage;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						showMessage(sFinalMessage, false);
					}
				});
			}
		}
		
		/**
		 * Replays the last reported stage and percent. Before any onStage call this is stage 0,
		 * which shows nothing.
		 */
		public void redisplayLastMessage(){
			onStage(m_iLastStage, m_iLastPercent);
		}
		
		@Override
		public void onComplete() {
			final String sMessage = getString(R.string.key_syncComplete);
			Log.d("DejaLink", "WifiSyncCallback.onComplete(" + sMessage + ")");
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					showMessage(sMessage);
					if (m_cSyncProgressDialog != null){
						m_cSyncProgressDialog.complete();
						m_cSyncProgressDialog.setButton(false);
						m_cSyncProgressDialog.setButtonEnabled(true);
					}
				}
			});
		}

	}
	
	public class PlanPlusSyncCallback implements PlanPlusSync.PlanPlusSyncCallback{

		@Override
		public void onComplete(final int iResult) {
			String sMessage = "";
			// The default written first still matches only codes not listed below. Both 0 and 5000
			// are reported as a completed sync.
			switch (iResult){
				default:
					sMessage = getString(R.string.dejalink_contacts_syncfailed);
					break;
					
				case 0:
				case 5000:
					sMessage = getString(R.string.key_syncComplete);
					break;
					
				case 9000:
					sMessage = getString(R.string.sync_result_canceled);
					break;
					
				case 3:
					sMessage = getString(R.string.planplus_invalid_subscription);
					break;
			}
			
			final String sFinalMessage = sMessage;
			Log.d("DejaLink", "PlanPlusSyncCallback.onComplete(" + sMessage + ")");
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					showMessage(sFinalMessage);
					if (m_cSyncProgressDialog != null){
						m_cSyncProgressDialog.complete();
						m_cSyncProgressDialog.setButton(false);
						m_cSyncProgressDialog.setButtonEnabled(true);
					}
				}
			});
		}

		@Override
		public void onStage(final int iStage, int iCount) {
			String sUIMessage = "";
			String sMessage = null;
			// Same 1-7 update and 8-14 read layout as cloud sync, with missions at 5 and 12 and
			// values at 6 and 13.
			switch (iStage){

				case 8:
					sMessage = getString(R.string.sync_progress_reading_contacts);
					break;
					
				case 9:
					sMessage = getString(R.string.sync_progress_reading_calendar);
					break;
					
				case 10:
					sMessage = getString(R.string.sync_progress_reading_tasks);
					break;
					
				case 11:
					sMessage = getString(R.string.sync_progress_reading_memos);
					break;
					
				case 12:
					sMessage = getString(R.string.sync_progress_reading_missions);
					break;

				case 13:
					sMessage = getString(R.string.sync_progress_reading_values);
					break;
					
				case 14:
					sMessage = getString(R.string.sync_progress_reading_records);
					break;
					
				case 1:
					sMessage = getString(R.string.sync_progress_updating_contacts);
					break;
					
				case 2:
					sMessage = getString(R.string.sync_progress_updating_calendar);
					break;
					
				case 3:
					sMessage = getString(R.string.sync_progress_updating_tasks);
					break;
					
				case 4:
					sMessage = getString(R.string.sync_progress_updating_memos);
					break;
					
				case 5:
					sMessage = getString(R.string.sync_progress_updating_missions);
					break;

				case 6:
					sMessage = getString(R.string.sync_progress_updating_values);
					break;
					
				case 7:
					sMessage = getString(R.string.sync_progress_updating_records);
					break;
					
				default:
					sMessage = getString(R.string.sync_progress);
					break;
			}
			
			if (sMessage != null){
				sUIMessage = sMessage.replace("%1", Long.toString(iCount));
				final String sFinalMessage = sUIMessage;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						showMessage(sFinalMessage, false);
					}
				});
			}
		
		}

	}
	
	private interface DialogProgressAutoCloseListener {
	    public boolean onAutoClose();
	}
	
	/**
	 * Handler of messages posted to this activity.
	 */
	private class HandlerCallback implements Handler.Callback {
	    @Override
	    public boolean handleMessage(Message msg) {
	    	Bundle bundle = msg.getData();
	    	
	    	// An exception from any message is logged and dropped, so one bad message does not
	    	// stop later ones from being handled.
	    	try
	    	{
		        switch (msg.what) {
		        	case 2:
		        		// The stage comes from the bundle's "STAGE" entry; the two progress values
		        		// come from arg1 and arg2.
		        		onUpdateSyncStatus(bundle.getInt("STAGE"), msg.arg1, msg.arg2);
				        break;
		        		
		        	case 1:
		        		long lAutoSyncFlag = bundle.getLong("AutoSyncFlag");
		        		long lHowToSync = bundle.getLong("HowToSync");
		        		onSyncComplete(lAutoSyncFlag, lHowToSync);
				        break;
				        
		        	case 4:
		        		// A start request that arrives while a sync is already running is ignored,
		        		// so repeated requests cannot start a second sync.
		        		if (!m_bSyncing){
		        			Log.d("DejaLink", "MESSAGE_STARTSYNC");
		        			onClickSync();
		        		}
		        		break;
		        	
		        	//Signal this activity to quit
		        	case 5:
		        		finish();
				        break;
			        
		        	case 1001:
		        		// The flag is cleared before the state is redrawn with showStateInfo(1).
		        		App.sUpdatingInternalDb = false;
		        		showStateInfo(1);
		        		break;
		        		
		        	case 100:
		        		// Re-enables the button only if a progress dialog currently exists.
		        		if(m_cSyncProgressDialog != null)m_cSyncProgressDialog.setButtonEnabled(true);
		        		break;
		        }
	    	}
    		catch(Exception e)
    		{
    			Log.e("DejaLink", "HandlerCallback()", e);
    		}
	    		
	        // Returning false means the message is not consumed here, so the Handler's own
	        // handleMessage still runs after this callback.
	        return false;
	    }
	}
	
	public class PlanPlusSyncServiceCallback implements PlanPlusSyncService.PlanPlusSyncServiceCallback{
		/**
		 * The result is passed on through runOnUiThread, so onPlanPlusSyncComplete runs on the UI
		 * thread.
		 */
		@Override
		public void onSyncComplete(final int iResult) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					onPlanPlusSyncComplete(iResult);
				}
			});			
		}

		@Override
		public void onSyncStart() {
			Log.d("DejaLink", "PlanPlusSyncServiceCallback.onSyncStart()");
			m_lLastSyncType = 9;							
			setProgressVisible(true);
			// From here on, progress and completion for this run arrive through
			// m_cPlanPlusCallback.
			PlanPlusSyncService.Instance.setSyncCallback(m_cPlanPlusCallback);
		}

		@Override
		public void onCreate() {
			
		}
	}
	
	public class WifiSyncServiceCallbackImpl implements WifiSyncService.WifiSyncServiceCallback{
		@Override
		public void onSyncComplete() {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					onWifiSyncComplete();
				}
			});
		}

		@Override
		public void onSyncStart() {
			Log.d("DejaLink", "WifiSyncServiceCallback.onSyncStart()");

			// The sync type is taken from the "syncType" preference
			if(App.getPrefLong("syncType", 8) == 6){
				m_lLastSyncType = 6;
			}
			else if(App.getPrefLong("syncType", 8) == 7){
				m_lLastSyncType = 7;
			}
			else{
				m_lLastSyncType = 3;
			}
			
			setProgressVisible(true);

			// The progress callback is attached only when a service instance exists.
			if (WifiSyncService.Instance != null){
				WifiSyncService.Instance.setSyncCallback(m_cWifiCallback);
			}
		}

		@Override
		public void onStopListeningForConnection() {
			Log.d("DejaLink", "onStopListeningForConnection()");
		}

		@Override
		public void onCreate() {
			
		}
		
	}
	
	public class CloudSyncServiceCallback implements CloudSyncService.CloudSyncServiceCallback{
		@Override
		public void onSyncComplete(final int iResult) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					onCloudSyncComplete(iResult);
				}	
			});
		}

		@Override
		public void onSyncStart() {
			Log.d("DejaLink", "CloudSyncServiceCallback.onSyncStart()");
			m_lLastSyncType = 8;
			setProgressVisible(true);
			CloudSyncService.Instance.setSyncCallback(m_cCloudCallback);
		}

		@Override
		public void onCreate() {
		}
		
	}

	public class WirelessSyncServiceCallback implements WirelessSyncService.WirelessSyncServiceCallback{

		@Override
		public void onSyncComplete(final int iResult) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					onWirelessSyncComplete(iResult);
				}
			});
		}

		@Override
		public void onSyncStart() {
			Log.d("DejaLink", "WirelessSyncServiceCallback.onSyncStart()");
			m_lLastSyncType = 2;							
			setProgressVisible(true);
			WirelessSyncService.Instance.setPPPSyncCallback(m_cWirelessCallback);
		}

		@Override
		public void onCreate() {
			
		}
		
	}
	
	public class AndroidSyncServiceCallbackImpl implements AndroidSyncService.AndroidSyncServiceCallback{
		
		@Override
		public void onSyncComplete(final ContactsSyncInterface cSync) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					onAndroidSyncComplete(cSync);
				}
			});
		}

		@Override
		public void onSyncStart() {
			Log.d("DejaLink", "AndroidSyncServiceCallbackImpl.onSyncStart()");
			m_lLastSyncType = 4;							
			setProgressVisible(true);
			AndroidSyncService.Instance.setSyncCallback(mSyncCallback);
			// At the start of an Android sync the dialog button is shown and enabled with
			// setButton(true); the completion callbacks switch it with setButton(false).
			if (m_cSyncProgressDialog != null){
				m_cSyncProgressDialog.setButtonVisible(true);
				m_cSyncProgressDialog.setButton(true);
				m_cSyncProgressDialog.setButtonEnabled(true);
			}
		}

		@Override
		public void onCreate() {
			
		}
	}
}
