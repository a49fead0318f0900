/*
 * Lets the user configure one instance of the small "today" widget, identified by the widget id
 * passed in the launching intent. initializeView reads that id and fills three spinners with
 * value-tagged options. loadSettings reads the stored preferences for the id into the
 * m_preferences field and selects the matching spinner entries. saveSettings copies the spinner
 * selections back into that same object and stores it under the id. finish always hands the id
 * back to the caller with RESULT_OK.
 */
package com.zaldanix.clusbsync;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

public class WidgetConfigureTodaySmallActivity extends BaseOptionsActivity
{
    final public static String TAG = "WidgetConfigureTodaySmallActivity";

    /**
     * Stays 0 when the intent carries no extras; 0 is the value of
     * AppWidgetManager.INVALID_APPWIDGET_ID, so that case counts as having no widget.
     */
    protected long m_lWidgetID = 0; 
    /**
     * Filled only by loadSettings, and only for a valid id; saveSettings writes the spinner values
     * into this object only when it is non-null.
     */
    protected WidgetTodaySmall.WidgetTodaySmallPrefs m_preferences = null;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void initializeView()
    {
    	// Android requires window features to be requested before content is set, so this request
    	// must stay ahead of setContentView.
    	super.initializeView();

        // Hide the title bar header that shows the icon and app name
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
    	setContentView(R.layout.widget_configure_today_small);
    	
        LinearLayout linearLayoutTitle = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
        TitleBarHelper.addTitleBar(this, linearLayoutTitle, this, TitleBarHelper.APPLICATION_WIDGET_CONFIGURE_TODAY_SMALL);

        Bundle extras = getIntent().getExtras();
        // The id is read as an int and widened to long; the fallback matches the invalid constant,
        // so a missing key also leads to finish().
        if (extras != null)
            m_lWidgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        
        //if we don't have a valid widget ID then there is no sense in editing preferences for that widget.
        if (m_lWidgetID == AppWidgetManager.INVALID_APPWIDGET_ID)
        	finish();
        else
        {
        	// Each option pairs a display string with a preference constant, and loadSettings
        	// passes those same constants to setOption to pick the saved entry.
        	SettingsSpinner spinnerScrollEventOptions = (SettingsSpinner)findViewById(R.id.SpinnerScrollEventOptions);
            spinnerScrollEventOptions.addOption(getString(R.string.option_next_event_today), WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_NEXT_1_EVENT_TODAY);
            spinnerScrollEventOptions.addOption(getString(R.string.option_next_2_events_today), WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_NEXT_2_EVENTS_TODAY);
            spinnerScrollEventOptions.addOption(getString(R.string.option_next_3_events_today), WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_NEXT_3_EVENTS_TODAY);
            spinnerScrollEventOptions.addOption(getString(R.string.option_all_events_today), WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_ALL_EVENTS_TODAY);
            
            SettingsSpinner spinnerScrollContentOptions = (SettingsSpinner)findViewById(R.id.SpinnerScrollContentOptions);
            spinnerScrollContentOptions.addOption(getString(R.string.option_events), WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_EVENTS);
            spinnerScrollContentOptions.addOption(getString(R.string.option_tasks), WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_TASKS);
            spinnerScrollContentOptions.addOption(getString(R.string.option_contacts), WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_CONTACTS);
            spinnerScrollContentOptions.addOption(getString(R.string.option_events_tasks), WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_EVENTS_TASKS);
            spinnerScrollContentOptions.addOption(getString(R.string.option_events_tasks_contacts), WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_EVENTS_TASKS_CONTACTS);
            
            SettingsSpinner spinnerScrollSpeed = (SettingsSpinner)findViewById(R.id.SpinnerScrollSpeed);
            // These are the stored values themselves: choosing the second entry yields 10000L,
            // which saveSettings narrows to the int 10000 in ScrollSpeed.
            spinnerScrollSpeed.addOption(getString(R.string.seconds_5), 5000L);
            spinnerScrollSpeed.addOption(getString(R.string.seconds_10), 10000L);
        }
    }

    @Override
    protected void saveSettings()
    {
        super.saveSettings();

        if (m_preferences != null)
        {
        	SettingsSpinner spinnerScrollEventOptions = (SettingsSpinner)findViewById(R.id.SpinnerScrollEventOptions);
        	// The spinner returns the tagged value as a long; the cast back to int is exact
        	// because every registered value fits in an int.
        	m_preferences.ScrollEventOptions = (int)spinnerScrollEventOptions.getSelectedItemLong();

            SettingsSpinner spinnerScrollContentOptions = (SettingsSpinner)findViewById(R.id.SpinnerScrollContentOptions);
            m_preferences.ScrollContentOptions = (int)spinnerScrollContentOptions.getSelectedItemLong();

            SettingsSpinner spinnerScrollSpeed = (SettingsSpinner)findViewById(R.id.SpinnerScrollSpeed);
            m_preferences.ScrollSpeed = (int)spinnerScrollSpeed.getSelectedItemLong();
        }
        
        // Storage is keyed by widget id, so nothing is written when no valid id was received.
        if (m_lWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID)
            WidgetTodaySmall.WidgetTodaySmallPrefs.saveSettings(getContext(), m_preferences, m_lWidgetID);
    }

    @Override
    protected void loadSettings()
    {
        super.loadSettings();
        
        // With an invalid id m_preferences keeps its previous value, null on a fresh activity, and
        // the spinners keep their defaults.
        if (m_lWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID)
            m_preferences = WidgetTodaySmall.WidgetTodaySmallPrefs.loadSettings(getContext(), m_lWidgetID);
        
        if (m_preferences != null)
        {
            SettingsSpinner spinnerScrollEventOptions = (SettingsSpinner)findViewById(R.id.SpinnerScrollEventOptions);
            spinnerScrollEventOptions.setOption(m_preferences.ScrollEventOptions);

            SettingsSpinner spinnerScrollContentOptions = (SettingsSpinner)findViewById(R.id.SpinnerScrollContentOptions);
            spinnerScrollContentOptions.setOption(m_preferences.ScrollContentOptions);
            
            SettingsSpinner spinnerScrollSpeed = (SettingsSpinner)findViewById(R.id.SpinnerScrollSpeed);
            spinnerScrollSpeed.setOption(m_preferences.ScrollSpeed);
        }
    }
    
	@Override
	public void finish()
	{
		Intent resultValue = new Intent();
		// The id is narrowed back to int because AppWidgetManager ids are ints; the host uses this
		// extra to know which widget the result belongs to.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, (int) m_lWidgetID);
		setResult(RESULT_OK, resultValue);
		
		super.finish();
	}
}
