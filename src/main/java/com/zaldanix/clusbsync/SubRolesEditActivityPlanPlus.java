package com.zaldanix.clusbsync;

import android.app.Activity;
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

public class SubRolesEditActivityPlanPlus extends BaseEditActivity
{
	private static final String TAG                   = "SubRolesEditActivityPlanPlus";
	public static final String EXTRA_PARENTID         = "extraParentID";
	
	private AutoCompleteTextView m_editSubject         = null;
	private EditText             m_editSortOrder       = null;
	private CheckBox             m_checkPrivate        = null;
	
	private long   			 m_lParentRoleID 	   = 0;
	
    /** Called when the activity is first created. */
    @Override 
    protected void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
    	
    	m_bUseSideMenu = false;
    	
    	// A restored instance marks the result code RESULT_SAVED_INSTANCE so onResume skips loadRecord and keeps the
    	// field values Android restored. onResume then resets the code to RESULT_OK.
    	if(savedInstanceState != null)
    		m_iResultCode = RESULT_SAVED_INSTANCE;
        
        String action = null;
        
        Intent intent = getIntent();
        if(intent != null)
        	action = intent.getAction();
        
        // This parses as (action != null && EDIT) || VIEW. A null action still falls to the else
        // branch because ACTION_VIEW.equals(null) is false.
        if(action != null && Intent.ACTION_EDIT.equals(action) ||
           			        Intent.ACTION_VIEW.equals(action))
        {
	        if(intent != null)
	        {
	        	Uri uri = intent.getData();
	            if(uri != null)
	            {
	            	// The last segment of the data URI must be a numeric record ID. A non-numeric
	            	// segment makes parseLong throw here, outside any try block.
	            	m_lRecordID = Long.parseLong(uri.getLastPathSegment());  
	            }
	        }
        }
        else if(action != null && Intent.ACTION_INSERT.equals(action))
		{
       		// -1 marks a new record. loadRecord and saveRecord treat any ID not above 0 as
       		// unsaved.
       		m_lRecordID = -1;
	    }
        else
        {
        	m_lRecordID = -2;
        	Log.e(TAG, "Unknown action, exiting");
        	finish();
        	return;
        }

        // Parent ID defaults to 0 when the extra is absent. For an existing record, cursorToUI
        // replaces it with the stored parent.
        if(intent != null)
        	m_lParentRoleID = intent.getLongExtra(EXTRA_PARENTID, 0);
        
