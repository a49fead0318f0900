package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The application wide hub. It holds the open databases (DB, AlarmDB), the colors, the running
 * DejaLink and the TTS helper, and answers the questions every screen, service and receiver asks:
 * preferences, local (device only) settings, storage locations, themes and the device checks.
 *
 * Preferences live in the preferences table of DB, so a value set here is the value DB reads back.
 * Local settings live in the "DejaOffice" shared preferences of the device. The storage location
 * is the app's own folder: local (files dir) when the "localStorage" local setting is 1, otherwise
 * the SD card, either the app-specific folder or a folder of its own on the card.
 */
public class App
{
	private static final String TAG = "App";
	
	public static ClSqlDatabase  DB                  = null;
	public static AlarmDatabase  AlarmDB             = null;
	/**
	 * Always set so callers need no null check. initialize() loads it once the database is open.
	 */
	public static ColorSettings  Colors              = new ColorSettings();
	public static DejaLink       sDejaLink           = null;	// The running DejaLink, set by DejaLink itself
	public static TTSHelper      m_cTTSHelper        = null;
	public static boolean        sUpdatingInternalDb = false;
	
	/**
	 * The preference that holds the theme of every screen that has none of its own (0 white, 1
	 * black). Screen themes are stored under "theme_" + class name.
	 */
	public static final String THEME_KEY_ALL = "theme";
	
	// Holiday lists in the assets (CSV with the columns Subject, StartDate, RRULE, Subject Variations)
	public static final String HOLIDAYS_FILE_US                 = "holidays/holidays_us.csv";
	public static final String HOLIDAYS_FILE_CANADA             = "holidays/holidays_canada.csv";
	public static final String HOLIDAYS_FILE_UNITED_KINGDOM     = "holidays/holidays_united_kingdom.csv";
	public static final String HOLIDAYS_FILE_GERMANY            = "holidays/holidays_germany.csv";
	public static final String HOLIDAYS_FILE_FRANCE             = "holidays/holidays_france.csv";
	public static final String HOLIDAYS_FILE_SWITZERLAND        = "holidays/holidays_switzerland.csv";
	public static final String HOLIDAYS_FILE_JEWISH             = "holidays/holidays_jewish.csv";
	public static final String HOLIDAYS_FILE_MUSLIM             = "holidays/holidays_muslim.csv";
	public static final String HOLIDAYS_FILE_CHINESE_NEW_YEAR   = "holidays/holidays_chinese_new_year.csv";
	public static final String HOLIDAYS_FILE_SECULAR            = "holidays/holidays_secular.csv";
	public static final String HOLIDAYS_FILE_NETHERLANDS        = "holidays/holidays_netherlands.csv";
	public static final String HOLIDAYS_FILE_ITALY              = "holidays/holidays_italy.csv";
	public static final String HOLIDAYS_FILE_SLOVENIA           = "holidays/holidays_slovenia.csv";
	public static final String HOLIDAYS_FILE_AUSTRIA            = "holidays/holidays_austria.csv";
	
	private static final String LOCAL_SETTINGS_NAME    = "DejaOffice";
	private static final String DATABASE_NAME_BASE     = "clusbsync";
	private static final String APP_FOLDER_NAME        = "/ClusbSync";
	
	private static volatile Context m_cContext                = null;	// Application context, kept by initialize() and getStorageLocation()
	private static volatile String  m_sStorageLocation        = null;	// Root of the app's storage, ends with a separator
	private static boolean  m_bUsingAppSpecificSDCardLocation = false;
	
	// Cached answers, -1 until loaded. The reload forms of the methods refresh them.
	private static int      m_iUseNewInterface   = -1;
	private static int      m_iUsePhoneLocalTime = -1;
	private static int      m_i24Hour            = -1;
	
	/**
	 * Settings that are also kept on the device (local settings), so they can be read while the
	 * database is not open. ClSqlDatabase copies them when it saves the preference.
	 */
	private static final String[] LOCAL_STORABLE_SETTINGS = {"syncType", "logging"};
	
	/**
	 * Settings that are also kept in the alarm database, so alarms ring as set while the main
	 * database is locked. ClSqlDatabase copies them when it saves the preference.
	 */
	private static final HashMap<String, Boolean> m_hashAlarmStorableSettings = new HashMap<String, Boolean>();
	static
	{
		String[] saSettings = {
			"calendarAlarmVibrate", "calendarAlarmSound", "calendarAlarmInsistent", "calendarAlarmInsistentInterval",
			"calendarAlarmRing", "snoozeTime", "alarmDefault", "alarmAlldayDefault", "noAlarmSoundDuringMeetings",
			"alarmTimeCompensation", "alarmSoundUriEvent", "alarmSoundUriTask", "snoozeNotification", "notificationStyle41"};
		
		for (String sSetting : saSettings)
			m_hashAlarmStorableSettings.put(sSetting, true);
	}
	
	//================================================================================
	//             Start, databases
	//================================================================================
	
	/**
	 * Makes the app ready to run: storage, logging, the database and the alarm database. It can be
	 * called any number of times; once the database is open it only returns true. Returns false
	 * when the database could not be opened, which is always the case for an encrypted database
	 * until openDatabase(context, password) has opened it.
	 */
	public static synchronized boolean initialize(Context context)
	{
		if (context == null)
			return isDBAvailable();
		
		useContext(context);
		if (isDBAvailable())
		{
			if (AlarmDB == null)
				openAlarmDatabase(context);
			return true;
		}
		
		ClxBuild.initialize();
		CalendarTable.updateUris();
		getStorageLocation(context);
		Log.init(context);
		
		boolean bResult = false;
		if (ClSqlDatabase.useEncryption(context) == false)
			bResult = openDatabase(context);
		
		if (AlarmDB == null)
			openAlarmDatabase(context);
		
		return bResult;
	}
	
	public static boolean openDatabase(Context context)
	{
		return openDatabase(context, null);
	}
	
	/**
	 * Opens the database, with the password when it is encrypted. Returns true when it is open,
	 * right away when it already was. DB is set before the open runs, since the open itself saves
	 * preferences through App.
	 */
	public static synchronized boolean openDatabase(Context context, String sPassword)
	{
		if (context == null)
			return isDBAvailable();
		
		useContext(context);
		if (isDBAvailable())
			return true;
		
		try
		{
			getStorageLocation(context);
			Log.init(context);
			
			Log.d(TAG, "openDatabase()");
			DB = new ClSqlDatabase(getAppContext(context));
			if (DB.onCreate(sPassword) == false)
			{
				Log.d(TAG, "openDatabase() failed");
				DB = null;
				return false;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "openDatabase()", e);
			DB = null;
			return false;
		}
		
		// Values cached from before the open (or from another database) are read again
		m_iUseNewInterface   = -1;
		m_iUsePhoneLocalTime = -1;
		
		try
		{
			Colors.initializeColors(context);
		}
		catch (Exception e)
		{
			Log.e(TAG, "openDatabase() colors", e);
		}
		
		return true;
	}
	
	/**
	 * Closes the database, saving the preferences it still holds. The alarm database stays open.
	 */
	public static synchronized void closeDatabase()
	{
		if (DB != null)
		{
			Log.d(TAG, "closeDatabase()");
			DB.close();
			DB = null;
		}
		
		m_iUseNewInterface   = -1;
		m_iUsePhoneLocalTime = -1;
	}
	
	public static boolean isDBAvailable()
	{
		return (DB != null && DB.mOpenValidDb);
	}
	
	public static synchronized void openAlarmDatabase(Context context)
	{
		if (AlarmDB != null || context == null)
			return;
		
		getStorageLocation(context);
		
		AlarmDatabase cAlarmDB = new AlarmDatabase(getAppContext(context));
		if (cAlarmDB.openDatabase())
			AlarmDB = cAlarmDB;
		else
			Log.d(TAG, "openAlarmDatabase() failed");
	}
	
	/**
	 * Copies the database file into the backups folder, under a name for the day of the week, so the
	 * last seven days are kept.
	 */
	public static boolean backupDatabase(Context context)
	{
		String sName = getBaseDatabaseNameNoExtension(context) + "_autobackup" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		if (ClSqlDatabase.useEncryption(context))
			sName += "_enc";
		
		return backupDatabase(context, sName + ".db");
	}
	
	public static boolean backupDatabase(Context context, String sFileName)
	{
		return backupDatabase(context, sFileName, getStorageLocationBackups(context));
	}
	
