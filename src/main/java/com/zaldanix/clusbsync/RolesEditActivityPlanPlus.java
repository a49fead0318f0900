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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Edit screen for one role. m_lRecordID is above 0 for an existing record, -1 for a new one and -2
 * for an unknown action.
 */
public class RolesEditActivityPlanPlus extends BaseEditActivity 
{
	private static final String TAG = "RoleEditActivityPlanPlus";
	
	private AutoCompleteTextView m_editSubject = null;
	private EditText m_editSortOrder = null;
	private CheckBox m_checkPrivate = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		m_bUseSideMenu = false;
		String strAction = null;
		Intent i = null;

		// If we are being re-initialized after having been killed while running in the background,
		// we must also reset m_iResultCode to prevent other data on the edit form from getting reset.
		if (savedInstanceState != null)
            m_iResultCode = RESULT_SAVED_INSTANCE;

		// Figure out what we should do based upon the intent
		i = getIntent();

		if (i != null)
			strAction = i.getAction();

		if (strAction != null && ( 
			Intent.ACTION_EDIT.equals(strAction) || 
			Intent.ACTION_VIEW.equals(strAction)))
		{
			Uri contentData = null;

			if (i != null)
				contentData = i.getData();

			if (contentData != null)
				m_lRecordID = Long.parseLong(contentData.getLastPathSegment());
		} 
		else if (strAction != null && Intent.ACTION_INSERT.equals(strAction))
		{
			// New record
			m_lRecordID = -1;
		}
		else 
		{
			// Unknown action
			m_lRecordID = -2;
			Log.e(TAG, "Unknown action, exiting");
			finish();
			return;
		}

		// Must come before initializeView, which calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

