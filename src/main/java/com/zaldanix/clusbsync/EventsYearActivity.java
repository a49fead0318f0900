/*
 * Shows one or more calendar years as grids of twelve MonthView tiles and colors each day that has
 * an event. There are two modes, chosen by supportsClxViewPager. In pager mode each year is an
 * EventYearPage held in m_arrayYearPages in ascending year order, and neighbouring years are added
 * lazily as pages change. In single mode one m_cMonths array is rebuilt for m_iYear and swipe
 * gestures step the year. In both modes scheduleRefresh posts MESSAGE_REFRESH, onHandleMessage
 * calls refresh to compute the January 1 query range, the internal table build is started, and
 * onBuildInternalTableCompleted marks the matching days and redraws the tiles. Tapping a month
 * opens the month view for that month.
 */
package com.zaldanix.clusbsync;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Both callback interfaces are implemented at the end of the class, where onTitleBar and
 * onEventMenu return false for every ID.
 */
public class EventsYearActivity extends BaseActivity implements EventMenuHelper.EventMenuBar, TitleBarHelper.TitleBar
{
    public static final String TAG = "EventsYearActivity";

    /**
     * Handler message code for a pending refresh; scheduleRefresh removes any queued copy before
     * sending, so at most one is waiting at a time.
     */
    protected static final int MESSAGE_REFRESH = 100;
    
    /**
     * Read from preferences in initializeView before the first getMonths call, because every
     * MonthInfo is built with the value this field holds at that moment.
     */
    protected int                   m_iFirstDayOfWeek = Calendar.SUNDAY;
    /**
     * Month data for single mode; onBuildInternalTableCompleted marks days here only when the
     * pager is off, while pager mode keeps month data inside each EventYearPage.
     */
    protected MonthView.MonthInfo[] m_cMonths = null;
    /**
     * Year currently on screen; the pager listener, gestures, go-to-date and restored state all
     * set it, and refresh and getEventDate read it.
     */
    protected int                   m_iYear = 0;
    /**
     * Epoch-millisecond query bounds written by refresh, both at local midnight on January 1, and
     * read by onBuildInternalTableCompleted when it queries events.
     */
    protected long                  m_lStartYear = 0;
    protected long                  m_lEndYear = 0;
    /**
     * Date taken from the launching URI, or the current time when none is given; getEventDate
     * returns it while its year matches m_iYear.
     */
    protected long                  m_lInitialDate = 0;
    
    /**
     * Created only when the pager is off; it stays null in pager mode, so both touch methods skip
     * it.
     */
    protected GestureDetector       m_gestureDetector = null;
    /**
     * MonthView tiles of single mode; buildYearView always fills this list in that mode, whatever
     * list it is passed.
     */
    protected ArrayList <MonthView> m_arrayMonthViews = new ArrayList<MonthView>();

    /**
     * Kept sorted by year; addYearPage inserts at the same index here and in the pager, so a pager
     * position is also an index into this list.
     */
    protected ArrayList <EventYearPage> m_arrayYearPages = new ArrayList<EventYearPage>();
    
    /**
     * Per-year state in pager mode: the twelve MonthInfo objects, the tiles drawn from them and
     * the layout that holds those tiles.
     */
    protected class EventYearPage
    {
        public int                      m_iYear = 0;
        public MonthView.MonthInfo[]    m_cMonths = null;
        public ArrayList <MonthView>    m_arrayMonthViews = new ArrayList<MonthView>();
        public LinearLayout             m_cLinearLayout = null;
       
        /**
         * Only the year is set here; addYearPage fills the months, the layout and the tiles
         * afterwards.
         */
        public EventYearPage(int iYear)
        {
            m_iYear = iYear;
        }
    };
    
    /**
     * Determines whether to use the ClxViewPager page based view to contain each year.
     * @return - true if view pager is to be used
     */
    protected boolean supportsClxViewPager()
    {
    	// Returns true here, so the gesture detector and the single-view branches run only if an
    	// override returns false.
    	return true;
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // When App.initialize fails, the method returns early, so the context menu ID and the
        // gesture detector are never set up.
        super.onCreate(savedInstanceState);
        
        if(App.initialize(this) == false)
        {
            // With an encrypted database the view is still built so that the password check has a
            // screen behind it; without encryption the activity closes and reports that the
            // storage is unavailable.
            if(ClSqlDatabase.useEncryption(getContext()))
            {
            	initializeView();
            	verifyEncryptionPassword();                
            }
            else
            {
                // DB failed to initialize so exit
                finish();
                Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
                DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
            }
            
            return;
        }
        
        // Assigned before initializeView, which calls initContextMenu near its end.
        m_iContextMenuID = R.menu.event_month_context;

        initializeView();
        
        if(!supportsClxViewPager())
        {
	        // Gesture detection
	        m_gestureDetector = new GestureDetector(this, new GenericGestureListener(this, new GenericGestureListener.GestureListener()
	        {
	            @Override
	            public void onNext()
	            {
	                Log.d(TAG, "onNext()");
	                // A swipe steps the year by one and refreshes with no delay; refresh rebuilds
	                // m_cMonths and the tiles for the new year before querying.
	                m_iYear++;
	                scheduleRefresh(0);
	            }
	
	            @Override
	            public void onPrevious()
	            {
	                Log.d(TAG, "onPrevious()");
	                m_iYear--;
	                scheduleRefresh(0);
	            }
	        }));
        }
    }
    
