/*
 * Shows one calendar event read-only, with alarm snooze and dismiss controls, a completion toggle,
 * and actions that edit, delete, copy, share, jump to a calendar view or create a shortcut for the
 * record. Two IDs are tracked: m_lInternalRecordID picks an internal event row and m_lRecordID the
 * event row it belongs to. onCreate resolves one ID from the other, and loadRecord reads both
 * rows, fills the views and sets m_bIsAlarmed through showDismissButton. onResume runs loadRecord
 * first and then reads m_bIsAlarmed to close a screen that an alarm opened but that is no longer
 * alarmed. Snooze choices flow through m_lSnoozeMilliseconds and m_lLastSnoozeMilliseconds, where
 * -2 marks a custom value still waiting on the custom snooze dialog.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implements EventMenuHelper.EventMenuBar so that the menu bar added in initializeView can call
 * back into onEventMenu and getEventDate.
 */
public class EventViewActivity extends BaseViewActivity implements EventMenuHelper.EventMenuBar {

	private static final String TAG = "EventViewActivity";

    /**
     * Intent boolean extra. It is read only when the screen is not a tablet sub screen, and when
     * true the title bar is switched to its home-button layout.
     */
    public static final String EXTRA_HOME_BUTTON          = "extraHomeButton";
    /**
     * Intent long extra holding a display day. When it is nonzero, onCreate reads the URI's last
     * segment as the event ID rather than the internal event ID. onCreateShortcut writes this
     * extra into the shortcuts it builds.
     */
    public static final String EXTRA_SHORTCUT_DISPLAYDAY  = "extraShortcutDisplayDay";
    
	/**
	 * ID of the internal event row being shown. loadRecord reads the record type, times, alarm and
	 * attachments from this row. It is saved and restored with the instance state.
	 */
	private long m_lInternalRecordID = 0;
	/**
	 * Set only inside loadRecord for events whose repeat text or exception rule is present.
	 * onDelete reads it to choose the recurring delete prompt.
	 */
	private boolean m_bRecurring = false;		// True if the event is recurring
	/**
	 * Start time read from column 4 of the internal event row. onDelete uses it for recurring
	 * deletes, onJumpTo falls back to it when no display day is set, and getEventDate returns it.
	 */
	private long m_lOriginalStartDate = 0;
	private ScrollView m_scrollFields = null;
	private TextView m_textSubject = null;
	private TextView m_textStartEndTime = null;
	private TextView m_textStartEndTime2 = null;
	private TextView m_textPrivate = null;
	private TextView m_textLocation = null;
	private TextView m_textLocationLines = null;
	private TextView m_textLocationLines2 = null;
	private TextView m_textRepeatrule = null;
	private TextView m_textAlarm = null;
	private TextView m_textNote = null;
	private TextView m_textBusyStatus = null;
	private TextView m_textAlarmtone = null;
	private Button m_buttonDismissAlarm = null;
	private Button m_buttonSnoozeAlarm = null;
	private LinearLayout m_layoutButtons = null;
    private LinearLayout m_layoutSnoozeTimeNewInterface = null;
	private CheckBox m_checkCompleted = null;
	private boolean m_bCompleted = false;			// if True the event is completed
	private boolean m_bIsAlarmed = false;
	/**
	 * Stored snooze length in milliseconds. Zero or less counts as unknown, and showDismissButton
	 * and getCurrentSnoozeTime then fall back to the snoozeTime preference.
	 */
	private long m_lLastSnooze = 0;					// The last snooze value for this record
	
    /**
     * Snooze choice that was in force before the latest selection, or -1 if there was none. It is
     * restored when the custom snooze dialog is canceled, and it seeds that dialog's minutes.
     */
    protected long          m_lLastSnoozeMilliseconds = -1;
    /**
     * Current snooze choice in milliseconds. -1 means nothing has been picked on this screen. -2
     * means the custom option was picked and the custom dialog has not yet supplied a value.
     */
    protected long          m_lSnoozeMilliseconds = -1;
	protected Spinner       m_spinnerSnooze = null;
	protected long          m_lDisplayDay = 0;      // The day for the event list (can be different from the start date for recurring events)
	
	/**
	 * Location of the loaded event, filled only for type 2 records in loadRecord. The map click
	 * handler uses Name and the thumbnail click handler uses MapFileOther.
	 */
	protected LocationPickerDialog.LocationInfo   m_cLocation = new LocationPickerDialog.LocationInfo();
	protected boolean       m_bIsPrivate = false;
	/**
	 * Set once the editor returns data. From then on isLaunchedAsAlarm reports false, so an edited
	 * record stops behaving as an alarm screen, including after a restore from saved state.
	 */
	protected boolean       m_bEditedRecord = false;
	
	/**
	 * Dialog ID for the CustomAlarmDialog that onCreateDialog builds and onPrepareDialog seeds.
	 */
	public static final int DIALOG_CUSTOM_SNOOZE  = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			m_cThemeClass = EventsListActivity.class;
			
			super.onCreate(savedInstanceState);
			
			Intent intent = this.getIntent();

	        m_iContextMenuID = R.menu.event_view_context;
	        
	        // Window features must be requested before a content view is set, and initializeView
	        // sets the layout on the next step. Android throws if a feature is requested after
	        // setContentView.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
			initializeView();
			
