package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar
{
	public    static BluetoothAdapterHelper      m_bluetoothAdapter=null;
	private          DejaLinkSyncCallback        mSyncCallback=new DejaLinkSyncCallback();
	private          WifiSyncCallbackImpl        m_cWifiCallback=new WifiSyncCallbackImpl();
	private          boolean                     m_bCanceledSync=false;
	                                             
	private          long                        m_lLastSyncType=0;
	                                             
	private   static PowerManager.WakeLock       m_cWakeLockStatic=null;
	
	private          SyncProgressDialog          m_cSyncProgressDialog=null;
	
	private interface DialogProgressAutoCloseListener
	{
		public abstract boolean onAutoClose();
	};
	
	public interface GenericCallback
	{
		public abstract void onComplete(int iResultCode);
	}
	
	protected static  int TABLET_MODE=0;
	
	private         boolean                   m_bFinishedAutoSyncOnLaunch=false;
	
	protected GenericBroadcastReceiver m_cGenericBroadcastReceiver=null;

	/**
	 * Starts or re-attaches to a Wifi, USB-socket (syncType 6) or PC Bluetooth (syncType 7) sync.
	 * Any syncType other than 6 or 7 is recorded as 3 in m_lLastSyncType. bRestartedService makes
	 * sure the service is started only once per call.
	 */
	protected void syncWifi(boolean bShowProgress)
	{
		long                          lSyncType=0;		
		boolean                       bSyncingOrListening=false;
		boolean                       bSyncing=false;
		boolean                       bRestartedService=false;
		                              
		m_bCanceledSync=false;
		
		// Sampled before any restart below, so this reflects the service state as the user left
		// it.
		bSyncingOrListening=(WifiSyncService.Instance!=null && (WifiSyncService.Instance.isSyncing() || WifiSyncService.Instance.m_bListeningForWifi));

		bSyncing=false;
		if (WifiSyncService.Instance!=null && WifiSyncService.Instance.isSyncing()) bSyncing=true;
		
		lSyncType=App.getPrefLong("syncType", 8L);
		
		if (lSyncType==6) m_lLastSyncType=6;
		else if (lSyncType==7) m_lLastSyncType=7;
		else m_lLastSyncType=3;
		
		if (bSyncingOrListening)
		{
		    // Make sure we know how to notify the user of changes
			WifiSyncService.Instance.setSyncCallback(m_cWifiCallback);
		}
		
		if (WifiSyncService.Instance!=null && WifiSyncService.Instance.isSyncing()) setProgressVisible(true);
		
		String sAddress=WifiSync.getIPAddress(this);
		String sSSID=WifiSync.getWifiSSID(this);
		String sAddressPrev=WifiSync.getWifiIPInfo(sSSID);
        if (bShowProgress==true)
        {
			long lTimeoutExtended=(long)2000; // Wait 2 seconds before timeout
			long lTimeout=(long)10000; // Wait 10 seconds before timeout
			
			// For syncType 3 the service is stopped and restarted, and the broadcast is sent only
			// once the stop has finished. The final start at the end of this method is then
			// skipped, because the stop listener already restarts the service.
			if (lSyncType==3)
			{
				Log.d("DejaLink", "Restarting wifi service before broadcast");
				bRestartedService=true;
			    stopWifiService(true, getContext(), new WifiSyncService.WifiSyncServiceStopListener() 
				{					
					@Override
					public void onStopService() 
					{
						Log.d("DejaLink", "Wifi service restarted");
						WifiSync.sendBroadcastSync(getContext());
					}
				});
			    
			    // Each path passes -1 for the timeout it does not use. An ongoing sync keeps only
			    // the 2 second extended timeout. Otherwise only the 10 second timeout is kept.
			    if (bSyncing==true) 
			    {
				    lTimeout=(long)-1;
			    }
			    else
			    {
			    	lTimeoutExtended=(long)-1;
				    lTimeout=(long)10000; // Wait 10 seconds before timeout
			    }
			}
			else if (lSyncType==7)
			{
				WifiSync.startPCBluetoothSyncThread(new GenericCallback()
				{
					public void onComplete(int iResultCode)
					{                                       
						// Only a failed connect (any result other than 1) is reported. The UI work
						// is posted through m_handler rather than run on the callback's thread.
						if (iResultCode!=1)
						{
						    m_handler.post(new Runnable() 
						    {
								public void run() 
								{
									if (m_cSyncProgressDialog!=null)
									{
									    showMessage(getString(R.string.unable_to_connect_to_pc));
									    m_cSyncProgressDialog.setButton(false);
									    m_cSyncProgressDialog.setButtonEnabled(true);
									    m_cSyncProgressDialog.complete();
									} 
								} 
						    });
						}
					}
				});
				lTimeout=(long)-1;
			}
			else
			{
				lTimeoutExtended=(long)-1;
				lTimeout=(long)10000; // Wait 10 seconds before timeout
			 }
	
			showProgressDialog(lTimeoutExtended, lTimeout, new DialogProgressAutoCloseListener() 
			{
				// Taken when the dialog opens. A later change means the PC sent a command, so the
				// dialog may close.
				private long m_lLastWifiCommandTime=WifiSync.getLastWifiCommandTime();
				private int  m_iOnRetry=0;
				
				// Returning true closes the dialog. Returning false keeps it open after resending
				// the broadcast. Only one resend is made: the second auto-close always returns
				// true.
				public boolean onAutoClose() 
				{
					if (m_lLastWifiCommandTime!=WifiSync.getLastWifiCommandTime()) return true;
					
					// We've already re-tried the broadcast, give up
					if (m_iOnRetry>=1) return true;
					
					Log.d("DejaLink", "syncWifi() First broadcast failed, retrying broadcast");
					m_iOnRetry++;
					WifiSync.sendBroadcastSync(getContext());
					return false;
				} 
			});
	
			if (lSyncType==6) 
			{
				showMessage(getString(R.string.usb_debug_socket_sync_start));
				
			}
			else if (lSyncType==7)
			{
				if (m_bluetoothAdapter==null) m_bluetoothAdapter=BluetoothAdapterHelper.getDefaultAdapter();
				
				showMessage(getString(R.string.dejalink_synchronizing));
			}
			else if (sAddress!=null && sAddress.length()>0) 
			{
				String sMessage=Utility.getString(getString(R.string.wifi_sync_start), sAddress, sSSID);
				// Prepends a warning when the IP last stored for this SSID differs from the
				// current one. The comparison ignores case, and a missing stored value gives no
				// warning.
				if (sAddressPrev!=null && sAddressPrev.equalsIgnoreCase(sAddress)==false)
				{
					sMessage=getString(R.string.wifi_ipaddress_changed)+"\n\n"+sMessage;
				}
				if (bSyncing==true) m_cWifiCallback.redisplayLastMessage();
				else showMessage(sMessage);
			}
			
			m_bFinishedAutoSyncOnLaunch=true;
        }
        
        // Without an IP a Wifi sync cannot be offered. In that case no service start happens here
        // and the dialog is completed at once.
        if (bShowProgress==true && (sAddress==null || sAddress.length()==0) && lSyncType==3)
        {
        	Log.d("DejaLink", "No IP Address available, unable to start Wifi Sync Service");
			showMessage(getString(R.string.wifi_syncerror_noipaddress));
			if (m_cSyncProgressDialog!=null)
			{
				m_cSyncProgressDialog.complete();
				m_cSyncProgressDialog.setButton(false);
				m_cSyncProgressDialog.setButtonEnabled(true);
			}
        }
        else if (bSyncingOrListening==false)
        {
        	if (bRestartedService==false) startWifiService(this);
        }
        else
        {
			Log.d("DejaLink", "Wifi sync already running, showing progress");
			if (bRestartedService==false) startWifiService(this);
        } 
	}
	
	protected void cancelWifiSync()
	{
		Log.d("DejaLink", "cancelWifiSync()");
		showMessage(getString(R.string.sync_cancel));
		m_bCanceledSync=true;
		stopWifiService(true, this, null);
	}
	
	protected void cancelWifiSyncListening()
	{
		Log.d("DejaLink", "cancelWifiSyncListening()");
		
		showMessage(getString(R.string.sync_cancel));
		stopWifiService(true, this, new WifiSyncService.WifiSyncServiceStopListener() 
		{
			public void onStopService() 
			{
				if (m_cSyncProgressDialog!=null)
				{
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							showMessage(getString(R.string.sync_result_canceled));
							m_cSyncProgressDialog.complete();
							m_cSyncProgressDialog.setButton(false);
							m_cSyncProgressDialog.setButtonEnabled(true);
						}
					});
				} 
			}
		});
	}
	
	protected void onWifiSyncComplete()
	{
		Log.d("DejaLink", "onWifiSyncComplete()");
		setProgressVisible(false);
		// Canceled state decides the final message, then it is reset so the next completion is not
		// reported as canceled.
		if (m_bCanceledSync==true)
		{
			showMessage(getString(R.string.sync_result_canceled));
		}
		else
		{
			showMessage(getString(R.string.key_syncComplete)); // *** What about no days selected for syncing????
		}
		
		if (m_cSyncProgressDialog!=null)
		{
			m_cSyncProgressDialog.complete();
			m_cSyncProgressDialog.setButton(false);
			m_cSyncProgressDialog.setButtonEnabled(true);
		}
		
		m_bCanceledSync=false;
		updateLastSyncTimeDisplay();
		m_bFinishedAutoSyncOnLaunch=true;
	}

	protected void syncAndroid()
	{
		syncAndroid(true);
	}
	
	protected void syncAndroid(boolean bShowProgress)
	{
		boolean bSyncing=false;
		
		m_bCanceledSync=false;
		bSyncing=(AndroidSyncService.Instance!=null && AndroidSyncService.Instance.isSyncing());
		
		m_lLastSyncType=4;
		
		if (bSyncing==true)
		{
			AndroidSyncService.Instance.setSyncCallback(mSyncCallback);
			setProgressVisible(true);
		}

		if (bShowProgress==true && bSyncing==true)
		{
			showProgressDialog();
			showMessage(getString(R.string.dejalink_synchronizing));
		}
	}
	
	protected void onAndroidSyncComplete(ContactsSyncInterface csi)
	{
		Log.d("DejaLink", "onAndroidSyncComplete()") ;
		try
		{
			setProgressVisible(false);
			if (m_bCanceledSync==true)
			{
				showMessage(getString(R.string.sync_result_canceled));
			}
			else if (csi!=null && csi.getSyncResultNoCategoriesSyncable())
			{
				// The no-categories error needs a dialog to show in, so one is opened if none
				// exists.
				if (m_cSyncProgressDialog==null) showProgressDialog();
				showMessage(getString(R.string.error_no_categories_enabled_for_sync));
				
			}
			else
			{
				showMessage(getString(R.string.key_syncComplete)); // *** What about no days selected for syncing????
			}
			
			if (m_cSyncProgressDialog!=null)
			{
				m_cSyncProgressDialog.complete();
				m_cSyncProgressDialog.setButton(false);
				m_cSyncProgressDialog.setButtonEnabled(true);
			} 
		}
		catch(Exception e)
		{
			Log.e("DejaLink", "onAndroidSyncComplete()", e);
		}
		// Reset outside the try so that the flag clears even when updating the UI throws.
		m_bCanceledSync=false;
	}
	
	protected void cancelAndroidSync()
	{
		Log.d("DejaLink", "cancelAndroidSync()");
		if (AndroidSyncService.Instance!=null && AndroidSyncService.Instance.isSyncing()) AndroidSyncService.Instance.stopService();
		showMessage(getString(R.string.sync_cancel));
		// Set after the stop request, so the completion callback reports the sync as canceled.
		m_bCanceledSync=true;
	}

	protected void cancelPlanPlusSync()
	{
		Log.d("DejaLink", "cancelPlanPlusSync()");
		if (PlanPlusSyncService.Instance!=null && PlanPlusSyncService.Instance.isSyncing()) PlanPlusSyncService.Instance.stopService();
		showMessage(getString(R.string.sync_cancel));
		m_bCanceledSync=true;
	}
	
	public static void startSetNextAlarm(Context context)
	{
		startSetNextAlarm(context, true);
	}
	
	public static void startSetNextAlarm(final Context context, final boolean bRebuildAlarmTable)
	{
		startSetNextAlarm(context, bRebuildAlarmTable, null);
	}
	
	private static Thread m_threadSetNextAlarm;
	/**
	 * Skipped while a sync runs or while another alarm thread is active. With a handler the
	 * request is retried every 10 seconds until it can run. Without one the request is dropped.
	 */
	public static void startSetNextAlarm(final Context context, final boolean bRebuildAlarmTable, final Handler handlerIfThreadInUse)
	{    		
		if (isSyncInProgress())
		{
			Log.d("DejaLink", "startSetNextAlarm() - Ignoring since sync in progress");
			
			if (handlerIfThreadInUse!=null)
			{
				handlerIfThreadInUse.postDelayed(new Runnable() 
				{
					public void run() 
					{
						startSetNextAlarm(context, bRebuildAlarmTable, handlerIfThreadInUse);
					}
				}, 10*1000);
			}
						
			return;
		}
		
		if (m_threadSetNextAlarm!=null)
		{
			if (handlerIfThreadInUse!=null) 
			{
				Log.d("DejaLink", "startSetNextAlarm() - Alarm building thread already running, wait 10 seconds and trying again");
				handlerIfThreadInUse.postDelayed(new Runnable() 
				{
					public void run() 
					{
						startSetNextAlarm(context, bRebuildAlarmTable, handlerIfThreadInUse);
					}
				}, 10*1000);
			}
			else Log.d("DejaLink", "startSetNextAlarm() - Ignoring since already checking for next alarm");
			
			return;
		}

		Log.d("DejaLink", "startSetNextAlarm() - Checking for next alarm");
		m_threadSetNextAlarm=new Thread() 
		{ 
			public void run() 
									{ 
										Log.d("DejaLink", "startSetNextAlarm() thread start");

										// A partial wake lock keeps the CPU awake while the alarm
										// table is rebuilt. One is acquired only if none is
										// already held, and it is released and cleared when the
										// thread ends.
										if (m_cWakeLockStatic==null)
										{
											PowerManager cPowerManager=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
											m_cWakeLockStatic=cPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CL Tag");
											m_cWakeLockStatic.acquire();
										}
										
										// bRebuildAlarmTable true passes 0 and false passes 1.
										// App.AlarmDB is used only when App.DB is absent.
										if (App.DB!=null) App.DB.setNextAlarm(bRebuildAlarmTable ? 0 : 1);
										else if (App.AlarmDB!=null) App.AlarmDB.setNextAlarm();
										
										if (m_cWakeLockStatic!=null) m_cWakeLockStatic.release();
										m_cWakeLockStatic=null; 
										// Clearing this lets the next startSetNextAlarm call start
										// a new thread.
										m_threadSetNextAlarm=null;
										Log.d("DejaLink", "startSetNextAlarm() thread end");
										
				
				} };
		 m_threadSetNextAlarm.start();
	}
	
	public static boolean isPCMode(Context context)
	{
		boolean bResult=false;
		
		// Marshmallow and later always report no PC mode.
		if (App.GetSdkVersion()>=Build.VERSION_CODES.M) return false; // No PC Mode on Marshmallow      
      
		try
		{
			if (Environment.getExternalStorageState().contentEquals(Environment.MEDIA_MOUNTED)==true)
			{
				if (isUsbApiUsable(context) && MountUsbManager.isUsbMassStorageConnected()==false)
					bResult=true;
			}
		}
		catch (Exception e) 
		{
			Log.e("DejaLink", "isPCMode()", e);
		}
		
		return bResult;
	}
	
	protected void startBrowser(String sHomePageURL)
	{
		startBrowser(this, sHomePageURL);
	}
	
	public static void startBrowser(Context context, String sHomePageURL)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sHomePageURL)));
	}
	
	protected void showSDCardRequiredDialog()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.sdcard_required);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
	
	public static boolean startWifiService(Context context)
	{
		boolean bSuccess=false;
		
		try
		{
			long lSyncType=0;
			
			if (App.DB!=null) lSyncType=App.DB.getPrefLong("syncType", 8L);
	
			// Only syncTypes 3, 6 and 7 use the Wifi service. With no App.DB, lSyncType stays 0
			// and nothing is started.
			if (lSyncType==3 || lSyncType==6 || lSyncType==7)
			{
				if (context!=null)
				{
					// startService returns null when the service could not be found, and then the
					// callback is not registered.
					if (context.startService(new Intent(context, WifiSyncService.class))!=null) 
					{
						Log.d("DejaLink", "startWifiService() - Starting wifi sync service");
						if (App.sDejaLink!=null) WifiSyncService.setWifiSyncServiceCallback(App.sDejaLink.m_cWifiSyncServiceCallback);
						bSuccess=true;
					}
					else Log.d("DejaLink", "startWifiService() - Failed to start sync service");
				} 
				else Log.d("DejaLink", "startWifiService() - Invalid context");
			}
		}
		catch (Exception e) 
		{
			Log.e("DejaLink", "startWifiService()", e);
		}

		return(bSuccess);
	}
	
	public static void stopWifiService()
	{
		stopWifiService(false, null, null);
	}
	
	public static void stopWifiService(final boolean bRestartService, final Context context, final WifiSyncService.WifiSyncServiceStopListener wifiServiceStopListener)
	{
		try
		{
			// The stop runs on a new thread. The service restart happens before the caller's
			// listener is told.
			if (WifiSyncService.Instance!=null && (WifiSyncService.Instance.isSyncing() || WifiSyncService.Instance.isListeningForWifi())) 
			{
				Log.d("DejaLink", "stopWifiService() - stopping service");
				new Thread() { public void run() 
					{ 
						Log.d("DejaLink", "stopWifiService() thread start");
						WifiSyncService.Instance.stopService(new WifiSyncService.WifiSyncServiceStopListener() 
						{
						public void onStopService() 
						{
							if (bRestartService==true)
							{
								Log.d("DejaLink", "stopWifiService() - restarting service");
								startWifiService(context);
							}

							if (wifiServiceStopListener!=null) wifiServiceStopListener.onStopService();
						}
						});
						Log.d("DejaLink", "stopWifiService() thread end");
					} } .start();
				
			} 
			else
			{
				Log.d("DejaLink", "stopWifiService() - Not running");
				if (bRestartService==true) startWifiService(context);
			}
		}
		catch (Exception e) 
		{
			Log.e("DejaLink", "stopWifiService()", e);
		}
	}

	public static boolean moveDbLocation(Context context, String sSourcePath, String sDestPath)
	{
		File fileSource=new File(sSourcePath);
		File fileDest=new File(sDestPath);	
		long lSourceRecordCount=0;
		long lDestRecordCount=0;

		try
		{
			// A missing source leaves everything unchanged. A missing destination means the source
			// is always moved.
			if (fileSource.exists()==true)
			{
				boolean bMove=true;
				
				if (fileDest.exists()==true)
				{
					ClSqlDatabase Source=new ClSqlDatabase(context, sSourcePath);
					ClSqlDatabase Dest  =new ClSqlDatabase(context, sDestPath);
					
					// If either database cannot be opened, nothing is moved.
					if (Source.onCreate()==false || Dest.onCreate()==false) return false;
					
					lSourceRecordCount=Source.getRecordCount("contacts")+
					                   Source.getRecordCount("calendar")+
					                   Source.getRecordCount("tasks")+
					                   Source.getRecordCount("memos");

					lDestRecordCount=Dest.getRecordCount("contacts")+
                                     Dest.getRecordCount("calendar")+
                                     Dest.getRecordCount("tasks")+
                                     Dest.getRecordCount("memos");
					
					Log.d("DejaLink", "Source db: "+sSourcePath+" ("+lSourceRecordCount+" records)");
					Log.d("DejaLink", "Destination db: "+sDestPath+" ("+lDestRecordCount+" records)");
					
					// If the source has considerably more records then overwrite the destination
					bMove=(lSourceRecordCount>(lDestRecordCount*1.5));
				}
				
				if (bMove==false) return false;
				
				// The whole parent folder is copied over, overwriting existing files, and only
				// then is the source folder deleted.
				Utility.copyDirectory(fileSource.getParent(), fileDest.getParent(), true);
				Utility.deleteDirectory(fileSource.getParent(), true);
			}
		}
		catch(Exception e) {Log.e("DejaLink", "moveDbLocation()", e);}
		
		return(false);
	}
	
	public static boolean moveOldDbs(Context context)
	{
		ArrayList<String> sOldDbs       = new ArrayList<String>();
		String            sPath         = "";
		String            sBackupPath   = "";
		ClxSimpleDateFormat  dateFormat = new ClxSimpleDateFormat("YYYYMMddHHmmss");
		boolean           bBackup       = true;
		String            sAppFolder    = "";
		String            sStorageDb    = "";
		boolean           bMoved        = false;
		
		sAppFolder=App.getAppFolderName(context);
		sStorageDb=App.getStorageFileDb();
		// The backup file name ends in the current timestamp, so repeated runs do not overwrite
		// earlier backups.
		sBackupPath=App.getStorageLocationDb()+App.getDatabaseName(context)+".backup"+dateFormat.format(new Date(System.currentTimeMillis()));
		sOldDbs.add("/sdcard/"+sAppFolder+"/"+App.getDatabaseName(context));
		sOldDbs.add("/emmc/"+sAppFolder+"/"+App.getDatabaseName(context));
		sOldDbs.add(Environment.getExternalStorageDirectory().toString()+App.getAppFolderName(context)+"/"+App.getDatabaseName(context));

		for (int i=0;i<sOldDbs.size();i++)
		{
			sPath=sOldDbs.get(i);
			if (new File(sPath).exists()==true)
			{
				// The current storage database is backed up once, before the first old location is
				// moved over it.
				if (bBackup==true) 
				{
					Log.d("DejaLink", "moveOldDbs() making backup: "+sBackupPath);
					Utility.copyFile(sStorageDb,sBackupPath, false);
					bBackup=false;
				}
				
				if (moveDbLocation(context, sPath, sStorageDb)==true) bMoved=true;
			}
		}

		return(bMoved);
	}
	
	protected boolean isDevicePluggedIn()
	{
		boolean bCharging=false;
		
		if (m_cGenericBroadcastReceiver!=null) 
		{
			// Either a charging status or any plug source counts as plugged in.
			if (m_cGenericBroadcastReceiver.BATTERY_STATUS==BatteryManager.BATTERY_STATUS_CHARGING || m_cGenericBroadcastReceiver.BATTERY_PLUGGED!=0)  bCharging=true;
		}
		else Log.d("DejaLink", "isDevicePluggedIn() - Unable to check, no receiver");

		// If power was never initialized, assume plugged in
		if (m_cGenericBroadcastReceiver==null || m_cGenericBroadcastReceiver.m_bPowerInitialized==false) 
		{
			Log.d("DejaLink", "isDevicePluggedIn() - Power functions never initialized by OS");
			bCharging=true;
		}
		
		if (App.isXoom()==true) bCharging=true;
		if (App.isHTCDream())   bCharging=true;
		
		// See if we support wireless power charging
		if (isWPDSupported()==true) bCharging=true;
		
		return(bCharging);
	}

	protected void onSetupWizard()
	{
	    // Nook devices get no setup wizard.
	    if (App.isNook()) return;
	
        Intent intent = null;
		if (App.isPlanPlus(this.getContext()))
		{
		    intent = new Intent(this, PlanPlusSyncSettingsActivity.class);
	        intent.putExtra("extraIsWizard", true);
	        intent.putExtra("extraShowSkip", false);
		}
		else
		{
	        // Start the setup wizard
	        intent = new Intent(this, WizardWelcomeActivity.class);
		}
        startActivity(intent);
	}

	protected void onShortcuts()
	{
		Intent intent=new Intent(this, WizardShortcutsActivity.class);
        intent.putExtra("extraStandalone", true);
	    startActivity(intent);
	}
	
	public static boolean isTabletMode(Context context)
	{
		return(isTabletMode(context, false));
	}	
	
	/**
	 * tabletMode preference values: -1 means unset and is saved as 0, 1 means always tablet, and 2
	 * means tablet only in landscape. Values 1 and 2 are cached in TABLET_MODE. A cached 0 causes
	 * the preference to be read again on every call.
	 */
	public static boolean isTabletMode(Context context, boolean bClearCache)
	{
		boolean bResult=false;
		
		try
		{
			isDeviceTabletSized(context);
			
			if (TABLET_MODE==0 || bClearCache==true)
			{
	    		long   lTabletMode =App.getPrefLong(context, "tabletMode", -1);
	    		if (lTabletMode==-1) App.setPrefLong(context, "tabletMode", (lTabletMode=0));
	    		if (lTabletMode==1) TABLET_MODE=1;
	    		else if (lTabletMode==2) TABLET_MODE=2;
	    		else TABLET_MODE=0;
			}
		}
		catch (Exception e) 
		{
			Log.e("DejaLink", "isTabletMode()", e);
		}


		if (TABLET_MODE==1) bResult=true;
		else if (TABLET_MODE==2) 
		{
			bResult=App.isLandscape(context);
		}
				
		return(bResult);
	}
}
