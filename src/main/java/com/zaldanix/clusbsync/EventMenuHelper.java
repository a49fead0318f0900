/*
 * Builds the bottom view-switcher bar used by the calendar screens. addMenuBar inflates the bar,
 * pins it to the bottom of a RelativeLayout, highlights the tab for the current view and wires one
 * click listener per tab. Each listener first asks the EventMenuBar callback whether to cancel. It
 * then opens the matching activity with the event date appended to the events content URI, clears
 * activities above it, and finishes the caller. A static last-date field is shared by every
 * listener, so a date of 0 from the callback falls back to the most recent nonzero one.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class EventMenuHelper {
	/**
	 * Tab ids passed as iActiveMenu and to EventMenuBar.onEventMenu; MENUBAR_NONE matches no tab,
	 * so no icon is highlighted.
	 */
	public static final int MENUBAR_NONE	= 0;
	public static final int MENUBAR_DAY		= 1;
	public static final int MENUBAR_WEEK	= 2;
	public static final int MENUBAR_MONTH	= 3;
	public static final int MENUBAR_LIST	= 4;
	public static final int MENUBAR_YEAR	= 5;
	public static final int MENUBAR_WEEKGRID= 6;
	
	public static final int TITLEBAR_NONE	= 0;
	public static final int TITLEBAR_HOME	= 1;
	public static final int TITLEBAR_ADD	= 2;
	public static final int TITLEBAR_EDIT	= 3;
	public static final int TITLEBAR_SAVE	= 4;
	public static final int TITLEBAR_BACK	= 5;
	public static final int TITLEBAR_MORE	= 6;
	public static final int TITLEBAR_PROGRESS=7;
	public static final int TITLEBAR_SEARCH	= 8;
	
	public static final int ACTIVITYRESULT_TITLEBAR_ADD = 83851;
	
	/**
	 * Last nonzero date any tab click got from getEventDate, used when the callback reports 0. It
	 * is static, so it carries across activities, and it starts at 0.
	 */
	public static long m_lLastEventDate;
	
	/**
	 * Implemented by the hosting screen. onEventMenu runs on every tab click, before the
	 * active-tab check, and returning true stops navigation; getEventDate supplies the date for
	 * the next view, with 0 meaning use the remembered one.
	 */
	public interface EventMenuBar {
		public long getEventDate();
		public boolean onEventMenu(int iAction);
	}
	
	/**
	 * Looks up the bar container inside the main layout when there is one. A null layout passes a
	 * null container, and the other overload then returns at once.
	 */
	public static void addMenuBar(final Activity activity, final RelativeLayout RelativeLayoutMain, final int iActiveMenu, final EventMenuBar menuBar) {
		addMenuBar(activity, RelativeLayoutMain, iActiveMenu, menuBar, RelativeLayoutMain != null ? (LinearLayout)RelativeLayoutMain.findViewById(R.id.LinearLayoutMenuBar) : null);
	}
	
	public static void addMenuBar(final Activity activity, final RelativeLayout RelativeLayoutMain, final int iActiveMenu, final EventMenuBar menuBar, LinearLayout linearLayoutMenuBar) {
		// Nothing to attach the bar to without either view.
		if (RelativeLayoutMain == null && linearLayoutMenuBar == null)
			return;
			
		if (linearLayoutMenuBar == null && RelativeLayoutMain != null)
			linearLayoutMenuBar = (LinearLayout)RelativeLayoutMain.findViewById(R.id.LinearLayoutMenuBar);
		
		View viewMenuBar;
		// View.inflate with a non-null root attaches the layout and returns that root, so the
		// findViewById calls below search the container or main layout, not just the new bar.
		if (linearLayoutMenuBar != null)
			viewMenuBar = View.inflate(activity, R.layout.event_menu_bar, linearLayoutMenuBar);
		else
			viewMenuBar = View.inflate(activity, R.layout.event_menu_bar, RelativeLayoutMain);
		
		LinearLayout linearLayoutMenuBarMain = (LinearLayout)viewMenuBar.findViewById(R.id.LinearLayoutMenuBarMain);
		
		/* Make the menu bar stick to the bottom */
		RelativeLayout.LayoutParams layoutParams = null;
		// The pinned view must be a direct child of a RelativeLayout, or these casts fail. It is
		// the container itself when present, else the bar root inflated straight into
		// RelativeLayoutMain.
		if (linearLayoutMenuBar != null)
			layoutParams = (RelativeLayout.LayoutParams)linearLayoutMenuBar.getLayoutParams();
		else
			layoutParams = (RelativeLayout.LayoutParams)linearLayoutMenuBarMain.getLayoutParams();
		
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		/* Set up the ImageViews */
		ImageView  imageViewDay 	= (ImageView)viewMenuBar.findViewById(R.id.ImageViewDay);
		ImageView  imageViewWeek 	= (ImageView)viewMenuBar.findViewById(R.id.ImageViewWeek);
		ImageView  imageViewWeekGrid= (ImageView)viewMenuBar.findViewById(R.id.ImageViewWeekGrid);
		ImageView  imageViewMonth 	= (ImageView)viewMenuBar.findViewById(R.id.ImageViewMonth);
		ImageView  imageViewList 	= (ImageView)viewMenuBar.findViewById(R.id.ImageViewList);
		ImageView  imageViewYear 	= (ImageView)viewMenuBar.findViewById(R.id.ImageViewYear);
		
		LinearLayout linearLayoutDay = (LinearLayout)viewMenuBar.findViewById(R.id.LinearLayoutDay);
		LinearLayout linearLayoutWeek = (LinearLayout)viewMenuBar.findViewById(R.id.LinearLayoutWeek);
		LinearLayout linearLayoutWeekGrid = (LinearLayout)viewMenuBar.findViewById(R.id.LinearLayoutWeekGrid);
		LinearLayout linearLayoutMonth = (LinearLayout)viewMenuBar.findViewById(R.id.LinearLayoutMonth);
		LinearLayout linearLayoutList = (LinearLayout)viewMenuBar.findViewById(R.id.LinearLayoutList);
		LinearLayout linearLayoutYear = (LinearLayout)viewMenuBar.findViewById(R.id.LinearLayoutYear);
		
		// Content is laid out above whichever view was pinned to the bottom, using the matching
		// id, so the bar does not cover it.
		LinearLayout linearLayoutChildren = null;
		if (RelativeLayoutMain != null)
			linearLayoutChildren = (LinearLayout)RelativeLayoutMain.findViewById(R.id.LinearLayoutRelativeChildren);
		if (linearLayoutChildren != null) {
			RelativeLayout.LayoutParams layoutParamsChildren = (RelativeLayout.LayoutParams)linearLayoutChildren.getLayoutParams();
			if (linearLayoutMenuBar != null)
				layoutParamsChildren.addRule(RelativeLayout.ABOVE, R.id.LinearLayoutMenuBar);
			else
				layoutParamsChildren.addRule(RelativeLayout.ABOVE, R.id.LinearLayoutMenuBarMain);
		}

		// Swaps in the selected icon for the current view; the other tabs keep their layout icons.
		if (iActiveMenu == MENUBAR_DAY)
			imageViewDay.setImageDrawable(activity.getResources().getDrawable(R.drawable.calendar_tab_day_sel));
		else if (iActiveMenu == MENUBAR_WEEK)
			imageViewWeek.setImageDrawable(activity.getResources().getDrawable(R.drawable.calendar_tab_week_sel));		
		else if (iActiveMenu == MENUBAR_WEEKGRID)
			imageViewWeekGrid.setImageDrawable(activity.getResources().getDrawable(R.drawable.calendar_tab_weekgrid_sel));		
		else if (iActiveMenu == MENUBAR_MONTH)
			imageViewMonth.setImageDrawable(activity.getResources().getDrawable(R.drawable.calendar_tab_month_sel));		
		else if (iActiveMenu == MENUBAR_LIST)
			imageViewList.setImageDrawable(activity.getResources().getDrawable(R.drawable.calendar_tab_list_sel));		
		else if (iActiveMenu == MENUBAR_YEAR)
			imageViewYear.setImageDrawable(activity.getResources().getDrawable(R.drawable.calendar_tab_year_sel));
		
		// Every tab listener follows the same steps. This one differs only in opening the week
		// view activity with the DAYVIEW extra set. Clicking the already active tab still notifies
		// the callback but opens nothing.
		View.OnClickListener listenerDay = new View.OnClickListener() {
		    public void onClick(View view) {
		    	boolean bCancel = false;
		    	
		    	if (menuBar != null)
		    		bCancel = menuBar.onEventMenu(MENUBAR_DAY);
		    	
		    	if (bCancel || iActiveMenu == MENUBAR_DAY)
		    		return;
		    	
                Intent intent = new Intent(activity, EventsWeekViewActivity.class);
                // With a null menuBar no date URI is attached and m_lLastEventDate is left
                // untouched.
                if (menuBar != null) {
                	// Example: getEventDate returns 0 after an earlier click stored 1234, so the
                	// URI ends in "/1234"; a nonzero 5678 is stored and used instead. If no date
                	// was ever stored, the URI ends in "/0".
                	long lEventDate = menuBar.getEventDate();
                	if (lEventDate != 0)
                		m_lLastEventDate = lEventDate;
                	else
                		lEventDate = m_lLastEventDate;
                	Uri uri = Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lEventDate));
                    intent.setData(uri);
                }
                intent.putExtra("DAYVIEW", true);
                // CLEAR_TOP removes activities above an existing instance of the target in the
                // task, and finish closes the caller, so switching tabs does not stack screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                
	            activity.finish();
		       }
		};
		
		// Same activity class as the day tab, but without the DAYVIEW extra.
		View.OnClickListener listenerWeek = new View.OnClickListener() {
	        public void onClick(View view) {
	        	boolean bCancel = false;
		    	
		    	if (menuBar != null)
		    		bCancel = menuBar.onEventMenu(MENUBAR_WEEK);
		    	
		    	if (bCancel || iActiveMenu == MENUBAR_WEEK)
		    		return;
	        	
                Intent intent = new Intent(activity, EventsWeekViewActivity.class);
                if (menuBar != null) {
                	long lEventDate = menuBar.getEventDate();
                	if (lEventDate != 0)
                		m_lLastEventDate = lEventDate;
                	else
                		lEventDate = m_lLastEventDate;

		            Uri uri = Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lEventDate));
	                intent.setData(uri);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
	        }
	    };
	    
	    // Opens the week grid activity; its date handling matches the other tabs.
	    View.OnClickListener listenerWeekGrid = new View.OnClickListener() {
	        public void onClick(View view) {
	        	boolean bCancel = false;
		    	
		    	if (menuBar != null)
		    		bCancel = menuBar.onEventMenu(MENUBAR_WEEKGRID);
		    	
		    	if (bCancel || iActiveMenu == MENUBAR_WEEKGRID)
		    		return;
	        	
                Intent intent = new Intent(activity, EventsWeekGridViewActivity.class);
                if (menuBar != null) {
                	long lEventDate = menuBar.getEventDate();
                	if (lEventDate != 0)
                		m_lLastEventDate = lEventDate;
                	else
                		lEventDate = m_lLastEventDate;

		            Uri uri = Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lEventDate));
	                intent.setData(uri);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
	        }
	    };
	    
	    // The month, list and year listeners repeat the same pattern with their own activity
	    // classes, so a change to the date fallback must be made in all six.
	    View.OnClickListener listenerMonth = new View.OnClickListener() {
	        public void onClick(View view) {
	        	boolean bCancel = false;
		    	
		    	if (menuBar != null)
		    		bCancel = menuBar.onEventMenu(MENUBAR_MONTH);
		    	
		    	if (bCancel || iActiveMenu == MENUBAR_MONTH)
		    		return;
	        	
                Intent intent = new Intent(activity, EventsMonthViewActivity.class);
                if (menuBar != null) {
                	long lEventDate = menuBar.getEventDate();
                	if (lEventDate != 0)
                		m_lLastEventDate = lEventDate;
                	else
                		lEventDate = m_lLastEventDate;

		            Uri uri = Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lEventDate));
	                intent.setData(uri);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
	        }
	    };
	    
	    View.OnClickListener listenerList = new View.OnClickListener() {
	        public void onClick(View view) {
	        	boolean bCancel = false;
		    	
		    	if (menuBar != null)
		    		bCancel = menuBar.onEventMenu(MENUBAR_LIST);
		    	
		    	if (bCancel || iActiveMenu == MENUBAR_LIST)
		    		return;
	        	
                Intent intent = new Intent(activity, EventsListActivity.class);
                if (menuBar != null) {
                	long lEventDate = menuBar.getEventDate();
                	if (lEventDate != 0)
                		m_lLastEventDate = lEventDate;
                	else
                		lEventDate = m_lLastEventDate;

		            Uri uri = Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lEventDate));
	                intent.setData(uri);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
	        }
	    };
	    
	    View.OnClickListener listenerYear = new View.OnClickListener() {
	        public void onClick(View view) {
	        	boolean bCancel = false;
		    	
		    	if (menuBar != null)
		    		bCancel = menuBar.onEventMenu(MENUBAR_YEAR);
		    	
		    	if (bCancel || iActiveMenu == MENUBAR_YEAR)
		    		return;
	        	
                Intent intent = new Intent(activity, EventsYearActivity.class);
                if (menuBar != null) {
                	long lEventDate = menuBar.getEventDate();
                	if (lEventDate != 0)
                		m_lLastEventDate = lEventDate;
                	else
                		lEventDate = m_lLastEventDate;
                	
                    Uri uri = Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lEventDate));
                    intent.setData(uri);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                
	            activity.finish();
	        }
	    };
	    
	    // Clicks are handled by the LinearLayout wrapping each tab, not by its ImageView.
	    linearLayoutDay.setOnClickListener(listenerDay);
	    linearLayoutWeek.setOnClickListener(listenerWeek);
	    linearLayoutWeekGrid.setOnClickListener(listenerWeekGrid);
	    linearLayoutMonth.setOnClickListener(listenerMonth);
	    linearLayoutList.setOnClickListener(listenerList);
	    linearLayoutYear.setOnClickListener(listenerYear);
		
	    // All six tabs get the button_selector drawable as background, fetched separately for each
	    // tab.
	    linearLayoutDay.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_selector));
	    linearLayoutWeek.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_selector));
	    linearLayoutWeekGrid.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_selector));
	    linearLayoutMonth.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_selector));
	    linearLayoutList.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_selector));
	    linearLayoutYear.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_selector));
	}
}
