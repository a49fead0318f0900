/*
 * Binds the columns of an event cursor into the views of a list row, as the ViewBinder of a
 * SimpleCursorAdapter. For each view of each row, setViewValue dispatches on the view id or column
 * index to set selection checkboxes, group headers, per-day sub-headers, date/time text with today
 * and weekend backgrounds, category colour boxes, alarm and recurrence icons, and plain text. A
 * header is shown only on the first row of its group. That first position is found by scanning the
 * cursor backward and is cached in two hash tables, together with the position of today's
 * highlighted row. refresh() must clear these caches whenever the cursor contents or the grouping
 * preference change. The grouping column comes from the "groupByEvents" preference through
 * updateGroupByColumn.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Holds per-list state: the cached header positions, the cached today row, the fonts and the
 * grouping column. Each list adapter therefore needs its own instance.
 */
public class EventsViewBinder implements SimpleCursorAdapter.ViewBinder {
	private static final String TAG = "EventsViewBinder";
	private ClxSimpleDateFormat mSectionDateFormat = null;
	private ClxSimpleDateFormat mDayOfWeekDateFormat = null;
	private ClxSimpleDateFormat mEventDateFormat = null;
	private ClxSimpleDateFormat mEventTimeFormat = null;
	private ClxSimpleDateFormat mEventLongFormatWithDayOfWeek = null;
	private ClxSimpleDateFormat mEventLongFormatWithDayOfWeekWN = null;

	private ClxSimpleDateFormat mSectionDateFormatGMT = null;
	private ClxSimpleDateFormat mDayOfWeekDateFormatGMT = null;
	private ClxSimpleDateFormat mEventDateFormatGMT = null;
	private ClxSimpleDateFormat mEventTimeFormatGMT = null;
	private ClxSimpleDateFormat mEventLongFormatWithDayOfWeekGMT = null;
	/**
	 * Local midnight of the day the binder was built, truncated to whole seconds; nothing in this
	 * class reads it back.
	 */
	private long mFirstMinuteOfToday = 0;

	private Context mContext;
	/**
	 * These two flags choose which parts getDateString prints; when both are false it prints the
	 * long form with day of week.
	 */
	public boolean mShowSection_DayOfWeek = true;
	public boolean mShowSection_Date = true;
	/**
	 * Updated on every bind that has a cursor, so it reflects the row most recently drawn rather
	 * than a user selection.
	 */
	public int m_iLastCursorPos = 0;
	public long m_lLastDisplayDay = 0l;
	
	private int m_iStyle = 0;
	private int m_iStyleBold = 0;	
	private int m_iStyleSmall= 0;
	private int m_iThemeID = 0;
	private int m_iDisplaySize = 0;
	/**
	 * Cursor column that rows are grouped by: 2 for the day, 13 for location, 12 for categories;
	 * -1 only until the constructor calls updateGroupByColumn.
	 */
	private int m_iGroupByColumn = -1;
	
	/**
	 * Keys are trimmed, upper-cased category names, matching the lookup in getCategoryColor.
	 */
	private Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoryInfo = null;
	private String m_sNoCategoryName = null;
	private boolean m_bMaskPrivate = false;
	private boolean m_bShowWeekNumber = false;
	
	// Multi-Select
	protected boolean  m_bMultiSelectMode = false;
	protected View.OnClickListener m_cCategoryViewClick = null;
	
	// Headers
	public Hashtable<String, Integer> m_hashHeaders = new Hashtable<String, Integer>();
	/**
	 * Same as m_hashHeaders, but keyed by group plus "_" plus the day column, so each day inside a
	 * group gets one sub-header.
	 */
	public Hashtable<String, Integer> m_hashHeadersDate = new Hashtable<String, Integer>();
	protected boolean  m_bUseGroupHeader = true;
	/**
	 * Position of the single row painted with the today background; -1 means not yet computed
	 * since the last refresh().
	 */
	private int m_iTodayPosition = -1;
	
	/**
	 * Delegates to the host activity; any other kind of context means multi-select is off.
	 */
	public boolean isMultiSelectMode() {
		if(getContext() instanceof BaseActivity)
			return ((BaseActivity)getContext()).isMultiSelectMode();
		
		return false;
	}

	/**
	 * Position-based, so it must be asked with the cursor position of the row being bound.
	 */
	public boolean isListItemSelected(int _iPosition) {
		if(getContext() instanceof BaseActivity)
			return ((BaseActivity)getContext()).isListItemSelected(_iPosition);

		return false;
	}

