package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ClSqlDatabase {
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	
	static boolean bLoadedLibs;
	
	private Context mContext = null;

	protected static class EncryptDecryptProgress implements DejaLink.GenericProgressCallback {
		public int                          m_iTotalRecords  =  0;
		public int                         m_iOnRecord      =  0;
		public DejaLink.GenericProgressCallback m_cBaseCallback = null;
		public boolean                      m_bCanceling     = false;
		
		@Override
		public boolean onProgress(String sMessage, int iProgress, int iPass, int iTotalPasses) {
			boolean bResult = true;
			
			if(m_cBaseCallback != null) {
				bResult = m_cBaseCallback.onProgress(sMessage, iProgress, iPass, iTotalPasses);
				if(bResult == false) m_bCanceling = true; 
			}

			return bResult;
		}
		
		@Override
		public void onComplete() {
			if(m_cBaseCallback != null) m_cBaseCallback.onComplete();
		}
	}
	
	public static class ExpenseTypeInfo {
		public long   ID      = 0;
		public String Name    = null;
		
		public ExpenseTypeInfo() { }

		public ExpenseTypeInfo(long id, String sName) {
			ID = id; Name = sName;
		}
	}
	
	public static class ExpenseCurrencyInfo {
		public long    ID       = 0;
		public String Symbol   = null;
		public int     Digits;
		public boolean ReadOnly;
	}
	
	public static class DuplicateRecord {
		public int                  Type          =  0;
		public ArrayList<Long> DuplicateIds = null;
	}
	
	/**
	 * Copies every user table into a fresh "_mod.db" file. It then moves the old file into Backup
	 * with a timestamp and renames the new file to the original path. Returns false on an
	 * exception, a failed clone or a user cancel, and the original file stays in place in each of
	 * those cases. The caller's onComplete always runs.
	 */
	public static boolean recreateCopyDatabase(Context context, String sPassword, boolean bEncrypted, DejaLink.GenericProgressCallback cCallback) {
		boolean                 bResult             = true;
		SQLiteDatabaseHelper newDB              = new SQLiteDatabaseHelper(),
		                               oldDB              = new SQLiteDatabaseHelper();
		// replace() changes every ".db" in the string, not only the extension. For example "x.db"
		// becomes "x_mod.db".
		String                         sDBName            = App.getStorageLocationDb(context) + App.getDatabaseName(context, bEncrypted),
		                               sNewDBName         = sDBName.replace(".db", "_mod.db"),
		                               sTableName         = null,
		                               sTableCreateSql    = null;
		Cursor                         c                  = null;
		String[]                       sWhere             = new String[ 1];
		int                            iPass              = 0,
		                               iRecordCount       = 0;
		File                           f                  = null;
		ClxSimpleDateFormat            formatter          = new ClxSimpleDateFormat("yyyy-MM-dd HH_mm_ss");
		EncryptDecryptProgress         cProgress          = null;
		
		Log.d("ClSqlDatabase", "recreateCopyDatabase(" + bEncrypted + ")");
		try {
			// Make sure we close our own connection to the database.
			if(App.DB != null) App.DB.close();
			
			// A leftover copy from an earlier run is removed so the copy starts from an empty
			// file.
			f = new File(sNewDBName);
			if(f.exists()) f.delete();				
			
			// The sqlcipher library has to be loaded before either helper is opened.
			loadEncryptionLibs(context);
			if(bEncrypted) {
				Log.d("ClSqlDatabase", "recreateCopyDatabase() Opening existing database");
				// Both files are opened with the same password, so the copy keeps the original's
				// encryption state.
				oldDB  = SQLiteDatabaseHelper.openOrCreateDatabase(sDBName, sPassword, null);	
				Log.d("ClSqlDatabase", "recreateCopyDatabase() Opening new database");
				newDB  = SQLiteDatabaseHelper.openOrCreateDatabase(sNewDBName, sPassword, null);
			} else {
				Log.d("ClSqlDatabase", "recreateCopyDatabase() Opening existing database");
				oldDB  = SQLiteDatabaseHelper.openOrCreateDatabase(sDBName, null);	
				Log.d("ClSqlDatabase", "recreateCopyDatabase() Opening new database");
				newDB  = SQLiteDatabaseHelper.openOrCreateDatabase(sNewDBName, null);				
			}
	
			cProgress = new EncryptDecryptProgress();
			cProgress.m_cBaseCallback = cCallback;

			Log.d("ClSqlDatabase", "recreateCopyDatabase() Querying table names");
			sWhere[0] = "table";			
			// Only entries of type "table" are read, so indexes, triggers and views are not
			// recreated in the new file.
			c = oldDB.query("sqlite_master", new String[] {"name", "sql"}, "type=?", sWhere, null, null, null);
			if(c != null) {
				// Pass 0 counts the records, pass 1 creates and clones the tables.
				for(iPass = 0; iPass < 2; iPass++) {
					if(iPass == 1) {
						Log.d("ClSqlDatabase", "recreateCopyDatabase() - Total records: " + iRecordCount);
						cProgress.m_iTotalRecords = iRecordCount;
					}
					
					for(boolean bNext = c.moveToFirst(); bNext == true; bNext = c.moveToNext()) {
						sTableName = c.getString(0);
						sTableCreateSql = c.getString(1);
						
						// These tables are kept by the database library itself, so their stored
						// create SQL is not replayed into the new file.
						if( sTableName.equalsIgnoreCase("android_metadata") == false && 
						    sTableName.equalsIgnoreCase("sqlite_sequence")  == false && 
						    sTableName.equalsIgnoreCase("sqlite_master")    == false) {

							if(iPass == 0) {
								// Compute the total number of records for the progress,
								// skipping the internal_events table.
								if(sTableName.equalsIgnoreCase("internal_events") == false) {
									iRecordCount += getRecordCount(sTableName, oldDB);
								}							
								
							} else {
								// This runs for internal_events too, so the new database has that
								// table, but it is empty.
								newDB.execSQL(sTableCreateSql);
								
								if(sTableName.equalsIgnoreCase("internal_events") == false) {
									// Clone the table.
									bResult = cloneTable(context, oldDB, newDB, sTableName, cProgress);
									// break only leaves the table loop. Pass 1 is the last pass,
									// so the outer loop ends as well.
									if(bResult == false) break;
								}
								
								// A cancel during cloning finishes the current table and then stops.
								if(cProgress.m_bCanceling == true) break;
							}
						}
					}
				}
				
				c.close();
			} else {
				Log.d("ClSqlDatabase", "recreateCopyDatabase() Failed to find table names");				
			}			
		} catch (Exception ex) {
			Log.e("ClSqlDatabase", "recreateCopyDatabase()", ex);
			bResult = false;
		}
		
		// A user cancel also returns false.
		if(cProgress != null && cProgress.m_bCanceling == true) {
			Log.d("ClSqlDatabase", "recreateCopyDatabase() aborting, user canceled");
			bResult = false;
		}

		// Both connections are closed and released before the files are renamed.
		if(bResult == true) {
			oldDB.close(); newDB.close();
			oldDB.releaseReference(); newDB.releaseReference();
			
	        // The old database is now unused so back it up and copy the new one over it.
	        Log.d("ClSqlDatabase", "recreateCopyDatabase() Making backup of old db");
	        f = new File(sDBName);	
	        String sFullBackupPathName = null;
	        // The backup name is "zaldanix-pre-recreate" plus a yyyy-MM-dd HH_mm_ss
	        // timestamp, so it has no colons. Encrypted copies get "_enc" before ".db", which is
	        // how getBackupList and deleteUnencryptedBackups sort backups into encrypted and
	        // unencrypted.
	        if(bEncrypted == false)
	        	sFullBackupPathName = f.getParent() + "/Backup/zaldanix-pre-recreate" + 
        			formatter.format(System.currentTimeMillis()) + ".db";
	        else 
	        	sFullBackupPathName = f.getParent() + "/Backup/zaldanix-pre-recreate" +
	        	    formatter.format(System.currentTimeMillis()) + "_enc.db";
	        
	        // After renameTo(), delete() leaves the old path empty either way, so the rename below
	        // has a free target.
	        f.renameTo(new File(sFullBackupPathName)); f.delete();
	        
	        // Copy the new one over the old one so the known path stays the same.
	        Log.d("ClSqlDatabase", "recreateCopyDatabase() Switching to use new db");
	        f = new File(sNewDBName); f.renameTo(new File(sDBName));
	        
	        // Update our directory info.
			App.DB.mDatabasePath = ClSqlDatabase.getDatabasePath(context);
			App.DB.mFullDatabasePath = ClSqlDatabase.getFullDatabasePath(context);
		}
		
		if(cCallback != null) cCallback.onComplete();

		Log.d("ClSqlDatabase", "recreateCopyDatabase() returning " + bResult);
		return bResult;
	}
	
	/**
	 * bLoadedLibs is set only after loadLibrary() returns, so a failed load is tried again on the
	 * next call. UnsatisfiedLinkError is an Error, not an Exception, so it passes this catch and
	 * reaches the caller.
	 */
	public static void loadEncryptionLibs(Context context) {
		try {
			if(bLoadedLibs == false) {				
				Log.d("ClSqlDatabase", "loadEncryptionLibs() START");
				
				System.loadLibrary("sqlcipher");
				bLoadedLibs = true;				
				
				Log.d("ClSqlDatabase", "loadEncryptionLibs() END");
			}
		} catch(Exception ex) {
			Log.e("ClSqlDatabase", "loadEncryptionLibs()", ex);
		}
	}
	
	/**
	 * Picks .db files, matched case-insensitively, from the backups folder. Names containing
	 * "_enc" or "-pre-decrypt" count as encrypted and every other .db file as unencrypted. The
	 * path is joined by plain concatenation, so the backups location must end with a separator. An
	 * empty list is returned, never null.
	 */
	public static ArrayList<File> getBackupList(Context context, boolean bIncludeNonencrypted, boolean bIncludeEncrypted) {
		ArrayList<File> arrayBackups = new ArrayList<File>();

		String sPath     = App.getStorageLocationBackups(context);
		String sLowerCase;
		File   f;
		File   dir       = null;
		String files[]   = null;
		
		Log.d("ClSqlDatabase", "getBackupList()");
		dir = new File(sPath);
		if(dir.isDirectory() && dir.exists() == true) {
			files = dir.list();
			if(files != null && files.length > 0) {
				// This loop will iterate through all the directories and files.
				for(String s : files) {
					sLowerCase = s.toLowerCase();
					
					if(sLowerCase.endsWith(".db") == true) {
						if(sLowerCase.indexOf("_enc") >= 0 || sLowerCase.indexOf("-pre-decrypt") >= 0) {
							if(bIncludeEncrypted == true) {
								f = new File(sPath + s);
								arrayBackups.add(f);
							}
						} else {
							if(bIncludeNonencrypted == true) {
								f = new File(sPath + s);
								arrayBackups.add(f);
							}
						}						
					}
				}
			}
		}
		
		return arrayBackups;
	}
	
	/**
	 * Uses the same rule as getBackupList and deletes only the .db files that do not count as
	 * encrypted.
	 */
	public static void deleteUnencryptedBackups() {
		String sPath     = App.getStorageLocationBackups((Context) null);
		String sLowerCase;
		File   f,
		       dir       = null;
		String files[]   = null;
		
		Log.d("ClSqlDatabase", "deleteUnencryptedBackups()");
		dir = new File(sPath);
		if(dir.isDirectory() && dir.exists() == true) {
			files = dir.list();
			if(files != null && files.length > 0) {
				// This loop will iterate through all the directories and files.
				for(String s : files) {
					sLowerCase = s.toLowerCase();
					
					if(sLowerCase.endsWith(".db") == true) {
						if(sLowerCase.indexOf("_enc")          >= 0 ||
						   sLowerCase.indexOf("-pre-decrypt")  >= 0) {
							// This backup is encrypted so we skip it.
						} else {
							Log.d("ClSqlDatabase", "Deleting backup file: " + s);
							f = new File(sPath + s);
							f.delete();
						}
					}
				}
			}
		}		
	}			

	/**
	 * Sorted by name with Android's LOCALIZED collation. Returns null on failure, and the caller
	 * closes the cursor.
	 */
	public Cursor getExpenseTypes() {
        Cursor cExpenseTypes = null;
        
        try {
            cExpenseTypes = getExpenseTypes(null, null, "name COLLATE LOCALIZED");
        } catch(Exception ex) {
            Log.e("ClSqlDatabase", "getExpenseTypes()", ex);
            cExpenseTypes = null;
        }
        
        return cExpenseTypes;
	}
	
	public Cursor getExpenseTypes(String sWhere, String[] sWhereArgs, String sOrderBy) {
		Cursor cExpenseTypes = null;
		
		try {
			cExpenseTypes = mySqlDatabaseHelper.query("expense_types", CL_Tables.ExpenseTypes.FIELDS_ALL, 
					sWhere, sWhereArgs, null, null, sOrderBy);
		} catch(Exception ex) {
			Log.e("ClSqlDatabase", "getExpenseTypes()", ex);
			cExpenseTypes = null;
		}
		
		return cExpenseTypes;		
	}
	
	public Cursor getExpenseType(long expenseType) {
		return getExpenseTypes("_id=?", new String [] {Long.toString(expenseType)}, null);
	}
	
	/**
	 * Column 1 is the name, the same column getExpenseTypeInfo reads. Returns null when no row has
	 * this id.
	 */
	public String getExpenseTypeName(long expenseType) {
		String sResult = null;
		
		Cursor cType = getExpenseType(expenseType);
		if(cType != null) {
			if(cType.moveToFirst() == true) {
				sResult = cType.getString(1);
			}
			cType.close();
		}

		return sResult;
	}
	
	public HashMap<Long, String> getExpenseTypeNameMap() {
		HashMap<Long, String> map = new HashMap<Long, String>();
		
		Cursor cExpenseTypes = getExpenseTypes();
		if(cExpenseTypes != null) {
			long   lID;
			String sName;
			
			for(boolean bNext = cExpenseTypes.moveToFirst(); bNext == true; bNext = cExpenseTypes.moveToNext()) {
				lID   = cExpenseTypes.getLong(0);
				sName = cExpenseTypes.getString(1);
				
				map.put(lID, sName);				
			}
			
			cExpenseTypes.close();
		}	
		
		return map;
	}
	
	/**
	 * Reads the current row without moving the cursor. A null cursor gives null.
	 */
	public ExpenseTypeInfo getExpenseTypeInfo(Cursor cType) {
		ExpenseTypeInfo info = null;
		
		if(cType != null) {
			info = new ExpenseTypeInfo();
			
			info.ID   = cType.getLong(  0);
			info.Name = cType.getString(1);
		}
 		
		return info;
	}

	
	/**
	 * The ids are fixed, while each name is taken from the current locale when it is inserted.
	 */
	protected void addDefaultExpenseTypes() {
		addDefaultExpenseType(     0, mContext.getString(R.string.Airfare         ));
		addDefaultExpenseType(     1, mContext.getString(R.string.Breakfast       ));
		addDefaultExpenseType(     2, mContext.getString(R.string.Bus             ));
		addDefaultExpenseType(     3, mContext.getString(R.string.BusinessMeals   ));
		addDefaultExpenseType(     4, mContext.getString(R.string.CarRental       ));
		addDefaultExpenseType(     5, mContext.getString(R.string.Dinner          ));
		addDefaultExpenseType(     6, mContext.getString(R.string.Entertainment   ));
		addDefaultExpenseType(     7, mContext.getString(R.string.Fax             ));
		addDefaultExpenseType(     8, mContext.getString(R.string.Gas             ));
		addDefaultExpenseType(     9, mContext.getString(R.string.Gifts           ));
		addDefaultExpenseType(    10, mContext.getString(R.string.Hotel           ));
		addDefaultExpenseType(    11, mContext.getString(R.string.Incidentals     ));
		addDefaultExpenseType(    12, mContext.getString(R.string.Laundry         ));
		addDefaultExpenseType(    13, mContext.getString(R.string.Limo            ));
		addDefaultExpenseType(    14, mContext.getString(R.string.Lodging         ));
		addDefaultExpenseType(    15, mContext.getString(R.string.Lunch           ));
		addDefaultExpenseType(    16, mContext.getString(R.string.Mileage         ));
		addDefaultExpenseType(    17, mContext.getString(R.string.Parking         ));
		addDefaultExpenseType(    18, mContext.getString(R.string.Postage         ));
		addDefaultExpenseType(    19, mContext.getString(R.string.Snack           ));
		addDefaultExpenseType(    20, mContext.getString(R.string.Subway          ));
		addDefaultExpenseType(    21, mContext.getString(R.string.Supplies        ));
		addDefaultExpenseType(    22, mContext.getString(R.string.Taxi            ));
		addDefaultExpenseType(    23, mContext.getString(R.string.Telephone       ));
		addDefaultExpenseType(    24, mContext.getString(R.string.Tips            ));
		addDefaultExpenseType(    25, mContext.getString(R.string.Tolls           ));
		addDefaultExpenseType(    26, mContext.getString(R.string.Train           ));
		addDefaultExpenseType(    27, mContext.getString(R.string.Other           ));
	}
	
	protected void addDefaultExpenseType(long id, String sName) {
		ContentValues values = new ContentValues();
		
		values.put("_id" , id   );
		values.put("name", sName);
		
		insertExpenseType(values);
	}
	
	
	public Cursor getExpenseCurrencies() {
        Cursor cCurrency = null;
        
        try {
            cCurrency = getExpenseCurrencies(null, null, "name COLLATE LOCALIZED");
        } catch(Exception ex) {
            Log.e("ClSqlDatabase", "getExpenseCurrencies()", ex);
            cCurrency = null;
        }
        
        return cCurrency;
	}
	
	public Cursor getExpenseCurrencies(String sWhere, String[] sWhereArgs, String sOrderBy) {
		Cursor cCurrency = null;
		
		try {
			cCurrency = mySqlDatabaseHelper.query("expense_currency", CL_Tables.ExpenseCurrency.FIELDS_ALL, 
					sWhere, sWhereArgs, null, null, sOrderBy);
		} catch(Exception ex) {
			Log.e("ClSqlDatabase", "getExpenseCurrencies()", ex);
			cCurrency = null;
		}
		
		return cCurrency;		
	}
	
	public Cursor getExpenseCurrency(long expenseCurrency) {
		return getExpenseCurrencies("_id=?", new String [] {Long.toString(expenseCurrency)}, null);
	}
	
	public String getExpenseCurrencyName(long expenseCurrency) {
		String sResult = null;
		
		Cursor cCurrency = getExpenseCurrency(expenseCurrency);
		if(cCurrency != null) {
			if(cCurrency.moveToFirst() == true) {
				sResult = cCurrency.getString(1);
			}
			cCurrency.close();
		}

		return sResult;
	}
	
	public ExpenseCurrencyInfo getExpenseCurrencyInfo(long expenseCurrency) {
		ExpenseCurrencyInfo info = null;
		
		Cursor cCurrency = getExpenseCurrency(expenseCurrency);
		if(cCurrency != null) {
			if(cCurrency.moveToFirst() == true) {
				info = getExpenseCurrencyInfo(cCurrency);
			}
			cCurrency.close();
		}

		return info;
	}
	
	/**
	 * Reads the current row without moving the cursor, so cType must be non-null and positioned on
	 * a row. A readOnly value of 1 means true, and any other value means false.
	 */
	public ExpenseCurrencyInfo getExpenseCurrencyInfo(Cursor cType) {
		ExpenseCurrencyInfo info = new ExpenseCurrencyInfo();
		
		info.ID        = cType.getLong(   0);
		info.Symbol    = cType.getString( 1);
		info.Digits    = cType.getInt(    2);
		info.ReadOnly  = (cType.getInt(   3) == 1 ? true : false);
 		
		return info;
	}
	
	public HashMap<Long, ExpenseCurrencyInfo> getExpenseCurrencyInfoMap() {
		HashMap<Long, ExpenseCurrencyInfo> map = new HashMap<Long, ExpenseCurrencyInfo>();
		
		Cursor cCurrencies = getExpenseCurrencies();
		if(cCurrencies != null) {
			ExpenseCurrencyInfo info;
			
			for(boolean bNext = cCurrencies.moveToFirst(); bNext == true; bNext = cCurrencies.moveToNext()) {
				info = getExpenseCurrencyInfo(cCurrencies);
				map.put(info.ID, info);				
			}
			
			cCurrencies.close();
		}	
		
		return map;
	}

	
	/**
	 * Only Other is editable. The ¥ symbol is stored with 0 digits and the rest with 2.
	 */
	protected void addDefaultExpenseCurrencies() {
		addDefaultExpenseCurrency(     0, "$"                                         , 2, true );
		addDefaultExpenseCurrency(     1, "£"                                         , 2, true );
		addDefaultExpenseCurrency(     2, "€"                                         , 2, true );
		addDefaultExpenseCurrency(     3, "¥"                                         , 0, true );
		addDefaultExpenseCurrency(     4, mContext.getString(R.string.Other)          , 2, false);
		
		// Handle the state of the Other currency.
		updateOtherCurrency();
	}
	
	protected void addDefaultExpenseCurrency(long id, String sName, int iDigits, boolean bReadOnly) {
		ContentValues values = new ContentValues();
		
		values.put("_id"     , id            );
		values.put("name"    , sName         );
		values.put("digits"  , iDigits       );
		values.put("readOnly", bReadOnly ? 1 : 0);
		
		insertExpenseCurrency(values);
	}
	
	/**
	 * lID must match the id given to Other in addDefaultExpenseCurrencies. A renamed Other is left
	 * alone. The name check ignores case but uses the current locale's string, so after a language
	 * change it no longer matches.
	 */
	protected void updateOtherCurrency() {
		final long lID = 4;
		
		// If the Other currency still has its default name and no expense uses it,
		// it is deleted; if expenses use it, its readOnly flag is set to 0.
		
		boolean bDelete = false,
			    bHasCurrencyExpenses = false;
        Cursor  cCurrency = null;

		// Check whether any expense uses the Other currency.
		Cursor cExpenses = getExpenses(Expenses.EXPENSE_FIELDS_ALL, "currency=?", new String[] {Long.toString(lID)}, null);		
		if(cExpenses != null) {
			if(cExpenses.getCount() > 0) {
				bHasCurrencyExpenses = true;
			}
			cExpenses.close();
		}
		
		cCurrency = getExpenseCurrencies("_id=?", new String[] {Long.toString(lID)}, null);
		if(cCurrency != null) {
			// Check whether the name still matches the localized Other name.
			if(cCurrency.moveToFirst() == true && cCurrency.getString(1).equalsIgnoreCase(mContext.getString(R.string.Other)) == true)
				bDelete = true;
			cCurrency.close();
		}

		if(bDelete == true && bHasCurrencyExpenses == false) {
			deleteExpenseCurrency(lID);
		} else if(bDelete == true && bHasCurrencyExpenses == true) {
			ContentValues values = new ContentValues();
			
			values.put("readOnly", 0);
			
			updateExpenseCurrency(lID, values);
		}
	}

	/**
	 * True when the backups folder holds "<base name>_openbackup_failed.db".
	 */
	public static boolean wasDBInvalid(Context context) {
	    boolean  bResult   = false;
	    
	    String      sFullPath = App.getStorageLocationBackups(context);
	    
	    File     f = null;
	    
        f = new File(sFullPath + App.getBaseDatabaseNameNoExtension(context) + "_openbackup_failed.db");
		if(f.exists() == true) bResult = true;
	    
		return bResult;
	}
	
	public static boolean wasDBMissing(Context context) {
	    boolean  bResult   = false;
	    
	    String      sFullPath = App.getStorageLocationDb(context);
	    
	    File     f = null;
	    
        f = new File(sFullPath + "db_missing.txt");
		if(f.exists() == true) bResult = true;
	    
		return bResult;
	}

	/**
	 * Moves the failed-open copy over the unencrypted database path, deleting any file already
	 * there. It does nothing when the marker copy is absent.
	 */
	public static void restoreInvalidDB(Context context) {
	    String      sFullPath   = App.getStorageLocationBackups(context);
	    
	    File     f = null,
	    			f2 = null;
	    			
        f = new File(sFullPath + App.getBaseDatabaseNameNoExtension(context) + "_openbackup_failed.db");
		if(f.exists() == true) {
			f2 = new File(App.getStorageLocationDb(context) + App.getDatabaseName(context, false));
			
			if(f2.exists())
				f2.delete();
			
			f.renameTo(f2);
		}
	}
	
	public static void removeDBMissingFlag(Context context) {
	    String      sFullPath   = App.getStorageLocationDb(context);
	    
	    File     f = null;
	    			
        f = new File(sFullPath + "db_missing.txt");
		if(f.exists() == true) {
			f.delete();
		}
	}
	
	public static void removeDBFailedDB(Context context) {
	    String      sFullPath   = App.getStorageLocationBackups(context);
	    
	    File     f = null;
	    			
        f = new File(sFullPath + App.getBaseDatabaseNameNoExtension(context) + "_openbackup_failed.db");
		if(f.exists() == true) {
			f.delete();
		}
	}
	
	/**
	 * Returns groups of at least two contact ids, each with Type 1, or null when no group is
	 * found. Ids already placed in a group are not searched again, so each contact is in at most
	 * one group.
	 */
	protected ArrayList<DuplicateRecord> findDuplicateContacts(DejaLink.GenericProgressCallback cCallback) {
		ArrayList<DuplicateRecord> arrayDuplicates     = new ArrayList<DuplicateRecord>();
		DuplicateRecord                 duplicateRecord = null;
			
		// Columns used to find duplicates.
		String[] sColumns          = new String[] {"_id", "firstName", "lastName", 
				"companyName", "phoneValue1", "multiCategory", "notes",
				"emailValue1"};
		
		ArrayList<Long> arrayIDs          = new ArrayList<Long>();

		HashMap<Long, DuplicateRecord>   duplicateMap      = new HashMap<Long, DuplicateRecord>();
		Cursor                           c                 = null;
		int                             iCount            = 0,
	                                    iOnRecord         = 0,
	                                    iProgress         = 0;
		
		long[]                           iDuplicateList;
		String                          sFirst, sLast, sCompany, sPhone, sEmail, sCategory, sNotes;

		c = getContacts(sColumns, null, null);
		if(c != null) {
			iCount = c.getCount(); 

			for(boolean bNext = c.moveToFirst(); bNext == true; bNext = c.moveToNext()) {
				iOnRecord++;

				if(cCallback != null) {
					// iCount is at least 1 whenever the loop runs. For example, the 3rd of 12
					// contacts gives (3 * 100) / 12 = 25.
					iProgress = (iOnRecord * 100) / iCount;
					// A cancel stops the scan, but groups found so far are still returned and
					// onComplete still runs.
					if(cCallback.onProgress(null, iProgress, 0, 0) == false) {
						break;
					}
				}
				
				if(duplicateMap.containsKey(c.getLong(0)) == false) {
					arrayIDs.clear();
					
					sFirst   = c.getString(1);
					sLast    = c.getString(2);
					sCompany = c.getString(3);
					sPhone   = c.getString(4);
					sCategory= c.getString(5);
					sNotes   = c.getString(6);
					sEmail   = c.getString(7);

					// Search using all fields first.
					iDuplicateList = findDuplicateContacts(sFirst, sLast, sCompany, sPhone, sEmail, sCategory, sNotes, 0, false);
					
					// If only one or no items found then search again without the phone.
					if((iDuplicateList == null || iDuplicateList.length < 2) && 
							sPhone != null && sPhone.length() > 0) {
						// The second search runs only when the first found fewer than two matches
						// and the phone is non-empty.
						iDuplicateList = findDuplicateContacts(sFirst, sLast, sCompany, null, sEmail, sCategory, sNotes, 0, false);
					}
					
					if(iDuplicateList != null && iDuplicateList.length >= 2) {
						for(long lID : iDuplicateList) {
							arrayIDs.add(lID);
						}
					}
					
					if(arrayIDs.size() > 0) {
						duplicateRecord = new DuplicateRecord();
						duplicateRecord.Type = 1;
						duplicateRecord.DuplicateIds = arrayIDs;
						// DuplicateIds holds this very list, so a new one is needed here;
						// otherwise the clear() at the top of the next iteration would empty the
						// group just stored.
						arrayIDs = new ArrayList<Long>();
						arrayDuplicates.add(duplicateRecord);

						// Map all the IDs so we don't try to resolve them again.
						for(long lID : iDuplicateList) {
							duplicateMap.put(lID, duplicateRecord);
						}						
					}
				}
			}
		}
		
		// The caller gets null rather than an empty list.
		if(arrayDuplicates.size() == 0) arrayDuplicates = null;  
		
		if(cCallback != null) {
			cCallback.onComplete();
		}

		return arrayDuplicates;
	}
}
