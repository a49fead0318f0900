/*
 * Shows one calendar day as a column: a title with the short weekday and short date, above a
 * scrollable vertical list of event rows built from GridRecord objects. setDate stores the day at
 * midday and works out the today and weekend flags, which choose the backgrounds, the title
 * margins and the row text colour. setData, setMaskPrivate, setDisplaySize and each non-zero size
 * change rebuild every row through fillData, which clears the old rows first. Clicks and context
 * menus on a row are passed, with the row's record, to an OnRecordClickedListener if one is set
 * before the rows are built. initialize calls setDate before createBaseView, so that first setDate
 * finds no title and no children.
 */
package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class EventWeekGridDayView extends LinearLayout
{
    /**
     * Log tag used when building the date/time text fails.
     */
    public static final String TAG = "EventWeekGridDayView";

    /**
     * Receives the record behind a tapped or long-pressed row; fillData fetches it from the row's
     * tag.
     */
    public static interface OnRecordClickedListener
    {
        public void onRecordClicked(GridRecord cRecord);
        public void onCreateContextMenu (GridRecord cRecord, ContextMenu menu, View v, ContextMenuInfo menuInfo);
    }

    /**
     * One event as shown in a row; StartTime and EndTime are epoch milliseconds, and a value of 0
     * or less means that end of the range is not shown.
     */
    public static class GridRecord
    {
        public long                       ID = 0;
        public String                     Subject = null;
        public String                     Location = null;
        public long                       DisplayDay = 0;
        public long                       StartTime = 0;
        public long                       EndTime = 0;
        public boolean                    Allday = false;
        public boolean                    Private = false;
        public boolean                    Alarmed = false;
        public boolean                    Recurring = false;
        public boolean                    Completed = false;
        /**
         * Each colour is passed in list order to the row's CategoryLineView.
         */
        public ArrayList<Integer>         CategoryColors = new ArrayList<Integer>();
    }

    /**
     * Holds the shown day with its time fixed at 12:00:00.000 by setDate.
     */
    protected Calendar                   m_calDay = Calendar.getInstance();

    protected int                        m_iThemeID = 0;
    protected boolean                    m_bMaskPrivate = false;

    protected TextView                   m_textViewTitle = null;
    protected ScrollView                 m_scrollView = null;
    protected LinearLayout               m_layoutData = null;

    /**
     * The caller's list itself, kept by reference; fillData reads it again on every rebuild.
     */
    protected ArrayList<GridRecord>      m_arrayData = null;
    protected Handler                    m_handler = null;

    /**
     * Compared against the DisplaySize constants in the two text-size helpers; a value matching
     * none of them gives 18sp for both lines.
     */
    protected int                        m_iDisplaySize = 2;
    protected OnRecordClickedListener    m_cOnRecordClickedListener = null;

    /**
     * Both flags are recomputed only in setDate, and they drive updateBackground, getTitleMargin
     * and the row text colour in fillData.
     */
    protected boolean                    m_bIsToday = false;
    protected boolean                    m_bIsWeekend = false;

    public EventWeekGridDayView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    public EventWeekGridDayView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        initialize();
    }

    public EventWeekGridDayView(Context context) 
    {
        super(context);
        initialize();
    }

    /**
     * The theme is stored before initialize, so the first background and row colours already
     * follow it.
     */
    public EventWeekGridDayView(Context context, int iThemeID) 
    {
        super(context);
        m_iThemeID = iThemeID;
        initialize();
    }

    /**
     * Order matters: setDate sets the flags that createBaseView reads for the title margin, and
     * its own title and background updates are skipped because no views exist yet.
     */
    protected void initialize()
    {
        // Set the default time
        Calendar calNow = Calendar.getInstance();
        setDate(calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH), calNow.get(Calendar.DATE));

        createBaseView();
        m_handler = new Handler();
    }

    /**
     * iMonth is the zero-based Calendar month. Fixing the hour at noon keeps the stored instant
     * away from midnight.
     */
    public void setDate(int iYear, int iMonth, int iDay)
    {
        m_calDay.set(Calendar.YEAR, iYear);
        m_calDay.set(Calendar.MONTH, iMonth);
        m_calDay.set(Calendar.DAY_OF_MONTH, iDay);
        m_calDay.set(Calendar.HOUR_OF_DAY, 12);
        m_calDay.set(Calendar.MINUTE, 0);
        m_calDay.set(Calendar.SECOND, 0);
        m_calDay.set(Calendar.MILLISECOND, 0);

        if(m_textViewTitle != null)
            m_textViewTitle.setText(getDayText());

        // Check if this date is Today or a weekend
        Calendar calNow = Calendar.getInstance();

        // Compares the raw arguments, not the normalised calendar, so a day of 32 rolls into the
        // next month in m_calDay but never counts as today.
        if(calNow.get(Calendar.YEAR) == iYear && calNow.get(Calendar.MONTH) == iMonth && calNow.get(Calendar.DATE) == iDay)
            m_bIsToday = true;
        else
            m_bIsToday = false;
        if(m_calDay.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || m_calDay.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
            m_bIsWeekend = true;
        else
            m_bIsWeekend = false;
        // Repaints only after the flags above are set; updateBackground returns at once while the
        // view has no children.
        updateBackground();

        if(m_textViewTitle != null)
        {
            int iTitleMargin = getTitleMargin();
            // The title was added to a LinearLayout, so its params are LinearLayout params; the
            // bottom margin is left untouched.
            LayoutParams params = (LayoutParams) m_textViewTitle.getLayoutParams();
            params.leftMargin = iTitleMargin;
            params.topMargin = iTitleMargin;
            params.rightMargin = iTitleMargin;
        }
    }

    /**
     * Half the today border width, so the title sits inside the border that the today background
     * draws; other days get no margin.
     */
    protected int getTitleMargin()
    {
        if(m_bIsToday)
            return App.Colors.getTodayBorderSize(getContext()) / 2;
        return 0;
    }

    /**
     * Builds this view, then a vertical wrapper with 1px padding, holding the title and a
     * ScrollView whose only child is m_layoutData, the container that fillData refills.
     */
    protected void createBaseView()
    {
        int iDayOfWeekColor = 0;
        float fScale = 0;
        int iPadding = 0;

        if(App.useNewInterface(getContext()))
            iDayOfWeekColor = App.Colors.ColorDayOfWeekBackground; 
        else
            iDayOfWeekColor = App.Colors.ColorDayHeaderBackground;

        DisplayMetrics metric = App.getDisplayMetrics(getContext());
        fScale = metric.density;
        // 5dp in pixels; at density 2.0 that is 10px, used for the side padding of both the title
        // and the rows.
        iPadding = (int) (5.0f * fScale);

        LinearLayout layoutWrapper = new LinearLayout(getContext());
        LayoutParams layoutParent = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        layoutParent.weight = 1.0f;
        layoutWrapper.setOrientation(LinearLayout.VERTICAL);
        layoutWrapper.setPadding(1, 1, 1, 1);
        addView(layoutWrapper, layoutParent);

        m_textViewTitle = new TextView(getContext());
        LayoutParams layoutTitle = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 

        if(m_bIsToday)
        {
            int iTitleMargin = getTitleMargin();
            layoutTitle.leftMargin = iTitleMargin;
            layoutTitle.topMargin = iTitleMargin;
            layoutTitle.rightMargin = iTitleMargin;
        }

        m_textViewTitle.setText(getDayText());
        m_textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.calendar_sub_header_newinterface));
        m_textViewTitle.setBackgroundColor(iDayOfWeekColor);
        m_textViewTitle.setPadding(iPadding, 0, iPadding, 0);
        // Chooses black or white title text to contrast with the header colour.
        if(CL_Tables.Categories.isColorDark(iDayOfWeekColor))
            m_textViewTitle.setTextColor(Color.WHITE);
        else
            m_textViewTitle.setTextColor(Color.BLACK);
        layoutWrapper.addView(m_textViewTitle, layoutTitle);

        m_scrollView = new ScrollView(getContext());
        LayoutParams layoutScrollView = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Keeps the scrollbar visible on platforms that support turning off the fade.
        if(App.GetSdkVersion() >= 5)
            m_scrollView.setScrollbarFadingEnabled(false); // This is only available in API level 5
        layoutWrapper.addView(m_scrollView, layoutScrollView);

        m_layoutData = new LinearLayout(getContext());
        FrameLayout.LayoutParams layoutData = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

        m_layoutData.setOrientation(LinearLayout.VERTICAL);
        m_layoutData.setPadding(iPadding, 0, iPadding, 0);
        m_scrollView.addView(m_layoutData, layoutData);

        updateBackground();
    }

    /**
     * Joins the abbreviated weekday ("EEE") and the app's short date format, separated by ", ".
     */
    protected String getDayText()
    {
        ClxSimpleDateFormat dateFormat = new ClxSimpleDateFormat("EEE");

        ClxSimpleDateFormat dateFormatDay = ClxSimpleDateFormat.getShortDateFormat(getContext());
        String sText = dateFormat.format(m_calDay) + ", " + dateFormatDay.format(m_calDay);

        return sText; 
    }

    /**
     * Rebuilds the rows at once; a null list leaves the column empty.
     */
    public void setData(ArrayList<GridRecord> arrayData)
    {
        m_arrayData = arrayData;
        fillData();
    }

    /**
     * Rebuilds only when the setting actually changes.
     */
    public void setMaskPrivate(boolean bMaskPrivate)
    {
        if(m_bMaskPrivate != bMaskPrivate)
        {
            m_bMaskPrivate = bMaskPrivate;
            fillData();
        }
    }

    /**
     * Rows are rebuilt from scratch each time rather than updated, so any state held in the old
     * row views is lost.
     */
    private void fillData()
    {
        if(m_layoutData != null)
        {
            // Remove all of the existing data
            m_layoutData.removeAllViews();
        }

        // The old rows are cleared first, so a null list leaves an empty column instead of stale
        // rows.
        if(m_arrayData == null)
            return;

        DisplayMetrics metric = App.getDisplayMetrics(getContext());
        String sDateTime = null;
        String sLocation = null;
        boolean bTextIsLight = false;
        int iEntryCount = getMaxDataEntriesForDisplay();

        // Keeps at least one row even if a subclass returns zero or a negative limit.
        if(iEntryCount <= 0)
            iEntryCount = 1;

        // Use a light text color on dark Today, weekend or theme backgrounds
        if(m_bIsToday == true)
            bTextIsLight = CL_Tables.Categories.isColorDark(App.Colors.ColorTodayBackground);
        else if(m_bIsWeekend == true)
            bTextIsLight = CL_Tables.Categories.isColorDark(App.Colors.ColorWeekendBackground);
        else
        {
            // On a plain day, light text is used for every theme except the white one.
            if(m_iThemeID != R.style.CLTheme_White)
                bTextIsLight = true;
        }

        // Shows at most iEntryCount records, in list order.
        for(int i = 0; i < m_arrayData.size() && i < iEntryCount; i++)
        {
            GridRecord rec = m_arrayData.get(i);
            
            LinearLayout layoutRow = new LinearLayout(getContext());
            LayoutParams paramsRow = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            layoutRow.setOrientation(LinearLayout.HORIZONTAL);
            m_layoutData.addView(layoutRow, paramsRow);

            RelativeLayout layoutRelative = null; // Only used for the new interface

            // New interface: the category line and the icon go into one RelativeLayout cell, both
            // centred, so the icon, added later, is drawn on top of the line.
            if(App.useNewInterface(getContext()))
            {
                // Wrap the category icons in a view group so they can be centered but aligned in a column
                LayoutParams layoutWeight = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                layoutRelative = new RelativeLayout(getContext());

                layoutRow.addView(layoutRelative, layoutWeight);
            }

            // Display the category lines to indicate the row color(s)
            CategoryLineView categoryLineView = new CategoryLineView(getContext());

            for(Integer cCategoryColor:rec.CategoryColors)
                categoryLineView.addColor(cCategoryColor);
            if(App.useNewInterface(getContext()))
            {
                // 18dp square category marker; at density 1.5 that is 27px.
                RelativeLayout.LayoutParams paramsCategory = new RelativeLayout.LayoutParams((int) (18 * metric.density), (int) (18 * metric.density));
                paramsCategory.topMargin = (int) (1 * metric.density);
                paramsCategory.bottomMargin = (int) (1 * metric.density);
                paramsCategory.rightMargin = (int) (2 * metric.density);
                paramsCategory.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                paramsCategory.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                layoutRelative.addView(categoryLineView, paramsCategory);
            }
            else
            {
                LayoutParams paramsCategory = new LayoutParams(LayoutParams.WRAP_CONTENT, App.useNewInterface(getContext())?LayoutParams.WRAP_CONTENT:LayoutParams.MATCH_PARENT);
                paramsCategory.topMargin = (int) (1 * metric.density);
                paramsCategory.bottomMargin = (int) (1 * metric.density);
                paramsCategory.rightMargin = (int) (2 * metric.density);
                paramsCategory.gravity = Gravity.CENTER_VERTICAL;
                layoutRow.addView(categoryLineView, paramsCategory);
            }

            // Display the icon for Recurring or Alarmed
            Drawable icon = getRecurringAlarmIcon(rec);
            if(icon != null)
            {
                ImageView imageViewIcon = new ImageView(getContext());

                imageViewIcon.setImageDrawable(icon); 
                if(App.useNewInterface(getContext()))
                {
                    // 15dp square icon, centred in the same cell as the category marker.
                    RelativeLayout.LayoutParams paramsIcon = new RelativeLayout.LayoutParams((int) (15 * metric.density), (int) (15 * metric.density));

                    paramsIcon.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    paramsIcon.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    layoutRelative.addView(imageViewIcon, paramsIcon);
                }
                else
                {
                    // Old interface: the icon follows the category line in the row, centred
                    // vertically.
                    LayoutParams paramsIcon = new LayoutParams((int) (15 * metric.density), (int) (15 * metric.density));
                    
                    paramsIcon.gravity = Gravity.CENTER_VERTICAL;
                    layoutRow.addView(imageViewIcon, paramsIcon);
                }
            }

            // Create a subrow for the 'Subject' and 'Date/Time'
            LinearLayout layoutSubRow = new LinearLayout(getContext());
            LayoutParams paramsSubRow = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutSubRow.setOrientation(LinearLayout.VERTICAL);
            layoutRow.addView(layoutSubRow, paramsSubRow);
            
            // Create the subject line
            TextView textViewSubject = new TextView(getContext());
            LayoutParams paramsTextSubject = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // The subject is masked only when the record is private and masking is on; otherwise
            // it is shown as given, including null.
            if(rec.Private == true && m_bMaskPrivate == true)
                textViewSubject.setText("*****");
            else
                textViewSubject.setText(rec.Subject);
            // Subject size follows the display size; for example DISPLAYSIZE_TYPEA gives 12sp here
            // and 8sp for the second line.
            textViewSubject.setTextSize(TypedValue.COMPLEX_UNIT_SP, getDataTextHeightSP());
            textViewSubject.setMaxLines(1);
            if(rec.Completed == true)
                textViewSubject.setPaintFlags(textViewSubject.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
            layoutSubRow.addView(textViewSubject, paramsTextSubject);
            if(bTextIsLight)
                textViewSubject.setTextColor(Color.WHITE);
            else
                textViewSubject.setTextColor(Color.BLACK);

            // Create a sub-sub row to separate the date/time on the left and the location on the right
            RelativeLayout layoutRelativeDates = new RelativeLayout(getContext());
            LayoutParams layoutSubSubRow = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutSubRow.addView(layoutRelativeDates, layoutSubSubRow);
            
            // Create the date/time line and display it at the left
            TextView textViewDateTime = new TextView(getContext());
            // The id lets the location group below be placed with a RIGHT_OF rule against this
            // view.
            textViewDateTime.setId(R.id.textViewSpecial1);
            RelativeLayout.LayoutParams paramsTextDateTime = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            sDateTime = getDateTimeString(rec);
            // The 5dp gap to the location is added only when there is date/time text; a null
            // result from getDateTimeString leaves no gap and an empty field.
            if(sDateTime != null && sDateTime.length() > 0)
                textViewDateTime.setPadding(0, 0, (int) (5.0f * metric.density), 0);
            textViewDateTime.setText(sDateTime);
            textViewDateTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, getDataTextSmallHeightSP());
            if(bTextIsLight == false)
            {
                textViewDateTime.setTextColor(getContext().getResources().getColor(R.color.list_second_line_themewhite));
            }
            else
                textViewDateTime.setTextColor(getContext().getResources().getColor(R.color.list_second_line_themeblack));
            if(rec.Completed == true)
                textViewDateTime.setPaintFlags(textViewSubject.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
            layoutRelativeDates.addView(textViewDateTime, paramsTextDateTime);

            // Create the sub-group at the right for the location text
            LinearLayout layoutSubLocation = new LinearLayout(getContext());
            // The location group fills the space right of the date/time text and right-aligns its
            // text.
            RelativeLayout.LayoutParams paramsSubLocation = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            paramsSubLocation.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsSubLocation.addRule(RelativeLayout.RIGHT_OF, textViewDateTime.getId());
            layoutSubLocation.setGravity(Gravity.RIGHT);
            layoutRelativeDates.addView(layoutSubLocation, paramsSubLocation);

            // Create the location line and add it to the sub-group
            TextView textViewLocation = new TextView(getContext());
            LayoutParams paramsTextLocation = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            sLocation = rec.Location;
            textViewLocation.setText(sLocation);
            textViewLocation.setTextSize(TypedValue.COMPLEX_UNIT_SP, getDataTextSmallHeightSP());
            textViewLocation.setMaxLines(1);
            if(bTextIsLight == false)
                textViewLocation.setTextColor(getContext().getResources().getColor(R.color.list_second_line_themewhite));
            else
                textViewLocation.setTextColor(getContext().getResources().getColor(R.color.list_second_line_themeblack));
            if(rec.Completed == true)
                textViewLocation.setPaintFlags(textViewSubject.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
            layoutSubLocation.addView(textViewLocation, paramsTextLocation);

            // Click handling is wired only if a listener is already set when the rows are built; a
            // listener set later takes effect on the next rebuild.
            if(m_cOnRecordClickedListener != null)
            {
                layoutRow.setBackgroundResource(android.R.drawable.list_selector_background);
                // The record rides on the row as its tag, so both handlers get it back from the
                // View they are given.
                layoutRow.setTag(rec);
                layoutRow.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        GridRecord rec = (GridRecord) v.getTag();

                        // Checked again at click time because the listener may have been cleared
                        // since the row was built.
                        if(m_cOnRecordClickedListener != null)
                            m_cOnRecordClickedListener.onRecordClicked(rec);
                    }
                });
                layoutRow.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
                {
                    public void onCreateContextMenu(ContextMenu menu, View v, final ContextMenuInfo menuInfo)
                    {
                        GridRecord rec = (GridRecord) v.getTag();

                        if(m_cOnRecordClickedListener != null)
                            m_cOnRecordClickedListener.onCreateContextMenu(rec, menu, v, menuInfo);
                    }
                });
            }
        }
        
        // Make sure the font is changed if necessary
        BaseActivity.updateAllFonts(m_layoutData);
    }
    
    /**
     * Whole hours get a short form: 14:00 is "14" in 24-hour mode, and 2:00 PM becomes "2" plus
     * the marker's first letter in lower case, "2p". Any other minute uses the app's full time
     * format.
     */
    protected String getTimeString(long lTimeMs)
    {
        String sTime = null;
        ClxSimpleDateFormat dateFormat24 = new ClxSimpleDateFormat("H");
        ClxSimpleDateFormat dateFormat12 = new ClxSimpleDateFormat("h");
        ClxSimpleDateFormat dateFormatAm = new ClxSimpleDateFormat("a");
        ClxSimpleDateFormat dateFormat12Am = ClxSimpleDateFormat.getTimeFormat(getContext());
        boolean b24 = App.is24Hour();
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(lTimeMs);
        if(cal.get(Calendar.MINUTE) == 0)
        {
           if(b24)
           {
               sTime = dateFormat24.format(cal.getTime());
           }
           else
           {
               // Shorten the AM/PM marker to a single lowercase letter
               String sAm = dateFormatAm.format(cal.getTime());
               // Trims markers longer than one character; a one-letter marker is kept as is.
               if(sAm.length()>1)
                   sAm = sAm.substring(0, 1);
               sAm = sAm.toLowerCase();

               sTime = dateFormat12.format(cal.getTime());
               sTime += sAm;
           }
        }
        else
        {
            sTime = dateFormat12Am.format(cal.getTime());
        }

        return sTime;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // The rebuild is posted rather than run here, so the view tree is not changed during the
        // size pass; a height of zero skips it.
        if(h > 0)
        {
            // Rebuild the rows on a later pass of the message loop
            m_handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    fillData();
                }
            });
        }
    }

    /**
     * Rebuilds at once so the new text sizes take effect.
     */
    public void setDisplaySize(int iDisplaySize)
    {
        m_iDisplaySize = iDisplaySize;
        fillData();
    }

    /**
     * Builds the row's second line. For a timed event on one day only the times show: 9:00 to
     * 10:00 in 12-hour mode gives "9a - 10a". A one-day all-day event gives just the all-day
     * string. A multi-day all-day event gives two GMT-formatted dates joined by " - ", and a
     * multi-day timed event puts each date before its time.
     */
    private String getDateTimeString(GridRecord rec)
    {
        // Same-day status comes from EventViewInfo.isOnSameDay and decides whether dates are shown
        // at all.
        boolean bSameDay = EventViewInfo.isOnSameDay(rec.StartTime, rec.EndTime);
        String sStartDay = null;
        String sEndDay = null;
        String sTime = "";
        
        ClxSimpleDateFormat dateFormatShort = ClxSimpleDateFormat.getShortDateFormat(getContext());
        ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getShortDateFormat(getContext());
        ClxSimpleDateFormat dateFormatTime = ClxSimpleDateFormat.getTimeFormat(getContext());
        
        // For all-day events we always want to use the UTC time
        dateFormatShort.setTimeZone(TimeZone.getTimeZone("GMT"));

        try
        {
            if(rec.StartTime > 0)
            {
                // For timed events on one day the date is left out, because the column header
                // already shows the day.
                if(bSameDay == true && rec.Allday == false)
                    sStartDay = "";
                else
                {
                    if(rec.Allday)
                    {
                        if(bSameDay == true)
                            sStartDay = getContext().getString(R.string.all_day);
                        else
                            sStartDay = dateFormatShort.format(rec.StartTime);
                    }
                    else
                        sStartDay = dateFormat.format(rec.StartTime);
                }
                if(rec.Allday == false)
                {
                    sTime = getTimeString(rec.StartTime);
                    // A space is added only when a date precedes the time.
                    if(sStartDay.length() > 0)
                        sStartDay += " ";
                    sStartDay += sTime;
                }
            }
            else
                sStartDay = "";

            if(rec.EndTime > 0)
            {
                if(bSameDay == true && rec.Allday == false)
                    sEndDay = "";
                else
                {
                    if(rec.Allday)
                        sEndDay = dateFormatShort.format(rec.EndTime);
                    else
                        sEndDay = dateFormat.format(rec.EndTime);
                }
                if(rec.Allday == false)
                {
                    sTime = getTimeString(rec.EndTime);
                    if(sEndDay.length() > 0)
                        sEndDay += " ";

                    sEndDay += sTime;
                }
            }
            else
                sEndDay = "";
    
            // With both ends set, a one-day all-day event shows only its start text; every other
            // case joins start and end.
            if(rec.StartTime > 0 && rec.EndTime > 0)
            {
                if(rec.Allday == false || bSameDay == false)
                    return sStartDay + " - " + sEndDay;
                else
                    return sStartDay;
            }
            else
            {
                // With one end missing, only the other end is shown; with both at zero the result
                // is "".
                if(rec.StartTime > 0)
                    return sStartDay;
                return sEndDay;
            }
        }
        catch(Exception ex)
        {
            // On any formatting failure the method returns null.
            Log.e(TAG, "getDateTimeString()", ex);
            return null;
        }
    }

    /**
     * Picks black recurrence icons for the white theme and white ones otherwise; an alarm alone
     * uses one icon for both. With neither flag set the result is null and fillData adds no icon.
     */
    private Drawable getRecurringAlarmIcon(GridRecord rec)
    {
        Drawable icon = null;

        if(m_iThemeID == R.style.CLTheme_White)
        {
            if(rec.Alarmed == true && rec.Recurring == true)
                icon = getContext().getResources().getDrawable(R.drawable.recur28black_alarm);
            else if(rec.Alarmed == true && rec.Recurring == false)
                icon =getContext().getResources().getDrawable(R.drawable.alarm28);
            else if(rec.Alarmed == false && rec.Recurring == true)
                icon = getContext().getResources().getDrawable(R.drawable.recur28black);
        }
        else
        {
            if(rec.Alarmed == true && rec.Recurring == true)
                icon = getContext().getResources().getDrawable(R.drawable.recur28white_alarm);
            else if(rec.Alarmed == true && rec.Recurring == false)
                icon =getContext().getResources().getDrawable(R.drawable.alarm28);
            else if(rec.Alarmed == false && rec.Recurring == true)
                icon =getContext().getResources().getDrawable(R.drawable.recur28white);
        }

        return icon;
    }

    /**
     * The guard matters during initialize, when setDate runs before the ScrollView exists.
     */
    protected void updateBackground()
    {
        // Sanity check
        if(getChildCount() == 0)
            return;

        App.getPrefLong(getContext(), "weekendColorThemeBlack", 2);

        // Today paints the whole view with the today selector and does not change the ScrollView.
        // Any other day gets the theme's day border on this view, with a weekend or plain selector
        // on the ScrollView.
        if(m_iThemeID == R.style.CLTheme_White)
        {
            if(m_bIsToday)
            {
                setBackgroundDrawable(App.Colors.getDrawableCalendarTodayBackgroundSelector(getContext()));
            }
            else if(m_bIsWeekend)
            {
                setBackgroundDrawableForView(m_scrollView, App.Colors.getDrawableCalendarWeekendBackgroundSelector(getContext()));
            }
            else
            {
                m_scrollView.setBackgroundResource(R.drawable.border_weekgrid_themewhite_selector);
            }

            if(m_bIsToday == false)
                setBackgroundResource(R.drawable.border_weekgrid_themewhite_day);
        }
        else
        {
            if(m_bIsToday)
            {
                setBackgroundDrawable(App.Colors.getDrawableCalendarTodayBackgroundSelector(getContext()));
            }
            else if(m_bIsWeekend)
            {
                setBackgroundDrawableForView(m_scrollView, App.Colors.getDrawableCalendarWeekendBackgroundSelector(getContext()));
            }
            else
            {
                m_scrollView.setBackgroundResource(R.drawable.border_weekgrid_themeblack_selector);
            }

            if(m_bIsToday == false)
                setBackgroundResource(R.drawable.border_weekgrid_themeblack_day);
        }
    }

    /**
     * Chooses setBackground on API 16 and above and setBackgroundDrawable below it.
     */
    protected void setBackgroundDrawableForView(View view, Drawable cDrawable)
    {
        if(App.GetSdkVersion() >= 16)
            setBackgroundDrawableForView16(view, cDrawable);
        else
            view.setBackgroundDrawable(cDrawable);
    }

    /**
     * The lint check is suppressed because this method is only called after the SDK level has been
     * checked.
     */
    @SuppressLint("NewApi")
    protected void setBackgroundDrawableForView16(View view, Drawable cDrawable)
    {
        view.setBackground(cDrawable);
    }

    /**
     * The listener goes on m_layoutData, the rows' container, not on this view or the title.
     * m_layoutData is built in the constructor, so it is already set.
     */
    public void setOnDayClickListener(OnClickListener listener)
    {
        m_layoutData.setOnClickListener(listener);
    }

    /**
     * Display size DISPLAYSIZE_BUSINESS gives 15sp, DISPLAYSIZE_DELIGHTFUL gives 18sp and DISPLAYSIZE_TYPEA gives 12sp. Any other value falls back to
     * 18sp.
     */
    protected int getDataTextHeightSP()
    {
        int iTextSize = 18;

        if(m_iDisplaySize == DisplaySize.DISPLAYSIZE_BUSINESS)
            iTextSize = 15;
        else if(m_iDisplaySize == DisplaySize.DISPLAYSIZE_DELIGHTFUL)
            iTextSize = 18;
        else if(m_iDisplaySize == DisplaySize.DISPLAYSIZE_TYPEA)
            iTextSize = 12;

        return iTextSize;
    }

    /**
     * Second-line sizes are 10sp, 14sp and 8sp for display sizes DISPLAYSIZE_BUSINESS, DISPLAYSIZE_DELIGHTFUL and DISPLAYSIZE_TYPEA. Any other value gives
     * 18sp.
     */
    protected int getDataTextSmallHeightSP()
    {
        int iTextSize = 18;

        if(m_iDisplaySize == DisplaySize.DISPLAYSIZE_BUSINESS)
            iTextSize = 10;
        else if(m_iDisplaySize == DisplaySize.DISPLAYSIZE_DELIGHTFUL)
            iTextSize = 14;
        else if(m_iDisplaySize == DisplaySize.DISPLAYSIZE_TYPEA)
            iTextSize = 8;

        return iTextSize;
    }

    /**
     * Returns the internal Calendar itself, so changing it shifts the shown day without updating
     * the title or the today and weekend flags.
     */
    public Calendar getDate()
    {
        return m_calDay;
    }

    /**
     * Row limit for fillData; 9999 in effect means no limit. Subclasses may override it, and
     * values of 0 or less are treated as 1.
     */
    protected int getMaxDataEntriesForDisplay()
    {
        return 9999;
    }

    protected void onDayClicked()
    {
    }

    /**
     * Set this before setData so that the rows are built with click handling.
     */
    public void setOnRecordClickedListener(OnRecordClickedListener cListener)
    {
        m_cOnRecordClickedListener = cListener;
    }

    /**
     * Only stores the theme; it takes effect at the next setDate (for backgrounds) or the next
     * rebuild (for text colours and icons).
     */
    public void setThemeID(int iThemeID)
    {
        m_iThemeID = iThemeID;
    }
}
