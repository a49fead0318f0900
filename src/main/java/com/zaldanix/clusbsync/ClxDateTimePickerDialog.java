/*
 * Shows a dialog for picking a start and end date and time, with an all-day switch, quick duration
 * buttons, a day-offset mode and highlighting of busy hours and minutes. Each side's choice lives
 * in separate year, month, day, hour and minute fields. toTime converts those fields to and from
 * epoch milliseconds, so most edits go from fields to milliseconds, adjust, then go back to
 * fields. Callers configure the dialog with one of the initialize overloads and the setters before
 * showing it; onStart then calls loadTime to fill the views. Taps on the hour and minute lists
 * edit whichever time button is selected, and onChangeDateTime keeps the end from falling before
 * the start.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class ClxDateTimePickerDialog extends Dialog {
	public static final String TAG = "ClxDateTimePickerDialog";
	/**
	 * Only one of the two listeners is notified in onStop, and this one takes precedence when both
	 * are set.
	 */
	protected OnDateTimeSelectedListener m_cOnDateTimeSelectedListener = null;
	protected OnDateTimeOffsetSelectedListener m_cOnDateTimeOffsetSelectedListener = null;
	
	/**
	 * View id of the date text view the date picker is editing; the picker callback routes its
	 * result by comparing this against the start and end date ids.
	 */
	protected int m_iDateID = 0;
	/**
	 * Days before the event chosen in offset mode, or DAY_OFFSET_NONE; it is read from the spinner
	 * item id and passed to the offset listener.
	 */
	protected int m_iDayOffset = 0;
	/**
	 * A start or end year of zero means the dialog was never initialized with times; loadTime then
	 * fills both sides with a default slot, except in day-offset mode.
	 */
	protected int m_iStartYear = 0;
	/**
	 * Months here and in m_iEndMonth are Calendar months counted from zero, as written by toTime
	 * and loadTime.
	 */
	protected int m_iStartMonth = 0;
	protected int m_iStartDay = 0;
	protected int m_iStartHour = 0;
	protected int m_iStartMinute = 0;
	protected int m_iEndYear = 0;
	protected int m_iEndMonth = 0;
	protected int m_iEndDay = 0;
	protected int m_iEndHour = 0;
	protected int m_iEndMinute = 0;
	/**
	 * Last end-minus-start span in milliseconds, kept by onChangeDateTime and reused to push the
	 * other side when one side crosses it.
	 */
	protected long m_lLastTimeDifference = 0;
	/**
	 * Visibility switches for parts of the layout, applied in loadTime; day-offset mode hides the
	 * others regardless of these.
	 */
	protected boolean m_bIncludeAllday = true;
	protected boolean m_bIncludeEndTime = true;
	protected boolean m_bIncludeStartTime = true;
	protected boolean m_bIncludeDayOffset = false;
	/**
	 * Makes toTime use noon UTC on each date and disables the time controls; the hour and minute
	 * fields are kept, so unchecking all-day restores them.
	 */
	protected boolean m_bAllday = false;
	protected ClxDatePickerDialog m_cDatePickerDialog = null;
	protected DateTimeAdapter m_cAdapterHours = null;
	protected DateTimeAdapter m_cAdapterMinutes = null;
	protected String m_sStartDateLabel = null;
	protected String m_sEndDateLabel = null;
	/**
	 * Set only by Cancel and reset in onStart; while true, onStop delivers nothing.
	 */
	protected boolean m_bCanceled = false;
	/**
	 * Step of the minute list in minutes; 60 divided by it gives the number of entries, so it must
	 * be positive, and it is read only in onCreate.
	 */
	protected int m_iTimeInterval = 5;
	/**
	 * Which time button, DATE_START or DATE_END, loadTime selects first.
	 */
	protected int m_iSelectedDate = DATE_START;
	/**
	 * Set once the user picks a date for that side in the date picker; while both flags are false,
	 * picking one date also copies it to the other side.
	 */
	protected boolean m_bStartDayChanged = false;
	protected boolean m_bEndDayChanged = false;
	protected RadioGroup m_radiogroupDuration = null;
	/**
	 * Radio id captured at the end of loadTime; while it is still zero, onRadioDurationChanged
	 * ignores clicks.
	 */
	protected int m_iRadioDurationCheckedID = 0;
	/**
	 * Theme passed to the nested date picker and used by DateTimeAdapter to choose text and busy
	 * colors.
	 */
	protected int m_iThemeID = R.style.CLTheme_White_Dialog;
	protected boolean m_bShowDatePickerOnLaunch = false;
	protected boolean m_bDateEditable = true;
	protected OnGetConflictsCallback m_cGetConflictsCallback = null;
	/**
	 * Busy items for the day in m_lConflictDate, holding whatever the conflicts callback last
	 * returned, possibly null.
	 */
	protected ArrayList<DateTimePickerConflict> m_arrayConflicts = null;
	/**
	 * Local midnight of the day whose conflicts are cached; zero means none have been fetched yet.
	 */
	protected long m_lConflictDate = 0;
	
    public static final int DATE_START = 0;
    public static final int DATE_END   = 1;
	/**
	 * Spinner id for no offset; choosing it disables the hour and minute lists. It lies far
	 * outside the 0 to 7 range of real offsets.
	 */
	public static int DAY_OFFSET_NONE  = -10000;

    public interface OnDateTimeSelectedListener {
        /**
         * Receives epoch milliseconds; for all-day results both times are noon UTC on the chosen
         * dates.
         */
        void onDateTimeSelected(long StartTime, long EndTime, boolean allday);
    }
    
    public interface OnDateTimeOffsetSelectedListener {
        /**
         * Receives the offset in days plus the start hour and minute, which the lists edit in
         * offset mode.
         */
        void onDateTimeOffsetSelected(int iDayOffset, int iHour, int iMinute);
    }

    public interface OnGetConflictsCallback {
        /**
         * Called with local midnight of the day being shown; the returned items drive the busy
         * highlighting in both lists.
         */
        ArrayList<DateTimePickerConflict> onGetConflicts(long lDeviceDate);
    }

    /**
     * One busy item; StartTime and EndTime are epoch milliseconds, read by updateConflictHours and
     * updateConflictMinutes.
     */
    public static class DateTimePickerConflict {
    	public String Subject = null;
    	public long StartTime = 0;
    	public long EndTime = 0;    	
    }

    protected static class Hour extends GenericOptionList.GenericOption {
    	public Hour(int lID, String sName)  {
    		super(lID, sName);
    	}

    	/**
    	 * Builds 24 options with ids 0 to 23, so an option's list position equals its hour. Labels
    	 * come from formatting today's calendar at that hour in a 12 or 24 hour pattern, so hour
    	 * 13 shows as 1 with the AM/PM marker, or as 13.
    	 */
    	static public Hour[] getAll(Context cContext) {
    		Hour[] cArray = new Hour[24];
    		long    lTime = 0;
    		Calendar cCalendar = Calendar.getInstance();
    		ClxSimpleDateFormat cSimpleDateFormat = null;
    		
    		if(!App.is24Hour())
    			cSimpleDateFormat = new ClxSimpleDateFormat("h a");
    		else
    			cSimpleDateFormat = new ClxSimpleDateFormat("H");
    		
    		for(int iLoop = 0; iLoop < 24; iLoop++) {
    			cCalendar.set(Calendar.HOUR_OF_DAY, iLoop);
    			lTime = cCalendar.getTimeInMillis();
    			cArray[iLoop] = new Hour(iLoop, cSimpleDateFormat.format(lTime));
    		}
    		
    		return(cArray);
    	}
    }

    protected static class Minute extends GenericOptionList.GenericOption {
    	public Minute(int lID, String sName)  {
    		super(lID, sName);
    	}

    	/**
    	 * Creates 60 / lInterval options whose ids and labels are multiples of the interval. For
    	 * example, 5 gives 12 options 0, 5 up to 55, an interval of 7 gives 8 options ending at
    	 * 49, and zero throws ArithmeticException.
    	 */
    	static public Minute[] getAll(Context cContext, int lInterval) {
    		Minute[] cArray = new Minute[60 / lInterval];
    		
    		for(int iLoop = 0; iLoop < 60 / lInterval; iLoop++) {
    			cArray[iLoop] = new Minute(iLoop * lInterval, Integer.toString(iLoop * lInterval));
    		}
    		
    		return(cArray);
    	}
    }


    /**
     * List adapter shared by the hour and minute lists. It tracks one selected position and an
     * enabled flag for graying, and it shows options whose m_bChecked flag is set as busy. As an
     * inner class it reads the dialog's theme id.
     */
    public class DateTimeAdapter extends BaseAdapter {
        protected GenericOptionList.GenericOption[] m_oOptions = null;
		/**
		 * -1 means no row is selected.
		 */
		protected int       m_iSelectedPos = -1;
		protected boolean   m_bEnabled = true;
		protected Context   m_cContext = null;

        public DateTimeAdapter(Context cContext, GenericOptionList.GenericOption[] oOptions) {
            m_oOptions         = oOptions;
            m_cContext         = cContext;
		}

        public int getCount() {
            return m_oOptions.length;
        }

        public Object getItem(int iPosition) {
            return m_oOptions[iPosition];
        }

        public long getItemId(int iPosition) {
            return iPosition;
        }

        /**
         * Only changes how rows render; callers disable the ListView separately and then refresh.
         */
        public void setEnabled(boolean bEnabled) {
        	m_bEnabled = bEnabled;
        }
        
        /**
         * Colors a row. Selected rows get the highlight background. When the adapter is disabled,
         * text is gray and busy marking is skipped. Otherwise the theme picks white or black text,
         * busy options get the busy text color (except selected rows in the white theme), and
         * unselected busy rows also get the busy background.
         */
        public View getView(int iPosition, View cConvertView, ViewGroup cParent) {
            GenericOptionList.GenericOption oOption = null;
            Object    oAdapterItem = getItem(iPosition);
			if(oAdapterItem != null && oAdapterItem instanceof GenericOptionList.GenericOption)
				oOption = (GenericOptionList.GenericOption)oAdapterItem;

            // Rows are recycled, so the code below always resets both the background and the text
            // color.
            if (cConvertView == null) {
            	cConvertView = View.inflate(m_cContext, R.layout.small_list_item, null);
            }
            
            if(iPosition == m_iSelectedPos) {
            	cConvertView.setBackgroundColor(App.Colors.ColorDejaBlue);
            }
			else
            	cConvertView.setBackgroundColor(0);

			TextView cTextView = (android.widget.TextView) cConvertView.findViewById(R.id.TextView01);
			cTextView.setText(oAdapterItem.toString());

			if(!m_bEnabled)
				cTextView.setTextColor(Color.GRAY);
			else if(m_iThemeID == R.style.CLTheme_White_Dialog) {
				if(iPosition == m_iSelectedPos) {
					cTextView.setTextColor(Color.WHITE);
				} else {
					cTextView.setTextColor(Color.BLACK);
					
					if(oOption != null && oOption.m_bChecked) {
						cTextView.setTextColor(m_cContext.getResources().getColor(R.color.datetimepicker_busy_whitebg_foreground));
						
						if(iPosition != m_iSelectedPos)
			            	cConvertView.setBackgroundColor(m_cContext.getResources().getColor(R.color.datetimepicker_busy_whitebg_background));
					}				
				}
			} else {
				cTextView.setTextColor(Color.WHITE);

				if(oOption != null && oOption.m_bChecked) {
					cTextView.setTextColor(m_cContext.getResources().getColor(R.color.datetimepicker_busy_blackbg_foreground));
					
					if(iPosition != m_iSelectedPos)
		            	cConvertView.setBackgroundColor(m_cContext.getResources().getColor(R.color.datetimepicker_busy_blackbg_background));
				}				
			}
			
            return cConvertView;
        }
        
        /**
         * Selects the first option whose id matches; if none does, for example minute 7 with a 5
         * minute step, the previous selection is kept. The list is refreshed either way.
         */
        public void selectOptionByID(int iID) {
			for(int iLoop = 0, iCount = m_oOptions.length; iLoop < iCount; iLoop++)
			{
				GenericOptionList.GenericOption oTempOption = m_oOptions[iLoop];
				if(oTempOption.m_lID == iID) {
					m_iSelectedPos = iLoop;

					break;
				}
			}
			
			notifyDataSetChanged();
        }
        
        public void selectOptionByPosition(int iPosition) {
			m_iSelectedPos = iPosition;
				
			notifyDataSetChanged();
        }


        /**
         * Returns the selected option's id, or -1 when nothing is selected.
         */
        public int getSelectedID() {
			GenericOptionList.GenericOption oSelectedOption = null;

            if(m_iSelectedPos >= 0)
                oSelectedOption = m_oOptions[m_iSelectedPos];
			
			if(oSelectedOption != null)
				return((int)oSelectedOption.m_lID);
			
			// Not found
			return(-1);
        }

    	/**
    	 * Does not refresh the list; callers follow with notifyDataSetChanged.
    	 */
    	public void clearSelection() {
    		m_iSelectedPos = -1;
    	}
    }

	
	public ClxDateTimePickerDialog(Context context) {
		super(context);
	}

	public ClxDateTimePickerDialog(Context context, int theme) {
		super(context, theme);
		
		// The theme id is remembered so the date picker and the adapters can match it.
		m_iThemeID = theme;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Labels set through the setters before creation win over the string resources.
		if(m_sStartDateLabel == null)
			m_sStartDateLabel = getContext().getString(R.string.field_startdate);
		
		if(m_sEndDateLabel == null)
			m_sEndDateLabel = getContext().getString(R.string.field_enddate);
		
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.datetime_picker);

		m_cDatePickerDialog = new ClxDatePickerDialog(getContext(), m_iThemeID);
		m_cDatePickerDialog.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() {
			@Override
			public void onDateSelected(int iYear, int iMonth, int iDay) {
				// Marks which side the user set explicitly after applying it, so this pick still
				// mirrors to the other side but later picks do not.
				ClxDateTimePickerDialog.this.onDateSelected(m_iDateID, iYear, iMonth, iDay);
				
				if(m_iDateID == R.id.TextViewStartDate)
					m_bStartDayChanged = true;
				else if(m_iDateID == R.id.TextViewEndDate)
					m_bEndDayChanged  = true;
			}
		});
		
		// setup the time list
		m_cAdapterHours = new DateTimeAdapter(getContext(), Hour.getAll(getContext()));
	    ((ListView) findViewById(R.id.ListViewHours)).setAdapter(m_cAdapterHours);
	    ((ListView) findViewById(R.id.ListViewHours)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	  		    m_cAdapterHours.selectOptionByPosition(position);
	  		  	
  		  		if(isStartTimeSelected()) {
  		  			// The current span is captured before the start changes so the end can move by
  		  			// the same amount. For example, 9:00 to 10:00 with hour 11 tapped becomes
  		  			// 11:00 to 12:00.
  		  			long lDifference = toTime(DATE_END) - toTime(DATE_START);
  		  			
  		  			updateStartTimeValues();
  		  			updateStartTimeText();
  		  			
  		  			onChangeDateTime(DATE_START);

  		  			// This overrides whatever onChangeDateTime did to the end, keeping the span
  		  			// fixed even across a day boundary.
  		  			toTime(DATE_END, toTime(DATE_START) + lDifference);

  		  			updateEndTimeText();
  		  			updateEndDateText();
  		  			
  		  			// The minute highlights depend on the hour now shown, so they are recomputed
  		  			// after an hour change.
  		  			updateConflictMinutes();
  		  		} else if(isEndTimeSelected()) {
  		  			updateEndTimeValues();
  		  			updateEndTimeText();

                    onChangeDateTime(DATE_END);

                    updateRadioDuration();
                    updateConflictMinutes();
  		  		}
			}
	    });
	    
		// Built from the interval as it stands now; later setTimeInterval calls do not rebuild
		// this list.
		m_cAdapterMinutes = new DateTimeAdapter(getContext(), Minute.getAll(getContext(), m_iTimeInterval));
	    ((ListView) findViewById(R.id.ListViewMinutes)).setAdapter(m_cAdapterMinutes);
	    ((ListView) findViewById(R.id.ListViewMinutes)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	  		  	m_cAdapterMinutes.selectOptionByPosition(position);

  		  		if(isStartTimeSelected()) {
  		  			// Same span-keeping steps as the hour list; a minute tap stays within the
  		  			// shown hour, so the minute highlights are not recomputed here.
  		  			long lDifference = toTime(DATE_END) - toTime(DATE_START);
  		  			
  		  			updateStartTimeValues();
  		  			updateStartTimeText();

  		  			onChangeDateTime(DATE_START);

  		  			toTime(DATE_END, toTime(DATE_START) + lDifference);

  		  			updateEndTimeText();
  		  			updateEndDateText();
  		  		} else if(isEndTimeSelected()) {
  		  			updateEndTimeValues();
  		  			updateEndTimeText();

                    onChangeDateTime(DATE_END);

                    updateRadioDuration();
  		  		}
			}
	    });

		((Button) findViewById(R.id.ButtonOK)).setOnClickListener(new View.OnClickListener() {
				// Called when the user taps the OK button
				@Override
				public void onClick(View v) {
					// no action, just close
					dismiss();
				}
				});

		((Button) findViewById(R.id.ButtonCancel)).setOnClickListener(new View.OnClickListener() {
				// Called when the user taps the Cancel button
				@Override
				public void onClick(View v) {
					// OK only dismisses and lets onStop deliver the result; Cancel sets the flag
					// first so onStop skips the listeners.
					m_bCanceled = true;
					dismiss();
				}
			});

		setupButton((TextView) findViewById(R.id.TextViewStartTime), new View.OnClickListener() {
				// Called when the user taps the start time button
				@Override
				public void onClick(View v) {
					// switch to the start time
					onSelectStartTime();
				}
			});

		setupButton((TextView) findViewById(R.id.TextViewEndTime), new View.OnClickListener() {
				// Called when the user taps the end time button
				@Override
				public void onClick(View v) {
					// switch to the end time
					onSelectEndTime();
				}
			});

		// Both date views open the same picker; the tapped view's id tells the picker which side
		// it edits.
		setupButtonDate((TextView) findViewById(R.id.TextViewStartDate));
		setupButtonDate((TextView) findViewById(R.id.TextViewEndDate));

		((CheckBox) findViewById(R.id.CheckBoxAllDay)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				// Called when the user toggles the all day checkbox
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Also fires when loadTime sets the box to a state different from the current
					// one.
					onUntimed(isChecked);
				}
			});
		
		((TextView) findViewById(R.id.TextViewStartDateLabel)).setText(m_sStartDateLabel);
		((TextView) findViewById(R.id.TextViewEndDateLabel)).setText(m_sEndDateLabel);
		
		m_radiogroupDuration = (RadioGroup) findViewById(R.id.radioGroupDuration);
		
		View.OnClickListener cRadioDurationListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 onRadioDurationChanged();
				}
			};

		// Click listeners rather than checked-change listeners, so the programmatic check calls in
		// updateRadioDuration do not resize the event.
		findViewById(R.id.radio30Minutes).setOnClickListener(cRadioDurationListener);
		findViewById(R.id.radio1Hour).setOnClickListener(cRadioDurationListener);
		findViewById(R.id.radio2Hours).setOnClickListener(cRadioDurationListener);
		findViewById(R.id.radioOther).setOnClickListener(cRadioDurationListener);
		
		// Item ids are the offset in days, with DAY_OFFSET_NONE first; in offset mode loadTime
		// selects the item matching m_iDayOffset.
		ArrayList<Utility.SpinnerItem> cDayArray = new ArrayList<Utility.SpinnerItem>();
		cDayArray.add(new Utility.SpinnerItem(getContext().getString(R.string.None), DAY_OFFSET_NONE));
		cDayArray.add(new Utility.SpinnerItem(getContext().getString(R.string.day_of), ((long) 0)));
		cDayArray.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before), ((long) 1)));
		cDayArray.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before_2), ((long) 2)));
		cDayArray.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before_3), ((long) 3)));
		cDayArray.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before_4), ((long) 4)));
		cDayArray.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before_5), ((long) 5)));
		cDayArray.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before_6), ((long) 6)));
		cDayArray.add(new Utility.SpinnerItem(getContext().getString(R.string.day_before_7), ((long) 7)));
		Utility.fillSpinner((Spinner) findViewById(R.id.spinnerDayOffset), getContext(), cDayArray);
		((Spinner) findViewById(R.id.spinnerDayOffset)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					Utility.SpinnerItem cItem = (Utility.SpinnerItem) parent.getAdapter().getItem(position);
					m_iDayOffset = (int)cItem.m_lId;
					
					((ListView) findViewById(R.id.ListViewHours)).setEnabled(m_iDayOffset != DAY_OFFSET_NONE);
					((ListView) findViewById(R.id.ListViewMinutes)).setEnabled(m_iDayOffset != DAY_OFFSET_NONE);
					// The adapters are disabled as well as the views so that rows also render
					// gray.
					m_cAdapterHours.setEnabled(m_iDayOffset != DAY_OFFSET_NONE);
					m_cAdapterMinutes.setEnabled(m_iDayOffset != DAY_OFFSET_NONE);
					m_cAdapterHours.notifyDataSetChanged();
					m_cAdapterMinutes.notifyDataSetChanged();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
				});

	}

	/**
	 * Records which date view was tapped before opening the picker, since the picker's callback
	 * carries only the date.
	 */
	protected void setupButtonDate(TextView cTextView) {
		setupButton(cTextView, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_iDateID = v.getId();
					
					showDatePicker();
				}
			});
	}

	protected void setupButton(TextView cTextView, View.OnClickListener cListener) {
		// Border width is 2 density-independent pixels converted to pixels, for example 4 at
		// density 2.0.
		int iBorderWidth = (int)(2 * App.getDisplayMetrics(getContext()).density);

		if(App.useNewInterface(getContext())) {
			cTextView.setBackgroundDrawable(new BorderDrawableSelector(App.Colors.ColorDayOfWeekBackground, -1, iBorderWidth, App.Colors.ColorDejaBlue));
		} else {
			cTextView.setBackgroundResource(R.drawable.time_button);
		}

		cTextView.setOnClickListener(cListener);

		cTextView.setTextColor(Color.WHITE);
	}

	/**
	 * Seeds the picker with the side's stored date, shows it, then selects the matching time
	 * button so the lists show that side's time. With all-day on, the button selection is skipped.
	 */
	protected void showDatePicker() {
		if(m_iDateID == R.id.TextViewStartDate) {
			m_cDatePickerDialog.initialize(m_iStartYear, m_iStartMonth, m_iStartDay);
			m_cDatePickerDialog.setSelectedDate(m_iStartYear, m_iStartMonth, m_iStartDay);
		} else {
			m_cDatePickerDialog.initialize(m_iEndYear, m_iEndMonth, m_iEndDay);
			m_cDatePickerDialog.setSelectedDate(m_iEndYear, m_iEndMonth, m_iEndDay);
		}
		
		// Display
		m_cDatePickerDialog.show();
		
		// Highlight clicked date
		if(m_iDateID == R.id.TextViewStartDate)
			onSelectStartTime();
		else
			onSelectEndTime();
	}
	
	// Called when a date is selected
	protected void onDateSelected(int iDateID, int iYear, int iMonth, int iDay) {
		// Store the data
		switch(iDateID) {
		// Applies the start date and lets onChangeDateTime push the end forward if needed. While
		// neither side was explicitly picked, it also copies the date to the end.
		case R.id.TextViewStartDate:
			m_iStartYear = iYear;
			m_iStartMonth = iMonth;
			m_iStartDay = iDay;
			
			onChangeDateTime(DATE_START); 

			updateStartDateText();

			if(!m_bStartDayChanged && !m_bEndDayChanged) {
				m_iEndYear = iYear;
				m_iEndMonth = iMonth;
				m_iEndDay = iDay;
				
				// Copying the date can put the end before the start on the same day, in which case
				// the end moves one day later. For example, a start of 23:30 and an end of 00:30
				// on the copied date become an end of 00:30 on the following day.
				if(toTime(DATE_END) < toTime(DATE_START)) {
		  			Calendar cCalendar = Calendar.getInstance();
	                cCalendar.setTimeInMillis(toTime(DATE_END));
		            cCalendar.add(Calendar.DAY_OF_MONTH, 1);
		            
		            toTime(DATE_END, cCalendar.getTimeInMillis());
				}

				onChangeDateTime(DATE_END);
				updateEndDateText();
			}
			
			break;
		// Symmetric to the start case; if the copied start lands after the end, the start moves
		// one day earlier.
		case R.id.TextViewEndDate:
			m_iEndYear = iYear;
			m_iEndMonth = iMonth;
			m_iEndDay = iDay;

			onChangeDateTime(DATE_END);
			updateEndDateText();

			if(!m_bStartDayChanged && !m_bEndDayChanged) {
				m_iStartYear = iYear;
				m_iStartMonth = iMonth;
				m_iStartDay = iDay;
				
				if(toTime(DATE_END) < toTime(DATE_START)) {
		  			Calendar cCalendar = Calendar.getInstance();
	                cCalendar.setTimeInMillis(toTime(DATE_START));
		            cCalendar.add(Calendar.DAY_OF_MONTH, -1);
		            
		            toTime(DATE_START, cCalendar.getTimeInMillis());
				}

				onChangeDateTime(DATE_START);
			
				updateStartDateText();
			}
			
			break;
		}

		// Runs after either case because the shown day may have changed; the callback is asked
		// only when the day differs from the cached one.
		updateConflicts();
	}

	/**
	 * Formats a calendar set to the stored start date with the app's date format; the view lookup
	 * is null-checked.
	 */
	protected void updateStartDateText() {
        Calendar cCalendar = Calendar.getInstance();
		ClxSimpleDateFormat cSimpleDateFormat = ClxSimpleDateFormat.getDateFormat(getContext());

		cCalendar.set(Calendar.YEAR, this.m_iStartYear);
		cCalendar.set(Calendar.MONTH, this.m_iStartMonth);
		cCalendar.set(Calendar.DAY_OF_MONTH, this.m_iStartDay);

		long lTime = cCalendar.getTimeInMillis();
		String sTime = cSimpleDateFormat.format(lTime);
		TextView cTextViewTime = ((TextView) findViewById(R.id.TextViewStartDate));
		if(cTextViewTime != null) {
			cTextViewTime.setText(sTime);
		}
	}

	protected void updateEndDateText() {
        Calendar cCalendar = Calendar.getInstance();
		ClxSimpleDateFormat cSimpleDateFormat = ClxSimpleDateFormat.getDateFormat(getContext());

		cCalendar.set(Calendar.YEAR, this.m_iEndYear);
		cCalendar.set(Calendar.MONTH, this.m_iEndMonth);
		cCalendar.set(Calendar.DAY_OF_MONTH, this.m_iEndDay);

		long lTime = cCalendar.getTimeInMillis();
		String sTime = cSimpleDateFormat.format(lTime);
		TextView cTextViewTime = ((TextView) findViewById(R.id.TextViewEndDate));
		if(cTextViewTime != null)
			cTextViewTime.setText(sTime);
	}

	@Override
	protected void onStart() {
		// Clearing the flag lets a dialog reused after Cancel deliver a result again.
		m_bCanceled = false;
	    super.onStart();
	    
	    // Fills all views from the fields set by initialize, or from defaults when none were set.
	    loadTime();
	    
	    if(m_bShowDatePickerOnLaunch) {
			// Posting defers the picker until the current main-thread work, including this start,
			// has finished.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				public void run() {
					showDatePicker();
				}
			});
		}
	    
	    findViewById(R.id.TextViewStartDate).setVisibility(m_bDateEditable ? View.VISIBLE : View.GONE);
	    findViewById(R.id.TextViewEndDate).setVisibility(m_bDateEditable ? View.VISIBLE : View.GONE);
	}
	
	@Override
	protected void onStop() {
		// Runs on every stop, including after OK. Only one listener is told, the date-time
		// listener first.
		if(!m_bCanceled) {
			if(m_cOnDateTimeSelectedListener != null)
				m_cOnDateTimeSelectedListener.onDateTimeSelected(toTime(DATE_START), toTime(DATE_END), m_bAllday);
			else if(m_cOnDateTimeOffsetSelectedListener != null)
				m_cOnDateTimeOffsetSelectedListener.onDateTimeOffsetSelected(m_iDayOffset, m_iStartHour, m_iStartMinute);
		}

	    super.onStop();
	}
	
	/**
	 * Switches editing to the start: marks the start button selected, moves the list highlights to
	 * the start time, and scrolls the hour list to it, since positions equal hours. Conflicts are
	 * refreshed because the day they use follows the selected side.
	 */
	protected void onSelectStartTime() {
	  if(!m_bAllday) {
		  ((TextView) findViewById(R.id.TextViewStartTime)).setSelected(true);
		  ((TextView) findViewById(R.id.TextViewEndTime)).setSelected(false);

		  updateStartTimeList();

		  ((ListView) findViewById(R.id.ListViewHours)).setSelection(m_iStartHour);

		  updateConflicts();
	  }
	}

	/**
	 * Mirror of onSelectStartTime for the end side.
	 */
	protected void onSelectEndTime() {
	  if(!m_bAllday) {
		  ((TextView) findViewById(R.id.TextViewStartTime)).setSelected(false);
		  ((TextView) findViewById(R.id.TextViewEndTime)).setSelected(true);

		  updateEndTimeList();

		  ((ListView) findViewById(R.id.ListViewHours)).setSelection(m_iEndHour);

		  updateConflicts();
	  }
	}
	
	/**
	 * Only the time is shown, so the calendar keeps today's date with seconds and milliseconds
	 * cleared; all-day replaces the time with the all-day string.
	 */
	protected void updateStartTimeText() {
        ClxSimpleDateFormat cSimpleDateFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
        String sTime = "";
		Calendar cCalendar = Calendar.getInstance();

		cCalendar.set(Calendar.HOUR_OF_DAY, m_iStartHour);
		cCalendar.set(Calendar.MINUTE, m_iStartMinute);
		cCalendar.set(Calendar.SECOND, 0);
		cCalendar.set(Calendar.MILLISECOND, 0);

		if(!m_bAllday)
			sTime = cSimpleDateFormat.format(cCalendar.getTimeInMillis());
		else				
			sTime = getContext().getString(R.string.all_day);
		
		((TextView) findViewById(R.id.TextViewStartTime)).setText(sTime);
	}

	protected void updateEndTimeText() {
        ClxSimpleDateFormat cSimpleDateFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
        String sTime = "";
		Calendar cCalendar = Calendar.getInstance();

		cCalendar.set(Calendar.HOUR_OF_DAY, m_iEndHour);
		cCalendar.set(Calendar.MINUTE, m_iEndMinute);
		cCalendar.set(Calendar.SECOND, 0);
		cCalendar.set(Calendar.MILLISECOND, 0);

		if(!m_bAllday)
			sTime = cSimpleDateFormat.format(cCalendar.getTimeInMillis());
		else				
			sTime = getContext().getString(R.string.all_day);
		
		((TextView) findViewById(R.id.TextViewEndTime)).setText(sTime);
	}
	
	/**
	 * Highlights the start hour and minute in the lists; a minute that is not on the interval grid
	 * leaves the minute highlight unchanged.
	 */
	protected void updateStartTimeList() {
		if(!m_bAllday) {			
			m_cAdapterHours.selectOptionByID(m_iStartHour);
			m_cAdapterMinutes.selectOptionByID(m_iStartMinute);
		}
	}
	
	protected void updateEndTimeList() {
		if(!m_bAllday) {			
			m_cAdapterHours.selectOptionByID(m_iEndHour);
			m_cAdapterMinutes.selectOptionByID(m_iEndMinute);
		}
	}
	
	/**
	 * Reads the lists back into the start fields; -1 for no selection becomes 0.
	 */
	protected void updateStartTimeValues() {
	  m_iStartHour = m_cAdapterHours.getSelectedID();
	  m_iStartMinute = m_cAdapterMinutes.getSelectedID();

	  if(m_iStartHour < 0)
		  m_iStartHour = 0;
	  if(m_iStartMinute < 0)
		  m_iStartMinute = 0;
	}

	protected void updateEndTimeValues() {
	  m_iEndHour = m_cAdapterHours.getSelectedID();
	  m_iEndMinute = m_cAdapterMinutes.getSelectedID();

	  if(m_iEndHour < 0)
		  m_iEndHour = 0;
	  if(m_iEndMinute < 0)
		  m_iEndMinute = 0;
	}

	/**
	 * The side the lists edit is read from the time buttons' selected state; with all-day on,
	 * neither button is selected.
	 */
	protected boolean isStartTimeSelected() {
		return(((TextView) findViewById(R.id.TextViewStartTime)).isSelected());
	}

	protected boolean isEndTimeSelected() {
		return(((TextView) findViewById(R.id.TextViewEndTime)).isSelected());
	}

	protected void loadTime() {
        Calendar cCalendar = Calendar.getInstance();

		// Start with the start date/time
        if((m_iStartYear == 0 || m_iEndYear == 0) && !m_bIncludeDayOffset) {
			// Rounds up to the next quarter hour. For example, 10:07 has remainder 7, so 8 minutes
			// are added to give 10:15, while 10:45 gets nothing added. Calendar.add rolls the date
			// over, so 23:53 becomes 00:00 on the next day.
			int iMinute = cCalendar.get(Calendar.MINUTE);

			// How many minutes is it past quarter hour?
			iMinute = iMinute % 15;
			
			// Add extra minutes to make it divisible by 15
			if(iMinute != 0)
				cCalendar.add(Calendar.MINUTE, 15 - iMinute);
			
			// Get the date/time
			m_iStartYear = cCalendar.get(Calendar.YEAR);
			m_iStartMonth = cCalendar.get(Calendar.MONTH);
			m_iStartDay = cCalendar.get(Calendar.DAY_OF_MONTH);
			m_iStartHour = cCalendar.get(Calendar.HOUR_OF_DAY);
			m_iStartMinute = cCalendar.get(Calendar.MINUTE);

			// Add one hour for the end time
			cCalendar.add(Calendar.HOUR_OF_DAY, 1);
		
			// Get the date/time
			m_iEndYear = cCalendar.get(Calendar.YEAR);
			m_iEndMonth = cCalendar.get(Calendar.MONTH);
			m_iEndDay = cCalendar.get(Calendar.DAY_OF_MONTH);
			m_iEndHour = cCalendar.get(Calendar.HOUR_OF_DAY);
			m_iEndMinute = cCalendar.get(Calendar.MINUTE);
        }
		
        updateStartTimeText();
        updateEndTimeText();
		// Running both dates through onDateSelected refreshes the date texts and conflicts; while
		// neither day-changed flag is set, each call also copies its date to the other side.
		onDateSelected(R.id.TextViewStartDate, m_iStartYear, m_iStartMonth, m_iStartDay);
		onDateSelected(R.id.TextViewEndDate, m_iEndYear, m_iEndMonth, m_iEndDay);

		// Selects the initial time button directly, without the scrolling and conflict refresh
		// that onSelectStartTime adds.
		if(m_iSelectedDate == DATE_START) {
			((TextView) findViewById(R.id.TextViewStartTime)).setSelected(true);
			((TextView) findViewById(R.id.TextViewEndTime)).setSelected(false);

			updateStartTimeList();
		} else if (m_iSelectedDate == DATE_END){
			((TextView) findViewById(R.id.TextViewEndTime)).setSelected(true);
			((TextView) findViewById(R.id.TextViewStartTime)).setSelected(false);

			updateEndTimeList();
		}

		((CheckBox) findViewById(R.id.CheckBoxAllDay)).setChecked(m_bAllday);

		((ListView) findViewById(R.id.ListViewHours)).setSelection(m_iStartHour);
		((ListView) findViewById(R.id.ListViewMinutes)).setSelection(m_iStartMinute / m_iTimeInterval);
		
		findViewById(R.id.LinearLayoutEndDate).setVisibility(this.m_bIncludeEndTime ? View.VISIBLE : View.GONE);
		findViewById(R.id.LinearLayoutDuration).setVisibility(this.m_bIncludeEndTime ? View.VISIBLE : View.GONE);
		findViewById(R.id.LinearLayoutStartDate).setVisibility(this.m_bIncludeStartTime ? View.VISIBLE : View.GONE);
		findViewById(R.id.CheckBoxAllDay).setVisibility(this.m_bIncludeAllday ? View.VISIBLE : View.GONE);
		findViewById(R.id.LinearLayoutDayOffset).setVisibility(this.m_bIncludeDayOffset ? View.VISIBLE : View.GONE);
		
		// Day-offset mode hides the date, duration and all-day parts even if their include flags
		// are set.
		if(this.m_bIncludeDayOffset) {
			findViewById(R.id.LinearLayoutDuration).setVisibility(View.GONE);
			findViewById(R.id.LinearLayoutEndDate).setVisibility(View.GONE);
			findViewById(R.id.LinearLayoutStartDate).setVisibility(View.GONE);
			findViewById(R.id.CheckBoxAllDay).setVisibility(View.GONE);
			
			Utility.SetSpinnerItemLong((Spinner) findViewById(R.id.spinnerDayOffset), m_iDayOffset);
		}
		
		updateRadioDuration();
		
		// Captured after updateRadioDuration has checked a button, so it is nonzero and
		// onRadioDurationChanged stops ignoring clicks.
		m_iRadioDurationCheckedID = m_radiogroupDuration.getCheckedRadioButtonId();
		
		updateConflicts();
	}

	protected void onUntimed(boolean bAllday) {
	  m_bAllday = bAllday;

	  // Clearing both the button selections and the adapter selections means list taps edit
	  // neither side until all-day is turned off.
	  if(bAllday) {
		 ((ListView) findViewById(R.id.ListViewHours)).setEnabled(false);
		 ((ListView) findViewById(R.id.ListViewMinutes)).setEnabled(false);
		 ((TextView) findViewById(R.id.TextViewStartTime)).setEnabled(false);
		 ((TextView) findViewById(R.id.TextViewEndTime)).setEnabled(false);

		 ((TextView) findViewById(R.id.TextViewStartTime)).setSelected(false);
		 ((TextView) findViewById(R.id.TextViewEndTime)).setSelected(false);

		 m_cAdapterHours.setEnabled(false);
		 m_cAdapterMinutes.setEnabled(false);
		 m_cAdapterHours.clearSelection();
		 m_cAdapterMinutes.clearSelection();
		 
		 ((TextView) findViewById(R.id.TextViewStartTime)).setText(getContext().getString(R.string.all_day));
		 ((TextView) findViewById(R.id.TextViewEndTime)).setText(getContext().getString(R.string.all_day));

		 findViewById(R.id.radio30Minutes).setEnabled(false);
		 findViewById(R.id.radio1Hour).setEnabled(false);
		 findViewById(R.id.radio2Hours).setEnabled(false);
		 findViewById(R.id.radioOther).setEnabled(false);
	  } else {
		 // reset times
		 ((ListView) findViewById(R.id.ListViewHours)).setEnabled(true);
		 ((ListView) findViewById(R.id.ListViewMinutes)).setEnabled(true);
		 ((TextView) findViewById(R.id.TextViewStartTime)).setEnabled(true);
		 ((TextView) findViewById(R.id.TextViewEndTime)).setEnabled(true);
		    
		 // set start time to selected
		 ((TextView) findViewById(R.id.TextViewStartTime)).setSelected(true);
		    
		 m_cAdapterHours.setEnabled(true);
		 m_cAdapterMinutes.setEnabled(true);

		 // Re-highlights the start time, which the fields kept while all-day was on; unchecking
		 // always resumes editing the start.
		 updateStartTimeList();
		 updateStartTimeText();
		 updateEndTimeText();

		 findViewById(R.id.radio30Minutes).setEnabled(true);
		 findViewById(R.id.radio1Hour).setEnabled(true);
		 findViewById(R.id.radio2Hours).setEnabled(true);
		 findViewById(R.id.radioOther).setEnabled(true);
	  }

	  m_cAdapterHours.notifyDataSetChanged();
	  m_cAdapterMinutes.notifyDataSetChanged();
	  
	  // With all-day on, the span counts as zero, so Other is checked.
	  updateRadioDuration();
	}

	/**
	 * Keeps the end at or after the start once one side has changed. If the changed side crossed
	 * the other, the other side is moved to keep the last remembered span, and the resulting span
	 * is then stored for next time.
	 */
	protected void onChangeDateTime(int iDate) {
        // The remembered span is clamped first: a negative span becomes 0 and anything over 24
        // hours becomes 1 hour, so a three-day span pushes the other side by only one hour.
        if(m_lLastTimeDifference < 0)
        	m_lLastTimeDifference = 0;

        // Never more than a day
        if(m_lLastTimeDifference > (3600 * 24 * 1000))
        	m_lLastTimeDifference = 3600 * 1000; // 1 hour

		long lStartTime = toTime(DATE_START);
		long lEndTime = toTime(DATE_END);
		
		if(iDate == DATE_START) {
			// For example, with a remembered span of 1 hour and an end of 10:00, moving the start
			// to 11:00 gives an end of 12:00.
			if(lEndTime < lStartTime) {
				lEndTime = lStartTime + m_lLastTimeDifference;
				
				toTime(DATE_END, lEndTime);

				if(isEndTimeSelected())
					updateEndTimeList();

				updateEndTimeText();
				updateEndDateText();
			}
		} else if(iDate == DATE_END) {
			if(lStartTime > lEndTime) {
				lStartTime = lEndTime - m_lLastTimeDifference;
				
				toTime(DATE_START, lStartTime);
				
				if(isStartTimeSelected())
					updateStartTimeList();

				updateStartTimeText();
				updateStartDateText();
			}
		} 
		
        // Stored from the possibly adjusted times, so after a push it equals the clamped span.
        m_lLastTimeDifference = lEndTime - lStartTime;
	}
	
	/**
	 * Converts one side's fields to epoch milliseconds, in the default time zone with seconds
	 * zeroed, or at 12:00 UTC on that date when all-day is on. Any value other than DATE_START
	 * reads the end fields.
	 */
	protected long toTime(int iDateTime) {
 		Calendar cCalendar = Calendar.getInstance();

 		if(this.m_bAllday)
 			cCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

 		if(DATE_START == iDateTime) {
 			if(this.m_bAllday)
 				cCalendar.set(m_iStartYear, m_iStartMonth, m_iStartDay, 12, 0, 0);
 			else
 				cCalendar.set(m_iStartYear, m_iStartMonth, m_iStartDay, m_iStartHour, m_iStartMinute, 0);
 			
 		} else {
 			if(this.m_bAllday)
 				cCalendar.set(m_iEndYear, m_iEndMonth, m_iEndDay, 12, 0, 0);
 			else
 				cCalendar.set(m_iEndYear, m_iEndMonth, m_iEndDay, m_iEndHour, m_iEndMinute, 0);
 		}

 		// Setting date fields leaves the current milliseconds in place; zeroing them makes equal
 		// fields give equal times, which the exact comparisons in updateRadioDuration rely on.
 		cCalendar.set(Calendar.MILLISECOND, 0);
 			
 		return(cCalendar.getTimeInMillis());
	}
	
	/**
	 * Inverse of toTime(int): splits an instant into one side's fields, in UTC when all-day is on
	 * so that noon UTC yields the same date. Values other than the two constants change nothing.
	 */
	protected void toTime(int iDateTime, long lTime) {
	  Calendar cCalendar = Calendar.getInstance();

 	  if(this.m_bAllday)
 		  cCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

      cCalendar.setTimeInMillis(lTime);
	 
      if(DATE_START == iDateTime)
      {
    	  m_iStartYear = cCalendar.get(Calendar.YEAR);
    	  m_iStartMonth = cCalendar.get(Calendar.MONTH);
    	  m_iStartDay = cCalendar.get(Calendar.DAY_OF_MONTH);
  		  m_iStartHour = cCalendar.get(Calendar.HOUR_OF_DAY);
  		  m_iStartMinute = cCalendar.get(Calendar.MINUTE);
      }
      else if(DATE_END == iDateTime)
      {
    	  m_iEndYear = cCalendar.get(Calendar.YEAR);
    	  m_iEndMonth = cCalendar.get(Calendar.MONTH);
    	  m_iEndDay = cCalendar.get(Calendar.DAY_OF_MONTH);
  		  m_iEndHour = cCalendar.get(Calendar.HOUR_OF_DAY);
  		  m_iEndMinute = cCalendar.get(Calendar.MINUTE);
      }
	}

	/**
	 * Sets both sides to the same instant in timed mode and hides the end part; the all-day
	 * visibility flag is left as it was.
	 */
	public void initialize(long lDate) {
		toTime(DATE_START, lDate);
		toTime(DATE_END, lDate);

		m_bAllday = false;
		m_bIncludeEndTime = false;
		m_iSelectedDate = DATE_START;
	}

	public void initialize(long lStartTime, long lEndTime, boolean bAllDay) {
		initialize(lStartTime, lEndTime, bAllDay, DATE_START);
	}

	public void initialize(long lStartTime, long lEndTime, boolean bAllDay, int iSelectedDate) {
		initialize(lStartTime, lEndTime, bAllDay, iSelectedDate, false);
	}

	public void initialize(long lStartTime, long lEndTime, boolean bAllDay, int iSelectedDate, boolean bShowDatePickerOnLaunch) {
		m_bShowDatePickerOnLaunch = bShowDatePickerOnLaunch;
		// m_bAllday is set before the conversions because toTime reads it to choose between UTC
		// and the local zone.
		m_bAllday = bAllDay;
		toTime(DATE_START, lStartTime);
		toTime(DATE_END, lEndTime);
		m_bIncludeEndTime = true;
		m_bIncludeAllday = true;
		m_iSelectedDate = iSelectedDate;
		
		switch(iSelectedDate) {
		case DATE_START:
			m_iDateID = R.id.TextViewStartDate;
			break;
		case DATE_END:
			m_iDateID = R.id.TextViewEndDate;
			break;
		}

        // Choosing DATE_END also marks the end day as changed, so date picks no longer copy
        // between the sides.
        if(iSelectedDate == DATE_END)
        	m_bEndDayChanged  = true;
	} 
	
	/**
	 * Sets the end to the start plus the chosen duration and refreshes the end texts. For example,
	 * 23:00 plus 2 hours gives 01:00 on the next day. Other leaves iMinutes at 0, so the end stays
	 * where it is.
	 */
	protected void onRadioDurationChanged() {
		int iMinutes = 0;
		int iID = m_radiogroupDuration.getCheckedRadioButtonId();
		Calendar cCalendar = Calendar.getInstance();
	
		// Bail?
		if(m_iRadioDurationCheckedID == 0)
			return;
		
		switch(iID) {
		case R.id.radio30Minutes:
			iMinutes = 30;
			break;
		case R.id.radio1Hour:
			iMinutes = 60;
			break;
		case R.id.radio2Hours:
			iMinutes = 60 * 2;
			break;
		}

		if(iMinutes > 0) {
			cCalendar.setTimeInMillis(toTime(DATE_START));
			cCalendar.add(Calendar.MINUTE, iMinutes);
			
			toTime(DATE_END, cCalendar.getTimeInMillis());
			
			updateEndTimeText();
			updateEndDateText();
			
			if(isEndTimeSelected())
				updateEndTimeList();
		}		
	}
	
	/**
	 * Checks the radio whose duration exactly equals the span in milliseconds; a 90 minute span,
	 * or any all-day span, checks Other.
	 */
	protected void updateRadioDuration() {
		long lDiff = toTime(DATE_END) - toTime(DATE_START);
		
		if(m_bAllday)
			lDiff = 0;
		
		if(lDiff == (30 * 60 * 1000)) {
			m_radiogroupDuration.check(R.id.radio30Minutes);
		} else if(lDiff == (60 * 60 * 1000)) {
			m_radiogroupDuration.check(R.id.radio1Hour);
		} else if(lDiff == (120 * 60 * 1000)) {
			m_radiogroupDuration.check(R.id.radio2Hours);
		} else {
			m_radiogroupDuration.check(R.id.radioOther);
		}		
	}
	
	/**
	 * Local midnight of the day holding the selected side's time; when neither button is selected,
	 * as in all-day mode, the end is used.
	 */
	protected long getConflictDate() {
		long lTime = toTime(isStartTimeSelected() ? DATE_START : DATE_END);
		Calendar cCalendar = Calendar.getInstance();

		cCalendar.setTimeInMillis(lTime);
		cCalendar.set(Calendar.HOUR_OF_DAY, 0);
		cCalendar.set(Calendar.MINUTE, 0);
		cCalendar.set(Calendar.SECOND, 0);
		cCalendar.set(Calendar.MILLISECOND, 0);

		return(cCalendar.getTimeInMillis());
	}
	
	/**
	 * Asks the callback only when that day differs from the cached one; otherwise it just redraws
	 * the highlights from the cached items.
	 */
	protected void updateConflicts() {
		if(m_cGetConflictsCallback == null)
			return;
		
		long lTime = getConflictDate();
		
		if(m_lConflictDate == lTime) {
			updateConflictHours();
			updateConflictMinutes();
			return;
		} 

		m_arrayConflicts = m_cGetConflictsCallback.onGetConflicts(lTime);
		m_lConflictDate = lTime;
		
		updateConflictHours();
		updateConflictMinutes();
	}
	
	/**
	 * Marks every hour of day a busy item touches: its start hour, then each following whole hour
	 * that begins before its end. For example, 9:30 to 11:00 marks 9 and 10. Only the hour of day
	 * is kept, so an item running from 22:00 to 02:00 marks 22, 23, 0 and 1.
	 */
	protected void updateConflictHours() {
		if (m_cAdapterHours == null)
			return;

		HashMap<Integer, Boolean> mapHours = new HashMap<Integer, Boolean>();
		Calendar cCalendar = Calendar.getInstance();

		if(m_arrayConflicts != null) {
			for(DateTimePickerConflict cConflict : m_arrayConflicts) {
				cCalendar.setTimeInMillis(cConflict.StartTime);
				mapHours.put(cCalendar.get(Calendar.HOUR_OF_DAY), true);
				
				cCalendar.set(Calendar.MINUTE, 0);
				cCalendar.set(Calendar.SECOND, 0);
				cCalendar.set(Calendar.MILLISECOND, 0);
				cCalendar.add(Calendar.HOUR_OF_DAY, 1);

				while(cCalendar.getTimeInMillis() < cConflict.EndTime) {
					mapHours.put(cCalendar.get(Calendar.HOUR_OF_DAY), true);

					cCalendar.add(Calendar.HOUR_OF_DAY, 1);
				}
			}			
		}
		
		// Every option's flag is rewritten, so highlights from an earlier day do not linger.
		for(GenericOptionList.GenericOption cOption : m_cAdapterHours.m_oOptions) {
			if(mapHours.containsKey((int)cOption.m_lID)) {
				cOption.m_bChecked = true;
			} else {
				cOption.m_bChecked = false;
			}
		}
		
		m_cAdapterHours.notifyDataSetChanged();
	}

	/**
	 * Marks busy minutes within the hour of the selected side's time, from the start of that hour
	 * to one hour later. Each item either covers that hour, starts inside it, or ends inside it;
	 * items entirely outside it mark nothing.
	 */
	protected void updateConflictMinutes() {
		if (m_cAdapterMinutes == null)
			return;

		HashMap<Integer, Boolean> mapHours = new HashMap<Integer, Boolean>();
		Calendar cCalendar = Calendar.getInstance();
	
		cCalendar.setTimeInMillis(toTime(isStartTimeSelected() ? DATE_START : DATE_END));
		cCalendar.set(Calendar.MINUTE, 0);
		cCalendar.set(Calendar.SECOND, 0);
		cCalendar.set(Calendar.MILLISECOND, 0);
		long lStartHour = cCalendar.getTimeInMillis();
		cCalendar.get(Calendar.HOUR_OF_DAY);

		cCalendar.add(Calendar.HOUR_OF_DAY, 1);
		long lEndHour = cCalendar.getTimeInMillis();
		
		int lStartMinute = 0;
		if(m_arrayConflicts != null) {
			for(DateTimePickerConflict cConflict : m_arrayConflicts) {
				if(cConflict.StartTime <= lStartHour && cConflict.EndTime >= lEndHour) {
					// Conflict covers the whole hour
					for(lStartMinute = 0; lStartMinute < 60; lStartMinute++)
						mapHours.put(lStartMinute, true);
				} else if(cConflict.StartTime < lEndHour && cConflict.StartTime >= lStartHour) {
					// Starts inside the hour: marks minutes from its start minute up to its end
					// minute, or up to 60 if it ends at or after the hour's end. For example,
					// 10:20 to 10:45 in hour 10 marks 20 to 44, which checks options 20 through 40
					// with a 5 minute step.
					cCalendar.setTimeInMillis(cConflict.StartTime);
					lStartMinute = cCalendar.get(Calendar.MINUTE);
					int lEndMinute = 60;

					if(cConflict.EndTime < lEndHour) {
						cCalendar.setTimeInMillis(cConflict.EndTime);
						lEndMinute = cCalendar.get(Calendar.MINUTE);
					}

					if(lEndMinute == 0)
						lEndMinute = 60;

					for(; lStartMinute < lEndMinute; lStartMinute++)
						mapHours.put(lStartMinute, true);
				} else if(cConflict.EndTime > lStartHour && cConflict.EndTime <= lEndHour) {
					// Started before the hour and ends inside it: marks minutes from 0 up to the
					// end minute, so ending at 10:30 marks 0 to 29.
					lStartMinute = 0;
					cCalendar.setTimeInMillis(cConflict.EndTime);
					int lEndMinute = cCalendar.get(Calendar.MINUTE);

					if(lEndMinute == 0)
						lEndMinute = 60;

					for(; lStartMinute < lEndMinute; lStartMinute++)
						mapHours.put(lStartMinute, true);
				}				
			}			
		}
		
		// Only options whose id is a marked minute get checked, so with a 15 minute step a busy
		// span from 20 to 29 checks nothing.
		for(GenericOptionList.GenericOption cOption : m_cAdapterMinutes.m_oOptions) {
			if(mapHours.containsKey((int)cOption.m_lID)) {
				cOption.m_bChecked = true;
			} else {
				cOption.m_bChecked = false;
			}
		}
		
		m_cAdapterMinutes.notifyDataSetChanged();
	}

	/**
	 * Configures day-offset mode: only the hour and minute lists and the offset spinner stay
	 * visible, and the start fields hold the time. The year stays zero, which loadTime accepts in
	 * this mode.
	 */
	public void initialize(int iDayOffset, int iHour, int iMinute) {
		m_iSelectedDate = DATE_START;
		m_iDateID = R.id.TextViewStartDate;
		m_bIncludeStartTime = false;
		m_bIncludeEndTime = false;
		m_bIncludeAllday = false;
		m_bIncludeDayOffset = true;
		m_iDayOffset = iDayOffset;
		m_iStartHour = iHour;
		m_iStartMinute = iMinute;
	}

	public void setDateEditable(boolean bDateEditable) {
		// When false, onStart hides the start and end date views.
		m_bDateEditable = bDateEditable;
	}

	public void setEndDateLabel(String sEndDateLabel) {
		m_sEndDateLabel = sEndDateLabel;
	}


	public void setIncludeAllday(boolean bIncludeAllday) {
		m_bIncludeAllday = bIncludeAllday;
	}

	public void setIncludeDayOffset(boolean bIncludeDayOffset) {
		// Turning the mode on hides the start, end and all-day parts; turning it off does not show
		// them again.
		m_bIncludeDayOffset = bIncludeDayOffset;
		
		// Part of the UI is different
		if(m_bIncludeDayOffset) {
			m_bIncludeStartTime = false;
			m_bIncludeEndTime = false;
			m_bIncludeAllday = false;
		}
	}

	public void setIncludeEndTime(boolean bIncludeEndTime) {
		m_bIncludeEndTime = bIncludeEndTime;
	}

	public void setIncludeStartTime(boolean bIncludeStartTime) {
		m_bIncludeStartTime = bIncludeStartTime;
	}

	public void setOnDateTimeOffsetSelectedListener(OnDateTimeOffsetSelectedListener cOnDateTimeOffsetSelectedListener) {
		m_cOnDateTimeOffsetSelectedListener = cOnDateTimeOffsetSelectedListener;
	}

	public void setOnDateTimeSelectedListener(OnDateTimeSelectedListener cOnDateTimeSelectedListener) {
		m_cOnDateTimeSelectedListener = cOnDateTimeSelectedListener;
	}
	
	public void setOnGetConflictsCallback(OnGetConflictsCallback cGetConflictsCallback) {
		// A null callback also drops the cached items and the cached day.
		m_cGetConflictsCallback = cGetConflictsCallback;

		if(cGetConflictsCallback == null) {
			m_arrayConflicts = null;
			m_lConflictDate = 0;
		}
	}
	
	public void setStartDateLabel(String sStartDateLabel) {
		m_sStartDateLabel = sStartDateLabel;
	}

	public void setTimeInterval(int iMinutes) {
		// Takes effect only when set before the dialog is first created, since onCreate builds the
		// minute options from it.
		m_iTimeInterval = iMinutes;
	}
}