	    initializeView();
	}

	@Override
    protected void initializeView()
    {
		super.initializeView();
		
		// The layout and title bar are set here only when this is not a tablet sub-screen.
		if (isTabletSubScreen() == false)
            setContentView(R.layout.role_edit);
	    
        m_iViewParentID = R.id.LinearLayout01;
        
		// Set the title bar fields
		if (isTabletSubScreen() == false)
			TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_PLANPLUS_ROLES_EDIT);

		// On a small edit screen, use the smaller edit text size
		if (isSmallEditScreen())
			Utility.changeEditText((ViewGroup)findViewById(R.id.LinearLayout01));

        m_editSubject = (AutoCompleteTextView)findViewById(R.id.editTextSubject);
        m_checkPrivate = (CheckBox)findViewById(R.id.CheckBoxPrivate);
        m_editSortOrder = (EditText)findViewById(R.id.editTextOrderToDisplay);

		updateAllFonts((LinearLayout)findViewById(R.id.LinearLayout01));

	    registerForContextMenu(findViewById(m_iContextViewID));
        initContextMenu();

        if (App.getPrefLong("autoComplete", 1) == 1)
        	setupAutocomplete((AutoCompleteTextView)findViewById(R.id.editTextSubject), 11L);

		findViewById(R.id.linearLayoutScheduleEvent).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onScheduleEvent();
			} });

		findViewById(R.id.linearLayoutScheduleTask).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onScheduleTask();
			} });
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	try
    	{
    		// If we didn't come here as the result of a config change, then reload the record to update the UI
    		if (m_iResultCode != RESULT_SAVED_INSTANCE)
    			loadRecord();
    		
    		m_iResultCode = RESULT_OK;
    	}
    	catch(Exception e)
    	{
    		Log.e(TAG, "onResume()", e);
    	}	
    }

    @Override
    protected void cursorToUI(Cursor c)
    {
        String subject = null;
        long privateFlag = 0;
        long sortOrder = 0;
        Intent intent = getIntent();

        // Get the property values
        if (c != null)
        {
            subject = c.getString(Roles.COL_NAME);
            privateFlag = c.getLong(Roles.COL_PRIVATE);
            sortOrder = c.getLong(Roles.COL_SORTORDER);

            // If the record values were null, just set them to something besides null
            if (subject == null)
                subject = "";

            if (m_editSubject != null)
                m_editSubject.setText(subject, TextView.BufferType.EDITABLE);

            // Private is stored as 0 or 1; any positive value checks the box.
            m_checkPrivate.setChecked(privateFlag > 0);
            m_editSortOrder.setText(Long.toString(sortOrder));
        }
        else
        {
            // If they initialized us with some data let's get it
            if (intent != null)
            {
                boolean bPrivate = intent.getBooleanExtra("extraPrivate", false);

                // Enable the private checkbox if we were passed the private extra
                if (bPrivate)
                    m_checkPrivate.setChecked(true);

                // If they passed us some extra text then let's place the value directly in the subject field
                if (intent.hasExtra(Intent.EXTRA_TEXT))
                {
                    String strExtra = intent.getStringExtra(Intent.EXTRA_TEXT);
                    m_editSubject.setText(strExtra);
                }
            }

            // In our new records, let's set the sort order to the highest value plus 1
            m_editSortOrder.setText(Integer.toString(Roles.Instance.getHighestSortOrder() + 1));
        }
    }

    @Override
    protected void loadRecord()
    {
    	super.loadRecord();

    	try
    	{
    		if (m_lRecordID > 0 && App.DB != null)
    		{
                Cursor cursorEvent = Roles.Instance.getRecord(m_lRecordID);

                // Get the property values
                if (cursorEvent != null)
                {
                	if (cursorEvent.moveToFirst())
                		cursorToUI(cursorEvent);

                	cursorEvent.close();
                    cursorEvent = null;
                }
    		}
    		else
    		{
    			cursorToUI(null);
    		}
    	} 
    	catch(Exception e)
    	{
    		Log.e(TAG, "loadRecord()", e);
    	}

    	if (m_lRecordID > 0)
    		Log.d(TAG, "loadRecord() " + m_editSubject.getText());
    	else
    		Log.d(TAG, "loadRecord() [new record]");
    }

    @Override
	protected ContentValues recordToContentValues()
	{
		String strSubject = "";
        boolean bPrivate = false;
		ContentValues values = new ContentValues();

		try
		{
			strSubject = m_editSubject.getText().toString();
            bPrivate = m_checkPrivate.isChecked();
            String strSortOrder = m_editSortOrder.getText().toString();

            // An empty sort field is stored as 0. Non-numeric text makes parseInt throw; the
            // values then hold only the fields put before it.
            if (strSortOrder == null || strSortOrder.length() == 0)
                strSortOrder = "0";

			// Get all our data fields from the controls
			values.put(Roles.NAME, strSubject);
            values.put(Roles.MODIFIED_HH, System.currentTimeMillis());
			values.put(Roles.PRIVATE, (bPrivate == false) ? 0L : 1L);
            values.put(Roles.SORTORDER, Integer.parseInt(strSortOrder));

		}
		catch(Exception e)
		{
			Log.e(TAG, "recordToContentValues()", e);
		}

		return values;
	}
	
    @Override
	public boolean saveRecord()
	{
    	ContentValues values = null;

    	super.saveRecord();
    	
    	if (App.DB == null)
    		return false;

        try
        {
	        values = recordToContentValues();
	
	        // Existing records are written only when a field other than MODIFIED_HH differs. New
	        // records are added only when they have a name.
	        if (m_lRecordID > 0)
	        {
                if (Roles.Instance.isRecordChanged(values, m_lRecordID))
                {
                    Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();

                    // Now update the record
                    Roles.Instance.updateRecord(m_lRecordID, values);

                    // Report that this record was changed
                    onUserChangedRecord(getRecordType(), m_lRecordID);
                }
	        }
	        else
	        {
                if (verifyDataIsValid())
                {
                    Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();

                    // Add the new record
                    long lID = Roles.Instance.addRecord(values);

                    // A negative id from addRecord leaves m_lRecordID at -1.
                    if (lID >= 0)
                        m_lRecordID = lID;

                    // Report that this record was added
                    onUserAddedRecord(getRecordType(), m_lRecordID);
                }
	        }
        }
        catch(Exception e)
        {
            Log.e(TAG, "saveRecord() failed", e);
        }

		// Reports true even when nothing was written; false only when there is no database.
		return true;
	}
    
	@Override
    public void onCancel()
    {
		try
		{
			m_iResultCode = RESULT_CANCELED;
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

    	try
		{
    		if (m_lRecordID >= 0 && App.DB != null)
    		{
                Roles.Instance.deleteRecord(m_lRecordID);

                // Report that this record was deleted
                onUserDeletedRecord(getRecordType(), m_lRecordID);
    		}

			// RESULT_DELETED is the result code used after a delete.
			m_iResultCode = RESULT_DELETED;
	    	finish();
		}
        catch(Exception e)
        {    
        	Log.e(TAG, "onDelete failed", e);
        }
    }

    private boolean verifyDataIsValid()
    {
        String subject = m_editSubject.getText().toString();

        if (subject == null || subject.length() <= 0)
            return false;

        return true;
    }

	/**
	 * We wont allow saving a role with no name
	 */
	@Override
    public void onSave()
    {
        if (isSortOrderValid(m_editSortOrder) == false)
            return;
        if (!verifyDataIsValid())
		{
			Toast.makeText(getContext(), R.string.missing_fields_roles, Toast.LENGTH_SHORT).show();
			return;
		}

        // If we got here the database can be updated
		super.onSave();
    }
	
    /**
     * Schedule an event using the current role name
     */
    private void onScheduleEvent()
    {
        Intent intent = null;
        String strName = m_editSubject.getText().toString();
        
        if (strName != null && strName.length() > 0)
        {
            // Start the event activity and let's pass it our data
            intent = new Intent(getContext(), EventActivity.class);
    
            intent.setAction(Intent.ACTION_INSERT);
            intent.setData(CL_Tables.Events.CONTENT_URI);
            intent.putExtra(Intent.EXTRA_SUBJECT, strName);
            
            startActivity(intent);        
        }
    }
	
    /**
     * Schedule a task using the current role name
     */
    private void onScheduleTask()
    {
        Intent intent = null;
        String strName = m_editSubject.getText().toString();

        if (strName != null && strName.length() > 0)
        {
            // Start the task activity and let's pass it our data
            intent = new Intent(getContext(), TaskActivity.class);

            intent.setAction(Intent.ACTION_INSERT);
            intent.setData(CL_Tables.Tasks.CONTENT_URI);
            intent.putExtra(Intent.EXTRA_SUBJECT, m_editSubject.getText().toString());

            startActivity(intent);
        }
    }

	@Override
	protected int getRecordType() 
	{
        // Must equal Roles.getRecordType().
        return 1013;
	}

	@Override
	public long getAddDate() 
	{
		// Roles have no add date, always return 0
		return 0;
	}
}
