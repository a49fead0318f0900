/*
 * Works out the calendar and notepad colours from the stored theme and user preferences, and
 * builds border drawables from them. initializeColors must run before the getters are used. It
 * loads the theme, picks a palette by the calendar colour preference (mode 3 with the new
 * interface, or colours, classic or custom), and then fills every value still at -1 with a
 * fallback. Throughout, -1 marks a value as unset. A weekend colour of Color.TRANSPARENT means no
 * weekend shading, and the weekend drawable getters then return null.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.graphics.Color;

import com.zaldanix.clusbsync.CL_Tables.Categories;

public class ColorSettings
{
	public int ColorTodayBackground        = -1; // Background color of today's notepad
	public int ColorWeekendBackground      = -1; // Background color of weekends in notepad
	public int ColorDayHeaderBackground    = -1; // Background color of the day cards in the calendar list
	public int ColorDayOfWeekBackground    = -1; // Background color of the day of the week name (sun, mon, tues, etc) in the calendar list
	public int ColorTodayBorder            = -1; // Border color of today's date in notepad
	public int ColorDejaBlue               = -1; // Color of links in the application (need this here since it depends on the UI)
	public int ColorMainScreenBackground   = -1; // Background color of the activity notepad tasks list
	public int ColorUnlockBackground       = -1; // Background color of the locked note showing the enter password
	public int ColorGroupByBackground      = -1; // Background color of the group by header to match the week days card
	
	/**
	 * Starts as the white theme until initializeColors loads the stored theme; isThemeWhite and
	 * isThemeBlack compare against this value.
	 */
	private int m_iThemeID   = R.style.CLTheme_White;
		
	public void initializeColors(Context context)
	{
		// With no context nothing is loaded and every field keeps its current value, which is -1
		// on a fresh instance.
		if (context == null)
			return;
		
		boolean bNewInterface = App.useNewInterface(context);
		
		m_iThemeID = App.loadTheme(context, App.THEME_KEY_ALL);
		
		// Only these three are reset, so the other fields keep values from an earlier call unless
		// a branch below overwrites them. For example, main-screen, unlock and group-by colours
		// set in mode 3 survive a later call in mode 0.
		ColorWeekendBackground   = -1; // Background color of weekends in notepad
		ColorTodayBorder         = -1; // Border color of today's date in notepad
		ColorDayOfWeekBackground = -1;
		
		if (isThemeBlack())
		{
			boolean bWeekendDark = false;
			boolean bWeekendNone = false;
			
			// Weekend preference: 2 picks the dark shade, 0 turns weekend shading off, and any
			// other value uses the light shade.
			if (App.getPrefLong(context, "weekendColorThemeBlack") == 2) // Dark
				bWeekendDark = true;
			if (App.getPrefLong(context, "weekendColorThemeBlack") == 0) // None
				bWeekendNone = true;
			// Defaults to 3 with the new interface and to 0 otherwise. A stored value outside 0 to
			// 3 matches no branch and leaves the today and day-header colours as they were.
			long iColorCalendars = App.getPrefLong(context, "calendarColorsDark", bNewInterface ? 3 : 0);
			if (iColorCalendars == 3)
			{
				ColorTodayBackground     = context.getResources().getColor(R.color.today_themeblack_newinterface);
				ColorTodayBorder         = context.getResources().getColor(R.color.today_themeblack_border_newinterface);
				if (!bWeekendNone)
					ColorWeekendBackground   = context.getResources().getColor(R.color.weekend_themeblack_dark_newinterface);
				ColorDayHeaderBackground = context.getResources().getColor(R.color.dayheader_themeblack_newinterface);
				ColorDayOfWeekBackground = context.getResources().getColor(R.color.dayofweek_themeblack_newinterface);
				ColorMainScreenBackground = context.getResources().getColor(R.color.mainscreen_themeblack_newinterface);
				ColorUnlockBackground     = context.getResources().getColor(R.color.unlock_background_themeblack);
				// The group-by header reuses the day-of-week colour so the two headers match.
				ColorGroupByBackground    = ColorDayOfWeekBackground;
			}
			else if (iColorCalendars == 0) // Colors
			{
				ColorTodayBackground   = context.getResources().getColor(R.color.today_themeblack);
				if (!bWeekendNone)
					ColorWeekendBackground = context.getResources().getColor(bWeekendDark ? R.color.weekend_themeblack_dark : R.color.weekend_themeblack_light);
				ColorDayHeaderBackground = context.getResources().getColor(R.color.calendar_list_subheader_themeblack);
			}
			else if (iColorCalendars == 1) // Classic colors
			{
				ColorTodayBackground   = context.getResources().getColor(R.color.today_themeblack_old);
				if (!bWeekendNone)
					ColorWeekendBackground = context.getResources().getColor(bWeekendDark ? R.color.weekend_themeblack_dark_old : R.color.weekend_themeblack_light_old);
				ColorDayHeaderBackground = context.getResources().getColor(R.color.calendar_list_subheader_themeblack);
			}
			else if (iColorCalendars == 2) // Custom colors
			{
				// Custom colours come straight from preferences and ignore the weekend 'none'
				// setting; each long is narrowed to an int ARGB value.
				ColorTodayBackground    = (int)App.getPrefLong(context, "calendarColorsDarkToday");
				ColorWeekendBackground  = (int)App.getPrefLong(context, "calendarColorsDarkWeekend");
				ColorDayHeaderBackground= (int)App.getPrefLong(context, "calendarColorsDarkDayHeader");
			}
		}
		else if (isThemeWhite())
		{
			// Same structure as the dark-theme block, but with the light-theme preference keys and
			// colour resources.
			boolean bWeekendDark = false;
			boolean bWeekendNone = false;
			if (App.getPrefLong(context, "weekendColorThemeWhite") == 2) // Dark
				bWeekendDark = true;
			if (App.getPrefLong(context, "weekendColorThemeWhite") == 0) // None
				bWeekendNone = true;
			long iColorCalendars = App.getPrefLong(context, "calendarColorsLight", bNewInterface ? 3 : 0);
			if (iColorCalendars == 3)
			{
				ColorTodayBackground     = context.getResources().getColor(R.color.today_themewhite_newinterface);
				ColorTodayBorder         = context.getResources().getColor(R.color.today_themewhite_border_newinterface);
				if (!bWeekendNone)
					ColorWeekendBackground   = context.getResources().getColor(R.color.weekend_themewhite_dark_newinterface);
				ColorDayHeaderBackground = context.getResources().getColor(R.color.dayheader_themewhite_newinterface);
				ColorDayOfWeekBackground = context.getResources().getColor(R.color.dayofweek_themewhite_newinterface);
				ColorMainScreenBackground = context.getResources().getColor(R.color.mainscreen_themewhite_newinterface);
				ColorUnlockBackground     = context.getResources().getColor(R.color.unlock_background_themewhite);
				ColorGroupByBackground    = ColorDayOfWeekBackground;
			}
			else if (iColorCalendars == 0) // Colors
			{
				ColorTodayBackground   = context.getResources().getColor(R.color.today_themewhite);
				if (!bWeekendNone)
					ColorWeekendBackground = context.getResources().getColor(bWeekendDark ? R.color.weekend_themewhite_dark : R.color.weekend_themewhite_light);
				ColorDayHeaderBackground = context.getResources().getColor(R.color.calendar_list_subheader_themewhite);
			}
			else if (iColorCalendars == 1) // Classic
			{
				ColorTodayBackground   = context.getResources().getColor(R.color.today_themewhite_old);
				if (!bWeekendNone)
					ColorWeekendBackground = context.getResources().getColor(bWeekendDark ? R.color.weekend_themewhite_dark_old : R.color.weekend_themewhite_light_old);
				ColorDayHeaderBackground = context.getResources().getColor(R.color.calendar_list_subheader_themewhite);
			}
			else if (iColorCalendars == 2) // Custom
			{
				ColorTodayBackground    = (int)App.getPrefLong(context, "calendarColorsLightToday");
				ColorWeekendBackground  = (int)App.getPrefLong(context, "calendarColorsLightWeekend");
				ColorDayHeaderBackground= (int)App.getPrefLong(context, "calendarColorsLightDayHeader");
			}
		}

		// The link colour depends only on the interface mode, not on the theme.
		if (App.useNewInterface(context))
			ColorDejaBlue = context.getResources().getColor(R.color.dejablue_newinterface);
		else
			ColorDejaBlue = context.getResources().getColor(R.color.dejablue);
		
		// The fallbacks run last so that any branch can leave a field unset. In modes 0, 1 and 2
		// the today border is derived from the today background through Categories.borderColor.
		if (ColorTodayBorder == -1)
			ColorTodayBorder = Categories.borderColor(ColorTodayBackground);
		if (ColorDayOfWeekBackground == -1)
			ColorDayOfWeekBackground = Color.TRANSPARENT;
		// -1 is also pure white (0xFFFFFFFF), so a custom white weekend colour becomes transparent
		// here, and hasColorCalendarWeekendBackground then reports no weekend shading.
		if (ColorWeekendBackground == -1)
			ColorWeekendBackground = Color.TRANSPARENT;			
		if (ColorMainScreenBackground == -1)
			ColorMainScreenBackground = Color.TRANSPARENT;
		// The unlock background falls back to plain white or black to match the theme.
		if (ColorUnlockBackground == -1)
			ColorUnlockBackground = isThemeWhite() ? Color.WHITE: Color.BLACK;
		if (ColorGroupByBackground == -1)
			ColorGroupByBackground = context.getResources().getColor(R.color.groupby_header);		
	}
	
	/**
	 * Four density-independent pixels, converted to pixels and truncated; for example, density 1.5
	 * gives 6 and density 2.75 gives 11.
	 */
	public int getTodayBorderSize(Context context)
	{
		return (int)(App.getDisplayMetrics(context).density * 4);
	}
	
	public BorderDrawable getDrawableCalendarTodayBackground(Context context)
	{
		return new BorderDrawable(ColorTodayBackground, ColorTodayBorder, getTodayBorderSize(context));
	}

	public BorderDrawable getDrawableCalendarWeekendBackground(Context context)
	{
		// Returns null rather than a transparent drawable when weekend shading is off, so callers
		// must check for null.
		if (!hasColorCalendarWeekendBackground())
			return null;
		// The border uses the fill colour at zero width, so the result is a flat fill.
		return new BorderDrawable(ColorWeekendBackground, ColorWeekendBackground, 0);
	}
	
	public BorderDrawableSelector getDrawableCalendarTodayBackgroundSelector(Context context)
	{
		// Uses the resolved today border; the overload below lets a caller supply another border
		// colour while keeping the fill, the border width and the selected-state colour.
		return getDrawableCalendarTodayBackgroundSelector(context, ColorTodayBorder);
	}

	public BorderDrawableSelector getDrawableCalendarTodayBackgroundSelector(Context context, int iBorderColor)
	{
		return new BorderDrawableSelector(ColorTodayBackground, iBorderColor, getTodayBorderSize(context), context.getResources().getColor(R.color.selected));
	}	
	
	public BorderDrawableSelector getDrawableCalendarWeekendBackgroundSelector(Context context)
	{
		if (!hasColorCalendarWeekendBackground())
			return null;
		// The default border is the weekend fill itself, and the overload always uses width 0.
		return getDrawableCalendarWeekendBackgroundSelector(context, ColorWeekendBackground);
	}

	public BorderDrawableSelector getDrawableCalendarWeekendBackgroundSelector(Context context, int iBorderColor)
	{
		if (!hasColorCalendarWeekendBackground())
			return null;
		return new BorderDrawableSelector(ColorWeekendBackground, iBorderColor, 0, context.getResources().getColor(R.color.selected));
	}	
	
	public static boolean isColorLight(int color)
	{
		return Categories.isColorLight(color);
	}

	public static boolean isColorDark(int color)
	{
		return Categories.isColorDark(color);
	}

	/**
	 * Any theme other than CLTheme_White counts as black.
	 */
	public boolean isThemeBlack()
	{
		return isThemeWhite()?false:true;
	}
	
	/**
	 * True for every value except TRANSPARENT (0). Before initializeColors the field is -1, so
	 * this returns true.
	 */
	public boolean hasColorCalendarWeekendBackground()
	{
		if (ColorWeekendBackground != Color.TRANSPARENT)
			return true;
		return false;
	}
	
	public boolean isThemeWhite()
	{
		if (m_iThemeID == R.style.CLTheme_White)
			return true;
		return false;
	}
}
