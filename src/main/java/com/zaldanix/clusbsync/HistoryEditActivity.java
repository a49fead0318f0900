package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class HistoryEditActivity extends BaseEditActivity
{
	public static final String INTENTEXTRA_PHONENUMBER                  = "extraPhoneNumber";
	public static final String INTENTEXTRA_PHONECALL_DURATION           = "extraPhoneCallDuration";
	public static final String INTENTEXTRA_PROMPT_TO_ADD_EVENT_TASK 	= "extraPromptToAddEventTask";	
	
	private static final String TAG = "HistoryEditActivity";

	public static final int DIALOG_CUSTOM_DURATION = 100;
	public static final int START_DATE_DIALOG_ID = 99;
	
	public interface PromptToAddEventTaskCallback
	{
		public void onComplete(int option);
	}
	
	private ButtonSpinner m_spType      = null;
	private AutoCompleteTextView m_textSubject = null;
	private Button       m_buttonTimestamp = null;
	private Calendar     m_calDate  = null;          // Date/Time of the start of this record
	private ButtonSpinner m_spDuration  = null;
	private CheckBox     m_checkPrivate = null;
	private EditText     m_textNote = null;
	private EditText     m_textLocation = null;
	boolean              m_bLoading = false;            // Indicates that we are in the process of loading a record and that edit boxes may invoke their OnTextChanged event
	boolean              m_bPromptToAddEventTask        = false;
	boolean              m_bShowedPromptToAddEventTask  = false;
	
	// -1 indicates that we have not yet set the default duration. 
	// 0 indicates we have a timeless event
	protected long       m_lLastDurationMins      = -1;
	protected long       m_lDurationMins          = -1;
	
	private LocationPickerDialog.LocationInfo m_cLocation = new LocationPickerDialog.LocationInfo();

	private ArrayAdapter<String> mPriorityAdapter;
	private ButtonSpinner        mPriorityPopUpMenu = null;
	private EditText		     mPriorityEditText  = null;	
	private boolean			     m_bUsePriorityString = false;	
	private ArrayList<String>	 mPriorityStrings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		m_bUseSideMenu = false;
		
    	if(App.initialize(this) == false)
    	{
			// With an encrypted database the view is built but not filled. Loading waits until the
			// password has been verified.
			if(ClSqlDatabase.useEncryption(getContext()) == true)
			{
				// Initialize the view but don't load until a password is entered
				initializeView();
				verifyEncryptionPassword();
			}
			else
			{
				// Database existed but could not open it so exit
				finish();
			}
			
    		return;
    	}
    	
		Intent intent = getIntent();
		String action = intent.getAction();

		if(intent != null)
		{
			m_bPromptToAddEventTask = intent.getBooleanExtra(INTENTEXTRA_PROMPT_TO_ADD_EVENT_TASK, false);
		}
		else
		{
			m_bPromptToAddEventTask = false;
		}
		
		if (action != null && Intent.ACTION_EDIT.equals(action) == true) 
		{
			Uri uri = intent.getData();
	        if (uri != null) 
	        {
	            String sId = uri.getLastPathSegment();
	            if(sId != null)
	            	m_lRecordID = Long.parseLong(sId);
	        }
		}
		else if (action != null && Intent.ACTION_INSERT.equals(action) == true) 
		{
			// Create a new record
			m_lRecordID = -1L;
		}
		else
		{
			// -2 marks an unsupported action. loadRecord treats only IDs above 0 as existing
			// records, and -1 means a new record.
			m_lRecordID = -2L;
			
			Log.e(TAG, "Unknown action, exiting");
			finish();
			return;
		}
		
		// Marks a recreation from saved state. onResume then skips loadRecord once, so the
		// restored field contents are not overwritten from the database.
		if(savedInstanceState != null)
			m_iResultCode = RESULT_SAVED_INSTANCE;		
		
		// Has to run before initializeView calls setContentView. Android rejects window features
		// that are requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initializeView();
	}

	protected void initializeView()
	{
		super.initializeView();
		
		// As a tablet sub-screen the activity neither sets its own layout nor adds a title bar.
		if(isTabletSubScreen() == false)
		{
			if(App.useNewInterface(getContext()) == true)
				this.setContentView(R.layout.history_edit_newinterface);
			else
				this.setContentView(R.layout.history_edit);
	
			showTemplateViews(m_bIsTemplate);
		}
		
		// Since we share a common layout, we need to be able to find the 
		// cards background element to theme it which has a different ID
		// depending on which activity is using the layout
		m_iViewParentID = R.id.LinearLayout01;

		if(isTabletSubScreen() == false)
			TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_HISTORY_EDIT);
		
		if(isSmallEditScreen() == true)
			Utility.changeEditText((ViewGroup)findViewById(R.id.LinearLayout01));
		
		m_spType = (ButtonSpinner)findViewById(R.id.type_spinner);

        Utility.SpinnerItem[] itemsType = new Utility.SpinnerItem[7];				
		// The seven types use their index as the spinner id, so ids run from 0 to 6.
		for(int iType = 0; iType < 7; iType++)
			itemsType[iType] = new Utility.SpinnerItem(History.getType(getContext(), iType), iType);

		m_spDuration = (ButtonSpinner)findViewById(R.id.duration_spinner);
		
        // The order here matters: ids ascend from 0 and the custom choice (-2) is last.
        // durationToMenuIndex and onCustomDuration both depend on that order when they search and
        // insert.
        Utility.SpinnerItem[] itemsDuration = new Utility.SpinnerItem[]
        	{ 
        	   new Utility.SpinnerItem(Utility.getDuration(this, 0), 0),    // Not set (timeless)
        	   new Utility.SpinnerItem(Utility.getDuration(this, 5), 5),   //  5 minutes
        	   new Utility.SpinnerItem(Utility.getDuration(this, 10), 10), // 10 minutes
        	   new Utility.SpinnerItem(Utility.getDuration(this, 15), 15), // 15 minutes
        	   new Utility.SpinnerItem(Utility.getDuration(this, 30), 30), // 30 minutes
        	   new Utility.SpinnerItem(Utility.getDuration(this, 60), 60), // 60 minutes
        	   new Utility.SpinnerItem(Utility.getDuration(this, 120), 120), // 120 minutes 
        	   new Utility.SpinnerItem(getString(R.string.custom_duration), -2) 
        	};	

        Utility.fillSpinner(m_spType, getContext(), itemsType, true, isSmallEditScreen());
        Utility.fillSpinner(m_spDuration, getContext(), itemsDuration, false, isSmallEditScreen());

        m_spDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
			@Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
            {
            	ArrayAdapter<?> adapter = null;
            	
            	if(parent != null)
            		adapter = (ArrayAdapter<?>)parent.getAdapter();	        	
	        	
	            if(adapter != null)
	        	{
            		// Save off the last duration in case the user cancels
            		m_lLastDurationMins = m_lDurationMins;
            		
	              	Utility.SpinnerItem item = (Utility.SpinnerItem)adapter.getItem(pos);	            	
		            m_lDurationMins = item.m_lId;
	            	
		            // If the user selects the custom duration option, then show the appropriate dialog.
		            if(m_lDurationMins == -2)
		            {
		            	showDialog(HistoryEditActivity.DIALOG_CUSTOM_DURATION);
		            }
	        	}
            }
	
			@Override
            public void onNothingSelected(AdapterView<?> arg0) 
            {
                // Do nothing.
            }
        });
		
		m_textSubject = (AutoCompleteTextView)findViewById(R.id.subject);
		m_textNote    = (EditText)findViewById(R.id.note);
		m_checkPrivate= (CheckBox)findViewById(R.id.private_checkbox);
		
		m_buttonTimestamp = (Button)findViewById(R.id.timestamp_button);
		if(m_buttonTimestamp != null && m_bIsTemplate == false)
		{
			m_buttonTimestamp.setOnClickListener(new View.OnClickListener() 
			{
	            public void onClick(View v) 
	            {
	            	showDialog(START_DATE_DIALOG_ID);            	
	    		}
	        });
		}

		initializeCategories(R.id.category_entries, R.id.button_category_add, false);
		initializeLinking(R.id.linkinginfo_links, R.id.button_link_add, false);
		Utility.fixLargeEditText((EditText)findViewById(R.id.note));
		updateAllFonts((LinearLayout)findViewById(R.id.LinearLayout01));
		updateCardTheme((LinearLayout)findViewById(R.id.LinearLayout01), m_iThemeID);
		
		registerForContextMenu(findViewById(m_iContextViewID));
		initContextMenu();	
		
		if(m_focusField == FOCUS_NOTE)
		{
			// Posted so that focus and the caret move only after the view has been laid out. The
			// caret goes to the end of the note.
			m_handler.post(new Runnable() 
			{            
				@Override
				public void run() 
				{
		        	EditText edit = m_textNote;
		        	
		        	int iPos = edit.getText().toString().length();
		        	edit.requestFocus();
		        	edit.setSelection(iPos);
		        }
	        });				
		}
		
		if(App.getPrefLong("autoComplete", 1) == 1)
			setupAutocomplete((AutoCompleteTextView)findViewById(R.id.subject), 7L);

		AttachmentListControl attachmentList = ((AttachmentListControl)findViewById(R.id.attachmentListControl));
		attachmentList.setThemeID(m_iThemeID);
		
		initializeAttachmentListControl((AttachmentListControl)findViewById(R.id.attachmentListControl));
		
		m_textLocation = (EditText) findViewById(R.id.history_location);
		setupLocationField(m_textLocation, (ImageView)findViewById(R.id.imageLocationPickerSearch), 1);	
		
		//Get Priority Style
	    long priorityStyle = CL_Tables.Tasks.getPriorityStyle();
		mPriorityStrings = new ArrayList<String>();
		
		// Style 2 stores free text, style 1 uses the numbers 1-5, and any other style uses High,
		// Normal and Low. Only one of the spinner and the edit box is shown.
		if(priorityStyle == 2)
		{
			m_bUsePriorityString = true;
		}
		else if(priorityStyle == 1)
		{
			mPriorityStrings.add("1");
			mPriorityStrings.add("2");
			mPriorityStrings.add("3");
			mPriorityStrings.add("4");
			mPriorityStrings.add("5");			
		}
		else
		{
			mPriorityStrings.add(this.getContext().getString(R.string.High));
			mPriorityStrings.add(this.getContext().getString(R.string.Normal));
			mPriorityStrings.add(this.getContext().getString(R.string.Low));	
		}
		
		if(isSmallEditScreen())
			mPriorityAdapter = new Utility.UtilityArrayAdapter<String>(getContext(), R.layout.simple_spinner_item_small, mPriorityStrings);
		else
			mPriorityAdapter = new Utility.UtilityArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item ,mPriorityStrings);

		mPriorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mPriorityEditText = (EditText) findViewById(R.id.history_priority_edit);
		mPriorityPopUpMenu = (ButtonSpinner)findViewById(R.id.history_priority_spinner);
		mPriorityPopUpMenu.setAdapter(mPriorityAdapter);
		
		if(m_bUsePriorityString)
		{
			mPriorityPopUpMenu.setVisibility(View.GONE);
			mPriorityEditText.setVisibility(View.VISIBLE);
		}
		else
		{
			mPriorityPopUpMenu.setVisibility(View.VISIBLE);
			mPriorityEditText.setVisibility(View.GONE);
		}		
		
		updateNoteFontSize(m_textNote);
	}

	protected Dialog onCreateDialog(final int id) 
	{
		Dialog dlg = super.onCreateDialog(id);

		switch (id)
    	{
	    	case START_DATE_DIALOG_ID:
	    	{
	    		ClxDateTimePickerDialog dateDlg = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
	    		dlg = dateDlg;
	    		
	    		dateDlg.setTimeInterval((int)App.getPrefLong("timePickerInterval", 5));
	    		
	    		dateDlg.setOnDateTimeSelectedListener( new ClxDateTimePickerDialog.OnDateTimeSelectedListener()
	    		{
					@Override
					public void onDateTimeSelected(long lDateTimeMs, long lTimeMs, boolean bAllDay) 
					{
						setDateTime(lDateTimeMs);					
					}
	    		});    	
	    		
				break;
	    	}
	    	case DIALOG_CUSTOM_DURATION:
	    	{
	        	CustomAlarmDialog alarmDlg = new CustomAlarmDialog(getContext(), getString(R.string.field_duration));
	        	dlg = alarmDlg;
	        	
	        	// Set duration to previous value
	        	alarmDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
	        	{
					@Override
					public void onDismiss(DialogInterface dialog) 
					{
						CustomAlarmDialog alarmDlg = (CustomAlarmDialog)dialog;
						
						// On OK the typed minutes are selected, and durationToMenuIndex inserts
						// them if they are missing. On cancel the duration before "custom" was
						// picked is selected again.
						if(alarmDlg.m_bCanceled != true)
						{
			    			setDurationMins(alarmDlg.m_iAlarmMinutes);
						}
						else
						{
							setDurationMins(m_lLastDurationMins);
						}
					}
	        	});
	        	
	        	break;
	    	}
    	}
		
		return dlg;
    }

	/** This method is called before a dialog is shown. Need to update prior to display.
     */
	@Override
    protected void onPrepareDialog(final int id, Dialog dlg) 
    {
    	super.onPrepareDialog(id, dlg);
    	
    	switch (id)
    	{
	        case START_DATE_DIALOG_ID:
			{
				ClxDateTimePickerDialog dateDlg = (ClxDateTimePickerDialog)dlg;
				// A missing or zero date opens the picker on the current time instead of the
				// epoch.
				if(m_calDate == null || m_calDate.getTimeInMillis() == 0)
				{
					m_calDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				}
				dateDlg.m_bIncludeAllday = false;
				dateDlg.initialize(m_calDate.getTime().getTime());
	            break;
			}
	        case DIALOG_CUSTOM_DURATION:
			{
	        	CustomAlarmDialog alarmDlg = (CustomAlarmDialog)dlg;				
				// The picker opens with the previous real duration. When there was none, or it was
				// timeless, it opens with 45 minutes.
				if(m_lLastDurationMins > 0)
				{
					alarmDlg.m_iAlarmMinutes = (int)m_lLastDurationMins;
				}
				else
				{
					alarmDlg.m_iAlarmMinutes = 45;
				}
			}
    	}
    }    
    
    @Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
	    if(outState != null)
	    {
	    	outState.putLong("mId", m_lRecordID);
	    	outState.putBoolean("m_bPromptToAddEventTask", m_bPromptToAddEventTask);
	    }
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
		
		if(inState != null)
		{
			m_lRecordID = inState.getLong("mId");
			m_bPromptToAddEventTask = inState.getBoolean("m_bPromptToAddEventTask", false);
		}
	}	
	
	@Override
    protected void onResume() 
    {
    	super.onResume();

        // RESULT_SAVED_INSTANCE is set only in onCreate after a state restore. It is reset to RESULT_OK right after
        // this check, so every later resume reloads as usual.
        if(m_iResultCode != RESULT_SAVED_INSTANCE && m_bSkipLoad == false)
        	loadRecord();

        m_iResultCode = Activity.RESULT_OK;
        m_bSkipLoad = false;
    }
    
    /** Loads the history information from a cursor into the UI. 
     *  @param cursor History record to show, or null for a new record
     */
	protected void cursorToUI(final Cursor cursor)
	{
		String sCategory;
		Cursor tempCursor;
		Intent intent = getIntent();
		
		if(cursor != null)
		{
			Utility.SetSpinnerItemLong(m_spType, cursor.getLong(11));

			setDurationMins(cursor.getLong(7));

			// Only replace subject if one exists
			String sSubject = cursor.getString(9);
			if(sSubject != null)
				m_textSubject.setText(sSubject, TextView.BufferType.EDITABLE);

			// Remove the length limit before loading large notes
			String sNote = cursor.getString(10);
			removeLengthFilter(m_textNote);
			m_textNote.setText(sNote, TextView.BufferType.EDITABLE);
			
			sCategory = cursor.getString(3);
			// Falls back to the single category column when the multi-category column is empty.
			if(sCategory == null || sCategory.length() == 0)
				sCategory = cursor.getString(2);

			setDateTime(cursor.getLong(6));
			m_checkPrivate.setChecked(cursor.getLong(8) > 0);

			addLinks(cursor.getString(12), cursor.getString(13));
	        
			// Load all the attachments associated with this history record
			AttachmentListControl control = (AttachmentListControl) findViewById(R.id.attachmentListControl);
			control.clearAttachments();
			// Attachments are looked up with the same type code that getRecordType returns.
			control.addAttachments(App.DB.getAttachmentInfos(7, cursor.getLong(0)));
			updateAllFonts(control); // Need to update fonts again in case they have changed within the list control
			
			String sLocation = cursor.getString(18);
			m_textLocation.setText(sLocation);
			m_dLocationLongitude = cursor.getDouble(19);
			m_dLocationLatitude  = cursor.getDouble(20);
			
			// Grab our Location Data from the cursor
			m_cLocation.Name      = cursor.getString(18);
			// Latitude is read from column 20 and longitude from column 19, in the same order as
			// m_dLocationLatitude and m_dLocationLongitude above.
			m_cLocation.Latitude  = cursor.getDouble(20);
			m_cLocation.Longitude = cursor.getDouble(19);
			m_cLocation.Company   = cursor.getString(22);
			m_cLocation.Street    = cursor.getString(23);
			m_cLocation.City      = cursor.getString(24);
			m_cLocation.State     = cursor.getString(25);
			m_cLocation.Zip       = cursor.getString(26);
			m_cLocation.Country   = cursor.getString(27);
			m_cLocation.MapFile      = cursor.getString(29);
			m_cLocation.MapFileOther = cursor.getString(30);
			m_cLocation.MapType      = cursor.getInt(28);
			
            String sPriorityString = cursor.getString(17);
			mPriorityEditText.setText(sPriorityString);
			
			if(!m_bUsePriorityString)
			{
                // Undoes the +1 applied in recordToContentValues. A stored value past the end of
                // the current list is clamped to the last entry, which covers a record saved while
                // a longer priority list was in use.
                long priority = cursor.getInt(16) - 1;

                // Keep the selection within the spinner's bounds
                if(priority < mPriorityPopUpMenu.getCount())
                    mPriorityPopUpMenu.setSelection((int) priority);
                else
                    mPriorityPopUpMenu.setSelection(mPriorityPopUpMenu.getCount() - 1);
			}
		}
		else
		{
			setDateTime(0L); 
			
			if(isTabletSubScreen() == false)
				sCategory = getIntent().getStringExtra("extraCategory");
			else
				sCategory = null;
			
			if(sCategory == null || sCategory.length() == 0)
				sCategory = App.getPrefStr("defaultCategoryJournal", "");
			// "-" in the default-category preference means no category.
			if(sCategory == null || sCategory.equalsIgnoreCase("-"))
				sCategory = "";

			ArrayList<Long> vContacts;
			String sPhoneNumber = null;
			
			if(isTabletSubScreen() == false)
			{			
				// Link the contacts passed in the intent
				addLinks(getIntent().getStringExtra("extraMultiContactIds"), getIntent().getStringExtra("extraMultiContactNames"));
				
				sPhoneNumber = getIntent().getStringExtra(INTENTEXTRA_PHONENUMBER);
			}
			
			// A phone number in the intent marks this as a call log: the type is set to 3 and the
			// time to now.
			if(sPhoneNumber != null && sPhoneNumber.length() > 0)
			{
				// Use the current date/timestamp
				Utility.SetSpinnerItemLong(m_spType, 3L);
				
				setDateTime(System.currentTimeMillis()); 

				if(App.DB != null)
					vContacts = App.DB.findContactByPhone(sPhoneNumber);
				else
					vContacts = null;
				
				if(vContacts != null && vContacts.size() > 0)
				{
	    			long lContactID;
	    			String sName = ""; 
	    			String sContactIds = "";
	    			
	    			// Process each of the contacts from the ID list
	    			for(int iContact = 0; iContact < vContacts.size(); iContact++)
	    			{
	    	    		lContactID = vContacts.get(iContact).longValue();
	    				tempCursor = App.DB.getContact(lContactID);
	    				if(tempCursor != null)
	    				{
		        	        if(tempCursor.moveToFirst())
		        	        {
		    	        		// Builds parallel semicolon-separated lists. For example, contacts
		    	        		// 12 and 34 give "12;34" and their two names joined the same way,
		    	        		// and addLinks pairs them by position.
		    	        		if(sContactIds.length() > 0)
		    	        		{
		    	        			sContactIds += ";";
		    	        			sName       += ";";
		    	        		}
		    	        		sName       += tempCursor.getString(102);
		    	        		sContactIds += Long.toString(lContactID);
		        			}
		        			tempCursor.close();
	    				}
	    	    	}
	    			addLinks(sContactIds, sName);
				}
				else
					m_textSubject.setText(sPhoneNumber);				
			}
			
			// Setup default settings
			if(sPhoneNumber == null || sPhoneNumber.length() == 0)
				m_spType.setSelection(0);
			
			// If a call duration time is passed in, then use that
			if(intent != null)
			{
				// -1 means unspecified
				int iDuration = intent.getIntExtra(INTENTEXTRA_PHONECALL_DURATION, -1);
				if(iDuration >= 0)
				{
					// Round up to the nearest minute
					iDuration += 59;
					setDurationMins(iDuration / 60);
				}
			}
			
			// For priority popup menu, we will show the middle option by default
			int priorityPosition = mPriorityStrings.size() / 2;
			mPriorityPopUpMenu.setSelection(priorityPosition);
			
			Intent historyIntent = getIntent();
			
			if(historyIntent != null)
			{
				boolean bPrivate = historyIntent.getBooleanExtra("extraPrivate", false);
				// The private extra can only turn the flag on. An absent or false extra leaves the
				// checkbox as it is.
				if(bPrivate == true)
					m_checkPrivate.setChecked(true);
				
				if(historyIntent.hasExtra("extraNote") == true)
				{
					m_textNote.setText(historyIntent.getStringExtra("extraNote"));
				}
			}
		}
		
		// Finally update the category field
	    updateCategory(sCategory);
	}

	/**
	 * Load the full version of a record from the database.
	 * This should only be called from onResume and should not be
	 * called that frequently. Don't call after every change to the
	 * record.
	 */
	protected void loadRecord()
	{
		super.loadRecord();
		
		// Set for the whole load so text-change handlers can tell field updates made by loading
		// apart from user edits.
		m_bLoading = true;
		Cursor cursor;
		Cursor templateCursor = null;
		
		if(m_lRecordID > 0 && App.DB != null)
		{
			if(m_bIsTemplate == true)
			{
				// m_lTemplateFromID == 0 means m_lRecordID is a template ID. Otherwise m_lRecordID
				// is a history record that is converted into template form to prefill a new
				// template.
				if(m_lTemplateFromID == 0)
				{
					templateCursor = App.DB.getTemplate(m_lRecordID);
					if(templateCursor != null && templateCursor.moveToFirst() == true)
					{
		        		cursor = App.DB.templateToHistory(templateCursor);
					}
					else
						cursor = null;
				}
				else
				{
					Cursor historyCursor = History.getRecord(m_lRecordID);
					if(historyCursor != null)
					{
			    	    if(historyCursor.moveToFirst())
			    	    {
			    	    	ContentValues values = App.DB.historyToTemplate(ClSqlDatabase.cursorToContentValues(historyCursor));
			    	    	values = ClSqlDatabase.JSONtoContentValues(values.getAsString("data"));
			    	    	
			    	    	cursor = ClSqlDatabase.contentValuesToCursor(ClSqlDatabase.getFields(getRecordType()),values);
			    	    }
			    	    else
			    	    	cursor = null;

		    	        historyCursor.close();
					}
					else
						cursor = null;
				}
			}
			else
				cursor = History.getRecord(m_lRecordID); 
			
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					cursorToUI(cursor);
				}
				cursor.close();
				
				if(m_bIsTemplate == true && templateCursor != null)
				{
					EditText editText = (EditText)findViewById(R.id.editTextTemplateName);
					editText.setText(templateCursor.getString(1));
				}				
			}
			if(templateCursor != null)
			{
				templateCursor.close();
			}
		}
		else
			cursorToUI(null);
		
		m_bLoading = false;
		
		if(m_lRecordID > 0)
			Log.d(TAG, "loadRecord() " + m_textSubject.getText());
		else
			Log.d(TAG, "loadRecord() [new record]");
	}

	private void setDateTime(final long lTimestampMs) 
	{
		// A template, or a layout without the timestamp button, keeps m_calDate null, so
		// getDateTime saves 0.
		if(m_buttonTimestamp != null && m_bIsTemplate == false)
		{
			// Initialize the calendar if needed
			if(m_calDate == null)
				m_calDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

			// Load the new timestamp information
			if(lTimestampMs > 0)
				m_calDate.setTimeInMillis(lTimestampMs);
			
			// Force the date string to show unset if no valid start date set
			if(m_calDate.getTimeInMillis() == 0)
			{
				m_buttonTimestamp.setText(R.string.not_set);
			}
			else
			{
		    	ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getDateFormat(getContext());
		    	ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(getContext());
		    	
				// Update the button based on the new date/time
				if(m_calDate == null)
					m_calDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

				String sDateTimeString = dateFormat.format(m_calDate.getTime()) + " " + timeFormat.format(m_calDate.getTime());
				m_buttonTimestamp.setText(sDateTimeString);				
				Log.d(TAG, "updateStartDateTime() setting date string as " + sDateTimeString);
			}
		}
	}
	
	/**
	 * Gets the current timestamp value and sets the seconds
	 * and milliseconds to zero (0).
	 * @return Timestamp in milliseconds
	 */
	private long getDateTime()
	{
		long lRet = 0;
		
		if(m_calDate != null)
		{
			// Set the seconds and milliseconds to 0
			m_calDate.set(Calendar.SECOND, 0);
			m_calDate.set(Calendar.MILLISECOND, 0);
			
			// Assign the new time
			lRet = m_calDate.getTimeInMillis();
		}
		
		return lRet;
	}
	
	/**
	 * Converts all fields in the UI to a ContentValue class
	 * @return ContentValues from the UI
	 */
	@Override
	protected ContentValues recordToContentValues()
	{
    	ContentValues values = new ContentValues();
    	
    	try
    	{
			String sContactNames = getLinkNames();
			String sLocationName = m_textLocation.getText().toString();
			
			// The stored priority is 1-based while spinner positions are 0-based. cursorToUI
			// subtracts the 1 again when it loads.
			int iPriorityPos = mPriorityPopUpMenu.getSelectedItemPosition() + 1;
			String sPriorityString = mPriorityEditText.getText().toString();
			
			// Native fields
	    	values.put("subject", m_textSubject.getText().toString());
	    	values.put("timeStamp", Long.valueOf(getDateTime()));
	    	values.put("private", Integer.valueOf(m_checkPrivate.isChecked() ? 1 : 0));
	    	values.put("note", m_textNote.getText().toString());
	    	values.put("modifiedHH", Long.valueOf(System.currentTimeMillis()));
	    	
	    	String sPrimaryOnly = CL_Tables.Categories.getFirstCategory(m_sCategories);
	    	String sFullEncoded = CL_Tables.Categories.getNormalizedCategoryList(m_sCategories);
	    	values.put("category", sPrimaryOnly);
	    	values.put("multiCategory", sFullEncoded);
	    	
	    	values.put("contactIds", getLinkIds());
	    	values.put("contactNames", sContactNames);
	    	
			values.put("location", sLocationName);
			values.put("locLat", m_cLocation.Latitude);
			values.put("locLong", m_cLocation.Longitude);
			values.put("locCompany", m_cLocation.Company);
			values.put("locStreet", m_cLocation.Street);
			values.put("locCity", m_cLocation.City);
			values.put("locState", m_cLocation.State);
			values.put("locZip", m_cLocation.Zip);
			values.put("locCountry", m_cLocation.Country);
			values.put("locMapFile", m_cLocation.MapFile);
			values.put("locMapFileOther", m_cLocation.MapFileOther);
			values.put("locMapType", m_cLocation.MapType);
			
			if(m_bUsePriorityString)
            {
				values.put("priorityString", sPriorityString);
            }
            else
            {
                values.put("priority", Integer.valueOf(iPriorityPos));
                
                // dependent on how priorities are shown, populate
                if(CL_Tables.Tasks.getPriorityStyle() == 1)
                {
                    // The five-level numeric style is folded onto three names for priorityString:
                    // positions 1-2 map to High, 3 to Normal, and 4-5 to Low.
                    if(iPriorityPos <= 2)
                        iPriorityPos = 1;
                    else if(iPriorityPos == 3)
                        iPriorityPos = 2;
                    else
                        iPriorityPos = 3;
                }

                switch(iPriorityPos)
                {
                    case 1:
                    {
                        sPriorityString = getContext().getString(R.string.High);
                        break;
                    }
                    case 2:
                    {
                        sPriorityString = getContext().getString(R.string.Normal);
                        break;
                    }
                    case 3:
                    default:
                    {
                        sPriorityString = getContext().getString(R.string.Low);
                        break;
                    }
                }

                values.put("priorityString", sPriorityString);
            }
			
	    	values.put("type", Long.valueOf(((Utility.SpinnerItem)m_spType.getSelectedItem()).m_lId));
	    	values.put("duration", Long.valueOf(((Utility.SpinnerItem)m_spDuration.getSelectedItem()).m_lId));
    	}
		catch(Exception ex)
		{
			// When an exception occurs, whatever was put before it is still returned, so the
			// caller can get a partial set of values.
			Log.e(TAG, "recordToContentValues()", ex);
		}

		return values;
	}
	
	/**
	 * Save the fields in the UI. This routine 
	 * simply copies the UI to the record in the database.
	 * If the record needs to be refreshed, you must call
	 * loadRecord().
	 * @return Returns false if the database is not available,
	 * otherwise true. 
	 */
	public boolean saveRecord()
	{
		super.saveRecord();
		
		if(App.DB == null)
			return false;

		boolean bSessionDataModified = false;
		boolean bUpdateAttachments = false;
		
		try 
		{
			ContentValues values = recordToContentValues();
			
			String sSubject = values.getAsString("subject");
			String sContacts = values.getAsString("contactNames");
			long lDuration = values.getAsLong("duration");
			
			// Only a new record needs this check. It is inserted only if it has a subject, linked
			// contacts, categories or a positive duration. A note or attachments alone do not
			// create it.
			if( (sSubject != null && sSubject.length() > 0) || 
				(sContacts != null && sContacts.length() > 0) ||
				(m_sCategories != null && m_sCategories.length() > 0) ||
				(lDuration > 0) )
			{
				bSessionDataModified = true;
			}
			
	        if(m_bIsTemplate == true)
	        {
		    	ContentValues historyValues = App.DB.historyToTemplate(values);
		    	historyValues.put("name", ((EditText)findViewById(R.id.editTextTemplateName)).getText().toString());
				historyValues.put("modifiedHH", Long.valueOf(System.currentTimeMillis()));
				
	        	if(bSessionDataModified == true || historyValues.getAsString("name").length() > 0)
	        	{
	        		// A template is updated in place only when the template itself is being edited
	        		// (m_lTemplateFromID == 0). When a template is made from a history record, a
	        		// new template is inserted instead.
	        		if(m_lRecordID > 0 && m_lTemplateFromID == 0)
	        		{
	        			App.DB.updateTemplate(m_lRecordID, historyValues);
	        		}
	        		else
	        			m_lRecordID = App.DB.insertTemplate(historyValues);
	        	}
	        }
	        else
	        {
	        	// Grab our in-memory attachment list to save
 				AttachmentListControl control = (AttachmentListControl) findViewById(R.id.attachmentListControl);

 	        	if(m_lRecordID > 0)
	    		{
 	        		// Try to update the attachments
 	        		bUpdateAttachments = App.DB.updateAttachmentsForRecord(7, m_lRecordID, control.getAttachments());
 	        		
 	        		// An existing record is rewritten only if a field or its attachments changed,
 	        		// so opening and leaving a record without edits does not touch it.
 	        		if(History.isChanged(values, m_lRecordID) == true || bUpdateAttachments == true)
 	        		{
 		    			Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
 		    			History.update(m_lRecordID, values);
 	            		
 	            		updateLinkedContactsHasHistory();
 	            		onUserChangedRecord(7, m_lRecordID);
 	        		}
	    		}
		    	else if(bSessionDataModified == true)
	    		{
	    			Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
	    			m_lRecordID = History.insert(values);

 	    			// Update the attachments
 	            	App.DB.updateAttachmentsForRecord(7, m_lRecordID, control.getAttachments());
	            		
	            	updateLinkedContactsHasHistory();
	            	onUserAddedRecord(7, m_lRecordID);
	    		}
	        }
        } 
		catch (Exception ex) 
        {
        	Log.e(TAG, "saveHistory failed", ex);
        }
		
        // Returns true even when the save threw, because the exception is only logged. false means
        // only that App.DB was unavailable.
        return true;
	}
	
	/** Discard any changes made since resuming or loading the activity and close it
	 */
	@Override
	public void onCancel()
	{
		try 
        {
			// Temporary attachments are removed on cancel so files added during this session do
			// not remain once the activity closes.
			m_iResultCode = Activity.RESULT_CANCELED;
			
			// Remove any temporary attachments, so they don't get left around after closing the activity
 			AttachmentListControl control = (AttachmentListControl) findViewById(R.id.attachmentListControl);
 			control.deleteTemporaryAttachments();
			
			finish();
		} 
		catch (Exception ex) 
		{
        	Log.e(TAG, "onCancel failed", ex);
		}		
	}	

	/**
	 * Delete the record and close the activity
	 */
	protected void onDelete()
	{
    	try 
    	{
			// An unsaved new record (-1) has nothing in the database to delete. The activity still
			// closes with result RESULT_DELETED.
			if(m_lRecordID >= 0)
			{
				if(m_bIsTemplate == true)
				{
					if(m_lTemplateFromID == 0)
						App.DB.deleteTemplate(m_lRecordID);
				}
				else
				{
					History.delete(m_lRecordID);
					onUserDeletedRecord(7, m_lRecordID);
				}
			}
			
			m_iResultCode = RESULT_DELETED;
			finish();
		} 
		catch (Exception ex) 
        {
        	Log.e(TAG, "onDelete failed", ex);
		}
	}
	
	private void setDurationMins(final long lMins)
	{
    	try 
    	{			
			// The selection goes through durationToMenuIndex, so a value that is not in the menu
			// is added as a custom entry before it is selected.
			int iMenuIndex = durationToMenuIndex(lMins);	
			if(m_spDuration != null)
				m_spDuration.setSelection(iMenuIndex);
		} 
		catch (Exception ex) 
        {
        	Log.e(TAG, "setDurationMins()", ex);
		}
	}
	/** This returns the menu index for the specified duration.
	 * A custom duration is added to the menu if it is not found.
	 * 
	 * @param lDurationMins
	 * @return Menu index for the duration
	 */
	private int durationToMenuIndex(final long lDurationMins)
	{
		int iRet = 0;
		
        ArrayAdapter<?> adapter = (ArrayAdapter<?>) m_spDuration.getAdapter();
        int iCount = adapter.getCount();
        long lId = ((Utility.SpinnerItem)adapter.getItem(0)).m_lId;
		// Walks the list, which is sorted ascending, until it reaches the first entry not below
		// the wanted duration. For 45 minutes the walk passes 0, 5, 10, 15 and 30, stops on 60 and
		// leaves lId at 60. Because 60 is not 45, the custom entry is added below. The custom
		// entry (-2) comes last and does not stop the walk, so a value above 120 runs off the end.
		for(iRet = 0; iRet < iCount && lDurationMins > lId; iRet++)
		{
        	// Start at the beginning and work your way down
		  	Utility.SpinnerItem item = (Utility.SpinnerItem)adapter.getItem(iRet);	            	
		    lId = item.m_lId;
		    if(lId == lDurationMins)
		    	break;
		}

    	if(lId != lDurationMins)
		{
    		// When no entry matches, the value is inserted into the adapter and the list is
    		// searched again. For 45 minutes the new entry lands just before 60, at index 5, and
    		// that index is returned.
    		onCustomDuration((int)lDurationMins);

    		// Now search again since we should have added the custom duration
    		iCount = adapter.getCount();
            for(int iIndex = 0; iIndex < iCount; iIndex++)
            {
            	if(((Utility.SpinnerItem)adapter.getItem(iIndex)).m_lId == lDurationMins)
            		return iIndex;
            }
    	}
		
		return iRet;
	}
	
	protected void onCustomDuration(final int iDuration)
	{
		boolean bFound = false;		
        ArrayAdapter<Utility.SpinnerItem> adapter = (ArrayAdapter<Utility.SpinnerItem>) m_spDuration.getAdapter();
        
        // Only add a new duration if we don't have this one already
        int iCount = adapter.getCount();
        // Duplicate durations are never inserted, so reloading the same record does not keep
        // growing the menu.
        for(int iCurDuration = 0; iCurDuration < iCount; iCurDuration++)
        {
        	// Check whether this duration already exists
        	if((adapter.getItem(iCurDuration)).m_lId == iDuration)
        		bFound = true;
        }
        if(bFound == false)
        {
        	String sDuration = Utility.getDuration(getContext(), iDuration);
            
        	int iCurDuration;
            iCount = adapter.getCount();
        	for(iCurDuration = 0; iCurDuration < iCount; iCurDuration++)
        	{
        		// Increment past the next largest duration and insert
        		if( (adapter.getItem(iCurDuration)).m_lId > iDuration)
    	    		break;	
        	}
        	
        	// If we found the end of the list, then set it to one less
    		if(iCurDuration == iCount)
    			iCurDuration--;
    		
    		// Ensure a positive value
    		if(iCurDuration < 0)
    			iCurDuration = 0;
    		
        	adapter.insert(new Utility.SpinnerItem(sDuration, iDuration), iCurDuration);
            adapter.notifyDataSetChanged();
        }
	}
	
    /** This callback is invoked when the location picker is closed.
     * @param iResultCode The ID for the reason the dialog was closed. This ID can be associated with multiple fields.
     * @param bResultSet Indicates if the user pressed OK (true), Cancel (false) or other (false)
     * @param cLocation Structure containing all the location information specified by the user (optional)
     */
	@Override
    public void onLocationResult(final int iResultCode, final boolean bResultSet, final LocationPickerDialog.LocationInfo cLocation)
    {
    	// Only an OK result replaces the stored location details. Cancel keeps the earlier values.
    	if(bResultSet == true)
    	{
    		m_cLocation = cLocation;
			m_textLocation.setText(m_cLocation.getLocationText());
    	}
    }
    
    /** Returns the LocationInfo to use for the specified reason ID,
     * with the name taken from the location field.
     * @param iResultCode The ID for the reason the dialog was closed. This 
     * ID can be associated with multiple fields.
     * @return Filled in LocationInfo structure or NULL
     */
	@Override
	protected LocationPickerDialog.LocationInfo getLocationInfo(final int iResultCode)
	{
		// The name is taken from the text field because the user can type over the picked
		// location.
		if(m_cLocation != null && m_textLocation != null)
			m_cLocation.Name = m_textLocation.getText().toString();
		
		return m_cLocation;
	}

	protected void copyToClipboard()
	{
		// Ensure the record is saved
		saveRecord();
		
		String sNote = App.DB.historyToString(m_lRecordID);
		if(sNote != null && sNote.length() > 0)
			App.copyToClipboard(getContext(), sNote);
	
		DejaLink.toastMessage(getContext(), getString(R.string.record_copied_to_clipboard));		
	}

	@Override
	protected void onCreateFollowupEvent()
	{
		copyToClipboard();

		Intent intent = new Intent(getContext(), EventActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		// These are the same extra names cursorToUI reads for a new record, so the follow-up
		// starts with this entry's category, links, private flag and note.
		intent.putExtra("extraCategory", CL_Tables.Categories.getNormalizedCategoryList(m_sCategories));
		intent.putExtra("extraMultiContactIds", getLinkIds());	
		intent.putExtra("extraMultiContactNames", getLinkNames());
		intent.putExtra("extraPrivate", m_checkPrivate.isChecked());
		intent.putExtra("extraNote", m_textNote.getText().toString());
		
		startActivity(intent);
	}

	@Override
	protected void onCreateFollowupTask()
	{
		copyToClipboard();

		Intent intent = new Intent(getContext(), TaskActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		intent.putExtra("extraCategory", CL_Tables.Categories.getNormalizedCategoryList(m_sCategories));
		intent.putExtra("extraMultiContactIds", getLinkIds());
		intent.putExtra("extraMultiContactNames", getLinkNames());
		intent.putExtra("extraPrivate", m_checkPrivate.isChecked());
		intent.putExtra("extraNote", m_textNote.getText().toString());
		
		startActivity(intent);
	}
	
	@Override
	protected void onSave()
	{
		// The prompt to create an event or task is shown at most once per activity.
		// showPromptToCreateEventOrTask sets the flag, and the save goes ahead when the prompt
		// completes.
		if(m_bPromptToAddEventTask == true && m_bShowedPromptToAddEventTask == false)
		{
			showPromptToCreateEventOrTask(new PromptToAddEventTaskCallback()
			{
				public void onComplete(int nSelectedOption)
				{
					HistoryEditActivity.super.onSave();
				}
			});
		}
		else
			super.onSave();		
	}
	
	@Override
	protected boolean onBack()
	{
		boolean bRet;
		
		if(m_bPromptToAddEventTask == true && m_bShowedPromptToAddEventTask == false)
		{
			showPromptToCreateEventOrTask(new PromptToAddEventTaskCallback()
			{
				public void onComplete(int nSelectedOption)
				{
					HistoryEditActivity.this.finish();
				}
			});
			// Returns false so the normal back handling does not run while the prompt is open. The
			// activity finishes from the prompt callback instead.
			bRet = false;
		}
		else
			bRet = super.onBack();		
		
		return bRet;
	}
	
	@Override
	protected void showPromptToCreateEventOrTask(final PromptToAddEventTaskCallback callback)
	{
		// The flag is set before the prompt opens, so save or back pressed again does not bring it
		// up a second time.
		m_bShowedPromptToAddEventTask = true;
		super.showPromptToCreateEventOrTask(callback);		
	}	
	
	protected void showTemplateViews(final boolean bShowTemplate)
	{
		findViewById(R.id.linearLayoutTemplate).setVisibility((bShowTemplate) ? View.VISIBLE : View.GONE);
		findViewById(R.id.timestamp_layout).setVisibility((bShowTemplate) ? View.GONE : View.VISIBLE);		
	}		

	@Override
	protected boolean useCardTheme()
	{
		return App.useNewInterface(getContext());
	}
	
	@Override
	protected int getRecordType()
	{
		return 7;
	}	
}
