/*
 * Lets the user pick a calendar color scheme for light and for dark backgrounds and, while a
 * spinner is on the custom entry (id 2), edit three hex colors for that background. initializeView
 * builds the spinners and clickables and wires their listeners. loadSettings fills them from long
 * prefs and shows only the section matching the theme pref, and saveSettings writes everything
 * back inside a DB transaction. Colors are shown as "#RRGGBB" text in each clickable's description
 * and converted to longs with alpha forced to 0xFF when saved. Load and save do nothing when
 * App.DB is null.
 */
package com.zaldanix.clusbsync;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;

public class EventColorOptionsActivity extends BaseOptionsActivity {
	public static final String TAG = "EventColorOptionsActivity"; 
	
	// Spinners
	private SettingsSpinner m_spinnerCalendarColorsLightBackground = null;
	/**
	 * Like the light spinner above, its selected long id is what gets stored, here in the
	 * calendarColorsDark pref; id 2 enables the three dark clickables.
	 */
	private SettingsSpinner m_spinnerCalendarColorsDarkBackground = null;
	
	// SettingsClickables
	private SettingsClickable m_clickableTodayLight			= null;
	/**
	 * Each clickable holds one color as its description text ("#RRGGBB"). The Light trio is
	 * enabled only while the light spinner is on id 2, and the Dark trio likewise for the dark
	 * spinner.
	 */
	private SettingsClickable m_clickableWeekendLight		= null;
	private SettingsClickable m_clickableDayHeaderLight		= null;
	private SettingsClickable m_clickableTodayDark			= null;
	private SettingsClickable m_clickableWeekendDark		= null;
	private SettingsClickable m_clickableDayHeaderDark		= null;	

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
	}

	@Override
	protected void initializeView() {
		super.initializeView();		
		
		// Must run before setContentView, since Android refuses window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.event_color_options);
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 57);
		
        m_spinnerCalendarColorsLightBackground = (SettingsSpinner)findViewById(R.id.SpinnerCalendarColorLightBackground);
        // Both lists map option text to stored ids, and id 2 is the custom entry in each, so
        // onCalendarColorsChanged behaves the same whichever list is shown. The new-interface list
        // adds id 3 and shows it first.
        if (App.useNewInterface(getContext())) {
            m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.colors_djo_v4), 3L);
            m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.colors_djo_v3), 0L);
            m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.colors_djo_v2), 1L);
            m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.calendar_color_custom), 2L);
        } else {
            m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.calendar_color_new_colors), 0L);
            m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.calendar_color_old_colors), 1L);
            m_spinnerCalendarColorsLightBackground.addOption(getString(R.string.calendar_color_custom), 2L);		
        }
		
		// Filled with the same ids as the light spinner, so both prefs share one value range.
		m_spinnerCalendarColorsDarkBackground = (SettingsSpinner)findViewById(R.id.SpinnerCalendarColorDarkBackground);
        if (App.useNewInterface(getContext())) {
            m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.colors_djo_v4), 3L);
            m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.colors_djo_v3), 0L);
            m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.colors_djo_v2), 1L);
            m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.calendar_color_custom), 2L);
        } else {
            m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.calendar_color_new_colors), 0L);
            m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.calendar_color_old_colors), 1L);
            m_spinnerCalendarColorsDarkBackground.addOption(getString(R.string.calendar_color_custom), 2L);		
        }
		
        // One listener serves both spinners and recomputes the enabled state of all six
        // clickables, not just those of the spinner that changed.
        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        		onCalendarColorsChanged(parent);
        	}

        	@Override
        	public void onNothingSelected(AdapterView<?> parent) {
        		
        	}
        };
        m_spinnerCalendarColorsLightBackground.setOnItemSelectedListener(itemSelectedListener);
        m_spinnerCalendarColorsDarkBackground.setOnItemSelectedListener(itemSelectedListener);

        // Shared by all six clickables; the clicked view itself is passed on, so
        // onClickCustomColor edits whichever one was tapped.
        View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickCustomColor(view);
			}
		};
		
		m_clickableTodayLight = (SettingsClickable)findViewById(R.id.SettingsClickableCalendarColorsTodayColorLight);
		m_clickableTodayLight.setOnClickListener(clickListener);		
		m_clickableWeekendLight = (SettingsClickable)findViewById(R.id.SettingsClickableCalendarColorsWeekendColorLight);
		m_clickableWeekendLight.setOnClickListener(clickListener);		
		m_clickableDayHeaderLight = (SettingsClickable)findViewById(R.id.SettingsClickableCalendarColorsDayHeaderLight);
		m_clickableDayHeaderLight.setOnClickListener(clickListener);		
		
		m_clickableTodayDark = (SettingsClickable)findViewById(R.id.SettingsClickableCalendarColorsTodayColorDark);
		m_clickableTodayDark.setOnClickListener(clickListener);		
		m_clickableWeekendDark = (SettingsClickable)findViewById(R.id.SettingsClickableCalendarColorsWeekendColorDark);
		m_clickableWeekendDark.setOnClickListener(clickListener);		
		m_clickableDayHeaderDark = (SettingsClickable)findViewById(R.id.SettingsClickableCalendarColorsDayHeaderDark);
		m_clickableDayHeaderDark.setOnClickListener(clickListener);
	}

	@Override
	protected void loadSettings() {
		super.loadSettings();
		
		// Without the database no prefs are read, and the spinners and clickables stay as
		// initializeView built them.
		if (App.DB == null)
			return;
		
		m_spinnerCalendarColorsLightBackground.setOption(App.getPrefLong(getContext(), "calendarColorsLight"));
		m_spinnerCalendarColorsDarkBackground.setOption(App.getPrefLong(getContext(), "calendarColorsDark"));

		// Stored values are shown without alpha, e.g. a stored 0xFFFF4398 becomes "#FF4398".
		m_clickableTodayLight.setDescription(colorLongToString(App.getPrefLong(getContext(), "calendarColorsLightToday")));
		m_clickableWeekendLight.setDescription(colorLongToString(App.getPrefLong(getContext(), "calendarColorsLightWeekend")));
		m_clickableDayHeaderLight.setDescription(colorLongToString(App.getPrefLong(getContext(), "calendarColorsLightDayHeader")));
		
		m_clickableTodayDark.setDescription(colorLongToString(App.getPrefLong(getContext(), "calendarColorsDarkToday")));
		m_clickableWeekendDark.setDescription(colorLongToString(App.getPrefLong(getContext(), "calendarColorsDarkWeekend")));
		m_clickableDayHeaderDark.setDescription(colorLongToString(App.getPrefLong(getContext(), "calendarColorsDarkDayHeader")));
		
		// The spinner values were just set, so the enabled state of the clickables is synced here
		// too; onCalendarColorsChanged ignores its view argument, so null is fine.
		onCalendarColorsChanged(null);
		
		// Only one background section stays visible: a theme pref of 0 hides the dark controls,
		// and any other value hides the light ones. Both sections are still saved.
		if (App.getPrefLong(getContext(), App.THEME_KEY_ALL) == 0L)
			findViewById(R.id.linearLayoutColorDark).setVisibility(View.GONE);
		else
			findViewById(R.id.linearLayoutColorLight).setVisibility(View.GONE);
	}

	@Override
	protected void saveSettings() {
		super.saveSettings();
		
		if (App.DB == null)
			return;
		
		// All eight pref writes happen between beginTransaction and endTransaction,
		// checkCommitPrefs(true) follows, and App.Colors.initializeColors runs last.
		App.DB.beginTransaction();
		
		App.setPrefLong(getContext(), "calendarColorsLight", m_spinnerCalendarColorsLightBackground.getSelectedItemLong());
		App.setPrefLong(getContext(), "calendarColorsDark", m_spinnerCalendarColorsDarkBackground.getSelectedItemLong());
		
		// Passing true forces alpha to 0xFF, so "#FF4398" is stored as 0xFFFF4398, a negative long
		// after sign extension, rather than 0x00FF4398.
		App.setPrefLong(getContext(), "calendarColorsLightToday", 			colorStringToLong(m_clickableTodayLight.getDescription(), true));
		App.setPrefLong(getContext(), "calendarColorsLightWeekend", 		colorStringToLong(m_clickableWeekendLight.getDescription(), true));
		App.setPrefLong(getContext(), "calendarColorsLightDayHeader", 		colorStringToLong(m_clickableDayHeaderLight.getDescription(), true));
		
		App.setPrefLong(getContext(), "calendarColorsDarkToday", 			colorStringToLong(m_clickableTodayDark.getDescription(), true));
		App.setPrefLong(getContext(), "calendarColorsDarkWeekend", 			colorStringToLong(m_clickableWeekendDark.getDescription(), true));
		App.setPrefLong(getContext(), "calendarColorsDarkDayHeader", 		colorStringToLong(m_clickableDayHeaderDark.getDescription(), true));
		
		App.DB.endTransaction();
		App.DB.checkCommitPrefs(true);
		
		App.Colors.initializeColors(getContext());
	}
	
	protected void onClickCustomColor(View view) {
		final SettingsClickable clickable = (SettingsClickable)view;
		
		// The dialog is prefilled with the clickable's current text. An entry that validateColor
		// rejects (null) leaves the old text in place, and a valid one is stored normalized, e.g.
		// "12ab34" becomes "#12AB34".
		showTextInputDialog(getString(R.string.app_name), getString(R.string.enter_hex_color_value), clickable.getDescription(), null, new TextInputDialog.OnTextInputListener() {
			@Override
			public void onResult(String strResult, boolean bResult) {
				String strColor = validateColor(strResult);
				if (strColor == null || strColor.length() == 0)
					strColor = clickable.getDescription();
				
				clickable.setDescription(strColor);
			}
			
		});
	}
	
	// Converts a long color value to it's string equivalent (ie: #FF4398)
	protected String colorLongToString(long value) {
		return colorLongToString(value, false);
	}
	/**
	 * Keeps only the low 32 bits and reads the red, green and blue bytes, discarding alpha. Each
	 * byte is hex-formatted and zero-padded to two digits, e.g. green 0x05 gives "5" and then
	 * "05". With bLongOnly a fixed "FF" is prefixed, so 0x12AB34 yields "#FF12AB34" instead of
	 * "#12AB34".
	 */
	protected String colorLongToString(long value, boolean bLongOnly) {
		String strResult = null;
		
		try {
			int color = (int)value;
			String red = Integer.toString(Color.red(color), 16);
			String green = Integer.toString(Color.green(color), 16);
			String blue = Integer.toString(Color.blue(color), 16);
			
			while (red.length() < 2) {
				red = "0" + red;
			}
			
			while (green.length() < 2) {
				green = "0" + green;
			}
			
			while (blue.length() < 2) {
				blue = "0" + blue;
			}
			
			if (bLongOnly)
				strResult = "#FF" + red + green + blue;
			else
				strResult = "#" + red + green + blue;
			
			strResult = strResult.toUpperCase();
		} catch (Exception ex) {}
		
		return strResult;
	}
	
	// Converts a string color value to it's long equivalent (ie: #FF4398)
	protected long colorStringToLong(String value) {
		return colorStringToLong(value, false);
	}
	protected long colorStringToLong(String value, boolean bLongOnly) {
		// The int literal 0xFFFFFFFF is -1, so -1L is returned when value is null or not valid
		// hex; validateColor treats that as the failure marker.
		long lResult = 0xFFFFFFFF;
		try {
			if (value.startsWith("#"))
				value = value.substring(1);
			// Without bLongOnly the parsed digits are returned as they are, so "FF4398" gives
			// 0x00FF4398, and an eight-digit string keeps its own alpha byte.
			lResult = Long.parseLong(value, 16);
			
			if (bLongOnly) {
				int color = (int)lResult;
				int red = Color.red(color);
				int green = Color.green(color);
				int blue = Color.blue(color);
				
				// Color.argb returns an int, so with alpha 0xFF the result is negative and
				// sign-extends into the long.
				lResult = Color.argb(0xFF, red, green, blue);
			}
		} catch (Exception ex) {
			
		}
		
		return lResult;
	}
	
	protected void onCalendarColorsChanged(View view) {
		boolean bLight = false;
		boolean bDark = false;
		
		long lCalendarColorsLight = m_spinnerCalendarColorsLightBackground.getSelectedItemLong();
		long lCalendarColorsDark = m_spinnerCalendarColorsDarkBackground.getSelectedItemLong();
		
		// Only id 2, the custom entry in both option lists, enables a trio; ids 0, 1 and 3 disable
		// it.
		if (lCalendarColorsLight == 2)
			bLight = true;
		
		if (lCalendarColorsDark == 2)
			bDark = true;
		
		m_clickableTodayLight.setEnabled(bLight);
		m_clickableWeekendLight.setEnabled(bLight);
		m_clickableDayHeaderLight.setEnabled(bLight);
		
		m_clickableTodayDark.setEnabled(bDark);
		m_clickableWeekendDark.setEnabled(bDark);
		m_clickableDayHeaderDark.setEnabled(bDark);
	}
	
	protected String validateColor(String strColorString) {
		String strResult = null;
		long lColor = colorStringToLong(strColorString);
		
		// Rejects only the -1L failure value. The RGB bytes are rebuilt with Color.rgb, so any
		// alpha digits in the input are dropped: "80112233" becomes "#112233".
		if (lColor != 0xFFFFFFFF) {
			int color = (int)lColor;
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			int color2 = Color.rgb(red, green, blue);
			strResult = colorLongToString(color2);
		}
		
		return strResult;
	}
}
