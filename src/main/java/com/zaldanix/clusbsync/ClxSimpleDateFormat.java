/*
 * Formats dates from a SimpleDateFormat pattern, optionally swapping in localized day and month
 * names, week-number placeholders and one-letter AM/PM markers. initialize fills static name
 * tables that every instance then shares. The static factories build an instance from a string
 * resource, with a fixed fallback pattern when the resource is empty, and some of them turn on
 * week-number mode. format substitutes the pattern text, then hands the result to a fresh
 * SimpleDateFormat. getWeekNumber computes a week number in which a partial first week counts as
 * week 1 only if it holds at least four days.
 */
package com.zaldanix.clusbsync;

import android.content.Context;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ClxSimpleDateFormat
{
	public static final String TAG="ClxSimpleDateFormat";
	/**
	 * Pattern text that format rewrites on each call; it is null when the instance wraps a
	 * DateFormat that is not a SimpleDateFormat.
	 */
	protected String     m_sFormat=null;
	/**
	 * Used by format only when m_sFormat is null, and reused by parse when it is a
	 * SimpleDateFormat.
	 */
	protected DateFormat m_dtFmtOriginal=null;
	/**
	 * Symbols copied from a wrapped SimpleDateFormat and set again on each formatter that format
	 * builds, which keeps shortened AM/PM markers in force.
	 */
	protected DateFormatSymbols m_dtFmtOriginalSymbols=null;
	/**
	 * When non-null, applied to the working Calendar and to the formatter, so fields are read in
	 * this zone rather than the default one.
	 */
	protected TimeZone        m_timezone=null;
	
	protected static boolean  m_bInitialized=false;
	/**
	 * Shared by all instances and filled only by initialize; day tables are indexed by
	 * Calendar.DAY_OF_WEEK (1 to 7) and month tables by Calendar.MONTH (0 to 11).
	 */
	protected static String[] m_sDaysOfWeek;
	protected static String[] m_sDaysOfWeekAbbrev;
	protected static String[] m_sMonthsOfYear;
	protected static String[] m_sMonthsOfYearAbbrev;
	
	/**
	 * Global switch that getDateFormat and getMediumDateFormat read at call time to pick the ISO
	 * resource.
	 */
	public static boolean m_bUseISODate  = false;
	
	/**
	 * Set only by the week-number factories; it makes format replace %week and %day before any
	 * other substitution.
	 */
	protected boolean m_bWeekNumberFormat = false;
	/**
	 * A Calendar day constant passed on to getWeekNumber as the day each week starts on.
	 */
	protected int     m_iFirstDayOfWeek   = Calendar.SUNDAY;
	
	public ClxSimpleDateFormat()
	{
	}
	
	public ClxSimpleDateFormat(String sFormat)
	{
		this.m_sFormat=sFormat;
	}
	
	/**
	 * Wrapping a SimpleDateFormat keeps its pattern and symbols, so format takes the substitution
	 * path; any other DateFormat leaves m_sFormat null, so format delegates to it.
	 */
	public ClxSimpleDateFormat(DateFormat dtFmt)
	{
		if (dtFmt instanceof SimpleDateFormat)
		{
			this.m_sFormat=((SimpleDateFormat)dtFmt).toPattern();
			this.m_dtFmtOriginalSymbols=((SimpleDateFormat)dtFmt).getDateFormatSymbols();
		}
		this.m_dtFmtOriginal=dtFmt;
	}
	
	public void setTimeZone(TimeZone timezone)
	{
		m_timezone = timezone;
	}
	
	public String format(Calendar cal)
	{
		return format(cal.getTime());
	}
	
	public String format(long lDate)
	{
		return format(new Date(lDate));
	}
	
	/**
	 * Returns null for a null date. With a pattern, day and month letters are first turned into %1
	 * to %8 tokens, longest run first so that EEEE is not split by the shorter replacements.
	 * Example: "EEEE, MMMM d" becomes "%1, %5 d", then "'Monday', 'February' d", using the names
	 * from initialize. The quotes make SimpleDateFormat print the names as literal text.
	 */
	public String format(Date date)
	{
		String       sReturn;
		Calendar     cal;
		int          iDayOfWeek, iMonthOfYear;
		
		// A Calendar is used only to read the day of week, the month and the week number for the
		// substitutions; the final text comes from SimpleDateFormat.
		cal       = Calendar.getInstance();
		sReturn   = this.m_sFormat;
		
		if (date != null)
		{
			if (sReturn != null)
			{
				if (m_timezone != null)
					cal.setTimeZone(m_timezone);
				
				cal.setTime(date);
				iDayOfWeek    = cal.get(Calendar.DAY_OF_WEEK);
				iMonthOfYear  = cal.get(Calendar.MONTH);
				
				// Substitute week number and day in week
				if (m_bWeekNumberFormat)
				{
					WeekNumberInfo WNI;
					WNI = getWeekNumber(cal, m_iFirstDayOfWeek);
					
					// Week and day numbers go in as digits; the default patterns wrap %week and
					// %day in quotes, so the digits pass through as literal text.
					sReturn = sReturn.replace("%week", Integer.toString(WNI.WeekNumber));
					sReturn = sReturn.replace("%day",  Integer.toString(WNI.DayInWeek));
				}
				
				if (m_sDaysOfWeek != null)
				{	
					// Skipped when initialize has not run, so E letters then reach
					// SimpleDateFormat unchanged and use its own locale names.
					sReturn = sReturn.replace("EEEE", "%1");
					sReturn = sReturn.replace("EEE",  "%2");
					sReturn = sReturn.replace("EE",   "%3");
					sReturn = sReturn.replace("E",    "%4");
				}
				
				if (m_sMonthsOfYear != null)
				{
					// MM and M become tokens here and are restored below, so numeric months still
					// print as numbers after the name substitution.
					sReturn = sReturn.replace("MMMM", "%5");
					sReturn = sReturn.replace("MMM",  "%6");
					sReturn = sReturn.replace("MM",   "%7");
					sReturn = sReturn.replace("M",    "%8");
				}
				
				if (m_sDaysOfWeek != null)
				{
					// %1 gets the full day name; %2, %3 and %4 all get the abbreviated one.
					if (m_sDaysOfWeek != null)
						sReturn = sReturn.replace("%1", "'" + m_sDaysOfWeek[iDayOfWeek] + "'");
				}
				
				if (m_sDaysOfWeekAbbrev != null)
				{
					if (m_sDaysOfWeekAbbrev != null)
						sReturn = sReturn.replace("%2", "'" + m_sDaysOfWeekAbbrev[iDayOfWeek] + "'");
				}
				
				if (m_sDaysOfWeekAbbrev != null)
				{
					if (m_sDaysOfWeekAbbrev != null)
						sReturn = sReturn.replace("%3", "'" + m_sDaysOfWeekAbbrev[iDayOfWeek] + "'");
				}
				
				if (m_sDaysOfWeekAbbrev != null)
				{
					if (m_sDaysOfWeekAbbrev != null)
						sReturn = sReturn.replace("%4", "'" + m_sDaysOfWeekAbbrev[iDayOfWeek] + "'");
				}
				
				if (m_sMonthsOfYear != null)
				{
					if (m_sMonthsOfYear != null)
						sReturn = sReturn.replace("%5", "'" + m_sMonthsOfYear[iMonthOfYear] + "'");
				}
				
				if (m_sMonthsOfYearAbbrev != null)
				{
					if (m_sMonthsOfYearAbbrev != null)
						sReturn = sReturn.replace("%6", "'" + m_sMonthsOfYearAbbrev[iMonthOfYear] + "'");
				}
				
				if (m_sMonthsOfYearAbbrev != null)
					sReturn = sReturn.replace("%7", "MM");
				
				if (m_sMonthsOfYearAbbrev != null)
					sReturn = sReturn.replace("%8", "M");
				
				// If the rewritten pattern is rejected, the exception is swallowed and the
				// rewritten pattern string itself is returned.
				try 
				{
					SimpleDateFormat sdf = new SimpleDateFormat(sReturn);
					if (m_timezone != null)
						sdf.setTimeZone(m_timezone);
					
					// A new SimpleDateFormat starts with default symbols, so the wrapped ones are
					// applied again here.
					if (m_dtFmtOriginalSymbols != null)
						sdf.setDateFormatSymbols(m_dtFmtOriginalSymbols);
					
					sReturn = sdf.format(date);
					
				} 
				catch (IllegalArgumentException e)
				{
				}
			}
			else
			{
				// setTimeZone changes the wrapped DateFormat itself, so the zone also stays on it
				// for any later callers.
				if (m_dtFmtOriginal != null)
				{
					if (m_timezone != null)
						m_dtFmtOriginal.setTimeZone(m_timezone);
					
					sReturn = m_dtFmtOriginal.format(date);
				}
				else // No format given, use the default one
					sReturn = new SimpleDateFormat().format(date);
			}
		}
		else
			sReturn = null;
		
		return sReturn;
	}
	
	/**
	 * Loads the name tables from string resources; format uses them only after this has run. On
	 * any exception it logs and leaves m_bInitialized false.
	 */
	public static void initialize(Context context)
	{
		try 
		{
			Calendar cal;
			
			cal = Calendar.getInstance();
			cal.set(Calendar.YEAR,   2010);
			cal.set(Calendar.MONTH,  Calendar.FEBRUARY);
			cal.set(Calendar.DATE,   1);
			
			// These three tables are cleared first, so a failure partway through leaves the ones
			// not yet built as null, and format then skips their substitutions.
			m_sDaysOfWeekAbbrev  = null;
			m_sMonthsOfYear      = null;
			m_sMonthsOfYearAbbrev = null;
			
			// Size 8 so the Calendar constants SUNDAY (1) to SATURDAY (7) index the array
			// directly; slot 0 stays empty.
			m_sDaysOfWeek = new String[8];
			m_sDaysOfWeek[Calendar.SUNDAY]    = context.getString(R.string.Sunday);
			m_sDaysOfWeek[Calendar.MONDAY]    = context.getString(R.string.Monday);
			m_sDaysOfWeek[Calendar.TUESDAY]   = context.getString(R.string.Tuesday);
			m_sDaysOfWeek[Calendar.WEDNESDAY] = context.getString(R.string.Wednesday);
			m_sDaysOfWeek[Calendar.THURSDAY]  = context.getString(R.string.Thursday);
			m_sDaysOfWeek[Calendar.FRIDAY]    = context.getString(R.string.Friday);
			m_sDaysOfWeek[Calendar.SATURDAY]  = context.getString(R.string.Saturday);
			
			m_sDaysOfWeekAbbrev = new String[8];
			m_sDaysOfWeekAbbrev[Calendar.SUNDAY]    = context.getString(R.string.Sun);
			m_sDaysOfWeekAbbrev[Calendar.MONDAY]    = context.getString(R.string.Mon);
			m_sDaysOfWeekAbbrev[Calendar.TUESDAY]   = context.getString(R.string.Tue);
			m_sDaysOfWeekAbbrev[Calendar.WEDNESDAY] = context.getString(R.string.Wed);
			m_sDaysOfWeekAbbrev[Calendar.THURSDAY]  = context.getString(R.string.Thur);
			m_sDaysOfWeekAbbrev[Calendar.FRIDAY]    = context.getString(R.string.Fri);
			m_sDaysOfWeekAbbrev[Calendar.SATURDAY]  = context.getString(R.string.Sat);
			
			// Size 13 so every Calendar month constant from JANUARY (0) fits; only the twelve
			// months are filled.
			m_sMonthsOfYear = new String[13];
			m_sMonthsOfYear[Calendar.JANUARY]    = context.getString(R.string.January);
			m_sMonthsOfYear[Calendar.FEBRUARY]   = context.getString(R.string.February);
			m_sMonthsOfYear[Calendar.MARCH]      = context.getString(R.string.March);
			m_sMonthsOfYear[Calendar.APRIL]      = context.getString(R.string.April);
			m_sMonthsOfYear[Calendar.MAY]        = context.getString(R.string.May);
			m_sMonthsOfYear[Calendar.JUNE]       = context.getString(R.string.June);
			m_sMonthsOfYear[Calendar.JULY]       = context.getString(R.string.July);
			m_sMonthsOfYear[Calendar.AUGUST]     = context.getString(R.string.August);
			m_sMonthsOfYear[Calendar.SEPTEMBER]  = context.getString(R.string.September);
			m_sMonthsOfYear[Calendar.OCTOBER]    = context.getString(R.string.October);
			m_sMonthsOfYear[Calendar.NOVEMBER]   = context.getString(R.string.November);
			m_sMonthsOfYear[Calendar.DECEMBER]   = context.getString(R.string.December);
			
			m_sMonthsOfYearAbbrev = new String[13];
			m_sMonthsOfYearAbbrev[Calendar.JANUARY]    = context.getString(R.string.January_short);
			m_sMonthsOfYearAbbrev[Calendar.FEBRUARY]   = context.getString(R.string.February_short);
			m_sMonthsOfYearAbbrev[Calendar.MARCH]      = context.getString(R.string.March_short);
			m_sMonthsOfYearAbbrev[Calendar.APRIL]      = context.getString(R.string.April_short);
			m_sMonthsOfYearAbbrev[Calendar.MAY]        = context.getString(R.string.May_short);
			m_sMonthsOfYearAbbrev[Calendar.JUNE]       = context.getString(R.string.June_short);
			m_sMonthsOfYearAbbrev[Calendar.JULY]       = context.getString(R.string.July_short);
			m_sMonthsOfYearAbbrev[Calendar.AUGUST]     = context.getString(R.string.August_short);
			m_sMonthsOfYearAbbrev[Calendar.SEPTEMBER]  = context.getString(R.string.September_short);
			m_sMonthsOfYearAbbrev[Calendar.OCTOBER]    = context.getString(R.string.October_short);
			m_sMonthsOfYearAbbrev[Calendar.NOVEMBER]   = context.getString(R.string.November_short);
			m_sMonthsOfYearAbbrev[Calendar.DECEMBER]   = context.getString(R.string.December_short);
			
			// Set only after every table has been filled.
			m_bInitialized=true;
		} 
		catch (Exception e) 
		{
			Log.e(TAG,"initialize()");
		}
	}
	
	/**
	 * Example: with m_bUseISODate false and an empty format_date_10 resource, the pattern falls
	 * back to "M/d/yyyy".
	 */
	public static ClxSimpleDateFormat getDateFormat(Context context)
	{
		String sFormat;
		
		if (m_bUseISODate)
			sFormat = context.getString(R.string.format_date_10_iso);
		else
			sFormat = context.getString(R.string.format_date_10);
		
		if (sFormat == null || sFormat.length() == 0)
			sFormat = "M/d/yyyy";
		
		return new ClxSimpleDateFormat(sFormat);
	}
	
	public static ClxSimpleDateFormat getShortDateFormat(Context context)
	{
		String sFormat;
		
		sFormat = context.getString(R.string.format_date_4);
		if (sFormat == null || sFormat.length() == 0)
			sFormat = "M/d";
		
		return new ClxSimpleDateFormat(sFormat);
	}
	
	public static ClxSimpleDateFormat getMediumDateFormat(Context context)
	{
		String sFormat;
		
		if (m_bUseISODate)
			sFormat = context.getString(R.string.format_mediumdate_12_iso);
		else
			sFormat = context.getString(R.string.format_mediumdate_12);
		
		if (sFormat == null || sFormat.length() == 0)
			sFormat = "MMM d, yyyy";
		
		return new ClxSimpleDateFormat(sFormat);
	}
	
	public static ClxSimpleDateFormat getLongDateFormat(Context context)
	{
		String sFormat;
		
		sFormat = context.getString(R.string.format_longdate);
		if (sFormat == null || sFormat.length() == 0)
			sFormat = "MMMM d, yyyy";
		
		return new ClxSimpleDateFormat(sFormat);
	}
	
	public static ClxSimpleDateFormat getLongDateNoYearFormat(Context context)
	{
		String sFormat=context.getString(R.string.format_longdate_noyear);
		if (sFormat==null || sFormat.length()==0)
			sFormat="MMMM d";
			
		return new ClxSimpleDateFormat(sFormat);
	}
	
	public static ClxSimpleDateFormat getLongDateFormatWithDayOfWeek(Context context)
	{
		String sFormat;
		
		sFormat = context.getString(R.string.format_longdate);
		if (sFormat==null || sFormat.length()==0)
			sFormat="MMMM d, yyyy";
		// The prefix yields the full localized day name once format runs its substitution.
		sFormat = "EEEE, "+sFormat;
		
		return new ClxSimpleDateFormat(sFormat);
	}
	
	/**
	 * Same as getLongDateWNFormat, but with the full day name in front.
	 */
	public static ClxSimpleDateFormat getLongDateFormatWithDayOfWeekWN(Context context, int iFirstDayOfWeek)
	{
		String            sDate;
		ClxSimpleDateFormat sdtTemp;
		
		// Show Week Number along with this format
		sDate = "EEEE, " + context.getString(R.string.format_longdate_wn);
		if (sDate == null || sDate.length() == 0)
			sDate = "EEEE, MMMM d, yyyy 'w%week-%day'";
		
		sdtTemp=new ClxSimpleDateFormat(sDate);
		// Set after construction because no constructor takes these settings.
		sdtTemp.m_bWeekNumberFormat=true;
		sdtTemp.m_iFirstDayOfWeek = iFirstDayOfWeek;
		
		return sdtTemp;
	}
	
	public static ClxSimpleDateFormat getLongDateWNFormat(Context context, int iFirstDayOfWeek)
	{
		return getLongDateWNFormat(context, iFirstDayOfWeek, false);
	}
	
	/**
	 * bLongFormat selects the resource with the longer week and day wording; each branch has its
	 * own fallback pattern.
	 */
	public static ClxSimpleDateFormat getLongDateWNFormat(Context context, int iFirstDayOfWeek, boolean bLongFormat)
	{
		String            sDate;
		ClxSimpleDateFormat sdtTemp;
		
		if (bLongFormat == false)
		{
			// Show Week Number along with this format
			sDate = context.getString(R.string.format_longdate_wn);
			if (sDate == null || sDate.length() == 0)
				sDate = "MMMM d, yyyy 'w%week-%day'";
		}
		else
		{
			sDate = context.getString(R.string.format_longdate_wn_full);
			if (sDate == null || sDate.length() == 0)
				sDate = "MMMM d, yyyy 'Week %week Day %day'";
		}
		
		sdtTemp=new ClxSimpleDateFormat(sDate);
		sdtTemp.m_bWeekNumberFormat=true;
		sdtTemp.m_iFirstDayOfWeek = iFirstDayOfWeek;
		
		return sdtTemp;
	}
	
	public static ClxSimpleDateFormat getMediumDateWNFormat(Context context, int iFirstDayOfWeek)
	{
		String            sDate;
		ClxSimpleDateFormat sdtTemp;
		
		// Show Week Number along with this format
		sDate = context.getString(R.string.format_mediumdate_wn);
		if (sDate == null || sDate.length() == 0)
			sDate = "MMM d, yyyy";
		
		sdtTemp=new ClxSimpleDateFormat(sDate);
		sdtTemp.m_bWeekNumberFormat=true;
		sdtTemp.m_iFirstDayOfWeek = iFirstDayOfWeek;
		
		return sdtTemp;
	}
	
	public static ClxSimpleDateFormat getWNFormat(Context context, int iFirstDayOfWeek)
	{
		String            sDate;
		ClxSimpleDateFormat sdtTemp;
		
		// Show Week Number along with this format
		sDate = context.getString(R.string.format_week_number);
		if (sDate == null || sDate.length() == 0)
			sDate = "w%week";
		
		sdtTemp=new ClxSimpleDateFormat(sDate);
		sdtTemp.m_bWeekNumberFormat=true;
		sdtTemp.m_iFirstDayOfWeek = iFirstDayOfWeek;
		
		return sdtTemp;
	}
	
	public static ClxSimpleDateFormat getTimeFormat(Context context)
	{
		return getTimeFormat(context, true);
	}
	
	// Returns the system time format, optionally with 1-letter am/pm markers
	public static ClxSimpleDateFormat getTimeFormat(Context context, boolean bShortenAmPm)
	{
		java.text.DateFormat dtFmtTemp;
		
		// Starts from the device time format; the AM/PM and 12/24-hour changes below apply only
		// when it is a SimpleDateFormat and bShortenAmPm is true.
		dtFmtTemp = android.text.format.DateFormat.getTimeFormat(context);
		if (dtFmtTemp instanceof SimpleDateFormat && bShortenAmPm)
		{
			SimpleDateFormat sdfTemp = (SimpleDateFormat)dtFmtTemp;
			if (sdfTemp != null)
			{
				String[]             sAmPm = null;
				String               sFmt  = null;
				DateFormatSymbols    dfs   = sdfTemp.getDateFormatSymbols();
				
				if (dfs != null)
				{
					sAmPm = dfs.getAmPmStrings();
					if (sAmPm != null && sAmPm.length >= 2)
					{
						//Make it 1 letter only
						String s0 = sAmPm[0];
						String s1 = sAmPm[1];
						
						if (s0 != null && s1 != null)
						{
							// Keeps only the first lowercased letter; for example "AM" and "PM"
							// become "a" and "p".
							s0 = s0.toLowerCase().substring(0, 1);
							s1 = s1.toLowerCase().substring(0, 1);
							
							sAmPm[0] = s0;
							sAmPm[1] = s1;
							
							dfs.setAmPmStrings(sAmPm);
						}
					}
				}
				
				// The symbols are set back so the formatter uses the shortened markers.
				sdfTemp.setDateFormatSymbols(dfs);
				
				sFmt = sdfTemp.toPattern();
				
				// This aligns the pattern with the device 12/24-hour setting. Example for 24-hour:
				// "h:mm a" becomes "H:mm", since h turns into H and the marker is removed.
				if (android.text.format.DateFormat.is24HourFormat(context))
				{
					if(sFmt.indexOf("H") < 0) // Pattern has no 24 hour field
					{
						sFmt = sFmt.replace("h", "H");
						sFmt = sFmt.replace("a", "").trim();
					}
				}
				else
				{
					if (sFmt.indexOf("h") < 0) // Pattern has no 12 hour field
					{
						// Example for 12-hour: "HH:mm" becomes "hh:mm a", and the step below joins
						// the marker to give "hh:mma".
						sFmt = sFmt.replace("H", "h");
						sFmt = sFmt.replace("K", "h");
						
						if (sFmt.indexOf("a") < 0)
							sFmt += " a";
						
						sFmt = sFmt.trim();
					}
				}
				
				//Now reapply it
				sFmt = sFmt.replace(" a", "a");
				// The formatter is changed in place, and the constructor below then reads its new
				// pattern and shortened symbols.
				sdfTemp.applyPattern(sFmt);
			}
		}
		// When the device format is not a SimpleDateFormat, the wrapper delegates to it as is.
		return new ClxSimpleDateFormat(dtFmtTemp);
	}
	
	/**
	 * Joins the date pattern and the time pattern with a space and builds one formatter from the
	 * result.
	 */
	public static ClxSimpleDateFormat getDateTimeFormat(Context context, boolean bShortenAmPm)
	{
		ClxSimpleDateFormat      sdtDate, sdtTime;
		SimpleDateFormat sdfTemp;
		
		sdtDate    = getDateFormat(context);
		sdtTime    = getTimeFormat(context, bShortenAmPm);
		// This new formatter has default symbols, so the AM/PM shortening is done again below.
		sdfTemp = new SimpleDateFormat(sdtDate.m_sFormat + " " + sdtTime.m_sFormat);
		
		if (sdfTemp != null && bShortenAmPm)
		{
			String[]             sAmPm = null;
			DateFormatSymbols    dfs   = null;
			
			dfs   = sdfTemp.getDateFormatSymbols();
			
			if (dfs != null)
			{
				sAmPm = dfs.getAmPmStrings();
				if (sAmPm != null && sAmPm.length >= 2)
				{
					//Make it 1 letter only
					String s0 = sAmPm[0];
					String s1 = sAmPm[1];
					
					if (s0 != null && s1 != null)
					{
						s0 = s0.toLowerCase().substring(0, 1);
						s1 = s1.toLowerCase().substring(0, 1);
						
						sAmPm[0] = s0;
						sAmPm[1] = s1;
						
						dfs.setAmPmStrings(sAmPm);
					}
				}
			}
			
			sdfTemp.setDateFormatSymbols(dfs);
		}
		// The constructor keeps the pattern and the shortened symbols, so format reapplies both on
		// each call.
		return new ClxSimpleDateFormat(sdfTemp);
	}
	
	public static ClxSimpleDateFormat getDateFormatCL()
	{
		return getDateFormatCL(null);
	}
	
	/**
	 * Returns a fixed pattern; the context is not used, so every locale gets the same output.
	 */
	public static ClxSimpleDateFormat getDateFormatCL(Context context)
	{
		return new ClxSimpleDateFormat("yyyy-MM-dd");
	}
	
	public static ClxSimpleDateFormat getTimeFormatCL()
	{
		return getTimeFormatCL(null);
	}
	
	public static ClxSimpleDateFormat getTimeFormatCL(Context context)
	{
		return new ClxSimpleDateFormat("HH:mm:ss");
	}
	
	public static ClxSimpleDateFormat getDateTimeFormatCL()
	{
		return getDateTimeFormatCL(null);
	}
	
	/**
	 * Example: noon on the first day of 2010 formats as "2010-01-01 12:00:00".
	 */
	public static ClxSimpleDateFormat getDateTimeFormatCL(Context context)
	{
		return new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	
	public static String formatCL(Context context, long lDate)
	{
		return getDateTimeFormatCL(context).format(lDate);
	}
	
	/**
	 * The zone set here affects only this new instance.
	 */
	public static String formatCL(Context context, long lDate, TimeZone timezone)
	{
		ClxSimpleDateFormat ssdf = getDateTimeFormatCL(context);
		ssdf.setTimeZone(timezone);
		
		return ssdf.format(lDate);
	}
	
	/**
	 * WeekNumber is the computed week; DayInWeek is 1 for iFirstDayOfWeek through 7.
	 */
	public static class WeekNumberInfo
	{
		public int WeekNumber = 0;
		public int DayInWeek = 0;
	}
	
	/**
	 * Counts whole weeks from the year's first iFirstDayOfWeek. Example: 1 January is a Thursday
	 * and weeks start on Monday, so iDaysBefore is 4, Thursday is at distance 0, the flag is true
	 * and the offset is 2. The first Monday is day 5, so day 20 gives (15 / 7) + 2 = 4 and day in
	 * week 15 % 7 + 1 = 2.
	 */
	public static WeekNumberInfo getWeekNumber(Calendar cal, int iFirstDayOfWeek)
	{
		Calendar calTemp;
		int      iCurrentDayOfYear, iFirstDayOfYearOffset, iWeekNumber;
		boolean  bHas4DaysOrMoreThisWeek = false;
		
		iCurrentDayOfYear   = cal.get(Calendar.DAY_OF_YEAR);
		calTemp = Calendar.getInstance();
		
		// Midnight on 1 January of the given date's year, used to find the weekday the year starts
		// on.
		calTemp.set(cal.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
		calTemp.set(Calendar.MILLISECOND, 0);
		
		// On 1/1 does the first week have at least 4 days in it? The days before the first
		// FirstDayOfWeek do when the year's first Thursday is among them.
		int iDaysBefore = (iFirstDayOfWeek - calTemp.get(Calendar.DAY_OF_WEEK) + 7) % 7;
		if ((Calendar.THURSDAY - calTemp.get(Calendar.DAY_OF_WEEK) + 7) % 7 < iDaysBefore)
			bHas4DaysOrMoreThisWeek = true;
		
		// The first partial week counts as week 1 if it has at least 4 days, and then the first
		// FirstDayOfWeek begins week 2
		iFirstDayOfYearOffset = bHas4DaysOrMoreThisWeek ? 2 : 1;
		// Example: 1 January is a Friday and the week starts on Sunday. The flag is false and the
		// offset is 1, so the first Sunday (day 3) begins week 1 and day 10 begins week 2.
		
		// Determine the first FirstDayOfWeek of the year
		while (calTemp.get(Calendar.DAY_OF_WEEK) != iFirstDayOfWeek)
		{
			// Moves forward at most six days, to the first day that starts a week.
			calTemp.add(Calendar.DATE, 1);
		}
		
		// Get offset in days
		int iDateOffset = iCurrentDayOfYear - calTemp.get(Calendar.DAY_OF_YEAR);
		
		// Get number in weeks
		if (iDateOffset >= 0)
			iWeekNumber = (iDateOffset / 7) + iFirstDayOfYearOffset;
		else
			iWeekNumber = 0;
		
		// Determine day in week
		int iDayInWeek = (iDateOffset % 7);
		// Dates before the first week start have a negative offset, and Java's % keeps the sign,
		// so 7 is added. Example: offset -3 gives 4, then 5.
		if (iDayInWeek < 0)
			iDayInWeek = iDayInWeek + 7;
		iDayInWeek++;
		
		// Dates before the first full week belong either to week 1, when the partial week has four
		// or more days, or to the last week of the previous year.
		if (iWeekNumber == 0)
		{
			if (bHas4DaysOrMoreThisWeek)
				iWeekNumber = 1;
			else //Get the last week of last year
			{
				calTemp = Calendar.getInstance();
				calTemp.set(cal.get(Calendar.YEAR) - 1, Calendar.JANUARY, 1, 0, 0, 0);
				
				// The previous year has 53 weeks when it started or ended on a Thursday, and 52
				// weeks otherwise.
				if (calTemp.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
					iWeekNumber = 53;
				else
					iWeekNumber = 52;
				
				//Dec 31 of previous year
				calTemp = Calendar.getInstance();
				calTemp.set(cal.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 31, 0, 0, 0);
				if (calTemp.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
					iWeekNumber = 53;
			}
		}
		
		// Checks the date one week later; if that date falls in week 2, this date is moved into
		// week 1 of the next year.
		if (iWeekNumber >= 53)
		{
			// Week 53 is really week 1 of next year if the week after is week 2
			calTemp = Calendar.getInstance();
			calTemp.setTimeInMillis(cal.getTimeInMillis());
			calTemp.add(Calendar.DATE, 7);
			WeekNumberInfo WNI = getWeekNumber(calTemp, iFirstDayOfWeek);
			if (WNI.WeekNumber == 2)
				iWeekNumber = 1;
		}
		
		WeekNumberInfo WNI = new WeekNumberInfo();
		WNI.WeekNumber = iWeekNumber;
		WNI.DayInWeek = iDayInWeek;
		return WNI;
	}
	
	/**
	 * Uses the raw pattern; the name tables and week placeholders are not applied, so the input
	 * must match plain SimpleDateFormat syntax.
	 */
	public Date parse(String text) throws ParseException
	{
		SimpleDateFormat formatter;
		
		// A wrapped SimpleDateFormat is reused as is, so setting the time zone below also changes
		// it.
		if (m_dtFmtOriginal != null && m_dtFmtOriginal instanceof SimpleDateFormat)
			formatter = (SimpleDateFormat)m_dtFmtOriginal;
		else if (m_sFormat == null)
			formatter = new SimpleDateFormat();
		else
			formatter = new SimpleDateFormat(m_sFormat);
		
		if (m_timezone != null)
			formatter.setTimeZone(m_timezone);
		
		return formatter.parse(text);
	}
}
