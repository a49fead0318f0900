package com.zaldanix.clusbsync;
import android.content.ContentValues;
import java.util.ArrayList;

/**
 * Holds the list of table objects and the SQLite helper, and brings an existing database's columns
 * up to the current schema.
 */
public class ClSqlDatabase {
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;

	//A list of table objects
	private ArrayList<TableBase> m_arrayTables = new ArrayList<TableBase>();
	
	/**
	 * True only after an upgrade has run through without an exception escaping.
	 */
	public boolean m_bUpdatedDbSchema = false;
    /**
     * Only meaningful when m_bUpdatedDbSchema is true.
     */
    public long m_lOldSchema = 0;
	
	//Update the database schema to match the new table values
	private void updateDatabaseSchema(long lOldSchema, long lNewSchema) {
		// Statements are only collected in this list at first. Nothing is executed until every
		// block and every table has contributed, so the order of execution is always the order of
		// adding.
		ArrayList<String> arraySql = null;
		ContentValues sqlContentValues = null;
		
		// The outer catch only logs. Callers never see an exception from this method.
		try { // Catch and log any errors
            Log.d("ClSqlDatabase", "updateDatabaseSchema(" + lOldSchema + ", " + lNewSchema + ")");

            arraySql = new ArrayList<String>();
            // One ContentValues is reused for every data fix below and cleared before each one.
            sqlContentValues = new ContentValues();
            
            //Only the columns added since the old schema are needed
            if(lOldSchema < 2)
            {
                arraySql.add("ALTER TABLE categories ADD accountName TEXT");
            	arraySql.add("ALTER TABLE categories ADD accountType TEXT");
            	arraySql.add("ALTER TABLE categories ADD specialCode INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE categories ADD colorIndex INTEGER DEFAULT -1");
            }
			if(lOldSchema < 3)
			{
				arraySql.add("ALTER TABLE calendar ADD version INTEGER DEFAULT 0");
			}
			if(lOldSchema < 4)
			{
				arraySql.add("ALTER TABLE categories ADD accountCalendarId INTEGER DEFAULT 0");
			}
            if(lOldSchema < 5)
            {
                arraySql.add("ALTER TABLE contacts ADD multiCategory TEXT DEFAULT ''");
                arraySql.add("ALTER TABLE calendar ADD multiCategory TEXT DEFAULT ''");
                arraySql.add("ALTER TABLE calendar ADD multiContactIds TEXT DEFAULT ''");
                arraySql.add("ALTER TABLE calendar ADD multiContactNames TEXT DEFAULT ''");
                arraySql.add("ALTER TABLE tasks ADD multiCategory TEXT DEFAULT ''");
                arraySql.add("ALTER TABLE tasks ADD status TEXT DEFAULT ''");
                arraySql.add("ALTER TABLE tasks ADD percentComplete INTEGER DEFAULT 0");
                arraySql.add("ALTER TABLE tasks ADD priorityString TEXT DEFAULT ''");
                arraySql.add("ALTER TABLE tasks ADD startDate2 INTEGER DEFAULT 0");
                arraySql.add("ALTER TABLE memos ADD multiCategory TEXT DEFAULT ''");
            }
            if(lOldSchema < 6)
            {
            	arraySql.add("ALTER TABLE contacts ADD private INTEGER DEFAULT 0");
                arraySql.add("ALTER TABLE calendar ADD private INTEGER DEFAULT 0");
                arraySql.add("ALTER TABLE tasks ADD private INTEGER DEFAULT 0");
                arraySql.add("ALTER TABLE memos ADD private INTEGER DEFAULT 0");
            }
            if(lOldSchema < 7)
            {
                arraySql.add("ALTER TABLE tasks ADD multiContactIds TEXT DEFAULT ''");
                arraySql.add("ALTER TABLE tasks ADD multiContactNames TEXT DEFAULT ''");
            }
            if(lOldSchema < 8)
            {
                arraySql.add("ALTER TABLE calendar ADD droidAlarm INTEGER DEFAULT -1");
            }
            if(lOldSchema < 9)
            {
                arraySql.add("ALTER TABLE calendar ADD firstInstanceDate INTEGER DEFAULT 0");
                arraySql.add("ALTER TABLE calendar ADD lastInstanceDate INTEGER DEFAULT 0");
            }
            if(lOldSchema < 10)
            {
                arraySql.add("ALTER TABLE contacts ADD wirelessID TEXT DEFAULT ''");
                arraySql.add("ALTER TABLE calendar ADD wirelessID TEXT DEFAULT ''");
                arraySql.add("ALTER TABLE tasks ADD wirelessID TEXT DEFAULT ''");
                arraySql.add("ALTER TABLE memos ADD wirelessID TEXT DEFAULT ''");
            }
            if(lOldSchema < 11)
            {
            	arraySql.add("ALTER TABLE calendar ADD originalInstanceDate INTEGER DEFAULT 0");
			}
            if(lOldSchema < 12)
            {
                // The default of 0 applies to new rows only. Existing rows are set to 1 after the
                // ALTER loop.
                arraySql.add("ALTER TABLE categories ADD isExpense INTEGER DEFAULT 0");
            }
            if(lOldSchema < 13)
            {
                arraySql.add("ALTER TABLE tasks ADD project TEXT DEFAULT ''");
                arraySql.add("ALTER TABLE memos ADD newnote TEXT DEFAULT ''");
            }
            if(lOldSchema < 14)
            {
                arraySql.add("ALTER TABLE tasks ADD rrule TEXT");
                arraySql.add("ALTER TABLE tasks ADD recurrenceStartDate INTEGER DEFAULT 0");
                arraySql.add("ALTER TABLE tasks ADD parentId TEXT");
            }
            if(lOldSchema < 15)
            {
                arraySql.add("ALTER TABLE calendar ADD lastSnooze INTEGER DEFAULT 0");
                arraySql.add("ALTER TABLE tasks ADD lastSnooze INTEGER DEFAULT 0");
            }
            if(lOldSchema < 16)
            {
                arraySql.add("ALTER TABLE contacts ADD ringtoneID INTEGER DEFAULT 0");
            }
            if(lOldSchema < 17)
            {
                arraySql.add("ALTER TABLE categories ADD ringtoneID INTEGER DEFAULT 0");
                arraySql.add("ALTER TABLE ringtones ADD category INTEGER DEFAULT 0");
            }
            if(lOldSchema < 18)
            {
                arraySql.add("ALTER TABLE contacts ADD modifiedForAndroid INTEGER DEFAULT 0");
            }
            if(lOldSchema < 19)
            {
                arraySql.add("ALTER TABLE calendar ADD modifiedForAndroid INTEGER DEFAULT 0");
            }
            if(lOldSchema < 20)
            {
                arraySql.add("ALTER TABLE tasks ADD originalAlarm INTEGER DEFAULT 0");
            }
            if(lOldSchema < 21)
            {
                arraySql.add("ALTER TABLE calendar ADD eventTZInfo TEXT DEFAULT ''");
            }
            if(lOldSchema < 22)
            {
                arraySql.add("ALTER TABLE calendar ADD completed INTEGER DEFAULT 0");
            }
            if(lOldSchema < 23)
            {
                arraySql.add("ALTER TABLE contacts ADD androidAccountName TEXT DEFAULT ''");
                arraySql.add("ALTER TABLE contacts ADD androidAccountType TEXT DEFAULT ''");
            }
            if(lOldSchema < 24)
            {
            	arraySql.add("ALTER TABLE categories ADD isHistory INTEGER DEFAULT 0");
            }
            if(lOldSchema < 25)
            {
                arraySql.add("ALTER TABLE categories ADD private INTEGER DEFAULT 0");
            }
            if(lOldSchema < 26)
            {
                arraySql.add("ALTER TABLE contacts ADD multiContactIds TEXT DEFAULT ''");
                arraySql.add("ALTER TABLE contacts ADD multiContactNames TEXT DEFAULT ''");
            }
            if(lOldSchema < 27)
            {
                arraySql.add("ALTER TABLE memos ADD multiContactIds TEXT DEFAULT ''");
                arraySql.add("ALTER TABLE memos ADD multiContactNames TEXT DEFAULT ''");
            }
            if(lOldSchema < 28)
            {
                // 2 is the default for every existing event. All-day events are set to 0 after the
                // ALTER loop.
                arraySql.add("ALTER TABLE calendar ADD busyStatus INTEGER DEFAULT 2");
            }
            if(lOldSchema < 29)
            {
            	arraySql.add("ALTER TABLE calendar ADD lastSnoozeTime INTEGER DEFAULT 0");
            }
            if(lOldSchema < 30)
            {
            	arraySql.add("ALTER TABLE tasks ADD firstInstanceDate INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE tasks ADD lastInstanceDate INTEGER DEFAULT 0");
            }
            if(lOldSchema < 31)
            {
            	// The default of 0 is replaced for all existing contacts after the ALTER loop,
            	// based on whether notes is empty.
            	arraySql.add("ALTER TABLE contacts ADD hasNote INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE contacts ADD hasHistory INTEGER DEFAULT 0");
            }
            if(lOldSchema < 32)
            {
            	arraySql.add("ALTER TABLE contacts ADD department TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE contacts ADD addrLong1 REAL DEFAULT 0");
            	arraySql.add("ALTER TABLE contacts ADD addrLat1 REAL DEFAULT 0");
            	arraySql.add("ALTER TABLE contacts ADD addrLong2 REAL DEFAULT 0");
            	arraySql.add("ALTER TABLE contacts ADD addrLat2 REAL DEFAULT 0");
            	arraySql.add("ALTER TABLE contacts ADD addrLong3 REAL DEFAULT 0");
            	arraySql.add("ALTER TABLE contacts ADD addrLat3 REAL DEFAULT 0");
            }
            if(lOldSchema < 33)
            {
            	arraySql.add("ALTER TABLE tasks ADD locLong REAL DEFAULT 0");
            	arraySql.add("ALTER TABLE tasks ADD locLat REAL DEFAULT 0");
            	arraySql.add("ALTER TABLE calendar ADD locLong REAL DEFAULT 0");
            	arraySql.add("ALTER TABLE calendar ADD locLat REAL DEFAULT 0");
            	arraySql.add("ALTER TABLE expenses ADD locLong REAL DEFAULT 0");
            	arraySql.add("ALTER TABLE expenses ADD locLat REAL DEFAULT 0");
			}
            if(lOldSchema < 34)
            {
            	arraySql.add("ALTER TABLE contacts ADD phoneDisplay TEXT DEFAULT ''");
            }
            if(lOldSchema < 35)
            {
            	arraySql.add("ALTER TABLE categories ADD wirelessID TEXT DEFAULT ''");
            }
            if(lOldSchema < 36)
            {
            	arraySql.add("ALTER TABLE categories ADD eventAlarmID TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE categories ADD taskAlarmID TEXT DEFAULT ''");
            }
            if(lOldSchema < 37)
            {
            	arraySql.add("ALTER TABLE calendar ADD alarmTone TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE tasks ADD alarmTone TEXT DEFAULT ''");
            }
            if(lOldSchema < 38)
            {
            	arraySql.add("ALTER TABLE memos ADD sortTime INTEGER DEFAULT 0");
            }
            if(lOldSchema < 39)
            {
            	arraySql.add("ALTER TABLE tasks ADD locName TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE tasks ADD locCompany TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE tasks ADD locStreet TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE tasks ADD locCity TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE tasks ADD locState TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE tasks ADD locZip TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE tasks ADD locCountry TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE tasks ADD locMapType INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE tasks ADD locMapFile TEXT DEFAULT ''");
            }
            if(lOldSchema < 40)
            {
            	arraySql.add("ALTER TABLE tasks ADD locMapFileOther TEXT DEFAULT ''");
            }
            if(lOldSchema < 41)
            {
            	arraySql.add("ALTER TABLE calendar ADD locName TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE calendar ADD locCompany TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE calendar ADD locStreet TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE calendar ADD locCity TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE calendar ADD locState TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE calendar ADD locZip TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE calendar ADD locCountry TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE calendar ADD locMapType INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE calendar ADD locMapFile TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE calendar ADD locMapFileOther TEXT DEFAULT ''");
            }
            if(lOldSchema < 42)
            {
            	arraySql.add("ALTER TABLE tasks ADD locMapFileOther TEXT DEFAULT ''");
            }
            if(lOldSchema < 43)
            {
            	arraySql.add("ALTER TABLE expenses ADD locName TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE expenses ADD locCompany TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE expenses ADD locStreet TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE expenses ADD locCity TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE expenses ADD locState TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE expenses ADD locZip TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE expenses ADD locCountry TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE expenses ADD locMapType INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE expenses ADD locMapFile TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE expenses ADD locMapFileOther TEXT DEFAULT ''");
            }
            if(lOldSchema < 44)
            {
            	arraySql.add("ALTER TABLE contacts ADD addrMapType1 INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE contacts ADD addrMapType2 INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE contacts ADD addrMapType3 INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE contacts ADD addrMapFile1 TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE contacts ADD addrMapFile2 TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE contacts ADD addrMapFile3 TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE contacts ADD addrMapFileOther1 TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE contacts ADD addrMapFileOther2 TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE contacts ADD addrMapFileOther3 TEXT DEFAULT ''");
            }
            if(lOldSchema < 45)
            {
            	arraySql.add("ALTER TABLE attachments ADD size INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE attachments ADD crc INTEGER DEFAULT 0");
            }
            if(lOldSchema < 46)
            {
            	arraySql.add("ALTER TABLE contacts ADD hasAttachment INTEGER DEFAULT 0");
                arraySql.add("ALTER TABLE calendar ADD hasAttachment INTEGER DEFAULT 0");
                arraySql.add("ALTER TABLE tasks ADD hasAttachment INTEGER DEFAULT 0");
                arraySql.add("ALTER TABLE memos ADD hasAttachment INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE expenses ADD hasAttachment INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE history ADD hasAttachment INTEGER DEFAULT 0");
            }
            if(lOldSchema < 47)
            {
            	arraySql.add("ALTER TABLE calendar ADD minAlarmTime INTEGER DEFAULT 0");
            }
            if(lOldSchema < 48)
            {
            	arraySql.add("ALTER TABLE attachments ADD masterID INTEGER DEFAULT 0");
            }
            if(lOldSchema < 49)
            {
            	arraySql.add("ALTER TABLE history ADD priority INTEGER DEFAULT 2");
            	arraySql.add("ALTER TABLE history ADD priorityString TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE history ADD location TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE history ADD locLong REAL DEFAULT 0");
            	arraySql.add("ALTER TABLE history ADD locLat REAL DEFAULT 0");
            	arraySql.add("ALTER TABLE history ADD locName TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE history ADD locCompany TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE history ADD locStreet TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE history ADD locCity TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE history ADD locState TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE history ADD locZip TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE history ADD locCountry TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE history ADD locMapType TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE history ADD locMapFile TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE history ADD locMapFileOther TEXT DEFAULT ''");
            }
            if(lOldSchema < 50)
            {
            	arraySql.add("ALTER TABLE internal_events ADD subject TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE internal_events ADD clxcategory TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE internal_events ADD location TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE internal_events ADD rrule TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE internal_events ADD private INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE internal_events ADD multiContactNames TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE internal_events ADD multiCategory TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE internal_events ADD completed INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE internal_events ADD multiContactIds TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE internal_events ADD busyStatus INTEGER DEFAULT 2");
            	arraySql.add("ALTER TABLE internal_events ADD lastSnooze INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE internal_events ADD lastSnoozeTime INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE internal_events ADD alarmTone TEXT DEFAULT ''");
            }
            if(lOldSchema < 51)
            {
            	arraySql.add("ALTER TABLE history ADD nativeId INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE history ADD smsThreadId INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE history ADD smsAddress TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE history ADD smsMmsType INTEGER DEFAULT 0");
            }
            if(lOldSchema < 52)
            {
            	arraySql.add("ALTER TABLE calendar ADD localTime INTEGER DEFAULT 0");
            }
            if(lOldSchema < 53)
            {
            	arraySql.add("ALTER TABLE tasks ADD completedDate INTEGER DEFAULT 0");
            }
            if(lOldSchema < 54)
            {
            	arraySql.add("ALTER TABLE contacts ADD nextActionTextA TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE contacts ADD nextActionTextD TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE contacts ADD nextActionTextT TEXT DEFAULT ''");
            	arraySql.add("ALTER TABLE contacts ADD nextActionIDA INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE contacts ADD nextActionIDD INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE contacts ADD nextActionIDT INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE contacts ADD nextActionTimeA INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE contacts ADD nextActionTimeD INTEGER DEFAULT 0");
            	arraySql.add("ALTER TABLE contacts ADD nextActionTimeT INTEGER DEFAULT 0");
            }
            
            //Let each table add its own schema changes
            for(TableBase tableBase : m_arrayTables)
            {
            	// Table-specific statements are appended after the central list, so they always
            	// run after every ALTER above. A null or empty result adds nothing.
            	ArrayList<String> arrayTableSql = tableBase.updateDatabaseSchema(lOldSchema, lNewSchema);
            	
            	if(arrayTableSql != null && arrayTableSql.size() > 0)
            		arraySql.addAll(arrayTableSql);
            }

            // The count is read once, after all statements have been collected.
            int iCount = arraySql.size();
            
        	// Each statement runs in its own try so that one failing ALTER does not stop the rest.
        	// A failure is logged and the loop moves on. A rerun from the same old schema re-adds
        	// columns that already exist, and SQLite rejects those as duplicate columns, so these
        	// errors are expected on a retry.
        	for (int i = 0; i < iCount; i++) {
        		try {
        			// A null helper makes each statement fail in turn and get logged. The first
        			// update below then throws to the outer catch.
        			mySqlDatabaseHelper.execSQL(arraySql.get(i));
        		}
                catch (Exception e) {
                    Log.e("ClSqlDatabase", "updateDatabaseSchema()", e);
                    
                    //Only write errors to the error log when upgrading from a schema later than the first one
                    if(lOldSchema > 1)
						Log.logToFile("logErrors.txt", "updateDatabaseSchema() : " + e.toString());
                }
        	}
            
        	// These changes need the columns added above
        	if(lOldSchema < 12)
        	{
                // Every category that existed before schema 12 is marked as an expense category.
                // Rows inserted later get the column default of 0 instead.
                sqlContentValues.clear();
                sqlContentValues.put("isExpense", 1);
                mySqlDatabaseHelper.update("categories", sqlContentValues, null, null);
        	}
        	
            if(lOldSchema < 28)
            {
                // Only all-day events get busyStatus 0. Every other existing event keeps the
                // column default of 2 added for schema 28.
                sqlContentValues.clear();
                sqlContentValues.put("busyStatus", 0);
                mySqlDatabaseHelper.update("calendar", sqlContentValues, "allDay=?", new String[] {"1"});
			}
            if(lOldSchema < 31)
            {
                // Value 1 means the notes column is non-empty and 2 means it is empty or NULL.
                // Together the two updates cover every existing contact, so none is left at the
                // default 0.
                sqlContentValues.clear();
                sqlContentValues.put("hasNote", 1);
                mySqlDatabaseHelper.update("contacts", sqlContentValues, "length(notes)>0", null);
                
                sqlContentValues.clear();
                sqlContentValues.put("hasNote", 2);
                mySqlDatabaseHelper.update("contacts", sqlContentValues, "length(notes)=0 OR notes ISNULL", null);
            }
            // The fix methods run only after the ALTER loop, because they rely on columns added
            // there (sortTime for 38, size and crc for 45, hasAttachment for 46). Each one runs
            // once for any old schema below its threshold.
            if(lOldSchema < 38)
            {
            	fixMemoSortTimes();
            }
            if(lOldSchema < 45)
            {
            	fixAttachmentValues45();
            }
            if(lOldSchema < 46)
            {
            	fixHasAttachment46();
            }
            
            //Only store the new schema if no column is missing, otherwise the update is tried again
        	if(!isAnyFieldMissing())
                App.setPrefLong("tableSchema", lNewSchema);
            
            // These two are set whenever no exception escapes, even if isAnyFieldMissing() kept
            // the new schema from being stored. m_lOldSchema keeps the schema the database had
            // before this upgrade.
            m_bUpdatedDbSchema = true;
            m_lOldSchema = lOldSchema;
		}
		catch(Exception e) {
			// An exception that gets here from update() or a fix method skips all later steps. In
			// that case tableSchema is not stored and m_bUpdatedDbSchema stays false, so the next
			// call starts again from the same old schema.
			Log.e("ClSqlDatabase", "updateDatabaseSchema(" + lOldSchema + ", " + lNewSchema + ")", e);
		}
	}
    
    /**
     * Same as calling the overload with true.
     */
    public void createDefaultCategories() {
		createDefaultCategories(true);
	}
}
