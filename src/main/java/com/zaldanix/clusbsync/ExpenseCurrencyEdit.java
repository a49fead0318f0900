/*
 * Edits one expense currency record, which holds a symbol string and a decimal digit count from 0
 * to 9. onCreate() builds the views and, for ACTION_EDIT, takes the record id from the last
 * segment of the intent's data URI; any other action gives -1 for a new record. loadRecord() then
 * fills the form and sets the read-only flag. Any change of symbol or digits redraws a formatted
 * sample amount. saveRecord() and onDelete() write through App.DB only when the record is not
 * read-only.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class ExpenseCurrencyEdit extends BaseEditActivity {
	public static final String TAG = "ExpenseCurrencyEdit";
	
	protected EditText      m_editSymbol = null;
	protected Spinner       m_spinnerDigits = null;
	protected TextView      m_textExample = null;
	
	/**
	 * Taken from column 3 of the loaded row (value 1); it blocks saving and deleting and disables
	 * both inputs.
	 */
	protected boolean m_bReadOnly = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_bUseSideMenu = false;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Initialize the views
		initializeView();
	    
		// Get the Intent
	    final Intent intent = getIntent();
	    if(intent.getAction().equals(Intent.ACTION_EDIT))
	    {
			// Determine the _ID of the record
	        m_lRecordID = Long.parseLong(intent.getData().getLastPathSegment());
	    } else
	       	m_lRecordID = -1;  // WE ARE ADDING
	    
	    loadRecord();
	}// onCreate()

	@Override
	protected void initializeView() {
		super.initializeView();

		// Set the view for this Activity
		setContentView(R.layout.currency_edit);

		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_EXPENSE_CURRENCY_EDIT);
		
		// Register the context menu and find the views
		m_iContextViewID = R.id.LinearLayout01;
		registerForContextMenu(findViewById(m_iContextViewID));
		m_editSymbol = (EditText)findViewById(R.id.EditTextSymbol);
		m_spinnerDigits = (Spinner)findViewById(R.id.SpinnerDigits);
		m_textExample = (TextView)findViewById(R.id.TextViewExample);		
		
		// Item position equals the digit count, so setSelection(n) in loadRecord() selects n
		// digits and the selected string parses straight to an int.
		Utility.fillSpinner(m_spinnerDigits, getContext(), new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"});

		m_spinnerDigits.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				updateExample();
			}//onItemSelected()

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }//onNothingSelected()
		});
		
		m_editSymbol.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateExample();
			}//onTextChanged()

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) { }
		});
	}// initializeView()
	
	/** Save the record to the database
	 * @return Return true if the record was saved, false if it was not
	 */
	@Override
	public boolean saveRecord()	{
		boolean bSaved = false;
		ContentValues values = new ContentValues();
		
		if(m_editSymbol.getText().toString().length() <= 0 || m_bReadOnly)
			// If the symbol is empty or the record is read only we can not save
			return false;

		// The currency symbol
		values.put("name", m_editSymbol.getText().toString());

		// Decimal places for the currency
		values.put("digits", Integer.parseInt((String)m_spinnerDigits.getSelectedItem()));

		// An id of 0 or more came from ACTION_EDIT and is updated, while -1 inserts a new row;
		// true is returned either way.
		if(m_lRecordID >= 0)
			App.DB.updateExpenseCurrency(m_lRecordID, values);
		else
		{
			// Insert the record
			App.DB.insertExpenseCurrency(values);
		}
		
		bSaved = true;
		return bSaved;
	}// saveRecord()
		
	/** Load a record from the database for editing
	 */
	@Override
	protected void loadRecord() {
		boolean bLoaded = false;

		if(m_lRecordID >= 0)
		{
			Cursor cursor = App.DB.getExpenseCurrency(m_lRecordID);
			if(cursor != null)
			{
				// Columns are read by position: 1 the symbol, 2 the digit count, 3 the read-only
				// flag.
				if(cursor.moveToFirst())
				{
					m_editSymbol.setText(cursor.getString(1));
					m_spinnerDigits.setSelection(cursor.getInt(2));
					m_bReadOnly = cursor.getInt(3) == 1;
					bLoaded = true;
				}
				cursor.close();
				
				// A missing row or null cursor falls back to 2 digits like a new record, and the
				// form stays editable.
				if(!bLoaded)
					m_spinnerDigits.setSelection(2); // DEFAULT
			} else
				m_spinnerDigits.setSelection(2); // DEFAULT
		} else // ADDING
			m_spinnerDigits.setSelection(2); // DEFAULT
		
		updateExample();
		
		// Inputs are disabled after their values are set, so a read-only record still shows its
		// data.
		m_editSymbol.setEnabled(!m_bReadOnly);
		m_spinnerDigits.setEnabled(!m_bReadOnly);
	}// loadRecord()
		
	@Override
	protected void onCancel() {
		m_iResultCode = Activity.RESULT_CANCELED;
		
    	finish();
	}//onCancel()

	/**
	 * The sample amount is 10 to the power digits + 1, at least 100: 0 digits gives 10, raised to
	 * 100, and 2 digits gives 1000. A symbol equal to the localized Other string, ignoring case,
	 * is shown on its own without formatting.
	 */
	protected void updateExample() {
		String symbol       = m_editSymbol.getText().toString();
		int    iDigits      = Integer.parseInt((String)m_spinnerDigits.getSelectedItem());
		long   lExampleTest = (long)Math.pow(10, iDigits+1);
		if(lExampleTest < 100)
			lExampleTest = 100;
		
		String currency;
		if(symbol != null && symbol.equalsIgnoreCase(getString(R.string.Other)))
			currency = symbol;
		else
			currency = Expenses.getFormattedCurrency(symbol, iDigits, lExampleTest);
		m_textExample.setText(currency);
	}//updateExample()
	
	/**
	 * Read-only records lose delete, cancel and save; the font size item is hidden for every
	 * record.
	 */
	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
		super.adjustContextMenu(menu, menuInfo);

		MenuItem item = menu.findItem(R.id.item_menu_delete);
		if(item != null) {
			if(m_bReadOnly)
				item.setVisible(false);
			else
				item.setVisible(true);
		}
		
		if(m_bReadOnly) {
			item = menu.findItem(R.id.item_menu_cancel);
			if(item != null)
				item.setVisible(false);

			item = menu.findItem(R.id.item_menu_save);
			if(item != null)
				item.setVisible(false);
		}

		item = menu.findItem(R.id.item_menu_fontsize);
		if(item != null)
			item.setVisible(false);
	}//adjustContextMenu()
	
	@Override
	protected void onDelete() {
    	// The result is RESULT_CANCELED whether or not a row was deleted; new or read-only records
    	// close without touching the database.
    	if(m_lRecordID >= 0 && !m_bReadOnly)
			App.DB.deleteExpenseCurrency(m_lRecordID);
	
    	m_iResultCode = Activity.RESULT_CANCELED;
    	
    	finish();
	}//onDelete()
	
	  @Override
	  public long getAddDate() {
		  return 0;
	  }//getAddDate()
	  

}//ExpenseCurrencyEdit{}
