/*
 * Shows a modal grid of the twelve month names under a year header. The user can page the year
 * back and forward or pick one from a nested year list, and the dialog closes as soon as a month
 * cell or the Today button is tapped. The selected year and month live in instance fields that the
 * grid adapter reads while drawing cells, so each year change is followed by refreshGrid and
 * updateYearText to redraw the highlight and the header. Callers set the date and theme before
 * show, then read getResult from a dismiss listener.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class MonthPickerDialog extends Dialog
{
    @SuppressWarnings("unused")
    public final static String TAG = "MonthPickerDialog";

    /**
     * Created anew in onStart and filled only by onMonthSelected, so it is null until the dialog
     * has started and keeps Result false when the dialog is dismissed without a month choice.
     */
    private MonthPickerResult m_result = null;

    /**
     * -1 means unset, and onCreate then fills the field from the current date. Month is zero-based
     * as in Calendar, so 0 is January and 11 is December.
     */
    private int m_iSelectedMonth = -1;
    private int m_iSelectedYear = -1;

    /**
     * Passed on to the nested year picker and read by the adapter to choose black or white text
     * for ordinary month cells.
     */
    private int m_iThemeID = R.style.CLTheme_White;

    /**
     * Result information that can be used by a callback
     */
    public static class MonthPickerResult
    {
        /**
         * True only after a month cell or Today was tapped; Month is zero-based like
         * Calendar.MONTH.
         */
        public boolean Result = false;

        public int Month = 0;
        public int Year = 0;
    }

    public MonthPickerDialog(Context context)
    {
        super(context);
    }

    public MonthPickerDialog(Context context, int theme)
    {
        super(context, theme);
    }

    public MonthPickerDialog(Context context, boolean cancelable, OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.month_picker_dialog);

        // If either value is still -1, both are replaced, so a date with only one part set falls
        // back entirely to today.
        if(m_iSelectedMonth == -1 || m_iSelectedYear == -1)
        {
            Calendar cal = Calendar.getInstance();
            m_iSelectedMonth = cal.get(Calendar.MONTH);
            m_iSelectedYear = cal.get(Calendar.YEAR);
        }

        TextView text = (TextView)findViewById(R.id.textViewYear);
        int iColorText = Color.WHITE;
        // The header text color is picked against the header background: black on a light
        // background, white on a dark one.
        if(!ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground))
            iColorText = Color.BLACK;
        text.setTextColor(iColorText);
        
        updateYearText();

        GridView grid = (GridView)findViewById(R.id.gridViewMonths);
        grid.setAdapter(createGridMonthAdapter());
        // Twelve cells fill a 4x3 grid in landscape and a 3x4 grid in portrait.
        if(App.isLandscape(getContext()))
            grid.setNumColumns(4);
        else
            grid.setNumColumns(3);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The id comes from GridMonthAdapter.getItemId, which returns the zero-based month
                // rather than just the cell position.
                onMonthSelected(id);
            }
        });
        
        findViewById(R.id.imageViewPrevious).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onPreviousYear();
            }
        });
       
        findViewById(R.id.imageViewNext).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onNextYear();
            }
        });
       
        findViewById(R.id.buttonToday).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onToday();
            }
        });
       
        findViewById(R.id.textViewYear).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onYearSelection();
            }
        });
       
        //update the fonts
        BaseActivity.updateFont((Button)this.findViewById(R.id.buttonToday));
        BaseActivity.updateFont((TextView)this.findViewById(R.id.textViewYear));
        
        //update the header background color
        View linear = this.findViewById(R.id.linearLayoutYear);
        linear.setBackgroundColor(App.Colors.ColorDayHeaderBackground);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        
        // A fresh result on each showing means an earlier choice never carries over into the next
        // dismissal.
        m_result = new MonthPickerResult();
        
        // Runs again here, after onCreate, so a year set through setSelectedDate between showings
        // appears in the header.
        updateYearText();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
    
    /**
     * One grid cell: the zero-based month number and its abbreviated name made with the MMM
     * pattern.
     */
    private static class GridMonth
    {
        public int    Month = 0;
        public String Name  = null;
    }
    
    protected GridMonthAdapter createGridMonthAdapter()
    {
        ArrayList<GridMonth> arrayMonths = new ArrayList<GridMonth>();
        GridMonth arrayMonth = null;
        
        // Day 1 is set before the loop so that changing only the month never rolls the date over;
        // with a day of 31, setting February would move the date into March and repeat a name.
        Calendar calSystem = Calendar.getInstance();
        ClxSimpleDateFormat simpleDateFormat = new ClxSimpleDateFormat("MMM");
        // The year is fixed because only the month name is formatted.
        calSystem.set(Calendar.YEAR, 2016);
        calSystem.set(Calendar.MONTH, Calendar.JANUARY);
        calSystem.set(Calendar.DAY_OF_MONTH, 1);
        calSystem.set(Calendar.HOUR_OF_DAY, 0);
        calSystem.set(Calendar.MINUTE, 0);
        calSystem.set(Calendar.SECOND, 0);
        calSystem.set(Calendar.MILLISECOND, 0);            
        for(int iMonth=0; iMonth<12; iMonth++)
        {
            arrayMonth = new GridMonth();
            arrayMonth.Month = iMonth;
            
            // Each pass overwrites only the month, so iterations 0 to 11 give the January to
            // December names in order.
            calSystem.set(Calendar.MONTH, arrayMonth.Month);
            arrayMonth.Name = simpleDateFormat.format(calSystem);

            arrayMonths.add(arrayMonth);
        }
 
        return new GridMonthAdapter(arrayMonths);
    }
    
    private void onMonthSelected(long id)
    {
        // Because the id is the zero-based month from getItemId, position 0 selects January.
        m_iSelectedMonth = (int)id;
        m_result.Result = true;
        m_result.Month  = m_iSelectedMonth;
        m_result.Year   = m_iSelectedYear;
        // Dismissing fires the caller's dismiss listener, which can now read the filled result.
        dismiss();
    }
    
    private void updateYearText()
    {
        ClxSimpleDateFormat simpleDateFormat = new ClxSimpleDateFormat("yyyy");
        Calendar calSystem = Calendar.getInstance();
        calSystem.set(Calendar.YEAR, m_iSelectedYear);
        ((TextView)findViewById(R.id.textViewYear)).setText(simpleDateFormat.format(calSystem));
    }

    private void onPreviousYear()
    {
        // The grid is redrawn so that the today highlight appears only when the new year equals
        // the current year.
        m_iSelectedYear--;
        refreshGrid();
        updateYearText();
    }

    private void onNextYear()
    {
        m_iSelectedYear++;
        refreshGrid();
        updateYearText();
    }

    private void onToday()
    {
        Calendar calSystem = Calendar.getInstance();
        m_iSelectedYear    = calSystem.get(Calendar.YEAR);
        m_iSelectedMonth   = calSystem.get(Calendar.MONTH);
        // Selects the current month in the current year and closes at once, so Today both moves to
        // the date and confirms it.
        onMonthSelected(m_iSelectedMonth);
    }
    
    private void refreshGrid()
    {
        GridView grid = (GridView)findViewById(R.id.gridViewMonths);
        BaseAdapter adapter = (BaseAdapter)grid.getAdapter();
        // The data is unchanged; this only makes getView run again so the cells recompute the
        // today highlight for the new selected year.
        adapter.notifyDataSetChanged();
    }

    /**
     * Prompt the user with a modal list of years
     */
    private void onYearSelection()
    {       
        YearPickerDialog dialog = new YearPickerDialog(this.getContext());
        
        // The nested picker starts at the year shown here and uses the same theme.
        dialog.setSelectedDate(m_iSelectedYear);
        dialog.setThemeID(m_iThemeID);
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                YearPickerDialog.YearPickerResult result = ((YearPickerDialog)dialog).getResult();          
                // Only a confirmed choice changes the year, so cancelling the year list leaves
                // this dialog as it was.
                if(result != null && result.Result)
                {
                    m_iSelectedYear = result.Year;
                    
                    //update the parent dialog
                    refreshGrid();
                    updateYearText();
                }
            }
        });
        
        dialog.show();
    }


    /**
     * Draws the month cells. The current year and month are captured once at construction and are
     * not updated while the dialog is open.
     */
    private class GridMonthAdapter extends BaseAdapter
    {
        private ArrayList<GridMonth> m_arrayMonths = null;
        private int m_iTodayYear = 0;
        private int m_iTodayMonth = 0;
        
        public GridMonthAdapter(ArrayList<GridMonth> arrayMonths)
        {
            m_arrayMonths = arrayMonths;
            
            Calendar cal = Calendar.getInstance();
            
            m_iTodayYear = cal.get(Calendar.YEAR);
            m_iTodayMonth = cal.get(Calendar.MONTH);
        }

        @Override
        public int getCount()
        {
            if(m_arrayMonths != null)
                return m_arrayMonths.size();
            
            return 0;
        }
        
        @Override
        public Object getItem(int position)
        {
            if(m_arrayMonths != null && position >= 0 && position < m_arrayMonths.size())
                return m_arrayMonths.get(position);
            
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // getItem returns null outside the list range, so an invalid position yields -1.
            GridMonth gridMonth = (GridMonth)getItem(position);
            if(gridMonth != null)
                return gridMonth.Month;
            
            return -1;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Cells are recycled through convertView. The font is applied only when a new view is
            // inflated, while the background and text color are set on every call because a reused
            // view may have been the today cell.
            GridMonth gridMonth = (GridMonth)getItem(position);

            if(convertView == null)
            {
                convertView = View.inflate(MonthPickerDialog.this.getContext(), R.layout.month_picker_month_entry, null);
                BaseActivity.updateFont((TextView)convertView.findViewById(R.id.textViewMonthName));   
            }
            
            int iThemeID = MonthPickerDialog.this.m_iThemeID;
           
            int iColorText = Color.WHITE;
            // Ordinary cells get white text under a black theme and black text otherwise.
            if(!BaseActivity.isThemeBlack(iThemeID))
                iColorText = Color.BLACK;
            
            // The highlight needs the month to match today's and the selected year to equal
            // today's year; the same month one year earlier is drawn plain.
            if(gridMonth.Month == m_iTodayMonth && MonthPickerDialog.this.m_iSelectedYear == m_iTodayYear)
            {
                convertView.setBackgroundDrawable(App.Colors.getDrawableCalendarTodayBackgroundSelector(MonthPickerDialog.this.getContext()));
                iColorText = Color.WHITE;
                // Today's text color is chosen against the today background: black if that color
                // is light, white if it is dark.
                if(!ColorSettings.isColorDark(App.Colors.ColorTodayBackground))
                    iColorText = Color.BLACK;
                ((TextView)convertView.findViewById(R.id.textViewMonthName)).setTextColor(iColorText);   
            }
            else
            {
                convertView.setBackgroundResource(R.drawable.border_weekday_themewhite_selector);
                ((TextView)convertView.findViewById(R.id.textViewMonthName)).setTextColor(iColorText);
            }

            ((TextView)convertView.findViewById(R.id.textViewMonthName)).setText(gridMonth.Name);

            return convertView;
        }
    }
    
    /**
     * Get the result information
     * @return the result after being dismissed
     */
    public MonthPickerResult getResult()
    {
        // Null before the dialog has started; after that, Result stays false unless a month was
        // chosen.
        return m_result;
    }

    /**
     * Sets the selected year and month that are shown when the dialog first appears
     * @param iYear
     * @param iMonth
     */
    public void setSelectedDate(int iYear, int iMonth)
    {
        // Month is zero-based like Calendar.MONTH. Values set before the first show stop onCreate
        // from putting in the current date.
        m_iSelectedYear  = iYear;
        m_iSelectedMonth = iMonth;
    }

    public void setThemeID(int iThemeID)
    {
        // Has to be set before the grid draws to affect cell text colors, and is also forwarded to
        // the year picker.
        m_iThemeID = iThemeID;
    }
}
