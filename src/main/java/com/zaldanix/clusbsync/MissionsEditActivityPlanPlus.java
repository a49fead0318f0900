package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MissionsEditActivityPlanPlus extends BaseEditActivity {
	final static private String TAG = "MissionsEditActivityPlanPlus";
	
	private AutoCompleteTextView m_editSubject = null; 
	private EditText			 m_editNote = null; 
	private EditText 			 m_editSortOrder = null; 
	private CheckBox 			 m_checkPrivate = null;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		Intent intent;
    	String strAction = null;
    	
    	super.onCreate(savedInstanceState);

    	m_bUseSideMenu = false;
    	
    	// On a restore, RESULT_SAVED_INSTANCE tells onResume to skip loadRecord so the restored field contents
    	// aren't overwritten by database values.
    	if (savedInstanceState != null)
    		m_iResultCode = RESULT_SAVED_INSTANCE;
    	
    	// Get the call details
		intent = getIntent();
		if (intent != null)
			strAction = intent.getAction();
		
	    // EDIT and VIEW both expect a data URI whose last path segment is the numeric record ID; a
	    // non-numeric segment makes parseLong throw.
	    if ("android.intent.action.EDIT".equals(strAction) == true ||
	    	"android.intent.action.VIEW".equals(strAction) == true)
	    {
		    Uri uri;
		    
	    	// Get the URI for the item that is to be edited
			uri = intent.getData();
			if (uri != null)
				m_lRecordID = Long.parseLong(uri.getLastPathSegment());
	    }
	    else if ("android.intent.action.INSERT".equals(strAction) == true)
	    {
	    	// An ID of -1 marks a new record, so loadRecord fills the form from intent extras
	    	// instead of the database.
	    	m_lRecordID = -1;
	    }
	    else
	    {
	    	// An ID of -2 never reaches loadRecord, because the activity finishes here.
	    	m_lRecordID = -2;
	    	Log.e(TAG, "Unknown action, exiting");
	        finish();
	        return;
	    }
		
		// This must run before initializeView calls setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
				
		initializeView();
	}// protected void onCreate(Bundle savedInstanceState)

    protected void initializeView()
    {
    	int iViewID;

    	super.initializeView();
    	
    	if (!isTabletSubScreen())
    		setContentView(R.layout.mission_edit);

    	m_iViewParentID = R.id.LinearLayout01;
    	
    	// Set the view title bar
    	if (!isTabletSubScreen())
    	{// Create our standard title bar
    		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 65);
    	}// Create our standard title bar
    	
    	if (isSmallEditScreen())
    	{// Change the edit text to stick out so the user knows they can be edited
    		Utility.changeEditText((ViewGroup)findViewById(R.id.LinearLayout01));
    	}// Change the edit text to stick out so the user knows they can be edited
    	
    	// Grab the UI views
    	m_editNote = (EditText)findViewById(R.id.editTextNote);
    	m_editSubject = (AutoCompleteTextView)findViewById(R.id.editTextSubject);
    	m_checkPrivate = (CheckBox)findViewById(R.id.CheckBoxPrivate);
    	m_editSortOrder = (EditText)findViewById(R.id.editTextOrderToDisplay);
    	
    	Utility.fixLargeEditText(m_editNote);
    	
    	// Set the font size throughout the view
    	iViewID = R.id.LinearLayout01;
    	updateAllFonts((LinearLayout)findViewById(iViewID));
    	
    	// Register our context menu for our body and subject
    	registerForContextMenu(findViewById(m_iContextViewID));
		initContextMenu();
		
    	if (m_focusField == FOCUS_NOTE)
        {// Put the cursor at the end of the note
      		// Posting defers the focus and selection until the view has been laid out; selecting
      		// at the text length puts the cursor after the last character.
      		m_handler.post(new Runnable()
    		{
    			public void run()
				{
            		EditText editNote = m_editNote;
    				final int iTotalChars = editNote.getText().toString().length();
			        editNote.requestFocus();
			        editNote.setSelection(iTotalChars);
    			}
    		});
        }// Put the cursor at the end of the note
      		
      	// Autocomplete is on unless the preference has been set to something other than 1.
      	if (App.getPrefLong("autoComplete", 1) == 1)
    	{
      		// Setup the autocomplete
      		setupAutocomplete((AutoCompleteTextView)findViewById(R.id.editTextSubject), AUTOCOMPLETE_FIELDID_SUBJECT_PLANPLUS_MISSION);
      	}
      	
      	// Update notes font size
      	updateNoteFontSize(m_editNote);  	
    }
    
	@Override
    protected void onResume() 
    {
        super.onResume();

	    try
	    {
	    	// The reload is skipped only once after a restore, because the code is reset to RESULT_OK
	    	// right after.
	    	if (m_iResultCode != RESULT_SAVED_INSTANCE)
	    	{
	    		loadRecord();
	    	}// if (m_iResultCode != -11)
			m_iResultCode = RESULT_OK;
	    }
	    catch (Exception ex)
	    {
	        Log.e(TAG, "onResume()", ex);
	    }
    }

	@Override
    protected void cursorToUI(Cursor cursor) 
    {
		String strNote, strSubject;
		Intent intent = getIntent();

		if (cursor != null)
		{
			// Get the required data from our cursor
			strNote = cursor.getString(Missions.COL_NOTE);
			strSubject = cursor.getString(Missions.COL_NAME);
			
			// Make sure we got valid data
			if (strNote == null) strNote = "";
			if (strSubject == null) strSubject = "";
			
			// Put the values in the UI
			if ( m_editNote != null )
			{// Do so only if valid
	        	// Set our max length to unlimited so we don't lose data
				removeLengthFilter(m_editNote);
				m_editNote.setText(strNote, TextView.BufferType.EDITABLE);
			}// Do so only if valid

			if ( m_editSubject != null )
			{// Do so only if valid
				m_editSubject.setText(strSubject, TextView.BufferType.EDITABLE);
			}// Do so only if valid

			// Load private and sort order separately
			m_checkPrivate.setChecked((cursor.getLong(Missions.COL_PRIVATE) > 0));
			m_editSortOrder.setText(Long.toString(cursor.getLong(Missions.COL_SORTORDER)));
		}
		else
		{
			if (intent != null)
			{
				if (intent.getBooleanExtra("extraPrivate", false) == true)
					m_checkPrivate.setChecked(true);
				if (intent.hasExtra("extraNote") == true)
					m_editNote.setText(intent.getStringExtra("extraNote"));				
				if (intent.hasExtra(Intent.EXTRA_TEXT) == true)
					m_editSubject.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
			}
			
			// A new mission sorts after all existing ones, so with 5 records it gets order 6.
			m_editSortOrder.setText(Integer.toString(Missions.Instance.getRecordCount(null, null) + 1));			
		}// else from if (cursor != null)
    }// protected void cursorToUI(Cursor cursor)
	
	// Load our record from the db, most of the code is in the base class
    @Override
	protected void loadRecord() 
	{
		super.loadRecord();
		
		try
		{
			// Only IDs above zero are looked up; -1 and -2 both take the defaults path.
			if (m_lRecordID > 0 && App.DB != null)
	        {// Get the record
				Cursor cursor = Missions.Instance.getRecord(m_lRecordID);
				
				if (cursor != null)
				{// Something was returned
					if (cursor.moveToFirst() == true)
					{// We have something to work with
						cursorToUI(cursor);
					}// We have something to work with
				
					cursor.close();
				}// Something was returned
	        }// Get the record
			else
				cursorToUI(null);
	    }
	    catch (Exception ex)
	    {
	        Log.e(TAG, "loadRecord()", ex);
	    }
	    
	    if (m_lRecordID > 0)
	    	Log.d(TAG, "loadRecord() " + m_editSubject.getText());
	    else
	    	Log.d(TAG, "loadRecord() [new record]");
	}// protected void loadRecord()
	
	@Override
	protected ContentValues recordToContentValues()
	{
		String 		 strSubject, strNote, strPrivate, strSortOrder;
		ContentValues cv = new ContentValues();

		// If a parse throws, the exception is logged and cv is returned with only the values put
		// before it.
		try
		{
			// Get the UI data
			strSubject = m_editSubject.getText().toString();
			strNote = m_editNote.getText().toString();
			// The checkbox is stored as 1 or 0.
			strPrivate = ((m_checkPrivate.isChecked() == true) ? "1" : "0");
			strSortOrder = m_editSortOrder.getText().toString();
			// An empty sort order becomes 0 so parseInt doesn't throw on "".
			if (strSortOrder == null || strSortOrder.length() == 0)
				strSortOrder = "0";
			
			// Store them into our cursor object
			cv.put("note", strNote);
			cv.put("name", strSubject);
			cv.put("modifiedHH", System.currentTimeMillis());
			cv.put("private", Long.parseLong(strPrivate));
			cv.put("sortOrder", Integer.parseInt(strSortOrder));
		}
		catch (Exception ex)
		{
	        Log.e(TAG, "recordToContentValues()", ex);
		}
		
		return cv;
	}// protected ContentValues recordToContentValues()
	
	// Save the record in the UI to the database
	public boolean saveRecord() 
	{
		ContentValues cv;
		long lRecordID;

		super.saveRecord();
		
		// Make sure our database is valid
		if (App.DB == null)
			return false;
		
		try
		{
			// Check if the item is valid, if it is then save it if new or update it if not
			cv = recordToContentValues();
			// An existing record is written only when isRecordChanged reports a difference, so an
			// untouched form causes no update or change notification.
			if (m_lRecordID > 0)
			{// Update
				// Only update if modified
				if (Missions.Instance.isRecordChanged(cv, m_lRecordID) == true)
				{
					Toast toast;
					
					// Notify the user we are saving
					toast = Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT);
					toast.show();							
					Missions.Instance.updateRecord(m_lRecordID, cv);
					onUserChangedRecord(getRecordType(), m_lRecordID);
				}// Only update if modified
			}// Update
			else
			{// Add
				// A new record needs a subject or a note before it is added.
				if (verifyDataIsValid() == true)
				{
					Toast toast;
					
					// Notify the user we are saving
					toast = Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT);
					toast.show();			

					lRecordID = Missions.Instance.addRecord(cv);
					// The new ID is kept only when addRecord returns zero or more; otherwise
					// m_lRecordID stays as it was.
					if (lRecordID >= 0)
						m_lRecordID = lRecordID;
					onUserAddedRecord(getRecordType(), m_lRecordID);
				}// User entered a name
			}// Add
		}
		catch (Exception ex)
		{
			Log.e(TAG, "saveRecord() failed", ex);
		}
		        
		// True is returned even when nothing was saved or an exception was logged; only a missing
		// database gives false.
		return true;
	}
	
	public void onCancel()
	{
		try
		{
	        m_iResultCode = RESULT_CANCELED;
	        finish();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "onCancel failed", ex);
		}	
	}// public void onCancel()
	
	@Override
	protected void onDelete()
	{
		super.onDelete();
		
		try
		{
			// Only delete if we were given a record to delete
	        if (m_lRecordID >= 0 && App.DB != null)
	        {
            	// Remove the selected record
	        	Missions.Instance.deleteRecord(m_lRecordID);
	        
	        	// Keep track of the user delete
	    		onUserDeletedRecord(getRecordType(), m_lRecordID);
	        }

	        // The result code RESULT_DELETED is set before finish so the caller receives it as this
	        // activity's result.
	        m_iResultCode = RESULT_DELETED;
        	finish();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "onDelete failed", ex);
		}	
	}// protected void onDelete()

	private boolean verifyDataIsValid()
	{
		String strNote;
		String strSubject;
		
		// Get the UI data
		strNote = m_editNote.getText().toString();
		strSubject = m_editSubject.getText().toString();

		// At a minimum either the subject or note must be filled in
		if ( (strNote == null || strNote.length() <= 0) && 
			 (strSubject == null || strSubject.length() <= 0) )
		{
			return false;
		}
		
		return true;
	}// boolean verifyDataIsValid()
	
	@Override
    public void onSave()
	{		
        if (isSortOrderValid(m_editSortOrder) == false)
            return;
        // Validation runs before super.onSave, so an empty form shows a toast and nothing is
        // saved.
        if (verifyDataIsValid() == false)
        	Toast.makeText(getContext(), R.string.missing_fields_missions, Toast.LENGTH_SHORT).show();         
		else
		{
	        super.onSave();
		}	// else from if (verifyDataIsValid() == false)
	}

	// Default to no date because missions doesn't have one
	public long getAddDate()
    {
		return 0;
    }// long getAddDate()

    protected int getRecordType()
    {
    	// This value is passed to onUserChangedRecord, onUserAddedRecord and onUserDeletedRecord.
    	return 1010;
    }// protected int getRecordType()
}
