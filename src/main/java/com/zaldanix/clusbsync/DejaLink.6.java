package com.zaldanix.clusbsync;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar
{
	/**
	 * Callback for long logging operations.
	 */
	public static interface GenericProgressCallback
	{
		//onProgress returns true to continue and false to abort
		public boolean onProgress(String sMessage, int nPercent, int nOverallPercent, int iStage);
		public void onComplete();	//Called when the operation is complete
	}

	//Privacy variables 
	public static boolean          m_bPrivatePasswordEntered        = false;		//Set once the password is entered, cleared when the timeout period passes
	public static long             m_lPrivatePasswordExpirationTime = 0;			//Set when the password is entered updated with every use and when it expires a new password will be required
	/**
	 * Defaults to five minutes; refreshPrivacyPassword replaces it with the stored setting.
	 */
	public static long             PRIVACY_EXPIRATION_TIME          = 300000;		//Period in milliseconds when the password expires without being used
	
	//Encryption Timeout variables
	public static long             m_lEncryptionTimeoutTime         = 0;			//Public storage of the timeout time for encryption, when the timeout is reached the user will be asked for the password
	/**
	 * Compared with the current time together with m_lEncryptionTimeoutTime; either one still in
	 * the future keeps encryption valid.
	 */
	public static long             m_lEncryptionTimeoutLastRefresh  = 0;			//Last time we updated the timeout time
	
	private ArrayList<IconEntry> m_cIconEntries = new ArrayList<IconEntry>();

	//Icon Entries
	private class IconEntry
	{
		public int     m_iID      = -1;
		public String  m_sName    = "";
		public int     m_iIconID  = -1;
		
		public IconEntry(int iID, String sName, int iIconID)
		{
			m_iID     = iID;
			m_sName   = sName;
			m_iIconID = iIconID;
		}
	}
	
	/**
	 * Writes contacts, calendar, account and directory details to the log for diagnostics.
	 */
	public static void logAndroidDB(Context c, GenericProgressCallback callback)
	{
		Log.d("DejaLink", "logAndroidDB()");
	    try
	    {
			ContentResolver cr;
			int iOverallPercentage = 0;
			
			cr = c.getContentResolver();

			// nPercent -1 means there is no per-item percentage; the overall value steps 0, 1, 2.
			// The return value is ignored here, so aborting from the callback stops only the
			// cursor being logged.
			if (callback != null){callback.onProgress(null, -1,  iOverallPercentage, 2); iOverallPercentage++;}
			if(App.useContact20())
			{
				logUri(ContactsSync20.getRawContacts_CONTENT_URI(), cr, callback);
				logUri(ContactsSync20.getContacts_CONTENT_URI(),    cr, callback);
				logUri(ContactsSync20.getData_CONTENT_URI(),        cr, callback);
				logUri(ContactsSync20.getGroup_CONTENT_URI(),       cr, callback);
			}
			else
			{
				logUri(Uri.parse("content://contacts/people"),           cr, callback);
				logUri(Uri.parse("content://contacts/contact_methods"),  cr, callback);
				logUri(Uri.parse("content://contacts/phones"),           cr, callback);
				logUri(Uri.parse("content://contacts/organizations"),    cr, callback);
				logUri(Uri.parse("content://contacts/groups"),           cr, callback);
				logUri(Uri.parse("content://contacts/groupmembership"),  cr, callback);
				logUri(Uri.parse("content://contacts/photos"),           cr, callback);
			}
			if (callback != null){callback.onProgress(null, -1, iOverallPercentage, 2); iOverallPercentage++;}
	        
			logUri(CalendarTable.CALENDARS_URI,       cr, callback);
	        logUri(CalendarTable.CONTENT_URI,         cr, callback);
	        logUri(CalendarTable.REMINDERS_URI,       cr, callback);
	        logUri(CalendarTable.CALENDAR_ALERTS_URI, cr, callback);
	        logUri(CalendarTable.ATTENDEE_URI,        cr, callback);

	        if(App.useLocalStorageForApp(c) == true)
	        	Log.logInternalData(c);
	        
			if(App.useContact20())
			{
				ContactsSync.ClxAccount clxAccounts[] = ContactsSync.getAccounts(c);
				if(clxAccounts != null)
				{
			        int iCount = clxAccounts.length;
					Log.d("DejaLink", "Accounts (" + iCount + " accounts)");
					for (int i=0; i < iCount; i++)
					{
						Log.d("DejaLink", "Account " + (i+1) + " of " + iCount + ": " + clxAccounts[i].sAccountName + " [" + clxAccounts[i].sAccountType + "]"); 
					}
				}
				else
					Log.d("DejaLink", "No accounts detected");
			}

			// Account type details are only read on API level 5 or later.
			if(App.GetSdkVersion() >= 5)
				OS20Helper.getAccountTypeInfo(c);

			//Log the directories
			Log.logDirectory(null);
			Log.logDirectory("/sdcard/");
			Log.logDirectory("/");
			// /sdcard was already logged above, so external storage is logged again only when it
			// lies elsewhere.
			if(Environment.getExternalStorageDirectory().toString().toLowerCase().startsWith("/sdcard") == false)
				Log.logDirectory(Environment.getExternalStorageDirectory().toString());
			Log.logDirectory(App.getStorageLocation());
			if(App.isBionic())
				Log.logDirectory("/sdcard-ext/");
			if((new File("/emmc/")).exists())
				Log.logDirectory("/emmc/");
			
			//Log the system directories
	        Log.d("DejaLink", "getDataDirectory() = " + Environment.getDataDirectory());
	        Log.d("DejaLink", "getExternalStorageDirectory() = " + Environment.getExternalStorageDirectory());
	        Log.d("DejaLink", "getRootDirectory() = " + Environment.getRootDirectory());
	        Log.d("DejaLink", "getDatabasePath() = " + c.getDatabasePath("temp.db"));
	        Log.d("DejaLink", "getDir(MODE_PRIVATE) = " + c.getDir("temp.txt", Context.MODE_PRIVATE));
	        Log.d("DejaLink", "getDir(MODE_WORLD_WRITEABLE) = " + c.getDir("temp2.txt", Context.MODE_WORLD_WRITEABLE));
	        Log.d("DejaLink", "getFilesDir() = " + c.getFilesDir());
	        
			if (callback != null){callback.onProgress(null, -1, iOverallPercentage, 2);}
			if (callback != null){callback.onComplete();}
	    }
	    catch (Exception e)
	    {
	    	// Any failure ends the dump early, and onComplete is not called.
	    	Log.e("DejaLink", "logAndroidDB()", e);
	    }
	}

	public static void refreshPrivacyPassword(boolean bRequestPassword)
	{
		if(App.DB != null)
			PRIVACY_EXPIRATION_TIME = App.getPrefLong("privateTimeout", 300000);
		
		//Refresh the timeout so the password stays good for another timeout period
		if(m_bPrivatePasswordEntered == true)
		{
			// An expiration of 0 means no time has been set yet, so it is started rather than
			// treated as expired. Each use before expiry extends it by a full period, e.g. 300000
			// ms from now.
			if(m_lPrivatePasswordExpirationTime > System.currentTimeMillis() || m_lPrivatePasswordExpirationTime == 0)
				m_lPrivatePasswordExpirationTime = System.currentTimeMillis() + PRIVACY_EXPIRATION_TIME;
			else
			{
				m_bPrivatePasswordEntered = false;
				m_lPrivatePasswordExpirationTime = 0;
			}
		}

		//Resetup the timeout time if there is no password
		if(bRequestPassword && m_bPrivatePasswordEntered == false && App.DB != null)
		{
			// With no privacy password stored there is nothing to ask for, so access is granted
			// and a timeout period starts.
			String sPassword = App.getPrefStr("privatePassword", "");
			if(sPassword == null || sPassword.length() == 0)
			{
				m_lPrivatePasswordExpirationTime = System.currentTimeMillis() + PRIVACY_EXPIRATION_TIME;
				m_bPrivatePasswordEntered = true;
			}
		}
	}
	
	public static boolean isPrivacyPasswordValid(boolean bRequestPassword)
	{
		refreshPrivacyPassword(bRequestPassword);
		
		return m_bPrivatePasswordEntered;
	}
	
	public static void refreshEncryptionPassword()
	{
		// Moves only the refresh window; the timeout itself is not extended.
		refreshEncryptionPassword(false);
	}
	
	public static void refreshEncryptionPassword(boolean bRefreshTimeoutTime)
	{
		long lTimeoutTime = App.getPrefLong("encryptionTimeout", 900000);
		
		// A negative timeout setting, or an unencrypted database, means no timeout; Long.MAX_VALUE
		// keeps isEncryptionValid true without overflow.
		if(lTimeoutTime < 0 || (App.DB != null && App.DB.isEncrypted() == false))
		{
			//No timeout
			m_lEncryptionTimeoutTime = Long.MAX_VALUE;
			m_lEncryptionTimeoutLastRefresh = Long.MAX_VALUE;
		}
		else
		{
			//Refresh the timeout so the password stays good for another timeout period
			if(bRefreshTimeoutTime == true)
				m_lEncryptionTimeoutTime = System.currentTimeMillis() + lTimeoutTime;
			
			// A one minute timeout gets a one minute refresh window; every other setting gets
			// fifteen minutes, which matches the default 900000 ms.
			if(lTimeoutTime == 60000)
				m_lEncryptionTimeoutLastRefresh = System.currentTimeMillis() + (60000);		//One minute
			else
				m_lEncryptionTimeoutLastRefresh = System.currentTimeMillis() + (60000 * 15);	//Fifteen minutes
		}
	}
	
	public static boolean isEncryptionValid()
	{
		// Valid while either the refresh window or the timeout has not yet passed, so the later of
		// the two decides.
		boolean bValid = (System.currentTimeMillis() <= m_lEncryptionTimeoutLastRefresh) || (System.currentTimeMillis() <= m_lEncryptionTimeoutTime); 
		
		if(App.DB != null)
		{
			//Only valid if there is the encrypted database
			if(App.DB.isEncrypted() == false)
				bValid = true;
		}
		
		return bValid;
	}
	
	public static long getPrivacyTimeoutMilliseconds()
	{
		// Returns -1 when no expiration is set or it has already passed.
		if(m_lPrivatePasswordExpirationTime > 0 && System.currentTimeMillis() < m_lPrivatePasswordExpirationTime)
			return m_lPrivatePasswordExpirationTime - System.currentTimeMillis();
		else
			return -1;	//Set to -1 if the timeout has already passed
	}

	public static void logUri(Uri uri, ContentResolver cr)
	{
		logUri(uri, cr, null);
	}
	
	/**
	 * A null uri or resolver returns without logging anything.
	 */
	public static void logUri(Uri uri, ContentResolver cr, GenericProgressCallback callback)
	{
		if (uri == null){return;}
		if (cr == null){return;}
		
		String sSelection     = null;
		String sSelectionArgs[] = null;
		
		if(uri.equals(ContactsSync20.getRawContacts_CONTENT_URI()) && App.useContact20() == true)
		{
			// Only raw contacts with deleted=0 are logged.
			sSelection = "deleted=?";		//Filter out the deleted records
			sSelectionArgs = new String[]{"0"};
		}
		logUri(uri, cr, sSelection, sSelectionArgs, callback);
	}
	
	//Log the fields of the specified URI
	public static void logUri(Uri uri, ContentResolver cr, String sSelection, String sSelectionArgs[])
	{
		logUri(uri, cr, sSelection, sSelectionArgs, null);
	}

	//Log the rows of the specified cursor
	public static void logCursor(String sUri, Cursor cr)
	{
		logCursor(sUri, cr, null);
	}
	
	//Log the rows of the specified cursor
	public static void logCursor(String sUri, Cursor cr, GenericProgressCallback callback)
	{
		Cursor cursor = cr;
		StringBuffer sNewLine = new StringBuffer(8192);
		int iColCount = cursor.getColumnCount();
		int iRecordCount = 0;
		
		// The stage value tracks how far logCursor has got; it is set back to 0 only when the
		// whole cursor has been logged.
		Log.setLogStage(1);
		Log.log("logCursor(" + sUri + ") (rows = " + cursor.getCount() + ")", false);
		
		//Log the column names
		for(int i=0; i < iColCount; i++)
		{
			if(i > 0)
				sNewLine.append("\t");
			
			sNewLine.append(cursor.getColumnName(i));
		}
		Log.log(sNewLine.toString(), false);
		Log.setLogStage(2);

		//Log the records
		int iRowCount  = cursor.getCount();
		// moveToFirst returns false on an empty cursor, so only the header and a record count of 0
		// are logged.
		boolean bMoreRows = cursor.moveToFirst();
		boolean bContinue = true;
		int iChar;
		while(bMoreRows && bContinue == true)
		{
			Log.setLogStage(3);
			sNewLine = new StringBuffer(8192);
			
			iRecordCount++;
			for(int i=0; i < iColCount; i++)
			{
				// Progress is reported once per column, so an abort stops partway through a row;
				// that partial row is still logged and then the loop ends. The percent is the
				// share of rows reached, e.g. record 3 of 12 gives 25. iRowCount is never zero
				// here because moveToFirst fails on an empty cursor.
				if(callback != null){bContinue = callback.onProgress(null, iRecordCount * 100/ iRowCount, -1, -1); if(bContinue == false){break;}}
				
				if(i > 0)
					sNewLine.append("\t");
	
				String sField = null;
				try
				{
					Log.setLogStage(4);
					// If getString throws, the column is read as a blob; if that also throws, the
					// field becomes <exception>.
					sField = cursor.getString(i);
				}
				catch(Exception e)
				{
					//Not readable as a string so log it as binary
					try
					{
						Log.setLogStage(5);
						byte[] btField = cursor.getBlob(i);
						
						int iLength = btField.length;
						String sBinary = "<" + "[Binary size=" + iLength + "]";
						// At most 52 byte values are written before the "..." marker, so a large
						// blob still gives a bounded line.
						for(iChar = 0; iChar < iLength; iChar++)
						{
							sBinary += " " + Byte.toString(btField[iChar]);
							if(iChar > 50)
							{
								sBinary += "...";
								break;
							}
						}
						sBinary += ">";
						sField = sBinary;
					}
					catch(Exception e1)
					{
						sField = "<exception>";
					}
				}
				
				Log.setLogStage(6);
				if(sField != null)
				{
					Log.setLogStage(7);
					// Tabs separate the columns, so a tab inside a value would shift every later
					// column.
					sField = sField.replace("\t", "<tab>");			//Replace tabs
					// Windows line endings are folded first so that \r\n becomes one <cr> rather
					// than two.
					sField = sField.replace("\r\n", "\n");			//Replace dos new lines
					sField = sField.replace("\r", "\n");			//Replace mac new lines
					sField = sField.replace("\n", "<cr>");			//Replace the remaining new lines
					sNewLine.append(sField);
				}
			}
			
			Log.setLogStage(8);
			bMoreRows = cursor.moveToNext();
			Log.setLogStage(9);
			Log.log(sNewLine.toString(), false);
		}
		
		Log.log("Record count: " + iRecordCount, false);
		Log.setLogStage(0);
	}
	
	//Log the fields of the specified URI using the given selection
	public static void logUri(Uri uri, ContentResolver cr, String sSelection, String sSelectionArgs[], GenericProgressCallback callback)
	{
		if (cr == null){return;}
		if (uri == null){return;}
		Cursor c = null;
		try
		{
			// A null projection returns every column.
			c = cr.query(uri, null, sSelection, sSelectionArgs, null);
			if(c != null)
				logCursor(uri.toString(), c, callback);
			else
			{
				// Null values are spelled out only for the failure message below.
				if(sSelection == null)
					sSelection = "null";
					
				StringBuffer strArgs = new StringBuffer(256);
				if(sSelectionArgs != null)
				{
					for(String sArg: sSelectionArgs)
					{
						if(strArgs.length() > 0)
							strArgs.append(",");
						
						strArgs.append(sArg);
					}
				}
				else
					strArgs.append("null");
				
				Log.d("DejaLink", "logUri(" + uri.toString() + ") failed to retrieve cursor (Selection=" + sSelection + ", SelectionArgs=" + strArgs.toString() + ")");
			}
		}
		catch (Exception e)
		{
			Log.e("DejaLink", "logUri(" + uri.toString() + ") failed", e);
		}
		
        // Closed outside the try so the cursor is released even when logging throws.
        if(c != null)
        	c.close();
	}
	
	protected void initializeIconEntries()
	{
		if(App.isPlanPlus(getContext()))
			initializeIconEntriesPlanPlus();
		else
		{
			// Cleared first so calling this again does not duplicate entries. IDs are not
			// sequential, and some entries are added only for certain devices or interfaces.
			m_cIconEntries.clear();
			m_cIconEntries.add(new IconEntry(2,  getString(R.string.Contacts),              App.useNewInterface(getContext()) ? R.drawable.main_contacts_newinterface        : R.drawable.main_contacts));
			m_cIconEntries.add(new IconEntry(3,  getString(R.string.calendar),              App.useNewInterface(getContext()) ? R.drawable.main_calendar_newinterface        : R.drawable.main_calendar));
			m_cIconEntries.add(new IconEntry(4,  getString(R.string.Tasks),                 App.useNewInterface(getContext()) ? R.drawable.main_tasks_newinterface           : R.drawable.main_tasks));
			m_cIconEntries.add(new IconEntry(5,  getString(R.string.Memos),                 App.useNewInterface(getContext()) ? R.drawable.main_notepad_newinterface         : R.drawable.main_notepad));
			m_cIconEntries.add(new IconEntry(9,  getString(R.string.app_name_Today),        App.useNewInterface(getContext()) ? R.drawable.main_today_newinterface           : R.drawable.main_today));
			m_cIconEntries.add(new IconEntry(16, getString(R.string.app_name_alarms),       App.useNewInterface(getContext()) ? R.drawable.main_alarms_newinterface          : R.drawable.main_alarms));
			m_cIconEntries.add(new IconEntry(8,  getString(R.string.app_name_Expense),      App.useNewInterface(getContext()) ? R.drawable.main_expense_newinterface         : R.drawable.main_expense));
			m_cIconEntries.add(new IconEntry(15, getString(R.string.app_name_Journal),      App.useNewInterface(getContext()) ? R.drawable.main_journal_newinterface         : R.drawable.main_journal));
			m_cIconEntries.add(new IconEntry(1,  getString(R.string.Sync),                  App.useNewInterface(getContext()) ? R.drawable.main_sync_newinterface            : R.drawable.main_sync));
			m_cIconEntries.add(new IconEntry(6,  getString(R.string.options),               App.useNewInterface(getContext()) ? R.drawable.main_settings_newinterface        : R.drawable.main_settings));
			m_cIconEntries.add(new IconEntry(7,  getString(R.string.categories),            App.useNewInterface(getContext()) ? R.drawable.main_categories_newinterface      : R.drawable.main_categories));
			m_cIconEntries.add(new IconEntry(17, getString(R.string.app_name_templates),    App.useNewInterface(getContext()) ? R.drawable.main_templates_newinterface        : R.drawable.main_templates));
			m_cIconEntries.add(new IconEntry(11, getString(R.string.menu_read_android_data),App.useNewInterface(getContext()) ? R.drawable.main_reread_newinterface           : R.drawable.main_reread));
			if(App.isNook() == false && App.isBlackBerry(getContext()) == false && App.useNewInterface(getContext()) == false)
				m_cIconEntries.add(new IconEntry(13, getString(R.string.app_name_shortcuts),    App.useNewInterface(getContext()) ? R.drawable.main_shortcuts_newinterface        : R.drawable.main_shortcuts));
			if(App.isNook() == false)
				m_cIconEntries.add(new IconEntry(12, getString(R.string.setup_wizard),          App.useNewInterface(getContext()) ? R.drawable.main_wizard_newinterface           : R.drawable.main_wizard));
			if(App.isNook() == false)
				m_cIconEntries.add(new IconEntry(10, getString(R.string.app_name_ReleaseNotes), App.useNewInterface(getContext()) ? R.drawable.main_releasenotes_newinterface     : R.drawable.main_releasenotes));
			m_cIconEntries.add(new IconEntry(14, getString(R.string.exit),                  App.useNewInterface(getContext()) ? R.drawable.main_exit_newinterface            : R.drawable.main_exit));
		}
	}
	
	protected void initializeIconEntriesPlanPlus()
	{
		// Cleared first so calling this again does not duplicate entries.
		m_cIconEntries.clear();
		m_cIconEntries.add(new IconEntry(9,  getString(R.string.app_name_Today),        R.drawable.main_today));
		m_cIconEntries.add(new IconEntry(19, getString(R.string.Planning),              R.drawable.main_planning));
		m_cIconEntries.add(new IconEntry(3,  getString(R.string.calendar),              R.drawable.main_calendar));
		m_cIconEntries.add(new IconEntry(4,  getString(R.string.Tasks),                 R.drawable.main_tasks));
		m_cIconEntries.add(new IconEntry(2,  getString(R.string.Contacts),              R.drawable.main_contacts));
		m_cIconEntries.add(new IconEntry(5,  getString(R.string.Memos),                 R.drawable.main_notepad));
		m_cIconEntries.add(new IconEntry(20, getString(R.string.app_name_privacy),      R.drawable.settings_private_newinterface));
	}
	
	//Schedule the next alarm check
	public static void scheduleNextAlarmCheck(final Context context)
	{
		//Done in a separate thread
		new Thread()
		{
		    // Runs off the caller's thread; failures are only logged.
		    public void run()
		    {
		    	try
		    	{
			    	Log.d("DejaLink", "scheduleNextAlarmCheck() Retrieving alarm service");
			        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			        if(am != null)
			        {
				        // The first check runs twelve hours from now, not immediately.
				        long lMilliSeconds = System.currentTimeMillis() + (12 * 60 * 60 * 1000);	//Start over twelve hours
				        
				        Intent i = new Intent(context, GenericBroadcastReceiver.class);
				        i.setAction("com.zaldanix.clusbsync.SCHEDULE_NEXT_ALARM_CHECK");
	
				        // FLAG_CANCEL_CURRENT cancels any earlier pending intent for this action,
				        // so repeated calls leave one active alarm; FLAG_IMMUTABLE is required for
				        // pending intents on recent Android versions.
				        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				        Log.d("DejaLink", "scheduleNextAlarmCheck() Setting alarm");
				        am.setRepeating(AlarmManager.RTC_WAKEUP, lMilliSeconds, 12 * 60 * 60 * 1000, pendingIntent);	//Repeat every twelve hours
				        Log.d("DejaLink", "scheduleNextAlarmCheck() Alarm set");
			        }
		    	}
		    	catch(Exception e)
		    	{
		    		Log.e("DejaLink", "scheduleNextAlarmCheck()", e);
		    	}
		    }
		}.start(); 
	}
}