        // This must run before setContentView in initializeView, because a window feature cannot
        // be requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide the window title.
        initializeView();
    }
    
    @Override
    protected void initializeView()
    {
    	super.initializeView();
    	    	
    	if(!isTabletSubScreen())
	        setContentView(R.layout.role_edit);
    	
    	m_iViewParentID = R.id.LinearLayout01;
    	
		if(!isTabletSubScreen())
			TitleBarHelper.addTitleBar(this, (LinearLayout)this.findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_PLANPLUS_SUBROLES_EDIT);

		if(isSmallEditScreen())
			Utility.changeEditText((ViewGroup)findViewById(R.id.LinearLayout01));
		
		m_editSubject    = (AutoCompleteTextView)findViewById(R.id.editTextSubject);
		m_checkPrivate   = (CheckBox)findViewById(R.id.CheckBoxPrivate);
		m_editSortOrder  = (EditText)findViewById(R.id.editTextOrderToDisplay);
		
		updateAllFonts((LinearLayout)findViewById(R.id.LinearLayout01));
    	  	
    	// Register the context menu
    	registerForContextMenu(findViewById(m_iContextViewID));
    	initContextMenu();
    	
    	// setup autocomplete for appropriate views
    	if(App.getPrefLong("autoComplete", 1) == 1)
    		setupAutocomplete((AutoCompleteTextView)findViewById(R.id.editTextSubject), 11L);
    	
    	findViewById(R.id.linearLayoutScheduleEvent).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onScheduleEvent();
			}
    	});
    	
    	findViewById(R.id.linearLayoutScheduleTask).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onScheduleTask();
			}
    	});
    }
    
    @Override
    protected void onResume()
	{
		super.onResume();
		try
		{
			// don't reload the record if the result code is invalid, possibly a rotation occurred. 
			if(m_iResultCode != RESULT_SAVED_INSTANCE)
				loadRecord();
			m_iResultCode = RESULT_OK;
		}
		catch(Exception ex)
		{
			Log.e(TAG, "onResume()", ex);
		}
	}
    
	@Override
	protected void cursorToUI(Cursor cursor)
	{
		String sSubject       = "";
		
		long   lPrivate	      = 0;
		long   lSortOrder	  = 0;
		
		Intent intent = getIntent();
		
    	if(cursor != null)
    	{
    		// Column indexes COL_NAME to COL_PARENTID must match the column order of the cursor from
    		// SubRoles.Instance.getRecord.
    		sSubject   = cursor.getString(SubRoles.COL_NAME);
    		lPrivate   = cursor.getLong(SubRoles.COL_PRIVATE);
    		lSortOrder = cursor.getLong(SubRoles.COL_SORTORDER);
    		m_lParentRoleID = cursor.getLong(SubRoles.COL_PARENTID);
    		
    		if(sSubject == null)
    			sSubject = "";
    		
    		if(m_editSubject != null)
    			m_editSubject.setText(sSubject, TextView.BufferType.EDITABLE);

   			m_checkPrivate.setChecked((lPrivate > 0));
   			m_editSortOrder.setText(Long.toString(lSortOrder));
    	}
    	else
    	{
    		if(intent != null)
    		{
    			if(intent.getBooleanExtra("extraPrivate", false))
    				m_checkPrivate.setChecked(true);
 		       	if(intent.hasExtra(Intent.EXTRA_TEXT))
 		       	{
 		       		String sText = intent.getStringExtra(Intent.EXTRA_TEXT);
 		           	m_editSubject.setText(sText);
 		       	}
    		}
    		
			// A new record goes after its siblings under the same parent. For example, if the
			// highest sort order is 4, the field shows 5.
			m_editSortOrder.setText(Integer.toString(
					SubRoles.Instance.getHighestSortOrder(m_lParentRoleID) + 1));
    	}    			
	}
    
    /**
     * Load a record from the DB.  Populates the UI fields; a new record gets default values.
     */
   @Override
    protected void loadRecord()
    {
    	super.loadRecord();
    	try
    	{
	    	// Only a positive ID is loaded from the DB. 0, -1 and a null DB all fill the screen
	    	// with new-record defaults.
	    	if(m_lRecordID > 0 && App.DB != null)
	    	{    	
	    		Cursor cursor = SubRoles.Instance.getRecord(m_lRecordID);
	   			if(cursor != null)
	   			{
	   				if(cursor.moveToFirst())
	   					cursorToUI(cursor);
	   				cursor.close();
	   			}
	    	}
	    	else
	    		cursorToUI(null);
    	}
    	catch(Exception ex)
    	{
    		Log.e(TAG, "loadRecord()", ex);
    	}
    	
    	if(m_lRecordID > 0)
    		Log.d(TAG, "loadRecord() " + m_editSubject.getText());
    	else
    		Log.d(TAG, "loadRecord() [new record]");
    }

	/**
	 * Take data from UI and put into ContentValues.
	 */ 
	@Override
	protected ContentValues recordToContentValues()
	{
		ContentValues values = new ContentValues();
		try
		{
			String sSubject		= m_editSubject.getText().toString();
			long   lPrivate     = m_checkPrivate.isChecked() ? 1: 0;
			String sSortOrder   = m_editSortOrder.getText().toString();
			
			// An empty field stores sort order 0. A value that does not parse as an int also
			// stores 0.
			if(sSortOrder == null || sSortOrder.length() == 0)
				sSortOrder = "0";
			int iSortOrder = 0;
			try
			{
				iSortOrder = Integer.parseInt(sSortOrder);
			}
			catch(NumberFormatException nfe)
			{
				Log.e(TAG, "recordToContentValues() sort order", nfe);
			}

			// Each entity in the ContentValues Set has a key string
			values.put("name",             sSubject);
			values.put("modifiedHH", new Long(System.currentTimeMillis()));
			values.put("private",          lPrivate);
			values.put("sortOrder",        iSortOrder);
			values.put("parentID",         m_lParentRoleID);
			
            // The parent's wireless ID comes from Roles, not SubRoles. The key is added only when
            // that ID is non-empty.
            String sWirelessID = Roles.Instance.getWirelessID(m_lParentRoleID);
            if(sWirelessID != null && sWirelessID.length() > 0)
            	values.put("wirelessParentID", sWirelessID);
	    }
	    catch(Exception ex)
	    {
	    	Log.e(TAG, "recordToContentValues()", ex);
	    }
	
	    return values;
	}

	/**
	 * Save data from UI into database.  Does a edit or add depending upon if the ID is set.
	 */
	@Override
    public boolean saveRecord()
    {
		// This returns false only when there is no DB. Otherwise it returns true even if nothing
		// was written or the write threw.
		super.saveRecord();
		if(App.DB == null)
			return false;
		
		try
		{   
    		ContentValues values = recordToContentValues();

    		if(m_lRecordID > 0)
    		{
        		// An existing record is written only when the values differ from the stored row.
        		// New records additionally require a non-empty subject.
        		if(SubRoles.Instance.isRecordChanged(values, m_lRecordID))
        		{
        			Toast toast = Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT); toast.show();
        			SubRoles.Instance.updateRecord(m_lRecordID, values);
        			onUserChangedRecord(getRecordType(), m_lRecordID);
        		}
    		}
    		else
    		{
    			if(verifyDataIsValid())
    			{
        			Toast toast = Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT); toast.show();
        			long lNewId = SubRoles.Instance.addRecord(values);
        			// A negative ID from addRecord leaves m_lRecordID unchanged, but the add
        			// notification below still fires.
        			if(lNewId >= 0)
    					m_lRecordID = lNewId;
        			onUserAddedRecord(getRecordType(), m_lRecordID);
    			}
    		}
		}	
		catch(Exception ex)
		{
			Log.e(TAG, "saveRecord() failed", ex);
		}
		return true;
    }
	
	public void onCancel()
	{
		try
		{
			m_iResultCode = Activity.RESULT_CANCELED;
			finish();
		}
		catch(Exception ex)
		{
			Log.e(TAG, "onCancel failed", ex);
		}
	}   
	
	protected void onDelete()
	{
		super.onDelete();
		try
		{
			// The test here is >= 0, while loadRecord needs > 0. The result code is set to RESULT_DELETED and
			// the activity finishes whether or not a row was deleted.
			if(m_lRecordID >= 0 && App.DB != null)
			{    		
				SubRoles.Instance.deleteRecord(m_lRecordID);
				onUserDeletedRecord(getRecordType(), m_lRecordID);
			}
			
			m_iResultCode = RESULT_DELETED;
			finish();
		}
		catch(Exception ex)
		{
			Log.e(TAG, "onDelete failed", ex);
		}
	}
	
    /**
     * Ensures all fields are valid before saving
     * @return true if data is all valid and it's OK to save
     */
    private boolean verifyDataIsValid()
    {
    	boolean bResult = true;
		
		String sSubject = m_editSubject.getText().toString();   	
    	
		if(sSubject == null || sSubject.length() <= 0)
			bResult = false;    		
    	 
    	return bResult;
    }
    
	/**
	 * Save the record to the phone and database and exit the activity.
	 */
	public void onSave()
	{
		// An empty subject blocks saving and keeps the activity open.
		if(!verifyDataIsValid())
		{
			Toast toast = Toast.makeText(getContext(), R.string.missing_fields_roles, Toast.LENGTH_SHORT);
			toast.show();
		}
		else
			super.onSave();
	}

	/**
	 * Create an activity to add a meeting for this event.
	 */
	private void onScheduleEvent()
	{
		String sSubject = m_editSubject.getText().toString();
		
		// With an empty subject, nothing is started and the user gets no message.
		if(sSubject != null && sSubject.length() > 0)
		{
			Intent intent = new Intent(getContext(), EventActivity.class);
	        intent.setAction(Intent.ACTION_INSERT);
			intent.setData(CL_Tables.Events.CONTENT_URI);
			intent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
	        startActivity(intent);
		}
	}
	
	/**
	 * Create an activity to schedule a task
	 */
	private void onScheduleTask()
	{
		String sSubject = m_editSubject.getText().toString();
		
		if(sSubject != null && sSubject.length() > 0)
		{
			Intent intent = new Intent(getContext(), TaskActivity.class);
	        intent.setAction(Intent.ACTION_INSERT);
			intent.setData(CL_Tables.Tasks.CONTENT_URI);
			intent.putExtra(Intent.EXTRA_SUBJECT, m_editSubject.getText().toString());
	        startActivity(intent);
		}
	}
	
	/**
	 * @see BaseEditActivity
	 */
	public long getAddDate()
	{
		return 0;
	}

	protected int getRecordType()
	{
		return 1015;
	}
}
