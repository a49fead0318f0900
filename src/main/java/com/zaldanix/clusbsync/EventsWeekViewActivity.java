package com.zaldanix.clusbsync;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The day and week views: one column per day and one row per hour, with each event drawn as a
 * block over the hours it covers and all-day events under the day's header. Started with the
 * "DAYVIEW" extra it is the day view, else the week view; the data URI's last segment is the date
 * in milliseconds to show (0 or none for today).
 *
 * Built on the EventWeek views: an EventWeekLinearLayout sends horizontal drags to the
 * EventWeekViewPager (one column per scroll step, a page per fling) and vertical ones to the
 * hours' ClxScrollView, and scales the hours on a pinch; the pager holds an
 * EventWeekRelativeLayoutEvents with the event blocks over an EventWeekClickableLayout that marks
 * and reports the tapped free hour.
 */
public class EventsWeekViewActivity extends BaseActivity implements TitleBarHelper.TitleBar,
                                                                    EventMenuHelper.EventMenuBar
{
	public static final String TAG = "EventsWeekViewActivity";
	
	public static final String INTENTEXTRA_DAYVIEW = "DAYVIEW";
	
	protected boolean m_bDayView = false;
	
	/**
	 * Days shown on the screen, and days moved by one page.
	 */
	protected int m_iDaysShown = 7;
	protected int m_iPageDays = 7;
	
	/**
	 * The first day shown, at midnight.
	 */
	protected Calendar m_calPageStart = null;
	
	protected int m_iColumnWidth = 0;
	protected int m_iHourHeight = 0;
	protected int m_iHoursWidth = 0;
	protected float m_fScale = 1;
	protected long m_lShowCompleted = 1;
	
	/**
	 * The day and hour a new event starts at, set by a tap on a free hour.
	 */
	protected long m_lAddDate = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Intent intent = getIntent();
		
		// The day view keeps its own display size (variant 1), as the font settings store it
		m_bDayView = intent != null && intent.getBooleanExtra(INTENTEXTRA_DAYVIEW, false);
		m_iDisplaySizeMiscFlag = m_bDayView ? 1 : 0;
		
		super.onCreate(savedInstanceState);
		
		long lDate = 0;
		if (intent != null && intent.getData() != null)
		{
			try
			{
				lDate = Long.parseLong(intent.getData().getLastPathSegment());
			}
			catch (NumberFormatException e)
			{
				Log.e(TAG, "onCreate() date", e);
			}
		}
		
		if (m_bDayView)
		{
			m_iDaysShown = (int)App.getPrefLong("calendarDaysPerWeekDayview", 1);
			if (m_iDaysShown < 1)
				m_iDaysShown = 1;
			m_iPageDays = m_iDaysShown;
		}
		else
		{
			m_iDaysShown = (int)App.getPrefLong("calendarDaysPerWeek", 7);
			if (m_iDaysShown < 1)
				m_iDaysShown = 7;
			m_iPageDays = 7;
		}
		
		Calendar cal = Calendar.getInstance();
		if (lDate != 0)
			cal.setTimeInMillis(lDate);
		m_calPageStart = getPageStart(cal);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initializeView();
		
		m_iContextMenuID = R.menu.event_dayweek_context;
	}
	
	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		setContentView(R.layout.event_week_view);
		initContextMenu();
		registerForContextMenu(findViewById(R.id.RelativeLayoutMain));
		
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_CALENDAR);
		EventMenuHelper.addMenuBar(this, (RelativeLayout)findViewById(R.id.RelativeLayoutMain), m_bDayView ? EventMenuHelper.MENUBAR_DAY : EventMenuHelper.MENUBAR_WEEK, this);
		
		initializeCategoryInfoArray(true, true);
		setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
		
		findViewById(R.id.RelativeLayoutMain).setBackgroundColor(getResources().getColor(isThemeWhite(m_iThemeID) ? R.color.white : R.color.black));
		
		// Columns share the screen's width beside the hours
		float fDensity = App.getDisplayMetrics(getContext()).density;
		m_iHoursWidth = (int)(48 * fDensity);
		m_iColumnWidth = Math.max(1, (App.getDisplayMetrics(getContext()).widthPixels - m_iHoursWidth) / m_iDaysShown);
		m_iHourHeight = (int)(48 * fDensity * m_fScale);
		
		final ClxScrollView scrollView = (ClxScrollView)findViewById(R.id.ScrollViewList);
		EventWeekViewPager viewPager = (EventWeekViewPager)findViewById(R.id.viewpager);
		((EventWeekRelativeLayoutEvents)findViewById(R.id.RelativeLayoutEvents)).setClxViews(scrollView, viewPager);
		
		// One scroll step is one day; a fling moves a page
		viewPager.setScrollMod(m_iColumnWidth);
		viewPager.setScrollModIncrement(m_iPageDays, 0);
		viewPager.setInitialIndex(m_iPageDays);
		viewPager.setOnScrollToModListener(new EventWeekViewPager.OnScrollToModListener()
		{
			public void onScrollToMod(int index)
			{
				onPageScrolled(index);
			}
		});
		
		((EventWeekLinearLayout)findViewById(R.id.LinearLayoutEventWeek)).setOnClxScaleListener(new EventWeekLinearLayout.OnClxScaleListener()
		{
			float m_fStartScale = 1;
			
			public boolean onScaleBegin(float fScaleFactor, float fFocusX, float fFocusY)
			{
				m_fStartScale = m_fScale;
				return true;
			}
			
			public boolean onScale(float fScaleFactor, float fFocusX, float fFocusY)
			{
				m_fScale = Math.max(0.5f, Math.min(3f, m_fScale * fScaleFactor));
				return true;
			}
			
			public void onScaleEnd(float fScaleFactor, float fFocusX, float fFocusY)
			{
				// The hours are laid out again at the new height
				if (m_fScale != m_fStartScale)
				{
					m_iHourHeight = (int)(48 * App.getDisplayMetrics(getContext()).density * m_fScale);
					fillData();
				}
			}
		});
		
		EventWeekClickableLayout clickable = (EventWeekClickableLayout)findViewById(R.id.ClickableLayoutHours);
		clickable.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				EventWeekClickableLayout layout = (EventWeekClickableLayout)v;
				onHourClicked(layout.getClickOffsetX(), layout.getClickOffsetY());
			}
		});
		
		// The hours, and the grid behind the events
		LinearLayout layoutHours = (LinearLayout)findViewById(R.id.LinearLayoutHours);
		layoutHours.removeAllViews();
		Calendar cal = Calendar.getInstance();
		for (int iHour = 0; iHour < 24; iHour++)
		{
			cal.set(Calendar.HOUR_OF_DAY, iHour);
			cal.set(Calendar.MINUTE, 0);
			TextView textHour = new TextView(this);
			textHour.setText(android.text.format.DateFormat.format(App.is24Hour() ? "HH:mm" : "h a", cal));
			textHour.setGravity(Gravity.RIGHT | Gravity.TOP);
			layoutHours.addView(textHour, new LinearLayout.LayoutParams(m_iHoursWidth, m_iHourHeight));
		}
		
		scrollView.post(new Runnable()
		{
			public void run()
			{
				scrollView.scrollTo(0, 8 * m_iHourHeight);
			}
		});
	}
	
	/**
	 * The first day of the page holding the date: the day itself in the day view, the week's
	 * first day in the week view (Monday when only the five weekdays are shown).
	 */
	protected Calendar getPageStart(Calendar calDate)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(calDate.getTimeInMillis());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		if (m_bDayView == false)
		{
			int iFirstDay = (m_iDaysShown == 5) ? Calendar.MONDAY : (int)App.getPrefLong("firstDayOfWeek", Calendar.SUNDAY);
			while (cal.get(Calendar.DAY_OF_WEEK) != iFirstDay)
				cal.add(Calendar.DAY_OF_MONTH, -1);
		}
		
		return cal;
	}
	
	/**
	 * The first day in the pager: a page before the one shown. The pager holds that page, the shown
	 * days and the page after.
	 */
	protected Calendar getFirstColumnDay()
	{
		Calendar cal = (Calendar)m_calPageStart.clone();
		cal.add(Calendar.DAY_OF_MONTH, -m_iPageDays);
		return cal;
	}
	
	protected int getColumnCount()
	{
		return 2 * m_iPageDays + m_iDaysShown;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		App.setPrefLong("eventLastView", m_bDayView ? 1 : 2);
		App.setPrefStr("lastScreen", EventsWeekViewActivity.class.getName());
		m_lShowCompleted = App.getPrefLong("calendarShowCompleted", 1);
		
		refresh();
	}
	
	/**
	 * Builds the internal events of the days in the pager, then shows them.
	 */
	protected void refresh()
	{
		Calendar calStart = getFirstColumnDay();
		Calendar calEnd = (Calendar)calStart.clone();
		calEnd.add(Calendar.DAY_OF_MONTH, getColumnCount());
		
		startBuildInternalTable(calStart.getTimeInMillis(), calEnd.getTimeInMillis());
	}
	
	@Override
	protected void onBuildInternalTableCompleted(int iRecords, Object cookie)
	{
		super.onBuildInternalTableCompleted(iRecords, cookie);
		
		fillData();
	}
	
	/**
	 * Lays out the day headers, the hour grid and every event of the pager's days.
	 */
	protected void fillData()
	{
		if (App.DB == null)
			return;
		
		int iColumns = getColumnCount();
		boolean bShowPrivate = !m_bHidePrivate;
		String sCategory = getCategoryFilter();
		
		EventWeekRelativeLayoutEvents layoutEvents = (EventWeekRelativeLayoutEvents)findViewById(R.id.RelativeLayoutEvents);
		EventWeekClickableLayout clickable = (EventWeekClickableLayout)findViewById(R.id.ClickableLayoutHours);
		LinearLayout layoutHeaders = (LinearLayout)findViewById(R.id.LinearLayoutDayHeaders);
		
		layoutEvents.removeAllViews();
		layoutHeaders.removeAllViews();
		
		clickable.setRectSize(m_iColumnWidth, m_iHourHeight);
		layoutEvents.addView(clickable, new RelativeLayout.LayoutParams(iColumns * m_iColumnWidth, 24 * m_iHourHeight));
		
		LinearLayout layoutHours = (LinearLayout)findViewById(R.id.LinearLayoutHours);
		for (int i = 0; i < layoutHours.getChildCount(); i++)
			layoutHours.getChildAt(i).getLayoutParams().height = m_iHourHeight;
		layoutHours.requestLayout();
		
		// Hour lines
		int iLineColor = getResources().getColor(isThemeWhite(m_iThemeID) ? R.color.list_second_line_themewhite : R.color.list_second_line_themeblack);
		for (int iHour = 1; iHour < 24; iHour++)
		{
			View line = new View(this);
			line.setBackgroundColor(iLineColor);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iColumns * m_iColumnWidth, 1);
			params.topMargin = iHour * m_iHourHeight;
			layoutEvents.addView(line, params);
		}
		
		// The header shows the days on screen
		View spacer = new View(this);
		layoutHeaders.addView(spacer, new LinearLayout.LayoutParams(m_iHoursWidth, 1));
		
		Calendar calDay = getFirstColumnDay();
		for (int iColumn = 0; iColumn < iColumns; iColumn++)
		{
			long lDayStart = calDay.getTimeInMillis();
			calDay.add(Calendar.DAY_OF_MONTH, 1);
			long lDayEnd = calDay.getTimeInMillis();
			
			LinearLayout layoutHeader = null;
			if (iColumn >= m_iPageDays && iColumn < m_iPageDays + m_iDaysShown)
			{
				layoutHeader = new LinearLayout(this);
				layoutHeader.setOrientation(LinearLayout.VERTICAL);
				TextView textDay = new TextView(this);
				textDay.setText(android.text.format.DateFormat.format("EEE d", lDayStart));
				textDay.setGravity(Gravity.CENTER_HORIZONTAL);
				layoutHeader.addView(textDay);
				layoutHeaders.addView(layoutHeader, new LinearLayout.LayoutParams(m_iColumnWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			
			// The two flags are passed where getInternalEvents() takes them: private records and
			// the show completed option
			ArrayList<EventViewInfo> aEvents = EventViewInfo.getAll(lDayStart, lDayEnd, bShowPrivate, m_lShowCompleted, null, sCategory);
			for (EventViewInfo ev : aEvents)
			{
				if (ev.m_bAllday)
				{
					if (layoutHeader != null)
						layoutHeader.addView(createEventView(ev), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					continue;
				}
				
				int iWidth = m_iColumnWidth / (ev.m_iConflicts + 1);
				int iTop = ev.m_iHour * m_iHourHeight + ev.m_iMinute * m_iHourHeight / 60;
				int iHeight = Math.max(m_iHourHeight / 4, (int)((ev.m_lEndTime - ev.m_lStartTime) * m_iHourHeight / 3600000L));
				iHeight = Math.min(iHeight, 24 * m_iHourHeight - iTop);
				
				LinearLayout layoutEvent = createEventView(ev);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iWidth, iHeight);
				params.leftMargin = iColumn * m_iColumnWidth + ev.m_iConflictInstance * iWidth;
				params.topMargin = iTop;
				layoutEvent.getBackground().setBounds(0, 0, iWidth, iHeight);
				layoutEvents.addView(layoutEvent, params);
				layoutEvents.addEvent(layoutEvent, ev);
			}
		}
		
		updateAllFonts(layoutHeaders);
		updateAllFonts(layoutEvents);
		
		EventWeekViewPager viewPager = (EventWeekViewPager)findViewById(R.id.viewpager);
		viewPager.scrollToMod(m_iPageDays, false);
	}
	
	/**
	 * An event's block: its subject (masked while private records are masked) on its color. A
	 * tap opens the event.
	 */
	protected LinearLayout createEventView(final EventViewInfo ev)
	{
		int iColor = ev.m_iColor != 0 ? ev.m_iColor : getCategoryColor("");
		
		LinearLayout layoutEvent = new LinearLayout(this);
		BusyStatusDrawable drawable = new BusyStatusDrawable(iColor);
		drawable.setBusyStatus(ev.m_iBusyStatus);
		layoutEvent.setBackgroundDrawable(drawable);
		
		TextView textSubject = new TextView(this);
		textSubject.setText((ev.m_bIsPrivate && m_bMaskPrivate) ? "*****" : ev.m_sSubject);
		textSubject.setTextColor(CL_Tables.Categories.isColorDark(iColor) ? 0xFFFFFFFF : 0xFF000000);
		layoutEvent.addView(textSubject);
		
		layoutEvent.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onEventClicked(ev.m_lID);
			}
		});
		
		return layoutEvent;
	}
	
	/**
	 * A tapped event opens in the event view.
	 */
	protected void onEventClicked(long lInternalID)
	{
		Intent intent = new Intent(getContext(), EventViewActivity.class);
		intent.setData(ContentUris.withAppendedId(CL_Tables.InternalEvents.CONTENT_URI, lInternalID));
		intent.setAction(Intent.ACTION_VIEW);
		startActivityForResult(intent, ACTIVITY_VIEWRECORD);
	}
	
	/**
	 * A tapped free hour adds an event there.
	 */
	protected void onHourClicked(int iColumn, int iHour)
	{
		Calendar cal = getFirstColumnDay();
		cal.add(Calendar.DAY_OF_MONTH, iColumn);
		cal.set(Calendar.HOUR_OF_DAY, Math.max(0, Math.min(23, iHour)));
		
		m_lAddDate = cal.getTimeInMillis();
		onAdd();
	}
	
	/**
	 * The pager came to rest on another day: that day's page is shown, a page at a time in the
	 * week view.
	 */
	protected void onPageScrolled(int iIndex)
	{
		int iDays = iIndex - m_iPageDays;
		if (m_bDayView == false)
			iDays = Math.round(iDays / 7f) * 7;
		
		if (iDays != 0)
		{
			m_calPageStart.add(Calendar.DAY_OF_MONTH, iDays);
			refresh();
		}
		else
			((EventWeekViewPager)findViewById(R.id.viewpager)).scrollToMod(m_iPageDays, true);
	}
	
	protected void onGoToDate(Calendar cal)
	{
		m_calPageStart = getPageStart(cal);
		refresh();
	}
	
	@Override
	protected void onAdd()
	{
		super.onAdd();
		
		long lStart = getAddDate();
		Calendar calDay = Calendar.getInstance();
		calDay.setTimeInMillis(lStart);
		calDay.set(Calendar.HOUR_OF_DAY, 0);
		
		Intent intent = new Intent(getContext(), EventActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		intent.putExtra("displayDay", calDay.getTimeInMillis());
		intent.putExtra(EventActivity.EXTRA_STARTTIME, lStart);
		String sCategory = getFirstCategoryFilter();
		if (sCategory != null && !sCategory.equalsIgnoreCase("*") && !sCategory.equalsIgnoreCase("-"))
		{
			String sDefaultCategory = App.getPrefStr("defaultCategoryCalendar", "");
			if (sDefaultCategory == null || sDefaultCategory.length() == 0)
				intent.putExtra("extraCategory", sCategory);
		}
		m_lAddDate = 0;
		
		startActivityForResult(intent, EventMenuHelper.ACTIVITYRESULT_TITLEBAR_ADD);
	}
	
	/**
	 * The tapped hour, else now when it is on screen, else noon of the first day shown.
	 */
	@Override
	public long getAddDate()
	{
		if (m_lAddDate != 0)
			return m_lAddDate;
		
		Calendar calNow = Calendar.getInstance();
		Calendar calEnd = (Calendar)m_calPageStart.clone();
		calEnd.add(Calendar.DAY_OF_MONTH, m_iDaysShown);
		if (calNow.after(m_calPageStart) && calNow.before(calEnd))
			return calNow.getTimeInMillis();
		
		Calendar cal = (Calendar)m_calPageStart.clone();
		cal.set(Calendar.HOUR_OF_DAY, 12);
		return cal.getTimeInMillis();
	}
	
	@Override
	public long getEventDate()
	{
		return m_calPageStart.getTimeInMillis();
	}
	
	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.adjustContextMenu(menu, menuInfo);
		
		// The menu is the screen's own: no record is under it
		int[] aiRecordItems = {R.id.item_menu_edit, R.id.item_menu_edit_note, R.id.item_menu_delete, R.id.item_menu_copy, R.id.item_menu_cut,
							   R.id.item_menu_paste, R.id.item_menu_complete, R.id.item_menu_send_event, R.id.item_menu_createshortcut,
							   R.id.item_menu_map_nearby, R.id.item_menu_show_completed, R.id.item_menu_sortby, R.id.item_menu_groupby};
		for (int iItem : aiRecordItems)
		{
			if (menu.findItem(iItem) != null)
				menu.findItem(iItem).setVisible(false);
		}
	}
	
	@Override
	protected boolean onMenuItem(int itemId)
	{
		boolean bRetVal = super.onMenuItem(itemId);
		
		switch (itemId)
		{
		case R.id.item_menu_add:
			break;
		case R.id.item_menu_categories:
			showDialog(DIALOG_CATEGORY_FILTER);
			break;
		case R.id.item_menu_gotodate:
			showDatePickerDialog(m_calPageStart.getTimeInMillis(), new DatePickerDialogCallback()
			{
				public void onResult(long lDate)
				{
					if (lDate != 0)
					{
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(lDate);
						onGoToDate(cal);
					}
				}
			});
			break;
		case R.id.item_menu_today:
			onGoToDate(Calendar.getInstance());
			break;
		default:
			return bRetVal;
		}
		
		return true;
	}
	
	@Override
	protected void onOptions()
	{
		super.onOptions();
		if (m_arrayAlternateContextItems != null)
			startActivityForResult(new Intent(this, EventsOptionsActivity.class), ACTIVITY_OPTIONS);
		else
			openContextMenu(findViewById(R.id.RelativeLayoutMain));
	}
	
	@Override
	protected void onChangeCategoryFilter(String sCategories)
	{
		super.onChangeCategoryFilter(sCategories);
		
		App.setPrefStr("calendarCategory", sCategories);
		refresh();
	}
	
	@Override
	protected void loadCategoryFilter()
	{
		m_sCategoryFilter = App.getPrefStr("calendarCategory", "*");
		if (isCategoryNameAllCategories(m_sCategoryFilter))
			m_sCategoryFilter = "*";
	}
	
	@Override
	protected void onShowPrivate()
	{
		super.onShowPrivate();
		fillData();
	}
	
	@Override
	protected void onChangeDisplaySize(int iSizeID)
	{
		super.onChangeDisplaySize(iSizeID);
		fillData();
	}
	
	public static Intent getLaunchIntent(Context context)
	{
		return new Intent(context, EventsWeekViewActivity.class);
	}
	
	@Override
	public boolean onTitleBar(int iButtonID)
	{
		return false;
	}
	
	@Override
	public boolean onEventMenu(int iAction)
	{
		return false;
	}
	
	@Override
	protected int getRecordType()
	{
		return 2;
	}
}
