package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteCursor;

import com.zaldanix.clusbsync.CL_Tables.Attachment.AttachmentInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClSqlDatabase
{
	public SQLiteDatabaseHelper 	mySqlDatabaseHelper  = null;
	private Context 				mContext = null;

	/**
	 * loadField returns the value to store, so returning objValue unchanged keeps it. It is called
	 * once per matching template field, then again with null for each column left empty.
	 */
	private interface LoadTemplateListener {
		public Object loadField(String sField, int nIndex, Object objValue);
	}
	
	public Cursor templateToRecord(String[] sFieldsDest, Cursor curRadTemplateRecord, LoadTemplateListener loadEventListener)																			
	{
		MatrixCursor 	curResult = null;
		
		if (curRadTemplateRecord == null) { return null; }
		if (sFieldsDest == null) { return null; }
		
		MatrixCursor 	curRecord = new MatrixCursor(sFieldsDest, 1);
		ArrayList<Object> 	arrayValues = new ArrayList<Object>();
		HashMap<String, Integer> mapDestIndex = new HashMap<String, Integer>();

		try { 
			int nIdx = 0;
			Object objValue = null;
	
			for (String sZ : sFieldsDest)
			{
				mapDestIndex.put(sZ, nIdx);
				arrayValues.add(objValue);
				nIdx++;
			}
			
			// Column 3 of the current template row holds the JSON object. Any parse or read
			// failure makes the whole method return null.
			String sJSONTemplate = curRadTemplateRecord.getString(3);
			JSONObject jsonTemplate = new JSONObject(sJSONTemplate);
			JSONArray 	jsonTemplateNames = jsonTemplate.names();
			
			for (int i=0; i<jsonTemplateNames.length(); i++)
			{
				if (mapDestIndex.containsKey(jsonTemplateNames.getString(i)))
				{
					nIdx = mapDestIndex.get(jsonTemplateNames.getString(i));
					objValue = jsonTemplate.get(jsonTemplateNames.getString(i));
					if (loadEventListener != null)
						objValue = loadEventListener.loadField(jsonTemplateNames.getString(i), nIdx, objValue);
					// Only Integer, Long, String, Boolean and Double values are kept. Anything
					// else, including JSONObject.NULL, nested objects and arrays, leaves the
					// column null for the second listener pass.
					if (objValue instanceof Integer)
						arrayValues.set(nIdx, (Integer)objValue);
					else if (objValue instanceof Long)
						arrayValues.set(nIdx, (Long)objValue);
					else if (objValue instanceof String)
						arrayValues.set(nIdx, (String)objValue);
					else if (objValue instanceof Boolean)
						arrayValues.set(nIdx, (Boolean)objValue);
					else if (objValue instanceof Double)
						arrayValues.set(nIdx, (Double)objValue);
				}
				else
					Log.d("ClSqlDatabase", "templateToRecord() Unsupported template field: " + jsonTemplateNames.getString(i));
			}
			
			// Let the listener load some values of our own
			if (loadEventListener != null)
			{
				// This pass calls the listener again, with a null value, for every column still
				// null. That includes template fields whose first call returned null or an
				// unsupported type.
				nIdx = 0;
				for (Object objZ : arrayValues)
				{
					if (objZ == null)
					{
						objValue = loadEventListener.loadField(sFieldsDest[nIdx], nIdx, objZ);
						if (objValue != null) { arrayValues.set(nIdx, objValue); }
					}
					nIdx++;
				}
			}
			
			curRecord.addRow( arrayValues.toArray(new Object[0]) );
			curResult = curRecord;
		} catch (Exception e) { Log.e("ClSqlDatabase", "templateToRecord()", e); }

		return curResult;
	}
	
	public Cursor templateToContact(Cursor curRadTemplateRecord)																			
	{
		return templateToRecord(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL, curRadTemplateRecord);
	}
	
	public Cursor templateToEvent(Cursor curRadTemplateRecord)																			
	{
		return templateToRecord(CL_Tables.Events.EVENTS_FIELDS_ALL, curRadTemplateRecord, new LoadTemplateListener() { public Object loadField(String sField, int nIndex, Object objValue) {
			Calendar 	calNow = Calendar.getInstance();
			Calendar 	calTemp = Calendar.getInstance();
			
			// Move the times in fields 3 and 4 onto today's date
			if (nIndex == 3 || nIndex == 4)
			{
				// The time of day is kept and only the date is replaced, in the default time zone,
				// so 09:30 on any stored day becomes 09:30 today. Values that are not Long pass
				// through unchanged.
				if (objValue != null && objValue instanceof Long)
				{
					calTemp.setTimeInMillis((Long)objValue);
					calTemp.set(Calendar.YEAR, calNow.get(Calendar.YEAR));
					calTemp.set(Calendar.MONTH, calNow.get(Calendar.MONTH));
					calTemp.set(Calendar.DATE, calNow.get(Calendar.DATE));
					objValue = calTemp.getTimeInMillis();
					
					Log.d("ClSqlDatabase", sField + ": " + ClxSimpleDateFormat.formatCL(getContext(), calTemp.getTimeInMillis()));
				}
			}
		    return objValue;
		}});
	}
	
	public Cursor templateToTask(Cursor curRadTemplateRecord)																			
	{
		return templateToRecord(CL_Tables.Tasks.TASKS_FIELDS_ALL, curRadTemplateRecord);
	}

	public Cursor templateToMemo(Cursor curRadTemplateRecord)																			
	{
		return templateToRecord(CL_Tables.Memos.MEMOS_FIELDS_ALL, curRadTemplateRecord);
	}
	
	public Cursor templateToExpense(Cursor curRadTemplateRecord)																			
	{
		return templateToRecord(Expenses.EXPENSE_FIELDS_ALL, curRadTemplateRecord);
	}
	
	public Cursor templateToHistory(Cursor curRadTemplateRecord)																			
	{
		return templateToRecord(History.FIELDS_ALL, curRadTemplateRecord);
	}

	/**
	 * Builds a one-row cursor in sFieldsDest column order, and keys not in sFieldsDest are logged
	 * and skipped. Returns null for null values or on any failure, including a null sFieldsDest.
	 */
	public static Cursor contentValuesToCursor(String[] sFieldsDest, ContentValues conValues)
	{
		MatrixCursor 	curResult = null;
		
		if (conValues == null) { return null; }
		
		ArrayList<Object> 	arrayValues = new ArrayList<Object>();
		HashMap<String, Integer> mapDestIndex = new HashMap<String, Integer>();

		try { 
			int nIdx = 0;
			Object objValue = null;
			MatrixCursor curRecord = new MatrixCursor(sFieldsDest, 1);
			
			for (String sZ : sFieldsDest)
			{
				mapDestIndex.put(sZ, nIdx);
				arrayValues.add(objValue);
				nIdx++;
			}

			for (Map.Entry<String, Object> entryZ : conValues.valueSet())
			{
				String sKey = entryZ.getKey();
				objValue = entryZ.getValue();
				
				if (mapDestIndex.containsKey(sKey))
				{
					nIdx = mapDestIndex.get(sKey);
					// Float, Short, Byte and byte[] values are not copied and leave their column
					// null.
					if (objValue instanceof Integer)
						arrayValues.set(nIdx, (Integer)objValue);
					else if (objValue instanceof Long)
						arrayValues.set(nIdx, (Long)objValue);
					else if (objValue instanceof String)
						arrayValues.set(nIdx, (String)objValue);
					else if (objValue instanceof Boolean)
						arrayValues.set(nIdx, (Boolean)objValue);
					else if (objValue instanceof Double)
						arrayValues.set(nIdx, (Double)objValue);
				}
				else
					Log.d("ClSqlDatabase", "contentValuesToCursor() Unsupported template field: " + sKey);
			}
			
			// addRow takes the list as an Iterable, so its size must equal the column count. The
			// first loop guarantees that.
			curRecord.addRow(arrayValues);
			curResult = curRecord;
		} catch (Exception e) { Log.e("ClSqlDatabase", "contentValuesToCursor()", e); }

		return curResult;
	}
	
	public static ContentValues cursorToContentValues(Cursor curSource)
	{
		ContentValues conResult = null;
		
		if (curSource == null) { return null; }
		
		ContentValues conValues = new ContentValues();
		try { 
			int i = 0;

			String[] sColumnNames = curSource.getColumnNames();
			int nColumnCount = curSource.getColumnCount();
			for (i=0; i<nColumnCount; i++)
			{
				// Only the row the cursor is currently on is read, so the caller must position it
				// first. Null columns fall to the default branch and are stored as null, and
				// integers are stored as Long.
				int nColumnType = getColumnType(curSource, i);
				switch (nColumnType)
				{
					case 1  : conValues.put(sColumnNames[i], curSource.getLong(i));       break;	// integer
					case 2  : conValues.put(sColumnNames[i], curSource.getDouble(i));     break;	// float
					case 3  : conValues.put(sColumnNames[i], curSource.getString(i));     break;	// string
					case 4  : conValues.put(sColumnNames[i], curSource.getString(i));     break;	// blob
					default : conValues.put(sColumnNames[i], curSource.getString(i));     break;
				}
			}
			conResult = conValues;
		} catch (Exception e) { Log.e("ClSqlDatabase", "cursorToContentValues()", e); }

		return conResult;
	}
	
	/**
	 * Returns 0 for null, 1 for integer, 2 for float, 3 for string, 4 for blob, -1 otherwise.
	 */
	protected static int getColumnType(Cursor cur, int nColumn) throws Exception
	{
		if (cur == null) { return -1;                            } 
		if (nColumn < 0) { return -1;                            }
		if (nColumn >= cur.getColumnCount()) { return -1;        }
		
		// Only an SQLiteCursor can be inspected. Any other Cursor, such as a MatrixCursor, throws
		// ClassCastException here, and cursorToContentValues turns that into a null result.
		SQLiteCursor sqliteCursor = (SQLiteCursor)cur;
		CursorWindow window = sqliteCursor.getWindow();
		int pos = cur.getPosition();
		return window.isNull(pos, nColumn) ? 0 :
			window.isLong(pos, nColumn) ? 1 :
				window.isFloat(pos, nColumn) ? 2 :
					window.isString(pos, nColumn) ? 3 :
						window.isBlob(pos, nColumn) ? 4 :
							-1;
	}

	public static String[] getFields(int nRadTable)
	{
		String sFieldsDest[] = null;
		
		// Codes not listed here, including 5, return null.
		switch (nRadTable)
		{
			case 8 : sFieldsDest = CL_Tables.Categories.CATEGORIES_FIELDS_ALL;                   break;
			case 2 : sFieldsDest = CL_Tables.Events.EVENTS_FIELDS_ALL;                           break;
			case 1 : sFieldsDest = CL_Tables.ClxContacts.CONTACT_FIELDS_ALL;                     break;
			case 3 : sFieldsDest = CL_Tables.Tasks.TASKS_FIELDS_ALL;                             break;
			case 4 : sFieldsDest = CL_Tables.Memos.MEMOS_FIELDS_ALL;                             break;	
			case 6 : sFieldsDest = Expenses.EXPENSE_FIELDS_ALL;                                  break;
			case 7 : sFieldsDest = History.FIELDS_ALL;                                           break;
		}
		
		return sFieldsDest;
	}
	
	protected void fixMemoSortTimes()
	{
		// With a minimum of 0, every memo whose modifiedPC is above 0 also matches. Those memos
		// get sortTime reset too, not only memos whose sortTime is 0.
		updateMemoSortTimes(0, 0);
	}
	
	/**
	 * sortTime is set to lSortTime when it is nonzero, otherwise to the memo's modifiedHH. Errors
	 * are logged, not thrown.
	 */
	protected void updateMemoSortTimes(long lSortTime, long lModifiedMinimum)
	{
		String[] 		sFields = {"_id", "modifiedHH", "sortTime"};
		
		try {
			String 			sWhere = "sortTime=? OR modifiedPC>?";
			String 			sArgs[] = {"0", Long.toString(lModifiedMinimum)};
			Cursor 			curMemos = getMemos(sFields, sWhere, sArgs, null);

			if (curMemos != null)
			{
				long 			lModified = 0;
				long 			lID = 0;
				// This is read once before the loop, so every memo with no modified time gets the
				// same sortTime.
				long 			lNow = System.currentTimeMillis();
				ContentValues 	conMemo = new ContentValues();

				beginTransaction();

				for (boolean bMoreToDo=curMemos.moveToFirst(); bMoreToDo; bMoreToDo=curMemos.moveToNext())
				{
					lID = curMemos.getLong(0);

					lModified = curMemos.getLong(1);
					if (lModified == 0) { lModified = lNow; }

					conMemo.clear();

					if (lSortTime != 0)
						conMemo.put("sortTime", lSortTime);
					else
						conMemo.put("sortTime", lModified);
					updateMemo(lID, conMemo);
				}
				endTransaction();
				curMemos.close();
			}
		} catch (Exception e) {
			Log.e("ClSqlDatabase", "updateMemoSortTime()", e);
		}
	}
	
	/**
	 * Location types, with names looked up from the resources so they can be localized.
	 */
	public Cursor getLocationTypes()
	{
		String	 sFieldList[] = { "_id", "name" };
		MatrixCursor cursorResult = new MatrixCursor(sFieldList);

		// IDs 1 to 10 are fixed. Only the names come from resources, looked up on each call.
		cursorResult.addRow(new Object[] {1L, mContext.getString(R.string.contacts)});
		cursorResult.addRow(new Object[] {2L, mContext.getString(R.string.type_business)});
		cursorResult.addRow(new Object[] {3L, mContext.getString(R.string.type_residence)});
		cursorResult.addRow(new Object[] {4L, mContext.getString(R.string.type_office)});
		cursorResult.addRow(new Object[] {5L, mContext.getString(R.string.type_vendor)});
		cursorResult.addRow(new Object[] {6L, mContext.getString(R.string.type_restaurant)});
		cursorResult.addRow(new Object[] {7L, mContext.getString(R.string.type_venue)});
		cursorResult.addRow(new Object[] {8L, mContext.getString(R.string.type_resource)});
		cursorResult.addRow(new Object[] {9L, mContext.getString(R.string.type_room)});
		cursorResult.addRow(new Object[] {10L, mContext.getString(R.string.type_other)});

		return cursorResult;
	}
	
	/**
	 * Get a list of all of the timezones that are in use in the calendar table.
	 */
	public ArrayList<String> getTimezonesInCalendarTable()
	{
		ArrayList<String> arrayResult = new ArrayList<String>();
		
		try
		{
			Log.d("ClSqlDatabase", "getTimezonesInCalendarTable()");
			Cursor cursorZones = mySqlDatabaseHelper.rawQuery("SELECT DISTINCT eventTZ FROM calendar", null);
			if (cursorZones != null)
			{
				String 	sTimezone = "";
				// DISTINCT runs before trimming, so zones differing only by surrounding spaces can
				// appear twice. Null and blank zones are skipped, and the list is empty, never
				// null, on failure.
				for (boolean bMoreToDo=cursorZones.moveToFirst(); bMoreToDo; bMoreToDo=cursorZones.moveToNext())
				{
					sTimezone = cursorZones.getString(0);
					if (sTimezone != null)
						sTimezone = sTimezone.trim();
					
					if (sTimezone != null && sTimezone.length() > 0)
						arrayResult.add(sTimezone);
				}
				cursorZones.close();
			}
		} catch (Exception e) { Log.e("ClSqlDatabase", "getTimezonesInCalendarTable()", e); }
		return arrayResult;
	}
	
	public long getAttachmentIDByWirelessID(String sWirelessID)
	{
		long 			lResult = 0;
		String 			sFields[] = { "_id" };
		String 			sWhere = "wirelessID=?";
		String 			sArgs[] = new String[1];
		
		sArgs[0] = sWirelessID;
		Cursor cur = getAttachments(sFields, sWhere, sArgs);
		if (cur != null)
		{
			// Returns 0 when no row matches. The first match wins when several rows share the
			// wireless ID.
			if (cur.moveToFirst()) { lResult = cur.getLong(0); }
			cur.close();
		}
		
		return lResult;
   }
	
	public Cursor getAttachment(long lID)
	{
		String 			sWhere = "_id=?";
		String 			sArgs[] = new String[1];
		
		sArgs[0] = Long.toString(lID);
		return getAttachments(sWhere, sArgs);
   }
	
	public Cursor getAttachmentByMasterID(long lMasterID)
	{
		// When a row with _id equal to lMasterID exists, only that row is returned, already moved
		// to its first row. Otherwise the result also holds rows whose masterID points at it and
		// is not repositioned. The caller closes the cursor.
		Cursor 			curResult = getAttachment(lMasterID);
		boolean 		bMoreToDo = false;
		
		if (curResult != null)
		{
			bMoreToDo = curResult.moveToFirst();
			if (!bMoreToDo)
			{
				curResult.close();
				curResult = null;
			}
		}
		
		if (!bMoreToDo)
		{
			String 			sWhere = "_id=? OR masterID=?";
			String 			sArgs[] = new String[2];
			
			sArgs[0] = Long.toString(lMasterID);
			sArgs[1] = Long.toString(lMasterID);
			curResult = getAttachments(sWhere, sArgs);
		}
		
		return curResult;
   }
	
	public Cursor getAttachments(int nRecordType, long lRecordID)
	{
		String 			sWhere = "recordType=? AND recordID=?";
		String 			sArgs[] = new String[2];
		
		sArgs[0] = Integer.toString(nRecordType);
		sArgs[1] = Long.toString(lRecordID);
		return getAttachments(sWhere, sArgs);
	}
	
	public Cursor getAttachments(String sWhere, String[] sArgs)
	{
		return getAttachments(CL_Tables.Attachment.FIELDS_ALL, sWhere, sArgs);
	}
	
	public Cursor getAttachments(String[] sFields, String sWhere, String[] sArgs)
	{
		Cursor 		cur = null;
		
		try {
			cur = mySqlDatabaseHelper.query("attachments", sFields, sWhere, sArgs, null, null, null);
		} catch (Exception e) {
			Log.e("ClSqlDatabase", "getAttachments()", e);
		}
		
		return cur;
	}
	
	public ArrayList<AttachmentInfo> getAttachmentInfos(int nRecordType, long lRecordID) { 
		ArrayList<AttachmentInfo> 	arrayResult = new ArrayList<AttachmentInfo>();
		Cursor 			cur = getAttachments(nRecordType, lRecordID);
		
		if (cur != null)
		{
			for (boolean bMoreToDo=cur.moveToFirst(); bMoreToDo; bMoreToDo=cur.moveToNext())
			{
				AttachmentInfo attachmentInfo = new AttachmentInfo();
				// These indexes follow the column order of CL_Tables.Attachment.FIELDS_ALL: 0 ID,
				// 1 Name, 2 File, 3 RecordType, 4 RecordID, 5 WirelessID, 6 ModifiedHH, 7 Size, 8
				// CRC, 9 MasterID. Reordering that array breaks this mapping.
				attachmentInfo.RecordID = cur.getLong(4);
				attachmentInfo.RecordType = cur.getInt(3);
				attachmentInfo.File = cur.getString(2);
				attachmentInfo.ID = cur.getLong(0);
				attachmentInfo.Name = cur.getString(1);
				attachmentInfo.ModifiedHH = cur.getLong(6);
				attachmentInfo.WirelessID = cur.getString(5);
				attachmentInfo.Size = cur.getLong(7);
				attachmentInfo.CRC = cur.getLong(8);
				attachmentInfo.MasterID = cur.getLong(9);
				arrayResult.add(attachmentInfo);
			}
			cur.close();
		}
		
		return arrayResult;
   }
	
	/**
	 * arrayInfos is the full desired set for the record and must not be null, since stored
	 * attachments missing from it are deleted. Returns true when anything was added, updated or
	 * deleted.
	 */
	public boolean updateAttachmentsForRecord(int nRecordType, long lRecordID, ArrayList<AttachmentInfo> arrayInfos)
	{
		boolean 			bAnyChanges = false;
		AttachmentInfo 		attachmentInfoFound = null;
		ArrayList<AttachmentInfo> 	arrayInfosExisting = getAttachmentInfos(nRecordType, lRecordID);
		ArrayList<AttachmentInfo> 	arrayToAdd = new ArrayList<AttachmentInfo>();
		ArrayList<AttachmentInfo> 	arrayToUpdate = new ArrayList<AttachmentInfo>();
		ArrayList<AttachmentInfo> 	arrayToDelete = new ArrayList<AttachmentInfo>();
		String 				sAttachmentDir = App.getStorageLocationAttachments(mContext);
		
		// Entries are matched to stored rows by ID only. Their RecordType and RecordID are
		// overwritten in place, so the caller's objects change, and an entry whose ID matches
		// nothing stored is added.
		for (AttachmentInfo infoZ : arrayInfos)
		{
			infoZ.RecordType = nRecordType;
			infoZ.RecordID = lRecordID;
			boolean 			bFound = false;
			for (AttachmentInfo infoTst : arrayInfosExisting)
			{
				if (infoZ.ID == infoTst.ID)
				{
					bFound = true;
					attachmentInfoFound = infoTst;
					break;
				}
			}
			if (bFound == false)
			{
				arrayToAdd.add(infoZ);
			}
			else
			{
				// A change in Size, CRC or MasterID alone does not trigger an update.
				if (Utility.isStringSame(infoZ.File, attachmentInfoFound.File, true, true) == false ||
					Utility.isStringSame(infoZ.Name, attachmentInfoFound.Name, true, true) == false ||
					Utility.isStringSame(infoZ.WirelessID, attachmentInfoFound.WirelessID, true, true) == false ||
					infoZ.ModifiedHH != attachmentInfoFound.ModifiedHH ||
					infoZ.RecordID != attachmentInfoFound.RecordID ||
					infoZ.RecordType != attachmentInfoFound.RecordType)
				{
					arrayToUpdate.add(infoZ);
				}
			}
		}
		
		for (AttachmentInfo infoTst : arrayInfosExisting)
		{
			boolean 			bFound = false;
			for (AttachmentInfo infoZ : arrayInfos)
			{
				if (infoZ.ID == infoTst.ID)
				{
					bFound = true;
					break;
				}
			}
			if (bFound == false) { arrayToDelete.add(infoTst); }
		}
		
		for (AttachmentInfo infoZ : arrayToAdd)
		{
			// The file is copied into the attachment folder first, so infoZ.File is relative
			// before the row is written. ModifiedHH then takes the copied file's time when that
			// file exists.
			copyAttachmentFile(infoZ);
			File fileCopied = new File(sAttachmentDir + infoZ.File);
			if (fileCopied.exists())
			{
				infoZ.ModifiedHH = fileCopied.lastModified();
				MediaScan.scanFile(mContext, fileCopied.getPath());
			}
			insertAttachment(infoZ.toContentValues());
		}
		for (AttachmentInfo infoZ : arrayToUpdate)
		{
			copyAttachmentFile(infoZ);
			File fileCopied = new File(sAttachmentDir + infoZ.File);
			if (fileCopied.exists())
			{
				infoZ.ModifiedHH = fileCopied.lastModified();
				MediaScan.scanFile(mContext, fileCopied.getPath());
			}
			updateAttachment(infoZ.ID, infoZ.toContentValues());
		}
		for (AttachmentInfo infoZ : arrayToDelete)
		{
			
			// The count still includes this row, so 1 means no other row shares the file. For
			// example, with masterID 5 on rows 5 and 9, deleting row 5 sees a count of 2 and keeps
			// the file.
			if (countAttachmentsByMasterID(infoZ.MasterID) <= 1)
			{
				deleteAttachmentFile(infoZ);
			}
			deleteAttachment(infoZ.ID);
		}
		
		// The flag follows the incoming list: an empty list clears it, and any entry sets it.
		updateHasAttachment(nRecordType, lRecordID, (arrayInfos.size() > 0));
		Log.d("ClSqlDatabase", "updateAttachmentsForRecord() added " + arrayToAdd.size() + ", updated " + arrayToUpdate.size() + ", deleted " + arrayToDelete.size());

		if (arrayToAdd.size() > 0)    {bAnyChanges = true;}
		if (arrayToUpdate.size() > 0) {bAnyChanges = true;}
		if (arrayToDelete.size() > 0) {bAnyChanges = true;}
		return bAnyChanges;
	}
	
	/**
	 * Counts the master row plus rows whose masterID points at it. Returns 0 when the query fails.
	 */
	public int countAttachmentsByMasterID(long lMasterID) {
		String 			sFieldsCount[] = {"count(*)"};
		String 			sWhere = "_id=? OR masterID=?";
		String 			sArgs[] = new String[2];
		int nResult = 0;
		
		sArgs[0] = Long.toString(lMasterID);
		sArgs[1] = Long.toString(lMasterID);
		Cursor 			cur = getAttachments(sFieldsCount, sWhere, sArgs);
		if (cur != null)
		{
			if (cur.moveToFirst())
				nResult = cur.getInt(0);
			cur.close();
		}
		
		return nResult;
	}
	
	/**
	 * Sets masterID to the attachment's own ID wherever masterID is still 0.
	 */
	public void updateAttachmentsMasterID()
	{
		String sArgs[] = {"0"};
		
		// Afterwards every row counts itself in countAttachmentsByMasterID, which the shared-file
		// delete check relies on.
		mySqlDatabaseHelper.execSQL("update attachments set masterID=_id where masterID=?", sArgs);
	}
	
	public void copyAttachmentFile(AttachmentInfo infoZ)
	{
		File fileOrig = new File(infoZ.File);
		String sAttachmentDir = App.getStorageLocationAttachments(mContext);
		
		try {
			// A file that is missing or already under the attachment folder (case-insensitive
			// prefix) is left alone, and infoZ.File keeps its value.
			if (fileOrig.exists() && !fileOrig.getPath().toLowerCase().startsWith(sAttachmentDir.toLowerCase()))
			{
				// The numeric suffix keeps an attachment with the same name from being
				// overwritten.
				String sNewFile = getUniqueAttachmentFileName(sAttachmentDir + fileOrig.getName());
				Log.d("ClSqlDatabase", "copyAttachmentFile(" + infoZ.File + ") copying to " + sNewFile);
				Utility.copyFile(fileOrig.getPath(), sNewFile, false);
				
				infoZ.File = CL_Tables.Attachment.getRelativePathFromFile(sNewFile);
				MediaScan.scanFile(mContext, sNewFile);
			}
		} catch (Exception e) {
			Log.e("ClSqlDatabase", "copyAttachmentFile(" + infoZ.File + ")", e);
		}
	}
	
	public void deleteAttachmentFile(AttachmentInfo infoZ) {
		File file = new File(infoZ.File);
		// infoZ.File may be absolute or relative to the attachment folder, and both are tried.
		if (!file.exists()) { file = new File(App.getStorageLocationAttachments(mContext) + infoZ.File); }
		if (file.exists())
		{
			file.delete();
			MediaScan.scanFile(mContext, file.getPath());
		}
	}
	
	public void deleteAttachments(int nRecordType, long lRecordID) { 
		ArrayList<AttachmentInfo> 	arrayInfos = getAttachmentInfos(nRecordType, lRecordID);
		for (AttachmentInfo infoZ : arrayInfos)
		{
			// The file is removed only when no other attachment row shares this masterID. The
			// count includes the row about to be deleted.
			if (countAttachmentsByMasterID(infoZ.MasterID) <= 1)
			{
				deleteAttachmentFile(infoZ);
			}
			deleteAttachment(infoZ.ID);
		}
   }
	
	public static String getUniqueAttachmentFileName(String sFileName) {
		String 			sResult = "";
		File 			file = new File(sFileName);
		int nDot = 0;
		int nCount = 0;
		
		// Each try is built from the original name, so suffixes do not stack: photo.jpg, then
		// photo_1.jpg, then photo_2.jpg. A name without a dot gets the suffix at the end.
		while (file.exists())
		{
			nCount++;
			nDot = sFileName.lastIndexOf(".");
			if (nDot >= 0)
				file = new File(sFileName.substring(0, nDot) + "_" + nCount + sFileName.substring(nDot));
			else
				file = new File(sFileName + "_" + nCount);
		}
		
		sResult = file.getPath();
		return sResult;
	}
	
	/**
	 * Fills in size and crc for attachments that have neither set, makes the file path relative
	 * and sets the modified time if it is missing.
	 */
	protected void fixAttachmentValues45()
	{
		String sDirAttachments = App.getStorageLocationAttachments(mContext);
		
		try {
			Log.d("ClSqlDatabase", "fixAttachmentValues45()");
			String sWhere = "size=? AND crc=?";
			String sArgs[] = {"0", "0"};
			Cursor cur = getAttachments(sWhere, sArgs);
			if (cur != null)
			{
				boolean bMoreToDo = false;
				
				for (bMoreToDo=cur.moveToFirst(); bMoreToDo; bMoreToDo=cur.moveToNext())
				{
					long lID = cur.getLong(0);
					String sFile = cur.getString(2);
					long lModified = cur.getLong(6);
					
					sFile = CL_Tables.Attachment.getRelativePathFromFile(sFile);
					if (lModified == 0)
						lModified = System.currentTimeMillis();
					
					// Rows whose file cannot be read are left unchanged and still match size=0 AND
					// crc=0 next time. The whole file is read into memory to get its size and CRC.
					byte[] byteBuffer = Utility.fileToBinary(sDirAttachments + sFile);
					if (byteBuffer != null)
					{
						ContentValues conAttachment = new ContentValues();
						conAttachment.put("file", sFile);
						conAttachment.put("size", byteBuffer.length);
						conAttachment.put("crc", CL_Tables.Attachment.getCRC(byteBuffer));
						conAttachment.put("modifiedHH", lModified);
						updateAttachment(lID, conAttachment);
					}
				}
				cur.close();
			}
		} catch (Exception e) {
			Log.e("ClSqlDatabase", "fixAttachmentValues45()", e);
		}
	}
	
	/**
	 * Sets the hasAttachment flag on every record that has an attachment.
	 */
	protected void fixHasAttachment46()
	{
		ContentValues 	conTemplate = new ContentValues();
		
		// A null selection returns every attachment row. The cast picks the (String, String[])
		// overload.
		Cursor cur = getAttachments((String) null, null);
		if (cur != null)
		{
			boolean bMoreToDo = false;
			int nRecordType = 0;
			long lRecordID = 0;
			
			beginTransaction();
			
			for (bMoreToDo=cur.moveToFirst(); bMoreToDo; bMoreToDo=cur.moveToNext())
			{
				nRecordType = cur.getInt(3);
				lRecordID = cur.getLong(4);
				// This only sets the flag. Records whose attachments are all gone keep whatever
				// flag they had.
				updateHasAttachment(nRecordType, lRecordID, true);
			}
			
			endTransaction();
			
			cur.close();
		}
	}
}
