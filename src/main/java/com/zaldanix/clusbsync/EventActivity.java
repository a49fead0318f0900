package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implements OnCheckedChangeListener for the all-day checkbox only; the local-time box, the end
 * radios and the alarm checkbox use their own anonymous listeners.
 */
public class EventActivity extends BaseEditActivity implements OnCheckedChangeListener {
    private static final String TAG = "EventActivity";
    
    /**
     * Alarm modes: minutes before the start for timed events, a fixed date and time for all-day
     * events. setAlarmMode shows the matching row, and cursorToUI and onCheckedChanged pick the
     * mode from m_bAllday.
     */
    final static public int ALARM_MODE_MINUTES = 0;
    final static public int ALARM_MODE_DATETIME = 1;

    /**
     * Dialog id for the custom alarm dialog; the date dialog ids below skip 9, so the two sets do
     * not collide in onCreateDialog.
     */
    public static final int DIALOG_CUSTOM_ALARM        = 9;
    
    /**
     * How the loaded record is edited. UNKNOWN is settled by cursorToUI, verifyEditType or the
     * recurring prompt; RECORD is a plain event, INSTANCE one occurrence or an existing exception
     * row, ALLINSTANCES the whole series, and FUTUREINSTANCES starts a new series at the opened
     * occurrence and cuts the old one there.
     */
    private static final int EDITTYPE_UNKNOWN             = 0;
    private static final int EDITTYPE_RECORD              = 1;
    private static final int EDITTYPE_INSTANCE            = 2;
    private static final int EDITTYPE_ALLINSTANCES        = 3;
    private static final int EDITTYPE_FUTUREINSTANCES     = 4;

    /**
     * Intent extras: EXTRA_STARTTIME supplies a time of day for new events and templates,
     * EXTRA_IMPORTED_FROM_VCAL makes isTempRecord true, and INTENTEXTRA_ALLDAY makes a new event
     * all-day.
     */
    public final static String EXTRA_STARTTIME     = "extraStartTime";
    public final static String EXTRA_IMPORTED_FROM_VCAL = "importedFromVCal";
    public final static String INTENTEXTRA_ALLDAY  = "extraAllday";
    
    /**
     * Ids for showDialog. The switch in onCreateDialog builds dialogs for START_END_DATE,
     * START_END_DATETIME, RECURRENCE_ENDDATE, RECURRENCE_DAYSOFWEEK, RECURRING_EDIT_PROMPT and
     * ALARM_DATETIME; the plain START/END DATE/TIME ids are stored in m_iDateDialogId to tell the
     * shared picker which button opened it.
     */
    public final static int START_DATE_DIALOG_ID        = 1;
    public final static int START_TIME_DIALOG_ID        = 2;
    public final static int END_DATE_DIALOG_ID          = 3;
    public final static int END_TIME_DIALOG_ID          = 4;
    public final static int RECURRENCE_ENDDATE_DIALOG_ID= 5;
    public final static int RECURRENCE_DAYSOFWEEK_DIALOG_ID  = 6;
    public final static int START_END_DATETIME_DIALOG_ID= 7;
    public final static int RECURRING_EDIT_PROMPT_DIALOG_ID = 8;
    public final static int ALARM_DATETIME_DIALOG_ID    = 10;
    public final static int START_END_DATE_DIALOG_ID    = 11;

    AutoCompleteTextView    mSubjectEditText = null;
    EditText                mNoteEditText = null;
    EditText                mLocationEditText = null;

    Boolean                 mIsDirty = false;
    
    /**
     * Id of the event row itself, while m_lRecordID holds the id of one occurrence row (or the
     * template id in template mode). saveRecord resets both to -1 when a new row must be inserted,
     * and saveResult hands both back to the caller.
     */
    public long             mMasterId   = -1;

    private long            m_lAndroidId= -1; // Id in the android system
    /**
     * Subject as loaded from the row, used in the recurring-edit prompt and the delete
     * confirmation instead of the live text in the subject box.
     */
    private String          m_sSubject  = null;
    /**
     * Id of the series an exception row belongs to, 0 for a series or a plain event. cursorToUI
     * clears it when the row has a rule, and verifyEditType treats a nonzero value that differs
     * from mMasterId as a single-instance edit.
     */
    private long            m_lParentId = 0;
    /**
     * Set by loadRRule for a custom pattern; such a rule is neither rebuilt nor written by
     * recordToContentValues, and cursorToUI hides the recurrence controls for it.
     */
    private boolean         m_bIsCustomRecurring = false;
    /**
     * Zone ids for the rule and for the event. verifyRRuleTZ fills them when empty, with UTC for
     * all-day events and the device zone otherwise, and the time zone spinner sets both at once.
     */
    private String          m_sRRuleTZ  = null;
    private String          m_sEventTZ  = null;
    /**
     * Last applied all-day state; onCheckedChanged compares it with the new checkbox state and
     * only then resets the busy status.
     */
    private boolean         m_bAllday   = false;
    boolean                 m_b24Hour   = false;
    private long            m_lStartDate = 0;
    /**
     * Working start and end, edited in place by the date and time listeners and replaced by the
     * picker dialogs. Every change has to be followed by updateStartDateTime or updateEndDateTime,
     * which also keep the weekday and week-number controls in step with the start.
     */
    public Date             mStartDate  = null;
    public Date             mEndDate    = null;
    private long            mSourceDisplayDay_mSec = 0;     // Display day the screen was opened from
    
    /**
     * Medium date format pinned to UTC, used for all-day dates that sit on UTC midnight and for
     * the recurrence end date, which is stored as UTC midnight.
     */
    private ClxSimpleDateFormat mEventDateFormatUTC = null;
    private ClxSimpleDateFormat mEventDateFormat = null;
    private ClxSimpleDateFormat mEventTimeFormat = null;

    Button                  mStartDate_Button = null;
    Button                  mStartTime_Button = null;
    Button                  mEndDate_Button = null;
    Button                  mEndTime_Button = null;
    private CheckBox        m_checkPrivate = null;
    
    /**
     * Start of the occurrence being replaced when one instance is saved as an exception row; it is
     * written as originalInstanceDate and given to deleteEventInstance so the series drops that
     * occurrence.
     */
    private long            m_lOriginalInstanceDate = 0;
    /**
     * Start as loaded, before any edits. Future-instance edits use it to drop older exceptions in
     * cursorToUI and as the cut-off passed to deleteEventRecurringFuture.
     */
    private long            m_lOriginalStartDate = 0;
    
    CheckBox                mAllDay_CheckBox = null;
    CheckBox                m_checkCompleted = null;
    CheckBox                m_checkLocalTime = null;

    /**
     * Whether the local-time flag follows the automatic rule; with the checkbox it picks the
     * stored localTime code in recordToContentValues, and onLocalTimeCheckChanged recomputes it.
     */
    private boolean         m_bLocalTimeAutomatic = true;
    
    /**
     * Local-time checkbox state as loaded, the stored localTime code, and whether the box was
     * changed since loading; onLocalTimeCheckChanged combines the three.
     */
    private boolean         m_bOldLocalTime = false;
    private boolean         m_bLocalTimeChanged = false;
    private int             m_iOldLocalTime = 0;
    
    /**
     * Alarm spinner, its adapter and the backing option list. The list can grow at run time,
     * because onCustomAlarm appends an entry for any minute value that is not listed.
     */
    private ButtonSpinner            mAlarmsPopUpMenu = null;
    private Utility.UtilityArrayAdapter<AlarmOption> mAlarmsAdapter = null;
    private ArrayList<AlarmOption>   mAlarmOptions    = null;
    
    // Recurring Info
    private String          mRRule      = null;
    /**
     * Exception and custom date lists that travel with the rule into RecurringHelper; cursorToUI
     * trims old exceptions only for future-instance edits, and recordToContentValues writes both
     * lists alongside the rule.
     */
    private String          mExceptionsStr = null;
    private String          mCustomDatesStr = null;
    
    /**
     * Option arrays shared by the recurrence spinner and the day-of-week dialog; the m_bChecked
     * flags of m_cRecurrenceDaysOfWeek are the weekly day selection.
     */
    private RecurrenceType[] m_cRecurrenceTypes = null;
    private RecurrenceDayOfWeek[] m_cRecurrenceDaysOfWeek = null;
    private ButtonSpinner m_cSpinnerRecurrenceType = null;
    private RadioButton m_cRadioRecurrenceEndNever = null;
    private RadioButton m_cRadioRecurrenceEndDate = null;
    private EditText m_cEditInterval = null;
    private LinearLayout m_cLinearLayoutInterval = null;
    private LinearLayout m_cLinearLayoutRecurrenceEnd = null;
    private LinearLayout m_cLinearLayoutRecurrenceDayOfWeek = null;
    private Button m_cButtonRecurrenceEndDate = null;
    private TextView m_cTextInterval = null;
    private Button m_cButtonRecurrenceDayOfWeek = null;
    private ButtonSpinner m_cSpinnerTimeZone = null;
    private ButtonSpinner m_cSpinnerBusyStatus = null;
    private ButtonSpinner   m_cSpinnerRecurrenceWeekNumber = null;
    private Button m_cButtonAlarmTone = null;
    private CheckBox m_cCheckSendInvite = null;
    private Button m_buttonAddContact = null;

    /**
     * Chosen alarm sound; null stands for the default sound and is saved as an empty string.
     */
    private Uri             m_uriAlarmSound  = null;
    /**
     * Recurrence end as UTC midnight in milliseconds, or -1 after loadRRule reads a rule with no
     * end. updateRecurrenceEndTime replaces 0, -1 or any value before the event's end day with a
     * default span.
     */
    private long            m_lRecurrenceEndDate = 0;
    
    // Internal Stuff
    private int             m_iTimeZonePos = 0;
    
    private boolean         m_bFinishing = false;
    /**
     * Starts UNKNOWN for every load; saveRecord, onDelete and recordToContentValues all branch on
     * the value it ends up with.
     */
    private int             m_iEditType = EDITTYPE_UNKNOWN;
    /**
     * Which date/time button opened the shared picker; onPrepareDialog opens the picker on its end
     * side when this holds an END id.
     */
    private int             m_iDateDialogId = 0;

    /**
     * Filled from m_lAlarmMins in the alarm spinner listener just before m_lAlarmMins changes.
     */
    private long            m_lLastAlarmMins = -1;    // We keep the last value to use it in the custom alarm dialog
    /**
     * Minutes last picked in the alarm spinner; -2 while the custom entry is selected.
     */
    private long            m_lAlarmMins= -1;
    
    protected int           m_iAlarmMode= ALARM_MODE_MINUTES;   // 0 = minutes, 1 = date/time
    protected boolean       m_bIsVCal   = false;        // This is true if we imported this event from a vcal
    /**
     * Alarm moment for all-day events in the device zone; recordToContentValues turns it into
     * minutes before local midnight of the start day, and cursorToUI turns stored minutes back
     * into this moment.
     */
    protected Calendar      m_calAlarmTime  = Calendar.getInstance();
    /**
     * Whether the all-day alarm is on; mirrors the event_alarm_datetime_set checkbox and enables
     * or disables the alarm button.
     */
    protected boolean       m_bAlarmDateTimeSet = false;
    
    /**
     * Location details edited through the picker; getLocationInfo refreshes the name from the
     * location box before handing the object out, and recordToContentValues saves its fields.
     */
    private LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The base class runs first so its fields and handler are ready before the intent is read.
    	super.onCreate(savedInstanceState);

        m_bIsVCal   = false;
        m_bUseSideMenu  = false;
        
        final Intent intent = getIntent();
        final String action = intent.getAction();
        
        // Read once per creation from the app's 24-hour setting.
        m_b24Hour = App.is24Hour(true, getContext());
        
        // If the application is killed while on this screen
        if (savedInstanceState != null)
            m_iResultCode = RESULT_SAVED_INSTANCE;
                
        // displayDay is the day the caller was showing; cursorToUI places a new event on it.
        if (intent != null)
            mSourceDisplayDay_mSec = intent.getLongExtra("displayDay", 0);

        // Edit requests carry the occurrence id as the last path segment of the data URI; a
        // segment that is not a number is logged and m_lRecordID keeps the value it had.
        if (Intent.ACTION_EDIT.equals(action) && (intent != null)) {
            // Requested to edit: set that state, and the data being edited.
            final Uri uri = intent.getData();
            if (uri != null) {
                try {
                    m_lRecordID = Long.parseLong(uri.getLastPathSegment());
                } catch(NumberFormatException e) {
                    Log.e(TAG, "onCreate() parsing record id", e);
                }
            }
            
            // If we get the extra long for the display_Day then we replace the record_id by an internal one
            long lDisplayDay = intent.getLongExtra("extraShortcutDisplayDay", 0);
            // Shortcuts carry the event id plus a display day, so the id is kept as mMasterId and
            // replaced by the occurrence row for that day; a result of 0 means no such row exists
            // and the screen closes.
            if (lDisplayDay != 0) {
                mMasterId = m_lRecordID;
                m_lRecordID = App.DB.getInternalEventIDFromDisplayDay(mMasterId, lDisplayDay, true, true);
                if (m_lRecordID == 0) {
                    Log.d(TAG, "onCreate() failed to find record from shortcut (may have been deleted), exiting");
                    finish();
                    return;
                }
            }
        } else if (Intent.ACTION_INSERT.equals(action)) {
            // -1 marks a new record, which makes loadRecord call cursorToUI with null to build
            // defaults.
            m_lRecordID = -1;
        } else {
            // Whoops, unknown action!  Bail.
            m_lRecordID = -2;
            Log.e(TAG, "Unknown action, exiting");
            finish();
            return;
        }
        
