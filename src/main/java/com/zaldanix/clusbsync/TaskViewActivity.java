/*
 * Shows one stored task read-only and carries out the actions taken on it: completing, rolling
 * over, dismissing or snoozing its alarm, copying it to an event, and creating shortcuts and
 * follow-ups. initializeView binds the widgets and listeners once. loadRecord then re-reads the
 * row for m_lRecordID and refills every field, and most actions end by calling it again so the
 * screen matches what is stored. The fields m_bCompleted and m_bOverdue set the menu titles and
 * visibility, and m_bIsAlarmed, set by showDismissButton, decides whether onResume closes the
 * screen and whether advertising shows. The snooze length flows through m_lSnoozeMilliseconds,
 * m_lLastSnoozeMilliseconds and m_lLastSnooze, and getCurrentSnoozeTime picks among them in a
 * fixed order.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TaskViewActivity extends BaseViewActivity
{
    private static final    String TAG                          = "TaskViewActivity";
    
    /**
     * Dialog id passed to showDialog when the chosen snooze entry has id -2. onCreateDialog builds
     * a CustomAlarmDialog for this id, and onPrepareDialog fills it with the previous snooze
     * length before each showing.
     */
    public static final     int DIALOG_CUSTOM_SNOOZE            = 1;
    /**
     * Optional boolean extra for displaying the "home" button on the title bar.
     */
    public static final     String EXTRA_HOME_BUTTON            = "extraHomeButton";
    
    /**
     * Widget references filled by findViewById in initializeView. loadRecord writes into them and
     * then passes them to setVisibility, so initializeView must run before the first loadRecord
     * call.
     */
    private                 ScrollView                          m_scrollFields                  = null;
    private                 TextView                            m_textSubject                   = null;
    private                 TextView                            m_textStartDate                 = null;
    private                 TextView                            m_textDueDate                   = null;
    private                 TextView                            m_textPrivate                   = null;
    private                 TextView                            m_textPriority                  = null;
    private                 TextView                            m_textStatus                    = null;
    private                 TextView                            m_textProject                   = null;
    private                 TextView                            m_textNote                      = null;
    private                 TextView                            m_textAlarm                     = null;
    private                 TextView                            m_textRepeatrule                = null;
    private                 TextView                            m_textAlarmtone                 = null;
    private                 CheckBox                            m_checkCompleted                = null;
    private                 TextView                            m_textCompleted                 = null;
    private                 TextView                            m_textLocation                  = null;
    /**
     * setLocation fills this with the location text after the first newline. In the new interface
     * it holds only the second line, and m_textLocationLines2 gets the rest.
     */
    private                 TextView                            m_textLocationLines             = null;
    private                 TextView                            m_textLocationLines2            = null;
    private                 ImageView                           m_imageLocation                 = null;
    /**
     * Mirrors the stored completed flag after each load. onComplete sends its inverse to
     * App.completeTask, and both menus choose the complete or uncomplete title from it.
     */
    private                 boolean                             m_bCompleted                    = false;
    /**
     * True when the loaded due date is strictly earlier than m_lCurrentDay. It shows or hides the
     * rollover menu items, and onRollover clears it at once.
     */
    private                 boolean                             m_bOverdue                      = false;
    /**
     * Local midnight, converted by Utility.DateToGMT, computed once in initializeView. It is the
     * reference every later loadRecord uses for the overdue test.
     */
    private                 long                                m_lCurrentDay                   = 0;
    /**
     * Set once the user completes the task from this screen and never cleared. It stops a launch
     * from an alarm notification from forcing the alarm buttons back on after the reload.
     */
    private                 boolean                             m_bCompletedWhileOnScreen       = false;
    
    /**
     * In the new interface these three are re-pointed to the alternate button layout, so listeners
     * and visibility changes go to whichever layout is in use.
     */
    private                 Button                              m_buttonDismissAlarm            = null;
    private                 Button                              m_buttonSnoozeAlarm             = null;
    private                 LinearLayout                        m_layoutButtons                 = null;
    private                 LinearLayout                        m_layoutSnoozeTimeNewInterface  = null;
    
    /**
     * Written by showDismissButton, so it records whether the alarm buttons are showing. The
     * private-record branch of loadRecord also sets it. onResume closes the screen when it is
     * false on an alarm launch, and isAdvertisingOn turns ads off while it is true.
     */
    private                 boolean                             m_bIsAlarmed                    = false;
    /**
     * Snooze length stored with the task, read from cursor column 24. showDismissButton and
     * getCurrentSnoozeTime fall back to the snoozeTime preference when it is zero or less.
     */
    private                 long                                m_lLastSnooze                   = 0;
    /**
     * Value of m_lSnoozeMilliseconds saved just before each new choice, so a canceled custom-time
     * dialog can put it back. -1 means no earlier choice.
     */
    protected               long                                m_lLastSnoozeMilliseconds       = -1;
    /**
     * Snooze length the user picked on this screen, in milliseconds. -1 means nothing picked yet.
     * -2 means the custom dialog is still open; the dismiss listener replaces it.
     */
    protected               long                                m_lSnoozeMilliseconds           = -1;
    protected               Spinner                             m_spinnerSnooze                 = null; 
    /**
     * Loaded from cursor columns 28 and 29, the same columns copied into m_cLocation.
     */
    protected               double                              m_dLocationLongitude = 0;
    protected               double                              m_dLocationLatitude = 0;
    /**
     * Set from the private column on each load and passed as extraPrivate to the follow-up event
     * and task screens.
     */
    protected               boolean                             m_bIsPrivate                    = false;
    /**
     * True when the stored repeat rule is non-blank. onCreateEventCopy then asks whether to copy
     * this instance or all instances.
     */
    protected               boolean                             m_bIsRecurring                  = false;
    
    /**
     * Refilled on every load. A click on the location opens a map for Name, a long click copies
     * Name, and the thumbnail shows the MapFileOther picture.
     */
    protected               LocationPickerDialog.LocationInfo   m_cLocation                     = new LocationPickerDialog.LocationInfo();

    // Keep track of whether the user has edited the current record.
    // We need this so when we come back to this screen we don't 
    // think the user wants to dismiss the alarm.
    protected               boolean                             m_bEditedRecord                 = false;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Assigned ahead of super.onCreate, so it is already in place for anything the base class
        // does during creation.
        m_cThemeClass           = TasksListActivity.class;
        
        super.onCreate(savedInstanceState);
        
        // Context menu resource chosen here, before initializeView calls initContextMenu and
        // registers the views.
        m_iContextMenuID = R.menu.task_view_context;
        // Window features must be requested before any content is set. setContentView runs later,
        // inside initializeView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        initializeView();
    }
    
    @Override
    protected void initializeView() 
    {
        super.initializeView();
        
        // On a tablet sub screen the intent stays null. The home-button extra and the URI parsing
        // below are then skipped, and the host must supply the record through loadRecord(long).
        Intent intent = null;
        if(!isTabletSubScreen())
            intent = getIntent();
        
        boolean bShowHomeButton = false;
        if(intent != null)
            bShowHomeButton = intent.getBooleanExtra(EXTRA_HOME_BUTTON, false);
        
        if(!isTabletSubScreen())
        {
            // Only a standalone screen sets its own layout and title bar. A tablet sub screen
            // finds its views in a layout that is already present.
            setContentView(R.layout.task_view);
            TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 16);
        
            // If home was requested then add the button to the title bar.
            if(bShowHomeButton)
                TitleBarHelper.modifyTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), 1, 3, 0);
        }
        
        m_scrollFields = (ScrollView)findViewById(R.id.ScrollView01);
        
        m_textSubject       = (TextView)findViewById(R.id.TextViewSubject);
        m_textStartDate     = (TextView)findViewById(R.id.TextViewStartDate);
        m_textDueDate       = (TextView)findViewById(R.id.TextViewDueDate);
        m_textPrivate       = (TextView)findViewById(R.id.TextViewPrivate);
        m_textPriority      = (TextView)findViewById(R.id.TextViewPriority);
        m_textStatus        = (TextView)findViewById(R.id.TextViewStatus);
        m_textProject       = (TextView)findViewById(R.id.TextViewProject);
        m_textNote          = (TextView)findViewById(R.id.TextViewNote);
        m_textAlarm         = (TextView)findViewById(R.id.TextViewAlarm);
        m_textRepeatrule    = (TextView)findViewById(R.id.TextViewRepeatrule);

        m_textCompleted     = (TextView)findViewById(R.id.TextViewCompleted);
        m_checkCompleted    = (CheckBox)findViewById(R.id.CheckBoxCompleted);
        
        m_textLocation      = (TextView)findViewById(R.id.TextViewLocation);
        m_textLocationLines   = (TextView)findViewById(R.id.TextViewLocationLines);
        m_textLocationLines2   = (TextView)findViewById(R.id.TextViewLocationLines2);
        m_imageLocation     = (ImageView)findViewById(R.id.ImageViewLocation);

        m_buttonDismissAlarm    = (Button)findViewById(R.id.ButtonDismissAlarm);
        m_buttonSnoozeAlarm     = (Button)findViewById(R.id.ButtonSnoozeAlarm);
        m_layoutButtons         = (LinearLayout)findViewById(R.id.LinearLayoutButtons);
        
        // The new interface swaps in the alternate buttons, hides the classic button row, and
        // makes the snooze-time area open a selection list instead of the spinner.
        if(App.useNewInterface(getContext())) 
        {
            m_buttonDismissAlarm            = (Button)findViewById(R.id.ButtonDismissAlarmNewInterface);
            m_buttonSnoozeAlarm             = (Button)findViewById(R.id.ButtonSnoozeAlarmNewInterface);
            m_layoutButtons                 = (LinearLayout)findViewById(R.id.LinearLayoutButtonsNewInterface);
            m_layoutSnoozeTimeNewInterface  = (LinearLayout)findViewById(R.id.LinearLayoutButtonsNewInterface);
            
            findViewById(R.id.LinearLayoutButtons).setVisibility(View.GONE);
            findViewById(R.id.LinearLayoutButtonsNewInterface).setVisibility(View.VISIBLE);
            
            m_layoutButtons.setBackgroundColor(App.Colors.ColorDayHeaderBackground);
            
            m_layoutSnoozeTimeNewInterface.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    onSnoozeTimeNewInterfaceClick();
                }
            });
        }
        
        m_textAlarmtone     = (TextView)findViewById(R.id.TextViewAlarmtone);

        // Linking and category lists are prepared once. loadRecord fills them for each task
        // through addLinks and addCategories.
        initializeLinking(R.id.LinearLayoutLinkingList, 0, true);
        initializeCategories(R.id.LinearLayoutCategoryList, 0, true);

        // Link detection in the note follows the noteLinks preference, 7 when unset. loadRecord
        // applies it again after each new note text.
        noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7));
        
        // Get the current day (midnight).
        Calendar calNow = Calendar.getInstance();
        calNow.set(Calendar.HOUR_OF_DAY, 0);
        calNow.set(Calendar.MINUTE, 0);
        calNow.set(Calendar.SECOND, 0);
        calNow.set(Calendar.MILLISECOND, 0);
        // Converted so it can be compared with due dates that loadRecord passes through
        // Utility.verifyUntimedDateInUTC. Because it is set only here, a screen kept open past
        // midnight still compares against the day it was opened.
        m_lCurrentDay = Utility.DateToGMT(calNow.getTimeInMillis());

        m_spinnerSnooze     = (Spinner)findViewById(R.id.SpinnerSnoozeTime);
        // Each spinner entry is a Utility.SpinnerItem whose m_lId is a snooze length in
        // milliseconds. setSpinnerTime matches against these ids, and the id -2 marks the custom
        // entry.
        Utility.fillSpinner(m_spinnerSnooze, getContext(), AlarmOptionsActivity.getSnoozeOptions(getContext()), false, R.layout.spinner_white_text);

        // Initialize the fields from the URI if available.
        if(intent != null && (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW) || intent.getAction().equalsIgnoreCase(Intent.ACTION_MAIN)))
        {
            // The record id is the last URI path segment; a URI ending in /42 gives 42. A
            // non-numeric segment makes Long.parseLong throw.
            m_uri = intent.getData();
            m_lRecordID = Long.parseLong(m_uri.getLastPathSegment());
        }
        
        // Horizontal swipes move to the previous or next task, using the cursor built by
        // setupNextPreviousCursor.
        m_gestureDetector = new GestureDetector(getContext(), new GenericGestureListener(getContext(), new GenericGestureListener.GestureListener()
        {
            @Override
            public void onPrevious()
            {
                onPreviousRecord();
            }
            
            @Override
            public void onNext()
            {
                onNextRecord();
            }
        }));

        // onDismissAlarm calls finish, but execution continues, so loadRecord still runs on the
        // closing screen.
        m_buttonDismissAlarm.setOnClickListener(new View.OnClickListener() 
        {            
            @Override
            public void onClick(View v) 
            {
                onDismissAlarm();
                
                // When the alarm is dismissed we need to reload to see if 
                // the next alarm of the record is ready to be shown.
                loadRecord();
            }
        });

        m_buttonSnoozeAlarm.setOnClickListener(new View.OnClickListener() 
        {            
            @Override
            public void onClick(View v) 
            {
                onSnoozeAlarm();
                
                // When the alarm is snoozed we need to reload to see if 
                // the next alarm of the record is ready to be shown.
                loadRecord();
            }
        });

        // A long press offers the full list of snooze lengths instead of the spinner value.
        // Returning true consumes the press, so the short-click snooze does not also run.
        m_buttonSnoozeAlarm.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v) 
            {
                onSnoozeAlarmPrompt();
                return true;
            }
        });
        
        
        // onComplete reloads the record, which resets the checkbox from the stored state instead
        // of keeping the toggled widget value.
        m_checkCompleted.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                onComplete();
            }
        });
    
        // With the card theme, tapping the status text also toggles completion.
        if(useCardTheme())
        {
            m_textStatus.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v)
                {
                    onComplete();
                }
            });
        }
        
        // One click listener and one long-click listener are shared by the location image and the
        // location row, so both behave the same.
        View.OnClickListener onClickListenerLocation = new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                launchMap(m_cLocation.Name);
            }
        };

        View.OnLongClickListener onLongClickListenerLocation = new View.OnLongClickListener() 
        {
            @Override
            public boolean onLongClick(View v)
            {
                return onLongClickLocation();
            }
        };
        
        m_imageLocation.setOnClickListener(onClickListenerLocation);
        findViewById(R.id.LinearLayoutLocation).setOnClickListener(onClickListenerLocation);
        findViewById(R.id.LinearLayoutLocation).setOnLongClickListener(onLongClickListenerLocation);
        m_imageLocation.setOnLongClickListener(onLongClickListenerLocation);
        
        // A long press on the note row copies the note through onLongClickNotes.
        findViewById(R.id.LinearLayoutNote).setOnLongClickListener(new View.OnLongClickListener() 
        {
            @Override
            public boolean onLongClick(View v)
            {
                return onLongClickNotes();
            }
        });
        
        // Long presses on the main layout, the note area, the note text and the scroll view all
        // open the task context menu built from m_iContextMenuID.
        initContextMenu();
        registerForContextMenu(findViewById(R.id.LinearLayoutMainParent));
        registerForContextMenu(findViewById(R.id.LinearLayoutNote));
        registerForContextMenu(m_textNote);
        registerForContextMenu(m_scrollFields);
        
        m_spinnerSnooze.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) 
            {
                // The spinner is restyled after each selection.
                changeAppearance((Spinner)findViewById(R.id.SpinnerSnoozeTime));

                // The current choice is saved first, so canceling the custom dialog can restore
                // it.
                m_lLastSnoozeMilliseconds = m_lSnoozeMilliseconds;
                long lSnoozeTime = ((Utility.SpinnerItem)m_spinnerSnooze.getItemAtPosition(position)).m_lId;
                
                // Id -2 opens the custom-time dialog. -2 stays in m_lSnoozeMilliseconds until that
                // dialog is dismissed: it is replaced with minutes * 60000, or the previous value on cancel.
                if(lSnoozeTime == -2)
                    showDialog(DIALOG_CUSTOM_SNOOZE);
                
                // Any id other than -2 is a snooze length in milliseconds and is used by the next
                // snooze-button press through getCurrentSnoozeTime.
                m_lSnoozeMilliseconds = lSnoozeTime;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });
        
        // The full picture opens only when MapFileOther is non-empty and the file exists under the
        // location-pictures storage path. Otherwise the tap does nothing.
        findViewById(R.id.imageViewLocationThumbnail).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                if(m_cLocation.MapFileOther != null && m_cLocation.MapFileOther.length() > 0)
                {
                    if(Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther))
                        showImageDialog(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther);
                }
            }
        });
        
        // The stored display size is loaded before the appearance pass. The title bar and the
        // snooze-units label are left out of the font change.
        m_iDisplaySizeID = DejaLink.loadDisplaySize(this);
        final int[]IDS_EXCLUDE_FONT_CHANGE = {R.id.LinearLayoutTitle, R.id.textViewSnoozeTimeUnits};
        changeAppearance((LinearLayout)findViewById(R.id.LinearLayoutMainParent), IDS_EXCLUDE_FONT_CHANGE);
        updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutButtons));
        updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutMain));
        updateCardTheme((LinearLayout)findViewById(R.id.LinearLayoutMain), m_iThemeID);
        ((AttachmentListControl)findViewById(R.id.attachmentListControl)).setThemeID(m_iThemeID);
        
        // The note font size is applied after the general font pass.
        updateNoteFontSize(m_textNote);
    }

    /**
     * Lets a caller switch the shown task without a new intent by setting the id and reloading.
     */
    @Override
    public boolean loadRecord(long lId)
    {
        m_lRecordID = lId;
        return loadRecord(); 
    }

    @Override
    protected boolean loadRecord()
    {
        // Alarm times are formatted in the local zone. Start and due dates use UTC formatters, so
        // an untimed date stored in UTC shows the same calendar day in every zone.
        ClxSimpleDateFormat dfDate          = ClxSimpleDateFormat.getDateFormat(getContext());
        ClxSimpleDateFormat dfTime          = ClxSimpleDateFormat.getTimeFormat(getContext());
        ClxSimpleDateFormat dfDateUTC       = ClxSimpleDateFormat.getDateFormat(getContext());
        ClxSimpleDateFormat dfTimeUTC       = ClxSimpleDateFormat.getTimeFormat(getContext());
        
        dfDateUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        dfTimeUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        Cursor record = null;
        int iPrivate = 0;
        boolean bRecordFound = false;
        
        try
        {
            // With an id of 0 or less, or no App.DB, no cursor is fetched, and the screen takes
            // the not-found path.
            if(m_lRecordID > 0 && App.DB != null)
                record = App.DB.getTask(m_lRecordID);
            
            if(record != null)
            {
                // moveToFirst returns false on an empty cursor, which marks the task as not found.
                bRecordFound = record.moveToFirst();            
                
                // If this is a private task then prompt the user unless the privacy password is still valid.
                if(record.getLong(14) == 1)     // Private field
                {
                    if(!DejaLink.isPrivacyPasswordValid(true))
                        iPrivate = 1;
                }
            }
            
            // A locked private task is treated as not found, so none of its fields reach the
            // widgets until the password is verified and onPasswordVerified reloads.
            if(bRecordFound == false || iPrivate == 1)
            {
                bRecordFound = false;
            }
            else
            {
                // Setup the field controls.
                m_textSubject.setText(record.getString(1));
                // Cursor columns used here: 1 subject, 20 project, 6 note, 10 status.
                m_textProject.setText(record.getString(20));
                m_textNote.setText(record.getString(6));
                m_textStatus.setText(record.getString(10));
                noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7));
                
                // Fall back to the legacy category field if there is no category list.
                m_sCategories = null;
                // Column 9 is preferred. When it is null or empty, column 2 is used, so a task
                // with only column 2 filled still shows its categories.
                String sCategories = record.getString(9);
                if(sCategories == null || sCategories.length() == 0)
                    sCategories = record.getString(2);
                addCategories(sCategories);

                // The new interface also shows the categories in the title line view.
                if(App.useNewInterface(getContext())) 
                {
                    fillCategoryLineView((CategoryLineView)findViewById(R.id.categoryLineViewTitle), sCategories);
                    findViewById(R.id.categoryLineViewTitle).setVisibility(View.VISIBLE);
                }
                
                //
                // Start date time field.
                //
                long lTemp = Utility.verifyUntimedDateInUTC(record.getLong(13));
                Date date = new Date(lTemp);
                // A value of 0 means no start date, and the text is cleared so the row can be
                // hidden below.
                if(lTemp != 0)
                {
                    if(useCardTheme())
                        m_textStartDate.setText(Utility.getString(getString(R.string.starts_on), dfDateUTC.format(date)));
                    else
                        m_textStartDate.setText(dfDateUTC.format(date));
                }
                else
                {
                    m_textStartDate.setText("");
                }
                
                //
                // Due date time field.
                //
                m_bOverdue = false;
                // The due date comes from column 4 and goes through the same UTC check as the
                // start date.
                lTemp = record.getLong(4);
                lTemp = Utility.verifyUntimedDateInUTC(lTemp);
                date = new Date(lTemp);
                if(lTemp != 0)
                {
                    if(useCardTheme())
                        m_textDueDate.setText(Utility.getString(getString(R.string.due_on), dfDateUTC.format(date)));
                    else
                        m_textDueDate.setText(dfDateUTC.format(date));
                    
                    // Strict comparison: a task due on the current day equals m_lCurrentDay and is
                    // not overdue, while one due the day before is.
                    if(lTemp < m_lCurrentDay)
                        m_bOverdue = true;
                }
                else
                {
                    m_textDueDate.setText("");
                }
                
                //
                // Complete.
                //
                int iComplete = record.getInt(11);
                // Column 11 is the percent complete and column 5 the completed flag. With the card
                // theme, a consistent pair (0 and 0, or 100 and 1) hides the percent, because the
                // checkbox already says it. A pair like 40 and 0 shows "40%".
                int iCompleted = record.getInt(5);
                boolean bHideCheckedCompleted = useCardTheme() && ((iComplete == 0 && iCompleted == 0) || (iComplete == 100 && iCompleted == 1));
                // A completed task always shows 100% unless hidden, whatever column 11 holds.
                if(iCompleted == 0)
                {
                    if(bHideCheckedCompleted)
                        m_textCompleted.setText("");
                    else                        
                        m_textCompleted.setText(Integer.toString(iComplete) + "%");
                    
                    m_bCompleted = false;
                }
                else
                {
                    if(bHideCheckedCompleted)
                        m_textCompleted.setText("");
                    else                        
                        m_textCompleted.setText("100%");
                    
                    m_bCompleted = true;
                }
                
                // The checkbox follows the stored state, so a failed toggle does not leave it
                // checked.
                m_checkCompleted.setChecked(m_bCompleted);
                
                //
                // Priority.
                //
                long lPriorityStyle = CL_Tables.Tasks.getPriorityStyle();
                String sPriorityName = null;
                // Priority style 2 shows the name from column 12, and style 1 shows the number
                // from column 3. Any other style maps the number to a label.
                if(lPriorityStyle == 2)
                {
                    sPriorityName = record.getString(12);
                    m_textPriority.setText(sPriorityName);
                }
                else
                {
                    int iPriority = record.getInt(3);
                    if(lPriorityStyle == 1)
                    {
                        String sPriority = Integer.toString(iPriority);
                        m_textPriority.setText(sPriority);
                    }
                    else
                    {
                        // 1 gives High and 2 gives Normal. 3 and every other value, for example 0
                        // or 5, fall through to Low.
                        switch(iPriority)
                        {
                        case 1:
                            m_textPriority.setText(R.string.High);
                            break;
                        case 2:
                            m_textPriority.setText(R.string.Normal);
                            break;
                        default:
                        case 3:
                            m_textPriority.setText(R.string.Low);
                            break;
                        }
                    }
                }
                
                //
                // Alarm.
                //
                Intent intent = getIntent();
                String sAlarm       = null;
                long lAlarmTime     = record.getLong(8);
                // The next test groups as (alarm set and already due) or (opened from an alarm
                // notification and not completed here). For example, an alarm time of 0 with a
                // notification launch still shows the buttons. After completing on this screen,
                // only an alarm that is already due keeps them.
                boolean bShowAlarm = isLaunchedAsAlarm();
                // Show the alarm buttons if the alarm is due or we were launched from the alarm.
                if((lAlarmTime > 0) && (lAlarmTime <= System.currentTimeMillis()) || (bShowAlarm == true && m_bCompletedWhileOnScreen == false))
                    showDismissButton(true);
                else
                    showDismissButton(false);
                
                // Column 8 holds the alarm time. When it is 0 or less, sAlarm stays null and the
                // alarm text ends up empty.
                if(lAlarmTime > 0)
                    sAlarm = dfDate.format(lAlarmTime) + " " + dfTime.format(lAlarmTime);
                
                if(useCardTheme())
                {
                    if(sAlarm != null && sAlarm.length() > 0)
                        m_textAlarm.setText(Utility.getString(getString(R.string.alarm_at), sAlarm));
                    else
                        m_textAlarm.setText("");
                }
                else
                {
                    m_textAlarm.setText(sAlarm);
                }
                
                //
                // Private field.
                //
                
                if(record.getLong(14) == 1)
                {
                    // Column 14 is read again here. The private label differs between the card
                    // theme and the plain "Yes".
                    if(useCardTheme())
                        m_textPrivate.setText(getContext().getString(R.string.field_private));
                    else
                        m_textPrivate.setText(getContext().getString(R.string.Yes));
                    
                    m_bIsPrivate = true;
                }
                else
                {
                    m_textPrivate.setText("");
                    m_bIsPrivate = false;
                }
                
                //
                // Link list.
                //
                addLinks(record.getString(15), record.getString(16));

                //
                // Repeat rule.
                //
                String sRepeatrule = record.getString(21);
                // The rule is trimmed first, so a rule of only spaces counts as no repeat.
                if(sRepeatrule != null)
                {
                    sRepeatrule = sRepeatrule.trim();
                }
                
                if(sRepeatrule != null && sRepeatrule.equals("") == false)
                {
                    // The display text is built from the rule and the due date in column 4, with
                    // the all-day flag set, because tasks carry no time of day here.
                    RecurringHelper recurring = new RecurringHelper(sRepeatrule, record.getLong(4), null, null);
                    recurring.m_bAllday = true;

                    if(useCardTheme())
                        m_textRepeatrule.setText(recurring.getDisplayText(getContext(), ", "));
                    else
                        m_textRepeatrule.setText(recurring.getDisplayText(getContext()));
                    
                    m_bIsRecurring = true;
                }
                else
                {
                    m_textRepeatrule.setText("");
                    m_bIsRecurring = false;
                }
                
                // Snooze length kept with the task. showDismissButton presets the spinner with it.
                m_lLastSnooze = record.getLong(24);
                
                m_dLocationLongitude = record.getDouble(28);
                m_dLocationLatitude = record.getDouble(29);
                
                m_cLocation.Latitude = record.getDouble(29);
                m_cLocation.Longitude = record.getDouble(28);
                // Column 7 is the location text, and columns 34 to 42 hold the address parts, map
                // type and the two map file names.
                m_cLocation.Name = record.getString(7);
                m_cLocation.Company = record.getString(34);
                m_cLocation.Street = record.getString(35);
                m_cLocation.City = record.getString(36);
                m_cLocation.State = record.getString(37);
                m_cLocation.Zip = record.getString(38);
                m_cLocation.Country = record.getString(39);
                m_cLocation.MapType = record.getInt(40);
                m_cLocation.MapFile = record.getString(41);
                m_cLocation.MapFileOther = record.getString(42);
                // setLocation splits the name into lines for the three location text views.
                setLocation(m_cLocation.Name);
                
                String sMapFile = record.getString(41);
                ImageView imageMap = (ImageView)findViewById(R.id.ImageViewLocationMap);
                // Column 41's picture is drawn into the map view only when it names an existing
                // file under the location-pictures storage path.
                if(Utility.isNullOrEmpty(sMapFile) == false && imageMap != null)
                {
                    if(Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sMapFile))
                    {
                        Bitmap bitmapMap = BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sMapFile);
                        imageMap.setImageBitmap(bitmapMap);
                    }
                }
    
                String sMapFileMap = record.getString(42);
                ImageView imageMapFileMap = (ImageView)findViewById(R.id.imageViewLocationThumbnail);
                // The thumbnail starts hidden and becomes visible only when column 42 names an
                // existing file.
                int iImageVisibility = View.GONE;
                if(Utility.isNullOrEmpty(sMapFileMap) == false && imageMapFileMap != null)
                {
                    if(Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + sMapFileMap))
                    {
                        Bitmap bitmapMap = BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + sMapFileMap);
                        imageMapFileMap.setImageBitmap(bitmapMap);
                        
                        iImageVisibility = View.VISIBLE;
                    }
                }
                imageMapFileMap.setVisibility(iImageVisibility);
                
                // The alarm-tone row is always hidden on this screen.
                findViewById(R.id.TextViewAlarmtone).setVisibility(View.GONE);
                
                //
                // Attachments.
                //
    
                AttachmentListControl attachmentList = (AttachmentListControl)findViewById(R.id.attachmentListControl);
                // Attachments are cleared first, so the previous task's list is not kept. The
                // section hides when the new list is empty.
                attachmentList.clearAttachments();
                attachmentList.addAttachments(App.DB.getAttachmentInfos(3, m_lRecordID));
                if(attachmentList.getAttachments().size() == 0)
                    findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
                else
                    findViewById(R.id.LinearLayoutAttachments).setVisibility(View.VISIBLE);
                
                updateAllFonts(attachmentList);
            }
        }
        catch(Exception ex)
        {
            // Any exception during loading is logged and the task is treated as not found. The
            // cursor is still closed below.
            Log.e(TAG, "loadRecord()", ex);
            bRecordFound = false;
        }
        
        // The cursor is closed on every path, including after an exception.
        if(record != null)
            record.close();

        // Hide the fields that don't have a value.
        setVisibility(m_textSubject, R.id.LinearLayoutSubject, !bRecordFound);
        // Each row gets its text widget, its container id and a flag that is true when nothing was
        // loaded. In the private branch that flag is true, so every row is handled as for a
        // missing task while the unlock dialog is up.
        setVisibility(m_textStartDate, R.id.LinearLayoutStartDate, !bRecordFound);
        setVisibility(m_textDueDate, R.id.LinearLayoutDueDate, !bRecordFound);
        setVisibility(m_textPriority, R.id.LinearLayoutPriority, !bRecordFound);
        setVisibility(m_textStatus, R.id.LinearLayoutStatus, !bRecordFound);
        setVisibility(m_textLocation, R.id.LinearLayoutLocation, !bRecordFound);
        setVisibility(m_textLocationLines, R.id.TextViewLocationLines, !bRecordFound);
        setVisibility(m_textLocationLines2, R.id.TextViewLocationLines2, !bRecordFound);
        setVisibility(m_textProject, R.id.LinearLayoutProject, !bRecordFound);
        setVisibility(m_textNote, R.id.LinearLayoutNote, !bRecordFound);
        setVisibility(m_textAlarm, R.id.LinearLayoutAlarm, !bRecordFound);
        setVisibility(m_textPrivate, R.id.LinearLayoutPrivate, !bRecordFound);
        setVisibility(m_textRepeatrule, R.id.LinearLayoutRepeatrule, !bRecordFound);
        setVisibility(m_checkCompleted, R.id.LinearLayoutCompleted, !bRecordFound);

        String sLinkIds = getLinkIds();
        // The linking section needs both link ids and a loaded task.
        if(sLinkIds == null || sLinkIds.length() == 0 || bRecordFound == false)
            findViewById(R.id.LinearLayoutLinking).setVisibility(View.GONE);
        else
            findViewById(R.id.LinearLayoutLinking).setVisibility(View.VISIBLE);

        // The category section needs a non-empty m_sCategories and a loaded task.
        if(m_sCategories == null || m_sCategories.length() == 0 || bRecordFound == false)
            findViewById(R.id.LinearLayoutCategory).setVisibility(View.GONE);
        else
            findViewById(R.id.LinearLayoutCategory).setVisibility(View.VISIBLE);
        
        // When opened from search, the search text is highlighted in the note, subject and the
        // three location views.
        if(m_bLaunchedFromSearch)
        {
            highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textNote);
            highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textSubject);
            highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocation);
            highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines);
            highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textLocationLines2);
        }
        
        // The privacyUnlockMode preference chooses which unlock dialog opens: mode 0 gets one id,
        // and any other value, including the default -1, gets the other. bRecordFound is then set
        // to true so the hide block below is skipped, and m_bIsAlarmed is restored so onResume
        // does not close a screen whose dialog can still snooze or dismiss.
        if(iPrivate == 1)
        {
            long lLastPrivacyUnlockMode = App.getPrefLong(getContext(), "privacyUnlockMode", -1);
            
            m_bShowPrivateDialog = true;
            if(lLastPrivacyUnlockMode == 0)
                showDialog(5889002);
            else
                showDialog(5889014);
            bRecordFound = true;
            showDismissButton(false);
            m_bIsAlarmed = isLaunchedAsAlarm();
        }
        
        // If no record was found then hide the completed and attachment fields.
        if(bRecordFound == false)
        {
            // A missing task hides the completion widgets, the attachments and the alarm buttons.
            m_checkCompleted.setVisibility(View.GONE);
            m_textCompleted.setVisibility(View.GONE);
            findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
            
            showDismissButton(false);
        }
        
        // The due date is left-aligned when it is the only date row showing, and right-aligned
        // otherwise.
        if(findViewById(R.id.LinearLayoutStartDate).getVisibility() == View.GONE &&
           findViewById(R.id.LinearLayoutDueDate).getVisibility() == View.VISIBLE)
            m_textDueDate.setGravity(Gravity.LEFT);
        else
            m_textDueDate.setGravity(Gravity.RIGHT);

        Log.d(TAG, "loadRecord() " + m_textSubject.getText());
        // Returns true whether or not a task was found. Callers learn the outcome only from the
        // widgets.
        return true;
    }
    
    /**
     * The complete item's title follows m_bCompleted. When the menu has both rollover items, only
     * rollover2 is toggled by m_bOverdue.
     */
    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.adjustContextMenu(menu, menuInfo);
        
        MenuItem menuComplete = menu.findItem(R.id.item_menu_complete);
        if(menuComplete != null)
        {
            if(m_bCompleted)
                menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
            else
                menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
        }
        
        MenuItem menuRollover2 = menu.findItem(R.id.item_menu_rollover2);
        MenuItem menuRollover = menu.findItem(R.id.item_menu_rollover);
        if(menuRollover2 != null)
            menuRollover2.setVisible(m_bOverdue);
        else if(menuRollover != null)
            menu.findItem(R.id.item_menu_rollover).setVisible(m_bOverdue);
    }

    /**
     * Same rules as the context menu, applied to the options menu's complete and rollover items.
     */
    @Override 
    public boolean onPrepareOptionsMenu(Menu menu)
    {    
        super.onPrepareOptionsMenu(menu);
 
        if(m_bCompleted)
            menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
        else
            menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
        
        menu.findItem(R.id.item_menu_rollover).setVisible(m_bOverdue);

        return true;
    }
    
    /**
     * The base class handles the item first. Its result is returned only for ids this switch does
     * not handle; handled ids return true.
     */
    @Override
    protected boolean onMenuItem(int iId)
    {
        boolean bResult = super.onMenuItem(iId);
        switch(iId)
        {
        case R.id.item_menu_complete:
            onComplete();
            break;
        case R.id.item_menu_rollover:
        case R.id.item_menu_rollover2:
            onRollover();
            break;
        case R.id.item_menu_create_event_copy:
            onCreateEventCopy();
            break;
        case R.id.item_menu_send_task:
            sendVCalTask(m_lRecordID);
            break;
        default:
            return bResult;
        }
        return true;
    }
    
    /**
     * After an edit, the edit screen may hand back a new id in autoid and mark the task as edited,
     * which turns off isLaunchedAsAlarm. The task is then reloaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
        super.onActivityResult(requestCode, resultCode, intent);
        
        switch(requestCode) 
        {
        case EDIT_REQUEST:
        {
            // If the special result of RESULT_DELETED is returned then we have deleted the record currently
            // on the screen.  At this point we need to close the view/edit activity and return
            // to the cursor activity so that the user can navigate to other records.
            if(resultCode == BaseEditActivity.RESULT_DELETED)
            {
                // A deleted task cannot be shown, so the screen closes before any reload.
                Log.d(TAG, "Closing activity since it was deleted on the view/edit screen");
                finish();
                return;
            }
            
            if(intent != null)
            {
                // A missing autoid extra gives 0, and loadRecord then shows nothing because it
                // only fetches ids above 0.
                m_lRecordID = intent.getLongExtra("autoid", 0);
                
                // Set flag so we know user has edited the record.
                m_bEditedRecord = true;
            }
            
            loadRecord();
            break;
        }
        }
    }

    /**
     * Sends the inverse of the shown state. For example, on a task shown as open it completes the
     * task, sets m_bCompletedWhileOnScreen, reloads, and toasts the completion text. Uncompleting
     * shows no toast.
     */
    private void onComplete()
    {
        App.completeTask(getContext(), m_lRecordID, !m_bCompleted);
        boolean bCompleted = !m_bCompleted;
        m_bCompleted = bCompleted;
        
        // Flag if the user has marked the record as completed.
        if(bCompleted == true)
            m_bCompletedWhileOnScreen = true;
        
        loadRecord();
        
        // Show the toast with the completed task info.
        if(bCompleted)
        {
            String sCompletedInfo = App.getCompletedTaskString(getContext(), m_lRecordID);
            Toast t = Toast.makeText(getContext(), sCompletedInfo, Toast.LENGTH_SHORT);
            t.show();
        }
    }
    
    /**
     * Moves the task's start timestamp to today. Failures are logged, and the screen reloads
     * either way.
     */
    private void onRollover()
    {
        try
        {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.HOUR_OF_DAY, 12);
            
            // Convert the current local time to UTC, keeping the wall-clock time.
            cal.setTimeInMillis(ClSqlDatabase.changeTimeZoneAndKeepTime(System.currentTimeMillis(), TimeZone.getDefault().getID(), TimeZone.getTimeZone("UTC").getID()));
            // The current wall-clock time, re-expressed in UTC, goes through
            // Utility.verifyUntimedDateInUTC. The result is stored as startTimestamp, and
            // modifiedHH gets the current time.
            cal.setTimeInMillis(Utility.verifyUntimedDateInUTC(cal.getTimeInMillis()));
            long lDateToday = cal.getTimeInMillis();
            
            ContentValues contentValues = new ContentValues();
            contentValues.put("modifiedHH", System.currentTimeMillis());
            contentValues.put("startTimestamp", lDateToday);
            App.DB.updateTask(m_lRecordID, contentValues);
            
            // Cleared at once so the rollover item hides even before the reload recomputes it.
            m_bOverdue = false;
            
            // Push the change if cloud push sync is enabled.
            if(App.isCloudPushSync(getContext()))
                App.runCloudPushSync(getContext());
        }
        catch(Exception ex)
        {
            Log.e(TAG, "rollover failed", ex);
        }
        
        // The reload runs even after a failure, so the screen shows whatever is actually stored.
        loadRecord();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        try
        {
            // The next/previous cursor is built before loading, so swipes work for the task just
            // shown.
            setupNextPreviousCursor();
            loadRecord();
            
            Intent intent = getIntent();
            if(isLaunchedAsAlarm())
            {
                Log.d(TAG, "Activity opening due to alarm notification being tapped");
            }
                
            // If we were launched from an alarm that is no longer active then close
            // the view and clear the notification.
            if(App.DB != null) 
            {
                // On an alarm launch, loadRecord leaves m_bIsAlarmed false only when the task was
                // not found or was completed on this screen. The view then closes and the
                // notification is cleared, using alarm id 0 when App.AlarmDB is null.
                if(isLaunchedAsAlarm())
                {
                    if(!m_bIsAlarmed)
                    {
                        // Close the view and return to the list.
                        finish();
                        
                        long lAlarmId = 0;
                        if(App.AlarmDB != null)
                            lAlarmId = App.AlarmDB.getAlarmIDByTaskID(m_lRecordID);
                        
                        TaskAlarm.dismissNotificationMgr(getContext(), lAlarmId);
                    }
                }
            }
            
            // After an alarm launch, the next alarm is rescheduled from the current time.
            if(App.AlarmDB != null && isLaunchedAsAlarm())
                App.AlarmDB.setNextAlarm(System.currentTimeMillis());
        }
        catch(Exception ex)
        {
            Log.e(TAG, "onResume()", ex);
        }
    }
    
    @Override
    protected void onEdit()
    {
        super.onEdit();
        
        // Opens the task editor on this task's URI. onActivityResult handles the EDIT_REQUEST
        // result.
        Intent intent = new Intent(getContext(), TaskActivity.class);
        Uri uri = ContentUris.withAppendedId(CL_Tables.Tasks.CONTENT_URI, m_lRecordID);
        intent.setData(uri);
        intent.setAction(Intent.ACTION_EDIT);
        startActivityForResult(intent, EDIT_REQUEST);
    }
    
    /**
     * Dismiss the alarm associated with the currently viewed task.  
     * If no alarm is associated then clear it anyways.
     */
    protected void onDismissAlarm()
    {
        // A missing alarm store is opened once. If it is still unavailable, the dismiss is skipped
        // and the screen stays open.
        if(App.AlarmDB == null)
            App.openAlarmDatabase(getContext());
            
        if(App.AlarmDB == null)
        {
            Log.d(TAG, "onDismissAlarm() - Alarm database not available, ignoring");
            return;
        }
        
        // Clear the pref so we don't start this one on the next sync.
        App.setPrefLong("alarmNextIDTask", 0);
        // Both alarm preferences are zeroed before dismissing.
        App.setPrefLong("alarmNextTimeTask", 0);
        
        long lAlarmId = 0;
        if(m_lRecordID > 0)
            lAlarmId = App.AlarmDB.getTaskAlarmId(m_lRecordID);
        Log.d(TAG, "onDismissAlarm()" + lAlarmId);
        // Without an alarm id, the task's alarmDateTime is zeroed directly and
        // updateContactNextAction runs for record type 3. Otherwise the alarm is dismissed through
        // App.dismissTaskAlarm.
        if(lAlarmId == 0 && App.DB != null)
        {
            ContentValues cv = new ContentValues();
            cv.put("alarmDateTime", 0);
            App.DB.updateTask(m_lRecordID, cv);

            App.DB.updateContactNextAction(3, m_lRecordID);
        }
        else
        {
            // Dismiss the current alarm.
            App.dismissTaskAlarm(getContext(), lAlarmId, m_lRecordID);
        }
    
        // Close the view and return to the list.
        Log.d(TAG, "Closing activity");
        finish();
    }
    
    /**
     * Snoozes when the alarm row cannot be found: it sets alarmNextTimeTask to three minutes from
     * now, clears the notification, and reschedules the next alarm event.
     */
    protected void onSnoozeAlarmNoDB()
    {
        // The alarm could have been deleted but the notification remains.
        // We have to try to snooze to remove the notification from the notification manager.
        Calendar calAlarm = Calendar.getInstance();
        calAlarm.add(Calendar.MINUTE, 3);       // Snooze for 3 minutes if we are not connected to the database.
        long lTime = calAlarm.getTimeInMillis();
        
        App.setPrefLong(getContext(), "alarmNextTimeTask", lTime);

        // Cancel the notification manager entry.
        long lAlarmId = 0;
        if(App.AlarmDB != null)
            lAlarmId = App.AlarmDB.getAlarmIDByTaskID(m_lRecordID);
        // Alarm id 0 is passed when App.AlarmDB is null.
        TaskAlarm.dismissNotificationMgr(getContext(), lAlarmId);
        
        // Setup the next alarm schedule if there is one.
        ClSqlDatabase.setNextAlarmEvent(getContext());
    }

    /**
     * Snooze the alarm associated with this task using the current snooze time.
     */
    protected void onSnoozeAlarm()
    {
        // Uses the length chosen by getCurrentSnoozeTime.
        onSnoozeAlarm(getCurrentSnoozeTime());
    }

    /**
     * lMin receives the ids of spinner items or the value from getCurrentSnoozeTime, the same
     * units setSpinnerTime treats as milliseconds, and passes it unchanged to App.snoozeTaskAlarm.
     */
    protected void onSnoozeAlarm(long lMin)
    {
        if(App.AlarmDB == null)
            App.openAlarmDatabase(getContext());
        
        if(App.AlarmDB == null)
        {
            Log.d(TAG, "onSnoozeAlarm() - Alarm database not available, ignoring");
            return;
        }
    
        // Clear the pref so we don't start this one on the next sync.
        App.setPrefLong("alarmNextIDTask", 0);
        App.setPrefLong("alarmNextTimeTask", 0);

        // If alarm is found then get its ID and snooze it.
        long lAlarmId = 0;
        if(m_lRecordID > 0)
            lAlarmId = App.AlarmDB.getTaskAlarmId(m_lRecordID);
        Log.d(TAG, "onSnoozeAlarm()" + lAlarmId + " (SnoozeTime = " + lMin + ")");
        // Alarm id 0 is passed when no task id is set or no alarm is found. The screen closes
        // afterwards.
        App.snoozeTaskAlarm(getContext(), lAlarmId, m_lRecordID, lMin);
    
        // Close the view and return to the list.
        Log.d(TAG, "Closing activity");
        finish();
    }
    
    protected void onSnoozeAlarmPrompt()
    {
        // Only the first selection is used. An empty result or cancel leaves the alarm untouched.
        Object[] snoozeOptions = AlarmOptionsActivity.getSnoozeOptions(getContext());
        showGenericSelection(snoozeOptions, -1, false, new BaseActivity.SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> selections, boolean[] bChecked, int iClickID) 
            {
                if(selections != null && selections.size() > 0)
                {
                    Utility.SpinnerItem spinnerItem = (Utility.SpinnerItem)selections.get(0);
                    if(spinnerItem != null)
                    {
                        onSnoozeAlarm(spinnerItem.m_lId);
                        
                        // When the alarm is snoozed we need to reload to see if 
                        // the next alarm of the record is ready to be shown.
                        loadRecord();
                    }
                }
            }

            @Override
            public void onCancel()
            {
            }
        });
    }
    
    /**
     * Shows or hides the alarm buttons and records the choice in m_bIsAlarmed. When shown, the
     * spinner is preset to the task's snooze length, or to the snoozeTime preference (300000 when
     * unset) if that length is 0 or less.
     */
    protected void showDismissButton(boolean bShow)
    {
        Spinner spinnerSnoozeTime = (Spinner)findViewById(R.id.SpinnerSnoozeTime);
        m_bIsAlarmed = bShow;
        
        if(bShow)
        {
            m_layoutButtons.setVisibility(View.VISIBLE);
            
            // Set the spinner to show last snooze time.
            long lTime = m_lLastSnooze;
            if(lTime <= 0)
                lTime = App.getPrefLong("snoozeTime", 300000);
            
            setSpinnerTime(lTime, spinnerSnoozeTime);
            
            if(App.useNewInterface(getContext()) == false)
            {
                // The classic button row lies horizontal in landscape and vertical in portrait.
                // The new interface updates the snooze text instead.
                if(App.isLandscape(this))
                {
                    m_layoutButtons.setOrientation(LinearLayout.HORIZONTAL);
                }
                else
                {
                    m_layoutButtons.setOrientation(LinearLayout.VERTICAL);
                }
            }
            else
            {
                updateSnoozeTimeNewInterfaceText();                
            }
        }
        else
        {
            m_layoutButtons.setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onDelete()
    {
        super.onDelete();
        
        // Get the due date for the task before deletion. We will use this to refresh the list.
        long lTaskDueDate = App.DB.getTaskDueDate(m_lRecordID);
        
        // If the task is due today, then refresh today. This is in case
        // we have the planPlusForceTaskPriorityUnique option on, where we fill in empty priority numbers.
        final boolean bIsToday = App.DB.getTaskDueDateForTodayOrEarlier(lTaskDueDate);
        if(bIsToday)
            lTaskDueDate = App.DB.getTaskDueDateForToday();
        final long lTaskDueDate2 = lTaskDueDate;
        
        // The callback acts only when iResult is above 0, meaning the user confirmed the delete.
        App.deleteTaskConfirm(m_lRecordID, getContext(), new DejaLink.GenericCallback()
        {
            @Override
            public void onComplete(int iResult) 
            {
                // If the user deleted the record then notify the base activity so it can notify its listeners.
                if(iResult > 0)
                {
                    // If the task is due today, then refresh today. This is in case
                    // we have the planPlusForceTaskPriorityUnique option on, where we fill in empty priority numbers.
                    if(App.getPrefBool("planPlusForceTaskPriorityUnique"))
                        App.DB.reorderAlphaPriorityByDate(0, lTaskDueDate2, bIsToday);

                    // Listeners are told about the deleted record, and the view closes.
                    onUserDeletedRecord(3, m_lRecordID);
                    
                    finish();
                }
            }
        }, m_iThemeID);
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    /**
     * Ads stay off while the alarm buttons are showing, whatever the base class decides.
     */
    @Override
    protected boolean isAdvertisingOn()
    {
        boolean bOn = super.isAdvertisingOn();
        if(m_bIsAlarmed)
            return false;
        
        return bOn;
    }
    
    /**
     * Selects the spinner entry whose id equals lMilliseconds, or appends a labeled custom entry.
     * For example, 7200000 is 120 minutes; 120 is not a multiple of 10080 or 1440 but is a
     * multiple of 60, so the label uses hours with a count of 2.
     */
    protected void setSpinnerTime(long lMilliseconds, Spinner spinner)
    {
        int iTimerValue = (int)(lMilliseconds / 60000);
        int iSpinnerIndex = -1;
        boolean bFoundExisting = false;
        
        if(spinner == null)
        {
            Log.d(TAG, "setSpinnerTimer() - spinner is null, skipping");
            return;
        }
        
        int iCount = spinner.getCount();
        // The loop does not stop at the first match, so with duplicate ids the last one is
        // selected.
        for(int i=0; i<iCount; i++)
        {
            if(((Utility.SpinnerItem)spinner.getItemAtPosition(i)).m_lId == lMilliseconds)
            {
                iSpinnerIndex = i;
                bFoundExisting = true;
            }
        }

        // If the Alarm we are loading isn't in the list then add it as a custom time.
        if(bFoundExisting == false)
        {
            // Figure the nice units to display this timer with.
            String sLabel = null;
            // Largest unit first. A value of 0 minutes divides evenly by a week and is labeled in
            // weeks with a count of 0.
            if(iTimerValue % (60*24*7) == 0)
            {
                // If the timer is divisible by weeks then show weeks.
                sLabel = getContext().getString(R.string.alarm_x_weeks);
                iTimerValue = iTimerValue / (60*24*7);
            }
            else if(iTimerValue % (60*24) == 0)
            {
                // If the timer is divisible by days then show days.
                sLabel = getContext().getString(R.string.alarm_x_days);
                iTimerValue = iTimerValue / (60*24);
            }
            else if(iTimerValue % 60 == 0)
            {
                // If the timer is divisible by hours then show hours.
                sLabel = getContext().getString(R.string.alarm_x_hours);
                iTimerValue = iTimerValue / 60;
            }
            else
            {
                sLabel = getContext().getString(R.string.alarm_x_minutes);
            }

            sLabel = sLabel.replace("%d", Integer.toString(iTimerValue));   // Although this replace does not preserve any % formatting (%.1f), its simple and doesn't crash.
            
            // The new entry goes at the end of the adapter. Its index is the new count minus one.
            ArrayAdapter<Utility.SpinnerItem> adapter = (ArrayAdapter<Utility.SpinnerItem>)spinner.getAdapter();
            if(adapter != null)
                adapter.add(new Utility.SpinnerItem(sLabel, lMilliseconds));
            else
                Log.d(TAG, "Unable to set alarm options in spinner, adapter not set");
            
            // Without an adapter nothing is appended, and this index points at the last existing
            // entry.
            iSpinnerIndex = spinner.getCount() - 1;
        }

        if(iSpinnerIndex >= 0)
            spinner.setSelection(iSpinnerIndex);
    }
    
    /**
     * For DIALOG_CUSTOM_SNOOZE the base dialog is replaced by a CustomAlarmDialog whose dismiss
     * listener settles m_lSnoozeMilliseconds.
     */
    @Override
    protected Dialog onCreateDialog(int iId)
    {
        Dialog dialog = super.onCreateDialog(iId);
        if(iId == DIALOG_CUSTOM_SNOOZE)
        {
            // Construct the dialog for entering a custom snooze time.
            CustomAlarmDialog dialogAlarm = new CustomAlarmDialog(getContext());
            dialog = dialogAlarm;
            
            dialogAlarm.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog) 
                {
                    CustomAlarmDialog customAlarmDialog = (CustomAlarmDialog)dialog;
                    if(customAlarmDialog.m_bCanceled == false)
                    {
                        // The L suffix makes the multiply run in long. For example, 90 minutes
                        // gives 5400000.
                        m_lSnoozeMilliseconds = customAlarmDialog.m_iAlarmMinutes * 60000L;
                        if(App.useNewInterface(getContext()))
                            updateSnoozeTimeNewInterfaceText();
                        else
                            setSpinnerTime(customAlarmDialog.m_iAlarmMinutes * 60000L, m_spinnerSnooze);
                    }
                    else
                    {
                        // On cancel, the saved previous choice comes back, and the spinner is
                        // re-synced only when that value is 0 or more.
                        m_lSnoozeMilliseconds = m_lLastSnoozeMilliseconds;
                        if(App.useNewInterface(getContext()))
                            updateSnoozeTimeNewInterfaceText();
                        else if(m_lSnoozeMilliseconds >= 0)
                            setSpinnerTime(m_lSnoozeMilliseconds, m_spinnerSnooze);
                    }
                }
            });
        }
        
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int iId, Dialog dialog)
    {
        super.onPrepareDialog(iId, dialog);
        if(iId == DIALOG_CUSTOM_SNOOZE)
        {
            CustomAlarmDialog dialogAlarm = (CustomAlarmDialog)dialog;
            
            // The dialog opens on the previous choice, for example 600000 ms as 10 minutes. With
            // no previous choice it keeps its own value.
            if(m_lLastSnoozeMilliseconds >= 0)
                dialogAlarm.m_iAlarmMinutes = (int)(m_lLastSnoozeMilliseconds / 60000);
        }
        else if(iId == 5889012)
        {
            // Show the snooze button prompt if the alarm is visible.
            UnlockDialog unlockDialog = (UnlockDialog)dialog;
            // On an alarm launch this unlock dialog also offers snooze and dismiss, so a locked
            // private task can be handled without unlocking it.
            if(isLaunchedAsAlarm() == true)
            {
                // Find the snooze time for this task.
                long lSnoozeTime = 0;
                // The first alarm query reads the stored last-snooze length. When it is missing or
                // 0, the snoozeTime preference is used, or 5 minutes.
                Cursor cursorAlarm = null;
                if(App.AlarmDB != null)
                    cursorAlarm = App.AlarmDB.getAlarmByTaskID(m_lRecordID);
                
                if(cursorAlarm != null)
                {
                    if(cursorAlarm.moveToFirst() == true)
                        lSnoozeTime = cursorAlarm.getLong(AlarmDatabase.AlarmEntry.COL_LAST_SNOOZE);
                    cursorAlarm.close();
                }
                
                // If no alarm was set for this task then snooze for the default amount.
                if(lSnoozeTime == 0)
                    lSnoozeTime = App.getPrefLong(getContext(), "snoozeTime", 5 * 60 * 1000);   // 5 minutes default

                // Setup the dismiss and snooze options for locked PIM records.
                String sDisplayText = null;
                // A second query reads the alarm name shown as the dialog's first line. It stays
                // null when there is no alarm row.
                if(App.AlarmDB != null)
                    cursorAlarm = App.AlarmDB.getAlarmByTaskID(m_lRecordID);
                if(cursorAlarm != null)
                {
                    if(cursorAlarm.moveToFirst() == true)
                        sDisplayText = cursorAlarm.getString(AlarmDatabase.AlarmEntry.COL_NAME);
                    cursorAlarm.close();
                }
                
                unlockDialog.setTextLine1(sDisplayText);
                
                unlockDialog.setSnoozeListener(true, new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                        // The snooze length is read from m_cUnlockDialog when the button is
                        // pressed, not from the value preset here.
                        onSnoozeAlarm(m_cUnlockDialog.getSnoozeTime());
                        
                        // Close the app because the notification has been snoozed.
                        finish();
                    }
                },
                new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                        onDismissAlarm();
                        
                        // Close the app because the notification has been dismissed.
                        finish();
                    }
                });
                
                unlockDialog.setSnoozeTime(lSnoozeTime);
            }
            else
            {
                // Outside an alarm launch the dialog shows no snooze or dismiss options.
                unlockDialog.setSnoozeListener(false, null, null);
            }
        }
        else if(iId == 5889011)
        {
            // The password dialog gets the same alarm options. Its snooze handler leaves the
            // closing to onSnoozeAlarm, which calls finish itself.
            PasswordDialog passwordDialog = (PasswordDialog)dialog;

            // Show the snooze button prompt if the alarm is visible.
            if(isLaunchedAsAlarm() == true)
            {
                passwordDialog.setSnoozeListener(true, new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                        onSnoozeAlarm(m_cPasswordUnlockDialog.getSnoozeTime());
                    }
                },
                new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                        onDismissAlarm();
                        
                        // Close the app because the notification has been dismissed.
                        finish();
                    }
                });
            }
            else
            {
                passwordDialog.setSnoozeListener(false, null, null);
            }
        }
    }
    
    /**
     * The correct password lets loadRecord fill the private fields.
     */
    @Override
    protected void onPasswordVerified()
    {
        super.onPasswordVerified();
        
        // Redisplay the contents since the user entered the correct password.
        loadRecord();
    }
    
    @Override
    protected void onPasswordFailed(String sPassword)
    {
        // A wrong password closes the view, so a locked task is never shown.
        super.onPasswordFailed(sPassword);
        
        // If the password was wrong then finish.
        finish();
    }
    
    @Override
    protected void onPasswordCanceled()
    {
        // Canceling the unlock also closes the view.
        super.onPasswordCanceled();
        
        // If the user hit cancel during the UNLOCK dialog then finish.
        finish();
    }

    @Override
    protected boolean setupNextPreviousCursor()
    {
        // Builds the next/previous cursor only when the base class did not and none exists yet:
        // from the stored search when opened from search, otherwise from the task list's last
        // query.
        boolean bResult = super.setupNextPreviousCursor();
        
        ArrayList<String> sArray = new ArrayList<String>();
        
        // The next/previous cursor has not been created, so build it from the search or list query.
        if(bResult == false && m_cCursorListIds == null)
        {
            if(m_bLaunchedFromSearch)
            {
                long lShowCompleted = 1;
                // searchCompletedTasks decides whether completed tasks are included; 1, the
                // default, includes them.
                lShowCompleted = App.getPrefLong("searchCompletedTasks", 1);
                
                int iSearchOptions = App.DB.getSearchSelection();
                String sSearchText = getIntent().getStringExtra("extraSearchText");
                String sCategories[] = getIntent().getStringArrayExtra("extraCategoryFilters");
                String sFields[] = {"_id", "private"};
                ClSqlDatabase.QueryInfo info = App.DB.getTaskSearchQuery(sFields, sSearchText, iSearchOptions, (lShowCompleted == 1), getLanguage(), sCategories);
                
                m_cCursorListIds = App.DB.getTasks(info.m_sFields, info.m_sSelection, info.m_sSelectionArgs, info.m_sSortOrder);
                if(m_cCursorListIds != null)
                {
                    // Move the current cursor position to the current record.
                    m_iIdPosition = 0;
                    // Walks the cursor to the shown task's row, counting the steps. If the task is
                    // not in the results, the position ends one past the last row.
                    for(boolean bWorks = m_cCursorListIds.moveToFirst(); bWorks == true; bWorks = m_cCursorListIds.moveToNext())
                    {
                        if(m_cCursorListIds.getLong(0) == m_lRecordID)
                            break;
                        m_iIdPosition++;
                    }
                    
                    bResult = true;
                }
            }
            else
            {
            
                // Without a list query, a valid list position or App.DB, no cursor is built, and
                // the base result is returned.
                if(TasksListActivity.m_cLastQueryInfo == null || TasksListActivity.m_iCursorPosition < 0 || App.DB == null)
                    return bResult;
                
                m_cCursorListIds = App.DB.getTasks(new String[] { "_id", "private", "priority", "subject" }, 
                                                            TasksListActivity.m_cLastQueryInfo.m_sSelection, TasksListActivity.m_cLastQueryInfo.m_sSelectionArgs,
                                                            TasksListActivity.m_cLastQueryInfo.m_sSortOrder,
                                                            null,
                                                            TasksListActivity.m_cLastQueryInfo.m_bJoinCategory,
                                                            null,
                                                            TasksListActivity.m_cLastQueryInfo.m_bJoinContacts,
                                                            TasksListActivity.m_cLastQueryInfo.m_bGroupByGTDStatus);
                if(m_cCursorListIds == null)
                    return bResult;

                // The list's own cursor position is used as is, on the assumption that it points
                // at the shown task.
                m_iIdPosition = TasksListActivity.m_iCursorPosition;
                m_cCursorListIds.moveToPosition(m_iIdPosition);
                bResult = true;
            }
        }
        
        return bResult;
    }
    
    /**
     * Create a desktop shortcut.
     * 
     * @param iType Shortcut type to create.  <br>
     * 1-view, 2-add, 3-edit
     */
    @Override
    protected void onCreateShortcut(int iType)
    {
        // Type 1 is view, 2 add and 3 edit, as the method's doc comment states. An unknown type
        // leaves the class name and action null.
        String sClassName = null;
        long lRecordID = 0;
        Bundle extraBundle = new Bundle();
        String sAction = null;
        
        switch(iType)
        {
        case SHORTCUT_OPTION_VIEW:
            sClassName = TaskViewActivity.class.getName();
            lRecordID = m_lRecordID;
            sAction = Intent.ACTION_VIEW;
            break;
        case SHORTCUT_OPTION_ADD:
            sClassName = TaskActivity.class.getName();
            lRecordID = 0;
            sAction = Intent.ACTION_INSERT;
            break;
        case SHORTCUT_OPTION_EDIT:
            sClassName = TaskActivity.class.getName();
            lRecordID = m_lRecordID;
            sAction = Intent.ACTION_EDIT;
            break;
        }
            
        // An empty subject falls back to the unknown label. The add shortcut (type SHORTCUT_OPTION_ADD) always uses
        // the add-task title and the bare table URI.
        String sTitle = m_textSubject.getText().toString();
        // An empty subject falls back to the unknown label.
        if(sTitle == null || sTitle.length() == 0)
            sTitle = getString(R.string.unknown);
        if(iType == SHORTCUT_OPTION_ADD)
            sTitle = getString(R.string.add_task);

        Uri uri = CL_Tables.Tasks.CONTENT_URI;
        // Only a record id above 0 is appended, so the add shortcut keeps the bare tasks URI.
        if(lRecordID > 0)
             uri = Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI, Long.toString(lRecordID));
        Shortcuts.addDesktopShortcut(getContext(), sClassName, sTitle, R.drawable.main_tasks, extraBundle, uri, sAction);
    }
    
    /**
     * Convert the selected record to a string and copy it to the clipboard as text.
     */
    @Override
    protected void onCopy()
    {
        // Nothing is copied when the text form of the task is null or empty.
        String sTask = App.DB.taskToString(m_lRecordID);
        if(sTask != null && sTask.length() > 0 )
            App.copyToClipboard(getContext(), sTask);
    }
    
    protected void onCreateEventCopy()
    {
        // Does nothing without a record id or App.DB. A recurring task first asks whether to copy
        // this instance or all instances, and a plain task copies directly.
        if(m_lRecordID == 0)
            return;

        // Create the event from the task.
        if(App.DB == null)
            return;
        
        if(m_bIsRecurring == true)
        {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
            alertBuilder.setTitle(R.string.app_name);

            alertBuilder.setMessage(R.string.create_copy_as_event);
            
            // "This instance" passes true. "All instances" and the non-recurring path pass false.
            alertBuilder.setPositiveButton(R.string.recurring_this_instance, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    onCreateEventCopyConfirmed(true);
                }
            });

            // Setup the neutral button.
            alertBuilder.setNeutralButton(R.string.recurring_all_instances, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface arg0, int arg1) 
                {
                    onCreateEventCopyConfirmed(false);
                }
            });

            // Setup the negative (cancel) button and show the dialog.
            alertBuilder.setNegativeButton(R.string.Cancel, null);
            
            alertBuilder.show();
        }
        else
        {
            onCreateEventCopyConfirmed(false);
        }
    }
    
    protected void onCreateEventCopyConfirmed(boolean bThisInstanceOnly)
    {
        // An event id of 0 means no event was made, and nothing opens. Otherwise the internal
        // event entry is added, and the editor opens on its internal id.
        long lEventID = App.DB.createEventFromTask(m_lRecordID, bThisInstanceOnly);
        if(lEventID != 0)
        {
            // Update the InternalEvent table.
            App.DB.addInternalEvent(lEventID);
            long lInternalEventId = App.DB.getInternalEventId(lEventID);
            
            // Launch the EventActivity.
            Intent intent = new Intent(getContext(), EventActivity.class);        
            // extraTempRecord marks the new event for the editor as a temporary copy.
            intent.putExtra("extraTempRecord", true);
            Uri uri = ContentUris.withAppendedId(CL_Tables.Events.CONTENT_URI, lInternalEventId);
            intent.setData(uri);
            intent.setAction(Intent.ACTION_EDIT);
            startActivity(intent);
        }
    }

    /**
     * Returns the ringtone title for uri, or the default-alarm label when uri is null, the
     * ringtone is not found, or the lookup throws.
     */
    protected String getAlarmText(Uri uri)
    {
        String sResult = getString(R.string.default_alarm);
    
        if(uri != null)
        {
            try
            {
                Ringtone sound = RingtoneManager.getRingtone(getContext(), uri);
                if(sound != null)
                    sResult = sound.getTitle(getContext());
            }
            catch(Exception ex)
            {
                Log.e(TAG, "getAlarmText() Failed to find alarm", ex);
            }
        }
        
        return sResult;
    }
    
    @Override
    public void finish() 
    {
        super.finish();
    }    
    
    @Override
    protected Class getEditViewClass()
    {
        return TaskActivity.class;
    }
    
    @Override
    protected Uri getUriForViewEditIntent(long lRecordID)
    {
        // Builds the task URI by appending the id, for example .../42 for id 42.
        return Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI, Long.toString(lRecordID));
    }

    /**
     * Splits the location at newlines. For "Home\nMain St\nTown", the first view gets "Home". In
     * the new interface the second gets "Main St" and the third "Town"; otherwise the second gets
     * "Main St\nTown", trimmed only at its ends.
     */
    protected void setLocation(String sLocation)
    {
        int iLocationLines = -1;
        int iLocationLines2 = -1;
        
        if(sLocation != null)
        {
            iLocationLines = sLocation.indexOf("\n");
            
            // The second newline is searched for only when the first is past index 0. A leading
            // newline leaves the first view empty and puts the rest in the second.
            if(iLocationLines > 0)
                iLocationLines2 = sLocation.indexOf("\n", iLocationLines + 1);
        }
        
        if(iLocationLines >= 0)
        {
            m_textLocation.setText(sLocation.substring(0, iLocationLines).trim());
            if(App.useNewInterface(getContext()) && iLocationLines2 >= 0)
            {
                m_textLocationLines.setText(sLocation.substring(iLocationLines, iLocationLines2).trim());
                m_textLocationLines2.setText(sLocation.substring(iLocationLines2).trim());
            }
            else
            {
                m_textLocationLines.setText(sLocation.substring(iLocationLines).trim());
                m_textLocationLines2.setText("");
            }
        }
        else
        {
            // Without a newline, the whole text, possibly null, goes in the first view and the
            // others are cleared.
            m_textLocation.setText(sLocation);
            m_textLocationLines.setText("");
            m_textLocationLines2.setText("");
        }
    }

    @Override
    protected ArrayList<String> getTTSForRecord()
    {
        if(App.DB == null)
            return null;
        
        // Returns null when App.DB is null, otherwise the speech text lines for the task.
        return App.DB.getTTSForTask(m_lRecordID);
    }
    
    @Override
    protected String getNote()
    {
        // Returns the note as displayed, including any search highlighting already applied.
        return m_textNote.getText().toString();
    }
    
    protected void copyToClipboard()
    {
        // Copies the text form of the task when it is non-empty. The toast is shown in either
        // case.
        String sRecord = App.DB.taskToString(m_lRecordID);
        
        if(sRecord != null && sRecord.length() > 0 )
            App.copyToClipboard(getContext(), sRecord);
        
        DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
    }

    @Override
    protected void onCreateFollowupEvent()
    {
        // The task is put on the clipboard first. A new event then opens pre-filled with the
        // normalized categories, the linked ids and names, the private flag and the note.
        copyToClipboard();

        Intent intent = new Intent(getContext(), EventActivity.class);
        intent.setAction(Intent.ACTION_INSERT);
        intent.putExtra("extraCategory", CL_Tables.Categories.getNormalizedCategoryList(m_sCategories));
        intent.putExtra("extraMultiContactIds", getLinkIds());
        intent.putExtra("extraMultiContactNames", getLinkNames());
        intent.putExtra("extraPrivate", m_bIsPrivate);
        intent.putExtra("extraNote", m_textNote.getText().toString());
        startActivity(intent);    
    }
    
    @Override
    protected void onCreateFollowupTask()
    {
        // Same pre-filling as the follow-up event, but it opens a new task.
        copyToClipboard();

        Intent intent = new Intent(getContext(), TaskActivity.class);
        intent.setAction(Intent.ACTION_INSERT);
        intent.putExtra("extraCategory", CL_Tables.Categories.getNormalizedCategoryList(m_sCategories));
        intent.putExtra("extraMultiContactIds", getLinkIds());
        intent.putExtra("extraMultiContactNames", getLinkNames());
        intent.putExtra("extraPrivate", m_bIsPrivate);
        intent.putExtra("extraNote", m_textNote.getText().toString());
        startActivity(intent);
    }
    
    private boolean onLongClickLocation()
    {
        if(m_cLocation != null)
        {
            // Copies only the first location field, Name, not the split lines or address parts.
            // Returning true consumes the long press.
            App.copyToClipboard(getContext(), m_cLocation.Name);
            DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));
        }
        return true;
    }
    
    private boolean onLongClickNotes()
    {
        // Returns true so the long press is consumed after the note is copied.
        onCopyNote();
        return true;
    }

    /**
     * Whether this view was opened from an alarm notification and the record
     * has not been edited since.
     */
    private boolean isLaunchedAsAlarm()
    {
        Intent intent = getIntent();
        if(intent != null)
        {
            boolean bLaunchedAsAlarm = intent.getBooleanExtra("extraLaunchedAsAlarm", false);
            // Needs both the launch extra and no edit since. After an edit, this screen no longer
            // behaves as an alarm screen.
            if(bLaunchedAsAlarm && !m_bEditedRecord)
                return true;
        }
        return false;
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null)
        {
            // m_bEditedRecord survives recreation, for example a rotation, so a task already
            // edited is not treated as an alarm again.
            m_bEditedRecord                 = savedInstanceState.getBoolean("m_bEditedRecord");
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(outState != null)
        {
            outState.putBoolean("m_bEditedRecord", m_bEditedRecord);
        }
    }

    /**
     * Get the amount of time to snooze in milliseconds.
     */
    private long getCurrentSnoozeTime()
    {
        // Picks the first usable value: this screen's choice, then the previous choice, then the
        // snoozeTime preference (5 minutes when unset) if the task's own length is 0 or less, and
        // otherwise the task's length. For example, with both choices -1 and a stored length of
        // 600000, it returns 600000. The custom marker -2 is returned as is.
        long lSnoozeMs = -1;
        
        // If the user has edited the time then use it as the current snooze time.
        if(m_lSnoozeMilliseconds != -1)
        {
            lSnoozeMs = m_lSnoozeMilliseconds;
        }
        
        // Otherwise use the previously selected snooze time.
        if(lSnoozeMs == -1)
        {
            lSnoozeMs = m_lLastSnoozeMilliseconds;
        }
        
        // If neither of these were available then check to see if there is
        // a default snooze time.
        if(lSnoozeMs == -1 && m_lLastSnooze <= 0)
        {
            lSnoozeMs = App.getPrefLong("snoozeTime", 5 * 60 * 1000);   // 5 minutes default
        }
        
        // Finally if no previous settings where used the just use the initial
        // snooze time from the record.
        if(lSnoozeMs == -1)
            lSnoozeMs = m_lLastSnooze;
        
        return lSnoozeMs;
    }

    private void onSnoozeTimeNewInterfaceClick()
    {
        // Lists the snooze options with the current length marked. A -2 pick opens the custom
        // dialog, and the text is refreshed at once, before that dialog's dismiss listener
        // replaces -2.
        Object[] alarmOptions = AlarmOptionsActivity.getSnoozeOptions(getContext(), true, getCurrentSnoozeTime());
        showGenericSelection(alarmOptions, -1, false, new BaseActivity.SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> seletions, boolean[] bChecked, int iClickID) 
            {
                if(seletions != null && seletions.size() > 0)
                {
                    Utility.SpinnerItem item = (Utility.SpinnerItem)seletions.get(0);
                    // The choice is saved before overwriting, so a canceled custom dialog can
                    // restore it.
                    m_lLastSnoozeMilliseconds = m_lSnoozeMilliseconds;
                    long lMilliseconds = item.m_lId;
                    if(lMilliseconds == -2)
                        showDialog(DIALOG_CUSTOM_SNOOZE);

                    m_lSnoozeMilliseconds = lMilliseconds;
                    updateSnoozeTimeNewInterfaceText();
                }
            }
            
            @Override
            public void onCancel() 
            {
            }
        });
    }
    
    private void updateSnoozeTimeNewInterfaceText()
    {
        long lMilliseconds = getCurrentSnoozeTime();
        
        // Truncates to whole minutes and shows the largest unit that divides evenly. For example,
        // 300000 ms is 5 minutes and shows "5" with the plural minutes unit, while 86400000 ms is
        // 1440 minutes and shows "1" with the singular day unit.
        int iMinutes = (int)(lMilliseconds / (60 * 1000));
        int iMinutesPerWeek = 60*24*7;
        int iMinutesPerDay = 60*24;
        int iMinutesPerHour = 60;
        String sTime = null;
        String sTimeUnits = null;
        
        if(iMinutes % iMinutesPerWeek == 0)
        {
            // If the timer is divisible by weeks then show weeks.
            iMinutes = iMinutes / iMinutesPerWeek;
            sTime = Integer.toString(iMinutes);
            // The plural unit is used only above 1, so both 0 and 1 get the singular form.
            sTimeUnits = getString(iMinutes > 1 ? R.string.weeks : R.string.week);
        }
        else if(iMinutes % iMinutesPerDay == 0)
        {
            // If the timer is divisible by days then show days.
            iMinutes = iMinutes / iMinutesPerDay;
            sTime = Integer.toString(iMinutes);
            sTimeUnits = getString(iMinutes > 1 ? R.string.days : R.string.day);
        }
        else if(iMinutes % iMinutesPerHour == 0)
        {
            // If the timer is divisible by hours then show hours.
            iMinutes = iMinutes / iMinutesPerHour;
            sTime = Integer.toString(iMinutes);
            sTimeUnits = getString(iMinutes > 1 ? R.string.hours : R.string.hour);
        }
        else
        {
            // A negative minute count leaves both strings null, and the labels keep their earlier
            // text.
            if(iMinutes >= 0)
            {
                sTime = Integer.toString(iMinutes);
                sTimeUnits = getString(iMinutes > 1 ? R.string.minutes : R.string.minute);
            }
        }

        if(sTime != null && sTimeUnits != null)
        {
            ((TextView)findViewById(R.id.textViewSnoozeTime)).setText(sTime);
            ((TextView)findViewById(R.id.textViewSnoozeTimeUnits)).setText(sTimeUnits);
        }
    }
    
    /*
     * Custom activity methods.
     */
    @Override
    protected int getMenuId()
    {
        // Options menu resource. Its complete and rollover items are adjusted in
        // onPrepareOptionsMenu.
        return R.menu.task_view;
    }

    @Override
    protected int getRecordType()
    {
        // Record type 3, the same value this class passes to getAttachmentInfos,
        // updateContactNextAction and onUserDeletedRecord.
        return 3;
    }
}
