/*
 * Shows memo rows from the app database in a grouped, sortable list. Memos can be opened, added,
 * edited and deleted, either in separate activities or, in tablet mode, in panes beside the list.
 * onCreate initializes the app, then initializeView builds the layout, spinners and category
 * filter and ends in setupCursorAndListView, which attaches a PlanningCursorAdapter whose rows are
 * filled by PlanningViewBinder. The list cursor comes from buildCursor, and the FIELD_ constants
 * read its columns by position. Sort, group-by and category-filter choices are kept in app
 * preferences, and changing them rebuilds or requeries the cursor. The binder caches the first
 * position of each group to decide which rows show a section header, so the activity clears that
 * cache with resetHeaders around each requery or cursor swap.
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

public class PlanningUnderConstructionListActivity extends BaseListActivity implements
    FilterQueryProvider
{
    
    /**
     * Tag used for Log messages from this activity.
     */
    private static final String TAG = "PlanningUnderConstructionListActivity";
    
    /**
     * Adapter position of the record last opened through onView in phone mode. It is static, so it
     * belongs to the class rather than to one instance; onCreate and onDestroy set it back to -1.
     */
    public static int m_iCursorPosition = -1; 
    public static ClSqlDatabase.QueryInfo m_cLastQueryInfo = null;
    
    /**
     * Column set for the list. The FIELD_ constants below read the adapter cursor by position, so
     * that cursor's columns must follow this order. The names reused in setupCursorAndListView's
     * from-array must match these expressions exactly, because SimpleCursorAdapter looks columns
     * up by name.
     */
    protected static final String[] PLANNING_FIELDS = 
    {
        "subject",
        "_id",
        "private",
        "clxcategory",
        "substr(newnote,0,100)",
        "multiCategory"
    };
    
    protected static final int FIELD_SUBJECT            = 0;
    protected static final int FIELD_ID                 = 1;
    protected static final int FIELD_PRIVATE            = 2;
    protected static final int FIELD_CATEGORY           = 3;
    protected static final int FIELD_NEWNOTE            = 4;
    protected static final int FIELD_MULTICATEGORY      = 5;
    /**
     * Equals 6, the index just past the six listed columns. Grouping by contacts reads this
     * column, so the cursor needs an extra joined column at that position.
     */
    protected static final int FIELD_JOINED_CONTACTS    = PLANNING_FIELDS.length;
    
    private String mUserFilterStr = null;   // Filter string set by runQuery
    private String mSortStr = null;
    
    /**
     * Created in setupCursorAndListView. The sort, delete, category, group-by and activity-result
     * handlers reuse it to clear cached header positions.
     */
    protected PlanningViewBinder m_cViewBinder = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	// Each new instance starts with no remembered position.
    	this.m_iCursorPosition = -1;
    	
    	// Tablet pane activities are created before the view is set up, so the later set-up code
    	// can show records in them.
    	if(this.isTabletMode())
    		this.createTabletModeActivities();

    	// Window features must be requested before setContentView, which runs inside
    	// initializeView, so this call stays ahead of every initializeView call below.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        
    	Intent intent = getIntent();
        // Without a data URI, the activity falls back to the memos content URI.
        if(intent.getData() == null)
            intent.setData(CL_Tables.Memos.CONTENT_URI);
        
        // When app initialization fails, the activity either builds the view and asks for the
        // password of an encrypted database, or finishes with a toast. In both cases it returns
        // before the context menu and group-by settings below are loaded.
        if(App.initialize(this) == false)
        {
            if(ClSqlDatabase.useEncryption(getContext()) == true)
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
            return;
        }
        
        this.m_iContextMenuID = R.menu.memo_list_context;
        // Group-by is loaded before initializeView because the binder built there reads m_lGroupBy
        // in its constructor to pick its grouping column.
        this.m_lGroupBy       = App.getPrefLong("groupByMemos", 0);   
        
        initializeView();
    }
    
    @Override
    protected void initializeView()
    {
        super.initializeView();
        
    	// This replaces the whole content view, so calling initializeView again, as
    	// onChangeDisplaySizeRefresh does, rebuilds the spinners, listeners and adapter from
    	// scratch.
    	setContentView(R.layout.planning_under_construction_list);
        
        LinearLayout layout = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
        TitleBarHelper.addTitleBar(this, layout, this, 60);
        
        // In phone mode the right-hand pane is hidden, because records open in their own
        // activities instead.
        if(this.isTabletMode() != true)
        	findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
        
        setupListItemContextMenu();
        
        this.getListView().setFastScrollEnabled(true);
        
        this.m_spSortBy = (Spinner)findViewById(R.id.SpinnerSortBy);
        this.m_spScheme = (Spinner)findViewById(R.id.SpinnerScheme);
        this.m_spGroupBy = (Spinner)findViewById(R.id.SpinnerGroupBy);
        
        initContextMenu();
        
        // Each item pairs a label with the column id that is stored under memoPrimarySort.
        Utility.SpinnerItem[] sortItems = new Utility.SpinnerItem[] {
                new Utility.SpinnerItem(this.getString(R.string.sort_by_subject), "note"),
                new Utility.SpinnerItem(this.getString(R.string.sort_by_modified), "modifiedHH"),
                new Utility.SpinnerItem(this.getString(R.string.sort_by_category), "clxcategory")
 
        };

        Utility.fillSpinner(this.m_spSortBy, this, sortItems);
        
        // Restores the saved sort by selecting the first item whose id equals the stored
        // preference. If nothing matches, for example the default "subject", which no item uses,
        // the spinner keeps its initial selection.
        int iItemCount = this.m_spSortBy.getCount();
        for(int iIndex = 0; iIndex < iItemCount; iIndex++)
        {
            String sFindID = App.getPrefStr("memoPrimarySort", "subject");
            
            if(((Utility.SpinnerItem)this.m_spSortBy.getItemAtPosition(iIndex)).m_sId.equals(sFindID))
            {
                this.m_spSortBy.setSelection(iIndex);
                break;
            }
        }
        
        // The listener also fires for selections made in code. It acts only when the chosen id
        // differs from the saved one.
        this.m_spSortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
        	@Override
        	public void onItemSelected(AdapterView<?> view, View arg1, int pos, long id)
        	{
                String sNewValue = ((Utility.SpinnerItem)m_spSortBy.getSelectedItem()).m_sId; 
                String sCurrentValue = App.getPrefStr("memoPrimarySort", "subject");
                
                if(sNewValue.equals(sCurrentValue) == false)
                {
                	// If they go from groupby category to sort by anything but category sort, change the 
                	// groupby back to none because sorting by anything else other than category 
                	// breaks the grouping by category.
                    if(sCurrentValue.equalsIgnoreCase("clxcategory") && m_lGroupBy == 1) 
                    {
                        m_lGroupBy = 0;
                        App.setPrefLong("groupByMemos", m_lGroupBy);
                        m_cViewBinder.updateGroupByColumn();
                    }

                	// If the sort column changes, then save off that choice in the preferences
                    App.setPrefStr("memoPrimarySort", sNewValue);
                    // Cached header positions are cleared because a new sort order moves rows to
                    // different positions.
                    m_cViewBinder.resetHeaders();
                    
                    // Refresh the list view
                    refreshList(true);
                }
        	}

        	@Override
        	public void onNothingSelected(AdapterView<?> arg0) 
        	{
        	}
        });
        
        // The left panel gets the context menu that onOptions opens when there are no alternate
        // context items.
        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
        
        // Category info is loaded before the filter button and the cursor set-up that follow,
        // since both use it.
        initializeCategoryInfoArray();
        setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
        
        // This runs last, after the spinners and category filter are in place, because it builds
        // the cursor and the adapter.
        setupCursorAndListView();
    }

    @Override
	public Cursor runQuery(CharSequence constraint) 
	{
        // Stores the constraint for buildCursor to read, then builds a fresh cursor. Managed
        // cursors follow the activity's lifecycle.
        mUserFilterStr = constraint.toString();
        Cursor cursor = buildCursor();
        
        if(cursor != null)
            startManagingCursor(cursor);
        
        return cursor;
    }
    
    /**
     * Its result feeds runQuery, refreshList, onChangeCategoryFilter, setupCursorAndListView and
     * getTTSForList.
     */
    protected Cursor buildCursor()
    {
        return null;
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Without an open database, the lastScreen preference is left unchanged.
        if(App.DB == null)
            return;

        // Stores this class's fully qualified name under lastScreen.
        App.setPrefStr("lastScreen", PlanningUnderConstructionListActivity.class.getName());
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int iItemID = item.getItemId();
        // Menu ids are passed to the shared onMenuItem handler, whose result is returned.
        return onMenuItem(iItemID);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The search key opens search and is still passed on to the base class.
        if(keyCode == KeyEvent.KEYCODE_SEARCH)
            onShowSearch();
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected boolean onView(int id, long rowId)
    {
        // Navigation happens only when the base class accepts the view request.
        boolean bResult = super.onView(id, rowId);
        if(bResult == true)
        {
        	// Tablet mode shows the record in the side pane. Phone mode remembers the position and
        	// opens MemoViewActivity for the record.
        	if(this.isTabletMode() == true)
        		this.showTabletViewRecord(rowId);
        	else
	        {
	            // The position is stored statically so it outlives this activity instance. Request
	            // code ACTIVITY_VIEWRECORD is handled in onActivityResult.
	            this.m_iCursorPosition = id;
	            
	            // The row id is appended to the memos URI as a path segment, for example id 42
	            // becomes the memos URI followed by "/42".
	            Uri uri = ContentUris.withAppendedId(CL_Tables.Memos.CONTENT_URI, rowId);
	            Intent intent = new Intent(this, MemoViewActivity.class);
	            intent.setData(uri);
	            intent.setAction(Intent.ACTION_VIEW);
	            startActivityForResult(intent, ACTIVITY_VIEWRECORD);
	        }
        }
        
        return bResult;
    }
    
    @Override
    protected void onChangeDisplaySize(int iID)
    {
        // The old size is read before super changes m_iDisplaySizeID, so the comparison below can
        // tell whether the size actually changed.
        int iOldID = this.m_iDisplaySizeID; 
        super.onChangeDisplaySize(iID);
        
        if(iOldID == iID)
            return;
        
        // Either answer rebuilds the list. Yes also stores the new size for the memo view and edit
        // screens.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.change_display_size_question);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) 
            {               
                onChangeDisplaySizeRefresh();

                DejaLink.saveDisplaySize(MemoViewActivity.class, m_iDisplaySizeID, 0);
                DejaLink.saveDisplaySize(MemoActivity.class, m_iDisplaySizeID, 0);
            }
        });
        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) 
            {               
                onChangeDisplaySizeRefresh();
            }
        });

        builder.show();
    }
    
    protected void onChangeDisplaySizeRefresh()
    {
        // initializeView replaces the adapter, so the adapter is fetched after the rebuild and
        // then notified.
        initializeView();
        SimpleCursorAdapter adapter = (SimpleCursorAdapter)this.getListAdapter();
        adapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onAdd()
    {
        super.onAdd();

        // In tablet mode, id 0 opens the edit pane for a new record.
        if(this.isTabletMode() == true)
        	this.showTabletEditRecord(0);
        else
        {
        	// Check the category filter box to see if a category is being used.
            String sCategory = getFirstCategoryFilter(); 
            Intent i = new Intent(this, MemoActivity.class);
            i.setAction(Intent.ACTION_INSERT);
            if(sCategory != null && sCategory.equalsIgnoreCase("*") != true 
                    && sCategory.equalsIgnoreCase("-") != true)
            {
                // As long as the category filter isn't all or unfiled, check if there is a default category set
                // if not then send the category filter as an extra.
                String sDefaultCategory = App.getPrefStr("defaultCategoryMemo", "");
                // For example, with the filter "Work" and no defaultCategoryMemo preference,
                // MemoActivity receives extraCategory "Work". Once a default category is set, no
                // extra is sent.
                if(sDefaultCategory == null || sDefaultCategory.length() == 0)
                    i.putExtra("extraCategory", sCategory);
            }

            startActivityForResult(i, ACTIVITY_ADDRECORD);
        }
    }
    
    @Override
    protected void onDelete(final long id)
    {
    	super.onDelete(id); 
    	
        // The subject shown in the prompt is column 1 of the getMemo row. An empty string is used
        // when no row comes back.
        Cursor cursor = App.DB.getMemo(id);
        String sSubject = "";
        if(cursor != null)
        {
            if(cursor.moveToFirst() == true)
                sSubject = cursor.getString(1);
            cursor.close();
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Delete);
        builder.setMessage(Utility.getString(this.getString(R.string.confirm_delete_item), sSubject));
        builder.setNegativeButton(R.string.No, null);
        // On Yes the memo is deleted and the headers are cleared before the requery, because row
        // positions shift. Tablet mode then shows the first remaining non-private record, or id 0
        // when none is left.
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) 
            {               
                SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
                Cursor cursor = adapter.getCursor();

                if(App.DB != null)
                    App.DB.deleteMemo(id);
                m_cViewBinder.resetHeaders();
                cursor.requery();
                adapter.notifyDataSetChanged();
                
                if(isTabletMode() == true)
                {
                	m_lViewRecordId = getFirstNonPrivateRecordId(cursor);
                	showTabletViewRecord(m_lViewRecordId);
                }

                // 4 is the same record type that getRecordType returns.
                onUserDeletedRecord(4, id);
            }
        });

        builder.show();        
    }

    @Override
    protected boolean onEdit(int iPosition, long id, Bundle extras)
    {
        boolean bResult = super.onEdit(iPosition, id, extras);
        if(bResult == true)
        {
        	if(this.isTabletMode())
        	{
        		// An id of 0 keeps the record already shown in the pane. If no record has been
        		// shown yet, nothing opens.
        		if(id != 0)
        			this.m_lViewRecordId = id;
        		if(this.m_lViewRecordId != 0)
        			this.showTabletEditRecord(this.m_lViewRecordId);
        	}
        	else
	        {
	            Uri uri = ContentUris.withAppendedId(CL_Tables.Memos.CONTENT_URI, id);
	            Intent intent = new Intent(this, MemoActivity.class);
	            intent.setData(uri);
	            intent.setAction(Intent.ACTION_EDIT);
	
	            // Extras from the caller are forwarded to MemoActivity together with the edit URI.
	            if(extras != null)
	                intent.putExtras(extras);
	            startActivityForResult(intent, ACTIVITY_EDITRECORD);
	        }
        }
        
        return bResult;
    }
    
    @Override
    protected void onOptions()
    {
        super.onOptions();
        // With alternate context items present, options open in MemosOptionsActivity. Otherwise
        // they appear as the context menu registered on the left panel in initializeView.
        if(this.m_arrayAlternateContextItems != null)
        {
            Intent i = new Intent(this, MemosOptionsActivity.class);
            startActivity(i);
        }
        else
            openContextMenu(findViewById(R.id.LinearLayoutLeft));
    }

    @Override
    protected void refreshList(boolean bReQuery)
    {
        // When bReQuery is true, or there is no cursor yet, the old cursor is closed and a freshly
        // built one is swapped in. Otherwise the current cursor re-runs its existing query in
        // place.
        SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();

        try
        {
            Cursor cursor = getCursor();
            if(bReQuery == true || cursor == null)
            {
                if(cursor != null)
                    cursor.close();
                Cursor newcursor = buildCursor();
                if(newcursor != null)
                    adapter.changeCursor(newcursor);
            }
            else
                cursor.requery();
        }
        catch(Exception ex)
        {
            // Any exception in the block above falls back to the same close-and-rebuild path.
            Log.e(TAG, "refreshList()", ex);
            Cursor cursor = getCursor();
            if(cursor != null)
                cursor.close();
            Cursor newcursor = buildCursor();
            if(newcursor != null)
                adapter.changeCursor(newcursor);
        }
    }
    
	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
	{
	    super.adjustContextMenu(menu, menuInfo);
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    SimpleCursorAdapter adapter = (SimpleCursorAdapter)this.getListAdapter();
	    Cursor cursor = adapter.getCursor();
	    
	    // If the cursor cannot reach the clicked row's position, edit and delete are hidden so
	    // neither acts on a row that is gone.
	    if(info != null && cursor.moveToPosition(info.position) == false)
	    {
            if(menu.findItem(R.id.item_menu_edit) != null)
                menu.findItem(R.id.item_menu_edit).setVisible(false);

            if(menu.findItem(R.id.item_menu_delete) != null)
                menu.findItem(R.id.item_menu_delete).setVisible(false);
	    }
	    
    	// The email, shortcut and text-to-speech items are visible only in tablet mode while a
    	// record is shown in the pane.
    	boolean bVisible = false;
    	if(this.isTabletMode() == true && this.isTabletModeOnViewRecord() == true) 
    		bVisible = true;
    	
	    if(menu.findItem(R.id.item_menu_email) != null) menu.findItem(R.id.item_menu_email).setVisible(bVisible);
	    if(menu.findItem(R.id.item_menu_createshortcut) != null) menu.findItem(R.id.item_menu_createshortcut).setVisible(bVisible);
	    if(menu.findItem(R.id.item_menu_tts_record) != null) menu.findItem(R.id.item_menu_tts_record).setVisible(bVisible);
	}
	
	@Override
	protected void onChangeCategoryFilter(String sNewCategory)
	{
	    super.onChangeCategoryFilter(sNewCategory);
	    
	    // Saved under memoCategory, which loadCategoryFilter reads back on later launches.
	    App.setPrefStr("memoCategory", sNewCategory);
	    
        // The old cursor is closed and the headers are cleared only when a new cursor exists, so a
        // null result leaves the list as it was.
        Cursor cursor = buildCursor();
        if(cursor != null)
        {
            Cursor oldCursor = getCursor();
            if(oldCursor != null)
                oldCursor.close();

            SimpleCursorAdapter adapter = (SimpleCursorAdapter)this.getListAdapter();
            m_cViewBinder.resetHeaders();
            adapter.changeCursor(cursor);
        }
	}

	@Override
    protected int getMenuId()
    {
    	return R.menu.mainmenu;
    }
    
    @Override
    protected int getRecordType()
    {
        // The same code this class passes to onUserDeletedRecord and onUserChangedRecord.
        return 4;
    }
    
    @Override
    protected boolean isPrivate(int iPosition)
    {
        SimpleCursorAdapter adapter = (SimpleCursorAdapter)this.getListAdapter();
        Cursor cursor = adapter.getCursor();
        
        // Only a private column value of exactly 1 counts as private. An unreachable position
        // returns false.
        if(cursor != null && cursor.moveToPosition(iPosition) == true)
        {
            long lPrivate = cursor.getLong(FIELD_PRIVATE);
            if(lPrivate == 1)
                return true;
        }
        
        return false;
    }
    
    protected long getFirstNonPrivateRecordId()
    {
    	// Uses the cursor currently attached to the list adapter.
    	SimpleCursorAdapter adapter = (SimpleCursorAdapter)this.getListAdapter();
        Cursor cursor = adapter.getCursor();
    	
        return this.getFirstNonPrivateRecordId(cursor);
    }
    
    /**
     * Scans from the first row for one whose private flag is not 1. For example, flags [1, 1, 0]
     * return the third row's id. Flags [1, 1] and an empty cursor both return 0.
     */
    protected long getFirstNonPrivateRecordId(Cursor cursor)
    {
    	long lReturnId = 0;
    	int iPrivate;
 
        if(cursor.moveToFirst()) // Get the first visible record.
        {
        	iPrivate = cursor.getInt(FIELD_PRIVATE);   // Check for Private records
        	if(iPrivate == 1)
        	{
        		while(cursor.moveToNext()) 
        		{
        			iPrivate = cursor.getInt(FIELD_PRIVATE);
        			if(iPrivate == 0)
        				break;
        		}
        	}
        	
            // After scanning past an all-private list, the cursor sits after the last row, so the
            // result stays 0.
            if(cursor.isAfterLast() == false)
            	lReturnId = cursor.getLong(FIELD_ID);
        }
        
        return lReturnId;
    }
    
    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent cData)
    {   
        super.onActivityResult(iRequestCode, iResultCode, cData);

        // Codes ACTIVITY_VIEWRECORD (view) and ACTIVITY_EDITRECORD (edit) keep the row count, so headers are recomputed on the
        // existing cursor. Code ACTIVITY_ADDRECORD (insert) requeries first so the new row appears.
        switch(iRequestCode)
        {
        case ACTIVITY_VIEWRECORD:
        case ACTIVITY_EDITRECORD:
            m_cViewBinder.resetHeaders();
            notifyDataSetChanged();
            break;
            
        case ACTIVITY_ADDRECORD:
            m_cViewBinder.resetHeaders();
            getCursor().requery();
            notifyDataSetChanged();
            break;
        }
    }
    
    @Override
    protected void onGroupBy()
    {
        super.onGroupBy();
        
        // Persisted so that onCreate restores the same grouping next time.
        App.setPrefLong("groupByMemos", this.m_lGroupBy);
        
        // If they groupby category while sorting by category, switch the sort to note
        if(this.m_lGroupBy == 1 && App.getPrefStr("memoPrimarySort").equalsIgnoreCase("clxcategory") == true)
            App.setPrefStr("memoPrimarySort", "note");
        
        // The headers are cleared and the grouping column recomputed before the cursor is rebuilt
        // with the possibly changed sort.
        this.m_cViewBinder.resetHeaders();
        this.m_cViewBinder.updateGroupByColumn();
        this.refreshList(true);
    }
    
    @Override
    protected Utility.SpinnerItem[] getGroupByItems()
    {
        super.getGroupByItems();
        
        // Ids 0, 1 and 2 are the m_lGroupBy values that updateGroupByColumn turns into no
        // grouping, FIELD_CATEGORY and FIELD_JOINED_CONTACTS.
        ArrayList<Utility.SpinnerItem> arrayItems = new ArrayList<Utility.SpinnerItem>();
        arrayItems.add(new Utility.SpinnerItem(this.getString(R.string.None), 0L));
        arrayItems.add(new Utility.SpinnerItem(this.getString(R.string.Category), 1L));
        arrayItems.add(new Utility.SpinnerItem(this.getString(R.string.contacts), 2L));

        return arrayItems.toArray(new Utility.SpinnerItem[arrayItems.size()]);
    }
    
    protected void setupCursorAndListView()
    {
        try
        {
            Cursor cursor = null;
            // Without a database the adapter is still created, but with a null cursor.
            if(App.DB != null)
            {
                cursor = buildCursor();
                // In tablet mode the pane is filled with m_lViewRecordId while no tablet activity
                // is showing yet.
                if(this.isTabletMode() == true && this.m_cTabletActivity == null)
                    this.showTabletViewRecord(this.m_lViewRecordId);
            }
            
            // clxcategory is bound to three views. The binder decides what each one shows by view
            // id, so the repeated column does not repeat the same text.
            String[] arrayFrom = new String[] {"subject", "clxcategory", "clxcategory", "substr(newnote,0,100)",
                    "clxcategory", "multiCategory"};
            int[] arrayTo = new int[] {R.id.memo_row_subject, R.id.memo_row_section_header, R.id.LinearLayoutCategory,
                    R.id.memo_row_note, R.id.LinearLayoutHeaderMain, R.id.CategoryLineViewCategory};
            SimpleCursorAdapter adapter = new PlanningCursorAdapter(this, R.layout.memo_row, cursor, arrayFrom, arrayTo);
            
            // Each adapter gets a new binder, so its header cache starts empty.
            this.m_cViewBinder = new PlanningViewBinder();
            adapter.setViewBinder(this.m_cViewBinder);
            // Filtering the adapter calls runQuery on this activity.
            adapter.setFilterQueryProvider(this);
            setListAdapter(adapter);
            
            setupRightLeftSwipeListener();
            setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
            
            if(App.DB != null)
                this.m_hashCategoryInfo = App.DB.getCategoryListMap();
        }
        catch(Exception ex)
        {
            // Any exception is logged, and set-up stops at the step that failed.
            Log.e(TAG, "setupCursorAndListView()", ex);
        }
    }
    
    @Override
    protected int getViewLayoutId()
    {
        return R.layout.memo_view;
    }
    
    @Override
    protected int getEditLayoutId()
    {
        return R.layout.memo;
    }
    
    @Override
    protected int getVoiceCommandAppID()
    {
        return 5;
    }     

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clears the static position so a later instance does not inherit it.
        this.m_iCursorPosition = -1;
    }
    
    @Override
    protected String[] getCategories(int iPosition)
    {
        // Returns the row's multiCategory value parsed into an array, or null when the position
        // cannot be reached.
        Cursor cursor = getCursor();
        if(cursor != null && cursor.moveToPosition(iPosition) == true)
            return CL_Tables.Categories.categoriesToArray(cursor.getString(FIELD_MULTICATEGORY));
            
        return null;
    }
    
    @Override
    protected void onChangeRecordCategories(int iPosition, String[] arrayCategories)
    {
        Cursor cursor = getCursor();
        ContentValues values = new ContentValues();
        String sAllCategories = CL_Tables.Categories.arrayToCategories(arrayCategories);
        
        if(cursor != null && cursor.moveToPosition(iPosition) == true)
        {
            long lId = cursor.getLong(FIELD_ID);
            long lTime = System.currentTimeMillis();

            // Both columns come from one joined list: multiCategory holds the normalized list and
            // clxcategory its first category. modifiedHH and sortTime share a single timestamp.
            values.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sAllCategories));
            values.put("clxcategory", CL_Tables.Categories.getFirstCategory(sAllCategories));
            values.put("modifiedHH", lTime);
            values.put("sortTime", lTime);

            App.DB.updateMemo(lId, values);
            // The headers are cleared because a changed clxcategory can move the row into another
            // group. The in-place requery keeps the current cursor.
            m_cViewBinder.resetHeaders();
            refreshList(false);
            onUserChangedRecord(4, lId);
        }
    }
    
    @Override
    protected void onCategoryAdd(String sNewCategory)
    {
        Cursor cursor = getCursor();
        ContentValues values = new ContentValues();
        
        if(cursor != null)
        {
            // The cursor is requeried first so that m_iCategoryClickedPosition is read against
            // current data.
            cursor.requery();
            
            if(cursor.moveToPosition(this.m_iCategoryClickedPosition) == true)
            {
                long lTime = System.currentTimeMillis();
                
                long lId = cursor.getLong(FIELD_ID);
                String sAllCategories = CL_Tables.Categories.getNormalizedCategoryList(cursor.getString(FIELD_MULTICATEGORY));
                // The new name is appended directly to the normalized string, and the result is
                // normalized again before it is stored.
                sAllCategories += sNewCategory;
                sAllCategories = CL_Tables.Categories.getNormalizedCategoryList(sAllCategories);
                
                values.put("multiCategory", sAllCategories);
                values.put("clxcategory", CL_Tables.Categories.getFirstCategory(sAllCategories));
                values.put("modifiedHH", lTime);
                values.put("sortTime", lTime);
                
                App.DB.updateMemo(lId, values);
                m_cViewBinder.resetHeaders();
                refreshList(false);
                onUserChangedRecord(4, lId);
            }
        }        
    }

    @Override
    protected long getContactID(int iPosition)
    {
        Cursor cursor = getCursor();
        // An unreachable position returns 0. A reachable row with no joined entry returns the
        // memo's own id.
        long lIdForContact = 0;
        if(cursor.moveToPosition(iPosition) == true)
        {
            lIdForContact = cursor.getLong(FIELD_ID); 
            String sJoinData = null;
            
            Cursor cursorRec = App.DB.getMemo(lIdForContact);
            if(cursorRec != null)
            {
                if(cursorRec.moveToFirst() == true)
                    sJoinData = CL_Tables.getFirstEntryInList(cursorRec.getString(10), ";");
                cursorRec.close();
            }
            
            if(sJoinData != null && sJoinData.length() > 0)
                lIdForContact = Long.parseLong(sJoinData);
        }
        
        return lIdForContact;
    }
    
    @Override
    protected String getContextMenuSelectionName()
    {
        String sResult = "";
        Cursor cursor = getCursor();
        
        // A negative or unreachable context position yields an empty name. Private rows show
        // "*****" when masking is on.
        if(this.m_iContextRecordPosition >= 0 && cursor != null && cursor.moveToPosition(this.m_iContextRecordPosition) == true)
        {
            sResult = cursor.getString(FIELD_SUBJECT);
            
            if(this.m_bMaskPrivate == true && cursor.getInt(FIELD_PRIVATE) == 1)
                sResult = "*****";
        }
            
        return sResult;
    }
    
    @Override
    protected boolean showSearchOnLaunch()
    {
        boolean bResult = super.showSearchOnLaunch();
        // Search opens on launch if the base class asks for it or if launchInSearchMemos is 1.
        if(bResult == false && App.getPrefLong("launchInSearchMemos", 0) == 1)
            return true;
        
        return bResult;
    }
    
    @Override
    protected ArrayList<String> getTTSForList(int iStartingPosition, int iCount)
    {
        if(App.DB == null)
            return null;
        
        ArrayList<String> arrayResults = new ArrayList<String>();
        
        // A separate cursor is built and closed here, so the list's own cursor position is not
        // moved. For example, with 6 rows, a start of 5 and a count of 3 yield one entry. A start
        // past the end yields an empty list.
        Cursor cursor = buildCursor();
        if(cursor != null)
        {
            boolean bMove = cursor.moveToPosition(iStartingPosition);
            int iIndex = 0;
            while(bMove == true && iIndex < iCount)
            {
                String sText = cursor.getString(FIELD_SUBJECT);
                sText = getTTSForEntry(getContext(), sText);
                arrayResults.add(sText);
                iIndex++;
                bMove = cursor.moveToNext();
            }

            cursor.close();
        }
        
        return arrayResults;
    }
    
    @Override
    protected void loadCategoryFilter()
    {
        // Defaults to "*". Any name recognized as all categories is also stored as "*", which
        // onAdd checks for.
        m_sCategoryFilter = App.getPrefStr("memoCategory", "*");
        if(this.isCategoryNameAllCategories(m_sCategoryFilter))
            m_sCategoryFilter = "*";
    }
    
    @Override
    protected String getNote(long lRecordId)
    {
        String sResult = null;
        if(App.DB != null)
        {
	        Cursor cursor = App.DB.getMemo(lRecordId);
	        if(cursor != null)
	        {
	        	if(cursor.moveToFirst() == true)
	        		sResult = cursor.getString(9);
	        	cursor.close();
	        }
        }
        
        return sResult;
    }
    
    @Override
    protected void createTabletModeActivities()
    {
        // These instances back the view and edit panes in tablet mode. updateTabletModeActivities
        // is then called with both set.
        this.m_cViewActivity = new MemoViewActivity();
        this.m_cEditActivity = new MemoActivity();
        this.updateTabletModeActivities();
    }

    /**
     * Row views get the activity's text styles and a sized category strip when created, and each
     * bound row is tagged with its cursor position.
     */
    protected class PlanningCursorAdapter extends SimpleCursorAdapter 
    {
        protected int m_iStyle = 0;
        protected int m_iStyleSmall = 0;
    	
        protected GestureDetector m_gestureDetector = null;
        protected int m_iPosition = -1; 
        
        public PlanningCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) 
        {
            super(context, layout, c, from, to);
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
        	View v = super.newView(context, cursor, parent);
        	
        	TextView textView;
        	
        	textView = (TextView)v.findViewById(R.id.memo_row_section_header);
        	// The section header and subject use getStyle and the note uses getStyleSmall.
        	// updateAllFonts then applies fonts to the whole row.
        	textView.setTextAppearance(PlanningUnderConstructionListActivity.this.getContext(), PlanningUnderConstructionListActivity.this.getStyle());
        	
        	textView = (TextView)v.findViewById(R.id.memo_row_subject);
        	textView.setTextAppearance(PlanningUnderConstructionListActivity.this.getContext(), PlanningUnderConstructionListActivity.this.getStyle());
        	
        	textView = (TextView)v.findViewById(R.id.memo_row_note);
        	textView.setTextAppearance(PlanningUnderConstructionListActivity.this.getContext(), PlanningUnderConstructionListActivity.this.getStyleSmall());
        	BaseActivity.updateAllFonts((ViewGroup)v);
        	
        	// Resize the CategoryLineViewCategory/ViewCategoryClickable based on the height of the lines layout
        	View linesView = v.findViewById(R.id.LinearLayoutLines);
        	// The lines layout is measured without constraints to get its natural height. The
        	// category strip and its click target then copy that height. A height of 0 leaves
        	// their layout heights unchanged.
        	linesView.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED),
        	                    View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
        	int iHeight = linesView.getMeasuredHeight();
        	if(iHeight > 0)
        	{
        		View item = v.findViewById(R.id.CategoryLineViewCategory);
        		item.getLayoutParams().height = iHeight;
        		item = v.findViewById(R.id.ViewCategoryClickable);
        		item.getLayoutParams().height = iHeight;
        	}

        	return v;
        }        
        
        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            // super.bindView runs the binder for each mapped view before the row is tagged.
            super.bindView(view, context, cursor);
            
            // Tag the row with its cursor position
            view.setTag(Integer.valueOf(cursor.getPosition()));
        }
    }
    
    /**
     * Binds every mapped view itself, including working out which rows start a group and which
     * show a section header.
     */
    protected class PlanningViewBinder implements SimpleCursorAdapter.ViewBinder
    {
        /**
         * -1 means no grouping. Otherwise it holds the column index chosen by updateGroupByColumn.
         */
        private int m_iGroupByColumn = -1;
        protected View.OnClickListener m_cCategoryViewClick = null;
        /**
         * Maps an upper-cased group key to the position of the first row in that group. It is
         * filled lazily as rows bind and emptied by resetHeaders.
         */
        public Hashtable<String, Integer> m_hashHeaders = new Hashtable<String, Integer>();

        PlanningViewBinder()
        {
            this.resetHeaders();
            this.updateGroupByColumn();
            
            // The listener reads the position that setViewValue stored as the clickable view's
            // tag.
            this.m_cCategoryViewClick = new View.OnClickListener()
            {
	            @Override
	            public void onClick(View v) 
	            {
	            	Integer posObject = (Integer)v.getTag();
	                showCategoryAddEditDeleteDialog(posObject.intValue());
	            }
            };
        }
        
        public boolean setViewValue(View view, Cursor cursor, int columnIndex)
        {
            boolean bResult = false;
            // The header color is used unless grouping by category, where the header takes that
            // category's color.
            int defaultColor = getContext().getResources().getColor(R.color.groupby_header);
            TextView textview = null;
            String sCategory = null;
            
            if(view instanceof TextView)
                textview = (TextView)view;
            
            long lPrivate = cursor.getLong(FIELD_PRIVATE);
            boolean bPrivate = (lPrivate == 1);

            // The note's text color follows the theme: one color for CLTheme_White and another for
            // any other theme.
            if(view.getId() == R.id.memo_row_note)
            {
                if(m_iThemeID == R.style.CLTheme_White)
                	textview.setTextColor(getResources().getColor(R.color.list_second_line_themewhite)); 
                else
                	textview.setTextColor(getResources().getColor(R.color.list_second_line_themeblack));
            }
            
            if(m_iGroupByColumn >= 0 && (view.getId() == R.id.memo_row_section_header 
            		|| view.getId() == R.id.LinearLayoutHeaderMain))
            {
                Integer iHeaderID = null;
                
                sCategory = getGroupBy(cursor);
                if(sCategory == null)
                    sCategory = "";

                // Keys are upper-cased so that names differing only in case share one entry,
                // matching the equalsIgnoreCase test in the backward scan.
                iHeaderID = m_hashHeaders.get(sCategory.toUpperCase());
                
                int iPosition = cursor.getPosition();
                
                // On a cache miss, the scan walks back until a row's key differs. With keys [A, A,
                // B, B, B] and position 3, it stops at row 1, so the B header is at 2. If no row
                // differs, the header is at 0.
                if(iHeaderID == null)
                {
                    while(cursor.moveToPrevious() == true)
                    {
                        if(getGroupBy(cursor).equalsIgnoreCase(sCategory) == false)
                        {
                            iHeaderID = cursor.getPosition() + 1;
                            break;
                        }
                    }
                    
                    if(iHeaderID == null)
                        iHeaderID = Integer.valueOf(0);
                    
                    // The cursor is moved back because the adapter binds this row's remaining
                    // views from the same cursor.
                    cursor.moveToPosition(iPosition);
                    
                    m_hashHeaders.put(sCategory.toUpperCase(), iHeaderID);
                }
                
                // Only the row at its group's first position shows the header. Every other row in
                // the group hides it.
                if(iHeaderID != null && iPosition == iHeaderID.intValue())
                {
                    int borderColor;
                    if(m_lGroupBy == 1)
                    {
                        // The raw category is read again. The configured no-category name counts
                        // as empty, so it gets the color for "".
                        sCategory = cursor.getString(this.m_iGroupByColumn);
                        if(sCategory != null && sCategory.equalsIgnoreCase(m_sNoCategoryName) == true)
                            sCategory = "";
                        defaultColor = getCategoryColor(sCategory);
                        borderColor = CL_Tables.Categories.borderColor(defaultColor);
                    }
                    else
                        borderColor = defaultColor;

                    // Empty names show the localized no-category label for columns 2 and 3, or the
                    // no-contacts label for the joined contacts column.
                    if(sCategory == null || sCategory.length() == 0)
                    {
                        if(m_iGroupByColumn == 2 || m_iGroupByColumn == 3)
                        	sCategory = getString(R.string.no_category);
                        else if(m_iGroupByColumn == FIELD_JOINED_CONTACTS)
                        	sCategory = getString(R.string.no_contacts);
                    }

                    view.setVisibility(View.VISIBLE);
                    if(textview != null)
                    {
                        // Text is white on a dark background and black on a light one, as judged
                        // by isColorDark.
                        if(CL_Tables.Categories.isColorDark(defaultColor) == true)
                            textview.setTextColor(0xFFFFFFFF);
                        else
                            textview.setTextColor(0xFF000000);
                        
                        textview.setText(sCategory);
                        textview.setBackgroundColor(defaultColor);
                    }
                    else
                        view.setBackgroundColor(borderColor);
                }
                else
                    view.setVisibility(View.GONE);
                
                bResult = true;
            }
            else if(view.getId() == R.id.memo_row_section_header || view.getId() == R.id.LinearLayoutHeaderMain)
            {
                // Without grouping, both header views stay hidden.
                view.setVisibility(View.GONE);
                bResult = true;
            }
            
            if(view.getId() == R.id.CategoryLineViewCategory)
            {
            	CategoryLineView line = (CategoryLineView)view; 
            	// One color is added per category in the row's multiCategory value. A row with no
            	// categories gets the color for "".
            	String[] arrayCategories = CL_Tables.Categories.categoriesToArray(cursor.getString(columnIndex));

            	line.clearColors();
            	if(arrayCategories != null && arrayCategories.length > 0)
            	{
            		for(String sCategoryName : arrayCategories)
            		{
            			int iColor = getCategoryColor(sCategoryName);
            			line.addColor(iColor);
            		}
            	}
            	else
            		line.addColor(this.getCategoryColor(""));

            	// Setup a unique click listener for this view...
            	View cp = (View)view.getParent();
            	View clickable = cp.findViewById(R.id.ViewCategoryClickable);
            	clickable.setOnClickListener(this.m_cCategoryViewClick);
            	// The position tag is read by m_cCategoryViewClick to open the category dialog for
            	// this row.
            	clickable.setTag(Integer.valueOf(cursor.getPosition()));
            	
            	bResult = true;
            }
            
            if(bResult == false)
            {
                // Any other mapped view shows plain column text. Private rows show "*****" instead
                // when m_bMaskPrivate is set.
                if(textview != null)
                {
                    String sText = cursor.getString(columnIndex);
                    if(bPrivate == true)
                    {
                        if(m_bMaskPrivate != false)
                            sText = "*****";
                    }

                    textview.setText(sText);
                }
            }
            
            // Every view is bound here, so the default binding is always skipped
            return true;
        }
        
        protected String getGroupBy(Cursor cursor)
        {
            // A null or empty value becomes the localized no-category or no-contacts label, so
            // null and empty rows fall into one group.
            String sGroupBy = cursor.getString(this.m_iGroupByColumn);
            
            if(sGroupBy == null || sGroupBy.length() == 0)
            {
                if(this.m_iGroupByColumn == 2 || this.m_iGroupByColumn == 3)
                	sGroupBy = getString(R.string.no_category);
                else if(this.m_iGroupByColumn == FIELD_JOINED_CONTACTS)
                	sGroupBy = getString(R.string.no_contacts);
            }
            
            return sGroupBy;
        }
        
        public void resetHeaders()
        {
            // Must run whenever row positions or grouping change, or headers would appear at stale
            // positions.
            if(this.m_hashHeaders != null)
                this.m_hashHeaders.clear();
        }
        
        public void updateGroupByColumn()
        {
            // Any value other than 1 or 2 sets the column to -1, which turns header grouping off.
            if(m_lGroupBy == 1) // Category
                this.m_iGroupByColumn = FIELD_CATEGORY;
            else if(m_lGroupBy == 2) // Contact
                this.m_iGroupByColumn = FIELD_JOINED_CONTACTS;
            else
                this.m_iGroupByColumn = -1;
        }
        
        protected int getCategoryColor(String sCategoryName)
        {
            getContext().getResources().getColor(R.color.groupby_header);
            // Delegates to the activity's category color lookup.
            int iColor = PlanningUnderConstructionListActivity.this.getCategoryColor(sCategoryName);
            
            return iColor;
        }
    }

    public static Intent getLaunchIntent(Context context) 
    {
    	// The intent carries no data, so onCreate supplies the memos URI.
    	Intent intent = new Intent(context, PlanningUnderConstructionListActivity.class);
        return intent;
    }
    
    public static final String getTTSForEntry(Context context, String sText)
    {
        // Null becomes an empty string. Any other text is returned unchanged.
        if(sText == null)
            return "";
        
        return sText;
    }
}
