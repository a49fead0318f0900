package com.zaldanix.clusbsync;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ClSqlDatabase {
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	private Context mContext = null;
	protected Hashtable<String, CategoryInfo> m_hashCategoryMap = null;
	protected int m_iInTransaction = 0;
	
	// =================================================================================================
	public void createDefaultCategories(boolean bSkipDefaultCategories) {
		Log.d("ClSqlDatabase", "createDefaultCategories() verifying default categories exist");

		// Business and Personal are created only when missing by name. An existing one is never
		// updated here.
		if (!bSkipDefaultCategories) {
			{ // Business
				Boolean bTrue = true;
				if (!isCategory(mContext.getString(R.string.Business))) {
					ContentValues myContentValues = new ContentValues();
					myContentValues.put("clxcategory", mContext.getString(R.string.Business));
					// colorIndex and color come from the same COLORS entry, so the two must be
					// changed together.
					myContentValues.put("color"      , CL_Tables.Categories.AndroidToColor(CL_Tables.Categories.COLORS[19]));
					myContentValues.put("colorIndex" , 19);
					myContentValues.put("isContact"  , bTrue);
					myContentValues.put("isCalendar" , bTrue);
					myContentValues.put("isTask"     , bTrue);
					myContentValues.put("isMemo"     , bTrue);
					myContentValues.put("isExpense"  , bTrue);
					updateCategory(0, myContentValues);
					Log.d("ClSqlDatabase", "createDefaultCategories() creating category: " + myContentValues.getAsString("clxcategory"));
				}
			}
			
			{ // Personal
				if (!isCategory(mContext.getString(R.string.Personal))) {
					ContentValues myContentValues = new ContentValues();
					myContentValues.put("clxcategory", mContext.getString(R.string.Personal));
					myContentValues.put("color"      , CL_Tables.Categories.AndroidToColor(CL_Tables.Categories.COLORS[22]));
					myContentValues.put("colorIndex" , 22);
					Boolean bTrue = true;
					myContentValues.put("isContact"  , bTrue);
					myContentValues.put("isCalendar" , bTrue);
					myContentValues.put("isTask"     , bTrue);
					myContentValues.put("isMemo"     , bTrue);
					myContentValues.put("isExpense"  , bTrue);
					updateCategory(0, myContentValues);
					Log.d("ClSqlDatabase", "createDefaultCategories() creating category: " + myContentValues.getAsString("clxcategory"));
				}
			}
		}

		{ // No Category
			// Special categories are found by code rather than by name. They are ensured even when
			// the default categories are skipped.
			if (!isSpecialCategory(100)) {
				// An existing category with the localized name is reused and tagged with code 100.
				// An id of 0 is passed on as-is, the same way updateCategory(0, ...) creates the
				// categories above.
				long lCategoryId = getCategoryId(mContext.getString(R.string.no_category));
				ContentValues myContentValues = new ContentValues();
				myContentValues.put("clxcategory", mContext.getString(R.string.no_category));
				// The colour is set only for a new record, so an existing category keeps its own
				// colour.
				if (lCategoryId == 0) {
					myContentValues.put("color"      , CL_Tables.Categories.AndroidToColor(CL_Tables.Categories.COLORS[10]));
					myContentValues.put("colorIndex" , 10);
				}
				Boolean bTrue = true;
				myContentValues.put("isContact"  , bTrue);
				myContentValues.put("isCalendar" , bTrue);
				myContentValues.put("isTask"     , bTrue);
				myContentValues.put("isMemo"     , bTrue);
				myContentValues.put("isExpense"  , bTrue);
				myContentValues.put("specialCode", 100);
				updateCategory(lCategoryId, myContentValues);
				Log.d("ClSqlDatabase", "createDefaultCategories() creating category: " + myContentValues.getAsString("clxcategory"));
					
			}
		}
		
		{ // All Categories
			if (!isSpecialCategory(90)) {
				long lCategoryId = getCategoryId(mContext.getString(R.string.all_categories));
				ContentValues myContentValues = new ContentValues();
				myContentValues.put("clxcategory", mContext.getString(R.string.all_categories));
				// All Categories gets colour 0 and no colorIndex.
				myContentValues.put("color"      , 0);
				Boolean  bTrue = true;
				myContentValues.put("isContact"     , bTrue);
				myContentValues.put("isCalendar"    , bTrue);
				myContentValues.put("isTask"        , bTrue);
				myContentValues.put("isMemo"        , bTrue);
				myContentValues.put("isExpense"     , bTrue);
				myContentValues.put("specialCode"   , 90);
				updateCategory(lCategoryId, myContentValues);
				Log.d("ClSqlDatabase", "createDefaultCategories() creating category: " + myContentValues.getAsString("clxcategory"));
			}
		}
				
		Log.d("ClSqlDatabase", "createDefaultCategories() done verifying default categories");
	}

	/**
	 * This function is used to make sure that the Birthday or Anniversary category exists
	 * @param iSpecialCode 10000 for birthdays, 10001 for anniversaries
	 */
	public void createBirthdayAnniversaryCategory(int iSpecialCode) {
		Boolean bFalse = false, bTrue = true;
		// Existence is checked by the localized name. Codes other than 10000 and 10001 do nothing.
		if (iSpecialCode == 10000) {
			if (!isCategory(mContext.getString(R.string.label_contact_birthday))) {
				ContentValues myContentValues = new ContentValues();
				myContentValues.put("clxcategory", mContext.getString(R.string.label_contact_birthday));
				myContentValues.put("color"      , CL_Tables.Categories.AndroidToColor(CL_Tables.Categories.COLORS[1]));
				myContentValues.put("colorIndex" , 1);
				// Only the calendar flag is set for these categories.
				myContentValues.put("isContact"     , bFalse);
				myContentValues.put("isCalendar"    , bTrue);
				myContentValues.put("isTask"        , bFalse);
				myContentValues.put("isMemo"        , bFalse);
				myContentValues.put("isExpense"     , bFalse);
				updateCategory(0, myContentValues);
				Log.d("ClSqlDatabase", "createBirthdayAnniversaryCategory() creating category: " + myContentValues.getAsString("clxcategory"));
			}
		}
		else
		if (iSpecialCode == 10001) {
			if (!isCategory(mContext.getString(R.string.label_contact_anniversary))) {
				ContentValues myContentValues = new ContentValues();
				myContentValues.put("clxcategory", mContext.getString(R.string.label_contact_anniversary));
				myContentValues.put("color"      , CL_Tables.Categories.AndroidToColor(CL_Tables.Categories.COLORS[4]));
				myContentValues.put("colorIndex" , 4);
				myContentValues.put("isContact"     , bFalse);
				myContentValues.put("isCalendar"    , bTrue);
				myContentValues.put("isTask"        , bFalse);
				myContentValues.put("isMemo"        , bFalse);
				myContentValues.put("isExpense"     , bFalse);
				updateCategory(0, myContentValues);
				Log.d("ClSqlDatabase", "createBirthdayAnniversaryCategory() creating category: " + myContentValues.getAsString("clxcategory"));
			}
		}
	}
	
	public boolean isCategorySyncable(String lpstrCategories, int iRecordType) {
		boolean bResult = false;
		
		boolean bRequirePcSync = false;
		// The contacts preference defaults to on and the calendar one to off. While it is off for
		// the record type, the result is false whatever the categories.
		if (iRecordType == 1 && App.getPrefLong("syncAndroidContactsToPC", 1L) == 1L) bRequirePcSync = true;
		if (iRecordType == 2 && App.getPrefLong("syncAndroidCalendarToPC", 0L) == 1L) bRequirePcSync = true;
		if (bRequirePcSync) {
			String lstrCategories[] = Utility.splitString(lpstrCategories, ";");
	
			// Support a blank category
			if (lstrCategories == null || lstrCategories.length == 0) {
				String lstrCategory[];
				
				// A null or empty list becomes one null entry, which is looked up as the category
				// with special code 100.
				lstrCategory = new String[1];
				lstrCategory[0] = null;
				
				lstrCategories = lstrCategory;
			}
	
			int iCount = 0;
			if (lstrCategories != null) iCount = lstrCategories.length; 
			// Every category is checked, and any one syncable category makes the result true.
			for (int j = 0; j < iCount; j++) {
				Cursor myCursor = null;
				String lstrCategory = lstrCategories[j];
				
				// A blank name maps to the category tagged 100 in createDefaultCategories.
				if (lstrCategory == null || lstrCategory.length() == 0) myCursor = this.getCategoryBySpecialCode(100);
				else                                                    myCursor = this.getCategoryByName(lstrCategory);
				
				if (myCursor != null) {
		            if (myCursor.moveToFirst()) {
		            	if (iRecordType == 1) {
			                final String lstrGroupNamePhone = myCursor.getString(3);
			                final String lstrGroupNameEmail = myCursor.getString(4);
							// A group of "-" is not a real group (i.e. 'No Group' or 'Other Contacts')
							if ((lstrGroupNamePhone == null || !lstrGroupNamePhone.equalsIgnoreCase("-")) && 
								(lstrGroupNameEmail == null || !lstrGroupNameEmail.equalsIgnoreCase("-")))
							{
								bResult = true;
							}
		            	}
		            	else
		            	if (iRecordType == 2) {
			                final long iCalendarId = myCursor.getLong(9);
			                
			                // A calendar id of -1 makes this category count as not syncable.
			                if (iCalendarId != -1) {
								bResult = true;
			                } // if (iCalendarId != -1)
		            	} // if (iRecordType == 2)
		            } // if (myCursor.moveToFirst())
		            
		            // The cursor is closed whether or not it had a row.
		            myCursor.close();
				} // if (myCursor != null)
			} // for (int j = 0; j < iCount; j++)
		} // if (bRequirePcSync)
		
		return bResult;
	}
	
	// =================================================================================================
	public boolean isContactChanged(ContentValues values, long lDbId) {
		boolean bResult = true;
		Uri myUri = null;
		
		myUri = Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(lDbId));
		bResult = isRecordChanged(myUri, values);
		
		return bResult;
	}

	// =================================================================================================
	public boolean isEventChanged(ContentValues values, long lDbId) {
		boolean bResult = true;
		Uri myUri = null;
		
		myUri = Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lDbId));
		bResult = isRecordChanged(myUri, values);
		
		return bResult;
	}
	
	// =================================================================================================
	public boolean isTaskChanged(ContentValues values, long lDbId) {
		boolean bResult = true;
		Uri myUri = null;
		
		myUri = Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI, Long.toString(lDbId));
		bResult = isRecordChanged(myUri, values);
		
		return bResult;
	}
	
	// =================================================================================================
	public boolean isExpenseChanged(ContentValues values, long lDbId) {
		boolean bResult = true;
		Uri myUri = null;
		
		myUri = Uri.withAppendedPath(Expenses.CONTENT_URI, Long.toString(lDbId));
		bResult = isRecordChanged(myUri, values);
		
		return bResult;
	}

	// =================================================================================================
	public boolean isMemoChanged(ContentValues values, long lDbId) {
		boolean bResult = true;
		Uri myUri = null;
		
		myUri = Uri.withAppendedPath(CL_Tables.Memos.CONTENT_URI, Long.toString(lDbId));
		bResult = isRecordChanged(myUri, values);
		
		return bResult;
	}

	// =================================================================================================
	public boolean isRecordChanged(Uri uri, ContentValues values) {
		Cursor myCursor = null;
		long lDbId = 0;
		// Fields put here are skipped in the comparison. A record that differs only in them
		// reports unchanged.
		HashMap<String, Boolean> myIgnoreHash = new HashMap<String, Boolean>();
		boolean bResult = true;

		// The id comes from the last path segment, which must parse as a long.
		if (uri != null) lDbId = Long.parseLong(uri.getLastPathSegment());

		// A URI that matches no case leaves the cursor null, so the result is false.
		switch (sUriMatcher.match(uri)) {
		case 2	: // Memo
		{
			final String[] lstrFields = {
					"modifiedHH",
					"sortTime"
			};
			
			for (int i = 0; i < lstrFields.length; i++) {
				myIgnoreHash.put(lstrFields[i], true);
			}
			
			myCursor = getMemo(lDbId);
		}
		break;

		case 7	: // Contact
		{
			final String[] lstrFields = {
					"modifiedHH",
					"version",
					"modifiedForAndroid"
			};
			
			for (int i = 0; i < lstrFields.length; i++) {
				myIgnoreHash.put(lstrFields[i], true);
			}
			
			// The full name is not compared when using Contacts 2.0
			if (App.useContact20()) {
				myIgnoreHash.put("fullName", true);
			}
			
			myCursor = getContact(lDbId);
		}
		break;

		case 9	: // Event
		{
			final String[] lstrFields = {
					"modifiedHH",
					"version",
					"droidAlarm",
					"eventTZ",
					"startTimestampLocal",
					"endTimestampLocal",
					"rruleTZ",
					"eventTZInfo",
					"modifiedForAndroid",
					"firstInstanceDate",
					"lastInstanceDate"
			};
			
			for (int i = 0; i < lstrFields.length; i++) {
				myIgnoreHash.put(lstrFields[i], true);
			}
			
			myCursor = getEvent(lDbId);
		}
		break;

		case 4	: // Task
		{
			final String[] lstrFields = {
					"modifiedHH"
			};
			
			for (int i = 0; i < lstrFields.length; i++) {
				myIgnoreHash.put(lstrFields[i], true);
			}
			
			myCursor = getTask(lDbId);
		}
		break;

		case 17	: // Expense
		{
			final String[] lstrFields = {
					"modifiedHH"
			};
			
			for (int i = 0; i < lstrFields.length; i++) {
				myIgnoreHash.put(lstrFields[i], true);
			}
			
			myCursor = getExpense(lDbId);
		}
		break;
		
		case 18	: // History
		{
			final String[] lstrFields = {
					"modifiedHH"
			};
			
			for (int i = 0; i < lstrFields.length; i++) {
				myIgnoreHash.put(lstrFields[i], true);
			}
			
			myCursor = History.getRecord(lDbId);
		}
		break;
		
		default:
			break;
		}
				
		bResult = isRecordChanged(myCursor, values, myIgnoreHash);
		
		if (myCursor != null) myCursor.close();
		
		return bResult;
	}
	
	// =================================================================================================
	// Compares the given ContentValues against the record in the given cursor.
	// This has no knowledge of the actual SQLite table.  It simply looks at the returned cursor.
	// If the cursor contains a field that is not being updated, it will be ignored.
	// This only properly handles the following field types: String, Long, Integer, Double
	public static boolean isRecordChanged(Cursor myCursor, ContentValues myContentValues, HashMap<String, Boolean> myIgnoreHash) {
		// A null cursor or an empty result counts as unchanged, so a missing record never reports
		// a change.
		boolean bResult = false; // No cursor or no record means not changed
		
		if (myCursor != null) {
			String lstrSqlValue = "";
			String lstrNewValue = "";
	
			if (myCursor.moveToFirst()) {
				int iNumColumns = myCursor.getColumnCount();
				bResult = false; // It is not changed so far
				String lstrChangedFields = "";
				
				for (int i = 0; i < iNumColumns; i++) {
					String lstrColumn = myCursor.getColumnName(i);
					
					// If the new values have the field
					if (myContentValues.containsKey(lstrColumn)) {
						// If the fields isn't in the ignore hash
						if (myIgnoreHash == null || !myIgnoreHash.containsKey(lstrColumn)) {
							// Doubles are read with getDouble on both sides, so both are formatted
							// by Double.toString. For example, a stored 2.5 and a new 2.5 both
							// give "2.5" and match.
							if (myContentValues.get(lstrColumn) instanceof Double) {
								lstrSqlValue = Double.toString(myCursor.getDouble(i));
								lstrNewValue = Double.toString(myContentValues.getAsDouble(lstrColumn));
							}
							else {
								lstrSqlValue = myCursor.getString(i);
								lstrNewValue = myContentValues.getAsString(lstrColumn);
							}
							
							// Null, empty and whitespace-only values all become "", so a field
							// going from null to "  " is not a change.
							if (lstrSqlValue == null) lstrSqlValue = "";
							if (lstrNewValue == null) lstrNewValue = "";
							
							lstrSqlValue = lstrSqlValue.trim();
							lstrNewValue = lstrNewValue.trim();
							
							// In the string branch a zero held as a Float or as the text "0.0"
							// reads back from SQLite as "0". Only zero is reconciled, so "1"
							// against "1.0" still counts as a change.
							if (lstrSqlValue.equals("0") && lstrNewValue.equals("0.0")) lstrNewValue = "0";
							
							if (!lstrSqlValue.equals(lstrNewValue)) {
								bResult = true;
								
								// With logging off the scan stops at the first difference. With
								// logging on it keeps going so that every changed field is listed.
								if (Log.isEnabled()) {
									lstrChangedFields += lstrColumn + " ";
									Log.d("ClSqlDatabase", "Field Changed: " + lstrColumn + " from '" + lstrSqlValue + "' to '" + lstrNewValue + "'");
								}
								else break;
							}
						}
					}
				}	
				
				if (bResult == true) Log.d("ClSqlDatabase", "isRecordChanged() changed fields: " + lstrChangedFields.trim());
			}
		}
		
		return bResult;
	}

	// ===============================================================================================
	protected void rebuildInternalEvents(Context context) {
		rebuildInternalEvents(context, true);
	}
	
	// ===============================================================================================
	protected void rebuildInternalEvents(Context context, boolean bSetNextAlarm) {
		ContentValues myContentValues = new ContentValues();
		ArrayList<String> myWhereStringArray = new ArrayList<String>();
		
		try {
			// Alarms, internal events and instance dates are reset together under the helper lock,
			// so code locking the same helper does not see a half-cleared state.
			synchronized(mySqlDatabaseHelper) {
				Log.d("ClSqlDatabase", "rebuildInternalEvents() START");
				
				AlarmDatabase.cancelAlarms(context);
				Log.d("ClSqlDatabase", "Alarms dismissed");
				
				mySqlDatabaseHelper.delete("internal_events", null, null);
				Log.d("ClSqlDatabase", "All internal events deleted");
				
				// Force all events to be rebuilt in instances
				myContentValues.put("firstInstanceDate", 0);
				myContentValues.put("lastInstanceDate" , 0);
				myWhereStringArray.add("0"); myWhereStringArray.add("0");
				String myWhereString[] = myWhereStringArray.toArray(new String[myWhereStringArray.size()]);
				mySqlDatabaseHelper.update("calendar", myContentValues, 
						"(firstInstanceDate!=? OR lastInstanceDate!=?)", myWhereString);
		
				// Set all internal events to build
				setPrefLong("builtBirthdays"    , 0L);
				setPrefLong("builtAnniversaries", 0L);
				setPrefLong("builtHolidays"     , 0L);
				Log.d("ClSqlDatabase", "Cleared instance dates for all events");
			}
			
			// The alarm table is emptied and then refilled, through DejaLink when a context exists
			// and directly otherwise.
			if (bSetNextAlarm) {
				App.AlarmDB.deleteAllAlarms();
				
				// This will rebuild the alarms in the AlarmDatabase
				if (context != null) DejaLink.startSetNextAlarm(context);
				else setNextAlarm(0);
			}
			else {
				// Without rescheduling, alarms are only cancelled and the alarm table is left
				// empty.
				AlarmDatabase.cancelAlarms(context);
				App.AlarmDB.deleteAllAlarms();
			}
			Log.d("ClSqlDatabase", "Alarms set");
			
			// Ask the calendar to refresh so that holidays, birthdays, etc. get built
			if (context != null) {
				Intent intent = new Intent("intentCalendarRefresh");
				context.sendBroadcast(intent);
				Log.d("ClSqlDatabase", "Calendar refresh broadcast sent");
			}
			
			Log.d("ClSqlDatabase", "rebuildInternalEvents() END");
		} catch (Exception e) {
			Log.e("ClSqlDatabase", "rebuildInternalEvents()", e);
		}
	}
	
	public void cleanFakeEvents() {
		// Every calendar row with recordType 5 is deleted. A failure is only logged.
		String recordType = Short.toString((short) 5);
		String[] myselectionArgs = new String[]{recordType};

		try {
			mySqlDatabaseHelper.delete("calendar", "recordType=?", myselectionArgs);
		} catch (Exception e) {
			Log.e("ClSqlDatabase", "cleanFakeEvents()");
		}
	}
	
	// ===============================================================================================
	public static String trimString(String pstr) {
		// Null passes through unchanged.
		if (pstr != null) pstr = pstr.trim();
		
		return pstr;
	}
	
	// ===============================================================================================
	public void purge(String tableName, String[] lpstrExcludeCategories) {
		ArrayList<String> myWhereStringArray = new ArrayList<String>();
		int iRecordType = tableNameToRecordType(tableName);
		
		try {
			int iIndex = 0;
			String[] myWhereString = null;
			String lpstrWhere = null;
						
			// Rows whose clxcategory equals any excluded name are kept, and so are rows whose
			// multiCategory holds it between ';' delimiters. For exclusions {"A","B"} this gives
			// "(clxcategory!=? AND clxcategory!=?) AND (multiCategory NOT LIKE ? AND multiCategory
			// NOT LIKE ?)" with args A, B, %;A;%, %;B;%.
			if (lpstrExcludeCategories != null) {
				lpstrWhere = "(";
				for (String lstrCategory : lpstrExcludeCategories) {
					if (iIndex > 0) lpstrWhere += " AND ";
					lpstrWhere += "clxcategory!=?";
					myWhereStringArray.add(lstrCategory);
					iIndex++;
				}
				lpstrWhere += ")";
				
				lpstrWhere += " AND (";
				iIndex = 0;
				for (String lstrCategory : lpstrExcludeCategories) {
					if (iIndex > 0) lpstrWhere += " AND ";
					lpstrWhere += "multiCategory NOT LIKE ?";
					myWhereStringArray.add("%;" + lstrCategory + ";%");
					iIndex++;
				}
				lpstrWhere += ")";
			}
			
			if (myWhereStringArray.size() > 0) {
				myWhereString = myWhereStringArray.toArray(new String[myWhereStringArray.size()]);
			}
			
			// Delete the attachments of the records that are about to be purged
			if (iRecordType == 1 ||
				iRecordType == 2 ||
				iRecordType == 3 ||
				iRecordType == 4 ||
				iRecordType == 6 ||
				iRecordType == 7) {
				String lstrIdField = getPrimaryIdFromTableName(getContext(), tableName);
				String lstrAttachmentWhere;
				ArrayList<String> lpstrWhereArray = new ArrayList<String>();
				Cursor myCursor = null;
				
				if (lpstrWhere != null && lpstrWhere.length() > 0) {
					// The attachment query reuses the purge filter and its args in the same order,
					// then adds hasAttachment.
					lstrAttachmentWhere = "(" + lpstrWhere + ") AND hasAttachment=?";
					
					for (String lstrWhere : myWhereString) {
						lpstrWhereArray.add(lstrWhere);
					}
				}
				else lstrAttachmentWhere = "hasAttachment=?";
				
				String[] lpstrColumns = {
					lstrIdField
				};
				String[] lpstrWhereValues = null;

				// This arg goes last to line up with the trailing hasAttachment placeholder.
				lpstrWhereArray.add("1");
				lpstrWhereValues = lpstrWhereArray.toArray(new String[lpstrWhereArray.size()]);
				myCursor = mySqlDatabaseHelper.query(tableName, lpstrColumns, lstrAttachmentWhere, lpstrWhereValues, null, null, null);
				
				if (myCursor != null) {
					boolean bResult = myCursor.moveToFirst();
					while (bResult) {
						long lDbId = myCursor.getLong(0);
						deleteAttachments(iRecordType, lDbId);
						bResult = myCursor.moveToNext();
					}
						
					myCursor.close();
				}
			}
			
			// Perform a batch purge
			int iNumPurgedRecords = mySqlDatabaseHelper.delete(tableName, lpstrWhere, myWhereString);

			Log.d("ClSqlDatabase", "purge(" + tableName + ") deleted " + iNumPurgedRecords + " records");
		} catch (Exception e) {
			Log.e("ClSqlDatabase", "purge(" + tableName + ")", e);
		}
	}
	
	// ===============================================================================================
	public static void removeUnsupported(ContentValues myValues) {
		ArrayList<String> myRemoveKeys = new ArrayList<String>();
		
		Set<Map.Entry<String, Object>> myMapSet = myValues.valueSet();
		
		if (myMapSet != null) {
			Iterator<Map.Entry<String, Object>> myIterator = myMapSet.iterator();
			Map.Entry<String, Object> myValue = myIterator.hasNext() ? myIterator.next() : null;
			while (myValue != null) {
				Object myObjectValue = myValue.getValue();
				if (myObjectValue != null) {
					// For now just handle strings
					if (myObjectValue.getClass().equals(String.class)) {
						String lstrValue = (String) myObjectValue;
						if (lstrValue.equals("-")) {
							myRemoveKeys.add(myValue.getKey());
						}
					}
				}
				
				if (myIterator.hasNext()) myValue = myIterator.next();
				else myValue = null;
			}
			
			// Keys are removed after the walk, because removing them during it would change the
			// set being iterated.
			int iNumRemoveKeys = myRemoveKeys.size();
			for (int i = 0; i < iNumRemoveKeys; i++) {
				myValues.remove(myRemoveKeys.get(i));
			}
		}
	}

	/**
	 * m_iInTransaction tracks nesting depth. It rises only when the helper exists and
	 * beginTransaction did not throw, and depths of 3 or more are logged.
	 */
	public void beginTransaction() {
		try {
			if (m_iInTransaction >= 3) {
				Log.d("ClSqlDatabase", "beginTransaction() " + m_iInTransaction);
			}
			
			if (mySqlDatabaseHelper != null) {
				mySqlDatabaseHelper.beginTransaction();
				m_iInTransaction++;
			}
		} catch (Exception e) {
			Log.e("ClSqlDatabase", "beginTransaction()", e);
		}
	}

	public void endTransaction() {
		try {
			if (mySqlDatabaseHelper != null) {
				// endTransaction always marks the transaction successful before ending it.
				// cancelTransaction ends it without that call.
				mySqlDatabaseHelper.setTransactionSuccessful();
				mySqlDatabaseHelper.endTransaction();
				m_iInTransaction--;
			}
			
			if (m_iInTransaction >= 3) {
				Log.d("ClSqlDatabase", "endTransaction() " + m_iInTransaction);
			}
		} catch (Exception e) {
			Log.e("ClSqlDatabase", "endTransaction()", e);
		}
	}

	public void cancelTransaction() {
		try {
			if (mySqlDatabaseHelper != null) {
				mySqlDatabaseHelper.endTransaction();
				m_iInTransaction--;
			}
			
			Log.d("ClSqlDatabase", "cancelTransaction() " + m_iInTransaction);
		} catch (Exception e) {
			Log.e("ClSqlDatabase", "cancelTransaction()", e);
		}
	}

	public void refreshCategoryMap() {
		Log.d("ClSqlDatabase", "refreshCategoryMap()");
		// The cached map is replaced as a whole, not merged.
		m_hashCategoryMap = getCategoryListMap();
	}
	
	// =================================================================================================	
	// Build a table of all fields in this table
	protected Hashtable<String, Boolean> buildFieldMap(final String tableName) {
		Hashtable<String, Boolean> myTable = null;
		Cursor myCursor = null;
		
		String idField = getPrimaryIdFromTableName(getContext(), tableName);
		
		String[] myColumns = null;
		
		String myWhere = null;
		String[] myWhereArray = null; 
		
		// One row is asked for only to read the column names, which a cursor reports even with no
		// rows. If that query throws, the whole table is queried instead.
		myWhere = idField+ "=?";
		myWhereArray = new String[1];
		myWhereArray[0] = "1";

		try {
			myTable = new Hashtable<String, Boolean>();
						
			try { myCursor = mySqlDatabaseHelper.query(tableName, myColumns, myWhere, myWhereArray, null, null, null); } catch (Exception e) {}
			if (myCursor == null) myCursor = mySqlDatabaseHelper.query(tableName, null, null, null, null, null, null);
			if (myCursor != null) {
				int iCount = myCursor.getColumnCount();
				for (int i = 0; i < iCount; i++) {
					myTable.put(myCursor.getColumnName(i).toUpperCase(), true);
				}
				myCursor.close();
				myCursor = null;
			}
		} catch (Exception e) {
			Log.e("ClSqlDatabase", "buildFieldMap()", e);
		}
		
		if (myCursor != null) myCursor.close();
		
		// The map may be empty on failure, but it is never null here.
		return myTable;
	}
		
	// =================================================================================================
	protected boolean isField(final String tableName, final String fieldName) {
		// The field map is rebuilt with a query on every call. Use the map overload when checking
		// many fields.
		Hashtable<String, Boolean> fieldMap = buildFieldMap(tableName);
		return isField(fieldMap, fieldName);
	}
		
	// =================================================================================================
	protected boolean isField(Hashtable<String, Boolean> fieldMap, final String fieldName) {
		return fieldMap != null ? fieldMap.containsKey(fieldName.toUpperCase()) : false;
	}
}
