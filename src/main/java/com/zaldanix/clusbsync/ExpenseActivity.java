/*
 * Runs the screen that edits a single expense record or an expense template, moving values between
 * database cursors, the form's widgets and a ContentValues map. onCreate picks the record id from
 * the intent action, and initializeView builds the widgets and spinners. onResume then calls
 * loadRecord, which turns a stored expense, a template or an expense-derived template into a
 * cursor for cursorToUI, or calls cursorToUI with null to set new-record defaults. saveRecord
 * reads the form back through recordToContentValues and inserts or updates either the expense or
 * the template. m_calDate holds the chosen UTC date, shared by the has-date checkbox, the date
 * dialog, saved state and the save path, and amounts are kept as whole numbers scaled by the
 * selected currency's digit count.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.ClSqlDatabase.ExpenseCurrencyInfo;
import com.zaldanix.clusbsync.LocationPickerDialog.LocationInfo;
import com.zaldanix.clusbsync.Utility.SpinnerItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Uses m_lRecordID, m_bIsTemplate, m_lTemplateFromID, the category and link helpers and the result
 * codes without declaring them here, and overrides the load, save, delete and cancel hooks with
 * the expense-specific fields below.
 */
public class ExpenseActivity extends BaseEditActivity
{
	private static final String TAG = "ExpenseActivity";

	private ButtonSpinner	m_spType 		= null;
	private EditText		m_textAmount	= null;
	private ButtonSpinner   m_spTip  		= null;
	private Button   		m_buttonTip  	= null;
	private ButtonSpinner	m_spCurrency 	= null;
	private AutoCompleteTextView	m_textVendor 	= null;
	private CheckBox		m_checkHasDate  = null;
	private Button			m_buttonDate 	= null;
	
	/**
	 * Chosen date in UTC. Null means no date has been picked yet; getDateTime still returns 0
	 * unless the has-date box is also checked.
	 */
	protected Calendar		 m_calDate 	  	= null;
	private EditText		 m_textLocation = null;
	private ButtonSpinner 	 m_spMethod  	= null;

	private CheckBox		m_checkPrivate 	= null;
	private EditText		m_textNote 	   	= null;

	/**
	 * Set by loadRecord while it fills the form, so the has-date checkbox listener and the tip
	 * spinner listener ignore changes made by code rather than by the user.
	 */
	boolean m_bLoading = false;
	
	/**
	 * Dialog id passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	public static final int START_DATE_DIALOG_ID = 99;	
	
	/**
	 * Full location details written back by recordToContentValues, so parts with no widget of
	 * their own survive a save; only Name is kept in step with the text field, in getLocationInfo.
	 */
	private LocationInfo    m_cLocation   = new LocationInfo();
	
	/**
	 * Currency id to info map. Its Digits value sets how many decimal places a stored amount is
	 * scaled by; the map stays null if the database is not open when the view is built.
	 */
	protected HashMap<Long, ExpenseCurrencyInfo> m_hashCurrencyInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        m_bUseSideMenu = false;
        
        Intent intent = getIntent();
        String  action = intent.getAction();
        // ACTION_EDIT loads an existing record, ACTION_INSERT starts a new one with id -1, and any
        // other action sets -2 and finishes at once without building the view.
        if ( action != null && Intent.ACTION_EDIT.equals(action) ) 
        {
            // Requested to edit: set that state, and the data being edited.
            Uri uri = intent.getData();
            if ( uri != null )
            {
            	// The record id is the last path segment of the data URI; with no URI the id is
            	// left unchanged.
            	m_lRecordID = Long.parseLong(uri.getLastPathSegment()); 
            }
        } 
        else if ( action != null && Intent.ACTION_INSERT.equals(action) ) 
        {
            // Requested to insert: set that state, and the data being edited.
            m_lRecordID = -1; 
        }
        else
        {
        	m_lRecordID = -2;
            // Whoops, unknown action!  Bail.
        	Log.e(TAG, "Unknown action, exiting");
            finish();
            return;
        }

        // Skip reloading the record when the activity is being restored
        if ( savedInstanceState != null )
        	m_iResultCode = RESULT_SAVED_INSTANCE;
        
