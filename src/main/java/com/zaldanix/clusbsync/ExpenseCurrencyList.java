/*
 * Lists the expense currencies from App.DB, each row showing the currency name and a sample amount
 * formatted with that currency's decimal count. Adding, viewing or editing a row starts
 * ExpenseCurrencyEdit for a result. Whatever comes back, onActivityResult calls
 * refreshList(false), which re-queries the cursor the adapter shares, so the list picks up any
 * changes.
 */
package com.zaldanix.clusbsync;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ExpenseCurrencyList extends BaseListActivity {
    public static final String   TAG = "ExpenseCurrencyList";
    
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, so the two
	 * values must stay distinct.
	 */
	public static final int ACTIVITYRESULT_EDIT     = 0;
	public static final int ACTIVITYRESULT_ADD      = 1;
    
    public ExpenseCurrencyList() {
    	
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before initializeView, which calls setContentView, because Android
        // rejects window features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        initializeView();
    }
    
    @Override
    protected void initializeView() {
    	super.initializeView();
    	
        setContentView(R.layout.base_list);   
        
        TitleBarHelper.addTitleBar(this, (LinearLayout) this.findViewById(R.id.LinearLayoutTitle), this, 30);
        setupCursorAndListView();
        
        // With isTabletMode returning false as defined here, the right-hand pane is always hidden.
        if (!isTabletMode()) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayoutRight);
            layout.setVisibility(LinearLayout.GONE);
        }    	
    }
    
    @Override
    protected void refreshList(boolean a_bRebuildCursor) {
    	Cursor cursor = getCursor();
    	
        // A new cursor is built when asked for or when none exists yet, and the old one is closed
        // first; otherwise the current cursor is re-queried in place and the adapter keeps it.
        if (a_bRebuildCursor == true || cursor == null) {
	        if (cursor != null)
	        	cursor.close();
	        
	        cursor = buildCursor();
	        if (cursor != null) {
		        SimpleCursorAdapter simpleCursorAdapter = (SimpleCursorAdapter) getListAdapter();
		        simpleCursorAdapter.changeCursor(cursor);
	        }
        }
        else
        	cursor.requery();
       
        if (isTabletMode())
            showTabletViewRecord(m_lViewRecordId);
    }
    
    protected Cursor buildCursor() {
        Cursor cursor = null;
        
        cursor = App.DB.getExpenseCurrencies();
    
        return cursor;
    }
    
	protected void setupCursorAndListView() {
		try {
			Cursor cursor = null;
	        
			if (App.DB != null)
				cursor = buildCursor();

	        //  Now create a simple cursor adapter and set it to display
	        String groupFrom[] = {"name", "_id"};
	        // The example view is mapped to the _id column only so that the binder is called for
	        // it; the binder then replaces its text with a sample amount.
	        int[] groupTo      = new int[] {R.id.textViewName, R.id.textViewExample};
	        
	        SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(this, R.layout.expense_currency_list_row, cursor, groupFrom, groupTo);
	
	        setListAdapter(simpleCursorAdapter);
	        
	        simpleCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
	            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
	                if (view instanceof TextView) {
	                    TextView textView = (TextView) view;
	                    // Every TextView gets the current style before its value is set.
	                    textView.setTextAppearance(getContext(), getStyle()); 
	                }
	                
	                if (view.getId() == R.id.textViewExample) {
	                	String name = cursor.getString(1);
	                	int nDecimals = cursor.getInt(2);
	                	// The sample amount is 10^(decimals+1) with a floor of 100: 2 decimals
	                	// gives 1000, 1 gives 100, and 0 gives 10, which is raised to 100.
	                	long lAmount = (long) Math.pow(10, nDecimals+1);
	                	if (lAmount < 100)
	                		lAmount = 100;
	                	
	                	// A currency whose name matches the Other string resource, ignoring case,
	                	// shows only its name, with no sample.
	                	if (name.equalsIgnoreCase(getString(R.string.Other)))
	                		((TextView)view).setText(name);
	                	else
	                		((TextView)view).setText(Expenses.getFormattedCurrency(name, nDecimals, lAmount));
	                	// Returning true tells the adapter that this view is already filled; the
	                	// false below lets the adapter bind the column text itself.
	                	return (true);
	                }
	                
	                return false;
	            }
	        });
	        
	        this.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		} catch (Exception e) {
			Log.e(TAG, "setupCursorAndListView()", e);
		}
    }
	
	@Override
	protected int getViewLayoutId() {
		return 0;
	}
	
	@Override
	protected int getEditLayoutId() {
		return 0;
	}
	
	@Override
	protected boolean isTabletMode() {
		return false;
	}
	
	@Override
	protected void onAdd() {
		super.onAdd();
		
    	Intent intent = new Intent(getContext(), ExpenseCurrencyEdit.class);
    	intent.setData(CL_Tables.ExpenseCurrency.CONTENT_URI);
    	intent.setAction(Intent.ACTION_INSERT);
    	startActivityForResult(intent, ACTIVITYRESULT_ADD);
	}
	
	@Override
	protected boolean onView(int a_nPosition, long a_lId) {
		super.onView(a_nPosition, a_lId);
		
		return onEdit(a_nPosition, a_lId);
	}
	
	@Override
	protected boolean onEdit(int a_nPosition, long a_lId) {
		boolean bRet = super.onEdit(a_nPosition, a_lId);
		
    	Intent intent = new Intent(getContext(), ExpenseCurrencyEdit.class);
    	// The row id is appended to the table URI to address that one record.
    	intent.setData(Uri.withAppendedPath(CL_Tables.ExpenseCurrency.CONTENT_URI, Long.toString(a_lId)));
    	intent.setAction(Intent.ACTION_EDIT);
    	startActivityForResult(intent, ACTIVITYRESULT_EDIT);		
		
    	return bRet;
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both request codes re-query the list whatever the result code, so a cancelled edit still
        // refreshes.
        switch(requestCode){
        case ACTIVITYRESULT_EDIT:
        	refreshList(false);
            break;

        case ACTIVITYRESULT_ADD:
            refreshList(false);
            break;
        }
    }
}
