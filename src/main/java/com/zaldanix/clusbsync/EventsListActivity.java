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
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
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

import com.zaldanix.clusbsync.GenericOptionList.GenericOption;
import com.zaldanix.clusbsync.Utility.SpinnerItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;

public class EventsListActivity extends BaseListActivity implements EventMenuHelper.EventMenuBar, FilterQueryProvider
{
    /**
     * Step by which the loaded window grows: 31 × DateUtils.DAY_IN_MILLIS = 2,678,400,000 ms.
     * onResume starts the window this far either side of now, and scrolling or going to a date
     * extends it by the same amount.
     */
    protected static final long INTERVAL_MILLISECONDS         = 31 * DateUtils.DAY_IN_MILLIS; //1 Month
    /**
     * Passed as the time increment to startBuildInternalTable: 186 days in milliseconds. It is
     * positive when the window is extended forward and is passed negated when the scroll listener
     * extends it backward.
     */
    protected static final long INTERVAL_MILLISECONDS_LARGER  = 31 * 6 * DateUtils.DAY_IN_MILLIS; //6 Month
    /**
     * Added to m_iLastRecordCount when the list is scrolled to the bottom, so a list that holds 40
     * rows asks the next build for at least 50.
     */
    protected static final int  MINIMUM_RECORD_INCREMENT      = 10; // Minimum number of records required when building internal table
    /**
     * Column positions of the four-column group cursor built by buildGroupCursor (_id, displayDay,
     * clxcategory, location). EventsTreeViewBinder tells group rows from event rows by that count
     * of four.
     */
    public    static final int  GROUPCOLUMN_ID                = 0;
    public    static final int  GROUPCOLUMN_DISPLAYDAY        = 1;
    public    static final int  GROUPCOLUMN_CATEGORY          = 2;
    public    static final int  GROUPCOLUMN_LOCATION          = 3;

    /**
     * IDs of the nearby-map choices. getMapNearbyOptions lists them in this order, and
     * getMapNearbyOptionRange turns each one into a start and end date, with 0 for both meaning no
     * date limit.
     */
    public    static final long MAP_NEARBY_OPTION_TODAY       = 0;
    public    static final long MAP_NEARBY_OPTION_THIS_WEEK   = 1;
    public    static final long MAP_NEARBY_OPTION_ON_DATE     = 2;
    public    static final long MAP_NEARBY_OPTION_DATE_RANGE  = 3;
    public    static final long MAP_NEARBY_OPTION_ALL         = 4;

    /**
     * Read by buildCursor on every query, so a search stays applied across refreshList calls until
     * runQuery replaces it.
     */
    private String       mUserFilterStr = null;  // search filter entered by the user on this view change in the runQuery()
    /**
     * Last ORDER BY clause built by buildCursor; it is rebuilt on each call from m_lGroupBy and
     * the category filter.
     */
    private String       mSortStr       = null;
    /**
     * Row binder for the flat list; in expandable mode the tree binder wraps it and forwards the
     * event columns to it. onResume refreshes its private masking, week number and display size
     * settings.
     */
    private EventsViewBinder mEventsViewBinder = null;
    private EventsTreeViewBinder mEventsTreeViewBinder = null;
    /**
     * Midnight of the day to show, set from the launch URI in onCreate and by scrollToToday.
     */
    private long         m_lStartDate   = 0;
    /**
     * Both bounds grow only outward in onBuildInternalTableCompleted; onResume resets them to now
     * ± INTERVAL_MILLISECONDS unless a saved position is being reloaded.
     */
    protected long       m_lEndIntervalDate      = 0;                           // The end date for the buildInternalTable
    protected long       m_lStartIntervalDate    = 0;                           // The start date for the buildInternalTable
    protected final int  MULTISELECT_COMPLETE = 100;
    private Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoryInfo = null; //used for the ViewBinder so data is not retrieved each update
    
    /**
     * Row count seen after the last completed build. It tells whether a build added rows and, when
     * scrolling back, how many rows appeared above the old top.
     */
    private int          m_iLastRecordCount = 0;
    protected int        m_iBuildAttempts = 0;           // The number of times we attempt to build the InternalTable if less than minimum is returned
    /**
     * Cleared only in onBuildInternalTableCompleted, which reopens startBuildInternalTableDelayed
     * for the next request.
     */
    protected boolean    m_bInitializingInternalTable = false; // set when buildInternalTable() is called to prevent duplicate runable from running
    /**
     * Set when a build leaves the row count unchanged, and cleared again in onResume.
     */
    protected boolean    m_bSkipScrollRetrieval = false; // Disables retrieving more records as user scrolls. This is to prevent endless loops when minimum records is zero
    /**
     * Also written to the saved instance state and used by onGoToDate to pick the initial date of
     * the picker.
     */
    protected int        m_iLastScrollIndex = 0; // used to determine if we scrolled up or down

    // Used by save callbacks, to keep track of where user was when they clicked add or edit
    protected long       m_lSavedEndIntervalDate      = 0;
    /**
     * Snapshot written by savePosition before a child screen opens and read back by loadPosition
     * in onResume when m_bReloadPosition is set.
     */
    protected long       m_lSavedStartIntervalDate    = 0;
    protected int        m_iSavedLastScrollIndex      = 0;
    /**
     * Set by onActivityResult and onRestoreInstanceState; onResume consumes it and restores the
     * snapshot instead of scrolling to today.
     */
    protected boolean    m_bReloadPosition            = false;
    protected boolean    m_bScrollingBack             = false; //true if scroll is going backwards in time
    /**
     * refreshList consumes this once, scrolls to today and clears it.
     */
    protected boolean    m_bScrollToToday             = false; //true if scroll to today when refreshList is called
    /**
     * Zero means no date is pending; onGoToDate sets it so the scroll happens only after the wider
     * window has been built.
     */
    protected long       m_lOnBuildScrollToDate       = 0;     // The date we should scroll to when buildInternalTableCompleted() completed
    /**
     * Captured from getScrollID before a scroll-triggered build, and restored from the saved
     * instance state, so the same row stays on top after the cursor is replaced.
     */
    protected long       m_lOnBuildScrollToID         = 0;     // The internalEvent ID we should scroll to when buildInternalTableCompleted() completed
    
    //When set to true will use ExpandableListView instead of the regular ListView control
    protected boolean    m_bUseExpandableList         = false;
    
	/**
	 * Row adapter for the flat list: it styles each newly inflated row and tags each bound row
	 * with its cursor position.
	 */
	protected class EventCursorAdapter extends SimpleCursorAdapter
	{
        protected int      m_iStyle               = 0;    // if set, will override R.style.<your theme name>TextAppearance
        protected int      m_iStyleSmall          = 0;    // if set, will override R.style.<your theme name>TextAppearance_Small
        protected GestureDetector m_gestureDetector = null;
        protected int      m_iPosition            = -1;   // the last position the gesture detector was triggered from
        /**
         * Source of the screen density used to turn a 2 dp left margin into pixels in newView.
         */
        protected DisplayMetrics m_dm             = null;
		