        // A vCal import counts as temporary, so cancelling deletes the event row that was created
        // for it.
        if (intent.getBooleanExtra(EXTRA_IMPORTED_FROM_VCAL, false))
            m_bIsVCal = true;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);      // This need to be BEFORE the set content view

        // The view is built here while the record itself is loaded later in onResume, so
        // cursorToUI finds the controls already in place.
        initializeView();
        
        // Restore the state of the activity
        restoreActivity();
    }

    @Override
    protected void initializeView() {
        super.initializeView();
        
        // Alarm options, formats and option arrays are built on the first call only and reused
        // whenever the view is rebuilt, so checked weekdays and custom alarm entries survive a
        // rebuild.
        if (mAlarmOptions == null) {
            loadAlarmValues();
            if (isSmallEditScreen())
            {
                mAlarmsAdapter  = new Utility.UtilityArrayAdapter<AlarmOption>(getContext(), R.layout.simple_spinner_item_small, mAlarmOptions);        
            } else {    
                mAlarmsAdapter  = new Utility.UtilityArrayAdapter<AlarmOption>(getContext(), android.R.layout.simple_spinner_item, mAlarmOptions);
            }
            mAlarmsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mEventTimeFormat= ClxSimpleDateFormat.getTimeFormat(getContext());
            mEventDateFormat = ClxSimpleDateFormat.getMediumDateFormat(getContext());
            // A second medium date format is pinned to UTC for dates that must show the same day
            // in every zone.
            mEventDateFormatUTC = ClxSimpleDateFormat.getMediumDateFormat(getContext());
            mEventDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            m_cRecurrenceTypes = RecurrenceType.getAll(getContext());
            m_cRecurrenceDaysOfWeek = RecurrenceDayOfWeek.getAll(getContext());
        }

        // As a tablet sub-screen no layout or title bar is set here; otherwise the layout depends
        // on useNewInterface and template views are shown or hidden.
        if (isTabletSubScreen() == false)
        {
	        if (App.useNewInterface(getContext()))
	        {
	            setContentView(R.layout.event_edit_newinterface);
	        } else {
	            setContentView(R.layout.event);
	        }
	        
	        showTemplateViews(m_bIsTemplate);
        }
        m_iViewParentID = R.id.LinearLayout01;
        
        if (isTabletSubScreen() == false)
            TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, 15);
        
        if (isSmallEditScreen())
        {
            // This is a small screen, lets make the edit texts smaller
            Utility.changeEditText((ViewGroup) findViewById(R.id.LinearLayout01));
        }
        
        mSubjectEditText = (AutoCompleteTextView) findViewById(R.id.event_subject);   
        mNoteEditText = (EditText) findViewById(R.id.event_note);
        mLocationEditText = (EditText) findViewById(R.id.event_location);
        mAllDay_CheckBox= (CheckBox) findViewById(R.id.event_all_day_checkbox);
        m_checkCompleted= (CheckBox) findViewById(R.id.event_complete_checkbox);
        m_checkLocalTime= (CheckBox) findViewById(R.id.event_localtime_checkbox);
        // The all-day box reports to this activity's onCheckedChanged; the local-time box only
        // recomputes its automatic or manual state.
        mAllDay_CheckBox.setOnCheckedChangeListener(this);
        m_checkLocalTime.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onLocalTimeCheckChanged();
            }
        });

        mAlarmsPopUpMenu = (ButtonSpinner) findViewById(R.id.event_alarm_spinner);
        mAlarmsPopUpMenu.setAdapter(mAlarmsAdapter);
        // The previous minutes are kept in m_lLastAlarmMins before m_lAlarmMins changes, so
        // picking the custom entry (-2) can seed its dialog from them and a custom pick that is
        // cancelled can fall back to them on save.
        mAlarmsPopUpMenu.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                m_lLastAlarmMins    = m_lAlarmMins; // Keep the last alarm time for the custom alarm dialog
                Integer intMins     = mAlarmOptions.get(position).Minutes;
                if ((intMins != null) && (intMins == -2))
                    showDialog(DIALOG_CUSTOM_ALARM);
                m_lAlarmMins = intMins;
            }

            public void onNothingSelected(AdapterView<?> parent) { }
        });
        
        mStartDate_Button = (Button) findViewById(R.id.event_start_date_button);
        mStartTime_Button = (Button) findViewById(R.id.event_start_time_button);
        mEndDate_Button = (Button) findViewById(R.id.event_end_date_button);
        mEndTime_Button = (Button) findViewById(R.id.event_end_time_button);
        m_checkPrivate = (CheckBox) findViewById(R.id.CheckBoxPrivate);

        m_cSpinnerRecurrenceType = (ButtonSpinner) findViewById(R.id.SpinnerRecurringType);
        m_cRadioRecurrenceEndNever = (RadioButton) findViewById(R.id.RadioRecurrenceEndNever);
        m_cRadioRecurrenceEndDate = (RadioButton) findViewById(R.id.RadioRecurrenceEndDate);
        m_cEditInterval = (EditText) findViewById(R.id.EditTextInterval);
        m_cLinearLayoutInterval = (LinearLayout) findViewById(R.id.LinearLayoutInterval);
        m_cLinearLayoutRecurrenceEnd = (LinearLayout) findViewById(R.id.LinearLayoutRecurrenceEnd);
        m_cLinearLayoutRecurrenceDayOfWeek = (LinearLayout) findViewById(R.id.LinearLayoutDayOfWeek);
        m_cButtonRecurrenceEndDate = (Button) findViewById(R.id.ButtonRecurrenceEndDate);
        m_cTextInterval =  (TextView) findViewById(R.id.TextViewInterval);
        m_cButtonRecurrenceDayOfWeek = (Button) findViewById(R.id.ButtonRecurringDayOfWeek);
        m_cSpinnerBusyStatus = (ButtonSpinner) findViewById(R.id.SpinnerBusyStatus);
        m_cCheckSendInvite = (CheckBox) findViewById(R.id.checkBoxSendInvites);
        
        // Outside template mode the date buttons open the date-only picker and the time buttons
        // the date-and-time picker; in template mode showTemplateViews hides the date buttons and
        // only the time buttons are wired.
        if ((mStartDate_Button != null) && (mEndDate_Button != null) && m_bIsTemplate == false) {
            OnDateListener startDateListener = new OnDateListener(START_DATE_DIALOG_ID);
            mStartDate_Button.setOnClickListener(startDateListener);
            
            OnDateListener endDateListener = new OnDateListener(END_DATE_DIALOG_ID);
            mEndDate_Button.setOnClickListener(endDateListener);
            
            OnTimeListener startTimeListener = new OnTimeListener(START_TIME_DIALOG_ID);
            mStartTime_Button.setOnClickListener(startTimeListener);
            
            OnTimeListener endTimeListener = new OnTimeListener(END_TIME_DIALOG_ID);
            mEndTime_Button.setOnClickListener(endTimeListener);
        } else if (mStartTime_Button != null && mEndTime_Button != null) {
            // The buttons will serve as launcher for the new date/time picker dialog
            OnTimeListener startTimeListener = new OnTimeListener(START_TIME_DIALOG_ID);
            mStartTime_Button.setOnClickListener(startTimeListener);
            
            OnTimeListener endTimeListener = new OnTimeListener(END_TIME_DIALOG_ID);
            mEndTime_Button.setOnClickListener(endTimeListener);
        }

        m_cSpinnerTimeZone = (ButtonSpinner) findViewById(R.id.SpinnerTimeZone);

        m_cButtonAlarmTone = (Button) findViewById(R.id.ButtonRingtone);
        m_cButtonAlarmTone.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                onAlarmSound();
            }
        });

        initializeLinking(R.id.event_linkinginfo_links, R.id.button_link_add, false);
        initializeCategories(R.id.event_category_entries, R.id.button_category_add, false);

        // The two end radios behave as a group by clearing each other whenever one becomes
        // checked.
        m_cRadioRecurrenceEndNever.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked == true)
                    m_cRadioRecurrenceEndDate.setChecked(false);
            }
        });

        m_cRadioRecurrenceEndDate.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked == true)
                    m_cRadioRecurrenceEndNever.setChecked(false);
            }
        });
        
        Utility.fillSpinner(m_cSpinnerRecurrenceType, getContext(), m_cRecurrenceTypes, false, isSmallEditScreen());
        // The adapter id of the chosen entry is passed on as the recurrence type; if nothing is
        // selected, showRecurrence(0) sets the rows for that value.
        m_cSpinnerRecurrenceType.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                onChangeRecurrence((int) id);
            }
            
            public void onNothingSelected(AdapterView<?> parent)
            {
                showRecurrence(0);
            }
        });

        // Both buttons only open their dialog; the chosen values are applied in the dialog
        // listeners set up in onCreateDialog.
        m_cButtonRecurrenceEndDate.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                showDialog(RECURRENCE_ENDDATE_DIALOG_ID);               
            }
        });

        m_cButtonRecurrenceDayOfWeek.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                showDialog(RECURRENCE_DAYSOFWEEK_DIALOG_ID);
            }
        });

        // Lets the note box scroll inside the page's scroll view.
        Utility.fixLargeEditText((EditText) findViewById(R.id.event_note), (ScrollView) findViewById(R.id.event_scrollview));
        
        // When App.DB is set the zone list also gets the zones returned by
        // getTimezonesInCalendarTable.
        if (App.DB != null)
            m_cSpinnerTimeZone.setAdapter(new TimeZoneEntry.TimeZoneSpinnerAdapter(getContext(), false, App.DB.getTimezonesInCalendarTable()));
        else
            m_cSpinnerTimeZone.setAdapter(new TimeZoneEntry.TimeZoneSpinnerAdapter(getContext(), false));
        
        m_cSpinnerTimeZone.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int iPosition, long id)
            {
                Log.d(TAG, "onItemSelected() START");
                // Ignore a repeated selection of the current time zone
                if (iPosition != m_iTimeZonePos)
                {
                    Log.d(TAG, "onItemSelected() for timezone");
                    // Choosing a zone sets both the rule zone and the event zone, then setTimeZone
                    // moves the spinner onto that zone.
                    TimeZoneEntry item = (TimeZoneEntry) m_cSpinnerTimeZone.getItemAtPosition(iPosition);
                    if (item != null)
                    {
                        m_sRRuleTZ = item.m_sTimeZoneID;
                        m_sEventTZ = item.m_sTimeZoneID;
                        m_iTimeZonePos = iPosition;
                        setTimeZone(m_sEventTZ);
                    }
                }
                Log.d(TAG, "onItemSelected() END");
            }
            
            public void onNothingSelected(AdapterView<?> parent)
            {
                Log.d(TAG, "onNothingSelected()");
            }
        });
        
        // Busy status ids come from BusyStatus.getAll and week number ids from
        // getRecurrenceWeekNumbers.
        Utility.fillSpinner(m_cSpinnerBusyStatus, getContext(), BusyStatus.getAll(getContext()));
        m_cSpinnerRecurrenceWeekNumber = (ButtonSpinner) findViewById(R.id.SpinnerRecurringWeekNumber);
        Utility.fillSpinner(m_cSpinnerRecurrenceWeekNumber, getContext(), getRecurrenceWeekNumbers());
        m_cSpinnerRecurrenceWeekNumber.setOnItemSelectedListener(new OnItemSelectedListener()
        {   
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
            
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Picking a week number moves the start date onto that week of its month.
                onRecurrenceWeekNumberChanged();
            }
        });

        // Hooks the location box and its search icon to the location picker with request id 1.
        setupLocationField(mLocationEditText, (ImageView) findViewById(R.id.imageLocationPickerSearch), 1);
        
        updateAllFonts((LinearLayout) findViewById(R.id.LinearLayout01));
        updateCardTheme((LinearLayout) findViewById(R.id.LinearLayout01), m_iThemeID);
        
        // The context menu is built on the view named by m_iContextViewID.
        registerForContextMenu(findViewById(m_iContextViewID));
        initContextMenu();
        
        if (m_focusField == FOCUS_NOTE)
        {
            // Focus was asked for the note, so post it to run after the view is set up
            m_handler.post(new Runnable()
            {
                public void run()
                {
                    // Puts the cursor after the last character of the note.
                    EditText note = mNoteEditText;
                    int iLength = note.getText().toString().length();
                    note.requestFocus();
                    note.setSelection(iLength);
                }
            });
        }
        
        // Initialize the alarm stuff
        findViewById(R.id.event_alarm_datetime).setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // The alarm button only opens the date/time picker; the picked moment is applied
                // in its listener.
                showDialog(ALARM_DATETIME_DIALOG_ID);
            }
        });
        
        ((CheckBox) findViewById(R.id.event_alarm_datetime_set)).setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The checkbox is the only switch for the all-day alarm; the button text is
                // refreshed and its enabled state follows the box.
                m_bAlarmDateTimeSet = isChecked;
                updateAlarmDateTimeString();
            }
        });
        
        // Subject autocomplete runs while the autoComplete preference is 1, its default.
        if (App.getPrefLong("autoComplete", 1) == 1)
            setupAutocomplete((AutoCompleteTextView) findViewById(R.id.event_subject), 4L);
            
        ((AttachmentListControl) findViewById(R.id.attachmentListControl)).setThemeID(m_iThemeID);
        initializeAttachmentListControl((AttachmentListControl) findViewById(R.id.attachmentListControl));
        
        // The hint that the time zone will not shift is shown whenever phone local time is in use.
        if (App.usePhoneLocalTime())
            findViewById(R.id.textViewTimeZoneWillNotShift).setVisibility(View.VISIBLE);
        
        // The per-event local-time checkbox row is only shown in home-zone-only mode.
        if (App.usePhoneLocalTimeHomeTZOnly() == false)
            findViewById(R.id.linearLayoutLocalTime).setVisibility(View.GONE);
        
        updateNoteFontSize(mNoteEditText);
        
        // The add-contact button inserts a linked contact's name into the subject and is hidden
        // when isPlanPlus is true.
        m_buttonAddContact = (Button) findViewById(R.id.buttonAddContact);
        if (m_buttonAddContact != null)
        {
            m_buttonAddContact.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    onAddLinkToSubject();
                }
            });
            
            if (App.isPlanPlus(getContext()) == true)
                m_buttonAddContact.setVisibility(View.GONE);
        }
    }
    
     /**
      * Both listener classes only record which button was pressed in m_iDateDialogId and open the
      * shared picker: START_END_DATE from date buttons, START_END_DATETIME from time buttons.
      */
     class OnDateListener implements OnClickListener
     {
         private int mDialogId;
         
         OnDateListener(int iDialogId)
         {
             mDialogId = iDialogId;
         }
         
         public void onClick(View v)
         {
             m_iDateDialogId = mDialogId;
             showDialog(START_END_DATE_DIALOG_ID);
         }
     }
     
     class OnTimeListener implements OnClickListener
     {
         private int mDialogId;
         
         OnTimeListener(int iDialogId)
         {
             mDialogId = iDialogId;
         }
         
         public void onClick(View v)
         {
             m_iDateDialogId = mDialogId;
             showDialog(START_END_DATETIME_DIALOG_ID);
         }
     }

    /**
     * Date-picker callback that keeps the event length when the start moves and pulls the start
     * back when the end is set before it. setDialogId must be called before each use because it
     * also snapshots the current duration; without it the id stays 0 and no case matches.
     */
    final class StcDateSetListener implements DatePickerDialog.OnDateSetListener
    {
        private int mDialogId   = 0;
        private long mDateDelta = 0;
        
        public void setDialogId(int iId)
        {
            mDialogId   = iId;
            // Calculate the difference between the start and end dates
            mDateDelta  = (mEndDate.getTime() - mStartDate.getTime());
        }

        @SuppressWarnings("deprecation")
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            switch(mDialogId)
            {
                case START_DATE_DIALOG_ID:          mStartDate.setYear(year - 1900);
                                                    mStartDate.setMonth(monthOfYear);
                                                    mStartDate.setDate(dayOfMonth);
                                                    // Load the start time string
                                                    updateStartDateTime();
                                                    // Keep the duration when moving the start date
                                                    if (mDateDelta > 0) {
                                                        // Example: 09:00–10:30 gives a delta of 5,400,000
                                                        // ms; moving the start two days on puts the end at
                                                        // 10:30 two days on. A zero or negative delta leaves
                                                        // the end where it was.
                                                        mEndDate.setTime(mStartDate.getTime() + mDateDelta);
                                                        updateEndDateTime();
                                                    }
                                                    break;
                case END_DATE_DIALOG_ID:            mEndDate.setYear(year - 1900);
                                                    mEndDate.setMonth(monthOfYear);
                                                    mEndDate.setDate(dayOfMonth);
                                                    // An end set before the start moves the start to the
                                                    // new end minus the old duration, so the event keeps
                                                    // its length.
                                                    if (mEndDate.getTime() < mStartDate.getTime()) {
                                                        mStartDate.setTime(mEndDate.getTime() - mDateDelta);
                                                        updateStartDateTime();
                                                    }
                                                    updateEndDateTime();
                                                    break;
                case RECURRENCE_ENDDATE_DIALOG_ID: 
                {
                    // The recurrence end is stored as UTC midnight of the picked day, the same
                    // form that mEventDateFormatUTC formats on its button.
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, monthOfYear);
                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    m_lRecurrenceEndDate = cal.getTimeInMillis();
                    updateRecurrenceEndTime(0);
                    m_cRadioRecurrenceEndDate.setChecked(true);
                    } break;
            }
            
            // Refreshed after each pick so that a further pick through the same listener works
            // with the new duration.
            mDateDelta = (mEndDate.getTime() - mStartDate.getTime());
        }       
    }
    
    /**
     * Same scheme as the date listener for hour and minute. The end follows a moved start only
     * while the all-day box is clear.
     */
    class StcTimeSetListener implements TimePickerDialog.OnTimeSetListener
    {
        private int mDialogId   = 0;
        private long mDateDelta = 0;
        
        public void setDialogId(int iId)
        {
            mDialogId   = iId;
            // Calculate the difference between the start and end dates
            mDateDelta  = (mEndDate.getTime() - mStartDate.getTime());
        }
        
        @SuppressWarnings("deprecation")
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            switch(mDialogId)
            {
                case START_TIME_DIALOG_ID:  
                                            mStartDate.setHours(hourOfDay);
                                            mStartDate.setMinutes(minute);
                                            updateStartDateTime();
                                            // Example: 09:00–10:00 (delta 3,600,000 ms) with the
                                            // start set to 14:30 gives an end of 15:30.
                                            if (mDateDelta > 0 && mAllDay_CheckBox.isChecked() == false) {
                                                mEndDate.setTime(mStartDate.getTime() + mDateDelta);
                                                updateEndDateTime();
                                            }
                                            break;
                case END_TIME_DIALOG_ID:
                                            mEndDate.setHours(hourOfDay);
                                            mEndDate.setMinutes(minute);
                                            // An end time before the start moves the start back by
                                            // the old duration; ending at 08:00 an event that ran
                                            // 09:00–10:00 moves its start to 07:00.
                                            if (mEndDate.getTime() < mStartDate.getTime()) {
                                                mStartDate.setTime(mEndDate.getTime() - mDateDelta);
                                                updateStartDateTime();
                                            }
                                            updateEndDateTime();
                                            break;
            }
            
            mDateDelta = (mEndDate.getTime() - mStartDate.getTime());
        }
        
    }
    
    @Override
    protected Dialog onCreateDialog(int iId)
    {
        // Managed dialogs are created once per id and reused, so values that change between shows
        // are set in onPrepareDialog rather than here; ids not listed keep what the base class
        // returned.
        Dialog  dlg  = super.onCreateDialog(iId); 
        
        switch(iId)
        {
            case RECURRENCE_DAYSOFWEEK_DIALOG_ID:
            {
                // Multi-select list over m_cRecurrenceDaysOfWeek. On a dismiss that is not a
                // cancel, moveStartDateToDOW(0) reads the m_bChecked flags to move the start onto
                // a selected day and updateDayOfWeek relabels the button.
                GenericOptionList dlgDaysOfWeek= new GenericOptionList(getContext(), m_cRecurrenceDaysOfWeek, getDialogTheme());
                dlg = dlgDaysOfWeek;
                dlgDaysOfWeek.setSize(1);
                dlgDaysOfWeek.setMultiSelect(true);
                dlgDaysOfWeek.setOnDismissListener(new OnDismissListener()
                {
                    public void onDismiss(DialogInterface dialog)
                    {
                        if (((GenericOptionList) dialog).m_bCanceled == false)
                        {
                            moveStartDateToDOW(0);
                            updateDayOfWeek();
                        }
                    }
                });
             
            } break;
            case RECURRING_EDIT_PROMPT_DIALOG_ID:
            {
                RecurringEditPromptDialog dlgRecur = new RecurringEditPromptDialog(getContext());
                dlg = dlgRecur;
                // Each choice fixes m_iEditType and reloads. With ALLINSTANCES cursorToUI reads
                // start and end from the event row; with the other two it reads them from the
                // occurrence row that was opened.
                dlgRecur.setOnAllInstancesListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        m_iEditType = EDITTYPE_ALLINSTANCES;
                        loadRecord();
                    }
                });
                dlgRecur.setOnThisInstanceListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        m_iEditType = EDITTYPE_INSTANCE;
                        loadRecord();
                    }
                });
                dlgRecur.setOnFutureInstancesListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        m_iEditType = EDITTYPE_FUTUREINSTANCES;
                        loadRecord();
                    }
                });
                // Backing out of the prompt closes the screen with RESULT_CANCELED.
                dlgRecur.setOnCancelListener(new OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        m_iResultCode = Activity.RESULT_CANCELED;
                        finish();
                    }
                });
                
            } break;
            case ALARM_DATETIME_DIALOG_ID:
            {
                // The alarm picker shows a start only, with no end and no all-day toggle, and
                // steps minutes by the timePickerInterval preference.
                ClxDateTimePickerDialog dlgDateTime = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
                dlg = dlgDateTime;
                dlgDateTime.setTimeInterval((int) App.getPrefLong("timePickerInterval", 5));
                dlgDateTime.setIncludeEndTime(false);
                dlgDateTime.setIncludeAllday(false);

                dlgDateTime.setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener()
                {
                    public void onDateTimeSelected(long lStartMillis, long lEndMillis, boolean bAllday)
                    {
                        // Only the alarm moment changes here; whether the alarm is on stays as the
                        // checkbox left it.
                        m_calAlarmTime.setTimeInMillis(lStartMillis);
                        updateAlarmDateTimeString();
                    }
                });
                
            } break;
            case START_END_DATE_DIALOG_ID:
            case START_END_DATETIME_DIALOG_ID:
            {
            	// One picker serves both date and time buttons; onPrepareDialog decides whether it
            	// opens on the start or the end and whether it is date-only.
            	ClxDateTimePickerDialog dlgDateTime = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
            	dlg = dlgDateTime;
                dlgDateTime.setTimeInterval((int) App.getPrefLong("timePickerInterval", 5));
                dlgDateTime.setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener()
                {
                    public void onDateTimeSelected(long lStartMillis, long lEndMillis, boolean bAllday)
                    {
                        if (bAllday)
                        {
                            // All-day values from the picker are passed to
                            // changeTimeZoneAndKeepTime with the event zone before they become the
                            // working dates.
                            lStartMillis    = ClSqlDatabase.changeTimeZoneAndKeepTime(lStartMillis, m_sEventTZ);    // Convert UTC to the event timezone (but keep time)
                            lEndMillis      = ClSqlDatabase.changeTimeZoneAndKeepTime(lEndMillis, m_sEventTZ);      // Convert UTC to the event timezone (but keep time)
                        }
                        
                        // New Date objects replace the old ones; the date and time listener
                        // classes take a fresh duration from them on their next setDialogId.
                        mStartDate = new Date(lStartMillis);
                        mEndDate = new Date(lEndMillis);
                        
                        // setChecked runs onCheckedChanged only when the state changes; the dates
                        // are replaced first so that handler works on the new ones.
                        mAllDay_CheckBox.setChecked(bAllday);
                        
                        updateStartDateTime();
                        updateEndDateTime();
                    }
                });

                dlgDateTime.setOnGetConflictsCallback(new ClxDateTimePickerDialog.OnGetConflictsCallback()
                {
                    public ArrayList<ClxDateTimePickerDialog.DateTimePickerConflict> onGetConflicts(long lDisplayDay)
                    {
                        // Busy occurrences of the day the picker is showing are handed back for it
                        // to display as conflicts.
                        return getConflictsForDatePicker(lDisplayDay);
                    }
                });
            } break;
            case RECURRENCE_ENDDATE_DIALOG_ID:
            {
                ClxDatePickerDialog dlgDate = new ClxDatePickerDialog(getContext(), getDialogTheme());
                dlg = dlgDate;
                dlgDate.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
                {
                    public void onDateSelected(int iYear, int iMonth, int iDay)
                    {
                        // Stored as UTC midnight of the chosen day, and picking a date also
                        // selects the end-date option.
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                        cal.set(iYear, iMonth, iDay, 0, 0, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        m_lRecurrenceEndDate = cal.getTimeInMillis();
                        updateRecurrenceEndTime(0);
                        m_cRadioRecurrenceEndDate.setChecked(true);
                    }
                });

            } break;
            case DIALOG_CUSTOM_ALARM:
            {
                CustomAlarmDialog dlgAlarm = new CustomAlarmDialog(getContext());
                dlg  = dlgAlarm;
                // A confirmed value goes through setAlarmMins, which appends a spinner entry when
                // the minutes are not listed; a cancel leaves the spinner on the custom entry,
                // whose value recordToContentValues replaces on save.
                dlgAlarm.setOnDismissListener(new OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        CustomAlarmDialog dlgAlarm = (CustomAlarmDialog) dialog;
                        if (dlgAlarm.m_bCanceled == false)
                            setAlarmMins(dlgAlarm.m_iAlarmMinutes);
                    }
                });
            } break;
        }

        return(dlg);
    }
    
    @Override
    protected void onPrepareDialog(int iId, Dialog dlg)
    {
        // Runs before every show, so each dialog is re-seeded with the current working values.
        super.onPrepareDialog(iId, dlg);

        switch(iId)
        {
            case RECURRENCE_ENDDATE_DIALOG_ID:
            {
                ClxDatePickerDialog dlgDate = (ClxDatePickerDialog) dlg;
                // The picker is seeded from the UTC calendar fields of the stored end, the same
                // zone the listener writes it in.
                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(m_lRecurrenceEndDate);
                dlgDate.initialize(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            } break; 
            case RECURRENCE_DAYSOFWEEK_DIALOG_ID:
            {
                // Refreshes the weekday button text and makes sure the start's weekday is checked
                // before the list opens.
                updateDayOfWeek();
            } break;
            case START_END_DATETIME_DIALOG_ID:
            case START_END_DATE_DIALOG_ID:
            {
                ClxDateTimePickerDialog stcDialog  = (ClxDateTimePickerDialog) dlg;
                if ((mStartDate != null) && (mEndDate != null))
                {
                    long lStartTime = mStartDate.getTime();
                    long lEndTime   = mEndDate.getTime();
                    boolean bAllday = false;
                    
                    // All-day dates go through makeAlldayUTC, so the picker receives either UTC
                    // midnight or 12:00 UTC of the local day.
                    if ((mAllDay_CheckBox != null) && (mAllDay_CheckBox.isChecked() == true))
                    {
                        lStartTime  = makeAlldayUTC(lStartTime);
                        lEndTime    = makeAlldayUTC(lEndTime);
                        bAllday     = true;
                    }
                    
                    // 1 when the dialog was opened from an end date/time button
                    int iDialogType = 0;
                    // Opened from an end button, the picker is told to start on its end side.
                    if ((m_iDateDialogId == END_DATE_DIALOG_ID) || (m_iDateDialogId == END_TIME_DIALOG_ID))
                        iDialogType = 1;
                    
                    // Ensure this is not editable for templates
                    if (m_bIsTemplate)
                        stcDialog.setDateEditable(false);
                    
                    // The last argument asks for the date-only variant when a date button opened
                    // it.
                    stcDialog.initialize(lStartTime, lEndTime, bAllday, iDialogType, iId == START_END_DATE_DIALOG_ID);
                }
            } break;

            case RECURRING_EDIT_PROMPT_DIALOG_ID:
            {
                RecurringEditPromptDialog dlgRecurr = (RecurringEditPromptDialog) dlg;
                String sFormat = getContext().getString(R.string.edit_item);
                String sDescription = "";
                
                // %1 in the edit_item text is replaced by the loaded subject; if either is missing
                // the description stays empty.
                if ((m_sSubject != null) && (sFormat.length() != 0))
                    sDescription = sFormat.replace("%1", m_sSubject);
                dlgRecurr.setDescription(sDescription);
                dlgRecurr.setTitle(getContext().getString(R.string.edit));
            } break;
            case DIALOG_CUSTOM_ALARM:
            {
                CustomAlarmDialog dlgAlarm = (CustomAlarmDialog) dlg;
                // The custom dialog starts at the minutes chosen before the custom entry, unless
                // there were none (-1).
                if (m_lLastAlarmMins >= 0)
                    dlgAlarm.m_iAlarmMinutes = (int) m_lLastAlarmMins;
            } break;
            case ALARM_DATETIME_DIALOG_ID:
            {
                ClxDateTimePickerDialog dlgDateTime = (ClxDateTimePickerDialog) dlg;
                // The alarm picker starts at the current all-day alarm moment.
                dlgDateTime.initialize(m_calAlarmTime.getTimeInMillis());
            } break;
        }
    }    
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Save the activity state
        if (outState != null)
        {
            // Dates are stored only when set, which is why onRestoreInstanceState checks
            // containsKey for them.
            if (mStartDate != null)
                outState.putLong("mStartDate", mStartDate.getTime());
            if (mEndDate != null)
                outState.putLong("mEndDate", mEndDate.getTime());
            outState.putLong("mSourceDisplayDay_mSec", mSourceDisplayDay_mSec);
            outState.putLong("m_lOriginalInstanceDate", m_lOriginalInstanceDate);
            outState.putLong("m_lOriginalStartDate", m_lOriginalStartDate);
            outState.putInt("m_iEditType", m_iEditType);
            // The rule is rebuilt from the current controls, so recurrence edits that are not yet
            // saved survive a restart of the activity. A custom rule is kept as loaded.
            outState.putString("mRRule", m_bIsCustomRecurring ? mRRule : calculateRRule());
            outState.putString("mExceptionsStr", mExceptionsStr);
            outState.putString("mCustomDatesStr", mCustomDatesStr);
            outState.putLong("m_lRecurrenceEndDate", m_lRecurrenceEndDate);
            // mId carries the occurrence row id, m_lRecordID.
            outState.putLong("mId", m_lRecordID);
            outState.putLong("mMasterId", mMasterId);
            outState.putLong("m_lAndroidId", m_lAndroidId);
            outState.putLong("m_lParentId", m_lParentId);
            outState.putString("m_sSubject", m_sSubject);
            outState.putBoolean("m_bIsCustomRecurring", m_bIsCustomRecurring);
            outState.putString("m_sRRuleTZ", m_sRRuleTZ);
            outState.putString("m_sEventTZ", m_sEventTZ);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {   
        // Runs after onCreate and before onResume, so the restored values are in place when
        // onResume decides whether to reload.
        super.onRestoreInstanceState(bundle);
        
        if (bundle != null)
        {
            // Keys missing from the bundle read as 0, false or null for the fields below.
            if (bundle.containsKey("mStartDate"))
                mStartDate = new Date(bundle.getLong("mStartDate"));
            if (bundle.containsKey("mEndDate"))
                mEndDate = new Date(bundle.getLong("mEndDate"));
            mSourceDisplayDay_mSec = bundle.getLong("mSourceDisplayDay_mSec");
            m_lOriginalInstanceDate = bundle.getLong("m_lOriginalInstanceDate");
            m_lOriginalStartDate = bundle.getLong("m_lOriginalStartDate");
            m_iEditType = bundle.getInt("m_iEditType", EDITTYPE_UNKNOWN);
            mRRule      = bundle.getString("mRRule");
            mExceptionsStr = bundle.getString("mExceptionsStr");
            mCustomDatesStr = bundle.getString("mCustomDatesStr");
            m_lRecurrenceEndDate = bundle.getLong("m_lRecurrenceEndDate");
            m_lRecordID = bundle.getLong("mId");
            mMasterId  = bundle.getLong("mMasterId");
            m_lAndroidId = bundle.getLong("m_lAndroidId");
            m_lParentId = bundle.getLong("m_lParentId");
            m_sSubject  = bundle.getString("m_sSubject");
            m_bIsCustomRecurring = bundle.getBoolean("m_bIsCustomRecurring");
            m_sRRuleTZ  = bundle.getString("m_sRRuleTZ");
            m_sEventTZ = bundle.getString("m_sEventTZ");
            
            // Applies the restored rule to the recurrence controls; loadRRule does nothing while
            // mStartDate is null.
            loadRRule(mRRule);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The record is reloaded unless m_iResultCode is -11 or m_bSkipLoad is set; both are reset
        // afterwards so the next resume reloads.
        if ((m_iResultCode != -11) && (m_bSkipLoad == false))
            loadRecord();
        else
            Log.d(TAG, "onResume() skip load");
        
        m_bSkipLoad = false;
        m_iResultCode = Activity.RESULT_OK;
    }

    @Override
    protected void cursorToUI(Cursor oCursor)
    {
        Cursor  cData       = null;
        Cursor  cInternal   = null;
        String  sCategory   = null;
        boolean bAllday     = false;
        boolean bUsePhoneLocalTime = false;

        // Templates and records started from templates are edited as a whole series, which also
        // means the cInternal reads below are only reached when cInternal was set from the passed
        // cursor.
        if (m_bLoadingFromTemplate || m_bIsTemplate)
            m_iEditType = EDITTYPE_ALLINSTANCES;

        if (oCursor != null)
        {
            // For a normal edit the passed cursor is the occurrence row, whose column 1 is the
            // event id, and the event row is fetched separately; for templates the passed cursor
            // already holds the event fields.
            if ((m_bLoadingFromTemplate == false) && (m_bIsTemplate == false))
                mMasterId  = oCursor.getLong(1);
            if ((m_bIsTemplate == false) && (m_bLoadingFromTemplate == false))
            {
                cData       = App.DB.getEvent(mMasterId);
                cInternal   = oCursor;
            } else
                cData       = oCursor;
            
            if (cData != null)
            {
                if (cData.moveToFirst() == true)
                {
                    m_lAndroidId= cData.getLong(15);
                    
                    // Update the subject and category
                    m_sSubject = cData.getString(1);
                    if (mSubjectEditText != null)
                        mSubjectEditText.setText(m_sSubject, TextView.BufferType.EDITABLE);
                    
                    // Column 18 feeds both the location box here and m_cLocation.Name further
                    // down.
                    String sField = cData.getString(18);
                    if (mLocationEditText != null)
                        mLocationEditText.setText(sField, TextView.BufferType.EDITABLE);
                    
                    // Update the note
                    sField = cData.getString(17);
                    if (mNoteEditText != null) {
                        // The length filter is removed before the stored note is put in, so the
                        // full text is kept.
                        removeLengthFilter(mNoteEditText);
                        mNoteEditText.setText(sField, TextView.BufferType.EDITABLE);
                    }
                    
                    // The multi-category field is used when it has text; the single category
                    // column is only the fallback.
                    sField = cData.getString(21);   // Multi Category
                    if ((sField == null) || (sField.length() == 0))
                        sCategory = cData.getString(2); // Primary Category
                    else
                        sCategory = sField;
                    
                    // Alarm Minutes
                    long lAlarmMins = cData.getLong(6);
                    
                    // Rule, exceptions and custom dates are trimmed before use; later steps test
                    // the rule for emptiness.
                    mRRule      = ClSqlDatabase.trimString(cData.getString(11));
                    mExceptionsStr = ClSqlDatabase.trimString(cData.getString(12));
                    mCustomDatesStr = ClSqlDatabase.trimString(cData.getString(13));
                    m_lParentId  = cData.getLong(28);
                    m_lOriginalInstanceDate = cData.getLong(31);
                    m_sRRuleTZ  = cData.getString(34);
                    m_sEventTZ  = cData.getString(14);
                    
                    bAllday     = cData.getLong(5) == 1;
                    m_bAllday   = bAllday;
                    
                    // Stored localTime codes 3 and 4 mark a manual choice, so any other code keeps
                    // the automatic rule.
                    int iOldLocalTime = cData.getInt(54);
                    m_iOldLocalTime = iOldLocalTime;
                    
                    m_bLocalTimeAutomatic = (iOldLocalTime != 4) && (iOldLocalTime != 3);
                    
                    // In home-zone-only mode the event's own code decides (1 or 3 means on);
                    // otherwise the app-wide setting applies.
                    if (App.usePhoneLocalTimeHomeTZOnly() == true)
                        bUsePhoneLocalTime = (iOldLocalTime == 1) || (iOldLocalTime == 3);
                    else
                        bUsePhoneLocalTime = App.usePhoneLocalTime();
                    
                    // A UTC rrule timezone on a timed event is replaced with the event timezone
                    if ((bAllday == false) && (m_sRRuleTZ != null) && (m_sRRuleTZ.equalsIgnoreCase("UTC")) && (m_sEventTZ != null))
                        m_sRRuleTZ = m_sEventTZ;
                    
                    // get ringtone
                    String sRingtone = cData.getString(41);
                    // An empty or missing tone leaves m_uriAlarmSound as it was.
                    if ((sRingtone != null) && (sRingtone.length() > 0))
                        m_uriAlarmSound = Uri.parse(sRingtone);
                    m_cButtonAlarmTone.setText(getAlarmText(m_uriAlarmSound));
                    
                    // Load All Day CheckBox
                    mAllDay_CheckBox.setChecked(bAllday);
                    if (bAllday && (mStartTime_Button != null) && (mEndTime_Button != null))
                    {
                        mStartTime_Button.setVisibility(View.GONE);
                        mEndTime_Button.setVisibility(View.GONE);
                    }
                    
                    // Series edits take the start from the event row and convert it into the event
                    // zone, except a timed event shown in phone local time whose zone equals the
                    // device zone. Instance and future edits take it from the occurrence row and
                    // convert it unless phone local time applies to a timed event.
                    long lTimeStamp = 0; 
                    // Load the start date
                    if (m_iEditType == EDITTYPE_ALLINSTANCES)
                    {
                        lTimeStamp = cData.getLong(3);
                        if (!bUsePhoneLocalTime || bAllday) {
                            lTimeStamp = ClSqlDatabase.changeTimeZoneAndKeepTime(lTimeStamp, m_sEventTZ);    // Convert UTC to Local Time Zone (but keep time)
                        } else {
                            // Only convert if timezone is not the same as the default timezone ID.
                            if (bUsePhoneLocalTime && (true != m_sEventTZ.equalsIgnoreCase(TimeZone.getDefault().getID())))
                                lTimeStamp = ClSqlDatabase.changeTimeZoneAndKeepTime(lTimeStamp, m_sEventTZ);
                        }
                    } else {
                        lTimeStamp = cInternal.getLong(4);
                        if (!bUsePhoneLocalTime || bAllday) {
                            lTimeStamp = ClSqlDatabase.changeTimeZoneAndKeepTime(lTimeStamp, m_sEventTZ);    // Convert UTC to Local Time Zone (but keep time)
                        }
                    }
                    
                    if (bAllday == true)
                    {
                        // A stored all-day alarm is minutes before midnight: the UTC day of the
                        // start becomes local midnight and the minutes are subtracted. Example:
                        // -480 gives 08:00 on the event day, 240 gives 20:00 the day before.
                        if (lAlarmMins != -1)
                        {
                            Calendar calAlarmDate   = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            Calendar calAlarm       = Calendar.getInstance();
                            
                            calAlarmDate.setTimeInMillis(lTimeStamp);
                            calAlarm.set(Calendar.YEAR, calAlarmDate.get(Calendar.YEAR));
                            calAlarm.set(Calendar.MONTH, calAlarmDate.get(Calendar.MONTH));
                            calAlarm.set(Calendar.DAY_OF_MONTH, calAlarmDate.get(Calendar.DAY_OF_MONTH));
                            calAlarm.set(Calendar.HOUR_OF_DAY, 0);
                            calAlarm.set(Calendar.MINUTE, 0);
                            calAlarm.set(Calendar.SECOND, 0);
                            calAlarm.set(Calendar.MILLISECOND, 0);
                            calAlarm.add(Calendar.MINUTE, (int) -lAlarmMins);
                            
                            m_calAlarmTime.setTimeInMillis(calAlarm.getTimeInMillis());
                            m_bAlarmDateTimeSet = true;
                        } else {
                            m_bAlarmDateTimeSet = false;
                        }
                        ((CheckBox) findViewById(R.id.event_alarm_datetime_set)).setChecked(m_bAlarmDateTimeSet);
                    } else {
                        // Set the alarm minutes 
                        setAlarmMins(lAlarmMins);
                    }
                    
                    mStartDate = new Date(lTimeStamp);
                    // Kept as the start before any edits, the reference for future-instance splits
                    // and exception trimming.
                    m_lOriginalStartDate= lTimeStamp;
                    updateStartDateTime();
                    
                    // Without an all-day alarm the alarm moment still gets a default, midnight of
                    // the start day plus alarmAlldayDefault minutes or noon when that is -1, so
                    // the date/time row has a value if the event is switched to all-day.
                    if (m_bAlarmDateTimeSet == false)
                    {
                        // Update the alarm time with the default
                        long lDefaultMinutes = App.getPrefLong("alarmAlldayDefault", -1);
                        
                        m_calAlarmTime.setTime(mStartDate);
                        m_calAlarmTime.set(Calendar.HOUR_OF_DAY, 0);
                        m_calAlarmTime.set(Calendar.MINUTE, 0);
                        m_calAlarmTime.set(Calendar.SECOND, 0);
                        m_calAlarmTime.set(Calendar.MILLISECOND, 0);
                        
                        if (lDefaultMinutes != -1)
                            m_calAlarmTime.add(Calendar.MINUTE, (int) lDefaultMinutes);
                        else
                            m_calAlarmTime.set(Calendar.HOUR_OF_DAY, 12);
                    }
                    
                    // Load the end date
                    if (m_iEditType == EDITTYPE_ALLINSTANCES)
                    {
                        // The end is read and converted under the same rules as the start.
                        lTimeStamp = cData.getLong(4);
                        if (!bUsePhoneLocalTime || bAllday) {
                            lTimeStamp = ClSqlDatabase.changeTimeZoneAndKeepTime(lTimeStamp, m_sEventTZ);    // Convert UTC to Local Time Zone (but keep time)
                        } else {
                            // Only convert if timezone is not the same as the default timezone ID.
                            if (bUsePhoneLocalTime && (false == m_sEventTZ.equalsIgnoreCase(TimeZone.getDefault().getID())))
                                lTimeStamp = ClSqlDatabase.changeTimeZoneAndKeepTime(lTimeStamp, m_sEventTZ);
                        }
                    } else {
                        lTimeStamp = cInternal.getLong(5);
                        if (!bUsePhoneLocalTime || bAllday)
                            lTimeStamp = ClSqlDatabase.changeTimeZoneAndKeepTime(lTimeStamp, m_sEventTZ);    // Convert UTC to Local Time Zone (but keep time)
                    }
                    
                    mEndDate = new Date(lTimeStamp);
                    updateEndDateTime();
                    
                    // If the originalDate is not set already and we are doing a single instance,
                    // set it to to current start date.
                    if ((m_lOriginalInstanceDate == 0) && (m_iEditType == EDITTYPE_INSTANCE))
                        m_lOriginalInstanceDate = mStartDate.getTime();
                    
                    verifyRRuleTZ();    // call this after m_bAllday is loaded
                    
                    // Column 24 equal to 1 ticks the private box; any other value clears it.
                    if (cData.getLong(24) == 1)
                        m_checkPrivate.setChecked(true);
                    else
                        m_checkPrivate.setChecked(false);
                    
                    m_checkCompleted.setChecked(cData.getLong(36) == 1);
    
                    // Load all the link items for this event
                    addLinks(cData.getString(22), cData.getString(23));
                    
                    // When editing future instances, remove exceptions before the start date
                    if (m_iEditType == EDITTYPE_FUTUREINSTANCES)
                    {
                        // Exceptions are walked from the last index down so removing one does not
                        // shift those still to be checked; only exceptions at or after the
                        // original start stay with the new series.
                        RecurringHelper recurring = new RecurringHelper(mRRule, m_lOriginalStartDate, mExceptionsStr, null);
                        for(int iIndex = recurring.getExceptionCount() - 1; iIndex >= 0; iIndex --)
                        {
                            if (recurring.getException(iIndex) < m_lOriginalStartDate)
                                recurring.removeException(iIndex);
                        }
                        mExceptionsStr = recurring.getExceptions();
                    }
                    
                    // Load the recurring types and update the dialog values.
                    loadRRule(mRRule);
                    if ((mRRule != null) && (mRRule.trim().length() > 0))
                    {
                        m_lParentId = 0; // A recurring record has no parent id
                    }
                    
                    // Busy status ids match BusyStatus.getAll.
                    long lBusyStatus = cData.getLong(37);
                    Utility.SetSpinnerItemLong(m_cSpinnerBusyStatus, lBusyStatus);
                    
                    // Store the location info
                    m_dLocationLongitude = cData.getDouble(39);
                    m_dLocationLatitude = cData.getDouble(40);
                    // The location is held twice: in the base's latitude and longitude fields and
                    // in m_cLocation, whose fields recordToContentValues writes back.
                    m_cLocation.Name = cData.getString(18);
                    m_cLocation.Latitude = cData.getDouble(40);
                    m_cLocation.Longitude = cData.getDouble(39);
                    m_cLocation.Company = cData.getString(43);
                    m_cLocation.Street = cData.getString(44);
                    m_cLocation.City = cData.getString(45);
                    m_cLocation.State = cData.getString(46);
                    m_cLocation.Zip = cData.getString(47);
                    m_cLocation.Country = cData.getString(48);
                    m_cLocation.MapFile = cData.getString(50);
                    m_cLocation.MapFileOther = cData.getString(51);
                    
                    // Load attachments
                    AttachmentListControl attachmentList = (AttachmentListControl) findViewById(R.id.attachmentListControl);
                    // The attachment list is cleared before filling, so a reload on resume does
                    // not duplicate entries.
                    attachmentList.clearAttachments();
                    attachmentList.addAttachments(App.DB.getAttachmentInfos(2, cData.getLong(0)));
                    BaseActivity.updateAllFonts(attachmentList);
                }
                else
                {
                    // The record was not found - it may have been deleted
                    sCategory = getIntent().getStringExtra("extraCategory");
                    if (sCategory == null)
                        sCategory = "";
                    Log.d(TAG, "loadEvent() failed to find internal record id (" + this.m_lRecordID + ")");
                    // A missing row ends the screen with RESULT_CANCELED.
                    m_iResultCode = Activity.RESULT_CANCELED;
                    finish();
                }
                
                // Only the event cursor fetched here is closed; in template mode cData is the
                // caller's cursor, which loadRecord closes.
                if ((m_bIsTemplate == false) && (m_bLoadingFromTemplate == false))
                    cData.close();
            }
            
        } else {
            // New event: defaults are built from the intent, the preferences and the current time.
            long    lFromJulianDay= 0;
            Calendar caldt      = Calendar.getInstance();
            Calendar calTime    = Calendar.getInstance();
            Intent intent = getIntent();
            if (intent != null)
                bAllday     = intent.getBooleanExtra(INTENTEXTRA_ALLDAY, false);
            // Add the new record based on the current date and time, round both values to 15 minute
            // intervals to keep things nice.
            if ((mSourceDisplayDay_mSec > 0) && (intent != null))
            {
                // EXTRA_STARTTIME only supplies the time of day; the day comes from displayDay.
                // Without the extra the current time is used.
                long lStartTime = getIntent().getLongExtra(EXTRA_STARTTIME, -1);
                if (lStartTime >= 0)
                    calTime.setTimeInMillis(lStartTime);
                
                // m_bAllday is set before the box so onCheckedChanged does not undo the busy
                // status chosen next: 0 for all-day, 2 otherwise.
                m_bAllday = bAllday;
                mAllDay_CheckBox.setChecked(bAllday);
                if (m_bAllday)
                    Utility.SetSpinnerItemLong(m_cSpinnerBusyStatus, 0L);
                else
                    Utility.SetSpinnerItemLong(m_cSpinnerBusyStatus, 2L);
                
                if (bAllday == true)
                {
                    // For all-day, the time is first passed through makeAlldayUTC.
                    calTime.setTimeInMillis(makeAlldayUTC(calTime.getTimeInMillis()));
                    caldt.setTimeInMillis(calTime.getTimeInMillis());        
                }
                // The day comes from displayDay; for timed events only the hour and minute are
                // taken from calTime.
                lFromJulianDay = mSourceDisplayDay_mSec;
                caldt.setTimeInMillis(lFromJulianDay);
                if (bAllday == false)
                {
                    caldt.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY));
                    caldt.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE));
                    // Example: a request at 23:10 becomes 08:00 on the next day.
                    if (caldt.get(Calendar.HOUR_OF_DAY) >= 23)
                    {
                        // At the end of the day, move it to 8:00am the next day
                        caldt.set(Calendar.HOUR_OF_DAY, 8);
                        caldt.set(Calendar.MINUTE, 0);
                        caldt.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }
            }
            // Seconds and milliseconds are zeroed so the rounding below only deals with minutes.
            caldt.set(Calendar.SECOND, 0);
            caldt.set(Calendar.MILLISECOND, 0);
            
            verifyRRuleTZ();    // call this after m_bAllday is loaded
            
            // Round time to 15 minute blocks
            int iMinutes = caldt.get(Calendar.MINUTE) % 15;
            // Example: minute 7 leaves a remainder of 7, so 8 is added and the time becomes :15;
            // minute 52 also leaves 7 and rolls into the next hour at :00. Minutes already on a
            // quarter stay.
            if (iMinutes != 0)
                caldt.add(Calendar.MINUTE, 15 - iMinutes);
            
            mStartDate = caldt.getTime();
            updateStartDateTime();
            // defaultDuration is in minutes; the default 60 becomes 3,600,000 ms.
            long lDuration = App.getPrefLong("defaultDuration", 60);
            lDuration *= 60 * 1000;
            mEndDate = new Date(mStartDate.getTime() + lDuration);
            updateEndDateTime();
            
            if (intent != null)
                sCategory = intent.getStringExtra("extraCategory");
            // Category falls back from the extra to the defaultCategoryCalendar preference, where
            // '-' means none.
            if ((sCategory == null) || (sCategory.length() == 0))
                sCategory = App.getPrefStr("defaultCategoryCalendar", "");
            if ((sCategory == null) || sCategory.equalsIgnoreCase("-"))
                sCategory = "";
            
            // Link in contacts if they were passed in.
            if (intent != null)
                addLinks(intent.getStringExtra("extraMultiContactIds"), intent.getStringExtra("extraMultiContactNames"));
            
            // Set the default all day alarm time
            long lDefaultMinutes = App.getPrefLong("alarmAlldayDefault", -1);
            
            // Example: alarmAlldayDefault of 480 puts the alarm at 08:00 on the start day. The
            // alarm is switched off when that moment has already passed while the start has not.
            if (lDefaultMinutes != -1)
            {
                m_bAlarmDateTimeSet = true;
                m_calAlarmTime.setTime(mStartDate);
                m_calAlarmTime.set(Calendar.HOUR_OF_DAY, 0);
                m_calAlarmTime.set(Calendar.MINUTE, 0);
                m_calAlarmTime.set(Calendar.SECOND, 0);
                m_calAlarmTime.set(Calendar.MILLISECOND, 0);
                m_calAlarmTime.add(Calendar.MINUTE, (int) lDefaultMinutes);
                
                if ((m_calAlarmTime.getTimeInMillis() < System.currentTimeMillis()) && (mStartDate.getTime() >= System.currentTimeMillis()))
                    m_bAlarmDateTimeSet = false;
            } else {
                m_bAlarmDateTimeSet = false;
            }
            
            // Extras
            if (intent != null)
            {
                if (intent.getBooleanExtra("extraPrivate", false) == true)
                {
                    m_checkPrivate.setChecked(true);
                }
                
                if (intent.hasExtra("extraNote"))
                    mNoteEditText.setText(intent.getStringExtra("extraNote"));
                if (intent.hasExtra(Intent.EXTRA_SUBJECT))
                    mSubjectEditText.setText(intent.getStringExtra(Intent.EXTRA_SUBJECT));
            }
            
            final long lOneHour = 60 * 60 * 1000;
            long       lAlarmMins = App.getPrefLong("alarmDefault", -1);
            // The default timed alarm is dropped when the start lies more than 15 minutes in the
            // past and start minus the alarm minutes is past too. Example: start 10:00, now 10:30,
            // default 15: 10:15 and 09:45 are both before 10:30, so no alarm.
            if ((lAlarmMins != -1) && ((mStartDate.getTime() + (lOneHour / 4)) < System.currentTimeMillis())) {
                if ((mStartDate.getTime() - (lAlarmMins * 60 * 1000)) < System.currentTimeMillis())
                    lAlarmMins = -1;
            }
            // The alarm tone button shows the default sound, as m_uriAlarmSound is still unset for
            // a new event.
            setAlarmMins(lAlarmMins);
            
            // Set the default alarm sound
            m_cButtonAlarmTone.setText(getAlarmText(m_uriAlarmSound));
            
            // Set the alarm date/time
            ((CheckBox) findViewById(R.id.event_alarm_datetime_set)).setChecked(m_bAlarmDateTimeSet);
            
            // For a new event the local-time default comes from the event zone.
            bUsePhoneLocalTime = App.usePhoneLocalTime(m_sEventTZ);
            
            // Import a K9 email, needs to be after the mStartDate, mNoteEditText, and mSubjectEdit text
            // get set
            if ((intent != null) && (intent.hasExtra("extraK9EmailFile") == true))
                loadK9Email(intent.getStringExtra("extraK9EmailFile"));
            
            // Show the recurrence controls for the selected type
            showRecurrence((int) m_cRecurrenceTypes[m_cSpinnerRecurrenceType.getSelectedItemPosition()].m_lID);
        }
        
        // Runs for both branches; it fills any empty zone ids and posts a spinner update for the
        // event zone.
        verifyRRuleTZ();    // call this after m_bAllday is loaded
        
        updateCategory(sCategory);
        // verifyEditType may open the recurring prompt, and then the screen waits for a choice
        // that sets the type and reloads.
        verifyEditType();
        // A single occurrence and a custom rule get no recurrence controls.
        if ((m_iEditType == EDITTYPE_INSTANCE) || (m_bIsCustomRecurring == true))
            findViewById(R.id.LinearLayoutRecurring).setVisibility(View.GONE);
        
        setAlarmMode((m_bAllday == false) ? ALARM_MODE_MINUTES : ALARM_MODE_DATETIME);

        if (bUsePhoneLocalTime)
            findViewById(R.id.textViewTimeZoneWillNotShift).setVisibility(View.VISIBLE);
        
        // The baseline is set before the checkbox, so if setChecked fires onLocalTimeCheckChanged
        // the change is not counted as a user change.
        m_bOldLocalTime = bUsePhoneLocalTime;
        m_checkLocalTime.setChecked(bUsePhoneLocalTime);
    }
    
    @Override
    protected void loadRecord()
    {
        super.loadRecord();
        Cursor oCursor      = null;
        
        // Reset on every load; only later toggles of the local-time box mark it as changed.
        m_bLocalTimeChanged = false;
        
        try
        {            
            // Before loading, the alarm moment is put on 12:00 of its current day.
            Log.d(TAG, "loadEvent() (ID = " + this.m_lRecordID + ")");

            // Default the alarm time to noon
            m_calAlarmTime.set(Calendar.HOUR_OF_DAY, 12);
            m_calAlarmTime.set(Calendar.MINUTE, 0);
            m_calAlarmTime.set(Calendar.SECOND, 0);
            m_calAlarmTime.set(Calendar.MILLISECOND, 0);
            
            // Load the record
            if ((m_lRecordID > 0) && (App.DB != null))
            {
                // Three sources: a stored template (turned into event fields by templateToEvent),
                // an event being turned into a template when m_lTemplateFromID is set, or the
                // occurrence row for a normal edit.
                Cursor oTemplate = null;
                
                if (m_bIsTemplate)
                {    
                    if (m_lTemplateFromID == 0)
                    {
                        // We are loading the record template
                        oTemplate = App.DB.getTemplate(m_lRecordID);
                        if ((oTemplate != null) && (oTemplate.moveToFirst() == true))
                            oCursor = App.DB.templateToEvent(oTemplate);
                    } else {
                        // Get the event that we want to make a template from
                        Cursor oEvent = App.DB.getEvent(App.DB.getEventIdFromInternalEventId(m_lRecordID));
                        
                        if (oEvent != null)
                        {
                            if (oEvent.moveToFirst() == true)
                            {
                                // The event is converted to template values whose data entry holds
                                // JSON; that JSON is turned back into values and then into a
                                // cursor over the event fields from getFields(getRecordType()).
                                ContentValues vals = App.DB.eventToTemplate(ClSqlDatabase.cursorToContentValues(oEvent));
                                vals = ClSqlDatabase.JSONtoContentValues(vals.getAsString("data"));
                                oCursor = ClSqlDatabase.contentValuesToCursor(ClSqlDatabase.getFields(getRecordType()), vals);
                            }
                            
                            oEvent.close();
                        }

                    }
                    
                    // Templates are always edited as a whole series.
                    m_iEditType = EDITTYPE_ALLINSTANCES;
                    
                } else {
                    // We are loading the record
                    oCursor = App.DB.getInternalEvent(m_lRecordID);
                }
                
                // cursorToUI runs only when the cursor has a row; an id with no row leaves the
                // screen as it is.
                if (oCursor != null)
                {
                    if (oCursor.moveToFirst() == true)
                    {
                        cursorToUI(oCursor);
                    }
                    oCursor.close();
                    
                    if (m_bIsTemplate == true)
                    {
                        if (oTemplate != null)
                        {
                            // The template name comes from the template cursor, which is still
                            // open here and closed just after.
                            EditText editTemplateName = (EditText) findViewById(R.id.editTextTemplateName);
                            editTemplateName.setText(oTemplate.getString(1));
                        }
                    }
                }
                
                if (oTemplate != null)
                    oTemplate.close();
                
            } else
                cursorToUI(null);
        }
        catch(Exception e)
        {
            // Any failure while loading is logged and the screen keeps whatever had been filled.
            Log.e(TAG, "loadEvent failed", e);
        }
        
        if (m_lRecordID > 0)
            Log.d(TAG, "loadRecord() " + mSubjectEditText.getText());
        else
            Log.d(TAG, "loadRecord() [new record]");
    }

    /**
     * Refreshes the start buttons and keeps two recurrence controls in step with the start: the
     * weekly day selection and the week-of-month spinner.
     */
    private void updateStartDateTime() {
        Calendar caltemp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar calnew  = Calendar.getInstance();
        
        String sTempDate;
        
    	if (mAllDay_CheckBox.isChecked() == true)
    	{
            // All day dates at midnight UTC are shown in UTC so the same day shows regardless of timezone.
    	    caltemp.setTime(mStartDate);
    	    if ((caltemp.get(Calendar.HOUR_OF_DAY) == 0) && (caltemp.get(Calendar.MINUTE) == 0))
    	        sTempDate = mEventDateFormatUTC.format(mStartDate);
    	    else
                sTempDate = mEventDateFormat.format(mStartDate);
            
    	} else {
            sTempDate = mEventDateFormat.format(mStartDate);
    	}
        // In template mode the date button is hidden and left untouched.
        if (mStartDate_Button != null && !m_bIsTemplate)
    	{
        	mStartDate_Button.setText(sTempDate);
    	}
        
    	sTempDate = mEventTimeFormat.format(mStartDate);        
        if (mStartTime_Button != null)
        {     
            mStartTime_Button.setText(sTempDate);
        }
    	
    	// If the start's weekday is not among the checked days, every day is cleared and
    	// updateDayOfWeek checks the start's day, so the weekly selection includes the start.
    	if (this.m_cRecurrenceDaysOfWeek != null)
    	{
    	    Calendar calStartDate = Calendar.getInstance();
    	    calStartDate.setTime(mStartDate);
    	    int iDayOfWeek = RecurringHelper.convertCalendarDayOfWeek(calStartDate.get(Calendar.DAY_OF_WEEK));
    	    boolean bFound = false;
    	    int iCount = m_cRecurrenceDaysOfWeek.length;
    	    
    	    // Check whether the day of the start date is already selected
    	    for(int iIndex = 0; iIndex < iCount; iIndex ++)
    	    {
    	        if (m_cRecurrenceDaysOfWeek[iIndex].m_bChecked)
    	        {
    	            if (m_cRecurrenceDaysOfWeek[iIndex].m_lID == iDayOfWeek)
    	                bFound = true;
    	        }
    	    }
    	    
    	    if (bFound == false)
    	    {
    	        // Clear the selection and use the day of the start date
    	        for(int iIndex = 0; iIndex < iCount; iIndex ++)
    	        {
    	            m_cRecurrenceDaysOfWeek[iIndex].m_bActive = false;
                    m_cRecurrenceDaysOfWeek[iIndex].m_bChecked = false;
    	        }
    	        
    	        updateDayOfWeek();
    	    }
    	}
    	
        // Set the week number drop down to the week in the month that
        // is active so that it looks correct when they open it.
    	calnew.setTime(mStartDate);
        int iDayOfMonth = calnew.get(Calendar.DAY_OF_MONTH);
        int iYear = calnew.get(Calendar.YEAR);
        int iMonth = calnew.get(Calendar.MONTH);
        int iDayOfWeek = calnew.get(Calendar.DAY_OF_WEEK);
        int iWeekInstance = RecurringHelper.getWeekInstanceInMonth(iDayOfMonth);
        int iWeekInstanceMax = RecurringHelper.getWeekInstanceMaxInMonth(iYear, iMonth, iDayOfWeek);
        
        // A result of 5 from getWeekInstanceInMonth maps to -1, the id of the 'last' entry in
        // getRecurrenceWeekNumbers.
        if (iWeekInstance == 5)
                iWeekInstance = -1;     // Last
        
        // The spinner's current id is read so that a 'last' choice can be kept below.
        int iCurrentSelection = (int) ((Utility.SpinnerItem) m_cSpinnerRecurrenceWeekNumber.getSelectedItem()).m_lId;
        
        int iCount = m_cSpinnerRecurrenceWeekNumber.getCount();
        for(int iIndex = 0; iIndex < iCount; iIndex ++)
        {
            if (((Utility.SpinnerItem) m_cSpinnerRecurrenceWeekNumber.getItemAtPosition(iIndex)).m_lId == iWeekInstance)
            {
                // The spinner moves to the start's week, except that a 'last' selection is kept
                // when the week equals the value from getWeekInstanceMaxInMonth.
                if ((iCurrentSelection != -1) || (iWeekInstanceMax != iWeekInstance))
                    m_cSpinnerRecurrenceWeekNumber.setSelection(iIndex);
                break;
            }
        }
    }
    
    private void updateEndDateTime() {
        String sTempDate;

        Calendar caltemp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        
    	if (mAllDay_CheckBox.isChecked() == true)
    	{
            // All day dates at midnight UTC are shown in UTC so the same day shows regardless of timezone.
    	    caltemp.setTime(mEndDate);
    	    // An all-day end at 00:00 or 01:00 UTC is formatted in UTC; any other time uses the
    	    // device zone.
    	    if (((caltemp.get(Calendar.HOUR_OF_DAY) == 0) && (caltemp.get(Calendar.MINUTE) == 0)) || ((caltemp.get(Calendar.HOUR_OF_DAY) == 1) && (caltemp.get(Calendar.MINUTE) == 0)))
    	        sTempDate = mEventDateFormatUTC.format(mEndDate);
    	    else
                sTempDate = mEventDateFormat.format(mEndDate);
            
    	} else
            sTempDate = mEventDateFormat.format(mEndDate);
        
        if (mEndDate_Button != null && !m_bIsTemplate)
        {
        	mEndDate_Button.setText(sTempDate);
        }

        sTempDate = mEventTimeFormat.format(mEndDate);
        if (mEndTime_Button != null)
        {     
        	mEndTime_Button.setText(sTempDate);
        }
    }

    @Override
    protected ContentValues recordToContentValues()
    {
        // Builds the column values from the controls; if anything throws partway through, the
        // values gathered so far are returned.
        ContentValues   vals    = new ContentValues();
    
        try
        {
            String sSubject = mSubjectEditText.getText().toString();
            String sNote    = mNoteEditText.getText().toString();
            String sLocation= mLocationEditText.getText().toString();
            boolean bAllday = mAllDay_CheckBox.isChecked();
            boolean bPrivate= m_checkPrivate.isChecked();
            long    lPrivate= bPrivate?1:0;
            
            vals.put("subject", sSubject);
            vals.put("note", sNote);
            vals.put("location", sLocation);
            // The first category goes to clxcategory and the normalised list to multiCategory.
            vals.put("clxcategory", CL_Tables.Categories.getFirstCategory(m_sCategories));    // First Category
            vals.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(m_sCategories)); // Multicategory
            // modifiedHH is set to now on each call, including the call onSave makes only to read
            // the subject.
            vals.put("modifiedHH", System.currentTimeMillis());
            vals.put("private", lPrivate);
            vals.put("recordType", (short) 2);
            vals.put("multiContactIds", getLinkIds());
            vals.put("multiContactNames", getLinkNames());
            // originalInstanceDate is written only when one instance is being saved and its
            // original start is known.
            if ((m_lOriginalInstanceDate != 0) && (m_iEditType == EDITTYPE_INSTANCE))
                vals.put("originalInstanceDate", m_lOriginalInstanceDate);
            
            long            lEndTimeStamp, lStartTimeStamp;
            lStartTimeStamp = mStartDate.getTime();
            lEndTimeStamp   = mEndDate.getTime();
            
            if (bAllday)
            {
                vals.put("allDay", 1);
                // Shift the local dates to UTC keeping the same day and time
                lStartTimeStamp = ClSqlDatabase.changeTimeZoneAndKeepTime(lStartTimeStamp, TimeZone.getDefault().getID(), "UTC");
                lEndTimeStamp   = ClSqlDatabase.changeTimeZoneAndKeepTime(lEndTimeStamp, TimeZone.getDefault().getID(), "UTC");

                // At this point we are using the UTC date for the all day event
                lStartTimeStamp = Utility.verifyUntimedDateInUTC(lStartTimeStamp);
                lEndTimeStamp = Utility.verifyUntimedDateInUTC(lEndTimeStamp);
                bAllday = true;
            } else {
                vals.put("allDay", 0);
            }
            
            // Timed values are passed through changeTimeZoneAndKeepTime with the device zone as
            // source and m_sEventTZ as target before being stored as the UTC columns.
            if (bAllday == false)
            {
                lStartTimeStamp = ClSqlDatabase.changeTimeZoneAndKeepTime(lStartTimeStamp, TimeZone.getDefault().getID(), m_sEventTZ);
                lEndTimeStamp   = ClSqlDatabase.changeTimeZoneAndKeepTime(lEndTimeStamp, TimeZone.getDefault().getID(), m_sEventTZ);
            }
            
            Log.d(TAG, "saveRecord() " + sSubject + " (" + ClxSimpleDateFormat.formatCL(getContext(), lStartTimeStamp) + ") [" + mMasterId + "]");
            
            vals.put("startTimestampUTC", lStartTimeStamp);
            vals.put("endTimestampUTC", lEndTimeStamp);
            
            // Empty zone ids are filled before they are written.
            verifyRRuleTZ();
            
            if (bAllday)
            {
                vals.put("startTimestampLocal", lStartTimeStamp);
                vals.put("endTimestampLocal", lEndTimeStamp);
                vals.put("eventTZ", m_sEventTZ);
                vals.put("rruleTZ", m_sRRuleTZ);
            } else {
                // Example: with the device zone at UTC-5 for that instant, getOffset returns
                // -18,000,000, so the local columns sit five hours below the UTC ones. All-day
                // values are stored unshifted.
                vals.put("startTimestampLocal", lStartTimeStamp + TimeZone.getDefault().getOffset(lStartTimeStamp));
                vals.put("endTimestampLocal", lEndTimeStamp + TimeZone.getDefault().getOffset(lEndTimeStamp));
                vals.put("eventTZ", m_sEventTZ);
                vals.put("rruleTZ", m_sRRuleTZ);
            }
            // eventTZInfo is built from the event zone by getTimeZoneInfo.
            vals.put("eventTZInfo", CL_Tables.Events.getTimeZoneInfo(getContext(), TimeZone.getTimeZone(m_sEventTZ)));
            vals.put("completed", m_checkCompleted.isChecked() ? 1 : 0);
            // The busy status id of the selected spinner entry is stored.
            vals.put("busyStatus", ((Utility.SpinnerItem) m_cSpinnerBusyStatus.getSelectedItem()).m_lId);
            
            long lAlarmMins = -1;       
            
            if (bAllday == true)
            {
                // If the alarm time was set, then calculate how many minutes prior to the start
                // of the event this is.
    	        if (this.m_bAlarmDateTimeSet)
                {
                    Calendar caltemp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    Calendar calStart= Calendar.getInstance();
                    
                    caltemp.setTimeInMillis(lStartTimeStamp);
                    calStart.set(Calendar.YEAR, caltemp.get(Calendar.YEAR));
                    calStart.set(Calendar.MONTH, caltemp.get(Calendar.MONTH));
                    calStart.set(Calendar.DAY_OF_MONTH, caltemp.get(Calendar.DAY_OF_MONTH));
                    calStart.set(Calendar.HOUR_OF_DAY, 0);
                    calStart.set(Calendar.MINUTE, 0);
                    calStart.set(Calendar.SECOND, 0);
                    calStart.set(Calendar.MILLISECOND, 0);
                    
                    // Minutes before local midnight of the start's UTC day; an alarm after
                    // midnight gives a negative count. Example: 20:00 the day before gives 240,
                    // 08:00 on the day gives -480, the inverse of the step in cursorToUI.
                    long lMillis = calStart.getTimeInMillis() - m_calAlarmTime.getTimeInMillis();
                    lAlarmMins  = lMillis / 60000;
                }
                
            } else {
                // The spinner selection overrides getAlarmMins when an entry is selected; both
                // read the same option list.
                lAlarmMins = getAlarmMins();
                int iAlarmMenuIndex = mAlarmsPopUpMenu.getSelectedItemPosition();
                if (iAlarmMenuIndex > -1)
                    lAlarmMins = mAlarmOptions.get(iAlarmMenuIndex).Minutes;
                // The "custom" entry is only a marker, so the value chosen before it is saved
                if (lAlarmMins == -2)
                    lAlarmMins = (m_lLastAlarmMins != -2) ? m_lLastAlarmMins : -1;
            }
            vals.put("alarmMins", lAlarmMins);
            
            // Snooze state is cleared on every save.
            vals.put("lastSnooze", 0);
            vals.put("lastSnoozeTime", 0);
            vals.put("alarmTone", (m_uriAlarmSound != null) ? m_uriAlarmSound.toString() : "");
            
            // A custom rule writes no rule, exception or custom-date columns, leaving the stored
            // ones as they are. Saving one instance writes none either and clears the working rule
            // fields.
            if (m_bIsCustomRecurring == false)
            {
                if (m_iEditType == EDITTYPE_INSTANCE)
                {
                    mRRule      = null;
                    mExceptionsStr = null;
                    mCustomDatesStr = null;
                } else {
                    // calculateRRule gives an empty string when no recurrence is chosen, and that
                    // empty string is what gets stored.
                    mRRule          = calculateRRule();
                    vals.put("rrule", mRRule);
                    vals.put("exceptionDates", mExceptionsStr);
                    vals.put("customDates", mCustomDatesStr);
                }
            }
            
            // Local time: 1 = automatic on, 2 = automatic off, 3 = manual on, 4 = manual off
            if (App.usePhoneLocalTimeHomeTZOnly() == true)
            {
                // Only in home-zone-only mode is the localTime column written.
                if (m_bLocalTimeAutomatic == true)
                    vals.put("localTime", m_checkLocalTime.isChecked() ? 1 : 2);
                else
                    vals.put("localTime", m_checkLocalTime.isChecked() ? 3 : 4);
            } // Otherwise we leave the table value unchanged
            
            // Location fields come from m_cLocation, so address details picked earlier are saved
            // along with the coordinates.
            vals.put("locLat", m_cLocation.Latitude);
            vals.put("locLong", m_cLocation.Longitude);
            vals.put("locCompany", m_cLocation.Company);
            vals.put("locStreet", m_cLocation.Street);
            vals.put("locCity", m_cLocation.City);
            vals.put("locState", m_cLocation.State);
            vals.put("locZip", m_cLocation.Zip);
            vals.put("locCountry", m_cLocation.Country);
            vals.put("locMapFile", m_cLocation.MapFile);
            vals.put("locMapFileOther", m_cLocation.MapFileOther);
            vals.put("locMapType", m_cLocation.MapType);
        }
        catch(Exception e)
        {
            Log.e(TAG, "recordToContentValues()", e);            
        }
        
        return(vals);
    }
    
    @Override
    public boolean saveRecord()
    {
        // The base class's save runs before any of this method's checks.
        super.saveRecord();
        
        long    lID;
        int     iResult = 0;
        long    lStartTimeStamp = 0;
        long    lEndTimeStamp = 0;
        long    lOriginalParentID = 0;
        
        // Nothing is written when the screen was cancelled or m_iResultCode is -10; the method
        // still returns true.
        if ((m_iResultCode != Activity.RESULT_CANCELED) && (m_iResultCode != -10))
        {
            // Returns false only here and when the rule fails validateRecurringPattern; other
            // failures are logged and still return true.
            if (App.DB == null)
                return(false);
            try
            {
                ContentValues vals;
                
                boolean bAllday     = false;
                boolean bPrivate    = false;
                String  sSubject    = null;
                String  sNote       = null;
                String  sLocation   = null;
                
                // All later steps read their values back out of this one ContentValues.
                vals = recordToContentValues();
                lStartTimeStamp = vals.getAsLong("startTimestampUTC");
                lEndTimeStamp = vals.getAsLong("endTimestampUTC");
                
                bAllday = vals.getAsLong("allDay") == 1;
                bPrivate = vals.getAsLong("private") == 1;
                sSubject = vals.getAsString("subject");
                sNote = vals.getAsString("note");
                sLocation = vals.getAsString("location");
    	        // syncPrivate other than 0 allows private events to be synced.
    	        boolean bAllowPrivate = (App.getPrefLong("syncPrivate", 1) != 0) ? true : false;
    	        
    	        // Verify the recurring string
    	        if (validateRecurringPattern(mRRule, lStartTimeStamp, lEndTimeStamp, bAllday) == false)
    	        {
                    // A rule whose interval is shorter than one event's length is refused with an
                    // alert and nothing is saved.
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
                    builder1.setTitle(R.string.app_name);
                    builder1.setMessage(R.string.duration_too_long);
    
                    builder1.setPositiveButton(R.string.ok, null);
                    builder1.show();
                    return(false);
    	        }
                
                // Ids are set up by edit type before writing. The first edit of one occurrence
                // becomes a new exception row: the occurrence id is kept in lID, the series id
                // becomes parentId, both ids go to -1 so the insert branch runs, and
                // deleteEventInstance drops that occurrence from the series.
                if ((m_iEditType == EDITTYPE_INSTANCE) && (m_lParentId == 0))
                {
                    // Creating instance
                    lID = m_lRecordID;
                    m_lParentId = mMasterId;                    
                    m_lRecordID = -1;
                    mMasterId = -1;
                    vals.put("parentId", m_lParentId);
                    App.DB.deleteEventInstance(m_lParentId, m_lOriginalInstanceDate, m_lOriginalInstanceDate);
                    Log.d(TAG, "Creating recurring instance record (StartTime = " + ClxSimpleDateFormat.formatCL(getContext(), lStartTimeStamp) + ")(OriginalDate = " + ClxSimpleDateFormat.formatCL(getContext(), m_lOriginalInstanceDate) + ") (ParentId = " + m_lParentId + ")");
                } else if (m_iEditType == EDITTYPE_FUTUREINSTANCES)
                {
                    // Creating future instances
                    lID = m_lRecordID;
                    // A future-instance edit inserts a new series; the old series id is kept for
                    // the cut-off and for moving its exception rows after the insert.
                    lOriginalParentID = mMasterId;
                    m_lRecordID = -1;
                    mMasterId = -1;
                } else if (m_iEditType == EDITTYPE_INSTANCE && (m_lParentId != 0))
                {
                    // Updating instance
                    lID = 0;
                    // An existing exception row is updated in place like a plain event.
                    Log.d(TAG, "Updating recurring instance record (StartTime = " + ClxSimpleDateFormat.formatCL(getContext(), lStartTimeStamp) + ")(OriginalDate = " + ClxSimpleDateFormat.formatCL(getContext(), m_lOriginalInstanceDate) + ") (ParentId = " + m_lParentId + ") (Id = " + m_lRecordID + ")");
                } else {
                  // Updating master event
                  lID = 0;
                }
                
                // An insert needs text in the subject, note or location; a template can also be
                // saved with only a name.
                boolean bHasContent = ((sNote != null) && (sNote.length() > 0)) || ((sSubject != null) && (sSubject.length() > 0)) || ((sLocation != null) && (sLocation.length() > 0));
                
                // Save the values to the database.
                if (m_bIsTemplate)
                {
                    vals = App.DB.eventToTemplate(vals);
                    vals.put("name", ((EditText) findViewById(R.id.editTextTemplateName)).getText().toString());
                    vals.put("modifiedHH", System.currentTimeMillis());
                    
                    if ((bHasContent == true) || (vals.getAsString("name").length() > 0))
                    {
                        // A template started from an event (m_lTemplateFromID set) is inserted as
                        // a new template rather than updating one.
                        if ((m_lRecordID > 0) && (m_lTemplateFromID == 0))
                            App.DB.updateTemplate(m_lRecordID, vals);
                        else
                            m_lRecordID = App.DB.insertTemplate(vals);
                    }
                } else {
                    AttachmentListControl attachmentList = (AttachmentListControl) findViewById(R.id.attachmentListControl);
                    
                    // Updates need both an occurrence id and an event id; with m_lRecordID set but
                    // mMasterId not positive nothing is written.
                    if (m_lRecordID > 0)
                    {
                        if (mMasterId > 0)
                        {
                            boolean bChangedAttachments = App.DB.updateAttachmentsForRecord(2, mMasterId, attachmentList.getAttachments());
                            Uri uriEvent = ContentUris.withAppendedId(CL_Tables.Events.CONTENT_URI, mMasterId);
                            
                            // The row is written only when isEventChanged reports a change or the
                            // attachments changed; otherwise iResult stays 0 and no sync or
                            // notification runs.
                            if ((App.DB.isEventChanged(vals, mMasterId) == true) || (bChangedAttachments == true))
                            {
                                Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
                                // firstInstanceDate and lastInstanceDate are zeroed on every
                                // insert and update.
                                vals.put("firstInstanceDate", 0);
                                vals.put("lastInstanceDate", 0);
                                iResult = App.DB.update(uriEvent, vals, null, null);
                                updateLinkedContactsHasHistory();
                                if (iResult > 0)
                                {
                                    // Replace all occurrences of this event in the internal table
                                	App.DB.deleteInternalEvent_Master(mMasterId);
                                    // Occurrence rows are rebuilt from the new start and end, then
                                    // m_lRecordID points at the row with the saved start, or any
                                    // row of the event when none matches.
                                    App.DB.addInternalEvent(mMasterId, lStartTimeStamp, lEndTimeStamp);
                                    
                                    // Set the m_lRecordID to the new internal event record that matches this start date
                                    m_lRecordID = App.DB.getInternalEventIDFromEventDate(mMasterId, lStartTimeStamp);
                                    if (m_lRecordID <= 0)
                                        m_lRecordID = App.DB.getInternalEventId(mMasterId);
                                    App.DB.updateContactNextAction(vals.getAsString("multiContactIds"));
                                }
                                
                                // syncRecordToAndroidDB runs only for a category that
                                // isCategorySyncable accepts, and for private events only when
                                // syncPrivate allows it.
                                if (App.DB.isCategorySyncable(m_sCategories, 2) && ((bAllowPrivate == true) || (bPrivate == false)))
                                {
                                    new CalendarSync(getContext(), null).syncRecordToAndroidDB(mMasterId, m_lAndroidId);
                                }
                                
                                onUserChangedRecord(2, mMasterId);
                            } else {
                                // No change to record so result is 0
                                iResult = 0;
                            }
                        }
                    } else if (bHasContent)
                    {
                        vals.put("firstInstanceDate", 0);
                        vals.put("lastInstanceDate", 0);
                        Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
                        
                        long lInsertId = App.DB.insert(CL_Tables.Events.CONTENT_URI, vals);
                        // Only a non-negative insert id counts as success; it becomes the new
                        // mMasterId.
                        if (lInsertId >= 0)
                        {
                            mMasterId = lInsertId;
                            updateLinkedContactsHasHistory();
                            
                            // Insert all of the attachments for this event
                            App.DB.updateAttachmentsForRecord(2, mMasterId, attachmentList.getAttachments());
                            
                            // The old occurrence row is removed except for a future-instance
                            // split, where the old series is cut by deleteEventRecurringFuture
                            // further down.
                            if (m_iEditType != EDITTYPE_FUTUREINSTANCES)
                            {
                                App.DB.deleteInternalEvent(lID);
                            }
                            App.DB.addInternalEvent(mMasterId, lStartTimeStamp, lEndTimeStamp);
                            App.DB.updateContactNextAction(vals.getAsString("multiContactIds"));
                            
                            if (App.DB.isCategorySyncable(m_sCategories, 2) && ((bAllowPrivate == true) || (bPrivate == false)))
                            {
                                new CalendarSync(getContext(), null).syncRecordToAndroidDB(lInsertId, 0);
                            }
                            
                            onUserAddedRecord(2, mMasterId);
                            iResult = 1;
                        }
                    }
                }
                        
                // Occurrence rows for the new dates are built and the id of the row starting at
                // the saved start is read back into m_lRecordID, which saveResult and the alarm
                // lookup below use.
                if (m_bIsTemplate == false)
                {
                    // Look up the internal record id of the saved event
                    Cursor  c;
                    
                    String[] sParams = new String[2];
                    
                    sParams[0] = Long.toString(mMasterId);
                    sParams[1] = Long.toString(lStartTimeStamp);
                    String[] saFields   = {"_id"};
                   
                    App.DB.buildInternalTable(lStartTimeStamp, lEndTimeStamp);
                    c = App.DB.getInternalEvents(saFields, "master_id=? AND startUTC=?", sParams, null);
                    
                    if (c != null) {
                        if (c.moveToFirst() == true)
                            this.m_lRecordID = c.getLong(0);
                        c.close();
                    }
                    Log.d(TAG, "saveRecord() - New id: " + mMasterId + ", New internal id: " + m_lRecordID);
                }

                if (m_iEditType == EDITTYPE_FUTUREINSTANCES)
                {
                    // Remove the future instances of the original event and move its
                    // exception records to the new event.
                    App.deleteEventRecurringFuture(lOriginalParentID, m_lOriginalStartDate, getContext());
                    
                    // vals is reused: cleared and filled with only parentId, to hand the old
                    // series' exception rows that start at or after the new start over to the new
                    // series.
                    vals.clear();
                    vals.put("parentId", mMasterId);
                    String[] sArgs = new String[2];
                    sArgs[0] = Long.toString(lOriginalParentID);
                    sArgs[1] = Long.toString(lStartTimeStamp);
                    App.DB.updateEvent("parentId=? AND startTimestampUTC>=?", sArgs, vals);
                }
                
                if (m_bIsTemplate == false)
                {
                    AlarmDatabase.logAlarm(TAG, "startSetNextAlarm() called (saved event)");
                    // After every non-template save attempt, even when nothing changed, the
                    // notification for this occurrence is dismissed and the next alarm is set
                    // again.
                    EventAlarm.dismissNotificationMgr(getContext(), (App.AlarmDB != null) ? App.AlarmDB.getAlarmIDByInternalEventID(m_lRecordID) : 0);
        	        DejaLink.startSetNextAlarm(getContext(), true, m_handler);
                }
                
                if (iResult > 0)
                {
                    // Widgets are refreshed only when a row was actually written.
                    WidgetTodaySmall.updateWidgets(getContext());
                }
            }
            catch(Exception e)
            {
                Log.e(TAG, "saveEvent failed", e);
            }
        }
        return(true);
    }

    /**
     * Reads the selected option's minutes; with nothing selected or on an error it returns 0, not
     * the -1 of the 'none' entry.
     */
    private long getAlarmMins()
    {
        long    lMins   = 0;
        
        try
        {
            int iAlarmMenuIndex = mAlarmsPopUpMenu.getSelectedItemPosition();
            if (iAlarmMenuIndex > -1)
                lMins = mAlarmOptions.get(iAlarmMenuIndex).Minutes;
        }
        catch(Exception e)
        {
            Log.e(TAG, "getAlarmMins()", e);
        }
        
        return(lMins);
    }
    
    /**
     * Selects the entry for a minute count, adding one first when none matches; errors are logged
     * and the selection stays.
     */
    private void setAlarmMins(long alarmMins)
    {
        try
        {
            int iIndex = alarmTimeToMenuIndex(alarmMins);
            
            if (mAlarmsPopUpMenu != null)
                mAlarmsPopUpMenu.setSelection(iIndex);
        }
        catch(Exception e)
        {
            Log.e(TAG, "setAlarmMins()", e);
        }
    }
    
    /**
     * Finds the option index for a minute count. Example: 15 walks -1, 0, 5, 10, 15 and returns 4;
     * -1 never enters the loop and returns 0; 20 stops at 30 without a match, so onCustomAlarm
     * appends a 20-minute entry and its index is returned.
     */
    private int alarmTimeToMenuIndex(long alarmtime) {
        
        int numOptions = mAlarmOptions.size();
        int j;
        long mins = mAlarmOptions.get(0).Minutes;
        
        // The scan stops as soon as the target is not above the last value read, which works
        // because the fixed entries after 'none' rise in order.
        for (j = 0; j < numOptions && alarmtime > mins; j++) {
            mins = mAlarmOptions.get(j).Minutes;
            if (mins == alarmtime) {
                break;
            }
        }
        
        // A miss appends an entry (or finds one appended earlier after the custom marker) and
        // searches the whole list for it.
        if (mins != alarmtime)
        {
            // Add a custom entry for this alarm time
            onCustomAlarm((int) alarmtime);
        
            numOptions = mAlarmOptions.size();
            for(int i = 0; i < numOptions; i ++)
            {
                if (mAlarmOptions.get(i).Minutes == alarmtime)
                    return i;
            }
        }
            
        return(j); 
    }
    
    @Override
    public boolean isTempRecord()
    {
        boolean bTemp = super.isTempRecord();
        // A vCal import is temporary even when the base class says otherwise.
        if (m_bIsVCal == true)
            bTemp = true;
        return(bTemp);
    }
    
    @Override
    public void onCancel()
    {
        try
        {
            m_iResultCode = Activity.RESULT_CANCELED;
            // A temporary event row is deleted on cancel, and temporary attachments are discarded
            // before the screen closes.
            if (isTempRecord() == true)
            {
                if (App.DB != null)
                    App.DB.deleteEvent(mMasterId);
            }

            AttachmentListControl attachmentList = (AttachmentListControl) findViewById(R.id.attachmentListControl);
            attachmentList.deleteTemporaryAttachments();
            
            finish();
        }
        catch(Exception e)
        {
            Log.e(TAG, "onCancel failed", e);
        }
    }
    
    @Override
    protected void onDelete()
    {
        super.onDelete();
        
        // A template is deleted only when it was not started from an event; in both cases the
        // screen closes without a prompt.
        if (m_bIsTemplate)
        {
            if (m_lTemplateFromID == 0)
                App.DB.deleteTemplate(m_lRecordID);
            finish();   // Go back to template list
            return;
        }
        
        try
        {
            // Only an existing event with both ids set can be deleted; the Yes button runs the
            // deletion that matches m_iEditType.
            if ((this.m_lRecordID >= 0) && (mMasterId > 0))
            {
                final String sSubject = m_sSubject;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setTitle(R.string.Delete);
                builder.setMessage(Utility.getString(getString(R.string.confirm_delete_item), sSubject));
                builder.setNegativeButton(R.string.No, null);
                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                		        // A plain record or a saved exception row is deleted directly, an
                		        // occurrence of a series is removed by its current start, all
                		        // instances delete the series, and future instances cut the series
                		        // at the original start.
                		        if (m_iEditType == EDITTYPE_RECORD)
                		        {
                		            // Delete the record
                		            App.deleteEvent(mMasterId, m_lRecordID, getContext());
                		        } else if (m_iEditType == EDITTYPE_INSTANCE)
                		        {
                		            if (m_lParentId != 0)
                		            {
                		                // Deleting an instance record
                		                App.deleteEvent(mMasterId, m_lRecordID, getContext());
                		            } else {
                	                    // Deleting an instance of the recurring event
                	                    App.deleteEventInstance(mMasterId, mStartDate.getTime(), getContext());
                		            }
                		        } else if (m_iEditType == EDITTYPE_ALLINSTANCES)
                		        {
                		            App.deleteEventRecurring(mMasterId, getContext());
                		        } else if (m_iEditType == EDITTYPE_FUTUREINSTANCES)
                		            App.deleteEventRecurringFuture(mMasterId, m_lOriginalStartDate, getContext());
                		        // Alarms are dismissed and set again after the deletion, as after
                		        // a save.
                		        AlarmDatabase.logAlarm(TAG, "startSetNextAlarm() called (deleted event)");
                		        EventAlarm.dismissNotificationMgr(getContext(), (App.AlarmDB != null) ? App.AlarmDB.getAlarmIDByInternalEventID(m_lRecordID) : 0);
                                DejaLink.startSetNextAlarm(getContext());
                		        // RESULT_DELETED marks the record as deleted, so saveRecord skips it.
                		        m_iResultCode = RESULT_DELETED;
                                onUserDeletedRecord(2, mMasterId);
                            	finish();
                            }
                           
                        });
                builder.show();
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "onDelete failed", e);
        }
    }

    @Override
    public long getAddDate()
    {
        // Returns 0 as the add date.
        return(0);
    }

    @Override
    protected int getRecordType()
    {
        // The same literal 2 appears as recordType and in the attachment, conflict-free notify and
        // change-notification calls in this class.
        return(2);
    }
    
    @Override
    protected boolean hasSaveAndSend()
    {
        // Enables the save-and-send action handled by onSaveAndSend.
        return(true);
    }

    @Override
    protected LocationPickerDialog.LocationInfo getLocationInfo(int id)
    {
        // The name is copied from the location box so text typed by hand reaches the picker.
        if ((m_cLocation != null) && (mLocationEditText != null))
        {
            // Take the location name from the edit box
            m_cLocation.Name = mLocationEditText.getText().toString();
        }
        
        return(m_cLocation);
    }
    
    @Override
    public void onLocationResult(int requestCode, boolean isSelected, LocationPickerDialog.LocationInfo info)
    {
        // A picked location replaces m_cLocation and its text fills the location box; a dismiss
        // without a pick changes nothing.
        if (isSelected)
        {
            m_cLocation = info;
            mLocationEditText.setText(info.getLocationText());
        }
    }
           
    /**
     * Handles the all-day checkbox: the time buttons, the time zone row, the busy status and the
     * alarm mode all follow the new state.
     */
    @Override
    public void onCheckedChanged(CompoundButton checkboxview, boolean checked)
    {
        Log.d(TAG, "onCheckedChanged() START");
        if (checkboxview != null)
        {
            try {
            	// verifyRRuleTZ(true) resets both zone ids from the new checkbox state, UTC when
            	// checked and the device zone when cleared, replacing any zone chosen in the
            	// spinner.
            	verifyRRuleTZ(true);
            
                if (checked == true)
                {
                    if (mStartTime_Button != null && mEndTime_Button != null)
                    {
                        mStartTime_Button.setVisibility(View.GONE);
                        mEndTime_Button.setVisibility(View.GONE);
                    }
                    
                    // Switching to all-day sets both dates to 12:00 in the device zone, passes
                    // them through verifyUntimedDateInUTC and refreshes the buttons.
                    if ((checked) && (this.mStartDate != null) && (this.mEndDate != null))
                    {
                        mStartDate.setHours(12);
                        mEndDate.setHours(12);
                        mStartDate.setTime(Utility.verifyUntimedDateInUTC(mStartDate.getTime()));
                        mEndDate.setTime(Utility.verifyUntimedDateInUTC(mEndDate.getTime()));
                        updateStartDateTime();
                        updateEndDateTime();
                    }
                    
                    // The busy status resets only on a real change of state: 0 for all-day and 2
                    // for timed, matching the BusyStatus ids.
                    if (m_bAllday != checked)
                        Utility.SetSpinnerItemLong(m_cSpinnerBusyStatus, 0L);
                    
                    findViewById(R.id.LinearLayoutTimeZone).setVisibility(View.GONE);
                } else {
                    if (mStartTime_Button != null && mEndTime_Button != null)
                    {
                        mStartTime_Button.setVisibility(View.VISIBLE);
                        mEndTime_Button.setVisibility(View.VISIBLE);
                    }
                    if (m_bAllday != checked)
                        Utility.SetSpinnerItemLong(m_cSpinnerBusyStatus, 2L);
                    findViewById(R.id.LinearLayoutTimeZone).setVisibility(View.VISIBLE);
                }
                // Stored after the comparisons above so the next call compares with this state.
                m_bAllday = checked;
                
                if (findViewById(R.id.LinearLayoutTimeZone).getVisibility() == View.GONE)
                    findViewById(R.id.LinearLayoutTimeZone).setVisibility((checked == true) ? View.GONE : View.VISIBLE);
    
                // Set the alarm mode
                setAlarmMode((m_bAllday == false) ? ALARM_MODE_MINUTES : ALARM_MODE_DATETIME);
            } catch (Exception e) {
                Log.e(TAG, "onCheckedChanged()", e);
            }
        }
        Log.d(TAG, "onCheckedChanged() END");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            // The base class sees the result first; only the contact picker result is handled
            // here.
            super.onActivityResult(requestCode, resultCode, data);
            
            if (requestCode == ACTIVITY_CONTACTPICKER)
            {
                String sField = mLocationEditText.getText().toString();
                
                // A contact's address only fills an empty location box, and only when the contact
                // has a street.
                if ((resultCode == Activity.RESULT_OK) && (sField.length() == 0))
                {
                    long lContactID = data.getLongExtra("extraContactID", 0);
                    Cursor c = null;
                    
                    if (App.DB != null) {
                        c = App.DB.getContact(lContactID);
                    }
                    
                    if (c != null)
                    {
                        if (c.moveToFirst() == true) {
                            String sStreet  = c.getString(71);
                            String sState   = c.getString(53);
                            String sCity    = c.getString(68);
                            String sZip     = c.getString(74);
                            
                            if ((sStreet != null) && (sStreet.length() > 0))
                                mLocationEditText.setText(sStreet + ", " + sState + ", " + sCity + " " + sZip);
                        }
                        
                        c.close();
                    }
                }
            }
        } catch (Exception e)
        {
            Log.e(TAG, "onActivityResult()", e);
        }
    }

    /**
     * This turns on/off the linear layouts that contain the
     * interval, end date, DayOfWeek and week number selectors.
     * 
     * @param iRecurrenceType the recurrence type id
     */
    protected void showRecurrence(int iRecurrenceType) {
        // Interval and end rows show for every type except RECURRENCETYPE_NEVER. Weekdays show for weekly, and week
        // numbers for monthly and yearly by day.
        boolean bLinearLayoutInterval = true;
        boolean bLinearLayoutRecurrenceEnd = true;
        boolean bLinearLayoutRecurrenceDayOfWeek = false;
        boolean bLinearLayoutWeekNumber = false;
        
        switch(iRecurrenceType)
        {
            case RecurringHelper.RECURRENCETYPE_NEVER: // None
            {
                bLinearLayoutInterval = false;
                bLinearLayoutRecurrenceEnd = false;
            } break;
            case RecurringHelper.RECURRENCETYPE_WEEKLY: // Weekly
            {
                bLinearLayoutRecurrenceDayOfWeek = true;
            } break;
            case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY: // Monthly by Day
            case RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY: // Yearly by Day
            {
                bLinearLayoutWeekNumber = true;
            } break;
            default: break;
        }

        m_cLinearLayoutInterval.setVisibility(bLinearLayoutInterval ? View.VISIBLE : View.GONE);
        m_cLinearLayoutRecurrenceEnd.setVisibility(bLinearLayoutRecurrenceEnd ? View.VISIBLE : View.GONE);
        m_cLinearLayoutRecurrenceDayOfWeek.setVisibility(bLinearLayoutRecurrenceDayOfWeek ? View.VISIBLE : View.GONE);
        findViewById(R.id.LinearLayoutWeekNumber).setVisibility(bLinearLayoutWeekNumber ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Gives an empty interval the value 1 and selects 'never' when neither end option is set, then
     * refreshes the end date, the weekday label and the visible rows.
     */
    protected void onChangeRecurrence(int iRecurrenceType) {
        if (m_cEditInterval.getText().toString().length() == 0)
            m_cEditInterval.setText("1");
        if (m_cRadioRecurrenceEndNever.isChecked() == false && m_cRadioRecurrenceEndDate.isChecked() == false)
            m_cRadioRecurrenceEndNever.setChecked(true);
        
        updateRecurrenceEndTime(iRecurrenceType);
        updateDayOfWeek();
        
        showRecurrence(iRecurrenceType);
    }
    
    /**
     * Keeps the recurrence end no earlier than the event's end day and sets the unit label next to
     * the interval.
     */
    protected void updateRecurrenceEndTime(int iRecurrenceType) {
        Calendar caltemp    = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar calend     = Calendar.getInstance();
        long lRecurrenceEndSelect;
        
        // Calculate the year/month/day for the current end date
        // and if it is after the selected recurrence end date, update it.
        if (mEndDate == null)
            mEndDate = new Date();
        calend.setTime(mEndDate);
        
        // The end's year, month and day in the device zone become UTC midnight, the form
        // m_lRecurrenceEndDate is kept in.
        caltemp.set(calend.get(Calendar.YEAR), calend.get(Calendar.MONTH), calend.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        caltemp.set(Calendar.MILLISECOND, 0);
        lRecurrenceEndSelect = caltemp.getTimeInMillis();
        
        // Example: a stored end of 0, -1 or earlier than the event end's day is replaced; for a
        // weekly rule the new value is one month after DateToGMT of the event end, truncated to
        // 00:00 UTC.
        if ((m_lRecurrenceEndDate == 0) || (m_lRecurrenceEndDate < lRecurrenceEndSelect))
        {
            m_lRecurrenceEndDate = Utility.DateToGMT(mEndDate.getTime());
            // RECURRENCETYPE_NEVER means "use the spinner"; a type passed in by the caller takes priority.
            if (iRecurrenceType == RecurringHelper.RECURRENCETYPE_NEVER)
                iRecurrenceType = (int) ((RecurrenceType) m_cSpinnerRecurrenceType.getSelectedItem()).m_lID;
            caltemp.setTimeInMillis(m_lRecurrenceEndDate);
            caltemp.set(Calendar.HOUR_OF_DAY, 0);
            caltemp.set(Calendar.MINUTE, 0);
            caltemp.set(Calendar.SECOND, 0);
            caltemp.set(Calendar.MILLISECOND, 0);
            
            // Add the default interval to the end date.
            switch(iRecurrenceType)
            {
                // RECURRENCETYPE_DAILY gets a week of repeats, RECURRENCETYPE_WEEKLY a month, RECURRENCETYPE_MONTHLY_BYDAY and RECURRENCETYPE_MONTHLY_BYDATE a year and RECURRENCETYPE_YEARLY_BYDAY and RECURRENCETYPE_YEARLY_BYDATE five years, counted
                // from the end date.
                case RecurringHelper.RECURRENCETYPE_DAILY: caltemp.add(Calendar.DAY_OF_MONTH, 7);         break; // A week of events by default
                case RecurringHelper.RECURRENCETYPE_WEEKLY: caltemp.add(Calendar.MONTH, 1);                break; // A month of events by default
                case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY:
                case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDATE: caltemp.add(Calendar.YEAR, 1);                 break; // A year of events by default
                case RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY:
                case RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE: caltemp.add(Calendar.YEAR, 5);                 break; // 5 years for yearly events by default
            }
            
            m_lRecurrenceEndDate = caltemp.getTimeInMillis();
        }
        
        // The button always shows the end in UTC so it matches the stored midnight.
        m_cButtonRecurrenceEndDate.setText(mEventDateFormatUTC.format(new Date(m_lRecurrenceEndDate)));
        
        // When RECURRENCETYPE_NEVER was passed and no reset happened, no case matches and the
        // label keeps its text.
        switch(iRecurrenceType)
        {
            case RecurringHelper.RECURRENCETYPE_DAILY:
                m_cTextInterval.setText(R.string.days);
                break;
            case RecurringHelper.RECURRENCETYPE_WEEKLY:
                m_cTextInterval.setText(R.string.weeks);
                break;
            case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY:
            case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDATE:
                m_cTextInterval.setText(R.string.months);
                break;
            case RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY:
            case RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE:
                m_cTextInterval.setText(R.string.Recurr_every_years);
                break;
        }
    }

    /**
     * Moves start and end forward together one day at a time until the start lands on a day whose
     * value is wholly inside the mask. Passing 0 builds the mask from the checked days; Monday and
     * Wednesday give 2|8 = 10. A mask of 0 leaves the dates alone.
     */
    protected void moveStartDateToDOW(int iDaysOfWeek) {
        Calendar calSource = Calendar.getInstance();
        Calendar calDest = Calendar.getInstance();
        
        if (iDaysOfWeek == 0 && this.m_cRecurrenceDaysOfWeek != null)
        {
            for(int i = 0, iCount = m_cRecurrenceDaysOfWeek.length; i < iCount; i ++)
            {
                if (this.m_cRecurrenceDaysOfWeek[i].m_bChecked)
                    iDaysOfWeek |= m_cRecurrenceDaysOfWeek[i].m_lID;
            }
        }
        
        // All-day dates are stepped in UTC, so the calendar day seen is the UTC one.
        if (mAllDay_CheckBox.isChecked())
        {
            // All day dates are kept in UTC
            calSource.setTimeZone(TimeZone.getTimeZone("UTC"));
            calDest.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        
        if ((mStartDate != null) && (mEndDate != null) && (iDaysOfWeek != 0))
        {
            calSource.setTime(mStartDate);
            calDest.setTime(mEndDate);
        
            // Move forward until the start date falls on a selected day of the week
            int iDayOfWeek = RecurringHelper.convertCalendarDayOfWeek(calSource.get(Calendar.DAY_OF_WEEK));
            while((iDayOfWeek & iDaysOfWeek) != iDayOfWeek)
            {
                calSource.add(Calendar.DAY_OF_MONTH, 1);
                calDest.add(Calendar.DAY_OF_MONTH, 1);
                
                iDayOfWeek = RecurringHelper.convertCalendarDayOfWeek(calSource.get(Calendar.DAY_OF_WEEK));
            }
            
            mStartDate = calSource.getTime();
            mEndDate = calDest.getTime();
        
            updateStartDateTime();
            updateEndDateTime();
        }
    }
    
    /**
     * Makes sure the start's weekday, taken in the rule zone, is checked and writes the checked
     * day names onto the button, Sunday first, joined with ', '.
     */
    protected void updateDayOfWeek() {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
        Calendar calSource = null;
        String sDOW = "";
        
        // An empty rule zone is set to UTC here as a side effect.
        if ((m_sRRuleTZ == null) || (m_sRRuleTZ.length() == 0))
                m_sRRuleTZ = "UTC";
        
        calSource = Calendar.getInstance(TimeZone.getTimeZone(m_sRRuleTZ));
            
        if (mStartDate != null)
        {
            calSource.setTime(mStartDate);
            
            // The start's day is ticked in addition to any days already checked, never instead of
            // them.
            int iDayOfWeek = RecurringHelper.convertCalendarDayOfWeek(calSource.get(Calendar.DAY_OF_WEEK));
    
            if (this.m_cRecurrenceDaysOfWeek != null)
            {
                for(int i = 0, iCount = m_cRecurrenceDaysOfWeek.length; i < iCount; i ++)
                {
                    if (this.m_cRecurrenceDaysOfWeek[i].m_lID == iDayOfWeek)
                    {
                        m_cRecurrenceDaysOfWeek[i].m_bChecked = true;
                        m_cRecurrenceDaysOfWeek[i].m_bActive = true;
                    }
                    
                    if (m_cRecurrenceDaysOfWeek[i].m_bChecked)
                    {
                        if (sDOW.length() > 0)
                            sDOW += ", ";
                        sDOW += m_cRecurrenceDaysOfWeek[i].m_sLabel;
                    }
                }
            }
            
            // If no days of the week are checked, use the day of the week
            // from the current start date.
            if (sDOW.length() == 0)
                sDOW = sdf.format(mStartDate);
            
            m_cButtonRecurrenceDayOfWeek.setText(sDOW);
        }
    }

    protected int getDayOfWeek()
    {
        int iDOW = 0;
        
        if (this.m_cRecurrenceDaysOfWeek != null)
        {
            // Called first so the start's weekday is included when a start date exists. Example:
            // Monday and Friday checked give 2|32 = 34.
            updateDayOfWeek();
            for(int i = 0, iCount = m_cRecurrenceDaysOfWeek.length; i < iCount; i ++)
            {
                if (m_cRecurrenceDaysOfWeek[i].m_bChecked)
                    iDOW |= m_cRecurrenceDaysOfWeek[i].m_lID;
            }
        }
        
        return(iDOW);
    }

    /**
     * Pushes a rule string into the controls: type spinner, weekday flags for weekly rules, custom
     * flag, interval, end radio and m_lRecurrenceEndDate, then onChangeRecurrence refreshes labels
     * and rows.
     */
    protected void loadRRule(String sRecurrence)
    {
        // The start date anchors the rule, so nothing happens before it is set.
        if (mStartDate == null)
        {
            Log.d(TAG, "loadRRule() failed, invalid start date");
            return;
        }
        RecurringHelper recurring = new RecurringHelper(sRecurrence, mStartDate.getTime(), mExceptionsStr, mCustomDatesStr);
        
        // The spinner entry is matched by its type id; a type with no entry leaves the spinner
        // where it was.
        for(int i = 0, iCount = m_cSpinnerRecurrenceType.getCount(); i < iCount; i ++)
        {
            if (((RecurrenceType) m_cSpinnerRecurrenceType.getItemAtPosition(i)).m_lID == recurring.m_iRecurrenceType) 
            {
                m_cSpinnerRecurrenceType.setSelection(i);
                break;
            }
        }
        
        if (recurring.m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_WEEKLY)     // Weekly
        {
            for(int i = 0, iCount = m_cRecurrenceDaysOfWeek.length; i < iCount; i ++)
            {
                // Example: m_iDayOfWeek of 10 checks Monday (2) and Wednesday (8) and clears the
                // other five.
                if ((recurring.m_iDayOfWeek & m_cRecurrenceDaysOfWeek[i].m_lID) != 0)
                {
                    m_cRecurrenceDaysOfWeek[i].m_bChecked = true;
                    m_cRecurrenceDaysOfWeek[i].m_bActive = true;
                } else {
                    m_cRecurrenceDaysOfWeek[i].m_bChecked = false;
                    m_cRecurrenceDaysOfWeek[i].m_bActive = false;
                }
            }
        }
        
        // RECURRENCETYPE_CUSTOM is not in RecurrenceType.getAll(). It only marks a custom pattern, and such a
        // rule is left untouched on save.
        if (recurring.m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_CUSTOM)     // Custom
            m_bIsCustomRecurring = true;
        else
            m_bIsCustomRecurring = false;
        
        m_cEditInterval.setText(Integer.toString(recurring.m_iInterval));
        
        // The end is assigned inside the test; -1 means the rule has no end.
        if ((m_lRecurrenceEndDate = recurring.m_lRecurrenceEndDate) == -1)
            m_cRadioRecurrenceEndNever.setChecked(true);
        else
            m_cRadioRecurrenceEndDate.setChecked(true);
        
        onChangeRecurrence(recurring.m_iRecurrenceType);
    }
    
    /**
     * Builds the rule string from the controls; an empty string means no recurrence.
     */
    protected String calculateRRule()
    {
        String sRRule = "";
        int iInterval = 0;
        int iDayOfWeek = 0;
        long lEndDate = 0;
        int iWeekNumber = 0;
        Calendar caltemp    = Calendar.getInstance(TimeZone.getTimeZone(m_sRRuleTZ));
        
        if (mStartDate == null)
            mStartDate = new Date(System.currentTimeMillis());
        caltemp.setTimeInMillis(mStartDate.getTime());
        int iRecurrenceType = (int) ((RecurrenceType) m_cSpinnerRecurrenceType.getSelectedItem()).m_lID;

        // The interval is at least 1, and text that does not parse as a number counts as 1.
        if (iRecurrenceType != RecurringHelper.RECURRENCETYPE_NEVER)
        {
            try {
                iInterval = Integer.parseInt(m_cEditInterval.getText().toString());
                if (iInterval < 1)
                    iInterval = 1;
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "calculateRRule()", nfe);
                iInterval = 1;
            }
            
            iDayOfWeek = getDayOfWeek();
            lEndDate = m_lRecurrenceEndDate;
            // The 'never' radio replaces any stored end date with -1.
            if (m_cRadioRecurrenceEndNever.isChecked())
                lEndDate = -1;
            // The week number id (1 to 4, or -1 for last) is passed to RecurringHelper with the
            // type, interval, weekday mask, end and exceptions.
            iWeekNumber = (int) ((Utility.SpinnerItem) m_cSpinnerRecurrenceWeekNumber.getSelectedItem()).m_lId;
        
            RecurringHelper recurring = new RecurringHelper(iRecurrenceType, mStartDate.getTime(), lEndDate, iInterval, iDayOfWeek, iWeekNumber, mExceptionsStr);
            sRRule = recurring.toRRule();
        }
        
        return(sRRule); 
    }
    
    /**
     * Settles an UNKNOWN edit type in order: exception row gives INSTANCE, no rule gives RECORD, a
     * temporary record gives ALLINSTANCES; a remaining series opens the prompt, whose choice sets
     * the type and reloads.
     */
    protected void verifyEditType()
    {
        if (m_iEditType == EDITTYPE_UNKNOWN)
        {
            if ((m_lParentId != mMasterId) && (m_lParentId != 0))
                m_iEditType = EDITTYPE_INSTANCE;
            if (m_iEditType == EDITTYPE_UNKNOWN)
            {
                if ((mRRule == null) || (mRRule.length() == 0))
                    m_iEditType = EDITTYPE_RECORD;
            }
            if (m_iEditType == EDITTYPE_UNKNOWN && m_bTempRecord)
                m_iEditType = EDITTYPE_ALLINSTANCES;
            
            // Display a dialog and prompt the user
            if (m_iEditType == EDITTYPE_UNKNOWN)
            {
                if ((mRRule != null) && (mRRule.trim().length() > 0))
                    showDialog(RECURRING_EDIT_PROMPT_DIALOG_ID);
            }
        }
    }

    @Override
    protected void onSave()
    {
        // recordToContentValues is called only to read the subject; a blank one shows an error and
        // nothing is saved.
        ContentValues vals = recordToContentValues();
        String sSubject = vals.getAsString("subject");
        if (sSubject == null || sSubject.trim().isEmpty() == true)
        {
            showErrorDialog(R.string.error_enter_subject);
        } else {
            super.onSave();
        }
    }

    @Override
    public void finish()
    {
        // After the base finish, an invitation is sent only when the result is OK and the invite
        // box is ticked.
        super.finish();

        // Send the invitation if requested
        if (m_iResultCode == Activity.RESULT_OK)
        {
            if ((m_cCheckSendInvite != null) && (m_cCheckSendInvite.isChecked() == true))
                sendVCal(mMasterId);
        }
    }
    
    @Override
    protected void saveResult(int iResultCode)
    {
        // Returns the event id under autoid and the occurrence id under _id.
        Intent  intent = new Intent();
        m_iResultCode = iResultCode;
        intent.putExtra("autoid", mMasterId);
        intent.putExtra("_id", m_lRecordID);
        setResult(m_iResultCode, intent);
    }
    
    private void restoreActivity()
    {
    }
    
    /**
     * Leaves a value at 00:00 UTC alone and moves anything else to 12:00 UTC of its calendar day
     * in the device zone. Example: 09:30 local in a zone two hours ahead of UTC is 07:30 UTC, not
     * midnight, so the result is 12:00 UTC of that local day.
     */
    protected long makeAlldayUTC(long lDate)
    {
        Calendar calnew = Calendar.getInstance();
        Calendar caltemp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        
        calnew.setTimeInMillis(lDate);
        caltemp.setTimeInMillis(lDate);

        if ((caltemp.get(Calendar.HOUR_OF_DAY) != 0) || (caltemp.get(Calendar.MINUTE) != 0))
        {
            caltemp.set(calnew.get(Calendar.YEAR), calnew.get(Calendar.MONTH), calnew.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
            lDate = caltemp.getTimeInMillis();
        }

        return(lDate);
    }

    /**
     * Fixed entries: -1 for none, then minutes in rising order up to one week (10080), and -2 as
     * the custom marker last; alarmTimeToMenuIndex relies on this order.
     */
    protected void loadAlarmValues()
    {
        mAlarmOptions = new ArrayList<AlarmOption>();
        mAlarmOptions.add(new AlarmOption(getContext().getString(R.string.alarm_none), -1));
        mAlarmOptions.add(new AlarmOption(Utility.getDuration(getContext(), 0), 0));
        mAlarmOptions.add(new AlarmOption(Utility.getDuration(getContext(), 5), 5));
        mAlarmOptions.add(new AlarmOption(Utility.getDuration(getContext(), 10), 10));
        mAlarmOptions.add(new AlarmOption(Utility.getDuration(getContext(), 15), 15));
        mAlarmOptions.add(new AlarmOption(Utility.getDuration(getContext(), 30), 30));
        mAlarmOptions.add(new AlarmOption(Utility.getDuration(getContext(), 45), 45));
        mAlarmOptions.add(new AlarmOption(Utility.getDuration(getContext(), 60), 60));
        mAlarmOptions.add(new AlarmOption(Utility.getDuration(getContext(), 120), 120));
        mAlarmOptions.add(new AlarmOption(Utility.getDuration(getContext(), 180), 180));
        mAlarmOptions.add(new AlarmOption(Utility.getDuration(getContext(), 720), 720));
        mAlarmOptions.add(new AlarmOption(Utility.getDuration(getContext(), 1440), 1440));
        mAlarmOptions.add(new AlarmOption(Utility.getDuration(getContext(), 2880), 2880));
        mAlarmOptions.add(new AlarmOption(Utility.getDuration(getContext(), 10080), 10080));
        mAlarmOptions.add(new AlarmOption(getContext().getString(R.string.custom_alarm), -2));
    }
    
    /**
     * Appends an entry for a minute value not yet listed and tells the adapter; entries added this
     * way come after the custom marker.
     */
    protected void onCustomAlarm(int alarmtime) {
        int numOptions = mAlarmOptions.size();
        boolean bFound = false;
        
        for(int i = 0; i < numOptions; i ++)
        {
            if (mAlarmOptions.get(i).Minutes == alarmtime) {
                bFound = true;
                break;
            }
        }
        
        if (bFound == false) {
            String sLabel = Utility.getDuration(getContext(), alarmtime);
            mAlarmOptions.add(new AlarmOption(sLabel, alarmtime));
            mAlarmsAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Returns false when one event lasts longer than the rule's interval, in whole days. Example:
     * an all-day event from 00:00 UTC to 00:00 UTC two days later counts 1 day in the loop plus 1
     * for all-day, so 2; that fails a daily rule with interval 1 but passes a weekly one.
     */
    protected boolean validateRecurringPattern(String sRRule, long lStartTime, long lEndTime, boolean bAllDay)
    {
        RecurringHelper recurring = new RecurringHelper(sRRule, lStartTime);
        
        // The event must not last longer than the recurrence interval
        if ((sRRule != null) && (sRRule.length() > 0) && (lStartTime != 0) && (lEndTime != 0))
        {
    		Calendar cal = null;
            if (bAllDay)
                cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    		else
    			cal = Calendar.getInstance();
            cal.setTimeInMillis(lStartTime);
            // Count the days covered by one instance of the event
            int iDayCount = 0;
            // Counting starts one day after the start, so an event ending the same day counts 0
            // days.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            while(cal.getTimeInMillis() < lEndTime)
            {
                iDayCount ++;
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
            // All-day events count their first day as well.
            if (bAllDay)
                iDayCount ++;
            
            // An interval below 1 is treated as 1 for the check only.
            if (recurring.m_iInterval < 1) {
                recurring.m_iInterval = 1;
            }
            
            switch(recurring.m_iRecurrenceType)
            {
                case RecurringHelper.RECURRENCETYPE_DAILY: return(iDayCount <= recurring.m_iInterval);          // Daily
                case RecurringHelper.RECURRENCETYPE_WEEKLY: return(iDayCount <= recurring.m_iInterval * 7);      // Weekly
                case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY:
                // Months are taken as 30 days and years as 365 days.
                case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDATE: return(iDayCount <= recurring.m_iInterval * 30);     // Monthly
                case RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY:
                case RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE: return(iDayCount <= recurring.m_iInterval * 365);    // Yearly
                // Other types, including a custom rule, pass the check.
                default: return(true);
            }
        }
        
        return(true);
    }
    
    protected void verifyRRuleTZ()
    {
        verifyRRuleTZ(false);
    }
    
    /**
     * With bAlways both ids are replaced from the all-day checkbox, UTC when checked and the
     * device zone when clear; otherwise only empty ids are filled. Each call posts a spinner
     * update for m_sEventTZ 500 ms later on m_handler.
     */
    protected void verifyRRuleTZ(boolean bAlways)
    {
        boolean bAllDay = false;
        
        if (mAllDay_CheckBox != null)
            bAllDay = mAllDay_CheckBox.isChecked();

        if ((m_sRRuleTZ == null) || (m_sRRuleTZ.length() == 0) || (bAlways == true))
        {
            if (bAllDay == true)
                m_sRRuleTZ = TimeZone.getTimeZone("UTC").getID();
            else
                m_sRRuleTZ = TimeZone.getDefault().getID();
        }
        
        if ((m_sEventTZ == null) || (m_sEventTZ.length() == 0) || (bAlways == true))
        {
            if (bAllDay == true)
                m_sEventTZ = TimeZone.getTimeZone("UTC").getID();
            else
                m_sEventTZ = TimeZone.getDefault().getID();
        }
        
        m_handler.postDelayed(new Runnable()
        {
        	public void run()
        	{
                setTimeZone(m_sEventTZ);        		
        	}
        }, 500);
    }
    
    /**
     * Reports false while the spinner has no adapter.
     */
    protected boolean isTimeZoneListLoaded()
    {
        boolean bLoaded = false;
        
        TimeZoneEntry.TimeZoneSpinnerAdapter adapter = (TimeZoneEntry.TimeZoneSpinnerAdapter) m_cSpinnerTimeZone.getAdapter();
        if (adapter != null)
            bLoaded = adapter.isTimeZoneListLoaded();
        
        return(bLoaded);
    }
    
    /**
     * An unknown id yields GMT from TimeZone.getTimeZone; the catch falls back to the device zone
     * for anything that throws.
     */
    protected void setTimeZone(String sTimeZone)
    {
        try
        {
            setTimeZone(TimeZone.getTimeZone(sTimeZone));
        } catch (Exception e)
        {
        	Log.e(TAG, "setTimeZone()", e);
            setTimeZone(TimeZone.getDefault());
        }
    }
    
    protected void setTimeZone(TimeZone timezone)
    {
        TimeZoneEntry.setTimeZone(m_cSpinnerTimeZone, timezone);
    }
    
    /**
     * Shows either the minutes row or the date/time row; the date/time mode also refreshes the
     * alarm button text.
     */
    protected void setAlarmMode(int iMode)
    {
        m_iAlarmMode = iMode;
        if (m_iAlarmMode == ALARM_MODE_MINUTES)
        {
            findViewById(R.id.LinearLayoutAlarmMinutes).setVisibility(View.VISIBLE);
            findViewById(R.id.LinearLayoutAlarmDateTime).setVisibility(View.GONE);
        } else if (m_iAlarmMode == ALARM_MODE_DATETIME)
        {
            findViewById(R.id.LinearLayoutAlarmMinutes).setVisibility(View.GONE);
            findViewById(R.id.LinearLayoutAlarmDateTime).setVisibility(View.VISIBLE);
            updateAlarmDateTimeString();
        }
    }
    
    /**
     * The button shows the date and time of m_calAlarmTime and is enabled only while the all-day
     * alarm is on.
     */
    protected void updateAlarmDateTimeString()
    {
        Button datetime = (Button) findViewById(R.id.event_alarm_datetime);
        
        if ((datetime != null) && (mEventDateFormat != null) && (mEventTimeFormat != null))
        {
            String sDateTime = mEventDateFormat.format(m_calAlarmTime) + " " + mEventTimeFormat.format(m_calAlarmTime);
            datetime.setText(sDateTime);
            datetime.setEnabled(m_bAlarmDateTimeSet);
        }
    }
    
    /**
     * Ids 1 to 4 for the first to fourth week and -1 for the last; updateStartDateTime and
     * calculateRRule read the same ids.
     */
    protected Utility.SpinnerItem[] getRecurrenceWeekNumbers()
    {
        ArrayList<Utility.SpinnerItem> al = new ArrayList<Utility.SpinnerItem>();

        al.add(new Utility.SpinnerItem(getString(R.string.first), 1L));
        al.add(new Utility.SpinnerItem(getString(R.string.second), 2L));
        al.add(new Utility.SpinnerItem(getString(R.string.third), 3L));
        al.add(new Utility.SpinnerItem(getString(R.string.fourth), 4L));
        al.add(new Utility.SpinnerItem(getString(R.string.last), -1L));
        
        Utility.SpinnerItem[] records;
        records = al.toArray(new Utility.SpinnerItem[al.size()]);
        
        return(records);
    }
    
    /**
     * Moves the start to the chosen week of the same month, keeping its weekday, time and the
     * event length.
     */
    protected void onRecurrenceWeekNumberChanged()
    {
        Utility.SpinnerItem spinnerItem = (Utility.SpinnerItem) m_cSpinnerRecurrenceWeekNumber.getSelectedItem();
        Calendar cal = Calendar.getInstance();
        
        if (spinnerItem != null)
        {
            // We change the date to the day of the week for the selected month
            // and week number.
            try
            {
                Date date;
                long lStartDate = 0;
                long lEndDate = 0;
                long lDuration = 0;
                
                date = mStartDate;
                if (date != null)
                    lStartDate = date.getTime();
                date = mEndDate;
                if (date != null)
                    lEndDate = date.getTime();
                
                // Calculate the duration in milliseconds.
                lDuration = lEndDate - lStartDate;
                cal.setTimeInMillis(lStartDate);
                
                int iYear = cal.get(Calendar.YEAR);
                int iMonth = cal.get(Calendar.MONTH);
                int iWeekNumber = (int) spinnerItem.m_lId;
                int iDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                
                // Example: a Tuesday start with 'third' chosen moves to the third Tuesday of that
                // month and the end moves by the same amount. A day below 1 leaves both dates
                // unchanged.
                int iDayOfMonth = RecurringHelper.getDayOfMonthForNthDayOfWeek(iYear, iMonth, iDayOfWeek, iWeekNumber);
                if (iDayOfMonth >= 1)
                {
                    cal.set(Calendar.DAY_OF_MONTH, iDayOfMonth);
                    
                    lStartDate = cal.getTimeInMillis();
                    lEndDate = lStartDate + lDuration;
                    
                    if (mStartDate != null)
                        mStartDate.setTime(lStartDate);
                    if (mEndDate != null)
                        mEndDate.setTime(lEndDate);
                    
                    updateStartDateTime();
                    updateEndDateTime();
                }
                
            } catch (Exception e) {
                Log.e(TAG, "onRecurrenceWeekNumberChanged()", e);
            }
        }
        
    }
    
    protected void onAlarmSound()
    {
        showAlarmPicker(m_uriAlarmSound, new BaseActivity.ShowAlarmPickerCallback()
        {
            public void onShowAlarmPicker(Uri uri)
            {
                onAlarmPicker(uri);
            }
        });
    }
    
    /**
     * A null uri changes nothing; a system default notification or ringtone uri is stored as null,
     * the value that means default sound elsewhere.
     */
    protected void onAlarmPicker(Uri uri)
    {
        if (uri != null)
        {
            String sLabel = null;
            
            if ((uri.compareTo(Settings.System.DEFAULT_NOTIFICATION_URI) == 0) ||
                (uri.compareTo(Settings.System.DEFAULT_RINGTONE_URI) == 0))
            {
                sLabel = getString(R.string.default_alarm);
                uri = null;
            }
            else
            {
                Ringtone sound = RingtoneManager.getRingtone(getContext(), uri);
                if (sound != null)
                    sLabel = sound.getTitle(getContext());
            }
                
            if (sLabel != null)
                m_cButtonAlarmTone.setText(sLabel);
            
            m_uriAlarmSound = uri;
        }
    }
    
    /**
     * Returns the default-sound label for null or on lookup errors, otherwise the ringtone's
     * title.
     */
    protected String getAlarmText(Uri uri)
    {
        String sLabel = getString(R.string.default_alarm);
        
        if (uri != null)
        {
            try
            {
                Ringtone sound = RingtoneManager.getRingtone(getContext(), uri);
                if (sound != null)
                    sLabel = sound.getTitle(getContext());
                
            } catch (Exception e)
            {
                Log.e(TAG, "getAlarmText() Failed to find alarm", e);
            }
        }
        
        return(sLabel);
    }
    
    public static class RecurrenceType extends GenericOptionList.GenericOption
    {
        public RecurrenceType(int iValue, String sLabel)
        {
            super(iValue, sLabel);
        }
        
        /**
         * Array order is the spinner order; loadRRule and calculateRRule match entries by m_lID,
         * not by position.
         */
        public static RecurrenceType[] getAll(Context context)
        {
            RecurrenceType[] aAll = new RecurrenceType[]
            {
                new RecurrenceType(RecurringHelper.RECURRENCETYPE_NEVER, context.getString(R.string.Never)),
                new RecurrenceType(RecurringHelper.RECURRENCETYPE_DAILY, context.getString(R.string.Recur_Day)),
                new RecurrenceType(RecurringHelper.RECURRENCETYPE_WEEKLY, context.getString(R.string.Recur_Week)),
                new RecurrenceType(RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY, context.getString(R.string.Recur_MonthByDay)),
                new RecurrenceType(RecurringHelper.RECURRENCETYPE_MONTHLY_BYDATE, context.getString(R.string.Recur_MonthByDate)),
                new RecurrenceType(RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY, context.getString(R.string.Recur_YearByDay)),
                new RecurrenceType(RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE, context.getString(R.string.Recur_YearByDate))
            };
            
            return(aAll);
        }
    }
    
    public static class RecurrenceDayOfWeek extends GenericOptionList.GenericOption
    {
        public RecurrenceDayOfWeek(int iValue, String sLabel)
        {
            super(iValue, sLabel);
        }

        /**
         * Sunday first, one bit per day from 1 to 64, so any set of days fits one int mask; labels
         * are full weekday names in the default locale, taken from days of the current week.
         */
        public static RecurrenceDayOfWeek[] getAll(Context context)
        {
            // Create an array of the days of the week, one bit per day
            RecurrenceDayOfWeek[] aAll = new RecurrenceDayOfWeek[7];
            
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE");

            cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            aAll[0] = new RecurrenceDayOfWeek(1, sdf.format(cal.getTime()));
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            aAll[1] = new RecurrenceDayOfWeek(2, sdf.format(cal.getTime()));
            cal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
            aAll[2] = new RecurrenceDayOfWeek(4, sdf.format(cal.getTime()));
            cal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
            aAll[3] = new RecurrenceDayOfWeek(8, sdf.format(cal.getTime()));
            cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
            aAll[4] = new RecurrenceDayOfWeek(16, sdf.format(cal.getTime()));
            cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
            aAll[5] = new RecurrenceDayOfWeek(32, sdf.format(cal.getTime()));
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            aAll[6] = new RecurrenceDayOfWeek(64, sdf.format(cal.getTime()));
            
            return(aAll);
        }
    }
    
    /**
     * Spinner entry pairing a label with minutes; -1 means none and -2 marks the custom entry.
     * toString gives the adapter its label.
     */
    private static class AlarmOption {
        public AlarmOption() { Name = null; Minutes = 0; }
        public AlarmOption(String sName, int iMinutes) { Name = sName; Minutes = iMinutes; }
        public String toString() { return(Name); }
        public String Name;
        public int Minutes;
    }
    
    public static class BusyStatus extends Utility.SpinnerItem
    {
        public BusyStatus(String sLabel, long lValue)
        {
            super(sLabel, lValue);
        }

        /**
         * Ids 0 to 4; 0 and 2 are the values onCheckedChanged and new events set, and
         * getConflictsForDatePicker looks for 2.
         */
        public static BusyStatus[] getAll(Context context)
        {
            ArrayList<BusyStatus> statusList = new ArrayList<BusyStatus>();
            
            statusList.add(new BusyStatus(context.getString(R.string.status_free), 0L));
            statusList.add(new BusyStatus(context.getString(R.string.status_tentative), 1L));
            statusList.add(new BusyStatus(context.getString(R.string.status_busy), 2L));
            statusList.add(new BusyStatus(context.getString(R.string.status_outofoffice), 3L));
            statusList.add(new BusyStatus(context.getString(R.string.status_working_elsewhere), 4L));
            
            return(statusList.toArray(new BusyStatus[statusList.size()]));
        }
    }
    
    @Override
    protected boolean useCardTheme()
    {
        // The card theme is used exactly when the new interface is.
        return(App.useNewInterface(getContext()));
    }

    /**
     * Moves a template's start and end onto the requested day in the device zone, keeping their
     * time of day. The day comes from EXTRA_STARTTIME, or today when it is missing.
     */
    @Override
    protected ContentValues onTemplateValuesLoaded(ContentValues vals)
    {
        Calendar calOrig = Calendar.getInstance();
        Calendar calTemplate = Calendar.getInstance();
        Intent intent = getIntent();
        
        if (intent != null)
        {
            long lStartTime = intent.getLongExtra(EXTRA_STARTTIME, -1);
            if (lStartTime >= 0)
                calOrig.setTimeInMillis(lStartTime);
        }
        
        if (vals.containsKey("startTimestampUTC"))
        {
            // Move the template time onto the requested day
            calTemplate.setTimeInMillis(vals.getAsLong("startTimestampUTC"));
            calTemplate.set(Calendar.YEAR, calOrig.get(Calendar.YEAR));
            calTemplate.set(Calendar.MONTH, calOrig.get(Calendar.MONTH));
            calTemplate.set(Calendar.DAY_OF_MONTH, calOrig.get(Calendar.DAY_OF_MONTH));
            vals.put("startTimestampUTC", calTemplate.getTimeInMillis());
        }
        if (vals.containsKey("endTimestampUTC"))
        {
            // Move the template time onto the requested day
            calTemplate.setTimeInMillis(vals.getAsLong("endTimestampUTC"));
            calTemplate.set(Calendar.YEAR, calOrig.get(Calendar.YEAR));
            calTemplate.set(Calendar.MONTH, calOrig.get(Calendar.MONTH));
            calTemplate.set(Calendar.DAY_OF_MONTH, calOrig.get(Calendar.DAY_OF_MONTH));
            vals.put("endTimestampUTC", calTemplate.getTimeInMillis());
        }
        
        return(vals);
    }
    
    @Override
    protected void showTemplateViews(boolean bShow)
    {
        // In template mode the template row and add-contact button show and the date buttons hide.
        findViewById(R.id.linearLayoutTemplate).setVisibility(bShow ? View.VISIBLE : View.GONE);
        findViewById(R.id.buttonAddContact).setVisibility(bShow ? View.VISIBLE : View.GONE);
        findViewById(R.id.event_start_date_button).setVisibility(bShow ? View.GONE : View.VISIBLE);
        findViewById(R.id.event_end_date_button).setVisibility(bShow ? View.GONE : View.VISIBLE);
        
        if (bShow)
        {
            // The time buttons are stretched to full width and updateViewLayout applies the
            // changed params to each.
            findViewById(R.id.event_start_time_button).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            findViewById(R.id.event_end_time_button).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            
            ((ViewGroup) findViewById(R.id.event_start_time_button).getParent()).updateViewLayout(findViewById(R.id.event_start_time_button), findViewById(R.id.event_start_time_button).getLayoutParams());
            ((ViewGroup) findViewById(R.id.event_end_time_button).getParent()).updateViewLayout(findViewById(R.id.event_end_time_button), findViewById(R.id.event_end_time_button).getLayoutParams());
        }
    }
    
    /**
     * Decides whether the local-time flag stays automatic: it is automatic when the box matches
     * usePhoneLocalTime for the event zone, becomes manual once an existing record's box has
     * changed from its loaded state, and stays manual for records stored with code 3 or 4.
     */
    private void onLocalTimeCheckChanged()
    {
        boolean bChecked = m_checkLocalTime.isChecked();
        
        // If the checkbox matches the setting for the event timezone it is automatic, otherwise it is a manual change.
        if (App.usePhoneLocalTime(m_sEventTZ) == bChecked)
            m_bLocalTimeAutomatic = true;
        else
            m_bLocalTimeAutomatic = false;
        
        if (m_bOldLocalTime != bChecked)
            m_bLocalTimeChanged = true;
        
        // A change on an existing record is treated as manual
        if ((m_lRecordID > 0) && (m_bLocalTimeChanged == true))
            m_bLocalTimeAutomatic = false;
        
        // A record that was set manually stays manual
        if ((m_iOldLocalTime == 4) || (m_iOldLocalTime == 3))
            m_bLocalTimeAutomatic = false;
    }

    /**
     * The vCal is sent only when the save left a positive event id; a new event whose save was
     * refused still has -1.
     */
    @Override
    protected void onSaveAndSend()
    {
        // Save the event
        saveRecord();
        
        // If the save succeeded, send the vCal
        if (this.mMasterId > 0)
            sendVCal(mMasterId);
        
        // Then close the activity normally
        super.onSaveAndSend();
    }
    
    /**
     * Collects occurrences on the given display day whose busy status is 2 and clips them to that
     * day for the picker. Example: an event from 22:00 the day before to 01:00 shows as
     * 00:00–01:00. Returns null when App.DB is not set.
     */
    protected ArrayList<ClxDateTimePickerDialog.DateTimePickerConflict> getConflictsForDatePicker(long lDisplayDay)
    {
    	if (App.DB == null)
    		return(null);
    	
    	ArrayList<ClxDateTimePickerDialog.DateTimePickerConflict> conflictList = new ArrayList<ClxDateTimePickerDialog.DateTimePickerConflict>();
    	Calendar cal = Calendar.getInstance();
    	
        String   sQuery      = "displayDay=? AND busyStatus=?";
        String[] sArgs       = {Long.toString(lDisplayDay), Integer.toString(2)};

        Cursor cursor = App.DB.getInternalEvents(CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED, sQuery, sArgs, null);
        if (cursor != null)
        {
            for(boolean bHasItem = cursor.moveToFirst(); bHasItem == true; bHasItem = cursor.moveToNext())
            {
                ClxDateTimePickerDialog.DateTimePickerConflict conflict = new ClxDateTimePickerDialog.DateTimePickerConflict();
                conflict.StartTime = cursor.getLong(4);
                conflict.EndTime = cursor.getLong(5);
                conflict.Subject = cursor.getString(11);
                
                long lCurrentDay = cursor.getLong(2);
                // Column 2 is the display day the occurrence row belongs to, used for the clipping
                // below.
                if (EventViewInfo.isOnSameDay(conflict.StartTime, lCurrentDay) == false)
                    // If the event shown on this day started on a previous day, set the start time to 12:00 AM.
                    conflict.StartTime = EventViewInfo.getDate(lCurrentDay, 0);
                if (EventViewInfo.isOnSameDay(conflict.EndTime, lCurrentDay) == false)
                {
                    // If the event shown on this day ends on another day, set the end time to 12:00 AM the next day.
                    cal.setTimeInMillis(EventViewInfo.getDate(lCurrentDay, 0));
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    conflict.EndTime = cal.getTimeInMillis();
                }
                                        
                conflictList.add(conflict);
            }
            cursor.close();
        }
        
        return(conflictList);
    }
    
    /**
     * Fills the note from the parsed file and adds its contacts; the subject is replaced only when
     * the parsed one is not empty. A missing file changes nothing.
     */
    protected void loadK9Email(String sFilename)
    {
        if ((sFilename == null) || (sFilename.length() == 0))
            return;
        
        Log.d(TAG, "loadK9Email(" + sFilename + ")");
        
        File file = new File(sFilename);
        K9Email email = new K9Email();
        
        if (file.exists())
        {
            // Parse the body
            email.parse(file);
            
            addContactsFromK9Email(email);
            
            // Put in the subject
            if ((email.Subject != null) && (email.Subject.length() > 0))
            {
                m_sSubject = email.Subject;
                mSubjectEditText.setText(m_sSubject, TextView.BufferType.EDITABLE);
            }
            
            // Put in the body
            Log.d(TAG, "Email Body:\r\n" + email.Body);
            mNoteEditText.setText(email.BodySimple, TextView.BufferType.EDITABLE);
            
        } else
            Log.d(TAG, "loadK9Email() failed, file does not exist");
    }
    
    /**
     * Inserts a picked contact name into the subject, at the cursor or at the end.
     */
    protected void onAddLinkToSubject()
    {
        onAddLink(new BaseActivity.AddLinkCallback() {
            public void onAddLink(long lID, String sName) {
                
                if (mSubjectEditText == null)
                    return;
                
                if ((sName == null) || (sName.trim().length() == 0))
                    return;
                
                // The cursor position is used only while the subject has focus; otherwise, or with
                // the cursor at the end of text that is not empty, the name is appended after ' -
                // '. Example: 'Lunch' and 'Lunch -' both become 'Lunch - X'.
                int iPos = -1;
                if (mSubjectEditText.hasFocus())
                    iPos = mSubjectEditText.getSelectionStart();
                String sNote = mSubjectEditText.getText().toString();
                
                if (sNote == null)
                    sNote = "";
                sNote = sNote.trim();
                
                // A cursor past the trimmed text is pulled back to its end.
                if ((iPos >= 0) && (iPos > sNote.length()))
                    iPos = sNote.length();
                
                // If the cursor is at the end of the text, add at the end
                if ((iPos >= 0) && (iPos == sNote.length()) && (sNote.length() > 0))
                    iPos = -1;
                
                if (iPos == -1)
                {
                    if (sNote.length() > 0)
                    {
                        if (sNote.endsWith("-") == false)
                            sNote += " -";
                        sNote += " ";
                    }
                    sNote += sName;
                    
                    if (mSubjectEditText.hasFocus())
                        iPos = sNote.length();
                } else {
                    if (sNote.length() > 0)
                    { 
                        String sFinal;
                        
                        // Example: 'Lunch today' with the cursor at 5 gives 'Lunch X today' and
                        // puts the cursor at 7, just after the name.
                        String sNote1 = sNote.substring(0, iPos);
                        String sNote2 = sNote.substring(iPos);
                        
                        sFinal = sNote1.trim() + " ";
                        sFinal += sName + " ";
                        sFinal += sNote2.trim();
                        
                        sNote1 = sFinal.substring(0, iPos);
                        iPos = (sNote1.trim() + " " + sName).length();
                        
                        sNote = sFinal;
                    } else {
                        iPos = sName.length();
                    }
                }
                
                // The result is trimmed once more and the cursor clamped to its length before both
                // are applied.
                sNote = sNote.trim();
                
                if (iPos >= 0)
                {
                    if (iPos >= sNote.length())
                        iPos = sNote.length();
                }
                
                mSubjectEditText.setText(sNote);
                mSubjectEditText.setSelection(iPos);
            }
        });
    }
}
