/*
 * Edits one goal record. The launching intent picks the mode: edit or view loads an existing row
 * by ID, and insert starts a blank one. Widgets are filled from a Goals cursor, or for a new goal
 * from intent extras and the next sort order. On save, the widgets are packed into ContentValues
 * and either updated or inserted through Goals.Instance. m_lRecordID carries the mode through
 * every method (positive for an existing row, -1 for new, -2 for an unknown action), and m_lDate
 * is shared by the date button, date checkbox and picker callbacks.
 */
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

public class GoalsEditActivityPlanPlus extends BaseEditActivity {
	private static final String TAG = "GoalsEditActivityPlanPlus";

	private AutoCompleteTextView    m_editSubject      = null;
	private EditText                m_editSortOrder    = null;
	private CheckBox                m_checkPrivate     = null;
	private Button 					m_buttonDate       = null;
	private CheckBox                m_checkDate        = null;
	/**
	 * Date in epoch milliseconds, where 0 means none chosen yet; it lives in no widget, so
	 * onSaveInstanceState and onCreate carry it across restore.
	 */
	private long                    m_lDate            = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_bUseSideMenu = false;
        
    	// A restored instance sets RESULT_SAVED_INSTANCE so the next onResume skips loadRecord and keeps the widget
    	// state Android restored, instead of overwriting it from the database.
    	if (savedInstanceState!= null) {
    		m_iResultCode = RESULT_SAVED_INSTANCE;
    		m_lDate = savedInstanceState.getLong("m_lDate", 0);
    	}
    	
    	Intent i = getIntent();
		String strAction = null;
		if (i != null) strAction = i.getAction();
		
		if (strAction != null && Intent.ACTION_EDIT.equals(strAction) || Intent.ACTION_VIEW.equals(strAction)) {
			Uri uri = null;
			if (i != null) uri = i.getData();
			// The ID is the last URI segment, so a URI ending in "/42" edits record 42; a
			// non-numeric segment throws NumberFormatException out of onCreate.
			if (uri != null) m_lRecordID = Long.parseLong(uri.getLastPathSegment());
		}
		else if (strAction != null && Intent.ACTION_INSERT.equals(strAction)) {
			m_lRecordID = -1;
		}
		else {
			// The activity finishes before any view exists, so the return is needed to keep
			// initializeView from running.
			m_lRecordID = -2;
			String strError = "Unknown action, exiting";
			Log.e(TAG, strError);
			finish();
			return;
		}
		