		public EventCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to )
		{
			super(context, layout, c, from, to);
			// Display metrics are read once here rather than once per row.
			m_dm = App.getDisplayMetrics(context);
		}
		
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) 
        {
            // Text appearance and fonts are applied only when a row view is created; recycled rows
            // keep them, which is why onChangeDisplaySizeRefresh rebuilds the whole view after a
            // size change.
            final View view = super.newView(context, cursor, parent);
            
            ((TextView)view.findViewById(R.id.event_row_subject)).setTextAppearance(getContext(), getStyle());
            ((TextView)view.findViewById(R.id.event_row_date)).setTextAppearance(getContext(), getStyleSmall());
            
            // Set the appropriate fonts
            BaseActivity.updateAllFonts((ViewGroup)view);
            
            //adjust the size so the clickable area for Category matches the color line
            View viewLines = view.findViewById(R.id.LinearLayoutLines);
            // Measures the colour-line container with no size limits so its natural height is
            // known before layout; that height is then copied to the category tap target so the
            // tap area matches the line.
            viewLines.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
            int iHeight = viewLines.getMeasuredHeight();
            // A zero measured height leaves the heights from the layout in place.
            if(iHeight > 0)
            {
                View viewCategory = view.findViewById(R.id.ViewCategoryClickable);                
                viewCategory.getLayoutParams().height = iHeight;
                
                // In the new interface only the colour line's left margin is set, 2 dp converted
                // with density (2 px at density 1, 6 px at density 3); otherwise the line also
                // gets the measured height.
                if(App.useNewInterface(getContext()) == true)
                {
                    ((RelativeLayout.LayoutParams)view.findViewById(R.id.CategoryLineViewCategory).getLayoutParams()).leftMargin = (int)(m_dm.density * 2);
                }
                else
                {
                    view.findViewById(R.id.CategoryLineViewCategory).getLayoutParams().height = iHeight;
                }
            }
            
            return view;
        }
        
        @Override
        public void bindView(View view, Context context,  Cursor cursor) 
        {
            super.bindView(view, context, cursor);
            
            // Stores the row's cursor position as the view tag, so code that holds only the view
            // can find its row in the cursor.
            view.setTag(Integer.valueOf(cursor.getPosition()) );
        }
	}

    /**
     * Expandable adapter whose groups come from buildGroupCursor and whose children are the events
     * of each group, fetched per group.
     */
    protected class EventTreeAdapter extends SimpleCursorTreeAdapter 
    {
        public EventTreeAdapter(Context context, Cursor cursor,
                int collapsedGroupLayout, int expandedGroupLayout, String[] groupFrom,
                int[] groupTo, int childLayout, int lastChildLayout,
                String[] childrenFrom, int[] childrenTo) 
        {
            super(context, cursor, collapsedGroupLayout, expandedGroupLayout, groupFrom, groupTo, childLayout, lastChildLayout, childrenFrom, childrenTo);
        }


        @Override
        protected Cursor getChildrenCursor(Cursor cursor) 
        {
            Cursor result = null;
            
            if(cursor != null)
            {
                // Each group's children are the events of that group's display day, queried fresh
                // through buildCursor(lDisplayDay); a null group cursor gives no children.
                long lDisplayDay = cursor.getLong(GROUPCOLUMN_DISPLAYDAY);
                result = buildCursor(lDisplayDay);
            }
            
            return result;
        }
        
        @Override
        public View newChildView(Context context, Cursor cursor,
                boolean isLastChild, ViewGroup parent) 
        {
            View view = super.newChildView(context, cursor, isLastChild, parent);

            return view;
        }
    }
	
    //createTreeViewBinder for group by
    protected class EventsTreeViewBinder implements SimpleCursorTreeAdapter.ViewBinder
    {
        protected Context    m_cContext             = null;        
        /**
         * Compared with DisplaySize.DISPLAYSIZE_DELIGHTFUL when a header style is chosen in
         * setViewValue.
         */
        protected int        m_iDisplaySize         = 2;    // used to know what size font to use
        protected int        m_iStyle               = 0;    // if set, will override R.style.<your theme name>TextAppearance
        protected int        m_iStyleBold           = 0;    // if set, will override R.style.<your theme name>TextAppearance_Bold
        protected int        m_iStyleSmall          = 0;    // if set, will override R.style.<your theme name>TextAppearance_Small
        protected int        m_iGroupByColumn       = 0;    // set by updateGroupByColumn()
        /**
         * Row binder that receives every column of the child (event) cursor, so grouped rows are
         * drawn the same way as flat rows.
         */
        protected EventsViewBinder m_eventsViewBinder = null;
        
        public EventsTreeViewBinder(Context context, EventsViewBinder eventsViewBinder, int iDisplaySize)
        {
            super();
            m_cContext = context;  
            m_eventsViewBinder = eventsViewBinder;
            
            // Styles and the group column are set at construction; refresh() later re-reads only
            // the group column.
            setDisplaySize(iDisplaySize);
            updateGroupByColumn();
        }
        
        public void updateGroupByColumn()
        {
            // Reads the groupByEvents preference that onGroupBy writes: 2 means category, 1 means
            // location, and any other value, including 0 for None, groups by display day.
            long lSelectedGroupBy = App.getPrefLong("groupByEvents", 0);
            if(lSelectedGroupBy == 2) m_iGroupByColumn = GROUPCOLUMN_CATEGORY;
            else if(lSelectedGroupBy == 1) m_iGroupByColumn = GROUPCOLUMN_LOCATION;
            else m_iGroupByColumn = GROUPCOLUMN_DISPLAYDAY;
        }
        
        @Override
        public boolean setViewValue(View view, Cursor c, int nColumn) 
        {
            boolean  result = false;  
            
            // A four-column cursor is taken to be the group cursor and drawn as a header. Any other
            // cursor goes to the row binder.
            if(c.getColumnCount() == 4) //compare the number of columns to see if we are dealing with the Events or Events Group cursor
            {
                // The view is the header TextView mapped from displayDay; its parent is the header
                // layout whose background forms the frame or the band behind the text.
                TextView textView = (TextView)view;
                String sDate = "";
                ViewGroup viewGroup = (ViewGroup)view.getParent();
                
                if(m_iGroupByColumn == GROUPCOLUMN_CATEGORY)
                {
                    // The no-category name is blanked so it takes the empty-name colour here and
                    // the no_category label further down.
                    sDate = c.getString(GROUPCOLUMN_CATEGORY);
                    if(sDate != null && sDate.equalsIgnoreCase(m_sNoCategoryName) == true) sDate = "";
                    
                    int iColor = getCategoryColor(sDate);
                    // The parent is painted with the border colour and padded 2 px on each side,
                    // so it shows as a frame around the text, which carries the category colour
                    // itself.
                    int iOutlineColor = CL_Tables.Categories.borderColor(iColor);
                    
                    if(viewGroup != null) 
                    {
                        viewGroup.setBackgroundColor(iOutlineColor);
                        viewGroup.setPadding(2, 2, 2, 2); // Needed because of the outline
                    }
                    textView.setBackgroundColor(iColor);
                }
                else //use the day header background color
                {
                    // Other groupings use the day-header colour, with white text on a dark
                    // background and black text on a light one so the header stays readable.
                    int iColor = App.Colors.ColorDayHeaderBackground;
                    
                    //CHANGE THE COLOR if the color is too dark so we can see the foreground text
                    if(CL_Tables.Categories.isColorDark(iColor) == true)
                    {
                        textView.setTextColor(Color.WHITE);
                    }
                    else
                    {
                        textView.setTextColor(Color.BLACK);
                    }
                    
                    viewGroup.setBackgroundColor(iColor);
                }
                
                // Location and day groupings replace the header text here; for category grouping
                // the name read above is kept.
                if(m_iGroupByColumn == GROUPCOLUMN_LOCATION) sDate = c.getString(GROUPCOLUMN_LOCATION);
                else if(m_iGroupByColumn == GROUPCOLUMN_DISPLAYDAY) sDate = m_eventsViewBinder.getDateString(c.getLong(GROUPCOLUMN_DISPLAYDAY));
                
                // An empty category or location is shown as the no_category or no_location string;
                // an empty day string stays empty.
                if(sDate == null || sDate.length() == 0) //If no group by found show a string indicating what none means
                {
                    if(m_iGroupByColumn == GROUPCOLUMN_CATEGORY) sDate = this.getContext().getString(R.string.no_category);
                    else if(m_iGroupByColumn == GROUPCOLUMN_LOCATION) sDate = this.getContext().getString(R.string.no_location);
                }
                
                textView.setText(sDate);
                textView.setVisibility(View.VISIBLE);
                
                // Size DISPLAYSIZE_DELIGHTFUL draws headers in the small style.
                if(m_iDisplaySize == DisplaySize.DISPLAYSIZE_DELIGHTFUL) 
                {
                    textView.setTextAppearance(this.getContext(), m_iStyleSmall);                    
                }
                else
                {
                    textView.setTextAppearance(this.getContext(), m_iStyle);
                }                
                
                // True tells the adapter this header view is fully bound and needs no default
                // binding.
                result = true;
            }
            else
            {
                // Event-cursor columns are handled entirely by the shared row binder, and its
                // result is passed back unchanged.
                result = m_eventsViewBinder.setViewValue(view, c, nColumn);
            }
            
            return result;
        }

        protected void refresh()
        {
            // Called from refreshList so a new group-by choice takes effect on the next rebind.
            updateGroupByColumn();
        }

        protected Context getContext()
        {
            return m_cContext;
        }        
        
        /**
         * DISPLAYSIZE_TYPEA selects TypeA, DISPLAYSIZE_DELIGHTFUL selects Delightful, and any other value selects Business styles.
         */
        public void setDisplaySize(int iDisplaySizeID)
        {
            // The size is kept so setViewValue can choose between the normal and small header
            // styles.
            m_iDisplaySize = iDisplaySizeID;
            
            //Update the font size
            if(iDisplaySizeID == DisplaySize.DISPLAYSIZE_TYPEA)
            {
                m_iStyle = R.style.TypeATheme;
                m_iStyleBold = R.style.TypeAThemeBold;
                m_iStyleSmall = R.style.TypeATheme_Small;
            }
            else if(iDisplaySizeID == DisplaySize.DISPLAYSIZE_DELIGHTFUL)
            {
                m_iStyle = R.style.DelightfulTheme;
                m_iStyleBold = R.style.DelightfulThemeBold;                
                m_iStyleSmall = R.style.DelightfulTheme_Small;
            }
            else 
            {
                m_iStyle = R.style.BusinessTheme;
                m_iStyleBold = R.style.BusinessThemeBold;
                m_iStyleSmall = R.style.BusinessTheme_Small;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        // A window-mode request extra is treated like a shortcut launch in the redirect check
        // below.
        boolean bWindowMode = intent.hasExtra("android.intent.extra.REQUEST_WINDOW_MODE");
        
        // Launch the event view instead of the list when started from a shortcut
        if(intent != null && (intent.getBooleanExtra("extraLaunchedFromShortcut", false) == true || bWindowMode == true) &&
           intent.getBooleanExtra("extraNoAutoView", false) != true && (int)App.getPrefLong("eventLastView", 1) != 4)
        {
            // The redirect happens unless the caller set extraNoAutoView or the last-view
            // preference is 4, the value onResume stores for this list, so a user who last used
            // the list stays on it; finish and return skip the rest of setup.
            startActivity(DejaLink.getEventActivityIntent(this));
            finish();
            return;
        }
        
        // Tablet panes are created before initializeView builds the content view.
        if(isTabletMode() == true) createTabletModeActivities();
        
        // Window features must be requested before setContentView, which initializeView calls
        // later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Uri data = intent.getData();
        if(data != null)
        {
            // The URI's last path segment must be a decimal millisecond value; 0 means now.
            m_lStartDate = Long.parseLong(data.getLastPathSegment());
            Calendar calendarStart = Calendar.getInstance();
            if(m_lStartDate == 0) m_lStartDate = System.currentTimeMillis();
            
            // Set all the fields to 0 so we can just match the date
            calendarStart.setTime(new Date(m_lStartDate));
            calendarStart.set(Calendar.HOUR_OF_DAY, 0);
            calendarStart.set(Calendar.MINUTE, 0);
            calendarStart.set(Calendar.SECOND, 0);
            calendarStart.set(Calendar.MILLISECOND, 0);
            // The start is truncated to local midnight, so 14:30 on a day becomes 00:00 of that
            // same day.
            m_lStartDate = calendarStart.getTimeInMillis();
        }
        
        // When App.initialize fails on an encrypted database the screen is still built and the
        // password is requested; without encryption the failure is treated as missing storage and
        // the activity closes with a toast.
        if(App.initialize(this) != true)
        {
            if(ClSqlDatabase.useEncryption(getContext()) == true)
            {
                initializeView();
                verifyEncryptionPassword();
                return;
            }
            
            finish();
            Log.d("EventsListActivity", "DejaLink.initialize() failed, sdcard likely not available");
            DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
            return;
        }
        
        // Group-by and context-menu IDs must be set before initializeView builds the adapters and
        // the context menu.
        m_lGroupBy = App.getPrefLong("groupByEvents", 0);
        m_iContextMenuID = R.menu.event_list_context;
        initializeView();
        // Makes the first refreshList after the initial build scroll to today.
        m_bScrollToToday = true;
    }
    
    @Override
    protected void initializeView()
    {
        super.initializeView();
        
        // Sets the layout and creates every view reference and adapter again, so this can be
        // called a second time after a display-size change; the old adapters are replaced.
        setContentView(R.layout.event_list_view);
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 2);
        EventMenuHelper.addMenuBar(this, (RelativeLayout)findViewById(R.id.RelativeLayoutMain), 4, this);
        
        // The right pane is used only in tablet mode; on phones it is hidden.
        if(isTabletMode() != true) findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
        
        m_spScheme = (Spinner)findViewById(R.id.SpinnerScheme);
        m_spGroupBy = (Spinner)findViewById(R.id.SpinnerGroupBy);
        
        initContextMenu();
        initializeCategoryInfoArray();
        setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
        setupListItemContextMenu();
        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
        
        // Exactly one of the two list views is set up and made visible, chosen by
        // m_bUseExpandableList.
        if(m_bUseExpandableList != true) setupCursorAndListView();
        else setupCursorAndListViewExpandable();
        
        setupRightLeftSwipeListener();
    }
	
	protected AbsListView.OnScrollListener createScrollListener()
	{
		return new AbsListView.OnScrollListener()
		{
		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		    {
		        if(m_threadBuildInternalTableDB != null) return; // do not update InternalEvents, if a InternalEvents update is in progress    			    

		        //No items visible so return, otherwise we will tend to reload data first thing before any items are loaded into the table.
		        if(visibleItemCount <= 0) return;
		        
		        // All rows already fit on screen (first = 0, visible = total), so there is nothing
		        // more to reveal and no build starts.
		        if(firstVisibleItem == 0 && visibleItemCount == totalItemCount)
		        {
		            Log.d("EventsListActivity", "onScroll() - Ignoring since all items in list are already visible");
		        }
		        else if(visibleItemCount + firstVisibleItem >= totalItemCount) 
		        {
		            // Bottom reached, e.g. first = 15, visible = 5, total = 20. The next build
		            // covers the current end to 31 days later, wants m_iLastRecordCount +
		            // MINIMUM_RECORD_INCREMENT rows and may step forward 186 days at a time; the
		            // top row's ID is kept so the view can be restored afterward.
		            if(m_bSkipScrollRetrieval != true)
		            {
		                Log.d("EventsListActivity", "Scrolled to end, building more internal events");
		                m_lOnBuildScrollToID = getScrollID();
		                startBuildInternalTableDelayed(m_lEndIntervalDate, m_lEndIntervalDate+INTERVAL_MILLISECONDS, m_iLastRecordCount + MINIMUM_RECORD_INCREMENT, INTERVAL_MILLISECONDS_LARGER);
		            }		            
		        }
		        else if(firstVisibleItem == 0 && totalItemCount > 0)
		        {
		            // Top reached. m_iLastScrollIndex must differ from 0, so arriving at the top
		            // starts a build but resting there does not start another. The start moves
		            // back 31 days, the minimum is 0 and the increment is negative.
		            if(m_bSkipScrollRetrieval != true && m_iLastScrollIndex != firstVisibleItem)
		            {
		                Log.d("EventsListActivity", "Scrolled to start, building more internal events");
		                // Tells onBuildInternalTableCompleted to offset the selection by the
		                // number of rows added above.
		                m_bScrollingBack = true;
		                m_lStartIntervalDate = m_lStartIntervalDate-INTERVAL_MILLISECONDS;
		                m_lOnBuildScrollToID = getScrollID();
		                startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 0, -INTERVAL_MILLISECONDS_LARGER);
		            }
		        }

		        // Recorded after the checks so the next call can tell arriving at index 0 from
		        // staying there.
		        m_iLastScrollIndex = firstVisibleItem;
		    }
		    
		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState)
		    {

		    }
		};

	}
	
	protected void setupCursorAndListView()
	{
	    getListView().setFastScrollEnabled(true);

	    // The new interface puts the category image in a different view, so the mapping target
	    // changes.
	    int nImageControl = R.id.event_row_image;
	    if(App.useNewInterface(getContext()) == true) 
	    {
	        nImageControl = R.id.event_row_image_newinterface;
	    }
	    
        // create a cursor adapter
        SimpleCursorAdapter adapter = new EventCursorAdapter(
            this, R.layout.event_row, null,
            new String[] 
            {
                "displayDay",
                "startUTC",
                "subject",
                "clxcategory",
                "multiCategory",
                "displayDay",
                "clxcategory",
                "_id"
            },
            new int[] 
            { 
           		R.id.event_row_section_header,
           		R.id.event_row_date,
           		R.id.event_row_subject,
           		nImageControl, //                image
                R.id.CategoryLineViewCategory,
                R.id.event_row_section_header_main,
                R.id.LinearLayoutHeaderMain,
                R.id.checkBoxSelected
            }
        );

        // the cursor adapter is now updating the listview
        adapter.setViewBinder((mEventsViewBinder = new EventsViewBinder(this, m_iThemeID, m_hashCategoryInfo, DejaLink.loadDisplaySize(this), m_sNoCategoryName)));
        // Filtering calls back into runQuery, which stores the search text and rebuilds the
        // cursor.
        adapter.setFilterQueryProvider(this);
        // The adapter starts with no cursor, and rows appear once refreshList swaps one in. The
        // from and to arrays pair by position, so displayDay and clxcategory each feed two views,
        // and EventsViewBinder decides how each view is drawn.
        setListAdapter(adapter);
        
        // setup the on scroll listener
        getListView().setOnScrollListener(this.createScrollListener());
        
        // Only the flat list is shown; the expandable list stays in the layout but hidden.
        findViewById(android.R.id.list).setVisibility(View.VISIBLE);
        findViewById(R.id.listExpandable).setVisibility(View.GONE);       
	}
	
    protected void setupCursorAndListViewExpandable()
    {
        // The flat list is hidden and the expandable list shown, the reverse of
        // setupCursorAndListView.
        findViewById(android.R.id.list).setVisibility(View.GONE);
        findViewById(R.id.listExpandable).setVisibility(View.VISIBLE);

        getExpandableListView().setFastScrollEnabled(true);

        // create a cursor adapter
        SimpleCursorTreeAdapter adapter = new EventTreeAdapter(
            getContext(), null, 

            R.layout.groupby_header,  // group layout
            R.layout.groupby_header, // group layout selected
            
            new String[] {"displayDay"}, // group from
            new int[] { R.id.textViewHeader }, // group to
            
            R.layout.event_row, // child layout
            R.layout.event_row, // child layout selected
            new String[] 
            {
                "displayDay",
                "startUTC",
                "subject",
                "clxcategory",
                "multiCategory",
                "displayDay",
                "clxcategory",
                "_id"
            },
            new int[] 
            { 
                R.id.event_row_section_header,
                R.id.event_row_date,
                R.id.event_row_subject,
                R.id.event_row_image,
                R.id.CategoryLineViewCategory,
                R.id.event_row_section_header_main,
                R.id.LinearLayoutHeaderMain,
                R.id.checkBoxSelected
            }
        );

        // the cursor adapter is now updating the listview
        mEventsViewBinder = new EventsViewBinder(this, m_iThemeID, m_hashCategoryInfo, DejaLink.loadDisplaySize(this), m_sNoCategoryName);
        // The tree binder draws the group headers and hands event columns to the row binder; the
        // row binder's own in-row day headers are turned off because the groups already show them.
        mEventsTreeViewBinder = new EventsTreeViewBinder(this, mEventsViewBinder, m_iDisplaySizeID);
        mEventsViewBinder.setUseGroupByHeader(false);
        adapter.setViewBinder(mEventsTreeViewBinder);
        // Search filtering goes through the same runQuery as in flat mode.
        adapter.setFilterQueryProvider(this);
        setListAdapter(adapter);

        // setup the on scroll listener
        getExpandableListView().setOnScrollListener(this.createScrollListener());
        
        getExpandableListView().setGroupIndicator(null); //needed to keep the group by panel from include an expandable indicator
        // Groups start expanded so every event row is visible; refreshList expands them again
        // after replacing the group cursor.
        expandAllGroups();
    }	

	@Override
    public Cursor runQuery(CharSequence constraint) 
    {
        // Stores the filter text where buildCursor reads it, so later refreshes keep applying the
        // same search.
        mUserFilterStr = constraint.toString();

        Cursor cursor = buildCursor();
        if(cursor != null)
        {
            // The activity manages the cursor, so it is deactivated and closed along with the
            // activity's lifecycle.
            this.startManagingCursor(cursor);
        }

        return cursor;
    }
	
	
    @Override
    protected void onResume()
    {
        super.onResume();
        // Stops before the binder or database is used when App.DB is not available.
        if(App.DB == null) return; //should not fail
        
        m_bSkipScrollRetrieval = false; // reset this value so if the user scrolls, we can get more records
        
        if(App.DB != null) m_hashCategoryInfo = App.DB.getCategoryListMap(); // load this here, AFTER category colors may have been updated
     
        // Window reset: with now at day D, the list covers D − 31 days to D + 31 days. A pending
        // reload replaces this with the saved window.
        m_lStartIntervalDate = System.currentTimeMillis() - INTERVAL_MILLISECONDS; //31 days prior to today
        m_lEndIntervalDate = System.currentTimeMillis() + INTERVAL_MILLISECONDS; //31 days after today
        
        boolean bScrollToToday = true;
        if(m_bReloadPosition == true)         
        {
            // loadPosition restores the saved window and scroll index; clearing the flag keeps a
            // later resume from reusing an old snapshot.
            loadPosition();
            m_bReloadPosition = false;  
            bScrollToToday = false;
        }

        mEventsViewBinder.setMaskPrivate(m_bMaskPrivate); // in case the app was put in background and the app has hide private still marked
        mEventsViewBinder.setShowWeekNumber(App.getPrefLong("weekNumber", 0) == 1); // keep the week number up to date
        mEventsViewBinder.setDisplaySize(m_iDisplaySizeID); // cheap way to update the text, if the user has changed the size in the options
        
        // set this property to enable auto searching
        this.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
        
        // Scrolling runs against whatever cursor the adapter already holds; setting
        // m_bScrollToToday repeats the scroll after the next refresh so newly loaded rows are
        // positioned too.
        if(bScrollToToday == true) 
        {
            Log.d("EventsListActivity", "Resume() - Scrolling to today");
            scrollToToday();
            m_bScrollToToday = true;
        }
        else
        {    
            Log.d("EventsListActivity", "Resume() - Scrolling to index " + m_iLastScrollIndex);
            setSelection(m_iLastScrollIndex);
        }

        // 4 marks this list as the last view, which onCreate checks before redirecting a shortcut
        // launch.
        App.setPrefLong("eventLastView", 4);
        App.setPrefStr("lastScreen", EventsListActivity.class.getName());

        // Build the internal table if the list is empty
        if(getCursor() == null || getCursor().getCount() == 0)
        {
        	// An empty or missing cursor starts a build over the window, asking for at least 20
        	// rows.
        	startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 20, INTERVAL_MILLISECONDS_LARGER);
        }
    }

    private void scrollToToday()
    {
    	// Midnight of the current local day, stored in m_lStartDate before scrolling.
    	Calendar calendarCurrent = Calendar.getInstance();

    	// Set all the fields to 0 so we can just match the date
    	calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
    	calendarCurrent.set(Calendar.MINUTE, 0);            	
    	calendarCurrent.set(Calendar.SECOND, 0);
    	calendarCurrent.set(Calendar.MILLISECOND, 0);
        m_lStartDate = calendarCurrent.getTimeInMillis();

        scrollToDate(m_lStartDate);
    }
	
	private void scrollToDate(long lStartDate)
	{
        // The target is truncated to local midnight so it compares directly with display days.
        Calendar calendarCurrent = Calendar.getInstance();
    	calendarCurrent.setTimeInMillis(lStartDate);

    	// Set all the fields to 0 so we can just match the date
    	calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
    	calendarCurrent.set(Calendar.MINUTE, 0);            	
    	calendarCurrent.set(Calendar.SECOND, 0);
    	calendarCurrent.set(Calendar.MILLISECOND, 0);
        lStartDate = calendarCurrent.getTimeInMillis();

        int iIndex = 0;
        long lDisplayDay = 0;
        long lScrollInternalEventID = 0;
        Cursor cursor = null;
        
        // In grouped mode the walk runs over groups, so the index is a group position and the row
        // ID is the first child of that group.
        if(m_bUseExpandableList == true)
        {
            EventTreeAdapter adapter = (EventTreeAdapter)getExpandableListAdapter();
            if(adapter != null) cursor = adapter.getCursor();
            boolean bFound = false;
            
            if(cursor != null) bFound = cursor.moveToFirst();
            
            // Walks forward while the display day is before the target. The first day equal to the
            // target is chosen, and a later day steps back one row so the last earlier row is
            // chosen. Example: days [Mon, Mon, Wed] with target Tue reach index 2 at Wed, then
            // index 1. If every day is earlier, the index stays on the last row; if the first day
            // is later, it becomes −1.
            while(bFound == true)             
            {
                lDisplayDay = cursor.getLong(GROUPCOLUMN_DISPLAYDAY);
                
                if(lDisplayDay < lStartDate) 
                {
                    bFound =  cursor.moveToNext();
                    if(bFound == true) iIndex++;
                }
                else
                {
                    if(lDisplayDay > lStartDate) 
                    {
                        iIndex--;
                        if(iIndex >= 0)
                        {
                            cursor.moveToPrevious();
                        }
                    }
                    break;
                }
            }
            
            // A −1 from a later first row is clamped to the top.
            if(iIndex < 0) iIndex = 0;
            
            if(cursor != null) lScrollInternalEventID = adapter.getChildId(iIndex, 0);
        }
        else
        {
            SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
            
            if(adapter != null)
            {
                cursor = adapter.getCursor();
                if(cursor == null) return; // we can not scroll since the cursor is not available

                boolean bFound = cursor.moveToFirst();
                
                while(bFound == true)             
                {
                    // Column 2 of the event cursor holds the display day here.
                    lDisplayDay = cursor.getLong(2);
                    
                    if(lDisplayDay < lStartDate) 
                    {
                        bFound =  cursor.moveToNext();
                        if(bFound == true) iIndex++;
                    }
                    else
                    {
                        if(lDisplayDay > lStartDate) 
                        {
                            iIndex--;
                            if(iIndex >= 0)
                            {
                                cursor.moveToPrevious();
                            }
                        }
                        
                        // Reads the ID of the chosen row; moveToPrevious has already moved the
                        // cursor back when the index was decremented.
                        lScrollInternalEventID = cursor.getLong(0);
                        break;
                    }
                }
                
                if(iIndex < 0) iIndex = 0;
                
                // When the walk ended without a match (every day earlier, or an empty cursor), the
                // row at the clamped index supplies the ID if that row exists.
                if(lScrollInternalEventID == 0 && cursor != null)
                {
                    if(cursor.moveToPosition(iIndex) == true)
                    {
                        lScrollInternalEventID = cursor.getLong(0);
                    }
                }
            }
        }

        long lInternalEventID = lScrollInternalEventID;
        
        // Selected now and again 100 ms later through m_handler, so the position is applied once
        // more after the queued list updates have run.
        setSelection(iIndex);
        // In tablet mode the pane shows the row only when no record is already shown and the edit
        // pane is not active.
        if(isTabletMode() == true && m_lViewRecordId == 0 && m_cTabletActivity != m_cEditActivity) showTabletViewRecord(lInternalEventID);
        Log.d("EventsListActivity", "scrollToDate(" + lStartDate + ") index = " + iIndex + ", displayday = " + lDisplayDay + " (" + ClxSimpleDateFormat.formatCL(getContext(), lStartDate) + ") (" + lInternalEventID + ")");

        final int scrollIndex = iIndex;
        m_handler.postDelayed(new Runnable() 
        {
            public void run() 
            {
                setSelection(scrollIndex);
            }
        }, 100);
    }
	
	private void scrollToID(long lInternalEventID)
	{
        Calendar calendarCurrent = Calendar.getInstance();

        int iIndex = 0;
        Cursor cursor = null;
        
        if(getListAdapter() == null) return; // we can not scroll since the cursor is not available
        
        cursor = getCursor();
        if(cursor == null) return; // we can not scroll since the cursor is not available

        boolean bFound = cursor.moveToFirst();
        boolean bFoundID = false;
        
        // Linear search by internal event ID in column 0. On a match iIndex is that row; without
        // one it ends equal to the row count.
        while(bFound == true)             
        {
            if(cursor.getLong(0) == lInternalEventID) 
            {
            	bFoundID = true;
                break;
            }
            else
            {
            	bFound =  cursor.moveToNext();
            }
            
            iIndex++;
        }
        
        // Nothing is moved when the row is already the first visible one.
        if(iIndex != this.getListView().getFirstVisiblePosition())
        {
            if(bFoundID == true) setSelection(iIndex);

            final int scrollIndex = iIndex;
            m_handler.postDelayed(new Runnable() 
            {
                public void run() 
                {
                    setSelection(scrollIndex);
                }
            }, 100);
        }
        
        // In tablet mode, with no record shown and the edit pane inactive, the pane is refreshed
        // with ID 0 after a match.
        if(bFoundID == true && isTabletMode() == true && m_lViewRecordId == 0 && m_cTabletActivity != m_cEditActivity) showTabletViewRecord(0);
	}
	
	//IN SOME CASES USER MAY NOT BE ABLE TO USE THE MENU DUE TO THE SOFT KEYBOARD BEING IN THE WAY        
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // The base result is ignored; the item ID is routed to onMenuItem, which decides the
        // return value.
        super.onOptionsItemSelected(item);
        
        // Handle item selection
        return onMenuItem(item.getItemId());
    }

    @Override
    protected boolean onView(int iPosition, long lID)
    {
        // Acts only when the base class accepts the view request.
        boolean bResult = super.onView(iPosition, lID);
     
        if(bResult == true)
        {
            
            if(isTabletMode() == true)
            {
                showTabletViewRecord(lID);
            }
            else
            {
                // Saves the window and scroll index so the return through onActivityResult and
                // onResume comes back to the same place.
                savePosition();                
                // The URI points at the internal events table, so the view screen opens this
                // particular occurrence.
                Uri uri = ContentUris.withAppendedId(CL_Tables.InternalEvents.CONTENT_URI, lID);            
            
                Intent intent = new Intent(this, EventViewActivity.class);
                intent.setData(uri);
                intent.setAction(Intent.ACTION_VIEW);
                startActivityForResult(intent, ACTIVITY_VIEWRECORD);
            }
        }
        
        return bResult;
    }
    
    @Override
    public long getAddDate()
    {
        // Now with seconds and milliseconds cleared, e.g. 10:42:37.512 becomes 10:42:00.000.
        Calendar calendarDate = Calendar.getInstance();
        long lAddDate = 0;

        // Set the seconds to 0 so we can just match the minute
        calendarDate.set(Calendar.SECOND, 0);
        calendarDate.set(Calendar.MILLISECOND, 0);
        
        lAddDate = calendarDate.getTimeInMillis();
        
        return lAddDate; 
    }
    
    @Override
    protected void adjustAlternateContextMenu()
    {
        GenericOption option;
        
        super.adjustAlternateContextMenu();
        
        // Only the show-completed entry gets its text, built from the calendarShowCompleted
        // preference.
        for(int i=0; i<m_arrayAlternateContextItems.size(); i++)
        {
            option = m_arrayAlternateContextItems.get(i);
            if(option.m_lID == R.id.item_menu_show_completed) // show completed option
            {
                option.m_sSelection = TasksOptionsActivity.getShowCompletedDescription(getContext(), App.getPrefLong(getContext(), "calendarShowCompleted"));
            }
        }
    }
    
    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) 
    {
        super.adjustContextMenu(menu, menuInfo);

        SimpleCursorAdapter adapter = null;
        Cursor cursor = null;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        
        // Flat mode reads the adapter's cursor; grouped mode asks for the child cursor of group
        // m_iGroupPos at the clicked position.
        if(m_bUseExpandableList != true)
        {
            adapter = (SimpleCursorAdapter)getListAdapter();
            if(adapter != null) cursor = adapter.getCursor();
            else cursor = null;
        }
        else
        {
            if(info != null && getExpandableListAdapter() != null) cursor = ((SimpleCursorTreeAdapter)getExpandableListAdapter()).getChild(m_iGroupPos, info.position); 
        }
	        
        boolean bShowPlanPlus = false;
        
        // Without a valid clicked row, the edit, delete and complete items are hidden.
        if(info == null || cursor == null || cursor.moveToPosition(info.position) != true) 
        {
            if(menu.findItem(R.id.item_menu_edit) != null)  menu.findItem(R.id.item_menu_edit).setVisible(false);
            if(menu.findItem(R.id.item_menu_delete) != null)  menu.findItem(R.id.item_menu_delete).setVisible(false);
            if(menu.findItem(R.id.item_menu_complete) != null) menu.findItem(R.id.item_menu_complete).setVisible(false);
        }
        else
        {
            if(menu.findItem(R.id.item_menu_complete) != null) menu.findItem(R.id.item_menu_complete).setVisible(true);
            
            if(menu.findItem(R.id.item_menu_complete) != null) 
            {
                // Column 18 is the completed flag, the same one onComplete reads; a completed
                // event offers uncomplete instead.
                if(cursor.getLong(18) == 1) 
                {
                    menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
                }
                else
                {
                    menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
                }
            }                        
        
            if(menu.findItem(R.id.item_menu_add) != null)  menu.findItem(R.id.item_menu_add).setVisible(true);
        }

        // PLAN+  
        bShowPlanPlus = App.isPlanPlus(getContext());
        // The show-completed item is checked when calendarShowCompleted is 1 (the default here),
        // and only when App.isPlanPlus is true.
        if(bShowPlanPlus == true)
        {
            if(menu.findItem(R.id.item_menu_show_completed) != null) 
            {
                long lShowCompleted = App.getPrefLong("calendarShowCompleted", 1);
                if(lShowCompleted == 1) menu.findItem(R.id.item_menu_show_completed).setChecked(true);
            }
        }
        
        // TABLET MODE
        bShowPlanPlus = false; // Reuse the variable name for tablet mode designation
        // The send, shortcut and read-aloud items appear only while a record is open in the tablet
        // pane.
        if(isTabletMode() && isTabletModeOnViewRecord()) bShowPlanPlus = true; // Show the following menu item when viewing a record only

        // Send Record
        // Shown only when viewing a record in tablet mode
        if(menu.findItem(R.id.item_menu_send_event) != null)  menu.findItem(R.id.item_menu_send_event).setVisible(bShowPlanPlus);

        // Create Short Cut
        // Shown only when viewing a record in tablet mode
        if(menu.findItem(R.id.item_menu_createshortcut) != null)  menu.findItem(R.id.item_menu_createshortcut).setVisible(bShowPlanPlus);

        // Tts Record
        // Shown only when viewing a record in tablet mode
        if(menu.findItem(R.id.item_menu_tts_record) != null)  menu.findItem(R.id.item_menu_tts_record).setVisible(bShowPlanPlus);
    } 
    
    @Override
    protected void onAdd()
    {
        super.onAdd();
        
        // Tablet mode opens an empty edit pane instead of starting the edit screen.
        if(isTabletMode() == true)
        {
            this.showTabletEditRecord(0);            
        }
        else
        {
            savePosition();            
            Intent intent = new Intent(this, EventActivity.class);
            intent.setAction(Intent.ACTION_INSERT);
            // New events default to the current minute from getAddDate.
            intent.putExtra("displayDay", this.getAddDate() );
            
            String sCategory = getFirstCategoryFilter();
            // A single real category in the filter ('*' is all, '-' is no category) pre-fills the
            // new event's category, but only when no default calendar category is set, so a
            // configured default wins.
            if(sCategory != null && sCategory.equalsIgnoreCase("*") != true && sCategory.equalsIgnoreCase("-") != true) 
            {
                String sDefaultCategory = App.getPrefStr("defaultCategoryCalendar", "");
                if(sDefaultCategory == null || sDefaultCategory.length() == 0)
                {
                    intent.putExtra("extraCategory", sCategory);
                }
            }
            
            startActivityForResult(intent, ACTIVITY_EDITRECORD);
        }
    }
    
    @Override
    protected void onAdd(long lInternalEventID)
    {
        // Calls the no-argument base onAdd, then copies the start time in column 4 of the given
        // occurrence as the new event's display day; with ID 0 or no matching row it passes 0.
        super.onAdd();
        long lStartUTC = 0;
        
        if(lInternalEventID != 0)
        {
            Cursor cursorEvent = App.DB.getInternalEvent(lInternalEventID);
            if(cursorEvent != null)
            {
                if(cursorEvent.moveToFirst() == true)
                {
                    lStartUTC = cursorEvent.getLong(4);
                }
                cursorEvent.close();
            }
        }
        
        // Tablet mode ignores the copied date and opens an empty edit pane.
        if(isTabletMode() == true)
        {
            this.showTabletEditRecord(0);            
        }
        else
        {
            savePosition();            
            Intent intent = new Intent(this, EventActivity.class);
            intent.setAction(Intent.ACTION_INSERT);
            intent.putExtra("displayDay", lStartUTC);
            
            String sCategory = getFirstCategoryFilter();
            if(sCategory != null && sCategory.equalsIgnoreCase("*") != true && sCategory.equalsIgnoreCase("-") != true) 
            {
                String sDefaultCategory = App.getPrefStr("defaultCategoryCalendar", "");
                if(sDefaultCategory == null || sDefaultCategory.length() == 0)
                {
                    intent.putExtra("extraCategory", sCategory);
                }
            }
            
            startActivityForResult(intent, ACTIVITY_EDITRECORD);
        }
    }

    // Capture change in display size
    @Override
    protected void onChangeDisplaySize(final int iDisplaySizeID)
    {
        // Read before super updates m_iDisplaySizeID, so the comparison below sees the old and the
        // new size.
        int iPriorDisplaySizeID = m_iDisplaySizeID;
        
        super.onChangeDisplaySize(iDisplaySizeID);
        
        //If the display size changed, ask if they want to update all the display size settings
        if(iPriorDisplaySizeID != iDisplaySizeID)
        {
            // The new interface refreshes without asking; the older one asks whether to apply the
            // size to the view and edit screens too, and refreshes either way.
            if(App.useNewInterface(getContext()) == true)
            {
                onChangeDisplaySizeRefresh();
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.change_display_size_question);
                builder.setPositiveButton(R.string.Yes, 
                new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton) 
                        {
                            onChangeDisplaySizeRefresh();
                            // Stores the new size for the view and edit screens as well.
                            DejaLink.saveDisplaySize(EventViewActivity.class, m_iDisplaySizeID, 0);
                            DejaLink.saveDisplaySize(EventActivity.class, m_iDisplaySizeID, 0);
                        }
                    }
                );
                builder.setNegativeButton(R.string.No, 
                new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton) 
                        {
                            onChangeDisplaySizeRefresh();
                        }
                    } 
                );
            
                builder.show();            
            }
        }
    }
    
    protected void onChangeDisplaySizeRefresh()
    {        
        // Row styles are applied only when views are created, so the whole view is rebuilt and the
        // list reloaded in full.
        mEventsViewBinder.setDisplaySize(m_iDisplaySizeID);
        initializeView();
        refreshList(true);
    }
        
    
    @Override
    protected void onDelete(final long id)
    {
        super.onDelete(id);
        
        App.deleteEventConfirm(id, this, 
        new DejaLink.GenericCallback()
        {
            @Override
            public void onComplete(int iResult) 
            {
            	// After a confirmed delete in tablet mode the pane's record is gone, so its ID is
            	// cleared before the pane is refreshed.
            	if(iResult == DialogInterface.BUTTON_POSITIVE && isTabletMode() == true) m_lViewRecordId = 0;
            	
                if(isMultiSelectMode() == true) enableMultiSelectMode(false);
                refreshList();
                
                if(isTabletMode() == true) showTabletViewRecord(m_lViewRecordId);
                
                // 2 is the record type this class also returns from getRecordType.
                onUserDeletedRecord(2, id);
            }
            
        }, m_iThemeID);        
    }
    
    @Override
    protected boolean onEdit(int iPosition, long lID, Bundle bundle)
    {
        boolean bResult = super.onEdit(iPosition, lID, bundle);
     
        if(bResult == true)
        {
            if(isTabletMode() == true)
            {
                // A nonzero ID replaces the pane's record; 0 keeps the record already shown.
                if(lID != 0) this.m_lViewRecordId = lID;
                if(this.m_lViewRecordId != 0) showTabletEditRecord(m_lViewRecordId, bundle);
            }
            else
            {            
                SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
                Cursor cursor = adapter.getCursor();
                String s = null;
                // A negative position means the edit came from the context menu, whose row
                // position was saved in m_iContextRecordPosition.
                if(iPosition < 0) iPosition = m_iContextRecordPosition;
                
                if(cursor != null && cursor.moveToPosition(iPosition) == true)
                {            
                    s = cursor.getString(14); if(s != null) s = s.trim();
                    
                    savePosition();
                    
                    Intent intent = new Intent(this, EventActivity.class);
                    intent.setAction(Intent.ACTION_EDIT);
                    // The edit screen gets the events table URI with lID, unlike onView, which
                    // uses the internal events table.
                    intent.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lID)));
                    
                    // Extra values from the caller are passed through to the edit screen.
                    if(bundle != null) intent.putExtras(bundle);
    
                    startActivityForResult(intent, ACTIVITY_EDITRECORD);
                }
            }
        }
        
        return bResult;
    }
    
    @Override
    protected boolean onMenuItem(int value) 
    {
        // Copied before super.onMenuItem runs, so the value used below is the one the menu was
        // opened with even if the base call changes the field.
        long lContextRecordID = m_lContextRecordID;
        boolean bResult = super.onMenuItem( value);

        switch (value) 
        {
            case R.id.item_menu_today:                 
                 scrollToToday();
                 bResult = true;
                 break;
                  
            case R.id.item_menu_complete:
            	// The context-menu record is used when it is 0 or more, otherwise the record open
            	// in the tablet pane.
            	if(lContextRecordID >= 0) onComplete(lContextRecordID);
                else if(m_lViewRecordId > 0) onComplete(m_lViewRecordId);
                break;
               
            case R.id.item_menu_gotodate:                
                onGoToDate();  
                break;
                
            case R.id.item_menu_show_completed:
                onShowCompleted();
                break;
                
            case R.id.item_menu_map_nearby:
                onMapNearby();
                // Only today and map nearby force a handled result; the other cases keep the base
                // result.
                bResult = true;
                break;
                
            default:
                break;
        }

        return bResult;
    }
    
    @Override
    protected void onOptions() 
    {
        super.onOptions();
        
        // With alternate options present the options screen opens, after saving the position for
        // the return; otherwise the options context menu opens on the left panel.
        if(m_arrayAlternateContextItems != null)
        {
            savePosition();
            
            Intent intent = new Intent(this, EventsOptionsActivity.class);        
            startActivityForResult(intent, ACTIVITY_OPTIONS);        
        }
        else
        {
            openContextMenu(this.findViewById(R.id.LinearLayoutLeft));
        }
    }
    
    @Override
    protected void refreshList(boolean bFullRefresh) 
    {
        Log.d("EventsListActivity", "refresh()");

        if(mEventsViewBinder != null)
        {                        
            if(mEventsViewBinder != null) mEventsViewBinder.setMaskPrivate(m_bMaskPrivate);
            // Binder state is refreshed before the cursor so rebinding uses the new settings.
            mEventsViewBinder.refresh();
            
            if(mEventsTreeViewBinder != null) mEventsTreeViewBinder.refresh();
            
            if(m_bUseExpandableList != true)
            {
                SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();            
                if(adapter != null)
                {
                    // A new cursor is built for the current window and filter, the old one is
                    // closed, and the new one is handed to the adapter.
                    Cursor cursorSorted = buildCursor();
                    Cursor cursorToClose = adapter.getCursor();
                    
                    if(cursorToClose != null) cursorToClose.close();
        
                    adapter.changeCursor(cursorSorted);
                    adapter.notifyDataSetChanged(); // inform the adapter it needs to refresh itself         
                    Log.d("EventsListActivity", "refresh() notifying adapter");
                }
            }
            else
            {
                EventTreeAdapter adapter = (EventTreeAdapter)getExpandableListAdapter();            
                if(adapter != null)
                {
                    // Grouped mode replaces only the group cursor; children are queried again per
                    // group through getChildrenCursor.
                    adapter.setGroupCursor(buildGroupCursor());
                    adapter.notifyDataSetChanged();
                    expandAllGroups();
                }
            }
            
            if(m_bScrollToToday == true)
            {
                // scroll back to today if it is set, this will ensure we always scroll to today if this flag has been set again
                Log.d("EventsListActivity", "refresh() - Scrolling to today");
                scrollToToday();
                m_bScrollToToday = false;            
            }
            
            //update the display
            if(isTabletMode() == true) showTabletViewRecord(m_lViewRecordId);
        }
        else
        {
            Log.d("EventsListActivity", "refresh() canceled, since view binder not set");
        }
    } 
    
    protected Cursor buildGroupCursor()
    {
        Cursor cursor = null;
        
        if(App.DB != null)
        {
            // Uses the same window as buildCursor, so each loaded display day becomes one group.
            long lStartDateGroup = m_lStartIntervalDate;
            long lEndDateGroup = m_lEndIntervalDate;
            
            cursor = App.DB.getInternalEventDisplayDays(lStartDateGroup, lEndDateGroup);
            
            // Copy the display days into a cursor with the group columns
            if(cursor != null)
            {
                // Each row puts column 0 of the display-day cursor into both _id and displayDay;
                // clxcategory and location are not filled.
                MatrixCursor cursorMatrix = new MatrixCursor(new String[]{"_id","displayDay", "clxcategory", "location"});
                
                boolean bFound = cursor.moveToFirst();
                while(bFound == true)
                {
                    MatrixCursor.RowBuilder row = cursorMatrix.newRow();
                    row.add(cursor.getLong(GROUPCOLUMN_ID));
                    row.add(cursor.getLong(GROUPCOLUMN_ID));
                    
                    bFound = cursor.moveToNext();
                }
                
                // The database cursor is closed once copied; the caller owns the in-memory copy.
                cursor.close();
                cursor = cursorMatrix;
            }
        }
        
        return cursor;
    }
    
    protected Cursor buildCursor()
    {
        // 0 selects the whole window instead of a single day.
        return buildCursor(0);
    }
    
    protected Cursor buildCursor(long lDisplayDay)
    {
        Cursor cursor = null;
        boolean bGroupByCategory = false;
        
        String sCategoryList = getCategoryFilter();
        
        // Base order: day, all-day events before timed ones, start time, display time, then
        // subject. Grouping puts a key in front, e.g. location grouping gives 'location COLLATE
        // LOCALIZED, displayDay ASC, …'.
        mSortStr = "displayDay ASC, isAllDay DESC, startUTC ASC, displayTime ASC, subject COLLATE LOCALIZED";
        if(m_lGroupBy == 1) // group by location
        {
            mSortStr = "location COLLATE LOCALIZED, " + mSortStr;
        }
        else if(m_lGroupBy == 2) // group by category
        {
            // With every category shown, specialCode DESC leads and the group-by-category flag is
            // passed to the query; with a category filter only the category name leads.
            if(sCategoryList == null  || sCategoryList.equals("*") == true)
            {
                // Display no category ('' or '-') last
                mSortStr = "specialCode DESC, clxcategory COLLATE LOCALIZED, " + mSortStr;
                bGroupByCategory = true;
            }
            else 
            {
                mSortStr = "clxcategory COLLATE LOCALIZED, " + mSortStr;
            }
        }
     
        // Mapping to hide private items when the application startups with private hidden or change to hidden,
        boolean bShowNonPrivateOnly = true;
        // The value passed as bShowNonPrivateOnly is true unless m_bHidePrivate is set.
        if(m_bHidePrivate == true) bShowNonPrivateOnly = false;
        
        long lShowCompleted = App.getPrefLong("calendarShowCompleted");
        
        if(App.DB != null)
        {
            // With a day given, start and end are both that day, which yields one group's
            // children.
            if(lDisplayDay == 0) cursor = App.DB.getInternalEvents(mUserFilterStr, sCategoryList, mSortStr, m_lStartIntervalDate, m_lEndIntervalDate, bGroupByCategory, bShowNonPrivateOnly, lShowCompleted);
            else cursor = App.DB.getInternalEvents(mUserFilterStr, sCategoryList, mSortStr, lDisplayDay, lDisplayDay, bGroupByCategory, bShowNonPrivateOnly, lShowCompleted);
        }
        
        if(cursor != null) 
        {
            if(lDisplayDay == 0) Log.d("EventsListActivity", "buildCursor(" + m_lStartIntervalDate + ", " + m_lEndIntervalDate + ") " + cursor.getCount() + " records");                    
            else Log.d("EventsListActivity", "buildCursor(" + lDisplayDay + ", " + lDisplayDay + ") " + cursor.getCount() + " records");                    
        }
        else
        {
            if(lDisplayDay == 0) Log.d("EventsListActivity", "WARNING!! buildCursor(" + m_lStartIntervalDate + ", " + m_lEndIntervalDate + ") invalid cursor");                    
            else Log.d("EventsListActivity", "WARNING!! buildCursor(" + lDisplayDay + ", " + lDisplayDay + ") invalid cursor");                    
        }
        
        return cursor;
    }
    
    @Override
	// Overload to create the custom query, the record count will be returned for the passed in
    // date range. Use Query from builInternalTable for more accurate report, but this will
    // we a close approximation
    protected int getBuildInternalRecordCount(long lStartDate, long lEndDate)
    {
        ArrayList<String> arrayFieldValues = new ArrayList<String>();        
        String sClause = "";
        // bHidePrivate is the inverse of m_bHidePrivate, so private=0 is added only when
        // m_bHidePrivate is false, matching buildCursor's handling.
        boolean bHidePrivate = !this.m_bHidePrivate;
        long lShowCompleted = App.getPrefLong("calendarShowCompleted");
        // Any nonzero calendarShowCompleted keeps completed events in the count.
        boolean bShowCompleted = (lShowCompleted !=0);
        
        String sCategoryList = getCategoryFilter();
        
        // The two date bounds are always the first two arguments, matching the first two
        // placeholders.
        arrayFieldValues.add( Long.toString(lStartDate) ); //start date
        arrayFieldValues.add( Long.toString(lEndDate) ); //end date
        
        // An empty filter or '*' means all categories, so only the date range applies.
        if(sCategoryList != null && sCategoryList.length() > 0 && sCategoryList.equalsIgnoreCase("*") != true)
        {
            boolean bSpecialCategory = false;
            String[] arrayCategories = CL_Tables.Categories.categoriesToArray(sCategoryList);            
            
            // Each category adds an OR term inside one bracket. For [Work, -] the clause is
            // '(displayDay>=? AND displayDay<=?) AND (clxcategory=? OR multiCategory LIKE ? OR
            // clxcategory LIKE ? OR clxcategory ISNULL)' with arguments start, end, 'Work',
            // '%;Work;%', ''.
            sClause = "(displayDay>=? AND displayDay<=?) AND (";
            for(int i=0, iMax = arrayCategories.length; i<iMax; i++)            
            {
                bSpecialCategory = false;
                                                
                // special case for no category -
                if(arrayCategories[i].equalsIgnoreCase("-")) bSpecialCategory = true;

                if(bSpecialCategory == true)
                {
                    if(i > 0) sClause += " OR ";
                    sClause += "clxcategory LIKE ? OR clxcategory ISNULL";
                    // The no-category entry matches an empty name or NULL.
                    arrayFieldValues.add("");
                }
                else
                {
                    if(i > 0) sClause += " OR ";
                    sClause += "clxcategory=? OR multiCategory LIKE ?";
                    arrayFieldValues.add( arrayCategories[i] );
                    // The pattern needs a semicolon on both sides of the name, so ';Work;' matches
                    // but ';Homework;' does not.
                    arrayFieldValues.add( "%;" + arrayCategories[i] + ";%" );
                }
            }
            
            sClause += ")";
        }
        else
        {
            sClause = "(displayDay>=? AND displayDay<=?)";
        }

        if(bShowCompleted != true)
        {
            // Completed events are left out unless calendarShowCompleted is nonzero.
            sClause += " AND (completed=?)";
            arrayFieldValues.add( "0" ); //completed flag
            
        }
        
        if(bHidePrivate == true)
        {
            sClause += " AND (private=?)";
            arrayFieldValues.add( "0" ); //private flag
        }
             
        // Arguments stay in the same order in which their placeholders were appended.
        String[] arrayStrings = arrayFieldValues.toArray(new String[arrayFieldValues.size()]);
        
        return (int)App.DB.getInternalEventRecordCount(sClause, arrayStrings);
    }
    
    @Override
    protected void onBuildInternalTableCompleted(int iCount, Object result)
    {
        super.onBuildInternalTableCompleted(iCount, result);
        
        // The window only grows: a build range is adopted when it reaches past the current end or
        // before the current start, and a zero range is ignored.
        if(m_lBuildEndRange != 0 && m_lBuildEndRange > m_lEndIntervalDate) m_lEndIntervalDate = m_lBuildEndRange;
        if(m_lBuildStartRange != 0 && m_lBuildStartRange < m_lStartIntervalDate) m_lStartIntervalDate = m_lBuildStartRange;
        
        Log.d("EventsListActivity", "onBuildInternalTableCompleted() m_lStartIntervalDate = " + m_lStartIntervalDate + ", m_lEndIntervalDate = " + m_lEndIntervalDate + ", iCount = " + iCount + ", m_iLastRecordCount = " + m_iLastRecordCount);
        
        // Refreshes when the row count or the build's count differs from the last one, or when no
        // cursor exists yet.
        if(m_iLastRecordCount != getRecordCount() || m_iLastRecordCount != iCount || getCursor() == null) refreshList();
        
        // No new rows means there is nothing more near this edge, so scroll-triggered builds stop
        // until onResume clears the flag.
        if(m_iLastRecordCount == getRecordCount()) m_bSkipScrollRetrieval = true;
        if(m_bScrollingBack == true) 
        {
            Log.d("EventsListActivity", "onBuildInternalTableCompleted() - Scrolling back to index " + m_iLastRecordCount);
            m_bScrollingBack = false;
            // Rows added above push the old top down; e.g. 40 rows before and 55 after selects row
            // 15, which is where the previous first row now sits.
            int iSetSelectionTo = getRecordCount() - m_iLastRecordCount;
            if(iSetSelectionTo > 0) setSelection(iSetSelectionTo);        
        }
        
        // Clearing this lets startBuildInternalTableDelayed accept the next request.
        m_bInitializingInternalTable = false;
        m_iLastRecordCount = getRecordCount();
        
        if(m_lOnBuildScrollToDate != 0)
        {
            Log.d("EventsListActivity", "onBuildInternalTableCompleted() - Scrolling to date " + m_lOnBuildScrollToDate);
            // A pending go-to date takes effect only now that the window contains it; an ID from
            // scrolling or restored state is applied after it.
            scrollToDate(m_lOnBuildScrollToDate);
            m_lOnBuildScrollToDate = 0;
        }
        
        if(m_lOnBuildScrollToID != 0)
        {
        	Log.d("EventsListActivity", "onBuildInternalTableCompleted() - Scrolling to ID " + m_lOnBuildScrollToID);
        	scrollToID(m_lOnBuildScrollToID);
        	m_lOnBuildScrollToID = 0;
        }
    }
    
    @Override
    protected int getRecordCount()
    {
        int iResult = 0;
        
        if(m_bUseExpandableList != true)
        {
            SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
            if(adapter != null)
            {
                Cursor cursor = adapter.getCursor();
                if(cursor != null) iResult = cursor.getCount();
            }
        }
        else
        {
            EventTreeAdapter adapter = (EventTreeAdapter)getExpandableListAdapter();
            
            int iActualChildCount = 0;
            // Grouped mode counts event rows by summing children over all groups, not the groups
            // themselves.
            for(int i=0, iMaxGroupCount = adapter.getGroupCount(); i<iMaxGroupCount; i++)
            {
                 iActualChildCount += adapter.getChildrenCount(i);
            }            
            iResult = iActualChildCount;
        }
        
        return iResult;
    }

    /**
     * ACTIVITY_VIEWRECORD is the view screen, ACTIVITY_EDITRECORD add or edit, and ACTIVITY_OPTIONS options. Returning from any of them
     * restores the saved position and refreshes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        if(requestCode == ACTIVITY_VIEWRECORD || requestCode == ACTIVITY_EDITRECORD || requestCode == ACTIVITY_OPTIONS)
        {
            // onActivityResult runs before onResume, so this flag makes the coming onResume
            // restore the position saved before the launch instead of jumping to today.
            m_bReloadPosition = true;          
            refreshList();           
        }        
    }
    
    protected void onGoToDate()
    {
        Calendar calendarTemp = Calendar.getInstance();
        // The saved window start is the fallback when the current scroll row cannot be read.
        long lStartDate = m_lSavedStartIntervalDate;
        
        // If possible, get the date of the last scroll position in the list
        if(getListAdapter() != null && m_iLastScrollIndex >=0)
        {
            Cursor cursor = ((SimpleCursorAdapter)getListAdapter()).getCursor();
            if(cursor != null && cursor.moveToPosition(m_iLastScrollIndex) == true)
            {
                // Column 2 of the row at the last scroll index, the display day, becomes the
                // picker's initial date.
                lStartDate = cursor.getLong(2);
            }
        }
        
        calendarTemp.setTimeInMillis(lStartDate);
        showDatePickerDialog(calendarTemp.getTimeInMillis(), new BaseActivity.DatePickerDialogCallback() 
        {
            @Override
            public void onResult(long milliseconds) 
            {
                // A result of 0 means no date was picked.
                if(milliseconds != 0) onGoToDate(milliseconds);
            }
        });
    }
    
    protected void onGoToDate(long milliseconds)
    {
        // The day boundary below is computed with UTC fields.
        Calendar calendarTemp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        
        Log.d("EventsListActivity", "onGoToDate(" + milliseconds + ")");
        // A date before the window moves the start to UTC midnight of that date less one day; e.g.
        // noon UTC on day X gives 00:00 UTC on day X − 1.
        if(milliseconds < m_lStartIntervalDate)
        {
            calendarTemp.setTimeInMillis(milliseconds);
            
            calendarTemp.set(Calendar.HOUR_OF_DAY, 0);
            calendarTemp.set(Calendar.MINUTE, 0);            
            calendarTemp.set(Calendar.SECOND, 0);
            calendarTemp.set(Calendar.MILLISECOND, 0);
            
            calendarTemp.add(Calendar.DATE, -1); //ensure the start is one day prior to be sure we go back the correct date range
            m_lStartIntervalDate = calendarTemp.getTimeInMillis();
        }
        
        // The end is extended so at least 31 days after the date are loaded; it never shrinks
        // here.
        if(milliseconds + INTERVAL_MILLISECONDS > m_lEndIntervalDate) m_lEndIntervalDate = milliseconds + INTERVAL_MILLISECONDS;
        
        // scrollToDate runs in onBuildInternalTableCompleted once the rows exist.
        m_lOnBuildScrollToDate = milliseconds;
        startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 20, INTERVAL_MILLISECONDS_LARGER);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        Bundle myBundle = savedInstanceState;
        
        if(myBundle != null)
        {
            // The restored scroll ID is applied when the next build completes.
            m_lOnBuildScrollToID = myBundle.getLong("scrollID");
            m_lStartIntervalDate = myBundle.getLong("m_lStartIntervalDate");
            m_lEndIntervalDate = myBundle.getLong("m_lEndIntervalDate");
            m_iLastScrollIndex = myBundle.getInt("m_iLastScrollIndex");
            
            // savePosition copies the restored values into the saved slots so the following
            // onResume's loadPosition uses them rather than the defaults.
            savePosition();
            m_bReloadPosition = true;
            Log.d("EventsListActivity", "onRestoreInstanceState() scrollID = " + m_lOnBuildScrollToID);
        }
    
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        
        Bundle myBundle = outState;
        
        if(myBundle != null)
        {
            // The keys written here are the ones onRestoreInstanceState reads back.
            long scrollID = getScrollID();
            myBundle.putLong("scrollID", getScrollID());
            myBundle.putLong("m_lStartIntervalDate", m_lStartIntervalDate);
            myBundle.putLong("m_lEndIntervalDate", m_lEndIntervalDate);
            myBundle.putInt("m_iLastScrollIndex", m_iLastScrollIndex);

            Log.d("EventsListActivity", "onSaveInstanceState() scrollID = " + scrollID);
        }
    }  
    
    protected long getFirstNonPrivateRecordId()
    {
        SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
        Cursor c = adapter.getCursor();
        
        return this.getFirstNonPrivateRecordId(c);
    }
    
    protected long getFirstNonPrivateRecordId(Cursor cursor)
    {
        long result = 0;
        boolean bFound = false;
        
        // Returns 0 for a null cursor or when every row has column 15 set to 1; otherwise the ID
        // in column 0 of the first other row.
        if(cursor != null) bFound = cursor.moveToFirst();
        else return result;
        
        while(bFound == true)
        {
            if(cursor.getInt(15) == 1)
            {
                // skip private records
                bFound = cursor.moveToNext();
            }
            else
            {
                result = cursor.getLong(0);
                break;
            }
        }
        
        return result;
    }
    
    // This is called whenever the user changes the category filter
    @Override
    protected void onChangeCategoryFilter(String sCategoryFilter)
    {
        super.onChangeCategoryFilter(sCategoryFilter);
        
        // Stored under the key loadCategoryFilter reads; then the current window is rebuilt,
        // asking for at least 20 rows.
        App.setPrefStr("calendarCategory", sCategoryFilter);
        startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 20, INTERVAL_MILLISECONDS_LARGER);
    }
    
    protected void startBuildInternalTableDelayed(final long lStartRange, final long lEndRange, final int iMinimumRecords, final long lTimeIncrement)
    {
        // Only one build can be pending: while the flag is set, further requests are dropped, not
        // queued, until onBuildInternalTableCompleted clears it. The build starts 500 ms later on
        // m_handler with the arguments captured at call time.
        if(m_bInitializingInternalTable != true)
        {
            m_bInitializingInternalTable = true;
            m_handler.postDelayed(new Runnable() 
            {
                @Override
                public void run() 
                {
                    startBuildInternalTable(lStartRange, lEndRange, iMinimumRecords, lTimeIncrement);
                }
            }, 500);        
        }
    }
    
    @Override
    protected void onGroupBy()
    {
        super.onGroupBy();
        // Stored under the key EventsTreeViewBinder reads, then the binder and the list are
        // refreshed so buildCursor uses the new sort.
        App.setPrefLong("groupByEvents", m_lGroupBy);
        mEventsViewBinder.refresh();
        refreshList(true);        
    }
    
    @Override
    protected SpinnerItem[] getGroupByItems()
    {
        super.getGroupByItems();
        
        ArrayList<SpinnerItem> arrayTemp = new ArrayList<SpinnerItem>();
        // The values 0, 1 and 2 are the m_lGroupBy codes that buildCursor and updateGroupByColumn
        // test for.
        arrayTemp.add(new SpinnerItem(getString(R.string.None), 0L));
        arrayTemp.add(new SpinnerItem(getString(R.string.Location), 1L));
        arrayTemp.add(new SpinnerItem(getString(R.string.Category), 2L));
        
        SpinnerItem[] arrayGroups = arrayTemp.toArray(new SpinnerItem[arrayTemp.size()]);
        
        return arrayGroups;
    }

    @Override
    protected boolean isPrivate(long internalEventId)
    {
        Cursor cursorEvent = null;
        boolean bResult = false;
        
        if(App.DB != null) cursorEvent = App.DB.getInternalEvent(internalEventId, true);
        
        if(cursorEvent != null)
        {
            boolean bFound = cursorEvent.moveToFirst();
            // Looks only at the first row: column 15 equal to 1 means private; a missing row or
            // database gives false.
            while(bFound == true)
            {
                if(cursorEvent.getInt(15) == 1) bResult = true;
                else bResult = false;
                
                break;
            }
            
            cursorEvent.close();
        }

        return bResult;
    }
    
    @Override
    protected boolean isPrivate(int position, long internalEventId)
    {
        // The position is ignored; the answer comes from the database by ID.
        return this.isPrivate(internalEventId);
    }    
    
    protected void onComplete(long internalEventId)
    {
        Cursor cursorEvent = null;
        long eventID = 0;
        boolean completed = false;
        
        if(App.DB != null) cursorEvent = App.DB.getInternalEvent(internalEventId, true);
        
        if(cursorEvent != null)
        {
            boolean bFound = cursorEvent.moveToFirst();
            while(bFound == true)
            {
                // Column 1 holds the master event ID and column 18 the completed flag; both are
                // read from the first row only.
                eventID = cursorEvent.getLong(1);
                if(cursorEvent.getLong(18) == 1) completed = true;
                break;
            }
            
            cursorEvent.close();
        }
            
        // An unknown ID leaves the event ID at 0 and nothing changes; otherwise the state is
        // toggled, so a completed event becomes not completed and the reverse.
        if(eventID != 0)
        {
            // Toggle the completed state
            if(App.DB != null) App.completeEvent(getContext(), eventID, internalEventId, !completed);            
            refreshList(true);
        }
    }
    
    protected void onShowCompleted()
    {
        ArrayList<GenericOption> arrayOptions = TasksOptionsActivity.getShowCompletedOptions(getContext());
        long lCurrentShowCompleted = App.getPrefLong("calendarShowCompleted");
        // Stays −1, leaving nothing preselected, when the stored value matches no option.
        int iCurrentSelectedIndex = -1;
        
        for(int i=0, iMax = arrayOptions.size(); i<iMax; i++)
        {
            if(arrayOptions.get(i).m_lID == lCurrentShowCompleted)
            {
                iCurrentSelectedIndex = i;
                break;
            }
        }
        
        showGenericSelection(arrayOptions, iCurrentSelectedIndex, false, new BaseActivity.SelectionDlgCallback() 
        {            
            @Override
            public void onResult(ArrayList<Object> selections, boolean[] arraySelected, int errorCode) 
            {
                if(selections != null && selections.size() > 0)
                {
                    GenericOption option = null;
                    option = (GenericOption)selections.get(0);                    
                    if(option != null)
                    {
                        // Only the first selection is used; storing it changes what buildCursor
                        // and getBuildInternalRecordCount include.
                        App.setPrefLong("calendarShowCompleted", option.m_lID);
                        refreshList(true);
                    }
                }
            }
            
            @Override
            public void onCancel() 
            {
                
            }
        });
    }
    
    
    @Override
    protected void onCalendarRefresh()
    {
        super.onCalendarRefresh();
        
        // Rebuilds the current window after the base handling, asking for at least 20 rows.
        startBuildInternalTableDelayed(m_lStartIntervalDate, m_lEndIntervalDate, 20, INTERVAL_MILLISECONDS_LARGER);
    }

    @Override
    public long getEventDate()
    {
        return 0;
    }

    @Override
    protected int getRecordType()
    {
        // 2 is also passed to onUserDeletedRecord and onUserChangedRecord for events.
        return 2;
    }

    @Override
    protected int getEditLayoutId() 
    {
        if(App.useNewInterface(getContext()) == true)
        {
            return R.layout.event_edit_newinterface;
        }
        else
        {
            return R.layout.event;
        }
    }

    @Override
    protected int getViewLayoutId() 
    {
        return R.layout.event_view;
    }

    @Override
    protected int getMenuId()
    {
        return R.menu.event_view_menu;
    }
    
    @Override
    protected boolean isExpandableListView()
    {
        return m_bUseExpandableList;
    }

    @Override
    protected int getVoiceCommandAppID()
    {
        return 3;
    }
    
    @Override
    protected String[] getCategories(int position)
    {
        Cursor cursor = getCursor();
        String[] arrayCategories = null;
        
        if(cursor != null && cursor.moveToPosition(position) == true)
        {
            // Column 17 holds the row's category list, split by
            // CL_Tables.Categories.categoriesToArray.
            arrayCategories = CL_Tables.Categories.categoriesToArray(cursor.getString(17));
        }
        
        return arrayCategories;
    }
    
    @Override
    protected void onChangeRecordCategories(int position, String[] arrayCategories)
    {
        Cursor cursor = getCursor();
        ContentValues values = new ContentValues();
        
        String sCategories = CL_Tables.Categories.arrayToCategories(arrayCategories);

        if(cursor != null && cursor.moveToPosition(position) == true)
        {
            // Column 1 is the master event ID; the change is written to the event and then to
            // every internal row with that master ID, so each of its occurrences shows the new
            // categories.
            long lID = cursor.getLong(1);

            values.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategories));
            // clxcategory keeps the first category of the list and multiCategory the whole
            // normalised list.
            values.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategories));
            values.put("modifiedHH", System.currentTimeMillis());

            App.DB.updateEvent(lID, values);

            values.clear();
            values.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategories));
            values.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategories));
            values.put("internal_modifiedHH", System.currentTimeMillis());

            App.DB.updateInternalEventByMasterID(lID, values);
            
            refreshList(false);
            
            // Reports the change with record type 2 and the master event ID.
            onUserChangedRecord(2, lID);
        }
    }
    
    @Override
    protected void onCategoryAdd(String sCategoryName)
    {
        // In multi-select mode the category goes to every selected record; otherwise it goes to
        // the row whose category area was tapped.
        if(isMultiSelectMode() == true)
        {
            ArrayList<Object> arrayIDs = getMultiSelectRecordIds();
		    this.onMultiSelectAddCategory(sCategoryName, arrayIDs, m_iMultiSelectOptionAddCategory);
        }
        else
        {
		    Cursor cursor = getCursor();
		    ContentValues values = new ContentValues();
		    
		    if(cursor != null)
		    {
		        // Requery picks up changes made since the cursor was filled, so the category is
		        // merged into the current list.
		        cursor.requery();
		        if(cursor.moveToPosition(m_iCategoryClickedPosition) == true)
		        {
	                long lID = 0;
	                
	                lID = cursor.getLong(1);
	                
	                //add the selected category to the list of categories
	                String sCategoryCSV = CL_Tables.Categories.getNormalizedCategoryList(cursor.getString(17));
	                // The new name is appended to the existing list and the result normalised
	                // again; the first category of that list becomes clxcategory.
	                String sItecategoryWithVars   = CL_Tables.Categories.getNormalizedCategoryList(sCategoryCSV + sCategoryName);            
	                
	                values.put("multiCategory",                sItecategoryWithVars);
	                values.put("clxcategory",                  CL_Tables.Categories.getFirstCategory(sItecategoryWithVars));
	                values.put("modifiedHH",                   System.currentTimeMillis());                
	                
	                App.DB.updateEvent(lID, values);
	                
	                values.clear();
                    values.put("multiCategory", sItecategoryWithVars);
                    values.put("clxcategory", CL_Tables.Categories.getFirstCategory(sItecategoryWithVars));
	                values.put("internal_modifiedHH",     System.currentTimeMillis());
	                
	                App.DB.updateInternalEventByMasterID(lID, values);
		            
		            refreshList(false);
		            
		            onUserChangedRecord(2, lID);
		        }
		    }
        }
    }
    
    @Override
    protected long getContactID(int position)
    {
        long lContactID = 0;
        Cursor cursor = getCursor();
        String sContactList = null;
        
        // Column 19 holds a ';'-separated list; only its first entry is parsed as the contact ID,
        // and an empty list gives 0.
        if(cursor.moveToPosition(position) == true) sContactList = CL_Tables.getFirstEntryInList(cursor.getString(19) , ";");
        
        if(sContactList != null && sContactList.length() > 0) lContactID = Long.parseLong(sContactList);
        else lContactID = 0;
        
        return lContactID;
    }

    @Override
    protected void onSwipeMap(int iPosition)
    {
        Cursor cursor = getCursor();
        String sLocation = null;

        if(cursor != null && cursor.moveToPosition(iPosition) == true)
        {
            // Column 13 holds the location text; an empty one opens no map.
            sLocation = cursor.getString(13); 
        }
        
        if(sLocation != null && sLocation.length() > 0)
        {
            launchMap(sLocation);
        }
        
    }
    
    @Override
    protected String getContextMenuSelectionName()
    {
        String sName = "";
        Cursor cursor = getCursor();

        // Empty string when there is no context row or cursor, null when the position cannot be
        // reached, and otherwise the subject in column 11, shown as '*****' for private rows while
        // masking is on.
        if(m_iContextRecordPosition >= 0 && cursor != null)
        {
            sName = null;
            if(cursor.moveToPosition(m_iContextRecordPosition) == true)
            {
                sName = cursor.getString(11);
                if(m_bMaskPrivate == true && cursor.getInt(15) == 1) sName = "*****";
            }
        }

        return sName;
    }
    
    @Override
    protected boolean showSearchOnLaunch()
    {
        boolean bResult = super.showSearchOnLaunch();

        if(bResult != true)
        {
            // The calendar preference can turn searching on but never off.
            if(App.getPrefLong("launchInSearchCalendar", 0) == 1) bResult = true;
        }
            
        return bResult;
    }
    
    /**
    * Gets the date of the top visible position in the list
    * @return internal event's date if found, 0 if not found
    */
    protected long getScrollDate()
    {
        long lScrollDate = 0;        
        int iScrollPosition = getListView().getFirstVisiblePosition();
        
        if(iScrollPosition >= 0)
        {
            Cursor cursor = getCursor();
            if(cursor != null && cursor.moveToPosition(iScrollPosition) == true)
            {
                // Column 2, the display day, of the first visible row; 0 when that row cannot be
                // read.
                lScrollDate = cursor.getLong(2);
            }
        }
        
        return lScrollDate;
    }
    
    /**
    * Gets the internal event id of the top visible position in the list
    * @return internal event ID if found, 0 if not found
    */
    protected long getScrollID()
    {
        long lScrollID = 0;
        try
        {
            int iScrollPosition = getListView().getFirstVisiblePosition();
            
            if(iScrollPosition >= 0)
            {            
                Cursor cursor = getCursor();
                if(cursor != null)
                {
                    // When a short list (under 10 rows) is scrolled to its last row, the last
                    // visible row is used instead; e.g. 6 rows all on screen give row 5's ID.
                    if(getListView().getLastVisiblePosition() == cursor.getCount()-1 && cursor.getCount() < 10) iScrollPosition = getListView().getLastVisiblePosition();                
                    if(cursor.moveToPosition(iScrollPosition) == true)
                    {
                        lScrollID = cursor.getLong(0);
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any failure while reading the list or cursor is logged and gives 0.
            Log.e("EventsListActivity", "getScrollID()", e);
        }
        
        return lScrollID;
    }
    
    @Override
    protected ArrayList<String> getTTSForList(int iPosition, int iMaxCount)
    {
        if(App.DB == null) return null;
        ArrayList<String> arrayMessages = new ArrayList<String>();
        Cursor cursor = null;
        Cursor cursorTts = null;
        
        // Find the selected record so we can get the internal event
        long lInternalEventID = -1;
        // The first visible row's ID marks where reading starts.
        int iScrollPosition = this.getListView().getFirstVisiblePosition();
        if(iScrollPosition >= 0)
        {
            cursor = this.getCursor();
            if(cursor != null && cursor.moveToPosition(iScrollPosition) == true)
            {
                lInternalEventID = cursor.getLong(0);
            }
        }
        
        // −1 means no visible row was found, so reading begins at once.
        boolean bStarted = (lInternalEventID == -1); // If no item is selected, then start with the first item
        // A fresh cursor is used so moving through it does not disturb the adapter's cursor.
        cursorTts = this.buildCursor();

        if(cursorTts != null)
        {
            int iRecordCount = 0;
            boolean bFound = cursorTts.moveToPosition(iPosition);
            // From iPosition, rows are skipped until the first visible row's ID is met; the loop
            // then stays on that row and reads it and the rows after it, up to iMaxCount. Example:
            // iPosition 0, visible ID at row 3 and a maximum of 2 give rows 3 and 4.
            while(bFound == true && iRecordCount < iMaxCount)
            {
                // Once we have found the prior id, start here
                if(bStarted == true)
                {
                    cursor = cursorTts;
                    // Columns 11, 4, 5 and 6 hold subject, start, end and the all-day flag.
                    int iColumn = 11;
                    String sSubject = cursor.getString(iColumn);
                    long lStartUTC = cursor.getLong(4);
                    long lEndUTC = cursor.getLong(5);
                    boolean bAllDay = (cursor.getInt(6) == 1);
                    
                    arrayMessages.add( getTTSForEntry(getContext(), sSubject, lStartUTC, lEndUTC, bAllDay) );
    
                    // Advance to the next record and increment the number of records sent to the TTS
                    iRecordCount++;
                    bFound = cursorTts.moveToNext();
                }
                else if(cursorTts.getLong(0) != lInternalEventID)
                {
                    bFound = cursorTts.moveToNext();
                }
                else
                {
                    lInternalEventID = -1;
                    bStarted = true;
                }
            }
            
            cursorTts.close();
            cursorTts = null;
        }
        
        return arrayMessages;
    }
    
    public static final String getTTSForEntry(Context context, String sSubject, long lStartUTC, long lEndUTC, boolean bAllDay)
    {
        String sMessage = "";
        String sDateTime = "";
        TimeZone timeZoneDefault = TimeZone.getDefault();
        // All-day times are formatted in UTC, timed events in the device's time zone.
        TimeZone timeZone1 = bAllDay?TimeZone.getTimeZone("UTC"):timeZoneDefault;
        
        if(sSubject == null) sSubject = "";
        sDateTime = EventViewActivity.getDateTimeString(context, lStartUTC, lEndUTC, bAllDay, timeZone1, true);
        sMessage = sSubject;
        
        // Subject and date are joined with ', ' and either part may be absent; a null subject
        // counts as empty.
        if(sDateTime.length() > 0)
        {
            if(sMessage.length() > 0) sMessage += ", ";
            sMessage += sDateTime;
        }
        
        return sMessage;
    }

    @Override
    protected void loadCategoryFilter()
    {
        m_sCategoryFilter = App.getPrefStr("calendarCategory", "*");         
        // Any name counted as all categories is stored as '*', the form that buildCursor and the
        // count query test for.
        if(isCategoryNameAllCategories(m_sCategoryFilter) == true) m_sCategoryFilter = "*";
    }

    @Override
    protected String getNote(long id)
    {
        String sNote = null;
        Cursor cursorEvent = null;
        if(App.DB != null) 
        {
            cursorEvent = App.DB.getEvent(id);

            if(cursorEvent != null)
            {
                if(cursorEvent.moveToFirst() == true)
                {
                    // Column 17 of the events table row, not the internal row, is read as the
                    // note.
                    sNote = cursorEvent.getString(17);
                }
                cursorEvent.close();
            }
        }
        
        return sNote;        
    }

    @Override
    protected void createTabletModeActivities()
    {
        // The tablet panes use the same activity classes as the phone view and edit screens.
        m_cViewActivity = new EventViewActivity();
        m_cEditActivity = new EventActivity();
        
        updateTabletModeActivities();
    }

    /**
     * @param lStartDate The date to start the search for records
     * @param lEndDate The date to end the search for records
     * @return PlaceEntry Array list containing all records within the specified range, null if failed
     */
    public static ArrayList<PlacesAutocomplete.PlacesEntry> getNearbyEvents(Context context, long lStartDate, long lEndDate)
    {
        if(App.DB == null) 
        {
            Log.d("EventsListActivity", "getNearbyEvents() failed, invalid DB");
            return null; // will return null so client knows the action failed, not if zero records are nearby
        }
        ArrayList<PlacesAutocomplete.PlacesEntry> arrayPlaces = new ArrayList<PlacesAutocomplete.PlacesEntry>();

        double lLatitude = 0;
        double lLongitude = 0;
        String sAddress = null;
        String sDescription = null;
        
        ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(context);

        Calendar calendar = Calendar.getInstance();
        Cursor cursor = null;

        ArrayList<String> arrayArgs = new ArrayList<String>();
        String sWhere = null;
        
        // The first argument fills completed=?, so only events that are not completed are listed.
        arrayArgs.add("0");
        
        // Both dates nonzero limit the display day inclusively; if either is 0 no date limit
        // applies, which is how the All option works.
        if(lStartDate != 0 && lEndDate != 0) 
        {
            arrayArgs.add(Long.toString(lStartDate));
            arrayArgs.add(Long.toString(lEndDate));
            sWhere = "length(location)>0 AND completed=? AND displayDay>=? AND displayDay<=?";
        }
        else
        {
            sWhere = "length(location)>0 AND completed=?";
        }
        
        String[] arrayWhereArgs = arrayArgs.toArray(new String[arrayArgs.size()]);
        
        cursor = App.DB.getInternalEvents(CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_ALL, sWhere, arrayWhereArgs, null);
        boolean bFound = false;
        
        // Add all records that have a location set
        if(cursor != null)
        {
            bFound = cursor.moveToFirst();
            while(bFound == true)
            {
                // Column 1 of the internal row is the master event ID; address and coordinates
                // come from that event, while the date and all-day flag come from the occurrence.
                long lEventID = cursor.getLong(1);

                Cursor cursorEvent = App.DB.getEvent(lEventID);
                if(cursorEvent != null)
                {
                    String sEventDescription = null;
                    
                    if(cursorEvent.moveToFirst() == true)
                    {                    
                        sEventDescription = cursorEvent.getString(1);
                        sAddress = cursorEvent.getString(18);
                        lLatitude = cursorEvent.getDouble(40);
                        // Columns 40 and 39 hold latitude and longitude, the same columns
                        // fillEventLocationInfo reads.
                        lLongitude = cursorEvent.getDouble(39);
    
                        // Get the start date
                        long lAllDay = cursor.getLong(6);                       
                        long lDate = cursor.getLong(4);
                        
                        // Today, Tomorrow, or the date?
                        String sDate = "";
                        // Labels: today shows only the time, tomorrow shows 'Tomorrow' plus the
                        // time, other days show the short date plus the time; all-day events show
                        // the all-day text in place of a time.
                        if(App.isToday(lDate, lAllDay == 1) != true)
                        {
                            if(App.isTomorrow(lDate, lAllDay == 1) == true) sDate += context.getString(R.string.Tomorrow);
                            else sDate = ClxSimpleDateFormat.getShortDateFormat(context).format(lDate);                            
                            sDate += " ";
                        }
                        
                        // Add the time if not all day
                        if(lAllDay == 0) sDate += timeFormat.format(lDate);
                        else sDate += context.getString(R.string.all_day);
                        
                        if(sEventDescription == null) sEventDescription = "";
                        sDescription = sEventDescription + " (" + sDate + ")";
                    }
                    
                    // Events without coordinates are left out of the result.
                    if(CL_Tables.isLatLongSet(lLatitude, lLongitude) == true)
                    {
                        PlacesAutocomplete.PlacesEntry entry = new PlacesAutocomplete.PlacesEntry();                    
                        entry.DetailName = sDescription;
                        entry.DetailFormattedAddress = sAddress;
                        entry.DetailLatitude = lLatitude;
                        entry.DetailLongitude = lLongitude;
                        
                        arrayPlaces.add(entry);
                    }
                    
                    cursorEvent.close();
                }
                
                bFound = cursor.moveToNext();
            }
            
            cursor.close();
        }
        
        return arrayPlaces;
    }
    
    /**
     * Used internally to fill in LAT, LONG information for all events, returned cursor contains events where the location
     * is filled in but the lat, long are not filled in, call this to get a cursor, and then loop over the 
     * records filling in the lat, long.
     * 
     * @return Cursor to invalid latitudes, containing ALL the fields for events
     */
    protected static Cursor getFillEventLocationInfoCursor()
    {
        Cursor cursor = null;

        if(App.DB == null) 
        {
            Log.d("EventsListActivity", "getFillEventLocationInfoCursor() failed, invalid DB");
            return cursor;
        }
        ArrayList<String> arrayArgs = new ArrayList<String>();
        String sWhere = null;

        // Find all records with a location, but with the lat, long not set
        sWhere = "(length(location)>0 AND locLat==? AND locLong==?)";
        // Both coordinates must still hold LATLONG_NOT_SET; rows later marked LATLONG_INVALID drop
        // out of this query.
        arrayArgs.add(Double.toString(CL_Tables.LATLONG_NOT_SET));
        arrayArgs.add(Double.toString(CL_Tables.LATLONG_NOT_SET));
        
        String[] arrayWhereArgs = arrayArgs.toArray(new String[arrayArgs.size()]);
        
        cursor = App.DB.getEvents(CL_Tables.Events.EVENTS_FIELDS_ALL, sWhere, arrayWhereArgs, null);
        
        return cursor;
    }
    
    /**
     * Fills in lat. long information for all records. This does NOT check internet connectivity
     */
    protected static void fillEventLocationInfo(Context ctx, BaseActivity.FillLocationCallback callback)
    {
        if(App.DB == null) 
        {
            Log.d("EventsListActivity", "fillEventLocationInfo() failed, DB not available");
            return;
        }
        
        Log.d("EventsListActivity", "fillEventLocationInfo() START");
        
        Cursor cursor = null;
        long lEventID = 0;
        double lLatitude = CL_Tables.LATLONG_NOT_SET;
        double lLongitude = CL_Tables.LATLONG_NOT_SET;
        String sAddress = null;
        ContentValues contentValues = new ContentValues();
        boolean bResult = true; // assume success
        
        try
        {
            cursor = getFillEventLocationInfoCursor();
            if(cursor != null)
            {                    
                int iCurrentRecord = 0;
                int iRecordCount = cursor.getCount();
                boolean bFound = cursor.moveToFirst();
                boolean bProceed = true;
                
                while(bFound == true)
                {
                    iCurrentRecord++;
                    
                    // onProgress gets the 1-based record number and the total; returning false
                    // stops the loop and reports failure. Without a callback every row is
                    // processed.
                    if(callback == null || (bProceed=callback.onProgress(iCurrentRecord, iRecordCount)) == true)
                    {                       
                        Log.d("EventsListActivity", "fillEventLocationInfo() " + iCurrentRecord + " of " + iRecordCount);                        
                        
                        // Columns 0, 18, 40 and 39 hold the event ID, address, latitude and
                        // longitude.
                        lEventID  = cursor.getLong(0);
                        sAddress  = cursor.getString(18);
                        lLatitude  = cursor.getDouble(40);
                        lLongitude = cursor.getDouble(39);
                        
                        // Only look up records with an address and without a lat-long
                        if(sAddress != null && sAddress.length() > 0 && 
                            lLongitude == CL_Tables.LATLONG_NOT_SET && 
                            lLatitude == CL_Tables.LATLONG_NOT_SET) 
                        {
                            // Lookup the address
                            ArrayList<PlacesAutocomplete.PlacesEntry> arrayPlaces = PlacesAutocomplete.getAutocomplete(ctx, sAddress);
                            PlacesAutocomplete.PlacesEntry entry = null;
                            
                            if(arrayPlaces != null && arrayPlaces.size() > 0)
                            {
                                // Only the first suggestion is used; full details are fetched when
                                // the terms give no coordinates.
                                entry = arrayPlaces.get(0);
                                entry.fillDetailsFromTerms(1);
                                if(entry.DetailLongitude == 0 && entry.DetailLatitude == 0) entry.getDetails(ctx);
                                // A 0,0 result counts as not found.
                                if(entry.DetailLongitude != 0 || entry.DetailLatitude != 0)
                                {
                                    contentValues.clear();
                                    contentValues.put("locLong", entry.DetailLongitude);
                                    contentValues.put("locLat", entry.DetailLatitude);
                                    App.DB.updateEvent(lEventID, contentValues);
                                }
                                else
                                {
                                    Log.d("EventsListActivity", "fillEventLocationInfo() unable to fill gps location for address: " + sAddress);
                                }
                            }
                            else
                            {
                                Log.d("EventsListActivity", "fillEventLocationInfo() unable to fill location for address: " + sAddress);
                            }
                            
                            // A failed lookup stores LATLONG_INVALID, so the event no longer
                            // matches getFillEventLocationInfoCursor and is not looked up again.
                            if(entry == null || (entry.DetailLatitude == 0 && entry.DetailLongitude == 0))
                            {
                                // mark as invalid if address lookup failed
                                contentValues.clear();
                                contentValues.put("locLat",  CL_Tables.LATLONG_INVALID);
                                contentValues.put("locLong", CL_Tables.LATLONG_INVALID);
                                App.DB.updateEvent(lEventID, contentValues);
                            }                    
                        }
                        
                        // Advance to the next record
                        bFound = cursor.moveToNext();
                    }           
                    else
                    {
                        bFound = false;
                        bResult = false;
                    }
                }
                
                cursor.close();
                cursor = null;
            }
        }
        catch(Exception e)
        {
            // An exception ends the run, closes the cursor and reports failure.
            Log.e("EventsListActivity", "fillEventLocationInfo()", e);
            bResult = false;
            if(cursor != null) cursor.close();
        }
        
        Log.d("EventsListActivity", "fillEventLocationInfo() END");
        // onComplete is called once at the end, whether the loop finished, was stopped or failed.
        if(callback != null) callback.onComplete(bResult);
    }
    
    /**
     * Check for records without location information and prompt to fill them in
     */
    private boolean checkAndPromptForLocationInfo()
    {
        // Adapts this class's static location helpers to the base prompt flow; onShowMap turns the
        // chosen option into a date range and opens the map.
        return checkAndPromptForLocationInfo(new BaseActivity.CheckAndPromptForLocationFillCallback() 
        {            
            @Override
            public void onShowMap(long milliseconds) 
            {
                getMapNearbyOptionRange(getContext(), milliseconds, new MapNearbyGetOptionRangeCallback() 
                {                    
                    @Override
                    public void onResults(boolean bResult, long lStartDate, long lEndDate) 
                    {
                        onShowMapNearby(lStartDate, lEndDate);               
                    }
                });
            }

            @Override
            public Cursor getCursor(int flags) 
            {
                // The flags argument is ignored; the single cursor is the list of events that
                // still need coordinates.
                return getFillEventLocationInfoCursor();
            }

            @Override
            public ArrayList<GenericOption> getOptions() 
            {
                return getMapNearbyOptions(getContext());
            }

            @Override
            public void fillLocationInfo(BaseActivity.FillLocationCallback callback) 
            {
                fillEventLocationInfo(getContext(), callback);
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
        // Without location permission it asks and runs itself again through the runnable; with
        // permission it goes on to the location prompt.
        if(this.hasPermission(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}) == false)
        {
            this.requestPermission(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION} , new Runnable() 
            {
                @Override
                public void run() 
                {
                    onMapNearby();
                }
            });
            
            return;
        }

        checkAndPromptForLocationInfo();
    }
    
    protected void onShowMapNearby(long lStartDate, long lEndDate)
    {
        ArrayList<PlacesAutocomplete.PlacesEntry> arrayResults = getNearbyEvents(getContext(), lStartDate, lEndDate);
        
        // A failed lookup (null) and an empty result both show the no-nearby toast.
        if(arrayResults == null || arrayResults.size() == 0) 
        {
            Toast.makeText(getContext(), getString(R.string.no_nearby_records_today), Toast.LENGTH_SHORT).show();
        }
        else
        {
            this.showMapLocations(arrayResults);
        }
    }
    
    public static ArrayList<GenericOption> getMapNearbyOptions(Context context)
    {
        ArrayList<GenericOption> arrayOptions = new ArrayList<GenericOption>();
        
        // Listed in the order of the MAP_NEARBY_OPTION_ constants.
        arrayOptions.add(new GenericOption(MAP_NEARBY_OPTION_TODAY, context.getString(R.string.today)));
        arrayOptions.add(new GenericOption(MAP_NEARBY_OPTION_THIS_WEEK, context.getString(R.string.this_week)));
        arrayOptions.add(new GenericOption(MAP_NEARBY_OPTION_ON_DATE, context.getString(R.string.on_date)));
        arrayOptions.add(new GenericOption(MAP_NEARBY_OPTION_DATE_RANGE, context.getString(R.string.date_range)));
        arrayOptions.add(new GenericOption(MAP_NEARBY_OPTION_ALL, context.getString(R.string.all)));
        
        return arrayOptions;
    }

    /**
     * Gets the start range for a MAP_NEARBY... option
     * @param lOption One of the MAP_NEARBY_OPTION_ values
     * @return Start range or 0 if failed
     */
    public static long getMapNearbyOptionStartRange(long lOption)
    {
        long lResult = 0;
        Calendar calendar = Calendar.getInstance();
        
        // Today gives local midnight of today; this week walks back to Sunday midnight, e.g. three
        // days back from a Wednesday. Other options give 0.
        if(lOption == MAP_NEARBY_OPTION_TODAY) 
        {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            lResult = calendar.getTimeInMillis();
        }
        else if(lOption == MAP_NEARBY_OPTION_THIS_WEEK) 
        {
            while(calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) calendar.add(Calendar.DATE, -1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            lResult = calendar.getTimeInMillis();
        }
        else if(lOption == MAP_NEARBY_OPTION_ON_DATE)
        {
        }
        else if(lOption == MAP_NEARBY_OPTION_DATE_RANGE)
        {
        }
        else if(lOption < MAP_NEARBY_OPTION_ALL) 
        {
        }
        else if(lOption == MAP_NEARBY_OPTION_ALL) 
        {
        }
        else
        {            
        }
        
        return lResult;
    }

    /**
     * Gets the end range for a MAP_NEARBY... option
     * @param lOption One of the MAP_NEARBY_OPTION_ values
     * @return End range or 0 if failed
     */
    public static long getMapNearbyOptionEndRange(long lOption)
    {        
        long lResult = 0;
        Calendar calendar = Calendar.getInstance();
        
        if(lOption == MAP_NEARBY_OPTION_TODAY) 
        {
            // Today ends where it starts, at midnight, so the display-day filter matches that day
            // only.
            lResult = getMapNearbyOptionStartRange(lOption);
        }
        else if(lOption == MAP_NEARBY_OPTION_THIS_WEEK) 
        {
            // Moves at least one day forward to the next Sunday, then one day back, giving the
            // Saturday that closes the week at midnight; on a Sunday this is the Saturday six days
            // later.
            do calendar.add(Calendar.DATE, 1); while(calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
            calendar.add(Calendar.DATE, -1);

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            lResult = calendar.getTimeInMillis();
        }
        else if(lOption == MAP_NEARBY_OPTION_ON_DATE)
        {
        }
        else if(lOption == MAP_NEARBY_OPTION_DATE_RANGE)
        {
        }
        else if(lOption < MAP_NEARBY_OPTION_ALL) 
        {
        }
        else if(lOption == MAP_NEARBY_OPTION_ALL) 
        {
        }
        else
        {            
        }
        
        return lResult;
    }
    
    /**
     * Gets a start, end date range for the selected option id
     */
    public static void getMapNearbyOptionRange(Context context, long lMapNearbyOptionID, MapNearbyGetOptionRangeCallback callback)
    {        
        // Nothing happens, and the callback is not called, when the callback or the context is
        // null.
        if(callback == null) return;
        if(context == null) 
        {
            return;
        }

        if(lMapNearbyOptionID == MAP_NEARBY_OPTION_TODAY || lMapNearbyOptionID == MAP_NEARBY_OPTION_THIS_WEEK || lMapNearbyOptionID == MAP_NEARBY_OPTION_ALL) 
        {
            // Today, this week and all are answered at once; all gets 0 and 0, which
            // getNearbyEvents treats as no date limit.
            callback.onResults(true, getMapNearbyOptionStartRange(lMapNearbyOptionID), getMapNearbyOptionEndRange(lMapNearbyOptionID));
        }
        else
        {
            int iTheme = R.style.CLTheme_White_Dialog;
            
            if(lMapNearbyOptionID == MAP_NEARBY_OPTION_ON_DATE)
            {
                // A BaseActivity context supplies its dialog theme; other contexts keep
                // CLTheme_White_Dialog.
                if(context instanceof BaseActivity) iTheme = ((BaseActivity)context).getDialogTheme();            
                ClxDatePickerDialog datePicker = new ClxDatePickerDialog(context, iTheme);
                Calendar calendar = Calendar.getInstance();
                datePicker.initialize(
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                datePicker.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() 
                {
                    @Override
                    public void onDateSelected(int year, int month, int day) 
                    {                
                        Calendar calendarLocal = Calendar.getInstance();
                        calendarLocal.set(Calendar.YEAR, year);
                        calendarLocal.set(Calendar.MONTH, month);
                        calendarLocal.set(Calendar.DAY_OF_MONTH, day);
                        
                        // Ensure we start and end this date at midnight, that is the start of the date
                        calendarLocal.set(Calendar.HOUR_OF_DAY, 0);
                        calendarLocal.set(Calendar.MINUTE, 0);
                        calendarLocal.set(Calendar.SECOND, 0); // Set to zero so our query is exact
                        calendarLocal.set(Calendar.MILLISECOND, 0);
                        
                        long lStartDate = calendarLocal.getTimeInMillis();
                        // Start and end are the same midnight, matching one display day.
                        long lEndDate = calendarLocal.getTimeInMillis();
                        
                        callback.onResults(true, lStartDate, lEndDate);
                    }
                });   
                
                datePicker.show();
            }
            else if(lMapNearbyOptionID == MAP_NEARBY_OPTION_DATE_RANGE)
            {
                if(context instanceof BaseActivity) iTheme = ((BaseActivity)context).getDialogTheme();            

                Calendar calendar = Calendar.getInstance();

                // Get the Start Date
                
                final ClxDatePickerDialog datePicker = new ClxDatePickerDialog(context, iTheme);
                datePicker.initialize(
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                final int iThemeFinal = iTheme;
                
                datePicker.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() 
                {
                    @Override
                    public void onDateSelected(int year, int month, int day) 
                    {                
                        Calendar calendarLocal = Calendar.getInstance();
                        calendarLocal.set(Calendar.YEAR, year);
                        calendarLocal.set(Calendar.MONTH, month);
                        calendarLocal.set(Calendar.DAY_OF_MONTH, day);
                        
                        // Ensure we start and end this date at midnight, that is the start of the date
                        calendarLocal.set(Calendar.HOUR_OF_DAY, 0);
                        calendarLocal.set(Calendar.MINUTE, 0);
                        calendarLocal.set(Calendar.SECOND, 0); // Set to zero so our query is exact
                        calendarLocal.set(Calendar.MILLISECOND, 0);
                        
                        final long lStartDate = calendarLocal.getTimeInMillis();
                        
                        // Now get the end date
                        final ClxDatePickerDialog datePicker = new ClxDatePickerDialog(context, iThemeFinal);
                        // The second picker opens on the first chosen date.
                        datePicker.initialize(
                                calendarLocal.get(Calendar.YEAR),
                                calendarLocal.get(Calendar.MONTH),
                                calendarLocal.get(Calendar.DAY_OF_MONTH));
                        
                        datePicker.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() 
                        {
                            @Override
                            public void onDateSelected(int year, int month, int day) 
                            {                
                                Calendar calendarLocal = Calendar.getInstance();
                                calendarLocal.set(Calendar.YEAR, year);
                                calendarLocal.set(Calendar.MONTH, month);
                                calendarLocal.set(Calendar.DAY_OF_MONTH, day);
                                
                                // Ensure we start and end this date at midnight, that is the start of the date
                                calendarLocal.set(Calendar.HOUR_OF_DAY, 0);
                                calendarLocal.set(Calendar.MINUTE, 0);
                                calendarLocal.set(Calendar.SECOND, 0); // Set to zero so our query is exact
                                calendarLocal.set(Calendar.MILLISECOND, 0);
                                
                                long lEndDate = calendarLocal.getTimeInMillis();
                                
                                // Dates picked in either order give start ≤ end; equal dates give
                                // the same value twice.
                                if(lStartDate < lEndDate) callback.onResults(true, lStartDate, lEndDate);
                                else callback.onResults(true, lEndDate, lStartDate);
                            }
                        });   
                        
                        datePicker.show();
                    }
                });   
                
                datePicker.show();
            }
        }
    }

    /**
     * @param context The context
     * @return Intent to launch the events list
     */
    public static Intent getLaunchIntent(Context context)
    {
        // Plan+ builds use their own list subclass.
        if(App.isPlanPlus(context) != true)
        {
            return new Intent(context, EventsListActivity.class);
        }
        else
        {
            return new Intent(context, EventsListActivityPlanPlus.class);
        }
    }    
    
    @Override
    protected GenericOption[] getMultiSelectMenuOptions()
    {
        GenericOption[] arrayOptions = null;
        GenericOption option = null;
        ArrayList<GenericOption> arrayList = new ArrayList<GenericOption>();
        
        // Always builds four options, complete, delete, add category and set category, so the
        // returned array is not null here.
        option = new GenericOption(MULTISELECT_COMPLETE, getString(R.string.action_complete), R.drawable.menu_complete);
        arrayList.add(option);
        
        option = new GenericOption(MULTISELECT_DELETE, getString(R.string.Delete), R.drawable.menu_delete);
        arrayList.add(option);
        
        option = new GenericOption(MULTISELECT_ADD_CATEGORY, getString(R.string.AddCategory), R.drawable.menu_category);
        arrayList.add(option);
        
        option = new GenericOption(MULTISELECT_SET_CATEGORY, getString(R.string.set_category), R.drawable.menu_category);
        arrayList.add(option);
        
        if(arrayList.size() > 0) arrayOptions = arrayList.toArray(new GenericOption[arrayList.size()]); 
        
        return arrayOptions;
    }
    
    @Override
    protected void onMultiSelectMenuOption(long lOptionID, ArrayList<Object> recordIDs)
    {
        super.onMultiSelectMenuOption(lOptionID, recordIDs);
        
        // Only the complete option is handled here, after the base handler has seen the choice.
        switch((int)lOptionID) 
        {
            case MULTISELECT_COMPLETE: onMultiSelectComplete(recordIDs); break;
        }
    }
    
    @Override
    protected void onMultiSelectAddCategory(String sCategory, ArrayList<Object> arrayIDs, int iMultiSelectOption)
    {
        if(App.DB == null) return;
        Log.d("EventsListActivity", "onMultiSelectAddCategory(" + sCategory + ")");

        // add the category to all the selected records
        long lInternalEventID = 0;
        long lEventID = 0;
        
        ArrayList<Long> arrayLongIDs = arrayObjectToLong(arrayIDs);
        // All updates run inside one database transaction, begun here and ended after the loop.
        App.DB.beginTransaction();
        
        for(Iterator<Long> iterator = arrayLongIDs.iterator(); iterator.hasNext(); )
        {
            Long  id = iterator.next();
            lInternalEventID = id.longValue();
            lEventID = App.DB.getEventIdFromInternalEventId(lInternalEventID);
            
            // Selected IDs are internal rows, so each is mapped to its master event first; the
            // last argument is true only for the set-category option.
            App.DB.addCategoryToEvent(sCategory, lEventID, iMultiSelectOption==MULTISELECT_SET_CATEGORY);
        }

        App.DB.endTransaction();
        enableMultiSelectMode(false);
        refreshList();
    }
    
    @Override
    protected void onMultiSelectDeleteConfirmed(ArrayList<Object> arrayIDs)
    {
        if(App.DB == null) return;
        Log.d("EventsListActivity", "onMultiSelectDeleteConfirmed()");

        // delete all the selected records
        long lInternalEventID = 0;
        long lEventID = 0;
        
        ArrayList<Long> arrayLongIDs = arrayObjectToLong(arrayIDs);
        
        for(Iterator<Long> iterator = arrayLongIDs.iterator(); iterator.hasNext(); )
        {
            Long  id = iterator.next();
            lInternalEventID = id.longValue();
            
            // Recurring events lose only the selected occurrence; other events are deleted as a
            // whole.
            if(isRecurring(lInternalEventID) != true)
            {
                lEventID = App.DB.getEventIdFromInternalEventId(lInternalEventID);
                App.deleteEvent(lEventID, lInternalEventID, getContext());
            }
            else
            {
                lEventID = App.DB.getEventIdFromInternalEventId(lInternalEventID);
                App.deleteEventInstanceByID(lEventID, lInternalEventID, getContext());
            }
        }

        enableMultiSelectMode(false);
        refreshList();        
    }
    
    protected void onMultiSelectComplete(ArrayList<Object> arrayRecordIDs)
    {
        Log.d("EventsListActivity", "onMultiSelectComplete()");

        // If there are no records, return
        if(arrayRecordIDs == null || arrayRecordIDs.size() == 0) return;
        
        // One record goes straight to onComplete, which toggles its state; several records need
        // confirmation and are then all marked completed.
        if(arrayRecordIDs.size() == 1) 
        {
            long lEventID = (Long)arrayRecordIDs.get(0); 
            onComplete(lEventID);
            enableMultiSelectMode(false);
            refreshList();
        } 
        else 
        {
            // Display a confirmation
            String sMessage = null;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.app_name);             
            // The record count fills the confirmation message.
            sMessage = Utility.getString(getString(R.string.complete_records_confirmation), Integer.toString(arrayRecordIDs.size()));
            
            builder.setMessage(sMessage);
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    onMultiSelectCompleteConfirmed(arrayRecordIDs);
                }
            });    
            
            builder.setNegativeButton(R.string.No, null);
    
            builder.show();            
        }
    }
    
    protected void onMultiSelectCompleteConfirmed(ArrayList<Object> arrayIDs)
    {
        if(App.DB == null) return;
        if(arrayIDs == null || arrayIDs.size() == 0) return;

        Log.d("EventsListActivity", "onMultiSelectCompleteConfirmed()");

        // complete all the selected records
        long lEventID = 0;
        
        ArrayList<Long> arrayLongIDs = arrayObjectToLong(arrayIDs);
        App.DB.beginTransaction();
        
        for(Iterator<Long> iterator = arrayLongIDs.iterator(); iterator.hasNext(); )
        {
            Long  id = iterator.next();
            lEventID = App.DB.getEventIdFromInternalEventId(id);

            // Sets completed to true for each record, unlike the single-record toggle.
            App.completeEvent(getContext(), lEventID, id, true);
        }

        App.DB.endTransaction();
        enableMultiSelectMode(false);
        refreshList();
    }
    
    protected boolean isRecurring(long internalEventId)
    {
        boolean bReturn = false;
        
        Cursor cursorEvent = App.DB.getEvent(App.DB.getEventIdFromInternalEventId(internalEventId));
        
        if(cursorEvent != null)
        {
            if(cursorEvent.moveToFirst() == true)
            {
                // Column 11 of the master event holds the recurrence token; any non-blank value
                // makes it recurring.
                String sRecurringToken = cursorEvent.getString(11);
                if(sRecurringToken != null && sRecurringToken.trim().length() > 0) bReturn = true;
            }
            
            cursorEvent.close();
            cursorEvent = null;
        }            

        return bReturn;
    }

    /**
     * Receives the range chosen by getMapNearbyOptionRange; 0 for both dates means no date limit.
     */
    public interface MapNearbyGetOptionRangeCallback
    {
        /**
         * @param bResult True if the selection was successful, meaning the start and end date were determined
         * @param lStartDate The start date
         * @param lEndDate The end date
         */
        void onResults(boolean bResult, long lStartDate, long lEndDate);
    }

    @Override
    public boolean onEventMenu(int iItemID)
    {
        // Returns false, so no event menu item is handled here.
        return false;
    }

    protected void loadPosition()
    {
        // Inverse of savePosition; together they carry the window and scroll index across a child
        // screen or a restart.
        m_lEndIntervalDate = m_lSavedEndIntervalDate;
        m_lStartIntervalDate = m_lSavedStartIntervalDate;
        m_iLastScrollIndex = m_iSavedLastScrollIndex;
    }

    
    protected void savePosition()
    {
        // Called before each child screen opens and after state restore, so loadPosition has
        // something current to restore.
        m_lSavedEndIntervalDate = m_lEndIntervalDate;
        m_lSavedStartIntervalDate = m_lStartIntervalDate;
        m_iSavedLastScrollIndex = m_iLastScrollIndex;
    }
}
