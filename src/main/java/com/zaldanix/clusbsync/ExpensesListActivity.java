/*
 * Shows the expense list. It builds a sorted, filtered and optionally grouped database cursor,
 * binds each row through a custom view binder and adapter, and routes view, edit, add, delete,
 * category and multi-select actions either to separate activities or, in tablet mode, to embedded
 * panes. buildCursor is where the saved sort, group-by, category filter, privacy flags and the
 * typed text filter all become one query; refreshList either requeries that cursor or swaps in a
 * new one. The view binder caches the first list position of each group so only that row shows a
 * section header, so that cache must be cleared whenever the rows change. Preferences keyed by
 * expense names keep the sort, group-by and category choices between runs.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Serves as the adapter's FilterQueryProvider, so filter text typed into the list arrives in
 * runQuery and becomes part of every later buildCursor query.
 */
public class ExpensesListActivity extends BaseListActivity implements FilterQueryProvider
{
	private static final String TAG = "ExpensesListActivity";

	/**
	 *  Cursor position of the record last opened for viewing.
	 */
	public static int m_iCursorPosition = -1;
	
	/**
	 * Copied from App.DB.m_cLastQueryInfo after each buildCursor query; being static, it reflects
	 * the latest query made by any instance.
	 */
	public static ClSqlDatabase.QueryInfo m_cLastQueryInfo;

	// dialogs
	private static final int DIALOG_DELETEOLD = 1;
	
	/**
	 * Text filter stored by runQuery; null until the first filter. A non-empty value also
	 * overrides private masking in buildCursor.
	 */
	private String mUserFilterStr = null;
	/**
	 * Created in setupCursorAndListView and null before that, which is why buildCursor and
	 * refreshList check it before resetting headers.
	 */
	private ExpenseViewBinder m_cExpenseViewBinder = null;
	/**
	 * Currency id to symbol and digits, loaded in onCreate only after App.initialize succeeds; the
	 * binder and the spoken text use it to format amounts and amount group headers.
	 */
	protected HashMap<Long, ClSqlDatabase.ExpenseCurrencyInfo> m_hashCurrencyInfo = null;  
	/**
	 * ORDER BY text, rebuilt from scratch by each buildCursor call.
	 */
	private String mSortStr;
	
    /** Layout used for editing an expense. */
    @Override
    protected int getEditLayoutId()
    {
    	// The new interface has its own edit layout; otherwise the classic expense layout is used.
    	return App.useNewInterface(getContext()) ? R.layout.expense_edit_newinterface : R.layout.expense;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The static position outlives instances, so it is cleared on each creation.
        m_iCursorPosition = -1;

    	// Must come before setContentView, which initializeView calls later; Android does not
    	// accept window features requested after content is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);

    	if(isTabletMode())
    		createTabletModeActivities();

    	// initialize DejaLink
    	if(!App.initialize(this))
    	{
    		// check if encryption is in use and get the key for user to re-enter it
    		if(ClSqlDatabase.useEncryption(getContext()))
    		{
    			// The view is built before asking for the password, and the method then returns
    			// without loading the currency map, the group-by choice or the context menu id.
    			initializeView();
    			verifyEncryptionPassword();
    		}
    		else
    		{
	        	// Without storage the activity closes and the user sees the sdcard error toast.
	        	finish();
				Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
				DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
    		}
			return;
    	}
    
		// Loaded before initializeView because the view binder looks up this map while binding
		// amount columns.
		m_hashCurrencyInfo = App.DB.getExpenseCurrencyInfoMap();

		m_iContextMenuID = R.menu.expense_list_context; 
		// Restores the saved group-by choice; the values 0 to 5 match the entries built in
		// getGroupByItems.
		m_lGroupBy = App.getPrefLong("groupByExpenses", 0);
    	
        initializeView();
    }

    @Override
	protected void initializeView()
    {
    	super.initializeView();

    	// Replaces the whole content view, so every lookup and listener below is redone on each
    	// call, including after a display-size change.
    	setContentView(R.layout.base_list);
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_EXPENSES);

        // The right pane hosts the tablet record view, so phones hide it.
        if(!isTabletMode())
        	findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
        
		getListView().setFastScrollEnabled(true);
		
    	// Spinners are looked up before updateSortBy, which fills m_spSortBy.
    	m_spSortBy = (Spinner)findViewById(R.id.SpinnerSortBy);
    	m_spScheme = (Spinner)findViewById(R.id.SpinnerScheme);
    	m_spGroupBy = (Spinner)findViewById(R.id.SpinnerGroupBy);
    	
		initContextMenu();
    	updateSortBy();