        // Must run before initializeView, because Android only accepts window features before
        // setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initializeView();
	}
	
	@Override
	protected void initializeView()
	{
		super.initializeView();

        // fill the spinners
        ArrayList<SpinnerItem> list = new ArrayList<SpinnerItem>();
        Cursor cursor = null;
        // When isTabletSubScreen is true, this method sets no content view and adds no title bar;
        // the views are looked up as they already are.
        if ( isTabletSubScreen() == false )
        {
	        if ( App.useNewInterface(getContext()) )
			     setContentView(R.layout.expense_edit_newinterface);
			else setContentView(R.layout.expense);
	        
	        showTemplateViews(m_bIsTemplate);
        }
        
    	m_iViewParentID = R.id.LinearLayout01;      	
        
        if ( isTabletSubScreen() == false )
        	TitleBarHelper.addTitleBar(this, (LinearLayout)this.findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_EXPENSES_EDIT);
        
    	if ( isSmallEditScreen() )
    	{
    		ViewGroup viewParent = (ViewGroup)findViewById(m_iViewParentID);
    		Utility.changeEditText(viewParent);
    	}
        
    	// Each spinner is filled the same way: column 0 of the cursor is the item id and column 1
    	// its label. A null cursor leaves the item array null when it is passed to fillSpinner.
    	m_spType = (ButtonSpinner)findViewById(R.id.expense_type_spinner);
	    cursor = App.DB.getExpenseTypes();
	    SpinnerItem[] typeItems = null;
	    if ( cursor != null )
	    {
	    	// One list is reused for all three spinners, so it is cleared before each fill;
	    	// toArray copies it out before the next clear.
	    	list.clear();
	        for ( boolean bMore = cursor.moveToFirst(); bMore; bMore = cursor.moveToNext() )
	        {
	        	SpinnerItem item = new SpinnerItem(cursor.getString(1), cursor.getLong(0));
	        	list.add(item);
	        }
	        cursor.close();
	        cursor = null;
	        typeItems = new SpinnerItem[list.size()];
	        list.toArray(typeItems);
	    }

    	m_spCurrency = (ButtonSpinner)findViewById(R.id.expense_currency_spinner);
	    cursor = App.DB.getExpenseCurrencies();
	    SpinnerItem[] currencyItems = null;
	    if ( cursor != null )
	    {
	    	list.clear();
	        for ( boolean bMore = cursor.moveToFirst(); bMore; bMore = cursor.moveToNext() )
	        {
	        	SpinnerItem item = new SpinnerItem(cursor.getString(1), cursor.getLong(0));
	        	list.add(item);
	        }
	        cursor.close();
	        cursor = null;
	        currencyItems = new SpinnerItem[list.size()];
	        list.toArray(currencyItems);
	    }

    	m_spMethod = (ButtonSpinner)findViewById(R.id.expense_method_spinner);
	    cursor = Expenses.getMethods();
	    SpinnerItem[] methodItems = null;
	    if ( cursor != null )
	    {
	    	list.clear();
	        for ( boolean bMore = cursor.moveToFirst(); bMore; bMore = cursor.moveToNext() )
	        {
	        	SpinnerItem item = new SpinnerItem(cursor.getString(1), cursor.getLong(0));
	        	list.add(item);
	        }
	        cursor.close();
	        cursor = null;
	        methodItems = new SpinnerItem[list.size()];
	        list.toArray(methodItems);
	    }
	    
        Utility.fillSpinner(m_spType,     getContext(), typeItems,     true,  isSmallEditScreen());
        Utility.fillSpinner(m_spCurrency, getContext(), currencyItems, false, isSmallEditScreen());
        Utility.fillSpinner(m_spMethod,   getContext(), methodItems,   true,  isSmallEditScreen());

	    // set the default currency
	    long lCurrencyID = App.getPrefLong("expenseDefaultCurrency", 0);
	    Utility.SetSpinnerItemLong(m_spCurrency, lCurrencyID);
	    
	    m_textAmount  = (EditText)findViewById(R.id.expense_amount);
	    m_textVendor  = (AutoCompleteTextView)findViewById(R.id.expense_vendor);
	    m_textLocation= (EditText)findViewById(R.id.expense_location);
	    m_textNote    = (EditText)findViewById(R.id.expense_note);
	    
	    m_checkPrivate = (CheckBox)findViewById(R.id.expense_private_checkbox);
	    
	    m_checkHasDate = (CheckBox)findViewById(R.id.expense_hasdate_checkbox);
	    m_buttonDate   = (Button)  findViewById(R.id.expense_date_button);		

		m_buttonDate.setOnClickListener(new View.OnClickListener() 
		    {
				public void onClick(View v)
				{
					showDialog(START_DATE_DIALOG_ID);
				}
		    });
		
 	    m_checkHasDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
	    {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean bChecked) 
			{
				// Only user toggles are handled. Checking with no date creates a current UTC date,
				// shows it and opens the picker unless state is being restored; checking with an
				// existing date reopens the picker through the date button; unchecking clears the
				// date through setDateTime(0).
				if ( m_bLoading == false )
				{
					if ( bChecked )
					{
						if ( m_calDate==null )
					    {
							 m_calDate = Calendar.getInstance( TimeZone.getTimeZone("UTC") );
							 updateStartDateTime();

							 if ( m_bRestoringState == false )
							 	showDialog(START_DATE_DIALOG_ID);
					    }
						else
						{
							m_buttonDate.performClick();
						}
					}
					else
					{
						setDateTime(0);
					}
				}
			}
		});
 	    
 	    // Kindle Fire needs fixed input filters
	    if ( App.isKindleFire() )
	    {
		 	// Accepts digits plus a sign and a decimal separator. The plain text input type is set
		 	// together with the filter.
		 	InputFilter[] iFilterAllow = new InputFilter[] { new DigitsKeyListener(true, true) };
		 	m_textAmount.setInputType(InputType.TYPE_CLASS_TEXT);
		 	m_textAmount.setFilters(iFilterAllow);
	    }
	    
	    if ( App.DB != null )
	        m_hashCurrencyInfo = App.DB.getExpenseCurrencyInfoMap();
	    
	    // Both the tip listener and getAmountField look up the currency map filled just above.
	    initTipCalculator();

		initializeCategories   (R.id.expense_category_entries, R.id.button_category_add, false);
		initializeLinking (R.id.expense_linkinginfo_links, R.id.button_link_add, false);
	    
	    Utility.fixLargeEditText((EditText)findViewById(R.id.expense_note));
	    
	    setupLocationField(m_textLocation, (ImageView)findViewById(R.id.imageLocationPickerSearch), 1);
	    
	    updateAllFonts((LinearLayout)this.findViewById(R.id.LinearLayout01));
	    updateCardTheme((LinearLayout)this.findViewById(R.id.LinearLayout01), m_iThemeID);
	    
        registerForContextMenu(findViewById(m_iContextViewID));
        initContextMenu();
        
		// Posted to the handler rather than run now, so the focus and caret move happen after
		// initializeView returns; the caret is placed at the end of the existing note text.
		if ( m_focusField==FOCUS_NOTE )
	        m_handler.post( new Runnable() 
	            {
					public void run() 
					{
	   	               	EditText editView = m_textNote;
	    				int startTextPos = editView.getText().toString().length();
	    				editView.requestFocus();
	    				editView.setSelection(startTextPos);
					}
	            });
		
        // Setup autocomplete on the vendor field
		if ( App.getPrefLong("autoComplete", 1) == 1 )
			setupAutocomplete((AutoCompleteTextView)findViewById(R.id.expense_vendor), AUTOCOMPLETE_FIELDID_VENDOR_EXPENSE);
		
	    // Attachments
	    AttachmentListControl ctlAttachments = (AttachmentListControl)findViewById(R.id.attachmentListControl);
	    // The theme is set before initializeAttachmentListControl so the control is built with it.
	    ctlAttachments.setThemeID(m_iThemeID);
	    initializeAttachmentListControl(ctlAttachments);
	    updateNoteFontSize(m_textNote);
	}
	
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	// The base class creates dialogs for other ids; only the date picker id replaces its
    	// result.
    	Dialog dialog = super.onCreateDialog(id);

        switch (id) 
        {
	        case START_DATE_DIALOG_ID:
			{
	        	if ( m_calDate==null )
	    	         m_calDate = Calendar.getInstance( TimeZone.getTimeZone("UTC") );
	        	if ( m_calDate != null )
	        	{
		        	ClxDateTimePickerDialog dateDialog = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
		        	dialog = dateDialog;
		        	// Interval passed to the picker, taken from the timePickerInterval preference,
		        	// with 5 when unset.
		        	dateDialog.setTimeInterval((int)App.getPrefLong("timePickerInterval", 5));
		        	dateDialog.setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener() 
				    {
		        		// Only the start time is used; the end time and the all-day flag are
		        		// ignored. The button text and the checkbox are then refreshed from the
		        		// new value.
		        		public void onDateTimeSelected(long lStartDateTime, long lEndDateTime, boolean bAllDay) 
		        	   	{
		        	   		m_calDate.setTimeInMillis(lStartDateTime);
		        	   		updateStartDateTime();
		        	   	}
				    });
	        	}
	            break;
			}
        }
		
    	return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
    	super.onPrepareDialog(id, dialog);
    	
        switch (id) 
        {
	        case START_DATE_DIALOG_ID:
	        {
	        	// Runs every time the dialog is shown, so it opens on the current m_calDate; a
	        	// missing or zero date is replaced by the current UTC time first.
	        	if ( m_calDate==null || m_calDate.getTimeInMillis()==0 )
	        		m_calDate = Calendar.getInstance( TimeZone.getTimeZone("UTC") );
	
	        	ClxDateTimePickerDialog dateDialog = (ClxDateTimePickerDialog)dialog;
				long lStartDateTime = m_calDate.getTime().getTime();
				
				// Cleared before initialize, which receives only the start time.
				dateDialog.m_bIncludeAllday=false;
				dateDialog.initialize( lStartDateTime );
	            break;
	        }
		 }
    }

    @Override
    protected void onSaveInstanceState(Bundle saveState) 
    {
        super.onSaveInstanceState(saveState);
        
        if ( saveState != null )
        {
	    	// The date is saved only when one exists, while the record id is always saved, so a
	    	// restored screen writes back to the same row.
	    	if ( m_calDate!=null )
        		saveState.putLong("m_calDate", m_calDate.getTimeInMillis());
            
            saveState.putLong("mId", m_lRecordID);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) 
    {
    	super.onRestoreInstanceState(state);

        // Restore State from onSaveInstanceState().
        if ( state != null )
        {
        	// The restored date goes through setDateTime so the button text and checkbox match it;
        	// with no saved date the current widgets are left as they are.
        	if ( state.containsKey("m_calDate") == true )
        	{
	        	if ( m_calDate==null )
	   	        	m_calDate = Calendar.getInstance( TimeZone.getTimeZone("UTC") );
	        	
	        	m_calDate.setTimeInMillis( state.getLong("m_calDate") );
	        	
	        	setDateTime(m_calDate.getTimeInMillis());
        	}
            
            m_lRecordID = state.getLong("mId");
        }
    }    
    
	@Override
	protected void onResume()
	{
		super.onResume();
	
		// Reload the record unless restoring state or told to skip loading
        if ( m_iResultCode != RESULT_SAVED_INSTANCE && m_bSkipLoad != true )
            loadRecord();
        m_iResultCode = RESULT_OK;
        m_bSkipLoad = false;
	}	
	
	@Override
	protected void cursorToUI(Cursor c)
	{
		String sCategory = null;
		
	    // A cursor fills the form from a stored record; null sets new-record defaults from the
	    // intent extras and the preferences.
	    if ( c!=null )
	    {
	    	long lExpenseType = 0;
	        lExpenseType = c.getLong(Expenses.COL_TYPE);	   
	        int iSpinnerItem = 0;
	        int len          = 0;
	        len = m_spType.getCount();
	        // Spinners are matched by item id, not by position; if no item has the stored id the
	        // current selection is left unchanged.
	        for ( iSpinnerItem=0; iSpinnerItem<len; iSpinnerItem++ )
			{
			   SpinnerItem item = (SpinnerItem)m_spType.getItemAtPosition(iSpinnerItem);
			   if ( item.m_lId == lExpenseType )
			   {
				   m_spType.setSelection(iSpinnerItem);
				   break;
			   }
			}
	    	
	    	long lCurrencyID = 0;
	    	lCurrencyID = c.getLong(Expenses.COL_CURRENCY);
	        len = m_spCurrency.getCount();
	        for ( iSpinnerItem=0; iSpinnerItem<len; iSpinnerItem++ )
			{
			   SpinnerItem item = (SpinnerItem)m_spCurrency.getItemAtPosition(iSpinnerItem);
			   if ( item.m_lId == lCurrencyID )
			   {
				   m_spCurrency.setSelection(iSpinnerItem);
				   break;
			   }
			}
	    	
	    	// Stored amounts are whole numbers scaled by the currency's Digits, so 1250 with 2
	    	// digits goes through getFormattedCurrency, while a currency missing from the map
	    	// shows the raw text 1250.
	    	long lAmount = 0;
	    	lAmount  = c.getLong(Expenses.COL_AMOUNT);

	    	ExpenseCurrencyInfo currencyInfo = m_hashCurrencyInfo.get(lCurrencyID);
	    	if ( m_textAmount != null )
	    	{
		    	if ( currencyInfo != null )
		    		m_textAmount.setText(Expenses.getFormattedCurrency(null, currencyInfo.Digits, lAmount), TextView.BufferType.EDITABLE);
		    	else
		    		m_textAmount.setText(Long.toString(lAmount), TextView.BufferType.EDITABLE);
	    	}
	    	
	    	if ( m_textLocation != null )
	    		m_textLocation.setText(c.getString(Expenses.COL_LOCATION), TextView.BufferType.EDITABLE);
	    		
	    	if ( m_textNote!= null )
	    	{
	    		removeLengthFilter(m_textNote);
	    		m_textNote.setText(c.getString(Expenses.COL_NOTE), TextView.BufferType.EDITABLE);
	    	}
	        
	        // Try the multicategory first then the old normal category
	        sCategory =c.getString(Expenses.COL_MULTICATEGORY);
	        if ( sCategory==null || sCategory.length()==0 )
		    	sCategory = c.getString(Expenses.COL_CATEGORY);
	        
	        m_textVendor.setText(c.getString(Expenses.COL_VENDOR), TextView.BufferType.EDITABLE);
	        
	        long lExpensePayment = 0;
	        lExpensePayment = c.getLong(Expenses.COL_PAYMENT);
	        len = m_spMethod.getCount();
	        for ( iSpinnerItem=0; iSpinnerItem<len; iSpinnerItem++ )
			{
			   SpinnerItem item = (SpinnerItem)m_spMethod.getItemAtPosition(iSpinnerItem);
			   if ( item.m_lId == lExpensePayment )
			   {
				   m_spMethod.setSelection(iSpinnerItem);
				   break;
			   }
			}
	        
	        // A stored datetime of 0 means no date, so setDateTime leaves the checkbox unchecked.
	        long lTime = c.getLong(Expenses.COL_DATETIME);
	        setDateTime(lTime);

	        long lPrivate = 0;
	    	lPrivate  = c.getLong(Expenses.COL_PRIVATE);
	    	// Any positive private value checks the box; recordToContentValues writes it back as 1
	    	// or 0.
	    	m_checkPrivate.setChecked(lPrivate>0);

	    	addLinks(c.getString(Expenses.COL_MULTICONTACTIDS), c.getString(Expenses.COL_MULTICONTACTNAMES));
	    	
	    	// Add location info
	    	m_dLocationLongitude  = c.getDouble(Expenses.COL_LOCATION_LONGITUDE);
	    	m_dLocationLatitude   = c.getDouble(Expenses.COL_LOCATION_LATITUDE);
	    	

	    	// Kept in m_cLocation so that recordToContentValues can write every location part
	    	// back, including those with no widget of their own.
	    	m_cLocation.Name      = c.getString(Expenses.COL_LOCATION);
	    	m_cLocation.Latitude  = c.getDouble(Expenses.COL_LOCATION_LATITUDE);
	    	m_cLocation.Longitude = c.getDouble(Expenses.COL_LOCATION_LONGITUDE);
	    	m_cLocation.Company   = c.getString(Expenses.COL_LOCATION_COMPANY);
	    	m_cLocation.Street    = c.getString(Expenses.COL_LOCATION_STREET);
	    	m_cLocation.City      = c.getString(Expenses.COL_LOCATION_CITY);
	    	m_cLocation.State     = c.getString(Expenses.COL_LOCATION_STATE);
	    	m_cLocation.Zip 	  = c.getString(Expenses.COL_LOCATION_ZIP);
	    	m_cLocation.Country	  = c.getString(Expenses.COL_LOCATION_COUNTRY);
	    	m_cLocation.MapFile	  = c.getString(Expenses.COL_LOCATION_MAPFILE);
	    	m_cLocation.MapFileOther = c.getString(Expenses.COL_LOCATION_MAPFILE_OTHER);
	    	
			// Fill the attachment list
		    AttachmentListControl ctlAttachments = (AttachmentListControl)findViewById(R.id.attachmentListControl);
		    ctlAttachments.clearAttachments();
		    // Attachments are looked up by record type 6 and this expense's id. The list is
		    // cleared first so a reload does not add the same entries twice.
		    ctlAttachments.addAttachments(App.DB.getAttachmentInfos(6, c.getLong(Expenses.COL_ID)));
		    updateAllFonts(ctlAttachments);
	    }
	    else
	    {
	    	Intent intent = getIntent();
	    	
	    	// Runs before m_calDate is set to null below; it unchecks the box and shows the
	    	// not-set text.
	    	setDateTime(0);
	    	
	    	// The category comes from the extraCategory extra, then from the
	    	// defaultCategoryExpense preference, and a value of "-" means no category. On a tablet
	    	// sub-screen the intent extras are not read.
	    	if ( isTabletSubScreen() == false && intent != null )
	    		sCategory = intent.getStringExtra("extraCategory");
			if ( sCategory == null || sCategory.length() == 0 )
	       		sCategory = App.getPrefStr("defaultCategoryExpense", "");
			if ( sCategory == null || sCategory.equalsIgnoreCase("-") )
				sCategory = "";
			
			if ( isTabletSubScreen() == false && intent != null )
				addLinks(intent.getStringExtra("extraMultiContactIds"), intent.getStringExtra("extraMultiContactNames"));

			// Default to "Cash" as the payment method
			int iPaymentMethodDefault = 1;
			Cursor cursorTmp = null;
			cursorTmp = Expenses.getMethods("name=?", 
					  									  new String[] { getString(R.string.Cash) },
					                                      null);
			if ( cursorTmp != null )
			{
				if ( cursorTmp.moveToFirst() )
				{
					long len = 0;
					int   iSpinnerItem = 0;
					long lMethodID = cursorTmp.getLong(0);
			        len = m_spMethod.getCount();
			        for ( iSpinnerItem=0; iSpinnerItem<len; iSpinnerItem++ )
					{
					   SpinnerItem item = (SpinnerItem)m_spMethod.getItemAtPosition(iSpinnerItem);
					   if ( item.m_lId == lMethodID )
					   {
						   iPaymentMethodDefault = iSpinnerItem;
						   break;
					   }
					}
				}
				
				cursorTmp.close();
				cursorTmp = null;
			}

			m_spType.setSelection(0);
	    	m_spMethod.setSelection(iPaymentMethodDefault);
	    	// Cleared after setDateTime, so a new record starts with no date and the checkbox
	    	// listener creates one only when the user asks for it.
	    	m_calDate = null;
	    	
	    	if ( intent != null )
	    	{
		    	if ( intent.getBooleanExtra("extraPrivate", false) == true )
		    		m_checkPrivate.setChecked(true);
		    	
				if ( intent.hasExtra("extraNote") )
					m_textNote.setText(intent.getStringExtra("extraNote"));
	    	}
	    }
		// Reached on both paths, so the category view is set for existing and new records alike;
		// sCategory is empty for a new record with no default.
		updateCategory(sCategory);
	}

	@Override
	protected void loadRecord()
    {
		super.loadRecord();
		
		m_bLoading = true;
		
		// Only ids above 0 are read from the database; -1 for insert, and also 0, go to
		// cursorToUI(null) for defaults.
		if ( m_lRecordID > 0 && App.DB != null )
		{
			Cursor c = null;
			Cursor cTemplate = null;
			if ( m_bIsTemplate )
			{
				// A template not derived from an expense is read from the template table and
				// converted to an expense-shaped cursor.
				if ( m_lTemplateFromID == 0 )
				{
					cTemplate = App.DB.getTemplate(m_lRecordID);
					if ( cTemplate!=null && cTemplate.moveToFirst()==true )
					{
						c = App.DB.templateToExpense(cTemplate);
					}
				}
				else
				{
					// With m_lTemplateFromID set, m_lRecordID is the source expense. Its row
					// becomes template values, whose data JSON is unpacked and turned into a
					// cursor with this record type's fields, so cursorToUI can read it like an
					// expense.
					Cursor cRec = App.DB.getExpense(m_lRecordID);
					if ( cRec != null )
					{
						ContentValues cv = null; // Create a content values object from an expense
						if ( cRec.moveToFirst() )
						{
							cv = App.DB.expenseToTemplate(ClSqlDatabase.cursorToContentValues(cRec));
						
							cv = ClSqlDatabase.JSONtoContentValues(cv.getAsString("data"));
							c = ClSqlDatabase.contentValuesToCursor(ClSqlDatabase.getFields(getRecordType()), cv);
						}
						
						cRec.close();
					}
				}
			}
			else
			{
				c = App.DB.getExpense(m_lRecordID);
			}
	
		    if ( c != null )
			{
		    	if ( c.moveToFirst() )
		    		cursorToUI(c);
				
				// The data cursor is closed here, but cTemplate stays open until its column 1 has
				// been read as the template name.
				c.close();
		    	
		    	if ( m_bIsTemplate == true && cTemplate != null )
				{
		    		// Set the template name
					EditText et = (EditText)findViewById(R.id.editTextTemplateName);
	    			et.setText(cTemplate.getString(1));						
				}
			}
			
		    if ( cTemplate != null )
		    	cTemplate.close();
		}
		else
		{
			cursorToUI(null);
		}
		
		m_bLoading = false;
		
		if ( m_lRecordID > 0 )
			Log.d(TAG, "loadRecord() " + m_textVendor.getText());
		else
			Log.d(TAG, "loadRecord() [new record]");
	}
	
    private void setDateTime(long lDateTime)
    {
    	// A date above 0 is stored in m_calDate, created in UTC if needed, and shown. Otherwise
    	// the box is unchecked and the not-set text is shown; an existing m_calDate is still
    	// overwritten, even with 0, so getDateTime depends on the unchecked box to return 0.
    	if ( m_calDate==null )
    	{
    		if ( lDateTime > 0 )
    		{
	    	    m_calDate = Calendar.getInstance( TimeZone.getTimeZone("UTC") );
	            m_calDate.setTimeInMillis(lDateTime);
    		}
    	}
    	else
    	{
            m_calDate.setTimeInMillis(lDateTime);
    	}
        
		// Set the date
   		if ( lDateTime > 0 )
   		{
			m_checkHasDate.setChecked(true);
			updateStartDateTime();
   		}
   		else
   		{
   			m_checkHasDate.setChecked(false);

   			m_buttonDate.setText(R.string.not_set);
   		}
    }
    
    private long getDateTime()
    {
    	long lReturn = 0;
    	
    	// Returns 0 unless a date exists and the box is checked. The seconds and milliseconds are
    	// cleared on m_calDate itself, so 10:15:42.300 is both saved and kept on screen as
    	// 10:15:00.000.
    	if ( m_calDate!=null && m_checkHasDate.isChecked() )
    	{
	    	m_calDate.set(Calendar.SECOND, 0); // Set this to 0 so it does not get saved in the database.
	    	m_calDate.set(Calendar.MILLISECOND, 0);	// We need to remove unnecessary milliseconds too
	    	lReturn = m_calDate.getTimeInMillis();
    	}

    	Log.d(TAG, "getDateTime() returning " + lReturn);
    	return lReturn;
    }
	
	@Override
	protected ContentValues recordToContentValues()
	{
	    ContentValues map = new ContentValues();
	    
	    // An exception stops the filling; it is logged, and the map holding the keys put so far is
	    // returned.
	    try
	    {
			// Each spinner supplies its selected item's id; for the type its label is stored as
			// well.
			map.put("type", ((SpinnerItem)m_spType.getSelectedItem()).m_lId);
			map.put("typeString", ((SpinnerItem)m_spType.getSelectedItem()).m_sName);
			
			long lCurrency = ((SpinnerItem)m_spCurrency.getSelectedItem()).m_lId;
			long lAmount = getAmountField();
			
			map.put("currency", lCurrency);
			map.put("amount", lAmount);
			map.put("vendor", m_textVendor.getText().toString());
			map.put("payment", ((SpinnerItem)m_spMethod.getSelectedItem()).m_lId);
			map.put("location", m_textLocation.getText().toString());
			map.put("datetime", getDateTime());
			
			int iPrivate = 0;
			if ( m_checkPrivate.isChecked() )
				iPrivate = 1;
			map.put("private", iPrivate);
			
			map.put("note", m_textNote.getText().toString());
	    
			// Add the current milliseconds similar to the way the sync saves this field
			map.put("modifiedHH", System.currentTimeMillis());
			
			// clxcategory holds the first selected category and multiCategory the whole normalized
			// list, matching cursorToUI, which prefers multiCategory and falls back to the single
			// category.
			map.put("clxcategory", CL_Tables.Categories.getFirstCategory(m_sCategories));
			map.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(m_sCategories));
			map.put("multiContactIds", getLinkIds());
			map.put("multiContactNames", getLinkNames());
			
			map.put("locLong", m_dLocationLongitude);
			map.put("locLat",  m_dLocationLatitude);
			map.put("locLat",  m_cLocation.Latitude);
			map.put("locLong", m_cLocation.Longitude);
			map.put("locCompany", m_cLocation.Company);
			map.put("locStreet",  m_cLocation.Street);
			map.put("locCity",    m_cLocation.City);
			map.put("locState",   m_cLocation.State);
			map.put("locZip", 	 m_cLocation.Zip);
			map.put("locCountry", m_cLocation.Country);
			map.put("locMapFile", m_cLocation.MapFile);
			map.put("locMapFileOther", m_cLocation.MapFileOther);
			map.put("locMapType", m_cLocation.MapType);
			
	    }
	    catch (Exception e)
	    {
	    	Log.e(TAG, "recordToContentValues()", e);
	    }
	    
	    return( map );
	}

	@Override
	public boolean saveRecord()
	{
		super.saveRecord();
		if ( App.DB == null )
			return(false);
		
		try
		{
			long lCurrency = 0;
			boolean bSave = false;
			
		    ContentValues map = recordToContentValues();
		    lCurrency = map.getAsLong("currency");
		    
		    // An empty amount field means a new expense is not inserted; edits of an existing
		    // expense are saved whether or not the field is empty.
		    if ( m_textAmount.getText().toString().length() > 0 )
		    	bSave = true;
		    
		    if ( m_bIsTemplate == true )
			{
	    		ContentValues cv = App.DB.expenseToTemplate(map);
	    		
	    		EditText et = (EditText)findViewById(R.id.editTextTemplateName);
    			cv.put("name", et.getText().toString());						
	    		cv.put("modifiedHH", System.currentTimeMillis());
	    		
	    		// A template is written if it has an amount or a name. An existing template (id
	    		// above 0 and not derived from an expense) is updated; otherwise a new row is
	    		// inserted and its id kept.
	    		if ( bSave==true || cv.getAsString("name").length() > 0 )
	    		{
		    		if ( m_lRecordID > 0 && m_lTemplateFromID == 0 )
					{
						App.DB.updateTemplate(m_lRecordID, cv);
					}
					else
					{
						m_lRecordID = App.DB.insertTemplate(cv);
					}
	    		}
			}
			else
			{
				AttachmentListControl ctlAttachments = (AttachmentListControl)findViewById(R.id.attachmentListControl);
				
				if ( m_lRecordID > 0 )
				{
					// Attachments are synced first, so a change in them forces the update even
					// when the expense fields themselves are unchanged.
					boolean bChangedAttachments = App.DB.updateAttachmentsForRecord(6, m_lRecordID, ctlAttachments.getAttachments());

					// Save the expense
					if ( App.DB.isExpenseChanged(map, m_lRecordID) || bChangedAttachments )
					{
				    	Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
						App.DB.updateExpense(m_lRecordID, map);
					    updateLinkedContactsHasHistory();
						onUserChangedRecord(6, m_lRecordID);
					}
				}
				else
				{
					if ( bSave == true )
					{
				    	Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
						// The new row id must exist before attachments can be stored against it,
						// so they are written after the insert.
						m_lRecordID = App.DB.insertExpense(map);
						updateLinkedContactsHasHistory();
						App.DB.updateAttachmentsForRecord(6, m_lRecordID, ctlAttachments.getAttachments());
						onUserAddedRecord(6, m_lRecordID);
					}
					else
					{
						// -1 keeps the default-currency preference from changing when nothing was
						// saved.
						lCurrency = -1;
					}
				}
			}
			
			// The currency just used becomes the default that initializeView selects for the next
			// expense; template saves update it too.
			if ( lCurrency >= 0 )
				App.setPrefLong("expenseDefaultCurrency", lCurrency);
		}
		catch (Exception e)
		{
			Log.e(TAG, "saveExpense failed", e);
			return(false);
		}

		// Returns true whether or not a row was written, unless an exception was logged.
		return(true);
	}

	@Override
	public long getAddDate()
	{
		return(0);
	}
	
	@Override
	public void onCancel()
	{
		try
		{
			// Make sure to delete any temporary attachments created
			m_iResultCode = RESULT_CANCELED;
			AttachmentListControl ctlAttachments = (AttachmentListControl)findViewById(R.id.attachmentListControl);
			ctlAttachments.deleteTemporaryAttachments();

			finish();
		}
		catch (Exception e)
		{
			Log.e(TAG, "onCancel failed", e);
		}
	}
	
	@Override
	protected void onDelete()
	{
		try
		{
			// A record id of -1 (new record) deletes nothing, but the activity still finishes with
			// result code RESULT_DELETED.
			if ( m_lRecordID >= 0 && 
				 App.DB != null )
			{
				// When m_lTemplateFromID is set, m_lRecordID names the source expense, so no
				// template row is deleted.
				if ( m_bIsTemplate == true )
				{
					if ( m_lTemplateFromID == 0 )
						App.DB.deleteTemplate(m_lRecordID);
				}
				else
				{
					// Deleting an expense also notifies onUserDeletedRecord with record type 6,
					// the same type used when saving.
					App.DB.deleteExpense(m_lRecordID);
					onUserDeletedRecord(6, m_lRecordID);
				}
			}

			m_iResultCode = RESULT_DELETED;
			finish();
		}
		catch (Exception e)
		{
			Log.e(TAG, "onDelete failed", e);
		}
	}
	
    @Override
	protected int getRecordType()
	{
		// The same 6 is passed for attachments and change notifications throughout this class.
		return(6);
	}        

    @Override
    protected boolean useCardTheme()
    {
    	// Card theming follows the same new-interface check that picks the layout in
    	// initializeView.
    	if ( App.useNewInterface(getContext()) )
    		return(true);
        return(false);
    }

    private void updateStartDateTime()
    {
    	ClxSimpleDateFormat sdfDate = ClxSimpleDateFormat.getDateFormat(getContext());
    	ClxSimpleDateFormat sdfTime = ClxSimpleDateFormat.getTimeFormat(getContext());
    	 	
    	// Creates a current UTC date if none exists, so the button never shows an empty value.
    	if ( m_calDate == null )
    		m_calDate = Calendar.getInstance( TimeZone.getTimeZone("UTC") );
    	
    	// Date and time are formatted with the app's date and time formats and joined by a space.
    	String sDateTime = sdfDate.format(m_calDate.getTime()) + " " + sdfTime.format(m_calDate.getTime());
        m_buttonDate.setText(sDateTime);
        
		// Keeps the box in step with a shown date; Android fires the change listener only if the
		// box was unchecked before.
		m_checkHasDate.setChecked(true);

        Log.d(TAG, "updateStartDateTime() setting date string as " + sDateTime);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);

	    if ( requestCode == ACTIVITY_CONTACTPICKER )
	    {
	    	// A picked contact fills the location only when the field is empty and the picker
	    	// returned RESULT_OK.
	    	int iLocationLen = m_textLocation.getText().toString().length();
	        // Make sure the request was successful
	        if ( resultCode == RESULT_OK && iLocationLen==0)
	        {
	            long lContactId = data.getLongExtra("extraContactID", 0);
	            Cursor c = null;
	            
	            if ( App.DB != null )
	            	c = App.DB.getContact(lContactId);
	            
	            if ( c != null )
				{
			    	if ( c.moveToFirst() )
			    	{
			        	// Address parts are read by fixed column index. The text is set only when
			        	// the city is non-empty, as "Lyon, ARA, 69001 France" for city Lyon, state
			        	// ARA, zip 69001 and country France.
			        	String sCity  = c.getString(71);
			        	String sState = c.getString(53);
			        	String sZip   = c.getString(68);
			        	String sCountry = c.getString(74);
			        	
			        	if ( sCity!=null && sCity.length() > 0 )
			        		m_textLocation.setText(sCity + ", " + sState + ", " + sZip + " " + sCountry);
			    	}
			    	
			    	c.close();
				}
	        }
	    }
	}
    
    protected long getAmountField()
    {
    	String sAmount = null;
    	sAmount = m_textAmount.getText().toString();
    	long lCurrency = 0;
    	lCurrency = ((SpinnerItem)m_spCurrency.getSelectedItem()).m_lId;
    	
    	ExpenseCurrencyInfo currencyInfo = m_hashCurrencyInfo.get(lCurrency);
		sAmount = sAmount.replace(',', '.'); // Replace the comma for decimal places since we don't know about international settings
		
		// Avoid exceptions
		double dAmount = 0;
		if ( sAmount != null && sAmount.length() > 0 )
		{
			// Text that is not a number, such as a lone "-" or ".", counts as 0
			try { dAmount = Double.parseDouble(sAmount); }
			catch (NumberFormatException e) {}
		}
		
		// Scales by 10 to the power Digits and rounds: "12,5" with 2 digits becomes 12.5, then
		// 1250.0, and 1250 is returned; with 0 digits "12,5" returns 13.
		if ( currencyInfo.Digits > 0 )
			dAmount = dAmount * Math.pow(10, currencyInfo.Digits);
		
    	return(Math.round(dAmount));
    }
    
    /*******************************************************************************************************
     * initTipCalculator() will fill the tip percentage spinner and apply the selected tip to the amount
     */
    protected void initTipCalculator()
    {
    	m_spTip = (ButtonSpinner)findViewById(R.id.expense_tip_spinner);
    	
        // Each item's id is its percentage, which the listener uses directly; None has id 0.
        SpinnerItem[] tipItems = 
        {
            new SpinnerItem(getContext().getString(R.string.None), 0),
            new SpinnerItem("5%", 5),
            new SpinnerItem("10%", 10),
            new SpinnerItem("15%", 15),
            new SpinnerItem("20%", 20)
        };
    	
        Utility.fillSpinner(m_spTip, getContext(), tipItems, false, isSmallEditScreen());

		m_buttonTip    = (Button)findViewById(R.id.expense_tip_button);
		// The separate tip button only opens the tip spinner.
		m_buttonTip.setOnClickListener(new View.OnClickListener() 
		    {
				public void onClick(View v)
				{
					m_spTip.performClick();
				}
		    });
	    
    	m_spTip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		    {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
				{
					if ( m_bLoading == false )
					{
				    	SpinnerItem item = (SpinnerItem)m_spTip.getSelectedItem();
				    	long lTip = item.m_lId;
				    	long lCurrency = 0;
				    	lCurrency  = ((SpinnerItem)m_spCurrency.getSelectedItem()).m_lId;
				    	
				    	ExpenseCurrencyInfo currencyInfo = m_hashCurrencyInfo.get(lCurrency);
				    	
				    	if ( lTip == 0 )
				    		return; // Nothing to do

				    	// The new amount is the stored amount times (1 + tip/100), truncated to a
				    	// whole unit. For example, 1250 at 15% gives about 1437.5, so 1437 is kept
				    	// and shown with the currency's digits.
				    	double dVal = (lTip / (double)100) + 1;
				    	dVal *= getAmountField();
				    	long lNewAmount = (long)dVal;
				    	String sNewAmount = Expenses.getFormattedCurrency(null, currencyInfo.Digits, lNewAmount);
			    		
			    		m_textAmount.setText(sNewAmount);
	    				// Resetting to None lets the same percentage be chosen again; the
	    				// selection event this causes has id 0 and returns early.
	    				m_spTip.setSelection(0);
					}
				}
		
				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
		
		    });

    }	
    
    @Override
    public void onLocationResult(int iID, boolean bSuccess, final LocationInfo pNewLocation)
    {
    	// Only a successful result replaces the location; a failed one leaves the text field and
    	// m_cLocation unchanged.
    	if ( bSuccess == true )
    	{
	        m_cLocation = pNewLocation; // Update all the other fields
	        m_textLocation.setText(m_cLocation.getLocationText());
    	}
    }

    @Override
    protected LocationInfo getLocationInfo(int iID)
    {
    	// Copies the typed text into Name before handing out the shared m_cLocation, so callers
    	// see the text as typed rather than the last loaded name.
    	if ( m_cLocation != null && m_textLocation != null )
    		m_cLocation.Name = m_textLocation.getText().toString();
    	return(m_cLocation);
    }
    
    @Override
    protected void showTemplateViews(boolean bShow)
    {
 	   	// initializeView calls this with m_bIsTemplate, so the template layout is visible only
 	   	// while a template is being edited.
 	   	View ll = findViewById(R.id.linearLayoutTemplate);
	    ll.setVisibility(bShow==true?View.VISIBLE:View.GONE);
    }
}