		// Must precede initializeView, because Android rejects requestWindowFeature once
		// setContentView has run.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		initializeView();
    }
        
    @Override
    protected void initializeView() {
    	super.initializeView();
    	
        if (!isTabletSubScreen()) setContentView(R.layout.goal_edit);
        m_iViewParentID = R.id.LinearLayout01;

		if (!isTabletSubScreen()) TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_PLANPLUS_GOALS_EDIT);
		if (isSmallEditScreen()) Utility.changeEditText((ViewGroup) findViewById(R.id.LinearLayout01));
        
    	m_editSubject   = (AutoCompleteTextView) findViewById(R.id.editTextSubject);
    	m_checkPrivate  = (CheckBox) findViewById(R.id.CheckBoxPrivate);
    	m_editSortOrder = (EditText) findViewById(R.id.editTextOrderToDisplay);
		m_buttonDate    = (Button)   this.findViewById(R.id.buttonDate);
		m_checkDate     = (CheckBox) this.findViewById(R.id.checkDate);

        updateAllFonts((LinearLayout) findViewById(R.id.LinearLayout01));

		registerForContextMenu(findViewById(m_iContextViewID));
		initContextMenu();

	    if (App.getPrefLong("autoComplete", 1) == 1) {
	    	setupAutocomplete((AutoCompleteTextView)findViewById(R.id.editTextSubject), 11);
	    }


		// No date-time button is passed, so only the date button and checkbox get listeners.
		setupDateTimeButton(m_buttonDate, null, m_checkDate);

		findViewById(R.id.linearLayoutScheduleEvent).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onScheduleEvent();
			}
		});
		findViewById(R.id.linearLayoutScheduleTask).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onScheduleTask();
			}
		});
    }
    
	@Override
	protected void onResume() {
		super.onResume();   
		try
		{
			// Only the first resume after a restore skips the load; resetting to RESULT_OK makes
			// later resumes, such as returning from a scheduled event or task, reload from the
			// database.
			if (m_iResultCode != RESULT_SAVED_INSTANCE)
			{
				loadRecord();
			}
			m_iResultCode = RESULT_OK;
		}
		catch (Exception e) {
			Log.e(TAG, "onResume()", e);
		}		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("m_lDate", m_lDate);
	}

	@Override
	protected void cursorToUI(Cursor cursor) {
		String 	strSubject     = null;
		long    lPrivate       = 0;
    	long    lOrderToDisplay = 0;

		Intent i = getIntent();
		if (cursor != null) {
			// Reads columns by position: 1 subject, 2 private flag, 3 sort order, 4 date; column 0
			// is not read, so this depends on the column order Goals.Instance.getRecord returns.
			strSubject      = cursor.getString(1);
			lPrivate        = cursor.getLong(2);
			lOrderToDisplay = cursor.getLong(3);
			m_lDate         = cursor.getLong(4);

			if (strSubject == null) strSubject = "";
	
			if (m_editSubject != null) m_editSubject.setText(strSubject, TextView.BufferType.EDITABLE);
	
			m_checkPrivate.setChecked(lPrivate > 0);
			m_editSortOrder.setText(Long.toString(lOrderToDisplay));
			// A stored date of 0 leaves the box unchecked, which disables the date button in
			// updateDateTimeButtons.
			m_checkDate.setChecked(m_lDate != 0);

			updateDateTimeButtons(m_lDate);
		}
		else {
			if (i != null) {
				boolean bPrivate = i.getBooleanExtra("extraPrivate", false);
				if (bPrivate) m_checkPrivate.setChecked(true);

				String strText = null;
				if (i.hasExtra(Intent.EXTRA_TEXT))
				{
					strText = i.getStringExtra(Intent.EXTRA_TEXT);
					m_editSubject.setText(strText);
				}
			}
			// A new goal defaults to one past the highest existing sort order, so a highest of 4
			// gives 5.
			m_editSortOrder.setText(Integer.toString(Goals.Instance.getHighestSortOrder() + 1));

			updateDateTimeButtons(m_lDate);
		}        
	}

	@Override
	protected void loadRecord() {
		super.loadRecord();
		try
		{
			// Only positive IDs are looked up, and -1 for insert takes the cursorToUI(null) path;
			// an empty cursor leaves the widgets as they were.
			if (m_lRecordID > 0 && App.DB != null) {
				Cursor cursor = Goals.Instance.getRecord(m_lRecordID);
		        if (cursor != null) { 
		        	if (cursor.moveToFirst()) cursorToUI(cursor);
		        	cursor.close();
		        }
			}
			else {
				cursorToUI(null);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "loadRecord()", e);
		}

		if (m_lRecordID > 0) Log.d(TAG, "loadRecord() " + m_editSubject.getText());
		else                 Log.d(TAG, "loadRecord() [new record]");
	}
	
	@Override
	protected ContentValues recordToContentValues() {
	    ContentValues v = new ContentValues();
	    
	    try
	    {
		    String strSubject     = m_editSubject.getText().toString();
		    long   lPrivate       = m_checkPrivate.isChecked() ? 1 : 0;
		    String strSortOrder   = m_editSortOrder.getText().toString();
			long   lDate          = 0;

		    // Blank sort order becomes 0 so parseInt has a number; other non-numeric text throws,
		    // and the catch returns the values put before sortOrder, which is put last.
		    if (strSortOrder == null || strSortOrder.length() == 0) strSortOrder = "0";
			// An unchecked box saves 0 even when m_lDate holds a value, so unchecking clears the
			// stored date on save.
			if (m_checkDate.isChecked()) lDate = m_lDate;

		    v.put("name",         strSubject);
		    v.put("modifiedHH",   System.currentTimeMillis());
		    v.put("private",      lPrivate);
			v.put("date",         lDate);
		    v.put("sortOrder",    Integer.parseInt(strSortOrder));
		}
		catch (Exception e) {
			Log.e(TAG, "recordToContentValues()", e);
		}
		
		return v;
	}
	
	@Override
	public boolean saveRecord() {
		super.saveRecord();
		try
		{
		    if (App.DB == null) return false;
		    
		    ContentValues v = recordToContentValues();
		    // An existing row is written only when isRecordChanged reports a difference. A new row
		    // is inserted only with a non-empty subject, and its returned ID replaces -1 so the
		    // next save updates instead of inserting again.
		    if (m_lRecordID > 0) {
		    	if (Goals.Instance.isRecordChanged(v, m_lRecordID)) {
					Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
		    		Goals.Instance.updateRecord(m_lRecordID, v);
		    		
					onUserChangedRecord(getRecordType(), m_lRecordID);
		    	}
		    }
		    else {
				if(verifyDataIsValid())
				{
					{
						Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
						long lNewRecordID = Goals.Instance.addRecord(v);
						if(lNewRecordID >= 0)
							m_lRecordID = lNewRecordID; //new record added sucessfully
						onUserAddedRecord(getRecordType(), m_lRecordID);
					}
				}
		    }
        }
		catch (Exception e) { Log.e(TAG, "saveRecord() failed", e); }
		
		// Only a null database gives false; a skipped insert or a logged exception still returns
		// true.
		return true;
	}

   @Override
   public void onCancel() {
        try
        {
            // Closes without saving anything.
            m_iResultCode = RESULT_CANCELED;
            finish();
        }
        catch (Exception e) { Log.e(TAG, "onCancel failed", e); }
    }    

    @Override
    protected void onDelete() {
		super.onDelete();
    	try
    	{
			// A new record at -1 deletes nothing but the screen still closes with RESULT_DELETED.
			if(m_lRecordID >= 0 && App.DB != null) {
				Goals.Instance.deleteRecord(m_lRecordID);
				
				onUserDeletedRecord(getRecordType(), m_lRecordID);	
			}
        	m_iResultCode = RESULT_DELETED;
        	finish();
    	}
    	catch (Exception e) { Log.e(TAG, "onDelete failed", e); }			
	}	
	
	/**
	 * The only rule is a non-empty subject, so a subject of spaces passes.
	 */
	private boolean verifyDataIsValid() {
		String strSubject = m_editSubject.getText().toString();
		if(strSubject != null && strSubject.length() > 0)
			return true;
		return false;
	}

	@Override
	public void onSave() {		
		// With an empty subject only the toast is shown and the base save never runs.
		if(!verifyDataIsValid())
			Toast.makeText(getContext(), R.string.missing_fields_goals, Toast.LENGTH_SHORT).show();
		else
			super.onSave();		
	}

	@Override
	public long getAddDate() { return 0; }	

	@Override
	protected int getRecordType() {
		// This fixed type is passed with the record ID to onUserChangedRecord, onUserAddedRecord
		// and onUserDeletedRecord.
		return 1012;
	}

	/**
	 * Wires the date button, optional date-time button and checkbox to share m_lDate; a null
	 * widget is skipped.
	 */
	private void setupDateTimeButton(Button buttonDate, Button buttonDateTime, final CheckBox checkDate) {

		if (buttonDate != null) {
			buttonDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					long lInitialDate = m_lDate;
					// With no date yet, the picker opens on the current time.
					if (lInitialDate == 0) lInitialDate = System.currentTimeMillis();

					showDatePickerDialog(lInitialDate, new DatePickerDialogCallback() {
						@Override
						public void onResult(long lDate) {
							if (lDate != 0) {
								// The picked day keeps the time of day from the old m_lDate, so an
								// old value at 14:30 plus a newly picked day gives that day at
								// 14:30.
								Calendar cal = Calendar.getInstance();
								cal.setTimeInMillis(m_lDate);

								Calendar calNew = Calendar.getInstance();
								calNew.setTimeInMillis(lDate);
								calNew.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
								calNew.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
								calNew.set(Calendar.SECOND, cal.get(Calendar.SECOND));
								calNew.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));

								m_lDate = calNew.getTimeInMillis();
								// Picking a date implies the user wants one, so the box is checked
								// and the button enabled.
								if (checkDate != null) checkDate.setChecked(true);
								updateDateTimeButtons(m_lDate);
							}
						}
					});

				}
			});
		}

		if (buttonDateTime != null) {
			buttonDateTime.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					long lInitialDate = m_lDate;
					if (lInitialDate == 0) lInitialDate = System.currentTimeMillis();

					showDateTimePickerDialog(lInitialDate, new DatePickerDialogCallback() {
						@Override
						public void onResult(long lDate) {
							if (lDate != 0) {
								// Unlike the date-only path, the picked value replaces m_lDate
								// whole, time of day included.
								m_lDate = lDate;
								if (checkDate != null) checkDate.setChecked(true);
								updateDateTimeButtons(m_lDate);
							}
						}
					});
				}
			});
		}

		if (checkDate != null) {
			checkDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking the box with no date fills in the current time; unchecking keeps
					// m_lDate, and recordToContentValues drops it on save.
					if (m_lDate == 0) m_lDate = System.currentTimeMillis();
					updateDateTimeButtons(m_lDate);
				}
			});
		}
	}

	private void updateDateTimeButtons(long lDate) {
		ClxSimpleDateFormat.getTimeFormat(getContext());
		ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getMediumDateFormat(getContext());

		// Zero is shown as today's date, but m_lDate itself is not changed here.
		if (lDate == 0) lDate = System.currentTimeMillis();
		m_buttonDate.setText(dateFormat.format(lDate));

		// If the date checkbox is not checked, gray out the date button.
		m_buttonDate.setEnabled(m_checkDate.isChecked());
		m_buttonDate.setAlpha(m_checkDate.isChecked() ? 1.0f : 0.5f);
	}

	/**
	 * Opens a new event prefilled with the goal's subject, without saving the goal first; an empty
	 * subject does nothing.
	 */
	private void onScheduleEvent() {
		String strSubject = m_editSubject.getText().toString();
		if (strSubject != null && strSubject.length() > 0) {
			Intent intent = new Intent(getContext(), EventActivity.class);
			intent.setAction(Intent.ACTION_INSERT);
			intent.setData(CL_Tables.Events.CONTENT_URI);
			intent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
			startActivity(intent);
		}
	}

	/**
	 * Same as onScheduleEvent but opens a new task.
	 */
	private void onScheduleTask() {
		String strSubject = m_editSubject.getText().toString();
		if (strSubject != null && strSubject.length() > 0) {
			Intent intent = new Intent(getContext(), TaskActivity.class);
			intent.setAction(Intent.ACTION_INSERT);
			intent.setData(CL_Tables.Tasks.CONTENT_URI);
			intent.putExtra(Intent.EXTRA_SUBJECT, m_editSubject.getText().toString());
			startActivity(intent);
		}
	}
}
