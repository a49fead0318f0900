/*
 * Shows the day's events, tasks and contacts as an expandable list with one group per record type,
 * and lets the user view, edit, add, delete, complete, re-prioritize, re-status and re-categorize
 * them. onResume posts a build of the internal table. When that build finishes, buildTodayList
 * pulls the records through Record.getTodayList and hands them to RecordAdapter.setData, which
 * splits them into per-type lists that back the groups. Every child ID, view tag and getItem
 * position is an index into the adapter's flat m_cData list, so the context menu, tap zones and
 * dialogs all resolve records the same way. In tablet mode the selected record is drawn in a
 * right-hand pane through embedded view and edit helpers chosen by m_iTabletRecordType. In phone
 * mode separate activities are started, and their results trigger a list rebuild. Show, sort,
 * category and overdue choices persist in App preferences.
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
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Extends BaseListActivity, which supplies the tablet pane, context-menu, category and TTS
 * plumbing that this class's overrides plug into.
 */
public class TodayListActivityPlanPlus extends BaseListActivity
{
    /**
     * Log tag used for every message this class writes.
     */
    private static final String TAG = "TodayListActivity";
    
    /**
     * Created in onCreate before initializeView, because initializeView passes it to
     * setListAdapter; most methods below call it without a null check.
     */
    private RecordAdapter m_adapter = null;
    /**
     * Set in initializeView from the "todayFutureDays" preference; when true, event rows prefix
     * their time with the record's relative date.
     */
    private boolean m_bShowDate    = false;
    /**
     * Loaded in onResume from "todayShowOverdue" (default 1, meaning shown), flipped by
     * onShowOverdue and mirrored as the checked state of the overdue menu item.
     */
    private boolean m_bShowOverdue = false;
    /**
     * When true, the category strip and the checkbox area of a task row both open the combined
     * categories/complete dialog; when false they get separate listeners. Reloaded in onResume.
     */
    private boolean m_bCombineTapZoneCategoryCompletion = true;
    /**
     * Set when TTS is requested before any data is loaded; onBuildInternalTableCompleted reads the
     * list aloud once and clears it.
     */
    private boolean m_bTTSOnLoad = false;

    /**
     * Helper instances that render records in the right pane; they are created only in tablet
     * mode, so they stay null on phones.
     */
    protected TaskViewActivity  m_cTaskViewActivity  = null;
    protected TaskActivity      m_cTaskEditActivity  = null;
    protected EventViewActivity m_cEventViewActivity = null;
    protected EventActivity     m_cEventEditActivity = null;
    protected ContactViewActivity m_cContactViewActivity = null;
    protected ContactEditActivity m_cContactEditActivity = null;

    /**
     * Spinner for the date-range choice; its selected item ID is stored under "todayShowOptions".
     */
    protected Spinner m_spShow = null;

    /**
     * Priority choices shown by onPriorityClick; filled lazily on first use and reused afterwards.
     */
    protected ArrayList<TaskActivity.PriorityString> m_arrayPriorities = new ArrayList<TaskActivity.PriorityString>();

    // Record types: 1 = contact, 2 = event, 3 = task
    @Override
    protected BaseViewActivity getViewActivity()
    {
        // Picks the view helper for the record type now shown in the pane; for any other type
        // value m_cViewActivity is left as it was and returned unchanged.
        if(m_iTabletRecordType == 2)
            m_cViewActivity = m_cEventViewActivity;
        else if(m_iTabletRecordType == 3)
            m_cViewActivity = m_cTaskViewActivity;
        else if(m_iTabletRecordType == 1)
            m_cViewActivity = m_cContactViewActivity;

        // The base class uses this to render the right pane, so m_iTabletRecordType must be set
        // before asking for it.
        return m_cViewActivity;
    }

    @Override
    protected BaseEditActivity getEditActivity()
    {
        // Same selection as getViewActivity, but for the edit helpers; an unknown type keeps the
        // previous m_cEditActivity.
        if(m_iTabletRecordType == 2)
            m_cEditActivity = m_cEventEditActivity;
        else if(m_iTabletRecordType == 3)
            m_cEditActivity = m_cTaskEditActivity;
        else if(m_iTabletRecordType == 1)
            m_cEditActivity = m_cContactEditActivity;

        // Together with getEditLayoutId this decides which editor fills the pane.
        return m_cEditActivity;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // m_iThemeID is read after this call, so the theme must already be in place when the base
        // onCreate returns.
        super.onCreate(savedInstanceState);
        
        // Only tablet mode needs in-process helpers, because phone mode starts separate activities
        // for viewing and editing.
        if(isTabletMode())
        {
            m_cTaskViewActivity  = new TaskViewActivity();
            m_cTaskEditActivity  = new TaskActivity();
            m_cEventViewActivity = new EventViewActivity();
            m_cEventEditActivity = new EventActivity();
            m_cContactViewActivity = new ContactViewActivity();
            m_cContactEditActivity = new ContactEditActivity();
            
            // Each helper gets this activity's theme so the right pane matches the list.
            m_cTaskViewActivity.m_iThemeID  = m_iThemeID; 
            m_cTaskEditActivity.m_iThemeID  = m_iThemeID; 
            m_cEventViewActivity.m_iThemeID = m_iThemeID; 
            m_cEventEditActivity.m_iThemeID = m_iThemeID; 
            m_cContactViewActivity.m_iThemeID = m_iThemeID; 
            m_cContactEditActivity.m_iThemeID = m_iThemeID;             
        }
        
        // The platform requires window features to be requested before content is set;
        // setContentView happens later, inside initializeView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        // Must exist before initializeView, which binds it to the list.
        m_adapter = new RecordAdapter(this);        
        
        // A failed App.initialize means no open database; the encrypted case can still recover by
        // asking for the password.
        if(!App.initialize(this))
        {
        	// A view is built first so the password prompt has a window to appear over.
        	if(ClSqlDatabase.useEncryption(getContext()))
        	{
	        	// Initialize the view and prompt for the encryption password
    	        initializeView();
        		// After a correct password the usual setup presumably continues elsewhere; this
        		// path skips the context menu ID and auto rollover below.
        		verifyEncryptionPassword();
        	}
        	else
        	{
	            // Without encryption there is no way to recover, so the activity closes and tells
	            // the user why through a toast.
	            finish();
	            Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
	            DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
	            // Returning here stops the rest of onCreate from touching a database that is not
	            // available.
	            return;
        	}
    	}
		else
		{
			// Set before initializeView, because initializeView calls initContextMenu, which needs
			// the menu ID.
			m_iContextMenuID = R.menu.today_list_context;

			// Builds the layout, spinners and listeners; the list stays empty until onResume
			// starts the table build.
			initializeView();
	        // With this key mode, typing on a hardware keyboard starts a local search.
	        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

			// Automatically roll over the tasks
	        TasksListActivity.autoRolloverTasks(getContext());
		}
    }
    
    /** Initialize the view controls for this activity **/
    @Override
    protected void initializeView()
    {
        // Also called again from onChangeDisplaySize, so everything here must be safe to repeat:
        // content view, adapter binding and listeners are all set afresh.
        super.initializeView();
        
        // The expandable layout provides the left list pane, the right pane and the spinner and
        // category controls found below.
        setContentView(R.layout.base_expandable_list);

        // Add the title bar
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 10);