	/**
	 * Formatters are built once here and reused for every row. The GMT copies differ from the
	 * local ones only by time zone. setDisplaySize must run before any bind, because the header
	 * and date branches apply the styles it sets.
	 */
	EventsViewBinder(Context _context, int theme, Hashtable<String, ClSqlDatabase.CategoryInfo> categories, int displaySize, String noCategory) {
		mContext = _context;
        mSectionDateFormat = new ClxSimpleDateFormat(DateFormat.getDateInstance(DateFormat.LONG));
        mDayOfWeekDateFormat = new ClxSimpleDateFormat("EEEE");
        mEventTimeFormat = ClxSimpleDateFormat.getTimeFormat(mContext);
        mEventDateFormat = ClxSimpleDateFormat.getMediumDateFormat(mContext);
        mEventLongFormatWithDayOfWeek = ClxSimpleDateFormat.getLongDateFormatWithDayOfWeek(mContext);
        
        mSectionDateFormatGMT = ClxSimpleDateFormat.getLongDateFormat(mContext);
        mDayOfWeekDateFormatGMT = new ClxSimpleDateFormat("EEEE");
        mEventTimeFormatGMT = ClxSimpleDateFormat.getTimeFormat(mContext);
        mEventDateFormatGMT = ClxSimpleDateFormat.getMediumDateFormat(mContext);
        mEventLongFormatWithDayOfWeekGMT = ClxSimpleDateFormat.getLongDateFormatWithDayOfWeek(mContext);		
        
        mSectionDateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        mDayOfWeekDateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        mEventTimeFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        mEventDateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        mEventLongFormatWithDayOfWeekGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        // The week-number format depends on the "firstDayOfWeek" preference, read once here; a
        // later change to the preference needs a new binder.
        mEventLongFormatWithDayOfWeekWN = ClxSimpleDateFormat.getLongDateFormatWithDayOfWeekWN(_context, (int) App.getPrefLong("firstDayOfWeek", 1));

        // The deprecated Date setters work in the default time zone and leave the milliseconds of
        // the current time untouched.
        Date date = new Date();
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        mFirstMinuteOfToday = date.getTime();
        // Integer division drops leftover milliseconds, e.g. 1700000123456 becomes 1700000123000.
        mFirstMinuteOfToday = (mFirstMinuteOfToday / 1000) * 1000;
        
        m_iThemeID = theme;
        updateGroupByColumn();
        
        // Fonts
        setDisplaySize(displaySize);
        
        m_hashCategoryInfo = categories;
        m_sNoCategoryName = noCategory;
        
        // The clicked view's tag holds the cursor position set by the CategoryLineView branch;
        // only an EventsListActivity host reacts to the click.
        m_cCategoryViewClick = new View.OnClickListener() {           
			@Override
            public void onClick(View view) {
				if(mContext instanceof EventsListActivity)
					((EventsListActivity)mContext).showCategoryAddEditDeleteDialog((Integer)view.getTag());
            }
        }; // End category click listener
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		int textGray = 0;
		String dateString = "";
		long start = cursor.getLong(4);
		final int columnId = view.getId();
		
		if (columnId == R.id.checkBoxSelected)
		{
			// The checkbox is shown only in multi-select mode, where its checked state is taken
			// from the activity for this cursor position.
			CheckBox _checkbox = (CheckBox)view;
			if (isMultiSelectMode())
			{ 
				_checkbox.setVisibility(View.VISIBLE);
				_checkbox.setChecked(isListItemSelected(cursor.getPosition()));		
			}
			else
				_checkbox.setVisibility(View.GONE);
			return true;
		}
		else if (view.getId() == R.id.event_row_date)
		{
			// This branch only sets the text colour and does not return, so the text itself is
			// still filled in by a later branch such as the column 4 or generic TextView one.
			TextView tv = (TextView)view;
			if (m_iThemeID == R.style.CLTheme_White)
				tv.setTextColor(mContext.getResources().getColor(R.color.list_second_line_themewhite)); 
			else
				tv.setTextColor(mContext.getResources().getColor(R.color.list_second_line_themeblack)); 
		}
		else if (view.getId() == R.id.event_row_subject)
		{
			// Subject colour priority is today, then weekend, then the plain theme, so that the
			// text contrasts with whichever row background the column 4 branch paints.
			if (isToday(start) == true)
			{
				// Text color depends on whether the today background is dark
				boolean _bIsDark = CL_Tables.Categories.isColorDark(App.Colors.ColorTodayBackground);
				if (_bIsDark==false)
					((TextView)view).setTextColor(Color.BLACK);
				else
					((TextView)view).setTextColor(Color.WHITE);
			}
			else if (isWeekend(start) == true)
			{
				boolean _bIsDark = false;
				// Weekends use the custom weekend colour when one is set; otherwise darkness
				// follows the black theme, since the row background is cleared.
				if (App.Colors.hasColorCalendarWeekendBackground())
					_bIsDark = CL_Tables.Categories.isColorDark(App.Colors.ColorWeekendBackground);
				else
					_bIsDark = BaseActivity.isThemeBlack(m_iThemeID);

				// If the background is light then we want text that is black
				if (_bIsDark==false)
					((TextView)view).setTextColor(Color.BLACK);
				else
					((TextView)view).setTextColor(Color.WHITE);				
			}
			else
			{
				if (m_iThemeID == R.style.CLTheme_Black)
					((TextView)view).setTextColor(Color.WHITE);
				else
					((TextView)view).setTextColor(Color.BLACK);				
			}
		}

		// Handle only the fields we care about and use default for the rest
		if (cursor != null)
		{
			// Column 18 equal to 1 marks the row to be drawn struck through, in both the date/time
			// and the generic text branches.
			m_iLastCursorPos = cursor.getPosition();
			m_lLastDisplayDay = cursor.getLong(2);
			if (cursor.getLong(18) == 1)
				textGray = 1;			
		}
		
		// Handles both the header TextView and its surrounding layout; _tvHeader stays null for
		// the layout, which only gets visibility and background.
		if (view.getId() == R.id.event_row_section_header_main || view.getId() == R.id.LinearLayoutHeaderMain)
		{			
			TextView _tvHeader = null;
			if (view.getId() == R.id.event_row_section_header_main)
				_tvHeader = (TextView)view;

			// Turning group headers off hides only the text view; the layout wrapper still goes
			// through the first-row logic below.
			if (view.getId() == R.id.event_row_section_header_main && m_bUseGroupHeader == false)
			{
				view.setVisibility(View.GONE);
				return true;
			}
			
			String _sGroupBy = getGroupBy(cursor);
			// The cache key is upper-cased so that it agrees with the case-insensitive comparison
			// used in the backward scan.
			Integer _iFirstRecord = m_hashHeaders.get(_sGroupBy.toUpperCase());
			int _iCurrentPosition = cursor.getPosition();
			
			// On a cache miss, walks back until the group value changes. For example, with rows
			// 0-2 "Work" and 3-5 "Home", binding row 5 steps to 4, 3 and then 2, sees "Work", and
			// stores 3. Reaching the start without a change stores 0.
			if (_iFirstRecord == null)
			{
				// Look back for the first record of this group
				while (cursor.moveToPrevious())
				{
					String _sCursorGroup = getGroupBy(cursor);
					if (_sCursorGroup.equalsIgnoreCase(_sGroupBy) == false)
					{
						_iFirstRecord = (Integer)(cursor.getPosition() + 1);
						break;
					}
				}
				if (_iFirstRecord == null)
					_iFirstRecord = 0;
					
				// Restores the cursor, because the adapter binds the row's remaining views from
				// the current position.
				cursor.moveToPosition(_iCurrentPosition);
				m_hashHeaders.put(_sGroupBy.toUpperCase(), _iFirstRecord);
			}
			String _sActivityGroup = "";
				boolean _bMatch = false;
				// Only the first row of a group shows the header; every other row of the group
				// hides it.
				if (_iFirstRecord != null && _iFirstRecord.intValue() == _iCurrentPosition)
					_bMatch = true;

				if (_bMatch == true)
				{
					int _iBackground = App.Colors.ColorDayHeaderBackground;
					// When grouping by category, the header takes the category colour and the
					// layout wrapper takes the matching border colour with 2px padding. The
					// no-category name is turned into an empty name before the colour lookup.
					if (m_iGroupByColumn == 12)
					{
						// Override the default color
						_sGroupBy = cursor.getString(12);
						_sActivityGroup = "";
						if (_sGroupBy==null || _sGroupBy.equalsIgnoreCase(m_sNoCategoryName)==false)
						{
							_sActivityGroup = _sGroupBy;
						}
						
						_iBackground = getCategoryColor(_sActivityGroup);
						
						int _iBorderColor = CL_Tables.Categories.borderColor(_iBackground);
						
						if (_tvHeader==null)
						{
							view.setBackgroundColor(_iBorderColor);						
							view.setPadding(2, 2, 2, 2);
						}
						
						_sGroupBy = _sActivityGroup;
					}
					else
					{
						view.setBackgroundColor(_iBackground);
					}
					
					// An empty group label is replaced with the localized "no category" or "no
					// location" text; date labels are produced by getDateString instead.
					if (_sGroupBy==null || _sGroupBy.length()==0)
						if (m_iGroupByColumn == 12)
							_sGroupBy = mContext.getString(R.string.no_category);
						else if (m_iGroupByColumn == 13)
							_sGroupBy = mContext.getString(R.string.no_location);
					
					view.setVisibility(View.VISIBLE);
					if (_tvHeader!=null)
					{
						_tvHeader.setText( _sGroupBy );
						_tvHeader.setBackgroundColor(_iBackground);
						// Chooses black or white text depending on whether the header background
						// is light.
						if (CL_Tables.Categories.isColorLight(_iBackground) == true)
							_tvHeader.setTextColor(Color.BLACK);
						else
							_tvHeader.setTextColor(Color.WHITE);
					}
				}
				else
				{
					view.setVisibility(View.GONE);
				}
				
			if (_tvHeader!=null)
			{
				// Display size DISPLAYSIZE_DELIGHTFUL uses the small style for headers.
				if (m_iDisplaySize == DisplaySize.DISPLAYSIZE_DELIGHTFUL)
					_tvHeader.setTextAppearance(mContext, m_iStyleSmall);
				else
					_tvHeader.setTextAppearance(mContext, m_iStyle);
				
				// The new interface then overrides the style's text size with a pixel size from
				// resources; updateFont runs last so that it sees the final settings.
				if (App.useNewInterface(getContext()) && _tvHeader!=null)
					_tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.calendar_dow_header_newinterface));
				BaseActivity.updateFont(_tvHeader);
			}				
			return true;
		}
		else if (view.getId() == R.id.event_row_section_header)
		{
			TextView tv = (TextView)view;
			// Date sub-headers are used only when grouping is not by date, since with date
			// grouping the main header already carries the date.
			if (m_iGroupByColumn != 2)
			{
				String _sGroupBy = getGroupBy(cursor);				
				long start3 = cursor.getLong(2);
				// The key joins group and day, e.g. "Home" with day 86400000 becomes
				// "Home_86400000", stored upper-cased as "HOME_86400000".
				_sGroupBy = _sGroupBy + "_" + Long.toString(start3);
				
				Integer _iFirstRecord = m_hashHeadersDate.get(_sGroupBy.toUpperCase());
				int _iCurrentPosition = cursor.getPosition();

				if (_iFirstRecord == null)
				{
					// Look back for the first record of this group and date
					while (cursor.moveToPrevious())
					{
						long _lCursorDate = cursor.getLong(2);
						String _sCursorGroup = getGroupBy(cursor);						
						_sCursorGroup = _sCursorGroup + "_" + Long.toString(_lCursorDate);

						if (_sCursorGroup.equalsIgnoreCase(_sGroupBy) == false)
						{
							_iFirstRecord = (Integer)(cursor.getPosition() + 1);
							break;
						}
					}
					if (_iFirstRecord == null)
						_iFirstRecord = 0;
						
					cursor.moveToPosition(_iCurrentPosition);
					m_hashHeadersDate.put(_sGroupBy.toUpperCase(), _iFirstRecord);
				}
				
				boolean _bMatch = false;
				if (_iFirstRecord != null && _iFirstRecord.intValue() == _iCurrentPosition)
					_bMatch = true;
				
				
				if (_bMatch == true)
				{						
					// Subheader colors depend on the theme
					int _iBackgroundColor = m_iThemeID == R.style.CLTheme_Black ? mContext.getResources().getColor(R.color.calendar_list_subheader_themeblack) : mContext.getResources().getColor(R.color.calendar_list_subheader_themewhite);
					if (m_iThemeID == R.style.CLTheme_Black)
						tv.setTextColor(Color.WHITE);
					else
						tv.setTextColor(Color.BLACK);

					tv.setBackgroundColor(_iBackgroundColor);
					dateString = getDateString(cursor.getLong(2));
					tv.setText(dateString);
					tv.setVisibility(View.VISIBLE);
					if (m_iDisplaySize == DisplaySize.DISPLAYSIZE_DELIGHTFUL)
						tv.setTextAppearance(mContext, m_iStyleSmall);
					else
						tv.setTextAppearance(mContext, m_iStyle);
				}
								
				if (_bMatch == false)
					tv.setVisibility(View.GONE);		
			}
			else
			{
				tv.setVisibility(View.GONE);
			}
			BaseActivity.updateFont(tv);
			return true;
		}
		else if (columnIndex == 4) {
			TextView tv = (TextView)view;
			try 
			{
				long end = cursor.getLong(5);
				boolean allDay = cursor.getLong(6) == 1;
				String dateTimeDisplay = getDateTimeDisplay(mContext, start, end, allDay, false);
                tv.setText(dateTimeDisplay);				
				
                if (textGray==1) {
                	// The strike-through flag is cleared explicitly in the other case because row
                	// views are recycled and may still carry it from an earlier row.
                	tv.setPaintFlags(tv.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
                }
                else
                {
                	tv.setPaintFlags(tv.getPaintFlags()& (~Paint.STRIKE_THRU_TEXT_FLAG));
                }
                
				// Paint the whole item with same background as date
				View parent = (View)view.getParent().getParent().getParent().getParent();
	            if (isToday(start) == true)
	            {
	            	// findTodayPosition scans the cursor, so it runs once and is cached until
	            	// refresh().
	            	if (m_iTodayPosition == -1)
	    				m_iTodayPosition = findTodayPosition(cursor);	            	
	            	// Of all today's rows, only the one chosen by findTodayPosition gets the today
	            	// background; the others are cleared.
	            	boolean _bFound = m_iTodayPosition == cursor.getPosition()?true:false;

	            	if (_bFound)
	            		parent.setBackgroundDrawable(App.Colors.getDrawableCalendarTodayBackgroundSelector(mContext));
	            	else
	            		parent.setBackgroundResource(0);
	            }
	            else if (isWeekend(start) == true)
	            {
					if (App.Colors.hasColorCalendarWeekendBackground())
						parent.setBackgroundDrawable(App.Colors.getDrawableCalendarWeekendBackgroundSelector(mContext));
					else
						parent.setBackgroundResource(0);
	            }
	            else
	            {
					parent.setBackgroundResource(0);
	            }           				
			} catch (Exception e) {
				// Any failure while formatting or painting shows "err" in place of the date
				// instead of failing the whole list.
				Log.e(TAG, "Event Date failed", e);

				if (tv != null)
					tv.setText("err");
			}
			tv.setTextAppearance(mContext, m_iStyleSmall);
			BaseActivity.updateFont(tv);
			return true;
        }
		else if (view.getId() == R.id.LinearLayoutCategory)
		{
			// An empty or no-category value falls back to dateString, which this path leaves
			// empty, so the colour lookup uses the empty name.
			String _sCategories = cursor.getString(columnIndex);
			String _sActivityGroup = "";
			if (_sCategories!=null && _sCategories.equalsIgnoreCase(m_sNoCategoryName)==false)
			{
				_sActivityGroup = _sCategories;
			}
			else
			{
				_sActivityGroup = dateString;
			}

			int iBackground = getCategoryColor(_sActivityGroup);
			int iBorderColor = CL_Tables.Categories.borderColor(iBackground);
			Utility.createCategoryBox(mContext, (LinearLayout)view, iBackground, iBorderColor);			
			return true;
		}
		else if (view.getId() == R.id.CategoryLineViewCategory)
		{
			CategoryLineView _view = (CategoryLineView)view;
			String _sCategories = cursor.getString(columnIndex);
			// Multiple categories give multiple colour stripes; a null or empty list gives one
			// stripe of the empty-name colour.
			String[] _aCategoriesArray = CL_Tables.Categories.categoriesToArray(_sCategories);

			_view.clearColors();
			if (_aCategoriesArray!=null && _aCategoriesArray.length > 0)
				for (String _sCategory : _aCategoriesArray)
					_view.addColor(getCategoryColor(_sCategory));
			else
				_view.addColor(getCategoryColor(""));

			View parent = (View)view.getParent();
			View clickView = parent.findViewById(R.id.ViewCategoryClickable);
			// The clickable sibling view shares one listener; the row position in its tag tells
			// the listener which event was tapped.
			clickView.setOnClickListener(m_cCategoryViewClick);
			clickView.setTag(cursor.getPosition());
			return true;
		}
		else if (columnIndex == 12) {
			ImageView imageView = (ImageView)view;
			// Any theme other than the white one gets the white icon variants.
			boolean useWhiteIcon =  m_iThemeID == R.style.CLTheme_White?false:true;
			boolean highPriority = false;  
			long alarmTime = cursor.getLong(7);
            long eventColor = cursor.getLong(8);
            long recur = cursor.getLong(9);
            String location = cursor.getString(14);            
            boolean recurring = (recur!=0);
            
            // Check if this is a high priority event
			int red =  Color.rgb(126, 126, 126);
            int light_blue =  Color.rgb(125, 218, 175);
            if (eventColor == red)
            	highPriority = true;
            Drawable drawable = null;
            // Recurring events (column 9 non-zero) get a recurrence icon, with an alarm variant
            // when column 7 is positive. Non-recurring events get the alarm icon only when an
            // alarm is set. With no icon the view is hidden.
            if (recurring == true)
            	drawable = alarmTime>0?(useWhiteIcon?mContext.getResources().getDrawable(R.drawable.recur28white_alarm):mContext.getResources().getDrawable(R.drawable.recur28black_alarm)):(useWhiteIcon?mContext.getResources().getDrawable(R.drawable.recur28white):mContext.getResources().getDrawable(R.drawable.recur28black));
            else
            	drawable = alarmTime>0?(mContext.getResources().getDrawable(R.drawable.alarm28)):null;
            
            if (drawable!=null)
            {
            	imageView.setVisibility(View.VISIBLE);
            	imageView.setImageDrawable(drawable);
            }
            else
            	imageView.setVisibility(View.GONE);			
			
			return true;
		}

		// Any other TextView shows the column as text, replaced by asterisks when masking is on
		// and column 15 is 1.
		if (view instanceof TextView) {
			TextView tv = (TextView)view;
			String stringValue = cursor.getString(columnIndex);
			
			if (m_bMaskPrivate == true)
			{
				if (cursor.getInt(15) == 1)
					stringValue = "*****";
			}
			tv.setText(stringValue);
			
            if (textGray==1) {
            	tv.setPaintFlags(tv.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
            }
            else
            {
            	tv.setPaintFlags(tv.getPaintFlags()& (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
            
			return true;
		}
		// Non-text views that no branch above recognised are left to the adapter's default
		// binding.
		return false;
	}
	
	/**
	 * Must be called after the cursor contents or the grouping preference change, since cached
	 * header and today positions refer to old row positions.
	 */
	public void refresh()
	{
		if (m_hashHeaders != null)
			m_hashHeaders.clear();
		if (m_hashHeadersDate != null)
			m_hashHeadersDate.clear();
		
		updateGroupByColumn();

		m_iTodayPosition = -1;
	}

	public void updateGroupByColumn()
	{
		// Maps the preference 2 to categories (column 12), 1 to location (column 13), and any
		// other value to the day (column 2).
		long _liGroupByEvents = App.getPrefLong("groupByEvents", 0);
		if (_liGroupByEvents == 2)	        				
			m_iGroupByColumn = 12; 
		else if (_liGroupByEvents == 1)
			m_iGroupByColumn = 13; 
		else
			m_iGroupByColumn = 2; 
	}
	
	/**
	 * Get the column value to group by.
	 */
	protected String getGroupBy(Cursor cursor)
	{
		// A date group is labelled with the same text as the date sub-header, so rows on the same
		// day compare equal in the header scans.
		if (cursor == null)
			return "";
		
		String _sResult = "";
		if (m_iGroupByColumn == 2)
			_sResult = getDateString(cursor.getLong(m_iGroupByColumn));
		else
		{
			_sResult = cursor.getString(m_iGroupByColumn);
			if (_sResult==null || _sResult.length()==0)
				if (m_iGroupByColumn == 12)
					_sResult = mContext.getString(R.string.no_category);
				else if (m_iGroupByColumn == 13)
					_sResult = mContext.getString(R.string.no_location);
		}
		
		return _sResult;
	}
	
	/**
	 * Get the date string based on the date sections settings.
	 */
	protected String getDateString(long _lDate)
	{
		String _sResult = "";
		
		// With both section parts on, the week-number variant is used when week numbers are
		// enabled; with both off, the long form with day of week is used as well.
		if(mShowSection_DayOfWeek && mShowSection_Date)
			_sResult = m_bShowWeekNumber?mEventLongFormatWithDayOfWeekWN.format(_lDate):mEventLongFormatWithDayOfWeek.format(_lDate);
		else if(mShowSection_DayOfWeek)
			_sResult = mDayOfWeekDateFormat.format(_lDate);
		else if(mShowSection_Date)
			_sResult = mSectionDateFormat.format(_lDate);
		else
			_sResult = mEventLongFormatWithDayOfWeek.format(_lDate);
		
		return _sResult;
	}
	
	/**
	 * Get the category color based on the name.
	 */
	protected int getCategoryColor(String _sName)
	{
		// Looks up the trimmed, upper-cased name in the category table first, then asks a
		// BaseActivity host, and otherwise keeps the theme's no-category colour. A null name is
		// treated as empty.
		int _iNoCategoryColor = CL_Tables.Categories.getNoCategoryColor(m_iThemeID);
		int iBackground = _iNoCategoryColor;

		if(_sName == null)
			_sName = "";
		_sName = _sName.trim();

		ClSqlDatabase.CategoryInfo _categoryInfo = m_hashCategoryInfo==null?null:m_hashCategoryInfo.get(_sName.toUpperCase());
		if (_categoryInfo!=null)
		{
			iBackground = _categoryInfo.m_iColor;
		}
		else if (mContext instanceof BaseActivity)			
		{
			iBackground = ((BaseActivity)mContext).getCategoryColor(_sName);
		}
		
		return iBackground;
	}
	
	/**
	 * Picks the row to highlight as today; it needs a cursor placed on a valid row and restores
	 * that position before returning. It first finds where today's rows begin, then scans forward
	 * through the rest of the cursor. Any -1 result means there is no usable cursor or row.
	 */
	private int findTodayPosition(Cursor _cursor)
	{
		if (_cursor == null)
			return -1;			
		else if (_cursor.getCount() == 0)
			return -1;		
		else if (_cursor.getPosition() < 0)
			return -1;
		
		int _iResult = -1;
		int _iPosition = _cursor.getPosition();
		
		// Find the event that matches today
		Calendar _cToday = Calendar.getInstance();
		int _iYear = _cToday.get(Calendar.YEAR);
		int _iMonth = _cToday.get(Calendar.MONTH);
		int _iDay = _cToday.get(Calendar.DATE);
		long _lToday = _cToday.getTimeInMillis();

		int _iNextTodayOrLater = -1;
		int _iEarlierToday = -1;
		int _iOccurring = -1;
		int _iTodayAllDay = -1;
		
		// Check if we are on an event for today and then loop back to the first event for today
		Calendar _cEvent = Calendar.getInstance();
		int _iStartPosition = 0;
		// If the current row is today, its position is the start of the walk back to the first row
		// of today.
		_cEvent.setTimeInMillis(_cursor.getLong(4));
		if (_cEvent.get(Calendar.YEAR) == _iYear && _cEvent.get(Calendar.MONTH) == _iMonth && _cEvent.get(Calendar.DAY_OF_MONTH) == _iDay)
			_iStartPosition = _cursor.getPosition();
		
		// First event for today
		while (_iStartPosition >= 0)
		{
			_cEvent.setTimeInMillis(_cursor.getLong(4));
			if (_cEvent.get(Calendar.YEAR) == _iYear && _cEvent.get(Calendar.MONTH) == _iMonth && _cEvent.get(Calendar.DAY_OF_MONTH) == _iDay)
			{
				_iStartPosition --;
				if (_iStartPosition >= 0)
					_cursor.moveToPosition(_iStartPosition);
				else
				{
					// The first record is already for today
					_iStartPosition = 0;
					break;
				}
			}
			else
			{
				_iStartPosition ++;
				_cursor.moveToPosition(_iStartPosition);
				break;
			}
		}
		_iResult = _iStartPosition;
		
		// Find the event that is near today
		boolean _bMoveToNext = (_iStartPosition >= 0);
		while (_bMoveToNext)
		{
			int _iCurrentPosition = _cursor.getPosition();
			long _lEventStart = _cursor.getLong(4);
			long _lEventEnd = _cursor.getLong(5);
			boolean _bAllDay = (_cursor.getLong(6) == 1);
			_cEvent.setTimeInMillis(_lEventStart);
			// Make sure the event is for today
			if (_cEvent.get(Calendar.YEAR) == _iYear && _cEvent.get(Calendar.MONTH) == _iMonth && _cEvent.get(Calendar.DAY_OF_MONTH) == _iDay)
			{
				if (_bAllDay)
				{
					if (_iTodayAllDay == -1)
						_iTodayAllDay = _iCurrentPosition;				
				}
				else
				{
	        		long _lEventLength = _lEventEnd - _lEventStart;
	        		long _lMiddle = _lEventStart + (_lEventLength/2);
					if (_lToday >= _lEventStart && _lToday <= _lMiddle)
					{
						_iOccurring = _iCurrentPosition;
						break;
					}
					else if (_lToday < _lEventStart)
					{
						if (_iNextTodayOrLater == -1)
							_iNextTodayOrLater = _iCurrentPosition;
					}
					else
					{
						_iEarlierToday = _iCurrentPosition;
					}
				}
			}
			
			_bMoveToNext = _cursor.moveToNext();
		}
		
		// Without an occurring event, the next upcoming event is preferred, then the latest
		// earlier one, then the first all-day row. If none is found, the result stays at the start
		// position from the walk back.
		if (_iOccurring == -1)
        {
            // Nothing is occurring now, so use the next event today, then the last earlier one, then the first all day event
            if (_iOccurring == -1)
                _iOccurring = _iNextTodayOrLater;

            if (_iOccurring == -1)
                _iOccurring = _iEarlierToday;

            if (_iOccurring != -1)
                _iTodayAllDay = _iOccurring;

            if (_iTodayAllDay != -1)
                _iResult = _iTodayAllDay;
        }
		else
		{
			_iResult = _iOccurring;
		}
		
		// Restores the cursor so the adapter continues binding from the row it was on.
		_cursor.moveToPosition(_iPosition);
		
		return _iResult;
	}
	
	/**
	 * Compares calendar dates in the default time zone, not a 24-hour window.
	 */
	private boolean isToday(long time) {
        Calendar now = Calendar.getInstance();
        Calendar time2 = Calendar.getInstance();
        time2.setTimeInMillis(time);
        boolean sameDay = now.get(Calendar.YEAR) == time2.get(Calendar.YEAR) &&
                now.get(Calendar.MONTH) == time2.get(Calendar.MONTH) &&
                now.get(Calendar.DATE) == time2.get(Calendar.DATE);
        return sameDay;
    }
	
	private boolean isWeekend(long time)
	{
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Saturday and Sunday are always the weekend here, regardless of locale or the
        // first-day-of-week preference.
        boolean bWeekend = c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || c.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY;
        return bWeekend;
	}
	
    /**
     * Builds the date/time label for an event. One-day timed events show only times, e.g. "10:00 -
     * 11:00". Multi-day timed events add the local date to both ends. A one-day all-day event
     * shows only the "all day" text, and a multi-day all-day event shows "startDate - endDate" in
     * GMT. _bGMT adds the date only to the start. A start or end of zero or less is left out of
     * the label.
     */
    public static String getDateTimeDisplay(Context _context, long _lStartTimeMS, long _lEndTimeMS, boolean _bAllDay, boolean _bGMT)
    {
		String _sStart = "";
		String _sEnd = "";

		// Adaptive format for date
		boolean _bOneDay = EventViewInfo.isOnSameDay(_lStartTimeMS, _lEndTimeMS);
		
		ClxSimpleDateFormat _DateFormat = ClxSimpleDateFormat.getMediumDateFormat(_context);		
		ClxSimpleDateFormat _DateFormatLocal = ClxSimpleDateFormat.getMediumDateFormat(_context);		
		ClxSimpleDateFormat _TimeFormat = ClxSimpleDateFormat.getTimeFormat(_context);

		// Only this formatter uses GMT and it is applied only to all-day dates; timed dates use
		// the local formatter.
		_DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		if (_lStartTimeMS > 0)
		{
			Date _dStart = new Date(_lStartTimeMS);
			if (_bOneDay==false || _bAllDay==true || _bGMT==true)
			{
				if (_bAllDay)
				{
					if (_bOneDay)				
						_sStart = _context.getString(R.string.all_day);
					else
						_sStart = _DateFormat.format(_lStartTimeMS);				
				}
				else
				{
					_sStart = _DateFormatLocal.format(_dStart);
				}
			}
			if (_bAllDay==false)
			{
				if (_sStart.length()>0)
					_sStart += ", ";
				_sStart += _TimeFormat.format(_dStart);
			}
		}

        if (_lEndTimeMS > 0) 
        {
			Date _dEnd = new Date(_lEndTimeMS);
			if (_bOneDay==false || _bAllDay==true)
			{
				if (_bAllDay)
					_sEnd = _DateFormat.format(_lEndTimeMS);				
				else
					_sEnd = _DateFormatLocal.format(_dEnd);
			}
					
			if (_bAllDay==false)
			{
				if (_sEnd.length()>0)
					_sEnd += ", ";
				_sEnd += _TimeFormat.format(_dEnd);
			}
		}

		String _sResult = _sStart;

        if (_lStartTimeMS > 0 && _lEndTimeMS > 0)
        {
        	 // A one-day all-day event drops the end part entirely, leaving just the "all day"
        	 // text.
        	 if (_bAllDay && _bOneDay)
        		 _sResult = _sStart;
        	 else
        		 _sResult = _sStart + " - " + _sEnd;
        }
        else if (_lStartTimeMS > 0)
        {
        	_sResult = _sStart;
        }
        else
        	_sResult = _sEnd;

        return _sResult;
    }	
	
	private Context getContext() {
		return mContext;
	}	
	
	/**
	 * Sizes DISPLAYSIZE_BUSINESS, DISPLAYSIZE_DELIGHTFUL and DISPLAYSIZE_TYPEA pick a style family; any other value uses the size DISPLAYSIZE_BUSINESS styles.
	 */
	public void setDisplaySize(int displaySize) 
	{
		m_iDisplaySize = displaySize;
		switch(displaySize)
		{
			case DisplaySize.DISPLAYSIZE_BUSINESS:
				m_iStyle = R.style.BusinessTheme;
				m_iStyleBold = R.style.BusinessThemeBold;
				m_iStyleSmall = R.style.BusinessTheme_Small;
				break;
			case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
				m_iStyle = R.style.DelightfulTheme;
				m_iStyleBold = R.style.DelightfulThemeBold;
				m_iStyleSmall = R.style.DelightfulTheme_Small;
				break;
			case DisplaySize.DISPLAYSIZE_TYPEA:
				m_iStyle = R.style.TypeATheme;
				m_iStyleBold = R.style.TypeAThemeBold;
				m_iStyleSmall = R.style.TypeATheme_Small;
				break;
			default:
				m_iStyle = R.style.BusinessTheme;
				m_iStyleBold = R.style.BusinessThemeBold;
				m_iStyleSmall = R.style.BusinessTheme_Small;
				break;
		}
	}
	
	/**
	 * Takes effect on the next bind; visible rows keep their text until the list redraws.
	 */
	public void setMaskPrivate(boolean maskPrivate)
	{
		m_bMaskPrivate = maskPrivate;
	}
	
	public void setShowWeekNumber(boolean showWeekNumber)
	{
		m_bShowWeekNumber = showWeekNumber;
	}	

	/**
	 * Affects only the main header text view; date sub-headers are controlled by the grouping
	 * column instead.
	 */
	public void setUseGroupByHeader(boolean useGroupBy)
	{
		m_bUseGroupHeader = useGroupBy;
	}	
}
