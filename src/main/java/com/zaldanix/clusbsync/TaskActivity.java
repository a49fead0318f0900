/*
 * Edits a single task or task template. onCreate works out the record id from the intent and
 * initializeView binds the widgets and listeners. Each onResume then runs loadRecord, which fills
 * the form through cursorToUI, or sets defaults when the task is new. The due date, start date and
 * alarm live in the shared calendars mCalDueDate, mCalStartDate and mAlarmTime; the pickers,
 * checkboxes and update methods keep these in step with their buttons. calculateRRule turns the
 * recurrence widgets into a rule string and loadRRule reads one back, both through
 * RecurringHelper. On save, recordToContentValues gathers every field and saveRecord writes them
 * through App.DB, then reschedules alarms.
 */
package com.zaldanix.clusbsync;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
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
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.EventActivity.RecurrenceDayOfWeek;
import com.zaldanix.clusbsync.EventActivity.RecurrenceType;
import com.zaldanix.clusbsync.LocationPickerDialog.LocationInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Serves as the task editor screen and also as the change listener for the due-date checkbox,
 * which it handles in onCheckedChanged.
 */
public class TaskActivity extends BaseEditActivity implements OnCheckedChangeListener
{
	// Debugging
	private static final String TAG = "TaskActivity";
	
	/**
	 * Intent extra holding a due date in milliseconds. For a new record, cursorToUI lets it
	 * override the default due date taken from the preferences.
	 */
	public static final String EXTRA_DUE_DATE = "extraDueDate";
	/**
	 * When this boolean extra is true, m_bIsVCal is set. isTempRecord then reports the record as
	 * temporary, so onCancel deletes it.
	 */
	public static final String EXTRA_IMPORTED_FROM_VCAL = "importedFromVCal";

	// Dialog IDs
	public static final int DUE_DATE_DIALOG_ID = 100;
	/**
	 * Each dialog id is passed to showDialog and handled by a matching case in both onCreateDialog
	 * and onPrepareDialog. The ids must stay distinct, because one switch dispatches all of them.
	 */
	public static final int START_DATE_DIALOG_ID = 99;
	public static final int ALARM_DATE_DIALOG_ID = 101;
	public static final int ALARM_TIME_DIALOG_ID = 102;
	public static final int RECURRENCE_ENDDATE_DIALOG_ID = 103;
	public static final int RECURRENCE_DAYSOFWEEK_DIALOG_ID = 104;
	/**
	 * Its dialog sets m_iEditType from the user's choice and reloads the record. Cancelling it
	 * finishes the activity with RESULT_CANCELED.
	 */
	public static final int RECURRING_EDIT_PROMPT_DIALOG_ID = 105;

	/**
	 * m_iEditType stays UNKNOWN until verifyEditType decides. RECORD is for a task with no rule.
	 * INSTANCE edits one occurrence: recurrence is hidden, and saving goes through completeTask.
	 * ALLINSTANCES edits the whole series.
	 */
	private static final int EDITTYPE_UNKNOWN = 0;
	private static final int EDITTYPE_RECORD = 1;
	private static final int EDITTYPE_INSTANCE = 2;
	private static final int EDITTYPE_ALLINSTANCES = 3;
	
	// The PriorityString ID of the "Edit List..." entry, which is not an actual priority
	public static final int PRIORITYSTRING_ID_EDITLIST = -1;
	
	// The request code used to launch the PriorityStringList activity
	public static final int ACTIVITY_PRIORITYSTRINGS = 877661100;

	AutoCompleteTextView m_editSubject = null;
	CheckBox m_checkCompleted = null;
	EditText m_textPercent = null;
	ButtonSpinner m_spinnerStatus = null;
	EditText m_editNote = null;
	TextView mLocationLabel = null;
	EditText m_editLocation = null;
	AutoCompleteTextView m_editProject = null;
	CheckBox m_checkHasDueDate = null;
    CheckBox m_checkHasStartDate = null;
	Button m_buttonDueDate = null;
    Button m_buttonStartDate = null;
	CheckBox m_checkHasAlarm = null;
	/**
	 * Null means no date has been chosen yet. The setters keep the calendar in UTC as an untimed
	 * day, and getDueDate forces it to 12:00 UTC before reading the value.
	 */
	protected Calendar mCalDueDate = null;
    protected Calendar mCalStartDate = null;
	private CheckBox m_checkPrivate = null;
  	StcDateSetListener m_dateSetListener = null;
	/**
	 * The UTC formatters show the untimed due, start and recurrence end dates, so the shown day
	 * does not depend on the device zone. The local formatters show the alarm, which is a real
	 * instant.
	 */
	ClxSimpleDateFormat m_dateFormatUTC = null;
	ClxSimpleDateFormat m_timeFormatUTC = null;
	ClxSimpleDateFormat m_dateFormat = null;
	ClxSimpleDateFormat m_timeFormat = null;
	/**
	 * Null means no alarm. Unlike the date calendars, this one holds a real local instant,
	 * including time of day.
	 */
	public Calendar mAlarmTime = null;
	protected Button mAlarmDate_Button = null;
	protected StcDateSetListener mAlarmDateSetListener = null;
	protected LinearLayout m_cLinearLayoutAlarm = null;
	Boolean m_bChanged = false;
	
	private EditText m_priorityEdit = null;
	/**
	 * When true, the free-text priority field is shown instead of the spinner, and only
	 * priorityString is saved.
	 */
	private boolean m_bUsePriorityString = false;
	private ArrayList<PriorityString> mPriorityStrings = null;
	private ArrayAdapter<PriorityString> mPriorityAdapter;
	/**
	 * Chooses the priority list built by getPriorityStrings. 2 gives the alphabetic list from the
	 * database, 1 gives the numbers 1 to 5, and any other value gives High, Normal and Low.
	 */
	private long m_lPriorityStyle = 0;
	
	/**
	 * Set while loadRecord and initializeDueDate run. The due and start checkbox listeners ignore
	 * changes while it is true, so loading dates does not open date dialogs.
	 */
	boolean m_bLoading = false;

	/**
	 * Feeds the recurrence type spinner. cursorToUI indexes this array by the spinner's selected
	 * position, so its order must match the spinner's items.
	 */
	private RecurrenceType[] m_cRecurrenceTypes = null;
	/**
	 * Shared with the days-of-week option dialog. loadRRule, updateDayOfWeek and that dialog
	 * change the m_bChecked flags in place, and getDayOfWeek reads them.
	 */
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
	private ButtonSpinner m_cSpinnerRecurrenceWeekNumber = null;
	private ButtonSpinner m_cSpinnerBasedOn = null;
	private EditText m_cEditOccurrences = null;
	private RadioButton m_cRadioRecurrenceOccurrences = null;
	private Button m_cButtonAlarmTone = null;
	private Uri m_uriAlarmSound = null;
	/**
	 * 0 means no end date has been chosen. calculateRRule substitutes ENDDATE_NONE instead when
	 * the "never" option is checked.
	 */
	private long m_lRecurrenceEndDate = 0;
	private long m_lOriginalRecurrenceStartDate = 0; // saves the original RecurrenceStartDate so that alarms can be correctly set when user changes start date and saves
	/**
	 * Records whether updateAlarmTime last found an alarm. The alarm checkbox listener compares
	 * against it, so checkbox changes made by updateAlarmTime itself are ignored.
	 */
	private boolean m_bHasAlarm = false;
	private boolean m_bIsVCal = false;
	/**
	 * The structured location. It is filled from the cursor or from the location picker and
	 * written out as the loc* columns.
	 */
	private LocationInfo m_cLocation = new LocationInfo();

    /**
     * Ids of the two "based on" spinner items. BASED_ON_COMPLETION_DATE makes calculateRRule build
     * a regenerative rule with an occurrence count.
     */
    public final int BASED_ON_DUE_DATE         = 0;
    public final int BASED_ON_COMPLETION_DATE  = 1;
	
	private int m_iEditType = EDITTYPE_UNKNOWN;
	/**
	 * The subject as loaded. It fills the %1 slot of the edit prompt and is passed to the delete
	 * confirmation.
	 */
	private String m_sSubject = null;
	/**
	 * The rule as loaded, set to "" for an instance edit. verifyEditType uses it to choose the
	 * edit type.
	 */
	private String mRRule = null;
	private String m_sAlphaPrioritySelected = null; // the last alpha priority selected (NOT "Edit List...")

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
		m_bIsVCal = false;
		m_bUseSideMenu = false;
    	
		// The action decides m_lRecordID. EDIT takes it from the URI's last path segment, INSERT
		// gives -1 for a new task, and any other action gives -2 and closes the activity.
		Intent startingIntent = getIntent();
		String sAction = startingIntent.getAction();
		if (sAction != null && Intent.ACTION_EDIT.equals(sAction) == true)
		{
    		Uri url = startingIntent.getData();
			// With no data URI, m_lRecordID is left unchanged. A last segment that is not a number
			// makes Long.parseLong throw NumberFormatException.
			if (url != null)
				m_lRecordID = Long.parseLong(url.getLastPathSegment());
		}
		else if (sAction != null && Intent.ACTION_INSERT.equals(sAction) == true)
			m_lRecordID = -1;
		else
		{
			// Returning here skips initializeView, so no widgets are bound for an unknown action.
			m_lRecordID = -2;
			Log.e(TAG, "Unknown action, exiting");
			finish();
			return;
		}
		
		// RESULT_SAVED_INSTANCE marks a restore, so onResume keeps the restored UI instead of reloading; onResume
		// then resets the code to RESULT_OK.
		if (savedInstanceState != null)
			m_iResultCode = RESULT_SAVED_INSTANCE; // restoring state, so onResume doesn't reload the record
		
		if (startingIntent.getBooleanExtra(EXTRA_IMPORTED_FROM_VCAL, false) == true)
            m_bIsVCal = true;
        
