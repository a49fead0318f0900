/*
 * Defines a sub-goals SQLite table for a content URI as a TableBase subclass, reached through the
 * shared singleton Instance. Search builds a QueryInfo with a computed searchField column and LIKE
 * clauses, and getSearchResults runs it and maps the rows into a MatrixCursor of search suggestion
 * columns. Other methods find the largest sort order under a parent, look up duplicates by name
 * and date, recreate the table for old schema versions, and write a row to the "deleted" table
 * describing a removed record.
 */
package com.zaldanix.clusbsync;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;

public class SubGoals extends TableBase {
	public static final String TABLE_NAME = "planPlusSubGoals";
	public static final Uri CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/subgoals");
	
	public static final String _ID = "_id";
	public static final String NAME = "name";
	public static final String PRIVATE = "private";
	public static final String SORTORDER = "sortOrder";
	public static final String DATE = "date";
	public static final String STATUS = "status";
	public static final String PARENTID = "parentID";
	public static final String MODIFIED_HH = "modifiedHH";
	public static final String WIRELESSID = "wirelessID";
	public static final String SORTDATE = "sortDate";
	public static final String WIRELESS_PARENTID = "wirelessParentID";
	
	/**
	 * These positions follow the column order of CREATE_TABLE and FIELDS_ALL; createDeletedEntry
	 * reads COL_WIRELESSID from the cursor getRecord returns, so reordering columns shifts these
	 * indexes.
	 */
	public static final int COL_ID = 0;
	public static final int COL_NAME = 1;
	public static final int COL_PRIVATE = 2;
	public static final int COL_SORTORDER = 3;
	public static final int COL_DATE = 4;
	public static final int COL_STATUS = 5;
	public static final int COL_PARENTID = 6;
	public static final int COL_MODIFIED_HH = 7;
	public static final int COL_WIRELESSID = 8;
	public static final int COL_SORTDATE = 9;
	public static final int COL_WIRELESS_PARENTID = 10;
	
	public static final int STATUS_COMPLETED = 1;
	public static final int STATUS_NONE = 0;
	
	/**
	 * Every column except _id has a default, so an insert that supplies only some values leaves
	 * text columns as empty strings and numeric columns as zero.
	 */
	public static final String CREATE_TABLE =
		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
		_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
		+ NAME + " TEXT DEFAULT ''"
		+ ", " + PRIVATE + " INTEGER DEFAULT 0"
		+ ", " + SORTORDER + " INTEGER DEFAULT 0"
		+ ", " + DATE + " INTEGER DEFAULT 0"
		+ ", " + STATUS + " INTEGER DEFAULT 0"
		+ ", " + PARENTID + " TEXT DEFAULT ''"
		+ ", " + MODIFIED_HH + " INTEGER DEFAULT 0" 
		+ ", " + WIRELESSID + " TEXT DEFAULT ''" 
		+ ", " + SORTDATE + " INTEGER DEFAULT 0" 
		+ ", " + WIRELESS_PARENTID + " TEXT DEFAULT ''"
		+ ")";
	
	public static final String[] FIELDS_ALL = new String[] {
		_ID,
		NAME,	
		PRIVATE,
		SORTORDER,
		DATE,
		STATUS,
		PARENTID,
		MODIFIED_HH,
		WIRELESSID,
		SORTDATE,
		WIRELESS_PARENTID
	};
	
	public static final SubGoals Instance = new SubGoals();

	public String getCreateTable() { return CREATE_TABLE; }
	public String getTableName() { return TABLE_NAME; }
	/**
	 * The type 1014 goes into deleted entries and prefixes suggestion intent data, for example
	 * "1014/42" for id 42.
	 */
	public int getRecordType() { return 1014; }
	protected ArrayList<String> getRecordChangedIgnoreFields() 
	{ 
		ArrayList<String> sList = new ArrayList<String>();
		
		sList.add(MODIFIED_HH);
		return sList;
	}
	
	public Uri getContentUri() { return CONTENT_URI; }
	public String[] getFields() { return FIELDS_ALL; }
	public String getIDField() { return _ID; }
	public String getTag() { return "SubGoals"; }
	
	/**
	 * Sorting by sortOrder descending with a limit of "1" keeps only the largest value among
	 * children of lParentId, for example 5 for children 2, 5 and 3. It returns 0 when there are no
	 * children or no cursor. The long id is bound as a string against the TEXT parentID column.
	 */
	public int getHighestSortOrder(long lParentId)
	{
		int iSortOrder = 0;
		Cursor cursor = getRecords(new String[] { SORTORDER }, PARENTID + "=?", new String[] { Long.toString(lParentId) } , SORTORDER + " DESC", "1");

		if (cursor != null)
		{
			if (cursor.moveToFirst()) iSortOrder = cursor.getInt(0);
			cursor.close();
		}
		
		return iSortOrder;
	}

