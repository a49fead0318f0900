/*
 * Shows tasks in a two-group expandable list: dated "daily" tasks under one header and tasks with
 * neither date under the other, narrowed to one selected day that the title bar changes. runQuery
 * and refreshList supply a fixed two-row group cursor, and the tree adapter asks buildCursor for
 * each group's children. buildCursor turns stored preferences for sort, grouping, category and
 * display into an ORDER BY string and a WHERE fragment with positional arguments. The nested
 * TasksViewBinder binds each child column, draws section headers inside rows from a cache of
 * first-row positions, and installs the row click listeners that complete, re-prioritise, re-date
 * and re-status tasks. Static helpers find located tasks in a date range and geocode task
 * addresses for the map.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Adds the task-specific query, binding and editing logic to the shared list activity, and serves
 * as its own FilterQueryProvider so that text filtering calls runQuery.
 */
public class TasksListActivityPlanPlus  extends BaseListActivity implements FilterQueryProvider {
	private static final    String TAG = "TasksListActivity";
    /**
     * Column names of the in-memory group cursor; GROUP_FIELD_NAME is also the column the adapter
     * binds into each group header's text view.
     */
    private static    String GROUP_FIELD_ID   = "_id";
    private static    String GROUP_FIELD_NAME = "name";

    /**
     * Ids written into the group cursor rows; getChildrenCursor reads them back to decide which
     * task query fills each group.
     */
    private static    long GROUP_ID_DAILY_TASKS = 1;
    private static    long GROUP_ID_MASTER_TASKS = 2;

    /**
     * Column indexes into the group cursor, matching the order in which buildGroupCursor adds each
     * row's values.
     */
    private static    int COL_GROUP_ID        = 0;
    private static    int COL_GROUP_NAME      = 1;

    /**
     * Modes passed to buildCursor: daily and master add their own WHERE clauses, while
     * MODE_ALL_TASKS adds neither and is used for the spoken list.
     */
    private static    int MODE_ALL_TASKS              = 0;
    private static    int MODE_DAILY_TASKS            = 1;   
    private static    int MODE_MASTER_TASKS           = 2;   
    
    /**
     * Text constraint recorded by runQuery; buildCursor passes it to the query, and with private
     * masking on a non-empty filter also leaves private tasks out.
     */
    private String          mUserFilterStr			= null;
    /**
     * ORDER BY text, rebuilt from an empty string by each buildCursor call.
     */
    private String          mSortStr			  	= null;
    /**
     * Preference snapshots reread at the start of each buildCursor call and handed unchanged to
     * App.DB.getTasks.
     */
    private long            mShowCompleted	        = 0;
    private long            mSearchFields			= 0;
    private long            mShowOptions			= 0;
    /**
     * When true, taps on the category strip or on the completion box open one combined menu
     * instead of their separate actions; reloaded in onResume.
     */
    private boolean         m_bCombineTapZoneCategoryCompletion   = true;
    /**
     * Mirror of the todayShowOverdue preference; it sets the check on the show-overdue menu item
     * and is flipped by onShowOverdue.
     */
    private boolean         m_bShowOverdue   		= false;

    /**
     * Binder for child rows; null until setupCursorAndListView runs, which is why most edit paths
     * check it before clearing headers.
     */
    private TasksViewBinder m_cTasksViewBinder      = null;
    /**
     * Set while the ORDER BY is built: an alarm-date primary sort makes the binder show alarm
     * times instead of due dates, a percent-complete sort shows percent instead of status.
     */
    protected boolean         bShowAlarmInsteadOfDueDate = false;
    protected boolean         bShowPercentInsteadOfStatus = false;
    
    /**
     * Static row position of the task last opened for viewing; reset to -1 when the activity is
     * created and destroyed.
     */
    public static int 		m_iCursorPosition     = -1;
    /**
     * Query details copied from App.DB after each task query that buildCursor runs.
     */
    public static ClSqlDatabase.QueryInfo   m_cLastQueryInfo;

	/**
	 * Listeners created in the TasksViewBinder constructor and attached in newChildView, so the
	 * binder must exist before the adapter inflates any child row.
	 */
	protected View.OnClickListener  m_cOnClickListenerCompleted  = null;
	protected View.OnClickListener  m_cOnClickListenerStatusDate = null;
	protected View.OnClickListener  m_cOnClickListenerPriority   = null;
	protected View.OnClickListener  m_cOnClickListenerStatus   	= null;
	
	/**
	 * Option arrays are built lazily and cached; each index points at the entry matching the
	 * stored preference and is only meaningful once its array exists.
	 */
	protected Utility.SpinnerItem[]    m_cShowOptions 				= null;
	protected int 			   m_iSelectedShowOptionsIndex 	= 0;
	protected Utility.SpinnerItem[]    m_cSortOrderOpts 				= null;
	protected int 			   m_iSelectedSortOrderOptionsIndex  = 0;

    /**
     * Adapter for the two groups; the context menu and its title read child cursors from it by
     * group and child position.
     */
    protected TasksTreeCursorAdapter m_cursorTreeAdapter          = null;
	
	/**
	 * Priority names offered when a row's priority is tapped; loaded on first use and reloaded
	 * after the priority-string editor returns.
	 */
	protected ArrayList<TaskActivity.PriorityString> m_arrayPriorities = new ArrayList<TaskActivity.PriorityString>();
    
    /**
     * Day the list shows, held as 12:00 UTC of a local calendar date by normalizeDate; starts at
     * today and changes only through the title-bar date picker.
     */
    protected long                   m_lSelectedDate = 0;

	/**
	 * Builds the screen once App is ready. If App.initialize fails the task list is never set up:
	 * with encryption the bare view is shown and a password is asked for, otherwise the activity
	 * closes with an sdcard message. Exceptions are logged rather than rethrown.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		try
		{
			m_iCursorPosition  = -1;
	        // The window feature has to be requested before any content view is set, and
	        // initializeView sets it later.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);

			// Every path inside this block returns, so nothing below runs without an initialized
			// App.
			if(App.initialize(this) == false)
			{
                if(ClSqlDatabase.useEncryption(getContext()) == true)
                {
                    initializeView();
                    verifyEncryptionPassword();
                }
                else
                {
                    // finish only schedules the close; the log and toast still run afterwards.
                    finish();
                    Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
                    DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
                }
				return;
			}

            // Called before initializeView, so the first task queries see whatever this call
            // changes.
            TasksListActivity.autoRolloverTasks(getContext());

            if(isTabletMode() == true)
                createTabletModeActivities();

		    // Both must be set before initializeView, whose sort spinner list and group header
		    // column read m_lGroupBy.
		    m_iContextMenuID   = R.menu.task_list_item_context;
			m_lGroupBy         = App.getPrefLong("groupByTasks", 0);

            // Today as noon UTC of the local date, the same form onTitleClicked stores, so
            // buildCursor can compare it with normalizeDate(now) to tell whether today is
            // selected.
            m_lSelectedDate = normalizeDate(System.currentTimeMillis());
            
            initializeView();
		} 
		catch(Exception ex)
		{
			Log.e(TAG, "onCreate()", ex);
		}
	}
	
	/**
	 * Builds the whole screen and may run again, as after a display-size change: each call sets
	 * the content view, finds the widgets afresh and creates a new adapter and binder through
	 * setupCursorAndListView.
	 */
	@Override
	protected void initializeView()
	{
	    super.initializeView();
	
		// Must come before any findViewById below, which all look inside this layout.
		setContentView(R.layout.task_expandable_list);

		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 3);
		if(isTabletMode() == false)
			findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
		
	    getListView().setFastScrollEnabled(true);
        getListView().setItemsCanFocus(false);
		
	    // Spinners are found first because updateSortBy fills m_spSortBy straight after.
	    m_spSortBy   = (Spinner)findViewById(R.id.SpinnerSortBy);
	    m_spScheme   = (Spinner)findViewById(R.id.SpinnerScheme);
	    m_spGroupBy  = (Spinner)findViewById(R.id.SpinnerGroupBy);
		
