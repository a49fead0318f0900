/*
 * Shows one month as a calendar in a dialog; tapping a day reports that date to an
 * OnDateSelectedListener and closes the dialog. Callers set the shown month with initialize, the
 * highlighted date with setSelectedDate and, optionally, the year range, all before the dialog is
 * created. onCreate fills unset values from today and a stored first-day-of-week preference, sizes
 * the window from the display, builds the MonthView and wires the header controls. The arrows and
 * the month and year labels each change m_iYear and m_iMonth and then call onChangeDate.
 * onChangeDate rebuilds the month info, relabels the header and highlights the selected day only
 * when it falls in the shown month. The theme ID and the new-interface switch choose the colors,
 * the border and which picker dialogs open.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

public class ClxDatePickerDialog extends Dialog
{
    //Constants
    public static final String TAG = "ClxDatePickerDialog";
    
    //Protected Variables
    protected int m_iThemeID;
    /**
     * Week start passed to every MonthInfo; onCreate replaces it with the stored preference when
     * the database object exists.
     */
    protected int m_iFirstDayOfWeek = Calendar.SUNDAY;
    
    /**
     * Shown year and zero-based month. A year of 0 means unset, and onCreate then takes today's
     * year and month.
     */
    protected int m_iYear = 0;
    protected int m_iMonth = 0;
    protected int m_iDay = 0;

    /**
     * Date to highlight. A year of 0 means none, which lets initialize fill it in without
     * overriding an earlier setSelectedDate call.
     */
    protected int m_iSelectedYear = 0;
    protected int m_iSelectedMonth = 0;
    protected int m_iSelectedDay = 0;

    /**
     * Bounds for the old-interface year list. A value of 0 means unset, and onCreate then uses 20
     * years either side of the shown year.
     */
    protected int m_iYearMin = 0;
    protected int m_iYearMax = 0;
    
    protected MonthView m_cMonthView = null;
    protected MonthView.MonthInfo m_cMonthInfo = null;
    /**
     * Month entries filled in onCreate; onChangeDate indexes this array with m_iMonth, so the
     * month must stay in Calendar's zero-based range.
     */
    private EventsMonthViewActivity.MonthOfYearInfo m_cMonthsOfYear[] = null;
    
    //Listeners
    protected OnDateSelectedListener m_cOnDateSelectedListener = null;
    
    //Flags
    protected boolean m_bShowTime = true;
    
    //Dimension Variables
    protected int m_iWindowWidth = 0;
    /**
     * Pixel sizes stored by calculateWindowDimensions and read later by onCreate and
     * initializeMonth.
     */
    protected int m_iWindowHeight = 0;
    protected int m_iMonthTitleHeight = 0;
    protected int m_iMonthMarginWidth = 0;
    protected int m_iMonthMarginHeight = 0;
    protected int m_iTextSize = 0;
    
    /**
     * Only stores the theme; every view is built later in onCreate.
     */
    public ClxDatePickerDialog(Context context, int iThemeID)
    {
    	super(context);
        m_iThemeID = iThemeID;
    }//End Constructor(Context, int)
    
    /**
     * Returns 2 dp in pixels under the new interface and 0 otherwise. At density 2.0 that is 4
     * pixels, which onCreate adds on each side of the window size.
     */
    protected int getBorderPadding()
    {
    	int iBorderPadding = 0;
    	
    	if (App.useNewInterface(getContext()))
    	{
    		iBorderPadding = (int)(2 * App.getDisplayMetrics(getContext()).density);
    	}//End if we want to draw a border

    	return iBorderPadding;
    }//End getBorderPadding()
    
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        int iBorderPadding = getBorderPadding();
        
        if ( App.DB != null )
        {
            // The preference is stored as a long and narrowed to a Calendar day constant, with
            // Sunday as the fallback.
            m_iFirstDayOfWeek = (int)App.DB.getPrefLong("firstDayOfWeek", Calendar.SUNDAY);
        }//End if DB was initialized
        
        Calendar cToday = Calendar.getInstance();
        // Only an unset year falls back to today, so a month set through initialize survives. The
        // month is not tested by itself because 0 is a valid January.
        if ( m_iYear == 0 )
        {
	        m_iYear = cToday.get(Calendar.YEAR);
	        m_iMonth = cToday.get(Calendar.MONTH);
        }//End if we don't have a set date
        
        // For a shown year Y this gives Y-20 to Y+20, unless setYearRange already supplied nonzero
        // bounds.
        if ( m_iYearMin == 0 )
        	m_iYearMin = m_iYear - 20;
        if ( m_iYearMax == 0 )
        	m_iYearMax  = m_iYear + 20;

        m_cMonthsOfYear = EventsMonthViewActivity.MonthOfYearInfo.getAll();
        
        // Must run before the layout sizing and initializeMonth below, which read the dimensions
        // it stores.
        calculateWindowDimensions();

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.date_picker);

        // The outer layout gets the computed window size plus the border padding on both sides, so
        // the border does not shrink the month area.
        findViewById(R.id.LinearLayoutMain).getLayoutParams().width = m_iWindowWidth + (iBorderPadding * 2);
        findViewById(R.id.LinearLayoutMain).getLayoutParams().height = m_iWindowHeight + (iBorderPadding * 2); 

        // initializeMonth must come before initializeButtons, because initializeButtons ends with
        // onChangeDate, which calls into m_cMonthView.
        initializeMonth();
        initializeButtons();
        
        //Set background color and border
        LinearLayout llMain = (LinearLayout)findViewById(R.id.LinearLayoutMain);
        // Only the white dialog theme gets a white background; every other theme ID falls through
        // to black.
        if ( m_iThemeID == R.style.CLTheme_White_Dialog )
        {
        	llMain.setBackgroundColor(Color.WHITE);
        	((TextView)findViewById(R.id.TextViewMonth)).setTextColor(Color.BLACK);
        	((TextView)findViewById(R.id.TextViewYear)).setTextColor(Color.BLACK);
        }//End if using a white theme
        else
        {
        	llMain.setBackgroundColor(Color.BLACK);
        	((TextView)findViewById(R.id.TextViewMonth)).setTextColor(Color.WHITE);
        	((TextView)findViewById(R.id.TextViewYear)).setTextColor(Color.WHITE);
        }//End if using a dark theme

        if (App.useNewInterface(getContext()))
        {
        	// Under the new interface, the border drawable and padding replace the flat background
        	// set above, with white or black chosen by whether the theme is white. The header
        	// labels are then colored to contrast with the header background.
        	int iBorderColor = BaseActivity.isThemeWhite(m_iThemeID) ? Color.WHITE : Color.BLACK;
        	
        	findViewById(R.id.LinearLayoutMain).setPadding(iBorderPadding, iBorderPadding, iBorderPadding, iBorderPadding);
        	
        	BorderDrawable bdBorder = new BorderDrawable(iBorderColor, App.Colors.ColorDejaBlue, iBorderPadding);
        	findViewById(R.id.LinearLayoutMain).setBackgroundDrawable(bdBorder);
        	
        	//Set the text color to be the opposite of the background color
        	int textColor = ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground) ? Color.WHITE : Color.BLACK;

        	((TextView)findViewById(R.id.TextViewMonth)).setTextColor(textColor);

        	// Same rule as the month label written with the test negated, so both labels end up
        	// the same color.
        	textColor = !ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground) ? Color.BLACK : Color.WHITE;
        	((TextView)findViewById(R.id.TextViewYear)).setTextColor(textColor);        	
        }//End if we want to use the new user interface        
        
        if (App.useNewInterface(getContext()))
        {
        	findViewById(R.id.RelativeLayoutHeader).setBackgroundColor(App.Colors.ColorDayHeaderBackground);
        }//End if we want to use the new user interface
    }//End onCreate(Bundle)
    
    protected void onStart()
    {
        super.onStart();
        
        // Reloads the month each time the dialog starts, so the header and the highlight reflect
        // any fields changed while it was hidden.
        loadMonth();
    }//End onStart()
    
    protected void onStop()
    {
    	super.onStop();
    }//End onStop()
    
    protected void initializeMonth()
    {
        int iMonthMaxWidth = m_iWindowWidth;
        int iMonthMaxHeight = m_iWindowHeight;
        
        int iTheme;
        // The grid uses the plain theme matching the dialog: the black dialog maps to black, and
        // every other dialog theme maps to white.
        if ( m_iThemeID == R.style.CLTheme_Black_Dialog )
        	iTheme = R.style.CLTheme_Black;
        else
        	iTheme = R.style.CLTheme_White;

        // The month area is the window minus the title row and margins. At density 2.0 in a
        // 1344-pixel-tall window that is 1344 - 80 - 56 = 1208 pixels; under the new interface the
        // margins are 0.
        iMonthMaxHeight = m_iWindowHeight - m_iMonthTitleHeight - m_iMonthMarginHeight;
        iMonthMaxWidth = iMonthMaxWidth - m_iMonthMarginWidth;

        LinearLayout llMonth = (LinearLayout)findViewById(R.id.LinearLayoutMonth);
        m_cMonthInfo = new MonthView.MonthInfo(m_iYear, m_iMonth, m_iFirstDayOfWeek);
        LinearLayout.LayoutParams lpMonth = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        m_cMonthView = new MonthView(getContext(), 
                                     m_cMonthInfo, 
                                     iTheme, 
                                     iMonthMaxWidth, 
                                     iMonthMaxHeight, 
                                     m_iTextSize,
                                     false,
                                     false,
                                     MonthView.GRIDMODE_INSIDE);
        m_cMonthView.setDayOfWeekVisible(true);
        m_cMonthView.setShowOtherMonths(true);

        m_cMonthView.m_iThemeID = iTheme;

        //Set the currently selected day
        if ( m_cMonthInfo.m_iMonth == m_iSelectedMonth &&
             m_cMonthInfo.m_iYear == m_iSelectedYear )
            m_cMonthView.setSelectedDay(m_iSelectedDay);

        // A tap passes the year, month and day supplied by MonthView to the listener, if one is
        // set, and closes the dialog either way.
        m_cMonthView.setOnDayClickListener(new MonthView.OnDayClickListener() 
        {
             public void onDayClick(int iYear, int iMonth, int iDay)
             {
                 Log.d(TAG,"onDayClick("+iYear+", "+iMonth+", "+iDay+")");
                 
                 if ( m_cOnDateSelectedListener != null )
                     m_cOnDateSelectedListener.onDateSelected(iYear, iMonth, iDay);
                 
                 dismiss();
             }//End onDayClick(int, int, int)
        });

        // Clearing first keeps a repeated call from stacking a second month view in the container.
        llMonth.removeAllViews();
        llMonth.addView(m_cMonthView, lpMonth);

        m_cMonthView.refresh();        
    }//End initializeMonth()
    
    protected void initializeButtons()
    {
        TextView tvMonth = (TextView)findViewById(R.id.TextViewMonth);
        TextView tvYear = (TextView)findViewById(R.id.TextViewYear);
        LinearLayout llLeftArrow = (LinearLayout)findViewById(R.id.LinearLayoutLeftArrow);
        LinearLayout llRightArrow = (LinearLayout)findViewById(R.id.LinearLayoutRightArrow);
        
        addArrowView(llLeftArrow, ArrowView.DIRECTION_LEFT);
        addArrowView(llRightArrow, ArrowView.DIRECTION_RIGHT);
        
        tvMonth.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.list_selector_background));
        tvYear.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.list_selector_background));

        tvMonth.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
            	// The new-interface picker returns both month and year. A null result or a false
            	// Result flag leaves the shown date unchanged.
            	if (App.useNewInterface(getContext()))
            	{
                    MonthPickerDialog mpdMonth = new MonthPickerDialog(getContext());
                    mpdMonth.setSelectedDate(m_iYear, m_iMonth);
                    mpdMonth.setThemeID(m_iThemeID);

                    mpdMonth.setOnDismissListener(new OnDismissListener()
                    {
						@Override
						public void onDismiss(DialogInterface dialog) 
						{
                            MonthPickerDialog mpdMonth = (MonthPickerDialog)dialog;
                            MonthPickerDialog.MonthPickerResult mprResult = mpdMonth.getResult();
                            if ( mprResult != null && mprResult.Result )
                            {
                                //Set the new month and year then refresh
                                m_iMonth = mprResult.Month;
                                m_iYear = mprResult.Year;
                                onChangeDate();
                            }//End if mprResult is not null and Result is true
						}//End onDismiss(DialogInterface)
                    });//End OnDismissListener
                    
                    mpdMonth.show();
            	}//End if we want to use the new user interface
            	else
            	{
	                // The old interface lists month entries only, so just the month changes and
	                // the year stays as shown.
	                GenericOptionList dgDialog = new GenericOptionList(getContext(), m_cMonthsOfYear, m_iThemeID);
	
	                dgDialog.setOnDismissListener(new OnDismissListener()
	                {
	                    public void onDismiss(DialogInterface dialog) 
	                    {
	                        GenericOptionList dgDialog = (GenericOptionList)dialog;
	                        // The result is cast back to the month info type the list was built
	                        // from.
	                        if ( dgDialog.m_bCanceled == false )
	                        {
	                            EventsMonthViewActivity.MonthOfYearInfo cMoyi = (EventsMonthViewActivity.MonthOfYearInfo)dgDialog.m_oResult;
	                            
	                            //Set the new month then refresh
	                            m_iMonth = cMoyi.m_iMonth;
	                            onChangeDate();
	                        }//End if we did not cancel the dialog
	                    }//End onDismiss(DialogInterface)
	                });//End OnDismissListener
	                
	                dgDialog.show();
            	}//End if we want the old user interface
            }//End onClick(View)
        });//End OnClickListener

        tvYear.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
            	if (App.useNewInterface(getContext()))
            	{
                    YearPickerDialog mpdMonth = new YearPickerDialog(getContext());
                    mpdMonth.setSelectedDate(m_iYear);
                    mpdMonth.setThemeID(m_iThemeID);

                    mpdMonth.setOnDismissListener(new OnDismissListener()
                    {
						@Override
						public void onDismiss(DialogInterface dialog) 
						{
                            YearPickerDialog ypdYear = (YearPickerDialog)dialog;
                            YearPickerDialog.YearPickerResult mprResult = ypdYear.getResult();
                            if ( mprResult != null && mprResult.Result )
                            {
                                //Set the new year then refresh
                                m_iYear = mprResult.Year;
                                onChangeDate();
                            }//End if mprResult is not null and Result is true
						}//End onDismiss(DialogInterface)
                    });//End OnDismissListener

                    mpdMonth.show();
            	}//End if we want to use the new user interface
            	else
            	{
	                // The list always covers at least five years on either side of the shown year,
	                // widening the stored bounds when needed.
	                if ( m_iYearMin > (m_iYear - 5) )
	                	m_iYearMin = m_iYear - 5;
	                if ( m_iYearMax < (m_iYear + 5) )
	                	m_iYearMax = m_iYear + 5;

	                // One slot per year, inclusive of both bounds; with bounds Y-20 and Y+20 that
	                // is 41 slots, and slot 0 holds Y-20.
	                Integer iYears[] = new Integer[(m_iYearMax - m_iYearMin) + 1];
	                for ( int iYearTemp = m_iYearMin; iYearTemp <= m_iYearMax; iYearTemp++ )
	                {
	                    iYears[iYearTemp - m_iYearMin] = Integer.valueOf(iYearTemp);
	                }//End for each year
	
	                GenericOptionList dgDialog = new GenericOptionList(getContext(), iYears, m_iThemeID);
	                // Preselects the shown year, which is index 20 with the bounds above.
	                dgDialog.setDefaultIndex(m_iYear - m_iYearMin);
	
	                dgDialog.setOnDismissListener(new OnDismissListener()
	                {
	                    public void onDismiss(DialogInterface dialog) 
	                    {
	                        GenericOptionList dgDialog = (GenericOptionList)dialog;
	                        if ( dgDialog.m_bCanceled == false )
	                        {
	                            // The entries were boxed Integers, so the result is cast back and
	                            // unboxed.
	                            Integer iYear = (Integer)dgDialog.m_oResult;
	
	                            //Set the new year then refresh
	                            m_iYear = iYear.intValue();
	                            onChangeDate();
	                        }//End if we did not cancel the dialog
	                    }//End onDismiss(DialogInterface)
	                });//End OnDismissListener
	                
	                dgDialog.show();
            	}//End if we want to use the old user interface
            }//End onClick(View)
        });//End OnClickListener
        
        //Let the month label stretch in tablet mode
        if ( DejaLink.isTabletMode(getContext()) )
        {
            ((LinearLayout.LayoutParams)tvMonth.getLayoutParams()).weight = 1.0f;
        }//End if we are in tablet mode

        llLeftArrow.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.list_selector_background));
        llRightArrow.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.list_selector_background));

        llLeftArrow.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The day is pinned to 1 before stepping, so today's day of month cannot spill
                // into another month. Stepping back from month 0 of year Y gives month 11 of Y-1.
                Calendar cCalendar = Calendar.getInstance();
                cCalendar.set(Calendar.YEAR, m_iYear);
                cCalendar.set(Calendar.MONTH, m_iMonth);
                cCalendar.set(Calendar.DAY_OF_MONTH, 1);

                cCalendar.add(Calendar.MONTH, -1);

                m_iYear = cCalendar.get(Calendar.YEAR);
                m_iMonth = cCalendar.get(Calendar.MONTH);

                onChangeDate();
            }//End onClick(View)
        });//End left arrow OnClickListener

        // Steps forward the same way; month 11 of year Y rolls to month 0 of Y+1.
        llRightArrow.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Calendar cCalendar = Calendar.getInstance();
                cCalendar.set(Calendar.YEAR, m_iYear);
                cCalendar.set(Calendar.MONTH, m_iMonth);
                cCalendar.set(Calendar.DAY_OF_MONTH, 1);

                cCalendar.add(Calendar.MONTH, 1);

                m_iYear = cCalendar.get(Calendar.YEAR);
                m_iMonth = cCalendar.get(Calendar.MONTH);

                onChangeDate();
            }//End onClick(View)
        });//End right arrow OnClickListener
        
        // Fills the header labels and the grid for the initial month once the controls exist.
        onChangeDate();
    }//End initializeButtons()

    /**
     * Runs after any change to m_iYear or m_iMonth. It builds a fresh MonthInfo rather than
     * editing the old one, and passes 0 to setSelectedDay when the highlighted date lies in
     * another month.
     */
    protected void onChangeDate()
    {
        TextView tvMonth = (TextView)findViewById(R.id.TextViewMonth);
        TextView tvYear = (TextView)findViewById(R.id.TextViewYear);
        
        tvMonth.setText(m_cMonthsOfYear[m_iMonth].m_sName);
        tvYear.setText(Integer.toString(m_iYear));

        m_cMonthInfo = new MonthView.MonthInfo(m_iYear, m_iMonth, m_iFirstDayOfWeek);
        m_cMonthView.setMonthInfo(m_cMonthInfo);
        
        //Set the currently selected day
        if ( m_cMonthInfo.m_iMonth == m_iSelectedMonth &&
             m_cMonthInfo.m_iYear == m_iSelectedYear )
            m_cMonthView.setSelectedDay(m_iSelectedDay);
        else
            m_cMonthView.setSelectedDay(0);
        
        m_cMonthView.refresh();
    }//End onChangeDate()
    
    /**
     * Adds a 28 dp square arrow centered in the given layout, which is 56 pixels at density 2.0.
     * The new interface uses an image; otherwise it uses an ArrowView.
     */
    protected void addArrowView(LinearLayout llLayout, int iDirection)
    {
    	DisplayMetrics dmMetrics = new DisplayMetrics();
    	WindowManager wmWindow = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
    	wmWindow.getDefaultDisplay().getMetrics(dmMetrics);

    	LinearLayout.LayoutParams lpStyle = new LinearLayout.LayoutParams((int)(28 * dmMetrics.density), (int)(28 * dmMetrics.density));
    	lpStyle.gravity = Gravity.CENTER;
    	
    	if (App.useNewInterface(getContext()))
    	{
    		ImageView ivIcon = new ImageView(getContext());

    		// Any direction other than left gets the next image.
    		if (iDirection == ArrowView.DIRECTION_LEFT)
    		{
    			ivIcon.setImageResource(R.drawable.previous_black);
    		}//End if we are showing the previous arrow
    		else
    		{
    			ivIcon.setImageResource(R.drawable.next_black);
    		}//End if we are showing the next arrow
    		

    		llLayout.addView(ivIcon, lpStyle);
    	}//End if we want to use the new user interface
    	else
    	{
            ArrowView avArrow = new ArrowView(getContext());
            avArrow.m_iDirection = iDirection;
            avArrow.setLayoutParams(lpStyle);

            llLayout.addView(avArrow);
    	}//End if we want the old user interface
    }//End addArrowView(LinearLayout, int)
    
    /**
     * Meant to be called before the dialog is created, since a nonzero year stops onCreate from
     * falling back to today. The selected date follows these values only if none was set yet.
     */
    public void initialize(int iYear, int iMonth, int iDay)
    {
        m_iYear = iYear;
        m_iMonth = iMonth;
        m_iDay = iDay;
        
        if ( m_iSelectedYear == 0 )
            setSelectedDate(iYear, iMonth, iDay);
    }//End initialize(int, int, int)

    protected void loadMonth()
    {
        onChangeDate();
    }//End loadMonth()

    /**
     * The window takes 80% of both screen sides in landscape, and 90% of the width by 70% of the
     * height otherwise. A 1080x1920 portrait screen gives 972x1344 pixels, and a square screen
     * takes the portrait branch.
     */
    protected void calculateWindowDimensions()
    {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager mWM = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        int iWidth = mWM.getDefaultDisplay().getWidth();
        int iHeight = mWM.getDefaultDisplay().getHeight();

        mWM.getDefaultDisplay().getMetrics(dm);
        
        //Font specs
        int iTextSize = (int)(15 * dm.scaledDensity);
        
        //Screen specs
        int iWindowWidth;
        int iWindowHeight;

        if ( iWidth > iHeight )
        {
            iWindowWidth = (int)(0.8 * iWidth);
            iWindowHeight = (int)(0.8 * iHeight);
        }//End if landscape mode
        else
        {
            iWindowWidth = (int)(0.9 * iWidth);
            iWindowHeight = (int)(0.7 * iHeight);
        }//End if portrait mode
        
        //Set the member variables
        m_iWindowWidth = iWindowWidth;
        m_iWindowHeight = iWindowHeight;
        m_iTextSize = iTextSize;
        
        // The title and margin sizes are dp values converted with density. The text size above
        // uses scaledDensity, so it follows the user's font scale.
        m_iMonthTitleHeight = (int)(40 * dm.density);
        m_iMonthMarginWidth = (int)(25 * dm.density);
        m_iMonthMarginHeight = (int)(28 * dm.density);
        
        // The new interface drops the margins, leaving the grid the whole window minus the title
        // row.
        if (App.useNewInterface(getContext()))
        {
        	m_iMonthMarginWidth = 0;
        	m_iMonthMarginHeight = 0;
        }//End if we want to use the new user interface
    }//End calculateWindowDimensions()
    
    /**
     * Before onCreate m_cMonthInfo is null, so the date is only stored and initializeMonth applies
     * it later. Afterwards the highlight is updated at once, but the view is not refreshed here.
     */
    public void setSelectedDate(int iYear, int iMonth, int iDay)
    {
        m_iSelectedYear = iYear;
        m_iSelectedMonth = iMonth;
        m_iSelectedDay = iDay;
        
        if ( m_cMonthInfo != null )
        {
            if ( m_cMonthInfo.m_iMonth == m_iSelectedMonth &&
                 m_cMonthInfo.m_iYear == m_iSelectedYear )
                m_cMonthView.setSelectedDay(m_iSelectedDay);
            else
                m_cMonthView.setSelectedDay(0);
        }//End if m_cMonthInfo was created
    }//End setSelectedDate(int, int, int)
    
    public void setOnDateSelectedListener(OnDateSelectedListener cOnDateSelectedListener)
    {
        m_cOnDateSelectedListener = cOnDateSelectedListener;
    }//End setOnDateSelectedListener(OnDateSelectedListener)

    /**
     * onCreate keeps these bounds only when they are nonzero, and the old-interface year list may
     * still widen them to five years around the shown year.
     */
    public void setYearRange(int iYearMin, int iYearMax)
    {
    	m_iYearMin = iYearMin;
    	m_iYearMax = iYearMax;
    }//End setYearRange(int, int)
    
    /**
     * When the user clicks a date it will return the selected date then close the DatePickerDialog.
     *
     */
    public interface OnDateSelectedListener
    {
        public void onDateSelected(int iYear, int iMonth, int iDay);
    }//End OnDateSelectedListener
}//End ClxDatePickerDialog