	/**
	 * Copies the database file to sFolder + sFileName (sFolder ends with a separator), replacing a
	 * file of that name. Returns false when there is no database file or the copy fails.
	 */
	public static boolean backupDatabase(Context context, String sFileName, String sFolder)
	{
		boolean bResult = false;
		
		try
		{
			String sDatabase = getStorageFileDb(context);
			if (sDatabase == null || sFolder == null || new File(sDatabase).exists() == false)
				return false;
			
			File fileFolder = new File(sFolder);
			if (fileFolder.exists() == false)
				fileFolder.mkdirs();
			
			Log.d(TAG, "backupDatabase() " + sFolder + sFileName);
			bResult = Utility.copyFile(sDatabase, sFolder + sFileName, true);
		}
		catch (Exception e)
		{
			Log.e(TAG, "backupDatabase()", e);
		}
		
		return bResult;
	}
	
	/**
	 * Returns the newest backup that fits the database in use (encrypted or not), or null. The
	 * copies made before each open are left out, since they hold the file that is being replaced.
	 */
	public static String findLatestBackup(Context context)
	{
		boolean bEncrypted = ClSqlDatabase.useEncryption(context);
		ArrayList<DejaLink.BackupFile> arrayBackups = new ArrayList<DejaLink.BackupFile>();
		
		for (File file : ClSqlDatabase.getBackupList(context, !bEncrypted, bEncrypted))
		{
			if (file.getName().toLowerCase().contains("_openbackup") == false && file.length() > 0)
				arrayBackups.add(new DejaLink.BackupFile(file.getAbsolutePath(), file.lastModified()));
		}
		
		if (arrayBackups.size() == 0)
			return null;
		
		Collections.sort(arrayBackups);
		return arrayBackups.get(arrayBackups.size() - 1).sFile;
	}
	
	//================================================================================
	//             Preferences (the preferences table of DB)
	//================================================================================
	
	public static long getPrefLong(String sName)
	{
		return getPrefLong(sName, getDefaultPrefLong(sName));
	}
	
	public static long getPrefLong(String sName, long lDefault)
	{
		if (DB != null)
			return DB.getPrefLong(sName, lDefault);
		
		return lDefault;
	}
	
	public static long getPrefLong(Context context, String sName)
	{
		return getPrefLong(context, sName, getDefaultPrefLong(sName));
	}
	
	/**
	 * Opens the database when needed. While it cannot be opened (an encrypted database that is
	 * locked), the copies kept in the alarm database or on the device answer.
	 */
	public static long getPrefLong(Context context, String sName, long lDefault)
	{
		if (DB == null && context != null)
			initialize(context);
		
		if (DB != null)
			return DB.getPrefLong(sName, lDefault);
		if (AlarmDB != null && isAlarmSettingStorable(sName))
			return AlarmDB.getPrefLong(sName, lDefault);
		if (context != null && isLocalSettingStorable(sName))
			return getLocalSetting(context, sName, lDefault);
		
		return lDefault;
	}
	
	public static void setPrefLong(String sName, long lValue)
	{
		if (DB != null)
			DB.setPrefLong(sName, lValue);
		else
		{
			if (AlarmDB != null && isAlarmSettingStorable(sName))
				AlarmDB.setPrefLong(sName, lValue);
			if (m_cContext != null && isLocalSettingStorable(sName))
				setLocalSetting(m_cContext, sName, lValue);
		}
	}
	
	public static void setPrefLong(Context context, String sName, long lValue)
	{
		if (DB == null && context != null)
			initialize(context);
		
		setPrefLong(sName, lValue);
	}
	
	public static String getPrefStr(String sName)
	{
		return getPrefStr(sName, getDefaultPrefStr(sName));
	}
	
	public static String getPrefStr(String sName, String sDefault)
	{
		if (DB != null)
			return DB.getPrefStr(sName, sDefault);
		
		return sDefault;
	}
	
	public static String getPrefStr(Context context, String sName)
	{
		return getPrefStr(context, sName, getDefaultPrefStr(sName));
	}
	
	public static String getPrefStr(Context context, String sName, String sDefault)
	{
		if (DB == null && context != null)
			initialize(context);
		
		if (DB != null)
			return DB.getPrefStr(sName, sDefault);
		if (AlarmDB != null && isAlarmSettingStorable(sName))
			return AlarmDB.getPrefStr(sName, sDefault);
		if (context != null && isLocalSettingStorable(sName))
			return getLocalSetting(context, sName, sDefault);
		
		return sDefault;
	}
	
	public static void setPrefStr(String sName, String sValue)
	{
		if (DB != null)
			DB.setPrefStr(sName, sValue);
		else
		{
			if (AlarmDB != null && isAlarmSettingStorable(sName))
				AlarmDB.setPrefStr(sName, sValue);
			if (m_cContext != null && isLocalSettingStorable(sName))
				setLocalSetting(m_cContext, sName, sValue);
		}
	}
	
	public static void setPrefStr(Context context, String sName, String sValue)
	{
		if (DB == null && context != null)
			initialize(context);
		
		setPrefStr(sName, sValue);
	}
	
	public static boolean getPrefBool(String sName)
	{
		return getPrefBool(sName, getDefaultPrefLong(sName) == 1);
	}
	
	public static boolean getPrefBool(String sName, boolean bDefault)
	{
		if (DB != null)
			return DB.getPrefBool(sName, bDefault);
		
		return bDefault;
	}
	
	public static void setPrefBool(String sName, boolean bValue)
	{
		setPrefLong(sName, bValue ? 1 : 0);
	}
	
	public static void setPrefBool(Context context, String sName, boolean bValue)
	{
		setPrefLong(context, sName, bValue ? 1 : 0);
	}
	
	/**
	 * The default of a numeric preference, from the defaults table of CL_Tables.CLPreferences
	 * (booleans count 1 for true). 0 when it has none.
	 */
	public static long getDefaultPrefLong(String sName)
	{
		Object obj = null;
		
		if (sName != null && CL_Tables.CLPreferences.m_hashDefaults != null)
			obj = CL_Tables.CLPreferences.m_hashDefaults.get(sName);
		
		if (obj instanceof Number)
			return ((Number) obj).longValue();
		if (obj instanceof Boolean)
			return ((Boolean) obj) ? 1 : 0;
		
		return 0;
	}
	
	/**
	 * The default of a text preference, from the defaults table of CL_Tables.CLPreferences (null
	 * where it holds null). An empty string when it has none.
	 */
	public static String getDefaultPrefStr(String sName)
	{
		Object obj = null;
		
		if (sName != null && CL_Tables.CLPreferences.m_hashDefaults != null)
			obj = CL_Tables.CLPreferences.m_hashDefaults.get(sName);
		
		if (obj instanceof String || (obj == null && CL_Tables.CLPreferences.m_hashDefaults.containsKey(sName)))
			return (String) obj;
		
		return "";
	}
	
	/**
	 * Saves a setting of one screen (and view) under "sSettingName_class name[_view key]".
	 */
	public static void saveSubSetting(Context context, String sSettingName, Class<?> classParam, int iValue, int iViewKey)
	{
		String sKey = sSettingName + "_" + classParam.getName();
		
		if (iViewKey != 0)
			sKey += "_" + Integer.toString(iViewKey);
		
		if (context != null)
			setPrefLong(context, sKey, iValue);
		else
			setPrefLong(sKey, iValue);
	}
	
	//================================================================================
	//             Local settings (kept on the device)
	//================================================================================
	
	public static long getLocalSetting(Context context, String sName, long lDefault)
	{
		try
		{
			return getLocalSettings(context).getLong(sName, lDefault);
		}
		catch (Exception e)
		{
			return lDefault;
		}
	}
	
	public static String getLocalSetting(Context context, String sName, String sDefault)
	{
		try
		{
			return getLocalSettings(context).getString(sName, sDefault);
		}
		catch (Exception e)
		{
			return sDefault;
		}
	}
	
	public static long getLocalSettingLong(Context context, String sName)
	{
		return getLocalSetting(context, sName, 0L);
	}
	
	public static void setLocalSetting(Context context, String sName, long lValue)
	{
		try
		{
			getLocalSettings(context).edit().putLong(sName, lValue).commit();
		}
		catch (Exception e)
		{
			Log.e(TAG, "setLocalSetting(" + sName + ")", e);
		}
	}
	
	public static void setLocalSetting(Context context, String sName, String sValue)
	{
		try
		{
			getLocalSettings(context).edit().putString(sName, sValue).commit();
		}
		catch (Exception e)
		{
			Log.e(TAG, "setLocalSetting(" + sName + ")", e);
		}
	}
	
	public static void clearLocalSetting(Context context, String sName)
	{
		try
		{
			getLocalSettings(context).edit().remove(sName).commit();
		}
		catch (Exception e)
		{
			Log.e(TAG, "clearLocalSetting(" + sName + ")", e);
		}
	}
	