		initContextMenu();
	    updateSortBy();
        // Fires for user picks and for the setSelection call in updateSortBy; comparing with the
        // stored primary sort makes a choice that already matches do nothing, so refilling the
        // spinner does not re-sort and refresh.
        m_spSortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedView, int iPosition, long lId) {
				Utility.SpinnerItem item = (Utility.SpinnerItem)m_spSortBy.getSelectedItem();
				String sSortBy   = item.m_sId;
				
				if(sSortBy.equals(App.getPrefStr("taskPrimarySort", "startTimestamp")) == false)
				{
					if(sSortBy.equals("subject") == true)
					{
						onSortSubject();
					} else if(sSortBy.equals("priority") == true || sSortBy.equals("priorityString") == true)  {
						onSortPriority();
					} else if(sSortBy.equals("startTimestamp") == true)  {
						onSortDueDate();
					} else if(sSortBy.equals("clxcategory") == true)  {
						onSortCategory();
					} else if(sSortBy.equals("status") == true)  {
						onSortStatus();
					} else if(sSortBy.equals("alarmDateTime") == true)  {
						onSortAlarmDate();
					} else if(sSortBy.equals("percentComplete") == true)  {
						onSortPercentComplete();
					} else if(sSortBy.equals("startDate2") == true)  {
						onSortStartDate();
					} else if(sSortBy.equals("project") == true)  {
						onSortProject();
					}
					
				}
			}
			
			public void onNothingSelected(AdapterView<?> parentView) {
			}
        });

        // Picks the show option whose id equals the stored preference; with no match index 0 stays
        // selected.
        long lShowOptions 				   = App.getPrefLong("taskShowOptions", 0); 
		Utility.SpinnerItem[] items        = getShowOptions();
		int iLen                           = items.length;
		m_iSelectedShowOptionsIndex        = 0;
		
		for(int i = 0; i < iLen; i++)
		{
			if(items[i].m_lId == lShowOptions)
			{
				m_iSelectedShowOptionsIndex = i;
				break;
			}
		}
	
		// Same lookup for the sort direction, matched by the ASC or DESC string id.
		items                               = getSortOrderOptions();
		iLen                                = items.length;
		m_iSelectedSortOrderOptionsIndex    = 0;
		String sSortOrderOption				= App.getPrefStr("taskPrimarySortDirection", "ASC");
		
		for(int i = 0; i < iLen; i++)
		{
			if(items[i].m_sId.equals(sSortOrderOption) == true)
			{
				m_iSelectedSortOrderOptionsIndex = i;
				break;
			}
		}
		
		setupListItemContextMenu();
		initializeCategoryInfoArray();
		setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
		registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
		
		// Creates adapter and binder; the collapse listener then re-expands any group the moment
		// it collapses, so both groups always stay open.
		setupCursorAndListView();
		getExpandableListView().setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			public void onGroupCollapse(int groupPosition) {
				getExpandableListView().expandGroup(groupPosition);
			}
        });
		// The expand indicator is hidden since groups never stay collapsed.
		getExpandableListView().setGroupIndicator(null);
		
		// The inline add row works in daily mode, so tasks typed there are stored with today's
		// date by onAddTask(String, int).
		initializeAddTask(findViewById(R.id.taskListAddDailyTask), MODE_DAILY_TASKS);
		// Tapping the overdue transfer text asks for the same rollover as the menu item.
		findViewById(R.id.textViewTransferOverdue).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onRollover();
			}
		});

        // The title shows the selected date; tapping it opens the date picker that changes
        // m_lSelectedDate.
        TitleBarHelper.updateTitle(getContext(), (LinearLayout)findViewById(R.id.LinearLayoutTitle), getTitleDateDisplay(), 
			new View.OnClickListener() {
				public void onClick(View v) {
					onTitleClicked();
				}
        	});
	}

	/**
	 * Clears the static row position so it does not carry over to a later instance of the screen.
	 */
	@Override 
	protected void onDestroy() 
	{
		super.onDestroy();         
		
		m_iCursorPosition = -1;
	}

    /**
     * Called through the adapter's filter. It records the constraint for buildCursor and returns a
     * fresh group cursor, after which the children are queried again with the new text; returns
     * null while App.DB is closed.
     */
    @Override
    public Cursor runQuery(CharSequence constraint) {
		Cursor cursor = null;
		// buildCursor reads this field rather than taking the text as a parameter, so it must be
		// set before the group cursor is built.
		mUserFilterStr = constraint.toString();
		
		if(App.DB != null)
		{
			cursor = buildGroupCursor();
		}
		
		// Handed to the activity so the cursor follows the activity's lifecycle.
		if(cursor != null)
			startManagingCursor(cursor);
        return cursor;
    }
    
    /**
     * Reloads the overdue and combined-tap flags from preferences and re-expands both groups;
     * returns early while the database is closed.
     */
    @Override 
    protected void onResume() 
    {
		super.onResume();         
	
		if(App.DB == null)
			return;
    	
		// A stored 1 means show; any other value hides overdue tasks.
		long lShowOverdue   = App.getPrefLong("todayShowOverdue", 1);
		m_bShowOverdue      = (lShowOverdue == 1);

		m_bCombineTapZoneCategoryCompletion = (App.getPrefLong("taskCombineTapZoneCategoryCompletion") == 1);
		
		expandAllGroups();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	return onMenuItem(item.getItemId());
    }
	
    /**
     * The search key opens search here and is still passed on to the base class.
     */
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            onShowSearch();
        }

        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Returns from view or edit clear the header cache and notify the adapter; an add also
     * requeries the cursor so the new task can appear; the priority-string editor result reloads
     * the priority names.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
        switch (requestCode) 
        {
        case ACTIVITY_VIEWRECORD:	//View
        case ACTIVITY_EDITRECORD:	//Edit
	        try
	        {
				if(m_cTasksViewBinder != null)
					m_cTasksViewBinder.resetHeaders();
				notifyDataSetChanged();
	        }
	        catch(Exception ex)
	        {
	            Log.e(TAG, "onActivityResult()", ex);
	        }
	        break;
	        
        // New rows shift header positions, so the cache is cleared before the requery.
        case ACTIVITY_ADDRECORD:
        	try
        	{
				if(m_cTasksViewBinder != null)
					m_cTasksViewBinder.resetHeaders();	
	        	
				getCursor().requery();
				notifyDataSetChanged();
			}
	        catch(Exception ex)
	        {
	            Log.e(TAG, "onActivityResult()", ex);
	        }
			break;
			
        // Reached after the editor opened from onChangePriority; the next priority tap then lists
        // the edited names.
        case TaskActivity.ACTIVITY_PRIORITYSTRINGS:	// Priority string list
			try
			{
				TaskActivity.fillAlphaPriorityList(getContext(), m_arrayPriorities);
			}
	        catch(Exception ex)
	        {
	            Log.e(TAG, "onActivityResult()", ex);
	        }
			break;
        }
    }

    /**
     * Chooses the priority text by the global priority style: style 2 returns sPriorityString,
     * style 1 the number, so priority 3 gives "3", and any other style a fixed symbol for 1, an
     * empty string for 2 and another symbol for all other values.
     */
    public static String getPrioritySymbol(int iPriority, String sPriorityString)
    {
        long   lPriorityStyle = CL_Tables.Tasks.getPriorityStyle();
        String sSymbol        = "";
        
        if(lPriorityStyle == 2)
        	sSymbol = sPriorityString;
        else if(lPriorityStyle == 1)
        	sSymbol = Integer.toString(iPriority);
        else if(iPriority == 1)
        	sSymbol = "\u21e7";
        else if(iPriority == 2)
        	sSymbol = "";
        else
        	sSymbol = "\u21e9";
        
        return sSymbol;
    }

    /**
     * The base handler runs first; the event is always reported as handled.
     */
    @Override    
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

    	onMenuItem(item.getItemId());
    	return true;
    }

	/**
	 * Toggles completion of the child at iPosition in group iGroupPos. The current flag is read
	 * from column 5 of that group's child cursor and the opposite is written; if the row cannot be
	 * reached the task counts as open and is completed. The header cache is then cleared, the list
	 * requeried and a change for record type 3 reported.
	 */
	private void onComplete(long lTaskID, int iPosition, int iGroupPos)
	{
		Cursor   cursor     = getCursor(true, iGroupPos, iPosition);
		boolean  bComplete  = false;
		
		if(cursor.moveToPosition(iPosition) == true)
		{
			if(cursor.getInt(5) == 1)
				bComplete = true;
		}

		App.completeTask(getContext(), lTaskID, !bComplete);

    	if(m_cTasksViewBinder != null)
    		m_cTasksViewBinder.resetHeaders();		

		getCursor().requery();
		notifyDataSetChanged();
    	
		onUserChangedRecord(3, lTaskID);
		
		// The toast appears only when the task has just become complete.
		if(bComplete == false)
			Toast.makeText(getContext(), App.getCompletedTaskString(getContext(), lTaskID), Toast.LENGTH_SHORT).show();	
	}
    
	/**
	 * Reads column 5 of the row at iPosition; a position outside the cursor counts as not
	 * completed.
	 */
	private boolean isCompleted(int iPosition)
	{
		Cursor   cursor     = getCursor();
		boolean  bComplete  = false;
		
		if(cursor.moveToPosition(iPosition) == true)
		{
			if(cursor.getInt(5) == 1)
				bComplete = true;
		}
		
		return bComplete;
	}
	
	/**
	 * Sets completion to an explicit state, as asked by the checkbox and the combined menu.
	 * Nothing happens when the row already has that state, or when the row cannot be reached and
	 * bComplete is false; otherwise the id comes from column 0.
	 */
	private void onComplete(int iPosition, boolean bComplete)
	{
		Cursor   cursor        = getCursor();
		long     lTaskID       = 0;
		boolean  bCurCompleted = false;
		
		if(cursor.moveToPosition(iPosition) == true)
		{
			lTaskID = cursor.getLong(0);
			
			if(cursor.getInt(5) == 1)
				bCurCompleted = true;
		}
		
		// Skips the write, requery and toast when nothing would change.
		if(bCurCompleted == bComplete)
			return;

		App.completeTask(getContext(), lTaskID, bComplete);

    	if(m_cTasksViewBinder != null)
    		m_cTasksViewBinder.resetHeaders();		

		getCursor().requery();
		notifyDataSetChanged();
    	
		onUserChangedRecord(3, lTaskID);
		
		if(bComplete == true)
			Toast.makeText(getContext(), App.getCompletedTaskString(getContext(), lTaskID), Toast.LENGTH_SHORT).show();	
	}
	
	/**
	 * Asks for confirmation of the delete, then refreshes and reports it. The callback refreshes,
	 * reorders and reports whatever button was pressed; only clearing the tablet record id depends
	 * on the positive button.
	 */
	@Override
	protected void onDelete(final long lID) 
	{
	    super.onDelete(lID);

	    // The reorder date is fixed before the dialog: the selected day when that day is today,
	    // otherwise the task's own due date, read while the task is still stored.
	    final boolean bDateIsToday  = App.DB.isTaskDateToday(m_lSelectedDate);
	    final long    lRecDate = bDateIsToday == true ? m_lSelectedDate : App.DB.getTaskDueDate(lID);
	    
	    App.deleteTaskConfirm(lID, this, new DejaLink.GenericCallback() {
				public void onComplete(int iWhich) {
					if(iWhich == DialogInterface.BUTTON_POSITIVE)
					{
						if(isTabletMode() == true)
							m_lViewRecordId = 0;
					}
					
					// With unique priorities enforced, the remaining alpha priorities on that date
					// are renumbered.
					if(App.getPrefBool("planPlusForceTaskPriorityUnique") == true)
						App.DB.reorderAlphaPriorityByDate(0, lRecDate, bDateIsToday);
					refreshList();
					
					if(isTabletMode() == true)
						showTabletViewRecord(m_lViewRecordId);
					
					onUserDeletedRecord(3, lID);
				}			
		}, m_iThemeID);		
	}

	/**
	 * Writes the current choice text beside the Show and Sort order entries of the alternate menu.
	 */
	@Override
	protected void adjustAlternateContextMenu() {
		super.adjustAlternateContextMenu();
		
		for(int i = 0; i < m_arrayAlternateContextItems.size(); i++)
		{
			GenericOptionList.GenericOption option = m_arrayAlternateContextItems.get(i);
			
			if(option.m_lID == R.id.item_menu_show)
				option.m_sSelection = getSelectedShowOption().m_sName;
			else if(option.m_lID == R.id.item_menu_sortorder)
				option.m_sSelection = getSelectedSortOrderOption().m_sName;
		}
	}
	
	/**
	 * Adjusts the context menu for the pressed row. For a group header the packed child position
	 * is -1, so moveToPosition fails and complete, edit and delete are hidden; for a task the
	 * complete item is titled by column 5. Items needing a record open in the tablet pane show
	 * only then, and that pane adds its own items last.
	 */
	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) 
	{
	    super.adjustContextMenu(menu, menuInfo);
	    
		long lShowCompleted = App.getPrefLong("taskShowCompleted", 1);
		
	    ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
	    int iPosition = -1;
	    int iGroupPos = 0;
	    Cursor cursor = null;
	    
	    if (info != null) {

	        // The packed position encodes both group and child; the child cursor must come from
	        // that group.
	        iGroupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	        iPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
		    cursor    = m_cursorTreeAdapter.getChild(iGroupPos, iPosition);
	    }
	    
	    if( info != null && cursor != null && cursor.moveToPosition(iPosition) == true)
	    {
		    if(menu.findItem(R.id.item_menu_complete) != null)
		    {
		    	if(cursor.getInt(5) == 1)
		    		menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
		    	else
		    		menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
		    }
	    }
	    else
	    {
		    if(menu.findItem(R.id.item_menu_complete) != null)
		    	menu.findItem(R.id.item_menu_complete).setVisible(false);

		    if(menu.findItem(R.id.item_menu_edit) != null)
		    	menu.findItem(R.id.item_menu_edit).setVisible(false);

		    if(menu.findItem(R.id.item_menu_delete) != null)
		    	menu.findItem(R.id.item_menu_delete).setVisible(false);
	    }

	    // The show-completed item is only ever checked here, for a stored 1; it is never
	    // unchecked.
	    if(menu.findItem(R.id.item_menu_show_completed) != null && lShowCompleted == 1)
    		menu.findItem(R.id.item_menu_show_completed).setChecked(true);
	    if(menu.findItem(R.id.item_menu_show_overdue) != null)
	    	menu.findItem(R.id.item_menu_show_overdue).setChecked(m_bShowOverdue);

	    // True only in tablet mode with a record shown in the view pane.
	    boolean bTabletMode = isTabletMode() && isTabletModeOnViewRecord();
	    
	    if(menu.findItem(R.id.item_menu_tts_record) != null)
	    	menu.findItem(R.id.item_menu_tts_record).setVisible(bTabletMode);

	    if(menu.findItem(R.id.item_menu_send_task) != null)
	    	menu.findItem(R.id.item_menu_send_task).setVisible(bTabletMode);

	    if(menu.findItem(R.id.item_menu_createshortcut) != null)
	    	menu.findItem(R.id.item_menu_createshortcut).setVisible(bTabletMode);

	    if(bTabletMode == false)
	    {
		    if(menu.findItem(R.id.item_menu_rollover2) != null)
		    	menu.findItem(R.id.item_menu_rollover2).setVisible(bTabletMode);
	    }
		
	    if(isTabletMode() && isTabletModeOnViewRecord())
	    	getViewActivity().adjustContextMenu(menu, menuInfo);
	}

	/**
	 * Routes a menu id to its action and returns true for the ids listed; any other id returns
	 * what the base handler reported.
	 */
	@Override
	protected boolean onMenuItem(int iMenuID) 
	{
	    long lRecId = 0; 
	    int iPos = 0;
	    int iGroupPos = 0;
		
    	// The context record id, position and group are copied before the base handler runs, and
    	// these copies are what the cases below use.
    	lRecId  = m_lContextRecordID;
    	iPos    = m_iContextRecordPosition;
		iGroupPos = m_iGroupPos;
    	
		boolean bHandled = super.onMenuItem(iMenuID);
		
		switch(iMenuID)
		{
		case R.id.item_menu_complete:
			onComplete(lRecId, iPos, iGroupPos);
			break;
		case R.id.item_menu_rollover:
			onRollover();
			break;
		case R.id.item_menu_map_nearby:
			onMapNearby();
			break;
		case R.id.item_menu_uncomplete_by_category:
			uncompleteTasksInCategory();
			break;
		case R.id.item_menu_sortorder:
			showSortOrderOptions();
			break;
		case R.id.item_menu_show:
			showShowOptions();
			break;
		case R.id.item_menu_show_completed:
			onShowCompleted();
			break;
		case R.id.item_menu_show_overdue:
			onShowOverdue();
			break;
		default:
			return bHandled;
		}
		
		return true;
	}

	/**
	 * Opens a task only when the base class accepts: tablet mode shows it in the side pane,
	 * otherwise the row position is kept and TaskViewActivity starts for a result that
	 * onActivityResult handles. Always returns true.
	 */
	@Override
	protected boolean onView(int iPosition, long lRecordId) 
	{
		if(super.onView(iPosition, lRecordId) == true)
		{
		    if(isTabletMode() == true)
		    {
		    	showTabletViewRecord(lRecordId);
		    }
	    	else
	    	{
		    	Uri uri       = ContentUris.withAppendedId(CL_Tables.Tasks.CONTENT_URI, lRecordId);
		    	m_iCursorPosition = iPosition;
		    	Intent intent = new Intent(getContext(), TaskViewActivity.class);
		    	intent.setData(uri);
		    	intent.setAction(Intent.ACTION_VIEW);
		    	startActivityForResult(intent, ACTIVITY_VIEWRECORD);
	    	}
	    }

		return true;
	}

	/**
	 * Edits a task when the base class allows. Tablet mode makes a non-zero id the pane's record
	 * and opens the edit pane only if some record is set; phones start TaskActivity for the id
	 * with any extras. Returns the base class result.
	 */
	@Override
	protected boolean onEdit(int iPosition, long lRecordId, Bundle extras) 
	{
		boolean bResult = super.onEdit(iPosition, lRecordId, extras);
		
		if(bResult == true)
		{
			if(isTabletMode() == true)
			{
			    if(lRecordId != 0)
			    	m_lViewRecordId = lRecordId;
			    
			    if(m_lViewRecordId != 0)
			    	showTabletEditRecord(m_lViewRecordId);
			}
	    	else
	    	{
		    	Uri uri       = ContentUris.withAppendedId(CL_Tables.Tasks.CONTENT_URI, lRecordId);
		    	Intent intent = new Intent(getContext(), TaskActivity.class);
		    	intent.setData(uri);
		    	intent.setAction(Intent.ACTION_EDIT);
		    	
		    	if(extras != null)
		    		intent.putExtras(extras);

		    	startActivityForResult(intent, ACTIVITY_EDITRECORD);
	    	}
		}
		
		return bResult;
	}

	/**
	 * The old size is read before the base call changes m_iDisplaySizeID. Only a real change asks
	 * whether to apply the size to the task view and edit screens; Yes saves it for both, and
	 * either answer rebuilds the list in the new style.
	 */
	@Override
	protected void onChangeDisplaySize(int displaySizeID) 
	{
		int iOldDisplaySizeID = m_iDisplaySizeID;
		
		super.onChangeDisplaySize(displaySizeID);
		
		if(iOldDisplaySizeID != displaySizeID)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(R.string.app_name);
        	builder.setMessage(R.string.change_display_size_question);
        	builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				onChangeDisplaySizeRefresh();
    				DejaLink.saveDisplaySize(TaskViewActivity.class, m_iDisplaySizeID, 0);
    				DejaLink.saveDisplaySize(TaskActivity.class, m_iDisplaySizeID, 0);
    			}					
        	});
        	builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				onChangeDisplaySizeRefresh();
    			}					
        	});
        	builder.show();
		}		
	}

	/**
	 * Restyles the current binder, then initializeView rebuilds the layout, adapter and binder
	 * with the new display size.
	 */
	protected void onChangeDisplaySizeRefresh()
	{
		m_cTasksViewBinder.setStyle(getStyle());
		initializeView();
		notifyDataSetChanged();
	}
	
	/**
	 * A non-null alternate item list means the options screen is used; otherwise the options open
	 * as a context menu on the left pane.
	 */
	@Override
	protected void onOptions() {
		super.onOptions();
		
		if(m_arrayAlternateContextItems != null)
			startActivity(new Intent(getContext(), TasksOptionsActivity.class));
		else
			openContextMenu(findViewById(R.id.LinearLayoutLeft));
	}

	/**
	 * Tablet mode opens a blank edit pane; phones get a two-entry picker, where entry 0 adds a
	 * daily task with the selected date and entry 1 an undated master task. Cancel does nothing.
	 */
	@Override
	protected void onAdd() 
	{
		super.onAdd();
		
		if(isTabletMode() == true)
		{
			showTabletEditRecord(0);
		}
		else
		{
		    showGenericSelection(
		    		new GenericOptionList.GenericOption[]{new GenericOptionList.GenericOption(0, getString(R.string.new_daily_task), R.drawable.main_tasks),
		    							new GenericOptionList.GenericOption(1, getString(R.string.new_master_task), R.drawable.main_tasks)}, 
		    		-1, 
		    		false, 
		    		new BaseActivity.SelectionDlgCallback() {
				public void onResult(ArrayList<Object> arrayIDs, boolean[] abChecked, int iIncludeSharedCategories) {
					if(arrayIDs != null && arrayIDs.size() > 0)
					{
						int iStatus = (int)((GenericOptionList.GenericOption)arrayIDs.get(0)).m_lID;
						
						switch(iStatus)
						{
						case 0:
							onAddTask(MODE_DAILY_TASKS);
							break;
						case 1:
							onAddTask(MODE_MASTER_TASKS);
							break;
						}
					}
				}
				
				public void onCancel()
				{
					
				}
			});
		}
	}
	
	/**
	 * Stores the new category filter and rebuilds so both groups are queried with it.
	 */
	@Override
	protected void onChangeCategoryFilter(final String category) {
		super.onChangeCategoryFilter(category);
		
		App.setPrefStr("taskCategory", category);
	
		refreshList(true);
	}
	
	/**
	 * Builds the in-memory group cursor with two fixed rows, daily then master, each holding its
	 * group id and localized header text; only the child task cursors vary between rebuilds.
	 */
	protected Cursor buildGroupCursor()
	{
        MatrixCursor cursor  = new MatrixCursor(new String[] {GROUP_FIELD_ID, GROUP_FIELD_NAME});
        MatrixCursor.RowBuilder row;

        row = cursor.newRow();
        row.add(GROUP_ID_DAILY_TASKS);
        row.add(getString(R.string.tasks_headers_daily_tasks));

        row = cursor.newRow();
        row.add(GROUP_ID_MASTER_TASKS);
        row.add(getString(R.string.tasks_headers_master_tasks));
        
        return cursor;
	}
    
    /**
     * Builds the task cursor for one group from stored preferences. It fills mSortStr with the
     * ORDER BY, assembles a WHERE fragment in sMapnificentWrapper with its positional values in
     * argsList, and calls App.DB.getTasks. It also clears the header cache and, in tablet mode
     * with no record chosen yet, picks the first non-private task. Returns null while the database
     * is closed.
     */
    protected Cursor buildCursor(String sTable, int iGroup)
    {
		mShowCompleted              = App.getPrefLong("taskShowCompleted", 1);
		mSearchFields               = App.getPrefLong("taskSearchFields", 1);
		mShowOptions                = App.getPrefLong("taskShowOptions", 0); 
		// A stored 1 lets the query treat tasks without a due date as due today.
		boolean bNoDueDateIsToday   = (App.getPrefLong("taskNoDueDateAsToday", 0) == 1);
		String  sPrimarySort        = App.getPrefStr("taskPrimarySort", "startTimestamp");
		String  sSecondarySort      = App.getPrefStr("taskSecondarySort", "autoid");
		String  sTertiarySort       = null;
		String  sPrimarySortOrder   = App.getPrefStr("taskPrimarySortDirection", "ASC");
		String  sSecondarySortOrder = App.getPrefStr("taskSecondarySortDirection", "ASC");
		
		// A secondary priority sort always runs ascending, whatever direction is stored.
		if(sSecondarySort.equalsIgnoreCase("priority") == true)
			sSecondarySortOrder = "ASC";
		
		Cursor  cursor          = null;
		
		// Only a due-date primary sort gets subject as a third key.
		if(sPrimarySort.equalsIgnoreCase("startTimestamp") == true)
			sTertiarySort = "subject";
		
		// A stored secondary autoid is replaced by the pair the matching onSort method writes,
		// passing false so no refresh starts, and both keys are reread; primary startTimestamp
		// with secondary autoid becomes startTimestamp then priority.
		if(sSecondarySort != null && sSecondarySort.equalsIgnoreCase("autoid") == true && sPrimarySort != null)
		{
			if(sPrimarySort.equalsIgnoreCase("subject") == true)
			{
				onSortSubject(false);
			} else if(sPrimarySort.equalsIgnoreCase("priority") == true || sPrimarySort.equalsIgnoreCase("priorityString") == true)  {
				onSortPriority(false);
			} else if(sPrimarySort.equalsIgnoreCase("startTimestamp") == true)  {
				onSortDueDate(false);
			} else if(sPrimarySort.equalsIgnoreCase("clxcategory") == true)  {
				onSortCategory(false);
			} else if(sPrimarySort.equalsIgnoreCase("status") == true)  {
				onSortStatus(false);
			} else if(sPrimarySort.equalsIgnoreCase("alarmDateTime") == true)  {
				onSortAlarmDate(false);
			} else if(sPrimarySort.equalsIgnoreCase("startDate2") == true)  {
				onSortStartDate(false);
			}

			sPrimarySort   = App.getPrefStr("taskPrimarySort", "startTimestamp");
			sSecondarySort = App.getPrefStr("taskSecondarySort", "autoid");
		}

		// Numeric priority sorts opposite to the chosen direction
		if(sPrimarySort != null && sPrimarySort.equalsIgnoreCase("priority") == true)
		{
			if(sPrimarySortOrder != null && sPrimarySortOrder.equalsIgnoreCase("ASC") == true)
				sPrimarySortOrder = "DESC";
			else
				sPrimarySortOrder = "ASC";
		}

		// Each key is appended with ", " only after an earlier one. With the defaults after the
		// reset above the result is the startTimestamp max expression ASC, then "priority ASC",
		// then "subject COLLATE LOCALIZED ASC".
		mSortStr = "";
		
		if(sPrimarySort != null && sPrimarySort.length() > 0)
        {
			bShowAlarmInsteadOfDueDate = false;
			bShowPercentInsteadOfStatus = false;
			
		  	if(mSortStr.length() > 0)
		  		mSortStr += ", ";
		  	
			if(sPrimarySort.equals("startTimestamp") == true)
			{
				// Puts undated tasks last in ascending order: for startTimestamp 0, nullif yields
				// NULL, ifnull turns it into Long.MAX_VALUE and max returns that; for a set value
				// x, max(x, x) is x.
				mSortStr += "max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807))";
			}
			else if(sPrimarySort.equals("alarmDateTime") == true)
			{
				mSortStr += "max(alarmDateTime,ifnull(nullif(alarmDateTime,0),9223372036854775807))";
				bShowAlarmInsteadOfDueDate = true;
			}
			else if(sPrimarySort.equalsIgnoreCase("priorityString") == true)  
			{
			  	// Priority strings sort through the expression ClSqlDatabase supplies instead of
			  	// the raw column.
			  	mSortStr += ClSqlDatabase.getTaskPriorityStringSortField();
			}
			else
			{
				mSortStr += sPrimarySort;
	
				// Text keys use Android's LOCALIZED collation so they follow the device locale.
				if(sPrimarySort.equals("subject") == true || sPrimarySort.equals("clxcategory") == true)
					mSortStr += " COLLATE LOCALIZED";
			}

			if(sPrimarySort.equals("percentComplete") == true)
				bShowPercentInsteadOfStatus = true;
			
            mSortStr += " " + sPrimarySortOrder;
        }

		// When grouping by due date (6), the date already leads the order, so a secondary
		// startTimestamp key is left out.
		if(sSecondarySort != null && sSecondarySort.length() > 0 && (m_lGroupBy != 6 || sSecondarySort.equals("startTimestamp") == false))
        {
		  	if(mSortStr.length() > 0)
		  		mSortStr += ", ";
		  	
			if(sSecondarySort.equals("startTimestamp") == true)
				mSortStr += "max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807))";
			else if(sSecondarySort.equals("alarmDateTime") == true)
				mSortStr += "max(alarmDateTime,ifnull(nullif(alarmDateTime,0),9223372036854775807))";
			else
			{
			  	mSortStr += sSecondarySort;

			  	if(sSecondarySort.equals("subject") == true)
			  		mSortStr += " COLLATE LOCALIZED";
			}
            
			mSortStr += " " + sSecondarySortOrder;
        }
		
		// The tertiary key always sorts ascending, unlike the two stored directions.
		if(sTertiarySort != null && sTertiarySort.length() > 0)
        {
		  	if(mSortStr.length() > 0)
		  		mSortStr += ", ";
		  	
			if(sTertiarySort.equals("startTimestamp") == true)
				mSortStr += "max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807))";
			else if(sTertiarySort.equals("alarmDateTime") == true)
				mSortStr += "max(alarmDateTime,ifnull(nullif(alarmDateTime,0),9223372036854775807))";
			else
			{
			  	mSortStr += sTertiarySort;

			  	if(sTertiarySort.equals("subject") == true)
			  		mSortStr += " COLLATE LOCALIZED";
			}
            
			mSortStr += " ASC";
        }
		
		boolean bGroupByStatus      = false;
		boolean bGroupByContacts    = false;
		
		String sCategory = getCategoryFilter(); 
		
		// Grouping puts its column ahead of the sort keys so rows of a group are contiguous, which
		// the binder's backward header search relies on.
		if(m_lGroupBy != 0)
		{
			long lPriorityStyle = CL_Tables.Tasks.getPriorityStyle();
			
			switch((int)m_lGroupBy)
			{
				case(1):	// Location
					mSortStr = "location COLLATE LOCALIZED, " + mSortStr;
					break;
				case(2):	// Category
					// With no category filter or "*", special-code rows come first and
					// bGroupByStatus is passed to the query; with a set filter only the category
					// leads.
					if(sCategory == null || sCategory.equalsIgnoreCase("*") == true)
					{
						mSortStr = "specialCode DESC, clxcategory COLLATE LOCALIZED, " + mSortStr;
						bGroupByStatus = true;
					}
					else
					{
						mSortStr = "clxcategory COLLATE LOCALIZED, " + mSortStr;
					}
					break;
				case(3):	// Priority
					if(lPriorityStyle == 2)
						mSortStr = ClSqlDatabase.getTaskPriorityStringSortField() + ", " + mSortStr;
					else
						mSortStr = "priority COLLATE LOCALIZED, " + mSortStr;
					break;
				case(4):	// Status
					mSortStr = "status COLLATE LOCALIZED, " + mSortStr;
					break;
				case(5):	// Contacts
					// Contacts grouping replaces the whole order with the joined contact name
					// instead of prefixing it.
					mSortStr = "contacts.fullName COLLATE LOCALIZED";
					bGroupByContacts = true;
					break;
				case(6):	// Due date
					mSortStr = "max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807)), " + mSortStr;
					break;
				case(7): // GTD Status
					mSortStr = "gtdstatus ASC, " + mSortStr;
					break;
				case(8): // Project	
					mSortStr = "project COLLATE LOCALIZED, " + mSortStr;
					break;
			}
		}
		
		// Null is sent to the query as "*", meaning every category.
		if(sCategory == null)
			sCategory = "*";
		
		// Private tasks are excluded when hiding is on, and also when masking is on and a text
		// filter is active.
		boolean bIncludePrivate = (m_bHidePrivate == false);
		if(m_bMaskPrivate == true && (mUserFilterStr != null && mUserFilterStr.length() > 0))
    		bIncludePrivate = false;
		
		long    lShowOverdue        = App.getPrefLong("todayShowOverdue", 1);
		boolean bShowOverdue        = (lShowOverdue == 1);
		String  sMapnificentWrapper = null;
		ArrayList<String> argsList  = null;

		// In Plan Plus mode the order is fixed whatever the preferences: completed 0 before 1,
		// then priority string, newest date, latest change and subject; the status and contact
		// grouping flags are cleared.
		if(App.isPlanPlus(getContext()))
		{
			mSortStr = "completed ASC, " + ClSqlDatabase.getTaskPriorityStringSortField() + " ASC, " + "startTimestamp DESC, modifiedHH DESC, subject COLLATE LOCALIZED";
			bGroupByContacts    = false;
			bGroupByStatus      = false;
		}
		
		// Daily tasks have a due date or a start date
		if(iGroup == MODE_DAILY_TASKS)
		{
			// Two "0" values bind the two != placeholders; the fragment does not start with "(" so
			// no closing parenthesis is appended.
			argsList = new ArrayList<String>();
	
			sMapnificentWrapper  = "";
			sMapnificentWrapper += "startTimestamp!=? OR ";
			sMapnificentWrapper += "startDate2!=?";
			
			if(sMapnificentWrapper.startsWith("(") == true)
				sMapnificentWrapper += ")";

			argsList.add("0");
			argsList.add("0");
		}
		
		// Master tasks have neither
		if(iGroup == MODE_MASTER_TASKS)
		{
			if(argsList == null)
				argsList = new ArrayList<String>();
			
			// Each later clause wraps what came before as "(old) AND (" and, since the text then
			// starts with "(", receives a closing ")" so the parentheses balance; a clause added
			// to an empty fragment stays bare.
			if(sMapnificentWrapper != null) 
				sMapnificentWrapper = "(" + sMapnificentWrapper + ") AND (";
			else
				sMapnificentWrapper = "";

			sMapnificentWrapper += "startTimestamp=? AND ";
			sMapnificentWrapper += "startDate2=?";
			
			if(sMapnificentWrapper.startsWith("(") == true)
				sMapnificentWrapper += ")";

			argsList.add("0");
			argsList.add("0");
		}

		// Plan Plus mode adds a clause for the selected day; the local midnight bounds below are
		// computed alongside it.
		if(App.isPlanPlus(getContext()))
		{
			Calendar curTime             = Calendar.getInstance();
			Calendar calSelectedDate     = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			
			calSelectedDate.setTimeInMillis(m_lSelectedDate);
			curTime.set(Calendar.YEAR,         calSelectedDate.get(Calendar.YEAR));
			curTime.set(Calendar.MONTH,        calSelectedDate.get(Calendar.MONTH));
			curTime.set(Calendar.DAY_OF_MONTH, calSelectedDate.get(Calendar.DAY_OF_MONTH));
			curTime.set(Calendar.HOUR_OF_DAY,  0);
			curTime.set(Calendar.MINUTE,       0);
			curTime.set(Calendar.SECOND,       0);
			curTime.set(Calendar.MILLISECOND,  0);
			long lTodayStart = curTime.getTimeInMillis();
			curTime.add(Calendar.DATE,         1);
			long lTodayMax   = curTime.getTimeInMillis();

			if(argsList == null)
				argsList = new ArrayList<String>();
			
			if(sMapnificentWrapper != null) 
				sMapnificentWrapper = "(" + sMapnificentWrapper + ") AND (";
			else
				sMapnificentWrapper = "";

			// Not completed, or due on the selected date
			sMapnificentWrapper += "completed=? OR ";
			sMapnificentWrapper += "(startTimestamp=?)";
			
			if(sMapnificentWrapper.startsWith("(") == true)
				sMapnificentWrapper += ")";
			
			// Binds "0" for the completed flag and the selected day's noon UTC value for the exact
			// startTimestamp match, so a task dated another day shows only while open.
			argsList.add("0");
			argsList.add(Long.toString(m_lSelectedDate));
		}

		// On a day other than today daily tasks must also have a due or start value equal to the
		// selected day. In Plan Plus mode the daily fragment ends as "((startTimestamp!=? OR
		// startDate2!=?) AND (completed=? OR (startTimestamp=?))) AND ((startTimestamp=?) OR
		// (startDate2=?))" with values 0, 0, 0, day, day, day.
		if(iGroup == MODE_DAILY_TASKS && m_lSelectedDate != normalizeDate(System.currentTimeMillis()))
		{
			if(argsList == null)
				argsList = new ArrayList<String>();
			
			if(sMapnificentWrapper != null) 
				sMapnificentWrapper = "(" + sMapnificentWrapper + ") AND (";
			else
				sMapnificentWrapper = "";

			sMapnificentWrapper += "(startTimestamp=?) OR (startDate2=?)";
			
			if(sMapnificentWrapper.startsWith("(") == true)
				sMapnificentWrapper += ")";
			
			argsList.add(Long.toString(m_lSelectedDate));
			argsList.add(Long.toString(m_lSelectedDate));
		}
		
		Log.d(TAG, "getTasks(" + mUserFilterStr + ", " + sCategory + ", " + mSortStr + ", " + mShowCompleted + ", " + mSearchFields + ", " + mShowOptions + ", " + bIncludePrivate + ", " + bGroupByStatus + ", " + bGroupByContacts + ", " + (m_lGroupBy==7) + ", " + bShowOverdue + ")");
		
		if(App.DB != null)
		{
			// The flag after bGroupByContacts is true only for GTD grouping (7), whose rows carry
			// a status type in their last column.
			cursor           = App.DB.getTasks(mUserFilterStr, sCategory, mSortStr, mShowCompleted, mSearchFields, mShowOptions, bIncludePrivate, 
					sMapnificentWrapper, argsList, bGroupByStatus, bGroupByContacts, (m_lGroupBy==7), bShowOverdue, bNoDueDateIsToday);
			m_cLastQueryInfo = App.DB.m_cLastQueryInfo;
		}
    	// Cached header positions belong to the previous rows, so they are dropped for each new
    	// child cursor.
    	if(m_cTasksViewBinder != null)
    		m_cTasksViewBinder.resetHeaders();		
    	
    	// Keeps an already chosen pane record; only an unset one is replaced.
    	if(isTabletMode() == true && m_lViewRecordId <= 0)
    		m_lViewRecordId = getFirstNonPrivateRecordId(cursor);
	
		return cursor;
    }
    
    /**
     * Flips the show-completed preference, treating any non-zero value as on, so 1 becomes 0 and 0
     * becomes 1, then rebuilds the list.
     */
    protected void onShowCompleted()
    {
    	long lShowCompleted = App.getPrefLong("taskShowCompleted", 1);
    	if(lShowCompleted != 0)
    		lShowCompleted = 0;
    	else
    		lShowCompleted = 1;
    	
    	App.setPrefLong("taskShowCompleted", lShowCompleted);
    	
    	refreshList(true);
    }

    /**
     * Rebuilding, or having no cursor, closes the old group cursor and swaps a new one into the
     * adapter so fresh child cursors are built; otherwise the current cursor is requeried. Both
     * groups are expanded afterwards; errors are logged, not thrown.
     */
    @Override
    protected void refreshList(boolean rebuildCursor)
    {
        try
        {	
			Cursor cursor = getCursor();
			
			if(rebuildCursor == true || cursor == null)
			{
				if(cursor != null)
					cursor.close();
			
				cursor = buildGroupCursor();
			    if(cursor != null) 
			    {
			        ((SimpleCursorTreeAdapter)getExpandableListAdapter()).changeCursor(cursor);	
			        ((SimpleCursorTreeAdapter)getExpandableListAdapter()).notifyDataSetChanged();
			    }
			}
			else
				cursor.requery();
	
	    	// The tablet pane is redrawn for its current record after each refresh.
	    	if(isTabletMode() == true)
	    		showTabletViewRecord(m_lViewRecordId);
	
	        expandAllGroups();
        }
        catch(Exception ex)
        {
            Log.e(TAG, "refreshList()", ex);
        }
    }
    
	/**
	 * Column 14 equal to 1 marks a private task; a position outside the cursor counts as not
	 * private.
	 */
	@Override
	protected boolean isPrivate(int position) 
	{
		super.isPrivate(position);
		Cursor mCursor = getCursor();
		
		if(mCursor != null && mCursor.moveToPosition(position) == true)
			return (mCursor.getLong(14) == 1);
		else
			return false;				
	}
 
	/**
	 * Looks the task up in its own cursor, closed before returning; a missing task or a closed
	 * database gives false.
	 */
	@Override
	protected boolean isPrivate(long lRecordID) 
	{
		super.isPrivate(lRecordID);

		Cursor cursor = null;
		boolean bPrivate = false;
		
		if(App.DB != null)
			cursor = App.DB.getTask(lRecordID);
		
		if(cursor != null)
		{
			if(cursor.moveToFirst() == true)
			{
				if(cursor.getLong(14) == 1)
					bPrivate = true;
			}
			
			cursor.close();
		}
		
		return bPrivate;
	}

	/**
	 * Each no-argument sort method applies its sort and rebuilds the list at once.
	 */
	private void onSortSubject()
	{
		onSortSubject(true);
	}

	private void onSortPriority()
	{
		onSortPriority(true);
	}
	
	private void onSortDueDate()
	{
		onSortDueDate(true);
	}
		
	private void onSortStartDate()
	{
		onSortStartDate(true);
	}

	private void onSortCategory()
	{
		onSortCategory(true);
	}

	private void onSortStatus()
	{
		onSortStatus(true);
	}
	
	private void onSortAlarmDate()
	{
		onSortAlarmDate(true);
	}
	
	private void onSortPercentComplete()
	{
		onSortPercentComplete(true);
	}
	
	private void onSortProject()
	{
		onSortProject(true);
	}
	
	/**
	 * Each onSort method writes a primary and a secondary sort preference, some also a tertiary
	 * one. With false they only write, which buildCursor uses so no refresh starts while a query
	 * is being built.
	 */
	private void onSortSubject(boolean bChangeSortBy)
	{
		App.setPrefStr("taskPrimarySort", "subject");
    	App.setPrefStr("taskSecondarySort", "priority");
    	
		if(bChangeSortBy == true)
	    	refreshList(true);
	}

	/**
	 * Priority style 2 sorts by priority string, any other style by the numeric priority.
	 */
	private void onSortPriority(boolean bChangeSortBy)
	{
		long lStyle = CL_Tables.Tasks.getPriorityStyle();
		
		if(lStyle == 2)
			App.setPrefStr("taskPrimarySort", "priorityString");
		else
			App.setPrefStr("taskPrimarySort", "priority");
		
    	App.setPrefStr("taskSecondarySort", "subject");
    	
		if(bChangeSortBy == true)
	    	refreshList(true);
	}

	private void onSortDueDate(boolean bChangeSortBy)
	{
		// Choosing due date also writes subject as tertiary sort; buildCursor derives its own
		// tertiary key from the primary sort.
		App.setPrefStr("taskPrimarySort", "startTimestamp");
    	App.setPrefStr("taskSecondarySort", "priority");
    	App.setPrefStr("taskTertiarySort", "subject");
    	
		if(bChangeSortBy == true)
	    	refreshList(true);
	}

	private void onSortStartDate(boolean bChangeSortBy)
	{
		App.setPrefStr("taskPrimarySort", "startDate2");
    	App.setPrefStr("taskSecondarySort", "priority");
    	App.setPrefStr("taskTertiarySort", "subject");
    	
		if(bChangeSortBy == true)
	    	refreshList(true);
	}

	private void onSortCategory(boolean bChangeSortBy)
	{
		App.setPrefStr("taskPrimarySort", "clxcategory");
    	App.setPrefStr("taskSecondarySort", "subject");
    	
		if(bChangeSortBy == true)
	    	refreshList(true);
	}
	
	private void onSortStatus(boolean bChangeSortBy)
	{
		App.setPrefStr("taskPrimarySort", "status");
    	App.setPrefStr("taskSecondarySort", "priority");
    	
		if(bChangeSortBy == true)
	    	refreshList(true);
	}
	
	private void onSortAlarmDate(boolean bChangeSortBy)
	{
		App.setPrefStr("taskPrimarySort", "alarmDateTime");
    	App.setPrefStr("taskSecondarySort", "priority");
    	
		if(bChangeSortBy == true)
	    	refreshList(true);
	}

	private void onSortPercentComplete(boolean bChangeSortBy)
	{
		App.setPrefStr("taskPrimarySort", "percentComplete");
    	App.setPrefStr("taskSecondarySort", "startTimestamp");
    	
		if(bChangeSortBy == true)
	    	refreshList(true);
	}
	
	private void onSortProject(boolean bChangeSortBy)
	{
		App.setPrefStr("taskPrimarySort", "project");
    	App.setPrefStr("taskSecondarySort", "startTimestamp");
    	App.setPrefStr("taskTertiarySort", "subject");
    	
		if(bChangeSortBy == true)
	    	refreshList(true);
	}

	/**
	 * Uses the list's current cursor.
	 */
	protected long getFirstNonPrivateRecordId()
    {
    	return getFirstNonPrivateRecordId(getCursor());
    }
    
	/**
	 * Returns the id in column 0 of the first row whose column 14 is not 1, or 0 for a null or
	 * empty cursor.
	 */
	protected long getFirstNonPrivateRecordId(Cursor cursor)
    {
    	long lID = 0;
    	if(cursor == null)
    		return 0;
    	
    	if(cursor.moveToFirst() == true)
    	{
    		// If every row is private, moveToNext fails on the last row, the loop breaks and the
    		// cursor is after the last row, so 0 is returned.
    		while(cursor.getInt(14) == 1)
    		{
    			if(cursor.moveToNext() == false)
    				break;
    		}
    		
    		if(cursor.isAfterLast() == false)
    			lID = cursor.getLong(0);
    	}
    	
    	return lID;
    }
	
	/**
	 * Stores the new grouping, clears the header cache and points the binder at the grouped
	 * column. A primary sort on the grouped field is switched to subject without a refresh, the
	 * sort list is rebuilt without that field, and the list is rebuilt once at the end.
	 */
	@Override
	protected void onGroupBy()
	{
		super.onGroupBy();
		
    	String sPrimarySort = App.getPrefStr("taskPrimarySort", "startTimestamp");

    	// Saved before the binder reads m_lGroupBy in updateGroupByColumn.
    	App.setPrefLong("groupByTasks", m_lGroupBy);
		m_cTasksViewBinder.resetHeaders();
		m_cTasksViewBinder.updateGroupByColumn();
		
		if(sPrimarySort.equalsIgnoreCase("clxcategory") == true && m_lGroupBy == 2)
		{
			onSortSubject(false);
		} else if((sPrimarySort.equalsIgnoreCase("priority") == true || sPrimarySort.equalsIgnoreCase("priorityString") == true) && m_lGroupBy == 3) {
			onSortSubject(false);
		} else if(sPrimarySort.equalsIgnoreCase("status") == true && m_lGroupBy == 4) {
			onSortSubject(false);
		} else if(sPrimarySort.equalsIgnoreCase("startTimestamp") == true && m_lGroupBy == 6) {
			onSortSubject(false);
		} else if(sPrimarySort.equalsIgnoreCase("clxcategory") == true && m_lGroupBy == 2) {
			onSortSubject(false);
		}

		updateSortBy();

		refreshList(true);
	}

	
	/**
	 * Ids 0 to 8 are the m_lGroupBy values that buildCursor and updateGroupByColumn switch on.
	 */
	@Override
	protected Utility.SpinnerItem[] getGroupByItems()
	{
		super.getGroupByItems();
		
		ArrayList<Utility.SpinnerItem> items = new ArrayList<Utility.SpinnerItem>();
		
		items.add(new Utility.SpinnerItem(this.getString(R.string.None), 0));
		items.add(new Utility.SpinnerItem(this.getString(R.string.Location), 1));
		items.add(new Utility.SpinnerItem(this.getString(R.string.Category), 2));
		items.add(new Utility.SpinnerItem(this.getString(R.string.Priority), 3));
		items.add(new Utility.SpinnerItem(this.getString(R.string.field_status), 4));
		items.add(new Utility.SpinnerItem(this.getString(R.string.contacts), 5));
		items.add(new Utility.SpinnerItem(this.getString(R.string.Due_Date), 6));
		items.add(new Utility.SpinnerItem(this.getString(R.string.gtd_status), 7));
		items.add(new Utility.SpinnerItem(this.getString(R.string.field_project), 8));
		return items.toArray( new Utility.SpinnerItem[items.size()] ); 
	}

	
	/**
	 * Rebuilds the sort spinner without the field currently grouped by, then selects the entry
	 * matching the stored primary sort. A stored priorityString has no entry of its own, so the
	 * priority entry is matched for it; with no match the spinner keeps its default selection.
	 */
	protected void updateSortBy()
    {
		ArrayList<Utility.SpinnerItem> items = new ArrayList<Utility.SpinnerItem>();
    	String sPrimarySort          = App.getPrefStr("taskPrimarySort", "startTimestamp");

    	String sSecondarySort = null;
    	
    	if(sPrimarySort != null&& sPrimarySort.equalsIgnoreCase("priorityString") == true)
    		sSecondarySort = "priority";
    	
    	items.add(new Utility.SpinnerItem(getString(R.string.sort_by_subject), "subject"));
		if(m_lGroupBy != 3)
			items.add(new Utility.SpinnerItem(getString(R.string.sort_by_priority), "priority"));
		if(m_lGroupBy != 4)
			items.add(new Utility.SpinnerItem(getString(R.string.sort_by_status), "status"));
		if(m_lGroupBy != 6)
			items.add(new Utility.SpinnerItem(getString(R.string.sort_by_duedate), "startTimestamp"));
		items.add(new Utility.SpinnerItem(getString(R.string.sort_by_startdate), "startDate2"));
		items.add(new Utility.SpinnerItem(getString(R.string.sort_by_alarmdate), "alarmDateTime"));
		items.add(new Utility.SpinnerItem(getString(R.string.sort_by_percent_complete), "percentComplete"));
		if(m_lGroupBy != 2)
			items.add(new Utility.SpinnerItem(getString(R.string.sort_by_category), "clxcategory"));
		if(m_lGroupBy != 8)
			items.add(new Utility.SpinnerItem(getString(R.string.sort_by_project), "project"));

    	Utility.SpinnerItem[] sortByItems = items.toArray( new Utility.SpinnerItem[items.size()] );
    	
		// Refilling the spinner and the setSelection below can fire its listener, which ignores a
		// choice equal to the stored sort.
		Utility.fillSpinner(m_spSortBy, this, sortByItems);

		int iLen = m_spSortBy.getCount();

		for(int i = 0; i < iLen; i++)
		{
			Utility.SpinnerItem item = (Utility.SpinnerItem)m_spSortBy.getItemAtPosition(i);
			
			if(item.m_sId.equalsIgnoreCase(sPrimarySort) == true || (sSecondarySort != null && item.m_sId.equalsIgnoreCase(sSecondarySort) == true))
			{
				m_spSortBy.setSelection(i);
				break;
			}
		}
    }

	/**
	 * Creates the tree adapter on a fresh group cursor, attaches a new TasksViewBinder and this
	 * activity as filter provider, loads the category colors and expands both groups. Errors are
	 * logged and leave the previous list in place.
	 */
	protected void setupCursorAndListView()
    {
		try
		{
			Cursor cursor = null;
			
			if(App.DB != null)
			{
				cursor = buildGroupCursor();
				// In tablet mode a side pane is shown if none exists yet.
				if(isTabletMode() == true && m_cTabletActivity == null)
					showTabletViewRecord(m_lViewRecordId);
			}
			
			int iStyle                    = getStyle();
			int iPriorityColumn           = R.id.task_row_priority;
			
			// Priority style 0 shows an icon, so the priority column binds to the image view
			// instead of the text view.
			if(CL_Tables.Tasks.getPriorityStyle() == 0)
				iPriorityColumn = R.id.imageViewPriority;
			
			// The from and to arrays pair by index; clxcategory appears twice so it feeds both the
			// section header text and the header layout, each drawn by the binder.
			String[]	sFromArray = new String[] {"priority", "subject", "startTimestamp", 
					"clxcategory", "multiCategory", "alarmDateTime", 
					"clxcategory", "completed", "rrule", "multiContactNames"};
	
			int[]		iToArray = new int[] {iPriorityColumn, R.id.task_row_subject, R.id.task_row_duedate, 
					                          R.id.task_row_section_header, R.id.CategoryLineViewCategory, 
					                          R.id.task_row_image_alarm, R.id.LinearLayoutHeaderMain, R.id.imageViewStatus, 
							  				  R.id.task_row_image_recur, R.id.task_row_contacts};

			// Group rows bind only the name column; child rows use task_row and the arrays above.
			m_cursorTreeAdapter = new TasksTreeCursorAdapter(this.getContext(),
                    cursor,
                    R.layout.task_group_row,
                    new String[] { GROUP_FIELD_NAME },
                    new int[] { R.id.textViewHeaderName },
                    R.layout.task_row,
                    sFromArray, 
                    iToArray
            );
			
	    	// Created before setListAdapter so its listeners already exist when the first child
	    	// views are inflated.
	    	m_cTasksViewBinder = new TasksViewBinder(iStyle);
		    m_cursorTreeAdapter.setViewBinder(m_cTasksViewBinder);
		    // Text filtering on the adapter calls runQuery on this activity.
		    m_cursorTreeAdapter.setFilterQueryProvider(this);
    		setListAdapter(m_cursorTreeAdapter);
	
		    setupRightLeftSwipeListener();
	
	        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
	
			// Category colors are loaded after the adapter; the binder reads them when rows are
			// bound.
			if(App.DB != null)
				m_hashCategoryInfo = App.DB.getCategoryListMap();
			
	        expandAllGroups();
		} 
		catch(Exception ex)
		{
			Log.e(TAG, "setupCursorAndListView()", ex);
		}    	
    }

	/**
	 * Offers status (entry 0) or due date (entry 1) for the tapped row; a result must hold exactly
	 * one entry or nothing happens.
	 */
	protected void onChangeStatusDate(final int iPosition)
	{
		showGenericSelection(new GenericOptionList.GenericOption[]{
				new GenericOptionList.GenericOption(0L, getString(R.string.change_status)),
				new GenericOptionList.GenericOption(1L, getString(R.string.change_duedate))}, 
				null, false, new BaseActivity.SelectionDlgCallback() {
			public void onResult(ArrayList<Object> arrayResults, boolean[] bChecked, int iIncludeSharedCategories) {
				if(arrayResults != null && arrayResults.size() == 1)
				{
					GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arrayResults.get(0);
					
					if(option != null)
					{
						switch((int)option.m_lID)
						{
						case 0:
							onChangeStatus(iPosition);
							break;
						case 1:
							onChangeDueDate(iPosition);
							break;
						}
					}
				}
			}
			
			public void onCancel()
			{
			}
		});
	}
	
	/**
	 * Prefills a text dialog with the status in column 10 and saves any non-empty answer with a
	 * header reset and requery; an empty answer changes nothing.
	 */
	protected void onChangeStatus(int iPosition)
	{
		Cursor cursor   = getCursor();
		long   lID      = 0;
		String sStatus  = null;
		
		if(cursor.moveToPosition(iPosition) == true)
		{
			lID     = cursor.getLong(0);
			sStatus = cursor.getString(10);
		}
		
		final long lTaskID = lID;
		
		showTextInputDialog(getString(R.string.app_name), getString(R.string.change_status), sStatus, null, 
				new TextInputDialog.OnTextInputListener() {
			public void onResult(String sText, boolean bResult) {
				ContentValues cv = new ContentValues();
				
				if(sText != null && sText.length() > 0)
				{
					cv.put("status", sText);
					App.DB.updateTask(lTaskID, cv);
					
					if(m_cTasksViewBinder != null)
						m_cTasksViewBinder.resetHeaders();
					
					getCursor().requery();
					notifyDataSetChanged();
					onUserChangedRecord(3, lTaskID);
				}
			}
		});
	}
	
	/**
	 * Opens a date picker at the row's due date from column 4. The picked value is moved from the
	 * local zone to UTC keeping its wall-clock time, passed through verifyUntimedDateInUTC and
	 * saved as startTimestamp with a new modifiedHH.
	 */
	protected void onChangeDueDate(int iPosition)
	{
		Cursor cursor        = getCursor();
		long   lID           = 0;
		long   lDueDate      = 0;
		long   lStartDate    = 0;
		
		if(cursor.moveToPosition(iPosition) == true)
		{
			lID        = cursor.getLong(0);
			lDueDate   = cursor.getLong(4);
			lStartDate = cursor.getLong(22);
		}
		
		final long lRecStartDate = lStartDate;
		final long lTaskID       = lID;
		
		showDatePickerDialog(lDueDate, new BaseActivity.DatePickerDialogCallback() {
			public void onResult(long lDate) {
				long lNewDate = ClSqlDatabase.changeTimeZoneAndKeepTime(lDate, TimeZone.getDefault().getID(), "UTC");
				ContentValues cv = new ContentValues();
				
				lNewDate = Utility.verifyUntimedDateInUTC(lNewDate);
				cv.put("startTimestamp", lNewDate);
				
				// A task with a non-zero column 22 gets the same value as its recurrence start.
				if(lRecStartDate != 0)
					cv.put("recurrenceStartDate", lNewDate);
				
				cv.put("modifiedHH", System.currentTimeMillis());
				App.DB.updateTask(lTaskID, cv);
				
				if(m_cTasksViewBinder != null)
					m_cTasksViewBinder.resetHeaders();
				
				getCursor().requery();
				notifyDataSetChanged();
				onUserChangedRecord(3, lTaskID);
			}
		});
	}
	
	/**
	 * Splits the category list in column 9 into an array; null when the row cannot be reached.
	 */
	@Override
	protected String[] getCategories(int iPosition)
	{
		Cursor cursor = getCursor();
		
		if(cursor != null && cursor.moveToPosition(iPosition) == true)
			return CL_Tables.Categories.categoriesToArray(cursor.getString(9));
		
		return null;
	}
	
	/**
	 * Saves the normalized category list and its first entry as main category, stamps modifiedHH,
	 * then requeries without a rebuild and reports the change.
	 */
	@Override
	protected void onChangeRecordCategories(int iPosition, String[] sCategoriesArray)
	{
		Cursor        cursor      = getCursor();
		ContentValues cv          = new ContentValues();
		String        sCategories = CL_Tables.Categories.arrayToCategories(sCategoriesArray);
		
		if(cursor != null && cursor.moveToPosition(iPosition) == true)
		{
			long lID = cursor.getLong(0);
			
			cv.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategories));
			cv.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategories));
			cv.put("modifiedHH", System.currentTimeMillis());
			App.DB.updateTask(lID, cv);
			
			refreshList(false);
			onUserChangedRecord(3, lID);
		}
	}
	
	/**
	 * Requeries first so the row at the clicked position holds current data, then appends the new
	 * category to the row's normalized list and normalizes the result again before saving.
	 */
	@Override
	protected void onCategoryAdd(String sCategory)
	{
		Cursor        cursor = getCursor();
		ContentValues cv     = new ContentValues();
		
		if(cursor != null)
		{
			cursor.requery();
			
			if(cursor.moveToPosition(m_iCategoryClickedPosition) == true)
			{
				long   lID         = cursor.getLong(0);
				String sCategories = CL_Tables.Categories.getNormalizedCategoryList(
						CL_Tables.Categories.getNormalizedCategoryList(cursor.getString(9)) + sCategory);
				
				cv.put("multiCategory", sCategories);
				cv.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategories));
				cv.put("modifiedHH", System.currentTimeMillis());
				App.DB.updateTask(lID, cv);
				
				refreshList(false);
				onUserChangedRecord(3, lID);
			}
		}
	}
	
	/**
	 * Returns the first ";"-separated entry of column 15 as a contact id, or 0 when the row or
	 * entry is missing.
	 */
	@Override
	protected long getContactID(int iPosition)
	{
		Cursor cursor        = getCursor();
		String sFirstContact = null;
		
		if(cursor.moveToPosition(iPosition) == true)
			sFirstContact = CL_Tables.getFirstEntryInList(cursor.getString(15), ";");
		
		if(sFirstContact != null && sFirstContact.length() > 0)
			return Long.parseLong(sFirstContact);
		
		return 0;
	}
	
	/**
	 * Opens a map for the location text in column 7 when the row has one.
	 */
	@Override
	protected void onSwipeMap(int iPosition)
	{
		Cursor cursor    = getCursor();
		String sLocation = null;
		
		if(cursor != null && cursor.moveToPosition(iPosition) == true)
			sLocation = cursor.getString(7);
		
		if(sLocation != null && sLocation.length() > 0)
			launchMap(sLocation);
	}
	
	/**
	 * Title text for the context menu: empty when no record is selected or the adapter is missing,
	 * otherwise the subject of that group's child row, masked when private; lookup errors are
	 * logged and give the empty name.
	 */
	@Override
	protected String getContextMenuSelectionName()
	{
		String sName = "";
		
		if(m_iContextRecordPosition < 0)
			return "";
		
		if(m_cursorTreeAdapter == null)
			return "";
		
		try
		{
			Cursor cursor = m_cursorTreeAdapter.getChild(m_iGroupPos, m_iContextRecordPosition);
			
			if(cursor == null)
				return "";
			
			sName = getRecordName(cursor);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "getContextMenuSelectionName()", ex);
		}
		
		return sName;
	}
	
	/**
	 * Subject from column 1, replaced by asterisks when masking is on and column 14 marks the task
	 * private.
	 */
	protected String getRecordName(Cursor cursor)
	{
		String sName = cursor.getString(1);
		
		if(m_bMaskPrivate == true && cursor.getInt(14) == 1)
			return "*****";
		
		return sName;
	}

	/**
	 * Tree adapter whose child cursors come from buildCursor by group id; the three constructors
	 * only forward to the matching SimpleCursorTreeAdapter constructor.
	 */
	protected class TasksTreeCursorAdapter extends SimpleCursorTreeAdapter 
	{
	    public TasksTreeCursorAdapter(Context context, Cursor cursor,
	            int collapsedGroupLayout, int expandedGroupLayout, String[] groupFrom,
	            int[] groupTo, int childLayout, int lastChildLayout,
	            String[] childFrom, int[] childTo) {
			super(context, cursor, collapsedGroupLayout, expandedGroupLayout,
					groupFrom, groupTo, childLayout, lastChildLayout, childFrom,
					childTo);
			
		}
	    
	    public TasksTreeCursorAdapter(Context context, Cursor cursor,
	            int collapsedGroupLayout, int expandedGroupLayout,
	            String[] groupFrom, int[] groupTo, int childLayout,
	            String[] childFrom, int[] childTo) {
			super(context, cursor, collapsedGroupLayout, expandedGroupLayout,
				groupFrom, groupTo, childLayout, childFrom,
				childTo);
		}
	
	    public TasksTreeCursorAdapter(Context context, Cursor cursor,
	            int groupLayout, String[] groupFrom, int[] groupTo,
	            int childLayout, String[] childFrom, int[] childTo) {
			super(context, cursor, groupLayout, groupFrom, groupTo,
				childLayout, childFrom, childTo);
		}
	
	    /**
	     * The adapter positions groupCursor on one group, whose id column picks daily or master
	     * mode; any other id gives null and an empty group.
	     */
	    @Override
	    protected Cursor getChildrenCursor(Cursor groupCursor) 
	    {
	    	Cursor cursor = null;
	    	
	    	long lGroupID = groupCursor.getLong(COL_GROUP_ID);
	    	
	    	if(lGroupID == GROUP_ID_DAILY_TASKS)
	    	{
	    		cursor = buildCursor(null, MODE_DAILY_TASKS);
	    	}
	    	else if(lGroupID == GROUP_ID_MASTER_TASKS)
	    	{
	    		cursor = buildCursor(null, MODE_MASTER_TASKS);
	    	}

	        return cursor;
	    }
	    
        /**
         * Runs only when a row view is inflated: it sets text styles and fonts, sizes the category
         * strip and its tap area to the measured height of the text lines, and attaches the shared
         * listeners. Per-row data goes into tags in bindChildView, since a view is reused for many
         * rows.
         */
        @Override
        public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) 
        {
	    	View v = super.newChildView(context, cursor, isLastChild, parent);

			((TextView)v.findViewById(R.id.task_row_subject)).setTextAppearance(TasksListActivityPlanPlus.this.getContext(), getStyle());
			((TextView)v.findViewById(R.id.task_row_priority)).setTextAppearance(TasksListActivityPlanPlus.this.getContext(), getStyle());
			((TextView)v.findViewById(R.id.task_row_duedate)).setTextAppearance(TasksListActivityPlanPlus.this.getContext(), getStyleSmall());
	    	
			BaseActivity.updateAllFonts((ViewGroup)v);
			
			View viewLines = v.findViewById(R.id.LinearLayoutLines);
			
			// Measuring unbounded gives the lines block its natural height; a zero result leaves
			// the layout heights unchanged.
			viewLines.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
			int iHeight = viewLines.getMeasuredHeight();
			if(iHeight > 0)
			{
				ViewGroup.LayoutParams layoutParams;
				layoutParams = v.findViewById(R.id.CategoryLineViewCategory).getLayoutParams();
				layoutParams.height = iHeight;
	
				layoutParams = v.findViewById(R.id.ViewCategoryClickable).getLayoutParams();
				layoutParams.height = iHeight;
			}
			
			v.findViewById(R.id.ViewStatusDateClickable).setOnClickListener(m_cOnClickListenerStatusDate);
			v.findViewById(R.id.task_row_priority).setOnClickListener(m_cOnClickListenerPriority);
			v.findViewById(R.id.imageViewStatus).setOnClickListener(m_cOnClickListenerStatus);
		    
	        return v;
        }
        
        @Override
        public View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) 
        {
	    	View v = super.newGroupView(context, cursor, isExpanded, parent);
	    	return v;
        }
        
        /**
         * Tags are refreshed on every bind: the row and the status-date area carry the cursor
         * position, the priority and status views the task id from column 0.
         */
        @Override
        protected void bindChildView(View v, Context context, Cursor c, boolean isLastChild) 
        {
	    	super.bindChildView(v, context, c, isLastChild);
	    	
	    	// The click listeners cast these tags to Integer for positions and Long for ids, so
	    	// the tag types must stay as set here.
	    	v.setTag(Integer.valueOf(c.getPosition()));
	    	v.findViewById(R.id.ViewStatusDateClickable).setTag(Integer.valueOf(c.getPosition()));
			v.findViewById(R.id.task_row_priority).setTag(Long.valueOf(c.getLong(0)));
	    	v.findViewById(R.id.imageViewStatus).setTag(Long.valueOf(c.getLong(0)));
	    }
	
        @Override
	    protected void bindGroupView(View v, Context context, Cursor cursor, boolean isLastChild) {
	    	super.bindGroupView(v, context, cursor, isLastChild);
	    }
	}	

	/**
	 * Decides how each child column is displayed and draws group headers inside the first row of
	 * each group. m_hashHeaders maps an upper-cased group label to the position of that group's
	 * first row; it is filled lazily and must be cleared by resetHeaders whenever rows may have
	 * moved.
	 */
	class TasksViewBinder implements SimpleCursorTreeAdapter.ViewBinder
	{
	    /**
	     * All four due formats share the same pattern; only the UTC ones get an explicit time zone
	     * in the constructor.
	     */
	    private ClxSimpleDateFormat mDueDateFormatUTC           = null;
	    private ClxSimpleDateFormat mDueDateFormatYearUTC       = null;
	    private ClxSimpleDateFormat mDueDateFormatLocal         = null;
	    private ClxSimpleDateFormat mDueDateFormatYearLocal     = null;
	    private ClxSimpleDateFormat mDueDateFormatDOWUTC		= null;
	    /**
	     * Midnight UTC of the local calendar date at construction; due dates below it count as
	     * overdue.
	     */
	    private long                mFirstMinuteOfToday			= 0;
	    protected int				m_iStyle              		= 0;
	    protected int				m_iStyleSmall               = 0;
	    /**
	     * Cursor column header labels come from; -1 means no grouping and -2 GTD grouping.
	     */
	    private int					m_iGroupByColumn       		= -1;
	    private long			    m_iPriorityStyle        	= 0;
	    private DisplayMetrics		m_dm						= null;

	    /**
	     * Category tap listeners; setViewValue picks one of them per row according to the
	     * combined-tap flag.
	     */
	    protected View.OnClickListener m_cOnClickListenerCategory   = null;
	    protected View.OnClickListener m_cOnClickListenerCategoryCompletion   = null;


	    private long               m_lTodayTime        		= 0;
	    private long               m_lIncludeDOWMaxTime        = 0;
	    
	    /**
	     * Keys are group labels in upper case so lookups ignore case, matching the
	     * equalsIgnoreCase comparison in the backward search.
	     */
	    public Hashtable<String, Integer> m_hashHeaders = new Hashtable<String, Integer>();
	
	    /**
	     * Prepares the date formats, today's reference times and every row click listener, several
	     * of which are stored in fields of the outer activity.
	     */
	    TasksViewBinder(int iStyle)
	    {
			mDueDateFormatUTC             = new ClxSimpleDateFormat("MMM d");
			mDueDateFormatYearUTC         = new ClxSimpleDateFormat("MMM d");
			mDueDateFormatLocal           = new ClxSimpleDateFormat("MMM d");
			mDueDateFormatYearLocal       = new ClxSimpleDateFormat("MMM d");
			mDueDateFormatDOWUTC 		  = new ClxSimpleDateFormat("EEE");
			
			// Calculate the first minute of today
			Calendar calFirstMinuteOfToday     = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Calendar curTime                   = Calendar.getInstance();
			
			calFirstMinuteOfToday.set(Calendar.YEAR,         curTime.get(Calendar.YEAR));
			calFirstMinuteOfToday.set(Calendar.MONTH,        curTime.get(Calendar.MONTH));
			calFirstMinuteOfToday.set(Calendar.DAY_OF_MONTH, curTime.get(Calendar.DAY_OF_MONTH));
			calFirstMinuteOfToday.set(Calendar.HOUR_OF_DAY,  0);
			calFirstMinuteOfToday.set(Calendar.MINUTE,       0);
			calFirstMinuteOfToday.set(Calendar.SECOND,       0);
			calFirstMinuteOfToday.set(Calendar.MILLISECOND,  0);

			// Built from the local year, month and day set on a UTC calendar, so it is 00:00 UTC
			// of the local date.
			mFirstMinuteOfToday = calFirstMinuteOfToday.getTimeInMillis();
			// Truncates to whole seconds; milliseconds are already 0, so the value does not
			// change.
			mFirstMinuteOfToday = (mFirstMinuteOfToday / 1000) * 1000;
		
	        mDueDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
	        mDueDateFormatYearUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
	        mDueDateFormatDOWUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
	        // Starts with an empty header cache before any row is bound.
	        resetHeaders();
			
			setStyle(iStyle);
			updateGroupByColumn();
			
			// The checkbox tag holds the row position set in setViewValue; the new checked state
			// is passed as the wanted completion.
			m_cOnClickListenerCompleted = new View.OnClickListener() {
				public void onClick(View view) {
					CheckBox checkbox          = (CheckBox)view;
			        int iPosition              = (Integer) view.getTag();
			       
					onComplete(iPosition, checkbox.isChecked());
				}
			};
	
			// The status-date area opens the status-or-date choice for its row position.
			m_cOnClickListenerStatusDate = new View.OnClickListener() {
				public void onClick(View v) {
					int iPosition   = ((Integer) v.getTag());
			       
		        	onChangeStatusDate(iPosition);
				}
			};
	
			// Priority and status taps carry the task id, not a position.
			m_cOnClickListenerPriority = new View.OnClickListener() {
				public void onClick(View v) {
					long lTaskId = ((Long) v.getTag());
			       
		        	onChangePriority(lTaskId);
				}
			};
	
			m_cOnClickListenerStatus  = new View.OnClickListener() {
				public void onClick(View v) {
					long lTaskId = ((Long) v.getTag());
			       
		        	onStatusClick(lTaskId);
				}
			};
			
			m_iPriorityStyle = CL_Tables.Tasks.getPriorityStyle();
			m_dm = App.getDisplayMetrics(getContext());
				
			// Both category listeners read the row position tagged on the tap area.
			m_cOnClickListenerCategory           = new View.OnClickListener() {
				public void onClick(View v) {
		            int iPosition           = (Integer) v.getTag();
		
					onCategoryViewClick(iPosition);
				}};
				
			m_cOnClickListenerCategoryCompletion   = new View.OnClickListener() {
				public void onClick(View v) {
		            int iPosition           = (Integer) v.getTag();
		
					onCategoryCompletionViewClick(iPosition);
				}};
			
			// m_lTodayTime keeps the same midnight; the calendar is then moved 14 days ahead to
			// 12:00 UTC for m_lIncludeDOWMaxTime.
			m_lTodayTime = calFirstMinuteOfToday.getTimeInMillis();
			calFirstMinuteOfToday.add(Calendar.DAY_OF_MONTH, 14);
	        calFirstMinuteOfToday.set(Calendar.HOUR_OF_DAY, 12);
	        
			m_lIncludeDOWMaxTime = calFirstMinuteOfToday.getTimeInMillis();	    
	    }
	    
	    /**
	     * Stores the main style and picks the small style from the current display size, falling
	     * back to the business small style for any other size.
	     */
	    public void setStyle(int iStyle)
	    {
	    	m_iStyle = iStyle;
	    	
	    	switch(m_iDisplaySizeID)
			{
			case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
				m_iStyleSmall = R.style.DelightfulTheme_Small;
				break;
			case DisplaySize.DISPLAYSIZE_BUSINESS:
				m_iStyleSmall = R.style.BusinessTheme_Small;
				break;
			case DisplaySize.DISPLAYSIZE_TYPEA:
				m_iStyleSmall = R.style.TypeATheme_Small;
				break;
			default:
				m_iStyleSmall = R.style.BusinessTheme_Small;
				break;
			}
	    }
	    
	    /**
	     * Binds one column of a child row and returns true for every child so the adapter's
	     * default binding is skipped. Header views show only on a group's first row, found through
	     * getGroupBy labels; other views are styled by theme, overdue state, privacy and the alarm
	     * or percent flags, and any text view left unhandled gets the column text.
	     */
	    public boolean setViewValue(View v, Cursor c, int columnIndex) 
	    {
	    	boolean    bHandled  = false;
	    	
	    	// Group rows have only the id and name columns
	    	if(c.getColumnCount() == 2)
	    		return false;
	
			// Default header color, replaced by the category color when grouping by category.
			int       iBackground   = getContext().getResources().getColor(R.color.groupby_header);
			long      lFlags        = c.getLong(14);
			boolean   bPrivate      = lFlags == 1;
			TextView  txtView       = null;
			
			if(v instanceof TextView)
				txtView = (TextView)v;
			
			// Second-line fields take the secondary text color of the white or black theme.
			if(v.getId() == R.id.task_row_status_text || v.getId() == R.id.task_row_location ||
					 v.getId() == R.id.task_row_link || v.getId() == R.id.task_row_duedate)
			{
		        if(m_iThemeID == R.style.CLTheme_White)
		        	txtView.setTextColor(getResources().getColor(R.color.list_second_line_themewhite));
		        else
		        	txtView.setTextColor(getResources().getColor(R.color.list_second_line_themeblack));
			}
			
			// With -1 there is no grouping, so the header views are hidden below; -2 is GTD
			// grouping, whose label comes from the last column instead of a set one.
			if(m_iGroupByColumn >= 0 || m_iGroupByColumn == -2)
			{
				if(v.getId() == R.id.task_row_section_header || v.getId() == R.id.LinearLayoutHeaderMain)
				{
					String  sCategory        = null; 
					Integer iCategoryRow     = null;
					
					sCategory    = getGroupBy(c);
					// A cached position means the group's first row is already known and no search
					// is needed.
					iCategoryRow = m_hashHeaders.get(sCategory.toUpperCase());
				
					int iCurrentCursorPosition = c.getPosition();
					
					// Find the first row of this group and remember it
					if(iCategoryRow == null)
					{
						// Walks back until the label changes; the row after that starts the group,
						// and reaching the top gives 0. With labels A, A, B, B at positions 0 to
						// 3, binding position 3 stops at 1 and stores 2 for B.
						while(c.moveToPrevious() == true)
						{
							if(getGroupBy(c).equalsIgnoreCase(sCategory) == false)
							{
								iCategoryRow = c.getPosition() + 1;
								break;
							}
						}
						
						if(iCategoryRow == null)
							iCategoryRow = Integer.valueOf(0);
						
						// The search moved the shared cursor, so it is put back before this row's
						// other columns are read.
						c.moveToPosition(iCurrentCursorPosition);
						m_hashHeaders.put(sCategory.toUpperCase(), iCategoryRow);
					}
	
					// Only the group's first row shows the header; all later rows hide it.
					if(iCategoryRow != null && iCurrentCursorPosition == iCategoryRow.intValue())
					{
						int iColor = iBackground; 
						
						// Category grouping (2) colors the header by category and gives the layout
						// a derived border color; the no-category name becomes blank here and then
						// the localized placeholder below.
						if(m_lGroupBy == 2)
						{
							sCategory = c.getString(m_iGroupByColumn);
							if(sCategory != null && sCategory.equalsIgnoreCase(m_sNoCategoryName) == true)
								sCategory = "";
								
							iBackground  = getCategoryColor(sCategory);
							iColor       = CL_Tables.Categories.borderColor(iBackground);
						}
						
						if(sCategory == null || sCategory.length() == 0)
						{
							int iGroupByColumn = m_iGroupByColumn;
							
							if(iGroupByColumn == 2)
								sCategory = getString(R.string.no_category);
							else if(iGroupByColumn == 7)
								sCategory = getString(R.string.no_location);
							else if(iGroupByColumn == 3)
								sCategory = getString(R.string.no_priority);
							else if(iGroupByColumn == 10)
								sCategory = getString(R.string.no_status);
							else if(iGroupByColumn == 16)
								sCategory = getString(R.string.no_contacts);
							else if(iGroupByColumn == 20)
								sCategory = getString(R.string.no_project);
						}
	
						v.setVisibility(TextView.VISIBLE);
						
						if(txtView != null)
						{
							// Header text contrasts with its background: white on a dark color,
							// black on a light one.
							if(CL_Tables.Categories.isColorDark(iBackground))
								txtView.setTextColor(Color.WHITE);
							else
								txtView.setTextColor(Color.BLACK);
								
							txtView.setText(sCategory);
							txtView.setBackgroundColor(iBackground);
						}
						else
							v.setBackgroundColor(iColor);
					}
					else
					{
						v.setVisibility(TextView.GONE);
					}
					
					bHandled = true;
				}
			}
			else if(v.getId() == R.id.task_row_section_header || v.getId() == R.id.LinearLayoutHeaderMain)
			{
				v.setVisibility(View.GONE);
				bHandled = true;
			}
			
			if(bHandled == false)
			{
				// Subject and priority text turn red when the untimed due date is set and earlier
				// than today's UTC midnight, else white on the black theme and black otherwise.
				if(v.getId() == R.id.task_row_subject || v.getId() == R.id.task_row_priority)
				{
					long lDueDate = c.getLong(4);

					lDueDate = Utility.verifyUntimedDateInUTC(lDueDate);
				
					if(lDueDate != 0 && lDueDate < mFirstMinuteOfToday)
				        txtView.setTextColor(Color.RED);
					else if(m_iThemeID == R.style.CLTheme_Black)
				        txtView.setTextColor(Color.WHITE);
					else
				        txtView.setTextColor(Color.BLACK);
				}
				
				// Column 4 shows the alarm time from column 8 when sorting by alarm date,
				// otherwise the due date; zero shows nothing, a masked private row shows
				// asterisks, and a formatting error shows "err".
				if(columnIndex == 4)
				{
					try
					{
						long lDueDate = 0;
						ClxSimpleDateFormat dateFormatLocal;
						ClxSimpleDateFormat dateFormatYear;
						
						// Alarm times use the formats with no zone set in the constructor, due
						// dates the UTC ones.
						if(bShowAlarmInsteadOfDueDate == true)
						{
							lDueDate         = c.getLong(8);
							dateFormatLocal  = mDueDateFormatLocal;
							dateFormatYear   = mDueDateFormatYearLocal;
						}
						else
						{
							lDueDate         = Utility.verifyUntimedDateInUTC(c.getLong(4));
							dateFormatLocal  = mDueDateFormatUTC;
							dateFormatYear   = mDueDateFormatYearUTC;
						}
						
						if(lDueDate != 0)
						{
							String sDate = null;
							Calendar cal = Calendar.getInstance();
							int iDateYear = cal.get(Calendar.YEAR);
							
							cal.setTimeInMillis(lDueDate);
							if(iDateYear == cal.get(Calendar.YEAR))
								sDate = dateFormatLocal.format(lDueDate);
							else
								sDate = dateFormatYear.format(lDueDate);
								
						    sDate   = Utility.getString(getString(R.string.task_list_due_at), dateFormatLocal.format(new Date(lDueDate)));
	
						    txtView.setText(bPrivate == true && m_bMaskPrivate == true && sDate != null && sDate.length() > 0 ? "*****" : sDate);
						}
						else
							txtView.setText("");
					} 
					catch(Exception ex)
					{
						Log.e(TAG, "Task Due Date failed", ex);

						if(txtView != null)
							txtView.setText("err");
					}
					
					bHandled = true;
				}
				else if(columnIndex == 10)
				{
					String sStatus = null;
					
					if(bShowPercentInsteadOfStatus == true)
						sStatus = c.getInt(11) + "%";
					else
						sStatus = c.getString(columnIndex);
						
					if(sStatus != null && (sStatus.equalsIgnoreCase("Not Started") == true || 
							sStatus.equalsIgnoreCase(getString(R.string.status_not_started)) == true))
						sStatus = "";
						
					txtView.setText(sStatus);
					
					bHandled = true;
				} 
				else if(columnIndex == 3) 
				{  
					// Priority style 0 shows an icon: 1 high, 3 low, and none for 2 or any other
					// value; its size follows the display size as described below.
					int iPriorityNumber = (int)c.getLong(3);
					
					if(m_iPriorityStyle == 0)
					{
						ImageView imageView    = (ImageView)v;
						int       iPriority    = 0;
						int       iImageSize   = 0;
						
						if(iPriorityNumber == 1)
							iPriority = R.drawable.priority_high;
						else if(iPriorityNumber == 2)
							iPriority = 0;
						else if(iPriorityNumber == 3)
							iPriority = R.drawable.priority_low;
						
						if(iPriority == 0)
							imageView.setVisibility(ImageView.GONE);
						else
						{
							imageView.setVisibility(ImageView.VISIBLE);
							imageView.setImageDrawable(getResources().getDrawable(iPriority));
						}
						
						// The icon size is given in dp and scaled by screen density. With a
						// density of 2.0, display sizes DISPLAYSIZE_DELIGHTFUL, DISPLAYSIZE_BUSINESS and DISPLAYSIZE_TYPEA give 52, 40 and 28 pixels, and
						// any other size uses 26 dp.
						iImageSize = (int)(26 * m_dm.density);
						
						switch(m_iDisplaySizeID)
						{
						case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
							iImageSize = (int)(26 * m_dm.density);
							break;
						case DisplaySize.DISPLAYSIZE_BUSINESS:
							iImageSize = (int)(20 * m_dm.density);
							break;
						case DisplaySize.DISPLAYSIZE_TYPEA:
							iImageSize = (int)(14 * m_dm.density);
							break;
						}
						
						imageView.getLayoutParams().width = iImageSize;
						imageView.getLayoutParams().height = iImageSize;
					}
					else
					{
						// Other styles show getPrioritySymbol text, with column 12 as the priority
						// string.
						txtView.setText(getPrioritySymbol(iPriorityNumber, c.getString(12)));
						txtView.setVisibility(TextView.VISIBLE);
					}

					bHandled = true;		            
				} else if(v.getId() == R.id.CategoryLineViewCategory) {
					String sCategory = c.getString(columnIndex);
					CategoryLineView categoryLine  = (CategoryLineView)v;
					String[] sColorsArray          = null;
					ArrayList<Integer> arrayColors = new ArrayList<Integer>();
					
					sColorsArray = CL_Tables.Categories.categoriesToArray(sCategory);
					if(sColorsArray != null && sColorsArray.length > 0)
					{
						for(int i = 0; i < sColorsArray.length; i++)
						{
							sCategory = sColorsArray[i];
							arrayColors.add(getCategoryColor(sCategory));
						}
					}
					else
						arrayColors.add(getCategoryColor(""));
					
					categoryLine.setColors(arrayColors);
					View clickableView = ((View)v.getParent()).findViewById(R.id.ViewCategoryClickable);
					
					if(m_bCombineTapZoneCategoryCompletion == true)
						clickableView.setOnClickListener(m_cOnClickListenerCategoryCompletion);
					else
						clickableView.setOnClickListener(m_cOnClickListenerCategory);
					
					clickableView.setTag(Integer.valueOf(c.getPosition()));
					
		            bHandled = true;  
				} else if(v.getId() == R.id.task_row_image_alarm) {
					long lRemindeAt = c.getLong(columnIndex); 
					v.setVisibility(lRemindeAt != 0 ? View.VISIBLE : View.GONE);
				} else if(v.getId() == R.id.task_row_image_recur) {
		            String sRRule = c.getString(21);
					v.setVisibility(sRRule != null && sRRule.length() > 1 ? View.VISIBLE : View.GONE);
		        } else if(v.getId() == R.id.imageViewStatus) {
		        	int     iCompleted  = c.getInt(5);
		        	String  sStatus     = c.getString(10);
		        	int     iStatus     = CL_Tables.Tasks.getStatus(getContext(), sStatus);
		        	int     iImage      = 0;
		        	
		        	if(iCompleted == 1)
		        		iImage = R.drawable.taskstatus_complete;
		        	else if(iStatus == 2)
		        		iImage = R.drawable.taskstatus_inprogress;
		        	else if(iStatus == 4)
		        		iImage = R.drawable.taskstatus_delegated;
		        	else if(iStatus == 5)
		        		iImage = R.drawable.taskstatus_forward;

		        	((ImageView)v).setImageResource(iImage);
				} else if(v.getId() == R.id.task_row_contacts) {
					// The contacts icon shows when column 16 holds any text.
					String sContacts  = c.getString(16);
					boolean bVisible  = (sContacts != null && sContacts.length() > 0);
					((ImageView)v).setVisibility(bVisible == true ? View.VISIBLE : View.GONE);
				} else if(v.getId() == R.id.task_row_image) {
					// Combined icon: recurrence with alarm, recurrence alone or alarm alone, in
					// theme-matched variants; with neither the image is hidden.
					long lRemindeAt = c.getLong(columnIndex); 
					int  iImage     = 0;
					ImageView imageView = (ImageView) v;
					String sRRule = c.getString(21);
					
					if(lRemindeAt > 0 && sRRule != null && sRRule.length() > 1)
					{
			        	if(m_iThemeID == R.style.CLTheme_White)
			        		iImage = R.drawable.recur28black_alarm;
			        	else
			        		iImage = R.drawable.recur28white_alarm;
					}
					else if(sRRule != null && sRRule.length() > 1)
					{
			        	if(m_iThemeID == R.style.CLTheme_White)
			        		iImage = R.drawable.recur28black;
			        	else
			        		iImage = R.drawable.recur28white;
					}
					else if(lRemindeAt > 0)
		        		iImage = R.drawable.alarm28;
					
					if(iImage > 0)
					{
						imageView.setImageDrawable(getResources().getDrawable(iImage));
						imageView.setVisibility(View.VISIBLE);
					}
					else
						imageView.setVisibility(View.GONE);
				} else if (v.getId() == R.id.CheckBoxCompleted) {
		            if (c.getInt(5) == 1)
		            	((CheckBox)v).setChecked(true);
		            else
		            	((CheckBox)v).setChecked(false);
		
		            v.setTag(Integer.valueOf(c.getPosition()));
		            
		            View parentView = (View)v.getParent();
		            // With the combined tap zone the whole parent opens the combined menu;
		            // otherwise the box itself toggles completion.
		            if(parentView.getId() == R.id.linearLayoutCheckBoxCompleted)
		            {
		    			if(m_bCombineTapZoneCategoryCompletion == true)
		    				parentView.setOnClickListener(m_cOnClickListenerCategoryCompletion);
		    			else
		    				v.setOnClickListener(m_cOnClickListenerCompleted);
		    			
		    			parentView.setTag(Integer.valueOf(c.getPosition()));
		            }
		            
		            bHandled = true;
				}
			}
			
			// Fallback text: asterisks for a masked private row, column 11 shown as percent with
			// "0" blank, otherwise the raw column text.
			if(bHandled == false)
			{
				if (txtView != null) 
				{
				    String sDisplay = c.getString(columnIndex);
				    
				    if(bPrivate == true && m_bMaskPrivate == true)
				    	sDisplay = "*****";
				    else if(columnIndex == 11)
				    {	
				    	if(sDisplay.equals("0") == false)
				    		sDisplay += "%";
				    	else
				    		sDisplay = "";
				    }
				    
				    txtView.setText(sDisplay);
				}
			}
			
	        return true;
	    }
	       
	    /**
	     * Must run whenever the child rows may have changed, or headers would show at positions
	     * found for the old rows.
	     */
	    public void resetHeaders()
	    {
	    	if(m_hashHeaders != null)
	    		m_hashHeaders.clear();
	    }
	    
		/**
		 * Maps the group-by mode to the column header labels come from; priority grouping (3), for
		 * example, uses column 12 under priority style 2 and column 3 otherwise, and any unlisted
		 * mode gives -1.
		 */
		public void updateGroupByColumn()
		{
			if(m_lGroupBy == 2) 
				m_iGroupByColumn = 2;
			else if(m_lGroupBy == 1)
				m_iGroupByColumn = 7;
			else if(m_lGroupBy == 3)
			{
				if(CL_Tables.Tasks.getPriorityStyle() == 2)
					m_iGroupByColumn = 12;
				else
					m_iGroupByColumn = 3;
			}
			else if(m_lGroupBy == 4)
				m_iGroupByColumn = 10;
			else if(m_lGroupBy == 5)
				m_iGroupByColumn = CL_Tables.Tasks.TASK_JOINED_FULLNAME_COL;
			else if(m_lGroupBy == 6)
				m_iGroupByColumn = 4;
			else if(m_lGroupBy == 7)
				m_iGroupByColumn = -2;
			else if(m_lGroupBy == 8)
				m_iGroupByColumn = 20;
			else
				m_iGroupByColumn = -1;
		}
		
	    /**
	     * Builds the label compared between rows: priority numbers become localized names, due
	     * dates a UTC weekday abbreviation and month-day text or a no-due-date text, GTD rows a
	     * status name from the last column, and other modes the raw column text. An empty label
	     * becomes the matching placeholder.
	     */
	    protected String getGroupBy(Cursor cursor)
	    {
			String  sGroupBy = null;
			Context context = getContext();
					
			if(m_iGroupByColumn == 3)
			{
				sGroupBy = CL_Tables.Tasks.priorityToString(context, cursor.getInt(m_iGroupByColumn));
			}
			else if(m_iGroupByColumn == 4)
			{
				// Only positive due dates are formatted; zero and negative values fall to the
				// no-due-date text.
				long lDueDate = cursor.getLong(4);
				
				if(lDueDate > 0)
				{
					sGroupBy = mDueDateFormatUTC.format(lDueDate);
					sGroupBy = mDueDateFormatDOWUTC.format(lDueDate) + " " + sGroupBy;
				}
				else
					sGroupBy = getString(R.string.no_due_date);
			}	
			else if(m_iGroupByColumn == -2)
			{
				// GTD grouping: the status type is the last column
				int iStatusType = cursor.getInt(cursor.getColumnCount() - 1);
				switch(iStatusType)
				{
				case 1:
					sGroupBy = getString(R.string.status_overdue);
					break;
				case 2:
					sGroupBy = getString(R.string.today);
					break;
				case 3:
					sGroupBy = getString(R.string.Tomorrow);
					break;
				case 4:
					sGroupBy = getString(R.string.status_active);
					break;
				case 5:
					sGroupBy = getString(R.string.status_future);
					break;
				default:
					sGroupBy = getString(R.string.unknown);
					break;
				}
			}
			else
				sGroupBy = cursor.getString(m_iGroupByColumn);
			
			if(sGroupBy == null || sGroupBy.length() == 0)
			{
				int iGroupByColumn = m_iGroupByColumn;
				
				if(iGroupByColumn == 2)
					sGroupBy = getString(R.string.no_category);
				else if(iGroupByColumn == 7)
					sGroupBy = getString(R.string.no_location);
				else if(iGroupByColumn == 3)
					sGroupBy = getString(R.string.no_priority);
				else if(iGroupByColumn == 10)
					sGroupBy = getString(R.string.no_status);
				else if(iGroupByColumn == CL_Tables.Tasks.TASK_JOINED_FULLNAME_COL)
					sGroupBy = getString(R.string.no_contacts);
				else if(m_iGroupByColumn == 20)
					sGroupBy = getString(R.string.no_project);
			}
			
			return sGroupBy;
	    }
	    
	    /**
	     * Delegates to the activity's category color lookup.
	     */
	    protected int getCategoryColor(String sCategory)
		{
			int      iColor   = getContext().getResources().getColor(R.color.groupby_header);
			
			return TasksListActivityPlanPlus.this.getCategoryColor(sCategory);
		}
	}
    
    /**
     * Search opens on launch if the base class asks for it or the launchInSearchTasks preference
     * is 1.
     */
    @Override
    protected boolean showSearchOnLaunch()
    {
    	boolean bShowSearch = super.showSearchOnLaunch();
    	
    	if(bShowSearch == false)
    		if(App.getPrefLong("launchInSearchTasks", 0) == 1)
    			bShowSearch = true;
    	
    	return bShowSearch;
    }
	
    /**
     * After confirmation shows a progress dialog and runs the rollover on a new thread; closing
     * the dialog and refreshing are posted back with runOnUiThread, since views may only be
     * changed on the UI thread.
     */
    protected void onRollover()
	{
    	AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
    	dialog.setTitle(R.string.app_name);
    	dialog.setMessage(R.string.rollover_task_confirmation);
    	dialog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
		    	showGenericProgress(getString(R.string.action_rollover_delay), -1);
		    	
		    	Thread postThread = new Thread()
		    	{
		    	    public void run() {
				    	Log.d(TAG, "rolloverTasks() thread start");
			   			
		    			// With the database closed the thread only dismisses the dialog and
		    			// refreshes.
		    			if(App.DB != null)
		    				TasksListActivity.rolloverTasks(TasksListActivityPlanPlus.this.getContext());
			   			
			    		runOnUiThread(new Runnable() {
							public void run() {
								if(m_dlgGenericProgress != null)
									m_dlgGenericProgress.dismiss();
								
								refreshList(false);
							}});
    			       	
				       	Log.d(TAG, "rollverTasks() thread end");
		    	    }
		    	};
		    	
		    	postThread.start();
			}
        });
    	dialog.setNegativeButton(R.string.No, null);
    	dialog.show();
	}
    
	/**
	 * Built once and cached; each item's id is the value stored as taskShowOptions, so the order
	 * shown differs from the id order.
	 */
	protected Utility.SpinnerItem[] getShowOptions()
	{
		if(m_cShowOptions == null)
		{
			ArrayList<Utility.SpinnerItem> items = new ArrayList<Utility.SpinnerItem>();
			
			items.add(new Utility.SpinnerItem(getString(R.string.option_show_last7), 1));
			items.add(new Utility.SpinnerItem(getString(R.string.option_show_next7), 2));
			items.add(new Utility.SpinnerItem(getString(R.string.option_show_next30), 7));
			items.add(new Utility.SpinnerItem(getString(R.string.option_show_next90), 8));
			items.add(new Utility.SpinnerItem(getString(R.string.option_show_today), 3));
			items.add(new Utility.SpinnerItem(getString(R.string.option_show_active), 6));
			items.add(new Utility.SpinnerItem(getString(R.string.option_show_all), 0));
			m_cShowOptions = items.toArray( new Utility.SpinnerItem[items.size()] ); 
		}
		
		return m_cShowOptions;
	}
	
	/**
	 * Valid only after getShowOptions has built the array, as initializeView does.
	 */
	protected Utility.SpinnerItem getSelectedShowOption()
	{
		return m_cShowOptions[m_iSelectedShowOptionsIndex];
	}

	/**
	 * Ignores the id already stored. Choosing id 0 also resets the category filter to all and
	 * turns completed tasks back on, then the list is rebuilt and the selected index moved to that
	 * id.
	 */
	protected void setShowOption(long lID)
	{
		if(lID == App.getPrefLong("taskShowOptions", 0))
			return;
		
		if(lID == 0)
		{
			App.setPrefStr("taskCategory", "*");
			App.setPrefLong("taskShowCompleted", 1);
		}
		
		App.setPrefLong("taskShowOptions", lID);

		refreshList(true);

		for(int i = 0; i < m_cShowOptions.length; i++)
		{
			if(m_cShowOptions[i].m_lId == lID)
			{
				m_iSelectedShowOptionsIndex = i;
				break;
			}
		}
	}
	
	/**
	 * Shows the show options and applies the first chosen item; cancel does nothing.
	 */
	protected void showShowOptions()
	{
		showGenericSelection(getShowOptions(), -1, false, new BaseActivity.SelectionDlgCallback() {
			public void onResult(ArrayList<Object> arrayIDs, boolean[] abChecked, int iIncludeSharedCategories) {
				if(arrayIDs != null && arrayIDs.size() > 0)
				{
					Utility.SpinnerItem item = (Utility.SpinnerItem)arrayIDs.get(0);
					
					setShowOption(item.m_lId);
				}
			}
			
			public void onCancel()
			{
				
			}
		});
	}
	
	/**
	 * Two fixed entries, ascending then descending, with ids ASC and DESC as stored in the sort
	 * direction preference.
	 */
	protected Utility.SpinnerItem[] getSortOrderOptions()
	{
		if(m_cSortOrderOpts == null)
		{
			m_cSortOrderOpts = new Utility.SpinnerItem[2];
			
			m_cSortOrderOpts[0] = new Utility.SpinnerItem(getString(R.string.ascending), "ASC");
			m_cSortOrderOpts[1] = new Utility.SpinnerItem(getString(R.string.descending), "DESC");
		}
		
		return m_cSortOrderOpts;
	}

	protected Utility.SpinnerItem getSelectedSortOrderOption()
	{
		return m_cSortOrderOpts[m_iSelectedSortOrderOptionsIndex];
	}
	
	/**
	 * Does nothing before the options exist, for an empty id, or when the direction is unchanged;
	 * otherwise it stores the direction, rebuilds and moves the selected index.
	 */
	protected void setSortOrderOption(String sID)
	{
		if(m_cSortOrderOpts == null)
			return;
		
		if(sID == null || sID.length() == 0)
			return;
		
		String sTaskPrimarySortDirection = App.getPrefStr("taskPrimarySortDirection", "ASC");
		
		if(sTaskPrimarySortDirection != null && sTaskPrimarySortDirection.equals(sID) == true)
			return;
		
		App.setPrefStr("taskPrimarySortDirection", sID);
		
  		refreshList(true);

  		for(int i = 0; i < m_cSortOrderOpts.length; i++)
  		{
  			if(m_cSortOrderOpts[i].m_sId.equals(sID) == true)
  			{
  				m_iSelectedSortOrderOptionsIndex = i;
  				break;
  			}
  		}
	}
	
	/**
	 * Shows the sort directions and applies the first chosen item; cancel does nothing.
	 */
	protected void showSortOrderOptions()
	{
		showGenericSelection(getSortOrderOptions(), -1, false, new BaseActivity.SelectionDlgCallback() {
			public void onResult(ArrayList<Object> arrayIDs, boolean[] abChecked, int iIncludeSharedCategories) {
				if(arrayIDs != null && arrayIDs.size() > 0)
				{
					Utility.SpinnerItem item = (Utility.SpinnerItem)arrayIDs.get(0);
					
					setSortOrderOption(item.m_sId);
				}
			}
			
			public void onCancel()
			{
				
			}
		});
	}

	/**
	 * Flips the flag, stores it as a boolean preference and rebuilds the list.
	 */
	protected void onShowOverdue()
	{
		m_bShowOverdue = m_bShowOverdue ? false : true;
		
		App.setPrefBool("todayShowOverdue", m_bShowOverdue);

		refreshList(true);
	}
	
	/**
	 * Lists the task categories and, unless the dialog was cancelled, asks whether to reopen the
	 * completed tasks in the chosen one.
	 */
	protected void uncompleteTasksInCategory()
	{
		ArrayList<ClSqlDatabase.CategoryInfo> arrayCategories = ClSqlDatabase.categoryInfoHashToList(App.DB.getCategoryListMap(getRecordType(), false, false));
    	GenericOptionList dlgCategories = new GenericOptionList(getContext(), null, getDialogTheme());
    	dlgCategories.updateOptions(arrayCategories.toArray(new ClSqlDatabase.CategoryInfo[arrayCategories.size()]));
    	dlgCategories.setOnDismissListener(new DialogInterface.OnDismissListener() {
   			public void onDismiss(DialogInterface dialog) {
   				if(((GenericOptionList)dialog).m_bCanceled == false)
   				{
   					ClSqlDatabase.CategoryInfo categoryInfo = (ClSqlDatabase.CategoryInfo)((GenericOptionList)dialog).m_oResult;
   					
   					uncompleteTasksInCategoryPrompt(categoryInfo.m_sName);
   		        }   				
   			}					
    	});
    	dlgCategories.show();
	}
	
	/**
	 * Collects ids of completed tasks whose main category equals sCategory or whose multi-category
	 * list holds it between semicolons, as the LIKE pattern "%;Work;%" does for Work; empty for a
	 * null or empty category or a closed database.
	 */
	protected ArrayList<Long> getTasksInCategory(String sCategory)
	{
		ArrayList<Long> arrayTaskIds = new ArrayList<Long>(); 
		
		if(App.DB != null && sCategory != null && sCategory.length() > 0)
		{
			Cursor cursor = null;
			String sWhere = "(clxcategory=? OR multiCategory LIKE ?) AND completed=?";
			String sArgs[] = new String[]{sCategory, "%;" + sCategory + ";%", "1"};
			
			cursor = App.DB.getTasks(CL_Tables.Tasks.TASKS_FIELDS_ALL, sWhere, sArgs, null);
			
			if(cursor != null)
			{
				for(boolean bNotEndOfCursor = cursor.moveToFirst(); bNotEndOfCursor == true; bNotEndOfCursor = cursor.moveToNext())
				{
					arrayTaskIds.add(cursor.getLong(0));
				}
				
				cursor.close();
			}
		}
		
		return arrayTaskIds;
	}
	
	/**
	 * Prompts only when at least one matching task exists, showing their count; OK reopens them
	 * and rebuilds the list.
	 */
	protected void uncompleteTasksInCategoryPrompt(String sCategory)
	{
		final ArrayList<Long> arrayTaskIds = getTasksInCategory(sCategory);
		
		if(App.DB != null && arrayTaskIds != null && arrayTaskIds.size() > 0)
		{
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	    	builder.setTitle(R.string.app_name);
	    	builder.setMessage(Utility.getString(getString(R.string.uncomplete_tasks_by_category_confirmation), Integer.toString(arrayTaskIds.size())));
	    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					uncompleteTasks(arrayTaskIds);
		        	refreshList(true);
		        }
			});
	    	builder.setNegativeButton(R.string.Cancel, null);
	    	builder.show();
		}
	}

	/**
	 * Writes the same values to each task inside one transaction: not completed, 0 percent and the
	 * name of status code 1; one change with id 0 is then reported.
	 */
	protected void uncompleteTasks(ArrayList<Long> arrayTaskIds)
	{
		ContentValues cv = new ContentValues();
		
		if(arrayTaskIds != null && App.DB != null)
		{
			cv.put("completed", 0);
			cv.put("percentComplete", 0);
			cv.put("status", CL_Tables.Tasks.getStatus(getContext(), 1));
			
			App.DB.beginTransaction();
	
			for(Long lId : arrayTaskIds)
			{
				App.DB.updateTask(lId, cv);
			}
	
			App.DB.endTransaction();
			onUserChangedRecord(3, 0);
		}
	}

	/**
	 * Builds spoken lines from a fresh all-tasks cursor, from iStartPosition for at most iCount
	 * rows; a start outside the cursor gives an empty list, and a closed database null.
	 */
	@Override
	protected ArrayList<String> getTTSForList(int iStartPosition, int iCount)
	{		
		if(App.DB == null)
			return null;
		
		ArrayList<String> array = new ArrayList<String>();		
		Cursor cursor = buildCursor(null, MODE_ALL_TASKS);
		
		if(cursor != null)
		{
			int    iIndex      = 0;
			boolean bNextRes = cursor.moveToPosition(iStartPosition);
			
			while(bNextRes == true && iIndex < iCount)
			{
				String sName = cursor.getString(1);
				long   lDate = cursor.getLong(4);
				long   lDate2 = cursor.getLong(13);
				
				array.add(getTTSForEntry(getContext(), sName, lDate2, lDate));
				
				bNextRes = cursor.moveToNext();
				iIndex++;
			}
			
			cursor.close();
		}
			
		return array;
	}
	
	/**
	 * Joins the name and, when a date is set, ", " plus a long UTC date, leaving out the year when
	 * it matches the current year.
	 */
	public static final String getTTSForEntry(Context context, String sName, long lDate2, long lDate)
	{
		String sTTS                = null;
		ClxSimpleDateFormat dateFormat    = ClxSimpleDateFormat.getLongDateFormat(context);
		ClxSimpleDateFormat dateFormatYear= ClxSimpleDateFormat.getLongDateNoYearFormat(context);
		Calendar cal = Calendar.getInstance();
		Calendar calUTC = Calendar.getInstance();
		calUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		dateFormatYear.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		sTTS = sName != null ? sName : "";

		// The due date wins over the second date
		if(lDate != 0)
			lDate2 = lDate;
	
		if(lDate2 != 0)
		{
			if(sTTS.length() > 0)
				sTTS += ", ";

			calUTC.setTimeInMillis(lDate2);
			if(calUTC.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
				sTTS += dateFormatYear.format(lDate2);
			else
				sTTS += dateFormat.format(lDate2);
		}
		
		return sTTS;
	}
	
	/**
	 * Any name meaning all categories is held in memory as "*".
	 */
	@Override
	protected void loadCategoryFilter()
	{
		m_sCategoryFilter = App.getPrefStr("taskCategory", "*");
		if(isCategoryNameAllCategories(m_sCategoryFilter))
			m_sCategoryFilter = "*";
	}
	
	/**
	 * Returns the note text from column 6 of the task, or null when the task or database is
	 * missing.
	 */
	@Override
	protected String getNote(long lItemID) 
	{
		Cursor   cursor = null;
		String   sNote  = null;		
		
		if(App.DB != null)
		{
			cursor = App.DB.getTask(lItemID);
			
			if(cursor != null)
			{
				if(cursor.moveToFirst() == true)
				{
					sNote = cursor.getString(6);
		    	}
				
				cursor.close();
			}
		}
		
		return sNote;
	}
	
	/**
	 * Plain category tap opens the category add, edit and delete dialog.
	 */
	protected void onCategoryViewClick(int iPosition) 
	{
		showCategoryAddEditDeleteDialog(iPosition);
	}
	
	/**
	 * Combined tap menu: entry 1 edits categories, entry 2 sets completion to the opposite of the
	 * state read when the menu opened.
	 */
	protected void onCategoryCompletionViewClick(final int iPosition)
	{
		final boolean bCompleted = isCompleted(iPosition);
		ArrayList<GenericOptionList.GenericOption> options = new ArrayList<GenericOptionList.GenericOption>();
		BaseActivity.SelectionDlgCallback dlgCallback = new BaseActivity.SelectionDlgCallback() {
			public void onResult(ArrayList<Object> arrayIDs, boolean[] abChecked, int iIncludeSharedCategories) {
				if(arrayIDs != null && arrayIDs.size() > 0)
				{
					GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arrayIDs.get(0);
					
					if(option != null)
					{
						if(option.m_lID == 1)
							showCategoryAddEditDeleteDialog(iPosition);
						else if(option.m_lID == 2)
							onComplete(iPosition, !bCompleted);
					}
				}
			}
			
			public void onCancel()
			{
				
			}
		};
		
		options.add(new GenericOptionList.GenericOption(1, getString(R.string.categories), R.drawable.menu_category));
		if(bCompleted == true)
			options.add(new GenericOptionList.GenericOption(2, getString(R.string.action_uncomplete), R.drawable.menu_complete));
		else
			options.add(new GenericOptionList.GenericOption(2, getString(R.string.action_complete), R.drawable.menu_complete));
		
		showGenericSelection(options, -1, false, dlgCallback, null);
	}
	
	/**
	 * Tablet mode hosts the task view and edit screens inside this one.
	 */
	@Override
	protected void createTabletModeActivities()
	{
		m_cViewActivity = new TaskViewActivity();
	    m_cEditActivity = new TaskActivity();
		updateTabletModeActivities();
	}
	
	/**
	 * Returns open tasks with a location and stored coordinates for a date range, each labelled
	 * with its subject and Today, Tomorrow or a short date. A task qualifies when it has neither
	 * date, when its start or due value lies in the range, or when its start-to-due span covers
	 * the range start, covers the range end or lies inside the range. Returns null when the
	 * database is closed.
	 */
	public static ArrayList<PlacesAutocomplete.PlacesEntry> getNearbyTasks(Context context, long lDateStart, long lDateEnd)
	{
		if(App.DB == null)
		{
			Log.d(TAG, "getNearbyTasks() failed, invalid DB");
			return null;
		}
		
		ArrayList<PlacesAutocomplete.PlacesEntry> arrayList = new ArrayList<PlacesAutocomplete.PlacesEntry>();
		Cursor cursor   = null;
		ClxSimpleDateFormat dateFormat  = ClxSimpleDateFormat.getShortDateFormat(context);
		ArrayList<String> argsList  = new ArrayList<String>();
		String sLocationQuery       = null;
		
		// Non-zero bounds are adjusted the same way stored untimed dates are.
		if(lDateStart != 0)
			lDateStart = Utility.verifyUntimedDateInUTC(lDateStart);
		
		if(lDateEnd != 0)
			lDateEnd = Utility.verifyUntimedDateInUTC(lDateEnd);
		
		sLocationQuery  = "(length(location)>0)";
		sLocationQuery += " AND ";
		sLocationQuery += "((startDate2=? AND startTimestamp=?) OR";
		sLocationQuery += " (startDate2>=? AND startDate2<=?) OR";
		sLocationQuery += " (startTimestamp>=? AND startTimestamp<=?) OR";
		sLocationQuery += " (startDate2!=? AND startTimestamp!=? AND startDate2<=? AND startTimestamp>=?) OR";
		sLocationQuery += " (startDate2!=? AND startTimestamp!=? AND startDate2<=? AND startTimestamp>=?) OR";
		sLocationQuery += " (startDate2!=? AND startTimestamp!=? AND startDate2>=? AND startTimestamp<=?)";
		sLocationQuery += ")";
		
    	sLocationQuery += " AND ";
		sLocationQuery += "(completed=?)";	// Is not completed

		// The 19 values follow the placeholders in order: 0, 0; start, end; start, end; 0, 0,
		// start, start; 0, 0, end, end; 0, 0, start, end; and a final 0 for completed.
		argsList.add(Long.toString(0));
		argsList.add(Long.toString(0));
		argsList.add(Long.toString(lDateStart));
		argsList.add(Long.toString(lDateEnd));
		argsList.add(Long.toString(lDateStart));
		argsList.add(Long.toString(lDateEnd));
		
		argsList.add(Long.toString(0));
		argsList.add(Long.toString(0));
		argsList.add(Long.toString(lDateStart));
		argsList.add(Long.toString(lDateStart));
		
		argsList.add(Long.toString(0));
		argsList.add(Long.toString(0));
		argsList.add(Long.toString(lDateEnd));
		argsList.add(Long.toString(lDateEnd));
		
		argsList.add(Long.toString(0));
		argsList.add(Long.toString(0));
		argsList.add(Long.toString(lDateStart));
		argsList.add(Long.toString(lDateEnd));
		
		argsList.add(Long.toString(0));
		
		cursor = App.DB.getTasks(CL_Tables.Tasks.TASKS_FIELDS_ALL, sLocationQuery, argsList.toArray(new String[argsList.size()]), null);		
		
		if(cursor != null)
		{	
			double dLatitude     = 0.0;
			double dLongitude    = 0.0;
			String sLocation     = null;
			String sSubject      = null;
			
			for(boolean bNotEndOfCursor = cursor.moveToFirst(); bNotEndOfCursor == true; bNotEndOfCursor = cursor.moveToNext())
			{
				sSubject              = cursor.getString(1);
				sLocation             = cursor.getString(7);
				// Column 29 is read as latitude and 28 as longitude, the same as in
				// fillTaskLocationInfo.
				dLatitude  		      = cursor.getDouble(29);
				dLongitude  		  = cursor.getDouble(28);
				long lDueDate         = cursor.getLong(4);
				
				// Falls back to column 13 when there is no due date.
				if(lDueDate == 0)
					lDueDate = cursor.getLong(13);
				
				String sDueDate = "";
				
				if(lDueDate != 0)
				{
					if(App.isToday(lDueDate, true))
						sDueDate = context.getString(R.string.Today);
					else if(App.isTomorrow(lDueDate, true))
						sDueDate = context.getString(R.string.Tomorrow); 
					else
						sDueDate = dateFormat.format(lDueDate); 
				}
				
				if(sSubject == null)
					sSubject = "";
				
				if(sDueDate != null && sDueDate.length() > 0)
					sSubject += " (" + sDueDate + ")";
				
				// Tasks whose coordinates are not set are left off the map.
				if(CL_Tables.isLatLongSet(dLatitude, dLongitude) == true)
				{
					PlacesAutocomplete.PlacesEntry entry = new PlacesAutocomplete.PlacesEntry();
	
					entry.DetailName              = sSubject;
					entry.DetailFormattedAddress  = sLocation;
					entry.DetailLatitude          = dLatitude;
					entry.DetailLongitude         = dLongitude;
					
					arrayList.add(entry);
				}
			}
			
			cursor.close();
		}
		
		return arrayList;
	}
	
	/**
	 * Selects tasks with location text whose coordinates both still equal LATLONG_NOT_SET; the
	 * caller closes the cursor.
	 */
	protected static Cursor getFillTaskLocationInfoCursor()
	{
		if(App.DB == null)
		{
			Log.d(TAG, "getFillTaskLocationInfoCursor() failed, invalid DB");
			return null;
		}
		
		Cursor cursor   = null;
		ArrayList<String> argsList  = new ArrayList<String>();
		String sLocationQuery       = null;
		
		sLocationQuery  = "(length(location)>0";
		sLocationQuery += " AND ";
		sLocationQuery += "locLat==? AND ";
		sLocationQuery += "locLong==?";
		sLocationQuery += ")";

		argsList.add(Double.toString(CL_Tables.LATLONG_NOT_SET));
		argsList.add(Double.toString(CL_Tables.LATLONG_NOT_SET));
		
		cursor = App.DB.getTasks(CL_Tables.Tasks.TASKS_FIELDS_ALL, sLocationQuery, argsList.toArray(new String[argsList.size()]), null);		
		return cursor;
	}
	
	/**
	 * Geocodes each such task with PlacesAutocomplete and saves the first result's coordinates,
	 * reporting progress through callback, which can stop the loop by returning false. The cursor
	 * is always closed, and a given callback always gets onComplete, with false only when it
	 * stopped the run.
	 */
	protected static void fillTaskLocationInfo(Context context, BaseActivity.FillLocationCallback callback) 
	{
		if(App.DB == null)
		{
			Log.d(TAG, "fillTaskLocationInfo() failed, DB not available");
			return;
		}
		
		Log.d(TAG, "fillTaskLocationInfo() START");

		ContentValues cv                  = new ContentValues();
		Cursor        cursor              = null;
		boolean       bContinue           = true;
		
		try
		{
			cursor = getFillTaskLocationInfoCursor();
			
			if(cursor != null)
			{
				long   lID            = 0;
				String sAddress       = null;
				double dLatitude      = 0;
				double dLongitude     = 0;
				int    iProgress      = 0;
				// Progress counts every row, including ones skipped below.
				int    iCount         = cursor.getCount();
				boolean bNotEndOfCursor = cursor.moveToFirst();
				
				while(bNotEndOfCursor == true)
				{
					iProgress++;
					
					if(callback != null)
					{
						bContinue = callback.onProgress(iProgress, iCount);
						if(bContinue == false)
							break;
					}
					Log.d(TAG, "fillTaskLocationInfo() " + iProgress + " of " + iCount);
					
					lID        = cursor.getLong(0);
					sAddress   = cursor.getString(7);
					dLatitude  = cursor.getDouble(29);
					dLongitude = cursor.getDouble(28);
					
					// Coordinates are rechecked per row before any lookup.
					if(sAddress != null && sAddress.length() > 0)
					{
						if(    
							(dLatitude       == CL_Tables.LATLONG_NOT_SET) && 
							(dLongitude      == CL_Tables.LATLONG_NOT_SET))
						{
							ArrayList<PlacesAutocomplete.PlacesEntry> array = PlacesAutocomplete.getAutocomplete(context, sAddress);
							boolean bAddressFilled = false;
							
							if(array != null && array.size() > 0)
							{
								PlacesAutocomplete.PlacesEntry entry = array.get(0);
								
								entry.fillDetailsFromTerms(1);
								
								// Coordinates from the first result's terms are tried first; a
								// details lookup runs only when both are zero.
								if(entry.DetailLongitude == 0 && entry.DetailLatitude == 0)
									entry.getDetails(context);
						
								// Either non-zero coordinate counts as resolved.
								if(entry.DetailLongitude != 0 || entry.DetailLatitude != 0)
								{
									bAddressFilled = true;
									
							        cv.clear();
							        cv.put("locLong", Double.valueOf(entry.DetailLongitude));
							        cv.put("locLat",  Double.valueOf(entry.DetailLatitude));
							        
							        App.DB.updateTask(lID, cv);
								}
								else
									Log.d(TAG, "fillTaskLocationInfo() unable to fill gps location for address: " + sAddress);
							}
							else
								Log.d(TAG, "fillTaskLocationInfo() unable to fill location for address: " + sAddress);
								
							// Mark the address so it is not looked up again
							if(bAddressFilled == false)
							{
						        cv.clear();
						        cv.put("locLat",  Double.valueOf(CL_Tables.LATLONG_INVALID));
						        cv.put("locLong", Double.valueOf(CL_Tables.LATLONG_INVALID));
						        
						        App.DB.updateTask(lID, cv);
							}
						}
					}
					
					bNotEndOfCursor = cursor.moveToNext();
				}									
			}
		} catch(Exception e) {
			Log.e(TAG, "fillTaskLocationInfo()", e);
		} finally {
	        if(cursor != null)
	            cursor.close();
		}
		
		Log.d(TAG, "fillTaskLocationInfo() END");
		
		if(callback != null)
			callback.onComplete(bContinue);		
	}
	
	/**
	 * Hooks this screen's task queries and location filling into the shared check-and-prompt flow
	 * for the nearby map.
	 */
	private boolean checkAndPromptForLocationInfo()
	{
		return checkAndPromptForLocationInfo(new BaseActivity.CheckAndPromptForLocationFillCallback()
		{
			public Cursor getCursor(int iPosition) {
				return TasksListActivity.getFillTaskLocationInfoCursor();
			}

			public void onShowMap(long lDate) {
				EventsListActivity.getMapNearbyOptionRange(TasksListActivityPlanPlus.this.getContext(), lDate, 
						new EventsListActivity.MapNearbyGetOptionRangeCallback() {
					public void onResults(boolean bCanceled, long lDateStart, long lDateEnd) {
						onShowMapNearby(lDateStart, lDateEnd);		    					
					}});
			}

			public void fillLocationInfo(BaseActivity.FillLocationCallback callback) {
				TasksListActivity.fillTaskLocationInfo(TasksListActivityPlanPlus.this.getContext(), callback);
			}

			public ArrayList<GenericOptionList.GenericOption> getOptions() {
				return EventsListActivity.getMapNearbyOptions(TasksListActivityPlanPlus.this.getContext());
			}

			public int getCursorCount() {
				return 1;
			}});
	}
	
	/**
	 * Nearby map starts by checking for tasks still lacking coordinates.
	 */
	protected void onMapNearby()
	{
		checkAndPromptForLocationInfo();
	}
	
	/**
	 * Shows the located tasks for the range on a map, or a short message when none qualify.
	 */
	protected void onShowMapNearby(long lDateStart, long lDateEnd)
	{
		ArrayList<PlacesAutocomplete.PlacesEntry> array = getNearbyTasks(getContext(), lDateStart, lDateEnd);
		
		if(array == null || array.size() == 0)
			Toast.makeText(getContext(), getString(R.string.no_nearby_records_today), Toast.LENGTH_SHORT).show();
		else
			showMapLocations(array);
	}
	
	/**
	 * Wires an inline add row; a null view is ignored. The container's tag holds the mode and each
	 * control's tag holds the container, so the shared listeners find their siblings through
	 * getTag. Tapping the label swaps it for the edit field, Save creates the task and resets the
	 * row, and losing focus clears and hides the field.
	 */
	protected void initializeAddTask(View v, int iTasksDateMode)
	{
		if(v == null)
			return;
		
		v.setTag(Integer.valueOf(iTasksDateMode));
		
		v.findViewById(R.id.task_row_subject).setTag(v);
		v.findViewById(R.id.task_row_group_save).setTag(v);
		v.findViewById(R.id.editTextSubject).setTag(v);
		((TextView)v.findViewById(R.id.task_row_subject)).setText(iTasksDateMode == MODE_MASTER_TASKS ? R.string.new_master_task : R.string.new_daily_task);
		((TextView)v.findViewById(R.id.task_row_group_save)).setText(((TextView)v.findViewById(R.id.task_row_group_save)).getText().toString().toUpperCase());

		v.findViewById(R.id.task_row_subject).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final View        viewParent        = (View)v.getTag();
				int               iTasksDateMode    = ((Integer)viewParent.getTag()).intValue();
				
				viewParent.findViewById(R.id.task_row_subject).setVisibility(View.GONE);
				viewParent.findViewById(R.id.editTextSubject).setVisibility(View.VISIBLE);
				
				// Focus and keyboard are posted so they run after this click returns, once the
				// field has been made visible.
				m_handler.post(new Runnable()
				{
					public void run() 
					{
						viewParent.findViewById(R.id.editTextSubject).requestFocus();
						showKeyboard(viewParent.findViewById(R.id.editTextSubject));
					}
				});
			}
		});
		
		// Save passes the text on even when empty; onAddTask(String, int) then skips it.
		v.findViewById(R.id.task_row_group_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final View        viewParent        = (View)v.getTag();
				int               iTasksDateMode    = ((Integer)viewParent.getTag()).intValue();
				final String      sSubject          = ((EditText)viewParent.findViewById(R.id.editTextSubject)).getText().toString();
				
				onAddTask(sSubject, iTasksDateMode);
				
				viewParent.findViewById(R.id.task_row_subject).setVisibility(View.VISIBLE);
				viewParent.findViewById(R.id.editTextSubject).setVisibility(View.GONE);
				viewParent.findViewById(R.id.editTextSubject).clearFocus();
				((EditText)viewParent.findViewById(R.id.editTextSubject)).setText("");
			}
		});
		
		v.findViewById(R.id.editTextSubject).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				final View viewParent  = (View)v.getTag();
				int        iTasksDateMode = ((Integer)viewParent.getTag()).intValue();
				
				if(hasFocus == false)
				{
					((EditText)viewParent.findViewById(R.id.editTextSubject)).setText("");
					viewParent.findViewById(R.id.task_row_subject).setVisibility(View.VISIBLE);
					viewParent.findViewById(R.id.editTextSubject).setVisibility(View.GONE);
					viewParent.findViewById(R.id.editTextSubject).clearFocus();
				}
			}
		});
	}
	
	/**
	 * Opens TaskActivity to insert a task. A specific category filter, not "*" or "-", is passed
	 * as extraCategory only when no default task category is stored; daily mode also passes the
	 * selected day as extraDueDate.
	 */
	protected void onAddTask(int iTasksDateMode)
	{
		String sFirstCategory = getFirstCategoryFilter();
		Intent intent = new Intent(this, TaskActivity.class);
		
		intent.setAction(Intent.ACTION_INSERT);

        if(sFirstCategory != null && sFirstCategory.equalsIgnoreCase("*") == false && sFirstCategory.equalsIgnoreCase("-") == false)
        {
        	String sDefaultCategory = App.getPrefStr("defaultCategoryTask", "");
        	
        	if(sDefaultCategory == null || sDefaultCategory.length() == 0)
        		intent.putExtra("extraCategory", sFirstCategory);
        }
        
        if(iTasksDateMode == MODE_DAILY_TASKS)
        	intent.putExtra("extraDueDate", m_lSelectedDate);
        
		startActivityForResult(intent, ACTIVITY_EDITRECORD);
	}
	
	/**
	 * Inserts a task straight from the inline row, ignoring empty subjects. Daily mode stores
	 * today's local date at 12:00 UTC as startTimestamp, master mode stores none; both get an
	 * empty priority string and status code 1's name.
	 */
	protected void onAddTask(String sSubject, int iTasksDateMode)
	{
		if(sSubject == null || sSubject.length() == 0)
			return;

        ContentValues cv            = new ContentValues();
        
        Calendar cal = Calendar.getInstance();
        Calendar utcCal = Calendar.getInstance();
        utcCal.setTimeZone(TimeZone.getTimeZone("UTC"));
        utcCal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        utcCal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        utcCal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
        utcCal.set(Calendar.HOUR_OF_DAY, 12);
        utcCal.set(Calendar.MINUTE, 0);
        utcCal.set(Calendar.SECOND, 0);
        utcCal.set(Calendar.MILLISECOND, 0);
        
        cv.put("subject", sSubject);
	    cv.put("modifiedHH", System.currentTimeMillis());
	    cv.put("priorityString", "");
	    cv.put("status", CL_Tables.Tasks.getStatus(getContext(), 1));
	    
	    if(iTasksDateMode == MODE_DAILY_TASKS)
	    	cv.put("startTimestamp", utcCal.getTimeInMillis());
        
        App.DB.insertTask(cv);
        
        refreshList();
	}
	
	/**
	 * Lists the priority strings, loading them if none are held; the entry with id -1 opens the
	 * priority-string editor, and any other choice saves that entry's name.
	 */
	private void onChangePriority(final long lTaskId)
	{
		Cursor cursor = getCursor();

		GenericOptionList.GenericOption options[] = null;
		
		if(m_arrayPriorities == null || m_arrayPriorities.size() == 0)
			TaskActivity.fillAlphaPriorityList(getContext(), m_arrayPriorities);
		
		int iLen = m_arrayPriorities.size();
		options = new GenericOptionList.GenericOption[iLen];
		
		for(int i = 0; i < iLen; i++)
		{
			TaskActivity.PriorityString priority = m_arrayPriorities.get(i);
			options[i] = new GenericOptionList.GenericOption(priority.ID, priority.Name); 
			options[i].m_oObject = priority;
		}
	
		showGenericSelection(options, null, false, new BaseActivity.SelectionDlgCallback() { 
			public void onResult(ArrayList<Object> arrayResults, boolean[] bChecked, int iIncludeSharedCategories) {			
				if(arrayResults != null && arrayResults.size() == 1)
				{
					GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arrayResults.get(0);
					
					if(option != null)
					{
						if(option.m_lID == -1)
						{
							startActivityForResult(new Intent(getContext(), PriorityStringList.class), TaskActivity.ACTIVITY_PRIORITYSTRINGS);
						}
						else
						{
							TaskActivity.PriorityString priority = (TaskActivity.PriorityString)option.m_oObject;
							updateTaskPriority(lTaskId, priority.Name);
						}
					}
				}
			}
			
			public void onCancel()
			{	
			}
		});
	}
	
	/**
	 * Saves the priority name for a non-negative id and a non-empty name, then rebuilds and
	 * reports the change. With unique priorities enforced, alpha priorities on the task's date are
	 * reordered twice, first with this task's id and then with 0.
	 */
	private void updateTaskPriority(long lTaskId, String sName)
	{
		if(lTaskId < 0)
		{
			Log.d(TAG, "updateTaskPriority() failed, invalid id");
			return;
		}
		
		if(sName == null || sName.length() == 0)
		{
			Log.d(TAG, "updateTaskPriority() failed, invalid name");
			return;
		}
		
		ContentValues cv = new ContentValues();
        
        cv.put("priorityString", sName);
        cv.put("modifiedHH", System.currentTimeMillis());
        
        App.DB.updateTask(lTaskId, cv);
        
        if(App.getPrefBool("planPlusForceTaskPriorityUnique") == true)
        {
	        long lRecDate = m_lSelectedDate; 
	        Calendar calNow = Calendar.getInstance();
	        Calendar calRecDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	        calRecDate.setTimeInMillis(m_lSelectedDate);
	        // Today here means the UTC date of the selected value equals the local date now;
	        // otherwise the task's due date from column 4 is used.
	        boolean bDateIsToday = calRecDate.get(Calendar.YEAR) == calNow.get(Calendar.YEAR) &&
	        		calRecDate.get(Calendar.MONTH) == calNow.get(Calendar.MONTH) &&
	        		calRecDate.get(Calendar.DAY_OF_MONTH) == calNow.get(Calendar.DAY_OF_MONTH);
	        if(bDateIsToday == false)
	        {
			    Cursor cursor = App.DB.getTask(lTaskId);
		        if(cursor != null)
		        {
		        	if(cursor.moveToFirst())
		        		lRecDate = cursor.getLong(4);
		        	cursor.close();
		        }
	        }
	        
			App.DB.reorderAlphaPriorityByDate(lTaskId, lRecDate, bDateIsToday);
			App.DB.reorderAlphaPriorityByDate(0, lRecDate, bDateIsToday);
        }
        
        refreshList(true);
    	onUserChangedRecord(3, lTaskId);
		Log.d(TAG, "updateTaskPriority(" + lTaskId + ") " + sName);
	}
	
	/**
	 * Title text is the selected day in the device date format.
	 */
	private String getTitleDateDisplay()
	{
		return ClxSimpleDateFormat.getDateFormat(getContext()).format(m_lSelectedDate);
	}
	
	/**
	 * Stores the picked date normalized, updates the title text and rebuilds the list.
	 */
	private void onTitleClicked()
	{
        showDatePickerDialog(m_lSelectedDate, new BaseActivity.DatePickerDialogCallback() {
			public void onResult(long lDate) {
				m_lSelectedDate = normalizeDate(lDate);
				TitleBarHelper.updateTitle(getContext(), (LinearLayout)findViewById(R.id.LinearLayoutTitle), getTitleDateDisplay(), null);
		        refreshList(true);
			}});
	}
	
	/**
	 * Returns 12:00 UTC on the local calendar date of lDate. At 23:30 local time in a zone at
	 * UTC-5 the instant already falls on the next UTC day, but the local calendar date is kept, so
	 * the result is noon UTC of the local day.
	 */
	private long normalizeDate(long lDate)
	{
        Calendar selDate      = Calendar.getInstance();
        Calendar utcSelDate   = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        
        selDate.setTimeInMillis(lDate);
        utcSelDate.set(Calendar.YEAR,         selDate.get(Calendar.YEAR));
        utcSelDate.set(Calendar.MONTH,        selDate.get(Calendar.MONTH));
        utcSelDate.set(Calendar.DAY_OF_MONTH, selDate.get(Calendar.DAY_OF_MONTH));
        utcSelDate.set(Calendar.HOUR_OF_DAY, 12);
        utcSelDate.set(Calendar.MINUTE,      0);
        utcSelDate.set(Calendar.SECOND,      0);
        utcSelDate.set(Calendar.MILLISECOND, 0);
	
        return utcSelDate.getTimeInMillis();
	}
	
	/**
	 * Offers every status from CL_Tables, with icons for codes 2 to 5, plus an extra Deleted entry
	 * with id 6; the chosen id goes to updateTaskStatus.
	 */
	protected void onStatusClick(final long lTaskId)
	{
		Utility.SpinnerItem items[] = CL_Tables.Tasks.getStatus(getContext());
		int iLen = items.length;
		GenericOptionList.GenericOption options[] = new GenericOptionList.GenericOption[iLen + 1];
		
		for(int i = 0; i < items.length; i++)
		{
			options[i] = new GenericOptionList.GenericOption(items[i].m_lId, items[i].m_sName); 
			options[i].m_oObject = items[i];
			
			switch((int)items[i].m_lId)
			{
			case 2://In Progress
				options[i].m_iIconID = R.drawable.taskstatus_inprogress;
				break;
			case 3://Complete
				options[i].m_iIconID = R.drawable.taskstatus_complete;
				break;
			case 4://Delegated
				options[i].m_iIconID = R.drawable.taskstatus_delegated;
				break;
			case 5://Forward
				options[i].m_iIconID = R.drawable.taskstatus_forward;
				break;
			}
		}
		// The extra entry takes the last slot, which is why the array has one more element than
		// there are statuses.
		options[iLen] = new GenericOptionList.GenericOption(6L, getString(R.string.status_deleted)); 
		options[iLen].m_iIconID = R.drawable.taskstatus_delete;
	
		showGenericSelection(options, null, false, new BaseActivity.SelectionDlgCallback() { 
			public void onResult(ArrayList<Object> arrayResults, boolean[] bChecked, int iIncludeSharedCategories) {			
				if(arrayResults != null && arrayResults.size() == 1)
				{
					GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arrayResults.get(0);
					
					if(option != null)
						updateTaskStatus(lTaskId, (int)option.m_lID);
				}
			}
			
			public void onCancel()
			{	
			}
		});
	}
	
	/**
	 * Code 3 completes the task; 6 deletes it and may reorder priorities for its day; 5 asks for a
	 * new date and writes the status, clears completion and sets that date at 12:00 UTC; any other
	 * code writes the status and clears completion. A negative id or a code without a status name
	 * does nothing.
	 */
	private void updateTaskStatus(final long lTaskId, final int iStatus)
	{
        final String sStatus = CL_Tables.Tasks.getStatus(getContext(), iStatus);
        
		if(lTaskId < 0)
		{
			Log.d(TAG, "updateTaskStatus() failed, invalid id");
			return;
		}
		
		if(sStatus == null || sStatus.length() == 0)
		{
			Log.d(TAG, "updateTaskStatus() failed, invalid status");
			return;
		}
		
		if(iStatus == 3)	// Complete
		{
			App.DB.completeTask(lTaskId, true);			
		}
		else if(iStatus == 6)	// Deleted
		{
	        // Date captured before the delete, while the task's due date can still be read.
	        boolean bDateIsToday  = App.DB.isTaskDateToday(m_lSelectedDate);
	        long    lRecDate = bDateIsToday == true ? m_lSelectedDate : App.DB.getTaskDueDate(lTaskId);
	        
			App.DB.deleteTask(lTaskId);
			if(App.getPrefBool("planPlusForceTaskPriorityUnique") == true)
				App.DB.reorderAlphaPriorityByDate(0, lRecDate, bDateIsToday);
		}
		else if(iStatus == 5)	// Forward to a new date
		{
			// The picker runs asynchronously, so the refresh and report below happen before a date
			// is chosen; its own callback refreshes again after saving.
			showDatePickerDialog(System.currentTimeMillis(), new BaseActivity.DatePickerDialogCallback() {
				public void onResult(long lDate) {
					if(lDate != 0)
					{
						Calendar selDate = Calendar.getInstance();
						Calendar utcSelDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						selDate.setTimeInMillis(lDate);
						utcSelDate.set(Calendar.YEAR, selDate.get(Calendar.YEAR));
						utcSelDate.set(Calendar.MONTH, selDate.get(Calendar.MONTH));
						utcSelDate.set(Calendar.DAY_OF_MONTH, selDate.get(Calendar.DAY_OF_MONTH));
						utcSelDate.set(Calendar.HOUR_OF_DAY, 12);
						utcSelDate.set(Calendar.MINUTE, 0);
						utcSelDate.set(Calendar.SECOND, 0);
						utcSelDate.set(Calendar.MILLISECOND, 0);
						
						ContentValues cv = new ContentValues();
				        
				        cv.put("status", sStatus);
				        cv.put("completed", 0);
				        cv.put("modifiedHH", System.currentTimeMillis());
				        cv.put("startTimestamp", utcSelDate.getTimeInMillis());
				        
				        App.DB.updateTask(lTaskId, cv);
				        
				        refreshList(true);
					}
				}});
		}
		else
		{
			ContentValues cv = new ContentValues();
	        
	        cv.put("status", sStatus);
	        cv.put("completed", 0);
	        cv.put("modifiedHH", System.currentTimeMillis());
	        
	        App.DB.updateTask(lTaskId, cv);
		}
		
        refreshList(true);
    	onUserChangedRecord(3, lTaskId);
		Log.d(TAG, "updateTaskStatus(" + lTaskId + ") " + sStatus);
	}

	/**
	 * Layout, menu and id hooks for the base activity; record type 3 is also the type passed to
	 * onUserChangedRecord throughout this class.
	 */
	@Override
	protected int getEditLayoutId() {
		return R.layout.task;
	}

	@Override
	protected int getMenuId() {
		return R.menu.mainmenu;
	}

	@Override
	protected int getRecordType() {
		return 3;
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.task_view;
	}

	@Override
	protected int getVoiceCommandAppID() {
		return 4;
	}
	
 }
