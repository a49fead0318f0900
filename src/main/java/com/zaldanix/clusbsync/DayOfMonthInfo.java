package com.zaldanix.clusbsync;

import java.util.ArrayList;
import java.util.Calendar;

public class DayOfMonthInfo 
{
	public int m_iDay = 0;
	public int m_iMonth = 0;
	public int m_iYear = 0;
	public boolean m_bHasRecord = false;
	public int m_iColor = 0;
	
	public ArrayList<Object> m_listObjects = new ArrayList<Object>(); // It is possible for more than one appointment, todo, etc to be on one day.
	
	public DayOfMonthInfo(int iYear, int iMonth, int iDay, boolean bHasRecord, int iColor)
	{
		m_iYear = iYear;
		m_iMonth = iMonth;
		m_iDay = iDay;
		m_bHasRecord = bHasRecord;
		m_iColor = iColor;
	}
	
	/**
	 * Create an array filled with all the days on the calendar for the specified month.
	 * @param iYear
	 * @param iMonth
	 * @param iFirstDayIsWeek
	 * @return An array of all dates in the month.
	 */
	public static DayOfMonthInfo[] getAll(int iYear, int iMonth, int iFirstDayIsWeek)
	{
		// The 6 is ignored, because the overload below does not use iWeeks.
		return getAll(iYear, iMonth, iFirstDayIsWeek, 6);
	}
	
	/**
	 * Return an array of whole weeks covering the month, at least four weeks long.
	 * @param iYear
	 * @param iMonth
	 * @param iFirstDayIsWeek
	 * @param iWeeks Not used.
	 * @return The days of the displayed weeks.
	 */
	public static DayOfMonthInfo[] getAll(int iYear, int iMonth, int iFirstDayIsWeek, int iWeeks)
	{
		Calendar cDate = Calendar.getInstance();
		Calendar cDateFinal = Calendar.getInstance();
		
		// Set the date to the first day of the month.
		cDate.set(iYear, iMonth, 1);
		
		// Calculate the number of days, we include days from the month before even if they
		// are not displayed.
		int iDaysToDisplay = 0;
		
		// Move to the first day being displayed, if it is at least one day before the argument.
		int iDayOfWeek = cDate.get(Calendar.DAY_OF_WEEK);
		// iFirstDayIsWeek is a Calendar day constant, 1 to 7. Example: the 1st is a Wednesday (4)
		// and weeks start Sunday (1), so go back 3 days. If the 1st is a Sunday (1) and weeks
		// start Monday (2), go back 1 + 5 = 6.
		if(iDayOfWeek != iFirstDayIsWeek)
		{
			int iDifference = 0;
			
			if(iDayOfWeek > iFirstDayIsWeek)
				iDifference = iDayOfWeek - iFirstDayIsWeek;
			else if(iDayOfWeek < iFirstDayIsWeek)
				iDifference = iDayOfWeek + (7 - iFirstDayIsWeek);
			
			cDate.add(Calendar.DATE, iDifference * -1);
		}
		
		cDateFinal.setTimeInMillis(cDate.getTimeInMillis());
		
		// The grid starts at most 6 days before the 1st, so day 28 always falls inside the month.
		// Each loop pass adds a week while the month continues, giving 28, 35 or 42 days.
		iDaysToDisplay = 28;
		cDateFinal.add(Calendar.DATE, iDaysToDisplay  - 1);
		
		// For December, iMonth + 1 is 12, which MONTH never reaches, so only the break ends the
		// loop.
		while(cDateFinal.get(Calendar.MONTH) != (iMonth + 1))
		{
			cDateFinal.add(Calendar.DATE, 1);
			if(cDateFinal.get(Calendar.MONTH) != iMonth)
			{
				cDateFinal.add(Calendar.DATE, -1);
				break;
			}
			
			cDateFinal.add(Calendar.DATE, 6);
			iDaysToDisplay += 7;
		}
			
		DayOfMonthInfo[] pDaysOfMonth = new DayOfMonthInfo[iDaysToDisplay];
		
		// Fill the array with consecutive dates
		for(int i = 0; i < iDaysToDisplay; i++)
		{
			// Leading and trailing entries belong to the adjacent months. Month is 0-based, as in
			// Calendar.
			pDaysOfMonth[i] = new DayOfMonthInfo(cDate.get(Calendar.YEAR), cDate.get(Calendar.MONTH), cDate.get(Calendar.DATE), false, 0);
			cDate.add(Calendar.DATE, 1);
		}
		
		return pDaysOfMonth;
	}
}
