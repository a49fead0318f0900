package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;

public class ClSqlDatabase
{
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	private Context   mContext        = null;

	public boolean m_bUpdatedDb     = false;             // Did we update the contents of the DB since the last open
	public long    m_lOldVersion    = 0;
	
	private void updateDatabase(long lOldVersion, long lNewVersion)
	{
		// Steps after a throwing step are not run, because the single catch covers the whole
		// sequence.
		try {
			Log.d("ClSqlDatabase", "updateDatabase(" + lOldVersion + ", " + lNewVersion + ")");
			// Each block below runs for every stored version under its threshold, so an install
			// several versions behind runs all matching blocks in this order. An old version of 0
			// or less skips every step but still records the new version.
			if (lOldVersion>0) {
				if (lOldVersion<13) {
					// Missing User Fields
					// Delete the UserFields table so we create a new one during the update.
					mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS userfields");
					mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS userfields(autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
														 										  "userindex INTEGER DEFAULT 0, name TEXT);");
					
					createDefaultUserFields();
				
					cleanCategories(true, null);
				}
				
				if (lOldVersion<=18) {
					// Reset display sizes and theme to their defaults
					DejaLink.clearDisplaySizes(mContext);
					
					DejaLink.saveDisplaySize(DejaLink.DISPLAYSIZE_KEY_ALL, 2);
					App.saveTheme(mContext, App.THEME_KEY_ALL, 0);
				}
				
				// Remove fake events and rebuild the internal events
				if (lOldVersion<29) {
					cleanFakeEvents();
					AlarmDatabase.logAlarm("ClSqlDatabase", "Rebuilding internal events due to database upgrade");
					rebuildInternalEvents(mContext, false);
				}

				if (lOldVersion<51) {
					createPriorityString();
				}
				
				if (lOldVersion<54) {
					App.setPrefLong("tabletMode", 0);
				}
				
				if (lOldVersion<58) {
					updateNewnoteField();
					App.setPrefLong("syncCategoriesToAccounts", 0);
				}

				if (lOldVersion<61)
					mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS expenses (autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, id TEXT, externalId TEXT, clxcategory TEXT DEFAULT '', multiCategory TEXT DEFAULT '', recordType INTEGER DEFAULT 6, modifiedPC INTEGER DEFAULT 0, modifiedHH INTEGER DEFAULT 0, private INTEGER DEFAULT 0, amount INTEGER DEFAULT 0, note TEXT DEFAULT '', datetime INTEGER DEFAULT 0, type INTEGER DEFAULT 0, payment INTEGER DEFAULT 0, currency INTEGER DEFAULT 0, location TEXT DEFAULT '', vendor TEXT DEFAULT '', multiContactIds TEXT DEFAULT '', multiContactNames TEXT DEFAULT '', wirelessID TEXT DEFAULT '', typeString TEXT DEFAULT '', locLong REAL DEFAULT 0, locLat REAL DEFAULT 0, locName TEXT DEFAULT '', locCompany TEXT DEFAULT '', locStreet TEXT DEFAULT '', locCity TEXT DEFAULT '', locState TEXT DEFAULT '', locZip TEXT DEFAULT '', locCountry TEXT DEFAULT '', locMapType INTEGER DEFAULT 0, locMapFile TEXT DEFAULT '', locMapFileOther TEXT DEFAULT '', hasAttachment INTEGER DEFAULT 0)");
				
				if (lOldVersion<83) {
					ContactsSync.fixNoAccountRecords(mContext);
				}
				
				if (lOldVersion<92) {
					App.setPrefLong("advertisements", 0);   // Remove advertisements
				}
				
				if (lOldVersion<95) {
					App.setPrefLong("advertisements", 0);   // Remove advertisements
				}
				
				if (lOldVersion<100) {
					App.setPrefLong("advertisements", 0);   // Remove advertisements
				}
				
				if (lOldVersion<103) {
					fixRecurring_103();
				}
				
				if (lOldVersion<104) {
					App.setPrefLong("manualSync", 0);
				}
				
				if (lOldVersion<108) {
					fixCategories_107();
				}
				
				if (lOldVersion<131) {
					fillEventTimeZones();
				}
				
				if (lOldVersion<147) {
					updateOldCompletedEvents();
				}
				
				if (lOldVersion<178) {
					if (App.isNook()) {
						// Force manual sync on Nook devices
						App.setPrefLong("showManualSyncOption", 1);
						App.setPrefLong("manualSync", 1);
					}
				}
				
				if (lOldVersion<228) {
					if (!App.isNativeContactsSyncable(mContext)) 
						App.setPrefLong("syncAndroidContactsToPC", 0);

					if (!App.isNativeCalendarSyncable(mContext))
						App.setPrefLong("syncAndroidCalendarToPC", 0);						
				}
				
				if (lOldVersion<236)
					App.setPrefLong("shakeBrightTimeout", 0);
				
				if (lOldVersion<265) {
					// Reset the font to the default size
					if (App.getPrefLong("font", 5)!=5)
						App.setPrefLong("font", 5);					
				}
				
				if (lOldVersion<288) {
					if (App.isNativeContactsSyncable(mContext) && App.GetSdkVersion()>=Build.VERSION_CODES.ECLAIR) 
						AccountHelper.updateAccountFlags(mContext);
				}
				
				if (lOldVersion<296) {
					mySqlDatabaseHelper.execSQL("DROP TABLE IF EXISTS expense_currency");
					mySqlDatabaseHelper.execSQL("CREATE TABLE IF NOT EXISTS expense_currency(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + 
					 																					  "name TEXT DEFAULT '', " +
					 																					  "digits INTEGER DEFAULT 0, " +
					 																					  "readOnly INTEGER DEFAULT 0" +
					 																					  ");");
					
					addDefaultExpenseCurrencies();
 				
					App.setPrefLong("searchMode", 1);
				}
				
				if (lOldVersion<298)
					App.setPrefLong("timePickerInterval", 5);
				
				if (lOldVersion<310) {
					// Preference for privacy unlock mode
					
					long lPrivacyUnlockMode = App.getPrefLong("privacyUnlockMode", -1);
					// -1 marks a preference that was never stored, so an existing user choice is
					// kept.
					if (lPrivacyUnlockMode==-1)
						App.setPrefLong("privacyUnlockMode", 0);
				}

				if (lOldVersion<314) {
					updateOtherCurrency();
				}
				
				if (lOldVersion<347) {
					if (App.isMotorola() && App.GetSdkVersion()>=Build.VERSION_CODES.HONEYCOMB) {
						// Force Motorola users to use MTP
						App.setPrefLong("mtpSyncMode", 1);
						DejaLink.isWPDSupported(true);
					}
				}
				
				if (lOldVersion<374)
					updateOldTaskRecStartDate();
				
				if (lOldVersion<379) {
					App.setPrefLong("pushSync", 2);
				}
				
				if (lOldVersion<419) {
					fixHistoryCategories();
				}
				
				if (lOldVersion<451) {
					fixHistoryCategories();
				}
				
				if (lOldVersion<474) {
					fixAlldayEventAlarms();
				}
				
				if (lOldVersion<486) {
					// For an install older than 486, this call repeats at each later threshold, up
					// to seven times in total.
					rebuildInternalEvents(mContext, false);
				}
				
				if (lOldVersion<497) {
					// Mark all categories as history categories
					ContentValues values = new ContentValues();
					values.put("isHistory", 1);
					
					updateCategories(values, null, null);
				}
				
				if (lOldVersion<519) {
					fixAddressLabels();
				}
				
				if (lOldVersion<561) {
					rebuildInternalEvents(mContext, false);
					
					// Delete all alarms, opening the alarm database only for this if it isn't open yet
					boolean bOpenedDb = false;
					// Opens the alarm database only if no shared instance exists. It is then
					// closed and cleared again so the shared App.AlarmDB is left as it was found.
					if (App.AlarmDB==null) {
						App.AlarmDB = new AlarmDatabase(mContext);
						App.AlarmDB.openDatabase();
						bOpenedDb = true;
					}
					
					if (App.AlarmDB!=null) {
						App.AlarmDB.deleteAllAlarms();
						if (bOpenedDb) {
							App.AlarmDB.closeDatabase();
							App.AlarmDB = null;
						}
					}
				}
				
				if (lOldVersion<568) {
					rebuildInternalEvents(mContext, false);
				}				
				
				if (lOldVersion<585) {
					rebuildInternalEvents(mContext, false);
				}
				
				if (lOldVersion<614) {
					long lShowOptions = App.getPrefLong("todayShowOptions", 0);
					// Maps 4 to 1 and 5 to 3. Any other value is left as it is.
					if (lShowOptions==4)
						App.setPrefLong("todayShowOptions", 1);
					else if (lShowOptions==5)
						App.setPrefLong("todayShowOptions", 3);	
				}
				
				if (lOldVersion<694) {
					rebuildInternalEvents(mContext, false);
				}

				if (lOldVersion<774) {
					rebuildInternalEvents(mContext, false);
				}
				
				if (lOldVersion<798) {
					rebuildInternalEvents(mContext, false);
				}
				
				// Only runs on PlanPlus. An install older than 812 applies these defaults three
				// times.
				if (lOldVersion<812 && App.isPlanPlus(getContext())) {
					setDefaultPreferencesPlanPlus();
				}
				
				if (lOldVersion<816 && App.isPlanPlus(getContext())) {
					setDefaultPreferencesPlanPlus();
				}

				if (lOldVersion<840 && App.isPlanPlus(getContext())) {
					setDefaultPreferencesPlanPlus();
				}				
			}
						
			// Any exception thrown earlier skips this write, so the stored versionCode keeps its
			// old value after a failed upgrade.
			setPrefLong("versionCode", lNewVersion);
			
			// These flags are set only when every step above has finished without throwing.
			m_bUpdatedDb    = true;
			m_lOldVersion   = lOldVersion;
		}
		catch (Exception ex) {
			Log.e("ClSqlDatabase", "updateDatabase()", ex);
		}
	}
}
