package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import java.util.Hashtable;

public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar
{
    public static boolean m_bManualSyncMode = false;
    public static boolean sUseBuiltInCalendar = false;
    static int sPostAutoSyncFlag = 0;
    /**
     * Both are cleared whenever a sync actually starts.
     */
    static boolean sStartPCSyncOnMount    = false;
    static boolean sStartHHSyncOnMount    = false;
    static int isMSMSync = 0;
    
    public int mState = 0;
    public long mPref_Sync = 0;
    public long mPref_PcBuildNum = 0;
	public ContactsSyncInterface mContactsSync = null;
	public CalendarSync mCalendarSync = null;

    private final Handler mMainHandler = new Handler(new HandlerCallback());
    /**
     * True from the start of a sync, so the next sync() call cancels it.
     */
    private boolean m_bSyncing = false;
    private boolean m_bInTwoPartSync = false;
    private Thread m_threadSync = null;
    private boolean m_bCanceledSync = false;
    private long m_lLastSyncType = 0;
	public String mConduitsStr = "";
	public String mPurgeStr = "";
    public long mDefaultCalendarId = 0;
    private PowerManager.WakeLock m_cWakeLock = null;
    private SyncProgressDialog m_cSyncProgressDialog = null;
    private boolean m_bSyncContacts = false;
    private Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoriesToColor = null;
    private int m_iSyncingConduit = 0;
    private boolean m_bIsPCSync = false;
 
    protected GenericBroadcastReceiver m_cGenericBroadcastReceiver = null;
    
	/** The epoch milliseconds for the last start of sync PC flag. */
	protected long m_lLastSyncPCStartOfSync = 0;
    
	/**
	 * Perform some checks based on the outcome of the auto sync we just did.
	 */
    public void PostSync_CheckAutoSyncFlags()
    {
    	// Plug state is read once, and every branch uses this snapshot.
    	boolean bDevicePluggedIn = isUsbConnected(this);
    	Log.d("DejaLink", "PostSync_CheckAutoSyncFlags() - flag = " + sPostAutoSyncFlag + ", usbConnected = " + bDevicePluggedIn);
    	
		// Only flags 1, 2 and 4 act. Any other flag is simply reset below.
		switch(sPostAutoSyncFlag)
		{
    		case 1:
    		{
    			App.setPrefLong("sync", 1);
    			App.setLocalSetting(getContext(), "sync", 1);
    			App.setLocalSetting(getContext(), "sync", 1);
    		}
    		break;
    		
    		case 2:
    		{
        		Log.d("DejaLink", "Setting sync flag for PC");
    			
    			App.setPrefLong("sync", 1);
    			App.setLocalSetting(getContext(), "sync", 1);
    			
    	        if (App.DB != null)
    	        {
    				// Prefs are committed while App.DB is still open. closeDatabase follows only
    				// when plugged in.
    				App.DB.checkCommitPrefs(true);
    	        }
    	        
				if (bDevicePluggedIn)
				{
					Log.d("DejaLink", "Closing database");
					
					App.closeDatabase();

					if (isWPDSync() || isWPDSupported())
					{
						wpdSyncWaitForPC();
					}
					
					if (isMSMSync())
					{
						Log.d("DejaLink", "Mounting USB storage");
						mount_Unmount_USB(this);
					}

					mState = 1000;
					showStateInfo(1000);
				}
				else
				{
    				// When unplugged and the USB API is not usable, the state is the same as the
    				// plugged-in case, 1000. Otherwise it is 1002, except on isGalaxyS2, where the
    				// progress dialog is dismissed and dialog 7 is shown instead.
    				if (isUsbApiUsable(getContext()) == false)
					{
						mState = 1000;
						showStateInfo(1000);

						if (isWPDSync() || isWPDSupported())
						{
							wpdSyncWaitForPC();
						}
					}
    				else
    				{
		    			if (App.isGalaxyS2())
		    			{
		    				//Do not start the sync, instead prompt the user
		    		        if (m_cSyncProgressDialog != null)
		    		        {
		    		            m_cSyncProgressDialog.dismiss();
		    		            m_cSyncProgressDialog = null;
		    		        }

		    		        showDialog(7);
		    			}
		    			else
		    			{
							mState = 1002;
							showStateInfo(1002);
		    			}
    				}
				}
			}
			break;
			
			case 4:
			{
				if (bDevicePluggedIn == true)
				{
					long lMountedState = AndroidOnlyPreferences.getMountedState();
					long lMountedStateOrig = AndroidOnlyPreferences.loadMountedState(this);
					
					App.setPrefLong("sync", 0);
					App.setLocalSetting(getContext(), "sync", 0);

			        if (App.DB != null)
			        {
						App.DB.checkCommitPrefs(true);
			        }
					
					// The mount state is restored only for current 2 against original 1. Other
					// mismatches are left as they are.
					if (lMountedState != lMountedStateOrig)
					{
						if (lMountedState == 2 && lMountedStateOrig == 1)
						{
			        		Log.d("DejaLink", "Restoring to original mount state");
							App.closeDatabase();

							if (isMSMSync())
							{
								mount_Unmount_USB(this);//Unmount the USB (restores to original state)
							}
						}
					}
				}
			}
			break;

			default:
			{
			}
			break;
		}
		
		// Always reset, so a second call without a new sync does nothing.
		sPostAutoSyncFlag = 0;
    }
    
    /**
	 * Start the sync process if the database exists, or cancel the sync that is running.
	 * 
	 * @param autoSyncFlag the auto sync flag
	 */
    private void sync(final int autoSyncFlag)
    {
    	// Alarms are cancelled on every call, including the cancel path.
    	AlarmDatabase.cancelAlarms(getContext());
    	
    	// Only flags 8 and 9 are refused with a dialog while the native sync runs. Other flags are
    	// checked again after the database has been opened and are then dropped with only a log
    	// line.
    	if (autoSyncFlag == 8 || autoSyncFlag == 9)
    	{
	    	if (AndroidSyncService.Instance != null && AndroidSyncService.Instance.isSyncing())
	    	{
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle(R.string.app_name);
                alert.setMessage(R.string.native_sync_running_try_later);
                alert.setPositiveButton(R.string.ok, null);
                alert.show();
                Log.d("DejaLink", "sync() - Skipping sync since native sync is running");
            	
	    		return;
	    	}
    	}
    	
    	m_lLastSyncType = 1;//Always sync both sides
    	// Stored before the m_bSyncing test, so a call that only cancels a running sync still
    	// replaces the flag that PostSync_CheckAutoSyncFlags will act on.
    	sPostAutoSyncFlag = autoSyncFlag;
        m_bCanceledSync = false;

        // While a sync is marked as running, calling sync() again cancels it instead of starting a
        // new one.
        if (m_bSyncing == false)
		{
			boolean bDevicePluggedIn = isDevicePluggedIn();

			// In manual MTP mode the USB cable is not required. The only refusal is a flag 2 sync
			// while power is plugged and the power state is known.
			if (m_bManualSyncMode == true && isMTP())
			{
				if (m_cGenericBroadcastReceiver != null && m_cGenericBroadcastReceiver.BATTERY_PLUGGED != 0 && m_cGenericBroadcastReceiver.m_bPowerInitialized == true && autoSyncFlag == 2)
				{
					Log.d("DejaLink", "Device is plugged in, must be disconnected to start sync in manual mode MTP");
					toastMessage(getString(R.string.msg_disconnect_usb));
					
					return;
				}
			}
			else
			{
				// Outside manual MTP mode, every flag except 8 and 9 needs the device plugged in.
				if (autoSyncFlag != 8 && autoSyncFlag != 9 && !bDevicePluggedIn)
				{
					if (bDevicePluggedIn == false)
					{
						Log.d("DejaLink", "Device not plugged in, aborting sync");
					}

					toastMessage(getString(R.string.msg_connect_usb));
		            
		            return;
				}
			}
			
			Log.d("DejaLink", "Device Plugged In: " + bDevicePluggedIn);
		      
            switch(autoSyncFlag)
            {
            	case 0:Log.d("DejaLink", "sync(SYNC_DO_NOTHING)");break;
            	case 1:Log.d("DejaLink", "sync(SYNC_BOTH_SIDES)");break;
            	case 2:Log.d("DejaLink", "sync(SYNC_HH_THEN_UNMOUNT)");break;
            	case 4:Log.d("DejaLink", "sync(SYNC_PC_CHANGES_THEN_RESTORE_MOUNT_STATE)");break;
            	case 5:Log.d("DejaLink", "sync(SYNC_IMPORT_ANDROID_CONTACTS)");break;
            	case 6:Log.d("DejaLink", "sync(SYNC_HH_ONLY)");break;
            	case 7:Log.d("DejaLink", "sync(SYNC_PC_ONLY)");break;
            	case 8:Log.d("DejaLink", "sync(SYNC_DEVICE_NO_USB)");break;
            	case 9:Log.d("DejaLink", "sync(SYNC_READ_ANDROID_DATA)");break;
    			default: Log.d("DejaLink", "sync(" + autoSyncFlag + ")");break;
            }
            
            // Flag 4 gets its own "_postsyncbackup.db" copy before opening, and the regular backup
            // below is skipped for it.
            if (autoSyncFlag == 4)
            {
            	App.backupDatabase(getContext(), App.getBaseDatabaseNameNoExtension(getContext()) + "_postsyncbackup.db");
            }
            
        	if (App.openDatabase(this))
        	{
        		isWPDSupported(true);

    			m_bSyncContacts = false;
				// Every flag except 5 runs the contacts conduit. Flag 5 imports contacts
				// separately in the thread.
				if (autoSyncFlag != 5)
	        	{
					m_bSyncContacts = true;
	        	}

				mConduitsStr = App.getPrefStr("conduits", "ADTM");
				mPurgeStr = App.getPrefStr("purge", "");
				
				long lErrorCheckFailed = 0;

				if (autoSyncFlag == 2 || autoSyncFlag == 1)
				{
					long lLastSyncPcTime = App.DB.getPrefLong("lastSync_PcTime", 0);
					m_lLastSyncPCStartOfSync = lLastSyncPcTime;
					long lErrorCheckLastPcSync = App.DB.getPrefLong("errorCheckLastPCSync", 0);
					lErrorCheckFailed = App.DB.getPrefLong("errorCheckFailed", 0);
					
					// The log is cleared only when the previous count was 0, so the log survives
					// across a run of repeated failed attempts.
					if (lErrorCheckFailed == 0)
					{
						if (autoSyncFlag == 2 || autoSyncFlag == 1)
						{
							Log.clear();
							Log.d("DejaLink", "Cleared log for start of sync");
						}
					}
					
					// Counts consecutive syncs in which lastSync_PcTime has not moved since it was
					// last recorded. If the stored errorCheckLastPCSync equals lastSync_PcTime and
					// errorCheckFailed is 2, the count becomes 3, so the manual-sync dialog is
					// shown and the sync stops. A changed PC time is recorded and the count
					// restarts at 0.
					if (lLastSyncPcTime == lErrorCheckLastPcSync)
					{
						lErrorCheckFailed++;
					}
					else
					{
						App.DB.setPrefLong("errorCheckLastPCSync", lLastSyncPcTime);
						App.DB.setPrefLong("errorCheckFailed", 0);
						lErrorCheckFailed = 0;
					}

					// The stored count is reset to 1, not 0, so the next unchanged attempt counts
					// 2 rather than starting over. Returning here leaves m_bSyncing false, so no
					// thread is started.
					if (lErrorCheckFailed >= 3 && autoSyncFlag != 5)
					{
						App.DB.setPrefLong("errorCheckFailed", 1);
						App.setPrefLong("showManualSyncOption", 1);

						showDialog(3);
						
						return;
					}
					
					App.DB.updateAttachmentChangesInTable();
				}
				
				if (sUseBuiltInCalendar == true)
				{
					if (App.DB != null)
					{
						mConduitsStr = App.getPrefStr("conduits", "ADTM");
						mPurgeStr = App.getPrefStr("purge", "");
						
						
						//Check for/update the default calendar id
						mDefaultCalendarId = App.getPrefLong("calendarId", 0);
						// Only an id of 0 triggers the lookup. The looked-up value is stored even
						// when it is not positive, so a stored negative id is not looked up again.
						// Any id that is not positive skips the calendar conduit.
						if (mDefaultCalendarId == 0)
						{
							mDefaultCalendarId = CalendarSync.getDefaultCalendarId(this);
							App.setPrefLong("calendarId", mDefaultCalendarId);
							
							if (mDefaultCalendarId <= 0)
							{
							    Log.d("DejaLink", "WARNING!! Failed to obtain default calendar id");
							}
						}
					}
					
					if (mDefaultCalendarId == 0)
					{
						mDefaultCalendarId = 0;
					}
				}
    	        
    	        boolean bContinue = true;
    	        
    	        try
    	        {
    		        if (AndroidSyncService.Instance != null && AndroidSyncService.Instance.isSyncing() == true)
    		        {
    		        	bContinue = false;
    	                Log.d("DejaLink", "sync() - Ignoring sync command, as native sync is currently running in background");
    		        }
    	        }
    	        catch(Exception ex)
    	        {
		            Log.e("DejaLink", "sync() - Exception checking AndroidSyncService", ex);
    	        }
    	        
    	        if (bContinue)
    	        {
	        		String powerLevel = Environment.getExternalStorageState();
	
	        		if (App.isStorageAvailable())
	        		{
	                	Log.d("DejaLink", "Setting m_bSyncing to true");
	        			
	        			m_bSyncing = true;
	        			showProgressDialog();
						
                        // The password is captured before closing so the reopen after the backup
                        // uses the same encryption password. The backup is taken while the
                        // database is closed.
                        String strPassword = App.DB.m_sEncryptionPassword;
	                    App.closeDatabase();
	
	                    if (autoSyncFlag != 4)
	                    {
	                    	App.backupDatabase(getContext());
	                    }

	                    App.openDatabase(getApplicationContext(), strPassword);
	                    
	                    if (App.DB != null)
	                    {
	                        m_lLastDbOpenedTime = App.DB.m_lDbOpenedTime;
	
	                        // Acquired once and reused while m_cWakeLock is non-null.
	                        if (m_cWakeLock == null)
	                        {
	                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	                            m_cWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CL Tag");
	                            m_cWakeLock.acquire();
	                        }
	                    }
	                    else
	                    {
	                        Log.d("DejaLink", "Db not open, aborting sync()");
	                        
	                        if (m_cSyncProgressDialog != null)
	                        {
	                            m_cSyncProgressDialog.dismiss();
	                            m_cSyncProgressDialog = null;
	                        }
	                        
	                        return;
	                    }
	
                        boolean bUpdateStatusButton = true;

                        //HH only and non USB syncs leave the status button as it is
                        if (autoSyncFlag == 6 || autoSyncFlag == 8 || autoSyncFlag == 9)
                        {
	                        bUpdateStatusButton = false;
                        }

                        if (bUpdateStatusButton == true)
                        {
                            updateSyncTextButton(2);
                        }
	                    
	                    m_bInTwoPartSync = true;
						showMessage(getString(R.string.dejalink_synchronizing));
	
	                    // Built once and reused by later syncs in this instance.
	                    if (m_hashCategoriesToColor == null)
	                    {
	                        m_hashCategoriesToColor = App.DB.getCategoryListMap(0, true, true);
	                    }
	                    
	                	App.setPrefStr("syncSourcePackage", getPackageName());
	                	
	                	// Writes back the count computed above, either 0 or incremented, once the
	                	// sync is really starting.
	                	App.DB.setPrefLong("errorCheckFailed", lErrorCheckFailed);
	                	
	                	// A sync pref of -1 is reset to 0 and committed when the sync starts.
	                	if (App.DB.getPrefLong("sync", 0) == -1)
	                	{
	                		Log.d("DejaLink", "Clearing sync flag");
	                		
		                	App.DB.setPrefLong("sync", 0);
		                	App.setLocalSetting(getContext(), "sync", 0);
	                		App.DB.checkCommitPrefs(true);
	                	}
	                	
	                	// Pending on-mount requests are dropped because this sync starts now.
	                	sStartHHSyncOnMount = false;
	                	sStartPCSyncOnMount = false;

                    	AlarmDatabase.cancelAlarms(getContext());
                    	
                    	// Conduits run off the main thread. The UI learns of completion only
                    	// through mMainHandler.
                    	m_threadSync = new Thread()
                    	{
                    		@Override
                    		public void run()
                    		{
                    			Log.d("DejaLink", "sync() thread start");
                    			Log.d("DejaLink", "autoSyncFlag: " + autoSyncFlag);
                    			
                    			//Sync mode passed to the contacts and calendar sync, 1 defers to the Android sync service
                    			long lHowToSync = -1;
                    			
                    			// On an emulator every flag except 5 and 6 syncs directly with 0,
                    			// whatever the device mapping below would pick.
                    			if (DejaLink.isEmulator())
                    			{
                    				Log.clear();
                    				
                    				if (autoSyncFlag != 5 && autoSyncFlag != 6)
                    				{
                    					lHowToSync = 0;
                    				}
                    			}
                    			else
                    			{
                    				// HowToSync mapping on a device: flags 1, 8 and 9 give 0. Flag
                    				// 2 gives 0 only when mPref_Sync is 1 or the PC build is below
                    				// 3087, and -1 otherwise. Flags 5 and 6 stay at -1. Every
                    				// other flag, such as 0, 4 or 7, gives 1 and defers to the
                    				// Android sync service.
                    				switch(autoSyncFlag)
                    				{
                    					case 1:
                    						lHowToSync = 0;
                    						break;
                    					case 2:
                    						if (DejaLink.this.mPref_Sync == 1 || DejaLink.this.mPref_PcBuildNum < 3087)
                    						{
                    							lHowToSync = 0;
                    						}
                    						break;
                    					case 5:
                    					case 6:
                    						break;
                    					case 8:
                    					case 9:
                    						lHowToSync = 0;
                    						break;
                    					default:
                    						lHowToSync = 1;
                    						break;
                    				}
                    			}
                    			
                    			boolean bSyncCategoriesToAccounts = App.getPrefLong("syncCategoriesToAccounts", 0) == 1;
                    			boolean bSyncContactsToPC = App.getPrefLong(DejaLink.this.getContext(), "syncAndroidContactsToPC", 1) == 1;
                    			boolean bSyncCalendarToPC = App.getPrefLong(DejaLink.this.getContext(), "syncAndroidCalendarToPC", 0) == 1;
                    			
                    			if ((autoSyncFlag == 4 || autoSyncFlag == 1) && App.DB != null)
                    			{
                    				App.DB.cleanCategories(true, DejaLink.this.m_hashCategoriesToColor);
                    				App.DB.cleanFakeEvents();
                    			}
                    			
                    			DejaLink.this.m_iSyncingConduit = 1;
                    			boolean bScheduleAndroidSync = false;
                    			
                    			// Cancellation is checked only before the contacts and calendar
                    			// conduits start. A conduit already running stops only through its
                    			// own cancel().
                    			if (DejaLink.this.m_bSyncContacts && !DejaLink.this.m_bCanceledSync)
                    			{
                    				if (bSyncCategoriesToAccounts || bSyncContactsToPC)
                    				{
                    					// With 1 the work is left to the Android sync service,
                    					// which is scheduled 30 s (1000 * 30 ms) after this thread
                    					// finishes.
                    					if (lHowToSync == 1)
                    					{
                    						AndroidSyncService.setFlagContactsToAndroid(true);
                    						bScheduleAndroidSync = true;
                    					}
                    					else
                    					{
                    						boolean bReadAndroidData = autoSyncFlag == 9;
                    						DejaLink.this.mContactsSync.sync(lHowToSync, false, DejaLink.this.m_bIsPCSync, bReadAndroidData);
                    					}
                    				}
                    				
                    				// Unused pictures are removed only for 0 or 1, not for -1.
                    				if ((lHowToSync == 0 || lHowToSync == 1) && App.DB != null)
                    				{
                    					App.DB.removeUnusedPictures();
                    				}
                    			}
                    			
                    			if (autoSyncFlag == 5)
                    			{
                    				Log.d("DejaLink", "sync() - importing android contacts");
                    				
                    				//Import without purging, then restore the purge setting
                    				String strPurge = null;
                    				if (App.DB != null)
                    				{
                    					strPurge = App.DB.getPrefStr("purge", null);
                    				}
                    				if (App.DB != null)
                    				{
                    					App.DB.setPrefStr("purge", "");
                    				}
                    				
                    				DejaLink.this.mContactsSync.sync(lHowToSync, true, false);
                    				
                    				if (App.DB != null)
                    				{
                    					App.DB.setPrefStr("purge", strPurge);
                    				}
                    			}
                    			
                    			// Runs for every flag, including canceled syncs.
                    			DejaLink.this.mContactsSync.setSyncResult(true);
                    			App.setPrefLong("deviceOsVersion", App.GetSdkVersion());
                    			
                    			if (DejaLink.sUseBuiltInCalendar && DejaLink.this.mDefaultCalendarId > 0 && !DejaLink.this.m_bCanceledSync)
                    			{
                    				// purge is re-read here because the flag 5 import above
                    				// rewrites it.
                    				DejaLink.this.mPurgeStr = App.getPrefStr("purge", "");
                    				DejaLink.this.m_iSyncingConduit = 2;
                    				
                    				if (bSyncCategoriesToAccounts || bSyncCalendarToPC)
                    				{
                    					if (lHowToSync == 1)
                    					{
                    						AndroidSyncService.setFlagCalendarToAndroid(true);
                    						bScheduleAndroidSync = true;
                    					}
                    					else
                    					{
                    						DejaLink.this.mCalendarSync.sync(DejaLink.this.mDefaultCalendarId, lHowToSync, DejaLink.this.mConduitsStr, DejaLink.this.mPurgeStr, DejaLink.this.m_bIsPCSync);
                    					}
                    				}
                    			}
                    			
                    			// Post-sync maintenance runs only for flags 1, 4, 6, 8 and 9. Flag
                    			// 9 skips the internal event rebuild.
                    			if (autoSyncFlag == 4 || autoSyncFlag == 1 || autoSyncFlag == 6 || autoSyncFlag == 8 || autoSyncFlag == 9)
                    			{
                    				Log.d("DejaLink", "End of sync logic");
                    				
                    				if (App.DB != null)
                    				{
                    					if (autoSyncFlag != 9)
                    					{
                    						AlarmDatabase.logAlarm("DejaLink", "Rebuilding internal events due to USB sync completing");
                    						App.DB.rebuildInternalEvents(DejaLink.this.getContext(), false);
                    					}
                    					
                    					App.DB.createPriorityString();
                    					App.DB.updateNewnoteField();
                    					App.DB.restoreRingtones();
                    					App.DB.updateOldCompletedEvents();
                    					App.DB.clearContactNextAction();
                    				}
                    				
                    				ContactsSync.createAllContactGroups(DejaLink.this.getContext());
                    				
                    				if (App.DB != null)
                    				{
                    					App.DB.fillEventTimeZones();
                    					App.DB.clearContactHasNote();
                    					App.DB.clearContactHasHistory();
                    					// m_lLastSyncPCStartOfSync is refreshed only for flags 1
                    					// and 2, and otherwise keeps the value from an earlier
                    					// sync.
                    					App.DB.updateMemoSortTimes(System.currentTimeMillis(), DejaLink.this.m_lLastSyncPCStartOfSync);
                    				}
                    				
                    				App.setPrefLong(DejaLink.this.getContext(), "lastSyncUSB", System.currentTimeMillis());
                    			}
                    			
                    			Bundle bundle = new Bundle();
                    			bundle.putLong("AutoSyncFlag", autoSyncFlag);
                    			bundle.putLong("HowToSync", lHowToSync);
                    			// Message 1 carries AutoSyncFlag and HowToSync back to the main
                    			// thread. It is sent before m_bIsPCSync is cleared and before the
                    			// Android sync is scheduled.
                    			Message msg = Message.obtain(DejaLink.this.mMainHandler, 1);
                    			msg.setData(bundle);
                    			DejaLink.this.mMainHandler.sendMessage(msg);
                    			
                    			DejaLink.this.m_bIsPCSync = false;
                    			
                    			if (bScheduleAndroidSync)
                    			{
                    				DejaLink.scheduleNextAndroidAutoSync(DejaLink.this.getApplicationContext(), 1000 * 30, "DejaLink.sync() end of usb sync");
                    			}
                    			
                    			Log.d("DejaLink", "sync() thread end");
                    		}
                    	};
                    	m_threadSync.start();
	        		}
	        		else
	        		{
	        		    // MEDIA_REMOVED asks for an SD card. Every other unavailable state reports
	        		    // not mounted.
	        		    if (powerLevel.equalsIgnoreCase(Environment.MEDIA_UNMOUNTED))
	        		    {
	        		        showMessage(getString(R.string.msg_db_not_mounted));//Tell user the SD is not mounted
	        		    }
	        		    else if (powerLevel.equalsIgnoreCase(Environment.MEDIA_REMOVED))
	        		    {
	        		        showMessage(getString(R.string.msg_db_requires_sd_card));//Tell user an SD card is required
	        		    }
	        		    else
	        		    {
			            	showMessage(getString(R.string.msg_db_not_mounted));
	        		    }
	        		}
    	        }
            }
	        else
	        {
	            // When the database cannot be opened, a dialog appears only if external storage is
	            // not mounted. Otherwise nothing is shown.
	            if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
	            {
	            	showSDCardRequiredDialog();
	            }
	        }
        }
        else
        {
            Log.d("DejaLink", "Canceling sync");
            
        	if (mContactsSync != null)
        	{
        		mContactsSync.cancel();
        	}

        	if (mCalendarSync != null)
        	{
        		mCalendarSync.cancel();
        	}

            showMessage(getString(R.string.sync_cancel));
            
            // Set after the conduits are told to cancel. The thread reads it before its contacts
            // and calendar steps.
            m_bCanceledSync = true;
        }
    }

    /**
	 * Launch the tasks activity.
	 */
    public void onTasks()
    {
        if (App.openDatabase(getApplicationContext()) == true)
        {
        	// Request code 1, the same one onEvents uses.
        	startActivityForResult(TasksListActivity.getLaunchIntent(getApplicationContext()), 1);
        }
        else
        {
        	toastMessage(getString(R.string.sync_error_sdcard_not_available));
        }
    }
    
    /**
	 * Launch the events activity.
	 */
    public void onEvents()
    {
    	Intent intent = getEventActivityIntent(this);
    		
    	if (intent != null)
    	{
    		startActivityForResult(intent, 1);
    	}
    	else
    	{
        	toastMessage(getString(R.string.sync_error_sdcard_not_available));
    	}
    }
    
    /**
     * <b>Use this to obtain the Intent used to start the correct event activity</b><br>
     * <br>
     * This uses the current event view to determine the correct activity to start.<br>
     * <br>
     * @param context The caller context.
     * @return The event view activity Intent for the last used view.
     */
    public static Intent getEventActivityIntent(Context context)
    {
    	Intent intent = null;
    	//Make sure the database is open before reading the last event view
        App.openDatabase(context); 

    	// An unset view defaults to 1, the day view.
    	intent = getEventActivityIntent(context, (int)App.getPrefLong("eventLastView", 1));
    	
        return(intent);
    }
    
    /**
     * Return the intent generated for the specified event view.<br>
     * <br>
     * @param context The caller context.
     * @param iView The event view to generate the Intent for.
     * @return The generated intent, the day view for an unknown view.
     */
    public static Intent getEventActivityIntent(Context context, int iView)
    {
    	Intent intent = null;
    	
    	// View 1 and any unknown view both give the week view with DAYVIEW set, so the result is
    	// never null.
    	switch(iView)
    	{
    		case 1:intent=EventsWeekViewActivity.getLaunchIntent(context).putExtra("DAYVIEW", true);break;
    		case 2:intent=EventsWeekViewActivity.getLaunchIntent(context);break;
    		case 3:intent=EventsMonthViewActivity.getLaunchIntent(context);break;
    		case 4:intent=EventsListActivity.getLaunchIntent(context);break;
    		case 5:intent=EventsYearActivity.getLaunchIntent(context);break;
    		case 6:intent=EventsWeekGridViewActivity.getLaunchIntent(context);break;
    		default:intent=EventsWeekViewActivity.getLaunchIntent(context).putExtra("DAYVIEW", true);break;
    	}
    
    	return(intent);
    }

    @Override
    public void onOptions()
    {
    	onOptions(true);
    }
}
