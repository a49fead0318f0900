/*
 * Shows calendar events from an internal events table as a scrolling list, either flat or grouped
 * by display day, over a sliding date window held in m_lStartIntervalDate and m_lEndIntervalDate.
 * Scrolling to either end, picking a date, changing the category filter or a calendar refresh
 * widens the window and posts a delayed table build through startBuildInternalTableDelayed.
 * onBuildInternalTableCompleted then grows the window to the built range, rebuilds the cursor
 * through refreshList and buildCursor, and restores the scroll position by index, date or row ID.
 * Before a child view, edit or options screen opens, savePosition snapshots the window;
 * onActivityResult sets m_bReloadPosition so the next onResume restores it instead of jumping to
 * today. Static helpers gather uncompleted events that have coordinates for a nearby-events map,
 * fill missing coordinates through a place lookup, and turn a map option into a start and end
 * date.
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
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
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
 * Implementing FilterQueryProvider routes both the flat and the expandable adapter's filter text
 * through runQuery; the EventMenuBar methods onEventMenu and getEventDate only return false and 0
 * here.
 */
public class EventsListActivityPlanPlus extends BaseListActivity implements EventMenuHelper.EventMenuBar, FilterQueryProvider
{
    /**
     * START CONSTANTS **********************************************************************
     */
	protected static final long INTERVAL_MILLISECONDS = 1000L * 60L * 60L * 24L * 31L; // 31 Days
	/**
	 * Six 31-day months, 16,070,400,000 ms, computed entirely in long so it cannot overflow int;
	 * it is passed as the build's interval argument, negated when the list is extended backwards
	 * from the top.
	 */
	protected static final long INTERVAL_MILLISECONDS_LARGER = 1000L * 60L * 60L * 24L * 31L * 6L; // 6 Months * 31 Days
	/**
	 * Added to the last record count to form the minimum row count when the list is extended
	 * forward, so a list of 40 rows asks the build for at least 50.
	 */
	protected static final int MINIMUM_RECORD_INCREMENT = 10;
	private static final String TAG = "EventsListActivity";
	
	/**
	 * The option ids are 0 to 4, in the order getMapNearbyOptions lists them; ALL makes both range
	 * helpers return 0, which getNearbyEvents reads as no date limit.
	 */
	public static final long MAP_NEARBY_OPTION_TODAY = 0;
    public static final long MAP_NEARBY_OPTION_THIS_WEEK = 1;
    public static final long MAP_NEARBY_OPTION_ON_DATE = 2;
    public static final long MAP_NEARBY_OPTION_DATE_RANGE = 3;
    public static final long MAP_NEARBY_OPTION_ALL = 4;

	/**
	 * Column indices of the four-column group cursor built in buildGroupCursor (_id, displayDay,
	 * clxcategory, location); EventsTreeViewBinder and EventTreeAdapter read group rows by these
	 * indices.
	 */
	public static final int GROUPCOLUMN_ID = 0;
	public static final int GROUPCOLUMN_DISPLAYDAY = 1;
	public static final int GROUPCOLUMN_CATEGORY = 2;
	public static final int GROUPCOLUMN_LOCATION = 3;

	/**
	 * Receives the date range for a map option; every call in getMapNearbyOptionRange passes true
	 * for bOK, and 0 for both dates means no date limit.
	 */
	public interface MapNearbyGetOptionRangeCallback
	{
	   void onResults(boolean bOK, long lStartDate, long lEndDate);
	}

    /**
     * START MEMBER VARIABLES **********************************************************************
     */
	private String m_sUserFilterStr = null;
	/**
	 * Rebuilt on every buildCursor call from the fixed date-and-time order plus a group-by prefix.
	 */
	private String m_sSortStr = null;
	private EventsViewBinderPlanPlus mEventsViewBinder = null;
	private EventsTreeViewBinder mEventsTreeViewBinder = null;
	
	/** Start date to focus on */
	private long m_lStartDate = 0;
	/**
	 * Epoch-millisecond bounds of the loaded window; onResume resets them to now minus and plus 31
	 * days, and they are widened by scrolling, onGoToDate and build completion.
	 */
	protected long m_lEndIntervalDate = 0;
	protected long m_lStartIntervalDate = 0;

	/**
	 * Category lookup handed to the row view binder when the adapter is created; onResume reloads
	 * it from the database.
	 */
	private Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoryInfo = null;

	protected int m_iBuildAttempts = 0;
	/**
	 * Set when a build is posted and cleared only in onBuildInternalTableCompleted, so while a
	 * build is pending every further startBuildInternalTableDelayed call is dropped, not queued.
	 */
	protected boolean m_bInitializingInternalTable = false;
	/**
	 * Set when a completed build left the list's row count unchanged, which stops the scroll
	 * listener from asking for more rows; onResume clears it.
	 */
	protected boolean m_bSkipScrollRetrieval = false;
	/**
	 * First visible position from the last onScroll call; it is also what savePosition and the
	 * saved instance state keep.
	 */
	protected int m_iLastScrollIndex = 0;
	/**
	 * Row count after the previous build, used to detect added rows and to work out how far to
	 * scroll after rows are prepended.
	 */
	private int m_iLastRecordCount = 0;
	
	/**
	 * These three hold the snapshot taken by savePosition and put back by loadPosition.
	 */
	protected long m_lSavedEndIntervalDate = 0;
	protected long m_lSavedStartIntervalDate = 0;
	protected int m_iSavedLastScrollIndex = 0;
	
	/**
	 * When true, the next onResume restores the saved window and index instead of scrolling to
	 * today; it is consumed there.
	 */
	protected boolean m_bReloadPosition = false;
	
	/**
	 * Set when rows are being prepended, so that on completion the list jumps to the row that was
	 * first before the build.
	 */
	protected boolean m_bScrollingBack = false;
	
	/**
	 * One-shot request consumed by refreshList, which scrolls to today once the new cursor is in
	 * place.
	 */
	protected boolean m_bScrollToToday = false;
	
	/** Allows the view to be scrolled to the correct date when the table build completes */
	protected long m_lOnBuildScrollToDate = 0;
	
	/**
	 * Row ID to bring back into view after a build completes; 0 means none.
	 */
	protected long m_lOnBuildScrollToID = 0;
	
	/**
	 * Chooses between the flat list and the expandable day-grouped list in setup, refresh,
	 * scrolling, counting and the context menu.
	 */
	protected boolean m_bUseExpandableList = false;

