/*
 * Builds and runs the calendar settings screen. initializeView wires each spinner, checkbox,
 * clickable and the holiday multi-select to the layout. loadSettings fills them from stored
 * preferences, and saveSettings writes them back, rebuilding derived internal events when the
 * relevant values changed. loadSettings also snapshots the birthday, anniversary and
 * birthday-alarm values into fields that saveSettings compares against, so it must run before
 * saveSettings. Maintenance actions (rebuilding events, merging duplicate events, wiping older
 * records) confirm through dialogs; the rebuild and duplicate work run on background threads that
 * report back through the UI thread or m_handler.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zaldanix.clusbsync.GenericOptionList.GenericOption;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;

/**
 * Extends the shared options base. This class calls super first in initializeView, saveSettings,
 * loadSettings, onCreateDialog and onPrepareDialog, then adds its own work after the base has run.
 */
public class EventsOptionsActivity extends BaseOptionsActivity
{
	/**
	 * Managed dialog id passed to showDialog by onBirthdayAlarms and matched in onCreateDialog and
	 * onPrepareDialog. For this id the dialog returned by the base onCreateDialog is replaced, so
	 * the value must not collide with an id the base class relies on.
	 */
	public final static int  DIALOG_DAYOFFSET           = 10000;
	
	/**
	 * Holiday option ids. Each one is added to the multi-select in initializeView, restored with
	 * selectOption in loadSettings and mapped to its own preference key in saveSettings. Because
	 * the multi-select is sorted by label, these ids identify a holiday, not its position in the
	 * list.
	 */
	protected static final long HOLIDAYS_US                  =  1L;
	protected static final long HOLIDAYS_GERMANY             =  2L;
	protected static final long HOLIDAYS_FRANCE              =  3L;
	protected static final long HOLIDAYS_CANADA              =  4L;
	protected static final long HOLIDAYS_UNITED_KINGDOM      =  5L;
	protected static final long HOLIDAYS_JEWISH              =  6L;
	protected static final long HOLIDAYS_MUSLIM              =  7L;
	protected static final long HOLIDAYS_CHINESE_NEW_YEAR    =  8L;
	protected static final long HOLIDAYS_SECULAR             =  9L;
	protected static final long HOLIDAYS_NETHERLANDS         = 10L;
	protected static final long HOLIDAYS_SWITZERLAND         = 11L;
	protected static final long HOLIDAYS_ITALY               = 12L;
	protected static final long HOLIDAYS_SLOVENIA            = 13L;
	protected static final long HOLIDAYS_AUSTRIA             = 14L;
	
	/**
	 * Each spinner option pairs a label with a long value through addOption. The preferences hold
	 * that value, not the list position, so the order on screen can differ from the stored
	 * numbers.
	 */
	private SettingsSpinner m_spinnerDayOfWeek = null;
	private SettingsSpinner m_spinnerTimeLock = null;
	private SettingsSpinner m_spinnerTimePickerInterval = null;
	private SettingsSpinner m_spinnerSearch = null;
	private SettingsSpinner m_spinnerDaysPerWeek = null;
	private SettingsSpinner m_spinnerDaysInDayView = null;
	private SettingsSpinner m_spinnerAlldayRows = null;
	private SettingsSpinner m_spinnerDayViewShowStartTime = null;
	private SettingsSpinner m_spinnerDefaultDuration = null;
	private SettingsSpinner m_spinnerWeekendColor = null;
	private SettingsSpinner m_spinnerExportFormat = null;
	private SettingsSpinner m_spinnerDefaultCategory = null;
	private SettingsSpinner m_spinnerWeekGridMode = null;
	private SettingsSpinner m_spinnerDayViewEventHeight = null;
	private SettingsSpinner m_spinnerMonthViewCategoryColors = null;
	
	private SettingsCheckBox m_checkDayViewExtraPanel = null;
	private SettingsCheckBox m_checkboxShowWeekNumber = null;
	private SettingsCheckBox m_checkLaunchInSearch = null;
	private SettingsCheckBox m_checkShowBirthdays = null;
	private SettingsCheckBox m_checkShowAnniversaries = null;

	private SettingsClickable m_clickableDeduplicate = null;
	private SettingsClickable m_clickableRebuildEvents = null;
	private SettingsClickable m_clickableWipeDejaOfficeRecords = null;
	private SettingsClickable m_clickableDayViewDetails = null;
	private SettingsClickable m_clickableBirthdayAlarms = null;
	/**
	 * Clickable that launches EventColorOptionsActivity. It is null-checked before the listener is
	 * set, so a layout may leave it out.
	 */
	private SettingsClickable m_spinnerCalendarColors = null;
	
	/**
	 * Holiday multi-select. saveSettings compares each option's checked state with its stored
	 * preference to decide whether holiday events need rebuilding.
	 */
	private SettingsMultiSelect m_multiHolidays = null;
	
	/**
	 * Cancel flag shared by the progress dialog's cancel callback and the progress callbacks of
	 * the duplicate search and the merge. It is reset to false at the start of each run, and the
	 * callbacks return false once it is set, which asks the database work to stop.
	 */
	protected boolean m_bCancelDedupe = false;
	
	/**
	 * Orientation captured in loadSettings. saveSettings uses it to write the day-view count under
	 * the same tablet landscape or portrait key that was read.
	 */
	private boolean m_bLandscapeMode = false;
	
	/**
	 * Values as stored when loadSettings ran. saveSettings compares them with the current checkbox
	 * states to decide whether to delete contact birthday or anniversary internal events.
	 */
	protected boolean m_bShowBirthdaysOld       = false;
	protected boolean m_bShowAnniversariesOld   = false;
	/**
	 * Birthday alarm offset in milliseconds at load time, with -1 meaning none. A different value
	 * at save time triggers rebuildContactBirthdayAnniversaryInternalEvents.
	 */
	protected long    m_lBirthdayAlarmsOld      = 0; 
	
	/**
	 * Bit set of extra day-view details: 1 for contacts, 2 for notes, 4 for location, saved as
	 * calendarDayViewDetails. For example, contacts and location checked gives 1 | 4 = 5.
	 */
	protected int     m_iDayViewDetails         = 0;
	
	@Override protected void initializeView()
	{
		ClxSimpleDateFormat dateTimeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
		Calendar calendar = Calendar.getInstance();
		
		super.initializeView();
		
		// The window feature is requested before setContentView, as Android requires, and every
		// findViewById below depends on the layout set here.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.events_options);		
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_OPTIONS_CALENDAR);

		m_spinnerDayOfWeek = (SettingsSpinner)findViewById(R.id.SpinnerDayOfWeek);
		m_spinnerDayOfWeek.addOption(getString(R.string.Sunday), Calendar.SUNDAY);
		m_spinnerDayOfWeek.addOption(getString(R.string.Monday), Calendar.MONDAY);
		
		// These are today's date at 7, 8 and 9 AM. They are used only to render the time-lock
		// labels in the user's time format.
		calendar.set(Calendar.HOUR_OF_DAY, 7);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long lTime7Am = calendar.getTimeInMillis();
		calendar.set(Calendar.HOUR_OF_DAY, 8);
		long lTime8Am = calendar.getTimeInMillis();
		calendar.set(Calendar.HOUR_OF_DAY, 9);
		long lTime9Am = calendar.getTimeInMillis();
		
		m_spinnerTimeLock = (SettingsSpinner)findViewById(R.id.SpinnerEventTimeLock);
		if ( m_spinnerTimeLock != null )
		{
			// Stored values do not follow list order: 0 is current time, 3 is 7 AM, 1 is 8 AM and
			// 2 is 9 AM.
			m_spinnerTimeLock.addOption(getContext().getString(R.string.current_time), 0);
			m_spinnerTimeLock.addOption(dateTimeFormat.format(lTime7Am), 3);
			m_spinnerTimeLock.addOption(dateTimeFormat.format(lTime8Am), 1);
			m_spinnerTimeLock.addOption(dateTimeFormat.format(lTime9Am), 2);
		}
		