	public static boolean isLocalSettingStorable(String sName)
	{
		for (String sSetting : LOCAL_STORABLE_SETTINGS)
		{
			if (sSetting.equals(sName))
				return true;
		}
		
		return false;
	}
	
	public static boolean isAlarmSettingStorable(String sName)
	{
		return sName != null && m_hashAlarmStorableSettings.containsKey(sName);
	}
	
	public static HashMap<String, Boolean> getAlarmSettingStorableHash()
	{
		return m_hashAlarmStorableSettings;
	}
	
	private static SharedPreferences getLocalSettings(Context context)
	{
		if (context == null)
			context = m_cContext;
		
		return context.getSharedPreferences(LOCAL_SETTINGS_NAME, Context.MODE_PRIVATE);
	}
	
	//================================================================================
	//             Storage locations
	//================================================================================
	
	public static String getStorageLocation()
	{
		return getStorageLocation(null, false);
	}
	
	public static String getStorageLocation(Context context)
	{
		return getStorageLocation(context, false);
	}
	
	/**
	 * The root of the app's storage, ending with a separator; it holds the database and the
	 * folders below it. Worked out once, again with bForceRefresh (after the storage settings or
	 * the card changed). Null while no context is known.
	 */
	public static String getStorageLocation(Context context, boolean bForceRefresh)
	{
		useContext(context);
		
		if ((m_sStorageLocation == null || bForceRefresh) && m_cContext != null)
		{
			File fileRoot;
			boolean bAppSpecific = false;
			
			if (useLocalStorageForApp(m_cContext))
				fileRoot = m_cContext.getFilesDir();
			else if (isAppSpecificSDCardLocationDesired())
			{
				bAppSpecific = true;
				fileRoot = m_cContext.getExternalFilesDir(null);
				if (fileRoot == null)	// The card is not there, keep the path it will have
					fileRoot = new File(Environment.getExternalStorageDirectory(), "Android/data/" + m_cContext.getPackageName() + "/files");
			}
			else
				fileRoot = new File(Environment.getExternalStorageDirectory(), getAppFolderName(m_cContext));
			
			m_bUsingAppSpecificSDCardLocation = bAppSpecific;
			m_sStorageLocation = fileRoot.getAbsolutePath() + "/";
		}
		
		return m_sStorageLocation;
	}
	
	public static String getStorageLocationDb()
	{
		return getStorageLocation();
	}
	
	public static String getStorageLocationDb(Context context)
	{
		return getStorageLocation(context);
	}
	
	public static String getStorageFileDb()
	{
		return getStorageFileDb(m_cContext);
	}
	
	public static String getStorageFileDb(Context context)
	{
		String sLocation = getStorageLocationDb(context);
		
		if (sLocation == null)
			return null;
		
		return sLocation + getDatabaseName(context);
	}
	
	public static String getStorageFileAlarmDb(Context context)
	{
		String sLocation = getStorageLocationDb(context);
		
		if (sLocation == null)
			return null;
		
		return sLocation + "alarms.db";
	}
	
	public static String getStorageLocationBackups(Context context)
	{
		return getSubFolder(context, "Backup/");
	}
	
	public static String getStorageLocationPictures()
	{
		return getSubFolder(null, "Pictures/");
	}
	
	public static String getStorageLocationPictures(Context context)
	{
		return getSubFolder(context, "Pictures/");
	}
	
	/**
	 * The full path of a contact picture. The stored value may be a name or a path from elsewhere
	 * (the desktop, an older storage location): only its name counts. Null for no picture.
	 */
	public static String getStorageLocationPictures(Context context, String sPicture)
	{
		if (sPicture == null || sPicture.length() == 0)
			return null;
		
		int iName = Math.max(sPicture.lastIndexOf('/'), sPicture.lastIndexOf('\\'));
		
		return getStorageLocationPictures(context) + sPicture.substring(iName + 1);
	}
	
	public static String getStorageLocationLocationPictures(Context context)
	{
		return getSubFolder(context, "LocationPictures/");
	}
	
	public static String getStorageLocationAttachments()
	{
		return getSubFolder(null, "Attachments/");
	}
	
	public static String getStorageLocationAttachments(Context context)
	{
		return getSubFolder(context, "Attachments/");
	}
	
	public static String getStorageLocationLog()
	{
		return getSubFolder(null, "Logs/");
	}
	
	public static String getStorageFileLog()
	{
		String sLocation = getStorageLocationLog();
		
		if (sLocation == null)
			return null;
		
		File fileFolder = new File(sLocation);
		if (fileFolder.exists() == false)
			fileFolder.mkdirs();
		
		return sLocation + "log.txt";
	}
	
	/**
	 * The log used while the storage is not available, in the device's own memory.
	 */
	public static String getStorageFileLogAlt(Context context)
	{
		return getAppContext(context).getFilesDir().getAbsolutePath() + "/logalt.txt";
	}
	
	/**
	 * A folder other apps can be handed files in (an e-mail of the log), ending with a separator.
	 */
	public static String getStorageLocationExternalIntent(Context context)
	{
		File folder = getAppContext(context).getExternalFilesDir(null);
		
		if (folder == null)
			folder = getAppContext(context).getFilesDir();
		
		return folder.getAbsolutePath() + "/";
	}
	
	public static String getAppFolderName(Context context)
	{
		return APP_FOLDER_NAME;
	}
	
	public static String getBaseDatabaseNameNoExtension(Context context)
	{
		return DATABASE_NAME_BASE;
	}
	
	/**
	 * The name of the database file in use: the encrypted one when that file is there.
	 */
	public static String getDatabaseName(Context context)
	{
		String sLocation = getStorageLocationDb(context);
		
		if (sLocation != null && new File(sLocation + getDatabaseName(context, true)).exists())
			return getDatabaseName(context, true);
		
		return getDatabaseName(context, false);
	}
	
	public static String getDatabaseName(Context context, boolean bEncrypted)
	{
		return getBaseDatabaseNameNoExtension(context) + (bEncrypted ? "_enc.db" : ".db");
	}
	
	/**
	 * True when the storage can be written: always for local storage, and for the SD card while it
	 * is there and not lent to a PC.
	 */
	public static boolean isStorageAvailable()
	{
		if (m_cContext != null && useLocalStorageForApp(m_cContext))
			return true;
		
		String sLocation = getStorageLocation();
		if (sLocation == null)
			return false;
		
		File fileRoot = new File(sLocation);
		if (fileRoot.isDirectory() == false)
			fileRoot.mkdirs();
		
		return fileRoot.isDirectory() && fileRoot.canWrite();
	}
	
	public static boolean useLocalStorageForApp(Context context)
	{
		return getLocalSetting(context, "localStorage", 0L) == 1L;
	}
	
	/**
	 * The app-specific folder of the SD card needs no storage permission. It is the choice unless
	 * the user picked the app's own folder on the card (DebugOptionsActivity), and the only one the
	 * system allows from Android 10 on.
	 */
	public static boolean isAppSpecificSDCardLocationDesired()
	{
		if (GetSdkVersion() >= Build.VERSION_CODES.Q)
			return true;
		
		if (m_cContext == null)
			return false;
		
		return getLocalSetting(m_cContext, "appSpecificSDCardLocation", 0L) == 1L;
	}
	
	public static boolean usingAppSpecificSDCardLocation()
	{
		getStorageLocation();
		
		return m_bUsingAppSpecificSDCardLocation;
	}
	
	public static void moveAppToLocalStorage(Context context)
	{
		setLocalSetting(context, "localStorage", 1L);
		moveAppStorage(context);
	}
	
	public static void moveAppToSDCardStorage(Context context)
	{
		setLocalSetting(context, "localStorage", 0L);
		moveAppStorage(context);
	}
	
	public static void moveAppToSDCardStorage(Context context, boolean bAppSpecificLocation)
	{
		setLocalSetting(context, "localStorage", 0L);
		setLocalSetting(context, "appSpecificSDCardLocation", bAppSpecificLocation ? 1L : 0L);
		moveAppStorage(context);
	}
	
	/**
	 * Works the storage location out again (after a permission was granted) and, when it changed
	 * or the database is not open, opens the database from there.
	 */
	public static void verifyDBLocation(Context context)
	{
		String sOldLocation = getStorageLocation(context);
		String sNewLocation = getStorageLocation(context, true);
		
		Log.init(context, true);
		
		if (isDBAvailable() == false || sNewLocation.equals(sOldLocation) == false)
			reopenDatabases(context);
	}
	
	//================================================================================
	//             Themes
	//================================================================================
	
