package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Edit screen for one sub goal, saved as record type 1014. The parent goal comes from
 * EXTRA_PARENTID for new records and from the stored row for existing ones.
 */
public class SubGoalsEditActivityPlanPlus extends BaseEditActivity 
{   
	private static final String TAG = "SubGoalsEditActivityPlanPlus";
	
	// Intent extras the app sends to this activity
	public static final String  EXTRA_PARENTID = "extraParentID";
	
	private AutoCompleteTextView m_editSubject = null;
	private EditText m_editSortOrder = null;
	private CheckBox m_checkPrivate = null;
	private long m_lParentGoalID = 0;
	
	private Button   m_buttonDate = null;
	private CheckBox m_checkDate = null;
	
	// Selected date, 0 if no date is set
	private long m_lDate = 0;

    /** Called when the activity is first created */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        m_bUseSideMenu = false;
        
        if (savedInstanceState != null)
        {
            // RESULT_SAVED_INSTANCE tells onResume to skip loadRecord once, so state restored after recreation is
            // not overwritten from the database. onResume then sets the code back to RESULT_OK, so later
            // resumes reload.
            m_iResultCode = RESULT_SAVED_INSTANCE;
        }

        // Find out if we got a data string to parse
        Intent intent = getIntent();
        
        String action = null;
        if (intent != null)
            action = intent.getAction();

        if (action != null && 
                (Intent.ACTION_EDIT.equals(action) ||
                 Intent.ACTION_VIEW.equals(action)))
        {
        	// If we got an action equal to the URI, then we already have the record we are editing
        	Uri uri = null;
        	if (intent != null)
        		uri = intent.getData();
            if (uri != null)
            {
            	// The last URI segment must be a numeric record id. Anything else throws
            	// NumberFormatException, which is not caught here.
            	m_lRecordID = Long.parseLong(uri.getLastPathSegment());
            }
        }
        // If our action was ACTION_INSERT, then pre-fill the data with any extras list in the intent 
        else if (action != null && Intent.ACTION_INSERT.equals(action))
        {
        	// -1 marks a new record. loadRecord and saveRecord treat any id <= 0 as new.
        	m_lRecordID     = -1;
        }
        // Any other action (or none) is not supported
        else
        {
            // Return before initializeView, so no view is built for an unsupported action.
            m_lRecordID = -2;
            Log.e(TAG, "Unknown action, exiting");
            finish();
            return;
        }
 
        if (intent != null)
        {
        	// Defaults to 0 when the extra is absent. For an existing record, cursorToUI replaces
        	// it with the parent id stored in the row.
        	m_lParentGoalID = intent.getLongExtra(EXTRA_PARENTID, 0);
        }
        