	@Override
	protected ClSqlDatabase.QueryInfo getSearchQuery(String[] sFields, String sQuery, int iWhereMode, String sConstraint, String[] sExtraWhere)
	{	
		// Without an open database this returns null, and getSearchResults then skips the query
		// and returns null.
		if (App.DB == null) return null;
		ClSqlDatabase.QueryInfo qi = null;
		// Where mode SEARCH_SELECTION_HIDEPRIVATE excludes private records
		boolean bQueryPrivate = (iWhereMode != ClSqlDatabase.SEARCH_SELECTION_HIDEPRIVATE);
		String sSelection = "";
		ArrayList<String> listFields = new ArrayList<String>();
		ArrayList<String> listSelectionArgs = new ArrayList<String>();
		qi = new ClSqlDatabase.QueryInfo();
		// When bAddSpace is set, searchField begins with a space and patterns start with "% ", so
		// a term matches only at a word start. For example, "dai" matches " Run daily" through "%
		// dai%", but "aily" does not match.
		boolean bAddSpace = App.DB.useSpaceInSearch(sConstraint);
		
		for (String sField : sFields) listFields.add(sField);
		
		if (sQuery != null)
		{
			ArrayList<String> listSearchFields = new ArrayList<String>();
			listSearchFields.add(NAME);
			
			// Splitting on single spaces leaves empty parts wherever spaces repeat, and the length
			// check below skips them.
			String[] sParts = sQuery.split(" ");
			int iPartsLength = sParts.length;
	
			String sSearchField = "";
			// NAME is the only search field, so this produces "(COALESCE(name,\"\")) AS
			// searchField", or the form with a leading ' ' ||. A null name becomes empty text
			// rather than making the whole expression null.
			for (String sPart : listSearchFields)
			{
				if (sSearchField.length() > 0) 
				{
					if (bAddSpace) sSearchField += " || ' ' || ";
					else sSearchField += " || ";
				}
				else
				{
					if (bAddSpace) sSearchField = "(' ' || ";
					else sSearchField = "(";
				}
				
				sSearchField += "COALESCE(" + sPart + ",\"\")";
			}
			sSearchField += ") AS searchField";
				
			for (int i=0; i<iPartsLength; i++)
			{
				String sPart = sParts[i];
				if (sPart != null && sPart.length() > 0)
				{
					// Each non-empty term adds a group of nine placeholders, joined by AND, so
					// every term must match. The nine arguments are the term as typed, in
					// lowercase and in uppercase, then the uppercase term right after each of six
					// bracket characters. The outer parenthesis opened on the first group is
					// closed after the loop.
					if (sSelection.length() == 0) sSelection += "((searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?)";
					else sSelection += " AND (searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ? OR searchField LIKE ?)";
					
					if (bAddSpace) 
					{
						listSelectionArgs.add("% " + sPart + "%");
						listSelectionArgs.add("% " + sPart.toLowerCase() + "%");
						listSelectionArgs.add("% " + sPart.toUpperCase() + "%");
					}
					else
					{
						listSelectionArgs.add("%" + sPart + "%");
						listSelectionArgs.add("%" + sPart.toLowerCase() + "%");
						listSelectionArgs.add("%" + sPart.toUpperCase() + "%");
					}
					
					listSelectionArgs.add("%(" + sPart.toUpperCase() + "%");
					listSelectionArgs.add("%)" + sPart.toUpperCase() + "%");
					listSelectionArgs.add("%[" + sPart.toUpperCase() + "%");
					listSelectionArgs.add("%]" + sPart.toUpperCase() + "%");
					listSelectionArgs.add("%{" + sPart.toUpperCase() + "%");
					listSelectionArgs.add("%}" + sPart.toUpperCase() + "%");
				}
			}
			if (sSelection.length() > 0) sSelection += ")";
			listFields.add(sSearchField);
			
			// The private condition is appended last so that its "0" argument follows all LIKE
			// arguments in bind order.
			if (!bQueryPrivate) 
			{
				sSelection = (sSelection.length() > 0 ? "(" + sSelection + ") AND " : "") + PRIVATE + "=?";
				listSelectionArgs.add("0");
			}
		}
		
		qi.m_sFields = listFields.toArray(new String[listFields.size()]);
		// m_sSelection is assigned only when some condition was built.
		if (sSelection.length() > 0) qi.m_sSelection = sSelection;
		qi.m_sSelectionArgs = listSelectionArgs.toArray(new String[listSelectionArgs.size()]);
		// LOCALIZED is an Android SQLite collation, so names sort by the device locale.
		qi.m_sSortOrder = NAME + " COLLATE LOCALIZED";
		
		return qi;
	}
	