			// Only VIEW and MAIN intents carry a record URI; any other action leaves both IDs at
			// zero. A null action, or a last path segment that is not a number, throws here and is
			// caught and logged below.
			if (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW) ||
				intent.getAction().equalsIgnoreCase(Intent.ACTION_MAIN)) {
				m_uri = intent.getData();
				
				m_lInternalRecordID = Long.parseLong(m_uri.getLastPathSegment());
				// Zero, the default, means the URI holds an internal event ID, so the event ID is
				// looked up from it.
				m_lDisplayDay = intent.getLongExtra(EXTRA_SHORTCUT_DISPLAYDAY, 0);

				if (m_lDisplayDay == 0) {
	                // Get the RecordID for the Internal Event Record that was clicked by querying the database
	                if(App.DB != null)
	                    m_lRecordID = App.DB.getEventIdFromInternalEventId(m_lInternalRecordID);
				}else {
				    // With a display day the URI holds the event ID, so look up the internal event for that day
				    m_lRecordID = m_lInternalRecordID;
				    m_lInternalRecordID = App.DB.getInternalEventIDFromDisplayDay(m_lRecordID, m_lDisplayDay, true, true);
				}
			}
		}catch (Exception e) {
			Log.e(TAG, "onCreate()", e);
		}
	}

	@Override
	protected void initializeView() {
	    Intent        intent;
	    boolean       bHomeButton = false;
	    
	    super.initializeView();

	    Log.d(TAG, "initializeView()");

	    // On a tablet sub screen the intent is not read and the layout, title bar and menu bar are
	    // not set up here. The findViewById calls below then work on whatever content is already
	    // in place.
	    if(isTabletSubScreen()==false)
	        intent = getIntent();
	    else
	        intent = null;

	    if(intent!=null)
	        bHomeButton = intent.getBooleanExtra(EXTRA_HOME_BUTTON, false);

	    if(isTabletSubScreen()==false) {
	        Log.d(TAG, "initializeView() 2");
    	    setContentView(R.layout.event_view);
	        Log.d(TAG, "initializeView() 2.5");
    	    TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_CALENDAR_VIEW);

	        Log.d(TAG, "initializeView() 2.75");
    	    if(bHomeButton==true)
    	        TitleBarHelper.modifyTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), TitleBarHelper.TITLEBAR_HOME, TitleBarHelper.TITLEBAR_EDIT, TitleBarHelper.TITLEBAR_NONE);

	        Log.d(TAG, "initializeView() 2.85");
    	    // Passing this activity as the EventMenuBar lets the bar call onEventMenu and
    	    // getEventDate.
    	    EventMenuHelper.addMenuBar(this, null, 0, this, (LinearLayout)findViewById(R.id.LinearLayoutMenuBar));
    	    Log.d(TAG, "initializeView() 2.95");
	    }
	    
	    Log.d(TAG, "initializeView() 3");
		m_scrollFields = (ScrollView)findViewById(R.id.ScrollViewFields);
		
		m_textSubject = (TextView)findViewById(R.id.TextViewSubject);
		m_textStartEndTime = (TextView)findViewById(R.id.TextViewStartEndTime);
		m_textStartEndTime2 = (TextView)findViewById(R.id.TextViewStartEndTime2);
        m_textPrivate = (TextView)findViewById(R.id.TextViewPrivate);
		m_textLocation = (TextView)findViewById(R.id.TextViewLocation);
		m_textLocationLines = (TextView)findViewById(R.id.TextViewLocationLines);
		m_textLocationLines2 = (TextView)findViewById(R.id.TextViewLocationLines2);
		m_textRepeatrule = (TextView)findViewById(R.id.TextViewRepeatrule);
		m_textAlarm= (TextView)findViewById(R.id.TextViewAlarm);
		m_textNote = (TextView)findViewById(R.id.TextViewNote);	
		m_textBusyStatus = (TextView)findViewById(R.id.TextViewBusyStatus);	
		m_textAlarmtone = (TextView)findViewById(R.id.TextViewAlarmtone);
		m_buttonDismissAlarm = (Button)findViewById(R.id.ButtonDismissAlarm);
		m_buttonSnoozeAlarm = (Button)findViewById(R.id.ButtonSnoozeAlarm);
		m_layoutButtons = (LinearLayout)findViewById(R.id.LinearLayoutButtons);
		
		// With the new interface, the dismiss, snooze and button-row references are re-pointed to
		// the alternate views before any listener is attached below. Only those alternate buttons
		// get click handlers, and the old button row is hidden.
		if(App.useNewInterface(getContext())==true) {
            m_buttonDismissAlarm = (Button)findViewById(R.id.ButtonDismissAlarmNewInterface);
            m_buttonSnoozeAlarm = (Button)findViewById(R.id.ButtonSnoozeAlarmNewInterface);
            m_layoutButtons = (LinearLayout)findViewById(R.id.LinearLayoutButtonsNewInterface);
            m_layoutSnoozeTimeNewInterface = (LinearLayout)findViewById(R.id.LinearLayoutButtonsNewInterface);

            findViewById(R.id.LinearLayoutButtons).setVisibility(View.GONE);
            findViewById(R.id.LinearLayoutButtonsNewInterface).setVisibility(View.VISIBLE);

            m_layoutButtons.setBackgroundColor(App.Colors.ColorDayHeaderBackground);

            // Set up the snooze time
            m_layoutSnoozeTimeNewInterface.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSnoozeTimeNewInterfaceClick();
                    }
                });
		}
		
		Log.d(TAG, "initializeView() 4");
		
		// Applies the noteLinks preference (default 7) to decide which kinds of text in the note
		// become links. loadRecord repeats this call after it replaces the note text.
		noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7));
		
		m_checkCompleted = (CheckBox)findViewById(R.id.CheckBoxCompleted);
		// loadRecord calls setChecked with m_bCompleted, and onComplete only acts when the box
		// differs from m_bCompleted. A reload therefore does not save the completion state again.
		m_checkCompleted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onComplete(); 
			}
		});
		
		// The status is complete/not completed but it should be clickable like a checkbox
		findViewById(R.id.TextViewStatus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_checkCompleted.setChecked(m_checkCompleted.isChecked()==false);
			}
		});
		
		initializeCategories(R.id.LinearLayoutCategoryList, 0, true);

		// Set up the dismiss button
		m_buttonDismissAlarm.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDismissAlarm();
					loadRecord();
				}
			});
		
		// Set up the snooze button
		m_buttonSnoozeAlarm.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSnoozeAlarm();
					loadRecord();
				}
			});
		
		// Set up the long click so that we can prompt for the snooze time
		m_buttonSnoozeAlarm.setOnLongClickListener(
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						onSnoozeAlarmPrompt();
						return true;
					}
				});
		
		// Set up the click listener for the image to launch a map
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchMap(m_cLocation.Name);
			}
		};

        // Copies the location name and returns true, which keeps the short-click map launch from
        // also firing.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onLongClickLocation();
            }
        };

		findViewById(R.id.LinearLayoutLocation).setOnClickListener(clickListener);
		findViewById(R.id.ImageViewLocation).setOnClickListener(clickListener);
		
		findViewById(R.id.LinearLayoutLocation).setOnLongClickListener(longClickListener);
        findViewById(R.id.ImageViewLocation).setOnLongClickListener(longClickListener);
		
        findViewById(R.id.LinearLayoutNote).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onLongClickNotes();
            }
        });

		Log.d(TAG, "initializeView() 5");

		// Registers several views, including the note and the scroll area, so that a long press on
		// any of them opens the context menu chosen by m_iContextMenuID in onCreate.
		initContextMenu();
		registerForContextMenu(findViewById(R.id.LinearLayoutMainParent));
		registerForContextMenu(findViewById(R.id.LinearLayoutNote));
        registerForContextMenu(m_textNote);
        registerForContextMenu(m_scrollFields);
        
        initializeLinking(R.id.LinearLayoutLinkingList, 0, true);
		
        // Setup the snooze spinner
		m_spinnerSnooze = (Spinner)findViewById(R.id.SpinnerSnoozeTime);
		Utility.fillSpinner(m_spinnerSnooze, getContext(),
				AlarmOptionsActivity.getSnoozeOptions(getContext()), false, R.layout.spinner_white_text);
		
		m_spinnerSnooze.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long lID) {
				changeAppearance((Spinner)findViewById(R.id.SpinnerSnoozeTime));
				
				// Save last time so we can go back to it
				m_lLastSnoozeMilliseconds = m_lSnoozeMilliseconds;
				
				// The lID argument is replaced by the item's own m_lId, which holds the snooze
				// length in milliseconds or -2 for the custom entry.
				lID = ((Utility.SpinnerItem)m_spinnerSnooze.getItemAtPosition(pos)).m_lId;
				
				// -2 opens the custom dialog but is still stored. m_lSnoozeMilliseconds stays -2
				// until the dialog's dismiss listener either replaces it or restores the earlier
				// value.
				if(lID==-2)
					showDialog(DIALOG_CUSTOM_SNOOZE);
				m_lSnoozeMilliseconds = lID;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// Set up a click action for the location thumnail, so we can open the bigger image
		findViewById(R.id.imageViewLocationThumbnail).setOnClickListener(
	            new View.OnClickListener() {
	                @Override
                    public void onClick(View v) {
	                    // The larger image opens only when a second map file name is set and that
	                    // file exists in the location pictures folder.
	                    if(m_cLocation.MapFileOther!=null &&
	                       m_cLocation.MapFileOther.length()>0 &&
	                       Utility.isFile(App.getStorageLocationLocationPictures(getContext())+m_cLocation.MapFileOther)==true)
	                        showImageDialog(App.getStorageLocationLocationPictures(getContext())+m_cLocation.MapFileOther);
	                }
	            }
		    );
		
		m_iDisplaySizeID = DejaLink.loadDisplaySize(this);
		changeAppearance((LinearLayout)findViewById(R.id.LinearLayoutMainParent), new int[] {R.id.LinearLayoutTitle, R.id.textViewSnoozeTimeUnits});
        updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutMain));
		updateCardTheme((LinearLayout)findViewById(R.id.LinearLayoutMain), m_iThemeID);
		updateNoteFontSize(m_textNote);
		
		// Create a gesture detector that will find swipes and trigger the next/previous
        m_gestureDetector = new GestureDetector(getContext(), new GenericGestureListener(getContext(), new GenericGestureListener.GestureListener() {
            @Override public void onPrevious() {onPreviousRecord();}
            @Override public void onNext() {onNextRecord();}}));
        
        ((AttachmentListControl)findViewById(R.id.attachmentListControl)).setThemeID(m_iThemeID);

        Log.d(TAG, "initializeView() 6");
	}

	
	@Override
	protected void onPause() {
        super.onPause();
        
    }

	@Override
	protected void onResume() {
		try {
			super.onResume();
	        // Cursor setup runs before loadRecord. loadRecord must then run before the checks
	        // below, because it sets m_bIsAlarmed through showDismissButton and those checks read
	        // that field.
	        setupNextPreviousCursor();
			loadRecord();
	
			Intent intent = getIntent();
			if(isLaunchedAsAlarm()==true)
			    Log.d(TAG, "Activity opening due to alarm notification being tapped");
			
	        // If we were launched as an alarm receiver but we are no longer alarmed then close if we are not using the 4.1 notification style
	        //   Note that if the user presses the snooze or dismiss buttons we will close the activity as well
	        if(App.DB!=null && intent!=null && isLaunchedAsAlarm()==true && m_bIsAlarmed==false) {
	            Log.d(TAG, "Closing activity, screen triggered by alarm but is no longer alarmed");
	            // With the 4.1 notification style the screen stays open, but the notification for
	            // this internal event is still removed below.
	            if(AlarmBroadcast.isNotification41Style(getContext())==false)
	                finish();

                // getAlarmIDByInternalEventID is only called when the alarm database is open;
                // otherwise alarm ID 0 is passed.
                EventAlarm.dismissNotificationMgr(getContext(), ((App.AlarmDB!=null)?App.AlarmDB.getAlarmIDByInternalEventID(m_lInternalRecordID):0));
	        }
	        
	        if(App.AlarmDB!=null && intent!=null && isLaunchedAsAlarm()==true) {
                App.AlarmDB.setNextAlarm(System.currentTimeMillis()); // Use this in case we fired before the Alarm time we might be un-alarmed (for this alarm, but not future)
            }
		}catch (Exception e) {
		    Log.e(TAG, "onResume()", e);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState != null) {
			// The IDs restored here are read by the loadRecord call in onResume, which Android
			// runs after onRestoreInstanceState.
			m_lInternalRecordID = savedInstanceState.getLong("InternalRecordID");
			m_lRecordID = savedInstanceState.getLong("RecordID");
			m_bEditedRecord = savedInstanceState.getBoolean("m_bEditedRecord");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    if(outState != null) {
	    	// These keys must match the ones read in onRestoreInstanceState.
	    	outState.putLong("InternalRecordID", m_lInternalRecordID);
	    	outState.putLong("RecordID", m_lRecordID);
	    	outState.putBoolean("m_bEditedRecord", m_bEditedRecord);
	    }
	}
	
	@Override
    public boolean loadRecord(long lID) {
        m_lInternalRecordID = lID;

        // Get the RecordID for the Internal Event Record that was clicked by querying the database
        if(App.DB != null)
            m_lRecordID = App.DB.getEventIdFromInternalEventId(m_lInternalRecordID);
        
        return loadRecord();
    }
	
	@Override
	protected boolean loadRecord() {
	    // These formats build only the alarm line. The start and end text comes from
	    // getDateTimeString, which creates its own formats.
	    ClxSimpleDateFormat    dateFormat = ClxSimpleDateFormat.getDateFormat(getContext());
	    ClxSimpleDateFormat    dateTimeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
	    TimeZone               timeZone = TimeZone.getDefault();
		boolean                 bUsePhoneTime = false;
		boolean					bRtnValue = false;
		int                     iPrivateLocked = 0;     // 1 if the record is private and the privacy password is not valid
		int                     iAllDay = 0;
		long					lStartTime = 0;
		long					lEndTime = 0;
		Cursor                  cursorInternalEvent = null;
		Cursor					cursorEntries = null;
		String                  sTimeZone = null;
	    
		try {
			Log.d(TAG, "loadRecord() ID = " + m_lRecordID + ", InternalID = " + m_lInternalRecordID);

		    // Column 10 of the internal event row gives the record type. With no row the type
		    // stays 0.
		    cursorInternalEvent = App.DB.getInternalEvent(m_lInternalRecordID, true);
		    int              iRecordType = 0;
		    if(cursorInternalEvent!=null && cursorInternalEvent.moveToFirst()==true)
		        iRecordType = cursorInternalEvent.getInt(10);
            
			// Loading goes ahead when an event ID is known or the type is anything other than 2.
			// For type 0 or any type not handled below, neither branch runs, bFound stays false
			// and the fields end up hidden.
			if((m_lRecordID > 0 || iRecordType != 2) && App.DB!=null) {
                findViewById(R.id.TextViewNoEvent).setVisibility(View.GONE);

                boolean          bFound = false;
                String           sSubject = null;
                String           sNote = null;
                String           sCategoryList = null;
                String           sLinkIDs = null;
                String           sLinkNames = null;
                String           sAlarmtoneUri = null;
                String           sLocationMapFile = null;
                String           sLocationMapFileOther = null;
                RecurringHelper  recurring = null;
                int              iPrivate = 0;
                int              iBusyStatus = 0;
                int              iAlarmInstance = 0;

                // Type 2 reads its fields from the event row for m_lRecordID. The note, repeat
                // rule, time zone and location are only read in this branch.
                if(iRecordType == 2) {
                    // Load the event record's fields
                    cursorEntries = App.DB.getEvent(m_lRecordID);
                    if(cursorEntries!=null) {
                        bFound = cursorEntries.moveToFirst();
                        // A value of 1 in column 24 marks the event private. Without a valid
                        // privacy password none of the fields are read, and a password prompt
                        // follows at the end of this method.
                        if(bFound==true && cursorEntries.getLong(24)==1L && DejaLink.isPrivacyPasswordValid(true)==false)
                            iPrivateLocked = 1;

                        if(bFound==true && iPrivateLocked==0) {
                            sSubject = cursorEntries.getString(1);
                            sNote = cursorEntries.getString(17);
                            sCategoryList = cursorEntries.getString(21);
                            // Column 21 supplies the category list. Column 2 is used instead when
                            // column 21 is null or empty.
                            if(sCategoryList == null || sCategoryList.length()==0)
                                sCategoryList = cursorEntries.getString(2);
                            iAllDay = cursorEntries.getInt(5);
                            long    lExceptionRule = cursorEntries.getLong(16);
                            iAlarmInstance = cursorEntries.getInt(6);
                            String sRepeatText = cursorEntries.getString(11);
                            if(sRepeatText != null)
                                sRepeatText = sRepeatText.trim();
                            // The event is treated as recurring when the trimmed repeat text is
                            // non-empty or the exception rule column is nonzero. Column 3 is
                            // passed to RecurringHelper together with the repeat text.
                            if(sRepeatText!=null && sRepeatText.equals("")==false || lExceptionRule!=0) {
                                recurring = new RecurringHelper(sRepeatText, cursorEntries.getLong(3), null, null);
                                recurring.m_bAllday = (iAllDay==1);
                                m_bRecurring = true; // Set this here so we know to show the verify use case
                            }
                            iPrivate = cursorEntries.getInt(24);
                            sLinkIDs = cursorEntries.getString(22);
                            sLinkNames = cursorEntries.getString(23);
                            m_lLastSnooze = cursorEntries.getLong(32);
                            sTimeZone = cursorEntries.getString(14);
                            m_bCompleted = (cursorEntries.getLong(36)==1L);
                            iBusyStatus = cursorEntries.getInt(37);
                            sAlarmtoneUri = cursorEntries.getString(41);

                            // When the home-time-zone-only setting is on, values 1 and 3 in column
                            // 54 select phone time for this event. Otherwise the global phone-time
                            // setting decides for every event.
                            int     iTimeZoneFlag = cursorEntries.getInt(54);
                            if(App.usePhoneLocalTimeHomeTZOnly()==true)
                                bUsePhoneTime = (iTimeZoneFlag==1 || iTimeZoneFlag==3);
                            else
                                bUsePhoneTime = App.usePhoneLocalTime();

                            m_bIsPrivate = (iPrivate==1);

                            // Location fields
                            m_cLocation.Latitude = cursorEntries.getDouble(40);
                            m_cLocation.Longitude = cursorEntries.getDouble(39);
                            m_cLocation.Name = cursorEntries.getString(18);
                            m_cLocation.Company = cursorEntries.getString(43);
                            m_cLocation.Street = cursorEntries.getString(44);
                            m_cLocation.City = cursorEntries.getString(45);
                            m_cLocation.State = cursorEntries.getString(46);
                            m_cLocation.Zip = cursorEntries.getString(47);
                            m_cLocation.Country = cursorEntries.getString(48);
                            m_cLocation.MapType = cursorEntries.getInt(49);
                            m_cLocation.MapFile = cursorEntries.getString(50);
                            m_cLocation.MapFileOther = cursorEntries.getString(51);
                            sLocationMapFile = cursorEntries.getString(50);
                            sLocationMapFileOther = cursorEntries.getString(51);
                        }
                    }
                }else if((iRecordType == 10000 || iRecordType == 10001 || iRecordType == 10002) && cursorInternalEvent!=null) {
                    // All day records are loaded from the internal event itself
                    bFound = cursorInternalEvent.moveToFirst();
                    if(cursorInternalEvent.getLong(15)==1L && DejaLink.isPrivacyPasswordValid(true)==false)
                        iPrivateLocked = 1;

                    if(bFound==true && iPrivateLocked==0) {
                        sSubject = cursorInternalEvent.getString(11);
                        sCategoryList = cursorInternalEvent.getString(17);
                        if(sCategoryList == null || sCategoryList.length()==0)
                            sCategoryList = cursorInternalEvent.getString(12);
                        iAllDay = cursorInternalEvent.getInt(6);
                        String sRepeatText = cursorInternalEvent.getString(14);
                        if(sRepeatText != null)
                            sRepeatText.trim();
                        iPrivate = cursorInternalEvent.getInt(15);
                        sLinkIDs = cursorInternalEvent.getString(19);
                        sLinkNames = cursorInternalEvent.getString(16);
                        m_lLastSnooze = cursorInternalEvent.getLong(21);
                        m_bCompleted = (cursorInternalEvent.getLong(18)==1L);
                        iBusyStatus = cursorInternalEvent.getInt(20);
                        sAlarmtoneUri = cursorInternalEvent.getString(23);
                        iAlarmInstance = -1;
                    }
                }

                // Cleared first, so that when nothing is found the category section stays hidden
                // by the check further down.
                m_sCategories = null;
                // Views are filled only for a record that was found and is not locked.
                if(bFound==true && iPrivateLocked==0) {
                    m_textSubject.setText(sSubject);
                    m_textNote.setText(sNote);
                    noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7));
                    addCategories(sCategoryList);

                    if(recurring!=null)
                        m_textRepeatrule.setText(recurring.getDisplayText(getContext(), ", "));
                    else
                        m_textRepeatrule.setText("");

                    if(App.useNewInterface(getContext())) {
                        fillCategoryLineView((CategoryLineView)findViewById(R.id.categoryLineViewTitle), sCategoryList);
                        findViewById(R.id.categoryLineViewTitle).setVisibility(View.VISIBLE);
                    }

                    // A private event shows the private field label under the card theme and a
                    // plain yes otherwise. A non-private event shows an empty string.
                    if(iPrivate==1) {
                        if(useCardTheme()==true)
                            m_textPrivate.setText(getContext().getString(R.string.field_private));
                        else
                            m_textPrivate.setText(getContext().getString(R.string.Yes));
                    }else
                        m_textPrivate.setText("");

                    addLinks(sLinkIDs, sLinkNames);

                    // This matches m_bCompleted, so the checkbox listener sees no change and saves
                    // nothing.
                    m_checkCompleted.setChecked(m_bCompleted);
                    if(m_bCompleted==true)
                        ((TextView)findViewById(R.id.TextViewStatus)).setText(getString(R.string.task_completed));
                    else
                        ((TextView)findViewById(R.id.TextViewStatus)).setText(getString(R.string.not_complete));

                    // Busy status
                    String  sBusyStatus = getBusyStatusString(getContext(), iBusyStatus);
                    // An unknown busy value yields null, and the text view keeps whatever it
                    // showed before.
                    if(sBusyStatus!=null && sBusyStatus.length()>0)
                        m_textBusyStatus.setText(sBusyStatus);

                    // Alarm tone
                    if(sAlarmtoneUri!=null && sAlarmtoneUri.length()>0 && iAlarmInstance!=-1) {
                        Uri     uriTone = Uri.parse(sAlarmtoneUri);
                        m_textAlarmtone.setText(getAlarmText(uriTone));
                        findViewById(R.id.TextViewAlarmtone).setVisibility(View.VISIBLE);
                    }else
                        findViewById(R.id.TextViewAlarmtone).setVisibility(View.GONE);
                    
                    // Since we do not currently set this, hide it so not to confuse the user
                    findViewById(R.id.TextViewAlarmtone).setVisibility(View.GONE);

                    setLocation(m_cLocation.Name);

                    // Both images are decoded from the location pictures folder. The thumbnail is
                    // hidden when its file name is empty or the file does not exist.
                    ImageView image = (ImageView)findViewById(R.id.ImageViewLocationMap);
                    if(Utility.isNullOrEmpty(sLocationMapFile)==false && image!=null &&
                       Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sLocationMapFile)==true) {
                        image.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sLocationMapFile));
                    }
                    
                    image = (ImageView)findViewById(R.id.imageViewLocationThumbnail);
                    if(Utility.isNullOrEmpty(sLocationMapFileOther)==false && image!=null &&
                       Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sLocationMapFileOther)==true) {
                        image.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sLocationMapFileOther));
                        image.setVisibility(View.VISIBLE);
                    }else
                        image.setVisibility(View.GONE);

                    // Apart from the private-lock case below, this is the only place the result
                    // becomes true.
                    bRtnValue = true;
                }
                
                // Alarm, time and attachment data come from the internal event row and require the
                // same found and unlocked state. moveToFirst puts the cursor back at the row
                // before reading.
                if(cursorInternalEvent!=null && bFound==true && iPrivateLocked==0 && cursorInternalEvent.moveToFirst()==true) {
                    boolean bLaunchedAsAlarm = isLaunchedAsAlarm();
                    long    lAlarmTime = cursorInternalEvent.getLong(7);

                    // 5*1000*60 is 300,000 ms. For example, with an alarm 10 minutes ahead, the
                    // launched-as-alarm flag is ignored and the buttons stay hidden. With an alarm
                    // 3 minutes ahead, the flag still shows them.
                    if(lAlarmTime>System.currentTimeMillis()+(5*1000*60)) {
                        Log.d(TAG, "Alarm time more than 5 minutes into the future, not showing snooze/dismiss");
                        bLaunchedAsAlarm = false;
                    }
                    
                    // If we have an alarm OR if we were launched with an alarm then show the alarm buttons
                    if((lAlarmTime>0 && lAlarmTime<=System.currentTimeMillis()) || bLaunchedAsAlarm==true)
                        showDismissButton(true);
                    else
                        showDismissButton(false);
                    
                    // Display the alarm information
                    long lAlarmDate = cursorInternalEvent.getLong(7);
                    if(lAlarmDate==0)
                        m_textAlarm.setText("");
                    else {
                        String sAlarmTime = dateFormat.format(lAlarmDate)+" "+dateTimeFormat.format(lAlarmDate);
                        m_textAlarm.setText(Utility.getString(getString(R.string.alarm_at), sAlarmTime));
                    }
    
                    // Get the times
                    lStartTime = cursorInternalEvent.getLong(4);
                    lEndTime = cursorInternalEvent.getLong(5);
                    m_lOriginalStartDate = lStartTime;
                    m_lDisplayDay = cursorInternalEvent.getLong(2);
                    
                    AttachmentListControl attachmentList = ((AttachmentListControl)findViewById(R.id.attachmentListControl));
                    attachmentList.clearAttachments();
                    // Attachments are fetched with type 2 and the event ID, and are cleared first
                    // so that a reload does not add duplicates.
                    attachmentList.addAttachments(App.DB.getAttachmentInfos(2, m_lRecordID));
                    
                    // Enable/Disable the attachments area, shrinking it when applicable
                    if(attachmentList.getAttachments().size()!=0) {
                        findViewById(R.id.LinearLayoutAttachments).setVisibility(View.VISIBLE);
                    }else {
                        findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
                    }
                    
                    BaseActivity.updateAllFonts(attachmentList);
                }
			}
		}catch (Exception e) {
			Log.e(TAG, "loadRecord()", e);
		}
        // The cursors are closed outside the try block, so they are also closed after an
        // exception.
        if(cursorEntries != null)
            cursorEntries.close();
        if(cursorInternalEvent!=null)
            cursorInternalEvent.close();
        	
        // The event zone comes from column 14. When it is null, the default zone is used and the
        // two zones compare equal.
        TimeZone eventTimeZone = (sTimeZone!=null) ? TimeZone.getTimeZone(sTimeZone) : TimeZone.getDefault();
        
        if(iAllDay == 1) {
            dateFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        }
        
    	// The zones are compared at the event's start instant, so offsets that differ only at
    	// other times of year do not count as a difference.
    	boolean bTimeZonesIdentical = isTimeZoneSame(eventTimeZone, timeZone, lStartTime);
        
		// When phone time is off, the event is not all-day and the zones differ, both lines are
		// shown: the first in the phone's zone and the second in the event's zone, each with its
		// zone name.
		if(bUsePhoneTime==false && iAllDay==0 && bTimeZonesIdentical==false) {
            // Local phone time doesn't match the event time, so show the time in both local phone and event timezone
            m_textStartEndTime.setText(getDateTimeString(getContext(), lStartTime, lEndTime, (iAllDay!=0), timeZone));
            m_textStartEndTime2.setText(getDateTimeString(getContext(), lStartTime, lEndTime, (iAllDay!=0), eventTimeZone));
            
            ((TextView)findViewById(R.id.TextViewTimezone)).setText(timeZone.getDisplayName(timeZone.inDaylightTime(new Date(lStartTime)), TimeZone.LONG));
            ((TextView)findViewById(R.id.TextViewTimezone2)).setText(eventTimeZone.getDisplayName(eventTimeZone.inDaylightTime(new Date(lStartTime)), TimeZone.LONG));
            
            m_textStartEndTime2.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.TextViewTimezone2)).setVisibility(View.VISIBLE);
            if(iAllDay==0)
                ((TextView)findViewById(R.id.TextViewTimezone)).setVisibility(View.VISIBLE);
            else
                ((TextView)findViewById(R.id.TextViewTimezone)).setVisibility(View.GONE);
        }else {
            // In phone-time mode the text uses the phone's zone, and the zone label is hidden a
            // few lines below whatever the all-day state is.
            if(bUsePhoneTime==true) {
                // Show the times in the phone timezone
                m_textStartEndTime.setText(getDateTimeString(getContext(), lStartTime, lEndTime, (iAllDay!=0), timeZone));
                ((TextView)findViewById(R.id.TextViewTimezone)).setText(timeZone.getDisplayName(eventTimeZone.inDaylightTime(new Date(lStartTime)), TimeZone.LONG));
            }else {
                m_textStartEndTime.setText(getDateTimeString(getContext(), lStartTime, lEndTime, (iAllDay!=0), eventTimeZone));
                ((TextView)findViewById(R.id.TextViewTimezone)).setText(eventTimeZone.getDisplayName(eventTimeZone.inDaylightTime(new Date(lStartTime)), TimeZone.LONG));
            }
            m_textStartEndTime2.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.TextViewTimezone2)).setVisibility(View.GONE);
            if(iAllDay==0)
                ((TextView)findViewById(R.id.TextViewTimezone)).setVisibility(View.VISIBLE);
            else
                ((TextView)findViewById(R.id.TextViewTimezone)).setVisibility(View.GONE);
            if(bUsePhoneTime==true)
                findViewById(R.id.TextViewTimezone).setVisibility(View.GONE);
        }

		// Every field row is passed the same not-loaded flag, so all rows follow whether the
		// record loaded.
		setVisibility(m_textSubject, R.id.LinearLayoutSubject, bRtnValue == false);
		setVisibility(m_textLocation, R.id.LinearLayoutLocation, bRtnValue == false);
		setVisibility(m_textLocationLines, R.id.TextViewLocationLines, bRtnValue == false);
		setVisibility(m_textLocationLines2, R.id.TextViewLocationLines2, bRtnValue == false);
		setVisibility(m_textAlarm, R.id.LinearLayoutAlarm, bRtnValue == false);
		setVisibility(m_textNote, R.id.LinearLayoutNote, bRtnValue == false);
		setVisibility(m_textRepeatrule, R.id.LinearLayoutRepeatrule, bRtnValue == false);
		setVisibility(m_textPrivate, R.id.LinearLayoutPrivate, bRtnValue == false);
		setVisibility((View)null, R.id.LinearLayoutCompleted, bRtnValue == false);
		setVisibility(m_textBusyStatus, R.id.LinearLayoutBusyStatus, bRtnValue == false);
		
		// The new interface always hides the busy status text, whatever the record holds.
		if(App.useNewInterface(getContext())) {
		    m_textBusyStatus.setVisibility(View.GONE);
		}
		
		String sLinkIDs = getLinkIds();
		// The linking section needs link IDs from the loaded record and a successful load.
		if(sLinkIDs == null || sLinkIDs.length()==0 || bRtnValue==false)
		    findViewById(R.id.LinearLayoutLinking).setVisibility(View.GONE);
		else
		    findViewById(R.id.LinearLayoutLinking).setVisibility(View.VISIBLE);

		if(m_sCategories == null || m_sCategories.length()==0 || bRtnValue==false)
		    findViewById(R.id.LinearLayoutCategory).setVisibility(View.GONE);
		else
		    findViewById(R.id.LinearLayoutCategory).setVisibility(View.VISIBLE);
		
		// Highlight the search term, if launched from search
		if(m_bLaunchedFromSearch==true) {
	        highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textNote);
	        highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textSubject);
	        highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocation);
	        highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines);
	        highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines2);
		}
		
		// For a locked private event, a privacyUnlockMode of 0 shows the verify dialog and any
		// other value shows the unlock dialog. The method then returns true with the fields still
		// empty. onPasswordVerified reloads the record, while a failed or canceled password closes
		// the screen.
		if(iPrivateLocked == 1) {
	        // Prompt for a password
	        long       lPasswordExpiresMinutes = App.getPrefLong(getContext(), "privacyUnlockMode", -1); // Remember or prompt?
	        m_bShowPrivateDialog = true;
	        if(lPasswordExpiresMinutes == 0)
	            showDialog(DIALOG_PASSWORD_VERIFY);
	        else
	            showDialog(DIALOG_UNLOCK_PRIVACY);
	        showDismissButton(false);
			bRtnValue = true;
		}
		
		// When nothing was loaded, the alarm buttons and the attachments area are hidden so no
		// stale content stays visible.
		if(bRtnValue == false) {
            showDismissButton(false);
            findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
        }
        
		if(m_lRecordID > 0)
		    Log.d(TAG, "loadRecord() " + m_textSubject.getText());
		else
		    Log.d(TAG, "loadRecord() [new record]");
	    
		return(bRtnValue);
	}
	
	@Override
	protected boolean onMenuItem(int iId) {
	    // The base class handles the item first. The IDs below override its result with true.
	    boolean    bRtnValue = super.onMenuItem(iId);

	    switch(iId)
        {
	        default:
	            break;
            case R.id.item_menu_create_task_copy:
                createTaskCopy();
                bRtnValue = true;
                break;
            case R.id.item_menu_send_event:
                sendVCal(m_lRecordID);
                bRtnValue = true;
                break;
            case R.id.item_menu_complete:
                // Toggling the checkbox fires its listener, which calls onComplete to save the
                // change and reload.
                m_checkCompleted.setChecked(m_bCompleted==false);
                bRtnValue = true;
                break;
            case R.id.item_menu_jumpto:
                onJumpTo();
                bRtnValue = true;
                break;
        }
        
        return(bRtnValue);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case EDIT_REQUEST:    // Edit
			// RESULT_DELETED from the editor means the event was deleted. Any other result reloads only when
			// result data came back.
			if (resultCode == BaseEditActivity.RESULT_DELETED){
				// Since the event was deleted on the edit event screen, close this too
                Log.d(TAG, "Closing activity since it was deleted on the view/edit screen");
				finish();
			}else{
				if (data != null) {
					// The editor returns the new event and internal IDs. Setting m_bEditedRecord
					// makes isLaunchedAsAlarm false from now on.
					m_lRecordID = data.getLongExtra("autoid", 0);
					m_lInternalRecordID = data.getLongExtra("_id", 0);	
					m_bEditedRecord = true;
					loadRecord();
				}
			}
			break;
		}		
	}
	
	protected void onDismissAlarm() {
	    long     lAlarmID = 0;
	    
	    // The alarm database is opened on demand. If it still cannot be opened, the method returns
	    // without dismissing anything and without closing the screen.
	    if(App.AlarmDB == null)
	        App.openAlarmDatabase(getContext());
	    if(App.AlarmDB == null) {
	        Log.d(TAG, "onDismissAlarm() - Alarm database not available, ignoring");
	        return;
	    }

	    // The stored next-alarm ID and time preferences are cleared before the alarm is dismissed.
	    App.setPrefLong("alarmNextIDEvent", 0);
        App.setPrefLong("alarmNextTimeEvent", 0);

        // The lookup uses the event ID when one is known and falls back to the internal event ID.
        // If neither is positive, the alarm ID stays 0.
        if(m_lRecordID>0)
            lAlarmID = App.AlarmDB.getEventAlarmId(m_lRecordID);
        else if(m_lInternalRecordID>0)
            lAlarmID = App.AlarmDB.getInternalEventAlarmId(m_lInternalRecordID);
	    
        Log.d(TAG, "onDismissAlarm()" + lAlarmID);
        if(lAlarmID==0 && App.DB!=null) {
            // No alarm record found, so clear the alarm on the internal event instead
            ContentValues values = new ContentValues();
            values.put("alarmInstance", 0);
            App.DB.updateInternalEvent(m_lInternalRecordID, values);
        }else
            App.dismissEventAlarm(getContext(), lAlarmID, m_lRecordID, m_lInternalRecordID);
        
        Log.d(TAG, "Closing activity");
        // The screen closes after either path, so callers that reload afterwards act on a
        // finishing activity.
        finish();
	}
	
	/**
	 * Sets the next event alarm time preference to three minutes from now; for example, a call at
	 * 10:00 stores 10:03. It then removes this event's notification and has ClSqlDatabase schedule
	 * the next alarm.
	 */
	protected void onSnoozeAlarmNoDB() {
		Calendar calendar = Calendar.getInstance();
		long lInterval;

		// Snooze for 3 minutes
		calendar.add(Calendar.MINUTE, 3);
		lInterval = calendar.getTimeInMillis();
        App.setPrefLong(getContext(), "alarmNextTimeEvent", lInterval);

	    EventAlarm.dismissNotificationMgr(getContext(), ((App.AlarmDB!=null)?App.AlarmDB.getAlarmIDByInternalEventID(m_lInternalRecordID):0));
		
		ClSqlDatabase.setNextAlarmEvent(getContext());
	}
	
	protected void onSnoozeAlarm() {
		// Uses the length chosen by getCurrentSnoozeTime.
		onSnoozeAlarm(getCurrentSnoozeTime());
	}
	
	/**
	 * Finds the alarm ID the same way onDismissAlarm does. An ID of 0 is still passed to
	 * snoozeEventAlarm, and the screen then closes.
	 */
	protected void onSnoozeAlarm(long lSnoozeMilliseconds) {
	    long     lAlarmID = 0;
	    
	    if(App.AlarmDB == null)
	        App.openAlarmDatabase(getContext());
	    if(App.AlarmDB == null) {
	        Log.d(TAG, "onSnoozeAlarm() - Alarm database not available, ignoring");
	        return;
	    }
	    
	    App.setPrefLong("alarmNextIDEvent", 0);
        App.setPrefLong("alarmNextTimeEvent", 0);

        if(m_lRecordID>0)
            lAlarmID = App.AlarmDB.getEventAlarmId(m_lRecordID);
        else if(m_lInternalRecordID>0)
            lAlarmID = App.AlarmDB.getInternalEventAlarmId(m_lInternalRecordID);
	    
        Log.d(TAG, "onSnoozeAlarm()" + lAlarmID + " (SnoozeTime = " + lSnoozeMilliseconds + ")");

        App.snoozeEventAlarm(getContext(), lAlarmID, m_lRecordID, m_lInternalRecordID, lSnoozeMilliseconds);
        
        Log.d(TAG, "Closing activity");
        finish();
	}
	
    /**
     * Opened by a long press on the snooze button. It lists the same options as the spinner and
     * snoozes at once with the chosen length.
     */
    protected void onSnoozeAlarmPrompt() {
        showGenericSelection(AlarmOptionsActivity.getSnoozeOptions(getContext()), -1, false,
            new BaseActivity.SelectionDlgCallback() {
                @Override
                public void onResult(ArrayList<Object> selection, boolean[] backup, int iNewIndex) {
                    if(selection != null && selection.size() > 0 && selection.get(0) != null) {
                        Utility.SpinnerItem    item = (Utility.SpinnerItem)selection.get(0);
                        // -2 opens the custom dialog instead of snoozing. Any other item's m_lId
                        // is the snooze length in milliseconds.
                        if(item.m_lId == -2)
                            showDialog(DIALOG_CUSTOM_SNOOZE);
                        else {
                            onSnoozeAlarm(item.m_lId);
                            loadRecord();
                        }
                    }
                }
                
                @Override
                public void onCancel() {
                }
            });
    }
	
	protected void showDismissButton(boolean bState) {
        Spinner               spinner = (Spinner)findViewById(R.id.SpinnerSnoozeTime);

		// m_bIsAlarmed is read by onResume and isAdvertisingOn, so this call sets the alarm state
		// as well as the button visibility.
		m_bIsAlarmed = bState;
		if(m_bIsAlarmed==true) {
			m_layoutButtons.setVisibility(View.VISIBLE);
            // Starts from the record's last snooze. For example, with m_lLastSnooze of 0 the
            // preference default of 5*60*1000 = 300,000 ms is used, and the spinner selects or
            // adds a 5-minute entry.
            long     lSnoozeTime = m_lLastSnooze;
            if(lSnoozeTime <= 0) // Use default pref value is last snooze is not known
                lSnoozeTime = App.getPrefLong("snoozeTime", 5 * 60 * 1000L);
            setSpinnerTime(lSnoozeTime, spinner);

            // The old interface lays the buttons out side by side in landscape and stacked in
            // portrait. The new interface only refreshes its snooze text.
            if(App.useNewInterface(getContext())==false) {
                if(App.isLandscape(this))
                    m_layoutButtons.setOrientation(LinearLayout.HORIZONTAL);
                else
                    m_layoutButtons.setOrientation(LinearLayout.VERTICAL);
            }else {
                updateSnoozeTimeNewInterfaceText();
            }
		}else {
			m_layoutButtons.setVisibility(View.GONE);
		}		
	}
	
	@Override
	protected void onDelete() {
        // The callback runs after the confirmation prompt. A result of 1 or more means the delete
        // went ahead, so the screen clears this event's notification, reschedules alarms and
        // closes.
        DejaLink.GenericCallback     callback = new DejaLink.GenericCallback() {
            @Override
            public void onComplete(int iResult) {
                if(iResult >= 1) {
                    Log.d(TAG, "Closing activity since user confirmed delete");
                    onUserDeletedRecord(2, m_lRecordID);
                    // These steps run only once the user has confirmed the delete.
                    AlarmDatabase.logAlarm(TAG, "startSetNextAlarm() called (deleted event)");
                    EventAlarm.dismissNotificationMgr(getContext(), ((App.AlarmDB!=null)?App.AlarmDB.getAlarmIDByInternalEventID(m_lInternalRecordID):0));
                    DejaLink.startSetNextAlarm(getContext());
                    finish();
                }
            }
        };
        
		// Recurring events are deleted through the recurring prompt with the loaded start time.
		// Others use the event and internal IDs.
		if(m_bRecurring)
			App.deleteEventRecurringConfirm(m_lRecordID, m_lOriginalStartDate, getContext(), callback, m_iThemeID);
		else
			App.deleteEventConfirm(m_lRecordID, m_lInternalRecordID, getContext(), callback, m_iThemeID);
	}

	@Override
	protected void onEdit() {
		Intent intent = new Intent(getContext(), EventActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		// The edit screen is addressed by internal event ID. Request code EDIT_REQUEST is the one handled in
		// onActivityResult.
		intent.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(m_lInternalRecordID)));
		startActivityForResult(intent, EDIT_REQUEST);
	}
	
   @Override
    protected boolean isAdvertisingOn() {
        boolean    bRtnValue = super.isAdvertisingOn();
        
        // Advertising is turned off whenever the alarm buttons are showing.
        if(m_bIsAlarmed == true)
            bRtnValue = false;
        
        return(bRtnValue);
    }

    /**
     * Selects the spinner entry whose m_lId equals the given milliseconds, adding one when none
     * matches. For example, 420,000 ms is 7 minutes; if no entry holds 420,000, an entry labelled
     * with a duration of 7 is appended and selected.
     */
    protected void setSpinnerTime(long lSnoozeTime, Spinner spinner) {
		int     iSnoozeValue = (int)(lSnoozeTime/60000L);
        int     iCount = spinner.getCount();
        int     iFound = -1;
        
        for(int i=0; i < iCount; i++) {
        	// There is no break, so if several entries match, the last one is selected.
        	if(((Utility.SpinnerItem)spinner.getItemAtPosition(i)).m_lId==lSnoozeTime) {
        		iFound = i;
        	}
        }
        
        if(iFound == -1) {
        	String			sLabel = Utility.getDuration(this, iSnoozeValue);
    		((ArrayAdapter<Utility.SpinnerItem>)spinner.getAdapter()).add(new Utility.SpinnerItem(sLabel, lSnoozeTime));
    		iFound = spinner.getCount()-1;
        }
        
        if(iFound>=0)
			spinner.setSelection(iFound);
	}

	@Override
    protected Dialog onCreateDialog(int iID) {
        // Dialogs other than the custom snooze dialog come from the base class unchanged.
        Dialog    dialog = super.onCreateDialog(iID);
        
        switch(iID)
        {
            case DIALOG_CUSTOM_SNOOZE:
                dialog = new CustomAlarmDialog(getContext());
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        			@Override
                    public void onDismiss(DialogInterface dialog) {
        				CustomAlarmDialog 				customDialog = (CustomAlarmDialog)dialog;
        				
        				// A confirmed value replaces the choice; for example, 45 minutes becomes
        				// 45 * 60000 = 2,700,000 ms. The old interface then adds or selects that
        				// value in the spinner.
        				if(customDialog.m_bCanceled==false) {
        					m_lSnoozeMilliseconds = customDialog.m_iAlarmMinutes * 60000L;
        					
        					if(App.useNewInterface(getContext())==true)
        					    updateSnoozeTimeNewInterfaceText();
        					else
        					    setSpinnerTime(m_lSnoozeMilliseconds, m_spinnerSnooze);
        				}else if(m_lSnoozeMilliseconds==-2) {
        					m_lSnoozeMilliseconds = m_lLastSnoozeMilliseconds;
        					if(App.useNewInterface(getContext())==true)
        					    updateSnoozeTimeNewInterfaceText();
        				}
                    }
        		});
                break;
        }
        
        return(dialog);
    }

	@Override
    protected void onPrepareDialog(int iID, Dialog dialog) {
        super.onPrepareDialog(iID, dialog);
        
        switch(iID)
        {
            case DIALOG_CUSTOM_SNOOZE:
    			// Starts the dialog at the earlier choice; for example, 600,000 ms opens it at 10
    			// minutes. A value of -1 leaves the dialog's own minutes as they are.
    			CustomAlarmDialog 				customDialog = (CustomAlarmDialog)dialog;

    			// Start the custom dialog at the last snooze value
    			if(m_lLastSnoozeMilliseconds >= 0)
    				customDialog.m_iAlarmMinutes = (int)(m_lLastSnoozeMilliseconds / 60000L);
                break;
            // When launched as an alarm, the password dialog offers snooze and dismiss, so the
            // alarm can be handled without unlocking. Otherwise those controls are turned off.
            case DIALOG_ENCRYPTION_PASSWORD:
                PasswordDialog passwordDialog = (PasswordDialog)dialog;
                
                if(isLaunchedAsAlarm()==true) {
                    passwordDialog.setSnoozeListener(true, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Snoozes for the length chosen in the password dialog. onSnoozeAlarm
                            // then closes the screen.
                            EventViewActivity.this.onSnoozeAlarm(m_cPasswordUnlockDialog.getSnoozeTime());
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EventViewActivity.this.onDismissAlarm();
                            finish();
                        }
                    });
                }else
                    passwordDialog.setSnoozeListener(false, null, null);
                break;
            case DIALOG_UNLOCK_DB:
                UnlockDialog unlockDialog = (UnlockDialog)dialog;

                if(isLaunchedAsAlarm()==true) {
                    long snoozeTime = 0;
                    
                    // Since we are launched as an alarm and snooze might be used, load the snooze time used for the last snooze, or the default if not applicable
                    Cursor cursor = null;
                    // The snooze time comes from column 4 of the alarm row found for m_lInternalRecordID.
                    // A missing row or 0 falls back to the preference default of 300,000 ms.
                    if(App.AlarmDB!=null)
                        cursor = App.AlarmDB.getAlarmByInternalEventID(m_lInternalRecordID);
                    
                    if(cursor != null) {
                        if(cursor.moveToFirst()==true)
                            snoozeTime = cursor.getLong(4);
                            
                        cursor.close();
                        cursor = null;
                    }
                    if(snoozeTime==0)
                        snoozeTime = App.getPrefLong(getContext(), "snoozeTime", 5 * 60 * 1000L);

                    // Reset cursor so we know if data is present or not
                    cursor = null;
                    
                    // The alarm row is queried a second time to read the subject from column 2,
                    // which the unlock dialog shows as its first line.
                    String sSubject = null;
                    if(App.AlarmDB!=null)
                        cursor = App.AlarmDB.getAlarmByInternalEventID(m_lInternalRecordID);
                    
                    if(cursor != null) {
                        if(cursor.moveToFirst()==true)
                            sSubject = cursor.getString(2);
                            
                        cursor.close();
                        cursor = null;
                    }

                    unlockDialog.setTextLine1(sSubject);
                    
                    unlockDialog.setSnoozeListener(true, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EventViewActivity.this.onSnoozeAlarm(m_cUnlockDialog.getSnoozeTime());
                            finish();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EventViewActivity.this.onDismissAlarm();
                            finish();
                        }
                    });
                    
                    // Shows the snooze length found above, for example the 300,000 ms default when
                    // the alarm row holds 0.
                    unlockDialog.setSnoozeTime(snoozeTime);
                }else
                    unlockDialog.setSnoozeListener(false, null, null);
                break;
        }
    }

	// Check the completed property. If changed save the record and update the UI
	protected void onComplete() {
		// Acts only when the checkbox differs from the stored state, which is what keeps the
		// setChecked call in loadRecord from saving again.
		if(m_bCompleted != m_checkCompleted.isChecked()) {
			long				lNewRecordID;
			
			m_bCompleted = (m_bCompleted==false);
			if(App.DB != null) {
				// completeEvent can return an event ID different from the current one. In that
				// case both IDs switch to the returned record. A return of 0 or the same ID leaves
				// them as they are.
				lNewRecordID = App.completeEvent(getContext(), m_lRecordID, m_lInternalRecordID, m_bCompleted);
				if(lNewRecordID!=0 && lNewRecordID!=m_lRecordID) {
					m_lRecordID = lNewRecordID;
					m_lInternalRecordID = App.DB.getInternalEventId(m_lRecordID);
				}
				// The reload refreshes the status text and checkbox from the saved record.
				loadRecord();
			}
		}
		
	}
	
	@Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
	    super.adjustContextMenu(menu, menuInfo);
	    
	    // The same menu item serves both directions, so its title follows the current completion
	    // state.
	    if(m_bCompleted==true)
	        menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
        else
            menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
	    
        if(m_bCompleted==true)
            menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
        else
            menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);

        // Always returns true so the options menu is shown.
        return true;
	}
	
    /**
     * Decides whether two zones give the same wall-clock time at lTimeValue. Zones with equal raw
     * offset and DST savings count as the same at once. Otherwise the instant is formatted in each
     * zone and the strings are compared. For example, a +1h zone in summer time (+2h) and a fixed
     * +2h zone format the same summer instant identically, so they count as the same.
     */
    protected boolean isTimeZoneSame(TimeZone timeZone1, TimeZone timeZone2, long lTimeValue) {
        boolean                bRtnValue;
        ClxSimpleDateFormat    dateFormat = ClxSimpleDateFormat.getDateTimeFormatCL(getContext());
	    String                 sTimeZone1 = timeZone1.getID();
	    String                 sTimeZone2 = timeZone2.getID();
        
        // Compare the IDs of the timezones, and if they don't match compare the DST and UTC offset values so just in case the timezone value doesn't match (gets messed up), we can still do it anyway.
        bRtnValue = (sTimeZone1==sTimeZone2) || (timeZone1.getRawOffset()==timeZone2.getRawOffset() && timeZone1.getDSTSavings()==timeZone2.getDSTSavings());
        
        // If the timezones (or their field properties) don't match double check by looking at the values, since DST changes might have taken the timezone off by an hour and this is confusing to the user in this scenario.
        if(bRtnValue==false) {
            dateFormat.setTimeZone(timeZone1);
            String    sTime1 = dateFormat.format(lTimeValue);
            
            dateFormat.setTimeZone(timeZone2);
            String    sTime2 = dateFormat.format(lTimeValue);
            
            if(sTime1.equalsIgnoreCase(sTime2)==true) {
                // The decision is also written to a separate log file.
                Log.d(TAG, "Ignoring timezone change, as time values would not shift");
                Log.logToFile("LogTimeZoneChanges.txt", "  Ignoring timezone change, as time values would not shift");
                bRtnValue = true;
            }
        }
        
        return(bRtnValue);
    }

	@Override
	protected void onPasswordVerified() {
	    // The password is now valid, so the reload reads the private fields it skipped before.
	    super.onPasswordVerified();
        loadRecord();
	}
	
	@Override
	protected void onPasswordFailed(String sMessage) {
        // A failed password leaves the private record unreadable, so the screen closes.
        super.onPasswordFailed(sMessage);
        Log.d(TAG, "Closing activity since user failed to enter password code");
        finish();
	}
	
	@Override
	protected void onPasswordCanceled() {
        super.onPasswordCanceled();
        Log.d(TAG, "Closing activity since user canceled password dialog");
        finish();
	}
	
	@Override
	protected boolean setupNextPreviousCursor() {
	    boolean     bRtnValue = super.setupNextPreviousCursor();
	    
	    // Applies only when the base class built no cursor and the screen was opened from search.
	    // It rebuilds the result list from the search text, search selection and category filters
	    // in the intent.
	    if(bRtnValue==false && m_cCursorListIds==null && m_bLaunchedFromSearch==true) {
            int     iFilterType = App.DB.getSearchSelection();
            String  sSearchFilter = getIntent().getStringExtra("extraSearchText");
            
            String[] sFields = new String[]{"_id", "private"};
            String[] sCategoryFilter = getIntent().getStringArrayExtra("extraCategoryFilters");
            ClSqlDatabase.QueryInfo     queryInfo = App.DB.getEventSearchQuery(sFields, sSearchFilter, iFilterType, getLanguage(), sCategoryFilter);
            
            String[] m_sFields = queryInfo.m_sFields;
            String m_sSelection = queryInfo.m_sSelection;
            String[] m_sSelectionArgs = queryInfo.m_sSelectionArgs;
            String m_sSortOrder = queryInfo.m_sSortOrder;

            m_cCursorListIds = App.DB.getEvents(m_sFields, m_sSelection, m_sSelectionArgs, m_sSortOrder);
            if(m_cCursorListIds!=null) {
                // Find the position of the current record in the search results
                m_iIdPosition = 0;
                // Counts rows until the current event ID is reached. For example, if the event is
                // the third result, m_iIdPosition ends at 2. If the event is absent, the count
                // equals the number of rows.
                for(boolean bLoop = m_cCursorListIds.moveToFirst(); bLoop==true && m_cCursorListIds.getLong(0) != m_lRecordID; bLoop = m_cCursorListIds.moveToNext())
                    m_iIdPosition++;
                
                bRtnValue = true;
            }
	    }
	    
	    return(bRtnValue);
	}

	@Override
	protected void onNextPreviousFoundID() {
        // After navigation picks an event, its first internal event is shown.
        m_lInternalRecordID = SearchableActivity.getFirstInternalEventId(m_lRecordID);
	}

	@Override
	protected void onCreateShortcut(int iShortcutID) {
	    String   sCallingClassName = null;
	    String   sAction = null;
	    Bundle   bundleExtras = new Bundle();
	    long     lRecordID = 0;
	    String   sShortcutName = null;
        
	    // View and edit shortcuts address the current event ID, while add uses the bare events
	    // URI. An ID matching no case leaves the class name and action null.
	    switch(iShortcutID)
	    {
	        case SHORTCUT_OPTION_VIEW:
	            sCallingClassName = EventViewActivity.class.getName();
	            lRecordID = m_lRecordID;
	            sAction = Intent.ACTION_VIEW;
	            break;
	        case SHORTCUT_OPTION_ADD:
	            sCallingClassName = EventActivity.class.getName();
	            sAction = Intent.ACTION_INSERT;
	            break;
	        case SHORTCUT_OPTION_EDIT:
                sCallingClassName = EventActivity.class.getName();
                lRecordID = m_lRecordID;
                sAction = Intent.ACTION_EDIT;
                break;
	    }
	    
	    // The subject becomes the shortcut name, with a fallback string when it is empty. ID 2
	    // always gets the add-event name.
	    sShortcutName = m_textSubject.getText().toString();
	    if(sShortcutName == null || sShortcutName.length()==0)
            sShortcutName = getString(R.string.unknown);

	    if(iShortcutID==2)
	        sShortcutName = getString(R.string.add_event);
	    
	    Uri uri = CL_Tables.Events.CONTENT_URI;
        // With no record ID, the URI stays the bare events content URI.
        if(lRecordID>0) // If there is an RecordID launch the edit screen with that row as the URI
            uri = Uri.withAppendedPath(uri, Long.toString(lRecordID));
	    
        // The display day is stored in the extras for IDs 1 and 3, so onCreate can look up the
        // internal event for that day.
        if(iShortcutID==1 || iShortcutID==3)
            bundleExtras.putLong(EXTRA_SHORTCUT_DISPLAYDAY, m_lDisplayDay );
	    
	    Shortcuts.addDesktopShortcut(getContext(), sCallingClassName, sShortcutName, R.drawable.main_calendar, bundleExtras, uri, sAction);
	}
	
	@Override
    protected void onCopy() {
        if(App.DB!=null) {
            // Puts the event text on the clipboard when it is non-empty, then calls copyEvent for
            // the same event ID.
            String    sEvent = App.DB.eventToString(m_lRecordID);
            
            if(sEvent != null && sEvent.length()>0)
                App.copyToClipboard(getContext(), sEvent);
            
            App.DB.copyEvent(m_lRecordID, false);
        }
	}
	

	protected void createTaskCopy() {
		long			lTaskID = 0;
		// Does nothing unless both IDs are known.
		if(m_lRecordID == 0 || m_lInternalRecordID == 0)		// No current record to copy
			return;
		
		if(App.DB != null)
			lTaskID = App.DB.createTaskFromEvent(m_lRecordID, m_lInternalRecordID);
		if(lTaskID != 0) {
			Intent intent = new Intent(getContext(), TaskActivity.class);
			// The editor is opened on the new task with the extraTempRecord flag set.
			intent.putExtra("extraTempRecord", true);
			Uri uri = ContentUris.withAppendedId(CL_Tables.Tasks.CONTENT_URI, lTaskID);
			intent.setData(uri);
			intent.setAction(Intent.ACTION_EDIT);
			startActivity(intent);
		}
	}
	
	/**
	 * Shortcut for the display form, with the text-to-speech flag false.
	 */
	public static String getDateTimeString(Context context, long startMillis, long endMillis, boolean allDay, TimeZone timeZone) {
	    return(getDateTimeString(context, startMillis, endMillis, allDay, timeZone, false));
	}
	
    /**
     * Builds the start–end text for display or for speech. Today and tomorrow are detected from
     * the start date in the chosen zone; all-day events use UTC instead. Single-day events show
     * one date with two times, while multi-day events show a full date and time at both ends.
     */
    public static String getDateTimeString(Context context, long startMillis, long endMillis, boolean allDay, TimeZone timeZone, boolean isTTS) {
        ClxSimpleDateFormat    dateFormat = ClxSimpleDateFormat.getDateFormat(context);
        ClxSimpleDateFormat    dateTimeFormat = ClxSimpleDateFormat.getTimeFormat(context, isTTS==false);
        Calendar               startCal = Calendar.getInstance();
        Calendar               endCal = Calendar.getInstance();
        Calendar               todayNoonCal = Calendar.getInstance();
        Calendar               tomorrowNoonCal = Calendar.getInstance();
        String                 sTimeString = "";
        boolean                bEqualDays;
        boolean                bSingleDayEvent;
        boolean                bIsToday;
        boolean                bIsTomorrow;

        // All-day values are read in UTC, so the chosen zone has no effect on their dates.
        if(allDay==false) {
            startCal.setTimeZone(timeZone);
            endCal.setTimeZone(timeZone);
            dateFormat.setTimeZone(timeZone);
            dateTimeFormat.setTimeZone(timeZone);
        }else {
            startCal.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            endCal.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            dateFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            dateTimeFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        }

        // Today's noon uses the phone's default zone, and adding one day gives tomorrow. The start
        // date in the chosen zone is then compared field by field with both.
        todayNoonCal.set(Calendar.HOUR_OF_DAY, 12);
        tomorrowNoonCal.setTimeInMillis(todayNoonCal.getTimeInMillis());
        tomorrowNoonCal.add(Calendar.DATE, 1);
        
        startCal.setTimeInMillis(startMillis);
        endCal.setTimeInMillis(endMillis);

        // For speech, a long date format is used; the year is dropped when the start falls in the
        // current year.
        if(isTTS==true) {
            if(todayNoonCal.get(Calendar.YEAR) == startCal.get(Calendar.YEAR))
                dateFormat = ClxSimpleDateFormat.getLongDateNoYearFormat(context);
            else
                dateFormat = ClxSimpleDateFormat.getLongDateFormat(context);
            if(allDay==false)
                dateFormat.setTimeZone(timeZone);
            else
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        
        // Figure out if this is a one day event
        bEqualDays = ((startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR)) &&
                      (startCal.get(Calendar.MONTH) == endCal.get(Calendar.MONTH)) &&
                      (startCal.get(Calendar.DATE) == endCal.get(Calendar.DATE)));
        bSingleDayEvent = bEqualDays;
        
        // See if the start date is today
        bIsToday = (startCal.get(Calendar.YEAR) == todayNoonCal.get(Calendar.YEAR) &&
                     startCal.get(Calendar.MONTH) == todayNoonCal.get(Calendar.MONTH) &&
                     startCal.get(Calendar.DATE) == todayNoonCal.get(Calendar.DATE));
        
        // See if the start date is Tomorrow
        bIsTomorrow = (startCal.get(Calendar.YEAR) == tomorrowNoonCal.get(Calendar.YEAR) &&
                     startCal.get(Calendar.MONTH) == tomorrowNoonCal.get(Calendar.MONTH) &&
                     startCal.get(Calendar.DATE) == tomorrowNoonCal.get(Calendar.DATE));
        
        // An all-day event today or tomorrow that covers a single day shows the all-day label and
        // the day word. Any other all-day event shows a date range.
        if(allDay==true) {
            if(bIsToday==true && bSingleDayEvent==true) {
                sTimeString = context.getString(R.string.all_day) + " " + context.getString(R.string.today);
            }else if(bIsTomorrow==true && bSingleDayEvent==true) {
                sTimeString = context.getString(R.string.all_day) + " " + context.getString(R.string.Tomorrow);
            }else {
                if(isTTS==true)
                    // Example: "All day, Monday 3rd June, till Friday 7th June."
                    sTimeString = Utility.getString(context.getString(R.string.tts_daterange), context.getString(R.string.all_day) + " " + dateFormat.format(startCal), dateFormat.format(endCal));
                else
                    sTimeString = context.getString(R.string.all_day) + " " + dateFormat.format(startCal) + " - " + dateFormat.format(endCal);
            }
        }else if(bIsToday==true && bSingleDayEvent==true) {
            if(isTTS==true)
                // Example: "Today at 5:00pm till 5:30pm."
                sTimeString = Utility.getString(context.getString(R.string.tts_daterange), context.getString(R.string.today) + " " + dateTimeFormat.format(startCal), dateTimeFormat.format(endCal));
            else
                sTimeString = context.getString(R.string.today) + " " + dateTimeFormat.format(startCal) + " - " + dateTimeFormat.format(endCal);
        }else if(bIsTomorrow==true && bSingleDayEvent==true) {
            if(isTTS==true)
                // Example: "Tomorrow at 5:00pm till 5:30pm."
                sTimeString = Utility.getString(context.getString(R.string.tts_daterange), context.getString(R.string.Tomorrow) + " " + dateTimeFormat.format(startCal), dateTimeFormat.format(endCal));
            else
                sTimeString = context.getString(R.string.Tomorrow) + " " + dateTimeFormat.format(startCal) + " - " + dateTimeFormat.format(endCal);
        }else if(bSingleDayEvent==true) {
            if(isTTS==true)
                // Example: "Thur May 10th at 7:30pm till 7:45pm."
                sTimeString = Utility.getString(context.getString(R.string.tts_daterange), dateFormat.format(startCal) + " " + dateTimeFormat.format(startCal), dateTimeFormat.format(endCal));
            else
                sTimeString = dateFormat.format(startCal) + " " + dateTimeFormat.format(startCal) + " - " + dateTimeFormat.format(endCal);
        }else {
            if(isTTS==true)
                // Example: "Thur May 10th at 7:30pm till Fri May 12th at 7:45pm."
                sTimeString = Utility.getString(context.getString(R.string.tts_daterange), dateFormat.format(startCal) + " " + dateTimeFormat.format(startCal), dateFormat.format(endCal) + " " + dateTimeFormat.format(endCal));
            else
                // Example: "May 10th at 7:30pm till May 11th at 7:45pm."
                sTimeString = dateFormat.format(startCal) + " " + dateTimeFormat.format(startCal) + " - " + dateFormat.format(endCal) + " " + dateTimeFormat.format(endCal);
        }
        
        return(sTimeString);
    }

	@Override
	protected Class getEditViewClass() {
		return(EventActivity.class);
	}

	@Override
	protected Uri getUriForViewEditIntent(long lID) {
		// The ID is appended as the URI's last path segment, which is the form onCreate parses.
		return Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lID));
	}
	
	@Override
	protected void saveAsTemplate() {
	    // Opens the editor in template mode, passing the current internal event ID as the source.
	    // The intent is started as a new task.
	    Intent      intent = new Intent(getContext(), getEditViewClass());

	    intent.putExtra("extraIsTemplate", true);
	    intent.putExtra("extraCreateTemplateFromID", m_lInternalRecordID);
        intent.setAction(Intent.ACTION_EDIT);
	    intent.setData(getUriForViewEditIntent(m_lInternalRecordID));
	    
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(intent);
	}
	
	/**
	 * Splits the location at its first two newlines. For example, "Office\nMain St\nTown" shows
	 * "Office", "Main St" and "Town" with the new interface. The old interface shows "Office" and
	 * "Main St\nTown", with the third line empty.
	 */
	protected void setLocation(String sLocation) {
	    int    iNewline1 = -1;
	    int    iNewline2 = -1;
	    
        if(sLocation != null) {
            iNewline1 = sLocation.indexOf("\n");
            // The second newline is searched for only when the first one is past position 0. A
            // location starting with a newline gets an empty first line and all the rest on the
            // second.
            if(iNewline1 > 0)
                iNewline2 = sLocation.indexOf("\n", iNewline1 + 1);
        }
        
        if(iNewline1 >= 0) {
            m_textLocation.setText(sLocation.substring(0, iNewline1).trim());
            if(App.useNewInterface(getContext())==true && iNewline2 >= 0) {
                m_textLocationLines.setText(sLocation.substring(iNewline1, iNewline2).trim());
                m_textLocationLines2.setText(sLocation.substring(iNewline2).trim());
            }else {
                m_textLocationLines.setText(sLocation.substring(iNewline1).trim());
                m_textLocationLines2.setText("");
            }
        }else {
            m_textLocation.setText(sLocation);
            m_textLocationLines.setText("");
            m_textLocationLines2.setText("");
        }
	}

    /**
     * Maps busy values 0 to 4 to status strings. Any other value returns null, which loadRecord
     * treats as nothing to show.
     */
    public static String getBusyStatusString(Context context, int iBusyStatus) {
        String    sBusyStatus = null;
        
        if(iBusyStatus == 2)
            sBusyStatus = context.getString(R.string.status_busy);
        else if(iBusyStatus == 3)
            sBusyStatus = context.getString(R.string.status_outofoffice);
        else if(iBusyStatus == 1)
            sBusyStatus = context.getString(R.string.status_tentative);
        else if(iBusyStatus == 0)
            sBusyStatus = context.getString(R.string.status_free);
        else if(iBusyStatus == 4)
            sBusyStatus = context.getString(R.string.status_working_elsewhere);
        
        return(sBusyStatus);
    }

    @Override
    protected ArrayList<String> getTTSForRecord() {
        ArrayList<String>     aText = null;
        
        if(App.DB==null)
            return(aText);
        
        // Returns null when the database is not open; otherwise the text comes from the database
        // for both IDs.
        aText = App.DB.getTTSForEvent(m_lRecordID, m_lInternalRecordID);

        return(aText);
    }

    @Override
    protected String getNote() {
        // Reads the note from the text view, so it reflects what loadRecord last displayed.
        return(m_textNote.getText().toString());
    }

    protected void copyToClipboard() {
        // Copies the event text when it is non-empty, and shows the copied message in either case.
        String    sEvent = App.DB.eventToString(m_lRecordID);
        
        if(sEvent != null && sEvent.length()>0)
            App.copyToClipboard(getContext(), sEvent);

        DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
    }

    @Override
    protected void onCreateFollowupEvent() {
        // The event text goes to the clipboard first. The new event editor then starts prefilled
        // with the normalized categories, the linked contacts, the private flag and the note.
        copyToClipboard();

        Intent    intent = new Intent(getContext(), EventActivity.class);
        intent.setAction(Intent.ACTION_INSERT);
        intent.putExtra("extraCategory", CL_Tables.Categories.getNormalizedCategoryList(m_sCategories));
        intent.putExtra("extraMultiContactIds", getLinkIds());
        intent.putExtra("extraMultiContactNames", getLinkNames());
        intent.putExtra("extraPrivate", m_bIsPrivate);
        intent.putExtra("extraNote", m_textNote.getText().toString());
        startActivity(intent);
    }

    @Override
    protected void onCreateFollowupTask() {
        // Same prefill as the follow-up event, but it opens the task editor.
        copyToClipboard();
        
        Intent    intent = new Intent(getContext(), TaskActivity.class);
        intent.setAction(Intent.ACTION_INSERT);
        intent.putExtra("extraCategory", CL_Tables.Categories.getNormalizedCategoryList(m_sCategories));
        intent.putExtra("extraMultiContactIds", getLinkIds());
        intent.putExtra("extraMultiContactNames", getLinkNames());
        intent.putExtra("extraPrivate", m_bIsPrivate);
        intent.putExtra("extraNote", m_textNote.getText().toString());
        startActivity(intent);
    }

    private boolean onLongClickLocation() {
        if(m_cLocation!=null) {
            // Copies only the location name, not the address lines. Returning true consumes the
            // long press.
            App.copyToClipboard(getContext(), m_cLocation.Name);
            DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
        }
        
        return(true);
    }

    private boolean onLongClickNotes() {
        // Returns true so the long press on the note area is consumed.
        onCopyNote();
        return(true);
    }
    
    private void onJumpTo() {
        ArrayList<GenericOptionList.GenericOption>    options = new ArrayList<GenericOptionList.GenericOption>();
        // Each option ID (1, 2, 6, 3 and 4) is passed on as the view type for
        // getEventActivityIntent.
        options.add(new GenericOptionList.GenericOption(1L, getString(R.string.calendar_dayview), R.drawable.main_calendar));
        options.add(new GenericOptionList.GenericOption(2L, getString(R.string.calendar_weekview), R.drawable.main_calendar));
        options.add(new GenericOptionList.GenericOption(6L, getString(R.string.calendar_weekgridview), R.drawable.main_calendar));
        options.add(new GenericOptionList.GenericOption(3L, getString(R.string.calendar_monthview), R.drawable.main_calendar));
        options.add(new GenericOptionList.GenericOption(4L, getString(R.string.calendar_listview), R.drawable.main_calendar));
        
        showGenericSelection(options, -1, false, new BaseActivity.SelectionDlgCallback() {
                @Override
                public void onResult(ArrayList<Object> selection, boolean[] backup, int iNewIndex) {
                    if(selection!=null && selection.size()>0) {
                        GenericOptionList.GenericOption    option = (GenericOptionList.GenericOption)selection.get(0);
                        Intent           intent = DejaLink.getEventActivityIntent(getContext(), (int)option.m_lID);
                        // The calendar opens on the display day, or on the loaded start time when
                        // the display day is 0. That date is sent as the URI's last path segment.
                        long             lCalendarDate = m_lDisplayDay;
                        
                        if(lCalendarDate==0)
                            lCalendarDate = m_lOriginalStartDate;
                        
                        intent.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(lCalendarDate)));
                        startActivity(intent);
                    }
                }
                
                @Override
                public void onCancel() {
                }
            });
    }

    private boolean isLaunchedAsAlarm() {
        Intent    intent = getIntent();
        
        // True only when the alarm extra is set and the record has not been edited on this screen.
        return(intent!=null && intent.getBooleanExtra("extraLaunchedAsAlarm", false)==true && m_bEditedRecord==false);
    }
    
    /**
     * Picks the snooze length in order: the current choice, then the previous choice, then the
     * preference default when the record has no positive last snooze, then the record's last
     * snooze. For example, with both choices at -1 and m_lLastSnooze 600,000, the result is
     * 600,000. With m_lLastSnooze 0, the result is the preference, 300,000 by default.
     */
    private long getCurrentSnoozeTime() {
        long    lSnoozeTime = m_lSnoozeMilliseconds;
        
        // Use snooze time
        if(lSnoozeTime == -1)
            lSnoozeTime = m_lLastSnoozeMilliseconds;

        // Use default time, if this launch does not have a specific snooze time
        if(lSnoozeTime == -1 && m_lLastSnooze<=0)
            lSnoozeTime = App.getPrefLong("snoozeTime", 5 * 60 * 1000L);

        // If no user time, and no default time
        if(lSnoozeTime == -1)
            lSnoozeTime = m_lLastSnooze;
        
        return(lSnoozeTime);
    }

    private void onSnoozeTimeNewInterfaceClick() {
        // Lists the snooze options built around the current length. A selection saves the previous
        // choice, stores the new one, and opens the custom dialog for -2.
        showGenericSelection(AlarmOptionsActivity.getSnoozeOptions(getContext(), true, getCurrentSnoozeTime()), -1, false,
            new BaseActivity.SelectionDlgCallback() {
                @Override
                public void onResult(ArrayList<Object> selection, boolean[] backup, int iNewIndex) {
                    if(selection != null && selection.size() > 0) {
                        Utility.SpinnerItem    item = (Utility.SpinnerItem)selection.get(0);
                        
                        m_lLastSnoozeMilliseconds = m_lSnoozeMilliseconds;
                        
                        if(item.m_lId == -2)
                            showDialog(DIALOG_CUSTOM_SNOOZE);
                        m_lSnoozeMilliseconds = item.m_lId;
                        updateSnoozeTimeNewInterfaceText();
                    }
                }
                
                @Override
                public void onCancel() {
                }
            });
    }
    
    private void updateSnoozeTimeNewInterfaceText() {
        // Shows the length in the largest whole unit: 10080 minutes per week, 1440 per day, 60 per
        // hour. For example, 120 minutes becomes "2" with the plural hours label, and 90 minutes
        // stays "90" with the plural minutes label.
        int                    iMinutes = (int)(getCurrentSnoozeTime()/60000L);
        
        // Show the snooze time as a single value and its unit label
        String                 sValue = null;
        String                 sUnits = null;
        if(iMinutes % 10080 == 0) {
            int     iWeeks = iMinutes / 10080;
            sValue = Integer.toString(iWeeks);
            sUnits = getString((iWeeks>1)?R.string.weeks:R.string.week);
        }else if(iMinutes % 1440 == 0) {
            int     iDays = iMinutes / 1440;
            sValue = Integer.toString(iDays);
            sUnits = getString((iDays>1)?R.string.days:R.string.day);
        }else if(iMinutes % 60 == 0) {
            int     iHours = iMinutes / 60;
            sValue = Integer.toString(iHours);
            sUnits = getString((iHours>1)?R.string.hours:R.string.hour);
        }else if(iMinutes >= 0) {
            sValue = Integer.toString(iMinutes);
            sUnits = getString((iMinutes>1)?R.string.minutes:R.string.minute);
        }

        if(sValue!=null && sUnits!=null) {
            ((TextView)findViewById(R.id.textViewSnoozeTime)).setText(sValue);
            ((TextView)findViewById(R.id.textViewSnoozeTimeUnits)).setText(sUnits);
        }
    }
    
	protected String getAlarmText(Uri ringtoneUri) {
	    // Starts with the default alarm name and replaces it with the ringtone's title when the
	    // URI resolves. A lookup failure is logged and the default is kept.
	    String		sRtnValue = getString(R.string.default_alarm);
	    
	    if(ringtoneUri!=null) {
	    	try {
			    Ringtone    ringTone = RingtoneManager.getRingtone(getContext(), ringtoneUri);
			    if(ringTone!=null)
			    	sRtnValue = ringTone.getTitle(getContext());
	    	}catch (Exception e) {
                Log.e(TAG, "getAlarmText() Failed to find alarm", e);
	    	}
	    }
	    
	    return(sRtnValue);
	}
    
    @Override
	protected int getMenuId() {
		// Menu resource for this screen's options menu.
		return(R.menu.event_view);
	}

	@Override
	public boolean onEventMenu(int iMenuID) {
		// Reports every event menu bar item as not handled here.
		return(false);
	}

	@Override
	public long getEventDate() {
		// Gives the menu bar the start time read from the internal event, or 0 before any load.
		return(m_lOriginalStartDate);
	}
}
