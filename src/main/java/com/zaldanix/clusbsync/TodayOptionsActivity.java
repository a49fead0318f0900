/*
 * Builds the Today options screen and syncs its checkboxes and spinners with App preferences.
 * initializeView inflates the layout, grabs the controls and fills the spinners with fixed
 * options. loadSettings copies stored values into the controls, and saveSettings writes them back
 * in one App.DB transaction, then refreshes WidgetTodaySmall widgets. initializeView must run
 * before either method, because both use the fields it assigns. Two listeners link the calendar
 * and task boxes, and the future-days spinner enables or disables the multiple-instances box
 * through onFutureDaysChanged.
 */
package com.zaldanix.clusbsync;

import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class TodayOptionsActivity extends BaseOptionsActivity {
	public static final String TAG = "TodayOptionsActivity";
	private SettingsCheckBox m_checkCalendar = null;
	private SettingsCheckBox m_checkTasks = null;
	private SettingsCheckBox m_checkContacts = null;
	/**
	 * Each option's stored value is a day count, so getSelectedItemLong returns the count itself
	 * and loadSettings can pass it straight to setOption.
	 */
	private SettingsSpinner  m_spinnerFutureDays = null;
	private SettingsCheckBox m_checkPastEvents = null;
	private SettingsCheckBox m_checkAllDay = null;
	private SettingsCheckBox m_checkLaunchInSearch = null;
	/**
	 * Only enabled while the future-days spinner is above zero; onFutureDaysChanged keeps this in
	 * step.
	 */
	private SettingsCheckBox m_checkMultipleInstances = null;

	@Override
    protected void initializeView() {
    	super.initializeView();
    	// Android only accepts requestWindowFeature before setContentView, so these two calls
    	// cannot swap places.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.today_options);
        
    	TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, 35);

		m_checkCalendar = (SettingsCheckBox)  findViewById(R.id.CheckBoxCalendar);
		m_checkTasks = (SettingsCheckBox)     findViewById(R.id.CheckBoxTasks);
		m_checkContacts = (SettingsCheckBox)  findViewById(R.id.CheckBoxContacts);
    	m_checkPastEvents = (SettingsCheckBox) findViewById(R.id.CheckBoxPastEvents);
    	m_checkAllDay = (SettingsCheckBox)     findViewById(R.id.CheckBoxAllDayEvents);
    	m_spinnerFutureDays = (SettingsSpinner) findViewById(R.id.SpinnerFutureDays);
    	// Labels come from time_day_x with "%d" replaced by the count, except 1, which has its own
    	// string; the values offered are 0, 1, 2, 3, 4, 5, 10, 15 and 30.
    	m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "0"), 0L);
    	m_spinnerFutureDays.addOption(getString(R.string.time_day_1), 1L);
    	m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "2"), 2L);
    	m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "3"), 3L);
    	m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "4"), 4L);
    	m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "5"), 5L);
    	m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "10"), 10L);
    	m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "15"), 15L);
    	m_spinnerFutureDays.addOption(getString(R.string.time_day_x).replace("%d", "30"), 30L);
    	m_spinnerFutureDays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Re-evaluate the multiple-instances box on each selection; loadSettings also
				// calls it directly.
				onFutureDaysChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
    	// Keep at least one of calendar or tasks checked
    	m_checkCalendar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	// Unchecking calendar forces tasks on; with tasks already checked this changes
		    	// nothing.
		    	if (!isChecked) m_checkTasks.setChecked(true);
            }
		});
    	m_checkTasks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	// Mirror of the calendar listener, so unchecking tasks forces calendar on.
		    	if (!isChecked) m_checkCalendar.setChecked(true);
            }
		});
    	// The layout may not contain this box, which is why load and save test it for null before
    	// use.
    	m_checkLaunchInSearch = (SettingsCheckBox) findViewById(R.id.SettingsCheckBoxLaunchInSearch);
    	
    	SettingsSpinner spinnerScrollEvents = (SettingsSpinner) findViewById(R.id.SpinnerScrollEventOptions);
    	// Positions 0 to 3 are stored as-is in "scrollEventOptions". loadSettings defaults to SCROLL_EVENT_OPTION_DEFAULT,
    	// the all-events entry.
    	spinnerScrollEvents.addOption(getString(R.string.option_next_event_today), WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_NEXT_1_EVENT_TODAY);
    	spinnerScrollEvents.addOption(getString(R.string.option_next_2_events_today), WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_NEXT_2_EVENTS_TODAY);
    	spinnerScrollEvents.addOption(getString(R.string.option_next_3_events_today), WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_NEXT_3_EVENTS_TODAY);
    	spinnerScrollEvents.addOption(getString(R.string.option_all_events_today), WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_ALL_EVENTS_TODAY);
    	
    	SettingsSpinner spinnerScrollContent = (SettingsSpinner) findViewById(R.id.SpinnerScrollContentOptions);
    	spinnerScrollContent.addOption(getString(R.string.option_events), WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_EVENTS);
    	spinnerScrollContent.addOption(getString(R.string.option_tasks), WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_TASKS);
    	spinnerScrollContent.addOption(getString(R.string.option_contacts), WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_CONTACTS);
    	spinnerScrollContent.addOption(getString(R.string.option_events_tasks), WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_EVENTS_TASKS);
    	spinnerScrollContent.addOption(getString(R.string.option_events_tasks_contacts), WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_EVENTS_TASKS_CONTACTS);
    	
    	SettingsSpinner spinnerScrollSpeed = (SettingsSpinner) findViewById(R.id.SpinnerScrollSpeed);
    	// Values 5000 and 10000 go with the five- and ten-second labels and are stored as they are
    	// under "scrollSpeed".
    	spinnerScrollSpeed.addOption(getString(R.string.seconds_5), 5000l);
    	spinnerScrollSpeed.addOption(getString(R.string.seconds_10), 10000l);
    	
    	m_checkMultipleInstances = (SettingsCheckBox) findViewById(R.id.CheckBoxMultipleInstances);
    }
	
	@Override
	protected void saveSettings() {
		super.saveSettings();

		// Without a database nothing is written, and the widgets are not refreshed either.
		if(App.DB==null)
			return;
		
		// All preference writes below sit between beginTransaction and endTransaction so they are
		// applied as one batch.
		App.DB.beginTransaction();
		
		App.setPrefBool("todayShowCalendar", m_checkCalendar.isChecked());
		App.setPrefBool("todayShowTasks", m_checkTasks.isChecked());
		App.setPrefBool("todayShowContacts", m_checkContacts.isChecked());
		App.setPrefLong("todayFutureDays", m_spinnerFutureDays.getSelectedItemLong());
		App.setPrefBool("todayPastEvents", m_checkPastEvents.isChecked());
		App.setPrefBool("todayAllDayEvents", m_checkAllDay.isChecked());
		
		if (m_checkLaunchInSearch!=null) {				
			// Stored as a long, 1 or 0, rather than a boolean, so loadSettings compares it with 1.
			App.setPrefLong("launchInSearchToday", m_checkLaunchInSearch.isChecked() ? 1L : 0L);
		}
		
		// These controls have no fields and are looked up again by id, so they must exist in
		// today_options.
		App.setPrefLong("scrollEventOptions", ((SettingsSpinner)findViewById(R.id.SpinnerScrollEventOptions)).getSelectedItemLong());
		App.setPrefLong("scrollContentOptions", ((SettingsSpinner)findViewById(R.id.SpinnerScrollContentOptions)).getSelectedItemLong());
        App.setPrefLong("scrollSpeed", ((SettingsSpinner)findViewById(R.id.SpinnerScrollSpeed)).getSelectedItemLong());
        App.setPrefBool("todayShowCompleted", ((SettingsCheckBox)findViewById(R.id.CheckBoxShowCompleted)).isChecked());
        App.setPrefBool("todayShowMultipleInstances", m_checkMultipleInstances.isChecked());

		App.DB.endTransaction();
		// Runs after the transaction ends, with true passed to checkCommitPrefs.
		App.DB.checkCommitPrefs(true);
		
		// Force an update as well now
		WidgetTodaySmall.updateWidgets(getContext());
	}

	@Override
	protected void loadSettings() {
		super.loadSettings();

    	// With no database the controls keep whatever the layout and initializeView gave them.
    	if(App.DB==null)
    		return;
    		
		// Defaults when a key is absent: calendar, tasks, contacts and all-day on, past events
		// off, and 0 future days.
		boolean showCalendar = App.getPrefBool("todayShowCalendar", true);
		boolean showTasks = App.getPrefBool("todayShowTasks", true);
		boolean showContacts = App.getPrefBool("todayShowContacts", true);
		long futureDays = App.getPrefLong("todayFutureDays", 0L);
		boolean showPastEvents = App.getPrefBool("todayPastEvents", false);
		boolean showAllDayEvents = App.getPrefBool("todayAllDayEvents", true);
		
		m_checkCalendar.setChecked(showCalendar);
		m_checkTasks.setChecked(showTasks);
		m_checkContacts.setChecked(showContacts);
		// Selects the option whose value equals the stored day count; the default 0 selects the
		// first entry.
		m_spinnerFutureDays.setOption(futureDays);
		m_checkPastEvents.setChecked(showPastEvents);
		m_checkAllDay.setChecked(showAllDayEvents);
    	
        ((SettingsSpinner)findViewById(R.id.SpinnerScrollEventOptions)).setOption(App.getPrefLong("scrollEventOptions", WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_EVENT_OPTION_DEFAULT));
        ((SettingsSpinner)findViewById(R.id.SpinnerScrollContentOptions)).setOption(App.getPrefLong("scrollContentOptions", WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_CONTENT_OPTION_DEFAULT));
        ((SettingsSpinner)findViewById(R.id.SpinnerScrollSpeed)).setOption(App.getPrefLong("scrollSpeed", WidgetTodaySmall.WidgetTodaySmallPrefs.SCROLL_SPEED_DEFAULT));
	    ((SettingsCheckBox)findViewById(R.id.CheckBoxShowCompleted)).setChecked(App.getPrefLong("todayShowCompleted", 0L) == 1);
		
		if (m_checkLaunchInSearch!=null) {
			// Checked only when the stored long is exactly 1; the default 0 leaves it unchecked.
			m_checkLaunchInSearch.setChecked(App.getPrefLong("launchInSearchToday", 0L) == 1);
		}
	    m_checkMultipleInstances.setChecked(App.getPrefLong("todayShowMultipleInstances") == 1);

	    // Called directly so the box's enabled state matches the loaded day count without waiting
	    // for the spinner's selection callback.
	    onFutureDaysChanged();
	}
	
	// Multiple instances only make sense when future days are shown
	protected void onFutureDaysChanged() {
		// Guards against a call before initializeView has assigned the box.
		if (null!=m_checkMultipleInstances) {
		    // Example: 0 days disables the box, while 10 days enables it.
		    if (m_spinnerFutureDays.getSelectedItemLong()>0) {
		    	m_checkMultipleInstances.setEnabled(true);
		    } else {
		    	m_checkMultipleInstances.setEnabled(false);
		    }
		}
	}
}
