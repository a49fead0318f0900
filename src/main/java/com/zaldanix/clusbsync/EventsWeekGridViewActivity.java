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
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Events shown as a week grid in a ClxViewPager, one page per Monday-to-Sunday week. The pager
 * grows by one week whenever the user reaches either end.
 */
public class EventsWeekGridViewActivity extends BaseActivity implements TitleBarHelper.TitleBar,
                                                                        EventMenuHelper.EventMenuBar {
	public static final String TAG = "EventsWeekGridViewActivity";	
	
	/**
	 * This is loaded from preferences, but the week bounds in this class are always Monday to
	 * Sunday, as fixed by getFirstDayOfWeek and getLastDayOfWeek.
	 */
	protected int m_iFirstDayOfWeek = Calendar.SUNDAY;
	/**
	 * The key is the week's Monday at 12:00:00.000 in the default time zone, in milliseconds.
	 * addWeek, fillData and the posted update must all derive it through getFirstDayOfWeek, or
	 * their lookups miss.
	 */
	protected HashMap<Long, EventWeekGridWeekView> m_mapGridViews = new HashMap<Long, EventWeekGridWeekView>(); // TimeInMillis -> EventWeekGridWeekView
	/**
	 * Always a Monday at 12:00. It is replaced in onCreate from the launch date and in onGoToDate.
	 */
	protected Calendar m_calFocus = getFirstDayOfWeek(Calendar.getInstance()); // date that we want to focus on and see the week of
	/**
	 * Only GRIDMODE_HORIZONTAL or GRIDMODE_VERTICAL is ever stored here.
	 */
	protected int m_iGridMode = EventWeekGridWeekView.GRIDMODE_HORIZONTAL;
	/**
	 * Set by a long press on an empty day and read by getAddDate and onPaste.
	 */
	protected Calendar m_calContextDay = null;
	/**
	 * Passed to getInternalEvents, and reloaded from preferences in onResume.
	 */
	protected long m_lShowCompleted = 1;
	protected EventWeekGridDayView.OnRecordClickedListener m_cOnRecordClickedListener = new EventWeekGridDayView.OnRecordClickedListener()
	{
		@Override
		public void onRecordClicked(EventWeekGridDayView.GridRecord gr)
		{
			EventsWeekGridViewActivity.this.onRecordClicked(gr);
		}

		@Override
		public void onCreateContextMenu(EventWeekGridDayView.GridRecord gr, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			onRecordCreateContextMenu(gr, menu, v, menuInfo);
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
		Intent i = getIntent();
		if( i != null )
		{
			Uri data = i.getData();
			if( data != null )
			{
				// The last path segment is a date in milliseconds, and 0 means now. A non-numeric
				// segment makes parseLong throw.
				long lDate = Long.parseLong(data.getLastPathSegment());
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis((lDate == 0) ? System.currentTimeMillis() : lDate);
	            // initialize our class with the date
	            m_calFocus = getFirstDayOfWeek(cal);
			}
		}
		
		m_iFirstDayOfWeek = (int)App.getPrefLong("firstDayOfWeek", Calendar.SUNDAY);
		m_iGridMode = (App.getPrefLong("weekGridMode", 1) == 0) ? EventWeekGridWeekView.GRIDMODE_HORIZONTAL : EventWeekGridWeekView.GRIDMODE_VERTICAL;
    	
    	// Window features must be requested before setContentView, which initializeView calls
    	// next.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	initializeView();

    	m_iContextMenuID = R.menu.event_dayweek_context;
		
		// create the initial view pages
    	ClxSimpleDateFormat cdf = ClxSimpleDateFormat.getDateTimeFormatCL(getContext());
    	Calendar callLastDayOfWeek = Calendar.getInstance();
    	Log.d(TAG, "onCreate() Focus= " + cdf.format(m_calFocus) + " (" + m_calFocus.getTimeInMillis() + ")");
		// Weeks are added as focus, next, previous, without filling. addWeek puts the previous
		// week at position 0, giving the order previous, focus, next. Their data loads later
		// through refresh() in onResume.
		addWeek(m_calFocus.get(Calendar.YEAR), m_calFocus.get(Calendar.MONTH), m_calFocus.get(Calendar.DAY_OF_MONTH), false);
		callLastDayOfWeek.setTimeInMillis(m_calFocus.getTimeInMillis());
		callLastDayOfWeek.add(Calendar.DAY_OF_MONTH, 7);
		addWeek(callLastDayOfWeek.get(Calendar.YEAR), callLastDayOfWeek.get(Calendar.MONTH), callLastDayOfWeek.get(Calendar.DAY_OF_MONTH), false);
		callLastDayOfWeek.setTimeInMillis(m_calFocus.getTimeInMillis());
		callLastDayOfWeek.add(Calendar.DAY_OF_MONTH, -7);
		addWeek(callLastDayOfWeek.get(Calendar.YEAR), callLastDayOfWeek.get(Calendar.MONTH), callLastDayOfWeek.get(Calendar.DAY_OF_MONTH), false);
		
		// register for page changed events
		ClxViewPager cpView = (ClxViewPager) findViewById(R.id.viewpager);
		cpView.setOnPageChangedListener(new ClxViewPager.OnPageChangedListener()
		{
			@Override
			public void onPageChanged(int iPosition) 
			{
				onPageViewChanged(iPosition);
			}
			
		});
	}
	
	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		setContentView(R.layout.event_week_grid_view);
		initContextMenu();
		registerForContextMenu(findViewById(R.id.RelativeLayoutMain));
		
		TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, 2);
		EventMenuHelper.addMenuBar(this, (RelativeLayout) findViewById(R.id.RelativeLayoutMain), 6, this);
		
		initializeCategoryInfoArray(true, true);
		setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());		
		
		if( isThemeWhite(m_iThemeID) == true )
			findViewById(R.id.RelativeLayoutMain).setBackgroundColor(getResources().getColor(R.color.white));
		else
			findViewById(R.id.RelativeLayoutMain).setBackgroundColor(getResources().getColor(R.color.black));
	}
	
	@Override
	public long getAddDate() 
	{ 
		// -2 marks a long press on an empty day, so a new event starts on that day rather than mid
		// week.
		if( m_calContextDay != null && m_lContextRecordID == -2 )
			return m_calContextDay.getTimeInMillis();
		else
			return getMidWeekDate(); 
	}
	
	@Override
	public long getEventDate() 
	{ 
		return getMidWeekDate(); 
	}
	
	/**
	 * Get a date in the middle of the current week and if today is in this week then
	 * make that the mid week date.
	 * 
	 * @return a date in the middle of the current week
	 */
	protected long getMidWeekDate()
	{
		Calendar calLastDayOfWeek = null;
		Calendar calNow = null;
		Calendar cal = null;
		long lMidWeekDate = 0;
		ClxSimpleDateFormat cdf = ClxSimpleDateFormat.getDateTimeFormatCL(getContext());
		
		calLastDayOfWeek = getLastDayOfWeek(m_calFocus);
		calNow = Calendar.getInstance();
		
		Log.d(TAG, "getMidWeekDate() Focus=" + cdf.format(m_calFocus) + ", End=" + cdf.format(calLastDayOfWeek) + ", Now=" + cdf.format(calNow));
		
		// if this is the current week then pick today
		if( m_calFocus.getTimeInMillis() <= calNow.getTimeInMillis() && calNow.getTimeInMillis() < calLastDayOfWeek.getTimeInMillis() )
		{
			calNow.set(Calendar.HOUR_OF_DAY, 12);
			lMidWeekDate = calNow.getTimeInMillis();
		}
		else
		{
			// get the mid date
			cal = Calendar.getInstance();
			cal.setTimeInMillis(m_calFocus.getTimeInMillis());
			// Otherwise the result is two days after the focus Monday, which is Wednesday at
			// 12:00.
			cal.add(Calendar.DAY_OF_WEEK, 2);
			lMidWeekDate = cal.getTimeInMillis();
		}
		
		return lMidWeekDate;
	}
	
	/**
	 * Get the first day of the week date using our default below:
	 *   first day of the week = Monday
	 *   hour = 12:00PM
	 *   minute=0 sec=0    
	 * 
	 * @param iYear
	 * @param iMonth
	 * @param iDay
	 * @return first day of the week date 
	 */
	private Calendar getFirstDayOfWeek(int iYear, int iMonth, int iDay)
	{
		Calendar cal = Calendar.getInstance();
    	
    	cal.set(Calendar.YEAR, iYear);
    	cal.set(Calendar.MONTH, iMonth);
    	cal.set(Calendar.DAY_OF_MONTH, iDay);
    	// set the time to 12:00PM
    	cal.set(Calendar.HOUR_OF_DAY, 12);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
		
		return getFirstDayOfWeek(cal);
	}
	
	/**
	 * Get the last day of the week date using our default below:
	 *   last day of the week = Sunday
	 *   hour = 12:00PM
	 *   minute=0 sec=0 
	 * 
	 * @param iYear
	 * @param iMonth
	 * @param iDay
	 * @return last day of the week date 
	 */
	private Calendar getLastDayOfWeek(int iYear, int iMonth, int iDay)
	{
		Calendar cal = Calendar.getInstance();
    	
    	cal.set(Calendar.YEAR, iYear);
    	cal.set(Calendar.MONTH, iMonth);
    	cal.set(Calendar.DAY_OF_MONTH, iDay);
    	// set the time to 12:00PM
    	cal.set(Calendar.HOUR_OF_DAY, 12);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
		
		return getLastDayOfWeek(cal);
	}
	
	/**
	 * Get the first day of the week date using our default below:
	 *   first day of the week = Monday
	 *   hour = 12:00PM
	 *   minute=0 sec=0 
	 *   
	 * @param cal
	 * @return first day of the week
	 */
	private Calendar getFirstDayOfWeek(Calendar cal)
	{
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(cal.getTimeInMillis());
		
		// move the date until it falls on the right day
		while( cal2.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY )
		{
			cal2.add(Calendar.DAY_OF_MONTH, -1);
		}
		
    	// set the time to 12:00PM
		cal2.set(Calendar.HOUR_OF_DAY, 12);
    	cal2.set(Calendar.MINUTE, 0);
    	cal2.set(Calendar.SECOND, 0);
    	cal2.set(Calendar.MILLISECOND, 0);
    	
    	return cal2;
	}
	
	/**
	 * Get the last day of the week date using our default below:
	 *   last day of the week = Sunday
	 *   hour = 12:00PM
	 *   minute=0 sec=0 
	 *   
	 * @param cal
	 * @return last day of the week
	 */
	private Calendar getLastDayOfWeek(Calendar cal)
	{
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(cal.getTimeInMillis());
		
		// move the date until it falls on the right day
		while( cal2.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY )
		{
			cal2.add(Calendar.DAY_OF_MONTH, 1);
		}
		
    	// set the time to 12:00PM
		cal2.set(Calendar.HOUR_OF_DAY, 12);
    	cal2.set(Calendar.MINUTE, 0);
    	cal2.set(Calendar.SECOND, 0);
    	cal2.set(Calendar.MILLISECOND, 0);
    	
    	return cal2;
	}
	
	/**
	 * Add a page view for the week from the day passed in to the week end date.
	 * 
	 * @see addWeek(int iYear, int iMonth, int iDay, boolean bStartFill)
	 * @param iYear
	 * @param iMonth
	 * @param iDay
	 */
	protected void addWeek(int iYear, int iMonth, int iDay)
	{
		addWeek(iYear, iMonth, iDay, true);
	}

	/**
	 * Add a page view for the week from the day passed in to the week end date.
	 * 
	 * @see addWeek(int iYear, int iMonth, int iDay)
	 * @see startFillData(int iYear, int iMonth, int iDay) - note this call will be made before the view is visible
	 * @param iYear
	 * @param iMonth
	 * @param iDay
	 * @param bStartFill - If true then startFillData() will be called after the view is added
	 */
	protected void addWeek(int iYear, int iMonth, int iDay, boolean bStartFill)
	{
		Calendar calFirstDayOfWeek = getFirstDayOfWeek(iYear, iMonth, iDay);
		Calendar calLastDayOfWeek = getLastDayOfWeek(iYear, iMonth, iDay);
		ClxViewPager cpView = (ClxViewPager) findViewById(R.id.viewpager);
		
		// A week already in the map is ignored, so repeated page changes at an edge never add the
		// same week twice.
		if( m_mapGridViews.containsKey(calFirstDayOfWeek.getTimeInMillis()) )
		{
			Log.d(TAG, "addWeek(" + iYear + ", " + iMonth + ", " + iDay + ") - View already exists for this week, ignoring");
			return;
		}
		
		Log.d(TAG, "addWeek(" + iYear + ", " + iMonth + ", " + iDay + ")");
		
		// determine if we are adding the page before or after the current pages
		// and insert the page where it belongs
		int iInsertPos = -1;
		// Only the first page is compared. An earlier week is inserted at position 0, and any
		// other week is passed with -1.
		if( cpView.getPageViewCount() > 0 )
		{
			EventWeekGridWeekView wvWeekView = (EventWeekGridWeekView) cpView.getPageView(0);
			Calendar calWeekViewFirst = wvWeekView.getStartDate();
			
			// if this day is before the first day then we want to add it to the 
			// start of the ViewPager
			if( calFirstDayOfWeek.getTimeInMillis() < calWeekViewFirst.getTimeInMillis() )
				iInsertPos = 0;
		}
		
		EventWeekGridWeekView wvWeekView = new EventWeekGridWeekView(getContext(), m_iThemeID, calFirstDayOfWeek, calLastDayOfWeek, m_iGridMode);
		wvWeekView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		wvWeekView.setDate(calFirstDayOfWeek, calLastDayOfWeek);
		wvWeekView.setDisplaySize(m_iDisplaySizeID);
		wvWeekView.setOnRecordClickedListener(m_cOnRecordClickedListener);
		wvWeekView.setMaskPrivate(m_bMaskPrivate);
		cpView.addPageView(wvWeekView, iInsertPos);
		
		wvWeekView.setOnDayClickedListener(new EventWeekGridWeekView.OnDayClickedListener() 
		{
			@Override
			public void onDayClicked(Calendar cal) 
			{
				EventsWeekGridViewActivity.this.onDayClicked(cal);
			}

			@Override
			public void onCreateContextMenu(Calendar cal, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
			{
				onDayCreateContextMenu(cal, menu, v, menuInfo);
			}
			
		});
		
		// save this week view in the hash map
		m_mapGridViews.put(calFirstDayOfWeek.getTimeInMillis(), wvWeekView);
		
		// With bStartFill false, the caller must start the fill later, as onCreate and onGoToDate
		// do through refresh().
		if( bStartFill )
			startFillData(iYear, iMonth, iDay);
	}
	
	/**
	 * Called when we complete the build of the internal events table.
	 * Now we can fill the view with data from that table.
	 * 
	 * @param iFillType - fill type
	 * @param cookie - So we can pass data from the startBuildInternalTable() call to this callback
	 */
	@Override
	protected void onBuildInternalTableCompleted(int iFillType, Object cookie)
	{
		super.onBuildInternalTableCompleted(iFillType, cookie);
		// The cookie is the EventBuildInfo made in startFillData. Its Monday 00:00 start maps back
		// to the same week key once fillData moves it to noon.
		EventBuildInfo ebi = (EventBuildInfo) cookie;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ebi.StartTime);
		fillData(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Start the process to fill the data for a view.
	 * 
	 * @param iYear
	 * @param iMonth
	 * @param iDay
	 */
	protected void startFillData(int iYear, int iMonth, int iDay)
	{
		Calendar calDateStart = getFirstDayOfWeek(iYear, iMonth, iDay);
		Calendar calDateEnd = getLastDayOfWeek(iYear, iMonth, iDay);
		// The build range runs from Monday 00:00 up to the following Monday 00:00, one day past
		// Sunday, so all of Sunday's events are covered. Example: the week of Monday the 8th loads
		// from the 8th 00:00 to the 15th 00:00.
		calDateEnd.set(Calendar.HOUR_OF_DAY, 0);
		calDateEnd.add(Calendar.DAY_OF_MONTH, 1);
		calDateStart.set(Calendar.HOUR_OF_DAY, 0);

		// The start stored in EventBuildInfo is what onBuildInternalTableCompleted turns back into
		// a date to choose the week to fill.
		EventBuildInfo ebiBuildInfo = new EventBuildInfo(calDateStart.getTimeInMillis(), calDateEnd.getTimeInMillis());
		startBuildInternalTable(calDateStart.getTimeInMillis(), calDateEnd.getTimeInMillis(), ebiBuildInfo);
	}
	
	protected void fillData(final int iYear, final int iMonth, final int iDay)
	{		
		// The query runs on a worker thread. Only the final setData is posted to m_handler, so the
		// view is touched on the UI thread.
		final EventWeekGridWeekView wvFound = m_mapGridViews.get(getFirstDayOfWeek(iYear, iMonth, iDay).getTimeInMillis());
		new Thread()
		{
			@Override
			public void run()
			{
				Calendar calDateStart = getFirstDayOfWeek(iYear, iMonth, iDay);
				Calendar calDateEnd = getLastDayOfWeek(iYear, iMonth, iDay);
				boolean bShowPrivate = (m_bHidePrivate) ? false : true;
				final ArrayList<EventWeekGridDayView.GridRecord> arrayRecords = new ArrayList<EventWeekGridDayView.GridRecord>();
				EventWeekGridWeekView wvView = wvFound;
				
				// A week no longer in the map is dropped here, before any query is made.
				if( wvView == null )
				{
					Log.d(TAG, "fillData(" + iYear + ", " + iMonth + ", " + iDay + ") view not found, ignoring");
					return;
				}
				
				// The same range as startFillData: Monday 00:00 up to the next Monday 00:00.
				calDateStart.set(Calendar.HOUR_OF_DAY, 0);
				calDateEnd.set(Calendar.HOUR_OF_DAY, 0);
				calDateEnd.add(Calendar.DAY_OF_MONTH, 1);
				
				String sCategory = getCategoryFilter();
				Cursor c = App.DB.getInternalEvents(sCategory, calDateStart.getTimeInMillis(), calDateEnd.getTimeInMillis(), bShowPrivate, m_lShowCompleted);
				if( c != null )
				{
        			// These column indexes must match the column order returned by
        			// getInternalEvents.
        			for( boolean bRecord = c.moveToFirst(); bRecord; bRecord = c.moveToNext() )
        			{
        				EventWeekGridDayView.GridRecord gr = new EventWeekGridDayView.GridRecord();
        				
        				gr.ID = c.getLong(0);		                
        				gr.DisplayDay = c.getLong(2);
        				gr.StartTime = c.getLong(4);
        				gr.EndTime = c.getLong(5);
        				gr.Allday = (c.getLong(6) == 1) ? true : false;
        				gr.Private = (c.getLong(15) == 1) ? true : false;
        				gr.Subject = c.getString(11);
        				gr.Location = c.getString(13);
        				gr.Alarmed = (c.getLong(7) != 0) ? true : false;
        				gr.Completed = (c.getLong(18) == 1) ? true : false;
        				
        				String sRecur = c.getString(14);
        				if( sRecur != null && sRecur.trim().length() > 0 )
        					gr.Recurring = true;
        				
        				// A record with no categories still gets one color, the one for the empty
        				// category name, so every record has at least one entry.
        				String[] sCategories = CL_Tables.Categories.categoriesToArray(c.getString(17));
        				if( sCategories != null && sCategories.length > 0 )
        				{
        					for( int i = 0; i < sCategories.length; i++ )
        					{
        						int iColor = getCategoryColor(sCategories[i]);
        						gr.CategoryColors.add(Integer.valueOf(iColor));
        					}
        				}
        				else
        					gr.CategoryColors.add(Integer.valueOf(getCategoryColor("")));
        				
        				arrayRecords.add(gr);
        			}
				
	                c.close();
				}
					
                Log.d(TAG, "fillData(" + iYear + ", " + iMonth + ", " + iDay + ") found " + arrayRecords.size() + " records");
				
                m_handler.post(new Runnable()
                {
                	@Override
                	public void run()
                	{
                		Calendar calDateStart = getFirstDayOfWeek(iYear, iMonth, iDay);
                		EventWeekGridWeekView wvView = m_mapGridViews.get(calDateStart.getTimeInMillis());
                		// the pages may have been cleared while the data was loading
                		if( wvView != null )
                			wvView.setData(arrayRecords);
                	}
                });
			}
		}.start();		
	}
	
	/**
	 * The day passed in was clicked/tapped so we want to go to that day and show the day view.
	 * 
	 * @param cal
	 */
	private void onDayClicked(Calendar cal)
	{
		Intent intent = new Intent(EventsWeekGridViewActivity.this, EventsWeekViewActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("DAYVIEW", true);
		Uri uri = Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(cal.getTimeInMillis()));
		intent.setData(uri);
		startActivity(intent);
		// The day view opens on the tapped day, passed as milliseconds in the URI with DAYVIEW
		// set, and this screen closes.
		EventsWeekGridViewActivity.this.finish();
	}
	
	protected void refresh()
	{
		// run through each page and refresh the data
		Iterator iter = m_mapGridViews.values().iterator();
		while( iter.hasNext() )
		{
			EventWeekGridWeekView wvWeek = (EventWeekGridWeekView) iter.next();
			
			Calendar cal = wvWeek.getStartDate();
			// This starts an asynchronous rebuild for each week. Each view updates when its own
			// fill completes.
			startFillData(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			
			// Pages built under an older mode are switched to the current one.
			if( wvWeek.getGridMode() != m_iGridMode )
				wvWeek.setGridMode(m_iGridMode);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		App.setPrefLong("eventLastView", 6);
		App.setPrefStr("lastScreen", EventsWeekGridViewActivity.class.getName());	
		
		// Any stored value other than 0 is treated as GRIDMODE_VERTICAL.
		m_iGridMode = (App.getPrefLong("weekGridMode", 1) == 0) ? EventWeekGridWeekView.GRIDMODE_HORIZONTAL : EventWeekGridWeekView.GRIDMODE_VERTICAL;
		m_lShowCompleted = App.getPrefLong("calendarShowCompleted");
		
		// Every cached week is reloaded each time the screen resumes.
		refresh();
	}
	
	/**
	 * Called when the page view is changed. This method will be called
	 * after the view changes so we can check to see if there is only one more
	 * page on either end of the view pager. If there is only one more page then
	 * add the previous/next week. 
	 * 
	 * @param iPosition - current position
	 */
	protected void onPageViewChanged(int iPosition)
	{
		ClxViewPager cpView = (ClxViewPager) findViewById(R.id.viewpager);
		
		// nothing to do if there are no pages
		int iCount = cpView.getPageViewCount();
		if( iCount == 0 )
			return;
		
		// if we are at the start then add the prev week
		if( iPosition == 0 )
		{
			EventWeekGridWeekView wvView = (EventWeekGridWeekView) cpView.getPageView(0);
			Calendar calDateFirst = wvView.getStartDate();
			calDateFirst.add(Calendar.DAY_OF_MONTH, -7);
			// This normalizes the date to Monday at noon, matching the map key.
			Calendar calDateLastDayOfWeek = getFirstDayOfWeek(calDateFirst);
			addWeek(calDateLastDayOfWeek.get(Calendar.YEAR), calDateLastDayOfWeek.get(Calendar.MONTH), calDateLastDayOfWeek.get(Calendar.DAY_OF_MONTH));
		}
		// if we are at the end then add the week after
		else if( iPosition == (cpView.getPageViewCount() - 1) )
		{
			EventWeekGridWeekView wvView = (EventWeekGridWeekView) cpView.getPageView(iPosition);
			Calendar calDateFirst = wvView.getStartDate();
			calDateFirst.add(Calendar.DAY_OF_MONTH, 7);
			Calendar calDateLastDayOfWeek = getFirstDayOfWeek(calDateFirst);
			addWeek(calDateLastDayOfWeek.get(Calendar.YEAR), calDateLastDayOfWeek.get(Calendar.MONTH), calDateLastDayOfWeek.get(Calendar.DAY_OF_MONTH));
		}
	}
	
	@Override
	protected void onOptions()
	{
		super.onOptions();
		if( m_arrayAlternateContextItems != null )
		{
			Intent intent = new Intent(this, EventsOptionsActivity.class);
			startActivityForResult(intent, ACTIVITY_OPTIONS);
		}
		else
			openContextMenu(findViewById(R.id.RelativeLayoutMain));
	}
	
	@Override
	protected void adjustAlternateContextMenu()
	{
		super.adjustAlternateContextMenu();
		
		for( int i = 0; i < m_arrayAlternateContextItems.size(); i++ )
		{
			GenericOptionList.GenericOption go = m_arrayAlternateContextItems.get(i);
			
			if( go.m_lID == R.id.item_menu_show_completed )
			{
				// update the show completed text
				go.m_sSelection = TasksOptionsActivity.getShowCompletedDescription(getContext(), App.getPrefLong(getContext(), "calendarShowCompleted"));
			}
		}
	}
	
	/**
	 * This method is called when the context menu is about to be displayed.
	 * So we will enable/disable options depending on whether or not we
	 * clicked/tapped an event or not.
	 * 
	 * @see onCreateContextMenu()
	 * @param menu
	 */
	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.adjustContextMenu(menu, menuInfo);
		
		// There are three states: an event (ID above 0), an empty day (-2), or neither. Only the
		// last shows screen-wide items such as search, options and go-to-date.
		boolean bShow = false;
		boolean bTapOnEmptyDate = false;
		
		// if an event is selected then show the appropriate menu items
		if( m_lContextRecordID > 0 )
			bShow = true;
		else if( m_lContextRecordID == -2 )
			bTapOnEmptyDate = true;
		
		if( menu.findItem(R.id.item_menu_edit) != null )
			menu.findItem(R.id.item_menu_edit).setVisible(bShow);
		if( menu.findItem(R.id.item_menu_edit_note) != null )
			menu.findItem(R.id.item_menu_edit_note).setVisible(bShow);
		if( menu.findItem(R.id.item_menu_delete) != null )
			menu.findItem(R.id.item_menu_delete).setVisible(bShow);
		// Copy is hidden on an empty day. Paste is shown for both an event and an empty day, since
		// either one supplies a target date.
		if( menu.findItem(R.id.item_menu_copy) != null )
		{
			if( bTapOnEmptyDate == true )
				menu.findItem(R.id.item_menu_copy).setVisible(false);
			else
				menu.findItem(R.id.item_menu_copy).setVisible(bShow);
		}
		if( menu.findItem(R.id.item_menu_cut) != null )
			menu.findItem(R.id.item_menu_cut).setVisible(bShow);
		if( menu.findItem(R.id.item_menu_paste) != null )
			menu.findItem(R.id.item_menu_paste).setVisible(bShow || bTapOnEmptyDate);
		if( menu.findItem(R.id.item_menu_complete) != null )
			menu.findItem(R.id.item_menu_complete).setVisible(bShow);
		if( menu.findItem(R.id.item_menu_search) != null )
			menu.findItem(R.id.item_menu_search).setVisible((bShow || bTapOnEmptyDate) ? false : true);
		if( menu.findItem(R.id.item_menu_options) != null )
			menu.findItem(R.id.item_menu_options).setVisible((bShow || bTapOnEmptyDate) ? false : true);
		if( menu.findItem(R.id.item_menu_categories) != null )
			menu.findItem(R.id.item_menu_categories).setVisible((bShow || bTapOnEmptyDate) ? false : true);
		if( menu.findItem(R.id.item_menu_sortby) != null )
			menu.findItem(R.id.item_menu_sortby).setVisible((bShow || bTapOnEmptyDate) ? false : true);
		if( menu.findItem(R.id.item_menu_groupby) != null )
			menu.findItem(R.id.item_menu_groupby).setVisible((bShow || bTapOnEmptyDate) ? false : true);
		if( menu.findItem(R.id.item_menu_gotodate) != null )
			menu.findItem(R.id.item_menu_gotodate).setVisible((bShow || bTapOnEmptyDate) ? false : true);
		if( menu.findItem(R.id.item_menu_show_completed) != null )
			menu.findItem(R.id.item_menu_show_completed).setVisible((bShow || bTapOnEmptyDate) ? false : true);
		// Add is hidden only when an event is selected.
		if( menu.findItem(R.id.item_menu_add) != null )
			menu.findItem(R.id.item_menu_add).setVisible((bShow && !bTapOnEmptyDate) ? false : true);
		if( menu.findItem(R.id.item_menu_today) != null )
			menu.findItem(R.id.item_menu_today).setVisible((bShow || bTapOnEmptyDate) ? false : true);
		if( menu.findItem(R.id.item_menu_fontsize) != null )
			menu.findItem(R.id.item_menu_fontsize).setVisible((bShow || bTapOnEmptyDate) ? false : true);
		if( menu.findItem(R.id.item_menu_edit_note) != null )
			menu.findItem(R.id.item_menu_edit_note).setVisible(bShow);
		
		if( menu.findItem(R.id.item_menu_show_completed) != null && App.isPlanPlus(getContext()) )
		{
			if( App.getPrefLong("calendarShowCompleted", 1) == 1 )
				menu.findItem(R.id.item_menu_show_completed).setChecked(true);
		}
		
		isTabletMode();
		if( menu.findItem(R.id.item_menu_send_event) != null )
			menu.findItem(R.id.item_menu_send_event).setVisible(false);
		
		if( menu.findItem(R.id.item_menu_createshortcut) != null )
			menu.findItem(R.id.item_menu_createshortcut).setVisible(false);
	}
	
	@Override
	protected boolean onMenuItem(int itemId)
	{
		// The ID is read before the base handler runs, so complete uses the record ID as it was
		// when the item was chosen.
		long lContextID = m_lContextRecordID;
		boolean bRetVal = super.onMenuItem(itemId);
		
		switch( itemId )
		{
		// Add is listed here so that it returns true; the base handler does the work.
		case R.id.item_menu_add:
			break;
		case R.id.item_menu_categories:
			showDialog(DIALOG_CATEGORY_FILTER);
			break;
		case R.id.item_menu_complete:
			if( lContextID > 0 )
				onComplete(lContextID);
			break;
		case R.id.item_menu_gotodate:
			onGoToDate();
			break;
		case R.id.item_menu_map_nearby:
			onMapNearby();
			break;
		case R.id.item_menu_show_completed:
			onShowCompleted();
			break;
		case R.id.item_menu_today:
			onGoToDate(getFirstDayOfWeek(Calendar.getInstance()));
			break;
		default:
			// Items not handled here return the base handler's result.
			return bRetVal;
		}
		
		return true;
	}
	
	/**
	 * Allow the user to go to a specific date
	 */
	protected void onGoToDate()
	{
		showDatePickerDialog(m_calFocus.getTimeInMillis(), new DatePickerDialogCallback()
		{
			@Override
			public void onResult(long lDate) 
			{
				// 0 means no date was picked.
				if( lDate != 0 )
				{
					onGoToDate(lDate);
				}
			}
			
		});
	}
	
	protected void onGoToDate(long lDate)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(lDate);
		onGoToDate(cal);
	}
	
	protected void onGoToDate(Calendar cal)
	{
		// clear the current pages and start over
		ClxViewPager cpView = (ClxViewPager) findViewById(R.id.viewpager);
		// The pager and the map are cleared together, so no key is left pointing at a removed
		// page.
		cpView.clearViews();
		m_mapGridViews.clear();
		
		// create the initial view pages
		m_calFocus = getFirstDayOfWeek(cal);
	
		addWeek(m_calFocus.get(Calendar.YEAR), m_calFocus.get(Calendar.MONTH), m_calFocus.get(Calendar.DAY_OF_MONTH), false);
		// The Calendar passed in is reused as scratch and overwritten from here on.
		cal.setTimeInMillis(m_calFocus.getTimeInMillis());
		cal.add(Calendar.DAY_OF_MONTH, 7);
		addWeek(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), false);
		cal.setTimeInMillis(m_calFocus.getTimeInMillis());
		cal.add(Calendar.DAY_OF_MONTH, -7);
		addWeek(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), false);

		// The pages were added without filling, and this loads all three.
		refresh();
	}
	
	protected void onShowCompleted()
	{
		ArrayList<GenericOptionList.GenericOption> aGenericOptions = TasksOptionsActivity.getShowCompletedOptions(getContext());
		long lOptionID = App.getPrefLong("calendarShowCompleted");
		// Stays -1 when the stored value matches none of the options.
		int iSelection = -1;
		
		// determine the initial selection
		for( int i = 0; i < aGenericOptions.size(); i++ )
		{
			if( aGenericOptions.get(i).m_lID == lOptionID )
			{
				iSelection = i;
				break;
			}
		}
		
		showGenericSelection(aGenericOptions, iSelection, false, new SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> sel, boolean[] bHasCheckbox, int iCheckedItemCount) 
            {
                if( sel != null && sel.size() > 0 )
                {
                    GenericOptionList.GenericOption go = (GenericOptionList.GenericOption) sel.get(0);
                    if( go != null )
                    {
                    	m_lShowCompleted = go.m_lID;
                    	App.setPrefLong("calendarShowCompleted", go.m_lID);
                    	refresh();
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
	protected void onAdd()
	{
		super.onAdd();
		
		Intent intent = new Intent(getContext(), EventActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		intent.putExtra("displayDay", getAddDate());
		String sCategory = getFirstCategoryFilter();
		// The "*" and "-" filter values are never passed on as the new event's category.
		if( sCategory != null && !sCategory.equalsIgnoreCase("*") && !sCategory.equalsIgnoreCase("-") )	
		{
			// use the filtered category unless a default category is set
			String sDefaultCategory = App.getPrefStr("defaultCategoryCalendar", "");
			if( sDefaultCategory == null || sDefaultCategory.length() == 0 )
				intent.putExtra("extraCategory", sCategory);
		}
		
		startActivityForResult(intent, EventMenuHelper.ACTIVITYRESULT_TITLEBAR_ADD);
	}
	
	@Override
	protected void onChangeDisplaySize(int iSizeID)
	{
		// The size is captured before the base call, so the check below compares against the size
		// in effect before this request.
		int iCurrentSize = m_iDisplaySizeID;
		
		super.onChangeDisplaySize(iSizeID);
		
		// if the size they selected is different than the current size
		// then pop up to ask if we should change the sizes of all the screens
		if( iCurrentSize != iSizeID )
		{
			if( App.useNewInterface(getContext()) == true )
			{
				onChangeDisplaySizeRefresh();
			}
			else
			{
				AlertDialog.Builder bldrAlert = new AlertDialog.Builder(this);
				bldrAlert.setTitle(R.string.app_name);
				bldrAlert.setMessage(R.string.change_display_size_question);
				// Yes also stores the new size for the event view and edit screens. No resizes
				// only this screen's pages.
				bldrAlert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						onChangeDisplaySizeRefresh();
						DejaLink.saveDisplaySize(EventViewActivity.class, m_iDisplaySizeID, 0);
						DejaLink.saveDisplaySize(EventActivity.class, m_iDisplaySizeID, 0);
					}
					
				});
				bldrAlert.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						onChangeDisplaySizeRefresh();
					}
					
				});
				bldrAlert.show();
			}
		}
	}
	
	protected void onChangeDisplaySizeRefresh()
	{
		Iterator iter = m_mapGridViews.values().iterator();
		while( iter.hasNext() )
		{
			EventWeekGridWeekView wvWeek = (EventWeekGridWeekView) iter.next();
			wvWeek.setDisplaySize(m_iDisplaySizeID);
		}
	}
	
	@Override
	protected void onChangeCategoryFilter(String sCategories)
	{
		super.onChangeCategoryFilter(sCategories);
		
		App.setPrefStr("calendarCategory", sCategories);
		refresh();
	}
	
	/**
	 * The record passed in was clicked/tapped so show it in the event view screen.
	 * 
	 * @param gr - record that was clicked on
	 */
	protected void onRecordClicked(EventWeekGridDayView.GridRecord gr)
	{
		// The record is opened by its internal ID, while onEdit builds an Events URI from the ID
		// it receives.
		Uri itemUri = ContentUris.withAppendedId(CL_Tables.InternalEvents.CONTENT_URI, gr.ID);
		
		Intent intent = new Intent(getContext(), EventViewActivity.class);
		intent.setData(itemUri);
		intent.setAction(Intent.ACTION_VIEW);
		startActivityForResult(intent, ACTIVITY_VIEWRECORD);
	}
	
	/**
	 * Called when the context menu is displayed for a record.
	 */
	protected void onRecordCreateContextMenu(EventWeekGridDayView.GridRecord gr, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(m_iContextMenuID, menu);
        
		// setup the default context menu values
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// tie this record to the context
		m_lContextRecordID = gr.ID;
		// -1 means the record is not tied to a list position.
		m_iContextRecordPosition = -1;
		
		// run through the menu adjustments
		adjustContextMenu(menu, acmi); 
		
		// display the alternate context menu if necessary
		displayAlternateContextMenu(menu);
		// The menu is emptied after being passed on, so none of the inflated items remain on the
		// menu handed in.
		menu.clear();
	}

	/**
	 * Called when the context menu is displayed for an empty day.
	 */
	private void onDayCreateContextMenu(Calendar cal, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		Log.d(TAG, "onDayCreateContextMenu()");
		// When an event's context is already set, it is kept and the empty day does not replace
		// it.
		if( m_lContextRecordID > 0 )
			return;
		
		// A copy of the tapped day in its own time zone, read later by getAddDate and onPaste.
		m_calContextDay = Calendar.getInstance(cal.getTimeZone());
		m_calContextDay.setTimeInMillis(cal.getTimeInMillis());
		
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(m_iContextMenuID, menu);
        
		// setup the default context menu values
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// if this was an empty date then tie this to the context
		m_lContextRecordID = -2;
		m_iContextRecordPosition = -1;
		
		// run through the menu adjustments
		adjustContextMenu(menu, acmi);    
		
		// display the alternate context menu if necessary
		displayAlternateContextMenu(menu);
		menu.clear();
	}
	
	@Override
	protected void onShowPrivate()
	{
		super.onShowPrivate();
		
		updateMaskPrivate();
		
		refresh();
	}
	
	protected void updateMaskPrivate()
	{
		Iterator iter = m_mapGridViews.keySet().iterator();
		while( iter.hasNext() )
		{
			Long valKey = (Long) iter.next();
			EventWeekGridWeekView wvWeek = m_mapGridViews.get(valKey);
			wvWeek.setMaskPrivate(m_bMaskPrivate);
		}
	}
	
	@Override
	protected String getContextMenuSelectionName()
	{
		String sLabel = "";
		
		if( App.DB != null )
		{
			Cursor cur = App.DB.getInternalEvent(m_lContextRecordID, true);
			if( cur != null )
			{
				if( cur.moveToFirst() )
				{
					// Column 11 is the subject. With masking on, a private record (column 15 equal
					// to 1) shows asterisks instead.
					sLabel = cur.getString(11);
					if( m_bMaskPrivate == true && cur.getInt(15) == 1 )
						sLabel = "*****";
				}
				
				cur.close();
			}
		}
		
		return sLabel;
	}
	
	@Override
	protected boolean onEdit(int iMask, long lId, Bundle savedInstanceState)
	{
		super.onEdit(iMask, lId, savedInstanceState);
		
		Intent intent = new Intent(this, EventActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		Uri uri = Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lId));
		intent.setData(uri);
		if( savedInstanceState != null )
			intent.putExtras(savedInstanceState);
		startActivity(intent);
		
		return true;
	}
	
	@Override
	protected void onCopy(long lID)
	{
		super.onCopy(lID);

		if( App.DB != null )
		{
			// first copy as a string to the clipboard
			String sEvents = App.DB.eventToString(lID);
			if( sEvents != null && sEvents.length() > 0 )
				App.copyToClipboard(getContext(), sEvents);

			// now move it to the secret clipboard too
			long idEvent = App.DB.getEventIdFromInternalEventId(lID);
			// false keeps the source event; onCut passes true to the same call.
			App.DB.copyEvent(idEvent, false);
		}
	}
	
	@Override
	protected void onCut(long lID)
	{
		super.onCut(lID);

    	if( App.DB != null )
		{
			// first copy as a string to the clipboard
			String sEvents = App.DB.eventToString(lID);
			if( sEvents != null && sEvents.length() > 0 )
				App.copyToClipboard(getContext(), sEvents);

			// now move it to the secret clipboard too
			long idEvent = App.DB.getEventIdFromInternalEventId(lID);
			App.DB.copyEvent(idEvent, true);
		}
	}
	
	@Override
	protected void onDelete(final long lId)
	{
		super.onDelete(lId);

		App.deleteEventConfirm(lId, this, new DejaLink.GenericCallback() 
		{
			@Override
			public void onComplete(int iResult) 
			{
				// The deletion is reported with record type 2, the same value getRecordType
				// returns.
				refresh();
				onUserDeletedRecord(2, lId);
			}
		}, m_iThemeID);
	}
	
	protected void onComplete(long lId)
	{
		if( App.DB != null )
		{
			Cursor cur = App.DB.getInternalEvent(lId, true);
			long lServerId = 0;
			boolean bComplete = true;
			
			if( cur != null )
			{
				if( cur.moveToFirst() )
				{
					// Column 1 is the server ID and column 18 the completed flag. The call below
					// sets the opposite of the current flag. Nothing happens when the record is
					// not found, because the server ID stays 0.
					lServerId = cur.getLong(1);
					bComplete = (cur.getLong(18) == 1) ? true : false;
				}
					
				cur.close();
			}

			if( lServerId != 0 )
			{
				App.completeEvent(getContext(), lServerId, lId, !bComplete);
				refresh();
			}
		}
	}
	
	@Override
	protected void onPaste()
	{
		Cursor cur = null;
		Calendar calLastPastedTime = Calendar.getInstance();
		Calendar calPasteTime = Calendar.getInstance();
		
		try
		{
			if( App.DB != null )
			{
				// The paste target day comes from the start time (column 4) of the event under the
				// context menu when there is one. Otherwise m_calContextDay keeps the day set by a
				// long press on an empty day.
				if( m_lContextRecordID > 0 )
				{
					cur = App.DB.getInternalEvent(m_lContextRecordID);
					if( cur != null )
					{
						if( cur.moveToFirst() )
						{
							if( m_calContextDay == null )
								m_calContextDay = Calendar.getInstance();
							m_calContextDay.setTimeInMillis(cur.getLong(4));
						}
							
						cur.close();
					}
				}
				
				// The copied event decides the paste hour. 24 marks an all-day copy (column 5
				// equal to 1). Any other value is that copy's start hour in the device zone.
				long lLastPasteEventId = App.DB.getCopiedEventID();
				int iLastPasteHour = -1;
				if( lLastPasteEventId > 0 )
				{
					cur = App.DB.getEvent(App.DB.getCopiedEventID());
					if( cur != null )
					{
						if( cur.moveToFirst() )
						{
							calLastPastedTime.setTimeInMillis(cur.getLong(3));
							if( cur.getLong(5) == 1 )
								iLastPasteHour = 24;
							else
								iLastPasteHour = calLastPastedTime.get(Calendar.HOUR_OF_DAY);
						}
							
						cur.close();
					}
				}

				// The copied event's length and its UTC-to-local offset are kept, so the pasted
				// copy has the same duration and the same gap between its UTC and local stamps.
				// Example: a copy running 09:00 to 10:30 gives a duration of 5,400,000 ms, so the
				// new end is the new start plus 5,400,000.
				ContentValues cv = App.DB.getCopiedEvent();
				String sOriginalTimeZone = cv.getAsString("eventTZ");
				long lEventDuration = cv.getAsLong("endTimestampUTC") - cv.getAsLong("startTimestampUTC");
				long lEventUTCOffset = cv.getAsLong("startTimestampUTC") - cv.getAsLong("startTimestampLocal");
				long lSourceStartUTC = cv.getAsLong("startTimestampUTC");
				if( sOriginalTimeZone == null || sOriginalTimeZone.length() == 0 )
					sOriginalTimeZone = TimeZone.getDefault().getID();
				
				// if all day event then use UTC
				String sNewEventTZ = sOriginalTimeZone;
		        int iYear = m_calContextDay.get(Calendar.YEAR);
		        int iMonth = m_calContextDay.get(Calendar.MONTH);
		        int iDay = m_calContextDay.get(Calendar.DAY_OF_MONTH);
				// All-day pastes go to 12:00 UTC on the target day and are flagged allDay. Timed
				// pastes keep the copy's zone and start on the hour, with minutes and seconds
				// zeroed.
				if( iLastPasteHour == 24 )
				{
					sNewEventTZ = TimeZone.getTimeZone("UTC").getID();
					calPasteTime.setTimeZone(TimeZone.getTimeZone(sNewEventTZ));
					calPasteTime.set(iYear, iMonth, iDay, 12, 0, 0);
					cv.put("allDay", 1);
				}
				else
				{
					// if the original was UTC but not marked as an all day event
					// then use the local time as the time to paste
					if( sOriginalTimeZone.equalsIgnoreCase(TimeZone.getTimeZone("UTC").getID()) )
						sOriginalTimeZone = TimeZone.getDefault().getID();
					sNewEventTZ = sOriginalTimeZone;
					calPasteTime.setTimeZone(TimeZone.getTimeZone(sNewEventTZ));
					calPasteTime.set(iYear, iMonth, iDay, iLastPasteHour, 0, 0);
					cv.put("allDay", 0);
				}
				// The six-argument set does not touch milliseconds. Without this line the paste
				// time would carry the milliseconds of the moment calPasteTime was created.
				calPasteTime.set(Calendar.MILLISECOND, 0);
				
				cv.put("startTimestampUTC", calPasteTime.getTimeInMillis());
				cv.put("endTimestampUTC", calPasteTime.getTimeInMillis() + lEventDuration);
				// Local stamps are the new UTC start minus the copy's own offset, not values
				// worked out from the new zone. Example: with an offset of 18,000,000 ms,
				// startLocal is the new UTC start minus five hours.
				cv.put("startTimestampLocal", calPasteTime.getTimeInMillis() - lEventUTCOffset);
				cv.put("endTimestampLocal", (calPasteTime.getTimeInMillis() - lEventUTCOffset) + lEventDuration);
				cv.put("eventTZ", sNewEventTZ);
				cv.put("rruleTZ", sNewEventTZ);
				
				if( cv.containsKey("rrule") == true )
				{
					String sRule = cv.getAsString("rrule");
					if( sRule != null && sRule.trim().length() > 0 )
					{
						// The recurrence rule is moved from the copy's original UTC start to the
						// new one, so a rule tied to the old date follows the pasted date.
						RecurringHelper rc = new RecurringHelper(sRule, lSourceStartUTC);
						rc.changeStartDate(cv.getAsLong("startTimestampUTC"), sNewEventTZ);
						cv.put("rrule", rc.toRRule());
					}
				}
				
				// update the modified time of the pasted event
				cv.put("modifiedHH", System.currentTimeMillis());
				App.DB.pasteEvent();
				
				refresh();
			}
		}
		catch( Exception ex )
		{
			// Any exception in the steps above is only logged; the user sees no message.
			Log.e(TAG, "onPaste()", ex);
		}
	}
	
	@Override
	protected void loadCategoryFilter()
	{
		m_sCategoryFilter = App.getPrefStr("calendarCategory", "*");
		// Every all-categories name is reduced to "*", so later checks compare against one value.
		if( isCategoryNameAllCategories(m_sCategoryFilter) == true )
			m_sCategoryFilter = "*";
	}
	
	/**
	 * This method will check if each event record has valid geocoded locations and will
	 * prompt user to geocode the locations if any of the records are missing them. 
	 * If the function returns true then the caller of this function should stop processing
	 * because they will need to wait for the callback on the prompt dialog.
	 *  
	 * @return - True if waiting for the callback to complete, False if locations are valid or user doesn't want to verify
	 */
	private boolean checkAndPromptForLocationInfo()
	{
		return checkAndPromptForLocationInfo(new CheckAndPromptForLocationFillCallback() 
		{
			@Override
			public Cursor getCursor(int iStage) 
			{
				Cursor cur = null;
				
				cur = EventsListActivity.getFillEventLocationInfoCursor();
						
				return cur;
			}

			@Override
			public void onShowMap(long optionId) 
			{
				EventsListActivity.getMapNearbyOptionRange(getContext(), optionId, new EventsListActivity.MapNearbyGetOptionRangeCallback()
				{
					@Override
					public void onResults(boolean bOptionChanged, long lStartDate, long lEndDate) 
					{
						onShowMapNearby(lStartDate, lEndDate);
					}
				});
			}

			@Override
			public void fillLocationInfo(FillLocationCallback flc) 
			{
				EventsListActivity.fillEventLocationInfo(getContext(), flc);
			}

			@Override
			public ArrayList<GenericOptionList.GenericOption> getOptions() 
			{
				return EventsListActivity.getMapNearbyOptions(getContext());
			}

			@Override
			public int getCursorCount() 
			{
				// There is a single cursor stage, which matches getCursor ignoring iStage.
				return 1;
			}

		});
	}
	
	/**
	 * Display the map
	 * 
	 * @param lStartDate - Starting date range (inclusive)
	 * @param lEndDate - Ending date range (inclusive)
	 */
	protected void onShowMapNearby(long lStartDate, long lEndDate)
	{
		ArrayList <PlacesAutocomplete.PlacesEntry> arrayEntries;
		
		arrayEntries = EventsListActivity.getNearbyEvents(getContext(), lStartDate, lEndDate);
		// A null or empty result shows a toast instead of the map.
		if( arrayEntries != null && arrayEntries.size() != 0 )
			showMapLocations(arrayEntries);
		else
			Toast.makeText(getContext(), getString(R.string.no_nearby_records_today), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Launches the map nearby screen but first checks if we have enough
	 * location info and will prompt the user, if needed, to geocode this
	 * information.
	 */
	protected void onMapNearby()
	{
		// make sure we have the location permissions first
		if( hasPermission(new String[] { "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION" }) == false )
		{
			// Once permission is granted, the method runs again and re-checks before going on.
			requestPermission(new String[] { "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION" }, new Runnable()
			{
				@Override
				public void run() 
				{
					onMapNearby();
				}
			});
		}
		else
			checkAndPromptForLocationInfo();
	}
	
	/**
	 * Get the launch intent that should be used to launch this activity.
	 * 
	 * @param cContext
	 * @return Intent to launch this activity.
	 */
    public static Intent getLaunchIntent(Context cContext)
    {
        Intent cIntent = new Intent(cContext, EventsWeekGridViewActivity.class);
        
        return(cIntent);
    }

	@Override
	public boolean onTitleBar(int iButtonID) 
	{
		return false;
	}

	@Override
	protected int getRecordType()
	{
		return 2;
	}

	@Override
	public boolean onEventMenu(int itemId) 
	{
		return false;
	}
}