        // This must run before setContentView, which initializeView calls. Android rejects window
        // features requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initializeView();
    }

    @Override
    protected void initializeView()
    {
    	super.initializeView();
    	
        // Tablet sub screens already have their view, otherwise load the layout
        if (!isTabletSubScreen())
        	setContentView(R.layout.goal_edit);
        m_iViewParentID = R.id.LinearLayout01;
    	if (!isTabletSubScreen())
    		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 69);
    	
    	if (isSmallEditScreen())
    	{
    		Utility.changeEditText((ViewGroup)findViewById(R.id.LinearLayout01));
    	}
    	
    	m_editSubject = (AutoCompleteTextView)findViewById(R.id.editTextSubject);
    	m_checkPrivate = (CheckBox)findViewById(R.id.CheckBoxPrivate);
    	m_editSortOrder = (EditText)findViewById(R.id.editTextOrderToDisplay);
    	m_buttonDate = (Button)findViewById(R.id.buttonDate);
    	m_checkDate   = (CheckBox)findViewById(R.id.checkDate);
    	
        // Update all the fonts on the layout
        updateAllFonts((LinearLayout)findViewById(R.id.LinearLayout01));
        
    	// Register the text boxes so that they get context menu events
    	registerForContextMenu(findViewById(m_iContextViewID));
    	
	    initContextMenu();   
	    
	    // The preference defaults to 1, so autocomplete is on unless it has been turned off.
	    if (App.getPrefLong("autoComplete", 1) == 1)
	    setupAutocomplete((AutoCompleteTextView)findViewById(R.id.editTextSubject), 11L);
	    
	    // No time button is passed, so only the date listener and the checkbox listener are
	    // installed.
	    setupDateTimeButton(m_buttonDate, null, m_checkDate);
	    
        findViewById(R.id.linearLayoutScheduleEvent).setOnClickListener(new View.OnClickListener() 
        {            
            @Override
            public void onClick(
                    View v)
            {
                onScheduleEvent();
            }
        });        
        findViewById(R.id.linearLayoutScheduleTask).setOnClickListener(new View.OnClickListener() 
        {            
            @Override
            public void onClick(
                    View v)
            {
                onScheduleTask();
            }
        });
    }
    
    @Override
    protected int getRecordType()
    {
        return 1014;
    }
    
    @Override
    protected void onResume() 
    {        
        super.onResume();
        try
        {
            if (m_iResultCode != RESULT_SAVED_INSTANCE)
                loadRecord();
            m_iResultCode = RESULT_OK;
        }
        catch( Exception e )
        {
            Log.e(TAG, "onResume()", e );
        }
    }
    
	/**
     * This function will be used to simply put the cursor
     * data on the present UI. Use this method to prevent duplicating 
     * code in onResume() and LoadRecord
     * @param cursor
     */
	@Override
    protected void cursorToUI(
            Cursor cursor)
	{
		// Cursor columns are read by position (1-4 and 6) against the column order
		// SubGoals.getRecord returns. Column 5 is not used here.
		String sSubject = "";
	    long lPrivate = 0;
	    long lSortOrder = 0;
	    long lValue = 0;
	    Intent intent = getIntent();
	    
	    if (cursor != null)
	    {
            // Get the values selected
            sSubject = cursor.getString(1);
            lPrivate = cursor.getLong(2);
            lSortOrder = cursor.getLong(3);
            m_lDate = cursor.getLong(4);
            m_lParentGoalID = cursor.getLong(6);
            
            // Set the subject
            if (sSubject == null)
                sSubject = "";
            
            if (m_editSubject != null)
                m_editSubject.setText(sSubject,  TextView.BufferType.EDITABLE);
            
            // Set the private checkbox
            m_checkPrivate.setChecked(lPrivate > 0 ? true : false);
            
            m_editSortOrder.setText(Long.toString(lSortOrder));
            
            // A stored date of 0 means "no date", so the checkbox starts cleared.
            if (m_lDate == 0)
            	m_checkDate.setChecked(false);
            else
            	m_checkDate.setChecked(true);
            
            // Have the user select the date or time button to change due date
            updateDateTimeButtons(m_lDate);
	    }
	    else
	    {
            // New record, fill in defaults
            if (intent != null)
            {
                // If we are supposed to pre-fill in the subject and private
                //  fields, do so now.
                if (intent.getBooleanExtra("extraPrivate", false))
                    m_checkPrivate.setChecked(true);
                if (intent.hasExtra(Intent.EXTRA_TEXT))
                    m_editSubject.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
            }
	        
	        // A new sub goal is placed after its siblings. For example, if the highest sibling
	        // sort order is 5, the field starts at 6.
	        lValue = (long)SubGoals.Instance.getHighestSortOrder(m_lParentGoalID) + 1;
	        m_editSortOrder.setText(Integer.toString((int)lValue));
	        
	        // m_lDate is still 0 for a new record, so the button shows today. The checkbox keeps
	        // its layout default.
	        updateDateTimeButtons(m_lDate);
	    }
	}
	

	/**
     * Load the record from the database into the UI, or show
     * default values for a new record
     */
    @Override
    protected void loadRecord() 
    {
    	super.loadRecord();
    	
        try
        {
            Cursor cursor = null;

            // Get the cursor for this record
            if (m_lRecordID > 0 && App.DB != null)
            {
                cursor = SubGoals.Instance.getRecord(m_lRecordID);

                // Set the record Cursor data into the UI
                if (cursor != null)
                {
                    // Move to first record (maybe only)
                    if (cursor.moveToFirst())
                    {
                        cursorToUI(cursor);
                    }
                    
                    cursor.close();
                    cursor = null;
                }
            }
            else
            {
            	// This is a new record, show default UI values
            	cursorToUI(null);
            }
        }
        catch (Exception e) 
        {
            Log.e(TAG, "loadRecord()", e );
        }
        
        if (m_lRecordID > 0)
        	Log.d(TAG, "loadRecord() " + m_editSubject.getText());
        else
        	Log.d(TAG, "loadRecord() [new record]");
    } 
    
	/**
     * This function will take the current record displayed in the activity and
     * put the data into ContentValues so that it can be saved to the database.
     * @return ContentValues
     */
    @Override
    protected ContentValues recordToContentValues()
    {
    	ContentValues content = new ContentValues();
        
        try
        {
            String subject = m_editSubject.getText().toString();
                       
            long lPrivate = 0;
            if (m_checkPrivate.isChecked() == true)
                lPrivate = 1;
            
            String strSortOrder = m_editSortOrder.getText().toString();
            // An empty sort order field is saved as 0.
            if (strSortOrder == null || strSortOrder.length() == 0)
            	strSortOrder = "0";
            
            // An unchecked date is saved as 0 even when m_lDate still holds a value. Re-checking
            // the box brings the old date back.
            long lDate = 0;
            if (m_checkDate.isChecked() == true)
            	lDate = m_lDate;
            
            content.put("name", subject);
            content.put("modifiedHH", System.currentTimeMillis());
            content.put("private", lPrivate);
            // A non-numeric or out-of-range int value is logged and the sort order is left out,
            // so the other values are still returned.
            try
            {
                content.put("sortOrder", Integer.parseInt(strSortOrder));
            }
            catch (NumberFormatException e)
            {
                Log.e(TAG, "recordToContentValues() sortOrder", e);
            }
            content.put("date", lDate);
            content.put("parentID", m_lParentGoalID);
            
            // When saving the parent ID also make sure to save the parent's wirelessID
            String wirelessID = Goals.Instance.getWirelessID(m_lParentGoalID);
            // The wireless parent id is put only when the parent goal has one, so an update never
            // blanks an existing value.
            if (wirelessID != null && wirelessID.length() > 0)
            	content.put("wirelessParentID", wirelessID);
        }
        catch (Exception e) 
        {
            Log.e(TAG, "recordToContentValues()", e);
        }
        
    	return content;
    }
    
    /**
     * Save the record to the database, if it is a new record (m_lRecordID<=0) then
     * create the record, otherwise update it if it is different
     */
    @Override
    public boolean saveRecord()
    {
        super.saveRecord();
        
    	// This is the only path that returns false. A skipped save or an exception still returns
    	// true.
    	if (App.DB == null)
    		return false;
    	
        try
        {
            ContentValues content = recordToContentValues();
            
            // Update existing record
            if(m_lRecordID > 0)
            {
                // Unchanged records are not written, and no toast or change notification is sent
                // for them.
                if (SubGoals.Instance.isRecordChanged(content, m_lRecordID))
                {
                    Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
                    SubGoals.Instance.updateRecord(m_lRecordID, content);
                    onUserChangedRecord(getRecordType(), m_lRecordID);
                }
            }
            // Save a new record
            else
            {
                // A new record is added only when it has a name. An existing record is updated
                // even with an empty name.
                if (verifyDataIsValid())
                {
	                // Add a new record
                	Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
	                long lRecordID = SubGoals.Instance.addRecord(content);
	                // Keeping the new id means a later save updates this row instead of adding
	                // another.
	                if (lRecordID >= 0)
	                    m_lRecordID = lRecordID;
	                onUserAddedRecord(getRecordType(), m_lRecordID);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "saveRecord() failed", e);
        }

        return true;
    }
    
    /**
     * Cancel was selected, undo changes, don't save anything
     */
    @Override
    public void onCancel()
    {
        try
        {
            // RESULT_CANCELED signals cancel to the caller.
            this.m_iResultCode = RESULT_CANCELED;
            finish();
        }
        catch( Exception e )
        {
            Log.e(TAG, "onCancel failed", e );
        }
    }

    /**
     * Delete the sub goal from the database
     *
     */
    @Override
    protected void onDelete()
    {
    	super.onDelete();
        try
        {
            // Verify that we have a valid database and the record is valid
            if( this.m_lRecordID >= 0 && App.DB != null )
            {
            	SubGoals.Instance.deleteRecord(m_lRecordID);
                onUserDeletedRecord(getRecordType(), m_lRecordID);
            }

            // RESULT_DELETED signals to the caller that the record was deleted.
            this.m_iResultCode = RESULT_DELETED;
            finish();
        }
        catch( Exception e )
        {
            Log.e(TAG, "onDelete failed", e );
        }
    }    

    /**
     * Check that a name was entered
     * @return true/false
     */
    private boolean verifyDataIsValid()
    {
        String sName = m_editSubject.getText().toString();
        if (sName != null && sName.length() > 0)
            return true;
        
    	return false;
    }
    
    @Override
    public void onSave()
    {
        // The name check runs before the base save, so the user sees the missing-name toast
        // instead of a silent no-op.
        if (verifyDataIsValid() == false)
        {
            Toast.makeText(this.getContext(), R.string.missing_fields_goals, Toast.LENGTH_SHORT).show();
            return;
        }
        
        super.onSave();
    }
    
    private void setupDateTimeButton(Button buttonDate, Button buttonTime, CheckBox checkDate)
    {
    	if (buttonDate != null)
    	{
	    	buttonDate.setOnClickListener(new View.OnClickListener() 
	    	{
				@Override
				public void onClick(View v) 
				{
					// When no date is set, the picker opens on today.
					long lCurrentDueDate = m_lDate;
					if (lCurrentDueDate == 0)
						lCurrentDueDate = System.currentTimeMillis();
					
					showDatePickerDialog(lCurrentDueDate, new BaseActivity.DatePickerDialogCallback()
                    {
                        @Override
                        public void onResult(
                                long lDate)
                        {
                            // A result of 0 leaves the date and checkbox untouched.
                            if (lDate != 0)
                            {
                                // Keep the time of day, only change the date
                                Calendar calCurrentDueDate = Calendar.getInstance();
                                // When m_lDate is 0, the time of day is taken from the epoch in
                                // the local time zone. Otherwise the stored time is kept: a date
                                // of the 3rd at 14:30, re-picked as the 10th, becomes the 10th at
                                // 14:30.
                                calCurrentDueDate.setTimeInMillis(m_lDate);
                                
                                Calendar calNewDueDate = Calendar.getInstance();
                                calNewDueDate.setTimeInMillis(lDate);
                                calNewDueDate.set(Calendar.HOUR_OF_DAY, calCurrentDueDate.get(Calendar.HOUR_OF_DAY));
                                calNewDueDate.set(Calendar.MINUTE, calCurrentDueDate.get(Calendar.MINUTE));
                                calNewDueDate.set(Calendar.SECOND, calCurrentDueDate.get(Calendar.SECOND));
                                calNewDueDate.set(Calendar.MILLISECOND, calCurrentDueDate.get(Calendar.MILLISECOND));
                                
                                m_lDate = calNewDueDate.getTimeInMillis();
                                
                                // Picking a date implies the record has one, so the checkbox is
                                // checked.
                                if (checkDate != null)
                                checkDate.setChecked(true);
                                
                                updateDateTimeButtons(m_lDate);
                            }
                        }
                    });                        
				}
			});
    	}
        
    	if (buttonTime != null)
    	{
	    	buttonTime.setOnClickListener(new View.OnClickListener() 
	    	{
				@Override
				public void onClick(View v) 
				{
					long lCurrentDueDate = m_lDate;
					if (lCurrentDueDate == 0)
						lCurrentDueDate = System.currentTimeMillis();					
					
	                showDateTimePickerDialog(lCurrentDueDate, new BaseActivity.DatePickerDialogCallback()
	                {
                        @Override
                        public void onResult(
                                long lDate)
                        {
                           if (lDate != 0)
                           {
                               m_lDate = lDate;
                               if (checkDate != null)
                                   checkDate.setChecked(true);
                               updateDateTimeButtons(m_lDate);
                           }
                        }
                    });                        
				}
			});
    	}
        
    	if (checkDate != null)
    	{
	    	checkDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
	    	{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					// Unchecking never clears m_lDate. Checking with no date sets it to now, so
					// the button has a real value to show and save.
					if (m_lDate == 0)
						m_lDate = System.currentTimeMillis();
					
					updateDateTimeButtons(m_lDate);
				}
			});
    	}
    }
    
    private void updateDateTimeButtons(long lDate)
    {
        ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(this.getContext());
        ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getMediumDateFormat(this.getContext());	
        // With no date the button shows today. Its enabled state and 50% dimming follow the
        // checkbox, not the value.
        if (lDate == 0)
        	lDate = System.currentTimeMillis();
        
        m_buttonDate.setText(dateFormat.format(lDate));
        m_buttonDate.setEnabled(m_checkDate.isChecked());
        m_buttonDate.setAlpha(m_checkDate.isChecked() ? 1f : 0.5f);
    }
    
    private void onScheduleEvent()
    {
        String sName = m_editSubject.getText().toString();
        // Nothing happens when the name is empty. Otherwise the name is passed as the subject of a
        // new event.
        if (sName != null && sName.length() > 0)
        {
            Intent intent = new Intent(this.getContext(), EventActivity.class);
            intent.setAction(Intent.ACTION_INSERT);
            intent.setData(CL_Tables.Events.CONTENT_URI);
            intent.putExtra(Intent.EXTRA_SUBJECT, sName);
            startActivity(intent);
        }
    }
    
    private void onScheduleTask()
    {
        String sName = m_editSubject.getText().toString();
        // Nothing happens when the name is empty. Otherwise the name is passed as the subject of a
        // new task.
        if (sName != null && sName.length() > 0)
        {
            Intent intent = new Intent(this.getContext(), TaskActivity.class);
            intent.setAction(Intent.ACTION_INSERT);
            intent.setData(CL_Tables.Tasks.CONTENT_URI);
            intent.putExtra(Intent.EXTRA_SUBJECT, m_editSubject.getText().toString());
            startActivity(intent);
        }
    }
    
    @Override
    public long getAddDate()
    {
    	// Always 0 for sub goals.
    	return 0;
    }
}