	/** Return a search suggestion cursor of the SubGoals matching the filter */
	public Cursor getSearchResults(Context context, String sFilter, int iWhereMode, String sConstraint, String[] sExtraWhere)
	{
		Cursor sourceCursor = null;
		Cursor resultCursor = null;
		ClSqlDatabase.QueryInfo qi = null;
		ClxSimpleDateFormat dateFormatter = ClxSimpleDateFormat.getMediumDateFormat(context);
		ClxSimpleDateFormat timeFormatter = ClxSimpleDateFormat.getTimeFormat(context);
		
		// The query columns arrive as _id, name and modifiedHH, with searchField appended fourth.
		// The row loop reads indexes 0 to 2 on that basis.
		qi = getSearchQuery(new String[] { _ID, NAME, MODIFIED_HH }, sFilter, iWhereMode, sConstraint, sExtraWhere);
		if (qi != null) sourceCursor = getRecords(qi.m_sFields, qi.m_sSelection, qi.m_sSelectionArgs, qi.m_sSortOrder);
		
		if (sourceCursor != null)
		{
			String[] columns = 
				new String[] {
					BaseColumns._ID,
					SearchManager.SUGGEST_COLUMN_TEXT_1,
					SearchManager.SUGGEST_COLUMN_TEXT_2,
					SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
					SearchManager.SUGGEST_COLUMN_ICON_1,
				};

			int count = sourceCursor.getCount();
			resultCursor = new MatrixCursor(columns, count);

			long lId = 0;
			long lModifiedHH = 0;
			String sName = "";
			for (boolean hasItem = sourceCursor.moveToFirst(); hasItem; hasItem = sourceCursor.moveToNext()) 
			{
				// Columns follow the query fields: _id, name, modifiedHH
				lId = sourceCursor.getLong(0);
				lModifiedHH = sourceCursor.getLong(2);
				sName = sourceCursor.getString(1);
				
				MatrixCursor.RowBuilder builder = ((MatrixCursor)resultCursor).newRow();
				builder.add(Long.valueOf(lId));
				builder.add(sName);
				// The second suggestion line shows the modified time as a medium date followed by
				// a time.
				builder.add(dateFormatter.format(lModifiedHH) + " " + timeFormatter.format(lModifiedHH));
				builder.add(getRecordType() + "/" + Long.valueOf(lId));
				// Every suggestion row uses the same planning icon.
				builder.add(R.drawable.planning_goals);
			}
			
			sourceCursor.close();
			sourceCursor = null;
		}
		
		return resultCursor;
	}
	
	/** Return an array of database ids of possible duplicates for the specified content values. */	
	public long[] findDuplicateRecords(ContentValues cv)
	{
		long[] lDuplicatedIds = null;
		
		ArrayList<String> listSelectionArgs = new ArrayList<String>();
		String sSelection = "";
		String sOrderBy = null;
		String[] sFields = new String[] { _ID };

		ArrayList<Long> listDuplicateIds = new ArrayList<Long>();
		long lDate = 0;
		String sName = null;

		if (cv.containsKey(SubGoals.NAME)) sName = cv.getAsString(SubGoals.NAME);
		if (cv.containsKey(SubGoals.DATE))
			lDate = cv.getAsLong(SubGoals.DATE);
		
		listSelectionArgs.add(sName);
		sSelection = SubGoals.NAME + " LIKE ?";
		if (lDate != 0)
		{
			sSelection += " AND " + SubGoals.DATE + "=?";
			listSelectionArgs.add(Long.toString(lDate));
		}

		Cursor cursor = getRecords(sFields, sSelection, listSelectionArgs.toArray(new String[listSelectionArgs.size()]), sOrderBy, null);
		if (cursor != null)
		{
			boolean bHasItem = cursor.moveToFirst();
			while (bHasItem) 
			{
				listDuplicateIds.add(cursor.getLong(0));
				bHasItem = cursor.moveToNext();
			}
			cursor.close();
		}
		
		if (listDuplicateIds.size() > 0)
		{
			lDuplicatedIds = new long[listDuplicateIds.size()];
			for (int i=0; i<lDuplicatedIds.length; i++) lDuplicatedIds[i] = listDuplicateIds.get(i);
		}
		
		return lDuplicatedIds;
	}	

	@Override
	public ArrayList<String> updateDatabaseSchema(long lOldDBVersion, long lNewDBVersion)
	{
		ArrayList<String> listFixupSql = new ArrayList<String>();

		// Any database older than version 60 has this table dropped and recreated, which discards
		// its rows. For later versions the list stays empty.
		if (lOldDBVersion < 60)
		{
			listFixupSql.add("DROP TABLE IF EXISTS " + TABLE_NAME);
	    	listFixupSql.add(CREATE_TABLE);
		}

		return listFixupSql;
	}

	@Override
	public void createDeletedEntry(long lId)
	{
		ContentValues cv = new ContentValues();
		String sWirelessId = null;
		
		Cursor cursor = getRecord(lId);
		if (cursor != null)
		{
			if (cursor.moveToFirst()) sWirelessId = cursor.getString(COL_WIRELESSID);
			cursor.close();
		}

		// The entry records the current time, the local id, the record type and the wireless id.
		// The external id and the id are null.
		cv.put("modifiedHH", System.currentTimeMillis());
		cv.put("recordId", lId);
		cv.put("recordType", getRecordType());
		cv.put("externalId", (String)null);
		cv.put("id", (String)null);
		cv.put("wirelessID", sWirelessId);
		
		App.DB.mySqlDatabaseHelper.insert("deleted", null, cv);
	}

}