        // Phones have no room for the detail pane, so it is removed from the layout.
        if(!isTabletMode())
            findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);        
        
        // The same adapter instance survives repeated initializeView calls, so its data is kept
        // across display-size changes.
        setListAdapter(m_adapter);        
        getListView().setFastScrollEnabled(true);
        // The default group arrow is removed because getGroupView draws its own expand image and
        // rotates it.
        getExpandableListView().setGroupIndicator(null);

    	// m_spScheme and m_spSortBy are fields of the base class; m_spShow belongs to this class.
    	m_spScheme = (Spinner)findViewById(R.id.SpinnerScheme);
        m_spShow   = (Spinner)findViewById(R.id.SpinnerShow);
        m_spSortBy = (Spinner)findViewById(R.id.SpinnerSortBy);

        // Must run after the spinners are found and before the context menu is registered on the
        // left pane.
        initContextMenu();
                
        // The spinner IDs are not in display order, and the ID rather than the position is what
        // gets saved; for example, picking the "next 30" entry stores 7.
        ArrayList<Utility.SpinnerItem> showItems = new ArrayList<Utility.SpinnerItem>();
        showItems.add(new Utility.SpinnerItem(getString(R.string.option_show_last7), 1));
        showItems.add(new Utility.SpinnerItem(getString(R.string.option_show_next7), 2));
        showItems.add(new Utility.SpinnerItem(getString(R.string.option_show_next30), 7));
        showItems.add(new Utility.SpinnerItem(getString(R.string.option_show_next90), 8));
        showItems.add(new Utility.SpinnerItem(getString(R.string.option_show_today), 3));
        showItems.add(new Utility.SpinnerItem(getString(R.string.option_show_active), 6));
        showItems.add(new Utility.SpinnerItem(getString(R.string.option_show_all), 0));
        // Utility.fillSpinner receives a plain array built from the list, in the order shown to
        // the user.
        Utility.fillSpinner(m_spShow, this, showItems.toArray(new Utility.SpinnerItem[showItems.size()]));
        // Restores the saved choice by ID; 0, the default, selects the "all" entry.
        selectSpinnerItem(m_spShow, App.getPrefLong("todayShowOptions", 0));

        // The spinner may report a selection right after it is filled, so the listener acts only
        // on a real change.
        m_spShow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                // The ID is read from the selected SpinnerItem rather than from the position
                // argument, because IDs and positions differ.
                long lID = ((Utility.SpinnerItem)m_spShow.getSelectedItem()).m_lId;
                
                // A selection that equals the saved value, such as the one just restored, causes
                // neither a preference write nor a rebuild.
                if(lID != App.getPrefLong("todayShowOptions", 0))
                {
                	App.setPrefLong("todayShowOptions", lID);
                    // The true flag asks for a full refresh; this class's refreshList rebuilds the
                    // same way either way.
                    refreshList(true);
                }                
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) 
            {
            }
        });

        // Sort IDs are also stored by value, under "todaySortOption"; for example, "due date" is
        // saved as 2 even though it is the fourth entry.
        ArrayList<Utility.SpinnerItem> sortItems = new ArrayList<Utility.SpinnerItem>();
        sortItems.add(new Utility.SpinnerItem(getString(R.string.sort_by_subject), 0));
        sortItems.add(new Utility.SpinnerItem(getString(R.string.sort_by_priority), 1));
        sortItems.add(new Utility.SpinnerItem(getString(R.string.sort_by_status), 4));
        sortItems.add(new Utility.SpinnerItem(getString(R.string.sort_by_duedate), 2));
        sortItems.add(new Utility.SpinnerItem(getString(R.string.sort_by_startdate), 5));
        sortItems.add(new Utility.SpinnerItem(getString(R.string.sort_by_alarmdate), 3));
        sortItems.add(new Utility.SpinnerItem(getString(R.string.sort_by_percent_complete), 6));
        sortItems.add(new Utility.SpinnerItem(getString(R.string.sort_by_project), 7));                        
        Utility.fillSpinner(m_spSortBy, this, sortItems.toArray(new Utility.SpinnerItem[sortItems.size()]));
        // Restores the saved sort choice by ID, defaulting to 0 (subject).
        selectSpinnerItem(m_spSortBy, App.getPrefLong("todaySortOption", 0));

        // Mirrors the show-spinner listener: it compares with the saved value so a restore does
        // not trigger a rebuild.
        m_spSortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                long lID = ((Utility.SpinnerItem)m_spSortBy.getSelectedItem()).m_lId;
                
                // Only a real change reaches the preference write and the list rebuild.
                if(lID != App.getPrefLong("todaySortOption", 0))
                {
                    App.setPrefLong("todaySortOption", lID);
                    refreshList(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) 
            {
            }
        });
        
        // Any positive number of future days means rows may come from other dates, so event rows
        // are labelled with their date.
        m_bShowDate = App.getPrefLong("todayFutureDays", 0) > 0;

        // The transfer-overdue link is always shown on this screen and leads to the rollover
        // confirmation.
        findViewById(R.id.textViewTransferOverdue).setVisibility(View.VISIBLE);
        findViewById(R.id.textViewTransferOverdue).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onRollover();
            }
        });
        
        // Registration is on the whole left pane, so a long press outside any row still opens the
        // menu; adjustContextMenu handles that case with null menu info.
        setupListItemContextMenu();
        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));

        // Swipe gestures feed onSwipeMap and the other base swipe actions, using the row positions
        // this adapter reports.
        setupRightLeftSwipeListener();
        
        // Setup the category filter button
        initializeCategoryInfoArray();
        // The category info map must be filled before the filter button is set up, since the
        // button displays the current filter's category.
        setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
    }
    
    /** Rebuild the internal table for the full date range */
    @Override
    protected void onCalendarRefresh()
    {
        // The base refresh runs first; the table rebuild then covers every stored date from the
        // earliest to the latest record.
        super.onCalendarRefresh();
        
        // Completion arrives in onBuildInternalTableCompleted, which rebuilds the visible list.
        startBuildInternalTable(Record.getMinDate(getContext()).getTimeInMillis(), Record.getMaxDate(getContext()).getTimeInMillis());
    }
    
    /**
     * Reloads the day's records into the adapter and, in tablet mode, makes sure the right pane
     * shows a record that is actually in the list.
     */
    private void buildTodayList()
    {
        Log.d(TAG, "buildTodayList() START");
        
        Calendar calToday = Calendar.getInstance();
        
        calToday.set(Calendar.HOUR_OF_DAY, 0);
        calToday.set(Calendar.MINUTE, 0);
        calToday.set(Calendar.SECOND, 0);
        calToday.set(Calendar.MILLISECOND, 0);
        
        calToday.add(Calendar.DAY_OF_MONTH, 1);

        // A missing filter is treated as all categories, the same "*" value that
        // loadCategoryFilter stores.
        String sCategory = getCategoryFilter(); 
        if(sCategory == null)
        	sCategory = "*";
        
        // Private records are included only when the user has not chosen to hide them; the
        // category string narrows the query.
        ArrayList<Record> arrayRecords = Record.getTodayList(getContext(), !m_bHidePrivate, false, sCategory);
        // Replaces all four adapter lists; the caller must notify the adapter afterwards so the
        // view updates.
        m_adapter.setData(arrayRecords);
        
        // Expand the groups 
        expandAllGroups();
        
        // In tablet mode the current selection is kept when it is still present in the new data.
        if(isTabletMode())
        {
            // An ID of 0 means nothing is selected, so the search is skipped and the first
            // non-private record is chosen.
            if(m_lViewRecordId > 0)
            {
                // The scan goes over the flat m_cData list, in the order getTodayList returned.
                int iCount = m_adapter.getCount();
                for(int i = 0; i < iCount; i++)
                {
                    Record recordCheck = m_adapter.getItem(i);
                    // Both type and ID must match, so a record of another type with the same
                    // numeric ID does not count as the selected record.
                    if(recordCheck.getType() == m_iTabletRecordType && recordCheck.m_lID == m_lViewRecordId)
                    {
                        Log.d(TAG, "buildTodayList() END");
                        // The current selection is still present, so the pane keeps its record.
                        return;
                    }
                }                
            }

            // We are in tablet mode and the record we are viewing (m_lViewRecordId)
            // is not in the list so get the first non-private entry in the list if available. 
            m_lViewRecordId = 0;            
            // If every record is private or the list is empty, m_lViewRecordId stays 0 and the
            // record type keeps its old value.
            Record firstRecord = getFirstNonPrivateRecord(); 
            if(firstRecord != null)
            {
                m_lViewRecordId  = firstRecord.m_lID;
                // The type is updated with the ID so the view helper and layout chosen later match
                // the new record.
                m_iTabletRecordType = firstRecord.getType();
            }
        }
        
        Log.d(TAG, "buildTodayList() END");
    }    

    @Override
    protected void onPause()
    {
        // Nothing to save here; the list is rebuilt from the database on every resume.
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        // The base resume runs first; the logging below records the intent that started this
        // screen.
        super.onResume();
        
        Log.logIntent(getIntent(), "TodayListActivity.onResume()");
        
        // Without an open database, nothing below can load data, so the list keeps whatever it
        // showed before.
        if(App.DB == null)
            return;

        if(App.DB != null)        
            m_hashCategoryInfo = App.DB.getCategoryListMap();

        // The table build is posted with a short delay instead of run inline, so the resume
        // finishes and the screen shows first.
        m_handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The full stored date range is rebuilt; when it completes,
                // onBuildInternalTableCompleted refreshes the list.
                startBuildInternalTable(Record.getMinDate(getContext()).getTimeInMillis(), Record.getMaxDate(getContext()).getTimeInMillis());
            }
        } , 10);

        // Records this screen as the last one shown, under the TodayListActivity class name rather
        // than this subclass's name.
        App.setPrefStr("lastScreen", TodayListActivity.class.getName());

        // A stored 1, or no stored value at all, means overdue tasks are shown.
        long lValue = App.getPrefLong("todayShowOverdue", 1);
        m_bShowOverdue = lValue == 1;

        // Reloaded on every resume so a change made in the options screen takes effect on return.
        m_bCombineTapZoneCategoryCompletion = App.getPrefLong("taskCombineTapZoneCategoryCompletion") == 1;        
    }

    @Override
    protected void onBuildInternalTableCompleted(int iPhase, Object data)
    {
        // This is the point where the data the list depends on is ready, so the list is rebuilt
        // here rather than in onResume.
        super.onBuildInternalTableCompleted(iPhase, data);

        buildTodayList();
        // resetHeaders does no work in this adapter; notifyDataSetChanged is what redraws the
        // rows.
        m_adapter.resetHeaders();
        m_adapter.notifyDataSetChanged();

        // A TTS request that arrived while the list was empty is served now that data exists, and
        // the flag is cleared so it runs only once.
        if(m_bTTSOnLoad)
        {
            onTTSList();
            m_bTTSOnLoad = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The base handles shared items first; this class's onMenuItem result is what gets
        // returned.
        super.onOptionsItemSelected(item);
        
        // onMenuItem returns true for the items this class handles and the base result for the
        // rest.
        return onMenuItem(item.getItemId());
    }

    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The base adjusts the shared items first; this override then shows or hides items by
        // record type and by what the tablet pane is showing.
        super.adjustContextMenu(menu, menuInfo);

        boolean bShowEventContext = false;
        boolean bShowContactContext = false;
        boolean bShowTaskContext = false;
        boolean bShowAddContext = false;
        
        // The info is null when the menu was opened on the pane rather than on a row.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        if(info != null)
        {
            // For a child row, info.id is the ID from getChildId, which is the record's index in
            // m_cData, so it can go straight to getItem.
            Record record = m_adapter.getItem((int)info.id);
            // The completion item exists only in some menus, so it is looked up before being
            // touched.
            if(record != null && menu.findItem(R.id.item_menu_complete) != null)
            {
	            // Only tasks can be completed from here; the item is hidden for events and
	            // contacts.
	            if(record.getType() != 3)
                {
	                menu.findItem(R.id.item_menu_complete).setVisible(false);
                }
	            else
	            {
	                Record.Task task = (Record.Task)record;
	                
	                // The title offers the opposite of the task's current state, matching
	                // onMenuItem, which toggles bCompleted.
	                if(task.bCompleted)
	                    menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
	                else
	                    menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
	            }
            }
        }
        else
        {
            // With no row selected there is nothing to edit, delete or complete, so those items
            // are hidden; each is looked up first because a menu may lack it.
            if(menu.findItem(R.id.item_menu_edit) != null)
                menu.findItem(R.id.item_menu_edit).setVisible(false);
            if(menu.findItem(R.id.item_menu_delete) != null)
                menu.findItem(R.id.item_menu_delete).setVisible(false);
            if(menu.findItem(R.id.item_menu_complete) != null)
                menu.findItem(R.id.item_menu_complete).setVisible(false);
        }

        // Mirrors the "todayShowCompleted" preference, which the menu handler flips between 0 and
        // 1.
        if(menu.findItem(R.id.item_menu_show_completed) != null && App.getPrefLong("todayShowCompleted", 0) == 1)
            menu.findItem(R.id.item_menu_show_completed).setChecked(true);

        // Shows the current overdue setting as the item's check state.
        if(menu.findItem(R.id.item_menu_show_overdue) != null)
            menu.findItem(R.id.item_menu_show_overdue).setChecked(m_bShowOverdue);
        
        // The extra item groups depend on what the right pane shows; on phones, or with no record
        // in the pane, all of them stay hidden.
        if(isTabletMode() && isTabletModeOnViewRecord())
        {
            if(m_iTabletRecordType == 3)
                bShowTaskContext = true;
            else if(m_iTabletRecordType == 2)
                bShowEventContext = true;
            else if(m_iTabletRecordType == 1)
            {
            	// A contact in the edit pane gets the contact tools; a contact only being viewed
            	// gets the add group instead.
            	if(isTabletModeOnEditRecord())
            		bShowContactContext = true;
            	else
            		bShowAddContext = true;
            }
        }
        
        // Event pane: send and calendar shortcut items.
        if(menu.findItem(R.id.item_menu_send_event) != null)
            menu.findItem(R.id.item_menu_send_event).setVisible(bShowEventContext);
        if(menu.findItem(R.id.item_menu_createshortcut_calendar) != null)
            menu.findItem(R.id.item_menu_createshortcut_calendar).setVisible(bShowEventContext);
        
        // Task pane: send, shortcut and per-task rollover items.
        if(menu.findItem(R.id.item_menu_send_task) != null)
            menu.findItem(R.id.item_menu_send_task).setVisible(bShowTaskContext);
        if(menu.findItem(R.id.item_menu_createshortcut_task) != null)
            menu.findItem(R.id.item_menu_createshortcut_task).setVisible(bShowTaskContext);
        if(menu.findItem(R.id.item_menu_rollover2) != null)
            menu.findItem(R.id.item_menu_rollover2).setVisible(bShowTaskContext);

        // The add items follow the contact-view case only.
        if(menu.findItem(R.id.item_menu_add_event) != null)
            menu.findItem(R.id.item_menu_add_event).setVisible(bShowAddContext);
        if(menu.findItem(R.id.item_menu_add_task) != null)
            menu.findItem(R.id.item_menu_add_task).setVisible(bShowAddContext);
        if(menu.findItem(R.id.item_menu_add_memo) != null)
            menu.findItem(R.id.item_menu_add_memo).setVisible(bShowAddContext);
        if(menu.findItem(R.id.item_menu_add_journal) != null)
            menu.findItem(R.id.item_menu_add_journal).setVisible(bShowAddContext);

        // The contact send and shortcut items also follow the contact-view case.
        if(menu.findItem(R.id.item_menu_send_contact) != null)
            menu.findItem(R.id.item_menu_send_contact).setVisible(bShowAddContext);
        if(menu.findItem(R.id.item_menu_createshortcut_contact) != null)
            menu.findItem(R.id.item_menu_createshortcut_contact).setVisible(bShowAddContext);

    	// Phone list and merge appear only while a contact is being edited in the pane.
    	if(menu.findItem(R.id.item_menu_showphones) != null)
            menu.findItem(R.id.item_menu_showphones).setVisible(bShowContactContext);
    	if(menu.findItem(R.id.item_menu_merge) != null)
            menu.findItem(R.id.item_menu_merge).setVisible(bShowContactContext);

        // Reading a record aloud is offered for any pane state except contact editing.
        if(menu.findItem(R.id.item_menu_tts_record) != null)
            menu.findItem(R.id.item_menu_tts_record).setVisible(bShowAddContext || bShowEventContext || bShowTaskContext);

        // With a task in the pane, the task view helper gets the last word on the menu.
        if(isTabletMode() && isTabletModeOnViewRecord() && (m_iTabletRecordType == 3) )
            getViewActivity().adjustContextMenu(menu, menuInfo);

    }
    
    @Override
    protected void onDelete(long lPosition)
    {
        // Kept as an int for the dialog callbacks; it is an index into m_cData.
        final int iPosition = (int)lPosition;
        
        // The base runs first, then this class confirms and deletes according to record type.
        super.onDelete(lPosition);

        final Record record = m_adapter.getItem(iPosition);
        // Events go through App.deleteEventConfirm, which shows its own confirmation and reports
        // the outcome through the callback.
        if(record != null && record.getType() == 2)
        {
            App.deleteEventConfirm(record.m_lID, this, new DejaLink.GenericCallback()
            {
                @Override
                public void onComplete(int iResult)
                {               
                    // A result of -1 clears the tablet selection, so buildTodayList picks a new
                    // record to show.
                    if(iResult == -1)
                    {
                        if(isTabletMode())
                            m_lViewRecordId = 0;
                    }

                    // The list is rebuilt before the pane is redrawn, because buildTodayList may
                    // change m_lViewRecordId.
                    refreshList(false);                    
                    if(isTabletMode())
                        showTabletViewRecord(m_lViewRecordId);
                    
                    // Listeners are told an event with this ID was deleted, whatever the result
                    // code was.
                    onUserDeletedRecord(2, record.m_lID);
                }
            }, m_iThemeID);
        }
        else
        {
            // Tasks and contacts use a plain yes/no dialog built here, naming the record in the
            // message.
            String sName = record.sName;

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.Delete);
            builder.setMessage(Utility.getString(getString(R.string.confirm_delete_item), sName));
    
            // No clears nothing and deletes nothing.
            builder.setNegativeButton(R.string.No, null);
    
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The record is looked up again by position when Yes is pressed.
                    Record record = m_adapter.getItem(iPosition);
                    
                    if(record != null && App.DB != null)
                    {
                        if(record.getType() == 3)
                        {
                            // Only tasks and contacts are handled in this branch; events took the
                            // branch above.
                            App.DB.deleteTask(record.m_lID);
                            
                            // When unique task priorities are required, deleting a task re-runs
                            // the priority ordering for today's due date so the remaining
                            // priorities are reordered.
                            if(App.getPrefBool("planPlusForceTaskPriorityUnique"))
                            {
                                long lDueDate = App.DB.getTaskDueDateForToday();
                                App.DB.reorderAlphaPriorityByDate(0, lDueDate, true);
                            }
                            
                            onUserDeletedRecord(3, record.m_lID);
                        }
                        else if(record.getType() == 1)
                        {
                            App.DB.deleteContact(record.m_lID);
                            
                            onUserDeletedRecord(1, record.m_lID);
                        }
                    }

                    // The deleted record may have been in the pane, so the selection is cleared
                    // and the rebuild chooses the first non-private record.
                    if(isTabletMode())
                        m_lViewRecordId = 0;
    
                    refreshList(false);
                    
                    // The pane then shows whatever buildTodayList selected, or nothing if the ID
                    // stayed 0.
                    if(isTabletMode())
                        showTabletViewRecord(m_lViewRecordId);
                }
            });
    
            builder.show();        
        }
    }    
    
    /** Extend the base onView() method to either show the record in a new activity if
     * in phone mode or display it in the right pane if in tablet mode. 
     * @return The result of the base onView() method */
    @Override
    protected boolean onView(int iContextRecordPosition, long iContextRecordID)
    {
        // The base decides whether viewing is allowed; on false nothing here runs.
        boolean bResult = super.onView(iContextRecordPosition, iContextRecordID);

        if(bResult)
        {
            // In tablet mode we are viewing the record so we save this as the context record
            if(isTabletMode())
            {
                // In tablet mode the viewed row becomes the context row; its ID is also its
                // position, because child IDs are m_cData indexes.
                m_lContextRecordID = iContextRecordID;
                m_iContextRecordPosition  = (int)m_lContextRecordID;
            }
            
            // The ID passed in is an m_cData index, so it maps straight to a record.
            Record record = m_adapter.getItem((int)iContextRecordID);
            if(record != null)
            {
                // Set before showTabletViewRecord, so getViewActivity and getViewLayoutId pick the
                // helper and layout for this type.
                m_iTabletRecordType = record.getType();
                
                if(isTabletMode())
                    showTabletViewRecord(record.m_lID);
                else
                {
		            Intent intent = null;
		            
		            // In phone mode the record opens in its own view activity; ACTIVITY_VIEWRECORD tells
		            // onActivityResult to refresh on return.
		            if(m_iTabletRecordType == 1)
		            {
		            	intent = new Intent(getContext(), ContactViewActivity.class);					
		                // Each record type has its own content URI; the record's ID is appended as
		                // the last path segment.
		                Uri uri = Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(record.m_lID));					
		                intent.setData(uri);
		            }
		            else if(m_iTabletRecordType == 2)
		            {	                    
		            	intent = new Intent(getContext(), EventViewActivity.class);
	                    Uri uri = Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(record.m_lID));
	                    intent.setData(uri);
		            }
		            else if(m_iTabletRecordType == 3)
		            {	                     
		            	intent = new Intent(getContext(), TaskViewActivity.class);
	                    Uri uri = Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI, Long.toString(record.m_lID));
	                    intent.setData(uri);
		            }
		            
		            // An unknown type leaves the intent null, so no activity starts.
		            if(intent != null)
		            {
		                intent.setAction(Intent.ACTION_VIEW);
		                
		                // The view activity is started for a result so the list can be rebuilt
		                // when it returns.
		                startActivityForResult(intent, ACTIVITY_VIEWRECORD);
		            }
                }                
            }
        }
        
        return bResult;
    }
    
    /** Extend the base onEdit() method to either show the record in a new activity if
     * in phone mode or display it in the right pane if in tablet mode.
     * @return The result of the base onEdit() method */
    @Override
    protected boolean onEdit(int iContextRecordPosition, long iContextRecordID, Bundle extras)
    {
        // The base decides whether editing is allowed; on false nothing below runs.
        boolean bResult = super.onEdit(iContextRecordPosition, iContextRecordID, extras);
        
        if(bResult)
        {
            // A negative position means no context row was recorded, so the passed ID, an m_cData
            // index, becomes both the position and the ID.
            if(m_iContextRecordPosition < 0)
            {
                m_iContextRecordPosition = (int)iContextRecordID;
                m_lContextRecordID = iContextRecordID;
            }
            
            Intent intent = null;
            
            // The lookup uses m_lContextRecordID, so an earlier context-menu row takes precedence
            // over the ID argument.
            Record record = m_adapter.getItem((int)m_lContextRecordID);        
            if(record != null)
            {
                // Set before the pane or activity is chosen, so getEditActivity and
                // getEditLayoutId match the record.
                m_iTabletRecordType = record.getType();

                if(isTabletMode())
                {
                    // An ID of 0 keeps the previously viewed record as the one to edit.
                    if(record.m_lID != 0)
                        m_lViewRecordId = record.m_lID;
                    
                    showTabletEditRecord(m_lViewRecordId);
                }
                else
                {
                    if (m_iTabletRecordType == 2)
                    {
                        intent = new Intent(this, EventActivity.class);
                        // Events build the URI from the ID as text while tasks and contacts use
                        // ContentUris; both append the ID as the last path segment.
                        Uri uri = Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(record.m_lID));
                        intent.setData(uri);
                    }
                    else if (m_iTabletRecordType == 3)
                    {
                        Uri uri = ContentUris.withAppendedId(CL_Tables.Tasks.CONTENT_URI, record.m_lID);
                        intent = new Intent(this, TaskActivity.class);
                        intent.setData(uri);
                    }
                    else if(m_iTabletRecordType == 1)
                    {                    
                        Uri uri = ContentUris.withAppendedId(CL_Tables.ClxContacts.CONTENT_URI, record.m_lID);
                        intent = new Intent(this, ContactEditActivity.class);
                        intent.setData(uri);                    
                    }
    
                    if(intent != null)
                    {
                        intent.setAction(Intent.ACTION_EDIT);
                        // Extras from the caller, such as preset field values, are passed through
                        // unchanged.
                        if(extras != null)
                            intent.putExtras(extras);
                        // ACTIVITY_EDITRECORD is shared with the add actions; the list is refreshed on return.
                        startActivityForResult(intent, ACTIVITY_EDITRECORD);
                    }
                }
            }
        }
        
        return bResult;
    }    
    
    @Override
    protected boolean onMenuItem(int iMenuID)
    {
    	// Read before the base handler runs; it is the m_cData index of the row the context menu
    	// was opened on.
    	int iPosition = (int)m_lContextRecordID;
    	
        // The base handler runs for every item; its result is returned only for items this switch
        // does not list.
        boolean bHandled = super.onMenuItem(iMenuID);
        
        switch(iMenuID)
        {
	        case R.id.item_menu_show:
	        {
	            // Opening the show spinner programmatically gives the menu item the same effect as
	            // tapping it.
	            m_spShow.performClick();
	        }
	        break;
	
	        case R.id.item_menu_map_nearby:
	        {
	            onMapNearby();
	        }
	        break;
	        
	        case R.id.item_menu_rollover:
	        {
                // Rollover can take a while, so a progress dialog is shown while it runs on a
                // worker thread.
                showGenericProgress(getString(R.string.action_rollover_delay), -1); 

                new Thread()
                {
                    public void run()
                    {
                        Log.d(TAG, "rolloverTasks() thread start");

                        // The database may be closed by the time the thread runs; in that case
                        // nothing is rolled over but the progress dialog is still dismissed.
                        if(App.DB != null)
                            TasksListActivity.rolloverTasks(getContext());
                    
                        // Views may only be touched on the UI thread, so dismissing the dialog and
                        // rebuilding the list are posted back there.
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {					
                                if(m_dlgGenericProgress != null)
                                    m_dlgGenericProgress.dismiss();
                                
                                refreshList(false);
                            }
                        });
                        
                        Log.d(TAG, "rolloverTasks() thread end");
                    }
                }.start();
	        }
	        break;
	        
	
	        case R.id.item_menu_show_completed:
	        {
				// Flips the stored flag between 0 and 1; a missing value counts as 0, so the first
				// toggle turns completed tasks on.
				long lOption = App.getPrefLong("todayShowCompleted", 0);

				if (lOption == 1)
					lOption = 0;
				else
					lOption = 1;

				App.setPrefLong("todayShowCompleted", lOption);
	            refreshList(true);
	        }
	        break;

	        case R.id.item_menu_show_overdue:
            {
                // onShowOverdue flips the flag, saves it and rebuilds the list.
                onShowOverdue();
            }
            break;
            
	        case R.id.item_menu_complete:
	            {
                    // The position was captured before the base handler ran.
                    Record record = m_adapter.getItem(iPosition);
                    if(record != null)
                    {
                        Record.Task task = (Record.Task)record;
                        // Completion is toggled: a completed task is marked not completed and the
                        // other way round.
                        onComplete(task.m_lID, !task.bCompleted);
                    }
	            }
	            break;

            default:
            	// Items not handled here report whatever the base handler said.
            	return bHandled;

        }

        // Every item handled in the switch reports true.
        return true;
    }

    /** Mark the passed task ID as complete or not complete
     * @param lTaskID The task ID to be marked as completed
     * @param bComplete True to mark the task as completed and false to mark it as not being completed */
    protected void onComplete(long lTaskID, boolean bComplete)
    {
        // Without an open database the request is ignored silently.
        if(App.DB == null)
            return;
        
        // App.completeTask does the database change; the list is rebuilt right after so the row
        // shows its new state.
        App.completeTask(getContext(), lTaskID, bComplete);        
        
        refreshList(false);
        
        // Listeners are told a task (type 3) changed.
        onUserChangedRecord(3, lTaskID);
        
        // Only completing, not un-completing, shows a confirmation toast built from the task's
        // data.
        if(bComplete)
            Toast.makeText(getContext(), App.getCompletedTaskString(getContext(), lTaskID), Toast.LENGTH_SHORT).show();
    }

    /** Refresh the current list */
    @Override
    protected void refreshList(boolean bForceFullRefresh)
    {
        // The flag is ignored: this always re-queries the day's records without rebuilding the
        // internal table, so it is cheaper than onCalendarRefresh.
        buildTodayList();
        // resetHeaders is a no-op here; notifyDataSetChanged redraws the groups and rows.
        m_adapter.resetHeaders();
        m_adapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent intent) 
    {
        // The base processes the result first; each case below then rebuilds the list.
        super.onActivityResult(iRequestCode, iResultCode, intent);
        
        // Returns from view (ACTIVITY_VIEWRECORD), edit or add (ACTIVITY_EDITRECORD) and ACTIVITY_ADDRECORD all rebuild the list; other
        // request codes are ignored here.
        switch(iRequestCode) 
        {
            case ACTIVITY_VIEWRECORD:
                refreshList(false);
                break;
                
            case ACTIVITY_EDITRECORD:
                refreshList(false);
                break;

            case ACTIVITY_ADDRECORD:
            	refreshList(false);
            	break;
        }
    }

    @Override
    protected void onChangeDisplaySize(int iDisplaySize)
    {
        // Read before the base call so the comparison below is against the size in effect before
        // this change.
        int iPrevDisplaySize = m_iDisplaySizeID;
        
        super.onChangeDisplaySize(iDisplaySize);

        // Only an actual size change rebuilds the layout and restyles the rows; picking the same
        // size again does nothing.
        if(iPrevDisplaySize != iDisplaySize)
        {
            // Rebuilding the view re-inflates the layout; updateStyle then reloads the text styles
            // for the new size before the rows are redrawn.
            initializeView();
            m_adapter.resetHeaders();
            m_adapter.updateStyle();
            m_adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean isPrivate(int iPosition)
    {
        // Before the adapter exists no row can be private.
        if(m_adapter == null)
            return false;
         
        Record record = m_adapter.getItem(iPosition);
        
        // The flag comes straight from the record at that m_cData index.
        return record.bPrivate;
    }
    
    @Override
    protected void onShowPrivate()
    {
        // The base flips the private setting; the list is rebuilt so buildTodayList queries again
        // with the new m_bHidePrivate.
        super.onShowPrivate();
        
        buildTodayList();
        m_adapter.resetHeaders();
        m_adapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onOptions()
    {
        super.onOptions();
        
        // Started without a result; the options take effect through onResume, which reloads
        // preferences and rebuilds the list.
        Intent intent = new Intent(getContext(), TodayOptionsActivity.class);
        startActivity(intent);
    }

    @Override
    protected int getViewLayoutId()
    {
        // Used when filling the tablet view pane; -1 means no layout for the current type.
        if(m_iTabletRecordType == 3)
            return R.layout.task_view;
        else if(m_iTabletRecordType == 2)
            return R.layout.event_view;
        else if(m_iTabletRecordType == 1)
            return R.layout.contact_view;
        
        return -1;
    }

    @Override
    protected int getEditLayoutId()
    {
        // Edit counterpart of getViewLayoutId, with the same type numbers and -1 fallback.
        if(m_iTabletRecordType == 3)
            return R.layout.task;
        else if(m_iTabletRecordType == 2)
            return R.layout.event;
        else if(m_iTabletRecordType == 1)
            return R.layout.contact_edit;

        return -1;
    }

    /**
     * Returns the first record in m_cData order whose bPrivate flag is false, or null; for example
     * [private event, task, contact] gives the task, and an empty list gives null.
     */
    protected Record getFirstNonPrivateRecord()
    {
        int iRecordCount = m_adapter.getCount();
        Record record = null;
        
        boolean bFound = false;
        for(int i = 0; i < iRecordCount; i++)
        {
            record = m_adapter.getItem(i);
            if(!record.bPrivate)
            {
                bFound = true;
                break;
            }
        }
        
        // bFound separates a real match from the last record visited when the loop ends without
        // one.
        if(bFound)
            return record;

        return null;
    }
    
    @Override
    protected void adjustAlternateContextMenu()
    {
        // The base builds the alternate menu options; this pass then fills in details that only
        // this screen knows.
        super.adjustAlternateContextMenu();
        
        // Loop through our options and check certain conditions
        for(int i = 0; i < m_arrayAlternateContextItems.size(); i++)
        {
            GenericOptionList.GenericOption Option = m_arrayAlternateContextItems.get(i);
            // The "show" option displays the current range choice, using the selected
            // SpinnerItem's text.
            if(Option.m_lID == R.id.item_menu_show)
                Option.m_sSelection = ((Utility.SpinnerItem)m_spShow.getSelectedItem()).toString();
        }
    }
    
    /** Get the categories for the record at the passed position in the list. */
    @Override
    protected String[] getCategories(int iPosition)
    {
        // Stays null when the record is missing or conversion fails, and null is what the caller
        // gets.
        String sCategories[] = null;
        
        try
        {
            // Positions here are m_cData indexes, the same ones getItem uses.
            Record record = (Record)getListAdapter().getItem(iPosition);
            if(record != null)
                sCategories = CL_Tables.Categories.categoriesToArray(record.sCategory);
        }
        catch(Exception ex)
        {
            // Any failure is logged and reported as null, so the caller never sees an exception
            // from this lookup.
            Log.e(TAG, "getCategories()", ex);
        }
        
        return sCategories;
    }
    
    /** Change the categories for the list record at the passed position. */
    @Override
    protected void onChangeRecordCategories(int iPos, String sCategories[])
    {
        // Both the first-category column and the normalized multi-category list are written, with
        // a modification time, in one update per record type.
        Record record = (Record)getListAdapter().getItem(iPos);        
                    
        ContentValues values = new ContentValues();        
        // The chosen categories are joined into a single list string before being normalized.
        String sCategoryList = CL_Tables.Categories.arrayToCategories(sCategories);
        
        if(record != null)
        {
            long lRecordID = record.m_lID;
            // "multiCategory" holds the whole normalized list and "clxcategory" only its first
            // entry, so both columns stay consistent.
            values.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategoryList));
            values.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategoryList));
            // modifiedHH marks the record as changed now, in milliseconds.
            values.put("modifiedHH", System.currentTimeMillis());
    
            if(record.getType() == 1)
            {
               App.DB.updateContact(lRecordID, values);            
               onUserChangedRecord(1, lRecordID);
            }
            else if(record.getType() == 2)
            {
                // Event rows carry an internal event ID, which is mapped to the stored event ID
                // before the update and the change notice.
                lRecordID = App.DB.getEventIdFromInternalEventId(lRecordID);
                App.DB.updateEvent(lRecordID, values);
                onUserChangedRecord(2, lRecordID);
            }
            else if(record.getType() == 3)
            {
                App.DB.updateTask(lRecordID, values);
                onUserChangedRecord(3, lRecordID);
            }
            
            // Only a found record leads to a rebuild; a missing one changes nothing.
            refreshList(false);
        }
    }
    
    /** Add a category to a list record at the position of the last list record to have a category added. */
    @Override
    protected void onCategoryAdd(String sCategory)
    {
        // The record is the one whose category strip was tapped last, saved by the base class in
        // m_iCategoryClickedPosition.
        Record record = (Record)getListAdapter().getItem(m_iCategoryClickedPosition);        
                    
        ContentValues values = new ContentValues();        
        
        if(record != null)
        {
            long lRecordID = record.m_lID;
            String sCategories = record.sCategory;        
            // The list is normalized before and after the new category is appended, so the stored
            // value is always a normalized list.
            sCategories = CL_Tables.Categories.getNormalizedCategoryList(sCategories);
            sCategories += sCategory;
            sCategories = CL_Tables.Categories.getNormalizedCategoryList(sCategories);
            values.put("multiCategory", sCategories);
            // The first category is recomputed, since the append may change it when the old list
            // was empty.
            values.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategories));
            values.put("modifiedHH", System.currentTimeMillis());
            
            if(record.getType() == 1)
            {
                App.DB.updateContact(lRecordID, values);            
                onUserChangedRecord(1, lRecordID);
            }
            else if(record.getType() == 2)
            {
                // Same mapping from internal to stored event ID as in onChangeRecordCategories.
                lRecordID = App.DB.getEventIdFromInternalEventId(lRecordID);
                App.DB.updateEvent(lRecordID, values);
                onUserChangedRecord(2, lRecordID);
            }
            else if(record.getType() == 3)
            {
                App.DB.updateTask(lRecordID, values);
                onUserChangedRecord(3, lRecordID);
            }

            refreshList(false);
        }
    }

    /** Get the contact ID of the contact associated with the list record at the passed position or 0 if none associated */
    @Override
    protected long getContactID(int iPosition)
    {
        // Positions are m_cData indexes, the same ones getItem uses.
        Record record = m_adapter.getItem(iPosition);
    
        // A record with no linked contacts yields 0.
        if(record.sContactIds == null || record.sContactIds.length() <= 0)
            return 0;

        // Only the first ID in the ";" separated list is used; for example "12;40" gives 12.
        String sContactID = CL_Tables.getFirstEntryInList(record.sContactIds, ";");
        
        // An empty first entry also yields 0.
        if(sContactID != null && sContactID.length() > 0)
            return Long.parseLong(sContactID);
            
        return 0;
    }

    @Override
    protected void onSwipeMap(int iPosition)
    {
        // Swiping opens the map only for records with a non-empty location; the others are
        // ignored.
        Record record = m_adapter.getItem(iPosition);
        if(record != null && record.sLocation != null && record.sLocation.length() > 0)
            launchMap(record.sLocation);
    }

    @Override
    protected String getContextMenuSelectionName()
    {
        // A negative position means no context row, so the menu title gets an empty name.
        if(m_iContextRecordPosition < 0)
            return "";

        String sName = "";
        // The lookup uses m_lContextRecordID, which for this list equals the row's m_cData index.
        Record record = m_adapter.getItem((int)m_lContextRecordID);
        if(record != null)
        {
            sName = record.sName;
            // When private records are masked, the menu title shows stars instead of the name,
            // matching the masked row.
            if(m_bMaskPrivate && record.bPrivate)
                sName = "*****";
        }
        
        return sName;
    }

    
    @Override
    protected boolean showSearchOnLaunch()
    {
        // If the base already wants search on launch, that answer wins.
        boolean bResult = super.showSearchOnLaunch();
        
        if(bResult)
            return bResult;

        // Otherwise the screen-specific "launchInSearchToday" preference decides; a stored 1 turns
        // it on.
        if(App.getPrefLong("launchInSearchToday", 0) == 1)
        	bResult = true;
        
        return bResult;
    }

    @Override
    protected void onAdd()
    {
        // Offers a choice between adding an event and adding a task; contacts are not offered
        // here.
        super.onAdd();

        ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
        // Option IDs 0 and 1 are what the callback below switches on.
        arrayOptions.add(new GenericOptionList.GenericOption(0, getString(R.string.add_event), R.drawable.main_calendar));
        arrayOptions.add(new GenericOptionList.GenericOption(1, getString(R.string.add_task), R.drawable.main_tasks));

        showGenericSelection(arrayOptions.toArray(new GenericOptionList.GenericOption[0]), -1, false, new BaseActivity.SelectionDlgCallback()
        {        
            @Override
            public void onResult(ArrayList<Object> results, boolean[] arrayResults, int iPosition)
            {
                // The first selected option decides; an empty result adds nothing.
                if(results != null && results.size() > 0)
                {
                    GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)results.get(0);
                    
                    switch((int)option.m_lID)
                    {
                        case 0: // Event
                        {
                            TodayListActivityPlanPlus.this.onAddEvent();
                        }
                        break;

                        case 1: // Task
                        {
                            TodayListActivityPlanPlus.this.onAddTask();
                        }
                        break;
                    }                        
                }
            }
    
            @Override
            public void onCancel()
            {
            }
       });
    }

    protected void onAddEvent()
    {
        // Opens the event editor in insert mode; it returns through ACTIVITY_EDITRECORD, which
        // rebuilds the list.
        Intent intent = new Intent(this, EventActivity.class);
        intent.setAction(Intent.ACTION_INSERT);

        // The new event defaults to today, given as 12:00 UTC by getAddDate.
        intent.putExtra("displayDay", getAddDate());

        String sCategory = getFirstCategoryFilter();
        String sDefaultCategory = App.getPrefStr("defaultCategoryCalendar", "");

        // Use the filtered category if no default category is set
        if(sCategory != null)
        {
        	// "*" and "-" are not real category names, so they are never passed on as the new
        	// record's category.
        	if(!sCategory.equalsIgnoreCase("*") && !sCategory.equalsIgnoreCase("-") )
        	{
        		// The filtered category is used only when the user has no default calendar
        		// category; otherwise the editor's default applies.
        		if(sDefaultCategory == null || sDefaultCategory.length() == 0)
        			intent.putExtra("extraCategory", sCategory);
        	}
        }

        startActivityForResult(intent, ACTIVITY_EDITRECORD);
    }

    protected void onAddTask()
    {
        // Task counterpart of onAddEvent, with the same rule for passing on the category.
        Intent intent = new Intent(this, TaskActivity.class);
        intent.setAction(Intent.ACTION_INSERT);
        
        String sCategory = getFirstCategoryFilter();
        
        // A non-empty default task category stops the filter category from being passed on.
        String sDefaultCategory = App.getPrefStr("defaultCategoryTask", "");

        // Use the filtered category if no default category is set
        if(sCategory != null)
        {
        	if(!sCategory.equalsIgnoreCase("*") && !sCategory.equalsIgnoreCase("-"))
        	{
	        	if(sDefaultCategory == null || sDefaultCategory.length() == 0)
	        		intent.putExtra("extraCategory", sCategory);
        	}
        }
        
        // The due date is today at 12:00 UTC, matching the event path.
        intent.putExtra("extraDueDate", getAddDate());

        startActivityForResult(intent, ACTIVITY_EDITRECORD);            	
    }
    
    @Override
    public long getAddDate()
    {
        // Today's date
        Calendar calTime = Calendar.getInstance();
        
        // Noon of today's date in UTC
        Calendar calDate = Calendar.getInstance();        
        // The zone is set before the fields, so the fields below are read as UTC values.
        calDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        calDate.set(Calendar.YEAR, calTime.get(Calendar.YEAR));
        calDate.set(Calendar.MONTH, calTime.get(Calendar.MONTH));
        // The local calendar day is copied into a UTC calendar; for example, 23:30 local on the
        // 5th gives 12:00 UTC on the 5th in any time zone.
        calDate.set(Calendar.DAY_OF_MONTH, calTime.get(Calendar.DATE));
        calDate.set(Calendar.HOUR_OF_DAY, 12);
        calDate.set(Calendar.MINUTE, 0);
        calDate.set(Calendar.SECOND, 0);
        calDate.set(Calendar.MILLISECOND, 0);
        
        // Milliseconds for midday UTC of today's local date.
        return calDate.getTimeInMillis();
    }

    @Override
    protected void onChangeCategoryFilter(String sCategory)
    {
        // The base applies the filter first; it is then saved for this screen and the list rebuilt
        // with it.
        super.onChangeCategoryFilter(sCategory);

        // loadCategoryFilter reads this key when the screen starts.
        App.setPrefStr("todayCategory", sCategory);
        refreshList(true);        
        
        // The small today widget is refreshed so it follows the new filter.
        WidgetTodaySmall.updateWidgets(getContext());
    }

    protected void onShowOverdue()
    {
        // Flips the flag, saves it and rebuilds the list.
        m_bShowOverdue = !m_bShowOverdue;

        App.setPrefBool("todayShowOverdue", m_bShowOverdue);
        refreshList(true);        
    }

    /** Extend the onTTSList() function to load the data first if needed */
    @Override
    protected void onTTSList()
    {
        // With no rows yet, reading is postponed until the table build completes; otherwise the
        // base reads the current list.
        if(m_adapter == null || m_adapter.m_cData == null || m_adapter.m_cData.size() == 0)
            m_bTTSOnLoad = true;
        else
            super.onTTSList();
    }

    /** Given the starting list position (iStart) and count (iCount), load the list of
     * data that will be read with TTS.  This should return an array list of size
     * iCount in which each element will be read.  If the date cannot be found or
     * the count cannot be filled then null can be returned for those elements in
     * the list. */
    @Override
    protected ArrayList<String> getTTSForList(int iStart, int iCount)
    {
        // If the database is not open then there is nothing we can do
        if(App.DB == null)
            return null;

        // Builds one spoken string for each record from iStart onward, stopping after iCount
        // records or at the end of the data; for example, iStart 3 and iCount 5 with 6 records
        // gives 3 strings.
        ArrayList<String> arrayStrings = new ArrayList<String>();

        String sTTS = null;

        ArrayList<Record> arrayList = m_adapter.m_cData;
        if(arrayList != null)
        {
            int iSize = arrayList.size();
            // iStart doubles as the list cursor while i counts how many strings have been
            // produced.
            for(int i = 0; iStart < iSize && i < iCount; iStart++, i++)
            {                
                Record record = arrayList.get(iStart);
                
                // Since this is the Today page things are either a contact, event or task
                if(record instanceof Record.Contact)
                {
                    Record.Contact contact = (Record.Contact)record;
                    
                    sTTS = getTTSForEntry(getContext(), contact);
                }
                else if(record instanceof Record.Event)
                {
                    Record.Event event = (Record.Event)record;
                    
                    sTTS = getTTSForEntry(getContext(), event);
                }
                else if(record instanceof Record.Task)
                {
                    Record.Task task = (Record.Task)record;
                    
                    sTTS = getTTSForEntry(getContext(), task);                    
                }
                
                // One string is added per record visited, so the result keeps the record order.
                arrayStrings.add(sTTS);                
            }
        }
        
        return arrayStrings;
    }        

    /**
     * Speaks a contact as the type label, then the name, then the company; null fields count as
     * empty.
     */
    public final static String getTTSForEntry(Context context, Record.Contact contact)
    {
        String sText = "";
        
        String sLast = contact.sName;
        String sCompany = contact.sCompany;
        
        if(sLast == null) sLast = "";
        if(sCompany == null) sCompany = "";

        sText = sLast;
        // The comma between name and company appears only when both are present; an empty name
        // with a company reads "label, company".
        if(sCompany.length() > 0)
        {
            if(sLast.length() > 0)
                sText += ", ";
            
            sText += sCompany;
        }
        
        // The localized contact label is always prepended, even when name and company are both
        // empty.
        sText = context.getString(R.string.contact) + ", " + sText;

        return sText;
    }

    public final static String getTTSForEntry(Context context, Record.Event event)
    {
        // Event timing text comes from the events list screen's formatter, then the event label is
        // prepended.
        String sText = EventsListActivity.getTTSForEntry(context, event.sName, event.lStartTime, event.lEndTime, event.bAllday);
        
        sText = context.getString(R.string.Event) + ", " + sText;

        return sText;
    }

    public final static String getTTSForEntry(Context context, Record.Task task)
    {
        // Task text uses the tasks list screen's formatter with start and due times, then the task
        // label is prepended.
        String sText = TasksListActivity.getTTSForEntry(context, task.sName, task.lStartTime, task.lDueTime);
        
        sText = context.getString(R.string.Task) + ", " + sText;

        return sText;
    }
    
    @Override
    protected void loadCategoryFilter()
    {
        // The filter saved by onChangeCategoryFilter, "*" when nothing is saved.
        m_sCategoryFilter = App.getPrefStr("todayCategory", "*");
        // Any name meaning all categories is stored as "*", the same value buildTodayList uses for
        // a null filter.
        if(isCategoryNameAllCategories(m_sCategoryFilter))
            m_sCategoryFilter = "*";
    }

    @Override
    protected void onRecordAdded(int iRecordType)
    {
        // A new task needs only a re-query, while a new event rebuilds the internal table first;
        // other types cause no refresh.
        if(iRecordType == 3)
            refreshList(true);
        else if(iRecordType == 2)
            onCalendarRefresh();
    }

    /** Check whether the task or event at the passed list position is completed */
    private boolean isCompleted(int iPosition)
    {
        // Only tasks and events carry a completed flag; contacts, missing records and a missing
        // adapter count as not completed.
        if(m_adapter != null)
        {
            Record record = m_adapter.getItem(iPosition);
            if(record != null)
            {
                if(record instanceof Record.Task)
                    return ((Record.Task)record).bCompleted;
                if(record instanceof Record.Event)
                    return ((Record.Event)record).bCompleted;
            }
        }

        return false;
    }

    protected void onCategoryViewClick(int iPosition)
    {
        // The plain category tap zone goes straight to the category editor for that m_cData index.
        showCategoryAddEditDeleteDialog(iPosition);
    }

    /** For tasks offer a choice between editing the categories and toggling completion,
     * for other records go directly to the categories */
    protected void onCategoryCompletionViewClick(final int iPosition)
    {
        // Tasks get a two-option dialog (categories or completion); any other record goes straight
        // to the categories.
        Record record = null;
        if(m_adapter != null)
            record = m_adapter.getItem(iPosition);

        if(record != null && record instanceof Record.Task)
        {
            // Read when the dialog opens, so the chosen action toggles the state shown in its
            // label.
            final boolean bIsCompleted = isCompleted(iPosition);
            ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();

            BaseActivity.SelectionDlgCallback callback = new BaseActivity.SelectionDlgCallback()
            {
                @Override
                public void onResult(ArrayList<Object> results, boolean[] arrayResults, int iSelected)
                {
                    if(results != null && results.size() > 0)
                    {
                        GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)results.get(0);
                        if(option != null)
                        {
                            // Option 1 opens the categories and option 2 toggles completion; these
                            // IDs match the options added below.
                            if(option.m_lID == 1)
                                showCategoryAddEditDeleteDialog(iPosition);
                            else if(option.m_lID == 2)
                            {
                                // The record is looked up again by position when the option is
                                // chosen.
                                Record recordSelected = m_adapter.getItem(iPosition);
                                if(recordSelected != null)
                                    TodayListActivityPlanPlus.this.onComplete(recordSelected.m_lID, !bIsCompleted);
                            }
                        }
                    }
                }

                @Override
                public void onCancel()
                {
                }
            };

            arrayOptions.add(new GenericOptionList.GenericOption(1, getString(R.string.categories), R.drawable.menu_category));
            // The second option's label matches the action: un-complete for a completed task,
            // complete otherwise.
            if(bIsCompleted)
                arrayOptions.add(new GenericOptionList.GenericOption(2, getString(R.string.action_uncomplete), R.drawable.menu_complete));
            else
                arrayOptions.add(new GenericOptionList.GenericOption(2, getString(R.string.action_complete), R.drawable.menu_complete));

            // No option is preselected.
            showGenericSelection(arrayOptions, -1, false, callback, null);
        }
        else if(record != null)
        {
            showCategoryAddEditDeleteDialog(iPosition);
        }
    }

    private boolean checkAndPromptForLocationInfo()
    {
        // The base helper checks whether location data is ready, offers to fill it, then asks for
        // a range and shows the map; this callback supplies the data for both events and tasks.
        return checkAndPromptForLocationInfo(new BaseActivity.CheckAndPromptForLocationFillCallback()
        {
            @Override
            public Cursor getCursor(int iIndex)
            {
                // The base asks for one cursor (see getCursorCount), and it is the events location
                // cursor.
                return EventsListActivity.getFillEventLocationInfoCursor();
            }

            @Override
            public void onShowMap(long lOption)
            {
                // The chosen range option becomes start and end times, and those are passed to
                // onShowMapNearby.
                EventsListActivity.getMapNearbyOptionRange(getContext(), lOption, new EventsListActivity.MapNearbyGetOptionRangeCallback()
                {
                    @Override
                    public void onResults(boolean bResult, long lStart, long lEnd)
                    {
                        onShowMapNearby(lStart, lEnd);
                    }
                });
            }

            @Override
            public void fillLocationInfo(BaseActivity.FillLocationCallback callback)
            {
                // Location data is filled for both events and tasks, since both appear on the map.
                EventsListActivity.fillEventLocationInfo(getContext(), callback);
                TasksListActivity.fillTaskLocationInfo(getContext(), callback);
            }

            @Override
            public ArrayList<GenericOptionList.GenericOption> getOptions()
            {
                // The range options are the events screen's map-nearby options.
                return EventsListActivity.getMapNearbyOptions(getContext());
            }

            @Override
            public int getCursorCount()
            {
                return 1;
            }
        });
    }

    /** Show the events and tasks in the passed range on the map */
    protected void onShowMapNearby(long lStart, long lEnd)
    {
        // Nearby events and tasks in the range are merged into one list for the map.
        ArrayList<PlacesAutocomplete.PlacesEntry> arrayLocations = new ArrayList<PlacesAutocomplete.PlacesEntry>();
        ArrayList<PlacesAutocomplete.PlacesEntry> arrayEvents = EventsListActivity.getNearbyEvents(getContext(), lStart, lEnd);
        ArrayList<PlacesAutocomplete.PlacesEntry> arrayTasks = TasksListActivity.getNearbyTasks(getContext(), lStart, lEnd);

        if(arrayEvents != null && arrayEvents.size() > 0)
        {
            for(PlacesAutocomplete.PlacesEntry entry : arrayEvents)
                entry.MapColorHue = 0.0f;
            arrayLocations.addAll(arrayEvents);
        }

        if(arrayTasks != null && arrayTasks.size() > 0)
        {
            for(PlacesAutocomplete.PlacesEntry entry : arrayTasks)
                entry.MapColorHue = 210.0f;
            arrayLocations.addAll(arrayTasks);
        }

        // Called even when both lists are empty, in which case the map gets an empty list.
        showMapLocations(arrayLocations);
    }

    protected void onMapNearby()
    {
        // The returned flag is not needed here; the helper drives the whole flow through its
        // callback.
        checkAndPromptForLocationInfo();
    }

    /** Show the priority selection for the passed task */
    protected void onPriorityClick(final long lTaskID)
    {
        getCursor();

        // The priority list is filled once and then kept; later taps reuse it.
        if(m_arrayPriorities == null || m_arrayPriorities.size() == 0)
            TaskActivity.fillAlphaPriorityList(getContext(), m_arrayPriorities);

        int iCount = m_arrayPriorities.size();
        GenericOptionList.GenericOption[] arrayOptions = new GenericOptionList.GenericOption[iCount];
        for(int i = 0; i < iCount; i++)
        {
            TaskActivity.PriorityString priority = m_arrayPriorities.get(i);
            // Each option carries its PriorityString object, so the callback can read the name
            // without searching the list again.
            arrayOptions[i] = new GenericOptionList.GenericOption(priority.ID, priority.Name);
            arrayOptions[i].m_oObject = priority;
        }

        showGenericSelection(arrayOptions, null, false, new BaseActivity.SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> results, boolean[] arrayResults, int iPosition)
            {
                // Exactly one choice is required; anything else changes nothing.
                if(results != null && results.size() == 1)
                {
                    GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)results.get(0);
                    if(option != null)
                    {
                        // The option with ID PRIORITYSTRING_ID_EDITLIST opens the priority list editor instead of
                        // assigning a priority.
                        if(option.m_lID == TaskActivity.PRIORITYSTRING_ID_EDITLIST)
                        {
                            // Edit the list of priorities
                            startActivityForResult(new Intent(getContext(), PriorityStringList.class), TaskActivity.ACTIVITY_PRIORITYSTRINGS);
                        }
                        else
                        {
                            // The task's priority is set by the priority's name, not its ID.
                            TaskActivity.PriorityString priority = (TaskActivity.PriorityString)option.m_oObject;
                            updateTaskPriority(lTaskID, priority.Name);
                        }
                    }
                }
            }

            @Override
            public void onCancel()
            {
            }
        });
    }

    private void updateTaskPriority(long lTaskID, String sPriority)
    {
        // A negative ID or an empty name is logged and ignored without touching the database.
        if(lTaskID < 0)
        {
            Log.d(TAG, "updateTaskPriority() failed, invalid id");
            return;
        }

        if(sPriority == null || sPriority.length() == 0)
        {
            Log.d(TAG, "updateTaskPriority() failed, invalid name");
            return;
        }

        ContentValues values = new ContentValues();
        // The priority is stored as text in "priorityString", with the modification time.
        values.put("priorityString", sPriority);
        values.put("modifiedHH", System.currentTimeMillis());
        App.DB.updateTask(lTaskID, values);

        // With unique priorities on, the ordering is rerun for today's due date, first with this
        // task's ID and then with 0.
        if(App.getPrefBool("planPlusForceTaskPriorityUnique"))
        {
            long lDueDate = App.DB.getTaskDueDateForToday();
            App.DB.reorderAlphaPriorityByDate(lTaskID, lDueDate, true);
            App.DB.reorderAlphaPriorityByDate(0, lDueDate, true);
        }

        // Rebuilt after the write so the row shows the new priority.
        refreshList(true);
        Log.d(TAG, "updateTaskPriority(" + lTaskID + ") " + sPriority);
    }

    /** Show the status selection for the passed task */
    protected void onStatusClick(final long lTaskID)
    {
        // The status options hold every defined status plus a final delete entry, hence one slot
        // more than the statuses.
        Utility.SpinnerItem[] arrayStatus = CL_Tables.Tasks.getStatus(getContext());
        int iLength = arrayStatus.length;
        GenericOptionList.GenericOption[] arrayOptions = new GenericOptionList.GenericOption[iLength + 1];

        for(int i = 0; i < arrayStatus.length; i++)
        {
            Utility.SpinnerItem item = arrayStatus[i];
            arrayOptions[i] = new GenericOptionList.GenericOption(item.m_lId, item.m_sName);
            arrayOptions[i].m_oObject = item;

            // Status IDs 2 to 5 get icons; any other ID shows text only.
            switch((int)item.m_lId)
            {
                case 2: arrayOptions[i].m_iIconID = R.drawable.taskstatus_inprogress; break;
                case 3: arrayOptions[i].m_iIconID = R.drawable.taskstatus_complete; break;
                case 4: arrayOptions[i].m_iIconID = R.drawable.taskstatus_delegated; break;
                case 5: arrayOptions[i].m_iIconID = R.drawable.taskstatus_forward; break;
            }
        }

        // Add the delete option at the end
        arrayOptions[iLength] = new GenericOptionList.GenericOption(6, getString(R.string.status_deleted));
        arrayOptions[iLength].m_iIconID = R.drawable.taskstatus_delete;

        showGenericSelection(arrayOptions, null, false, new BaseActivity.SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> results, boolean[] arrayResults, int iPosition)
            {
                // Exactly one choice is required; the option ID is passed on as the status number.
                if(results != null && results.size() == 1)
                {
                    GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)results.get(0);
                    if(option != null)
                        updateTaskStatus(lTaskID, (int)option.m_lID);
                }
            }

            @Override
            public void onCancel()
            {
            }
        });
    }

    private void updateTaskStatus(final long lTaskID, int iStatus)
    {
        // The status text is looked up from the number before anything changes; a number with no
        // text stops below with no change.
        final String sStatus = CL_Tables.Tasks.getStatus(getContext(), iStatus);

        // A negative task ID is logged and ignored.
        if(lTaskID < 0)
        {
            Log.d(TAG, "updateTaskStatus() failed, invalid id");
            return;
        }

        if(sStatus == null || sStatus.length() == 0)
        {
            Log.d(TAG, "updateTaskStatus() failed, invalid status");
            return;
        }

        // Status 3 completes the task through the database, 6 deletes it, 5 asks for a new start
        // date, and any other value stores the status text and clears completion.
        if(iStatus == 3)
        {
            // Completed
            App.DB.completeTask(lTaskID, true);
        }
        else if(iStatus == 6)
        {
            // Deleted
            App.DB.deleteTask(lTaskID);

            // After a deletion under unique priorities, the ordering for today's due date is
            // rerun, as in onDelete.
            if(App.getPrefBool("planPlusForceTaskPriorityUnique"))
                App.DB.reorderAlphaPriorityByDate(0, App.DB.getTaskDueDateForToday(), true);
        }
        else if(iStatus == 5)
        {
            // Forward, ask for the new start date
            showDatePickerDialog(System.currentTimeMillis(), new BaseActivity.DatePickerDialogCallback()
            {
                @Override
                public void onResult(long lDate)
                {
                    // A date of 0 means the picker was dismissed, so the task is left unchanged.
                    if(lDate == 0)
                        return;

                    // The chosen local day is stored as 12:00 UTC, like getAddDate; for example,
                    // picking the 9th stores 12:00 UTC on the 9th.
                    Calendar calSelected = Calendar.getInstance();
                    Calendar calStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    calSelected.setTimeInMillis(lDate);
                    calStart.set(Calendar.YEAR, calSelected.get(Calendar.YEAR));
                    calStart.set(Calendar.MONTH, calSelected.get(Calendar.MONTH));
                    calStart.set(Calendar.DAY_OF_MONTH, calSelected.get(Calendar.DAY_OF_MONTH));
                    calStart.set(Calendar.HOUR_OF_DAY, 12);
                    calStart.set(Calendar.MINUTE, 0);
                    calStart.set(Calendar.SECOND, 0);
                    calStart.set(Calendar.MILLISECOND, 0);

                    ContentValues values = new ContentValues();
                    // Forwarding also clears completion and saves the status text together with
                    // the new start time.
                    values.put("status", sStatus);
                    values.put("completed", 0);
                    values.put("modifiedHH", System.currentTimeMillis());
                    values.put("startTimestamp", calStart.getTimeInMillis());
                    App.DB.updateTask(lTaskID, values);

                    // The callback rebuilds again, because the rebuild after the dialog opened ran
                    // before the date was saved.
                    refreshList(true);
                }
            });
        }
        else
        {
            // Statuses such as in progress or delegated only change the status text, clear
            // completion and record the modification time.
            ContentValues values = new ContentValues();
            values.put("status", sStatus);
            values.put("completed", 0);
            values.put("modifiedHH", System.currentTimeMillis());
            App.DB.updateTask(lTaskID, values);
        }

        // For a forward this runs as soon as the picker opens; the picker's callback rebuilds
        // again once the date is saved.
        refreshList(true);
        Log.d(TAG, "updateTaskStatus(" + lTaskID + ") " + sStatus);
    }

    /** Confirm and then roll over the overdue tasks */
    protected void onRollover()
    {
        // Asks first, because rollover changes many tasks at once.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.rollover_task_confirmation);

        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Runs the same background rollover as the rollover menu item, with a progress
                // dialog.
                showGenericProgress(getString(R.string.action_rollover_delay), -1);

                new Thread()
                {
                    public void run()
                    {
                        Log.d(TAG, "rolloverTasks() thread start");

                        // A closed database skips the rollover but still dismisses the dialog and
                        // rebuilds the list.
                        if(App.DB != null)
                            TasksListActivity.rolloverTasks(getContext());

                        // The dialog and the list belong to the UI thread, so that work is posted
                        // back to it.
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                if(m_dlgGenericProgress != null)
                                    m_dlgGenericProgress.dismiss();

                                refreshList(false);
                            }
                        });

                        Log.d(TAG, "rollverTasks() thread end");
                    }
                }.start();
            }
        });

        // No just closes the dialog.
        builder.setNegativeButton(R.string.No, null);
        builder.show();
    }
    
    @Override
    protected int getMenuId()
    {
        // Options menu resource for this screen.
        return R.menu.todaylist;
    }
	
	@Override
	protected int getVoiceCommandAppID()
	{
	    return 9;
	}

    /**
     * Overrides the base handler with an empty body, so collapsing a group triggers nothing here.
     */
    @Override
    protected void onGroupCollapse(int iGroupPosition)
    {
    }
    
    /**
     * Exposes one group for each non-empty record type, in the order events, tasks, contacts, with
     * children drawn from per-type lists; the flat m_cData list keeps the query order and supplies
     * the indexes used as child IDs, tags and getItem positions.
     */
    private class RecordAdapter extends BaseExpandableListAdapter
    {
        /**
         * Context used to inflate rows and read strings.
         */
        private Context m_cContext = null;

        /**
         * Every record in query order; the per-type lists below hold the same objects split by
         * type.
         */
        public ArrayList<Record>         m_cData        = new ArrayList<Record>();
        public ArrayList<Record.Event>   m_cEventData   = new ArrayList<Record.Event>();
        public ArrayList<Record.Task>    m_cTaskData    = new ArrayList<Record.Task>();
        public ArrayList<Record.Contact> m_cContactData = new ArrayList<Record.Contact>();

        /**
         * Event times use the device's time format; task due dates use "MMM d" in UTC, so a date
         * stored at 12:00 UTC shows its own calendar day.
         */
        private ClxSimpleDateFormat      m_cEventTimeFormat  = null;
        private ClxSimpleDateFormat      m_cTodoDateFormat   = null;

        /**
         * Text appearance styles chosen by updateStyle for the current display size.
         */
        private int  m_iStyle           = 0;
        private int  m_iStyleBold       = 0;
        private int  m_iStyleSmall      = 0;
        /**
         * 0 draws priority as an image; any other value shows the priority text.
         */
        private long m_iPriorityStyle   = 0;

        /**
         * Display density, used to size the priority image in pixels.
         */
        private DisplayMetrics m_dm     = null;

        /**
         * Listeners are shared by all rows; each row puts its data in the view tag: an Integer
         * m_cData index for the category and completion listeners, a Long record ID for priority
         * and status.
         */
        protected View.OnClickListener m_cOnClickListenerCategory = null;
        protected View.OnClickListener m_cOnClickListenerCompleted = null;
        protected View.OnClickListener m_cOnClickListenerCategoryCompletion = null;
        protected View.OnClickListener m_cOnClickListenerPriority = null;
        protected View.OnClickListener m_cOnClickListenerStatus = null;

        public RecordAdapter(Context context)
        {
            m_cContext = context;

            m_cEventTimeFormat  = ClxSimpleDateFormat.getTimeFormat(context);
            m_cTodoDateFormat   = new ClxSimpleDateFormat("MMM d");
            m_cTodoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            m_iPriorityStyle    = CL_Tables.Tasks.getPriorityStyle();
                        
            m_dm = App.getDisplayMetrics(getContext());

            // Loads the styles before any row is drawn.
            updateStyle();
            
            m_cOnClickListenerCategory = new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // The tag must be the Integer index set in getChildView.
                    onCategoryViewClick((Integer)view.getTag());
                }
            };

            m_cOnClickListenerCompleted = new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    CheckBox checkbox = (CheckBox)view;
                    int iRecordPosition = (Integer)view.getTag();
                    // The bounds check covers a tag left over from data that has since shrunk.
                    if(m_cData != null && m_cData.size() > iRecordPosition)
                    {
                        Record record = m_cData.get(iRecordPosition);
                        // The checkbox has already changed state, so isChecked is the new
                        // completion value.
                        onComplete(record.m_lID, checkbox.isChecked());                        
                    }
                }
            };

            m_cOnClickListenerCategoryCompletion = new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    onCategoryCompletionViewClick((Integer)view.getTag());
                }
            };

            m_cOnClickListenerPriority = new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // These tags are Long record IDs, set on the priority and status views in
                    // getChildView.
                    onPriorityClick((Long)view.getTag());
                }
            };

            m_cOnClickListenerStatus = new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    onStatusClick((Long)view.getTag());
                }
            };
        }
        
        /**
         * Display sizes 1, 2 and 3 select the three style families; any other value falls back to
         * the first family.
         */
        public void updateStyle()
        {
            switch(DejaLink.loadDisplaySize(TodayListActivityPlanPlus.this))
            {
                case 1:
                {
                    m_iStyleBold    = R.style.BusinessThemeBold;
                    m_iStyle        = R.style.BusinessTheme;
                    m_iStyleSmall   = R.style.BusinessTheme_Small;
                }
                break;
    
                case 2:
                {
                    m_iStyleBold    = R.style.DelightfulThemeBold;
                    m_iStyle        = R.style.DelightfulTheme;
                    m_iStyleSmall   = R.style.DelightfulTheme_Small;
                }                    
                break;
    
                case 3:
                {
                    m_iStyleBold    = R.style.TypeAThemeBold;
                    m_iStyle        = R.style.TypeATheme;
                    m_iStyleSmall   = R.style.TypeATheme_Small;
                }
                break;
                
                default:
                {
                    m_iStyleBold    = R.style.BusinessThemeBold;
                    m_iStyle        = R.style.BusinessTheme;
                    m_iStyleSmall   = R.style.BusinessTheme_Small;
                }
                break;
            }            
        }
        
        public void resetHeaders()
        {            
        }
            
        public void setData(ArrayList<Record> arrayRecords)
        {
            // All four lists are cleared first, so a null argument leaves the adapter empty.
            m_cData.clear();
            
            m_cEventData.clear();
            m_cTaskData.clear();
            m_cContactData.clear();
            
            if(arrayRecords != null)
            {
                int iCount = arrayRecords.size();
                for(int i = 0; i < iCount; i++)
                {
                    Record record = arrayRecords.get(i);
                    // Records whose type is not 1, 2 or 3 go into no group but remain in m_cData
                    // and keep their index.
                    switch(record.getType())
                    {
                        case 2: // Event
                            m_cEventData.add((Record.Event)record);
                            break;
                            
                        case 3: // Task
                            m_cTaskData.add((Record.Task)record);
                            break;
                            
                        case 1: // Contact
                            m_cContactData.add((Record.Contact)record);
                            break;
                            
                        default:
                            break;
                    }
                }
            }
            
            // m_cData keeps the original order, which getItem, getChildId and the tags depend on.
            if(arrayRecords != null)
                m_cData.addAll(arrayRecords);
        }
        
        /**
         * Returns a View that displays the data for the given child within the given group.
         * 
         * @param groupPosition The position of the group that contains the child
         * @param childPosition The position of the child view within the group
         * @param isLastChild Whether the child is the last child within the group
         * @param convertView the old view to reuse, if possible
         * @param parent The parent that this view will eventually be attached to
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            // Builds a child row: an outer holder from today_entry, filled with an event, task or
            // contact row.
            View rowView = convertView;

            Record record = (Record)getChild(groupPosition, childPosition);

            // Masking applies only when private records are shown but masked; hidden private
            // records never reach the adapter.
            boolean bPrivate =  record.bPrivate && m_bMaskPrivate;

            // Save the index in the main data list
            int iMainPosition = m_cData.indexOf(record);
            
            // A recycled row keeps its holder; only a new row inflates one.
            if(convertView == null)
                rowView = View.inflate(m_cContext, R.layout.today_entry, null);            

            LinearLayout linearLayoutHolder = (LinearLayout)rowView;

            View linearLayout = null;
            boolean bReplace = false;

            if(record.getType() == 2)
            {
                Record.Event event = (Record.Event)record;
                
                int iHeaderColor = getContext().getResources().getColor(R.color.groupby_header);
                int iRowColor    = getContext().getResources().getColor(R.color.groupby_text);
                
                linearLayout = rowView.findViewById(R.id.LinearLayout01);
                // A recycled holder may hold another type's row; a missing type-specific view
                // means the holder is emptied and the correct row inflated.
                if(linearLayout == null || rowView.findViewById(R.id.event_row_subject) == null)
                {
                    bReplace = true;
                    
                    linearLayoutHolder.removeAllViews();
                    
                    linearLayout = View.inflate(m_cContext, R.layout.event_row, null);
                }

                // Child rows hide their section headers because group headers are drawn by
                // getGroupView.
                TextView textViewHeader = (TextView)linearLayout.findViewById(R.id.event_row_section_header_main);
                textViewHeader.setVisibility(View.GONE);	            	                
                
                linearLayout.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.GONE);
                linearLayout.findViewById(R.id.event_row_section_header).setVisibility(View.GONE);

                TextView textViewSubject = (TextView)linearLayout.findViewById(R.id.event_row_subject);
                // Masked rows show stars in place of the subject.
                if(bPrivate)
                    textViewSubject.setText("*****");
                else
                    textViewSubject.setText(event.sName);
                
                // Completed events are struck through; the flag is cleared explicitly, since
                // recycled views may carry it from an earlier row.
                if(event.bCompleted)
                    textViewSubject.setPaintFlags(textViewSubject.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                else
                    textViewSubject.setPaintFlags(textViewSubject.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                String sDate  = "";
                
                TextView textViewDate = (TextView)linearLayout.findViewById(R.id.event_row_date);
                
                // All-day events show the all-day label; others show "start - end" in the event
                // time format.
                if(event.bAllday)
                    sDate = m_cContext.getString(R.string.all_day);
                else
                    sDate = m_cEventTimeFormat.format(event.lStartTime) + " - " + m_cEventTimeFormat.format(event.lEndTime);

                // With future days enabled the relative date leads, giving "relative date, time
                // range".
                if(m_bShowDate)
                    sDate = event.sRelativeDate + ", " + sDate;

                if(bPrivate)
                    textViewDate.setText("*****");
                else
                    textViewDate.setText(sDate);
                
                if(event.bCompleted)
                    textViewDate.setPaintFlags(textViewDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                else
                    textViewDate.setPaintFlags(textViewDate.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                // Alarm and recurrence icons collapse when absent.
                linearLayout.findViewById(R.id.event_row_image_alarm).setVisibility(event.bAlarmed ? View.VISIBLE : View.GONE);
                linearLayout.findViewById(R.id.event_row_image_recur).setVisibility(event.bRecurring ? View.VISIBLE : View.GONE);

                // INVISIBLE, not GONE, keeps the row's layout the same whether or not contacts are
                // linked.
                linearLayout.findViewById(R.id.event_row_contacts).setVisibility((event.sContacts != null && event.sContacts.length() > 0) ? View.VISIBLE : View.INVISIBLE);

                int iDateColor = 0;
                // The second line's colour depends on whether the white theme is active.
                if(m_iThemeID == R.style.CLTheme_White)
                    iDateColor = getResources().getColor(R.color.list_second_line_themewhite);
                else
                    iDateColor = getResources().getColor(R.color.list_second_line_themeblack);
                ((TextView)linearLayout.findViewById(R.id.event_row_date)).setTextColor(iDateColor);
            }
            else if(record.getType() == 3)
            {
                Record.Task task = (Record.Task)record;
                
                int iHeaderColor = getContext().getResources().getColor(R.color.groupby_header);
                int iRowColor    = getContext().getResources().getColor(R.color.groupby_text);
                
                // Same check-and-replace step as for events, testing for the task subject view.
                linearLayout = rowView.findViewById(R.id.LinearLayout01);
                if(linearLayout == null || rowView.findViewById(R.id.task_row_subject) == null)
                {
                    bReplace = true;
                    
                    linearLayoutHolder.removeAllViews();
                    
                    linearLayout = View.inflate(m_cContext, R.layout.task_row, null);
                }
                
                // Section headers are hidden in child rows.
                TextView textViewHeader = (TextView)linearLayout.findViewById(R.id.task_row_section_header);
                textViewHeader.setVisibility(View.GONE);	            	                
                
                linearLayout.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.GONE);

                TextView textViewSubject = (TextView)linearLayout.findViewById(R.id.task_row_subject);
                if(bPrivate)
                    textViewSubject.setText("*****");
                else
                    textViewSubject.setText(task.sName);


                TextView textViewDueDate = (TextView)linearLayout.findViewById(R.id.task_row_duedate);
                // A due time of 0 means no due date; the view is hidden but keeps its space.
                if(task.lDueTime == 0)
                {
                    textViewDueDate.setText("");
                    textViewDueDate.setVisibility(View.INVISIBLE);
                }
                else
                {                
                    textViewDueDate.setVisibility(View.VISIBLE);
                    if(bPrivate)
                        textViewDueDate.setText("*****");
                    else
                        textViewDueDate.setText(Utility.getString(getString(R.string.task_list_due_at), m_cTodoDateFormat.format(new Date(task.lDueTime))));
                }
                
                int iPriority = task.iPriority;
                // In image mode, priority 1 shows the high icon and 3 the low icon; 2 and any
                // other value hide the image.
                if(m_iPriorityStyle == 0)
                {
                    // Image
                    ImageView imageViewPriority = (ImageView)linearLayout.findViewById(R.id.imageViewPriority);
                    // The size starts at 26 dp and is then set per display size to 20, 26 or 14
                    // dp; for example, density 2.0 with the first size gives 40 pixels.
                    int width = (int)(m_dm.density * 26);
                    int iImage = 0;
                    
                    switch(iPriority)
                    {
                        case 1:	iImage = R.drawable.priority_high; break;
                        case 2:	break;
                        case 3:	iImage = R.drawable.priority_low; break;
                    }
    
                    if(iImage == 0)
                        imageViewPriority.setVisibility(View.GONE);
                    else
                    {
                        imageViewPriority.setVisibility(View.VISIBLE);
                        imageViewPriority.setImageDrawable(getResources().getDrawable(iImage));
                    }
                    
                    switch(m_iDisplaySizeID)
                    {
                        case DisplaySize.DISPLAYSIZE_BUSINESS: width = (int)(m_dm.density * 20); break;
                        case DisplaySize.DISPLAYSIZE_DELIGHTFUL: width = (int)(m_dm.density * 26); break;
                        case DisplaySize.DISPLAYSIZE_TYPEA: width = (int)(m_dm.density * 14); break;
                    }
    
                    // Width and height are set together, so the icon stays square.
                    imageViewPriority.getLayoutParams().width  = width;
                    imageViewPriority.getLayoutParams().height = width;
                }
                else
                {
                    // Text
                    ((TextView)linearLayout.findViewById(R.id.task_row_priority)).setText(task.sPriority);
                }
    
                {
                    ImageView imageViewStatus = (ImageView)linearLayout.findViewById(R.id.imageViewStatus);
                    if(imageViewStatus != null)
                    {
                        // The status text is mapped to a number; unknown statuses clear the icon
                        // so a recycled icon does not linger.
                        int iStatus = CL_Tables.Tasks.getStatus(getContext(), task.sStatus);
                        switch(iStatus)
                        {
                            case 2:	// In Progress
                                imageViewStatus.setImageResource(R.drawable.taskstatus_inprogress);
                                break;
                            
                            case 3:	// Completed
                                imageViewStatus.setImageResource(R.drawable.taskstatus_complete);
                                break;
                            
                            case 4:	// Delegated
                                imageViewStatus.setImageResource(R.drawable.taskstatus_delegated);
                                break;
                            
                            case 5:	// Task Forward
                                imageViewStatus.setImageResource(R.drawable.taskstatus_forward);
                                break;

                            default:
                                imageViewStatus.setImageResource(0);
                                break;
                        }
                    }
                }
                
                linearLayout.findViewById(R.id.task_row_image_alarm).setVisibility(task.bAlarmed ? View.VISIBLE : View.GONE);
                linearLayout.findViewById(R.id.task_row_image_recur).setVisibility(task.bRecurring ? View.VISIBLE : View.GONE);
                linearLayout.findViewById(R.id.task_row_contacts).setVisibility((task.sContacts != null && task.sContacts.length() > 0) ? View.VISIBLE : View.INVISIBLE);
    
                {
                    TextView textView = (TextView)linearLayout.findViewById(R.id.task_row_link);
                    if(textView != null)
                    {
                        // The first linked contact is shown, followed by ", " only when a location
                        // follows, so the two views read as "contact, location".
                        String sText = CL_Tables.Tasks.getFirstContact(task.sContacts);
                        
                        if(sText != null && sText.length() > 0 && task.sLocation != null && task.sLocation.length() > 0)
                            sText = sText + ", ";
                        textView.setText(sText);
                    }

                    textView = (TextView)linearLayout.findViewById(R.id.task_row_location);
                    if(textView != null)
                       textView.setText(task.sLocation);

                    textView = (TextView)linearLayout.findViewById(R.id.task_row_status);
                    if(textView != null)
                        textView.setText(task.iPercentComplete + "%");

                    textView = (TextView)linearLayout.findViewById(R.id.task_row_status_text);
                    if(textView != null)
                        textView.setText(task.sStatus);                    
                }
                
                CheckBox checkBox = (CheckBox)linearLayout.findViewById(R.id.CheckBoxCompleted);
                if(checkBox != null)
                {
                    checkBox.setChecked(task.bCompleted);
                    // The checkbox tag is the m_cData index that the completion listener expects.
                    checkBox.setTag(iMainPosition);
                }
                
                if(checkBox != null)
                {
                    View parentView = (View)checkBox.getParent();
                    // Listeners are attached only when the checkbox sits in its own tap area; in
                    // combined mode the whole area opens the categories/complete dialog.
                    if(parentView.getId() == R.id.linearLayoutCheckBoxCompleted)
                    {
                        if(m_bCombineTapZoneCategoryCompletion)
                            parentView.setOnClickListener(m_cOnClickListenerCategoryCompletion);
                        else
                            checkBox.setOnClickListener(m_cOnClickListenerCompleted);
    
                        // The area's tag is the same m_cData index, read by the combined listener.
                        parentView.setTag(iMainPosition);
                    }
                }

                // Second-line colour for the current theme, applied below to status, location,
                // link and due date.
                int iItemColor = 0;
                if(m_iThemeID == R.style.CLTheme_White)
                    iItemColor = getResources().getColor(R.color.list_second_line_themewhite);
                else
                    iItemColor = getResources().getColor(R.color.list_second_line_themeblack);
    
                // Set the second line colors in the status, location and link
                {
                    TextView textView = (TextView)linearLayout.findViewById(R.id.task_row_status_text);
                    if(textView != null)
                        textView.setTextColor(iItemColor);

                    textView = (TextView)linearLayout.findViewById(R.id.task_row_location);
                    if(textView != null)
                        textView.setTextColor(iItemColor);
                    
                    textView = (TextView)linearLayout.findViewById(R.id.task_row_link);
                    if(textView != null)
                        textView.setTextColor(iItemColor);
                    
                }
                    
                {
                    TextView textView = (TextView)linearLayout.findViewById(R.id.task_row_duedate);
                    textView.setTextColor(iItemColor);
                }

                {
                    // The subject and priority use black or white by theme, unless the task is
                    // overdue, which uses the overdue colour.
                    int iTextColor = 0;
                    if(m_iThemeID == R.style.CLTheme_White)
                        iTextColor = Color.BLACK;
                    else
                        iTextColor = Color.WHITE;
                    
                    // Set the text to the overdue theme color
                    if(task.bOverdue)
                        iTextColor = getContext().getResources().getColor(R.color.today_overdue_task);                        
                    
                    TextView textViewTitle = (TextView)linearLayout.findViewById(R.id.task_row_subject);
                    textViewTitle.setTextColor(iTextColor);
    
                    TextView textViewPriority = (TextView)linearLayout.findViewById(R.id.task_row_priority);
                    textViewPriority.setTextColor(iTextColor);
                    
                    {
                        // Tapping the priority opens the priority picker for this task; the tag is
                        // its record ID.
                        linearLayout.findViewById(R.id.task_row_priority).setOnClickListener(m_cOnClickListenerPriority);
                        linearLayout.findViewById(R.id.task_row_priority).setTag(record.m_lID);
                    }

                    {
                        // Tapping the status icon opens the status picker with the same record ID
                        // tag.
                        linearLayout.findViewById(R.id.imageViewStatus).setOnClickListener(m_cOnClickListenerStatus);
                        linearLayout.findViewById(R.id.imageViewStatus).setTag(record.m_lID);
                    }
                }
            }
            else if(record.getType() == 1)
            {
                Record.Contact contact = (Record.Contact)record;
                
                int iHeaderColor = getContext().getResources().getColor(R.color.groupby_header);
                int iRowColor    = getContext().getResources().getColor(R.color.groupby_text);
                
                linearLayout = rowView.findViewById(R.id.LinearLayout01);
                // Same replace step for contacts, testing for the first contact text view.
                if(linearLayout == null || rowView.findViewById(R.id.TextViewText1) == null)
                {
                    bReplace = true;
                    
                    linearLayoutHolder.removeAllViews();
                    
                    linearLayout = View.inflate(m_cContext, R.layout.contact_row, null);
                }
                
                ((TextView)linearLayout.findViewById(R.id.TextViewText1)).setTextAppearance(getContext(), getStyleBold());
                ((TextView)linearLayout.findViewById(R.id.section_header)).setTextAppearance(getContext(), getStyle());
                ((TextView)linearLayout.findViewById(R.id.TextViewText2)).setTextAppearance(getContext(), getStyle());
                ((TextView)linearLayout.findViewById(R.id.TextViewText3)).setTextAppearance(getContext(), getStyleSmall());
                ((TextView)linearLayout.findViewById(R.id.TextViewText4)).setTextAppearance(getContext(), getStyleSmall());
                ((TextView)linearLayout.findViewById(R.id.TextViewText5)).setTextAppearance(getContext(), getStyle());
                // The picture is hidden during measuring so it does not affect the lines' height.
                linearLayout.findViewById(R.id.ImageViewPicture).setVisibility(View.GONE);

                // Update the text of all objects to use the correct font
                BaseActivity.updateAllFonts((ViewGroup)linearLayout);

                // Measure the height of LinearLayoutLines to get the total height that
                // the lines use so that we can make the ImageView this height and 
                // scale the width accordingly
                View layoutLines = linearLayout.findViewById(R.id.LinearLayoutLines);
                // The text lines are measured unconstrained; their height becomes the picture's
                // height.
                layoutLines.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
                int iHeight = layoutLines.getMeasuredHeight();

                TextView textViewHeader = (TextView)linearLayout.findViewById(R.id.section_header);
                
                linearLayout.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.GONE);

                TextView textView1 = (TextView)linearLayout.findViewById(R.id.TextViewText1);                
                
                // Name, company and phone are each replaced by stars when masked.
                if(bPrivate)
                    textView1.setText("*****");
                else
                    textView1.setText(record.sName);

                ((TextView)linearLayout.findViewById(R.id.TextViewText2)).setVisibility(View.GONE);

                TextView textView3 = (TextView)linearLayout.findViewById(R.id.TextViewText3);                
                if(bPrivate)
                    textView3.setText("*****");
                else                
                    textView3.setText(contact.sCompany);
                
                TextView textView4 = (TextView)linearLayout.findViewById(R.id.TextViewText4);
                if(bPrivate)
                    textView4.setText("*****");
                else
                    textView4.setText(contact.sPhone);

                int iItemColor = 0;
                if(m_iThemeID == R.style.CLTheme_White)
                    iItemColor = getResources().getColor(R.color.list_second_line_themewhite);
                else
                    iItemColor = getResources().getColor(R.color.list_second_line_themeblack);
    
                // Set the second line colors in the company and phone
                {
                    ((TextView)linearLayout.findViewById(R.id.TextViewText3)).setTextColor(iItemColor);
                    ((TextView)linearLayout.findViewById(R.id.TextViewText4)).setTextColor(iItemColor);
                }

                ((TextView)linearLayout.findViewById(R.id.TextViewText5)).setVisibility(View.GONE);

                ImageView imageViewPicture = (ImageView)linearLayout.findViewById(R.id.ImageViewPicture);
                if(imageViewPicture != null)
                {
                    // The picture shows only when its file exists in the picture storage location;
                    // otherwise it stays hidden.
                    String sFile = App.getStorageLocationPictures(getContext(), contact.sPicture);
                    if((new File(sFile)).exists())
                    {
                        double dScaleX = 1.0;
                        
                        Drawable drawable = null;
                        // SDK 5 and later use the app's bitmap drawable loader; older versions
                        // build a BitmapDrawable from the path.
                        if(App.GetSdkVersion() >= 5)
                            drawable = ClxBitmapDrawable.getBitmapDrawable(getContext().getResources(), sFile);
                        else
                            drawable = new BitmapDrawable(sFile);
                        
                        // Width follows the image's aspect ratio at the measured height; for
                        // example, height 60 and a 200x100 image give width 120, which the cap
                        // below cuts to 60.
                        dScaleX = ((double)drawable.getIntrinsicWidth() / (double)drawable.getIntrinsicHeight());
                        
                        imageViewPicture.getLayoutParams().height = iHeight;
                        imageViewPicture.getLayoutParams().width  = (int)(iHeight * dScaleX);

                        // If the width goes past our height shrink the width
                        if(imageViewPicture.getLayoutParams().width > iHeight)
                            imageViewPicture.getLayoutParams().width = iHeight; 
                            
                        
                        imageViewPicture.setImageDrawable(drawable);
                        imageViewPicture.setVisibility(View.VISIBLE);                        
                    }
                    else
                        imageViewPicture.setVisibility(View.GONE);                        
                }
            }

            View viewEnd = null; 
            CategoryLineView clView = null;

            // New or replaced rows get their text styles and fonts once; recycled rows of the same
            // type keep the ones they already have.
            if(rowView != convertView || bReplace)
            {
                // Update the fonts based on the current display size selected by the user
                if(record.getType() == 2)
                {
                    ((TextView)linearLayout.findViewById(R.id.event_row_section_header_main)).setTextAppearance(getContext(), getStyle());
                    ((TextView)linearLayout.findViewById(R.id.event_row_section_header)).setTextAppearance(getContext(), getStyle());
                    ((TextView)linearLayout.findViewById(R.id.event_row_subject)).setTextAppearance(getContext(), getStyle());                
                    ((TextView)linearLayout.findViewById(R.id.event_row_date)).setTextAppearance(getContext(), getStyleSmall());
                }
                else if(record.getType() == 3)
                {
                    ((TextView)linearLayout.findViewById(R.id.task_row_section_header)).setTextAppearance(getContext(), getStyle());
                    ((TextView)linearLayout.findViewById(R.id.task_row_subject)).setTextAppearance(getContext(), getStyle());                
                    ((TextView)linearLayout.findViewById(R.id.task_row_duedate)).setTextAppearance(getContext(), getStyleSmall());
                    ((TextView)linearLayout.findViewById(R.id.task_row_priority)).setTextAppearance(getContext(), getStyle());
                }
                else if(record.getType() == 1)
                {
                    ((TextView)linearLayout.findViewById(R.id.section_header)).setTextAppearance(getContext(), getStyle());
                    ((TextView)linearLayout.findViewById(R.id.TextViewText1)).setTextAppearance(getContext(), getStyle());
                    ((TextView)linearLayout.findViewById(R.id.TextViewText3)).setTextAppearance(getContext(), getStyleSmall());
                    ((TextView)linearLayout.findViewById(R.id.TextViewText4)).setTextAppearance(getContext(), getStyleSmall());
                }
                
                // Update the text of all objects to use the correct font
                BaseActivity.updateAllFonts((ViewGroup)linearLayout);
                
                // Measure the height of LinearLayoutLines to get the total height that
                // the lines use so that we can make the category view this height
                {
                    // The category strip and its tap area are sized to the height of the text
                    // lines; a height of 0 leaves their sizes alone.
                    int iHeight = 0;
                    View layoutLines = linearLayout.findViewById(R.id.LinearLayoutLines);
                    layoutLines.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
                    iHeight = layoutLines.getMeasuredHeight();
                    if(iHeight > 0)
                    {
                        clView = (CategoryLineView)linearLayout.findViewById(R.id.CategoryLineViewCategory);
                        clView.getLayoutParams().height = iHeight;

                        viewEnd = linearLayout.findViewById(R.id.ViewCategoryClickable);
                        viewEnd.getLayoutParams().height = iHeight;
                    }
                }
            }
                
            // Recycled rows skip the sizing block, so the tap area is looked up here.
            if(viewEnd == null)
                viewEnd = linearLayout.findViewById(R.id.ViewCategoryClickable);

            // The tap area gets the combined dialog or the plain category editor, depending on the
            // setting.
            if(m_bCombineTapZoneCategoryCompletion)
                viewEnd.setOnClickListener(m_cOnClickListenerCategoryCompletion);
            else
                viewEnd.setOnClickListener(m_cOnClickListenerCategory);

            // Tagged with the m_cData index, which both listeners read.
            viewEnd.setTag(iMainPosition);

            
            // Set the category colors
            if(clView == null)                
                clView = (CategoryLineView)linearLayout.findViewById(R.id.CategoryLineViewCategory);

            // One colour per category is drawn; a record with no categories gets the colour for
            // "", so the strip is never empty.
            String cCategories[] = CL_Tables.Categories.categoriesToArray(record.sCategory);
            // Colours from a recycled row are cleared before the new ones are added.
            clView.clearColors();
            
            if(cCategories != null && cCategories.length > 0)
            {
                for(String sCategory : cCategories)
                    clView.addColor(getCategoryColor(sCategory));
            }
            else
            {
                clView.addColor(getCategoryColor(""));
            }

            // The row is added only to an empty holder, which is either new or was just emptied; a
            // reused row of the same type is already attached.
            if(linearLayoutHolder.getChildCount() == 0)
                linearLayoutHolder.addView(linearLayout);
            
            return rowView;
        }

        /**
         * Maps a group position to a record type by listing only the non-empty types in order
         * events, tasks, contacts; for example, with only tasks and contacts, group 0 is 3 and
         * group 1 is 1, and an out-of-range position gives 0.
         */
        private int getRecordTypeOfGroup(int groupPosition)
        {
            ArrayList<Integer> arrayGroups = new ArrayList<>(); 
            
            if(m_cEventData.size() > 0)
                arrayGroups.add(2);                
            if(m_cTaskData.size() > 0)
                arrayGroups.add(3);                
            if(m_cContactData.size() > 0)
                arrayGroups.add(1);                
            
            if(groupPosition >= 0 && groupPosition < arrayGroups.size())
                return arrayGroups.get(groupPosition);

            return 0;            
        }
        
        /**
        * Gets the number of groups.
        * 
        * @return the number of groups
        */        
        @Override
        public int getGroupCount()
        {
            // Counts non-empty type lists, matching the groups getRecordTypeOfGroup produces.
            int iCount = 0;
            
            if(m_cEventData.size() > 0)
                iCount++;
            if(m_cTaskData.size() > 0)
                iCount++;
            if(m_cContactData.size() > 0)
                iCount++;
            
            return iCount;
        }
        
        /**
        * Gets the number of children in a specified group.
        * 
        * @param groupPosition the position of the group for which the children
        *            count should be returned    
        * @return the children count in the specified group
        */
        @Override
        public int getChildrenCount(int groupPosition)
        {
            // Each group's size is the size of its type's list; an unknown group has none.
            int iType = getRecordTypeOfGroup(groupPosition);
            switch(iType)
            {
                case 1:   return m_cContactData.size();
                case 2:   return m_cEventData.size();
                case 3:   return m_cTaskData.size();
            }
            
            return 0;
        }
        
        /**
        * Gets the data associated with the given group.
        * 
        * @param groupPosition the position of the group
        * @return the data child for the specified group
        */
        @Override
        public Object getGroup(int groupPosition)
        {
            // Group titles come from string resources, one per type; getGroupView upper-cases
            // them.
            int iType = getRecordTypeOfGroup(groupPosition);
            switch(iType)
            {
                case 1:   return getString(R.string.app_contacts_planplus);
                case 2:   return getString(R.string.app_calendar_planplus);
                case 3:   return getString(R.string.app_tasks_planplus);
            }
            
            return null;
        }
        
        /**
        * Gets the data associated with the given child within the given group.
        * 
        * @param groupPosition the position of the group that the child resides in
        * @param childPosition the position of the child (with respect to other
        *            children in the group)
        * @return the data of the child
        */
        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            // The child position indexes the per-type list, not m_cData.
            int iType = getRecordTypeOfGroup(groupPosition);
            switch(iType)
            {
                case 1:   return (Record)m_cContactData.get(childPosition);
                case 2:   return (Record)m_cEventData.get(childPosition);
                case 3:   return (Record)m_cTaskData.get(childPosition);
            }
            
            return null;
        }

        /**
        * Gets the ID for the group at the given position.
        * 
        * @param groupPosition the position of the group for which the ID is wanted
        * @return the ID associated with the group
        */
        @Override
        public long getGroupId(int groupPosition)
        {
            // Group IDs are positions, which change when a type list becomes empty.
            return groupPosition;
        }
        
        /**
        * Gets the ID for the given child within the given group, which is its
        * index in the main data list.
        * 
        * @param groupPosition the position of the group that contains the child
        * @param childPosition the position of the child within the group for which
        *            the ID is wanted
        * @return the ID associated with the child
        */
        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // A child's ID is its index in m_cData, which the context menu and onView use with
            // getItem.
            Record record = (Record)getChild(groupPosition, childPosition);
            if(record != null)
                return m_cData.indexOf(record);
            
            return -1;
        }
        
        /**
        * Indicates whether the child and group IDs are stable across changes to the
        * underlying data.
        * 
        * @return whether or not the same ID always refers to the same object
        */
        @Override
        public boolean hasStableIds()
        {
            // IDs are list indexes, which change whenever the data is rebuilt.
            return false;
        }
        
        /**
        * Gets a View that displays the given group.
        * 
        * @param groupPosition the position of the group for which the View is
        *            returned
        * @param isExpanded whether the group is expanded or collapsed
        * @param convertView the old view to reuse, if possible
        * @param parent the parent that this view will eventually be attached to
        * @return the View corresponding to the group at the specified position
        */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            // Builds the group header: upper-cased title, header colours, a type icon and an
            // expand arrow.
            int iType = getRecordTypeOfGroup(groupPosition);
            
            if(convertView == null)
                convertView = View.inflate(m_cContext, R.layout.expandablegroupheader, null);
            
            LinearLayout linearLayoutHolder = (LinearLayout)convertView;
            
            int iHeaderColor = getContext().getResources().getColor(R.color.groupby_header);            
            int iRowColor    = getContext().getResources().getColor(R.color.groupby_text);
            
            TextView textViewHeader = ((TextView)convertView.findViewById(R.id.event_row_section_header_main)); 
            textViewHeader.setVisibility(View.VISIBLE);
            textViewHeader.setText(((String)getGroup(groupPosition)).toUpperCase());
            
            textViewHeader.setBackgroundColor(iHeaderColor);
            textViewHeader.setTextColor(iRowColor);

            convertView.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.LinearLayoutHeaderMain).setBackgroundColor(iHeaderColor);
            
            convertView.findViewById(R.id.event_row_section_header_image).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.event_row_section_header_expand_image).setVisibility(View.VISIBLE);
            
            ImageView imageViewExpand = ((ImageView)convertView.findViewById(R.id.event_row_section_header_expand_image));
            // The arrow rotates about its centre: 0 degrees when expanded and 270 when collapsed.
            imageViewExpand.setPivotX((imageViewExpand.getWidth() / 2));
            imageViewExpand.setPivotY((imageViewExpand.getHeight() / 2));
            if(isExpanded)
                imageViewExpand.setRotation(0);
            else
                imageViewExpand.setRotation(270);
            
            ImageView imageViewGroup = ((ImageView)convertView.findViewById(R.id.event_row_section_header_image));
            // Type 0 (no group) leaves the icon unchanged.
            switch(iType)
            {
                default:
                case 0:
                    break;
                    
                case 1:   imageViewGroup.setImageResource(R.drawable.main_contacts); break;
                case 2:   imageViewGroup.setImageResource(R.drawable.calendar_white); break;
                case 3:   imageViewGroup.setImageResource(R.drawable.task_white); break;
            }
            
            return convertView;
        }
        
        /**
        * Whether the child at the specified position is selectable.
        * 
        * @param groupPosition the position of the group that contains the child
        * @param childPosition the position of the child within the group
        * @return whether the child is selectable.
        */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            // Every child can be selected, which lets taps and the context menu reach each row.
            return true;
        }

        @Override
        public void onGroupCollapsed(int groupPosition)
        {
            super.onGroupCollapsed(groupPosition);
        }

        @Override
        public void onGroupExpanded(int groupPosition)
        {
            super.onGroupExpanded(groupPosition);
        }

        /**
         * Number of records in m_cData, including any whose type has no group.
         */
        public int getCount()
        {
            return m_cData != null ? m_cData.size() : 0;
        }

        // The item is the Record object for the requested position
        public Record getItem(int position)
        {
            // Positions outside m_cData give null, so callers such as onView and the context menu
            // check for null.
            if(position < 0 || position >= m_cData.size())
                return null;

            return m_cData.get(position);

        }

    }
}
