/*
 * Provides a debug settings screen whose rows reset or purge contact and calendar data, show
 * record counts, dump a mount-service class and show device info, each via its own handler.
 * onResume calls loadSettings to copy stored preferences into the widgets, and onPause calls
 * saveSettings to write the widget states back, so changes are saved whenever the screen leaves
 * the foreground. The fields m_bKeepLoggingOn and m_bKeepLoggingOnChanged link loadSettings, the
 * keep-logging checkbox listener and saveSettings. m_bLocalStorage holds the storage choice seen
 * at resume so saveSettings can tell whether the app must be moved. The contact purge runs on a
 * worker thread and reports progress back through runOnUiThread.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

/**
 * This class allows the user to setup various debug options.
 */
public class DebugOptionsActivity extends BaseActivity
{
	public static final String TAG = "DebugOptionsActivity";
	/**
	 * Set only by the checkbox listener when the new state differs from the loaded one, and
	 * cleared again by loadSettings. saveSettings uses it so that logging is switched off only
	 * after the user actually unchecked the box.
	 */
	protected boolean m_bKeepLoggingOnChanged = false; // have they touched the keepLoggingOn option?
	protected boolean m_bKeepLoggingOn = false; // do they have logging keep on
	/**
	 * Snapshot of App.useLocalStorageForApp taken in loadSettings. saveSettings compares it with
	 * the current value to decide whether the app storage must be moved.
	 */
	protected boolean m_bLocalStorage = false;
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		initializeView();
	}
	
	@Override
	protected void initializeView()
	{
		super.initializeView ();
		
		setContentView(R.layout.debug_options);
		
		{
			// Kept as the title if the package lookup throws, because the catch below ignores the
			// error.
			String strTitle = "Debug Options";
			try
			{
				PackageInfo pi = getContext().getPackageManager().getPackageInfo(this.getPackageName(), 0);
				// With versionName "2.1" and versionCode 45 this gives "Debug Options - Version
				// 2.1 (45)".
				strTitle =  "Debug Options - Version " + pi.versionName + " (" + pi.versionCode + ")";
			}
			catch (Exception e)
			{
				
			}
			setTitle(strTitle);
		}
		
		findViewById(R.id.LinearLayoutResetDatabase).setOnClickListener
		(
			new View.OnClickListener ()
			{
				public void onClick (View v)
				{
					onResetDatabase();
				}
			}
		);
		
		findViewById(R.id.LinearLayoutPurgeContacts).setOnClickListener
		(
			new View.OnClickListener ()
			{
				public void onClick (View v)
				{
					onPurgeContacts();
				}
			}
		);
		
		findViewById(R.id.LinearLayoutPurgeCalendar).setOnClickListener
		(
			new View.OnClickListener ()
			{
				public void onClick (View v)
				{
					onPurgeCalendar();
				}
			}
		);
		findViewById(R.id.LinearLayoutRecordCounts).setOnClickListener
		(
			new View.OnClickListener ()
			{
				public void onClick (View v)
				{
					onRecordCounts();
				}
			}
		);
		findViewById(R.id.LinearLayoutDumpMountClass).setOnClickListener
		(
			new View.OnClickListener ()
			{
				public void onClick (View v)
				{
					onDumpMountClass();
				}
			}
		);
		// On BlackBerry the dump-mount row is hidden, though the listener attached above stays on
		// it.
		if(App.isBlackBerry(getContext()) == true) 
			findViewById(R.id.LinearLayoutDumpMountClass).setVisibility(View.GONE);
		findViewById(R.id.LinearLayoutInfo).setOnClickListener
		(
			new View.OnClickListener ()
			{
				public void onClick (View v)
				{
					onInfo();
				}
			}
		);	
		
		((SettingsCheckBox)findViewById(R.id.CheckBoxKeepLoggingOn)).setOnCheckedChangeListener
		(
			new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// loadSettings sets m_bKeepLoggingOn before calling setChecked and then clears
					// the flag, so its own setChecked calls do not count as user changes.
					if (m_bKeepLoggingOn != isChecked)
						m_bKeepLoggingOnChanged = true;
				}
			}
		);
		
		SettingsSpinner spinner = (SettingsSpinner)findViewById(R.id.SpinnerMtpSyncMode);
		{
			// The values 0, 1 and 2 are stored by saveSettings as mtpSyncMode and passed back to
			// setOption by loadSettings; a missing preference reads as 0, so Automatic is
			// selected.
			spinner.addOption("Automatic", 0);
			spinner.addOption("On", 1);
			spinner.addOption("Off", 2);
		}
	}

	/**
	 * Asks for confirmation before rebuilding the database with recreateDb. "No" and a null App.DB
	 * both leave everything unchanged.
	 */
	protected void onResetDatabase()
	{
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Reset Database");
    	builder.setMessage("Are you sure you want to reset the database?");
    
    	builder.setPositiveButton ("Yes", new DialogInterface.OnClickListener() 
    	{
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	if (App.DB != null)
	        		App.DB.recreateDb();
	        }
	    });  
    
    	builder.setNegativeButton ("No",new DialogInterface.OnClickListener() 
    	{
	        public void onClick(DialogInterface dialog, int which) 
	        { 
	
	        }
	    });
    
    	builder.create().show();
    }
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		saveSettings();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
    	
		// Reloads on every resume, so the widgets match the stored preferences and any unsaved
		// widget state is overwritten.
		loadSettings();
	}
	
	protected void loadSettings()
	{
		SettingsCheckBox chkShowMore = (SettingsCheckBox)findViewById(R.id.CheckBoxWifiOptions);
		SettingsCheckBox chkKeepLoggingOn = (SettingsCheckBox)findViewById(R.id.CheckBoxKeepLoggingOn);
		SettingsCheckBox chkShowMoreFonts = (SettingsCheckBox)findViewById(R.id.CheckBoxShowMoreFonts);
		SettingsSpinner spnr = (SettingsSpinner)findViewById(R.id.SpinnerMtpSyncMode);
		SettingsCheckBox chkCloudUrl = (SettingsCheckBox)findViewById(R.id.CheckBoxCloudUrl);
		SettingsCheckBox chkAddToDJOGroup = (SettingsCheckBox)findViewById(R.id.CheckBoxAddDJOGroup);
		SettingsCheckBox chkLocalStorage = (SettingsCheckBox)findViewById(R.id.CheckBoxLocalStorage);
		SettingsCheckBox chkSDCardLocation = (SettingsCheckBox)findViewById(R.id.CheckBoxAppSpecificSDLocation);
		
		// Flags are stored as longs 1 or 0. addContactsToDJOGroup defaults to 1, so its box starts
		// checked when it was never saved.
		chkShowMore.setChecked(App.getPrefLong("debugShowMore", 0) == 1);
		chkShowMoreFonts.setChecked(App.getPrefLong("showMoreFonts", 0) == 1);
		spnr.setOption(App.getPrefLong("mtpSyncMode", 0));
		chkAddToDJOGroup.setChecked(App.getPrefLong("addContactsToDJOGroup", 1) == 1);
		chkLocalStorage.setChecked(App.useLocalStorageForApp(getContext()));
		chkSDCardLocation.setChecked(App.usingAppSpecificSDCardLocation());
		m_bLocalStorage = App.useLocalStorageForApp(getContext());
		
		// Shown as kept on only when logging is above 0 and its end time lies more than 365 days
		// (31,536,000,000 ms) ahead. saveSettings sets the end two years ahead, so a fresh save
		// reads as on, while a shorter logging window set elsewhere reads as off.
		if (App.getPrefLong("logging", 0) > 0 && App.getPrefLong("logEndTime", 0) > System.currentTimeMillis() + (365L * 24 * 60 * 60 * 1000))
		{
			m_bKeepLoggingOn = true;
			chkKeepLoggingOn.setChecked(true);
		}
		else
		{
			m_bKeepLoggingOn = false;
			chkKeepLoggingOn.setChecked(false);
		}
		m_bKeepLoggingOnChanged = false;
		
		// The box is checked exactly when the stored cloud URL is empty.
		chkCloudUrl.setChecked(App.getPrefStr("cloudSyncUrl", "").contentEquals(""));
	}
	
	protected void saveSettings()
	{
		SettingsCheckBox chkShowMore = (SettingsCheckBox)findViewById(R.id.CheckBoxWifiOptions);
		SettingsCheckBox chkKeepLoggingOn = (SettingsCheckBox)findViewById(R.id.CheckBoxKeepLoggingOn);
		SettingsCheckBox chkShowMoreFonts = (SettingsCheckBox)findViewById(R.id.CheckBoxShowMoreFonts);
		SettingsSpinner spnr = (SettingsSpinner)findViewById(R.id.SpinnerMtpSyncMode);
		SettingsCheckBox chkCloudUrl = (SettingsCheckBox)findViewById(R.id.CheckBoxCloudUrl);
		SettingsCheckBox chkAddToDJOGroup = (SettingsCheckBox)findViewById(R.id.CheckBoxAddDJOGroup);
		SettingsCheckBox chkLocalStorage = (SettingsCheckBox)findViewById(R.id.CheckBoxLocalStorage);
		SettingsCheckBox chkSDCardLocation = (SettingsCheckBox)findViewById(R.id.CheckBoxAppSpecificSDLocation);
		
		// Writes each widget state back under the same keys that loadSettings reads, using 1 or 0
		// for checkboxes.
		App.setPrefLong("debugShowMore", chkShowMore.isChecked() ? 1 : 0);
		App.setPrefLong("showMoreFonts", chkShowMoreFonts.isChecked() ? 1 : 0);
		App.setPrefLong("mtpSyncMode", spnr.getSelectedItemLong());
		App.setPrefLong("addContactsToDJOGroup", chkAddToDJOGroup.isChecked() ? 1 : 0);
		// Unlike the other options, this one goes through setLocalSetting with the context rather
		// than setPrefLong.
		App.setLocalSetting(getContext(), "localStorage", chkLocalStorage.isChecked() ? 1 : 0);
		
		// While the box is checked, each save moves the end time to two years from now
		// (63,072,000,000 ms) and sets nologclear. When unchecked, logging is cleared only if the
		// user toggled the box this session, so a logging window set elsewhere survives a plain
		// visit to this screen.
		if (chkKeepLoggingOn.isChecked())
		{
	        long milliseconds = System.currentTimeMillis(); 
			milliseconds = milliseconds + (2 * 365 * 24 * 60 * 60L * 1000L); 
			App.setPrefLong("logging", Log.kBasicLogLevel);
			App.setPrefLong("logEndTime", milliseconds);
			App.setPrefLong("nologclear", 1);
		}
		else if (m_bKeepLoggingOnChanged)
		{
			App.setPrefLong("logging", Log.kNoLogLevel);
			App.setPrefLong("logEndTime", 0);
			App.setPrefLong("nologclear", 0);
		}

		DejaLink.isWPDSupported(true);
		// A checked box clears the stored URL, and the write happens only if the URL is not
		// already empty.
		if (chkCloudUrl.isChecked())
		{
			if (App.getPrefStr("cloudSyncUrl", "").length() > 0)
				App.setPrefStr("cloudSyncUrl", "");
		}
		else
			App.setPrefStr("cloudSyncUrl", App.getPrefStr("cloudSyncUrl", ""));

		// move the app when the storage setting changed
		if (m_bLocalStorage != App.useLocalStorageForApp(getContext()))
		{	
			// opposite storage was set so end any open transaction
			if (App.DB != null && App.DB.inTransaction())
				App.DB.endTransaction();
			
			// Reached only when the storage choice differs from the one loaded at resume, after
			// any open database transaction has been ended. The app moves toward whichever storage
			// is now selected.
			if (App.useLocalStorageForApp(getContext()))
				App.moveAppToLocalStorage(getContext());		
			else
				App.moveAppToSDCardStorage(getContext());
		}
		else if (chkSDCardLocation.isChecked() != App.usingAppSpecificSDCardLocation())
			App.moveAppToSDCardStorage(getContext(), chkSDCardLocation.isChecked());
	}

	/**
	 * Offers two targets: the device contacts (purged on a worker thread with a progress dialog)
	 * or the internal contacts table. "None" just closes the dialog.
	 */
	protected void onPurgeContacts()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String strAndroidData = "Android Data";
		
		if(App.isBlackBerry(getContext()) == true) 
			strAndroidData = "BlackBerry Data";
    	
		builder.setTitle("Reset Database");
		builder.setMessage("Delete which contact data?");

		builder.setPositiveButton (strAndroidData, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// Declared final and created on the UI thread so that the worker thread and the
				// cancel callback below share the same instance.
				final ContactsSyncInterface sync = ContactsSync.newInstance (DebugOptionsActivity.this, null);
				Thread th = new Thread()
				{
					public void run()
					{
						Log.d(TAG, "onPurgeContacts() thread start");
						ContentValues cv = new ContentValues();
						ContactsSync.DeleteCallback callback = new ContactsSync.DeleteCallback ()
						{
							@Override
							public void OnDelete(final int iOnDelete, final int iRecordCount, final int iDeleteFailures)
							{
								runOnUiThread
								(
									new Runnable()
									{
										public void run()
										{
											// Failures count as processed. For example, 40 deleted
											// plus 10 failed out of 200 gives (50 * 100) / 200 =
											// 25 percent.
											int iPercent = ((iOnDelete + iDeleteFailures) * 100) / iRecordCount;
											String strSubStatus = "Deleting record " + iOnDelete + " of " + iRecordCount;
											if (iDeleteFailures > 0)
												strSubStatus += " (" + iDeleteFailures + " failed)";
											updateGenericProgress(strSubStatus, iPercent); // sub status
										}
									}
								);
							}
							@Override
							public void OnComplete()
							{
								runOnUiThread
								(
									new Runnable()
									{
										public void run()
										{
											// Dismisses only if a progress dialog exists, because
											// completion can be reported before or after the
											// dialog is shown.
											if (m_dlgGenericProgress != null)
												m_dlgGenericProgress.dismiss();
										}
									}
								);
							}
						};
						sync.debugPurgeAllContacts(callback);
						// After the device purge, sets the id value of internal contacts to an
						// empty string through updateContact.
						cv.put("id", "");
						if (App.DB != null)
							App.DB.updateContact(null, null, cv);
						
			        	// Zeroing these timestamps makes the next sync treat the data as never
			        	// synced.
			        	App.setPrefLong("lastSync_PcTime", 0);
			        	App.setPrefLong("lastSync_PcTime_PreProcessed", 0);
			        	App.setPrefLong("lastSyncToAndroid", 0);
						Log.d(TAG, "onPurgeContacts() thread end");
					}
				};
				th.start();
				 // The dialog is shown after the thread has started. Cancelling it calls
				 // sync.cancel on the shared instance.
				 showGenericProgress("Deleting records", 0, new ProgressCancelCallback()
					{public void onCancel(){sync.cancel();}});
			}
		});
		
		builder.setNeutralButton
		(
			"DJO Data",
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Runs on the UI thread. It deletes the internal contact rows and zeroes the
					// tracking time so that tracking starts over.
					if (App.DB != null)
						App.DB.delete(CL_Tables.ClxContacts.CONTENT_URI, null, null);
					
					App.setPrefLong("lastTrackCheck_PreTime_Contacts", 0);
					
					toastMessage("Deleted internal contact database");
				}
			}
		);
		builder.setNegativeButton ("None", null);
		builder.show();
    }

	protected void onPurgeCalendar()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String strAndroidData = "Android Data";

		if (App.isBlackBerry(getContext()) == true)
			strAndroidData = "BlackBerry Data";

		builder.setTitle("Reset Database");
		builder.setMessage("Delete which calendar data?");

		builder.setPositiveButton
		(
			strAndroidData,
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					// Unlike the contact purge, this runs synchronously in the click handler, so
					// the toast appears only after debugPurgeAllRecords returns.
					CalendarSync sync = new CalendarSync(DebugOptionsActivity.this, null);
					ContentValues cv = new ContentValues();
					
					sync.debugPurgeAllRecords();
					cv.put("id", "");
					if (App.DB != null)
						App.DB.updateEvent(null, null, cv);
					
		        	// Resets the event sync timestamps, just as the contact purge resets the
		        	// contact timestamps.
		        	App.setPrefLong("lastSync_PcTime_PreProcessedEvents", 0);
		        	App.setPrefLong("lastSyncToAndroidEvents", 0);
		        	toastMessage("Deleted all android calendar");
				}
			}
		);

		builder.setNeutralButton
		(
			"DJO Data",
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					AlarmDatabase.logAlarm(TAG, "Rebuilding internal events due to debug delete calendar command");
					if (App.DB != null)
					{
						// The delete comes first so that rebuildInternalEvents starts from an
						// empty events table.
						App.DB.delete(CL_Tables.Events.CONTENT_URI, null, null);
						App.DB.rebuildInternalEvents(getContext());
					}
					App.setPrefLong("lastTrackCheck_PreTime_Events", 0);
		        	toastMessage("Deleted internal calendar database");
				}
			}
		);
		builder.setNegativeButton(getString(R.string.No), null);
		builder.show();
    }

	/**
	 * Uses LENGTH_LONG for every message from this screen.
	 */
	public void toastMessage(String strMessage)
	{
		Toast.makeText(this, strMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * Dumps the classes through ClassReflectionDump and then confirms with a toast.
	 */
	protected void dumpClasses()
	{
		ClassReflectionDump.dumpClasses();
		toastMessage("Dumped class");
	}

	/**
	 * Internal counts include only rows whose clxdeleted equals "0", and they stay 0 when App.DB
	 * is null. Device counts are queried either way.
	 */
	protected void onRecordCounts()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String strMessage;
		ContactsSyncInterface contactsSync = ContactsSync.newInstance(this, null);
		CalendarSync calendarSync = new CalendarSync(this, null);
		long iCount = 0, iCountEvents = 0, iCountTasks = 0, iCountMemos = 0, iAndroidCountContacts = 0, iAndroidCountEvents = 0;
		
		if (App.DB != null)
		{
			iCount = App.DB.getRecordCount("contacts", "clxdeleted=?", new String[]{"0"});
			iCountEvents = App.DB.getRecordCount("calendar", "clxdeleted=?", new String[]{"0"});
			iCountTasks = App.DB.getRecordCount("tasks", "clxdeleted=?", new String[]{"0"});
			iCountMemos = App.DB.getRecordCount("memos", "clxdeleted=?", new String[]{"0"});
		}
		iAndroidCountContacts = contactsSync.getAndroidCount();
		iAndroidCountEvents = calendarSync.getAndroidCount();
		
		strMessage = "DejaOffice Record Counts\n" 
						+ "  Contacts: " + iCount + "\n" 
						+ "  Events: " + iCountEvents + "\n"
						+ "  Tasks: " + iCountTasks + "\n"
						+ "  Memos: " + iCountMemos + "\n\n";
		// Only the heading changes on BlackBerry; the counts shown are the same.
		if(App.isBlackBerry(getContext()) == true) 
			strMessage += "BlackBerry Record Counts\n" 
						+ "  Contacts: " + iAndroidCountContacts + "\n" 
						+ "  Events: " + iAndroidCountEvents + "\n";
		else
			strMessage += "Android Record Counts\n" 
					+ "  Contacts: " + iAndroidCountContacts + "\n" 
					+ "  Events: " + iAndroidCountEvents + "\n";
		
		builder.setTitle("Record Counts");
		builder.setMessage(strMessage);
		builder.setPositiveButton(R.string.ok, null);
		// Adds test records (500 contacts, 300 events, 200 tasks) to the internal database
		builder.setNeutralButton("Generate Data", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Generates records only when a database is open; otherwise the click does
				// nothing.
				if (App.DB != null)
					new GenerateData(DebugOptionsActivity.this).generateRecords();
			}
		});
		builder.show();
	}
	
	protected void onDumpMountClass()
	{
		// Can be null, so both the log line and the toast branch on it, while dumpClass is called
		// in either case.
		Class<?> mountServiceClass = MountUsbManager.getMountServiceClass();
		if (mountServiceClass != null)
			Log.d(TAG, "MountServiceClass: " + mountServiceClass.toString());
		else
			Log.d(TAG, "MountServiceClass: <unknown>");
			
		ClassReflectionDump.dumpClass(mountServiceClass);
		
		if (mountServiceClass != null)
			toastMessage("Dumped " + mountServiceClass.toString());
		else
			toastMessage("Unable to find mount service class");
	}

	protected void onInfo()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String strMessage;
				
		// Builds one multi-line message from the SDK version, the Build brand, device and model
		// fields, and the current storage location.
		strMessage = "DejaLink Info" 
						+ "\n  SDK Version: " + App.GetSdkVersion()
						+ "\n  Brand: " + Build.BRAND
						+ "\n  Device: " + Build.DEVICE
						+ "\n  Model: " + Build.MODEL
						+ "\n  Storage: " + App.getStorageLocation()
						+ "\n";
		
		
		builder.setTitle("DejaLink Info");
		builder.setMessage(strMessage);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
}
