/*
 * Shows the memo list. buildCursor turns the saved sort, group-by, category filter, search text
 * and private-record settings into an ORDER BY string and a query through App.DB, and
 * MemoCursorAdapter with MemosViewBinder draws each row. A row that starts a group shows a
 * coloured header; its position is found by scanning backward through the cursor and cached in the
 * binder's m_hashHeaders. For that reason the paths that requery or replace the cursor
 * (refreshList, onDelete, onActivityResult, onGroupBy, buildCursor) clear the cache first. User
 * actions arrive through overridden BaseListActivity hooks: in tablet mode records open in
 * embedded view and edit activities, otherwise MemoActivity is started for a result.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Also serves as the adapter's FilterQueryProvider, so typed search text comes back through
 * runQuery and is applied by buildCursor.
 */
public class MemosListActivityPlanPlus extends BaseListActivity implements FilterQueryProvider {

	private static final String TAG = "MemosListActivity";
		
	protected MemosViewBinder m_cMemosViewBinder = null;
	
	/**
	 * Indexes into MEMO_FIELDS, which fixes the column order of every cursor built by buildCursor;
	 * reordering the array without updating these breaks isPrivate, getFirstNonPrivateRecordId,
	 * getContextMenuSelectionName and the binder.
	 */
	protected final static int FIELD_SUBJECT = 0;
	protected final static int FIELD_ID = 1;
	protected final static int FIELD_PRIVATE = 2;
	protected final static int FIELD_CATEGORY = 3;
	protected final static int FIELD_NEWNOTE = 4;
	protected final static int FIELD_MULTICATEGORY = 5;
	protected final static int FIELD_SORTTIME = 6;
	/**
	 * The newnote column is cut down by substr in SQL, so list cursors carry only a leading part
	 * of each memo's text.
	 */
	protected final static String[] MEMO_FIELDS = {		
		"subject",
		"_id",
		"private",
		"clxcategory",
		"substr(newnote,0,100)",
		"multiCategory",
		"sortTime"
	};
	
	/**
	 * Equals 7, one past the last listed field, so it addresses a column the query returns beyond
	 * MEMO_FIELDS; the binder reads it only when grouping by contacts (m_lGroupBy 2).
	 */
	protected final static int FIELD_JOINED_CONTACTS = MEMO_FIELDS.length;
	
	/**
	 * Position of the memo last opened from the list in phone mode, or -1 for none. It is static,
	 * so all instances share it, and it is reset on create and on destroy.
	 */
	public static int m_iCursorPosition = -1;

	// the query info of the last memo query
	public static ClSqlDatabase.QueryInfo m_cLastQueryInfo = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		m_iCursorPosition = -1;
		
		// Tablet-mode embedded activities are created before the view is built, because view setup
		// may show a record in them straight away.
		if (isTabletMode())
			createTabletModeActivities();
		
		// This must run before setContentView, which initializeView calls, or Android rejects the
		// window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
        
        // Without this default URI, later code that reads the intent's data would see null when
        // the list is launched without data.
        if (intent.getData()==null) {
            intent.setData(CL_Tables.Memos.CONTENT_URI);
        }//if
        
		// When initialization fails, an encrypted database still gets a view and a password
		// prompt, while any other failure closes the activity with a toast. In both cases the
		// early return skips the context menu id and group-by setup below.
		if( !App.initialize(this) )
        {
			if( ClSqlDatabase.useEncryption(getContext()))
			{
				initializeView();
	        	verifyEncryptionPassword();
			}//if
			else
			{
	            finish();
	            Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
	            
	            DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
			}//else
            return;
        }//if
		
		m_iContextMenuID = R.menu.memo_list_context; 
		// Group-by is loaded before initializeView because buildCursor and the new MemosViewBinder
		// both read m_lGroupBy.
		m_lGroupBy = App.getPrefLong("groupByMemos", 0L);
		