    /**
     * START Activity Methods (onCreate, onResume, ...) **********************************************************************
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The base class must be set up before the intent and preferences are read.
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        // Evaluates to 1 whenever the extra is present, whatever its value.
        int iRequestWindowMode = (intent.hasExtra("android.intent.extra.REQUEST_WINDOW_MODE")) ? 1 : 0;
        
        // If this was launched from a shortcut and they didn't ask to see the list view then switch back to calendar
        if((intent != null && (intent.getBooleanExtra("extraLaunchedFromShortcut", false) || iRequestWindowMode == 1)) && 
           !intent.getBooleanExtra("extraNoAutoView", false) && (int)App.getPrefLong("eventLastView", 1) != 4L)
        {
            // The redirect happens when launched from a shortcut or with a window-mode request,
            // unless extraNoAutoView is set or the last view preference is 4, the value onResume
            // writes for this list.
            startActivity(DejaLink.getEventActivityIntent(this));
            finish();
            // Returning right after finish keeps the rest of the setup from running on an activity
            // that is closing.
            return;
        	
        }
        
        // The embedded view and edit screens have to exist before initializeView lays out the
        // right-hand panel.
        if(isTabletMode())
          createTabletModeActivities();

        // Window features must be requested before any content view is set, and initializeView
        // calls setContentView later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	Uri uri = intent.getData();
    	
    	if (uri != null)
    	{
	        // The last path segment must be a number in milliseconds; anything else throws
	        // NumberFormatException, and 0 means now.
	        m_lStartDate = Long.parseLong(uri.getLastPathSegment());
	        
	        Calendar c = Calendar.getInstance();
	        if(m_lStartDate == 0)
	          m_lStartDate = System.currentTimeMillis();
	        
	        // Truncates to local midnight, so a time of 14:35 on a day becomes 00:00 of that same
	        // day.
	        c.setTime(new Date(m_lStartDate));
	        c.set(Calendar.HOUR_OF_DAY, 0);
	        c.set(Calendar.MINUTE, 0);
	        c.set(Calendar.SECOND, 0);
	        c.set(Calendar.MILLISECOND, 0);
	        
	        m_lStartDate = c.getTimeInMillis();
    	}
        
        // Initialize database path and filters
        if(!App.initialize(this))
        {
          // With an encrypted database the view is still shown and the password is requested
          if(ClSqlDatabase.useEncryption(getContext()))
          {
              // With an encrypted database the view is built first so the password prompt has a
              // screen behind it, and the group-by and context-menu setup below are skipped.
              initializeView();
          	  verifyEncryptionPassword();
          }
          else
          {
              // Without encryption a failed initialize means the storage is unavailable, so the
              // activity closes and tells the user.
              finish();
	          Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
	          DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
          }
          
          return;
        }
        
        // 0 means no grouping, 1 groups by location, 2 by category, matching getGroupByItems and
        // the switch in buildCursor.
        m_lGroupBy = App.getPrefLong("groupByEvents", 0);
        
        m_iContextMenuID = R.menu.event_list_context;

        initializeView();
        
        // refreshList reads this flag after the first cursor arrives and scrolls to today once.
        m_bScrollToToday = true;
    }

    @Override
	protected void initializeView()
	{
		super.initializeView();
        
        // Every view lookup below depends on this layout, so it must be set before them;
        // onChangeDisplaySizeRefresh re-runs this whole method to rebuild with new sizes.
        setContentView(R.layout.event_list_view);

        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_CALENDAR);
        EventMenuHelper.addMenuBar(this, (RelativeLayout)findViewById(R.id.RelativeLayoutMain), EventMenuHelper.MENUBAR_LIST, this);
        
        // If not in tablet mode, then disable the right hand-side view
        if(!isTabletMode())
        	findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
        
        m_spScheme = (Spinner)findViewById(R.id.SpinnerScheme);
        m_spGroupBy = (Spinner)findViewById(R.id.SpinnerGroupBy);
        
        initContextMenu();
        
	    // The category info has to be loaded before the filter button and the adapter's view
	    // binder use it.
	    initializeCategoryInfoArray();
        
        setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
        
        setupListItemContextMenu();
        // Registering the left panel lets onOptions open the same context menu when no alternate
        // options screen is set.
        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));

        // Exactly one of the two list views is made visible, depending on which adapter is built.
        if(!m_bUseExpandableList)
          setupCursorAndListView();
    	else
    	  setupCursorAndListViewExpandable();
        
        setupRightLeftSwipeListener();
	}
	
	/** Listener for when user scrolls the list of records */
	protected AbsListView.OnScrollListener createScrollListener()
	{
		// The listener drives incremental loading: reaching the bottom extends the window forward,
		// reaching the top from further down extends it backwards.
		return new AbsListView.OnScrollListener()
	    {
	    	public void onScrollStateChanged(AbsListView view, int scrollState)
	    	{
	    	}
	
	    	// Nothing is requested while a build thread is running, and m_iLastScrollIndex is
	    	// updated only when rows are visible and no build is running.
	    	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	    	{
	    		// Don't check for internal events if we've got a thread working checking already
	    		if(m_threadBuildInternalTableDB == null)
	    		{
	    			if(visibleItemCount > 0)
	    			{
	    				// When the first row is at the top and every row is visible, the list is
	    				// shorter than the screen and reaching the end means nothing.
	    				if(firstVisibleItem == 0 && visibleItemCount == totalItemCount)
	    				{
		    				// The list can already show all the records
		    				Log.d(TAG, "onScroll() - Ignoring since all items in list are already visible");
	    				}
	    				else if((visibleItemCount + firstVisibleItem) >= totalItemCount)
	        			{
	        				// Reaching the bottom asks for the 31 days after the current end, with
	        				// at least the current count plus 10 rows; with 40 rows shown the
	        				// build needs 50.
	        				if(!m_bSkipScrollRetrieval)
	        				{
	        					Log.d(TAG, "Scrolled to end, building more internal events");
	        					// The first visible row is remembered so that after the refresh
	        					// the list returns to it instead of jumping.
	        					m_lOnBuildScrollToID = getScrollID();
	        					
	        					startBuildInternalTableDelayed(m_lEndIntervalDate, m_lEndIntervalDate + INTERVAL_MILLISECONDS, m_iLastRecordCount + MINIMUM_RECORD_INCREMENT, INTERVAL_MILLISECONDS_LARGER);
	        				}
	        			}
	    				else if(firstVisibleItem == 0 && totalItemCount > 0)
	    				{
	    					// Requiring the last index to differ from 0 means sitting at the top
	    					// does not retrigger; the user must arrive there from further down.
	    					if(!m_bSkipScrollRetrieval && m_iLastScrollIndex != firstVisibleItem)
	    					{
		    					Log.d(TAG, "Scrolled to start, building more internal events");

		    					// Set the variable so that when we return to this object we will jump back to the correct spot
		    					m_bScrollingBack = true;
			    				// The start moves back 31 days immediately, before the build runs,
			    				// so the window already covers the range being built.
			    				m_lStartIntervalDate = m_lStartIntervalDate - INTERVAL_MILLISECONDS;
			    				m_lOnBuildScrollToID = getScrollID();
			    				// Backward builds ask for no minimum rows and pass the larger
			    				// interval negated.
			    				startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 0, -INTERVAL_MILLISECONDS_LARGER);
	    					}
	    				}
	    			
						// Recording the position here is what lets the top-of-list check tell a
						// fresh arrival at index 0 from staying there.
						m_iLastScrollIndex = firstVisibleItem;
	    			}
	    		}
	    	}
	    };		
	}
        
    protected void setupCursorAndListView()
	{
        // The adapter starts with no cursor; refreshList supplies one through changeCursor.
        getListView().setFastScrollEnabled(true);
        
        // Load the cursor and setup your list adapter to display the newly loaded cursor.
        final SimpleCursorAdapter cursorAdapter = new EventCursorAdapter(this,
        															   R.layout.event_row,
                                                                       null,
                                                                       new String[] {"displayDay", 
        																		     "startUTC", 
                                                                                     "subject", 
                                                                                     "clxcategory", 
                                                                                     "multiCategory",
                                                                                     "displayDay",
                                                                                     "clxcategory",
                                                                                     "alarmInstance",
                                                                                     "rrule",
                                                                                     "multiContactNames"},
                                                                       new int[] {R.id.event_row_section_header,
																				  R.id.event_row_date,
                                                                                  R.id.event_row_subject,
                                                                                  R.id.event_row_image,
                                                                                  R.id.CategoryLineViewCategory,
                                                                                  R.id.event_row_section_header_main,
                                                                                  R.id.LinearLayoutHeaderMain,
                                                                                  R.id.event_row_image_alarm,
                                                                                  R.id.event_row_image_recur,
                                                                                  R.id.event_row_contacts}
                                                                       );
        // The row binder gets the theme, category map, saved display size and the no-category
        // name; column names in the from array map by position to the view ids, and displayDay and
        // clxcategory each feed two views whose content the binder decides.
        mEventsViewBinder = new EventsViewBinderPlanPlus(this, m_iThemeID, m_hashCategoryInfo, DejaLink.loadDisplaySize(this), m_sNoCategoryName);
        cursorAdapter.setViewBinder(mEventsViewBinder);
        // Filter text typed into the list reaches runQuery, which rebuilds the cursor with that
        // text.
        cursorAdapter.setFilterQueryProvider(this);
        
        setListAdapter(cursorAdapter);

        getListView().setOnScrollListener(createScrollListener());  

        // Only the flat list is shown, so scroll and selection calls reach the right view.
        findViewById(android.R.id.list).setVisibility(View.VISIBLE);
        findViewById(R.id.listExpandable).setVisibility(View.GONE);
	}

    protected void setupCursorAndListViewExpandable()
	{
    	// Hides the flat list so only the grouped list receives scrolling and selection.
    	findViewById(android.R.id.list).setVisibility(View.GONE);
        findViewById(R.id.listExpandable).setVisibility(View.VISIBLE);

    	getExpandableListView().setFastScrollEnabled(true);

		// The group cursor starts out empty, it is set when the list is refreshed
		SimpleCursorTreeAdapter adapter = new EventTreeAdapter(
				getContext(), null, R.layout.groupby_header,
				R.layout.groupby_header,
				new String[] { "displayDay" }, 
				new int[] { R.id.textViewHeader },
				R.layout.event_row, R.layout.event_row, 
                new String[] {"displayDay", 
						     "startUTC", 
                             "subject", 
                             "clxcategory", 
                             "multiCategory",
                             "displayDay",
                             "clxcategory"},
                new int[] {R.id.event_row_section_header, 
						   R.id.event_row_date, 
                           R.id.event_row_subject, 
                           R.id.event_row_image,
                           R.id.CategoryLineViewCategory,
                           R.id.event_row_section_header_main,
                           R.id.LinearLayoutHeaderMain}
                               );
		
        mEventsViewBinder = new EventsViewBinderPlanPlus(this, m_iThemeID, m_hashCategoryInfo, DejaLink.loadDisplaySize(this), m_sNoCategoryName);
	    // The tree binder draws group headers itself and passes child rows to the row binder, so
	    // the row binder's own section header is turned off.
	    mEventsTreeViewBinder = new EventsTreeViewBinder(this, mEventsViewBinder, m_iDisplaySizeID);
	    mEventsViewBinder.setUseGroupByHeader(false);
        adapter.setViewBinder(mEventsTreeViewBinder);
		adapter.setFilterQueryProvider(this);
   		  
		setListAdapter(adapter);
		
		getExpandableListView().setOnScrollListener(createScrollListener());
		// With every group expanded by expandAllGroups the group indicator is hidden.
		getExpandableListView().setGroupIndicator(null);
		
		expandAllGroups();
	}

    /**
     * START Protected/Public Methods **********************************************************************
     */
    /** 
     * Builds the cursor for the given filter text.
     */
    public Cursor runQuery(CharSequence value)
    {
        // A null value throws here; the text stays stored, so later buildCursor calls from
        // refreshList keep applying the same filter.
        m_sUserFilterStr = value.toString();
        
        Cursor cursor = buildCursor();

        // Let the activity manage the new cursor
        if (cursor != null)
        	startManagingCursor(cursor);

        return cursor;
    }
    
    protected void onResume()
    {
        super.onResume();
        
        // Without a database, as while an encryption password is still pending, nothing below can
        // run.
        if(App.DB == null)
          return;
        
        boolean bFocusToday = true;
        m_bSkipScrollRetrieval = false;
        
        if(App.DB != null)
          m_hashCategoryInfo = App.DB.getCategoryListMap();
        
        // Each resume recentres the window on now, 31 days either side, unless a saved position
        // replaces it just below.
        m_lStartIntervalDate = System.currentTimeMillis() - INTERVAL_MILLISECONDS;
        m_lEndIntervalDate = System.currentTimeMillis() + INTERVAL_MILLISECONDS;
        
        // loadPosition puts back the window and index saved before a child screen or restore, and
        // the list then returns to that index instead of today.
        if(m_bReloadPosition)
        {
        	loadPosition();
        	m_bReloadPosition = false;
        	bFocusToday = false;
        }
        
        // Settings that may have changed on other screens are pushed into the row binder before
        // the list redraws.
        mEventsViewBinder.setMaskPrivate(m_bMaskPrivate);
        mEventsViewBinder.setShowWeekNumber((App.getPrefLong("weekNumber", 0) == 1) ? true : false);
        mEventsViewBinder.setDisplaySize(m_iDisplaySizeID);
        // Typing while the list has focus starts a local search.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        
        if(bFocusToday)
        {
        	Log.d(TAG, "Resume() - Scrolling to today");
            
        	// The refreshList call that follows will scroll to today again through
        	// m_bScrollToToday, after the new cursor arrives.
        	scrollToToday();
            
            m_bScrollToToday = true;
        }
        else
        {
          	Log.d(TAG, "Resume() - Scrolling to index " + m_iLastScrollIndex);
        	
            // Restores the saved first visible index directly.
            setSelection(m_iLastScrollIndex);
        }
        
        // Recording 4 is what keeps onCreate from redirecting a shortcut launch away from this
        // list next time.
        App.setPrefLong("eventLastView", 4L);
        // The stored screen name is that of EventsListActivity, not of this class.
        App.setPrefStr("lastScreen", EventsListActivity.class.getName());
        
        // A build is started only when the list has no cursor or no rows, asking for at least 20
        // records.
        if(getCursor() == null || getCursor().getCount() == 0)
          startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 20, INTERVAL_MILLISECONDS_LARGER);
    }
    
    private void scrollToToday()
    {
    	// The calendar starts at the current time and is cut to local midnight before scrolling.
    	Calendar c = Calendar.getInstance();
    	
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        
        m_lStartDate = c.getTimeInMillis();
        
        scrollToDate(m_lStartDate);
    }
    
    private void scrollToDate(long lStartDate)
    {
    	// lStartDay keeps the last display day read so the log line can show where the search
    	// stopped.
    	long lStartDay = 0;
    	long lStartID = 0;
    	int iSelection = 0;
    	
    	Calendar c = Calendar.getInstance();
        c.setTimeInMillis(lStartDate);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        
        // Both sides of the comparison are day starts, so any time of day on the target date lands
        // on the same row.
        lStartDate = c.getTimeInMillis();
    	
        if(m_bUseExpandableList)
        {
            // In grouped mode each group is one display day, so the search walks group rows.
            EventTreeAdapter eventTreeAdapter = (EventsListActivityPlanPlus.EventTreeAdapter)getExpandableListAdapter();
		    Cursor cursor = (eventTreeAdapter != null) ? eventTreeAdapter.getCursor() : null;

		    boolean bHasData = false;
		    
    		if(cursor != null) 
    		  bHasData = cursor.moveToFirst();
    		
    		while(bHasData)
    		{
    			// Group rows are ordered by day; the index counts rows strictly before the target.
    			// For days D1, D2, D4 and a target D3, the index reaches 2 at D4, which is later,
    			// so it drops to 1 and D2 is chosen.
    			lStartDay = cursor.getLong(GROUPCOLUMN_DISPLAYDAY);
    			if(lStartDay < lStartDate)
    			{
    				// The index grows only when a next row exists, so a target after every day
    				// leaves it on the last row.
    				bHasData = cursor.moveToNext();
    				if(bHasData)
    		          iSelection++;
    			}
    			else
    			{
    				if(lStartDay > lStartDate)
    				{
    					// Decrement the selection position so that it moves selectino position number up one since we want the row right before
    					// the date we clicked in order to be the first row selected.  Make sure that is not 0, since then we are already ahead of the
    					// week we want to go to.
    					iSelection--;
    					// When the first row is already later than the target the index becomes -1
    					// and the cursor is not moved; the clamp below brings it back to 0.
    					if(iSelection >= 0)
    					  cursor.moveToPrevious();
    				}
    				
    				break;
    			}
    		}
    		
            if(iSelection < 0)
              iSelection = 0;

            // The ID is that of the first child inside the chosen group.
            if(cursor != null)
              lStartID = eventTreeAdapter.getChildId(iSelection, 0);
        }
        else
        {
            if(getListAdapter() != null)
            {
            	boolean bHasData = false;
            	Cursor cursor = ((SimpleCursorAdapter)getListAdapter()).getCursor();
            	
            	if(cursor == null)
            	  return;
            	
            	bHasData = cursor.moveToFirst();

                while(bHasData)
	    		{
        			// Column 2 of the event cursor is read as the row's display day, the same
        			// column getScrollDate and onGoToDate use.
        			lStartDay = cursor.getLong(2);
	    			if(lStartDay < lStartDate)
	    			{
	    				bHasData = cursor.moveToNext();
	    				if(bHasData)
	    		          iSelection++;
	    			}
	    			else
	    			{
		    			// The same rule as in grouped mode: on a later day the row just before is
		    			// chosen.
		    			if(lStartDay > lStartDate)
	    				{
	    					// Decrement the selection position so that it moves selection position number up one since we want the row right before
	    					// the date we clicked in order to be the first row selected.  Make sure that is not 0, since then we are already ahead of the
	    					// week we want to go to.
	    					iSelection--;
	    					if(iSelection >= 0)
	    					  cursor.moveToPrevious();
	    				}
		    			// The ID is read after any step back, so it belongs to the chosen row.
		    			lStartID = cursor.getLong(0);
	    				break;
	    			}	    			
	    		}

                if(iSelection < 0)
                  iSelection = 0;
                
                // When the loop ran off the end without a match, the ID comes from the row at the
                // final index; on an empty cursor the move fails and the ID stays 0.
                if(lStartID == 0 && cursor != null && cursor.moveToPosition(iSelection))
                {
	              lStartID = cursor.getLong(0);
                }
            }
        }
        
        // Selection is set now and again 100 ms later, so it still holds once the list has laid
        // out data that was just swapped in.
        setSelection(iSelection);
        
        // If we are in tablet mode, and no record is being viewed then go to first record and view it
        if(isTabletMode() && m_lViewRecordId == 0 && m_cTabletActivity != m_cEditActivity)
          showTabletViewRecord(lStartID);

        Log.d(TAG, "scrollToDate(" + lStartDate + ") index = " + iSelection + ", displayday = " + lStartDay + " (" + ClxSimpleDateFormat.formatCL(getContext(), lStartDate) + ") (" + lStartID + ")");
        
        final int iScrollIndex = iSelection;
    	m_handler.postDelayed(new Runnable()
    	{
			public void run()
			{
		        setSelection(iScrollIndex);
			}
    	}, 100);
    }
    
    private void scrollToID(long lID)
    {
    	Calendar c = Calendar.getInstance();
    
    	if(getListAdapter() != null)
        {
          // Unlike scrollToDate, the lookup goes through getCursor and matches row IDs in column 0
          // by a linear search from the first row.
          Cursor cursor = getCursor();
          boolean bHasData = false;
        	
          if(cursor == null)
          {
              return;
          }
        	
          bHasData = cursor.moveToFirst();
          
          long lResultID = 0;
            boolean bFound = false;
            int iSelection = 0;
    		
            while(bHasData)
    		{
            	lResultID = cursor.getLong(0);
    			if(lResultID == lID)
    			{
    				bFound = true;
    				break;
    			}
    			
    			iSelection++;
    			bHasData = cursor.moveToNext();
    		}
            
            // Nothing is scrolled when the found index is already the first visible row.
            if(iSelection != getListView().getFirstVisiblePosition())
            {
                // The immediate selection happens only for a match; the delayed one is posted for
                // any index that differs from the first visible position.
                if(bFound)
                  setSelection(iSelection);
                
                final int iScrollIndex = iSelection;
            	m_handler.postDelayed(new Runnable()
            	{
        			public void run()
        			{
        		        setSelection(iScrollIndex);
        			}
            	}, 100);
            }
            
          // If we are in tablet mode, and no record is being viewed then go to first record and view it
            if(bFound && isTabletMode() && m_lViewRecordId == 0 && m_cTabletActivity != m_cEditActivity)
              showTabletViewRecord(0);
        }
    }
    
    public boolean onOptionsItemSelected(MenuItem item)
    {
      // Handle item selection
      super.onOptionsItemSelected(item);
      
      // The base handler runs first, but its result is ignored; the value returned comes from
      // onMenuItem.
      return onMenuItem(item.getItemId());
    }
    
    protected boolean onView(int iPosition, long lID)
    {
    	// The row is opened only when the base class accepts the view request.
    	boolean bResult = super.onView(iPosition, lID);
    	
    	if(bResult)
    	{
    		if(isTabletMode())
    			showTabletViewRecord(lID);
    		else
    		{
	            // The window is saved before leaving so the return restores this place rather than
	            // today.
	            savePosition();
	            
	            // The view screen is given the internal-events URI for the row ID, whereas onEdit
	            // uses the Events URI.
	            Uri contentUri = ContentUris.withAppendedId(CL_Tables.InternalEvents.CONTENT_URI, lID);
                Intent viewIntent = new Intent(this, EventViewActivity.class);
                viewIntent.setData(contentUri);
                viewIntent.setAction(Intent.ACTION_VIEW);

                // ACTIVITY_VIEWRECORD is one of the request codes that onActivityResult treats as a return from
                // a child screen.
                startActivityForResult(viewIntent, ACTIVITY_VIEWRECORD);
    		}
    	}
        
    	return bResult;
    }
    
	/**
	 * Keeps the current hour and minute but zeroes seconds and milliseconds, so 14:35:27.412
	 * becomes 14:35:00.000.
	 */
	public long getAddDate() 
	{
		Calendar cal = Calendar.getInstance();
		// We do not reset the hours & minutes since for events it is best to have the current time selected
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.adjustContextMenu(menu, menuInfo);
	    // The menu info is null when the menu is opened through onOptions rather than a long press
	    // on a row.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    
	    Cursor cursor = null;
	    
	    if(!m_bUseExpandableList)
	    {
	        // The flat cursor is indexed directly by the pressed position.
	        cursor = ((SimpleCursorAdapter)getListAdapter()).getCursor();
		}
		else
		{
			if (info != null)
			  cursor = ((SimpleCursorTreeAdapter)getExpandableListAdapter()).getChild(m_iGroupPos, info.position);
		}
	    
	    // Row actions are shown only when the pressed row exists; otherwise edit, delete and
	    // complete are hidden.
	    if(info != null && cursor != null && cursor.moveToPosition(info.position))
	    {
	    	if(menu.findItem(R.id.item_menu_complete) != null)
	    	{
	    		menu.findItem(R.id.item_menu_complete).setVisible(true);
	    	
		    	// Column 18 is the completed flag, also read by onComplete; 1 offers uncomplete,
		    	// anything else offers complete.
		    	if(cursor.getLong(18) == 1)
		    		menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
		    	else
		    		menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
	    	}
	    	
	    	if(menu.findItem(R.id.item_menu_add) != null)
	    		menu.findItem(R.id.item_menu_add).setVisible(true);
	    }
	    else
	    {
	    	if(menu.findItem(R.id.item_menu_edit) != null)
	    		menu.findItem(R.id.item_menu_edit).setVisible(false);
	    	if(menu.findItem(R.id.item_menu_delete) != null)
	    		menu.findItem(R.id.item_menu_delete).setVisible(false);
	    	if(menu.findItem(R.id.item_menu_complete) != null)
	    		menu.findItem(R.id.item_menu_complete).setVisible(false);
	    }
	    
	    // The show-completed preference defaults to 1, so the item is checked unless it has been
	    // turned off.
	    if(menu.findItem(R.id.item_menu_show_completed) != null && App.getPrefLong("calendarShowCompleted", 1) == 1)
    		menu.findItem(R.id.item_menu_show_completed).setChecked(true);
	    
	    // Send, shortcut and speech items appear only in tablet mode while the right panel shows a
	    // record.
	    boolean bShowTabletOptions = isTabletMode() && isTabletModeOnViewRecord();
	    if(menu.findItem(R.id.item_menu_send_event) != null)
	      menu.findItem(R.id.item_menu_send_event).setVisible(bShowTabletOptions);
        if(menu.findItem(R.id.item_menu_createshortcut) != null)
          menu.findItem(R.id.item_menu_createshortcut).setVisible(bShowTabletOptions);
        if(menu.findItem(R.id.item_menu_tts_record) != null)
          menu.findItem(R.id.item_menu_tts_record).setVisible(bShowTabletOptions);
	}
	
	protected void onAdd()
	{
		super.onAdd();
		
        // In tablet mode the edit screen opens in the right panel with id 0; otherwise a separate
        // edit screen starts.
        if(isTabletMode())
        {
			showTabletEditRecord(0);
        }
        else
        {
            savePosition();
            
            Intent addIntent = new Intent(this, EventActivity.class);
            addIntent.setAction(Intent.ACTION_INSERT);
            // The new event defaults to the current time with seconds cleared, from getAddDate.
            addIntent.putExtra("displayDay", getAddDate());
            // A category is passed only when the filter names a real one, not "*" (all) or "-" (no
            // category), and no default calendar category preference is set.
            String sCategory = getFirstCategoryFilter();
            // Don't set the category if no filter or special or all categories filters were used
            if(sCategory != null && !sCategory.equalsIgnoreCase("*") && !sCategory.equalsIgnoreCase("-"))
            {
	            // Check for default calendar category and use that if none is set
	            String sDefaultCategory = App.getPrefStr("defaultCategoryCalendar", "");
	            if(sDefaultCategory == null || sDefaultCategory.length() == 0)
                  addIntent.putExtra("extraCategory", sCategory);
            }
            
            // A ACTIVITY_EDITRECORD return triggers the position reload in onActivityResult.
            startActivityForResult(addIntent, ACTIVITY_EDITRECORD);
        }
	}
	
    /**
     * lDate is handed to getInternalEvent; column 4 of the first row found becomes the new event's
     * displayDay, and with 0 or no row, displayDay 0 is sent.
     */
    protected void onAdd(long lDate)
    {
    	super.onAdd();
    	
    	Cursor cursor = null;
    	long lDisplayDay = 0;
    	
    	if(lDate != 0)
    	  cursor = App.DB.getInternalEvent(lDate);
    	
    	if(cursor != null)
    	{
    		if(cursor.moveToFirst())
    		  lDisplayDay = cursor.getLong(4);
    		
	    	if(cursor != null)
	    	  cursor.close();
    	}
    	
        // Tablet mode opens the empty edit panel and does not use the looked-up day.
        if(isTabletMode())
        {
			showTabletEditRecord(0);
        }
        else
        {
            savePosition();
            
            Intent addIntent = new Intent(this, EventActivity.class);
            addIntent.setAction(Intent.ACTION_INSERT);
            addIntent.putExtra("displayDay", lDisplayDay);
            String sCategory = getFirstCategoryFilter();
            // Don't set the category if no filter or special or all categories filters were used
            if(sCategory != null && !sCategory.equalsIgnoreCase("*") && !sCategory.equalsIgnoreCase("-"))
            {
	            // Check for default calendar category and use that if none is set
	            String sDefaultCategory = App.getPrefStr("defaultCategoryCalendar", "");
	            if(sDefaultCategory == null || sDefaultCategory.length() == 0)
                  addIntent.putExtra("extraCategory", sCategory);
            }
            
            startActivityForResult(addIntent, ACTIVITY_EDITRECORD);
        }
    }
    
	protected void onChangeDisplaySize(int iSizeID)
	{
        // The old size is read before the base call so a change can be detected afterwards.
        int iOldDisplaySize = m_iDisplaySizeID;
		super.onChangeDisplaySize(iSizeID);
		
		if(iOldDisplaySize != iSizeID)
		{
            // Both answers rebuild the list at the new size; Yes also stores it for the event view
            // and edit screens.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.change_display_size_question);
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            onChangeDisplaySizeRefresh();
                            
                            // Save new size to the view child activities
                    		DejaLink.saveDisplaySize(EventViewActivity.class, m_iDisplaySizeID, 0);
                    		DejaLink.saveDisplaySize(EventActivity.class, m_iDisplaySizeID, 0);
                        }
                    });
                    builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        	onChangeDisplaySizeRefresh();
                        }
                    });
                    builder.show();
		}
	}
	
	protected void onChangeDisplaySizeRefresh()
	{
    	// The binder takes the new size first, then initializeView re-inflates the layout, and the
    	// refresh rebuilds the cursor so rows are drawn with the new dimensions.
    	mEventsViewBinder.setDisplaySize(m_iDisplaySizeID);
        initializeView();
        
        refreshList(true);  // Refresh with recalculated dimensions
    }
	
	protected void onDelete(final long lID)
	{
		super.onDelete(lID);
		
		// Deletion goes through a confirmation; the callback refreshes whatever the result and
		// reports the deletion as record type 2, the value getRecordType returns.
		App.deleteEventConfirm(lID, this, new DejaLink.GenericCallback()
		{
			public void onComplete(int iResult)
			{
				// Only a confirmed deletion in tablet mode clears the viewed record, so the right
				// panel is then shown with 0.
				if(iResult == Activity.RESULT_OK && isTabletMode())
		          m_lViewRecordId = 0;
				
				refreshList();
				
				if(isTabletMode())
			      showTabletViewRecord(m_lViewRecordId);
				
				onUserDeletedRecord(2, lID);
			}
		}, m_iThemeID);
	}
	
	/**
	 * This function will launch the edit screen for the given item
	 */
    protected boolean onEdit(int iListPosition, long lDBID, Bundle extras)
    {
    	// Nothing happens unless the base class accepts the edit.
    	boolean bResult = super.onEdit(iListPosition, lDBID, extras);
    	
    	if(bResult)
    	{
	        if(isTabletMode())
	        {
	        	// A nonzero ID replaces the viewed record, and the edit panel opens only when some
	        	// record is being viewed.
	        	if(lDBID != 0)
	        	  m_lViewRecordId = lDBID;
	        	
	        	if(m_lViewRecordId != 0)
	        		showTabletEditRecord(m_lViewRecordId);
	        }
	        else
	        {
	            // The flat adapter's cursor is used to check that the row at the position exists
	            // before the editor starts.
	            Cursor cursor = ((SimpleCursorAdapter)getListAdapter()).getCursor();
	            	
	            // A negative position means the call came from the context menu, so the pressed
	            // row's position is used.
	            if(iListPosition < 0)
	            	iListPosition = m_iContextRecordPosition;
	            	
	            if(cursor != null && cursor.moveToPosition(iListPosition))
	            {
	            	String sRRULE = cursor.getString(14);
	            	if(sRRULE != null)
	            	  sRRULE.trim();

		            savePosition();
		            
		            Intent editIntent = new Intent(this, EventActivity.class);
		            editIntent.setAction(Intent.ACTION_EDIT);
		            // The edit screen receives the Events table URI built from lDBID, with any
		            // extras passed along.
		            editIntent.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lDBID)));
		            
		            if(extras != null)
	                    editIntent.putExtras(extras);
		                  
		            startActivityForResult(editIntent, ACTIVITY_EDITRECORD);
	            }
	        }
    	}
    	
        return bResult;
    }

    protected boolean onMenuItem(int itemId)
    {
        // The context record ID is read before the base handler runs.
        long lID = m_lContextRecordID;
        boolean bResult = super.onMenuItem(itemId);
        
        switch(itemId)
        {
    		case R.id.item_menu_show_completed:
    			onShowCompleted();
    			break;
    			
	    	case R.id.item_menu_complete:
	    		// The pressed row is completed when there is one; otherwise the record shown in
	    		// the right panel is used if set.
	    		if(lID >= 0)
	    		  onComplete(lID);
	    		else if(m_lViewRecordId > 0)
	    		  onComplete(m_lViewRecordId);
	    		break;
	    		
          case R.id.item_menu_today:
            // Today and map nearby report the item as handled whatever the base handler returned.
            scrollToToday();
            return true;
            
          case R.id.item_menu_gotodate:
            onGoToDate();
            break;
            
          case R.id.item_menu_map_nearby:
          	onMapNearby();
            return true;
        }
        
        return bResult;
    }
    
    protected void onOptions()
    {
        super.onOptions();
        
        // With alternate context items the options screen opens and the window is saved for the
        // return; without them the left panel's context menu serves as the options menu.
        if(m_arrayAlternateContextItems != null)
        {
        	savePosition();
        	startActivityForResult(new Intent(this, EventsOptionsActivity.class), ACTIVITY_OPTIONS);
        }
        else
          openContextMenu(findViewById(R.id.LinearLayoutLeft));
    }
    
    protected void refreshList(boolean bDeleteWorkList)
    {
    	Log.d(TAG, "refresh()");
    	
    	// Without a row binder the view was never built, so the refresh is skipped.
    	if(mEventsViewBinder != null)
    	{
    		if(mEventsViewBinder != null)
    	      mEventsViewBinder.setMaskPrivate(m_bMaskPrivate);
    	    // Binders re-read their settings first so rows bound from the new cursor use them.
    	    mEventsViewBinder.refresh();
    	  
    		if(mEventsTreeViewBinder != null)
    	      mEventsTreeViewBinder.refresh();
    		
            // If we're not using expandable list then update listview adapter
            if(!m_bUseExpandableList)
            {
	    		// Notify the adapter that the underlying dataset has been updated
	            SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
	            if(adapter != null)
	            {
	                // The new cursor is built before the old one is closed, and both happen before
	                // changeCursor swaps it in.
	                Cursor newCursor = buildCursor();
	                
		            Cursor oldCursor = adapter.getCursor();
		            if(oldCursor != null)
		                oldCursor.close();
	
		            adapter.changeCursor(newCursor);
	                adapter.notifyDataSetChanged();
	                
	                Log.d(TAG, "refresh() notifying adapter");
	            }
            }
            // Otherwise update expandable list adapter
            else
            {
                EventTreeAdapter adapter = (EventTreeAdapter)getExpandableListAdapter();
                if(adapter != null)
                {
                	// Grouped mode replaces only the group cursor; child cursors are built per day
                	// on demand, and every group is expanded again.
                	adapter.setGroupCursor(buildGroupCursor());
                	
                    adapter.notifyDataSetChanged();
                    expandAllGroups();
                }
            }
            
            
            // The one-shot today scroll runs after the new data is attached, so it searches the
            // new rows.
            if(m_bScrollToToday)
      	    {
            	Log.d(TAG, "refresh() - Scrolling to today");
            	
        	    scrollToToday();
      	    	m_bScrollToToday = false;
      	    }
            
        	if(isTabletMode())
        	  showTabletViewRecord(m_lViewRecordId);
    	}
		else
		{
        	Log.d(TAG, "refresh() canceled, since view binder not set");
		}
    }
    
    
    protected Cursor buildGroupCursor()
	{
		Cursor cursor = null;
		
		if(App.DB != null)
		{
			long lStartDate = m_lStartIntervalDate;
			long lEndDate = m_lEndIntervalDate;
			// Column 0 of each returned row is read as a display day within the current window.
			cursor = App.DB.getInternalEventDisplayDays(lStartDate, lEndDate);
			if(cursor != null)
			{
                MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id",
		                "displayDay",
		                "clxcategory",
		                "location"});

				boolean bHasData = cursor.moveToFirst();
				while(bHasData)
				{
					long lDisplayDay = cursor.getLong(0);
					// Each group row stores the day as both _id and displayDay; clxcategory and
					// location are not given values.
					matrixCursor.newRow().add(lDisplayDay).add(lDisplayDay);

					bHasData = cursor.moveToNext();
				}

				cursor.close();
				// The source cursor is closed once copied, and the in-memory copy is returned in
				// its place.
				cursor = matrixCursor;
			}
		}
		
		return cursor;
	}
	
	
    /** 
     * Builds the cursor for this activity using the current category filter, sort order and date range.
     */
	protected Cursor buildCursor()
    {
		// A display day of 0 means the whole current window.
		return buildCursor(0);
    }
   
	protected Cursor buildCursor(long lDisplayDay)
	{
	    boolean bSpecial = false;
	    String sCategoriesFilter = getCategoryFilter();
	    
        // Rows are ordered by day, all-day events first, then start, time and subject; grouping
        // adds a leading key.
        m_sSortStr = "displayDay ASC, isAllDay DESC, startUTC ASC, displayTime ASC, subject COLLATE LOCALIZED";

        switch((int)m_lGroupBy)
        {
        	case 1:
        		m_sSortStr = "location COLLATE LOCALIZED, " + m_sSortStr;
        		break;
        		
            case 2:
            	// Grouping by category with all categories shown also sorts by specialCode first
            	// and asks the query for special rows; a single-category filter sorts by category
            	// alone.
            	if(sCategoriesFilter == null || sCategoriesFilter.equals("*"))
            	{
            		m_sSortStr = "specialCode DESC, clxcategory COLLATE LOCALIZED, " + m_sSortStr;
            		bSpecial = true;
	            }
            	else
            	{
            		m_sSortStr = "clxcategory COLLATE LOCALIZED, " + m_sSortStr;
            	}
                break;
        }
        
        // bPrivate is the inverse of m_bHidePrivate and is passed to the query unchanged.
        boolean bPrivate = !m_bHidePrivate;
        
    	long lShowCompleted = App.getPrefLong("calendarShowCompleted");
		Cursor cursor = null;
		
        if(App.DB != null)
        {
        	if(lDisplayDay == 0)
        	{
        		cursor = App.DB.getInternalEvents(m_sUserFilterStr, sCategoriesFilter, m_sSortStr, 
                		                          m_lStartIntervalDate, m_lEndIntervalDate, 
        			                              bSpecial, bPrivate, lShowCompleted);
	        }
	        else
	        {
	        	// A nonzero day queries that single day, as both the start and the end, which is
	        	// how EventTreeAdapter fills one group.
	        	cursor = App.DB.getInternalEvents(m_sUserFilterStr, sCategoriesFilter, m_sSortStr, 
        				                          lDisplayDay, lDisplayDay, 
        			                              bSpecial, bPrivate, lShowCompleted);
	        }
        }
        
        if(cursor != null)
        {
        	if(lDisplayDay == 0)
              Log.d(TAG, "buildCursor(" + m_lStartIntervalDate + ", " + m_lEndIntervalDate + ") " + cursor.getCount() + " records");
        	else
              Log.d(TAG, "buildCursor(" + lDisplayDay + ", " + lDisplayDay + ") " + cursor.getCount() + " records");
        }
        else if(lDisplayDay == 0)
          Log.d(TAG, "WARNING!! buildCursor(" + m_lStartIntervalDate + ", " + m_lEndIntervalDate + ") invalid cursor");
        else
          Log.d(TAG, "WARNING!! buildCursor(" + lDisplayDay + ", " + lDisplayDay + ") invalid cursor");
        
        return cursor;
	}
	
    protected int getBuildInternalRecordCount(long lStartRange, long lEndRange)
    {
        // The WHERE text and the argument list are built side by side, so each ? must be matched
        // by an add in the same order.
        ArrayList<String> arrayReplace = new ArrayList<String>();
    	
    	long lShowCompleted = App.getPrefLong("calendarShowCompleted", 1);
        boolean bShowCompleted = (lShowCompleted == 1) ? true : false;
        boolean bPrivate = !m_bHidePrivate;
        String sCategoriesFilter = getCategoryFilter();
        
        
        // With categories Work and "-", the clause becomes "(displayDay>=? AND displayDay<=?) AND
        // (clxcategory=? OR multiCategory LIKE ? OR clxcategory LIKE ? OR clxcategory ISNULL)"
        // with arguments start, end, "Work", "%;Work;%", "".
        String sSQL = "(displayDay>=? AND displayDay<=?)";
        
        arrayReplace.add(Long.toString(lStartRange));
        arrayReplace.add(Long.toString(lEndRange));
        
        // No category clause is added for an empty filter or "*".
        if(sCategoriesFilter != null && sCategoriesFilter.length() > 0 && !sCategoriesFilter.equalsIgnoreCase("*"))
        {
            String[] sCategories = CL_Tables.Categories.categoriesToArray(sCategoriesFilter);
            int iNumCategories = sCategories.length;
            String sCategory = "";
            
            // We always add (displayDay>=? AND displayDay<=?) to the WHERE statement, so we always add an AND statement after it on all the category filter queries
            sSQL += " AND (";
            
            // Query all the categories for a match
            for(int i = 0; i < iNumCategories; i++)
            {
            	sCategory = sCategories[i];
            	// "-" stands for no category and matches an empty or null clxcategory.
            	if(sCategory.equalsIgnoreCase("-"))
            	{
	                if(i > 0)
	                    sSQL += " OR ";
	                	
	                sSQL += "clxcategory LIKE ? OR clxcategory ISNULL";								
	                arrayReplace.add("");
            	}
            	else
            	{
	                if(i > 0)
	                    sSQL += " OR ";
	
	                sSQL += "clxcategory=? OR multiCategory LIKE ?";								
	
	                arrayReplace.add(sCategory);
	                // The pattern finds the category between semicolons anywhere in the
	                // multiCategory list.
	                arrayReplace.add("%;" + sCategory + ";%");
            	}
            }

            sSQL += ")";
        }

        
        // Completed events are excluded only when the show-completed preference, default 1, is not
        // 1.
        if(!bShowCompleted)
        {
        	sSQL += " AND (completed=?)";
        	arrayReplace.add("0");
        }
        
        if(bPrivate)
        {
        	sSQL += " AND (private=?)";
        	arrayReplace.add("0");
        }

        // The long count is narrowed to int.
        return (int)App.DB.getInternalEventRecordCount(sSQL, arrayReplace.toArray(new String[arrayReplace.size()]));
    }
    
    protected void onBuildInternalTableCompleted(int iCount, Object userData)
    {
    	// The window is only ever widened to the range the build reports, never shrunk, and a
    	// reported 0 is ignored.
    	super.onBuildInternalTableCompleted(iCount, userData);
    
    	if(m_lBuildEndRange != 0 && m_lBuildEndRange > m_lEndIntervalDate)
    		m_lEndIntervalDate = m_lBuildEndRange;
    	
    	if(m_lBuildStartRange != 0 && m_lBuildStartRange < m_lStartIntervalDate)
    		m_lStartIntervalDate = m_lBuildStartRange;

    	Log.d(TAG, "onBuildInternalTableCompleted() m_lStartIntervalDate = " + m_lStartIntervalDate +", m_lEndIntervalDate = " + m_lEndIntervalDate + ", iCount = " + iCount + ", m_iLastRecordCount = " + m_iLastRecordCount);
    	
    	// If we added new records
    	if(m_iLastRecordCount != getRecordCount() || m_iLastRecordCount != iCount || getCursor() == null)
        {
    		// Requery and refill the list view with our manipulated query data
    		refreshList();
        }
    	
    	// An unchanged count after the refresh means the build added nothing, so further
    	// scroll-triggered builds are suppressed until the next resume.
    	if(m_iLastRecordCount == getRecordCount())
      	  m_bSkipScrollRetrieval = true;

        // This will scroll back to the correct position if the user scrolled to the start of the list and we added new records to the beginning of the list
        if(m_bScrollingBack)
        {
        	// Prepended rows push the old first row down by the number added; going from 40 to 55
        	// rows selects index 15.
        	Log.d(TAG, "onBuildInternalTableCompleted() - Scrolling back to index " + m_iLastRecordCount);
        	
        	m_bScrollingBack = false;
        	int iScrollIndex = getRecordCount() - m_iLastRecordCount;
        	if(iScrollIndex > 0)
        	  setSelection(getRecordCount() - m_iLastRecordCount);
        }
        
        // Clearing this lets the next startBuildInternalTableDelayed call post a build.
        m_bInitializingInternalTable = false;
        
        // The count is updated only after the scroll-back arithmetic, which needs the old value.
        m_iLastRecordCount = getRecordCount();

    	// A pending date scroll runs before a pending ID scroll, and each is cleared after use.
    	if(m_lOnBuildScrollToDate != 0)
    	{
          	Log.d(TAG, "onBuildInternalTableCompleted() - Scrolling to date " + m_lOnBuildScrollToDate);
    		
    		scrollToDate(m_lOnBuildScrollToDate);
    		m_lOnBuildScrollToDate = 0;
    	}
    	
    	if(m_lOnBuildScrollToID != 0)
    	{
          	Log.d(TAG, "onBuildInternalTableCompleted() - Scrolling to ID " + m_lOnBuildScrollToID);
    		
    		scrollToID(m_lOnBuildScrollToID);
    		m_lOnBuildScrollToID = 0;
    	}
    }

	protected int getRecordCount()
	{
		int iRecordCount = 0;
		
		// The flat count is the cursor's row count; the grouped count adds up the children of
		// every group.
		if(!m_bUseExpandableList)
		{
		  SimpleCursorAdapter cursorAdapter = (SimpleCursorAdapter)getListAdapter();
		  Cursor cursor = (cursorAdapter != null) ? cursorAdapter.getCursor() : null;
		    
		  if(cursor != null)
		    iRecordCount = cursor.getCount();
		}
		else
		{
			EventTreeAdapter eventTreeAdapter = (EventTreeAdapter)getExpandableListAdapter();
		    
			int iGroupCount = eventTreeAdapter.getGroupCount();
			for(int i = 0; i < iGroupCount; i++)
			  iRecordCount += eventTreeAdapter.getChildrenCount(i);
		}

		return iRecordCount;
	}
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // If we've returned from a child view or edit screen, then don't start at the
        // beginning of the list, stay wherever we are
        switch (requestCode)
        {
		    // Returning from view, edit or options asks the next onResume to restore the saved
		    // window and index, and the list is rebuilt now so edits show.
		    case ACTIVITY_VIEWRECORD:
		    case ACTIVITY_EDITRECORD:
		    case ACTIVITY_OPTIONS:
	    		m_bReloadPosition = true;
	    		refreshList();
		    	break;
	    }
    }
    
    protected void onGoToDate()
    {
        Calendar c = Calendar.getInstance();
        // The picker starts on the saved window start unless the flat cursor has a row at the last
        // scroll index, whose display day is used.
        long lActiveDate = m_lSavedStartIntervalDate;
        
	    if(getListAdapter() != null && m_iLastScrollIndex >= 0)
	    {
	    	Cursor cursor = ((SimpleCursorAdapter)getListAdapter()).getCursor();
	      	if(cursor != null && cursor.moveToPosition(m_iLastScrollIndex))
	      	  lActiveDate = cursor.getLong(2);
	    }
	    
	    c.setTimeInMillis(lActiveDate);
        
        showDatePickerDialog(c.getTimeInMillis(), new BaseActivity.DatePickerDialogCallback()
        {
			public void onResult(long lDateMilliseconds)
			{
                // A result of 0 is treated as no date chosen.
                if(lDateMilliseconds != 0)
                  onGoToDate(lDateMilliseconds);
			}
		});
    }

    protected void onGoToDate(long lDate)
    {
    	// Day boundaries here are computed in UTC, unlike the local-midnight handling elsewhere.
    	Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	
    	Log.d(TAG, "onGoToDate(" + lDate + ")");
    	
        // A date before the window moves the start to the UTC midnight of the day before that
        // date, so the target day is fully inside the window.
        if(lDate < m_lStartIntervalDate)
        {
            c.setTimeInMillis(lDate);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            
            // Set to the day before
            c.add(Calendar.DATE, -1);
            
            m_lStartIntervalDate = c.getTimeInMillis();
        }
     
        // The end is pushed to at least 31 days after the date, so a date 5 days before the
        // current end moves the end forward by 26 days.
        if(lDate + INTERVAL_MILLISECONDS > m_lEndIntervalDate)
        	m_lEndIntervalDate = lDate + INTERVAL_MILLISECONDS;
        
        // The scroll to the date happens in onBuildInternalTableCompleted; if a build is already
        // pending this request is dropped, though the widened window and target remain set.
        m_lOnBuildScrollToDate = lDate;
        
        startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 20, INTERVAL_MILLISECONDS_LARGER);
    }
    
    /**
     * This will restore things like the list scrolling position when the
     * activity is destroyed by the operating system.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null)
        {
        	// The saved row ID is applied after the first completed build, bringing that row back
        	// into view.
        	m_lOnBuildScrollToID = savedInstanceState.getLong("scrollID");
        	m_lStartIntervalDate = savedInstanceState.getLong("m_lStartIntervalDate");
        	m_lEndIntervalDate = savedInstanceState.getLong("m_lEndIntervalDate");
        	m_iLastScrollIndex = savedInstanceState.getInt("m_iLastScrollIndex");
        	
        	// Copying the restored values into the saved slots lets onResume's loadPosition bring
        	// back this window instead of recentring on now.
        	savePosition();
	    	m_bReloadPosition = true; // Causes new view to be returned to position and not scroll to today
        	
        	Log.d(TAG, "onRestoreInstanceState() scrollID = " + m_lOnBuildScrollToID);
        }
    }
    
    /**
     * This will save things like the list scrolling position in case the
     * activity is destroyed by the operating system.
     */
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if(savedInstanceState != null)
        {
        	// The first visible row's ID, together with the window and index, is what
        	// onRestoreInstanceState puts back.
        	long lScrollID = getScrollID();
        	savedInstanceState.putLong("scrollID", getScrollID());
        	savedInstanceState.putLong("m_lStartIntervalDate", m_lStartIntervalDate);
        	savedInstanceState.putLong("m_lEndIntervalDate", m_lEndIntervalDate);
        	savedInstanceState.putInt("m_iLastScrollIndex", m_iLastScrollIndex);
        
        	Log.d(TAG, "onSaveInstanceState() scrollID = " + lScrollID);
        }
    }
    
    protected long getFirstNonPrivateRecordId()
    {
        // Uses the flat adapter's cursor.
        return getFirstNonPrivateRecordId(((SimpleCursorAdapter)getListAdapter()).getCursor());
    }

    protected long getFirstNonPrivateRecordId(Cursor cursorSource)
    {
    	if(cursorSource != null && cursorSource.moveToFirst())
    	{
            // Column 15 is the private flag; rows with 1 are skipped from the first row on.
            while(cursorSource.getInt(15) == 1)
            {
            	if(!cursorSource.moveToNext())
            	  break;
            }
                
            // When every row is private the cursor ends after the last row and 0 is returned; 0 is
            // also returned for a null or empty cursor.
            if(!cursorSource.isAfterLast())
          	  return cursorSource.getLong(0);
        }
    	
    	return 0;
    }


	protected void onChangeCategoryFilter(String categoryList)
	{
		super.onChangeCategoryFilter(categoryList);
		
        // The filter is saved before rebuilding so loadCategoryFilter reads it back next time.
        App.setPrefStr("calendarCategory", categoryList);
        startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 20, INTERVAL_MILLISECONDS_LARGER);
	}
	
    protected void startBuildInternalTableDelayed(final long lStartRange, final long lEndRange, final int iMinimumRequiredRecords, final long lIntervalTime)
    {
    	// Only one build can be pending; calls made while it is pending are lost rather than
    	// queued.
    	if(!m_bInitializingInternalTable)
    	{
    		m_bInitializingInternalTable = true;
    		
    		m_handler.postDelayed(new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				// The build starts 500 ms later with the arguments captured at call time, not
    				// the fields' values at that moment.
    				startBuildInternalTable(lStartRange, lEndRange, iMinimumRequiredRecords, lIntervalTime);
    			}
    		}, 500);
    	}
    }
    
	
    /** This activity needs to override this method so we can save the user selection to the preferences so it can be loaded at startup
     * 
     */
    protected void onGroupBy()
    {
        super.onGroupBy();
        
        // Set in super call, but update the view binder to use the group by setting also
        App.setPrefLong("groupByEvents", m_lGroupBy);
        mEventsViewBinder.refresh();
        refreshList(true);
    }
    
	protected Utility.SpinnerItem[] getGroupByItems()
	{
		// The base class list is discarded; the values 0, 1 and 2 match the cases in buildCursor
		// and the tree binder.
		super.getGroupByItems();
		
		ArrayList<Utility.SpinnerItem> arrayItems = new ArrayList<Utility.SpinnerItem>();
				
		arrayItems.add(new Utility.SpinnerItem(getString(R.string.None), 0));
		arrayItems.add(new Utility.SpinnerItem(getString(R.string.Location), 1));
		arrayItems.add(new Utility.SpinnerItem(getString(R.string.Category), 2));
		
		return arrayItems.toArray(new Utility.SpinnerItem[arrayItems.size()]);
	}
	
    protected boolean isPrivate(long lDBID)
    {
    	boolean bIsPrivate = false;
    	
        // Column 15 of the internal event is the private flag; a missing database or row counts as
        // not private.
        Cursor cursor = (App.DB != null) ? App.DB.getInternalEvent(lDBID, true) : null;
        if(cursor != null)
        {
        	if(cursor.moveToFirst() && cursor.getInt(15) == 1)
        	  bIsPrivate = true;
        	
            cursor.close();
        }
        
    	return bIsPrivate;
    }
    
    protected boolean isPrivate(int iListPosition, long lDBID)
    {
    	// The list position is not used; only the ID decides.
    	return isPrivate(lDBID);
    }
    
    protected void onComplete(long lID)
    {
    	long lEventID = 0;
    	boolean bIsCompleted = false;
    	
        Cursor cursor = (App.DB != null) ? App.DB.getInternalEvent(lID, true) : null;
        if(cursor != null)
        {
        	if(cursor.moveToFirst())
        	{
        		// Column 1 holds the event ID behind the internal row, and column 18 its completed
        		// flag, which is inverted when passed on; a completed row is sent false.
        		lEventID = cursor.getLong(1);
        		if(cursor.getLong(18) == 1)
        	      bIsCompleted = true;
        	}
        	
            cursor.close();
        }
        
        // Nothing is changed or refreshed when the row or its event ID is not found.
        if(lEventID != 0)
        {
	        if(App.DB != null)
	            App.completeEvent(getContext(), lEventID, lID, !bIsCompleted);
	        
	        refreshList(true);
        }
    }
    
    protected void onShowCompleted()
    {
    	long lShowCompleted = App.getPrefLong("calendarShowCompleted", 1);
    	
    	// Invert show completed
    	lShowCompleted = (lShowCompleted == 0) ? 1 : 0;
    	
    	App.setPrefLong("calendarShowCompleted", lShowCompleted);
    	
    	refreshList(true);
    }
    
    /** Called when a manual sync completes and there are calendar records to import */
    protected void onCalendarRefresh()
    {
    	super.onCalendarRefresh();
    	
    	// A sync that brought in calendar records triggers a rebuild of the current window.
    	startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 20, INTERVAL_MILLISECONDS_LARGER);
    }

    protected String[] getCategories(int position)
    {
		Cursor cursor = getCursor();
		String[] saCategories = null;

		// Column 17 holds the row's category list, split into an array.
		if(cursor != null && cursor.moveToPosition(position))
		  saCategories = CL_Tables.Categories.categoriesToArray(cursor.getString(17));
		
		return saCategories;
    }
    
    protected void onChangeRecordCategories(int position, String[] sCategories)
    {
		Cursor cursor = getCursor();
		ContentValues values = new ContentValues();
		String sCategoryList = CL_Tables.Categories.arrayToCategories(sCategories);
	    
		if(cursor != null && cursor.moveToPosition(position))
		{
			// Column 1 holds the event ID, so the update lands on the event itself, not the
			// internal row.
			long lCurrentID = cursor.getLong(1);

			// multiCategory gets the normalized full list, clxcategory its first entry, and
			// modifiedHH the current time.
			String sFixedCategoryList = CL_Tables.Categories.getNormalizedCategoryList(sCategoryList);
			values.put("multiCategory", sFixedCategoryList);
		    values.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategoryList));
			values.put("modifiedHH", System.currentTimeMillis());
			App.DB.updateEvent(lCurrentID, values);

		    refreshList(false);
		    onUserChangedRecord(2, lCurrentID);
		}
    }
    
    /**
     * Called when a a category is added to the view via the category picker dialog
     */
    protected void onCategoryAdd(String category)
    {
		Cursor cursor = getCursor();
		ContentValues values = new ContentValues();
	    
		if(cursor != null)
		{
			// The cursor is requeried so the position refers to current data before the category
			// list is read.
			cursor.requery();
			if(cursor.moveToPosition(m_iCategoryClickedPosition))
			{
				long lCurrentID = cursor.getLong(1);
	
				String sCategoryList = CL_Tables.Categories.getNormalizedCategoryList(cursor.getString(17));
				// The new category is appended to the normalized list and the result is normalized
				// again.
				sCategoryList = CL_Tables.Categories.getNormalizedCategoryList(sCategoryList + category);
				
	
				values.put("multiCategory", sCategoryList);
				values.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategoryList));
				values.put("modifiedHH", System.currentTimeMillis());
				App.DB.updateEvent(lCurrentID, values);
	
				refreshList(false);
				onUserChangedRecord(2, lCurrentID);
			}
		}
    }

	protected long getContactID(int position)
	{
		long lContactID = 0;
		String sContactNames = null;

		Cursor cursor = getCursor();
		// Column 19 holds contact entries separated by ";"; the first is parsed as a contact ID,
		// and a non-numeric entry throws NumberFormatException.
		if(cursor.moveToPosition(position))
		  sContactNames = CL_Tables.getFirstEntryInList(cursor.getString(19), ";");

		if(sContactNames != null && sContactNames.length() > 0)
		  lContactID = Long.parseLong(sContactNames);

		return lContactID;
	}
	
	protected void onSwipeMap(int position)
	{
		Cursor cursor = getCursor();
		String sEventLocation = null;
		
		// Column 13 holds the event's location; the map opens only for a non-empty location.
		if(cursor != null && cursor.moveToPosition(position))
          sEventLocation = cursor.getString(13);
		
		if(sEventLocation != null && sEventLocation.length() > 0)
          launchMap(sEventLocation);
	}
	
	protected String getContextMenuSelectionName()
	{
		Cursor cursor = getCursor();

		// Returns "" with no pressed row or cursor, and null when the pressed position no longer
		// exists.
		if(m_iContextRecordPosition >= 0 && cursor != null)
		{
			String sFirstName = null;
			
		    if(cursor.moveToPosition(m_iContextRecordPosition))
		    {
				// Column 11 holds the subject, replaced by "*****" for private rows while masking
				// is on.
				sFirstName = cursor.getString(11);
			      	
		    	if(m_bMaskPrivate && cursor.getInt(15) == 1)
		    	  sFirstName = "*****";
			}
		    
		    return sFirstName;
		}

		return "";
	}
	
	protected boolean showSearchOnLaunch()
	{
        boolean bResult = super.showSearchOnLaunch();
        
        // The base result wins; otherwise the launch-in-search preference for the calendar
        // decides.
        if(!bResult && App.getPrefLong("launchInSearchCalendar", 0) == 1)
        	bResult = true;
        
        return bResult;
	}
	
	protected long getScrollDate()
	{
		int iPosition = getListView().getFirstVisiblePosition();
		long lDate = 0;
		Cursor cursor = null;
		
		if(iPosition >= 0)
		{
			cursor = getCursor();
			// The first visible row's column 2 display day, or 0 when there is none.
			if(cursor != null && cursor.moveToPosition(iPosition))
		      lDate = cursor.getLong(2);
		}
		
		return lDate;
	}
	
	protected long getScrollID()
	{
		long lID = 0;
		Cursor cursor = null;
		
		try
		{
		  int iPosition = getListView().getFirstVisiblePosition();
		  
		  if(iPosition >= 0)
		  {
			cursor = getCursor();
			if(cursor != null)
			{
				int iNewPosition = iPosition;

			    // If the last visible row is the LAST record in the list
			    // and total number of records are less than 10 then use 
			    // the last visible record
				if(getListView().getLastVisiblePosition() == cursor.getCount() - 1 &&
			       cursor.getCount() < 10)
			      iNewPosition = getListView().getLastVisiblePosition();
				
				if(cursor.moveToPosition(iNewPosition))
			      lID = cursor.getLong(0);
			}
		  }
		}
		catch(Exception e)
		{
   		  // Any failure is logged and 0 returned, which callers read as no row to return to.
   		  Log.e(TAG, "getScrollID()", e);
		}
		
		return lID;
	}
	
	protected ArrayList<String> getTTSForList(int position, int count)
	{
		if(App.DB == null)
		  return null;
		
		ArrayList<String> arrayResult = new ArrayList<String>();
		Cursor cursor = null;
		boolean bContinue = false;
		long lStartDate = 0;
		long lEndDate = 0;
		boolean bAllDay = false;
		
		// A fresh cursor is built for the current window and filter and closed at the end,
		// separate from the adapter's cursor.
		cursor = buildCursor();
	    if(cursor != null)
	    {
	    	bContinue = cursor.moveToPosition(position);
	    	
	    	// Up to count rows from position; columns 11, 4, 5 and 6 give the subject, start, end
	    	// and all-day flag.
	    	for(int i = 0; bContinue && i < count; i++)
	    	{
	    		String sText = cursor.getString(11);
	    		lStartDate = cursor.getLong(4);
	    		lEndDate = cursor.getLong(5);
	    		bAllDay = (cursor.getInt(6) == 1) ? true : false;
	    		
	    		arrayResult.add(getTTSForEntry(getContext(), sText, lStartDate, lEndDate, bAllDay));
				bContinue = cursor.moveToNext();
	    	}

	        cursor.close();
	    }
	    
		return arrayResult;
	}
	
	/**
	 * Will return the text needed for the TTS engine to speak for this entry.  Will follow the format of:
	 * Birthday, Jan 1
	 */
	public static final String getTTSForEntry(Context context, String sDescription, long lStartDate, long lEndDate, boolean bAllDay)
	{
		TimeZone timeZone = TimeZone.getDefault();
		TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");
		
		// All-day events are formatted in UTC, timed ones in the device's zone.
		if(bAllDay)
          timeZone = timeZoneUTC;

		String sText = (sDescription != null) ? sDescription : "";
		String sDateTime = EventViewActivity.getDateTimeString(context, lStartDate, lEndDate, bAllDay, timeZone, true);
		
		// The subject and date text are joined with ", ", and either part may be missing without a
		// stray separator.
		if(sDateTime.length() > 0)
		{
			if(sText.length() > 0)
			  sText += ", ";
			sText += sDateTime;
		}
		
		return sText;
	}

	protected void loadCategoryFilter()
	{
		// The saved filter defaults to "*", and a stored name meaning all categories is turned
		// into "*".
		m_sCategoryFilter = App.getPrefStr("calendarCategory", "*");
		if(isCategoryNameAllCategories(m_sCategoryFilter))
          m_sCategoryFilter = "*";
	}

	protected String getNote(long lItemID)
	{
        String sResult = null;
        Cursor cursor = null;

        if(App.DB != null)
          cursor = App.DB.getEvent(lItemID);

        if(cursor != null)
        {
          // Column 17 of the event row is returned, or null when the database or row is missing.
          if(cursor.moveToFirst())
            sResult = cursor.getString(17);

          cursor.close();
        }
        
        return sResult;
	}
	
	protected void createTabletModeActivities()
	{
		// The view and edit screens are created as embedded panels for tablet mode and then
		// registered through updateTabletModeActivities.
		m_cViewActivity = new EventViewActivity();
    	m_cEditActivity = new EventActivity();
    	updateTabletModeActivities();
	}
	
    /**
     * This view binder is responsible for setting the text/categorybackground field for headers
     */
    protected class EventsTreeViewBinder implements SimpleCursorTreeAdapter.ViewBinder
    {
    	protected Context m_cContext = null;
    	protected EventsViewBinderPlanPlus m_eventsViewBinder;
    	/**
    	 * Display size and styles start at defaults until setDisplaySize, called from the
    	 * constructor, replaces them.
    	 */
    	protected int m_iDisplaySize = 2;
    	protected int m_iStyle = 0;
    	protected int m_iStyleBold = 0;
        protected int m_iStyleSmall = 0;
        
        /**
         * Which group cursor column the header text comes from; it follows the groupByEvents
         * preference.
         */
        protected int m_iGroupByColumn = 0;
        
		public EventsTreeViewBinder(Context context, EventsViewBinderPlanPlus eventsViewBinder, int iDisplaySizeID)
		{
			super();
			
			m_cContext = context;
			m_eventsViewBinder = eventsViewBinder;
			setDisplaySize(iDisplaySizeID);
			
			updateGroupByColumn();
		}

        public void updateGroupByColumn()
		{
    		// Preference 2 selects the category column, 1 the location column, and any other value
    		// the display-day column.
    		long lGroupBy = App.getPrefLong("groupByEvents", 0);
        
            if(lGroupBy == 2)
              m_iGroupByColumn = GROUPCOLUMN_CATEGORY;
            else if(lGroupBy == 1)
          	  m_iGroupByColumn = GROUPCOLUMN_LOCATION;
        	else
        	  m_iGroupByColumn = GROUPCOLUMN_DISPLAYDAY;
		}
		
    	@Override
		public boolean setViewValue(View view, Cursor cursor, int position)
		{
            // Cursors with exactly four columns are handled as group headers; all others go to the
            // row binder.
            boolean bResult = true;

            // If we have 4 columns, then we know it is the groupby cursors
            if(cursor.getColumnCount() == 4)
            {
            	TextView textView = (TextView) view;
            	
                ViewGroup viewParent = (ViewGroup) view.getParent();

                String sCategory = null;
                if(m_iGroupByColumn == GROUPCOLUMN_CATEGORY)
                {
                	// The no-category name is turned into "", so both forms of an empty category
                	// get the same color.
                	sCategory = cursor.getString(GROUPCOLUMN_CATEGORY);
                	// Normalize - Sometimes the empty category is null and sometimes it is empty string
                	if(sCategory != null && sCategory.equalsIgnoreCase(m_sNoCategoryName))
                  	  sCategory = "";
                	
                	int iCategoryTextColor = getCategoryColor(sCategory);  // background color for the category
                    // The header's parent shows the border color around a 2-pixel padding, with
                    // the category color behind the text.
                    int iCategoryBorderColor = CL_Tables.Categories.borderColor(iCategoryTextColor);
                    
                    if(viewParent != null)
                    {
                	  viewParent.setBackgroundColor(iCategoryBorderColor);
                	  viewParent.setPadding(2, 2, 2, 2);
                    }
                    textView.setBackgroundColor(iCategoryTextColor);
                }
                else
                {
                	sCategory = null;
                	
                	int iTextColor = 0;
                	int iCategoryTextColor = 0;
                	
                	// Non-category headers use a subheader color and white text under the black
                	// theme, and a lighter color with black text otherwise.
                	if(m_iThemeID == R.style.CLTheme_Black)
                	{
                		iCategoryTextColor = getContext().getResources().getColor(R.color.calendar_list_subheader_themeblack);
                		iTextColor = 0xFFFFFFFF;
                	}
                	else
                	{
                		iCategoryTextColor = getContext().getResources().getColor(R.color.calendar_list_subheader_themewhite);
                		iTextColor = 0xFF000000;
                	}
                	
                    viewParent.setBackgroundColor(iCategoryTextColor);
                    textView.setTextColor(iTextColor);
                }
                
                // Location headers use the location column, day headers the day formatted by the
                // row binder, category headers the normalized category.
                String sHeader = sCategory;
                if(m_iGroupByColumn == GROUPCOLUMN_LOCATION)
            	  sHeader = cursor.getString(GROUPCOLUMN_LOCATION);
                else if(m_iGroupByColumn == GROUPCOLUMN_DISPLAYDAY)
                  sHeader = m_eventsViewBinder.getDateString(cursor.getLong(GROUPCOLUMN_DISPLAYDAY));
                
                // An empty header is replaced with the no-category or no-location text; an empty
                // day header stays empty.
                if(sHeader == null || sHeader.length() == 0)
                {
                	if(m_iGroupByColumn == GROUPCOLUMN_CATEGORY)
                	  sHeader = getContext().getString(R.string.no_category);
                	else if(m_iGroupByColumn == GROUPCOLUMN_LOCATION)
                	  sHeader = getContext().getString(R.string.no_location);
                }
                
                textView.setText(sHeader);
                textView.setVisibility(View.VISIBLE);  // Forces visibility to be on, since the view will be re-used
                // Set the text size depending on our display size
    			if(m_iDisplaySize == DisplaySize.DISPLAYSIZE_DELIGHTFUL)  // Delightful
    				textView.setTextAppearance(getContext(), m_iStyleSmall);
    			else
    				textView.setTextAppearance(getContext(), m_iStyle);            
            }
            else
            {
            	// Anything other than a four-column cursor is bound by the row binder, which
            	// returns whether it handled the view.
            	bResult = m_eventsViewBinder.setViewValue(view, cursor, position);
            }
           	
            return bResult;
		}
		
		protected void refresh()
		{
			// Re-reading the preference lets a group-by change take effect on the next bind.
			updateGroupByColumn();
		}
		
		protected Context getContext()
		{
			return m_cContext;
		}

		/**
		 * Ids DISPLAYSIZE_BUSINESS, DISPLAYSIZE_DELIGHTFUL and DISPLAYSIZE_TYPEA select their own styles; any other id falls back to the styles of DISPLAYSIZE_BUSINESS.
		 */
		public void setDisplaySize(int iSizeID)
		{
	    	m_iDisplaySize = iSizeID;
	      
		      switch(iSizeID)
		      {
	  	    	  case DisplaySize.DISPLAYSIZE_BUSINESS:
	  				m_iStyle = R.style.BusinessTheme;
	  				m_iStyleBold = R.style.BusinessThemeBold;
	  				m_iStyleSmall = R.style.BusinessTheme_Small;
	  		    	break;
	  		    	
	  	    	  case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
		  	    	m_iStyle = R.style.DelightfulTheme;
		  	    	m_iStyleBold = R.style.DelightfulThemeBold;
		  	    	m_iStyleSmall = R.style.DelightfulTheme_Small;
	  		    	break;		
	  		    	
		  	      case DisplaySize.DISPLAYSIZE_TYPEA:
		  	    	m_iStyle = R.style.TypeATheme;
		  	    	m_iStyleBold = R.style.TypeAThemeBold;
		  	    	m_iStyleSmall = R.style.TypeATheme_Small;
		  	    	break;

		  	      default:      
		  	    	m_iStyle = R.style.BusinessTheme;
		  	    	m_iStyleBold = R.style.BusinessThemeBold;
		  	    	m_iStyleSmall = R.style.BusinessTheme_Small;
		  	    	  break;
		      }
		}
    }
    
    protected class EventCursorAdapter extends SimpleCursorAdapter
    {
    	protected int m_iStyle = 0;
    	protected int m_iStyleSmall = 0;
    	protected GestureDetector m_gestureDetector = null;
    	protected int m_iPosition = -1;
    	
        public EventCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
        {
            super(context, layout, c, from, to);
        }
        
        @Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
        	// Subject and date text styles come from the activity, and all fonts in the row are
        	// updated once when the view is created.
        	View view = super.newView(context, cursor, parent);
        	
        	((TextView)view.findViewById(R.id.event_row_subject)).setTextAppearance(getContext(), getStyle());
        	((TextView)view.findViewById(R.id.event_row_date)).setTextAppearance(getContext(), getStyleSmall());

        	BaseActivity.updateAllFonts((ViewGroup)view);
            
            // Make the category line views as tall as the text lines
        	View viewLines = view.findViewById(R.id.LinearLayoutLines);
            // The text block is measured without constraints to get its natural height.
            viewLines.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED),
          		           View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
            int iLineHeight = viewLines.getMeasuredHeight();
            
            // Only a positive height is applied, making the category line and its clickable strip
            // as tall as the text.
            if(iLineHeight > 0)
            {
            	ViewGroup.LayoutParams params = view.findViewById(R.id.CategoryLineViewCategory).getLayoutParams();
            	params.height = iLineHeight;
            	
            	params = view.findViewById(R.id.ViewCategoryClickable).getLayoutParams();
            	params.height = iLineHeight;
            }
        	
	        return view;
	    }
        
    	@Override
		public void bindView(View view, Context context, Cursor cursor) 
        {
        	// The cursor position stored as the tag is how touch handling finds the row under a
        	// touched view.
        	super.bindView(view, context, cursor);
            
            // Save the position into a tag so that we can use it in the touch event
            view.setTag(cursor.getPosition());
        }
    }
	
    protected class EventTreeAdapter extends SimpleCursorTreeAdapter
    {
        public EventTreeAdapter(
                Context context, Cursor cursor,
                int groupLayout, int collapsedGroupLayout,
                String[] groupFrom, int[] groupTo,
                int childLayout, int lastChildLayout,
                String[] childrenFrom, int[] childrenTo)
        {
            super(context, cursor, groupLayout, collapsedGroupLayout, groupFrom, groupTo,
            		childLayout, lastChildLayout,
            		childrenFrom, childrenTo);
        }
        
        /**
         * Each group's children are the events of that group's display day, queried through
         * buildCursor with that day; a null group gives no children.
         */
        protected Cursor getChildrenCursor(Cursor groupCursor)
        {
        	// Given the group, we return a cursor for all the children within that group
    		long lDisplayDay = 0;
    		Cursor cursor = null;

    		if(groupCursor != null)
    		{
    			lDisplayDay = groupCursor.getLong(GROUPCOLUMN_DISPLAYDAY);
    			cursor = buildCursor(lDisplayDay);
    		}
    		
    		return cursor;
    	}
        
    	@Override
		public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent)
    	{
    		return super.newChildView(context, cursor, isLastChild, parent);
    	}
    }

  public static Intent getLaunchIntent(Context callingActivity)
  {
    // The intent targets EventsListActivity, not this class.
    return new Intent(callingActivity, EventsListActivity.class);
  }
  
  protected int getRecordType()
  {
    // Record type 2 is the value passed to onUserDeletedRecord and onUserChangedRecord for events.
    return 2;
  }

  @Override
  protected int getViewLayoutId()
  {
    return R.layout.event_view;
  }

  @Override
  protected int getEditLayoutId()
  {
    return R.layout.event;
  }
  
  protected int getMenuId()
  {
    return R.menu.event_view_menu;
  }
  
  public boolean onEventMenu(int iMenuItemID)
  {
      // Returning false reports the event menu item as not handled here.
      return false;
  }
  
  public long getEventDate()
  {
    return 0;
  }
  
  protected int getVoiceCommandAppID()
  {
      return VoiceCommand.APP_DEJACALENDAR;
  }

  protected void savePosition()
  {
  	// Snapshots the window and first visible index for loadPosition to restore after a child
  	// screen.
  	m_lSavedEndIntervalDate = m_lEndIntervalDate;
  	m_lSavedStartIntervalDate = m_lStartIntervalDate;
  	m_iSavedLastScrollIndex = m_iLastScrollIndex;
  }
  
  protected void loadPosition()
  {
    m_lEndIntervalDate = m_lSavedEndIntervalDate;
    m_lStartIntervalDate = m_lSavedStartIntervalDate;
    m_iLastScrollIndex = m_iSavedLastScrollIndex;
  }
 
  protected boolean isExpandableListView()
  {
    return m_bUseExpandableList;
  }
  
  public static ArrayList<PlacesAutocomplete.PlacesEntry> getNearbyEvents(Context context, long lStartRange, long lEndRange)
  {
	  // A missing database gives null, which onShowMapNearby treats like an empty result.
	  if(App.DB == null)
	  {
		  Log.d(TAG, "getNearbyEvents() failed, invalid DB");
		  return null;
	  }
	  
	  ArrayList<PlacesAutocomplete.PlacesEntry> arrayLocations = new ArrayList<PlacesAutocomplete.PlacesEntry>();
	  Cursor cursor = null;
	  ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(context);
	  Calendar calendar = Calendar.getInstance();
	  String sSQL;
	  ArrayList<String> arrayWhere = new ArrayList<String>();
	  // The first argument fills completed=?, so only uncompleted events are returned.
	  arrayWhere.add("0");
	  
	  // The date limit applies only when both ends are nonzero; the ALL option gives 0 and 0.
	  if(lStartRange != 0 && lEndRange != 0)
	  {
		  arrayWhere.add(Long.toString(lStartRange));  // Start date
		  arrayWhere.add(Long.toString(lEndRange));  // End date
		  sSQL = "length(location)>0 AND completed=? AND displayDay>=? AND displayDay<=?";
	  }
	  else
	  {
		  sSQL = "length(location)>0 AND completed=?";
	  }

	  cursor = App.DB.getInternalEvents(CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_ALL, sSQL, 
		        	                        arrayWhere.toArray(new String[arrayWhere.size()]), null);
	  if(cursor != null)
	  {
		  // These keep their values from the previous event when an event can't be read
		  String sName = null;
		  String sLocation = null;
		  double dLatitude = 0;
		  double dLongitude = 0;
		  
		  boolean bHasData = cursor.moveToFirst();
		  while(bHasData)
		  {
			  // Column 1 of each internal row is the event ID, whose Events row supplies the
			  // subject, location and coordinates.
			  long lSubId = cursor.getLong(1);

			  Cursor cursorEvent = App.DB.getEvent(lSubId);
			  
			  if(cursorEvent != null)
			  {
				  if(cursorEvent.moveToFirst())
				  {
					  String sSubject = cursorEvent.getString(1);
					  // Columns 18, 40 and 39 are read as location, latitude and longitude, as in
					  // fillEventLocationInfo.
					  sLocation = cursorEvent.getString(18);
					  dLatitude = cursorEvent.getDouble(40);
					  dLongitude = cursorEvent.getDouble(39);
					  
					  // All-day flag and start time come from the internal row in columns 6 and 4.
					  long lAllDay = cursor.getLong(6);
					  long lStartDate = cursor.getLong(4);
					  String sEventDate = "";
					  String sEventTime;
					  
					  // Events today get no date, tomorrow gets the Tomorrow label, and other days
					  // the short date, followed by the time or the all-day label.
					  if(!App.isToday(lStartDate, (lAllDay == 1) ? true : false))
					  {
						  if(App.isTomorrow(lStartDate, (lAllDay == 1) ? true : false))
							  sEventDate = context.getString(R.string.Tomorrow) + " ";
						  else
							  sEventDate = ClxSimpleDateFormat.getShortDateFormat(context).format(lStartDate) + " ";
					  }

					  if(lAllDay == 0)
						  sEventTime = sEventDate + timeFormat.format(lStartDate);
					  else
						  sEventTime = sEventDate + context.getString(R.string.all_day);
					  
					  if(sSubject == null)
						  sSubject = "";
					  
					  // A timed event tomorrow is named like "Lunch (Tomorrow 12:30)", the time
					  // following the local time format.
					  sName = sSubject + " (" + sEventTime + ")";
				  
				  // Only events with set coordinates are added to the result.
				  if(CL_Tables.isLatLongSet(dLatitude, dLongitude))
				  {
					  PlacesAutocomplete.PlacesEntry placesEntry = new PlacesAutocomplete.PlacesEntry();
					  placesEntry.DetailName = sName;
					  placesEntry.DetailFormattedAddress = sLocation;
					  placesEntry.DetailLatitude = dLatitude;
					  placesEntry.DetailLongitude = dLongitude;
					  arrayLocations.add(placesEntry);
				  }
				  }
				  
				  cursorEvent.close();
			  }
			  
			  bHasData = cursor.moveToNext();
		  }
		  
		  cursor.close();
	  }
	  
	  return arrayLocations;
  }
  
  
  /**
   * Returns the cursor of events that need their location info filled in
   */
  protected static Cursor getFillEventLocationInfoCursor()
  {
	  if(App.DB == null)
	  {
		  Log.d(TAG, "getFillEventLocationInfoCursor() failed, invalid DB");
		  return null;
	  }
	  
	  ArrayList<String> arrayWhere = new ArrayList<String>();

      // Events with no latitude/longitude yet
      String sSQL = "(length(location)>0 AND locLat==? AND locLong==?)";
      
      // Both coordinates must equal the not-set marker, so rows marked invalid by
      // fillEventLocationInfo are not selected again.
      arrayWhere.add(Double.toString(CL_Tables.LATLONG_NOT_SET));
      arrayWhere.add(Double.toString(CL_Tables.LATLONG_NOT_SET));

	  return App.DB.getEvents(CL_Tables.Events.EVENTS_FIELDS_ALL, sSQL, arrayWhere.toArray(new String[arrayWhere.size()]), null);
  }
  
  /**
   * Fills in the location & address for the items that have a missing latitude/longitude
   */
  protected static void fillEventLocationInfo(Context context, BaseActivity.FillLocationCallback callback)
  {
	  if(App.DB == null)
	  {
		  Log.d(TAG, "fillEventLocationInfo() failed, DB not available");
		  return;
	  }

	  Log.d(TAG, "fillEventLocationInfo() START");
	  
	  Cursor cursor = null;
	  long lID = 0;
	  double dLatitude = 0;
      double dLongitude = 0;
      String sAddress = null;
      boolean bContinue = true;
      int iCount = 0;
      int iTotalCount = 0;
      
      ContentValues values = new ContentValues();
      
	  try
	  {	
		  cursor = getFillEventLocationInfoCursor();
		  if(cursor != null)
		  {
			  boolean bHasData = cursor.moveToFirst();
			  
			  // The total comes from the row count, and the counter goes up before each progress
			  // report, so reports run from 1 of N to N of N.
			  iTotalCount = cursor.getCount();
			  
			  while(bHasData)
			  {
				iCount++;
				
				// The callback will return false if the user cancels the progress dialog
			    if(callback == null || (bContinue = callback.onProgress(iCount, iTotalCount)))
			    {  
				  Log.d(TAG, "fillEventLocationInfo() " + iCount + " of " + iTotalCount);
				  
			      lID = cursor.getLong(0);
			      sAddress = cursor.getString(18);
			      dLatitude = cursor.getDouble(40);
			      dLongitude = cursor.getDouble(39);
			  
			      // Coordinates are checked again per row, so only addresses with both coordinates
			      // unset are looked up.
			      if(sAddress != null && sAddress.length() > 0 && dLongitude == CL_Tables.LATLONG_NOT_SET && dLatitude == CL_Tables.LATLONG_NOT_SET)
			      {
			        boolean bFilled = false;
			        // Only the first autocomplete match is used; if its terms give no coordinates,
			        // the details are fetched.
			        ArrayList<PlacesAutocomplete.PlacesEntry> placesArray = PlacesAutocomplete.getAutocomplete(context, sAddress);
			        if(placesArray != null && placesArray.size() > 0)
			        {
			          PlacesAutocomplete.PlacesEntry placesEntry = placesArray.get(0);
			          placesEntry.fillDetailsFromTerms(1);
			          
			          if(placesEntry.DetailLongitude == 0 && placesEntry.DetailLatitude == 0)
			        	placesEntry.getDetails(context);
			          
			          // A result is accepted when either coordinate is nonzero, and only the
			          // coordinate columns are updated.
			          if(placesEntry.DetailLongitude != 0 || placesEntry.DetailLatitude != 0)
			          {
			        	values.clear();
						values.put("locLong", placesEntry.DetailLongitude);
						values.put("locLat", placesEntry.DetailLatitude);
						App.DB.updateEvent(lID, values);
						bFilled = true;
			          }
			          else
			          {
			            Log.d(TAG, "fillEventLocationInfo() unable to fill gps location for address: " + sAddress);
			          }
			        }
			        else
			          Log.d(TAG, "fillEventLocationInfo() unable to fill location for address: " + sAddress);
			        
			        if(!bFilled)
			        {
				        // Set invalid so we don't hit these again next time
				        values.clear();
		          		values.put("locLat", CL_Tables.LATLONG_INVALID);
		            	values.put("locLong", CL_Tables.LATLONG_INVALID);
				        App.DB.updateEvent(lID, values);
			        }
			      }
			      
			      bHasData = cursor.moveToNext();
			    }
			  	else
			  	{
			  		break;
			  	}
			  }
			  
			  // The cursor is closed on the normal path; the catch closes it after a failure.
			  cursor.close();
		  }
	  }
	  catch(Exception e)
	  {
		  Log.e(TAG, "fillEventLocationInfo()", e);
		  // A failure reports false to onComplete, the same as a cancel; a full pass reports true.
		  bContinue = false;

		  if(cursor != null)
			cursor.close();
	  }
	  
	  Log.d(TAG, "fillEventLocationInfo() END");
	  
	  if(callback != null)
		  callback.onComplete(bContinue);
  }
  
  
  private boolean checkAndPromptForLocationInfo()
  {
	  // The base helper is given the map options, the fill routine, the single cursor of rows
	  // needing coordinates, and what to do once an option is chosen.
	  return checkAndPromptForLocationInfo(new BaseActivity.CheckAndPromptForLocationFillCallback()
	  {
		@Override
		public void onShowMap(long lSelection)
		{
            // The chosen option is turned into a start and end date, and the map then opens for
            // that range.
            EventsListActivityPlanPlus.getMapNearbyOptionRange(EventsListActivityPlanPlus.this.getContext(), lSelection, new MapNearbyGetOptionRangeCallback()
            {
                @Override
                public void onResults(boolean bOK, long lStartDate, long lEndDate)
                {
                    onShowMapNearby(lStartDate, lEndDate);
                }
            });
		}
		  	
		@Override
		public void fillLocationInfo(BaseActivity.FillLocationCallback callback)
		{
		    // The fill and the cursor come from EventsListActivity's static methods, not this
		    // class's.
		    EventsListActivity.fillEventLocationInfo(EventsListActivityPlanPlus.this.getContext(), callback);
		}
		
		@Override
		public ArrayList<GenericOptionList.GenericOption> getOptions()
		{
			return EventsListActivityPlanPlus.getMapNearbyOptions(EventsListActivityPlanPlus.this.getContext());
		}
		
		@Override
		public Cursor getCursor(int iCursor)
		{
			return EventsListActivity.getFillEventLocationInfoCursor();
		}
		
		@Override
		public int getCursorCount()
		{
			return 1;
		}
	  });
  }
  
  protected void onMapNearby()
  {
	  checkAndPromptForLocationInfo();
  }
  
  protected void onShowMapNearby(long lStartRange, long lEndRange)
  {
	  ArrayList<PlacesAutocomplete.PlacesEntry> location = getNearbyEvents(getContext(), lStartRange, lEndRange);
	  
	  // A null or empty result shows a short toast instead of the map.
	  if(location == null || location.size() == 0)
	  {
	      Toast.makeText(getContext(), getString(R.string.no_nearby_records_today), Toast.LENGTH_SHORT).show();
	  }
	  else
	    showMapLocations(location);
  }
  
  public static ArrayList<GenericOptionList.GenericOption> getMapNearbyOptions(Context context)
  {
	  ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
	  
	  // The list order follows the option constants 0 to 4.
	  arrayOptions.add(new GenericOptionList.GenericOption(MAP_NEARBY_OPTION_TODAY, context.getString(R.string.today)));
	  arrayOptions.add(new GenericOptionList.GenericOption(MAP_NEARBY_OPTION_THIS_WEEK, context.getString(R.string.this_week)));
	  arrayOptions.add(new GenericOptionList.GenericOption(MAP_NEARBY_OPTION_ON_DATE, context.getString(R.string.on_date)));
	  arrayOptions.add(new GenericOptionList.GenericOption(MAP_NEARBY_OPTION_DATE_RANGE, context.getString(R.string.date_range)));
	  arrayOptions.add(new GenericOptionList.GenericOption(MAP_NEARBY_OPTION_ALL, context.getString(R.string.all)));
	  
	  return arrayOptions;
  }
  
  public static long getMapNearbyOptionStartRange(long lOption)
  {
	  long lStartRange = 0;
	  
	  Calendar calendar = Calendar.getInstance();
	  
      // The condition holds for every option except ALL; today and this week get a start, and
      // every other option returns 0.
      if(lOption == MAP_NEARBY_OPTION_THIS_WEEK || lOption == MAP_NEARBY_OPTION_ON_DATE || lOption == MAP_NEARBY_OPTION_DATE_RANGE ||
 		 lOption == MAP_NEARBY_OPTION_TODAY || lOption < MAP_NEARBY_OPTION_ALL || lOption > MAP_NEARBY_OPTION_ALL)
      {
		  if(lOption == MAP_NEARBY_OPTION_TODAY)
		  {
		      // Today starts at local midnight.
		      calendar.set(Calendar.HOUR_OF_DAY, 0);
		      calendar.set(Calendar.MINUTE, 0);
		      calendar.set(Calendar.SECOND, 0);	         		    
		      calendar.set(Calendar.MILLISECOND, 0);	         		    
		      lStartRange = calendar.getTimeInMillis();
		  }
		  else if(lOption == MAP_NEARBY_OPTION_THIS_WEEK)
		  {
	          // Go back to the Sunday starting this week
	          while(calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
	          {
	              // Steps back a day at a time to Sunday; on a Wednesday that is three steps, and
	              // on a Sunday none.
	              calendar.add(Calendar.DAY_OF_MONTH, -1);
	          }

		      calendar.set(Calendar.HOUR_OF_DAY, 0);
		      calendar.set(Calendar.MINUTE, 0);
		      calendar.set(Calendar.SECOND, 0);	         		    
		      calendar.set(Calendar.MILLISECOND, 0);	         		    
		      lStartRange = calendar.getTimeInMillis();
		  } 
      }
	  
	  return lStartRange;
  }
  
  public static long getMapNearbyOptionEndRange(long lOption)
  {
	  long lEndRange = 0;
	  
	  Calendar calendar = Calendar.getInstance();
	  
      if(lOption == MAP_NEARBY_OPTION_THIS_WEEK || lOption == MAP_NEARBY_OPTION_ON_DATE || lOption == MAP_NEARBY_OPTION_DATE_RANGE ||
 		 lOption == MAP_NEARBY_OPTION_TODAY || lOption < MAP_NEARBY_OPTION_ALL || lOption > MAP_NEARBY_OPTION_ALL)
      {
		  if(lOption == MAP_NEARBY_OPTION_TODAY)
		  {
		      // For today the end equals the start, both the local midnight, so the query matches
		      // events whose display day is that midnight.
		      lEndRange = getMapNearbyOptionStartRange(lOption);
		  }
		  else if(lOption == MAP_NEARBY_OPTION_THIS_WEEK)
		  {
	          // Go forward to the next Sunday, then back one day
	          calendar.add(Calendar.DAY_OF_MONTH, 1);
	          // Stepping forward one day before the loop means a Sunday moves on to the next
	          // Sunday, so the week ends on Saturday six days after the start.
	          while(calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
	          {
	              calendar.add(Calendar.DAY_OF_MONTH, 1);
	          }

	          // For example, on a Wednesday the day advances four days to Sunday, and this steps
	          // back to Saturday.
	          calendar.add(Calendar.DAY_OF_MONTH, -1);
		      calendar.set(Calendar.HOUR_OF_DAY, 0);
		      calendar.set(Calendar.MINUTE, 0);
		      calendar.set(Calendar.SECOND, 0);	         		    
		      calendar.set(Calendar.MILLISECOND, 0);
		      
		      lEndRange = calendar.getTimeInMillis();
		  }
      }
	  
	  return lEndRange;
  }
  
  public static void getMapNearbyOptionRange(final Context context, long lOption, final MapNearbyGetOptionRangeCallback callback)
  {
	  long lStartRange = 0;
	  long lEndRange = 0;
	  
	  // Without a callback or a context nothing happens and no result is delivered.
	  if(callback == null)
		  return;
	  
	  if(context == null)
 	    return;
	  
      // Every option except ALL enters this branch, and an option outside 0 to 4 matches none of
      // the inner cases, so its callback is never called.
      if(lOption == EventsListActivityPlanPlus.MAP_NEARBY_OPTION_THIS_WEEK || lOption == EventsListActivityPlanPlus.MAP_NEARBY_OPTION_ON_DATE || lOption == EventsListActivityPlanPlus.MAP_NEARBY_OPTION_DATE_RANGE ||
    	 lOption == EventsListActivityPlanPlus.MAP_NEARBY_OPTION_TODAY || lOption < EventsListActivityPlanPlus.MAP_NEARBY_OPTION_ALL || lOption > EventsListActivityPlanPlus.MAP_NEARBY_OPTION_ALL)
      {
		  // Today and this week are computed straight away and delivered synchronously.
		  if(lOption == EventsListActivityPlanPlus.MAP_NEARBY_OPTION_TODAY || lOption == EventsListActivityPlanPlus.MAP_NEARBY_OPTION_THIS_WEEK)
		  {
		      lStartRange = getMapNearbyOptionStartRange(lOption);
		      lEndRange = getMapNearbyOptionEndRange(lOption);
	          
	          callback.onResults(true, lStartRange, lEndRange);
	          return;
		  }
		  else if(lOption == EventsListActivityPlanPlus.MAP_NEARBY_OPTION_ON_DATE)
		  {
		      // The dialog theme falls back to the white dialog theme when the context is not a
		      // BaseActivity.
		      int iTheme = R.style.CLTheme_White_Dialog;
		      if(context instanceof BaseActivity)
		        iTheme = ((BaseActivity)context).getDialogTheme();

		      ClxDatePickerDialog datePicker = new ClxDatePickerDialog(context, iTheme);

		      Calendar calendar = Calendar.getInstance();
		        
		        // The picker opens on today, and the chosen day's local midnight is sent as both
		        // the start and the end.
		        datePicker.initialize(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		        datePicker.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
		        {
		            @Override
		            public void onDateSelected(int iYear, int iMonth, int iDay)
		            {
		                Calendar calendar = Calendar.getInstance();
		              
		                calendar.set(Calendar.YEAR, iYear);
		                calendar.set(Calendar.MONTH, iMonth);
		                calendar.set(Calendar.DAY_OF_MONTH, iDay);
		                calendar.set(Calendar.HOUR_OF_DAY, 0);
		                calendar.set(Calendar.MINUTE, 0);
		                calendar.set(Calendar.SECOND, 0);
		                calendar.set(Calendar.MILLISECOND, 0);

		                long lStartRange = calendar.getTimeInMillis();
		                long lEndRange = calendar.getTimeInMillis();
		                callback.onResults(true, lStartRange, lEndRange);
		            }
		          });
		        datePicker.show();
		  }
		  else if(lOption == EventsListActivityPlanPlus.MAP_NEARBY_OPTION_DATE_RANGE)
		  {
			  int iTheme = (context instanceof BaseActivity) ? ((BaseActivity)context).getDialogTheme() : R.style.CLTheme_White_Dialog;
			  
	          Calendar calendar = Calendar.getInstance();
			  ClxDatePickerDialog startDatePicker = new ClxDatePickerDialog(context, iTheme);
			  // The theme is copied to a final variable so the nested listener can build the
			  // second picker with it.
			  final int iCounterTheme = iTheme;
			  startDatePicker.initialize(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			  startDatePicker.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
			  {
		          @Override
		          public void onDateSelected(int iYear, int iMonth, int iDay)
		          {
		              final Calendar calendar = Calendar.getInstance();
		            
		              calendar.set(Calendar.YEAR, iYear);
		              calendar.set(Calendar.MONTH, iMonth);
		              calendar.set(Calendar.DAY_OF_MONTH, iDay);
		              calendar.set(Calendar.HOUR_OF_DAY, 0);
		              calendar.set(Calendar.MINUTE, 0);
		              calendar.set(Calendar.SECOND, 0);
		              calendar.set(Calendar.MILLISECOND, 0);

		              final long lStartRange = calendar.getTimeInMillis();

				      final ClxDatePickerDialog endDatePicker = new ClxDatePickerDialog(context, iCounterTheme);
					  // The end picker opens on the chosen start date.
					  endDatePicker.initialize(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					  endDatePicker.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
					  {
				          @Override
				          public void onDateSelected(int iYear, int iMonth, int iDay)
				          {
				              Calendar calendar = Calendar.getInstance();
				            
				              calendar.set(Calendar.YEAR, iYear);
				              calendar.set(Calendar.MONTH, iMonth);
				              calendar.set(Calendar.DAY_OF_MONTH, iDay);
				              calendar.set(Calendar.HOUR_OF_DAY, 0);
				              calendar.set(Calendar.MINUTE, 0);
				              calendar.set(Calendar.SECOND, 0);
				              calendar.set(Calendar.MILLISECOND, 0);

				              long lEndRange = calendar.getTimeInMillis();
				              // The earlier date always comes first, so picking the end before the
				              // start still gives a valid range; equal dates give that day for
				              // both.
				              if(lStartRange < lEndRange)
				                callback.onResults(true, lStartRange, lEndRange);
				              else
				                callback.onResults(true, lEndRange, lStartRange);
				          }
				      });
					       
				      endDatePicker.show();
		          }
		      });
			       
			  startDatePicker.show();
		  }
      }
      else
      {
	      // All
			callback.onResults(true, getMapNearbyOptionStartRange(lOption), getMapNearbyOptionEndRange(lOption));
      }
  }
}