    	m_spSortBy.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> av, View v, int index, long id)
			{
				String sId = ((Utility.SpinnerItem)m_spSortBy.getSelectedItem()).m_sId;
				String sCurrentSort = App.getPrefStr("expensePrimarySort", "typeString");
				
				// The comparison with the saved primary sort means a selection that already
				// matches, such as the one updateSortBy makes to show the current sort, does not
				// rebuild the cursor.
				if(sId.equals(sCurrentSort) == false)
				{
					if(sId.equals("typeString"))
						onSortType();
					else if(sId.equals("datetime"))
						onSortDate();
					else if(sId.equals("clxcategory"))
						onSortCategory();
					else if(sId.equals("currency"))
						onSortAmount();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> av)
			{
			}
		});
		
		setupListItemContextMenu();
		
		initializeCategoryInfoArray();
		// The category filter button shows the filter currently in effect.
		setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
    	// Registered so onOptions can open the context menu from the left pane; adjustContextMenu
    	// then hides the row-only items.
    	registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
    	
        // Runs last because buildCursor reads the group-by and sort state set up above.
        setupCursorAndListView();    	
    }
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Cleared so no later instance sees a stale row position.
		m_iCursorPosition = -1;
	}
	
    @Override
	protected Dialog onCreateDialog(int id)
	{
		// The base class gets the first chance; only ids it does not create are handled here.
		Dialog cDialogBase = super.onCreateDialog(id);
		
		if(cDialogBase == null)
		{
			switch(id)
			{
				case DIALOG_DELETEOLD:
					// Created once and reused for later showings; onPrepareDialog resets its date
					// to today before each one.
					ClxDatePickerDialog cDateDialog = new ClxDatePickerDialog(getContext(), getDialogTheme());
		    		cDateDialog.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
		    		{
		    			// Holds the chosen date in milliseconds, so the later Yes click deletes
		    			// against the date selected last.
		    			long m_calDate = 0;
		    			
		    			@Override
						public void onDateSelected(int iYear, int iMonth, int iDay)
		    			{
		    				ClxSimpleDateFormat format = ClxSimpleDateFormat.getLongDateFormat(getContext());
		    				Calendar cal = Calendar.getInstance();
		    				// Only year, month and day are set, so the hour and minute stay at the
		    				// current time of day.
		    				cal.set(iYear, iMonth, iDay);
		    				m_calDate = cal.getTimeInMillis();
		    				
		    				String sDate = format.format(cal.getTime());
		    				
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							builder.setTitle(R.string.purge_expenses);
							// The %1 placeholder in the confirmation text is replaced with the
							// long-format date.
							builder.setMessage(getContext().getString(R.string.purge_expenses_confirm).replace("%1", sDate));
							builder.setNegativeButton(R.string.No, null);
							builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									ArrayList<String> cStringList = new ArrayList<String>(); 
									String[] saSelectionArgs;
									
									// Arguments bind in order: the chosen date fills "datetime <
									// ?" and 0 fills "datetime > ?". Records dated before the
									// chosen moment are deleted, while records with datetime 0,
									// which have no date, are kept.
									cStringList.add(Long.toString(m_calDate));
									cStringList.add(Long.toString(0));
									saSelectionArgs = cStringList.toArray(new String[cStringList.size()]);
									
									if(App.DB != null)
										App.DB.delete(Expenses.CONTENT_URI, "datetime < ? AND datetime > ?", saSelectionArgs);
									
									// false requeries the existing cursor instead of building a
									// new one.
									refreshList(false);
								}
							});
							
							builder.show();
		    			}
		    		});
		    		return cDateDialog;
			}
		}
		
		return cDialogBase;
	}
    
    @Override
	protected void onPrepareDialog(int id, Dialog cDialog)
	{
		super.onPrepareDialog(id, cDialog);
		
		switch(id)
		{
			case DIALOG_DELETEOLD:
				final ClxDatePickerDialog cDatePickerDialog = (ClxDatePickerDialog)cDialog;
				Calendar cCalendar = Calendar.getInstance();
				cCalendar = Calendar.getInstance();
	        	// Reset to today on every showing; the dialog object is reused and would otherwise
	        	// keep the last picked date.
	        	cDatePickerDialog.initialize(cCalendar.get(Calendar.YEAR), cCalendar.get(Calendar.MONTH),
	        			cCalendar.get(Calendar.DAY_OF_MONTH));
	        	break;
		}
	}

    @Override
    public Cursor runQuery(CharSequence CharSequence)
    {
    	Cursor cCursor = null;
    	// Stored before buildCursor, which reads it both as the text filter and to decide whether
    	// private records are shown.
    	mUserFilterStr = CharSequence.toString();            	
    	
    	if(App.DB != null)
    		cCursor = buildCursor();
        
        // Managed, so the activity lifecycle deactivates and closes the cursor the filter returns.
        if(cCursor != null) 
            startManagingCursor(cCursor);
    	
    	return cCursor;
    }

    @Override
	protected void onResume()
    {
        super.onResume();
        if(App.DB != null)
        {
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Options menu and context menu items share onMenuItem.
    	return onMenuItem(item.getItemId());
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// The search key opens the in-list search and is still passed on to the base class.
    	if(keyCode == KeyEvent.KEYCODE_SEARCH)
    		onShowSearch();
    
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);

    	try
    	{
	    	// Request codes ACTIVITY_VIEWRECORD, ACTIVITY_EDITRECORD and ACTIVITY_ADDRECORD come from onView, onEdit and onAdd. Headers are
	    	// reset because row positions may have changed.
	    	if(requestCode == ACTIVITY_VIEWRECORD || requestCode == ACTIVITY_EDITRECORD)
	    	{
		    	// coming back from the view/edit activity
	    		m_cExpenseViewBinder.resetHeaders();
	    		notifyDataSetChanged();
	    	}
	    	else if(requestCode == ACTIVITY_ADDRECORD)
	    	{
	    		// coming back from adding a new expense
	    		m_cExpenseViewBinder.resetHeaders();
	    		Cursor cCursor = getCursor();
	    		cCursor.requery();
	    		notifyDataSetChanged();
	    	}
    	}
    	catch(Exception e)
    	{
    		// A failure while refreshing after a child activity is logged rather than propagated.
    		Log.e(TAG, "onActivityResult()", e);
    	}
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		super.onContextItemSelected(item);

		// Always reports the item as handled, whatever onMenuItem returns.
		onMenuItem(item.getItemId());
		return true;
	}
	
	@Override
	protected void onDelete(final long lID)
	{
		super.onDelete(lID);
		
		// COL_VENDOR holds the caption shown in the delete confirmation; it stays empty if the
		// record cannot be read.
		Cursor cursor = App.DB.getExpense(lID);
		String sCaption = "";

        if(cursor != null)
        {
             if(cursor.moveToFirst())
                  sCaption = cursor.getString(Expenses.COL_VENDOR);
             cursor.close();
        }
			
		App.deleteExpenseConfirm(getContext(), lID, sCaption, new DejaLink.GenericCallback()
		{
			@Override
			public void onComplete(int iResult)
			{
				if(iResult == Activity.RESULT_OK)
				{
					// After a successful delete the tablet pane drops the deleted id; buildCursor
					// picks the first non-private record whenever the id is 0 or less.
					if(isTabletMode())
						m_lViewRecordId = 0;
				}

				if(isMultiSelectMode())
					enableMultiSelectMode(false);

				refreshList();
				
				// Shows the record now selected, which may differ from the one shown before the
				// delete.
				if(isTabletMode())
					showTabletViewRecord(m_lViewRecordId);

				// 6 is the expense record type, the same value getRecordType returns.
				onUserDeletedRecord(6, lID);
			}
		});
	}

	@Override
	protected void adjustContextMenu(ContextMenu cMenu, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.adjustContextMenu(cMenu, menuInfo);

		// menuInfo is null when the menu is opened for the left pane instead of a list row; in
		// that case, or when the row position is no longer in the cursor, edit and delete are
		// hidden.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Cursor cCursor = ((SimpleCursorAdapter)getListAdapter()).getCursor();

		if(info == null || !cCursor.moveToPosition(info.position))
		{
			MenuItem cMenuItem = cMenu.findItem(R.id.item_menu_edit);
			cMenuItem.setVisible(false);
			cMenuItem = cMenu.findItem(R.id.item_menu_delete);
			cMenuItem.setVisible(false);
		}

		// Shortcut and read-aloud record items are shown only in tablet mode while a record is
		// being viewed.
		boolean bShowRecordItems = isTabletMode() && isTabletModeOnViewRecord();
		MenuItem cMenuItem = cMenu.findItem(R.id.item_menu_createshortcut);
		cMenuItem.setVisible(bShowRecordItems);
		cMenuItem = cMenu.findItem(R.id.item_menu_tts_record);
		cMenuItem.setVisible(bShowRecordItems);
	}

	@Override
	protected boolean onMenuItem(int iID)
	{
		// The base class runs first; export and purge then report handled even if it did not.
		boolean bReturn = super.onMenuItem(iID);

		switch(iID)
		{
			case R.id.item_menu_export:
				// Exports using the current category filter.
				Expenses.emailExport(this, getCategoryFilter());
				return true;

			case R.id.item_menu_purge:
				showDialog(DIALOG_DELETEOLD);
				return true;
		}
		
		return bReturn;
	}
	
	@Override
	protected boolean onView(int iPosition, long lId)
	{
		// A false base result stops the open, but the event still counts as handled.
		if(super.onView(iPosition, lId) == false)
			return true;
		
		if(isTabletMode())
		{
			showTabletViewRecord(lId);
		}
		else
		{
			Uri uri = ContentUris.withAppendedId(Expenses.CONTENT_URI, lId);
			
			// Stored statically before the launch so the position is readable outside this
			// instance.
			ExpensesListActivity.m_iCursorPosition = iPosition;
			Intent intent = new Intent(this, ExpenseViewActivity.class);
		    intent.setData(uri);
		    intent.setAction(Intent.ACTION_VIEW);
		    startActivityForResult(intent, ACTIVITY_VIEWRECORD);
		}
		
		return true;
	}
	
	@Override
	protected boolean onEdit(int iRecordPosition, long lId, Bundle cExtrasBundle)
	{
		boolean bReturn = super.onEdit(iRecordPosition, lId, cExtrasBundle);

		if(bReturn)
		{
			if(isTabletMode())
			{
				// An id of 0 keeps the record already shown in the pane; if none is shown either,
				// nothing opens.
				if(lId != 0)
					m_lViewRecordId = lId;
				
				if(m_lViewRecordId != 0)
					showTabletEditRecord(m_lViewRecordId, cExtrasBundle);
			}
			else
			{
				Uri uri = ContentUris.withAppendedId(Expenses.CONTENT_URI, lId);
				Intent intent = new Intent(this, ExpenseActivity.class);
				intent.setData(uri);
				intent.setAction(Intent.ACTION_EDIT);
				
				// Caller extras are passed on to the edit activity.
				if(cExtrasBundle != null)
				    intent.putExtras(cExtrasBundle);

				startActivityForResult(intent, ACTIVITY_EDITRECORD);
			}
		}
		
		return bReturn;
	}

	@Override
	protected void onChangeDisplaySize(int iSizeID)
	{
		// Read before the base call so the comparison uses the size in effect on entry.
		int iOriginalSizeID = m_iDisplaySizeID;
		
		super.onChangeDisplaySize(iSizeID);
		
		if(iOriginalSizeID != iSizeID)
		{
			// The new interface refreshes at once; the classic interface first asks whether to
			// apply the size to the view and edit screens too, and either answer refreshes this
			// list.
			if(App.useNewInterface(getContext()))	
				onChangeDisplaySizeRefresh();
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.change_display_size_question);
				builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
				{		
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						onChangeDisplaySizeRefresh();
						
						// Save the display size for the other activities to load
						DejaLink.saveDisplaySize(ExpenseViewActivity.class, m_iDisplaySizeID, 0);
						DejaLink.saveDisplaySize(ExpenseActivity.class, m_iDisplaySizeID, 0);
					}
				});
				builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						onChangeDisplaySizeRefresh();				
					}
				});
				
				builder.show();
			}
		}
	}
	
	protected void onChangeDisplaySizeRefresh()
	{
		// The style is updated before initializeView rebuilds the layout, adapter and binder.
		m_cExpenseViewBinder.setStyle(getStyle());
		initializeView();
		((SimpleCursorAdapter)getListAdapter()).notifyDataSetChanged();
	}
	
	@Override
	protected void onOptions()
	{
		super.onOptions();
		
		// With alternate context items present, options open in their own activity; otherwise the
		// context menu registered on the left pane is shown instead.
		if(m_arrayAlternateContextItems != null)
		{
			Intent intent = new Intent(this, ExpenseOptionsActivity.class);
			startActivity(intent);
		}
		else
		{
			openContextMenu(findViewById(R.id.LinearLayoutLeft));
		}
	}
	
	@Override
	protected void onAdd()
	{
		super.onAdd();

		if(isTabletMode())
			showTabletEditRecord(0);
		else
		{
			String sCategory = getFirstCategoryFilter();
			
			Intent intent = new Intent(this, ExpenseActivity.class);
			intent.setAction(Intent.ACTION_INSERT);
			// "*" and "-" are excluded, so only a single real category filter is passed as the new
			// record's category, and only when no default expense category is saved.
			if(sCategory != null && sCategory.equalsIgnoreCase("*") == false && sCategory.equalsIgnoreCase("-") == false)
			{
				String sDefaultCategory = App.getPrefStr("defaultCategoryExpense", "");
				if(sDefaultCategory == null || sDefaultCategory.length() == 0)
					intent.putExtra("extraCategory", sCategory);
			}
	 		// ACTIVITY_ADDRECORD makes onActivityResult requery, so the new row appears.
	 		startActivityForResult(intent, ACTIVITY_ADDRECORD);			
		}
	}
	
	@Override
	protected void onChangeCategoryFilter(String sCategory)
	{
		super.onChangeCategoryFilter(sCategory);
		// Saved so loadCategoryFilter restores it on the next launch; true builds a new cursor
		// because the query itself changes.
		App.setPrefStr("expenseCategory", sCategory);
		refreshList(true);
	}
	
	/**
	 * Turns the saved sort preferences, group-by, category filter, text filter and privacy
	 * settings into one App.DB.getExpenses call and returns its cursor, or null when the database
	 * is unavailable.
	 */
	protected Cursor buildCursor()
	{
		Cursor cCursor = null; 
		String sCategory = getCategoryFilter();
    	boolean bGroupByContacts = false;
		// Defaults apply when no preference was ever saved: primary sort by type, secondary by
		// autoid.
		String sPrimarySort = App.getPrefStr("expensePrimarySort", "typeString");
		String sSecondarySort = App.getPrefStr("expenseSecondarySort", "autoid");

		mSortStr = "";
		// For datetime, nullif turns 0 into NULL, ifnull turns NULL into the largest long, and max
		// keeps it: datetime 0 sorts as 9223372036854775807 while datetime 5000 stays 5000. Type
		// and category sort with COLLATE LOCALIZED.
		if(sPrimarySort != null && sPrimarySort.length() > 0)
		{
			if(mSortStr.length() > 0)
				mSortStr += ", ";
			
			// records without a date are sorted last
			if(sPrimarySort.equals("datetime"))
				mSortStr += "max(datetime,ifnull(nullif(datetime,0),9223372036854775807))";
			else
			{
				mSortStr += sPrimarySort;
				if(sPrimarySort.equals("typeString") || sPrimarySort.equals("clxcategory"))
					mSortStr += " COLLATE LOCALIZED";
			}
		}
		// Example: primary currency with secondary amount gives "currency, amount"; primary
		// typeString with secondary autoid gives "typeString COLLATE LOCALIZED, autoid".
		if(sSecondarySort != null && sSecondarySort.length() > 0)
		{
			if(mSortStr.length() > 0)
				mSortStr += ", ";
			
			mSortStr += sSecondarySort;
			if(sSecondarySort.equals("typeString"))
				mSortStr += " COLLATE LOCALIZED";
		}

		boolean bSmartCategoryList = false;
		
		// Group-by puts its column first so rows of one group are adjacent, which the binder's
		// header cache depends on; the saved sort then orders rows inside each group. With
		// group-by 1 and sort "currency, amount" the result is "location COLLATE LOCALIZED,
		// currency, amount".
		if(m_lGroupBy != 0)
		{
			switch((int)m_lGroupBy)
			{
				case 1:	// location
					mSortStr = "location COLLATE LOCALIZED, " + mSortStr;
					break;
					
				case 2:	// category
                    bSmartCategoryList = false;
                    // Only with all categories (null or "*") is the smart category list requested,
                    // with specialCode DESC placed first.
                    if(sCategory == null || sCategory.equalsIgnoreCase("*"))
                    {
                            bSmartCategoryList = true;
                            mSortStr = "specialCode DESC, clxcategory COLLATE LOCALIZED, " + mSortStr;
                    }
                    else
                    {
                            mSortStr = "clxcategory COLLATE LOCALIZED, " + mSortStr;
                    }

                    break;

				case 3:	// expense type
					mSortStr = "typeString COLLATE LOCALIZED, " + mSortStr;
					break;

				case 4:	// amount
					mSortStr = "currency COLLATE LOCALIZED, " + mSortStr;
					break;
					
				case 5:	// contacts
					// Contacts grouping replaces the whole sort, so the saved sort does not apply.
					mSortStr = "contacts.fullName COLLATE LOCALIZED";
					bGroupByContacts = true;
					break;
			}
		}

		// no filter means all categories
		if(sCategory == null)
			sCategory = "*";
		
		// this will enable private records to be hidden.
		// NOTE: if masking is enabled we always want private records to show. The will either be show or masked.
		boolean bShowPrivate = (m_bHidePrivate == false);
		
		if(m_bMaskPrivate)
		{
			// we want to show private records unless a text filter has been applied, then the text filter takes precedent
			if(this.mUserFilterStr != null && this.mUserFilterStr.length() > 0)
				bShowPrivate = false;
		}
		
		// Arguments in order: text filter, category ("*" for all), ORDER BY text, private
		// visibility, smart category list flag and contacts grouping flag.
		if(App.DB != null)
		{
			cCursor = App.DB.getExpenses(this.mUserFilterStr, sCategory, mSortStr, bShowPrivate, bSmartCategoryList, bGroupByContacts);
			m_cLastQueryInfo = App.DB.m_cLastQueryInfo;
		}

		// make sure the headers get recalculated since we requested a new cursor
		if(m_cExpenseViewBinder != null)
			m_cExpenseViewBinder.resetHeaders();
		
		// In tablet mode a record is preselected when none is shown: the first row whose private
		// flag is not 1.
		if(isTabletMode())
		{
			if(m_lViewRecordId <= 0)
				m_lViewRecordId = getFirstNonPrivateRecordId(cCursor);
		}
		
		return cCursor;
	}

	@Override
	protected void refreshList(boolean bForceNew)
	{
		Cursor cCursor = getCursor();

		// Requery keeps the same cursor and query; a forced refresh, or no cursor at all, closes
		// the old cursor and swaps in a new one built from the current preferences and filters.
		if(bForceNew == false && cCursor != null)
		{
			// rows may have shifted, so the cached header positions are recalculated
			if(m_cExpenseViewBinder != null)
				m_cExpenseViewBinder.resetHeaders();
			cCursor.requery();
		}
		else
		{
			if(cCursor != null)
				cCursor.close();
			
			cCursor = buildCursor();

			if(cCursor != null)
			{
				SimpleCursorAdapter cCursorAdapter = (SimpleCursorAdapter)getListAdapter();
				cCursorAdapter.changeCursor(cCursor);
			}
		}

		// The tablet pane is refreshed after either path.
		if(isTabletMode())
		    showTabletViewRecord(m_lViewRecordId);
	}

	@Override
	protected boolean isPrivate(int iPosition)
	{
		// Returns true only when the row exists and COL_PRIVATE equals 1; no cursor or an
		// out-of-range position gives false.
		super.isPrivate(iPosition);
		Cursor cursor = ((SimpleCursorAdapter)getListAdapter()).getCursor();

		if(cursor != null && cursor.moveToPosition(iPosition))
		{
			if(cursor.getLong(Expenses.COL_PRIVATE) == 1)
				return true;
		}
		
		return false;
	}
	
	protected void onSortType()
	{
		// Only the primary sort changes; the secondary sort stays as last saved.
		App.setPrefStr("expensePrimarySort", "typeString");
		refreshList(true);
	}
	
	protected void onSortAmount()
	{
		// Groups amounts of one currency together, then orders by amount inside each currency.
		App.setPrefStr("expensePrimarySort", "currency");
		App.setPrefStr("expenseSecondarySort", "amount");
		refreshList(true);
	}
	
	protected void onSortDate()
	{
		// Records with the same date value fall back to type order, and undated records go last,
		// as buildCursor arranges.
		App.setPrefStr("expensePrimarySort", "datetime");
		App.setPrefStr("expenseSecondarySort", "typeString");
		refreshList(true);
	}
	
	protected void onSortCategory()
	{
		// Sorts by the single clxcategory column, which holds a record's first category.
		App.setPrefStr("expensePrimarySort", "clxcategory");
		App.setPrefStr("expenseSecondarySort", "typeString");
		refreshList(true);
	}
	
	protected long getFirstNonPrivateRecordId()
	{
		// Uses the cursor the adapter currently holds.
		Cursor cursor = ((SimpleCursorAdapter)getListAdapter()).getCursor();
		return getFirstNonPrivateRecordId(cursor);
	}
	
	/**
	 * Returns the _id (COL_ID) of the first row whose private flag (COL_PRIVATE) is not 1. Returns
	 * 0 for an empty cursor or when every row is private. The cursor must not be null.
	 */
	protected long getFirstNonPrivateRecordId(Cursor cursor)
	{
		long lReturn = 0;
		
		// Example with private flags 1, 1, 0: the loop moves past two rows and returns the third
		// row's id. With flags 1, 1, moveToNext fails past the end, isAfterLast is true and 0 is
		// returned.
		if(cursor.moveToFirst())
		{
			// move through each cursor entry until we find one that is not private 
			while(cursor.getInt(Expenses.COL_PRIVATE) == 1)
			{
				if(cursor.moveToNext() == false)
					break;
			}
			if(cursor.isAfterLast() == false)
				lReturn = cursor.getLong(Expenses.COL_ID);
		}		
		
		return lReturn;
	}

	@Override
	protected void onGroupBy()
	{
		super.onGroupBy();

		// Persisted so onCreate restores it; headers are cleared and the group column remapped
		// before any rebind.
		App.setPrefLong("groupByExpenses", m_lGroupBy);
		// Read before the switch below. Sorted by category and grouping by category (2) switches
		// the sort to type; grouping by type (3) while sorted by type switches to date; grouping
		// by amount (4) while sorted by currency switches to type.
		String sTaskSort = App.getPrefStr("expensePrimarySort", "typeString");
		m_cExpenseViewBinder.resetHeaders();
		m_cExpenseViewBinder.updateGroupByColumn();
		
		// Reset the sort if we're group on something they are already sorted on
		if(sTaskSort.equalsIgnoreCase("clxcategory") && m_lGroupBy == 2)
			onSortType();
		else if((sTaskSort.equalsIgnoreCase("typeString") || sTaskSort.equalsIgnoreCase("type")) && m_lGroupBy == 3)
			onSortDate();
		else if(sTaskSort.equalsIgnoreCase("currency") && m_lGroupBy == 4)
			onSortType();
		
		// The sort spinner is refilled because its entries depend on group-by, then a new cursor
		// is built.
		updateSortBy();
		refreshList(true);
	}
	
	@Override
	protected Utility.SpinnerItem[] getGroupByItems()
	{
		super.getGroupByItems();
		// Spinner ids 0 to 5 are the m_lGroupBy values that buildCursor and the view binder switch
		// on.
		ArrayList<Utility.SpinnerItem> list = new ArrayList<Utility.SpinnerItem>();
		
		list.add(new Utility.SpinnerItem(getString(R.string.None), 0L));
		list.add(new Utility.SpinnerItem(getString(R.string.Location), 1L));
		list.add(new Utility.SpinnerItem(getString(R.string.Category), 2L));
		list.add(new Utility.SpinnerItem(getString(R.string.ExpenseType), 3L));
		list.add(new Utility.SpinnerItem(getString(R.string.Amount), 4L));
		list.add(new Utility.SpinnerItem(getString(R.string.contacts), 5L));
		
		return list.toArray(new Utility.SpinnerItem[list.size()]);
	}

	/**
	 * Refills the sort spinner, leaving out the option that would repeat the group-by column: type
	 * when grouping by type (3) and amount when grouping by amount (4). It then selects the entry
	 * matching the saved primary sort; if none matches, setSelection is not called.
	 */
	protected void updateSortBy()
	{
		Utility.SpinnerItem[] spinnerItems;
		String sTaskSort = App.getPrefStr("expensePrimarySort", "typeString");
		ArrayList<Utility.SpinnerItem> cArray = new ArrayList<Utility.SpinnerItem>();
		
		if(m_lGroupBy != 3)
			cArray.add(new Utility.SpinnerItem(getString(R.string.sort_by_type), "typeString"));
		
		if(m_lGroupBy != 4)
			cArray.add(new Utility.SpinnerItem(getString(R.string.sort_by_amount), "currency"));

		cArray.add(new Utility.SpinnerItem(getString(R.string.sort_by_date), "datetime"));
		spinnerItems = cArray.toArray(new Utility.SpinnerItem[cArray.size()]);	
		Utility.fillSpinner(m_spSortBy, this, spinnerItems);
		
		// now select the current sort order
		int iCount = m_spSortBy.getCount();
		for(int iIndex = 0; iIndex < iCount; iIndex++)
		{
			Utility.SpinnerItem si = (Utility.SpinnerItem)m_spSortBy.getItemAtPosition(iIndex);
			if(si.m_sId.equalsIgnoreCase(sTaskSort))
			{
				m_spSortBy.setSelection(iIndex);
				break;
			}
		}		
	}
	
	/**
	 * Builds the first cursor, the adapter with its view binder, and the category map; any
	 * exception is logged and the activity keeps running.
	 */
	protected void setupCursorAndListView()
	{
		try
		{
    		Cursor cCursor = null;
    		
	    	if(App.DB != null)
	    	{
	    		cCursor = buildCursor();
				
	    		if(isTabletMode())
	    		{
	    			// The tablet pane is shown here only if it has not been created yet.
	    			if(m_cTabletActivity == null)
	    				showTabletViewRecord(m_lViewRecordId);
	    		}
	    	}
	    	
	    	int iStyle = getStyle();
	        // Columns and view ids pair by position: clxcategory feeds both the section header and
	        // LinearLayoutHeaderMain, and _id feeds the multi-select checkbox; the binder handles
	        // these by view id, not by column value.
	        @SuppressWarnings("deprecation")
			SimpleCursorAdapter cursorAdapter = new ExpenseCursorAdapter(this, R.layout.expense_row, cCursor, new String[] {
	                "clxcategory",
	                "multiCategory",
	                "typeString",
	                "datetime",
	                "vendor",
	                "amount",
	                "clxcategory",
	                "_id"
	        }, new int[] {
	                R.id.expense_section_header,
	                R.id.CategoryLineViewCategory,
	                R.id.expense_type,
	                R.id.expense_date,
	                R.id.expense_vendor,
	                R.id.expense_amount,
	                R.id.LinearLayoutHeaderMain,
	                R.id.checkBoxSelected
	        });
	
	        // Kept in the field so other methods can clear its header cache.
	        cursorAdapter.setViewBinder(m_cExpenseViewBinder = new ExpenseViewBinder(iStyle));
	        
	        // Filter text typed into the list then reaches runQuery.
	        cursorAdapter.setFilterQueryProvider(this);
	        setListAdapter(cursorAdapter);
	
	        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
	        
	        setupRightLeftSwipeListener();
	        
			if(App.DB != null)
				m_hashCategoryInfo = App.DB.getCategoryListMap();
		}
		catch(Exception e)
		{
			Log.e(TAG, "setupCursorAndListView", e);
		}
	}
	
	@Override
	protected String[] getCategories(int iRecordPosition)
	{
		// Returns the record's multiCategory value split into an array, or null when there is no
		// cursor or the position is out of range.
		String[] saReturn = null;
		Cursor cCursor = getCursor();
		
		if(cCursor != null && cCursor.moveToPosition(iRecordPosition))
		{
			String sCategories = cCursor.getString(Expenses.COL_MULTICATEGORY);
			
			saReturn = CL_Tables.Categories.categoriesToArray(sCategories);
		}
		
		return saReturn;
	}
	
	@Override
	protected void onChangeRecordCategories(int iRecordPosition, String[] saNewCategories)
	{
		Cursor cCursor = getCursor();
		ContentValues cValues = new ContentValues();
		String sNewCategories = CL_Tables.Categories.arrayToCategories(saNewCategories);

		if(cCursor != null && cCursor.moveToPosition(iRecordPosition))
		{
			long lId = cCursor.getLong(Expenses.COL_ID);

			// The normalized full list goes to multiCategory and its first category to
			// clxcategory, the column used by category sorting and grouping; modifiedHH stamps the
			// change time in milliseconds.
			cValues.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sNewCategories));
			cValues.put("clxcategory", CL_Tables.Categories.getFirstCategory(sNewCategories));
			cValues.put("modifiedHH", System.currentTimeMillis());
			
			App.DB.updateExpense(lId, cValues);

			// Requery shows the change; 6 marks the expense record type.
			refreshList(false);
			onUserChangedRecord(6, lId);
		}
	}
	
	@Override
	protected void onCategoryAdd(String sCategory)
	{
		// In multi-select mode the category goes to all selected records through
		// onMultiSelectAddCategory instead.
		if(isMultiSelectMode())
		{
			onMultiSelectAddCategory(sCategory, getMultiSelectRecordIds(), m_iMultiSelectOptionAddCategory);
			return;
		}
	
		Cursor cCursor = getCursor();
		ContentValues cValues = new ContentValues();

		// Requeried first so m_iCategoryClickedPosition addresses the current rows.
		if(cCursor != null)
			cCursor.requery();
		
		if(cCursor != null && cCursor.moveToPosition(m_iCategoryClickedPosition))
		{
			long lId = cCursor.getLong(Expenses.COL_ID);
			String sOldCategories = cCursor.getString(Expenses.COL_MULTICATEGORY);
			// The new category is appended to the normalized old list, and the result is
			// normalized again before saving.
			String sNewCategories = CL_Tables.Categories.getNormalizedCategoryList(
					CL_Tables.Categories.getNormalizedCategoryList(sOldCategories) + sCategory);

			cValues.put("multiCategory", sNewCategories);
			cValues.put("clxcategory", CL_Tables.Categories.getFirstCategory(sNewCategories));
			cValues.put("modifiedHH", System.currentTimeMillis());
			
			App.DB.updateExpense(lId, cValues);

			refreshList(false);
			onUserChangedRecord(6, lId);
		}
	}
	
	@Override
	protected long getContactID(int iRecordPosition)
	{
        long   lReturn = 0;
        Cursor cCursor = getCursor();
		String sContactIDs = null;
		
		// Takes the first ";" separated entry of COL_MULTICONTACTIDS: "42;17" gives 42, while
		// empty or null gives 0. getCursor must not return null here, and a non-numeric entry
		// makes Long.parseLong throw NumberFormatException.
		if(cCursor.moveToPosition(iRecordPosition))
			sContactIDs = CL_Tables.getFirstEntryInList(cCursor.getString(Expenses.COL_MULTICONTACTIDS), ";");

		if(sContactIDs != null && sContactIDs.length() > 0)
			lReturn = Long.parseLong(sContactIDs);

		return lReturn;
	}

	@Override
	protected void onSwipeMap(int iRecordPosition)
	{
		Cursor cCursor = getCursor();
		String sLocation = null; 

		// Opens the map only for a non-empty location.
		if(cCursor != null && cCursor.moveToPosition(iRecordPosition))
			sLocation = cCursor.getString(Expenses.COL_LOCATION);
		
		if(sLocation != null && sLocation.length() > 0)
			launchMap(sLocation);
	}
	
	@Override
	protected String getContextMenuSelectionName()
	{
		String sReturn = "";
		Cursor cCursor = getCursor();

		// A negative position means no record was picked, which gives an empty name; masked
		// private records show "*****" in place of the vendor.
		if(m_iContextRecordPosition >= 0 && cCursor != null && cCursor.moveToPosition(m_iContextRecordPosition))
		{
			sReturn = cCursor.getString(Expenses.COL_VENDOR);
			
			if(m_bMaskPrivate && cCursor.getInt(Expenses.COL_PRIVATE) == 1)
			{
				sReturn = "*****";
			}
		}
		
		return sReturn;
	}
	
	@Override
	protected boolean showSearchOnLaunch()
	{
		boolean bReturn = super.showSearchOnLaunch();
		
		// Either the base setting or the expense preference set to 1 opens search on launch.
		if(bReturn == false)
			if(App.getPrefLong("launchInSearchExpense", 0) == 1)
				bReturn = true;

		return bReturn;
	}		
	
	@Override
	protected ArrayList<String> getTTSForList(int iStartPosition, int iCount)
	{
		if(App.DB == null)
			return null;
		
		ArrayList<String> cStringArray = new ArrayList<String>();
		HashMap<Long, String> cTypeHash = App.DB.getExpenseTypeNameMap();
		String sCaption;
		long lAmount, lTypeID, lCurrencyID;
		
		// A fresh cursor with the same filters and sort keeps positions aligned with the list.
		// Like every buildCursor call, it also resets the binder's headers and updates
		// m_cLastQueryInfo. It is closed here rather than handed to the adapter.
		Cursor cCursor = buildCursor();
		if(cCursor != null)
		{
			boolean bMoved = cCursor.moveToPosition(iStartPosition);
			
			// Reads at most iCount rows starting at iStartPosition; fewer when the cursor ends,
			// none when the start is out of range.
			for(int iIndex = 0; bMoved && iIndex < iCount; iIndex++, bMoved = cCursor.moveToNext())
			{
				sCaption = cCursor.getString(Expenses.COL_VENDOR);
				lAmount = cCursor.getLong(Expenses.COL_AMOUNT);
				lCurrencyID = cCursor.getLong(Expenses.COL_CURRENCY);
				lTypeID = cCursor.getLong(Expenses.COL_TYPE);
				
				String sTTS = getTTSForEntry(getContext(), sCaption, lAmount, lCurrencyID, lTypeID, m_hashCurrencyInfo, cTypeHash);
				
				cStringArray.add(sTTS);
			}
			
			cCursor.close();
		}
		
		return cStringArray;
	}
	
	/**
	 * Builds the spoken text for one expense: the caption, or the type name when the caption is
	 * empty, then the amount when it is not 0, formatted with the currency's symbol and digits or
	 * written raw for an unknown currency. Example: empty caption, type name "Taxi", amount 1250
	 * and an unknown currency give "Taxi, 1250"; amount 0 gives "Taxi".
	 */
	public final static String getTTSForEntry(Context cContext, String sCaption, long lAmount, long lCurrencyID,
			long lTypeID, HashMap<Long, ClSqlDatabase.ExpenseCurrencyInfo> cCurrencyHash,
			HashMap<Long, String> cTypeHash)
	{
		String sReturn = "";
		String sType = null;
		
		if(sCaption == null)
			sCaption = "";

		if(cTypeHash != null)
		{
			// An unknown type id gives an empty type name rather than null.
			sType = cTypeHash.get(lTypeID);
			if(sType == null)
				sType = "";
		}

		if(sCaption.length() == 0)
			sCaption = sType;
		
		sReturn = sCaption;

		if(lAmount != 0)
		{
			if(sReturn.length() > 0)
				sReturn += ", ";

			ClSqlDatabase.ExpenseCurrencyInfo cCurrency = null;
			if(cCurrencyHash != null)
				cCurrency = cCurrencyHash.get(lCurrencyID);
			
			if(cCurrency != null)
				sReturn += Expenses.getFormattedCurrency(cCurrency.Symbol, cCurrency.Digits, lAmount);
			else
				sReturn += Long.toString(lAmount);
		}

		return sReturn;
	}
	
	@Override
	protected void loadCategoryFilter()
	{
		// Defaults to "*", all categories; any name isCategoryNameAllCategories recognizes is
		// stored as "*" too, matching the test in buildCursor.
		m_sCategoryFilter = App.getPrefStr("expenseCategory", "*");
		
		if(isCategoryNameAllCategories(m_sCategoryFilter))
			m_sCategoryFilter = "*";
	}
	
	// Returns the note of the given expense
	@Override
	protected String getNote(long lRecordID)
	{
		if(App.DB != null)
		{
			String sReturn = null;
			Cursor cEntry = App.DB.getExpense(lRecordID);
	
			if(cEntry != null)
			{
				if(cEntry.moveToFirst())
				{				
					// COL_NOTE holds the note; null is returned when the record is missing or the
					// database is unavailable.
					sReturn = cEntry.getString(Expenses.COL_NOTE);
				}				
				cEntry.close();
			}
			
			return sReturn;
		}
		
		return null;
	}

	@Override
	protected void createTabletModeActivities()
	{
		// Instances for the embedded view and edit panes used in tablet mode.
		m_cViewActivity = new ExpenseViewActivity();
		m_cEditActivity = new ExpenseActivity();
		
		updateTabletModeActivities();
	}
	
	/**
	 *  Will create an intent to launch the ListActivity to show expenses.
	 * @param cContext
	 * @return
	 */
	public static Intent getLaunchIntent(Context cContext)
	{
		return new Intent(cContext, ExpensesListActivity.class);
	}

	@Override
	protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions()
	{
		GenericOptionList.GenericOption[] goReturn = null;
		ArrayList<GenericOptionList.GenericOption> goOptions = new ArrayList<GenericOptionList.GenericOption>();
		
		// 1 = delete, 2 = add category, 3 = set category
		goOptions.add(new GenericOptionList.GenericOption(1L, getString(R.string.Delete), R.drawable.menu_delete));
		goOptions.add(new GenericOptionList.GenericOption(2L, getString(R.string.AddCategory), R.drawable.menu_category));
		goOptions.add(new GenericOptionList.GenericOption(3L, getString(R.string.set_category), R.drawable.menu_category));
		
		if(goOptions.size() > 0)
			goReturn = goOptions.toArray(new GenericOptionList.GenericOption[goOptions.size()]);
		
		return goReturn;
	}
	
	@Override
	protected void onMultiSelectAddCategory(String sCategory, ArrayList<Object> lArray, int iOption)
	{
		if(App.DB == null)
			return;

		Log.d(TAG, "onMultiSelectAddCategory(" + sCategory + ")");

		ArrayList<Long> lRecords = arrayObjectToLong(lArray);
		
		// option 3 replaces the categories instead of adding to them
		App.DB.beginTransaction();
		// Each record is updated inside the transaction begun just above, and endTransaction
		// follows the loop.
		for(long lID : lRecords)
			App.DB.addCategoryToExpense(sCategory, lID, iOption == 3);
		App.DB.endTransaction();
		
		enableMultiSelectMode(false); 
	}
	
	@Override
	protected void onMultiSelectDeleteConfirmed(ArrayList<Object> lArray)
	{
		if(App.DB == null)
			return;

		Log.d(TAG, "onMultiSelectDeleteConfirmed()");

		ArrayList<Long> lRecords = arrayObjectToLong(lArray);
		
		// Each record goes through App.deleteExpense one at a time, without a shared transaction.
		for(long lID : lRecords)
			App.deleteExpense(getContext(), lID);
		
		// Leaves multi-select mode before refreshing, so rows rebind with their checkboxes hidden.
		enableMultiSelectMode(false); 
		refreshList();
	}
	
	@Override
	protected int getMenuId() {
		return R.menu.mainmenu;
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.expense_view;
	}

	@Override
	protected int getVoiceCommandAppID() {
		return VoiceCommand.APP_DEJAEXPENSE;
	}

	@Override
	protected int getRecordType() {
		// Same value passed to onUserChangedRecord and onUserDeletedRecord in this class.
		return 6;
	}

	/**
	 * Binds each column of a row to its view. It decides which row shows a group header, formats
	 * dates and amounts, masks private records and colors category lines, reading activity state
	 * such as group-by, masking, multi-select and the currency map at bind time.
	 */
	class ExpenseViewBinder implements SimpleCursorAdapter.ViewBinder
	{
		private ClxSimpleDateFormat mDueDateFormat = null;
		private int mSectionsCol = 0;
		protected int m_iStyle = 0;
		protected int m_iStyleSmall = 0;
		/**
		 * Cursor column used for grouping, or -1 with no grouping; set by updateGroupByColumn.
		 */
		private int m_iGroupByColumn = -1;
        protected View.OnClickListener m_cCategoryViewClick = null;
		
		/**
		 * Maps an uppercased group value to the list position of its group's first row. Positions
		 * go stale when rows change, so resetHeaders must run before rebinding after any query,
		 * requery or group-by change.
		 */
		public Hashtable<String, Integer> m_hashHeaders = new Hashtable<String, Integer>();
		
		ExpenseViewBinder(int iStyle)
		{
	        mDueDateFormat = ClxSimpleDateFormat.getDateFormat(ExpensesListActivity.this);
			resetHeaders();
			setStyle(iStyle);
			// Reads m_lGroupBy once; onGroupBy calls it again when the choice changes.
			updateGroupByColumn();

            m_cCategoryViewClick = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The tag is the row's list position, set during binding on the clickable
                    // category strip.
                    showCategoryAddEditDeleteDialog((Integer)v.getTag());
                }
            };
		}
		
		public void setStyle(int iStyle)
		{
			m_iStyle = iStyle;
			
			// this method will initialize the small style depending on the display size.
			m_iStyleSmall = R.style.BusinessTheme_Small;
			// Display sizes DISPLAYSIZE_TYPEA and DISPLAYSIZE_DELIGHTFUL have their own small themes; all other sizes use the business
			// small theme.
			switch(m_iDisplaySizeID)
			{
				case DisplaySize.DISPLAYSIZE_TYPEA:
					m_iStyleSmall = R.style.TypeATheme_Small;
					break;
					
				case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
					m_iStyleSmall = R.style.DelightfulTheme_Small;
					break;
					
				default:
					break;
			}

		}

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex)
		{
			// The group header background defaults to the resource color; the new interface uses
			// its own group-by color instead.
			int iColor = getContext().getResources().getColor(R.color.groupby_header);
			boolean bIsPrivate = false;
    		boolean bReturn = true;
            TextView tv = null;
            // A value of 1 in COL_PRIVATE marks a private record. Such rows have their text replaced
            // by "*****" when masking is on.
            long lPrivateFlag = cursor.getLong(Expenses.COL_PRIVATE);
			if(lPrivateFlag == 1)
				bIsPrivate = true;
			boolean bHandled = false;
			
			if(App.useNewInterface(getContext()))
				iColor = App.Colors.ColorGroupByBackground;
			
			if(view instanceof TextView)
				tv = (TextView)view;
			
            // The checkbox shows only in multi-select mode and reflects whether this row's
            // position is selected.
            if(view.getId() == R.id.checkBoxSelected)
        	{
                CheckBox checkBox = (CheckBox)view;
        		
        		if(isMultiSelectMode())
        		{
        			checkBox.setVisibility(View.VISIBLE);
        			checkBox.setChecked(isListItemSelected(cursor.getPosition()));
        		}
        		else
        		{
        			checkBox.setVisibility(View.GONE);
        		}
    		
            	bHandled = true;
        	}
			else if(view.getId() == R.id.expense_section_header || view.getId() == R.id.LinearLayoutHeaderMain)
			{
				String sGroupByValue;
				int iTaskPosition;
				
				// With no grouping, both header views stay hidden.
				if(m_iGroupByColumn >= 0)
	    		{
    				sGroupByValue = getGroupBy(cursor);
    				Integer iHeaderPosition;
    				// Lookups ignore case: keys are uppercased and the backward scan uses
    				// equalsIgnoreCase.
    				iHeaderPosition = m_hashHeaders.get(sGroupByValue.toUpperCase());
		        	
    				iTaskPosition = cursor.getPosition();

					// if it doesn't exist, we have to find it
    				if(iHeaderPosition == null)
    				{
    					// Walks backward to the first row with a different group value; the header
    					// belongs to the row after it, or to row 0 if the scan reaches the start.
    					// Example: groups A, A, B, B, B; binding row 3 scans row 2 (B), then row 1
    					// (A), so the header is at 2 and row 3 hides it.
    					while(cursor.moveToPrevious())
    					{
    						if(getGroupBy(cursor).equalsIgnoreCase(sGroupByValue) == false)
    						{
    							iHeaderPosition = cursor.getPosition() + 1;
    							break;
    						}
    					}
    					
    					if(iHeaderPosition == null)
    						iHeaderPosition = 0;
    					
    					// Restores the position because the remaining columns of this row are
    					// bound from the same cursor.
    					cursor.moveToPosition(iTaskPosition);
    					
    					m_hashHeaders.put(sGroupByValue.toUpperCase(), iHeaderPosition);
    				}

    				// only the first record of a group shows the header
    				if(iTaskPosition == iHeaderPosition.intValue())
    				{
	    				// allow for null category to show what group by option it is
	    				int iBorderColor;
	    				String sGroupBy;
	    				
	    				if(m_lGroupBy == 2)
	    				{
	    					// Category grouping reads the raw column, so an empty or no-category
	    					// value gets the color for "" and the no-category label.
	    					sGroupBy = cursor.getString(m_iGroupByColumn);
	    					if(sGroupBy == null || sGroupBy.equalsIgnoreCase(m_sNoCategoryName))
	    						sGroupBy = "";
	    					iColor = getCategoryColor(sGroupBy);
	    					// Text headers take the category color as background; a non-text
	    					// header view gets the derived border color.
	    					iBorderColor = CL_Tables.Categories.borderColor(iColor);
	    				}
	    				else
	    				{
	    					iBorderColor = iColor;
	    					sGroupBy = sGroupByValue;
	    				}
	
	    				if(sGroupBy == null || sGroupBy.length() == 0)
	    				{
	    					if(m_iGroupByColumn == 1)
	    						sGroupBy = getString(R.string.no_category);
	    					else if(m_iGroupByColumn == 12)
	    						sGroupBy = getString(R.string.no_location);
	    					else if(m_iGroupByColumn == Expenses.COL_JOINED_FULLNAME)
	    						sGroupBy = getString(R.string.no_contacts);
	    					else
	        					sGroupBy = getString(R.string.None);
	    				}
	    				
						view.setVisibility(View.VISIBLE);
						
						if(tv != null)
						{
			            	// Dark backgrounds get white text, light ones black.
			            	if(CL_Tables.Categories.isColorDark(iColor))
			            		tv.setTextColor(Color.WHITE);
			            	else
			            		tv.setTextColor(Color.BLACK);
							
			            	tv.setText(sGroupBy);
							tv.setBackgroundColor(iColor);
						}
						else
						{
							view.setBackgroundColor(iBorderColor);
						}
    				}
    				else
    				{
    					// Rows other than a group's first hide the header.
    					view.setVisibility(View.GONE);
    				}
	    		}
				else
				{
					view.setVisibility(View.GONE);
				}

	        	bHandled = true;
			}
			else
			{
				if(mSectionsCol == 17)
				{
					if(columnIndex == 17)
						columnIndex = 13;
					else if(columnIndex == 13)
						columnIndex = 12;
				}
	            
				// COL_DATETIME holds the date in milliseconds; 0 or less is shown as blank. A private
				// record is masked only when it has a non-empty date.
				if(columnIndex == Expenses.COL_DATETIME)
	            {
	                try
	                {
	                	long lDueDate = cursor.getLong(Expenses.COL_DATETIME);
	                	
	                	if(lDueDate > 0)
	                	{
		                	String sDate = mDueDateFormat.format(new Date(lDueDate));
		                	
		                	if(bIsPrivate && ExpensesListActivity.this.m_bMaskPrivate &&
		                		sDate != null && sDate.length() > 0)
							{
		                		sDate = "*****";
							}
		    				
		                    tv.setText(sDate);
	                	}
	                	else
	                		tv.setText("");
	                } 
	                catch(Exception e)
	                {
	                	Log.e(TAG, "Expense Date failed", e);
	                	
	                	if(tv != null)
	                		tv.setText("err");
	                }
	        		bHandled = true;
	            }
	    		else if(columnIndex == Expenses.COL_AMOUNT)
	    		{
	    			// The currency id in COL_CURRENCY selects the symbol and decimal digits. An
	    			// unknown id shows the raw stored integer.
	    			long lHighCurrency = cursor.getLong(Expenses.COL_CURRENCY);
	    			long lAmount = cursor.getLong(Expenses.COL_AMOUNT);
	    			String sAmount;
	    			ClSqlDatabase.ExpenseCurrencyInfo cECI;
	    			
	    			// The map must already be loaded, as onCreate does after initialization.
	    			cECI = m_hashCurrencyInfo.get(lHighCurrency);
	    			if(cECI != null)
	    				sAmount = Expenses.getFormattedCurrency(cECI.Symbol, cECI.Digits, lAmount);
	    			else
	    				sAmount = Long.toString(lAmount);
	    			
	    			tv.setText(sAmount);
	    			
	        		bHandled = true;
	    		}
            	else if(view.getId() == R.id.CategoryLineViewCategory)
            	{
            		CategoryLineView categoryLineView = (CategoryLineView)view;
            		// The multiCategory text becomes one color stripe per category; a record with
            		// none gets the color for "".
            		String sCategory = cursor.getString(columnIndex);
            		String[] saCategoryArray = null;
            		
            		saCategoryArray = CL_Tables.Categories.categoriesToArray(sCategory); 
            		
            		categoryLineView.clearColors();
            		
            		if(saCategoryArray != null && saCategoryArray.length > 0)
            		{
            			for(String sCat : saCategoryArray)
            				categoryLineView.addColor(getCategoryColor(sCat));
            		}
            		else
            			categoryLineView.addColor(getCategoryColor(""));
            		
            		View cParentView = (View)view.getParent();
            		View vClickable = cParentView.findViewById(R.id.ViewCategoryClickable);
            		
            		// The clickable strip is a sibling of the category line view; its tag carries
            		// the row position for m_cCategoryViewClick.
            		vClickable.setOnClickListener(m_cCategoryViewClick);
            		// set the tag to the list position of the record
            		vClickable.setTag(cursor.getPosition());
            		
            		bHandled = true;
            	}

				// Any remaining TextView gets the column text, replaced by "*****" for a private
				// record while masking is on.
				if(bHandled == false)
				{
	                if(tv != null)
	                {
	               		String text = cursor.getString(columnIndex);
	               		
						if(bIsPrivate && ExpensesListActivity.this.m_bMaskPrivate)
							text = "*****";
						
	    				tv.setText(text);
	                }
				}
			}

			// Always true, so SimpleCursorAdapter never applies its default binding on top.
			return bReturn; 
		}
		
		public void resetHeaders()
		{
			if(m_hashHeaders != null)
				m_hashHeaders.clear();
		}
		
		/**
		 * Maps group-by values to cursor columns: 2 (category) to column 1, 1 (location) to 12, 3
		 * (type) to 17, 4 (amount) to the currency id in column 11, and 5 (contacts) to the joined
		 * full name; any other value turns grouping off.
		 */
		public void updateGroupByColumn()
		{
			if(m_lGroupBy == 2)
				m_iGroupByColumn = 1;
			else if(m_lGroupBy == 1)
				m_iGroupByColumn = 12;
			else if(m_lGroupBy == 3)
				m_iGroupByColumn = 17;
			else if(m_lGroupBy == 4)
				m_iGroupByColumn = 11;
			else if(m_lGroupBy == 5)
				m_iGroupByColumn = Expenses.COL_JOINED_FULLNAME;
			else
				m_iGroupByColumn = -1;
		}

		protected String getGroupBy(Cursor cursor)
		{
			String sGroupByValue;
			// Amount grouping uses the currency symbol of the row's currency id; an unknown id
			// falls through to the None label.
			if(m_lGroupBy == 4)
	    	{
	    		int iCurrencyID;
	    		iCurrencyID = cursor.getInt(m_iGroupByColumn);
	    		ClSqlDatabase.ExpenseCurrencyInfo cCurrencyInfo = m_hashCurrencyInfo.get((long)iCurrencyID);
	    		if(cCurrencyInfo != null)
	    			sGroupByValue = cCurrencyInfo.Symbol;
	    		else
	    			sGroupByValue = null;
	    	}
	    	else
	    		sGroupByValue = cursor.getString(m_iGroupByColumn);
			
			// allow for null category to show what group by option it is
			if(sGroupByValue == null || sGroupByValue.length() == 0)
			{
				// Empty values get a label naming what is missing, so headers and cache keys are
				// never empty.
				if(m_iGroupByColumn == 1)
					sGroupByValue = getString(R.string.no_category);
				else if(m_iGroupByColumn == 12)
					sGroupByValue = getString(R.string.no_location);
				else if(m_iGroupByColumn == Expenses.COL_JOINED_FULLNAME)
					sGroupByValue = getString(R.string.no_contacts);
				else
					sGroupByValue = getString(R.string.None);
			}
			
			return sGroupByValue;
		}
		
        protected int getCategoryColor(String sCategory)
        {
			return ExpensesListActivity.this.getCategoryColor(sCategory);
        }
	}

	/**
	 * Adds per-row styling when row views are created and tags each bound row with its list
	 * position.
	 */
	class ExpenseCursorAdapter extends SimpleCursorAdapter
	{
		protected DisplayMetrics m_dm = null;
		
		public ExpenseCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
		{
			super(context, layout, c, from, to);
			m_dm = App.getDisplayMetrics(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View v = super.newView(context, cursor, parent);

			((TextView)v.findViewById(R.id.expense_section_header)).setTextAppearance(getContext(), getStyle());
			((TextView)v.findViewById(R.id.expense_type)).setTextAppearance(getContext(), getStyle());
			((TextView)v.findViewById(R.id.expense_amount)).setTextAppearance(getContext(), getStyle());
			((TextView)v.findViewById(R.id.expense_date)).setTextAppearance(getContext(), getStyleSmall());
			((TextView)v.findViewById(R.id.expense_vendor)).setTextAppearance(getContext(), getStyleSmall());

			// Text appearances are set first; fonts are then updated across the whole row.
			BaseActivity.updateAllFonts((ViewGroup)v);
			
            View vLines = v.findViewById(R.id.LinearLayoutLines);

            // adjust the height of the clickable background to match the size of the category lines 
            vLines.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
            // The category lines are measured without constraints; a positive height sizes the
            // clickable strip, and in the classic interface the category line view as well. Under
            // the new interface the line view instead gets a 2 dp left margin, so a density of 1.5
            // gives 3 px.
            int iHeight = vLines.getMeasuredHeight();
            if(iHeight > 0)
            {
                v.findViewById(R.id.ViewCategoryClickable).getLayoutParams().height = iHeight;
                
                if(App.useNewInterface(getContext()))
                	((RelativeLayout.LayoutParams)v.findViewById(R.id.CategoryLineViewCategory).getLayoutParams()).leftMargin = (int)(2 * m_dm.density);
                else
                	v.findViewById(R.id.CategoryLineViewCategory).getLayoutParams().height = iHeight;
            }
            
            int iColor;

    		// The vendor and date second line takes a color chosen by theme.
    		if(m_iThemeID == R.style.CLTheme_White)
    			iColor = getResources().getColor(R.color.list_second_line_themewhite);
    		else
    			iColor = getResources().getColor(R.color.list_second_line_themeblack);

			((TextView)v.findViewById(R.id.expense_vendor)).setTextColor(iColor);
			((TextView)v.findViewById(R.id.expense_date)).setTextColor(iColor);
			
			return(v);
	    }

		@Override
	    public void bindView(View v, Context context, Cursor cursor)
	    {
			super.bindView(v, context, cursor);
			// The row tag holds the row's list position for later lookups from the view.
			v.setTag(cursor.getPosition());
		}

	}

}
