/*
 * Shows a month calendar of events, either as one grid that is refilled in place or as a pager of
 * month pages. Each page has its own grid, header buttons and week-number column, and the pages
 * are kept in date order. Every way of moving around (swipes, the header dialogs, the Today and Go
 * To Date items, restored state) sets the shared m_iYear/m_iMonth pair and then calls
 * onChangeDate, which selects or creates the matching page and starts a data build. startFillData
 * passes an EventMonthBuildObject to the base build, and onBuildInternalTableCompleted hands its
 * year and month to fillData. fillData queries events for the grid's full cell range and marks the
 * DayOfMonthInfo cells, which DayOfMonthAdapter then draws. In paged mode the months on either
 * side are added after short delays so a swipe has a page to move to.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

/**
 * Both callbacks from the implemented menu-bar and title-bar interfaces return false; all real
 * work goes through the onMenuItem, onAdd and onOptions overrides.
 */
public class EventsMonthViewActivity extends BaseActivity implements EventMenuHelper.EventMenuBar, TitleBarHelper.TitleBar {
	private static final String TAG = "EventsMonthViewActivity";
	/**
	 * Static, so every instance shares it; onCreate overwrites it from the "firstDayOfWeek"
	 * preference before any day array is built, and DayOfMonthAdapter reads it for its weekend
	 * columns.
	 */
	private static int m_iFirstDayOfWeek = Calendar.SUNDAY;
	
	// ----------------------------------------------------------------------------------
	// UI Variables
	// ----------------------------------------------------------------------------------
	private GridView m_cGridCalendar = null;
	/**
	 * The grid and buttons from here on are looked up only in the single-grid layout; in the paged
	 * layout each EventMonthPage holds its own grid and buttons instead.
	 */
	private GridView m_cGridDaysOfWeek = null;
	private Button m_cButtonMonth = null;
	private Button m_cButtonYear = null;

	/**
	 * Created only when the pager is not supported, turning swipes into
	 * onNextMonth/onPreviousMonth; stays null otherwise, which is why both touch overrides test it
	 * first.
	 */
	private GestureDetector m_gestureDetector = null;

	/**
	 * Grid cell index of the last long press, or -1 when none; onMenuItem resets it after every
	 * item, and onAdd uses it to choose the new event's day.
	 */
	protected int m_iContextMenuPos = -1;
	
	// ----------------------------------------------------------------------------------
	// Internal Variables
	// ----------------------------------------------------------------------------------
	private int m_iMonth = 0;
	/**
	 * Displayed month; m_iMonth is zero-based like Calendar.MONTH (0 to 11), so it indexes
	 * m_cMonthsOfYear directly.
	 */
	private int m_iYear = 0;
	/**
	 * Built once in onCreate with the chosen first day of the week; DayOfWeekAdapter reads it for
	 * every header cell.
	 */
	private DayOfWeekInfo[] m_cDaysOfWeek = null;
	/**
	 * Cells of the single-grid month, weeks times seven entries, including the leading and
	 * trailing days of the months on either side.
	 */
	private DayOfMonthInfo[] m_cDaysOfMonth = null;
	private MonthOfYearInfo[] m_cMonthsOfYear = null;

	/**
	 * Rows per month grid: 6 by default, 5 when isTabletMode reports true; onCreate and
	 * onChangeDisplaySize set it before the cell arrays are built.
	 */
	private int m_iWeeksPerMonth = 6;
	
	// ----------------------------------------------------------------------------------
	// View Pager Variables
	// ----------------------------------------------------------------------------------
	protected ArrayList<EventMonthPage> m_arrayMonthPages = new ArrayList<EventMonthPage>(); 
	
	/**
	 * The intent data's last path segment must parse as a number of milliseconds; a value of 0, or
	 * no data at all, leaves the current month selected.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Calendar calendarCurrent = Calendar.getInstance();
		Uri uri = getIntent().getData();
		Date date = null;
		
		// Read before the day arrays are built, because DayOfWeekInfo.getAll and
		// DayOfMonthInfo.getAll both take it as the start of each week.
		m_iFirstDayOfWeek = (int)App.getPrefLong("firstDayOfWeek", Calendar.SUNDAY);

		// Android requires window features to be requested before content is set, and
		// initializeView calls setContentView further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (uri != null) {
			long lDate = Long.parseLong(uri.getLastPathSegment());
			if (lDate != 0) date = new Date(lDate);
		}
		
		if (date != null) {
			calendarCurrent.setTime(date); 
			// Only the year and month are used later, so the day is pinned to 1; a date on the
			// 31st simply becomes the 1st of the same month.
			calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
		}
		
		m_iYear = calendarCurrent.get(Calendar.YEAR);
		m_iMonth = calendarCurrent.get(Calendar.MONTH); 
		
		// tablet mode shows 5 weeks per month
		if (isTabletMode() == true) {
			m_iWeeksPerMonth = 5;
		}
		
		// Month names are needed in both layouts, but the single grid's cells are built only here;
		// in paged mode addMonthPage builds cells for each page.
		m_cDaysOfWeek = DayOfWeekInfo.getAll(7, m_iFirstDayOfWeek, false, null);
		m_cMonthsOfYear = MonthOfYearInfo.getAll();
		if (supportsClxViewPager() == false) {
			m_cDaysOfMonth = DayOfMonthInfo.getAll(m_iYear, m_iMonth, m_iFirstDayOfWeek, m_iWeeksPerMonth);
		}
		
		if (supportsClxViewPager() == false) {
			// The listener maps swipes to next and previous month; the anonymous callbacks run on
			// the UI thread and change m_iYear/m_iMonth directly.
			m_gestureDetector = new GestureDetector(this, new GenericGestureListener(getContext(), new GenericGestureListener.GestureListener() {
				@Override public void onNext() {
					onNextMonth();
				}
	
				@Override public void onPrevious() {
					onPreviousMonth();
				}
			}));
		}
				
		// If App.initialize fails on an encrypted database, the view is still built so the
		// password prompt has a screen behind it, and onCreate returns before m_iContextMenuID is
		// set.
		if (App.initialize(this) == false) {
			// an encrypted database needs the password before it can be opened
			if (ClSqlDatabase.useEncryption(getContext()) == true) {
				initializeView();
				verifyEncryptionPassword();
				
				return;
			}	
			
			// finish() only schedules the close, so the log and toast after it still run before
			// onCreate returns.
			finish();
			
			Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
			DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available)); 
			
			return;
		}

		initializeView();
		// Set only on the successful start path; the grid context-menu listeners inflate this
		// resource id.
		m_iContextMenuID = R.menu.event_month_context;		
	}
	
	/**
	 * Rebuilds the whole content view; onCreate, onChangeDisplaySizeRefresh and
	 * onChangeCategoryFilter call it, so any per-view state (pages, button listeners) has to be
	 * recreated here each time.
	 */
	@Override protected void initializeView() {
		super.initializeView();

		boolean bTabletMode = isTabletMode();
		
		if (supportsClxViewPager() == true) {
			setContentView(R.layout.event_month_view2);
			
			// setContentView creates a fresh pager with no pages, so old EventMonthPage entries
			// would point at discarded views; clearing lets addMonthPage start again from the
			// current month.
			m_arrayMonthPages.clear();
			
		} else {
			setContentView(R.layout.event_month_view);			
		}

		ClxViewPager cViewPager = (ClxViewPager)findViewById(R.id.viewpager);
		
		setTitle(R.string.calendar);
		
		if (supportsClxViewPager() == false) {
			// The stored value 0 turns this on; it reaches DayOfMonthAdapter as
			// bColorOnBackground, where event lines are drawn on a filled color background instead
			// of in colored text.
			boolean bUseCategoryColors = App.getPrefLong(getContext(), "calendarMonthViewCategoryColors") == 0L;

			m_cGridCalendar = (GridView)findViewById(R.id.GridViewCalendar);	
			m_cGridDaysOfWeek = (GridView)findViewById(R.id.GridViewDaysOfWeek);
	
			m_cGridDaysOfWeek.setAdapter(new DayOfWeekAdapter(this));
			m_cGridCalendar.setAdapter(new DayOfMonthAdapter(this, m_iThemeID, bTabletMode, m_cDaysOfMonth, m_iYear, m_iMonth, bUseCategoryColors));
			
			if (App.useNewInterface(getContext()) == true) {
				findViewById(R.id.LinearLayoutDateNewInterface).setVisibility(View.VISIBLE);
				findViewById(R.id.LinearLayoutDate).setVisibility(View.GONE);
	
				m_cButtonMonth = (Button)findViewById(R.id.ButtonMonthNewInterface);	
				m_cButtonYear = (Button)findViewById(R.id.ButtonYearNewInterface);
	
				// the text color contrasts with the day header background
				m_cButtonMonth.setTextColor(ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground) ? 0xFFFFFFFF : 0xFF000000);
				m_cButtonYear.setTextColor(ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground) ? 0xFFFFFFFF : 0xFF000000);
	
			} else {
				findViewById(R.id.LinearLayoutDateNewInterface).setVisibility(View.GONE);
				findViewById(R.id.LinearLayoutDate).setVisibility(View.VISIBLE);
	
				m_cButtonMonth = (Button)findViewById(R.id.ButtonMonth);	
				m_cButtonYear = (Button)findViewById(R.id.ButtonYear);			
			}

			// The year is shown as plain digits, and the month name comes from m_cMonthsOfYear,
			// which getAll fills in calendar order, so the zero-based month is a valid index.
			m_cButtonYear.setText(Integer.toString(m_iYear));
			m_cButtonMonth.setText(m_cMonthsOfYear[m_iMonth].m_sName);
					