	/**
	 * The theme of the screens that have none of their own (R.style.CLTheme_White or _Black).
	 */
	public static int loadTheme(Context context, String sKey)
	{
		if (getPrefLong(context, sKey, 0) == 1)
			return R.style.CLTheme_Black;
		
		return R.style.CLTheme_White;
	}
	
	/**
	 * The theme saved for the screen (0 for none), or the theme of all screens.
	 */
	public static int loadTheme(Context context, Class<? extends Activity> classTheme, int iMiscFlag)
	{
		if (classTheme != null)
		{
			String sKey = "theme_" + classTheme.getName();
			if (iMiscFlag != 0)
				sKey += "_" + Integer.toString(iMiscFlag);
			
			long lTheme = getPrefLong(context, sKey, -1);
			if (lTheme != -1)
				return (int) lTheme;
		}
		
		return loadTheme(context, THEME_KEY_ALL);
	}
	
	public static void saveTheme(Activity activity, int iThemeID)
	{
		saveTheme(activity, activity.getClass(), iThemeID, 0);
	}
	
	public static void saveTheme(Context context, String sKey, int iThemeID)
	{
		setPrefLong(context, sKey, getThemePrefID(iThemeID));
	}
	
	public static void saveTheme(Context context, Class<? extends Activity> classTheme, int iThemeID, int iMiscFlag)
	{
		saveSubSetting(context, "theme", classTheme, iThemeID, iMiscFlag);
	}
	
	/**
	 * Drops the themes of the single screens, so all follow THEME_KEY_ALL.
	 */
	public static void clearThemes(Context context)
	{
		if (DB != null)
			DB.clearPreferences(context, "theme_");
	}
	
	/**
	 * 1 for the black themes, 0 for the others.
	 */
	public static int getThemePrefID(int iThemeID)
	{
		if (iThemeID == R.style.CLTheme_Black || iThemeID == R.style.CLThemeCard_Black)
			return 1;
		
		return 0;
	}
	
	public static int getBaseTheme(Context context)
	{
		return loadTheme(context, THEME_KEY_ALL);
	}
	
	public static boolean useNewInterface(Context context)
	{
		return useNewInterface(context, false);
	}
	
	/**
	 * Whether the new interface is on ("newInterface" preference). The answer is kept until it is
	 * asked for with bReload.
	 */
	public static boolean useNewInterface(Context context, boolean bReload)
	{
		if (m_iUseNewInterface == -1 || bReload)
			m_iUseNewInterface = (getPrefLong(context, "newInterface") == 1) ? 1 : 0;
		
		return m_iUseNewInterface == 1;
	}
	
	//================================================================================
	//             Time
	//================================================================================
	
	/**
	 * Whether events keep their clock time in the phone's time zone (they do not shift). The
	 * "usePhoneLocalTime" preference: 1 yes, 0 no, 2 only events of the home time zone, -1 not
	 * decided, in which case the answer given on the last time zone change ("usingPhoneLocalTime").
	 */
	public static boolean usePhoneLocalTime()
	{
		if (m_iUsePhoneLocalTime == -1)
			usePhoneLocalTime(true);
		
		return m_iUsePhoneLocalTime == 1;
	}
	
	public static boolean usePhoneLocalTime(boolean bReload)
	{
		if (bReload || m_iUsePhoneLocalTime == -1)
		{
			long lUsePhoneLocalTime = getPrefLong("usePhoneLocalTime", -1);
			
			if (lUsePhoneLocalTime == -1)
				m_iUsePhoneLocalTime = (getPrefLong("usingPhoneLocalTime", 0) == 1) ? 1 : 0;
			else
				m_iUsePhoneLocalTime = (lUsePhoneLocalTime == 1) ? 1 : 0;
		}
		
		return m_iUsePhoneLocalTime == 1;
	}
	
	/**
	 * Whether an event of the time zone sEventTZ keeps its clock time. With "home time zone only",
	 * events of the home time zone do.
	 */
	public static boolean usePhoneLocalTime(String sEventTZ)
	{
		if (usePhoneLocalTimeHomeTZOnly())
		{
			String sHomeTZ = getPrefStr("usePhoneLocalTimeHomeTimezone", "");
			
			return (sEventTZ != null && sHomeTZ != null && sHomeTZ.length() > 0 && sEventTZ.equalsIgnoreCase(sHomeTZ));
		}
		
		return usePhoneLocalTime();
	}
	
	public static boolean usePhoneLocalTimeHomeTZOnly()
	{
		return getPrefLong("usePhoneLocalTime", -1) == 2;
	}
	
	public static boolean is24Hour()
	{
		if (m_i24Hour == -1 && m_cContext != null)
			is24Hour(true, m_cContext);
		
		return m_i24Hour == 1;
	}
	
	public static boolean is24Hour(boolean bReload, Context context)
	{
		if ((bReload || m_i24Hour == -1) && context != null)
			m_i24Hour = android.text.format.DateFormat.is24HourFormat(context) ? 1 : 0;
		
		return m_i24Hour == 1;
	}
	
	/**
	 * bAllDay: the time is a date without time, stored in UTC.
	 */
	public static boolean isToday(long lTime, boolean bAllDay)
	{
		return isSameDay(lTime, bAllDay, 0);
	}
	
	public static boolean isTomorrow(long lTime, boolean bAllDay)
	{
		return isSameDay(lTime, bAllDay, 1);
	}
	
	//================================================================================
	//             Records: complete, delete
	//================================================================================
	
	/**
	 * Completes (or reopens) the task; a task with an alarm goes through the alarm database, which
	 * also works while the database is locked. The next alarms are then set.
	 */
	public static void completeTask(Context context, long lTaskID, boolean bComplete)
	{
		if (DB == null)
			initialize(context);
		if (AlarmDB == null)
			openAlarmDatabase(context);
		
		long lAlarmID = (AlarmDB != null) ? AlarmDB.getTaskAlarmId(lTaskID) : 0;
		if (bComplete && AlarmDB != null && (lAlarmID != 0 || DB == null))
			AlarmDB.completeTask(DB, lAlarmID, lTaskID);
		else if (DB != null)
			DB.completeTask(lTaskID, bComplete);
		
		DejaLink.startSetNextAlarm(context);
	}
	
	/**
	 * Returns the id of the exception event a recurring event's instance became, otherwise 0.
	 */
	public static long completeEvent(Context context, long lEventID, long lInternalEventID, boolean bComplete)
	{
		if (DB == null && initialize(context) == false)
			return 0;
		
		long lNewEventID = DB.completeEvent(lEventID, lInternalEventID, bComplete);
		
		DejaLink.startSetNextAlarm(context);
		
		return lNewEventID;
	}
	
	/**
	 * The text shown once a task is completed: its subject, and for a recurring task the next due
	 * date.
	 */
	public static String getCompletedTaskString(Context context, long lTaskID)
	{
		String sResult = context.getString(R.string.task_completed);
		
		if (DB == null)
			return sResult;
		
		Cursor cursor = DB.getTask(lTaskID);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				String sSubject = getString(cursor, "subject");
				if (sSubject != null && sSubject.length() > 0)
					sResult = sSubject + ": " + sResult;
				
				// A recurring task stays open with its next due date
				int iCompleted = cursor.getColumnIndex("completed");
				int iDueDate = cursor.getColumnIndex("startTimestamp");
				if (iCompleted >= 0 && iDueDate >= 0 && cursor.getInt(iCompleted) == 0 && cursor.getLong(iDueDate) != 0)
				{
					ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getDateFormat(context);
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					sResult += "\n" + context.getString(R.string.Due_Date) + ": " + dateFormat.format(cursor.getLong(iDueDate));
				}
			}
			
