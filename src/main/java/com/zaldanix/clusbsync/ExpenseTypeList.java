/*
 * Shows the expense types from App.DB.getExpenseTypes() as a single-pane list and lets the user
 * add, rename or delete them through text-input dialogs. initializeView builds the adapter with
 * setupCursorAndListView, binding the "name" column to each row's text view, and tapping a row
 * goes through onView to onEdit, whose dialog either renames or deletes the type. Every change is
 * written to the database and followed by refreshList(false), which requeries the adapter's
 * cursor, or builds a new one when none exists yet.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ExpenseTypeList extends BaseListActivity {
	public static final String TAG = "ExpenseTypeList";
	
	// Construction
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initializeView();
	}
	
	@Override
	protected boolean isTabletMode() {return false;}
	@Override
	protected int getEditLayoutId() {return 0;}

	@Override
	protected int getViewLayoutId() {return 0;}
	
	@Override
	protected void initializeView() {
		super.initializeView();
		setContentView(R.layout.expense_type_list);
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 28);
		setupCursorAndListView();
		
		// On phones we hide the view area
		if (isTabletMode() == false) findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
	}

	// Operations
	@Override
	protected void refreshList(boolean bCreate) {
		Cursor cursor;
		
		cursor = getCursor();
		// A new cursor is built when asked, or when the adapter has none, as after a setup with no
		// database; otherwise requery reloads the existing cursor in place.
		if (bCreate == true || cursor == null) {
			if (cursor != null) cursor.close();
			cursor = buildCursor();
			if (cursor != null) {
				((SimpleCursorAdapter)getListAdapter()).changeCursor(cursor);
			}
		} else {
			cursor.requery();
		}
		
		if (isTabletMode()) showTabletViewRecord(m_lViewRecordId);
	}
	
	/*************************************************************
	 *	buildCursor
	 * @brief Build and return the cursor for this list
	 *************************************************************/
	protected Cursor buildCursor() {
		return App.DB.getExpenseTypes();
	}

	// View
	/*************************************************************
	 *	setupCursorAndListView
	 * @brief Setup the cursor and view
	 *************************************************************/
	protected void setupCursorAndListView() {
		Cursor cursor;
		SimpleCursorAdapter adapterCurrent;
		final String strFrom[] = {"name"};
		final int nIDs[] = {R.id.textViewName};
		
		try {
			cursor = null;
			// With no database the adapter starts with a null cursor and an empty list;
			// refreshList later builds the real cursor.
			if (App.DB != null) cursor = buildCursor();
			
			adapterCurrent = new SimpleCursorAdapter(this, R.layout.expense_type_list_row, cursor, strFrom, nIDs);
			setListAdapter(adapterCurrent);
			adapterCurrent.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					if (view instanceof TextView) {
						((TextView)view).setTextAppearance(getContext(), getStyle());
					}
					
					// Return true if the binding has been handled 
					return false;
				}
			});			
			setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		} catch (Exception e) {
			Log.e(TAG, "setupCursorAndListView()", e);
		}
	}
	
	// User Actions
	/*************************************************************
	 *	onAdd
	 * @brief Add a new expense type
	 *************************************************************/
	@Override
	protected void onAdd() {
		super.onAdd();
		showTextInputDialog(getString(R.string.expense_types),
				getString(R.string.expense_type_name),
				null,
				null,
				new TextInputDialog.OnTextInputListener() {
					@Override
					public void onResult(String strText, boolean bButton2) {
						onAddExpenseType(strText);
					}
			}
		);
	}
	
	@Override
	protected boolean onView(int iPosition, long lId) {
		super.onView(iPosition, lId);
		// Tapping a row opens the same rename dialog as an edit.
		return onEdit(iPosition, lId);
	}
	
	@Override
	protected boolean onEdit(int iPosition, long lId) {
		boolean b = super.onEdit(iPosition, lId);
		Cursor cursor = getCursor();

		if (cursor != null && cursor.moveToPosition(iPosition) == true) {
			final long lNameId = lId;
			// Column 1 holds the current name, used to prefill the dialog; the row id is captured
			// for the later update or delete.
			final String strName = cursor.getString(1);
			
			showTextInputDialog(getString(R.string.expense_types),
					getString(R.string.expense_type_name),
					strName,
					getString(R.string.Delete),
					new TextInputDialog.OnTextInputListener() {
						@Override
						public void onResult(String strText, boolean bButton2) {
							// The second button is labelled Delete; any other result renames the
							// row to the entered text.
							if (bButton2) onDeleteExpenseType(lNameId);
							else onEditExpenseType(lNameId, strText);
						}
				}
					);
		}
		
		return b;
	}
	
	/*************************************************************
	 *	onAddExpenseType
	 * @brief Add the expense type
	 *************************************************************/
	protected void onAddExpenseType(String strName) {
		ContentValues values = null;
		
		// Create an expense type in the database
		values = new ContentValues();
		values.put("name", strName);
		// The entered text is stored as given in the name column, and the refresh then requeries
		// so the new row appears.
		App.DB.insertExpenseType(values);
		
		refreshList(false);
	}
	
	/*************************************************************
	 *	onEditExpenseType
	 * @brief Edit the expense type
	 *************************************************************/
	protected void onEditExpenseType(long lExpenseId, String strName) {
		ContentValues values;
		
		// Update the expense type in the database
		values = new ContentValues();
		values.put("name", strName);
		App.DB.updateExpenseType(lExpenseId, values);
		
		refreshList(false);
	}

	/*************************************************************
	 *	onDeleteExpenseType
	 * @brief Delete the expense type
	 *************************************************************/
	protected void onDeleteExpenseType(long lId) {
		App.DB.deleteExpenseType(lId);
		
		refreshList(false);
	}
}
