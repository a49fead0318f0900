/*
 * Binds each cursor row of an event list to its row views for a SimpleCursorAdapter, deciding by
 * view id or column index whether to fill a view here or return false for default binding. Main
 * group headers and per-day subheaders are found by scanning the cursor backwards and cached by
 * group key in two hash tables, so refresh() must be called whenever the cursor or the grouping
 * preference changes. Row backgrounds and text colors come from isToday, isWeekend and a today
 * position that findTodayPosition computes lazily. Header text comes from getDateString, and the
 * event date column from the static getDateTimeDisplay.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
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
 * View binder for the event list rows. Pass it to SimpleCursorAdapter.setViewBinder after
 * SimpleCursorAdapter.changeCursorAndColumns has been called.
 */
public class EventsViewBinderPlanPlus implements SimpleCursorAdapter.ViewBinder
	{
		private static final String	TAG								 = "EventsViewBinder";
		private Context				mContext;
		/**
		 * Local-time formatters for section and event dates; the GMT set below uses the same
		 * patterns but is switched to GMT in the constructor.
		 */
		private ClxSimpleDateFormat	mSectionDateFormat				 = null;
		private ClxSimpleDateFormat	mDayOfWeekDateFormat			 = null;
		private ClxSimpleDateFormat	mEventDateFormat				 = null;
		private ClxSimpleDateFormat	mEventTimeFormat				 = null;
		private ClxSimpleDateFormat	mEventLongFormatWithDayOfWeek	 = null;
		private ClxSimpleDateFormat	mEventLongFormatWithDayOfWeekWN	 = null;
		private ClxSimpleDateFormat	mSectionDateFormatGMT			 = null;
		private ClxSimpleDateFormat	mDayOfWeekDateFormatGMT			 = null;
		private ClxSimpleDateFormat	mEventDateFormatGMT				 = null;
		private ClxSimpleDateFormat	mEventTimeFormatGMT				 = null;
		private ClxSimpleDateFormat	mEventLongFormatWithDayOfWeekGMT = null;
		/**
		 * Local midnight of the day the binder was built, in milliseconds, with the millisecond
		 * part cut to zero.
		 */
		private long				mFirstMinuteOfToday				 = 0;
		/**
		 * Together these two flags select which format getDateString uses for header text.
		 */
		public boolean				mShowSection_DayOfWeek			 = true;
		public boolean				mShowSection_Date				 = true;
		/**
		 * Cursor position and column 2 value of the row bound most recently; both are updated on
		 * every setViewValue call.
		 */
		public int					m_iLastCursorPos				 = 0;
		public long					m_lLastDisplayDay				 = 0;

		private int					m_iStyle						 = 0;
		private int					m_iStyleBold					 = 0;
		private int					m_iStyleSmall					 = 0;
		private int					m_iThemeID						 = 0;
		private int					m_iDisplaySize					 = 0;
		/**
		 * Cursor column used for grouping: 2, 12 or 13 once updateGroupByColumn has run, which the
		 * constructor does, so -1 is seen only before that.
		 */
		private int					m_iGroupByColumn				 = -1;

		/**
		 * Category info keyed by the upper-case category name, read by getCategoryColor.
		 */
		private Hashtable<String, ClSqlDatabase.CategoryInfo>	m_hashCategoryInfo = null;
		/**
		 * Category text that is treated like an empty category, both for its color and for its
		 * header label.
		 */
		private String											m_sNoCategoryName = null;
		private boolean				m_bMaskPrivate					 = false;
		private boolean				m_bShowWeekNumber				 = false;
		protected View.OnClickListener	m_cCategoryViewClick		 = null;
		/**
		 * Maps upper-cased group text to the cursor position of that group's first row; only the
		 * row at that position shows the main header.
		 */
		public Hashtable<String, Integer> m_hashHeaders				 = new Hashtable<String, Integer>();
		/**
		 * Like m_hashHeaders, but keyed by group text plus "_" plus the column 2 value, so it
		 * marks the first row of each day inside a group.
		 */
		public Hashtable<String, Integer> m_hashHeadersDate			 = new Hashtable<String, Integer>();

		protected boolean			m_bUseGroupHeader				 = true;

		/**
		 * Row to highlight as today; -1 means it has not been computed yet, and refresh() sets it
		 * back to -1.
		 */
		private int					m_iTodayPosition				 = -1;
		
		/**
		 * Builds the formatters, takes today's local midnight, reads the grouping preference and
		 * picks text styles from iDisplaySize; the category table and the no-category name are
		 * kept as passed.
		 */
		EventsViewBinderPlanPlus(Context context, int iThemeID, Hashtable<String, ClSqlDatabase.CategoryInfo> hashCategoryInfo, int iDisplaySize, String sNoCategoryName)
			{
				super();
				mContext = context;
				
				// Setup the date formatter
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
				
				// Only the GMT copies are switched here; the local copies keep the default time
				// zone.
				mSectionDateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
				mDayOfWeekDateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
				
				mEventTimeFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
				mEventDateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
				mEventLongFormatWithDayOfWeekGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
				
				// The week-number format takes the first day of the week from preferences, with
				// Sunday as the default.
				mEventLongFormatWithDayOfWeekWN = ClxSimpleDateFormat.getLongDateFormatWithDayOfWeekWN(context, (int) App.getPrefLong("firstDayOfWeek", Calendar.SUNDAY));
				
				// The Date setters work in the default time zone, so this gives local midnight;
				// for example 14:05:30.250 becomes 00:00:00.250, and the division then truncates
				// it to 00:00:00.000.
				Date now = new Date();
				now.setHours(0);
				now.setMinutes(0);
				now.setSeconds(0);
				mFirstMinuteOfToday = now.getTime();
				mFirstMinuteOfToday = (mFirstMinuteOfToday / 1000) * 1000; // Drop the milliseconds
				
				m_iThemeID = iThemeID;
				updateGroupByColumn();
				setDisplaySize(iDisplaySize);
				
				m_hashCategoryInfo = hashCategoryInfo;
				m_sNoCategoryName = sNoCategoryName;
				
				// Category strips carry their cursor position as a tag, set in setViewValue. A
				// click passes that position to the events list activity and does nothing under
				// any other context.
				m_cCategoryViewClick = new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
							{
								if(mContext instanceof EventsListActivity)
									((EventsListActivity)mContext).showCategoryAddEditDeleteDialog((Integer) v.getTag());
							}
					};
			}

		/**
		 * Called once for each bound view. Returns true when the view was fully handled here, or
		 * false to let SimpleCursorAdapter bind it by default. Column 4, the start time, is read
		 * first because the subject and date colors depend on it.
		 */
		public boolean setViewValue(View view, Cursor cursor, int columnIndex)
			{
				long lStartDate;
				
				// Column 4 holds the event start
				lStartDate = cursor.getLong(4);
				
				// The date and subject color steps do not return, so those views still fall
				// through to the text binding at the end.
				if(view.getId() == R.id.event_row_date)
					{
						if(m_iThemeID == R.style.CLTheme_White)
							((TextView) view).setTextColor(mContext.getResources().getColor(R.color.list_second_line_themewhite));
						else
							((TextView) view).setTextColor(mContext.getResources().getColor(R.color.list_second_line_themeblack));
					}
				
				if(view.getId() == R.id.event_row_subject)
					{
						boolean bBlack = false;
						boolean bThemeColor = false;
						
						// Today takes priority over weekend. On those days the text color
						// contrasts with the configured highlight background; on other days it
						// follows the theme.
						if(isToday(lStartDate))
							bBlack = CL_Tables.Categories.isColorDark(App.Colors.ColorTodayBackground);
						else if(isWeekend(lStartDate))
							bBlack = CL_Tables.Categories.isColorDark(App.Colors.ColorWeekendBackground);
						else
							{
								bThemeColor = true;
								
								if(m_iThemeID == R.style.CLTheme_Black)
									((TextView) view).setTextColor(Color.WHITE);
								else
									((TextView) view).setTextColor(Color.BLACK);
							}
						
						// Dark backgrounds get white text
						if(bThemeColor == false)
							{
								if(bBlack == false)
									((TextView) view).setTextColor(Color.BLACK);
								else
									((TextView) view).setTextColor(Color.WHITE);
							}
					}
				
				boolean strikeout = false;
				if(cursor != null)
					{
						// Recorded so that callers can see which row and which day were bound
						// last.
						m_iLastCursorPos = cursor.getPosition();
						m_lLastDisplayDay = cursor.getLong(2);
						
						// Column 18 is 1 for deleted events
						strikeout = (cursor.getLong(18) == 1);
						
						// Main group header, which is either the header TextView or the layout
						// around it. It is shown only on the first row of the current group and
						// hidden on every other row, because recycled views must be reset.
						if((view.getId() == R.id.event_row_section_header_main) || (view.getId() == R.id.LinearLayoutHeaderMain))
							{
								TextView tvView = null;
								
								if(view.getId() == R.id.event_row_section_header_main)
									tvView = (TextView) view;
								
								// With group headers turned off, the text header is hidden
								// outright; the layout branch is not affected by this flag.
								if((view.getId() == R.id.event_row_section_header_main) && (m_bUseGroupHeader == false))
									{
										view.setVisibility(View.GONE);
										return true;
									}
								
								String sGroupBy = getGroupBy(cursor);
								Integer oHeaderRowInteger = m_hashHeaders.get(sGroupBy.toUpperCase());
								int iCurrentPosition = cursor.getPosition();
								
								// On a cache miss, walk back until a row with a different group
								// appears; the header row is the one after it, or 0 when the walk
								// reaches the start. For groups A,A,B,B while binding row 3, row 2
								// is B and row 1 is A, so the header row is 2. This relies on each
								// group's rows being contiguous.
								if(oHeaderRowInteger == null)
									{
										while(cursor.moveToPrevious() == true)
											{
												String sPreviousGroupBy = getGroupBy(cursor);
												
												if(sPreviousGroupBy.equalsIgnoreCase(sGroupBy) == false)
													{
														oHeaderRowInteger = cursor.getPosition() + 1;
														
														break;
													}
											}
										
										if(oHeaderRowInteger == null)
											oHeaderRowInteger = 0;
										
										// Put the cursor back because the adapter binds this row's
										// remaining views from the same cursor.
										cursor.moveToPosition(iCurrentPosition);
										
										m_hashHeaders.put(sGroupBy.toUpperCase(), oHeaderRowInteger);
									}
								
								if(oHeaderRowInteger != null && oHeaderRowInteger == iCurrentPosition)
									{
										// Default to the display color
										int iBackgroundColor = mContext.getResources().getColor(R.color.groupby_header);
										
										// When grouping by category, the header takes the category
										// color, and the surrounding layout gets a 2 px frame in
										// the derived border color.
										if(m_iGroupByColumn == 12)
											{
												String sCategory = cursor.getString(12);
												
												// The configured no-category name is blanked so that
												// it gets the no-category color and, below, the
												// no-category label.
												if((sCategory != null) && (sCategory.equalsIgnoreCase(m_sNoCategoryName) == true))
													sCategory = "";
												
												iBackgroundColor = getCategoryColor(sCategory);
												
												int iBorderColor = CL_Tables.Categories.borderColor(iBackgroundColor);
												
												if(tvView == null)
													{
														view.setBackgroundColor(iBorderColor);
														view.setPadding(2, 2, 2, 2);
													}
												
												sGroupBy = sCategory;
											}
										else
											view.setBackgroundColor(iBackgroundColor);
										
										if((sGroupBy == null) || (sGroupBy.length() == 0))
											{
												if(m_iGroupByColumn == 12)
													sGroupBy = mContext.getString(R.string.no_category);
												else if(m_iGroupByColumn == 13)
													sGroupBy = mContext.getString(R.string.no_location);
											}
										
										view.setVisibility(View.VISIBLE);
										
										if(tvView != null)
											{
												tvView.setText(sGroupBy);
												tvView.setBackgroundColor(iBackgroundColor);
												
												// Text contrast follows the header background: black
												// text on a light color, white on a dark one.
												if(CL_Tables.Categories.isColorLight(iBackgroundColor) == true)
													tvView.setTextColor(Color.BLACK);
												else
													tvView.setTextColor(Color.WHITE);
											}
									}
								else
									{
										view.setVisibility(View.GONE);
									}
								
								// Display size 2 uses the small style for headers; every other
								// size uses the regular one.
								if(tvView != null)
									{
										if(m_iDisplaySize == 2)
											tvView.setTextAppearance(mContext, m_iStyleSmall);
										else
											tvView.setTextAppearance(mContext, m_iStyle);
										
										BaseActivity.updateFont(tvView);
									}
								
								return true;
							}
						else if(view.getId() == R.id.event_row_section_header)
							{
								// Date subheader inside a category or location group. When
								// grouping is by day it would repeat the main header, so it stays
								// hidden.
								TextView tv = (TextView) view;
								
								if(m_iGroupByColumn != 2)
									{
										// The key joins the group text and the column 2 day value,
										// e.g. "WORK_1700000000000", so each day in each group
										// gets its own first row.
										String sGroupBy = getGroupBy(cursor) + "_" + Long.toString(cursor.getLong(2));
										Integer oHeaderRowInteger = m_hashHeadersDate.get(sGroupBy.toUpperCase());
										
										int iCurrentPosition = cursor.getPosition();
										
										if(oHeaderRowInteger == null)
											{
												while(cursor.moveToPrevious() == true)
													{
														long lDate = cursor.getLong(2);
														String sPreviousGroupBy = getGroupBy(cursor) + "_" + Long.toString(lDate);
														
														if(sPreviousGroupBy.equalsIgnoreCase(sGroupBy) == false)
															{
																oHeaderRowInteger = cursor.getPosition() + 1;
																
																break;
															}
													}
												
												if(oHeaderRowInteger == null)
													oHeaderRowInteger = 0;
												
												cursor.moveToPosition(iCurrentPosition);
												
												m_hashHeadersDate.put(sGroupBy.toUpperCase(), oHeaderRowInteger);
											}
										
										boolean bSectionHeader = false;
										if((oHeaderRowInteger != null) && (oHeaderRowInteger == iCurrentPosition))
											bSectionHeader = true;
										
										if(bSectionHeader == true)
											{
												int iBackgroundColor = Color.BLACK;
												
												if(m_iThemeID == R.style.CLTheme_Black)
													{
														iBackgroundColor = mContext.getResources().getColor(R.color.calendar_list_subheader_themeblack);
														tv.setTextColor(Color.WHITE);
													}
												else
													{
														iBackgroundColor = mContext.getResources().getColor(R.color.calendar_list_subheader_themewhite);
														tv.setTextColor(Color.BLACK);
													}
												
												tv.setBackgroundColor(iBackgroundColor);
												tv.setText(getDateString(cursor.getLong(2)));
												tv.setVisibility(View.VISIBLE);
												
												if(m_iDisplaySize == 2)
													tv.setTextAppearance(mContext, m_iStyleSmall);
												else
													tv.setTextAppearance(mContext, m_iStyle);
											}
										
										if(bSectionHeader == false)
											tv.setVisibility(View.GONE);
									}
								else
									tv.setVisibility(View.GONE);
								
								BaseActivity.updateFont(tv);
								
								return true;
							}
						
						// Recurrence rule and contact lookup keys, read once for the icon branches
						// below.
						String sRRule = cursor.getString(14);
						String sLookupKeys = cursor.getString(16);
						
						if(view.getId() == R.id.event_row_image_alarm)
							{
								// A nonzero column 7 means the event has an alarm.
								if(cursor.getLong(7) == 0)
									view.setVisibility(View.GONE);
								else
									view.setVisibility(View.VISIBLE);
								
								return true;
							}
						else if(view.getId() == R.id.event_row_image_recur)
							{
								if((sRRule == null) || (sRRule.trim().length() <= 0))
									view.setVisibility(View.GONE);
								else
									view.setVisibility(View.VISIBLE);
								
								return true;
							}
						else if(view.getId() == R.id.event_row_contacts)
							{
								// INVISIBLE, unlike the GONE used for the other icons, keeps the
								// contacts icon's space in the layout.
								if((sLookupKeys != null) && (sLookupKeys.length() > 0))
									view.setVisibility(View.VISIBLE);
								else
									view.setVisibility(View.INVISIBLE);
								
								return true;
							}
						else if(columnIndex == 4)
							{
								// Event date column. It sets the text from getDateTimeDisplay
								// using local times, applies strikeout for deleted events and
								// picks the row background by day.
								TextView tvDate = (TextView) view;
								
								try
									{
										long lStart = cursor.getLong(columnIndex);
										long lEnd = cursor.getLong(5);
										boolean allDay = (cursor.getLong(6) == 1) ? true : false;
										
										String sDateTime = getDateTimeDisplay(mContext, lStart, lEnd, allDay, false);
										tvDate.setText(sDateTime);
										
										// Both branches are needed because row views are recycled
										// and may still carry the flag from another event.
										if(strikeout == true)
											tvDate.setPaintFlags(tvDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
										else if(strikeout == false)
											tvDate.setPaintFlags(tvDate.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
										
										// The view four parent levels up is the row container that
										// receives the background; this depends on how the row
										// layout is nested.
										View vParent = (View) tvDate.getParent().getParent().getParent().getParent();
										// Only one of today's rows gets the today background: the
										// position found by findTodayPosition, computed once and
										// reused until refresh(). Other rows from today fall back
										// to the weekend background or to none.
										if(isToday(lStart) == true)
											{
												if(m_iTodayPosition == -1)
													m_iTodayPosition = findTodayPosition(cursor);
												
												if(m_iTodayPosition == cursor.getPosition())
													vParent.setBackgroundDrawable(App.Colors.getDrawableCalendarTodayBackgroundSelector(mContext));
												else if(isWeekend(lStart) == true)
													vParent.setBackgroundDrawable(App.Colors.getDrawableCalendarWeekendBackgroundSelector(mContext));
												else
													vParent.setBackgroundResource(0);
											}
										else if(isWeekend(lStart) == true)
											vParent.setBackgroundDrawable(App.Colors.getDrawableCalendarWeekendBackgroundSelector(mContext));
										else
											vParent.setBackgroundResource(0);
									}
								catch(Exception ex)
									{
										// Any exception from formatting or from the parent walk
										// leaves "err" in the date text; the text styling below
										// still runs.
										Log.e("EventsViewBinder", "Event Date failed", ex);
										
										if(tvDate != null)
											tvDate.setText("err");
									}
								
								tvDate.setTextAppearance(mContext, m_iStyleSmall);
								
								BaseActivity.updateFont(tvDate);
								
								return true;
							}
						else if((view.getId() == R.id.LinearLayoutCategory))
							{
								// Builds one category box from the row's category text. The
								// no-category name is blanked first so that it maps to the
								// no-category color.
								LinearLayout oLinearLayoutCategory = (LinearLayout) view; 
								String sCategories = cursor.getString(columnIndex);
								
								if((sCategories != null) && (sCategories.equalsIgnoreCase(m_sNoCategoryName) == true))
									sCategories = "";
								
								int iBackgroundColor = getCategoryColor(sCategories);					
								int iBorderColor = CL_Tables.Categories.borderColor(iBackgroundColor);
																
								Utility.createCategoryBox(mContext, oLinearLayoutCategory, iBackgroundColor, iBorderColor);
									
								return true;
							}
						else if((view.getId() == R.id.CategoryLineViewCategory))
							{
								CategoryLineView vCategoryLine = (CategoryLineView) view;
								String sCategories = cursor.getString(columnIndex);
								// One color is added per listed category; a null or empty list
								// still gets a single no-category color.
								String[] sCategoryArray = CL_Tables.Categories.categoriesToArray(sCategories);
								
								vCategoryLine.clearColors();
								
								if((sCategoryArray != null) && (sCategoryArray.length > 0))
									{
										for(String sCategory : sCategoryArray)
											vCategoryLine.addColor(getCategoryColor(sCategory));
									}
								else
									{
										vCategoryLine.addColor(getCategoryColor(""));
									}
				
								// The clickable overlay is a sibling of the line view. Its tag is
								// refreshed on every bind so the listener reports the current row.
								View vCategoryClickHandler = ((View)view.getParent()).findViewById(R.id.ViewCategoryClickable);
								vCategoryClickHandler.setOnClickListener(m_cCategoryViewClick);
								vCategoryClickHandler.setTag(Integer.valueOf(cursor.getPosition()));
								
								return true;
							}
						else if(columnIndex == 12)
							{
								// Icon column: the computed color is not applied
								ImageView ImageButtonIcon = (ImageView) view;
								
								long lHasAlarm = cursor.getLong(7);
								long lEventColor = cursor.getLong(8);
								long lAllDay = cursor.getLong(9);
								boolean bRecur = ((sRRule == null) || (sRRule.length() == 0)) ? false : true;
								boolean bGreen = ((lAllDay == 0) && (bRecur == false)) ? true : false;
								
								if(lEventColor == Color.rgb(126, 126, 126))
									{
										if(bGreen == true)
											lEventColor = Color.rgb(125, 218, 175);
										else
											lEventColor = Color.BLACK;
									}
								
								return true;
							}
					}
				
				// Fallback for any other TextView, including the subject and date views colored
				// above. It sets the column text, masks private events when masking is on, and
				// keeps the strikeout flag in sync.
				if(view instanceof TextView)
					{
						TextView tvText = (TextView) view;
						String sText = cursor.getString(columnIndex);
						
						// Column 15 is the access mode; 1 marks a private event
						if((m_bMaskPrivate == true) && (cursor.getInt(15) == 1))
							tvText.setText("*****");
						else
							tvText.setText(sText);
						
						if(strikeout == true)
							tvText.setPaintFlags(tvText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						else if(strikeout == false)
							tvText.setPaintFlags(tvText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
						
						return true;
					}
				
				// Non-text views not handled above are left to the adapter's default binding.
				return false;
			}
		
		/**
		 * Clears both header caches and the today position and rereads the grouping preference.
		 * Call it whenever the cursor or the grouping changes, because the cached positions refer
		 * to the old rows.
		 */
		public void refresh()
			{
				if(m_hashHeaders != null)
					m_hashHeaders.clear();
				
				if(m_hashHeadersDate != null)
					m_hashHeadersDate.clear();
				
				updateGroupByColumn();
				m_iTodayPosition = -1; // Always reset
			}
		
		/**
		 * Maps the preference value to a cursor column: 2 gives 12, 1 gives 13, and 0 or any other
		 * value gives 2.
		 */
		public void updateGroupByColumn()
			{
				long lGroupByColumn = App.getPrefLong("groupByEvents", 0);
				
				// 12 = category, 13 = location, 2 = start day
				if(lGroupByColumn == 2)
					m_iGroupByColumn = 12;
				else if(lGroupByColumn == 1)
					m_iGroupByColumn = 13;
				else
					m_iGroupByColumn = 2;
			}
		
		/**
		 * Returns the text that defines a row's group: the formatted day for column 2, otherwise
		 * the column text, with a localized placeholder when it is empty. Returns "" for a null
		 * cursor.
		 */
		protected String getGroupBy(Cursor cursor)
			{
				String sGroupBy = "";
				
				if(cursor == null)
					return sGroupBy;
				
				if(m_iGroupByColumn == 2)
					{
						sGroupBy = getDateString(cursor.getLong(m_iGroupByColumn));
					}
				else
					{
						sGroupBy = cursor.getString(m_iGroupByColumn);
						
						if((sGroupBy == null) || (sGroupBy.length() == 0))
							{
								if(m_iGroupByColumn == 12)
									sGroupBy = mContext.getString(R.string.no_category);
								else if(m_iGroupByColumn == 13)
									sGroupBy = mContext.getString(R.string.no_location);
							}
					}
				
				return sGroupBy;
			}
		
		/**
		 * Picks the header format from the two section flags. Both on gives the long date with
		 * weekday, plus the week number when enabled; only one on gives the weekday alone or the
		 * long date alone; both off falls back to the long date with weekday. All of these use the
		 * local time zone.
		 */
		protected String getDateString(long lDate)
			{
				String sDate = "";
				
				if((mShowSection_DayOfWeek == true) && (mShowSection_Date == true))
					{
						if(m_bShowWeekNumber == true)
							sDate = mEventLongFormatWithDayOfWeekWN.format(lDate);
						else
							sDate = mEventLongFormatWithDayOfWeek.format(lDate);
					}
				else if(mShowSection_DayOfWeek == true)
					sDate = mDayOfWeekDateFormat.format(lDate);
				else if(mShowSection_Date == true)
					sDate = mSectionDateFormat.format(lDate);
				else
					sDate = mEventLongFormatWithDayOfWeek.format(lDate);
				
				return sDate;
			}
		
		/**
		 * Starts from the theme's no-category color, then looks up the trimmed, upper-cased name,
		 * so " Work " becomes "WORK". On a miss it asks a BaseActivity context, using the trimmed
		 * name; if neither gives a color, the default stays.
		 */
		protected int getCategoryColor(String sCategory)
			{
				int iCategoryColor = 0;
				
				iCategoryColor = CL_Tables.Categories.getNoCategoryColor(m_iThemeID);
				
				if(sCategory == null)
					sCategory = "";
				else
					sCategory = sCategory.trim();
				
				ClSqlDatabase.CategoryInfo oInfo = null;
				if(m_hashCategoryInfo != null)
					oInfo = m_hashCategoryInfo.get(sCategory.toUpperCase());
				
				if(oInfo != null)
					iCategoryColor = oInfo.m_iColor;
				else if(mContext instanceof BaseActivity)
					iCategoryColor = ((BaseActivity)mContext).getCategoryColor(sCategory);
				
				return iCategoryColor;
			}
		
		/**
		 * Chooses the row to mark as today and restores the cursor position before returning.
		 * Returns -1 for a null or empty cursor, or for one positioned before its first row.
		 */
		private int findTodayPosition(Cursor c)
			{
				int iPos = -1;
				boolean bDone = false;
				
				if(c == null)
					return iPos;
				
				if(c.getCount() == 0)
					return iPos;
				
				if(c.getPosition() < 0)
					return iPos;
				
				// Get the current position
				int iCurrentPosition = c.getPosition();
				
				// Get todays date
				Calendar calNow = Calendar.getInstance();
				
				int iYearNow = calNow.get(Calendar.YEAR);
				int iMonthNow = calNow.get(Calendar.MONTH);
				int iDayNow = calNow.get(Calendar.DAY_OF_MONTH);
				
				long lNow = calNow.getTimeInMillis();
				
				int iCount = c.getCount();
				// calCurrent is the same instance as calNow; today's year, month, day and lNow are
				// all read before it is overwritten.
				Calendar calCurrent = calNow;
				
				calCurrent.setTimeInMillis(c.getLong(4));
				
				// Try to get to todays date
				int iStartPosition = 0;
				// When the bound row is today, walk back one row at a time until a non-today row
				// or position -1 is reached; the increment then lands on the first of today's
				// rows.
				if((calCurrent.get(Calendar.YEAR) == iYearNow) && (calCurrent.get(Calendar.MONTH) == iMonthNow) && (calCurrent.get(Calendar.DAY_OF_MONTH) == iDayNow))
					iStartPosition = c.getPosition();
				while(iStartPosition >= 0)
					{
						if((calCurrent.get(Calendar.YEAR) == iYearNow) && (calCurrent.get(Calendar.MONTH) == iMonthNow) && (calCurrent.get(Calendar.DAY_OF_MONTH) == iDayNow))
							{
								iStartPosition--;
								
								if(iStartPosition >= 0)
									{
										c.moveToPosition(iStartPosition);
										calCurrent.setTimeInMillis(c.getLong(4));
									}
								
								continue;
							}
						
						iStartPosition++;
						break;
					}
				
				// Every row up to the first one is today
				if(iStartPosition < 0)
					iStartPosition = 0;
				
				// Now loop from todays date till we find today
				int iAllDayPos = -1;
				int iTimePosAfter = -1;
				int iTimePosBefore = -1;
				// Scans to the end of the cursor, looking only at rows that start today, and stops
				// early at a timed event that is now within its first half. At 10:00, a 9:00-12:00
				// event has its halfway point at 10:30 and wins; with 8:00-9:00 and 11:00-12:00
				// instead, the 11:00 row is kept as the first upcoming event.
				if(iStartPosition >= 0)
					{
						c.moveToPosition(iStartPosition);
						
						do
							{
								int iRowPosition = c.getPosition();
								
								long lStart = c.getLong(4);
								long lEnd = c.getLong(5);
								boolean allDay = (c.getLong(6) == 1) ? true : false;
								
								calCurrent.setTimeInMillis(lStart);
								
								if((calCurrent.get(Calendar.YEAR) == iYearNow) && (calCurrent.get(Calendar.MONTH) == iMonthNow) && (calCurrent.get(Calendar.DAY_OF_MONTH) == iDayNow))
									{
										if(allDay == true)
											{
												if(iAllDayPos == -1)
													iAllDayPos = iRowPosition;
											}
										else
											{
												// See if the current time is within the first half of the event
												long lHalfWay = lStart + ((lEnd - lStart) / 2);
												if((lNow >= lStart) && (lNow <= lHalfWay))
													{
														bDone = true;
														iPos = iRowPosition;
														
														break;
													}
												else if(lNow < lStart)
													{
														if(iTimePosAfter == -1)
															iTimePosAfter = iRowPosition;
													}
												else
													{
														// Overwritten on each match, so it ends up as the
														// last timed event today that is already past its
														// halfway point.
														iTimePosBefore = iRowPosition;
													}
											}
									}
							} while(c.moveToNext() == true);
					}
				
				// Fallback order: the first upcoming timed event, then the last one past its
				// halfway point, then the first all-day event, then the scan start.
				if(bDone == false)
					{
						if(iPos == -1)
							iPos = iTimePosAfter;
						
						if(iPos == -1)
							iPos = iTimePosBefore;
						
						if(iPos == -1)
							iPos = iAllDayPos;
						
						if(iPos == -1)
							iPos = iStartPosition;
					}
				
				// Reset the cursor to the original position
				c.moveToPosition(iCurrentPosition);
				
				return iPos;
			}
		
		/**
		 * Compares the year, month and day of the start with now in the default time zone; the
		 * time of day is ignored.
		 */
		private boolean isToday(long lStart)
			{
				Calendar now = Calendar.getInstance();
				
				Calendar when = Calendar.getInstance();
				
				when.setTimeInMillis(lStart);
				
				if((when.get(Calendar.YEAR) == now.get(Calendar.YEAR)) && (when.get(Calendar.MONTH) == now.get(Calendar.MONTH)) && (when.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)))
					return true;
				
				return false;
			}
		
		/**
		 * Saturday and Sunday in the default time zone count as weekend, whatever first day of the
		 * week is set.
		 */
		private boolean isWeekend(long lStart)
			{
				Calendar when = Calendar.getInstance();
				
				when.setTimeInMillis(lStart);
				
				if((when.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) || (when.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY))
					return true;
				
				return false;
			}
		
		/**
		 * Gets a display date/time for event start and end dates.<p>
		 * All-day events show dates only, or the "all day" text when they start and end on the same day.<p>
		 * Timed events show date and time; on a same-day event the dates are left out, so only "start time - end time" is shown.
		 * @param c
		 * @param lStartTime
		 * @param lEndTime
		 * @param allDay
		 * @param bRemoveTimeForSameDateEvents if true, a same-day timed event also shows its start date
		 * @return the display string
		 */
		public static String getDateTimeDisplay(Context c, long lStartTime, long lEndTime, boolean allDay, boolean bRemoveTimeForSameDateEvents)
			{
				// Timed values are formatted in the default time zone, while all-day dates use the
				// GMT medium date format.
				boolean bSameDay = EventViewInfo.isOnSameDay(lStartTime, lEndTime);
				String sRet = "";
				ClxSimpleDateFormat mediumDateFormat = ClxSimpleDateFormat.getMediumDateFormat(c);
				ClxSimpleDateFormat mediumDateFormatTime = ClxSimpleDateFormat.getMediumDateFormat(c);
				ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(c);
				String sStartTimePart = "";
				String sEndTimePart = "";
				
				// Only mediumDateFormat is set to GMT, so all-day dates show their GMT calendar
				// day; mediumDateFormatTime keeps the local zone.
				mediumDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				
				// Get the start date
				if(lStartTime > 0)
					{
						Date dtStart = new Date(lStartTime);
						
						// A date prefix is added for multi-day events, for all-day events and when
						// the flag asks for it; a same-day timed event without the flag gets only
						// its time.
						if((bSameDay == false) || (allDay == true) || (bRemoveTimeForSameDateEvents == true))
							{
								if(allDay == true)
									{
										if(bSameDay == true)
											{
												sStartTimePart = c.getString(R.string.all_day);
											}
										else
											sStartTimePart = mediumDateFormat.format(lStartTime);
									}
								else
									{
										sStartTimePart = mediumDateFormatTime.format(dtStart);
									}
								
								// Timed parts get ", " between the date and the time.
								if(allDay == false)
									sStartTimePart += (sStartTimePart.length() > 0) ? ", " : "";
							}
						
						if(allDay == false)
							sStartTimePart = sStartTimePart + timeFormat.format(dtStart);
					}
				
				// Get the end date
				if(lEndTime > 0)
					{
						Date dtEnd = new Date(lEndTime);
						
						// The end date appears only for multi-day or all-day events, so a same-day
						// timed event reads like "10:00 - 11:00", or, with the flag, the start
						// date, the start time and then the end time.
						if((bSameDay == false) || (allDay == true))
							{
								if(allDay == true)
									sEndTimePart = mediumDateFormat.format(lEndTime);
								else
									{
										sEndTimePart = mediumDateFormatTime.format(dtEnd);
									}
								
								if(allDay == false)
									sEndTimePart += (sEndTimePart.length() > 0) ? ", " : "";
							}
						
						if(allDay == false)
							sEndTimePart = sEndTimePart + timeFormat.format(dtEnd);
					}
				
				// Build the return string
				if((lStartTime <= 0) || (lEndTime <= 0))
					{
						// A zero or negative start returns only the end part, and a missing end
						// returns only the start part; with both missing the result is empty. A
						// same-day all-day event returns only the all-day text.
						if(lStartTime <= 0)
							sRet = sEndTimePart;
						else
							sRet = sStartTimePart;
					}
				else if((allDay == true) && (bSameDay))
					{
						sRet = sStartTimePart;
					}
				else
					sRet = sStartTimePart + " - " + sEndTimePart;
				
				return sRet;
			}
		
		private Context getContext()
			{
				return mContext;
			}
		
		/**
		 * Selects the regular, bold and small styles. Unknown sizes fall to the default case and
		 * get the size 1 styles, while m_iDisplaySize keeps the raw value.
		 */
		public void setDisplaySize(int iDisplaySize)
			{
				m_iDisplaySize = iDisplaySize;
				
				switch(m_iDisplaySize)
					{
						default:
						case 1:
							{
								m_iStyle = R.style.BusinessTheme;
								m_iStyleBold = R.style.BusinessThemeBold;
								m_iStyleSmall = R.style.BusinessTheme_Small;
								
								break;
							}
						case 2:
							{
								m_iStyle = R.style.DelightfulTheme;
								m_iStyleBold = R.style.DelightfulThemeBold;
								m_iStyleSmall = R.style.DelightfulTheme_Small;
								
								break;
							}
						case 3:
							{
								m_iStyle = R.style.TypeATheme;
								m_iStyleBold = R.style.TypeAThemeBold;
								m_iStyleSmall = R.style.TypeATheme_Small;
								
								break;
							}
					}
			}
		
		/**
		 * Takes effect on the next bind; private rows then show asterisks in each text column that
		 * the fallback binds.
		 */
		public void setMaskPrivate(boolean bMask)
			{
				m_bMaskPrivate = bMask;
			}
		
		/**
		 * Read by getDateString when both section flags are on.
		 */
		public void setShowWeekNumber(boolean bShowWeekNumber)
			{
				m_bShowWeekNumber = bShowWeekNumber;
			}
		
		/**
		 * When false, the main header TextView is hidden on every row, while the header layout
		 * still follows the grouping.
		 */
		public void setUseGroupByHeader(boolean b)
			{
				m_bUseGroupHeader = b;
			}
	}
