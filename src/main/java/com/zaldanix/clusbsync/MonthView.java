/*
 * Shows one calendar month as a grid of seven columns, built either from child TextViews (view
 * mode) or by drawing day numbers straight onto the canvas (draw mode). The full constructor
 * stores sizes and flags and resolves colors from the theme, App.Colors and the holiday category.
 * It then builds, in order, the paints, the month name, the child views, the cell rects and the
 * rects of days with records. Day x of MonthInfo.m_cDaysOfMonth sits at row x/7, column x%7.
 * m_rectDaysOfMonth is shared by drawing, highlighting and record frames, so it is rebuilt
 * whenever padding, the month or weekday-header visibility change. A day value of 1 marks a month
 * change while scanning.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class MonthView extends RelativeLayout
{
	private static final String TAG = "MonthView";
	
    /**
     * Grid modes are bit flags tested with masks. The OUTSIDE bit enables the outer border and the
     * INSIDE bit enables cell lines, so BOTH (3) sets both.
     */
    public final static int GRIDMODE_NONE = 0;
    public final static int GRIDMODE_OUTSIDE = 1;
    public final static int GRIDMODE_INSIDE = 2;
    public final static int GRIDMODE_BOTH = 3;
    public final static int GRIDMODE_DEFAULT = GRIDMODE_OUTSIDE;
    
    /**
     * Days are stored row-major, seven per row, and most methods dereference this month without a
     * null check.
     */
    public MonthInfo m_cMonthInfo = null;
    /**
     * Width and height are pixel sizes fixed by the caller; onMeasure reports them whatever the
     * parent offers.
     */
    private int      m_iWidth = 0;
    private int      m_iHeight = 0;
    /**
     * Base text size in pixels. The title uses 1.5 times this size and reserves twice it in
     * height.
     */
    private int      m_iTextSize = 0;
    private boolean  m_bShowMonth = true; //Should we show the month's name?

    private OnDayClickListener m_cOnDayClickListener = null;

    public int                 m_iThemeID = 0;
    
    private int      m_iGridMode = GRIDMODE_OUTSIDE;
    
    private boolean  m_bDayOfWeekVisible = false; //Should we show the days of the week?
    private boolean  m_bMinimalWeeks = false; //Should we only show the number of weeks required for the month?
    /**
     * Only SUNDAY versus any other value matters for weekends. SUNDAY marks columns 0 and 6 as
     * weekend; any other value marks columns 5 and 6.
     */
    private int      m_iStartDayOfWeek = Calendar.SUNDAY; //The first day of the week (SUNDAY, MONDAY, etc.)
    private boolean  m_bShowOtherMonths = false; //Should we show days from other months?
    
    private int               m_iBorderColor = Color.BLACK;

    /**
     * Day-of-month number. getSelectedDayIndex ignores values outside 1..31.
     */
    private int               m_iSelectedDay = 0; //Optionally show the selected/current day as a colored square
    
    private int               m_iBackgroundColorWeekend = Color.TRANSPARENT;

    private int               m_iBackgroundColorToday = Color.TRANSPARENT;
    private int               m_iBorderColorToday = Color.TRANSPARENT;

    private int               m_iBackgroundColorHoliday = Color.TRANSPARENT;
    private int               m_iBorderColorHoliday = Color.TRANSPARENT;    
    
    private Paint m_paintBorder = null;
    private Paint m_paintBorderToday = null;
    private Paint m_paintBorderSelected = null;
    private Paint m_paintBackgroundWeekend = null;
    private Paint m_paintBackgroundToday = null;
    private Paint m_paintBackgroundHoliday = null;
    private Paint m_paintBorderHoliday = null;
    private Paint m_paintDayBackground = null;
    private Paint m_paintBorderTodayDark = null;
    private Paint m_paintBackgroundWeekday = null;
    
    private TextPaint m_paint = null;
    private TextPaint m_paintTitle = null;
    private TextPaint m_paintBoldTitle = null;
    private TextPaint m_paintWithDate = null;
    private TextPaint m_paintToday = null;
    private TextPaint m_paintWeekend = null;
    
    /**
     * When true, no child views are created and onDrawMonth paints the numbers.
     */
    private boolean                 m_bUseDrawMode = false;
    /**
     * Filled by initializeViews so that refreshColors can reach the TextView of each day.
     */
    private final HashMap<DayOfMonthInfo, TextView> m_hashDays = new HashMap<DayOfMonthInfo, TextView>();
    /**
     * Record-day frames copied from m_rectDaysOfMonth by initializeDayRects and painted last in
     * drawBorders.
     */
    private final ArrayList<RectF>  m_arrayRecordDays = new ArrayList<RectF>();
    /**
     * Decided once in the constructor from the current date. It widens the outer border and
     * selects its darker paint in draw mode.
     */
    private boolean                 m_bIsTodayMonth = false;
    /**
     * Scratch rect reused by drawCenteredText, so no Rect is allocated per drawn number.
     */
    private final Rect              m_rectTextBounds = new Rect();
    private String                  m_sMonthName = null;
    /**
     * Null when the OUTSIDE bit is clear.
     */
    private Rect                    m_rectBorderOuter = null;
    private Rect                    m_rectMonthTitle = null;
    /**
     * Null while the weekday header is hidden.
     */
    private Rect                    m_rectDaysOfWeek = null;
    /**
     * Indexed [row][column], with one row per week from getWeeksPerMonth and always 7 columns.
     */
    private Rect[][]                m_rectDaysOfMonth = null;
    /**
     * Stays at 1 for other months. It becomes 2 × density for the current month (density 1.5 gives
     * 3) and 0 when the OUTSIDE bit is clear. Every rect inset reads it.
     */
    private int                     m_iBorderOuterWidthPX = 1;
    
    /**
     * Only calls the superclass; no month, paints or rects are prepared here, unlike the full
     * constructor.
     */
    public MonthView(Context context)
    {
        super(context);
    }

    public MonthView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
    }

    public MonthView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public MonthView(Context context, MonthInfo month, int iThemeID, int iWidth, int iHeight, int iTextSize)
    {
    	// Delegates with draw mode off.
    	this(context, month, iThemeID, iWidth, iHeight, iTextSize, false);
    }
    
    public MonthView(Context context, MonthInfo month, int iThemeID, int iWidth, int iHeight, int iTextSize, boolean bUseDrawMode)
    {
        // Delegates with the month title shown, six weeks and only the outer border.
        this(context, month, iThemeID, iWidth, iHeight, iTextSize, bUseDrawMode, true, false, GRIDMODE_OUTSIDE);
    }
    
    public MonthView(Context context, MonthInfo month, int iThemeID, int iWidth, int iHeight, int iTextSize, boolean bShowMonth, boolean bUseMinimalWeeks, int iGridMode)
    {
    	this(context, month, iThemeID, iWidth, iHeight, iTextSize, false, bShowMonth, bUseMinimalWeeks, iGridMode);
    }
    
    /**
     * Fields are stored first because every initialize step reads them. The border width is
     * settled before initializePaint, whose dark border stroke uses it, and before
     * initializeRects, whose insets use it. initializeMonthName must precede initializeViews,
     * which shows m_sMonthName. initializeDayRects and fixDayOfMonthTextSize need the cell rects
     * from initializeRects.
     */
    public MonthView(Context context, MonthInfo month, int iThemeID, int iWidth, int iHeight, int iTextSize, boolean bUseDrawMode, boolean bShowMonth, boolean bUseMinimalWeeks, int iGridMode)
    {
        super(context);
    	m_cMonthInfo = month;
        m_iWidth = iWidth;
        m_iHeight = iHeight;
        m_iTextSize = iTextSize;
        m_iThemeID = iThemeID;
        m_bUseDrawMode = bUseDrawMode;
        m_bShowMonth = bShowMonth;
        m_bMinimalWeeks = bUseMinimalWeeks;
        m_iGridMode = iGridMode;
        
        // The preference is stored as a long and cast. Without App.DB the Calendar.SUNDAY
        // initializer stays.
        if (App.DB != null)
        	m_iStartDayOfWeek = (int)App.DB.getPrefLong("firstDayOfWeek", Calendar.SUNDAY);
        
		// Only the black theme gets the dark grid color. Every other theme takes the white-theme
		// grid. The weekend background falls back to the theme's base color unless a custom
		// weekend color is set.
		if (m_iThemeID == R.style.CLTheme_Black) {
            m_iBorderColor = getContext().getResources().getColor(R.color.calendar_grid_themeblack);
            
            if (App.Colors.hasColorCalendarWeekendBackground())
            	m_iBackgroundColorWeekend = App.Colors.ColorWeekendBackground;
            else
            	m_iBackgroundColorWeekend = Color.BLACK;
            
            m_iBackgroundColorToday = App.Colors.ColorTodayBackground;
            m_iBorderColorToday = App.Colors.ColorTodayBorder;
        } else {
            m_iBorderColor = getContext().getResources().getColor(R.color.calendar_grid_themewhite);
            
            if (App.Colors.hasColorCalendarWeekendBackground())
            	m_iBackgroundColorWeekend = App.Colors.ColorWeekendBackground;
            else
            	m_iBackgroundColorWeekend = Color.WHITE;
            
            m_iBackgroundColorToday = App.Colors.ColorTodayBackground;
            m_iBorderColorToday = App.Colors.ColorTodayBorder;
        }
        
        // Record days are framed in the colors of the category named by R.string.holidays. Without
        // it, palette entry 5 and a border derived from it are used.
        ClSqlDatabase.CategoryInfo cat = (App.DB != null) ? App.DB.getCategoryInfo(getContext().getString(R.string.holidays)) : null;
        if (cat != null) {
        	m_iBackgroundColorHoliday = cat.m_iColor;
        	m_iBorderColorHoliday = cat.m_iColorBorder;
        } else {
        	m_iBackgroundColorHoliday = CL_Tables.Categories.COLORS[5];
        	m_iBorderColorHoliday = CL_Tables.Categories.borderColor(m_iBackgroundColorHoliday);
        }
        
        // ViewGroups skip onDraw by default. Clearing this flag makes onDraw run, so the grid and
        // highlights get painted.
        setWillNotDraw(false);
        
        {
    		Calendar calNow = Calendar.getInstance();

    		if (calNow.get(Calendar.YEAR) == m_cMonthInfo.m_iYear && calNow.get(Calendar.MONTH) == m_cMonthInfo.m_iMonth)
    			m_bIsTodayMonth = true;
    		
    		DisplayMetrics dm = App.getDisplayMetrics(context);
    		
    		// For example, a density of 2.0 gives a 4 px border around the current month.
    		if (m_bIsTodayMonth)
    			m_iBorderOuterWidthPX = (int) (dm.density * 2.0f);
    		
    		// Zeroing the width when there is no outer border lets the cells reach the padding
    		// edge.
    		if ((m_iGridMode & GRIDMODE_OUTSIDE) == 0)
    			m_iBorderOuterWidthPX = 0;
    	}
        
        initializePaint();
        initializeMonthName();
        initializeViews();
        initializeRects();
        initializeDayRects();
        
        // Enlarges the day-number paints to fit the cells, but only when drawing directly under
        // the new interface.
        if (App.useNewInterface(getContext()) && m_bUseDrawMode)
        	fixDayOfMonthTextSize();
    }

    /**
     * Rebuilds the rects at once. Child views in view mode change only after refresh().
     */
    public void setDayOfWeekVisible(boolean bDayOfWeekVisible)
    {
    	m_bDayOfWeekVisible = bDayOfWeekVisible;
    	reinitializeRects();
    }

    /**
     * Recomputes the cell and record rects for the new days array.
     */
    public void setMonthInfo(MonthInfo cMonthInfo)
    {
    	m_cMonthInfo = cMonthInfo;
    	reinitializeRects();
    }
    
    /**
     * Scans from the end for the last element with day 1. In a full grid that is the first day of
     * the next month, and its index i counts the cells before it. (i + 6) / 7 rounds up to whole
     * weeks: with 3 leading days and 30 days, i = 33, giving 39 / 7 = 5. It returns 0 when no
     * month is set or no day 1 exists.
     */
    private int getWeeksRequired()
    {
    	int iWeeksRequired = 0;

    	if (m_cMonthInfo != null) {
    		for (int i=m_cMonthInfo.m_cDaysOfMonth.length-1;i >= 0;i--) {
    			if (m_cMonthInfo.m_cDaysOfMonth[i].m_iDay == 1) {
    				i += 6;
    				iWeeksRequired = i/7;
    				break;
    			}
    		}
    	}
    	
    	return iWeeksRequired;
    }
    
    /**
     * Formats the full month name and the four-digit year separately. The year goes into the
     * R.string.year_value template, and both parts then go into R.string.month_title through
     * Utility.getString.
     */
    private String getMonthName(Calendar calendar)
    {
        ClxSimpleDateFormat formatter1 = new ClxSimpleDateFormat("MMMM");
        ClxSimpleDateFormat formatter2 = new ClxSimpleDateFormat("yyyy");
        String sMonth;
        String sYear;
        
		sMonth = formatter1.format(calendar.getTime());
		sYear = formatter2.format(calendar.getTime());

		sYear = Utility.getString(getContext().getString(R.string.year_value), sYear);
		
        return Utility.getString(getContext().getString(R.string.month_title), sMonth, sYear);
    }
    
    /**
     * Builds a vertical LinearLayout holding the optional title, the optional weekday row and one
     * row per week of cell layouts, each wrapping a TextView. Each call adds a fresh top layer, so
     * refresh() removes all children before calling it again. In draw mode nothing is built.
     */
    private void initializeViews()
    {
    	if (m_bUseDrawMode)
    		return;
    	
    	final int iDaysPerWeek = getDaysPerWeek();
    	final ClxSimpleDateFormat formatter1 = new ClxSimpleDateFormat("MMMM");
        final ClxSimpleDateFormat formatter2 = new ClxSimpleDateFormat("yyyy");
        final Calendar cal = Calendar.getInstance();
        final int iTextColor = getTextColor();
        int iRow = 0;
        int iMonth = 0;
        int iFirstMonth = -1;
        int iCurrentDay;
        int iHeightMonth = getHeightForMonthTitle();
        int iHeightDaysOfWeek = getHeightForDaysOfWeek();
        Calendar CalToday = Calendar.getInstance();
        int iHeightPerWeek = 0;
        boolean bNewInterface = App.useNewInterface(getContext());
        
        Log.d(TAG, "initializeViews(" + m_cMonthInfo.m_iMonth + "-" + m_cMonthInfo.m_iYear + ") START");
        
        // Drops TextViews of a previous build so refreshColors only touches live views.
        m_hashDays.clear();
        
        // Create the top layer that holds the month title, the days of the week and the days
        final RelativeLayout.LayoutParams paramsTop = new RelativeLayout.LayoutParams(m_iWidth, m_iHeight);
        final LinearLayout linearTopLayer = new LinearLayout(getContext());
        linearTopLayer.setLayoutParams(paramsTop);
        linearTopLayer.setOrientation(LinearLayout.VERTICAL);
        addView(linearTopLayer);
        
        // Nonzero only for the current month; it makes the title bold.
        if (cal.get(Calendar.YEAR) == m_cMonthInfo.m_iYear && cal.get(Calendar.MONTH) == m_cMonthInfo.m_iMonth)
            iCurrentDay = cal.get(Calendar.DAY_OF_MONTH);
        else
            iCurrentDay = 0;

        //Add the name of the month title
        cal.set(Calendar.YEAR, m_cMonthInfo.m_iYear);
        cal.set(Calendar.MONTH, m_cMonthInfo.m_iMonth);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        if (m_bShowMonth) {
	        final LinearLayout.LayoutParams paramsMonth = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, iHeightMonth);
	        final TextView textMonth = new TextView(getContext());
	        textMonth.setLayoutParams(paramsMonth);
	        textMonth.setText(m_sMonthName);
	        // The title text is 1.5 times the base size, inside a row reserved at twice the size.
	        textMonth.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(m_iTextSize*1.5));
	        textMonth.setTextColor(iTextColor);
	        textMonth.setGravity(Gravity.CENTER);
	        // The top padding is applied as a margin on whichever row comes first: the title here,
	        // otherwise the weekday row or the first week row.
	        paramsMonth.topMargin = getPaddingTop();
	        if (iCurrentDay > 0)
	        	textMonth.setTypeface(Typeface.DEFAULT_BOLD);
	        
	        linearTopLayer.addView(textMonth);
        }
        
        if (m_bDayOfWeekVisible) {
	        final LinearLayout.LayoutParams paramsDaysOfWeek = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, iHeightDaysOfWeek);

	        if (!m_bShowMonth)
	        	paramsDaysOfWeek.topMargin = getPaddingTop();

	        ////////////
	        // Add the days of the week titles (S, M, T, W, R, F, S)
	        LinearLayout linearWeek = new LinearLayout(getContext());
	        linearWeek.setLayoutParams(paramsDaysOfWeek);
	        linearWeek.setGravity(Gravity.CENTER);
	        linearTopLayer.addView(linearWeek);
	        
	        if (App.useNewInterface(getContext()))
				linearWeek.setBackgroundColor(App.Colors.ColorDayOfWeekBackground);
	        
	        // Symbols are used in array order, with index i labelling column i.
	        DayOfWeekInfo[] aWeekDays = DayOfWeekInfo.getAll(Calendar.DAY_OF_WEEK, m_iStartDayOfWeek, false, null);
	        
	        for(int i = 0; i < iDaysPerWeek; i++) {
	        	String sDayOfWeekAbbrev = aWeekDays[i].m_sSymbol;
	        	
	            // getWidthPerDay lets the column widths add up exactly to the week width.
	            LinearLayout.LayoutParams paramsDay = new LinearLayout.LayoutParams(getWidthPerDay(i), LayoutParams.WRAP_CONTENT);
	            TextView textDay = new TextView(getContext());
	            textDay.setLayoutParams(paramsDay);
	            textDay.setText(sDayOfWeekAbbrev);
	            textDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_iTextSize);
	            
	            if (App.useNewInterface(getContext()))
	            	textDay.setTextColor((ColorSettings.isColorDark(App.Colors.ColorDayOfWeekBackground)) ? Color.WHITE : Color.BLACK);
	            else
	            	textDay.setTextColor(iTextColor);
	            
	            textDay.setGravity(android.view.Gravity.CENTER);
	            linearWeek.addView(textDay);
	        }
        }
        
        // Add the individual cells for the days of the month
        iHeightPerWeek = getHeightPerWeek(iRow);
        // Row heights come from getHeightPerWeek, so leftover pixels go to the top rows.
        LinearLayout.LayoutParams paramsWeek = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, iHeightPerWeek);
        LinearLayout linearWeek = new LinearLayout(getContext());
        linearWeek.setLayoutParams(paramsWeek);
        linearWeek.setPadding(getPaddingLeft() + 1, 0, getPaddingRight(), 0);
        linearTopLayer.addView(linearWeek);
        
        if (!m_bShowMonth && !m_bDayOfWeekVisible)
        	paramsWeek.topMargin = getPaddingTop();
        
        // iMonth flips at each day 1. Leading previous-month days stay 0, the shown month is 1,
        // and next-month days return to 0. For example, [30, 31, 1, …, 30, 1, 2] gives 0, 0, then
        // 1 through the 30th, then 0.
        int iLoop = m_cMonthInfo.m_cDaysOfMonth.length;
        for (int x=0;x < iLoop;x++) {
        	int iTextColorUsed = iTextColor;
        	DayOfMonthInfo dayOfMonth = m_cMonthInfo.m_cDaysOfMonth[x];
        	
        	if (dayOfMonth.m_iDay == 1) {
                iMonth = (iMonth == 1) ? 0 : 1;
                // The month of the first day 1 met, used below to decide which cells accept
                // clicks. Before any day 1 it is -1, so leading days never match it.
                if (iFirstMonth == -1) {
                	//Remember the month of the first day 1 shown
                	iFirstMonth = dayOfMonth.m_iMonth;
                }
            }
        	
        	//Is this the current date?
        	boolean bToday = (dayOfMonth.m_iYear == CalToday.get(Calendar.YEAR) && 
				   			  dayOfMonth.m_iMonth == CalToday.get(Calendar.MONTH) &&
				   			  dayOfMonth.m_iDay == CalToday.get(Calendar.DAY_OF_MONTH));
        	
			//Weekend??
        	boolean bWeekend = false;
        	// The weekend is decided by column: 0 and 6 for a Sunday start, 5 and 6 otherwise.
        	if (m_iStartDayOfWeek == Calendar.SUNDAY) {
				if ((x % 7) == 0 || x % 7 == 6)
					bWeekend = true;
        	} else {
        		if ((x % 7) == 5 || x % 7 == 6)
					bWeekend = true;
        	}

        	// Cell size depends on the column (x%7) and the current row, matching the row's own
        	// height.
        	LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(getWidthPerDay(x%7), getHeightPerWeek(iRow));
            LinearLayout cell = new LinearLayout(getContext());
            cell.setLayoutParams(llParams);
            
            // Gravity is only set when App.GetSdkVersion() reports 4 or higher.
            if (App.GetSdkVersion() >= 4)
            	cell.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams llDayParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            
            if (App.GetSdkVersion() >= 4)
            	llDayParams.gravity = Gravity.CENTER;
            
            TextView text = new TextView(getContext());
            text.setLayoutParams(llDayParams);
            text.setText(Integer.toString(dayOfMonth.m_iDay));
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_iTextSize);
            text.setTextColor(iTextColorUsed);
            
            if (App.GetSdkVersion() >= 4)
            	text.setGravity(Gravity.CENTER);
            
            // Registers the day's TextView for later recoloring.
            m_hashDays.put(dayOfMonth, text);
            
            cell.addView(text);
            linearWeek.addView(cell);
            
            // The listener is read while building, so one set after construction is wired only by
            // a later refresh(). Days outside the first month get no handler unless other months
            // are shown.
            if (m_cOnDayClickListener != null && (iFirstMonth == dayOfMonth.m_iMonth || m_bShowOtherMonths)) {
                cell.setBackgroundResource(android.R.drawable.list_selector_background);
                cell.setFocusable(true);
                
                // Copied into finals so the anonymous listener captures this cell's date.
                final int iDayClicked = dayOfMonth.m_iDay; 
                final int iMonthClicked = dayOfMonth.m_iMonth; 
                final int iYearClicked = dayOfMonth.m_iYear; 
		        cell.setOnClickListener(new View.OnClickListener() {
		        	@Override
					public void onClick(View v){
		        		m_cOnDayClickListener.onDayClick(iYearClicked, iMonthClicked, iDayClicked);
		        	}
		        });
            }
			
            // Shown-month days use the today color, then the weekend color, else the theme color.
            if (iMonth == 1) {
	            if (bToday)
					iTextColorUsed = getTodayTextColor();
				else if (bWeekend)
					iTextColorUsed = getWeekendTextColor();
				
	            text.setTextColor(iTextColorUsed);
            } else { //Is this a day of the previous or next month?
            	// INVISIBLE keeps the cell's space, so the columns stay aligned.
            	if (!m_bShowOtherMonths)
            		text.setVisibility(View.INVISIBLE);
            	else {
		    		// The new interface always grays other-month days, even today or weekends.
		    		if (bNewInterface)
		    			text.setTextColor(Color.GRAY);
		    		else if (bToday)
						text.setTextColor(getTodayTextColor());
					else if (bWeekend)
						text.setTextColor(getWeekendTextColor());
		    		else
		    			text.setTextColor(Color.GRAY);
            	}
            }
            
            // A row closes after every seventh cell. A new row is only added when days remain, so
            // no empty trailing row appears.
            if ((x+1) % iDaysPerWeek == 0) {
            	if (iMonth == 1 && m_bMinimalWeeks && dayOfMonth.m_iMonth != iFirstMonth)
	            	break; //We're done here.
            	
            	if ((x+1) >= iLoop)
            		;//We're done here.
            	else {
            		//Create a new week row??
	            	iRow++;
	            	
	                iHeightPerWeek = getHeightPerWeek(iRow);
	                paramsWeek = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, iHeightPerWeek);
	                linearWeek = new LinearLayout(getContext());
	                linearWeek.setLayoutParams(paramsWeek);
	                linearWeek.setPadding(getPaddingLeft() + 1, 0, getPaddingRight(), 0);
	                linearTopLayer.addView(linearWeek);
            	}
            }
        }
        
        Log.d(TAG, "initializeViews() END");
    }

    /**
     * With minimal weeks this uses the rows the month actually spans, otherwise a fixed 6. Either
     * way it is capped at the whole rows in the days array; for example, 35 days caps it at 5.
     */
    private int getWeeksPerMonth()
    {
    	int iWeeksPerMonth = 0;
    	int iWeeksRequired = 0;
    	
    	if (m_bMinimalWeeks) {
    		iWeeksRequired = getWeeksRequired();
    		iWeeksPerMonth = iWeeksRequired;
    	} else {
    		iWeeksRequired = 6;
    		iWeeksPerMonth = iWeeksRequired;
    	}
    	
		if (m_cMonthInfo != null && m_cMonthInfo.m_cDaysOfMonth != null) { //Only use the weeks we need for this month
    		if ((m_cMonthInfo.m_cDaysOfMonth.length/7) < iWeeksRequired)
    			iWeeksPerMonth = m_cMonthInfo.m_cDaysOfMonth.length/7;
    	}    	
    	
    	return iWeeksPerMonth;
    }
    
    /**
     * Spreads the remainder one pixel each over the first columns. A width of 100 gives 14 per
     * column with remainder 2, so columns 0 and 1 get 15, totalling 100.
     */
    private int getWidthPerDay(int iDay)
    {
    	final int iDaysPerWeek = getDaysPerWeek();
    	int iWidth = getWidthPerWeek();

    	int iDayWidth = iWidth/iDaysPerWeek;
    	int iMod = iWidth%iDaysPerWeek;
    	if (iMod > 0 && iMod > iDay)
    		return iDayWidth + 1;
    	else
    		return iDayWidth;
    }
    
    /**
     * Adds up the widths of columns 0..iDay. iDay = -1 returns 0, which is column 0's left offset.
     */
    private int getWidthPerDaySum(int iDay)
    {
    	int iSum = 0;
    	
    	for (int x=0;x <= iDay;x++)
    		iSum += getWidthPerDay(x);
    	
    	return iSum;
    }
    
    /**
     * Horizontal space left after the padding and the outer border on both sides.
     */
    private int getWidthPerWeek()
    {
    	return m_iWidth - (getPaddingLeft() + getPaddingRight() + m_iBorderOuterWidthPX*2);
    }
    
    /**
     * Height left after the padding, title, weekday header and one border width, split over the
     * weeks, with the remainder going to the top rows. For a height of 300, a 20 px text size with
     * the title, no header and a border of 1: 259 / 6 = 43 remainder 1, so row 0 is 44 and the
     * others 43.
     */
    private int getHeightPerWeek(int iWeek)
    {
    	int iWeeksPerMonth = getWeeksPerMonth();
    	int iHeight = 0;
    	int iMod = 0;
    	
    	if (m_bShowMonth)
    		iHeight = m_iHeight - (getPaddingTop() + getPaddingBottom()) - getHeightForMonthTitle() - getHeightForDaysOfWeek() - m_iBorderOuterWidthPX;
    	else 
    		iHeight = m_iHeight - (getPaddingTop() + getPaddingBottom()) - getHeightForDaysOfWeek() - m_iBorderOuterWidthPX;
    	
    	int iWeekHeight = iHeight/iWeeksPerMonth;
    	iMod = iHeight%iWeeksPerMonth;
    	if (iMod > 0 && iMod > iWeek)
    		return iWeekHeight + 1;
    	else
    		return iWeekHeight;
    }
    
    /**
     * Adds up the heights of rows 0..iWeek.
     */
    private int getHeightPerWeekSum(int iWeek)
    {
    	int iSum = 0;
    	
    	for (int x=0;x <= iWeek;x++)
    		iSum += getHeightPerWeek(x);
    	
    	return iSum;
    }
    
    /**
     * Only for the current month. It matches year and month as well as the day, so an adjacent
     * month's day with the same number is skipped. It returns -1 if nothing matches.
     */
    private int getTodayIndex()
    {
    	Calendar cal = Calendar.getInstance();
    	int iYear = cal.get(Calendar.YEAR);
    	int iMonth = cal.get(Calendar.MONTH);
    	int iDay = cal.get(Calendar.DAY_OF_MONTH);
    	
    	if (m_cMonthInfo != null && m_cMonthInfo.m_iMonth == iMonth && m_cMonthInfo.m_iYear == iYear) {
    		int iLoop = m_cMonthInfo.m_cDaysOfMonth.length;
    		
    		for (int x=0;x < iLoop;x++) {
    			if (m_cMonthInfo.m_cDaysOfMonth[x].m_iMonth == iMonth && 
    				m_cMonthInfo.m_cDaysOfMonth[x].m_iYear == iYear && 
    				m_cMonthInfo.m_cDaysOfMonth[x].m_iDay == iDay)
    				return x;
    		}
    	}
    	
    	return -1;
    }
    
    /**
     * Searches from the first element with day 1, so leading previous-month days are skipped. In
     * [30, 31, 1, 2, …] with day 2 selected, the search starts at index 2 and returns 3.
     */
    private int getSelectedDayIndex()
    {
    	if (m_cMonthInfo == null)
    		return -1;
    	
    	if (m_iSelectedDay <= 0 || m_iSelectedDay > 31)
    		return -1;
    	
    	boolean bIn1st = false;
		int iLoop = m_cMonthInfo.m_cDaysOfMonth.length;
		
		for (int x=0;x < iLoop;x++) {
			if (m_cMonthInfo.m_cDaysOfMonth[x].m_iDay == 1)
				bIn1st = true;
				
			if (bIn1st == true && m_cMonthInfo.m_cDaysOfMonth[x].m_iDay == m_iSelectedDay)
				return x;
		}
    	
    	return -1;
    }
    
    /**
     * Painting order sets the layering. Column backgrounds come first: two full-height weekend
     * columns and one block covering the weekday columns. Then come the cell lines, today's fill
     * and frame, the selected frame and the outer border. Record-day fills and frames are painted
     * last, over everything else.
     */
    private void drawBorders(Canvas canvas)
    {
    	int iDaysPerWeek = getDaysPerWeek();
    	int iWeeksPerMonth = getWeeksPerMonth();
    	
    	int iTodayIndex = getTodayIndex();
    	int iSelectedDayIndex = getSelectedDayIndex();
    	
        int iTop = m_rectDaysOfMonth[0][0].top;
        int iBottom = m_rectDaysOfMonth[iWeeksPerMonth-1][0].bottom;
        
        Rect rectTopWeekend = null;
        Rect rectBottomWeekend = null;
        Rect rectTopWeekend2 = null;
        Rect rectBottomWeekend2 = null;
        Rect rectTopWeekday = null;
        Rect rectBottomWeekday = null;

        if (m_iStartDayOfWeek == Calendar.SUNDAY) {
        	rectTopWeekend = m_rectDaysOfMonth[0][6];
        	rectBottomWeekend = m_rectDaysOfMonth[iWeeksPerMonth-1][6];
        	rectTopWeekend2 = m_rectDaysOfMonth[0][0];
        	rectBottomWeekend2 = m_rectDaysOfMonth[iWeeksPerMonth-1][0];
        	rectTopWeekday = m_rectDaysOfMonth[0][1];
        	rectBottomWeekday = m_rectDaysOfMonth[iWeeksPerMonth-1][5];
        } else {
        	rectTopWeekend = m_rectDaysOfMonth[0][5];
        	rectBottomWeekend = m_rectDaysOfMonth[iWeeksPerMonth-1][5];
        	rectTopWeekend2 = m_rectDaysOfMonth[0][6];
        	rectBottomWeekend2 = m_rectDaysOfMonth[iWeeksPerMonth-1][6];
        	rectTopWeekday = m_rectDaysOfMonth[0][0];
        	rectBottomWeekday = m_rectDaysOfMonth[iWeeksPerMonth-1][4];
        }
        
        //Draw the filled in rects
        canvas.drawRect(rectTopWeekend.left, rectTopWeekend.top, rectBottomWeekend.right, rectBottomWeekend.bottom, m_paintBackgroundWeekend);
        canvas.drawRect(rectTopWeekend2.left, rectTopWeekend2.top, rectBottomWeekend2.right, rectBottomWeekend2.bottom, m_paintBackgroundWeekend);
        canvas.drawRect(rectTopWeekday.left, rectTopWeekday.top, rectBottomWeekday.right, rectBottomWeekday.bottom, m_paintBackgroundWeekday);
        
        // Draws eight vertical lines (each column's left edge plus the last right edge) and one
        // more horizontal line than there are weeks.
        if ((m_iGridMode & GRIDMODE_INSIDE) == GRIDMODE_INSIDE) {
        	//Vertical Lines
	        for (int x=0;x <= iDaysPerWeek;x++) {
	        	if (x == iDaysPerWeek)
	        		canvas.drawLine(m_rectDaysOfMonth[0][x-1].right, iTop, m_rectDaysOfMonth[0][x-1].right, iBottom, m_paintBorder);
	        	else
	        		canvas.drawLine(m_rectDaysOfMonth[0][x].left, iTop, m_rectDaysOfMonth[0][x].left, iBottom, m_paintBorder);
	        }
	        
	        int iLeft = m_rectDaysOfMonth[0][0].left;
	        int iRight = m_rectDaysOfMonth[0][6].right;
	        
	        //Horizontal Lines
	        for (int x=0;x <= iWeeksPerMonth;x++) {
	        	if (x == iWeeksPerMonth)
	        		canvas.drawLine(iLeft, m_rectDaysOfMonth[x-1][0].bottom, iRight, m_rectDaysOfMonth[x-1][0].bottom, m_paintBorder);
	        	else
	        		canvas.drawLine(iLeft, m_rectDaysOfMonth[x][0].top, iRight, m_rectDaysOfMonth[x][0].top, m_paintBorder);
	        }
	        
	        // Separates the weekday header from the title area.
	        if (m_bDayOfWeekVisible && m_rectDaysOfWeek != null)
	        	canvas.drawLine(m_rectDaysOfWeek.left, m_rectDaysOfWeek.top, m_rectDaysOfWeek.right, m_rectDaysOfWeek.top, m_paintBorder);
        }
        
        //Highlight the current date
        if (iTodayIndex >= 0) {
        	// Converts the array index to a grid position, seven cells per row.
        	int iRow = iTodayIndex/7;
        	int iCol = iTodayIndex%7;
        	canvas.drawRect(m_rectDaysOfMonth[iRow][iCol], m_paintBackgroundToday);
            // The today frame is shifted one pixel right and down from the fill.
            canvas.drawRect(m_rectDaysOfMonth[iRow][iCol].left + 1, m_rectDaysOfMonth[iRow][iCol].top + 1, 
            				m_rectDaysOfMonth[iRow][iCol].right + 1, m_rectDaysOfMonth[iRow][iCol].bottom + 1, m_paintBorderToday);
        }
        
        //Highlight the selected date (if set)
        if (iSelectedDayIndex >= 0 && iSelectedDayIndex != iTodayIndex) {
        	int iRow = iSelectedDayIndex/7;
        	int iCol = iSelectedDayIndex%7;
            canvas.drawRect(m_rectDaysOfMonth[iRow][iCol], m_paintBorderSelected);
        }
        
        //Draw the outer border?
        if ((m_iGridMode & GRIDMODE_OUTSIDE) == GRIDMODE_OUTSIDE) {
        	
        	// In draw mode the current month gets the today-border color with a stroke as wide as
        	// m_iBorderOuterWidthPX.
        	if (m_bIsTodayMonth && m_bUseDrawMode)
        		canvas.drawRect(m_rectBorderOuter, m_paintBorderTodayDark);
        	else
        		canvas.drawRect(m_rectBorderOuter, m_paintBorder);
        }
        
        // Draw a background around the days with records
        for (RectF rect:m_arrayRecordDays) {
        	canvas.drawRect(rect, m_paintBackgroundHoliday);
        	canvas.drawRect(rect, m_paintBorderHoliday);
        }
    }
    
    /*
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
    	// The grid is painted before the day text. In view mode, child TextViews are drawn after
    	// onDraw, so they appear on top.
    	super.onDraw(canvas);
    	
    	drawBorders(canvas);
    	
    	if (m_bUseDrawMode)
    		onDrawMonth(canvas);
    }

    /**
     * Picks white or black text for contrast with the today background.
     */
    private int getTodayTextColor()
    {
    	return (CL_Tables.Categories.isColorDark(m_iBackgroundColorToday)) ? Color.WHITE : Color.BLACK;
    }
    
    private int getWeekendTextColor()
    {
    	return (CL_Tables.Categories.isColorDark(m_iBackgroundColorWeekend)) ? Color.WHITE : Color.BLACK;
    }
    
    /**
     * The outline sits half the border width inside the padding, and odd widths round inward on
     * the left and top. A width of 3 gives left = padding + 2 and right = width − padding − 1.
     */
    private Rect initializeRectBorderOuter()
    {
    	Rect rect = null;
    	
    	if ((m_iGridMode & GRIDMODE_OUTSIDE) == GRIDMODE_OUTSIDE) {
    		rect = new Rect();
    		rect.left = getPaddingLeft() + m_iBorderOuterWidthPX/2 + m_iBorderOuterWidthPX%2;
    		rect.right = m_iWidth - getPaddingRight() - m_iBorderOuterWidthPX/2;
    		rect.top = getPaddingTop() + m_iBorderOuterWidthPX/2 + m_iBorderOuterWidthPX%2;
    		rect.bottom = m_iHeight - getPaddingBottom() - m_iBorderOuterWidthPX/2;
    	}
    	
    	return rect;
    }
    
    /**
     * top + height − border makes the bottom land at paddingTop plus the title height. With the
     * title hidden and a border of 1, bottom = paddingTop, so the cells start right at the
     * padding.
     */
    private Rect initializeRectMonthTitle()
    {
    	Rect rect = new Rect();
    	
    	rect.top = getPaddingTop() + m_iBorderOuterWidthPX;
    	rect.bottom = rect.top + getHeightForMonthTitle() - m_iBorderOuterWidthPX;
    	rect.left = getPaddingLeft() + m_iBorderOuterWidthPX;
    	rect.right = m_iWidth - getPaddingRight() - m_iBorderOuterWidthPX;
    	
    	return rect;
    }
    
    /**
     * Sits directly under the title area, with the same horizontal extent.
     */
    private Rect initializeRectDayOfWeek()
    {
    	Rect rect = null;
    	
    	if (m_bDayOfWeekVisible) {
        	rect = new Rect();
        	
        	rect.top = m_rectMonthTitle.bottom;
        	rect.bottom = rect.top + getHeightForDaysOfWeek();
        	rect.left = m_rectMonthTitle.left;
        	rect.right = m_rectMonthTitle.right;
    	}
    	
    	return rect;
    }
    
    /**
     * Top is the header bottom (or title bottom) plus the heights of the rows above. Left is the
     * title's left plus the widths of the columns before, so column 0 adds getWidthPerDaySum(-1) =
     * 0.
     */
    private Rect initializeRectDay(int iRow, int iCol)
    {
    	Rect rect = new Rect();
    	
    	if (m_rectDaysOfWeek != null && m_bDayOfWeekVisible)
    		rect.top = m_rectDaysOfWeek.bottom;
    	else
    		rect.top = m_rectMonthTitle.bottom;
    	
    	if (iRow > 0)
    		rect.top += getHeightPerWeekSum(iRow - 1);
    	
    	rect.bottom = rect.top + getHeightPerWeek(iRow);
    	rect.left = m_rectMonthTitle.left + getWidthPerDaySum(iCol - 1);
    	rect.right = rect.left + getWidthPerDay(iCol);
    	
    	return rect;
    }
    
    /**
     * Returns silently on any null or empty argument. The text is centered horizontally by its
     * measured width. The height of the glyph "y" stands for the text height: with a 40 px cell
     * and a 14 px glyph, the baseline sits 13 px above the bottom.
     */
    private void drawCenteredText(Canvas canvas, TextPaint p, String sText, Rect rect)
    {
    	if (canvas == null)
    		return;
    	
    	if (p == null)
    		return;
    	
    	if (sText == null || sText.length() == 0)
    		return;
    	
    	if (rect == null)
    		return;
    	
    	float fWidthText = p.measureText(sText);

    	p.getTextBounds("y", 0, 1, m_rectTextBounds); //Get the HEIGHT of the text to draw
    	
    	canvas.drawText(sText, (int)(rect.left + rect.width()/2 - fWidthText/2), 
    				    (rect.bottom - (rect.height() - m_rectTextBounds.height())/2), p);
    }
    
    /*
     * Draw the day numbers within the cells of the month view
     */
    private void onDrawMonth(Canvas canvas)
    {
    	// Nothing is drawn until a month is set.
    	if (m_cMonthInfo == null)
    		return;
    	
    	Calendar cal = Calendar.getInstance();
        int iCurrentDay;
        int iLoop;
        int iMonth = 0;

        if (cal.get(Calendar.YEAR) == m_cMonthInfo.m_iYear && cal.get(Calendar.MONTH) == m_cMonthInfo.m_iMonth)
            iCurrentDay = cal.get(Calendar.DAY_OF_MONTH);
        else
            iCurrentDay = 0;

        if (m_bShowMonth) {
        	// The title background is tinted like today for the current month under the new
        	// interface and a white theme; otherwise it uses the weekday-header color.
        	if (iCurrentDay != 0 && App.useNewInterface(getContext()) && BaseActivity.isThemeWhite(m_iThemeID))
        		canvas.drawRect(m_rectMonthTitle, m_paintBackgroundToday);
        	else
        		canvas.drawRect(m_rectMonthTitle, m_paintDayBackground);
            
            if (iCurrentDay > 0)
            	drawCenteredText(canvas, m_paintBoldTitle, m_sMonthName, m_rectMonthTitle);
            else
            	drawCenteredText(canvas, m_paintTitle, m_sMonthName, m_rectMonthTitle);
        }

        // Capped at the rect grid, so days past the last row (for example with minimal weeks) are
        // neither drawn nor indexed out of range.
        iLoop = Math.min(m_cMonthInfo.m_cDaysOfMonth.length, m_rectDaysOfMonth.length * 7);
        for (int x=0;x < iLoop;x++) {
        	int iRow = x/7;
        	int iCol = x%7;
        	DayOfMonthInfo dayOfMonth = m_cMonthInfo.m_cDaysOfMonth[x];
        	
        	//Is this a weekend date??
        	boolean bWeekend = false;
			if (m_iStartDayOfWeek == Calendar.SUNDAY) {
				if (iCol == 0 || iCol == 6)
					bWeekend = true;
			} else {
				if (iCol == 5 || iCol == 6)
					bWeekend = true;
			}
        	
            // The same day-1 toggle as in initializeViews, marking which days belong to the shown
            // month.
            if (dayOfMonth.m_iDay == 1) {
                iMonth = (iMonth == 1) ? 0 : 1;
            }
            
            if (iMonth == 1 || m_bShowOtherMonths) {
                String sDay = Integer.toString(dayOfMonth.m_iDay);
                
                // Priority is today, then record days, then weekends, then plain days. Today needs
                // the shown-month phase, so a matching number from an adjacent month is not
                // highlighted.
                if (iCurrentDay > 0 && iMonth == 1 && iCurrentDay == dayOfMonth.m_iDay)
            		drawCenteredText(canvas, m_paintToday, sDay, m_rectDaysOfMonth[iRow][iCol]);
                else if (dayOfMonth.m_bHasRecord)
                	drawCenteredText(canvas, m_paintWithDate, sDay, m_rectDaysOfMonth[iRow][iCol]);
                else {
            		if (bWeekend)
            			drawCenteredText(canvas, m_paintWeekend, sDay, m_rectDaysOfMonth[iRow][iCol]);
            		else 
                		drawCenteredText(canvas, m_paint, sDay, m_rectDaysOfMonth[iRow][iCol]);
                }
            }
        }
    }
    
    /**
     * Rebuilds the child views and record rects; the cell rects are reused as they are.
     */
    public void refresh()
    {
    	Log.d(TAG, "refresh()");
    	
        removeAllViews();
        initializeViews();
        initializeDayRects();
    }
    
    public void refreshColors()
    {
    	// In draw mode colors come from the paints, so redrawing and refreshing the record rects
    	// is enough.
    	if (m_bUseDrawMode) {
    		invalidate();
    		initializeDayRects();
    		return;
    	}
    	
    	Calendar CalNow = Calendar.getInstance();
        int iCurrentDay = 0;
        
        if (CalNow.get(Calendar.YEAR) == m_cMonthInfo.m_iYear && CalNow.get(Calendar.MONTH) == m_cMonthInfo.m_iMonth)
        	iCurrentDay = CalNow.get(Calendar.DAY_OF_MONTH);
        
        // Only today's number in the shown month is recolored. Days of other months are hidden or
        // grayed according to m_bShowOtherMonths.
        for (DayOfMonthInfo dayOfMonth : m_cMonthInfo.m_cDaysOfMonth) {
        	TextView text = m_hashDays.get(dayOfMonth);
        	
        	if (text == null)
        		continue;
        	
            if (dayOfMonth.m_iMonth == m_cMonthInfo.m_iMonth) {
				if ((dayOfMonth.m_iMonth == m_cMonthInfo.m_iMonth) && (dayOfMonth.m_iDay == iCurrentDay))
					text.setTextColor(getTodayTextColor());
            } else { //Is this a day of the previous or next month?
            	if (!m_bShowOtherMonths)
            		text.setVisibility(View.INVISIBLE);
            	else
					text.setTextColor(Color.GRAY);
            }
        }
    }

    /**
     * The month number is compared with Calendar.MONTH values throughout. The days array comes
     * from DayOfMonthInfo.getAll with the given week start.
     */
    public static class MonthInfo
    {
        public int m_iYear = 0;
        public int m_iMonth = 0;
        public DayOfMonthInfo[] m_cDaysOfMonth = null;

        public MonthInfo(int iYear, int iMonth, int iStartDayOfWeek)
        {
            m_iYear = iYear;
            m_iMonth = iMonth;
            m_cDaysOfMonth = DayOfMonthInfo.getAll(iYear, iMonth, iStartDayOfWeek);
        }
    }
    
    /**
     * Receives the clicked cell's year, Calendar-style month and day of month.
     */
    public interface OnDayClickListener
    {
        void onDayClick(int iYear, int iMonth, int iDay);
    }
    
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      // Replaces the measured size with the fixed size given at construction, after super has
      // measured the children.
      setMeasuredDimension(m_iWidth, m_iHeight);
  }
  
    /**
     * Runs after the colors and border width are settled, since several paints copy them.
     */
    private void initializePaint()
    {
    	App.getDisplayMetrics(getContext());
    	
        m_paintBorder = new Paint();
        m_paintBorderToday = new Paint();
        m_paintBorderSelected = new Paint();
        m_paintBackgroundWeekend = new Paint();
        m_paintBackgroundToday = new Paint();
        m_paint = new TextPaint();
        m_paintTitle = new TextPaint();
        m_paintBoldTitle = new TextPaint();
        m_paintWithDate = new TextPaint();
        m_paintToday = new TextPaint();
        m_paintWeekend = new TextPaint();
        m_paintBackgroundHoliday = new Paint();
        m_paintBorderHoliday = new Paint();
        m_paintDayBackground = new Paint();
        m_paintBorderTodayDark = new Paint();
        m_paintBackgroundWeekday = new Paint();

        m_paintBorder.setColor(m_iBorderColor);
        m_paintBorder.setStyle(Paint.Style.STROKE);
        m_paintBorder.setStrokeWidth(1);
        
        m_paintBorderToday.setStyle(Paint.Style.STROKE);
        m_paintBorderToday.setStrokeWidth(1);
        m_paintBorderToday.setColor(m_iBorderColorToday);

        m_paintBorderSelected.setStyle(Paint.Style.STROKE);
        m_paintBorderSelected.setStrokeWidth(1);
        m_paintBorderSelected.setColor(App.Colors.ColorDejaBlue);
        
        m_paintBackgroundWeekend.setStyle(Paint.Style.FILL);
        m_paintBackgroundWeekend.setStrokeWidth(1);
        m_paintBackgroundWeekend.setColor(m_iBackgroundColorWeekend);
        
        m_paintBackgroundToday.setStyle(Paint.Style.FILL);
        m_paintBackgroundToday.setStrokeWidth(1);
        m_paintBackgroundToday.setColor(m_iBackgroundColorToday);

        m_paintBackgroundHoliday.setStyle(Paint.Style.FILL);
        m_paintBackgroundHoliday.setStrokeWidth(1);
        m_paintBackgroundHoliday.setColor(m_iBackgroundColorHoliday);

        m_paintBorderHoliday.setStyle(Paint.Style.STROKE);
        m_paintBorderHoliday.setStrokeWidth(1);
        m_paintBorderHoliday.setColor(m_iBorderColorHoliday);
        
        m_paintDayBackground.setColor(App.Colors.ColorDayOfWeekBackground);
        m_paintDayBackground.setStyle(Paint.Style.FILL);
        m_paintDayBackground.setStrokeWidth(1);
        
        m_paintBorderTodayDark.setColor(App.Colors.ColorTodayBorder);
        m_paintBorderTodayDark.setStyle(Paint.Style.STROKE);
        m_paintBorderTodayDark.setStrokeWidth(m_iBorderOuterWidthPX);

        m_paintBackgroundWeekday.setStyle(Paint.Style.FILL);
        m_paintBackgroundWeekday.setStrokeWidth(1);
        
        // Text and weekday-background colors key on the white theme; every other theme gets white
        // text on black.
        if (m_iThemeID == R.style.CLTheme_White) {
        	m_paint.setColor(Color.BLACK);
        	m_paintTitle.setColor(Color.BLACK);
        	m_paintBoldTitle.setColor(Color.BLACK);
        	m_paintBackgroundWeekday.setColor(Color.WHITE);
        } else {
        	m_paint.setColor(Color.WHITE);
        	m_paintTitle.setColor(Color.WHITE);
        	m_paintBoldTitle.setColor(Color.WHITE);
        	m_paintBackgroundWeekday.setColor(Color.BLACK);
        }
        
		// Under the new interface, each title paint gets black or white text for contrast with the
		// background it is drawn on.
		if (App.useNewInterface(getContext())) {
			m_paintTitle.setColor((ColorSettings.isColorDark(App.Colors.ColorDayOfWeekBackground)) ? Color.WHITE : Color.BLACK);
			m_paintBoldTitle.setColor((ColorSettings.isColorDark(App.Colors.ColorTodayBackground)) ? Color.WHITE : Color.BLACK);
		}

		m_paint.setStyle(Paint.Style.FILL_AND_STROKE);
        m_paint.setTextSize(m_iTextSize);

        m_paintTitle.setStyle(Paint.Style.FILL_AND_STROKE);
        m_paintTitle.setTextSize((int)(m_iTextSize * 1.5));

        m_paintWithDate.setStyle(Paint.Style.FILL_AND_STROKE);
        m_paintWithDate.setStrokeWidth(0.5f);
        m_paintWithDate.setTextSize(m_iTextSize);
        
        m_paintBoldTitle.setStyle(Paint.Style.FILL_AND_STROKE);
        m_paintBoldTitle.setTextSize((int)(m_iTextSize * 1.5));
        m_paintBoldTitle.setTypeface(Typeface.DEFAULT_BOLD);

        m_paintToday.setStyle(Paint.Style.FILL_AND_STROKE);
        m_paintToday.setTextSize(m_iTextSize);
        // Today's number contrasts with the today background drawn beneath it.
        m_paintToday.setColor(getTodayTextColor());

        m_paintWeekend.setStyle(Paint.Style.FILL_AND_STROKE);
        m_paintWeekend.setTextSize(m_iTextSize);
        m_paintWeekend.setColor(getWeekendTextColor());
        
        m_paintTitle.setTypeface(BaseActivity.FontNormal);
        m_paintTitle.setSubpixelText(true);
        m_paintTitle.setAntiAlias(true);
        m_paintBoldTitle.setTypeface(BaseActivity.FontBold);
        m_paintBoldTitle.setSubpixelText(true);
        m_paintBoldTitle.setAntiAlias(true);
        m_paintWithDate.setTypeface(BaseActivity.FontNormal);
        m_paintWithDate.setSubpixelText(true);
        m_paintWithDate.setAntiAlias(true);
        
        m_paint.setTypeface(BaseActivity.FontNormal);
        m_paint.setSubpixelText(true);
        m_paint.setAntiAlias(true);

        m_paintToday.setTypeface(BaseActivity.FontNormal);
        m_paintToday.setSubpixelText(true);
        m_paintToday.setAntiAlias(true);

        m_paintWeekend.setTypeface(BaseActivity.FontNormal);
        m_paintWeekend.setSubpixelText(true);
        m_paintWeekend.setAntiAlias(true);
        
        // Record-day numbers sit on the holiday fill, so their contrast follows the holiday color.
        if (CL_Tables.Categories.isColorDark(m_iBackgroundColorHoliday))
        	m_paintWithDate.setColor(Color.WHITE);
    	else
    		m_paintWithDate.setColor(Color.BLACK);
    }
    
	/**
	 * Rebuilds the list with a rect for each day whose m_bHasRecord is set, mapped by x/7 and x%7.
	 * m_rectDaysOfMonth must already hold a row for each such cell.
	 */
	private void initializeDayRects()
	{
    	m_arrayRecordDays.clear();
    	
    	if (m_cMonthInfo == null)
    		return;
    	
    	if (m_cMonthInfo.m_cDaysOfMonth == null)
    		return;
    	
        int iLoop = m_cMonthInfo.m_cDaysOfMonth.length;
        for (int x=0;x < iLoop;x++) {
        	if (!m_cMonthInfo.m_cDaysOfMonth[x].m_bHasRecord)
        		continue;
        	
        	int iCol = x%7;
        	int iRow = x/7;
        	
        	//Create the RectF
        	RectF rect = new RectF();
        	// The cell bounds are copied into a RectF, the form drawBorders paints.
        	rect.left = m_rectDaysOfMonth[iRow][iCol].left;
        	rect.right = m_rectDaysOfMonth[iRow][iCol].right;
        	rect.top = m_rectDaysOfMonth[iRow][iCol].top;
        	rect.bottom = m_rectDaysOfMonth[iRow][iCol].bottom;
        	
        	//Store it
        	m_arrayRecordDays.add(rect);
        }
	}
	
	private void initializeMonthName()
	{
    	Calendar cal = Calendar.getInstance();
    	// Day 1 is set so that today's day number (say 31) cannot push a shorter month into the
    	// next when the fields are resolved.
    	cal.set(Calendar.YEAR, m_cMonthInfo.m_iYear);
    	cal.set(Calendar.MONTH, m_cMonthInfo.m_iMonth);
    	cal.set(Calendar.DAY_OF_MONTH, 1);
    	
    	m_sMonthName = getMonthName(cal);
	}
	
	private void initializeRects()
	{
		// The order matters: the header is placed under the title, and cells are placed under
		// both.
		m_rectMonthTitle = initializeRectMonthTitle();
		m_rectDaysOfWeek = initializeRectDayOfWeek();
		m_rectBorderOuter = initializeRectBorderOuter();

		int iWeeksPerMonth = getWeeksPerMonth();
		
		// Rows follow getWeeksPerMonth, which sets how many rows drawBorders and onDrawMonth may
		// index.
		m_rectDaysOfMonth = new Rect[iWeeksPerMonth][7];
		
		for (int y=0;y < iWeeksPerMonth;y++) {
			for (int x=0;x < 7;x++) {
				m_rectDaysOfMonth[y][x] = initializeRectDay(y, x);
			}
		}
	}

    @Override
	public void setPadding(int iLeft, int iTop, int iRight, int iBottom)
	{
		// The rect geometry reads padding, so it is recomputed. Child views are not rebuilt here.
		super.setPadding(iLeft, iTop, iRight, iBottom);
		reinitializeRects();
	}
    
    private void reinitializeRects()
    {
    	initializeRects();
    	initializeDayRects();
    }
    
    private void fixDayOfMonthTextSize()
    {
		// Grows the size one step at a time until "99" is at least 65% of the first cell's width.
		// A 60 px cell gives a limit of 39. The size never drops below m_iTextSize.
		int iMaxWidth = (int)((m_rectDaysOfMonth[0][0].width()) * .65);
    	int iTextSize = m_iTextSize;
    	
    	m_paintToday.setTextSize(iTextSize);

    	while (true) {
    		if (m_paintToday.measureText("99") < iMaxWidth)
    			m_paintToday.setTextSize(++iTextSize);
    		else
    			break;
    	}

    	// Only the day-number paints take the new size; the title paints keep theirs.
    	m_paintToday.setTextSize(iTextSize);
    	m_paintWithDate.setTextSize(iTextSize);
    	m_paintWeekend.setTextSize(iTextSize);
    	m_paint.setTextSize(iTextSize);
        
    	Log.d(TAG, "fixDayOfMonthTextSize() Changing text size from " + m_iTextSize + " to " + iTextSize);
    }
    
    private int getDaysPerWeek()
    {
    	return 7;
    }
    
    private int getHeightForDaysOfWeek()
    {
    	// With a 20 px text size the header takes 30 px.
    	return (m_bDayOfWeekVisible) ? (int)(m_iTextSize * 1.5) : 0;
    }
    
    private int getHeightForMonthTitle()
    {
    	// With a 20 px text size the title takes 40 px.
    	return (m_bShowMonth) ? m_iTextSize * 2 : 0;
    }
    
    private int getTextColor()
    {
        return (m_iThemeID == R.style.CLTheme_White) ? Color.BLACK : Color.WHITE;
    }
    
    public void setGridMode(int iGridMode)
    {
    	// Only stores the mode; drawBorders reads it on the next draw. The border width, outer
    	// rect and insets keep their constructor values.
    	m_iGridMode = iGridMode;
    }
    
    public void setMinimalWeeks(boolean bMinimalWeeks)
    {
    	// Only stores the flag; the row count changes once the rects are rebuilt, for example by
    	// setMonthInfo or setPadding.
    	m_bMinimalWeeks = bMinimalWeeks;
    }
    
    public void setOnDayClickListener(OnDayClickListener cListener)
    {
    	// Must be set before initializeViews runs, or followed by refresh(), for cells to get
    	// click handlers.
    	m_cOnDayClickListener = cListener;
    }

    public void setSelectedDay(int iSelectedDay)
    {
    	// Read by drawBorders on the next draw; nothing is invalidated here.
    	m_iSelectedDay = iSelectedDay;
    }
    
    public void setShowOtherMonths(boolean bShowOtherMonths)
    {
    	// Read while building views and while drawing. In view mode, refresh() applies it to the
    	// cells.
    	m_bShowOtherMonths = bShowOtherMonths;
    }
    
}
