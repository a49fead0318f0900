/*
 * Lays out one week of calendar days as a grid of EventWeekGridDayView cells under a header line
 * that shows the date range. createView builds the header and one horizontal row layout per grid
 * row, and records each day view in m_arrayDays in creation order; a cell that falls on Saturday
 * or Sunday also holds the following day, stacked vertically. onSizeChanged gives each row an
 * equal share of the height left under the header. fillData groups the records passed to setData
 * by day, sorts them and hands each list to its day view. The listener, mask and display-size
 * setters store their value and push it to the existing day views, and createView applies the
 * stored values to the views it makes later.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class EventWeekGridWeekView extends LinearLayout {
	@SuppressWarnings("unused")
	public static final String TAG               = "EventWeekGridWeekView";
	/**
	 * GRIDMODE_HORIZONTAL makes createView number cells row by row (offset row*columns+col), and
	 * GRIDMODE_VERTICAL numbers them column by column (offset col*rows+row).
	 */
	public static final int    GRIDMODE_HORIZONTAL = 0;
	public static final int    GRIDMODE_VERTICAL   = 1;

	protected Calendar  m_calStart                = Calendar.getInstance();
	protected Calendar  m_calEnd                  = Calendar.getInstance();
	protected int       m_iThemeID                = 0;
	/**
	 * Holds every day view made by createView, in creation order; onSizeChanged, fillData and the
	 * setters walk this list, so it must be cleared whenever the views are rebuilt.
	 */
	protected ArrayList<EventWeekGridDayView> m_arrayDays = new ArrayList<EventWeekGridDayView>();
	protected TextView  m_textViewHeader          = null;
	/**
	 * Portrait keeps 3 rows by 2 columns, giving six cells, one of which can hold a weekend day
	 * plus the next day; initialize switches to 2 rows by 3 columns in landscape.
	 */
	protected int       m_iRows                   = 3;
	protected int       m_iColumns                = 2;
	/**
	 * The last list passed to setData, kept so setGridMode can refill rebuilt day views; it stays
	 * null until setData is first called.
	 */
	protected ArrayList<EventWeekGridDayView.GridRecord> m_arrayData = null;
	protected boolean   m_bMaskPrivate            = false;
	protected OnDayClickedListener m_cOnDayClickedListener = null;
	protected int       m_iGridMode               = GRIDMODE_HORIZONTAL;
	protected int       m_iDisplaySize            = DisplaySize.DISPLAYSIZE_DEFAULT;
	protected EventWeekGridDayView.OnRecordClickedListener m_cOnRecordClickedListener = null;
	
	/**
	 * Callbacks for a tap on a day cell and for building that cell's context menu; both receive
	 * the cell's date.
	 */
	public static interface OnDayClickedListener {
		void onDayClicked(Calendar date);
		void onCreateContextMenu(Calendar date, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
	}
	
	public EventWeekGridWeekView(Context context) {
		super(context);
		initialize();
	}
	
	/**
	 * setDate runs before initialize, while m_textViewHeader is still null, so it only stores the
	 * range; createView later fills the header from the stored start and end.
	 */
	public EventWeekGridWeekView(Context context, int iThemeID, Calendar calStart, Calendar calEnd, int iGridMode) {
		super(context);
		m_iThemeID = iThemeID;
		m_iGridMode = iGridMode;
		setDate(calStart, calEnd);
		initialize();
	}

	public EventWeekGridWeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public EventWeekGridWeekView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Rows and columns must be fixed before createView, because they drive both the cell loops and
	 * the row-height division in onSizeChanged.
	 */
	protected void initialize() {
		if(App.isLandscape(this.getContext())) {
			m_iRows = 2;
			m_iColumns = 3;
		}
				
		this.setOrientation(LinearLayout.VERTICAL);
		createView();
	}
	
	/**
	 * Copies the instants rather than keeping the caller's Calendar objects; only the header text
	 * is refreshed here, and day views built earlier keep the dates createView gave them.
	 */
	public void setDate(Calendar calStart, Calendar calEnd) {
		m_calStart.setTimeInMillis(calStart.getTimeInMillis());
		m_calEnd.setTimeInMillis(calEnd.getTimeInMillis());
		if(m_textViewHeader != null) m_textViewHeader.setText(getWeekHeaderString(m_calStart, m_calEnd));
	}
	
	/**
	 * Returns a new Calendar set to the stored start, so a caller can change it without moving the
	 * view's range.
	 */
	public Calendar getStartDate() {
		Calendar calRet = Calendar.getInstance();
		calRet.setTimeInMillis(m_calStart.getTimeInMillis());		
		return calRet;
	}
	
	public Calendar getEndDate() {
		Calendar calRet = Calendar.getInstance();
		calRet.setTimeInMillis(m_calEnd.getTimeInMillis());		
		return calRet;
	}
	
	protected String getWeekHeaderString(Calendar calStart, Calendar calEnd) {
		ClxSimpleDateFormat df = new ClxSimpleDateFormat("MMMM");
		new ClxSimpleDateFormat("EEEE");
		ClxSimpleDateFormat.getLongDateFormat(this.getContext());
		String sText;
		String sStartMonth;
		String sEndMonth;
		String sStartDay;
		String sEndDay;		
		String sYear;		
		boolean bIncludeYear = true;
		String sFormatString;
		// The preference is stored as a long; any value other than 1, including the default 0,
		// leaves week numbers off and keeps the year.
		boolean bWeekNumber = (App.getPrefLong(getContext(), "weekNumber", 0) == 1);
		
		if(bWeekNumber) {
			sFormatString = this.getContext().getString(R.string.week_view_header_wn);
			bIncludeYear = false;
		} else {
			sFormatString = this.getContext().getString(R.string.week_view_header);
		}
		
		sStartMonth = df.format(calStart.getTime());
		// Each day text is the month_day_format resource filled with the full month name and the
		// plain day of month; start and end are formatted separately.
		sStartDay = Utility.getString(this.getContext().getString(R.string.month_day_format), sStartMonth, "" + calStart.get(Calendar.DAY_OF_MONTH));
		
		sEndMonth = df.format(calEnd.getTime());
		sEndDay = Utility.getString(this.getContext().getString(R.string.month_day_format), sEndMonth, "" + calEnd.get(Calendar.DAY_OF_MONTH));

		if(bIncludeYear) {
			// The year comes from the start date only, so a week that crosses a year end shows the
			// starting year.
			sYear = Integer.toString(calStart.get(GregorianCalendar.YEAR));
		} else {
			sYear = null;
		}
		
		// The three-argument form is used only when a year was built; the week-number branch
		// passes just the two day texts.
		if(sYear != null && sYear.length() > 0) {
			sText = Utility.getString(sFormatString, sStartDay, sEndDay, sYear);			
		} else {
			sText = Utility.getString(sFormatString, sStartDay, sEndDay);
		}
		
		if(bWeekNumber) {
			// Strips the quotes around the w%week token, then wraps the whole text in one pair of
			// quotes as the pattern; it is formatted against the start instant with the
			// week-number flag and the firstDayOfWeek preference, which defaults to Sunday.
			sText = sText.replace("'w%week'", "w%week");
			ClxSimpleDateFormat sdf = new ClxSimpleDateFormat("'" + sText + "'");
			sdf.m_iFirstDayOfWeek = (int)App.getPrefLong(getContext(), "firstDayOfWeek", Calendar.SUNDAY);
			sdf.m_bWeekNumberFormat = true;
			sText = sdf.format(calStart.getTimeInMillis());
		}
		
		return sText;
	}
	
	/**
	 * Rebuilds only when the mode actually changes and views already exist; otherwise the new mode
	 * is just stored for the next createView.
	 */
	public void setGridMode(int iGridMode) {
		boolean bRefresh = (m_iGridMode != iGridMode && this.getChildCount() > 0);
		
		m_iGridMode = iGridMode;
		
		if(bRefresh) {
			this.removeAllViews();
			m_arrayDays.clear();
			createView();
			if(m_arrayData != null) fillData();
			// New day views have no computed height yet, so the size pass is rerun with the
			// current measured size, passing 0 for the old width and height.
			onSizeChanged(this.getMeasuredWidth(), this.getMeasuredHeight(), 0, 0);
		}		
	}
	
    protected void createView() {
    	LinearLayout llOuterLinear;
    	LinearLayout llInnerLinear = null;
    	int iRows = m_iRows;
    	int iColumns = m_iColumns;
    	EventWeekGridDayView gridDayView;					// Reference to the current GridDayView
    	boolean bSaturdayAndSunday = false;
    	Calendar calTemp = Calendar.getInstance();
    	// True for GRIDMODE_HORIZONTAL, which numbers the days across each row first.
    	boolean bVerticalGrid = (m_iGridMode == GRIDMODE_HORIZONTAL);
    	
    	// The header is added before any row, so its measured height is what
    	// getHeightAvailableForData subtracts.
    	m_textViewHeader = new TextView(this.getContext());
		LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		m_textViewHeader.setText(getWeekHeaderString(m_calStart, m_calEnd));
		m_textViewHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, App.useNewInterface(this.getContext()) ? getResources().getDimension(R.dimen.calendar_month_header_newinterface) : getResources().getDimension(R.dimen.calendar_month_header));
		m_textViewHeader.setGravity(Gravity.CENTER_HORIZONTAL);
		m_textViewHeader.setBackgroundColor(App.Colors.ColorDayHeaderBackground);
		if(App.useNewInterface(this.getContext())) m_textViewHeader.setTextColor(ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground) ? Color.WHITE : Color.BLACK);
		this.addView(m_textViewHeader, layoutParams);
		
    	for(int iRow=0; iRow<iRows; iRow++) {
			// Create a linearlayout for this row
			llOuterLinear = new LinearLayout(this.getContext());
			layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			llOuterLinear.setOrientation(LinearLayout.HORIZONTAL);			
			this.addView(llOuterLinear, layoutParams);
			llOuterLinear.setTag("dayrow");

    		for(int iCol=0; iCol<iColumns; iCol++) {
    			// A weekend cell holds two days, re-evaluated as the days are placed
    			for(int iRepeat=0; iRepeat<((bSaturdayAndSunday) ? 2 : 1); iRepeat++) {
	    			// Determine the date for this view
	        		calTemp.setTimeInMillis(m_calStart.getTimeInMillis());
	        		// Example with 3 rows and 2 columns: row 1, column 0 is offset 2 in row-major
	        		// order and offset 1 in column-major order. The offset counts cells, not days.
	        		if(bVerticalGrid) calTemp.add(Calendar.DAY_OF_MONTH, (iRow * iColumns) + iCol);
	        		else              calTemp.add(Calendar.DAY_OF_MONTH, (iCol * iRows) + iRow);	        		
	        		// A weekend date keeps the repeat loop going for a second pass that moves one
	        		// more day ahead. With a Monday start in row-major order, offset 5 gives
	        		// Saturday and the second pass gives Sunday. The loop condition reads this
	        		// flag, so it must be set before the next check.
	        		if(calTemp.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || calTemp.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
	    				bSaturdayAndSunday = true;
	    				calTemp.add(Calendar.DAY_OF_MONTH, iRepeat);
	    			} else {
	    				bSaturdayAndSunday = false;
	    			}

	    			// The inner vertical layout is made on the first pass only, and the second
	    			// pass adds to the same one; it takes the weight a normal cell would have.
	    			if(bSaturdayAndSunday && iRepeat == 0) {
	    				// Saturday and Sunday get stacked on top of eachother in a
	    				// linear layout
						llInnerLinear = new LinearLayout(this.getContext());
						layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
						layoutParams.weight = 1.0f;
						llInnerLinear.setOrientation(LinearLayout.VERTICAL);
						llOuterLinear.addView(llInnerLinear, layoutParams);
	    			}

	    			gridDayView = new EventWeekGridDayView(this.getContext(), m_iThemeID);
	    			layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
	    			// Stacked days get no weight of their own; onSizeChanged sets their heights.
	    			if(bSaturdayAndSunday) {
	    				llInnerLinear.addView(gridDayView, layoutParams);
	    			} else {
	    				layoutParams.weight = 1.0f;
	    				llOuterLinear.addView(gridDayView, layoutParams);
	    			}
	    			gridDayView.setDate(calTemp.get(Calendar.YEAR), calTemp.get(Calendar.MONTH), calTemp.get(Calendar.DAY_OF_MONTH));
	    			gridDayView.setDisplaySize(m_iDisplaySize);
	    			gridDayView.setMaskPrivate(m_bMaskPrivate);
	    			// The handler reads the day back from the view and calls onDayClicked, which
	    			// looks up the listener at click time, so a listener set after createView
	    			// still receives these clicks.
	    			gridDayView.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Calendar cal = ((EventWeekGridDayView)v).getDate();
							onDayClicked(cal);
						}	    				
	    			});
	    			setListenersForDayView(gridDayView);
	    			m_arrayDays.add(gridDayView);
    			}    			
    		}
    	}

    	BaseActivity.updateAllFonts(this);

    	// Set the background color
    	if(BaseActivity.isThemeWhite(m_iThemeID)) {
    		this.setBackgroundColor(getResources().getColor(R.color.white));
    	} else {
    		this.setBackgroundColor(getResources().getColor(R.color.black));    		
    	}
    }
    
    /**
     * Example: h 953 with a 50 pixel header over 3 rows gives 301 per row. A Saturday then gets
     * 150 and the Sunday below it 151, so the pair fills the row. A row height below 100 dp is
     * raised to that minimum, and any remainder is dropped.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	int iHeight = 0;
    	int iRemainder = 0;
    	
    	super.onSizeChanged(w, h, oldw, oldh);

		// Layout the header view, then give the remaining height to the EventWeekGridDayView controls    	
    	if(h > 0) {
	    	iHeight = getHeightAvailableForData(h) / m_iRows;
	    	iRemainder = getHeightAvailableForData(h) % m_iRows;
	    	int MINIMUM_HEIGHT = (int)(100 * App.getDisplayMetrics(this.getContext()).density);
	    	if(iHeight < MINIMUM_HEIGHT) {
	    		iHeight = MINIMUM_HEIGHT;
	    		iRemainder = 0;
	    	}
	    	
	    	for(EventWeekGridDayView gridDayView : m_arrayDays) {
	    		Calendar calTemp = gridDayView.getDate();
	    		
	    		// If this is a weekend day then set the height lower
	    		if(calTemp.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || calTemp.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
	    			if(calTemp.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
	    				gridDayView.getLayoutParams().height = iHeight - (iHeight / 2);
		    		} else {
		    			gridDayView.getLayoutParams().height = iHeight / 2;		    			
		    		}
	    		} else {
	    			gridDayView.getLayoutParams().height = iHeight;
	    		}
	    		
	    		// Spread the left over pixels to some of the EventWeekGridDayView controls
	    		if(iRemainder > 0) {
	    			gridDayView.getLayoutParams().height += iRemainder;
	    			iRemainder--;
	    		}
	    		
	    		((ViewGroup)(gridDayView.getParent())).updateViewLayout(gridDayView, gridDayView.getLayoutParams());
	    	}
    	}
    }    
    
    /**
     * If the header has not been measured yet, its height reads as 0 and the full height is
     * returned.
     */
    protected int getHeightAvailableForData(int ParentHeight) {
    	// Data starts after the header
    	return (ParentHeight - m_textViewHeader.getMeasuredHeight());
    }
    
    protected void onDayClicked(Calendar cal) {
    	if(m_cOnDayClickedListener != null) {
    		m_cOnDayClickedListener.onDayClicked(cal);
    	}
    }
    
    /**
     * arrayData must not be null, because fillData iterates it directly; the reference itself is
     * kept for later rebuilds.
     */
    public void setData(ArrayList<EventWeekGridDayView.GridRecord> arrayData) {
		m_arrayData = arrayData;
		fillData();
    }
    
    /**
     * The value reaches the day views only when it changes; views made later pick it up in
     * createView.
     */
    public void setMaskPrivate(boolean bMaskPrivate) {
    	if(m_bMaskPrivate != bMaskPrivate) {
    		m_bMaskPrivate = bMaskPrivate;
    		
    		for(EventWeekGridDayView view : m_arrayDays) {
    			view.setMaskPrivate(m_bMaskPrivate);
    		}
    	}
    }
    
	protected void fillData() {
		HashMap<Long,ArrayList<EventWeekGridDayView.GridRecord>> hashList = new HashMap<Long,ArrayList<EventWeekGridDayView.GridRecord>>();
		Calendar cal = Calendar.getInstance();
			
		// Build a hashmap of <day at noon, records of that day>
		for(EventWeekGridDayView view : m_arrayDays) {				    				    		
			cal.setTimeInMillis(view.getDate().getTimeInMillis());
			// Setting the time to 12:00:00.000 makes any two instants on the same local date
			// produce the same key.
			cal.set(Calendar.HOUR_OF_DAY, 12);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			hashList.put(cal.getTimeInMillis(), new ArrayList<EventWeekGridDayView.GridRecord>());
		}
		
		for(EventWeekGridDayView.GridRecord record : m_arrayData) {
			cal.setTimeInMillis(record.DisplayDay);
			cal.set(Calendar.HOUR_OF_DAY, 12);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			ArrayList<EventWeekGridDayView.GridRecord> arrayDay = hashList.get(cal.getTimeInMillis());
			// Records on a day with no view find no list and are left out.
			if(arrayDay != null) arrayDay.add(record);
		}
				
		Comparator<EventWeekGridDayView.GridRecord> comparator = new Comparator<EventWeekGridDayView.GridRecord>() {
			public int compare(EventWeekGridDayView.GridRecord record1, EventWeekGridDayView.GridRecord record2) {				
				int iRet = 0;
				String sSubject1 = record1.Subject;
				String sSubject2 = record2.Subject;
				// A null subject counts as an empty string, so it sorts before any named record
				// when everything else ties.
				if(sSubject1 == null) sSubject1 = "";
				if(sSubject2 == null) sSubject2 = "";
				
				if(record1.Allday && record2.Allday) {
					// All day events are sorted alphabetically
					iRet = sSubject1.compareToIgnoreCase(sSubject2);
				} else if(record1.Allday && !record2.Allday) {
					// All day events are above appointments even if the all day event starts later
					// in the day
					iRet = -1;
				} else if(!record1.Allday && record2.Allday) {
					// All day events are above appointments even if the all day event starts later
					// in the day
					iRet = 1;
				} else {
					// Check the display day
					if(record1.DisplayDay < record2.DisplayDay) {
						// This record is on an earlier date and so it appears first
						iRet = -1;
					} else if(record1.DisplayDay > record2.DisplayDay) {
						// This record is on a later date and so it appears later
						iRet = 1;
					} else {
						// Both records are on the same day
						// Sort by start date
						if(record1.StartTime < record2.StartTime) {
							// This record is earlier in the day
							iRet = -1;
						} else if(record1.StartTime > record2.StartTime) {
							// This record is later in the day
							iRet = 1;
						} else {
							// Both have the same start date
							
							if(record1.EndTime < record2.EndTime) {
								// This record ends earlier, appears at the top
								iRet = -1;
							} else if(record1.EndTime > record2.EndTime) {
								// This record ends later, appears at the bottom
								iRet = 1;
							} else {
								// Otherwise they are the same, sort alphabetically
								iRet = sSubject1.compareToIgnoreCase(sSubject2);
							}																					
						}						
					}
				}

				return iRet;
			}
		};
						
		for(EventWeekGridDayView view : m_arrayDays) {			    				    		
			cal.setTimeInMillis(view.getDate().getTimeInMillis());
			cal.set(Calendar.HOUR_OF_DAY, 12);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			ArrayList<EventWeekGridDayView.GridRecord> arrayDay = hashList.get(cal.getTimeInMillis());
			// The first pass gave every shown day a list, so each view receives one, which may be
			// empty.
			if(arrayDay != null) {
				Collections.sort(arrayDay, comparator);
				view.setData(arrayDay);
			}		
		}
	}
	
	/**
	 * The click path already reads this field at click time; the loop reinstalls the context-menu
	 * listeners, which setListenersForDayView adds only when a record listener is set.
	 */
	public void setOnDayClickedListener(OnDayClickedListener listener) {
		m_cOnDayClickedListener = listener;
		
		// Set it on the controls
		for(EventWeekGridDayView view : m_arrayDays) {
			setListenersForDayView(view);
		}
	}
	
	/**
	 * Stored for views that createView builds later, and pushed to the current ones.
	 */
	public void setDisplaySize(int iDisplaySize) {
		m_iDisplaySize = iDisplaySize;
    	for(EventWeekGridDayView gridDayView : m_arrayDays) {
    		gridDayView.setDisplaySize(m_iDisplaySize);
    	}      		
	}
	
	/**
	 * Only the record listener is pushed here. The context-menu listener comes from
	 * setListenersForDayView, so if this is set after createView, menus appear only after a later
	 * setOnDayClickedListener call or a rebuild.
	 */
	public void setOnRecordClickedListener(EventWeekGridDayView.OnRecordClickedListener listener) {
		m_cOnRecordClickedListener = listener;
    	for(EventWeekGridDayView gridDayView : m_arrayDays) {
    		gridDayView.setOnRecordClickedListener(m_cOnRecordClickedListener);
    	}      		
	}
	
	/**
	 * Context menus depend on a record listener being set. The menu callback reads
	 * m_cOnDayClickedListener when the menu opens and does nothing if it is null.
	 */
	protected void setListenersForDayView(EventWeekGridDayView view) {
		if(m_cOnRecordClickedListener != null) {
			view.setOnRecordClickedListener(m_cOnRecordClickedListener);
			view.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
				public void onCreateContextMenu(ContextMenu menu,
						View v, ContextMenu.ContextMenuInfo menuInfo) {
					if(m_cOnDayClickedListener != null) {
						Calendar cal = ((EventWeekGridDayView)v).getDate();
						m_cOnDayClickedListener.onCreateContextMenu(cal, menu, v, menuInfo);
					}
				}
			});
		}
	}
	
	public int getGridMode() {
		return m_iGridMode;
	}

}