		m_spinnerTimePickerInterval = (SettingsSpinner)findViewById(R.id.SpinnerTimePickerInterval);
		m_spinnerTimePickerInterval.addOption(getContext().getString(R.string.time_option_1min), 1);
		m_spinnerTimePickerInterval.addOption(getContext().getString(R.string.time_option_5min), 5);
		m_spinnerTimePickerInterval.addOption(getContext().getString(R.string.time_option_10min), 10);
		m_spinnerTimePickerInterval.addOption(getContext().getString(R.string.time_option_15min), 15);
		
		m_spinnerSearch = (SettingsSpinner)findViewById(R.id.SpinnerSearch);
		if ( m_spinnerSearch != null )
		{
			// Stored as calendarSortOptions. loadSettings defaults to 1, the subject-and-notes
			// option.
			m_spinnerSearch.addOption(getString(R.string.Search_Subject), 0);
			m_spinnerSearch.addOption(getString(R.string.SearchSubjectAndNotes), 1);
			m_spinnerSearch.addOption(getString(R.string.search_contacts_all_fields), 2);
			m_spinnerSearch.addOption(getString(R.string.search_contacts_all_fields_except_notes), 3);
		}
		
		m_checkboxShowWeekNumber = (SettingsCheckBox)findViewById(R.id.CheckBoxShowWeekNumber);
		m_checkDayViewExtraPanel = (SettingsCheckBox)findViewById(R.id.CheckBoxDayViewExtraPanel);

		m_spinnerDaysPerWeek = (SettingsSpinner)findViewById(R.id.SpinnerDaysPerWeek);
		if ( m_spinnerDaysPerWeek != null )
		{
			// Values equal the number of days. Choosing 5 disables the first-day-of-week spinner
			// through the listener set further down.
			m_spinnerDaysPerWeek.addOption(getString(R.string.time_day_5), 5);
			m_spinnerDaysPerWeek.addOption(getString(R.string.time_day_6), 6);
			m_spinnerDaysPerWeek.addOption(getString(R.string.time_day_7), 7);
			m_spinnerDaysPerWeek.addOption(getString(R.string.time_day_8), 8);
			m_spinnerDaysPerWeek.addOption(getString(R.string.time_day_9), 9);
		}
		
		m_spinnerDaysInDayView = (SettingsSpinner)findViewById(R.id.SpinnerDaysInDayView);
		if ( m_spinnerDaysInDayView != null )
		{
			// Value 0 is the full option and 1 to 3 are day counts. The choice is saved under one
			// of three keys, picked by tablet mode and orientation.
			m_spinnerDaysInDayView.addOption(getString(R.string.full), 0);
			m_spinnerDaysInDayView.addOption(getString(R.string.time_day_1), 1);
			m_spinnerDaysInDayView.addOption(getString(R.string.time_day_2), 2);
			m_spinnerDaysInDayView.addOption(getString(R.string.time_day_3), 3);
		}
		
		m_spinnerAlldayRows = (SettingsSpinner)findViewById(R.id.SpinnerAlldayRows);
		if ( m_spinnerAlldayRows != null )
		{
			m_spinnerAlldayRows.addOption("1", 1);
			m_spinnerAlldayRows.addOption("2", 2);
			m_spinnerAlldayRows.addOption("3", 3);
		}
		
		m_spinnerDayViewShowStartTime = (SettingsSpinner)findViewById(R.id.SpinnerDayViewShowStartTime);
		if ( m_spinnerDayViewShowStartTime != null )
		{
			// The list order differs from the stored values: fit-on-one-line stores 3 but appears
			// before show-always, which stores 2.
			m_spinnerDayViewShowStartTime.addOption(getString(R.string.Never), 0);
			m_spinnerDayViewShowStartTime.addOption(getString(R.string.when_minutes_not_zero),  1);
			m_spinnerDayViewShowStartTime.addOption(getString(R.string.fit_on_one_line),        3);		
			m_spinnerDayViewShowStartTime.addOption(getString(R.string.show_always),            2);
		}
		
