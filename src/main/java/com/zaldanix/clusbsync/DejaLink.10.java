package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar
{
	private final Handler mMainHandler = new Handler(new HandlerCallback());
	private AbsListView m_cGridView = null;

	public static BluetoothAdapterHelper m_bluetoothAdapter = null;
	protected static long		m_lLastValidateDevicePrompt = 0;
	protected static int		DJOContactAccountSupported = 0;
    protected static int		DJOCalendarAccountSupported = 0;
	/**
	 * This is static, so the autosync request is shared by every instance of this activity.
	 */
	private static boolean 		m_bAutoSyncOnLaunch = false;
	private boolean				m_bFinishedAutoSyncOnLaunch = false;
	protected boolean			m_bCancelImportVCal = false;
    protected boolean           m_bFinishAfterImport = false;
	
	public interface GenericProgressCallback
	{
		//To cancel return false
		boolean onProgress(final String sMessage, final int iPercent, final int iState, final int iTotalStates);
		void onComplete();
	}
	
	public interface GenericCallback
	{
		void onComplete(final int iErrorCode);
	}

	public static boolean validateDeviceID(final Context context, boolean bShowPrompt)
	{
		boolean bRet = false;
		try
		{
			String sUniqueDeviceID = DejaLink.getUniqueDeviceID(context, false);
			String sPrefsUniqueDeviceID = App.getPrefStr("uniqueDeviceID", null);

			// If the current ID is empty but a stored one exists, the stored ID is adopted before
			// comparing, so this case validates instead of prompting.
			if((sUniqueDeviceID == null || sUniqueDeviceID.length() == 0) && 
			   (sPrefsUniqueDeviceID != null && sPrefsUniqueDeviceID.length() > 0))
			{
				// This should be an upgrade scenario as the new ones would've been in the prefs already
				Log.d("DejaLink", "UniqueDeviceID not set but db one is, assuming upgrade scenario");
				DejaLink.setUniqueDeviceID(context, sPrefsUniqueDeviceID);
				sUniqueDeviceID = DejaLink.getUniqueDeviceID(context);
			}
			else
				sUniqueDeviceID = DejaLink.getUniqueDeviceID(context);

			// The IDs match without regard to case. A null current ID never validates.
			if(sUniqueDeviceID != null && sUniqueDeviceID.equalsIgnoreCase(sPrefsUniqueDeviceID))
				bRet = true;

			// Avoid showing the prompt too much
			if(!bRet && bShowPrompt && System.currentTimeMillis() - m_lLastValidateDevicePrompt > 5000)
			{
				m_lLastValidateDevicePrompt = System.currentTimeMillis();
				Log.d("DejaLink", "validateDeviceID() - Different Device Ids, DB=" + sPrefsUniqueDeviceID + ", Actual=" + sUniqueDeviceID);
				AlertDialog.Builder build = new AlertDialog.Builder(context);
				build.setTitle(com.zaldanix.clusbsync.R.string.app_name);
				build.setMessage(R.string.device_id_changed);
				build.setPositiveButton(com.zaldanix.clusbsync.R.string.Yes, new DialogInterface.OnClickListener()
		    		{
		    			public void onClick(DialogInterface arg0, int arg1)
		    			{
		    				fixDeviceID(context, true); 		    				  
		    			}
		    		});
				build.setNegativeButton(com.zaldanix.clusbsync.R.string.No, new DialogInterface.OnClickListener()
		    		{
		    			public void onClick(DialogInterface arg0, int arg1)
		    			{
		    				fixDeviceID(context, false); 		    				  
		    			}
		    		});	    		
				build.show();
			}
		}
		catch(Exception ex)
		{
			Log.e("DejaLink", "validateDeviceID()", ex);
		}
		return bRet;
	}
	
	// This method will fix the device ID and reset other info (tracking, etc) as well
	public static void fixDeviceID(final Context context, boolean bResetTrackingRecords)
	{
		ContentValues cvUpdate = new ContentValues();

		try
		{
			if(App.DB != null)
			{
				// When resetting, the contact and event "id" columns are cleared with no selection
				// given, before the transaction opens.
				if(bResetTrackingRecords)
				{
					// Reset the tracking IDs
					cvUpdate.put("id", "");
					App.DB.updateContact(null, null, cvUpdate);
					cvUpdate.put("id", "");
					App.DB.updateEvent(null, null, cvUpdate);
				}

				App.DB.beginTransaction();

				if(bResetTrackingRecords)
				{
					// Clear the preSync tracking history
					App.setPrefLong("lastSync_PcTime", 0);
					App.setPrefLong("lastSync_PcTime_PreProcessed", 0);
					App.setPrefLong("lastSyncToAndroid", 0);
					App.setPrefLong("lastSync_PcTime_PreProcessedEvents", 0);
					App.setPrefLong("lastSyncToAndroidEvents", 0);
					App.setPrefLong("wirelessAutoSyncTime", 0);
					App.setPrefLong("cloudAutoSyncTime", 0);
					App.setPrefStr("cloudUsername", "");
					App.setPrefStr("cloudPassword", "");
					App.setPrefStr("planPlusAccount", "");
					App.setPrefStr("planPlusUsername", "");
					App.setPrefStr("planPlusPassword", "");
				}

				// Get the latest unique identifier for the device
				String sPrefsUniqueDeviceID = DejaLink.getUniqueDeviceID(context);
				// The current ID is stored so that the next validateDeviceID call matches.
				App.setPrefStr("uniqueDeviceID", sPrefsUniqueDeviceID);

				App.DB.endTransaction();

				// Rebuild the internal event times
				App.DB.updateEventLocalTimes();
				App.DB.rebuildInternalEvents(context);
			}
		}
		catch(Exception ex)
		{
			Log.e("DejaLink", "fixDeviceID()", ex);
		}
	}

	protected static void checkTimeZonePrompt(final Context context)
	{
		final TimeZone tzNow = TimeZone.getDefault();
		String sTimeZoneNow = null;
		String sTimeZoneLast = "";
		
		if(App.DB == null)
		{
			Log.d("DejaLink", "checkTimeZonePrompt() no db access");
			return;
		}

		// Check the time zone every time to check for changes
		sTimeZoneLast = App.getLocalSetting(context, "lastDeviceTimezone", "");
		if(tzNow != null)
			sTimeZoneNow = tzNow.getID();

		// If the last one is null, set it to empty
		if(sTimeZoneLast == null)
			sTimeZoneLast = "";
		// On first run there is no saved zone, so the current zone is stored and no change is
		// reported.
		if(sTimeZoneLast.length() == 0)
		{
			sTimeZoneLast = sTimeZoneNow;
			App.setLocalSetting(context, "lastDeviceTimezone", sTimeZoneNow);
		}
		
		Log.d("DejaLink", "checkTimeZonePrompt() CurrentTZ=" + sTimeZoneNow + ", LastTZ=" + sTimeZoneLast);
		// This rebuild runs on any detected zone change, whether or not the prompt below is shown.
		// Until lastDeviceTimezone is updated, later calls detect the same change and rebuild
		// again.
		if(!sTimeZoneLast.equalsIgnoreCase(sTimeZoneNow) && sTimeZoneLast.length() > 0)
		{
			// This means they changed timezones, we need to update
			Log.d("DejaLink", "checkTimeZonePrompt() timezone changed, rebuilding internal events");
			
			App.DB.updateEventLocalTimes();
			App.DB.rebuildInternalEvents(context);
		}
			
		// The prompt appears only when usePhoneLocalTime is still unset (-1), the timezonePrompt
		// flag is 1, and the zone really changed.
		if(App.getPrefLong(context, "usePhoneLocalTime", -1) == -1 &&
		   App.getLocalSetting(context, "timezonePrompt", 0) == 1 &&
		   !sTimeZoneLast.equalsIgnoreCase(sTimeZoneNow) &&
		   sTimeZoneLast.length() > 0)
		{
			Log.d("DejaLink", "Prompting for timezone change decision");
			
			AlertDialog.Builder build = new AlertDialog.Builder(context);
			build.setTitle(com.zaldanix.clusbsync.R.string.app_name);
			build.setMessage(R.string.timezone_changed);
			build.setPositiveButton(com.zaldanix.clusbsync.R.string.Yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
						// Both answers store the new zone and clear timezonePrompt, so the dialog
						// is not repeated for this change.
						App.setLocalSetting(context, "lastDeviceTimezone", TimeZone.getDefault().getID());		
						AlarmDatabase.logAlarm("DejaLink", "Rebuilding internal events due to timezone shift and user events shifting");
						App.setLocalSetting(context, "timezonePrompt", 0);
						
						App.setPrefLong(context, "usingPhoneLocalTime", 0);
						App.usePhoneLocalTime(true);

						App.DB.cleanFakeEvents();
						App.DB.updateEventLocalTimes();
						App.DB.rebuildInternalEvents(context);
						DejaLink.startSetNextAlarm(context);
					}
				});
			build.setNegativeButton(com.zaldanix.clusbsync.R.string.No, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
						App.setLocalSetting(context, "lastDeviceTimezone", TimeZone.getDefault().getID());		
						AlarmDatabase.logAlarm("DejaLink", "Rebuilding internal events due to timezone shift and user events not shifting");
						App.setLocalSetting(context, "timezonePrompt", 0);
						
						App.setPrefLong(context, "usingPhoneLocalTime", 1);
						App.usePhoneLocalTime(true);

						App.DB.cleanFakeEvents();
						App.DB.updateEventLocalTimes();
						App.DB.rebuildInternalEvents(context);
						DejaLink.startSetNextAlarm(context);
					}
				});
			build.show();
			
			// Rebuild the timezone list cache in the background
			TimeZoneEntry.TZ_ALL = null;
			TimeZoneEntry.ThreadGetAll(context);
		}
		else if(App.getPrefLong(context, "usePhoneLocalTime", -1) == 0 || 
				App.getPrefLong(context, "usePhoneLocalTime", -1) == 1)
		{
			App.setLocalSetting(context, "lastDeviceTimezone", TimeZone.getDefault().getID());
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Log.logIntent(intent, "DejaLink.onNewIntent()");
		
		// USB event intents leave the launch autosync state untouched, apart from turning
		// m_bAutoSyncOnLaunch off.
		boolean bUpdateCradleSyncCount = intent.getBooleanExtra("UsbEventReceiver", false);
		m_bAutoSyncOnLaunch = false;
		if(!bUpdateCradleSyncCount)
		{
			if(intent.getBooleanExtra("autosyncOnLaunch", false))
				m_bAutoSyncOnLaunch = true;
			else
				m_bAutoSyncOnLaunch = false;
			m_bFinishedAutoSyncOnLaunch = false;
		}
		
		if(m_bAutoSyncOnLaunch && !bUpdateCradleSyncCount)
		{
			Log.d("DejaLink", "Launching autosync from onNewIntent()");
			// Kick off the sync
			Message msg = Message.obtain(mMainHandler, 4);
			mMainHandler.sendMessageDelayed(msg, 100);
		}
		
		checkForVCalFromIntent(getIntent());
	}

	protected void setGridColumns()
	{
		if(App.isPlanPlus(getContext()))
			return;
		
		DisplayMetrics metrics = App.getDisplayMetrics(getContext());
		// Spacing is in pixels scaled by density. At density 1.5, 10 gives 15 and 20 gives 30,
		// with fractions dropped.
		int iRow = (int)(10 * metrics.density);
		int iCol;
		if(App.isLandscape(this))
			iCol = 4;
		else if(isSmallScreen(getContext()))
			iCol = 2;
		else
		{
			iCol = 3;
			iRow = (int)(20 * metrics.density);
		}
		
		((GridView) m_cGridView).setNumColumns(iCol);
		((GridView) m_cGridView).setVerticalSpacing(iRow);
	}

	public static void scheduleNewDayAlarm(final Context context)
	{
		new Thread()
		{
			@Override
		    public void run()
			{
				final Calendar calendar = Calendar.getInstance();
				final long lTimeNow = System.currentTimeMillis();
				long lNewDayTime;
				
				try
				{
					if(context != null)
					{
						lNewDayTime = App.getPrefLong(context, "newDayTime");

						// newDayTime is minutes after midnight, so 390 gives 06:30.
						long lHours = lNewDayTime / 60;
						long lMinutes = lNewDayTime % 60;
						
						calendar.set(Calendar.HOUR_OF_DAY, (int)lHours);
						calendar.set(Calendar.MINUTE, (int)lMinutes);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						
						// A time already past today moves to tomorrow, so the alarm always lies in
						// the future.
						if(calendar.getTimeInMillis() < lTimeNow)
							calendar.add(Calendar.DATE, 1);
						
						// Set the alarm
				        long lTriggerTime = calendar.getTimeInMillis();
				        Log.d("DejaLink", "scheduleNewDayAlarm() occuring in " + (lTriggerTime - lTimeNow) + " milliseconds (" + ClxSimpleDateFormat.formatCL(context, lTriggerTime) + ")");
						Intent intent = new Intent(context, GenericBroadcastReceiver.class);
						intent.setAction("com.zaldanix.clusbsync.NEWDAY");
				        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);			        
				        Log.d("DejaLink", "scheduleNewDayAlarm() Rerieved alarm manager service");
				        // The same request code and action with FLAG_CANCEL_CURRENT replace any
				        // earlier new-day alarm. Android 12 and later need an explicit mutability
				        // flag.
				        int iFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
				        // RTC alarms do not wake the device. The broadcast arrives at the next
				        // wake after the trigger time.
				        alarmManager.set(AlarmManager.RTC, 
							        	 lTriggerTime, 
							        	 PendingIntent.getBroadcast(context, 0, intent, iFlags));
				        Log.d("DejaLink", "scheduleNewDayAlarm() Set alarm");
					}
				}
				catch (Exception e)
				{
					Log.e("DejaLink", "scheduleNewDayAlarm()", e);
				}
			}
		}.start();
	}
	
	public static void displayRingAlarmPrompt(final Context context)
	{
		displayRingAlarmPrompt(context, null);
	}
	
	public static void displayRingAlarmPrompt(final Context context, final GenericCallback cbCallback)
	{
		// Exactly one of ringAlarmInNative and calendarAlarmRing ends up as 1, depending on
		// whether the Android calendar syncs to the PC.
		if(App.getPrefLong("syncAndroidCalendarToPC", 0) == 1)
		{
			App.setPrefLong(context, "ringAlarmInNative", 1);
			App.setPrefLong(context, "calendarAlarmRing", 0);
		}
		else
		{
			App.setPrefLong(context, "ringAlarmInNative", 0);
			App.setPrefLong(context, "calendarAlarmRing", 1);			
		}
	}
	
	// Rereads records from the native Android data and syncs them
	protected void onReadAndroid(final boolean bRereadAll)
	{
        ArrayList<String> aPermissions = getPermissionsForNativeSync();
        // If permissions are missing, they are requested and this method runs again with the same
        // flag once they are granted.
        if(aPermissions.size() > 0)
        {
            Log.d("DejaLink", "onReadAndroid() Requesting permissions");
            requestPermission(aPermissions, new Runnable()
            {
                @Override
                public void run() {onReadAndroid(bRereadAll);}
            });
            return;
        }

		// A full reread clears the purge list and the read checkpoints, so every native record is
		// read again.
		if(bRereadAll)
		{
			App.setPrefStr("purge", "");
			App.setPrefLong("lastTrackCheck_PreTime_Contacts", 0);
			App.setPrefLong("lastTrackCheck_PreTime_Events", 0);
			App.setPrefLong("lastSync_PcTime_PreProcessed", 0);
			App.setPrefLong("lastSync_PcTime_PreProcessedEvents", 0);
			App.setPrefLong("lastSyncToAndroid", 0);
		}
		sync(9);
	}
	
	public static boolean isPhoneSupported()
	{
		if(App.isNook() || App.isKindleFire())
			return false;
		return true;
	}
	
	@Override
	public void finish()
	{
		Log.d("DejaLink", "finish()");
		super.finish();		
	}

	public static boolean isBluetoothOn()
	{
		// Below SDK 5 this returns false without touching m_bluetoothAdapter. Otherwise the
		// adapter must already be set.
		if(App.GetSdkVersion() < 5)
			return false;
		
		if(m_bluetoothAdapter.isEnabled())
			return true;
		else
			return false;
	}

	public static boolean isDJOContactAccountSupported()
	{
		// This is a cached three-state value: 0 unchecked, 1 supported, -1 not. It is worked out
		// once, and a Nook HD always gets -1.
		if(DJOContactAccountSupported == 0)
		{
			if(App.GetSdkVersion() >= 5)
				DJOContactAccountSupported = 1;
			else
				DJOContactAccountSupported = -1;
			
			if(App.isNookHD())
				DJOContactAccountSupported = -1;
		}

		if(DJOContactAccountSupported == 1)
			return true;
		else
			return false;
	}
	
	public static boolean isDJOCalendarAccountSupported()
	{	    
	    // This uses the same three-state cache as contacts, but needs SDK 14.
	    if (DJOCalendarAccountSupported == 0)
	    {
	        if (App.GetSdkVersion() >= 14)
	            DJOCalendarAccountSupported = 1;
	        else
	            DJOCalendarAccountSupported = -1;
	        
	        if (App.isNookHD())
	            DJOCalendarAccountSupported = -1;
	    }
	    
	    if (DJOCalendarAccountSupported == 1)
	        return true;
	    else
	        return false;
	}

    protected void setProgressVisible(boolean bVisible)
    {
        Log.d("DejaLink", "setProgressVisible(" + bVisible + ")");
        View cProgressBar = findViewById(R.id.progressBarTitleProgress);
        cProgressBar.setVisibility(bVisible ? View.VISIBLE:View.GONE);
    }
    
    protected void onImportVCal(final String sVCal, final boolean bEditRecordIfSingle)
    {
    	final String sProgressTitle = getString(R.string.sync_progress_reading_records);
    	
    	if(App.DB == null)
    		return;
    	Log.d("DejaLink", "onImportVCal():\r\n" + sVCal);
    	
    	m_bCancelImportVCal = false;
    	// This callback runs on the parsing thread, so UI updates are posted to m_handler.
    	// Returning false stops the parse once the user cancels.
    	final GenericProgressCallback callback = new GenericProgressCallback()
    		{
    			@Override
    			public boolean onProgress(final String sMessage, final int iPercent, final int iState, final int iTotalStates)
    			{
    				// Update the progress on the UI thread
    				m_handler.post(new Runnable()
    					{
							@Override
							public void run()
							{
		    					updateGenericProgress(Utility.getString(sProgressTitle, Integer.toString(iPercent)), iPercent);
							}
    					});
    				
    				if(m_bCancelImportVCal)
    					return false;
    				else
    					return true;
    			}

				@Override
				public void onComplete()
				{
					// Dismiss the progress on the UI thread
					m_handler.post(new Runnable()
						{
							@Override
							public void run()
							{
		    					dismissGenericProgress();					
							}
						});					
				}	
    		};
    	showGenericProgress(sProgressTitle, 0, new ProgressCancelCallback()
    		{
				@Override
				public void onCancel()
				{
					m_bCancelImportVCal = true;
				}    			
    		});
    	
    	// Parsing runs off the UI thread. Adding records and starting activities are posted back
    	// to it.
    	Thread thread = new Thread()
	    	{
	    		@Override
				public void run()
	    		{
	    			final ArrayList<ContentValues> aRecords = App.DB.parseVCal(sVCal, callback);
	    			
	    			if(aRecords != null && aRecords.size() > 0)
	    			{
						m_handler.post(new Runnable()
							{
								@Override
								public void run()
								{
							    	// A single record is added without asking. Two or more go
							    	// through the confirmation dialog.
							    	if(aRecords != null && aRecords.size() > 1)
							    		onImportVCalParseCompleted(aRecords);
							    	else
							    		App.DB.addRecords(aRecords);
							    	
							    	// Only a single record opens an editor. Events are opened by
							    	// their internal event ID, which has to be created first.
							    	// Tasks are opened by the record's own _id.
							    	if(bEditRecordIfSingle && aRecords.size() == 1)
							    	{
							    		Intent intent = null;
							    		
							    		// Event
							    		if(aRecords.get(0).getAsInteger("recordType") == 2)
							    		{
							    			long lRecordID = aRecords.get(0).getAsLong("_id");
							    			
							    			// Need to reload the internal eventID
							    			App.DB.addInternalEvent(lRecordID);
							    			long lInternalEventID = App.DB.getInternalEventId(lRecordID);
							    			
							    			intent = new Intent(getContext(), EventActivity.class);
							    			intent.putExtra("importedFromVCal", true);
							    			intent.setAction(Intent.ACTION_EDIT);
							    			intent.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lInternalEventID)));
							    		}
							    		
							    		// Task
							    		else if(aRecords.get(0).getAsInteger("recordType") == 3)
							    		{
							    			intent = new Intent(getContext(), TaskActivity.class);
							    			intent.putExtra("importedFromVCal", true);
							    			intent.setAction(Intent.ACTION_EDIT);
							    			intent.setData(Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI, Long.toString(aRecords.get(0).getAsLong("_id"))));
							    		}					    		

							    		startActivity(intent);
	                                    // Here the activity finishes after the editor starts. With
	                                    // several records it waits for the dialog answer.
	                                    if(m_bFinishAfterImport)
	                                        finish();
							    	}
								}
							});
	    			}
	    			else if(m_bFinishAfterImport)
	    				finish();
	    		}
	    	};
	    thread.start();
    }
    
    protected void onImportVCalParseCompleted(final ArrayList<ContentValues> aRecords)
    {
    	if(aRecords == null || aRecords.size() == 0)
    		return;

    	AlertDialog.Builder build = new AlertDialog.Builder(getContext());
		build.setTitle(com.zaldanix.clusbsync.R.string.app_name);
		build.setMessage(Utility.getString(getString(R.string.add_x_records_to_djo), Integer.toString(aRecords.size())));
		build.setPositiveButton(com.zaldanix.clusbsync.R.string.Yes, new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface arg0, int arg1)
    			{
    				App.DB.addRecords(aRecords);
    				App.DB.cleanCategories(true, null);
                    if(m_bFinishAfterImport)
                        finish();
    			}
    		});
		build.setNegativeButton(com.zaldanix.clusbsync.R.string.No, new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface arg0, int arg1)
    			{
                    if(m_bFinishAfterImport)
						finish();
    			}
    		});	    		
	    build.show();    	
    }

    protected boolean onImportVCalFromIntent(final Intent intent)
    {
    	ContentResolver cr = getContext().getContentResolver();
    	InputStream input = null;
    	String sICS = null;
    	boolean bParsed = false;
    	
    	try
    	{
	    	if(intent == null || App.DB == null)
	    		return bParsed;
	    	
	    	Log.logIntent(intent, "onImportVCalFromIntent()");
	    	// The MIME type is checked first, taking EXTRA_STREAM, then the intent data. The "ics"
	    	// string extra is used only when neither exists. Without a matching type, an .ics or
	    	// .vcal ending on the data URI (any case) is accepted.
	    	if(intent.getType() != null &&
		       (intent.getType().equalsIgnoreCase("text/x-vcalendar") || intent.getType().equalsIgnoreCase("text/calendar")) )
	       {
	    		Bundle extras = intent.getExtras();
	    		Object oData = null;
	    		if(extras != null)
		    		oData = extras.get(Intent.EXTRA_STREAM);
	    		if(oData == null)
	    			oData = intent.getData();
	    		if(oData != null)
	    		{
					input = cr.openInputStream(Uri.parse(oData.toString()));
					if(input != null)
						sICS = Utility.getStringFromInputStream(input);
	    		}
	    		else
	    			sICS = intent.getStringExtra("ics");
	        }
	       	else if(intent.getData() != null &&
	       		    (intent.getData().toString().toLowerCase().endsWith(".ics") || intent.getData().toString().toLowerCase().endsWith(".vcal")) )
	       	{
				input = cr.openInputStream(intent.getData());
				if(input != null)
					sICS = Utility.getStringFromInputStream(input);
	       	}
	    	
			// True means the import was started, not that records were added. Parsing continues on
			// another thread.
			if(sICS != null && sICS.length() > 0)
			{
				bParsed = true;
				onImportVCal(sICS, true);
			}
			else
				Log.d("DejaLink", "Unable to find vcal stream/file");
	       	
    	}
    	catch(Exception ex)
    	{
    		Log.e("DejaLink", "onImportVCalFromIntent()", ex);
    	}
    	
		// The stream is closed here whether reading succeeded or threw.
		try
		{
			if(input != null)
				input.close();
		}
		catch (IOException ex)
		{
    		Log.e("DejaLink", "onImportVCalFromIntent() (IOException)", ex);
		}
		
		return bParsed;
    }

    public static synchronized void startXMPPClient(Context cContext)
	{
		// Start XMPP client
		long lPushSyncType = App.getPrefLong(cContext, "pushSync", 1);
		// A pushSync of 0 disables the client. A value of 3 starts it only when isCloudPushSync
		// holds.
		if (lPushSyncType == 0)
			return;
		else if(lPushSyncType == 3 && !App.isCloudPushSync(cContext))
			return;

		long lSyncType = App.getPrefLong(cContext, "syncType", 8);
		String sUsername = App.getPrefStr(cContext, "cloudUsername", "");

		// The client starts only with syncType 8 and a non-empty cloud username.
		if(lSyncType != 8 || !(sUsername != null && sUsername.length() > 0))
			return;

		Log.d("DejaLink", "startXMPPClient()");
		
		if(cContext instanceof Activity)
			XMPPClient.setContextActivity(cContext);
		
		// The service starts only when no instance exists. The method is synchronized so that
		// concurrent callers check Instance one at a time.
		if(XMPPClient.Instance == null)
		{
			Log.d("DejaLink", "Creating new XMPP client");
			cContext.startService(new Intent(cContext, XMPPClient.class));
			Log.d("DejaLink", "Starting XMPPClient service");
		}
		else
			Log.d("DejaLink", "XMPPClient already running");
	}
	
	public static void stopXMPPClient()
	{
		Log.d("DejaLink", "stopXMPPClient()");
		if(XMPPClient.Instance != null)
			XMPPClient.Instance.stopService();
	}

}