        // Android requires this call before any content is added, and initializeView is what calls
        // setContentView. The order must stay as it is.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        initializeView();
    }
    
    /**
     * Builds the whole form. Formats and the priority adapter come first, so the spinner can be
     * given its adapter. Then the layout is set, each widget is looked up and the listeners are
     * attached. A widget used here without a null check must exist in both task layouts.
     */
    @Override
    protected void initializeView()
    {
        super.initializeView();

        ArrayList<Utility.SpinnerItem> cSpinnerItems = new ArrayList<Utility.SpinnerItem>();
        m_dateSetListener = new StcDateSetListener();
        
    	// Each format is built for the current context. The UTC pair gets its zone set just below,
    	// and the local pair stays in the device zone.
    	m_dateFormat = ClxSimpleDateFormat.getLongDateFormat(getContext());
    	m_timeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
		
    	m_dateFormatUTC = ClxSimpleDateFormat.getLongDateFormat(getContext());
        m_timeFormatUTC = ClxSimpleDateFormat.getTimeFormat(getContext());

        m_dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        m_timeFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        
    	// The priority style and list are read once per view build. They change later only through
    	// onActivityResult, when the list editor returns.
    	m_lPriorityStyle = CL_Tables.Tasks.getPriorityStyle();
    	mPriorityStrings = getPriorityStrings(getContext(), m_lPriorityStyle);
    	
  		// Small edit screens use a compact spinner row. The drop-down always uses the standard
  		// Android dropdown item.
  		if (isSmallEditScreen() == true)
			mPriorityAdapter = new Utility.UtilityArrayAdapter<PriorityString>(getContext(), com.zaldanix.clusbsync.R.layout.simple_spinner_item_small, mPriorityStrings);
  		else
  			mPriorityAdapter = new Utility.UtilityArrayAdapter<PriorityString>(getContext(), android.R.layout.simple_spinner_item, mPriorityStrings);

  		mPriorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        // The content view and the title bar are set up only when the screen is not a tablet sub
        // screen.
        if (isTabletSubScreen() == false)
        {
	        if (App.useNewInterface(getContext()) == true)
                setContentView(com.zaldanix.clusbsync.R.layout.task_edit_newinterface);
	        else
	        	setContentView(com.zaldanix.clusbsync.R.layout.task);
          
	        // Template mode hides the date and alarm sections right after the layout is inflated;
	        // see showTemplateViews.
	        showTemplateViews(m_bIsTemplate);
        }
        
        m_iViewParentID = com.zaldanix.clusbsync.R.id.LinearLayout01;
        
        if (isTabletSubScreen() == false)
        	TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(com.zaldanix.clusbsync.R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_TASKS_EDIT);

        Button.OnClickListener dueListener = null;
        Button.OnClickListener startListener = null;

  		if (isSmallEditScreen() == true)
  			Utility.changeEditText((ViewGroup) findViewById(com.zaldanix.clusbsync.R.id.LinearLayout01));
  		
        m_editSubject = (AutoCompleteTextView)findViewById(com.zaldanix.clusbsync.R.id.task_subject);
        m_checkCompleted = (CheckBox)findViewById(com.zaldanix.clusbsync.R.id.task_complete_checkbox);
        m_textPercent = (EditText)findViewById(com.zaldanix.clusbsync.R.id.task_percent_complete);
        m_spinnerStatus = (ButtonSpinner)findViewById(com.zaldanix.clusbsync.R.id.task_status_spinner);
        // The status items come from the tasks table. updateStatusField and the status listener
        // below depend on the ids 1, 2 and 3 being present among them.
        Utility.SpinnerItem[] cStatus = CL_Tables.Tasks.getStatus(getContext());
        Utility.fillSpinner(m_spinnerStatus, getContext(), cStatus, false, isSmallEditScreen());
        m_editNote = (EditText)findViewById(com.zaldanix.clusbsync.R.id.task_note);
        mLocationLabel = (TextView) findViewById(com.zaldanix.clusbsync.R.id.task_location_label);
        m_editLocation = (EditText)findViewById(com.zaldanix.clusbsync.R.id.task_location);
        m_editProject = (AutoCompleteTextView)findViewById(com.zaldanix.clusbsync.R.id.task_project);
        m_checkHasDueDate = (CheckBox)findViewById(com.zaldanix.clusbsync.R.id.task_hasduedate_checkbox);
        // The due checkbox is handled by this class's own onCheckedChanged. The start checkbox
        // gets the anonymous listener further down.
        if (m_checkHasDueDate != null)
            m_checkHasDueDate.setOnCheckedChangeListener(this);
        m_checkHasStartDate = (CheckBox)findViewById(com.zaldanix.clusbsync.R.id.task_hasstartdate_checkbox);
        m_buttonDueDate = (Button) findViewById(com.zaldanix.clusbsync.R.id.task_duedate_button);
        m_buttonStartDate = (Button) findViewById(com.zaldanix.clusbsync.R.id.task_startdate_button);
        // The pickers are wired only when both date buttons exist. Each button opens its dialog
        // through an OnDateListener.
        if (m_buttonDueDate != null && m_buttonStartDate != null)
        {
	        dueListener = new OnDateListener(DUE_DATE_DIALOG_ID);
	        startListener = new OnDateListener(START_DATE_DIALOG_ID);
	        m_buttonDueDate.setOnClickListener(dueListener);
	        m_buttonStartDate.setOnClickListener(startListener);
        }
        mAlarmDate_Button = (Button) findViewById(com.zaldanix.clusbsync.R.id.task_alarmdate_button);
        m_checkHasAlarm = (CheckBox)findViewById(com.zaldanix.clusbsync.R.id.task_hasalarm_checkbox);
        m_cLinearLayoutAlarm = (LinearLayout) findViewById(com.zaldanix.clusbsync.R.id.LinearLayoutAlarm);
        m_checkPrivate = (CheckBox)findViewById(com.zaldanix.clusbsync.R.id.CheckBoxPrivate);
		
		m_cSpinnerRecurrenceType = (ButtonSpinner) findViewById(com.zaldanix.clusbsync.R.id.SpinnerRecurringType);
		m_cRadioRecurrenceEndNever = (RadioButton) findViewById(com.zaldanix.clusbsync.R.id.RadioRecurrenceEndNever);
		m_cRadioRecurrenceEndDate = (RadioButton) findViewById(com.zaldanix.clusbsync.R.id.RadioRecurrenceEndDate);
		m_cRadioRecurrenceOccurrences = (RadioButton) findViewById(com.zaldanix.clusbsync.R.id.RadioRecurrenceOccurrences);
		m_cEditInterval = (EditText) findViewById(com.zaldanix.clusbsync.R.id.EditTextInterval);
		m_cLinearLayoutInterval = (LinearLayout) findViewById(com.zaldanix.clusbsync.R.id.LinearLayoutInterval);
		m_cLinearLayoutRecurrenceEnd = (LinearLayout) findViewById(com.zaldanix.clusbsync.R.id.LinearLayoutRecurrenceEnd);
		m_cLinearLayoutRecurrenceDayOfWeek = (LinearLayout) findViewById(com.zaldanix.clusbsync.R.id.LinearLayoutDayOfWeek);
		m_cButtonRecurrenceEndDate = (Button) findViewById(com.zaldanix.clusbsync.R.id.ButtonRecurrenceEndDate);
		m_cTextInterval = (TextView) findViewById(com.zaldanix.clusbsync.R.id.TextViewInterval);
		m_cButtonRecurrenceDayOfWeek = (Button) findViewById(com.zaldanix.clusbsync.R.id.ButtonRecurringDayOfWeek);
		m_cButtonAlarmTone = (Button) findViewById(com.zaldanix.clusbsync.R.id.ButtonRingtone);
		
		// No null check here: the ringtone button must exist in every layout. Clicking it opens
		// the system tone picker through onAlarmSound.
		m_cButtonAlarmTone.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				onAlarmSound();
			}
		});
        
        // Checking "completed" writes "100" to the percent field and unchecking writes "0". The
        // status then follows the percent, and verifyAlarmField disables and clears the alarm
        // while the task is complete.
        m_checkCompleted.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1)
            {
                if (arg1 == true)
                	m_textPercent.setText("100");
                else
                	m_textPercent.setText("0");
                
                updateStatusField();
				verifyAlarmField();
            }
        });
        
        m_textPercent.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View arg0, boolean arg1)
            {
            	int iPercent = 0;
            
                // Runs only when the percent field loses focus. For example, "150" becomes "100"
                // and checks completed, while "abc" becomes "0" and unchecks it.
                if (arg1 == false)
                {
                	try
                	{
                		iPercent = Integer.parseInt(m_textPercent.getText().toString());
                	}
                	catch (Exception err) {}
                	
                	if (iPercent >= 100)
                		iPercent = 100;

                	m_checkCompleted.setChecked((iPercent == 100) ?  true : false);
                	m_textPercent.setText(Integer.toString(iPercent));
                	
                    updateStatusField();
                }
            }
        });
      
        if (m_checkHasStartDate != null)
            m_checkHasStartDate.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1)
                {
                    // Guarded by m_bLoading, so setDates checking this box during a load does not
                    // open the start-date dialog.
                    if (m_bLoading == false)
                    {
                        // Unchecking calls setStartDate(0), which shows "not set".
                        // recordToContentValues also saves 0 whenever this box is unchecked.
                        if (arg1 == true)
                        {
                            // If no start date was chosen yet, it defaults to today and the picker
                            // opens, except while state is being restored. If a date already
                            // exists, clicking the button reopens the picker with that date.
                            if (mCalStartDate == null)
                            {
                                // The user just checked the checkbox indicating they want to show the Start Date button.
                                //  If the user has not actually set the date yet, then set it to something reasonable
                                //  and show the date dialog to prompt them for the actual date.
                                mCalStartDate = getDefaultStartDate();
                                updateStartDateTime();
    
                                if (m_bRestoringState == false)
                                    showDialog(START_DATE_DIALOG_ID);
                            }
                            else
                                m_buttonStartDate.performClick();
                        }
                        else
                            setStartDate(0);
                    }
                }
            });
        
        if (mAlarmDate_Button != null)
            mAlarmDate_Button.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					showDialog(ALARM_DATE_DIALOG_ID);
				}
			});
        
        // Uses the same pattern as the due date: checking the box with no alarm opens the alarm
        // dialog, and unchecking it clears mAlarmTime.
        if (m_checkHasAlarm != null)
            m_checkHasAlarm.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1)
                {
                	// updateAlarmTime sets m_bHasAlarm before it calls setChecked, so checkbox
                	// changes it makes match m_bHasAlarm and are ignored here.
                	if (m_bHasAlarm != arg1)
                	{
                		if (arg1 == true)
                		{
                			if (mAlarmTime == null)
                			{
                				showDialog(ALARM_DATE_DIALOG_ID);
                				// Reverting the check keeps the box off if the dialog is
                				// dismissed. Once a time is picked, updateAlarmTime checks it
                				// again.
                				m_checkHasAlarm.setChecked(false); // stays unchecked until an alarm time is picked
                			}
                    		else
                    			mAlarmDate_Button.performClick();
                		}
                		else
                		{
                			// Clearing mAlarmTime is what removes the alarm: recordToContentValues
                			// saves 0 for alarmDateTime when it is null.
                			mAlarmTime = null;
                   			updateAlarmTime();
                		}
                	}
                }
            });
                
        // Initialize the Priority PopUp to list the available priorities
        m_priorityEdit = (EditText)findViewById(com.zaldanix.clusbsync.R.id.task_priority_edit);
        // Selecting the "Edit List..." entry is intercepted in onPrioritySelected, which restores
        // the previous choice and opens the list editor.
        mPriorityPopUpMenu = (ButtonSpinner) findViewById(com.zaldanix.clusbsync.R.id.task_priority_spinner);
        mPriorityPopUpMenu.setAdapter(mPriorityAdapter);
        mPriorityPopUpMenu.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				onPrioritySelected();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
			
		});
        if (m_bUsePriorityString == true)
		{
			mPriorityPopUpMenu.setVisibility(View.GONE);
			m_priorityEdit.setVisibility(View.VISIBLE);
		}
		else
		{
			mPriorityPopUpMenu.setVisibility(View.VISIBLE);
			m_priorityEdit.setVisibility(View.GONE);
		}
        
        // On a fresh create, mAlarmTime is still null at this point, so this shows "not set" and
        // leaves the alarm box unchecked.
        updateAlarmTime();
        
        initializeLinking(com.zaldanix.clusbsync.R.id.task_linkinginfo_links, com.zaldanix.clusbsync.R.id.button_link_add, false);
        initializeCategories(com.zaldanix.clusbsync.R.id.task_category_entries, com.zaldanix.clusbsync.R.id.button_category_add, false);

        // These three listeners make the end options mutually exclusive in code: checking any one
        // unchecks the other two.
        m_cRadioRecurrenceEndNever.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton cButton, boolean bIsChecked)
			{   
				if (bIsChecked == true)
				{
					m_cRadioRecurrenceEndDate.setChecked(false);
					m_cRadioRecurrenceOccurrences.setChecked(false);
				}
			}
		});
        
        m_cRadioRecurrenceEndDate.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton cButton, boolean bIsChecked)
			{
				if (bIsChecked == true)
				{
					m_cRadioRecurrenceEndNever.setChecked(false);
					m_cRadioRecurrenceOccurrences.setChecked(false);
				}
			}
		});

        m_cRadioRecurrenceOccurrences.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton cButton, boolean bIsChecked)
			{
				if (bIsChecked == true)
				{
					m_cRadioRecurrenceEndDate.setChecked(false);
					m_cRadioRecurrenceEndNever.setChecked(false);
				}
			}
		});
        
		m_cRecurrenceTypes = EventActivity.RecurrenceType.getAll(getContext());
		m_cRecurrenceDaysOfWeek = EventActivity.RecurrenceDayOfWeek.getAll(getContext());
        Utility.fillSpinner(m_cSpinnerRecurrenceType, getContext(), m_cRecurrenceTypes, false, isSmallEditScreen());
		// The selected item's id is taken as the recurrence type. onChangeRecurrence then fills
		// defaults and shows the matching rows.
		m_cSpinnerRecurrenceType.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> cAdapterView, View cView, int iPosition, long lID)
			{
				onChangeRecurrence((int)lID);
			}

			@Override
			public void onNothingSelected(AdapterView<?> cAdapterView)
			{
				showRecurrence(RecurringHelper.RECURRENCETYPE_NEVER);
			}
		});

		// Status id 3 checks completed and sets the percent to 100. Any other status unchecks
		// completed, and status 1 also resets the percent to 0. Unchecking fires the completed
		// listener, which writes "0" to the percent field.
		m_spinnerStatus.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> cAdapterView, View cView, int iPosition, long lID)
			{
				long lStatus = ((Utility.SpinnerItem)m_spinnerStatus.getSelectedItem()).m_lId;

				try
				{
					Integer.parseInt(m_textPercent.getText().toString());
				}
				catch (Exception err) {}

				if (lStatus == 3)
				{
					m_checkCompleted.setChecked(true);
					m_textPercent.setText("100");
				}
				else
					m_checkCompleted.setChecked(false);
				
				if (lStatus == 1)
					m_textPercent.setText("0");
			}

			@Override
			public void onNothingSelected(AdapterView<?> cAdapterView)
			{
			}
		});
		
		m_cButtonRecurrenceEndDate.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				showDialog(RECURRENCE_ENDDATE_DIALOG_ID);
			}
		});

		m_cButtonRecurrenceDayOfWeek.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				showDialog(RECURRENCE_DAYSOFWEEK_DIALOG_ID);
			}
		});
		
		m_cSpinnerRecurrenceWeekNumber = (ButtonSpinner)findViewById(com.zaldanix.clusbsync.R.id.SpinnerRecurringWeekNumber);
        Utility.fillSpinner(m_cSpinnerRecurrenceWeekNumber, getContext(), getRecurrenceWeekNumbers());
		m_cSpinnerRecurrenceWeekNumber.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				onRecurrenceWeekNumberChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		// The "based on" spinner holds just two items, whose ids are BASED_ON_DUE_DATE and
		// BASED_ON_COMPLETION_DATE.
		m_cSpinnerBasedOn = (ButtonSpinner)findViewById(com.zaldanix.clusbsync.R.id.SpinnerBasedOn);
        cSpinnerItems.clear();
        cSpinnerItems.add(new Utility.SpinnerItem(getString(com.zaldanix.clusbsync.R.string.due_date_recurring), BASED_ON_DUE_DATE));
        cSpinnerItems.add(new Utility.SpinnerItem(getString(com.zaldanix.clusbsync.R.string.completion_date_regenerate), BASED_ON_COMPLETION_DATE));
        Utility.fillSpinner(m_cSpinnerBasedOn, getContext(), cSpinnerItems.toArray(new Utility.SpinnerItem[cSpinnerItems.size()]));
        m_cSpinnerBasedOn.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				onRecurrenceBasedOnChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		
		m_cEditOccurrences = (EditText) findViewById(com.zaldanix.clusbsync.R.id.EditTextOccurrences);
		// Default occurrence count. calculateRRule also falls back to 10 when this field cannot be
		// parsed.
		m_cEditOccurrences.setText("10");

		// initialize the location field
		setupLocationField(m_editLocation, (ImageView) findViewById(com.zaldanix.clusbsync.R.id.imageLocationPickerSearch), 1);
        
        m_editSubject.requestFocus();

        ((AttachmentListControl)findViewById(com.zaldanix.clusbsync.R.id.attachmentListControl)).setThemeID(m_iThemeID);
        initializeAttachmentListControl((AttachmentListControl)findViewById(com.zaldanix.clusbsync.R.id.attachmentListControl));

        Utility.fixLargeEditText((EditText)findViewById(com.zaldanix.clusbsync.R.id.task_note));
        
        updateAllFonts((LinearLayout) findViewById(com.zaldanix.clusbsync.R.id.LinearLayout01));
        updateCardTheme((LinearLayout) findViewById(com.zaldanix.clusbsync.R.id.LinearLayout01), m_iThemeID);

        registerForContextMenu(findViewById(m_iContextViewID));
        initContextMenu();
        
		// Posted instead of run at once, so focus and cursor placement happen on a later pass of
		// the message loop. The text length is read inside run, so the cursor goes to the end of
		// whatever the note holds by then.
		if (m_focusField == FOCUS_NOTE)
		{
			m_handler.post(new Runnable() 
			{
				@Override
				public void run()
				{
					EditText editText = m_editNote;
					int pos = editText.getText().toString().length();
					
					editText.requestFocus();
					editText.setSelection(pos);
				}
			});
		}
        
		// Autocomplete for subject and project is on unless the preference has been set to
		// something other than 1.
		if (App.getPrefLong("autoComplete", 1L) == 1L)
		{
			setupAutocomplete((AutoCompleteTextView) findViewById(com.zaldanix.clusbsync.R.id.task_subject), 5L);
			setupAutocomplete((AutoCompleteTextView) findViewById(com.zaldanix.clusbsync.R.id.task_project), 8L);
		}
		
        updateNoteFontSize(m_editNote);
        
        // For Plan Plus the project row is hidden and the category label switches to the
        // task-specific text.
        if (App.isPlanPlus(getContext()) == true)
        	findViewById(com.zaldanix.clusbsync.R.id.linearLayoutProject).setVisibility(View.GONE);
        
        if (App.isPlanPlus(getContext()) == true)
        {
        	// use the task category label
            ((TextView)findViewById(com.zaldanix.clusbsync.R.id.task_category_label)).setText(com.zaldanix.clusbsync.R.string.category_task);
        }
    }
	
    /**
     * The base dialog is created first. Each known id then replaces it with a picker or prompt,
     * and an unknown id returns the base dialog unchanged. Android creates each dialog once and
     * reuses it, so per-show setup belongs in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = super.onCreateDialog(id);
        ClxDatePickerDialog clxDatePickerDialog = null;
       
        switch (id)
        {
        case START_DATE_DIALOG_ID:
        	// A default of today makes sure the listener below always has a calendar to write
        	// into.
        	if (mCalStartDate == null)
        		mCalStartDate = getDefaultStartDate();
        	
            if (mCalStartDate != null)
            {
            	clxDatePickerDialog = new ClxDatePickerDialog(getContext(), getDialogTheme());
            	dialog = clxDatePickerDialog;
            	clxDatePickerDialog.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
    			{
    				@Override
    				public void onDateSelected(int iYear, int iMonth, int iDay)
    				{
    					// The day is stored at 12:00 in the calendar's own zone. Calendars from
    					// getDefaultStartDate are in UTC, so this gives noon UTC, matching the
    					// untimed-date form used everywhere else.
    					mCalStartDate.set(iYear, iMonth, iDay, 0, 0, 0);
    					mCalStartDate.set(Calendar.HOUR_OF_DAY, 12);
    					mCalStartDate.set(Calendar.MILLISECOND, 0);
    					updateStartDateTime();
    				}
    			});
            }
            break;
            
        case DUE_DATE_DIALOG_ID:
        	if (mCalDueDate == null)
        		mCalDueDate = getDefaultDueDate();
        	
            if (mCalDueDate != null)
            {
            	clxDatePickerDialog = new ClxDatePickerDialog(getContext(), getDialogTheme());
            	dialog = clxDatePickerDialog;
            	clxDatePickerDialog.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
    			{
    				@Override
    				public void onDateSelected(int iYear, int iMonth, int iDay)
    				{
    					// The old due instant is captured before it is overwritten, so the alarm
    					// check below can compare against it.
    					long lOldDate = 0;
    					if (mCalDueDate != null)
    						lOldDate = mCalDueDate.getTimeInMillis();
    					
    					mCalDueDate.setTimeZone(TimeZone.getTimeZone("UTC"));
    					mCalDueDate.set(iYear, iMonth, iDay, 0, 0, 0);
    					mCalDueDate.set(Calendar.HOUR_OF_DAY, 12);
    					mCalDueDate.set(Calendar.MILLISECOND, 0);
    					updateDueDateTime();
    					
    					// If the alarm fell on the old due day, it moves to the new due day and
    					// keeps its time. For example, with the due date moved three days later
    					// and the alarm at 09:00 on the old due day, the alarm becomes 09:00 on
    					// the new due day.
    					if (lOldDate != 0 && mAlarmTime != null && mAlarmTime.getTimeInMillis() > 0 && mCalDueDate != null)
    					{
    						Calendar calOldDueDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    						calOldDueDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lOldDate));
    						
    						// The old due day is read in UTC, and the alarm's fields in the
    						// alarm's own local zone. The match is made on year, month and day
    						// only.
    						if (calOldDueDate.get(Calendar.YEAR) == mAlarmTime.get(Calendar.YEAR) && calOldDueDate.get(Calendar.MONTH) == mAlarmTime.get(Calendar.MONTH) && calOldDueDate.get(Calendar.DATE) == mAlarmTime.get(Calendar.DATE))
    						{
    							// the alarm was on the old due date, move it to the new due date
    							mAlarmTime.set(Calendar.YEAR, mCalDueDate.get(Calendar.YEAR));
    							mAlarmTime.set(Calendar.MONTH, mCalDueDate.get(Calendar.MONTH));
    							mAlarmTime.set(Calendar.DATE, mCalDueDate.get(Calendar.DATE));
    							updateAlarmTime();
    						}
    					}
    				}
    			});
            }
            break;

        case ALARM_DATE_DIALOG_ID:
        case ALARM_TIME_DIALOG_ID:
        	Calendar calDefault = null;
        	
        	// The first default alarm is 08:00 local time on the due day, or on today when there
        	// is no due date.
        	if (mAlarmTime == null)
            {
            	calDefault = Calendar.getInstance();
            	if (mCalDueDate != null)
            		calDefault.set(mCalDueDate.get(Calendar.YEAR), mCalDueDate.get(Calendar.MONTH), mCalDueDate.get(Calendar.DATE));
                calDefault.set(Calendar.HOUR_OF_DAY, 8);
                calDefault.set(Calendar.MINUTE, 0);
                calDefault.set(Calendar.SECOND, 0);
                calDefault.set(Calendar.MILLISECOND, 0);
                mAlarmTime = calDefault;
            }
        	
        	ClxDateTimePickerDialog timePickerDialog = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
        	// The minute step of the time picker comes from the timePickerInterval preference,
        	// defaulting to 5.
        	timePickerDialog.setTimeInterval((int)App.getPrefLong("timePickerInterval", 5L));
        	dialog = timePickerDialog;
        	timePickerDialog.setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener()
			{
				@Override
				public void onDateTimeSelected(long lDate, long lTime, boolean bAllday)
				{
					if (mAlarmTime == null)
						mAlarmTime = Calendar.getInstance();
					
					// lDate is taken as the full alarm instant. updateAlarmTime then rewrites the
					// button and checks the alarm box.
					mAlarmTime.setTimeInMillis(lDate);
					updateAlarmTime();
				}
			});
        	
        	// Alarms are always timed, so the all-day choice is removed from the picker.
        	timePickerDialog.setIncludeAllday(false);
        	timePickerDialog.setStartDateLabel(getContext().getString(com.zaldanix.clusbsync.R.string.alarm));
        	break;
        	
        case RECURRENCE_ENDDATE_DIALOG_ID:
        	clxDatePickerDialog = new ClxDatePickerDialog(getContext(), getDialogTheme());
        	dialog = clxDatePickerDialog;
        	clxDatePickerDialog.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
			{
				@Override
				public void onDateSelected(int iYear, int iMonth, int iDay)
				{
					Calendar calDate = Calendar.getInstance();
					
					calDate.setTimeZone(TimeZone.getTimeZone("UTC"));
					// The chosen end day is stored at 12:00 UTC. Passing RECURRENCETYPE_NEVER to
					// updateRecurrenceEndTime only refreshes the button text, so the day just
					// picked is not reset to a default. Checking the end-date radio then unchecks
					// the other two options.
					calDate.set(iYear, iMonth, iDay, 0, 0, 0);
					calDate.set(Calendar.HOUR_OF_DAY, 12);
					calDate.set(Calendar.MILLISECOND, 0);
					m_lRecurrenceEndDate = calDate.getTimeInMillis();
					updateRecurrenceEndTime(RecurringHelper.RECURRENCETYPE_NEVER);
					m_cRadioRecurrenceEndDate.setChecked(true);
				}
			});
        	break;
        	
        case RECURRENCE_DAYSOFWEEK_DIALOG_ID:
        	GenericOptionList cGenericOptionList = new GenericOptionList(getContext(), m_cRecurrenceDaysOfWeek, getDialogTheme());
        	dialog = cGenericOptionList;
        	// Multiple selection changes m_bChecked on the shared days array. On a dismiss that
        	// was not cancelled, updateDayOfWeek rebuilds the label and may move the due date.
        	cGenericOptionList.setSize(1);
        	cGenericOptionList.setMultiSelect(true);
        	cGenericOptionList.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					GenericOptionList cGenericOptionList = (GenericOptionList)dialog;
					
					if (cGenericOptionList.m_bCanceled == false)
						updateDayOfWeek();
				}
			});
        	break;
        	
        case RECURRING_EDIT_PROMPT_DIALOG_ID:
        	RecurringEditPromptDialog recurringEditPromptDialog =new RecurringEditPromptDialog(getContext());
        	dialog = recurringEditPromptDialog;
        	
        	recurringEditPromptDialog.setOnAllInstancesListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Both choices set m_iEditType before reloading, so cursorToUI shows or hides
					// the recurrence section to match the choice.
					m_iEditType = EDITTYPE_ALLINSTANCES;
					loadRecord();
				}
			});

        	recurringEditPromptDialog.setOnThisInstanceListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					m_iEditType = EDITTYPE_INSTANCE;
					loadRecord();
				}
			});
        	recurringEditPromptDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					m_iResultCode = RESULT_CANCELED;
					finish();
				}
			});
        
        	break;
        }
        
        return(dialog);
    }
    
    /**
     * Runs each time a dialog is shown, so the pickers are re-seeded from the current calendars. A
     * time of 0 millis is treated as "not set", the same as null.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	
        switch (id)
        {
        case START_DATE_DIALOG_ID:
        	ClxDatePickerDialog clxDatePickerDialog = (ClxDatePickerDialog)dialog;
        	
        	if (mCalStartDate == null || mCalStartDate.getTimeInMillis() == 0)
        		mCalStartDate = getDefaultStartDate();

        	clxDatePickerDialog.initialize(mCalStartDate.get(Calendar.YEAR), mCalStartDate.get(Calendar.MONTH), mCalStartDate.get(Calendar.DATE));
        	clxDatePickerDialog.setSelectedDate(mCalStartDate.get(Calendar.YEAR), mCalStartDate.get(Calendar.MONTH), mCalStartDate.get(Calendar.DATE));
        	break;
        	
        case DUE_DATE_DIALOG_ID:
        	clxDatePickerDialog = (ClxDatePickerDialog)dialog;
        	
        	if (mCalDueDate == null || mCalDueDate.getTimeInMillis() == 0)
        		mCalDueDate = getDefaultDueDate();

        	clxDatePickerDialog.initialize(mCalDueDate.get(Calendar.YEAR), mCalDueDate.get(Calendar.MONTH), mCalDueDate.get(Calendar.DATE));
        	clxDatePickerDialog.setSelectedDate(mCalDueDate.get(Calendar.YEAR), mCalDueDate.get(Calendar.MONTH), mCalDueDate.get(Calendar.DATE));
        	break;

        case ALARM_DATE_DIALOG_ID:
        case ALARM_TIME_DIALOG_ID:
        	// onCreateDialog already filled mAlarmTime the first time, so this default applies
        	// only on later showings after the alarm was cleared. It gives the due day, or today,
        	// at the current hour plus one with minutes set to 0.
        	if (mAlarmTime == null)
            {
            	Calendar calDefault = Calendar.getInstance();
                if (mCalDueDate != null)
                    calDefault.set(mCalDueDate.get(Calendar.YEAR), mCalDueDate.get(Calendar.MONTH), mCalDueDate.get(Calendar.DATE));
                calDefault.add(Calendar.HOUR_OF_DAY, 1);
                calDefault.set(Calendar.MINUTE, 0);
                calDefault.set(Calendar.SECOND, 0);
                calDefault.set(Calendar.MILLISECOND, 0);
                mAlarmTime = calDefault;
            }
        	
        	ClxDateTimePickerDialog timePickerDialog = (ClxDateTimePickerDialog)dialog;
        	timePickerDialog.initialize(mAlarmTime.getTimeInMillis());
        	break;

        // The picker opens on m_lRecurrenceEndDate read in UTC, the same zone in which the
        // end-date listener stores it.
        case RECURRENCE_ENDDATE_DIALOG_ID:
        	clxDatePickerDialog = (ClxDatePickerDialog)dialog;
        	
        	Calendar calDate = Calendar.getInstance();
        	calDate.setTimeZone(TimeZone.getTimeZone("UTC"));
    		calDate.setTimeInMillis(m_lRecurrenceEndDate);

        	clxDatePickerDialog.initialize(calDate.get(Calendar.YEAR), calDate.get(Calendar.MONTH), calDate.get(Calendar.DATE));
        	clxDatePickerDialog.setSelectedDate(calDate.get(Calendar.YEAR), calDate.get(Calendar.MONTH), calDate.get(Calendar.DATE));
        	break;
        	
        // The days-of-week labels are refreshed before the option list is shown.
        case RECURRENCE_DAYSOFWEEK_DIALOG_ID:
        	updateDayOfWeek();
        	break;
        	
        case RECURRING_EDIT_PROMPT_DIALOG_ID:
        	RecurringEditPromptDialog recurringEditPromptDialog = (RecurringEditPromptDialog)dialog;
        	
        	String sText = getContext().getString(com.zaldanix.clusbsync.R.string.edit_item);
			// The prompt text becomes empty when no subject was loaded or the resource is empty.
			// Otherwise %1 is replaced by the subject, so a resource "Edit %1" with subject "Pay
			// rent" gives "Edit Pay rent".
			if (m_sSubject == null || sText.length() == 0)
				sText = "";
			else
				sText = sText.replace("%1", m_sSubject);
        	recurringEditPromptDialog.setDescription(sText);
        	recurringEditPromptDialog.setTitle(getContext().getString(com.zaldanix.clusbsync.R.string.edit));
            break;
        }
    }
    
    // Keep the dates and record id across a restart of the activity
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	
    	if (outState != null)
    	{
	    	// Only calendars that exist are stored. An absent key therefore means "no date" when
	    	// onRestoreInstanceState reads the bundle back.
	    	if (mCalDueDate != null)
	    		outState.putLong("mCalDueDate", mCalDueDate.getTimeInMillis());
	    	if (mCalStartDate != null)
	    		outState.putLong("mCalStartDate", mCalStartDate.getTimeInMillis());
	    	if (mAlarmTime != null)
	    		outState.putLong("mAlarmTime", mAlarmTime.getTimeInMillis());
	    	
	    	outState.putLong("mId", m_lRecordID);
    	}
    }
    
    // Restore the dates and record id saved in onSaveInstanceState
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);

    	if (savedInstanceState != null)
    	{
	    	if (savedInstanceState.containsKey("mCalDueDate") == true)
	    	{
	    		// A default calendar is created first so that it is in UTC before the saved
	    		// milliseconds are written into it.
	    		if (mCalDueDate == null)
	    			mCalDueDate = getDefaultDueDate();
	    		
    			mCalDueDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(savedInstanceState.getLong("mCalDueDate")));
    			// setDueDate also checks the due box and sets the button text, so the restored
    			// date appears without a reload.
    			setDueDate(mCalDueDate.getTimeInMillis());
	    	}
    	
	    	if (savedInstanceState.containsKey("mCalStartDate") == true)
	    	{
	    		if (mCalStartDate == null)
	    			mCalStartDate = getDefaultStartDate();
	    		
	    		mCalStartDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(savedInstanceState.getLong("mCalStartDate")));
    			setStartDate(mCalStartDate.getTimeInMillis());
	    	}
	    	
	    	if (savedInstanceState.containsKey("mAlarmTime") == true)
	    	{
	    		if (mAlarmTime == null)
	    			mAlarmTime = Calendar.getInstance();
	    		
	    		// The alarm is a real instant, so its milliseconds are restored as they are,
	    		// without the untimed-date adjustment.
	    		mAlarmTime.setTimeInMillis(savedInstanceState.getLong("mAlarmTime"));
	    		updateAlarmTime();
	    	}
	    	
	    	// The record id is always present, because onSaveInstanceState writes it in every
	    	// case.
	    	m_lRecordID = savedInstanceState.getLong("mId");
    	}
    }

    @Override
    protected void onResume()
    {
    	super.onResume();

    	// The record is reloaded on every resume except after a restore (RESULT_SAVED_INSTANCE) or when m_bSkipLoad
    	// is set.
    	if (m_iResultCode != RESULT_SAVED_INSTANCE && m_bSkipLoad == false)
    		loadRecord();

    	// Both flags are reset here, so the skip applies to one resume only and the next resume
    	// reloads the record.
    	m_iResultCode = RESULT_OK;
    	m_bSkipLoad = false;
    }

	/**
	 * Holds one dialog id and opens that dialog on each click. It is used for the due and start
	 * date buttons.
	 */
	class OnDateListener implements Button.OnClickListener
	{
		private int m_iDialogId = 0;
		OnDateListener(int iDialogId)
		{
			m_iDialogId = iDialogId;
		}
		@Override
		public void onClick(View v)
		{
			showDialog(m_iDialogId);
		}
	}
    
	// Custom listener for updating the due or start date
    class StcDateSetListener implements DatePickerDialog.OnDateSetListener
    {
    	/**
    	 * The default 0 matches no case, so onDateSet does nothing until setDialogId has been
    	 * called.
    	 */
    	private int m_iDialogId = 0;
    	
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
        	switch (m_iDialogId)
        	{
        	case START_DATE_DIALOG_ID:
        	    if (mCalStartDate == null)
        	        mCalStartDate = getDefaultStartDate();
        	    
        		mCalStartDate.set(Calendar.YEAR, year);
        		mCalStartDate.set(Calendar.MONTH, month);
        		mCalStartDate.set(Calendar.DATE, day);
        		// Only the hour is set to 12. The minutes and seconds already in the calendar stay
        		// as they were.
        		mCalStartDate.set(Calendar.HOUR_OF_DAY, 12);
        		updateStartDateTime();
        		break;
        		
        	case DUE_DATE_DIALOG_ID:
        	    if (mCalDueDate == null)
        	        mCalDueDate = getDefaultDueDate();
        		
        		mCalDueDate.set(Calendar.YEAR, year);
        		mCalDueDate.set(Calendar.MONTH, month);
        		mCalDueDate.set(Calendar.DATE, day);
        		mCalDueDate.set(Calendar.HOUR_OF_DAY, 12);
        		updateDueDateTime();
        		break;
        	}
        }
        
        public void setDialogId(int id)
        {
        	m_iDialogId = id;
        }
    }
    
    /**
     * Loads both dates from stored milliseconds, where 0 means "no date". A missing calendar is
     * created only for a non-zero value, but an existing calendar is overwritten even with 0. The
     * checkboxes and button text follow the input values, not the calendars.
     */
    private void setDates(long lDueDate, long lStartDate)
    {   
        // The method requires all three date buttons, the same guard used by the other date
        // setters and updaters.
        if (m_buttonStartDate == null || m_buttonDueDate == null || mAlarmDate_Button == null)
            return;
            
        if (mCalDueDate != null)
        	mCalDueDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDueDate));
        else
        {
            if (lDueDate != 0)
            {
                mCalDueDate = getDefaultDueDate();
                mCalDueDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDueDate));
            }
        }
        
        if (mCalStartDate != null)
            mCalStartDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lStartDate));
        else
        {
            if (lStartDate != 0)
            {
                mCalStartDate = getDefaultStartDate();
                mCalStartDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lStartDate));
            }
        }
        
        // Both calendars are normalised again and put in UTC, so later field reads and UTC
        // formatting see the same day.
        if (mCalStartDate != null)
        {
            mCalStartDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(mCalStartDate.getTimeInMillis()));
            mCalStartDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        if (mCalDueDate != null)
        {
            mCalDueDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(mCalDueDate.getTimeInMillis()));
            mCalDueDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        
        // setChecked fires the checkbox listeners. During loadRecord, m_bLoading stops them from
        // opening date dialogs.
        if (lDueDate != 0)
        {
            m_checkHasDueDate.setChecked(true);
            updateDueDateTime();
        }
        else
        {
            m_checkHasDueDate.setChecked(false);
            m_buttonDueDate.setText(com.zaldanix.clusbsync.R.string.not_set);
        }
        
        if (lStartDate != 0)
        {
            m_checkHasStartDate.setChecked(true);
            updateStartDateTime();
        }
        else
        {
            m_checkHasStartDate.setChecked(false);
            m_buttonStartDate.setText(com.zaldanix.clusbsync.R.string.not_set);
        }
    }
    
    /**
     * Same rules as setDates, for the due date alone. A value of 0 unchecks the box and shows "not
     * set".
     */
    private void setDueDate(long lDate)
    {   
        if (m_buttonStartDate == null || m_buttonDueDate == null || mAlarmDate_Button == null)
            return;
        
        if (mCalDueDate != null)
            mCalDueDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDate));
        else
        {
            if (lDate != 0)
            {
                mCalDueDate = getDefaultDueDate();
                mCalDueDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDate));
            }
        }
        
        if (lDate != 0)
        {
            m_checkHasDueDate.setChecked(true);
            updateDueDateTime();
        }
        else
        {
            m_checkHasDueDate.setChecked(false);
            m_buttonDueDate.setText(com.zaldanix.clusbsync.R.string.not_set);
        }
    }
    
    /**
     * Same rules as setDueDate, for the start date.
     */
    private void setStartDate(long lDate)
    {   
        if (m_buttonStartDate == null || m_buttonDueDate == null || mAlarmDate_Button == null)
            return;
        
        if (mCalStartDate != null)
            mCalStartDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDate));
        else
        {
            if (lDate != 0)
            {
                mCalStartDate = getDefaultStartDate();
                mCalStartDate.setTimeInMillis(Utility.verifyUntimedDateInUTC(lDate));
            }
        }
        
        if (lDate != 0)
        {
            m_checkHasStartDate.setChecked(true);
            updateStartDateTime();
        }
        else
        {
            m_checkHasStartDate.setChecked(false);
            m_buttonStartDate.setText(com.zaldanix.clusbsync.R.string.not_set);
        }
    }
    
	// extract the due date from the view
	private long getDueDate()
	{
		// Returns 0 when the due button is missing or hidden, or when there is no calendar.
		// Otherwise the calendar is reset to 12:00:00.000 UTC on its UTC day and that value is
		// returned.
		if (m_buttonDueDate == null)
			return 0;
		
		long lResult = 0;
		if (mCalDueDate != null && m_buttonDueDate.getVisibility() == View.VISIBLE)
		{
			mCalDueDate.setTimeZone(TimeZone.getTimeZone("UTC"));
			mCalDueDate.set(Calendar.HOUR_OF_DAY, 12);
	    	mCalDueDate.set(Calendar.MINUTE, 0);
	    	mCalDueDate.set(Calendar.SECOND, 0);
	    	mCalDueDate.set(Calendar.MILLISECOND, 0);
	    	
	    	lResult = mCalDueDate.getTimeInMillis();
		}
	
		return(lResult);
	}

	/**
	 * Builds the content values only to check the subject. A blank subject blocks the save unless
	 * the record is a template with a name; otherwise the base class's save flow continues.
	 */
	@Override
	protected void onSave()
	{
	    // error if no subject
	    String sSubject = recordToContentValues().getAsString("subject");
	    // A blank or whitespace-only subject blocks the save, unless a template has a name.
	    if( (sSubject == null || sSubject.trim().isEmpty()) && (m_bIsTemplate == false || ((EditText)findViewById(com.zaldanix.clusbsync.R.id.editTextTemplateName)).getText().toString().length() == 0) ) {
	        showErrorDialog(com.zaldanix.clusbsync.R.string.error_enter_subject);
            return;
	    }

	    super.onSave();
	}

    // extract the start date from the view
    private long getStartDate()
    {
        // Mirrors getDueDate: 0 unless a start calendar exists and its button is visible,
        // otherwise 12:00 UTC on the stored day.
        if (m_buttonStartDate == null)
            return 0;
        
        long lResult = 0;
        if (mCalStartDate != null && m_buttonStartDate.getVisibility() == View.VISIBLE)
        {
            mCalStartDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            mCalStartDate.set(Calendar.HOUR_OF_DAY, 12);
            mCalStartDate.set(Calendar.MINUTE, 0);
            mCalStartDate.set(Calendar.SECOND, 0);
            mCalStartDate.set(Calendar.MILLISECOND, 0);
            
            lResult = mCalStartDate.getTimeInMillis();
        }
    
        return(lResult);
    }
    
    /**
     * Copies the alarm into a new calendar and drops seconds and milliseconds, so 09:30:45.500
     * becomes 09:30:00.000. Returns 0 when there is no alarm.
     */
    private long getAlarmTime()
    {
        long lResult = 0;
        Calendar calAlarmTime = Calendar.getInstance();

        if (mAlarmTime != null)
        {
            calAlarmTime.setTimeInMillis(mAlarmTime.getTimeInMillis());
            calAlarmTime.set(Calendar.SECOND, 0);
            calAlarmTime.set(Calendar.MILLISECOND, 0);
            lResult = calAlarmTime.getTimeInMillis();
        }
        
        return(lResult);
    }
    
    /**
     * A task counts as complete when the box is checked or the percent field parses to 100 or
     * more. A percent that cannot be parsed leaves the checkbox result alone.
     */
    protected boolean isCompleted()
    {
    	boolean bCompleted = false;

    	if (m_checkCompleted != null)
            bCompleted = m_checkCompleted.isChecked();
    	
    	if (m_textPercent != null)
    	{
    		try
    		{
    			if (Integer.parseInt(m_textPercent.getText().toString()) >= 100)
    				bCompleted = true;
    		}
    		catch (NumberFormatException err) {}
    	}
    	
    	return(bCompleted);
    }

    // extract the fields from the interface and place in a ContentValues
    @Override
    protected ContentValues recordToContentValues()
    {
    	ContentValues cv = new ContentValues();
        
    	// Every field is read inside one try. An exception is logged, and the values put so far
    	// are returned, so a failure partway through gives a partial set.
    	try
    	{
			String sSubject = m_editSubject.getText().toString();
			String sNote = m_editNote.getText().toString();
			String sLocation = m_editLocation.getText().toString();
			String sProject = m_editProject.getText().toString();
			// The stored priority is the spinner position plus one. Position 0 gives priority 1.
			int iPriority = mPriorityPopUpMenu.getSelectedItemPosition() + 1;
			String sPriorityString = m_priorityEdit.getText().toString();
			int iCompleted = isCompleted() ? 1 : 0;
			int percent = 0;
			try
			{
				percent = Integer.parseInt(m_textPercent.getText().toString());
			}
			catch (NumberFormatException err) {}

			// Percent is clamped to 0..100. Text that is not a number counts as 0.
			if (percent >= 100)
				percent = 100;
			else if (percent <= 0)
				percent = 0;
			
			// The status is synced to the percent before it is read, so a percent of 100 always
			// saves the status with id 3.
			updateStatusField();
			
			String sStatus = ((Utility.SpinnerItem)m_spinnerStatus.getSelectedItem()).m_sName;
			int iTempInt = m_checkPrivate.isChecked() ? 1 : 0;
    		long lPrivate = 0; 
			if (iTempInt == 1)
				lPrivate = 1;
			else
				lPrivate = 0;
			
			cv.put("subject", sSubject);
	   		cv.put("note", sNote);
	   		cv.put("location", sLocation);
	   		cv.put("project", sProject);
            cv.put("clxcategory", CL_Tables.Categories.getFirstCategory(m_sCategories));
            cv.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(m_sCategories));
	   		// The modification time is set on every build, including the build onSave makes only
	   		// to check the subject.
	   		cv.put("modifiedHH", System.currentTimeMillis());
			
			if (m_bUsePriorityString == true)
			{
				cv.put("priorityString", sPriorityString);
			}
			else
			{
		   		cv.put("priority", iPriority);
	    		// The alphabetic style stores the selected entry's name. The other styles store
	    		// the text that CL_Tables gives for the numeric priority.
	    		cv.put("priorityString", (m_lPriorityStyle == 2) ? ((PriorityString)mPriorityPopUpMenu.getSelectedItem()).Name : CL_Tables.Tasks.priorityToString(getContext(), iPriority));
			}
	   		
	   		cv.put("completed", iCompleted);
	   		cv.put("percentComplete", percent);
	   		cv.put("status", sStatus);
            cv.put("private", lPrivate);
            
            long dateDue=0;

            // The rule is computed first because the due-date and alarm steps depend on it.
            // Computing it can also create a due date through initializeDueDate.
            String sRecurring = calculateRRule();
			if (sRecurring != null)
				sRecurring = sRecurring.trim();
            
            // Due Date
            if( m_buttonDueDate != null )
            {
                dateDue = getDueDate();

                // An unchecked due box clears the due date only when there is no rule. A recurring
                // task keeps its due date whatever the box shows.
                if (m_checkHasDueDate.isChecked() == false && (sRecurring == null || sRecurring.length() == 0))
                    dateDue = 0;

                long dateDueSaved = dateDue;
                // A recurring task with no due date gets today as its due date. dateDue itself
                // stays 0, so the alarm shift below is skipped for this save.
                if (dateDue == 0 && sRecurring != null && sRecurring.length() > 0)
                {
                    // if task is recurring but there is no due date, initialize one in the UI
                    initializeDueDate();

                    dateDueSaved = getDueDate(); // extract the value from the UI
                }
            
                // The due date is saved under startTimestamp; the start date goes under
                // startDate2.
                cv.put("startTimestamp", dateDueSaved);
            }
            
			// Start Date
			if( m_buttonStartDate != null )
			{
    			long dateStart = getStartDate();
    			// An unchecked start box always saves 0, even when a start calendar still exists.
    			if (m_checkHasStartDate.isChecked() == false)
    				dateStart = 0;
    			
    			cv.put("startDate2", dateStart);
			}
			
			// Alarm Time
			if( mAlarmDate_Button != null )
			{
    			long lAlarmTime = getAlarmTime();
    			long lNewAlarmTime = lAlarmTime;
                // For a recurring series, originalAlarm is kept at the same distance before the
                // series' original start as the alarm is before the current due date, and then
                // given the alarm's local hour and minute. For example, an alarm two days before
                // the due date at 09:00 gives an original alarm two days before the original start
                // at 09:00.
                if (sRecurring != null && sRecurring.length() > 0 && lAlarmTime > 0 && m_lOriginalRecurrenceStartDate > 0 && dateDue != 0)
                {
                    lNewAlarmTime = m_lOriginalRecurrenceStartDate - (dateDue - lAlarmTime);
                    if (lNewAlarmTime != 0)
                    {
                        Calendar calOrigAlarmTime = Calendar.getInstance();
                        calOrigAlarmTime.setTimeInMillis(lAlarmTime);
                        int iTimeHour = calOrigAlarmTime.get(Calendar.HOUR_OF_DAY);
                        int iTimeMinute = calOrigAlarmTime.get(Calendar.MINUTE);
                        
                        calOrigAlarmTime.setTimeInMillis(lNewAlarmTime);
                        calOrigAlarmTime.set(Calendar.HOUR_OF_DAY, iTimeHour);
                        calOrigAlarmTime.set(Calendar.MINUTE, iTimeMinute);
                        calOrigAlarmTime.set(Calendar.SECOND, 0);
                        calOrigAlarmTime.set(Calendar.MILLISECOND, 0);
                        lNewAlarmTime = calOrigAlarmTime.getTimeInMillis();
                    }
                }
                // A recurring task's alarm that is already in the past is saved as 0, while
                // originalAlarm keeps the computed value. A one-time task keeps a past alarm.
                if (sRecurring != null && sRecurring.length() > 0 && lAlarmTime < System.currentTimeMillis())
                    lAlarmTime = 0;
			
                cv.put("alarmDateTime", lAlarmTime);
                cv.put("originalAlarm", lNewAlarmTime);
                // Snooze state is reset on every save.
                cv.put("lastSnooze", 0);
			}
			
			cv.put("multiContactIds", getLinkIds());
			cv.put("multiContactNames", getLinkNames());
	   		cv.put("rrule", sRecurring);
            // recurrenceStartDate is written only for a new record, or for a record with no stored
            // original start, so an existing series keeps its first date.
            if (sRecurring != null && sRecurring.trim().length() > 0 && (m_lRecordID <= 0 || m_lOriginalRecurrenceStartDate == 0))
                cv.put("recurrenceStartDate", cv.getAsLong("startTimestamp"));
            
            // A completed recurring task is not saved as completed. saveRecord instead calls
            // App.completeTask, which moves the series on.
            if (sRecurring != null && sRecurring.trim().length() > 0 && iCompleted == 1)
            {
            	// remove completed so that it isn't set completed for recurring tasks
    			cv.remove("completed");
    			
    			if (percent == 100)
    				cv.remove("percentComplete");
            }

			// The structured location is written as it is, whether it came from the cursor or from
			// the picker.
			cv.put("locLat", m_cLocation.Latitude);
			cv.put("locLong", m_cLocation.Longitude);
			cv.put("locCompany", m_cLocation.Company);
			cv.put("locStreet", m_cLocation.Street);
			cv.put("locCity", m_cLocation.City);
			cv.put("locState", m_cLocation.State);
			cv.put("locZip", m_cLocation.Zip);
			cv.put("locCountry", m_cLocation.Country);
			cv.put("locMapFile", m_cLocation.MapFile);
			cv.put("locMapFileOther", m_cLocation.MapFileOther);
			cv.put("locMapType", m_cLocation.MapType);
			
			// An empty string stands for the default alarm sound. cursorToUI leaves the tone unset
			// when it reads an empty value back.
			cv.put("alarmTone", m_uriAlarmSound != null ? m_uriAlarmSound.toString() : "");
    	} 
    	catch (Exception err) 
    	{
    		Log.e(TAG, "recordToContentValues()", err);
    	}
        
        return(cv);
    }
    
    /**
     * Returns false only when there is no database. A failure during the save is logged and true
     * is still returned. The Today widgets are refreshed only when a row was updated or inserted.
     */
    @Override
    public boolean saveRecord()
    {
    	super.saveRecord();
    	
    	if (App.DB == null)
    		return(false);
    	
        int iRet = 0;
    	try
    	{
	        ContentValues cv = recordToContentValues();
	
	        String sSubject = null;
	        if (cv.containsKey("subject") == true)
        		sSubject = cv.getAsString("subject");

	        String sNote = null, sLocation = null, sRecurring = null;
	        if (cv.containsKey("note") == true)
	        	sNote = cv.getAsString("note");
	        if (cv.containsKey("location") == true)
	        	sLocation = cv.getAsString("location");
	        if (cv.containsKey("rrule") == true)
	        	sRecurring = cv.getAsString("rrule");
	
	        // recordToContentValues removes "completed" for a completed recurring task, so
	        // isCompleted is asked again. This keeps the recurrence step at the end working.
	        int iCompleted = 0;
	        if (cv.containsKey("completed") == true)
	        	iCompleted = cv.getAsInteger("completed");
	        else
	        	iCompleted = isCompleted() ? 1 : 0;
	
			// Decides whether a new task may be inserted, or a template with no name written.
			boolean bHasSubject = sSubject != null && sSubject.length() > 0;
			
	        if (m_bIsTemplate)
	        {
    			// A template is written only when it has a subject or a name. It is updated in
    			// place only when an existing template is being edited; a template made from a
    			// task is always inserted.
    			cv = App.DB.taskToTemplate(cv);
    			cv.put("name", ((EditText)findViewById(com.zaldanix.clusbsync.R.id.editTextTemplateName)).getText().toString());
				cv.put("modifiedHH", System.currentTimeMillis());
                
    			if (bHasSubject == true || cv.getAsString("name").length() > 0)
    			{
	    			if (m_lRecordID > 0 && m_lTemplateFromID == 0)
	    				App.DB.updateTemplate(m_lRecordID, cv);
	    			else
	    				m_lRecordID = App.DB.insertTemplate(cv);
    			}
	        }
	        else
	        {
                AttachmentListControl cAttachments = (AttachmentListControl)findViewById(com.zaldanix.clusbsync.R.id.attachmentListControl);

                // For a single-instance edit, m_lRecordID becomes the id returned by completeTask,
                // and the rule is dropped so the update below writes no rule onto that record.
                if (m_iEditType == EDITTYPE_INSTANCE)
				{
					m_lRecordID = App.DB.completeTask(m_lRecordID, (iCompleted == 1) ? true : false);
		        	cv.remove("rrule");
				}
	        	
	        	// An existing record is written only when its fields or attachments changed. The
	        	// toast, the contact updates and the change notice follow only in that case.
	        	if (m_lRecordID > 0)
	        	{
            		boolean bChanged = App.DB.updateAttachmentsForRecord(3, m_lRecordID, cAttachments.getAttachments());

            		if (App.DB.isTaskChanged(cv, m_lRecordID) == true || bChanged == true)
            		{
                        Toast toast = Toast.makeText(getContext(), com.zaldanix.clusbsync.R.string.save_record, Toast.LENGTH_SHORT);
                        toast.show();
	        			iRet  = App.DB.updateTask(m_lRecordID, cv);
	        			
	        			// Now we need to update the linked contacts' HasHistory field
	        			updateLinkedContactsHasHistory();
	                	
	                	// update the NextAction date for the linked contacts
	        			App.DB.updateContactNextAction(cv.getAsString("multiContactIds"));

	        			onUserChangedRecord(3, m_lRecordID);
            		}
        		}
	        	else if (bHasSubject == true)
	        	{
                    Toast toast = Toast.makeText(getContext(), com.zaldanix.clusbsync.R.string.save_record, Toast.LENGTH_SHORT);
                    toast.show();
	        		m_lRecordID = App.DB.insertTask(cv);
                    if (m_lRecordID >= 0)
                    	iRet = 1;
                    
            		App.DB.updateAttachmentsForRecord(3, m_lRecordID, cAttachments.getAttachments());

                    // Now we need to update the linked contacts' HasHistory field
	        		updateLinkedContactsHasHistory();
                	
                	// update the NextAction date for the linked contacts
	        		App.DB.updateContactNextAction(cv.getAsString("multiContactIds"));
                	
                    onUserAddedRecord(3, m_lRecordID);
	        	}
	        }

			// A completed recurring task is handed to App.completeTask after it is saved, to move
			// the series on.
			if (sRecurring != null && sRecurring.trim().length() > 0 && iCompleted == 1)
				App.completeTask(getContext(), m_lRecordID, true);  // it's recurring so we have to recalculate the task too
			
			// let mobilealarms requery whether its active
			AlarmDatabase.logAlarm(TAG, "startSetNextAlarm() called (saved task)");
			// Any shown notification for this task's alarm is dismissed, using alarm id 0 when
			// there is no alarm database, and the next alarm is scheduled.
			TaskAlarm.dismissNotificationMgr(getContext(), (App.AlarmDB == null) ? 0 : App.AlarmDB.getAlarmIDByTaskID(m_lRecordID));
			DejaLink.startSetNextAlarm(getContext(), true, m_handler);
			
			// Reorder the alpha priorities for this task's due date (and for today when
			//  the task is due today or earlier) when unique priorities are forced.
			if (App.getPrefBool("planPlusForceTaskPriorityUnique") == true)
			{
				// Needs a saved id and both the priority and due-date values. It runs only for a
				// non-empty priority string.
				if (m_lRecordID > 0 && cv.containsKey("priorityString") == true && cv.containsKey("startTimestamp"))
				{
					long lDate = cv.getAsLong("startTimestamp");
					String sPriority = cv.getAsString("priorityString");
					if (sPriority != null && sPriority.length() > 0)
					{
						// The saved task's due date is reordered first, with its id. Then the due
						// date, or today's date when it is due today or earlier, is reordered
						// again with id 0.
						boolean bToday = App.DB.getTaskDueDateForTodayOrEarlier(lDate);
						App.DB.reorderAlphaPriorityByDate(m_lRecordID, lDate, bToday);
						
						if (bToday == true)
							lDate = App.DB.getTaskDueDateForToday();
						
						App.DB.reorderAlphaPriorityByDate(0, lDate, bToday);
					}
				}
			}
    	}
    	catch (Exception err)
    	{
    		Log.e(TAG, "saveTask failed", err);
    		return(true);
    	}
	        
        if (iRet > 0)
			WidgetTodaySmall.updateWidgets(getContext());
		
		return(true);
	}
	
	/**
	 * A record imported from vCal always counts as temporary, so cancelling deletes it.
	 */
	@Override
	public boolean isTempRecord()
	{
        boolean bResult = super.isTempRecord();

        if (m_bIsVCal == true)
            bResult = true;
        
    	return(bResult);
	}
            
    /**
     * Cancelling deletes a temporary record and any temporary attachments, then closes. If any
     * step throws, the error is logged and the activity stays open.
     */
    @Override
    public void onCancel()
    {
    	try
    	{
    		m_iResultCode = RESULT_CANCELED;
    		if (isTempRecord() == true && App.DB != null)
    			App.DB.deleteTask(m_lRecordID);
		
    		// no temp attachments are saved when cancel is selected
    		((AttachmentListControl)findViewById(com.zaldanix.clusbsync.R.id.attachmentListControl)).deleteTemporaryAttachments();
    		finish();
    	}
    	catch (Exception err)
    	{
    		Log.e(TAG, "onCancel failed", err);
    	}
    }
        
	@Override
	protected void onDelete()
	{
		try
		{
			// A new, unsaved task (-1) has nothing to delete. After a delete the result code is
			// RESULT_DELETED.
			if (m_lRecordID >= 0 && App.DB != null)
			{
				AlarmDatabase.logAlarm(TAG, "startSetNextAlarm() called (deleted task)");
				
				// A template is deleted only when an existing template is being edited, but the
				// activity closes with RESULT_DELETED either way. No confirmation is asked for.
				if (m_bIsTemplate)
				{
					if (m_lTemplateFromID == 0)
						App.DB.deleteTemplate(m_lRecordID);
					m_iResultCode = RESULT_DELETED;
					finish();
				}
				else
				{
		        	// Date whose alpha priorities get reordered after the delete
					long lDueDate = App.DB.getTaskDueDate(m_lRecordID);
					// The due date and its today flag are read before the delete runs, because the
					// record no longer exists when the callback fires.
					final boolean bToday = App.DB.getTaskDueDateForTodayOrEarlier(lDueDate);
					
					if (bToday == true)
						lDueDate = App.DB.getTaskDueDateForToday();
					
					final long lDate = lDueDate;
					
					// Only a positive result makes the callback reorder priorities, notify,
					// dismiss the alarm, reschedule and close. Otherwise the activity stays open.
					final DejaLink.GenericCallback callback = new DejaLink.GenericCallback()
					{
						@Override
						public void onComplete(int iResult)
						{
							if (iResult > 0)
							{
						        if (App.getPrefBool("planPlusForceTaskPriorityUnique") == true)
									App.DB.reorderAlphaPriorityByDate(0, lDate, bToday);
	        		
								// notify the user that the data changed
	        		            onUserDeletedRecord(3, m_lRecordID);
	        		            
	        		            TaskAlarm.dismissNotificationMgr(getContext(), (App.AlarmDB == null) ? 0 : App.AlarmDB.getAlarmIDByTaskID(m_lRecordID));
	        	            
	        	            	// let mobilealarms requery whether its active
	        	    			DejaLink.startSetNextAlarm(getContext());
								m_iResultCode = RESULT_DELETED;
								finish();
							}
						}
					};
					
					// Deleting one instance first detaches it through completeTask(id, false),
					// then deletes the returned id (or the task, for its last instance), both once
					// the user confirms, as for an event.
					if (m_iEditType == EDITTYPE_INSTANCE)
					{
						// App.confirmDelete runs this Runnable when the user confirms. The
						// activity is still closed through the callback with result 1.
						App.confirmDelete(getContext(), m_iThemeID, m_sSubject, new Runnable()
						{
							public void run()
							{
								long lCopyID = App.DB.completeTask(m_lRecordID, false);
								// The last instance leaves no copy (0), so the task itself goes
								if (lCopyID > 0)
									m_lRecordID = lCopyID;
								App.deleteTask(m_lRecordID, getContext());
								callback.onComplete(1);
							}
						});
					}
					else
						App.deleteTaskConfirm(m_lRecordID, getContext(), callback, m_iThemeID);
				}
			}
		}
		catch (Exception err)
		{
			Log.e(TAG, "onDelete failed", err);
		}
	}

    /**
     * Handles the due checkbox. As with the start date, checking with no date defaults to today
     * and opens the picker, checking with a date reopens the picker, and unchecking calls
     * setDueDate(0). Changes made while loading are ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (m_bLoading == false && m_buttonDueDate != null)
        {
            if (isChecked == true)
            {
                if (mCalDueDate == null)
                {
                    // The user just checked the checkbox indicating they want to show the Due Date button.
                    //  If the user has not actually set the date yet, then set it to something reasonable
                    //  and show the date dialog to prompt them for the actual date.
                    mCalDueDate = getDefaultDueDate();
                    updateDueDateTime();

                    if (m_bRestoringState == false)
                        showDialog(DUE_DATE_DIALOG_ID);
                }
                else
                	m_buttonDueDate.performClick();
                
            	// The alarm display is refreshed after the due date is set or reopened.
            	updateAlarmTime();
            }
            else
            	setDueDate(0);
        }
    }
    
    // updates the due date field based on the value in mCalDueDate
    private void updateDueDateTime()
    {
    	// Same three-button guard as the date setters. A missing due calendar is replaced with
    	// today before formatting.
    	if (m_buttonStartDate == null || m_buttonDueDate == null || mAlarmDate_Button == null)
	        return;
    	
        if (mCalDueDate == null)
            mCalDueDate = getDefaultDueDate();

        String date = m_dateFormatUTC.format((mCalDueDate.getTime()));
        
        m_buttonDueDate.setText(date);
        // When the box actually changes, this setChecked triggers onCheckedChanged. Outside a
        // load, that opens the due picker, which is why initializeDueDate sets m_bLoading around
        // its call.
        m_checkHasDueDate.setChecked(true);
        
        // Correct StartDate if it comes after DueDate
        if ( mCalDueDate!=null && mCalStartDate!=null && mCalDueDate.getTimeInMillis() < mCalStartDate.getTimeInMillis() )
        {
            // The start date is moved onto the due date. The two become equal, so
            // updateStartDateTime finds nothing to fix and the mutual calls stop.
            mCalStartDate.setTimeInMillis(mCalDueDate.getTimeInMillis() );
            updateStartDateTime();
        }
    }
    
    // updates the start date field based on the value in mCalStartDate
    private void updateStartDateTime()
    {
        if (m_buttonStartDate == null || m_buttonDueDate == null || mAlarmDate_Button == null)
            return;
        
        // The calendar is used only to read the start date's day, month and weekday for the
        // week-number spinner.
        Calendar calToday = Calendar.getInstance();
        
        if (mCalStartDate == null)
            mCalStartDate = getDefaultStartDate();

        String sDate = m_dateFormatUTC.format((mCalStartDate.getTime()));
        m_buttonStartDate.setText(sDate);
        m_checkHasStartDate.setChecked(true);

        // Correct DueDate if it is less than the StartDate
        if (mCalDueDate!=null && mCalStartDate!=null && mCalDueDate.getTimeInMillis() < mCalStartDate.getTimeInMillis() )
        {
            // The due date is moved onto the start date. After this they are equal, so
            // updateDueDateTime does not move the start date again.
            mCalDueDate.setTimeInMillis(mCalStartDate.getTimeInMillis() );
            updateDueDateTime();
        }
        
        // select the week number that matches the new start date
        calToday.setTimeInMillis(mCalStartDate.getTimeInMillis());
        int iDate = calToday.get(Calendar.DATE);
        int iYear = calToday.get(Calendar.YEAR);
        int iMonth = calToday.get(Calendar.MONTH);
        int iDayOfWeek = calToday.get(Calendar.DAY_OF_WEEK);
        // These are computed from the start date in the local zone. The maximum is how many times
        // the start date's weekday occurs in its month.
        int iWeekInstance = RecurringHelper.getWeekInstanceInMonth(iDate);
        int iMaxWeekInstance = RecurringHelper.getWeekInstanceMaxInMonth(iYear, iMonth, iDayOfWeek);
        
        // A fifth occurrence is shown as "last" (BYDAY_LAST); the spinner holds only 1 to 4 and BYDAY_LAST.
        if (iWeekInstance == 5)
            iWeekInstance = RecurringHelper.BYDAY_LAST;

        // Assumes the spinner already has a selected item, which fillSpinner in initializeView
        // gives it.
        Utility.SpinnerItem cSelectedItem = (Utility.SpinnerItem)m_cSpinnerRecurrenceWeekNumber.getSelectedItem();
        int iOldWeekInstance = (int)cSelectedItem.m_lId;
        int iCount = m_cSpinnerRecurrenceWeekNumber.getCount();
        for (int iIndex = 0; iIndex < iCount; iIndex++)
        {
            Utility.SpinnerItem cSpinnerItem = (Utility.SpinnerItem)m_cSpinnerRecurrenceWeekNumber.getItemAtPosition(iIndex);

            if (cSpinnerItem.m_lId == iWeekInstance)
            {
                // If "last" is selected and the start date is the final occurrence of its weekday
                // in the month, "last" stays selected. For example, with four such weekdays in the
                // month, a start on the fourth keeps "last" rather than switching to "fourth".
                if (iOldWeekInstance == RecurringHelper.BYDAY_LAST && iMaxWeekInstance == iWeekInstance)
                    return;
                
                m_cSpinnerRecurrenceWeekNumber.setSelection(iIndex);
                return;
            }
        }
    }

    // updates the date and time fields based on the values in mAlarmTime
    private void updateAlarmTime()
    {
        if (m_buttonStartDate == null || m_buttonDueDate == null || mAlarmDate_Button == null)
            return;
        
        if (mAlarmTime != null)
        {
            // Date and time use the device zone, because the alarm is a real instant.
            String sDate = m_dateFormat.format(mAlarmTime);
            String sTime = m_timeFormat.format(mAlarmTime);
            mAlarmDate_Button.setText(sDate + " " + sTime);
            
            // m_bHasAlarm is set before setChecked, so the alarm checkbox listener sees no
            // difference and neither opens a dialog nor clears the alarm.
            m_bHasAlarm = true;
        	if (m_checkHasAlarm.isChecked() == false)
        		m_checkHasAlarm.setChecked(true);
        }
        else
        {
            String sDate = getContext().getString(com.zaldanix.clusbsync.R.string.not_set);
            String sTime = getContext().getString(com.zaldanix.clusbsync.R.string.not_set);
            mAlarmDate_Button.setText(sDate);

            m_bHasAlarm = false;
        	if (m_checkHasAlarm.isChecked() == true)
        		m_checkHasAlarm.setChecked(false);
        }
    }
    
    /**
     * Returns a new UTC calendar for today's local date at 00:00, passed through
     * verifyUntimedDateInUTC. Every call returns a separate instance.
     */
    protected Calendar getDefaultStartDate()
    {
    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar now = Calendar.getInstance();

        // To ensure all untimed dates aren't affected by the local timezone we have to build the UTC version using the current day
        cal.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.setTimeInMillis(Utility.verifyUntimedDateInUTC(cal.getTimeInMillis()));
        
        return(cal);
    }
    
    /**
     * The default due date is the same as the default start date, today.
     */
    protected Calendar getDefaultDueDate()
    {
        return(getDefaultStartDate());
    }
    
	@Override
	public long getAddDate()
	{
		return(0);
	}
	/**
	 * Record type 3 is the value passed to the attachment and change-notice calls elsewhere.
	 */
	@Override
	protected int getRecordType()
	{
		return(3);
	}

	/**
	 * Fills the form from one task row, reading each column by position, so the cursor layout must
	 * match getTask and templateToTask. A null cursor sets the defaults for a new task instead.
	 */
	@Override
	protected void cursorToUI(Cursor c)
	{
		// A template, or a task loaded from one, is always edited as the whole series.
		if (m_bLoadingFromTemplate || m_bIsTemplate)
			m_iEditType = EDITTYPE_ALLINSTANCES;
		
        if (c != null)
        {
        	String sSubject = c.getString(1);
        	if (m_editSubject != null)
        		m_editSubject.setText(sSubject, TextView.BufferType.EDITABLE);
        	m_sSubject = sSubject;
        	String sLocation = c.getString(7);
        	if (m_editLocation != null)
        		m_editLocation.setText(sLocation);
        	String sProject = c.getString(20);
        	if (m_editProject != null)
        		m_editProject.setText(sProject, TextView.BufferType.EDITABLE);
        	String sNote = c.getString(6);
        	if (m_editNote != null)
        	{
	            removeLengthFilter(m_editNote); // remove any length filter so the whole note is shown
	        	m_editNote.setText(sNote, TextView.BufferType.EDITABLE);
        	}
        	
        	// Column 9 holds the category. When it is empty, column 2 is used instead.
        	String sCategory = c.getString(9);
			if (sCategory == null || sCategory.length() == 0)
				sCategory = c.getString(2);
        	
        	// Dates are set before the rule is loaded, because loadRRule needs mCalDueDate to
        	// parse the rule.
        	setDates(c.getLong(4), c.getLong(13));
        	
    		String sPriorityString = c.getString(12);
    		m_priorityEdit.setText(sPriorityString);

    		if (m_bUsePriorityString == false)
    		{
	    		// The alphabetic style matches the stored name, adding it to the list if it is not
	    		// there. The other styles use column 3 minus one as the position: a stored 2
	    		// selects position 1, and a value past the end selects the last item.
	    		if (m_lPriorityStyle == 2)
				{
					selectAlphaPriorityEntry(sPriorityString);
				}
				else
				{
					int iPriority = c.getInt(3) - 1;
	
					if (iPriority < mPriorityPopUpMenu.getCount())
						mPriorityPopUpMenu.setSelection(iPriority);
					else
						mPriorityPopUpMenu.setSelection(mPriorityPopUpMenu.getCount() - 1); // select the last item
				}
    		}
    		
    		// The percent sets a first guess at the status: 1 with "0" when the value is out of
    		// range, otherwise 2. Setting the text does not fire the focus listener.
    		int percent = c.getInt(11);
    		if (percent > 100 || percent <= 0)
    		{
    			Utility.SetSpinnerItemLong(m_spinnerStatus, 1L);
    			m_textPercent.setText("0");
    		}
    		else
    		{
    			m_textPercent.setText(Integer.toString(percent));
    			Utility.SetSpinnerItemLong(m_spinnerStatus, 2L);
    		}
    		
        	// Checking here fires the completed listener, which writes "100" and updates the
        	// status. The status name matched below runs afterwards, so the stored status wins.
        	if (c.getInt(5) == 1)
        		m_checkCompleted.setChecked(true);
    		
        	// A null status is shown as "not started". The match needs the item name to equal the
        	// text exactly.
        	String sStatus = c.getString(10);
        	if (sStatus == null)
        		sStatus = getString(com.zaldanix.clusbsync.R.string.status_not_started);
        	
        	int iCount = m_spinnerStatus.getCount();
        	for (int iIndex = 0; iIndex < iCount; iIndex++)
        	{
        		Utility.SpinnerItem spinnerItem = (Utility.SpinnerItem) m_spinnerStatus.getItemAtPosition(iIndex);
        		if (spinnerItem.m_sName.contentEquals(sStatus))
        		{
        			m_spinnerStatus.setSelection(iIndex);
        			break;
        		}
        	}
        	
        	// Column 25 is preferred for the alarm. Column 8 is used when it is 0, and a result of
        	// 0 or less means no alarm.
        	long lOriginalAlarm = c.getLong(25);
        	long lAlarm = lOriginalAlarm;
        	if (lAlarm == 0)
        		lAlarm = c.getLong(8);
        	
        	if (lAlarm > 0)
        	{
        		if (mAlarmTime == null)
        			mAlarmTime = Calendar.getInstance();
        		
        		mAlarmTime.setTimeInMillis(lAlarm);
        	}
        	else
        		mAlarmTime = null;
        	
        	updateAlarmTime();

            if (c.getLong(14) > 0)
    			m_checkPrivate.setChecked(true);
        	else
        		m_checkPrivate.setChecked(false);
        	
        	addLinks(c.getString(15), c.getString(16));

        	String sRecurring = null;
        	// An instance edit clears the rule and hides the whole recurring section, so
        	// calculateRRule then returns "".
        	if (m_iEditType == EDITTYPE_INSTANCE)
        	{
        		loadRRule("");
        		mRRule = "";
        		
        		findViewById(com.zaldanix.clusbsync.R.id.LinearLayoutRecurring).setVisibility(View.GONE);
        	}
        	else
        	{
	        	sRecurring = c.getString(21);
	        	if (sRecurring != null)
	        		sRecurring = sRecurring.trim();
	        	loadRRule(sRecurring);
	        	mRRule = sRecurring;
        	}
        	// The series' original start is kept for recordToContentValues, which rebuilds
        	// originalAlarm from it on save.
        	m_lOriginalRecurrenceStartDate = c.getLong(22);
        	
            // For a recurring task with an original alarm, the alarm is rebuilt against the
            // current due date (column 4). The day gap reported by calculateDayDifference is
            // subtracted and the local time of day is kept, so a gap of 2 puts the alarm two days
            // before the due day.
            if (sRecurring != null && sRecurring.length() > 0 && lOriginalAlarm > 0 && m_lOriginalRecurrenceStartDate > 0)
            {
            	long lStartDate = c.getLong(4);
            	if (lStartDate != 0)
            	{
	            	Calendar calOriginalStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	            	Calendar calOriginalAlarm = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	            	Calendar calOriginalAlarmTime = Calendar.getInstance();
	            	long lStart = Utility.verifyUntimedDateInUTC(m_lOriginalRecurrenceStartDate);
	            	calOriginalStart.setTimeInMillis(lStart);
            		calOriginalAlarm.setTimeInMillis(lOriginalAlarm);
            		calOriginalAlarmTime.setTimeInMillis(lOriginalAlarm);
            		int iDifferenceDays = Utility.calculateDayDifference(calOriginalStart, calOriginalAlarm);
			    	
			    	if (mAlarmTime == null)
			    		mAlarmTime = Calendar.getInstance();

			    	// Place the alarm the same number of days before the current due date
			    	mAlarmTime.setTimeInMillis(Utility.verifyUntimedDateInUTC(lStartDate));
			    	mAlarmTime.add(Calendar.DAY_OF_MONTH, -iDifferenceDays);
			    	mAlarmTime.set(Calendar.HOUR_OF_DAY, calOriginalAlarmTime.get(Calendar.HOUR_OF_DAY));
			    	mAlarmTime.set(Calendar.MINUTE, calOriginalAlarmTime.get(Calendar.MINUTE));
			    	mAlarmTime.set(Calendar.SECOND, calOriginalAlarmTime.get(Calendar.SECOND));
			    	mAlarmTime.set(Calendar.MILLISECOND, calOriginalAlarmTime.get(Calendar.MILLISECOND));
			    	updateAlarmTime();
            	}
            }
            
          	// An empty tone column leaves m_uriAlarmSound unchanged, and the button then shows the
          	// default alarm name.
          	String sAlarmTone = c.getString(32);
        	if (sAlarmTone != null && sAlarmTone.length() > 0)
        		m_uriAlarmSound = Uri.parse(sAlarmTone);
        	
        	m_cButtonAlarmTone.setText(getAlarmText(m_uriAlarmSound));
        	
        	// Column 28 is longitude and column 29 latitude. They feed both the base-class fields
        	// and m_cLocation.
        	m_dLocationLongitude = c.getDouble(28);
        	m_dLocationLatitude = c.getDouble(29);
        	
    	    m_cLocation.Name = c.getString(7);
    	    m_cLocation.Latitude = c.getDouble(29);
            m_cLocation.Longitude = c.getDouble(28);
            m_cLocation.Company = c.getString(34);
            m_cLocation.Street = c.getString(35);
            m_cLocation.City = c.getString(36);
            m_cLocation.State = c.getString(37);
            m_cLocation.Zip = c.getString(38);
            m_cLocation.Country = c.getString(39);
            m_cLocation.MapFile = c.getString(41);
            m_cLocation.MapFileOther = c.getString(42);
            m_cLocation.MapType = c.getInt(40);

            updateCategory(sCategory);

            AttachmentListControl cAttachments = (AttachmentListControl)findViewById(com.zaldanix.clusbsync.R.id.attachmentListControl);

            // The attachment list is cleared first, so a reload does not repeat attachments. It is
            // filled by the row id in column 0.
            cAttachments.clearAttachments();

            cAttachments.addAttachments( App.DB.getAttachmentInfos( 3, c.getLong( 0 ) ) );

            BaseActivity.updateAllFonts(cAttachments);
        }
        else
        {
    		// Defaults for a new task. The category comes from the intent extra, then from the
    		// defaultCategoryTask preference; "-" or null means no category.
    		Intent intent = getIntent();
    		String sCategory = null;
        	m_textPercent.setText("0");
            setDueDate(0);
            setStartDate(0);
        	
    		if (isTabletSubScreen() == false && intent != null)
        		sCategory = intent.getStringExtra("extraCategory");
    		
    		if (sCategory == null || sCategory.length() == 0)
    			sCategory = App.getPrefStr("defaultCategoryTask", "");

    		if (sCategory == null || sCategory.equalsIgnoreCase("-"))
    			sCategory = "";
    		
        	if (isTabletSubScreen() == false && intent != null)
	    	    addLinks(intent.getStringExtra("extraMultiContactIds"), intent.getStringExtra("extraMultiContactNames"));
            
        	// Plan Plus selects the first priority. Otherwise the middle entry is selected at
        	// size/2, so a three-item list selects index 1.
        	if (App.isPlanPlus(getContext()) == true)
        		mPriorityPopUpMenu.setSelection(0);
        	else
        	{
        		int iPosition = mPriorityStrings.size() / 2;
        		mPriorityPopUpMenu.setSelection(iPosition);
        	}
        	
        	// Both calendars are cleared so that setDates creates only the ones whose value is
        	// non-zero.
        	mCalDueDate = null;
            mCalStartDate = null;
            
            // Set the Start date and/or Due date to today if the preference is set
            Calendar calNow = Calendar.getInstance();
    		// Today's local date at 12:00 UTC, the same untimed form the date pickers produce.
    		Calendar calUntimedDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    		calUntimedDate.set(calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH), calNow.get(Calendar.DATE));
    		calUntimedDate.set(Calendar.HOUR_OF_DAY, 12);
    		calUntimedDate.set(Calendar.MINUTE, 0);
    		calUntimedDate.set(Calendar.SECOND, 0);
    		calUntimedDate.set(Calendar.MILLISECOND, 0);

            long lStartDate = 0;
            long lDueDate = 0;

            // The preferences taskDefaultStartDate and taskDefaultDueDate, when set to 1, give the
            // new task today as its start or due date.
            if (App.getPrefLong("taskDefaultStartDate", 0) == 1)
                lStartDate = calUntimedDate.getTimeInMillis();
            
            if (App.getPrefLong("taskDefaultDueDate", 0) == 1)
                lDueDate = calUntimedDate.getTimeInMillis();
            
            // If the caller passed in EXTRA_DUE_DATE as part of the intent, use that as the Due Date
            if (intent != null && intent.hasExtra(EXTRA_DUE_DATE) == true)
                lDueDate = intent.getLongExtra(EXTRA_DUE_DATE, 0);
                
            // Set due, start date
            setDates(lDueDate, lStartDate);
            
            updateStatusField();

            m_cButtonAlarmTone.setText(getAlarmText(m_uriAlarmSound));
            
            updateCategory(sCategory);
            
            mAlarmTime = null;
            updateAlarmTime();

            if (intent != null)
            {
	            if (intent.getBooleanExtra("extraPrivate", false) == true)
	    			m_checkPrivate.setChecked(true);

	            // allows another app to provide the note field contents
	            if (intent.hasExtra("extraNote") == true)
					m_editNote.setText(intent.getStringExtra("extraNote"));

				if (intent.hasExtra(Intent.EXTRA_SUBJECT) == true)
					m_editSubject.setText(intent.getStringExtra(Intent.EXTRA_SUBJECT));
            }
            
            // The recurrence panel is laid out for the type selected at that spinner position,
            // read from m_cRecurrenceTypes.
            showRecurrence((int)m_cRecurrenceTypes[m_cSpinnerRecurrenceType.getSelectedItemPosition()].m_lID);
        }
        
        // verifyEditType may call loadRecord again. The nested run returns at once because the
        // edit type is no longer unknown.
        verifyEditType();
		verifyAlarmField();
	}
	
	/**
	 * Keeps m_bLoading true for the whole fill. An id above 0 loads the task or template; anything
	 * else shows the defaults through cursorToUI(null).
	 */
	@Override
	protected void loadRecord()
	{
		super.loadRecord();
		
		m_bLoading = true;
		
        if (m_lRecordID > 0 && App.DB != null)
        {
        	Cursor cTask = null;
        	Cursor cTaskTemplate = null;
        	
        	if (m_bIsTemplate)
        	{
        		// An existing template is converted to a task-shaped cursor. Otherwise a template
        		// is being made from the task: the task row is turned into template values, and
        		// their "data" JSON is read back as a task cursor.
        		if (m_lTemplateFromID == 0)
        		{
        			cTaskTemplate = App.DB.getTemplate(m_lRecordID);
        			if (cTaskTemplate != null)
				    	if (cTaskTemplate.moveToFirst() == true)
			    			cTask = App.DB.templateToTask(cTaskTemplate);
        		}
        		else
        		{
        			Cursor cSourceTask = App.DB.getTask(m_lRecordID);
        			if (cSourceTask != null)
        			{
				    	if (cSourceTask.moveToFirst() == true)
        				{
    	        			ContentValues cv = App.DB.taskToTemplate(ClSqlDatabase.cursorToContentValues(cSourceTask));
    	        			ContentValues cvTask = ClSqlDatabase.JSONtoContentValues(cv.getAsString("data"));
    	        			
    						cTask = ClSqlDatabase.contentValuesToCursor(ClSqlDatabase.getFields(getRecordType()), cvTask);
        				}
				    	
				    	// Only the source cursor is closed here. The converted cursor is closed
				    	// after cursorToUI.
				    	cSourceTask.close();
        			}
        		}
        		
    			m_iEditType = EDITTYPE_ALLINSTANCES;
        	}
        	else
        		cTask = App.DB.getTask(m_lRecordID);
        	
            if (cTask != null)
            {
		    	// An empty cursor leaves the form as it is; the new-task defaults are not applied.
		    	if (cTask.moveToFirst() == true)
		    		cursorToUI(cTask);
		    	
		    	cTask.close();
		    	
		       	// The template cursor is still open at this point, so its column 1 can fill the
		       	// template name field.
		       	if (m_bIsTemplate && cTaskTemplate != null)
		       		((EditText)findViewById(com.zaldanix.clusbsync.R.id.editTextTemplateName)).setText(cTaskTemplate.getString(1));
            }
            
            if (cTaskTemplate != null)
            	cTaskTemplate.close();
        }
		else
			cursorToUI(null);
		
		m_bLoading = false;
		
		if (m_lRecordID > 0)
			Log.d(TAG, "loadRecord() " + m_editSubject.getText());
		else
			Log.d(TAG, "loadRecord() [new record]");
	}
	
    /**
     * Shows only the recurrence rows that apply to the type. Weekly gets days of week (only when
     * based on the due date), interval, end and "based on". Monthly and yearly by weekday get the
     * week number and no "based on". Other types show interval, end and "based on". "Never" hides
     * everything.
     */
    protected void showRecurrence(int iRecurrenceType)
    {
		boolean bShowInterval = false;
		boolean bShowEndDate = false;
		boolean bShowDayOfWeek = false;
		boolean bShowWeekInstance = false;
		boolean bShowBasedOn = false;

    	switch (iRecurrenceType)
    	{
    	case RecurringHelper.RECURRENCETYPE_NEVER:
    		break;
    		
    	case RecurringHelper.RECURRENCETYPE_WEEKLY:
    		bShowDayOfWeek = (((Utility.SpinnerItem)m_cSpinnerBasedOn.getSelectedItem()).m_lId == BASED_ON_DUE_DATE) ? true : false;
    		// The due button is refreshed, which also creates a due date if none exists.
    		updateDueDateTime();
    		
    		bShowInterval = true;
			bShowEndDate = true;
			bShowBasedOn = true;
    		break;
    		
    	// types based on the week instance in the month
    	case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY:
    	case RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY:
    		bShowInterval = true;
			bShowEndDate = true;
    		bShowWeekInstance = true;
    		break;
    		
    	default:
    		bShowInterval = true;
			bShowEndDate = true;
			bShowBasedOn = true;
    		break;
    	}
    	
		m_cLinearLayoutInterval.setVisibility(bShowInterval ? View.VISIBLE : View.GONE);
		m_cLinearLayoutRecurrenceEnd.setVisibility(bShowEndDate ? View.VISIBLE : View.GONE);
		m_cLinearLayoutRecurrenceDayOfWeek.setVisibility(bShowDayOfWeek ? View.VISIBLE: View.GONE);
    	findViewById(com.zaldanix.clusbsync.R.id.LinearLayoutWeekNumber).setVisibility((bShowWeekInstance) ? View.VISIBLE: View.GONE);
    	findViewById(com.zaldanix.clusbsync.R.id.LinearLayoutBasedOn).setVisibility((bShowBasedOn) ? View.VISIBLE: View.GONE);
    }
    
    protected void onChangeRecurrence(int iRecurrenceType)
    {
    	// An empty interval becomes 1, and with no end option chosen "never" is selected. These
    	// defaults are applied before the rows are shown.
    	if (m_cEditInterval.getText().toString().length() == 0)
    		m_cEditInterval.setText("1");
    	
    	// if no ending option is selected - choose never end
    	if (m_cRadioRecurrenceEndNever.isChecked() == false && m_cRadioRecurrenceEndDate.isChecked() == false && m_cRadioRecurrenceOccurrences.isChecked() == false)
    		m_cRadioRecurrenceEndNever.setChecked(true);
    	
    	// The order matters: the end date comes first, then the days of week, which may move the
    	// due date, and the visibility last.
    	updateRecurrenceEndTime(iRecurrenceType);	
    	updateDayOfWeek();
    	showRecurrence(iRecurrenceType);
    }
    
    protected void updateRecurrenceEndTime(int iRecurrenceType)
    {
        // With RECURRENCETYPE_NEVER only the button text is refreshed. For any other type a
        // missing due date is first created through initializeDueDate.
        Calendar calDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	
    	// RECURRENCETYPE_NEVER has no rule; only the button text is refreshed.
    	if (iRecurrenceType == RecurringHelper.RECURRENCETYPE_NEVER)
    	{
            m_cButtonRecurrenceEndDate.setText(m_dateFormatUTC.format(new Date(m_lRecurrenceEndDate)));
    		return;
    	}
    	
    	// if the end time is not after the due date then update it
        if (mCalDueDate == null)
            initializeDueDate();

        updateDueDateTime();
    	// The threshold is one day after the due date, so an end date on the due day or the next
    	// day counts as unset.
    	calDate.setTimeInMillis(mCalDueDate.getTimeInMillis());
        calDate.add(Calendar.DATE, 1);
    	long lNewDate = calDate.getTimeInMillis();

    	// The end date is reset when it is unset or not later than one day past the due date. It
    	// becomes the due day at 00:00 plus a span that depends on the type: 7 days for RECURRENCETYPE_DAILY,
    	// one month for RECURRENCETYPE_WEEKLY, one year for RECURRENCETYPE_MONTHLY_BYDAY and RECURRENCETYPE_MONTHLY_BYDATE, and five years for RECURRENCETYPE_YEARLY_BYDAY and RECURRENCETYPE_YEARLY_BYDATE.
    	if (m_lRecurrenceEndDate == 0 || m_lRecurrenceEndDate <= lNewDate)
    	{
    		// The new end date starts from the day DateToGMT gives for the due date, at 00:00. The
    		// span for the type is then added, so a daily rule ends seven days later.
    		m_lRecurrenceEndDate = Utility.DateToGMT(mCalDueDate.getTimeInMillis());
        	
        	if (iRecurrenceType == RecurringHelper.RECURRENCETYPE_NEVER)
        		iRecurrenceType = (int)((RecurrenceType)m_cSpinnerRecurrenceType.getSelectedItem()).m_lID;

        	calDate.setTimeInMillis(m_lRecurrenceEndDate);
        	calDate.set(Calendar.HOUR_OF_DAY, 0);
        	calDate.set(Calendar.MINUTE, 0);
        	calDate.set(Calendar.SECOND, 0);
        	calDate.set(Calendar.MILLISECOND, 0);
        	
        	// default end date depends on the recurrence type
        	switch (iRecurrenceType)
        	{
        	case RecurringHelper.RECURRENCETYPE_DAILY:
        		calDate.add(Calendar.DATE, 7);
        		break;
        		
        	case RecurringHelper.RECURRENCETYPE_WEEKLY:
        		calDate.add(Calendar.MONTH, 1);
        		break;
        		
        	case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY:
        	case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDATE:
        		calDate.add(Calendar.YEAR, 1);
        		break;
        		
        	case RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY:
        	case RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE:
        		calDate.add(Calendar.YEAR, 5);
        		break;
        	}
        	
        	m_lRecurrenceEndDate = calDate.getTimeInMillis();
    	}
        
        // The button always shows the end date in UTC, the zone the date was built in.
        m_cButtonRecurrenceEndDate.setText(m_dateFormatUTC.format(new Date(m_lRecurrenceEndDate)));
        
    	// interval label
    	switch (iRecurrenceType)
    	{
    	case RecurringHelper.RECURRENCETYPE_DAILY:
    		m_cTextInterval.setText(com.zaldanix.clusbsync.R.string.days);
    	    break;
    	    
    	case RecurringHelper.RECURRENCETYPE_WEEKLY:
    		m_cTextInterval.setText(com.zaldanix.clusbsync.R.string.weeks);
    	    break;
    	    
    	case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDAY:
		case RecurringHelper.RECURRENCETYPE_MONTHLY_BYDATE:
    		m_cTextInterval.setText(com.zaldanix.clusbsync.R.string.months);
    	    break;
    	    
    	case RecurringHelper.RECURRENCETYPE_YEARLY_BYDAY:
    	case RecurringHelper.RECURRENCETYPE_YEARLY_BYDATE:
    		m_cTextInterval.setText(com.zaldanix.clusbsync.R.string.Recurr_every_years);
    	    break;
    	}
    }
    
    /**
     * For a weekly rule, when no day is checked it checks the due date's weekday. When none of the
     * first seven entries has that weekday's id and a day is checked, it moves the due date
     * forward day by day, up to seven days, to that checked day. It then builds the button label.
     */
    protected void updateDayOfWeek()
    {
        ClxSimpleDateFormat dayShortFormat = new ClxSimpleDateFormat("EEEE");
        String sDayOfWeek = "";
    	// Assumes the type spinner has a selection. Only a weekly rule touches the day list.
    	int iRecurrenceType = (int)((RecurrenceType)m_cSpinnerRecurrenceType.getSelectedItem()).m_lID;
    	
    	if (mCalDueDate != null)
    	{
    		updateDueDateTime();
			int iDayOfWeek = RecurringHelper.convertCalendarDayOfWeek(mCalDueDate.get(Calendar.DAY_OF_WEEK));
    		
			if (m_cRecurrenceDaysOfWeek != null && iRecurrenceType == RecurringHelper.RECURRENCETYPE_WEEKLY)
	    	{
				boolean bInitializedList = true;
				boolean bInitialized = false;
				boolean bFound = false;
	    		
	    		// The first and last loops read entries 0 to 6, so the day list must hold at least
	    		// seven entries.
	    		for (int iIndex = 0; iIndex < 7; iIndex++)
				{
					if (m_cRecurrenceDaysOfWeek[iIndex].m_lID == iDayOfWeek)
					{
						bFound = true;
						break;
					}
				}

	    		for (int iIndex = 0; iIndex < m_cRecurrenceDaysOfWeek.length; iIndex++)
				{
					if (m_cRecurrenceDaysOfWeek[iIndex].m_bChecked == true)
					{
						bInitializedList = false;
						break;
					}
				}

	    		for (int iIndex = 0; iIndex < m_cRecurrenceDaysOfWeek.length; iIndex++)
	    		{
	    			if (bInitializedList == true && m_cRecurrenceDaysOfWeek[iIndex].m_lID == iDayOfWeek)
	    			{
	    				m_cRecurrenceDaysOfWeek[iIndex].m_bChecked = true;
	    				m_cRecurrenceDaysOfWeek[iIndex].m_bActive = true;
	    			}
	    			
	    			// bInitialized limits the move to the first checked day found, and the inner
	    			// loop stops after seven steps.
	    			if (bFound == false && m_cRecurrenceDaysOfWeek[iIndex].m_bChecked == true && bInitialized == false && m_cRecurrenceDaysOfWeek[iIndex].m_lID != iDayOfWeek)
					{
  						for (int iIndex2 = 0; iIndex2 < 7; iIndex2++)
  						{
  							mCalDueDate.add(Calendar.DAY_OF_WEEK, 1);
  							iDayOfWeek = RecurringHelper.convertCalendarDayOfWeek(mCalDueDate.get(Calendar.DAY_OF_WEEK));
  							
  							if (m_cRecurrenceDaysOfWeek[iIndex].m_lID == iDayOfWeek)
  							{
  								updateDueDateTime();
  								break;
  							}
  						}
  						
  						bInitialized = true;
					}
	    			
					// The label lists the checked day labels, joined with ", ". With none checked,
					// the due date formatted with the "EEEE" pattern is shown instead.
					if (m_cRecurrenceDaysOfWeek[iIndex].m_bChecked == true)
					{
						if (sDayOfWeek.length() > 0)
							sDayOfWeek += ", ";
						
						sDayOfWeek += m_cRecurrenceDaysOfWeek[iIndex].m_sLabel;
					}
	    		}
	    	}

			if (sDayOfWeek.length() == 0)
				sDayOfWeek = dayShortFormat.format(mCalDueDate.getTimeInMillis());

	    	m_cButtonRecurrenceDayOfWeek.setText(sDayOfWeek);
    	}
    }
    
    // Returns the checked days of the week combined from their RecurrenceDayOfWeek.m_lID
    //  values; 0 when no day is checked. Calls updateDayOfWeek() first.
    protected int getDayOfWeek()
    {
    	// Each checked entry's id is ORed in, so checked ids 2 and 8 give 10. updateDayOfWeek runs
    	// first and can both check the due day and move the due date.
    	int iResult = 0;
    	
    	if (m_cRecurrenceDaysOfWeek != null)
    	{
    		updateDayOfWeek();
    		int iLen = m_cRecurrenceDaysOfWeek.length;
    		for (int iIndex = 0; iIndex < iLen; iIndex++)
    		{
    			if (m_cRecurrenceDaysOfWeek[iIndex].m_bChecked == true)
    				iResult |= m_cRecurrenceDaysOfWeek[iIndex].m_lID;
    		}
    	}
    	
    	return(iResult);
    }

    /**
     * Parses a stored rule against the due date and moves it into the widgets: type, weekly days,
     * "based on", interval, end date and end option. onChangeRecurrence always runs at the end, so
     * an empty rule still resets the panel to "never".
     */
    protected void loadRRule(String sRecurringInfo)
    {
		// This is the same array as the field, so the day flags set here are the ones getDayOfWeek
		// and the dialog see.
		EventActivity.RecurrenceDayOfWeek[] cRecurrenceInfoDaysOfWeek = m_cRecurrenceDaysOfWeek;
		int iCount = 0;
    	RecurringHelper cRecurrence = null;
    	boolean bRegenerative = false;

    	if (mCalDueDate == null)
    		Log.d(TAG, "WARNING!! loadRRule() with no due date");
    	
    	// A rule needs more than one non-blank character and a due date. Otherwise the widgets are
    	// left as they are and the type "never" is applied.
    	if (sRecurringInfo != null && sRecurringInfo.trim().length() > 1 && mCalDueDate != null)
    	{
        	cRecurrence = new RecurringHelper(sRecurringInfo, mCalDueDate.getTimeInMillis(), null, null);
        	
			iCount = m_cSpinnerRecurrenceType.getCount();
			int iTempCount;
        	for (int iIndex = 0; iIndex < iCount; iIndex++)
			{
				if (((RecurrenceType)m_cSpinnerRecurrenceType.getItemAtPosition(iIndex)).m_lID == cRecurrence.m_iRecurrenceType)
				{
					m_cSpinnerRecurrenceType.setSelection(iIndex);
					break;
				}
			}

        	if (cRecurrence.m_iRecurrenceType == RecurringHelper.RECURRENCETYPE_WEEKLY)
        	{
        		iTempCount = cRecurrenceInfoDaysOfWeek.length;

				for (int iIndex = 0; iIndex < iTempCount; iIndex++)
				{
					// Each day's id is treated as a bit of the rule's day mask, and its checked
					// and active flags are set to match.
					if ((cRecurrence.m_iDayOfWeek & cRecurrenceInfoDaysOfWeek[iIndex].m_lID) != 0)
					{
						cRecurrenceInfoDaysOfWeek[iIndex].m_bChecked = true;
						cRecurrenceInfoDaysOfWeek[iIndex].m_bActive = true;
					}
					else
					{
						cRecurrenceInfoDaysOfWeek[iIndex].m_bChecked = false;
						cRecurrenceInfoDaysOfWeek[iIndex].m_bActive = false;
					}
				}
        	}
    		
    		// A regenerative rule selects BASED_ON_COMPLETION_DATE, and any other rule selects
    		// BASED_ON_DUE_DATE.
    		bRegenerative = cRecurrence.m_bRegenerative;
    		long lBasedOn = bRegenerative ? BASED_ON_COMPLETION_DATE : BASED_ON_DUE_DATE;
    		
    		iCount = m_cSpinnerBasedOn.getCount();
    		for (int iIndex = 0; iIndex < iCount; iIndex++)
			{
				if (((Utility.SpinnerItem)m_cSpinnerBasedOn.getItemAtPosition(iIndex)).m_lId == lBasedOn)
				{
					m_cSpinnerBasedOn.setSelection(iIndex);
					break;
				}
			}
    		
    		m_cEditInterval.setText(Integer.toString(cRecurrence.m_iInterval));
    		// The rule's end date replaces the stored one, so updateRecurrenceEndTime keeps it
    		// when it lies later than the due date plus one day.
    		m_lRecurrenceEndDate = cRecurrence.m_lRecurrenceEndDate;
    		
    		// A completion-based rule with an occurrence count selects the occurrences option; an
    		// end date of ENDDATE_NONE means the rule never ends.
    		if (bRegenerative == true && cRecurrence.m_iOccurrences >= 0)
    		{
    			m_cEditOccurrences.setText(Integer.toString(cRecurrence.m_iOccurrences));
	    		m_cRadioRecurrenceOccurrences.setChecked(true);
    		}
    		else if (m_lRecurrenceEndDate == RecurringHelper.ENDDATE_NONE)
    			m_cRadioRecurrenceEndNever.setChecked(true);
    		else
    			m_cRadioRecurrenceEndDate.setChecked(true);
    	}
    	
    	onChangeRecurrence(cRecurrence == null ? RecurringHelper.RECURRENCETYPE_NEVER : cRecurrence.m_iRecurrenceType);
    }

    /**
     * Returns "" when no recurrence type is chosen. An interval below 1 or not a number becomes 1,
     * and an unreadable occurrence count becomes 10. "Never" is encoded as end date ENDDATE_NONE, and a
     * completion-based rule that never ends gets -1 occurrences.
     */
    protected String calculateRRule()
    {
		RecurrenceType cRecurrenceType = (RecurrenceType)m_cSpinnerRecurrenceType.getSelectedItem();
		int iInterval = 0;
		int iOccurrences = 0;
		String sRecurring = "";
		boolean bRegenerative = false;

		// The occurrence count is read only for a completion-based rule.
		long lBasedOn = ((Utility.SpinnerItem)m_cSpinnerBasedOn.getSelectedItem()).m_lId;
		if (lBasedOn == BASED_ON_COMPLETION_DATE)
		{
			bRegenerative = true;
			try
			{
				iOccurrences = Integer.parseInt(m_cEditOccurrences.getText().toString());
			}
			catch (NumberFormatException e)
			{
				Log.e(TAG, "calculateRRule()", e);
				iOccurrences = 10;
			}
		}
		
		int iRecurrenceType = (int)cRecurrenceType.m_lID;
		if (iRecurrenceType != RecurringHelper.RECURRENCETYPE_NEVER)
		{	
			// A due date is created when none exists, because the rule is built from the due
			// date's milliseconds.
			if (mCalDueDate == null)
	            initializeDueDate();
			
	    	try
	        {
	    		iInterval = Integer.parseInt(m_cEditInterval.getText().toString());
	    		if (iInterval < 1)
	    			iInterval = 1;
	        }
	        catch (NumberFormatException e)
	        {
	        	Log.e(TAG, "calculateRRule() 2", e);
	        	iInterval = 1;
	        }
	    	
	        // getDayOfWeek can move the due date, so it must run before the due date is read
	        // below.
	        int iDayOfWeek = getDayOfWeek();
    		
			// With "never" checked the end becomes ENDDATE_NONE. With the end-date or occurrences
			// option it is the stored m_lRecurrenceEndDate.
			long lEndDate = m_cRadioRecurrenceEndNever.isChecked() == true ? RecurringHelper.ENDDATE_NONE : m_lRecurrenceEndDate;
			
			int iWeekInstance = (int)((Utility.SpinnerItem)m_cSpinnerRecurrenceWeekNumber.getSelectedItem()).m_lId;
	    	RecurringHelper cRecurring = new RecurringHelper(iRecurrenceType, mCalDueDate.getTimeInMillis(), lEndDate, iInterval, iDayOfWeek, iWeekInstance, null);
	        
	    	if (bRegenerative == true)
	    	{
	    		cRecurring.m_bRegenerative = true;
	    		// A completion-based rule with no end stores -1 occurrences. Otherwise the parsed
	    		// count is stored.
	    		if (lEndDate == RecurringHelper.ENDDATE_NONE)
	    			cRecurring.m_iOccurrences = -1;
	    		else
	    			cRecurring.m_iOccurrences = iOccurrences;
	    	}
	    	
			sRecurring = cRecurring.toRRule();
		}
    	
		return(sRecurring);
    }
    
    // Sets a default due date when there is none (used for recurring tasks)
    protected void initializeDueDate()
    {
        if (mCalDueDate == null)
        {
        	// Changes nothing when a due date already exists.
        	mCalDueDate = getDefaultDueDate();
        	m_bLoading = true; // keep the due date checkbox listener from reacting
        	updateDueDateTime();
        	m_bLoading = false;
        }
    }
    
    /**
     * Ids 1 to 4 and BYDAY_LAST for "last", matching the week instance handling in updateStartDateTime.
     */
    protected Utility.SpinnerItem[] getRecurrenceWeekNumbers()
    {
    	ArrayList<Utility.SpinnerItem> cList =  new ArrayList<Utility.SpinnerItem>();

		cList.add(new Utility.SpinnerItem(getString(com.zaldanix.clusbsync.R.string.first), 1L));
		cList.add(new Utility.SpinnerItem(getString(com.zaldanix.clusbsync.R.string.second), 2L));
		cList.add(new Utility.SpinnerItem(getString(com.zaldanix.clusbsync.R.string.third), 3L));
		cList.add(new Utility.SpinnerItem(getString(com.zaldanix.clusbsync.R.string.fourth), 4L));
		cList.add(new Utility.SpinnerItem(getString(com.zaldanix.clusbsync.R.string.last), RecurringHelper.BYDAY_LAST));
    	
        return(cList.toArray(new Utility.SpinnerItem[cList.size()]));
    }
    
    /**
     * Moves the start date (or the due date when there is no start) to the chosen week number of
     * its weekday in the same month, keeping the due-start gap. For example, a Tuesday start with
     * the due date three days later becomes the second Tuesday and three days after it.
     */
    protected void onRecurrenceWeekNumberChanged()
    {
		Utility.SpinnerItem item = (Utility.SpinnerItem)m_cSpinnerRecurrenceWeekNumber.getSelectedItem();
		Calendar calNow = Calendar.getInstance();
		int iRecurrenceType = (int)((RecurrenceType)m_cSpinnerRecurrenceType.getSelectedItem()).m_lID;
		Calendar calStart = null;

		// Does nothing for a non-recurring task, for a missing selection or due date, or when
		// getDayOfMonthForNthDayOfWeek returns a day below 1.
		if (iRecurrenceType == RecurringHelper.RECURRENCETYPE_NEVER)
			return;
		
		if (item != null && mCalDueDate != null)
		{
			long lStart = 0;
			long lEnd = mCalDueDate.getTimeInMillis();
			long lDelta = 0;
			
			if (mCalStartDate != null)
				lStart = mCalStartDate.getTimeInMillis();
			
			if (lStart == 0)
				lStart = lEnd;
			
			// lDelta is the due date minus the start date; it is 0 when no start date is set.
			lDelta = lEnd - lStart;
			calStart = calNow;
			calStart.setTimeInMillis(lStart);
			int iDate = RecurringHelper.getDayOfMonthForNthDayOfWeek(calStart.get(Calendar.YEAR), calStart.get(Calendar.MONTH), calStart.get(Calendar.DAY_OF_WEEK), (int)item.m_lId);
			
			if (iDate >= 1)
			{
				calStart.set(Calendar.DAY_OF_MONTH, iDate);
				lStart = calStart.getTimeInMillis();
				// The due date is set before the start date. updateStartDateTime then finds due
				// not earlier than start and leaves it.
				mCalDueDate.setTimeInMillis(lStart + lDelta);
		        updateDueDateTime();
		        
		        if ( mCalStartDate!=null)
                {
                    mCalStartDate.setTimeInMillis(lStart);
                    updateStartDateTime();
                }
			}
		}
    }
    
    /**
     * A due-date rule shows the end-date option and a completion rule shows the occurrences
     * option. An option that no longer fits is switched to "never". The days-of-week row is hidden
     * for a completion rule and shown again for a weekly due-date rule.
     */
    protected void onRecurrenceBasedOnChanged()
    {
		Utility.SpinnerItem item = (Utility.SpinnerItem)m_cSpinnerBasedOn.getSelectedItem();
		if (item == null)
			return;
		
		findViewById(com.zaldanix.clusbsync.R.id.LinearLayoutRecurrenceEndDate).setVisibility(item.m_lId == BASED_ON_DUE_DATE ? View.VISIBLE : View.GONE);
		findViewById(com.zaldanix.clusbsync.R.id.LinearLayoutOccurrences).setVisibility(item.m_lId == BASED_ON_COMPLETION_DATE ? View.VISIBLE : View.GONE);

		if (item.m_lId == BASED_ON_COMPLETION_DATE)
		{
			if (m_cRadioRecurrenceEndDate.isChecked() == true)
				m_cRadioRecurrenceEndNever.setChecked(true);

			m_cLinearLayoutRecurrenceDayOfWeek.setVisibility(View.GONE);
		}
		else
		{
			if (m_cRadioRecurrenceOccurrences.isChecked() == true)
				m_cRadioRecurrenceEndNever.setChecked(true);
			
			if ((int)((RecurrenceType)m_cSpinnerRecurrenceType.getSelectedItem()).m_lID == RecurringHelper.RECURRENCETYPE_WEEKLY)
				m_cLinearLayoutRecurrenceDayOfWeek.setVisibility(View.VISIBLE);
		}
    }
    
    protected void onAlarmSound()
    {
    	// The picker starts on the current sound, and its result goes to onAlarmPicker.
    	showAlarmPicker(m_uriAlarmSound, new BaseActivity.ShowAlarmPickerCallback()
		{
    		@Override
    		public void onShowAlarmPicker(Uri uri)
    		{
    			onAlarmPicker(uri);
    		}
		});
    }

    /**
     * A null result leaves everything as it is. The system default notification or ringtone URI is
     * stored as null and shown as the default alarm. Any other URI shows its ringtone title.
     */
    protected void onAlarmPicker(Uri uri)
	{
		if (uri != null)
		{
			String sTitle = null;

			if (uri.compareTo(Settings.System.DEFAULT_NOTIFICATION_URI) == 0 || uri.compareTo(Settings.System.DEFAULT_RINGTONE_URI) == 0)
			{
				uri = null;
				sTitle = getString(com.zaldanix.clusbsync.R.string.default_alarm);

			}
			else
			{
				Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
				if (ringtone != null)
					sTitle = ringtone.getTitle(getContext());
			}

			// A URI with no ringtone title keeps the old button text but still replaces the stored
			// URI.
			if (sTitle != null)
				m_cButtonAlarmTone.setText(sTitle);
			
			m_uriAlarmSound = uri;
		}
	}

    // returns the sound name for uriSound, or the default alarm name
    protected String getAlarmText(Uri uriSound)
    {
    	// Returns the default alarm name when the URI is null, has no ringtone, or the lookup
    	// throws.
    	String sResult = getString(com.zaldanix.clusbsync.R.string.default_alarm);
    	
		try
		{
			if (uriSound != null)
			{
				Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uriSound);
				if (ringtone != null)
					sResult = ringtone.getTitle(getContext());
			}
		}
		catch (Exception err)
		{
			Log.e(TAG, "getAlarmText() Failed to find alarm", err);
		}
		
		return(sResult);
	}
	
	@Override
	public void onLocationResult(int iRequestCode, boolean success, LocationInfo location )
	{
		// A failed pick leaves the location and its text field unchanged.
		if (success == true)
		{
			m_cLocation = location;
		
			m_editLocation.setText(location.getLocationText());
        }
	}

	@Override
	protected LocationInfo getLocationInfo( int iRequestCode )
	{
		// The name is taken from the text field, so edits typed by hand reach the location picker.
		if (m_cLocation != null && m_editLocation != null)
			m_cLocation.Name = m_editLocation.getText().toString();

		return(m_cLocation);
	}
	
	/**
	 * Decides the edit type once. A record with no rule is RECORD, a temporary record is
	 * ALLINSTANCES, and a record with a rule becomes ALLINSTANCES and is reloaded. An already set
	 * type, such as one from the edit prompt, is kept.
	 */
	protected void verifyEditType()
	{
		if (m_iEditType == EDITTYPE_UNKNOWN)
		{
			if (m_iEditType == EDITTYPE_UNKNOWN && (mRRule == null || mRRule.length() == 0))
				m_iEditType = EDITTYPE_RECORD;
			
			if (m_iEditType == EDITTYPE_UNKNOWN && m_bTempRecord == true)
				m_iEditType = EDITTYPE_ALLINSTANCES;
			
			if (m_iEditType == EDITTYPE_UNKNOWN && (mRRule != null && mRRule.trim().length() > 0))
			{
				m_iEditType = EDITTYPE_ALLINSTANCES;
				loadRecord();
			}
		}
	        
	}
	
    @Override
    protected void saveResult(int iResult)
    {
        Intent result = new Intent();

        m_iResultCode = iResult;
        // The caller receives the record id under "autoid", which after an insert is the new id.
        result.putExtra("autoid", m_lRecordID);
        setResult(m_iResultCode, result);
    }
    
    /**
     * The priority spinner. initializeView gives it mPriorityAdapter, so its adapter and that
     * field are the same object.
     */
    private ButtonSpinner mPriorityPopUpMenu = null;
     
    /**
     * Selects the entry whose name matches, ignoring case. A name not in the list is inserted just
     * before the last entry, "Edit List...", and selected. With "", "A1", "Edit List..." and the
     * name "C2", "C2" goes in at index 2. A null name changes nothing.
     */
    protected void selectAlphaPriorityEntry(String sPriorityString)
    {
    	if (mPriorityPopUpMenu == null)
    		return;

    	if (sPriorityString == null)
    		return;
    	
    	SpinnerAdapter adapter = mPriorityPopUpMenu.getAdapter();
    	if (adapter != null)
    	{
			int iCount = adapter.getCount();
			PriorityString priorityString = null;
	    	for (int iIndex = 0; iIndex < iCount; iIndex++)
	    	{
	    		priorityString = (PriorityString)adapter.getItem(iIndex);
	    		
	    		if (priorityString.Name != null && priorityString.Name.equalsIgnoreCase(sPriorityString) == true)
	    		{
	    			mPriorityPopUpMenu.setSelection(iIndex);
	    			return;
	    		}
	    	}
    	}

    	// Not in the list: insert it before the "Edit List..." entry and select it
    	int iIndex = mPriorityAdapter.getCount() - 1;
    	
    	// Inserting through mPriorityAdapter also adds the entry to mPriorityStrings, the list the
    	// adapter is built on.
    	mPriorityAdapter.insert(new PriorityString(sPriorityString), iIndex);
    	
		mPriorityAdapter.notifyDataSetChanged();
    	
    	mPriorityPopUpMenu.setSelection(iIndex);
    }
    
    /**
     * One spinner entry. ID is -1 for "Edit List...", 1 upward for the fixed lists and 0 for names
     * from the database. toString returns Name, which the adapter displays.
     */
    public static class PriorityString
    {
        public long ID = 0;
        public String Name = null;
        
        PriorityString(String sName)
        {
        	Name = sName;
        }
        
        PriorityString(String sName, long lID)
        {
        	Name = sName;
        	ID = lID;
        }
        
        @Override
        public String toString()
        {
        	return(Name);
        }
    }
	
    /**
     * Returns a new list for the style: the database names for 2, the numbers 1 to 5 for 1, and
     * High, Normal and Low for any other style.
     */
    public static ArrayList<PriorityString> getPriorityStrings(Context context, long lPriorityStyle)
    {
    	ArrayList<PriorityString> arrayList = new ArrayList<PriorityString>();
    	
		if (lPriorityStyle == 2)
		{
			fillAlphaPriorityList(context, arrayList);
		}
		else if (lPriorityStyle == 1)
		{
			arrayList.add(new PriorityString("1", 1));
			arrayList.add(new PriorityString("2", 2));
			arrayList.add(new PriorityString("3", 3));
			arrayList.add(new PriorityString("4", 4));
			arrayList.add(new PriorityString("5", 5));
		}
		else
		{
			arrayList.add(new PriorityString(context.getString(com.zaldanix.clusbsync.R.string.High), 1));
			arrayList.add(new PriorityString(context.getString(com.zaldanix.clusbsync.R.string.Normal), 2));
			arrayList.add(new PriorityString(context.getString(com.zaldanix.clusbsync.R.string.Low), 3));
		}
		
		return(arrayList);
    }
    
    /**
     * Refills the given list in place: an empty entry first, then the stored names sorted by name,
     * then "Edit List...". Refilling in place is what lets onActivityResult refresh the adapter
     * with notifyDataSetChanged. An empty table is first filled with default entries.
     */
    public static void fillAlphaPriorityList(Context context, ArrayList<PriorityString> arrayList)
    {
		if (arrayList == null)
			return;

		arrayList.clear();
		arrayList.add(new PriorityString(""));
		
		String sMatch = null;
		PriorityStrings priorityStrings = PriorityStrings.Instance;
		Cursor cPriorities = priorityStrings.getRecords(PriorityStrings.FIELDS_ALL, null, null, "name");

		if (cPriorities != null)
		{
			if (cPriorities.getCount() == 0)
			{
				PriorityStrings.Instance.createDefaultEntries();
				cPriorities.close();
				cPriorities = PriorityStrings.Instance.getRecords(PriorityStrings.FIELDS_ALL, null, null, "name");
			}
			
			for (boolean bMore = cPriorities.moveToFirst(); bMore == true; bMore = cPriorities.moveToNext())
			{
				// Skips a name equal, ignoring case, to the row just before it, so "a1", "A1",
				// "b2" give "a1" and "b2". Only consecutive rows are compared.
				if (sMatch == null || sMatch.equalsIgnoreCase(cPriorities.getString(1)) == false)
				{
					arrayList.add(new PriorityString(cPriorities.getString(1)));
				}

				sMatch = cPriorities.getString(1);
			}
			
			cPriorities.close();
		}

		arrayList.add(new PriorityString(context.getString(com.zaldanix.clusbsync.R.string.edit_list), PRIORITYSTRING_ID_EDITLIST));
    }
    
	/**
	 * Choosing "Edit List..." restores the last real choice, or the empty first entry, then opens
	 * the list editor. Any other choice is remembered as the last selection.
	 */
	protected void onPrioritySelected()
	{
		PriorityString priorityString = (PriorityString) mPriorityPopUpMenu.getSelectedItem();

		// Intercept selections of "Edit List..." by the user. If the user
		//  selects anything else, simply save that as the last selection
		if (priorityString.ID == PRIORITYSTRING_ID_EDITLIST)
		{
			if (m_sAlphaPrioritySelected != null && m_sAlphaPrioritySelected.length() > 0)
				selectAlphaPriorityEntry(m_sAlphaPrioritySelected);
			else
				mPriorityPopUpMenu.setSelection(0);

			startActivityForResult(new Intent(getContext(), PriorityStringList.class), ACTIVITY_PRIORITYSTRINGS);
		}
		else
			m_sAlphaPrioritySelected = priorityString.Name;
	}

	/**
	 * A completed task cannot have an alarm. Unchecking the alarm box fires its listener, which
	 * clears mAlarmTime, and both alarm controls are disabled until the task is reopened.
	 */
	protected void verifyAlarmField()
	{
		if (m_checkCompleted != null)
		{
			if (m_checkCompleted.isChecked() == true)
			{
				if (m_checkHasAlarm != null)
					m_checkHasAlarm.setChecked(false);
			}
			
			if (m_checkHasAlarm != null)
				m_checkHasAlarm.setEnabled(m_checkCompleted.isChecked() == false);
			
			if (mAlarmDate_Button != null)
				mAlarmDate_Button.setEnabled(m_checkCompleted.isChecked() == false);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
		// The editor may have changed the names, so the shared list is refilled and the adapter
		// told to redraw.
		case ACTIVITY_PRIORITYSTRINGS:
			fillAlphaPriorityList(getContext(), mPriorityStrings);
			mPriorityAdapter.notifyDataSetChanged();
			break;
			
            case ACTIVITY_CONTACTPICKER:
    			int iLenLoc = m_editLocation.getText().toString().length();
        	    // A picked contact fills the location only when the field is empty. The address is
        	    // built from columns 71, 53, 68 and 74 as "street, city, state zip", and only when
        	    // the street is non-empty.
        	    if (resultCode == RESULT_OK && iLenLoc == 0)
        	    {
					long lContactID = data.getLongExtra("extraContactID", 0);
					Cursor c = null;
					if (App.DB != null)
						c = App.DB.getContact(lContactID);

					if (c != null)
					{
	                	String sLocation = "";
	                	String sBusinessAddress = "", sBusinessAddressCity = "", sBusinessAddressState = "", sBusinessAddressZip = "";
	                	
	                	if (c.moveToFirst() == true)
	                	{
	                		sBusinessAddress = c.getString(71);
	                		sBusinessAddressCity = c.getString(53);
	                		sBusinessAddressState = c.getString(68);
	                		sBusinessAddressZip = c.getString(74);

	                		if (sBusinessAddress != null && sBusinessAddress.length() > 0)
	                			sLocation = sBusinessAddress + ", " + sBusinessAddressCity + ", " + sBusinessAddressState + " " + sBusinessAddressZip;
	                	}
	                	
	                	if (sLocation.length() > 0)
	                		m_editLocation.setText(sLocation);
	                	
	                	c.close();
					}
        	    }
				break;
		}
	}
	
	/**
	 * Derives the status from the percent. 100 or more gives id 3 and 1 to 99 gives id 2. At 0 or
	 * less, only a status of 3 is reset to 1, and other statuses stay. Text that cannot be parsed
	 * counts as 0.
	 */
	private void updateStatusField()
	{
		int iPercent = 0;

		try
		{
			iPercent = Integer.parseInt(m_textPercent.getText().toString());
		}
		catch (Exception err) {}
		
		Utility.SpinnerItem cCurrent = (Utility.SpinnerItem)m_spinnerStatus.getSelectedItem();

		if (iPercent >= 100)
			Utility.SetSpinnerItemLong(m_spinnerStatus, 3L);
		else if (iPercent > 0)
			Utility.SetSpinnerItemLong(m_spinnerStatus, 2L);
		else if (iPercent <= 0 && cCurrent != null)
		{
			if (cCurrent.m_lId == 3L)
				Utility.SetSpinnerItemLong(m_spinnerStatus, 1L);
		}
	}
	
	/**
	 * A template has no dates or alarm, so those sections are hidden and the template name row is
	 * shown instead.
	 */
	@Override
	protected void showTemplateViews(boolean bTemplate)
	{
		findViewById(com.zaldanix.clusbsync.R.id.linearLayoutTemplate).setVisibility(bTemplate ? View.VISIBLE : View.GONE);
		findViewById(com.zaldanix.clusbsync.R.id.task_startdate_layout).setVisibility(bTemplate ? View.GONE : View.VISIBLE);
		findViewById(com.zaldanix.clusbsync.R.id.task_duedate_layout).setVisibility(bTemplate ? View.GONE : View.VISIBLE);
		findViewById(com.zaldanix.clusbsync.R.id.LinearLayoutAlarm).setVisibility(bTemplate ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Card styling follows the same setting that chooses the new-interface layout in
	 * initializeView.
	 */
	@Override
	protected boolean useCardTheme()
	{
		return(App.useNewInterface(getContext()));
	}
}