			cursor.close();
		}
		
		return sResult;
	}
	
	public static void deleteContact(Context context, long lContactID)
	{
		if (DB != null || initialize(context))
			DB.deleteContact(lContactID);
	}
	
	public static void deleteContactConfirm(Context context, long lContactID, DejaLink.GenericCallback callback)
	{
		String sName = null;
		
		if (DB != null)
		{
			Cursor cursor = DB.getContact(lContactID, new String[] {"_id", "fullName"});
			if (cursor != null)
			{
				if (cursor.moveToFirst())
					sName = cursor.getString(1);
				cursor.close();
			}
		}
		
		deleteContactConfirm(context, lContactID, sName, callback);
	}
	
	/**
	 * Asks, deletes on yes and then calls back with DialogInterface.BUTTON_POSITIVE. No answer, no
	 * call back.
	 */
	public static void deleteContactConfirm(final Context context, final long lContactID, String sName, final DejaLink.GenericCallback callback)
	{
		confirmDelete(context, 0, sName, new Runnable()
		{
			public void run()
			{
				deleteContact(context, lContactID);
				onDeleted(callback, DialogInterface.BUTTON_POSITIVE);
			}
		});
	}
	
	/**
	 * Deletes the event with all its instances, and its alarms.
	 */
	public static void deleteEvent(long lEventID, long lInternalEventID, Context context)
	{
		if (DB == null && initialize(context) == false)
			return;
		
		if (lEventID == 0 && lInternalEventID != 0)
			lEventID = DB.getEventIdFromInternalEventId(lInternalEventID);
		
		DB.deleteEvent(lEventID);
	}
	
	/**
	 * Deletes one instance of a recurring event, the one that starts at lStartUTC.
	 */
	public static void deleteEventInstance(long lEventID, long lStartUTC, Context context)
	{
		if (DB == null && initialize(context) == false)
			return;
		
		DB.deleteEventInstance(lEventID, lStartUTC);
	}
	
	public static void deleteEventInstanceByID(long lEventID, long lInternalEventID, Context context)
	{
		if (DB == null && initialize(context) == false)
			return;
		
		long lStartUTC = 0;
		Cursor cursor = DB.getInternalEvent(lInternalEventID, true);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				lStartUTC = getLong(cursor, "startUTC");
			cursor.close();
		}
		
		DB.deleteEventInstance(lEventID, lStartUTC);
	}
	
	public static void deleteEventRecurring(long lEventID, Context context)
	{
		deleteEvent(lEventID, 0, context);
	}
	
	/**
	 * Ends a recurring event before lFromDate, so the instances from then on are gone. From its
	 * first instance on, that is the whole event.
	 */
	public static void deleteEventRecurringFuture(long lEventID, long lFromDate, Context context)
	{
		if (DB == null && initialize(context) == false)
			return;
		
		String sRRule = null;
		long lStartDate = 0;
		Cursor cursor = DB.getEvent(lEventID);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				lStartDate = cursor.getLong(3);
				sRRule = cursor.getString(11);
			}
			cursor.close();
		}
		
		if (sRRule == null || sRRule.length() == 0 || lFromDate <= lStartDate)
		{
			DB.deleteEvent(lEventID);
			return;
		}
		
		RecurringHelper recurringHelper = new RecurringHelper(sRRule, lStartDate);
		recurringHelper.m_lRecurrenceEndDate = lFromDate - 1;
		recurringHelper.m_iOccurrences = -1;
		
		ContentValues values = new ContentValues();
		values.put("rrule", recurringHelper.toRRule());
		values.put("modifiedHH", System.currentTimeMillis());
		values.put("modifiedForAndroid", System.currentTimeMillis());
		DB.updateEvent(lEventID, values);
		
		// The instances are built again from the shortened rule
		DB.deleteInternalEvent_Master(lEventID);
		DB.addInternalEvent(lEventID);
		
		if (AlarmDB != null)
			AlarmDB.deleteEventAlarm(lEventID);
	}
	
	/**
	 * Asks about the event of the instance lInternalEventID: a recurring one this instance or all
	 * of them. Calls back with DialogInterface.BUTTON_POSITIVE once deleted.
	 */
	public static void deleteEventConfirm(final long lInternalEventID, final Context context, final DejaLink.GenericCallback callback, int iThemeID)
	{
		if (DB == null && initialize(context) == false)
			return;
		
		final long lEventID = DB.getEventIdFromInternalEventId(lInternalEventID);
		String sSubject = null;
		long lRecurringParentID = 0;
		
		Cursor cursor = DB.getInternalEvent(lInternalEventID, true);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				sSubject = getString(cursor, "subject");
				lRecurringParentID = getLong(cursor, "recurring_parentId");
			}
			cursor.close();
		}
		
		if (lRecurringParentID == 0)
		{
			confirmDelete(context, iThemeID, sSubject, new Runnable()
			{
				public void run()
				{
					deleteEvent(lEventID, lInternalEventID, context);
					onDeleted(callback, DialogInterface.BUTTON_POSITIVE);
				}
			});
		}
		else
		{
			confirmDeleteRecurring(context, iThemeID, sSubject, new Runnable()
			{
				public void run()
				{
					deleteEventInstanceByID(lEventID, lInternalEventID, context);
					onDeleted(callback, DialogInterface.BUTTON_POSITIVE);
				}
			}, new Runnable()
			{
				public void run()
				{
					deleteEventRecurring(lEventID, context);
					onDeleted(callback, DialogInterface.BUTTON_POSITIVE);
				}
			});
		}
	}
	
	/**
	 * For the event screen: calls back with the number of events deleted (1).
	 */
	public static void deleteEventConfirm(final long lEventID, final long lInternalEventID, final Context context, final DejaLink.GenericCallback callback, int iThemeID)
	{
		confirmDelete(context, iThemeID, getEventSubject(lEventID), new Runnable()
		{
			public void run()
			{
				deleteEvent(lEventID, lInternalEventID, context);
				onDeleted(callback, 1);
			}
		});
	}
	
	/**
	 * For the event screen: this instance (the one that started at lOriginalStartDate) or all of
	 * them. Calls back with the number of events deleted (1).
	 */
	public static void deleteEventRecurringConfirm(final long lEventID, final long lOriginalStartDate, final Context context, final DejaLink.GenericCallback callback, int iThemeID)
	{
		confirmDeleteRecurring(context, iThemeID, getEventSubject(lEventID), new Runnable()
		{
			public void run()
			{
				deleteEventInstance(lEventID, lOriginalStartDate, context);
				onDeleted(callback, 1);
			}
		}, new Runnable()
		{
			public void run()
			{
				deleteEventRecurring(lEventID, context);
				onDeleted(callback, 1);
			}
		});
	}
	
	/**
	 * Deletes the task and its alarm.
	 */
	public static void deleteTask(long lTaskID, Context context)
	{
		if (DB == null && initialize(context) == false)
			return;
		
		DB.deleteTask(lTaskID);
		
		if (AlarmDB != null)
			AlarmDB.deleteTaskAlarm(lTaskID);
	}
	
	/**
	 * Calls back with the number of tasks deleted (1); the task screens close on it.
	 */
	public static void deleteTaskConfirm(final long lTaskID, final Context context, final DejaLink.GenericCallback callback, int iThemeID)
	{
		String sSubject = null;
		
		if (DB != null)
		{
			Cursor cursor = DB.getTask(lTaskID);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
					sSubject = getString(cursor, "subject");
				cursor.close();
			}
		}
		
		confirmDelete(context, iThemeID, sSubject, new Runnable()
		{
			public void run()
			{
				deleteTask(lTaskID, context);
				onDeleted(callback, 1);
			}
		});
	}
	
	public static void deleteMemo(Context context, long lMemoID)
	{
		if (DB != null || initialize(context))
			DB.deleteMemo(lMemoID);
	}
	
	public static void deleteMemoConfirm(final Context context, final long lMemoID, String sSubject, final DejaLink.GenericCallback callback)
	{
		confirmDelete(context, 0, sSubject, new Runnable()
		{
			public void run()
			{
				deleteMemo(context, lMemoID);
				onDeleted(callback, DialogInterface.BUTTON_POSITIVE);
			}
		});
	}
	
	public static void deleteExpense(Context context, long lExpenseID)
	{
		if (DB != null || initialize(context))
			DB.deleteExpense(lExpenseID);
	}
	
	public static void deleteExpenseConfirm(final Context context, final long lExpenseID, String sCaption, final DejaLink.GenericCallback callback)
	{
		confirmDelete(context, 0, sCaption, new Runnable()
		{
			public void run()
			{
				deleteExpense(context, lExpenseID);
				onDeleted(callback, DialogInterface.BUTTON_POSITIVE);
			}
		});
	}
	
	public static void deleteHistory(Context context, long lHistoryID)
	{
		if (DB != null || initialize(context))
			History.delete(lHistoryID);
	}
	
	public static void deleteHistoryConfirm(final Context context, final long lHistoryID, String sName, final DejaLink.GenericCallback callback)
	{
		confirmDelete(context, 0, sName, new Runnable()
		{
			public void run()
			{
				deleteHistory(context, lHistoryID);
				onDeleted(callback, DialogInterface.BUTTON_POSITIVE);
			}
		});
	}
	
	public static void deleteCategory(Context context, long lCategoryID)
	{
		if (DB != null || initialize(context))
			DB.deleteCategory(lCategoryID);
	}
	
	public static void deleteCategoryConfirm(final Context context, final long lCategoryID, String sName, final DejaLink.GenericCallback callback)
	{
		confirmDelete(context, 0, sName, new Runnable()
		{
			public void run()
			{
				deleteCategory(context, lCategoryID);
				onDeleted(callback, DialogInterface.BUTTON_POSITIVE);
			}
		});
	}
	
	public static void deleteTemplate(Context context, long lTemplateID)
	{
		if (DB != null || initialize(context))
			DB.deleteTemplate(lTemplateID);
	}
	
	public static void deleteTemplateConfirm(final Context context, final long lTemplateID, String sName, final DejaLink.GenericCallback callback)
	{
		confirmDelete(context, 0, sName, new Runnable()
		{
			public void run()
			{
				deleteTemplate(context, lTemplateID);
				onDeleted(callback, DialogInterface.BUTTON_POSITIVE);
			}
		});
	}
	
	//================================================================================
	//             Alarms
	//================================================================================
	
	public static void dismissEventAlarm(Context context, long lAlarmID, long lEventID, long lInternalEventID)
	{
		if (AlarmDB == null)
			openAlarmDatabase(context);
		if (AlarmDB == null)
			return;
		
		AlarmDB.dismissEvent(DB, lAlarmID, lEventID, lInternalEventID);
		EventAlarm.dismissNotificationMgr(context, lAlarmID);
		DejaLink.startSetNextAlarm(context, false);
	}
	
	public static void snoozeEventAlarm(Context context, long lAlarmID, long lEventID, long lInternalEventID, long lSnoozeTime)
	{
		if (AlarmDB == null)
			openAlarmDatabase(context);
		if (AlarmDB == null)
			return;
		
		AlarmDB.snoozeEvent(DB, lAlarmID, lEventID, lInternalEventID, lSnoozeTime);
		EventAlarm.dismissNotificationMgr(context, lAlarmID);
		DejaLink.startSetNextAlarm(context, false);
	}
	
	public static void dismissTaskAlarm(Context context, long lAlarmID, long lTaskID)
	{
		if (AlarmDB == null)
			openAlarmDatabase(context);
		if (AlarmDB == null)
			return;
		
		AlarmDB.dismissTask(DB, lAlarmID, lTaskID);
		TaskAlarm.dismissNotificationMgr(context, lAlarmID);
		DejaLink.startSetNextAlarm(context, false);
	}
	
	public static void snoozeTaskAlarm(Context context, long lAlarmID, long lTaskID, long lSnoozeTime)
	{
		if (AlarmDB == null)
			openAlarmDatabase(context);
		if (AlarmDB == null)
			return;
		
		AlarmDB.snoozeTask(DB, lAlarmID, lTaskID, lSnoozeTime);
		TaskAlarm.dismissNotificationMgr(context, lAlarmID);
		DejaLink.startSetNextAlarm(context, false);
	}
	
	/**
	 * Snoozes the alarm lAlarmID, an event's or a task's, for lSnoozeTime milliseconds.
	 */
	public static void snoozeAlarm(Context context, long lAlarmID, long lSnoozeTime)
	{
		if (AlarmDB == null)
			openAlarmDatabase(context);
		if (AlarmDB == null)
			return;
		
		int iRecordType = 0;
		long lParentID = 0;
		long lParentID2 = 0;
		Cursor cursor = AlarmDB.getAlarmByID(lAlarmID);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				iRecordType = cursor.getInt(AlarmDatabase.AlarmEntry.COL_RECORD_TYPE);
				lParentID = cursor.getLong(AlarmDatabase.AlarmEntry.COL_PARENTID);
				lParentID2 = cursor.getLong(AlarmDatabase.AlarmEntry.COL_PARENTID2);
			}
			cursor.close();
		}
		
		if (iRecordType == 2)
			snoozeEventAlarm(context, lAlarmID, lParentID, lParentID2, lSnoozeTime);
		else if (iRecordType == 3)
			snoozeTaskAlarm(context, lAlarmID, lParentID, lSnoozeTime);
		else
			Log.d(TAG, "snoozeAlarm(" + lAlarmID + ") alarm not found");
	}
	
	//================================================================================
	//             Sync
	//================================================================================
	
	public static boolean isPlanPlus(Context context)
	{
		return "planplus".equalsIgnoreCase(BuildConfig.FLAVOR);
	}
	
	/**
	 * Cloud sync (sync type 8) that runs on every change: push sync always (1), or only on Wi-Fi
	 * (3), and only while there is a network.
	 */
	public static boolean isCloudPushSync(Context context)
	{
		if (getPrefLong(context, "syncType", 8) != 8)
			return false;
		
		long lPushSync = getPrefLong(context, "pushSync", 1);
		if (lPushSync != 1 && !(lPushSync == 3 && isWifiEnabled(context)))
			return false;
		
		return isInternetAvailable(context);
	}
	
	public static void runCloudPushSync(Context context)
	{
		if (CloudSyncService.Instance != null && CloudSyncService.Instance.isSyncing())
			setPrefLong(context, "cloudSyncOnConnect", 1);
		else
			CloudSyncService.startSync(context, 'P', "App.runCloudPushSync()");
	}
	
	public static boolean isPlanPlusAutoSync(Context context)
	{
		return getPrefLong(context, "syncType", 8) == 9 && getPrefLong(context, "planPlusAutoSync") == 1;
	}
	
	/**
	 * Picks the phone's default contact account and calendar for the sync, when none is chosen yet.
	 */
	public static void setDefaultAccounts(Context context)
	{
		try
		{
			if (useContact20() && getPrefStr(context, "accountContactList", null) == null)
			{
				ArrayList<AndroidAccount> accounts = ContactsSync.getContactAccounts(context, true);
				int iDefault = ContactsSync.getDefaultContactAccount(context, accounts);
				if (iDefault >= 0 && iDefault < accounts.size())
				{
					String sAccount = accounts.get(iDefault).m_sAccountType + ";" + accounts.get(iDefault).m_sAccountName;
					setPrefStr(context, "accountContactDefault", sAccount);
					setPrefStr(context, "accountContactList", sAccount);
				}
			}
			
			if (useCalendar20() && getPrefStr(context, "calendarAccountIds", null) == null)
			{
				long lCalendarID = CalendarSync.getDefaultCalendarId(context);
				if (lCalendarID > 0)
				{
					setPrefLong(context, "calendarId", lCalendarID);
					setPrefStr(context, "calendarAccountIds", Long.toString(lCalendarID));
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "setDefaultAccounts()", e);
		}
	}
	
	//================================================================================
	//             Logging
	//================================================================================
	
	/**
	 * Turns logging on (for 48 hours when it was off) or off.
	 */
	public static void enableLogging(boolean bEnable)
	{
		long lLevel = bEnable ? Log.kBasicLogLevel : Log.kNoLogLevel;
		
		if (bEnable == false)
			setPrefLong("logEndTime", 0);
		else if (getPrefLong("logging", 0) <= 0)
			setPrefLong("logEndTime", System.currentTimeMillis() + 172800000);	// 48 hours
		
		setPrefLong("logging", lLevel);
		if (m_cContext != null)
			setLocalSetting(m_cContext, "logging", lLevel);
		
		Log.setLogLevel(lLevel);
	}
	
	/**
	 * Makes the log ready where the database may not be open (sync adapters, receivers): the log
	 * level comes from the device then.
	 */
	public static void verifyLogging(Context context)
	{
		getStorageLocation(context);
		Log.init(context);
		
		if (DB == null)
			Log.setLogLevel(getLocalSetting(context, "logging", Log.kNoLogLevel));
	}
	
	public static int getInstallMarket()
	{
		return BuildSettings.INSTALL_MARKET;
	}
	
	//================================================================================
	//             Device
	//================================================================================
	
	public static int GetSdkVersion()
	{
		return Build.VERSION.SDK_INT;
	}
	
	public static DisplayMetrics getDisplayMetrics(Context context)
	{
		return context.getResources().getDisplayMetrics();
	}
	
	public static boolean isLandscape(Context context)
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	public static boolean useContact20()
	{
		return GetSdkVersion() >= Build.VERSION_CODES.ECLAIR;
	}
	
	public static boolean useCalendar20()
	{
		return GetSdkVersion() >= Build.VERSION_CODES.ECLAIR;
	}
	
	public static boolean isNativeContactsSyncable(Context context)
	{
		return useContact20() && !isBlackBerry(context) && !isChrome();
	}
	
	public static boolean isNativeCalendarSyncable(Context context)
	{
		return useCalendar20() && !isBlackBerry(context) && !isChrome();
	}
	
	public static boolean isNativeSyncSupported()
	{
		if (m_cContext == null)
			return useContact20() && !isChrome();
		
		return isNativeContactsSyncable(m_cContext) || isNativeCalendarSyncable(m_cContext);
	}
	
	/**
	 * DejaConnect syncs over the USB debugging connection of a PC.
	 */
	public static boolean isDejaConnectSupported()
	{
		return !isChrome() && !isBBPlaybook() && (m_cContext == null || !isBlackBerry(m_cContext));
	}
	
	public static boolean isRingtoneSupported()
	{
		return useContact20() && !isNook() && !isNookHD() && !isKindleFire() && !isBBPlaybook();
	}
	
	public static boolean isCallSupported()
	{
		return m_cContext != null && m_cContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
	
	public static boolean hasPermission(Context context, String sPermission)
	{
		if (GetSdkVersion() < Build.VERSION_CODES.M)
			return true;
		
		return context.checkSelfPermission(sPermission) == PackageManager.PERMISSION_GRANTED;
	}
	
	public static boolean hasPermission(Context context, String[] sPermissions)
	{
		if (sPermissions == null)
			return true;
		
		for (String sPermission : sPermissions)
		{
			if (hasPermission(context, sPermission) == false)
				return false;
		}
		
		return true;
	}
	
	/**
	 * The answer comes back to the activity's onRequestPermissionsResult with iRequestCode.
	 */
	public static void requestPermission(Activity activity, String[] sPermissions, int iRequestCode)
	{
		activity.requestPermissions(sPermissions, iRequestCode);
	}
	
	public static boolean isApplicationInstalled(Context context, String sPackageName)
	{
		try
		{
			context.getPackageManager().getPackageInfo(sPackageName, 0);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public static boolean isGooglePlayServicesAvailable(Context context)
	{
		return isApplicationInstalled(context, "com.google.android.gms");
	}
	
	public static boolean isInternetAvailable(Context context)
	{
		ConnectivityManager cConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cConnectivityManager == null)
			return false;
		
		NetworkInfo cNetworkInfo = cConnectivityManager.getActiveNetworkInfo();
		return cNetworkInfo != null && cNetworkInfo.isConnected();
	}
	
	public static boolean isWifiEnabled(Context context)
	{
		WifiManager cWifiManager = (WifiManager) getAppContext(context).getSystemService(Context.WIFI_SERVICE);
		
		return cWifiManager != null && cWifiManager.isWifiEnabled();
	}
	
	/**
	 * USB debugging, needed by DejaConnect.
	 */
	public static boolean isDebuggingEnabled(Context context)
	{
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
	}
	
	public static boolean isInstalledToSdcard(Context context)
	{
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
	}
	
	public static boolean isMotoBlur(Context context)
	{
		return isMotorola() && isApplicationInstalled(context, "com.motorola.blur.service.main");
	}
	
	public static boolean isBlackBerry(Context context)
	{
		// The Android runtimes of BlackBerry 10 and the PlayBook, both older than Android 5; the
		// later BlackBerry phones are plain Android devices.
		return isManufacturer("RIM") || (isManufacturer("BlackBerry") && GetSdkVersion() < Build.VERSION_CODES.LOLLIPOP);
	}
	
	public static boolean isBBPlaybook()
	{
		return modelContains("PlayBook");
	}
	
	public static boolean isNook()
	{
		return (isManufacturer("BarnesAndNoble") || "nook".equalsIgnoreCase(Build.BRAND)) && !isNookHD();
	}
	
	public static boolean isNookHD()
	{
		return (isManufacturer("BarnesAndNoble") || "nook".equalsIgnoreCase(Build.BRAND)) && (isModel("BNTV400") || isModel("BNTV600"));
	}
	
	public static boolean isKindleFire()
	{
		return isManufacturer("Amazon") && (modelStartsWith("Kindle") || modelStartsWith("KF"));
	}
	
	public static boolean isChrome()
	{
		return "chromium".equalsIgnoreCase(Build.BRAND) || isManufacturer("chromium") || (Build.DEVICE != null && Build.DEVICE.endsWith("_cheets"));
	}
	
	public static boolean isMotorola()
	{
		return isManufacturer("motorola");
	}
	
	public static boolean isMotorolaI1()
	{
		return isMotorola() && isModel("i1");
	}
	
	public static boolean isMotorolaTitanium()
	{
		return isMotorola() && (isModel("i867") || modelContains("Titanium"));
	}
	
	public static boolean isDroidX()
	{
		return isModel("DROIDX") || isModel("DROID X");
	}
	
	public static boolean isDroid2()
	{
		return modelStartsWith("DROID2") || modelStartsWith("DROID 2");
	}
	
	public static boolean isDroidPro()
	{
		return isModel("DROID PRO") || isModel("DROIDPRO");
	}
	
	public static boolean isBionic()
	{
		return modelContains("BIONIC");
	}
	
	public static boolean isAtrix()
	{
		return modelStartsWith("MB860") || modelContains("ATRIX");
	}
	
	public static boolean isPhoton()
	{
		return modelStartsWith("MB855") || modelContains("PHOTON");
	}
	
	public static boolean isXoom()
	{
		return modelContains("Xoom");
	}
	
	public static boolean isEpic()
	{
		return isModel("SPH-D700");
	}
	
	public static boolean isXperia()
	{
		return modelContains("Xperia") || modelStartsWith("X10");
	}
	
	public static boolean isXperiaMini()
	{
		return modelStartsWith("E10") || (isXperia() && modelContains("mini"));
	}
	
	public static boolean isGalaxyNexus()
	{
		return isModel("Galaxy Nexus");
	}
	
	public static boolean isGalaxyNote()
	{
		return modelStartsWith("GT-N7") || modelStartsWith("SGH-I717") || modelContains("Galaxy Note");
	}
	
	public static boolean isGalaxyS2()
	{
		return modelStartsWith("GT-I9100") || modelStartsWith("SGH-I777") || modelStartsWith("SPH-D710") || modelStartsWith("SGH-T989");
	}
	
	public static boolean isGalaxyS4()
	{
		return modelStartsWith("GT-I95") || modelStartsWith("SGH-I337") || modelStartsWith("SCH-I545") || modelStartsWith("SPH-L720") || modelStartsWith("SGH-M919");
	}
	
	public static boolean isGalaxyTab()
	{
		return modelStartsWith("GT-P") || modelStartsWith("SCH-I800") || modelContains("Galaxy Tab");
	}
	
	public static boolean isHTCDream()
	{
		return "dream".equalsIgnoreCase(Build.DEVICE) || modelContains("HTC Dream");
	}
	
	public static boolean isHTCOneX()
	{
		return isManufacturer("HTC") && modelContains("One X");
	}
	
	public static boolean isHTCOne()
	{
		return isManufacturer("HTC") && modelContains("One") && !isHTCOneX();
	}
	
	public static boolean isMyTouch4G()
	{
		return modelContains("myTouch 4G") || "glacier".equalsIgnoreCase(Build.DEVICE);
	}
	
	public static boolean isO2A()
	{
		return isModel("O2A");
	}
	
	public static boolean isESI()
	{
		return isManufacturer("ESI");
	}
	
	public static boolean isBlackPhone()
	{
		return isManufacturer("SGP") || isModel("BP1");
	}
	
	/**
	 * HTC's own calendar, which keeps its own columns.
	 */
	public static boolean useHTC_Sense()
	{
		return isManufacturer("HTC");
	}
	
	//================================================================================
	//             User interface helpers
	//================================================================================
	
	public static void copyToClipboard(Context context, String sText)
	{
		ClipboardManager cClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		
		if (cClipboard != null)
			cClipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), sText));
	}
	
	public static Intent getMapIntent(Context context, String sLocation)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(sLocation == null ? "" : sLocation)));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		return intent;
	}
	
	public static void launchMap(Context context, String sLocation)
	{
		startMapActivity(context, getMapIntent(context, sLocation));
	}
	
	/**
	 * Shows the place on a map; without its coordinates (0, 0) it is looked up by name.
	 */
	public static void launchMap(Context context, String sName, double dLatitude, double dLongitude)
	{
		if (dLatitude == 0 && dLongitude == 0)
		{
			launchMap(context, sName);
			return;
		}
		
		String sPoint = Double.toString(dLatitude) + "," + Double.toString(dLongitude);
		String sLabel = (sName == null || sName.length() == 0) ? "" : "(" + Uri.encode(sName) + ")";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + sPoint + "?q=" + sPoint + sLabel));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		startMapActivity(context, intent);
	}
	
	public static void showKeyboard(Context context, Window window, boolean bShow)
	{
		if (window == null)
			return;
		
		if (bShow)
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		else
		{
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			InputMethodManager cInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (cInputMethodManager != null)
				cInputMethodManager.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);
		}
	}
	
	/**
	 * Switches the app to the language (and country, may be null or empty).
	 */
	public static void changeLanguage(Context context, String sLanguageCode, String sLanguageCountry)
	{
		if (sLanguageCode == null)
			return;
		
		Locale locale = new Locale(sLanguageCode, sLanguageCountry == null ? "" : sLanguageCountry);
		Locale.setDefault(locale);
		
		updateLocale(context.getResources(), locale);
		if (getAppContext(context) != context)
			updateLocale(getAppContext(context).getResources(), locale);
	}
	
	/**
	 * The country of the app's language.
	 */
	public static String getCountryCode()
	{
		return Locale.getDefault().getCountry();
	}
	
	/**
	 * Creates the text to speech helper once. It stays null where text to speech cannot start.
	 */
	public static void initializeTTS(Context context)
	{
		if (m_cTTSHelper != null)
			return;
		
		try
		{
			m_cTTSHelper = new TTSHelper(context);
		}
		catch (Exception e)
		{
			Log.e(TAG, "initializeTTS()", e);
			m_cTTSHelper = null;
		}
	}
	
	//================================================================================
	//             Private helpers
	//================================================================================
	
	/**
	 * Keeps the application context. Another one means another process (in tests another
	 * application): the databases of the old one are closed and the storage is worked out anew.
	 */
	private static void useContext(Context context)
	{
		if (context == null)
			return;
		
		Context cAppContext = context.getApplicationContext();
		if (cAppContext == m_cContext)
			return;
		
		synchronized (App.class)
		{
			if (cAppContext == null)
			{
				if (m_cContext == null)
					m_cContext = context;
				return;
			}
			if (cAppContext == m_cContext)
				return;
			
			if (m_cContext != null)
			{
				closeDatabase();
				if (AlarmDB != null)
				{
					AlarmDB.closeDatabase();
					AlarmDB = null;
				}
				// The alarms it handed to its AlarmManager are not in the new one's
				AlarmDatabase.m_hashScheduledAlarms41.clear();
			}
			
			m_cContext = cAppContext;
			m_sStorageLocation = null;
			m_i24Hour = -1;
			Log.init(cAppContext, true);
		}
	}
	
	private static Context getAppContext(Context context)
	{
		Context cAppContext = context.getApplicationContext();
		
		return (cAppContext != null) ? cAppContext : context;
	}
	
	private static String getSubFolder(Context context, String sFolder)
	{
		String sLocation = getStorageLocation(context);
		
		if (sLocation == null)
			return null;
		
		return sLocation + sFolder;
	}
	
	/**
	 * Moves the app's files to the storage the settings now name, then opens the databases there.
	 */
	private static synchronized void moveAppStorage(Context context)
	{
		String sOldLocation = getStorageLocation(context);
		String sNewLocation = getStorageLocation(context, true);
		
		Log.d(TAG, "moveAppStorage() " + sOldLocation + " -> " + sNewLocation);
		
		if (sOldLocation != null && sOldLocation.equals(sNewLocation) == false)
		{
			String sPassword = (DB != null) ? DB.m_sEncryptionPassword : null;
			
			closeDatabase();
			if (AlarmDB != null)
			{
				AlarmDB.closeDatabase();
				AlarmDB = null;
			}
			
			File fileOld = new File(sOldLocation);
			if (fileOld.exists() && moveFiles(fileOld, new File(sNewLocation)))
				Log.d(TAG, "moveAppStorage() moved");
			
			Log.init(context, true);
			openDatabase(context, sPassword);
			openAlarmDatabase(context);
		}
	}
	
	/**
	 * Copies the files of folder fileFrom into fileTo, and deletes them once every copy worked.
	 */
	private static boolean moveFiles(File fileFrom, File fileTo)
	{
		File[] files = fileFrom.listFiles();
		boolean bResult = true;
		
		fileTo.mkdirs();
		
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
					bResult = moveFiles(file, new File(fileTo, file.getName())) && bResult;
				else if (Utility.copyFile(file.getAbsolutePath(), new File(fileTo, file.getName()).getAbsolutePath(), true))
					file.delete();
				else
					bResult = false;
			}
		}
		
		if (bResult)
			fileFrom.delete();
		
		return bResult;
	}
	
	/**
	 * Opens both databases again from the current storage location, with the password in use.
	 */
	private static synchronized void reopenDatabases(Context context)
	{
		String sPassword = (DB != null) ? DB.m_sEncryptionPassword : null;
		
		closeDatabase();
		if (AlarmDB != null)
		{
			AlarmDB.closeDatabase();
			AlarmDB = null;
		}
		
		if (sPassword != null)
			openDatabase(context, sPassword);
		else
			initialize(context);
		openAlarmDatabase(context);
	}
	
	private static boolean isSameDay(long lTime, boolean bAllDay, int iDaysFromToday)
	{
		Calendar calDay = Calendar.getInstance();
		calDay.add(Calendar.DAY_OF_MONTH, iDaysFromToday);
		
		Calendar calTime = bAllDay ? Calendar.getInstance(TimeZone.getTimeZone("UTC")) : Calendar.getInstance();
		calTime.setTimeInMillis(lTime);
		
		return calTime.get(Calendar.YEAR) == calDay.get(Calendar.YEAR) &&
			   calTime.get(Calendar.MONTH) == calDay.get(Calendar.MONTH) &&
			   calTime.get(Calendar.DAY_OF_MONTH) == calDay.get(Calendar.DAY_OF_MONTH);
	}
	
	private static String getEventSubject(long lEventID)
	{
		String sSubject = null;
		
		if (DB != null)
		{
			Cursor cursor = DB.getEvent(lEventID);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
					sSubject = getString(cursor, "subject");
				cursor.close();
			}
		}
		
		return sSubject;
	}
	
	private static String getString(Cursor cursor, String sColumn)
	{
		int iColumn = cursor.getColumnIndex(sColumn);
		
		return (iColumn >= 0) ? cursor.getString(iColumn) : null;
	}
	
	private static long getLong(Cursor cursor, String sColumn)
	{
		int iColumn = cursor.getColumnIndex(sColumn);
		
		return (iColumn >= 0) ? cursor.getLong(iColumn) : 0;
	}
	
	private static Context getDialogContext(Context context, int iThemeID)
	{
		if (iThemeID != 0)
			return BaseActivity.getDialogContext11(context, iThemeID);
		
		return context;
	}
	
	/**
	 * "Delete "sName"?" with No and Yes; onYes runs on Yes.
	 */
	static void confirmDelete(Context context, int iThemeID, String sName, final Runnable onYes)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext(context, iThemeID));
		builder.setTitle(R.string.Delete);
		builder.setMessage(Utility.getString(context.getString(R.string.confirm_delete_item), sName == null ? "" : sName));
		builder.setNegativeButton(R.string.No, null);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int iWhich)
			{
				onYes.run();
			}
		});
		builder.show();
	}
	
	/**
	 * The same for a recurring record: this instance, all instances or cancel.
	 */
	private static void confirmDeleteRecurring(Context context, int iThemeID, String sName, final Runnable onThisInstance, final Runnable onAllInstances)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext(context, iThemeID));
		builder.setTitle(R.string.Delete);
		builder.setMessage(Utility.getString(context.getString(R.string.confirm_delete_item), sName == null ? "" : sName));
		builder.setPositiveButton(R.string.recurring_this_instance, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int iWhich)
			{
				onThisInstance.run();
			}
		});
		builder.setNeutralButton(R.string.recurring_all_instances, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int iWhich)
			{
				onAllInstances.run();
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		builder.show();
	}
	
	private static void onDeleted(DejaLink.GenericCallback callback, int iResult)
	{
		if (callback != null)
			callback.onComplete(iResult);
	}
	
	private static void startMapActivity(Context context, Intent intent)
	{
		try
		{
			context.startActivity(intent);
		}
		catch (Exception e)
		{
			Log.e(TAG, "launchMap()", e);
		}
	}
	
	@SuppressWarnings("deprecation")
	private static void updateLocale(Resources resources, Locale locale)
	{
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}
	
	private static boolean isManufacturer(String sName)
	{
		return Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase(sName);
	}
	
	private static boolean isModel(String sModel)
	{
		return Build.MODEL != null && Build.MODEL.equalsIgnoreCase(sModel);
	}
	
	private static boolean modelStartsWith(String sPrefix)
	{
		return Build.MODEL != null && Build.MODEL.toUpperCase(Locale.US).startsWith(sPrefix.toUpperCase(Locale.US));
	}
	
	private static boolean modelContains(String sText)
	{
		return Build.MODEL != null && Build.MODEL.toUpperCase(Locale.US).contains(sText.toUpperCase(Locale.US));
	}
}
