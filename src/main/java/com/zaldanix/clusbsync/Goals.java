package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Table of planPlus goals, reached through the Instance singleton. Each goal holds its steps in
 * SubGoals (their parentID is the goal's _id).
 */
public class Goals extends TableBase
{
	/**
	 * COL_ values are positions in FIELDS_ALL; GoalsEditActivityPlanPlus reads name, private,
	 * sortOrder and date from getRecord by these positions, so keep both in the same order.
	 */
	public static final int COL_ID				= 0;
	public static final int COL_NAME			= 1;
	public static final int COL_PRIVATE			= 2;
	public static final int COL_SORTORDER		= 3;
	public static final int COL_DATE			= 4;
	public static final int COL_MODIFIED_HH		= 5;
	public static final int COL_WIRELESSID		= 6;
	public static final int COL_SORTDATE		= 7;

	public static final String TABLE_NAME		= "planPlusGoals";

	// Fields
	public static final String _ID				= "_id";
	public static final String NAME				= "name";
	public static final String PRIVATE			= "private";
	public static final String SORTORDER		= "sortOrder";
	public static final String DATE				= "date";
	public static final String MODIFIED_HH		= "modifiedHH";
	public static final String WIRELESSID		= "wirelessID";
	public static final String SORTDATE			= "sortDate";

	public static final Uri CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/goals");

	public static final String[] FIELDS_ALL = new String[] { _ID, NAME, PRIVATE, SORTORDER, DATE, MODIFIED_HH, WIRELESSID, SORTDATE };

	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
			_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			NAME + " TEXT DEFAULT '', " +
			PRIVATE + " INTEGER DEFAULT 0, " +
			SORTORDER + " INTEGER DEFAULT 0, " +
			DATE + " INTEGER DEFAULT 0, " +
			MODIFIED_HH + " INTEGER DEFAULT 0, " +
			WIRELESSID + " TEXT DEFAULT '', " +
			SORTDATE + " INTEGER DEFAULT 0" +
		")";

	public static final Goals Instance = new Goals();

	@Override
	public Uri getContentUri() { return CONTENT_URI; }

	@Override
	public String getCreateTable() { return CREATE_TABLE; }

	@Override
	public String[] getFields() { return FIELDS_ALL; }

	@Override
	public String getIDField() { return _ID; }

	/**
	 * Same value as GoalsEditActivityPlanPlus.getRecordType(); it tags deleted entries.
	 */
	@Override
	public int getRecordType() { return 1012; }

	@Override
	public String getTableName() { return TABLE_NAME; }

	@Override
	public String getTag() { return "Goals"; }

	/**
	 * Every save writes MODIFIED_HH with the current time, so it does not count as a change.
	 */
	@Override
	protected ArrayList<String> getRecordChangedIgnoreFields()
	{
		ArrayList<String> listIgnoreFields = new ArrayList<String>();
		listIgnoreFields.add(MODIFIED_HH);
		return listIgnoreFields;
	}

	@Override
	public void createDeletedEntry(long lID)
	{
		ContentValues values = new ContentValues();

		values.put("modifiedHH", System.currentTimeMillis());
		values.put("recordId", lID);
		values.put("recordType", getRecordType());
		values.put("externalId", (String)null);
		values.put("id", (String)null);
		values.put("wirelessID", getWirelessID(lID));

		App.DB.mySqlDatabaseHelper.insert("deleted", null, values);
	}

	/**
	 * Databases older than version 60 get the table created.
	 */
	@Override
	public ArrayList<String> updateDatabaseSchema(long lOldVersion, long lNewVersion)
	{
		ArrayList<String> listUpdateSQL = new ArrayList<String>();

		if (lOldVersion < 60)
		{
			listUpdateSQL.add("DROP TABLE IF EXISTS " + TABLE_NAME);
			listUpdateSQL.add(CREATE_TABLE);
		}
		return listUpdateSQL;
	}

	/**
	 * The wireless ID of a goal, or null if the goal is not found.
	 */
	public String getWirelessID(long lRecordID)
	{
		String strWirelessID = null;
		Cursor cursorData = getRecord(lRecordID, new String[] { WIRELESSID });

		if (cursorData != null)
		{
			if (cursorData.moveToFirst())
				strWirelessID = cursorData.getString(0);
			cursorData.close();
		}

		return strWirelessID;
	}

	/**
	 * The highest sort order, or 0 if there are no goals.
	 */
	public int getHighestSortOrder()
	{
		int nSort = 0;
		Cursor cursorData = getRecords(new String[] { SORTORDER }, null, null, SORTORDER + " DESC", "1");

		if (cursorData != null)
		{
			if (cursorData.moveToFirst())
				nSort = cursorData.getInt(0);
			cursorData.close();
		}

		return nSort;
	}
}