		initializeView();
	}//onCreate()
	
	@Override
	protected void initializeView()
	{
		super.initializeView();

		// initializeView can run again from onChangeDisplaySizeRefresh, so it rebuilds the layout,
		// spinners, adapter and binder from scratch each time.
		setContentView(R.layout.base_list);

		TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_MEMOS);
		
		if (!isTabletMode())
		{
			// Hide the linear layout for the right side if this is not tablet mode
			View view = findViewById(R.id.LinearLayoutRight);
			view.setVisibility(View.GONE);
		}//if
		
		// setup the list activity
		setupListItemContextMenu();
		getListView().setFastScrollEnabled(true);
		
		// find our views and setup handlers
		m_spSortBy = (Spinner)findViewById(R.id.SpinnerSortBy);
		m_spScheme = (Spinner)findViewById(R.id.SpinnerScheme);
		m_spGroupBy = (Spinner)findViewById(R.id.SpinnerGroupBy);
		
		initContextMenu();
				
		// setup the sort by spinner
		Utility.SpinnerItem sort[] = {
			new Utility.SpinnerItem(getString(R.string.sort_by_subject), "note"),
			new Utility.SpinnerItem(getString(R.string.sort_by_modified), "modifiedHH"),
			new Utility.SpinnerItem(getString(R.string.sort_by_category), "clxcategory"),
		};
		Utility.fillSpinner(m_spSortBy, this, sort);
		
		int iCount = m_spSortBy.getCount();
		// Selects the spinner entry whose id equals the saved sort. If no id matches, for example
		// with the stored default "subject", the spinner keeps its current selection.
		for( int iIndex=0;iIndex<iCount;iIndex++)
		{
			String sCurSort = App.getPrefStr("memoPrimarySort", "subject");
			Object oItem = m_spSortBy.getItemAtPosition(iIndex);
			Utility.SpinnerItem cItem = (Utility.SpinnerItem)oItem;
			if( cItem.m_sId.equals(sCurSort) )
			{
				m_spSortBy.setSelection(iIndex);
				break;
			}//if
		}//for
		
		// Comparing against the stored preference means the callback fired on first layout, or
		// reselecting the same entry, causes no refresh.
		m_spSortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {				
				String sNewValue = ((Utility.SpinnerItem)m_spSortBy.getSelectedItem()).m_sId;
				String sCurValue = App.getPrefStr("memoPrimarySort", "subject");
				if( !sNewValue.equals(sCurValue) )
				{
					// Leaving a category sort while grouped by category drops grouping to none;
					// onGroupBy does the reverse, so these two paths do not leave category
					// grouping and category sort set together.
					if( sCurValue.equalsIgnoreCase("clxcategory") && m_lGroupBy == 1L )
					{
						m_lGroupBy = 0L;
						App.setPrefLong("groupByMemos", m_lGroupBy);
						if( m_cMemosViewBinder!=null )
							m_cMemosViewBinder.updateGroupByColumn();
					}//if
					
					App.setPrefStr("memoPrimarySort", sNewValue);
					// A full refresh is needed because the ORDER BY string is rebuilt only in
					// buildCursor; a requery would keep the old order.
					refreshList(true);
				}//if		
			}//onItemSelected()

			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// Long-pressing the left pane opens the same context menu. Its menuInfo is not an adapter
		// row, which adjustContextMenu handles.
		registerForContextMenu(findViewById(R.id.LinearLayoutLeft));

		initializeCategoryInfoArray();
		
		setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());

		// Runs last because buildCursor depends on the category filter and category info set up
		// just above.
		setupCursorAndListView();
	}//initializeView()
	
    /**
     * mUserFilterStr keeps the last search text, so every later buildCursor call, including plain
     * refreshes, still applies it; mSortStr holds the ORDER BY string of the last build.
     */
    private String mUserFilterStr = null;
    private String mSortStr = null;
    
    /**
     * The user is searching for something, return a cursor that has the filter applied.
     */
    public Cursor runQuery(CharSequence constraint) {
    	
    	// The constraint must be stored before buildCursor runs, since buildCursor takes the
    	// filter from this field rather than from a parameter.
    	mUserFilterStr = constraint.toString();
    	 
        Cursor savedCursor = buildCursor();
        // The activity manages the new cursor's lifecycle, and the adapter swaps it in for the
        // current one.
        if (savedCursor != null)
        	startManagingCursor(savedCursor);

        return savedCursor;
    }//runQuery()
    
	@Override
	protected void onResume()
	{
		super.onResume();
		
        if( App.DB==null)
            return;
		
        // Records this list as the last screen shown, stored under the class name.
        App.setPrefStr("lastScreen", MemosListActivityPlanPlus.class.getName() );
	}//onResume()
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		return onMenuItem(item.getItemId());
	}//onOptionsItemSelected()

	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// The search key opens the list search and is still passed to super, so the base handling
    	// also runs.
    	if( keyCode==KeyEvent.KEYCODE_SEARCH )
    		onShowSearch();
    	
    	return super.onKeyDown(keyCode, event);
    }	
	
	@Override
	protected boolean onView(int position, long id) 
	{	
		// The base class decides whether the view action proceeds; this override only chooses
		// where the record is shown.
		boolean bHandled = super.onView(position, id);
		if( bHandled )
		{
			if( isTabletMode() )
			{
				showTabletEditRecord(id);
			}//if
			else
			{
				// Remembers the opened row in the static m_iCursorPosition before MemoActivity is
				// launched.
				m_iCursorPosition = position;
				
				Uri noteUri = ContentUris.withAppendedId(CL_Tables.Memos.CONTENT_URI, id);
				Intent i = new Intent(this, MemoActivity.class);
				i.setData(noteUri);
				i.setAction(Intent.ACTION_EDIT);
				this.startActivityForResult(i, ACTIVITY_EDITRECORD);
			}//else
		}//if
		
		return bHandled;
	}// onView()
	
	@Override
	protected void onChangeDisplaySize(int iSize)
	{
		// The previous size is captured before super runs, since the super call is what may change
		// m_iDisplaySizeID.
		int iPrev = m_iDisplaySizeID;
		super.onChangeDisplaySize(iSize);
		
		if( iPrev!=iSize)
		{
			// Display an alert to the user asking if they want to refresh the list
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.app_name);
			alert.setMessage(R.string.change_display_size_question);				
			alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{							
					// Either answer rebuilds the list at the new size; only Yes also stores the
					// size for the memo view and edit screens.
					onChangeDisplaySizeRefresh();
					
					// save the new display size to the template activity classes
					DejaLink.saveDisplaySize(MemoViewActivity.class, m_iDisplaySizeID, 0);
					DejaLink.saveDisplaySize(MemoActivity.class, m_iDisplaySizeID, 0);
				}//onClick()
			});

			alert.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					onChangeDisplaySizeRefresh();
				}//onClick()
			});		
			
			alert.show();		
		}//if
	}//onChangeDisplaySize()

	protected void onChangeDisplaySizeRefresh()
	{
		// initializeView builds a new cursor and adapter, so the old cursor is held here and
		// closed only after it has been replaced.
		Cursor oldCursor = getCursor();
		initializeView();
		if( oldCursor!=null )
			oldCursor.close();

		// refresh the list
		SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();		
		adapter.notifyDataSetChanged();
	}//onChangeDisplaySizeRefresh()
	
	@Override
	protected void onAdd()
	{
		super.onAdd();

		if( isTabletMode() )
		{
			// An id of 0L makes the tablet edit pane start a new record.
			showTabletEditRecord(0L);
		}//if
		else
		{
			String sCategory = getFirstCategoryFilter();

			Intent i = new Intent(this, MemoActivity.class);
			i.setAction(Intent.ACTION_INSERT);

			// The current filter is passed as the new memo's category only when it names one
			// category ("*" and "-" are skipped) and no default memo category preference is set.
			if( sCategory!=null && !sCategory.equalsIgnoreCase("*") && !sCategory.equalsIgnoreCase("-"))
			{
				String sDefaultCategory = App.getPrefStr("defaultCategoryMemo", "");
				if( sDefaultCategory!=null && sDefaultCategory.length()>0 )
				{
					// do nothing, it will be set using the default
				}//if
				else
				{
					i.putExtra("extraCategory", sCategory);
				}//else
			}//if

			startActivityForResult(i, ACTIVITY_ADDRECORD);
		}//else
	}//onAdd()
	
	@Override
	protected void onDelete(final long id)
	{
		super.onDelete(id);

		// The subject shown in the confirmation stays empty when the memo cannot be read.
		String sSubject = "";
		Cursor cData = App.DB.getMemo(id);
		if( cData!=null )
		{
			if( cData.moveToFirst() )
				sSubject = cData.getString(1);
			cData.close();
		}//if
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.Delete);
		
		String sMessage = getString(R.string.confirm_delete_item);
		sMessage = Utility.getString(sMessage, sSubject);
		
		builder.setMessage(sMessage);
		builder.setNegativeButton(R.string.No, null);
		
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{					
				// delete the record
				SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();	
				Cursor cursor = adapter.getCursor();
				
				if( App.DB!=null )
					App.DB.deleteMemo(id);
								
				m_cMemosViewBinder.resetHeaders();
				cursor.requery();
				adapter.notifyDataSetChanged();				

				if( isTabletMode() )
				{
					// show the first non-private record
					m_lViewRecordId = getFirstNonPrivateRecordId(cursor);
					showTabletViewRecord(m_lViewRecordId);
				}//if				
				
				// 4 is the same record type that getRecordType returns for memos.
				onUserDeletedRecord(4, id);
			}// onClick()
		});

		builder.show();					
	}//onDelete
	
	@Override
	protected boolean onEdit(int type, long id, Bundle bundle)
	{
		boolean bHandled = super.onEdit(type, id, bundle);	
		if( bHandled )
		{
			if( isTabletMode() )
			{
				// An id of 0 keeps the record already selected in the tablet pane; if none is
				// selected, nothing opens.
				if( id!=0 )
					m_lViewRecordId = id;
				if( m_lViewRecordId!=0 )
					showTabletEditRecord(m_lViewRecordId);
			}//if
			else
			{
				Uri tcUri = ContentUris.withAppendedId(CL_Tables.Memos.CONTENT_URI, id);
				Intent i = new Intent(this, MemoActivity.class);
				i.setData(tcUri);
				i.setAction(Intent.ACTION_EDIT);
				// Extras supplied by the caller are forwarded unchanged to MemoActivity.
				if( bundle!=null )
					i.putExtras(bundle);
				this.startActivityForResult(i, ACTIVITY_EDITRECORD);
			}//else
		}//if
		
		return bHandled;
	}//onEdit()
	
	@Override
	protected int getMenuId()
	{
		return R.menu.mainmenu; 
	}//getMenuId()

	@Override
	protected void onOptions()
	{
		super.onOptions();
		
		Intent optionsActivity = new Intent(this, MemosOptionsActivity.class);
    	startActivity(optionsActivity);		
	}//onOptions()
	
	@Override
	protected void refreshList(boolean bForceFullRefresh)
	{		
		Cursor cursor = null;
		SimpleCursorAdapter adapter = (SimpleCursorAdapter)this.getListAdapter();
		
		try
		{
			cursor = getCursor();		

			// if we don't need to do a full refresh and cursor is not null then just rerun the query
			if( !bForceFullRefresh && cursor!=null )
			{
				if( m_cMemosViewBinder!=null )
					m_cMemosViewBinder.resetHeaders();
				cursor.requery();
			}//if
			else 
			{				
				// The full path closes the old cursor and builds a new one through buildCursor,
				// which also resets headers.
				if( cursor!=null )
					cursor.close();
				
				cursor = buildCursor();
				if( cursor!=null )
					adapter.changeCursor(cursor);
			}//else

		}//try
		catch( Exception e )
		{
			// Any failure during the refresh falls back to a full rebuild, even when only a
			// requery was requested.
			Log.e(TAG, "refreshList()", e);
			
			cursor = getCursor();
			if( cursor!=null )
				cursor.close();
			
			cursor = buildCursor();
			if( cursor!=null )
				adapter.changeCursor(cursor);
		}//catch		
	}//refreshList()
		
	// allows the activity to tailor the menu before displaying
	@Override
	protected void adjustContextMenu( ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo )
	{
		super.adjustContextMenu(menu, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();	
		Cursor cursor = adapter.getCursor();

		// menuInfo is null when the menu comes from the left pane rather than a list row. Edit and
		// delete are hidden only when a row was given but the cursor cannot reach it.
		if( info!=null && !cursor.moveToPosition(info.position))
		{
			if( menu.findItem(R.id.item_menu_edit)!=null)
				menu.findItem(R.id.item_menu_edit).setVisible(false);
			if( menu.findItem(R.id.item_menu_delete)!=null)
				menu.findItem(R.id.item_menu_delete).setVisible(false);
		}//if		
		
		// Email, shortcut and text-to-speech actions are shown only when a tablet view pane is
		// displaying a record.
		boolean bItemEnabled = (isTabletMode() && isTabletModeOnViewRecord());
		if( menu.findItem(R.id.item_menu_email)!=null)
			menu.findItem(R.id.item_menu_email).setVisible(bItemEnabled);	
		if( menu.findItem(R.id.item_menu_createshortcut)!=null)
			menu.findItem(R.id.item_menu_createshortcut).setVisible(bItemEnabled);	
		if( menu.findItem(R.id.item_menu_tts_record)!=null)
			menu.findItem(R.id.item_menu_tts_record).setVisible(bItemEnabled);	
	}// adjustContextMenu
	
	
	@Override
	protected void onChangeCategoryFilter(String sCategory)
	{	
		super.onChangeCategoryFilter(sCategory);

		// The choice is saved before rebuilding because buildCursor reads the filter through
		// getCategoryFilter.
		App.setPrefStr("memoCategory", sCategory);
		
		// rebuild the list
		SimpleCursorAdapter adapter = (SimpleCursorAdapter)this.getListAdapter();		
		
		// The new cursor is built before the old one is closed; if buildCursor returns null, the
		// old cursor stays in the adapter.
		Cursor cursor = buildCursor();		
		if( cursor!=null )
		{
			Cursor oldCursor = getCursor();
			if( oldCursor!=null )
				oldCursor.close();
			
			adapter.changeCursor(cursor);
		}//if		
	}//onChangeCategoryFilter()

	
	protected Cursor buildCursor()
	{			
		String sCategory = getCategoryFilter();
		// Builds the ORDER BY string in mSortStr from the stored sort field and direction, then
		// prefixes it according to the grouping mode.
		String sSortField = App.getPrefStr("memoPrimarySort", "subject");

		String sOrder = "ASC";
		String sSortDirection = App.getPrefStr("memoPrimarySortDirection", "ASC");
		
		mSortStr = "";
		
		// time sort is backwards from sort by subject name
		if( sSortField.equals("modifiedHH") )
		{
			mSortStr = "memos.sortTime";
			// The direction is inverted: a stored "ASC" becomes "DESC", and any other value
			// becomes "ASC" (sOrder).
			sSortDirection = (sSortDirection.equals("ASC")) ? "DESC" : sOrder;
		}//if
		else
		{
			mSortStr = sSortField;			
			if( sSortField.equals("note") )
				mSortStr += " COLLATE LOCALIZED";
		}//else	
		
		// Example: sort "modifiedHH" with stored "ASC" gives "memos.sortTime DESC" here and ",
		// subject COLLATE LOCALIZED" is appended below; sort "note" ASC gives "note COLLATE
		// LOCALIZED ASC", which the replace turns into "subject COLLATE LOCALIZED ASC".
		mSortStr += " " + sSortDirection;
		
		// the "note" sort is done on the subject column
		mSortStr = mSortStr.replace("note", "subject");
		
		// The subject tie-breaker is added only for non-subject sorts, e.g. "clxcategory DESC,
		// subject COLLATE LOCALIZED". With "subject" the result is just "subject ASC", without a
		// collation.
		if( !sSortField.equals("subject") && 
			!sSortField.equals("note") )
		{
			mSortStr += ", subject COLLATE LOCALIZED";
		}//if

		boolean bGroupByFlag = false;
		boolean bGroupByContactFlag = false; 
		if( m_lGroupBy!=0L )
		{
			switch( (int)m_lGroupBy )
			{
				// Category grouping puts the category first so each group's rows are contiguous,
				// which the header scan in the binder depends on. Only with the all-categories
				// filter does specialCode DESC lead and bGroupByFlag get set, e.g. "specialCode
				// DESC, clxcategory COLLATE LOCALIZED, subject COLLATE LOCALIZED ASC".
				case 1:					
				{
					if( sCategory==null || sCategory.equalsIgnoreCase("*"))
					{
						bGroupByFlag = true;
						mSortStr = "specialCode DESC, clxcategory COLLATE LOCALIZED, " + mSortStr;
					}//if
					else
						mSortStr = "clxcategory COLLATE LOCALIZED, " + mSortStr;
					break;
				}//case
				// Contact grouping replaces the whole string, so the chosen sort field and
				// direction are ignored while it is active.
				case 2:
				{
					mSortStr = "contacts.fullName COLLATE LOCALIZED";
					bGroupByContactFlag = true; 
					break;
				}//case
			}//switch
		}//if	
		
		// check to make sure we have a category, if not make one
		if( sCategory==null )
		{
			sCategory = "*";
		}//if
		
		// Hidden-private settings exclude private rows outright. With masking on, a non-empty
		// search text also excludes them, so masked memos never show up in search results.
		boolean bShowPrivate = !m_bHidePrivate;
		if( m_bMaskPrivate )
		{
			if( mUserFilterStr!=null && mUserFilterStr.length()>0 )
				bShowPrivate = false;
		}//if

		Cursor c = null;
		if( App.DB != null )
		{			
			c = App.DB.getMemos( MEMO_FIELDS, mUserFilterStr, sCategory, mSortStr, bShowPrivate, bGroupByFlag, bGroupByContactFlag );
			// Copied straight after the query so the static m_cLastQueryInfo describes the cursor
			// just returned.
			m_cLastQueryInfo = App.DB.m_cLastQueryInfo;
		}//if

		// When tablet mode has no selected record yet, the first non-private row of the new cursor
		// becomes the selection.
		if( isTabletMode() && m_lViewRecordId==0 )
			m_lViewRecordId = getFirstNonPrivateRecordId(c);
				
		// A new cursor can start its groups at different positions, so cached header indexes are
		// dropped.
		if( m_cMemosViewBinder!=null )
			m_cMemosViewBinder.resetHeaders();
		
		return c;
	}//buildCursor()
	
	@Override
	protected boolean isPrivate(int position)
	{
		SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
		Cursor cursor = adapter.getCursor();
		// Returns false for a null cursor or an unreachable position; only a private value of
		// exactly 1 counts as private.
		if( cursor!=null && cursor.moveToPosition(position) )
		{
			if( cursor.getLong(FIELD_PRIVATE)==1 )
				return true;
		}//if
		
		return false;
	}//isPrivate
	
	protected long getFirstNonPrivateRecordId()
	{
		SimpleCursorAdapter cursorAdapter = (SimpleCursorAdapter)getListAdapter();
		Cursor cursor = cursorAdapter.getCursor();
		
		return getFirstNonPrivateRecordId(cursor);
	}//getFirstNonPrivateRecordId()
	
	protected long getFirstNonPrivateRecordId(Cursor cursor)
	{		
		// Leaves the cursor moved. Example with private flags 1,1,0 it returns the third row's id.
		// If every row is private, moveToNext on the last row goes past the end, isAfterLast is
		// true and 0 is returned; an empty cursor also gives 0.
		if( cursor.moveToFirst() )
		{
			// skip over all the private records
			while( cursor.getInt(FIELD_PRIVATE)==1 && cursor.moveToNext())
				; // do nothing

			if( !cursor.isAfterLast() )
				return cursor.getLong(FIELD_ID);
		}//if
		
		return 0;
	}//getFirstNonPrivateRecordId
	
	@Override
	protected void onGroupBy()
	{
		super.onGroupBy();

		// The super call updates m_lGroupBy, which is then saved so the next onCreate restores it.
		App.setPrefLong("groupByMemos", m_lGroupBy);
		
		// if the user is grouping by categories and their current sort order is by categories then change their sort order
		if( m_lGroupBy==1L && App.getPrefStr("memoPrimarySort").equalsIgnoreCase("clxcategory"))
			App.setPrefStr("memoPrimarySort", "note");
		
		// The binder must drop cached headers and switch its group column before the refresh, or
		// rows would be bound against the old grouping.
		m_cMemosViewBinder.resetHeaders();
		m_cMemosViewBinder.updateGroupByColumn();
		refreshList(true);
	}//onGroupBy()
	
    @Override
	protected Utility.SpinnerItem[] getGroupByItems()
	{
		// The items from super are discarded. The values 0, 1 and 2 must match the cases in
		// buildCursor and updateGroupByColumn.
		Utility.SpinnerItem[] items = super.getGroupByItems();
		ArrayList<Utility.SpinnerItem> arrayItems = new ArrayList<Utility.SpinnerItem>();
		arrayItems.add(new Utility.SpinnerItem(getString(R.string.None), 0L));
		arrayItems.add(new Utility.SpinnerItem(getString(R.string.Category), 1L));
		arrayItems.add(new Utility.SpinnerItem(getString(R.string.contacts), 2L));
		items = arrayItems.toArray(new Utility.SpinnerItem[arrayItems.size()]);
		
		return items;
	}//getGroupByItems()
	
	protected void setupCursorAndListView()
	{
		try
		{		
			Cursor cursor = null;
			
		    // setup the cursor
		    if( App.DB != null )
		    {		    	
		    	// When App.DB is null the cursor stays null, but the adapter is still created so
		    	// the list has an adapter.
		    	cursor = buildCursor();
		    	
		    	if( isTabletMode() && m_cTabletActivity==null )
		    	{
		    		showTabletViewRecord(m_lViewRecordId);
		    	}//if
		    }//if
		    
		    // Now create a simple cursor adapter and set it to display
		    String[] from = { "subject", 
		    		          "clxcategory",
		    		          "clxcategory",
		    		          "sortTime",
		    		          "clxcategory",
		    		          "multiCategory"};
		    int[] to = {R.id.memo_row_subject, R.id.memo_row_section_header, R.id.LinearLayoutCategory, R.id.memo_row_note, R.id.LinearLayoutHeaderMain, R.id.CategoryLineViewCategory};
		    MemoCursorAdapter notes = new MemoCursorAdapter(this, R.layout.memo_row, cursor, from, to);

		    // A new binder is made on each rebuild, so its header cache and group column start
		    // fresh.
		    m_cMemosViewBinder = new MemosViewBinder();
		    notes.setViewBinder(m_cMemosViewBinder);		    
		    notes.setFilterQueryProvider(this);
		    
		    setListAdapter(notes);	
		    setupRightLeftSwipeListener();
		    
		    // Typing while the list has focus starts a local search, which reaches runQuery
		    // through the filter provider.
		    setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		    
		    // cache the category info
		    if( App.DB!=null )
		    	m_hashCategoryInfo = App.DB.getCategoryListMap();
		}//try
		catch( Exception e )
		{
			Log.e(TAG, "setupCursorAndListView()", e);
		}//catch
	}//setupCursorAndListView()	
	
	@Override
	protected int getViewLayoutId() {
		return R.layout.memo_view;
	}//getViewLayoutId()

	@Override
	protected int getEditLayoutId() {
		return R.layout.memo;
	}//getEditLayoutId()

	@Override
	protected int getVoiceCommandAppID() {
		return VoiceCommand.APP_DEJAMEMOS;
	}//getVoiceCommandAppID()

	@Override
	protected int getRecordType() {
		return 4;
	}//getRecordType()

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// These request codes match those used in onView/onEdit (ACTIVITY_EDITRECORD) and onAdd (ACTIVITY_ADDRECORD). An
		// added record changes the row set, so the cursor is requeried before the list is
		// notified.
		if( requestCode==ACTIVITY_VIEWRECORD || 
			requestCode==ACTIVITY_EDITRECORD )
		{
			// Headers are cleared because an edit can change a memo's category or sort time, which
			// moves where its group starts.
			m_cMemosViewBinder.resetHeaders();
			this.notifyDataSetChanged();
		}//if
		else if( requestCode==ACTIVITY_ADDRECORD )
		{
			m_cMemosViewBinder.resetHeaders();
						
			Cursor oldCursor = getCursor();
			if( oldCursor!=null )
				oldCursor.requery();	
			
			this.notifyDataSetChanged();
		}//if
	}//onActivityResult()

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		m_iCursorPosition = -1;
	}//onDestroy()
	
	@Override
	protected String[] getCategories(int position)
	{
		// Returns null when there is no cursor or the position is out of range; otherwise it
		// splits the row's multiCategory string.
		Cursor cursor = getCursor();
		if( cursor!=null && cursor.moveToPosition(position) )
			return CL_Tables.Categories.categoriesToArray(cursor.getString(FIELD_MULTICATEGORY));
		
		return null;
	}//getCategories()
	
	@Override
	protected void onChangeRecordCategories(int position, String[] sCategories)
	{
		Cursor cursor = getCursor();
		ContentValues values = new ContentValues();
		// The normalized list goes to multiCategory and its first entry to clxcategory. modifiedHH
		// and sortTime are set to now, so the memo moves in the modified-time sort; a light
		// refresh then requeries in place.
		String sCategoryList = CL_Tables.Categories.arrayToCategories(sCategories);
		
		if( cursor!=null && cursor.moveToPosition(position) )
		{
			long lId = cursor.getLong(FIELD_ID);
			long lNow = System.currentTimeMillis();
			
			values.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategoryList));
			values.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategoryList));
			values.put("modifiedHH", Long.valueOf(lNow));
			values.put("sortTime", Long.valueOf(lNow));
			App.DB.updateMemo(lId, values);
			
			refreshList(false);
			onUserChangedRecord(4, lId);
		}//if
	}//onChangeRecordCategories()
	
	@Override
	protected void onCategoryAdd(String sCategory)
	{
		Cursor cursor = getCursor();
		ContentValues values = new ContentValues();
		
		if( cursor!=null )
		{
			// The cursor is requeried before m_iCategoryClickedPosition is used, so the position
			// refers to current data.
			cursor.requery();
			if( cursor.moveToPosition(m_iCategoryClickedPosition) )
			{
				long lNow = System.currentTimeMillis();
				long lId = cursor.getLong(FIELD_ID);
				
				// append the new category to the record's current categories
				String sCategoryList = CL_Tables.Categories.getNormalizedCategoryList(CL_Tables.Categories.getNormalizedCategoryList(cursor.getString(FIELD_MULTICATEGORY)) + sCategory);
				
				values.put("multiCategory", sCategoryList);
				values.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategoryList));
				values.put("modifiedHH", Long.valueOf(lNow));
				values.put("sortTime", Long.valueOf(lNow));
				App.DB.updateMemo(lId, values);
				
				refreshList(false);
				onUserChangedRecord(4, lId);
			}//if
		}//if
	}//onCategoryAdd()
	
	@Override
	protected long getContactID(int position)
	{
		Cursor cursor = getCursor();
		String sContactId = null;
		long lId = 0;
		
		// Returns the first ';'-separated contact id stored on the memo. If there is none, it
		// returns the memo's own id, and 0 when the position cannot be reached.
		if( cursor.moveToPosition(position) )
		{
			lId = cursor.getLong(FIELD_ID);
			
			Cursor cData = App.DB.getMemo(lId);
			if( cData!=null )
			{
				if( cData.moveToFirst() )
					sContactId = CL_Tables.getFirstEntryInList(cData.getString(10), ";");
				cData.close();
			}//if
		}//if
		
		if( sContactId!=null && sContactId.length()>0 )
			return Long.parseLong(sContactId);
		
		return lId;
	}//getContactID()
	
	@Override
	protected String getContextMenuSelectionName()
	{
		Cursor cursor = getCursor();
		String sName = "";
		
		if( m_iContextRecordPosition>=0 && cursor!=null && cursor.moveToPosition(m_iContextRecordPosition) )
		{
			sName = cursor.getString(FIELD_SUBJECT);
			// With masking on, private memos are named with stars so their subject is not shown in
			// menus.
			if( m_bMaskPrivate && cursor.getInt(FIELD_PRIVATE)==1 )
				sName = "*****";
		}//if
		
		return sName;
	}//getContextMenuSelectionName()
	
	@Override
	protected boolean showSearchOnLaunch()
	{
		boolean bShow = super.showSearchOnLaunch();
		
		// The memo-specific launch preference only adds to the base decision; it can turn search
		// on but never off.
		if( !bShow && App.getPrefLong("launchInSearchMemos", 0L)==1L )
			bShow = true;
		
		return bShow;
	}//showSearchOnLaunch()
	
	@Override
	protected ArrayList<String> getTTSForList(int iStart, int iCount)
	{
		if( App.DB==null )
			return null;
		
		ArrayList<String> list = new ArrayList<String>();
		// Uses its own freshly built cursor, closed here, so the adapter's cursor position is
		// untouched. An iStart past the end gives an empty list, and a missing App.DB gives null.
		Cursor cursor = buildCursor();
		if( cursor!=null )
		{
			boolean bMoved = cursor.moveToPosition(iStart);
			for( int iIndex=0; bMoved && iIndex<iCount; iIndex++, bMoved = cursor.moveToNext() )
			{
				String sSubject = cursor.getString(FIELD_SUBJECT);
				list.add(getTTSForEntry(getContext(), sSubject));
			}//for
			cursor.close();
		}//if
		
		return list;
	}//getTTSForList()
	
	@Override
	protected void loadCategoryFilter()
	{
		m_sCategoryFilter = App.getPrefStr("memoCategory", "*");
		// Any name meaning all categories is stored as "*", the value buildCursor and onAdd test
		// for.
		if( isCategoryNameAllCategories(m_sCategoryFilter) )
			m_sCategoryFilter = "*";
	}//loadCategoryFilter()
	
	@Override
	protected String getNote(long id)
	{
		// Returns null when App.DB is null or no row exists for the id.
		String sNote = null;
		
		if( App.DB!=null )
		{
			Cursor cData = App.DB.getMemo(id);
			if( cData!=null )
			{
				if( cData.moveToFirst() )
					sNote = cData.getString(9);
				cData.close();
			}//if
		}//if
		
		return sNote;
	}//getNote()
	
	@Override
	protected void createTabletModeActivities()
	{
		m_cViewActivity = new MemoViewActivity();
		m_cEditActivity = new MemoActivity();
		// Both embedded activities must exist before updateTabletModeActivities runs.
		updateTabletModeActivities();
	}//createTabletModeActivities()
	
	public static final String getTTSForEntry(Context context, String sSubject)
	{
		// Null subjects become empty strings so the spoken list has no null entries.
		if( sSubject==null )
			return "";
		
		return sSubject;
	}//getTTSForEntry()
		
	/**
	 * Binds each row's views. Header views are shown only on the first row of a group, and the
	 * start position of each group is cached by upper-case header text.
	 */
	protected class MemosViewBinder implements SimpleCursorAdapter.ViewBinder
	{
		/**
		 * Holds FIELD_CATEGORY, FIELD_JOINED_CONTACTS or -1; -1 turns header views off for every
		 * row.
		 */
		private int 				m_iGroupByColumn = -1;	
		protected View.OnClickListener 	m_cCategoryViewClick = null;
		
		protected ClxSimpleDateFormat m_dtFmtDate = null;
		protected ClxSimpleDateFormat m_dtFmtTime = null;
		
		/**
		 * Maps an upper-case header string to the cursor position where that group starts; it is
		 * valid only for the cursor contents it was computed on.
		 */
		public Hashtable<String, Integer> m_hashHeaders = new Hashtable<String, Integer>();
		
		MemosViewBinder()
		{
			// The header cache and group column are set up before the binder is attached, so the
			// first bind already sees the current group-by mode.
			resetHeaders();
			updateGroupByColumn();
			
			m_cCategoryViewClick = new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// The clicked view's tag holds the cursor position set in setViewValue, which
					// opens the category dialog for that row.
					showCategoryAddEditDeleteDialog((Integer)v.getTag());
				}//onClick()
			};
			
			m_dtFmtDate = ClxSimpleDateFormat.getMediumDateFormat(getContext());
			m_dtFmtTime = ClxSimpleDateFormat.getTimeFormat(getContext());
		}//MemosViewBinder
		
		protected int getCategoryColor( String sCategory )
		{
			int iColor = getContext().getResources().getColor(R.color.groupby_header);
			
			// Delegates to the activity's category colour lookup.
			iColor = MemosListActivityPlanPlus.this.getCategoryColor(sCategory);
			
			return iColor;
		}//getCategoryColor()
		
		public boolean setViewValue(View view, Cursor cursor, int columnIndex)
		{
			int iHeaderColor = getContext().getResources().getColor(R.color.groupby_header);
			
			TextView textView = null;
			if( view instanceof TextView )
				textView = (TextView)view;
			
			boolean bHandled = false;
			// The private flag is read once per call and used only for masking in the default text
			// branch.
			long lPrivate = cursor.getLong(FIELD_PRIVATE);
			boolean bPrivate = (lPrivate==1);
			
			if( view.getId()==R.id.memo_row_note )
			{
				// Applies the theme colour to the second line; the date text itself is set further
				// down in the memo_row_note branch.
				if( m_iThemeID == R.style.CLTheme_White )
					textView.setTextColor(getResources().getColor(R.color.list_second_line_themewhite));	
				else
					textView.setTextColor(getResources().getColor(R.color.list_second_line_themeblack));	
			}//if	
				
			// anything that has an index less than 0 will be treated like a normal row
			if( m_iGroupByColumn>=0 && 
				(view.getId()==R.id.memo_row_section_header || view.getId()==R.id.LinearLayoutHeaderMain) )
			{				
				String sHeader = getGroupBy(cursor);
				if( sHeader==null )
					sHeader = "";
				
				Integer iHeaderIndex = m_hashHeaders.get(sHeader.toUpperCase());

				// every time we do a bind to a header we'll have to do a reverse move to see if we are the first
				// in the series, reason why this is slow is because it has to look for each header
				// for the first time. It keeps a cached version of the headers found though
				int iCurPos = cursor.getPosition();
				// On a cache miss, it walks backward until a row with a different header is found;
				// the group starts one after it. Example: rows 0-2 "HOME", rows 3-4 "WORK";
				// binding row 4 first checks row 3 (same) then row 2 (different), so it caches
				// WORK=3. Row 3 then shows the header and row 4 hides it.
				if( iHeaderIndex==null )
				{
					while(cursor.moveToPrevious())					
					{
						if(!getGroupBy(cursor).equalsIgnoreCase(sHeader))
						{
							iHeaderIndex = cursor.getPosition()+1;
							break;
						}//if
					}//while
					
					// if no match was found then they are the first sorted item
					iHeaderIndex = (iHeaderIndex==null) ? 0 : iHeaderIndex;
					
					// get back to where we were before we looped
					cursor.moveToPosition(iCurPos);	
					
					m_hashHeaders.put(sHeader.toUpperCase(), iHeaderIndex);
				}//if	
				
				// now that we have the index to the first one "iHeaderIndex"
				// hide all but the one that has the same cursor position
				if( iHeaderIndex!=null && iCurPos==iHeaderIndex )
				{
					int iBorderColor;
					if( m_lGroupBy==1L )
					{
						// The header text is re-read from the raw column so the no-category name
						// can be blanked and coloured with the empty-category colour.
						sHeader = cursor.getString(m_iGroupByColumn);	
						if( sHeader!=null && sHeader.equalsIgnoreCase(m_sNoCategoryName) )
							sHeader = "";
						
						iHeaderColor = getCategoryColor(sHeader);

						// views without text show the category border color
						iBorderColor = CL_Tables.Categories.borderColor(iHeaderColor);
					}//if 
					else
						iBorderColor = iHeaderColor;
					
					if( sHeader==null || sHeader.length()==0 )
					{
						// An empty header is replaced with the placeholder text also used by
						// getGroupBy, so what is shown matches the grouping key.
						if( m_iGroupByColumn==FIELD_PRIVATE || m_iGroupByColumn==FIELD_CATEGORY )
							sHeader = getString(R.string.no_category);	
						else if( m_iGroupByColumn==FIELD_JOINED_CONTACTS )
							sHeader = getString(R.string.no_contacts);
					}//if
					
					view.setVisibility(View.VISIBLE);
					
					if( textView!=null )
					{
						// Text colour is chosen against the header background so it stays readable
						// on both dark and light category colours.
						if( CL_Tables.Categories.isColorDark(iHeaderColor))
							textView.setTextColor(Color.WHITE);
						else	
							textView.setTextColor(Color.BLACK);
						textView.setText(sHeader);
						textView.setBackgroundColor(iHeaderColor);
					}//if
					else
					{
						// The non-text header layout shows only a colour, the category border
						// colour when grouping by category.
						view.setBackgroundColor(iBorderColor);
					}//else
				}//if
				else
				{
					view.setVisibility(View.GONE);
				}//else
				
				bHandled = true;
			}//if				
			else if( view.getId()==R.id.memo_row_section_header || view.getId()==R.id.LinearLayoutHeaderMain )
			{
				bHandled = true;
				view.setVisibility(View.GONE);
			}//else if	
			else if( view.getId()==R.id.memo_row_note )
			{					
				// Per the from mapping, this column is sortTime, formatted as medium date plus
				// time, e.g. "date, time".
				long lDate = cursor.getLong(columnIndex);
				textView.setText(m_dtFmtDate.format(lDate) + ", " + m_dtFmtTime.format(lDate));
			
				bHandled = true;
			}//else if

			if( view.getId()==R.id.CategoryLineViewCategory )
			{
				CategoryLineView viewCategoryLine = 
					((CategoryLineView)view);
				int iColor = 0;

				String sText = cursor.getString(columnIndex);
				String sArray[] = CL_Tables.Categories.categoriesToArray(sText);
				// Colours from the previous binding are cleared before the row's categories are
				// added, since row views are reused. A memo with no categories gets the
				// empty-category colour.
				viewCategoryLine.clearColors();
				if( sArray!=null && sArray.length>0 )
				{
					for( int iIndex=0;iIndex<sArray.length;iIndex++ )
					{
						iColor = getCategoryColor(sArray[iIndex]);
						
						viewCategoryLine.addColor(iColor);
					}//for
				}//if	
				else
				{
					iColor = getCategoryColor("");
					viewCategoryLine.addColor(iColor);
				}//else
				
				// Floating Icon View
				View viewCategoryClick = 
					((View)view.getParent()).findViewById(R.id.ViewCategoryClickable);
				// The clickable overlay sits in the same parent as the strip, and its tag is the
				// cursor position that the click listener passes to the category dialog.
				viewCategoryClick.setOnClickListener(m_cCategoryViewClick);
				viewCategoryClick.setTag(cursor.getPosition());

				bHandled = true;
			}//if
			
			// They have stated to show private records, but to display them
			// as a series of stars ("*****") instead of normal text
			if( !bHandled )
			{
				if( textView!=null )
				{									
					String sText = "";
					
					sText = cursor.getString(columnIndex);		
					textView.setText(((bPrivate && m_bMaskPrivate))?"*****":sText);
				}//if

				// bHandled is set even for views that are not TextViews, so setViewValue always
				// returns true and the adapter's default binding never runs.
				bHandled = true;
			}//if

			return bHandled;
		}//setViewValue()
		
		protected String getGroupBy(Cursor cursor)
		{
			// Empty values are mapped to the same placeholder strings used for header text, so
			// rows without a category or contact form one group.
			String sValue = cursor.getString(m_iGroupByColumn);
			if( sValue==null || sValue.length()==0 )
			{
				if( m_iGroupByColumn==FIELD_PRIVATE || m_iGroupByColumn==FIELD_CATEGORY )
					sValue = getString(R.string.no_category);	
				else if( m_iGroupByColumn==FIELD_JOINED_CONTACTS )
					sValue = getString(R.string.no_contacts);
			}//if
			
			return sValue;
		}//getGroupBy()
		
		public void resetHeaders()
		{
			// Must be called whenever the cursor's rows or order change, otherwise cached group
			// starts point at the wrong rows.
			if( m_hashHeaders!=null)
				m_hashHeaders.clear();
		}//resetHeaders()
		
		public void updateGroupByColumn()
		{
			// Maps group-by mode 1 to the category column and 2 to the joined contacts column; any
			// other value disables headers.
			if( m_lGroupBy==1L )
				m_iGroupByColumn = FIELD_CATEGORY;
			else if( m_lGroupBy==2L )
				m_iGroupByColumn = FIELD_JOINED_CONTACTS;
			else 
				m_iGroupByColumn = -1;
		}//updateGroupByColumn()	 
	}//class MemosViewBinder 
	
	/**
	 * Builds row views with the activity's text styles and tags each bound row with its cursor
	 * position.
	 */
	protected class MemoCursorAdapter extends SimpleCursorAdapter
	{
		protected int m_iStyle = 0;
		protected int m_iStyleSmall = 0;
				
		protected GestureDetector m_gestureDetector = null;
		
		protected int m_iPosition = -1;
		
		public MemoCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
	    {
	        super(context, layout, c, from, to);
	    }//MemoCursorAdapter
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View view = super.newView(context, cursor, parent);
			
			TextView textView = (TextView)view.findViewById(R.id.memo_row_section_header);
		    // Header and subject use the activity's normal style and the note line its small
		    // style; fonts are updated after the styles are set.
		    textView.setTextAppearance(MemosListActivityPlanPlus.this.getContext(), MemosListActivityPlanPlus.this.getStyle());
		    
			textView = (TextView)view.findViewById(R.id.memo_row_subject);
		    textView.setTextAppearance(MemosListActivityPlanPlus.this.getContext(), MemosListActivityPlanPlus.this.getStyle());
		        
			textView = (TextView)view.findViewById(R.id.memo_row_note);
		    textView.setTextAppearance(MemosListActivityPlanPlus.this.getContext(), MemosListActivityPlanPlus.this.getStyleSmall());
		    
		    BaseActivity.updateAllFonts((ViewGroup)view);

		    final View viewLines = view.findViewById(R.id.LinearLayoutLines);
		    // The lines block is measured unconstrained so the category strip and its clickable
		    // overlay can be sized to the text height; if the measured height is 0, their layout
		    // heights are left alone.
		    viewLines.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
		    int iHeight = viewLines.getMeasuredHeight();
		    if( iHeight>0 )
		    {
			    View viewCategory = view.findViewById(R.id.CategoryLineViewCategory);
			    viewCategory.getLayoutParams().height = iHeight;
			    
			    View viewCategoryClick = view.findViewById(R.id.ViewCategoryClickable);
			    viewCategoryClick.getLayoutParams().height = iHeight;
		    }//if
			
			return view;
		}//newView()
		
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			super.bindView(view, context, cursor);
			
			// The tag is set after super.bindView, once the binder has run, and records which
			// cursor row this reused view currently shows.
			view.setTag(cursor.getPosition());
		}//bindView()
	}//class	
}//class MemosListActivityPlanPlus
