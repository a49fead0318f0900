package com.zaldanix.clusbsync;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import net.zetetic.database.sqlcipher.SQLiteConnection;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;

/**
 * Owns the SQLiteDatabaseHelper for the file at mFullDatabasePath. mOpenValidDb is set to true
 * only at the very end of a complete onCreate pass, so callers can use it to tell a fully prepared
 * database from a half-opened one.
 */
public class ClSqlDatabase {
	public String                      mDatabasePath     = null;
	private String                     mFullDatabasePath = null;
	public SQLiteDatabaseHelper        mySqlDatabaseHelper = null;
	
	private Context                 mContext = null;
	
	private Hashtable<String, Boolean> m_hashTables      = null;
	private ArrayList<TableBase>       m_arrayTables     = new ArrayList<TableBase>();
	
	public boolean                     mOpenValidDb       = false;
	public long                        m_lDbOpenedTime    = 0L;

 	protected            String        m_sEncryptionPassword    = null;

	/**
	 * Opens or creates the database, then brings its schema, preferences and default data up to
	 * date. It returns false, with no helper left open, in three cases: a previously created file
	 * has gone missing, encryption is on and the key is null or empty, or any step throws. The l*
	 * timers only feed the summary log line at the end.
	 */
	public boolean onCreate(String sDatabaseEncryptionKey) {
		long lBackupTime = 0, lLoadEncryptionLibs = 0, lCreateTables = 0, lDeleteBackup = 0, lCreateDefaults = 0, lTryOpen = 0, lMapTables = 0, lMapTables2 = 0, lUpdateDB = 0, lLoadPrefs = 0;

		try {
			File file = new File(mDatabasePath);

			boolean bDatabaseExisted = file.exists();
			
			File filePicturesFolder  = new File(App.getStorageLocationPictures(mContext));
			File fileLocationPicturesFolder  = new File(App.getStorageLocationLocationPictures(mContext));
			File fileAttachmentsFolder  = new File(App.getStorageLocationAttachments(mContext));
	
			if (!bDatabaseExisted) {
				// File.mkdir creates one directory level only. The parent of each folder made here
				// must already exist, or mkdir quietly returns false.
				file.mkdir();
			}
			if (!filePicturesFolder.exists()) {
				filePicturesFolder.mkdir();
				// The marker text file and the MediaScan call happen only when the folder did not
				// exist before, and only on SDK 11 or later.
				if (App.GetSdkVersion() >= 11) {
					Utility.stringToFile(filePicturesFolder.getPath() + "/pictures.txt", "Contact Pictures Folder");
					MediaScan.scanFile(mContext, filePicturesFolder.getPath() + "/pictures.txt");
				}
			}
			if (!fileLocationPicturesFolder.exists()) {
				fileLocationPicturesFolder.mkdir();
				if (App.GetSdkVersion() >= 11) {
					Utility.stringToFile(fileLocationPicturesFolder.getPath() + "/pictures.txt", "Location Pictures Folder");
					MediaScan.scanFile(mContext, fileLocationPicturesFolder.getPath() + "/pictures.txt");
				}
			}
			if (!fileAttachmentsFolder.exists()) {
				fileAttachmentsFolder.mkdir();
				if (App.GetSdkVersion() >= 11) {
					Utility.stringToFile(fileAttachmentsFolder.getPath() + "/attachments.txt", "Attachments Folder");
					MediaScan.scanFile(mContext, fileAttachmentsFolder.getPath() + "/attachments.txt");
				}
			}
			
			// From here on bDatabaseExisted refers to the database file itself, not the folder. It
			// decides whether a missing contacts table counts as corruption further down.
			file = new File(mFullDatabasePath);
			bDatabaseExisted = file.exists();
			
			// Reset first so that every early return below leaves the flag false.
			mOpenValidDb = false;
			
			//A database was created before but the file is gone now
			if (App.getLocalSetting(mContext, "dbCreated", 0L) == 1L) {
				if (!bDatabaseExisted) {
					Log.logToFile("logErrors.txt", "Missing database detected");
					Log.d("ClSqlDatabase", "Missing database detected");
					
					//Debugging
					Log.logDirectory(App.getStorageLocationDb(mContext));
					File fileIndicator;
					fileIndicator = new File(App.getStorageLocationDb(mContext) + "db_missing.txt");
					fileIndicator.createNewFile();
					
					return(false);
				}
			}
			
			// Close any earlier helper before reopening, so the file is not held by two
			// connections at once.
			if (mySqlDatabaseHelper != null) {
				Log.d("ClSqlDatabase", "mySqlDatabaseHelper is not null");
				mySqlDatabaseHelper.close();
				mySqlDatabaseHelper = null;
			}
			
			Log.d("ClSqlDatabase", "onCreate() opening SQL database");

			if (useEncryption(mContext)) {
				Log.startTimer();
				loadEncryptionLibs(mContext);
				lLoadEncryptionLibs = Log.endTimer();
				
				// With encryption on and no key, the method returns before openOrCreateDatabase is
				// called, so no file is created.
				if (sDatabaseEncryptionKey == null || sDatabaseEncryptionKey.length() <= 0) {
					// Do nothing if we don't have a password
					mOpenValidDb = false;
					return(false);
				}

				try {
					mySqlDatabaseHelper = SQLiteDatabaseHelper.openOrCreateDatabase(mFullDatabasePath, sDatabaseEncryptionKey, null);
				} catch (Exception e) {
					Log.e("ClSqlDatabase", "Failed to open encrypted db", e);
					Log.d("ClSqlDatabase", "Attempting to upgrade db to latest format");
					
					mySqlDatabaseHelper = SQLiteDatabaseHelper.openOrCreateDatabase(mFullDatabasePath, sDatabaseEncryptionKey, null, new SQLiteDatabaseHook() {
						public void preKey(SQLiteConnection database){

						}

						public void postKey(SQLiteConnection database){
							database.executeRaw("PRAGMA cipher_migrate;", null, null);
						}
					});
				}
			} else {
				// Unencrypted only: when the SQL version differs from the last recorded one, a
				// copy named <base>_openbackup.db is made before opening. That copy is deleted
				// after a good open, or kept as <base>_openbackup_failed.db when the file turns
				// out corrupt.
				if (!getSQLVersion().equalsIgnoreCase(getLastSQLVersion(getContext()))) {
					Log.startTimer();
					App.backupDatabase(mContext, App.getBaseDatabaseNameNoExtension(getContext()) + "_openbackup.db");
					lBackupTime = Log.endTimer();
				}
				
				Log.startTimer();
				
				mySqlDatabaseHelper = SQLiteDatabaseHelper.openOrCreateDatabase(mFullDatabasePath, null);
				
				lTryOpen = Log.endTimer();
			}
			
			mySqlDatabaseHelper.setLocale(Locale.getDefault());

			if (mySqlDatabaseHelper != null) {
				//Save the password
				m_sEncryptionPassword = sDatabaseEncryptionKey;
				
				m_hashTables = buildTableMap();

				Log.startTimer();
				// These flags are taken before the CREATE TABLE IF NOT EXISTS statements run.
				// After that every table exists, so these flags are the only record of which
				// tables the file held when it was opened.
				boolean bFoundUserFields     = isTable("userfields");
				boolean bFoundExpenseTypes   = isTable("expense_types");
				boolean bFoundExpenseMethods = isTable("expense_methods");
				boolean bFoundExpenseCurrency= isTable("expense_currency");
				boolean bFoundContacts       = isTable("contacts");
				boolean bFoundPStrings       = isTable("priorityStrings");
				lMapTables = Log.endTimer();
								
				// An existing file without a contacts table is treated as corrupt. It is closed
				// and overwritten with the latest backup if there is one; otherwise the reopen
				// creates a new empty database. The reopen uses the same key.
				if (bDatabaseExisted && !bFoundContacts) {
					Log.logToFile("logErrors.txt", "Corrupt database detected");
					Log.d("ClSqlDatabase", "onCreate() closing SQL database (corrupt)");
					
					if (mySqlDatabaseHelper != null) {
						mySqlDatabaseHelper.close();
						mySqlDatabaseHelper = null;
					}
					
					String mostRecentBackup = App.findLatestBackup(mContext);
					
					if (mostRecentBackup != null && mostRecentBackup.length() > 0) {
						Utility.copyFile(mostRecentBackup, mFullDatabasePath, true);
						Log.logToFile("logErrors.txt", "Restoring from backup database: " + mostRecentBackup);
					} else {
						Log.logToFile("logErrors.txt", "No backup databases to restore from, creating new db");
					}
					
					Log.d("ClSqlDatabase", "onCreate() opening SQL database (corrupt)");
					if (useEncryption(mContext)) {
						mySqlDatabaseHelper = SQLiteDatabaseHelper.openOrCreateDatabase(mFullDatabasePath, sDatabaseEncryptionKey, null);
					} else {
						mySqlDatabaseHelper = SQLiteDatabaseHelper.openOrCreateDatabase(mFullDatabasePath, null);
					}

					mySqlDatabaseHelper.setLocale(Locale.getDefault());					

					m_hashTables  = buildTableMap();

					// Only these two flags are re-read from the restored file. The expense and
					// priorityStrings flags still describe the corrupt file.
					bFoundUserFields = isTable("userfields");
					bFoundContacts = isTable("contacts");

					
					File fileSource = null;
					File fileFailed = null;
					String tmpDatabase = null;
					tmpDatabase = App.getStorageLocationBackups(mContext);
					
					fileSource = new File(tmpDatabase + App.getBaseDatabaseNameNoExtension(getContext()) + "_openbackup.db");
					fileFailed = new File(tmpDatabase + App.getBaseDatabaseNameNoExtension(getContext()) + "_openbackup_failed.db");
					
					// Renaming the open-time backup keeps it out of reach of the delete in the
					// success branch on a later open. Any earlier _failed copy is replaced.
					if (fileSource.exists()) {
						if (fileFailed.exists()) {
							fileFailed.delete();
						}
						
						fileSource.renameTo(fileFailed);
					}
					
					if (!fileFailed.exists()) {
						Log.d("ClSqlDatabase", "Failed to copy backup of corrupted db");
					} else {
						Log.d("ClSqlDatabase", "Copied backup of corruptd db");
					}
				} else {
					//DB opened correctly, delete the backup (if we made one)
					Log.startTimer();
					File fileSource = null;
					String tmpDatabase = null;
					tmpDatabase = App.getStorageLocationBackups(mContext);
					fileSource = new File(tmpDatabase + App.getBaseDatabaseNameNoExtension(getContext()) + "_openbackup.db");
					if (fileSource.exists()) {
						fileSource.delete();
					}
					lDeleteBackup = Log.endTimer();
					
					// Set only on this branch, never after a restore. A later open with the file
					// missing will then stop at the dbCreated check.
					App.setLocalSetting(mContext, "dbCreated", 1L);
				}
				
				// Must run before the m_arrayTables loop, which issues each table's own CREATE
				// statement.
				initializeTables();
				
				//////////////////////////////////////////////////////////////////////////////////
				//Start of table creation
				//////////////////////////////////////////////////////////////////////////////////
				Log.startTimer();
	
				// Every statement here is IF NOT EXISTS, so it does nothing to a table that
				// already exists. Adding a column to one of these strings only affects new
				// databases; existing files get new columns only through the schema update steps
				// below.
				mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS preferences(id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT, value_str TEXT, value_int INTEGER DEFAULT 0);");
				mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS categories(autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, clxcategory TEXT DEFAULT '', color TEXT DEFAULT '', modifiedPC INTEGER DEFAULT 0, modifiedHH INTEGER DEFAULT 0, clxdeleted INTEGER DEFAULT 0, isTask INTEGER DEFAULT 0, isMemo INTEGER DEFAULT 0, isCalendar INTEGER DEFAULT 0, isContact INTEGER DEFAULT 0, accountName TEXT, accountType TEXT, specialCode INTEGER DEFAULT 0, colorIndex INTEGER DEFAULT -1, accountCalendarId INTEGER DEFAULT 0,isExpense INTEGER DEFAULT 0, ringtoneID INTEGER DEFAULT 0, isHistory INTEGER DEFAULT 0, private INTEGER DEFAULT 0, wirelessID TEXT DEFAULT '', eventAlarmID TEXT DEFAULT '', taskAlarmID TEXT DEFAULT '')");
				mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS memos(autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, id TEXT, externalId TEXT, note TEXT DEFAULT '', subject TEXT DEFAULT '', clxcategory TEXT DEFAULT '', modifiedPC INTEGER DEFAULT 0, modifiedHH INTEGER DEFAULT 0, clxdeleted INTEGER DEFAULT 0, recordType INTEGER DEFAULT 4, multiCategory TEXT DEFAULT '', private INTEGER DEFAULT 0, wirelessID TEXT DEFAULT '', newnote TEXT DEFAULT '', multiContactIds TEXT DEFAULT '', multiContactNames TEXT DEFAULT '', sortTime INTEGER DEFAULT 0, hasAttachment INTEGER DEFAULT 0)");
				mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS tasks (autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, id TEXT, alarmDateTime INTEGER DEFAULT 0, completed INTEGER DEFAULT 0, externalId TEXT, location TEXT DEFAULT '', note TEXT DEFAULT '', originalStartTimestamp INTEGER DEFAULT 0, priority INTEGER DEFAULT 2, subject TEXT DEFAULT '', startTimestamp INTEGER DEFAULT 0, clxcategory TEXT DEFAULT '', modifiedPC INTEGER DEFAULT 0, modifiedHH INTEGER DEFAULT 0, clxdeleted INTEGER DEFAULT 0, recordType INTEGER DEFAULT 3, multiCategory TEXT DEFAULT '', status TEXT DEFAULT '', percentComplete INTEGER DEFAULT 0, priorityString TEXT DEFAULT '', startDate2 INTEGER DEFAULT 0, private INTEGER DEFAULT 0, multiContactIds TEXT DEFAULT '', multiContactNames TEXT DEFAULT '', wirelessID TEXT DEFAULT '', project TEXT DEFAULT '', rrule TEXT, recurrenceStartDate INTEGER DEFAULT 0, parentId TEXT,lastSnooze INTEGER DEFAULT 0, originalAlarm INTEGER DEFAULT 0, firstInstanceDate INTEGER DEFAULT 0, lastInstanceDate INTEGER DEFAULT 0, locLong REAL DEFAULT 0, locLat REAL DEFAULT 0, alarmTone TEXT DEFAULT '', locName TEXT DEFAULT '', locCompany TEXT DEFAULT '', locStreet TEXT DEFAULT '', locCity TEXT DEFAULT '', locState TEXT DEFAULT '', locZip TEXT DEFAULT '', locCountry TEXT DEFAULT '', locMapType INTEGER DEFAULT 0, locMapFile TEXT DEFAULT '', locMapFileOther TEXT DEFAULT '', hasAttachment INTEGER DEFAULT 0, completedDate INTEGER DEFAULT 0)");
				mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS calendar (autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, id TEXT, alarmMins INTEGER DEFAULT -1, allDay INTEGER DEFAULT 0, startTimestampLocal INTEGER DEFAULT 0, endTimestampLocal INTEGER DEFAULT 0, startTimestampUTC INTEGER DEFAULT 0, endTimestampUTC INTEGER DEFAULT 0, endValidity TEXT DEFAULT '', externalId TEXT, location TEXT DEFAULT '', note TEXT DEFAULT '', parentId TEXT, rrule TEXT, subject TEXT DEFAULT '', clxcategory TEXT DEFAULT '', modifiedPC INTEGER DEFAULT 0, modifiedHH INTEGER DEFAULT 0, clxdeleted INTEGER DEFAULT 0, rruleTZ TEXT DEFAULT '', eventTZ TEXT DEFAULT '', exceptionDates TEXT DEFAULT '', customDates TEXT DEFAULT '', dataSource INTEGER DEFAULT 0, recordType INTEGER DEFAULT 2, version INTEGER DEFAULT 0, multiCategory TEXT DEFAULT '', multiContactIds TEXT DEFAULT '', multiContactNames TEXT DEFAULT '', private INTEGER DEFAULT 0, droidAlarm INTEGER DEFAULT -1, firstInstanceDate INTEGER DEFAULT 0, lastInstanceDate INTEGER DEFAULT 0, wirelessID TEXT DEFAULT '', originalInstanceDate INTEGER DEFAULT 0, lastSnooze INTEGER DEFAULT 0, modifiedForAndroid INTEGER DEFAULT 0, eventTZInfo TEXT DEFAULT '', completed INTEGER DEFAULT 0, busyStatus INTEGER DEFAULT 2,lastSnoozeTime INTEGER DEFAULT 0, locLong REAL DEFAULT 0, locLat REAL DEFAULT 0, alarmTone TEXT DEFAULT '',locName TEXT DEFAULT '', locCompany TEXT DEFAULT '', locStreet TEXT DEFAULT '', locCity TEXT DEFAULT '', locState TEXT DEFAULT '', locZip TEXT DEFAULT '', locCountry TEXT DEFAULT '', locMapType INTEGER DEFAULT 0, locMapFile TEXT DEFAULT '', locMapFileOther TEXT DEFAULT '', hasAttachment INTEGER DEFAULT 0, minAlarmTime INTEGER DEFAULT 0, localTime INTEGER DEFAULT 0)");
				mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS contacts(autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, anniversary TEXT DEFAULT '', birthday TEXT DEFAULT '', children TEXT DEFAULT '', companyName TEXT DEFAULT '', displayText TEXT DEFAULT '', externalId TEXT, extraDetails TEXT DEFAULT '', firstName TEXT DEFAULT '', id TEXT, imAvatarLoc TEXT DEFAULT '', jobTitle TEXT DEFAULT '', lastName TEXT DEFAULT '', middleName TEXT DEFAULT '', nickname TEXT DEFAULT '', notes TEXT DEFAULT '', prefix TEXT DEFAULT '', spouse TEXT DEFAULT '', suffix TEXT DEFAULT '', url TEXT DEFAULT '', clxcategory TEXT DEFAULT '', modifiedPC INTEGER DEFAULT 0, modifiedHH INTEGER DEFAULT 0, clxdeleted INTEGER DEFAULT 0, addrCity1 TEXT DEFAULT '', addrCountry1 TEXT DEFAULT '', addrCustomLabel1 TEXT, addrFreeformAddress1 TEXT DEFAULT '', addrLabel1 INTEGER DEFAULT 0, addrState1 TEXT DEFAULT '', addrStreetAddress1 TEXT DEFAULT '', addrZipCode1 TEXT DEFAULT '', addrCity2 TEXT DEFAULT '', addrCountry2 TEXT DEFAULT '', addrCustomLabel2 TEXT, addrFreeformAddress2 TEXT DEFAULT '', addrLabel2 INTEGER DEFAULT 0, addrState2 TEXT DEFAULT '', addrStreetAddress2 TEXT DEFAULT '', addrZipCode2 TEXT DEFAULT '', addrCity3 TEXT DEFAULT '', addrCountry3 TEXT DEFAULT '', addrCustomLabel3 TEXT, addrFreeformAddress3 TEXT DEFAULT '', addrLabel3 INTEGER DEFAULT 0, addrState3 TEXT DEFAULT '', addrStreetAddress3 TEXT DEFAULT '', addrZipCode3 TEXT DEFAULT '', customName1 TEXT DEFAULT '', customValue1 TEXT DEFAULT '', customName2 TEXT DEFAULT '', customValue2 TEXT DEFAULT '', customName3 TEXT DEFAULT '', customValue3 TEXT DEFAULT '', customName4 TEXT DEFAULT '', customValue4 TEXT DEFAULT '', customName5 TEXT DEFAULT '', customValue5 TEXT DEFAULT '', customName6 TEXT DEFAULT '', customValue6 TEXT DEFAULT '', customName7 TEXT DEFAULT '', customValue7 TEXT DEFAULT '', customName8 TEXT DEFAULT '', customValue8 TEXT DEFAULT '', customName9 TEXT DEFAULT '', customValue9 TEXT DEFAULT '', emailCustomLabel1 TEXT DEFAULT '', emailLabel1 INTEGER DEFAULT 0, emailValue1 TEXT DEFAULT '', emailCustomLabel2 TEXT DEFAULT '', emailLabel2 INTEGER DEFAULT 0, emailValue2 TEXT DEFAULT '', emailCustomLabel3 TEXT DEFAULT '', emailLabel3 INTEGER DEFAULT 0, emailValue3 TEXT DEFAULT '', imCustomLabel1 TEXT DEFAULT '', imLabel1 INTEGER DEFAULT 0, imServiceProtocol1 INTEGER DEFAULT 0, imValue1 TEXT DEFAULT '', imCustomLabel2 TEXT DEFAULT '', imLabel2 INTEGER DEFAULT 0, imServiceProtocol2 INTEGER DEFAULT 0, imValue2 TEXT DEFAULT '', imCustomLabel3 TEXT DEFAULT '', imLabel3 INTEGER DEFAULT 0, imServiceProtocol3 INTEGER DEFAULT 0, imValue3 TEXT DEFAULT '', phoneCustomLabel1 TEXT DEFAULT '', phoneLabel1 INTEGER DEFAULT 0, phoneValue1 TEXT DEFAULT '', phoneCustomLabel2 TEXT DEFAULT '', phoneLabel2 INTEGER DEFAULT 0, phoneValue2 TEXT DEFAULT '', phoneCustomLabel3 TEXT DEFAULT '', phoneLabel3 INTEGER DEFAULT 0, phoneValue3 TEXT DEFAULT '', phoneCustomLabel4 TEXT DEFAULT '', phoneLabel4 INTEGER DEFAULT 0, phoneValue4 TEXT DEFAULT '', phoneCustomLabel5 TEXT DEFAULT '', phoneLabel5 INTEGER DEFAULT 0, phoneValue5 TEXT DEFAULT '', phoneCustomLabel6 TEXT DEFAULT '', phoneLabel6 INTEGER DEFAULT 0, phoneValue6 TEXT DEFAULT '', phoneCustomLabel7 TEXT DEFAULT '', phoneLabel7 INTEGER DEFAULT 0, phoneValue7 TEXT DEFAULT '', phoneCustomLabel8 TEXT DEFAULT '', phoneLabel8 INTEGER DEFAULT 0, phoneValue8 TEXT DEFAULT '', phoneCustomLabel9 TEXT DEFAULT '', phoneLabel9 INTEGER DEFAULT 0, phoneValue9 TEXT DEFAULT '', phoneCustomLabel10 TEXT DEFAULT '', phoneLabel10 INTEGER DEFAULT 0, phoneValue10 TEXT DEFAULT '', urlLabel1 TEXT DEFAULT '', urlURL1 TEXT DEFAULT '', urlLabel2 TEXT DEFAULT '', urlURL2 TEXT DEFAULT '', urlLabel3 TEXT DEFAULT '', urlURL3 TEXT DEFAULT '', pictureLocSquare BLOB, recordType INTEGER DEFAULT 1, pictureFile TEXT, phoneQuickdial1 TEXT, phoneQuickdial2 TEXT, phoneQuickdial3 TEXT, phoneQuickdial4 TEXT, phoneQuickdial5 TEXT, phoneQuickdial6 TEXT, phoneQuickdial7 TEXT, phoneQuickdial8 TEXT, phoneQuickdial9 TEXT, phoneQuickdial10 TEXT, pictureFileSquare TEXT, version INTEGER DEFAULT 0, urlLabelValue1 TEXT DEFAULT '', urlLabelValue2 TEXT DEFAULT '', urlLabelValue3 TEXT DEFAULT '', fullName TEXT DEFAULT '', multiCategory TEXT DEFAULT '', private INTEGER DEFAULT 0, wirelessID TEXT DEFAULT '', ringtoneID INTEGER DEFAULT 0, modifiedForAndroid INTEGER DEFAULT 0, androidAccountName TEXT DEFAULT '',androidAccountType TEXT DEFAULT '', multiContactIds TEXT DEFAULT '', multiContactNames TEXT DEFAULT '',hasNote INTEGER DEFAULT 0, hasHistory INTEGER DEFAULT 0, department TEXT DEFAULT '', addrLong1 REAL DEFAULT 0,addrLat1 REAL DEFAULT 0, addrLong2 REAL DEFAULT 0, addrLat2 REAL DEFAULT 0, addrLong3 REAL DEFAULT 0,addrLat3 REAL DEFAULT 0, phoneDisplay TEXT DEFAULT '', addrMapType1 INTEGER DEFAULT 0, addrMapType2 INTEGER DEFAULT 0,addrMapType3 INTEGER DEFAULT 0, addrMapFile1 TEXT DEFAULT '', addrMapFile2 TEXT DEFAULT '', addrMapFile3 TEXT DEFAULT '',addrMapFileOther1 TEXT DEFAULT '', addrMapFileOther2 TEXT DEFAULT '', addrMapFileOther3 TEXT DEFAULT '',hasAttachment INTEGET DEFAULT 0, nextActionTextA TEXT DEFAULT '', nextActionTextD TEXT DEFAULT '', nextActionTextT TEXT DEFAULT '',nextActionIDA INTEGER DEFAULT 0, nextActionIDD INTEGER DEFAULT 0, nextActionIDT INTEGER DEFAULT 0, nextActionTimeA INTEGER DEFAULT 0,nextActionTimeD INTEGER DEFAULT 0, nextActionTimeT INTEGER DEFAULT 0)");
				mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS internal_events (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, master_id INTEGER, startUTC INTEGER DEFAULT 0, endUTC INTEGER DEFAULT 0, isAllDay INTEGER DEFAULT 0, alarmInstance INTEGER DEFAULT 0, colorInt INTEGER DEFAULT 0, displayDay INTEGER DEFAULT 0, displayTime INTEGER DEFAULT 0, internal_recordType INTEGER DEFAULT 2, recurring_parentId INTEGER DEFAULT 0, internal_modifiedPC INTEGER DEFAULT 0, internal_modifiedHH INTEGER DEFAULT 0, subject TEXT DEFAULT '', clxcategory TEXT DEFAULT '', location TEXT DEFAULT '', rrule TEXT DEFAULT '', private INTEGER DEFAULT 0, multiContactNames TEXT DEFAULT '', multiCategory TEXT DEFAULT '', completed INTEGER DEFAULT 0, multiContactIds TEXT DEFAULT '', busyStatus INTEGER DEFAULT 2, lastSnooze INTEGER DEFAULT 0, lastSnoozeTime INTEGER DEFAULT 0, alarmTone TEXT DEFAULT '')");
				mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS userfields(autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userindex INTEGER DEFAULT 0, name TEXT);");
				mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS deleted(autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, recordType INTEGER DEFAULT 0, modifiedHH INTEGER DEFAULT 0,recordId INTEGER DEFAULT 0, id TEXT, externalId TEXT, wirelessID TEXT DEFAULT '');");
				mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS expenses (autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, id TEXT, externalId TEXT, clxcategory TEXT DEFAULT '', multiCategory TEXT DEFAULT '', recordType INTEGER DEFAULT 6, modifiedPC INTEGER DEFAULT 0, modifiedHH INTEGER DEFAULT 0, private INTEGER DEFAULT 0, amount INTEGER DEFAULT 0, note TEXT DEFAULT '', datetime INTEGER DEFAULT 0, type INTEGER DEFAULT 0, payment INTEGER DEFAULT 0, currency INTEGER DEFAULT 0, location TEXT DEFAULT '', vendor TEXT DEFAULT '', multiContactIds TEXT DEFAULT '', multiContactNames TEXT DEFAULT '', wirelessID TEXT DEFAULT '', typeString TEXT DEFAULT '', locLong REAL DEFAULT 0, locLat REAL DEFAULT 0, locName TEXT DEFAULT '', locCompany TEXT DEFAULT '', locStreet TEXT DEFAULT '', locCity TEXT DEFAULT '', locState TEXT DEFAULT '', locZip TEXT DEFAULT '', locCountry TEXT DEFAULT '', locMapType INTEGER DEFAULT 0, locMapFile TEXT DEFAULT '', locMapFileOther TEXT DEFAULT '', hasAttachment INTEGER DEFAULT 0)");
				mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS ringtones(autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, id TEXT DEFAULT '', phone1 TEXT DEFAULT '', phone2 TEXT DEFAULT '', phone3 TEXT DEFAULT '', file TEXT DEFAULT '', title TEXT DEFAULT '', category TEXT DEFAULT '');");
				mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS expense_types(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT '');");
				mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS expense_methods(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT '');");
				mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS expense_currency(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT '', digits INTEGER DEFAULT 0, readOnly INTEGER DEFAULT 0);");
				mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS history (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, wirelessID TEXT DEFAULT '', subject TEXT DEFAULT '', type INTEGER DEFAULT 0, timeStamp INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, category TEXT DEFAULT '', multiCategory TEXT DEFAULT '', modifiedPC INTEGER DEFAULT 0, modifiedHH INTEGER DEFAULT 0, private INTEGER DEFAULT 0, company TEXT DEFAULT '', note TEXT DEFAULT '', contactIds TEXT DEFAULT '', contactNames TEXT DEFAULT '', clxdeleted INTEGER DEFAULT 0, recordType INTEGER DEFAULT 7, hasAttachment INTEGER DEFAULT 0, priority INTEGER DEFAULT 2, priorityString TEXT DEFAULT '', location TEXT DEFAULT '', locLong REAL DEFAULT 0, locLat REAL DEFAULT 0, locName TEXT DEFAULT '', locCompany TEXT DEFAULT '', locStreet TEXT DEFAULT '', locCity TEXT DEFAULT '', locState TEXT DEFAULT '', locZip TEXT DEFAULT '', locCountry TEXT DEFAULT '', locMapType TEXT DEFAULT '', locMapFile TEXT DEFAULT '', locMapFileOther TEXT DEFAULT '', nativeId INTEGER DEFAULT 0, smsThreadId INTEGER DEFAULT 0, smsAddress TEXT DEFAULT '', smsMmsType INTEGER DEFAULT 0)");
				mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS autocomplete(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, fieldID INTEGER DEFAULT 0, value TEXT DEFAULT '');");
				mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS templates(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, recordType INTEGER DEFAULT 0, name TEXT DEFAULT '', data TEXT DEFAULT '', modifiedHH INTEGER DEFAULT 0);");
				mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS attachments(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT '', file TEXT DEFAULT '',recordType INTEGER DEFAULT 0, recordID INTEGER DEFAULT 0, wirelessID TEXT DEFAULT '', modifiedHH INTEGET DEFAULT 0,size INTEGER DEFAULT 0, crc INTEGER DEFAULT 0, masterID INTEGER DEFAULT 0);");
	
				for (TableBase cTable: m_arrayTables) {
					mySqlDatabaseHelper.execSQL(cTable.getCreateTable());
				}
				
				lCreateTables = Log.endTimer();
				
				Log.startTimer();
				// No contacts table at open means a new (or unrestorable) database. Its tables
				// were just created with the current columns, so tableSchema is set to 60 and the
				// schema upgrade is skipped. The value 60 appears in four places here and they
				// must change together.
				if (!bFoundContacts) { //If it's a new database
					App.setPrefLong("tableSchema", 60L);
					
					if (App.isPlanPlus(getContext())) {
						setDefaultPreferencesPlanPlus();
					}
				}
	
				//Get the previous version code and compare to the current
				long lPrevVer = getPrefLong("versionCode", 0L);
				long lCurrentVer = Utility.getVersionCode(mContext);
				// A stored versionCode of 0 means none was saved, and no update runs. A downgrade
				// also runs nothing. Example: stored 120, current 125 gives updateDatabase(120,
				// 125); stored 0 with current 125 is skipped.
				if ((lPrevVer < lCurrentVer) && (lPrevVer > 0)) {
					updateDatabase(lPrevVer, lCurrentVer);
				}
				
				long prevSchema = getPrefLong("tableSchema", 0L);
				// Only stored schemas 1 through 59 are upgraded. An unset value (0) is skipped, as
				// is 60 or higher.
				if (prevSchema < 60L && prevSchema > 0) {
					updateDatabaseSchema(prevSchema, 60L);
				}
				boolean needFix = isAnyFieldMissing();
				// Fallback when a column is still missing despite the recorded schema: the whole
				// upgrade is replayed from 1. updateDatabaseSchema can therefore run against
				// tables that are already current.
				if (!(isField("categories", "accountName") && isField("categories", "isHistory") && isField("categories", "private")) || needFix) {
					updateDatabaseSchema(1L, 60L);
				}

				lUpdateDB = Log.endTimer();
				Log.startTimer();
				// Loaded after all updates, so the preferences come from the upgraded tables.
				loadPrefs();
				lLoadPrefs = Log.endTimer();
				
				Log.startTimer();
				//Add some default data (if necessary)
				if (!bFoundUserFields) {
					createDefaultUserFields();
				}
	
				if (!bFoundExpenseTypes || (getRecordCount("expense_types") == 0)) {
					addDefaultExpenseTypes();
				}
				
				if (!bFoundExpenseMethods || (getRecordCount("expense_methods") == 0)) {
					Expenses.addDefaultMethods(this, mContext);
				}
				
				if (!bFoundExpenseCurrency || (getRecordCount("expense_currency") == 0)) {
					addDefaultExpenseCurrencies();
				}
				
				// Only when the table was absent at open. An emptied priorityStrings table is not
				// refilled, unlike the expense tables.
				if (!bFoundPStrings) {
					PriorityStrings.Instance.createDefaultEntries();
				}
				
				// Checks the current contents rather than a flag taken at open, so an emptied
				// categories table gets its defaults back.
				if (isTableEmpty("categories")) {
					createDefaultCategories(false);
				}
				
				lCreateDefaults = Log.endTimer();
				Log.startTimer();
				// Rebuilt so the map includes the tables created above.
				m_hashTables = buildTableMap();
				lMapTables2 = Log.endTimer();
					
				if (App.AlarmDB != null)
					App.AlarmDB.verifyAlarmPrefs();
				// Reached only after every step above has succeeded. m_lDbOpenedTime is in
				// milliseconds since the epoch.
				mOpenValidDb = true;
				m_lDbOpenedTime = System.currentTimeMillis();

				//Store which storage the database was opened from
				App.setLocalSetting(getContext(), "lastDBStorage", App.useLocalStorageForApp(getContext()) ? 1L : 0L);
			}
			//////////////////////////////////////////////////////////////////////////////////
			//End of table creation
			//////////////////////////////////////////////////////////////////////////////////
			
			loadLoggingLevel();

			Log.d("ClSqlDatabase", "onCreate() Time (ms): BackupDB: " + lBackupTime + ", LoadEncryptionLibs: " + lLoadEncryptionLibs + 
					", OpenOrCreateDB: " + lTryOpen + ", IsTableChecks: " + lMapTables + 
					", DeleteBackup: " + lDeleteBackup + ", ExecStatements: " + lCreateTables + ", DBUpdates: " + lUpdateDB +
					", LoadPrefs: " + lLoadPrefs + ", CreateDefaultData: " + lCreateDefaults +
					", BuildTableMap: " + lMapTables2);
		} catch (Exception e) {
			// Any exception ends the open. The helper is closed, errors from the close are
			// ignored, the field is nulled and false is returned. No restore is attempted here.
			Log.e("ClSqlDatabase", "openOrCreateDatabase failed", e);
			
			try {
				if (mySqlDatabaseHelper != null) {
					mySqlDatabaseHelper.close();
				}
			} catch (Exception e2) {
			}
			mySqlDatabaseHelper = null;
			
			return(false);
		}

		return(true);
	}
}
