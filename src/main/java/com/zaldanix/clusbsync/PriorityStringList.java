/*
 * Lists the editable priority strings from the PriorityStrings table, sorted by name, and edits
 * them through a text input dialog. setupCursorAndListView binds a cursor to the row layout.
 * onAdd, onEdit and onView open the dialog, whose result calls the add, update or delete helper.
 * Each helper writes through PriorityStrings.Instance and then calls refreshList to requery the
 * cursor. isTabletMode is fixed to false here, so the right pane is hidden and no record pane is
 * shown.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class PriorityStringList extends BaseListActivity
{
    public final static String TAG = "PriorityStringList";

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        initializeView();
    }
    
    @Override
    protected void initializeView()
    {
        super.initializeView();
        
        setContentView(R.layout.prioritystring_list);
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_PRIORITY_STRINGS);
        
        // Setup our adapter
        setupCursorAndListView();
        
        if(isTabletMode() == false)
            findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
    }
    
    /**
     * Requerying keeps the existing cursor when possible; when forced, or when there is no cursor,
     * a new one is built and swapped into the adapter, and any old one is closed first.
     */
    @Override
    protected void refreshList(boolean bForceCreate)
    {
        Cursor cursor = getCursor();
        if(bForceCreate == false && cursor != null)
            cursor.requery();
        else
        {
            if(cursor != null)
                cursor.close();
            cursor = buildCursor();
            // If building the cursor fails, the adapter keeps its previous cursor.
            if(cursor != null)
                ((SimpleCursorAdapter)getListAdapter()).changeCursor(cursor);
        }
        if(isTabletMode() == true)
            showTabletViewRecord(m_lViewRecordId);
    }
    
    protected Cursor buildCursor()
    {
        return PriorityStrings.Instance.getRecords(PriorityStrings.FIELDS_ALL, null, null, PriorityStrings.NAME);
    }
    
    protected void setupCursorAndListView()
    {
        try
        {
            Cursor cursor = null;
            // Without an open database the adapter starts with a null cursor, which gives an empty
            // list until refreshList(true) builds one.
            if(App.DB != null)
                cursor = buildCursor();
    
            String[] fromColumns = { PriorityStrings.NAME };
            int[] toViews = { R.id.textViewName };
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.prioritystring_list_row, cursor, fromColumns, toViews);
            setListAdapter(adapter);
            
            adapter.setViewBinder( new SimpleCursorAdapter.ViewBinder() 
            {
                // Styles each text view before binding; returning false lets the adapter still set
                // the name text itself.
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) 
                {
                    if(view instanceof TextView)
                        ((TextView)view).setTextAppearance(PriorityStringList.this.getContext(), getStyle());
                    return false;
                }
            });

            // Set our default key mode
            setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
        }
        catch(Exception ex)
        {
            Log.e(TAG, "setupCursorAndListView()", ex);
        }
    }
    
    @Override
    protected void onAdd()
    {
        super.onAdd();
        
        showTextInputDialog(getString(R.string.priority_list), getString(R.string.priority_name), null, null,
                new TextInputDialog.OnTextInputListener() 
                {
                    @Override
                    public void onResult(String sText, boolean bButtonDelete)
                    {
                        onAddPriorityString(sText);
                    }
                });
    }

    @Override
    protected boolean onView(int position, long id)
    {
        super.onView(position, id);
        
        // Viewing opens the same dialog as editing
        return onEdit(position, id);
    }
    
    @Override
    protected boolean onEdit(final int position, final long id)
    {
        boolean handled = super.onEdit(position, id);
        
        Cursor cur = getCursor();
        // Column 1 holds the name, matching COL_NAME in FIELDS_ALL order; a position the cursor
        // cannot reach shows no dialog.
        if(cur != null && cur.moveToPosition(position) == true)
        {
            String sName = cur.getString(1);
        
            // Passing a Delete label gives this dialog a delete button, unlike the add dialog,
            // which passes null.
            showTextInputDialog(getString(R.string.priority_list), getString(R.string.priority_name), sName, getString(R.string.Delete),
                    new TextInputDialog.OnTextInputListener() 
                    {
                        @Override
                        public void onResult(String sText, boolean bButtonDelete)
                        {
                            // id is final so that the listener can still use it after onEdit has
                            // returned.
                            if(bButtonDelete == true)
                                onDeletePriorityString(id);
                            else
                                onEditPriorityString(id, sText);
                        }
                    });
        }
        
        return handled;
    }

    /**
     * The dialog text is stored as given, including an empty string.
     */
    protected void onAddPriorityString(String sName)
    {
        ContentValues values = new ContentValues();
        values.put(PriorityStrings.NAME, sName);
        PriorityStrings.Instance.addRecord(values);
        // refreshList(false) requeries the current cursor so that the new row appears.
        refreshList(false);
    }
    
    protected void onEditPriorityString(long lID, String sName)
    {
        ContentValues values = new ContentValues();
        values.put(PriorityStrings.NAME, sName);
        PriorityStrings.Instance.updateRecord(lID, values);
        
        refreshList(false);
    }
    
    protected void onDeletePriorityString(long lID)
    {
        PriorityStrings.Instance.deleteRecord(lID);
        refreshList(false);
    }
    
    @Override
    protected int getEditLayoutId()
    {
        return 0;
    }

    @Override
    protected int getViewLayoutId()
    {
        return 0;
    }

    /**
     * Forcing phone mode keeps refreshList and initializeView away from the tablet record pane.
     */
    @Override
    protected boolean isTabletMode()
    {
        return false;
    }
}