    /**
     * Works out the starting date and year, chooses the layout, adds the menu and title bars, and
     * in pager mode builds the first year page and then its neighbours.
     */
    @Override
    protected void initializeView() 
    {
        super.initializeView();
        
        Calendar calNow = Calendar.getInstance();
        // Long.parseLong throws on a last path segment that is not a number; the exception is
        // swallowed, calNow keeps the current time and the fallback below sets the date.
        try
        {
            Uri uri = getIntent().getData();
            if(uri != null)
            {
                String sDate = uri.getLastPathSegment();
                m_lInitialDate = Long.parseLong(sDate);
                
                // A segment of exactly 0 means the current time, so a URI ending in 0 opens the
                // current year.
                if(m_lInitialDate == 0)
                    m_lInitialDate = calNow.getTimeInMillis();
                
                calNow.setTimeInMillis(m_lInitialDate);
                Log.d(TAG, "m_lInitialDate = " + m_lInitialDate); 
            }
        }
        catch(Exception e)
        {
            // Specified date is invalid
        }

        // Also covers launches with no URI and segments that failed to parse.
        if(m_lInitialDate == 0)
            m_lInitialDate = calNow.getTimeInMillis();
        
        m_iFirstDayOfWeek = (int)App.getPrefLong("firstDayOfWeek", Calendar.SUNDAY);

        // Android requires window features to be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        m_iYear = calNow.get(Calendar.YEAR);
        m_cMonths = getMonths(m_iYear);

        if(supportsClxViewPager())
        {
        	setContentView(R.layout.event_year_view2);
        }
        else
        {
        	setContentView(R.layout.event_year_view);
        }
        
        EventMenuHelper.addMenuBar(this, (RelativeLayout)findViewById(R.id.RelativeLayoutMain), 5,  this);
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 2);
		
