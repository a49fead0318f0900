/*
 * Lists expense payment methods from Expenses.getMethods. The user adds, renames or deletes them
 * through a text input dialog rather than a separate editor activity. Each dialog callback writes
 * its change through Expenses or App.DB and then calls refreshList(false), which re-queries the
 * shared cursor so the list shows the change.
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

public class ExpenseMethodList extends BaseListActivity {
    public static final String   TAG = "ExpenseMethodList";
    
    public ExpenseMethodList() {
    	
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before initializeView sets the content view, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        initializeView();
    }
    
    @Override
    protected void initializeView() {
    	super.initializeView();
    	
        setContentView(R.layout.expense_method_list);   
        
        TitleBarHelper.addTitleBar(this, (LinearLayout) this.findViewById(R.id.LinearLayoutTitle), this, 29);
        setupCursorAndListView();
        
        // isTabletMode returns false here, so the right pane is always hidden.
        if (!isTabletMode()) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayoutRight);
            layout.setVisibility(LinearLayout.GONE);
        }    	
    }
    
    @Override
    protected void refreshList(boolean a_bRebuildCursor) {
    	Cursor cursor = getCursor();
    	
        // Rebuild when asked or when no cursor exists, closing the old one first; otherwise
        // re-query the current cursor in place.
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
        
        cursor = Expenses.getMethods();
    
        return cursor;
    }
    
	protected void setupCursorAndListView() {
		try {
			Cursor cursor = null;
	        
			// With no database, the adapter is created with a null cursor and shows no rows.
			if (App.DB != null)
				cursor = buildCursor();

	        //  Now create a simple cursor adapter and set it to display
	        String groupFrom[] = {"name"};
	        int[] groupTo      = new int[] {R.id.textViewName};
	        
	        SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(this, R.layout.expense_method_list_row, cursor, groupFrom, groupTo);
	
	        setListAdapter(simpleCursorAdapter);
	        
	        simpleCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
	            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
	                // Only styles each TextView; returning false leaves the adapter to fill in the
	                // name column.
	                if (view instanceof TextView) {
	                    TextView textView = (TextView) view;
	                    textView.setTextAppearance(getContext(), getStyle()); 
	                }
	                
	                return false;
	            }
	        });
	        
	        this.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		} catch (Exception e) {
			// Setup failures are logged and swallowed rather than closing the activity.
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
		
		// The add dialog has no initial text and passes null for the delete label; its result is
		// inserted whatever the delete flag says.
		showTextInputDialog(getString(R.string.expense_methods), getString(R.string.expense_method_name), null, null, new TextInputDialog.OnTextInputListener() {
			@Override
			public void onResult(String a_strText, boolean a_bDelete) {
				onAddExpenseMethod(a_strText);
			}
		});
	}
	
	@Override
	protected boolean onView(int a_nPosition, long a_lId) {
		super.onView(a_nPosition, a_lId);
		
		// Tapping a row opens the same rename dialog as editing it.
		return onEdit(a_nPosition, a_lId);
	}
	
	@Override
	protected boolean onEdit(final int a_nPosition, final long a_lId) {
		boolean bRet = super.onEdit(a_nPosition, a_lId);
		
		Cursor cursor = getCursor();
		// The cursor row at the list position supplies the current name; if the cursor is missing
		// or the move fails, no dialog opens but the base result is still returned.
		if (cursor != null && cursor.moveToPosition(a_nPosition) == true) {
		    String name = cursor.getString(1);
		    
			showTextInputDialog(getString(R.string.expense_methods), getString(R.string.expense_method_name), name, getString(R.string.Delete), new TextInputDialog.OnTextInputListener() {
				@Override
				public void onResult(String a_strText, boolean a_bDelete) {
					// The dialog's delete button removes the method by id; otherwise the entered
					// text becomes its new name.
					if (a_bDelete == true)
						onDeleteExpenseMethod(a_lId);
					else
						onEditExpenseMethod(a_lId, a_strText);
				}
			});
		}
		
    	return bRet;
	}
    
    protected void onAddExpenseMethod(String a_strName) {
    	ContentValues cv = new ContentValues();
        cv.put("name", a_strName);
        
        Expenses.insertMethod(cv);
        
        // Passing false re-queries the existing cursor instead of building a new one.
        refreshList(false);
    }
    
    protected void onEditExpenseMethod(long a_lId, String a_strName) {
    	ContentValues cv = new ContentValues();
        cv.put("name", a_strName);

        App.DB.updateExpenseMethod(a_lId, cv);
        
        refreshList(false);
    }
    
    /**
     * Deletes by row id with no further check in this method, then re-queries the list.
     */
    protected void onDeleteExpenseMethod(long a_lId) {
        App.DB.deleteExpenseMethod(a_lId);

        refreshList(false);
    }
}