		m_clickableRebuildEvents = (SettingsClickable)findViewById(R.id.SettingsClickableRebuildEvents);
		// The click only opens a confirmation. The rebuild itself runs on the background thread
		// started in onRebuildEventsVerify.
		m_clickableRebuildEvents.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				EventsOptionsActivity.this.onRebuildEventsVerify();
			}			
		});
		
		if ( m_spinnerDaysPerWeek != null )
		{
			m_spinnerDaysPerWeek.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> p, View v, int position, long id) 
				{
					// getItemLong reads the value stored at the chosen position, so the test is on
					// the day count 5, not the list index. It keeps working if options are
					// reordered.
					if ( m_spinnerDaysPerWeek.getItemLong(position) == 5 )
					{	// If we are set to weekdays only we cannot select first day of week
						m_spinnerDayOfWeek.setEnabled(false);
					}
					else m_spinnerDayOfWeek.setEnabled(true);
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
		}
		
		m_spinnerTimePickerInterval.setVisibility(View.VISIBLE);
		(findViewById(R.id.ViewTimePickerSeperator)).setVisibility(View.VISIBLE);
		
		// Deduplication runs in three stages: onDeduplicate confirms and searches,
		// onDeduplicateConfirmMerge reports the counts, and onDeduplicateMerge backs up the
		// database and merges.
		m_clickableDeduplicate = (SettingsClickable)findViewById(R.id.SettingsClickableDeduplicate);
		m_clickableDeduplicate.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				EventsOptionsActivity.this.onDeduplicate();
			}			
		});
		
		m_clickableWipeDejaOfficeRecords = (SettingsClickable)findViewById(R.id.SettingsClickableWipeDejaOfficeRecords);
		// Opens the wipe dialog. Its dismiss listener decides between wiping all events and wiping
		// events before a chosen date.
		m_clickableWipeDejaOfficeRecords.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				EventsOptionsActivity.this.onWipeDejaOfficeRecords();
			}			
		});
		
		m_checkLaunchInSearch = (SettingsCheckBox)findViewById(R.id.SettingsCheckBoxLaunchInSearch);
		
		m_spinnerDefaultDuration = (SettingsSpinner)findViewById(R.id.SpinnerDefaultDuration);
		// Values are minutes, stored as defaultDuration. loadSettings defaults to 60, the one-hour
		// option.
		m_spinnerDefaultDuration.addOption(getString(R.string.time_option_0min),   0);
		m_spinnerDefaultDuration.addOption(getString(R.string.time_option_5min),   5);
		m_spinnerDefaultDuration.addOption(getString(R.string.time_option_10min), 10);
		m_spinnerDefaultDuration.addOption(getString(R.string.time_option_15min), 15);
		m_spinnerDefaultDuration.addOption(getString(R.string.time_option_20min), 20);
		m_spinnerDefaultDuration.addOption(getString(R.string.time_option_30min), 30);
		m_spinnerDefaultDuration.addOption(getString(R.string.time_option_40min), 40);
		m_spinnerDefaultDuration.addOption(getString(R.string.time_option_45min), 45);
		m_spinnerDefaultDuration.addOption(getString(R.string.time_option_1hour), 60);
		m_spinnerDefaultDuration.addOption(getString(R.string.time_option_2hours), 120);
		
		m_spinnerWeekendColor = (SettingsSpinner)findViewById(R.id.SpinnerWeekendColor);
		if ( m_spinnerWeekendColor != null )
		{
			// 0 is none, 1 light and 2 dark. The row is hidden when the new interface is active,
			// but the spinner is still loaded and saved.
			m_spinnerWeekendColor.addOption(getString(R.string.None), 0);
			m_spinnerWeekendColor.addOption(getString(R.string.colorscheme_light), 1);
			m_spinnerWeekendColor.addOption(getString(R.string.colorscheme_dark), 2);
		}
		if ( App.useNewInterface(getContext()) )
			findViewById(R.id.linearLayoutWeekendColor).setVisibility(View.GONE);
		
		m_spinnerExportFormat = (SettingsSpinner)findViewById(R.id.SpinnerExportFormat);
		// 1 is vCal and 2 is iCal. loadSettings defaults to 2.
		m_spinnerExportFormat.addOption(getString(R.string.vcal), 1);
		m_spinnerExportFormat.addOption(getString(R.string.ical), 2);

		// saveSettings casts the selected option object to String and loadSettings selects by
		// object, so the options filled here must carry strings.
		m_spinnerDefaultCategory = (SettingsSpinner)findViewById(R.id.SpinnerDefaultCategory);
		if ( m_spinnerDefaultCategory != null )
			fillDefaultCategorySpinner(m_spinnerDefaultCategory);
		
		m_spinnerWeekGridMode = (SettingsSpinner)findViewById(R.id.SpinnerWeekGridMode);
		if ( m_spinnerWeekGridMode != null )
		{
			m_spinnerWeekGridMode.addOption(getString(R.string.horizontal), 0);
			m_spinnerWeekGridMode.addOption(getString(R.string.vertical),   1);
		}
		
		m_spinnerDayViewEventHeight = (SettingsSpinner)findViewById(R.id.SpinnerDayViewEventHeight);
		if ( m_spinnerDayViewEventHeight != null )
		{
			// Automatic stores 4 and is listed first. The minute options store 0 to 3 rather than
			// minute counts, and loadSettings defaults to 4.
			m_spinnerDayViewEventHeight.addOption(getString(R.string.option_automatic), 4);
			m_spinnerDayViewEventHeight.addOption(getString(R.string.time_option_10min), 0);
			m_spinnerDayViewEventHeight.addOption(getString(R.string.time_option_15min), 1);
			m_spinnerDayViewEventHeight.addOption(getString(R.string.time_option_20min), 2);
			m_spinnerDayViewEventHeight.addOption(getString(R.string.time_option_30min), 3);
		}

		m_checkShowBirthdays       = (SettingsCheckBox)findViewById(R.id.CheckBoxShowBirthdays);
		m_checkShowAnniversaries   = (SettingsCheckBox)findViewById(R.id.CheckBoxShowAnniversaries);
		
		m_clickableDayViewDetails  = (SettingsClickable)findViewById(R.id.ClickableDayViewDetails);
		if ( m_clickableDayViewDetails != null )
			m_clickableDayViewDetails.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View arg0) {
					onClickDayViewDetails();
				}
			});

		{
			// The block only scopes the holiday setup. m_multiHolidays is used without a null
			// check here and in saveSettings and loadSettings, so the layout must contain it.
			m_multiHolidays = (SettingsMultiSelect)findViewById(R.id.SettingsMultiSelectHolidays);
			m_multiHolidays.addOption(new GenericOptionList.GenericOption(HOLIDAYS_US, getString(R.string.holidays_us)));
			m_multiHolidays.addOption(new GenericOptionList.GenericOption(HOLIDAYS_GERMANY, getString(R.string.holidays_germany)));
			m_multiHolidays.addOption(new GenericOptionList.GenericOption(HOLIDAYS_FRANCE, getString(R.string.holidays_france)));
			m_multiHolidays.addOption(new GenericOptionList.GenericOption(HOLIDAYS_CANADA, getString(R.string.holidays_canada)));
			m_multiHolidays.addOption(new GenericOptionList.GenericOption(HOLIDAYS_UNITED_KINGDOM, getString(R.string.holidays_united_kingdom)));
			m_multiHolidays.addOption(new GenericOptionList.GenericOption(HOLIDAYS_NETHERLANDS, getString(R.string.holidays_netherlands)));
			m_multiHolidays.addOption(new GenericOptionList.GenericOption(HOLIDAYS_SWITZERLAND, getString(R.string.holidays_switzerland)));
			m_multiHolidays.addOption(new GenericOptionList.GenericOption(HOLIDAYS_JEWISH, getString(R.string.holidays_jewish)));
			m_multiHolidays.addOption(new GenericOptionList.GenericOption(HOLIDAYS_MUSLIM, getString(R.string.holidays_muslim)));
			m_multiHolidays.addOption(new GenericOptionList.GenericOption(HOLIDAYS_CHINESE_NEW_YEAR, getString(R.string.holidays_chinese_new_year)));
			m_multiHolidays.addOption(new GenericOptionList.GenericOption(HOLIDAYS_SECULAR, getString(R.string.holidays_secular)));
			m_multiHolidays.addOption(new GenericOptionList.GenericOption(HOLIDAYS_ITALY, getString(R.string.holidays_italy)));
			m_multiHolidays.addOption(new GenericOptionList.GenericOption(HOLIDAYS_SLOVENIA, getString(R.string.holidays_slovenia)));
			m_multiHolidays.addOption(new GenericOptionList.GenericOption(HOLIDAYS_AUSTRIA, getString(R.string.holidays_austria)));
			
			// A case-insensitive label sort puts the holidays in alphabetical order for the
			// current language. The ids keep their meaning because all other code addresses
			// options by id.
			m_multiHolidays.sortOptions(new Comparator<GenericOption>()
			{
				@Override
				public int compare(GenericOption o1, GenericOption o2) 
				{
					return o1.m_sLabel.compareToIgnoreCase(o2.m_sLabel);
				}
			});
		}
		
		m_clickableBirthdayAlarms = (SettingsClickable)findViewById(R.id.ClickableBirthdayAlarms);
		m_clickableBirthdayAlarms.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0) {
				EventsOptionsActivity.this.onBirthdayAlarms();
			}
		});
		
		// Birthday alarms apply only when birthdays are shown, so the clickable's enabled state
		// follows this checkbox. updateBirthdayAlarmsUI sets the same state after loading.
		m_checkShowBirthdays.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton arg0, boolean isEnabled) {
				m_clickableBirthdayAlarms.setEnabled(isEnabled);
			}
		});
		
		m_spinnerMonthViewCategoryColors = (SettingsSpinner)findViewById(R.id.SpinnerMonthViewCategoryColors);
		// 0 shows category colors on the background and 1 on the text. There is no null check, so
		// the layout must contain this spinner.
		m_spinnerMonthViewCategoryColors.addOption(getString(R.string.month_view_category_colors_on_background), 0);
		m_spinnerMonthViewCategoryColors.addOption(getString(R.string.month_view_category_colors_on_text), 1);
		
		m_spinnerCalendarColors = (SettingsClickable)findViewById(R.id.SettingsClickableCalendarColors);
		if ( m_spinnerCalendarColors != null )
			m_spinnerCalendarColors.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					EventsOptionsActivity.this.onCalendarColors();
				}
			});		
	}
	
	/**
	 * Rebuilds the internal events table using the current birthday and anniversary settings
	 */
	public void UpdateInternalEventsTable(boolean bRebuild)
	{
		// Returns without doing anything when App.DB is null. It writes the on-screen checkbox
		// states to the showBirthdays and showAnnviersaries preferences before rebuilding, so the
		// rebuild uses what is shown rather than the last saved values. Everything runs on the
		// caller's thread.
		if ( App.DB != null )
		{
			AlarmDatabase.logAlarm("BaseOptionsActivity", "Rebuilding internal events due to UpdateInternalEventsTable() being called");
			
			App.setPrefLong("showBirthdays", ((m_checkShowBirthdays.isChecked()?1:0)));
			App.setPrefLong("showAnnviersaries", ((m_checkShowAnniversaries.isChecked()?1:0)));
			App.DB.updateEventLocalTimes();
			App.DB.rebuildInternalEvents(getContext());
		}		
	}
	
	@Override protected void saveSettings()
	{
		// Base settings are written first. The early return when App.DB is null skips every write
		// below, including the plain preferences.
		super.saveSettings();

		if ( App.DB == null )
			return;

		// All preference writes and any rebuilds below sit between this call and endTransaction.
		// checkCommitPrefs(true) runs only after the transaction ends.
		App.DB.beginTransaction();
		
		// Unguarded controls here must exist in the layout. Guarded ones are skipped when absent,
		// matching the same guards in loadSettings.
		App.setPrefLong("firstDayOfWeek",          m_spinnerDayOfWeek.getSelectedItemLong());
		if ( m_spinnerTimeLock != null )
			App.setPrefLong("eventTimeLock",       m_spinnerTimeLock.getSelectedItemLong());
		App.setPrefLong("timePickerInterval",      m_spinnerTimePickerInterval.getSelectedItemLong());
		if ( m_checkboxShowWeekNumber != null )
			App.setPrefLong("weekNumber",              ((m_checkboxShowWeekNumber.isChecked())?1:0));
		if ( m_spinnerSearch != null )
			App.setPrefLong("calendarSortOptions",     m_spinnerSearch.getSelectedItemLong());
		if ( m_spinnerDaysPerWeek != null )
			App.setPrefLong("calendarDaysPerWeek",     m_spinnerDaysPerWeek.getSelectedItemLong());
		if ( m_spinnerDaysInDayView != null )
		{
			// One of three keys receives the value: tablet landscape, tablet portrait, or the
			// phone key. Which one depends on tablet mode and the orientation recorded at load.
			if ( DejaLink.isTabletMode(getContext()) )
			{
				if ( m_bLandscapeMode )
					App.setPrefLong("calendarDaysPerWeekDayviewTabletLandscape",     m_spinnerDaysInDayView.getSelectedItemLong());
				else App.setPrefLong("calendarDaysPerWeekDayviewTabletPortrait",     m_spinnerDaysInDayView.getSelectedItemLong());
			}
			else App.setPrefLong("calendarDaysPerWeekDayview",     m_spinnerDaysInDayView.getSelectedItemLong());
		}
		if ( m_spinnerAlldayRows != null )
			App.setPrefLong("alldayRows",   	   m_spinnerAlldayRows.getSelectedItemLong());		
		if ( m_spinnerDayViewShowStartTime != null )
			App.setPrefLong("dayViewShowStartTime",    m_spinnerDayViewShowStartTime.getSelectedItemLong());		
		if ( m_checkLaunchInSearch != null )
			App.setPrefLong("launchInSearchCalendar",  ((m_checkLaunchInSearch.isChecked())?1:0)); 
		App.setPrefLong("calendarDayViewTabletExtraPanel", ((m_checkDayViewExtraPanel.isChecked())?1:0));
		App.setPrefLong("defaultDuration",     m_spinnerDefaultDuration.getSelectedItemLong());
		
		if ( m_spinnerWeekendColor != null )
		{
			// Weekend color is kept per theme. Only the black and white themes have keys, so under
			// any other theme the selection is not saved.
			int iTheme = App.loadTheme(getContext(), App.THEME_KEY_ALL);
			if ( iTheme == R.style.CLTheme_Black )
				App.setPrefLong("weekendColorThemeBlack", m_spinnerWeekendColor.getSelectedItemLong());
			else if ( iTheme == R.style.CLTheme_White )
				App.setPrefLong("weekendColorThemeWhite", m_spinnerWeekendColor.getSelectedItemLong());
		}
		
		App.setPrefLong("calendarExportFormat",    m_spinnerExportFormat.getSelectedItemLong());
		if ( m_spinnerDefaultCategory != null )
			App.setPrefStr("defaultCategoryCalendar", (String)m_spinnerDefaultCategory.getSelectedItemObject());

		if ( m_spinnerWeekGridMode != null )
		{
			App.setPrefLong("weekGridMode", m_spinnerWeekGridMode.getSelectedItemLong());
		}
		
		if ( m_spinnerDayViewEventHeight != null )
		{
			App.setPrefLong("eventMinHeight", m_spinnerDayViewEventHeight.getSelectedItemLong());
		}
				
		App.setPrefLong("calendarMonthViewCategoryColors", m_spinnerMonthViewCategoryColors.getSelectedItemLong());
		
		App.setPrefLong("showBirthdays",       ((m_checkShowBirthdays.isChecked())?1:0));
		App.setPrefLong("showAnnviersaries",   ((m_checkShowAnniversaries.isChecked())?1:0));

		// If either the birthday or anniversary settings changed we need to delete internal 
		// events for all contacts.  This will allow them to be rebuilt.
		if ( m_bShowBirthdaysOld != m_checkShowBirthdays.isChecked() )
		{
			App.DB.deleteAllContactBirthdayAnnviersaryInternalEvents(10000);
			App.setPrefLong("builtBirthdays", 0);
		}
		
		if ( m_bShowAnniversariesOld != m_checkShowAnniversaries.isChecked() )
		{
			App.DB.deleteAllContactBirthdayAnnviersaryInternalEvents(10001);
			App.setPrefLong("builtAnniversaries", 0);
		}
		
		App.setPrefLong("calendarDayViewDetails", m_iDayViewDetails);
		
		// For each holiday, bCurrent is replaced by the stored flag read just before the new value
		// is written, so the test below compares old with new. Example: US stored as 0 and now
		// checked gives false versus true, which sets bHolidaysChanged. An id matching no branch
		// compares its checked state with itself and never counts as a change.
		boolean bHolidaysChanged = false;
		boolean bCurrent = false;
		for ( GenericOption option : m_multiHolidays.getOptions() )
		{
			bCurrent = option.m_bChecked;
			
			if ( option.m_lID == HOLIDAYS_US )
			{
				bCurrent = (App.getPrefLong("holidaysUS") == 1);
				App.setPrefLong("holidaysUS", ((option.m_bChecked)?1:0));
			}
			else if ( option.m_lID == HOLIDAYS_GERMANY )
			{
				bCurrent = (App.getPrefLong("holidaysGermany") == 1);
				App.setPrefLong("holidaysGermany", ((option.m_bChecked)?1:0));
			}
			else if ( option.m_lID == HOLIDAYS_FRANCE )
			{
				bCurrent = (App.getPrefLong("holidaysFrance") == 1);
				App.setPrefLong("holidaysFrance", ((option.m_bChecked)?1:0));
			}
			else if ( option.m_lID == HOLIDAYS_CANADA )
			{
				bCurrent = (App.getPrefLong("holidaysCanada") == 1);
				App.setPrefLong("holidaysCanada", ((option.m_bChecked)?1:0));
			}
			else if ( option.m_lID == HOLIDAYS_UNITED_KINGDOM )
			{
				bCurrent = (App.getPrefLong("holidaysUnitedKingdom") == 1);
				App.setPrefLong("holidaysUnitedKingdom", ((option.m_bChecked)?1:0));
			}
			else if ( option.m_lID == HOLIDAYS_JEWISH )
			{
				bCurrent = (App.getPrefLong("holidaysJewish") == 1);
				App.setPrefLong("holidaysJewish", ((option.m_bChecked)?1:0));
			}
			else if ( option.m_lID == HOLIDAYS_MUSLIM )
			{
				bCurrent = (App.getPrefLong("holidaysMuslim") == 1);
				App.setPrefLong("holidaysMuslim", ((option.m_bChecked)?1:0));
			}
			else if ( option.m_lID == HOLIDAYS_CHINESE_NEW_YEAR )
			{
				bCurrent = (App.getPrefLong("holidaysChineseNewYear") == 1);
				App.setPrefLong("holidaysChineseNewYear", ((option.m_bChecked)?1:0));
			}
			else if ( option.m_lID == HOLIDAYS_SECULAR )
			{
				bCurrent = (App.getPrefLong("holidaysSecular") == 1);
				App.setPrefLong("holidaysSecular", ((option.m_bChecked)?1:0));
			}
			else if ( option.m_lID == HOLIDAYS_NETHERLANDS )
			{
				bCurrent = (App.getPrefLong("holidaysNetherlands") == 1);
				App.setPrefLong("holidaysNetherlands", ((option.m_bChecked)?1:0));
			}
			else if ( option.m_lID == HOLIDAYS_SWITZERLAND )
			{
				bCurrent = (App.getPrefLong("holidaysSwitzerland") == 1);
				App.setPrefLong("holidaysSwitzerland", ((option.m_bChecked)?1:0));
			}
			else if ( option.m_lID == HOLIDAYS_ITALY )
			{
				bCurrent = (App.getPrefLong("holidaysItaly") == 1);
				App.setPrefLong("holidaysItaly", ((option.m_bChecked)?1:0));
			}
			else if ( option.m_lID == HOLIDAYS_SLOVENIA )
			{
				bCurrent = (App.getPrefLong("holidaysSlovenia") == 1);
				App.setPrefLong("holidaysSlovenia", ((option.m_bChecked)?1:0));
			}
			else if ( option.m_lID == HOLIDAYS_AUSTRIA )
			{
				bCurrent = (App.getPrefLong("holidaysAustria") == 1);
				App.setPrefLong("holidaysAustria", ((option.m_bChecked)?1:0));
			}
			
			if ( bCurrent != option.m_bChecked )
				bHolidaysChanged = true;
		}
		
		// showHolidays is 1 when at least one holiday is selected. Holiday events are rebuilt when
		// that flag flips or any single holiday changed; for example, switching from Canada to
		// France keeps the flag at 1 but still rebuilds.
		long showHolidaysOld = App.getPrefLong("showHolidays");
		long showHolidays = ((m_multiHolidays.getSelectedOptions().size() > 0)?1:0);
		App.setPrefLong("showHolidays", showHolidays);
		if ( showHolidaysOld != showHolidays || bHolidaysChanged )
		{
			App.DB.rebuildHolidayInternalEvents();
		}
		
		// The offset saved here is the Long set by loadSettings or by the picker. Comparing it
		// with the loaded snapshot decides whether birthday and anniversary events are rebuilt.
		App.setPrefLong("birthdayReminder", (Long)m_clickableBirthdayAlarms.m_oValue);
		if ( m_lBirthdayAlarmsOld != (Long)m_clickableBirthdayAlarms.m_oValue )
		{
			App.DB.rebuildContactBirthdayAnniversaryInternalEvents();
		}
		
		// The transaction is closed before preferences are committed. The small today widget and
		// the app colors are then refreshed so the new settings show right away.
		App.DB.endTransaction();
		App.DB.checkCommitPrefs(true);
		WidgetTodaySmall.updateWidgets(getContext());
		App.Colors.initializeColors(getContext());
	}
	
	@Override protected void loadSettings()
	{
		super.loadSettings();
		
		// Returning here leaves every control unfilled and the old-value snapshots at their field
		// defaults.
		if ( App.DB == null )
			return;

		// Recorded once per load. saveSettings reuses it to choose the same day-view key.
		m_bLandscapeMode = App.isLandscape(getContext());
		
		long firstDayOfWeek = App.getPrefLong("firstDayOfWeek", Calendar.SUNDAY);
		// The default of Calendar.SUNDAY is the Sunday option.
		m_spinnerDayOfWeek.setOption(firstDayOfWeek);
		if ( m_spinnerTimeLock != null )
			m_spinnerTimeLock.setOption(App.getPrefLong("eventTimeLock", 0));
		m_spinnerTimePickerInterval.setOption(App.getPrefLong("timePickerInterval", 5));
		if ( m_spinnerAlldayRows != null )
			m_spinnerAlldayRows.setOption(App.getPrefLong("alldayRows", 1));		
		if ( m_checkboxShowWeekNumber != null )
			m_checkboxShowWeekNumber.setChecked((App.getPrefLong("weekNumber", 0)==1 ? true:false));
		
		// The default of 100 is not 1, so with no stored value the extra-panel checkbox starts
		// unchecked.
		m_checkDayViewExtraPanel.setChecked((App.getPrefLong("calendarDayViewTabletExtraPanel", 100)==1 ? true:false));		
		
		if ( m_spinnerSearch != null )
		{
			long calendarSortOptions = App.getPrefLong("calendarSortOptions", 1);
			m_spinnerSearch.setOption(calendarSortOptions);
		}
		
		if ( m_spinnerDaysPerWeek != null )
			m_spinnerDaysPerWeek.setOption(App.getPrefLong("calendarDaysPerWeek", 7));

		if ( m_spinnerDaysInDayView != null )
		{
			if ( DejaLink.isTabletMode(getContext()) )
			{
				if ( m_bLandscapeMode )
					m_spinnerDaysInDayView.setOption(App.getPrefLong("calendarDaysPerWeekDayviewTabletLandscape", 3));
				else m_spinnerDaysInDayView.setOption(App.getPrefLong("calendarDaysPerWeekDayviewTabletPortrait", 1));
			}
			else m_spinnerDaysInDayView.setOption(App.getPrefLong("calendarDaysPerWeekDayview", 1));
		}
		if ( m_spinnerDayViewShowStartTime != null )
			m_spinnerDayViewShowStartTime.setOption(App.getPrefLong("dayViewShowStartTime", 1));
		
		if ( m_checkLaunchInSearch != null )
			m_checkLaunchInSearch.setChecked((App.getPrefLong("launchInSearchCalendar", 0)) == 1 ? true:false);
		m_spinnerDefaultDuration.setOption(App.getPrefLong("defaultDuration", 60));
		
		if ( m_spinnerWeekendColor != null )
		{
			int iTheme = App.loadTheme(getContext(), App.THEME_KEY_ALL);
			if ( iTheme == R.style.CLTheme_Black )
				m_spinnerWeekendColor.setOption(App.getPrefLong("weekendColorThemeBlack", 2));
			else if ( iTheme == R.style.CLTheme_White )
				m_spinnerWeekendColor.setOption(App.getPrefLong("weekendColorThemeWhite", 2));
		}
		
		m_spinnerExportFormat.setOption(App.getPrefLong("calendarExportFormat", 2));
		if ( m_spinnerDefaultCategory != null )
			m_spinnerDefaultCategory.setOptionByObject(App.getPrefStr("defaultCategoryCalendar", ""));

		if ( m_spinnerWeekGridMode != null )
			m_spinnerWeekGridMode.setOption(App.getPrefLong("weekGridMode", 1));
		
		if ( m_spinnerDayViewEventHeight != null )
			m_spinnerDayViewEventHeight.setOption(App.getPrefLong("eventMinHeight", 4));
				
		// This key is read without a default, as are the birthday, anniversary, day-view detail,
		// holiday and birthday-reminder keys below. Whatever getPrefLong returns for a missing key
		// applies.
		m_spinnerMonthViewCategoryColors.setOption(App.getPrefLong("calendarMonthViewCategoryColors"));
		
		m_checkShowBirthdays.setChecked((App.getPrefLong("showBirthdays") == 1));
		m_checkShowAnniversaries.setChecked((App.getPrefLong("showAnnviersaries") == 1));				
		
		// The snapshots come from the stored preferences, not the checkboxes. saveSettings
		// compares them with the checkbox states at save time.
		m_bShowBirthdaysOld = (App.getPrefLong("showBirthdays") == 1);
		m_bShowAnniversariesOld = (App.getPrefLong("showAnnviersaries") == 1);

		// updateDayViewDetailsDisplay renders this bit set as the clickable's description.
		m_iDayViewDetails = (int)App.getPrefLong("calendarDayViewDetails");
		updateDayViewDetailsDisplay();
		
		{
			m_multiHolidays.selectOption(HOLIDAYS_US, (App.getPrefLong("holidaysUS") == 1));
			m_multiHolidays.selectOption(HOLIDAYS_GERMANY, (App.getPrefLong("holidaysGermany") == 1));
			m_multiHolidays.selectOption(HOLIDAYS_FRANCE, (App.getPrefLong("holidaysFrance") == 1));
			m_multiHolidays.selectOption(HOLIDAYS_CANADA, (App.getPrefLong("holidaysCanada") == 1));
			m_multiHolidays.selectOption(HOLIDAYS_UNITED_KINGDOM, (App.getPrefLong("holidaysUnitedKingdom") == 1));
			m_multiHolidays.selectOption(HOLIDAYS_JEWISH, (App.getPrefLong("holidaysJewish") == 1));
			m_multiHolidays.selectOption(HOLIDAYS_MUSLIM, (App.getPrefLong("holidaysMuslim") == 1));
			m_multiHolidays.selectOption(HOLIDAYS_CHINESE_NEW_YEAR, (App.getPrefLong("holidaysChineseNewYear") == 1));
			m_multiHolidays.selectOption(HOLIDAYS_SECULAR, (App.getPrefLong("holidaysSecular") == 1));
			m_multiHolidays.selectOption(HOLIDAYS_NETHERLANDS, (App.getPrefLong("holidaysNetherlands") == 1));
			m_multiHolidays.selectOption(HOLIDAYS_SWITZERLAND, (App.getPrefLong("holidaysSwitzerland") == 1));
			m_multiHolidays.selectOption(HOLIDAYS_ITALY, (App.getPrefLong("holidaysItaly") == 1));
			m_multiHolidays.selectOption(HOLIDAYS_SLOVENIA, (App.getPrefLong("holidaysSlovenia") == 1));
			m_multiHolidays.selectOption(HOLIDAYS_AUSTRIA, (App.getPrefLong("holidaysAustria") == 1));
		}

		// The offset is set before updateBirthdayAlarmsUI formats it and before the snapshot below
		// is taken, so the snapshot matches what the screen shows.
		m_clickableBirthdayAlarms.m_oValue = App.getPrefLong("birthdayReminder");
		updateBirthdayAlarmsUI();
		
		m_lBirthdayAlarmsOld = (Long)m_clickableBirthdayAlarms.m_oValue;
	}
	
	protected void onRebuildEventsVerify()
	{
		// On Yes, a progress dialog is shown and a background thread writes the checkbox states,
		// then cleans fake events, updates event local times, rebuilds internal events and clears
		// contact next actions, in that order. The progress dialog is dismissed on the UI thread
		// even when App.DB is null.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.calendar_rebuild));
		builder.setMessage(getString(R.string.calendar_rebuild_confirmation));
		builder.setPositiveButton(R.string.Yes, new android.content.DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// The progress value -1 is passed here, and nothing updates it before dismissal.
				EventsOptionsActivity.this.showGenericProgress(getString(R.string.retrieving_calendar_data), -1);
				
				Thread threadRebuildEvents = new Thread()
				{
					@Override public void run()
					{
						Log.d("BaseOptionsActivity", "onRebuildEventsVerify() thread start");
						
						if ( App.DB != null )
						{
							AlarmDatabase.logAlarm("BaseOptionsActivity", "Rebuilding internal events due to onRebuildEventsVerify() being called");
							
							App.setPrefLong("showBirthdays", ((m_checkShowBirthdays.isChecked()?1:0)));
							App.setPrefLong("showAnnviersaries", ((m_checkShowAnniversaries.isChecked()?1:0)));
							App.DB.cleanFakeEvents();
							App.DB.updateEventLocalTimes();
							App.DB.rebuildInternalEvents(EventsOptionsActivity.this);
							App.DB.clearContactNextAction();
						}
				
						EventsOptionsActivity.this.runOnUiThread(new Runnable()
						{
							public void run() 
							{
								if ( m_dlgGenericProgress != null )
									m_dlgGenericProgress.dismiss();
							}
						});			
						
						Log.d("BaseOptionsActivity", "onRebuildEventsVerify() thread end");
					}
				};
				
				threadRebuildEvents.start();
			}
		});
		builder.setNegativeButton(R.string.No, null);
		builder.show();
	}
	
	protected void onDeduplicate()
	{
		// Without a database the button does nothing, and no prompt is shown.
		if ( App.DB == null )
			return;
		
		AlertDialog.Builder builder;
	
		builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.merge_duplicates_confirmation);
		builder.setPositiveButton(R.string.Yes, new android.content.DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				DejaLink.GenericProgressCallback callbackProgress;
				
				// The flag is reset before the callbacks are built, so a cancel from an earlier
				// run does not stop this one.
				m_bCancelDedupe = false;
				callbackProgress = new DejaLink.GenericProgressCallback() 
				{
					// Called from the search thread. The label update is posted to m_handler so
					// the view changes on the UI thread. strLabel is ignored and the percent is
					// shown in the reading-calendar string. Returning false after a cancel tells
					// the search to stop.
					@Override public boolean onProgress(final String strLabel, final int iPercent, int iProcessed, int iTotal)
					{
						m_handler.post(new Runnable()
						{
							public void run() 
							{
								updateGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_calendar), Integer.toString(iPercent)), iPercent);
							}
						});
						
						return !m_bCancelDedupe ;
					}

					@Override public void onComplete() 
					{
						m_handler.post(new Runnable()
						{
							public void run() 
							{
								dismissGenericProgress();
							}
						});					
					}
				};
				
				// The progress dialog and its cancel callback are in place before the search
				// thread starts, so a cancel is seen from the first progress report.
				showGenericProgress(Utility.getString(getString(R.string.sync_progress_reading_calendar), "0"), 0, new BaseActivity.ProgressCancelCallback() 
				{
					@Override public void onCancel() 
					{
						m_bCancelDedupe = true;
					}
				});				

				new Thread()
				{
					@Override public void run()
					{
						// The search runs off the UI thread. Its result, possibly null or empty,
						// is handed back through m_handler to onDeduplicateConfirmMerge.
						final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords = App.DB.findDuplicateEvents(callbackProgress);
						
						m_handler.post(new Runnable()
						{
							public void run() 
							{
								onDeduplicateConfirmMerge(arrayDuplicateRecords);
							}
						});
					}
				}.start();
			}
		});
		
		builder.setNegativeButton(R.string.No, null);
		
		builder.show();
	}
	
	protected void onDeduplicateConfirmMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords)
	{
		AlertDialog.Builder builder;
		
		builder = new AlertDialog.Builder(getContext());
		
		// For a null or empty result, the no-duplicates message appears only if the run was not
		// cancelled, so a cancelled search ends silently.
		if ( arrayDuplicateRecords == null || arrayDuplicateRecords.size() <= 0 )
		{
			if ( !m_bCancelDedupe )
			{
				builder.setTitle(R.string.app_name);
				builder.setMessage(getString(R.string.no_duplicates_found));
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
			}
		}
		else
		{
			// iTotal counts the whole calendar table. iAffected counts every record beyond the
			// first in each duplicate group; for example, groups of 3 and 2 ids give 2 + 1 = 3.
			// Both numbers fill the merge_confirm message.
			int iTotal = (int)App.DB.getRecordCount("calendar");
			int iAffected = 0;
			
			for ( ClSqlDatabase.DuplicateRecord duplicate : arrayDuplicateRecords )
			{
				iAffected += (duplicate.DuplicateIds.size() - 1);
			}

			builder.setTitle(R.string.app_name);
			builder.setMessage(Utility.getString(getString(R.string.merge_confirm), Integer.toString(iTotal), Integer.toString(iAffected)));
			builder.setPositiveButton(R.string.Yes, new android.content.DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					onDeduplicateMerge(arrayDuplicateRecords);
				}
			});
			
			builder.setNegativeButton(R.string.No, null);
			
			builder.show();					
		}
	}
	
	protected void onDeduplicateMerge(final ArrayList<ClSqlDatabase.DuplicateRecord> arrayDuplicateRecords)
	{
		// The backup name is the base database name, then -dedupe-, the day as yyyy-MM-dd, then
		// _enc when encrypted, then .db. A backup is made only if that file is absent, so at most
		// one is made per day and encryption state. The backup runs on the UI thread before the
		// merge starts.
		ClxSimpleDateFormat dateFormat = new ClxSimpleDateFormat("yyyy-MM-dd");
		String strDate = "", strDatabaseName = "";
		
		if ( App.DB == null )
			return;
		
		// See if we have backed up the database yet.  If not we will back it up first.
		strDate = dateFormat.format(System.currentTimeMillis());
		strDatabaseName = App.getBaseDatabaseNameNoExtension(getContext()) + "-dedupe-" + strDate;
		
		if ( App.DB.isEncrypted() )
			strDatabaseName += "_enc";

		strDatabaseName += ".db";
		if ( !(new File(App.getStorageLocationBackups(getContext()) + strDatabaseName).exists()) )
			App.backupDatabase(getContext(), strDatabaseName);
		
		DejaLink.GenericProgressCallback callbackProgress;
		
		// Same callback pattern as the search, but the label is fixed to merging_records.
		// Cancelling makes onProgress return false to the merge.
		m_bCancelDedupe = false;
		callbackProgress = new DejaLink.GenericProgressCallback() 
		{
			@Override public boolean onProgress(final String strLabel, final int iPercent, int iProcessed, int iTotal)
			{
				m_handler.post(new Runnable()
				{
					public void run() 
					{
						updateGenericProgress(getString(R.string.merging_records), iPercent);
					}
				});
				
				return !m_bCancelDedupe ;
			}

			@Override public void onComplete() 
			{
				m_handler.post(new Runnable()
				{
					public void run() 
					{
						dismissGenericProgress();
					}
				});					
			}
		};
		
		showGenericProgress(getString(R.string.merging_records), 0, new BaseActivity.ProgressCancelCallback() 
		{
			@Override public void onCancel() 
			{
				m_bCancelDedupe = true;
			}
		});
		
		new Thread()
		{
			@Override public void run()
			{
				// The merge runs off the UI thread. Its only completion signal is onComplete
				// dismissing the progress dialog.
				App.DB.mergeDuplicateEvents(arrayDuplicateRecords, callbackProgress);
			}
		}.start();
	}
	
	protected void onWipeDejaOfficeRecords()
	{
		String strTitle, strMessage;

		// The prompt template gets the calendar label inserted as its argument. The dismiss
		// listener acts only when results are non-null and Wipe is set. All, or a Year of 0, wipes
		// every event; otherwise the chosen date is the cutoff.
		strTitle = getContext().getString(R.string.app_name);
		strMessage = getContext().getString(R.string.wipe_records_confirmation_prompt);
		strMessage = Utility.getString(strMessage, getContext().getString(R.string.calendar));
		
		WipeRecordsDialog dlg = new WipeRecordsDialog(getContext());
		dlg.setTitle(strTitle);
		dlg.setMessage(strMessage);
		
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{
			@Override public void onDismiss(DialogInterface dialog) 
			{
				WipeRecordsDialog dlg = (WipeRecordsDialog)dialog;
				WipeRecordsDialog.WipeResults results = dlg.getResults();
				
				if ( results != null && results.Wipe )
				{
					if ( results.All || (results.Year == 0) )
						onWipeDejaOfficeRecordsConfirmed();					
					else onWipeDejaOfficeRecordsConfirmed(results.Year, results.Month, results.Day);
				}
			}
		});
		
		dlg.show();
	}
	
	protected void onWipeDejaOfficeRecordsConfirmed()
	{
		onWipeDejaOfficeRecordsConfirmed(0, 0, 0);
	}

	protected void onWipeDejaOfficeRecordsConfirmed(int iYear, int iMonth, int iDay)
	{
		String[] arrayValues;		
		ArrayList<String> arrayParams;
		long lTimestamp = 0;
		
		Log.d("BaseOptionsActivity", "onWipeDejaOfficeRecordsConfirmed(" + iYear + ", " + iMonth + ", " + iDay + ")");
		
		if ( App.DB != null )
		{
			if ( iYear == 0 )
				App.DB.delete(CL_Tables.Events.CONTENT_URI, null, null);
			else 
			{
				String strSelection;
				arrayParams = new ArrayList<String>();
				Cursor cursorRecurring;
				Calendar calendar = Calendar.getInstance();
				ArrayList<Long> arrayRecurringIDs = new ArrayList<Long>();
				RecurringHelper recurringHelper;
				long lAnchorTime;
				
				calendar.set(Calendar.YEAR, iYear);
				calendar.set(Calendar.MONTH, iMonth);
				calendar.set(Calendar.DAY_OF_MONTH, iDay);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				lTimestamp = calendar.getTimeInMillis();
				
				// This matches events whose rrule is null or empty and that start at or before the
				// cutoff. An event starting exactly at the cutoff midnight is deleted.
				strSelection = "startTimestampUTC<=? AND (rrule ISNULL OR NOT length(rrule)>0)"; 
				arrayParams.add(Long.toString(lTimestamp));

				arrayValues = arrayParams.toArray(new String[ arrayParams.size() ] );
				
				int iDeleted = App.DB.delete(CL_Tables.Events.CONTENT_URI, strSelection, arrayValues);

				Log.d("BaseOptionsActivity", "Deleting: " + strSelection + ", " + arrayParams.toString() + " (Deleted " + iDeleted + ")");
				
				// Next we need to handle the recurring records
				cursorRecurring = App.DB.getEvents(CL_Tables.Events.EVENTS_FIELDS_ALL, "rrule NOT NULL AND length(rrule)>0", null, null);
				
				if ( cursorRecurring != null )
				{
					long lEventID;
					
					for ( boolean isMoreRecords = cursorRecurring.moveToFirst(); isMoreRecords; isMoreRecords = cursorRecurring.moveToNext())
					{
						// Column positions within EVENTS_FIELDS_ALL
						lEventID = cursorRecurring.getLong(0);
						lAnchorTime = cursorRecurring.getLong(3);
						String rrule = cursorRecurring.getString(11);
						
						recurringHelper = new RecurringHelper(rrule, lAnchorTime);
						
						// A recurring series is deleted only when its end date is known (not ENDDATE_NONE)
						// and falls before the cutoff. Open-ended series and series still running
						// at the cutoff are kept, even if they have earlier occurrences.
						if ( recurringHelper.m_lRecurrenceEndDate != RecurringHelper.ENDDATE_NONE && recurringHelper.m_lRecurrenceEndDate < lTimestamp )
							arrayRecurringIDs.add(lEventID);
					}
					
					cursorRecurring.close();
				}
				
				Log.d("BaseOptionsActivity", "Deleting " + arrayRecurringIDs.size() + " recurring events");					
				
				if ( arrayRecurringIDs.size() > 0 )
				{
					App.DB.beginTransaction();
				
					// The transaction restarts at x = 0, 100, 200 and so on, so each transaction
					// holds at most 100 deleteEvent calls. For example, 250 ids run in batches of
					// 100, 100 and 50.
					for ( int x = 0, iMax = arrayRecurringIDs.size(); x < iMax; x++ )
					{
						if ( (x % 100) == 0 )
						{
							App.DB.endTransaction();
							App.DB.beginTransaction();						
						}
						
						App.DB.deleteEvent(arrayRecurringIDs.get(x));
					}
					
					App.DB.endTransaction();
					
				}
			}
			
			App.DB.rebuildInternalEvents(getContext());
			
			Toast.makeText(getContext(), R.string.wipe_complete, Toast.LENGTH_LONG).show();					
		}		
	}
	
	protected void onClickDayViewDetails()
	{
		ArrayList<GenericOption> arrayOptions = new ArrayList<GenericOption>();

		// Option ids are the detail bits: contacts 1, location 4, notes 2. The dialog lists them
		// in a different order from the bit values.
		arrayOptions.add(new GenericOption(1, getString(R.string.contacts)));
		arrayOptions.add(new GenericOption(4, getString(R.string.Location)));
		arrayOptions.add(new GenericOption(2, getString(R.string.notes)));

		int iCount = arrayOptions.size();
		boolean[] arrayChecked = new boolean[iCount];
		GenericOption option;
		
		// Options are pre-checked when their bit is set; for example, a value of 6 checks location
		// and notes.
		for ( int x = 0; x < iCount; x++ )
		{
			option = arrayOptions.get(x);
			if ( (m_iDayViewDetails & (int)option.m_lID) != 0 )
				arrayChecked[x] = true;
			else arrayChecked[x] = false;
			
			option.m_bChecked = arrayChecked[x];
		}
		
		showGenericSelection(arrayOptions, arrayChecked, true, new BaseActivity.SelectionDlgCallback() 
		{
			@Override public void onResult(ArrayList<Object> selectedItems, boolean[] arrayChecked, int which)
			{
				// The bit set is rebuilt from scratch by OR-ing the ids of the selected items.
				// Cancel leaves it unchanged. The new value stays in memory until saveSettings
				// stores it.
				m_iDayViewDetails = 0;
				
				if ( selectedItems != null && selectedItems.size() > 0 )
				{
					int iCount = selectedItems.size();
					
					GenericOption option;
					
					for ( int i = 0; i < iCount; i++ )
					{
						option = (GenericOption)selectedItems.get(i);
						m_iDayViewDetails |= (int)option.m_lID;
					}
				}
				else m_iDayViewDetails = 0;
				
				updateDayViewDetailsDisplay();
			}
			
			@Override
			public void onCancel()
			{
			}
		});
	}
	
	protected void updateDayViewDetailsDisplay()
	{
		ArrayList<String> arrayLabels = new ArrayList<String>();
		String strValue = "";
		
		// Labels are added in bit order, contacts, notes, then location, whatever the dialog
		// order. They are joined with a comma and space, and the None label is used when no bit is
		// set. For example, 5 gives the contacts label, a comma, then the location label.
		if ( (m_iDayViewDetails & 1) != 0 )
			arrayLabels.add(getString(R.string.contacts));
		if ( (m_iDayViewDetails & 2) != 0 )
			arrayLabels.add(getString(R.string.notes));
		if ( (m_iDayViewDetails & 4) != 0 )
			arrayLabels.add(getString(R.string.Location));

		if ( arrayLabels.size() == 0 )
			arrayLabels.add(getString(R.string.None));

		for ( String strLabel : arrayLabels )
		{
			if ( strValue.length() > 0 )
				strValue = strValue + ", ";
			
			strValue = strValue + strLabel;
		}
		
		if ( m_clickableDayViewDetails != null )
			m_clickableDayViewDetails.setDescription(strValue);
	}
	
	protected void onBirthdayAlarms()
	{
		// As a managed dialog, it is built once in onCreateDialog, and onPrepareDialog loads the
		// current offset each time it is shown.
		showDialog(DIALOG_DAYOFFSET);
	}
	
	protected void updateBirthdayAlarmsUI()
	{
		ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
		Calendar calendar = Calendar.getInstance();
		
		long lAlarmOffset;
		long lMinutesLeft, lHours, lDays, lHoursLeft;
		String strDescription = "";
		
		// A null value is treated as -1, meaning none. Otherwise milliseconds are split into days,
		// hours and minutes: 120,600,000 ms is 2010 minutes, which is 33 hours 30 minutes, which
		// is 1 day 9 hours 30 minutes. That gives the day-before label plus 9:30 in the user's
		// time format. More than 7 days falls to the Other label.
		lAlarmOffset = -1;		
		if ( m_clickableBirthdayAlarms.m_oValue != null )
			lAlarmOffset = (Long)m_clickableBirthdayAlarms.m_oValue;
		
		lMinutesLeft = lAlarmOffset / DateUtils.MINUTE_IN_MILLIS;
		
		lHours = lMinutesLeft / 60;
		lMinutesLeft = lMinutesLeft % 60;
		
		lDays = lHours / 24;
		lHoursLeft = lHours % 24;
		
		if ( lAlarmOffset == -1 )
			strDescription = getString(R.string.None);
		else
		{
			switch ( (int)lDays )
			{
				case 0:
					strDescription = getString(R.string.day_of);
					break;
					
				case 1:
					strDescription = getString(R.string.day_before);
					break;
					
				case 2:
					strDescription = getString(R.string.day_before_2);
					break;
					
				case 3:
					strDescription = getString(R.string.day_before_3);
					break;
					
				case 4:
					strDescription = getString(R.string.day_before_4);
					break;
					
				case 5:
					strDescription = getString(R.string.day_before_5);
					break;
					
				case 6:
					strDescription = getString(R.string.day_before_6);
					break;
					
				case 7:
					strDescription = getString(R.string.day_before_7);
					break;
					
				default:
					strDescription = getString(R.string.Other);
					break;
			}
			
			// Only hour and minute are set on today's calendar, since only the time part is
			// formatted.
			calendar.set(Calendar.HOUR_OF_DAY, (int)lHoursLeft);
			calendar.set(Calendar.MINUTE, (int)lMinutesLeft);
			
			strDescription = strDescription + ", " + timeFormat.format(calendar);
		}
		
		m_clickableBirthdayAlarms.setDescription(strDescription);
		m_clickableBirthdayAlarms.setEnabled(m_checkShowBirthdays.isChecked());
	}
	
	@Override protected Dialog onCreateDialog(int iID)
	{
		// For DIALOG_DAYOFFSET the base result is replaced by the picker; every other id returns
		// whatever the base created.
		Dialog dlg = super.onCreateDialog(iID);
		
		switch ( iID )
		{
			case DIALOG_DAYOFFSET:
				dlg = new ClxDateTimePickerDialog(getContext(), getDialogTheme());

				((ClxDateTimePickerDialog)dlg).setTimeInterval((int)App.getPrefLong("timePickerInterval", 5));
				((ClxDateTimePickerDialog)dlg).setIncludeDayOffset(true);
				((ClxDateTimePickerDialog)dlg).setOnDateTimeOffsetSelectedListener(new ClxDateTimePickerDialog.OnDateTimeOffsetSelectedListener() 
				{
					public void onDateTimeOffsetSelected(int iDays, int iHours, int iMinutes) {
						long lMillis; 
						
						// DAY_OFFSET_NONE maps to -1, the none marker. The DateUtils constants are
						// long, so the sum is computed as a long. For example, 1 day, 9 hours and
						// 30 minutes is 86,400,000 + 32,400,000 + 1,800,000 = 120,600,000 ms.
						if ( iDays == ClxDateTimePickerDialog.DAY_OFFSET_NONE )
							lMillis = -1;
						else lMillis = ((iDays * DateUtils.DAY_IN_MILLIS) + (iHours * DateUtils.HOUR_IN_MILLIS) + (iMinutes * DateUtils.MINUTE_IN_MILLIS));
						m_clickableBirthdayAlarms.m_oValue = lMillis;
						updateBirthdayAlarmsUI();
					}
				});
				
				break;
		}		
		
		return dlg;		
	}

	@Override protected void onPrepareDialog(int iID, Dialog dlg)
	{
		long lAlarmOffset, lMinutesLeft, lHours, lDays;
		
		super.onPrepareDialog(iID, dlg);
		
		switch ( iID )
		{
			case DIALOG_DAYOFFSET:
				// A null value opens the picker at day 0, 00:00. The none marker -1 opens it at
				// day 0, 12:00 as a starting point. Any other offset is split the same way as in
				// updateBirthdayAlarmsUI.
				lAlarmOffset = 0;
				if ( m_clickableBirthdayAlarms.m_oValue != null )
					lAlarmOffset = (Long)m_clickableBirthdayAlarms.m_oValue;
				
				if ( lAlarmOffset == -1 )
				{
					lMinutesLeft = 0;
					lHours = 12;
					lDays = 0;
				}
				else
				{
					lMinutesLeft = lAlarmOffset / DateUtils.MINUTE_IN_MILLIS;
					
					lHours = lMinutesLeft / 60;
					lMinutesLeft = lMinutesLeft % 60;
					
					lDays = lHours / 24;
					lHours = lHours % 24;
				}
				((ClxDateTimePickerDialog)dlg).initialize((int)lDays, (int)lHours, (int)lMinutesLeft);
				break;
		}
	}
	
	protected void onCalendarColors()
	{
		// Opens the separate calendar colors screen as a new activity.
		startActivity(new Intent(getContext(), EventColorOptionsActivity.class));
	}
	
	@Override protected int getRecordType()
	{
		return 2;
	}
}