        if(supportsClxViewPager())
        {
	        // The current year's page is added first, so it sits at index 0 until neighbours are
	        // inserted around it.
	        ClxViewPager viewPager = (ClxViewPager)findViewById(R.id.viewpager);
	        
	        addYearPage(m_iYear);
	        
	        viewPager.setOnPageChangedListener(new ClxViewPager.OnPageChangedListener()
	        {
	            @Override
	            public void onPageChanged(int position)
	            {
	                // The position is used directly as an index into m_arrayYearPages, which
	                // relies on the shared ordering that addYearPage keeps.
	                final EventYearPage yearPage = m_arrayYearPages.get(position);
	                
	                if(yearPage == null)
	                    return;
	                
	                m_iYear = yearPage.m_iYear;
	                
	                Log.d(TAG, "onPageChanged(" + position + ") Year: " + m_iYear);
	                
	                // Keeps a page on each side of the selected year so the next swipe has
	                // somewhere to go; each missing neighbour is added 200 ms later and a refresh
	                // follows so its days get marked.
	                if(getYearPageByYear(m_iYear - 1) == null)
	                {
	                    // Use runnable to leave the screen transition on time
	                    m_handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // m_iYear is read when the runnable runs, not when it was posted,
                                // so if another page change happens within 200 ms the neighbours
                                // of the newer year are added.
                                addYearPage(m_iYear - 1);
                                
                                // Run a refresh now
                                scheduleRefresh(0);
                            }
                        }, 200);
	                }

                    // Same as the previous year check, for the following year; both runnables may
                    // run, and each refresh replaces the other's pending message.
                    if(getYearPageByYear(m_iYear + 1) == null)
                    {
                        // Use runnable to leave the screen transition on time
                        m_handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                addYearPage(m_iYear + 1);
                                
                                // Run a refresh now
                                scheduleRefresh(0);
                            }
                        }, 200);
                    }
	            }
	        });
        }
        
        // Registered on both containers so a long press on either area opens the context menu.
        initContextMenu();
        registerForContextMenu(findViewById(R.id.LinearLayoutRelativeChildren));    
        registerForContextMenu(findViewById(R.id.RelativeLayoutMain)); 

        // After one second the pages for Y-1 and Y+1 are added around year Y and a refresh is
        // scheduled, so the query then covers January 1 of Y-1 up to January 1 of Y+2.
        if(supportsClxViewPager())
        {
	        // Use runnable to leave the screen transition on time
	        m_handler.postDelayed(new Runnable()
	        {
	            @Override
	            public void run()
	            {
	                addYearPage(m_iYear - 1);
	                addYearPage(m_iYear + 1);

	                // Schedule a refresh
	                scheduleRefresh();
	            }
	        }, 1000);
        }
    }

    @Override
    protected void onPause() 
    {
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // With no database nothing can be queried, so the refresh is skipped.
        if(App.DB == null) // The DB failed to initialize, skip using the DB
            return;

        App.setPrefLong("eventLastView", 5);
        
        // When the year reads 1969, both the year and the initial date are replaced with the
        // current ones.
        if(m_iYear == 1969) // Reset to the current year if the year is unset
        {
            Calendar cal = Calendar.getInstance();
            m_iYear = cal.get(Calendar.YEAR); 
            m_lInitialDate = cal.getTimeInMillis();
        }
        
        // The one-second delay replaces any refresh already queued, for example the one posted by
        // initializeView.
        scheduleRefresh(1000); // Default to a 1 second delay
    }
    
    /**
     * Default delay of 200 ms for callers that do not need an immediate refresh.
     */
    protected void scheduleRefresh()
    {
        scheduleRefresh(200);
    }
    
    protected void scheduleRefresh(long lDelayMilliseconds)
    {
        // Removing before sending collapses bursts: a call with 1000 ms followed 100 ms later by a
        // call with 0 gives one refresh at about 100 ms.
        if(m_handler.hasMessages(MESSAGE_REFRESH))
            m_handler.removeMessages(MESSAGE_REFRESH);

        m_handler.sendEmptyMessageDelayed(MESSAGE_REFRESH, lDelayMilliseconds);
    }
    
    /**
     * Builds MonthInfo objects for month indexes 0 to 11, matching Calendar.MONTH, with the first
     * day of week in effect at call time; pages built earlier keep the value they were built with.
     */
    protected MonthView.MonthInfo[] getMonths(int iYear)
    {
        MonthView.MonthInfo[] cMonths = new MonthView.MonthInfo[12];
        for(int i = 0; i < 12; i ++)
        {
            cMonths[i] = new MonthView.MonthInfo(iYear, i, m_iFirstDayOfWeek);
        }
        
        return cMonths;
    }
    
    /**
     * Queries the events in the current range and marks each day that has at least one event the
     * user may see, then redraws every tile.
     */
    @Override
    protected void onBuildInternalTableCompleted(int iHandle, Object cData)
    {
        Calendar cal = Calendar.getInstance();
        
        super.onBuildInternalTableCompleted(iHandle, cData);
        
        Log.d(TAG, "onBuildInternalTableCompleted()");
        
        // The private flag is passed to the query and also tested again for each row below.
        boolean bAllowPrivate = (m_bHidePrivate == true) ? false : true;
        long lShowCompleted = App.getPrefLong("calendarShowCompleted");
        Cursor cursor = null;
        
        if(App.DB != null)
        {
            // Without a database the cursor stays null, so marks are only cleared and the tiles
            // redrawn.
            cursor = App.DB.getInternalEvents(CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED, null, m_lStartYear, m_lEndYear, bAllowPrivate, lShowCompleted, true);
        }
        
        int iLastDay = 0;
        DayOfMonthInfo[] cLastDaysOfMonth = null;
        MonthView.MonthInfo cMonthInfo = null;
        EventYearPage eventYearPageLast = null;
        int iDay = 0;
        int iMonth = 0;
        int iColor = 0;
        int iYear = 0;
        long lEventDate = 0;
        
        // Page MonthInfo arrays outlive each refresh, so every mark is cleared before the rows are
        // applied again; otherwise days whose events were removed would stay colored.
        if(supportsClxViewPager())
        {
            for(EventYearPage yearPage: m_arrayYearPages)
                for(MonthView.MonthInfo monthInfo: yearPage.m_cMonths)
                    for(DayOfMonthInfo dayInfo: monthInfo.m_cDaysOfMonth)
                        dayInfo.m_bHasRecord = false;
        }
        
        if(cursor != null)
        {
            boolean bMove = cursor.moveToFirst();
            
            while(bMove == true)
            {
                // Column 2 is read as the event time in epoch milliseconds, column 8 as its color
                // and column 15 as the private flag, which counts only when it equals 1.
                lEventDate = cursor.getLong(2);
                iColor = cursor.getInt(8);
                
                // Day, month and year come from the device's default calendar and time zone.
                cal.setTime(new Date(lEventDate));
                iDay = cal.get(Calendar.DAY_OF_MONTH);
                iMonth = cal.get(Calendar.MONTH);
                boolean bPrivate = (cursor.getInt(15) == 1) ? true : false;
                
                if(supportsClxViewPager())
                {
                	// Only look up the year page again if the year has changed.
                	iYear = cal.get(Calendar.YEAR);
                	// The cached page is reused while consecutive rows fall in the same year, so
                	// rows ordered by date cost one lookup per year.
                	if(eventYearPageLast == null || eventYearPageLast.m_iYear != iYear)
                		eventYearPageLast = getYearPageByYear(iYear);
                }
                
                // Rows in years with no page are skipped in pager mode, since eventYearPageLast is
                // null for them.
                if(bPrivate == false || bAllowPrivate == true)
                {
                    // We only want to consider private records if we are allowed to show private records
                    // and with the page view only if the year has an EventYearPage.
                	if(supportsClxViewPager() == false || eventYearPageLast != null)
                	{
                        if(supportsClxViewPager())
                            cMonthInfo = eventYearPageLast.m_cMonths[iMonth];
                        else
                            cMonthInfo = m_cMonths[iMonth];
                        
                        // Skip further events on a day that is already marked
                        if(iDay != iLastDay || cMonthInfo.m_cDaysOfMonth != cLastDaysOfMonth)
                        {
                            // Each day entry carries its own month, so a match needs both day and
                            // month; the scan stops at the first entry of the same month whose day
                            // is past the event day.
                            for(int i = 0; i < cMonthInfo.m_cDaysOfMonth.length; i ++)
                            {
                                if(iDay == cMonthInfo.m_cDaysOfMonth[i].m_iDay && cMonthInfo.m_cDaysOfMonth[i].m_iMonth == iMonth)
                                {
                                    // A color of 0 is drawn as white, and the grey rgb(126, 126,
                                    // 126) is swapped for rgb(125, 218, 175) before it is stored.
                                    if(iColor == 0)
                                        iColor = Color.rgb(255, 255, 255);
                                    
                                    if(iColor == Color.rgb(126, 126, 126))
                                        iColor = Color.rgb(125, 218, 175);
                                    
                                    // In page mode the MonthInfo arrays live as long as their page,
                                    // so their marks are cleared above. In the other mode
                                    // refresh() recreates m_cMonths before each query.
                                    cMonthInfo.m_cDaysOfMonth[i].m_bHasRecord = true;
                                    cMonthInfo.m_cDaysOfMonth[i].m_iColor = iColor;
                                    break;
                                }
                                else if(cMonthInfo.m_cDaysOfMonth[i].m_iMonth == iMonth && cMonthInfo.m_cDaysOfMonth[i].m_iDay > iDay)
                                    break; // Since we have gone past the date now we know it does not exist
                            }
                            // The cache is updated whether or not a day matched, so further rows
                            // for the same day and month skip the scan.
                            iLastDay = iDay;
                            cLastDaysOfMonth = cMonthInfo.m_cDaysOfMonth;
                        }
                    }
                }
                
                bMove = cursor.moveToNext();
            }
            
            cursor.close();
        }
        
        // The null check covers a content view without that ID; the invalidate only affects the
        // layout found first.
        LinearLayout cLinearLayout = (LinearLayout)findViewById(R.id.LinearLayoutMonths);
        if(cLinearLayout != null)
        	cLinearLayout.invalidate();
        
        refreshMonthViews();
    }
    
    @Override
    public long getAddDate()
    {
        return getEventDate();
    }
    
    /**
     * Picks the date used for new events: the initial date if its year is on screen, otherwise now
     * if the current year is on screen, otherwise June 1 of the shown year.
     */
    @Override
    public long getEventDate()
    {
        Calendar calSelected = Calendar.getInstance();
        Calendar calNow = Calendar.getInstance();
        long lEventTime = 0;
        
        calSelected.setTimeInMillis(m_lInitialDate);
        
        if(calSelected.get(Calendar.YEAR) == m_iYear)
            lEventTime = m_lInitialDate;
        else if(m_iYear == calNow.get(Calendar.YEAR))
            lEventTime = calNow.getTimeInMillis();
        else
        {
            // calSelected still holds m_lInitialDate, so the June 1 result keeps that date's time
            // of day; with an initial date at 09:30, viewing another year gives June 1 at 09:30.
            calSelected.set(Calendar.YEAR, m_iYear); 
            calSelected.set(Calendar.MONTH, Calendar.JUNE); 
            calSelected.set(Calendar.DAY_OF_MONTH, 1); 
            
            lEventTime = calSelected.getTimeInMillis();
        }
        
        return lEventTime;
    }
    
    /**
     * Sets the query range and starts the table build. Single mode first rebuilds the months and
     * tiles for m_iYear, and pager mode spans from the first page's year to one past the last
     * page's year.
     */
    protected void refresh()
    {
    	Calendar cal = Calendar.getInstance();
    	int iYearStart = m_iYear;
    	int iYearEnd = m_iYear + 1;
    	
        Log.d(TAG, "refresh()");
        
        if(supportsClxViewPager() == false)
        {
	        m_cMonths = getMonths(m_iYear);
	        buildYearView();
	        
	        iYearStart = m_iYear;
	        iYearEnd = m_iYear + 1;
        }
        else
        {
        	if(m_arrayYearPages.size() > 0)
        	{
        		iYearStart = m_arrayYearPages.get(0).m_iYear;
        		iYearEnd = m_arrayYearPages.get(m_arrayYearPages.size() - 1).m_iYear + 1;
        	}
        }
        
        // Both bounds are set to midnight at the start of January 1.
        cal.set(Calendar.YEAR, iYearStart); // Start at the start of the year
        // Every field below the year is zeroed so that both bounds fall exactly on local midnight
        // of January 1.
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        
        m_lStartYear = cal.getTimeInMillis();
        
        // Only the year changes here, so the end bound is also midnight of January 1, one year
        // past the last shown year.
        cal.set(Calendar.YEAR, iYearEnd); 
        
        m_lEndYear = cal.getTimeInMillis();

        // The range is kept in fields rather than passed along, because
        // onBuildInternalTableCompleted queries with m_lStartYear and m_lEndYear.
        m_handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                startBuildInternalTable(m_lStartYear, m_lEndYear);
            }
        }, 100);
    }

    
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        // The detector gets the event only when the activity's own handling did not consume it and
        // the detector exists.
        boolean bTouchConsumed = false;
        
        bTouchConsumed = super.onTouchEvent(event);
        
        // We didn't eat the touch so give the gesture detector a look
        if(!bTouchConsumed && m_gestureDetector != null)
            bTouchConsumed = m_gestureDetector.onTouchEvent(event);
        
        return bTouchConsumed;
    } 

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) 
    {
        boolean bTouchConsumed = false;
        
        // Normal Android process is to call onTouchEvent, but MONTH views are eating
        // it, so using this to get it before they receive it.
        
        // Give the gesture detector a look first
        if(m_gestureDetector != null)
            bTouchConsumed = m_gestureDetector.onTouchEvent(event);
        
        // Give children a look at it if we didn't eat it
        if(!bTouchConsumed)
            return super.dispatchTouchEvent(event);
        
        // Reached only when the detector consumed the event, in which case no child view receives
        // it.
        return bTouchConsumed;
    } 
    
    protected void buildYearView() 
    {
    	// Single-mode form; it draws m_cMonths into the main months layout.
    	buildYearView((LinearLayout)findViewById(R.id.LinearLayoutMonths), m_cMonths, m_arrayMonthViews);
    }
    
    /**
     * Fills the given layout with twelve clickable tiles laid out as 3 columns by 4 rows, or 4 by
     * 3 in landscape, and records them in a list.
     */
    protected void buildYearView(LinearLayout cLinearLayout, MonthView.MonthInfo[] cMonths, ArrayList <MonthView> arrayMonthViews) 
    {
        MonthView monthView = null;
        
        int iWidth = getWindowManager().getDefaultDisplay().getWidth();
        int iHeight = getWindowManager().getDefaultDisplay().getHeight();
        
        Log.d(TAG, "buildYearView()");
        
        // Density step used for tile drawing and for the minimum tile height of ten steps, which
        // is 80, 200 or 280 pixels.
        int DIP = 8;
        if(DejaLink.isHighRes())
            DIP = 20;
        if(DejaLink.isXHighRes(this))
            DIP = 28;

        cLinearLayout.removeAllViews();
        
        // In single mode the argument is replaced, so tiles always land in m_arrayMonthViews.
        if(supportsClxViewPager() == false)
        	arrayMonthViews = this.m_arrayMonthViews;

        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View cView) 
            {
                // Taps are ignored while a context menu is showing. Otherwise the month view opens
                // on the 1st of the tapped month, keeping the current time of day, and this
                // activity finishes.
                if(m_bContextMenuVisible == false)
                {
                    MonthView monthView = (MonthView)cView;
                    Intent intent = new Intent(EventsYearActivity.this, EventsMonthViewActivity.class);
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, monthView.m_cMonthInfo.m_iYear);
                    cal.set(Calendar.MONTH, monthView.m_cMonthInfo.m_iMonth);
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    
                    long lSelectedDate = cal.getTimeInMillis();

                    intent.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lSelectedDate)));
                    
                    startActivity(intent);
                    finish();
                }
            }
        };
        
        int iColumns = 3;
        int iRows = 4;
        
        if(App.isLandscape(this))
        {
            iColumns = 4;
            iRows = 3;
        }

        // Example in portrait with a 1080 by 1920 display: the width gives 360 per column; the
        // height gives 1728 minus the title and menu heights, divided by 4 rows; the smaller value
        // wins, and the result is raised to the minimum if it falls below it.
        int iWidthPer = iWidth / iColumns;
        int iHeightPer = (int)(iHeight * .90);
        iHeightPer -= TitleBarHelper.getTitleHeight(this);
        iHeightPer -= TitleBarHelper.getMenuHeight(this);
        iHeightPer = iHeightPer / iRows;
        
        // Use the smallest dimension to keep the month as close to square as possible
        if(iWidthPer < iHeightPer)
            iHeightPer = iWidthPer;
        
        // There is a min size to be able to properly display
        if(iHeightPer < DIP * 10)
            iHeightPer = DIP * 10;
        
        arrayMonthViews.clear();
        LinearLayout.LayoutParams layoutParamsYear = null;
        LinearLayout cLineLayout = null;
        boolean bNewLine = true;
        
        int iBorderSize = 7;
        if(App.useNewInterface(getContext()))
        	iBorderSize = 4;
        
        // A new row layout starts at every multiple of the column count, so with 3 columns rows
        // begin at months 0, 3, 6 and 9; the null check covers the first pass.
        for(int i = 0; i < 12; i ++)
        {
            if(i % iColumns == 0)
               bNewLine = true;

            if(bNewLine == true || cLineLayout == null)
            {
                // Add new line layout when we have created the correct number of columns
                layoutParamsYear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                cLineLayout = new LinearLayout(this);
                cLinearLayout.addView(cLineLayout, layoutParamsYear);
                bNewLine = false;
            }
            
            layoutParamsYear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            
            // Every tile gets the same width and height, so the grid stays uniform even after the
            // square and minimum adjustments.
            monthView = new MonthView(this, cMonths[i], m_iThemeID, iWidthPer, iHeightPer, DIP, true);
            monthView.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.list_selector_background));
            monthView.setClickable(true);
            monthView.setFocusable(true);
            monthView.setOnClickListener(onClickListener);
            monthView.setOnCreateContextMenuListener(m_cContextMenuListener);
            monthView.setPadding(iBorderSize, iBorderSize, iBorderSize, iBorderSize);
            
            cLineLayout.addView(monthView, layoutParamsYear);
            arrayMonthViews.add(monthView);
        }
        
        Log.d(TAG, "buildYearView() completed");
    }
    
    @Override
    protected void onAdd() 
    {
        // Opens the event editor in insert mode for the date from getAddDate.
        Intent intent = new Intent(this, EventActivity.class);
        
        intent.setAction(Intent.ACTION_INSERT);
        intent.putExtra("displayDay", getAddDate());
        
        String sCategory = getFirstCategoryFilter();
        // A category filter is passed on only when it names a real category, not "*" or "-", and
        // no default calendar category preference is set.
        if(sCategory != null && sCategory.equalsIgnoreCase("*") == false && sCategory.equalsIgnoreCase("-") == false)
        {
            // Only pass the filtered category when no default calendar category is set
            String sColorPref = App.getPrefStr("defaultCategoryCalendar", "");
            if(sColorPref == null || sColorPref.length() == 0)
                intent.putExtra("extraCategory", sCategory);
        }
        
        startActivity(intent);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedState) 
    {
        super.onRestoreInstanceState(savedState);
        // In pager mode the restored year gets a page if it has none, and that page is selected;
        // the refresh then redraws the marks.
        m_iYear = savedState.getInt("year");
        if(supportsClxViewPager())
        {
            int iIndex = getYearPageIndexByYear(m_iYear);
            if(iIndex < 0)
                iIndex = addYearPage(m_iYear);
            ((ClxViewPager)findViewById(R.id.viewpager)).selectPageView(iIndex);
        }
        scheduleRefresh(0);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        outState.putInt("year", m_iYear);
    }


    @Override
    protected void onOptions() 
    {
        super.onOptions();

        // Opens the options screen when alternate context items exist; otherwise the options are
        // shown as the context menu of the main layout.
        if(m_arrayAlternateContextItems != null)
        {
            Intent intent = new Intent(this, EventsOptionsActivity.class);
            startActivity(intent);
        }
        else
            openContextMenu(findViewById(R.id.RelativeLayoutMain));
    }
    
    @Override
    protected boolean onMenuItem(int iID)
    {
        // Go-to-date and show-completed keep the handled flag from the base class, while today and
        // map nearby always report the item as handled.
        boolean bHandled = super.onMenuItem(iID);
        
        switch(iID)
        {
            case R.id.item_menu_gotodate:
            {
                onGoToDate();
                break;
            }
                
            case R.id.item_menu_today:
            {
                Calendar cal = Calendar.getInstance(); // Start at today's date
                onGoToDate(cal.getTimeInMillis());
                bHandled = true;
                break;
            }
            
            case R.id.item_menu_map_nearby:
            {
                onMapNearby();
                bHandled = true;
                break;
            }
                
            case R.id.item_menu_show_completed:
            {
                onShowCompleted();
                break;
            }
        }
        
        return bHandled;
    }
    
    /**
     * Starts either picker at January 1 of the shown year; the new interface offers a year picker
     * and the older one a full date picker.
     */
    protected void onGoToDate()
    {
        Calendar calSelected = null;

        calSelected = Calendar.getInstance(); // Start at today's date
        calSelected.set(Calendar.DAY_OF_MONTH, 1);
        calSelected.set(Calendar.MONTH, 0);
        calSelected.set(Calendar.YEAR, m_iYear);
        long lSelectedDate = calSelected.getTimeInMillis();
        
        if(App.useNewInterface(getContext()))
        {
            YearPickerDialog dlgYearPicker = new YearPickerDialog(getContext());
            dlgYearPicker.setSelectedDate(m_iYear);
            dlgYearPicker.setThemeID(m_iThemeID);
            
            dlgYearPicker.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    YearPickerDialog dlgYearPicker = (YearPickerDialog)dialog;
                    YearPickerDialog.YearPickerResult result = dlgYearPicker.getResult();
                    
                    // Only a result flagged true moves the view, to January 1 of the chosen year;
                    // dismissing the dialog without a result changes nothing.
                    if(result != null && result.Result == true)
                    {
                        m_iYear = result.Year;
                        
                        Calendar calSelected = Calendar.getInstance(); // Start at today's date
                        calSelected.set(Calendar.DAY_OF_MONTH, 1);
                        calSelected.set(Calendar.MONTH, 0);
                        calSelected.set(Calendar.YEAR, m_iYear);
                        long lSelectedDate = calSelected.getTimeInMillis();
                        
                        onGoToDate(lSelectedDate);
                    }
                }
            });
            
            dlgYearPicker.show();
        }
        else
        {
            showDatePickerDialog(lSelectedDate, new DatePickerDialogCallback()
            {
                @Override
                public void onResult(long lDate)
                {
                    // A date of 0 from the picker callback is treated as no selection.
                    if(lDate != 0)
                        onGoToDate(lDate);
                }
            });
        }
    }
    
    /**
     * Moves to the year containing lDate. Pager mode adds that year's page if it is missing and
     * selects it; single mode refreshes at once to rebuild the grid.
     */
    protected void onGoToDate(long lDate)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lDate);

        int iNewYear = cal.get(Calendar.YEAR);
        m_iYear = iNewYear;

    	if(supportsClxViewPager())
    	{
    		int iIndex = getYearPageIndexByYear(m_iYear);
    		if(iIndex < 0)
    			iIndex = addYearPage(m_iYear);
    		
    		ClxViewPager viewPager = (ClxViewPager)findViewById(R.id.viewpager);
    		viewPager.selectPageView(iIndex);
    	}
    	else
    	{
    		scheduleRefresh(0);
    	}
    }


    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.event_view_menu, menu); 
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // The base result is ignored, and the return value comes only from onMenuItem.
        super.onOptionsItemSelected(item);
        
        return onMenuItem(item.getItemId());
    }
    
    /**
     * Asks every tile in every page, or every single-mode tile, to redraw its day colors from the
     * marks set by the last query.
     */
    protected void refreshMonthViews()
    {
    	if(supportsClxViewPager())
    	{
    		for(EventYearPage yearPage: m_arrayYearPages)
    		{
    			int iMonthViews = yearPage.m_arrayMonthViews.size();
    	        for(int i = 0; i < iMonthViews; i ++)
    	        {
    	            yearPage.m_arrayMonthViews.get(i).refreshColors();
    	        }	
    		}
    	}
    	else
    	{
	        int iMonthViews = m_arrayMonthViews.size();
	        for(int i = 0; i < iMonthViews; i ++)
	        {
	            m_arrayMonthViews.get(i).refreshColors();
	        }
    	}
    }
    
    @Override
    protected void onChangeDisplaySize(int iID)
    {
        // The old size is captured before the base call changes it, so the dialog appears only
        // when the size really changed.
        int iOldDisplaySizeID = m_iDisplaySizeID;
        
        super.onChangeDisplaySize(iID);
        
        if(iOldDisplaySizeID != iID)
        {
            if(App.useNewInterface(getContext()))
                onChangeDisplaySizeRefresh();
            else
            {
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
                dlgBuilder.setTitle(R.string.app_name);
                dlgBuilder.setMessage(R.string.change_display_size_question);
                // Yes also saves the new size for the event view and event edit screens; both
                // answers run the refresh hook, which is empty in this class.
                dlgBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        onChangeDisplaySizeRefresh();
                        DejaLink.saveDisplaySize(EventViewActivity.class, m_iDisplaySizeID, 0);
                        DejaLink.saveDisplaySize(EventActivity.class, m_iDisplaySizeID, 0);
                    }
                });
                
                dlgBuilder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        onChangeDisplaySizeRefresh();
                    }
                });
                dlgBuilder.show();
            }
        }
    }

    protected void onChangeDisplaySizeRefresh()
    {
    }
    
    @Override
    protected void onShowPrivate()
    {
        super.onShowPrivate();
         
        // Private rows are filtered both in the query and per row, so the change needs a fresh
        // query.
        scheduleRefresh(0);
    }

    
    /**
     * Looks up one event and reports whether column 15 equals 1; a missing database or row gives
     * false.
     */
    @Override
    protected boolean isPrivate(long lRecordID)
    {
        boolean bPrivate = false;
        Cursor cursor = null;
        
        if(App.DB != null)
            cursor = App.DB.getInternalEvent(lRecordID, true);
        
        if(cursor != null)
        {
            if(cursor.moveToFirst() == true)
                bPrivate = (cursor.getInt(15) == 1) ? true : false;

            cursor.close();
        }
        
        return bPrivate;
    }
    
    protected void onShowCompleted()
    {
        ArrayList<GenericOptionList.GenericOption> array = TasksOptionsActivity.getShowCompletedOptions(getContext());
        long lShowCompleted = App.getPrefLong("calendarShowCompleted");
        // Stays -1 when the stored preference matches no option, so no entry is preselected.
        int iSelected = -1;
        
        int size = array.size();
        for(int i = 0; i < size; i ++)
        {
            GenericOptionList.GenericOption genericOption = array.get(i);
            if(genericOption.m_lID == lShowCompleted)
            {
                iSelected = i;
                break;
            }
        }
        
        showGenericSelection(array, iSelected, false, new SelectionDlgCallback()
        {
            @Override
            public void onCancel()
            {
            }
            
            @Override
            public void onResult(ArrayList<Object> arraySelected, boolean[] arraySelectedLookup, int iItemSelectedIndex)
            {
                if(arraySelected != null && arraySelected.size() > 0)
                {
                    GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arraySelected.get(0);
                    if(option != null)
                    {
                        // The chosen option's ID becomes the new show-completed preference, and an
                        // immediate refresh applies it to the query.
                        App.setPrefLong("calendarShowCompleted", option.m_lID);
                        scheduleRefresh(0);
                    }
                }
            }
        });
    }
    

    /**
     * Updates the alternate context menu for the current application state
     * i.e. the show completed entry shows the current selection
     */
    @Override
    protected void adjustAlternateContextMenu()
    {
        super.adjustAlternateContextMenu();
        
        // Only the show-completed entry is changed, and its selection text is rebuilt from the
        // current preference.
        for(int i = 0; i < m_arrayAlternateContextItems.size(); i ++)
        {
            GenericOptionList.GenericOption option = m_arrayAlternateContextItems.get(i);
            if(option.m_lID == R.id.item_menu_show_completed) // Show completed entry
                option.m_sSelection = TasksOptionsActivity.getShowCompletedDescription(getContext(), App.getPrefLong(getContext(), "calendarShowCompleted"));
        }
    }
    
    /**
     * Updates the context menu for the current application state
     * i.e. Show completed tasks will be checked
     * @param menu - The menu to adjust
     * @param menuInfo - The info available for the current item
     */
    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.adjustContextMenu(menu, menuInfo);
        
        if(menu.findItem(R.id.item_menu_show_completed) != null && App.isPlanPlus(getContext()))
        {
            // Defaults to 1 when the preference is unset, and only the value 1 checks the item,
            // and only for plan-plus users.
            long lShowCompleted = App.getPrefLong("calendarShowCompleted", 1);
            
            if(lShowCompleted == 1)
                menu.findItem(R.id.item_menu_show_completed).setChecked(true);
        }
    }
    
    /**
     * Creates a page for iYear and inserts it into the pager and the list at the same sorted
     * index, returning that index or -1 when the year already has a page.
     */
    protected int addYearPage(int iYear)
    {
    	ClxViewPager viewPager = (ClxViewPager)findViewById(R.id.viewpager);
		EventYearPage yearPage = getYearPageByYear(iYear);
    	
    	if(yearPage != null)
    	{
    		Log.d(TAG, "addYearPage(" + iYear + ") ignoring, year already present");
    		return -1;
    	}
    	
    	Log.d(TAG, "addYearPage(" + iYear + ")");
    	
    	yearPage = new EventYearPage(iYear);
    	// The months and tiles are built before insertion, so a page is complete once it becomes
    	// visible; its marks arrive on the next refresh.
    	yearPage.m_cMonths = getMonths(iYear);
    	
        View viewYearPage = View.inflate(getContext(), R.layout.event_year_page, null);
        yearPage.m_cLinearLayout = (LinearLayout)viewYearPage.findViewById(R.id.LinearLayoutMonths);
    	
    	buildYearView(yearPage.m_cLinearLayout, yearPage.m_cMonths, yearPage.m_arrayMonthViews);
    	updateAllFonts(yearPage.m_cLinearLayout);
    	
    	int iIndex = -1;
    	
    	// Find the location to insert the year
    	int iYearPageCount = m_arrayYearPages.size();
    	// The page goes before the first entry with a later year; with pages for Y and Y+1, adding
    	// Y-1 gives index 0, while adding Y+2 finds nothing and appends at index 2.
    	for(int i = 0; i < iYearPageCount; i++)
    	{
    		int iEntryYear = m_arrayYearPages.get(i).m_iYear;
    		
    		if(iYear < iEntryYear)
    		{
    			iIndex = i;
    			break;
    		}
    	}
    	
    	if(iIndex < 0)
    	{
    		viewPager.addPageView(viewYearPage);
    		m_arrayYearPages.add(yearPage);
    		iIndex = m_arrayYearPages.size() - 1;
    	}
    	else
    	{
    		viewPager.addPageView(viewYearPage, iIndex);
    		m_arrayYearPages.add(iIndex, yearPage);
    	}
    	
    	return iIndex;
    }
    
    protected EventYearPage getYearPageByYear(int iYear)
    {
    	EventYearPage yearPage = null;
    	
    	// Linear search through the list; null means the year has no page.
    	int iIndex = getYearPageIndexByYear(iYear);
    	
    	if(iIndex >= 0)
    		yearPage = m_arrayYearPages.get(iIndex);
    	
    	return yearPage;
    }

    /**
     * Returns the list index of the year's page, which is also its pager position, or -1 when none
     * exists.
     */
    protected int getYearPageIndexByYear(int iYear)
    {
    	int iIndex = -1;
    	
    	int iYearPageCount = m_arrayYearPages.size();
    	for(int i = 0; i < iYearPageCount; i++)
    	{
    		EventYearPage yearPageEntry = m_arrayYearPages.get(i);

    		if(iYear == yearPageEntry.m_iYear)
    		{
    			iIndex = i;
    			break;
    		}
    	}
    	
    	return iIndex;
    }
    
    @Override
    protected void onHandleMessage(Message msg) 
    {
        super.onHandleMessage(msg);

        // Every scheduled refresh arrives here, after the delay given to scheduleRefresh.
        if(msg.what == MESSAGE_REFRESH)
            refresh();
    }
    
    @Override
    protected void onCalendarRefresh()
    {
        super.onCalendarRefresh();
        // Runs refresh at once, skipping the scheduling delay.
        refresh();
    }
    
    @Override
    protected int getRecordType()
    {
        return 2;
    }
    
    private boolean checkAndPromptForLocationInfo()
    {
        // Supplies one cursor of events to fill with location data, the map-nearby options, and a
        // handler that resolves the chosen option to a date range before showing the map.
        boolean bHandled = checkAndPromptForLocationInfo(new CheckAndPromptForLocationFillCallback()
            {
                @Override
                public int getCursorCount()
                {
                    return 1;
                }
                
                @Override
                public Cursor getCursor(int iRecord)
                {
                    return EventsListActivity.getFillEventLocationInfoCursor();
                }
                
                @Override
                public void fillLocationInfo(FillLocationCallback callback)
                {
                    EventsListActivity.fillEventLocationInfo(getContext(), callback);
                }

                @Override
                public ArrayList<GenericOptionList.GenericOption> getOptions()
                {
                    return EventsListActivity.getMapNearbyOptions(getContext());
                }

                @Override
                public void onShowMap(long lType)
                {
                    EventsListActivity.getMapNearbyOptionRange(getContext(), lType, new EventsListActivity.MapNearbyGetOptionRangeCallback()
                    {
                        @Override
                        public void onResults(boolean bCancelled, long lStartDate, long lEndDate)
                        {
                            // The range from the option callback is passed on whatever the cancel
                            // flag says.
                            onShowMapNearby(lStartDate, lEndDate);
                        }
                    });
                    
                }
            });
        
        return bHandled;
    }
    
    protected void onShowMapNearby(long lStartDate, long lEndDate)
    {
        ArrayList<PlacesAutocomplete.PlacesEntry> arrayPlaces = EventsListActivity.getNearbyEvents(getContext(), lStartDate, lEndDate);
        // A toast is shown when no nearby events fall in the range; otherwise their places go to
        // the map.
        if(arrayPlaces == null || arrayPlaces.size() == 0)
            Toast.makeText(getContext(), getString(R.string.no_nearby_records_today), Toast.LENGTH_SHORT).show();
        else
            showMapLocations(arrayPlaces);
    }

    
    protected void onMapNearby()
    {
        // Both coarse and fine location are requested together; once granted, the runnable calls
        // this method again, and the check then passes.
        String[] permission = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        
        if(hasPermission(permission) == false)
        {
            requestPermission(permission, new Runnable()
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

    
    @Override
    public boolean onTitleBar(int iID)
    {
        return false;
    }

    @Override
    public boolean onEventMenu(int iID)
    {
        return false;
    }
    
    public static Intent getLaunchIntent(Context context)
    {
        // The intent carries no data URI, so initializeView starts on the current date.
        return new Intent(context, EventsYearActivity.class);
    }
}
