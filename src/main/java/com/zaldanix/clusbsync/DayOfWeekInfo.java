package com.zaldanix.clusbsync;

import java.util.Calendar;

public class DayOfWeekInfo 
{
	public String m_sSymbol = null;
	public int m_iYear = 0;
	public int m_iMonth = 0;
	public int m_iDay = 0;
	
	public DayOfWeekInfo(String sSymbol)
	{
		m_sSymbol = sSymbol;
	}

	/**
	 * Get the localised day of week symbols.
	 * @param iDaysToDisplay
	 * @param iFirstDayIsWeek The first day of the week, Calendar.SUNDAY, Calendar.MONDAY, etc.
	 * NOTE: iFirstDayIsWeek ranges from 1 to 7
	 * @param cDate A date used to provide methods to display dates, can be null;
	 * @return The localised days of the week.
	 */
	public static DayOfWeekInfo[] getAll(int iDaysToDisplay, int iFirstDayIsWeek, boolean bDisplayDateNumber, Calendar cDate)
	{
		return getAll(iDaysToDisplay, iFirstDayIsWeek, bDisplayDateNumber, cDate, "\n");
	}
	
	public static DayOfWeekInfo[] getAll(int iDaysToDisplay, int iFirstDayIsWeek, boolean bDisplayDateNumber, Calendar cDate, String sWeekDayDateSeparator)
	{
		// More than 7 days simply repeats the weekday names in order.
		DayOfWeekInfo[] pDaysOfWeek = new DayOfWeekInfo[iDaysToDisplay];
		ClxSimpleDateFormat cDateFormatter = new ClxSimpleDateFormat("EEE");

		Calendar cTempDate = Calendar.getInstance();
				
		// Start on the requested first day of the week; March 7, 2010 was a Sunday (Calendar.SUNDAY = 1).
		cTempDate.set(2010, Calendar.MARCH, iFirstDayIsWeek + 6, 0, 0, 0);
		// Without cDate only the symbols are filled in, and the year, month and day fields stay 0.
		if(cDate != null)
		{
			// Start from the given date instead, at noon.
			cTempDate.setTimeInMillis(cDate.getTimeInMillis());
			cTempDate.set(Calendar.HOUR_OF_DAY, 12);
		}

		// The formatter uses the calendar's time zone so the weekday name matches the calendar's
		// date.
		cDateFormatter.setTimeZone(cTempDate.getTimeZone());
		
		// A null or empty separator falls back to a newline.
		if(sWeekDayDateSeparator == null || sWeekDayDateSeparator.length() == 0)
			sWeekDayDateSeparator = "\n"; // Default separation is a new line
		
		// Loop through the days we will display.
		for(int i = 0; i < iDaysToDisplay; i++)
		{
			String sDayString = cDateFormatter.format(cTempDate);
			if(bDisplayDateNumber && cTempDate != null)
				sDayString += sWeekDayDateSeparator + cTempDate.get(Calendar.DATE);
				
			pDaysOfWeek[i] = new DayOfWeekInfo(sDayString);
			
			// Dates are recorded only when cDate was given; otherwise the March 2010 dates are
			// meaningless.
			if(cDate != null)
			{
				pDaysOfWeek[i].m_iYear = cTempDate.get(Calendar.YEAR);
				pDaysOfWeek[i].m_iMonth = cTempDate.get(Calendar.MONTH);
				pDaysOfWeek[i].m_iDay = cTempDate.get(Calendar.DATE);
			}
			
			// Move to the next day of the week.
			cTempDate.add(Calendar.DATE, 1);
		}
		
		return pDaysOfWeek;
	}	
}
