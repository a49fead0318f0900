/*
 * Shows the memo records as a list and keeps that list in step with the user's search text,
 * category filter, sort order and grouping. onCreate calls initializeView, which calls
 * setupCursorAndListView, which calls buildCursor; buildCursor reads the stored preferences and
 * queries App.DB. Rows are drawn by MemoCursorAdapter and MemosViewBinder, which add group
 * headers, coloured category lines and private masking. Opening, adding and editing a record
 * either starts a separate activity or fills a tablet pane. Category edits and deletions are
 * written back through App.DB and followed by a list refresh. The binder reads the activity's
 * m_lGroupBy, and runQuery passes its search text to buildCursor through mUserFilterStr.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

public class MemosListActivity extends BaseListActivity implements FilterQueryProvider 
{
	private static final String  TAG               = "MemosListActivity";

	/**
	 * Static copy of App.DB.m_cLastQueryInfo. It is refreshed on every buildCursor call made while
	 * the database is open, so it describes the most recent memo list query.
	 */
	public static ClSqlDatabase.QueryInfo m_cLastQueryInfo = null;
	
	/**
	 * Static row position shared by all instances. onView sets it before opening the view screen,
	 * and onCreate and onDestroy reset it to -1.
	 */
	public static int m_iCursorPosition = -1;

	/**
	 * Query projection. The FIELD_ constants below are indexes into this array, so the two must be
	 * changed together.
	 */
	protected static final String[] MEMO_FIELDS = new String[] {
			"subject",                 /* 0*/
			"_id",                     /* 1*/
			"private",                 /* 2*/
			"clxcategory",             /* 3*/
			"substr(newnote,0,100)",   /* 4*/
			"multiCategory",           /* 5*/
	 	};		

	protected static final int    FIELD_SUBJECT                     = 0;
	protected static final int    FIELD_ID                          = 1;
	protected static final int    FIELD_PRIVATE                     = 2;
	protected static final int    FIELD_CATEGORY                    = 3;
	protected static final int    FIELD_NEWNOTE                     = 4;
	protected static final int    FIELD_MULTICATEGORY               = 5;
	/**
	 * Equals 6, one past the last projected column. When grouping by contacts the binder reads
	 * this index from the cursor, so the cursor needs a column beyond the projection in that mode.
	 */
	protected static final int    FIELD_JOINED_CONTACTS             = MEMO_FIELDS.length;

	/**
	 * Search text set by runQuery and read by buildCursor. It is null until a search has run.
	 */
	private String          mUserFilterStr      = null;
	/**
	 * Rebuilt from scratch on every buildCursor call.
	 */
	private String          mSortStr            = null;	
	
	protected MemosViewBinder   m_cMemosViewBinder = null;	

	/**
	 * @return The layout id to use when adding/editing a record, either 
	 * R.layout.memo or R.layout.memo_edit_newinterface
	 */
	@Override
	protected int getEditLayoutId()
	{
		return App.useNewInterface(getContext()) ? R.layout.memo_edit_newinterface : R.layout.memo;
	}

   @Override
    protected void onCreate(Bundle savedInstanceState) 
   {
		super.onCreate(savedInstanceState);
		
		// Resets the shared static position so a value left by an earlier instance is not reused.
		m_iCursorPosition = -1;
		
		// The tablet pane activities must exist before the view is built, because
		// setupCursorAndListView may show a record in them.
		if (isTabletMode())
			createTabletModeActivities();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();

		// Falls back to the memos content URI when the launching intent carries no data.
		if (intent.getData() == null)
		{
			intent.setData(CL_Tables.Memos.CONTENT_URI);
		}

		if (App.initialize(this)) 
		{
			m_iContextMenuID = R.menu.memo_list_context;
			
			// Read before initializeView because buildCursor and the binder's constructor both use
			// m_lGroupBy.
			m_lGroupBy = App.getPrefLong("groupByMemos", 0L);

			initializeView();
		}
		else
		{
			// If initialization fails but the database is encrypted, the view is still built and
			// the password is then requested. Otherwise the activity closes with an sdcard toast.
			if (ClSqlDatabase.useEncryption(getContext()))
			{
				initializeView();
				verifyEncryptionPassword();
			}
			else
			{
				finish();
				Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
				
				DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
			}
		}
    }

    @Override
    protected void initializeView()
    {
    	super.initializeView();
    	
        setContentView(R.layout.base_list);

        TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_MEMOS);

        if (!isTabletMode())
       		findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);

        setupListItemContextMenu();

        getListView().setFastScrollEnabled(true);

        m_spSortBy  = (Spinner) findViewById(R.id.SpinnerSortBy);
        m_spScheme  = (Spinner) findViewById(R.id.SpinnerScheme);
        m_spGroupBy = (Spinner) findViewById(R.id.SpinnerGroupBy);

        initContextMenu();

        // The ids stored in the memoPrimarySort preference are "note", "modifiedHH" and
        // "clxcategory". buildCursor turns them into ORDER BY text.
        Utility.SpinnerItem[] sortItems = new Utility.SpinnerItem[3];
        sortItems[0] = new Utility.SpinnerItem(getString(R.string.sort_by_subject),  "note");
        sortItems[1] = new Utility.SpinnerItem(getString(R.string.sort_by_modified), "modifiedHH");
        sortItems[2] = new Utility.SpinnerItem(getString(R.string.sort_by_category), "clxcategory");

        Utility.fillSpinner(m_spSortBy, this, sortItems);

        // Select the current primary sort setting
        for (int i = 0, length = m_spSortBy.getCount(); i < length; i++)
        {
            // The default "subject" matches none of the three ids, so when the preference is unset
            // the loop selects nothing and the spinner keeps its current entry.
            String sortBy = App.getPrefStr("memoPrimarySort", "subject");
            
            Utility.SpinnerItem si = (Utility.SpinnerItem) m_spSortBy.getItemAtPosition(i);
            
            if (si.m_sId.equals(sortBy))
            {
                m_spSortBy.setSelection(i);
                break;
            }
        }
        m_spSortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                String newSortBy = ((Utility.SpinnerItem) m_spSortBy.getSelectedItem()).m_sId;
                String oldSortBy = App.getPrefStr("memoPrimarySort", "subject");

                // Only a change from the stored preference writes the preference and rebuilds the
                // list. For example, with the preference unset ("subject"), selecting "Subject"
                // (id "note") differs, so "note" is stored and the list refreshes.
                if (!newSortBy.equals(oldSortBy))
                {
                	// If we are currently grouping by category then we need
                	// to remove category grouping since we can't group by
                	// and sort by the same value.
                	if (newSortBy.equalsIgnoreCase("clxcategory") &&
                		m_lGroupBy == 1L)
                	{
                		// Grouping is switched off and the binder's column is updated, so headers
                		// stop showing before the list is rebuilt.
                		m_lGroupBy = 0L;
                		App.setPrefLong("groupByMemos", m_lGroupBy);
                		if (m_cMemosViewBinder != null)
                			m_cMemosViewBinder.updateGroupByColumn();
                	}
                    App.setPrefStr("memoPrimarySort", newSortBy);

                    // true forces a new cursor, because the sort order is part of the query.
                    refreshList(true);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // onOptions opens this context menu when there are no alternate context items.
        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
        
        // The category info must be loaded before the filter button and the cursor are set up.
        initializeCategoryInfoArray();
        
        setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());

        setupCursorAndListView();
 
    }

	/**
	 * Perform an alphabetical or similar search.
	 * @param constraint The search criteria that will be used 
	 * to filter the data.
	 * @return the filter results as a cursor.
	 */
    @Override
    public Cursor runQuery(CharSequence constraint) 
    { 
        // The constraint is stored so that buildCursor adds it to the query. It stays in place for
        // later rebuilds until the next runQuery call.
        mUserFilterStr = constraint.toString();
    	Cursor c = buildCursor();

    	if (c != null)
    	{
    		// Ties the cursor to the activity's lifecycle.
    		startManagingCursor(c);
    	}
    	
    	return c;
    }    
    

	@Override
	protected void onResume() 
	{
	    super.onResume();
	    
        // When the database is not open, the last screen is not recorded.
        if (App.DB == null) {
            return;
        }    

		App.setPrefStr("lastScreen", MemosListActivity.class.getName());
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		return onMenuItem(item.getItemId());
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		if (keyCode==KeyEvent.KEYCODE_SEARCH)
		{
			// Opens search and still passes the key to the base class.
			onShowSearch();
	    }
			
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	protected boolean onView(int position, long id)
	{
		// The base class decides whether the view may proceed. Navigation happens only when it
		// returns true.
		boolean bResult = super.onView(position, id);
		
		if (bResult)
		{
			if (isTabletMode())
			{
				showTabletViewRecord(id);
			}
			else
			{
				// The position stays in the static field while the view screen is open; ACTIVITY_VIEWRECORD,
				// ACTIVITY_EDITRECORD and ACTIVITY_ADDRECORD are the request codes handled in onActivityResult.
				m_iCursorPosition = position;

				Uri uri = ContentUris.withAppendedId(CL_Tables.Memos.CONTENT_URI, id);
				Intent intent = new Intent(this, MemoViewActivity.class);
				intent.setData(uri);
				intent.setAction(Intent.ACTION_VIEW);
				startActivityForResult(intent, ACTIVITY_VIEWRECORD);
			}
		}
		
		return bResult;
	}
	
	@Override
	protected void onChangeDisplaySize(int iDisplaySizeID)
	{
		// The old size is captured before super.onChangeDisplaySize updates m_iDisplaySizeID.
		// Comparing against it detects a real change.
		int iDisplaySizeIDOld = m_iDisplaySizeID;
		
		super.onChangeDisplaySize(iDisplaySizeID);
		
		if (iDisplaySizeIDOld != iDisplaySizeID)
		{
			// With the new interface the list is refreshed at once. With the old one, a dialog
			// asks whether to apply the size to the view and edit screens as well, and both
			// answers refresh the list.
			if (App.useNewInterface(getContext()))
			{
				onChangeDisplaySizeRefresh();
			}
			else
			{
				AlertDialog.Builder cBuilder = new AlertDialog.Builder(this);
	
				cBuilder.setTitle(R.string.app_name);
				cBuilder.setMessage(R.string.change_display_size_question);
				cBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
				{ 
					public void onClick(DialogInterface dialog, int which) 
					{ 
						onChangeDisplaySizeRefresh();
						
						// Only the Yes answer saves the new size for the memo view and edit
						// screens.
						DejaLink.saveDisplaySize(MemoViewActivity.class, m_iDisplaySizeID, 0);
						DejaLink.saveDisplaySize(MemoActivity.class,     m_iDisplaySizeID, 0);
					}
				});
				cBuilder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
				{ 
					public void onClick(DialogInterface dialog, int which) 
					{ 
						onChangeDisplaySizeRefresh();
					}
				});
				cBuilder.show();
			}
		}
	}
	
	protected void onChangeDisplaySizeRefresh()
	{
		// Rebuilding the view creates a new adapter and binder with the current size settings.
		initializeView();
		((SimpleCursorAdapter) getListAdapter()).notifyDataSetChanged();
	}
	
	@Override
	protected void onAdd()
	{
		super.onAdd();
		
		if (isTabletMode())
		{
			showTabletEditRecord(0L);
		}
		else
		{
			String sExtraCategory = getFirstCategoryFilter();
			Intent intent = new Intent(this, MemoActivity.class);
			intent.setAction(Intent.ACTION_INSERT);
			
			// The first filter category is passed to the new memo only when it names a real
			// category (not "*" or "-") and no default memo category preference is set. For
			// example, filter "Work" with an empty default sends extraCategory "Work".
			if (sExtraCategory != null && !sExtraCategory.equalsIgnoreCase("*") &&
				!sExtraCategory.equalsIgnoreCase("-"))
			{
				String sDefaultCategoryMemos = App.getPrefStr("defaultCategoryMemo", "");
				
				if (sDefaultCategoryMemos == null || sDefaultCategoryMemos.length() == 0)
					intent.putExtra("extraCategory", sExtraCategory);
			}
			
			startActivityForResult(intent, ACTIVITY_ADDRECORD);
		}
	}

	@Override
	protected void onDelete(final long lRecordId)
	{
		super.onDelete(lRecordId);
		
		// Column 1 of the row from getMemo is read as the subject shown in the confirmation. It
		// stays "" when the record is not found.
		Cursor cCursor = App.DB.getMemo(lRecordId);
		String sSubject = "";
		if (cCursor != null)
		{
			if (cCursor.moveToFirst())
				sSubject = cCursor.getString(1);
			cCursor.close();
		}

		App.deleteMemoConfirm(getContext(), lRecordId, sSubject, new DejaLink.GenericCallback()
		{
		    // When the result is -1 in tablet mode, the viewed record id is cleared. The callback
		    // then leaves multi-select mode, refreshes the list, re-shows the tablet pane and
		    // reports the deletion with record type 4, the value getRecordType returns.
		    public void onComplete(int lResult)	 
		    {
				if (lResult == -1 && isTabletMode())
		    		m_lViewRecordId = 0;	
				
				if (isMultiSelectMode())
					enableMultiSelectMode(false);
				
				refreshList();
				
				if (isTabletMode())
					showTabletViewRecord(m_lViewRecordId);
				
				onUserDeletedRecord(4, lRecordId);
		    }
		});
	}	
	
	@Override
	protected boolean onEdit(int iMenuSelection, long lRecordId, Bundle bundle)
	{
		boolean bResult = super.onEdit(iMenuSelection, lRecordId, bundle);
		
		if (bResult)
		{
			if (isTabletMode())
			{
				// A nonzero id replaces the record shown in the pane. If both ids are 0, no edit
				// pane is opened.
				if (lRecordId != 0)
					m_lViewRecordId = lRecordId;
				if (m_lViewRecordId != 0)
					showTabletEditRecord(m_lViewRecordId, bundle);
			}
			else
			{
				Uri uri = ContentUris.withAppendedId(CL_Tables.Memos.CONTENT_URI, lRecordId);
				Intent intent = new Intent(this, MemoActivity.class);
				intent.setData(uri);
				intent.setAction(Intent.ACTION_EDIT);
				// Any extras from the caller are forwarded to the edit screen.
				if (bundle != null)
					intent.putExtras(bundle);
				startActivityForResult(intent, ACTIVITY_EDITRECORD);
			}			
		}
		
		return bResult;
	}		
	
	@Override
	protected void onOptions()
	{
		super.onOptions();
		
		// Opens the options screen when alternate context items exist. Otherwise it opens the
		// context menu registered on LinearLayoutLeft.
		if (m_arrayAlternateContextItems != null)
			startActivity(new Intent(this, MemosOptionsActivity.class));
		else
			openContextMenu(findViewById(R.id.LinearLayoutLeft));
	}	
	
	@Override
	protected void refreshList(boolean refreshFromDatabase)
	{
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
    	
		try
		{
	    	Cursor cursor = getCursor();

	    	// A full rebuild happens when requested or when there is no cursor yet. Otherwise
	    	// requery reloads the same query, which keeps the current sort and filter.
	    	if (refreshFromDatabase || cursor == null)
	    	{
	    		if (cursor != null)
	    			cursor.close();
	    		cursor = buildCursor();
	    		if (cursor != null)
	    			adapter.changeCursor(cursor);
	    	}
	    	else
	    		cursor.requery();
		}
		catch (Exception ex)
		{
			// On any error the current cursor is closed and replaced with a freshly built one,
			// whichever path failed.
			Log.e(TAG, "refreshList()", ex);
			Cursor cursor = getCursor();

			if (cursor != null)
    			cursor.close();
    		cursor = buildCursor();
    		if (cursor != null)
    			adapter.changeCursor(cursor);
		}
	}

	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.adjustContextMenu(menu, menuInfo);
		
		// info is null when the menu was not opened on a list row. In that case edit and delete
		// keep the visibility the base class gave them.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		SimpleCursorAdapter cursorAdapter = (SimpleCursorAdapter)getListAdapter();
		Cursor cursor = cursorAdapter.getCursor();
		
		if (info != null)
		{
			// If the clicked position no longer exists in the cursor, edit and delete are hidden
			// so they cannot act on a missing row.
			boolean moved = cursor.moveToPosition(info.position);
			
			if (!moved)
			{
				if (menu.findItem(R.id.item_menu_edit) != null)
		    		menu.findItem(R.id.item_menu_edit).setVisible(false);
				if (menu.findItem(R.id.item_menu_delete) != null)
		    		menu.findItem(R.id.item_menu_delete).setVisible(false);
			}
		}
		
		// Email, shortcut and read-aloud appear only while the tablet pane is showing a record.
		boolean isTablet = isTabletMode() && isTabletModeOnViewRecord();
		if (menu.findItem(R.id.item_menu_email) != null)
    		menu.findItem(R.id.item_menu_email).setVisible(isTablet);
		if (menu.findItem(R.id.item_menu_createshortcut) != null)
    		menu.findItem(R.id.item_menu_createshortcut).setVisible(isTablet);
		if (menu.findItem(R.id.item_menu_tts_record) != null)
    		menu.findItem(R.id.item_menu_tts_record).setVisible(isTablet);
	}
	
	@Override
	protected void onChangeCategoryFilter(String sCategory)
	{
		super.onChangeCategoryFilter(sCategory);
		
        // Stored under the key that loadCategoryFilter reads back.
        App.setPrefStr("memoCategory", sCategory);

       	// The new cursor is built first, and the old one is closed only when a replacement exists.
       	Cursor c = buildCursor();

		if (c != null)
		{
        	Cursor cOld = getCursor();
	        if (cOld != null)
	        	cOld.close();

	        SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
	        adapter.changeCursor(c);
		}        
	}
	
	/**
	 * Builds the ORDER BY text and queries App.DB. For example, sort "modifiedHH" with direction
	 * ASC gives "memos.sortTime DESC, subject COLLATE LOCALIZED". Sort "note" with ASC gives
	 * "subject COLLATE LOCALIZED ASC". The default "subject" gives "subject ASC".
	 */
	protected Cursor buildCursor()
	{			
		String sCategory    = getCategoryFilter();		
		String sPrimarySort = App.getPrefStr("memoPrimarySort", "subject");
		String sSortScheme  = App.getPrefStr("memoPrimarySortDirection", "ASC");
		
		mSortStr = "";
		// For the modified sort the stored direction is inverted, so ASC orders by descending
		// sortTime. The category edits below set sortTime to the current time.
		if (sPrimarySort.equals("modifiedHH")) 
		{
			mSortStr = "memos.sortTime";
			
			if (sSortScheme.equals("ASC"))
				sSortScheme = "DESC";
			else
				sSortScheme = "ASC";
		}
		else
		{
			mSortStr = sPrimarySort;
			
			if (sPrimarySort.equals("note"))
				mSortStr += " COLLATE LOCALIZED";
		}
		mSortStr += " " + sSortScheme;
		// The "note" sort id becomes the "subject" column. Of the three sort ids, only "note"
		// contains the text "note".
		mSortStr = mSortStr.replace("note", "subject");

		// Adds subject as a tie-breaker unless subject is already the primary key.
		if (!sPrimarySort.equals("subject") && !sPrimarySort.equals("note"))
			mSortStr += ", subject COLLATE LOCALIZED";
		
		boolean bGroupByCategory = false;
		boolean bGroupByContacts = false;
		if (m_lGroupBy != 0L)
		{			
			switch ((int) m_lGroupBy)
			{
				// Category grouping puts clxcategory in front of the sort so that each group's
				// rows are contiguous. With all categories it also adds specialCode DESC and sets
				// bGroupByCategory, for example "specialCode DESC, clxcategory COLLATE LOCALIZED,
				// subject COLLATE LOCALIZED ASC".
				case 1:
					if (sCategory == null || sCategory.equalsIgnoreCase("*")) 
					{
						bGroupByCategory = true;
						mSortStr = 
							"specialCode DESC, " + 
							"clxcategory COLLATE LOCALIZED, " +
							mSortStr;
					}
					else
					{
						mSortStr = 
							"clxcategory COLLATE LOCALIZED, " +
							mSortStr;
					}
					break;
				case 2:
					// Contact grouping replaces the whole sort with contacts.fullName, so the
					// chosen primary sort is dropped.
					bGroupByContacts = true;
					mSortStr = 
						"contacts.fullName COLLATE LOCALIZED";
					break;
			}			
		}
		
		// A null filter is passed to the query as "*", the same as all categories.
		if (sCategory == null)
			sCategory = "*";
		
		// Private memos are included unless hidden, and also left out of searches while masking is
		// on.
		boolean bPrivate = !m_bHidePrivate;
		
		// If the user filter string is filtered then we are searching
		// and we don't want private memos to be shown in the list
		if (m_bMaskPrivate && mUserFilterStr != null && mUserFilterStr.length() > 0)
			bPrivate = false;
		
		Cursor cursor = null;
		
		if (App.DB != null)
		{
			cursor = App.DB.getMemos(MEMO_FIELDS, mUserFilterStr, sCategory, mSortStr, bPrivate, bGroupByCategory, bGroupByContacts);
			m_cLastQueryInfo = App.DB.m_cLastQueryInfo;
		}

		// If we are running in tablet mode and this is the first time building the cursor
		// when the m_lViewRecordId is 0 then set it to the first row
		if (isTabletMode() && m_lViewRecordId == 0)
			m_lViewRecordId = getFirstNonPrivateRecordId(cursor);
		
		// Row positions change with a new cursor, so the cached header positions must be cleared.
		if (m_cMemosViewBinder != null)
			m_cMemosViewBinder.resetHeaders();
		
		return cursor;
	}

	@Override
	protected boolean isPrivate(int position)
	{
		SimpleCursorAdapter cursorAdapter = (SimpleCursorAdapter)getListAdapter();

		Cursor cursor = cursorAdapter.getCursor();

		if (cursor != null)
		{
    		if (cursor.moveToPosition(position)) 
    		{	        	  
    			if (cursor.getLong(FIELD_PRIVATE) == 1)
	        		return true;
    		}
		}
		
		return false;
	}
	
	protected long getFirstNonPrivateRecordId()
	{
		SimpleCursorAdapter cursorAdapter = (SimpleCursorAdapter) getListAdapter();
		Cursor cursor = cursorAdapter.getCursor();
		return getFirstNonPrivateRecordId(cursor);
	}
	
	protected long getFirstNonPrivateRecordId(Cursor cursor)
	{
		// Walks forward while rows are private. For example, private flags 1, 1, 0 return the
		// third row's id. If every row is private, moveToNext fails on the last row, the cursor
		// ends after the last row, and 0 is returned. An empty cursor also returns 0. The cursor
		// is left moved.
		if (cursor.moveToFirst()) 
		{
			// Skip past all private records
			while (cursor.getInt(FIELD_PRIVATE) == 1 && cursor.moveToNext());			
			
			if (!cursor.isAfterLast())
			{		
				return cursor.getLong(FIELD_ID);
			}	
		}
		
		return 0;
	}	

	@Override
	protected void onGroupBy()
	{
		super.onGroupBy();

		// Persisted so that onCreate restores the grouping.
		App.setPrefLong("groupByMemos", m_lGroupBy);

		// We cannot group by category and sort by category at the same time,
		// so when grouping by category the sort is changed to subject.
		if (m_lGroupBy == 1L &&
			App.getPrefStr("memoPrimarySort").equalsIgnoreCase("clxcategory"))
		{
			App.setPrefStr("memoPrimarySort", "note");
		}		

		// The binder must be updated before refreshList, because the rebuilt rows are bound with
		// the new group column.
		m_cMemosViewBinder.resetHeaders();
		m_cMemosViewBinder.updateGroupByColumn();
    	
	    refreshList(true);
	}	

	@Override
	protected Utility.SpinnerItem[] getGroupByItems()
	{
		// The base result is ignored. The values 0, 1 and 2 are the cases that buildCursor and
		// updateGroupByColumn handle.
		super.getGroupByItems();
		
        ArrayList<Utility.SpinnerItem> items = new ArrayList<Utility.SpinnerItem>();
        items.add(new Utility.SpinnerItem(getString(R.string.None),       0L));
        items.add(new Utility.SpinnerItem(getString(R.string.Category),   1L));
        items.add(new Utility.SpinnerItem(getString(R.string.contacts),   2L));
        
        Utility.SpinnerItem[] aItems = new Utility.SpinnerItem[items.size()];
        
        return items.toArray(aItems);		
	}	
	
	protected void setupCursorAndListView()
	{
		try
		{
			Cursor cursor = null;
			
			if (App.DB != null)
			{
			 	// In tablet mode buildCursor may set m_lViewRecordId to the first non-private row,
			 	// which is then shown if no pane activity exists yet.
			 	cursor = buildCursor();

				if (isTabletMode())
				{
					if (m_cTabletActivity == null)
						showTabletViewRecord(m_lViewRecordId);
				}
			}
		  	
	        // The from and to arrays are parallel. clxcategory is bound to three views, and the
	        // binder decides by view id what each one shows, so the column name alone does not fix
	        // a view's content.
	        ListAdapter adapter = new MemoCursorAdapter(
	                this, R.layout.memo_row, cursor,
	                new String[] {"subject",              "clxcategory",                "clxcategory",             "substr(newnote,0,100)", "clxcategory",               "multiCategory",               "_id"},
					new int[]    {R.id.memo_row_subject, R.id.memo_row_section_header, R.id.LinearLayoutCategory, R.id.memo_row_note,      R.id.LinearLayoutHeaderMain, R.id.CategoryLineViewCategory, R.id.checkBoxSelected}
	            );

	        ((SimpleCursorAdapter)adapter).setViewBinder(m_cMemosViewBinder = new MemosViewBinder());
	        ((SimpleCursorAdapter)adapter).setFilterQueryProvider(this);    

	        setListAdapter(adapter);    
	        
	        setupRightLeftSwipeListener();
	        
	        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
	        
	        if (App.DB != null)
	        	m_hashCategoryInfo = App.DB.getCategoryListMap();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "setupCursorAndListView()", ex);
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// After viewing or editing, the same rows are redrawn with fresh headers. After an add,
		// the cursor is requeried first because a new row may exist.
		if (requestCode == ACTIVITY_VIEWRECORD || requestCode == ACTIVITY_EDITRECORD)
		{
			m_cMemosViewBinder.resetHeaders();
			notifyDataSetChanged();
		}
		else if (requestCode == ACTIVITY_ADDRECORD)
		{
			m_cMemosViewBinder.resetHeaders();
	    	Cursor cursor = getCursor();
	    	if (cursor != null)
				cursor.requery();
			notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		m_iCursorPosition = -1;
	}
	
	@Override
	protected String[] getCategories(int iPosition)
	{
        Cursor cursor = getCursor();

        // Returns null when there is no cursor or the position is out of range.
        if (cursor != null && cursor.moveToPosition(iPosition))
        	return CL_Tables.Categories.categoriesToArray(cursor.getString(FIELD_MULTICATEGORY));
        
        return null;
	}
	
	@Override
	protected void onChangeRecordCategories(int iPosition, String[] asCategories)
	{
		Cursor cursor = getCursor();
        ContentValues cvValues = new ContentValues();
		
		String sMultiCategory = CL_Tables.Categories.arrayToCategories(asCategories);
		
        if (cursor != null && cursor.moveToPosition(iPosition))
        {
        	long lRecordId = cursor.getLong(FIELD_ID);
        	long lTime = System.currentTimeMillis();
        	
        	// multiCategory holds the normalized list and clxcategory its first entry. Both
        	// modifiedHH and sortTime are set to the same time, so the memo moves under the
        	// modified sort.
        	cvValues.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sMultiCategory));
    		cvValues.put("clxcategory",   CL_Tables.Categories.getFirstCategory(sMultiCategory));
    		cvValues.put("modifiedHH",    lTime);
    		cvValues.put("sortTime",      lTime);
    		
    		App.DB.updateMemo(lRecordId, cvValues);    
        	
    		// false requeries the existing cursor instead of building a new query.
    		refreshList(false);
    		onUserChangedRecord(4, lRecordId);
        }
	}
	
    @Override
	protected void onCategoryAdd(String sCategory)
	{
		if (isMultiSelectMode())
		{
			// In multi-select mode the category goes to every selected record, using the stored
			// add or set option.
			onMultiSelectAddCategory(sCategory, getMultiSelectRecordIds(), m_iMultiSelectOptionAddCategory);
		}
		else
		{
			Cursor cursor = getCursor();
	        ContentValues cvValues = new ContentValues();
			
			if (cursor != null)
			{
				// Requeried before reading the row, so the record's current categories are
				// extended.
				cursor.requery();

				if (cursor.moveToPosition(m_iCategoryClickedPosition))
		        {
		        	long lRecordId = 0;
		        	String sMultiCategory = "";
		        	long lTime = System.currentTimeMillis();

		        	lRecordId = cursor.getLong(FIELD_ID);
		        	sMultiCategory = CL_Tables.Categories.getNormalizedCategoryList(cursor.getString(FIELD_MULTICATEGORY));
		        	// The new category is appended to the normalized list, and the result is
		        	// normalized again before it is stored.
		        	sMultiCategory = CL_Tables.Categories.getNormalizedCategoryList(sMultiCategory + sCategory);
		        	
		        	cvValues.put("multiCategory", sMultiCategory);
		    		cvValues.put("clxcategory",   CL_Tables.Categories.getFirstCategory(sMultiCategory));
		    		cvValues.put("modifiedHH",    lTime);
		    		cvValues.put("sortTime",      lTime);
		    		
		    		App.DB.updateMemo(lRecordId, cvValues);    
			    	
		    		refreshList(false);
		    		onUserChangedRecord(4, lRecordId);
		        }
			}
		}
	}	

	@Override
	protected long getContactID(int iPosition)
	{
		Cursor cursor = getCursor();
		String sContactId = null;
		long lRecordId = 0;
		
		// Returns the first entry of the ';'-separated value in column 10 of the memo row as a
		// contact id. If that is empty, it returns the memo's own id, or 0 when the position does
		// not exist.
		if (cursor.moveToPosition(iPosition))
		{  
			lRecordId = cursor.getLong(FIELD_ID);
			Cursor cMemo = App.DB.getMemo(lRecordId);
			if (cMemo != null)
			{
				if (cMemo.moveToFirst())
					sContactId = CL_Tables.getFirstEntryInList(cMemo.getString(10), ";");
				cMemo.close();
			}
		}
		
		if (sContactId != null && sContactId.length() > 0)
			return Long.parseLong(sContactId);
		
		return lRecordId;
	}
	
	@Override
	protected String getContextMenuSelectionName()
	{
        Cursor cursor = getCursor();
        String sSelectionDesc = "";
        
        // Gives the subject of the context-menu row, or "*****" for a private row while masking is
        // on. It returns "" when there is no valid row.
        if (m_iContextRecordPosition >= 0 && cursor != null && cursor.moveToPosition(m_iContextRecordPosition))
        {
        	sSelectionDesc = cursor.getString(FIELD_SUBJECT);
        	if (m_bMaskPrivate && cursor.getInt(FIELD_PRIVATE) == 1)
        		sSelectionDesc = "*****";
        }
        
        return sSelectionDesc;
	}	
	
	@Override
	protected boolean showSearchOnLaunch()
	{
		boolean bResult = super.showSearchOnLaunch();
		
		// The launchInSearchMemos preference set to 1 opens search even when the base class would
		// not.
		if (!bResult && App.getPrefLong("launchInSearchMemos", 0L) == 1)
			return true;
		
		return bResult;
	}	
	
	@Override
	protected ArrayList<String> getTTSForList(int iStartPosition, int iCount)
	{
		if (App.DB == null)
			return null;		
		
		ArrayList<String> asTTS = new ArrayList<String>();
		// A separate cursor is read so the adapter's cursor position is not disturbed, and it is
		// closed afterwards. For example, start 5 and count 3 gives the subjects of rows 5 to 7,
		// or fewer if the list ends first.
		Cursor cCursor = buildCursor();
		
		if (cCursor != null)
		{
			int iListCount = 0;
			boolean bFoundStart = cCursor.moveToPosition(iStartPosition);
			
	    	while (bFoundStart && iListCount < iCount)
	    	{
        		String sSubject = cCursor.getString(FIELD_SUBJECT);

	    		asTTS.add(getTTSForEntry(getContext(), sSubject));
	    		
	    		iListCount++;
	    		
	    		bFoundStart = cCursor.moveToNext();
	    	}			
	    	
	    	cCursor.close();
		}
		
		return asTTS;
	}
	
    public static final String getTTSForEntry(Context cContext, String sSubject)
    {
    	// A null subject becomes "" so the caller always gets a string.
    	if (sSubject == null)
    		return "";
    	
    	return sSubject;
    }	
	
	@Override
	protected void loadCategoryFilter()
	{
    	m_sCategoryFilter = App.getPrefStr("memoCategory", "*");
        // Any name meaning all categories is normalized to "*".
        if (isCategoryNameAllCategories(m_sCategoryFilter))
        	m_sCategoryFilter = "*";
	}
    
	@Override
	protected String getNote(long lRecordId)
	{
    	String sNotes = null;
    	
        if (App.DB != null)
        {
        	Cursor cMemo = App.DB.getMemo(lRecordId);
        	if (cMemo != null)
        	{
        		if (cMemo.moveToFirst())
        			sNotes = cMemo.getString(9);
        		cMemo.close();
        	}
        }        
        
        return sNotes;
	}
	
	@Override
	protected void createTabletModeActivities()
	{
		// Instances used to fill the tablet view and edit panes.
		m_cViewActivity = new MemoViewActivity();
		m_cEditActivity = new MemoActivity();
		
		updateTabletModeActivities();
	}
    
    public static Intent getLaunchIntent(Context cContext)
    {
        // Returns the PlanPlus list activity when App.isPlanPlus is true.
        if (App.isPlanPlus(cContext))
            return new Intent(cContext, MemosListActivityPlanPlus.class);
        return new Intent(cContext, MemosListActivity.class);
    }

    @Override
	protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions()
	{
		GenericOptionList.GenericOption[] mpOptions = null;
		ArrayList<GenericOptionList.GenericOption> optionList = new ArrayList<GenericOptionList.GenericOption>();

		// Option id MULTISELECT_SET_CATEGORY is the one onMultiSelectAddCategory treats as setting rather than adding the
		// category.
		optionList.add(new GenericOptionList.GenericOption(MULTISELECT_DELETE, getString(R.string.Delete),       R.drawable.menu_delete));		
		optionList.add(new GenericOptionList.GenericOption(MULTISELECT_ADD_CATEGORY, getString(R.string.AddCategory),  R.drawable.menu_category));
		optionList.add(new GenericOptionList.GenericOption(MULTISELECT_SET_CATEGORY, getString(R.string.set_category), R.drawable.menu_category));
		
		if (optionList.size() > 0)                                                
			mpOptions = optionList.toArray(new GenericOptionList.GenericOption[optionList.size()]);		

		return mpOptions;
	}

	@Override
	protected void onMultiSelectAddCategory(String sCategory, ArrayList<Object> selectedIds, int iAddOrSetCategory)
	{
		if (App.DB == null)
			return;
		
		Log.d(TAG, "onMultiSelectAddCategory(" + sCategory + ")");

		ArrayList<Long> selectedIdsLong = arrayObjectToLong(selectedIds);
		// The per-record updates run in one database transaction. The boolean chooses between
		// setting and adding the category.
		App.DB.beginTransaction();	
		for (long id: selectedIdsLong)
			App.DB.addCategoryToMemo(sCategory, id, iAddOrSetCategory == MULTISELECT_SET_CATEGORY);
		App.DB.endTransaction();	
		
		enableMultiSelectMode(false);
	}

	@Override
	protected void onMultiSelectDeleteConfirmed(ArrayList<Object> selectedIds)
	{
		if (App.DB == null)
			return;
		
		Log.d(TAG, "onMultiSelectDeleteConfirmed()");

		ArrayList<Long> selectedIdsLong = arrayObjectToLong(selectedIds);
		// Deletes each selected memo one at a time, then leaves multi-select mode and rebuilds the
		// list.
		for (long id: selectedIdsLong)
			App.deleteMemo(getContext(), id);		
		
		enableMultiSelectMode(false);

		refreshList();
	}

    @Override
    protected int getMenuId()
    {
        return R.menu.mainmenu;
    }

    @Override
    protected int getRecordType()
    {
        // The same value is passed to onUserDeletedRecord and onUserChangedRecord in this class.
        return 4;
    }

    @Override
    protected int getViewLayoutId()
    {
        return R.layout.memo_view;
    }
    
    @Override
    protected int getVoiceCommandAppID()
    {
    	return VoiceCommand.APP_DEJAMEMOS;
    }

	/**
	 * List adapter that applies text styles and fonts to each new row, sizes its category views
	 * and tags each bound row with its cursor position.
	 */
	protected class MemoCursorAdapter extends SimpleCursorAdapter
	{
	    protected int                  m_iStyle              = 0;
	    protected int                  m_iStyleSmall         = 0;
	    protected GestureDetector      m_gestureDetector     = null;
	    protected int                  m_iPosition           = -1;
	    protected DisplayMetrics       m_dm                 = null;

	       public MemoCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) 
	        {
	            super(context, layout, cursor, from, to);

	            // The display density is used below to convert 2 into pixels for the category line
	            // margin.
	            m_dm = App.getDisplayMetrics(context);			                
	        }

	        @Override
	        public View newView(Context context, Cursor cursor, ViewGroup parent) 
	        {
	        	// The text styles come from getStyle and getStyleSmall, which follow the display
	        	// size setting.
	        	View v = super.newView(context, cursor, parent);

	        	((TextView) v.findViewById(R.id.memo_row_section_header)).setTextAppearance(getContext(),      getStyle());
	        	((TextView) v.findViewById(R.id.memo_row_subject)).setTextAppearance(getContext(),             getStyle());
	        	((TextView) v.findViewById(R.id.memo_row_note)).setTextAppearance(getContext(),                getStyleSmall());
	        	BaseActivity.updateAllFonts((ViewGroup) v);

	        	// Measure the layout holding the row's text lines
				View viewCategoryClickable = v.findViewById(R.id.LinearLayoutLines);
				// The text lines are measured so the category views can be matched to the row's
				// height.
				viewCategoryClickable.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
				int iHeight = viewCategoryClickable.getMeasuredHeight();
				
				// If we have a measured height then size the clickable category view to it,
				// and either size the CategoryLineViewCategory or set its left margin
				if (iHeight > 0)
				{
					ViewGroup.LayoutParams lp = v.findViewById(R.id.ViewCategoryClickable).getLayoutParams();
					lp.height = iHeight;
					
					if (App.useNewInterface(getContext()))
					{
						RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.findViewById(R.id.CategoryLineViewCategory).getLayoutParams();
						p.leftMargin = (int) (m_dm.density * 2);
					}
					else
					{
						lp = v.findViewById(R.id.CategoryLineViewCategory).getLayoutParams();
						lp.height = iHeight;
					}
				}
	        	
	        	return v;
	        }
	        

	        @Override
	        public void bindView(View v, Context context, Cursor c) 
	        {
	            super.bindView(v, context, c);
	            // The row view is tagged with its cursor position.
	            v.setTag(c.getPosition());
	        }
	}
	
	//
	// View binder that fills the rows and shows the group by headers
	//
	protected class MemosViewBinder implements SimpleCursorAdapter.ViewBinder
	{
		/**
		 * Holds FIELD_CATEGORY, FIELD_JOINED_CONTACTS, or -1 when grouping is off.
		 */
		private int m_iGroupByColumn = -1;
		
		// Click listener for the category line of a row, it brings up
		// the category dialog for the clicked row so the user can change
		// which categories are assigned to it.
		protected View.OnClickListener m_cCategoryViewClick = null;		
		
		// This table keeps track on which rows have specific grouping headers
		// so we can quickly decide if we should show a grouping header.
		public Hashtable<String, Integer> m_hashHeaders = new Hashtable<String, Integer>();
		
		/**
		 * Reads m_lGroupBy, so a new binder reflects the grouping in place when it is created.
		 */
		MemosViewBinder()
		{
			resetHeaders();
			updateGroupByColumn();
			
			m_cCategoryViewClick = new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// The tag is the row position set in setViewValue on the clickable category
					// view.
					showCategoryAddEditDeleteDialog((Integer) v.getTag());
				}
			};			
		}		
		
        /**
         * Called once for each bound view in a row. It always returns true, so the adapter never
         * applies its own default binding.
         */
        public boolean setViewValue(View v, Cursor c, int columnIndex) 
        {
        	TextView textView = null;
        	boolean bSetView = false;
        	int iGroupByColor = getContext().getResources().getColor(R.color.groupby_header);
        	
        	// The new interface uses its own group-by colour instead of the resource colour.
        	if (App.useNewInterface(getContext()))
        		iGroupByColor = App.Colors.ColorGroupByBackground;

			if (v instanceof TextView) 
			{
				textView = (TextView) v;
			}

        	long lIsPrivate = c.getLong(FIELD_PRIVATE);
			boolean bIsPrivate = lIsPrivate == 1;

			if (v.getId() == R.id.memo_row_note)
			{
		        // Use the note text color that fits the current theme
		        if (m_iThemeID == R.style.CLTheme_White)
		        	textView.setTextColor(getResources().getColor(R.color.list_second_line_themewhite));
		        else
		        	textView.setTextColor(getResources().getColor(R.color.list_second_line_themeblack));		        	
			}
				
        	// If we are in multi-select mode then we need to make sure the checkbox is visible and updated    	
        	if (v.getId() == R.id.checkBoxSelected)
        	{
    			CheckBox checkBox = (CheckBox) v;
    			
    			if (isMultiSelectMode())
    			{
    				checkBox.setVisibility(View.VISIBLE);
    				
    				checkBox.setChecked(isListItemSelected(c.getPosition()));
    			}
    			else
    			{
    				checkBox.setVisibility(View.GONE);
    			}
        		
        		bSetView = true;
        	}            
             	 
        	// A row shows a header only if it is the first row of its group. For example, with
        	// categories A, A, B, B, binding row 3 misses the cache, steps back to row 1 (A), so
        	// the header position is 2 and is cached under "B". Row 3 hides its header and row 2
        	// shows it.
        	if (m_iGroupByColumn >= 0 &&
        		(v.getId() == R.id.memo_row_section_header || 
        		 v.getId() == R.id.LinearLayoutHeaderMain))
        	{
        		Integer iHeaderPosition = null;
        		String sGroupBy = getGroupBy(c);
        		int iCurrentPosition = c.getPosition();
        		
        		// Records with a null group by value go into the empty group.
        		if (sGroupBy == null)
        			sGroupBy = "";
        			
        		// Check the quick access hash to see if we already
        		// have the header position for this group.
        		iHeaderPosition = m_hashHeaders.get(sGroupBy.toUpperCase());
        			
                if (iHeaderPosition == null)
                {
                	while (c.moveToPrevious())
                	{
                		// Compared without case, matching the upper-cased cache keys, so "Work"
                		// and "work" form one group.
                		if (!getGroupBy(c).equalsIgnoreCase(sGroupBy))
                		{
                			iHeaderPosition = c.getPosition() + 1;	// We want the next one since we moved back.
             				break;
                		}
                	}
                	if (iHeaderPosition == null)
                		iHeaderPosition = 0;
                	
                	// The cursor is moved back because the adapter continues binding this row from
                	// the same cursor.
                	c.moveToPosition(iCurrentPosition);
                	
                	// Save off the header position for the quick access
                	// hash table.
                	m_hashHeaders.put(sGroupBy.toUpperCase(), iHeaderPosition);
                }
        			
                if (iHeaderPosition != null && iCurrentPosition == iHeaderPosition)
                {
                	int iColor = iGroupByColor;
                	int iTextColor = 0;
                	// With category grouping, the header takes the category's colour and its
                	// border colour. The no-category name is mapped to "" so it uses the empty
                	// category's colour.
                	if (m_lGroupBy == 1L)
                	{
                		sGroupBy = c.getString(m_iGroupByColumn);
                		
                		if (sGroupBy != null && sGroupBy.equalsIgnoreCase(m_sNoCategoryName))
                			sGroupBy = "";              		
                		
                		iColor = getCategoryColor(sGroupBy);
                		iTextColor = CL_Tables.Categories.borderColor(iColor);
                	}
                	else
                	{
                		iTextColor = iColor;
                	}
                	
					if (sGroupBy == null || sGroupBy.length() == 0)
					{
						if (m_iGroupByColumn == 2 ||
							m_iGroupByColumn == MemosListActivity.FIELD_CATEGORY)
						{
							sGroupBy = getString(R.string.no_category);
						}
						else if (m_iGroupByColumn == MemosListActivity.FIELD_JOINED_CONTACTS)
						{
							sGroupBy = getString(R.string.no_contacts);
						}
					}		
					
                    v.setVisibility(View.VISIBLE);
             		if (textView != null)
             		{
             			// White or black text is chosen against the header colour so the label
             			// stays readable.
             			if (CL_Tables.Categories.isColorDark(iColor))
             				textView.setTextColor(0xFFFFFFFF);
             			else
             				textView.setTextColor(0xFF000000);
             			
             			textView.setText(sGroupBy);
             			
                        textView.setBackgroundColor(iColor);
             		}
             		else
                        v.setBackgroundColor(iTextColor);
                }
                else
                {
                    v.setVisibility(View.GONE);
                }

                bSetView = true;
        	}
        	else if (v.getId() == R.id.memo_row_section_header || 
   		 			v.getId() == R.id.LinearLayoutHeaderMain)
        	{
        		// With grouping off, every header view is hidden.
        		v.setVisibility(View.GONE);
            	bSetView = true;
        	}
        	
        	// This view is a custom view that draws a colored line
            // for each of the record's categories.
        	if (v.getId() == R.id.CategoryLineViewCategory)
        	{
        		CategoryLineView cV = (CategoryLineView) v;
        		
        		// One colour is added for each category in the multiCategory value, or a single
        		// empty-category colour when there is none.
        		String sCategories = c.getString(columnIndex);
        		String[] asCategories = CL_Tables.Categories.categoriesToArray(sCategories);
        		
        		cV.clearColors();
        		
        		if (asCategories != null && asCategories.length > 0)
        		{
	        		for (String sCategory: asCategories)
	        		{
	        			cV.addColor(getCategoryColor(sCategory));
	        		}
        		}
        		else
        		{
        			// No category, so use the color of the empty category.
        			sCategories = "";
        			cV.addColor(getCategoryColor(sCategories));
        		}
        		
            	// The clickable sibling gets the row position as its tag for m_cCategoryViewClick.
            	View viewCategoryClickable = ((View) cV.getParent()).findViewById(R.id.ViewCategoryClickable);
            	viewCategoryClickable.setOnClickListener(m_cCategoryViewClick);
            	viewCategoryClickable.setTag(c.getPosition());
        		
        		bSetView = true;
        	}
        	
            // The remaining text columns are shown trimmed, with null as "" and with "*****" for a
            // private row while masking is on.
            if (!bSetView && textView != null) 
            {
	            String subject = c.getString(columnIndex);
	            if (bIsPrivate && m_bMaskPrivate)
	            	subject = "*****";
	            textView.setText(subject == null ? "" : subject.trim());	
            }

            return true;
        }
        
        // This gets the group by desired from the current
        // position of the passed in cursor.
		protected String getGroupBy(Cursor c)
		{
    		// For the category and contacts columns, null or empty values become a fixed label, so
    		// such rows share one group key.
    		String sGroupBy = c.getString(m_iGroupByColumn);
    		
    		// Records with a null or empty group by value get the
    		// no category or no contacts label.
    		if (sGroupBy == null || sGroupBy.length() == 0)
    		{
				if (m_iGroupByColumn == 2 ||
					m_iGroupByColumn == MemosListActivity.FIELD_CATEGORY)
				{
					sGroupBy = getString(R.string.no_category);
				}
				else if (m_iGroupByColumn == MemosListActivity.FIELD_JOINED_CONTACTS)
				{
					sGroupBy = getString(R.string.no_contacts);
				}
    		}
    			
    		return sGroupBy;
		}
        
        public void resetHeaders()
        {
        	if (m_hashHeaders != null)
        		m_hashHeaders.clear();
        }
        
        public void updateGroupByColumn()
        {
        	// Maps m_lGroupBy 1 to FIELD_CATEGORY, 2 to FIELD_JOINED_CONTACTS and any other value
        	// to -1. It must be called again whenever m_lGroupBy changes.
        	if (m_lGroupBy == 1L)
        	{
        		m_iGroupByColumn = FIELD_CATEGORY;
        	}
        	else if (m_lGroupBy == 2L)
        	{
        		m_iGroupByColumn = FIELD_JOINED_CONTACTS;
        	}
        	else
        	{
        		m_iGroupByColumn = -1;
        	}
        }

        protected int getCategoryColor(String sCategory)
        {
			int iColor = getContext().getResources().getColor(R.color.groupby_header);
			
			// The returned colour comes from the enclosing activity's getCategoryColor.
			iColor = MemosListActivity.this.getCategoryColor(sCategory);
			
			return iColor;
        }		
	}	
}
