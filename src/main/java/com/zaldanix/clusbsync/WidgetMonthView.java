package com.zaldanix.clusbsync;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;

/**
 * Month-grid widget. Settings and the month's events are reloaded into the fields on every update,
 * and each widget id is rebuilt from them for the current month only.
 */
public class WidgetMonthView extends AppWidgetProvider 
{
	public static final String TAG = "WidgetMonthView";
	public static final String ACTION_REFRESH = "REFRESH";
	
	private static final Uri   CONTENT_URI            = Uri.parse("content://com.zaldanix.clusb/month");
	
	private static final int   MAX_ENTRIES_PER_DAY = 3;
	private static final String  PRIVACY_MASK           = "*****";
	
	private ArrayList<Record.Event> m_cEvents             = null;
	private int                     m_iThemeID            = 0;
	private long                    m_lWeekendColor       = 1;
	private long                    m_lShowCompleted      = 0;
	private boolean                 m_bShowPrivate        = false;
	private boolean                 m_bMaskPrivate        = false;
	private int                     m_iFirstDayOfWeek     = Calendar.SUNDAY;   // 1 = Sun, 2 = Mon, etc
	private long                    m_lCalenderMonthViewCategoryColors = 0; 
	
	private Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoryInfo = null;

	@Override
	public void onReceive(Context context, Intent intent) 
    {
		Log.logIntent(intent, TAG + ".onReceive()");
		super.onReceive(context, intent);
	
		// A REFRESH broadcast reloads events and redraws every instance of this provider, not just
		// one id.
		if (intent.getAction().equals(ACTION_REFRESH))
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		    ComponentName componentName = new ComponentName(context, WidgetMonthView.class);
		    
		    m_cEvents = getEvents(context, getStartOfMonth());
		    
		    // onUpdate calls loadSettings, which reads the preferences and fetches the events
		    // again before drawing.
		    onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(componentName));
		}
    }
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
    {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	
	    if (appWidgetIds != null && appWidgetIds.length != 0)
	    {
	    	Log.d(TAG, "onUpdate() START");
	    	try
	    	{
		    	// Loaded once before the loop so all widget ids draw from the same settings and
		    	// event list. An exception on one id skips the remaining ids and is only logged.
		    	loadSettings(context);
		        for (int appWidgetId : appWidgetIds) 
		        {
		            updateWidget(context, appWidgetManager, appWidgetId) ;
		        }
	    	}
	    	catch(Exception cE)
	    	{
	    		Log.e(TAG, "onUpdate()", cE);
	    	}
	    	
	    	Log.d(TAG, "onUpdate() END");
	    }
    }

	// Get the start day time for the month we will be displaying
	private Calendar getStartOfMonth()
	{
		Calendar cStartOfMonth = Calendar.getInstance();
		cStartOfMonth.set(Calendar.DAY_OF_MONTH, 1);
		cStartOfMonth.set(Calendar.HOUR_OF_DAY, 0);
		cStartOfMonth.set(Calendar.MINUTE, 0);
		cStartOfMonth.set(Calendar.SECOND, 0);
		cStartOfMonth.set(Calendar.MILLISECOND, 0);
		return(cStartOfMonth);
	}

	// Returns the first day that will be displayed on the month view
	// which someday might be in the previous month (ie the 29th on a month that starts
	// on a Sunday)
	// cStart: The start of the month (ie day of month = 1, etc)
	// iFirstDayOfWeek: 1 = Sun, 2 = Mon, .. 7 = Sat
	public static Calendar getFirstDayInView(Calendar cStart, int iFirstDayOfWeek)
	{
		// Stays null when iFirstDayOfWeek is not a Calendar day constant 1..7.
		Calendar cDate = null;
		
		if (iFirstDayOfWeek == Calendar.SUNDAY    || 
			iFirstDayOfWeek == Calendar.MONDAY    || 
			iFirstDayOfWeek == Calendar.TUESDAY   || 
			iFirstDayOfWeek == Calendar.WEDNESDAY ||
			iFirstDayOfWeek == Calendar.THURSDAY  || 
			iFirstDayOfWeek == Calendar.FRIDAY    ||
			iFirstDayOfWeek == Calendar.SATURDAY)
		{
			cDate = Calendar.getInstance();
			cDate.setTimeInMillis(cStart.getTimeInMillis());
			
			cDate.set(Calendar.DAY_OF_MONTH, 1);
			// Steps back from the 1st to the nearest iFirstDayOfWeek. For a month starting on
			// Wednesday with Sunday first, this goes back 3 days.
			while(cDate.get(Calendar.DAY_OF_WEEK) != iFirstDayOfWeek)
				cDate.add(Calendar.DAY_OF_MONTH, -1);
		}
		return(cDate);
	}
	
	// Returns the last day that will be displayed on the month view
	// which someday might be in the next month (ie the 1st on a month that ends
	// on a Saturday)
	// cStart: The start of the month (ie day of month = 1, etc)
	// iFirstDayOfWeek: 1 = Sun, 2 = Mon, .. 7 = Sat
	public static Calendar getLastDayInView(Calendar cStart, int iFirstDayOfWeek)
	{
		// Stays null when iFirstDayOfWeek is not 1..7.
		Calendar cDate = null;
		
		if (iFirstDayOfWeek == Calendar.SUNDAY    || 
			iFirstDayOfWeek == Calendar.MONDAY    || 
			iFirstDayOfWeek == Calendar.TUESDAY   || 
			iFirstDayOfWeek == Calendar.WEDNESDAY ||
			iFirstDayOfWeek == Calendar.THURSDAY  || 
			iFirstDayOfWeek == Calendar.FRIDAY    ||
			iFirstDayOfWeek == Calendar.SATURDAY)
		{
			cDate = Calendar.getInstance();
			cDate.setTimeInMillis(cStart.getTimeInMillis());
			
			cDate.set(Calendar.DAY_OF_MONTH, cDate.getMaximum(Calendar.DAY_OF_MONTH));
			
			// Keep adding days until we hit the first day of week, then subtract 1 from that to get the last day
			while(cDate.get(Calendar.DAY_OF_WEEK) != iFirstDayOfWeek)
				cDate.add(Calendar.DAY_OF_MONTH, 1);
			
			// The loop stops on the first day of the following week, so one day back is the last
			// cell in the grid. If that day is already iFirstDayOfWeek, the loop does not run and
			// this still steps back one.
			cDate.add(Calendar.DAY_OF_MONTH, -1);
		}
		
		return(cDate);
	}
	
	private void loadSettings(Context context)
	{
		m_iThemeID                         = (int)App.getPrefLong(context, "theme");
		
		// Force the dark theme
		m_iThemeID                         = 1;
		
		// Must be read before getEvents below, because the event range is the grid range built
		// from the first day of the week.
		m_iFirstDayOfWeek                  = (int)App.getPrefLong(context, "firstDayOfWeek"); 
		m_lCalenderMonthViewCategoryColors = App.getPrefLong(context, "calendarMonthViewCategoryColors");
		
		// m_iThemeID was forced to 1 above, so only the black-theme weekend preference is read.
		if (m_iThemeID == 1)
			m_lWeekendColor = App.getPrefLong(context, "weekendColorThemeBlack");
		else
			m_lWeekendColor = App.getPrefLong(context, "weekendColorThemeWhite"); 
		
		// hidePrivate 0 means private events are shown. maskPrivate 1 means their names are
		// replaced by PRIVACY_MASK.
		m_bShowPrivate                     = App.getPrefLong(context, "hidePrivate") == 0;
		m_bMaskPrivate                     = App.getPrefLong(context, "maskPrivate") == 1;
		m_lShowCompleted                   = App.getPrefLong(context, "calendarShowCompleted");
	
		// Get the events for this month
		m_cEvents = getEvents(context, getStartOfMonth());
		
		// Left unchanged when there is no database. getCategoryColor then falls back to the
		// theme's text color.
		if (App.DB != null)
			m_hashCategoryInfo = App.DB.getCategoryListMap(0, true, true);
	}
	
	public ArrayList<Record.Event> getEvents(Context context, Calendar cStartOfMonth)
	{
		ArrayList<Record.Event> cEvents         = new ArrayList<Record.Event>();
		// Both ends are null when m_iFirstDayOfWeek is outside 1..7. The add below then throws,
		// and the catch returns the empty list.
		Calendar                cEvent          = getFirstDayInView(cStartOfMonth, m_iFirstDayOfWeek);
		Calendar                cEventTo        = getLastDayInView(cStartOfMonth, m_iFirstDayOfWeek);
		Cursor                  cursor          = null;		
		
		Log.d(TAG, "getEvents() START");
		try
		{
			// Moves the end to midnight after the last grid day so the query covers that whole
			// day.
			cEventTo.add(Calendar.DATE, 1);
			
			// Make sure we have an App.DB object or all the database access calls
			// will fail. May not have it if the App object wasn't initialized
			if (App.DB == null)
				App.initialize(context);
			
			if (App.DB != null && DejaLink.isEncryptionValid())
			{
				cursor = App.DB.getInternalEvents(null, cEvent.getTimeInMillis(), cEventTo.getTimeInMillis(), 
			    		m_bShowPrivate, m_lShowCompleted);
				
				if (cursor != null)
				{
				    for (boolean bMore = cursor.moveToFirst(); bMore; bMore = cursor.moveToNext()) 
				    {
				        Record.Event cRecord = new Record.Event();

				        if (Record.loadRecordFromInternalEvent(cRecord, cursor) == true)
				        	cEvents.add(cRecord);
					}
				    
				    // getEventsForDay binary-searches this list by start time, so it must be
				    // sorted before use.
				    Collections.sort(cEvents);
				    
				    cursor.close();
				} // if (cursor != null)
			} // if (App.DB != null)
		}
		catch (Exception cE)
		{
			Log.e(TAG, "getEvents()", cE);
		}			

		Log.d(TAG, "getEvents() END");
		
		return(cEvents);
	}
	
	private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) 
    {
		Log.d(TAG, "updateWidget(" + appWidgetId + ") START");
		
		RemoteViews views;

		// Build a simple views
		views = createMonth(context, getStartOfMonth());

		// Tell the AppWidgetManager to perform an update on the current app widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
		
		Log.d(TAG, "updateWidget(" + appWidgetId + ") END");
    }

	private RemoteViews createMonth(Context context, Calendar cMonth)
	{
		Calendar         cDate      = Calendar.getInstance();
		RemoteViews      rvMain     = new RemoteViews(context.getPackageName(), R.layout.widget_month_view);
		ClxSimpleDateFormat sdf        = new ClxSimpleDateFormat("MMMM");
		
		int iMaxDaysInMonth = cMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		int iWeekCount      = 6;
		long lAddDateTime     = 0;
		
		if (App.useNewInterface(context) == true)
		{
			rvMain.setInt(R.id.LayoutTop, "setBackgroundResource", R.drawable.widget_background_top_newinterface);
		}
		
		Calendar cAddDate = Calendar.getInstance();
		
		if (cAddDate.get(Calendar.YEAR)  == cMonth.get(Calendar.YEAR) && 
			cAddDate.get(Calendar.MONTH) == cMonth.get(Calendar.MONTH))
			lAddDateTime = cAddDate.getTimeInMillis();
		else
		{
			cAddDate.setTimeInMillis(cMonth.getTimeInMillis());
			cAddDate.set(Calendar.DAY_OF_MONTH, 15);
			lAddDateTime = cAddDate.getTimeInMillis();			
		}
		
		// This is kind of redundant now that I see that we have an easy way to get the first day to display in the grid
		// May want to switch it over to use getFirstDayInView
		cDate.setTimeInMillis(cMonth.getTimeInMillis());
		// Counts the leading days shown from the previous month. Relies on m_iFirstDayOfWeek being
		// 1..7; no other value ends this loop.
		int iToSubtract = 0;
		while(cDate.get(Calendar.DAY_OF_WEEK) != m_iFirstDayOfWeek)
		{
			cDate.add(Calendar.DAY_OF_MONTH, -1);
			iToSubtract++;
		}
		
		// Ceiling of (days in month + leading days) / 7. With 31 days and 3 leading days, (31 + 3 + 6) / 7 = 5 rows.
		iWeekCount = (iMaxDaysInMonth + iToSubtract + 6) / 7;
		
		for (int iCount = 0; iCount < iWeekCount; iCount++)
		{
			// Clears the row first so repeated updates do not stack new week views onto old ones.
			rvMain.removeAllViews(getWeekViewID(iCount+1));
			rvMain.setViewVisibility(getWeekViewID(iCount + 1), View.VISIBLE);
			rvMain.addView(getWeekViewID(iCount + 1), createWeek(context, cMonth, cDate));
			cDate.add(Calendar.DAY_OF_MONTH, 7);
		}
		
		// If we have less than 6 weeks, hide the rest of the rows
		for (int iCount = iWeekCount; iCount < 6; iCount++)
			rvMain.setViewVisibility(getWeekViewID(iCount + 1), View.GONE);
		
		rvMain.setTextViewText(R.id.text_month, sdf.format(cMonth));
		rvMain.setTextViewText(R.id.text_year, Integer.toString(cMonth.get(Calendar.YEAR)));
		
		updateDayOfWeekNames(context, rvMain);
		
		if (m_iThemeID == 1)
			rvMain.setInt(R.id.linearLayoutMain, "setBackgroundResource", R.drawable.widget_background_bottom);
		else
			rvMain.setInt(R.id.linearLayoutMain, "setBackgroundColor", context.getResources().getColor(R.color.white));
		
		// Setup the onClickListener to goto the activity to view that month
	    Intent launchActivity = new Intent(context, EventsMonthViewActivity.class);
	    // The month's start time is carried in the data URI, which also keeps this PendingIntent
	    // distinct from the others.
	    launchActivity.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(cMonth.getTimeInMillis())));

		// Every PendingIntent here uses request code 0. They stay distinct only because their
		// target class, action or data URI differ; extras are not compared.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, 
                launchActivity, PendingIntent.FLAG_MUTABLE);	    
	    
        rvMain.setOnClickPendingIntent(R.id.LayoutTop, pendingIntent);    
        
        // Open search
	    Intent searchIntent = new Intent(context, EventsMonthViewActivity.class);
	    searchIntent.setAction(Intent.ACTION_VIEW);
	    searchIntent.setData(Uri.withAppendedPath(CONTENT_URI, Long.toString(cMonth.getTimeInMillis())));
	    searchIntent.putExtra("extraLaunchSearch", true);
	    searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PendingIntent piSearch = PendingIntent.getActivity(context, 0, 
				searchIntent, PendingIntent.FLAG_MUTABLE);	    
	    
        rvMain.setOnClickPendingIntent(R.id.ImageViewSearch, piSearch);    

	    Intent addIntent = new Intent(context, EventActivity.class);
	    addIntent.setAction(Intent.ACTION_INSERT);
	    addIntent.setData(Uri.withAppendedPath(CONTENT_URI, "add"));
	    addIntent.putExtra("displayDay", lAddDateTime);
	    Log.d(TAG, "Default Add Date: " + lAddDateTime);
	    addIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PendingIntent piAdd = PendingIntent.getActivity(context, 0, 
				addIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);	    
	    
        rvMain.setOnClickPendingIntent(R.id.ImageViewAdd, piAdd);    
        
	    Intent optionsIntent = new Intent(context, EventsOptionsActivity.class);

		PendingIntent piOptions = PendingIntent.getActivity(context, 0, 
				optionsIntent, PendingIntent.FLAG_MUTABLE);	    
	    
        rvMain.setOnClickPendingIntent(R.id.ImageViewMore, piOptions);    
        
        
        // If we don't have access to the DejaLink database, we'll show some error text
        if ((App.DB == null || DejaLink.isEncryptionValid() == false) && ClSqlDatabase.useEncryption(context) == true)
        {
    		if (m_iThemeID == 1)
	        {
	    		rvMain.setTextColor(R.id.textViewNoDbAccess, context.getResources().getColor(R.color.white));
	    		rvMain.setInt(R.id.textViewNoDbAccess, "setBackgroundColor", context.getResources().getColor(R.color.black));
	        }
	        else
	        {
	    		rvMain.setTextColor(R.id.textViewNoDbAccess,  context.getResources().getColor(R.color.black));
	    		rvMain.setInt(R.id.textViewNoDbAccess, "setBackgroundColor", context.getResources().getColor(R.color.white));
	        }
        	
        	rvMain.setViewVisibility(R.id.textViewNoDbAccess, View.VISIBLE);
        }
        else
        	rvMain.setViewVisibility(R.id.textViewNoDbAccess, View.GONE);        
        	
		return(rvMain);
	}
	
	// Every week view has 7 day views which will be layout from the left and right
	private RemoteViews createWeek(Context context, Calendar cMonth, Calendar cDate)
	{
		RemoteViews rvWeek = new RemoteViews(context.getPackageName(), R.layout.widget_month_view_week);
		// Copied so that advancing through the seven days does not move the caller's date, which
		// createMonth advances by 7 itself.
		Calendar ccDate = Calendar.getInstance();
		ccDate.setTimeInMillis(cDate.getTimeInMillis());

		for (int iCount = 0; iCount < 7; iCount++)
		{
			rvWeek.addView(R.id.linearLayoutWeek, createDay(context, cMonth, ccDate));
			ccDate.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		return(rvWeek);
	}
	
	private RemoteViews createDay(Context context, Calendar cMonth, Calendar cDate)
	{
		RemoteViews rvDay     = new RemoteViews(context.getPackageName(), R.layout.widget_month_view_day);
		Calendar    cCurrent = Calendar.getInstance();

		rvDay.setTextViewText(R.id.textViewDay, Integer.toString(cDate.get(Calendar.DAY_OF_MONTH)));
		
		if (m_iThemeID == 1)
            rvDay.setInt(R.id.textViewDay, "setTextColor", context.getResources().getColor(R.color.white));
		else
            rvDay.setInt(R.id.textViewDay, "setTextColor", context.getResources().getColor(R.color.black)); 
		
		// Days outside the displayed month get a smaller number
		if (cMonth.get(Calendar.MONTH) != cDate.get(Calendar.MONTH))
			rvDay.setFloat(R.id.textViewDay, "setTextSize", 8);
		
		// Today's border takes precedence over the weekend border.
		if (cCurrent.get(Calendar.YEAR)  == cDate.get(Calendar.YEAR) &&
			cCurrent.get(Calendar.MONTH) == cDate.get(Calendar.MONTH) &&
			cCurrent.get(Calendar.DATE)  == cDate.get(Calendar.DATE))
		{
			rvDay.setInt(R.id.layoutDay, "setBackgroundResource", getBorderTodayResourceID(m_iThemeID));
		}
		else
		{
			// Saturday and Sunday are treated as weekend whatever the first day of the week is.
			if (cDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || cDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
				rvDay.setInt(R.id.layoutDay, "setBackgroundResource", getBorderWeekendResourceID(m_iThemeID, m_lWeekendColor));
			else
				rvDay.setInt(R.id.layoutDay, "setBackgroundResource", getBorderWeekdayResourceID(m_iThemeID));
		}
		
		// First get all the events that occur on this day
	    ArrayList<Record.Event> cDayEvents = getEventsForDay(cDate, m_cEvents);
	    int                     iMax       = 0;
	    
	    // Only MAX_ENTRIES_PER_DAY (3) text views exist per day. Further events are dropped.
	    if (cDayEvents.size() > MAX_ENTRIES_PER_DAY)
	    	iMax = MAX_ENTRIES_PER_DAY;
	    else
	    	iMax = cDayEvents.size();
	    
	    	
	    int iCount = 0;
	    while (iCount < iMax)
	    {
	    	addEventView(context, rvDay, cDayEvents.get(iCount), iCount);
	    	Log.d(TAG, "Subject: " + (cDayEvents.get(iCount)).sName + " [" + ClxSimpleDateFormat.formatCL(context, cDate.getTimeInMillis()) + "]");
	    	iCount++;		    
	    }
	    
	    // Add blank views if required
	    for (iCount = iCount; iCount < MAX_ENTRIES_PER_DAY; iCount++)
	    	rvDay.setTextViewText(getTextViewID(iCount), "");
	    
	    // Setup the onClickListener to goto the activity to view that day
	    Intent launchActivity = new Intent(context, EventsWeekViewActivity.class);
	    launchActivity.setAction(Intent.ACTION_VIEW);
	    launchActivity.putExtra("DAYVIEW", true);
	    // The day's midnight time is in the URI, which makes each cell's PendingIntent distinct
	    // despite the shared request code 0.
	    launchActivity.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(cDate.getTimeInMillis())));
	    
	    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, 
	            launchActivity, PendingIntent.FLAG_MUTABLE);	    
	    
	    rvDay.setOnClickPendingIntent(R.id.layoutDay, pendingIntent);
	    
		return(rvDay);
	}
	
	private void updateDayOfWeekNames(Context context, RemoteViews rvTarget)
	{
		String sDayOfWeek = null;
		int    iToday     = m_iFirstDayOfWeek;
		
		for (int iCount = 0; iCount < 7; iCount++)
		{
			// Wraps from Calendar.SATURDAY back to Calendar.SUNDAY. With Monday first, the headers read Mon through
			// Sun. A value outside 1..7 leaves sDayOfWeek null.
			switch(iToday)
			{
				case Calendar.SUNDAY: 
					sDayOfWeek = context.getResources().getString(R.string.Sun);
					iToday = Calendar.MONDAY;						
					break;
				case Calendar.MONDAY: 
					sDayOfWeek = context.getResources().getString(R.string.Mon);
					iToday = Calendar.TUESDAY;
					break;
				case Calendar.TUESDAY: 
					sDayOfWeek = context.getResources().getString(R.string.Tue);
					iToday = Calendar.WEDNESDAY;
					break;
				case Calendar.WEDNESDAY: 
					sDayOfWeek = context.getResources().getString(R.string.Wed);
					iToday = Calendar.THURSDAY;
					break;
				case Calendar.THURSDAY: 
					sDayOfWeek = context.getResources().getString(R.string.Thur);
					iToday = Calendar.FRIDAY;
					break;
				case Calendar.FRIDAY: 
					sDayOfWeek = context.getResources().getString(R.string.Fri);
					iToday = Calendar.SATURDAY;
					break;
				case Calendar.SATURDAY: 
					sDayOfWeek = context.getResources().getString(R.string.Sat);
					iToday = Calendar.SUNDAY;
					break;
			}
			
			rvTarget.setTextViewText(getDayOfWeekViewID(iCount), sDayOfWeek);
			
			if (m_iThemeID == 1)
	            rvTarget.setInt(getDayOfWeekViewID(iCount), "setTextColor", context.getResources().getColor(R.color.white));
			else
	            rvTarget.setInt(getDayOfWeekViewID(iCount), "setTextColor", context.getResources().getColor(R.color.black)); 
		} // for (int iCount = 0; iCount < 7; iCount++)
	}
	
	// Get all events for a given day
	// cDate: Day we want events for (time of day is ignored)
	// cEvents: An array of all the events that we want to search through, sorted by start time
	private ArrayList<Record.Event> getEventsForDay(Calendar cDate, ArrayList<Record.Event> cEvents)
    {
	    int                     iMiddleIndex = -1;
	    int                     iPrevIndex   = -1;
	    int                     iIndexStart  = 0;
	    int                     iIndexEnd    = 0;
	    ArrayList<Record.Event> cDayEvents   = new ArrayList<Record.Event>();
	    Record.Event            cEvent       = new Record.Event();
	    Calendar                cLoopDate    = Calendar.getInstance();
		    
	    boolean bFound = false;
    
    	// Do a binary search for a starting point
	    iIndexStart = 0;
	    // Binary search over start times for any event on cDate. cEvents must be sorted by start
	    // time.
	    iIndexEnd   = cEvents.size();
	    while(iIndexEnd != iIndexStart)
	    {
	        // Get the "middle" of the list
	        iMiddleIndex = iIndexStart + (iIndexEnd - iIndexStart) / 2;
	        
	        // The lower bound is set to the midpoint, not past it, so the midpoint can repeat.
	        // With start 4 and end 5 it stays 4, and this check ends the search there.
	        if (iPrevIndex == iMiddleIndex)
	        	break;
	        
	        // Get the event at the "middle"
	        cEvent = cEvents.get(iMiddleIndex);
	        
	        // Now get the start date so we can compare it against the passed in date
	        cLoopDate.setTimeInMillis(cEvent.lStartTime);
	        // The year is not compared. The list spans only the grid's weeks of about six, so day
	        // and month identify the date.
	        if (cLoopDate.get(Calendar.DATE) == cDate.get(Calendar.DATE) && 
	        	cLoopDate.get(Calendar.MONTH) == cDate.get(Calendar.MONTH))
	        {
	        	bFound = true;
	        	break;
	        }
	        
	        // Narrow the search range
	        if (cEvent.lStartTime < cDate.getTimeInMillis())
	        {
	        	iIndexStart = iMiddleIndex;
	        	iPrevIndex  = iIndexStart;
	        }
	        else if (cEvent.lStartTime > cDate.getTimeInMillis())
	        {
	        	iIndexEnd   = iMiddleIndex;
	        	iPrevIndex  = iIndexEnd;
	        }
	        else
	        	iPrevIndex  = iMiddleIndex;
	    }
	    
	    // After a hit, walk back to the first event of that day, then collect forward. The result
	    // keeps the list's start-time order.
	    if (bFound == true)
	    {
	        // First lets walk backwards and try to find the first event. Stop as soon as we 
	        // no longer fall on the same date
	    	for(int iCount = iMiddleIndex; iCount > 0; iCount--)
	        {
	            // Get the previous event
	            cEvent = cEvents.get(iCount-1);
	            
	            // Now get the start date so we can compare it against the passed in date
	            cLoopDate.setTimeInMillis(cEvent.lStartTime);
	            if (cLoopDate.get(Calendar.DAY_OF_MONTH) != cDate.get(Calendar.DAY_OF_MONTH) ||
	                cLoopDate.get(Calendar.MONTH) != cDate.get(Calendar.MONTH))
	                break;
	            
	            iMiddleIndex = iCount-1;
	        }

	        // Now start at the first event and move forward until we no longer fall on the same date
	        for(int iCount = iMiddleIndex; iCount < cEvents.size(); iCount++)
	        {
	            // Get the next event
	            cEvent = cEvents.get(iCount);
	            
	            // Now get the start date so we can compare it against the passed in date
	            cLoopDate.setTimeInMillis(cEvent.lStartTime);
	            if (cLoopDate.get(Calendar.DATE) != cDate.get(Calendar.DATE) ||
	                cLoopDate.get(Calendar.MONTH) != cDate.get(Calendar.MONTH))
	                break;
	            
	            cDayEvents.add(cEvent);
	        }
	    } // if (bFound == true)
    
	    return(cDayEvents);
    }
    
	private void addEventView(Context context, RemoteViews rvTarget, Record.Event cEvent, int iIndex) 
	{
		
		if (rvTarget == null)
			return;
		
		if (cEvent == null)
			return;
		
		if (iIndex < 0)
			return;
		
		// Index 3 passes this check but has no view. getTextViewID returns 0 for it, and the next
		// check stops it.
		if (iIndex > MAX_ENTRIES_PER_DAY)
			return;
		
		int iTextViewID = getTextViewID(iIndex);
		
		if (iTextViewID == 0)
			return;
		
    	if (cEvent.bPrivate && m_bMaskPrivate)
        	rvTarget.setTextViewText(iTextViewID, PRIVACY_MASK);
    	else
        	rvTarget.setTextViewText(iTextViewID, cEvent.sName);
    
    	// Setting 0 fills the entry with the category color and picks white or black text for
    	// contrast. Any other value colors only the text.
    	if (m_lCalenderMonthViewCategoryColors == 0)
    	{
	    	int iColor = getCategoryColor(context, cEvent.sCategory, m_hashCategoryInfo);
	    	
	    	rvTarget.setInt(iTextViewID, "setBackgroundColor", iColor);
	    	if (CL_Tables.Categories.isColorDark(iColor))
	            rvTarget.setInt(iTextViewID, "setTextColor", context.getResources().getColor(R.color.white));
	    	else
	            rvTarget.setInt(iTextViewID, "setTextColor", context.getResources().getColor(R.color.black)); 
    	}
    	else	    	
	        rvTarget.setInt(iTextViewID, "setTextColor", getCategoryColor(context, cEvent.sCategory, m_hashCategoryInfo));
		
	}
	
	// Look up the category color for a given event category list 
	// We can pass in a null table if we don't care to get the category color
	private int getCategoryColor(Context context, String sCategoryList, Hashtable<String, ClSqlDatabase.CategoryInfo> hashCategoryInfo)
	{
		ClSqlDatabase.CategoryInfo  cCategoryInfo = null;
	    int                         iSelectedColor = 0;
	   
	    // Default when there is no category table, no matching category, or an empty category
	    // list.
	    if (m_iThemeID == 1)
            iSelectedColor = context.getResources().getColor(R.color.white);
    	else
            iSelectedColor = context.getResources().getColor(R.color.black);
	    
		if (hashCategoryInfo == null)
			return(iSelectedColor);
			
		// An empty or null category list uses the entry stored under "" if one exists.
		if (sCategoryList == null || sCategoryList.length() == 0)
		{
			cCategoryInfo = hashCategoryInfo.get("");
			
			if (cCategoryInfo != null)
			{
				iSelectedColor = cCategoryInfo.m_iColor;
			}
		}
		else
		{
			cCategoryInfo = hashCategoryInfo.get(sCategoryList.toUpperCase());
			
			if (cCategoryInfo != null)
				iSelectedColor = cCategoryInfo.m_iColor;
			else
			{
				// The full list may not match when it's a multicat like
				// "Important;ProviderSync" and the category list we loaded in had subcategories
				// Like an entry that looks like this:
				// Important@680;ProviderSync@915719;CL_Calendar;CL_Contact;CL_Dayview;CL_Tasks
				// so use the color of the first category.
				String sName[] = CL_Tables.listToArray(CL_Tables.Categories.getNormalizedCategoryList(sCategoryList), ";");
				
				// If the first category is not in the table, the theme default stays.
				if (sName != null && sName.length > 0)
				{
					cCategoryInfo = hashCategoryInfo.get(sName[0].toUpperCase());
					if (cCategoryInfo != null)
						iSelectedColor = cCategoryInfo.m_iColor;
				}
				else // Default to color of "" (hopefully found. )
				{
					cCategoryInfo = hashCategoryInfo.get("");
					
					if (cCategoryInfo != null)
					{
						iSelectedColor = cCategoryInfo.m_iColor;
					}					
				}
			}
		}
		
		return(iSelectedColor);
	}
	
	// iThemeID: 0 = light, 1 = dark
	private int getBorderTodayResourceID(int iThemeID)
	{
		switch(iThemeID)
		{
			case 0:
				return(R.drawable.border_today_themewhite_selector);
			case 1:
				return(R.drawable.border_today_themeblack_selector_widget);
		}
		
		// Only theme ids 0 and 1 have a border. Other ids get 0.
		return(0);
	}
	
	// iThemeID: 0 = light, 1 = dark
	private int getBorderWeekdayResourceID(int iThemeID)
	{
		switch(iThemeID)
		{
			case 0:
				return(R.drawable.border_weekday_themewhite_selector);
			case 1:
				return(R.drawable.border_weekday_themeblack_selector);
		}
		
		return(0);
	}
	
	// iThemeID: 0 = light, 1 = dark
	// lWeekendColor: 1 = light orange, 2 = dark orange, otherwise no weekend color
	private int getBorderWeekendResourceID(int iThemeID, long lWeekendColor)
	{
		switch(iThemeID)
		{
			case 0: // Light
				if (lWeekendColor == 2)
					return(R.drawable.border_weekend_themewhite_dark_selector);
				else if (lWeekendColor == 1)
					return(R.drawable.border_weekend_themewhite_light_selector);
				else
					return(R.drawable.border_weekday_themewhite_selector);
			case 1: // Dark
				if (lWeekendColor == 2)
					return(R.drawable.border_weekend_themeblack_dark_selector_widget);
				else if (lWeekendColor == 1)
					return(R.drawable.border_weekend_themeblack_light_selector);
				else
					return(R.drawable.border_weekday_themeblack_selector);
		}
		
		// Only theme ids 0 and 1 have a border. Other ids get 0.
		return(0);
	}
	
	private int getDayOfWeekViewID(int iIndex)
	{
		int iResourceID = 0;
		
		switch(iIndex)
		{
			case 0:
				iResourceID = R.id.textViewDayOfWeek1;
				break;
			case 1:
				iResourceID = R.id.textViewDayOfWeek2;
				break;
			case 2:
				iResourceID = R.id.textViewDayOfWeek3;
				break;
			case 3:
				iResourceID = R.id.textViewDayOfWeek4;
				break;
			case 4:
				iResourceID = R.id.textViewDayOfWeek5;
				break;
			case 5:
				iResourceID = R.id.textViewDayOfWeek6;
				break;
			case 6:
				iResourceID = R.id.textViewDayOfWeek7;
				break;
		}
		
		return(iResourceID);
	}
	
	// We only have 3 entries on each day so have a simple function
	// to convert that count to the text view ID for that entry
	private int getTextViewID(int iIndex)
	{
		switch(iIndex)
		{
			case 0:	return(R.id.textViewEntry1);
			case 1: return(R.id.textViewEntry2);
			case 2: return(R.id.textViewEntry3);
		}
		
		// Any index outside 0..2 yields 0, and callers skip or use 0 as the view id.
		return(0);
	}
	
	// We only have 6 rows on each month view
	// so have a simple function to convert that 
	// count to the layout ID for that row
	private int getWeekViewID(int iWeekCount)
	{
		switch(iWeekCount)
		{
			case 1:	return(R.id.linearLayoutWeek1);
			case 2: return(R.id.linearLayoutWeek2);
			case 3: return(R.id.linearLayoutWeek3);
			case 4: return(R.id.linearLayoutWeek4);
			case 5: return(R.id.linearLayoutWeek5);
			case 6: return(R.id.linearLayoutWeek6);
		}
		
		// Any count outside 1..6 yields 0.
		return(0);
	}
	
}