			if (isTabletMode() == true) {
				if (App.GetSdkVersion() < 14) {	
					m_cButtonYear.setBackgroundResource(android.R.drawable.btn_default_small);
					m_cButtonMonth.setBackgroundResource(android.R.drawable.btn_default_small);
				}
				
				// In tablet mode the grid takes the full parent height so the rows can grow to
				// show event text lines.
				m_cGridCalendar.getLayoutParams().height = LayoutParams.FILL_PARENT;
			}
		}
		
		if (supportsClxViewPager() == false) {
			((ClxGridView)m_cGridCalendar).setOnSizeChangedListener(new ClxGridView.OnSizeChangedListener() {
				@Override public void onSizeChanged(int width, int height, int oldw, int oldh) {
					// Only growth triggers a new row-height calculation; when the grid shrinks,
					// the adapter keeps the larger row height it already has.
					if (height > oldh) {
						((DayOfMonthAdapter)m_cGridCalendar.getAdapter()).setGridViewHeight(height);
						m_cGridCalendar.invalidateViews();				
					}
				}
			});
						
			m_cButtonMonth.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					// The dialog lists all twelve MonthOfYearInfo entries; on a non-cancelled
					// dismiss only the month changes and the displayed year is kept.
					GenericOptionList aList = new GenericOptionList(EventsMonthViewActivity.this, m_cMonthsOfYear, getDialogTheme());
					
					aList.setOnDismissListener(new OnDismissListener() {
						@Override public void onDismiss(DialogInterface dialog) {
							GenericOptionList aList = (GenericOptionList)dialog;

							if (aList.m_bCanceled == false) { 
								m_iMonth = ((MonthOfYearInfo)aList.m_oResult).m_iMonth;
								onChangeDate();
							}
						}
					});
					
					aList.show();				
				}
			});
	
			m_cButtonYear.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					// Offers eleven years centred on the displayed one: for year Y the list runs
					// from Y-5 through Y+5.
					Integer[] iYears = new Integer[11];
					for (int ix=0; ix < iYears.length; ix++) {
						iYears[ix] = (m_iYear-5) + ix;
					}
					
					GenericOptionList aList = new GenericOptionList(EventsMonthViewActivity.this, iYears, getDialogTheme());
					
					aList.setOnDismissListener(new OnDismissListener() {
						@Override public void onDismiss(DialogInterface dialog) {
							GenericOptionList aList = (GenericOptionList)dialog;

							if (aList.m_bCanceled == false) { 
								m_iYear = (Integer)aList.m_oResult;
								onChangeDate();
							}
						}
					});
					
					aList.show();				
				}
			});		
			
			m_cGridCalendar.setOnItemClickListener(new OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
					// The clicked cell may belong to the previous or next month, so its own year,
					// month and day are used, set to local midnight with milliseconds cleared.
					Calendar calendarClicked = Calendar.getInstance();
					calendarClicked.set(m_cDaysOfMonth[which].m_iYear, m_cDaysOfMonth[which].m_iMonth, m_cDaysOfMonth[which].m_iDay, 0, 0, 0);
					calendarClicked.set(Calendar.MILLISECOND, 0);
					
					long lStartTime = calendarClicked.getTime().getTime();
		
					Intent intent = new Intent(EventsMonthViewActivity.this, EventsWeekViewActivity.class);
					intent.putExtra("DAYVIEW", true);
					intent.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lStartTime)));
					startActivity(intent);		
					// The week view is opened in day mode for that midnight, passed as
					// milliseconds appended to the events URI, and this activity closes so the day
					// view replaces it.
					finish();
				}
			});			
			
			m_cGridCalendar.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
		        @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		        	// The menu is inflated only so adjustContextMenu can update its items and
		        	// displayAlternateContextMenu can read them; clearing it afterwards leaves the
		        	// platform context menu with no items.
		        	getMenuInflater().inflate(m_iContextMenuID, menu);
		        	AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
		        	
		        	m_iContextMenuPos = info.position;
		        	
		    		adjustContextMenu(menu, info);
		        	displayAlternateContextMenu(menu);		        	
		        	
		        	menu.clear();
		        }
		    });	
		}
		
		if (supportsClxViewPager() == true) {
			cViewPager.setOnPageChangedListener(new ClxViewPager.OnPageChangedListener() {
				@Override public void onPageChanged(final int iPageIndex) {
					// The page list and the pager are kept in the same order, so the pager's index
					// can look up the page directly; an index past the list is ignored.
					if (iPageIndex >= m_arrayMonthPages.size()) return;
					
					EventMonthPage cMonthPage = m_arrayMonthPages.get(iPageIndex);
					if (cMonthPage == null) return;
					
					// If the caller has selected a page we already have, check to see if we have the
					// previous or next pages created, if not create them
					m_iYear = cMonthPage.m_iYear;
					m_iMonth = cMonthPage.m_iMonth;
	
					Log.d(TAG, "onPageChanged(" + iPageIndex + ") Year: " + m_iYear + " Month: " + m_iMonth);
					
					// Passing m_iMonth-1 or m_iMonth+1 works across year ends, because
					// getMonthPageIndex folds -1 into December of the year before and 12 into
					// January of the year after.
					if (getMonthPage(m_iYear, m_iMonth-1) != null && getMonthPage(m_iYear, m_iMonth+1) != null) {
						// both the next and previous pages are already created, all is good
					} else {
						// delay a bit and create the next/prev pages
						m_handler.postDelayed(new Runnable() {
							@Override public void run() {
								// The runnable reads m_iYear/m_iMonth when it runs, not when it
								// was posted, so after a quick second swipe it builds the
								// neighbours of the newest page.
								if (getMonthPage(m_iYear, m_iMonth-1) == null) addMonthPage(m_iYear, m_iMonth-1);
								if (getMonthPage(m_iYear, m_iMonth) == null) addMonthPage(m_iYear, m_iMonth);
								if (getMonthPage(m_iYear, m_iMonth+1) == null) addMonthPage(m_iYear, m_iMonth+1);
								
								// reselect the current page
								ClxViewPager cViewPager = (ClxViewPager)findViewById(R.id.viewpager);
								// Adding a month before the current page moves the current page's
								// index; with March at index 0, adding February puts March at 1,
								// so the index is looked up again before reselecting.
								cViewPager.selectPageView(getMonthPageIndex(m_iYear, m_iMonth), false);
							}
						}, 200);
					}
				}
			});				
		}
		
		// The menu bar and title bar are added to the freshly set layout on every call, since
		// setContentView discarded the earlier ones.
		EventMenuHelper.addMenuBar(this, (RelativeLayout)findViewById(R.id.RelativeLayoutMain), 3, this);
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 2);
		initContextMenu();
		
		// A long press on either container opens a context menu; onOptions also opens the one on
		// RelativeLayoutMain when no alternate items exist.
		registerForContextMenu(findViewById(R.id.LinearLayoutRelativeChildren));
		registerForContextMenu(findViewById(R.id.RelativeLayoutMain));
		
		if (supportsClxViewPager() == true) {
			// Only the current month is built right away so the screen appears quickly; the months
			// on either side follow one second later.
			addMonthPage(m_iYear, m_iMonth);
			
			// delay a bit and create the next/prev pages
			m_handler.postDelayed(new Runnable() {
				@Override public void run() {
					// addMonthPage folds -1 and 12 into the next year, and it returns -1 without
					// change when the page already exists, for example when onPageChanged created
					// it first.
					addMonthPage(m_iYear, m_iMonth-1);
					addMonthPage(m_iYear, m_iMonth+1);
				}
			}, 1000);
		}
		
		// Category info is set up after the view exists, because the filter button is placed into
		// LinearLayoutCategory of the new layout.
		initializeCategoryInfoArray();
		setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
	}
	
	/**
	 * The gesture detector only sees events that the base handling did not consume.
	 */
	@Override public boolean onTouchEvent(MotionEvent event) {
		boolean bResult = super.onTouchEvent(event);

		if (bResult == false && m_gestureDetector != null) {
			bResult = m_gestureDetector.onTouchEvent(event);
		}
		
		return bResult;
	}

	/**
	 * Every touch goes to the detector before any child view; an event the detector reports as
	 * handled is not dispatched to the children at all.
	 */
	@Override public boolean dispatchTouchEvent(MotionEvent event) {
		boolean bResult = m_gestureDetector != null ? m_gestureDetector.onTouchEvent(event) : false;

		if (bResult == false) {
		    bResult = super.dispatchTouchEvent(event);
		}
		
	    return bResult;
	}
	
	// ------------------------------------------------------------------------------------------------
	//
	// MONTH Navigation and Fill Data 
	//
	// ------------------------------------------------------------------------------------------------
	private void onNextMonth() {
		// Wraps from December into January of the next year: month 11 becomes 12, which is past
		// 11, so it resets to 0 and the year goes up by one.
		m_iMonth++;
		
		if (m_iMonth > 11) {
			m_iMonth = 0;
			m_iYear++;
		}

		onChangeDate();
	}
	
	private void onPreviousMonth() {
		// Wraps from January back into December of the year before: month 0 becomes -1, so it is
		// set to 11 and the year goes down by one.
		m_iMonth--;
		
		if (m_iMonth < 0) {
			m_iMonth = 11;
			m_iYear--;
		}

		onChangeDate();
	}
	
	/**
	 * Every change of year or month ends here; it brings the display in line with m_iYear/m_iMonth
	 * and starts a fresh data build for the month.
	 */
	private void onChangeDate() {
		if (supportsClxViewPager() == true) {
			// if the month we are on does not already exist, create it
			ClxViewPager cViewPager = (ClxViewPager)findViewById(R.id.viewpager);
			// A month reached by the dialogs or Go To Date can be far from the existing pages, so
			// it is added in its sorted place when missing.
			int iPageIndex = getMonthPageIndex(m_iYear, m_iMonth);
			
			if (iPageIndex < 0) {
				iPageIndex = addMonthPage(m_iYear, m_iMonth);			
			}

			// show the current page
			cViewPager.selectPageView(iPageIndex, false);
			startFillData(m_iYear, m_iMonth);
			
		} else {
			m_cButtonYear.setText(Integer.toString(m_iYear));		        	
			m_cButtonMonth.setText(m_cMonthsOfYear[m_iMonth].m_sName);

			// In the single grid the cells are rebuilt for the new month, and the row heights are
			// worked out again before the refill.
			m_cDaysOfMonth = DayOfMonthInfo.getAll(m_iYear, m_iMonth, m_iFirstDayOfWeek, m_iWeeksPerMonth);
			((DayOfMonthAdapter)m_cGridCalendar.getAdapter()).recalculateHeight();

			startFillData();			
		}
	}
	
	/**
	 * In paged mode every page created so far is rebuilt, since a change in filter or data affects
	 * them all, not just the visible month.
	 */
	private void startFillData() {
		if (supportsClxViewPager() == true) {
			for (EventMonthPage cMonthPage : m_arrayMonthPages) {
				startFillData(cMonthPage.m_iYear, cMonthPage.m_iMonth);
			}
			
		} else {
			startFillData(m_iYear, m_iMonth);			
		}
	}
	
	/**
	 * Queues a build for one month; the EventMonthBuildObject carries the year and month through
	 * to onBuildInternalTableCompleted, which casts it back to pick the page to fill.
	 */
	private void startFillData(int iYear, int iMonth) {
		Calendar calendar = Calendar.getInstance();
		
		// determine the start time of the first day on the current month
		calendar.set(iYear, iMonth, 1, 0, 0, 0);
		// The milliseconds stay 0 for the end time as well, because the later set call does not
		// touch them.
		calendar.set(Calendar.MILLISECOND, 0);
		long lStartTime = calendar.getTime().getTime();
		
		// determine the end time on the end date of the current month
		calendar.set(iYear, iMonth, calendar.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
		// getActualMaximum is evaluated before the second set call, while the calendar still holds
		// day 1 of the target month, so a 30-day month ends on the 30th at 23:59:59.
		long lEndTime = calendar.getTime().getTime();

		// The range covers only the month itself, while fillData later queries the wider range of
		// the grid cells.
		startBuildInternalTable(lStartTime, lEndTime, 0, 0, new EventMonthBuildObject(iYear, iMonth));
	}
	
	/**
	 * Runs once the build completes: it picks the cells of the requested month, reads its events
	 * and marks each matching cell, then tells the grid to redraw.
	 */
	private void fillData(int iYear, int iMonth) {
		Calendar calendarTemp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar calendarTime = Calendar.getInstance();		
		DayOfMonthInfo[] cDaysOfMonth = null;
		EventMonthPage cMonthPage = null;		

		if (supportsClxViewPager() == true) {
			cMonthPage = getMonthPage(iYear, iMonth);
			// The page may be gone when the build completes, for example after initializeView
			// cleared the page list, so the result is dropped.
			if (cMonthPage == null) return;
			cDaysOfMonth = cMonthPage.m_cDaysOfMonth;
			
		} else {
			cDaysOfMonth = m_cDaysOfMonth;						
		}
		
		boolean bTabletMode = isTabletMode();

		// The query's start bound is local midnight of the first cell. The end bound is local
		// midnight of the day after the last cell.
		calendarTemp.set(cDaysOfMonth[0].m_iYear, cDaysOfMonth[0].m_iMonth, cDaysOfMonth[0].m_iDay, 0, 0, 0);
		calendarTemp.set(Calendar.MILLISECOND, 0);
		
		calendarTime.set(cDaysOfMonth[0].m_iYear, cDaysOfMonth[0].m_iMonth, cDaysOfMonth[0].m_iDay, 0, 0, 0);
		calendarTime.set(Calendar.MILLISECOND, 0);
    	// Start bound in local time: midnight of the first cell, which can fall in the previous
    	// month.
    	long lStartDate = calendarTime.getTimeInMillis();
		
		calendarTemp.set(cDaysOfMonth[cDaysOfMonth.length-1].m_iYear, cDaysOfMonth[cDaysOfMonth.length-1].m_iMonth, cDaysOfMonth[cDaysOfMonth.length-1].m_iDay, 0, 0, 0);
		calendarTemp.add(Calendar.DATE, 1);

		calendarTime.set(cDaysOfMonth[cDaysOfMonth.length-1].m_iYear, cDaysOfMonth[cDaysOfMonth.length-1].m_iMonth, cDaysOfMonth[cDaysOfMonth.length-1].m_iDay, 0, 0, 0);
		calendarTime.add(Calendar.DATE, 1);
    	// End bound: local midnight of the day after the last cell; with the last cell on the 6th,
    	// the range ends at the start of the 7th.
    	long lEndDate = calendarTime.getTimeInMillis();

		// Entry lists are emptied before rebuilding so a refill does not duplicate entries.
		for (int ix=0; ix < cDaysOfMonth.length; ix++) {
			cDaysOfMonth[ix].m_listObjects.clear();
		}
		
    	Cursor rsCursor = null;
    	
    	boolean bHideDefaultCategory = !m_bHidePrivate;
    	long lShowCompleted = App.getPrefLong("calendarShowCompleted");
    	
    	// With no database no cursor is read, and the adapter is still notified below.
    	if (App.DB != null) rsCursor = App.DB.getInternalEvents(getCategoryFilter(), lStartDate, lEndDate, bHideDefaultCategory, lShowCompleted);
        if (rsCursor != null) {
        	// The loop variables are reused for each row; iLastDay remembers the previous row's
        	// day-of-month for the skip test.
        	int iLastDay = 0;
        	boolean bAllday = false;
        	long lStartTime = 0;
        	long lEndTime = 0;
        	int iColor = 0;
        	boolean bIsPrivate = false;
        	boolean bIsComplete = false;
        	String sDescription = "";
        	
        	// Each row is read by column index; the time in column 2 alone decides which cell the
        	// row lands in.
        	if (rsCursor.moveToFirst() == true) { 
	        	do {
	            	long lTime = rsCursor.getLong(2);
	            	iColor = rsCursor.getInt(8);
	            	sDescription = rsCursor.getString(11);
	            	bAllday = rsCursor.getInt(6) == 1;
	            	lStartTime = rsCursor.getLong(4);
	            	lEndTime = rsCursor.getLong(5);
	            	bIsComplete = rsCursor.getLong(18) == 1;
	            	
	            	// calendarTime uses the default time zone, so the row's local day, month and
	            	// year pick the cell.
	            	calendarTime.setTimeInMillis(lTime);
	            	
					int iDay = calendarTime.get(Calendar.DAY_OF_MONTH);
					int iEventMonth = calendarTime.get(Calendar.MONTH);
					int iEventYear = calendarTime.get(Calendar.YEAR);
					bIsPrivate = rsCursor.getInt(15) == 1;
					
					// only the first event of a day marks the cell, unless tablet mode lists every entry
					if (iDay == iLastDay && bTabletMode == false) continue;
					
					// determine which of the month cells this entry should be displayed in
					for (int ix=0; ix < cDaysOfMonth.length; ix++) {
						// The scan matches day and month against each cell; cells with the same
						// day in a neighbouring month do not match because the month must agree.
						if (iDay == cDaysOfMonth[ix].m_iDay && iEventMonth == cDaysOfMonth[ix].m_iMonth) {
							// no color: use white
							if (iColor == 0) iColor = Color.rgb(255, 255, 255);
							
							// map gray to green
							if (iColor == Color.rgb(126, 126, 126)) iColor = Color.rgb(125, 218, 175);
							
							// In tablet mode every row on a day updates this, so the cell ends up
							// with the color of the last matching row; otherwise only the first
							// row of the day sets it.
							cDaysOfMonth[ix].m_bHasRecord = true;
							cDaysOfMonth[ix].m_iColor = iColor;
							
							// Only tablet mode keeps per-event details; the other mode needs just
							// the cell's flag and color.
							if (bTabletMode == true) {
								EventInfo eventInfo = new EventInfo();
								
								eventInfo.m_sDescription = sDescription;
								eventInfo.m_lStartTime = lStartTime;
								eventInfo.m_lEndTime = lEndTime;
								eventInfo.m_bAllday = bAllday;
								eventInfo.m_iColor = iColor;
								eventInfo.m_bIsPrivate = bIsPrivate;
								eventInfo.m_bIsComplete = bIsComplete;
								
								cDaysOfMonth[ix].m_listObjects.add(eventInfo);
								
								// The entry is already in the list, and because the list holds the
								// same object, trimming here still changes what the cell shows.
								if (eventInfo.m_sDescription != null) eventInfo.m_sDescription = eventInfo.m_sDescription.trim();
							}
							
							break;
							
						} else {
							// The scan stops early once a cell is later than the event; this
							// relies on the cells being in date order, so when an event falls on
							// the 3rd the scan ends at the cell for the 4th.
							if ((cDaysOfMonth[ix].m_iYear == iEventYear && cDaysOfMonth[ix].m_iMonth == iEventMonth && cDaysOfMonth[ix].m_iDay > iDay) ||
									(cDaysOfMonth[ix].m_iYear == iEventYear && cDaysOfMonth[ix].m_iMonth > iEventMonth) ||
									cDaysOfMonth[ix].m_iYear > iEventYear) {
								break;
							}
						}
					}
					
					// Recorded after the scan so the next row can be compared with this one's day.
					iLastDay = iDay;
				} while (rsCursor.moveToNext() == true);
        	}
        	
        	// The cursor is closed before sorting, since the sort works only on EventInfo objects
        	// already copied out.
        	rsCursor.close();
			
        	// sort each day's entries so the overflow works properly
        	for (int ix=0; ix < cDaysOfMonth.length; ix++) {
        		// The adapter shows only the first MAX_ENTRIES items per cell, so this order
        		// (all-day first, then start time, then description) decides which events stay
        		// visible.
        		Collections.sort(cDaysOfMonth[ix].m_listObjects, new Comparator<Object>() {
					@Override public int compare(Object object1, Object object2) {
        				EventInfo e1 = (EventInfo)object1;
        				
						return e1.compare(e1, (EventInfo)object2);
					}
        		});	
        	}
        }
        
        // Only the adapter of the page that was filled is notified, so other pages keep their
        // current contents.
        if (supportsClxViewPager() == true) {
        	((BaseAdapter)cMonthPage.m_cGridCalendar.getAdapter()).notifyDataSetChanged();
        	
        } else {      
	        ((BaseAdapter)m_cGridCalendar.getAdapter()).notifyDataSetChanged();
        }
	}

	/**
	 * Refills after the add form returns whatever the result code, since a new event may fall in
	 * any page built so far.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data); 

	    if (requestCode == EventMenuHelper.ACTIVITYRESULT_TITLEBAR_ADD) { 
	    	startFillData();			    	
	    }
	}

	/**
	 * Gives the default time for a new event: now, or in another month the middle of that month,
	 * with minutes, seconds and milliseconds cleared and the hour kept.
	 */
	@Override public long getAddDate() {
    	Calendar calendarNow = Calendar.getInstance();

    	int iNowYear = calendarNow.get(Calendar.YEAR);
    	int iNowMonth = calendarNow.get(Calendar.MONTH);
    	
    	// Any displayed month other than the current one moves the date; the month must match in
    	// both year and month.
    	if (iNowYear != m_iYear || iNowMonth != m_iMonth) {
    		// The day is set to 1 first so the month change cannot roll over; on the 31st, moving
    		// to a 30-day month would otherwise land in the month after it.
    		calendarNow.set(Calendar.DAY_OF_MONTH, 1);
    		calendarNow.set(Calendar.YEAR, m_iYear);
    		calendarNow.set(Calendar.MONTH, m_iMonth);
    		// Picks the middle day by integer division: 31/2 gives the 15th, 28/2 the 14th.
    		calendarNow.set(Calendar.DAY_OF_MONTH, calendarNow.getActualMaximum(Calendar.DAY_OF_MONTH)/2);
    	}

    	// The hour of the current time is kept, so a new event starts at the current whole hour on
    	// that day.
    	calendarNow.set(Calendar.MINUTE, 0);
    	calendarNow.set(Calendar.SECOND, 0);
    	calendarNow.set(Calendar.MILLISECOND, 0);

    	return calendarNow.getTimeInMillis();		
	}

	/**
	 * Event actions use the same date as a new event: the current time or the middle of the
	 * displayed month.
	 */
	@Override public long getEventDate() {
    	return getAddDate();				
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.event_view_menu, menu);
		
		return true;
	}

	/**
	 * The base result is ignored; the value returned comes from onMenuItem.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		return onMenuItem(item.getItemId());
	}
	
	/**
	 * Handles menu items for this view after the base handler; items not listed keep the base
	 * result.
	 */
	@Override protected boolean onMenuItem(int iItemID) {
		boolean bResult = super.onMenuItem(iItemID);
		
		switch (iItemID) {
			case R.id.item_menu_today:
				Calendar calendarNow = Calendar.getInstance();
				
				m_iYear = calendarNow.get(Calendar.YEAR);
				m_iMonth = calendarNow.get(Calendar.MONTH);
				
				onChangeDate();
				bResult = true;				
				break;

			case R.id.item_menu_gotodate:
				onGoToDate();
				break;

			case R.id.item_menu_map_nearby:
				onMapNearby();
				bResult = true;				
				break;

			case R.id.item_menu_show_completed:
				onShowCompleted();	
				break;

			case R.id.item_menu_categories:
				showDialog(DIALOG_CATEGORY_FILTER);
				bResult = true;				
				break;
		}			

		// The reset comes after super.onMenuItem, so handling there still sees the long-pressed
		// cell; later actions fall back to getAddDate.
		m_iContextMenuPos = -1;
		
		return bResult;
	}

	/**
	 * Opens the event form in insert mode, preset to the long-pressed day or the default add date,
	 * and to the filtered category when one applies.
	 */
	@Override protected void onAdd() {
		super.onAdd();
		
		Intent intentInsert = new Intent(this, EventActivity.class);
		DayOfMonthInfo[] cDaysOfMonth;
		
		intentInsert.setAction(Intent.ACTION_INSERT);
		
		if (supportsClxViewPager() == true) {
			cDaysOfMonth = getMonthPage(m_iYear, m_iMonth).m_cDaysOfMonth;
			
		} else {
			cDaysOfMonth = m_cDaysOfMonth;			
		}
		
		// A long-pressed cell is used only while its index is inside the current cell array, so a
		// stale index from another page or month length is not used.
		if (m_iContextMenuPos >= 0 && cDaysOfMonth != null && m_iContextMenuPos < cDaysOfMonth.length) {
			Calendar calendarSelectedDay = Calendar.getInstance();
			calendarSelectedDay.set(cDaysOfMonth[m_iContextMenuPos].m_iYear, cDaysOfMonth[m_iContextMenuPos].m_iMonth, cDaysOfMonth[m_iContextMenuPos].m_iDay, 0, 0, 0);
			
			// The chosen cell's date at local midnight becomes the form's display day, even when
			// the cell is in an adjacent month.
			intentInsert.putExtra("displayDay", calendarSelectedDay.getTimeInMillis());

		} else {
	    	intentInsert.putExtra("displayDay", getAddDate());			
		}
		
    	// if we are filtering by a category that is not all or none, inform the add form of this category
    	String sCategory = this.getFirstCategoryFilter();
    	if (sCategory != null && !sCategory.equalsIgnoreCase("*") && !sCategory.equalsIgnoreCase("-")) {
    		String sDefaultCategory = App.getPrefStr("defaultCategoryCalendar", "");
    		
    		// only override the category if they do not have a default category set
    		if (sDefaultCategory == null || sDefaultCategory.length() == 0) intentInsert.putExtra("extraCategory", sCategory);	    		
    	}
				
		// The request code is the one onActivityResult watches for to trigger a refill.
		startActivityForResult(intentInsert, EventMenuHelper.ACTIVITYRESULT_TITLEBAR_ADD);
	}

	/**
	 * With alternate context items, options go to the events options screen; otherwise the main
	 * layout's context menu is opened, which initializeView registered.
	 */
	@Override protected void onOptions() {
		super.onOptions();
		if (m_arrayAlternateContextItems != null) {			
			Intent aIntent = new Intent(EventsMonthViewActivity.this, EventsOptionsActivity.class);	
			startActivity(aIntent);
			
		} else {
			openContextMenu(findViewById(R.id.RelativeLayoutMain));
		}					
	}
	
	@Override protected void onResume() {
		super.onResume();
		
		// Nothing is recorded or refreshed without an open database, which is the case while an
		// encrypted database still waits for its password.
		if (App.DB == null) return;		
		
		App.setPrefLong("eventLastView", 3L);
		App.setPrefStr("lastScreen", EventsMonthViewActivity.class.getName());
		
		if (m_iYear == 1969) {
	    	Calendar calendarCurrent = Calendar.getInstance();

			m_iYear = calendarCurrent.get(Calendar.YEAR);
			m_iMonth = calendarCurrent.get(Calendar.MONTH);
		}
					
		// Paged mode fills each page as it is added, so only the single grid needs a refresh here.
		if (supportsClxViewPager() == false) {
			onChangeDate();
		}
	}

	/**
	 * Pairs with startFillData(int, int): the object passed there comes back here and chooses the
	 * month to fill.
	 */
	@Override protected void onBuildInternalTableCompleted(int iBuildFlags, Object oBuildObject) {
		super.onBuildInternalTableCompleted(iBuildFlags, oBuildObject);
		
		EventMonthBuildObject cBuildObject = (EventMonthBuildObject)oBuildObject;
		fillData(cBuildObject.m_iYear, cBuildObject.m_iMonth);
	}
	
	/**
	 * Opens a date picker that starts on the first day of the displayed month.
	 */
	protected void onGoToDate() {
    	Calendar calendar = Calendar.getInstance();
    	// The day goes to 1 before month and year change, so on the 31st the month cannot roll
    	// forward.
    	calendar.set(Calendar.DAY_OF_MONTH, 1);
    	calendar.set(Calendar.MONTH, m_iMonth);
    	calendar.set(Calendar.YEAR, m_iYear);
    	
    	showDatePickerDialog(calendar.getTimeInMillis(), new DatePickerDialogCallback() {
    		@Override public void onResult(long lTime) {
    			// A result of 0 is treated as no choice.
    			if (lTime != 0) onGoToDate(lTime);
    		}    					
    	});
	}
	
	/**
	 * Only the year and month of the picked time are kept; the day is ignored because the view
	 * shows whole months.
	 */
	protected void onGoToDate(long lTime) {
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(lTime);

    	m_iYear = calendar.get(Calendar.YEAR);
    	m_iMonth = calendar.get(Calendar.MONTH);
    	
		onChangeDate();
	}
	
	@Override protected Utility.SpinnerItem[] getFontSizes() {
    	return super.getFontSizes();
	}
	
	@Override protected void onChangeDisplaySize(int iDisplaySizeID) {
		// Captured before super.onChangeDisplaySize, which is expected to store the new size in
		// m_iDisplaySizeID, so the two can be compared.
		int iPreviousSizeID = m_iDisplaySizeID;
		
		super.onChangeDisplaySize(iDisplaySizeID);
		
		if (iPreviousSizeID != iDisplaySizeID) {
			if (App.useNewInterface(getContext()) == true) {
				onChangeDisplaySizeRefresh();
				
			} else {
				// The old interface asks first; Yes also stores the size for the event view and
				// event form screens, and No changes only this view.
				AlertDialog.Builder aAlert = new AlertDialog.Builder(this);

				aAlert.setTitle(R.string.app_name);           
				aAlert.setMessage(R.string.change_display_size_question);
	
				aAlert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {			        	
				    public void onClick(DialogInterface dialog, int whichButton) {
						onChangeDisplaySizeRefresh();						
						
						DejaLink.saveDisplaySize(EventViewActivity.class, m_iDisplaySizeID, 0);
						DejaLink.saveDisplaySize(EventActivity.class, m_iDisplaySizeID, 0);
	
				    }
				});
				
				aAlert.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {			        	
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	onChangeDisplaySizeRefresh();
				    }
				});
						
				aAlert.show();				
			}
		}

		// The row count is set to match tablet mode again after any change of size.
		if (isTabletMode() == true) {
			m_iWeeksPerMonth = 5;
			
		} else {
			m_iWeeksPerMonth = 6;
		}
	}
	
	/**
	 * Rebuilds the view for the current size or privacy setting, then passes the tablet flag to
	 * the single grid's adapter.
	 */
	protected void onChangeDisplaySizeRefresh() {
		boolean bTabletMode = isTabletMode();
			
		initializeView();
		
		if (supportsClxViewPager() == false) {
			((DayOfMonthAdapter)m_cGridCalendar.getAdapter()).notifyDataSetChanged();
			((DayOfMonthAdapter)m_cGridCalendar.getAdapter()).setTabletMode(bTabletMode);
		}
		
		// if we have switched to tablet mode, we need to fill data, if we are no longer
		// in tablet mode, let's save the work
		if (bTabletMode == true) startFillData();
	}
	
	/**
	 * Showing or hiding private events changes what the cells contain, so the whole view is
	 * rebuilt.
	 */
	@Override protected void onShowPrivate() {
		super.onShowPrivate();
		
		onChangeDisplaySizeRefresh();
	}
	
	/**
	 * Looks up one event; it counts as private only when the row exists and its column 15 equals
	 * 1, and a missing row or no database gives false.
	 */
	@Override protected boolean isPrivate(long lID) {
		Cursor cursor = (App.DB != null) ? App.DB.getInternalEvent(lID, true) : null;
		boolean bHidePrivate = false;
		
		if (cursor != null) {	
			// moveToFirst is checked first, so the column is read only from a row that exists.
			bHidePrivate = cursor.moveToFirst() && cursor.getInt(15) == 1;
			
			cursor.close();
		}	
		
		return bHidePrivate;
	}
	
	/**
	 * Shows the show-completed choices with the stored option preselected, and on a choice saves
	 * it and refills every page.
	 */
	protected void onShowCompleted() {
		ArrayList<GenericOptionList.GenericOption> aShowCompletedList = TasksOptionsActivity.getShowCompletedOptions(getContext());
		int iSelectedIndex = -1;
		
		long lShowCompleted = App.getPrefLong("calendarShowCompleted");
		// Finds the index of the stored option; -1 leaves nothing preselected when the stored
		// value matches none.
		for (int ix=0; ix < aShowCompletedList.size(); ix++) {
			GenericOptionList.GenericOption aOption = aShowCompletedList.get(ix);
			
			if (aOption.m_lID == lShowCompleted) {				
			   	iSelectedIndex = ix;
		   		break;
			}
		}
		
		showGenericSelection(aShowCompletedList, iSelectedIndex, false, new SelectionDlgCallback() {
			@Override public void onResult(ArrayList<Object> arrayList, boolean[] bStatesArray, int iButton) {
				// Only the first selected entry is used; an empty result changes nothing.
				if (arrayList != null && arrayList.size() > 0) {
					GenericOptionList.GenericOption aOption = (GenericOptionList.GenericOption)arrayList.get(0);
					if (aOption != null) {
						App.setPrefLong("calendarShowCompleted", aOption.m_lID);
						startFillData();
					}
				}
			}

			@Override public void onCancel() {				
			}
		});
	}
	
	/**
	 * Shows the current show-completed setting as the selection text of that item in the alternate
	 * context menu.
	 */
	@Override protected void adjustAlternateContextMenu() {
		super.adjustAlternateContextMenu();
		
		for (int ix=0; ix < m_arrayAlternateContextItems.size(); ix++) {
			GenericOptionList.GenericOption aOption = m_arrayAlternateContextItems.get(ix);

			if (aOption.m_lID == R.id.item_menu_show_completed) {		   		
				aOption.m_sSelection = TasksOptionsActivity.getShowCompletedDescription(getContext(), App.getPrefLong(getContext(), "calendarShowCompleted"));
	    	}
		}
	}
	
	@Override protected void adjustContextMenu(ContextMenu menu, ContextMenuInfo menuInfo) {
		super.adjustContextMenu(menu, menuInfo);
		
		if (menu.findItem(R.id.item_menu_show_completed) != null) {
			// The check appears only for plan-plus users whose stored value is 1, which is also
			// the default when the preference is unset.
			if (App.isPlanPlus(getContext()) == true && App.getPrefLong("calendarShowCompleted", 1L) == 1L) {
				menu.findItem(R.id.item_menu_show_completed).setChecked(true);
			}
		}
	}
	
	/**
	 * Creates one month page and inserts it into the pager and into m_arrayMonthPages at the same
	 * sorted index, then schedules its data fill. Returns that index, or -1 when the month already
	 * has a page.
	 */
	protected int addMonthPage(int iYear, int iMonth) {
		boolean bTabletMode = isTabletMode();
		int iResult = -1;
		
		ClxViewPager cViewPager = (ClxViewPager)findViewById(R.id.viewpager);

		boolean bUseCategoryColors = App.getPrefLong(getContext(), "calendarMonthViewCategoryColors") == 0L;
		
		// if they selected months like Jan-1 or Dec+1, set the correct year and month
		if (iMonth < 0) {
			// Only one month past either end is folded, which covers the callers that pass
			// m_iMonth-1 or m_iMonth+1; 12 becomes January of the next year.
			iMonth = 11;
			iYear--;
			
		} else if (iMonth > 11) {
			iMonth = 0;
			iYear++;
		}

		// Pages are unique per year and month; delayed neighbour creation and onPageChanged can
		// both ask for the same month.
		if (getMonthPage(iYear, iMonth) != null) {
			Log.d(TAG, "addMonthPage(" + iYear + ", " + iMonth + ") ignoring, year/month already present");
			return -1;
		}
		
		Log.d(TAG, "addMonthPage(" + iYear + ", " + iMonth + ")");
		
		final EventMonthPage cMonthPage = new EventMonthPage(iYear, iMonth);
		
		// Each page gets its own cells, so filling one month never touches another page's data.
		cMonthPage.m_cDaysOfMonth = DayOfMonthInfo.getAll(iYear, iMonth, m_iFirstDayOfWeek, m_iWeeksPerMonth);
		cMonthPage.m_cLinearLayout = (LinearLayout)View.inflate(getContext(), R.layout.event_month_view_page, null);
		cMonthPage.m_cGridCalendar = (ClxGridView)cMonthPage.m_cLinearLayout.findViewById(R.id.GridViewCalendar);

		// Fonts are applied to the whole inflated page before its children are styled one by one
		// below.
		updateAllFonts(cMonthPage.m_cLinearLayout);
		
		if (App.useNewInterface(getContext()) == true) {
			cMonthPage.m_cLinearLayout.findViewById(R.id.LinearLayoutDateNewInterface).setBackgroundColor(App.Colors.ColorDayHeaderBackground);
			cMonthPage.m_cLinearLayout.findViewById(R.id.LinearLayoutDate).setBackgroundColor(App.Colors.ColorDayHeaderBackground);
		}
		
		GridView gridCalendar = cMonthPage.m_cGridCalendar;
		GridView gridDaysOfWeek = (GridView)cMonthPage.m_cLinearLayout.findViewById(R.id.GridViewDaysOfWeek);
		
		gridDaysOfWeek.setBackgroundColor(App.Colors.ColorDayOfWeekBackground);

		// The adapter gets the page's own cells and month so current-month and adjacent-month days
		// are told apart per page.
		DayOfMonthAdapter adapterDaysOfMonth = new DayOfMonthAdapter(getContext(), m_iThemeID, bTabletMode, cMonthPage.m_cDaysOfMonth, cMonthPage.m_iYear, cMonthPage.m_iMonth, bUseCategoryColors);		
		
		gridDaysOfWeek.setAdapter(new DayOfWeekAdapter(getContext()));
		gridCalendar.setAdapter(adapterDaysOfMonth);
		
		Button buttonMonth = null;
		Button buttonYear = null;

		if (App.useNewInterface(getContext()) == true) {
			cMonthPage.m_cLinearLayout.findViewById(R.id.LinearLayoutDateNewInterface).setVisibility(View.VISIBLE);
			cMonthPage.m_cLinearLayout.findViewById(R.id.LinearLayoutDate).setVisibility(View.GONE);			
			cMonthPage.m_cLinearLayout.findViewById(R.id.viewButtonBarBottom).setVisibility(View.VISIBLE);
			
			buttonMonth = (Button)cMonthPage.m_cLinearLayout.findViewById(R.id.ButtonMonthNewInterface);	
			buttonYear = (Button)cMonthPage.m_cLinearLayout.findViewById(R.id.ButtonYearNewInterface);				
			
			buttonMonth.setTextColor(ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground) ? 0xFFFFFFFF : 0xFF000000);
			buttonYear.setTextColor(ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground) ? 0xFFFFFFFF : 0xFF000000);
		
		} else {
			cMonthPage.m_cLinearLayout.findViewById(R.id.LinearLayoutDateNewInterface).setVisibility(View.GONE);
			cMonthPage.m_cLinearLayout.findViewById(R.id.LinearLayoutDate).setVisibility(View.VISIBLE);
			
			buttonMonth = (Button)cMonthPage.m_cLinearLayout.findViewById(R.id.ButtonMonth);	
			buttonYear = (Button)cMonthPage.m_cLinearLayout.findViewById(R.id.ButtonYear);				
		}
				
        buttonYear.setText(Integer.toString(iYear));
        buttonMonth.setText(m_cMonthsOfYear[iMonth].m_sName);
        
		// add the week labels
    	final ClxLinearLayout viewWeekNumbers = (ClxLinearLayout)cMonthPage.m_cLinearLayout.findViewById(R.id.LinearLayoutWeekNumbers);
		viewWeekNumbers.setBackgroundColor(App.Colors.ColorDayOfWeekBackground);
		
		// determine how many pixels high we should inset the week labels
		TextView textDayOfWeek = new TextView(getContext());
		// A throwaway TextView styled like a day-of-week header is measured to learn that header's
		// height.
		updateFont(textDayOfWeek);
		
		if (m_iDisplaySizeID == DisplaySize.DISPLAYSIZE_TYPEA) {
			textDayOfWeek.setTextAppearance(getContext(), R.style.TypeAThemeBold);
			
		} else if (m_iDisplaySizeID == DisplaySize.DISPLAYSIZE_BUSINESS) {
			textDayOfWeek.setTextAppearance(getContext(), R.style.BusinessThemeBold_Small);
			
		} else {
			textDayOfWeek.setTextAppearance(getContext(), R.style.DelightfulThemeBold_Small);				
		}
		
		textDayOfWeek.measure(MeasureSpec.makeMeasureSpec(LayoutParams.FILL_PARENT, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
		// That height becomes the week-number column's top padding, so the first label lines up
		// with the first grid row rather than with the header.
		viewWeekNumbers.setPadding(0, textDayOfWeek.getMeasuredHeight(), 0, 0);
			
		// Week numbers are hidden when the "weekNumber" preference is 0; otherwise the column is
		// shown and the grid padding is removed.
		if (App.getPrefLong("weekNumber", 0) == 0) {
			viewWeekNumbers.setVisibility(View.GONE);
			
		} else {
			viewWeekNumbers.setVisibility(View.VISIBLE);
			
			DisplayMetrics dm = App.getDisplayMetrics(getContext());		
			cMonthPage.m_cGridCalendar.setPadding(0, 0, 0, 0);
		}
		
		// Tablet mode lets the grid fill its parent, and devices below API 14 get the small
		// default button look for the header buttons.
		if (isTabletMode() == true) {
			cMonthPage.m_cGridCalendar.getLayoutParams().height = LayoutParams.FILL_PARENT;
			
			if (App.GetSdkVersion() < 14) {	
				buttonYear.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.btn_default_small));							
				buttonMonth.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.btn_default_small));	
			}
		}
        
        // recalculate the row heights when the grid view grows
		cMonthPage.m_cGridCalendar.setOnSizeChangedListener(new ClxGridView.OnSizeChangedListener() {
			@Override public void onSizeChanged(int width, int height, int oldw, int oldh) {
				Log.d(TAG, "onSizeChanged() height = " + height);
				// Only growth recalculates row heights, the same rule as the single grid uses.
				if (height > oldh) {
					((DayOfMonthAdapter)cMonthPage.m_cGridCalendar.getAdapter()).setGridViewHeight(height);
					cMonthPage.m_cGridCalendar.invalidateViews();				
				}
			}
		});
		
		cMonthPage.m_cGridCalendar.setOnItemClickListener(new OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				// ignore clicks while the context menu is visible
				if (m_bContextMenuVisible == true) return;

				Calendar calendarClicked = Calendar.getInstance();
				// The page's own cells are used, so a click maps to the month shown on that page.
				calendarClicked.set(cMonthPage.m_cDaysOfMonth[which].m_iYear, cMonthPage.m_cDaysOfMonth[which].m_iMonth, cMonthPage.m_cDaysOfMonth[which].m_iDay, 0, 0, 0);
				calendarClicked.set(Calendar.MILLISECOND, 0);
				
				long lStartTime = calendarClicked.getTime().getTime();
	
				Intent intent = new Intent(EventsMonthViewActivity.this, EventsWeekViewActivity.class);
				intent.putExtra("DAYVIEW", true);
				intent.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lStartTime)));
				startActivity(intent);		
				// Day view replaces this activity; the month view is not kept underneath.
				finish();
			}
		});			
		
		cMonthPage.m_cGridCalendar.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
	        @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	        	// Same context-menu handling as the single grid: inflate, record the cell, adjust,
	        	// show the alternate menu, then clear the platform menu.
	        	getMenuInflater().inflate(m_iContextMenuID, menu);
	        	AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
	        	
	        	m_iContextMenuPos = info.position;
	        	
	    		adjustContextMenu(menu, info);
	        	displayAlternateContextMenu(menu);		        	
	        	
	        	menu.clear();
	        }
	    });	
		
		buttonMonth.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				
				// The new interface uses a month picker that can change the year too; the old list
				// changes only the month and takes the year from this page.
				if (App.useNewInterface(getContext()) == true) {
					MonthPickerDialog monthDialog = new MonthPickerDialog(getContext());	
					monthDialog.setSelectedDate(m_iYear, m_iMonth);
					monthDialog.setThemeID(m_iThemeID);
					
					monthDialog.setOnDismissListener(new OnDismissListener() {
						@Override public void onDismiss(DialogInterface dialog) {
							MonthPickerDialog monthDialog = (MonthPickerDialog)dialog;
							MonthPickerDialog.MonthPickerResult result = monthDialog.getResult();
							
							if (result != null && result.Result == true) {
								m_iMonth = result.Month;
								m_iYear = result.Year;										
								onChangeDate();
							}
						}
					});
					
					monthDialog.show();
					
				} else { 
					GenericOptionList optionList = new GenericOptionList(EventsMonthViewActivity.this, m_cMonthsOfYear, getDialogTheme());
					
					optionList.setOnDismissListener(new OnDismissListener() {
						@Override public void onDismiss(DialogInterface dialog) {
							GenericOptionList aList = (GenericOptionList)dialog;
	
							if (aList.m_bCanceled == false) { 
								m_iMonth = ((MonthOfYearInfo)aList.m_oResult).m_iMonth;
								// Uses the page's year, not m_iYear, so picking a month from a
								// page's button stays in that page's year.
								m_iYear = cMonthPage.m_iYear;
								onChangeDate();
							}
						}
					});
					
					optionList.show();			
				}
			}
		});

		buttonYear.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				
				// The new interface uses a year picker that keeps the month; the old list offers
				// the page's year plus and minus five.
				if (App.useNewInterface(getContext()) == true) {
					YearPickerDialog yearDialog = new YearPickerDialog(getContext());
					yearDialog.setSelectedDate(m_iYear);
					yearDialog.setThemeID(m_iThemeID);
					
					yearDialog.setOnDismissListener(new OnDismissListener() {
						@Override public void onDismiss(DialogInterface dialog) {
							YearPickerDialog yearDialog = (YearPickerDialog)dialog;
							YearPickerDialog.YearPickerResult result = yearDialog.getResult();
							
							if (result != null && result.Result == true) {
								m_iYear = result.Year;										
								onChangeDate();
							}
						}
					});
					
					yearDialog.show();
					
				} else {
					Integer[] iYears = new Integer[11];
					for (int ix=0; ix < iYears.length; ix++) {
						iYears[ix] = (cMonthPage.m_iYear-5) + ix;
					}
					
					GenericOptionList aList = new GenericOptionList(EventsMonthViewActivity.this, iYears, getDialogTheme());
					
					aList.setOnDismissListener(new OnDismissListener() {
						@Override public void onDismiss(DialogInterface dialog) {
							GenericOptionList aList = (GenericOptionList)dialog;
	
							if (aList.m_bCanceled == false) { 
								// The page's month is kept, so the jump lands on the same month in
								// the chosen year.
								m_iMonth = cMonthPage.m_iMonth;
								m_iYear = (Integer)aList.m_oResult;
								onChangeDate();
							}
						}
					});
					
					aList.show();			
				}
			}
		});		
		
		// Adjust the height of the week labels
		viewWeekNumbers.setOnSizeChangedListener(new ClxLinearLayout.OnSizeChangedListener() {
			// Runs on each size change; labels are created once on the first non-zero height, and
			// their heights are updated every time after that.
			@Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
				if (h > 0) {
					int iTopPadding = viewWeekNumbers.getPaddingTop();
					// One label per grid row: 42 cells give 6 weeks, 35 give 5.
					int iWeeks = cMonthPage.m_cDaysOfMonth.length / 7;
					// Row height for each label: height 600 with top padding 40 over 5 weeks gives
					// (600 - 40) / 5 = 112 pixels.
					int iWeekHeight = (h - iTopPadding) / iWeeks;
					int iWeekChildren = viewWeekNumbers.getChildCount();
					
					// Creating labels only when the column is empty stops a later size change from
					// adding a second set.
					if (iWeekChildren == 0) {
				    	ClxSimpleDateFormat sdWeekOfYear = ClxSimpleDateFormat.getWNFormat(getContext(), m_iFirstDayOfWeek);
				    	Calendar calendar = Calendar.getInstance();
				    	
				    	for (int iWeek=0; iWeek < iWeeks; iWeek++) {
				    		TextView text = new TextView(getContext());
				    		updateFont(text);					
				    		
				    		// Each label shows the week of the first cell in its row (index iWeek
				    		// * 7), which can be a day of the previous month.
				    		calendar.set(Calendar.YEAR, cMonthPage.m_cDaysOfMonth[iWeek*7].m_iYear);
				    		calendar.set(Calendar.MONTH, cMonthPage.m_cDaysOfMonth[iWeek*7].m_iMonth);
				    		calendar.set(Calendar.DAY_OF_MONTH, cMonthPage.m_cDaysOfMonth[iWeek*7].m_iDay);
		
				    		text.setText(sdWeekOfYear.format(calendar));
				    		
				    		if (App.GetSdkVersion() >= 4) {
				    			text.setGravity(Gravity.CENTER_VERTICAL);
				    		}
				    				    		
					    	viewWeekNumbers.addView(text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				    	}
					}
					
					// Heights are written into the existing labels' layout params, one per week.
					for (int ix=0; ix < iWeeks; ix++) {
						TextView text = (TextView)viewWeekNumbers.getChildAt(ix);
						LinearLayout.LayoutParams cLayoutParams = (LinearLayout.LayoutParams)text.getLayoutParams();		
						cLayoutParams.height = iWeekHeight;
					}
				}
			}
		});
			
		// Finds the first page later than the new month; pages Feb and Apr with Mar being added
		// stop at Apr, so Mar goes in at index 1.
		for (int ix=0; ix < m_arrayMonthPages.size(); ix++) {
			EventMonthPage cMonthPageTemp = m_arrayMonthPages.get(ix);
			
			// An earlier year is later-than-new straight away; within the same year the month
			// decides.
			if (iYear < cMonthPageTemp.m_iYear) {				
				iResult = ix;
				break;
				
			} else {
				if (iYear == cMonthPageTemp.m_iYear) {
					if (iMonth < cMonthPageTemp.m_iMonth) {
						iResult = ix;
						break;
					}
				}
			}
		}
		
		// No later page means the new month is the latest, so it goes at the end of both the pager
		// and the list.
		if (iResult < 0) {
			cViewPager.addPageView(cMonthPage.m_cLinearLayout, -1, false);
			m_arrayMonthPages.add(cMonthPage);			

			iResult = m_arrayMonthPages.size()-1; 
			
		} else {
			// The pager and the list receive the same index, so a pager index always looks up the
			// matching EventMonthPage.
			cViewPager.addPageView(cMonthPage.m_cLinearLayout, iResult, false);
			m_arrayMonthPages.add(iResult, cMonthPage);
		}
		
		// The pager is measured with unspecified sizes, and the result is only logged.
		cViewPager.measure(MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
		
		Log.d(TAG, "ViewPagerHeight: " + cViewPager.getMeasuredHeight());
		
		// The fill is delayed by 200 ms and tied to this page's own year and month, whatever month
		// is displayed by then.
		m_handler.postDelayed(new Runnable() {
			@Override public void run() {
				startFillData(cMonthPage.m_iYear, cMonthPage.m_iMonth);				
			}
		}, 200);
		
		// Returns the index at which the page was inserted, so callers can select it.
		return iResult;
	}
	
	/**
	 * Returns null when the month has no page, which the callers use to decide whether to create
	 * it.
	 */
	protected EventMonthPage getMonthPage(int iYear, int iMonth) {
		int iPageIndex = getMonthPageIndex(iYear, iMonth);

		return iPageIndex >= 0 ? m_arrayMonthPages.get(iPageIndex) : null;
	}
	
	/**
	 * Linear search over the pages; returns -1 when absent.
	 */
	protected int getMonthPageIndex(int iYear, int iMonth) {
		int iResult = -1;
		
		if (iMonth < 0) {
			// The same one-step fold as in addMonthPage, so month -1 and month 12 find the
			// neighbouring year's pages.
			iMonth = 11;
			iYear--;
			
		} else if (iMonth > 11) {
			iMonth = 0;
			iYear++;
		}

		for (int ix=0; ix < m_arrayMonthPages.size(); ix++) {
			EventMonthPage cMonthPageTemp = m_arrayMonthPages.get(ix);
			
			if (cMonthPageTemp.m_iYear == iYear && cMonthPageTemp.m_iMonth == iMonth) {				
				iResult = ix;
				break;
			}
		}
		
		return iResult;
	}
	
	/**
	 * A calendar refresh rebuilds data for every existing page.
	 */
	@Override protected void onCalendarRefresh() {
		super.onCalendarRefresh();
		
		startFillData();
	}
	
	/**
	 * The platform calls this after onStart, so the saved month replaces the one chosen in
	 * onCreate from the intent.
	 */
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		m_iYear = savedInstanceState.getInt("m_iYear");
		m_iMonth = savedInstanceState.getInt("m_iMonth");
		
		onChangeDate();
	}
	
	/**
	 * Only the year and month are saved; pages and cells are rebuilt from them on restore.
	 */
	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("m_iYear", m_iYear);
		outState.putInt("m_iMonth", m_iMonth);
	}
	
	/**
	 * Wires the location prompt to the events list helpers: one cursor, the nearby options, and on
	 * showing the map a time range from the chosen option.
	 */
	private boolean checkAndPromptForLocationInfo() {
		return checkAndPromptForLocationInfo(new CheckAndPromptForLocationFillCallback() {
			@Override public Cursor getCursor(int iIndex) {
				return EventsListActivity.getFillEventLocationInfoCursor(); 
			}

			@Override public void fillLocationInfo(FillLocationCallback callback) {
				EventsListActivity.fillEventLocationInfo(getContext(), callback);
			}
			
			@Override public void onShowMap(long lOption) {
				EventsListActivity.getMapNearbyOptionRange(getContext(), lOption, new EventsListActivity.MapNearbyGetOptionRangeCallback() {			
					@Override public void onResults(boolean bCanceled, long lStartTime, long lEndTime) {
						onShowMapNearby(lStartTime, lEndTime);
					}			
				});
			}

			@Override public int getCursorCount() {
				return 1;
			}

			@Override public ArrayList<GenericOptionList.GenericOption> getOptions() {
				return EventsListActivity.getMapNearbyOptions(getContext());
			}
		});
	}
	
	/**
	 * Shows nearby events in the given range on a map, or a short toast when there are none.
	 */
	protected void onShowMapNearby(long lStartTime, long lEndTime) {
		ArrayList<PlacesAutocomplete.PlacesEntry> arrayPlacesEntries = EventsListActivity.getNearbyEvents(getContext(), lStartTime, lEndTime);
		
		if (arrayPlacesEntries == null || arrayPlacesEntries.size() == 0) {
			Toast.makeText(getContext(), getString(R.string.no_nearby_records_today), Toast.LENGTH_SHORT).show();
			
		} else {
			showMapLocations(arrayPlacesEntries);
		}		
	}
	
	protected void onMapNearby() {
		// if we do not have location permissions ask for them, if we do not get them fail
		if (hasPermission(new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}) == false) {
			// After the request the runnable calls onMapNearby again, which checks the permissions
			// again before going on.
			requestPermission(new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, new Runnable() {
				@Override public void run() {
					onMapNearby();
				}
			});			
			
			return;
		}
		
		checkAndPromptForLocationInfo();
	}
	
	//----------------------------------------------------
	// 
	// DAYOFWEEK classes
	// 
	//----------------------------------------------------
	private class DayOfWeekAdapter extends BaseAdapter {
		private Context m_cContext;

		/**
		 * Fills the header row from m_cDaysOfWeek, which onCreate builds starting at
		 * m_iFirstDayOfWeek, so header and cell columns line up.
		 */
		public DayOfWeekAdapter(Context context) {
			m_cContext = context;
		}

		@Override public int getCount() {
			return m_cDaysOfWeek.length;
		}

		@Override public Object getItem(int position) {
			return m_cDaysOfWeek[position];
		}

		@Override public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled view when offered and only updates its text and style.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			DayOfWeekInfo dayOfWeekInfo = (DayOfWeekInfo)getItem(position);
			View entryView;

			if (convertView == null) {
				entryView = View.inflate(m_cContext, R.layout.dayofweek_entry, null);
			} else {
				entryView = convertView;
			}

			TextView textView = (TextView)entryView.findViewById(R.id.TextViewDayOfWeek);

			textView.setText(dayOfWeekInfo.m_sSymbol);
			
			if (App.useNewInterface(getContext()) == true) {				
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.calendar_dow_header_newinterface));
				
			} else {
				if (m_iDisplaySizeID == DisplaySize.DISPLAYSIZE_TYPEA) {
					textView.setTextAppearance(m_cContext, R.style.TypeAThemeBold);	        		
	        		
	        	} else if (m_iDisplaySizeID == DisplaySize.DISPLAYSIZE_BUSINESS) {
	        		textView.setTextAppearance(m_cContext, R.style.BusinessThemeBold_Small);				        		
				
	        	} else {
	        		textView.setTextAppearance(m_cContext, R.style.DelightfulThemeBold_Small);				        		
	        	}				
			}

			// In the new interface the header text is black or white to contrast with the
			// day-of-week background.
			if (App.useNewInterface(getContext()) == true) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.calendar_sub_header_newinterface));
				textView.setTextColor(ColorSettings.isColorDark(App.Colors.ColorDayOfWeekBackground) ? 0xFFFFFFFF : 0xFF000000);				
			}
				
			// Fonts are applied last so they win over the text appearance set above.
			updateFont(textView);
			
			return entryView;
		}				
	}
	
	//----------------------------------------------------
	// 
	// DAYOFMONTH classes
	// 
	//----------------------------------------------------
	private class DayOfMonthAdapter extends BaseAdapter {
		private Context m_cContext;
		/**
		 * The cell array this adapter draws; fillData marks these cells in place before notifying.
		 */
		protected DayOfMonthInfo[] m_cDaysOfMonth;
		/**
		 * Today's date, captured when the adapter is created and used to highlight today's cell.
		 */
		private int m_iTodayYear = 0;
		private int m_iTodayMonth = 0;
		private int m_iTodayDay = 0;
		protected int m_iYear;
		protected int m_iMonth;

		private int m_iThemeID = 0;
		private boolean m_bTabletMode = false;
		/**
		 * Pixel height of one row in tablet mode; 0 until setGridViewHeight runs, and never below
		 * 60 after that.
		 */
		private int m_iHeightPerWeek = 0;
		/**
		 * Last grid height given to setGridViewHeight; recalculateHeight reuses it.
		 */
		private int m_iHeight = 0;		
		
		private int m_iTodayHeaderColor = 0;
		private int m_iWeekendHeaderColor = 0;
		private int m_iWeekdayHeaderColor = 0;

		/**
		 * Largest number of event lines drawn in one cell; setGridViewHeight derives it from the
		 * row height and keeps it at least 1.
		 */
		private int MAX_ENTRIES = 2;
		/**
		 * Pixel text size for event lines; the constructor sets it from the display size in tablet
		 * mode and scales it by screen density.
		 */
		private int ENTRY_SIZE = 8;
		
		/**
		 * Row count, from the cell count divided by seven.
		 */
		private int WEEKS_PER_MONTH = 6;

		protected DisplayMetrics m_dm = null;
		/**
		 * True when event lines get the event color as a filled background; false draws it as the
		 * text color instead.
		 */
		protected boolean m_bColorOnBackground = true;

		/**
		 * Captures today's date, header text colors and, in tablet mode, a first row height taken
		 * from the window height minus the title and menu bars.
		 */
		public DayOfMonthAdapter(Context context, int iThemeID, boolean bTabletMode, DayOfMonthInfo[] cDaysOfMonth, int iYear, int iMonth, boolean bColorOnBackground) {
			m_cContext = context;
			m_cDaysOfMonth = cDaysOfMonth;
			
			m_iYear = iYear;
			m_iMonth = iMonth;

			// Today is fixed for the adapter's lifetime; a view kept open past midnight highlights
			// today again once the adapter is rebuilt.
			Calendar calendar = Calendar.getInstance();
			m_iTodayYear = calendar.get(Calendar.YEAR);
			m_iTodayMonth = calendar.get(Calendar.MONTH);
			m_iTodayDay = calendar.get(Calendar.DAY_OF_MONTH);
			
			m_iThemeID = iThemeID;
			m_bTabletMode = bTabletMode;

			m_dm = App.getDisplayMetrics(context);
			
			m_bColorOnBackground = bColorOnBackground;
			
			// Calculated the weeks in the month before trying to use month/weeks sensitive items
			calculateWeeksPerMonth();
			
			// When we display events in our calendar in tablet mode, we need to calculate a height for each row
			if (m_bTabletMode == true) {
				DisplayMetrics outMetricWindow = new DisplayMetrics();
				int iTitleBar = TitleBarHelper.getTitleHeight(m_cContext);
				int iMenuBar = TitleBarHelper.getMenuHeight(m_cContext);
				
				((WindowManager)m_cContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(outMetricWindow);

				// call the local height so the text will be drawn appropriately
				setGridViewHeight(outMetricWindow.heightPixels - iTitleBar - iMenuBar - 200);

				// The base entry size depends on the display size; any other id keeps the default
				// of 8.
				switch (m_iDisplaySizeID) {
					case DisplaySize.DISPLAYSIZE_BUSINESS: ENTRY_SIZE = 10; break;
					case DisplaySize.DISPLAYSIZE_DELIGHTFUL: ENTRY_SIZE = 12; break;
					case DisplaySize.DISPLAYSIZE_TYPEA: ENTRY_SIZE = 8; break;
				}
				
				// The int is multiplied by a float density and truncated: 12 at density 1.5 gives
				// 18, 8 at density 1.33 gives 10.
				ENTRY_SIZE *= outMetricWindow.density;
			}						
			
			// Day numbers on today's cell are white on a dark today background and black on a
			// light one.
			if (CL_Tables.Categories.isColorDark(App.Colors.ColorTodayBackground) == true) {
				m_iTodayHeaderColor = 0xFFFFFFFF;
				
			} else {
				m_iTodayHeaderColor = 0xFF000000;					
			}
				
			// When a weekend background color is set its darkness picks the text color; otherwise
			// the black theme gives white text.
			if (App.Colors.hasColorCalendarWeekendBackground() == true) {
				if (CL_Tables.Categories.isColorDark(App.Colors.ColorWeekendBackground) == true) {
					m_iWeekendHeaderColor = 0xFFFFFFFF;
					
				} else {
					m_iWeekendHeaderColor = 0xFF000000;					
				}
				
			} else {			
				if (m_iThemeID == R.style.CLTheme_Black) {
					m_iWeekendHeaderColor = 0xFFFFFFFF;
				
				} else {
					m_iWeekendHeaderColor = 0xFF000000;
				}
			}
			
			// Weekday day numbers are white on the black theme and black otherwise.
			if (m_iThemeID == R.style.CLTheme_Black) {
				m_iWeekdayHeaderColor = 0xFFFFFFFF;
			
			} else {
				m_iWeekdayHeaderColor = 0xFF000000;
			}
		}

		/**
		 * One grid cell per DayOfMonthInfo; length is weeks times seven.
		 */
		@Override public int getCount() {
			return m_cDaysOfMonth.length;
		}

		@Override public Object getItem(int position) {
			return m_cDaysOfMonth[position];
		}

		@Override public long getItemId(int position) {
			return position;
		}

		/**
		 * A fresh cell view is inflated on every call and convertView is not reused, so the event
		 * lines added below never pile up on a recycled view.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			DayOfMonthInfo dayOfMonthInfo = (DayOfMonthInfo)getItem(position);
			View entryView;
			boolean bIsToday = false;
			boolean bIsWeekend = false;
			BorderDrawableSelector drawableTodayBackground = null;
			BorderDrawableSelector drawableWeekendBackground = null;
			Drawable drawableWeekdayBackground = null;
			int iLineOverrideColor = 0;
			
			// The grid line color follows the theme and is given to the weekend background as its
			// border color.
			if (m_iThemeID == R.style.CLTheme_Black) {
				iLineOverrideColor = getResources().getColor(R.color.calendar_grid_themeblack);
				
			} else {
				iLineOverrideColor = getResources().getColor(R.color.calendar_grid_themewhite);				
			}

			if (App.useNewInterface(getContext()) == true) {
				int iColorTodayBorder = App.Colors.ColorTodayBorder;
				float fDensity = App.getDisplayMetrics(getContext()).density;
			}
			
			drawableTodayBackground = App.Colors.getDrawableCalendarTodayBackgroundSelector(getContext());
			
			// weekend cells use the weekend background color
			drawableWeekendBackground = new BorderDrawableSelector(App.Colors.ColorWeekendBackground, iLineOverrideColor, 1, getContext().getResources().getColor(R.color.selected));
			
			// Four density-independent pixels of padding: 8 physical pixels at density 2.0.
			int iPadding = (int)(4 * m_dm.density);
			drawableTodayBackground.setPadding(iPadding, iPadding, iPadding, iPadding);			
			drawableWeekendBackground.setPadding(iPadding, iPadding, iPadding, iPadding);
			
			if (m_iThemeID == R.style.CLTheme_Black) {
				drawableWeekdayBackground = m_cContext.getResources().getDrawable(R.drawable.border_weekday_themeblack_selector);
				
			} else {
				drawableWeekdayBackground = m_cContext.getResources().getDrawable(R.drawable.border_weekday_themewhite_selector);				
			}

			if (m_bTabletMode == true) {
				entryView = View.inflate(m_cContext, R.layout.dayofmonth_entry_tablet, null);

				// if this views height has already been calculated, use that information
				if (m_iHeightPerWeek > 0) {
					// Once a row height exists every cell is forced to it, so all rows match the
					// calculated height.
					entryView.setLayoutParams(new AbsListView.LayoutParams(
							LayoutParams.FILL_PARENT, m_iHeightPerWeek));
				}
			} else {
				entryView = View.inflate(m_cContext, R.layout.dayofmonth_entry, null);
			}
			
			TextView textView = (TextView)entryView.findViewById(R.id.TextViewDayOfMonth);
			LinearLayout linearLayoutEntry = (LinearLayout)entryView.findViewById(R.id.LinearLayoutEntry);
			LinearLayout linearLayoutEntries = null;
			LinearLayout linearLayoutMain = null;
			
			if (m_bTabletMode == true) {
				linearLayoutEntries = (LinearLayout)entryView.findViewById(R.id.LinearLayoutEntries);
				linearLayoutMain = (LinearLayout)entryView.findViewById(R.id.LinearLayoutMain);
			} 
				
			// In landscape the tablet cell lays the day number beside the entry list, which is why
			// setGridViewHeight counts no day-number height there.
			if (linearLayoutMain != null && App.isLandscape(m_cContext) == true) {
				linearLayoutMain.setOrientation(LinearLayout.HORIZONTAL);
				linearLayoutEntries.setPadding(5, 0, 0, 0);
			}

			// Always highlight today, if today is also a weekend then it takes precedence
			if (dayOfMonthInfo.m_iDay == m_iTodayDay && dayOfMonthInfo.m_iMonth == m_iTodayMonth && dayOfMonthInfo.m_iYear == m_iTodayYear) {				
				bIsToday = true;
				entryView.setBackgroundDrawable(drawableTodayBackground);
				
			} else {
				// Weekend by column: column 6 always; column 0 when the week starts on Sunday,
				// otherwise column 5. With a Monday start, columns 5 and 6 are Saturday and
				// Sunday.
				if (position % 7 == 6) bIsWeekend = true;
				if (bIsWeekend == false) {
					if (m_iFirstDayOfWeek == Calendar.SUNDAY) {
						if (position % 7 == 0) bIsWeekend = true;
					} else {
						if (position % 7 == 5) bIsWeekend = true;
					}
				}
				
				if (bIsWeekend == true) {
					entryView.setBackgroundDrawable(drawableWeekendBackground);
				} else {
					entryView.setBackgroundDrawable(drawableWeekdayBackground);					
				}
			}
			
			// Only the day number is shown, so adjacent-month cells look like current-month ones
			// apart from their style.
			textView.setText(Integer.toString(dayOfMonthInfo.m_iDay));

			// if this cell has events, it's supporting color is drawn at the bottom of the cell
			if (linearLayoutEntry != null) {
				// The color strip shows only on cells with events; INVISIBLE rather than GONE
				// keeps cell heights equal.
				if (dayOfMonthInfo.m_bHasRecord == true) {
					linearLayoutEntry.setVisibility(View.VISIBLE);
					
					// on the white theme, draw white as black so the color stays visible
					if (m_iThemeID == R.style.CLTheme_White) {
						// The cell's stored color is changed in place, so the text style check
						// below sees black instead of white.
						if (dayOfMonthInfo.m_iColor == Color.rgb(255, 255, 255) || dayOfMonthInfo.m_iColor == 0xFFFFFFFF) {
							dayOfMonthInfo.m_iColor = Color.rgb(0, 0, 0);
						}
					}					
					
					// The strip takes the cell color, which fillData set from the last event it
					// counted for that day.
					linearLayoutEntry.setBackgroundColor(dayOfMonthInfo.m_iColor);
					
				} else {
					linearLayoutEntry.setVisibility(View.INVISIBLE);	    		    		
				}
			}
        		
    		// With events, the style changes only when the cell color matches the theme's base
    		// color; on the white theme a white event, already turned black above, gets inverse
    		// medium text for the current month.
    		if (dayOfMonthInfo.m_bHasRecord == true) {
    			if  ((m_iThemeID == R.style.CLTheme_Black && (dayOfMonthInfo.m_iColor == 0xFFFFFFFF || dayOfMonthInfo.m_iColor == Color.rgb(255, 255, 255))) || (m_iThemeID == R.style.CLTheme_White && (dayOfMonthInfo.m_iColor == 0xFF000000 || dayOfMonthInfo.m_iColor == Color.rgb(0, 0, 0)))) {
    				// If this is the current month, inverse normal: if not use font color normal
    				if (dayOfMonthInfo.m_iMonth == m_iMonth) {
    		    		textView.setTextAppearance(m_cContext, android.R.style.TextAppearance_Medium_Inverse);
    				} else {
    		    		textView.setTextAppearance(m_cContext, R.style.normal);		        			        			    				    			    					
    				}	    				
				}
    		} else {
				// Without events, current-month days use medium text and adjacent-month days the
				// normal style.
				if (dayOfMonthInfo.m_iMonth == m_iMonth) {
		    		textView.setTextAppearance(m_cContext, android.R.style.TextAppearance_Medium);
				} else {
		    		textView.setTextAppearance(m_cContext, R.style.normal);		        			        			    				    			    					
				}
    		}
    		
			// Change text color on specific days (today, weekends, etc.)
			if (bIsToday == true) {
				textView.setTextColor(m_iTodayHeaderColor);
				
			} else if (bIsWeekend == true) {				 		
				textView.setTextColor(m_iWeekendHeaderColor);
				
			} else {        		
				textView.setTextColor(m_iWeekdayHeaderColor);
			}
			
			// when in tablet mode, adjust the text size to display more information
			if (m_bTabletMode == true) {
				// In tablet mode, current-month day numbers use getDaySize and adjacent months a
				// smaller size: ENTRY_SIZE 20 gives 28 and 22 pixels.
				if (dayOfMonthInfo.m_iMonth == m_iMonth) {
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,  getDaySize());
				} else {
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,  getDaySizeDifferentMonth());
				}
			}
		
			if (m_bTabletMode == true && dayOfMonthInfo.m_listObjects != null) {
				// Draws at most MAX_ENTRIES lines; a day with five events and MAX_ENTRIES of 3
				// shows its first three in sorted order.
				int iEntries = dayOfMonthInfo.m_listObjects.size() < MAX_ENTRIES ? dayOfMonthInfo.m_listObjects.size() : MAX_ENTRIES;		
				
				for (int ix=0; ix < iEntries; ix++) {
					EventInfo eventInfo = (EventInfo)dayOfMonthInfo.m_listObjects.get(ix);
					TextView textEntry = new TextView(EventsMonthViewActivity.this.getContext());

					textEntry.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					
					// Private events are masked when m_bMaskPrivate is set, so their description
					// never reaches the cell.
					if (EventsMonthViewActivity.this.m_bMaskPrivate == true && eventInfo.m_bIsPrivate == true) {
						textEntry.setText("*****");
					} else {
						textEntry.setText(eventInfo.m_sDescription);
					}
					
					textEntry.setTextSize(TypedValue.COMPLEX_UNIT_PX,  ENTRY_SIZE);
					textEntry.setMaxLines(1);
					
					// Text-color mode limits brightness per theme: at most 0.4 on white, at least
					// 0.6 on black.
					if (m_bColorOnBackground == false) {
						if (m_iThemeID == R.style.CLTheme_White) {
							textEntry.setTextColor(CL_Tables.Categories.maxLuminosity(eventInfo.m_iColor, 0.4));
						} else if (m_iThemeID == R.style.CLTheme_Black) {
							textEntry.setTextColor(CL_Tables.Categories.minLuminosity(eventInfo.m_iColor, 0.6));
						} else {
							textEntry.setTextColor(eventInfo.m_iColor);
						}
					} else {
						textEntry.setBackgroundColor(eventInfo.m_iColor);
						
						// text contrasts with the colored background
						if (CL_Tables.Categories.isColorDark(eventInfo.m_iColor) == true)
							textEntry.setTextColor(0xFFFFFFFF);
						else
							textEntry.setTextColor(0xFF000000);							
						
						// Two density pixels of side padding keep text off the edges of the
						// colored background.
						textEntry.setPadding((int)(2.0f * m_dm.density), 0, (int)(2.0f * m_dm.density), 0);
					}
					
					// draw a line thru completed items
					if (eventInfo.m_bIsComplete == true) {
						// Completed events get strike-through; the flag is also cleared explicitly
						// so only completed ones carry it.
						textEntry.setPaintFlags(textEntry.getPaintFlags() |	Paint.STRIKE_THRU_TEXT_FLAG);					
					} else {
						textEntry.setPaintFlags(textEntry.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);					
					}
					
					// Every line after the first gets a two-pixel top gap.
					if (ix > 0) {
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)textEntry.getLayoutParams();			
						layoutParams.topMargin = 2;
					}
					
					// linearLayoutEntries is only looked up in tablet mode, and this loop runs
					// only then.
					linearLayoutEntries.addView(textEntry);
				}
	    	}
			
			// Fonts are applied to the whole cell last so they override the sizes and appearances
			// set above.
			updateAllFonts((ViewGroup)entryView);
			
			return entryView;
		}		
		
		/**
		 * Adjacent-month day numbers are 80 percent of the current-month size, truncated to whole
		 * pixels.
		 */
		protected int getDaySizeDifferentMonth() {
			return (int)(getDaySize() * 0.8);
		}
		
		/**
		 * Works out row height and entry capacity from a grid height. Example: height 700 over 6
		 * rows gives 116 pixels; 300 over 6 would give 50, which is raised to 60.
		 */
		public void setGridViewHeight(int iHeight) {
			calculateWeeksPerMonth();
			
			m_iHeight = iHeight;
			
			// WEEKS_PER_MONTH is updated from the cells first, so a 5-row month divides by 5.
			m_iHeightPerWeek = m_iHeight / WEEKS_PER_MONTH;
			if (m_iHeightPerWeek < 60) m_iHeightPerWeek = 60;
			
			// The day number's height counts only in portrait, where it sits above the entries; in
			// landscape it sits beside them.
			int iDaySize = App.isLandscape(m_cContext) ? 0 : getHeightOfTextView(getContext(), getDaySize());
			// Line height for one entry at ENTRY_SIZE, used as the unit for MAX_ENTRIES.
			int iEntrySize = getHeightOfTextView(getContext(), ENTRY_SIZE);
							
			// only draw as many entries as will display (plus 1/2 the entry size)
			MAX_ENTRIES = (m_iHeightPerWeek - iDaySize + (iEntrySize / 2)) / iEntrySize;						
			// Capacity is (row - day + entry/2) / entry: row 116, day 30 and entry 20 give 96 / 20
			// = 4 lines; a result of 0 or less becomes 1 so at least one line shows.
			if (MAX_ENTRIES <= 0) MAX_ENTRIES = 1;
		}
		
		/**
		 * With no cells the previous row count is kept.
		 */
		protected void calculateWeeksPerMonth() {
			if (m_cDaysOfMonth != null) {
				WEEKS_PER_MONTH = m_cDaysOfMonth.length / 7;
			}
		}

		/**
		 * Reapplies the last known height; before any height is known that is 0, and the row
		 * height then falls back to its minimum of 60.
		 */
		public void recalculateHeight() {
			setGridViewHeight(m_iHeight);
		}

		/**
		 * Day numbers are 1.4 times the entry size, truncated: 20 gives 28.
		 */
		protected int getDaySize() {
			return (int)(ENTRY_SIZE * 1.4);
		}

		public void setTabletMode(boolean bTabletMode) {
			m_bTabletMode = bTabletMode;
		}		
	}
	
	/**
	 * One pager page: its month, its cells, its root layout and its grid. Found by year and month
	 * through getMonthPage.
	 */
	protected class EventMonthPage {
		public DayOfMonthInfo[] m_cDaysOfMonth = null;
		public LinearLayout m_cLinearLayout = null;
		public ClxGridView m_cGridCalendar = null;

		public int m_iYear;
		public int m_iMonth;

		public EventMonthPage(int iYear, int iMonth) {
			m_iYear = iYear;
			m_iMonth = iMonth;
		}
	}
	
	/**
	 * A month name with its zero-based index; toString returns the name, so code that prints these
	 * objects shows the month name.
	 */
	public static class MonthOfYearInfo {
		public String m_sName;
		public int m_iMonth;

		public MonthOfYearInfo(String sName, int iMonth) {
			m_sName = sName;
			m_iMonth = iMonth;
		}
		
	    /**
	     * Builds the twelve names in calendar order using the default locale's full month format.
	     */
	    public static MonthOfYearInfo[] getAll() {
	    	MonthOfYearInfo[] aResult = new MonthOfYearInfo[12];
			ClxSimpleDateFormat sdfMonthOfYear = new ClxSimpleDateFormat("MMMM");		
			Calendar calendar = Calendar.getInstance();
	    	
			// Starting on day 1 keeps each add(MONTH, 1) on the first of the next month, so no
			// month is skipped as it could be from the 31st.
			calendar.set(2010, 0, 1);
			
			for (int ix=0; ix < aResult.length; ix++) {
				String sName = sdfMonthOfYear.format(calendar.getTime());  
				aResult[ix] = new MonthOfYearInfo(sName, ix);				
				
				calendar.add(Calendar.MONTH, 1);
			}
	    	
	    	return aResult;
	    }
	    
	    @Override public String toString() {
	    	return m_sName;	    	
	    }
	}
	
	/**
	 * Carries the year and month of one build request from startFillData to
	 * onBuildInternalTableCompleted.
	 */
	protected class EventMonthBuildObject {
		public int m_iYear;
		public int m_iMonth;
		
		public EventMonthBuildObject(int iYear, int iMonth) {
			m_iYear = iYear;
			m_iMonth = iMonth;
		}
	}
	
	/**
	 * One event line in a tablet cell; its compare orders events for display within a day.
	 */
	public static class EventInfo implements Comparator<EventInfo> {
		public String m_sDescription = null;
		public long m_lStartTime = 0;
		public long m_lEndTime = 0;
		public boolean m_bAllday = false;
		public int m_iColor = 0;
		public boolean m_bIsPrivate = false;
		public boolean m_bIsComplete = false;
		
		/**
		 * All-day events sort before timed ones; otherwise earlier start times come first, and
		 * equal times fall back to the description.
		 */
		@Override public int compare(EventInfo e1, EventInfo e2) {
			int iResult = 0;
			
			// Two all-day events compare by start time just like two timed events.
			if (e1.m_bAllday == true && e2.m_bAllday == false) {
				iResult = -1;
			} else if (e1.m_bAllday == false && e2.m_bAllday == true) {
				iResult = 1;
			} else if (e1.m_lStartTime < e2.m_lStartTime) {
				iResult = -1;
			} else if (e1.m_lStartTime > e2.m_lStartTime) {
				iResult = 1;
			}
			
			// With a null description the tie stays 0, so the sort keeps their existing relative
			// order.
			if (iResult == 0 && e1.m_sDescription != null && e2.m_sDescription != null) {
				iResult = e1.m_sDescription.compareTo(e2.m_sDescription);
			}
			
			return iResult;
		}
	}
	
	@Override protected int getRecordType() {
		return 2;
	}

	/**
	 * Returns true, so cells use the tablet layout with event lines, rows are 5 per month, and
	 * fillData keeps every event.
	 */
	@Override protected boolean isTabletMode() {
		return true;
	}
	
	//	----------------------------------------------------
	// 
	// EventMenuHelper callbacks
	// 
	//----------------------------------------------------
	@Override public boolean onEventMenu(int iID) { 
		return false;
	}
	
	//	----------------------------------------------------
	// 
	// TitleBar callbacks
	// 
	//----------------------------------------------------
	@Override public boolean onTitleBar(int iID) {
		return false;
	}
	
	public static Intent getLaunchIntent(Context context) {
		return new Intent(context, EventsMonthViewActivity.class);
	}
	
	/**
	 * The new filter is saved, then the view is rebuilt and every page refilled so only matching
	 * events show.
	 */
	@Override protected void onChangeCategoryFilter(String sCategoryFilter) {
		super.onChangeCategoryFilter(sCategoryFilter);
		
		App.setPrefStr("calendarCategory", sCategoryFilter);
		
		initializeView();
		startFillData();
	}
	
	/**
	 * Defaults to "*" when nothing is stored, and any name that means all categories is normalised
	 * to "*".
	 */
	@Override protected void loadCategoryFilter() {
		m_sCategoryFilter = App.getPrefStr("calendarCategory", "*");
		if (isCategoryNameAllCategories(m_sCategoryFilter) == true) m_sCategoryFilter = "*";
	}
	
	/**
	 * Returns true, selecting the paged layout; each method that checks it uses per-page grids
	 * instead of the single grid fields.
	 */
	protected boolean supportsClxViewPager() {
		return true;
	}
}
