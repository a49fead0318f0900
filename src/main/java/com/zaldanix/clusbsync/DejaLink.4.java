package com.zaldanix.clusbsync;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class DejaLink extends BaseActivity  implements TitleBarHelper.TitleBar 
{
	public static boolean sUseBuiltInCalendar;
	private static int m_iIsEmulator = -1;
	protected static int USE_PALM5_PRIORITIES = 0;
	public ContactsSyncInterface mContactsSync = null;
	private final Handler mMainHandler = new Handler(new HandlerCallback());
	private boolean m_bSyncing = false;
	private boolean m_bInTwoPartSync = false;
	private Thread m_threadSync = null;
	private boolean m_bCanceledSync = false;
	private int m_iSyncInfo = 0;
	private PowerManager.WakeLock m_cWakeLock = null;
	private SyncProgressDialog m_cSyncProgressDialog = null;
	private Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoriesToColor = null;
	private int m_iSyncingConduit = 0;
	private boolean m_bFinishedAutoSyncOnLaunch = false;
	protected long m_lLastUsbSyncTime = 0L;
	private int m_iLastStatusPercent = 0;

	public void onOptions(boolean bUseContextMenu)
	{
	  if (!bUseContextMenu)
	  {
	    if (App.openDatabase(getApplicationContext()))
	      startActivityForResult(new Intent(getApplicationContext(), OptionsListActivity.class), 1);
	    else
	      toastMessage(getString(R.string.sync_error_sdcard_not_available));
	  }
    else
    {
      // The context menu is opened on the root layout view.
      View vW = findViewById(R.id.RelativeLayoutRoot);
      openContextMenu(vW);
    }
	}	

  public void onCategories()
  {
    if (App.openDatabase(getApplicationContext()))
      startActivityForResult(new Intent(getApplicationContext(), CategoryListActivity.class), 1);
    else
      toastMessage(getString(R.string.sync_error_sdcard_not_available));
  }  

  public void onAlarms()
  {
    // Below SDK 5 this returns without any message.
    if (App.GetSdkVersion() < 5)
      return;
    
    if (App.openDatabase(getApplicationContext()))
    {
      startActivityForResult(new Intent(getApplicationContext(), AlarmAppListActivity.class), 1);
    }
    else
    {
      toastMessage(getString(R.string.sync_error_sdcard_not_available));
    }
  }
  
  public void onOpenApp(int iApp)
  {
    Intent        launchIntent = null;
    
    if (App.openDatabase(getApplicationContext()))
    {
      // An unrecognised iApp leaves launchIntent null, so nothing is started and no message is
      // shown.
      if (iApp == 5)
        launchIntent = MemosListActivity.getLaunchIntent(getApplicationContext());
      else if (iApp == 9)
        launchIntent = TodayListActivity.getLaunchIntent(getApplicationContext());
      else if (iApp == 8)
        launchIntent = ExpensesListActivity.getLaunchIntent(getApplicationContext());
      else if (iApp == 15)
        launchIntent = HistoryListActivity.getLaunchIntent(getApplicationContext());
    }
    else
    {
      toastMessage(getString(R.string.sync_error_sdcard_not_available));
    }
    
    if (launchIntent != null)
      startActivityForResult(launchIntent, 1);
  }  
  
  public void onReleaseNotes()
  {
    if (App.isNook())
      return;

    showDialog(6);
  }
  
  public void onContacts()
  {
    if (App.openDatabase(getApplicationContext()))
      startActivityForResult(new Intent(getApplicationContext(), ContactsListActivity.class), 1);
    else
      toastMessage(getString(R.string.sync_error_sdcard_not_available));
  }
  
  public void onPrivacy()
  {
    Log.d("DejaLink", "onPrivacy()");
    showDialog(10);
  }
    
  public void findApplicationIntent()//Lookup to list all Icon on Screen.
  {
    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

    Intent pickIntent = new Intent("android.intent.action.PICK_ACTIVITY");
    pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
    // Request code 100 separates the picker result from the activities started here with code 1.
    startActivityForResult(pickIntent, 100);
  }

  private void onSyncComplete(long iResult, long iMsg)
  {
    try
    {
      Log.d("DejaLink", "onSyncComplete(" + iResult + ", " + iMsg + ") START");
      m_lLastUsbSyncTime = System.currentTimeMillis();
      
      String          strMessage;
      ClxSimpleDateFormat  format = new ClxSimpleDateFormat();
      Date         dateCurrent = Calendar.getInstance().getTime();
      
      if (m_cSyncProgressDialog != null)
      {
        m_cSyncProgressDialog.setButton(false);
        m_cSyncProgressDialog.setButtonEnabled(true);
      }
      
      // Result 4 or 1 ends a two-part sync. Any other result keeps m_bInTwoPartSync as it was.
      if (iResult == 4L || 
          iResult == 1L)
      	m_bInTwoPartSync = false;
      
      // Result 2 picks the next button state from the USB status. Every other result is treated as
      // finished (4).
      if (iResult == 2L)
      {
      	// Check to see if connected to USB
      	boolean  bUsbConnected = isUsbConnected(this);

      	if (isEmulator())
          updateSyncTextButton(4);
        else if (!bUsbConnected && isUsbApiUsable(getContext()))
          updateSyncTextButton(1);
      	else
        {
          Log.d("DejaLink", "updateSyncTextButton() onSyncComplete()");
          updateSyncTextButton(3);
        }
      }
      else
      {
        updateSyncTextButton(4);
      }

      // This reads the m_iSyncInfo value that updateSyncTextButton just stored above, so it is 4
      // whenever iResult is not 2, and also for iResult 2 on the emulator.
      if (m_iSyncInfo == 4)
      {
        if (mContactsSync.getSyncResult() && (!sUseBuiltInCalendar || CalendarSync.SYNCRESULT_RESULT))
          strMessage = getString(R.string.key_syncComplete) + " " + format.format(dateCurrent);
        else
          strMessage = getString(R.string.dejalink_contacts_syncfailed) + " " + format.format(dateCurrent);
        
        Log.d("DejaLink", "onSyncComplete()\r\n" + strMessage.replace("\n", "\r\n"));
  
        App.setLocalSetting(getContext(), "sync", 0L);        
        showMessage(strMessage);
        if (m_cSyncProgressDialog != null)
          m_cSyncProgressDialog.setButtonVisible(true);
        
        removeWPDFile();
        
        if (App.openDatabase(this))
        {
          App.DB.cleanCategories(true, m_hashCategoriesToColor);
          m_hashCategoriesToColor = null;
        }
        App.DB.updateAttachmentChangesInTable();
        App.DB.rebuildContactBirthdayAnniversaryInternalEvents();
        App.DB.rebuildHolidayInternalEvents();
        App.DB.updateEventLocalTimes();
        
        if (isAutoSyncAndCloseMode())
        {
          m_bFinishedAutoSyncOnLaunch = true;
      
          Log.d("DejaLink", "isAutoSyncAndCloseMode() - Sending QUIT message");
          Message message = Message.obtain(mMainHandler, 5);
          mMainHandler.sendMessageDelayed(message, 500L);
        }
        else
        {
          Log.d("DejaLink", "Not autosyncandclosemode, continuing");
        }
      }

      if (m_cSyncProgressDialog != null &&
          m_cSyncProgressDialog.m_bCanceled)
      {
        showMessage(getString(R.string.sync_result_canceled));
      }

      // Allow further syncs
      Log.d("DejaLink", "Setting m_bSyncing to false");
      m_bSyncing = false;

      if (m_iSyncInfo == 4)
      {
        // This runs only when the sync really completed (state 4), and the next alarm is scheduled
        // 30 seconds later.
        m_handler.postDelayed(new Runnable() 
        {
          public void run() 
          {
            AlarmDatabase.logAlarm("DejaLink", "startSetNextAlarm() called (usb sync completed)");
            startSetNextAlarm(getContext(), true, m_handler);
          }
        }, 30000L);            // Set the next alarm 30 seconds later
      }

      try 
      { 
        // This blocks the caller until the sync thread has exited. If the join is interrupted,
        // m_threadSync stays non-null, and onNoPCSync then keeps skipping its prompt.
        if (m_threadSync != null)
          m_threadSync.join();
        
        m_threadSync = null;
      } 
      catch (InterruptedException e) 
      { 
        Log.e("DejaLink", "onSyncComplete() - join sync thread failed", e); 
      }
      
      // If the user canceled, don't update the settings flags
      if (!m_bCanceledSync)
        PostSync_CheckAutoSyncFlags();
      else
      {
        App.setPrefLong("sync", 0L);
        App.setLocalSetting(getContext(), "sync", 0L);
        if (App.DB != null)
          App.DB.checkCommitPrefs(true);  // Ensure the values always get commited to the DB
      }

      DejaLink.USE_PALM5_PRIORITIES = 0;
      DejaLink.usePalm5Priorities();
      
			WidgetTodaySmall.updateWidgets(getContext());

			updateLastSyncTimeDisplay();
      
      if (m_cWakeLock != null)
        m_cWakeLock.release();
      
      m_cWakeLock = null;
    }
    catch (Exception e) 
    { 
      Log.e("DejaLink", "onSyncComplete()", e); 
    }
    
    Log.d("DejaLink", "onSyncComplete() END");
  }
  
  private void onUpdateSyncStatus(int iStatus, int iPos, int iMax)
  {
    final int SYNCMSG_RECORDTYPE_CONTACTS = 1;
    final int SYNCMSG_RECORDTYPE_EVENTS = 2;

    String  strMessage = null;
    int       iPercent = 0;
    
    // A zero or negative iMax leaves 0 percent. iPos * 100 overflows int above about 21 million,
    // and the clamps below keep a wrapped result within 0..100. For example, iPos 37 and iMax 120
    // give 3700 / 120 = 30.
    if (iMax > 0)
      iPercent = (iPos * 100) / iMax;
    
    if (iPercent < 0)
      iPercent = 0;
    
    if (iPercent > 100)
      iPercent = 100;
    
    // Statuses 2, 3, 12 and 13 show the reading text, and 1, 4, 11 and 14 show the updating text.
    // The wording depends on which conduit is syncing.
    switch (iStatus)
    {
      case 2:
      case 3:
      case 12:
      case 13:
      {
        if (m_iSyncingConduit == SYNCMSG_RECORDTYPE_CONTACTS)
        {
          strMessage = getString(R.string.sync_progress_reading_android_contacts);
        }
        else if (m_iSyncingConduit == SYNCMSG_RECORDTYPE_EVENTS)
        {
        	strMessage = getString(R.string.sync_progress_reading_android_calendar);
        }
        else
        {
          strMessage = getString(R.string.sync_progress_reading_android_records);
        }
        break;
      }
      case 1:
      case 4:
      case 11:
      case 14:
      {
        if (m_iSyncingConduit == SYNCMSG_RECORDTYPE_CONTACTS)
        {
          strMessage = getString(R.string.sync_progress_updating_android_contacts);
        }
        else if (m_iSyncingConduit == SYNCMSG_RECORDTYPE_EVENTS)
        {
          strMessage = getString(R.string.sync_progress_updating_android_calendar);
        }
        else
        {
          strMessage = getString(R.string.sync_progress_updating_android_records);
        }
        break;
      }
      default:
        strMessage = getString(R.string.sync_progress);
        break;
    }

    strMessage = strMessage.replace("%1", Integer.toString(iPercent));
    
    // Only update the status every 10 percent
    boolean bForce = false;
    // Forcing happens only when the tens bucket changes, in either direction: going from 29 to 30
    // forces, 31 does not, and a drop from 30 back to 5 forces again. m_iLastStatusPercent is
    // stored only on a forced update.
    if ((iPercent / 10) != (m_iLastStatusPercent / 10))
    {
    	bForce = true;
    	m_iLastStatusPercent = iPercent;
    }
    
    showMessage(strMessage, bForce);
  }
  
  public static void mount_Unmount_USB(final Context context)
  {
    mount_Unmount_USB(context, 1000);
  }
  
  public static void mount_Unmount_USB(final Context context, int iDelay)
  {
    try
    {
      // The database is closed and a gc is requested before the mount service starts. The
      // one-second sleep always happens, whatever iDelay is, and it blocks the calling thread.
      App.closeDatabase();
      Runtime.getRuntime().gc();  // Force a gc so the databases get closed
      Thread.sleep(1000);
      
      Intent i = new Intent(context, MountService.class);

      // A zero or negative delay leaves the extra out of the intent entirely.
      if (iDelay > 0)
        i.putExtra("extraMountDelay", iDelay);

      context.startService(i);
    }
    catch (Exception e) 
    { 
      Log.e("DejaLink", "mount_Unmount_USB()", e); 
    }
  }
    
  public static boolean isUsbConnected(Context context)
  {
    // The default is true, so an exception before any assignment reports USB as connected.
    boolean bUsbConnected = true;
    
    try
    {
   		if (!DejaLink.isUsbApiUsable(context))
   		{
   			bUsbConnected = false;
   		}
   		else if (App.isEpic() || App.isAtrix() || App.isPhoton())
    	{
      	// These devices only report whether storage is available
      	bUsbConnected = App.isStorageAvailable();
    	}
    	else
    	{
      	bUsbConnected = MountUsbManager.isUsbMassStorageConnected();
      	
      	// Not connected yet, fall back to checking storage availability on SDK 9 and later
      	if (App.GetSdkVersion() >= 9 && bUsbConnected == false)
      	  bUsbConnected = App.isStorageAvailable();
    	}
    }
    catch (Exception e) 
    { 
      Log.e("DejaLink", "isUsbConnected()", e); 
    }
    
    return bUsbConnected;
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) 
  {
      super.onConfigurationChanged(newConfig);

      setGridColumns();
  }
  
  public static boolean isEmulator()
  {
    // This is a cached tri-state: -1 means not yet checked, 1 means the emulator, 0 means a
    // device. Build.DEVICE is compared only once.
    if (m_iIsEmulator == -1)
    {
      if (Build.DEVICE.equals("generic"))
        m_iIsEmulator = 1;
      else
        m_iIsEmulator = 0;
    }
    
    if (m_iIsEmulator == 1)
      return true;
    
    return false;
  }
  
  private void updateSyncTextButton(int iInfo)
  {
  	String    sText;
  	
  	if (iInfo == 4 ||iInfo == 1)
  	{
  	  if (m_cSyncProgressDialog != null)
        m_cSyncProgressDialog.complete();
  	}
  	
  	if (iInfo != 3)
  	{
  	  if (m_cSyncProgressDialog != null)
  	    m_cSyncProgressDialog.setButtonVisible(true);
  	}
  	else
    {
      if (!isUsbApiUsable(getContext()))
  	  {
  	    if (!App.isStorageAvailable())
        {
          sText = getString(R.string.sync_instructions_wait_nousb);
          showMessage(sText);
          
          if (m_cSyncProgressDialog != null)
            m_cSyncProgressDialog.setButtonVisible(false);
        }
  	    else if (ClSqlDatabase.wasDBInvalid(getContext()) || ClSqlDatabase.wasDBMissing(getContext()))
  	    {
  	      // Nothing is shown while the database is invalid or missing
  	    }
  	    else
  	    {
  	    	if (isWPDSync() == true)
  	    	  showMessage(R.string.sync_wpd);
  	    	else if (App.isBlackBerry(getContext()) && !App.isBBPlaybook())
  	        showMessage(R.string.sync_instructions_connect_usb_blackberry);
  	    	else
  	        showMessage(R.string.sync_instructions_connect_usb);
        
  	        if (m_cSyncProgressDialog != null)
  	        {
  	        	m_cSyncProgressDialog.setButtonVisible(true);
  	        	m_cSyncProgressDialog.setButton(true);
    	        m_cSyncProgressDialog.complete();
    	        m_cSyncProgressDialog.setButtonText(getString(R.string.close));
  	        }
  	    }
  		}
      else
      {
      	if (m_cSyncProgressDialog != null)
      	  m_cSyncProgressDialog.setButtonVisible(false);
      	sText = getString(R.string.usb_connecting);
      	showMessage(sText);
      	
        // After 5 seconds the wait text replaces "connecting", but only if the dialog still
        // exists, its button has not become a cancel button, and m_iSyncInfo is still 3.
        mMainHandler.postDelayed(new Runnable() 
        {
          public void run() 
          {
            if (m_cSyncProgressDialog != null && m_cSyncProgressDialog.isCancelButton() == false && m_iSyncInfo == 3)
            {
              m_cSyncProgressDialog.setButton(false);
              m_cSyncProgressDialog.setButtonVisible(true);
              showMessage(getString(R.string.sync_instructions_wait));
            }
          }
        }, 5000L);
       
      }
    }
  	
  	// This logs the previous state, and m_iSyncInfo is overwritten right after. onSyncComplete
  	// relies on that new value.
  	Log.d("DejaLink", "m_iSyncInfo = " + m_iSyncInfo);
  	m_iSyncInfo = iInfo;
  }
  
	public void onNoPCSync()
	{
	  if (App.isBlackBerry(getContext()))
	    return;  // Don't do this for BlackBerry users 

	  // The prompt only appears when more than 10 seconds have passed since the last completed
	  // sync and no sync thread is active.
	  if (m_lLastUsbSyncTime + 10000L < System.currentTimeMillis() &&
		    m_threadSync == null)
		{
		   updateSyncTextButton(1);
		   showMessage(getString(R.string.verify_cl_running));
		}
	}
	
  @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return super.onKeyDown(keyCode, event);
	}	
}
