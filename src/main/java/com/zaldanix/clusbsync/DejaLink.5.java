package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar
{
	public static String DISPLAYSIZE_KEY_ALL = "displaySize_ALL";
	public static boolean m_bManualSyncMode;
	/**
	 * Tri-state caches. 0 means not decided yet, and the value set once holds for the whole
	 * process.
	 */
	public static int m_iHighRes              = 0;    // 0=not found yet, 1=highres
	public static int m_iXHighRes             = 0;    // 0=not found yet, 1=xhighres
	public static int m_iUsbApiUsable         = 0;    // 0=not checked yet, 1=usable
	
	public ContactsSyncInterface mContactsSync = null;
	public CalendarSync mCalendarSync          = null;
	
	private final Handler mMainHandler = new Handler(new HandlerCallback());
	private int m_iSyncInfo            = 0;
	
	/**
	 * Returning false postpones the auto-close by one more delay period.
	 */
	private interface DialogProgressAutoCloseListener
	{
		boolean onAutoClose();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	    Dialog dialog;	

	    // Dialog ids handled by the base class come first. The cases below are built only when it
	    // returns null.
	    dialog = super.onCreateDialog(id);	    
	    
    	if (dialog == null)
    	{
    		switch (id) 
    		{
	    	    case 6: // release notes
	    	    {
	    	    	dialog = new ReleaseNotesDialog(getContext());
	    	    	break;
	    	    }
	    	    
	    	    case 10: // privacy
	    	    {
	    	    	try
	    	    	{
	    	    		dialog = new PrivacyDialog(getContext());
	    	    	}
	    	    	catch (Exception ex)
	    	    	{
	    	    		com.zaldanix.clusbsync.Log.e("DejaLink", "showDialog() DIALOG_PRIVACY", ex);
	    	    	}
	    	    	break;
	    	    }
	    	    
	    	    case 3: // failed sync help
	    	    {
	    	    	GenericUrlDialog gDialog = new GenericUrlDialog(getContext());
	    	    	dialog = gDialog;

	    	    	// Item types: 2=text, 3=url, 4=button
	    	    	gDialog.add(2, getString(R.string.failed_sync_help) );
	    	    	if( App.isDroidX()||App.isDroid2() )
	    	    		gDialog.add(2, getString(R.string.pcmode_help) );
	    	    	gDialog.add(3,  getString(R.string.failed_sync_url), "http://www.vendor.example/support/howto/android-sync-troubleshooting.html");
	    	    		                 				
	    	    	gDialog.addButton(4, getString(R.string.ok),   null);
	    	    	gDialog.addButton(4, getString(R.string.Help), new View.OnClickListener()
	    	    	{
						@Override
						public void onClick(View v) 
						{
							startBrowser("http://www.vendor.example/support/howto/android-sync-troubleshooting.html");
						}	    		
	    	    	});
	    	    	
	    	    	break;
	    	    }
	    	    
	    	    case 8: // USB not supported on Honeycomb
	    	    {
	    	    	GenericUrlDialog gDialog = new GenericUrlDialog(getContext());
	    	    	dialog = gDialog;

	    	    	gDialog.add(2, getString(R.string.usb_not_supported_honeycomb) );
	    	    	gDialog.add(3,  getString(R.string.instructions), "http://www.vendor.example/support/kb/Android_USB_Device_Specific_Notes#Android_3.x_.28Honeycomb.29_Tablets");
	    	    		                 				
	    	    	gDialog.addButton(4, getString(R.string.ok),   null);
	    	    	gDialog.addButton(4, getString(R.string.Help), new View.OnClickListener()
	    	    	{
						@Override
						public void onClick(View v) 
						{
							startBrowser("http://www.vendor.example/support/kb/Android_USB_Device_Specific_Notes#Android_3.x_.28Honeycomb.29_Tablets");
						}	    		
	    	    	});
	    	    	
	    	    	break;
	    	    }
	    	    
	    	    case 9: // Kindle USB instructions
	    	    {
	    	    	GenericUrlDialog gDialog = new GenericUrlDialog(getContext());
	    	    	dialog = gDialog;

	    	    	gDialog.add(2, getString(R.string.msg_kindle_usb_sync_instructions) );
	    	    	gDialog.add(3,  getString(R.string.instructions), "http://www.vendor.example/support/kb/Android_USB_Device_Specific_Notes#Amazon_Kindle_Fire");
	    	    		                 				
	    	    	gDialog.addButton(4, getString(R.string.ok),   new View.OnClickListener()
	    	    	{
						@Override
						public void onClick(View v) 
						{
							// Records that the instructions were shown before closing dialog 9.
							App.setPrefLong("kindleUsbInstructionsDisplayed", 1);
							dismissDialog(9);
						}	    		
	    	    	});
	    	    	
	    	    	gDialog.addButton(4, getString(R.string.Help), new View.OnClickListener()
	    	    	{
						@Override
						public void onClick(View v) 
						{
							startBrowser("http://www.vendor.example/support/kb/Android_USB_Device_Specific_Notes#Amazon_Kindle_Fire");
						}	    		
	    	    	});
	    	    	
	    	    	break;
	    	    }
	    	    
	    	    case 7: // Galaxy S II USB instructions
	    	    {
	    	    	GenericUrlDialog gDialog = new GenericUrlDialog(getContext());
	    	    	dialog = gDialog;

	    	    	gDialog.add(2, getString(R.string.galaxys2_usb_instructions) );
	    	    	gDialog.add(3,  getString(R.string.instructions), "http://www.vendor.example/support/kb/Galaxy_S_II_USB_Sync_Instructions");
	    	    		                 				
	    	    	gDialog.addButton(4, getString(R.string.ok),   null);
	    	    	gDialog.addButton(4, getString(R.string.Help), new View.OnClickListener()
	    	    	{
						@Override
						public void onClick(View v) 
						{
							startBrowser("http://www.vendor.example/support/kb/Galaxy_S_II_USB_Sync_Instructions");
						}	    		
	    	    	});
	    	    	
	    	    	break;
	    	    }
	    	    
	    	    case 4: // first sync setup
	    	    {
	    	    	dialog = new FirstSyncSetupDialog(getContext());
	    	    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
	    	    	{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							// If we weren't canceled, then start the sync
							if (((FirstSyncSetupDialog)dialog).m_bCanceled == false)
							{
								// The setup flag is stored only when the dialog closes without
								// being canceled.
								App.DB.setPrefLong("firstSyncSetup", 1);

								// Sync contacts from Android to PC
								long lSyncContacts = App.getPrefLong(getContext(), "syncAndroidContactsToPC", 1);
								long lSyncCalendar = App.getPrefLong(getContext(), "syncAndroidCalendarToPC", 0);
								// Defaults are contacts on and calendar off, so sync 8 starts
								// unless both preferences were set to 0.
								if (lSyncContacts == 1 || lSyncCalendar == 1)
									sync(8);
							}
						}
					});
	    	    	break;
	    	    }
	    	    
	    	    case 5: // first sync setup, phase 2
	    	    {
	    	    	dialog = new FirstSyncSetupPhase2Dialog(getContext());
	    	    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
	    	    	{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							// If we weren't canceled, then start the sync
							if (((FirstSyncSetupPhase2Dialog)dialog).m_bCanceled == false)
							{
								App.DB.setPrefLong("firstSyncSetupPhase2", 1);
								sync(4);
							}
						}
					});
	    	    	break;
	    	    }
	    	    
	    	    case 1: // sync progress
	    	    {
	    	    	m_cSyncProgressDialog  = new SyncProgressDialog(getDialogContext());
	    	    	dialog                 = m_cSyncProgressDialog;	    	    	

	    	    	// The dismiss listener clears the field and removes dialog 1, so the next
	    	    	// showProgressDialog builds a new dialog instead of reusing the dismissed
	    	    	// instance.
	    	    	m_cSyncProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
	    	    	{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
		    	    		m_cSyncProgressDialog = null;
		    	    		removeDialog(1);
		    	    		com.zaldanix.clusbsync.Log.d("DejaLink", "Dismissing progress dialog");
						}	    	    		
	    	    	});
	    	    	
	    	    	m_cSyncProgressDialog.setOnButtonClicked(new View.OnClickListener()
		    	    {
						@Override
						public void onClick(View v)
						{
							onSyncProgressOK();
						}
		    	    });
	    	    	
	    	    	break;
	    	    }
	    	    
	    	}	
		}
		
	    return(dialog);
	}	
	
	private SyncProgressDialog m_cSyncProgressDialog = null;
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id) 
	    {
	    	case 1: // sync progress
        	{
        		// Re-binds the field on every showing, because a cached dialog can be shown again
        		// after the field was cleared.
        		m_cSyncProgressDialog = (SyncProgressDialog)dialog;
        		
        		com.zaldanix.clusbsync.Log.d("DejaLink", "updateSyncTextButton() onPrepareDialog()");
        		updateSyncTextButton(m_iSyncInfo);
        		break;
        	}
	    	
	    	case 4: // first sync setup
	    	{
	    		FirstSyncSetupDialog firstSyncSetupDialog = (FirstSyncSetupDialog)dialog;

	    		long lAndroidContactCount = mContactsSync.getAndroidCount();
	    		// -1 marks the calendar as not counted. On an emulator mCalendarSync is never
	    		// queried.
	    		long lAndroidCalendarCount = -1; 
	    		if (isEmulator() == false) lAndroidCalendarCount = mCalendarSync.getAndroidCount();
	    		
	    		firstSyncSetupDialog.m_lAndroidContactCount = lAndroidContactCount;	    		
	    		firstSyncSetupDialog.m_lAndroidCalendarCount = lAndroidCalendarCount;
	    		break;
	    	}
	    	
	    	case 5: // first sync setup, phase 2
	    	{
	    		FirstSyncSetupPhase2Dialog firstSyncSetupPhase2Dialog = (FirstSyncSetupPhase2Dialog)dialog;

	    		// Phase 2 counts records already stored in App.DB, not in the Android providers.
	    		long lAndroidContactCount  = App.DB.getRecordCount("contacts");
	    		long lAndroidCalendarCount = -1;
	    		if (isEmulator() == false)
	    			lAndroidCalendarCount = App.DB.getRecordCount("calendar");
	    		
	    		firstSyncSetupPhase2Dialog.m_lAndroidContactCount  = lAndroidContactCount;
	    		firstSyncSetupPhase2Dialog.m_lAndroidCalendarCount = lAndroidCalendarCount;
	    		break;
	    	}
	    }
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
			// Coming back from request 1 makes this activity the saved last screen.
			case 1:
			{
				App.setPrefStr("lastScreen", DejaLink.class.getName());
				break;
			}
			
			case 100:
			{
				// Just testing out returned data from the intent...
				com.zaldanix.clusbsync.Log.log("FindApplicationIntent: Action: " + data.getAction());
				
				if (data.getData() != null)
					com.zaldanix.clusbsync.Log.log("FindApplicationIntent: Uri: " + data.getData().toString());
				
				if (data.getComponent() != null)
					com.zaldanix.clusbsync.Log.log("FindApplicationIntent: Component: " + data.getComponent().toString());
				
				com.zaldanix.clusbsync.Log.log("FindApplicationIntent: toString(): " + data.toString());
				
				toastMessage(data.getAction());
				if (data.getData() != null)
					toastMessage(data.getData().toString());
				if (data.getComponent() != null)
					toastMessage(data.getComponent().toString());
				break;
			}
		}
	}

	
	/**
	 * Show the progress dialog, showing the cancel-sync button after 2 seconds
	 */
	protected void showProgressDialog()
	{
		// 2000 ms before the cancel button appears, and -1 turns auto-close off.
		showProgressDialog(2000, -1);
	}
	
	protected void showProgressDialog(long lShowCancelSyncButtonDelay, long lAutoCloseDelay)
	{
		showProgressDialog(lShowCancelSyncButtonDelay, lAutoCloseDelay, null);
	}
	
	/**
	 * Show the progress dialog, optionally showing the cancel-sync button after the
	 * delay time, and/or automatically closing the window after the close delay
	 * 
	 * @param lShowCancelSyncButtonDelay set to -1 to not show the button, 0 to show the 
	 *                                   button immediately, or how many milliseconds
	 *                                   to wait before showing the button
	 */
	protected void showProgressDialog(long lShowCancelSyncButtonDelay, long lAutoCloseDelay, DialogProgressAutoCloseListener autoCloseListener)
	{
		try
		{
			// showDialog(1) runs onCreateDialog and onPrepareDialog before it returns, and both
			// set m_cSyncProgressDialog, so the field is usable on the next line. When the field
			// is already set, the open dialog is reused and only its buttons are reset.
			if (m_cSyncProgressDialog == null)
			{
				showDialog(1);
			}
			
			m_cSyncProgressDialog.setButton(true);
			// The cancel button starts disabled. Message 100, posted after the delay, is handled
			// by HandlerCallback.
			m_cSyncProgressDialog.setButtonEnabled(false);
			
			// Show the cancel sync button...
			if (lShowCancelSyncButtonDelay >= 0)
			{
				m_cSyncProgressDialog.setButtonVisible(true);
				
				mMainHandler.postDelayed(new Runnable() 
				{
					@Override
					public void run()
					{
						try
						{
							Message msg = Message.obtain(mMainHandler, 100);
							mMainHandler.sendMessage(msg);
						}
						catch (Exception ex)
						{
							com.zaldanix.clusbsync.Log.e("DejaLink", "showProgressDialog() enable cancel", ex);
						}
					}
				}, lShowCancelSyncButtonDelay);
			}
			else
			{
				m_cSyncProgressDialog.setButtonVisible(false);
			}
			
			// Set to auto-close the progress dialog...
			if (lAutoCloseDelay >= 0)
			{
				// The auto-close runnable re-posts itself with the same delay for as long as the
				// listener returns false. With a null listener it closes after the first delay.
				// Example: a 500 ms delay and a listener that answers false twice closes the
				// dialog at about 1500 ms.
				final long lTimerTime = lAutoCloseDelay;
				
				mMainHandler.postDelayed(new Runnable() 
				{
					@Override
					public void run()
					{
						try
						{
							// If the listener returned false, then re-post this action again
							if (autoCloseListener != null && autoCloseListener.onAutoClose() == false)
							{
								mMainHandler.postDelayed(this, lTimerTime);
							}
							else
							{
								// The dialog may already have been dismissed, which nulls the
								// field, before the timer fires.
								if (m_cSyncProgressDialog != null)
									m_cSyncProgressDialog.dismiss();
							}
						}
						catch (Exception ex)
						{
							com.zaldanix.clusbsync.Log.e("DejaLink", "showProgressDialog() dismiss delay", ex);
						}
					}
				}, lAutoCloseDelay);
			}
		}
		catch (Exception ex)
		{
			com.zaldanix.clusbsync.Log.e("DejaLink", "showProgressDialog()", ex);
		}
	}

	protected void startCheckNewContacts()
	{
		// we got a new contact, run the sync
		sync(5);
	}

	/**
	 * Check to see if any of the categories sync to accounts
	 */
	protected boolean anyCategoriesSyncToAccounts()
	{	
		// Check to see if we have categories that sync to accounts
		if (App.openDatabase(this))
		{
			ArrayList<String> categories = App.DB.getCategoriesForAccountsContacts();
			if (categories != null && categories.size() > 0)
			{
				return(true);
			}
		}

		return(false);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item always counts as consumed and is routed to onMenuItem.
		super.onContextItemSelected(item);
		
		onMenuItem(item.getItemId() );
		
		return(true);
	}

	/**
	 * Save the specified display size for the Activity. 
	 * @param activity The Activity to save the data for
	 * @param size one of the following: Configuration.SCREENLAYOUT_SIZE_SMALL, Configuration.SCREENLAYOUT_SIZE_NORMAL, Configuration.SCREENLAYOUT_SIZE_LARGE, Configuration.SCREENLAYOUT_SIZE_XLARGE
	 */
	public static void saveDisplaySize(Activity activity, int size)
	{
		saveDisplaySize(activity.getClass(), size, 0);
	}

	/**
	 * Save the specified display size for the Activity and specific view
	 * @param activity The Activity to save the data for
	 * @param size one of the following: Configuration.SCREENLAYOUT_SIZE_SMALL, Configuration.SCREENLAYOUT_SIZE_NORMAL, Configuration.SCREENLAYOUT_SIZE_LARGE, Configuration.SCREENLAYOUT_SIZE_XLARGE
	 * @param iViewKey if there are multiple views that need their own display size, then specify the index of this view
	 */
	public static void saveDisplaySize(Activity activity, int size, int iViewKey)
	{
		saveDisplaySize(activity.getClass(), size, iViewKey);
	}
	
	/**
	 * Save the specified display size for the Activity and specific view
	 * @param classParam The Activity class to save the size for
	 * @param size one of the following: Configuration.SCREENLAYOUT_SIZE_SMALL, Configuration.SCREENLAYOUT_SIZE_NORMAL, Configuration.SCREENLAYOUT_SIZE_LARGE, Configuration.SCREENLAYOUT_SIZE_XLARGE
	 * @param iViewKey if there are multiple views that need their own display size, then specify the index of this view
	 */
	public static void saveDisplaySize(Class<? extends Activity> classParam, int size, int iViewKey)
	{
		App.saveSubSetting(null, "displaySize", classParam, size, iViewKey);
	}

	/**
	 * Save the specified display size under the given preference key, e.g. the "ALL" key
	 */
	public static void saveDisplaySize(String strParamName, int size)
	{
		App.setPrefLong(strParamName, size);
	}
	
	/**
	 * Clear all saved display sizes, keeping the "ALL" default
	 */
	public static void clearDisplaySizes(Context cContext)
	{
		// DISPLAYSIZE_KEY_ALL also begins with "displaySize_", so it is read before the prefix
		// clear and written back afterwards.
		int iDefaultDisplaySize = loadDisplaySize(DISPLAYSIZE_KEY_ALL);
		
		if (App.DB != null)
			App.DB.clearPreferences(cContext, "displaySize_");
			
		saveDisplaySize(DISPLAYSIZE_KEY_ALL, iDefaultDisplaySize);
	}
	
	/**
	 * Load the display size for the specified Class
	 */
	public static int loadDisplaySize(Activity activity)
	{
		int iDisplaySize = loadDisplaySize(activity.getClass(), 0);
		return(iDisplaySize);
	}
	
	/**
	 * Load the display size for the specified Class and specific view
	 * @param iViewKey if there are multiple views that need their own display size, then specify the index of this view
	 */
	public static int loadDisplaySize(Activity activity, int iViewKey)
	{
		int iDisplaySize = loadDisplaySize(activity.getClass(), iViewKey);
		return(iDisplaySize);
	}
	
	/**
	 * Load the display size for the specified Class and specific view
	 * @param iViewKey if there are multiple views that need their own display size, then specify the index of this view
	 */
	public static int loadDisplaySize(Class<? extends Activity> classParam, int iViewKey)
	{
		int iDisplaySize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
		// Key format is "displaySize_" + class name, with "_" + view key added only when the key
		// is nonzero. Example: DejaLink with view key 2 gives
		// "displaySize_com.zaldanix.clusbsync.DejaLink_2".
		String strKey    = "displaySize_" + classParam.getName();
	
		if (iViewKey != 0)
			strKey += "_" + Integer.toString(iViewKey);
		
		iDisplaySize = loadDisplaySize(strKey);
		
		return(iDisplaySize);
	}
	
	/**
	 * Load a specific display size, may be an Activity or the "ALL" key
	 */
	public static int loadDisplaySize(String strKey)
	{
		int iDisplaySize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
		
		// Without App.DB, SCREENLAYOUT_SIZE_NORMAL is returned and no preference is read.
		if (App.DB != null)
		{
			// -1 means no value is stored under this key. An unset key then falls back to the
			// value under DISPLAYSIZE_KEY_ALL, or to SCREENLAYOUT_SIZE_NORMAL when that is unset
			// too.
			iDisplaySize = (int)App.getPrefLong(strKey, -1);
			
			if (iDisplaySize == -1 && strKey.equalsIgnoreCase(App.THEME_KEY_ALL) == false)
				iDisplaySize = (int)App.getPrefLong(DISPLAYSIZE_KEY_ALL, Configuration.SCREENLAYOUT_SIZE_NORMAL);
			else if (iDisplaySize == -1 && strKey.equalsIgnoreCase(DISPLAYSIZE_KEY_ALL) == true)
				iDisplaySize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
		}

		return(iDisplaySize);
	}

	/**
	 * Determine if this is a high resolution device
	 */
	public static boolean isHighRes()
	{
		// With App.sDejaLink null, nothing is measured and the result is false.
		if (m_iHighRes == 0)
			isHighRes(App.sDejaLink);
		
		return(m_iHighRes == 1);
	}

	/**
	 * Determine if this is a high resolution device
	 */
	public static boolean isHighRes(Activity activity)
	{
		// Only a positive result is cached. A screen below the threshold leaves 0 and is measured
		// again on every call. Either orientation qualifies, so 800x480 counts the same as
		// 480x800.
		if (m_iHighRes == 0 && activity != null)
		{
			int iWidth  = activity.getWindowManager().getDefaultDisplay().getWidth();
			int iHeight = activity.getWindowManager().getDefaultDisplay().getHeight();

			// See if we're in portrait mode and high res, or landscape mode (swapped width and height) high res 
			if ((iWidth >= 480 && iHeight >= 800) || (iHeight >= 480 && iWidth >= 800))
				m_iHighRes = 1;
		}        
		
		if (m_iHighRes == 1)
			return(true);
		
		return(false);
	}

	/**
	 * Determine if this is a extra high resolution device
	 */
	public static boolean isXHighRes(Activity activity)
	{
		// Same caching as isHighRes. Example: 1080x1920 qualifies in both orientations, while
		// 720x1280 does not.
		if (m_iXHighRes == 0 && activity != null)
		{
			int iWidth  = activity.getWindowManager().getDefaultDisplay().getWidth();
			int iHeight = activity.getWindowManager().getDefaultDisplay().getHeight();

			// See if we're in portrait mode and high res, or landscape mode (swapped width and height) high res 
			if ((iWidth >= 900 && iHeight >= 1700) || (iHeight >= 900 && iWidth >= 1700))
				m_iXHighRes = 1;
		}        
		
		if (m_iXHighRes == 1)
			return(true);
		
		return(false);
	}

	 
	/**
	 * Classify the screen by its pixel area divided by the display density
	 * @return 0=small, 1=normal, 2=large, 3=extra large
	 */
	public static int getScreenSize(Context context) 
	{
		// 470 * 320 = 150400 density-adjusted pixels.
		int lowDensityArea = 470 * 320; // below this area the screen counts as small
		
        final int UNDEFINED = 0;
        final int NORMAL    = 1;
        final int LARGE     = 2;
        final int XLARGE    = 3;
        
		DisplayMetrics dm = new DisplayMetrics();
	    WindowManager wm  = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(dm);
	      
	    int screenWidth  = wm.getDefaultDisplay().getWidth();
	    int screenHeight = wm.getDefaultDisplay().getHeight();
	    // The pixel area is divided by the density once, not squared. Example: 480x800 at density
	    // 1.5 gives 384000 / 1.5 = 256000. That is at least 150400 and below 640 * 480 = 307200,
	    // so the screen is NORMAL.
	    int densityArea  = (int)((screenWidth * screenHeight) / dm.density);
	    
        if (densityArea >= 960 * 720)
            return XLARGE;
        else if (densityArea >= 640 * 480)
            return LARGE;
        else if (densityArea >= lowDensityArea)
            return NORMAL;
        else 
            return UNDEFINED;
	}
	
	
	/**
	 * Try to detect the screen size to see if it's a small screen or not
	 * @return true if this is detected as a small screen
	 */
	static public boolean isSmallScreen(Context context)
	{
		// These literals must match the return values of getScreenSize, where 0 (UNDEFINED) stands
		// for small.
		return(getScreenSize(context) == 0);
	}
	
	/**
	 * Try to detect the screen size to see if it's a normal screen or not
	 * @return true if this is detected as a normal screen
	 */
	static public boolean isNormalScreen(Context context)
	{
		return(getScreenSize(context) == 1);
	}
	
	/**
	 * Try to detect the screen size to see if it's a large screen or not
	 * @return true if this is detected as a large screen
	 */
	static public boolean isLargeScreen(Context context)
	{
		return(getScreenSize(context) == 2);
	}
	
	/**
	 * Try to detect the screen size to see if it's a extra large screen or not
	 * @return true if this is detected as a extra large screen
	 */
	static public boolean isXLargeScreen(Context context)
	{
		return(getScreenSize(context) == 3);
	}
	
	public static void listServices()
	{
		try
		{
			Log.d("DejaLink", "listServices()");
		}
		catch (Exception ex)
		{
			com.zaldanix.clusbsync.Log.e("DejaLink", "listServices()", ex);
		}

	}
	
	public static void logPackages(Context context)
	{
		PackageManager pm          = context.getPackageManager();
		Log.d("DejaLink", "logPackages()");
		// GET_PROVIDERS is needed for pi.providers to be filled in. It stays null for packages
		// that declare no providers.
		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
		int i                      = 0;
		int iCount                 = packages.size();
		
		for (i=0; i<iCount; i++)
		{
			PackageInfo pi = packages.get(i);
			Log.d("DejaLink", "Package(" + i + " of " + iCount + "): " + pi.packageName);
			
			if (pi.providers != null)
			{
				int j=0;
				int iProviderCount = pi.providers.length;
				
				for (j=0; j<iProviderCount; j++)
					Log.d("DejaLink", "  Provider (" + j + " of " + iProviderCount + ") name: " + pi.providers[j].name + "     authority: " + pi.providers[j].authority);
			}
		}
	}

	/**
	 * Determine if the USB sync can run automatically rather than in manual sync mode
	 * 
	 * @param context
	 * @return true unless manual sync mode is set, false otherwise. 
	 */
	public static boolean isUsbApiUsable(Context context)
	{
		if (m_iUsbApiUsable == 0)
		{
			// Only set here. The result depends solely on m_bManualSyncMode.
			m_iUsbApiUsable = 1;
		}
		
		// WPDSync always uses the manual sync mode
		if (isWPDSync() )
		{
			m_bManualSyncMode = true;
		}
		
		// BlackBerry devices and the PlayBook always use the manual sync mode
		if (App.isBBPlaybook() == true || App.isBlackBerry(context) == true)
		{
			m_bManualSyncMode = true;
		}
		
		return(m_bManualSyncMode == false);
	}
	
	public static void emailLog(Context context)
	{
		Log.d("DejaLink", "emailLog()");
		boolean bSuccess     = false;
		String zipFilename   = null;
		File fLogFolder      = new File(App.getStorageLocationLog());
		File[] logFolderFiles;
        ArrayList<String> filesToZip    = new ArrayList<String>();
        
		String[] logFiles=new String[]
		    {
		     App.getStorageFileLog(), 				    
		     App.getStorageFileDb()
		    };

		//create a buffer to improve copy performance later.
        byte[] buffer = new byte[20000];
        File file;
        
		try 
        {
			// Copy logs to external storage when the app uses local storage
			if (App.useLocalStorageForApp(context) == true)
			{
				file=new File(App.getStorageLocationExternalIntent(context) );
				
		        if (!file.exists()) 
		        	file.mkdir();
		        
				zipFilename = App.getStorageLocationExternalIntent(context) + "log.zip";
				Utility.copyFile(App.getStorageFileLog(), App.getStorageLocationExternalIntent(context) + "log.txt", true);
			}
			else
			{				
				zipFilename = App.getStorageLocationLog() + "log.zip";
			}
			
			// delete it first
	        file =new File(zipFilename);
	        // Removes any archive from an earlier run before writing the new one.
	        if ( file.exists() ) file.delete();

	        //FileOutputStream object is obtained and wrapped in ZipOutputStream object.
	    	FileOutputStream fos = new FileOutputStream(zipFilename);
	    	ZipOutputStream zos = new ZipOutputStream(fos);
	    	zos.setLevel(Deflater.DEFAULT_COMPRESSION);

	    	filesToZip.add(App.getStorageFileDb() );
	    	filesToZip.add(App.getStorageFileAlarmDb(context));
	    	
	    	// create a list with all the log files, to zip
	    	logFolderFiles = fLogFolder.listFiles();
	    	for (File f : logFolderFiles)
	    	{
	    		String strFilename = f.getName().toLowerCase();
	    		// Matching is case-insensitive, so LOG1.TXT is included and log.zip is not.
	    		if (strFilename.startsWith("log") && strFilename.endsWith(".txt"))
	    		{
	    			filesToZip.add(f.getAbsolutePath() );
	    		}
	    	}

	    	// Create the array from the list
	        String[] strFilenames = new String[filesToZip.size()];
	        strFilenames = filesToZip.toArray(strFilenames);	   	    
	    	
			//for each log file to zip. check if it exist, add it to the file. finally close the zip file
			int numberOfFiles = strFilenames.length;
			for(int i=0;i< numberOfFiles ;i++) 
			{
				 //create a new file, to check if file exists.
				 file = new File(strFilenames[i]);
				 // Paths that don't exist are skipped without error.
				 if (file.exists()) 
				 {
				    //create object of FileInputStream for source file.			    	
					FileInputStream fis = new FileInputStream(strFilenames[i]);
				    	
					//end of the file name is found to name the zip entry.
					zos.putNextEntry(new ZipEntry(file.getName()));
				    	
					int length;
				    // read returns -1 at end of file, which ends the loop.
				    while ((length = fis.read(buffer,0,20000)) > 0) 
				    {
				      zos.write(buffer, 0, length);
				    }
				    	
				    zos.closeEntry();
				     	
				    //close the InputStream
				    fis.close();
				 }
			 }//for

			//close the ZipOutputStream
			zos.close();
			// Set only after the zip is closed, so a partly written archive is never shared.
			bSuccess = true;
		 } 
		 catch (Exception ex) 
		 {
			com.zaldanix.clusbsync.Log.e("DejaLink", "emailLog()", ex);
		 }	

		if (bSuccess)
		{
			try
			{
				File fileToShare = new File(zipFilename);
				// The same type is used to build the share intent and for setType, so the two stay
				// consistent.
				String strMIME = "text/csv";
				Intent emailIntent = BaseActivity.getSharedFileIntent(context, fileToShare, strMIME);
				
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,   new String[]{"support@vendor.example"});
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,    "Log for " + context.getString(R.string.app_name));
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " Log");
				emailIntent.setType(strMIME);
				context.startActivity(emailIntent);
			}
			catch (Exception ex)
			{
				com.zaldanix.clusbsync.Log.e("DejaLink", "emailLog()", ex);
			}			
		}		
		
	}
	
}
