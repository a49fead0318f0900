/*
 * Shows a dialog with a grid of twelve years around a selected year and records the year the user
 * taps. onCreate builds the grid, the header and the buttons. onStart creates a fresh result, so
 * getResult returns null until the dialog has started, then reports Result false until a year is
 * picked. The selected year is the state that every method shares: the range always runs from the
 * selected year minus 5 to the selected year plus 6, and the arrow buttons move it by 12, so pages
 * neither overlap nor skip years. Picking a cell or the today button fills in the result and
 * dismisses the dialog.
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

public class YearPickerDialog extends Dialog
{
	public static final String TAG = "YearPickerDialog";
	
	private YearPickerResult 	m_result 			= null;
	/**
	 * -1 means no year was supplied through setSelectedDate, and onCreate then uses the current
	 * year. This value is also the centre of the visible page, not only the picked year.
	 */
	private int 				m_iSelectedYear 	= -1;
	
	/**
	 * Read only by the adapter, to choose black or white text for cells other than the current
	 * year.
	 */
	private int 				m_iThemeID 			= R.style.CLTheme_White;
	
	/**
	 * Filled in by onYearSelected; Result stays false if the dialog is dismissed without a pick.
	 */
	public static class YearPickerResult
	{
		public boolean 	Result 			= false;
		public int 		Year 	= 0;
	}
	
	/**
	 * One grid cell: the numeric year, which the adapter returns as the item id, and its display
	 * text.
	 */
	private static class GridYear
	{
		public int 		Year 	= 0;
		public String 	Name		= null;
	}
	
	public YearPickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}

	public YearPickerDialog(Context context, int theme)
	{
		super(context, theme);
	}

	public YearPickerDialog(Context context)
	{
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setContentView(R.layout.year_picker_dialog);
		
		// If a selected date was not specified, then use today's date
		if (m_iSelectedYear == -1)
		{
			Calendar cal = Calendar.getInstance();
			
			m_iSelectedYear = cal.get(Calendar.YEAR);
		}
		
		// Use white text on a dark header background, black text otherwise.
		TextView tvYearRange = ((TextView)findViewById(R.id.textViewYearRange));
		{
			int iTextColor = Color.BLACK;
			if (ColorSettings.isColorDark(App.Colors.ColorDayHeaderBackground) == true)
				iTextColor = Color.WHITE;
			
			tvYearRange.setTextColor(iTextColor);
		}
				
		
		updateYearRangeText();
		
		GridView gv = (GridView)findViewById(R.id.gridViewYears);
		{
			gv.setAdapter(createGridYearAdapter());
			// Twelve years fill 3 columns by 4 rows in portrait and 4 columns by 3 rows in
			// landscape.
			gv.setNumColumns(App.isLandscape(getContext()) ? 4 : 3);
			
			gv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					// The adapter's item id is the year itself, so the id is passed on directly as
					// the selection.
					onYearSelected(id);
				}
			});
		}
				
		findViewById(R.id.imageViewPrevious).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				onPreviousYears();
			}
		});
		
		findViewById(R.id.imageViewNext).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				onNextYears();
			}
		});
		
		findViewById(R.id.buttonToday).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				onToday();
			}
		});
		
		BaseActivity.updateFont(((Button)findViewById(R.id.buttonToday)));
		BaseActivity.updateFont(((TextView)findViewById(R.id.textViewYearRange)));
		
		(findViewById(R.id.linearLayoutYearRange)).setBackgroundColor(App.Colors.ColorDayHeaderBackground);
	}

	@Override
    protected void onStart() 
	{
		super.onStart();

		// A new result on each start means a reused dialog does not report a pick from an earlier
		// showing.
		m_result = new YearPickerResult();
		
		updateYearRangeText();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	protected GridYearAdapter createGridYearAdapter()
	{
		return new GridYearAdapter(getGridYears());
	}

	/**
	 * Builds one entry per year from getYearRangeMin to getYearRangeMax inclusive; with 2020
	 * selected that is 2015 through 2026, twelve entries. Month, day and time are fixed once, so
	 * each entry differs only in its year before it is formatted with the yyyy pattern.
	 */
	private ArrayList<GridYear> getGridYears()
	{
		ArrayList<GridYear> arrayElements = new ArrayList<GridYear>();
		
		GridYear 				element 			= null;
		
		Calendar 		dCal 					= Calendar.getInstance();
		ClxSimpleDateFormat 	dtFmt 				= new ClxSimpleDateFormat("yyyy");
		
		dCal.set(Calendar.YEAR, 2016);
		dCal.set(Calendar.MONTH, Calendar.JANUARY);
		dCal.set(Calendar.DAY_OF_MONTH, 1);
		dCal.set(Calendar.HOUR_OF_DAY, 0);
		dCal.set(Calendar.MINUTE, 0);
		dCal.set(Calendar.SECOND, 0);
		dCal.set(Calendar.MILLISECOND, 0);	
		
		for (int iYear = getYearRangeMin(); iYear <= getYearRangeMax(); iYear++)
		{
			element = new GridYear();
			
			element.Year = iYear;
			
			dCal.set(Calendar.YEAR, iYear);
			
			element.Name = dtFmt.format(dCal); 

			arrayElements.add(element);
		}
		
		return arrayElements;
	}

	private void onYearSelected(long lYear)
	{
		// Moves the selection to the picked year before dismissing; m_result must already exist,
		// which onStart ensures.
		m_iSelectedYear = (int)lYear;
		
		m_result.Result = true;
		m_result.Year = m_iSelectedYear;
		
		dismiss();
	}
	
	/**
	 * The header shows the first and last year of the current page, for example 2015 - 2026 when
	 * 2020 is selected.
	 */
	private void updateYearRangeText()
	{
		ClxSimpleDateFormat 		dtFmt 			= new ClxSimpleDateFormat("yyyy");
		Calendar 			dCalMin 		= Calendar.getInstance();
		Calendar 			dCalMax 		= Calendar.getInstance();
		
		dCalMin.set(Calendar.YEAR, getYearRangeMin());
		dCalMax.set(Calendar.YEAR, getYearRangeMax());
		
		((TextView)findViewById(R.id.textViewYearRange)).setText(dtFmt.format(dCalMin) + " - " + dtFmt.format(dCalMax));
	}
	
	private void onPreviousYears()
	{
		// Twelve matches the page size, so with 2020 selected the page 2015-2026 becomes
		// 2003-2014.
		m_iSelectedYear -= 12;
		
		// Both the grid and the header must be refreshed, because each works out its range from
		// the selected year on its own.
		refreshGrid();
		
		updateYearRangeText();
	}
	
	private void onNextYears()
	{
		m_iSelectedYear += 12;
		
		refreshGrid();
		
		updateYearRangeText();
	}
	
	private void onToday()
	{
		Calendar dCal = Calendar.getInstance();
		// The current year is chosen and the dialog closes at once, even when that year is not on
		// the visible page.
		m_iSelectedYear = dCal.get(Calendar.YEAR);

		onYearSelected(m_iSelectedYear);
	}

	private void refreshGrid()
	{
		((GridYearAdapter)((GridView)findViewById(R.id.gridViewYears)).getAdapter()).setYears(getGridYears());
		((BaseAdapter)((GridView)findViewById(R.id.gridViewYears)).getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Together with getYearRangeMin this gives 12 years: 5 before the selected year and 6 after
	 * it.
	 */
	private int getYearRangeMax()
	{
		return m_iSelectedYear + 6;
	}
	
	private int getYearRangeMin()
	{
		return m_iSelectedYear - 5;
	}
	
	public YearPickerResult getResult() { return m_result; }
	
	/**
	 * The grid uses this only if it is called before onCreate runs; onStart refreshes just the
	 * header text.
	 */
	public void 	setSelectedDate(int iSelectedYear) 	{ m_iSelectedYear = iSelectedYear; }
	
	public void setThemeID(int iThemeID) { m_iThemeID = iThemeID; }
	
	/**
	 * Feeds GridYear entries to the GridView and highlights the current year, which is read once
	 * when the adapter is constructed.
	 */
	private class GridYearAdapter extends BaseAdapter
	{
		private ArrayList<GridYear> 	m_arrayYears 		= null;
		private int 			m_iTodayYear 		= 0;
		private ClxSimpleDateFormat 		m_dtFmt 			= new ClxSimpleDateFormat("yyyy");
		
		public GridYearAdapter(ArrayList<GridYear> arrayYears)
		{
			m_arrayYears = arrayYears;
			
			Calendar dCal = Calendar.getInstance();
			
			m_iTodayYear = dCal.get(Calendar.YEAR);
		}
		
		public int getCount() 		
		{
			if (m_arrayYears != null)
				return m_arrayYears.size();
			
			return 0;
		}
		
		public Object getItem(int position) 
		{
			if (m_arrayYears != null && position >= 0 && position < m_arrayYears.size())
				return m_arrayYears.get(position);
			
			return null;
		}
		
		/**
		 * Returns the year as the id, which onItemClick passes to onYearSelected; a position out
		 * of range gives 0.
		 */
		public long getItemId(int position) 
		{
			GridYear year = (GridYear)getItem(position);

			if (year != null)
				return year.Year;
			
			return 0;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			GridYear 	foo 	= (GridYear)getItem(position);
			View 	v 		= null;
			
			// The font is applied only when a view is inflated; recycled views keep the font they
			// already have.
			if (convertView == null)
			{
				v = View.inflate(getContext(), R.layout.year_picker_year_entry, null);
				
				BaseActivity.updateFont(((TextView)v.findViewById(R.id.textViewYear)));
			}
			else
				v = convertView;

			// If the date represented by this table item is today's date, then change the 
			// background color to make it stand out
			if (foo.Year == m_iTodayYear)
			{
				// Current-year cell: the background comes from the colour settings, and the text
				// colour is chosen to contrast with the today background.
				v.setBackgroundDrawable(App.Colors.getDrawableCalendarTodayBackgroundSelector(getContext()));

				int iTextColor = Color.BLACK;
				if (ColorSettings.isColorDark(App.Colors.ColorTodayBackground) == true)
					iTextColor = Color.WHITE;
				
				((TextView)v.findViewById(R.id.textViewYear)).setTextColor(iTextColor);
			}
			else
			{
				// Both branches set the background and the text colour, so a recycled view that
				// once showed the current year is fully reset.
				v.setBackgroundResource(R.drawable.border_weekday_themewhite_selector);

				int iTextColor = Color.BLACK;
				if (BaseActivity.isThemeBlack(m_iThemeID) == true)
					iTextColor = Color.WHITE;
				
				((TextView)v.findViewById(R.id.textViewYear)).setTextColor(iTextColor);
			}		
			
			((TextView)v.findViewById(R.id.textViewYear)).setText(foo.Name);
			
			return v;
		}
		
		/**
		 * Callers must follow this with notifyDataSetChanged, as refreshGrid does.
		 */
		public void setYears(ArrayList<GridYear> arr)
		{
			m_arrayYears = arr;
		}
	}
}
